/*
 * Delivers WiFi scan results to a script callback on a background thread. run reads the manager's
 * latest results, wraps each one in an XOneWifiConfiguration, and passes them to the callback as a
 * single JavaScript array. While the callback runs, the name self in the function's parent scope
 * points at the given object, and it is restored afterwards.
 */
package com.pelvera.android.script.threads;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.runtimeobjects.XOneWifiConfiguration;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.List;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WifiScanCallbackThread extends Thread {

    private static final String TAG = "WifiScanCallbackThread";

    private final Context context;
    private final IXoneApp appData;
    private final WifiManager wifiManager;
    private final Function jsOnWifiNetworksScanned;
    private final IXoneObject selfObject;

    public WifiScanCallbackThread(Context ctx,
                                  final IXoneApp appData,
                                  final WifiManager wifiManager,
                                  final Function jsOnWifiNetworksScanned, final IXoneObject selfObject) {

        super(TAG);
        // Only the application context is kept; getAndroidApp casts it to IXoneAndroidApp when
        // reporting errors.
        this.context = ctx.getApplicationContext();

        this.appData = appData;
        this.wifiManager = wifiManager;
        this.jsOnWifiNetworksScanned = jsOnWifiNetworksScanned;
        this.selfObject = selfObject;
    }

    @Override
    public void run() {
        List<ScanResult> sr = wifiManager.getScanResults();
        android.net.wifi.ScanResult currentScan = null;
        // The array has one entry per scan result, in the manager's order, and an empty result
        // list gives an empty array.
        final XOneWifiConfiguration[] jsScanResults = new XOneWifiConfiguration[sr.size()];
        for (int i = 0; i < sr.size(); i++) {
            currentScan = sr.get(i);
            jsScanResults[i] = new XOneWifiConfiguration(context, this.appData, currentScan);
        }

        // Only the callback is guarded here; its errors are printed and also passed to the last
        // edit view if one exists.
        try {
            invokeCallback(jsOnWifiNetworksScanned, new NativeArray(jsScanResults));
        } catch (Exception e) {
            e.printStackTrace();
            IXoneActivity oActivity = (IXoneActivity) getAndroidApp().getLastEditView();
            if (oActivity != null) {
                oActivity.handleError(e);
            }
        }
    }

    private void invokeCallback(final Function jsFunction, final Object... arguments) {

        final Scriptable oScope = jsFunction.getParentScope();
        // Without a parent scope there is nowhere to bind self, so the function runs as it is.
        if (oScope == null) {
            XOneJavascript.run(jsFunction, arguments);
            return;
        }

        final Object oPreviousObject = ScriptableObject.getProperty(oScope, "self");
        ScriptableObject.putProperty(oScope, "self", this.selfObject);
        try {
            XOneJavascript.run(jsFunction, arguments);

        } finally {
            // Restoring in finally puts back the earlier self even when the script throws, so
            // other code sharing the scope sees its own value again.
            ScriptableObject.putProperty(oScope, "self", oPreviousObject);
        }
    }

    private IXoneAndroidApp getAndroidApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }


}
