/*
 * A SimpleAdapter that, after the usual row binding, posts a SetLayoutParamsRunnable with the
 * row's current layout params, so they are applied again on a later UI pass.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.pelvera.android.framework.runnables.SetLayoutParamsRunnable;

import java.util.List;
import java.util.Map;

public class HackedSimpleAdapter extends SimpleAdapter {

    public HackedSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                               int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int nIndex, View vConvertView, ViewGroup vParent){

        View vRow = super.getView(nIndex, vConvertView, vParent);

        if(vRow == null)
            return null;

        // Re-apply the layout params after layout
        final ViewGroup.LayoutParams lp = vRow.getLayoutParams();

        // Rows with no layout params yet are returned without posting anything.
        if(lp != null)
            vRow.post(new SetLayoutParamsRunnable(vRow,lp));

        return vRow;

    }

}
