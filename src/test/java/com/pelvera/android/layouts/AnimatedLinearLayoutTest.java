package com.pelvera.android.layouts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout hides once its out animation has run, unless it is shown again meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class AnimatedLinearLayoutTest {

    /** Runs the animation to its end, as drawing it frame by frame does. */
    private static void runToEnd(Animation animation) {
        Transformation transformation = new Transformation();
        animation.getTransformation(0, transformation);
        animation.getTransformation(10_000, transformation);
    }

    @Test
    public void aHideTakesEffectWhenItsOutAnimationEndsUnlessAShowCameMeanwhile() {
        AnimatedLinearLayout layout = new AnimatedLinearLayout(RuntimeEnvironment.getApplication());
        layout.init("##FADE_IN##", 100, "##FADE_OUT##", 100);
        layout.startAnimationIn();

        layout.setVisibility(View.GONE);
        Animation out = layout.getAnimation();
        assertEquals(View.VISIBLE, layout.getVisibility());
        layout.setVisibility(View.VISIBLE);
        runToEnd(out);
        assertEquals(View.VISIBLE, layout.getVisibility());

        layout.setVisibility(View.GONE);
        runToEnd(layout.getAnimation());
        assertEquals(View.GONE, layout.getVisibility());
    }
}
