package com.pelvera.android.events;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

/**
 * The event attributes that a definition node may carry (onclick="..." on a prop and so on):
 * the events that controls and maps look up with getEventCallback.
 */
public class EventsList {
    private static final HashSet<String> EVENTS = new HashSet<String>(Arrays.asList(
            "onclick", "onfocuschanged",
            "onmapready", "onmapclicked", "onmaplongclicked", "onmapmovestarted", "onmapmoveended",
            "onmarkerdragend", "onlineclicked", "onlocationready", "onlocationchanged",
            "ondistancemeter"));

    /**
     * True for an event attribute name, in any case.
     */
    public static boolean isEventAttribute(String sAttrName) {
        return sAttrName != null && EVENTS.contains(sAttrName.toLowerCase(Locale.US));
    }
}
