/*
 * A list of distinct strings with a vote count per string: every add raises the count, but only
 * the first add of a string puts it in the list.
 */
package com.pelvera.android.firebase;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultsList extends ArrayList<String> {

    public final HashMap<String, Integer> mapVotes = new HashMap<>();

    /**
     * Returns false for a repeat, though its vote was still counted.
     */
    @Override
    public boolean add(String item) {
        if (!mapVotes.containsKey(item)) {
            mapVotes.put(item, 1);
        } else {
            int i = mapVotes.get(item);
            mapVotes.put(item, ++i);
        }

        if (contains(item))
            return false;
        else
            return super.add(item);
    }

    public int getVotes(String item) {
        return mapVotes.get(item);
    }

    /**
     * Six or more votes give green, four or five a fixed ARGB value, three or fewer white.
     */
    public int getColor(String item) {
        int votes = getVotes(item);
        if (votes > 5) {
            return Color.GREEN;
        } else if (votes > 3) {
            return 0xFFFFCE7A;
        } else {
            return Color.WHITE;
        }
    }
}
