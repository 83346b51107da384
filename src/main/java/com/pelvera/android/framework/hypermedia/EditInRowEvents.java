/*
 * Handles input events from editor widgets placed inside the rows of an embedded collection list:
 * focus changes on text boxes, clicks on the many editor buttons, and checkbox toggles. Each
 * handler first finds its row: getRowId walks up the view tree to the nearest IXoneView and reads
 * its container object id, and getXoneRowObject looks that id up in the parent object's named
 * contents collection. Handlers then record the selected property, view and scroll offsets on the
 * shared activity, and either write values back through the activity's update methods or open a
 * dialog, a phone call or a collection-list picker. Actions that need the previously focused edit
 * committed first run that commit in an UpdateFieldAsyncTask and do their work in its success
 * callback.
 */
package com.pelvera.android.framework.hypermedia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

/**
 * Holds no per-row state; every handler resolves the row again from the view it receives, so one
 * instance can serve all rows of a list.
 */
public class EditInRowEvents {
    /**
     * Shared activity whose selection state (selected property, selected view, scroll offsets) and
     * update methods every handler reads and writes; it also starts intents and shows dialogs.
     */
    public XoneBaseActivity baseActivity;
    /**
     * Kept from the constructor; the handlers below take their handler from
     * baseActivity.getHandler() instead.
     */
    public Handler handler;

    public EditInRowEvents(XoneBaseActivity activity, Handler handler) {
        baseActivity = activity;
        this.handler = handler;
    }

    /**
     * A String id is passed to the String overload of get and anything else is cast to int, so a
     * non-String id that is not an Integer throws ClassCastException. Throws NullPointerException
     * when the parent has no collection under contentsName; the lookup result itself is returned
     * without a null check.
     */
    public static IXoneObject getXoneRowObject(IXoneObject parent, String contentsName, Object oObjectId) throws Exception {
        IXoneObject xoneRowObject;
        IXoneCollection coll = parent.Contents(contentsName);

        if (coll == null)
            throw new NullPointerException("Cannot get data collection");

        if (oObjectId instanceof String)
            xoneRowObject = coll.get((String) oObjectId);
        else
            xoneRowObject = coll.get((int)oObjectId);

        return xoneRowObject;
    }

    /**
     * Builds a tel: URI straight from the number and starts an ACTION_CALL intent, which needs
     * CALL_PHONE; it is reached only through checkPermissionAndMakePhoneCall, either directly or
     * from its granted callback. Empty or null numbers return before anything starts.
     */
    private void makePhoneCall(CharSequence sNumber) {
        if (TextUtils.isEmpty(sNumber)) return;

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sNumber));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(callIntent);
        // The company's call nodes follow the call; setupOnCallNodes waits, so off the UI thread.
        final String sCalledNumber = sNumber.toString();
        new Thread(() -> xoneApp.setupOnCallNodes(sCalledNumber)).start();
    }

    /**
     * Calls at once when CALL_PHONE is already granted; otherwise it registers a request task on
     * the activity and asks for the permission, and the call is placed only from
     * onPermissionsGranted. The denied callback is empty, so a refused permission simply drops the
     * tap.
     */
    private void checkPermissionAndMakePhoneCall(final CharSequence sNumber) {
        if (TextUtils.isEmpty(sNumber)) return;

        if (!PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CALL_PHONE)) {
            PermissionsRequestTask requestTel =
                    new PermissionsRequestTask(false,
                            8004,
                            baseActivity.getString(R.string.you_must_enable_permissions_to_use_this_app),
                            Manifest.permission.CALL_PHONE) {
                        @Override
                        public void onPermissionsGranted(List<String> response) {
                            makePhoneCall(sNumber);
                        }

                        @Override
                        public void onPermissionsDenied(List<String> response) {

                        }
                    };
            baseActivity.addOnPermissionsGrantedListener(requestTel);
            PermissionManager.askPermissions(baseActivity, requestTel);
        } else makePhoneCall(sNumber);
    }

    /**
     * Builds one map-picker filter from the text typed in the row. The typed value is used only
     * when it is non-empty and differs from the stored raw value of sPropName. With a template,
     * ##VAL## becomes the escaped value or an empty string; without one, it builds a like clause
     * on sLinkedField or returns null. Example: template "NAME like '%##VAL##%'", stored "Ann",
     * typed "O'Br" gives "NAME like '%O''Br%'"; typed "Ann" gives "NAME like '%%'". Any exception
     * is printed and yields null.
     */
    private String applyFilterValues(IXoneObject obj, String sFilter, String sPropName, CharSequence value, String sLinkedField) {
        try {
            // Quotes in the typed value are doubled so it cannot break out of the SQL literal
            String sSafeValue = value == null ? null : value.toString().replace("'", "''");
            if (!TextUtils.isEmpty(sFilter)) {
                return !TextUtils.equals(obj.GetRawStringField(sPropName), value) && !TextUtils.isEmpty(value) ? sFilter.replace("##VAL##", sSafeValue) : sFilter.replace("##VAL##", "");
            } else {
                return !TextUtils.equals(obj.GetRawStringField(sPropName), value) && !TextUtils.isEmpty(value) ? sLinkedField + " like '%" + sSafeValue + "%'" : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears focus from whichever view in v's window currently holds it, which need not be v
     * itself; returns quietly when nothing is focused.
     */
    public static void loseFocus(View v)
    {
        View rootView = v.getRootView();
        if(rootView==null) return;
        View focused = rootView.findFocus();
        if (focused == null) return;
        focused.clearFocus();
    }

    /**
     * Does nothing while the activity is refreshing. For an edittext gaining focus it may clear
     * the text, records the selection and applies focused styling; on losing focus it restyles and
     * commits the typed text to the row object and the adapter's cache. For editmapcolltext only
     * selection and styling change and nothing is written. The row is resolved before the id
     * checks, so a view with no resolvable row id throws even when its id matches neither branch.
     */
    public void onFocusChange(final Context context, final IXoneObject xoneEventObject, final ICollectionListView vOwner,
                              final IXoneListAdapter listAdapter, final String contentsName,
                              final View v, int nScrollX, int nScrollY, boolean bFocused) throws Exception {
        if (baseActivity.isRefreshing()) return;

        final Object oObjectId = getRowId(v);

        final IXoneObject xoneRowObject = getXoneRowObject(xoneEventObject, contentsName, oObjectId);

        if (v.getId() == R.id.edittext) {
            final String sProp = getXoneViewPropName(v);

            // Built for both focus directions because the gain and loss styling calls each take
            // it.
            XoneCSSTextBox cssprop = new XoneCSSTextBox(xoneRowObject, sProp, 1);
            if (bFocused) {
                // Boolean.parseBoolean is true only for a case-insensitive "true"; null or any
                // other text leaves the box as it is.
                String clearval = xoneRowObject.FieldPropertyValue(sProp, "clear-on-edit");
                boolean bclear = Boolean.parseBoolean(clearval);
                // The focus listener is detached around setText and vOwner is reinstalled
                // afterwards, which requires vOwner to implement View.OnFocusChangeListener or the
                // cast throws ClassCastException.
                if (bclear) {
                    ((EditText) v).setOnFocusChangeListener(null);
                    ((EditText) v).setText("");
                    ((EditText) v).setOnFocusChangeListener((View.OnFocusChangeListener) vOwner);
                }
                // For plain text boxes the selected view is reset to null; only the property name
                // and scroll offsets identify the current field.
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(null);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);
                XoneCSS.applyFormatFocusToTextBox(context, ((EditText) v), cssprop, true);
            } else {
                // The text is captured on the UI thread before the task starts, so the committed
                // value is the one present when focus left, whatever happens to the box
                // afterwards.
                final String sValue = ((EditText) v).getText().toString();
                XoneCSS.applyFormatFocusToTextBox(context, ((EditText) v), cssprop, false);
                // The commit writes first to the row object and then to the adapter's cached item
                // under the same row id, keeping the cache in step with the object; errors go to
                // the activity's handleError and success needs no further step.
                new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
                    @Override
                    public void update() throws Exception {
                        baseActivity.UpdateDataObjectValue(xoneRowObject, sProp, new String[]{sValue}, false);
                        listAdapter.updateListItemCachedItemValue(oObjectId, sProp, sValue);
                    }

                    @Override
                    public void onError(Exception e) {
                        baseActivity.handleError(e);
                    }

                    @Override
                    public void onSuccessfulUpdate() {
                    }
                }).runSerial();
            }
        } else if (v.getId() == R.id.editmapcolltext) {
            // Here the property name is the view's own tag, not its parent's as in
            // getXoneViewPropName.
            final String sProp = (String) v.getTag();
            XoneCSSTextBox cssprop = null;
            // A failure to build the style is only printed; the styling calls below then receive a
            // null style.
            try {
                cssprop = new XoneCSSTextBox(xoneRowObject, sProp, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bFocused) {
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(null);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);
                XoneCSS.applyFormatFocusToTextBox(context, ((EditText) v), cssprop, true);

            } else {
                XoneCSS.applyFormatFocusToTextBox(context, ((EditText) v), cssprop, false);
            }
        }

    }


    /**
     * Resolves the row from the clicked view, then dispatches on the view id. Most branches first
     * require baseActivity.updateLastFocusedView() to succeed and return otherwise, then record
     * the selected property, view and scroll offsets before acting. Property names come from tags
     * at different depths (the view itself, its parent or its grandparent) depending on the
     * widget. Unknown ids reach editViewButtonClick only when the view is an XOneButton.
     */
    public void onClick(IXoneObject xoneEventObject, ICollectionListView vParentContent,
                                  String contentsName, final View v, int nScrollX, int nScrollY)
            throws Exception {
        Object oObjectId = getRowId(v);

        IXoneObject xoneRowObject = getXoneRowObject(xoneEventObject, contentsName, oObjectId);

        String sProp, sPropItemValue;
        switch (v.getId()) {
            case R.id.edit_text_phone:
            case R.id.editcombotel:
            case R.id.editmapcoltel:
                // If committing the previously focused view fails, no call is attempted.
                if (!baseActivity.updateLastFocusedView()) return;
                View tvPhoneText = null;
                CharSequence sNumber = "";
                // Each phone widget keeps its number in a different child view; the clicked
                // widget's id picks which child id is looked up and read.
                if (v.getId() == R.id.edit_text_phone) {
                    tvPhoneText = Utils.getViewFirstID(v, R.id.edittext);
                    sNumber = Utils.getValueFromView(tvPhoneText);
                } else if (v.getId() == R.id.editmapcoltel) {
                    tvPhoneText = Utils.getViewFirstID(v, R.id.editmapcolltext);
                    sNumber = Utils.getValueFromView(tvPhoneText);
                } else if (v.getId() == R.id.editcombotel) {
                    tvPhoneText = Utils.getViewFirstID(v, R.id.editcombotext);
                    sNumber = Utils.getValueFromView(tvPhoneText);
                }

                // An empty number is dropped here, and the callees check again.
                if (!TextUtils.isEmpty(sNumber)) {
                    checkPermissionAndMakePhoneCall(sNumber);
                }
                break;
            case R.id.editundo:

                // Undo restores the box to the field's recorded old value when there is one, else
                // to its current raw value, puts the cursor at the end, writes that value back and
                // refocuses the box.
                View edittext = Utils.getViewFirstID(v, R.id.edittext);
                if (edittext == null) return;

                sProp = (String) edittext.getTag();
                if (StringUtils.IsEmptyString(sProp))
                    return;

                sPropItemValue = null;
                // Any non-null old value is turned into text with String.valueOf; for example an
                // Integer 42 becomes "42".
                if (xoneRowObject.getOldItem(sProp) != null)
                    sPropItemValue = String.valueOf(xoneRowObject.getOldItem(sProp));
                else
                    sPropItemValue = xoneRowObject.GetRawStringField(sProp);

                // When neither value exists the box is emptied and null is still written back
                // below.
                if (sPropItemValue != null) {
                    ((EditText) edittext).setText(sPropItemValue);
                    ((EditText) edittext).setSelection(sPropItemValue.length());
                } else
                    ((EditText) edittext).setText(null);

                baseActivity.UpdateDataObjecValue(xoneRowObject, sProp, sPropItemValue);
                edittext.requestFocus();
                break;
            case R.id.editdelete:  //editors delete

                // Delete only empties the text box; the field is not written in this branch. It
                // then shows and enables the undo button, hides the delete button itself and asks
                // for the keyboard on the emptied box.
                View editdeletetext = Utils.getViewFirstID(v, R.id.edittext);
                if (editdeletetext == null) return;
                sProp = (String) editdeletetext.getTag();
                if (StringUtils.IsEmptyString(sProp))
                    return;
                ((EditText) editdeletetext).setText(null);

                ImageButton undoImage = (ImageButton) Utils.getViewFirstID(v, R.id.editundo);
                if (undoImage != null) {
                    undoImage.setBackgroundResource(R.drawable.undo_icon);
                    undoImage.setVisibility(View.VISIBLE);
                    undoImage.setClickable(true);
                }
                v.setVisibility(View.GONE);

                editdeletetext.requestFocus();
                InputMethodManager imm = Utils.getInputMethodManager(xoneApp.get());
                // SHOW_IMPLICIT is an implicit request, so the system may decline to show the
                // keyboard.
                imm.showSoftInput(editdeletetext, InputMethodManager.SHOW_IMPLICIT);

                break;
            case R.id.editdatebutton:   //datetime picker view
            case R.id.edittimebutton:
                // Time and date buttons share one flow and differ only in the text view id they
                // select and the dialog id passed to showDialog: 2001 for the time button, 2000
                // for the date button.
                if (v.getId() == R.id.edittimebutton)
                    editDateTimeButtonClick(v, vParentContent, nScrollX, nScrollY, R.id.edittimetext, 2001);
                else
                    editDateTimeButtonClick(v, vParentContent, nScrollX, nScrollY, R.id.editdatetext, 2000);
                break;

            case R.id.editcombobutton:   // combobox listview
                editComboButtonClick(v, vParentContent, nScrollX, nScrollY);
                break;

            case R.id.editslidebutton:
                // The slider is expected exactly two levels above the button; any other layout
                // makes this cast fail with ClassCastException.
                XOneContentSlider slider = (XOneContentSlider) ((View) v.getParent()).getParent();
                slider.changeView();
                break;
            case R.id.editviewbutton: //edit view button
                editViewButtonClick(v, xoneRowObject, nScrollX, nScrollY);
                break;

            // The attachment text and view-button branches only record the selected property and
            // view; they change no value.
            case R.id.editatttext:
                if (!baseActivity.updateLastFocusedView()) return;
                View attText = Utils.getViewFirstID(v, R.id.editatttext);
                if (attText == null) return;
                // Attachment widgets carry the property name on the button's parent.
                sProp = (String) ((View) v.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(attText);
                if (TextUtils.isEmpty(sProp))
                    return;
                break;

            case R.id.editattcancel: {
                if (!baseActivity.updateLastFocusedView()) return;
                View attCancel = Utils.getViewFirstID(v, R.id.editatttext);
                if (attCancel == null) return;
                sProp = (String) ((View) v.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(attCancel);
                if (TextUtils.isEmpty(sProp))
                    return;
                // The field is set to null first; then the text is emptied and the cancel icon,
                // found from the text view, is hidden.
                baseActivity.UpdateDataObjectValue(xoneRowObject, sProp, new Object[]{null});
                ((TextView) attCancel).setText((String) null);
                ImageView attCancelView = (ImageView) Utils.getViewFirstID(attCancel, R.id.editattcancel);
                if (attCancelView != null)
                    attCancelView.setVisibility(View.GONE);
                break;
            }

            case R.id.editattviewbutton: {
                if (!baseActivity.updateLastFocusedView()) return;
                View attTextView = Utils.getViewFirstID(v, R.id.editatttext);
                if (attTextView == null) return;
                sProp = (String) ((View) v.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(attTextView);
                if (TextUtils.isEmpty(sProp))
                    return;
                break;
            }

            // Photo and signature buttons read the property from the grandparent's tag. Photo
            // clear writes null and then refreshes the whole activity.
            case R.id.editphotoclear: {
                // Unlike the branches above, a failed commit here just skips the action and
                // reaches break instead of returning.
                if (baseActivity.updateLastFocusedView()) {
                    sProp = (String) ((View) v.getParent().getParent()).getTag();
                    baseActivity.setPropSelected(sProp);
                    baseActivity.setSelectedView(null);
                    if (TextUtils.isEmpty(sProp))
                        return;
                    baseActivity.UpdateDataObjectValue(xoneRowObject, sProp, new Object[]{null});
                    baseActivity.Refresh(true, null);
                }
                break;
            }
            case R.id.editphotoatt:
                if (baseActivity.updateLastFocusedView()) {
                    sProp = (String) v.getTag();
                    baseActivity.setPropSelected(sProp);
                    baseActivity.setSelectedView(null);
                    if (TextUtils.isEmpty(sProp))
                        return;
                }
                break;

            // The photo shutter and signature shutter branches only record the selection.
            case R.id.editphotoshut:
                if (baseActivity.updateLastFocusedView()) {
                    sProp = (String) ((View) v.getParent().getParent()).getTag();
                    baseActivity.setPropSelected(sProp);
                    baseActivity.setSelectedView(null);
                }
                break;
            case R.id.signbuttonshut:
                if (baseActivity.updateLastFocusedView()) {
                    sProp = (String) ((View) v.getParent().getParent()).getTag();
                    baseActivity.setPropSelected(sProp);
                    baseActivity.setSelectedView(null);
                }
                break;
            case R.id.signbuttonclear:
                if (baseActivity.updateLastFocusedView()) {
                    sProp = (String) ((View) v.getParent().getParent()).getTag();
                    baseActivity.setPropSelected(sProp);
                    baseActivity.setSelectedView(null);
                    if (TextUtils.isEmpty(sProp)) return;
                    // Signature clear writes null to the field without refreshing the activity.
                    baseActivity.UpdateDataObjectValue(xoneRowObject, sProp, new Object[]{null});
                }
                break;
            // Opens the collection-list picker for a linked field. The row property's linkedfield
            // names the column searched by the default filter and linkedto names the field holding
            // the link; that field's mapcol, mapfld and filter properties supply the target
            // collection, the mapfld extra and the base filter. Missing any of these names returns
            // silently, while a missing app data object or collection throws NullPointerException.
            case R.id.editmapcollbutton:
                if (!baseActivity.updateLastFocusedView()) return;
                TextView editmaptext = (TextView) Utils.getViewFirstID(v, R.id.editmapcolltext);
                if (editmaptext == null) return;
                sProp = (String) ((ViewGroup) v.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(editmaptext);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);
                String linkedField = xoneRowObject.FieldPropertyValue(sProp, "linkedfield");;
                String linkedFieldPropName = xoneRowObject.FieldPropertyValue(sProp, "linkedto");;
                if (StringUtils.IsEmptyString(linkedField) || StringUtils.IsEmptyString(linkedFieldPropName))
                    return;

                String targetCollName = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "mapcol");
                String mapFld = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "mapfld");
                String sFilter = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "filter",false);

                if (StringUtils.IsEmptyString(targetCollName) || StringUtils.IsEmptyString(mapFld))
                    return;

                IXoneApp appData = xoneApp.getAppData();
                if (appData == null)
                    throw new NullPointerException("Error, appData is null");

                IXoneCollection collOpen = appData.GetCollection(targetCollName);

                if (collOpen == null)
                    throw new NullPointerException("Collection " + targetCollName + " doesn't exist");

                // The base filter is prepared here and again after ##VAL## substitution below,
                // while linkfilter is prepared only after substitution.
                String filterlinkfield = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "linkfilter",false);
                if (!StringUtils.IsEmptyString(sFilter))
                    sFilter = xoneRowObject.PrepareSqlString(sFilter);

                // nomenmask takes precedence over mask; a non-empty value must parse as an integer
                // or Integer.valueOf throws NumberFormatException.
                String mask = collOpen.CollPropertyValue("nomenmask");
                if (TextUtils.isEmpty(mask))
                    mask = collOpen.CollPropertyValue("mask");

                Intent mapTIntent = new Intent(baseActivity, MainListCollectionActivity.class);
                mapTIntent.setAction(Intent.ACTION_MAIN);
                mapTIntent.putExtra("collname", targetCollName);
                mapTIntent.putExtra("isMapCollListExtended",true);
                if (!TextUtils.isEmpty(mask))
                    mapTIntent.putExtra("mask",Integer.valueOf(mask));
                // The text typed in the row's box is the search value for both filters, and each
                // extra is added only when its filter comes out non-empty.
                CharSequence sQuery = Utils.getValueFromView(editmaptext);
                String objFilter = applyFilterValues(xoneRowObject, sFilter, sProp, sQuery, linkedField);
                String lfFilter = applyFilterValues(xoneRowObject, filterlinkfield, sProp, sQuery, linkedField);

                if (!TextUtils.isEmpty(objFilter)) {
                    mapTIntent.putExtra("filter", xoneRowObject.PrepareSqlString(objFilter));
                }

                if (!TextUtils.isEmpty(lfFilter)) {
                    mapTIntent.putExtra("linkfilter", xoneRowObject.PrepareSqlString(lfFilter));
                }

                //Field where are load it the data of map collection list
                mapTIntent.putExtra("mapfld", mapFld);

                // The picked row comes back through the activity's result handling under the
                // request code Utils.ACTIVITY_MAPCOLL.
                baseActivity.startActivityForResult(mapTIntent, Utils.ACTIVITY_MAPCOLL);

                break;
            // Clears the linked field named by linkedto rather than the text box, and only when
            // linkedfield, linkedto, mapcol and mapfld are all set, as the picker requires.
            case R.id.editmapcolldelete:
                if (!baseActivity.updateLastFocusedView()) return;
                EditText editmaptext2 = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
                if (editmaptext2 == null) return;
                sProp = (String) ((ViewGroup) v.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(editmaptext2);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);
                linkedField = xoneRowObject.FieldPropertyValue(sProp, "linkedfield");;
                linkedFieldPropName = xoneRowObject.FieldPropertyValue(sProp, "linkedto");;
                if (StringUtils.IsEmptyString(linkedField) || StringUtils.IsEmptyString(linkedFieldPropName))
                    return;

                targetCollName = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "mapcol");
                mapFld = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "mapfld");

                if (StringUtils.IsEmptyString(targetCollName) || StringUtils.IsEmptyString(mapFld))
                    return;
                // A type starting with N gets 0 and anything else gets an empty string; a missing
                // type counts as "T". Example: "N2" writes 0, "T" or null writes "".
                String iMapFldType = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "type");
                if (TextUtils.isEmpty(iMapFldType))
                    iMapFldType = "T";

                if (iMapFldType.startsWith("N")) {
                    baseActivity.UpdateDataObjectValue(xoneRowObject, linkedFieldPropName, new Object[]{0}, true);
                } else
                    baseActivity.UpdateDataObjectValue(xoneRowObject, linkedFieldPropName, new String[]{""}, true);
                break;
            // Restores the linked field from its recorded old value, or rewrites its current value
            // when none is recorded, under the same property checks as the picker.
            case R.id.editmapcollundo:
                if (!baseActivity.updateLastFocusedView()) return;
                View editmaptext21 = Utils.getViewFirstID(v, R.id.editmapcolltext);
                if (editmaptext21 == null) return;
                sProp = (String) ((ViewGroup) v.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(editmaptext21);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);
                linkedField = xoneRowObject.FieldPropertyValue(sProp, "linkedfield");;
                linkedFieldPropName = xoneRowObject.FieldPropertyValue(sProp, "linkedto");;
                if (StringUtils.IsEmptyString(linkedField) || StringUtils.IsEmptyString(linkedFieldPropName))
                    return;

                targetCollName = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "mapcol");
                mapFld = xoneRowObject.FieldPropertyValue(linkedFieldPropName, "mapfld");

                if (StringUtils.IsEmptyString(targetCollName) || StringUtils.IsEmptyString(mapFld))
                    return;
                Object oldValueProp = null;
                if (xoneRowObject.getOldItem(linkedFieldPropName) != null)
                    oldValueProp = xoneRowObject.getOldItem(linkedFieldPropName);
                else
                    oldValueProp = xoneRowObject.get(linkedFieldPropName);

                baseActivity.UpdateDataObjectValue(xoneRowObject, linkedFieldPropName, new Object[]{oldValueProp}, true);

                break;

            // Video image taps are handled elsewhere or not at all; nothing happens here.
            case R.id.editvideoimg:
                break;
            default:
                if (v instanceof XOneButton) {
                    // Support onclick events in the xoneview buttons
                    editViewButtonClick(v, xoneRowObject, nScrollX, nScrollY);
                }
                break;
        }
    }

    /**
     * The button is made unclickable while the last edit is committed. It is re-enabled on error,
     * on an empty property name or missing row object, or when no task is started. When a script event or
     * executenode task is started it stays unclickable here, and the button is handed to that
     * task.
     */
    private void editViewButtonClick(View v, final IXoneObject xoneRowObject, final int nScrollX, final int nScrollY) {
        final XOneButton vButton = (XOneButton)v;
        final String sProp = (String)vButton.getTag();
        // Clearing focus first fires the focus-loss listener of whichever view held focus before
        // the button's action starts.
        loseFocus(vButton);
        vButton.setClickable(false);
        new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
            @Override
            public void update() throws Exception {
                baseActivity.updateLastFocusedViewWithException();
            }

            @Override
            public void onSuccessfulUpdate() throws Exception {
                if(StringUtils.IsEmptyString(sProp)){
                    vButton.setClickable(true);
                    return;
                }
                if(xoneRowObject == null) {
                    Utils.DebugLog("XoneAndroidFramework", "EditInRowEvents onClick(): Empty data object");
                    vButton.setClickable(true);
                    return;
                }

                if(baseActivity.getSelectedView() != null)//Si el objeto anterior es un XoneView debemos aplicar si había software input o no
                    EditContentPager.applySoftInputAttribute(baseActivity.getSelectedView(), xoneRowObject, sProp);
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(vButton);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);

                SoundManager.playSoundSimple(vButton.getSound());
                // A script onclick handler takes priority: when one exists, the method property is
                // never read.
                EventHolderList eventObj = xoneRowObject.getEventCallback("onclick", sProp);

                if(eventObj != null) {
                    // The script receives an EventOnClick for this row and property under the name
                    // e.
                    List<CXoneNameValuePair> extraParams = new ArrayList();
                    EventOnClick event = new EventOnClick(xoneRowObject.getOwnerApp(), xoneRowObject, sProp);
                    extraParams.add(new CXoneNameValuePair("e", event));
                    EventCallbackAsyncTask task = new EventCallbackAsyncTask(baseActivity, xoneRowObject, baseActivity.getHandler(), eventObj, extraParams.toArray(), vButton, null);
                    // On Honeycomb and later the task runs on AsyncTask.SERIAL_EXECUTOR, so it
                    // runs after any earlier task on that executor; older versions use execute().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    else task.execute();

                    return;
                }

                String sMethod = xoneRowObject.FieldPropertyValue(sProp, "method");
                if(StringUtils.IsEmptyString(sMethod)) {
                    vButton.setClickable(true);
                    return;
                }

                sMethod = sMethod.trim();
                // The prefix check ignores case and surrounding spaces. The result code 10 is set
                // before parsing, even if parsing then fails.
                if (sMethod.toLowerCase(Locale.US).startsWith("executenode")) {
                    baseActivity.setResultCode(10);
                    int iStart = sMethod.indexOf("(");
                    int iEnd = sMethod.lastIndexOf(")");

                    // The opening parenthesis must sit after index 10, that is no earlier than
                    // right after the 11 letters of executenode, and before the last closing one.
                    // Example: "executenode(save)" gives iStart 11 and iEnd 16 and passes "save";
                    // "executenode()" yields an empty name and falls through to re-enable the
                    // button.
                    if (iStart > 10 && iStart < iEnd) {
                        String subString = sMethod.substring(iStart + 1, iEnd);
                        if (!StringUtils.IsEmptyString(subString)) {
                            ExecuteNodeAsyncTask executeNodeAsyncTask = new ExecuteNodeAsyncTask(baseActivity, xoneRowObject, baseActivity.getHandler(), subString, vButton);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                executeNodeAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            else executeNodeAsyncTask.execute();
                            return;
                        }
                    }
                }
                // Reached when the method is not executenode or its argument could not be parsed,
                // so no task took over the button.
                vButton.setClickable(true);
            }

            @Override
            public void onError(Exception e) {
                // A failed commit re-enables the button and posts the error message through the
                // activity's handler.
                vButton.setClickable(true);
                ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
            }
        }).run();
    }
    /**
     * Commits the last focused view first, then marks the row's combo text as selected on the list
     * view, saves the scroll offsets and opens the inline edit dialog. If the combo text cannot be
     * found, or the commit fails, no dialog opens; a failure shows an error message instead.
     */
    private void editComboButtonClick(final View v, final ICollectionListView vParentContent, final int nScrollX, final int nScrollY) {
        new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
            @Override
            public void update() throws Exception {
                baseActivity.updateLastFocusedViewWithException();
            }

            @Override
            public void onSuccessfulUpdate() {
                View editcombotext = Utils.getViewFirstID(v, R.id.editcombotext);
                if (editcombotext == null) return;

                vParentContent.setSelectedView(editcombotext, false);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);
                baseActivity.showDialog(Utils.EDITINLINE_DIALOG_ID);
            }

            @Override
            public void onError(Exception e) {
                ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
            }
        }).run();
    }

    /**
     * Same flow as the combo button, with the text view id and the dialog id supplied by the
     * caller.
     */
    private void editDateTimeButtonClick(final View v, final ICollectionListView vParentContent, final int nScrollX, final int nScrollY, final int editid, final int dialogId) {
        new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
            @Override
            public void update() throws Exception {
                baseActivity.updateLastFocusedViewWithException();
            }

            @Override
            public void onSuccessfulUpdate() {
                View editdatetext = Utils.getViewFirstID(v, editid);
                if (editdatetext == null) return;

                vParentContent.setSelectedView(editdatetext, false);
                baseActivity.setScrollSeleted(nScrollX, nScrollY);
                baseActivity.showDialog(dialogId);
            }

            @Override
            public void onError(Exception e) {
                ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
            }
        }).run();
    }

    /**
     * Ignored while the activity refreshes. Otherwise the button becomes the list view's selected
     * view, and the checked state is written as a single boxed Boolean only if the activity's
     * selected view is an ICollectionListView at that moment.
     */
    public void onCheckedChanged(CompoundButton button, boolean bIsChecked, ICollectionListView vParentContent) {
        if (baseActivity.isRefreshing()) return;
        vParentContent.setSelectedView(button,false);
        if (baseActivity.getSelectedView() instanceof ICollectionListView)
            ((ICollectionListView) baseActivity.getSelectedView()).setCurrentViewDataValue(new Object[]{bIsChecked}, true);
    }


    /**
     * Walks up from the view to the nearest IXoneView and returns its container object id. A
     * CharSequence id is trimmed and returned as a String, so " 42 " becomes "42"; other ids are
     * returned unchanged. Throws NullPointerException when the walk reaches a non-View parent, or
     * when the first IXoneView found has a null or blank id; it does not keep climbing past that
     * view.
     */
    public static Object getRowId(View view) {
        Object oRowObjectId;
        if (view instanceof IXoneView)
            oRowObjectId = XoneBaseActivity.findViewContainerObjectId(view);
        else {
            if (view.getParent() instanceof View)
                return getRowId((View) view.getParent());
            else
                throw new NullPointerException("Object ID in content not found");
        }

        if (oRowObjectId == null)
            throw new NullPointerException("Object ID in content not found");

        if (oRowObjectId instanceof CharSequence) {
            String sPK = oRowObjectId.toString();
            if (TextUtils.isEmpty((sPK = sPK.trim())))
                throw new NullPointerException("EditInRowEvents getRowId(): Cannot find row id");

            return sPK;
        } else
            return oRowObjectId;
    }

    /**
     * A TextInputEditText takes its property name from the enclosing IXoneView's tag; any other
     * view uses its direct parent's tag. A tag that is not a String throws ClassCastException.
     */
    private String getXoneViewPropName(View view) {
        if (view instanceof TextInputEditText)
            return (String) getXoneView(view).getTag();
        else
            return (String) ((View) view.getParent()).getTag();
    }

    /**
     * Throws instead of returning null, so callers can use the result directly.
     */
    private View getXoneView(View view) {
        View xoneView = getXoneViewInternal(view);
        if (xoneView == null) throw new NullPointerException("Cannot obtain view container");
        return xoneView;
    }

    /**
     * Returns the view itself when it is an IXoneView, else recurses through its parents; returns
     * null when the parent chain ends without one.
     */
    private View getXoneViewInternal(View view) {
        if (view == null) return null;
        if (view instanceof IXoneView)
            return view;
        else {
            ViewParent parent = view.getParent();
            if (parent instanceof View)
                return getXoneViewInternal((View) parent);
            else return null;
        }
    }

}
