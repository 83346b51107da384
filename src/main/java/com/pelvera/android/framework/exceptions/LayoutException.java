/*
 * Builds unchecked exceptions that describe failures while generating layout controls or list
 * rows. The public factories either pass an existing LayoutException through unchanged or compose
 * a multi-line message. That message draws on the layout node, the data object, its owner
 * collection and the cause. The two private message builders chain: the first resolves the
 * collection from the object, and the second assembles the text line by line.
 */
package com.pelvera.android.framework.exceptions;

import android.text.TextUtils;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

public class LayoutException extends RuntimeException {

    private LayoutException(CharSequence errorMessage) {
        super(errorMessage.toString());
    }

    private LayoutException(CharSequence errorMessage, Throwable cause) {
        super(errorMessage.toString(), cause);
    }

    public static LayoutException newInstance(CharSequence errorMessage) {
        return new LayoutException(errorMessage);
    }

    /**
     * Returning a cause that is already a LayoutException keeps nested layout failures from being
     * wrapped again, so the innermost message survives.
     */
    public static LayoutException newInstance(XoneDataLayout xoneDataLayout, IXoneObject xoneObject, Throwable cause) {
        if (cause instanceof LayoutException) {
            return (LayoutException) cause;
        }

        final CharSequence errorMessage = getGeneratingControlErrorMessage(xoneDataLayout, xoneObject, cause);

        return new LayoutException(errorMessage, cause);
    }

    /**
     * Same as the three-argument factory but with no layout node, so the message has no property,
     * group or container line.
     */
    public static LayoutException newInstance(IXoneObject xoneObject, Throwable cause) {
        if (cause instanceof LayoutException) {
            return (LayoutException) cause;
        }

        final CharSequence errorMessage = getGeneratingControlErrorMessage(null, xoneObject, cause);

        return new LayoutException(errorMessage, cause);
    }

    private static CharSequence getGeneratingControlErrorMessage(XoneDataLayout xoneDataLayout, IXoneObject xoneObject, Throwable cause) {

        IXoneCollection xoneCollection = null;

        if (xoneObject != null) {
            xoneCollection = xoneObject.getOwnerCollection();
        }

        return getGeneratingControlErrorMessage(xoneDataLayout, xoneObject, xoneCollection, cause);
    }

    /**
     * Each part is optional. A null object yields the control header, a null layout node or empty
     * property name omits the name line, and a null collection omits the collection line. For a
     * list item with ID " A1 " in collection "Orders" and cause IllegalStateException("bad"), the
     * lines are the row header, "In row ID: A1", "In content collection: Orders", "Exception type:
     * IllegalStateException" and "Exception details: bad".
     */
    private static CharSequence getGeneratingControlErrorMessage(XoneDataLayout xoneDataLayout, IXoneObject xoneObject,
                                                                 IXoneCollection xoneCollection, Throwable cause) {
        final StringBuilder errorMessage = new StringBuilder();

        final boolean listItem = xoneObject instanceof IListItem;

        if (listItem) {
            errorMessage.append("Error generating row for content.");

            final IListItem listItem2 = (IListItem) xoneObject;

            final String id = listItem2.getsID();

            // Rows without an ID are identified by their index instead.
            if (!TextUtils.isEmpty(id)) {
                errorMessage.append("\nIn row ID: ");
                errorMessage.append(id.trim());
            }
            else {
                errorMessage.append("\nIn row index: ");
                errorMessage.append(String.valueOf(listItem2.getIndex()).trim());
            }
        }
        else {
            errorMessage.append("Error generating control.");
        }

        String propertyName = null;
        String collectionName = null;

        if (xoneDataLayout != null) {
            propertyName = xoneDataLayout.getPropData().getPropName();

            if (!TextUtils.isEmpty(propertyName)) {

                final boolean group = xoneDataLayout.isGroup();
                final boolean container = xoneDataLayout.isContainer();
                final boolean scrollableContainer = xoneDataLayout.isScrollable();

                // The label follows the node kind, checked in this order: group, then container
                // (scrollable or not), then list-item row property, else a plain property.
                if (group) {
                    errorMessage.append("\nIn group name: ");
                }
                else if (container) {
                    if (scrollableContainer) {
                        errorMessage.append("\nIn scrollable container name: ");
                    }
                    else {
                        errorMessage.append("\nIn container name: ");
                    }
                }
                else if (listItem) {
                    errorMessage.append("\nIn row property name: ");
                }
                else {
                    errorMessage.append("\nProperty name: ");
                }

                errorMessage.append(propertyName);
            }
        }

        if (xoneCollection != null) {
            collectionName = xoneCollection.getName();

            if (listItem) {
                errorMessage.append("\nIn content collection: ");
            }
            else {
                errorMessage.append("\nIn collection: ");
            }

            errorMessage.append(collectionName);
        }

        if (cause != null) {
            final String exceptionSimpleName = cause.getClass().getSimpleName();

            errorMessage.append("\nException type: ").append(exceptionSimpleName);

            errorMessage.append("\nException details: ");

            final String exceptionMessage = cause.getMessage();

            // An empty cause message still leaves the details label, so the text reads "Exception
            // details: " followed by a new line holding the fallback sentence.
            if (!TextUtils.isEmpty(exceptionMessage)) {
                errorMessage.append(exceptionMessage);
            }
            else {
                errorMessage.append("\nNo stack trace available.");
            }
        }
        else {
            errorMessage.append("\nException details: No stack trace available.");
        }

        return errorMessage;
    }
}
