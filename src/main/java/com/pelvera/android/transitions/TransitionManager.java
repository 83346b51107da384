/*
 * Turns a symbolic animation name such as "##BOUNCE##" into a ready Android Animation with a
 * duration applied. createAnimation first rewrites two alias names, then asks getSpecialAnimation
 * for the two 3D-rotation names built in code, and only when that yields null looks the name up in
 * the static name table, loading the id with AnimationUtils and falling back to the alpha-in
 * animation for names not in the table. The table is built once when the class loads and is only
 * read afterwards. setStartOffsetIfNeeded is a separate step that callers apply to an animation
 * they already hold.
 */
package com.pelvera.android.transitions;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelvera.android.animationlibrary.R;

import java.util.HashMap;

public class TransitionManager {
    /**
     * Built once during class initialisation. Keys are exact, case-sensitive names wrapped in
     * double hashes, and several keys share one animation, e.g. FADE_IN and ALPHA_IN.
     */
    private static final HashMap<String, Integer> mapAnimations = loadAnimationsMap ();

    private static HashMap<String, Integer> loadAnimationsMap () {
        HashMap<String, Integer> map = new HashMap<String, Integer> ();

        map.put("##BOUNCE##", R.anim.bounce);
        map.put("##MOVE_AWAY##", R.anim.move_away);
        map.put("##GROW##", R.anim.grow);
        map.put("##SHRINK##", R.anim.shrink);
        map.put("##ALPHA_IN##", R.anim.alpha_in);
        map.put("##ALPHA_OUT##", R.anim.alpha_out);
        map.put("##FADE_IN##", R.anim.alpha_in);
        map.put("##FADE_OUT##", R.anim.alpha_out);
        map.put("##BOTTOM_IN##", R.anim.bottom_in);
        map.put("##BOTTOM_OUT##", R.anim.bottom_out);
        map.put("##BOUNCE_BOTTOM##", R.anim.bounce_bottom);
        map.put("##BOUNCE_TOP##", R.anim.bounce_top);
        map.put("##LEFT##", R.anim.to_left);
        map.put("##LEFT_IN##", R.anim.to_left);
        map.put("##LEFT_OUT##", R.anim.to_left_out);
        map.put("##PUSH_IN##", R.anim.push_up_in);
        map.put("##PUSH_OUT##", R.anim.push_up_out);
        map.put("##RIGHT##", R.anim.to_right);
        map.put("##RIGHT_IN##", R.anim.to_right);
        map.put("##RIGHT_OUT##", R.anim.to_right_out);
        map.put("##ROTATE_IN##", R.anim.rotate_in);
        map.put("##ROTATE_OUT##", R.anim.rotate_out);
        map.put("##TOP_IN##", R.anim.top_in);
        map.put("##TOP_OUT##", R.anim.top_out);
        map.put("##ZOOM_IN##", R.anim.zoom_enter);
        map.put("##ZOOM_OUT##", R.anim.zoom_exit);
        map.put("##PUSH_DOWN_IN##", R.anim.push_down_in);
        map.put("##PUSH_DOWN_OUT##", R.anim.push_down_out);

        return map;
    }

    /**
     * Never returns null, because unknown names give the alpha-in animation. A null name throws
     * NullPointerException inside replaceMacroAliases.
     */
    public static Animation createAnimation (Context context, String animation, int duration) {
        Context appContext = context.getApplicationContext();
        loadAnimationsMap();

        animation = replaceMacroAliases (animation);

        // The two 3D-rotation names are not in the table, so they must be checked before the
        // lookup.
        Animation result = getSpecialAnimation(appContext, animation, duration);

        if (result == null) {
            Integer resourceAnimationId = mapAnimations.get(animation);
            if (resourceAnimationId != null) {
                result = AnimationUtils.loadAnimation(appContext, resourceAnimationId);
            } else {
                result = AnimationUtils.loadAnimation(appContext, R.anim.alpha_in);
            }
        }

        // A negative duration selects 600 ms. Zero is kept as is.
        if(duration >= 0) result.setDuration(duration);
        else result.setDuration(600);
        return result;
    }

    /**
     * Uses an exact, case-sensitive match. Only the LEFT_IN and RIGHT_IN names are rewritten, and
     * every other string passes through unchanged.
     */
    private static String replaceMacroAliases (String animation) {
        String result = animation;
        if (result.compareTo("##LEFT_IN##") == 0) {
            result = "##LEFT##";
        } else if (result.compareTo("##RIGHT_IN##") == 0) {
            result = "##RIGHT##";
        }
        return result;
    }

    /**
     * Returns null for any name other than the two ROTATE3D names, which tells createAnimation to
     * use the table instead.
     */
    private static Animation getSpecialAnimation (Context context, String animation, int duration) {
        Context appContext = context.getApplicationContext();
        loadAnimationsMap();

        if (animation.equals("##ROTATE3D_IN##")) {
            Display display = getWindowManager(appContext).getDefaultDisplay();
            Rotate3dAnimation infoAnimation;
            Animation result = null;
            // Rotates from 270 to 360, with half the default display width in pixels as the third
            // argument. The start offset equals the duration, so with 300 it waits 300 ms and then
            // runs for 300 ms, beginning just as a ROTATE3D_OUT made with the same duration ends.
            infoAnimation = new Rotate3dAnimation(270, 360, display.getWidth() / 2f, 0f, 0f, false);
            infoAnimation.setStartOffset(duration);
            infoAnimation.setFillAfter(false);
            result = infoAnimation;

            return result;
        } else if (animation.equals("##ROTATE3D_OUT##")) {
            Display display = getWindowManager(appContext).getDefaultDisplay();
            Rotate3dAnimation infoAnimation;
            Animation result = null;
            // Starts at once and runs from 0 to 90, so it plays during the wait of a matching
            // ROTATE3D_IN.
            infoAnimation = new Rotate3dAnimation(0, 90, display.getWidth() / 2f, 0f, 0f, false);
            infoAnimation.setStartOffset(0);
            infoAnimation.setFillAfter(false);
            result = infoAnimation;
            return result;
        }

        return null;
    }

    /**
     * Only the bounce type, matched ignoring case, gets a delay equal to duration. The same
     * instance is changed in place and returned, so the call can be chained.
     */
    public static Animation setStartOffsetIfNeeded (Animation animation, String animationType, int duration) {
        if (animationType.compareToIgnoreCase("##BOUNCE##") == 0) {
            animation.setStartOffset(duration);
        }

        return animation;
    }

    /**
     * Throws NullPointerException instead of returning null when the window service is
     * unavailable, so callers can use the result directly.
     */
    private static WindowManager getWindowManager(Context context) {
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        if(windowManager == null)
            throw new NullPointerException("Cannot obtain WindowManager instance");

        return windowManager;
    }

}
