/*
 * An ItemTouchHelper callback that lets the user long-press to drag list rows and, when allowed,
 * swipe them away. A drag between rows of the same view type first calls the content view's
 * executeOnReorderItem and then moves the item in mAdapter. A swipe tells mAdapter to dismiss the
 * row at its position. While a row is swiped it fades with distance, and clearView restores full
 * opacity; holders implementing ReorderItemsHelperViewHolder are told when a gesture starts and
 * ends.
 */
package com.pelvera.android.framework.recyclerview;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class ReorderItemsHelperCallback extends ItemTouchHelper.Callback {

    /**
     * Opacity restored in clearView and the base the swipe fade subtracts from.
     */
    public static final float ALPHA_FULL = 1.0f;

    private final ReorderItemsHelperAdapter mAdapter;

    /**
     * Held weakly so this callback, kept by ItemTouchHelper, does not keep the content view alive;
     * once it is collected onMove refuses every move.
     */
    private final WeakReference<XOneContentRecyclerView> weakReferenceContentRecyclerView;

    /**
     * In a grid this adds LEFT and RIGHT to the drag directions; in other layouts it turns on
     * START and END swipes.
     */
    private final boolean bAllowSwipeToDismiss;

    public ReorderItemsHelperCallback(XOneContentRecyclerView contentRecyclerView, ReorderItemsHelperAdapter adapter, boolean bAllowSwipeToDismiss) {
        weakReferenceContentRecyclerView = new WeakReference<>(contentRecyclerView);
        mAdapter = adapter;
        this.bAllowSwipeToDismiss = bAllowSwipeToDismiss;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping still only happens in the swipe directions returned by getMovementFlags, so with
        // a grid or with bAllowSwipeToDismiss false no swipe occurs.
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        // Grids always get swipe flags of 0, so the flag here only widens dragging to four
        // directions instead of enabling swipe.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(
                    bAllowSwipeToDismiss
                            ? ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                            : ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        // Set movement flags based on the layout manager
        return makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                bAllowSwipeToDismiss ? ItemTouchHelper.START | ItemTouchHelper.END : 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Moving across view types is refused, so the item stays where it was and neither the hook
        // nor the adapter is called.
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }

        XOneContentRecyclerView contentRecyclerView = getRecyclerView();
        if (contentRecyclerView == null) {
            return false;
        }
        // The hook runs before the adapter move, so it sees the positions from before the swap; if
        // it throws, the error goes to handleError and the move still happens.
        try {
            // A holder that is not an XOneRecyclerViewHolder throws ClassCastException here, which
            // the catch sends to handleError.
            contentRecyclerView.executeOnReorderItem((XOneRecyclerViewHolder) source, source.getAdapterPosition(), target.getAdapterPosition());
        } catch (final Exception e) {
            contentRecyclerView.handleError(e);
        }

        // Notify the adapter of the move
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    /**
     * The swipe direction i is ignored; only the holder's current position reaches the adapter.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

        // Notify the adapter of the dismissal
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw (Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = ALPHA_FULL - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            // The superclass draw is skipped for swipes, so the row has to be moved here as well
            // as faded.
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state the holder is typically null; the instanceof check also rejects null.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ReorderItemsHelperViewHolder) {
                ReorderItemsHelperViewHolder itemViewHolder = (ReorderItemsHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The superclass resets the view's translation; alpha was changed only by the swipe code
        // above, so it is reset here.
        super.clearView(recyclerView, viewHolder);

        viewHolder.itemView.setAlpha(ALPHA_FULL);

        if (viewHolder instanceof ReorderItemsHelperViewHolder) {
            ReorderItemsHelperViewHolder itemViewHolder = (ReorderItemsHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }

    private XOneContentRecyclerView getRecyclerView() {
        return weakReferenceContentRecyclerView.get();
    }
}
