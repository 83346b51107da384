package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.RecoverableSecurityException;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.HackedSimpleAdapter;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.exceptions.CustomRecoverableSecurityException;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.IntentUtils;

/**
 * Base for framework activities. It binds a data object and collection, reports errors through
 * dialogs, controls drawer groups and observes data changes through the view model.
 */
@SuppressWarnings("ConstantConditions")
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements
		IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable,
			DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
				Observer<DataObjectHolder> {
	/**
	 * Returns null for a null parent instead of throwing.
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
		View view = findView (android.R.id.content);

		// Lookups need the activity's content view to be in place, so calling this before a layout
		// is set throws.
		if (view == null)
			throw new NullPointerException ("Error, no main view found for this activity");

		// A view tagged "##FRAME##" plus the name wins over a plain tag of the same name, so a
		// frame and a control can share a name and the frame is returned.
		T vFrame = view.findViewWithTag ("##FRAME##" + sName);

		if (vFrame != null)
			return vFrame;

		return view.findViewWithTag (sName);
	}

	public void hideDrawerGroup (String sId) {
		// The layout must contain group_drawer_layout; otherwise the child count call throws. Only
		// the first group with a matching id is affected.
		final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
		int children = vDrawerLayout.getChildCount();
		for (int idx = 0; idx < children; idx++) {
			final View vChild = vDrawerLayout.getChildAt(idx);

			if (!(vChild instanceof EditGroupView)) {
				continue;
			}

			if (sId.equals(((EditGroupView)vChild).getGroupId())) {
				// The drawer change is posted to the UI thread, so callers may use this from any
				// thread.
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
				// A null bLock locks the drawer in its current state: an open drawer stays locked
				// open and a closed one stays locked closed. True always locks it closed and false
				// always locks it open.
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

	protected IXoneCollection dataCollection;

	/**
	 * Matches the broadcast that asks every activity to finish.
	 */
	private static IntentFilter createIntentFilter() {
		IntentFilter vResult = new IntentFilter ();
		vResult.addAction ("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
		return vResult;
	}

	private IXoneObject dataObject;
	private int nMessageBoxOptions, nMessageBoxRepeat;
	private String sMessageBoxSound, sMessageBoxVibrate;

	private AlertDialog vErrorDialog;

	private android.widget.SimpleAdapter getSimpleAdapter (ArrayList<HashMap<String, Object>> aLstEntries) {
		// Apps targeting API 26 or later get HackedSimpleAdapter. Both adapters map the "title"
		// entry to text1.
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
		// Only the Auto and FullAuto refresh modes bind the data object to the view model. Other
		// modes, or objects that are not XoneDataObject, are only stored.
		if (vRefreshMode == RefreshMode.Auto || vRefreshMode == RefreshMode.FullAuto) {
			if (dataObject instanceof XoneDataObject) {
				XOneViewModel model = ViewModelProviders.of(this).get(XOneViewModel.class);
				((XoneDataObject)dataObject).setViewModel(model);
				// LiveData.observe must be called on the main thread, so calls from other threads
				// are posted there.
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

	private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;

	@Override
	public final void addLifecycleListener(IActivityLifecycleListener lifecycleListener) {
		if (lifecycleListener == null)
			return;

		// The list is created on first use. Null listeners and duplicates are ignored, so each
		// listener is notified at most once.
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
		IXoneApp vXoneApp = xoneApp.getAppData();
		if (vXoneApp == null)
			return null;

		try {
			// Returns null both when there is no app data and when the lookup throws.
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
		if (dataCollection == null)
			return sDefaultValue;

		try {
			String sValue = dataCollection.CollPropertyValue(sPropName);

			// An empty value counts as missing and yields the default, the same as a failed
			// lookup.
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
		if (dataObject == null)
			return sDefaultValue;

		// An empty field name returns the default without querying the object.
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
		// Unlike the other short overloads, this one defaults to null rather than "".
		return SafeFramePropertyValue(dataObject, sNodeId, sPropName, null);
	}

	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	public static String SafeFramePropertyValue (IXoneObject dataObject, String sNodeId, String sPropName, String sDefaultValue)
	{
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
	// This assumes the app data object implements IScriptRuntime; otherwise the cast throws
	// ClassCastException.
	return (IScriptRuntime) getAppData ();
	}

	@SuppressWarnings({"unused", "WeakerAccess"})
	public static void SafeDismissDialog(Dialog someDialog) {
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
		String sBgColor = SafeCollPropertyValue (oCollection, "bgcolor");
		// When the collection has no screen-orientation, the app-wide orientation is used.
		String sTargetScreenOrientation = SafeCollPropertyValue (oCollection, "screen-orientation", xoneApp.get ().getScreenOrientation ());
		String sWindowReSizeMode = SafeCollPropertyValue(oCollection, "window-keyboard-behaviour", "");


		Intent vIntent;
		xoneApp app = xoneApp.get ();

		// Only the exact values "portrait" and "landscape" pick a locked-orientation activity. Any
		// other value gets the activity that follows the device.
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
		// From Android Q on, a RecoverableSecurityException is wrapped together with the command
		// name and uri. handleError can then launch the user action and carry them along. Any
		// other throwable is rethrown unchecked, so this method never returns normally.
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
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ex instanceof CustomRecoverableSecurityException) {
			try {
				CustomRecoverableSecurityException exception = (CustomRecoverableSecurityException) ex;
				// The wrapped data intent is passed as the fill-in intent. The outcome comes back
				// to onActivityResult with request code 8008. If the sender fails, the error falls
				// through to the normal dialog path.
				startIntentSenderForResult(exception.getWrappedException().getUserAction().getActionIntent().getIntentSender(), 8008,
						exception.getData(), 0, 0, 0, null);
				return;
			} catch (IntentSender.SendIntentException sendEx) {
				sendEx.printStackTrace();
			}
		}

		// While code is being hot-swapped, layout exceptions are dropped without a dialog. Errors
		// that handleAppDataError reports as handled also stop here.
		if (ex instanceof LayoutException && xoneApp.get().isHotswappingCode()) {
			return;
		}
		else if (handleAppDataError(ex)) {
			return;
		}

		ex.printStackTrace();

		// A destroyed activity cannot show a dialog, so a bug report is sent instead.
		if (isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An exception has happened while the activity was being destroyed");
			new SendBugReportTask(getApplicationContext(), ex).execute();
			return;
		}

		// Only one error dialog is shown at a time. Errors that arrive while it is showing are
		// dropped.
		if (vErrorDialog != null && vErrorDialog.isShowing()) {
			return;
		}

		if (Utils.isUiThread()) {
			try {
				vErrorDialog = getErrorDialog(ex);
				vErrorDialog.show();

				// The message view exists only once the dialog has been shown, so the typeface is
				// set after show().
				TextView textView = vErrorDialog.findViewById(android.R.id.message);
				if (textView != null)
					textView.setTypeface(getDefaultTypeface());
			} catch (Exception exSend) {
				exSend.printStackTrace();
				// If the dialog cannot be built or shown, the original error still reaches a bug
				// report.
				new SendBugReportTask(getApplicationContext(), ex).execute();
			}
		}
		else {
			runOnUiThread (new Runnable () {
				@Override
				public void run()
				{
					try {
						// The activity may have been destroyed between posting this runnable and
						// running it, so this is checked again.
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
	 * Holds the activity weakly so a pending post does not keep a finished activity alive. It
	 * skips observing once the activity is gone or destroyed.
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
		if (dataObjectHolder == null)
			return;

		try {
			HashSet<String> updatedFields = new HashSet<> ();
			// Only the single field named by the holder is refreshed, not the whole view.
			updatedFields.add(dataObjectHolder.getFieldName());
			Refresh(updatedFields);
		} catch (Exception e) {
			// Failures during refresh are shown through the normal error path instead of escaping
			// the observer.
			handleError (e);
		}
	}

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

	@Override
	public void handleError (final Throwable ex, final DialogInterface.OnClickListener onClickListener) {
		ex.printStackTrace();

		if (isDestroyedCompat()) {
			Utils.DebugLog("XoneAndroidFramework", "An error has happened while the activity was being destroyed");
			return;
		}

		if (Utils.isUiThread()) {
			// Unlike the single-argument overload, this one does not skip a new dialog when one is
			// already showing; it replaces the stored reference.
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
		AlertDialog vResult = getErrorDialogBuilder (parentActivity, ex, sMessage, null).create ();
		// The owner activity ties the dialog to the activity that shows it.
		vResult.setOwnerActivity (parentActivity);

		return vResult;
	}

}
