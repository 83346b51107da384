package com.pelvera.android.framework.listeners;

import android.media.MediaPlayer;
import android.widget.VideoView;

import java.lang.ref.WeakReference;

/**
 * Holds the VideoView weakly, so a player callback does not keep the view alive.
 */
public class VideoPlayerSeekToPreparedListener implements MediaPlayer.OnPreparedListener
{
    private final WeakReference<VideoView> weakReferenceVideo;

    public VideoPlayerSeekToPreparedListener(final VideoView videoView)
    {
        weakReferenceVideo = new WeakReference<VideoView>(videoView);
    }

    /**
     * @param mp El objeto que ha preparado el player y está listo para su reproducción.
     */
    public void onPrepared(final MediaPlayer mp)
    {
        // Seeks to 100 ms once prepared; does nothing if the view has been collected.
        final VideoView videoView = weakReferenceVideo.get();
        if (videoView != null)
            videoView.seekTo(100);
    }
}
