/*
 * Shared base for the live activities: it keeps one reusable progress dialog and builds alert and
 * error dialogs with a common icon, non-cancelable behavior and, on API 14 or later, the light
 * device-default theme. Several methods may be called off the main thread; they check
 * Utils.isUiThread() and post the dialog work through runOnUiThread. The progress dialog is
 * created lazily, reused across calls, and tagged with a caller-supplied type that
 * getProgressDialogType reports back. Errors go through handleError variants that pick a message
 * and may add a bug-report button carrying the stack trace; the CharSequence variant also skips
 * display once the activity is destroyed.
 */
package com.pelvera.live.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.live.exceptions.LiveException;
import com.pelvera.live.exceptions.WebViewException;
import com.pelvera.live.services.R;

public abstract class LiveBaseActivity extends AppCompatActivity {
    
    /**
     * One dialog reused by every showProgressDialog overload; null until first requested.
     */
    private ProgressDialog progressDialog;
    
    public static final int TYPE_UNDEFINED = 0;
    
    /**
     * Caller-defined tag for what the current progress dialog is for; only TYPE_UNDEFINED is
     * defined here, and the value is not reset when the dialog is dismissed.
     */
    private int nProgressDialogType;

    {
        nProgressDialogType = TYPE_UNDEFINED;
    }
    
    /**
     * True when the dialog was never created or is not showing; the setters below use it to ignore
     * calls while nothing is visible.
     */
    public boolean isProgressDialogHidden(){
        return progressDialog == null || !progressDialog.isShowing();
    }
    
    public int getProgressDialogType(){
        return nProgressDialogType;
    }
    
    public void showProgressDialog(final int nTitleId, 
            final int nMessageId, 
            final DialogInterface.OnClickListener onCancel,
            final int nProgressDialogType){
        // In this overload the dialog is only built on the UI thread; off it, the posted runnable
        // below creates it.
        if(progressDialog == null && Utils.isUiThread()){
            progressDialog = new ProgressDialog(this);
        }
        
        if(Utils.isUiThread()){
            progressDialog.setTitle(nTitleId);
            progressDialog.setMessage(getString(nMessageId));
            showProgressDialog(progressDialog, onCancel, nProgressDialogType);
        }else{
            // The setup runs later on the main thread, so callers on other threads return before
            // the dialog is visible.
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    if(progressDialog == null){
                        progressDialog = new ProgressDialog(LiveBaseActivity.this);
                    }
                    progressDialog.setTitle(nTitleId);
                    progressDialog.setMessage(getString(nMessageId));
                    showProgressDialog(progressDialog, onCancel, nProgressDialogType);
                }
            });
        }
    }
    
    /**
     * This overload does no thread check, so it has to be called on the main thread.
     */
    public void showProgressDialog(String szTitle, 
            String szMessage, 
            DialogInterface.OnClickListener onCancel,
            int nProgressDialogType){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        
        progressDialog.setTitle(szTitle);
        progressDialog.setMessage(szMessage);
        showProgressDialog(progressDialog, onCancel, nProgressDialogType);
    }
    
    public void showProgressDialog(final ProgressDialog progressDialog, 
            final DialogInterface.OnClickListener onCancel,
            int nProgressDialogType){
        // Every call resets the icon and indeterminate mode, so a dialog left determinate by
        // setProgressDialogIndeterminate(false) shows as indeterminate again.
        progressDialog.setIcon(R.drawable.ic_launcher_live);
        progressDialog.setIndeterminate(true);
        
        if(onCancel != null){
            // Placeholder listener; the real handler is set after show() so the dialog is not dismissed
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
                    getString(android.R.string.cancel), 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        
        // Back press and outside taps cannot close it; the negative button only reports to
        // onCancel and leaves dismissal to that listener.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // getButton works only after show(); when no onCancel is given this hides a button left
        // over from an earlier call on the reused dialog.
        progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setVisibility(onCancel != null ? View.VISIBLE : View.GONE);
        if(onCancel != null){
            progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // onCancel receives the dialog and BUTTON_NEGATIVE as if a standard
                            // dialog button had been pressed.
                            onCancel.onClick(progressDialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
        }
        
        // Recorded after show, so the tag reflects the latest request.
        this.nProgressDialogType = nProgressDialogType;
    }
    
    /**
     * Does nothing when no dialog is showing; the instance is kept for reuse.
     */
    public void dismissProgressDialog(){
        if(isProgressDialogHidden()){
            return;
        }
        
        progressDialog.dismiss();
    }
    
    public void setProgressDialogText(CharSequence sSequence) {
        if(isProgressDialogHidden()){
            return;
        }        
        
        progressDialog.setMessage(sSequence);
    }
    
    public void setProgressDialogIndeterminate(boolean bIndeterminate) {
        if(isProgressDialogHidden()){
            return;
        }
        
        progressDialog.setIndeterminate(bIndeterminate);
    }
    
    public void showDialog(final int nTitleId, 
            String szMessage, 
            DialogInterface.OnClickListener onPositiveClick, 
            DialogInterface.OnClickListener onNegativeClick){
        showDialog(getString(nTitleId), szMessage, onPositiveClick, onNegativeClick);
    }
    
    /**
     * Title and message arrive as text; the builder uses the light device-default theme on API 14
     * or later.
     */
    public void showDialog(String szTitleId, 
            String szMessage, 
            DialogInterface.OnClickListener onPositiveClick, 
            DialogInterface.OnClickListener onNegativeClick){
    	final android.app.AlertDialog.Builder alertDialogBuilder;
    	
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(this,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        }
        
        alertDialogBuilder.setTitle(szTitleId);
        
        alertDialogBuilder.setMessage(szMessage);
        
        showDialog(alertDialogBuilder, onPositiveClick, onNegativeClick);
    }
    
    /**
     * Same as the text overload, with title and message given as string resource ids.
     */
    public void showDialog(final int nTitleId, 
            int nMessageId, 
            final DialogInterface.OnClickListener onPositiveClick, 
            final DialogInterface.OnClickListener onNegativeClick){
    	final android.app.AlertDialog.Builder alertDialogBuilder;
    	
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(this,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        }
        
        alertDialogBuilder.setTitle(nTitleId);
        
        alertDialogBuilder.setMessage(nMessageId);
        
        showDialog(alertDialogBuilder, onPositiveClick, onNegativeClick);
        
    }
    
    /**
     * Keeps a Cancel button even though no negative handler is given, through the overload below.
     */
    public void showDialog(final int nTitleId, 
            int nMessageId, 
            final DialogInterface.OnClickListener onPositiveClick){
    	
    	final android.app.AlertDialog.Builder alertDialogBuilder;
    	
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(this,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(this);
        }
        
        alertDialogBuilder.setTitle(nTitleId);
        
        alertDialogBuilder.setMessage(nMessageId);
        
        showDialog(alertDialogBuilder, onPositiveClick);
    }
    
    /**
     * Supplies a negative listener that only dismisses, so dialogs shown this way display both OK
     * and Cancel.
     */
    public void showDialog(final android.app.AlertDialog.Builder alertDialogBuilder, 
            final DialogInterface.OnClickListener onPositiveClick){
        showDialog(alertDialogBuilder, onPositiveClick, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
    
    /**
     * A null listener leaves its button out; e.g. handleError(Builder) passes null for the
     * negative one, so error dialogs show OK plus any neutral button already on the builder.
     */
    public void showDialog(final android.app.AlertDialog.Builder alertDialogBuilder, 
            final DialogInterface.OnClickListener onPositiveClick, 
            final DialogInterface.OnClickListener onNegativeClick){
        alertDialogBuilder.setIcon(R.drawable.ic_launcher_live);

        if(onPositiveClick != null){
            alertDialogBuilder.setPositiveButton(android.R.string.ok, onPositiveClick);
        }
        
        if(onNegativeClick != null){
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, onNegativeClick);
        }
            
        
        alertDialogBuilder.setCancelable(false);
        
        // create() and show() run on the main thread; calls from other threads are posted there.
        if (Utils.isUiThread()) {
                alertDialogBuilder.create().show();
        } else {
        	runOnUiThread(new Runnable() {

                @Override
                public void run() {
                	alertDialogBuilder.create().show();
                }
            });
        }
    }
    
    /**
     * Shows an error dialog with a bug-report button, or only logs once the activity is destroyed,
     * because a dialog cannot be shown for a destroyed activity.
     */
    public void handleError(final CharSequence sMessage, 
            final DialogInterface.OnClickListener onClickListener){

        
        if(isDestroyedCompat()){
            Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }
        
        if (Utils.isUiThread()) {
            // No throwable is passed, so the bug report built here carries a null stack trace.
            AlertDialog.Builder b = getErrorDialogBuilder(this, null, sMessage, onClickListener);
            b.create().show();
        }else{
            runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    AlertDialog.Builder b = getErrorDialogBuilder(LiveBaseActivity.this, null, sMessage, onClickListener);
                    b.create().show();
                }
            });
        }
    }
    
    /**
     * Builds but does not show the dialog: an empty or null message falls back to the generic
     * error text, a null listener becomes dismiss-only, and the neutral button passes the message
     * and any stack trace to SendBugReportListener.
     */
    public static android.app.AlertDialog.Builder getErrorDialogBuilder(
            final Activity activity, 
            final Throwable t,
            CharSequence sMessage, 
            DialogInterface.OnClickListener onClickListener){
        
        String szStackTrace = null;
        if(t != null){
            szStackTrace = Utils.getThrowableStackTrace(t);
        }
        
        if (TextUtils.isEmpty(sMessage)) {
            sMessage = activity.getText(R.string.generic_error);
        }
        
        final android.app.AlertDialog.Builder alertDialogBuilder;

        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(activity,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
        	alertDialogBuilder = new android.app.AlertDialog.Builder(activity);
        }
       
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setMessage(sMessage);
        if (onClickListener == null) {
            onClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
        }

        alertDialogBuilder.setPositiveButton(R.string.aceptar, onClickListener);
        
        SendBugReportListener onBugReportClick = new SendBugReportListener(activity,
    			sMessage, szStackTrace);
        alertDialogBuilder.setNeutralButton(R.string.send_bug_report, 
                onBugReportClick);
        return alertDialogBuilder;
    }
    
  
        
    /**
     * Replaces any title on the builder and shows it with a single OK that dismisses, keeping a
     * neutral button if one was set.
     */
    public void handleError(final android.app.AlertDialog.Builder alertDialogBuilder){
        alertDialogBuilder.setTitle(R.string.error_live);
        
        showDialog(alertDialogBuilder, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null);
    }
    
    /**
     * Message comes from a string resource, with no bug-report button.
     */
    public void handleError(final int messageStringId) {
    	
    	android.app.AlertDialog.Builder builder;
    	
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	builder = new android.app.AlertDialog.Builder(this,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
        	builder = new android.app.AlertDialog.Builder(this);
        }

        builder.setMessage(messageStringId);
        
        handleError(builder);
    }

    public void handleError(final String sMessage) {
        // Wrapping the text in LiveException routes it through the throwable path, which uses the
        // exception's stack trace.
        handleError(new LiveException(sMessage));
    }

    public void handleError(final Throwable t) {
        final String szStackTrace = Utils.getThrowableStackTrace(t);
        
        android.app.AlertDialog.Builder builder;
        
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	builder = new android.app.AlertDialog.Builder(this,android.app.AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        } else {
        	builder = new android.app.AlertDialog.Builder(this);
        }

        // Non-debuggable builds always show the generic message; debuggable builds show the
        // throwable's own message when it is not empty.
        if(!Utils.isDebuggable(getApplicationContext())){
            builder.setMessage(R.string.an_error_has_happened_while_processing_request);
        }else{
            String szMessage = Utils.getThrowableMessage(t);
            if(TextUtils.isEmpty(szMessage)){
                builder.setMessage(R.string.an_error_has_happened_while_processing_request);
            }else{
                builder.setMessage(szMessage);
            }
        }
        
        //No generamos report de bugs de errores de WebView
        if(!(t instanceof WebViewException)){
        	 SendBugReportListener onBugReportClick = new SendBugReportListener(this, szStackTrace);
             builder.setNeutralButton(R.string.send_bug_report, 
                     onBugReportClick);
        }
       

        handleError(builder);
    }

    
    public boolean isDestroyedCompat(){
        // isDestroyed() exists only from API 17, so older devices always report not destroyed and
        // the destroyed checks never trigger there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        
        if(isDestroyed()){
            return true;
        }
        
        return false;
    }

    public void showToast(CharSequence sMessage) {
    	Utils.showToast(this, sMessage);
    }
    
    public void showToast(int nMessageId) {
    	Utils.showToast(this, nMessageId);
    }
}
