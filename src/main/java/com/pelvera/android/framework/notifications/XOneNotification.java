package com.pelvera.android.framework.notifications;

import android.util.SparseArray;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;

/**
 * A notification posted through XOneNotificationManager: what a tap on it runs, and its buttons
 * by id.
 */
public class XOneNotification {

    private NotificationExecuteNodeRunnable onClick;
    private final SparseArray<XOneNotificationButton> buttons = new SparseArray<>();

    public void setOnClick(NotificationExecuteNodeRunnable onClick) {
        this.onClick = onClick;
    }

    public NotificationExecuteNodeRunnable getOnClick() {
        return onClick;
    }

    public void addButton(Integer id, XOneNotificationButton button) {
        buttons.put(id, button);
    }

    public XOneNotificationButton getButton(int id) {
        return buttons.get(id);
    }
}
