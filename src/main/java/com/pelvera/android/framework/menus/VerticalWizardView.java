package com.pelvera.android.framework.menus;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.listeners.OnOneOffItemClickListener;
import com.pelvera.android.framework.mainEntry;

import java.util.ArrayList;

/**
 * The main menu of an app (appwizard.xml) as a row of pages, one page wide each: the first page
 * lists the entries of the menu, and every entry that has entries of its own gets a page further
 * right. A page shows its entries as a list (text mode, 1) or as a grid (grid mode, 2). The pages
 * are swiped sideways and snap to whole pages; a tap on a submenu entry moves to its page.
 */
public class VerticalWizardView extends HorizontalScrollView {

    private static final int APP_WIZARD_MODE_GRID = 2;

    private final LinearLayout vPagesLayout;
    private final ArrayList<MenuParentItem> lstPages = new ArrayList<>();
    private int nPageWidth;
    private int nCurrentSelect;
    private boolean bFlung;

    public VerticalWizardView(mainEntry activity, MenuParentItem menu, int nMenusMode, int nCurrentSelect, int nWidth) {
        super(activity);
        setId(R.id.appwizard_view);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        nPageWidth = nWidth > 0 ? nWidth : activity.getResources().getDisplayMetrics().widthPixels;

        vPagesLayout = new LinearLayout(activity);
        vPagesLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(vPagesLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addPages(menu);
        for (MenuParentItem page : lstPages) {
            MainWizardView vPage = new MainWizardView(activity, page);
            vPage.setOrientation(LinearLayout.VERTICAL);
            View vContent;
            if (nMenusMode == APP_WIZARD_MODE_GRID) {
                MenuGridView vGrid = new MenuGridView(activity);
                vGrid.init(page, activity.getHandler());
                vContent = vGrid;
            } else {
                vContent = new VerticalListView(activity, page);
            }
            vPage.addView(vContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            vPagesLayout.addView(vPage, new LinearLayout.LayoutParams(nPageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        this.nCurrentSelect = clampPage(nCurrentSelect);
    }

    /**
     * The menu itself is the first page; then, depth first, every entry with entries of its own.
     */
    private void addPages(MenuParentItem menu) {
        if (menu == null)
            return;
        lstPages.add(menu);
        ArrayList<MenuParentItem> lstChildren = menu.getMenuList();
        if (lstChildren == null)
            return;
        for (MenuParentItem child : lstChildren) {
            if (child != null && child.getMenuList() != null && child.getMenuList().size() > 0)
                addPages(child);
        }
    }

    private int clampPage(int nPage) {
        if (nPage < 0 || lstPages.isEmpty())
            return 0;
        return Math.min(nPage, lstPages.size() - 1);
    }

    public int getCurrentSelect() {
        return nCurrentSelect;
    }

    public void moveTo(int nPage) {
        nCurrentSelect = clampPage(nPage);
        scrollTo(nCurrentSelect * nPageWidth, 0);
    }

    public void moveToMenu(MenuParentItem menu) {
        int nPage = lstPages.indexOf(menu);
        if (nPage < 0)
            return;
        nCurrentSelect = nPage;
        smoothScrollTo(nPage * nPageWidth, 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || w == nPageWidth)
            return;
        nPageWidth = w;
        for (int i = 0; i < vPagesLayout.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = vPagesLayout.getChildAt(i).getLayoutParams();
            lp.width = w;
            vPagesLayout.getChildAt(i).setLayoutParams(lp);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Keeps the selected page in view after the pages are (re)laid out.
        if (getScrollX() != nCurrentSelect * nPageWidth)
            scrollTo(nCurrentSelect * nPageWidth, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        bFlung = false;
        boolean bResult = super.onTouchEvent(ev);
        int nAction = ev.getActionMasked();
        if (!bFlung && (nAction == MotionEvent.ACTION_UP || nAction == MotionEvent.ACTION_CANCEL)) {
            // Without a fling it snaps to the page that shows most.
            nCurrentSelect = clampPage(Math.round(getScrollX() / (float) nPageWidth));
            smoothScrollTo(nCurrentSelect * nPageWidth, 0);
        }
        return bResult;
    }

    @Override
    public void fling(int velocityX) {
        // A fling turns one page in its direction instead of scrolling freely.
        bFlung = true;
        nCurrentSelect = clampPage(nCurrentSelect + (velocityX > 0 ? 1 : -1));
        smoothScrollTo(nCurrentSelect * nPageWidth, 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Back on the menu (a screen opened from it has closed): its entries take clicks again.
        if (hasWindowFocus)
            resetOnOneOffClickListeners();
    }

    private void resetOnOneOffClickListeners() {
        for (int i = 0; i < vPagesLayout.getChildCount(); i++) {
            View vPage = vPagesLayout.getChildAt(i);
            if (!(vPage instanceof ViewGroup) || ((ViewGroup) vPage).getChildCount() == 0)
                continue;
            View vContent = ((ViewGroup) vPage).getChildAt(0);
            if (vContent instanceof AdapterView) {
                AdapterView.OnItemClickListener listener = ((AdapterView<?>) vContent).getOnItemClickListener();
                if (listener instanceof OnOneOffItemClickListener)
                    ((OnOneOffItemClickListener) listener).reset();
            }
        }
    }
}
