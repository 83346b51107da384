/*
 * Contract for a string-keyed bitmap cache that can be switched on and off, emptied and checked,
 * and that reports its current and maximum size.
 */
package com.pelvera.android.interfaces;

import android.graphics.Bitmap;

public interface BitmapCache {

	public abstract void add(String key, Bitmap value);

	public abstract Bitmap get(String key);

	public abstract void remove(Bitmap value);

	public abstract boolean isEnabled();

	public abstract boolean isDisabled();

	public abstract void enable();

	public abstract void disable();

	public abstract void clear();

	public abstract void runCheck();

	public abstract long getCurrentCacheSize();

	public abstract long getMaxCacheSize();
}
