/*
 * Shows a linked field inline as one horizontal row: an optional title label, a text with the
 * field's raw value, and a "..." button. createView builds the three children once, and refresh
 * then applies style, value, enabled state and visibility. Refresh repeats that against a new
 * object, or falls back to createView on its first call. Both the text and the button send clicks
 * to onClick. Unless editing is disabled, onClick records the box and property on the hosting
 * activity and opens dialog 2002.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.StringUtils;

/**
 * Linked field shown inline (linkedto + linkedfield, showinline="true"): the current text of the
 * field and a button; both open the activity's list of the linked rows (dialog 2002), which writes
 * the chosen row into the linked field.
 */
public class XOneEditInline extends LinearLayout implements IXoneView, IViewAssignable, View.OnClickListener
{
	/**
	 * Dialog id handed to the activity's showDialog on each enabled click.
	 */
	private static final int DIALOG_EDIT_INLINE = 2002;

	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private XoneCSSTextBox cssItem;
	private TextView vLabel;
	private TextView vText;
	private Button vButton;
	/**
	 * Set only after createView finishes; Refresh checks it to decide between building the
	 * children and updating them.
	 */
	private boolean bIsCreated;
	/**
	 * True when the caller passed bIsDisabled, or when refresh found the view externally disabled
	 * or the property disabled; onClick ignores clicks while it is set.
	 */
	private boolean bDisableEdit;
	/**
	 * Flag from setExternalEnabled; it is read only on the next refresh, so changing it does not
	 * enable or disable the children by itself.
	 */
	private boolean bExternalEnabled = true;

	public XOneEditInline(Context context)
	{
		super(context);
	}

	public XOneEditInline(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
						   Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
						   int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> frameBitmaps,
						   int nZoomX, int nZoomY) throws Exception
	{
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.sProp = dataLayout.getPropData().getPropName();
		// A null flag counts as enabled.
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		// A given text-box style is used as it is; any other style, or none, is replaced by one
		// built from the object for this property.
		this.cssItem = css instanceof XoneCSSTextBox ? (XoneCSSTextBox) css : new XoneCSSTextBox(dataObject, sProp, 1);

		setTag(sProp);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		vLabel = new TextView(getContext());
		addView(vLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		vText = new TextView(getContext());
		vText.setId(R.id.editcombotext);
		vText.setTag(sProp);
		vText.setMinEms(6);
		vText.setOnClickListener(this);
		// Zero width with weight 1 lets the text take the space left between the label and the
		// button, while setMinEms(6) keeps it at least six ems wide.
		addView(vText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		vButton = new Button(getContext());
		vButton.setId(R.id.editcombobutton);
		vButton.setText("...");
		vButton.setOnClickListener(this);
		addView(vButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// The children must exist before refresh runs, since it sets their text, style and enabled
		// state.
		refresh();
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> frameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		if (!bIsCreated)
		{
			// First call on an unbuilt view: build it instead, with floating, separator and hidden
			// passed as false.
			createView(context, app, vParent, dataObject, dataLayout, false, false, false, bIsDisabled, css, nParentWidth,
					nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, frameBitmaps, nZoomX, nZoomY);
			return;
		}

		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		// On update the style is rebuilt from the new object, and the css argument is not used.
		this.cssItem = new XoneCSSTextBox(dataObject, sProp, 1);
		refresh();
	}

	private void refresh() throws Exception
	{
		vLabel.setText(cssItem.sTitle);
		// A label width of 0 removes the title from the layout; any other width, negative too,
		// keeps it shown.
		vLabel.setVisibility(cssItem.nLabelWidth == 0 ? View.GONE : View.VISIBLE);
		XoneCSS.applyFormatToTextView(vLabel, cssItem, true, false);
		XoneCSS.applyFormatToTextView(vText, cssItem, false, false);
		refreshValue(dataObject, sProp);

		// The caller's disabled flag wins and skips the other checks; otherwise the view is
		// disabled when setExternalEnabled(false) was called or the property is disabled for this
		// layout.
		if (!bDisableEdit)
			bDisableEdit = !bExternalEnabled || ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		vText.setEnabled(!bDisableEdit);
		vButton.setEnabled(!bDisableEdit);

		// A hidden property takes the whole row out of the layout with GONE rather than leaving
		// blank space.
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		// Shows the raw stored string, with no formula evaluation, unlike the text field.
		vText.setText(StringUtils.SafeToString(obj.GetRawStringField(sPropName)));
	}

	@Override
	public void onClick(View v)
	{
		final XoneBaseActivity activity = getActivity();
		// No activity is found up the context chain, or the view is disabled: the click does
		// nothing.
		if (activity == null || bDisableEdit)
			return;

		// Text pending in another box is written first, so the list sees the current values.
		if (!activity.updateLastFocusedView())
			return;

		// The activity is told the box and the property before the dialog opens, so both are in
		// place when the dialog needs them.
		activity.setSelectedView(vText);
		activity.setPropSelected(sProp);
		activity.showDialog(DIALOG_EDIT_INLINE);
	}

	private XoneBaseActivity getActivity()
	{
		// Activity lookup is delegated to EditFramePage and can yield null, which onClick checks.
		return EditFramePage.findActivity(getContext());
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		bExternalEnabled = bEnabled;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return cssItem;
	}
}
