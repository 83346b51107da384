/*
 * Loads the records of a data collection into a list adapter on a background thread, either one
 * block at a time by browsing or all at once from memory. onPreExecute clears the adapter and
 * resets the view's paging state when refreshing. doInBackground then joins the collection's own
 * filter with the view's text filter, picks a load path and puts the original filter back
 * afterwards. Items go to the UI thread through publishProgress and are added in onProgressUpdate.
 * The view is held weakly and fetched again through getActivity at each step, so a collected or
 * destroyed view makes the task stop early.
 */
package com.pelvera.android.framework.asynctasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.list.ListItemProperties;

import java.lang.ref.WeakReference;

import xone.utils.StringUtils;

public class ListModeAsyncTask extends AsyncTask<Void, ListItemProperties, Exception> {
	
	private static final String TAG = "ListModeAsyncTask";

	private final ListModeAdapter listAdapter;
	private IXoneCollection dataCollection;
	
	//Esto es un weakReference para que no le llegue el destroy()
	//Aunque queden hilos ejecutando me evito crashes.
	private WeakReference<ICollectionListView> weakReferenceCollection;

	/**
	 * When true, the adapter is emptied and the view's last index and EOF flag are reset before
	 * loading.
	 */
	private boolean bRefresh;
	/**
	 * Largest number of items published in one run of the browse path; the load-all path ignores
	 * it.
	 */
	private int nMaxRecordsBlock;
	/**
	 * Passed unchanged into each ListItemProperties created by this task.
	 */
	private int nMaxHeight;
	
	public ListModeAsyncTask(ICollectionListView weakReferenceCollection, ListModeAdapter adapter, IXoneCollection dataCollection, boolean bRefresh, int nMaxRecordsBlock, int nMaxHeight) {
		this.weakReferenceCollection = new WeakReference<ICollectionListView>(weakReferenceCollection); 
		this.listAdapter = adapter;
		this.dataCollection = dataCollection;
		this.bRefresh = bRefresh;
		this.nMaxRecordsBlock = nMaxRecordsBlock;
		this.nMaxHeight = nMaxHeight;
		
	}
	
	@Override
	protected void onPreExecute() {
		final ICollectionListView collectionView = getActivity();
		if(collectionView == null) {
			// Marks the task cancelled, so the isCancelled checks in the loaders stop work and
			// onCancelled runs instead of onPostExecute.
			cancel(false);
			return;
		}	
		
		if(bRefresh) {
			listAdapter.clear();
            // Index 0 makes the next browse start at the first record, and clearing EOF lets
            // paging continue.
            collectionView.setLastIndexObjectView(0);
            collectionView.setRecordsEof(false);
		}
	}
	
	@Override
	protected void onProgressUpdate(ListItemProperties... values) {
		if(values == null) return;
		
		// Items are added in the order they were published, which keeps the collection's record
		// order in the adapter.
		int nSize = values.length;
		for(int ii=0; ii< nSize; ii++) {
			listAdapter.addItem(values[ii]);
		}
		
	}
    
	@Override
	protected Exception doInBackground(Void... args) {
        if(dataCollection == null) {
            // The thread name carries the collection name when there is one, so threads can be
            // told apart while debugging.
            Thread.currentThread().setName(TAG);
        } else {
            Thread.currentThread().setName(TAG + "::"+dataCollection.getName());
        }

		final ICollectionListView collectionView = getActivity();
		if(collectionView == null) {
			// A null result tells onPostExecute there is no error to report.
			return null;
		}
		
		Exception e = null;
		String strOldFilter = null;
		
		try {
            collectionView.setIsListViewRefreshing(true);
            collectionView.refreshFooter(0);
	
            if(dataCollection == null) {
                // Thrown inside the try, so it is caught below and returned as the task's error
                // while the finally block still runs.
                throw new NullPointerException("dataCollection == null");
            }

            String strTextFilter = collectionView.getFilter();
            StringBuilder sbFilter = new StringBuilder();
            
            strOldFilter = dataCollection.getFilter();
            // Example: an old filter "A=1" and a text filter "B='x'" give "(A=1) AND (B='x')"; if
            // both are empty, an empty filter is set.
            if(!TextUtils.isEmpty(strOldFilter)) {
            	//Encerramos ambos filtros entre parentesis.
            	sbFilter.append("(").append(strOldFilter).append(")");
            }
            
            if(!TextUtils.isEmpty(strTextFilter)) {
                if(sbFilter.length() > 0) {
	                 final String AND = " AND ";
	                 sbFilter.append(AND);
                }
                //Encerramos ambos filtros entre parentesis.
                sbFilter.append("(").append(strTextFilter).append(")");
            }
            
            // The combined filter holds only for this load, because the finally block always puts
            // strOldFilter back, null included.
            dataCollection.setFilter(sbFilter.toString());
            
            
            boolean bLoadAll = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false);
            // Everything is loaded at once when the loadall property is true or when the owner
            // object has an empty id; otherwise one block is browsed.
            if(bLoadAll || checkIfNewContentObject(dataCollection)) {
            	loadItemsWithLoadAll();
			} else {
				dataCollection.Clear();
				loadItemsWithStartbrowse();
			}
		} catch (InterruptedException eInterrupted){
			// An interruption is swallowed, so the task returns null and no error is shown.
			Utils.DebugLog("XoneAndroidFramework", "Interrupted exception in " + TAG + ". Ignoring.");
		} catch (Exception eRead){
			e = eRead;
		} finally {
			// Restore the collection's original filter
			if(dataCollection != null) {
				dataCollection.setFilter(strOldFilter);	
			}	
			
			collectionView.setIsListViewRefreshing(false);	
	        collectionView.refreshFooter(1);
		}
		return e;
	}  	
	
    @Override
    protected void onCancelled() {
    		try {
    			if(dataCollection != null) {
    				// Ends any browse that cancellation left open; a failure here is only printed.
    				dataCollection.EndBrowse();
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			final ICollectionListView collectionView = getActivity();
    			if(collectionView == null) return;
    			collectionView.setIsListViewRefreshing(false);	
    	       
    		}
    }
 
    @Override
    protected void onPostExecute(Exception eError) {
        // Only a non-null error is reported: to the view while it is alive, otherwise to the stack
        // trace.
        if (eError != null) {
        	final ICollectionListView listViewCollection = getActivity();
        	if(listViewCollection != null) {
        		listViewCollection.handleError(eError);
        	} else {
        		eError.printStackTrace();
        	}
        } 
    }
    
    /**
     * Returns null when the view has been collected or is an activity already destroyed; every
     * caller treats null as a signal to stop.
     */
    private ICollectionListView getActivity() {
    	final ICollectionListView object = weakReferenceCollection.get();
    	if(object == null) return null;
    	if(object instanceof XoneBaseActivity && ((XoneBaseActivity)object).isDestroyedCompat())
        	return null;
        return object;
    }

    /**
     * Resumes at the view's last index and publishes up to nMaxRecordsBlock items, bumping the
     * index per item. Example with 45 records and a block of 20: a run from index 20 publishes 20
     * to 39 and leaves EOF false; the next run publishes 40 to 44, the cursor runs past the end
     * and EOF becomes true.
     */
    private void loadItemsWithStartbrowse() throws Exception {
        final ICollectionListView collectionView = getActivity();
        if(collectionView == null) return;
        if(dataCollection == null) return;
        // These checks come before StartBrowse, so an early return needs no EndBrowse.
        if(isCancelled()) return;

		dataCollection.StartBrowse();
		try {	
	    	dataCollection.MoveTo(collectionView.getLastIndexObjectView());
	    	int nCont = 0;
	    	while((dataCollection.getCurrentItem()) != null)  {
	    		// The break happens once nCont reaches the limit. With nMaxRecordsBlock 20,
	    		// items for nCont 0 to 19 are published, which is 20 items.
	    		if(nCont >= nMaxRecordsBlock) {
	    			// cargar de a nMaxRecordsBlock
	    			break;
	    		}
	    		// cargar los proximos
	    		if(isCancelled()) return;
	    		
	    		// The isCancelled returns around this call sit inside the try, so the finally
	    		// block still ends the browse.
	    		publishProgress(new ListItemProperties(nMaxHeight, dataCollection.getCurrentItem(), collectionView.getListPropData(), 2, true));
	    		
	    		if(isCancelled()) return;
	    		
	    		dataCollection.MoveNext();
	    		nCont++;
		    	
		    	collectionView.setLastIndexObjectView(collectionView.getLastIndexObjectView() + 1);
	    	}
	    	
	    	// hay eof (se movio el puntero de items delante del ultimo)
	    	collectionView.setRecordsEof(dataCollection.getCurrentItem() == null);
		} finally {
    		dataCollection.EndBrowse();
    	}
	}
	
	
	/**
	 * True only when check-owner is on (its default, also kept if reading it throws) and the owner
	 * object exists with an empty id string; if reading the id throws, the result is false.
	 */
	private boolean checkIfNewContentObject(IXoneCollection dataCollectionThread) {
		if(dataCollectionThread == null) return false;
		
		boolean bCheckOwner = true;
		try {
			bCheckOwner = StringUtils.ParseBoolValue(dataCollectionThread.CollPropertyValue("check-owner"), true);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if (!bCheckOwner)
			return false;
		 
		if(dataCollectionThread.getOwnerObject() == null)
			return false;
		
		try {
			return TextUtils.isEmpty(dataCollectionThread.getOwnerObject().GetObjectIdString()); 
		} catch (Exception e) {
		}
		
		return false;
	}

	/**
	 * Calls LoadAll only when the collection is not full, the owner is not new and manual-load is
	 * off; then it publishes every item already in memory, sets the last index to the count and
	 * marks EOF.
	 */
	private void loadItemsWithLoadAll() throws Exception {
	
		final ICollectionListView collectionView = getActivity();
		if(collectionView == null) return;
		
		if(!dataCollection.getFull() 
				&& !checkIfNewContentObject(dataCollection) 
				&& !StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
			
			dataCollection.LoadAll();
		}
		

		long lCount = dataCollection.getCount();
	
		for(int ii = 0; ii < lCount; ii++) {
			publishProgress(new ListItemProperties(nMaxHeight, dataCollection.get(ii), collectionView.getListPropData(), 2, true));
			
			if(isCancelled()) {
				// Cancelling mid-way empties the collection, and the last index and EOF flag are
				// left as they were.
				dataCollection.Clear();
				return;
			}
			
		}
		collectionView.setLastIndexObjectView((int)lCount);
        collectionView.setRecordsEof(true);
		
	}
	
}
