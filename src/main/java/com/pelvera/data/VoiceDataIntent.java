package com.pelvera.data;

import java.util.List;

/**
 * What a recognised voice command does: its actions, run in order.
 */
public class VoiceDataIntent {

    private final List<VoiceDataAction> lstActions;

    public VoiceDataIntent(List<VoiceDataAction> lstActions) {
        this.lstActions = lstActions;
    }

    public List<VoiceDataAction> getActions() {
        return lstActions;
    }
}
