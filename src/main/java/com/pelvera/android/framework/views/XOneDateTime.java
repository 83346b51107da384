/*
 * Shows a date, date-time or time property as a label followed by one or two tappable texts in a
 * horizontal row. createView reads the property's type to decide which texts to add, then refresh
 * applies the style, margins, value, enabled state and visibility; Refresh repeats this for a new
 * object. A tap commits the focused field and asks the activity for its date or time dialog, and
 * refreshValue formats whatever value the object holds back into the texts.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import xone.utils.StringUtils;

/**
 * Date, date-time and time field (types D, DT and T with mask "Hh#:#Mm"). Tapping the date text
 * opens the activity's date picker (dialog 2000), tapping the time text its time picker (dialog
 * 2001, made anew for each field); the activity writes the chosen value into the object
 * (onDateSet / onTimeSet).
 */
public class XOneDateTime extends LinearLayout implements IXoneView, IViewAssignable, View.OnClickListener
{
	/**
	 * Dialog ids passed to the activity's showDialog and removeDialog; the activity builds the
	 * picker for each id.
	 */
	private static final int DIALOG_DATE = 2000;
	private static final int DIALOG_TIME = 2001;

	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private String sType;
	private XoneCSSTextBox cssItem;
	private TextView vLabel;
	private TextView vDateText;
	private TextView vTimeText;
	private boolean bIsCreated;
	/**
	 * refresh only ever raises this flag; createView and Refresh reset it from bIsDisabled before
	 * refresh runs, so a property can become editable again.
	 */
	private boolean bDisableEdit;
	private boolean bExternalEnabled = true;
	private int nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY;

	public XOneDateTime(Context context)
	{
		super(context);
	}

	public XOneDateTime(Context context, AttributeSet attrs)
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
		this.sType = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "type"));
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		// The style passed in is used when it is a text-box style; otherwise one is built from the
		// object.
		this.cssItem = css instanceof XoneCSSTextBox ? (XoneCSSTextBox) css : new XoneCSSTextBox(dataObject, sProp, 1);

		setTag(sProp);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		vLabel = new TextView(getContext());
		addView(vLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// onDateSet and onTimeSet look for the other part among the siblings of the tapped text,
		// so both texts share this layout.
		if (hasDate())
			vDateText = addValueText(R.id.editdatetext);
		// Type "D" gets only a date text, "DT" gets both texts, and a type starting with "T" gets
		// only a time text.
		if (hasTime())
			vTimeText = addValueText(R.id.edittimetext);

		refresh();
		bIsCreated = true;
	}

	private TextView addValueText(int nId)
	{
		final TextView vText = new TextView(getContext());
		// onClick tells the time text apart by its id; the tag carries the property name.
		vText.setId(nId);
		vText.setTag(sProp);
		// the text boxes' own box, so that an empty value shows where to tap
		final TypedArray boxStyle = getContext().obtainStyledAttributes(new int[] { android.R.attr.editTextBackground });
		vText.setBackground(boxStyle.getDrawable(0));
		boxStyle.recycle();
		vText.setMinEms(5);
		vText.setPadding(8, 8, 8, 8);
		vText.setOnClickListener(this);
		addView(vText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return vText;
	}

	private boolean isTimeOnly()
	{
		// "T" gives true; "DT" and "D" give false.
		return sType.startsWith("T");
	}

	private boolean hasDate()
	{
		return !isTimeOnly();
	}

	private boolean hasTime()
	{
		// "DT" has both a date and a time; a "T" type has only a time.
		return isTimeOnly() || sType.equals("DT");
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> frameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		if (!bIsCreated)
		{
			createView(context, app, vParent, dataObject, dataLayout, false, false, false, bIsDisabled, css, nParentWidth,
					nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, frameBitmaps, nZoomX, nZoomY);
			return;
		}

		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		// Refresh rebuilds the style from the object and does not use the css argument.
		this.cssItem = new XoneCSSTextBox(dataObject, sProp, 1);
		refresh();
	}

	private void refresh() throws Exception
	{
		vLabel.setText(cssItem.sTitle);
		// A label width of 0 hides the label, a positive width sets it in ems, and a negative
		// width leaves the label visible at its natural size.
		vLabel.setVisibility(cssItem.nLabelWidth == 0 ? View.GONE : View.VISIBLE);
		if (cssItem.nLabelWidth > 0)
			vLabel.setEms(cssItem.nLabelWidth);
		XoneCSS.applyFormatToTextView(vLabel, cssItem, true, false);
		if (vDateText != null)
			XoneCSS.applyFormatToTextView(vDateText, cssItem, false, false);
		if (vTimeText != null)
			XoneCSS.applyFormatToTextView(vTimeText, cssItem, false, false);
		ControlsUtils.applyMarginsToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		refreshValue(dataObject, sProp);

		// A field already disabled stays disabled; otherwise an external disable or the property's
		// own disabled rule turns editing off.
		if (!bDisableEdit)
			bDisableEdit = !bExternalEnabled || ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		if (vDateText != null)
			vDateText.setEnabled(!bDisableEdit);
		if (vTimeText != null)
			vTimeText.setEnabled(!bDisableEdit);

		// Hidden-ness is evaluated on every refresh, so a Refresh can show or hide the whole row.
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the date in the device's date format (the format the activity parses back) and the
	 * time as HH:mm.
	 */
	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		// A Calendar or Date is used directly; any other non-empty value is read from its string.
		final Object value = obj.get(sPropName);
		String sDate = "";
		String sTime = "";

		Date date = null;
		if (value instanceof Calendar)
			date = ((Calendar) value).getTime();
		else if (value instanceof Date)
			date = (Date) value;
		else if (value != null && !TextUtils.isEmpty(value.toString()))
		{
			final String sValue = value.toString().trim();
			if (isTimeOnly())
				sTime = sValue.length() > 5 ? sValue.substring(0, 5) : sValue;
			else
				date = new java.text.SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sValue)).parse(sValue);
		}

		if (date != null)
		{
			// Both parts come from the same Date, and a text that was not created is simply
			// skipped.
			sDate = Utils.toDeviceLocaleDate(getContext(), date);
			sTime = DateFormat.format("HH:mm", date).toString();
		}

		if (vDateText != null)
			vDateText.setText(sDate);
		if (vTimeText != null)
			vTimeText.setText(sTime);
	}

	@Override
	public void onClick(View v)
	{
		final XoneBaseActivity activity = getActivity();
		// Text pending in the focused box goes into the object before the picker opens.
		if (activity == null || bDisableEdit || !activity.updateLastFocusedView())
			return;

		// The tapped text becomes the selected view, rather than this layout; its siblings hold
		// the other part.
		activity.setSelectedView(v);
		activity.setPropSelected(sProp);
		// Each time field opens a picker of its own time-interval and time-mode: the activity
		// makes dialog 2001 anew instead of showing the one made for the last field.
		if (v.getId() == R.id.edittimetext)
			activity.removeDialog(DIALOG_TIME);
		activity.showDialog(v.getId() == R.id.edittimetext ? DIALOG_TIME : DIALOG_DATE);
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
