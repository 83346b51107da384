/*
 * Lets the user draw a signature on a GestureOverlayView and, when OK is pressed, writes it as a
 * JPEG to a fixed file in the app's files directory. onCreate reads the intent extras, registers a
 * local receiver that finishes the activity on a finish-all broadcast, inflates the layout and
 * configures the buttons and overlay. The gesture callbacks keep the last completed gesture in a
 * field, and the OK handler renders it (or a screenshot of the overlay when a background image was
 * loaded) through saveBitmap and dumpToFile. Errors are shown in one AlertDialog held in a field,
 * which onDestroy dismisses.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import xone.utils.IntentUtils;

public class XoneSignActivity extends Activity implements GestureOverlayView.OnGestureListener,
        GestureOverlayView.OnGesturePerformedListener, View.OnClickListener, IErrorHandler {
    public static final String PROP_ATTR_IMG_SAVE = "img-save";
    public static final String PROP_ATTR_IMG_DELETE = "img-delete";
    public static final String PROP_ATTR_INTERVAL = "interval";
    public static final String PROP_ATTR_STROKE_COLOR = "stroke-color";
    private String sScreenOrientation;
    /**
     * Target output height; 0 means use the gesture's bounding-box height, and saveBitmap
     * overwrites the field with that value.
     */
    private int nDesiredHeight;
    /**
     * Target output width; 0 means use the gesture's bounding-box width, and saveBitmap overwrites
     * the field with that value.
     */
    private int nDesiredWidth;
    private String sStrokeColor;
    /**
     * Milliseconds the overlay waits before fading a finished gesture; the default of 120000 keeps
     * strokes on screen for two minutes.
     */
    private long nFadeOffset;
    private String sBackground;
    private GestureOverlayView vSignatureOverlayView;
    private ImageButton vOkButton;
    /**
     * Last gesture reported by the overlay when a gesture ended; set to null while a new gesture
     * is being drawn, and it is what saveBitmap renders.
     */
    private Gesture gesture;
    private File fImageSave;
    private File fImageDelete;

    private AlertDialog vErrorDialog;
    /**
     * Created with the activity so the same instance can be registered in onCreate and
     * unregistered in onDestroy.
     */
    private final SignActivityReceiver signActivityReceiver = new SignActivityReceiver(this);

    /**
     * Gesture render and its white-backed copy; both exist only for the duration of saveBitmap and
     * are recycled and nulled in its finally block.
     */
    private Bitmap bitmap = null;
    private Bitmap newBitmap = null;
    /**
     * Decoded background image; when non-null it also makes saveBitmap take a screenshot of the
     * whole overlay instead of rendering the gesture alone.
     */
    private Bitmap backgroundBitmap = null;
    /**
     * Set when any gesture starts and reset by the clear button; the OK button only saves when it
     * is true.
     */
    private boolean bIsSomethingDrawn = false;
    /**
     * Accumulates the strokes of every ended gesture; initViews resets it to null.
     */
    private Gesture allGestures;

    /**
     * Holds the activity only weakly, so the registered receiver does not keep a finished activity
     * reachable.
     */
    private static class SignActivityReceiver extends BroadcastReceiver {
        private final WeakReference<XoneSignActivity> weakReferenceSignActivity;

        private SignActivityReceiver(XoneSignActivity xoneSignActivity) {
            weakReferenceSignActivity = new WeakReference<>(xoneSignActivity);
        }

        /**
         * Returns null when the activity has been collected or is already destroyed, so onReceive
         * never calls finish on a dead activity.
         */
        private XoneSignActivity getSignActivity() {
            final XoneSignActivity signActivity = weakReferenceSignActivity.get();

            if (null == signActivity) {
                return null;
            }

            if (signActivity.isDestroyedCompat()) {
                return null;
            }

            return signActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            XoneSignActivity signActivity = getSignActivity();

            if (null == signActivity) {
                return;
            }

            String sAction = IntentUtils.SafeGetAction(intent);
            if (TextUtils.isEmpty(sAction)) {
                return;
            }

            // Only the finish-all action closes the activity; any other action reaching this
            // receiver is ignored.
            if (!sAction.equals("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
                return;
            }

            signActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parameters are read first because the orientation taken from the intent is applied
        // before super.onCreate and the layout are set up.
        getParameters();
        ControlsUtils.setScreenOrientation(this, sScreenOrientation);

        super.onCreate(savedInstanceState);

        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(signActivityReceiver,
                new IntentFilter("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));

        setContentView(R.layout.sign_activity_layout);

        initViews();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored so destruction continues.
        try {
            localBroadcastManager.unregisterReceiver(signActivityReceiver);
        } catch (IllegalArgumentException ignored) {
        }

        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed before super.onDestroy.
        if (null != vErrorDialog) {
            try {
                if (vErrorDialog.isShowing()) {
                    vErrorDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    @Override
    public void onGesture(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        // OK stays disabled until onGestureEnded stores a new gesture, so it cannot be pressed
        // while gesture is null mid-stroke.
        bIsSomethingDrawn = true;
        vOkButton.setEnabled(false);
        gesture = null;
    }

    @Override
    public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
    }

    @Override
    public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
        gesture = overlay.getGesture();
        if (allGestures == null) {
            allGestures = new Gesture();
        }
        // Every stroke of the ended gesture is appended to allGestures before OK is enabled again.
        for (GestureStroke gestureStroke : gesture.getStrokes()) {
            allGestures.addStroke(gestureStroke);
        }
        vOkButton.setEnabled(true);
    }

    @Override
    public void onGesturePerformed(GestureOverlayView overlay, Gesture gestures) {
    }

    @Override
    public void onClick(View v) {
        int nID = v.getId();

        try {
            // OK saves only if something was drawn since the last clear, and finishes the activity
            // either way; an exception from saving is caught below and shown through handleError,
            // and finish is then skipped.
            if (nID == R.id.sign_activity_ok_button) {
                if (bIsSomethingDrawn) {
                    saveBitmap();
                }

                finish();
            } else if (nID == R.id.sign_activity_clear_button) {
                if (vSignatureOverlayView != null) {
                    vSignatureOverlayView.cancelClearAnimation();
                    // cancelClearAnimation stops any fade in progress before clear(true) removes
                    // the strokes from the overlay.
                    vSignatureOverlayView.clear(true);

                    bIsSomethingDrawn = false;
                }

                // The stroke list of the stored gesture is emptied in place; the gesture object
                // itself stays assigned.
                if (gesture != null) {
                    ArrayList<GestureStroke> strokes = gesture.getStrokes();
                    if (strokes != null) {
                        strokes.clear();
                    }
                }
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void handleError(final Throwable t) {
        // Layout exceptions are dropped silently while the application reports code hot-swapping.
        if ((t instanceof LayoutException) && xoneApp.get().isHotswappingCode()) {
            return;
        }

        t.printStackTrace();

        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework",
                    "An exception has happened while the activity was being destroyed");
            return;
        }

        // At most one error dialog is shown at a time; later errors are only printed while it is
        // open.
        if ((null != vErrorDialog) && vErrorDialog.isShowing()) {
            return;
        }

        // Dialogs must be created on the UI thread; from other threads the work is posted, and the
        // runnable re-checks the destroyed state and the open dialog because both may change
        // before it runs.
        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(t);
            vErrorDialog.show();

            final TextView vMessageText = vErrorDialog.findViewById(android.R.id.message);
            if (null != vMessageText) {
                vMessageText.setTypeface(getDefaultTypeface());
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XoneAndroidFramework",
                                "An exception has happened while the activity was being destroyed");
                        return;
                    }

                    if ((vErrorDialog != null) && vErrorDialog.isShowing())
                        return;

                    vErrorDialog = getErrorDialog(t);
                    vErrorDialog.show();

                    final TextView vMessageText = vErrorDialog.findViewById(android.R.id.message);
                    if (null != vMessageText) {
                        vMessageText.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
    }

    /**
     * Unlike the Throwable variant, this one shows a new dialog even when one is already open, and
     * vErrorDialog then refers to the newest one.
     */
    @Override
    public void handleError(final CharSequence sMessage) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework",
                    "An error has happened while the activity was being destroyed: " + sMessage);
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(sMessage);
            vErrorDialog.show();

            final TextView vMessageText = vErrorDialog.findViewById(android.R.id.message);
            if (null != vMessageText) {
                vMessageText.setTypeface(getDefaultTypeface());
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vErrorDialog = getErrorDialog(sMessage);
                    vErrorDialog.show();

                    final TextView vMessageText = vErrorDialog.findViewById(android.R.id.message);
                    if (null != vMessageText) {
                        vMessageText.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
    }

    /**
     * Builds the dialog with the caller's click listener so the caller can react when the user
     * dismisses it; the exception is printed even if the activity is destroyed.
     */
    @Override
    public void handleError(final Throwable t, final DialogInterface.OnClickListener vOnClickListener) {
        t.printStackTrace();

        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework",
                    "An error has happened while the activity was being destroyed");
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = XoneBaseActivity.getErrorDialogBuilder(this, t, null, vOnClickListener).create();
            vErrorDialog.show();

            final TextView vMessageText = vErrorDialog.findViewById(android.R.id.message);
            if (null != vMessageText) {
                vMessageText.setTypeface(getDefaultTypeface());
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder =
                            XoneBaseActivity.getErrorDialogBuilder(XoneSignActivity.this, t, null, vOnClickListener);

                    vErrorDialog = builder.create();
                    vErrorDialog.show();

                    final TextView vMessageText = vErrorDialog.findViewById(android.R.id.message);
                    if (null != vMessageText) {
                        vMessageText.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
    }

    /**
     * Same as the listener variant for a throwable, but the dialog is built from the message and
     * its text keeps the default typeface.
     */
    @Override
    public void handleError(final CharSequence sMessage, final DialogInterface.OnClickListener vOnClickListener) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XoneAndroidFramework",
                    "An error has happened while the activity was being destroyed");
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = XoneBaseActivity.getErrorDialogBuilder(this, null, sMessage, vOnClickListener).create();
            vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder =
                            XoneBaseActivity.getErrorDialogBuilder(XoneSignActivity.this, null, sMessage, vOnClickListener);

                    vErrorDialog = builder.create();
                    vErrorDialog.show();
                }
            });
        }
    }

    /**
     * Each extra falls back to a default when missing: empty strings, 0 for both sizes, 120000 ms
     * for the fade offset and null for the two button image files.
     */
    private void getParameters() {
        Intent intent = getIntent();

        sScreenOrientation = IntentUtils.SafeGetString(intent, "screen-orientation", "");
        nDesiredWidth = IntentUtils.SafeGetInteger(intent, "file-maxwidth", 0);
        nDesiredHeight = IntentUtils.SafeGetInteger(intent, "file-maxheight", 0);
        sStrokeColor = IntentUtils.SafeGetString(intent, PROP_ATTR_STROKE_COLOR, "");
        nFadeOffset = IntentUtils.SafeGetLong(intent, PROP_ATTR_INTERVAL, 120000L);
        sBackground = IntentUtils.SafeGetString(intent, "imgbk", "");
        fImageSave = IntentUtils.SafeGetSerializable(intent, PROP_ATTR_IMG_SAVE, null);
        fImageDelete = IntentUtils.SafeGetSerializable(intent, PROP_ATTR_IMG_DELETE, null);
    }

    private void initViews() {
        vSignatureOverlayView = findViewById(R.id.sign_activity_gesture_overlay);

        vOkButton = findViewById(R.id.sign_activity_ok_button);
        if (null != fImageSave) {
            // Custom button images are loaded from the file paths passed in the intent and replace
            // the layout's background for the OK button.
            final Drawable dr = Drawable.createFromPath(fImageSave.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                vOkButton.setBackground(dr);
            } else {
                vOkButton.setBackgroundDrawable(dr);
            }
        }
        vOkButton.setOnClickListener(this);

        ImageButton vInnerButton = findViewById(R.id.sign_activity_clear_button);
        if (null != fImageDelete) {
            // Same for the clear button when a delete image file was passed.
            final Drawable dr = Drawable.createFromPath(fImageDelete.getAbsolutePath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                vInnerButton.setBackground(dr);
            } else {
                vInnerButton.setBackgroundDrawable(dr);
            }
        }
        vInnerButton.setOnClickListener(this);

        //Remove previous gestures and strokes
        allGestures = null;

        // A colour string that Color.parseColor cannot read throws IllegalArgumentException, which
        // is not caught in onCreate; after setting the colour a method named init is invoked on
        // the overlay by reflection.
        if (!TextUtils.isEmpty(sStrokeColor)) {
            vSignatureOverlayView.setGestureColor(android.graphics.Color.parseColor(sStrokeColor));
            WrapReflection.SafeInvoke(vSignatureOverlayView, "init");
        }

        //Allow the signature to be made of several strokes
        final int nStrokeType = GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE;
        // Multiple-stroke mode keeps earlier strokes on the overlay while new ones are drawn, so a
        // signature can be made of several pen lifts.
        vSignatureOverlayView.setGestureStrokeType(nStrokeType);

        vSignatureOverlayView.setFadeOffset(nFadeOffset);

        vSignatureOverlayView.addOnGestureListener(this);
        vSignatureOverlayView.addOnGesturePerformedListener(this);

        // The background is only loaded when the path names an existing file; otherwise the
        // overlay keeps its layout background and saving renders the gesture alone.
        if (!TextUtils.isEmpty(sBackground)) {
            if (new File(sBackground).exists()) {
                backgroundBitmap = BitmapFactory.decodeFile(sBackground);
                vSignatureOverlayView.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBitmap));
            }
        }
    }

    /**
     * Writes to the same temp file every time. Sizes fall back to the bounding box truncated to
     * int: a 300.6 by 120.2 box with no extras gives 300 by 120, while an intent width of 640 and
     * height 0 gives 640 by 120. If either size ends up 0 or negative, nothing is written.
     */
    private void saveBitmap() throws FileNotFoundException {
        File temp = getTempFile();

        try {
            int nWidth = (int) gesture.getBoundingBox().width();
            int nHeight = (int) gesture.getBoundingBox().height();

            if (nDesiredWidth == 0) {
                nDesiredWidth = nWidth;
            }

            if (nDesiredHeight == 0) {
                nDesiredHeight = nHeight;
            }

            if ((nDesiredWidth <= 0) || (nDesiredHeight <= 0)) {
                return;
            }

            // With a background, the whole overlay view, image and strokes together, is captured
            // as a JPEG at the target size.
            if (backgroundBitmap != null) {
                Utils.takeScreenshotFromView(vSignatureOverlayView, Bitmap.CompressFormat.JPEG,
                        nDesiredWidth, nDesiredHeight, temp.getAbsolutePath());
            } else {
                // Without a background the gesture is rendered in opaque black with an inset of 8
                // pixels, then drawn onto a white-filled bitmap so the JPEG, which has no alpha
                // channel, gets a white background.
                bitmap = gesture.toBitmap(nDesiredWidth, nDesiredHeight, 8, android.graphics.Color.parseColor("#FF000000"));
                newBitmap = Bitmap.createBitmap(nDesiredWidth, nDesiredHeight, bitmap.getConfig());

                Canvas canvas = new Canvas(newBitmap);
                canvas.drawColor(android.graphics.Color.WHITE);
                canvas.drawBitmap(bitmap, 0f, 0f, null);

                dumpToFile(temp);
            }
        } finally {
            // The gesture bitmaps are recycled on both success and failure. Their fields are then
            // nulled so recycled bitmaps are never used again. The background bitmap is kept
            // because the overlay still draws it.
            Utils.recycleBitmapSafely(bitmap, newBitmap);

            bitmap = null;
            newBitmap = null;
        }
    }

    /**
     * Opening the stream may throw FileNotFoundException, which reaches onClick and is shown as an
     * error. A failure while compressing closes the stream, deletes the partial file, logs whether
     * the delete worked and rethrows the exception unchecked.
     */
    private void dumpToFile(File file) throws FileNotFoundException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 100 is the highest JPEG quality Bitmap.compress accepts.
            newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            Utils.closeSafely(out);
        } catch (Exception e) {
            Utils.closeSafely(out);

            if (file.delete()) {
                Utils.DebugLog("XoneAndroidFramework",
                        "XoneSignActivity.dumpToFile(): Rethrowing exception. File" +
                                " " + file.getAbsolutePath() + " was deleted correctly");
            } else {
                Utils.DebugLog("XoneAndroidFramework",
                        "XoneSignActivity.dumpToFile(): Rethrowing exception. File" +
                                " " + file.getAbsolutePath() + " was NOT deleted correctly");

            }

            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    /**
     * isDestroyed exists only from API 17; on older versions this always reports false, so the
     * destroyed checks above never skip anything there.
     */
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }

        return false;
    }

    private File getTempFile() {
        return getTempFile(getApplicationContext());
    }

    /**
     * Static so other code can find the saved signature from any context; the fixed name means
     * each save overwrites the previous one.
     */
    public static File getTempFile(Context context) {
        Context appContext = context.getApplicationContext();
        return new File(appContext.getFilesDir(), "gesture.jpg");
    }

    /**
     * Applied to the message text of the error dialogs shown above.
     */
    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    private AlertDialog getErrorDialog(Throwable t) {
        return getErrorDialog(this, t, null);
    }

    private AlertDialog getErrorDialog(CharSequence sMessage) {
        return getErrorDialog(this, null, sMessage);
    }

    private AlertDialog getErrorDialog(Throwable t, CharSequence sMessage) {
        return getErrorDialog(this, t, sMessage);
    }

    /**
     * Shared builder from XoneBaseActivity with no click listener; the owner activity is set on
     * the created dialog before it is returned.
     */
    public static AlertDialog getErrorDialog(Activity activity, Throwable t, CharSequence sMessage) {
        final AlertDialog alertDialog = XoneBaseActivity.getErrorDialogBuilder(activity, t, sMessage, null).create();

        alertDialog.setOwnerActivity(activity);

        return alertDialog;
    }
}
