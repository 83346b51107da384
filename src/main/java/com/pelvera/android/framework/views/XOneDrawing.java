/*
 * A drawing or signature pad built on Android's gesture overlay. It copies the strokes of each
 * finished gesture into one accumulated gesture and, when a script calls saveDrawing, writes them
 * (or a screenshot of the view) to an image file whose name goes into the bound data property.
 * createView and Refresh first store the data object, layout and sizes through setData, then
 * create or refresh reads the property's attributes and applies them to the view. After a save,
 * bHasBeenSaved makes the next stroke start wipe the old drawing. clearDrawing drops the strokes
 * and empties the property.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.listeners.OnOvershootAnimationDone;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDrawingControl;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneDrawing extends GestureOverlayView implements GestureOverlayView.OnGestureListener, GestureOverlayView.OnGesturePerformedListener, IXoneView, IDrawingControl
{

	/**
	 * Attribute names looked up on the bound property in readAttributes; file-width/file-height
	 * size the saved bitmap (fallbacks 640 and 480), stroke-width falls back to 10, and
	 * apply-format-to-file switches saveDrawing to a screenshot of the view.
	 */
	private final static String PROP_ATTR_FILE_WIDTH = "file-width";
	private final static String PROP_ATTR_FILE_HEIGHT = "file-height";
	private final static String PROP_ATTR_FILE_STROKE_COLOR = "stroke-color";
	private final static String PROP_ATTR_FILE_STROKE_WIDTH = "stroke-width";
	private final static String PROP_ATTR_APPLY_FORMAT_TO_FILE = "apply-format-to-file";

	/**
	 * Name of the bound property: used as the view tag, as the key for every attribute lookup and
	 * as the property that receives the saved file name.
	 */
	private String sProp;

	/**
	 * currentGesture holds the overlay gesture at the end of the last stroke; allGestures gathers
	 * strokes for saveDrawing, and null means there is nothing to save.
	 */
	private Gesture currentGesture;
	private Gesture allGestures;

	private LinearLayout.LayoutParams layoutParams;

	private int nBgColor;
	private File fImage;
	private int nLeftMargin;
	private int nTopMargin;
	private int nRightMargin;
	private int nBottomMargin;
	private int nWidth;
	private int nHeight;
	private int nFileWidth;
	private int nFileHeight;
	private int nStrokeColor;
	private int nStrokeWidth;

	private IXoneObject dataObject;
	private XoneDataLayout dataLayout;
	private boolean bDisableEdit;
	private boolean bIsCreated;
	/**
	 * Set by a successful save so the next stroke start clears the saved drawing before new
	 * strokes are added.
	 */
	private boolean bHasBeenSaved;
    
	private int nParentWidth, nParentHeight, nScreenWidth, nScreenHeight;
	private boolean bApplyFormatToFile;
	/**
	 * Reflective handle to the overlay's init method, looked up once and invoked again on every
	 * applyAttributes.
	 */
	private Method methodInit;
	/**
	 * Interpolators for the shrink animation posted after a save; bDoOvershoot and the overshooter
	 * are read back through getDoOvershoot and getOvershooter.
	 */
	private final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
	private final OvershootInterpolator sOvershooter = new OvershootInterpolator();
	private boolean bDoOvershoot = false;
	
	public XOneDrawing(Context context) {
		super(context);
	}

	public XOneDrawing(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XOneDrawing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XOneDrawing(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN: {
    		// Request parent (GestureOverlays or ScrollView etc?) to never intercept any touch event for this component
    		requestDisallowInterceptTouchEvent(true);
    		break;
    	}
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL: {
    		// Restore the default so the parent can intercept touch events again
    		requestDisallowInterceptTouchEvent(false);
    		break;
    	}
    	} // switch(event.getAction())

		// The event is always forwarded so the overlay still records the stroke.
		return super.onTouchEvent(event);
	}

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		// Runs at each stroke start; if the previous drawing was already saved, clear(false)
		// removes it without an animated fade and the flag is reset so later strokes build a new
		// drawing.
		currentGesture = null;
		
		if (bHasBeenSaved)
		{
			clear(false);
			bHasBeenSaved = false;
		}
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		// allGestures is created lazily because saveDrawing and clearDrawing set it back to null.
		currentGesture = overlay.getGesture();
		if (allGestures == null)
			allGestures = new Gesture();
		for (GestureStroke gesture : currentGesture.getStrokes())
			allGestures.addStroke(gesture);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
	}


	@Override
	public void createView(
			Context context,
			IXoneAndroidApp app,
			IEditBaseContent parent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean bFloating,
			Boolean bIsSeparator,
			Boolean bIsHidden,
			Boolean bIsDisabled,
			IXoneCSSBaseObject cssItem,
			int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight,
			int nCellIndex,
			List<FrameBitmapData> lstFrameBitmaps,
			int nZoomX,
			int nZoomY) throws Exception
	{
        // A hidden layout skips setup entirely, so isCreated stays false until a later Refresh
        // finds it visible and runs create.
        if (dataLayout.isHidden())
            return;
        setData(dataObject, dataLayout, bIsDisabled,
                nParentWidth, nParentHeight,
                nScreenWidth, nScreenHeight);
        create();
	}

	@Override
	public void Refresh(
			Context context,
			IXoneAndroidApp app,
			IEditBaseContent parent,
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			Boolean bIsDisabled,
			IXoneCSSBaseObject cssItem,
			int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight,
			int nCellIndex,
			List<FrameBitmapData> lstFrameBitmaps,
			int nZoomX,
			int nZoomY) throws Exception
	{
		// Visibility is applied before the early return so a newly hidden control disappears; a
		// visible one is created on its first visible refresh and only re-read afterwards.
		refreshVisibility(dataLayout.isHidden());
        if (dataLayout.isHidden())
            return;
        setData(dataObject, dataLayout, bIsDisabled,
                nParentWidth, nParentHeight,
                nScreenWidth, nScreenHeight);
        if (!bIsCreated)
        	create();
        else
        	refresh();
	}

	@Override
	public boolean isCreated() {
		return bIsCreated;
	}

	private void readAttributes() throws Exception
	{
		sProp = dataLayout.getPropData().getPropName();

		String szImg = dataObject.FieldPropertyValue(sProp, "img");
        
		try {
			// Any parse failure, including a missing value, falls back to a transparent
			// background.
			nBgColor = Color.parseColor(dataObject.FieldPropertyValue(sProp, "bgcolor"));
		} catch (Exception ex){
			nBgColor = Color.TRANSPARENT;
		}


        final xoneApp theApp = xoneApp.get();
        final IXoneApp xoneAppData = xoneApp.getAppData();
        if (!TextUtils.isEmpty(szImg))
        {
            if (xoneAppData == null)
                throw new NullPointerException("appData == null");

			// The img value is resolved against the app path and kept only if it is an existing
			// regular file, otherwise no background image is applied.
			fImage = Utils.getFile(xoneAppData.getApplicationName(), xoneAppData.getAppPath(), szImg, false, 2);
            // Only keep it if it is an existing local file
            if (!fImage.exists() || !fImage.isFile())
            {
                fImage = null;
            }
        }

		// A caller-supplied disabled state is kept as is; only when it is false can the property
		// rules disable editing.
		if (!bDisableEdit)
		    bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
        
		// The raw top margin string is kept so its absence can be detected below.
		String szTopMargin = dataObject.FieldPropertyValue(sProp, "tmargin");

		nLeftMargin = Utils.getMarginFromString(getContext(),
				dataObject.FieldPropertyValue(sProp, "lmargin"),
                theApp.getBaseWidth(),
				nParentWidth, nScreenWidth);
		nTopMargin = Utils.getMarginFromString(getContext(),
				szTopMargin,
                theApp.getBaseHeight(),
				nParentHeight, nScreenHeight);
		nRightMargin = Utils.getMarginFromString(getContext(),
				dataObject.FieldPropertyValue(sProp, "rmargin"),
                theApp.getBaseWidth(),
				nParentWidth, nScreenWidth);
		nBottomMargin = Utils.getMarginFromString(getContext(),
				dataObject.FieldPropertyValue(sProp, "bmargin"),
                theApp.getBaseHeight(),
				nParentHeight, nScreenHeight);

		// An empty tmargin replaces the computed value with 2dp, for example 4 px on a screen with
		// density 2.0.
		if (TextUtils.isEmpty(szTopMargin))
		{
			// Default top spacing of 2dp
			nTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f,
					getContext().getResources().getDisplayMetrics());
		}

		nWidth = Utils.getDimensionFromString(getContext(),
				dataObject.FieldPropertyValue(sProp, "width"),
                theApp.getBaseWidth(),
				nParentWidth, nScreenWidth);
		nHeight = Utils.getDimensionFromString(getContext(),
				dataObject.FieldPropertyValue(sProp, "height"),
                theApp.getBaseHeight(),
				nParentHeight, nScreenHeight);
		
		nFileWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_WIDTH), 640);
		nFileHeight = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_HEIGHT), 480);

		try {
			nStrokeColor = Color.parseColor(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_COLOR));
		} catch (Exception ex){
			nStrokeColor = Color.BLACK;
		}
		nStrokeWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_WIDTH), 10);
		// Boolean.parseBoolean is true only for "true" in any case; null or any other text gives
		// false.
		bApplyFormatToFile = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, PROP_ATTR_APPLY_FORMAT_TO_FILE));
	}


	private void create() throws Exception
	{
		// Kept false until the end, so if readAttributes throws, isCreated stays false and the
		// next Refresh calls create again.
		bIsCreated = false;
		readAttributes();

		setTag(sProp);
		// layoutParams must exist before applyAttributes, which edits it in place and re-applies
		// it.
		layoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);
		addOnGestureListener(this);
		addOnGesturePerformedListener(this);
		applyAttributes();
		refreshDisableEdit();
        refreshVisibility(dataLayout.isHidden());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
        {
        	// View.animate exists only from API 12, so the animation listener is attached only
        	// there.
        	animate().setListener(new OnOvershootAnimationDone(this));
        }
        bIsCreated = true;
	}

	private void setData(
			IXoneObject dataObject,
			XoneDataLayout dataLayout,
			boolean bDisableEdit,
			int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight)
	{

		// setData only stores values; it must run before create or refresh because readAttributes
		// reads all of them.
		this.dataObject = dataObject;
		this.dataLayout = dataLayout;
		this.bDisableEdit = bDisableEdit;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
	}

	private void refresh() throws Exception
	{
		readAttributes();
		applyAttributes();
		refreshDisableEdit();
	}

	private void refreshDisableEdit()
	{
		setEnabled(!bDisableEdit);
	}

	private void refreshVisibility(boolean bIsHidden)
	{
		setVisibility(bIsHidden ? View.GONE : View.VISIBLE);
	}

	private void applyAttributes()
	{
		layoutParams.width = nWidth;
		layoutParams.height = nHeight;
		layoutParams.setMargins(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);

        try
        {
            // The stroke colors are set before the overlay's init is re-run by reflection; any
            // failure here is only printed and the remaining attributes are still applied.
            setGestureColor(nStrokeColor);
            setUncertainGestureColor(nStrokeColor);
			if (methodInit == null)
			{
				methodInit = WrapReflection.SafeGetMethod(GestureOverlayView.class, "init");
			}
			WrapReflection.SafeInvoke(this, methodInit);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        setBackgroundColor(nBgColor);
        // A resolved image file replaces the plain background color set just before.
        if (fImage != null)
            setBackgroundDrawable(Drawable.createFromPath(fImage.getAbsolutePath()));
		setLayoutParams(layoutParams);

		// Multiple-stroke mode lets separate strokes form one drawing, and the one-hour fade
		// offset below keeps drawn strokes on screen.
		setGestureStrokeType(GESTURE_STROKE_TYPE_MULTIPLE);
		setEventsInterceptionEnabled(false);

		// One hour
		setFadeOffset(DateUtils.HOUR_IN_MILLIS);

		setGestureStrokeWidth(nStrokeWidth);
	}

	@ScriptAllowed
	@Override
	public boolean saveDrawing(Object... params) throws Exception
	{
		// Returns false without writing anything when no stroke has been drawn since the last save
		// or clear.
		if (allGestures == null)
			return false;

		// The optional first parameter is the target file name; if it is empty a random name such
		// as drawing_<uuid>.png is used.
		final String sSaveFileName = StringUtils.SafeToString(Utils.SafeGetParameter(params, 0, null), null);
		String sSaveFileNameToUse;

		if (TextUtils.isEmpty(sSaveFileName))
			sSaveFileNameToUse = "drawing_" + UUID.randomUUID().toString() + ".png";
		else
		{
			sSaveFileNameToUse = sSaveFileName;
		}
		Bitmap bitmap = null;
		Bitmap bitmapFile = null;

		FileOutputStream fos = null;

		try
		{
			// The strokes are drawn at the file size with an inset of 8 in black, then composited
			// onto a white canvas so blank areas come out white rather than transparent.
			if (!bApplyFormatToFile) {
				bitmap = allGestures.toBitmap(nFileWidth, nFileHeight, 8, Color.BLACK);
				bitmapFile = Bitmap.createBitmap(nFileWidth, nFileHeight, bitmap.getConfig());
				Canvas canvas = new Canvas(bitmapFile);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0, 0, null);
			}
			else {
				bitmapFile = Utils.takeScreenshotFromView(this);
			}
			
			IXoneApp appData = xoneApp.getAppData();
			if (appData == null)
				throw new NullPointerException("appData == null");


			File savedFile = Utils.getFile(appData.getApplicationName(), appData.getAppPath(),
					sSaveFileNameToUse, false, 1);


			createMissingParentFolders(savedFile);

			fos = new FileOutputStream(savedFile);



			// The format follows the lower-cased extension: "Sig.JPEG" gives JPEG, .webp gives
			// WEBP only from API 14 and PNG below it, and any other extension gives PNG while
			// keeping the given name.
			String strFileName = savedFile.getAbsolutePath().toLowerCase();
			Bitmap.CompressFormat outputFormat;

			if (strFileName.endsWith(".png"))
			{
				outputFormat = Bitmap.CompressFormat.PNG;
			}
			else if (strFileName.endsWith(".jpg") || strFileName.endsWith(".jpe") || strFileName.endsWith(".jpeg"))
			{
				outputFormat = Bitmap.CompressFormat.JPEG;
			}
			else if (strFileName.endsWith(".webp"))
			{
				outputFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
						Bitmap.CompressFormat.WEBP :
						Bitmap.CompressFormat.PNG;
			}
			else
			{
				outputFormat = Bitmap.CompressFormat.PNG;
			}


			bitmapFile.compress(outputFormat, 100, fos);

			// Close to force "write" to file...
			PicturesUtils.recycleBitmapSafely(bitmap, bitmapFile);
			Utils.closeSafely(fos);

			// A missing or zero-length file returns false and leaves the strokes, the property and
			// the saved flag unchanged.
			if (!savedFile.exists() || !savedFile.isFile() || savedFile.length() == 0)
				return false;


			// On success the strokes are discarded and the property gets the file name as passed,
			// not the resolved path.
			allGestures = null;
			dataObject.SetPropertyValue(sProp, sSaveFileNameToUse);
			bHasBeenSaved = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			{
				// The shrink animation is posted so it runs on the UI thread, and the overshoot
				// flag is set for the animation listener.
				post(new Runnable()
						{
							@Override
							public void run()
							{
								animate().setInterpolator(sDecelerator).scaleX(.7f).scaleY(.7f);
								setDoOvershoot(true);
							}
						}
				);
			}
		}
		finally
		{
			// On the exception path this still frees the bitmaps and closes the stream.
			PicturesUtils.recycleBitmapSafely(bitmap, bitmapFile);
			Utils.closeSafely(fos);
		}

		return true;
	}

	@Override
	@ScriptAllowed
	public void clearDrawing() throws Exception
	{
		// The property and the saved flag are reset at once, while the visual clear is posted to
		// the UI thread.
		allGestures = null;
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// 100 milliseconds
				setFadeOffset(100);
				clear(true);
				// Restore to default...
				setFadeOffset(DateUtils.HOUR_IN_MILLIS);
			}
		});
		dataObject.SetPropertyValue(sProp, null);
		bHasBeenSaved = false;
	}

	/**
	 * Does nothing for a null file, a file without a parent folder or an existing parent; a failed
	 * mkdirs throws IOException, which saveDrawing passes on to its caller.
	 */
	private static void createMissingParentFolders(File f) throws IOException
	{
		if (f == null)
			return;

		File fParent = f.getParentFile();
		if (fParent == null)
			return;

		if (fParent.exists())
			return;

		boolean bResult = fParent.mkdirs();
		if (!bResult)
			throw new IOException("Cannot create missing parent folders for file " + f.getAbsolutePath());
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	public OvershootInterpolator getOvershooter()
	{
		return sOvershooter;
	}

	public boolean getDoOvershoot()
	{
		return bDoOvershoot;
	}

	public void setDoOvershoot(boolean bDoOvershoot)
	{
		this.bDoOvershoot = bDoOvershoot;
	}


	/**
	 * Left empty: the enabled state comes only from bDisableEdit through refreshDisableEdit.
	 */
	@Override
	public void setExternalEnabled(boolean enabled)
	{
	}
	

}
