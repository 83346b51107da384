/*
 * A swipe-to-dismiss behavior that allows swiping only for the single view given to its
 * constructor. canSwipeDismissView compares by identity, so no other child can be dismissed.
 */
package com.pelvera.android.framework.behaviors;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class PatchedSwipeDismissBehavior <V extends View> extends SwipeDismissBehavior
{
    private final View vTarget;

    public PatchedSwipeDismissBehavior(View vTarget)
    {
        super();

        this.vTarget = vTarget;
    }

    @Override
    public boolean canSwipeDismissView(View child)
    {
        if(child == vTarget)
            return true;
        else
            return false;
    }
}
