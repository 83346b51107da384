/*
 * Applies UI messages to a XoneBaseActivity, choosing the action by msg.what and reading its
 * arguments from the message's Bundle. Most branches first copy values such as code, title and
 * text into the activity's message fields, then ask the activity to show a dialog, update the wait
 * dialog, switch tabs, refresh or execute a node. Any exception thrown inside a branch goes to
 * activity.handleError. The two wait-dialog branches are the exception: they catch their own
 * errors and print them. A message whose what matches no branch is ignored.
 */
package com.pelvera.android.framework.handlers;

import android.os.Bundle;
import android.os.Message;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

public class XoneBaseActivityHandler extends WeakReferenceHandler<XoneBaseActivity> {

	public XoneBaseActivityHandler(XoneBaseActivity activity) {
		super(activity);
	}

	@Override
	protected void handleMessage(XoneBaseActivity activity, Message msg) {
		try {
			Bundle bundle = msg.getData();
		
			// showDialog receives only the dialog id, so the code, title and text are handed over
			// by storing them on the activity first.
			if (msg.what == Utils.SHOW_INFO_MESSAGE) {							
				activity.setCodeMessage(bundle.getInt("code"));
				activity.setTitleMessage(bundle.getString("title"));
			   	activity.setTextMessage(bundle.getString("message"));
				activity.showDialog(Utils.SHOW_INFO_DIALOG);
			} else if (msg.what == Utils.HANDLE_ERRORS) {
				activity.setCodeMessage(bundle.getInt("code"));
				activity.setTitleMessage(bundle.getString("title"));
			   	activity.setTextMessage(bundle.getString("message"));
			   	// The arguments are read back through the getters, so HandleErrors gets exactly
			   	// the values stored just above.
			   	activity.HandleErrors(activity.getCodeMessage(), activity.getTitleMessage(), activity.getTextMessage());
			} else if (msg.what == Utils.SHOW_MESSAGEBOX) {
				// The bundle selects one of three message box forms, checked in this order: an
				// objectId wins over a templatename, and a plain dialog is used when neither key
				// is present.
				if (bundle.containsKey("objectId")) {
					int objectId = bundle.getInt("objectId");
					IXoneObject obj_ = xoneApp.get().popMsgBoxObject(objectId);
					// When objectId is present but no object comes back for it, nothing is shown
					// and the other two forms are not tried.
					if (obj_ != null) {
						activity.showCustomMessageBox(obj_, null, StringUtils.getSafeStringFromBundle(bundle, "title"), StringUtils.getSafeStringFromBundle(bundle, "message"));
					}
				} else if (bundle.containsKey("templatename")) {
					activity.showCustomMessageBox(null, bundle.getString("templatename"), StringUtils.getSafeStringFromBundle(bundle, "title"), StringUtils.getSafeStringFromBundle(bundle, "message"));						
				} else {
					activity.setMessageOptions(bundle.getInt("options"));
					activity.setTitleMessage(StringUtils.getSafeStringFromBundle(bundle, "title"));
				   	activity.setTextMessage(StringUtils.getSafeStringFromBundle(bundle, "message"));
				   	activity.setMessageSound(bundle.getString("sound"));
				   	activity.setMessageVibrate(bundle.getString("vibrate"));
				   	// A missing repeat key gives 0, the same value Bundle.getInt returns for the
				   	// options key when that key is absent.
				   	activity.setMessageRepeat(bundle.getInt("repeat", 0));
					activity.showDialog(Utils.SHOW_MESSAGEBOX_DIALOG);
				}
			} else if (msg.what == Utils.UPDATE_WAIT_DIALOG) {
				// This inner catch keeps wait-dialog failures local: they are printed and never
				// reach activity.handleError.
				try {
					activity.setIsWaitDialog(true);
					activity.updateWaitDialog(bundle.getString("title"), bundle.getString("message"), bundle.getInt("value"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (msg.what == Utils.SET_MAX_WAIT_DIALOG) {
				try {
					activity.setIsWaitDialog(true);
					activity.setMaxWaitDialog(bundle.getInt("max"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (msg.what == Utils.SHOW_TABCONTENT) {
				// Both transition durations are fixed at -1 here. SHOW_TABBYID reads them from the
				// bundle instead, where a missing key yields 0.
				activity.showTabContent(false, bundle.getString("intransition"), -1, bundle.getString("outtransition"), -1);	
			} else if (msg.what == Utils.SHOW_TABBYID) {
				String group = bundle.getString("group");
				String intransition = bundle.getString("intransition");
				String outtransition = bundle.getString("outtransition");						
				activity.ShowTabById(group, intransition, bundle.getInt("intransition_duration"), outtransition, bundle.getInt("outtransition_duration"));				
			} else if (msg.what == Utils.ENSURE_VISIBLE_PROP) {
				String name = bundle.getString("name");
				String sType = bundle.getString("type");
				// The target is always the activity's current data object; the bundle supplies
				// only the property name and type.
				activity.EnsureVisible(activity.getDataObject(), name, sType);				
			} else if (msg.what == Utils.REFRESH_VIEW) {
				// The refreshFields array is turned into a set before Refresh. REFRESH_VIEW_CUSTOM
				// below follows the same path.
				activity.Refresh(true, Utils.toHashSet(bundle.getStringArray("refreshFields")));
			} else if (msg.what == Utils.REFRESH_VIEW_CUSTOM) {
				activity.Refresh(true, Utils.toHashSet(bundle.getStringArray("refreshFields")));
			} else if (msg.what == Utils.START_GPS_CONFIG) {
                activity.startGpsConfigActivity();
            } else if(msg.what == Utils.GENERIC_EXECUTE_NODE) {
				// The whole Message is passed on rather than its Bundle.
				activity.doExecuteNodeFromMessage(msg);
			} 
		} catch (Exception ex) {
        	activity.handleError(ex);
        }
	}
}
