/*
 * Holds the list of app licences returned for one device, built from a classic text response or
 * from a JSON array that is first converted to that text. The classic form is entries separated by
 * semicolons, each being databaseId=appName optionally followed by ,AutoRegister=value, and each
 * entry becomes one AppLicInfo. The embedded flag records whether the JSON route was used.
 * toString writes the list back in classic form, and the Parcelable members carry the list, device
 * id and flag.
 */
package com.pelvera.live.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.live.tools.LiveUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleCheckLicInfo implements Iterable<AppLicInfo>, Parcelable {	
	public static final String TAG_END = "END.";
	public static final String TAG_AUTOREGISTER = "AutoRegister";
	
	private String sDeviceId;
	private final ArrayList<AppLicInfo> lstApps;
	private final boolean bEmbedded;
	
	
	/**
	 * JSON entries need DatabaseId and AppName keys; a null or empty array turns into END. and
	 * this returns null.
	 */
	public static MultipleCheckLicInfo get(String sDeviceId, JSONArray oJsonArray) throws JSONException {
		String sClassicResponse = toClassicMultipleCheckLicResponse(oJsonArray);
		LiveUtils.DebugLog("Classic MultipleCheckLic response: " + sClassicResponse);
		return internalGet(sDeviceId, sClassicResponse, true);
	}
	
	public static MultipleCheckLicInfo get(String sDeviceId, String sApps) {
		return internalGet(sDeviceId, sApps, false);
	}
	
	private static MultipleCheckLicInfo internalGet(String sDeviceId, String sApps, boolean bEmbedded) {
		// Empty text or the END. marker means no apps, signalled by null rather than an empty
		// object.
		if (TextUtils.isEmpty(sApps)){
			return null;
		}
		
		if (sApps.compareTo(MultipleCheckLicInfo.TAG_END) == 0){
			return null;
		} else {
			MultipleCheckLicInfo info = new MultipleCheckLicInfo(sDeviceId, bEmbedded);
			// For db1=Sales,AutoRegister=true;db2=Stock this creates two entries; a trailing
			// semicolon adds no empty entry, since split drops trailing empty parts.
			String []sZone = sApps.split(";");
			for (String s : sZone) {
				AppLicInfo appLic = new AppLicInfo(sDeviceId, s);
				info.lstApps.add(appLic);
			}
			return info;
		}
	}

	private MultipleCheckLicInfo(String sDeviceId, boolean bEmbedded) {
		this.lstApps = new ArrayList<AppLicInfo>();
		this.sDeviceId = sDeviceId;
		this.bEmbedded = bEmbedded;
	}

	public AppLicInfo getApp(AppLicInfo oAppLic) {
		return getApp(oAppLic.getName());
	}
	
	/**
	 * Returns the first entry whose name equals sAppName exactly, or null for an empty name or no
	 * match.
	 */
	public AppLicInfo getApp(String sAppName) {
		if (TextUtils.isEmpty(sAppName)) {
			return null;
		}
		for (AppLicInfo appLic : lstApps) {
			if (appLic.getName().compareTo(sAppName) == 0) {
				return appLic;
			}
		}
		return null;
	}
	
	public Iterator<AppLicInfo> iterator() {
		return this.lstApps.iterator();
	}
	
	public String getDeviceId() { 
		return this.sDeviceId;
	}
	 
	public int getAppCount() { 
		return lstApps.size();
	}
	
	@Override
	public String toString() { 
		// Each entry ends with a semicolon and writes AutoRegister=1, while the JSON conversion
		// writes AutoRegister=true with no trailing semicolon; an empty list gives END., which
		// internalGet reads back as null.
		StringBuilder sb = new StringBuilder();
		for (AppLicInfo appLic : lstApps) {
			sb.append(appLic.getDatabase());
			sb.append('=');
			sb.append(appLic.getName());
			if (appLic.isAutoRegister()) {
				sb.append(",AutoRegister=1");
			}
			sb.append(';');
		}
		if (sb.length() > 0) {
			return sb.toString();
		} else {
			return MultipleCheckLicInfo.TAG_END;
		}
	}
	
	private static String toClassicMultipleCheckLicResponse(JSONArray oJsonArray) throws JSONException {
		if (oJsonArray == null) {
			return MultipleCheckLicInfo.TAG_END;
		}
		
		int nCount = oJsonArray.length();
		if (nCount == 0) {
			return MultipleCheckLicInfo.TAG_END;
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < nCount; i++) {
			JSONObject oJsonObject = oJsonArray.getJSONObject(i);
			String sDatabaseId = oJsonObject.getString("DatabaseId");
			String sAppName = oJsonObject.getString("AppName");
            sb.append(sDatabaseId);
			sb.append('=');
			sb.append(sAppName);
	    	// has is checked first because getBoolean throws JSONException when the key is absent.
	    	if (oJsonObject.has(MultipleCheckLicInfo.TAG_AUTOREGISTER) && oJsonObject.getBoolean(MultipleCheckLicInfo.TAG_AUTOREGISTER)) {
	    		sb.append(",AutoRegister=true");
	    	}
			if (i != (nCount-1)) {
				sb.append(";");
			}
		}
		
		return sb.toString();
	}

	public boolean hasAutoregisterApps() {
		for (AppLicInfo appLic : this.lstApps) {
			if (appLic.isAutoRegister()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isEmbeddedResponse() {
		return this.bEmbedded;
	}

	public void setDeviceId(String sDeviceId) {
		this.sDeviceId = sDeviceId;
	}

	/**
	 * Parcel creator. Used to retrieve object instances from a stream.
	 */
	public static final Parcelable.Creator<MultipleCheckLicInfo> CREATOR = new Parcelable.Creator<MultipleCheckLicInfo>() {
		public MultipleCheckLicInfo createFromParcel(Parcel in) {
			return new MultipleCheckLicInfo(in);
		}

		public MultipleCheckLicInfo[] newArray(int size) {
			return new MultipleCheckLicInfo[size];
		}
	};
	
	/**
	 * Constructor
	 * @param in Parcel.
	 */
	private MultipleCheckLicInfo(Parcel in) {
		// Read order must match writeToParcel: typed list, device id, then the flag as one byte.
		this.lstApps = new ArrayList<AppLicInfo>();
		in.readTypedList(this.lstApps, AppLicInfo.CREATOR);
		this.sDeviceId = in.readString();
		this.bEmbedded = in.readByte() != 0;
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(this.lstApps);
		out.writeString(this.sDeviceId);
		out.writeByte((byte) (bEmbedded ? 1 : 0));
	}

}
