/*
 * List adapter that feeds a collection list view from IListItem entries held in a copy-on-write
 * list. The collection view is held weakly and getView uses it to load more records near the end
 * of the list, to read the list property data, to size new rows and to report errors. Rows are
 * MainListCollItem views, reused when the convert view is already one. Items can be appended from
 * any thread, and additions made off the UI thread are handed to the activity's UI thread.
 * Positional, child and per-item notify operations throw UnsupportedOperationException.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemCachedV3;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class ListModeAdapter extends BaseAdapter implements IXoneListAdapter {

    /**
     * If the view has been collected, getView throws a NullPointerException and addItem called off
     * the UI thread drops the item.
     */
    private final WeakReference<ICollectionListView> weakReferenceCollectionView;
    private final IXoneCollection dataCollection;
    /**
     * Copy-on-write lets the loop in updateListItemCachedItemValue iterate over a snapshot while
     * items are added from elsewhere.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems;
    /**
     * Set only in the constructor; getView marks just the item at this position as selected.
     */
    private int nSelectedItem;

    public ListModeAdapter(ICollectionListView view, IXoneCollection dataCollection, int nSelectedItem) {

        this.weakReferenceCollectionView = new WeakReference<>(view);
        this.dataCollection = dataCollection;
        this.nSelectedItem = nSelectedItem;
        lstItems = new CopyOnWriteArrayList<>();
    }

    @Override
    public boolean isEmpty() {
        return lstItems.size() == 0;
    }

    @Override
    public int getDataItemsCount() {
        return getCount();
    }

    @Override
    public int getCount() {
        return lstItems.size();
    }

    /**
     * A position at or past the end yields null, while a negative position still throws from the
     * list.
     */
    @Override
    public IListItem getItem(int nPosition) {

        if (lstItems.size() > nPosition)
            return lstItems.get(nPosition);

        return null;

    }

    @Override
    public long getItemId(int nPosition) {
        return nPosition;
    }

    @Override
    public View getView(int nPosition, View vConvertView, ViewGroup vViewGroup) {

        final ICollectionListView view = getCollectionView();

        if (view == null) {
            throw new NullPointerException("Cannot obtain collection view");
        }

        try {
            // Load more records when nearing the end of the loaded ones
            if (!view.getRecordsEof() && (nPosition > view.getLastIndexObjectView() - 4) && !view.getIsListViewRefreshing())
                view.getMoreRecords();

            if (lstItems.size() <= nPosition) {
                throw new IllegalStateException("Item data count does not match");
            }

            final IListItem itemData = lstItems.get(nPosition);

            if (itemData == null) {
                throw new IllegalStateException("Cannot find item data");
            }

            // Reset on every bind so a reused item never keeps a selection flag from an earlier
            // position.
            itemData.setIsSelected(nPosition == nSelectedItem);

            if (vConvertView instanceof MainListCollItem) {

                ((MainListCollItem) vConvertView).Refresh(itemData, view.getListPropData());
                vConvertView.setTag(itemData.getsID());
                return vConvertView;

            }

            // The collection view is cast to Context and to XoneBaseActivity, so it must be an
            // activity for rows to be built.
            final View v = new MainListCollItem((Context) view, dataCollection, itemData, view.getListPropData(), ((XoneBaseActivity) view).getMaxScreenWidth(), ((XoneBaseActivity) view).getMaxScreenHeight(), 100, 100);
            v.setTag(itemData.getsID());

            return v;
        } catch (Exception ex) {
            // Any failure above, including a count mismatch, is reported to the view and replaced
            // by an empty placeholder row.
            view.handleError(ex);
            return new View((Context) view);
        }

    }

    @Override
    public void clear() {
        lstItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int groupPosition) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(IListItem item) {

        // On the UI thread the item is appended and the list is notified at once.
        if (Utils.isUiThread()) {
            lstItems.add(item);
            notifyDataSetChanged();
        } else {
            final XoneBaseActivity activity = (XoneBaseActivity) getCollectionView();

            if (activity == null)
                return;

            // Off the UI thread, the list, the item and this adapter go to an AddItemRunnable run
            // on the activity's UI thread.
            activity.runOnUiThread(new AddItemRunnable(lstItems, item, this));
        }

    }

    @Override
    public void addChildItem(IListItem item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(int nPosition, IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void modifyItem(int nPosition, IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + ListModeAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on " + ListModeAdapter.class.getSimpleName());
    }

    private ICollectionListView getCollectionView() {
        return weakReferenceCollectionView.get();
    }

    /**
     * Only the first cached item whose id matches gets the property value, and the loop stops
     * there; no match means no change.
     */
    @Override
    public void updateListItemCachedItemValue(Object objID, String Property, Object value) throws Exception {

        for (IListItem item : lstItems) {
            if (item instanceof ListItemCachedV3 && ((ListItemCachedV3) item).checkId(objID)) {

                ((IXoneObject) item).SetPropertyValue(Property, value);
                return;

            }
        }
    }
}
