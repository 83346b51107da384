/*
 * Builds a scrolling plain-text info screen with the framework version, the app name from the
 * "appname" extra, and each field of that app's license file as a "key: value" line. The license
 * path is app_<name>/<license file> under the parent of the app's files directory; if reading
 * fails, the exception message is shown instead.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.android.framework.BuildConfig;
import com.pelvera.android.framework.R;

import java.io.File;
import java.util.Map;

import xone.utils.IniFileHandler;

/**
 * The "info" screen of the main menu: the framework version, the app (extra "appname") and the
 * replication data of its license.ini, one "key: value" line each.
 */
public class ReplicaConsoleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.replica_console_title);

        String sAppName = getIntent() == null ? null : getIntent().getStringExtra("appname");
        StringBuilder sb = new StringBuilder();
        sb.append("Framework: ").append(BuildConfig.VERSION_NAME).append('\n');
        sb.append("App: ").append(TextUtils.isEmpty(sAppName) ? "" : sAppName).append('\n');

        // Without an app name no license is read, so only the two header lines show.
        if (!TextUtils.isEmpty(sAppName)) {
            File licenseFile = new File(getApplicationContext().getFilesDir().getParent(),
                    "app_" + sAppName + "/" + getString(R.string.license_file));
            try {
                IniFileHandler license = new IniFileHandler(licenseFile);
                for (Map.Entry<String, String> field : license.getFields().entrySet())
                    sb.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
            } catch (Exception e) {
                // Any failure while opening or iterating the file ends the field list; lines
                // already appended stay.
                sb.append(e.getMessage()).append('\n');
            }
        }

        TextView textView = new TextView(this);
        // Converts 16 dp to pixels, truncating; at density 2.0 that is 32 px.
        int nPadding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(nPadding, nPadding, nPadding, nPadding);
        textView.setText(sb);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
