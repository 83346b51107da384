package com.pelvera.android.events;

/**
 * One script callback bound to an event of an object or property: the event name, the name of
 * the property (or object) it belongs to, and what to run (a script function or script text).
 */
public class EventHolder {
    private final String sObjectName;
    private final String sEventName;
    private final Object callback;

    public EventHolder(String sObjectName, String sEventName, Object callback) {
        this.sObjectName = sObjectName;
        this.sEventName = sEventName;
        this.callback = callback;
    }

    public String getObjectName() {
        return sObjectName;
    }

    public String getEventName() {
        return sEventName;
    }

    public Object getCallback() {
        return callback;
    }
}
