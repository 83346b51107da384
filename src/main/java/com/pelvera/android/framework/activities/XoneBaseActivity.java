/*
 * Holds the data object shown on a screen, together with the selected view and property. It writes
 * user input back into that object, either on a worker thread or synchronously, then refreshes the
 * affected fields according to each field's onchange, mapcol and linkedto attributes. It builds
 * and prepares the managed dialogs (date and time pickers, inline list pickers, message boxes,
 * info and progress dialogs) and sends most failures to handleError, which either shows a themed
 * error dialog or acts on exit and login markers carried by the app's error. Script code reaches
 * it through Invoke, which maps lowercase method names onto the @ScriptAllowed methods and is
 * described by a static type-info table. Pick-file and camera flows store their target object and
 * property in fields before launching another activity, and onActivityResult consumes those fields
 * and clears them.
 */
package com.pelvera.android.framework.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.EditText;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnable;
import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnableV3;
import com.pelvera.android.framework.data.ValueCallbackWrapper;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.features.XoneBarcodeManager;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThread;
import com.pelvera.android.framework.threads.UpdateDataObjectValueThreadV3;
import com.pelvera.android.framework.threads.EditViewExecuteNodeThread;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import org.mozilla.javascript.Function;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.StringUtils;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.list.ListItemProperties;
import com.pelvera.utils.LocalizationUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Map;
import xone.utils.NumberUtils;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog_2_3;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.ui.runtime.UiUtils;
import java.util.Locale;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneViewContainer;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import xone.utils.Base64;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.exceptions.XoneGenericException;
import java.util.LinkedHashSet;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.ExtendedWebView;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.interfaces.IMapScriptObject;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONException;
import org.mozilla.javascript.NativeObject;
import static xone.utils.StringUtils.SafeToString;
import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.BroadcastReceiver;
import android.content.IntentSender;
import androidx.lifecycle.ViewModelProviders;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.adapters.HackedSimpleAdapter;
import com.pelvera.android.framework.exceptions.CustomRecoverableSecurityException;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.interfaces.IScriptRuntime;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.IntentUtils;
import android.graphics.Typeface;
import androidx.core.content.res.ResourcesCompat;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.utils.MacroTools;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;
import xone.runtime.core.XoneValidationException;

/**
 * wrapper for xone activity
 */
@ScriptAllowed
@SuppressWarnings("ConstantConditions")
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity,
		View.OnClickListener, IRuntimeObject, IBindable, 
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {

	//Runtime type info
	private final Hashtable<String,IRuntimePropertyManager> lstPropManagers = new Hashtable<String,IRuntimePropertyManager>();
	/**
	 * Built once, when the class is initialized, and shared by every instance.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	
	/**
	 * Action string for finish-all broadcasts. createIntentFilter adds the same literal and
	 * BaseActivityReceiver compares against it as a literal too, so all three must change together
	 * or the receiver stops reacting.
	 */
	public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

	protected int _scrollXSelected;
	protected int _scrollYSelected;
	protected String _lastGroupSelected;
	protected boolean bIsPanel;
	protected boolean bIsCreating;
	protected boolean bIsWaitDialog;
	/**
	 * bExitAfterError and bBeforeEditOk are read by the info dialog's OK button. It finishes the
	 * screen with the error result when bBeforeEditOk is false or bExitAfterError is true.
	 */
	protected boolean bExitAfterError;
	protected boolean bSaveAndQuit;
	protected boolean bBeforeEditOk;
	
	/**
	 * Last measured width and height of the content view in pixels. Both stay 0 until
	 * updateUsableScreenSizeAsync or updateUsableScreenSizeSync sees a laid-out view, and they
	 * bound the size of the main edit background drawable.
	 */
	private int nMaxScreenWidth;
	private int nMaxScreenHeight;
	
	//-- Action effects
	private AlertDialog vErrorDialog;
	/**
	 * Shared by the wait-progress dialog, showProgressDialog and the script dialogs.
	 * updateWaitDialog sets it to null once progress reaches the max, so the next show builds a
	 * new dialog.
	 */
	private ProgressDialog vProgressDialog;
	private LoadingScreenDialog vLoadingScreen;
	private int nCurrentProgress;
	/**
	 * -1 (WAIT_MAX_UNDEFINED) means no max has been given yet; updateWaitDialog then uses 100 and
	 * stores it.
	 */
	private int nCurrentMax = -1;
	/**
	 * Worker thread owned by this activity. createDispatcher creates it, onStart and onStop cycle
	 * it, and onDestroy cancels it. It stays null until createDispatcher runs, which every
	 * lifecycle callback checks.
	 */
	private ViewDispatcher viewDispatcher;
	
	protected int nSpecialWindowFlags;

	//Remember children views
	protected XoneViewLayoutV2 _XoneViewLayout;
	/**
	 * Counts showLoadingScreen calls not yet matched by hideLoadingScreen. The loading screen is
	 * dismissed only when the counter falls to zero or below, so nested show/hide pairs keep it
	 * visible. onDestroy resets it to 0.
	 */
	private final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);
	
	//Holds current selected view property
	private String sPropSelected;
	//Remember selected view
	private View vSelected;
	private EditTabHeaderItem vTabSelected;
	private EditTabHeaderItem vTabNewSelected;
	/**
	 * -1 means no orphan edit object. Any other value is passed to the app's dropEditObject in
	 * onDestroy.
	 */
	protected int nOrphanObjectHashCode = -1;
	
	/**
	 * Filled lazily by logActivityEvent from the runtime class name when a subclass leaves it
	 * empty.
	 */
	private String sSubClassName;
	
	//PHOTO SUPPORT
	private File fPhoto;
	
	//CAMERA
	private Function jsCameraOnSuccess;
	/**
	 * The camera callbacks, self object and size limits are only stored and returned by the
	 * setters and getters below; nothing in this class reads them for its own work.
	 */
	private Function jsCameraOnCancelled;
	private IXoneObject cameraSelfObject;
	private int nFileMaxSize;
	private int nFileMaxWidth;
	private int nFileMaxHeight;
	private int nFileCompressQuality;
	
	private IXmlNode onRefreshNode;
	private IXmlNode extExecuteNode;

	protected IXoneCollection dataCollection;
	private IXoneObject dataObject;
	/**
	 * Created by the first addLifecycleListener call and null before that; onResume and onPause
	 * return early while it is null.
	 */
	private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
	private int nEditMask;
	private int nResultCode;
	/**
	 * 0 selects the info icon and any other value the alert icon in the info dialog.
	 * onCreateDialog resets it to 0 after reading it.
	 */
	private int nCodeMessage = 0;
	/**
	 * Target of a pending pick-file or camera result. pickFile or startPhotoCamera sets it,
	 * onActivityResult reads it, and updateAttachmentProperty clears it together with
	 * sPickFilePropName in a finally block, whether the update succeeds or not.
	 */
	private IXoneObject pickFileDataObject;
	private String sPickFilePropName;
	/**
	 * Wraps a web view's file chooser callback together with its class. setWebViewFileCallback
	 * replaces any earlier one.
	 */
	private ValueCallbackWrapper webViewFileCallback;
	private boolean bHasDropOnTargetNode;
	
	@Override
	public void setPropSelected(String sPropSelected){
		this.sPropSelected = sPropSelected;
	}

	@Override
	public String getPropSelected(){
		return sPropSelected;
	}

	/**
	 * The selected view and sPropSelected are read together by the picker callbacks,
	 * onCreateDialog and onPrepareDialog. Set both before showing a picker, or the callbacks write
	 * to the wrong field.
	 */
	@Override
	public final void setSelectedView(View vSelected){
		this.vSelected = vSelected;
	}
	
	public final View getSelectedView(){
		return this.vSelected;
	}

	protected View vLastEditText;

	/**
	 * True between onResume and onPause; isVisible returns it.
	 */
	private boolean bIsActivityVisible;
	
	/**
	 * handler used to communicate with action
	 */
	private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
	/**
	 * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy. It holds
	 * the activity only through a weak reference.
	 */
	private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);

	//-- Pending permission request tasks
	private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<PermissionsRequestTask>();
	
	/**
	 * Queues a task for onRequestPermissionsResult, which finds it by request code and removes it.
	 * A task already in the list, by equals, is not added again.
	 */
	public void addOnPermissionsGrantedListener(final PermissionsRequestTask requestTask){
		if(this.lstPermissionsRequestTasks.contains(requestTask))
			return;
		this.lstPermissionsRequestTasks.add(requestTask);
	}

	public void setHasDropOnTargetNode(boolean bHasDropOnTargetNode) {
		this.bHasDropOnTargetNode = bHasDropOnTargetNode;
	}

	public boolean hasDropOnTargetNode() {
		return bHasDropOnTargetNode;
	}
	
	/**
	 * Random number drawn in onCreate. onDestroy uses it as the key to remove this activity from
	 * the app's activity stack.
	 */
	private int nActivityId;

	private boolean bHasMenu;

	/**
	 * Built once when the class is loaded and holds only the finish-all action; onCreate registers
	 * the receiver with it.
	 */
	public static final IntentFilter INTENT_FILTER = createIntentFilter();

	public void setLastEditText(final View v) {
		this.vLastEditText = v;
	}

	public ValueCallbackWrapper getWebViewFileCallback() {
		return webViewFileCallback;
	}

	public void setWebViewFileCallback(ValueCallback callback, Class<?> callbackClass) {
		webViewFileCallback = new ValueCallbackWrapper(callback, callbackClass);
	}

	public View getLastEditText() {
		return vLastEditText;
	}

	/**
	 * A second call cancels the running dispatcher before starting a new one on the same handler,
	 * so the previous thread is asked to stop before its replacement begins.
	 */
	public void createDispatcher() {
		
		if (this.viewDispatcher == null) {

			this.viewDispatcher = new ViewDispatcher(this.handler);

		} else {

			this.viewDispatcher.CancelThread();
			this.viewDispatcher = new ViewDispatcher(this.handler);
		}

		this.viewDispatcher.start();
	}

	/**
	 * Pending content for the managed message box. showDialog takes only an id, so showMessageBox
	 * stores the title, text, options, sound, vibration and repeat count here, and onPrepareDialog
	 * reads them on every show.
	 */
	private CharSequence sTextMessage;
	private CharSequence sTitleMessage;
	private int nMessageBoxOptions;
	private String sMessageBoxSound;
	private String sMessageBoxVibrate;
	private int nMessageBoxRepeat;
	/**
	 * The last custom message box fragment built by showCustomMessageBox; getMessageBox returns
	 * it.
	 */
	private XoneDialogFragment vCustomMessageBox;

	/**
	 * Builds the dialog fragment from a data object when one is given, otherwise from a non-empty
	 * message string. Title and text are passed as fragment arguments under msgbox-title and
	 * msgbox-text, each only when it is non-empty.
	 */
	public void showCustomMessageBox(IXoneObject messageBody,
																	 CharSequence message, CharSequence messageTitle, CharSequence messageText) throws Exception {

		// Without app data nothing is built or shown.
		if (getAppData() == null)
			return;

		FragmentManager fm = getSupportFragmentManager();

		if (messageBody != null){
			vCustomMessageBox = new XoneDialogFragment(getHandler(), messageBody);
		}else{

			if (!TextUtils.isEmpty(message)) {
				vCustomMessageBox = new XoneDialogFragment(getHandler(), message);
			}
		}
		
		if(vCustomMessageBox == null)
				return;
		
		if (!TextUtils.isEmpty(messageTitle) || !TextUtils.isEmpty(messageText)) {
			Bundle bndle = new Bundle();
			if (!TextUtils.isEmpty(messageTitle))
				bndle.putCharSequence("msgbox-title", messageTitle);
			if (!TextUtils.isEmpty(messageText))
				bndle.putCharSequence("msgbox-text", messageText);
			vCustomMessageBox.setArguments(bndle);
		}
		// show() throws IllegalStateException once the activity state has been saved. In that one
		// case the fragment is added with commitAllowingStateLoss so the box still appears; any
		// other IllegalStateException is rethrown.
		try {
			vCustomMessageBox.show(fm, "fragment_custom_dialog");
		} catch (IllegalStateException e) {
			String msg = Utils.getThrowableMessage(e);
			if (msg.contains("Can not perform this action after onSaveInstanceState") == false) {
				throw e;
			} else {

				// Must add fragment
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(vCustomMessageBox, "fragment_custom_dialog");
				ft.commitAllowingStateLoss();
			}
		}

	}

	///------------------------------------------------------------------------
	///												BARCODE SUPPORT
	///-----------------------------------------------------------------------------
	public String sCurrentBarcodeTarget;
	
	/**
	 * Most recent barcode update task. updateBarcodePropertySerialTask checks it to honor the
	 * skip-if-running attribute.
	 */
	private UpdateFieldAsyncTask barcodeTask;
	
	/**
	 * start application scanner 
	 */
	public void startScanner(String sProp, String sCurrentBarcodeTarget) throws Exception {
		
		// Remembered before the scan starts, because doScan itself receives only the property
		// name.
		this.sCurrentBarcodeTarget = sCurrentBarcodeTarget;
		XoneBarcodeManager.doScan(this, sProp);
	}
	
	@Override
	public void setPhotoPath(File value) {
		fPhoto = value;
	}

	/**
	 * The photo control's camera button: the device's camera takes a new picture into a file of
	 * the app, which onActivityResult puts into the prop as a picked file.
	 */
	public void startPhotoCamera(IXoneObject dataObject, String sProp) throws IOException {
		// The target is recorded before the launch because the picture arrives later in
		// onActivityResult, which reads these two fields.
		pickFileDataObject = dataObject;
		sPickFilePropName = sProp;
		// A random file name in the cache directory keeps each capture from overwriting another
		// pending file. onActivityResult later rebuilds the Uri from getPhotoPath.
		setPhotoPath(new File(getCacheDir(), "ph_" + UUID.randomUUID() + ".jpg"));
		// The camera writes into the EXTRA_OUTPUT Uri, so onActivityResult accepts a camera result
		// even when its data intent is null. The write-permission flag lets the camera app write
		// to that Uri.
		startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Utils.getFileUri(this, getPhotoPath()))
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), Utils.ACTIVITY_PHOTO_CAMERA);
	}

	
	public void setCameraOnSuccess(Function value){
		this.jsCameraOnSuccess = value; 
	}
	
	public void setCameraOnCancelled(Function value){
		this.jsCameraOnCancelled = value; 
	}

	public void setCameraSelfObject(IXoneObject value){
		this.cameraSelfObject = value; 
	}
	
	public void setCameraFileMaxSize(int value){
		this.nFileMaxSize = value; 
	}
	
	public void setCameraFileMaxWidth(int value){
		this.nFileMaxWidth = value; 
	}
	
	public void setCameraFileMaxHeight(int value){
		this.nFileMaxHeight = value; 
	}

	public void setCameraFileCompressQuality(int value){
		this.nFileCompressQuality = value; 
	}
	
	@Override
	public File getPhotoPath() {
		return fPhoto;
	}

	public Function getCameraOnSuccess(){
		return jsCameraOnSuccess;
	}
	
	public Function getCameraOnCancelled(){
		return jsCameraOnCancelled;
	}
	
	public IXoneObject getCameraSelfObject(){
		return cameraSelfObject;
	}
	
	public int getFileMaxSize(){
		return nFileMaxSize;
	}
	
	public int getFileMaxWidth(){
		return nFileMaxWidth;
	}
	
	public int getFileMaxHeight(){
		return nFileMaxHeight;
	}
	
	
	public int getFileCompressQuality(){
		return nFileCompressQuality;
	}
	
	/**
	 * Copies the text of the selected edit text into the selected property synchronously and lets
	 * exceptions propagate. A selected view with any other id, or no selected view at all, changes
	 * nothing.
	 */
	public void updateLastFocusedViewWithException() throws Exception {
		View vLastFocusedView =  getSelectedView();
		String sProp = getPropSelected();
		if (vLastFocusedView != null) {
			if (vLastFocusedView.getId() == R.id.edittext) {
				EditText editText = (EditText) vLastFocusedView;
				String sValue = editText.getText().toString();
				FrameworkUtils.setDataObjectValue(this, this.getDataObject(), sProp, sValue);
			}
		}
	}
	
	/**
	 * Same copy as updateLastFocusedViewWithException, but a failure is reported through
	 * ErrorsJobs and its result is returned instead of throwing. Returns true when nothing failed.
	 */
	public boolean updateLastFocusedView() {
		try {
			View vLastFocusedView =  getSelectedView();
			String sProp = getPropSelected();
			if (vLastFocusedView != null) {
				if (vLastFocusedView.getId() == R.id.edittext) {
					EditText editText = (EditText) vLastFocusedView;
					String sValue = editText.getText().toString();
					FrameworkUtils.setDataObjectValue(this, this.getDataObject(), sProp, sValue);
				}
			}

		} catch (Exception e) {
			return ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
		}

		return true;
	}

    /**
     * A selected collection list view takes the value itself. Otherwise the value goes through the
     * threaded UpdateDataObjectValue, so this returns before the object has changed.
     */
    public synchronized void setCurrentViewDataValue(IXoneObject xoneObject, String sProp,
			Object[] arrValues, boolean bExecuteOnChange) {

		View vCurrentView = getSelectedView();
		if(vCurrentView instanceof ICollectionListView) {
			((ICollectionListView)vCurrentView).setCurrentViewDataValue(arrValues, bExecuteOnChange);
			return;
		}

		UpdateDataObjectValue(xoneObject, sProp, arrValues, bExecuteOnChange);
	}

	
	/**
	 * Wraps one value in a one-element CharSequence array, keeping null as a null element, and
	 * starts the threaded update without running onchange.
	 */
	@Override
  public synchronized void UpdateDataObjecValue(IXoneObject dataObject, String fieldName, CharSequence fieldValue) {
  	Object[] arrValues = new CharSequence[1];
  	if(fieldValue!=null) {
  		arrValues[0] = fieldValue;
  	}else {
  		arrValues[0] = null;
  	}
    UpdateDataObjectValue(dataObject, fieldName, arrValues, false);
  }

	/**
	 * String variant of the same wrapping; bExecuteOnChange is passed through unchanged.
	 */
	public synchronized void UpdateDataObjectValue(IXoneObject xoneObject, String fieldName, String fieldValue, boolean bExecuteOnChange) {
  	Object[] arrValues = new String[1];
  	if(fieldValue!=null) {
  		arrValues[0] = fieldValue;
  	}else {
  		arrValues[0] = null;
  	}
    UpdateDataObjectValue(xoneObject, fieldName, arrValues, bExecuteOnChange);
  }
	
	public synchronized void UpdateDataObjectValue(IXoneObject xoneObject,
			String fieldName, Object[] arrValues) {
		UpdateDataObjectValue(xoneObject, fieldName, arrValues, false);
	}

	/**
	 * Starts a new thread on every call and returns at once. The lock covers only the thread's
	 * creation, so two quick calls may reach the data object in either order.
	 */
	public synchronized void UpdateDataObjectValue(IXoneObject xoneObject,
			String fieldName, Object[] arrValues, boolean bExecuteOnChange) {

	    UpdateDataObjectValueRunnable runnable = new UpdateDataObjectValueRunnable(this, xoneObject, fieldName, arrValues, bExecuteOnChange);
        UpdateDataObjectValueThread thread = new UpdateDataObjectValueThread(runnable);
        thread.start();
	}
	
	/**
	 * Same as the threaded update above, with arrEnabledPropList forwarded to the runnable.
	 */
	public synchronized void UpdateDataObjectValue(IXoneObject xoneObject,
			String fieldName, Object[] arrValues, boolean bExecuteOnChange, String[] arrEnabledPropList) {

	    UpdateDataObjectValueRunnable runnable = new UpdateDataObjectValueRunnable(this, xoneObject, fieldName, arrValues, bExecuteOnChange, arrEnabledPropList);
        UpdateDataObjectValueThread thread = new UpdateDataObjectValueThread(runnable);
        thread.start();
	}
	
	/**
	 * Runs the same runnable on the caller's thread while holding this activity's lock, so the
	 * value is set when the method returns.
	 */
	public synchronized void UpdateSyncDataObjectValue(IXoneObject xoneObject,
			String fieldName, Object[] arrValues, boolean bExecuteOnChange) {

	    UpdateDataObjectValueRunnable runnable = new UpdateDataObjectValueRunnable(this, xoneObject, fieldName, arrValues, bExecuteOnChange);
	    runnable.run();
	}

	/**
	 * V3 variant: passes bHasOnChange to the runnable and runs it on its own V3 thread.
	 */
	public synchronized void UpdateDataObjectValueV3(IXoneObject xoneObject,
													String fieldName, Object[] arrValues, boolean bExecuteOnChange, boolean bHasOnChange) {

		UpdateDataObjectValueRunnableV3 runnable = new UpdateDataObjectValueRunnableV3(this, xoneObject, fieldName, arrValues, bExecuteOnChange, bHasOnChange);
		UpdateDataObjectValueThreadV3 thread = new UpdateDataObjectValueThreadV3(runnable);
		thread.start();
	}

	/**
	 * Overload without protected fields: every linked property may be refreshed.
	 */
	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject xoneObject, String fieldName) throws Exception{
		doAnalyzeOnChangeAndRefreshIfNeeded(xoneObject, fieldName, null);
	}

	/**
	 * Decides what to refresh after fieldName has changed. A field mapped through mapcol and
	 * mapfld with no onchange refreshes the properties linked to it, except the protected ones. A
	 * field with no onchange refreshes only itself. Otherwise each ';'-separated onchange command
	 * is handled in order.
	 */
	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject xoneObject, String fieldName, final String[] arrProtectedFields) throws Exception {

		// A null object or an empty field name makes this a no-op.
		if(xoneObject == null || TextUtils.isEmpty(fieldName))
			return;

		///-------------------------------------------------------------------------
		//-- Analize property
		///-------------------------------------------------------------------------
		String sOnChange = xoneObject.FieldPropertyValue(fieldName, "onchange");
		
		//This property follows another one
		String sMapcol = xoneObject.FieldPropertyValue(fieldName, "mapcol");
		String sMapfld = xoneObject.FieldPropertyValue(fieldName, "mapfld");
	
		// The linked refresh applies only when both mapcol and mapfld are set and onchange is
		// empty.
		boolean bShouldCheckLinkedProps = (TextUtils.isEmpty(sMapfld) == false && 
										   TextUtils.isEmpty(sMapcol) == false && 
										   TextUtils.isEmpty(sOnChange));
		
		if(bShouldCheckLinkedProps){
		
			//Check for linked properties
			IXmlNodeList linkedPropList = xoneObject.getOwnerCollection().GetNodeList("prop", "linkedto", fieldName);
			//If linked properties found, then we refresh all of them
			
			if(linkedPropList != null && linkedPropList.count() > 0){
				final HashSet<String> lstRefreshFields = new HashSet<String>(linkedPropList.count());
				for(int nPropIndex = 0; nPropIndex < linkedPropList.count(); nPropIndex++){
					String sLinkedProp = linkedPropList.get(nPropIndex).getAttrValue("name");
					//Skip protected field fields
					if(arrProtectedFields != null && Arrays.binarySearch(arrProtectedFields, sLinkedProp) >= 0)
						continue;
					lstRefreshFields.add(sLinkedProp);
				}
				
				// If every linked property is protected, nothing is refreshed, and the method
				// still returns without refreshing fieldName itself.
				if(lstRefreshFields.isEmpty() == false)
					Refresh(true, lstRefreshFields);
				return;
			}
		}
		
		// Example: a plain field 'price' with no onchange and no mapping refreshes just price.
		if(TextUtils.isEmpty(sOnChange)){
			
			//If Refresh is needed...
			final HashSet<String> lstRefreshFields = new HashSet<String>(1);
			lstRefreshFields.add(fieldName);
			Refresh(true, lstRefreshFields);
			
		}else{
			
			final String OP_REFRESH = "refresh";
			final String OP_EXECUTENODE = "executenode";
			
			// Example: 'executenode(a);refresh(b,c)' starts an async task for a, then refreshes b
			// and c and returns. 'refresh;executenode(a)' refreshes everything and never reaches
			// executenode.
			String[] arrCommands = sOnChange.split(";");
			for(String sCommand : arrCommands ){
				if(TextUtils.isEmpty(sOnChange))
					continue;
				if(sCommand.toLowerCase().contains(OP_REFRESH)){
					// A command with parentheses refreshes only the fields listed inside them; the
					// bare word refreshes all fields. Either way the remaining commands are
					// skipped.
					if(sCommand.indexOf('(') > 0){
						Refresh(true, Utils.getRefreshFields(sCommand, true));
						return;
					}else{
						Refresh(null);
						return;//No more tasks on this
					}
				}else if(sCommand.toLowerCase().contains(OP_EXECUTENODE) && StringUtils.IsEmptyString(sCommand) == false){
					ExecuteNodeAsyncTask asyncTask = new ExecuteNodeAsyncTask(this, xoneObject, this.handler, sCommand, 0, false, null, null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
					    asyncTask.execute();
				    }
				}
			}
		}
	}


	/**
	 * Sets the values synchronously. It stops if setDataObjectValue returns false, or when
	 * hasOnChange says an onchange will handle the field. checkDataBeforeSet asks for a full
	 * refresh in place of the per-field analysis.
	 */
	public synchronized void UpdateSyncDataObjecValueV3(IXoneObject dataObject, String fieldName, Object[] fieldValues,
														boolean checkDataBeforeSet, boolean hasOnChange) throws Exception {
    if(FrameworkUtils.setDataObjectValue(this, dataObject, fieldName, fieldValues) == false)
    	return;
    
    if(hasOnChange == true)
    	return;

		//Full refresh requested, otherwise analyze the field's onchange
		if(checkDataBeforeSet){
			Refresh(null);
		}else {

			doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, fieldName);
		}
	}

	/**
	 * Turns 'red,green,blue' into three entries titled red, green and blue with ids 0, 1 and 2.
	 * Nothing is trimmed, so 'a, b' yields the title ' b'.
	 */
	private ArrayList<HashMap<String, Object>> getMapCollFromValues(final String sMapValues){

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String sValues[] = sMapValues.split(",");
		for (int i = 0; i < sValues.length; i++) {

			HashMap<String, Object> mapItem = new HashMap<String, Object>();
			mapItem.put("title", sValues[i]);
			mapItem.put("id", i);
			list.add(mapItem);
		}

		return list;
	}



	/**
	 * Walks the collection with StartBrowse and MoveNext and stops after nLoadValuesMaxCount
	 * entries or when there is no current item. EndBrowse runs in finally, so the browse is closed
	 * even when reading fails.
	 */
	protected void fillMapCollDataFromStartBrowse(IXoneCollection oSourceColl, ArrayList<String> lstSourceProps, ArrayList<HashMap<String, Object>> lstMapColl, 
			String sSeparator, String sMapIdProp, int nLoadValuesMaxCount) throws Exception{
		
		String sTitle;
		Object targetCollValue;
		
		oSourceColl.StartBrowse();
		try{
			int i=0;
			for(i=0; oSourceColl.getCurrentItem() != null && i < nLoadValuesMaxCount; i++){
				
				IXoneObject oCurrItem = oSourceColl.getCurrentItem();
				
				StringBuilder sbTitle = new StringBuilder();
				
				// The title joins the raw value of each source property. The separator is a
				// newline when it is '##CARRETURN##' or empty, otherwise the given text. Example:
				// properties [name, city] with ' - ' give 'Ann - Rome'.
				for( int idx=0; idx < lstSourceProps.size(); idx++ ){
					if( sbTitle.length() > 0 ){
						if( TextUtils.equals(sSeparator, "##CARRETURN##") )
							sbTitle.append("\n");
						else if(!TextUtils.isEmpty(sSeparator))
							sbTitle.append(sSeparator);
						else
							sbTitle.append("\n");
					}
					sbTitle.append(oCurrItem.GetRawStringField(lstSourceProps.get(idx)));
				}
				
				sTitle = sbTitle.toString();
				// The id is the raw value of sMapIdProp, which setMapValueFromAdapter later writes
				// into the linkedto field when the entry is picked.
				targetCollValue = oCurrItem.get(sMapIdProp); 
				HashMap<String, Object> mapItem = new HashMap<String, Object>();
				mapItem.put("title", sTitle);
				mapItem.put("id", targetCollValue);
				lstMapColl.add(mapItem);
				
				oSourceColl.MoveNext();
			}

		}finally{
			oSourceColl.EndBrowse();
		}
		
	}

	/**
	 * Builds title/id entries from every item of the fully loaded collection.
	 */
	protected void fillMapCollDataFromLoadAll(IXoneCollection oSourceColl, ArrayList<String> lstSourceProps, ArrayList<HashMap<String, Object>> lstMapColl, 
			String sSeparator, String sMapIdProp) throws Exception{
		
		String sTitle;
		Object targetCollValue;
		
		// Loads everything only when the collection is not yet full, so an already loaded
		// collection is reused as it stands.
		if(oSourceColl.getFull() == false)
			oSourceColl.LoadAll();

		// Unlike the browse variant, there is no record limit here; every loaded item becomes an
		// entry.
		for(int i=0; i < oSourceColl.getCount(); i++){
			
			IXoneObject oCurrItem = oSourceColl.get(i);
			
			StringBuilder sbTitle = new StringBuilder();
			
			for( int idx=0; idx < lstSourceProps.size(); idx++ ){
				if( sbTitle.length() > 0 ){
					if( TextUtils.equals(sSeparator, "##CARRETURN##") )
						sbTitle.append("\n");
					else if(!TextUtils.isEmpty(sSeparator))
						sbTitle.append(sSeparator);
					else
						sbTitle.append("\n");
				}
				sbTitle.append(oCurrItem.GetRawStringField(lstSourceProps.get(idx)));
			}
			
			sTitle = sbTitle.toString();
			targetCollValue = oCurrItem.get(sMapIdProp); 
			HashMap<String, Object> mapItem = new HashMap<String, Object>();
			mapItem.put("title", sTitle);
			mapItem.put("id", targetCollValue);
			lstMapColl.add(mapItem);
			
		}
		
	}





    /*
     * Asigna un drawable como fondo de una vista, si la vista sigue existiendo
     */
    private static class SetBackgroundRunnable implements Runnable {
        /**
         * Held weakly so that a queued background change does not keep a closed screen's view in
         * memory.
         */
        private final WeakReference<View> weakReferenceView;
        private final Drawable drawable;

        public SetBackgroundRunnable(View view, Drawable drawable) {
            weakReferenceView = new WeakReference<>(view);
            this.drawable = drawable;
        }

        @Override
        public void run() {
            View view = weakReferenceView.get();
            if (view == null)
                return;

            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Builds the entries for the inline picker of sPropSelected. The field's linkedto names a
     * mapped field, and that field's mapcol-values, when set, gives a fixed list and ends the
     * work. Otherwise mapcol names the source collection, mapfld the id property and linkedfield
     * the fallback title property. Each missing attribute throws IllegalArgumentException.
     */
    private ArrayList<HashMap<String, Object>> getMapColData(
            IXoneObject dataObject, String sPropSelected)
            throws Exception {
        if (dataObject == null)
            throw new IllegalArgumentException("Empty data object");
        if (TextUtils.isEmpty(sPropSelected))
            throw new IllegalArgumentException("Empty field name for object "
                    + dataObject.toString());

        final String sLinkedToField = dataObject.FieldPropertyValue(
                sPropSelected, "linkedto");
        if (TextUtils.isEmpty(sLinkedToField))
            throw new IllegalArgumentException(
                    "Empty linkedto attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        final String SValues = dataObject.FieldPropertyValue(
                sLinkedToField, "mapcol-values");
        if (!TextUtils.isEmpty(SValues))
            return getMapCollFromValues(SValues);

        final String sLinkedField = dataObject.FieldPropertyValue(sPropSelected, "linkedfield");
        if (TextUtils.isEmpty(sLinkedField))
            throw new IllegalArgumentException(
                    "Empty linkedfield attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        final String sMapCol = dataObject.FieldPropertyValue(
                sLinkedToField, "mapcol");
        if (TextUtils.isEmpty(sMapCol))
            throw new IllegalArgumentException(
                    "Empty mapcol attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        final String sMapFld = dataObject.FieldPropertyValue(
                sLinkedToField, "mapfld");
        if (TextUtils.isEmpty(sMapFld))
            throw new IllegalArgumentException(
                    "Empty mapfld attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        final String sFilterFld = dataObject.FieldPropertyValue(
                sLinkedToField, "filter", false);

        final IXoneCollection collDestino = dataObject.getOwnerCollection()
                .getOwnerApp().GetCollection(sMapCol);
        if (collDestino == null)
            throw new NullPointerException("Cannot find collection " + sMapCol);

        // The filter is compared after PrepareSqlString. Only a changed filter clears the
        // collection, so opening the picker again with the same filter reuses the loaded items.
        // With no filter attribute the filter is set to null without clearing.
        if (!StringUtils.IsEmptyString(sFilterFld)) {
            String sCurrentFilter = dataObject.PrepareSqlString(sFilterFld);
            if (!StringUtils.StringsAreEqual(collDestino.getFilter(),
                    sCurrentFilter)) {
                collDestino.setFilter(dataObject.PrepareSqlString(sFilterFld));
                collDestino.Clear();
            }
        } else {
            collDestino.setFilter(null);
        }

        final ArrayList<String> arrFields = new ArrayList<String>();
        // Titles come from the target collection's props whose visible attribute is '15'. When
        // there are none, linkedfield alone is used.
        final IXmlNodeList NodeListVisibleProps = collDestino.GetNodeList(
                "prop", "visible", "15");
        if (NodeListVisibleProps == null)
            arrFields.add(sLinkedField);
        else
            if (NodeListVisibleProps.count() == 0)
                arrFields.add(sLinkedField);
            else
                for (int i = 0; i < NodeListVisibleProps.count(); i++)
                    arrFields.add(NodeListVisibleProps.get(i).getAttrValue("name"));

        final ArrayList<HashMap<String, Object>> arrItems = new ArrayList<HashMap<String, Object>>();

        // Agregamos limpiador si hace falta
        if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(
                sPropSelected, "showinline-cleaner"), false)) {
            HashMap<String, Object> vMap = new HashMap<String, Object>();
            vMap.put("title", "");
            vMap.put("id", 0);
            arrItems.add(vMap);
        }

        final String sDefPropSeparator = dataObject.FieldPropertyValue(
                sPropSelected, "showinline-prop-separator");

        // The collection's loadall attribute loads everything without a limit. Otherwise at most
        // records-limit items are browsed, 1000 when the attribute is missing.
        if (StringUtils.ParseBoolValue(
                collDestino.CollPropertyValue("loadall"), false)) {
            fillMapCollDataFromLoadAll(collDestino, arrFields, arrItems,
                    sDefPropSeparator, sMapFld);
        } else {
            fillMapCollDataFromStartBrowse(collDestino, arrFields, arrItems,
                    sDefPropSeparator, sMapFld, NumberUtils.SafeToInt(
                            dataObject.FieldPropertyValue(sPropSelected,
                                    "records-limit"), 1000));
        }

        // Only the helper lists are cleared; arrItems is returned intact.
        arrFields.clear();
        if (NodeListVisibleProps != null)
            NodeListVisibleProps.clear();

        return arrItems;
    }

    /**
     * Combines the picked date, formatted for the device locale, with whatever time text sits
     * beside the selected view (empty when there is no time view), and writes both as a
     * two-element value.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            final View vViewSelected = getSelectedView();
            String sPropSelected = getPropSelected();

            if (vViewSelected != null) {
                Calendar cldDate = Calendar.getInstance();
                cldDate.set(year, month, day);
                StringBuilder sDate = new StringBuilder(Utils.toDeviceLocaleDate(this, cldDate));
                // The edittimetext sibling is looked up in the selected view's parent; when it is
                // absent the time part stays empty.
                TextView vTmpTextTime = (TextView) ((ViewGroup) vViewSelected.getParent()).findViewById(R.id.edittimetext);
                StringBuilder sTime = new StringBuilder();
                if (vTmpTextTime != null)
                    sTime.append(vTmpTextTime.getText());

                // A list view receives the value with onchange execution; a plain field goes
                // through setCurrentViewDataValue without it.
                if (vViewSelected instanceof ICollectionListView) {
                    ((ICollectionListView) vViewSelected).setCurrentViewDataValue(new String[]{sDate.toString(), sTime.toString()}, true);
                } else {

                    if (sPropSelected != null) {
                        setCurrentViewDataValue(getDataObject(), sPropSelected, new String[]{sDate.toString(), sTime.toString()}, false);
                    } else {
                        ErrorsJobs.ErrorMessage(handler, -1, "Propiedad no seteada", "No se ha encontrado valor para propSelected");
                    }

                    IXoneObject dataObject = getDataObject();

                    // A missing data object is thrown here and reported by the catch below as an
                    // error dialog.
                    if (dataObject == null) {
                        throw new NullPointerException("Error in onDateSet(), data object is null");
                    } else {
                        String sOnChange = dataObject.FieldPropertyValue(sPropSelected, "onchange");
                        if (StringUtils.IsEmptyString(sOnChange)) {
                            // Si tenemos un onchange, no formateamos el valor a
                            // fecha
                            ((android.widget.TextView) vViewSelected).setText(sDate.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
        }
    }

    /**
     * Snaps the picked time to the field's time-interval and formats it as HH:MM with zero
     * padding. It stores the time alone for time fields, or together with the date text beside the
     * selected view for date-time fields.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        try {
            final View vViewSelected = getSelectedView();
            String sPropSelected = getPropSelected();
            IXoneObject dataObject = getDataObject();

            if (vViewSelected == null)
                return;

            // The interval defaults to 1, meaning no snapping, when the property or the data
            // object is missing.
            final Point p = fixTimerInterval(hour, minute,
                    sPropSelected == null || dataObject == null ? 1 :
                            NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "time-interval"), 1));

            StringBuilder sSelectedTime = new StringBuilder();
            // Example: 9:05 with interval 1 becomes '09:05'; 14:37 with interval 15 becomes
            // '14:30'.
            sSelectedTime.append(Utils.ceroLeftPaddingString(
                    String.valueOf(p.x), 2));
            sSelectedTime.append(":");
            sSelectedTime.append(Utils.ceroLeftPaddingString(
                    String.valueOf(p.y), 2));

            if (vViewSelected instanceof ICollectionListView) {
                ((ICollectionListView) vViewSelected).setCurrentDateTimeValue(
                        null, sSelectedTime.toString(), false);
            } else {
                if (sPropSelected != null && dataObject != null) {
                    // Only a type starting with 'T' together with the exact mask Hh#:#Mm counts as
                    // a pure time field. Example: such a field stores '14:30' alone, while a
                    // date-time field stores the sibling date text and then the time.
                    boolean isTimeFormat = dataObject.FieldPropertyValue(sPropSelected, "type").startsWith("T")
                            && StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sPropSelected, "mask"));

                    if (isTimeFormat) {
                        setCurrentViewDataValue(dataObject, sPropSelected, new String[]{sSelectedTime.toString()}, false);
                    } else {
                        // Obtenemos TextView de fecha
                        TextView vTextViewTime = (TextView) ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.editdatetext);
                        StringBuilder sDateSelected = new StringBuilder();
                        sDateSelected.append(vTextViewTime.getText());
                        setCurrentViewDataValue(dataObject, sPropSelected, new String[]{sDateSelected.toString(), sSelectedTime.toString()}, false);
                    }

                    // Obtenemos onchange, si no tenemos, seteamos la hora
                    String sOnChange = dataObject.FieldPropertyValue(sPropSelected, "onchange");
                    if (StringUtils.IsEmptyString(sOnChange)) {
                        // Si tenemos un onchange, no formateamos el valor a
                        // fecha
                        ((TextView) vViewSelected).setText(sSelectedTime.toString());
                    }
                }
            }

        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
        }
    }

    /**
     * Rounds the minute down to a multiple of the interval. Example: 10:37 with interval 15 gives
     * 37/15 = 2 and 2*15 = 30, so 10:30, while 10:45 stays as it is. An interval of 1 or less
     * returns the input unchanged.
     */
    public static Point fixTimerInterval(final int p_nHourOfDay,
                                         final int p_nMinute, final int p_nTimeInterval) {
        if (p_nTimeInterval <= 1)
            return new Point(p_nHourOfDay, p_nMinute);

        // Timer con 5 minutos, por ejemplo
        int nReturnHour = p_nHourOfDay;
        int nReturnMinute = p_nMinute;

        if (p_nMinute % p_nTimeInterval > 0)
            // Si el minuto del reloj no coincide con un minuto definido en la
            // grilla, lo redondeamos hacia abajo al múltiplo del intervalo
            nReturnMinute = (p_nMinute / p_nTimeInterval) * p_nTimeInterval;

        if (nReturnMinute >= 60) {
            nReturnHour++;
            nReturnMinute = 0;
        }

        if (nReturnHour >= 24)
            nReturnHour = nReturnHour - 24;

        return new Point(nReturnHour, nReturnMinute);
    }

    public void setLoadingScreen(LoadingScreenDialog loading) {
        vLoadingScreen = loading;
    }

    @Override
    public LoadingScreenDialog getLoadingScreen() {
        return vLoadingScreen;
    }

    /**
     * Sets the text (an empty text uses the default loading string), raises the show counter and
     * shows the screen, moving to the UI thread when called from elsewhere. Without a loading
     * screen nothing happens and the counter is not touched.
     */
    public void showLoadingScreen(final String sWaitDialogText) {
        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {
            if (!TextUtils.isEmpty(sWaitDialogText))
                vLoadingScreen.setLoadingText(sWaitDialogText);
            else
                vLoadingScreen.setLoadingText(R.string.loading);

            if (vLoadingScreen == null)
                return;

            // Each show must be matched by one hideLoadingScreen call before the screen goes away.
            nLoadingDialogShowCounter.incrementAndGet();
            vLoadingScreen.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText))
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    else
                        vLoadingScreen.setLoadingText(R.string.loading);

                    if (vLoadingScreen == null)
                        return;

                    nLoadingDialogShowCounter.incrementAndGet();
                    vLoadingScreen.show();
                }
            });
        }
    }

    /**
     * Changes only the text; the counter and the visibility are left alone.
     */
    public void setLoadingScreenText(final String sWaitDialogText) {
        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {
            if (!TextUtils.isEmpty(sWaitDialogText))
                vLoadingScreen.setLoadingText(sWaitDialogText);
            else
                vLoadingScreen.setLoadingText(R.string.loading);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText))
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    else
                        vLoadingScreen.setLoadingText(R.string.loading);
                }
            });
        }
    }

    /**
     * Example: two shows and one hide leave the counter at 1 and the screen up; the second hide
     * brings it to 0 and dismisses the screen.
     */
    public void hideLoadingScreen() {
        if (Utils.isUiThread()) {

            if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                SafeDismissDialog(vLoadingScreen);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                        SafeDismissDialog(vLoadingScreen);
                }
            });
        }
    }

    /**
     * Accepts one to three arguments, but only the first, the text, is used. A null args array
     * shows the default loading text.
     */
    @ScriptAllowed
    public void showWaitDialog(Object... args) {
        String sWaitDialogText = null;
        if (args != null) {
            Utils.CheckIncorrectParamRange("ShowWaitDialog", args, 1, 3);
            sWaitDialogText = StringUtils.SafeToString(args[0]);
        }

        showLoadingScreen(sWaitDialogText);
    }

    /**
     * Exactly one argument, the new text, is required.
     */
    @ScriptAllowed
    public void setWaitDialogText(Object... args) {
        Utils.CheckNullParameters("SetWaitDialogText", args);
        Utils.CheckIncorrectParamCount("SetWaitDialogText", args, 1);
        setLoadingScreenText(StringUtils.SafeToString(args[0]));
    }

    @ScriptAllowed
    public void hideWaitDialog() {
        hideLoadingScreen();
    }

    /**
     * Accepts one argument (a data object for a custom box, or a string used as a job id), three
     * (text, title, options) or four (text, title, options, then a data object or job id). Blocks
     * the calling thread until a button response arrives and returns that response.
     */
    @ScriptAllowed
    public int msgBox(Object... args) throws Exception {
        Utils.CheckNullParameters("MessageBox", args);
        Utils.CheckIfUserInterfaceThread("MessageBox");

        String sMessageText;
        String sTitleText;
        int nMessageBoxOptions;

        // Cuando es solo un parámetro se llamó con el mensaje por default
        if (args.length == 1) {
            if (args[0] == null)
                throw new IllegalArgumentException("MessageBox(): Empty parameter");

            // With one argument, a data object builds the box from that object and a string is
            // treated as the job id of a custom box.
            if (args[0] instanceof IXoneObject)
                return doInternalMessageBox((IXoneObject) args[0], "", "", "");
            else if (args[0] instanceof String)
                return doInternalMessageBox(null, (String) args[0], "", "");
            else
                throw new IllegalArgumentException(
                        "MessageBox(): Unknown parameter of type "
                                + args[0].getClass().getName());
        }

        Utils.CheckIncorrectParamRange("MessageBox", args, 3, 4);

        sMessageText = StringUtils.SafeToString(args[0]);
        sTitleText = StringUtils.SafeToString(args[1]);
        nMessageBoxOptions = NumberUtils.SafeToInt(args[2]);

        if (args.length == 3)
            return doInternalMessageBox(sMessageText, sTitleText,
                    nMessageBoxOptions);

        if (args[3] == null)
            throw new IllegalArgumentException("MessageBox(): Empty parameter");

        if (args[3] instanceof IXoneObject)
            return doInternalMessageBox((IXoneObject) args[3], "", sMessageText,
                    sTitleText);
        else if (args[3] instanceof String)
            return doInternalMessageBox(null, (String) args[3],
                    sMessageText, sTitleText);
        else
            throw new IllegalArgumentException(
                    "MessageBox(): Unknown parameter of type "
                            + args[3].getClass().getName());
    }

    /**
     * Exactly six arguments: text, title, options, sound, vibration and repeat count, all passed
     * on to the managed message box.
     */
    @ScriptAllowed
    public int msgBoxWithSound(Object... args) throws InterruptedException {
        Utils.CheckNullParameters("MessageBoxWithSound", args);
        Utils.CheckIncorrectParamCount("MessageBoxWithSound", args, 6);

        String sMessageText = StringUtils.SafeToString(args[0]);
        String sTitleText = StringUtils.SafeToString(args[1]);
        int nMessageBoxOptions = NumberUtils.SafeToInt(args[2]);
        String sMessageBoxSound = StringUtils.SafeToString(args[3]);
        String sMessageBoxVibrate = StringUtils.SafeToString(args[4]);
        int nMessageBoxRepeat = NumberUtils.SafeToInt(args[5]);

        return doInternalMessageBox(sMessageText, sTitleText,
                nMessageBoxOptions, sMessageBoxSound, sMessageBoxVibrate,
                nMessageBoxRepeat);
    }

    /**
     * Resets the shared response to -1, shows the box, then checks every 100 ms until a
     * non-negative button code appears and returns it. Because it is synchronized, it holds this
     * activity's lock while waiting, so the other synchronized methods here, such as the
     * UpdateDataObjectValue family and showProgressDialog, wait for the answer too.
     */
    private synchronized int doInternalMessageBox(String sMessageText,
                                                  String sTitleText, int nMessageBoxOptions)
            throws InterruptedException {
        IXoneApp appData = getAppData();
        if (appData == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI appUI = (XoneGlobalUI) appData.getUserInterface();
        appUI.setMessageBoxResponseButton(-1);

        showMessageBox(nMessageBoxOptions, sTitleText, sMessageText, "##DEFAULT##", null, 0);

        int nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        while (nTmpResponseMessage < 0) {
            Thread.sleep(100);
            nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        }

        return nTmpResponseMessage;
    }

    /**
     * Same waiting loop as above, with sound, vibration and repeat settings for the box.
     */
    private synchronized int doInternalMessageBox(String sMessageText,
                                                  String sTitleText, int nMessageBoxOptions,
                                                  String sMessageBoxSound, String sMessageBoxVibrate,
                                                  int nMessageBoxRepeat) throws InterruptedException {
        IXoneApp appData = getAppData();
        if (appData == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI appUI = (XoneGlobalUI) appData.getUserInterface();
        appUI.setMessageBoxResponseButton(-1);

        showMessageBox(nMessageBoxOptions, sTitleText, sMessageText,
                sMessageBoxSound, sMessageBoxVibrate, nMessageBoxRepeat);

        int nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        while (nTmpResponseMessage < 0) {
            Thread.sleep(100);
            nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        }

        return nTmpResponseMessage;
    }

    /**
     * Same waiting loop, for a custom box built from a data object or a job id.
     */
    private synchronized int doInternalMessageBox(
            IXoneObject dataObjectJobCharge, String sJobID, String sMessageText,
            String sTitleText) throws Exception {
        IXoneApp appData = getAppData();
        if (appData == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI appUI = (XoneGlobalUI) appData.getUserInterface();
        appUI.setMessageBoxResponseButton(-1);

        showMessageBox(dataObjectJobCharge, sJobID, sTitleText, sMessageText);

        int nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        while (nTmpResponseMessage < 0) {
            Thread.sleep(100);
            nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        }

        return nTmpResponseMessage;
    }

    /**
     * Stores the settings in fields and shows the managed dialog by id. onCreateDialog builds the
     * MessageBoxDialog once, and onPrepareDialog refreshes it from these fields on every show.
     */
    public void showMessageBox(int nMessageBoxOptions,
                               String sMessageBoxTitle, String sMessageBoxText, String sMessageBoxSound,
                               String sMessageBoxVibrate, int nMessageBoxRepeat) {
        setMessageOptions(nMessageBoxOptions);
        setTitleMessage(sMessageBoxTitle);
        setTextMessage(sMessageBoxText);
        setMessageSound(sMessageBoxSound);
        setMessageVibrate(sMessageBoxVibrate);
        setMessageRepeat(nMessageBoxRepeat);

        // showDialog has to run on the UI thread, so callers on other threads post it; errors in
        // the posted call go to handleError.
        if (Utils.isUiThread()) {
            showDialog(Utils.SHOW_MESSAGEBOX_DIALOG);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialog(Utils.SHOW_MESSAGEBOX_DIALOG);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * A data object takes precedence over the job id. With neither, IllegalArgumentException is
     * thrown.
     */
    public void showMessageBox(IXoneObject dataObjectJobCharge,
                               String sJobID, String sTitleText, String sMessageText)
            throws Exception {
        if (dataObjectJobCharge != null)
            showCustomMessageBox(dataObjectJobCharge, null, sTitleText,
                    sMessageText);
        else if (!TextUtils.isEmpty(sJobID))
            showCustomMessageBox(null, sJobID, sTitleText, sMessageText);
        else
            throw new IllegalArgumentException("Empty data object");
    }

    /**
     * Asigna como fondo del marco principal de edición el drawable cargado
     * desde el archivo indicado.
     */
    public void applyFormatToMainEdit(String sPathFormFormatNamePath)
            throws IOException {
        final View editMainFrame = findView(R.id.editmainframe);

        if (!TextUtils.isEmpty(sPathFormFormatNamePath) && editMainFrame != null) {
            xoneApp app = getApp();

            // The path is resolved against the app's execution path and localized when translation
            // is on. The drawable is loaded within the last measured screen size, which stays 0
            // until a screen-size update has run.
            final Drawable dbStateFormat = app.loadExternalFixedDrawableFile(this,
                    LocalizationUtils.getLocaleFileName(this, Utils.getAbsolutePath(
                            app.getAppName(), app.getExecutionPath(),
                            sPathFormFormatNamePath, false,
                            2), app.useTranslation()), 0,
                    getMaxScreenWidth(), getMaxScreenHeight());

            if (dbStateFormat != null) {
                // Backgrounds change only on the UI thread; from other threads a weakly held
                // runnable is posted.
                if (Utils.isUiThread())
                    editMainFrame.setBackgroundDrawable(dbStateFormat);
                else
                    runOnUiThread(new SetBackgroundRunnable(editMainFrame, dbStateFormat));
            }
        }
    }

    private boolean isContentSelected() {
        final View vViewSelected = this.getSelectedView();
        return vViewSelected instanceof ICollectionListView;
    }

    /*
     * Asigna el valor del MapCol seleccionado
     */
    public void setMapValueFromAdapter(BaseAdapter adsTmp, IXoneObject dataObject, String sFieldSelected, int nIndex) {
        try {
            final View vViewSelected = this.getSelectedView();

            if (adsTmp != null && dataObject != null
                    && !StringUtils.IsEmptyString(sFieldSelected)) {
                String sFldDest = dataObject.FieldPropertyValue(sFieldSelected, "linkedfield");
                String sLinkedTo = dataObject.FieldPropertyValue(sFieldSelected, "linkedto");

                if (!StringUtils.IsEmptyString(sFldDest)
                        && !StringUtils.IsEmptyString(sLinkedTo)) {

                    final String SMapColValues = dataObject.FieldPropertyValue(sLinkedTo, "mapcol-values");
                    if (!TextUtils.isEmpty(SMapColValues)) {
                        // We copy only text, not id
                        Object vDataObject = adsTmp.getItem(nIndex);
                        if (vDataObject instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> vTmpMap = (Map<String, Object>) vDataObject;
                            // A selected list view receives the title with onchange execution;
                            // otherwise the threaded update runs without it.
                            if (isContentSelected())
                                ((ICollectionListView) vViewSelected).setCurrentViewDataValue(new Object[]{vTmpMap.get("title")}, true);
                            else
                                UpdateDataObjectValue(dataObject, sFieldSelected, new Object[]{vTmpMap.get("title")}, false);
                        }
                    } else {
                        // Otherwise the entry's id is written to the linkedto field rather than to
                        // the selected one. The id comes from a map's 'id' key or a
                        // ListItemProperties id, and stays null for any other item type.
                        String sMapCol = dataObject.FieldPropertyValue(sLinkedTo, "mapcol");
                        String sMapFld = dataObject.FieldPropertyValue(sLinkedTo, "mapfld");

                        if (!StringUtils.IsEmptyString(sMapCol)
                                && !StringUtils.IsEmptyString(sMapFld)) {
                            Object vDataValue = null;

                            Object vDataObject = adsTmp.getItem(nIndex);
                            if (vDataObject instanceof Map<?, ?>) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> vTmpMap = (Map<String, Object>) vDataObject;
                                vDataValue = vTmpMap.get("id");
                            } else if (vDataObject instanceof ListItemProperties)
                                vDataValue = ((ListItemProperties) vDataObject).getID();

                            if (isContentSelected())
                                ((ICollectionListView) vViewSelected)
                                        .setCurrentViewDataValue(sLinkedTo, new Object[]{vDataValue}, true);
                            else
                                UpdateDataObjectValue(dataObject, sLinkedTo, new Object[]{vDataValue});
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors are reported through the handler rather than thrown, since this runs from
            // click listeners.
            ErrorsJobs.ErrorMessage(handler, "", e, ((xoneApp) getApplication()).appData());
        }
    }

// Base activity: dialog creation, picker theme resolution, message box clicks,
// runtime permission requests and lifecycle callbacks.
	
	
	
	
	
		
	
	private AlertDialog createCustomEditInline(String sTheme) throws Exception
	{
		// Builds the inline picker with a type-to-seek box. Typing moves the list to the first
		// entry whose title starts with the typed text, ignoring case, and tapping an entry stores
		// it and closes the dialog. The keyboard button only shows the soft input.
		final String sPropSelected = getPropSelected();
		final IXoneObject dataObject = getDataObject();
			
		if (dataObject == null)
			throw new NullPointerException("createCustomEditInline(): dataObject == null");
			
		AlertDialog.Builder newEditInlineBuilder;
		ListView vEditInlineListView;
		AlertDialog myDialog;
		
		String sInputTitle = dataObject.PropertyTitle(sPropSelected);
		// Unless mapcol-values gives a fixed list, getMapColData throws when linkedto,
		// linkedfield, mapcol or mapfld is missing, and no dialog is built.
		ArrayList<HashMap<String, Object>> mylistdata = getMapColData(getDataObject(), sPropSelected);
		newEditInlineBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, sTheme);
		newEditInlineBuilder.setCancelable(true);
		
		// Cancelling removes the managed dialog, so the next showDialog builds it again with fresh
		// items.
		newEditInlineBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				arg0.dismiss();
				// Edit inline dialog
				XoneBaseActivity.this.removeDialog(Utils.EDITINLINE_DIALOG_ID);
			}
		});
		
		LinearLayout vEditInlineLayout = (LinearLayout)View.inflate(this, R.layout.editinlinecustom, null);
		
		TextView vTextView = (TextView)vEditInlineLayout.findViewById(R.id.editinlinetitle);
		vTextView.setText(sInputTitle);
					
		final EditText vEditInlineInput = (EditText)vEditInlineLayout.findViewById(R.id.editinlineinput);
		// The cursor is hidden because the box only seeks within the list and never filters it.
		vEditInlineInput.setCursorVisible(false);
		
		ImageButton vEditInlineButton = (ImageButton)vEditInlineLayout.findViewById(R.id.editinlinekeyboardbt);
		vEditInlineListView = (ListView)vEditInlineLayout.findViewById(R.id.editinlinelistview);
		vEditInlineButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {					
					getInputMethodManager().showSoftInput(vEditInlineInput, InputMethodManager.SHOW_IMPLICIT);
				}			
				catch (Exception e) {				
					XoneBaseActivity.this.handleError(e);
				}
			}
		});
				
		newEditInlineBuilder.setView(vEditInlineLayout);
        
				
		SimpleAdapter adapterSubMap = new SimpleAdapter(this, mylistdata, R.layout.simple_list_item_1,
				new String[] {"title"}, new int[] {android.R.id.text1});
		vEditInlineListView.setAdapter(adapterSubMap);
				
		vEditInlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,int pos, long arg3) {
				try
				{
					SimpleAdapter adapterSubMap = (SimpleAdapter)parent.getAdapter();
					XoneBaseActivity.this.setMapValueFromAdapter(adapterSubMap, dataObject, sPropSelected, pos);
					// dismissDialog followed by removeDialog forces the dialog to be rebuilt on
					// the next show, so its items follow the current collection.
					XoneBaseActivity.this.dismissDialog(Utils.EDITINLINE_DIALOG_ID);
					XoneBaseActivity.this.removeDialog(Utils.EDITINLINE_DIALOG_ID);
				}
				catch (Exception e)
				{					
					XoneBaseActivity.this.handleError(e);
				}
			}
		});
		
		vEditInlineInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
				try
				{									
					String sFiltrando = text.toString();
					// Empty text leaves the selection where it is.
					if (TextUtils.isEmpty(sFiltrando))
						return;
					
					// Example: with titles Madrid, Rome and Rotterdam, typing 'ro' selects Rome,
					// the first match in list order.
					sFiltrando = sFiltrando.toLowerCase(Locale.getDefault());
													
	                ListAdapter lADapter = vEditInlineListView.getAdapter();
	                for( int i = 0; i < lADapter.getCount(); i++)
	                {	                
	                	Object aItem = lADapter.getItem(i);
	                	Object aTitle = null;
	                		                	
	                	if (aItem instanceof Map)
	                	{
							aTitle = ((Map<?, ?>)aItem).get("title");
	                	}	                	
	                	else
	                	{
	                		// ListItemProperties entries are compared by getsID instead of a
	                		// title; entries without a text title are skipped.
	                		if (aItem instanceof ListItemProperties)
	                			aTitle = ((ListItemProperties)aItem).getsID();
	                	}
	                	
	                	if (!(aTitle instanceof CharSequence))
	                		continue;
	                	
	                	String aLowerTitle = aTitle.toString().toLowerCase();
						if ( aLowerTitle.startsWith(sFiltrando) )
						{
							vEditInlineListView.setSelection(i);
							break;
						}
					}
				}
				catch(Exception e)
				{			
					XoneBaseActivity.this.handleError(e);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}});
		
				
		myDialog =newEditInlineBuilder.create();
		return myDialog;
	}
	
	private InputMethodManager getInputMethodManager()
	{
		return ((InputMethodManager)getApplicationContext().getSystemService(INPUT_METHOD_SERVICE));
	}
	
	/**
	 * The platform calls this once per dialog id until removeDialog, and later shows reuse the
	 * instance through onPrepareDialog. Any error goes to handleError and null is returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try	{
			
			Calendar myCalendar;
		    View vSelectedView;
		     		    
		    vSelectedView = getSelectedView();
		    IXoneObject dataObject = getDataObject();	   
		    
		    // Loading screen
		    if (id==Utils.WAIT_DIALOG_ID)
		    {
		    	// A spinner with no text that the back key cannot cancel.
		    	ProgressDialog myProgressDialog = new ProgressDialog(this);
		    	myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	myProgressDialog.setMessage(null);
		    	myProgressDialog.setTitle(null);
		    	myProgressDialog.setCancelable(false);
		    	return myProgressDialog;
		    }
		    else
		    	// Info message
		    	if (id==Utils.SHOW_INFO_DIALOG)
		    	{
		    		// Reads the pending code, title and text, then resets them to 0 and null
		    		// before building the dialog.
		    		int nInfoCodeMessage = getCodeMessage();
		    		CharSequence sInfoTitleMessage = getTitleMessage();
		    		CharSequence sInfoTextMessage = getTextMessage();
		    		setCodeMessage(0);
		    		setTitleMessage(null);
		    		setTextMessage(null);
			    	return getInfoMessageDialog(nInfoCodeMessage,sInfoTitleMessage, sInfoTextMessage);
				}
		    else
		    	// Message box
		    	if (id==Utils.SHOW_MESSAGEBOX_DIALOG)
			    	return new MessageBoxDialog(this);
		    
		    switch (id) {
			// Date picker
			case Utils.DATE_DIALOG_ID:	    		    	
		        myCalendar = Calendar.getInstance();
		        int nDialogThemeID;
		        // The selected view's tag is the property name from which date-mode is read.
		        String sThisTag = (String)vSelectedView.getTag();
		    	nDialogThemeID = resolveDatePickerDialogTheme(dataObject, sThisTag);
		        // The constructor that takes a theme is used from Honeycomb on; older devices get
		        // the default look.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        	return new DatePickerDialog(this, nDialogThemeID, this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
		        else
		        	return new DatePickerDialog(this, this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
		    	
			// Date picker, unthemed
			case 2003:	    		    	
		        myCalendar = Calendar.getInstance();
		        return new DatePickerDialog(this, this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
		    	
		    // Time picker
		    case Utils.TIME_DIALOG_ID:
		    	// The defaults mean no snapping and time-mode 0 unless the selected view names a
		    	// property.
		    	int nTimeInterval = 1;
		    	int nTimeMode = 0;
		    	myCalendar = Calendar.getInstance();
		    	
				if (vSelectedView!=null)
				{
					String sTag = (String)vSelectedView.getTag();
					if (dataObject==null)
						throw new NullPointerException("dataObject == null");
					
					nTimeInterval = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTag, "time-interval"),1);
					nTimeMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTag, "time-mode"),0);
					
					// Starts from the time text already shown. If either part parses to a negative
					// number, the picker opens at the current time.
					StringBuilder vBuilder= new StringBuilder(((TextView)vSelectedView).getText());					
					if (vBuilder.length()>0)
					{
						String sTime=vBuilder.toString();
						int nHour = Utils.getTimePartFromString(sTime, 0);
						int nMinute = Utils.getTimePartFromString(sTime, 1);					
						if ((nHour>=0)&&(nMinute>=0))
						{
							myCalendar.set(Calendar.HOUR_OF_DAY, nHour);
							myCalendar.set(Calendar.MINUTE, nMinute);
						}
					}
				}
				
				int nDialogTheme = resolveTimePickerDialogTheme(nTimeMode);
				// An interval above 1 needs the stepped picker dialog, which takes the interval as
				// its last argument.
				if (nTimeInterval<=1)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						return new TimePickerDialog(this, nDialogTheme, this, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true);
					else
						return new TimePickerDialog(this, this, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true);
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						return new XoneTimePickerDialog(this, nDialogTheme, this, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true, nTimeInterval);
					else
						return new XoneTimePickerDialog_2_3(this, this, myCalendar.get(Calendar.HOUR_OF_DAY), myCalendar.get(Calendar.MINUTE), true, nTimeInterval);
				}
		    	
			// Edit inline
			case Utils.EDITINLINE_DIALOG_ID:
				// Uses the list's selected object and property when a collection list is selected,
				// otherwise the screen's data object.
				SelectedProperty lastSelection = getSelectedProperty();
				return this.createEditInlineDialog(lastSelection);
				
			default:
				break;
			}
						
		} catch (Exception e) {			
			this.handleError(e);
		}
		
		return null;
	}
			
	public void showInfoMessageDialog(int psCodeMessage, int psTitleMessage, CharSequence psTextMessage)
	{
		showInfoMessageDialog(psCodeMessage, getString(psTitleMessage), psTextMessage);
	}

	/**
	 * Shows a dialog that is not managed, right away rather than through showDialog, then applies
	 * the app typeface to the message view, which exists only after show().
	 */
	public void showInfoMessageDialog(int psCodeMessage, CharSequence psTitleMessage, CharSequence psTextMessage)
	{		
		AlertDialog vAlertDialog = getInfoMessageDialog(psCodeMessage, psTitleMessage, psTextMessage);
				
		vAlertDialog.show();
		
		TextView vMessageview = (TextView)vAlertDialog.findViewById(android.R.id.message);
		if (vMessageview!=null)
		    vMessageview.setTypeface(this.getDefaultTypeface());		
	}
	
	/**
	 * Code 0 shows the info icon and any other code the alert icon. The dialog cannot be
	 * cancelled, so OK is the only way to close it.
	 */
	public AlertDialog getInfoMessageDialog(int psCodeMessage, CharSequence psTitleMessage, CharSequence psTextMessage) 
    {
		String sTheme = xoneApp.get().getAppTheme();
    	AlertDialog.Builder vBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, sTheme);
    	
    	if (psCodeMessage == 0)
    		vBuilder.setIcon(android.R.drawable.ic_dialog_info);
    	else
    		vBuilder.setIcon(android.R.drawable.ic_dialog_alert);

    	if (!StringUtils.IsEmptyString(psTitleMessage))
    		vBuilder.setTitle(psTitleMessage);
    	
    	vBuilder.setMessage(psTextMessage);
    	vBuilder.setCancelable(false);
    	vBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
    	       @Override
    	       public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // OK finishes the edit screen with the error result unless the before-edit step
                // succeeded and no exit after an error was asked for.
                if (XoneBaseActivity.this.bBeforeEditOk==false || XoneBaseActivity.this.bExitAfterError)
               		XoneBaseActivity.this.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
    	       }
    	});
    	return vBuilder.create();
    }
	
	/**
	 * Maps the date-mode attribute to a dialog theme. Up to API 23 it returns the old AlertDialog
	 * theme constants; above that a style resource, where 0 means no explicit theme. Example: mode
	 * 5 gives the dark device-default alert style on API 30 and the Holo light constant on API 21.
	 */
	public static int resolveDatePickerDialogTheme(IXoneObject dataObject, String sProp) throws Exception
	{
		int nDateMode = 0;
		if (dataObject != null)
			nDateMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "date-mode"), 0);
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			// Legacy AlertDialog theme constants
			switch (nDateMode)
			{
			case 1:
				return AlertDialog.THEME_HOLO_DARK;
			case 2:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
				return AlertDialog.THEME_HOLO_LIGHT;
			case 3:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
				return AlertDialog.THEME_HOLO_DARK;
			default:
				return AlertDialog.THEME_HOLO_LIGHT;
			}
		}
		
		switch (nDateMode)
		{
		case 0:
			return 0;
		case 1:
			return android.R.style.Theme_Holo_Dialog;
		case 2:
			return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
		default:
			return android.R.style.Theme_DeviceDefault_Dialog_Alert;
		}
	}
	
	/**
	 * Same mapping as the date picker, keyed by time-mode.
	 */
	public static int resolveTimePickerDialogTheme(int nTimeMode)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			// Legacy AlertDialog theme constants
			switch (nTimeMode)
			{
			case 1:
				return AlertDialog.THEME_HOLO_DARK;
			case 2:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
				return AlertDialog.THEME_HOLO_LIGHT;
			case 3:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
				return AlertDialog.THEME_HOLO_DARK;
			default:
				return AlertDialog.THEME_HOLO_LIGHT;
			}
		}
		
		switch (nTimeMode)
		{
		case 0:
			return 0;
		case 1:
			return android.R.style.Theme_Holo_Dialog;
		case 2:
			return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
		default:
			return android.R.style.Theme_DeviceDefault_Dialog_Alert;
		}
	}
	
	/**
	 * Handles clicks on views that use this activity as their listener. The view's tag is parsed
	 * as an integer and passed to the shared user interface as the message box button result; an
	 * untagged view reports 0. A non-numeric tag throws NumberFormatException, which handleError
	 * shows.
	 */
	@Override
	public void onClick(View v)
	{
		IXoneApp appData = xoneApp.getAppData();
		if (appData == null)
			return;
		try
		{
			XoneGlobalUI userInterface = (XoneGlobalUI)appData.getUserInterface();
			// The button tag holds the message box result code
			if (!TextUtils.isEmpty((String)v.getTag()))
				userInterface.setMessageBoxButtonClick(Integer.valueOf((String)v.getTag()));
			else
				userInterface.setMessageBoxButtonClick(0);
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		LocalBroadcastManager lmgr = LocalBroadcastManager.getInstance(this);
		lmgr.registerReceiver(baseActivityReceiver, INTENT_FILTER);
		
		// Random id used later as this activity's key in the app's activity stack.
		this.nActivityId = getApp().getRandomNumberGenerator().nextInt();
		this.pickFileDataObject=null;
		this.sPickFilePropName=null;
		try
		{
			// While code is being hot-swapped the screen is kept on; any failure reading that
			// state is ignored.
			if (xoneApp.get().isHotswappingCode())
			{
				Window aWindow = getWindow();
				if (aWindow!=null)				
					aWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception e)
		{
			
		}
	}

	@Override
	protected void onResume() {	
		
		super.onResume();
		this.bIsActivityVisible = true;
		if (this.lstActivityLifecycleListeners==null)
			return;
		
		// Listeners are notified in registration order, after the platform's own onResume.
		for (IActivityLifecycleListener aListener : this.lstActivityLifecycleListeners)		
			aListener.onResume();
		
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		this.bIsActivityVisible = false;
		if (this.lstActivityLifecycleListeners==null)
			return;
		
		for (IActivityLifecycleListener aListener : this.lstActivityLifecycleListeners)
			aListener.onPause();
	}
	
		
	@Override
	protected void onStart()
	{
		super.onStart();
		// Dispatcher cycling follows visibility: started here and stopped in onStop.
		if (viewDispatcher != null)
		{
			this.viewDispatcher.StartCycle();
		}		
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		if (viewDispatcher != null)
		{
			this.viewDispatcher.StopCycle();
		}		
	}

	
	/**
	 * Three outcomes. If everything is granted, onPermissionsGranted receives every requested
	 * permission at once. If some are permanently denied, an error dialog whose OK opens this
	 * app's settings page and finishes the activity is shown, and onPermissionsDenied receives
	 * only those. Otherwise the task is queued and the system prompt is shown.
	 */
	@Override
	public void requestNeededPermissions(PermissionsRequestTask task) throws Exception 
	{			
		ArrayList<PermissionStatus> deniedNonSystemPermissions = PermissionManager.getAllNotGrantedNonSystemPermissions(this, task);
		
		if (deniedNonSystemPermissions.size() > 0)
		{
			ArrayList<String> lstPermissionsConPedidoDeshabilitado = new ArrayList<>();
			for (PermissionStatus aPermissionStatus : deniedNonSystemPermissions)
			{
				String sPermName = aPermissionStatus.getPermissionName();
				if (TextUtils.isEmpty(sPermName))
					sPermName="";
				Utils.DebugLog("XoneAndroidFramework", "Permission denied: " + sPermName);
				boolean permanentlyDenied = aPermissionStatus.userHasDeniedPermissionPermanently();
				// Only permanently denied permissions are collected; the others are requested
				// again below.
				if (permanentlyDenied)
					lstPermissionsConPedidoDeshabilitado.add(aPermissionStatus.getPermissionName());
			}
			
			if (lstPermissionsConPedidoDeshabilitado.size() > 0)
			{								 
				StringBuilder builder = new StringBuilder(task.getRequestMessage());
				// Permanently denied permissions can only be granted from the app settings
				handleError(new PermissionsException(builder), new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	try
				    	{
					    	Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				            Uri uri = Uri.fromParts("package", getPackageName(), null);
				            intent.setData(uri);
				            startActivity(intent);
				            finish();
				    	}
				    	catch(Exception e)
				    	{
				    		handleError(e);
				    	}
				     }
				});				
				task.onPermissionsDenied(lstPermissionsConPedidoDeshabilitado);
				return;
			}
			
			// Queued before asking, so onRequestPermissionsResult can find the task by its request
			// code.
			addOnPermissionsGrantedListener(task);
			PermissionManager.askPermissions(this, task);
		}
		else
		{
			String[] aPermissions = task.getRequestedPermissions();
			task.onPermissionsGranted(Arrays.asList(aPermissions));			
		}
			
	}
	
	/**
	 * Splits the results by grant state, pairing permissions[i] with grantResults[i]. Any denial
	 * reports the denied list, and for mandatory tasks an error dialog also asks again when
	 * dismissed. onPermissionsGranted is called only when nothing was denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);		
		// Removing the task means a second callback with the same code finds nothing and returns.
		PermissionsRequestTask task = PermissionManager.findAndRemovePermissionRequestTask(requestCode, lstPermissionsRequestTasks);
		
		if (task==null)
			return;
					
		
		ArrayList<String> lstPermissionsGranted = new ArrayList<>();
		ArrayList<String> lstPermissionsDenied = new ArrayList<>();
		// An empty result array, as delivered when a request is interrupted, leaves both lists
		// empty, so onPermissionsGranted runs with an empty list.
		if (grantResults!=null)
			for (int i = 0; i < grantResults.length; i++ )
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
		            lstPermissionsGranted.add(permissions[i]);
				else
					lstPermissionsDenied.add(permissions[i]);
			
		try
		{	
			if (lstPermissionsDenied.size() > 0)
			{				
				StringBuilder builder= new StringBuilder(task.getRequestMessage());
				if (task.isMandatory())
				{				
					// Mandatory permissions are requested again once the error is dismissed
					handleError(new PermissionsException(builder), new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							try
							{								
								XoneBaseActivity.this.requestNeededPermissions(task);
							}
							catch(Exception e)
							{
								handleError(e);
							}							
						}
					});
				}
				
				task.onPermissionsDenied(lstPermissionsDenied);
			}
			else			
				task.onPermissionsGranted(lstPermissionsGranted);
			
		}
		catch(Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * Teardown order: listeners dropped, receiver unregistered, dispatcher cancelled, activity
	 * removed from the app stack, orphan edit object released, error dialog dismissed, loading
	 * counter zeroed and loading screen dismissed, then the platform's onDestroy.
	 */
	@Override
    protected void onDestroy() {
		if (lstActivityLifecycleListeners!=null)
			lstActivityLifecycleListeners.clear();
		// SafeUnregisterReceiver also accepts a receiver that was never registered.
		SafeUnregisterReceiver(baseActivityReceiver);
		if (viewDispatcher != null)
		{
			this.viewDispatcher.CancelThread();
		}

    	xoneApp.get().removeActivityFromStack(this.getActivityID());
    	
    	if (this.nOrphanObjectHashCode!=-1)
    		xoneApp.get().dropEditObject(this.nOrphanObjectHashCode);
    	
    	SafeDismissDialog(this.vErrorDialog);
		nLoadingDialogShowCounter.set(0);
		SafeDismissDialog(this.vLoadingScreen);
		
		super.onDestroy();
	}

	@Override
	public ViewDispatcher getDispatcher() {
		return this.viewDispatcher;
	}	

    /**
     * Sentinel shared by nCurrentMax and setMaxWaitDialog; both treat it as a max of 100.
     */
    private static final int WAIT_MAX_UNDEFINED = -1;
    private static final String TAG = "XoneAndroidFramework";

    /**
     * Attribute names on the pick target property that decide whether the file is embedded, its
     * size and dimension limits, its error text and whether a content Uri is dumped into a file.
     */
    private static final String CLIENT_FILE_EMBED = "embed";
    private static final String CLIENT_FILE_MAXSIZE = "file-maxsize";
    private static final String CLIENT_FILE_MAXHEIGHT = "file-maxheight";
    private static final String CLIENT_FILE_MAXWIDTH = "file-maxwidth";
    private static final String CLIENT_FILE_ERR_MSG = "file-msgfail";
    private static final String CLIENT_FILE_DUMP = "dump-file";

    /**
     * Pair of data object and property that an inline picker edits. It is captured when the dialog
     * is built, so its listeners keep writing to that pair even if the selection changes later.
     */
    private static class SelectedProperty {
        private final IXoneObject dataObject;
        private final String sPropertyName;

        public SelectedProperty(@NonNull IXoneObject dataObject, String sPropertyName) {
            this.dataObject = dataObject;
            this.sPropertyName = sPropertyName;
        }

        public IXoneObject getDataObject() {
            return dataObject;
        }

        public String getPropertyName() {
            return sPropertyName;
        }
    }










    /**
     * Routes a picked file. A Uri with no scheme or a non-content scheme is treated as a file path
     * and copied. A content Uri is either dumped into an app file and resized (dump-file, true by
     * default) or stored as the Uri itself when dump-file is false.
     */
    private void updateAttachmentProperty(@Nullable Intent resultIntent) throws Exception {
        try {
            // A null intent is only logged; the pick target is still cleared by the finally block.
            if (resultIntent == null) {
                Utils.DebugLog(TAG, "updateAttachmentProperty() called with null intent parameter");
                return;
            }

            if (pickFileDataObject == null) {
                throw new IllegalArgumentException("updateAttachmentProperty(): Empty target");
            }

            final Uri attachUri = resultIntent.getData();
            if (attachUri == null) {
                throw new IllegalStateException("updateAttachmentProperty(): Cannot obtain source data");
            }

            final String attachScheme = attachUri.getScheme();
            if (TextUtils.isEmpty(attachScheme)) {
                // Obtained path seems to be without "file://" prefix
                updateAttachmentPropertyWithFileUri(attachUri);
                return;
            }

            // A file Uri goes the file-path route, a content Uri the content route below.
            if (attachScheme.compareTo(ContentResolver.SCHEME_CONTENT) != 0) {
                updateAttachmentPropertyWithFileUri(attachUri);
                return;
            }

            final String sDump = pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_DUMP);
            if (StringUtils.ParseBoolValue(sDump, true)) {
                // Dump obtained file
                final File targetFile = dumpContentUriToFile(attachUri);
                applyAttachFileMaxSizeAttributes(targetFile);

                // The dumped file's absolute path goes through the threaded update, so the
                // property changes after this method returns.
                UpdateDataObjectValue(pickFileDataObject,
                        sPickFilePropName,
                        new String[] {targetFile.getAbsolutePath()},
                        false);
            } else {
                // Store the content uri itself
                pickFileDataObject.SetPropertyValue(sPickFilePropName, attachUri);
                refresh(sPickFilePropName);
            }

        } finally {
            pickFileDataObject = null;
            sPickFilePropName = null;
        }
    }

    /**
     * Only image files are changed. Width or height limits take precedence over file-maxsize: both
     * set fits within both, one set scales by that side, and neither falls back to
     * resizeImageBySize when file-maxsize is positive. The result overwrites the same file at
     * quality 100. Example: width 800, no height and maxsize 200000 run only resizeImageByWidth.
     */
    private void applyAttachFileMaxSizeAttributes(@NonNull File targetFile) throws Exception {
        if (!PicturesUtils.isImageFile(targetFile)) {
            return;
        }

        final long fileMaxSize = NumberUtils.SafeToLong(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXSIZE), 0L);
        final int fileMaxWidth = NumberUtils.SafeToInt(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXWIDTH), -1);
        final int fileMaxHeight = NumberUtils.SafeToInt(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXHEIGHT), -1);

        if ((fileMaxWidth > 0) || (fileMaxHeight > 0)) {
            if ((fileMaxWidth > 0) && (fileMaxHeight > 0)) {
                PicturesUtils.resizeImageByWidthAndHeight(targetFile, targetFile, fileMaxWidth, fileMaxHeight, 100);
            } else if (fileMaxWidth > 0) {
                PicturesUtils.resizeImageByWidth(targetFile, targetFile, fileMaxWidth, 100);
            } else {
                PicturesUtils.resizeImageByHeight(targetFile, targetFile, fileMaxHeight, 100);
            }
        } else if (fileMaxSize > 0) {
            PicturesUtils.resizeImageBySize(targetFile, targetFile, fileMaxSize);
        }
    }

    @NonNull
    private File dumpContentUriToFile(@NonNull Uri contentUri) throws IOException {
        final ContentResolver resolver = getContentResolver();
        final InputStream inputStream = resolver.openInputStream(contentUri);

        // openInputStream may return null for some providers; that case becomes an IOException.
        if (inputStream == null) {
            throw new IOException("Cannot obtain input stream from content resolver");
        }

        FileOutputStream outputStream = null;

        try {
            // Obtain mime type
            final String mimeType = resolver.getType(contentUri);

            String extension = null;
            if (!TextUtils.isEmpty(mimeType)) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            String targetFileName;
            if (TextUtils.isEmpty(extension)) {
                targetFileName = "attach_" + UUID.randomUUID().toString();
            } else {
                targetFileName = "attach_" + UUID.randomUUID().toString() + "." + extension;
            }

            // Create file in the app files directory
            final File targetFile = new File(xoneApp.get().getFilesPath(targetFileName));
            outputStream = new FileOutputStream(targetFile);

            // A 1,000,000-byte buffer. Each pass writes exactly readCount bytes, so a short last
            // chunk is not padded.
            byte[] bytes = new byte[1000000];
            int readCount;

            while ((readCount = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, readCount);
            }

            return targetFile;
        } finally {
            // Both streams are closed on success and on failure; outputStream may still be null
            // here.
            Utils.closeSafely(inputStream, outputStream);
        }
    }

    /**
     * Copies a picked path into the files area under its own name, then stores either that name or
     * its Base64 contents (embed true). Missing files and files inside this app's data directory
     * are skipped with a log line. Files larger than file-maxsize show the configured or default
     * error and are not stored.
     */
    private void updateAttachmentPropertyWithFileUri(@NonNull Uri attachUri) throws Exception {
        final String sourceFilePath = attachUri.getPath();
        if (sourceFilePath == null) {
            throw new NullPointerException("Cannot update attachment property, path from uri is empty");
        }

        final File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            Utils.DebugLog(TAG, "updateAttachmentPropertyWithFileUri() called, but file does not exist");
            return;
        }

        if (isInsideAppDataDir(sourceFile)) {
            Utils.DebugLog(TAG, "updateAttachmentPropertyWithFileUri() called with a file from the application data directory");
            return;
        }

        // Check file size

        final long fileMaxSize = NumberUtils.SafeToLong(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXSIZE), 0L);
        // The size check applies only to regular files when file-maxsize is above 0. Example: with
        // a max of 1000000, a 1500000-byte file is rejected.
        if ((fileMaxSize > 0) && sourceFile.isFile() && (sourceFile.length() > fileMaxSize)) {
            final String sErrMsg = pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_ERR_MSG);
            showInfoMessageDialog(-1, R.string.error, (TextUtils.isEmpty(sErrMsg)) ? getString(R.string.file_size_error) : sErrMsg);
            return;
        }

        // Copy file to app files directory

        final String sourceName = sourceFile.getName();
        final File appFile = new File(getApp().getFilesPath(sourceName));

        Utils.copyFile(sourceFile, appFile);

        // Apply width and height attributes for images

        applyAttachFileMaxSizeAttributes(appFile);

        // Depending on "embed" client attribute we should pass either file name or base64 encoded file contents
        final String sEmbed = pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_EMBED);
        // With embed the whole file is Base64-encoded into the property value, otherwise only the
        // plain file name is stored.
        final String fileName = (StringUtils.ParseBoolValue(sEmbed, false)) ?
                Base64.encodeFromFile(appFile.getAbsolutePath()) :
                sourceName;

        UpdateDataObjecValue(pickFileDataObject, sPickFilePropName, fileName);
    }

    /**
     * Canonical paths resolve '..' segments and links before the prefix test. The separator suffix
     * stops a sibling directory from matching: with data dir /d/app, /d/app/files/a matches but
     * /d/app2/a does not.
     */
    private boolean isInsideAppDataDir(@NonNull File file) throws IOException {
        final String dataDir = getApplicationInfo().dataDir;
        if (TextUtils.isEmpty(dataDir)) {
            return false;
        }
        final String basePath = new File(dataDir).getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Attach file request, or the camera's picture of the photo control, which comes in as a
        // picked file
        if (requestCode != Utils.ACTIVITY_PICK_FILE_MANUALLY && requestCode != Utils.ACTIVITY_PHOTO_CAMERA) {
            return;
        }

        // Only a successful result that carries data (or the camera's file) is handled. Errors go
        // to handleError because onActivityResult cannot throw.
        if (resultCode == RESULT_OK && (data != null || requestCode == Utils.ACTIVITY_PHOTO_CAMERA)) {
            try {
                // The camera result is rewrapped as an intent carrying the photo file's Uri, so
                // both request codes share updateAttachmentProperty.
                updateAttachmentProperty(requestCode == Utils.ACTIVITY_PICK_FILE_MANUALLY ? data : new Intent().setData(Utils.getFileUri(this, getPhotoPath())));
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Starts from the view's parent, so a container passed in itself is not returned. The
     * ViewParent overload climbs until it meets a container or runs out of parents.
     */
    public static IXoneViewContainer findViewContainer(View view) {
        if (view == null) {
            return null;
        }

        return findViewContainer(view.getParent());
    }

    /**
     * Null when the view is not inside any container.
     */
    public static Object findViewContainerObjectId(View view) {
        IXoneViewContainer container = findViewContainer(view);
        if (container == null) {
            return null;
        }

        return container.getObjectId();
    }

    public static IXoneViewContainer findViewContainer(ViewParent viewParent) {
        if (viewParent == null) {
            return null;
        }

        if (viewParent instanceof IXoneViewContainer) {
            return (IXoneViewContainer) viewParent;
        }

        return findViewContainer(viewParent.getParent());
    }

    /**
     * A selected collection list supplies its own selected object and property. Otherwise the
     * screen's data object is paired with the selected property name, which may be null.
     */
    @NonNull
    private SelectedProperty getSelectedProperty() throws Exception {
        final View selectedView = getSelectedView();
        final String sPropName = getPropSelected();

        if (selectedView instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) selectedView;
            return new SelectedProperty(listView.getSelectedObject(), listView.getSelectedProperty());
        }

        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("dataObject == null");
        }

        return new SelectedProperty(dataObject, sPropName);
    }

    /**
     * The dialog theme comes from the property's theme attribute, defaulting to the app theme.
     * showinline-keyboard switches to the searchable variant, which reads the selection again by
     * itself.
     */
    private AlertDialog createEditInlineDialog(@NonNull SelectedProperty selectedProperty) throws Exception {
        final IXoneObject dataObject = selectedProperty.getDataObject();
        final String sPropName = selectedProperty.getPropertyName();

        final String sTheme = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "theme"), xoneApp.get().getAppTheme());

        if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "showinline-keyboard"), false)) {
            return createCustomEditInline(sTheme);
        }

        final String title = dataObject.PropertyTitle(sPropName);
        final ArrayList<HashMap<String, Object>> items = getMapColData(dataObject, sPropName);

        final AlertDialog.Builder dlgAlert = UiUtils.getNewThemedAlertDialogBuilder(this, sTheme);

        dlgAlert.setCancelable(true);

        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                removeDialog(Utils.EDITINLINE_DIALOG_ID);
            }
        });

        // Children objects
        final SimpleAdapter adapter = getSimpleAdapter(items);

        // No item is preselected (-1). Picking writes the value, then removes the managed dialog
        // so it is rebuilt with fresh items next time.
        dlgAlert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    setMapValueFromAdapter(adapter, dataObject, sPropName, which);
                    dialog.dismiss();
                    removeDialog(Utils.EDITINLINE_DIALOG_ID);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
        dlgAlert.setTitle(title);

        return dlgAlert.create();
    }

    /**
     * Runs before every show of a managed dialog and pushes the current state into the cached
     * instance: message box settings, the info icon, title and text, the field's current date or
     * the time shown in the selected view, and progress values.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        try {
            final String sPropName = getPropSelected();
            final View selectedView = getSelectedView();
            final IXoneObject dataObject = getDataObject();

            switch (id) {
                case Utils.SHOW_MESSAGEBOX_DIALOG:
                    // Message box
                    SoundManagerSettings settings = new SoundManagerSettings()
                            .setVibration(sMessageBoxVibrate)
                            .setRepeatCount(nMessageBoxRepeat)
                            .addSound(sMessageBoxSound);
                    ((MessageBoxDialog) dialog).refresh(nMessageBoxOptions, false, settings, getTitleMessage(), getTextMessage());
                    break;

                case Utils.SHOW_INFO_DIALOG:
                    // Info message box
                    if (getCodeMessage() == 0) {
                        ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_info);
                    } else {
                        ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
                    }
                    if (!StringUtils.IsEmptyString(getTitleMessage()))
                        dialog.setTitle(getTitleMessage());
                    ((AlertDialog) dialog).setMessage(getTextMessage());
                    break;

                case Utils.DATE_DIALOG_ID:
                    // Date picker
                    Calendar c = Calendar.getInstance();

                    if ((sPropName != null) && (dataObject != null)) {
                        // A Date or Calendar value is used as it is, and a String is parsed with a
                        // format chosen from its shape. Any other type, or no value, leaves
                        // today's date.
                        final Object value = dataObject.get(sPropName);

                        if (value != null) {
                            if (value instanceof Date) {
                                c.setTime((Date) value);
                            } else if (value instanceof Calendar) {
                                c = (Calendar) value;
                            } else if (value instanceof String) {
                                // A string that does not parse throws ParseException, which goes
                                // to handleError, and the picker keeps the date it already had.
                                c.setTime(new SimpleDateFormat(Utils.getCorrectFormatFromStringDate((String) value))
                                        .parse((String) value));
                            }
                        }
                    }

                    ((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    break;

                case Utils.TIME_DIALOG_ID:
                    // Time picker
                    c = Calendar.getInstance();

                    if (selectedView != null) {
                        StringBuilder sb = new StringBuilder(((TextView) selectedView).getText());

                        if (sb.length() > 0) {
                            final String sTime = sb.toString();

                            int nHours = Utils.getTimePartFromString(sTime, 0);
                            int nMinutes = Utils.getTimePartFromString(sTime, 1);

                            if (nHours >= 0 && nMinutes >= 0) {
                                c.set(Calendar.HOUR_OF_DAY, nHours);
                                c.set(Calendar.MINUTE, nMinutes);
                            }
                        }
                    }

                    int nHours = c.get(Calendar.HOUR_OF_DAY);
                    int nMinutes = c.get(Calendar.MINUTE);

                    // A stepped spinner holds the step's index, as the dialog's constructor converts it
                    if (dialog instanceof XoneTimePickerDialog)
                        nMinutes = ((XoneTimePickerDialog) dialog).getPickerMinute(nMinutes);
                    ((TimePickerDialog) dialog).updateTime(nHours, nMinutes);
                    break;

                // The dialog for this id must be a ScriptProgressDialog, or the cast fails and
                // goes to handleError.
                case Utils.WAIT_PROGRESS_DIALOG_ID:
                    // Wait dialog
                    bIsWaitDialog = true;
                    vProgressDialog = (ScriptProgressDialog) dialog;
                    vProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    vProgressDialog.setProgress(nCurrentProgress);
                    vProgressDialog.setMessage("");
                    vProgressDialog.setTitle(null);
                    vProgressDialog.setCancelable(false);
                    break;
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Unchecked cast to the caller's type; a mismatched T fails with ClassCastException where the
     * caller uses the result.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ProgressDialog> T getProgressDialog() {
        return (T) vProgressDialog;
    }

    @Override
    public void setProgressDialog(ProgressDialog vProgressDialog) {
        this.vProgressDialog = vProgressDialog;
    }

    /**
     * Reuses the current dialog or creates one, resets it to 0 of 0 and shows it. It calls show
     * directly, so callers must be on the UI thread; resetProgressDialog posts instead.
     */
    public synchronized void showProgressDialog() {
        if (vProgressDialog == null) {
            vProgressDialog = ScriptProgressDialog.getNew(this);
        }

        vProgressDialog.setMax(0);
        vProgressDialog.setProgress(0);
        vProgressDialog.show();
    }

    /**
     * Example: setMaxWaitDialog(-1) stores 100, shows the dialog and sets its max to 100.
     */
    public void setMaxWaitDialog(int nMax) {
        if (nMax == WAIT_MAX_UNDEFINED) {
            nMax = 100;
        }

        nCurrentMax = nMax;

        showProgressDialog();

        if (vProgressDialog != null)
            vProgressDialog.setMax(nMax);
    }

    /**
     * The progress is saved even without a dialog, for onPrepareDialog. Progress equal to the max
     * dismisses the dialog, forgets it and clears the wait flag. Example: with max 50, a call with
     * progress 50 closes it; when no max was ever set, 100 is used.
     */
    public void updateWaitDialog(String sTitle, String sMessage, int nProgress) {
        nCurrentProgress = nProgress;

        if (vProgressDialog != null) {
            vProgressDialog.setTitle(sTitle);
            vProgressDialog.setMessage(sMessage);
            vProgressDialog.setProgress(nProgress);

            if (nCurrentMax == WAIT_MAX_UNDEFINED) {
                vProgressDialog.setMax(100);
                nCurrentMax = 100;
            } else {
                vProgressDialog.setMax(nCurrentMax);
            }

            if (nProgress == nCurrentMax) {
                bIsWaitDialog = false;
                vProgressDialog.dismiss();
                vProgressDialog = null;
            }
        }
    }

    public XoneDialogFragment getMessageBox() {
        return vCustomMessageBox;
    }

    /**
     * nAlreadyHidden is the view's current visibility; when it already equals the target (GONE for
     * hidden, VISIBLE otherwise) nothing happens. Both delays default to 600 when the attributes
     * are missing.
     */
    @Override
    public void AnimateProp(Context context, View elView, IXoneObject obj, String sFieldName, boolean hidden, int nAlreadyHidden) {
        if (((hidden) ? View.GONE : View.VISIBLE) == nAlreadyHidden) {
            return;
        }

        AnimateView(context, elView,
                SafeFieldPropertyValue(obj, sFieldName, "animation-in", null),
                SafeFieldPropertyValue(obj, sFieldName, "animation-out", null),
                hidden,
                nAlreadyHidden,
                NumberUtils.SafeToInt(SafeFieldPropertyValue(obj, sFieldName, "animation-in-delay"), 600),
                NumberUtils.SafeToInt(SafeFieldPropertyValue(obj, sFieldName, "animation-out-delay"), 600));
    }

    /**
     * A frame without any animation attribute changes visibility at once; otherwise it takes the
     * same animation path as properties, using the frame's attributes.
     */
    @Override
    public void AnimateFrame(Context context, final View elView, IXoneObject obj, String sFrameName, boolean hidden, int nAlreadyHidden) {
        int nVisibility = ((hidden) ? View.GONE : View.VISIBLE);

        if (nVisibility == nAlreadyHidden) {
            return;
        }

        String animIN = SafeFramePropertyValue(obj, sFrameName, "animation-in");
        String animOUT = SafeFramePropertyValue(obj, sFrameName, "animation-out");

        if (!hasAnimation(animIN) && !hasAnimation(animOUT)) {
            elView.setVisibility(nVisibility);
            return;
        }

        AnimateView(context, elView,
                animIN,
                animOUT,
                hidden,
                nAlreadyHidden,
                NumberUtils.SafeToInt(SafeFramePropertyValue(obj, sFrameName, "animation-in-delay"), 600),
                NumberUtils.SafeToInt(SafeFramePropertyValue(obj, sFrameName, "animation-out-delay"), 600));
    }

    private boolean hasAnimation(String animation) {
        return !TextUtils.isEmpty(animation);
    }

    /**
     * Showing with an in-animation makes the view visible first and then animates it in. Hiding
     * with an out-animation sets GONE only when the animation ends, so the view stays on screen
     * while it runs. Example: a visible view with only an in-animation is hidden at once.
     */
    @Override
    public void AnimateView(Context context, final View elView, String animIN, String animOUT, boolean hidden, int nAlreadyHidden, int inDelay, int outDelay) {
        int nVisibility = ((hidden) ? View.GONE : View.VISIBLE);

        if (nVisibility == nAlreadyHidden) {
            return;
        }

        if (hasAnimation(animIN) && nAlreadyHidden != View.VISIBLE) {
            elView.setVisibility(View.VISIBLE);
            elView.startAnimation(
                    TransitionManager.createAnimation(
                            context,
                            StringUtils.getString(animIN, "##LEFT_IN##"),
                            inDelay));
        } else if (hasAnimation(animOUT) && nAlreadyHidden != View.GONE) {
            Animation animation = TransitionManager.createAnimation(
                    context,
                    StringUtils.getString(animOUT, "##LEFT_OUT##"),
                    outDelay);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    elView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            elView.startAnimation(animation);
        } else {
            elView.setVisibility(nVisibility);
        }
    }

    /**
     * Returns the group of the first prop placed in the frame. With no such prop, it looks for a
     * frame node whose frame attribute is sFrameName and repeats with that node's name. Returns an
     * empty string when nothing matches or on any error.
     */
    public String getGroupFromFrame(IXoneObject dataObject, String sFrameName) {
        try {
            IXmlNode node = dataObject.getOwnerCollection().GetNode("prop", "frame", sFrameName);

            if (node != null) {
                return dataObject.FieldPropertyValue(node.getAttrValue("name"), "group");
            }

            node = dataObject.getOwnerCollection().GetNode("frame", "frame", sFrameName);

            if (node == null)
                return "";

            return getGroupFromFrame(dataObject, node.getAttrValue("name"));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Looks for the property, or the frame tagged ##FRAME## plus its name, inside each tab's
     * content, then selects the header tagged with that tab's group and shows its content. If no
     * tab holds the view, the group comes from the data definition and the header is selected only
     * when it exists.
     */
    public void EnsureVisible(IXoneObject dataObject, String sPropFrameName, String sType) throws Exception {
        ViewGroup vg = findView(R.id.tabcontent);

        String tag;

        if ("frame".equals(sType)) {
            tag = "##FRAME##" + sPropFrameName;
        } else {
            tag = sPropFrameName;
        }

        boolean bFound = false;

        for (int i = 0; i < vg.getChildCount(); i++) {
            View tb = vg.getChildAt(i);
            View view = tb.findViewWithTag(tag);

            if (view != null) {
                // Tab content views are tagged ##GROUP## followed by the group id; removing the
                // prefix gives the header's tag, for example '##GROUP##3' becomes '3'.
                String sGroup = ((String) tb.getTag()).replace("##GROUP##", "");

                View tabsContainer = findView(R.id.tabs_container_horizontal_scroll);
                EditTabHeaderItem tabHeaderItem = tabsContainer.findViewWithTag(sGroup);

                setTabSelected(tabHeaderItem);

                // The six-argument showTabContent is empty in this class, so its effect depends on
                // a subclass.
                showTabContent(false, null, -1, null, -1, tag);

                bFound = true;
                break;
            }
        }

        if (!bFound) {
            String sGroup;

            if ("frame".equals(sType))
                sGroup = getGroupFromFrame(dataObject, sPropFrameName);
            else
                sGroup = dataObject.FieldPropertyValue(tag, "group");

            if (TextUtils.isEmpty(sGroup))
                return;

            View tabsContainer = findView(R.id.tabs_container_horizontal_scroll);
            final EditTabHeaderItem tabHeaderItem = tabsContainer.findViewWithTag(sGroup);

            if (tabHeaderItem != null) {
                setTabSelected(tabHeaderItem);

                showTabContent(false, null, -1, null, -1, tag);
            }
        }
    }

    @Override
    public Integer getActivityID() {
        return nActivityId;
    }

    public void setXoneViewLayout(XoneViewLayoutV2 _XoneViewLayout) {
        this._XoneViewLayout = _XoneViewLayout;
    }

    public XoneViewLayoutV2 getXoneViewLayout() {
        return _XoneViewLayout;
    }

    /**
     * Removes only bitmap backgrounds, leaving colors and shapes, and lets edit content views
     * clear themselves.
     */
    private static void removeBitmapBackground(@NonNull View view) throws Exception {
        if ((view.getBackground() != null) && view.getBackground() instanceof BitmapDrawable) {
            view.setBackgroundDrawable(null);
        }

        if (view instanceof IEditBaseContent) {
            ((IEditBaseContent) view).cleanAll(false, true);
        }
    }



    /**
     * Each activity instance has its own cache. The first manager built for a name is reused by
     * that activity from then on, keeping the parameters of that first call. Keys are lowercased,
     * so "Foo" and "foo" share one entry.
     */



    public static void removeChilds(ViewGroup viewGroup) throws Exception {
        if (viewGroup!=null) {

            for (int i = 0; i< viewGroup.getChildCount(); i++) {

                View v = viewGroup.getChildAt(i);
                if (v instanceof ViewGroup)
                {
                    removeChilds((ViewGroup)v);
                }
                else
                {
                    removeBitmapBackground(v);
                }

            }

            if (!(viewGroup instanceof AdapterView)) {
                viewGroup.removeAllViews();
            }

            removeBitmapBackground(viewGroup);

        }
    }


    /**
     * Uses the setup-wizard security settings action only when a system setting of that name can
     * be read; SettingNotFoundException falls back to the standard security settings screen.
     */
    public void startGpsConfigActivity() {

        Intent gpsOptionsIntent = null;
        try {

            Settings.System.getInt(getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");

            String action;
            action = "android.settings.SECURITY_SETTINGS_SETUPWIZARD";

            gpsOptionsIntent = new Intent(action);

        }
        catch (Settings.SettingNotFoundException e){
            // Do Nothing.
        }


        if (gpsOptionsIntent==null)
            gpsOptionsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        startActivity(gpsOptionsIntent);
    }

    /**
     * Execute a service type node method based on a message
     */
    public void doExecuteNodeFromMessage(Message msg) {

        // Expects a Bundle with nodename. Parameters come either from a 'params' string array
        // listing keys, in that order, or from every other key in the bundle's own key order.
        // Example: nodename=save, params=['id','qty'], id=7, qty=2 runs node save with [7, 2].
        Bundle b =msg.getData();
        if (b == null) {
            return;
        }

        if (!b.containsKey("nodename")) {
            return;
        }

        String nodeName = b.getString("nodename");

        // Prepare Parameters, empty list
        ArrayList<Object> lstParams = new ArrayList<>();

        // Are there more arguments?
        if (b.keySet().size() > 1) {

            if (b.containsKey("params")) {
                // Arguments as a string array param with key "params"
                String[] sArgs = b.getStringArray("params");
                if (sArgs != null) {
                    for (String paramKey : sArgs) {
                        // Skip the nodename key
                        if (paramKey.equals("nodename"))
                            continue;
                        lstParams.add(b.get(paramKey));
                    }
                }
            } else {
                // Arguments with keyname as params
                for (String paramKey : b.keySet()) {

                    // Skip the nodename key
                    if (paramKey.equals("nodename")) {
                        continue;
                    }

                    lstParams.add(b.get(paramKey));
                }
            }
        }

        // No node, do nothing
        if (TextUtils.isEmpty(nodeName)) {
            // Parameters are collected before this check, but nothing runs for an empty node name.
            Utils.DebugLog("XoneAndroidFramework", "doExecuteNodeFromMessage(): No node to execute");
            return;
        }

        IXoneObject dataObject = getDataObject();
        if (dataObject == null) {
            throw new NullPointerException("Error in doExecuteNodeFromMessage(), data object is null");
        }

        // The node runs on its own thread, not on the serial executor that onchange commands use.
        final EditViewExecuteNodeThread thNodeExecuter = EditViewExecuteNode.getThread(this, dataObject, handler, nodeName, 0,
                false, lstParams.toArray(new Object [0]), null);
        thNodeExecuter.start();

    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Uses the screen's data object as the target.
     */
    @SuppressWarnings("unused")
    public void captureImage(String sPropName, String sPictureView) {
        IXoneObject ixoObj = getDataObject();


        captureImage(ixoObj, sPropName, sPictureView);

    }

    /**
     * Captures the whole content view, or the view tagged with sPictureView (or ##FRAME## plus
     * it), as a JPEG at quality 100 in the files area. Then stores its file name, or its Base64
     * contents with embed, in sPropName.
     */
    @SuppressWarnings("unused")
    public void captureImage(IXoneObject ixoObj, String sPropName, String sPictureView) {
        // Verify Parent Object, it should not go on
        if (ixoObj == null)
            throw new NullPointerException("Cannot obtain data object");

        View rootView = findView(android.R.id.content);
        View captureView;
        if (TextUtils.isEmpty(sPictureView)) {
            captureView = rootView;
        } else {
            captureView = rootView.findViewWithTag(sPictureView);
        }

        if (captureView == null) {
            captureView = rootView.findViewWithTag("##FRAME##" + sPictureView);
        }

        if (captureView == null) {
            if (TextUtils.isEmpty(sPictureView))
                throw new NullPointerException("Cannot obtain root view");
            throw new NullPointerException("Cannot obtain view " + sPictureView);
        }

        // The drawing cache state is restored in finally, so a view that was not using the cache
        // is left as it was.
        boolean drawingCacheEnabled = captureView.isDrawingCacheEnabled();
        try {
            if (!drawingCacheEnabled)
                captureView.setDrawingCacheEnabled(true);
            captureView.buildDrawingCache();

            String sFilename = "capture_" + UUID.randomUUID().toString() + ".jpg";
            // Make  the temp file
            File tempFile = new File(xoneApp.get().getFilesPath(sFilename));

            // Create directory, if applies
            File parentDirectory = tempFile.getParentFile();
            // The parent directory is created when needed; if that fails, IOException is reported
            // through ErrorsJobs and nothing is stored.
            if (parentDirectory != null && !parentDirectory.exists()) {
                if (!parentDirectory.mkdirs())
                    throw new IOException("captureImage(): Cannot create parent directory " + parentDirectory.getAbsolutePath());
            }

            FileOutputStream fout = null;
            Bitmap bmp = null;
            try {
                // Get the cached drawing
                bmp = captureView.getDrawingCache();

                fout = new FileOutputStream(tempFile);

                // Write data
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            } finally {
                // Recycle the drawing
                Utils.recycleBitmapSafely(bmp);
                Utils.closeSafely(fout);
            }

            boolean bEmbedAsBase64 = StringUtils.ParseBoolValue(ixoObj.FieldPropertyValue(sPropName, "embed"), false);

            String[] sValues = bEmbedAsBase64 ? new String[]{Base64.encodeFromFile(tempFile.getAbsolutePath())} : new String[]{tempFile.getName()};

            // Set the values
            ixoObj.SetPropertyValue(sPropName, sValues[0]);
        } catch (Exception ex) {
            ErrorsJobs.ErrorMessage(handler, "", ex, xoneApp.getAppData());
        } finally {
            if (!drawingCacheEnabled)
                captureView.setDrawingCacheEnabled(false);
        }
    }


    /**
     * Returns the first property, in collection order, whose barcode attribute is true; null when
     * there is none or on error.
     */
    public static String getPropertyWithBarcode(IXoneObject object) {
        try {
            for (int i = 0, size = object.getOwnerCollection().getPropertyCount(); i < size; i++) {
                String barcode = object.FieldPropertyValue(object.getOwnerCollection().PropertyName(i), "barcode");
                if (StringUtils.ParseBoolValue(barcode, false)) {
                    return object.getOwnerCollection().PropertyName(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a scanned value into the barcode property through a task and then refreshes that
     * property. With skip-if-running true, a scan that arrives while the previous update is
     * unfinished is dropped.
     */
    public void updateBarcodePropertySerialTask(String value) {
        Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask() invoked");
        if (TextUtils.isEmpty(value)) {
            Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), empty value passed to barcode property");
            return;
        }

        final IXoneObject dataObject = getDataObject();
        try {
            final String barcodeProperty = getPropertyWithBarcode(dataObject);
            if (TextUtils.isEmpty(barcodeProperty)) {
                Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), could not find barcode property. Is attribute barcode=\"true\" present on the collection?");
                return;
            }

            if (barcodeTask != null) {
                if (StringUtils.ParseBoolValue(SafeFieldPropertyValue(dataObject, barcodeProperty, "skip-if-running"), false) && !barcodeTask.isFinished()) {
                    Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), barcode property is currently being updated. Skipping.");
                    return;
                }
            }

            UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
                @Override
                public void update() {
                    // The value write runs directly inside the task's update step rather than on
                    // another new thread.
                    new UpdateDataObjectValueRunnable(XoneBaseActivity.this, dataObject, barcodeProperty, new String[]{value}, false).run();


                }

                @Override
                public void onSuccessfulUpdate() {
                    refresh(barcodeProperty);
                }

                @Override
                public void onError(Exception e) {
                    handleError(e);
                }
            };
            barcodeTask = new UpdateFieldAsyncTask(callback);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The serial executor applies barcode updates one at a time in arrival order.
                barcodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                barcodeTask.execute();
            }
            Utils.DebugLog("XoneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), updating barcode property");
        } catch (Exception e) {
            handleError(e);
        }

    }


    /**
     * Describes each script-callable method by name and parameters, keyed by lowercase name for
     * GetTypeInfo. The numbers are codes passed to AddParam. Invoke handles the same names, so a
     * method added to one must be added to the other.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

        XoneVBSTypeInfoHolder typeHolder = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("RefreshAll", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("bind", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        typeHolder.AddParam("EventName", 1, false);
        typeHolder.AddParam("FunctionName", 255, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("setFocus", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("pickFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("PropName", 1, false);
        typeHolder.AddParam("Extension", 1, false);
        typeHolder.AddParam("PictureOnly", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("InjectJavascript", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("WebPropName", 1, false);
        typeHolder.AddParam("Script", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);


        typeHolder = new XoneVBSTypeInfoHolder("RefreshContentRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("ContentPropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("RefreshContentSelectedRow", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("ContentPropName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("DrawMapRoute", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("sMapPropName", 1, false);
        typeHolder.AddParam("nDestinationLatitude", 5, false);
        typeHolder.AddParam("nDestinationLongitude", 5, false);
        typeHolder.AddParam("sSourceLatitude", 5, false);
        typeHolder.AddParam("sSourceLongitude", 5, false);
        typeHolder.AddParam("sMode", 1, true);
        typeHolder.AddParam("sStrokeColor", 1, true);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);


        typeHolder = new XoneVBSTypeInfoHolder("ShowGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        typeHolder.AddParam("InAnimation", 1, false);
        typeHolder.AddParam("InAnimationDuration", 2, false);
        typeHolder.AddParam("OutAnimation", 1, false);
        typeHolder.AddParam("OutAnimationDuration", 2, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("HideGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("ToggleGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("LockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("UnlockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("GroupId", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("GetCurrentOrientation", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("SetOrientation", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("Orientation", 1, true);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("RefreshValue", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("propertiesandframes", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("SetSelection", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("position", 2, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("SetBottomSheetState", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("state", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("Relayout", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("GetControl", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeHolder.AddParam("propertyName", 1, false);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        typeHolder = new XoneVBSTypeInfoHolder("Exit", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeHolder.getName().toLowerCase(Locale.US), typeHolder);

        return lstTypeInfoList;
    }

    @Override
    public IRuntimeScope getScope() {
        // Null until a data object is set; otherwise the scope of that object's owning
        // application.
        IXoneObject dataObject = getDataObject();
        return dataObject == null ? null : ((XoneApplication)dataObject.getOwnerApp()).getScope();
    }

    @Override
    public Object Invoke(String methodName, int iInvokeType, Object[] parameters) throws Exception {

        // Dispatches by the lowercase name to the matching script method. Unknown names throw a
        // script exception carrying the current code line.
        switch (methodName.toLowerCase(Locale.US)) {
            case "refresh": {
                return refresh(parameters);
            }
            case "refreshall": {
                return refreshAll(parameters);
            }
            case "bind": {
                return WrapBindFunction(parameters);
            }
            case "setfocus": {
                return setFocus(parameters);
            }
            case "pickfile": {
                return pickFile(parameters);
            }
            case "injectjavascript": {
                return injectJavascript(parameters);
            }
            case "refreshcontentrow": {
                return refreshContentRow(parameters);
            }
            case "refreshcontentselectedrow": {
                return refreshContentSelectedRow(parameters);
            }
            case "drawmaproute": {
                return drawMapRoute(parameters);
            }
            case "showgroup": {
                return showGroup(parameters);
            }
            case "hidegroup": {
                return hideGroup(parameters);
            }
            case "togglegroup": {
                return toggleGroup(parameters);
            }
            case "lockgroup": {
                return lockGroup(parameters);
            }
            case "unlockgroup": {
                return unlockGroup(parameters);
            }
            case "getcurrentorientation": {
                return getCurrentOrientation(parameters);
            }
            case "setorientation": {
                return setOrientation(parameters);
            }
            case "refreshvalue": {
                return refreshValue(parameters);
            }
            case "setselection": {
                return setSelection(parameters);
            }
            case "setbottomsheetstate": {
                return setBottomSheetState(parameters);
            }
            case "relayout": {
                return relayout();
            }
            case "getcontrol": {
                return getControl(parameters);
            }
            case "exit": {
                return exit();
            }
            default:
                throw new XoneScriptException("Function/Method/Property '" + methodName + "' not implemented.",
                        -1,
                        getScriptRuntime().getCurrentCodeLine());
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String methodname) {
        // Lookup ignores case; unknown names give null.
        String method = methodname.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(method)) {
            return lstTypeInfoList.get(method);
        }

        return null;

    }

    @Override
    public Object GetPropertyManager(String managerName, Object[] parameters) {

        // Names are lowercased with Locale.US. With no data object nothing is created or cached
        // and null is returned.
        if (lstPropManagers.containsKey(managerName.toLowerCase(Locale.US))) {
            return lstPropManagers.get(managerName.toLowerCase(Locale.US));
        }
        IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            return null;
        }

        XoneVBSPropertyManager propertyManager = new XoneVBSPropertyManager(managerName, this, (XoneApplication) dataObject.getOwnerApp(), GetTypeInfo(managerName));
        propertyManager.setParameters(parameters);
        lstPropManagers.put(managerName.toLowerCase(Locale.US), propertyManager);
        return propertyManager;

    }

    @ScriptAllowed
    public int refresh(Object... propertiesandframes) {
        // In FullAuto mode script refreshes do nothing; there the view model observer installed by
        // setDataObject refreshes fields through onChanged.
        if (xoneApp.get().getRefreshMode() == RefreshMode.FullAuto) return 0;

        if (propertiesandframes == null || propertiesandframes.length == 0) {
            Refresh((LinkedHashSet<String>) null);
            return 0;
        }
        // One argument is split on commas and several are taken one each, and quotes around each
        // name are stripped. Names are not trimmed. Example: refresh("'a',b") refreshes a and b.
        LinkedHashSet<String> lstProperties = new LinkedHashSet<>();
        if (propertiesandframes.length == 1) {
            String sProperties = StringUtils.SafeToString(propertiesandframes[0]);
            String[] sParamProperties = sProperties.split(",");
            for (String sParamProperty : sParamProperties) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(sParamProperty));
            }
        } else {
            for (Object sProperty : propertiesandframes) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(StringUtils.SafeToString(sProperty)));
            }
        }
        Refresh(lstProperties);
        return 0;
    }

    /**
     * Same parsing as refresh, but it also runs in FullAuto mode, and with names it first asks for
     * children to be refreshed too. With no names setRefreshChildren is not called.
     */
    @ScriptAllowed
    public int refreshAll(Object... propertiesandframes) {
        if (propertiesandframes == null || propertiesandframes.length == 0) {
            Refresh((LinkedHashSet<String>) null);
            return 0;
        }
        LinkedHashSet<String> lstProperties = new LinkedHashSet<>();
        if (propertiesandframes.length == 1) {
            String sProperties = StringUtils.SafeToString(propertiesandframes[0]);
            String[] sParamProperties = sProperties.split(",");
            for (String sParamProperty : sParamProperties) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(sParamProperty));
            }
        } else {
            for (Object sProperty : propertiesandframes) {
                lstProperties.add(XoneGlobalUI.cleanScriptStringValue(StringUtils.SafeToString(sProperty)));
            }
        }
        setRefreshChildren(true);
        Refresh(lstProperties);
        return 0;

    }


    /**
     * Private argument checks with fixed error codes; most script methods below use the Utils
     * versions instead.
     */
    private void CheckIncorrectParamCount(String methodName, Object[] Params, int iCount) {
        if (Params.length != iCount)
        {
            String sMsg = "Runtime Error. Incorrect number of parameters for '{0}'".replace("{0}", methodName);
            throw new XoneGenericException(-92119, sMsg);
        }
    }


    private void CheckNullParameters(String method, Object[] l) {
        if (l == null) {
            String err = "Runtime Error. Expected parameters for '{0}'".replace("{0}", method);
            throw new XoneGenericException(-92113, err);
        }
    }

    /**
     * Bind VBScript object to JavaScript
     */
    @SuppressWarnings("unused")
    private boolean WrapBindFunction(Object[] l) {
        // Reached through Invoke's 'bind'. It needs exactly three arguments, lowercases the event
        // name and forwards all three to the data object as a VBScript binding.
        CheckNullParameters("bind", l);
        CheckIncorrectParamCount("bind", l, 3);
        String sName = SafeToString(l[0], null);
        String sEventName = SafeToString(l[1], null).toLowerCase();
        String pScriptCode = SafeToString(l[2], null);
        bindVbscript(false, sName, sEventName, pScriptCode);
        return true;
    }

    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public void bind(Object... arguments) {
        // Script form that forwards every argument to the data object with bindCurrent false.
        bind(false, arguments);
    }

    @Override
    public final void bindVbscript(boolean bindCurrent, String objName, String eventName, String eventCode) {
        // The IBindable members here delegate to the data object and throw NullPointerException
        // before one is set.
        IBindable data = getDataObject();

        if (data == null) {
            throw new NullPointerException("Error in bindVbscript(), data object is null");
        }
        data.bindVbscript(bindCurrent, objName, eventName, eventCode);
    }

    @Override
    public final void bind(boolean bindCurrent, Object... args) {
        IBindable data = getDataObject();

        if (data == null) {
            throw new NullPointerException("Error in bind(), data object is null");
        }
        data.bind(bindCurrent, args);
    }

    @Override
    public final EventHolderList getEventCallback(String eventName, String propName) {
        IBindable data = getDataObject();

        if (data == null) {
            throw new NullPointerException("Error in getEventCallback(), data object is null");
        }

        return data.getEventCallback(eventName, propName);
    }

    @Override
    public final EventHolderList getEventCallback(String eventName) {
        IBindable data = getDataObject();

        if (data == null) {
            throw new NullPointerException("Error in getEventCallback(), data object is null");
        }
        return data.getEventCallback(eventName);
    }

    /**
     * Set focus on propName control
     *
     * @param args
     * @return true if success or false on error
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean setFocus(Object... args) {
        CheckNullParameters("setFocus", args);
        CheckIncorrectParamCount("setFocus", args, 1);

        // A non-String argument fails this cast with ClassCastException.
        String propName = (String) args[0];

        return setControlFocus(propName);
    }

    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int injectJavascript(Object... args) {

        Utils.CheckNullParameters("InjectJavascript", args);
        Utils.CheckIncorrectParamCount("InjectJavascript", args, 2);

        String sWebViewPropName = SafeToString(args[0]);
        String sScriptText = SafeToString(args[1]);

        if (TextUtils.isEmpty(sWebViewPropName)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("sWebViewPropName == null").toString());
        }
        if (TextUtils.isEmpty(sScriptText)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("sScriptText == null").toString());
        }
        // Finds the web view by tag under the content view and loads 'javascript:' plus the script
        // on the UI thread; the method returns before the script runs.
        View content = findView(android.R.id.content);
        XOneWebView vXoneWebView = (XOneWebView) content.findViewWithTag(sWebViewPropName);

        if (vXoneWebView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("cannot find webview in view hierarchy").toString());
        }
        final ExtendedWebView innerWebView = vXoneWebView.getInnerWebView();
        if (innerWebView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("InjectJavascript").append("(): ").append("Error, ").append("cannot find inner webview in view hierarchy").toString());
        }

        runOnUiThread(new Runnable() {
            public void run() {
                innerWebView.loadUrl("javascript:" + sScriptText);
            }
        });
        return 0;
    }


    /**
     * Refresh the currently selected row of a content
     *
     * @throws Exception
     */
    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int refreshContentSelectedRow(Object... args) throws Exception {
        Utils.CheckNullParameters("RefreshContentSelectedRow", args);
        Utils.CheckIncorrectParamCount("RefreshContentSelectedRow", args, 1);

        String contentPropName = SafeToString(args[0]);

        // The content view is resolved from the control tagged with the name through
        // getViewFirstTag. A view that is not a collection list is left alone and 0 is still
        // returned.
        View content = findView(android.R.id.content);
        View control = content.findViewWithTag(contentPropName);
        View contentView = Utils.getViewFirstTag(control, contentPropName);

        if (contentView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("RefreshContentSelectedRow").append("(): ").append("content == null").toString());
        }

        if (contentView instanceof ICollectionListView) {
            final ICollectionListView ContentPropView = (ICollectionListView) contentView;
            if (Utils.isUiThread()) {
                ContentPropView.refreshCurrentItem();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            ContentPropView.refreshCurrentItem();
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });
            }
        }
        return 0;
    }

    /**
     * Refresh nPos row
     *
     * @throws Exception
     */
    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int refreshContentRow(Object... args) throws Exception {
        Utils.CheckNullParameters("RefreshContentRow", args);
        Utils.CheckIncorrectParamCount("RefreshContentRow", args, 2);

        String contentName = SafeToString(args[0]);

        if (TextUtils.isEmpty(contentName))
            return -1;

        // Example: 'orders->total' refreshes a row in content 'orders'; the column part after '->'
        // is dropped. An empty name returns -1, and a name found on a view that is not a list does
        // nothing.
        if (contentName.indexOf("->") > 0) {  // Keep only the content name before "->"
            String[] conColumn = contentName.split("->");
            contentName = conColumn[0];
        }

        int nPos = NumberUtils.SafeToInt(args[1]);

        View content = findView(android.R.id.content);
        View oView = content.findViewWithTag(contentName);
        if (oView == null) {
            throw new NullPointerException(new StringBuilder()
                    .append("RefreshContentRow").append("(): ").append("Content not found on view hierarchy").toString());
        }
        if (oView instanceof ICollectionListView) {
            final ICollectionListView Cont = (ICollectionListView) oView;

            final int finalPos = nPos;

            if (Utils.isUiThread()) {
                Cont.refreshItem(finalPos);
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            Cont.refreshItem(finalPos);
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });
            }
        }
        return 0;
    }

    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int drawMapRoute(Object... args) throws IOException, JSONException {

        Utils.CheckNullParameters("DrawMapRoute", args);

        String sMapPropName = SafeToString(args[0]);
        if (TextUtils.isEmpty(sMapPropName)) {
            throw new IllegalArgumentException(new StringBuilder().append("DrawMapRoute").append("(): ").append("Empty map control name").toString());
        }

        // The first argument names the map control and every other argument goes unchanged to
        // drawRoute. A control that is not a map script object fails this cast.
        IMapScriptObject map = (IMapScriptObject) getControl(sMapPropName);
        if (map == null) {
            throw new NullPointerException("DrawMapRoute(): Cannot find map control " + sMapPropName);
        }

        map.drawRoute(Arrays.copyOfRange(args, 1, args.length));
        return 0;
    }

    /**
     * Open file dialog
     * @param args
     * @return
     * @throws IOException
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    @Override
    public int pickFile(Object... args) throws IOException {
        Utils.CheckNullParameters("PickFile", args);
        Utils.CheckIncorrectParamRange("PickFile", args, 1, 5);

        // A Rhino NativeObject argument opens the system document picker with object-style
        // options; positional arguments open the app's own file browser. The target is always this
        // screen's data object.
        pickFileDataObject = getDataObject();

        if (args[0] instanceof NativeObject) {
            doPickFileWithJavascriptObject("PickFile", (NativeObject) args[0]);
        } else {
            doPickFileWithMultipleParams(args);
        }
        return 0;
    }

    /**
     * Show a group by its id
     *
     * @param args args[0] group id
     * @throws Exception
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    @Override
    public int showGroup(Object... args) throws Exception {
        Utils.CheckNullParameters("ShowGroup", args);
        Utils.CheckIncorrectParamRange("ShowGroup", args, 1, 5);

        Object oSlot = args[0];

        // Script numbers arrive as Double, so the id is converted to int first: 3.0 becomes '3'
        // rather than '3.0'. The group methods below do the same.
        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);

        String sOutTransition = null;
        int nInTransitionDuration = 0;
        int nOutTransitionDuration = 0;
        String sInTransition = null;

        // Extra arguments are read from positions 1 to 4 in this order: sInTransition,
        // nInTransitionDuration, sOutTransition, nOutTransitionDuration.
        if (args.length > 1) {
            sInTransition = SafeToString(args[1]);
            if (args.length > 2)
                nInTransitionDuration = NumberUtils.SafeToInt(args[2]);
            if (args.length > 3)
                sOutTransition = SafeToString(args[3]);
            if (args.length > 4)
                nOutTransitionDuration = NumberUtils.SafeToInt(args[4]);
        }
        ShowTabById(sGroupId, sInTransition, nInTransitionDuration, sOutTransition, nOutTransitionDuration);
        return 0;
    }

    /**
     * Toggle group of fields
     *
     * @param args
     * @return
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int toggleGroup(Object... args) {
        Utils.CheckNullParameters("ToggleGroup", args);
        Utils.CheckIncorrectParamCount("ToggleGroup", args, 1);

        Object oSlot = args[0];
        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);

        // Opens or closes the drawer holding that group, depending on its state when the posted
        // toggle runs.
        toggleDrawerGroup(sGroupId);
        return 0;
    }

    /**
     * Hide group of fields
     * 
     * @param args
     * @return
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int hideGroup(Object... args) {
        Utils.CheckNullParameters("HideGroup", args);
        Utils.CheckIncorrectParamCount("HideGroup", args, 1);

        Object oSlot = args[0];
        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);

        hideDrawerGroup(sGroupId);

        return 0;
    }

    /**
     * @param args Varargs
     * @return int code
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int lockGroup(Object... args) {
        Utils.CheckNullParameters("LockGroup", args);
        Utils.CheckIncorrectParamRange("LockGroup", args, 1, 2);

        Object oSlot = args[0];

        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);
        // With one argument the lock follows the drawer's current state, as lockDrawerGroup
        // describes. A second argument forces locked closed for true and locked open for false.
        if (args.length == 1) {
            lockDrawerGroup(sGroupId, null);
        } else if (args.length == 2) {
            lockDrawerGroup(sGroupId, StringUtils.UnsafeParseBoolValue(args[1]));
        }

        return 0;
    }

    /**
     * @param args Varargs
     * @return int code
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public int unlockGroup(Object... args) {
        Utils.CheckNullParameters("UnlockGroup", args);
        Utils.CheckIncorrectParamCount("UnlockGroup", args, 1);

        Object oSlot = args[0];

        String sGroupId = SafeToString(oSlot instanceof Double ? NumberUtils.SafeToInt(oSlot) : oSlot);
        unlockDrawerGroup(sGroupId);

        return 0;
    }

    /**
     * @param args Varargs
     * @return "landscape" or "portrait"
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public String getCurrentOrientation(Object... args) {
        // Reads a boolean resource rather than the live configuration's orientation field; the
        // arguments are ignored.
        if (getResources().getBoolean(R.bool.is_landscape)) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

    /**
     * @param args Varargs
     * @return true if success; false if not
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean setOrientation(Object... args) {
        Utils.CheckIncorrectParamCount("SetOrientation", args, 1);

        int iOrientation;

        String sOrientation = SafeToString(args[0], null);

        // Accepts landscape, portrait, sensor or all, where sensor and all both follow the sensor.
        // Matching is case-sensitive, and any other text throws IllegalArgumentException.
        switch (sOrientation) {
            case "landscape":
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "portrait":
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "sensor":
            case "all":
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            default:
                throw new IllegalArgumentException("SetOrientation(): Unknown screen orientation " + sOrientation);
        }

        setRequestedOrientation(iOrientation);
        return true;
    }

    /**
     * Refresh control or given event value
     *
     * @param args from JS
     * @return int
     * @throws Exception
     */
    @SuppressWarnings({"unused"})
    @ScriptAllowed
    public int refreshValue(Object... args) throws Exception {
        Utils.CheckNullParameters("RefreshValue", args);

        // Same name parsing as refresh, without the FullAuto check. The names, or an empty set
        // when there are none, go to the subclass's refreshValueInternal.
        LinkedHashSet<String> fieldNames = new LinkedHashSet<>();
        if (args.length > 0) {
            if (args.length == 1) {
                String sCommaSepArguments = SafeToString(args[0]);
                String[] parsedCommaSepArgs = sCommaSepArguments.split(",");
                for (String sFieldName : parsedCommaSepArgs) {
                    fieldNames.add(cleanScriptStringValue(sFieldName));
                }
            } else {
                for (Object arg : args) {
                    fieldNames.add(cleanScriptStringValue(SafeToString(arg)));
                }
            }
        }
        refreshValueInternal(fieldNames);

        return 0;
    }

    @SuppressWarnings("unused")
    @ScriptAllowed
    //Set the edittext selection to the given position
    public int setSelection(Object... args){
        Utils.CheckNullParameters("SetSelection", args);
        Utils.CheckIncorrectParamCount("SetSelection", args, 2);

        String propName = SafeToString(args[0]);
        final int position = NumberUtils.SafeToInt(args[1]);

        View content = findView(android.R.id.content);
        View control = content.findViewWithTag(propName);
        if(control == null) {
            throw new NullPointerException("SetSelection(): Error, cannot find property "+propName+" in view hierarchy");
        }
        // The property's view must be an XOneEditText whose editable view is an EditText; the
        // cursor is then placed at the position on that view's UI thread.
        if(!(control instanceof XOneEditText)) {
            throw new NullPointerException("SetSelection(): Error, property "+propName+" view is not an XoneEditText");
        }
        final TextView vTextView = ((XOneEditText) control).getEditableFieldView();

        if(!(vTextView instanceof EditText)) {
            throw new NullPointerException("SetSelection(): Error, property "+propName+" inner view is not an EditText");
        }

        Utils.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                ((EditText)vTextView).setSelection(position);
                return;
            }
        }, vTextView);
        return 0;
    }

    /**
     * Set bottom sheet state
     * @param args from JS. Can be expanded, settling, dragging, hidden, collapsed
     * @return boolean
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public  boolean setBottomSheetState(Object... args){
        Utils.CheckNullParameters("SetBottomSheetState", args);
        Utils.CheckIncorrectParamCount("SetBottomSheetState", args, 2);

        String propName = SafeToString(args[0]);
        String state =  SafeToString(args[1]);
        if (TextUtils.isEmpty(propName)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("SetBottomSheetState").append("(): ").append("Empty property name").toString());
        }
        if (TextUtils.isEmpty(state)) {
            throw new IllegalArgumentException(new StringBuilder()
                    .append("SetBottomSheetState").append("(): ").append("No state set").toString());
        }
        // State names must match exactly, as resolveBottomSheetState requires.
        // BottomSheetBehavior.from throws when the control's layout params carry no
        // BottomSheetBehavior.
        int toState = resolveBottomSheetState(state);
        BottomSheetBehavior<? extends View> mBottomSheetBehavior = BottomSheetBehavior.from(findControlByName(propName));
        mBottomSheetBehavior.setState(toState);
        return true;
    }

    /**
     * @param state bottom sheet state name: collapsed, expanded, hidden, dragging or settling
     * @return the corresponding BottomSheetBehavior state
     */
    public static int resolveBottomSheetState(String state){
        switch(state){
            case "collapsed":
                return BottomSheetBehavior.STATE_COLLAPSED;
            case "expanded":
                return BottomSheetBehavior.STATE_EXPANDED;
            case "hidden":
                return BottomSheetBehavior.STATE_HIDDEN;
            case "dragging":
                return BottomSheetBehavior.STATE_DRAGGING;
            case "settling":
                return BottomSheetBehavior.STATE_SETTLING;
            default:
                throw new IllegalArgumentException("Invalid state "+state);
        }
    }

    /**
     * Returns a reference from a  control
     * @param args from JS
     * @return <T extends View>
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public <T extends View> T getControl(Object... args) {
        Utils.CheckNullParameters("GetControl", args);
        Utils.CheckIncorrectParamCount("GetControl", args, 1);

        String controlName = SafeToString(args[0]);
        if (TextUtils.isEmpty(controlName)) {
            throw new IllegalArgumentException(new StringBuilder().append("GetControl").append("(): ").append("Empty control name").toString());
        }
        // Frames win over properties of the same name, as in findControlByName.
        return findControlByName(controlName);
    }

    /**
     * Finishes activity
     * @return true for success
     */
    @SuppressWarnings("unused")
    @ScriptAllowed
    public boolean exit(){
        // Finishes without setting a result code; the last stored code, if any, stays.
        finish();
        return true;
    }

    /**
     * PickFile(<paramJSON>)
     *
     * @param functionName "pickfile" or other public function name
     * @param params NativeObject with params
     * @throws IOException
     */
    private void doPickFileWithJavascriptObject(String functionName, NativeObject params) throws IOException {
        // Options are checked in order. No types, or 'all' anywhere, opens any file. mimeTypes,
        // when given, limit the picker to those types and fileTypes are ignored. Otherwise, on API
        // 26 and later, fileTypes are turned into MIME types from their extensions, and older
        // versions get any file. Example: {targetProperty:'doc', mimeTypes:'application/pdf'}
        // limits the picker to PDFs.
        sPickFilePropName = RhinoUtils.SafeGetString(params, "targetProperty");
        String sFileTypes = RhinoUtils.SafeGetString(params, "fileTypes", "");
        String sMimeTypes = RhinoUtils.SafeGetString(params, "mimeTypes", "");

        if (TextUtils.isEmpty(sPickFilePropName)) {
            throw new IllegalArgumentException(functionName + "(): Empty targetProperty parameter");
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        if (TextUtils.isEmpty(sFileTypes) && TextUtils.isEmpty(sMimeTypes)) {
            launchAndroidPickFile(intent);
            return;
        }

        // 'all' is matched as a substring, so any list containing it opens every file.
        if (sFileTypes.contains("all") || sMimeTypes.contains("all")) {
            launchAndroidPickFile(intent);
            return;
        }

        if (!TextUtils.isEmpty(sMimeTypes)) {
            addExtraMimeTypes(intent, sMimeTypes);
            launchAndroidPickFile(intent);
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            launchAndroidPickFile(intent);
            return;
        }

        if (TextUtils.isEmpty(sFileTypes)) {
            launchAndroidPickFile(intent);
            return;
        }

        String[] arrayFileTypes = sFileTypes.split(",");
        if (arrayFileTypes.length <= 0) {
            launchAndroidPickFile(intent);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ArrayList<String> mimeTypes = new ArrayList<>();
            for (String fileType : arrayFileTypes) {
                if (TextUtils.isEmpty(fileType)) {
                    continue;
                }
                fileType = fileType.trim();
                // Each extension is mapped to a MIME type by probing the name 'test.' plus the
                // extension.
                mimeTypes.add(Files.probeContentType(Paths.get(new File("test." + fileType).getPath())));
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        }
        launchAndroidPickFile(intent);
    }

    private void launchAndroidPickFile(Intent intent) {
        // The result arrives in onActivityResult under the manual pick request code, the same one
        // the file browser route uses.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_a_file)), Utils.ACTIVITY_PICK_FILE_MANUALLY);
    }

    private void addExtraMimeTypes(Intent intent, String sMimeTypeList) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return;
        }
        ArrayList<String> mimeTypes = new ArrayList<>();
        for (String sMimeType : sMimeTypeList.split(",")) {
            if (!TextUtils.isEmpty(sMimeType)) {
                mimeTypes.add(sMimeType.trim());
            }
        }
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
    }

    /**
     * PickFile(sPickFilePropName, sFilter, bPictureOnly, sInitPath, iFlags)
     *
     * @param args (Object List)
     */
    private void doPickFileWithMultipleParams(Object[] args) {

        // Positional form: property, extension filter, picture-only flag, initial path (resolved
        // against the app path) and flags. With an initial path but no app data it returns without
        // launching anything.
        sPickFilePropName = SafeToString(args[0]);
        String filter = args.length > 1 ? SafeToString(args[1]) : null;

        boolean bPictureOnlyFilter = args.length > 2 ? StringUtils.ParseBoolValue(SafeToString(args[2]), false) : false;

        String sInitPath = args.length > 3 ? SafeToString(args[3], "") : "";
        if (!TextUtils.isEmpty(sInitPath)) {
            IXoneApp AppData = xoneApp.getAppData();
            if (AppData == null) {
                return;
            }
            sInitPath = Utils.getAbsolutePath(AppData.getApplicationName(), AppData.getAppPath(), sInitPath, false);
        }

        int iFlags = args.length > 4 ? NumberUtils.SafeToInt(args[4], 0) : 0;

        // The browser activity class is chosen by the current orientation: portrait, landscape, or
        // the free variant for any other value.
        int orientation = getOrientation();
        Intent intent = new Intent();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            intent.setClass(xoneApp.getContext(), XoneFileBrowserPortrait.class);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            intent.setClass(xoneApp.getContext(), XoneFileBrowserLandscape.class);
        } else {
            intent.setClass(xoneApp.getContext(), XoneFileBrowser.class);
        }
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("extensions", filter);
        intent.putExtra("pictureonly", bPictureOnlyFilter);
        intent.putExtra("path", sInitPath);
        intent.putExtra("flags", iFlags);

        startActivityForResult(intent, Utils.ACTIVITY_PICK_FILE_MANUALLY);
    }

    /**
     * Removes one pair of matching outer quotes. Example: 'abc' in single quotes becomes abc and
     * "x" in double quotes becomes x; a value that opens with one kind of quote and closes with
     * the other is unchanged.
     */
    public static String cleanScriptStringValue(String scriptStringValue) {
        if (TextUtils.isEmpty(scriptStringValue)) {
            return scriptStringValue;
        }

        if ((scriptStringValue.startsWith("\"") && scriptStringValue.endsWith("\""))
                || (scriptStringValue.startsWith("'") && scriptStringValue.endsWith("'"))) {
            return scriptStringValue.substring(1, scriptStringValue.length() - 1);
        }
        return scriptStringValue;
    }

    /**
     * Opens the first EditGroupView child with this group id on the UI thread; an unknown id does
     * nothing.
     */
    public void openDrawerGroup(final String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childCount = vDrawerLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView &&
                    groupId.equals(((EditGroupView) vChild).getGroupId())
            ) {
                Utils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vDrawerLayout.openDrawer(vChild);
                    }
                }, vDrawerLayout);
                break;
            }
        }
    }

	/**
	 * A null parent gives null instead of throwing.
	 */
	public <T extends View> T findView (View view, int resId) {
		if (view == null)
			return null;

		return view.findViewById (resId);
	}

	public <T extends View> T  findView (int resId) {
		return this.findViewById (resId);
	}

	@Override
	public <T extends View> T findControlByName (String sName) {
		// Searches under the content view and tries the frame tag first. Example: 'header' returns
		// the view tagged ##FRAME##header when there is one, else the view tagged header, or null
		// when neither exists.
		View view = findView (android.R.id.content);

		if (view == null)
			throw new NullPointerException ("Error, no main view found for this activity");

		T vFrame = view.findViewWithTag ("##FRAME##" + sName);

		if (vFrame != null)
			return vFrame;

		return view.findViewWithTag (sName);
	}

	public void hideDrawerGroup (String sId) {
		final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
		int children = vDrawerLayout.getChildCount();
		for (int idx = 0; idx < children; idx++) {
			final View vChild = vDrawerLayout.getChildAt(idx);

			if (!(vChild instanceof EditGroupView)) {
				continue;
			}

			// Only the first drawer with a matching group id is closed; the loop stops there.
			if (sId.equals(((EditGroupView)vChild).getGroupId())) {
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						vDrawerLayout.closeDrawer(vChild);
					}
				}, vDrawerLayout);

				break;
			}
  		}
	}

	public void toggleDrawerGroup (String sId) {
		final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
		int children = vDrawerLayout.getChildCount();
		for (int idx = 0; idx < children; idx++) {
			final View vChild = vDrawerLayout.getChildAt(idx);

			if (!(vChild instanceof EditGroupView)) {
				continue;
			}

			if (sId.equals(((EditGroupView)vChild).getGroupId())) {
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The open state is checked inside the posted runnable, so it reflects the
						// drawer at the moment the toggle actually runs.
						if (vDrawerLayout.isDrawerOpen(vChild)) {
							vDrawerLayout.closeDrawer(vChild);
						}
						else {
							vDrawerLayout.openDrawer(vChild);
						}
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	public void lockDrawerGroup (String sId, Boolean bLock) {
		final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
		int children = vDrawerLayout.getChildCount();
		for (int idx = 0; idx < children; idx++) {
			final View vChild = vDrawerLayout.getChildAt(idx);

			if (!(vChild instanceof EditGroupView)) {
				continue;
			}

			if (sId.equals(((EditGroupView)vChild).getGroupId())) {
				// With a null bLock, a closed drawer is locked closed and an open one locked open;
				// true always locks closed and false locks open. The mode is worked out before
				// posting, from the state at call time.
				final int nMode = (bLock == null ? !vDrawerLayout.isDrawerOpen(vChild) : bLock) ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_LOCKED_OPEN;
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						vDrawerLayout.setDrawerLockMode(nMode, vChild);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}

	public void unlockDrawerGroup (String sId) {
		final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
		int children = vDrawerLayout.getChildCount();
		for (int idx = 0; idx < children; idx++) {
			final View vChild = vDrawerLayout.getChildAt(idx);

			if (!(vChild instanceof EditGroupView)) {
				continue;
			}

			if (sId.equals(((EditGroupView)vChild).getGroupId())) {
				Utils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						vDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, vChild);
					}
				}, vDrawerLayout);

				break;
			}
		}
	}


	private static IntentFilter createIntentFilter() {
		IntentFilter vResult = new IntentFilter ();
		vResult.addAction ("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
		return vResult;
	}



	private android.widget.SimpleAdapter getSimpleAdapter (ArrayList<HashMap<String, Object>> aLstEntries) {
		// The adapter class depends on the app's target SDK; both show the 'title' key in the
		// simple list item layout.
		if (Utils.getTargetSdkVersion(this) >= 26) {
			return new HackedSimpleAdapter(this, aLstEntries, R.layout.simple_list_item_1,
					new String[] {"title"}, new int[] {android.R.id.text1});
		}

		return new android.widget.SimpleAdapter (this, aLstEntries, R.layout.simple_list_item_1,
				new String[] {"title"}, new int[] {android.R.id.text1});
	}

	public void setDataObject(IXoneObject dataObject) {
		this.dataObject = dataObject;

		RefreshMode vRefreshMode = xoneApp.get().getRefreshMode();
		// In Auto and FullAuto modes a runtime data object gets this activity's view model, and
		// the activity observes its live data, so each change reaches onChanged. LiveData.observe
		// must run on the main thread, hence the posted runnable from other threads.
		if (vRefreshMode == RefreshMode.Auto || vRefreshMode == RefreshMode.FullAuto) {
			if (dataObject instanceof XoneDataObject) {
				XOneViewModel model = ViewModelProviders.of(this).get(XOneViewModel.class);
				((XoneDataObject)dataObject).setViewModel(model);
				if (Utils.isUiThread()) {
					model.getLiveData().observe(this, this);
				}
				else {
					runOnUiThread(new LiveDataObserveRunnable(this, model));
				}
			}
		}
	}

	@Override
	@ScriptAllowed
	public IXoneObject getDataObject() {
		return dataObject;
	}

	@Override
	public IXoneCollection getDataCollection() {
		return dataCollection;
	}

	@Override
	@Deprecated
	public IXoneObject getCurrentXoneObject() {
		return this.getDataObject();
	}

	public void setMessageSound (String sMessageBoxSound) {
		this.sMessageBoxSound = sMessageBoxSound;
	}

	public void setMessageVibrate(String sMessageBoxVibrate) {
		this.sMessageBoxVibrate = sMessageBoxVibrate;
	}

	public void setMessageRepeat(int nMessageBoxRepeat) {
		this.nMessageBoxRepeat = nMessageBoxRepeat;
	}

	public void setMessageOptions(int nMessageBoxOptions) {
		this.nMessageBoxOptions = nMessageBoxOptions;
	}


	@Override
	public final void addLifecycleListener(IActivityLifecycleListener lifecycleListener) {
		// Null and duplicate listeners are ignored; the list is created on first use.
		if (lifecycleListener == null)
			return;

		if (lstActivityLifecycleListeners == null) {
			lstActivityLifecycleListeners = new ArrayList<> ();
		}
		else {
			if (lstActivityLifecycleListeners.contains(lifecycleListener)) {
				return;
			}
		}

		lstActivityLifecycleListeners.add (lifecycleListener);
	}

	@Override
	public final void removeLifecycleListener(IActivityLifecycleListener lifecycleListener) {
		if (lifecycleListener == null)
			return;

		if (lstActivityLifecycleListeners != null) {
			lstActivityLifecycleListeners.remove (lifecycleListener);
		}
	}

	public int getOrientation ()
	{
		return getResources ().getConfiguration ().orientation;
	}

	@SuppressWarnings({"unused"})
	public static IXoneCollection SafeGetCollection(String sCollection) {
		// Null when there is no app data or the lookup throws.
		IXoneApp vXoneApp = xoneApp.getAppData();
		if (vXoneApp == null)
			return null;

		try {
			return vXoneApp.GetCollection(sCollection);
		}
		catch (Exception e) {
			//ignored exception
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings({"unused"})
	public static String SafeCollPropertyValue (IXoneCollection dataCollection, String sPropName) {
		return SafeCollPropertyValue(dataCollection, sPropName, "");
	}

	@SuppressWarnings({"unused"})
	public static String SafeCollPropertyValue (IXoneCollection dataCollection, String sPropName, String sDefaultValue)
	{
		// A null collection, an empty value or an exception gives the default; the two-argument
		// form defaults to an empty string.
		if (dataCollection == null)
			return sDefaultValue;

		try {
			String sValue = dataCollection.CollPropertyValue(sPropName);

			if (TextUtils.isEmpty(sValue))
				return sDefaultValue;

			return sValue;
		}
		catch (Exception e) {
			//ignored exception
			e.printStackTrace();
			return sDefaultValue;
		}
	}

	@SuppressWarnings({"unused"})
	public static String SafeGroupPropertyValue (IXoneCollection dataCollection, String sGroupName, String sPropName, String sDefaultValue)
	{
		if (dataCollection == null)
			return sDefaultValue;

		try {
			String sValue = dataCollection.GroupPropertyValue(sGroupName, sPropName);

			if (TextUtils.isEmpty(sValue))
				return sDefaultValue;

			return sValue;
		}
		catch (Exception e) {
			//ignored exception
			e.printStackTrace();
			return sDefaultValue;
		}
	}

	@SuppressWarnings({"unused"})
	public static String SafeFieldPropertyValue (IXoneObject dataObject, String sFieldName, String sPropName) {
		return SafeFieldPropertyValue(dataObject, sFieldName, sPropName, "");
	}

	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public static String SafeFieldPropertyValue (IXoneObject dataObject, String sFieldName, String sPropName, String sDefaultValue)
	{
		// A null object, an empty field name, an empty value or any exception gives the default;
		// the three-argument form defaults to an empty string.
		if (dataObject == null)
			return sDefaultValue;

		if (TextUtils.isEmpty(sFieldName))
			return sDefaultValue;

		try {
			String sValue = dataObject.FieldPropertyValue(sFieldName, sPropName);

			if (TextUtils.isEmpty(sValue))
				return sDefaultValue;

			return sValue;
		}
		catch (Exception e) {
			//ignored exception
			return sDefaultValue;
		}
	}

	@SuppressWarnings({"unused"})
	public static String SafeFramePropertyValue (IXoneObject dataObject, String sNodeId, String sPropName) {
		return SafeFramePropertyValue(dataObject, sNodeId, sPropName, null);
	}

	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public static String SafeFramePropertyValue (IXoneObject dataObject, String sNodeId, String sPropName, String sDefaultValue)
	{
		// Reads a frame node's attribute; the three-argument form defaults to null, and errors and
		// empty values also give the default.
		if (dataObject == null)
			return sDefaultValue;

		try {
			String sValue = dataObject.NodePropertyValue("frame", sNodeId, sPropName);

			if (TextUtils.isEmpty(sValue))
				return sDefaultValue;

			return sValue;
		}
		catch (Exception e) {
			//ignored exception
			return sDefaultValue;
		}
	}

	private IScriptRuntime getScriptRuntime ()
	{
	// Relies on the app data object being the script runtime; anything else fails this cast.
	return (IScriptRuntime) getAppData ();
	}

	@SuppressWarnings({"unused", "WeakerAccess"})
	public static void SafeDismissDialog(Dialog someDialog) {
		// Dismisses only a showing dialog and ignores errors, such as a window that is already
		// gone.
		if (someDialog == null)
			return;

		try {
			if (someDialog.isShowing()) {
				someDialog.dismiss();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			//ignored exception
		}
	}

	private void SafeUnregisterReceiver (BroadcastReceiver receiver)
	{
		if (receiver == null)
			return;

		LocalBroadcastManager vLocalBroadcastMgr = LocalBroadcastManager.getInstance (this);

		try	{
			vLocalBroadcastMgr.unregisterReceiver (receiver);
		}
		catch (IllegalArgumentException e)	{
			//Ignoramos la excepcion de 'Receiver not registered'
		}
	}

	public static Intent getTargetEditView (IXoneCollection oCollection)
	{
		// The edit activity class is chosen by the collection's screen-orientation, defaulting to
		// the app setting: 'portrait' and 'landscape' get the fixed variants and any other value
		// the free one. bgcolor and window-keyboard-behaviour travel as extras.
		String sBgColor = SafeCollPropertyValue (oCollection, "bgcolor");
		String sTargetScreenOrientation = SafeCollPropertyValue (oCollection, "screen-orientation", xoneApp.get ().getScreenOrientation ());
		String sWindowReSizeMode = SafeCollPropertyValue(oCollection, "window-keyboard-behaviour", "");


		Intent vIntent;
		xoneApp app = xoneApp.get ();

		if (sTargetScreenOrientation.compareTo("portrait") == 0)
			vIntent = new Intent (app, EditViewHyperPortrait.class);
		else if (sTargetScreenOrientation.compareTo("landscape") == 0)
			vIntent = new Intent (app, EditViewHyperLandscape.class);
		else
			vIntent = new Intent (app, EditViewHyper.class);

		vIntent.putExtra("window-keyboard-behaviour", sWindowReSizeMode);
		vIntent.putExtra("bgcolor", sBgColor);

		return vIntent;
	}

	public static Intent getTargetMainListCollection (IXoneCollection oCollection)
	{
		// Same orientation rule for the list activity, read from the collection.
		return getTargetMainListCollection (
			SafeCollPropertyValue (oCollection, "screen-orientation", xoneApp.get ().getScreenOrientation ()));
	}

	public static Intent getTargetMainListCollection (String sTargetScreenOrientation)
	{
		Intent vIntent;
		xoneApp app = xoneApp.get ();

		if (sTargetScreenOrientation.compareTo("portrait") == 0)
			vIntent = new Intent (app, MainListCollectionActivityPortrait.class);
		else if (sTargetScreenOrientation.compareTo("landscape") == 0)
			vIntent = new Intent (app, MainListCollectionActivityLandscape.class);
		else
			vIntent = new Intent (app, MainListCollectionActivity.class);


		return vIntent;
	}

	public void handleSpecialExceptions(Throwable e, String commandName, Uri uri) {
		// Never returns normally. On API 29 and later a RecoverableSecurityException is wrapped
		// with the command name and Uri attached; anything else is rethrown unchecked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
			Intent data = new Intent();
			IntentUtils.SafePutString(data, "command", commandName);
			IntentUtils.SafePutParcelable(data, "uri", uri);
			throw new CustomRecoverableSecurityException((RecoverableSecurityException) e, data);
		}

		throw ExceptionUtils.throwUnchecked(e);
	}

	@Override
	public void handleError(Throwable ex) {
		// Checks in order. A wrapped recoverable security exception launches the system's user
		// action. A layout error during hot swap is dropped. App error markers go to
		// handleAppDataError. A destroyed activity sends a bug report instead of a dialog. No new
		// dialog is shown while an error dialog is already visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ex instanceof CustomRecoverableSecurityException) {
			try {
				CustomRecoverableSecurityException exception = (CustomRecoverableSecurityException) ex;
				startIntentSenderForResult(exception.getWrappedException().getUserAction().getActionIntent().getIntentSender(), 8008,
						exception.getData(), 0, 0, 0, null);
				return;
			} catch (IntentSender.SendIntentException sendEx) {
				// If sending the intent fails, handling falls through to the normal dialog path.
				sendEx.printStackTrace();
			}
		}

		if (ex instanceof LayoutException && xoneApp.get().isHotswappingCode()) {
			return;
		}
		else if (handleAppDataError(ex)) {
			return;
		}

		ex.printStackTrace();

		if (isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
			new SendBugReportTask(getApplicationContext(), ex).execute();
			return;
		}

		if (vErrorDialog != null && vErrorDialog.isShowing()) {
			return;
		}

		// Dialogs are built on the UI thread. The posted path checks for destruction again, since
		// the activity may be gone by the time it runs.
		if (Utils.isUiThread()) {
			try {
				vErrorDialog = getErrorDialog(ex);
				vErrorDialog.show();

				TextView textView = vErrorDialog.findViewById(android.R.id.message);
				if (textView != null)
					textView.setTypeface(getDefaultTypeface());
			} catch (Exception exSend) {
				// If even the dialog fails, the original error is sent as a bug report in the
				// background.
				exSend.printStackTrace();
				new SendBugReportTask(getApplicationContext(), ex).execute();
			}
		}
		else {
			runOnUiThread (new Runnable () {
				@Override
				public void run()
				{
					try {
						if (isDestroyedCompat()) {
							Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
							return;
						}

						vErrorDialog = getErrorDialog(ex);
						vErrorDialog.show();

						TextView textView = vErrorDialog.findViewById(android.R.id.message);
						if (textView != null)
							textView.setTypeface(getDefaultTypeface());
					} catch (Exception exSend) {
						exSend.printStackTrace();
						new SendBugReportTask(getApplicationContext(), ex).execute();
					}
				}
			});
		}
	}

	/**
	 * Posted from setDataObject when it runs off the UI thread. It holds the activity weakly and
	 * skips observing when the activity has been collected or destroyed by the time it runs.
	 */
	private static class LiveDataObserveRunnable implements Runnable {
		private final WeakReference<XoneBaseActivity> weakReferenceActivity;
		private final XOneViewModel viewModel;

		public LiveDataObserveRunnable(XoneBaseActivity activity, XOneViewModel viewModel) {
			this.weakReferenceActivity = new WeakReference<> (activity);
			this.viewModel = viewModel;
		}

		@Override
		public void run() {
			XoneBaseActivity xoneActivity = weakReferenceActivity.get();
			if (xoneActivity != null) {
				if (!xoneActivity.isDestroyedCompat()) {
					viewModel.getLiveData().observe(xoneActivity, xoneActivity);
				}
			}
		}
	}

	@Override
	public void onChanged(DataObjectHolder dataObjectHolder) {
		// Each live data change refreshes only the field named in the holder; a null holder is
		// ignored.
		if (dataObjectHolder == null)
			return;

		try {
			HashSet<String> updatedFields = new HashSet<> ();
			updatedFields.add(dataObjectHolder.getFieldName());
			Refresh(updatedFields);
		} catch (Exception e) {
			handleError (e);
		}
	}

	/**
	 * Unlike the Throwable variant, this does not check for an error dialog already showing; each
	 * call builds a new dialog and stores it in vErrorDialog.
	 */
	@Override
	public void handleError (CharSequence sMessage) {
		if (isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialog(sMessage);
			vErrorDialog.show();

			TextView textView = vErrorDialog.findViewById(android.R.id.message);
			if (textView != null)
				textView.setTypeface(getDefaultTypeface());
		}
		else {
			runOnUiThread (new Runnable () {
				@Override
				public void run()
				{
					vErrorDialog = getErrorDialog(sMessage);
					vErrorDialog.show();

					TextView textView = vErrorDialog.findViewById(android.R.id.message);
					if (textView != null)
						textView.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	/**
	 * Shows the error with the caller's OK listener; the permission flows use it to act when the
	 * dialog is dismissed.
	 */
	@Override
	public void handleError (final Throwable ex, final DialogInterface.OnClickListener onClickListener) {
		ex.printStackTrace();

		if (isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialogBuilder(this, ex, null, onClickListener).create ();
			vErrorDialog.show();

			TextView textView = vErrorDialog.findViewById(android.R.id.message);
			if (textView != null)
				textView.setTypeface(getDefaultTypeface());
		}
		else {
			runOnUiThread (new Runnable () {
				@Override
				public void run()
				{
					vErrorDialog = getErrorDialogBuilder(XoneBaseActivity.this, ex, null, onClickListener).create ();
					vErrorDialog.show();

					TextView textView = vErrorDialog.findViewById(android.R.id.message);

					if (textView != null)
						textView.setTypeface(getDefaultTypeface());
				}
			});
		}
	}

	@Override
	public void handleError (final CharSequence sMessage, final DialogInterface.OnClickListener onClickListener) {
		if (isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {
			vErrorDialog = getErrorDialogBuilder (this, null, sMessage, onClickListener).create ();
			vErrorDialog.show();
		}
		else {
			runOnUiThread (new Runnable () {
				@Override
				public void run()
				{
					vErrorDialog = getErrorDialogBuilder (XoneBaseActivity.this, null, sMessage, onClickListener).create ();
					vErrorDialog.show();
				}
			});
		}
	}

	private AlertDialog getErrorDialog (Throwable ex) {
		return getErrorDialog(this, ex, null);
	}

	private AlertDialog getErrorDialog (CharSequence sMessage) {
		return getErrorDialog(this, null, sMessage);
	}

	private AlertDialog getErrorDialog (Throwable ex, CharSequence sMessage) {
		return getErrorDialog(this, ex, sMessage);
	}

	public static AlertDialog getErrorDialog (final Activity parentActivity, Throwable ex, CharSequence sMessage) {
		// The owner activity is set on the built dialog before it is returned.
		AlertDialog vResult = getErrorDialogBuilder (parentActivity, ex, sMessage, null).create ();
		vResult.setOwnerActivity (parentActivity);

		return vResult;
	}















	/**
	 * Chooses the text, icon and bug-report button by kind of error. Script, plugin,
	 * fail-with-message, validation and permission errors show their own message with no report
	 * button. VBScript errors get a formatted message and a report button. Generic errors with a
	 * known code show their message only. All other errors show a generic text in release builds
	 * and details in debuggable ones, and offer a report with the stack trace.
	 */
	public static AlertDialog.Builder getErrorDialogBuilder(final Activity activity, Throwable throwable,
															CharSequence sMessage,
															final DialogInterface.OnClickListener clickListener) {
		final AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(activity);
		boolean bOfferBugReport = false;
		String sStackTrace = null;

		if (throwable instanceof JavaScriptException ||
				throwable instanceof PluginNotInstalledException ||
				throwable instanceof XoneFailWithMessageException ||
				throwable instanceof XoneValidationException ||
				throwable instanceof PermissionsException) {
			if (TextUtils.isEmpty(sMessage)) {
				sMessage = throwable.getMessage();
			}

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error);
			// Permission errors cannot be dismissed with back, so their OK listener always runs.
			if (throwable instanceof PermissionsException) {
				builder.setCancelable(false);
			}
		} else if (throwable instanceof XoneScriptException) {
			sMessage = getVbscriptErrorMessage((XoneScriptException) throwable);
			sStackTrace = Utils.getThrowableStackTrace(throwable);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error);
			bOfferBugReport = true;
		} else if (throwable instanceof XoneGenericException) {
			final XoneGenericException xoneGenericException = (XoneGenericException) throwable;
			// Known error codes don't require to send any information
			if (ErrorsJobs.isKnownErrorCode(xoneGenericException.getCode())) {
				if (TextUtils.isEmpty(sMessage)) {
					sMessage = xoneGenericException.getMessage();
				}
				if (TextUtils.isEmpty(sMessage)) {
					sMessage = Utils.getThrowableMessage(throwable);
				}
			} else {
				// But in other way, fill in required data in order to send bug report with all relevant information
				if (!Utils.isDebuggable(getApp())) {
					sMessage = getApp().getText(R.string.generic_error);
				} else {
					if (TextUtils.isEmpty(sMessage)) {
						sMessage = Utils.getThrowableMessage(throwable);
					}
				}
				sStackTrace = Utils.getThrowableStackTrace(throwable);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error);
				bOfferBugReport = true;
			}
		} else {
			if (throwable != null) {
				if (!Utils.isDebuggable(getApp())) {
					sMessage = getApp().getText(R.string.generic_error);
				} else {
					if (TextUtils.isEmpty(sMessage)) {
						if (throwable instanceof LayoutException) {
							sMessage = throwable.getMessage();
							if (TextUtils.isEmpty(sMessage)) {
								sMessage = "No details available";
							}
						} else {
							sMessage = Utils.getThrowableMessage(throwable);
						}
					}
				}
				sStackTrace = Utils.getThrowableStackTrace(throwable);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error);
				bOfferBugReport = true;
			} else {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error);
				bOfferBugReport = true;
			}
		}

		// An empty message at this point falls back to the generic error text.
		if (TextUtils.isEmpty(sMessage)) {
			sMessage = getApp().getText(R.string.generic_error);
		}

		builder.setMessage(sMessage);
		builder.setPositiveButton(R.string.aceptar,
				clickListener == null ? new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				} : clickListener);
		// The report button receives the final message and, when one was taken, the stack trace.
		if (bOfferBugReport) {
			builder.setNeutralButton(R.string.send_bug_report,
					new SendBugReportListener(activity, sMessage, sStackTrace));
		}

		return builder;
	}

	/**
	 * Debuggable builds show 'VBScript runtime exception.' followed by the message; release builds
	 * show only the generic text.
	 */
	private static CharSequence getVbscriptErrorMessage(final XoneScriptException scriptException) {
		final StringBuilder outputBuilder = new StringBuilder();
		if (!Utils.isDebuggable(getApp())) {
			outputBuilder.append(getApp().getText(R.string.generic_error));
		} else {
			String sText = scriptException.getMessage();
			if (TextUtils.isEmpty(sText)) {
				sText = Utils.getThrowableMessage(scriptException);
			}

			outputBuilder.append("VBScript runtime exception.\n");
			outputBuilder.append("Message: ");
			outputBuilder.append(sText);
		}

		return outputBuilder;
	}

	/**
	 * A fail-with-message exception is judged by its own message; any other throwable by the
	 * pending app error's description, when there is one.
	 */
	private boolean handleAppDataError(final Throwable throwable) {
		boolean bErrorHandled = false;
		final IXoneError iXoneError = SafeGetAppDataError();

		if (throwable instanceof XoneFailWithMessageException) {
			bErrorHandled = handleAppDataError(throwable.getMessage(), iXoneError);
		} else {
			if (iXoneError != null) {
				final String sErrorDescription = iXoneError.getDescription();
				bErrorHandled = handleAppDataError(sErrorDescription, iXoneError);
			}
		}

		return bErrorHandled;
	}

	/**
	 * Markers in the message decide. ##EXIT## or ##END## finish this screen, or quit the app when
	 * it was started with request code 511 or 502. ##EXITAPP## finishes with the exit-app result.
	 * ##LOGIN_START## runs the login macro. The exit markers may add ##STARTREPLICA## to start the
	 * replicator first. Without a marker, the listed error numbers are cleared yet still shown,
	 * and -666 counts as handled with no dialog.
	 */
	private boolean handleAppDataError(final String sMessage, final IXoneError iXoneError) {
		boolean bErrorHandled = false;
		final String sFinalMessage = sMessage == null ? "" : sMessage;

		if (sFinalMessage.contains("##EXIT##") || sFinalMessage.contains("##END##")) {
			if (sFinalMessage.contains("##STARTREPLICA##")) {
				startReplicator();
			}

			bErrorHandled = true;

			final int iRC = getIntent().getIntExtra("requestCode", -1);
			if ((iRC == 511) || (iRC == 502)) {
				xoneApp.get().setExitApp(true);
				final IMainEntry iMainEntry = xoneApp.get().getMainEntry();
				if (iMainEntry != null) {
					iMainEntry.quitApp();
				}
			} else {
				finishEditViewActivity(getResultCode());
			}

			if (iXoneError != null) {
				iXoneError.Clear();
			}
		} else if (sFinalMessage.contains("##EXITAPP##")) {
			if (sFinalMessage.contains("##STARTREPLICA##")) {
				startReplicator();
			}

			bErrorHandled = true;

			xoneApp.get().setExitApp(true);
			finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);

			if (iXoneError != null) {
				iXoneError.Clear();
			}
		} else if (sFinalMessage.contains("##LOGIN_START##")) {
			if (iXoneError != null) {
				iXoneError.Clear();
			}

			MacroTools.handleLoginStartMacro(dataObject, sFinalMessage, this);
			bErrorHandled = true;
		} else if (iXoneError != null) {
			final int iErrorNumber = iXoneError.getNumber();
			switch (iErrorNumber) {
				case -11888:
				case -11822:
				case -11811:
				case -8100:
					bErrorHandled = false;
					iXoneError.Clear();
					break;

				case -666:
					bErrorHandled = true;
					break;

				default:
					bErrorHandled = false;
					break;
			}
		}

		return bErrorHandled;
	}

	/**
	 * Null when there is no app data or it holds no error.
	 */
	private IXoneError SafeGetAppDataError() {
		final IXoneApp iXoneApp = getAppData();
		if (iXoneApp == null) {
			return null;
		}

		if (!iXoneApp.ContainsError()) {
			return null;
		}

		return iXoneApp.getError();
	}

	@Override
	public boolean isVisible() {
		return bIsActivityVisible;
	}

	public final void updateUsableScreenSizeAsync() {
		updateUsableScreenSizeAsync(null);
	}

	public final void updateUsableScreenSizeAsync(UpdateUsableScreenSizeCallback callback) {
		updateUsableScreenSizeAsync(callback, 0);
	}

	/**
	 * Measures the content view after layout by posting to it, optionally delayed, and keeps the
	 * previous value for any side that is still 0. The callback runs after measuring, or at once
	 * when measuring is skipped. Fixed-orientation edit screens measure only until both sides are
	 * known.
	 */
	public final void updateUsableScreenSizeAsync(UpdateUsableScreenSizeCallback callback, long delay) {
		if ((nMaxScreenWidth > 0) && (nMaxScreenHeight > 0) && isFixedOrientationEditView()) {
			if (callback != null) {
				callback.onFinished();
			}
			return;
		}

		final View vContent = findViewById(android.R.id.content);
		if (vContent == null) {
			if (callback != null) {
				callback.onFinished();
			}
			return;
		}

		final Runnable sizeRunnable = new Runnable() {
			@Override
			public void run() {
				final int nContentWidth = vContent.getWidth();
				final int nContentHeight = vContent.getHeight();

				if (nContentWidth > 0) {
					nMaxScreenWidth = nContentWidth;
				}

				if (nContentHeight > 0) {
					nMaxScreenHeight = nContentHeight;
				}

				if (callback != null) {
					callback.onFinished();
				}
			}
		};

		if (delay <= 0) {
			vContent.post(sizeRunnable);
		} else {
			vContent.postDelayed(sizeRunnable, delay);
		}
	}

	/**
	 * Reads the size at once, which gives 0 before the first layout pass; sides that read 0 keep
	 * their previous values.
	 */
	public final void updateUsableScreenSizeSync() {
		if ((nMaxScreenWidth > 0) && (nMaxScreenHeight > 0) && isFixedOrientationEditView()) {
			return;
		}

		final View vContent = findViewById(android.R.id.content);
		if (vContent == null) {
			return;
		}

		final int nContentWidth = vContent.getWidth();
		final int nContentHeight = vContent.getHeight();

		if (nContentWidth > 0) {
			nMaxScreenWidth = nContentWidth;
		}

		if (nContentHeight > 0) {
			nMaxScreenHeight = nContentHeight;
		}
	}

	/**
	 * Only the portrait and landscape edit classes count as fixed orientation.
	 */
	public boolean isFixedOrientationEditView() {
		return this instanceof EditViewHyperPortrait || this instanceof EditViewHyperLandscape;
	}

	public boolean isNotFixedOrientationEditView() {
		return !isFixedOrientationEditView();
	}

	@Override
	public int getMaxScreenWidth() {
		return nMaxScreenWidth;
	}

	@Override
	public int getMaxScreenHeight() {
		return nMaxScreenHeight;
	}

	public void setCodeMessage(int nCodeMessage) {
		this.nCodeMessage = nCodeMessage;
	}

	public CharSequence getTitleMessage() {
		return sTitleMessage;
	}

	public CharSequence getTextMessage() {
		return sTextMessage;
	}

	public int getCodeMessage() {
		return nCodeMessage;
	}

	public void setTitleMessage(final CharSequence sTitleMessage) {
		this.sTitleMessage = sTitleMessage;
	}

	public void setTextMessage(final CharSequence sTextMessage) {
		this.sTextMessage = sTextMessage;
	}

	@Override
	public boolean isDestroyedCompat() {
		// Before API 17 there is no isDestroyed, so the activity is always reported as not
		// destroyed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return isDestroyed();
		} else {
			return false;
		}
	}

	/**
	 * Logs only in debuggable builds. Example output: 'MyScreen onResume event fired. Collection:
	 * orders Object ID: 12'.
	 */
	protected void logActivityEvent(final String sEventName) {
		if (!Utils.isDebuggable(getApp())) {
			return;
		}

		final StringBuilder messageBuilder = new StringBuilder();
		if (TextUtils.isEmpty(sSubClassName)) {
			sSubClassName = getClass().getSimpleName(); // In case the subclass didn't assign it.
		}
		if (TextUtils.isEmpty(sSubClassName)) {
			sSubClassName = "XoneBaseActivity"; // Just in case...
		}
		messageBuilder.append(sSubClassName);
		if (TextUtils.isEmpty(sEventName)) {
			messageBuilder.append(" unknown event fired.");
		} else {
			messageBuilder.append(' ');
			messageBuilder.append(sEventName);
			messageBuilder.append(" event fired.");
		}

		final IXoneObject iXoneObject = getDataObject();
		if (iXoneObject == null) {
			messageBuilder.append(" No data object set yet.");
		} else {
			final IXoneCollection iXoneCollection = iXoneObject.getOwnerCollection();
			if (iXoneCollection != null) {
				final String sCollectionName = iXoneCollection.getName();
				if (!TextUtils.isEmpty(sCollectionName)) {
					messageBuilder.append(" Collection: ");
					messageBuilder.append(sCollectionName);
				} else {
					messageBuilder.append(" Collection: No owner collection found.");
				}
			}

			final long lID = iXoneObject.getId();
			messageBuilder.append(" Object ID: ");
			messageBuilder.append(lID);
		}

		Utils.DebugLog("XoneAndroidFramework", messageBuilder);
	}

	public boolean getIsWaitDialog() {
		return bIsWaitDialog;
	}

	public void setIsWaitDialog(boolean value) {
		this.bIsWaitDialog = value;
	}

	protected static xoneApp getApp() {
		return xoneApp.get();
	}

	protected static IXoneApp getAppData() {
		return xoneApp.getAppData();
	}

	/**
	 * The abstract members are implemented by each screen subclass: focus, value refresh, tabs,
	 * refresh state, finishing and fixed group sizes.
	 */
	public abstract boolean setControlFocus(String sName);

	public abstract void refreshValueInternal(LinkedHashSet<String> vChilds) throws Exception;

	@Override
	public abstract void setScrollSeleted(int nFirst, int nSecond);

	public EditTabHeaderItem getTabSelected() {
		return vTabSelected;
	}

	public void setTabSelected(EditTabHeaderItem vTabSelected) {
		this.vTabSelected = vTabSelected;
	}

	public abstract void ShowTabById(String sIdTab, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration)
			throws Exception;

	public abstract void showTabContent(boolean keep, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration)
			throws Exception;

	/**
	 * Tag-aware overload that EnsureVisible calls; it does nothing in this class.
	 */
	public void showTabContent(boolean keep, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration,
							   String userGroups)
			throws Exception {

	}

	public void setTabNewSelected(EditTabHeaderItem vTabNewSelected) {
		this.vTabNewSelected = vTabNewSelected;
	}

	public EditTabHeaderItem getTabNewSelected() {
		return vTabNewSelected;
	}

	@Override
	public abstract void setRefreshChildren(boolean bRefreshChildren);

	public void setHasMenu(boolean bHasMenu) {
		this.bHasMenu = bHasMenu;
	}

	public boolean hasMenu() {
		return bHasMenu;
	}

	public abstract void setIsRefreshing(boolean bIsRefreshing);

	@Override
	public abstract boolean isRefreshing();

	public void setExtExecuteNode(IXmlNode extExecuteNode) {
		this.extExecuteNode = extExecuteNode;
	}

	public IXmlNode getExtExecuteNode() {
		return extExecuteNode;
	}

	public void setEditMask(int nEditMask) {
		this.nEditMask = nEditMask;
	}

	public int getEditMask() {
		return nEditMask;
	}

	public void setOnRefreshNode(IXmlNode onRefreshNode) {
		this.onRefreshNode = onRefreshNode;
	}

	public IXmlNode getOnRefreshNode() {
		return onRefreshNode;
	}

	@Override
	public abstract void finishEditViewActivity(int nResult);

	@Override
	public abstract void finishEditViewActivity();

	/**
	 * The code is also kept in a field, because Activity offers no getter for its result;
	 * getResultCode reads it back.
	 */
	@Override
	public final void setResultCodeAndData(int resultCode, Intent data) {
		setResultCode(resultCode);
		setResult(resultCode, data);
	}

	@Override
	public final void setResultCode(int nResultCode) {
		this.nResultCode = nResultCode;
	}

	@Override
	public final int getResultCode() {
		return nResultCode;
	}

	public abstract int getFixedGroupsWidth();

	public abstract int getFixedGroupsHeight();

	/**
	 * Base screens never report script execution, and setIsExecutingScript does nothing here.
	 */
	@Override
	public boolean isExecutingScript() {
		return false;
	}

	@Override
	public void setIsExecutingScript(boolean bExecuting, boolean bRefresh) {

	}

	@Override
	public abstract void editCustomObject(IXoneObject iXoneObject);

	/**
	 * Default method and object name used by the script runtime for this activity.
	 */
	@Override
	public String getDefaultMethod() {
		return "Refresh";
	}

	@Override
	public String getName() {
		return "ViewEditObject";
	}

	/**
	 * The progress dialog takes precedence over the wait dialog when both flags are set. It is
	 * created with the requested theme only when none exists, so an existing dialog keeps its
	 * theme. The wait dialog needs a loading screen already set.
	 */
	@Override
	public void showScriptDialogs(final LoadingDialogStatus loadingDialogStatus) {
		if (loadingDialogStatus.isShowProgressDialog()) {
			if (vProgressDialog == null) {
				vProgressDialog = ScriptProgressDialog.getNew(this, loadingDialogStatus.getProgressTheme());

				setProgressDialog(vProgressDialog);
			}

			resetProgressDialog(vProgressDialog);
		} else if (loadingDialogStatus.isShowWaitDialog()) {
			if (vLoadingScreen != null) {
				showLoadingScreen(loadingDialogStatus.getWaitDialogText());
			}
		}
	}

	/**
	 * Mirrors showScriptDialogs; the wait path goes through hideLoadingScreen, so it lowers the
	 * shared show counter.
	 */
	@Override
	public void hideScriptDialogs(final LoadingDialogStatus vLoadingDialogStatus) {
		if (vLoadingDialogStatus.isShowProgressDialog()) {
			SafeDismissDialog(vProgressDialog);
		} else if (vLoadingDialogStatus.isShowWaitDialog()) {
			hideLoadingScreen();
		}
	}

	@Override
	public Typeface getDefaultTypeface() {
		// Loaded on each call; the info and error dialogs apply it to their message text.
		return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
	}

	/**
	 * Resets the dialog to 0 of 0 and shows it, posting to the UI thread when called from
	 * elsewhere.
	 */
	private void resetProgressDialog(final ProgressDialog vProgressDialog) {
		if (Utils.isUiThread()) {
			vProgressDialog.setMax(0);
			vProgressDialog.setProgress(0);

			vProgressDialog.show();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					vProgressDialog.setMax(0);
					vProgressDialog.setProgress(0);

					vProgressDialog.show();
				}
			});
		}
	}

	/**
	 * Without a global scope the function runs with whatever self is currently set; with one, self
	 * is replaced only for the duration of the call.
	 */
	public void invokeScriptCallback(final Function function, final IXoneObject iXoneObject,
									 Object... args) {
		// Binds "self" to the given object while the callback runs, then restores it.
		final ScriptableObject iScope = XOneJavascript.getGlobalScope();

		if (iScope == null) {
			XOneJavascript.run(function, args);
		} else {
			final Object previousSelf = ScriptableObject.getProperty(iScope, "self");
			ScriptableObject.putProperty(iScope, "self", iXoneObject);

			try {
				XOneJavascript.run(function, args);
			} finally {
				ScriptableObject.putProperty(iScope, "self", previousSelf);
			}
		}
	}


	public interface UpdateUsableScreenSizeCallback {
		void onFinished();
	}



	/**
	 * Reacts only to the finish-all action, and only while its activity is alive.
	 */
	private static class BaseActivityReceiver extends BroadcastReceiver {
		private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;

		private BaseActivityReceiver(XoneBaseActivity baseActivity) {
			this.weakReferenceBaseActivity = new WeakReference<>(baseActivity);
		}

		@Nullable
		private XoneBaseActivity getBaseActivity() {
			final XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();
			if (baseActivity == null) {
				return null;
			}

			// A destroyed activity counts as gone, so late broadcasts do nothing.
			if (baseActivity.isDestroyedCompat()) {
				return null;
			}

			return baseActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final XoneBaseActivity baseActivity = getBaseActivity();
			if (baseActivity == null) {
				return;
			}

			final String sAction = IntentUtils.SafeGetAction(intent);
			if (TextUtils.isEmpty(sAction)) {
				return;
			}

			if (sAction.equals("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
				final boolean bExcludeEntryPoint = IntentUtils.SafeGetBoolean(intent, "bExcludeEntryPoint", false);
				final boolean bExcludeMainEntry = IntentUtils.SafeGetBoolean(intent, "bExcludeMainEntry", false);

				// For the activity started with request code 511: when the entry point is excluded
				// it stays open; when neither flag is set it finishes; when only the main entry is
				// excluded it finishes with RESULT_OK and bExcludeMainEntry=true in its result.
				// Every other activity finishes.
				if (IntentUtils.SafeGetInteger(baseActivity, "requestCode", -1) == 511) {
					if (!bExcludeMainEntry || bExcludeEntryPoint) {
						if (!bExcludeEntryPoint) {
							baseActivity.finish();
						}
					} else {
						final Intent data = new Intent();
						data.putExtra("bExcludeMainEntry", true);

						baseActivity.setResultCodeAndData(RESULT_OK, data);
						baseActivity.finish();
					}
				} else {
					baseActivity.finish();
				}
			}
		}
	}
}
