package com.pelvera.host;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The device's text-to-speech engine, which on Robolectric's device never reports that it is
 * ready: once made it reports onInit(SUCCESS) on the main thread, as a device's engine does once
 * it is bound; what it speaks is kept as Robolectric's engine keeps it.
 */
@Implements(TextToSpeech.class)
public class ShadowTextToSpeechEngine extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String sEngine,
                                   String sPackageName, boolean bUseFallback) {
        super.__constructor__(context, listener, sEngine, sPackageName, bUseFallback);
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }
}
