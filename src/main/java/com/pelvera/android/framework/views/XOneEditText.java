/*
 * Builds a field row from a title label and an edit box, plus a call button when the field is a
 * phone field inside a row of a list. createView stores the layout sizes and zoom for later margin
 * work. It sets the box's line mode and input type once, from the field's type, password flag and
 * line count, and hands focus, touch and the call button's clicks to the parent content. refresh
 * runs at creation and on each Refresh, reapplying label, style, gravity, margins, value, enabled
 * state and visibility. refreshValue leaves a focused box alone and posts the text to the UI
 * thread when called from another thread.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.listeners.NextFocusEditor;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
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
 * Text, memo and number field (types T, X and N): a label with the field's title and an edit
 * box. The box carries id R.id.edittext and the property name as its tag; focus changes go to the
 * parent content, which writes the text into the object when the box loses the focus.
 */
public class XOneEditText extends LinearLayout implements IXoneView, IViewAssignable
{
	private IEditBaseContent vParent;
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private XoneCSSTextBox cssItem;
	private TextView vLabel;
	private EditText vEditText;
	private boolean bIsCreated;
	/**
	 * Starts from the caller's disabled flag on each createView or Refresh; refresh then adds the
	 * external flag, the property's disabled state and a formula.
	 */
	private boolean bDisableEdit;
	private boolean bExternalEnabled = true;
	/**
	 * Kept from createView so refresh can recompute margins; Refresh does not update them.
	 */
	private int nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY;

	public XOneEditText(Context context)
	{
		super(context);
	}

	public XOneEditText(Context context, AttributeSet attrs)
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
		this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.sProp = dataLayout.getPropData().getPropName();
		// A null flag counts as enabled.
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nZoomX = nZoomX;
		this.nZoomY = nZoomY;
		// A given text-box style is used as it is; any other style, or none, is replaced by one
		// built from the object for this property.
		this.cssItem = css instanceof XoneCSSTextBox ? (XoneCSSTextBox) css : new XoneCSSTextBox(dataObject, sProp, 1);

		setTag(sProp);
		// A positive label width puts label and box side by side, while zero or less stacks the
		// label above the box; orientation is set only here, not on Refresh.
		setOrientation(cssItem.nLabelWidth > 0 ? HORIZONTAL : VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);

		vLabel = new TextView(getContext());
		addView(vLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		vEditText = new AppCompatEditText(getContext());
		vEditText.setId(R.id.edittext);
		vEditText.setTag(sProp);
		// Line mode and input type read cssItem, so both are set after the style is chosen; they
		// are not redone on Refresh.
		vEditText.setSingleLine(!isMultiLine());
		vEditText.setInputType(getInputType());
		if (cssItem.nFieldSize > 0)
			vEditText.setEms(cssItem.nFieldSize);
		// With a field size the box wraps the given ems; without one it fills the row.
		addView(vEditText, new LayoutParams(cssItem.nFieldSize > 0 ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		if (vParent != null)
		{
			// The parent content is both the focus and the touch listener of the box.
			vEditText.setOnFocusChangeListener(vParent);
			vEditText.setOnTouchListener(vParent);
		}
		vEditText.setOnEditorActionListener(new NextFocusEditor());

		// A phone field of a row has a call button; the row's click events place the call.
		if (vParent instanceof ICollectionListView && StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, Utils.PROP_ATTR_PHONE), false))
		{
			// The phone flag gives false when absent or not a boolean text, and the button is
			// added only for a parent that is a list view, after the edit box.
			final ImageButton vCallButton = new ImageButton(getContext());
			vCallButton.setId(R.id.edit_text_phone);
			vCallButton.setImageResource(android.R.drawable.sym_action_call);
			vCallButton.setOnClickListener(vParent);
			addView(vCallButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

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

		this.vParent = vParent;
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		// The style is rebuilt from the new object; the css argument is only used on creation.
		this.cssItem = new XoneCSSTextBox(dataObject, sProp, 1);
		refresh();
	}

	private void refresh() throws Exception
	{
		vLabel.setText(cssItem.sTitle);
		vLabel.setVisibility(cssItem.nLabelWidth == 0 ? View.GONE : View.VISIBLE);
		// Label width is in ems: at zero the label is already gone, and at a negative width it
		// keeps its wrapped size.
		if (cssItem.nLabelWidth > 0)
			vLabel.setEms(cssItem.nLabelWidth);
		XoneCSS.applyFormatToTextView(vLabel, cssItem, true, false);
		// The box's current focus is passed in, so a refresh during typing applies the focused
		// format rather than the plain one.
		XoneCSS.applyFormatFocusToTextBox(getContext(), vEditText, cssItem, vEditText.hasFocus());
		ControlsUtils.applyGravityToView(vEditText, cssItem.sAlign);
		// Margins are worked out by ControlsUtils from the property against the stored parent and
		// screen sizes and zoom.
		ControlsUtils.applyMarginsToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

		refreshValue(dataObject, sProp);

		// A formula field shows what its formula gives; it is not typed into.
		if (!bDisableEdit)
			bDisableEdit = !bExternalEnabled || ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp)
					|| !TextUtils.isEmpty(dataObject.FieldPropertyValue(sProp, "formula"));
		// Disabled boxes also lose focusability, so tapping them does not give them the focus.
		vEditText.setEnabled(!bDisableEdit);
		vEditText.setFocusable(!bDisableEdit);
		vEditText.setFocusableInTouchMode(!bDisableEdit);

		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	private boolean isMultiLine() throws Exception
	{
		// Example: type "X" or "X10" is multi-line, as is any type whose style asks for more than
		// one line.
		return StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "type")).startsWith("X") || cssItem.nLines > 1;
	}

	private int getInputType() throws Exception
	{
		// Number type wins over password, and password over multi-line.
		final String sType = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "type"));
		if (sType.startsWith("N"))
		{
			// Number input always accepts a minus sign; example: "N" gives signed integers, while
			// "N2" also gets the decimal flag below.
			int nType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			// "N" holds integers, "N2" and the like hold decimals.
			if (sType.length() > 1)
				nType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
			return nType;
		}
		// A password flag that is absent or does not parse gives false.
		if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "password"), false))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if (isMultiLine())
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		return InputType.TYPE_CLASS_TEXT;
	}

	/**
	 * Shows the stored value. A box that has the focus keeps what the user is typing.
	 */
	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		// The box is null until createView has made it.
		if (vEditText == null || vEditText.hasFocus())
			return;

		// A formula field holds no value of its own: it shows what its formula gives.
		final String sValue = TextUtils.isEmpty(obj.FieldPropertyValue(sPropName, "formula"))
				? StringUtils.SafeToString(obj.GetRawStringField(sPropName))
				: StringUtils.SafeToString(obj.get(sPropName));
		// Skips setText when the text already matches, so an unchanged value causes no text-change
		// events.
		if (!TextUtils.equals(vEditText.getText(), sValue))
		{
			// Views may only be changed on the UI thread; from another thread the text is posted
			// to the box's message queue.
			if (Utils.isUiThread())
				vEditText.setText(sValue);
			else
				vEditText.post(new SetTextRunnable(vEditText, sValue));
		}
	}

	/** The inner box that holds the text. */
	public TextView getEditableFieldView()
	{
		// Null until createView has made the box.
		return vEditText;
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

	/**
	 * Holds the view and the text fixed at post time, so the value shown is the one read when
	 * refreshValue ran, even if the field changes before the post runs.
	 */
	private static class SetTextRunnable implements Runnable
	{
		private final TextView view;
		private final String sText;

		SetTextRunnable(TextView view, String sText)
		{
			this.view = view;
			this.sText = sText;
		}

		@Override
		public void run()
		{
			view.setText(sText);
		}
	}
}
