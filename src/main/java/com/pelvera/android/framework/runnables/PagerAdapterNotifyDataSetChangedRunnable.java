/*
 * Calls notifyDataSetChanged on a pager adapter when run, so it can be posted to the UI thread; a
 * null adapter is ignored.
 */
package com.pelvera.android.framework.runnables;

import androidx.viewpager.widget.PagerAdapter;

public class PagerAdapterNotifyDataSetChangedRunnable implements Runnable
{
    private final PagerAdapter adapter;

    public PagerAdapterNotifyDataSetChangedRunnable(
            final PagerAdapter adapter
    )
    {
        this.adapter = adapter;
    }

    @Override
    public void run()
    {
        if(adapter == null)return;

        adapter.notifyDataSetChanged();
    }
}
