/*
 * Shows a numeric property of a data object as a horizontal or vertical seek bar inside a
 * LinearLayout and writes each progress change back to that property. It is built either through
 * the constructor that takes PropData, which turns margins into inner padding, or through
 * createView, which puts margins on its layout params. Both run init, which reads the property
 * attributes, builds the bar, sizes it and loads the current value. Refresh and
 * refreshXOneProperty later rebind it to a data object and reload visibility, value and enabled
 * state. The bar itself starts at 0, so reads subtract the minimum attribute and writes add it
 * back.
 */
package com.android.xone.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Adds the seek bar as a child view and registers itself as that bar's change listener, so the
 * layout both shows the value and forwards edits.
 */
public class XOneSlider extends LinearLayout implements IXoneView, SeekBar.OnSeekBarChangeListener {
    /**
     * Looked up on the bound property in getAttributeValues; applyBarColor tints the progress
     * layer with the first and the background layer with the second.
     */
    public static final String PROP_ATTR_BAR_COLOR = "bar-color";
    public static final String PROP_ATTR_TRACK_COLOR = "track-color";

    private IXoneObject dataObject = null;
    private String sProp = null;
    private boolean bDisableEdit;
    /**
     * Pixel sizes resolved by refreshSize; negative results are turned into WRAP_CONTENT in init
     * before the layout params are built.
     */
    private int nWidth;
    private int nHeight;
    /**
     * Reference sizes passed to the dimension and margin parsers, so relative values in the width,
     * height and margin attributes can be resolved.
     */
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    /**
     * When true, the control is set to GONE, and Refresh and refreshXOneProperty skip reloading
     * the value and enabled state.
     */
    private boolean bDisableVisible;

    private SeekBar vSeekBar;
    private XoneDataLayout dataLayout;

    /**
     * Attribute values cached by getAttributeValues; nMin and nMax give the logical range that is
     * mapped onto the bar's range starting at 0.
     */
    private String sOrientation;
    private int nMin;
    private int nMax;
    private String sThumb;
    private String sBarColor;
    private String sTrackColor;
    /**
     * Stays false while init runs and becomes true only when a creation path finishes, so Refresh
     * can tell whether it must build the view first.
     */
    private boolean bIsCreated;

    /**
     * The layout-inflation constructors leave the data object unset; createView, called directly
     * or through Refresh, has to run before the control is used.
     */
    public XOneSlider(Context context) {
        super(context);
    }

    public XOneSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public XOneSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public XOneSlider(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Direct creation path: the field is disabled when the caller asks or the property says so,
     * and hidden when the disablevisible formula evaluates true. The tag is the property name with
     * a ##ITEM## prefix, and failures go to the activity's handleError instead of being thrown.
     */
    public XOneSlider(Context context, IXoneObject dataObject, PropData propData, boolean bDisableEdit, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight) {
        super(context);
        try {
            this.dataObject = dataObject;
            sProp = propData.getPropName();
            this.bDisableEdit = bDisableEdit;
            this.nParentWidth = nParentWidth;
            this.nParentHeight = nParentHeight;
            this.nScreenWidth = nScreenWidth;
            this.nScreenHeight = nScreenHeight;
            this.bDisableVisible = FormulaUtils.evalFormula(this.dataObject, this.dataObject.FieldPropertyValue(sProp, "disablevisible"));
            this.bDisableEdit = bDisableEdit || ControlsUtils.isPropertyDisabled(this.dataObject, sProp);
            init();
            applyViewPadding();
            setTag("##ITEM##"+sProp);
            bIsCreated = true;
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    // SeekBar.OnSeekBarChangeListener...
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic setProgress calls from refreshValue also lead
        // to a write. Example: with min 5, bar progress 3 is written as 8. Each change builds its
        // own UpdateFieldAsyncTask and starts it with runSerial.
        final int nProgress = progress + getMin();
        try {
            OnProgressChangedCallback callback = new OnProgressChangedCallback(this, dataObject, sProp, nProgress);
            final UpdateFieldAsyncTask task = new UpdateFieldAsyncTask(callback);
            task.runSerial();
        } catch(Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Holds the slider only weakly, so a pending update does not keep a discarded view alive. The
     * data object, property name and value are captured when the change happens, so rebinding the
     * slider later does not redirect this write.
     */
    private static class OnProgressChangedCallback extends UpdateFieldAsyncTask.Callback {
        private final WeakReference<XOneSlider> weakReferenceSlider;
        private final IXoneObject dataObject;
        private final String sProp;
        private final int nProgress;

        public OnProgressChangedCallback(XOneSlider slider, IXoneObject dataObject, String sProp, int nProgress) {
            this.weakReferenceSlider = new WeakReference<>(slider);
            this.dataObject = dataObject;
            this.sProp = sProp;
            this.nProgress = nProgress;
        }

        @Override
        public void update() throws Exception {
            dataObject.put(sProp, nProgress);
        }

        @Override
        public void onError(Exception e) {
            handleError(e);
        }

        @Override
        public void onSuccessfulUpdate() {
        }

        private XOneSlider getSlider() {
            return this.weakReferenceSlider.get();
        }

        /**
         * Errors are reported through the slider's activity while the slider still exists; once it
         * has been collected, the stack trace is only printed.
         */
        private void handleError(Throwable e) {
            XOneSlider slider = getSlider();

            if (slider != null) {
                slider.handleError(e);
            } else {
                e.printStackTrace();
            }
        }
    }
    // IXoneView...
    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception {

        // Hypermedia path: settings come from the data layout, and the tag is the bare property
        // name, unlike the ##ITEM## tag of the direct constructor.
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bIsDisabled;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.sProp = this.dataLayout.getPropData().getPropName();
        this.bDisableVisible = this.dataLayout.isHidden();
        init();
        // Has to follow init, because it casts and edits the LinearLayout params that init
        // creates.
        applyViewPaddingHypermedia();
        setTag(sProp);
        bIsCreated = true;
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception {
        // A control that was never built goes through createView with the floating, separator and
        // hidden flags false; its hidden state still comes from the data layout inside createView.
        if(!isCreated()) {
            createView(getContext(), app, parent, dataObject, dataLayout, false, false, false, bIsDisabled, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, lstFrameBitmaps, nZoomX, nZoomY);
            return;
        }
        try {
            this.dataObject = dataObject;
            this.dataLayout = dataLayout;
            this.sProp = this.dataLayout.getPropData().getPropName();
            this.bDisableVisible = this.dataLayout.isHidden();
            if(bDisableVisible) {
                setVisibility(View.GONE);
            } else {
                // Enabled state is taken from the layout only while visible. Attributes are read
                // again so a changed min, max or thumb takes effect, but a changed orientation
                // does not rebuild the bar.
                this.bDisableEdit = this.dataLayout.isDisabled();
                setVisibility(View.VISIBLE);
                getAttributeValues();
                // As in init, the bar takes its range before the listener hears it, so a changed
                // range doesn't write the old progress over the value placed next
                vSeekBar.setOnSeekBarChangeListener(null);
                applyAttributeValues();
                vSeekBar.setOnSeekBarChangeListener(this);
                refreshValue();
                refreshDisableEdit();
            }
        } catch (Exception ex) {
            // Exceptions are rethrown unchecked here, whereas the direct constructor sends them to
            // handleError.
            throw new RuntimeException(ex);
        }

    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Reflection handles to StateListDrawable methods, looked up once when the class loads;
     * applyBarColor uses them to pick the drawable for the enabled or disabled state.
     */
    private static Method mGetStateDrawableIndex = WrapReflection.SafeGetMethod(StateListDrawable.class, "getStateDrawableIndex", new Class[]{int[].class});
    private static Method mGetStateDrawable = WrapReflection.SafeGetMethod(StateListDrawable.class, "getStateDrawable", new Class[]{int.class});

    private void init() throws Exception {
        // Cleared first, so a failure partway through leaves the control marked as not created.
        bIsCreated = false;
        getAttributeValues();
        // A missing orientation falls back to horizontal in getAttributeValues; any other text
        // stops creation. Both kinds of bar are built on a context themed with the app theme.
        if (TextUtils.equals(sOrientation, "horizontal")) {
            Context wrapperContext = UiUtils.getNewThemedContext(getContext(), getApplication().getAppTheme());
            vSeekBar = new SeekBar(wrapperContext);
        } else if (TextUtils.equals(sOrientation, "vertical")) {
            Context wrapperContext = UiUtils.getNewThemedContext(getContext(), getApplication().getAppTheme());
            vSeekBar = new VerticalSeekBar(wrapperContext);
        } else {
            throw new IllegalArgumentException("Invalid orientation " + sOrientation + " when creating slider " + sProp);
        }

        // The bar has to exist before sizing, range, thumb and colours are applied to it.
        refreshSize();
        applyAttributeValues();
        refreshDisableEdit();

        if (bDisableVisible) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
            invalidate();
        }

        // WRAP_CONTENT is itself negative, so any negative result, MATCH_PARENT included, ends up
        // as WRAP_CONTENT.
        if (nWidth < 0) {
            nWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (nHeight < 0) {
            nHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(nWidth, nHeight);
        setLayoutParams(params);

        // Only an explicit positive height is forced onto the bar as its minimum.
        if (nHeight > 0) {
            vSeekBar.setMinimumHeight(nHeight);
        }

        // The listener is attached before refreshValue, so loading the stored value can itself
        // reach onProgressChanged.
        vSeekBar.setOnSeekBarChangeListener(this);
        refreshValue();
        // -1 is MATCH_PARENT, so the bar fills this layout in both directions.
        addView(vSeekBar, -1, -1);
    }

    private void refreshSize() throws Exception {
        IXoneAndroidApp app = getApplication();

        // Each size is resolved against the app base size, the parent size and the screen size,
        // falling back to WRAP_CONTENT.
        String sWidth = dataObject.FieldPropertyValue(sProp, "width");
        nWidth = Utils.getDimensionFromString(getContext(), sWidth, app.getBaseWidth(), nParentWidth, nScreenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        String sHeight = dataObject.FieldPropertyValue(sProp, "height");
        nHeight = Utils.getDimensionFromString(getContext(), sHeight, app.getBaseHeight(), nParentHeight, nScreenHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Lighter rebinding than Refresh: it re-evaluates visibility and enabled state and reloads the
     * value, but does not read min, max, thumb or colours again.
     */
    public void refreshXOneProperty(IXoneObject dataObject, PropData xOneProperty) throws Exception {
        this.dataObject = dataObject; //se actualiza la información de la columna, nueva referencia
        this.sProp = xOneProperty.getPropName();
        this.bDisableVisible = FormulaUtils.evalFormula(this.dataObject, this.dataObject.FieldPropertyValue(sProp, "disablevisible"));

        if (bDisableVisible) {
            setVisibility(View.GONE);
        } else {
            this.bDisableEdit = ControlsUtils.isPropertyDisabled(this.dataObject, sProp);
            setVisibility(View.VISIBLE);
            refreshValue();
            refreshDisableEdit();
        }
    }

    private void getAttributeValues() throws Exception {
        // Fallbacks are horizontal orientation and a range of 0 to 10; thumb and colour values are
        // kept exactly as the property returns them.
        sOrientation = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "orientation"), "horizontal");
        nMin = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "min"), 0);
        nMax = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "max"), 10);
        sThumb = dataObject.FieldPropertyValue(sProp, "img-thumb");
        sBarColor = dataObject.FieldPropertyValue(sProp, PROP_ATTR_BAR_COLOR);
        sTrackColor = dataObject.FieldPropertyValue(sProp, PROP_ATTR_TRACK_COLOR);
    }

    @SuppressWarnings("deprecation")
    private void applyAttributeValues() {
        // Example: min 5 and max 15 give the bar a maximum of 10, and bar position 0 stands for 5.
        IXoneAndroidApp application = getApplication();
        // The seek bar runs from 0, so its range is shifted by the minimum value
        vSeekBar.setMax(getMax() - getMin());
        // The thumb is replaced only when the img-thumb path resolves to an existing regular file;
        // otherwise the current thumb stays.
        String absolutePath = Utils.getAbsolutePath(application.appData().getApplicationName(), application.appData().getAppPath(), sThumb, false, 2);

        if (!TextUtils.isEmpty(absolutePath)) {
            File absoluteFile = new File(absolutePath);
            if(absoluteFile.exists() && absoluteFile.isFile()) {
                // A transparent 100 by 100 layer under the image makes the LayerDrawable's
                // intrinsic size at least 100 pixels each way.
                ShapeDrawable shapedrawable = new ShapeDrawable();
                shapedrawable.getPaint().setColor(Color.TRANSPARENT);
                shapedrawable.setIntrinsicWidth(100);
                shapedrawable.setIntrinsicHeight(100);

                Drawable drawable = BitmapDrawable.createFromPath(absolutePath);
                LayerDrawable layerDraw = new LayerDrawable(new Drawable[] { shapedrawable, drawable });
                vSeekBar.setThumb(layerDraw);
            }
        }
    }

    private int getMin() {
        return nMin;
    }

    public int getMax() {
        return nMax;
    }

    @SuppressWarnings("deprecation")
    private void applyBarColor() {
        // Handles a progress drawable that is a state list, a nine-patch inside a state list, or a
        // layer list; anything else is logged and left untinted.
        Drawable drawable = vSeekBar.getProgressDrawable();
        if (drawable instanceof StateListDrawable) {
            StateListDrawable stateDrawable = (StateListDrawable)drawable;
            // A negative state attribute matches a state without state_enabled, so a disabled
            // control looks up its disabled-state drawable.
            Object objIndex = !bDisableEdit? WrapReflection.SafeInvoke(stateDrawable, mGetStateDrawableIndex, new Object[] { new int[] { android.R.attr.state_enabled } }) : WrapReflection.SafeInvoke(stateDrawable, mGetStateDrawableIndex, new Object[] { new int[] { -android.R.attr.state_enabled }});
            drawable = (Drawable) WrapReflection.SafeInvoke(stateDrawable, mGetStateDrawable, objIndex);
            // A nine-patch state drawable only has its state cleared and gets no tint.
            if(drawable instanceof NinePatchDrawable) {
                NinePatchDrawable ninePatchDrawable = (NinePatchDrawable)drawable;
                ninePatchDrawable.setState(null);
                return;
            }
        }
        if(drawable == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error, no drawable found for progress bar");
            return;
        }
        if(!(drawable instanceof LayerDrawable)) {
            Utils.DebugLog("XoneAndroidFramework", "Error, unknown drawable class " + drawable.getClass().getName());
            return;
        }
        LayerDrawable layers = (LayerDrawable)drawable;
        Drawable backgroundDrawable = layers.findDrawableByLayerId(android.R.id.background);
        Drawable progressDrawable = layers.findDrawableByLayerId(android.R.id.progress);
        // Disabled bars drop any tint; enabled ones get the track colour on the background layer
        // and the bar colour on the progress layer.
        if(bDisableEdit) {
            safeSetColorFilter(backgroundDrawable);
            safeSetColorFilter(progressDrawable);
            return;
        } else {
            safeSetColorFilter(backgroundDrawable, sTrackColor);
            safeSetColorFilter(progressDrawable, sBarColor);
            return;
        }
    }

    private static void safeSetColorFilter(Drawable drawable) {
        if (drawable == null)
            return;

        drawable.setColorFilter(null);
    }

    private static void safeSetColorFilter(Drawable drawable, String sValue) {
        // An empty colour leaves the existing filter untouched instead of clearing it; a non-empty
        // value that Color.parseColor cannot read throws IllegalArgumentException.
        if (TextUtils.isEmpty(sValue))
            return;

        safeSetColorFilter(drawable, Color.parseColor(sValue));
    }

    @SuppressWarnings("deprecation")
    private static void safeSetColorFilter(Drawable drawable, int color) {
        if (drawable == null)
            return;

        // SRC_OVER blends the given colour over the layer's pixels.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_OVER);
    }

    private void refreshDisableEdit() {
        // Colours are chosen from bDisableEdit, so that flag has to be set before this runs.
        applyBarColor();
        vSeekBar.setEnabled(!bDisableEdit);
    }

    private void refreshValue() throws Exception {
        // The raw field is parsed to an int and shifted into the bar's range; for example min 5
        // and value 8 give progress 3. SeekBar clamps results that fall below 0 or above its
        // maximum.
        int progress = NumberUtils.SafeToInt(dataObject.GetRawStringField(sProp));
        vSeekBar.setProgress(progress - getMin());
    }

    /**
     * Direct path: margins become padding inside this layout, with left and right resolved against
     * widths and top and bottom against heights.
     */
    private void applyViewPadding() throws Exception {
        IXoneAndroidApp app = getApplication();

        setPadding(
                Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "lmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth),
                Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "tmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight),
                Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "rmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth),
                Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "bmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight));
    }

    private void applyViewPaddingHypermedia() throws Exception {
        IXoneAndroidApp app = getApplication();

        int nPaddingLeft = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "lmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int nPaddingTop = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "tmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight);
        int nPaddingRight = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "rmargin"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int nPaddingBottom = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "bmargin"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        // The cast and edit rely on init having already set LinearLayout params on this view.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.setMargins(nPaddingLeft, nPaddingTop, nPaddingRight, nPaddingBottom);
    }

    private IXoneAndroidApp getApplication() {
        // The application object has to implement IXoneAndroidApp, or this cast throws.
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    private <T extends IXoneActivity> T getActivity() {
        // The view's context is cast to the activity interface, so the control has to be created
        // with an IXoneActivity context.
        return (T) getContext();
    }

    private void handleError(Throwable e) {
        getActivity().handleError(e);
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
    }
}
