/*
 * A drawing control that lets the user paint brush strokes over an optional background picture,
 * configured from properties of a bound data object, and that saves the result as an image file
 * whose name is written back to that property. createView or Refresh store the data object, layout
 * and size context, then doCreate or doRefresh run readAttributes to load settings and
 * applyAttributes to push them into the layout, the background image and the PhotoEditor brush. A
 * touch listener installed on the brush view in init decides which events become strokes: events
 * with a second finger down and tap events are consumed, and double taps toggle a 1.75x zoom. The
 * PhotoEditor listener sets bHasSomething when a brush stroke starts. saveDrawing requires that
 * flag, renders and rescales the picture, writes the file, then plays a shrink animation that
 * OnOvershootAnimationDone springs back to full size.
 */
package com.pelvera.android.framework.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.photoeditor.OnPhotoEditorListener;
import com.pelvera.android.framework.photoeditor.PhotoEditor;
import com.pelvera.android.framework.photoeditor.PhotoEditorView;
import com.pelvera.android.framework.photoeditor.SaveSettings;
import com.pelvera.android.framework.photoeditor.ViewType;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDrawingControl;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-callable drawing view that also acts as its own PhotoEditor listener, so stroke starts
 * reported by the editor feed straight into the save logic.
 */
@ScriptAllowed
public class XOneDrawingV2 extends PhotoEditorView implements IXoneView, IDrawingControl, OnPhotoEditorListener {
    /**
     * Property attribute keys read from the bound field: brush color and width, and the pixel size
     * the saved file is rescaled to.
     */
    private static final String PROP_ATTR_FILE_STROKE_COLOR = "stroke-color";
    private static final String PROP_ATTR_FILE_STROKE_WIDTH = "stroke-width";
    private static final String PROP_ATTR_FILE_WIDTH = "file-width";
    private static final String PROP_ATTR_FILE_HEIGHT = "file-height";

    /**
     * Set to false at the start of doCreate and to true only at its end, so a create that throws
     * leaves it false and the next Refresh runs doCreate again instead of doRefresh.
     */
    private boolean bIsCreated;
    /**
     * Property name taken from the layout; it is the key for every attribute read and for the
     * value written by saveDrawing and clearDrawing.
     */
    private String sProp;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    private int nLeftMargin;
    private int nTopMargin;
    private int nRightMargin;
    private int nBottomMargin;
    private int nWidth;
    private int nHeight;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private LinearLayout.LayoutParams layoutParams;
    /**
     * Position captured in a posted runnable after each applyAttributes; setViewScaleFactor uses
     * it as the base for the zoom offset and as the place to return to when zooming out.
     */
    private float nOriginalX;
    private float nOriginalY;

    /**
     * Set after a successful save has started the shrink animation; the animation end listener
     * checks it to run the spring-back exactly once.
     */
    private boolean bDoOvershoot = false;
    /**
     * True from a second finger going down until the next first-finger down; while true every
     * touch event is consumed and never reaches the brush.
     */
    private boolean bIsZooming;
    private boolean bZoomEnabled;
    /**
     * Upper bound for the pinch scale factor, read from zoom-max-scale with a default of 3.0.
     */
    private float nZoomMaxScale;
    private boolean bKeepAspectRatio;
    private boolean bDisableEdit;
    private int nBackgroundColor;
    private int nStrokeColor;
    private int nStrokeWidth;
    private PhotoEditor photoEditor;
    private File fImage;
    /**
     * Pixel size the saved bitmap is scaled to. readAttributes may set it from file-width and
     * file-height, but applyAttributes replaces it with the background picture's own size whenever
     * a picture is present.
     */
    private PicturesUtils.Size imageSize;

    /**
     * Becomes true when a brush stroke starts and false after a successful save or a clear;
     * saveDrawing returns false while it is false.
     */
    private boolean bHasSomething;

    /**
     * Touch filter for the brush view. It holds the drawing only through a weak reference, and
     * every callback that needs the drawing returns early once it is gone.
     */
    private static class OnTouchBridgeListener
            implements OnTouchListener, ScaleGestureDetector.OnScaleGestureListener,
            GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        /**
         * Built with this listener, which also implements OnDoubleTapListener, so the Android
         * GestureDetector delivers double-tap callbacks to it as well.
         */
        private final GestureDetector gestureDetector;
        private final WeakReference<XOneDrawingV2> weakReferenceDrawing;
        private float nScaleFactor;
        private boolean bDoubleTap;
        private boolean bSingleTap;
        /**
         * Double-tap zoom state, either 0 (normal) or 1 (zoomed); each double tap flips it.
         */
        private int nCurrentZoomLevel;

        public OnTouchBridgeListener(XOneDrawingV2 drawing) {
            nScaleFactor = 1.0f;
            weakReferenceDrawing = new WeakReference<>(drawing);
            gestureDetector = new GestureDetector(drawing.getContext(), this);
        }

        /**
         * Returning false means the detector does not report the down event as handled, so onTouch
         * goes on and passes it to the brush view.
         */
        @Override
        public boolean onDown(final MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(final MotionEvent e) {
        }

        /**
         * The flag makes onTouch consume the up event of a tap rather than pass it to the brush
         * view.
         */
        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            bSingleTap = true;
            return false;
        }

        /**
         * A drag cancels both tap flags, so the move events of a real stroke go through to the
         * brush view.
         */
        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
            bDoubleTap = false;
            bSingleTap = false;
            return false;
        }

        @Override
        public void onLongPress(final MotionEvent e) {
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            return false;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            final XOneDrawingV2 drawing = getDrawing();

            if (drawing == null)
                return false;

            switch (motionEvent.getActionMasked()) {
                // A first finger starts a new gesture: zoom mode and tap flags are reset so the
                // stroke can be drawn.
                case MotionEvent.ACTION_DOWN:
                    drawing.setIsZooming(false);
                    bDoubleTap = false;
                    bSingleTap = false;
                    // Requests that scrolling parents stop intercepting events, so they cannot
                    // take over a stroke; the request is released on ACTION_UP.
                    drawing.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    drawing.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    drawing.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                // A second finger turns on zoom mode, which stays on until the next ACTION_DOWN,
                // so the rest of a two-finger gesture never draws.
                case MotionEvent.ACTION_POINTER_DOWN:
                    drawing.setIsZooming(true);
                    break;
            }

            // With zoom disabled the detector is never fed, so no tap or double-tap callbacks fire
            // and only the second-finger check can block strokes.
            if (drawing.isZoomEnabled()) {
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    return true;
                }
            }

            // Events are consumed here, and so never reach the brush view as strokes, while a
            // second finger is down or a tap flag is set. The tap flags are cleared at each new
            // down, when the detector reports a scroll, or when a double tap follows.
            return (drawing.isZooming() || bDoubleTap || bSingleTap)
                    || view.onTouchEvent(motionEvent);
        }

        /**
         * Consumes the gesture, asks the brush view to reset its current path, and then toggles
         * between the zoomed and the normal scale.
         */
        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            bDoubleTap = true;
            bSingleTap = false;

            final XOneDrawingV2 drawing = getDrawing();

            if (drawing == null)
                return false;

            drawing.getBrushDrawingView().resetPath();

            switch (nCurrentZoomLevel) {
                case 0: {
                    // Activa al máximo el zoom...
                    drawing.setViewScaleFactor(1.75f, e);
                    nCurrentZoomLevel = 1;
                }
                break;

                case 1: {
                    // Vuelve al nivel cero.
                    drawing.setViewScaleFactor(1.0f, null);
                    nCurrentZoomLevel = 0;
                }
                break;
            }

            return true;
        }

        /**
         * Called for the down, move and up events of the second tap; returning true makes the
         * detector report them as handled, so onTouch returns true and they never become strokes.
         */
        @Override
        public boolean onDoubleTapEvent(final MotionEvent e) {
            bDoubleTap = true;
            bSingleTap = false;
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            bSingleTap = true;
            return false;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            return true;
        }

        /**
         * Accumulates the pinch step into a running factor clamped to 0 through getMaxZoom(). For
         * example, a factor of 2.5, a step of 1.5 and a max of 3.0 give 3.75, which is clamped to
         * 3.0.
         */
        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            final XOneDrawingV2 drawing = getDrawing();

            if (drawing == null)
                return false;

            nScaleFactor *= detector.getScaleFactor();
            nScaleFactor = Math.max(0.0f, Math.min(nScaleFactor, drawing.getMaxZoom()));
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        public XOneDrawingV2 getDrawing() {
            return weakReferenceDrawing.get();
        }
    }

    /**
     * Registered in doCreate as the view's ViewPropertyAnimator listener, so it receives the end
     * of every animation, including the double-tap zooms. Only when the shrink from saveDrawing
     * has set the overshoot flag does it animate the scale back to 1.0 with an overshoot and clear
     * the flag, so that second animation's end does nothing.
     */
    public static class OnOvershootAnimationDone implements Animator.AnimatorListener {
        private final WeakReference<XOneDrawingV2> weakReferenceView;

        public OnOvershootAnimationDone(final XOneDrawingV2 view) {
            weakReferenceView = new WeakReference<>(view);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                XOneDrawingV2 view = getView();

                if (view == null)
                    return;

                if (view.getDoOvershoot()) {
                    view.animate()
                            .setInterpolator(view.getOvershooter())
                            .scaleX(1.0f)
                            .scaleY(1.0f);

                    view.setDoOvershoot(false);
                }
            } catch (Exception exception) {
                handleError(exception);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        /**
         * Returns null when the view has been collected or its activity reports itself destroyed,
         * so no animation is started on a dead screen.
         */
        private XOneDrawingV2 getView() {
            final XOneDrawingV2 view = weakReferenceView.get();

            if (view == null)
                return null;

            final Context context = view.getContext();

            if (context instanceof IXoneActivity) {
                final IXoneActivity activity = (IXoneActivity) context;

                if (activity != null) {
                    if (activity.isDestroyedCompat()) {
                        return null;
                    }
                }
            }

            return view;
        }

        private IXoneActivity getActivity() {
            final XOneDrawingV2 view = weakReferenceView.get();

            if (view == null)
                return null;

            final Context context = view.getContext();

            if (context instanceof IXoneActivity) {
                final IXoneActivity activity = (IXoneActivity) context;

                if (activity != null) {
                    if (activity.isDestroyedCompat()) {
                        return null;
                    }
                }

                return activity;
            }

            return null;
        }

        /**
         * Passes errors to the hosting activity when it is still alive; otherwise it prints the
         * stack trace.
         */
        private void handleError(final Throwable t) {
            if (t == null)
                return;

            final IXoneActivity activity = getActivity();

            if (activity != null)
                activity.handleError(t);
            else
                t.printStackTrace();
        }
    }

    /**
     * Decelerate is used for the post-save shrink and overshoot for the spring-back.
     */
    private final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    private final OvershootInterpolator sOvershooter = new OvershootInterpolator();


    /**
     * Each constructor calls init, so the editor and touch filter exist before createView or
     * Refresh runs.
     */
    public XOneDrawingV2(final Context context) {
        super(context);
        init();
    }

    public XOneDrawingV2(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XOneDrawingV2(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public XOneDrawingV2(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Returns before storing anything when the layout is hidden, so bIsCreated stays false and a
     * later Refresh that shows the control performs the full create.
     */
    @Override
    public void createView(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent, final IXoneObject dataObject,
                           final XoneDataLayout dataLayout, final Boolean bFloating, final Boolean bIsSeparator, final Boolean bIsHidden,
                           final Boolean bIsDisabled, final IXoneCSSBaseObject cssItem, final int nParentWidth, final int nParentHeight,
                           final int nScreenWidth, final int nScreenHeight, final int nCellIndex, final List<FrameBitmapData> lstFrameBitmaps, final int nZoomX, final int nZoomY)
            throws Exception {
        if (dataLayout.isHidden())
            return;

        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bIsDisabled;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        doCreate();
    }

    /**
     * Visibility is updated before the hidden check so that a control hidden by a refresh is set
     * to GONE; a visible one is created the first time and refreshed after that.
     */
    @Override
    public void Refresh(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent, final IXoneObject dataObject,
                        final XoneDataLayout dataLayout,  final Boolean bIsDisabled, final IXoneCSSBaseObject cssItem, final int nParentWidth, final int nParentHeight,
                        final int nScreenWidth, final int nScreenHeight, final int nCellIndex, final List<FrameBitmapData> lstFrameBitmaps, final int nZoomX, final int nZoomY) throws Exception {
        refreshVisibility(dataLayout.isHidden());

        if (dataLayout.isHidden()) {
            return;
        }

        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bIsDisabled;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        if (!bIsCreated) {
            doCreate();
        } else {
            doRefresh();
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Builds the PhotoEditor around this view with brush mode on, and attaches the touch filter to
     * the brush view so that filtering happens before any stroke is recorded.
     */
    private void init() {
        final OnTouchBridgeListener listener = new OnTouchBridgeListener(this);

        final PhotoEditor.Builder builder = new PhotoEditor.Builder(getContext(), this);
        builder.setPinchTextScalable(true);
        photoEditor = builder.build();
        photoEditor.setBrushDrawingMode(true);
        photoEditor.getBrushDrawingView().setOnTouchListener(listener);
    }

    /**
     * Loads all settings from the bound field's properties. It needs dataObject, dataLayout and
     * the parent and screen sizes to be set first by createView or Refresh.
     */
    private void readAttributes() throws Exception {
        sProp = dataLayout.getPropData().getPropName();
        final String propPicture = dataObject.FieldPropertyValue(sProp, "img");
        nBackgroundColor = StringUtils.SafeToColor(dataObject.FieldPropertyValue(sProp, "bgcolor"), Color.TRANSPARENT);
        final IXoneApp iXone = getAppData();
        final IXoneAndroidApp xoneApp = getApp();

        // A non-empty img property is resolved to a file. A path that does not exist or is not a
        // regular file leaves no background, while an empty property also drops the previous image
        // size.
        if (!TextUtils.isEmpty(propPicture)) {
            if (iXone == null) {
                throw new NullPointerException("appData == null");
            }

            fImage = Utils.getFile(iXone.getApplicationName(), iXone.getAppPath(),
                    propPicture, false, 2);

            if (!fImage.exists() || !fImage.isFile()) {
                fImage = null;
            }
        } else if (fImage != null) {
            fImage = null;
            imageSize = null;
        }

        // This can only turn editing off: a caller's disabled flag stays true, and otherwise the
        // property check decides.
        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
        }

        // The raw top margin is kept so that an empty value can be replaced below with the 2 dp
        // default.
        final String topMargin = dataObject.FieldPropertyValue(sProp, "tmargin");

        nLeftMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "lmargin"), xoneApp.getBaseWidth(), nParentWidth, nScreenWidth);
        nTopMargin = Utils.getMarginFromString(getContext(), topMargin, xoneApp.getBaseHeight(), nParentHeight, nScreenHeight);
        nRightMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "rmargin"), xoneApp.getBaseWidth(), nParentWidth, nScreenWidth);
        nBottomMargin = Utils.getMarginFromString(getContext(), dataObject.FieldPropertyValue(sProp, "bmargin"), xoneApp.getBaseHeight(), nParentHeight, nScreenHeight);

        bZoomEnabled = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "zoom-enable"), true);
        nZoomMaxScale = NumberUtils.SafeToFloat(dataObject.FieldPropertyValue(sProp, "zoom-max-scale"), 3.0f);
        bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "keep-aspect-ratio"), true);

        // With no tmargin, the computed value is replaced by 2 dp; at a display density of 2.0
        // that gives 4 px.
        if (TextUtils.isEmpty(topMargin)) {
            nTopMargin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    2.0f,
                    getContext().getResources().getDisplayMetrics());
        }

        nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "width"), xoneApp.getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sProp, "height"), xoneApp.getBaseHeight(), nParentHeight, nScreenHeight);

        // These locals shadow the layout fields, and -1 marks a missing value. Both must be
        // present to set imageSize: file-width 800 with no file-height leaves imageSize unchanged.
        final int nWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_WIDTH), -1);
        final int nHeight = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_HEIGHT), -1);

        if (nWidth != -1 && nHeight != -1)
            imageSize = new PicturesUtils.Size(nWidth, nHeight);

        // Any missing or unparsable stroke-color value makes parseColor throw, and the brush falls
        // back to black.
        try {
            nStrokeColor = Color.parseColor(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_COLOR));
        } catch (final Exception ignored) {
            nStrokeColor = Color.BLACK;
        }

        nStrokeWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_WIDTH),
                10);
    }

    /**
     * The layout params must exist before applyAttributes, which only updates them; doRefresh
     * reuses the same object.
     */
    private void doCreate() throws Exception {
        bIsCreated = false;
        readAttributes();

        setTag(sProp);
        layoutParams = new LinearLayout.LayoutParams(
                nWidth,
                nHeight);

        photoEditor.setOnPhotoEditorListener(this);

        applyAttributes();
        refreshDisableEdit();
        refreshVisibility(dataLayout.isHidden());

        // Installs the overshoot listener on the view's animator; this needs API 12, like the save
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            animate().setListener(new OnOvershootAnimationDone(this));
        }

        bIsCreated = true;
    }

    /**
     * Zooms by animating the scale around the view's center and moving it so the touched point
     * shifts toward the center. For example, with an original position of (0,0), a 400x600 size
     * and a tap at (300,150): the center is (200,300), so the view moves to x = -(300-200) = -100
     * and y = -(150-300) = 150. A null event sends it back to the stored original position.
     */
    public void setViewScaleFactor(final float nFactor, final MotionEvent e) {
        float nX = nOriginalX + getWidth() / 2.0f;
        float nY = nOriginalY + getHeight() / 2.0f;
        float nTX;
        float nTY;

        if (e == null) {
            nTX = nOriginalX;
            nTY = nOriginalY;
        } else {
            nTX = (e.getX() - nX) * -1.0f;
            nTY = (e.getY() - nY) * -1.0f;
        }

        animate()
                .scaleX(nFactor)
                .scaleY(nFactor)
                .x(nTX)
                .y(nTY);
    }

    /**
     * Updates an existing control from fresh attributes without recreating the layout params or
     * re-registering listeners.
     */
    private void doRefresh() throws Exception {
        readAttributes();
        applyAttributes();
        refreshDisableEdit();
    }

    private void refreshDisableEdit() {
        setEnabled(!bDisableEdit);
    }

    private void refreshVisibility(final boolean bIsHidden) {
        if (bIsHidden) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pushes the loaded settings into the layout params, brush and background. With a background
     * image, imageSize becomes that picture's size so the saved drawing matches it. Without
     * keep-aspect-ratio, the source view is stretched with FIT_XY to exactly the control size.
     */
    private void applyAttributes() throws FileNotFoundException {
        layoutParams.width = nWidth;
        layoutParams.height = nHeight;
        layoutParams.setMargins(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);

        photoEditor.setBrushColor(nStrokeColor);
        setBackgroundColor(nBackgroundColor);

        if (fImage != null) {
            imageSize = PicturesUtils.getOriginalSize(fImage);

            final ImageView view = getSource();
            if (bKeepAspectRatio) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                view.setScaleType(ImageView.ScaleType.FIT_XY);

                final ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = nWidth;
                params.height = nHeight;

                view.setLayoutParams(params);
            }

            view.setImageURI(Uri.fromFile(fImage));
        } else {
            // With no image, any previous background drawable is removed.
            getSource().setImageDrawable(null);
        }

        setLayoutParams(layoutParams);

        photoEditor.setBrushSize(nStrokeWidth);

        // The position is read in a posted runnable, after the new layout params have been handed
        // to the view, so that it reflects the laid-out position used by zooming.
        post(new Runnable() {
            @Override
            public void run() {
                nOriginalX = getX();
                nOriginalY = getY();
            }
        });
    }

    /**
     * Returns false without writing when nothing has been drawn since the last save or clear. The
     * optional first argument is the file name, defaulting to drawing_<uuid>.png. Only after the
     * file exists and is non-empty does it clear the drawn flag, store the name (not the full
     * path) in the property and play the shrink animation.
     */
    @Override
    @ScriptAllowed
    public boolean saveDrawing(final Object... args) throws Exception {
        if (!bHasSomething) {
            // Nothing done..
            return false;
        }

        String sFileTitle = StringUtils.SafeToString(Utils.SafeGetParameter(args, 0, null), null);

        if (TextUtils.isEmpty(sFileTitle)) {
            sFileTitle = "drawing_" + UUID.randomUUID().toString() + ".png";
        }

        final IXoneApp iXone = getAppData();

        if (iXone == null) {
            throw new NullPointerException("appData == null");
        }

        final File fPicture = Utils.getFile(iXone.getApplicationName(), iXone.getAppPath(),
                sFileTitle, false, 1);

        createMissingParentFolders(fPicture);

        // The format is chosen from the lowercased path, so a name like Sign.JPG saves as JPEG;
        // WEBP requires API 14, and any other extension falls back to PNG.
        final String sFileName = fPicture.getAbsolutePath().toLowerCase();

        final Bitmap.CompressFormat compressFormat;

        if (sFileName.endsWith(".png")) {
            compressFormat = Bitmap.CompressFormat.PNG;
        } else if (sFileName.endsWith(".jpg") || sFileName.endsWith(".jpe") || sFileName.endsWith(".jpeg")) {
            compressFormat = Bitmap.CompressFormat.JPEG;
        } else if (sFileName.endsWith(".webp") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            compressFormat = Bitmap.CompressFormat.WEBP;
        } else {
            // Fallback PNG...
            compressFormat = Bitmap.CompressFormat.PNG;
        }

        // The bitmap is recycled in finally, whether or not the write succeeded.
        final Bitmap finalBitmap = getResultBitmap();

        try {
            saveBitmapInternal(finalBitmap, compressFormat, fPicture);
        } finally {
            PicturesUtils.recycleBitmapSafely(finalBitmap);
        }

        // Checks that the picture were really dumped to disk...
        if (!fPicture.exists())
            return false;

        if (!fPicture.isFile())
            return false;

        if (fPicture.length() == 0) {
            return false;
        }

        bHasSomething = false;
        dataObject.SetPropertyValue(sProp, sFileTitle);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
            post(new Runnable() {
                @Override
                public void run() {
                    animate()
                            .setInterpolator(sDecelerator)
                            .scaleX(0.7f)
                            .scaleY(0.7f);

                    setDoOvershoot(true);
                }
            });

        return true;
    }

    /**
     * Captures the editor content synchronously with clear-brush disabled and throws if no bitmap
     * comes back. When imageSize differs, it scales without keeping the aspect ratio: a 1080x720
     * capture with imageSize 800x600 becomes 800x600, and the original bitmap is recycled.
     */
    private Bitmap getResultBitmap() throws IOException {
        final SaveSettings.Builder builder = new SaveSettings.Builder();
        builder.setClearBrushEnabled(false);

        Bitmap bitmap = photoEditor.saveAsBitmapSync(builder.build());

        if (bitmap == null) {
            throw new IOException("Cannot capture image");
        }

        if (imageSize != null &&
                (bitmap.getWidth() != imageSize.getWidth() || bitmap.getHeight() != imageSize.getHeight())) {
            final Bitmap newImage =
                    Bitmap.createScaledBitmap(bitmap, imageSize.getWidth(), imageSize.getHeight(), true);

            PicturesUtils.recycleBitmapSafely(bitmap);
            bitmap = newImage;
        }

        return bitmap;
    }

    /**
     * Writes at quality 100, which the PNG format ignores. The stream is closed in finally, and
     * compress's return value is not checked here, so saveDrawing's file checks are what detect a
     * failed write.
     */
    private void saveBitmapInternal(final Bitmap finalBitmap, final Bitmap.CompressFormat compressFormat, final File fPicture)
            throws FileNotFoundException {
        final FileOutputStream fOut = new FileOutputStream(fPicture);

        try {
            finalBitmap.compress(compressFormat, 100, fOut);
        } finally {
            Utils.closeSafely(fOut);
        }
    }

    /**
     * Clears the flag, removes all editor content on the UI thread while waiting for it to finish,
     * then sets the property to null.
     */
    @Override
    @ScriptAllowed
    public void clearDrawing() throws Exception {
        bHasSomething = false;

        Utils.runOnUiThreadAndWait(new RunnableWithException<Void>() {
            @Override
            public void run() {
                photoEditor.clearAllViews();
            }
        });

        dataObject.SetPropertyValue(sProp, null);
    }

    /**
     * Creates the parent folder chain only when it is missing; a null file or a file with no
     * parent is a no-op, and a failed mkdirs throws.
     */
    private static void createMissingParentFolders(final File fPicture) throws IOException {
        if (fPicture == null)
            return;

        final File parent = fPicture.getParentFile();

        if (parent == null)
            return;

        if (parent.exists())
            return;

        if (!parent.mkdirs()) {
            throw new IOException("Cannot create missing parent folders for file " + fPicture.getAbsolutePath());
        }
    }

    public OvershootInterpolator getOvershooter() {
        return sOvershooter;
    }

    public boolean getDoOvershoot() {
        return bDoOvershoot;
    }

    public void setDoOvershoot(final boolean bDoOvershoot) {
        this.bDoOvershoot = bDoOvershoot;
    }

    public boolean isZooming() {
        return bIsZooming;
    }

    public void setIsZooming(final boolean bIsZooming) {
        this.bIsZooming = bIsZooming;
    }

    public boolean isZoomEnabled() {
        return bZoomEnabled;
    }

    public float getMaxZoom() {
        return nZoomMaxScale;
    }

    /**
     * The application context must implement IXoneAndroidApp, otherwise this cast throws.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    private IXoneApp getAppData() {
        return getApp().appData();
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void setExternalEnabled(boolean enabled) {

    }

    @Override
    public void onEditTextChangeListener(View rootView, String text, int colorCode) {

    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {

    }

    /**
     * Only the start of a brush stroke marks the drawing as having content; other view types leave
     * the flag as it is.
     */
    @Override
    public void onStartViewChangeListener(ViewType viewType) {
        if (viewType == ViewType.BRUSH_DRAWING)
            bHasSomething = true;
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {

    }
}
