/*
 * Builds the edit screen over three hops between threads. onCreate reads the intent and starts
 * EditViewCreationThread, which calls beginEditViewCreation to resolve the collection and object
 * off the UI thread. BeforeEditRunnable then runs the before-edit node on the UI thread, and
 * doLoadTabItemsFinish finally fills lstGroupKeys, the tab headers and the pager. lstGroupKeys is
 * the shared index that ties tab header positions, pager pages and ShowTabById together. Saving
 * goes through SaveObjectAsyncTask, guarded by bIsSaving, and the closes in this class go through
 * finishEditViewActivity, which always finishes on the UI thread.
 */
package com.pelvera.android.framework.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.EditGroupAdapter;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.callbacks.OnBeforeEditCallback;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.threads.EditViewCreationThread;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import xone.utils.StringUtils;

/**
 * Edit screen of one object: its groups as tabs (one EditGroupView each, in the pager
 * R.id.tabcontent), each group's frames and controls as the collection's layout places them.
 * The object is found or created from the intent (collname, newobject, index, orphanObjectHashCode,
 * pushobject + parentID) by EditViewCreationThread, the collection's before-edit node runs, then
 * CreateTabsAsyncTask clones the layout for the object and doLoadTabItemsFinish builds the tabs.
 * "Save" (or back, when the screen was opened with saveandquit) writes the text being typed,
 * saves the object (which checks the fields' validation formulas) and closes with result 10; a
 * failed validation shows its message and leaves the screen open.
 */
public class EditViewHyper extends XoneBaseActivity
{
	/**
	 * Result set by SaveObjectAsyncTask after a save with no error; back without saving closes
	 * with RESULT_CANCELED instead.
	 */
	public static final int RESULT_CODE_SUCCESS = 10;
	public static final int RESULT_CODE_ERROR = 12;
	private static final int MENU_SAVE = 1;
	/**
	 * Node names looked up on the edited object with GetNode; the before-edit node runs once
	 * before the tabs are built, the drop node on each executeDragNode call.
	 */
	private static final String BEFORE_EDIT_NODE = "before-edit";
	private static final String DROP_NODE = "ondrop";

	private ViewPager vGroupsPager;
	private LinearLayout vTabsContainer;
	private EditGroupAdapter groupAdapter;
	/**
	 * Keys of the visible groups in layout order; index i is at once pager page i and tab header
	 * child i, so the three must be rebuilt together.
	 */
	private final List<String> lstGroupKeys = new ArrayList<>();
	/**
	 * Volatile because setIsRefreshing and isRefreshing may be called from threads other than the
	 * UI thread that sets it during Refresh.
	 */
	private volatile boolean bIsRefreshing;
	private boolean bRefreshChildren;
	private boolean bIsPaused;
	/**
	 * Set by saveAndQuit and cleared in SaveObjectAsyncTask.onPostExecute, so a second save
	 * request while one is running is ignored.
	 */
	private boolean bIsSaving;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final xoneApp app = getApp();
		// Registers this screen with the app before anything else, so code reached from the
		// creation thread can find it as the current and last edit view.
		app.addActivityToStack(this, getActivityID());
		app.setLastEditView(this);
		app.setCurrentActivity(this);

		final Intent intent = getIntent();
		// saveandquit makes back save instead of cancel; orphanObjectHashCode of -1 means no
		// orphan object, and getTargetObject then looks at the other extras.
		bSaveAndQuit = intent.getBooleanExtra("saveandquit", false);
		bIsPanel = intent.getBooleanExtra("ispanel", false);
		nOrphanObjectHashCode = intent.getIntExtra("orphanObjectHashCode", -1);
		setEditMask(intent.getIntExtra("mask", 0));
		applyKeyboardBehaviour(intent.getStringExtra("window-keyboard-behaviour"));

		// The content view must be set before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.editview);
		vGroupsPager = findViewById(R.id.tabcontent);
		vTabsContainer = findViewById(R.id.tabs_container);

		final String sBgColor = intent.getStringExtra("bgcolor");
		if (!TextUtils.isEmpty(sBgColor))
			findViewById(R.id.editmainframe).setBackgroundColor(StringUtils.SafeToColor(sBgColor, Color.WHITE));

		// Stays true until doLoadTabItemsFinish ends, in its finally block, whether or not the
		// tabs were built.
		bIsCreating = true;
		createDispatcher();
		// Object lookup and layout work run off the UI thread; the thread calls back into
		// beginEditViewCreation.
		new EditViewCreationThread(this, savedInstanceState).start();
	}

	private void applyKeyboardBehaviour(String sBehaviour)
	{
		// Any other value, or none, leaves the window's default soft input mode.
		if ("resize".equals(sBehaviour))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		else if ("pan".equals(sBehaviour))
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Runs on EditViewCreationThread: finds the collection and the object, then runs the
	 * before-edit node (if the collection has one) on the UI thread; OnBeforeEditCallback goes on
	 * with the tabs.
	 */
	public void beginEditViewCreation(Bundle savedInstanceState) throws InterruptedException, LayoutException
	{
		final IXoneApp appData = getAppData();
		if (appData == null)
			throw new IllegalStateException("EditViewHyper: the application is not loaded");

		final Intent intent = getIntent();
		final String sCollName = intent.getStringExtra("collname");
		try
		{
			// Failures and a missing collection both surface as LayoutException, so the creation
			// thread deals with a single exception type.
			dataCollection = appData.GetCollection(sCollName);
		}
		catch (Exception e)
		{
			throw LayoutException.newInstance("Cannot get collection " + sCollName + ": " + e.getMessage());
		}
		if (dataCollection == null)
			throw LayoutException.newInstance("Collection " + sCollName + " doesn't exist");

		final IXoneObject dataObject;
		try
		{
			dataObject = getTargetObject(intent, dataCollection);
		}
		catch (InterruptedException e)
		{
			// Rethrown unwrapped so the creation thread can tell a cancelled creation from a real
			// error.
			throw e;
		}
		catch (Exception e)
		{
			throw LayoutException.newInstance(null, e);
		}
		if (dataObject == null)
			throw LayoutException.newInstance("No object to edit in collection " + sCollName);

		setDataObject(dataObject);

		// Thread.interrupted also clears the flag; a cancel arriving while the object was being
		// found stops here before any UI work is queued.
		if (Thread.interrupted())
			throw new InterruptedException();

		// The node lookup happens on this worker thread; only the boolean crosses to the UI
		// thread.
		final boolean bHasBeforeEdit = dataObject.GetNode(BEFORE_EDIT_NODE) != null;
		runOnUiThread(new BeforeEditRunnable(this, bHasBeforeEdit));
	}

	private IXoneObject getTargetObject(Intent intent, IXoneCollection collection) throws Exception
	{
		final xoneApp app = getApp();
		// The extras are tried in a fixed priority order: orphan hash code, pushobject, newobject,
		// index, then the collection's current item. An intent with newobject true and index 3
		// gets a new object, and the index is ignored.
		if (nOrphanObjectHashCode != -1)
			return app.getEditObject(nOrphanObjectHashCode);

		if (intent.getBooleanExtra("pushobject", false))
			return app.getEditObject(intent.getIntExtra("parentID", 0));

		if (intent.getBooleanExtra("newobject", false))
		{
			// The new object is added to the collection before editing, so it is part of the
			// collection even if the screen is later cancelled.
			final IXoneObject newObject = collection.CreateObject();
			collection.AddItem(newObject);
			return newObject;
		}

		final int nIndex = intent.getIntExtra("index", -1);
		// A negative or absent index falls through to the collection's current item.
		if (nIndex >= 0)
			return collection.get(nIndex);

		return collection.getCurrentItem();
	}

	/** Starts the before-edit node, or goes straight on with the tabs. */
	private static class BeforeEditRunnable implements Runnable
	{
		/**
		 * Weak so a queued runnable does not keep a closed screen alive; run returns quietly if
		 * the activity is gone or destroyed.
		 */
		private final WeakReference<EditViewHyper> weakReferenceActivity;
		private final boolean bHasBeforeEdit;

		BeforeEditRunnable(EditViewHyper activity, boolean bHasBeforeEdit)
		{
			this.weakReferenceActivity = new WeakReference<>(activity);
			this.bHasBeforeEdit = bHasBeforeEdit;
		}

		@Override
		public void run()
		{
			final EditViewHyper activity = weakReferenceActivity.get();
			if (activity == null || activity.isDestroyedCompat())
				return;

			final OnBeforeEditCallback callback = new OnBeforeEditCallback(activity);
			// Without a before-edit node the callback is told success at once, so both paths
			// continue through the same OnBeforeEditCallback.
			if (!bHasBeforeEdit)
			{
				callback.onSuccess();
				return;
			}

			try
			{
				// The serial executor runs node tasks one at a time in the order they are
				// submitted.
				new ExecuteNodeAsyncTask(activity, activity.getDataObject(), activity.getHandler(), BEFORE_EDIT_NODE,
						0, false, null, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
			catch (Exception e)
			{
				activity.handleError(e);
			}
		}
	}

	/**
	 * onBackPressed saves only when this is true, so a screen whose before-edit step did not
	 * succeed is cancelled on back instead of saved.
	 */
	public void setBeforeEditOk(boolean bBeforeEditOk)
	{
		this.bBeforeEditOk = bBeforeEditOk;
	}

	/**
	 * Called by CreateTabsAsyncTask once the layout clone has the object as its host: one tab per
	 * visible group of the layout's root.
	 */
	public void doLoadTabItemsFinish()
	{
		try
		{
			final IXoneObject dataObject = getDataObject();
			final XoneDataLayout rootLayout = _XoneViewLayout.getRootLayout();
			final IXoneCollection collection = getDataCollection();

			setTitle(StringUtils.getString(collection.CollPropertyValue("title"), collection.getName()));

			// Cleared first so a rebuild does not add group keys twice.
			lstGroupKeys.clear();
			for (String sKey : rootLayout.getOrderedKeys())
			{
				final XoneDataLayout groupLayout = rootLayout.get(sKey);
				// Groups with no layout child, or whose disablevisible formula is true, get no tab
				// and no page.
				if (groupLayout == null || !isGroupVisible(collection, dataObject, sKey))
					continue;
				lstGroupKeys.add(sKey);
			}

			// When the usable size has not been measured (width or height 0 or less), the full
			// display size is used instead.
			updateUsableScreenSizeSync();
			int nWidth = getMaxScreenWidth();
			int nHeight = getMaxScreenHeight();
			if (nWidth <= 0 || nHeight <= 0)
			{
				final DisplayMetrics metrics = getResources().getDisplayMetrics();
				nWidth = metrics.widthPixels;
				nHeight = metrics.heightPixels;
			}

			// Headers are built before the adapter is set so that selectTabHeader(0) below finds
			// them.
			buildTabHeaders(collection);
			groupAdapter = new EditGroupAdapter(getHandler(), dataObject, rootLayout, lstGroupKeys, true, nWidth, nHeight, 100, 100);
			// Keeping every group as an offscreen page keeps all group views built, so
			// getGroupViews, Refresh and findControl reach controls in every tab; Math.max keeps
			// the limit at 1 when there are no groups.
			vGroupsPager.setOffscreenPageLimit(Math.max(1, lstGroupKeys.size()));
			// Swiping the pager moves the header selection; header clicks move the pager, so both
			// stay in step.
			vGroupsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					selectTabHeader(position);
				}
			});
			vGroupsPager.setAdapter(groupAdapter);
			selectTabHeader(0);
		}
		catch (Exception e)
		{
			handleError(e);
		}
		finally
		{
			bIsCreating = false;
		}
	}

	private static boolean isGroupVisible(IXoneCollection collection, IXoneObject dataObject, String sGroup) throws Exception
	{
		// An empty disablevisible makes the group visible; otherwise the group is hidden when the
		// formula evaluates true for the object.
		final String sDisableVisible = collection.GroupPropertyValue(sGroup, "disablevisible");
		return TextUtils.isEmpty(sDisableVisible) || !FormulaUtils.evalFormula(dataObject, sDisableVisible);
	}

	private void buildTabHeaders(IXoneCollection collection) throws Exception
	{
		vTabsContainer.removeAllViews();
		for (int i = 0; i < lstGroupKeys.size(); i++)
		{
			final String sGroup = lstGroupKeys.get(i);
			final EditTabHeaderItem vTab = new EditTabHeaderItem(this);
			// The header text is the group's name property, or the group key when that is empty.
			vTab.init(sGroup, StringUtils.getString(collection.GroupPropertyValue(sGroup, "name"), sGroup));
			// Copied into a final local for the click listener, which needs the position fixed at
			// creation.
			final int nPosition = i;
			vTab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setTabNewSelected((EditTabHeaderItem) v);
					vGroupsPager.setCurrentItem(nPosition);
				}
			});
			vTabsContainer.addView(vTab);
		}
		// A single group needs no tabs.
		findViewById(R.id.tabs_container_horizontal_scroll).setVisibility(lstGroupKeys.size() > 1 ? View.VISIBLE : View.GONE);
	}

	private void selectTabHeader(int nPosition)
	{
		// Exactly one header is marked selected; a position past the last header leaves none
		// selected.
		for (int i = 0; i < vTabsContainer.getChildCount(); i++)
		{
			final EditTabHeaderItem vTab = (EditTabHeaderItem) vTabsContainer.getChildAt(i);
			vTab.setTabSelected(i == nPosition);
			if (i == nPosition)
				setTabSelected(vTab);
		}
	}

	/** The group views built so far, in the groups pager and in the drawers. */
	private List<EditGroupView> getGroupViews()
	{
		final List<EditGroupView> lstViews = new ArrayList<>();
		// Only direct children of the pager that are EditGroupView are collected, so pages the
		// adapter has not yet built are left out.
		if (vGroupsPager != null)
			for (int i = 0; i < vGroupsPager.getChildCount(); i++)
				if (vGroupsPager.getChildAt(i) instanceof EditGroupView)
					lstViews.add((EditGroupView) vGroupsPager.getChildAt(i));
		return lstViews;
	}

	// ---- saving ----

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.edit_save);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_SAVE)
		{
			saveAndQuit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// With saveandquit, back behaves like Save, but only once the before-edit step has
		// succeeded.
		if (bSaveAndQuit && bBeforeEditOk)
			saveAndQuit();
		else
			finishEditViewActivity(RESULT_CANCELED);
	}

	/**
	 * Writes the text of the focused box, saves the object and closes the screen with result 10.
	 * A failed validation or save shows the error and leaves the screen open.
	 */
	public void saveAndQuit()
	{
		// Ignored while a save is running or before the object is known.
		if (bIsSaving || getDataObject() == null)
			return;

		bIsSaving = true;
		new SaveObjectAsyncTask(this).execute();
	}

	private static class SaveObjectAsyncTask extends AsyncTask<Void, Void, Exception>
	{
		private final WeakReference<EditViewHyper> weakReferenceActivity;

		SaveObjectAsyncTask(EditViewHyper activity)
		{
			this.weakReferenceActivity = new WeakReference<>(activity);
		}

		@Override
		protected Exception doInBackground(Void... params)
		{
			final EditViewHyper activity = weakReferenceActivity.get();
			if (activity == null)
				return null;

			try
			{
				// Writes the focused box's text into the object first, so the Save below includes
				// what is still being typed.
				activity.updateLastFocusedViewWithException();
				activity.getDataObject().Save();

				// Save may finish without throwing but leave an error in the app; a nonzero error
				// number becomes the returned exception. For example, number 5 with an empty
				// description gives "Error 5".
				final IXoneApp appData = getAppData();
				if (appData != null && appData.ContainsError())
				{
					final IXoneError error = appData.getError();
					final String sMessage = error == null ? null : error.getDescription();
					if (error != null && error.getNumber() != 0)
						return new Exception(TextUtils.isEmpty(sMessage) ? "Error " + error.getNumber() : sMessage);
				}
				return null;
			}
			catch (Exception e)
			{
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception e)
		{
			final EditViewHyper activity = weakReferenceActivity.get();
			if (activity == null)
				return;

			// Cleared before the error check so the user can try saving again after a failed
			// validation.
			activity.bIsSaving = false;
			if (e != null)
			{
				activity.handleError(e);
				return;
			}
			// Reached only when Save raised nothing and left no nonzero error.
			activity.finishEditViewActivity(RESULT_CODE_SUCCESS);
		}
	}

	// ---- XoneBaseActivity ----

	@Override
	public boolean setControlFocus(String sName)
	{
		final View vControl = findControl(sName);
		// For XOneEditText the inner editable field takes focus, because focusing the wrapper
		// would not place the cursor in the box.
		if (vControl instanceof XOneEditText)
			return ((XOneEditText) vControl).getEditableFieldView().requestFocus();
		return vControl != null && vControl.requestFocus();
	}

	private View findControl(String sName)
	{
		final View vContent = findViewById(R.id.tabcontent);
		// Controls are tagged with their property name; the search covers every page the pager
		// currently holds.
		return vContent == null ? null : vContent.findViewWithTag(sName);
	}

	@Override
	public void refreshValueInternal(final LinkedHashSet<String> vChilds) throws Exception
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final IXoneObject dataObject = getDataObject();
					for (String sProp : vChilds)
					{
						final View vControl = findControl(sProp);
						// Controls that are not IViewAssignable are skipped; the loop runs on the
						// UI thread because it changes views.
						if (vControl instanceof IViewAssignable)
							((IViewAssignable) vControl).refreshValue(dataObject, sProp);
					}
				}
				catch (Exception e)
				{
					handleError(e);
				}
			}
		});
	}

	@Override
	public void setScrollSeleted(int nFirst, int nSecond)
	{
		_scrollXSelected = nFirst;
		_scrollYSelected = nSecond;
	}

	@Override
	public void ShowTabById(final String sIdTab, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration) throws Exception
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Transitions are not applied; an unknown group id leaves the page unchanged, and
				// the pager listener updates the header.
				final int nPosition = lstGroupKeys.indexOf(sIdTab);
				if (nPosition >= 0)
					vGroupsPager.setCurrentItem(nPosition);
			}
		});
	}

	@Override
	public void showTabContent(boolean keep, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration) throws Exception
	{
		// Prefers the tab just clicked, then the one already selected; with neither, nothing
		// happens.
		EditTabHeaderItem vTab = getTabNewSelected();
		if (vTab == null)
			vTab = getTabSelected();
		if (vTab != null)
			ShowTabById(vTab.getGroupId(), sInTransition, nInTransitionDuration, sOutTransition, nOutTransitionDuration);
	}

	@Override
	public void showTabContent(boolean keep, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration, String userGroups) throws Exception
	{
		// userGroups is not used; this forwards to the five-argument version.
		showTabContent(keep, sInTransition, nInTransitionDuration, sOutTransition, nOutTransitionDuration);
	}

	@Override
	public void setRefreshChildren(boolean bRefreshChildren)
	{
		this.bRefreshChildren = bRefreshChildren;
	}

	@Override
	public void setIsRefreshing(boolean bIsRefreshing)
	{
		this.bIsRefreshing = bIsRefreshing;
	}

	@Override
	public boolean isRefreshing()
	{
		return bIsRefreshing;
	}

	@Override
	public void finishEditViewActivity(final int nResult)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Stores the code in the base class as well as the activity result; posted to the
				// UI thread so callers on any thread can close the screen.
				setResultCode(nResult);
				setResult(nResult);
				finish();
			}
		});
	}

	@Override
	public void finishEditViewActivity()
	{
		// Closes with the result code stored earlier by setResultCode.
		finishEditViewActivity(getResultCode());
	}

	@Override
	public int getFixedGroupsWidth()
	{
		return 0;
	}

	@Override
	public int getFixedGroupsHeight()
	{
		return 0;
	}

	@Override
	public void editCustomObject(IXoneObject iXoneObject)
	{
		getApp().editCustomObject(iXoneObject);
	}

	@Override
	public void editCustomObject(IXoneObject iXoneObject, int nCollectionNumber)
	{
		getApp().editCustomObject(iXoneObject);
	}

	// ---- IXoneActivity ----

	@Override
	public void Refresh(HashSet<String> hsFormulasFields)
	{
		Refresh(false, hsFormulasFields);
	}

	/**
	 * Refreshes the controls of the given properties (all of them for none) with the object's
	 * current values, on the UI thread. The formula fields are refreshed with them, since a
	 * changed value may change what they show.
	 */
	@Override
	public void Refresh(boolean bForceRefresh, HashSet<String> hsFields)
	{
		// Null or empty means refresh everything: null is passed on to the group views. Otherwise
		// a copy widened with formula fields is used, and the caller's set is not changed.
		final HashSet<String> hsFormulasFields = hsFields == null || hsFields.isEmpty() ? null : addFormulaFields(hsFields);
		final Runnable refresh = new Runnable()
		{
			@Override
			public void run()
			{
				// A refresh posted to a screen that was destroyed meanwhile is dropped.
				if (isDestroyedCompat())
					return;
				bIsRefreshing = true;
				try
				{
					for (EditGroupView vGroup : getGroupViews())
						vGroup.refresh(hsFormulasFields);
				}
				catch (Exception e)
				{
					handleError(e);
				}
				finally
				{
					bIsRefreshing = false;
					bRefreshChildren = false;
				}
			}
		};
		// Runs inline when already on the UI thread, so a refresh from UI code finishes before it
		// returns.
		if (Utils.isUiThread())
			refresh.run();
		else
			runOnUiThread(refresh);
	}

	private HashSet<String> addFormulaFields(HashSet<String> hsFields)
	{
		// Example: {"price"} with a prop "total" that has a formula becomes {"price", "total"}.
		final HashSet<String> hsAll = new HashSet<>(hsFields);
		final IXoneCollection collection = getDataCollection();
		if (collection == null)
			return hsAll;
		// Each "prop" node with a non-empty formula attribute adds its name attribute to the set.
		final IXmlNodeList props = collection.GetNodeList("prop");
		for (int i = 0; props != null && i < props.count(); i++)
			if (!TextUtils.isEmpty(props.get(i).getAttrValue("formula")))
				hsAll.add(props.get(i).getAttrValue("name"));
		return hsAll;
	}

	@Override
	public void HandleErrors(int nErrorCode, CharSequence sOrigin, CharSequence sException)
	{
		if (isDestroyedCompat())
			return;
		// An empty origin is replaced by the generic error title; no dialog is shown on a
		// destroyed screen.
		showInfoMessageDialog(nErrorCode, TextUtils.isEmpty(sOrigin) ? getString(R.string.error) : sOrigin, sException);
	}

	@Override
	public boolean isLandscape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public boolean isPortrait()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	public boolean isPaused()
	{
		return bIsPaused;
	}

	@Override
	public int relayout()
	{
		// Forced refresh of every field; always returns 0.
		Refresh(true, null);
		return 0;
	}

	@Override
	public void startReplicator()
	{
		Utils.startReplicator(getApplicationContext(), "EditViewHyper", null, null);
	}

	/** Runs the collection's drop node with the dragged frame and the frame it was dropped on. */
	public void executeDragNode(String sDragged, String sTarget)
	{
		final IXoneObject dataObject = getDataObject();
		// Without an object or an ondrop node, the drag does nothing.
		if (dataObject == null || dataObject.GetNode(DROP_NODE) == null)
			return;

		// The node gets two arguments: the dragged frame's name first, then the target's.
		new ExecuteNodeAsyncTask(this, dataObject, getHandler(), DROP_NODE, new Object[] { sDragged, sTarget })
				.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	// ---- lifecycle ----

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clears the paused flag and points the app's current and last edit view back at this
		// screen once it is in front again.
		bIsPaused = false;
		getApp().setCurrentActivity(this);
		getApp().setLastEditView(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Read back through isPaused.
		bIsPaused = true;
	}
}
