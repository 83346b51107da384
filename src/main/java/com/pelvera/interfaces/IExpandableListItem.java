/*
 * A list item that reports collapsed, expanded or unspecified status and holds its child items.
 */
package com.pelvera.interfaces;

import java.util.concurrent.CopyOnWriteArrayList;

public interface IExpandableListItem extends IListItem
{
	public abstract Status getStatus();

	public static enum Status
	{
	  COLLAPSED, EXPANDED, UNSPECIFIED
	};

	/**
	 * A CopyOnWriteArrayList can be iterated while items are added or removed without
	 * ConcurrentModificationException.
	 */
	public abstract CopyOnWriteArrayList<IListItem> getChilds();
}
