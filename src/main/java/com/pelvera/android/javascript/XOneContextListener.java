package com.pelvera.android.javascript;

import android.os.Build;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class XOneContextListener implements ContextFactory.Listener {
	private IXoneAndroidApp app;

	public XOneContextListener(IXoneAndroidApp app) {
		this.app = app;
	}
	
	@Override
	public void contextCreated(Context cx) {
		// Engine messages come from the served Rhino's own message provider.
		// A class shutter that is already set is kept (the setter is null then).
		Context.ClassShutterSetter shutterSetter = cx.getClassShutterSetter();
		if (shutterSetter != null) {
			shutterSetter.setClassShutter(new JavascriptAllowedClassShutter());
		}
		
		cx.setLanguageVersion(Context.VERSION_ES6);		
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		// Uses interpreted mode when debugging or below Lollipop. Otherwise the app's level is
		// used, capped at 9, and 9 applies when there is no app data.
		if (XOneJavascript.getDebugImpl() != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			cx.setOptimizationLevel(-1);
		} else {
			IXoneApp appData = app.appData();
			int optimizationLevel = appData != null ? appData.getScriptOptimizationLevel() : 9;
			cx.setOptimizationLevel(optimizationLevel > 9 ? 9 : optimizationLevel);
		}
	}

	@Override
	public void contextReleased(Context cx) {
		
	}
}
