/*
 * Validates a 24-character license string, cuts two numeric fields out of its tail and pairs them
 * with the device id from Utils; every value is fixed at construction and only read back through
 * getters.
 */
package com.pelvera.maps.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

public class LicenseInfo
{
	private String sDeviceId;
	private String sLicenseNumber;
	private int nMid;
	private int nDbId;

	public LicenseInfo( final Context context, String sLicenseNumber )
	{
		if( TextUtils.isEmpty( sLicenseNumber ))
			throw( new NullPointerException( "sLicenseNumber == null" ));

		if( sLicenseNumber.length() != 24 )
			throw( new IllegalArgumentException( "sLicenseNumber.length() != 24" ));

		this.sDeviceId = Utils.getDeviceId( context );
		this.sLicenseNumber = sLicenseNumber;
		// Characters 18 to 21 give the mid and 22 to 23 the db id, so a tail of 004207 yields mid
		// 42 and db id 7; non-numeric text there makes parseInt throw.
		this.nMid = Integer.parseInt( this.sLicenseNumber.substring( 18, 22 ));
		this.nDbId = Integer.parseInt( this.sLicenseNumber.substring( 22, 24 ));
	}

	public int getDbId()
	{
		return( nDbId );
	}

	public int getMid()
	{
		return( nMid );
	}

	public String getLicenseNumber()
	{
		return( sLicenseNumber );
	}

	public String getDeviceId()
	{
		return( sDeviceId );
	}
}
