/*
 * Pairs a fixed install file name with a CertificateUpdateInfo that stays null until
 * setCertificateUpdateInfo is called.
 */
package com.pelvera.live.data;

public class InstallFileData {
	private CertificateUpdateInfo certificateUpdateInfo;
	private final String sFileName;

	public InstallFileData(String sFileName){
		this.sFileName = sFileName;
	}
	
	public String getFileName() {
		return sFileName;
	}
	
	public CertificateUpdateInfo getCertificateUpdateInfo() {
		return certificateUpdateInfo;
	}
	
	public void setCertificateUpdateInfo(CertificateUpdateInfo certificateUpdateInfo) {
		this.certificateUpdateInfo = certificateUpdateInfo;
	}
}
