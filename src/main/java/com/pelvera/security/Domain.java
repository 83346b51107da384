/*
 * Holds one domain name with the hostnames and certificate pin digests collected for it. Empty or
 * null values are dropped, duplicates collapse in the sets, and the getters return the live sets,
 * so callers' changes show up here.
 */
package com.pelvera.security;

import android.text.TextUtils;

import java.util.HashSet;

public class Domain {

	private final String sDomain;
	private final HashSet<String> setAllowedHostnames = new HashSet<String>();
	private final HashSet<String> setCertificatePins = new HashSet<String>();

	public Domain(String sDomain) {
		this.sDomain = sDomain;
	}

	public String getDomain() {
		return sDomain;
	}

	public void addAllowedHostname(String sHostName) {
		if (TextUtils.isEmpty(sHostName)) {
			return;
		}
		setAllowedHostnames.add(sHostName);
	}

	public HashSet<String> getAllowedHostnames() {
		return setAllowedHostnames;
	}

	public void addCertificatePin(String sDigest) {
		if (TextUtils.isEmpty(sDigest)) {
			return;
		}
		setCertificatePins.add(sDigest);
	}

	public HashSet<String> getCertificatePins() {
		return setCertificatePins;
	}
}
