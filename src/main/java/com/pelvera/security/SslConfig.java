package com.pelvera.security;

import java.util.HashSet;

/**
 * Holds a set of Domain objects. Domain does not override equals, so two objects with the same
 * name are both kept.
 */
public class SslConfig {
	private final HashSet<Domain> setDomains = new HashSet<Domain>();

	public void addDomain(Domain domain) {
		if (domain == null) {
			return;
		}
		setDomains.add(domain);
	}

	public HashSet<Domain> getDomains() {
		return setDomains;
	}

	/**
	 * A null config leaves the set unchanged; otherwise all its domains are added.
	 */
	public void merge(SslConfig config) {
		if (config == null) {
			return;
		}
		setDomains.addAll(config.setDomains);
	}
}
