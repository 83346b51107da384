package com.pelvera.android.sms;

import android.content.Context;

import com.pelvera.android.utils.Utils;

/**
 * Sender of the SMS that apps queue, started when the application starts. Telephony is a device
 * feature this build does not drive, so it stands in for a device without SMS: starting it only
 * logs that no SMS will be sent.
 */
public class SmsSenderService {

    private SmsSenderService() {
    }

    public static void start(Context context, boolean bStartedByFramework, long lDelayMillis) {
        Utils.DebugLog("XoneAndroidFramework", "SmsSenderService: SMS sending is not available on this device");
    }
}
