/*
 * Feeds the rows of a data collection into a RecyclerView, drawing each row as a ContentFramePage
 * built from an IListItem kept in a copy-on-write list. The constructor stores the layout inputs
 * and calls init, which works out cell width and height once from the collection's CSS properties.
 * onBindViewHolder asks the parent view for more records near the end of the loaded rows, records
 * the position as a section and hands off to loadView, which either refreshes a view already
 * tagged with the row's id or fully sets one up and wires its click and long-press listeners. Adds
 * and modifications update lstItems directly on the UI thread and otherwise post a runnable.
 * Long-press options come from the collection mask, and the static dialog listeners call back into
 * doLongPressItemSelectedAction or removeItem.
 */
package com.pelvera.android.framework.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.recyclerview.ReorderItemsHelperAdapter;
import com.pelvera.android.framework.runnables.AddItemAtPositionRunnable;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.runnables.ModifyItemAtPositionRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.ui.runtime.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * RecyclerView adapter that also answers section queries and accepts drag reorder and dismiss
 * callbacks through ReorderItemsHelperAdapter, so one lstItems list backs all three roles.
 */
public class XOneRecyclerListAdapter
        extends RecyclerView.Adapter<XOneRecyclerViewHolder>
        implements SectionIndexer, IXoneListAdapter, ReorderItemsHelperAdapter {

    /**
     * Source of the cell-width, width, cell-height and height properties read in init, and the
     * collection passed to each ListDataHolderV3 built when rows are added or modified.
     */
    private final IXoneCollection               dataCollection;
    private final int                           nScreenWidth;
    private final int                           nScreenHeight;
    private final int                           nParentWidth;
    private final int                           nParentHeight;
    private final boolean                       bHorizontalScrolling;
    private final int                           nZoomX;
    private final int                           nZoomY;
    private final xoneApp                       app;
    private final XoneDataLayout                dataLayout;
    private final Context                       context;
    /**
     * Owning list view; the adapter calls it for record paging, error handling, the cell
     * background image, the collection mask and the long-press hook.
     */
    private final XOneContentRecyclerView vContentReciclerView;
    /**
     * Row data in display order; a position here is the adapter position. Being copy-on-write, a
     * for-each loop over it iterates a snapshot even if rows are added meanwhile.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems;
    /**
     * Positions, stored as strings, in the order they were first bound; getSections and
     * getPositionForSection read from it.
     */
    private final ArrayList<String>             lstSections;
    private final int                           nCellSpacing;
    /**
     * Animation name given to TransitionManager for newly reached rows; an empty value turns row
     * animation off.
     */
    private final String                        sItemAddedAnimation;
    /**
     * Position whose item is flagged selected when it is drawn; changing it does not redraw any
     * row by itself.
     */
    private int                                 nSelectedItem;
    private boolean                             bEditInRow;
    /**
     * Earlier selected positions, as strings, pushed by setSelectedItem until
     * clearSelectedItem_old empties them.
     */
    private List<String>                        lstOldSelectedItem;
    /**
     * Raw cell-width value; when it is empty, loadView uses the parent width instead of nCellWidth
     * for new views.
     */
    private String                              sCellWidth;
    private String                              sCellHeight;
    private int                                 nCellWidth;
    private int                                 nCellHeight;
    /**
     * Highest position animated so far; runAnimation only animates positions above it.
     */
    private int nLastPosition;
    private int nRealSelectedItem;

    public XOneRecyclerListAdapter(Context context,
                                   IXoneCollection dataCollection,
                                   XoneDataLayout dataLayout,
                                   XOneContentRecyclerView vContentReciclerView,
                                   boolean bEditInRow,
                                   int nSelectedItem,
                                   int nParentWidth,
                                   int nParentHeight,
                                   int nScreenWidth,
                                   int nScreenHeight,
                                   int nZoomX,
                                   int nZoomY,
                                   int nCellSpacing,
                                   boolean bHorizontalScrolling,
                                   String sItemAddedAnimation) throws Exception {

        // The application instance supplies base sizes, the current handler, view ids, the theme
        // and the paths used to resolve the cell background image.
        this.app = xoneApp.get();
        this.context = context;
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.vContentReciclerView = vContentReciclerView;
        this.bEditInRow = bEditInRow;
        this.nSelectedItem = nSelectedItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.nCellSpacing = nCellSpacing;
        this.bHorizontalScrolling = bHorizontalScrolling;
        
        this.lstItems = new CopyOnWriteArrayList<>();
        this.lstSections = new ArrayList<>();
        this.lstOldSelectedItem = new ArrayList<>();
        this.sItemAddedAnimation = sItemAddedAnimation;
        
        // Cell sizes must be computed before any row is bound, because loadView and refreshView
        // read them.
        init();
    }

    /**
     * Converts the collection's size properties to pixel cell sizes and clamps them to the parent.
     * For example, with horizontal scrolling, a parent width of 720, a computed cell width of 720
     * and spacing 8, the width first becomes 718 and then 710.
     */
    private void init() throws Exception {

        this.sCellWidth = this.dataCollection.CollPropertyValue("cell-width");
        String sTempValue = this.dataCollection.CollPropertyValue("width");
        // The width string is chosen by XoneCSS from cell-width, width and the default 100%, and
        // trimmed so the comparison below matches it.
        sTempValue = XoneCSS.getStringValueFromMultiplesValues(this.sCellWidth, sTempValue, "100%").trim();
        
        // A full-width value is passed on as -1 rather than as a percentage of the parent.
        if (sTempValue.compareTo("100%") == 0)
            sTempValue = String.valueOf(-1);
        
        this.nCellWidth = Utils.getDimensionFromString(context, sTempValue, app.getBaseWidth(), this.nParentWidth, this.nScreenWidth);
        
        // Only under horizontal scrolling is a cell as wide as or wider than a known parent
        // narrowed, so one page fits in the parent.
        if (this.nCellWidth > 0 &&
                this.nCellWidth >= this.nParentWidth &&
                this.nParentWidth > 0 &&
                this.bHorizontalScrolling) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                this.nCellWidth = (int) (this.nParentWidth * 0.98f);
            else
                this.nCellWidth = this.nParentWidth - 2;
        }
        // Spacing is taken from the cell width on every horizontal layout, after the clamp above.
        if (this.bHorizontalScrolling)
            this.nCellWidth -= this.nCellSpacing;

        this.sCellHeight = this.dataCollection.CollPropertyValue("cell-height");
        sTempValue = this.dataCollection.CollPropertyValue("height");
        sTempValue = XoneCSS.getStringValueFromMultiplesValues(this.sCellHeight, sTempValue, "-2");
        // A second pick supplies -1 when the chosen height is exactly 90%, and -2 otherwise, as
        // the fallback value.
        sTempValue = XoneCSS.getStringValueFromMultiplesValues(sTempValue, String.valueOf(("90%".equals(sTempValue) ? -1 : -2)));
        this.nCellHeight = Utils.getDimensionFromString(this.context, sTempValue, this.app.getBaseHeight(), this.nParentHeight, this.nScreenHeight);
        // A cell taller than a known parent is shrunk to the parent height (98 percent of it on
        // the oldest API levels).
        if (this.nCellHeight > 0 &&
                this.nCellHeight > this.nParentHeight &&
                this.nParentHeight > 0) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                this.nCellHeight = (int) (this.nParentHeight * 0.98f);
            else
                this.nCellHeight = this.nParentHeight;
        }
    }

    /**
     * Saves the old selection in lstOldSelectedItem before replacing it; rows pick up the new
     * selection only when they are next bound.
     */
    @SuppressWarnings("unused")
    public void setSelectedItem(int nPosition) {

        this.lstOldSelectedItem.add(String.valueOf(this.nSelectedItem));
        this.nSelectedItem = nPosition;
    }

    @Override
    public int getDataItemsCount() {

        return getItemCount();
    }

    @Override
    public int getItemCount() {

        // The null check means an empty count is returned rather than a failure if the list is
        // absent.
        return this.lstItems == null ? 0 : this.lstItems.size();
    }

    @Override
    public IListItem getItem(int nPosition) {

        // Throws the list's index exception for a position outside 0 to size minus 1.
        return this.lstItems.get(nPosition);
    }

    /**
     * Draws the row at nPosition into the holder's ContentFramePage. Out-of-range positions and
     * null items return quietly, unlike refreshView, which throws for them.
     */
    private void loadView(final int nPosition, final XOneRecyclerViewHolder holder) throws Exception {

        ContentFramePage vContentFramePage = (ContentFramePage) holder.itemView;
        // Any EditText inside a recycled view loses focus before the view is reused for another
        // row.
        updateObjectIfScrolling(vContentFramePage);
        if (nPosition >= this.lstItems.size())
            return;

        IListItem listItem = this.lstItems.get(nPosition);
        if (listItem == null)
            return;

        listItem.setIsSelected(nPosition == this.nSelectedItem);
        // The row id is the string sID when it is non-empty, otherwise the numeric index; the same
        // choice is made in refreshView and doLongPressItemSelectedAction.
        Object dataId = StringUtils.IsEmptyString(listItem.getsID()) ?
                listItem.getIndex() :
                listItem.getsID();
        // The holder keeps the id so the dialog listeners can later delete the matching object.
        holder.setDataObjectId(dataId);
        
        // Identity comparison: only a view tagged with this same id object is refreshed in place;
        // any other view, including a recycled one that showed another row, is set up from scratch
        // and retagged.
        if (dataId == vContentFramePage.getTag())
            refreshView(nPosition, vContentFramePage);
        else {
            // Without a cell-width or cell-height property the frame fills the parent in that
            // direction.
            int nFrameItemWidth = !TextUtils.isEmpty(this.sCellWidth) ? this.nCellWidth : nParentWidth;
            int nFrameItemHeight = !TextUtils.isEmpty(this.sCellHeight) ? this.nCellHeight : this.nParentHeight;
            vContentFramePage.setData(this.app.getCurrentHandler(), this.dataLayout, this.vContentReciclerView, dataId, this.nScreenWidth, this.nScreenHeight,
                    1, false, true, this.nZoomX, this.nZoomY);
            // A page that already built its child views is refreshed; otherwise its views are
            // created for the first time.
            if (vContentFramePage.isCreated())
                vContentFramePage.refreshView((IXoneObject) listItem, listItem.getFrameItem(this.dataLayout.getPropData().getPropName()), nFrameItemWidth,
                        nFrameItemHeight, this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, null);
            else
                vContentFramePage.createView((IXoneObject) listItem, listItem.getFrameItem(this.dataLayout.getPropData().getPropName()), nFrameItemWidth,
                        nFrameItemHeight, this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, true);
            // The tag is set after rendering, and refreshView requires it to match the row id.
            vContentFramePage.setTag(dataId);

            // The cell background image path from the list view is resolved to an absolute path;
            // an empty result leaves the background unchanged.
            final String sRealPathImage = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), this.vContentReciclerView.getCellImgBK(), false);
            if (!TextUtils.isEmpty(sRealPathImage)) {
                final Drawable frameImageBackground = Drawable.createFromPath(sRealPathImage);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    vContentFramePage.setBackground(frameImageBackground);
                else
                    vContentFramePage.setBackgroundDrawable(frameImageBackground);
            }

            // Each set-up view gets a new id from the application.
            vContentFramePage.setId(this.app.getId());
            vContentFramePage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The id is read from the tag when the click happens, while nPosition is the
                    // position captured when the listener was bound.
                    Object dataId = view.getTag();
                    XOneContentRecyclerView vParentReceiclerView = (XOneContentRecyclerView) vContentFramePage.getParent();
                    new UpdateFieldAsyncTask(new XOneContentRecyclerView.OnItemClickedTaskCallback(vParentReceiclerView, dataId, nPosition)).run();
                }
            });
            vContentFramePage.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    try {
                        // Returning false leaves the long press unconsumed whenever the list has a
                        // reorder event.
                        if (XOneRecyclerListAdapter.this.vContentReciclerView.hasOnReorderItemEvent())
                            return false;

                        Object dataId = view.getTag();
                        // The list view gets first chance to handle the long press; only if it
                        // declines is the options dialog shown.
                        if (XOneRecyclerListAdapter.this.vContentReciclerView.executeLongPressItem(nPosition, dataId))
                            return true;

                        showLongPressDialog(holder);
                        return true;

                    } catch (final Exception e) {
                        vContentReciclerView.handleError(e);
                    }
                    // After an error has been passed to handleError, the long press still counts
                    // as consumed.
                    return true;
                }
            });
        }
    }

    /**
     * Resolves the title from a string resource and builds the same option map as the overload
     * below.
     */
    private HashMap<String, Object> createLongPressItem(int nTitle, int nMask) {

        return createLongPressItem(this.context.getString(nTitle), nMask);
    }

    private static HashMap<String, Object> createLongPressItem(String sTitle,
                                                               int nMask) {

        // The title key is what SimpleAdapter shows; the mask key is read back in
        // doLongPressItemSelectedAction.
        HashMap<String, Object> m = new HashMap<>();
        m.put("title", sTitle);
        m.put("mask", nMask);
        return m;
    }

    /**
     * Builds the long-press options in the order view, edit, delete, one for each bit set in the
     * collection mask. For example, a mask with the view and delete bits gives two entries. A list
     * that forbids view and edit gets no options.
     */
    private ArrayList<HashMap<String, Object>> createLongPressOptionFromMask() {

        ArrayList<HashMap<String, Object>> lst = new ArrayList<>();
        if (this.vContentReciclerView.isNotAllowingViewOrEdit())
            return lst;

        int nMask = this.vContentReciclerView.getCollMask();
        if ((nMask & Utils.MENU_MASK_VIEW) > 0)
            lst.add(createLongPressItem(R.string.view, Utils.MENU_MASK_VIEW));
        if ((nMask & Utils.MENU_MASK_EDIT) > 0)
            lst.add(createLongPressItem(R.string.edit, Utils.MENU_MASK_EDIT));
        if ((nMask & Utils.MENU_MASK_DELETE) > 0)
            lst.add(createLongPressItem(R.string.delete, Utils.MENU_MASK_DELETE));
        return lst;
    }

    /**
     * Shows a themed single-choice dialog with the mask options, or nothing when none apply. The
     * chosen entry is handled by OnLongPressItemClickOk with this holder.
     */
    private void showLongPressDialog(XOneRecyclerViewHolder holder) {

        ArrayList<HashMap<String, Object>> lst = createLongPressOptionFromMask();
        if (lst.size() <= 0)
            return;

        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(getContext(), this.app.getAppTheme());
        builder.setTitle(R.string.selectoption);
        builder.setSingleChoiceItems(new SimpleAdapter(getContext(), lst, R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1}), -1, new OnLongPressItemClickOk(this.vContentReciclerView, this, holder));
        builder.setOnCancelListener(new OnLongPressItemClickCancel());
        AlertDialog diag = builder.create();
        // The context is cast to Activity to own the dialog, so the adapter must be built with an
        // Activity context.
        diag.setOwnerActivity((Activity) this.context);
        diag.show();
    }

    /**
     * Redraws an already tagged view in place for the row at nPosition and returns that same view.
     * It throws if the position is out of range, the item is null or the view's tag is not this
     * row's id.
     */
    public View refreshView(int nPosition, View view) throws Exception {

        updateObjectIfScrolling(view);
        if (nPosition >= this.lstItems.size())
            throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + this.lstItems.size());

        IListItem listItem = this.lstItems.get(nPosition);
        if (listItem == null)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        listItem.setIsSelected(nPosition == this.nSelectedItem);
        Object dataId = StringUtils.IsEmptyString(listItem.getsID()) ?
                listItem.getIndex() :
                listItem.getsID();

        // Reference comparison as in loadView, so only a view tagged by loadView for this row
        // passes.
        if (view.getTag() != dataId)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        // Width here is always nCellWidth, while height falls back to the parent height when no
        // cell-height property was given.
        if (TextUtils.isEmpty(this.sCellHeight))
            ((ContentFramePage) view).refreshView((IXoneObject) listItem,
                    listItem.getFrameItem(this.dataLayout.getPropData().getPropName()), this.nCellWidth, this.nParentHeight,
                    this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, null);
        else
            ((ContentFramePage) view).refreshView((IXoneObject) listItem, listItem.getFrameItem(this.dataLayout.getPropData().getPropName()),
                    this.nCellWidth, this.nCellHeight, this.nScreenWidth, this.nScreenHeight, !this.bEditInRow, 1, false, this.nZoomX, this.nZoomY, null);

        final String sRealPathImage = Utils.getAbsolutePath(this.app.getAppName(), this.app.getExecutionPath(), vContentReciclerView.getCellImgBK(), false);
        if (!TextUtils.isEmpty(sRealPathImage)) {
            final Drawable frameImageBackground = Drawable.createFromPath(sRealPathImage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(frameImageBackground);
            else
                view.setBackgroundDrawable(frameImageBackground);
        }

        return view;
    }

    // HACK: fix focus when scrolling.
    private void updateObjectIfScrolling(View view) {

        // Called before a view is reused or redrawn, so an EditText that kept focus during
        // scrolling gives it up.
        if (view == null)
            return;

        View focussedFrameItem = view.findFocus();
        if (focussedFrameItem instanceof EditText) {
            focussedFrameItem.clearFocus();
        }
    }

    /**
     * Returns the live list, not a copy, so callers see and can change the recorded selections.
     */
    public List<String> getOldSelectedItem() {

        return this.lstOldSelectedItem;
    }

    public void clearSelectedItem_old() {

        this.lstOldSelectedItem.clear();
    }

    /**
     * Only stored and returned here; no drawing in this adapter reads it.
     */
    public int getRealSelectedItem() {

        return this.nRealSelectedItem;
    }

    @SuppressWarnings("unused")
    public void setRealSelectedItem(int nRealSelectedItem) {
        
        this.nRealSelectedItem = nRealSelectedItem;
    }

    /**
     * Read as not-edit-in-row when rows are drawn, so the change shows only on the next bind.
     */
    public void setEditInRow(boolean bEditInRow) {

        this.bEditInRow = bEditInRow;
    }

    public boolean isEditInRow() {

        return this.bEditInRow;
    }

    private Context getContext() {

        return this.context;
    }

    @Override
    public Object[] getSections() {

        // Sections are the bound positions in first-bound order, for example 0, 1, 2 after
        // scrolling down from the top.
        return this.lstSections.toArray();
    }

    @Override
    public int getPositionForSection(int nSectionIndex) {

        // Parses the stored position back, so section 2 in the example above gives position 2. An
        // index past the recorded sections throws.
        return Integer.parseInt(this.lstSections.get(nSectionIndex));
    }

    @Override
    public int getSectionForPosition(int nPosition) {
        
        // Every position maps to section 0.
        return 0;
    }

    @Override
    public void clear() {

        // Resetting the animation mark lets rows loaded after the clear animate again.
        this.nLastPosition = 0;
        this.lstItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {

        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + XOneRecyclerListAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(final IListItem listItem) {

        // The list is changed and notified at once on the UI thread; otherwise AddItemRunnable
        // receives the list, item and adapter to do it there.
        if (Utils.isUiThread()) {
            this.lstItems.add(listItem);
            // The new row is the last one, so its position is size minus 1 after the add.
            notifyItemInserted(this.lstItems.size() - 1);
        }
        else
            Utils.runOnUiThread(new AddItemRunnable(this.lstItems, listItem, this), getContext());
    }

    @Override
    public void addChildItem(IListItem iListItem,
                             int nGroupPosition) {
        
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + XOneRecyclerListAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(int positionItem,
                        IXoneObject item) throws Exception {

        // Each object is wrapped in a ListItemCachedV3 using the list CSS from a new
        // ListDataHolderV3 for this collection and layout.
        ListDataHolderV3 mListDataHolder = new ListDataHolderV3(this.dataCollection, this.dataLayout, 2, false);
        ListItemCachedV3 listItem =  new ListItemCachedV3(mListDataHolder.getListPropCSS(), mListDataHolder.getListFrameCSS(), item, this.dataLayout);
        
        if (Utils.isUiThread()) {
            this.lstItems.add(positionItem, listItem);
            notifyItemInserted(positionItem);
        }
        else
            Utils.runOnUiThread(new AddItemAtPositionRunnable(this.lstItems, positionItem, listItem, this), getContext());
    }

    @Override
    public void modifyItem(final int positionItem,
                           IXoneObject item) throws Exception {

        // Positions above the list size are rejected before anything is removed.
        if (this.lstItems.size() < positionItem)
            throw new IllegalStateException("Item not present at position " + positionItem);
        
        // The previous listItem value is removed. The listItem value will be updated with the new one.
        this.lstItems.remove(positionItem);

        ListDataHolderV3 mListDataHolder = new ListDataHolderV3(this.dataCollection, this.dataLayout, 2, false);
        ListItemCachedV3 listItem =  new ListItemCachedV3(mListDataHolder.getListPropCSS(), mListDataHolder.getListFrameCSS(), item, this.dataLayout);
        
        if (Utils.isUiThread()) {
            this.lstItems.add(positionItem, listItem);
            // Removing and reinserting at one position keeps the row count, so a change
            // notification is enough.
            notifyItemChanged(positionItem);
        }
        else
            Utils.runOnUiThread(new ModifyItemAtPositionRunnable(this.lstItems, positionItem, listItem, this), getContext());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {

        notifyItemInserted(nPosition);
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        
        notifyItemChanged(nPosition);
    }

    @Override
    public void updateListItemCachedItemValue(Object dataId,
                                              String sItemKey,
                                              Object newValue) throws Exception {
        
        // Only the first cached item whose id matches is updated. No notification is sent, so the
        // row shows the new value when it is next drawn.
        for (IListItem item : this.lstItems) {
            if (item instanceof ListItemCachedV3 &&
                    ((ListItemCachedV3) item).checkId(dataId)) {
                ((IXoneObject) item).SetPropertyValue(sItemKey, newValue);
                break;
            }
        }
    }

    @Override
    public XOneRecyclerViewHolder onCreateViewHolder(ViewGroup vGroup,
                                                     int nViewType) {

        // Every view type gets the same kind of view: a new, empty ContentFramePage.
        return new XOneRecyclerViewHolder(ContentFramePage.getNewContentFramePage(getContext(), false));
    }

    @Override
    public void onBindViewHolder(XOneRecyclerViewHolder viewHolder,
                                 final int nPosition) {

        try {
            // More records are requested once a bound position gets within 4 of the last loaded
            // object index, unless the end has been reached or a refresh is running. For example,
            // with a last index of 20, binding position 17 triggers it since 17 is above 16.
            if (!this.vContentReciclerView.getRecordsEof() &&
                    nPosition > this.vContentReciclerView.getLastIndexObjectView() - 4 &&
                    !this.vContentReciclerView.getIsListViewRefreshing()) {
                this.vContentReciclerView.getMoreRecords();
            }

            if (this.lstItems == null) {
                throw new NullPointerException("List item data not found");
            }

            // Each position is recorded as a section once, the first time it is bound.
            if (this.lstSections.indexOf(String.valueOf(nPosition)) == -1) {
                this.lstSections.add(String.valueOf(nPosition));
            }

            loadView(nPosition, viewHolder);
            // Any exception during paging, drawing or animation goes to the list's handleError
            // rather than out of the bind call.
            runAnimation(viewHolder.itemView, nPosition);

        } catch (final Exception e) {
            vContentReciclerView.handleError(e);
        }
    }

    /**
     * Animates a row only when its position is above the highest position animated so far, so
     * scrolling back does not replay it. For example, with a mark of 5, binding 6 animates and
     * moves the mark to 6, then binding 3 does nothing. Since the check is strictly greater and
     * the mark starts at 0, position 0 is not animated.
     */
    private void runAnimation(View view,
                              int nLastPosition) {

        if (TextUtils.isEmpty(this.sItemAddedAnimation))
            return;

        Animation animation = TransitionManager.createAnimation(getContext(), this.sItemAddedAnimation, -1);
        if (animation == null)
            return;

        if (nLastPosition > this.nLastPosition) {
            view.startAnimation(animation);
            this.nLastPosition = nLastPosition;
        }
    }

    public void removeItem(int nPosition) {

        if (nPosition >= this.lstItems.size())
            return;

        // Lowering the mark keeps it in step with the shorter list, so the row that next takes a
        // freed position can still animate.
        if (this.nLastPosition > 0)
            this.nLastPosition --;

        this.lstItems.remove(nPosition);
        notifyItemRemoved(nPosition);
    }

    public void removeItem(final IListItem listItem) {

        if (!this.lstItems.contains(listItem))
            return;

        int nPosition = this.lstItems.indexOf(listItem);
        if (nPosition >= this.lstItems.size())
            return;

        if (this.nLastPosition > 0)
            this.nLastPosition --;

        this.lstItems.remove(nPosition);
        notifyItemRemoved(nPosition);
    }

    /**
     * Finds the first row whose underlying data object equals the given one, removes it and
     * returns its former position, or -1 when none matches.
     */
    public int removeItem(XoneDataObject dataObject) {

        for (int nPosition = 0; nPosition < this.lstItems.size(); nPosition ++) {
            final IListItem listItem = this.lstItems.get(nPosition);
            if (listItem.getRealDataObject().equals(dataObject)) {
                removeItem(listItem);
                return nPosition;
            }
        }
        return -1;
    }

    /**
     * Opens the edit screen for the row with the given id, unless the list forbids view and edit.
     * The parent activity is told which view and property are selected before the intent is sent,
     * and the result comes back to it under ACTIVITY_EDIT_ITEM.
     */
    private void editItem(Object dataId) {

        if (this.vContentReciclerView.isNotAllowingViewOrEdit())
            return;

        @SuppressWarnings("ConstantConditions")
        XoneBaseActivity parentActivity = (XoneBaseActivity) this.vContentReciclerView.getParentActivity();
        parentActivity.setSelectedView(this.vContentReciclerView);
        parentActivity.setPropSelected(this.vContentReciclerView.getPropName());
        IXoneCollection dataCollection =
                XOneContentRecyclerView.SafeContents(
                        vContentReciclerView.getDataObject(),
                        this.vContentReciclerView.getContentsName());
        
        // Without the target collection no edit intent can be built.
        if (dataCollection == null)
            throw new NullPointerException("Cannot obtain target collection");

        Intent i = XoneBaseActivity.getTargetEditView(dataCollection);
        i.putExtra("contentName", this.vContentReciclerView.getContentsName());
        i.putExtra("parentID", parentActivity.getActivityID());
        i.putExtra("saveandquit", true);
        i.putExtra("maskedit", this.vContentReciclerView.getMaskEdit());
        
        // A string id is sent as ID; any other id must be an Integer index and is sent as index.
        if (dataId instanceof String)
            i.putExtra("ID", (String) dataId);
        else
            i.putExtra("index", (Integer) dataId);
        
        parentActivity.startActivityForResult(i, Utils.ACTIVITY_EDIT_ITEM);
    }

    public void doLongPressItemSelectedAction(SimpleAdapter adapter,
                                              int nWhich,
                                              int nPosition) throws Exception {

        // The chosen entry's map holds the mask put there by createLongPressItem.
        Map<?, ?> m = (Map<?, ?>) adapter.getItem(nWhich);
        int nMode = (Integer) m.get("mask");
        // The row's id, chosen as onBindViewHolder chooses it
        IListItem listItem = this.lstItems.get(nPosition);
        Object dataId = StringUtils.IsEmptyString(listItem.getsID()) ? listItem.getIndex() : listItem.getsID();
        // 512 is the 0x200 view entry. Like 2, it opens the edit screen. Delete takes the row's
        // object out of the contents, then its row. Masks that do not match any case do nothing.
        switch (nMode) {
            case Utils.MENU_MASK_VIEW:
                editItem(dataId);
                break;
            case Utils.MENU_MASK_EDIT:
                editItem(dataId);
                break;
            case Utils.MENU_MASK_DELETE:
                // The object is deleted by string id or removed by index, matching how the row id
                // was chosen, and only then is the row removed from the list.
                IXoneCollection dataColl = this.vContentReciclerView.getDataObject().Contents(this.vContentReciclerView.getContentsName());
                if (dataId instanceof String)
                    dataColl.DeleteItem((String) dataId);
                else
                    dataColl.RemoveItem((Integer) dataId);
                removeItem(nPosition);
                break;
        }
    }
    
    /**
     * Lowers each numeric cached id by one from nPosition to the end; string ids are left alone.
     * For example, with rows whose ids are 3, 4 and 5 from position 3, fixObjectIds(3) turns them
     * into 2, 3 and 4.
     */
    public void fixObjectIds(final int nPosition) {

        for (int nIndex = nPosition; nIndex < this.lstItems.size(); nIndex++) {
            IListItem listItem = this.lstItems.get(nIndex);
            if (listItem instanceof ListItemCachedV3) {
                ListItemCachedV3 ListItemCached = (ListItemCachedV3) listItem;
                Object dataId = ListItemCached.getID();
                if (dataId instanceof Number)
                    ListItemCached.setID(((Number) dataId).intValue() - 1);
            }
        }
    }

    @Override
    public void onItemDismiss(int nPosition) {
        
        // Called by the reorder helper; only the row is removed here and the collection is not
        // touched.
        this.lstItems.remove(nPosition);
        notifyItemRemoved(nPosition);
    }

    @Override
    public boolean onItemMove(int nSrcPosition,
                              int nDstPosition) {
        
        // The two rows trade places and RecyclerView is told of the move, which suits the
        // step-by-step moves of a drag.
        Collections.swap(this.lstItems, nSrcPosition, nDstPosition);
        notifyItemMoved(nSrcPosition, nDstPosition);
        return true;
    }

    @Override
    public long getItemId(int nPosition) {

        // The id is just the position, so it changes whenever rows move or are removed.
        return nPosition;
    }

    /**
     * Dialog click handler that deletes the held row's object from the contents and then removes
     * the row. The adapter and list view are held weakly, so if either has been collected the
     * click does nothing.
     */
    public static class OnRemoveListener implements DialogInterface.OnClickListener {

        private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
        private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
        private final XOneRecyclerViewHolder holder;

        public OnRemoveListener(XOneContentRecyclerView vIn,
                                XOneRecyclerListAdapter adapterIn,
                                XOneRecyclerViewHolder holder) {

            weakReferenceRecycler = new WeakReference<>(vIn);
            weakReferenceAdapter = new WeakReference<>(adapterIn);
            this.holder = holder;
        }

        @Override
        public void onClick(DialogInterface dialogInterface,
                            int i) {

            XOneContentRecyclerView vContentRecycler = weakReferenceRecycler.get();
            XOneRecyclerListAdapter adapter = weakReferenceAdapter.get();
            if (vContentRecycler == null || adapter == null)
                return;
            
            try {
                // A null holder id skips the data deletion but still removes the row.
                final Object dataId = this.holder.getDataObjectId();
                if (dataId != null) {
                    IXoneCollection dataColl = vContentRecycler.getDataObject().Contents(vContentRecycler.getContentsName());
                    if (dataId instanceof String)
                        dataColl.DeleteItem((String) dataId);
                    else
                        dataColl.RemoveItem(((Integer) dataId).intValue());
                }
                
                // The holder's current adapter position is used, since the row may have moved
                // since the dialog opened.
                adapter.removeItem(this.holder.getAdapterPosition());
                dialogInterface.dismiss();
                
            } catch (final Exception ex) {
                vContentRecycler.handleError(ex);
            }
        }
    }

    /**
     * Dialog click handler that redraws the held row at its current position and closes the
     * dialog, with the same weak-reference guard as OnRemoveListener.
     */
    public static class OnDismissListener implements DialogInterface.OnClickListener {
        
        private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
        private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
        private final XOneRecyclerViewHolder holder;

        public OnDismissListener(XOneContentRecyclerView vIn,
                                 XOneRecyclerListAdapter adapterIn,
                                 XOneRecyclerViewHolder holder) {
            
            weakReferenceRecycler = new WeakReference<>(vIn);
            weakReferenceAdapter = new WeakReference<>(adapterIn);
            this.holder = holder;
        }

        @Override
        public void onClick(DialogInterface dialogInterface,
                            int nWhich) {
            
            XOneContentRecyclerView vContentRecycler = weakReferenceRecycler.get();
            XOneRecyclerListAdapter adapter = weakReferenceAdapter.get();
            if (vContentRecycler == null || adapter == null)
                return;
            
            try {
                adapter.notifyItemChanged(holder.getAdapterPosition());
                dialogInterface.dismiss();
                
            } catch (final Exception ex) {
                vContentRecycler.handleError(ex);
            }
        }
    }

    /**
     * Handles a choice in the long-press dialog by passing the dialog's own SimpleAdapter, the
     * chosen index and the holder's current position to doLongPressItemSelectedAction.
     */
    public static class OnLongPressItemClickOk implements DialogInterface.OnClickListener {
        
        private final WeakReference<XOneContentRecyclerView> weakReferenceRecycler;
        private final WeakReference<XOneRecyclerListAdapter> weakReferenceAdapter;
        private final XOneRecyclerViewHolder holder;

        public OnLongPressItemClickOk(XOneContentRecyclerView vIn,
                                      XOneRecyclerListAdapter adapterIn,
                                      XOneRecyclerViewHolder holder) {
            
            weakReferenceRecycler = new WeakReference<>(vIn);
            weakReferenceAdapter = new WeakReference<>(adapterIn);
            this.holder = holder;
        }

        @Override
        public void onClick(DialogInterface di,
                            int nWhich) {
            
            XOneContentRecyclerView vContentRecycler = weakReferenceRecycler.get();
            XOneRecyclerListAdapter adapter = weakReferenceAdapter.get();
            if (vContentRecycler == null || adapter == null)
                return;
            
            try {
                // The list adapter of the dialog is the SimpleAdapter set up in
                // showLongPressDialog, so the cast holds for dialogs built there.
                adapter.doLongPressItemSelectedAction((SimpleAdapter) ((AlertDialog) di).getListView().getAdapter(), nWhich, this.holder.getAdapterPosition());
                
                di.dismiss();
                
            } catch (final Exception ex) {
                vContentRecycler.handleError(ex);
            }
        }
    }

    /**
     * Closes the long-press dialog when it is cancelled, without any action.
     */
    public static class OnLongPressItemClickCancel implements DialogInterface.OnCancelListener {
        
        @Override
        public void onCancel(DialogInterface di) {
            
            di.dismiss();
        }
    }
}
