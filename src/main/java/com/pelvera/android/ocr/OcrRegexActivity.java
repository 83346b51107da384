package com.pelvera.android.ocr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.firebase.MultiTextRecognitionProcessor;
import com.pelvera.android.firebase.VisionImageProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Text scan by patterns: the intent's "options" bundle names a regular expression per result. Once
 * every pattern is found in the text of a frame, the matched text of each, the whole text ("alltext")
 * and the cropped image ("filepath", saved to the intent's "filepath") go to XOneOCR as a bundle, and
 * the activity closes. The text is looked for in the middle band of the screen. Back sends an empty
 * result (cancelled).
 */
public class OcrRegexActivity extends OcrV3Activity {

    private final BroadcastReceiver resultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<?, ?> results = (Map<?, ?>) intent.getSerializableExtra("results");
            Bundle bundle = new Bundle();
            for (Map.Entry<?, ?> result : results.entrySet()) {
                bundle.putString(String.valueOf(result.getKey()), String.valueOf(result.getValue()));
            }
            sendResults(new Intent("com.pelvera.android.ocr.PatternsFound").putExtra("result", bundle));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlay.filepath = getIntent().getStringExtra("filepath");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resultsReceiver,
                new IntentFilter("OcrRegexActivityResults"));
    }

    @Override
    protected VisionImageProcessor createProcessor() {
        Bundle options = getIntent().getBundleExtra("options");
        Map<String, String> patterns = new HashMap<>();
        for (String name : options.keySet()) {
            patterns.put(name, options.getString(name));
        }
        return new MultiTextRecognitionProcessor(patterns);
    }

    @Override
    protected Rect getCropRect() {
        int width = overlay.getWidth(), height = overlay.getHeight();
        return new Rect(width / 10, height / 3, width * 9 / 10, height * 2 / 3);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(resultsReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        sendResults(new Intent("com.pelvera.android.ocr.PatternsFound").putExtra("result", ""));
    }
}
