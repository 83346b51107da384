/*
 * Declares the screen part that builds and refreshes the controls of one data object, cleans them
 * and their web views up, and animates frames and properties or shows a frame full screen. Because
 * it extends the click, focus, touch, long-click and checked-change listener interfaces, an
 * implementation is itself a listener it can set on its own controls.
 */
package com.pelvera.interfaces;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen part that holds the controls of a data object (edit screen, dialog, content).
 */
public interface IEditBaseContent extends View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener,
        View.OnLongClickListener, CompoundButton.OnCheckedChangeListener {
    Handler getUiHandler();

    int getScreenWidth();

    int getScreenHeight();

    IXoneActivity getXoneActivity();

    void cleanAll();

    void cleanAll(boolean checkArea, boolean checkSubObject);

    void cleanWebViews(boolean checkSwipe);

    void cleanWebViews(boolean layoutContent, boolean checkSwipe);

    WebView getWebView();

    /**
     * A CopyOnWriteArrayList lets callers iterate the players while other code adds or removes
     * them without ConcurrentModificationException; each change copies the backing array, so it
     * suits a list read more often than changed.
     */
    CopyOnWriteArrayList<WebView> getWebViewVideoPlayers();

    void goToOriginalUrl();

    void createView(Handler handler, String collName, XoneDataLayout dataLayout, IXoneObject dataObject, int posX, int posY, int sizeW, boolean fin, int maxLines, int formWidth);

    /**
     * One overload refreshes from a layout, with refreshOnlyData and a set of prop names in
     * onlyDataProps; the next refreshes a list of PropData for a given object with a set of
     * changed prop names.
     */
    void refreshContentView(Context parent, XoneDataLayout dataLayout, int maxLines, int width, boolean refreshOnlyData, HashSet<String> onlyDataProps, int xPos, int yPos);

    void refreshContentView(Context parent, List<PropData> propDataList, IXoneObject xoneObject, int maxLines, int width, HashSet<String> changedProps, int xPos, int yPos);

    void addViewToContentList(View view);

    void animateFrame(Context parent, View v, IXoneObject bindedObject, String infoAnimate, boolean validate, int maxAnimations);

    void animateProperty(Context parent, View v, IXoneObject bindedObject, String itemTag, boolean fromEditFrame, int maxAnimations);

    void showFrameInFullScreen(Context parent, View v, String urlOrHTML);
}
