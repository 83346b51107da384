/*
 * Immutable pair of a message digest string and a hash string, one entry of a
 * CertificateUpdateInfo list.
 */
package com.pelvera.live.data;

public class CertificateInfo {
	private String sMessageDigest;
	private String sHash;
	
	public CertificateInfo(String sMessageDigest, String sHash) {
		this.sMessageDigest = sMessageDigest;
		this.sHash = sHash;
	}
	
	public String getMessageDigest() {
		return sMessageDigest;
	}
	public String getHash() {
		return sHash;
	}
}
