/*
 * Sets up video playback inside a container view when run: createVideo checks that the activity is
 * alive, marks the property selected, resolves the video path and then builds one of two players.
 * When the path's authority contains "youtube" or "ooyala", a WebView is reused or created, added
 * to the caller's shared list and loaded with a generated page. Otherwise a VideoView is reused or
 * created and given a media controller. The runnable is also the container's click listener, which
 * reloads the web page, and the VideoView's touch listener, which toggles the controller and hides
 * it again after 3 seconds. createVideo must run first, because it fills sVideoPath, sAuthority
 * and the player fields that the listeners read.
 */
package com.pelvera.android.framework.runnables;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.listeners.DisableEditTouchListener;
import com.pelvera.android.framework.listeners.VideoPlayerOnErrorLogger;
import com.pelvera.android.framework.listeners.VideoPlayerSeekToPreparedListener;
import com.pelvera.android.framework.views.XOneExtendedVideoView;
import com.pelvera.android.framework.webclients.XOneVideoPlayerWebClient;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class PlayVideoRunnable implements Runnable,
        View.OnTouchListener, View.OnClickListener {

    /**
     * Held weakly so that a queued or listening runnable does not keep a finished activity alive;
     * every use goes through getBaseActivity.
     */
    private final WeakReference<IXoneActivity> weakReferenceBaseActivity;
    private final IXoneObject dataObject;
    /**
     * List owned by the caller; createWebViewPlayer adds its WebView at most once, and a null list
     * skips that step.
     */
    private final CopyOnWriteArrayList<WebView> lstWebViewVideoPlayers;
    private final ViewGroup vContainer;
    private final String sProp;
    private final boolean bDisableEdit;
    private final boolean bIsAutoplay;
    private final boolean bKeepAspectRatio;
    /**
     * When this is empty at construction, createVideo resolves it from the field's "path" property
     * and keeps the result for later calls.
     */
    private String sVideoPath;
    /**
     * Set by createVideo and read again by onClick, so a click picks the same page type as the
     * first load.
     */
    private String sAuthority;
    /**
     * Only set on the VideoView branch; onTouch does nothing while it is null.
     */
    private VideoView vVideo;

    /**
     * Created lazily and set to null after cancel, because a cancelled Timer cannot schedule more
     * tasks, so the next show needs a fresh one.
     */
    private Timer timer;
    /**
     * Only set on the WebView branch; onClick acts only once it is non-null.
     */
    private WebView mWebVideoView;

    public PlayVideoRunnable(final IXoneActivity baseActivity,
                             final IXoneObject dataObject,
                             final CopyOnWriteArrayList<WebView> lstWebViewVideoPlayers,
                             final ViewGroup vContainer,
                             final String sProp,
                             final boolean bDisableEdit,
                             final boolean bIsAutoplay,
                             final String sVideoPath,
                             final boolean bKeepAspectRatio) {

        weakReferenceBaseActivity = new WeakReference<>(baseActivity);
        this.dataObject = dataObject;
        this.lstWebViewVideoPlayers = lstWebViewVideoPlayers;
        this.vContainer = vContainer;
        this.sProp = sProp;
        this.bDisableEdit = bDisableEdit;
        this.bIsAutoplay = bIsAutoplay;
        this.sVideoPath = sVideoPath;
        this.bKeepAspectRatio = bKeepAspectRatio;
    }

    @Override
    public void onClick(View view) {
        // Only clicks on the container itself count, and only after createWebViewPlayer has built
        // the web player.
        if ((view == vContainer) && (mWebVideoView != null)) {
            vContainer.setBackgroundResource(0);
            try {
                if (bIsAutoplay) {
                    if(sAuthority == null) sAuthority = "";
                    // The type index is 0 when the authority contains "youtube", 1 when it
                    // contains "ooyala" and 2 otherwise; the "autoplay-mode" field property
                    // becomes the autoplay flag, or 0 when it is not a number.
                    this.playWebVideo(mWebVideoView, sVideoPath, sAuthority.contains("youtube") ? 0 : sAuthority.contains("ooyala") ? 1 : 2, NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "autoplay-mode"), 0));

                }
            } catch (Exception ex) {
                // A failed reload is only printed, so the player is still made visible below.
                ex.printStackTrace();
            }

            mWebVideoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void run() {
        try {
            // Exceptions from setup go to the activity's error handler, or are printed when the
            // activity is gone.
            createVideo();
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        if (vVideo == null)
            return false;

        if (v != vVideo)
            return false;

        ViewParent parent = vVideo.getParent();
        // Needs a FrameLayout parent holding at least one view besides the video; the last child
        // is the one toggled.
        if (!(parent instanceof FrameLayout))
            return false;

        FrameLayout frameLayout = (FrameLayout) parent;
        int nChildren = frameLayout.getChildCount();
        if (nChildren <= 1)
            return false;

        IXoneActivity baseActivity = getBaseActivity();
        if(baseActivity == null) {
            return false;
        }

        // Example: a tap while the last child is GONE shows it and schedules a task for 3000 ms
        // later. That task calls onTouch, finds the child visible, cancels the timer and hides the
        // child. A second tap before then hides it at once.
        View child = frameLayout.getChildAt(nChildren - 1);
        if (child.getVisibility() == View.GONE) {
            // Visibility changes are posted with runOnUiThread because this method may be running
            // on the Timer thread.
            baseActivity.runOnUiThread(new SetVisibilityRunnable(child, View.VISIBLE));

            if (timer == null)
                timer = new Timer();

            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    onTouch(vVideo, null);
                }
            }, 3000);
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            baseActivity.runOnUiThread(new SetVisibilityRunnable(child, View.GONE));
        }

        // Every path returns false, so the touch is not consumed and the VideoView still receives
        // it.
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void playWebVideo (WebView mWebVideoView,
                               String url,
                               int type,
                               int autoPlay){

        // Does nothing when the view or its settings are null.
        if(null == mWebVideoView) return;

        WebSettings mWebSettings;
        mWebSettings = mWebVideoView.getSettings();
        if(null == mWebSettings) return;

        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setJavaScriptEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mWebSettings.setPluginState(WebSettings.PluginState.ON);
        }

        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);


        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebSettings.setLoadWithOverviewMode(true);

        mWebVideoView.setInitialScale(2);
        mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        // Types 0 and 1 load a generated HTML page passed as Base64 data; any other type loads the
        // URL directly.
        if(type == 0) {
            // The URL is HTML-encoded before it goes into the src attribute, so quotes or
            // ampersands in it cannot end the attribute early.
            mWebVideoView.loadData(toBase64Html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head>" +
                            "<body style=\"margin:0; pading:0; background-color: black;\">" +
                            "<embed style=\"width:100%; height:100%\" " +
                            "src=\"./FLVPlayer.swf?fullscreen=true&video=" + TextUtils.htmlEncode(url) + "\" autoplay=\"true\" " +
                            "quality=\"high\" bgcolor=\"#000000\" name=\"VideoPlayer\" align=\"middle\" allowScriptAccess=\"*\" " +
                            "allowFullScreen=\"true\" type=\"application/x-shockwave-flash\" " +
                            "pluginspage=\"http://www.macromedia.com/go/getflashplayer\">" +
                            "</embed></body></html>"),
                    "text/html", "base64");
        } else if(type==1){
            StringBuilder sb = new StringBuilder();

            sb
            .append("<!DOCTYPE html>")
            .append("<html>")
            .append("<head>")
            .append("<meta charset=\"utf-8\">")
            .append("</head>")
            .append("<body style=\"margin:0; pading:0; background-color: black;\">")
            .append("<embed style=\"width:100%; height:100%\" ")
            .append("src=\"").append(TextUtils.htmlEncode(url)).append("\" ")
            .append("bgcolor=\'#000000\' name=\'ooyalaPlayer_2wsyk_h3edkka8\' align=\'middle\' play=\'true\' loop=\'false\' allowscriptaccess=\'always\' allowfullscreen=\'true\' type=\'application/x-shockwave-flash\' ")
            .append("flashvars=\'&embedCode=");

            try {
                URI uri = new URI(url);
                String query = uri.getQuery();
                String[] pairs = query.split("&");
                String[] keyValue;
                for (String pair : pairs) {
                    keyValue = pair.split("=");
                    if(keyValue[0].toLowerCase().equals("embedcode") && keyValue.length > 1){
                        url = keyValue[1];
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            sb
            .append(TextUtils.htmlEncode(url))
            .append("&videoPcode=OOYALA_PCODE_PLACEHOLDER' >")
            .append("</embed>")
            .append("</body>")
            .append("</html>");

            mWebVideoView.loadData(toBase64Html(sb.toString()),"text/html", "base64");

        } else {
            if(url.indexOf("?") > 0){
                mWebVideoView.loadUrl(url + "&autoplay=" + autoPlay);
            } else {
                mWebVideoView.loadUrl(url + "?autoplay=" + autoPlay);
            }
        }

        // Installs the client for this page, giving it the data object, the property name and the
        // container.
        mWebVideoView.setWebViewClient(new XOneVideoPlayerWebClient(dataObject, sProp, vContainer));
    }

    private static String toBase64Html(String html) {
        // NO_PADDING drops the trailing '=' characters; the "base64" encoding argument passed to
        // loadData makes the WebView decode the text back into the page.
        return Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_PADDING);
    }

    public void createVideo() throws Exception {

        IXoneActivity baseActivity = getBaseActivity();
        if(baseActivity == null) {
            return;
        }

        if(baseActivity instanceof XoneBaseActivity) {
            XoneBaseActivity theActivity = (XoneBaseActivity)baseActivity;
            // When updateLastFocusedView reports false, the whole setup is skipped.
            if(!theActivity.updateLastFocusedView()) {
                return;
            }
        }

        if (vContainer == null)
            return;

        // The property is marked selected and the selected view cleared before the empty-property
        // check, so this happens even when sProp is empty.
        baseActivity.setPropSelected(sProp);
        baseActivity.setSelectedView(null);

        if (TextUtils.isEmpty(sProp)) {
            return;
        }

        if(StringUtils.IsEmptyString(sVideoPath)){
            IXoneAndroidApp iXoneAndroidApp = xoneApp.get();
            String applicationName = iXoneAndroidApp.getAppName();
            String applicationPath = iXoneAndroidApp.getExecutionPath();

            // The absolute path is built from the app name, the execution path, the data object
            // and the property's "path" value.
            sVideoPath = FrameworkUtils.getAbsolutePath(applicationName, applicationPath,
                    dataObject, sProp, dataObject.FieldPropertyValue(sProp, "path"));
        }

        // Usa un webview para youtube u ooyala y un VideoView en otro caso
        sAuthority = FrameworkUtils.getAuthority(sVideoPath);
        if(!TextUtils.isEmpty(sAuthority) &&
                (sAuthority.contains("youtube") || sAuthority.contains("ooyala")))
        {
            createWebViewPlayer(sAuthority);
        } else {
            createVideoViewPlayer();
        }
    }

    private void createWebViewPlayer(String sAuthority) throws Exception {
        IXoneActivity baseActivity = getBaseActivity();
        if(baseActivity == null) {
            return;
        }

        // Reuses a WebView that already has the player id, so running again does not stack
        // players; a new one is inserted at index 0, behind the existing children, and fills the
        // container.
        mWebVideoView = vContainer.findViewById(R.id.webviewplayer);
        if (mWebVideoView == null) {
            mWebVideoView = new WebView((Context) baseActivity);
            vContainer.addView(mWebVideoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            mWebVideoView.setId(R.id.webviewplayer);
        }

        // The touch listener and the enabled state below both follow bDisableEdit.
        mWebVideoView.setOnTouchListener(new DisableEditTouchListener(bDisableEdit));

        mWebVideoView.setTag(sProp);

        // Inserta el webview en la lista de reproductores
        if (lstWebViewVideoPlayers != null &&
                !lstWebViewVideoPlayers.contains(mWebVideoView)) {
            lstWebViewVideoPlayers.add(mWebVideoView);
        }

        playWebVideo(mWebVideoView, sVideoPath, sAuthority.contains("youtube") ? 0 : sAuthority.contains("ooyala") ? 1 : 2,
                NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "autoplay-mode"), 0));
        mWebVideoView.requestFocus();
        mWebVideoView.setVisibility(View.VISIBLE);
        mWebVideoView.setEnabled(!bDisableEdit);

        vContainer.setClickable(true);
        // With this registered, a later click on the container reloads the page through onClick.
        vContainer.setOnClickListener(this);
    }

    private void createVideoViewPlayer() {
        View oView = vContainer.findViewById(R.id.videoplayer);

        // Only an existing view with the player id that is a VideoView is reused; otherwise an
        // extended video view is created and added.
        if (oView instanceof VideoView) {
            vVideo = (VideoView) oView;
        } else {
            IXoneActivity baseActivity = getBaseActivity();
            if(baseActivity == null) {
                return;
            }

            vVideo = new XOneExtendedVideoView((Context) baseActivity);
            ((XOneExtendedVideoView)vVideo).init(bKeepAspectRatio);
            vVideo.setOnErrorListener(new VideoPlayerOnErrorLogger());
            ViewGroup.LayoutParams videoLayoutParams;
            // In a ConstraintLayout the wrap-content video is constrained to all four parent
            // edges, which centres it; other containers get plain wrap-content params.
            if (vContainer instanceof ConstraintLayout) {
                videoLayoutParams = new ConstraintLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                ((ConstraintLayout.LayoutParams) videoLayoutParams).topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                ((ConstraintLayout.LayoutParams) videoLayoutParams).leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                ((ConstraintLayout.LayoutParams) videoLayoutParams).rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                ((ConstraintLayout.LayoutParams) videoLayoutParams).bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            } else {
                videoLayoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
            }

            vContainer.addView(vVideo, videoLayoutParams);

            vVideo.setId(R.id.videoplayer);
        }

        // An online URI is preferred; a non-empty path that is not online is passed to
        // setVideoPath; with neither, the player is hidden.
        Uri onlineUri = FrameworkUtils.getOnlineUri(sVideoPath);
        boolean bIsPathAvailable = onlineUri != null;
        if (bIsPathAvailable) {
            vVideo.setVideoURI(onlineUri);
        } else {
            bIsPathAvailable = !TextUtils.isEmpty(sVideoPath);

            if (bIsPathAvailable) {
                vVideo.setVideoPath(sVideoPath);
            }
        }

        // With no usable path, the video and any existing controller are hidden and the no_video
        // drawable is shown as the container background; the early return means no listeners are
        // attached and playback never starts.
        if (!bIsPathAvailable) {
            vVideo.setVisibility(View.GONE);

            MediaController oMediaController = vContainer.findViewById(R.id.videoplayer_mediacontroller);
            if (oMediaController != null) {
                oMediaController.setVisibility(View.GONE);
            }

            vContainer.setBackgroundResource(R.drawable.no_video);

            return;
        }

        // Clears a no_video background left by an earlier run.
        vContainer.setBackgroundResource(0);

        addMediaController(vContainer, vVideo);

        // Lets onTouch toggle the controller when the video is tapped.
        vVideo.setOnTouchListener(this);
        VideoPlayerSeekToPreparedListener oPrepareListener = new VideoPlayerSeekToPreparedListener(vVideo);

        vVideo.setOnPreparedListener(oPrepareListener);

        vVideo.requestFocus();

        vVideo.setVisibility(View.VISIBLE);

        // Playback starts here only when editing is allowed and autoplay is on.
        if (!bDisableEdit && bIsAutoplay) {
            vVideo.start();
        }
    }

    private void addMediaController(ViewGroup vContainer, VideoView vVideo) {
        // An existing controller with the id is shown again and returned as is; only a newly
        // created one is attached with setMediaController.
        MediaController oMediaController = vContainer.findViewById(R.id.videoplayer_mediacontroller);
        if (oMediaController != null) {
            oMediaController.setVisibility(View.VISIBLE);

            return;
        }

        oMediaController = new MediaController(vVideo.getContext());
        oMediaController.setVisibility(View.VISIBLE);
        oMediaController.setId(R.id.videoplayer_mediacontroller);

        vVideo.setMediaController(oMediaController);

        // Detaches the controller from any parent first, since addView throws when the child
        // already has one.
        ViewParent oMediaControllerParent = oMediaController.getParent();
        if (oMediaControllerParent instanceof ViewGroup) {
            ((ViewGroup) oMediaControllerParent).removeView(oMediaController);
        }

        ViewGroup.MarginLayoutParams oLayoutParams;

        // In a ConstraintLayout the full-width controller is pinned to the bottom edge; other
        // containers get LinearLayout params.
        if (vContainer instanceof ConstraintLayout) {
            oLayoutParams = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ((ConstraintLayout.LayoutParams) oLayoutParams).bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        } else {
            oLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Added after the video, so when the container is the video's FrameLayout parent the
        // controller comes after the video in child order, which makes it the child that onTouch
        // toggles unless more views follow.
        vContainer.addView(oMediaController, oLayoutParams);
    }

    public IXoneActivity getBaseActivity() {
        // Returns null when the activity has been collected or reports itself destroyed; callers
        // treat null as a reason to stop.
        IXoneActivity baseActivity = weakReferenceBaseActivity.get();
        if(baseActivity == null) {
            return null;
        } else if(baseActivity.isDestroyedCompat()) {
            return null;
        }

        return baseActivity;
    }

    /**
     * Sends the error to the live activity's handler, or prints the stack trace when the activity
     * is gone.
     */
    private void handleError(Throwable e) {
        IXoneActivity baseActivity = getBaseActivity();
        if(baseActivity != null) {
            baseActivity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }
}
