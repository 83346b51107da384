/*
 * Gives scripts two calls, each returning the object itself so calls can be chained. send passes
 * the text to the platform SmsManager and splits it into parts when it needs more than one
 * message. addCommand writes to the private preferences that the SMS receiving side reads. For
 * each app, those preferences hold its name in the ';'-separated list, the absolute path of its
 * database, and its commands under consecutive indexes from 0. A command already stored keeps its
 * slot.
 */
package com.pelvera.android.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.pelvera.android.script.runtimeobjects.BaseRuntimeObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.util.Arrays;

import xone.utils.StringUtils;

/**
 * Script object "smsService": send(number, text) sends an SMS through SmsManager, and
 * addCommand(command) registers a command of the running app for the SMS that reach the device
 * (FrameworkSmsDecoder), such as "startwith('PEDIDO');execute('onsmsreceived')": the first step
 * tells which messages it takes, the next ones what is done with them.
 */
public class SmsService extends BaseRuntimeObject {

    private final IXoneApp appData;

    public SmsService(Context context, IXoneApp appData) {
        super(context, "SmsService");
        this.appData = appData;
    }

    @Override
    protected BaseRuntimeObject newInstance() {
        // A copy shares the same context and app data, so it registers commands for the same app
        // and database.
        return new SmsService(context, appData);
    }

    @ScriptAllowed
    public SmsService send(Object... args) {
        Utils.CheckIncorrectParamCount("Send", args, 2);
        String sNumber = StringUtils.SafeToString(args[0]);
        String sText = StringUtils.SafeToString(args[1]);
        if (TextUtils.isEmpty(sNumber))
            throw new IllegalArgumentException("Send(): empty phone number");
        // From API level 31 (VERSION_CODES.S) the manager comes from the context's system service;
        // earlier versions use the process-wide default.
        SmsManager smsManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
        // Element 0 of calculateLength is the number of messages the text needs; for more than
        // one, divideMessage splits the text and the parts go out as a single multipart send.
        if (SmsMessage.calculateLength(sText, false)[0] > 1)
            smsManager.sendMultipartTextMessage(sNumber, null, smsManager.divideMessage(sText), null, null);
        else
            smsManager.sendTextMessage(sNumber, null, sText, null, null);
        return this;
    }

    /**
     * Registers the command for the running app, whose database the command's steps use.
     */
    @ScriptAllowed
    public SmsService addCommand(Object... args) {
        Utils.CheckNullParameters("AddCommand", args);
        Utils.CheckIncorrectParamCount("AddCommand", args, 1);
        String sCommand = StringUtils.SafeToString(args[0]);
        // The context must be the application object implementing the app interface; any other
        // context fails here with a ClassCastException.
        IXoneAndroidApp app = (IXoneAndroidApp) context;
        String sAppName = app.getAppName();

        SharedPreferences preferences = context.getSharedPreferences("com.pelvera.sms.apps", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        String sApps = preferences.getString("appname", "");
        // The check is against whole ';'-separated entries, so a name is appended only once; an
        // empty list stores the name alone, with no leading ';'.
        if (!Arrays.asList(sApps.split(";")).contains(sAppName))
            editor.putString("appname", TextUtils.isEmpty(sApps) ? sAppName : sApps + ";" + sAppName);
        editor.putString(FrameworkSmsUtils.createArrayPatternFromPreferences("appname", sAppName, "connstring", -1),
                new File(app.getFormatPathFile(appData.getDataBasePath())).getAbsolutePath());
        // Walks command[0], command[1] and so on until it finds an unused key or one that already
        // holds this exact command. With 'A' at 0 and 'B' at 1, adding 'B' rewrites index 1 and
        // adding 'C' takes index 2.
        int nIndex = 0;
        String sKey = FrameworkSmsUtils.createArrayPatternFromPreferences("appname", sAppName, "command", nIndex);
        while (preferences.contains(sKey)) {
            if (sCommand.equals(preferences.getString(sKey, "")))
                break;
            sKey = FrameworkSmsUtils.createArrayPatternFromPreferences("appname", sAppName, "command", ++nIndex);
        }
        editor.putString(sKey, sCommand);
        // commit writes synchronously, so the command is stored before the script call returns.
        editor.commit();
        return this;
    }
}
