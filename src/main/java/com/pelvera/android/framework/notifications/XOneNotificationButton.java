/*
 * Holds the data of one notification button, set once in the constructor, plus the runnable that a
 * tap on the button runs, which is set later through setOnClick. XOneNotificationClickReceiver
 * finds the button by its id within its notification. When that runnable is set, the receiver
 * passes it the reply and parameters carried by the tap's intent.
 */
package com.pelvera.android.framework.notifications;

import com.pelvera.android.framework.runnables.NotificationExecuteNodeRunnable;
import com.pelvera.interfaces.IXoneObject;

import java.io.Serializable;

/**
 * A button of a notification: its id (unique among the ids of its notification), title, the
 * node it runs on an object with its parameters, and whether it takes a direct reply.
 */
public class XOneNotificationButton {

    /**
     * The click receiver finds the button by the id in the tap's intent and reads the typed reply
     * under that id as text, so a button with id 7 gets the reply stored under "7".
     */
    private final Integer id;
    private final CharSequence title;
    private final IXoneObject dataObject;
    private final String sNodeName;
    private final Serializable parameters;
    private final boolean bDirectReply;
    private final CharSequence directReplyLabel;
    /**
     * Not final and not set by the constructor, so it stays null until setOnClick is called; while
     * it is null, a tap on this button runs nothing.
     */
    private NotificationExecuteNodeRunnable onClick;

    public XOneNotificationButton(Integer id, CharSequence title, IXoneObject dataObject, String sNodeName,
                                  Serializable parameters, boolean bDirectReply, CharSequence directReplyLabel) {
        this.id = id;
        this.title = title;
        this.dataObject = dataObject;
        this.sNodeName = sNodeName;
        this.parameters = parameters;
        this.bDirectReply = bDirectReply;
        this.directReplyLabel = directReplyLabel;
    }

    public Integer getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getNodeName() {
        return sNodeName;
    }

    public Serializable getParameters() {
        return parameters;
    }

    public boolean isDirectReply() {
        return bDirectReply;
    }

    public CharSequence getDirectReplyLabel() {
        return directReplyLabel;
    }

    public void setOnClick(NotificationExecuteNodeRunnable onClick) {
        this.onClick = onClick;
    }

    public NotificationExecuteNodeRunnable getOnClick() {
        return onClick;
    }
}
