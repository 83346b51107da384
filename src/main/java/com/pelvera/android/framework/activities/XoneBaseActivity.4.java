package com.pelvera.android.framework.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity,
        View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {
    /**
     * Sentinel for "no max set yet". It is replaced by 100 before reaching the dialog.
     */
    private static final int WAIT_MAX_UNDEFINED = -1;
    private static final String TAG = "XoneAndroidFramework";

    /**
     * Client attributes read from the property that receives a picked file.
     */
    private static final String CLIENT_FILE_EMBED = "embed";
    private static final String CLIENT_FILE_MAXSIZE = "file-maxsize";
    private static final String CLIENT_FILE_MAXHEIGHT = "file-maxheight";
    private static final String CLIENT_FILE_MAXWIDTH = "file-maxwidth";
    private static final String CLIENT_FILE_ERR_MSG = "file-msgfail";
    private static final String CLIENT_FILE_DUMP = "dump-file";

    /**
     * Pairs the object with the property an inline edit applies to.
     */
    private static class SelectedProperty {
        private final IXoneObject dataObject;
        private final String sPropertyName;

        public SelectedProperty(@NonNull IXoneObject dataObject, String sPropertyName) {
            this.dataObject = dataObject;
            this.sPropertyName = sPropertyName;
        }

        public IXoneObject getDataObject() {
            return dataObject;
        }

        public String getPropertyName() {
            return sPropertyName;
        }
    }

    private IXoneObject dataObject;

    private int nActivityId;

    private ProgressDialog vProgressDialog;

    private XoneDialogFragment vCustomMessageBox;

    private int nMessageBoxOptions;
    private String sMessageBoxSound;
    private int nMessageBoxRepeat;
    private String sMessageBoxVibrate;

    protected boolean bIsWaitDialog;

    private int nCurrentMax = WAIT_MAX_UNDEFINED;
    private int nCurrentProgress;

    protected XoneViewLayoutV2 _XoneViewLayout;

    /**
     * Target of the pending attach-file result. It is cleared whenever updateAttachmentProperty
     * runs.
     */
    private IXoneObject pickFileDataObject;
    private String sPickFilePropName;

    private void updateAttachmentProperty(@Nullable Intent resultIntent) throws Exception {
        try {
            if (resultIntent == null) {
                Utils.DebugLog(TAG, "updateAttachmentProperty() called with null intent parameter");
                return;
            }

            // A result with a non-null intent but no recorded target is an error, not a silent
            // no-op.
            if (pickFileDataObject == null) {
                throw new IllegalArgumentException("updateAttachmentProperty(): Empty target");
            }

            final Uri attachUri = resultIntent.getData();
            if (attachUri == null) {
                throw new IllegalStateException("updateAttachmentProperty(): Cannot obtain source data");
            }

            final String attachScheme = attachUri.getScheme();
            // A uri without a scheme is treated as a plain filesystem path.
            if (TextUtils.isEmpty(attachScheme)) {
                // Obtained path seems to be without "file://" prefix
                updateAttachmentPropertyWithFileUri(attachUri);
                return;
            }

            // Any scheme other than content, such as file, goes through the path-based copy.
            if (attachScheme.compareTo(ContentResolver.SCHEME_CONTENT) != 0) {
                updateAttachmentPropertyWithFileUri(attachUri);
                return;
            }

            final String sDump = pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_DUMP);
            // dump-file defaults to true. The content is then copied into app storage, and the
            // absolute path of the copy is stored instead of the content uri.
            if (StringUtils.ParseBoolValue(sDump, true)) {
                // Dump obtained file
                final File targetFile = dumpContentUriToFile(attachUri);
                applyAttachFileMaxSizeAttributes(targetFile);

                UpdateDataObjectValue(pickFileDataObject,
                        sPickFilePropName,
                        new String[] {targetFile.getAbsolutePath()},
                        false);
            } else {
                // Store the content uri itself
                pickFileDataObject.SetPropertyValue(sPickFilePropName, attachUri);
                refresh(sPickFilePropName);
            }

        } finally {
            // Runs on every exit, including the null-intent return and thrown errors, so a later
            // result never writes into a stale target. Helpers that read these fields must finish
            // inside this try.
            pickFileDataObject = null;
            sPickFilePropName = null;
        }
    }

    private void applyAttachFileMaxSizeAttributes(@NonNull File targetFile) throws Exception {
        // Non-image files are left untouched. Images are resized in place, so the source file and
        // the target file are the same.
        if (!PicturesUtils.isImageFile(targetFile)) {
            return;
        }

        // Unparsable values fall back to 0 for the size and -1 for the dimensions, and both mean
        // "no limit".
        final long fileMaxSize = NumberUtils.SafeToLong(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXSIZE), 0L);
        final int fileMaxWidth = NumberUtils.SafeToInt(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXWIDTH), -1);
        final int fileMaxHeight = NumberUtils.SafeToInt(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXHEIGHT), -1);

        // Width and height take precedence over file-maxsize. Once either is positive, the byte
        // limit is not applied here.
        if ((fileMaxWidth > 0) || (fileMaxHeight > 0)) {
            if ((fileMaxWidth > 0) && (fileMaxHeight > 0)) {
                PicturesUtils.resizeImageByWidthAndHeight(targetFile, targetFile, fileMaxWidth, fileMaxHeight, 100);
            } else if (fileMaxWidth > 0) {
                PicturesUtils.resizeImageByWidth(targetFile, targetFile, fileMaxWidth, 100);
            } else {
                PicturesUtils.resizeImageByHeight(targetFile, targetFile, fileMaxHeight, 100);
            }
        } else if (fileMaxSize > 0) {
            PicturesUtils.resizeImageBySize(targetFile, targetFile, fileMaxSize);
        }
    }

    @NonNull
    private File dumpContentUriToFile(@NonNull Uri contentUri) throws IOException {
        final ContentResolver resolver = getContentResolver();
        // This is opened before the try, so a null stream throws without reaching the finally.
        // Once inside, both streams are closed on every exit.
        final InputStream inputStream = resolver.openInputStream(contentUri);

        if (inputStream == null) {
            throw new IOException("Cannot obtain input stream from content resolver");
        }

        FileOutputStream outputStream = null;

        try {
            // Obtain mime type
            final String mimeType = resolver.getType(contentUri);

            String extension = null;
            if (!TextUtils.isEmpty(mimeType)) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }

            String targetFileName;
            if (TextUtils.isEmpty(extension)) {
                // The random UUID keeps dumped files from colliding. For image/jpeg the name is
                // "attach_<uuid>.jpg", and with no known extension it has none.
                targetFileName = "attach_" + UUID.randomUUID().toString();
            } else {
                targetFileName = "attach_" + UUID.randomUUID().toString() + "." + extension;
            }

            // Create file in the app files directory
            final File targetFile = new File(xoneApp.get().getFilesPath(targetFileName));
            outputStream = new FileOutputStream(targetFile);

            // The copy loop uses a buffer of one million bytes and writes only readCount bytes
            // from each read.
            byte[] bytes = new byte[1000000];
            int readCount;

            while ((readCount = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, readCount);
            }

            return targetFile;
        } finally {
            Utils.closeSafely(inputStream, outputStream);
        }
    }

    private void updateAttachmentPropertyWithFileUri(@NonNull Uri attachUri) throws Exception {
        final String sourceFilePath = attachUri.getPath();
        if (sourceFilePath == null) {
            throw new NullPointerException("Cannot update attachment property, path from uri is empty");
        }

        final File sourceFile = new File(sourceFilePath);
        if (!sourceFile.exists()) {
            Utils.DebugLog(TAG, "updateAttachmentPropertyWithFileUri() called, but file does not exist");
            return;
        }

        // Files already under the application data directory are refused without copying or
        // updating the property.
        if (isInsideAppDataDir(sourceFile)) {
            Utils.DebugLog(TAG, "updateAttachmentPropertyWithFileUri() called with a file from the application data directory");
            return;
        }

        // Check file size

        final long fileMaxSize = NumberUtils.SafeToLong(pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_MAXSIZE), 0L);
        // The size limit is applied only when it is positive and the source is a regular file.
        if ((fileMaxSize > 0) && sourceFile.isFile() && (sourceFile.length() > fileMaxSize)) {
            final String sErrMsg = pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_ERR_MSG);
            showInfoMessageDialog(-1, R.string.error, (TextUtils.isEmpty(sErrMsg)) ? getString(R.string.file_size_error) : sErrMsg);
            return;
        }

        // Apply width and height attributes for images

        applyAttachFileMaxSizeAttributes(sourceFile);

        // Copy file to app files directory

        final String sourceName = sourceFile.getName();
        // The destination is keyed by the source file name alone, so two picks with the same name
        // map to the same path.
        final File appFile = new File(getApp().getFilesPath(sourceName));

        Utils.copyFile(sourceFile, appFile);

        // Depending on "embed" client attribute we should pass either file name or base64 encoded file contents
        final String sEmbed = pickFileDataObject.FieldPropertyValue(sPickFilePropName, CLIENT_FILE_EMBED);
        // With embed set, the property gets the Base64 of the copied file's contents. Otherwise it
        // gets only the bare file name, not the full path.
        final String fileName = (StringUtils.ParseBoolValue(sEmbed, false)) ?
                Base64.encodeFromFile(appFile.getAbsolutePath()) :
                sourceName;

        UpdateDataObjecValue(pickFileDataObject, sPickFilePropName, fileName);
    }

    private boolean isInsideAppDataDir(@NonNull File file) throws IOException {
        final String dataDir = getApplicationInfo().dataDir;
        if (TextUtils.isEmpty(dataDir)) {
            return false;
        }
        final String basePath = new File(dataDir).getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        // Canonical paths resolve symlinks and ".." first, so "/sdcard/../data/data/pkg/a.txt"
        // still counts as inside. The separator suffix stops "/data/data/pkg2" from matching a
        // base of "/data/data/pkg".
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Attach file request
        if (requestCode != 517) {
            return;
        }

        // Only a successful result that carries data is handled. Errors go to handleError because
        // onActivityResult cannot throw.
        if (resultCode == RESULT_OK && data != null) {
            try {
                updateAttachmentProperty(data);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * The search starts at the parent, so the view itself is never returned, even if it is a
     * container. The result is null when no ancestor implements IXoneViewContainer.
     */
    public static IXoneViewContainer findViewContainer(View view) {
        if (view == null) {
            return null;
        }

        return findViewContainer(view.getParent());
    }

    public static Object findViewContainerObjectId(View view) {
        IXoneViewContainer container = findViewContainer(view);
        if (container == null) {
            return null;
        }

        return container.getObjectId();
    }

    public static IXoneViewContainer findViewContainer(ViewParent viewParent) {
        if (viewParent == null) {
            return null;
        }

        if (viewParent instanceof IXoneViewContainer) {
            return (IXoneViewContainer) viewParent;
        }

        return findViewContainer(viewParent.getParent());
    }

    @NonNull
    private SelectedProperty getSelectedProperty() throws Exception {
        final View selectedView = getSelectedView();
        final String sPropName = getPropSelected();

        // A collection list view takes precedence. Its selected object and property are used, and
        // getPropSelected() is ignored.
        if (selectedView instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) selectedView;
            return new SelectedProperty(listView.getSelectedObject(), listView.getSelectedProperty());
        }

        final IXoneObject dataObject = getDataObject();

        // Without a list selection, an edit data object is required.
        if (dataObject == null) {
            throw new NullPointerException("dataObject == null");
        }

        return new SelectedProperty(dataObject, sPropName);
    }

    private AlertDialog createEditInlineDialog(@NonNull SelectedProperty selectedProperty) throws Exception {
        final IXoneObject dataObject = selectedProperty.getDataObject();
        final String sPropName = selectedProperty.getPropertyName();

        // The property's theme attribute overrides the app theme.
        final String sTheme = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "theme"), xoneApp.get().getAppTheme());

        if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "showinline-keyboard"), false)) {
            return createCustomEditInline(sTheme);
        }

        final String title = dataObject.PropertyTitle(sPropName);
        final ArrayList<HashMap<String, Object>> items = getMapColData(dataObject, sPropName);

        final AlertDialog.Builder dlgAlert = UiUtils.getNewThemedAlertDialogBuilder(this, sTheme);

        dlgAlert.setCancelable(true);

        dlgAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                // The managed dialog is removed on both cancel and pick, so the next show builds
                // it again from current values instead of reusing it.
                removeDialog(2002);
            }
        });

        // Children objects
        final SimpleAdapter adapter = getSimpleAdapter(items);

        // Passing -1 leaves no item preselected.
        dlgAlert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    setMapValueFromAdapter(adapter, dataObject, sPropName, which);
                    dialog.dismiss();
                    removeDialog(2002);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
        dlgAlert.setTitle(title);

        return dlgAlert.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // All cases share this try. A failure in one, such as an unparsable date string, goes to
        // handleError and leaves that dialog unrefreshed.
        try {
            final String sPropName = getPropSelected();
            final View selectedView = getSelectedView();
            final IXoneObject dataObject = getDataObject();

            switch (id) {
                case 2027:
                    // Message box
                    SoundManagerSettings settings = new SoundManagerSettings()
                            .setVibration(sMessageBoxVibrate)
                            .setRepeatCount(nMessageBoxRepeat)
                            .addSound(sMessageBoxSound);
                    ((MessageBoxDialog) dialog).refresh(nMessageBoxOptions, false, settings, getTitleMessage(), getTextMessage());
                    break;

                case 2017:
                    // Info message box
                    if (getCodeMessage() == 0) {
                        ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_info);
                    } else {
                        ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
                    }
                    if (!StringUtils.IsEmptyString(getTitleMessage()))
                        dialog.setTitle(getTitleMessage());
                    ((AlertDialog) dialog).setMessage(getTextMessage());
                    break;

                case 2000:
                    // Date picker
                    Calendar c = Calendar.getInstance();

                    if ((sPropName != null) && (dataObject != null)) {
                        final Object value = dataObject.get(sPropName);

                        if (value != null) {
                            if (value instanceof Date) {
                                c.setTime((Date) value);
                            } else if (value instanceof Calendar) {
                                // The stored Calendar is used as is, not copied. It is only read
                                // below.
                                c = (Calendar) value;
                            } else if (value instanceof String) {
                                c.setTime(new SimpleDateFormat(Utils.getCorrectFormatFromStringDate((String) value))
                                        .parse((String) value));
                            }
                        }
                    }

                    ((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    break;

                case 2001:
                    // Time picker
                    c = Calendar.getInstance();

                    if (selectedView != null) {
                        // The selected view is assumed to be a TextView holding the time text.
                        StringBuilder sb = new StringBuilder(((TextView) selectedView).getText());

                        if (sb.length() > 0) {
                            final String sTime = sb.toString();

                            int nHours = Utils.getTimePartFromString(sTime, 0);
                            int nMinutes = Utils.getTimePartFromString(sTime, 1);

                            // The picker keeps the current time unless both hour and minute parse
                            // to non-negative values.
                            if (nHours >= 0 && nMinutes >= 0) {
                                c.set(Calendar.HOUR_OF_DAY, nHours);
                                c.set(Calendar.MINUTE, nMinutes);
                            }
                        }
                    }

                    int nHours = c.get(Calendar.HOUR_OF_DAY);
                    int nMinutes = c.get(Calendar.MINUTE);

                    ((TimePickerDialog) dialog).updateTime(nHours, nMinutes);
                    break;

                case 2023:
                    // Wait dialog
                    bIsWaitDialog = true;
                    vProgressDialog = (ScriptProgressDialog) dialog;
                    vProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // nCurrentProgress is restored so a recreated wait dialog resumes at the last
                    // reported progress.
                    vProgressDialog.setProgress(nCurrentProgress);
                    vProgressDialog.setMessage("");
                    vProgressDialog.setTitle(null);
                    // The wait dialog cannot be cancelled. It closes only when progress reaches
                    // the max in updateWaitDialog.
                    vProgressDialog.setCancelable(false);
                    break;
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ProgressDialog> T getProgressDialog() {
        return (T) vProgressDialog;
    }

    @Override
    public void setProgressDialog(ProgressDialog vProgressDialog) {
        this.vProgressDialog = vProgressDialog;
    }

    public synchronized void showProgressDialog() {
        if (vProgressDialog == null) {
            vProgressDialog = ScriptProgressDialog.getNew(this);
        }

        // Every show resets max and progress to 0, so callers must set the max afterwards.
        vProgressDialog.setMax(0);
        vProgressDialog.setProgress(0);
        vProgressDialog.show();
    }

    public void setMaxWaitDialog(int nMax) {
        // The undefined sentinel maps to a max of 100.
        if (nMax == WAIT_MAX_UNDEFINED) {
            nMax = 100;
        }

        nCurrentMax = nMax;

        // This must precede setMax, because showProgressDialog resets the max to 0.
        showProgressDialog();

        if (vProgressDialog != null)
            vProgressDialog.setMax(nMax);
    }

    public void updateWaitDialog(String sTitle, String sMessage, int nProgress) {
        // This is stored even when no dialog exists, so onPrepareDialog can restore it.
        nCurrentProgress = nProgress;

        if (vProgressDialog != null) {
            vProgressDialog.setTitle(sTitle);
            vProgressDialog.setMessage(sMessage);
            vProgressDialog.setProgress(nProgress);

            // With no max set yet, the default is 100, and it is remembered for later calls.
            if (nCurrentMax == WAIT_MAX_UNDEFINED) {
                vProgressDialog.setMax(100);
                nCurrentMax = 100;
            } else {
                vProgressDialog.setMax(nCurrentMax);
            }

            // The dialog closes only on an exact match. With a max of 100, progress 100 closes it
            // but 101 does not. The dialog is then dropped so the next show creates a new one.
            if (nProgress == nCurrentMax) {
                bIsWaitDialog = false;
                vProgressDialog.dismiss();
                vProgressDialog = null;
            }
        }
    }

    public XoneDialogFragment getMessageBox() {
        return vCustomMessageBox;
    }

    @Override
    public void AnimateProp(Context context, View elView, IXoneObject obj, String sFieldName, boolean hidden, int nAlreadyHidden) {
        // nAlreadyHidden is a View visibility constant. Nothing happens when the view is already
        // in the target state.
        if (((hidden) ? View.GONE : View.VISIBLE) == nAlreadyHidden) {
            return;
        }

        AnimateView(context, elView,
                SafeFieldPropertyValue(obj, sFieldName, "animation-in", null),
                SafeFieldPropertyValue(obj, sFieldName, "animation-out", null),
                hidden,
                nAlreadyHidden,
                NumberUtils.SafeToInt(SafeFieldPropertyValue(obj, sFieldName, "animation-in-delay"), 600),
                NumberUtils.SafeToInt(SafeFieldPropertyValue(obj, sFieldName, "animation-out-delay"), 600));
    }

    @Override
    public void AnimateFrame(Context context, final View elView, IXoneObject obj, String sFrameName, boolean hidden, int nAlreadyHidden) {
        int nVisibility = ((hidden) ? View.GONE : View.VISIBLE);

        if (nVisibility == nAlreadyHidden) {
            return;
        }

        String animIN = SafeFramePropertyValue(obj, sFrameName, "animation-in");
        String animOUT = SafeFramePropertyValue(obj, sFrameName, "animation-out");

        // Without any animation, the visibility is switched directly.
        if (!hasAnimation(animIN) && !hasAnimation(animOUT)) {
            elView.setVisibility(nVisibility);
            return;
        }

        AnimateView(context, elView,
                animIN,
                animOUT,
                hidden,
                nAlreadyHidden,
                NumberUtils.SafeToInt(SafeFramePropertyValue(obj, sFrameName, "animation-in-delay"), 600),
                NumberUtils.SafeToInt(SafeFramePropertyValue(obj, sFrameName, "animation-out-delay"), 600));
    }

    private boolean hasAnimation(String animation) {
        return !TextUtils.isEmpty(animation);
    }

    @Override
    public void AnimateView(Context context, final View elView, String animIN, String animOUT, boolean hidden, int nAlreadyHidden, int inDelay, int outDelay) {
        int nVisibility = ((hidden) ? View.GONE : View.VISIBLE);

        if (nVisibility == nAlreadyHidden) {
            return;
        }

        // The in-animation runs only when the view is not already VISIBLE. The view is made
        // visible first so the animation can be seen.
        if (hasAnimation(animIN) && nAlreadyHidden != View.VISIBLE) {
            elView.setVisibility(View.VISIBLE);
            elView.startAnimation(
                    TransitionManager.createAnimation(
                            context,
                            StringUtils.getString(animIN, "##LEFT_IN##"),
                            inDelay));
        } else if (hasAnimation(animOUT) && nAlreadyHidden != View.GONE) {
            Animation animation = TransitionManager.createAnimation(
                    context,
                    StringUtils.getString(animOUT, "##LEFT_OUT##"),
                    outDelay);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view stays visible while the out-animation plays and is hidden only when
                    // it ends.
                    elView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            elView.startAnimation(animation);
        } else {
            elView.setVisibility(nVisibility);
        }
    }

    public String getGroupFromFrame(IXoneObject dataObject, String sFrameName) {
        try {
            // A property placed in this frame gives the group. Otherwise the search climbs to the
            // enclosing frame and recurses, ending when none is found.
            IXmlNode node = dataObject.getOwnerCollection().GetNode("prop", "frame", sFrameName);

            if (node != null) {
                return dataObject.FieldPropertyValue(node.getAttrValue("name"), "group");
            }

            node = dataObject.getOwnerCollection().GetNode("frame", "frame", sFrameName);

            if (node == null)
                return "";

            return getGroupFromFrame(dataObject, node.getAttrValue("name"));
        } catch (Exception e) {
            return "";
        }
    }

    public void EnsureVisible(IXoneObject dataObject, String sPropFrameName, String sType) throws Exception {
        ViewGroup vg = findView(R.id.tabcontent);

        String tag;

        // Frame views are tagged with a "##FRAME##" prefix, while properties are tagged by their
        // plain name.
        if ("frame".equals(sType)) {
            tag = "##FRAME##" + sPropFrameName;
        } else {
            tag = sPropFrameName;
        }

        boolean bFound = false;

        for (int i = 0; i < vg.getChildCount(); i++) {
            View tb = vg.getChildAt(i);
            View view = tb.findViewWithTag(tag);

            if (view != null) {
                // Tab page tags carry a "##GROUP##" prefix. Stripping it gives the tag of the
                // matching header item.
                String sGroup = ((String) tb.getTag()).replace("##GROUP##", "");

                View tabsContainer = findView(R.id.tabs_container_horizontal_scroll);
                EditTabHeaderItem tabHeaderItem = tabsContainer.findViewWithTag(sGroup);

                setTabSelected(tabHeaderItem);

                showTabContent(false, null, -1, null, -1, tag);

                bFound = true;
                break;
            }
        }

        // When the target is not in any rendered tab page, its group is taken from the data
        // definition instead.
        if (!bFound) {
            String sGroup;

            if ("frame".equals(sType))
                sGroup = getGroupFromFrame(dataObject, sPropFrameName);
            else
                sGroup = dataObject.FieldPropertyValue(tag, "group");

            if (TextUtils.isEmpty(sGroup))
                return;

            View tabsContainer = findView(R.id.tabs_container_horizontal_scroll);
            final EditTabHeaderItem tabHeaderItem = tabsContainer.findViewWithTag(sGroup);

            // If no header exists for that group, nothing is shown.
            if (tabHeaderItem != null) {
                setTabSelected(tabHeaderItem);

                showTabContent(false, null, -1, null, -1, tag);
            }
        }
    }

    @Override
    public Integer getActivityID() {
        return nActivityId;
    }

    public void setXoneViewLayout(XoneViewLayoutV2 _XoneViewLayout) {
        this._XoneViewLayout = _XoneViewLayout;
    }

    public XoneViewLayoutV2 getXoneViewLayout() {
        return _XoneViewLayout;
    }

    private static void removeBitmapBackground(@NonNull View view) throws Exception {
        if ((view.getBackground() != null) && view.getBackground() instanceof BitmapDrawable) {
            view.setBackgroundDrawable(null);
        }

        if (view instanceof IEditBaseContent) {
            ((IEditBaseContent) view).cleanAll(false, true);
        }
    }

}
