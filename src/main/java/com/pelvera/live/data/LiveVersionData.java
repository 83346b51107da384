/*
 * Parses a version string of the form $Type$$Version or $Type$$Mid$$Version into its parts,
 * leaving all three empty when the text is empty, lacks the leading dollar, or splits into any
 * other number of parts. The database and installation update flags are set separately through
 * setters.
 */
package com.pelvera.live.data;

import android.text.TextUtils;

public class LiveVersionData {
	public static final String LICENSE_TYPE = "Licencias";
	public static final String ANDROID_TYPE = "Android";
	public static final String GENERAL_TYPE = "General";

	private final String sType;
	private final String sMid;
	private final String sVersion;

	private boolean bIsDatabaseUpdate;
	private boolean bIsInstallationUpdate;

	public LiveVersionData(String sLiveVersionData) {

		if (TextUtils.isEmpty(sLiveVersionData)) {
			this.sType = "";
			this.sMid = "";
			this.sVersion = "";
			return;
		}

		if (sLiveVersionData.startsWith("$")) {
			// For $Android$$1.2 the split gives Android and 1.2; for $General$$X$$3 it gives
			// General, X and 3. Trailing empty parts are dropped by split.
			String[] splittedVersion = sLiveVersionData.substring(1).split("\\$\\$");
			if (splittedVersion != null && splittedVersion.length > 0) {
				if (splittedVersion.length == 2) {
					this.sType = splittedVersion[0];
					this.sMid = "";
					this.sVersion = splittedVersion[1];
				} else if (splittedVersion.length == 3) {
					this.sType = splittedVersion[0];
					this.sMid = splittedVersion[1];
					this.sVersion = splittedVersion[2];
				} else {
					this.sType = "";
					this.sMid = "";
					this.sVersion = "";
				}
			} else {
				this.sType = "";
				this.sMid = "";
				this.sVersion = "";
			}
		} else {
			this.sType = "";
			this.sMid = "";
			this.sVersion = "";
		}
	}

	public String getVersion() {
		return sVersion;
	}
	
	public String getMid() {
		if (sType == null) {
			return "";
		}
		return sMid;
	}
	
	public String getType() {
		if (sType == null) {
			return "";
		}
		return sType;
	}
	
	public void setIsInstallationUpdate(boolean bIsInstallationUpdate) {
		this.bIsInstallationUpdate = bIsInstallationUpdate;
	}

	public void setIsDatabaseUpdate(boolean bIsDatabaseUpdate) {
		this.bIsDatabaseUpdate = bIsDatabaseUpdate;
	}
	
	public boolean isInstallationUpdate() {
		return bIsInstallationUpdate;
	}
	public boolean isDatabaseUpdate() {
		return bIsDatabaseUpdate;
	}
}
