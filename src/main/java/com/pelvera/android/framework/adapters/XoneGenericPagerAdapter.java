/*
 * Shows a collection's records as swipeable pages in a ViewPager, each page being a
 * ContentFramePage that draws one list item with the collection's data layout. The constructor
 * stores the sizes and flags and then calls init, which works out the cell width and height once
 * from the collection's properties and caps them to the parent. Items arrive through addItem, and
 * instantiateItem turns positions into pages, asking the collection view for more records when the
 * user nears the end. Each position that is instantiated is also stored as a section for the
 * SectionIndexer methods, and most of the group and positional mutators of IXoneListAdapter throw
 * UnsupportedOperationException.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

public class XoneGenericPagerAdapter extends PagerAdapter implements
        SectionIndexer, IXoneListAdapter {
    /**
     * Backing list for the pages; it is also handed to AddItemRunnable when items are added off
     * the UI thread, and updateListItemCachedItemValue iterates over it.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems;
    private ICollectionListView vCollection;
    private Context context;
    private xoneApp app;
    private boolean bEditInRow;
    private IXoneCollection dataCollection;
    private XoneDataLayout dataLayout;
    /**
     * nCellWidth and nCellHeight are derived in init; the other values come straight from the
     * constructor, and nSelectedItem is read each time a page is built or refreshed.
     */
    private int nSelectedItem, nParentWidth, nParentHeight, nScreenWidth,
            nScreenHeight, nCellWidth, nCellHeight, nZoomX, nZoomY, nCellSpacing;
    private boolean bHorizontalScrolling;
    /**
     * Raw "cell-width" and "cell-height" property values; when one is empty, the parent's size is
     * used for that axis instead of the computed cell size.
     */
    private String sCellWidth, sCellHeight;
    /**
     * Positions stored as strings, each one once, in the order they were first instantiated.
     */
    private ArrayList<String> lstSections;

    public XoneGenericPagerAdapter(Context context,
                                   xoneApp app,
                                   IXoneCollection dataCollection,
                                   XoneDataLayout dataLayout,
                                   ICollectionListView vCollection,
                                   boolean bEditInRow,
                                   int nSelectedItem,
                                   int nParentWidth,
                                   int nParentHeight,
                                   int nScreenWidth,
                                   int nScreenHeight,
                                   int nZoomX,
                                   int nZoomY, int nCellSpacing, boolean bHorizontalScrolling)
            throws Exception {
        this.lstSections = new ArrayList<>();
        this.lstItems = new CopyOnWriteArrayList<>();
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.vCollection = vCollection;
        this.bEditInRow = bEditInRow;
        this.context = context;
        this.app = app;
        this.nSelectedItem = nSelectedItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.nCellSpacing = nCellSpacing;
        this.bHorizontalScrolling = bHorizontalScrolling;
        // Must run last, because init reads context, app, the parent and screen sizes,
        // nCellSpacing and bHorizontalScrolling assigned above.
        init();
    }

    private void init() throws Exception {
        sCellWidth = dataCollection.CollPropertyValue("cell-width");
        // The width source is chosen among "cell-width", "width" and a "100%" default, and a
        // trimmed value of exactly "100%" is turned into "-1" before it is parsed.
        String sWidth = XoneCSS.getStringValueFromMultiplesValues(sCellWidth,
                dataCollection.CollPropertyValue("width"), "100%").trim();
        if (sWidth.compareTo("100%") == 0) {
            sWidth = String.valueOf(-1);
        }

        nCellWidth = Utils.getDimensionFromString(context, sWidth,
                app.getBaseWidth(), nParentWidth, nScreenWidth);
        // With horizontal scrolling, a cell at least as wide as the parent is shrunk so the page
        // fits, e.g. a parent of 720 gives 718 (705 on API 10 or lower, from 720 * 0.98
        // truncated).
        if (nCellWidth > 0 && nCellWidth >= nParentWidth && nParentWidth > 0
                && bHorizontalScrolling) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                nCellWidth = (int) (nParentWidth * 0.98F);
            } else {
                nCellWidth = nParentWidth - 2;
            }
        }

        // Spacing is taken off only for a positive width, so a parent of 720 with spacing 8 ends
        // as 718 - 8 = 710; zero or negative widths are left as parsed.
        if (bHorizontalScrolling && nCellWidth > 0) {
            nCellWidth = nCellWidth - nCellSpacing;
        }

        sCellHeight = dataCollection.CollPropertyValue("cell-height");
        String sHeight = XoneCSS.getStringValueFromMultiplesValues(
                sCellHeight, dataCollection.CollPropertyValue("height"), "-2");
        // When the chosen height is exactly "90%", "-1" is offered as the alternative value,
        // otherwise "-2".
        sHeight = XoneCSS.getStringValueFromMultiplesValues(sHeight,
                String.valueOf("90%".equals(sHeight) ? -1 : -2));
        nCellHeight = Utils.getDimensionFromString(context, sHeight,
                app.getBaseHeight(), nParentHeight, nScreenHeight);
        // Unlike the width, the height is capped only when strictly larger than the parent,
        // whatever the scroll direction, and no spacing is taken off: parent 1000 and cell 1200
        // give 1000, or 980 on API 10 or lower.
        if (nCellHeight > 0 && nCellHeight > nParentHeight && nParentHeight > 0) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                nCellHeight = (int) (nParentHeight * 0.98F);
            } else {
                nCellHeight = nParentHeight;
            }
        }

    }

    /**
     * Only pages instantiated or refreshed afterwards see the new selection, because nothing is
     * notified here.
     */
    public void setSelectedItem(int nSelectedItem) {
        this.nSelectedItem = nSelectedItem;
    }

    @Override
    public int getDataItemsCount() {
        return getCount();
    }

    @Override
    public int getCount() {
        return lstItems == null ? 0 : lstItems.size();
    }

    @Override
    public IListItem getItem(int nPosition) {
        return lstItems.get(nPosition);
    }

    /**
     * After notifyDataSetChanged, a page whose data object is still in lstItems keeps its place,
     * and one whose object was removed (for example by clear) returns POSITION_NONE, so the pager
     * destroys it and builds it again; any other object falls back to the PagerAdapter default.
     */
    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof ContentFramePage)) {
            return super.getItemPosition(object);
        }

        IXoneObject itemData = ((ContentFramePage) object).getDataObject();
        if (!(itemData instanceof IListItem)) {
            return super.getItemPosition(object);
        }

        if (lstItems.contains(itemData)) {
            return POSITION_UNCHANGED;
        } else {
            return POSITION_NONE;
        }
    }

    /**
     * instantiateItem returns the page view itself as the key object, so equality is enough here.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int nPosition) {
        try {
            // Prefetch: with a last view index of 20, positions 17 and above call getMoreRecords,
            // unless a refresh is already running or the records are exhausted.
            if (!vCollection.getRecordsEof()
                    && nPosition > vCollection.getLastIndexObjectView() - 4) {
                if (!vCollection.getIsListViewRefreshing()) {
                    vCollection.getMoreRecords();
                }
            }

            if (null == lstItems) {
                throw new NullPointerException("List item data not found");
            }

            IListItem currItemData;
            // The position is recorded as a section before the bounds checks, so positions that
            // end up as empty views are recorded too.
            if (lstSections.indexOf(String.valueOf(nPosition)) == -1) {
                lstSections.add(String.valueOf(nPosition));
            }

            // A position past the loaded items gets a bare View that is returned without being
            // added to the container.
            if (nPosition >= lstItems.size()) {
                return getEmptyView();
            }

            currItemData = lstItems.get(nPosition);
            if (null == currItemData) {
                return getEmptyView();
            }

            currItemData.setIsSelected(nPosition == nSelectedItem);

            Object objSelector;
            // The item's ID is used as the selector when it is not empty, otherwise its index; the
            // same value becomes the page tag that refreshView later checks.
            if (StringUtils.IsEmptyString(currItemData.getsID())) {
                objSelector = currItemData.getIndex();
            } else {
                objSelector = currItemData.getsID();
            }

            // The computed cell size is used only when the matching property string is set;
            // otherwise the page fills the parent on that axis.
            int nFinalCellWidth = (!TextUtils.isEmpty(sCellWidth) ? nCellWidth
                    : nParentWidth);
            int nFinalCellHeight = (!TextUtils.isEmpty(sCellHeight) ? nCellHeight
                    : nParentHeight);
            ContentFramePage pgrItem = ContentFramePage
                    .getNewContentFramePage(context, dataLayout.isScrollable());
            pgrItem.setData(app.getCurrentHandler(), dataLayout,
                    (IEditBaseContent) vCollection, objSelector, nScreenWidth,
                    nScreenHeight, 1, false, true, nZoomX, nZoomY);
            // A page that ContentFramePage reports as already created is refreshed with the item;
            // otherwise its view is created from scratch.
            if (pgrItem.isCreated()) {
                pgrItem.refreshView((IXoneObject) currItemData, currItemData.getFrameItem(dataLayout
                                .getPropData().getPropName()), nFinalCellWidth,
                        nFinalCellHeight, nScreenWidth, nScreenHeight,
                        !bEditInRow, 1, false, nZoomX, nZoomY, null);
            } else {
                pgrItem.createView((IXoneObject) currItemData, currItemData.getFrameItem(dataLayout
                                .getPropData().getPropName()), nFinalCellWidth,
                        nFinalCellHeight, nScreenWidth, nScreenHeight,
                        !bEditInRow, 1, false, nZoomX, nZoomY, true);
            }

            pgrItem.setTag(objSelector);
            // The collection's cell background image is resolved to an absolute path; an empty
            // result leaves the page without a custom background. setBackground is used on API 16
            // and later, setBackgroundDrawable before that.
            String strFilePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);
            if (!TextUtils.isEmpty(strFilePath)) {
                Drawable drawable = Drawable.createFromPath(strFilePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pgrItem.setBackground(drawable);
                } else {
                    pgrItem.setBackgroundDrawable(drawable);
                }
            }

            pgrItem.setId(app.getId());
            container.setPadding(0, 0, 0, 0);
            container.addView(pgrItem);

            return pgrItem;

        } catch (Exception e) {
            vCollection.handleError(e);
            return getEmptyView();
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup Container, int position, @NonNull Object view) {
        Container.removeView((View) view);
    }

    private View getEmptyView() {
        return new View(context);
    }

    /**
     * Re-renders an existing page in place for the item at nPosition; it throws when the position
     * is out of range, when the item is null, or when the page's tag differs from the item's
     * selector.
     */
    public View refreshView(int nPosition, View pgrView) throws Exception {
        // Clears focus from an EditText in the page before its content is redrawn.
        updateObjectIfScrolling(pgrView);

        IListItem currItemData;
        if (nPosition >= lstItems.size()) {
            throw new IllegalArgumentException(
                    "Incorrect list item data. Position: " + nPosition
                            + " Size: " + lstItems.size());
        }

        currItemData = lstItems.get(nPosition);
        if (null == currItemData) {
            throw new NullPointerException(
                    "Cannot find list item data for position " + nPosition);
        }

        currItemData.setIsSelected(nPosition == nSelectedItem);

        Object objSelector;
        if (StringUtils.IsEmptyString(currItemData.getsID())) {
            objSelector = currItemData.getIndex();
        } else {
            objSelector = currItemData.getsID();
        }

        // This check ensures the view still shows the same record: a page tagged with one ID but
        // asked to show an item with another ID throws instead of showing the wrong data.
        if (!objSelector.equals(pgrView.getTag())) {
            throw new NullPointerException(
                    "Cannot find list item data for position " + nPosition);
        }

        // Width and height fall back to the parent when "cell-width" or "cell-height" is empty.
        int nFinalCellWidth = (!TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth);
        if (TextUtils.isEmpty(sCellHeight)) {
            ((ContentFramePage) pgrView).refreshView((IXoneObject) currItemData, currItemData.getFrameItem(dataLayout.getPropData().getPropName()),
                    nFinalCellWidth, nParentHeight, nScreenWidth, nScreenHeight,
                    !bEditInRow, 1, false, nZoomX, nZoomY, null);
        } else {
            ((ContentFramePage) pgrView).refreshView((IXoneObject) currItemData, currItemData.getFrameItem(dataLayout.getPropData().getPropName()),
                    nFinalCellWidth, nCellHeight, nScreenWidth, nScreenHeight,
                    !bEditInRow, 1, false, nZoomX, nZoomY, null);
        }

        // Same background handling as in instantiateItem.
        String strFilePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);
        if (!TextUtils.isEmpty(strFilePath)) {
            Drawable drawable = Drawable.createFromPath(strFilePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                pgrView.setBackground(drawable);
            } else {
                pgrView.setBackgroundDrawable(drawable);
            }
        }
        return pgrView;
    }

    private void updateObjectIfScrolling(View pgrView) {
        if (pgrView == null)
            return;

        View focusedView = pgrView.findFocus();
        if (focusedView instanceof EditText) {
            focusedView.clearFocus();
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * Sections are the instantiated positions as strings, in first-seen order.
     */
    @Override
    public Object[] getSections() {
        return lstSections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // Parses the stored string back, e.g. with sections "0", "1", "3", section 2 gives
        // position 3; an index outside the list throws.
        return Integer.parseInt(lstSections.get(section));
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public void clear() {
        lstItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException("Method "
                + "clearChildItems(int nGroupPosition) not implemented on "
                + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(@NonNull IListItem item) {
        // ViewPager expects data changes and notifyDataSetChanged on the main thread, so a call
        // from another thread posts an AddItemRunnable with the list, the item and this adapter
        // instead.
        if (Utils.isUiThread()) {
            lstItems.add(item);
            notifyDataSetChanged();
        } else {
            Utils.runOnUiThread(new AddItemRunnable(lstItems, item, this), getContext());
        }

    }

    @Override
    public void addChildItem(@NonNull IListItem item, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item,"
                + " int nGroupPosition) not implemented on "
                + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void updateListItemCachedItemValue(Object vID, String columnName, Object columnValue)
            throws Exception {
        // Only the first ListItemCachedV3 whose checkId matches is updated, and nothing is
        // notified; when no item matches, the call does nothing.
        for (IListItem item : lstItems) {
            if (item instanceof ListItemCachedV3 && ((ListItemCachedV3) item).checkId(vID)) {
                ((IXoneObject) item).SetPropertyValue(columnName, columnValue);
                return;
            }
        }
    }

    /**
     * Adding at a position is not supported by this adapter; items are added only through
     * addItem(IListItem).
     */
    @Override
    public void addItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method add(int nPosition,"
                + " @NonNull IXoneObject dataObject) not implemented on "
                + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method modifyItem(int nPosition,"
                + " @NonNull IXoneObject dataObject) not implemented on "
                + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition)"
                + " not implemented on "
                + XoneGenericPagerAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition)"
                + " not implemented on "
                + XoneGenericPagerAdapter.class.getSimpleName());
    }
}
