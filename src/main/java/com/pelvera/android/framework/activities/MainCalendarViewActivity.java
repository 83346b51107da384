/*
 * Draws a Monday-first month grid for one collection and fills it from a background load. onCreate
 * resolves the collection and picks the date and title properties. loadRecords redraws the grid at
 * once and starts LoadCalendarAsyncTask, which groups the objects by getDayKey into a map that
 * onRecordsLoaded copies into mapDays before drawing again. calMonth stays on day 1 of the shown
 * month, since onCreate sets it there and moveMonth only adds whole months. Tab, focus and scroll
 * hooks do nothing here, while Refresh, refreshValueInternal and a return from the edit screen all
 * reload the collection.
 */
package com.pelvera.android.framework.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import xone.utils.StringUtils;

/**
 * Month view of a collection (viewmode="calendar"): each object is shown in the cell of the day of
 * its date property, the first property of type D or DT. A row shows its first list-visible text
 * property. Tapping a row opens its edit screen; the month is read again on return.
 */
public class MainCalendarViewActivity extends XoneBaseActivity {

    /**
     * Shared key format for mapDays and the day cell tags; Locale.US keeps the digits fixed
     * whatever the device language.
     */
    private static final String DAY_KEY_FORMAT = "yyyy-MM-dd";

    private final Calendar calMonth = Calendar.getInstance();
    /**
     * Day key to that day's objects, in collection order; replaced as a whole on each completed
     * load.
     */
    private final HashMap<String, List<IXoneObject>> mapDays = new HashMap<>();
    private String sDateProp;
    private String sTitleProp;
    private LinearLayout vGrid;
    private TextView vMonthTitle;
    /**
     * The load in flight, kept so a newer load or onDestroy can cancel it.
     */
    private LoadCalendarAsyncTask loadTask;
    private boolean bIsPaused;
    private boolean bIsRefreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final IXoneApp appData = xoneApp.getAppData();
            final String sCollName = getIntent().getStringExtra("collname");
            // Each precondition failure is thrown and caught below, so handleError shows it and
            // the grid is never drawn.
            if (appData == null)
                throw new IllegalStateException("Application is not loaded");
            if (TextUtils.isEmpty(sCollName))
                throw new IllegalArgumentException("No collection name given");
            dataCollection = appData.GetCollection(sCollName);
            if (dataCollection == null)
                throw new NullPointerException("Collection " + sCollName + " doesn't exist");

            // Set only after the collection is found; while vGrid is null, Refresh and
            // onActivityResult do nothing.
            setContentView(R.layout.calendar_view);
            final String sTitle = dataCollection.CollPropertyValue("title");
            setTitle(TextUtils.isEmpty(sTitle) ? sCollName : sTitle);
            vGrid = findViewById(R.id.calendar_grid);
            vMonthTitle = findViewById(R.id.calendar_month);
            findViewById(R.id.calendar_previous).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveMonth(-1);
                }
            });
            findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveMonth(1);
                }
            });

            findProps();
            if (TextUtils.isEmpty(sDateProp))
                throw new IllegalArgumentException("Collection " + sCollName + " has no date property for the calendar");

            // Pinned to day 1 so adding months never overflows from a day such as the 31st.
            calMonth.set(Calendar.DAY_OF_MONTH, 1);
            loadRecords();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The date property is the first property of type D or DT of the layout; the title property the
     * first list-visible text property, else the date.
     */
    private void findProps() throws Exception {
        final XoneViewLayoutV2 viewLayout = dataCollection.getViewLayout();
        if (viewLayout == null)
            return;
        // Waits for the layout to be ready before reading its tree, so this blocks the calling
        // thread.
        viewLayout.waitUntilReady();
        final XoneDataLayout rootLayout = viewLayout.getRootLayout();
        final ArrayList<String> lstAll = new ArrayList<>();
        final ArrayList<String> lstList = new ArrayList<>();
        addLeafNames(rootLayout, lstAll);
        // The list-visible clone gives the candidates for the title; the full layout gives those
        // for the date.
        addLeafNames(rootLayout.clone(Utils.MASK_LIST_VISIBLE), lstList);

        for (String sProp : lstAll) {
            final String sType = dataCollection.PropType(sProp);
            // Any type starting with D qualifies, which covers D and DT; the first one in layout
            // order wins.
            if (sType != null && sType.startsWith("D")) {
                sDateProp = sProp;
                break;
            }
        }
        for (String sProp : lstList) {
            final String sType = dataCollection.PropType(sProp);
            // An empty type counts as text; TL is excluded from the T types.
            if (TextUtils.isEmpty(sType) || (sType.startsWith("T") && !sType.equals("TL"))) {
                sTitleProp = sProp;
                break;
            }
        }
        // With no text property in the list, the rows show the date value.
        if (sTitleProp == null)
            sTitleProp = sDateProp;
    }

    private static void addLeafNames(XoneDataLayout layout, List<String> lstNames) {
        for (String sKey : layout.getOrderedKeys()) {
            final XoneDataLayout child = layout.get(sKey);
            // Containers such as groups and frames are walked recursively, so names come out in
            // layout order; leaves without property data are skipped.
            if (child.isContainer())
                addLeafNames(child, lstNames);
            else if (child.getPropData() != null)
                lstNames.add(child.getPropData().getPropName());
        }
    }

    private void moveMonth(int nMonths) {
        calMonth.add(Calendar.MONTH, nMonths);
        loadRecords();
    }

    private void loadRecords() {
        // cancel(false) lets the running loop stop at its next isCancelled check, and a cancelled
        // AsyncTask does not call onPostExecute, so an older load never overwrites a newer one.
        if (loadTask != null)
            loadTask.cancel(false);
        // Draws at once with the days already loaded, before the new load completes.
        showMonth();
        loadTask = new LoadCalendarAsyncTask(this, dataCollection, sDateProp);
        loadTask.execute();
    }

    /**
     * Day of an object's date value, "" when it has none. A text value is read as yyyy-MM-dd
     * (a time may follow) or in the device's date format.
     */
    static String getDayKey(Object value) throws Exception {
        Date date = null;
        if (value instanceof Date) {
            date = (Date) value;
        } else if (value instanceof Calendar) {
            date = ((Calendar) value).getTime();
        } else {
            // A text value of at least 10 characters is first tried as yyyy-MM-dd on its first 10
            // characters, so "yyyy-MM-dd HH:mm" text keeps only the day; strict parsing rejects
            // other shapes.
            final String sValue = StringUtils.SafeToString(value).trim();
            if (sValue.length() >= 10) {
                try {
                    final SimpleDateFormat format = new SimpleDateFormat(DAY_KEY_FORMAT, Locale.US);
                    format.setLenient(false);
                    date = format.parse(sValue.substring(0, 10));
                } catch (ParseException e) {
                    // Not yyyy-MM-dd, read below in the device's date format.
                }
            }
            // Empty text skips this step and gives "".
            if (date == null && sValue.length() > 0) {
                final Calendar cal = Utils.getCalendarFromLocale(xoneApp.get(), sValue);
                if (cal != null)
                    date = cal.getTime();
            }
        }
        if (date == null)
            return "";
        // Every form is written back as yyyy-MM-dd, so it matches the cell tags built in
        // showMonth.
        return new SimpleDateFormat(DAY_KEY_FORMAT, Locale.US).format(date);
    }

    private void onRecordsLoaded(HashMap<String, List<IXoneObject>> mapLoaded) {
        // Copied into the activity's own map so the task's map is not shared with the views.
        mapDays.clear();
        mapDays.putAll(mapLoaded);
        showMonth();
    }

    /**
     * Draws the month: a row of weeks per line, Monday first, each day cell tagged with its
     * yyyy-MM-dd key and holding one text per object of that day.
     */
    private void showMonth() {
        final SimpleDateFormat formatKey = new SimpleDateFormat(DAY_KEY_FORMAT, Locale.US);
        // The month title uses the device locale, unlike the fixed-locale day keys.
        vMonthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(calMonth.getTime()));
        vGrid.removeAllViews();

        final Calendar calDay = (Calendar) calMonth.clone();
        calDay.set(Calendar.DAY_OF_MONTH, 1);
        // Back to the Monday of the first week.
        final int nOffset = (calDay.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calDay.add(Calendar.DAY_OF_MONTH, -nOffset);
        final int nMonth = calMonth.get(Calendar.MONTH);

        // The check runs after each whole week: the first week always holds day 1, so the second
        // starts inside the month, and drawing stops when a week ends in the next month.
        do {
            final LinearLayout vWeek = new LinearLayout(this);
            vWeek.setOrientation(LinearLayout.HORIZONTAL);
            for (int nDay = 0; nDay < 7; nDay++) {
                final String sKey = formatKey.format(calDay.getTime());
                final boolean bInMonth = calDay.get(Calendar.MONTH) == nMonth;
                vWeek.addView(createDayCell(sKey, calDay.get(Calendar.DAY_OF_MONTH), bInMonth),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                calDay.add(Calendar.DAY_OF_MONTH, 1);
            }
            vGrid.addView(vWeek, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } while (calDay.get(Calendar.MONTH) == nMonth);
    }

    private View createDayCell(String sKey, int nDayOfMonth, boolean bInMonth) {
        final LinearLayout vCell = new LinearLayout(this);
        vCell.setOrientation(LinearLayout.VERTICAL);
        vCell.setTag(sKey);
        vCell.setPadding(2, 2, 2, 2);
        // Days of the neighbouring months are drawn grey.
        vCell.setBackgroundColor(bInMonth ? Color.parseColor(UtilsColors.CALENDAR_CELL_BGCOLOR) : Color.LTGRAY);
        final TextView vDay = new TextView(this);
        vDay.setText(String.valueOf(nDayOfMonth));
        vDay.setTypeface(Typeface.DEFAULT_BOLD);
        vCell.addView(vDay);

        final List<IXoneObject> lstObjects = mapDays.get(sKey);
        // Days outside the shown month show only their number, even when objects fall on them.
        if (lstObjects == null || !bInMonth)
            return vCell;
        for (final IXoneObject dataObject : lstObjects) {
            final TextView vRow = new TextView(this);
            // Each row captures its own object, so a tap opens that object.
            vRow.setText(dataObject.GetRawStringField(sTitleProp));
            vRow.setSingleLine(true);
            vRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditView(dataObject);
                }
            });
            vCell.addView(vRow);
        }
        return vCell;
    }

    private void openEditView(IXoneObject dataObject) {
        try {
            final Intent intent = getTargetEditView(dataCollection);
            intent.putExtra("collname", dataCollection.getName());
            intent.putExtra("saveandquit", true);
            intent.putExtra("mask", getIntent().getIntExtra("mask", 0));
            // Locked because the load task clears and reloads the collection under the same lock,
            // and the index must match the collection the edit screen reads.
            synchronized (dataCollection) {
                // EditViewHyper opens the object at this index; saveandquit makes its back button
                // save.
                intent.putExtra("index", dataCollection.ObjectIndex(dataObject));
            }
            startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after any result, saved or cancelled, since the edit screen may have changed the
        // collection.
        if (requestCode == Utils.ACTIVITY_EDIT_ITEM && vGrid != null)
            loadRecords();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bIsPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        bIsPaused = false;
    }

    @Override
    protected void onDestroy() {
        // The task holds only a weak reference, and this cancel also stops its loop early.
        if (loadTask != null)
            loadTask.cancel(false);
        super.onDestroy();
    }

    /**
     * Loads the whole collection and groups its objects by the day of their date property, keeping
     * the collection's order within a day.
     */
    private static class LoadCalendarAsyncTask extends AsyncTask<Void, Void, Exception> {
        private final WeakReference<MainCalendarViewActivity> weakReferenceActivity;
        private final IXoneCollection dataCollection;
        private final String sDateProp;
        private final HashMap<String, List<IXoneObject>> mapLoaded = new HashMap<>();

        LoadCalendarAsyncTask(MainCalendarViewActivity activity, IXoneCollection dataCollection, String sDateProp) {
            this.weakReferenceActivity = new WeakReference<>(activity);
            this.dataCollection = dataCollection;
            this.sDateProp = sDateProp;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                // The whole collection is read, not only the shown month, so switching months
                // reuses the same map until the next load.
                synchronized (dataCollection) {
                    dataCollection.Clear();
                    dataCollection.LoadAll();
                    final long nCount = dataCollection.getCount();
                    // Objects whose date gives no day key are left out; a cancel stops the loop,
                    // and onPostExecute is then not called.
                    for (int i = 0; i < nCount && !isCancelled(); i++) {
                        final IXoneObject dataObject = dataCollection.get(i);
                        final String sKey = getDayKey(dataObject.get(sDateProp));
                        if (TextUtils.isEmpty(sKey))
                            continue;
                        List<IXoneObject> lstDay = mapLoaded.get(sKey);
                        if (lstDay == null) {
                            lstDay = new ArrayList<>();
                            mapLoaded.put(sKey, lstDay);
                        }
                        lstDay.add(dataObject);
                    }
                }
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            final MainCalendarViewActivity activity = weakReferenceActivity.get();
            // A result arriving after the screen is destroyed is dropped.
            if (activity == null || activity.isDestroyedCompat())
                return;
            if (e != null)
                activity.handleError(e);
            else
                activity.onRecordsLoaded(mapLoaded);
        }
    }

    // ---- IXoneActivity / XoneBaseActivity ----

    @Override
    public void Refresh(HashSet<String> hsFormulasFields) {
        Refresh(false, hsFormulasFields);
    }

    @Override
    public void Refresh(boolean bForceRefresh, HashSet<String> hsFormulasFields) {
        // Nothing happens before the grid exists; the field sets are ignored and the whole
        // collection is reloaded.
        if (vGrid == null)
            return;
        if (Utils.isUiThread()) {
            loadRecords();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadRecords();
                }
            });
        }
    }

    @Override
    public void HandleErrors(int nErrorCode, CharSequence sOrigin, CharSequence sException) {
        // Only the message text is shown; the code and origin are not used.
        handleError(sException);
    }

    @Override
    public boolean isPaused() {
        return bIsPaused;
    }

    @Override
    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public int relayout() {
        // Redraws from mapDays without reloading; always returns 0.
        showMonth();
        return 0;
    }

    @Override
    public void startReplicator() {
        Utils.startReplicator(getApplicationContext(), "MainCalendarViewActivity", null, null);
    }

    @Override
    public boolean setControlFocus(String sName) {
        return false;
    }

    @Override
    public void refreshValueInternal(LinkedHashSet<String> vChilds) throws Exception {
        // Any changed property triggers a full reload.
        Refresh(true, vChilds);
    }

    @Override
    public void setScrollSeleted(int nFirst, int nSecond) {
    }

    @Override
    public void ShowTabById(String sIdTab, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration) throws Exception {
    }

    @Override
    public void showTabContent(boolean keep, String sInTransition, int nInTransitionDuration, String sOutTransition, int nOutTransitionDuration) throws Exception {
    }

    @Override
    public void setRefreshChildren(boolean bRefreshChildren) {
    }

    @Override
    public void setIsRefreshing(boolean bIsRefreshing) {
        this.bIsRefreshing = bIsRefreshing;
    }

    @Override
    public boolean isRefreshing() {
        return bIsRefreshing;
    }

    @Override
    public void finishEditViewActivity(int nResult) {
        // Unlike the edit screen, this finishes on the calling thread.
        setResult(nResult);
        finish();
    }

    @Override
    public void finishEditViewActivity() {
        finish();
    }

    @Override
    public int getFixedGroupsWidth() {
        return 0;
    }

    @Override
    public int getFixedGroupsHeight() {
        return 0;
    }

    @Override
    public void editCustomObject(IXoneObject dataObject) {
        // Opens the edit screen at the object's index in this collection.
        openEditView(dataObject);
    }

    @Override
    public void editCustomObject(IXoneObject dataObject, int nCollectionNumber) {
        // The collection number is not used.
        editCustomObject(dataObject);
    }
}
