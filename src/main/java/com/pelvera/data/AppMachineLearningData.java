package com.pelvera.data;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The machine-learning data of an application, as IXoneApp.getAppMachineLearningData returns it:
 * the tokenizer (index to word), the model file, the result tags in the model's output order,
 * and the voice intent of each tag, with the one used when no result is likely enough.
 */
public class AppMachineLearningData {

    private final JSONObject jsonTokenizer;
    private final File modelFile;
    private final JSONArray jsonResults;
    private final Map<String, VoiceDataIntent> mapVoiceDataIntents;
    private final VoiceDataIntent defaultVoiceResultTag;

    public AppMachineLearningData(JSONObject jsonTokenizer, File modelFile, JSONArray jsonResults,
                                  Map<String, VoiceDataIntent> mapVoiceDataIntents, VoiceDataIntent defaultVoiceResultTag) {
        this.jsonTokenizer = jsonTokenizer;
        this.modelFile = modelFile;
        this.jsonResults = jsonResults;
        this.mapVoiceDataIntents = mapVoiceDataIntents;
        this.defaultVoiceResultTag = defaultVoiceResultTag;
    }

    public JSONObject getJsonTokenizer() {
        return jsonTokenizer;
    }

    public File getModelFile() {
        return modelFile;
    }

    public JSONArray getJsonResults() {
        return jsonResults;
    }

    public VoiceDataIntent getVoiceDataIntent(String sResultTag) {
        return mapVoiceDataIntents.get(sResultTag);
    }

    public VoiceDataIntent getDefaultVoiceResultTag() {
        return defaultVoiceResultTag;
    }
}
