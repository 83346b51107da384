package com.pelvera.android.framework.activities;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.utils.LocalizationUtils;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements
        IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        Observer<DataObjectHolder> {

    private IXoneObject dataObject;
    private LoadingScreenDialog vLoadingScreen;
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(
            this);
    private final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(
            0);

    /*
     * Asigna un drawable como fondo de una vista, si la vista sigue existiendo
     */
    private static class SetBackgroundRunnable implements Runnable {
        /**
         * Held weakly, so a posted runnable does not keep a destroyed view alive. If the view has
         * been collected, run does nothing.
         */
        private final WeakReference<View> weakReferenceView;
        private final Drawable drawable;

        public SetBackgroundRunnable(View view, Drawable drawable) {
            weakReferenceView = new WeakReference<>(view);
            this.drawable = drawable;
        }

        @Override
        public void run() {
            View view = weakReferenceView.get();
            if (view == null)
                return;

            view.setBackgroundDrawable(drawable);
        }
    }

    private ArrayList<HashMap<String, Object>> getMapColData(
            IXoneObject dataObject, String sPropSelected)
            throws Exception {
        if (dataObject == null)
            throw new IllegalArgumentException("Empty data object");
        if (TextUtils.isEmpty(sPropSelected))
            throw new IllegalArgumentException("Empty field name for object "
                    + dataObject.toString());

        final String sLinkedToField = dataObject.FieldPropertyValue(
                sPropSelected, "linkedto");
        if (TextUtils.isEmpty(sLinkedToField))
            throw new IllegalArgumentException(
                    "Empty linkedto attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        // Inline values on the linked-to field are checked first, so a field with "mapcol-values"
        // needs no "linkedfield", "mapcol" or "mapfld".
        final String SValues = dataObject.FieldPropertyValue(
                sLinkedToField, "mapcol-values");
        if (!TextUtils.isEmpty(SValues))
            return getMapCollFromValues(SValues);

        final String sLinkedField = dataObject.FieldPropertyValue(sPropSelected, "linkedfield");
        if (TextUtils.isEmpty(sLinkedField))
            throw new IllegalArgumentException(
                    "Empty linkedfield attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        final String sMapCol = dataObject.FieldPropertyValue(
                sLinkedToField, "mapcol");
        if (TextUtils.isEmpty(sMapCol))
            throw new IllegalArgumentException(
                    "Empty mapcol attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        final String sMapFld = dataObject.FieldPropertyValue(
                sLinkedToField, "mapfld");
        if (TextUtils.isEmpty(sMapFld))
            throw new IllegalArgumentException(
                    "Empty mapfld attribute for field " + sPropSelected
                            + " in object " + dataObject.toString());

        final String sFilterFld = dataObject.FieldPropertyValue(
                sLinkedToField, "filter", false);

        final IXoneCollection collDestino = dataObject.getOwnerCollection()
                .getOwnerApp().GetCollection(sMapCol);
        if (collDestino == null)
            throw new NullPointerException("Cannot find collection " + sMapCol);

        // The filter is reset and the collection cleared only when the prepared filter differs
        // from the current one, so an unchanged filter keeps the records already loaded.
        if (!StringUtils.IsEmptyString(sFilterFld)) {
            String sCurrentFilter = dataObject.PrepareSqlString(sFilterFld);
            if (!StringUtils.StringsAreEqual(collDestino.getFilter(),
                    sCurrentFilter)) {
                collDestino.setFilter(dataObject.PrepareSqlString(sFilterFld));
                collDestino.Clear();
            }
        } else {
            // With no filter attribute the filter is set to null, but the collection is not
            // cleared.
            collDestino.setFilter(null);
        }

        final ArrayList<String> arrFields = new ArrayList<String>();
        // The list columns are the collection's props matching this "visible" value. When there
        // are none, or no list comes back, the linked field alone is used.
        final IXmlNodeList NodeListVisibleProps = collDestino.GetNodeList(
                "prop", "visible", "15");
        if (NodeListVisibleProps == null)
            arrFields.add(sLinkedField);
        else
            if (NodeListVisibleProps.count() == 0)
                arrFields.add(sLinkedField);
            else
                for (int i = 0; i < NodeListVisibleProps.count(); i++)
                    arrFields.add(NodeListVisibleProps.get(i).getAttrValue("name"));

        final ArrayList<HashMap<String, Object>> arrItems = new ArrayList<HashMap<String, Object>>();

        // Agregamos limpiador si hace falta
        if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(
                sPropSelected, "showinline-cleaner"), false)) {
            HashMap<String, Object> vMap = new HashMap<String, Object>();
            vMap.put("title", "");
            vMap.put("id", 0);
            arrItems.add(vMap);
        }

        final String sDefPropSeparator = dataObject.FieldPropertyValue(
                sPropSelected, "showinline-prop-separator");

        // Collections marked "loadall" are read in full. Otherwise browsing stops at
        // "records-limit", which defaults to 1000 when it is absent or not a number.
        if (StringUtils.ParseBoolValue(
                collDestino.CollPropertyValue("loadall"), false)) {
            getMapCollDataFromLoadAll(collDestino, arrFields, arrItems,
                    sDefPropSeparator, sMapFld);
        } else {
            getMapCollDataFromStartBrowse(collDestino, arrFields, arrItems,
                    sDefPropSeparator, sMapFld, NumberUtils.SafeToInt(
                            dataObject.FieldPropertyValue(sPropSelected,
                                    "records-limit"), 1000));
        }

        // Only the temporary field list and node list are cleared. The returned items are not
        // affected.
        arrFields.clear();
        if (NodeListVisibleProps != null)
            NodeListVisibleProps.clear();

        return arrItems;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        try {
            // The picker month is zero-based, and Calendar.set takes the same zero-based month.
            // For example, month 0 with day 15 is January 15.
            final View vViewSelected = getSelectedView();
            String sPropSelected = getPropSelected();

            if (vViewSelected != null) {
                Calendar cldDate = Calendar.getInstance();
                cldDate.set(year, month, day);
                StringBuilder sDate = new StringBuilder(Utils.toDeviceLocaleDate(this, cldDate));
                // The time text from the sibling time view is kept, so changing the date does not
                // lose an already chosen time.
                TextView vTmpTextTime = (TextView) ((ViewGroup) vViewSelected.getParent()).findViewById(R.id.edittimetext);
                StringBuilder sTime = new StringBuilder();
                if (vTmpTextTime != null)
                    sTime.append(vTmpTextTime.getText());

                // List cells take the value directly. Other views write the date and time pair
                // into the data object.
                if (vViewSelected instanceof ICollectionListView) {
                    ((ICollectionListView) vViewSelected).setCurrentViewDataValue(new String[]{sDate.toString(), sTime.toString()}, true);
                } else {

                    if (sPropSelected != null) {
                        setCurrentViewDataValue(getDataObject(), sPropSelected, new String[]{sDate.toString(), sTime.toString()}, false);
                    } else {
                        ErrorsJobs.ErrorMessage(handler, -1, "Propiedad no seteada", "No se ha encontrado valor para propSelected");
                    }

                    IXoneObject dataObject = getDataObject();

                    if (dataObject == null) {
                        throw new NullPointerException("Error in onDateSet(), data object is null");
                    } else {
                        String sOnChange = dataObject.FieldPropertyValue(sPropSelected, "onchange");
                        // The view text is only overwritten with the formatted date when the field
                        // has no "onchange" handler.
                        if (StringUtils.IsEmptyString(sOnChange)) {
                            // Si tenemos un onchange, no formateamos el valor a
                            // fecha
                            ((android.widget.TextView) vViewSelected).setText(sDate.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        try {
            final View vViewSelected = getSelectedView();
            String sPropSelected = getPropSelected();
            IXoneObject dataObject = getDataObject();

            if (vViewSelected == null)
                return;

            // The rounding step comes from "time-interval". It falls back to 1, meaning no
            // rounding, when the property or data object is missing or the value does not parse.
            final Point p = fixTimerInterval(hour, minute,
                    sPropSelected == null || dataObject == null ? 1 :
                            NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "time-interval"), 1));

            // Both parts are zero-padded to two digits. For example, hour 9 and minute 5 give
            // "09:05".
            StringBuilder sSelectedTime = new StringBuilder();
            sSelectedTime.append(Utils.ceroLeftPaddingString(
                    String.valueOf(p.x), 2));
            sSelectedTime.append(":");
            sSelectedTime.append(Utils.ceroLeftPaddingString(
                    String.valueOf(p.y), 2));

            if (vViewSelected instanceof ICollectionListView) {
                ((ICollectionListView) vViewSelected).setCurrentDateTimeValue(
                        null, sSelectedTime.toString(), false);
            } else {
                if (sPropSelected != null && dataObject != null) {
                    // Time-only fields store just the time. Any other type gets the date text from
                    // the sibling date view combined with the new time.
                    boolean isTimeFormat = dataObject.FieldPropertyValue(sPropSelected, "type").startsWith("T")
                            && StringUtils.StringsAreEqual("Hh#:#Mm", dataObject.FieldPropertyValue(sPropSelected, "mask"));

                    if (isTimeFormat) {
                        setCurrentViewDataValue(dataObject, sPropSelected, new String[]{sSelectedTime.toString()}, false);
                    } else {
                        // Obtenemos TextView de fecha
                        TextView vTextViewTime = (TextView) ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.editdatetext);
                        StringBuilder sDateSelected = new StringBuilder();
                        sDateSelected.append(vTextViewTime.getText());
                        setCurrentViewDataValue(dataObject, sPropSelected, new String[]{sDateSelected.toString(), sSelectedTime.toString()}, false);
                    }

                    // Obtenemos onchange, si no tenemos, seteamos la hora
                    String sOnChange = dataObject.FieldPropertyValue(sPropSelected, "onchange");
                    // Without an "onchange" handler the view shows the formatted time directly.
                    if (StringUtils.IsEmptyString(sOnChange)) {
                        // Si tenemos un onchange, no formateamos el valor a
                        // fecha
                        ((TextView) vViewSelected).setText(sSelectedTime.toString());
                    }
                }
            }

        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler, "", e, getAppData());
        }
    }

    /**
     * Rounds the minute down to a multiple of the interval and returns hour in x and minute in y.
     * For example, 10:37 with interval 5 gives 10:35.
     */
    public static Point fixTimerInterval(final int p_nHourOfDay,
                                         final int p_nMinute, final int p_nTimeInterval) {
        // Intervals of 1 or less, including 0 and negatives, return the input unchanged. This also
        // keeps the modulo and division away from zero.
        if (p_nTimeInterval <= 1)
            return new Point(p_nHourOfDay, p_nMinute);

        // Timer con 5 minutos, por ejemplo
        int nReturnHour = p_nHourOfDay;
        int nReturnMinute = p_nMinute;

        if (p_nMinute % p_nTimeInterval > 0)
            // Si el minuto del reloj no coincide con un minuto definido en la
            // grilla, lo redondeamos hacia abajo al múltiplo del intervalo
            nReturnMinute = (p_nMinute / p_nTimeInterval) * p_nTimeInterval;

        // A minute of 60 or more rolls over to minute 0 of the next hour.
        if (nReturnMinute >= 60) {
            nReturnHour++;
            nReturnMinute = 0;
        }

        // An hour of 24 or more wraps back by subtracting 24 once. For example, 24 becomes 0.
        if (nReturnHour >= 24)
            nReturnHour = nReturnHour - 24;

        return new Point(nReturnHour, nReturnMinute);
    }

    public void setLoadingScreen(LoadingScreenDialog loading) {
        vLoadingScreen = loading;
    }

    @Override
    public LoadingScreenDialog getLoadingScreen() {
        return vLoadingScreen;
    }

    public void showLoadingScreen(final String sWaitDialogText) {
        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {
            if (!TextUtils.isEmpty(sWaitDialogText))
                vLoadingScreen.setLoadingText(sWaitDialogText);
            else
                vLoadingScreen.setLoadingText(R.string.loading);

            if (vLoadingScreen == null)
                return;

            // Each show bumps a counter. Hides decrement it, and the dialog is only dismissed once
            // it falls to zero or below, so nested show/hide pairs keep it visible until the outer
            // hide.
            nLoadingDialogShowCounter.incrementAndGet();
            vLoadingScreen.show();
        } else {
            // Off the UI thread, the dialog work is posted, because views may only be touched on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText))
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    else
                        vLoadingScreen.setLoadingText(R.string.loading);

                    if (vLoadingScreen == null)
                        return;

                    nLoadingDialogShowCounter.incrementAndGet();
                    vLoadingScreen.show();
                }
            });
        }
    }

    public void setLoadingScreenText(final String sWaitDialogText) {
        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {
            if (!TextUtils.isEmpty(sWaitDialogText))
                vLoadingScreen.setLoadingText(sWaitDialogText);
            else
                vLoadingScreen.setLoadingText(R.string.loading);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText))
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    else
                        vLoadingScreen.setLoadingText(R.string.loading);
                }
            });
        }
    }

    public void hideLoadingScreen() {
        if (Utils.isUiThread()) {

            // Dismissal waits until every matching show has been hidden.
            if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                SafeDismissDialog(vLoadingScreen);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                        SafeDismissDialog(vLoadingScreen);
                }
            });
        }
    }

    @ScriptAllowed
    public void showWaitDialog(Object... args) {
        String sWaitDialogText = null;
        // A null argument array shows the default loading text. Otherwise 1 to 3 arguments are
        // accepted, but only the first is used as text.
        if (args != null) {
            Utils.CheckIncorrectParamRange("ShowWaitDialog", args, 1, 3);
            sWaitDialogText = StringUtils.SafeToString(args[0]);
        }

        showLoadingScreen(sWaitDialogText);
    }

    @ScriptAllowed
    public void setWaitDialogText(Object... args) {
        // Exactly one non-null argument is required.
        Utils.CheckNullParameters("SetWaitDialogText", args);
        Utils.CheckIncorrectParamCount("SetWaitDialogText", args, 1);
        setLoadingScreenText(StringUtils.SafeToString(args[0]));
    }

    @ScriptAllowed
    public void hideWaitDialog() {
        hideLoadingScreen();
    }

    @ScriptAllowed
    public int msgBox(Object... args) throws Exception {
        Utils.CheckNullParameters("MessageBox", args);
        Utils.CheckIfUserInterfaceThread("MessageBox");

        String sMessageText;
        String sTitleText;
        int nMessageBoxOptions;

        // Cuando es solo un parámetro se llamó con el mensaje por default
        if (args.length == 1) {
            if (args[0] == null)
                throw new IllegalArgumentException("MessageBox(): Empty parameter");

            if (args[0] instanceof IXoneObject)
                return doInternalMessageBox((IXoneObject) args[0], "", "", "");
            else if (args[0] instanceof String)
                return doInternalMessageBox(null, (String) args[0], "", "");
            else
                throw new IllegalArgumentException(
                        "MessageBox(): Unknown parameter of type "
                                + args[0].getClass().getName());
        }

        // With several arguments the count must be 3 or 4. The first three are message, title and
        // options.
        Utils.CheckIncorrectParamRange("MessageBox", args, 3, 4);

        sMessageText = StringUtils.SafeToString(args[0]);
        sTitleText = StringUtils.SafeToString(args[1]);
        nMessageBoxOptions = NumberUtils.SafeToInt(args[2]);

        // Three arguments give a plain message box.
        if (args.length == 3)
            return doInternalMessageBox(sMessageText, sTitleText,
                    nMessageBoxOptions);

        if (args[3] == null)
            throw new IllegalArgumentException("MessageBox(): Empty parameter");

        // A fourth argument adds an object or job id, and the message and title are passed along
        // to the custom box.
        if (args[3] instanceof IXoneObject)
            return doInternalMessageBox((IXoneObject) args[3], "", sMessageText,
                    sTitleText);
        else if (args[3] instanceof String)
            return doInternalMessageBox(null, (String) args[3],
                    sMessageText, sTitleText);
        else
            throw new IllegalArgumentException(
                    "MessageBox(): Unknown parameter of type "
                            + args[3].getClass().getName());
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object... args) throws InterruptedException {
        Utils.CheckNullParameters("MessageBoxWithSound", args);
        // Exactly six arguments: message, title, options, sound, vibrate and repeat count.
        Utils.CheckIncorrectParamCount("MessageBoxWithSound", args, 6);

        String sMessageText = StringUtils.SafeToString(args[0]);
        String sTitleText = StringUtils.SafeToString(args[1]);
        int nMessageBoxOptions = NumberUtils.SafeToInt(args[2]);
        String sMessageBoxSound = StringUtils.SafeToString(args[3]);
        String sMessageBoxVibrate = StringUtils.SafeToString(args[4]);
        int nMessageBoxRepeat = NumberUtils.SafeToInt(args[5]);

        return doInternalMessageBox(sMessageText, sTitleText,
                nMessageBoxOptions, sMessageBoxSound, sMessageBoxVibrate,
                nMessageBoxRepeat);
    }

    /**
     * The response slot on the app UI is shared. The method is synchronized so only one box per
     * activity waits on it at a time. It is reset to -1 first, so an earlier answer is not
     * returned.
     */
    private synchronized int doInternalMessageBox(String sMessageText,
                                                  String sTitleText, int nMessageBoxOptions)
            throws InterruptedException {
        IXoneApp xoneApp = getAppData();
        if (xoneApp == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI appUI = (XoneGlobalUI) xoneApp.getUserInterface();
        appUI.setMessageBoxResponseButton(-1);

        showMessageBox(nMessageBoxOptions, sTitleText, sMessageText, "##DEFAULT##", null, 0);

        int nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        // Blocks the calling thread, polling every 100 ms, until a non-negative button response is
        // stored.
        while (nTmpResponseMessage < 0) {
            Thread.sleep(100);
            nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        }

        return nTmpResponseMessage;
    }

    private synchronized int doInternalMessageBox(String sMessageText,
                                                  String sTitleText, int nMessageBoxOptions,
                                                  String sMessageBoxSound, String sMessageBoxVibrate,
                                                  int nMessageBoxRepeat) throws InterruptedException {
        IXoneApp xoneApp = getAppData();
        if (xoneApp == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI appUI = (XoneGlobalUI) xoneApp.getUserInterface();
        appUI.setMessageBoxResponseButton(-1);

        showMessageBox(nMessageBoxOptions, sTitleText, sMessageText,
                sMessageBoxSound, sMessageBoxVibrate, nMessageBoxRepeat);

        int nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        while (nTmpResponseMessage < 0) {
            Thread.sleep(100);
            nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        }

        return nTmpResponseMessage;
    }

    private synchronized int doInternalMessageBox(
            IXoneObject dataObjectJobCharge, String sJobID, String sMessageText,
            String sTitleText) throws Exception {
        IXoneApp xoneApp = getAppData();
        if (xoneApp == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI appUI = (XoneGlobalUI) xoneApp.getUserInterface();
        appUI.setMessageBoxResponseButton(-1);

        showMessageBox(dataObjectJobCharge, sJobID, sTitleText, sMessageText);

        int nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        while (nTmpResponseMessage < 0) {
            Thread.sleep(100);
            nTmpResponseMessage = appUI.getMessageBoxResponseButton();
        }

        return nTmpResponseMessage;
    }

    /**
     * The options, texts, sound, vibration and repeat count are stored before the dialog is
     * requested. A posted request reports any failure through handleError instead of throwing.
     */
    public void showMessageBox(int nMessageBoxOptions,
                               String sMessageBoxTitle, String sMessageBoxText, String sMessageBoxSound,
                               String sMessageBoxVibrate, int nMessageBoxRepeat) {
        setMessageOptions(nMessageBoxOptions);
        setTitleMessage(sMessageBoxTitle);
        setTextMessage(sMessageBoxText);
        setMessageSound(sMessageBoxSound);
        setMessageVibrate(sMessageBoxVibrate);
        setMessageRepeat(nMessageBoxRepeat);

        if (Utils.isUiThread()) {
            showDialog(2027);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDialog(2027);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * A data object takes precedence over a job id. When both are absent it throws.
     */
    public void showMessageBox(IXoneObject dataObjectJobCharge,
                               String sJobID, String sTitleText, String sMessageText)
            throws Exception {
        if (dataObjectJobCharge != null)
            showCustomMessageBox(dataObjectJobCharge, null, sTitleText,
                    sMessageText);
        else if (!TextUtils.isEmpty(sJobID))
            showCustomMessageBox(null, sJobID, sTitleText, sMessageText);
        else
            throw new IllegalArgumentException("Empty data object");
    }

    /**
     * Asigna como fondo del marco principal de edición el drawable cargado
     * desde el archivo indicado.
     */
    public void applyFormatToMainEdit(String sPathFormFormatNamePath)
            throws IOException {
        // Does nothing when the path is empty or the activity has no main edit frame.
        final View editMainFrame = findView(R.id.editmainframe);

        if (!TextUtils.isEmpty(sPathFormFormatNamePath) && editMainFrame != null) {
            xoneApp app = getApp();

            final Drawable dbStateFormat = app.loadExternalFixedDrawableFile(this,
                    LocalizationUtils.getLocaleFileName(this, Utils.getAbsolutePath(
                            app.getAppName(), app.getExecutionPath(),
                            sPathFormFormatNamePath, false,
                            2), app.useTranslation()), 0,
                    getMaxScreenWidth(), getMaxScreenHeight());

            // A drawable that fails to load leaves the current background in place. Off the UI
            // thread, the assignment is posted.
            if (dbStateFormat != null) {
                if (Utils.isUiThread())
                    editMainFrame.setBackgroundDrawable(dbStateFormat);
                else
                    runOnUiThread(new SetBackgroundRunnable(editMainFrame, dbStateFormat));
            }
        }
    }

    /**
     * Reports whether the selected view is a list cell, which takes values directly instead of
     * through the data object.
     */
    private boolean isContentSelected() {
        final View vViewSelected = this.getSelectedView();
        return vViewSelected instanceof ICollectionListView;
    }

    /*
     * Asigna el valor del MapCol seleccionado
     */
    public void setMapValueFromAdapter(BaseAdapter adsTmp, IXoneObject dataObject, String sFieldSelected, int nIndex) {
        try {
            final View vViewSelected = this.getSelectedView();

            if (adsTmp != null && dataObject != null
                    && !StringUtils.IsEmptyString(sFieldSelected)) {
                String sFldDest = dataObject.FieldPropertyValue(sFieldSelected, "linkedfield");
                String sLinkedTo = dataObject.FieldPropertyValue(sFieldSelected, "linkedto");

                if (!StringUtils.IsEmptyString(sFldDest)
                        && !StringUtils.IsEmptyString(sLinkedTo)) {

                    final String SMapColValues = dataObject.FieldPropertyValue(sLinkedTo, "mapcol-values");
                    // Inline value lists store the row title into the field itself, never an id.
                    if (!TextUtils.isEmpty(SMapColValues)) {
                        // We copy only text, not id
                        Object vDataObject = adsTmp.getItem(nIndex);
                        if (vDataObject instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> vTmpMap = (Map<String, Object>) vDataObject;
                            if (isContentSelected())
                                ((ICollectionListView) vViewSelected).setCurrentViewDataValue(new Object[]{vTmpMap.get("title")}, true);
                            else
                                UpdateDataObjectValue(dataObject, sFieldSelected, new Object[]{vTmpMap.get("title")}, false);
                        }
                    } else {
                        // Collection-backed lists store the row id into the linked-to field. Rows
                        // may be maps or ListItemProperties. Any other row type stores null.
                        String sMapCol = dataObject.FieldPropertyValue(sLinkedTo, "mapcol");
                        String sMapFld = dataObject.FieldPropertyValue(sLinkedTo, "mapfld");

                        if (!StringUtils.IsEmptyString(sMapCol)
                                && !StringUtils.IsEmptyString(sMapFld)) {
                            Object vDataValue = null;

                            Object vDataObject = adsTmp.getItem(nIndex);
                            if (vDataObject instanceof Map<?, ?>) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> vTmpMap = (Map<String, Object>) vDataObject;
                                vDataValue = vTmpMap.get("id");
                            } else if (vDataObject instanceof ListItemProperties)
                                vDataValue = ((ListItemProperties) vDataObject).getID();

                            if (isContentSelected())
                                ((ICollectionListView) vViewSelected)
                                        .setCurrentViewDataValue(sLinkedTo, new Object[]{vDataValue}, true);
                            else
                                UpdateDataObjectValue(dataObject, sLinkedTo, new Object[]{vDataValue});
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Errors are reported through the handler instead of propagating to the adapter
            // callback.
            ErrorsJobs.ErrorMessage(handler, "", e, ((xoneApp) getApplication()).appData());
        }
    }
}
