/*
 * Receives Firebase Cloud Messaging callbacks for the app. An incoming message is converted to an
 * Intent and handed, with the application context, to PushMessageProcessor. The token, send-result
 * and deleted-messages callbacks only write debug logs, and for send errors a print of the stack
 * trace. No state is kept between callbacks.
 */
package com.pelvera.android.push;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.SendException;
import com.pelvera.android.utils.Utils;

public class XOneFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // The token itself is not written to the log
        String sPushToken = TextUtils.isEmpty(token) ? "Empty" : "(hidden)";
        Utils.DebugLog("XoneAndroidFramework", "New push token received: " + sPushToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Utils.DebugLog("XoneAndroidFramework", "New push message received");

        // The whole message is handed over in Intent form, and the application context is passed
        // rather than the service itself.
        Intent intent = message.toIntent();
        PushMessageProcessor.process(getApplicationContext(), intent);
    }

    @Override
    public void onMessageSent(String msgId) {
        String sMessageId = TextUtils.isEmpty(msgId) ? "Empty" : msgId;
        Utils.DebugLog("XoneAndroidFramework", "Upstream push message sent successfully. Message ID: " + sMessageId);
    }

    @Override
    public void onSendError(String msgId, Exception exception) {
        String sMessageId = TextUtils.isEmpty(msgId) ? "Empty" : msgId;

        StringBuilder sExceptionMessage = new StringBuilder();
        sExceptionMessage.append("Error sending upstream push message. Message ID: ");
        sExceptionMessage.append(sMessageId);

        // Only a SendException carries an error code; any other exception type, or null, produces
        // just the message ID line.
        if (exception instanceof SendException) {
            SendException exc = (SendException) exception;
            sExceptionMessage.append("\nError message returned from Firebase: ");
            sExceptionMessage.append(toHuman(exc));
        }
        Utils.DebugLog("XoneAndroidFramework", sExceptionMessage);

        // The exception may be null here, so it is checked before printing its stack trace.
        if (exception != null) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onDeletedMessages() {
        String sInfo = "Firebase has deleted pending push messages for this app because the device was inactive for a long time or because too many push messages were sent when the device was offline. You should do a full data synchronization with the server";
        Utils.DebugLog("XoneAndroidFramework", sInfo);
    }

    //region Private methods
    private static String toHuman(SendException sendException) {
        switch (sendException.getErrorCode()) {
            case SendException.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case SendException.ERROR_INVALID_PARAMETERS:
                return "ERROR_INVALID_PARAMETERS";
            case SendException.ERROR_SIZE:
                return "ERROR_SIZE";
            case SendException.ERROR_TTL_EXCEEDED:
                return "ERROR_TTL_EXCEEDED";
            case SendException.ERROR_TOO_MANY_MESSAGES:
                return "ERROR_TOO_MANY_MESSAGES";
            default:
                return "";
        }
    }
    //endregion
}
