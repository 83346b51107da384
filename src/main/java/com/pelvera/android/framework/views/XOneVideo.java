/*
 * Renders a data-bound video field as a ConstraintLayout. createView and Refresh read the field's
 * properties from the data object (path, autoplay, images, colour, read-only state, size), size
 * the container and set a background image. When editing is allowed, they also add a video button
 * and a delete button whose clicks go to the parent content. When the cell index is 1, playback
 * setup is handed to a PlayVideoRunnable posted at the front of the parent's UI handler queue. A
 * player child, found by id in getVideoPlayer, is resized with the container in refreshSize, and
 * the buttons are built once and afterwards only shown or hidden.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.runnables.PlayVideoRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.utils.LocalizationUtils;

import java.io.IOException;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneVideo extends ConstraintLayout implements IXoneView {
    /**
     * Raw property strings, read from the data object on every createView or Refresh; sImgBk is
     * resolved to an absolute path only when the background is applied.
     */
    private String sImgBk;
    private String sForecolor;
    private String sPath;
    private String sImgVideo;
    private String sImgDelete;
    private String sPropName;

    /**
     * Set by evaluateDisables. It hides the buttons, and when buttons are first generated it makes
     * them GONE without giving them a size.
     */
    private boolean bDisableEdit;
    private boolean bDisableVisible;
    private boolean bAutoPlay;
    /**
     * False while createView runs and true once it finishes, including when the control is hidden;
     * isCreated reports it.
     */
    private boolean bIsCreated;
    private boolean bReadOnly;
    /**
     * Set to true in each createView and otherwise changed only by setExternalEnabled; when false,
     * onInterceptTouchEvent swallows every touch.
     */
    private boolean bExternalEnabled;
    private boolean bKeepAspectRatio;

    private ImageButton videoButton;
    private ImageButton deleteButton;
    private LinearLayout linearLayoutButtons;

    /**
     * Sizes from the width and height properties before zoom. refreshSize treats a negative value
     * as wrap-content, and applyBackground defers the image load unless both are positive.
     */
    private int nWidth;
    private int nHeight;

    public XOneVideo(Context context) {
        super(context);
    }

    public XOneVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void createView(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent,
                           final IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bFloating,
                           Boolean bIsSeparator, Boolean bIsHidden, Boolean bIsDisabled,
                           IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                           int nCellIndex, List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception {
        // Reset so that isCreated reports false until the whole build below completes.
        bIsCreated = false;
        // External enabling is restored on each creation, before evaluateDisables reads it.
        bExternalEnabled = true;
        sPropName = dataLayout.getPropData().getPropName();
        bAutoPlay = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "autoplay"), false);
        // The path property is resolved against the app name and execution path, and this absolute
        // path is what the playback runnable receives.
        sPath = FrameworkUtils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), dataObject, sPropName, dataObject.FieldPropertyValue(sPropName, "path"));
        sImgBk = dataObject.FieldPropertyValue(sPropName, "imgbk");
        sForecolor = dataObject.FieldPropertyValue(sPropName, "forecolor");
        sImgVideo = dataObject.FieldPropertyValue(sPropName, "img-video");
        sImgDelete = dataObject.FieldPropertyValue(sPropName, "img-delete");
        bReadOnly = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "readonly"), false);
        evaluateDisables(dataObject, dataLayout, bIsDisabled);
        ControlsUtils.applyMarginsToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        nWidth = Utils.getDimensionFromString(context, dataObject.FieldPropertyValue(sPropName, "width"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(context, dataObject.FieldPropertyValue(sPropName, "height"), app.getBaseHeight(), nParentHeight, nScreenHeight);
        // Aspect ratio is kept unless the property says otherwise; Refresh does not read it again,
        // so the value from createView stays in force.
        bKeepAspectRatio = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "keep-aspect-ratio"), true);
        // Must follow the width and height reads above, since refreshSize sizes both this view and
        // any existing player from those fields.
        refreshSize(nZoomX, nZoomY);
        // Tags the view with the property name, the same tag each button carries.
        setTag(sPropName);
        // A hidden field hides the whole control and skips the background, the buttons and
        // playback.
        if (bDisableVisible) {
            setVisibility(View.GONE);

            if(null != deleteButton && null != videoButton) {
                deleteButton.setVisibility(View.GONE);
                videoButton.setVisibility(View.GONE);
            }
        } else {
            applyBackground(dataObject);

            // Buttons show only when the field is neither read-only nor disabled; otherwise
            // existing ones are hidden and none are created.
            if (!bReadOnly) {
                if (!bDisableEdit) {
                    // Both buttons are created together, so both being null means
                    // createButtonsActions has not run yet.
                    if (null == deleteButton && null == videoButton) {
                        createButtonsActions(context, dataObject, parent, app);
                        deleteButton.setVisibility(View.VISIBLE);
                        videoButton.setVisibility(View.VISIBLE);
                    } else {
                        if (null != deleteButton && null != videoButton) {
                            deleteButton.setVisibility(View.VISIBLE);
                            videoButton.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (null != deleteButton && null != videoButton) {
                        deleteButton.setVisibility(View.GONE);
                        videoButton.setVisibility(View.GONE);
                    }
                }
            } else {
                if (null != deleteButton && null != videoButton) {
                    deleteButton.setVisibility(View.GONE);
                    videoButton.setVisibility(View.GONE);
                }
            }

            // Playback is scheduled only for cell index 1, and posting at the front of the queue
            // puts it ahead of messages already waiting on that handler.
            if (1 == nCellIndex) {
                parent.getUiHandler().postAtFrontOfQueue(new PlayVideoRunnable(parent.getXoneActivity(), dataObject, parent.getWebViewVideoPlayers(),
                        this, sPropName, bDisableEdit, bAutoPlay, sPath, bKeepAspectRatio));
            }

            setVisibility(View.VISIBLE);
        }
        bIsCreated = true;
    }

    @Override
    public void Refresh(final Context context, final IXoneAndroidApp app, final IEditBaseContent parent,
                        final IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bIsDisabled,
                        IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                        int nCellIndex, List<FrameBitmapData> lstFrameBitmaps, int nZoomX, int nZoomY) throws Exception {
        // Same property reads as createView except keep-aspect-ratio; bIsCreated and
        // bExternalEnabled are left as they are.
        sPropName = dataLayout.getPropData().getPropName();
        bAutoPlay = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "autoplay"), false);
        sPath = FrameworkUtils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), dataObject, sPropName, dataObject.FieldPropertyValue(sPropName, "path"));
        sImgBk = dataObject.FieldPropertyValue(sPropName, "imgbk");
        sForecolor = dataObject.FieldPropertyValue(sPropName, "forecolor");
        sImgVideo = dataObject.FieldPropertyValue(sPropName, "img-video");
        sImgDelete = dataObject.FieldPropertyValue(sPropName, "img-delete");
        bReadOnly = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "readonly"), false);
        evaluateDisables(dataObject, dataLayout, bIsDisabled);

        ControlsUtils.applyMarginsToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        nWidth = Utils.getDimensionFromString(context, dataObject.FieldPropertyValue(sPropName, "width"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(context, dataObject.FieldPropertyValue(sPropName, "height"), app.getBaseHeight(), nParentHeight, nScreenHeight);
        refreshSize(nZoomX, nZoomY);

        if (bDisableVisible) {
            setVisibility(View.GONE);

            if (null != deleteButton && null != videoButton) {
                deleteButton.setVisibility(View.GONE);
                videoButton.setVisibility(View.GONE);
            }
        } else {
            applyBackground(dataObject);

            // Same visibility rules as createView, written as one combined condition.
            if (!bReadOnly && !bDisableEdit) {
                if (null == deleteButton && null == videoButton) {
                    createButtonsActions(context, dataObject, parent, app);

                    deleteButton.setVisibility(View.VISIBLE);
                    videoButton.setVisibility(View.VISIBLE);
                } else {
                    if (null != deleteButton && null != videoButton) {
                        deleteButton.setVisibility(View.VISIBLE);
                        videoButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (null != deleteButton && null != videoButton) {
                    deleteButton.setVisibility(View.GONE);
                    videoButton.setVisibility(View.GONE);
                }
            }

            if (1 == nCellIndex) {
                parent.getUiHandler().postAtFrontOfQueue(new PlayVideoRunnable(parent.getXoneActivity(), dataObject, parent.getWebViewVideoPlayers(),
                        this, sPropName, bDisableEdit, bAutoPlay, sPath, bKeepAspectRatio));
            }

            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Override
    public void setExternalEnabled(boolean flag) {
        bExternalEnabled = flag;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true claims the whole gesture for this layout, so the buttons and player
        // inside get no touches while it is externally disabled.
        if (!bExternalEnabled) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) this.getContext().getApplicationContext();
    }

    private void applyBackground(IXoneObject objectResult) throws Exception {
        // A missing imgbk property, or one that resolves to an empty path, leaves the current
        // background untouched.
        if (TextUtils.isEmpty(sImgBk)) {
            return;
        }
        final String sBackgroundImage = FrameworkUtils.getAbsolutePath(getApp().getAppName(), getApp().getExecutionPath(), objectResult,
                sPropName, sImgBk);

        if (TextUtils.isEmpty(sBackgroundImage)) {
            return;
        }

        Drawable drawable;
        // With both sizes known, the image loads at that size at once. For example, width 200 and
        // height 0 fail this test and fall through to the deferred load.
        if (nWidth > 0 && nHeight > 0) {
            drawable = getApp().loadExternalFixedDrawableFile(sBackgroundImage, 0, nWidth, nHeight, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(drawable);
            } else {
                setBackgroundDrawable(drawable);
            }
        } else {
            // Size not known yet, wait for layout to load the background
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int nWi = getWidth();
                        int nH = getHeight();

                        Drawable drawable = getApp().loadExternalFixedDrawableFile(sBackgroundImage, 0, nWi, nH, false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            setBackground(drawable);
                        } else {
                            setBackgroundDrawable(drawable);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    //Buttons management
    private void createButtonsActions(Context context, IXoneObject objectResult, IEditBaseContent parent, IXoneAndroidApp app)
            throws Exception {
        // The button row is created once and reused; it fills this layout and lines the buttons up
        // from the start edge.
        if (null == linearLayoutButtons) {
            linearLayoutButtons = new LinearLayout(context);
            linearLayoutButtons.setGravity(Gravity.START);
            linearLayoutButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            addView(linearLayoutButtons);
        }

        int imgWidth, imgHeight;
        // Button sizes default to 48 when img-width or img-height gives no number, and
        // Utils.toPixels then converts them to pixels.
        imgWidth = (int) Utils.toPixels(context, NumberUtils.SafeToInt(
                objectResult.FieldPropertyValue(sPropName, "img-width"), 48));
        imgHeight = (int) Utils.toPixels(context, NumberUtils.SafeToInt(
                objectResult.FieldPropertyValue(sPropName, "img-height"), 48));

        // The id decides which image property getImageDrawable uses: editvideoshut uses img-video
        // and editphotoclear uses img-delete.
        videoButton = generateButton(context, imgWidth, imgHeight, R.id.editvideoshut, R.drawable.video_camera, parent, app);
        deleteButton = generateButton(context, imgWidth, imgHeight, R.id.editphotoclear, R.drawable.delete2, parent, app);
    }

    private ImageButton generateButton(Context context, int imgWidth, int imgHeight, int resourceID, int resourceDrawableId,
                                       IEditBaseContent parent, IXoneAndroidApp app) throws IOException {
        // An existing child with this id is returned as it is, so a second call neither restyles
        // it nor adds a duplicate button.
        ImageButton oBtn = (ImageButton) findViewById(resourceID);
        if (null == oBtn) {
            Drawable drawable = getImageDrawable(resourceID, context, resourceDrawableId, app, imgWidth, imgHeight);

            // The forecolor tints the image with SRC_ATOP and keeps its shape. Color.parseColor
            // throws IllegalArgumentException for a string it cannot parse, and that exception
            // leaves createView or Refresh.
            if (null != drawable && !StringUtils.IsEmptyString(sForecolor)) {
                drawable.setColorFilter(Color.parseColor(sForecolor), PorterDuff.Mode.SRC_ATOP);
            }

            oBtn = new ImageButton(context);
            oBtn.setId(resourceID);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                oBtn.setBackground(drawable);
            } else {
                oBtn.setBackgroundDrawable(drawable);
            }
            // Each button carries the property name as tag and reports clicks to the parent, which
            // serves as its click listener.
            oBtn.setTag(sPropName);
            oBtn.setOnClickListener(parent);
            // A disabled button is added hidden with no explicit size; later createView or Refresh
            // calls decide its visibility.
            if (bDisableEdit) {
                oBtn.setVisibility(View.GONE);
            } else {
                oBtn.setVisibility(View.VISIBLE);

                ViewGroup.LayoutParams layoutParams = oBtn.getLayoutParams();
                if (null != layoutParams) {
                    layoutParams.width = imgWidth;
                    layoutParams.height = imgHeight;
                } else {
                    // A new button has no params yet, so ConstraintLayout params are made here;
                    // LinearLayout.addView converts them to its own type when it adds the button.
                    layoutParams = new ConstraintLayout.LayoutParams(imgWidth, imgHeight);
                }

                oBtn.setLayoutParams(layoutParams);
            }

            // Runs after the background is set, because the ripple is layered over whatever
            // background the button already has.
            addRippleEffect(oBtn);
            linearLayoutButtons.addView(oBtn);
        }
        return oBtn;
    }

    private Drawable getImageDrawable(int nResourceID, Context context, int nResourceDrawable, IXoneAndroidApp app,
                                      int imgWidth, int imgHeight) throws IOException {
        Drawable drawable = null;

        // Only the two known button ids get a drawable, and any other id returns null. If the
        // custom image gives nothing, the bundled resource is used instead.
        if (nResourceID == R.id.editvideoshut) {
            drawable = getImage(context, app, sImgVideo, imgWidth, imgHeight);
            if (null == drawable) {
                drawable = context.getResources().getDrawable(nResourceDrawable);
            }
        } else if (nResourceID == R.id.editphotoclear) {
            drawable = getImage(context, app, sImgDelete, imgWidth, imgHeight);
            if (null == drawable) {
                drawable = context.getResources().getDrawable(nResourceDrawable);
            }
        }

        return drawable;
    }

    /**
     * Resolves imageName against the app paths and picks the localised file name when translation
     * is on. It then loads the file at the given size; a null result makes getImageDrawable fall
     * back to the bundled icon.
     */
    private Drawable getImage(Context context, IXoneAndroidApp app, String imageName, int nWidth, int nHeight) throws IOException {
        String sPath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), imageName, false,
                2);

        return app.loadExternalFixedDrawableFile(context, LocalizationUtils.getLocaleFileName(context,
                sPath, app.useTranslation()), 0, nWidth, nHeight);
    }

    private void addRippleEffect(View view) {
        // Ripples need Lollipop or later; older versions keep the plain background.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        TypedArray outValue = view.getContext().getTheme().
                obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});

        try {
            Drawable mask = outValue.getDrawable(0);
            // The theme's selectable-item background is layered over the current background, which
            // keeps the image and adds touch feedback; the TypedArray is recycled in finally even
            // if this throws.
            LayerDrawable ripple = new LayerDrawable(new Drawable[]{view.getBackground(), mask});
            view.setBackground(ripple);
        } finally {
            outValue.recycle();
        }
    }

    private void refreshSize(int nRatioWidth, int nRatioHeight) {
        // Zoom factors come from createView or Refresh. A negative size becomes WRAP_CONTENT, and
        // any other size is scaled by Utils.getZoom.
        ViewGroup.LayoutParams params = getLayoutParams();

        if (nWidth >= 0) {
            params.width = Utils.getZoom(nWidth, nRatioWidth);
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (nHeight >= 0) {
            params.height = Utils.getZoom(nHeight, nRatioHeight);
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(params);

        // The player, if there is one, gets the same final size. A VideoView also has its surface
        // fixed to that size, so frames are drawn at the container's dimensions.
        View videoPlayerObject = getVideoPlayer();
        if (null != videoPlayerObject) {
            ViewGroup.LayoutParams playerParams = videoPlayerObject.getLayoutParams();
            if (null == playerParams) {
                // A player without params gets FrameLayout params of the same size.
                playerParams = new FrameLayout.LayoutParams(params.width, params.height);
            } else {
                playerParams.width = params.width;
                playerParams.height = params.height;
            }

            videoPlayerObject.setLayoutParams(playerParams);

            if (videoPlayerObject instanceof VideoView) {
                SurfaceHolder videoHolder = ((VideoView) videoPlayerObject).getHolder();
                if (null != videoHolder) {
                    videoHolder.setFixedSize(params.width, params.height);
                }
            }
        }
    }

    /**
     * Reads the hidden and disabled state for the field. When bLocked is true, bDisableEdit keeps
     * its value from the previous call, which is false on a fresh instance.
     */
    private void evaluateDisables(IXoneObject objectResult, XoneDataLayout currentLayout, boolean bLocked) throws Exception {
        bDisableVisible = ControlsUtils.isPropertyHidden(objectResult, currentLayout, sPropName);

        if (!bLocked) {
            bDisableEdit = !bExternalEnabled;
        }

        if (!bLocked) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(objectResult, currentLayout, sPropName);
        }
    }

    private <T extends View> T getVideoPlayer() {
        // Looks for the videoplayer id first and falls back to webviewplayer. It returns null when
        // neither child exists, and the unchecked cast relies on the type the caller expects.
        View videoPlayerObject = findViewById(R.id.videoplayer);
        return (null == videoPlayerObject) ? (findViewById(R.id.webviewplayer)) : (T) videoPlayerObject;
    }
}
