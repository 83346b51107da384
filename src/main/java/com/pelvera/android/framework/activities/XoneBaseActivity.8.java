package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.LoadingDialogStatus;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.MacroTools;
import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneValidationException;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.IntentUtils;

/**
 * Base screen for script-driven activities. It builds error dialogs, reacts to exit and login
 * macros found in app errors, tracks the usable content size and shows the script progress or wait
 * dialogs.
 */
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener,
		IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
		Observer<DataObjectHolder> {
	private int nResultCode;

	private boolean bIsActivityVisible;

	protected boolean bIsWaitDialog;

	private int nCodeMessage = 0;
	private CharSequence sTitleMessage;
	private CharSequence sTextMessage;

	private EditTabHeaderItem vTabSelected;
	private EditTabHeaderItem vTabNewSelected;

	private boolean bHasMenu;

	private IXmlNode extExecuteNode;

	private int nEditMask;

	private IXmlNode onRefreshNode;

	private IXoneObject dataObject;

	private String sSubClassName;

	private int nMaxScreenWidth;
	private int nMaxScreenHeight;

	private ProgressDialog vProgressDialog;
	private LoadingScreenDialog vLoadingScreen;

	/**
	 * Builds, but does not show, an error dialog. Script, plugin, fail-with-message, validation
	 * and permission errors show their own message with no bug report button. Every other error,
	 * including a null throwable, offers a bug report. Non-debuggable builds replace the text of
	 * those errors with the generic error string.
	 */
	public static AlertDialog.Builder getErrorDialogBuilder(final Activity activity, Throwable throwable,
															CharSequence sMessage,
															final DialogInterface.OnClickListener clickListener) {
		final AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(activity);
		boolean bRequestObject = false;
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
			// The user must press the button to close a permission error; back or an outside touch
			// does not close it.
			if (throwable instanceof PermissionsException) {
				builder.setCancelable(false);
			}
		} else if (throwable instanceof XoneScriptException) {
			// This overwrites any message passed in, even one that is not empty.
			sMessage = getVbscriptErrorMessage((XoneScriptException) throwable);
			sStackTrace = Utils.getThrowableStackTrace(throwable);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error);
			bRequestObject = true;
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
				bRequestObject = true;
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
				bRequestObject = true;
			} else {
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.error);
				bRequestObject = true;
			}
		}

		// Last fallback, so the dialog never shows an empty body.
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
		if (bRequestObject) {
			builder.setNeutralButton(R.string.send_bug_report,
					new SendBugReportListener(activity, sMessage, sStackTrace));
		}

		return builder;
	}

	/**
	 * Release builds never show script details, only the generic error text.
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
	 * A fail-with-message exception is checked by its own message. Anything else is checked by the
	 * description of the pending app error, and only when such an error exists.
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
	 * Returns true when the message or error was consumed, so the caller shows no error dialog.
	 */
	private boolean handleAppDataError(final String sMessage, final IXoneError iXoneError) {
		boolean bErrorHandled = false;
		final String sFinalMessage = sMessage == null ? "" : sMessage;

		// ##EXITAPP## does not contain ##EXIT## as a substring, so it never matches this branch
		// and falls through to its own branch.
		if (sFinalMessage.contains("##EXIT##") || sFinalMessage.contains("##END##")) {
			if (sFinalMessage.contains("##STARTREPLICA##")) {
				startReplicator();
			}

			bErrorHandled = true;

			final int iRC = getIntent().getIntExtra("requestCode", -1);
			// Started with request code 511 or 502, the whole app quits instead of only this
			// screen.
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
			// RESULT_FIRST_USER is 1, so the result code here is 14.
			finishEditViewActivity(Activity.RESULT_FIRST_USER + 13);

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
			// The listed codes are cleared but still reported as not handled, so the caller goes
			// on to show them. -666 is reported as handled and is left uncleared.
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
	 * Returns null when there is no app data or no pending error. Callers must allow for null.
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
	 * The callback runs on every path, including early returns, so callers may chain on it. A
	 * fixed-orientation edit view measures once and keeps that size.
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

		// Posting to the content view defers the read until after layout, when the width and
		// height are no longer 0.
		final Runnable sizeRunnable = new Runnable() {
			@Override
			public void run() {
				final int nContentWidth = vContent.getWidth();
				final int nContentHeight = vContent.getHeight();

				// Only positive sizes overwrite the stored ones, so a read taken before layout
				// keeps the previous values.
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
	 * Reads the size right away. Before the first layout this usually gets 0 and leaves the stored
	 * size unchanged.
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
		// isDestroyed() only exists from API 17. Older versions always report the activity as not
		// destroyed.
		if (Build.VERSION.SDK_INT >= 17) {
			return isDestroyed();
		} else {
			return false;
		}
	}

	/**
	 * Logs only in debuggable builds. The subclass name is worked out once and then cached.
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

	public abstract void ShowTabById(String sIdTab, String sSelectedTab, int nBoundID, String docNode, int nFlags)
			throws Exception;

	public abstract void showTabContent(boolean keep, String sTabIndex, int nBoundID, String docNode, int nFlags)
			throws Exception;

	public void showTabContent(boolean keep, String sTabIndex, int nBoundID, String docNode, int nFlags,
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

	@Override
	public boolean isExecutingScript() {
		return false;
	}

	@Override
	public void setIsExecutingScript(boolean bExecuting, boolean bRefresh) {

	}

	@Override
	public abstract void editCustomObject(IXoneObject iXoneObject);

	@Override
	public String getDefaultMethod() {
		return "Refresh";
	}

	@Override
	public String getName() {
		return "ViewEditObject";
	}

	@Override
	public void showScriptDialogs(final LoadingDialogStatus loadingDialogStatus) {
		// The progress dialog is created on first use and reused after that. It is reset to 0
		// every time it is shown.
		if (loadingDialogStatus.isShowProgressDialog()) {
			if (vProgressDialog == null) {
				vProgressDialog = ScriptProgressDialog.getNew(this, loadingDialogStatus.getProgressTheme());

				setProgressDialog(vProgressDialog);
			}

			resetProgressDialog(vProgressDialog);
		} else if (loadingDialogStatus.isShowWaitDialog()) {
			// The wait dialog is shown only when a loading screen instance already exists.
			if (vLoadingScreen != null) {
				showLoadingScreen(loadingDialogStatus.getWaitDialogText());
			}
		}
	}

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
		return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
	}

	/**
	 * Dialog calls must run on the UI thread, so calls from other threads are posted there.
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
	 * With no global scope the callback runs without binding "self".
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

	/**
	 * Holds the activity weakly so a pending post does not keep a finished screen alive. It skips
	 * registration once the activity is gone or destroyed.
	 */
	private static class LiveDataObserveRunnable implements Runnable {
		private final WeakReference<XoneBaseActivity> weakReferenceActivity;
		private final XOneViewModel viewModel;

		public LiveDataObserveRunnable(XoneBaseActivity activity, XOneViewModel viewModel) {
			this.weakReferenceActivity = new WeakReference<>(activity);
			this.viewModel = viewModel;
		}

		@Override
		public void run() {
			final XoneBaseActivity activity = weakReferenceActivity.get();
			if (activity == null) {
				return;
			}

			if (activity.isDestroyedCompat()) {
				return;
			}

			viewModel.getLiveData().observe(activity, activity);
		}
	}

	public interface UpdateUsableScreenSizeCallback {
		void onFinished();
	}

	/**
	 * Holds the view weakly. If the view has been collected, the background change is dropped.
	 */
	private static class SetBackgroundRunnable implements Runnable {
		private final WeakReference<View> weakReferenceView;
		private final Drawable drawable;

		public SetBackgroundRunnable(View view, Drawable drawable) {
			this.weakReferenceView = new WeakReference<>(view);
			this.drawable = drawable;
		}

		@Override
		public void run() {
			final View view = weakReferenceView.get();
			if (view == null) {
				return;
			}

			//noinspection deprecation
			view.setBackgroundDrawable(drawable);
		}
	}

	private static class SelectedProperty {
		private final IXoneObject dataObject;
		private final String sPropertyName;

		public SelectedProperty(IXoneObject dataObject, String sPropertyName) {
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
	 * Holds the activity weakly and ignores broadcasts once it is gone or destroyed.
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

				// An activity with request code 511 closes only when the entry point is not
				// excluded. If only the main entry is excluded, it returns RESULT_OK with
				// bExcludeMainEntry set and then finishes. Any other activity always finishes.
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
