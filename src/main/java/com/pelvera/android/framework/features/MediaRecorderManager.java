/*
 * Holds one process-wide MediaRecorder for audio capture and, when recording stops, hands the
 * output file path to the current edit screen. Callers configure it in MediaRecorder's required
 * order: getInstance, reset (audio source and listeners), output format, audio encoder, output
 * file and optional max duration, then start. Stopping, either explicitly or on the max-duration
 * info event, resets the recorder to its idle state. Because of that, reset must be called again
 * before the next recording.
 */
package com.pelvera.android.framework.features;

import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.IOException;

public class MediaRecorderManager implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    private MediaRecorder mediaRecorder = null;
    private String sOutputFile;
    private String sCallbackNode = null;
    private String sDestinationProperty;
    private boolean bIsRecording;
    private static MediaRecorderManager instance = null;

    private MediaRecorderManager() {
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Lazily creates the single instance and its recorder on the first call; later calls return
     * the same object.
     */
    public static MediaRecorderManager getInstance() {
        if (instance == null) {
            final MediaRecorderManager manager = new MediaRecorderManager();
            manager.setMediaRecorder(new MediaRecorder());

            instance = manager;
        }

        return instance;
    }

    private void setMediaRecorder(MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    /**
     * Without a current edit view, the recorder is stopped and any failure is only printed. With
     * one, the destination property is set to the output path and the callback node is scheduled
     * with that path as its only argument. Both settings are then cleared so they do not carry
     * over into the next recording.
     */
    public void stopAudioRecord() {
        XoneBaseActivity xoneActivity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (xoneActivity == null) {
            try {
                stopMediaRecorder();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            bIsRecording = false;
        }
        else {
            // Returns false only when no recorder is set; nothing is stopped then, no callback
            // runs and the recording flag keeps its value.
            if (!stopMediaRecorder()) {
                return;
            }

            final ExecuteNodeAsyncTask execNode = new ExecuteNodeAsyncTask(xoneActivity, xoneActivity.getDataObject(),
                    xoneActivity.getHandler(), getCallbackNode(), new Object[]{sOutputFile});

            if (!TextUtils.isEmpty(sDestinationProperty)) {
                xoneActivity.UpdateDataObjectValueV3(xoneActivity.getDataObject(), sDestinationProperty,
                        new Object[]{sOutputFile}, false, false);
            }

            // Cleared before the task runs; the task already received the node name when it was
            // constructed.
            setCallbackNode(null);
            setDestinationProperty(null);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                execNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                execNode.execute();
            }

            bIsRecording = false;
        }
    }

    /**
     * stop is followed by reset, which returns the recorder to its initial state. Its audio source
     * and listeners are gone until reset() is called again.
     */
    private boolean stopMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.stop();
            mediaRecorder.reset();

            return true;
        }

        return false;
    }

    /**
     * Must come first in the configuration sequence, because MediaRecorder requires the audio
     * source before the output format. It also registers this manager for info and error events.
     */
    public void reset() {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOnInfoListener(this);
        mediaRecorder.setOnErrorListener(this);
    }

    public void setOutputFormat(int format) {
        mediaRecorder.setOutputFormat(format);
    }

    public void setAudioEncoder(int encoder) {
        mediaRecorder.setAudioEncoder(encoder);
    }

    public void setOutputFile(String path) {
        sOutputFile = path;
        mediaRecorder.setOutputFile(path);
    }

    public void setMaxDuration(int max_duration) {
        mediaRecorder.setMaxDuration(max_duration);
    }

    public void setCallbackNode(String node) {
        sCallbackNode = node;
    }

    public void setDestinationProperty(String sDestinationProperty) {
        this.sDestinationProperty = sDestinationProperty;
    }

    private String getCallbackNode() {
        return sCallbackNode;
    }

    /**
     * prepare must follow the full configuration; an IOException from prepare or start leaves the
     * recording flag false.
     */
    public void start() throws IOException {
        mediaRecorder.prepare();
        mediaRecorder.start();
        bIsRecording = true;
    }

    public boolean isRecording() {
        return bIsRecording;
    }

    @Override
    public void onInfo(MediaRecorder mr, int nWhat, int nExtra) {
        // Reaching the configured max duration stops recording through the same path as a manual
        // stop, so the callback node still runs.
        if (nWhat == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            stopAudioRecord();
        }
    }

    @Override
    public void onError(MediaRecorder mr, int nWhat, int nExtra) {
        Utils.DebugLog("XoneAndroidFramework", "MediaRecorderManager onError(): An error has happened. nWhat: " + nWhat + " nExtra: " + nExtra);
    }
}
