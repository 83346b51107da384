/*
 * Declares the operations a device uses to talk to the server: licence checks, device id
 * registration, provisioning tasks, update download, and error or log reporting. Type lists the
 * wire formats an implementation may use. Most do* methods take the same identifiers as the
 * matching message class in the messages package, and send accepts any prebuilt message. start and
 * stop return a LiveTransport, which allows chained calls.
 */
package com.pelvera.live.interfaces;

import com.pelvera.live.messages.BaseMessage;

public interface LiveTransport 
{
	/**
	 * The wire formats an implementation can use; the interface itself does not record which one
	 * applies.
	 */
	public enum Type {
		SOAP,
		WEBSOCKET,
		REST_JSON
	}

	String doCheckLic2(String sDeviceId, String sDatabaseId) throws Exception;
	
	String doDeviceCancelProvisioningSecureTask(
			String sDeviceId,
			String sDatabaseId,
			String sLicense, 
			String sIdTask)
	throws Exception;
	
	String doDeviceIsReadyForProvisioningTask(
			String sDeviceId,
			String sDatabaseId,
			String sLicense, 
			String sIdTask)
	throws Exception;
	
	boolean doEndUpdateFile(String sDeviceId, String sDatabaseId, String sLicense, String sVersion) throws Exception;
	long doFileSize(String sDeviceId, String sDatabaseId, String sLicense) throws Exception;
	boolean doGenerateInstall(String sDeviceId, String sDatabaseId) throws Exception;
	/**
	 * Takes a caller-supplied buffer and returns an int, unlike GetChunkUpdateFile, whose reply is
	 * a String.
	 */
	int doGetChunkUpdateFile(String sDeviceId, long nOffset, long nChunkSize, String sDatabaseId, String sLicense, byte[] buf) throws Exception;
	long doGetPendingProvisioning(String sDeviceId, String sDatabaseId, String sLicense) throws Exception;

    boolean doIsUpdateReady(String sDeviceId, String sDatabaseId, String sLicense) throws Exception;
    String doMultipleCheckLic(String sDeviceId) throws Exception;
    String doMultipleCheckLic2(String sDeviceId, int nSlot) throws Exception;
    int doNewDeviceAndroidId(String sNewDeviceId, String sLicense, String sPushToken, String sDeviceInfo) throws Exception;
    int doNewDeviceId(String sDeviceId, String sNewDeviceId) throws Exception;
    /**
     * The argument order differs from the SendReportError constructor, which takes database id and
     * licence before description, so map the arguments by name.
     */
    boolean doSendReportError(String sDeviceId, String sCode, String sDescription, String sDatabaseId, String sLicense, String sVersion) throws Exception;
    boolean doSendReportLog(String sDeviceId, String sDatabaseId, String sLicense, String sDescription) throws Exception;
    String doUpdateVersion(String sDeviceId, String sDatabaseId, String sLicense) throws Exception;  
    
    /**
     * Accepts any BaseMessage, including ResultMessage, which is not a DeviceMessage.
     */
    void send(BaseMessage msg) throws Exception;    
    
    LiveTransport start() throws Exception;
    /**
     * Only InterruptedException is declared, so implementations cannot throw other checked
     * exceptions while stopping.
     */
    LiveTransport stop() throws InterruptedException;

}
