package com.pelvera.android.framework.handlers;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.menus.VerticalWizardView;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;

/**
 * Dispatches the messages sent to the main entry: from itself (launch, login dialog, entry point,
 * wizard page, quit), from the asset installer (launch, progress, live check), from the menus
 * (item click, arg1 300) and from ErrorsJobs (error, 701). Unknown messages are ignored.
 */
public class MainEntryHandler extends WeakReferenceHandler<mainEntry> {

    private static final int MESSAGE_QUIT_APP = 704;
    private static final int MESSAGE_SHOW_LOCAL_LOGIN = 2016;

    public MainEntryHandler(mainEntry activity) {
        super(activity);
    }

    @Override
    protected void handleMessage(mainEntry activity, Message msg) {
        if (activity.isDestroyedCompat())
            return;
        try {
            Bundle bundle = msg.getData();

            if (msg.arg1 == Utils.ITEM_CLICK) {
                boolean bLaunched = activity.doAppWizardItemClick(bundle.getString("collname"),
                        bundle.getInt("mode"), bundle.getInt("mask"));
                // Nothing was opened, so the menu takes clicks again.
                if (!bLaunched)
                    activity.resetOnOneOffClickListener();
                return;
            }

            switch (msg.what) {
                case Utils.CONTINUE_ON_CREATE:
                    activity.continueOnCreate(bundle.getString("appname"),
                            bundle.getBoolean("executeOnRecovery", false),
                            bundle.getBoolean("executeOnMessage", false),
                            bundle.getBundle("intentBundle"));
                    break;
                case Utils.UPDATE_ASSET_DIALOG: {
                    // One message per copied file; the total grows while folders are listed.
                    ProgressDialog dialog = activity.getAssetDialog();
                    if (dialog != null) {
                        dialog.setTitle(bundle.getString("assettitle"));
                        dialog.setMax(bundle.getInt("assetmax"));
                        dialog.incrementProgressBy(1);
                    }
                    break;
                }
                case mainEntry.CHECKING_LIVE_SERVER:
                    activity.showCheckingLiveServer();
                    break;
                case mainEntry.INIT_ENTRY_POINT:
                    activity.initEntryPoint();
                    break;
                case mainEntry.MOVE_TO_SELECTED_MENU: {
                    View view = activity.findViewById(R.id.appwizard_view);
                    if (view instanceof VerticalWizardView)
                        ((VerticalWizardView) view).moveTo(msg.arg2);
                    break;
                }
                case MESSAGE_SHOW_LOCAL_LOGIN:
                    activity.showDialog(mainEntry.LOGIN_DIALOG);
                    break;
                case Utils.HANDLE_ERRORS:
                    activity.HandleErrors(bundle.getInt("code"), bundle.getString("title"), bundle.getString("message"));
                    break;
                case MESSAGE_QUIT_APP:
                    // arg2 1: the app is left for good, without running the logoff again.
                    activity.quitApp(msg.arg2 == 1);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            activity.handleError(ex);
        }
    }
}
