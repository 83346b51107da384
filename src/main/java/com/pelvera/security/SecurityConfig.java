package com.pelvera.security;

/**
 * Folds any number of network configurations into one held NetworkConfiguration; null inputs are
 * ignored.
 */
public class SecurityConfig {
	private final NetworkConfiguration networkConfiguration = new NetworkConfiguration();

	public void addNetworkConfiguration(NetworkConfiguration networkSecurityConfig) {
		if (networkSecurityConfig == null) {
			return;
		}
		networkConfiguration.merge(networkSecurityConfig);
	}

	public NetworkConfiguration getNetworkConfiguration() {
		return networkConfiguration;
	}
}
