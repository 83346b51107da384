package com.pelvera.live.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;

import xone.utils.IntentUtils;

/**
 * Entry to the live services embedded in the framework (xoneApp.startXOneLive, XOne,
 * PackageInstallationStatusReceiver): starts the live update service, opens the live setup
 * screen when the intent asks for it ("launch_setup", with the "reason" text), and finishes. Both
 * classes are looked up by name, as mainEntry does, so a build without them only finishes.
 */
public class CheckServiceStatus extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            Class<?> clsLiveUpdateService = WrapReflection.SafeGetClass("com.pelvera.live.services.LiveUpdateService");
            if (clsLiveUpdateService != null)
                Utils.runLiveService(getApplicationContext(), clsLiveUpdateService, intent, "CheckServiceStatus");

            Class<?> clsSetupActivity = WrapReflection.SafeGetClass("com.pelvera.live.activities.LiveSetupActivity");
            if (clsSetupActivity != null && IntentUtils.SafeGetBoolean(intent, "launch_setup", false)) {
                Intent setupIntent = new Intent(this, clsSetupActivity);
                setupIntent.putExtra("reason", IntentUtils.SafeGetString(intent, "reason"));
                startActivity(setupIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finish();
        }
    }
}
