/*
 * Starts speech recognition on the UI thread through one shared SpeechRecognizer, created lazily
 * from the application context. Each request first checks the record-audio permission. When it is
 * missing, the listener's activity is asked to request it, and listening starts only once it is
 * granted. Results go to the listener passed in, which also supplies the activity and an optional
 * language.
 */
package com.pelvera.android.framework.features;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.listeners.XOneSpeechRecognitionListener;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.util.List;

public class XOneSpeechRecognitionManager {

    /**
     * Shared by all requests; each new request replaces its recognition listener.
     */
    private static SpeechRecognizer recognizer;

    private XOneSpeechRecognitionManager() {
    }

    private static void init() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(xoneApp.getContext());
        }
    }

    public static void recognize(XOneSpeechRecognitionListener listener) {
        // SpeechRecognizer methods must be called from the main thread, so the whole request is
        // posted there.
        Utils.runOnUiThread(new RecognizeRunnable(listener));
    }

    private static class RecognizeRunnable implements Runnable {

        private final XOneSpeechRecognitionListener listener;

        public RecognizeRunnable(XOneSpeechRecognitionListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            final IXoneActivity activity = listener.getActivity();

            // A listener with no activity ends the request silently.
            if (activity == null) {
                return;
            }

            final Context context = (Context) activity;

            if (PermissionManager.isPermissionGrantedFullCheck(context, android.Manifest.permission.RECORD_AUDIO)) {
                startListening();
            }
            else {
                final PermissionsRequestTask task = new PermissionsRequestTask(true,
                        8002,
                        context.getString(R.string.you_must_enable_permissions_to_use_this_app),
                        android.Manifest.permission.RECORD_AUDIO) {
                    @Override
                    public void onPermissionsGranted(List<String> permissions) {
                        RecognizeRunnable.this.startListening();
                    }

                    // A denial ends the request without notifying the listener.
                    @Override
                    public void onPermissionsDenied(List<String> permissions) {
                    }
                };

                try {
                    // Failures while requesting permissions are reported through the activity
                    // rather than thrown.
                    activity.requestNeededPermissions(task);
                }
                catch (Exception e) {
                    activity.handleError(e);
                }
            }
        }

        private void startListening() {
            XOneSpeechRecognitionManager.init();

            // Uses the free-form language model. The language extra is added only when the
            // listener supplies one; otherwise the recognizer's default applies.
            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                    xoneApp.getContext().getPackageName());

            final String sLanguage = listener.getLanguage();

            if (!TextUtils.isEmpty(sLanguage)) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, sLanguage);
            }

            recognizer.setRecognitionListener(listener);
            recognizer.startListening(intent);
        }
    }
}
