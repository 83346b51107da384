/*
 * Shows a linked field as a label and a drop-down in one horizontal row. Items come from
 * loadItems, either split from the linked-to field's mapcol-values text or loaded from the
 * collection that its mapcol names. refreshValue then selects the item whose title equals the
 * field's current raw value. A user selection reaches the activity only when it differs from that
 * value, and bSettingValue marks selections the code itself causes. createView builds the child
 * views once; Refresh calls it until bIsCreated is set, and after that only reloads.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xone.utils.StringUtils;

/**
 * Linked field shown inline as a drop-down (viewmode="spinner"): the rows of the linked collection
 * (or the "mapcol-values" list of the linked-to field); choosing one writes it through the
 * activity's setMapValueFromAdapter, as the inline list does.
 */
public class XOneSpinner extends LinearLayout implements IXoneView, IViewAssignable, AdapterView.OnItemSelectedListener
{
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private XoneCSSTextBox cssItem;
	private TextView vLabel;
	private Spinner vSpinner;
	private SimpleAdapter adapter;
	/**
	 * Backing list of the adapter. loadItems clears and refills it in place, so the adapter built
	 * over this same list sees the change after notifyDataSetChanged.
	 */
	private final ArrayList<HashMap<String, Object>> lstItems = new ArrayList<>();
	private boolean bIsCreated;
	private boolean bDisableEdit;
	private boolean bExternalEnabled = true;
	/**
	 * Set just before a selection the code causes, and cleared by the first onItemSelected that
	 * follows, which then returns early.
	 */
	private boolean bSettingValue;

	public XOneSpinner(Context context)
	{
		super(context);
	}

	public XOneSpinner(Context context, AttributeSet attrs)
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
		// A null disabled flag counts as enabled.
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		// A style passed in is used only if it is a text-box style; otherwise one is built from
		// the data object and the field.
		this.cssItem = css instanceof XoneCSSTextBox ? (XoneCSSTextBox) css : new XoneCSSTextBox(dataObject, sProp, 1);

		setTag(sProp);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		vLabel = new TextView(getContext());
		addView(vLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		vSpinner = new AppCompatSpinner(getContext());
		vSpinner.setTag(sProp);
		// Each item map shows its "title" entry in text1; the "id" entry is not displayed.
		adapter = new SimpleAdapter(getContext(), lstItems, R.layout.simple_list_item_1,
				new String[] {"title"}, new int[] {android.R.id.text1});
		vSpinner.setAdapter(adapter);
		// A width of 0 with weight 1 lets the spinner take whatever width the label leaves.
		addView(vSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		refresh();
		// Set after refresh and before the listener is attached. With no items there is no first
		// selection to skip, so the flag stays false.
		bSettingValue = !lstItems.isEmpty();
		vSpinner.setOnItemSelectedListener(this);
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
			createView(context, app, vParent, dataObject, dataLayout, false, false, false, bIsDisabled, css, nParentWidth,
					nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, frameBitmaps, nZoomX, nZoomY);
			return;
		}

		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bIsDisabled != null && bIsDisabled;
		// Refresh always builds a new text-box style from the data object and ignores the css
		// argument.
		this.cssItem = new XoneCSSTextBox(dataObject, sProp, 1);
		refresh();
	}

	private void refresh() throws Exception
	{
		vLabel.setText(cssItem.sTitle);
		vLabel.setVisibility(cssItem.nLabelWidth == 0 ? View.GONE : View.VISIBLE);
		XoneCSS.applyFormatToTextView(vLabel, cssItem, true, false);

		loadItems();
		refreshValue(dataObject, sProp);

		// Once the layout has disabled the field it stays disabled; otherwise the external flag
		// and the field's disabled rule decide.
		if (!bDisableEdit)
			bDisableEdit = !bExternalEnabled || ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		vSpinner.setEnabled(!bDisableEdit);

		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Rows as the inline list shows them: "title" is the linked field's text, "id" the value that
	 * goes into the linked-to field.
	 */
	private void loadItems() throws Exception
	{
		lstItems.clear();
		final String sLinkedTo = dataObject.FieldPropertyValue(sProp, "linkedto");
		final String sLinkedField = dataObject.FieldPropertyValue(sProp, "linkedfield");
		final String sValues = dataObject.FieldPropertyValue(sLinkedTo, "mapcol-values");

		if (!TextUtils.isEmpty(sValues))
		{
			// For example, mapcol-values of "Low,High" gives the titles "Low" and "High" with ids
			// 0 and 1, the item's index. Spaces are not trimmed, so "Low, High" gives " High".
			final String[] arrValues = sValues.split(",");
			for (int i = 0; i < arrValues.length; i++)
				addItem(arrValues[i], i);
		}
		else
		{
			final String sMapCol = dataObject.FieldPropertyValue(sLinkedTo, "mapcol");
			final String sMapFld = dataObject.FieldPropertyValue(sLinkedTo, "mapfld");
			final IXoneCollection collLinked = dataObject.getOwnerApp().GetCollection(sMapCol);
			// A missing mapcol collection stops the refresh with a NullPointerException that
			// carries its name.
			if (collLinked == null)
				throw new NullPointerException("Cannot find collection " + sMapCol);

			collLinked.LoadAll();
			for (int i = 0; i < collLinked.getCount(); i++)
			{
				final IXoneObject row = collLinked.get(i);
				// The title is the row's linked field and the id is the row's mapfld value.
				addItem(StringUtils.SafeToString(row.GetRawStringField(sLinkedField)), row.get(sMapFld));
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void addItem(String sTitle, Object id)
	{
		final HashMap<String, Object> item = new HashMap<>();
		item.put("title", sTitle);
		item.put("id", id);
		lstItems.add(item);
	}

	@Override
	public void refreshValue(IXoneObject obj, String sPropName) throws Exception
	{
		final String sValue = StringUtils.SafeToString(obj.GetRawStringField(sPropName));
		for (int i = 0; i < lstItems.size(); i++)
		{
			// Matching is by title, the linked text, and not by id; when nothing matches, the
			// selection is left as it is.
			if (TextUtils.equals(sValue, (String) lstItems.get(i).get("title")))
			{
				// Selecting the position already shown sets no flag, since the spinner does not
				// report a selection that does not change.
				if (vSpinner.getSelectedItemPosition() != i)
				{
					bSettingValue = true;
					vSpinner.setSelection(i, false);
				}
				return;
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// A selection made by refreshValue or by the first layout is not a choice of the user.
		if (bSettingValue)
		{
			bSettingValue = false;
			return;
		}

		final XoneBaseActivity activity = getActivity();
		if (activity == null || bDisableEdit)
			return;

		try
		{
			// Picking the item that already equals the field's value writes nothing.
			if (TextUtils.equals(StringUtils.SafeToString(dataObject.GetRawStringField(sProp)), (String) lstItems.get(position).get("title")))
				return;
		}
		catch (Exception e)
		{
			activity.handleError(e);
			return;
		}

		// The activity is told which view and field are being edited before it writes the value
		// for the chosen position.
		activity.setSelectedView(this);
		activity.setPropSelected(sProp);
		activity.setMapValueFromAdapter(adapter, dataObject, sProp, position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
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
