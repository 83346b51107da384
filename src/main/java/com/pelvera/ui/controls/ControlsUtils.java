/*
 * Static helpers that turn the string properties of an IXoneObject field into Android view state:
 * disabled and hidden checks, gravity, margins, padding, screen orientation and button
 * backgrounds. Property values are read through FieldPropertyValue and converted into flags or
 * pixels by the Utils and FormulaUtils helpers. The results are then written onto the given View
 * or its LayoutParams. The gravity and margin helpers change the params object in place.
 * createCustomButton builds on createButtonStates, and both need the application context to
 * implement IXoneAndroidApp so images can be resolved and loaded.
 */
package com.pelvera.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.utils.LocalizationUtils;

import xone.utils.StringUtils;

public class ControlsUtils {

    /**
     * Helper routine for checking if a specific IO object property is disabled.
     *
     * @param io IXoneObject the IO object that contains the property to check for disabling
     * @return boolean true if the property is disabled, false otherwise.
     */
    public static boolean isPropertyDisabled(IXoneObject io, String propertyName)
            throws Exception {
        // The locked check runs first and short-circuits, so the disableedit formula is evaluated
        // only when the field is not locked. A locked value that does not parse as a boolean
        // counts as false.
        return StringUtils.ParseBoolValue(io.FieldPropertyValue(propertyName, "locked"), false) || FormulaUtils.evalFormula(io, io.FieldPropertyValue(propertyName, "disableedit"));

    }

    /**
     * Unlike the two-argument overload, this one never evaluates the disableedit formula. After
     * the locked check it asks the object itself when it is an IDynamicLayout; otherwise it asks
     * the layout control, which must then be non-null.
     */
    public static boolean isPropertyDisabled(IXoneObject io, XoneDataLayout layoutControl, String propertyName)
            throws Exception {
        if (StringUtils.ParseBoolValue(io.FieldPropertyValue(propertyName, "locked"), false))
            return true;

        if (io instanceof IDynamicLayout)
            return ((IDynamicLayout) io).isDisabled(propertyName);

        return layoutControl.isDisabled();
    }

    public static boolean isPropertyHidden(IXoneObject io, XoneDataLayout layoutControl, String propertyName) throws InterruptedException {
        // An empty or null property name is rejected with a NullPointerException before either
        // source is consulted.
        if (TextUtils.isEmpty(propertyName))
            throw new NullPointerException("Empty property name passed to isPropertyVisible()");

        // A dynamic layout answers for each property. Any other object falls back to the layout
        // control's own hidden flag, so layoutControl must be non-null in that case.
        if (io instanceof IDynamicLayout)
            return ((IDynamicLayout) io).isHidden(propertyName);
        return layoutControl.isHidden();
    }


    /**
     * Parses a pipe-separated gravity string into Gravity flags and applies them in the way the
     * view's type supports.
     */
    public static void applyGravityToView(View newTextView, String gravity) {
        if (newTextView == null)
            return;

        int gravityValue = 0;

        if (!TextUtils.isEmpty(gravity)) {
            // Tokens are matched exactly and case-sensitively. Anything other than center, left,
            // right, top or bottom adds no flag.
            for (String gravityPart : gravity.split("\\|")) {
                if (TextUtils.equals(gravityPart, "center")) {
                    // A "center" token is narrowed by looking at the whole string, not just its
                    // neighbours. "center|left" gives CENTER_VERTICAL plus LEFT, and "center|top"
                    // gives CENTER_HORIZONTAL plus TOP. "center" alone, or "center" paired only
                    // with unknown tokens, gives full CENTER.
                    if (gravity.split("\\|").length >= 2) {
                        if (gravity.contains("left") || gravity.contains("right")) {
                            gravityValue |= Gravity.CENTER_VERTICAL;
                        } else if (gravity.contains("top") || gravity.contains("bottom")) {
                            gravityValue |= Gravity.CENTER_HORIZONTAL;
                        } else {
                            gravityValue |= Gravity.CENTER;
                        }
                    } else {
                        gravityValue |= Gravity.CENTER;
                    }
                } else if (TextUtils.equals(gravityPart, "left")) {
                    gravityValue |= Gravity.LEFT;
                } else if (TextUtils.equals(gravityPart, "right")) {
                    gravityValue |= Gravity.RIGHT;
                } else if (TextUtils.equals(gravityPart, "top")) {
                    gravityValue |= Gravity.TOP;
                } else if (TextUtils.equals(gravityPart, "bottom")) {
                    gravityValue |= Gravity.BOTTOM;
                }
            }
        }

        // An empty string, or one with no recognised token, ends up as plain LEFT.
        if (gravityValue == 0) {
            gravityValue = Gravity.LEFT;
        }

        int api = Build.VERSION.SDK_INT;

        // Layout containers are tested before TextView. LinearLayout and RelativeLayout take the
        // gravity for their children.
        if (newTextView instanceof LinearLayout) {
            ((LinearLayout) newTextView).setGravity(gravityValue);
        } else if (newTextView instanceof RelativeLayout) {
            ((RelativeLayout) newTextView).setGravity(gravityValue);
        } else if (newTextView instanceof FrameLayout) {

            // A FrameLayout gets the gravity on its own layout params, which places it inside its
            // parent. This happens only when those params are FrameLayout or LinearLayout params;
            // any other params type is left untouched and nothing is logged.
            ViewGroup.LayoutParams layoutParams = newTextView.getLayoutParams();
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).gravity = gravityValue;
                // Setting the params again makes the view request a new layout with the changed
                // gravity.
                newTextView.setLayoutParams(layoutParams);
            } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).gravity = gravityValue;
                newTextView.setLayoutParams(layoutParams);
            }
        } else if (newTextView instanceof TextView && api > 9) {
            ((TextView) newTextView).setGravity(gravityValue);
        } else {
            // Reached for TextViews when SDK_INT is 9 or lower, and for every other view type.
            Utils.DebugLog("XoneAndroidFramework", "applyGravityToView(): Unknown view type " +
                    newTextView.getClass().getName() + ", cannot apply gravity to view.");
        }
    }

    /**
     * Uses the same token parsing as applyGravityToView, but ORs the result into baseGravity
     * instead of defaulting to LEFT. For example, baseGravity CENTER_VERTICAL with "right" gives
     * CENTER_VERTICAL|RIGHT, and an empty string leaves baseGravity as passed.
     */
    public static void applyGravityToLayout(ViewGroup.LayoutParams layoutParams, String gravity, int baseGravity) {
        if (layoutParams == null)
            return;

        int gravityValue = 0;

        if (!TextUtils.isEmpty(gravity)) {
            for (String gravityPart : gravity.split("\\|")) {
                if (TextUtils.equals(gravityPart, "center")) {
                    if (gravity.split("\\|").length >= 2) {
                        if (gravity.contains("left") || gravity.contains("right")) {
                            gravityValue |= Gravity.CENTER_VERTICAL;
                        } else if (gravity.contains("top") || gravity.contains("bottom")) {
                            gravityValue |= Gravity.CENTER_HORIZONTAL;
                        } else {
                            gravityValue |= Gravity.CENTER;
                        }
                    } else {
                        gravityValue |= Gravity.CENTER;
                    }
                } else if (TextUtils.equals(gravityPart, "left")) {
                    gravityValue |= Gravity.LEFT;
                } else if (TextUtils.equals(gravityPart, "right")) {
                    gravityValue |= Gravity.RIGHT;
                } else if (TextUtils.equals(gravityPart, "top")) {
                    gravityValue |= Gravity.TOP;
                } else if (TextUtils.equals(gravityPart, "bottom")) {
                    gravityValue |= Gravity.BOTTOM;
                }
            }
        }

        if (gravityValue != 0)
            baseGravity |= gravityValue;

        // The params are changed in place without setLayoutParams, so no new layout is requested
        // here for a view that already holds them.
        if (layoutParams instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) layoutParams).gravity = baseGravity;
        } else if (layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) layoutParams).gravity = baseGravity;
        } else {
            Utils.DebugLog("XoneAndroidFramework", "applyGravityToLayout(): Unknown LayoutParams type " +
                    layoutParams.getClass().getName() + ", cannot apply gravity to layout.");
        }

    }

    /**
     * Sets the requested orientation of the activity from "portrait", "landscape" or "sensor".
     */
    public static void setScreenOrientation(Activity currentActivity, String orientation) {
        // The empty check runs before the null-activity check. An empty value with a null activity
        // therefore logs only the empty-orientation message.
        if (TextUtils.isEmpty(orientation)) {
            Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Empty screen orientation, ignoring request.");
            return;
        }

        if (currentActivity == null) {
            Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Invoked with null activity parameter, ignoring request.");
            return;
        }

        // Matching is exact and case-sensitive, so "Portrait" falls to the default branch and the
        // current orientation is kept.
        switch (orientation) {
            case "portrait":
                setScreenOrientation(currentActivity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                setScreenOrientation(currentActivity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "sensor":
                setScreenOrientation(currentActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Unknown screen orientation value " +
                        orientation + ", ignoring request.");
                break;
        }
    }

    /**
     * Sets the requested orientation of the activity.
     */
    public static void setScreenOrientation(Activity currentActivity, int orientation) {
        if (currentActivity == null) {
            Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Invoked with null activity parameter, ignoring request.");
            return;
        }

        // The value is passed through unchecked, so any ActivityInfo orientation constant can be
        // requested directly.
        currentActivity.setRequestedOrientation(orientation);
    }

    public static void removeBitmapBackground(View view) {
        if (view == null)
            return;

        if (view.getBackground() == null)
            return;

        // Only bitmap backgrounds are cleared; colours, gradients and state lists stay in place.
        if (view.getBackground() instanceof BitmapDrawable)
            view.setBackgroundDrawable(null);
    }


    /**
     * Reads lmargin, rmargin, tmargin and bmargin from the field. Each is converted against the
     * app's base size and the given base and max sizes, then zoomed by the original size. The
     * application context must implement IXoneAndroidApp, or the cast throws ClassCastException.
     */
    public static void applyMarginsToView(View viewToSet, IXoneObject io, String propertyName, int baseWidth, int baseHeight, int maxWidth, int maxHeight, int originalWidth, int originalHeight) throws Exception {
        // Floating views are returned early, so their margins are left untouched.
        if (viewToSet instanceof IFloatingView) {
            if (((IFloatingView) viewToSet).isFloating())
                return;
        }

        ViewGroup.LayoutParams layoutParams = viewToSet.getLayoutParams();

        if (layoutParams == null)
            return;

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;

            Context baseContext = viewToSet.getContext().getApplicationContext();
            IXoneAndroidApp XoneApp = (IXoneAndroidApp) baseContext;

            int leftMargin = Utils.getMarginFromString(baseContext, io.FieldPropertyValue(propertyName, "lmargin"), XoneApp.getBaseWidth(), baseWidth, maxWidth);
            int rightMargin = Utils.getMarginFromString(baseContext, io.FieldPropertyValue(propertyName, "rmargin"), XoneApp.getBaseWidth(), baseWidth, maxWidth);
            int topMargin = Utils.getMarginFromString(baseContext, io.FieldPropertyValue(propertyName, "tmargin"), XoneApp.getBaseHeight(), baseHeight, maxHeight);
            int bottomMargin = Utils.getMarginFromString(baseContext, io.FieldPropertyValue(propertyName, "bmargin"), XoneApp.getBaseHeight(), baseHeight, maxHeight);

            // Zoom is applied after conversion: horizontal margins against originalWidth, vertical
            // ones against originalHeight.
            leftMargin = Utils.getZoom(leftMargin, originalWidth);
            rightMargin = Utils.getZoom(rightMargin, originalWidth);
            topMargin = Utils.getZoom(topMargin, originalHeight);
            bottomMargin = Utils.getZoom(bottomMargin, originalHeight);

            // setMargins takes left, top, right, bottom, which differs from the order the margins
            // were computed in. The params are changed in place without setLayoutParams.
            marginLayoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        } else {
            Utils.DebugLog("XoneAndroidFramework", "applyMarginsToView(): LayoutParams type " +
                    layoutParams.getClass().getName() + " is not an instance of MarginLayoutParams, cannot apply margins");
        }
    }

    /**
     * Unlike setPadding, every side is written even when its string is empty, with 0 passed as the
     * fallback. Each size is resolved against the app's base size, then baseWidth or baseHeight,
     * then the max size.
     */
    public static void setInsidePadding(final IXoneAndroidApp XoneApp, final Context baseContext, final View viewToPad, String leftPad, String topPad, String rightPad, String bottomPad, int baseWidth,
                                        int baseHeight, int maxWidth, int maxHeight) {

        int leftPadInt = Utils.getDimensionFromString(baseContext,
                leftPad, XoneApp.getBaseWidth(), baseWidth, maxWidth, 0);

        int topPadInt = Utils.getDimensionFromString(baseContext,
                topPad, XoneApp.getBaseHeight(), baseHeight, maxHeight, 0);

        int rightPadInt = Utils.getDimensionFromString(baseContext,
                rightPad, XoneApp.getBaseWidth(), baseWidth, maxWidth, 0);

        int bottomPadInt = Utils.getDimensionFromString(baseContext,
                bottomPad, XoneApp.getBaseHeight(), baseHeight, maxHeight, 0);

        viewToPad.setPadding(leftPadInt, topPadInt, rightPadInt, bottomPadInt);
    }


    /**
     * Applies the given padding values to the view. Nothing is done if all of them are empty.
     *
     * @param viewToPad      View to apply pad into
     * @param leftPad        Left padding
     * @param topPad         Top padding
     * @param rightPad       Right padding
     * @param bottomPad      Bottom padding
     * @param baseWidth      base width of the screen
     * @param baseHeight     base height of the screen
     * @param maxWidth       max width of the screen based on base width
     * @param maxHeight      max height of the screen based on base height
     * @param originalWidth  original width of the screen
     * @param originalHeight original height of the screen
     */
    public static void setPadding(View viewToPad, String leftPad, String topPad, String rightPad, String bottomPad, int baseWidth,
                                  int baseHeight, int maxWidth, int maxHeight, int originalWidth, int originalHeight) {

        if (TextUtils.isEmpty(leftPad) && TextUtils.isEmpty(topPad) && TextUtils.isEmpty(rightPad) && TextUtils.isEmpty(bottomPad))
            return;

        // Each side falls back to the view's current padding, so an empty string keeps that side
        // as it is while the others change. The arguments here are base, max and original size,
        // not the app's base size as in setInsidePadding.
        int leftPadInt = Utils.getDimensionFromString(viewToPad.getContext(),
                leftPad, baseWidth, maxWidth, originalWidth, viewToPad.getPaddingLeft());

        int topPadInt = Utils.getDimensionFromString(viewToPad.getContext(),
                topPad, baseHeight, maxHeight, originalHeight, viewToPad.getPaddingTop());

        int rightPadInt = Utils.getDimensionFromString(viewToPad.getContext(),
                rightPad, baseWidth, maxWidth, originalWidth, viewToPad.getPaddingRight());

        int bottomPadInt = Utils.getDimensionFromString(viewToPad.getContext(),
                bottomPad, baseHeight, maxHeight, originalHeight, viewToPad.getPaddingBottom());

        viewToPad.setPadding(leftPadInt, topPadInt, rightPadInt, bottomPadInt);
    }


    /**
     * Create the default and pressed state images for the button backgound
     *
     * @param baseContext    an Android context
     * @param currentObject  the IXoneObject containing the fields
     * @param currentField   the target field of the image parameter
     * @param img            the property holding the image used on the normal state
     * @param originalWidth  width of the loaded images
     * @param originalHeight height of the loaded images
     * @param view           the view whose background is set
     */

    public static void createButtonStates(Context baseContext, IXoneObject currentObject, String currentField,
                                          String img, int originalWidth, int originalHeight, View view) throws Exception {
        // A background is set only when the normal image loads; otherwise the view's background
        // stays as it was.
        Drawable backgroundImage;
        Drawable backgroundImageSelected;

        IXoneAndroidApp xoneApp = ((IXoneAndroidApp) baseContext.getApplicationContext());
        String imgsel;
        String imgPath = currentObject.FieldPropertyValue(currentField, img);

        // Only for the "img" property, an empty value falls back to the field's "icon" property.
        if (TextUtils.isEmpty(imgPath) && img.equals("img"))
            imgPath = currentObject.FieldPropertyValue(currentField, "icon");


        String currentImage = imgPath;

        // The pressed image comes from the property name plus "-sel", or plus "sel" when that is
        // empty. For img = "img", this reads "img-sel" first and then "imgsel".
        imgsel = currentObject.FieldPropertyValue(currentField, img + "-sel");

        if (TextUtils.isEmpty(imgsel))
            imgsel = currentObject.FieldPropertyValue(currentField, img + "sel");

        String imgselPath = imgsel;

        // The image path is made absolute against the app name and execution path. It is then
        // passed with the app's translation flag through getLocaleFileName and loaded at
        // originalWidth by originalHeight.
        backgroundImage = xoneApp.loadExternalFixedDrawableFile(baseContext,
                LocalizationUtils.getLocaleFileName(baseContext,
                        Utils.getAbsolutePath(xoneApp.getAppName(),
                                xoneApp.getExecutionPath(), currentImage, false,
                                2), xoneApp.useTranslation()),
                0, originalWidth, originalHeight);

        if (backgroundImage != null) {

            StateListDrawable states = new StateListDrawable();
            // The not-pressed entry is added first. StateListDrawable uses the first entry that
            // matches, so a pressed view skips this one and reaches the pressed entry added below.
            states.addState(new int[]{-android.R.attr.state_pressed},
                    backgroundImage);
            if (!TextUtils.isEmpty(imgselPath)) {
                // When both properties name the same file, the normal drawable is reused instead
                // of being loaded a second time.
                if (imgselPath.equals(imgPath))
                    backgroundImageSelected = backgroundImage.getCurrent();
                else
                    backgroundImageSelected = xoneApp
                            .loadExternalFixedDrawableFile(
                                    baseContext,
                                    LocalizationUtils.getLocaleFileName(baseContext,
                                            Utils.getAbsolutePath(
                                                    xoneApp.getAppName(),
                                                    xoneApp.getExecutionPath(),
                                                    imgselPath, false,
                                                    2),
                                            xoneApp.useTranslation()), 0,
                                    originalWidth, originalHeight);
            } else {
                // With no pressed image configured, a pressed state is synthesised only from
                // bitmap backgrounds; other drawable types get no pressed entry.
                if (backgroundImage instanceof BitmapDrawable) {
                    Bitmap source = ((BitmapDrawable) backgroundImage)
                            .getBitmap();
                    if (source != null) {
                        // A blank bitmap of the source's size and config is filled grey, and the
                        // source, shrunk by toPixels(8) in each dimension, is drawn over it at a
                        // small offset with alpha 60. If toPixels gives 16 and both offsets give
                        // 8, a 100 by 60 source becomes an 84 by 44 copy at (8, 8). The source
                        // must be larger than that inset, because createScaledBitmap rejects a
                        // non-positive size.
                        backgroundImageSelected = new BitmapDrawable(
                                baseContext.getResources(),
                                Bitmap.createBitmap(source.getWidth(),
                                        source.getHeight(), source.getConfig()));
                        Paint paint = new Paint();
                        paint.setAlpha(60);
                        Canvas pressedCanvas = new Canvas(
                                ((BitmapDrawable) backgroundImageSelected)
                                        .getBitmap());
                        pressedCanvas.drawColor(Color.GRAY);
                        pressedCanvas.drawARGB(0, 255, 255, 255);
                        pressedCanvas.drawBitmap(Bitmap.createScaledBitmap(
                                source, source.getWidth()
                                        - (int) Utils.toPixels(baseContext, 8.0F),
                                source.getHeight()
                                        - (int) Utils.toPixels(baseContext, 8.0F),
                                true), (int) Utils.toPixels(baseContext,
                                4.0F), Utils
                                .convertFromDIPtoPixel(baseContext,
                                        4.0F), paint);
                        backgroundImageSelected.invalidateSelf();
                    } else {
                        backgroundImageSelected = null;
                    }
                } else {
                    backgroundImageSelected = null;
                }
            }
            if (backgroundImageSelected != null)
                states.addState(new int[]{android.R.attr.state_pressed},
                        backgroundImageSelected);

            // Replaces whatever background the view had, including the resource background set in
            // createCustomButton.
            view.setBackgroundDrawable(states);
        }
    }


    /**
     * Returns the button with buttonId inside parentContainer. The button is created, sized,
     * styled and added only when none exists yet; on later calls only its visibility is updated.
     */
    @SuppressWarnings("deprecation")
    public static ImageButton createCustomButton(ViewGroup parentContainer, Context baseContext, IXoneObject xoneObject,
                                                 View.OnClickListener clickListener, String currentField,
                                                 int buttonId,
                                                 int buttonBackgroundId,
                                                 String widthProperty,
                                                 String heightProperty,
                                                 String imgValue,
                                                 boolean isInvisible,
                                                 int baseWidth, int baseHeight,
                                                 int maxWidth, int maxHeigth) throws Exception {
        ImageButton customScrollButton = (ImageButton) parentContainer
                .findViewById(buttonId);
        if (customScrollButton == null) {

            customScrollButton = new ImageButton(baseContext);
            // The resource background is set first so that createButtonStates can replace it when
            // an image is configured.
            customScrollButton.setBackgroundResource(buttonBackgroundId);
            customScrollButton.setId(buttonId);

            IXoneAndroidApp xoneApp = (IXoneAndroidApp) baseContext.getApplicationContext();

            // Button width and height properties
            String imgWidthValue = xoneObject.FieldPropertyValue(currentField,
                    widthProperty);
            // The properties named by widthProperty and heightProperty are read as the button's
            // width and height.
            String imgHeightValue = xoneObject.FieldPropertyValue(currentField,
                    heightProperty);

            int iWidth;
            int iHeight;

            // With neither size given, the button is a square of toPixels(28). Otherwise each side
            // is parsed with -1 as the fallback.
            if (TextUtils.isEmpty(imgWidthValue) && TextUtils.isEmpty(imgHeightValue)) {
                iHeight = (int) Utils.toPixels(baseContext, 28.0F);
                iWidth = iHeight;
            } else {
                iWidth = Utils.getDimensionFromStringCompat(
                        baseContext.getResources(), imgWidthValue,
                        xoneApp.getBaseWidth(), baseWidth, maxWidth, -1);
                iHeight = Utils.getDimensionFromStringCompat(
                        baseContext.getResources(), imgHeightValue,
                        xoneApp.getBaseHeight(), baseHeight, maxHeigth, -1);

                // A non-positive side copies the other, so a width of "40" with an empty height
                // gives a square. If both are non-positive, both end up with the parsed height
                // value.
                if (iWidth <= 0) {
                    iWidth = iHeight;
                }
                if (iHeight <= 0) {
                    iHeight = iWidth;
                }
            }

            // A newly constructed view has no layout params yet, so the else branch normally
            // creates LinearLayout params. The cast assumes that any params already present are
            // LinearLayout params.
            LinearLayout.LayoutParams paramSb = (LinearLayout.LayoutParams) customScrollButton.getLayoutParams();

            if (paramSb != null) {
                paramSb.width = iWidth;
                paramSb.height = iHeight;
            } else {
                paramSb = new LinearLayout.LayoutParams(iWidth, iHeight);
            }

            customScrollButton.setLayoutParams(paramSb);

            // Si esta seteado la imagen del scroll se la aplicamos
            if (!(StringUtils.IsEmptyString(xoneObject.FieldPropertyValue(
                    currentField, imgValue)))) {
                // The final pixel size is passed so the state images are loaded to fit the button.
                ControlsUtils.createButtonStates(baseContext, xoneObject,
                        currentField, imgValue, paramSb.width, paramSb.height, customScrollButton);
            }


            // Gravity is set on the same params object that is then handed to addView, placing the
            // button vertically centred at the left.
            paramSb.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            parentContainer.addView(customScrollButton, paramSb);

            // The listener is attached only when the button is created; a different listener
            // passed on a later call is ignored.
            customScrollButton.setOnClickListener(clickListener);
        }

        // GONE rather than INVISIBLE, so a hidden button takes up no space.
        if (!isInvisible)
            customScrollButton.setVisibility(View.VISIBLE);
        else
            customScrollButton.setVisibility(View.GONE);

        return customScrollButton;
    }


    /**
     * A collection "locked" flag disables the whole group. Boolean.parseBoolean accepts only
     * "true" in any case, unlike the ParseBoolValue used for field locks. The group's disableedit
     * formula is evaluated only when a group name is given and the collection is not locked. The
     * object must have an owner collection.
     */
    public static boolean isGroupDisabled(IXoneObject xoneObject, String groupName) throws Exception {
        IXoneCollection collection = xoneObject.getOwnerCollection();
        boolean disabled = Boolean.parseBoolean(
                collection.CollPropertyValue("locked"));

        if (!TextUtils.isEmpty(groupName) && !disabled) {
            disabled = FormulaUtils.evalFormula(xoneObject,
                    collection
                            .GroupPropertyValue(groupName, "disableedit"));
        }

        return disabled;
    }


}
