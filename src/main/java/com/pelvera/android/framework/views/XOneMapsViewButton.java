/*
 * Shows a contents field as a plain button whose text is the field's title; tapping it collects
 * the rows of the field's contents collection and opens them on the full-screen map. createView
 * runs once, and Refresh falls back to it until bIsCreated is set. Both paths end in refresh,
 * which stores the current data object that onClick later reads. The enabled state combines the
 * layout's disabled flag with the flag set by setExternalEnabled.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.asynctasks.GoogleMapLoadMarkersAsyncTask;
import com.pelvera.maps.support.FullScreenGoogleMapActivity;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.ArrayList;
import java.util.List;

import xone.utils.StringUtils;

/**
 * Map of a contents field (type Z, viewmode="mapview", not embedded): a button with the field's
 * title that opens the full-screen map of the rows of its contents collection.
 */
public class XOneMapsViewButton extends AppCompatButton implements IXoneView, View.OnClickListener
{
	private IXoneObject dataObject;
	private String sProp;
	private boolean bDisableEdit;
	/**
	 * Set from outside through setExternalEnabled. It only takes effect at the next refresh, which
	 * folds it into bDisableEdit.
	 */
	private boolean bExternalEnabled = true;
	private boolean bIsCreated;

	public XOneMapsViewButton(Context context)
	{
		super(context);
	}

	public XOneMapsViewButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						   XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
						   Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
						   int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps,
						   int nZoomX, int nZoomY) throws Exception
	{
		this.sProp = dataLayout.getPropData().getPropName();
		setTag(sProp);
		setAllCaps(false);
		setOnClickListener(this);
		// refresh must run before any tap can work, because it is what stores dataObject for
		// onClick.
		refresh(dataObject, dataLayout, bIsDisabled);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		if (!bIsCreated)
		{
			createView(context, app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem,
					nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
			return;
		}
		refresh(dataObject, dataLayout, bIsDisabled);
	}

	private void refresh(IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsDisabled) throws Exception
	{
		this.dataObject = dataObject;
		setText(dataObject.PropertyTitle(sProp));
		// The button is disabled when the layout passes true or when it was turned off from
		// outside; a null flag counts as enabled.
		bDisableEdit = (bIsDisabled != null && bIsDisabled) || !bExternalEnabled;
		setEnabled(!bDisableEdit);
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			// The contents attribute names the collection to map; without it the tap does nothing.
			final String sContents = dataObject.FieldPropertyValue(sProp, "contents");
			if (TextUtils.isEmpty(sContents))
				return;

			final Intent intent = new Intent(getContext(), FullScreenGoogleMapActivity.class);
			intent.putExtra(FullScreenGoogleMapActivity.EXTRA_INTENT_CONTENT_NAME, sContents);
			intent.putExtra(FullScreenGoogleMapActivity.EXTRA_INTENT_PROP_NAME, sProp);
			intent.putExtra(FullScreenGoogleMapActivity.MARKER_ICON, dataObject.FieldPropertyValue(sProp, "marker-icon"));
			intent.putExtra(FullScreenGoogleMapActivity.GOOGLE_APIS_URL, dataObject.FieldPropertyValue(sProp, "googleapis-url"));
			// Rows are read and packed into the intent here, so the map shows them as they are at
			// the moment of the tap.
			putRows(intent, dataObject.Contents(sContents));
			getContext().startActivity(intent);
		}
		catch (Exception e)
		{
			// Any failure, from reading attributes to starting the activity, is only printed with
			// printStackTrace, so the tap then does nothing visible.
			e.printStackTrace();
		}
	}

	/**
	 * One entry per row of the contents collection, in the form that XoneMapsViewEmbed.loadMarkers
	 * reads: coordinates "lat##lng" (empty to geocode the address), address, and "##ID##id".
	 */
	private static void putRows(Intent intent, IXoneCollection collection) throws Exception
	{
		final ArrayList<String> lstCoords = new ArrayList<>();
		final ArrayList<String> lstAddresses = new ArrayList<>();
		final ArrayList<String> lstDescriptions = new ArrayList<>();
		// A null collection still puts three empty lists, so the map receives the extras with no
		// rows.
		if (collection != null)
		{
			// LoadAll runs only when getFull reports that the collection is not fully loaded, so
			// getCount below counts every row.
			if (!collection.getFull())
				collection.LoadAll();
			final IXmlNode props = collection.getProperties();
			// Each coordinate or address field is found as the prop node that carries the matching
			// mapview attribute with value "true"; its name attribute gives the field to read from
			// every row.
			final String sPropLatitude = GoogleMapLoadMarkersAsyncTask.GetNodeAttr(props.SelectSingleNode("prop", "mapview-latitude", "true"), "name");
			final String sPropLongitude = GoogleMapLoadMarkersAsyncTask.GetNodeAttr(props.SelectSingleNode("prop", "mapview-longitude", "true"), "name");
			final String sPropAddress = GoogleMapLoadMarkersAsyncTask.GetNodeAttr(props.SelectSingleNode("prop", "mapview-address", "true"), "name");
			for (int i = 0; i < collection.getCount(); i++)
			{
				final IXoneObject row = collection.get(i);
				// When no latitude or longitude field is marked, the value stays null and the row
				// gets empty coordinates.
				final String sLatitude = TextUtils.isEmpty(sPropLatitude) ? null : row.GetRawStringField(sPropLatitude);
				final String sLongitude = TextUtils.isEmpty(sPropLongitude) ? null : row.GetRawStringField(sPropLongitude);
				// Both parts are needed: latitude "40.4" with longitude "-3.7" gives "40.4##-3.7",
				// while either one empty gives "".
				lstCoords.add(TextUtils.isEmpty(sLatitude) || TextUtils.isEmpty(sLongitude) ? "" : sLatitude + "##" + sLongitude);
				lstAddresses.add(TextUtils.isEmpty(sPropAddress) ? "" : StringUtils.SafeToString(row.GetRawStringField(sPropAddress)));
				// Every row adds one entry to each of the three lists, so index i refers to the
				// same row in all of them.
				lstDescriptions.add("##ID##" + row.GetObjectIdString());
			}
		}
		intent.putStringArrayListExtra(FullScreenGoogleMapActivity.EXTRA_INTENT_COORDS, lstCoords);
		intent.putStringArrayListExtra(FullScreenGoogleMapActivity.EXTRA_INTENT_ADDRESS, lstAddresses);
		intent.putStringArrayListExtra(FullScreenGoogleMapActivity.EXTRA_INTENT_DESCRIPTIONS, lstDescriptions);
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
		// No style object is kept for this view.
		return null;
	}
}
