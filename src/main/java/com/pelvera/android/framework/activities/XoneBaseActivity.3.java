package com.pelvera.android.framework.activities;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog_2_3;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.ui.runtime.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

// Base activity: dialog creation, picker theme resolution, message box clicks,
// runtime permission requests and lifecycle callbacks.
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, 
IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> 
{
	
	public static final IntentFilter INTENT_FILTER;
	
	static
	{
		// The filter is built once and shared by every instance's receiver registration.
		INTENT_FILTER = createIntentFilter();
	}
	
	private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);
	
	protected boolean bExitAfterError = false;
	protected boolean bBeforeEditOk = false;
	/**
	 * -1 means there is no orphan edit object to drop in onDestroy.
	 */
	protected int nOrphanObjectHashCode = -1;
	
	private boolean bIsActivityVisible;
	private ViewDispatcher viewDispatcher;
	private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
	private IXoneObject pickFileDataObject;
	private String sPickFilePropName;
	private int nActivityId;
	private AlertDialog vErrorDialog;
	private LoadingScreenDialog vLoadingScreen;
	/**
	 * Counts outstanding loading-screen show requests; it is reset in onDestroy before the screen
	 * is dismissed.
	 */
	private final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);
		
	
	private IXoneObject dataObject;
	private AlertDialog createCustomEditInline(String sTitle) throws Exception
	{
		final String sPropSelected = getPropSelected();
		final IXoneObject dataObject = getDataObject();
			
		if (dataObject == null)
			throw new NullPointerException("createCustomEditInline(): dataObject == null");
			
		AlertDialog.Builder newEditInlineBuilder;
		ListView vEditInlineListView;
		AlertDialog myDialog;
		
		String sInputTitle = dataObject.PropertyTitle(sPropSelected);
		ArrayList<HashMap<String, Object>> mylistdata = getMapColData(getDataObject(), sPropSelected);
		newEditInlineBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, sTitle);
		newEditInlineBuilder.setCancelable(true);
		
		newEditInlineBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				arg0.dismiss();
				// Edit inline dialog
				XoneBaseActivity.this.removeDialog(2002);
			}
		});
		
		LinearLayout vEditInlineLayout = (LinearLayout)View.inflate(this, R.layout.editinlinecustom, null);
		
		TextView vTextView = (TextView)vEditInlineLayout.findViewById(R.id.editinlinetitle);
		vTextView.setText(sInputTitle);
					
		final EditText vEditInlineInput = (EditText)vEditInlineLayout.findViewById(R.id.editinlineinput);
		// The cursor is hidden; typing here only moves the selection in the list below.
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
					// The dialog is removed as well as dismissed so the next show rebuilds it from
					// the current property instead of reusing the cached instance.
					XoneBaseActivity.this.dismissDialog(2002);
					XoneBaseActivity.this.removeDialog(2002);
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
					// An empty filter leaves the current list selection where it is.
					if (TextUtils.isEmpty(sFiltrando))
						return;
					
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
	                		if (aItem instanceof ListItemProperties)
	                			aTitle = ((ListItemProperties)aItem).getsID();
	                	}
	                	
	                	if (!(aTitle instanceof CharSequence))
	                		continue;
	                	
	                	String aLowerTitle = aTitle.toString().toLowerCase();
						// Prefix match against the lowercased title; only the first matching row
						// is selected. Rows whose title is not text are skipped.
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
	
	@Override
	protected Dialog onCreateDialog(int id) {
		try	{
			
			Calendar myCalendar;
		    View vSelectedView;
		     		    
		    vSelectedView = getSelectedView();
		    IXoneObject dataObject = getDataObject();	   
		    
		    // Loading screen
		    if (id==2007)
		    {
		    	ProgressDialog myProgressDialog = new ProgressDialog(this);
		    	myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	myProgressDialog.setMessage(null);
		    	myProgressDialog.setTitle(null);
		    	myProgressDialog.setCancelable(false);
		    	return myProgressDialog;
		    }
		    else
		    	// Info message
		    	if (id==2017)
		    	{
		    		int nInfoCodeMessage = getCodeMessage();
		    		CharSequence sInfoTitleMessage = getTitleMessage();
		    		CharSequence sInfoTextMessage = getTextMessage();
		    		// The message fields are cleared once read, so a later show of this dialog
		    		// without a new message does not repeat the old code, title or text.
		    		setCodeMessage(0);
		    		setTitleMessage(null);
		    		setTextMessage(null);
			    	return getInfoMessageDialog(nInfoCodeMessage,sInfoTitleMessage, sInfoTextMessage);
				}
		    else
		    	// Message box
		    	if (id==2027)
			    	return new MessageBoxDialog(this);
		    
		    switch (id) {
			// Date picker
			case 2000:	    		    	
		        myCalendar = Calendar.getInstance();
		        int nDialogThemeID;
		        String sThisTag = (String)vSelectedView.getTag();
		    	nDialogThemeID = resolveDatePickerDialogTheme(dataObject, sThisTag);
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        	return new DatePickerDialog(this, nDialogThemeID, this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
		        else
		        	return new DatePickerDialog(this, this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
		    	
			// Date picker, unthemed
			case 2003:	    		    	
		        myCalendar = Calendar.getInstance();
		        return new DatePickerDialog(this, this, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
		    	
		    // Time picker
		    case 2001:
		    	int nTimeInterval = 1;
		    	int nTimeMode = 0;
		    	myCalendar = Calendar.getInstance();
		    	
				if (vSelectedView!=null)
				{
					String sTag = (String)vSelectedView.getTag();
					// The data object is only required when a view is selected, because its field
					// properties are read from the view's tag.
					if (dataObject==null)
						throw new NullPointerException("dataObject == null");
					
					// A missing or unparsable time-interval becomes 1, which selects the stock
					// picker below.
					nTimeInterval = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTag, "time-interval"),1);
					nTimeMode = (int)NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTag, "time-mode"),0);
					
					StringBuilder vBuilder= new StringBuilder(((TextView)vSelectedView).getText());					
					if (vBuilder.length()>0)
					{
						String sTime=vBuilder.toString();
						// The time is only applied when both hour and minute parse to non-negative
						// values; otherwise the picker opens at the current time.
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
				// An interval of 0 or 1 needs no step, so the stock picker is used. Larger values,
				// for example 15, go to the custom picker so minutes move in 15-minute steps.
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
			case 2002:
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

	public void showInfoMessageDialog(int psCodeMessage, CharSequence psTitleMessage, CharSequence psTextMessage)
	{		
		AlertDialog vAlertDialog = getInfoMessageDialog(psCodeMessage, psTitleMessage, psTextMessage);
				
		vAlertDialog.show();
		
		// The message view is looked up after show(), since the dialog content is only created at
		// that point.
		TextView vMessageview = (TextView)vAlertDialog.findViewById(android.R.id.message);
		if (vMessageview!=null)
		    vMessageview.setTypeface(this.getDefaultTypeface());		
	}
	
	public AlertDialog getInfoMessageDialog(int psCodeMessage, CharSequence psTitleMessage, CharSequence psTextMessage) 
    {
		String sTheme = xoneApp.get().getAppTheme();
    	AlertDialog.Builder vBuilder = UiUtils.getNewThemedAlertDialogBuilder(this, sTheme);
    	
    	// Code 0 shows the info icon; any other code shows the alert icon.
    	if (psCodeMessage == 0)
    		vBuilder.setIcon(android.R.drawable.ic_dialog_info);
    	else
    		vBuilder.setIcon(android.R.drawable.ic_dialog_alert);

    	if (!StringUtils.IsEmptyString(psTitleMessage))
    		vBuilder.setTitle(psTitleMessage);
    	
    	vBuilder.setMessage(psTextMessage);
    	// The dialog is not cancelable, so the OK handler, and its finish check, is the only way
    	// out.
    	vBuilder.setCancelable(false);
    	vBuilder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
    	       @Override
    	       public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                // The edit view is closed with code 12 unless a before-edit step succeeded and no
                // exit-after-error was requested.
                if (XoneBaseActivity.this.bBeforeEditOk==false || XoneBaseActivity.this.bExitAfterError)
               		XoneBaseActivity.this.finishEditViewActivity(12);
    	       }
    	});
    	return vBuilder.create();
    }
	
	/**
	 * A null dataObject counts as date-mode 0. On API 23 and below this returns a legacy
	 * AlertDialog theme constant; above that it returns a style resource id, where 0 keeps the
	 * default picker theme.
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
			// Mode 0 and any unknown mode fall back to the light Holo theme on older releases.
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
		// Mode 3 and any other unlisted mode map to the dark DeviceDefault alert style.
		default:
			return android.R.style.Theme_DeviceDefault_Dialog_Alert;
		}
	}
	
	/**
	 * Same mode-to-theme mapping as the date picker, driven by the time-mode value. For example,
	 * mode 2 gives THEME_DEVICE_DEFAULT_LIGHT on API 23 and below, and
	 * Theme_DeviceDefault_Light_Dialog_Alert above it.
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
	
	@Override
	public void onClick(View v)
	{
		IXoneApp appData = xoneApp.getAppData();
		// Clicks are ignored while there is no app data.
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
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		lmgr.registerReceiver(baseActivityReceiver, INTENT_FILTER);
		
		// This id is the key used to remove the activity from the app stack in onDestroy.
		this.nActivityId = getApp().getRandomNumberGenerator().nextInt();
		this.pickFileDataObject=null;
		this.sPickFilePropName=null;
		try
		{
			// The screen stays on while code hotswapping is active. Any failure here is ignored so
			// creation still completes.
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
		// The visibility flag is updated before listeners run, so they see the new state.
		this.bIsActivityVisible = true;
		if (this.lstActivityLifecycleListeners==null)
			return;
		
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
		if (viewDispatcher != null)
		{
			// The dispatcher cycle starts and stops with the visible lifecycle; its thread is only
			// cancelled in onDestroy.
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

	private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();
	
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
				// The empty-name substitution only affects the log line.
				if (TextUtils.isEmpty(sPermName))
					sPermName="";
				Utils.DebugLog("XoneAndroidFramework", "Permission denied: " + sPermName);
				boolean permanentlyDenied = aPermissionStatus.userHasDeniedPermissionPermanently();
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
				            // Opens this app's details page in system settings, then finishes this
				            // activity.
				            startActivity(intent);
				            finish();
				    	}
				    	catch(Exception e)
				    	{
				    		handleError(e);
				    	}
				     }
				});				
				// The task is told about the denial right away, without waiting for the error
				// dialog to be dismissed.
				task.onPermissionsDenied(lstPermissionsConPedidoDeshabilitado);
				return;
			}
			
			// The task is registered before asking, so onRequestPermissionsResult can find it by
			// request code.
			addOnPermissionsGrantedListener(task);
			PermissionManager.askPermissions(this, task);
		}
		else
		{
			String[] aPermissions = task.getRequestedPermissions();
			// Nothing is missing, so every requested permission is reported as granted without
			// prompting.
			task.onPermissionsGranted(Arrays.asList(aPermissions));			
		}
			
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);		
		// The task is removed as it is found, so each request code is handled once. Unknown codes
		// are ignored.
		PermissionsRequestTask task = PermissionManager.findAndRemovePermissionRequestTask(requestCode, lstPermissionsRequestTasks);
		
		if (task==null)
			return;
					
		
		ArrayList<String> lstPermissionsGranted = new ArrayList<>();
		ArrayList<String> lstPermissionsDenied = new ArrayList<>();
		// Results are paired with permissions by index. If the result array is empty or null, both
		// lists stay empty and the granted branch runs.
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

	@Override
    protected void onDestroy() {
		if (lstActivityLifecycleListeners!=null)
			lstActivityLifecycleListeners.clear();
		SafeUnregisterReceiver(baseActivityReceiver);
		if (viewDispatcher != null)
		{
			this.viewDispatcher.CancelThread();
		}

    	xoneApp.get().removeActivityFromStack(this.getActivityID());
    	
    	if (this.nOrphanObjectHashCode!=-1)
    		xoneApp.get().dropEditObject(this.nOrphanObjectHashCode);
    	
    	SafeDismissDialog(this.vErrorDialog);
		// The counter is reset before the dismiss, so no pending count survives a screen that is
		// gone.
		nLoadingDialogShowCounter.set(0);
		SafeDismissDialog(this.vLoadingScreen);
		
		// The base onDestroy runs last, after all of this activity's own cleanup.
		super.onDestroy();
	}

	@Override
	public ViewDispatcher getDispatcher() {
		return this.viewDispatcher;
	}	
}
