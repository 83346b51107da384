/*
 * Launches barcode scanning by a route chosen from the scanner name. The routes are a
 * ZXing-compatible app, a QuickMark app, a 1D QuickMark variant, a runtime CodeScanner plugin, or
 * a hardware scanner on one specific device. App routes find a matching installed activity through
 * the package manager and start it for result with the scan request code. When no app is found,
 * the ZXing and QuickMark routes show a dialog offering the store page. Each route checks for
 * thread interruption just before launching, and dialogs are shown on the UI thread directly or
 * posted to it.
 */
package com.pelvera.android.framework.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.runnables.ShowDialogRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import xone.interfaces.IRuntimeObject;

public class XoneBarcodeManager {

    private static final String ZXING_SCANNER_PACKAGE_NAME = "com.google.zxing.client.android";
    private static final String QUICKMARK_SCANNER_PACKAGE_NAME = "tw.com.quickmark";

    /**
     * Packages accepted by the package-matching lookup for the generic scan intent; the collection
     * cannot be modified.
     */
    private static final Collection<String> TARGET_ALL_KNOWN = list(
            "com.google.zxing.client.android",
            "com.srowen.bs.android",
            "com.srowen.bs.android.simple");

    private XoneBarcodeManager() {
    }

    /**
     * Returns the package of the first resolved handler whose package is in the known list, in the
     * order the package manager reports them. Returns null when there is no activity, no package
     * manager or no match.
     */
    private static String findTargetAppPackage(Activity activity, Intent intent) {
        final PackageManager pm = getPackageManager(activity);

        if (pm == null) {
            return null;
        }

        final List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (availableApps == null) {
            return null;
        }

        for (ResolveInfo availableApp : availableApps) {
            final String packageName = availableApp.activityInfo.packageName;

            if (TARGET_ALL_KNOWN.contains(packageName)) {
                return packageName;
            }
        }

        return null;
    }

    private static PackageManager getPackageManager(Activity activity) {
        if (activity == null) {
            return null;
        }

        return activity.getPackageManager();
    }

    /**
     * Variant that matches on the activity class name prefix instead of the package list, still
     * returning the package of the first match.
     */
    private static String findTargetAppPackage(Activity activity, Intent intent, String sActivityNamePrefix) {
        final PackageManager pm = getPackageManager(activity);

        if (pm == null) {
            return null;
        }

        final List<ResolveInfo> availableApps = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (availableApps == null) {
            return null;
        }

        for (ResolveInfo availableApp : availableApps) {
            final String packageName = availableApp.activityInfo.packageName;
            final String activityName = availableApp.activityInfo.name;

            if (activityName.startsWith(sActivityNamePrefix)) {
                return packageName;
            }
        }

        return null;
    }

    public static void doScan(Activity activity,
                              String scannerName) throws Exception {
        if (activity == null) {
            return;
        }

        // scannerName must not be null. Matching ignores case, so "ZXing" and "zxing" select the
        // same route.
        final String scannerName2 = scannerName.toLowerCase();
        int code = -1;

        switch (scannerName2) {
            case "quickmark1d": {
                code = 0;

                break;
            }
            case "quickmark": {
                code = 1;

                break;
            }
            case "zxing": {
                code = 2;

                break;
            }
            case "plugin": {
                code = 3;

                break;
            }
        }

        switch (code) {
            case 0: {
                doQuickMark1dScan(activity);

                break;
            }
            case 1: {
                doQuickMarkScan(activity);

                break;
            }
            case 2: {
                doZxingScan(activity);

                break;
            }
            case 3: {
                doBarcodePluginScan(activity);

                break;
            }
            // Unknown names, including an empty one, fall back to the hardware scanner on that
            // single manufacturer and model, and to ZXing everywhere else.
            default: {
                if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE")) {
                    HardwareBarcodeScannerReceiver.requestSnopowScan("manual", null);
                }
                else {
                    doZxingScan(activity);
                }
            }
        }
    }

    private static void doZxingScan(Activity activity) throws InterruptedException {
        if (activity == null) {
            return;
        }

        final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        final String sPackage = findTargetAppPackage(activity, intent);

        // No known scanner app is installed, so the user is offered the ZXing app instead of
        // getting an error.
        if (sPackage == null) {
            showDownloadDialog(activity, ZXING_SCANNER_PACKAGE_NAME);
        }
        else {
            // Restricting the intent to the found package keeps other handlers of the scan action
            // from being offered.
            intent.setPackage(sPackage);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // Checked right before launching so that an interrupted caller gets
            // InterruptedException instead of a started scan activity.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            activity.startActivityForResult(intent, Utils.ACTIVITY_SCAN_BARCODE);
        }
    }

    private static void doQuickMark1dScan(Activity activity) throws InterruptedException {
        if (activity == null) {
            return;
        }

        final Intent intent = new Intent("com.pelvera.android.quickmark1D.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        final String sPackage = findTargetAppPackage(activity, intent,
                "com.pelvera.android.quickmark1D");

        // Unlike the other app routes, a missing 1D scanner ends the call silently without a
        // dialog.
        if (sPackage == null) {
            return;
        }

        intent.setPackage(sPackage);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        activity.startActivityForResult(intent, Utils.ACTIVITY_SCAN_BARCODE);
    }

    private static void doQuickMarkScan(Activity activity) throws InterruptedException {
        if (activity == null) {
            return;
        }

        final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Asks ZXing-style scanners to read product barcode formats only.
        intent.putExtra("SCAN_MODE", "PRODUCT_MODE");

        // The QuickMark package name serves as the activity name prefix. The found package only
        // confirms that a handler exists and is not set on the intent, so the system resolves the
        // launch.
        final String sPackage = findTargetAppPackage(activity, intent, QUICKMARK_SCANNER_PACKAGE_NAME);

        if (sPackage == null) {
            showDownloadDialog(activity, QUICKMARK_SCANNER_PACKAGE_NAME);
        }
        else {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            activity.startActivityForResult(intent, Utils.ACTIVITY_SCAN_BARCODE);
        }
    }

    /**
     * The activity must be an XoneBaseActivity. The plugin receives it together with the name of
     * the data object's barcode property, and a missing plugin is reported as
     * PluginNotInstalledException.
     */
    private static void doBarcodePluginScan(Activity activity) throws Exception {
        if (activity == null) {
            return;
        }

        final IRuntimeObject oPlugin = xoneApp.get().GetReservedObject("CodeScanner");

        if (oPlugin == null) {
            throw new PluginNotInstalledException(xoneApp.get().getString(R.string.barcode_generator_module_not_installed));
        }

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        final String sProperty = XoneBaseActivity.getPropertyWithBarcode(((XoneBaseActivity) activity).getDataObject());

        oPlugin.Invoke("InternalStartCamera", 0, new Object[]{activity, sProperty});
    }

    /**
     * Only the builder is prepared here; the dialog is created and shown on the UI thread,
     * directly when already there and otherwise through the activity.
     */
    private static void showDownloadDialog(Activity activity, String packageName) {
        if (activity == null) {
            return;
        }

        final AlertDialog.Builder downloadDialog =
                UiUtils.getNewThemedAlertDialogBuilder(activity, xoneApp.get().getAppTheme());

        downloadDialog.setTitle(R.string.scanner_not_found);
        downloadDialog.setMessage(R.string.scanner_not_found_question);
        downloadDialog.setPositiveButton(R.string.yes, new OnYesClicked(activity, packageName));
        downloadDialog.setNegativeButton(R.string.no, new OnNoClicked());

        if (Utils.isUiThread()) {
            downloadDialog.create().show();
        }
        else {
            activity.runOnUiThread(new ShowDialogRunnable(downloadDialog));
        }
    }

    /**
     * Informational variant with a single OK button that just dismisses the dialog.
     */
    private static void showNoScannerAppFound(Activity activity) {
        if (activity == null) {
            return;
        }

        final AlertDialog.Builder downloadDialog =
                UiUtils.getNewThemedAlertDialogBuilder(activity, xoneApp.get().getAppTheme());

        downloadDialog.setTitle(R.string.scanner_not_found);
        downloadDialog.setMessage(R.string.scanner_not_found_long);
        downloadDialog.setPositiveButton(R.string.ok, new OnYesDoNothingClicked());

        if (Utils.isUiThread()) {
            downloadDialog.create().show();
        }
        else {
            activity.runOnUiThread(new ShowDialogRunnable(downloadDialog));
        }
    }

    private static class OnYesClicked implements DialogInterface.OnClickListener {

        /**
         * A weak reference lets a dialog that outlives its screen avoid keeping the activity
         * alive. If the activity has been collected, the click does nothing.
         */
        private final WeakReference<Activity> weakReferenceActivity;
        private final String sPackageName;

        public OnYesClicked(Activity activity, String sPackageName) {
            weakReferenceActivity = new WeakReference<>(activity);
            this.sPackageName = sPackageName;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            final Activity activity = getActivity();

            if (activity == null) {
                return;
            }

            // Opens the store listing for the given package. If no app handles market links, the
            // failure is only logged.
            final Uri uri = Uri.parse("market://details?id=" + sPackageName);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Utils.DebugLog("XoneAndroidFramework", "Play Store is not installed; cannot install Barcode Scanner");
            }
        }

        /**
         * Unchecked cast to whatever Activity subtype the caller expects.
         */
        private <T extends Activity> T getActivity() {
            return (T) weakReferenceActivity.get();
        }
    }

    private static class OnNoClicked implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
        }
    }

    private static class OnYesDoNothingClicked implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Wraps the arguments in a fixed-size list behind an unmodifiable view.
     */
    private static Collection<String> list(String... values) {
        return Collections.unmodifiableCollection(Arrays.asList(values));
    }
}
