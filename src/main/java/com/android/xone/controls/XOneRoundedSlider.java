/*
 * Edits an integer field as a filled ring. createView sizes the view and calls refresh, and
 * Refresh sends its first call to createView; refresh reloads the range, value, colours and
 * enabled and hidden state from the object. onDraw and onTouchEvent then work from those fields. A
 * touch moves the value and redraws at once, but the object is only written on lift, through an
 * UpdateFieldAsyncTask run serially.
 */
package com.android.xone.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Number field shown as a round slider (viewmode="rounded-slider"): an arc from "min" to "max"
 * filled up to the value, which a touch on the ring sets (clockwise from the top). The value is
 * written into the object as XOneSlider writes its own.
 */
public class XOneRoundedSlider extends View implements IXoneView
{
	private final Paint paintTrack = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rectArc = new RectF();
	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private String sProp;
	private int nMin;
	private int nMax;
	private int nValue;
	private boolean bDisableEdit;
	private boolean bExternalEnabled = true;
	private boolean bIsCreated;

	public XOneRoundedSlider(Context context)
	{
		super(context);
	}

	public XOneRoundedSlider(Context context, AttributeSet attrs)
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

		// The "width" property (default "100") gives both sides, so the ring stays round; with no
		// layout params yet the size is not applied.
		final int nSize = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "100"),
				xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
		final ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null)
		{
			lp.width = nSize;
			lp.height = nSize;
			setLayoutParams(lp);
		}

		refresh(dataObject, dataLayout, bIsDisabled);
		bIsCreated = true;
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject,
						XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth,
						int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex,
						List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception
	{
		// A Refresh before creation builds the view instead, as not floating, not a separator and
		// not hidden.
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
		this.dataLayout = dataLayout;
		nMin = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "min"), 0);
		nMax = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "max"), 10);
		// Clamped into the range: min 0, max 10 and a stored 14 give 10; a value that does not
		// read as an integer gives nMin.
		nValue = Math.max(nMin, Math.min(nMax, NumberUtils.SafeToInt(dataObject.get(sProp), nMin)));
		paintTrack.setColor(StringUtils.SafeToColor(dataObject.FieldPropertyValue(sProp, "track-color"), Color.LTGRAY));
		paintBar.setColor(StringUtils.SafeToColor(dataObject.FieldPropertyValue(sProp, "bar-color"), Color.DKGRAY));
		// Computed only here, so setExternalEnabled takes effect at the next refresh; a null
		// bIsDisabled counts as enabled.
		bDisableEdit = (bIsDisabled != null && bIsDisabled) || !bExternalEnabled
				|| ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
		setVisibility(ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp) ? View.GONE : View.VISIBLE);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// A tenth of the shorter side, at least 4 px: a 200 x 200 view gets a 20 px stroke, and
		// the arc's box is inset by that much on each side.
		final float fStroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 10f);
		paintTrack.setStyle(Paint.Style.STROKE);
		paintTrack.setStrokeWidth(fStroke);
		paintBar.setStyle(Paint.Style.STROKE);
		paintBar.setStrokeWidth(fStroke);
		rectArc.set(fStroke, fStroke, getWidth() - fStroke, getHeight() - fStroke);
		// Android angles run clockwise from three o'clock, so -90 starts at the top; value 5 of
		// 0..10 sweeps 180 degrees.
		canvas.drawArc(rectArc, -90, 360, false, paintTrack);
		if (nMax > nMin)
			canvas.drawArc(rectArc, -90, 360f * (nValue - nMin) / (nMax - nMin), false, paintBar);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are ignored while editing is off, before the first refresh, or when the range is
		// empty.
		if (bDisableEdit || dataObject == null || nMax <= nMin)
			return false;

		final int nAction = event.getActionMasked();
		if (nAction != MotionEvent.ACTION_DOWN && nAction != MotionEvent.ACTION_MOVE && nAction != MotionEvent.ACTION_UP)
			return super.onTouchEvent(event);

		// Angle from the top, clockwise, as a fraction of the turn.
		final double dAngle = Math.atan2(event.getX() - getWidth() / 2.0, getHeight() / 2.0 - event.getY());
		// atan2 gives -pi..pi, so negatives are shifted into 0..2pi: a touch straight left of the
		// centre gives -pi/2, then 3pi/2, a fraction of 0.75, and with 0..10 the value round(7.5)
		// = 8.
		final double dFraction = (dAngle < 0 ? dAngle + 2 * Math.PI : dAngle) / (2 * Math.PI);
		nValue = nMin + (int) Math.round(dFraction * (nMax - nMin));
		invalidate();

		if (nAction == MotionEvent.ACTION_UP)
		{
			// Copied into finals so a later touch that changes nValue cannot change what this task
			// writes.
			final IXoneObject object = dataObject;
			final String sField = sProp;
			final int nNewValue = nValue;
			new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback()
			{
				@Override
				public void update() throws Exception
				{
					// Runs in the task; an error is only printed, and nothing happens on success.
					object.put(sField, nNewValue);
				}

				@Override
				public void onError(Exception e)
				{
					e.printStackTrace();
				}

				@Override
				public void onSuccessfulUpdate()
				{
				}
			}).runSerial();
			performClick();
		}
		return true;
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	@Override
	public boolean isCreated()
	{
		return bIsCreated;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled)
	{
		// Only read by refresh, so the view keeps its current edit state until refreshed.
		bExternalEnabled = bEnabled;
	}

	@Override
	public IXoneCSSBaseObject getCSSItem()
	{
		return null;
	}
}
