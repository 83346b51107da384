/*
 * Pager adapter that shows one EditGroupView for each group key in the list it was given, with
 * page titles read from the owning collection's group "name" property. instantiateItem returns a
 * cached view, a view already in the container with the group's tag, or a newly built one. New
 * views are added and created directly on the UI thread, and from other threads the work is posted
 * to the container. When caching is on, views are kept in a map keyed by position and destroyItem
 * leaves them attached. setVisibleGroups swaps the keys and drops that map. Errors go to the
 * activity's handleError when the context is a XoneBaseActivity, and are otherwise printed.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.HashMap;
import java.util.List;

public class EditGroupAdapter extends PagerAdapter {

    private Handler handler;
    private IXoneObject dataObject;
    private XoneDataLayout rootDataLayout;
    /**
     * The caller's list is stored as is and changed in place by setVisibleGroups, so the caller
     * sees those changes too.
     */
    private final List<String> lstGroupKeys;
    private final boolean bCacheGroups;
    private int nMaxScreenWidth;
    private int nMaxScreenHeight;
    private int nZoomX;
    private int nZoomY;
    /**
     * Created lazily on the first cache insert and only when caching is on, so it stays null when
     * caching is off.
     */
    private HashMap<Integer,EditGroupView> mapCachedGroups;
    /**
     * Cleared after the first call that gets past the key check and the cache lookup, so only the
     * first group built tells the dispatcher which group is current.
     */
    private boolean bFirstView;

    public EditGroupAdapter(Handler handler,IXoneObject dataObject, XoneDataLayout rootDataLayout, List<String> lstGroupKeys, boolean bCacheGroups, int nMaxScreenWidth, int nMaxScreenHeight,
                            int nZoomX,int nZoomY) {

        this.handler = handler;
        this.dataObject = dataObject;
        this.rootDataLayout = rootDataLayout;
        this.lstGroupKeys = lstGroupKeys;
        this.bCacheGroups = bCacheGroups;
        this.nMaxScreenWidth = nMaxScreenWidth;
        this.nMaxScreenHeight = nMaxScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        bFirstView = true;
    }

    private EditGroupView getCachedGroupView(int nPosition) {

        if(mapCachedGroups == null)
            return null;

        if(!mapCachedGroups.containsKey(nPosition))
            return null;

        return mapCachedGroups.get(nPosition);

    }

    private void addCachedGroupView(int nPosition,EditGroupView view) {

        if(!bCacheGroups)
            return;

        if(mapCachedGroups == null)
            mapCachedGroups = new HashMap<>();

        mapCachedGroups.put(nPosition,view);

    }

    /**
     * Any failure, including an out-of-range position or a missing owner collection, yields an
     * empty title instead of an exception.
     */
    @Override
    public CharSequence getPageTitle(int position) {

        try
        {
            final String sGroupKey = lstGroupKeys.get(position);
            return dataObject.getOwnerCollection().GroupPropertyValue(sGroupKey, "name");

        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * The cache is keyed by position, and positions now point at different groups, so it is
     * emptied; views already in the container are not removed here.
     */
    public void setVisibleGroups(List<String> groupsToShow)
    {
        lstGroupKeys.clear();
        lstGroupKeys.addAll(groupsToShow);
        if(mapCachedGroups != null)
            mapCachedGroups.clear();
    }

    public String getItem(int position)
    {
        return lstGroupKeys.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        // With caching on, views are never removed, so cached instances stay attached and can be
        // returned again.
        if(bCacheGroups) //Evitamos destruir los grupos.
            return;

        // removeView must run on the UI thread, so calls from other threads are posted to the
        // container.
        if(Utils.isUiThread())
            container.removeView((View) object);
        else
            container.post(new RemoveViewRunnable(container,object));


    }

    @Override
    public int getCount() {
        return lstGroupKeys.size();
    }

    @Override
    public EditGroupView instantiateItem(ViewGroup container, int position) {

        try {

            String sGroupKey = lstGroupKeys.get(position);

            // An empty or null key throws; the catch below reports it and returns a blank view.
            if (TextUtils.isEmpty(sGroupKey))
                throw new NullPointerException("EditGroupAdapter.instantiateItem(): Cannot find group in position" + position);

            final EditGroupView cache = getCachedGroupView(position);

            if (cache != null)
                return cache;


            if(bFirstView) {

                // The context is cast to XoneBaseActivity; any other context throws here and ends
                // in the error path.
                final ViewDispatcher dispatcher = ((XoneBaseActivity) container.getContext()).getDispatcher();

                if(dispatcher != null)
                    dispatcher.setCurrentGroup(sGroupKey);

            }

            bFirstView = false;


            // The tag is set only after the view is added and created, so on the posted path a
            // lookup made before the runnable runs will not find it.
            EditGroupView editGroupView = (EditGroupView) container.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroupKey));

            if (editGroupView == null) {

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                lp.setMargins(0, 0, 0, 0);
                lp.gravity = Gravity.FILL;

                editGroupView = new EditGroupView(container.getContext());

                editGroupView.initEditGroupView(handler, dataObject, rootDataLayout.get(sGroupKey), sGroupKey, nMaxScreenWidth, nMaxScreenHeight);

                if (Utils.isUiThread()) {

                    container.addView(editGroupView, lp);
                    editGroupView.createView(-1, -1, nZoomX, nZoomY);
                    editGroupView.setTag(Utils.getTagFormat("##GROUP##", sGroupKey));

                } else {
                    // The view is returned at once, but it is attached and created only when the
                    // posted runnable runs.
                    container.post(new AddAndCreateViewRunnable(container, editGroupView, lp, nZoomX, nZoomY, sGroupKey));
                }

            }

            // Views found by tag are cached as well as new ones, provided caching is on.
            addCachedGroupView(position, editGroupView);

            return editGroupView;
        }
        catch (Exception e) {

            handleError(container, e);

            // A bare view is returned so the pager still gets an object; it is neither cached nor
            // added to the container.
            return new EditGroupView(container.getContext());

        }

    }

    /**
     * Removes a page view from its container when run on the UI thread through View.post.
     */
    private static class RemoveViewRunnable implements Runnable {

        private final ViewGroup vContainer;
        private final Object view;

        public RemoveViewRunnable (ViewGroup container,Object view) {
            this.vContainer = container;
            this.view = view;
        }

        @Override
        public void run() {

            vContainer.removeView((View) view);

        }
    }

    /**
     * Does the same add, create and tag steps as the UI-thread branch of instantiateItem, in the
     * same order, once posted to the UI thread; any failure is sent to handleError.
     */
    private static class AddAndCreateViewRunnable implements Runnable {

        private final ViewGroup vContainer;
        private final EditGroupView vEditGroupView;
        private final FrameLayout.LayoutParams lp;
        private final int nZoomX;
        private final int nZoomY;
        private final String sGroup;


        public AddAndCreateViewRunnable (ViewGroup container,EditGroupView editGroupView, FrameLayout.LayoutParams lp,int nZoomX,int nZoomY
                ,String sGroup) {
            this.vContainer = container;
            this.vEditGroupView = editGroupView;
            this.lp = lp;
            this.nZoomX = nZoomX;
            this.nZoomY = nZoomY;
            this.sGroup = sGroup;
        }

        @Override
        public void run() {

            try
            {
                vContainer.addView(vEditGroupView, lp);
                vEditGroupView.createView(-1, -1, nZoomX, nZoomY);
                vEditGroupView.setTag(Utils.getTagFormat("##GROUP##", sGroup));

            }
            catch (Exception ex) {

                handleError(vContainer,ex);

            }
        }
    }

    /**
     * Uses the view's context to find the activity; outside a XoneBaseActivity the error is only
     * printed.
     */
    private static void handleError(View view, Exception err) {

        final Context context = view.getContext();

        if(context instanceof XoneBaseActivity) {
            ((XoneBaseActivity) context).handleError(err);
            return;
        }

        err.printStackTrace();

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void startUpdate(ViewGroup container) {

    }

    /**
     * saveState returns null, so there is never any stored state to restore.
     */
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {
        //No estado.
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
