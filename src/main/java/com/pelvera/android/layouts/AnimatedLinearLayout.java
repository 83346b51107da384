/*
 * Wraps a LinearLayout so that showing it plays an entrance animation and hiding it first plays an
 * exit animation. init stores the animation names and durations and builds both animations through
 * TransitionManager. Until init runs, no animation is used. setVisibility sends hide requests
 * through the exit animation. It completes them from that animation's end callback by calling
 * itself again with an offset value.
 */
package com.pelvera.android.layouts;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.pelvera.android.transitions.TransitionManager;

public class AnimatedLinearLayout extends LinearLayout {

    /**
     * Used in place of a duration of 0 passed to init; any other value, including a negative one,
     * is kept as given.
     */
    private static final int nDefaultDuration = 250;

    private String sInAnimation;
    private String sOutAnimation;

    private int nInDuration;
    private int nOutDuration;

    private Animation animationIn;
    private Animation animationOut;

    /**
     * True from init until the first entrance or exit request; an exit request that comes first
     * hides the view at once with no animation.
     */
    private boolean bFirstTime;

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void init(
            String sInAnimation,
            int nInDuration,
            String sOutAnimation,
            int nOutDuration){

        this.sInAnimation = sInAnimation;
        this.sOutAnimation = sOutAnimation;

        if (nInDuration==0){
            this.nInDuration = nDefaultDuration;
        }
        else {
            this.nInDuration = nInDuration;
        }

        if (nOutDuration==0){
            this.nOutDuration = nDefaultDuration;
        }
        else {
            this.nOutDuration = nOutDuration;
        }

        this.bFirstTime = true;
        // Animations are rebuilt on each init call from the names and durations just stored.
        setAnimations();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Plays the entrance animation on every attach, not only the first, and clears the
        // first-time flag.
        startAnimationIn();
    }

    private void setAnimations(){

        // An empty or null name builds nothing; with no earlier animation the field stays null,
        // and setVisibility then changes visibility without animating.
        if (!TextUtils.isEmpty(sInAnimation)) {
            animationIn = TransitionManager.createAnimation(getContext(), sInAnimation, nInDuration);
            animationIn.setDuration(nInDuration);
        }

        if (!TextUtils.isEmpty(sOutAnimation)) {

            animationOut = TransitionManager.createAnimation(getContext(), sOutAnimation, nOutDuration);
            animationOut.setDuration(nOutDuration);

        }
    }

    public void startAnimationIn(){
        if (animationIn!=null)
            startAnimation(animationIn);
        bFirstTime = false;
    }

    public void startAnimationOut(){
        if (bFirstTime) {
            bFirstTime=false;
            super.setVisibility(GONE);
            return;
        }

        if (animationOut!=null)
            startAnimation(animationOut);
    }

    @Override
    public void setVisibility(final int visibility) {

        // The re-entrant call from onAnimationEnd passes this check, since an offset value never
        // equals a real visibility. A show request while the out animation still runs drops the
        // hide that its end would do.
        if (getVisibility()==visibility) {
            if (visibility==VISIBLE && animationOut!=null)
                animationOut.setAnimationListener(null);
            return;
        }

        if (animationIn==null && visibility==VISIBLE){
            super.setVisibility(visibility);
            return;
        }

        if (animationOut==null && (visibility==INVISIBLE || visibility==GONE)){
            super.setVisibility(visibility);
            return;
        }

        if (visibility==VISIBLE) {

            super.setVisibility(visibility);
            startAnimationIn();

        }
        else if (visibility==GONE || visibility==INVISIBLE) {

            startAnimationOut();
            // Hiding is deferred: the view stays visible while the exit animation runs, and the
            // end callback re-enters setVisibility with the value plus 666, e.g. GONE 8 becomes
            // 674, which the last branch turns back into 8.
            animationOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(visibility + 666);
                }
            });

        }
        else{

            // Offset values mark the real hide request once the out animation has ended
            int nvisibility = visibility - 666;
            if (nvisibility==GONE || nvisibility==INVISIBLE)
                super.setVisibility(nvisibility);

        }
    }
}
