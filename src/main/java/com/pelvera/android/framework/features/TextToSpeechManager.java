/*
 * Speaks text through Android TextToSpeech engines kept one per language key, creating each engine
 * on first use. Engine creation completes asynchronously, so the first text for a key travels
 * inside its init listener. Later texts for that key wait in a pending list until onInit speaks
 * the first text and then the queued ones in order. A pending list for a key marks an engine still
 * initializing, and both maps are guarded by the class lock, which onInit also takes.
 */
package com.pelvera.android.framework.features;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TextToSpeechManager {

    /**
     * Maps a language key to its engine. The key is the language string, or a fixed marker when no
     * language is given.
     */
    private static HashMap<String, TextToSpeech> mapTextToSpeechEngines;

    /**
     * Maps a language key to the texts waiting for that key's engine to finish initializing. An
     * entry exists only between engine creation and onInit.
     */
    private static HashMap<String, ArrayList<CharSequence>> mapPendingTexts;

    private TextToSpeechManager() {
    }

    public static synchronized void speak(String sLanguage, CharSequence sText) {
        // Null or empty text is ignored and creates no engine.
        if (TextUtils.isEmpty(sText)) {
            return;
        }

        final StringBuilder sbMapKey = new StringBuilder();

        if (TextUtils.isEmpty(sLanguage)) {
            sbMapKey.append("##DEFAULT_LANGUAGE##");
        }
        else {
            sbMapKey.append(sLanguage);
        }

        final String sMapKey = sbMapKey.toString();

        if (mapTextToSpeechEngines == null) {
            mapTextToSpeechEngines = new HashMap<>();
            mapPendingTexts = new HashMap<>();
        }

        TextToSpeech tts = mapTextToSpeechEngines.get(sMapKey);

        // Engine initialization is asynchronous. The text goes to the listener and is spoken in
        // onInit. The engine is stored now so later calls reuse it; their texts wait until onInit.
        if (tts == null) {
            // The empty list is registered before the constructor runs because the init listener
            // may remove it. If discardEngine has already removed the key by the check below,
            // containsKey is false and the new engine is shut down instead of being stored.
            mapPendingTexts.put(sMapKey, new ArrayList<CharSequence>());
            tts = new TextToSpeech(xoneApp.get(),
                    new OnTextToSpeechEngineInit(sMapKey, sLanguage, sText));

            if (mapPendingTexts.containsKey(sMapKey)) {
                mapTextToSpeechEngines.put(sMapKey, tts);
            }
            else {
                tts.shutdown();
            }
        }
        else if (mapPendingTexts.containsKey(sMapKey)) {
            // The engine is still initializing, so the text waits and is spoken after the first
            // one.
            mapPendingTexts.get(sMapKey).add(sText);
        }
        else {
            // The engine is ready, so the text is queued behind any speech already playing.
            // Network synthesis is requested on API levels that define that key.
            final HashMap<String, String> params = new HashMap<>();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                params.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
            }

            tts.speak(sText.toString(), TextToSpeech.QUEUE_ADD, params);
        }
    }

    public static synchronized void release() {
        if (mapTextToSpeechEngines == null) {
            return;
        }

        // A failure shutting down one engine is logged, and the remaining engines are still shut
        // down.
        for (Map.Entry<String, TextToSpeech> mapEntry : mapTextToSpeechEngines.entrySet()) {
            final TextToSpeech tts = mapEntry.getValue();

            if (tts == null) {
                continue;
            }

            try {
                tts.shutdown();
            }
            catch (Exception e) {
                Utils.DebugLog("XoneAndroidFramework", "Error while releasing text to speech engine");
                e.printStackTrace();
            }
        }

        mapTextToSpeechEngines.clear();
    }

    /**
     * Init listener for one engine, carrying the first text to speak and the key under which the
     * engine is stored.
     */
    private static class OnTextToSpeechEngineInit implements TextToSpeech.OnInitListener {

        private final String sMapKey;
        private final String sLanguage;
        private final CharSequence sText;

        public OnTextToSpeechEngineInit(String sMapKey, String sLanguage, CharSequence sText) {
            this.sMapKey = sMapKey;
            this.sLanguage = sLanguage;
            this.sText = sText;
        }

        @Override
        public void onInit(int status) {
            // Initialization failures are logged and the engine is dropped, so the next speak builds
            // a new one; the texts waiting for it are not spoken.
            if (status == TextToSpeech.ERROR) {
                Utils.DebugLog("XoneAndroidFramework", "Error while initializing text to speech engine");
                discardEngine();
                return;
            }
            else if (status != TextToSpeech.SUCCESS) {
                Utils.DebugLog("XoneAndroidFramework", "Error while initializing text to speech engine, unknown status code " + status);
                discardEngine();
                return;
            }

            Utils.DebugLog("XoneAndroidFramework", "Text to speech engine initialized OK");

            if (mapTextToSpeechEngines == null) {
                Utils.DebugLog("XoneAndroidFramework", "Error, mapTextToSpeechEngines == null. This should never happen");
                return;
            }

            // The engine is looked up from the map rather than held by the listener, because the
            // constructor's result is stored only after the constructor returns.
            final TextToSpeech tts = mapTextToSpeechEngines.get(sMapKey);

            if (tts == null) {
                Utils.DebugLog("XoneAndroidFramework", "Error, tts == null. This should never happen");
                return;
            }

            // Without a language the engine keeps its default one
            if (!TextUtils.isEmpty(sLanguage)) {
                tts.setLanguage(new Locale(sLanguage));
            }

            final HashMap<String, String> params = new HashMap<>();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                params.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, "true");
            }

            // The first text is spoken, then the pending list is drained and removed, all under
            // the class lock. This stops a concurrent speak call from adding a text that would
            // never be spoken; once the list is removed, new texts go straight to the engine.
            synchronized (TextToSpeechManager.class) {
                tts.speak(sText.toString(), TextToSpeech.QUEUE_ADD, params);

                final ArrayList<CharSequence> lstPending = mapPendingTexts == null ? null : mapPendingTexts.remove(sMapKey);

                if (lstPending != null) {
                    for (CharSequence sPending : lstPending) {
                        tts.speak(sPending.toString(), TextToSpeech.QUEUE_ADD, params);
                    }
                }

                mapTextToSpeechEngines.put(sMapKey, tts);
            }
        }

        /**
         * Removes the pending list and the stored engine for the key and shuts that engine down,
         * so the next speak for the key starts over.
         */
        private void discardEngine() {
            synchronized (TextToSpeechManager.class) {
                if (mapPendingTexts != null) {
                    mapPendingTexts.remove(sMapKey);
                }
                if (mapTextToSpeechEngines == null) {
                    return;
                }
                final TextToSpeech tts = mapTextToSpeechEngines.remove(sMapKey);
                if (tts != null) {
                    tts.shutdown();
                }
            }
        }
    }
}
