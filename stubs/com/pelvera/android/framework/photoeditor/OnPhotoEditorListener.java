/*
 * Stand-in for the PhotoEditor drawing library (open-source ja.burhanrashid52 PhotoEditor, kept by the
 * app in this package with two members of its own: PhotoEditor.saveAsBitmapSync and
 * BrushDrawingView.resetPath). Only free-hand brush drawing over a source image is provided, which
 * is what XOneDrawingV2 uses.
 */
package com.pelvera.android.framework.photoeditor;

import android.view.View;

/** Changes made in the editor. */
public interface OnPhotoEditorListener
{
	void onEditTextChangeListener(View rootView, String text, int colorCode);

	void onAddViewListener(ViewType viewType, int numberOfAddedViews);

	void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

	void onStartViewChangeListener(ViewType viewType);

	void onStopViewChangeListener(ViewType viewType);
}
