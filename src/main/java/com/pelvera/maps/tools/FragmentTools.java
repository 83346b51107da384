/*
 * Runs single-fragment add and remove transactions on a given FragmentManager.
 */
package com.pelvera.maps.tools;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentTools {
    @SuppressWarnings("SameParameterValue")
    public static void addFragment(final FragmentManager pFragmentManager, final int pContainerViewId,
                                   final Fragment pFragment, final boolean pAddToBackStack, final String pName) {
        final FragmentTransaction vFragmentTransaction = pFragmentManager.beginTransaction();
        vFragmentTransaction.add(pContainerViewId, pFragment);

        if (pAddToBackStack)
            vFragmentTransaction.addToBackStack(pName);

        // commitAllowingStateLoss schedules the add asynchronously and does not throw if the
        // host's state has already been saved; a change made after that point may be lost on
        // restore.
        vFragmentTransaction.commitAllowingStateLoss();
    }

    public static void removeFragmentNowAllowingStateLoss(final FragmentManager pFragmentManager, final Fragment pFragment) {
        final FragmentTransaction vFragmentTransaction = pFragmentManager.beginTransaction();
        vFragmentTransaction.remove(pFragment);

        // commitNow applies the removal synchronously, so the fragment is gone when this returns;
        // a commitNow transaction cannot be added to the back stack.
        vFragmentTransaction.commitNowAllowingStateLoss();
    }
}
