/*
 * Turns a data layout into edit-frame pages for a ViewPager. When paging is on, each container
 * element gets its own page and all non-container elements share one extra page; otherwise a
 * single page shows the whole layout. instantiateItem first returns a frame already under the
 * container with the matching tag. Otherwise it builds an EditFramePage, gives it a focus-clearing
 * click listener if it has none, wraps it when needed, adds it, passes its hash to the dispatcher
 * and only then calls createView. No pager state is saved or restored.
 */
package com.pelvera.android.framework.adapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.listeners.LoseFocusClickListener;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;

public class EditContentAdapter extends PagerAdapter {

    private final XoneBaseActivity baseActivity;
    private final IXoneObject dataObject;
    private final XoneDataLayout dataLayout;
    private final int nParentWidth;
    private final int nParentHeight;
    private final int nScreenWidth;
    private final int nScreenHeight;
    private final int nZoomX;
    private final int nZoomY;
    /**
     * Computed once in the constructor, so later changes to the layout's pagination or element
     * count do not change the page count or the position mapping.
     */
    private boolean bIsPaging;

    public EditContentAdapter(XoneBaseActivity baseActivity,IXoneObject dataObject, XoneDataLayout dataLayout, int nParentWidth,int nParentHeight, int nScreenWidth
            ,int nScreenHeight,int nZoomX,int nZoomY) {

        this.baseActivity = baseActivity;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.bIsPaging = checkIfPaging();

    }


    /**
     * Example: elements [text, container A, text, container B] give 1 + 1 + 1 (shared page,
     * counted once) = 3 pages; a paginated layout with no elements gives 0.
     */
    @Override
    public int getCount() {

        if(bIsPaging) {

            int nResult = 0;

            // Keeps any number of non-container elements down to one shared page.
            boolean bSharedPageCounted = false;

            // One page per container, plus a single page for all non-container elements
            for (XoneDataLayout element : dataLayout.values()) {

                if (element.isContainer())
                    nResult += 1;
                else if (!bSharedPageCounted) {
                    nResult += 1;
                    bSharedPageCounted = true;
                }
            }

            return nResult;

        }

        return 1;

    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {

        XoneDataLayout localdataLayout;

        if(bIsPaging)
        {
            localdataLayout = XoneViewLayoutV2.getElementPosition(dataLayout,position);
        }
        else {

            localdataLayout = dataLayout;
        }

        // A frame already present under this tag is returned unchanged, so a page is not built
        // twice for the same property.
        EditFramePage frameV3 = (EditFramePage) container.findViewWithTag("##FRAME##" + localdataLayout.getPropData().getPropName());

        if (frameV3 != null)
            return frameV3;

        try {

            frameV3 = new EditFramePage(container.getContext());

            // The container is cast to IEditBaseContent, so the adapter works only with such
            // containers; the hidden flag comes from the root layout for every page, not from the
            // page's own element.
            frameV3.initEditFrame(localdataLayout, (IEditBaseContent) container, dataObject, dataLayout.isHidden(), nParentWidth,
                    nParentHeight, nScreenWidth, nScreenHeight, 1, nZoomX, nZoomY);

            if (frameV3.getOnClickListener() == null) {
                frameV3.setOnClickListener(new LoseFocusClickListener(baseActivity));
                frameV3.setSoundEffectsEnabled(false);
            }

            // When a wrapper is made, the wrapper is the view added and returned, so
            // isViewFromObject and destroyItem deal with the wrapper rather than the frame.
            View view = wrapViewIfNeeded(container,frameV3);
            container.addView(view);

            final ViewDispatcher dispatcher = baseActivity.getDispatcher();

            // The dispatcher receives the frame's hash before createView runs.
            if(dispatcher != null)
                dispatcher.setCurrentParentHashCode(frameV3.hashCode());

            frameV3.createView();

            return view;

        }
        catch (Exception ex) {

            // Runtime exceptions, including a failed cast, propagate unchanged; checked ones are
            // wrapped so the override can throw them.
            if(ex instanceof  RuntimeException)
                throw (RuntimeException) ex;

            throw new RuntimeException(ex);

        }

    }

    /**
     * instantiateItem returns the page view itself as the key object, so matching the view against
     * it is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Example: one container and no pagination gives true; one plain field gives false; two
     * elements without pagination give false.
     */
    private boolean checkIfPaging() {

        if(dataLayout.isPaginated())
            return true;

        //Pagina solo si el único elemento es un contenedor.
        if(dataLayout.size() == 1)
            return dataLayout.values().iterator().next().isContainer();

        return false;
    }

    private View wrapViewIfNeeded(ViewGroup container,View view) {


        // Wraps only when the container is a ViewPager whose parent is an EditDrawerGroupView; in
        // every other case the frame is added directly.
        if (container instanceof ViewPager && container.getParent() instanceof EditDrawerGroupView) {

            FrameLayout wrapper = new FrameLayout(view.getContext());

            wrapper.addView(view);
            return wrapper;

        }

        return view;

    }

}
