package com.pelvera.interfaces;

import com.pelvera.android.events.EventHolderList;

/**
 * Object that script handlers can be bound to, by event name and optionally by property name.
 */
public interface IBindable {
    void bind(boolean bOnlyDispatchTo, Object... updateInfo);

    void bindVbscript(boolean bOnlyDispatchTo, String objName, String eventName, String eventCode);

    EventHolderList getEventCallback(String eventName, String propName);

    EventHolderList getEventCallback(String eventName);
}
