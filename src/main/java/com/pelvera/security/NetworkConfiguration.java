package com.pelvera.security;

/**
 * Network settings that can be combined with merge. Cleartext traffic starts allowed and stays
 * allowed only while every merged configuration allows it; SSL domains are pooled.
 */
public class NetworkConfiguration {

	private SslConfig sslConfig = null;
	private boolean bCleartextTrafficAllowed = true;

	public void setSslConfig(SslConfig sslConfig) {
		// Null is ignored, so a set SslConfig cannot be cleared through this setter.
		if (sslConfig == null) {
			return;
		}
		this.sslConfig = sslConfig;
	}

	public SslConfig getSslConfig() {
		return sslConfig;
	}

	public void setCleartextTrafficAllowed(boolean bAllow) {
		this.bCleartextTrafficAllowed = bAllow;
	}

	public boolean isCleartextTrafficAllowed() {
		return bCleartextTrafficAllowed;
	}

	public void merge(NetworkConfiguration sc) {
		if (!sc.bCleartextTrafficAllowed) {
			bCleartextTrafficAllowed = false;
		}
		// When none is set yet, the other SslConfig object is adopted by reference, and later
		// merges add domains into it.
		if (sslConfig == null) {
			sslConfig = sc.sslConfig;
		} else {
			sslConfig.merge(sc.sslConfig);
		}
	}
}
