/*
 * Exposes a discovered Tag to scripts through @ScriptAllowed methods: the id in hex from
 * NfcUtils.getHexTagId, the Android technology class names, and a technology check delegated to
 * NfcUtils. toString returns the hex id, so a tag used as text reads as its id.
 */
package com.pelvera.android.nfc.runtimeobjects;

import android.content.Context;
import android.nfc.Tag;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

/**
 * The script's view of a discovered tag: its id (hex) and its technologies.
 */
@ScriptAllowed
public class NfcTagScriptWrapper {

    private final Tag tag;

    public NfcTagScriptWrapper(Context context, IXoneApp appData, Tag tag) {
        this.tag = tag;
    }

    @ScriptAllowed
    public String getId() {
        return NfcUtils.getHexTagId(tag.getId());
    }

    @ScriptAllowed
    public String[] getTechList() {
        return tag.getTechList();
    }

    @ScriptAllowed
    public boolean isTechAvailable(String sTech) {
        return NfcUtils.isTechAvailable(tag, sTech);
    }

    @Override
    public String toString() {
        return getId();
    }
}
