/*
 * Shows one boolean property of a data object as a checkbox, toggle, radio button or switch, with
 * an optional embedded label, inside a horizontal LinearLayout. createView stores its arguments
 * and calls init. init builds the inner button once and reuses it later through its view id,
 * applies tint colors and per-state images, sizes the view, and creates, refreshes or hides the
 * label. Refresh stores the new arguments and runs init only while the view is not yet created;
 * otherwise it updates size, enablement, visibility, label and value. User changes reach
 * onCheckedChanged, which keeps radio groups exclusive across every XOneCheckBox in the activity
 * content or the open message box, then forwards the change to the parent content.
 */
package com.pelvera.android.framework.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.views.gridpageview.XoneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ColorStateListBuilder;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.utils.LocalizationUtils;

import java.util.ArrayList;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Listens to its own label's clicks to toggle the button, and to the button's checked changes to
 * apply radio-group rules and forward them to vParent.
 */
public class XOneCheckBox
extends LinearLayout
implements IXoneView, IViewAssignable,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	/**
	 * Field property keys naming images for the four button states; createCheckBoxButton needs
	 * both the checked and the unchecked image before it uses any of them.
	 */
	private static final String IMG_CHECKED = "img-checked";
	private static final String IMG_UNCHECKED = "img-unchecked";
	private static final String IMG_CHECKED_DISABLED = "img-checked-disabled";
	private static final String IMG_UNCHECKED_DISABLED = "img-unchecked-disabled";

	/**
	 * cssItem is kept as passed in, while _cssObj is the resolved XoneCSSTextBox that the label
	 * receives and getCSSItem returns.
	 */
	private IXoneCSSBaseObject cssItem;
	private XoneCSSTextBox _cssObj;
	private XOneLabelOnly vLabel;
	/**
	 * Receives forwarded checked changes; isContentParent also tests its type to decide whether
	 * the button is read-only.
	 */
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private String sProp;
	/**
	 * Parent and screen sizes used to resolve width, height, margin and image size strings into
	 * pixels.
	 */
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private XoneDataLayout dataLayout;
	/**
	 * Set at the end of init; Refresh uses it to choose between a full init and a partial update,
	 * and init uses it to build the state images only once.
	 */
	private boolean bIsCreated;
	/**
	 * Reset from bIsDisabled by createView and Refresh; within one pass refreshDisableEdit can
	 * only turn it on, never off.
	 */
	private boolean bDisableEdit;
	/**
	 * These three hold createView's bFloating, bIsSeparator and bIsHidden values and are passed on
	 * to the label's createView in that order; Refresh does not update them.
	 */
	private boolean bStart;
	private boolean bEnd;
	private boolean bLast;
	/**
	 * Zoom factors applied through Utils.getZoom to nWidth and nHeight when building layout
	 * params.
	 */
	private int nZoomX;
	private int nZoomY;
	/**
	 * Resolved size before zoom; also the reference size for the img-width and img-height
	 * properties.
	 */
	private int nWidth;
	private int nHeight;
	private int nFactor;
	/**
	 * Value of the radio-group property; null or empty means the box belongs to no group.
	 */
	private String sRadioGroup;
	private boolean bAllowRadioGroupUncheck;
	/**
	 * Reset to true by every init, so setExternalEnabled(false) only holds if it is called after
	 * createView and before the next refreshDisableEdit.
	 */
	private boolean bExternalEnabled;
	/**
	 * Inner button carrying the id editcheckbox; null until initCompoundButton runs, and every
	 * public accessor assumes it exists.
	 */
	private CompoundButton vCompoundButton;

	private List<FrameBitmapData> lstBitmaps;

	/**
	 * The constructors only pass their arguments to the superclass; the view stays empty until
	 * createView is called.
	 */
	public XOneCheckBox(Context context) {
		super(context);
	}

	public XOneCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOneCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * When both the checked and unchecked images are set and load, replaces the button indicator
	 * with a StateListDrawable; the disabled images are used only if both load, otherwise the
	 * enabled images also cover the disabled states.
	 */
	private void createCheckBoxButton() throws Exception
	{
		final String sImgChecked = dataObject.FieldPropertyValue(sProp, IMG_CHECKED);
		final String sImgUnchecked = dataObject.FieldPropertyValue(sProp, IMG_UNCHECKED);
		final String sImgCheckedDisabled = dataObject.FieldPropertyValue(sProp, IMG_CHECKED_DISABLED);
		final String sImgUncheckedDisabled = dataObject.FieldPropertyValue(sProp, IMG_UNCHECKED_DISABLED);

		if (!TextUtils.isEmpty(sImgChecked) && !TextUtils.isEmpty(sImgUnchecked))
		{
			IXoneAndroidApp app = getApp();

			// Image sizes resolve against nWidth and nHeight, so init must compute those before
			// calling this method, as it does.
			final int nImgWidth = Utils.getDimensionFromString(getContext(),
					dataObject.FieldPropertyValue(sProp,"img-width"),
					app.getBaseWidth(), nWidth, nScreenWidth);
			final int nImgHeight = Utils.getDimensionFromString(getContext(),
					dataObject.FieldPropertyValue(sProp,"img-height"),
					app.getBaseHeight(), nHeight, nScreenHeight);

			// Each image path is made absolute against the app's execution path, swapped for a
			// localized file name when translation is on, then loaded at the resolved size.
			Drawable drwChecked = app.loadExternalFixedDrawableFile(
					getContext(),
					LocalizationUtils.getLocaleFileName(getContext(),
							Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImgChecked,
									false, 2), app.useTranslation()),
							0, nImgWidth, nImgHeight);

			Drawable drwUnchecked = app.loadExternalFixedDrawableFile(
					getContext(),
					LocalizationUtils.getLocaleFileName(getContext(),
							Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImgUnchecked,
									false, 2), app.useTranslation()),
							0, nImgWidth, nImgHeight);

			Drawable drwCheckedDisabled = app.loadExternalFixedDrawableFile(
					getContext(),
					LocalizationUtils.getLocaleFileName(getContext(),
							Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImgCheckedDisabled,
									false, 2), app.useTranslation()),
							0, nImgWidth, nImgHeight);

			Drawable drwUncheckedDisabled = app.loadExternalFixedDrawableFile(
					getContext(),
					LocalizationUtils.getLocaleFileName(getContext(),
							Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImgUncheckedDisabled,
									false, 2), app.useTranslation()),
							0, nImgWidth, nImgHeight);

			if (drwChecked != null && drwUnchecked != null) {
				StateListDrawable states = new StateListDrawable();

				// Each entry names both the checked and the enabled state, so every combination
				// matches exactly one entry; for example, checked and disabled selects the third
				// entry.
				states.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, drwChecked);
				states.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_enabled}, drwUnchecked);

				if (drwCheckedDisabled != null && drwUncheckedDisabled != null) {
					states.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled}, drwCheckedDisabled);
					states.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled}, drwUncheckedDisabled);
				} else {
					states.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_enabled}, drwChecked);
					states.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_enabled}, drwUnchecked);
				}

				vCompoundButton.setButtonDrawable(states);
				vCompoundButton.setPadding(vCompoundButton.getWidth() + 10, vCompoundButton.getPaddingTop(),
						vCompoundButton.getPaddingRight(), vCompoundButton.getPaddingBottom());
			}
		}

		// The button shows no text of its own; any caption comes from the separate label view.
		vCompoundButton.setText(null);
	}

	/**
	 * On API 14 and newer, the created buttons are styled by the device default light theme; older
	 * versions use the view's own context unchanged.
	 */
	private Context getNewThemedContext()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return getContext();
		}

		Context context = new ContextThemeWrapper(getContext(),
				android.R.style.Theme_DeviceDefault_Light);

		return context;
	}

	/**
	 * If a child with id editcheckbox already exists from an earlier init, it is reused as is, so
	 * check-type and color changes made after the first build are not reapplied.
	 */
	private void initCompoundButton() throws Exception
	{
		vCompoundButton = findView(R.id.editcheckbox);
		if (vCompoundButton != null) return;

		final String sCheckType = dataObject.FieldPropertyValue(sProp, "check-type");

		// check-type chooses the widget: toggle, radio, switch (API 14 and newer only), otherwise
		// a checkbox; for example, switch below API 14 falls back to AppCompatCheckBox.
		if ("toggle".equals(sCheckType))
		{
			vCompoundButton = new ToggleButton(getNewThemedContext());

			final String sCheckOn = dataObject.FieldPropertyValue(sProp, "check-on");
			final String sCheckOff = dataObject.FieldPropertyValue(sProp, "check-off");

			if (!TextUtils.isEmpty(sCheckOn))
				((ToggleButton)vCompoundButton).setTextOn(sCheckOn);

			if (!TextUtils.isEmpty(sCheckOff))
				((ToggleButton)vCompoundButton).setTextOff(sCheckOff);

			// Starts unchecked; init then passes forceChange true for toggles by default so
			// refreshValue calls setChecked even when the value already matches.
			vCompoundButton.setChecked(false);
		}
		else if ("radio".equals(sCheckType))
		{
			vCompoundButton = new AppCompatRadioButton(getNewThemedContext());
		}
		else if ("switch".equals(sCheckType)
				&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			vCompoundButton = new SwitchCompat(getNewThemedContext());
		}
		else
		{
			vCompoundButton = new AppCompatCheckBox(getNewThemedContext());
		}

		//noinspection ResourceType
		vCompoundButton.setId(R.id.editcheckbox);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		params.gravity = Gravity.START | Gravity.CENTER;

		// A toggle takes weight 1 so it fills the row's remaining horizontal space next to the
		// label.
		if ("toggle".equals(sCheckType))
			params.weight = 1;

		applyColors();

		addView(vCompoundButton, params);
	}

	/**
	 * Adds only the color states whose properties are non-empty; with none set it leaves the
	 * widget's default tint untouched.
	 */
	private void applyColors() throws Exception {
		final String checked = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-checked"), null);
		final String unchecked = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-unchecked"), null);

		final String checkedDisabled = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-checked-disabled"), null);
		final String uncheckedDisabled = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "check-color-unchecked-disabled"), null);

		ColorStateListBuilder colorsBuilder = new ColorStateListBuilder();

		if (!TextUtils.isEmpty(checked))
			colorsBuilder.addCheckedState(checked);

		if (!TextUtils.isEmpty(unchecked))
			colorsBuilder.addUncheckedState(unchecked);

		if (!TextUtils.isEmpty(checkedDisabled))
			colorsBuilder.addCheckedDisabledState(checkedDisabled);

		if (!TextUtils.isEmpty(uncheckedDisabled))
			colorsBuilder.addUncheckedDisabledState(uncheckedDisabled);

		if (colorsBuilder.isEmpty())
			return;

		CompoundButtonCompat.setButtonTintList(vCompoundButton, colorsBuilder.build());
	}

	/**
	 * Searches this view and its descendants by id and casts the result to whatever type the
	 * caller assigns it to.
	 */
	@SuppressWarnings("unchecked")
	private <T extends View> T findView(int id)
	{
		return (T) findViewById(id);
	}

	/**
	 * Recomputes size exactly as init does; an empty width or height defaults to "-2", the numeric
	 * value of WRAP_CONTENT, and existing layout params are updated in place rather than replaced.
	 */
	private void refreshSize() throws Exception {
		IXoneAndroidApp app = getApp();

		nWidth = Utils.getDimensionFromString(getContext(),
				StringUtils.getString(
						dataObject.FieldPropertyValue(sProp, "width"),
						"-2"),
				app.getBaseWidth(), nParentWidth, nScreenWidth);

		nHeight = Utils.getDimensionFromString(getContext(),
				StringUtils.getString(
						dataObject.FieldPropertyValue(sProp, "height"),
						"-2"),
				app.getBaseHeight(), nParentHeight, nScreenHeight);

		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null)
			params = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
		else
		{
			params.width = Utils.getZoom(nWidth, nZoomX);
			params.height = Utils.getZoom(nHeight, nZoomY);
		}

		setLayoutParams(params);
	}

	private void refreshVisibility() throws InterruptedException {
		if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp))
			this.setVisibility(View.GONE);
		else
			this.setVisibility(View.VISIBLE);
	}

	/**
	 * Disabled state is gathered in order: the incoming flag, then external disabling, then the
	 * property's disabled rule. The button is also disabled inside list, slider, pager or grid
	 * parents, while the label follows bDisableEdit alone. Example: all flags false with an
	 * XOneGridView parent gives a disabled button and an enabled label.
	 */
	private void refreshDisableEdit() throws Exception {
		if (!bDisableEdit)
			bDisableEdit = !bExternalEnabled;

		if (!bDisableEdit)
			bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

		if (vCompoundButton != null) {
			final boolean bEnabled = !bDisableEdit && !isContentParent();
			vCompoundButton.setEnabled(bEnabled);
			vCompoundButton.setClickable(bEnabled);
		}
		if (vLabel != null) {
			vLabel.setEnabled(!bDisableEdit);
			vLabel.setClickable(!bDisableEdit);
		}
	}

	/**
	 * Turns null into "" and stores it, so compareTo in findAllRadioGroupCheckBoxes never runs on
	 * null.
	 */
	private String getRadioGroup()
	{
		if (sRadioGroup == null)
			sRadioGroup = "";

		return sRadioGroup;
	}

	/**
	 * Fires the button's listener if one is attached, which is how unchecking a group peer runs
	 * that peer's own onCheckedChanged.
	 */
	public void setChecked(boolean checked)
	{
		vCompoundButton.setChecked(checked);
	}

	public boolean isChecked()
	{
		return vCompoundButton.isChecked();
	}

	/**
	 * Posted by refreshValue when it runs off the UI thread; it holds only the button and the
	 * target value.
	 */
	private static class SetCheckedRunnable implements Runnable
	{
		private final CompoundButton vCompoundButton;
		private final boolean bIsChecked;

		public SetCheckedRunnable(CompoundButton vCompoundButton, boolean bIsChecked)
		{
			this.vCompoundButton = vCompoundButton;
			this.bIsChecked = bIsChecked;
		}

		@Override
		public void run() {
			vCompoundButton.setChecked(bIsChecked);
		}
	}

	/**
	 * Casts the view's context; callers assign it to XoneBaseActivity, so the view must live
	 * directly in such an activity.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T getActivity()
	{
		return (T)getContext();
	}

	/**
	 * Searches the open message box's view when this box is inside it, otherwise the activity
	 * content view, then keeps boxes whose group name equals sRadioGroup exactly. The result
	 * includes this instance.
	 */
	private ArrayList<XOneCheckBox> findAllRadioGroupCheckBoxes(String sRadioGroup)
	{
		final XoneBaseActivity xOneActivity = getActivity();
		final View contentView = xOneActivity.findViewById(android.R.id.content);

		if (contentView == null)
			return new ArrayList<>();

		ArrayList<XOneCheckBox> vCheckBoxes = isAddedToCustomMessageBox(xOneActivity) ?
				findAllCustomMessageBoxCheckBoxes(xOneActivity) :
				findAllCheckBoxes((ViewGroup)contentView);

		ArrayList<XOneCheckBox> vRadioGroupMembers = new ArrayList<>();

		for (XOneCheckBox vCheckBox : vCheckBoxes)
			if (vCheckBox.getRadioGroup().compareTo(sRadioGroup) == 0)
				vRadioGroupMembers.add(vCheckBox);

		return vRadioGroupMembers;
	}

	// Check if this instance is added as a control within any of the defined fields for a custom message box
	private boolean isAddedToCustomMessageBox(XoneBaseActivity xoneBaseActivity)
	{
		// Each lookup stops with false at the first missing piece: fragment manager, message box,
		// its tag, the fragment found by that tag, or its view.
		if (xoneBaseActivity == null)
			return false;

		final FragmentManager fm = xoneBaseActivity.getSupportFragmentManager();
		if (fm == null) return false;

		XoneDialogFragment vControlDialog = xoneBaseActivity.getMessageBox();
		if (vControlDialog == null) return false;

		final String sMessageBoxTag = vControlDialog.getTag();
		if (TextUtils.isEmpty(sMessageBoxTag)) return false;

		Fragment vMessageBoxFragment = fm.findFragmentByTag(sMessageBoxTag);
		if (vMessageBoxFragment == null) return false;

		final View v = vMessageBoxFragment.getView();
		if (v == null) return false;

		if (v instanceof ViewGroup)
			return findCheckBoxOnViewGroup((ViewGroup)v);

		return false;
	}

	/**
	 * Same lookup chain as isAddedToCustomMessageBox, returning an empty list where that one
	 * returns false.
	 */
	private ArrayList<XOneCheckBox> findAllCustomMessageBoxCheckBoxes(XoneBaseActivity xoneBaseActivity)
	{
		if (xoneBaseActivity == null)
			return new ArrayList<>();

		final FragmentManager fm = xoneBaseActivity.getSupportFragmentManager();
		if (fm == null) return new ArrayList<>();

		XoneDialogFragment vControlDialog = xoneBaseActivity.getMessageBox();
		if (vControlDialog == null) return new ArrayList<>();

		final String sMessageBoxTag = vControlDialog.getTag();
		if (TextUtils.isEmpty(sMessageBoxTag)) return new ArrayList<>();

		Fragment vMessageBoxFragment = fm.findFragmentByTag(sMessageBoxTag);
		if (vMessageBoxFragment == null) return new ArrayList<>();

		final View v = vMessageBoxFragment.getView();
		if (v == null) return new ArrayList<>();

		if (v instanceof ViewGroup)
			return findAllCheckBoxes((ViewGroup)v);

		return new ArrayList<>();
	}

	// Check if this XOneCheckBox is part of the control list in this ViewGroup tree
	private boolean findCheckBoxOnViewGroup(ViewGroup viewGroup)
	{
		// Depth-first search comparing views by identity with this instance.
		final int nControls = viewGroup.getChildCount();
		for(int nIndex=0; nIndex<nControls; nIndex++)
		{
			View vChild = viewGroup.getChildAt(nIndex);
			if (this == vChild) return true;

			// Find into the next ViewGroup
			if (vChild instanceof ViewGroup)
				if (findCheckBoxOnViewGroup((ViewGroup)vChild)) return true;
		}

		return false;
	}

	/**
	 * Recursive collection that does not descend into a found XOneCheckBox, so its own button and
	 * label are never visited.
	 */
	private ArrayList<XOneCheckBox> findAllCheckBoxes(ViewGroup viewGroup)
	{
		ArrayList<XOneCheckBox> vCheckBoxes = new ArrayList<>();
		final int nControls = viewGroup.getChildCount();

		for(int nIndex=0; nIndex<nControls; nIndex++)
		{
			View vChild = viewGroup.getChildAt(nIndex);

			if (vChild instanceof XOneCheckBox)
			{
				vCheckBoxes.add((XOneCheckBox)vChild);
			}
			else
			{
				if (vChild instanceof ViewGroup)
					vCheckBoxes.addAll(findAllCheckBoxes((ViewGroup)vChild));
			}
		}

		return vCheckBoxes;
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app,
						   IEditBaseContent parent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator,
						   Boolean bIsHidden, Boolean bIsDisabled,
						   IXoneCSSBaseObject cssItem, int nParentWidth,
						   int nParentHeight, int nScreenWidth, int nScreenHeight,
						   int nCellIndex, List<FrameBitmapData> lstFrameBitmaps, int nZoomX,
						   int nZoomY) throws Exception {
		// Stores every argument for init and later refreshes; the Boolean flags are unboxed here.
		vParent = parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		bDisableEdit = bIsDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.cssItem = cssItem;
		bStart = bFloating;
		bEnd = bIsSeparator;
		bLast = bIsHidden;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		nFactor = nCellIndex;
		lstBitmaps = lstFrameBitmaps;

		init();
	}

	/**
	 * Order matters: the button must exist before the CSS, size and value steps, the sizes must
	 * exist before the images, and bIsCreated is set only after everything else.
	 */
	private void init() throws Exception {
		bExternalEnabled = true;
		setOrientation(LinearLayout.HORIZONTAL);

		IXoneAndroidApp app = getApp();
		sProp = dataLayout.getPropData().getPropName();

		// Tagged with the property name; the label's tag is cleared later so only this container
		// carries it.
		this.setTag(sProp);

		initCompoundButton();

		// Uses a non-short-circuit or, so the locked property is always read. When locked, neither
		// the checked-change nor the label-click listener is attached, so changes are not
		// forwarded.
		final boolean bLocked = bDisableEdit | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(
				sProp, "locked"), false);

		final boolean bHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);

		ControlsUtils.applyMarginsToView(this, dataObject, sProp,
				nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		// While code is hotswapping, a fresh CSS object is always built; otherwise a passed
		// XoneCSSTextBox is reused with its evaluated properties filled in.
		if (app.isHotswappingCode())
			_cssObj = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
		else
		{
			if (cssItem instanceof XoneCSSTextBox)
				_cssObj = (XoneCSSTextBox) cssItem;

			if (_cssObj != null)
				XoneCSS.fillEvaluatedProps(dataObject, _cssObj, sProp);
			else
				_cssObj = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
		}

		nWidth = Utils.getDimensionFromString(getContext(),
				StringUtils.getString(
						dataObject.FieldPropertyValue(sProp, "width"),
						"-2"),
				app.getBaseWidth(), nParentWidth, nScreenWidth);

		nHeight = Utils.getDimensionFromString(getContext(),
				StringUtils.getString(
						dataObject.FieldPropertyValue(sProp, "height"),
						"-2"),
				app.getBaseHeight(), nParentHeight, nScreenHeight);

		sRadioGroup = dataObject.FieldPropertyValue(sProp, "radio-group");
		bAllowRadioGroupUncheck = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "allow-radio-group-uncheck"), false);

		if (!bIsCreated)
			createCheckBoxButton();

		// The listener is detached while the stored value is applied, so loading the data does not
		// run the radio-group logic or notify the parent.
		vCompoundButton.setOnCheckedChangeListener(null);
		refreshValue(dataObject, sProp, StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "force-init-value"), (vCompoundButton instanceof ToggleButton)));
		if (vParent != null && !bLocked)
			vCompoundButton.setOnCheckedChangeListener(this);

		// The label is reused through its id; the three branches create it, refresh it, or hide it
		// based on labelwidth.
		vLabel = findView(R.id.editcheckboxlabel);
		final boolean isLabelVisible = isLabelVisible();

		if (isLabelVisible && vLabel == null)
		{
			vLabel = new XOneLabelOnly(getContext());
			vLabel.setEmbedded(true);
			//noinspection ResourceType
			vLabel.setId(R.id.editcheckboxlabel);

			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.START | Gravity.CENTER;

			// With align set to right, the label is inserted at index 0 so it sits before the
			// button.
			if ("right".equals(dataObject.FieldPropertyValue(sProp, "align")))
				addView(vLabel, 0, params);
			else
				addView(vLabel, params);

			vLabel.createView(getContext(), app, vParent, dataObject, dataLayout, bStart, bEnd,
					bLast, bDisableEdit, _cssObj, nParentWidth, nParentHeight,
					nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
			vLabel.setTag(null);

			if (!bLocked)
				vLabel.setOnClickListener(this);
		}
		else if (isLabelVisible)
		{
			vLabel.setVisibility(View.VISIBLE);
			vLabel.Refresh(getContext(), app, vParent, dataObject, dataLayout, bDisableEdit, _cssObj,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor,
					lstBitmaps, nZoomX, nZoomY);
		}
		else
		{
			if (vLabel != null)
				vLabel.setVisibility(View.GONE);
		}

		if (bHidden)
			this.setVisibility(View.GONE);
		else
		{
			this.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams params = getLayoutParams();
			if (params == null)
				params = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
			else
			{
				params.width = Utils.getZoom(nWidth, nZoomX);
				params.height = Utils.getZoom(nHeight, nZoomY);
			}

			this.setLayoutParams(params);
		}

		// Inside a list, slider, pager or grid parent, the button is inert: not focusable,
		// disabled and without listeners, and the label loses its click listener too.
		if (isContentParent())
		{
			vCompoundButton.setFocusable(false);
			vCompoundButton.setFocusableInTouchMode(false);
			vCompoundButton.setEnabled(false);
			vCompoundButton.setOnCheckedChangeListener(null);
			if (vLabel != null)
				vLabel.setOnClickListener(null);
		}

		refreshDisableEdit();

		bIsCreated = true;
	}

	/**
	 * Hides the label only when labelwidth is exactly 0; for example "0" returns false, while a
	 * missing value uses the default -2 and returns true.
	 */
	private boolean isLabelVisible() throws Exception {
		return Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), -2) != 0;
	}

	/**
	 * True for a normal list that does not edit in rows, and for any slider, pager or grid parent.
	 */
	private boolean isContentParent() {
		if (vParent instanceof XOneContentNormalView) {
			if (!((XOneContentNormalView) vParent).listAdapter.isEditInRow())
				return true;
		}
		else if (vParent instanceof XOneContentSlider)
			return true;
		else if (vParent instanceof XoneContentPager || vParent instanceof XOneGridView)
			return true;

		return false;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent,
			IXoneObject dataObject, XoneDataLayout dataLayout,
			Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth,
			int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
			List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY)
			throws Exception {
		// Does not update bStart, bEnd or bLast, and the partial path below does not re-read the
		// radio group, colors, images or CSS.
		vParent = parent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		bDisableEdit = bIsDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.cssItem = cssItem;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		nFactor = nCellIndex;
		lstBitmaps = lstFrameBitmaps;
		sProp = dataLayout.getPropData().getPropName();

		if (!isCreated()) {
			init();
			return;
		}

		refreshSize();
		// Enablement is refreshed before the label so that refreshLabel attaches or removes the
		// click listener according to the updated bDisableEdit.
		refreshDisableEdit();
		refreshVisibility();
		refreshLabel();
		// Not forced, and the listener stays attached, so a data value that differs from the
		// button runs onCheckedChanged and is forwarded to the parent.
		refreshValue(dataObject, sProp);
	}

	private void refreshLabel() throws Exception {
		// The label click listener is left alone inside content parents, where init already
		// removed it.
		if (vLabel != null) {
			vLabel.Refresh(getContext(), getApp(), vParent, dataObject, dataLayout,
					bDisableEdit, _cssObj, nParentWidth, nParentHeight, nScreenWidth,
					nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

			if (!isContentParent()) {
				if (bDisableEdit)
					vLabel.setOnClickListener(null);
				else
					vLabel.setOnClickListener(this);
			}
		}
	}

	private IXoneAndroidApp getApp() {
		return xoneApp.get();
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	/**
	 * Takes effect only at the next refreshDisableEdit, and the next init overwrites it with true.
	 */
	@Override
	public void setExternalEnabled(boolean externalEnabled) {
		bExternalEnabled = externalEnabled;
	}

	/**
	 * Returns the resolved XoneCSSTextBox, not the cssItem that was passed in.
	 */
	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return _cssObj;
	}

	@Override
	public void refreshValue(IXoneObject dataObj, String sProp) throws Exception {
		this.refreshValue(dataObj, sProp, false);
	}

	/**
	 * Reads the property through SafeToBool and calls setChecked only when the value differs or
	 * forceChange is set. Off the UI thread the change is posted to the button's queue. Example:
	 * data true with the button unchecked calls setChecked(true).
	 */
	public void refreshValue(IXoneObject dataObj, String sProp, boolean forceChange) throws Exception {
		boolean newValue = NumberUtils.SafeToBool(dataObj.get(sProp));
		if (vCompoundButton == null) {
			Utils.DebugLog("XoneAndroidFramework", "XoneCheckBox: Error, cannot find checkbox view");
			return;
		}

		if (vCompoundButton.isChecked() != newValue || forceChange) {
			if (Utils.isUiThread())
				vCompoundButton.setChecked(newValue);
			else
				vCompoundButton.post(new SetCheckedRunnable(vCompoundButton, newValue));
		}
	}

	/**
	 * A label click flips the button, which then runs onCheckedChanged if that listener is
	 * attached.
	 */
	@Override
	public void onClick(View v) {
		if (v == vLabel)
			vCompoundButton.setChecked(!vCompoundButton.isChecked());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// When checked, every other group member is unchecked through setChecked. Each of them
		// that was checked runs its own onCheckedChanged with false, finds this box checked, and
		// forwards false to its parent.
		if (isChecked) {
			buttonView.requestFocusFromTouch();

			if (!TextUtils.isEmpty(sRadioGroup)) {
				ArrayList<XOneCheckBox> vRadioGroup = findAllRadioGroupCheckBoxes(sRadioGroup);

				for (XOneCheckBox vCheckBox : vRadioGroup)
					if (vCheckBox != this)
						vCheckBox.setChecked(false);
			}
		} else if (!TextUtils.isEmpty(sRadioGroup) && !bAllowRadioGroupUncheck) {
			// Unless unchecking is allowed, this box is re-checked when no other member is
			// checked, and the method returns without forwarding. Example: with A checked and B
			// unchecked, unchecking A sets A back to true.
			boolean bAllUnchecked = true;

			for (XOneCheckBox vCheckBox : findAllRadioGroupCheckBoxes(sRadioGroup)) {
				if (vCheckBox != this && vCheckBox.isChecked()) {
					bAllUnchecked = false;
					break;
				}
			}

			// Keep at least one member of the radio group checked
			if (bAllUnchecked) {
				buttonView.setChecked(true);
				return;
			}
		}

		// Reached only when the listener was attached, and init attaches it only with a non-null
		// vParent.
		vParent.onCheckedChanged(buttonView, isChecked);
	}
}
