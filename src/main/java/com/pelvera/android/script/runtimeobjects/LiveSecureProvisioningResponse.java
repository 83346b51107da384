package com.pelvera.android.script.runtimeobjects;

/**
 * A secure provisioning task handed over by the live app: the database whose replica queue must
 * be processed, and where to report back when it is (package and receiver of the live app, app
 * name and task id).
 */
public class LiveSecureProvisioningResponse
{
	private final String sDatabasePath;
	private final String sLivePackageName;
	private final String sLiveReceiver;
	private final String sAppName;
	private final String sIdTask;

	public LiveSecureProvisioningResponse(String sDatabasePath, String sLivePackageName, String sLiveReceiver, String sAppName, String sIdTask)
	{
		this.sDatabasePath = sDatabasePath;
		this.sLivePackageName = sLivePackageName;
		this.sLiveReceiver = sLiveReceiver;
		this.sAppName = sAppName;
		this.sIdTask = sIdTask;
	}

	public String getDatabasePath()
	{
		return sDatabasePath;
	}

	public String getLivePackageName()
	{
		return sLivePackageName;
	}

	public String getLiveReceiver()
	{
		return sLiveReceiver;
	}

	public String getAppName()
	{
		return sAppName;
	}

	public String getIdTask()
	{
		return sIdTask;
	}
}
