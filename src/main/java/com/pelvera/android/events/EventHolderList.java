package com.pelvera.android.events;

import java.util.ArrayList;

/**
 * The callbacks bound to one event, run in the order they were bound.
 */
public class EventHolderList extends ArrayList<EventHolder> {
    private static final long serialVersionUID = 1L;
}
