/*
 * A swipe-only ItemTouchHelper callback whose drag and swipe directions come from the caller. On a
 * swipe it first asks the content view's executeOnDismissItem to handle the row, and calls
 * removeItem only when that returns false. The content view is held weakly; once it has been
 * collected, swipes do nothing.
 */
package com.pelvera.android.framework.recyclerview;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class SwipeToDismissHelperCallback extends ItemTouchHelper.SimpleCallback {

    private final WeakReference<XOneContentRecyclerView> weakReferenceContentRecyclerView;

    public SwipeToDismissHelperCallback(XOneContentRecyclerView contentRecyclerView, int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
        weakReferenceContentRecyclerView = new WeakReference<>(contentRecyclerView);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Always false, so even a nonzero dragDirs never reorders items.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        XOneContentRecyclerView contentRecyclerView = getRecyclerView();
        if (contentRecyclerView == null) {
            return;
        }

        try {
            // A true result means the hook handled the dismissal itself, so the default removal is
            // skipped; any exception, including a failed cast, goes to handleError.
            if (contentRecyclerView.executeOnDismissItem((XOneRecyclerViewHolder)viewHolder)) {
                return;
            }

            contentRecyclerView.removeItem((XOneRecyclerViewHolder) viewHolder);
        } catch (final Exception e) {
            contentRecyclerView.handleError(e);
        }
    }

    private XOneContentRecyclerView getRecyclerView() {
        return weakReferenceContentRecyclerView.get();
    }
}
