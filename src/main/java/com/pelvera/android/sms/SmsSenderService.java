package com.pelvera.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SMS side of the running program, started when the application starts (after the given
 * delay): it listens for the SMS that reach the device and hands each one, from a thread of its
 * own, to FrameworkSmsDecoder, which runs the commands that apps registered through smsService.
 */
public class SmsSenderService extends BroadcastReceiver {

    private static Context registeredContext;

    private SmsSenderService() {
    }

    /**
     * Listens once for each application (a process has one).
     */
    public static synchronized void start(Context context, boolean bStartedByFramework, long lDelayMillis) {
        final Context appContext = context.getApplicationContext();
        if (appContext == registeredContext)
            return;
        registeredContext = appContext;
        Runnable register = new Runnable() {
            @Override
            public void run() {
                appContext.registerReceiver(new SmsSenderService(), new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
            }
        };
        if (lDelayMillis > 0)
            new Handler(Looper.getMainLooper()).postDelayed(register, lDelayMillis);
        else
            register.run();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The parts of a long message arrive together: they are joined by sender.
        final Map<String, StringBuilder> messages = new LinkedHashMap<>();
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            String sNumber = message.getOriginatingAddress();
            if (!messages.containsKey(sNumber))
                messages.put(sNumber, new StringBuilder());
            messages.get(sNumber).append(message.getMessageBody());
        }
        final IXoneAndroidApp app = (IXoneAndroidApp) context.getApplicationContext();
        new Thread("SmsSenderService") {
            @Override
            public void run() {
                for (Map.Entry<String, StringBuilder> message : messages.entrySet()) {
                    try {
                        FrameworkSmsDecoder.decode(app, message.getKey(), message.getValue().toString());
                    } catch (Exception e) {
                        FrameworkSmsUtils.DebugLog("SmsSenderService: " + e);
                    }
                }
            }
        }.start();
    }
}
