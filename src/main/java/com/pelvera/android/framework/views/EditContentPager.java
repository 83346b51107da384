package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

/**
 * The pages of one group of the edit screen (EditContentAdapter gives one EditFramePage per page)
 * and the parent content of their controls: text boxes report their focus here, check boxes their
 * state and buttons their clicks, and this writes the values into the object or runs the
 * button's node through the activity.
 */
public class EditContentPager extends ViewPager implements IEditBaseContent
{
	private IXoneObject dataObject;
	private MotionEvent lastDownEvent;

	public EditContentPager(Context context)
	{
		super(context);
	}

	public EditContentPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDataObject(IXoneObject dataObject)
	{
		this.dataObject = dataObject;
	}

	/**
	 * Without a fixed height (inside a scroll view) the pager takes the height of its tallest
	 * page.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
		{
			// The first pass builds the pages, the second one gives the pager their height.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			final int nChildWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
			int nHeight = 0;
			for (int i = 0; i < getChildCount(); i++)
			{
				final View child = getChildAt(i);
				child.measure(nChildWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				nHeight = Math.max(nHeight, child.getMeasuredHeight());
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private XoneBaseActivity getBaseActivity()
	{
		Context context = getContext();
		while (context instanceof ContextWrapper)
		{
			if (context instanceof XoneBaseActivity)
				return (XoneBaseActivity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	private void handleError(Exception e)
	{
		final XoneBaseActivity activity = getBaseActivity();
		if (activity != null)
			activity.handleError(e);
		else
			e.printStackTrace();
	}

	/**
	 * Hides the soft keyboard of the view that had the focus before, unless its field asks to
	 * keep it ("showkeyboard").
	 */
	public static void applySoftInputAttribute(View vPrevious, IXoneObject dataObject, String sProp) throws Exception
	{
		if (!(vPrevious instanceof EditText) && !(vPrevious instanceof XOneEditText))
			return;

		if (dataObject != null && StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "showkeyboard"), false))
			return;

		final InputMethodManager imm = (InputMethodManager) vPrevious.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(vPrevious.getWindowToken(), 0);
	}

	// IEditBaseContent
	@Override
	public Handler getUiHandler()
	{
		final XoneBaseActivity activity = getBaseActivity();
		return activity == null ? null : activity.getHandler();
	}

	@Override
	public int getScreenWidth()
	{
		final XoneBaseActivity activity = getBaseActivity();
		return activity == null ? 0 : activity.getMaxScreenWidth();
	}

	@Override
	public int getScreenHeight()
	{
		final XoneBaseActivity activity = getBaseActivity();
		return activity == null ? 0 : activity.getMaxScreenHeight();
	}

	@Override
	public IXoneActivity getXoneActivity()
	{
		return getBaseActivity();
	}

	/** A check box wrote its state: the row (XOneCheckBox) carries the property name. */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		final XoneBaseActivity activity = getBaseActivity();
		if (activity == null || dataObject == null)
			return;

		try
		{
			final View parent = (View) buttonView.getParent();
			final String sProp = (String) parent.getTag();
			activity.UpdateDataObjectValue(dataObject, sProp, new Object[] { isChecked });
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	/**
	 * A button was pressed: its onclick event or its "executenode(...)" method runs. The photo
	 * control's camera and clear buttons select their prop; the camera button takes a picture
	 * into it, the clear button empties it.
	 */
	@Override
	public void onClick(View v)
	{
		final XoneBaseActivity activity = getBaseActivity();
		final boolean bPhotoButton = v.getId() == R.id.editphotoclear || v.getId() == R.id.editphotoshut;
		if (activity == null || dataObject == null || !(v instanceof XOneButton || bPhotoButton))
			return;

		try
		{
			// Text pending in the focused box goes into the object first, so the node sees it; the
			// box lets the focus go, so its next text reaches the object too.
			if (!activity.updateLastFocusedView())
				return;
			EditInRowEvents.loseFocus(v);
			if (bPhotoButton)
			{
				// The photo control (the buttons' frame's parent) carries the property name.
				final String sProp = (String) ((View) v.getParent().getParent()).getTag();
				activity.setPropSelected(sProp);
				activity.setSelectedView(null);
				if (v.getId() == R.id.editphotoshut && !TextUtils.isEmpty(sProp))
					activity.startPhotoCamera(dataObject, sProp);
				if (v.getId() == R.id.editphotoclear && !TextUtils.isEmpty(sProp))
				{
					activity.UpdateDataObjectValue(dataObject, sProp, new Object[] { null });
					activity.Refresh(true, null);
				}
				return;
			}

			final String sProp = (String) v.getTag();
			if (TextUtils.isEmpty(sProp))
				return;

			v.setClickable(false);
			activity.setPropSelected(sProp);
			activity.setSelectedView(v);
			SoundManager.playSoundSimple(((XOneButton) v).getSound());

			final EventHolderList evs = dataObject.getEventCallback("onclick", sProp);
			if (evs != null)
			{
				final List<CXoneNameValuePair> evObjects = new ArrayList<>();
				evObjects.add(new CXoneNameValuePair("e", new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp, lastDownEvent)));
				new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(), evs, evObjects.toArray(), (Button) v, null)
						.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				return;
			}

			String sMethod = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "method")).trim();
			if (sMethod.toLowerCase(Locale.US).startsWith("executenode"))
			{
				activity.setResultCode(10);
				new ExecuteNodeAsyncTask(activity, dataObject, activity.getHandler(), sMethod, (Button) v)
						.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				return;
			}

			v.setClickable(true);
		}
		catch (Exception e)
		{
			v.setClickable(true);
			handleError(e);
		}
	}

	/**
	 * A text box that loses the focus writes its text into the object; one that gets it becomes
	 * the selected view of the activity.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		final XoneBaseActivity activity = getBaseActivity();
		if (activity == null || dataObject == null || activity.isRefreshing())
			return;

		if (v.getId() != R.id.edittext)
			return;

		final String sProp = (String) v.getTag();
		try
		{
			XoneCSSTextBox css = null;
			try
			{
				css = new XoneCSSTextBox(dataObject, sProp, 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			XoneCSS.applyFormatFocusToTextBox(getContext(), (EditText) v, css, hasFocus);

			if (hasFocus)
			{
				activity.setSelectedView(v);
				activity.setPropSelected(sProp);
			}
			else
			{
				activity.UpdateDataObjecValue(dataObject, sProp, ((EditText) v).getText().toString());
				if (activity.getSelectedView() == v)
					activity.setSelectedView(null);
			}

			final EventHolderList evs = dataObject.getEventCallback("onfocuschanged", sProp);
			if (evs != null)
			{
				final List<CXoneNameValuePair> evObjects = new ArrayList<>();
				evObjects.add(new CXoneNameValuePair("e", new EventOnFocusChanged(dataObject.getOwnerApp(), dataObject, sProp, hasFocus)));
				new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(), evs, evObjects.toArray(), null, null)
						.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
		}
		catch (Exception e)
		{
			handleError(e);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			lastDownEvent = MotionEvent.obtain(event);
		return false;
	}

	@Override
	public boolean onLongClick(View v)
	{
		return false;
	}

	@Override
	public void cleanAll()
	{
	}

	@Override
	public void cleanAll(boolean checkArea, boolean checkSubObject)
	{
	}

	@Override
	public void cleanWebViews(boolean checkSwipe)
	{
	}

	@Override
	public void cleanWebViews(boolean layoutContent, boolean checkSwipe)
	{
	}

	@Override
	public WebView getWebView()
	{
		return null;
	}

	@Override
	public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers()
	{
		return null;
	}

	@Override
	public void goToOriginalUrl()
	{
	}

	@Override
	public void createView(Handler pHandler, String collName, XoneDataLayout dataLayout, IXoneObject dataObject, int posX, int posY, int sizeW, boolean fin, int maxLines, int formWidth)
	{
	}

	@Override
	public void refreshContentView(Context parent, XoneDataLayout dataLayout, int maxLines, int width, boolean refreshOnlyData, HashSet<String> onlyDataProps, int xPos, int yPos)
	{
	}

	@Override
	public void refreshContentView(Context parent, List<PropData> propDataList, IXoneObject xoneObject, int maxLines, int width, HashSet<String> changedProps, int xPos, int yPos)
	{
	}

	@Override
	public void addViewToContentList(View view)
	{
	}

	@Override
	public void animateFrame(Context parent, View v, IXoneObject bindedObject, String infoAnimate, boolean validate, int maxAnimations)
	{
		final XoneBaseActivity activity = getBaseActivity();
		if (activity != null)
			activity.AnimateFrame(parent, v, bindedObject, infoAnimate, validate, maxAnimations);
	}

	@Override
	public void animateProperty(Context parent, View v, IXoneObject bindedObject, String itemTag, boolean fromEditFrame, int maxAnimations)
	{
		final XoneBaseActivity activity = getBaseActivity();
		if (activity != null)
			activity.AnimateProp(parent, v, bindedObject, itemTag, fromEditFrame, maxAnimations);
	}

	@Override
	public void showFrameInFullScreen(Context parent, View v, String urlOrHTML)
	{
	}
}
