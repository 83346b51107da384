/*
 * Asks the host framework to quit, either by broadcast to a separate framework app or by a
 * reflective call into one embedded in this app, then closes itself. onCreate runs
 * invokeExitFramework on the application context, logs any failure, and finishes in every case.
 * Both paths block the calling thread for three seconds after the request. On the broadcast path a
 * forced exit would also kill the framework process by its pid.
 */
package com.pelvera.live.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.live.tools.LiveUtils;

import java.lang.reflect.Method;

public class ExitFrameworkActivity extends Activity{
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // Runs on the main thread, so the call returns only after its three-second wait.
            invokeExitFramework(getApplicationContext());
        }catch(Exception e){
            e.printStackTrace();
        }
        
        finish();
    }
    
    public static void invokeExitFramework(Context ctx) throws InterruptedException, PackageManager.NameNotFoundException{
        Context appCtx = ctx.getApplicationContext();

        // The path depends on whether the framework is embedded in this app; the external path is
        // called with bForce false.
        if(!Utils.isXOneLiveEmbedded(appCtx)){
            invokeExternalFrameworkQuitApp(appCtx, false);
        }else{
            invokeEmbeddedFrameworkQuitApp();
        }
    }
    
    private static void invokeExternalFrameworkQuitApp(Context ctx, boolean bForce) 
            throws InterruptedException, PackageManager.NameNotFoundException{
        LiveUtils.DebugLog("Exiting framework... bForce = " + bForce);
        Intent intent = new Intent("XONESPECIALCOMMAND");
        intent.putExtra("command", "exitframework");
        intent.putExtra("bForce", bForce);
        ctx.sendBroadcast(intent);
        
        // Gives the receiver time to act before the optional kill; a pid of zero or less skips
        // killProcess.
        Thread.sleep(3000);
        
        if(bForce){
            int nPid = LiveUtils.getApplicationPid(ctx, 
                    LiveUtils.getFrameworkPackageName(ctx));
            if(nPid > 0){
                android.os.Process.killProcess(nPid);
            }
        }
    }
    
    private static void invokeEmbeddedFrameworkQuitApp() 
            throws InterruptedException{
        // Looks up the application singleton and its main entry by name at run time, then calls
        // quitApp(false); a null main entry skips both the quit and the wait.
        Class embeddedApplicationClass = WrapReflection.SafeGetClass(
                "com.pelvera.android.framework.xoneApp");
        
        Class embeddedMainEntryClass = WrapReflection.SafeGetClass(
                "com.pelvera.android.framework.mainEntry");
        
        Method getApplicationMethod = WrapReflection.SafeGetMethod(embeddedApplicationClass,
                "getApplication");
        
        Method getMainEntryMethod = WrapReflection.SafeGetMethod(embeddedApplicationClass,
                "getMainEntry");
        
        Method quitAppMethod = WrapReflection.SafeGetMethod(embeddedMainEntryClass, 
                "quitApp", 
                new Class<?>[]{boolean.class});
        
        Object applicationObject = WrapReflection.SafeStaticInvoke(getApplicationMethod);
        Object mainEntryObject = WrapReflection.SafeInvoke(applicationObject, getMainEntryMethod);
        if(mainEntryObject == null){
            LiveUtils.DebugLog("invokeFrameworkQuitApp(): No mainEntry present. Skipping.");
            return;
        }

        WrapReflection.SafeInvoke(mainEntryObject, quitAppMethod, Boolean.valueOf(false));
        
        Thread.sleep(3000);
    }
}
