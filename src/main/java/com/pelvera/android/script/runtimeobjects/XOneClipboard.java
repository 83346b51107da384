/*
 * Gives scripts plain-text read and write access to the system clipboard. The constructor fails
 * fast below API 11 or when the clipboard service cannot be obtained. It then exposes each
 * ScriptAllowed method as a JS property, while Invoke dispatches "settext" and "gettext" by
 * case-insensitive name. setText replaces the primary clip with one plain-text item, and getText
 * returns the first item as text, or "" when nothing is there.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneClipboard extends BaseFunction implements IRuntimeObject
{
    /**
     * Every ScriptAllowed method on this class, gathered once per class load and installed on each
     * instance as a JS property.
     */
    private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneClipboard.class, ScriptAllowed.class);
    /**
     * Type info keyed by lowercase name, matching the lowercasing done in GetTypeInfo.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    private static final String TAG = "Clipboard";

    private final IXoneApp appData;
    private final Context appContext;
    /**
     * Obtained once in the constructor and never null afterwards, because a null service aborts
     * construction.
     */
    private final ClipboardManager clipboardManager;

    public XOneClipboard(Context c, IXoneApp appData)
    {
        this.appContext = c.getApplicationContext();
        this.appData = appData;

        // Construction throws before API 11 (HONEYCOMB), so no instance exists on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            throw new UnsupportedOperationException("ClipboardManager is not available on API levels below " +
                    Build.VERSION_CODES.HONEYCOMB + " (" + "Android 3.0)");
        }

        this.clipboardManager = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager == null)
        {
            throw new NullPointerException("Cannot obtain ClipboardManager instance");
        }

        addJavascriptFunctions();
    }

    @Override
    public XOneClipboard call(
            org.mozilla.javascript.Context cx,
            Scriptable scope,
            Scriptable thisObj,
            Object[] args)
    {
        // A script-side call builds a new clipboard object with the same context and app data.
        return new XOneClipboard(getContext(), appData);
    }


    @Override
    public Object Invoke(String name, int lib, Object[] args)
            throws IOException, CertificateException, NoSuchAlgorithmException,
            UnrecoverableKeyException, InvalidKeyException,
            InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchProviderException {
        // Lowercasing with Locale.US makes "SetText", "settext" and "SETTEXT" equivalent.
        String sFunctionName = name.toLowerCase(Locale.US);

        if (sFunctionName.equals("settext".toLowerCase(Locale.US))) {
            return setText(args);
        }

        if (sFunctionName.equals("gettext".toLowerCase(Locale.US))) {
            return getText();
        }

        // Names other than settext and gettext are rejected; the other ScriptAllowed methods are
        // reached through the installed JS properties.
        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args)
    {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        String sFunctionName = name.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sFunctionName))
        {
            return lstTypeInfoList.get(sFunctionName);
        }
        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    /**
     * Takes exactly one argument. It is converted to a string with an empty-string fallback, so
     * the clip always holds text. Returns this so calls can be chained.
     */
    @ScriptAllowed
    public XOneClipboard setText(Object... args)
    {
        String sFunctionName = "SetText";
        Utils.CheckNullParameters(sFunctionName, args);
        Utils.CheckIncorrectParamCount(sFunctionName, args, 1);

        // The clip label is left empty; only the text is meant to be read back.
        final ClipData clip = ClipData.newPlainText("", StringUtils.SafeToString(args[0], ""));
        clipboardManager.setPrimaryClip(clip);

        return this;
    }

    /**
     * Returns "" when there is no primary clip or the clip holds no items, so scripts never
     * receive null from this method.
     */
    @ScriptAllowed
    public CharSequence getText()
    {
        final ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null)
        {
            return "";
        }

        if (clip.getItemCount() <= 0)
        {
            return "";
        }

        // Only the first item is read. An item holding a URI or an intent is coerced to text.
        return clip.getItemAt(0).coerceToText(appContext);
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetText", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Registers a single parameter named "text" with type code 1.
        ti.AddParam("text", 1, false);
        lst.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("GetText", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(ti.getName().toLowerCase(Locale.US), ti);

        return lst;
    }

    private void addJavascriptFunctions() {
        if (XOneClipboard.lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method method : lstScriptAllowedMethods) {
            // Each wrapper forwards only the argument array to the reflected method on this
            // instance.
            ScriptableObject.putProperty(this, method.getName(), new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context context, Scriptable scriptable, Scriptable scriptable1, Object[] objects) {
                    return RuntimeObjectTools.invokeJsMethod(XOneClipboard.this, method, objects);
                }
            });
        }
    }

    private Context getContext()
    {
        return appContext;
    }

    private IXoneAndroidApp getApp()
    {
        // Assumes the application object implements IXoneAndroidApp; any other application class
        // fails this cast.
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    /**
     * With no current edit view the stack trace is printed. An XoneFailWithMessageException is
     * shown with its code under the title "Error", and any other throwable goes to the view's
     * generic handler.
     */
    public void handleError(Throwable throwable) {
        IXoneActivity lastEditView = (IXoneActivity) getApp().getLastEditView();
        if (lastEditView == null)
        {
            throwable.printStackTrace();
            return;
        }

        if (throwable instanceof XoneFailWithMessageException)
        {
            XoneFailWithMessageException xoneFailWithMessageException = (XoneFailWithMessageException) throwable;
            lastEditView.HandleErrors(xoneFailWithMessageException.getCode(), "Error", xoneFailWithMessageException.getMessage());
        } else {
            lastEditView.handleError(throwable);
        }
    }
}
