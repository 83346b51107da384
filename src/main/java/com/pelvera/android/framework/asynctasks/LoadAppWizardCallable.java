/*
 * Builds the app's menus from appwizard.xml as a Callable that can run on a worker thread. It
 * needs the app data loaded first, finds the file under a name that may be in encrypted form, and
 * checks that the file exists and is not empty. It then parses the file, turns each "menus" node
 * into a recursive MenuParentItem tree and registers it with the app along with the node's user
 * properties. Every failure leaves call as a LoadAppWizardException: its own are rethrown as they
 * are and any other exception is wrapped.
 */
package com.pelvera.android.framework.asynctasks;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class LoadAppWizardCallable implements Callable<Void> {

	private static final String TAG = "LoadAppWizardCallable";
	private static final String APPWIZARD_FILE_NAME = "appwizard.xml"; 

	@Override
	public Void call() throws LoadAppWizardException {
		Thread.currentThread().setName(TAG);
		try {
			// A progress message goes out before any work, so the loading screen shows which step
			// is running.
			LoadAppActivity.sendLoadAppMessage(R.string.loadingmenu);

			xoneApp app = xoneApp.get();

			IXoneApp appData = xoneApp.getAppData();
			// App data supplies the encryption setting, so it must be loaded before this callable
			// runs.
			if(appData == null) {
				throw new LoadAppWizardException("Error in loadAppWizard(), appData is not loaded yet");
			}

			boolean encryptFiles = appData.isEncryptFiles();		
			// When encryptFiles is set, the name is turned into its encrypted file form before the
			// path is resolved.
			final File appWizardFile = app.getFilePath(LocalizationUtils.getCryptoFormatFile(APPWIZARD_FILE_NAME, encryptFiles));
            if (!(appWizardFile.exists())) {
            	throw new LoadAppWizardException("Error, no entry-point collection was defined and no appwizard.xml file was found. Cannot launch application.");
            }
	       
            InputStream isAppWizard = null;
            if(appWizardFile.length() <= 0) {
            	throw new LoadAppWizardException("Error, appwizard.xml size is 0");
            	
            }
            
            try {
	    		isAppWizard = app.LoadFile(APPWIZARD_FILE_NAME, encryptFiles);
	    	   
	    	    IXmlNode rootNodeAppWizard = null;
	    	    try {
	    	    XmlDocument app_wizard = XmlDocument.getInstance();
	    		app_wizard.Deserialize(app, app.getExecutionPath(), isAppWizard, app.useTranslation());
			
	    		rootNodeAppWizard = app_wizard.getRootNode();
	    	    } finally{
	    	    	// The stream is closed whether or not parsing succeeds.
	    	    	Utils.closeSafely(isAppWizard);
	    	    }
	    	    	
	        	if (rootNodeAppWizard == null) {
	        		throw new LoadAppWizardException(getString(R.string.errorloading) + " appwizard.xml" + "\nmRootNodeAppWizard == null");
	        	}
	        	
	        	IXmlNodeList mMenusNodeList = rootNodeAppWizard.SelectNodes("menus");
				if (mMenusNodeList == null) {
					throw new LoadAppWizardException(getString(R.string.errorloading) + " appwizard.xml" + "\nmMenusNodeList == null");
				}
				if (mMenusNodeList.count() == 0) {
					throw new LoadAppWizardException(getString(R.string.errorloading) + " appwizard.xml" + "\nNo menu nodes defined");
				}
				for (int ii = 0; ii < mMenusNodeList.count(); ii++) {
					IXmlNode node = mMenusNodeList.get(ii);
					MenuParentItem menuParent = createListMenu(node);
					// A menus node whose tree comes back null is skipped and not registered.
					if(menuParent != null) {
						app.setMenusItem(menuParent, getUserProps(node));
					}
				}
        	} catch (LoadAppWizardException e) {
        		// Rethrown as it is, so the catch below does not wrap it a second time.
        		throw e;
        	} catch (Exception e) {
        		throw new LoadAppWizardException(e);
        	}
	        	
				return null;
		} catch (LoadAppWizardException e){
			throw e;
		} catch (Exception e){
			throw new LoadAppWizardException(e);
		}
	}
	
	/**
	 * Collects name/value pairs from the children of the node's "user" element, skipping any child
	 * with an empty name or value. Example: children (a,1), (b,""), (c,3) give [(a,1),(c,3)]. Null
	 * is returned when there is no user element, no children or no valid pair, never an empty
	 * list.
	 */
	private static ArrayList<Pair<String,String>> getUserProps(IXmlNode servicesNode) {
		
		final IXmlNode selectSingleNode = servicesNode.SelectSingleNode("user");
		if (selectSingleNode == null) return null;
	
		final IXmlNodeList childNodes = selectSingleNode.getChildNodes();
		if (childNodes == null)
			return null;
	
		if (childNodes.count() == 0)
			return null;
	
		ArrayList<Pair<String, String>> listUsers = null;
		
		for (int ii = 0; ii < childNodes.count(); ii++) {
			final IXmlNode property = childNodes.get(ii);
			
			final String name = XmlUtils.GetNodeAttr(property, "name");
			if (TextUtils.isEmpty(name)) 
				continue;
			
			final String value = XmlUtils.GetNodeAttr(property, "value");
			if (TextUtils.isEmpty(value)) 
				continue;
			
			if(listUsers == null) 
				listUsers = new ArrayList<Pair<String, String>> ();
			
			listUsers.add(new Pair<String, String>(name, value));
		}
	
		return listUsers;
	}

	/**
	 * Builds the tree depth-first: each "item" child becomes a child MenuParentItem in document
	 * order, and a null result for any child makes the whole subtree null.
	 */
	private MenuParentItem createListMenu(IXmlNode node) {
		MenuItemData data = new MenuItemData(xoneApp.get(), node);
		
		IXmlNodeList childNodes = node.SelectNodes("item");
		
		final int nChildCount = childNodes.count();
		if(nChildCount <= 0) {
			// A leaf gets an empty child list instead of null.
			return new MenuParentItem(data, new ArrayList<MenuParentItem>());	
		}
		
		ArrayList<MenuParentItem> list = new ArrayList<MenuParentItem>();
		for(int ii = 0;ii < nChildCount; ii++) {
			IXmlNode child = childNodes.get(ii);
			
			MenuParentItem itemData = createListMenu(child);
			if(itemData == null) return null;
			
			list.add(itemData);
		}
		
		return new MenuParentItem(data, list);
	}

    private String getString(int resId) {
        return xoneApp.get().getString(resId);
    }

}
