/*
 * Supplies the pages of a swipeable edit screen, one fragment for each visible layout group of a
 * data object. The constructor takes the layout's ordered group keys minus the tab and floating
 * groups. getCount and getItem both walk that list through isVisibleGroup, so the page count and
 * the page lookup agree on which groups are shown. Each page is an EditFragmentView that receives
 * the handler, object, layout and sizes through setSource. The same values are also kept in static
 * fields, which the fragment reads when it is rebuilt without them.
 */
package com.pelvera.android.framework.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class EditFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Held weakly so the adapter does not keep the activity alive; getItem and getBaseActivity
     * read it back and may get null.
     */
    private final WeakReference<Context> weakReferenceContext;
    /**
     * True until the first page is built; it marks that page as the first group and lets it tell
     * the dispatcher which group is current.
     */
    private boolean bFirstView;
    /**
     * Static copies shared by every EditFragmentView; each new adapter overwrites them.
     */
    private static int _ZoomX;
    private static int _ZoomY;
    private static int _MaxScreenHeight;
    private static int _MaxScreenWidth;
    private static Handler _handler;
    private static IXoneObject _objItem;
    private static XoneDataLayout _rootLayout;
    /**
     * Stays null when the constructor gets a null layout; getCount then catches the resulting
     * failure and reports zero pages.
     */
    private List<String> _groupKeys;
    /**
     * Group named by the collection's "fixed-group" property; isVisibleGroup never turns it into a
     * page.
     */
    private String _fixedGroup;
    private final Handler mHandler;
    private final IXoneObject mObjItem;
    private final XoneDataLayout mRootLayout;
    private final int mZoomX, mZoomY, mMaxScreenWidth, mMaxScreenHeight;

    public EditFragmentAdapter(FragmentManager fm,
                               Context context,
                               Handler handler,
                               IXoneObject role,
                               XoneDataLayout layout,
                               List<String> tabs_groups,
                               HashMap<String, EditGroupView> floating_groups,
                               int maxScreenWidth,
                               int maxScreenHeight,
                               int ZoomX,
                               int ZoomY)
    {
        super(fm);

        weakReferenceContext = new WeakReference<>(context);
        _handler = handler;
        _objItem = role;
        _rootLayout = layout;
        mHandler = handler;
        mObjItem = role;
        mRootLayout = layout;
        mZoomX = ZoomX;
        mZoomY = ZoomY;
        mMaxScreenWidth = maxScreenWidth;
        mMaxScreenHeight = maxScreenHeight;
        if (null != layout)
            _groupKeys = getNormalGroups(tabs_groups, floating_groups, layout.getOrderedKeys());
        _ZoomX = ZoomX;
        _ZoomY = ZoomY;
        _MaxScreenWidth = maxScreenWidth;
        _MaxScreenHeight = maxScreenHeight;

        // A failure here is only logged, leaving _fixedGroup null so that no group is excluded as
        // fixed.
        try {
            _fixedGroup = _objItem.getOwnerCollection().CollPropertyValue("fixed-group");
        } catch (Exception e) {
            e.printStackTrace();
        }

        bFirstView = true;
    }

    @Override
    public int getCount() {
        try {
            return getCountVisiblesGroups(_groupKeys);
        } catch (Exception e) {
            e.printStackTrace();
            // Any error while evaluating visibility shows up as an empty pager instead of a crash.
            return 0;
        }
    }

    /**
     * Left empty, unlike FragmentPagerAdapter's own version, so the fragments of pages scrolled
     * out of range are not detached.
     */
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {}

    /**
     * A group is hidden when it is the fixed group or when its "disablevisible" formula, evaluated
     * against the object, is true; an empty formula means the group is visible.
     */
    private boolean isVisibleGroup(String group) throws Exception {
        if (group.equals(_fixedGroup))
            return false;

        String disable_visible = mObjItem.getOwnerCollection().GroupPropertyValue(group, "disablevisible");
        return TextUtils.isEmpty(disable_visible) || !FormulaUtils.evalFormula(mObjItem, disable_visible);
    }

    private int getCountVisiblesGroups(List<String> groups) throws Exception {
        int count = 0;
        for (int i = 0; i < groups.size(); i++)
            if (isVisibleGroup(groups.get(i)))
                count++;

        return count;
    }

    /**
     * count starts at -1 and rises on each visible group, so it equals the index among visible
     * groups. For groups A (hidden), B, C and position 1: A leaves -1, B gives 0, C gives 1, and C
     * is returned. Null means the position is past the last visible group.
     */
    private String getVisibleGroup(List<String> groups, int position) throws Exception {
        int count = -1;
        for (int i = 0; i < groups.size(); i++) {
            String group = groups.get(i);
            if (isVisibleGroup(group))
                count++;

            if (position == count)
                return group;
        }

        return null;
    }

    /**
     * When either collection has entries, every tab group key and floating group key is removed,
     * so those groups are not repeated as pages; otherwise the layout's list is returned
     * unchanged.
     */
    private List<String> getNormalGroups(List<String> tabs_groups, HashMap<String, EditGroupView> floating_groups, List<String> groups) {
        if ((null != tabs_groups && tabs_groups.size() > 0) || (null != floating_groups && floating_groups.size() > 0)) {
            groups = groups.subList(0, groups.size());
            if (null != tabs_groups)
                groups.removeAll(tabs_groups);
            if (null != floating_groups)
                groups.removeAll(floating_groups.keySet());
        }

        return groups;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            String groupCtrl = getVisibleGroup(_groupKeys, position);
            // A position beyond the visible groups yields no fragment.
            if (TextUtils.isEmpty(groupCtrl))
                return null;

            // Only the first page built sets the dispatcher's current group.
            if (bFirstView) {
                ViewDispatcher dispatcher = getBaseActivity().getDispatcher();
                if (null != dispatcher) dispatcher.setCurrentGroup(groupCtrl);
            }

            // The group name and first-page flag go into the arguments, which the framework keeps;
            // the object data passed by setSource lives only in fields.
            Fragment fragment =  EditFragmentView.newInstance(groupCtrl, bFirstView);
            ((EditFragmentView) fragment).setSource(mHandler, mObjItem, mRootLayout, mMaxScreenWidth, mMaxScreenHeight, mZoomX, mZoomY);
            bFirstView = false;
            return fragment;
        } catch (Exception e) {
            // Errors are reported through the activity when it is still reachable, and are
            // otherwise only logged.
            XoneBaseActivity baseActivity = getBaseActivity();
            if (null != baseActivity) baseActivity.handleError(e);
            else e.printStackTrace();
        }
        return null;
    }

    private <T extends Context> T getContext() {
        return (T) weakReferenceContext.get();
    }

    private XoneBaseActivity getBaseActivity() {
        return (XoneBaseActivity) getContext();
    }

    /**
     * One page: it builds an EditGroupView for its group and fills the inflated container with it.
     */
    public static class EditFragmentView extends Fragment {

        private Handler mHandler;
        private IXoneObject mObjItem;
        private XoneDataLayout mRootLayout;
        private int mZoomX, mZoomY, mMaxScreenWidth, mMaxScreenHeight;

        private void setSource(Handler handler, IXoneObject objItem, XoneDataLayout rootLayout, int maxScreenWidth, int maxScreenHeight, int zoomX, int zoomY) {
            mHandler = handler;
            mObjItem = objItem;
            mRootLayout = rootLayout;
            mMaxScreenWidth = maxScreenWidth;
            mMaxScreenHeight = maxScreenHeight;
            mZoomX = zoomX;
            mZoomY = zoomY;
        }

        public static Fragment newInstance(String group, boolean bFirstView) {
            Fragment fragment = new EditFragmentView();

            Bundle args = new Bundle();
            args.putString("group", group);
            args.putBoolean("isFirstGroup", bFirstView);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_container, container, false);

            Bundle args = getArguments();
            // Arguments come from newInstance; a fragment created any other way fails here.
            if (args == null) throw new NullPointerException("Cannot get arguments");

            String groupCtrl = args.getString("group");

            EditGroupView groupView = new EditGroupView(getContext());
            // This uses the values of the adapter that built this page, or the statics of the latest
            // adapter when the page was recreated, and the layout must be non-null here.
            if (null == mRootLayout)
                setSource(_handler, _objItem, _rootLayout, _MaxScreenWidth, _MaxScreenHeight, _ZoomX, _ZoomY);
            // mRootLayout.get(groupCtrl) supplies the layout of this page's group.
            groupView.initEditGroupView(mHandler, mObjItem, mRootLayout.get(groupCtrl), groupCtrl, mMaxScreenWidth, mMaxScreenHeight);
            try {
                groupView.createView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, mZoomX, mZoomY);
            } catch (Exception e) {
                // A failure while creating the controls is handed to the activity; the view is
                // still added below.
                getBaseActivity().handleError(e);
            }

            final String strTagFormat = "##GROUP##";
            // The view is tagged with the "##GROUP##" format filled with the group name, so it can
            // be looked up by group.
            groupView.setTag(Utils.getTagFormat(strTagFormat, groupCtrl));
            // Matching the parent's size and aligning to all four edges makes the group fill the
            // container.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ((ViewGroup)rootView).addView(groupView, layoutParams);
            return rootView;
        }

        /**
         * Casts the hosting context to IXoneActivity; it is used here only to report errors.
         */
        private IXoneActivity getBaseActivity() {
            return (IXoneActivity) getContext();
        }
    }
}
