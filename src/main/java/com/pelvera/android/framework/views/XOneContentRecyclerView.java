/*
 * Shows each object of a property's contents collection as one row of a RecyclerView. createView
 * finds the contents (the property's "contents" attribute, or else the property name), clones the
 * contents' layout for its content-visible fields, and builds the adapter. loadRows then starts a
 * background task that loads the whole collection and posts one cached row per object to the UI
 * thread. Refresh repeats that load against the new object and keeps the contents name, layout and
 * adapter made at creation. Row clicks, long presses and swipes come back through the callback,
 * executeRowNode and removeItem, which find the row's object by its string id or integer index.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.hypermedia.EditInRowEvents;
import com.pelvera.android.framework.recyclerview.SwipeToDismissHelperCallback;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.properties.PropData;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Container of a type="Z" property: shows the objects of the property's contents collection, one
 * ContentFramePage per object laid out with the contents' own layout (content-visible fields).
 * All objects are loaded into the contents collection, so a row is found again by its id or index.
 * Tapping a row runs the contents' "selecteditem" node, or else opens the row's edit screen.
 */
public class XOneContentRecyclerView extends RecyclerView implements IXoneView, ICollectionListView, IEditBaseContent {

    /**
     * Made once in createView and kept across Refresh; each load task clears it before refilling
     * it, so its rows follow the most recent load.
     */
    XOneRecyclerListAdapter listAdapter;
    private IXoneAndroidApp app;
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    private XoneDataLayout contentLayout;
    private IXoneCollection dataContents;
    private IXoneCSSBaseObject cssItem;
    private String sProp;
    private String sContentsName;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nZoomX;
    private int nZoomY;
    private boolean bIsCreated;
    private boolean bIsDisabled;
    private boolean bExternalEnabled = true;
    /**
     * -1 means no row is selected; a row click, setSelectedView and findPosition set it, and
     * getSelectedObject and refreshCurrentItem read it.
     */
    private int nSelectedPosition = -1;
    /**
     * Load progress exposed through the ICollectionListView getters and setters; volatile, so a
     * read on any thread sees the last write.
     */
    private volatile int nLastIndexObjectView;
    private volatile boolean bRecordsEof;
    private volatile boolean bIsListViewRefreshing;
    /**
     * The latest load: loadRows cancels it before starting a new one, and onCancelled compares
     * itself with it before touching the refreshing flag.
     */
    private LoadContentsAsyncTask loadTask;
    /**
     * Built on the first row event by getEditInRowEvents, because it needs the activity and its
     * handler.
     */
    private EditInRowEvents editInRowEvents;

    public XOneContentRecyclerView(Context context) {
        super(context);
    }

    /**
     * How the rows are laid out; a plain vertical list here.
     */
    protected LayoutManager createLayoutManager(Context context) {
        // Subclasses override this to lay the same rows out another way, for example horizontally.
        return new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    }

    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
                           XoneDataLayout dataLayout, Boolean bFloating, Boolean bIsSeparator, Boolean bIsHidden,
                           Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> frameBitmaps,
                           int nZoomX, int nZoomY) throws Exception {
        // setData runs first because it sets sProp from the layout, and every attribute read below
        // uses sProp.
        setData(app, vParent, dataObject, dataLayout, bIsDisabled, css, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        // A property "LINES" with no "contents" attribute uses the contents named "LINES".
        sContentsName = dataObject.FieldPropertyValue(sProp, "contents");
        if (TextUtils.isEmpty(sContentsName))
            sContentsName = sProp;
        dataContents = SafeContents(dataObject, sContentsName);
        // Throwing here leaves bIsCreated false, so a later Refresh calls createView again instead
        // of reloading.
        if (dataContents == null)
            throw new NullPointerException("Cannot obtain contents " + sContentsName + " of property " + sProp);
        // The row layout is computed only here; Refresh reuses it, as it does the adapter.
        contentLayout = getContentLayout(dataContents);

        // The view's tag is the property name, the same kind of String tag that setSelectedView
        // takes as the selected property.
        setTag(sProp);
        setLayoutManager(createLayoutManager(context));
        // "editinrow" defaults to false and is handed to the adapter.
        final boolean bEditInRow = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "editinrow"), false);
        listAdapter = new XOneRecyclerListAdapter(context, dataContents, contentLayout, this, bEditInRow, -1,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY, 0, false,
                dataObject.FieldPropertyValue(sProp, "item-added-animation"));
        setAdapter(listAdapter);

        // Swiping is attached only when the allow-swipe attribute parses as true, and it works in
        // both horizontal directions (START and END).
        if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, Utils.PROP_ATTR_ALLOW_SWIPE), false))
            new ItemTouchHelper(new SwipeToDismissHelperCallback(this, 0, ItemTouchHelper.START | ItemTouchHelper.END)).attachToRecyclerView(this);

        // A null bIsHidden counts as visible.
        setVisibility(bIsHidden != null && bIsHidden ? View.GONE : View.VISIBLE);
        // The load runs in the background, so createView returns and marks itself created before
        // any row has arrived.
        loadRows();
        bIsCreated = true;
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject,
                        XoneDataLayout dataLayout, Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth,
                        int nParentHeight, int nScreenWidth, int nScreenHeight, int nCellIndex, List<FrameBitmapData> frameBitmaps,
                        int nZoomX, int nZoomY) throws Exception {
        // A Refresh before creation builds the view, with floating, separator and hidden all
        // false.
        if (!bIsCreated) {
            createView(context, app, vParent, dataObject, dataLayout, false, false, false, bIsDisabled, css,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCellIndex, frameBitmaps, nZoomX, nZoomY);
            return;
        }
        setData(app, vParent, dataObject, dataLayout, bIsDisabled, css, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        // The contents are looked up again under the name chosen at creation, since the data
        // object may have changed.
        dataContents = SafeContents(dataObject, sContentsName);
        loadRows();
    }

    private void setData(IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout,
                         Boolean bIsDisabled, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
                         int nScreenWidth, int nScreenHeight, int nZoomX, int nZoomY) {
        this.app = app;
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bIsDisabled = bIsDisabled != null && bIsDisabled;
        this.cssItem = css;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // sProp is taken again from the layout on every call, so createView and Refresh always
        // read the current property name.
        this.sProp = dataLayout.getPropData().getPropName();
    }

    /**
     * The layout of one row: the contents' layout with its content-visible fields.
     */
    private static XoneDataLayout getContentLayout(IXoneCollection dataContents) throws Exception {
        final XoneViewLayoutV2 viewLayout = dataContents.getViewLayout();
        if (viewLayout == null)
            throw new NullPointerException("Contents " + dataContents.getName() + " has no layout");
        // The layout must be ready before it is cloned, so this waits for it.
        viewLayout.waitUntilReady();
        // The clone keeps only the fields matching MASK_CONTENT_VISIBLE, and the contents' own
        // layout is left unchanged.
        return viewLayout.getRootLayout().clone(Utils.MASK_CONTENT_VISIBLE);
    }

    /**
     * Returns null when the object is null, the name is empty, or Contents throws; in the last
     * case the stack trace is printed.
     */
    public static IXoneCollection SafeContents(IXoneObject dataObject, String sContentsName) {
        if (dataObject == null || TextUtils.isEmpty(sContentsName))
            return null;
        try {
            return dataObject.Contents(sContentsName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads every object of the contents again and shows them from the first row.
     */
    private void loadRows() {
        // cancel(false) does not interrupt the old task; the task stops at its next isCancelled
        // check, and rows it has already posted are dropped on the UI thread.
        if (loadTask != null)
            loadTask.cancel(false);
        // The task holds the collection, layout and adapter current at this moment, so a later
        // change to dataContents does not affect a load already running.
        loadTask = new LoadContentsAsyncTask(this, dataContents, contentLayout, listAdapter);
        loadTask.execute();
    }

    /**
     * Loads the whole contents collection and hands the adapter one cached row per object.
     */
    private static class LoadContentsAsyncTask extends AsyncTask<Void, Void, Exception> {
        /**
         * A weak reference does not keep a destroyed view alive; once the reference is cleared,
         * the callbacks leave the view alone.
         */
        private final WeakReference<XOneContentRecyclerView> weakReferenceView;
        private final IXoneCollection dataContents;
        private final XoneDataLayout contentLayout;
        private final XOneRecyclerListAdapter listAdapter;
        /**
         * Counts rows posted to the UI thread; onPostExecute stores it as the last index shown.
         */
        private int nLoaded;

        LoadContentsAsyncTask(XOneContentRecyclerView view, IXoneCollection dataContents, XoneDataLayout contentLayout, XOneRecyclerListAdapter listAdapter) {
            this.weakReferenceView = new WeakReference<>(view);
            this.dataContents = dataContents;
            this.contentLayout = contentLayout;
            this.listAdapter = listAdapter;
        }

        @Override
        protected void onPreExecute() {
            final XOneContentRecyclerView view = weakReferenceView.get();
            if (view != null)
                view.bIsListViewRefreshing = true;
            // This runs on the UI thread before doInBackground, so the rows of an earlier load are
            // gone before any new row is posted.
            listAdapter.clear();
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // Holding the collection's lock keeps LoadAll and the reads below from
                // interleaving with other code that locks the same collection.
                synchronized (dataContents) {
                    // A collection already full is not read again.
                    if (!dataContents.getFull())
                        dataContents.LoadAll();
                    // One holder supplies the list and frame CSS that every row of this load
                    // shares.
                    final ListDataHolderV3 dataHolder = new ListDataHolderV3(dataContents, contentLayout, 2, false);
                    // The count is read after the load; with 3 objects, rows 0, 1 and 2 are posted
                    // in order.
                    final long nCount = dataContents.getCount();
                    // Each row is handed to the UI thread, where a refresh cancels this task: a row of
                    // a cancelled load is dropped there.
                    for (int i = 0; i < nCount && !isCancelled(); i++) {
                        final IListItem listItem = new ListItemCachedV3(dataHolder.getListPropCSS(), dataHolder.getListFrameCSS(), dataContents.get(i), contentLayout);
                        Utils.runOnUiThread(() -> {
                            if (!isCancelled())
                                listAdapter.addItem(listItem);
                        });
                        nLoaded++;
                    }
                }
                // A null result means success; onPostExecute checks for it.
                return null;
            } catch (Exception e) {
                // The exception is returned instead of thrown, so onPostExecute can report it on
                // the UI thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            final XOneContentRecyclerView view = weakReferenceView.get();
            if (view == null)
                return;
            // The flag is cleared before the error check, so a failed load does not leave the list
            // marked as refreshing.
            view.bIsListViewRefreshing = false;
            if (e != null) {
                view.handleError(e);
                return;
            }
            // With 12 objects posted, the last index becomes 12 and the end flag is set, because
            // the whole collection has been read.
            view.nLastIndexObjectView = nLoaded;
            view.bRecordsEof = true;
        }

        @Override
        protected void onCancelled() {
            final XOneContentRecyclerView view = weakReferenceView.get();
            // A load cancelled by a newer one leaves the flag to that one
            if (view != null && view.loadTask == this)
                view.bIsListViewRefreshing = false;
        }
    }

    // ---- members the adapter and the touch helpers call ----

    public IXoneObject getDataObject() {
        return dataObject;
    }

    protected IXoneCollection getContentsCollection() {
        return dataContents;
    }

    public String getContentsName() {
        return sContentsName;
    }

    public String getPropName() {
        return sProp;
    }

    /**
     * Walks the ContextWrapper chain to the first Activity, or returns the innermost context when
     * no Activity is in the chain.
     */
    public Context getParentActivity() {
        Context context = getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof android.app.Activity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return context;
    }

    /**
     * The contents' mask, or the property's own "mask" attribute when set.
     */
    public int getCollMask() {
        try {
            // The property's own "mask" wins; for example "3" gives 3 whatever mask the contents
            // have.
            final String sMask = dataObject.FieldPropertyValue(sProp, "mask");
            if (!TextUtils.isEmpty(sMask))
                return NumberUtils.SafeToInt(sMask);
            return NumberUtils.SafeToInt(dataContents.CollPropertyValue("mask"));
        } catch (Exception e) {
            // Any exception reading either mask gives 0, which isNotAllowingViewOrEdit treats as
            // no restriction.
            return 0;
        }
    }

    public int getMaskEdit() {
        try {
            // The property's "maskedit" is passed to the row's edit screen; 0 on error.
            return NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "maskedit"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Rows of a disabled content, or of one whose mask allows neither view nor edit, open nothing.
     */
    public boolean isNotAllowingViewOrEdit() {
        // bExternalEnabled is false after setExternalEnabled(false).
        if (bIsDisabled || !bExternalEnabled)
            return true;
        final int nMask = getCollMask();
        // A mask of 0 allows everything; a non-zero mask blocks opening rows only when it has
        // neither the edit bit nor the view bit.
        return nMask != 0 && (nMask & (Utils.MENU_MASK_EDIT | Utils.MENU_MASK_VIEW)) == 0;
    }

    public boolean hasOnReorderItemEvent() {
        return false;
    }

    public void executeOnReorderItem(XOneRecyclerViewHolder holder, int nFrom, int nTo) throws Exception {
    }

    /**
     * Runs the contents' "longpressitem" node on the row's object; false when there is none.
     */
    public boolean executeLongPressItem(int nPosition, Object dataId) throws Exception {
        // The position is not used; the row is found by its id.
        return executeRowNode(Utils.COLL_NODE_LONGPRESSITEM, dataId);
    }

    /**
     * Runs the contents' "ondismiss" node on the swiped row's object; false when there is none.
     */
    public boolean executeOnDismissItem(XOneRecyclerViewHolder holder) throws Exception {
        return executeRowNode(Utils.COLL_NODE_ONDISMISS, holder.getDataObjectId());
    }

    /**
     * Returns false when there are no contents, no such node, or no object for the id, and true
     * once the node has run; the node is checked first, so no row object is looked up when there
     * is nothing to run, and exceptions from the node reach the caller.
     */
    private boolean executeRowNode(String sNodeName, Object dataId) throws Exception {
        if (dataContents == null || dataContents.GetNode(sNodeName) == null)
            return false;
        final IXoneObject rowObject = EditInRowEvents.getXoneRowObject(dataObject, sContentsName, dataId);
        if (rowObject == null)
            return false;
        rowObject.ExecuteNode(sNodeName);
        return true;
    }

    /**
     * Removes the swiped row's object from the contents and its row from the list.
     */
    public void removeItem(XOneRecyclerViewHolder holder) throws Exception {
        // A String id deletes the object by id and an Integer id removes it by index; with a null
        // id only the list row is removed.
        final Object dataId = holder.getDataObjectId();
        if (dataId instanceof String)
            dataContents.DeleteItem((String) dataId);
        else if (dataId != null)
            dataContents.RemoveItem(((Integer) dataId).intValue());
        // The adapter row is removed after the object, at the holder's current adapter position.
        listAdapter.removeItem(holder.getAdapterPosition());
    }

    /**
     * Opens the edit screen of a row's object, as the adapter's long-press "edit" does.
     */
    void openRowEditView(Object dataId) {
        // Disabled content, or a mask allowing neither view nor edit, opens nothing.
        if (isNotAllowingViewOrEdit())
            return;
        final XoneBaseActivity parentActivity = (XoneBaseActivity) getParentActivity();
        // The activity records this view and property as selected, which getSelectedProperty reads
        // back.
        parentActivity.setSelectedView(this);
        parentActivity.setPropSelected(sProp);
        // The edit screen to start is chosen from the contents collection.
        final Intent intent = XoneBaseActivity.getTargetEditView(dataContents);
        intent.putExtra("collname", dataContents.getName());
        intent.putExtra("contentName", sContentsName);
        intent.putExtra("parentID", parentActivity.getActivityID());
        intent.putExtra("saveandquit", true);
        intent.putExtra("maskedit", getMaskEdit());
        // The two id kinds match removeItem: a String id is sent as "ID", and an Integer index as
        // "index".
        if (dataId instanceof String)
            intent.putExtra("ID", (String) dataId);
        else
            intent.putExtra("index", (Integer) dataId);
        // The edit screen's result comes back to the activity under ACTIVITY_EDIT_ITEM.
        parentActivity.startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
    }

    /**
     * Click on a row: commits the field being edited, then runs the contents' "selecteditem" node
     * on the row's object, or opens the row's edit screen when there is no such node.
     */
    public static class OnItemClickedTaskCallback extends UpdateFieldAsyncTask.Callback {
        private final WeakReference<XOneContentRecyclerView> weakReferenceView;
        private final Object dataId;
        private final int nPosition;
        /**
         * Set in update and read in onSuccessfulUpdate to choose between the node and the edit
         * screen.
         */
        private boolean bNodeExecuted;

        public OnItemClickedTaskCallback(XOneContentRecyclerView view, Object dataId, int nPosition) {
            this.weakReferenceView = new WeakReference<>(view);
            this.dataId = dataId;
            this.nPosition = nPosition;
        }

        @Override
        public void update() throws Exception {
            final XOneContentRecyclerView view = weakReferenceView.get();
            if (view == null)
                return;
            final Context context = view.getParentActivity();
            // Commits the field being edited first; if that throws, update stops before the row is
            // selected or the node runs.
            if (context instanceof XoneBaseActivity)
                ((XoneBaseActivity) context).updateLastFocusedViewWithException();
            // The row becomes the selected one before its node runs, and it stays selected even if
            // the node throws.
            view.nSelectedPosition = nPosition;
            bNodeExecuted = view.executeRowNode(Utils.COLL_NODE_SELECTEDITEM, dataId);
        }

        @Override
        public void onSuccessfulUpdate() {
            final XOneContentRecyclerView view = weakReferenceView.get();
            // Nothing opens when the view is gone or the node has already handled the click.
            if (view == null || bNodeExecuted)
                return;
            view.openRowEditView(dataId);
        }

        @Override
        public void onError(Exception e) {
            final XOneContentRecyclerView view = weakReferenceView.get();
            // Errors go to the view's handler while it exists, and are otherwise only printed.
            if (view != null)
                view.handleError(e);
            else
                e.printStackTrace();
        }
    }

    // ---- IXoneView ----

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        bExternalEnabled = bEnabled;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return cssItem;
    }

    // ---- ICollectionListView ----

    @Override
    public String getFilter() {
        return null;
    }

    @Override
    public List<PropData> getListPropData() {
        return null;
    }

    @Override
    public int getLastIndexObjectView() {
        return nLastIndexObjectView;
    }

    @Override
    public void setLastIndexObjectView(int nValue) {
        nLastIndexObjectView = nValue;
    }

    @Override
    public boolean getRecordsEof() {
        return bRecordsEof;
    }

    @Override
    public void setRecordsEof(boolean bValue) {
        bRecordsEof = bValue;
    }

    /**
     * True from onPreExecute of a load until that load finishes, fails, or is cancelled while
     * still current.
     */
    @Override
    public boolean getIsListViewRefreshing() {
        return bIsListViewRefreshing;
    }

    @Override
    public void setIsListViewRefreshing(boolean bValue) {
        bIsListViewRefreshing = bValue;
    }

    /**
     * The whole contents is loaded at once, so there is never a next block.
     */
    @Override
    public void getMoreRecords() {
    }

    @Override
    public void refreshFooter(int nState) {
    }

    @Override
    public String getCellImgBK() {
        try {
            // The contents' "cell-imgbk" value; null when there are no contents or reading it
            // fails.
            return dataContents == null ? null : dataContents.CollPropertyValue("cell-imgbk");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void refreshItem(int nPosition) throws Exception {
        // Positions outside the adapter, including -1 for no selection, are ignored.
        if (listAdapter == null || nPosition < 0 || nPosition >= listAdapter.getItemCount())
            return;
        final IListItem item = listAdapter.getItem(nPosition);
        // Cached rows read their values again from their object before redrawing; other item kinds
        // are only redrawn.
        if (item instanceof ListItemCachedV3)
            ((ListItemCachedV3) item).refreshItemCache(item.getRealDataObject());
        listAdapter.notifyItemChanged(nPosition);
    }

    @Override
    public void refreshCurrentItem() throws Exception {
        // With nSelectedPosition at -1 this does nothing, because refreshItem's range check drops
        // it.
        refreshItem(nSelectedPosition);
    }

    @Override
    public void setSelectedView(View view, boolean bSelect) {
        final Context context = getParentActivity();
        if (context instanceof XoneBaseActivity) {
            ((XoneBaseActivity) context).setSelectedView(this);
            // The tapped view's String tag becomes the activity's selected property.
            if (view != null && view.getTag() instanceof String)
                ((XoneBaseActivity) context).setPropSelected((String) view.getTag());
        }
        if (view != null) {
            // The row id is read from the tapped view; findPosition gives -1 when no row matches,
            // which clears the selection.
            final Object dataId = EditInRowEvents.getRowId(view);
            nSelectedPosition = findPosition(dataId);
        }
    }

    private int findPosition(Object dataId) {
        for (int i = 0; i < listAdapter.getItemCount(); i++) {
            final IListItem item = listAdapter.getItem(i);
            // A row's id is its sID, or its Integer index when the sID is empty; for example sID
            // "" and index 4 match an Integer dataId of 4, while a String never equals an Integer.
            final Object itemId = TextUtils.isEmpty(item.getsID()) ? (Object) item.getIndex() : item.getsID();
            if (itemId.equals(dataId))
                return i;
        }
        return -1;
    }

    @Override
    public IXoneObject getSelectedObject() {
        // Null when nothing is selected or the selected position is past the adapter's current
        // end.
        if (listAdapter == null || nSelectedPosition < 0 || nSelectedPosition >= listAdapter.getItemCount())
            return null;
        return listAdapter.getItem(nSelectedPosition).getRealDataObject();
    }

    @Override
    public String getSelectedProperty() {
        final Context context = getParentActivity();
        return context instanceof XoneBaseActivity ? ((XoneBaseActivity) context).getPropSelected() : null;
    }

    @Override
    public void setCurrentViewDataValue(Object[] values, boolean bExecuteOnChange) {
        // The property comes from the activity's selected property, which a row tap records.
        setCurrentViewDataValue(getSelectedProperty(), values, bExecuteOnChange);
    }

    @Override
    public void setCurrentViewDataValue(String sPropName, Object[] values, boolean bExecuteOnChange) {
        final IXoneObject rowObject = getSelectedObject();
        final Context context = getParentActivity();
        // Nothing is written unless a row is selected, a property is named and the context is an
        // XoneBaseActivity.
        if (rowObject == null || TextUtils.isEmpty(sPropName) || !(context instanceof XoneBaseActivity))
            return;
        ((XoneBaseActivity) context).UpdateDataObjectValue(rowObject, sPropName, values, bExecuteOnChange);
        try {
            // Only the first value goes into the row cache, so for a date and time pair only the
            // date is cached; an empty array caches null.
            listAdapter.updateListItemCachedItemValue(rowObject.GetObjectIdString(), sPropName, values.length > 0 ? values[0] : null);
            refreshCurrentItem();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void setCurrentDateTimeValue(String sDate, String sTime, boolean bExecuteOnChange) {
        // The date and the time are packed in that order, so values[0] is the date.
        setCurrentViewDataValue(new Object[]{sDate, sTime}, bExecuteOnChange);
    }

    @Override
    public void handleError(Throwable e) {
        // Errors go to the activity when it is an IXoneActivity, and are otherwise only printed.
        final Context context = getParentActivity();
        if (context instanceof IXoneActivity)
            ((IXoneActivity) context).handleError(e);
        else
            e.printStackTrace();
    }

    // ---- IEditBaseContent: events of the controls inside the rows ----

    private EditInRowEvents getEditInRowEvents() {
        if (editInRowEvents == null) {
            // The context is cast to XoneBaseActivity, whose handler the events use.
            final XoneBaseActivity activity = (XoneBaseActivity) getParentActivity();
            editInRowEvents = new EditInRowEvents(activity, activity.getHandler());
        }
        return editInRowEvents;
    }

    @Override
    public void onClick(View v) {
        // Errors from row controls are passed to handleError instead of being thrown out of the
        // click listener.
        try {
            getEditInRowEvents().onClick(dataObject, this, sContentsName, v, getScrollX(), getScrollY());
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long clicks and touches on row controls unconsumed.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean bHasFocus) {
        try {
            getEditInRowEvents().onFocusChange(getContext(), dataObject, this, listAdapter, sContentsName, v, getScrollX(), getScrollY(), bHasFocus);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean bIsChecked) {
        // Unlike onClick and onFocusChange, exceptions here are not caught.
        getEditInRowEvents().onCheckedChanged(button, bIsChecked, this);
    }

    @Override
    public Handler getUiHandler() {
        // Null until createView or Refresh has stored the app.
        return app == null ? null : ((xoneApp) app).getCurrentHandler();
    }

    @Override
    public int getScreenWidth() {
        // Sizes are those passed to the last createView or Refresh.
        return nScreenWidth;
    }

    @Override
    public int getScreenHeight() {
        return nScreenHeight;
    }

    @Override
    public IXoneActivity getXoneActivity() {
        final Context context = getParentActivity();
        return context instanceof IXoneActivity ? (IXoneActivity) context : null;
    }

    @Override
    public void cleanAll() {
    }

    @Override
    public void cleanAll(boolean checkArea, boolean checkSubObject) {
    }

    @Override
    public void cleanWebViews(boolean checkSwipe) {
    }

    @Override
    public void cleanWebViews(boolean layoutContent, boolean checkSwipe) {
    }

    @Override
    public WebView getWebView() {
        return null;
    }

    @Override
    public CopyOnWriteArrayList<WebView> getWebViewVideoPlayers() {
        return null;
    }

    @Override
    public void goToOriginalUrl() {
    }

    @Override
    public void createView(Handler pHandler, String collName, XoneDataLayout dataLayout, IXoneObject dataObject, int posX, int posY, int sizeW, boolean fin, int maxLines, int formWidth) {
    }

    @Override
    public void refreshContentView(Context parent, XoneDataLayout dataLayout, int maxLines, int width, boolean refreshOnlyData, HashSet<String> onlyDataProps, int xPos, int yPos) {
    }

    @Override
    public void refreshContentView(Context parent, List<PropData> propDataList, IXoneObject xoneObject, int maxLines, int width, HashSet<String> changedProps, int xPos, int yPos) {
    }

    @Override
    public void addViewToContentList(View view) {
    }

    @Override
    public void animateFrame(Context parent, View v, IXoneObject bindedObject, String infoAnimate, boolean validate, int maxAnimations) {
    }

    @Override
    public void animateProperty(Context parent, View v, IXoneObject bindedObject, String itemTag, boolean fromEditFrame, int maxAnimations) {
    }

    @Override
    public void showFrameInFullScreen(Context parent, View v, String urlOrHTML) {
    }
}
