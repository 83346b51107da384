/*
 * Shows a message box as a dialog whose content is built from a data object's view layout. The
 * constructors take the object (either a new item added to a named collection or one passed in),
 * bind a copy of its collection's layout to it, and read the cancel flags from the collection.
 * setArguments stores the title and text, and onCreateView writes them into the object's mapped
 * fields before building the EditFramePage. A click on a button that has a "button-option" value
 * stores that number as the message box result in the global UI and dismisses the dialog. Other
 * buttons run onclick events or an executenode method. A cancel stores 0, and the app-wide
 * "message box created" flag is set when the view is built and cleared on dismiss or cancel.
 */
package com.pelvera.android.framework.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneDialogFragment extends DialogFragment implements IEditBaseContent
{
    /**
     * The single field property onClick reads; a non-empty value marks a button as one that closes
     * the dialog with a numeric result.
     */
    private static final String[] extendedProperties = new String[] {   "button-option" };

    /**
     * Used for error messages and focus events. It is null when the default constructor ran or no
     * app data existed at construction.
     */
    private final Handler handler;
    private String sTitle, sText;
    private final IXoneObject dataObject;
    private final XoneViewLayoutV2 dataLayout;
    /**
     * Both default to false when the collection lacks the property; the touch-outside flag only
     * takes effect when the dialog is cancelable (see onStart).
     */
    private boolean bCancelable, bCancelableTouchOutside;

    private IXoneActivity vParent;
    /**
     * The last focused plain edit text and its field tag, set in onFocusChange;
     * updateLastFocusedView writes its pending text to the object before a click is handled.
     */
    private View vSelected;
    private Exception error;
    /**
     * A copy of the last ACTION_DOWN, handed to EventOnClick so click scripts get the touch
     * position.
     */
    private MotionEvent lastDownEvent;
    /**
     * Rebuilt by setArguments; onCreateView looks up which object fields carry these attribute
     * names.
     */
    private final ArrayList<AttributeData> lstAttributes = new ArrayList<AttributeData>();
    private String sPropSelected;

    /**
     * A non-empty collection name wins over the given object: a new item is created and added to
     * that collection. If both are missing, a NullPointerException is thrown. Without app data,
     * every final field is left null and nothing else is read.
     */
    private XoneDialogFragment(final Handler handler, final CharSequence collection, final IXoneObject dataObject) throws Exception
    {
        super();

        final IXoneApp oApp = xoneApp.getAppData();
        if(oApp==null) {
            this.dataObject = null;
            this.dataLayout = null;
            this.handler = null;
            return;
        }

        this.error = null;
        this.handler = handler;
        this.sTitle = this.sText = null;

        if(!TextUtils.isEmpty(collection))
        {
            final IXoneCollection objects = oApp.GetCollection(collection.toString());
            this.dataObject = objects.CreateObject();
            objects.AddItem(this.dataObject);
        }
        else
            this.dataObject = dataObject;

        if(this.dataObject == null)
            throw new NullPointerException("Error, dataObject is null");

        final IXoneCollection oColl = this.dataObject.getOwnerCollection();
        final XoneViewLayoutV2 viewLayout = oColl.getViewLayout();

        if(viewLayout == null)
            throw new NullPointerException("View layout data not found for message box collection "+oColl.getName());

        // The host is set on a clone, so the layout returned by the collection is not bound to
        // this dialog's object.
        this.dataLayout = viewLayout.clone(1);
        this.dataLayout.setHost(this.dataObject);

        this.bCancelable = StringUtils.ParseBoolValue(oColl.CollPropertyValue(CUSTOM_DIALOG_ATTR_CANCELABLE), false);
        this.bCancelableTouchOutside = StringUtils.ParseBoolValue(oColl.CollPropertyValue(CUSTOM_DIALOG_ATTR_CANCELABLE_OUTSIDE), false);
    }

    /**
     * The form the fragment manager re-creates the dialog with after a rotation or a restore. The
     * message box object does not survive that, so the re-created dialog closes at once.
     */
    public XoneDialogFragment()
    {
        this.dataObject = null;
        this.dataLayout = null;
        this.handler = null;
    }

    public XoneDialogFragment(final Handler handler, final CharSequence collection) throws Exception
    {
        this(handler, collection, null);
    }

    public XoneDialogFragment(final Handler handler, final IXoneObject dataObject) throws Exception
    {
        this(handler, null, dataObject);
    }

    // region Custom
    public final static String FRAGMENT_CUSTOM_TAG = "fragment_custom_dialog";
    public final static String CUSTOM_DIALOG_ATTR_CANCELABLE = "cancelable";
    public final static String CUSTOM_DIALOG_ATTR_CANCELABLE_OUTSIDE = "cancelable-outside";

    public final static String CUSTOM_DIALOG_PROP_TITLE = "msgbox-title";
    public final static String CUSTOM_DIALOG_PROP_TEXT = "msgbox-text";
    // endregion

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        // The hosting activity must implement IXoneActivity, or this cast throws
        // ClassCastException.
        this.vParent = (IXoneActivity)context;
    }

    @Override
    public void setArguments(Bundle args)
    {
        // args must not be null. The attribute list is cleared first so repeated calls do not
        // duplicate entries. A key missing from args leaves the earlier title or text unchanged
        // (null at first).
        super.setArguments(args);

        lstAttributes.clear();
        lstAttributes.add(new AttributeData(CUSTOM_DIALOG_PROP_TITLE, true, false));
        lstAttributes.add(new AttributeData(CUSTOM_DIALOG_PROP_TEXT, true, false));

        if(args.containsKey(CUSTOM_DIALOG_PROP_TITLE))
            this.sTitle = args.getString(CUSTOM_DIALOG_PROP_TITLE);

        if(args.containsKey(CUSTOM_DIALOG_PROP_TEXT))
            this.sText = args.getString(CUSTOM_DIALOG_PROP_TEXT);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Dialog);
        // Only a fragment re-created after a restore has a null object; it cannot show anything,
        // so it closes without committing state.
        if(savedInstanceState != null && dataObject == null)
            dismissAllowingStateLoss();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final Dialog oDialog = getDialog();
        if(oDialog==null)
            return;

        final Window oWindow = oDialog.getWindow();

        if(oWindow!=null)
        {
            final WindowManager.LayoutParams oWindowAttributes = oWindow.getAttributes();

            // A light dim behind the dialog. The transparent background leaves only the
            // EditFramePage content visible.
            oWindowAttributes.dimAmount = .1f;

            oWindow.setAttributes(oWindowAttributes);
            oWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        oDialog.setCancelable(bCancelable);
        // Dialog.setCanceledOnTouchOutside(true) also makes a dialog cancelable, so it is applied
        // only when the dialog is already cancelable. This keeps a non-cancelable box
        // non-cancelable.
        if(this.bCancelable)
            oDialog.setCanceledOnTouchOutside(this.bCancelableTouchOutside);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final IXoneApp oApp = xoneApp.getAppData();
        if(oApp==null)
            return null;

        // Set before the view is built; onDismiss and onCancel clear it again.
        xoneApp.get().setMessageBoxCreated(true);

        try
        {
            // Maps each attribute name to the field that carries it. For example, a field TITLE
            // marked with msgbox-title gives {"msgbox-title":"TITLE"}, and the stored title is put
            // into TITLE.
            final HashMap<String, String> props = XoneRuntimeUtils.getListPropFromObjectAttrValue(dataObject, this.lstAttributes);

            if(props.size()>0)
            {
                try {
                    if (props.containsKey(CUSTOM_DIALOG_PROP_TITLE)) dataObject.put(props.get(CUSTOM_DIALOG_PROP_TITLE), sTitle);
                    if (props.containsKey(CUSTOM_DIALOG_PROP_TEXT)) dataObject.put(props.get(CUSTOM_DIALOG_PROP_TEXT), sText);
                } catch (Exception exc) {
                    error = exc;
                }
            }

            // error is only assigned by the puts above. On failure the message goes through the
            // handler and no view is returned.
            if(error!=null)
            {
                ErrorsJobs.ErrorMessage(handler, "Error", error, oApp);
                return null;
            }

            // Only the first top-level group of the cloned layout becomes the dialog content. An
            // empty layout throws from get(0), which the catch below passes to handleError.
            final XoneDataLayout dialogContent = dataLayout.getRootLayout().get(dataLayout.getRootLayout().getOrderedKeys().get(0));
            final int maxLines = 1;
            final EditFramePage pView;
            // Falls back to the container's context if the fragment has none yet.
            Context activityContext = this.getContext();
            if(activityContext==null)
                activityContext = container.getContext();

            // Must run before initEditFrame, whose arguments read the maximum width and height
            // from the activity just refreshed.
            updateBaseActivityUsableScreenSize();
            pView = new EditFramePage(activityContext);
            pView.initEditFrame(dialogContent,
                    this, dataObject, false,
                    -2, -2,
                    this.getScreenWidth(), this.getScreenHeight(),
                    maxLines,
                    100, 100);
            pView.createView();

            return pView;
        }
        catch (Exception exc)
        {
            handleError(exc);
            return null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // Runs for every close, including after a button's dismiss(), so the flag is cleared
        // whichever way the box closes.
        xoneApp.get().setMessageBoxCreated(false);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Back press or touch outside: the result becomes 0 (cancel). It is only recorded when the
        // user interface is a XoneGlobalUI.
        super.onCancel(dialog);

        final IXoneApp oApp = xoneApp.getAppData();
        if(oApp!=null)
        {
            final IRuntimeObject uiImpl = oApp.getUserInterface();
            if(uiImpl instanceof XoneGlobalUI)
                ((XoneGlobalUI) uiImpl).setMessageBoxButtonClick(0); // Cancel = 0
        }

        xoneApp.get().setMessageBoxCreated(false);
    }

    // IEditBaseContent
    @Override
    public Handler getUiHandler()
    {
        return handler;
    }

    /**
     * Requires the fragment to be attached to a XoneBaseActivity; otherwise it throws
     * IllegalStateException.
     */
    @Override
    public int getScreenWidth()
    {
        final XoneBaseActivity activity = getBaseActivity();

        if(activity==null)
            throw new IllegalStateException("Cannot obtain base activity");

        return activity.getMaxScreenWidth();
    }

    @Override
    public int getScreenHeight()
    {
        final XoneBaseActivity activity = getBaseActivity();

        if(activity==null)
            throw new IllegalStateException("Cannot obtain base activity");

        return activity.getMaxScreenHeight();
    }

    @Override
    public IXoneActivity getXoneActivity()
    {
        return vParent;
    }

    /**
     * The row's tag (the parent of the compound button) is the field name. The button is disabled
     * while the value is written and re-enabled in finally, even when no activity is found or the
     * update fails.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        try
        {
            final XoneBaseActivity activity = getBaseActivity();

            if(activity!=null)
            {
                buttonView.setEnabled(false);

                final View parent = (View)buttonView.getParent();
                final String itemTag = (String)parent.getTag();

                activity.UpdateDataObjectValue(dataObject, itemTag, new Object[] { isChecked });
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
        finally
        {
            buttonView.setEnabled(true);
        }
    }

    /**
     * Text still in the focused edit is saved first; the click is only handled if that succeeds. A
     * button-option value is parsed as an int, and a non-numeric value falls back to 0, the same
     * as a cancel. For example, "2" stores result 2 and dismisses the dialog. Views without a tag
     * are ignored.
     */
    @Override
    public void onClick(final View v)
    {
        final IXoneApp app = xoneApp.getAppData();
        if(app==null)
            return;

        final XoneGlobalUI uiImpl = (XoneGlobalUI)app.getUserInterface();
        if(uiImpl==null)
            return;

        try
        {
            if(this.updateLastFocusedView())
            {
                final String sTag = (String)v.getTag();

                if(!TextUtils.isEmpty(sTag)) // Button tag
                {
                    final String buttonResult = dataObject.FieldPropertyValue(sTag, extendedProperties[0]);

                    if(!TextUtils.isEmpty(buttonResult))
                    {
                        int result = NumberUtils.SafeToInt(buttonResult, 0);

                        uiImpl.setMessageBoxButtonClick(result);
                        this.dismiss();
                    }
                    else
                        doEditViewItemClick(v);
                }
            }
        }
        catch (Exception e)
        {
            handleError(e);
        }
    }

    @Override
    public void onFocusChange(final View v, final boolean hasFocus)
    {
        final IXoneApp app = xoneApp.getAppData();
        if(app==null)
            return;

        String itemTag = null;

        try
        {
            // Focus changes during a parent refresh are ignored, so no value is written back while
            // views are being rebuilt.
            if(this.vParent.isRefreshing())
                return;

            // Plain edit texts save their value and fire focus events. Map-collection texts below
            // only switch their focus formatting and return without events.
            if(v.getId()==R.id.edittext)
            {
                itemTag = (String)v.getTag();

                XoneCSSTextBox oCSSTextBox = null;

                try
                {
                    // A style that cannot be built is tolerated; the formatting calls then receive
                    // null.
                    oCSSTextBox = new XoneCSSTextBox(dataObject, itemTag, 1);
                }
                catch(Exception exc)
                {
                    exc.printStackTrace();
                }

                if(!hasFocus)
                {
                    // On focus loss, the text typed into the field is written to the object
                    // through the parent activity. Failures are reported through the handler, not
                    // thrown.
                    final String txt = ((EditText)v).getText().toString();
                    XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText)v, oCSSTextBox, false);

                    try {
                        this.vParent.UpdateDataObjecValue(dataObject, itemTag, txt);
                    }
                    catch(Exception exc) {
                        ErrorsJobs.ErrorMessage(this.handler, "", exc, app);
                    }
                }
                else
                {
                    // Property "clear-on-edit" empties the field when it gains focus
                    try {
                        // parseBoolean is true only for "true" (any case); a missing property
                        // yields false and the field keeps its text.
                        if (Boolean.parseBoolean(dataObject.FieldPropertyValue(itemTag, "clear-on-edit"))) {
                            final EditText edit = (EditText)v;
                            edit.setOnFocusChangeListener(null);
                            edit.setText("");
                            edit.setOnFocusChangeListener(this);
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    // Recorded so a later button click flushes this field's text before acting.
                    setViewSelected(v);
                    setPropSelected(itemTag);
                    XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText)v, oCSSTextBox, true);
                }
            }
            else if(v.getId()==R.id.editmapcolltext)
            {
                itemTag = (String)v.getTag();
                final XoneCSSTextBox oCSSTextBox = new XoneCSSTextBox(dataObject, itemTag, 1);

                if(hasFocus)
                {
                    setViewSelected(v);
                    setPropSelected(itemTag);
                    XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText)v, oCSSTextBox, true);
                }
                else
                    XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText)v, oCSSTextBox, false);

                return;
            }
            else
                return;

            // Only plain edit texts reach here. The onfocuschanged scripts get an event object
            // named "e" and run on the serial executor, one after another.
            final EventHolderList evs = dataObject.getEventCallback("onfocuschanged", itemTag);
            if(evs!=null)
            {
                final List<CXoneNameValuePair> evObjects = new ArrayList<CXoneNameValuePair>();
                evObjects.add(new CXoneNameValuePair("e", new EventOnFocusChanged(dataObject.getOwnerApp(), dataObject, itemTag, hasFocus)));

                final EventCallbackAsyncTask evTask = new EventCallbackAsyncTask(vParent, dataObject, handler, evs, evObjects.toArray(), null, null);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    evTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                else
                    evTask.execute();
            }
        }
        catch(Exception e)
        {
            handleError(e);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        switch (motionEvent.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // A copy is kept because the framework recycles the passed event after dispatch.
                this.lastDownEvent = MotionEvent.obtain(motionEvent);
                break;
        }

        // Returning false lets clicks and other handling go on as usual.
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }
    // endIEditBaseContent

    private void updateBaseActivityUsableScreenSize()
    {
        final XoneBaseActivity activity = getBaseActivity();

        if(activity==null)
            throw new IllegalStateException("Cannot obtain base activity");

        activity.updateUsableScreenSizeSync();
    }

    private void handleError(final Exception exc)
    {
        final XoneBaseActivity activity = getBaseActivity();

        if(activity!=null)
            activity.handleError(exc);
        else
            exc.printStackTrace();
    }

    private void setPropSelected(final String tag) { this.sPropSelected = tag; }
    private String getPropSelected() { return this.sPropSelected; }
    private void setViewSelected(final View view) { this.vSelected = view; }

    /**
     * Returns true when there is no pending edit text or it was stored. On failure it returns
     * whatever ErrorMessage returns, which decides whether onClick goes on.
     */
    private boolean updateLastFocusedView()
    {
        final IXoneApp app = xoneApp.getAppData();
        if(app==null)
            return false;

        try
        {
            if(this.vSelected!=null && this.vSelected.getId()==R.id.edittext)
            {
                final String txtinput = ((EditText)this.vSelected).getText().toString();
                FrameworkUtils.setDataObjectValue(getContext(), dataObject, this.sPropSelected, txtinput);
            }

            return true;
        }
        catch (Exception e)
        {
            return ErrorsJobs.ErrorMessage(handler, "", e, app);
        }
    }

    /**
     * Non-button views are ignored. onclick scripts take precedence over the "method" property.
     * Only a method starting with executenode and holding a non-empty argument in parentheses
     * starts a task.
     */
    private void doEditViewItemClick(final View v) throws Exception
    {
        if(!(v instanceof XOneButton))
            return;

        final String itemTag = (String)v.getTag();
        // The button stays unclickable while its action runs. It is re-enabled here whenever no
        // task is started. The event and executenode paths hand the button to their task and
        // leave it disabled.
        v.setClickable(false);

        if(StringUtils.IsEmptyString(itemTag))
        {
            v.setClickable(true);
            return;
        }

        vParent.setPropSelected(itemTag);
        vParent.setSelectedView(v);

        // Plays the sound configured on the button before its action starts.
        SoundManager.playSoundSimple(((XOneButton)v).getSound());

        final EventHolderList evs = dataObject.getEventCallback("onclick", itemTag);
        if(evs!=null)
        {
            final List<CXoneNameValuePair> evObjects = new ArrayList<CXoneNameValuePair>();
            evObjects.add(new CXoneNameValuePair("e", new EventOnClick(dataObject.getOwnerApp(), dataObject, itemTag, lastDownEvent)));

            final EventCallbackAsyncTask evTask = new EventCallbackAsyncTask(vParent, dataObject, vParent.getHandler(), evs, evObjects.toArray(), (Button)v, null);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                evTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                evTask.execute();

            return;
        }

        // A missing method is treated as empty, so the button is simply re-enabled below.
        String propEvent = dataObject.FieldPropertyValue(itemTag, "method");

        if(propEvent==null)
            propEvent = "";

        if(!StringUtils.IsEmptyString(propEvent)) {
            propEvent = propEvent.trim();

            if(propEvent.toLowerCase(Locale.US).startsWith("executenode")) {
                // Set as soon as the method starts with executenode, even if the parentheses then
                // turn out invalid.
                this.vParent.setResultCode(10);
                int start = propEvent.indexOf("(");
                int end = propEvent.lastIndexOf(")");

                // "executenode" is 11 characters, so a valid "(" sits at index 11 or later. For
                // example, "ExecuteNode(save)" gives start 11 and end 16, and the node name "save"
                // keeps its original case.
                if (start > 10 && start < end) {
                    propEvent = propEvent.substring(start + 1, end);
                    if (!StringUtils.IsEmptyString(propEvent)) {
                        ExecuteNodeAsyncTask oTask = new ExecuteNodeAsyncTask(vParent, dataObject, vParent.getHandler(), propEvent, (Button)v);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            oTask.executeOnExecutor(XOneExecutor.getInnerMessageBoxExecutor());
                        else
                            oTask.execute();
                        return;
                    }
                }
            }
        }

        // Reached only when no task took over the button.
        v.setClickable(true);
    }

    /**
     * Unchecked cast: returns null when the fragment is detached, and throws ClassCastException if
     * the activity is not a XoneBaseActivity.
     */
    public <T extends XoneBaseActivity> T getBaseActivity()
    {
        return (T)this.getActivity();
    }

    /**
     * The remaining interface methods do nothing or return null. This dialog holds no web views
     * and is never refreshed through them.
     */
    @Override
    public void cleanAll() { }

    @Override
    public void cleanAll(boolean checkArea, boolean checkSubObject) { }

    @Override
    public void cleanWebViews(boolean checkSwipe) { }

    @Override
    public void cleanWebViews(boolean layoutContent, boolean checkSwipe) { }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void goToOriginalUrl() {

    }

    @Override
    public void createView(Handler pHandler, String collName, XoneDataLayout dataLayout, IXoneObject dataObject, int posX, int posY, int sizeW, boolean fin, int maxLines, int formWidth) { }

    @Override
    public void refreshContentView(Context parent, XoneDataLayout dataLayout, int maxLines, int width, boolean refreshOnlyData, HashSet<String> onlyDataProps, int xPos, int yPos) { }

    @Override
    public void refreshContentView(Context parent, List<PropData> propDataList, IXoneObject xoneObject, int maxLines, int width, HashSet<String> changedProps, int xPos, int yPos) { }

    @Override public void addViewToContentList(View view) { }

    @Override
    public void animateFrame(Context parent, View v, IXoneObject bindedObject, String infoAnimate, boolean validate, int maxAnimations) { }

    @Override
    public void animateProperty(Context parent, View v, IXoneObject bindedObject, String itemTag, boolean fromEditFrame, int maxAnimations) { }

    @Override
    public void showFrameInFullScreen(Context parent, View v, String urlOrHTML) { }
}
