/*
 * Makes a view follow another view inside a CoordinatorLayout, keeping it just above that view as
 * it moves. When sTarget is "snackbar", the view it follows is any Snackbar layout. Otherwise it
 * is an IXoneView whose tag text equals sTarget.
 */
package com.pelvera.android.framework.behaviors;

import android.os.Build;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pelvera.interfaces.IXoneView;

public class MoveBehavior extends CoordinatorLayout.Behavior
{
    private final String sTarget;

    public MoveBehavior(final String sTarget)
    {
        this.sTarget = sTarget;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency)
    {
        if(sTarget.compareTo("snackbar") == 0)
        {
            return dependency instanceof Snackbar.SnackbarLayout;
        }
        else
        {
            // Only IXoneView dependencies with a CharSequence tag can match, and the comparison is
            // exact and case-sensitive.
            if(dependency instanceof IXoneView)
            {
                final Object oTag = dependency.getTag();

                if(oTag instanceof CharSequence)
                {
                    return (oTag.toString().compareTo(sTarget) == 0);
                }
            }

            return false;
        }
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            child.setTranslationX(dependency.getTranslationX());
            // Subtracting the dependency's height keeps the child above it. With a height of 48 px
            // and translationY 0, the child sits at -48. While the dependency is pushed 48 px
            // down, the child sits at 0.
            child.setTranslationY(dependency.getTranslationY() - dependency.getHeight());
        }

        // Returning true tells the layout that the child's position changed.
        return true;
    }
}
