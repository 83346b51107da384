/*
 * Shows an attachment property as one row: a label, the stored file name, a pick button and a
 * clear button. createView builds these four children once and then runs the private refresh.
 * Later, Refresh from the frame calls createView if that has not happened yet, and otherwise only
 * runs refresh, which reloads the CSS, the text, the enabled state and the visibility. A click on
 * the text or on the pick button asks the activity to pick a file filtered by the property's
 * extensions. The clear button writes null into the property, and bDisableEdit blocks both kinds
 * of click.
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
 * Attachment field (type AT): the attached file's name, a button that picks a file through the
 * activity's file browser (PickFile, filtered by the field's "extensions") and one that clears it.
 */
public class XOneAttachment extends LinearLayout implements IXoneView, IViewAssignable, View.OnClickListener
{
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private XoneCSSTextBox cssItem;
	private TextView vLabel;
	private TextView vText;
	private Button vPickButton;
	private Button vClearButton;
	/**
	 * Recomputed on every refresh; onClick reads it, so the text view also stops reacting while it
	 * is true.
	 */
	private boolean bDisableEdit;
	/**
	 * Only read inside refresh, so a change through setExternalEnabled takes effect at the next
	 * refresh.
	 */
	private boolean bExternalEnabled = true;
	/**
	 * Tells Refresh whether the children exist yet or createView must build them first.
	 */
	private boolean bIsCreated;

	public XOneAttachment(Context context)
	{
		super(context);
	}

	public XOneAttachment(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
						   Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
						   int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps,
						   int nZoomX, int nZoomY) throws Exception
	{
		// The row and its text view both carry the property name as their tag.
		this.sProp = dataLayout.getPropData().getPropName();
		setTag(sProp);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		vLabel = new TextView(getContext());
		addView(vLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		vText = new TextView(getContext());
		vText.setId(R.id.editatttext);
		vText.setTag(sProp);
		vText.setOnClickListener(this);
		// Zero width with weight 1 gives the text all the space left between the label and the two
		// buttons.
		addView(vText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		vPickButton = new Button(getContext());
		vPickButton.setId(R.id.editattviewbutton);
		vPickButton.setText("...");
		vPickButton.setOnClickListener(this);
		addView(vPickButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		vClearButton = new Button(getContext());
		vClearButton.setId(R.id.editattcancel);
		vClearButton.setText("X");
		vClearButton.setOnClickListener(this);
		addView(vClearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		refresh(dataObject, dataLayout, bIsDisabled);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		if (!bIsCreated)
		{
			// A Refresh that arrives before createView builds the control as not floating, not a
			// separator and not hidden.
			createView(context, app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, css,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
			return;
		}
		refresh(dataObject, dataLayout, bIsDisabled);
	}

	private void refresh(IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsDisabled) throws Exception
	{
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		// The CSS item is rebuilt on every refresh, so the title and label format follow the
		// object's current values.
		cssItem = new XoneCSSTextBox(dataObject, sProp, 1);
		vLabel.setText(cssItem.sTitle);
		// A label width of 0 in the CSS removes the label from the row.
		vLabel.setVisibility(cssItem.nLabelWidth == 0 ? View.GONE : View.VISIBLE);
		XoneCSS.applyFormatToTextView(vLabel, cssItem, true, false);
		refreshValue(dataObject, sProp);
		// For example, with bIsDisabled null, external enabling on and the property not disabled
		// by its rules, the field stays editable; any one of the three conditions disables both
		// buttons.
		bDisableEdit = (bIsDisabled != null && bIsDisabled) || !bExternalEnabled
				|| ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		vPickButton.setEnabled(!bDisableEdit);
		vClearButton.setEnabled(!bDisableEdit);
		// Visibility follows the property's hidden rule each time the control is refreshed.
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		// Shows the raw stored string of the property, not a formatted value.
		vText.setText(StringUtils.SafeToString(obj.GetRawStringField(sPropName)));
	}

	@Override
	public void onClick(View v)
	{
		final XoneBaseActivity activity = getActivity();
		// Nothing happens without an activity or while editing is disabled, nor when the
		// activity's updateLastFocusedView returns false.
		if (activity == null || bDisableEdit || !activity.updateLastFocusedView())
			return;

		try
		{
			// Only the clear button's id is tested, so both the text view and the pick button lead
			// to pickFile.
			if (v.getId() == R.id.editattcancel)
				activity.UpdateDataObjectValue(dataObject, sProp, (String) null, false);
			else
				activity.pickFile(sProp, dataObject.FieldPropertyValue(sProp, "extensions"));
		}
		catch (Exception e)
		{
			// Failures from the update or from pickFile go to the activity's error handler instead
			// of leaving the click handler.
			activity.handleError(e);
		}
	}

	private XoneBaseActivity getActivity()
	{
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
