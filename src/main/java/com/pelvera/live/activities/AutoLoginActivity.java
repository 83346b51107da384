/*
 * Hosts a web page for automatic license registration while, in parallel, polling the license
 * server until this app's license no longer reports pending auto registration. onCreate reads the
 * license parcel from the intent and builds a query URL from the license database and device id.
 * It then configures the WebView with script access and a Java bridge object, and starts a
 * single-thread executor running the polling task. The task holds the activity weakly, sleeps
 * three seconds per round, and either finishes the activity with RESULT_OK or resubmits itself to
 * the same executor; onDestroy shuts that executor down so the loop stops. doValidateRegister
 * offers a second way out that starts the live service instead, and scan results come back into
 * the page through onActivityResult.
 */
package com.pelvera.live.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pelvera.android.utils.Utils;
import com.pelvera.live.data.AppLicInfo;
import com.pelvera.live.data.MultipleCheckLicInfo;
import com.pelvera.live.interfaces.LiveTransport;
import com.pelvera.live.services.R;
import com.pelvera.live.tools.LiveUtils;
import com.pelvera.live.webview.AutoRegisterWebChromeClient;
import com.pelvera.live.webview.AutoRegisterWebViewClient;
import com.pelvera.live.webview.WebViewJavascriptXOneObject;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoLoginActivity extends LiveBaseActivity{

    private WebView vWebView;
    public static final String INTENT_EXTRA_REMOTESERVER = "remoteserver";
    /**
     * Key under which callers pass the parcelable AppLicInfo; onCreate reports an error through
     * handleError if it is absent.
     */
    public static final String INTENT_APP_LICENSE_INFO = "app_license_info";
    
    private ProgressBar vProgressBar;
   
    /**
     * License of the app being registered; set in onCreate and used on every poll to look up this
     * app's entry in the server response.
     */
    private AppLicInfo     appLicenseInfo;
    private LiveTransport liveTransport;
    /**
     * Single-thread executor for the polling task; because the task resubmits itself here, at most
     * one poll runs at a time until onDestroy calls shutdownNow.
     */
    private ExecutorService checkLicenseExecutor;
    
    private AppLicInfo getAppLicenseInfo() {
        return appLicenseInfo;
    }
    
    /**
     * A null license counts as done, so if the response's getApp lookup yields null the poll ends
     * with RESULT_OK; otherwise registration is done once isAutoRegister() turns false.
     */
    public static boolean isAutoRegisterDone(AppLicInfo app) {
        if (app == null) {
            return true;
        }
        return !app.isAutoRegister();
    }
    
    private ExecutorService getCheckLicenseExecutor() {
        return checkLicenseExecutor;
    }
    
    /** Polls the license server until the auto register of this app is done. */
    private static class CheckLicenseExecutor implements Callable<Void> {

        /**
         * Weak so a pending sleep or server call does not keep a closed activity reachable; every
         * access goes through getActivity().
         */
        private final WeakReference<AutoLoginActivity> weakReferenceActivity;
        
        public CheckLicenseExecutor(AutoLoginActivity mainActivity) {
            weakReferenceActivity = new WeakReference<AutoLoginActivity>(mainActivity);
        }
        
        /**
         * Returns null when the activity was collected or already destroyed, which the task takes
         * as the signal to stop without rescheduling.
         */
        public AutoLoginActivity getActivity(){
            AutoLoginActivity mainActivity = weakReferenceActivity.get();
            
            if(mainActivity == null){
                return null;
            }
            
            if (mainActivity.isDestroyedCompat()) {
                return null;
            }
            return mainActivity;
        }
        
        
        @Override
        public Void call() throws Exception {
            // The activity is fetched again after each blocking step (sleep, server call) because
            // it may be destroyed in between; a null at any check ends the loop for good.
            if (getActivity() == null) {
                return null;
            }
            
            // Pause between polls; shutdownNow in onDestroy interrupts this sleep, so the task
            // exits through the thrown InterruptedException.
            Thread.sleep(3000);
            
            AutoLoginActivity mainActivity = getActivity();
            if (mainActivity == null) {
                return null;
            }
            
            // A failed or empty response stops polling instead of retrying: safeMultipleCheckLic
            // returns null on any exception, and an app count of zero also returns here.
            MultipleCheckLicInfo multipleCheckInfo = mainActivity.safeMultipleCheckLic();
            if(multipleCheckInfo == null){
                return null;
            }
            
            if (multipleCheckInfo.getAppCount() <= 0) {
                return null;
            }
            
            mainActivity = getActivity();
            if (mainActivity == null) {
                return null;
            }
            boolean bAppRegistered = 
                    AutoLoginActivity.isAutoRegisterDone(multipleCheckInfo.getApp(mainActivity.getAppLicenseInfo()));
            
            mainActivity = getActivity();
            if (mainActivity == null) {
                return null;
            }
            
            if (bAppRegistered) {
                mainActivity.setResult(RESULT_OK);
                mainActivity.finish();
            } else {
                // Not registered yet: queue this same task again, giving a loop of one poll about
                // every three seconds plus the time the server call takes.
                mainActivity.getCheckLicenseExecutor().submit(this);
            }
            
            return null;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_autoregister_layout);

        final Bundle extras = getIntent().getExtras();
        // Any failure below, including missing extras or license, is shown through handleError and
        // leaves the screen open without starting the poll.
        try{
            if (extras == null) {
                throw new IllegalArgumentException("Online register activity called with no arguments");
            }
            
            appLicenseInfo = extras.getParcelable(INTENT_APP_LICENSE_INFO);
            if (appLicenseInfo == null) {
                throw new IllegalArgumentException("Cannot find license data on arguments");
            }
            
            // An empty configured URL falls back to the built-in default.
            String szRemoteServer = LiveUtils.getRemoteAutoRegisterUrl(getApplicationContext());
            if(TextUtils.isEmpty(szRemoteServer)){
                szRemoteServer = "https://www.xone.es/autoregister/";
            }
            
            // Produces <server>?DBLIC=<database>&DEVICEID=<device
            // id>&PLATFORM=Android&MODEL=<fixed text>, with each value appended as returned.
            StringBuilder sb = new StringBuilder();
            sb.append(szRemoteServer);
            sb.append("?");
            sb.append("DBLIC=");
            sb.append(appLicenseInfo.getDatabase());
            sb.append("&DEVICEID=");
            sb.append(Utils.getDeviceId(this));
            sb.append("&PLATFORM=");
            sb.append("Android");
            sb.append("&MODEL=");
            sb.append("Android2.3");

            
            vWebView = (WebView)this.findViewById(R.id.autoregister_webview);
            vProgressBar = (ProgressBar)this.findViewById(R.id.autoregister_webview_progressbar);
            
            final WebSettings webSettings = vWebView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Wide viewport, overview mode and the smallest initial scale make the page open fully
            // zoomed out to the screen width, with built-in zoom for enlarging.
            webSettings.setUseWideViewPort(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            webSettings.setLoadWithOverviewMode(true);
            vWebView.setInitialScale(1);
            
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            
            vWebView.setWebViewClient(new AutoRegisterWebViewClient(this));
            vWebView.setWebChromeClient(new AutoRegisterWebChromeClient(this));
            vWebView.requestFocus(View.FOCUS_DOWN);
            
            WebViewJavascriptXOneObject webViewXoneObject = new WebViewJavascriptXOneObject(this);
            
            // Registered before loadUrl so the first page load already exposes the bridge object
            // to the page scripts.
            vWebView.addJavascriptInterface(webViewXoneObject, "XOne");

            String sUrl = sb.toString();
            vWebView.loadUrl(Uri.parse(sUrl).toString());
            
            // Must be set before the poll starts, since each poll passes it to the license check.
            liveTransport = LiveUtils.getLiveTransport(this);
            
            checkLicenseExecutor = Executors.newSingleThreadExecutor();
            checkLicenseExecutor.submit(new CheckLicenseExecutor(this));
        }catch(Exception e){
            handleError(e);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // 5000: barcode scan request
        if(requestCode == 5000){
            if(resultCode == RESULT_OK){
                String szContent = data.getStringExtra("SCAN_RESULT");
                if(TextUtils.isEmpty(szContent)){
                    return;
                }
                
                if(vWebView != null){
                    // JSONObject.quote turns the scanned text into a quoted JavaScript string, so
                    // quotes stay inside the argument; e.g. ab"c is passed as "ab\"c".
                    vWebView.loadUrl("javascript:scannerCallback(" + JSONObject.quote(szContent) + ");");
                }
            }
        }
    }
    
    /**
     * true starts the live service and closes the screen without setting a result, unlike the poll
     * path, which sets RESULT_OK; false does nothing.
     */
    public void doValidateRegister(boolean bValidated){
        if(bValidated){
            LiveUtils.runLiveService(getApplicationContext(), false, "AutoLoginActivity");
            finish();
        }
    }
    
    public ProgressBar getProgressBar(){
        return vProgressBar;
    }
    
    /**
     * Turns any exception from the server check into a logged stack trace and a null result, which
     * the poll task treats as a reason to stop.
     */
    private MultipleCheckLicInfo safeMultipleCheckLic(){
        MultipleCheckLicInfo multipleCheckLicInfo = null;
        try{
            multipleCheckLicInfo = LiveUtils.getMultipleCheckLicResponse(this, 
                    this.getString(R.string.response_multiplechecklic), 
                    liveTransport);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return multipleCheckLicInfo;
    }

    @Override
    protected void onDestroy() {
        // Stops the poll loop: shutdownNow interrupts a sleeping task and makes the executor
        // reject later resubmits.
        ExecutorService executorService = getCheckLicenseExecutor();
        try{
            if(executorService != null){
                executorService.shutdownNow();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        super.onDestroy();
    }
    
}
