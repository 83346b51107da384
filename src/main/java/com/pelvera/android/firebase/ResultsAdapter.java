/*
 * Collects OCR candidate strings and feeds a list view with the three most-voted, each painted by
 * its vote count. addNew records a vote in two ResultsList instances: lstAllResults keeps every
 * distinct string sorted by votes, and lstPossibleResults is refilled from its top and backs
 * getCount, getItem and getView. List changes run on the main thread, since addNew reposts itself
 * there.
 */
package com.pelvera.android.firebase;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ResultsAdapter extends BaseAdapter {

    private Context context;
    public final HashMap<String, String> results = new HashMap<>();
    private ResultsList lstPossibleResults;
    private ResultsList lstAllResults;

    public ResultsAdapter(Context context) {
        this.context = context;
        lstPossibleResults = new ResultsList();
        lstAllResults = new ResultsList();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return lstPossibleResults.size();
    }

    @Override
    public String getItem(int position) {
        return lstPossibleResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses a recycled TextView when given one; new views get 24sp black text, and the background
     * comes from the vote count.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            textView.setTextColor(Color.BLACK);
        }

        String result = getItem(position);
        int color = lstPossibleResults.getColor(result);
        textView.setText(result+"");
        textView.setBackgroundColor(color);
        return textView;
    }

    public void addNew(final String result) {
        if (!OcrPluginUtils.isUiThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addNew(result);
                }
            });
            return;
        }
        lstAllResults.add(result);
        // This add also counts a vote in lstPossibleResults' own mapVotes, which clear() below
        // leaves untouched, so getColor sees the full tally.
        lstPossibleResults.add(result);

        // Most voted results first
        Collections.sort(lstAllResults, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Higher vote counts sort first; Collections.sort is stable, so tied strings keep
                // arrival order.
                return lstAllResults.mapVotes.get(rhs) - lstAllResults.mapVotes.get(lhs);
            }
        });

        // Top three, or fewer while there are under three distinct results.
        List<String> subList = lstAllResults.subList(0, Math.min(3, lstAllResults.size()));
        lstPossibleResults.clear();
        lstPossibleResults.addAll(subList);

        if(OcrPluginUtils.isUiThread())
            notifyDataSetChanged();
        else if(OcrPluginUtils.isUiThread()){
            notifyDataSetChanged();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }
}
