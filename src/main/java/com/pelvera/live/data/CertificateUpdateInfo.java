/*
 * Parses certificate hash data into a list of CertificateInfo entries, accepting either JSON or an
 * older comma-separated text.
 */
package com.pelvera.live.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.JsonUtils;

public class CertificateUpdateInfo extends ArrayList<CertificateInfo> {
	private boolean bSkipUpdateInstalledVerification;

	public CertificateUpdateInfo(String sData) {
		JSONObject customData;
		try {
			customData = new JSONObject(sData);
			// When the JSON sets skipUpdateInstalledVerification, the list stays empty and only
			// the flag matters.
			bSkipUpdateInstalledVerification = JsonUtils.SafeGetBoolean(customData, "skipUpdateInstalledVerification", false);
			if (bSkipUpdateInstalledVerification) {
				return;
			}
			JSONArray hashes = customData.getJSONArray("hashes");
	    	for(int i = 0; i < hashes.length(); i++) {
	    		JSONObject jsonObj = hashes.getJSONObject(i);
	    		String aNameAndHash = jsonObj.getString("messageDigest").trim();
	    		String sHash = jsonObj.getString("hash").trim();
	    		add(new CertificateInfo(aNameAndHash, sHash));
	    	}
		} catch (JSONException e) {
			/* Not JSON, fall back to the old comma-separated format. */
			parseOldFormat(sData);
		}
	}
	
	/**
	 * Reached on any JSONException, from non-JSON text or a missing key; the format is name=hash
	 * pairs separated by commas, such as SHA1=ab12, MD5=cd34, trimmed on both sides of the equals
	 * sign.
	 */
	private void parseOldFormat(String sData) {
		String sListMessageDigest[] = sData.split(",");
		for (int i = 0; i < sListMessageDigest.length; i++) {
			sListMessageDigest[i] = sListMessageDigest[i].trim();
			String aNameAndHash[] = sListMessageDigest[i].split("=");
			String sName = aNameAndHash[0].trim();
			String sHash = aNameAndHash[1].trim();
			add(new CertificateInfo(sName, sHash));
		}
	}

	public boolean getSkipUpdateInstalledVerification() {
		return bSkipUpdateInstalledVerification;
	}
}
