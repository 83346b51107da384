/*
 * Holds one app licence entry for a device, parsed from text such as db1=Sales,AutoRegister=1, and
 * can be passed through an Android Parcel. The first comma-separated part gives the database id
 * and app name; later parts are scanned only for AutoRegister. The install-needed flag is set
 * afterwards through its setter.
 */
package com.pelvera.live.data;

import android.os.Parcel;
import android.os.Parcelable;

import xone.utils.StringUtils;

public class AppLicInfo implements Parcelable {
	private final String sDeviceId;
	private String sName;
	private String sDbId;
	private boolean bAutoRegister;
	private boolean bGenerateInstallNeeded;
	
	public AppLicInfo(String sDeviceId, String sAppLic) {
		this.sDeviceId = sDeviceId;
		String[] sArr = sAppLic.split(",");
		for (int i = 0; i < sArr.length; i++) {
			// Each part must have the form key=value; in the first part the key is the database id
			// and the value is the app name.
			String[] sEntry = trim(sArr[i]).split("=");
			if (i == 0) {
				sDbId = trim(sEntry[0]);
				sName = trim(sEntry[1]);
			} else {
				if (trim(sEntry[0]).compareTo("AutoRegister") == 0) {
					bAutoRegister = StringUtils.ParseBoolValue(trim(sEntry[1]), false);
				}
			}
		}
	}
	
	/**
	 * Removes surrounding whitespace plus every carriage return and line feed, including those
	 * inside the text.
	 */
	private static String trim(final String result) {
		String s = result.trim();
		s = s.replace("\r", "");
		s = s.replace("\n", "");
		
		return s;
	}

	public String getDeviceId() {
		return sDeviceId;
	}

	public String getName() {
		return sName;
	}
	
	public String getDatabase() {
		return sDbId;
	}
	
	public boolean isAutoRegister() {
		return bAutoRegister;
	}

	public boolean isGenerateInstallNeeded() {
		return bGenerateInstallNeeded;
	}

	public void setGenerateInstallNeeded(boolean bGenerateInstallNeeded) {
		this.bGenerateInstallNeeded = bGenerateInstallNeeded;
	}

	/**
	 * Parcel creator. Used to retrieve object instances from a stream.
	 */
	public static final Parcelable.Creator<AppLicInfo> CREATOR = new Parcelable.Creator<AppLicInfo>() {
		public AppLicInfo createFromParcel(Parcel in) {
			return new AppLicInfo(in);
		}

		public AppLicInfo[] newArray(int size) {
			return new AppLicInfo[size];
		}
	};
	
	/**
	 * Constructor
	 * @param in Parcel.
	 */
	private AppLicInfo(Parcel in) {
		// Fields are read in the order writeToParcel writes them: name, database, auto-register
		// flag, device id; both sides must change together.
		this.sName = in.readString();
		this.sDbId = in.readString();
		this.bAutoRegister = (Boolean) in.readValue(this.getClass().getClassLoader());
		this.sDeviceId = in.readString();
	}
	
	/**
	 * Describe Contents. By default return 0.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes object to the given parcel.
	 * @param out Parcel.
	 * @param flags Flags.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.getName());
		out.writeString(this.getDatabase());
		out.writeValue(this.isAutoRegister());
		out.writeString(this.getDeviceId());
	}
}
