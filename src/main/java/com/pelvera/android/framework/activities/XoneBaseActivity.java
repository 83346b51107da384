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

/**
 * wrapper for xone activity
 */
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity,
		View.OnClickListener, IRuntimeObject, IBindable, 
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {

	//Runtime type info
	private static final Hashtable<String,IRuntimePropertyManager> lstPropManagers = new Hashtable<String,IRuntimePropertyManager>();
	/**
	 * Static fields initialize in textual order, so lstPropManagers already exists when
	 * createTypeInfoData runs. Keep this declaration below it.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	
	public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

	protected int _scrollXSelected;
	protected int _scrollYSelected;
	protected String _lastGroupSelected;
	protected boolean bIsPanel;
	protected boolean bIsCreating;
	protected boolean bIsWaitDialog;
	protected boolean bExitAfterError;
	protected boolean bSaveAndQuit;
	protected boolean bBeforeEditOk;
	
	private int nMaxScreenWidth;
	private int nMaxScreenHeight;
	
	//-- Action effects
	private AlertDialog vErrorDialog;
	private ProgressDialog vProgressDialog;
	private LoadingScreenDialog vLoadingScreen;
	private int nCurrentProgress;
	private int nCurrentMax = -1;
	private ViewDispatcher viewDispatcher;
	
	protected int nSpecialWindowFlags;

	//Remember children views
	protected XoneViewLayoutV2 _XoneViewLayout;
	private final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);
	
	//Holds current selected view property
	private String sPropSelected;
	//Remember selected view
	private View vSelected;
	private EditTabHeaderItem vTabSelected;
	private EditTabHeaderItem vTabNewSelected;
	protected int nOrphanObjectHashCode = -1;
	
	private String sSubClassName;
	
	//PHOTO SUPPORT
	private File fPhoto;
	
	//CAMERA
	private Function jsCameraOnSuccess;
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
	private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
	private int nEditMask;
	private int nResultCode;
	private int nCodeMessage = 0;
	private IXoneObject pickFileDataObject;
	private String sPickFilePropName;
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

	@Override
	public final void setSelectedView(View vSelected){
		this.vSelected = vSelected;
	}
	
	public final View getSelectedView(){
		return this.vSelected;
	}

	protected View vLastEditText;

	private boolean bIsActivityVisible;
	
	/**
	 * handler used to communicate with action
	 */
	private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
	private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);

	//-- Pending permission request tasks
	private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<PermissionsRequestTask>();
	
	public void addOnPermissionsGrantedListener(final PermissionsRequestTask requestTask){
		// Registering the same task twice is ignored. contains() compares with equals().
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
	
	private int nActivityId;

	private boolean bHasMenu;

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

	public void createDispatcher() {
		
		// Any running dispatcher is cancelled before being replaced, so only one dispatcher thread
		// works against the handler. Each call always starts a fresh one.
		if (this.viewDispatcher == null) {

			this.viewDispatcher = new ViewDispatcher(this.handler);

		} else {

			this.viewDispatcher.CancelThread();
			this.viewDispatcher = new ViewDispatcher(this.handler);
		}

		this.viewDispatcher.start();
	}

	private CharSequence sTextMessage;
	private CharSequence sTitleMessage;
	private int nMessageBoxOptions;
	private String sMessageBoxSound;
	private String sMessageBoxVibrate;
	private int nMessageBoxRepeat;
	private XoneDialogFragment vCustomMessageBox;

	public void showCustomMessageBox(IXoneObject messageBody,
																	 CharSequence message, CharSequence messageTitle, CharSequence messageText) throws Exception {

		// Nothing is shown while there is no app data.
		if (getAppData() == null)
			return;

		FragmentManager fm = getSupportFragmentManager();

		// messageBody takes precedence over the plain message. An empty message with no body
		// creates no new dialog.
		if (messageBody != null){
			vCustomMessageBox = new XoneDialogFragment(getHandler(), messageBody);
		}else{

			if (!TextUtils.isEmpty(message)) {
				vCustomMessageBox = new XoneDialogFragment(getHandler(), message);
			}
		}
		
		if(vCustomMessageBox == null)
				return;
		
		// Arguments are attached only when a title or text is present, so otherwise the fragment
		// gets none.
		if (!TextUtils.isEmpty(messageTitle) || !TextUtils.isEmpty(messageText)) {
			Bundle bndle = new Bundle();
			if (!TextUtils.isEmpty(messageTitle))
				bndle.putCharSequence("msgbox-title", messageTitle);
			if (!TextUtils.isEmpty(messageText))
				bndle.putCharSequence("msgbox-text", messageText);
			vCustomMessageBox.setArguments(bndle);
		}
		// show() throws IllegalStateException once the activity state has been saved. Only that
		// case is caught, by matching the message text. Any other IllegalStateException is
		// rethrown.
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
	
	private UpdateFieldAsyncTask barcodeTask;
	
	/**
	 * start application scanner 
	 */
	public void startScanner(String sProp, String sCurrentBarcodeTarget) throws Exception {
		
		// The scan itself receives only sProp, so the target has to be kept on the activity before
		// the scan starts.
		this.sCurrentBarcodeTarget = sCurrentBarcodeTarget;
		XoneBarcodeManager.doScan(this, sProp);
	}
	
	@Override
	public void setPhotoPath(File value) {
		fPhoto = value;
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
	 * Throws to the caller. updateLastFocusedView below reports through ErrorsJobs instead.
	 */
	public void updateLastFocusedViewWithException() throws Exception {
		View vLastFocusedView =  getSelectedView();
		String sProp = getPropSelected();
		if (vLastFocusedView != null) {
			// Only the view with id R.id.edittext is written back, and the cast assumes it is an
			// EditText.
			if (vLastFocusedView.getId() == R.id.edittext) {
				EditText editText = (EditText) vLastFocusedView;
				String sValue = editText.getText().toString();
				FrameworkUtils.setDataObjectValue(this, this.getDataObject(), sProp, sValue);
			}
		}
	}
	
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
			// The result of the error report becomes the return value, so false does not always
			// mean failure was ignored.
			return ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
		}

		return true;
	}

    public synchronized void setCurrentViewDataValue(IXoneObject xoneObject, String sProp,
			Object[] arrValues, boolean bExecuteOnChange) {

		View vCurrentView = getSelectedView();
		// A list view takes the values itself. xoneObject and sProp are then ignored.
		if(vCurrentView instanceof ICollectionListView) {
			((ICollectionListView)vCurrentView).setCurrentViewDataValue(arrValues, bExecuteOnChange);
			return;
		}

		UpdateDataObjectValue(xoneObject, sProp, arrValues, bExecuteOnChange);
	}

	
	@Override
  public synchronized void UpdateDataObjecValue(IXoneObject dataObject, String fieldName, CharSequence fieldValue) {
  	// The array is a CharSequence[] typed as Object[]. Storing a non-CharSequence in it would
  	// throw ArrayStoreException. A null value passes through as a single null element, e.g. null
  	// becomes {null}.
  	Object[] arrValues = new CharSequence[1];
  	if(fieldValue!=null) {
  		arrValues[0] = fieldValue;
  	}else {
  		arrValues[0] = null;
  	}
    UpdateDataObjectValue(dataObject, fieldName, arrValues, false);
  }

	public synchronized void UpdateDataObjectValue(IXoneObject xoneObject, String fieldName, String fieldValue, boolean bExecuteOnChange) {
  	// Same as above with String[]: "abc" becomes {"abc"}, and null becomes {null}.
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
	 * synchronized covers only creating and starting the thread. The update itself runs on its own
	 * thread, so two quick calls are not ordered against each other.
	 */
	public synchronized void UpdateDataObjectValue(IXoneObject xoneObject,
			String fieldName, Object[] arrValues, boolean bExecuteOnChange) {

	    UpdateDataObjectValueRunnable runnable = new UpdateDataObjectValueRunnable(this, xoneObject, fieldName, arrValues, bExecuteOnChange);
        UpdateDataObjectValueThread thread = new UpdateDataObjectValueThread(runnable);
        thread.start();
	}
	
	public synchronized void UpdateDataObjectValue(IXoneObject xoneObject,
			String fieldName, Object[] arrValues, boolean bExecuteOnChange, String[] arrEnabledPropList) {

	    UpdateDataObjectValueRunnable runnable = new UpdateDataObjectValueRunnable(this, xoneObject, fieldName, arrValues, bExecuteOnChange, arrEnabledPropList);
        UpdateDataObjectValueThread thread = new UpdateDataObjectValueThread(runnable);
        thread.start();
	}
	
	/**
	 * Runs the same runnable on the calling thread while holding this activity's lock, so it
	 * returns only after the update is done.
	 */
	public synchronized void UpdateSyncDataObjectValue(IXoneObject xoneObject,
			String fieldName, Object[] arrValues, boolean bExecuteOnChange) {

	    UpdateDataObjectValueRunnable runnable = new UpdateDataObjectValueRunnable(this, xoneObject, fieldName, arrValues, bExecuteOnChange);
	    runnable.run();
	}

	/**
	 * Same threading as UpdateDataObjectValue: the lock covers only starting the thread.
	 */
	public synchronized void UpdateDataObjectValueV3(IXoneObject xoneObject,
													String fieldName, Object[] arrValues, boolean bExecuteOnChange, boolean bHasOnChange) {

		UpdateDataObjectValueRunnableV3 runnable = new UpdateDataObjectValueRunnableV3(this, xoneObject, fieldName, arrValues, bExecuteOnChange, bHasOnChange);
		UpdateDataObjectValueThreadV3 thread = new UpdateDataObjectValueThreadV3(runnable);
		thread.start();
	}

	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject xoneObject, String fieldName) throws Exception{
		doAnalyzeOnChangeAndRefreshIfNeeded(xoneObject, fieldName, null);
	}

	public void doAnalyzeOnChangeAndRefreshIfNeeded(IXoneObject xoneObject, String fieldName, final String[] arrProtectedFields) throws Exception {

		if(xoneObject == null || TextUtils.isEmpty(fieldName))
			return;

		///-------------------------------------------------------------------------
		//-- Analize property
		///-------------------------------------------------------------------------
		String sOnChange = xoneObject.FieldPropertyValue(fieldName, "onchange");
		
		//This property follows another one
		String sMapcol = xoneObject.FieldPropertyValue(fieldName, "mapcol");
		String sMapfld = xoneObject.FieldPropertyValue(fieldName, "mapfld");
	
		// Linked properties are checked only when both mapcol and mapfld are set and there is no
		// onchange. An explicit onchange always wins.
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
				
				// Returns even when every linked field was protected. In that case nothing is
				// refreshed, not even fieldName itself.
				if(lstRefreshFields.isEmpty() == false)
					Refresh(true, lstRefreshFields);
				return;
			}
		}
		
		// With no onchange, only the changed field itself is refreshed.
		if(TextUtils.isEmpty(sOnChange)){
			
			//If Refresh is needed...
			final HashSet<String> lstRefreshFields = new HashSet<String>(1);
			lstRefreshFields.add(fieldName);
			Refresh(true, lstRefreshFields);
			
		}else{
			
			final String OP_REFRESH = "refresh";
			final String OP_EXECUTENODE = "executenode";
			
			// Commands are split on ';' and handled left to right. The first refresh command ends
			// the method, so later commands never run, while executenode commands before it have
			// already been queued. For "executenode(a);refresh(b);executenode(c)", a is queued, b
			// is refreshed and c is skipped.
			String[] arrCommands = sOnChange.split(";");
			for(String sCommand : arrCommands ){
				if(TextUtils.isEmpty(sOnChange))
					continue;
				// The match is case-insensitive and anywhere in the command, so any command text
				// containing "refresh" is treated as a refresh.
				if(sCommand.toLowerCase().contains(OP_REFRESH)){
					// A '(' at index 0 counts as no field list, so that command falls through to a
					// full refresh.
					if(sCommand.indexOf('(') > 0){
						Refresh(true, Utils.getRefreshFields(sCommand, true));
						return;
					}else{
						Refresh(null);
						return;//No more tasks on this
					}
				}else if(sCommand.toLowerCase().contains(OP_EXECUTENODE) && StringUtils.IsEmptyString(sCommand) == false){
					ExecuteNodeAsyncTask asyncTask = new ExecuteNodeAsyncTask(this, xoneObject, this.handler, sCommand, 0, false, null, null);
					// SERIAL_EXECUTOR runs several executenode tasks from one onchange one at a
					// time, in order. Older platforms use execute(), which is already serial
					// there.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					    asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
					    asyncTask.execute();
				    }
				}
			}
		}
	}


	public synchronized void UpdateSyncDataObjecValueV3(IXoneObject dataObject, String fieldName, Object[] fieldValues,
														boolean checkDataBeforeSet, boolean hasOnChange) throws Exception {
    // If the value was not set, nothing is refreshed.
    if(FrameworkUtils.setDataObjectValue(this, dataObject, fieldName, fieldValues) == false)
    	return;
    
    // With hasOnChange true, no refresh is done here at all.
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
	 * Ids are positions, not values. "a,,b," gives {a,0}, {"",1}, {b,2}, because split drops
	 * trailing empty strings but keeps inner ones.
	 */
	private ArrayList<HashMap<String, Object>> getMapCollFromValues(final String sMapValues){

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String sValues[] = sMapValues.split(",");
		for (int i = 0; i < sValues.length; i++) {

			HashMap<String, Object> hmm = new HashMap<String, Object>();
			hmm.put("title", sValues[i]);
			hmm.put("id", i);
			list.add(hmm);
		}

		return list;
	}



	/**
	 * Reads at most nLoadValuesMaxCount items from the current browse position. A count of zero or
	 * less yields no entries. EndBrowse runs even when reading an item throws.
	 */
	protected void getMapCollDataFromStartBrowse(IXoneCollection oSourceColl, ArrayList<String> lstSourceProps, ArrayList<HashMap<String, Object>> lstMapColl, 
			String sSeparator, String sMapIdProp, int nLoadValuesMaxCount) throws Exception{
		
		String sTitle;
		Object targetCollValue;
		
		oSourceColl.StartBrowse();
		try{
			int i=0;
			for(i=0; oSourceColl.getCurrentItem() != null && i < nLoadValuesMaxCount; i++){
				
				IXoneObject oCurrItem = oSourceColl.getCurrentItem();
				
				StringBuilder sbTitle = new StringBuilder();
				
				for( int idx=0; idx < lstSourceProps.size(); idx++ ){
					// The separator goes between non-empty parts only. An empty first value means
					// no separator before the second, e.g. "" and "x" give "x". "##CARRETURN##",
					// null and an empty string all mean a newline. With props p1 and p2 holding
					// "A" and "B" and separator " - ", the title is "A - B".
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
				// The id is the sMapIdProp value of the item, not its position.
				targetCollValue = oCurrItem.get(sMapIdProp); 
				HashMap<String, Object> hmm = new HashMap<String, Object>();
				hmm.put("title", sTitle);
				hmm.put("id", targetCollValue);
				lstMapColl.add(hmm);
				
				oSourceColl.MoveNext();
			}

		}finally{
			oSourceColl.EndBrowse();
		}
		
	}

	/**
	 * Builds title/id entries from every item of the fully loaded collection.
	 */
	protected void getMapCollDataFromLoadAll(IXoneCollection oSourceColl, ArrayList<String> lstSourceProps, ArrayList<HashMap<String, Object>> lstMapColl, 
			String sSeparator, String sMapIdProp) throws Exception{
		
		String sTitle;
		Object targetCollValue;
		
		// Loads the whole collection with no item cap, unlike the browse variant.
		if(oSourceColl.getFull() == false)
			oSourceColl.LoadAll();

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
			// As in the browse variant, the id is the sMapIdProp value, not the index.
			targetCollValue = oCurrItem.get(sMapIdProp); 
			HashMap<String, Object> hmm = new HashMap<String, Object>();
			hmm.put("title", sTitle);
			hmm.put("id", targetCollValue);
			lstMapColl.add(hmm);
			
		}
		
	}


}
