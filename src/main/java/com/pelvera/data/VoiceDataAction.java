package com.pelvera.data;

import android.os.Bundle;

/**
 * One action of a voice intent: its name (speak, executeScript, executeNode, sendMessage), its
 * value (text, script, node or message) and its extras.
 */
public class VoiceDataAction {

    private final String sAction;
    private final String sValue;
    private final Bundle extras;

    public VoiceDataAction(String sAction, String sValue, Bundle extras) {
        this.sAction = sAction;
        this.sValue = sValue;
        this.extras = extras == null ? new Bundle() : extras;
    }

    public String getAction() {
        return sAction;
    }

    public String getValue() {
        return sValue;
    }

    public Bundle getExtras() {
        return extras;
    }
}
