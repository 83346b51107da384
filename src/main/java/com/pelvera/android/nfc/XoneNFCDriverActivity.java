/*
 * Handles a tag delivered by foreground dispatch. It rebuilds, from values that XoneNFCRuntime
 * stored, the pending read or write: tag type, callback node, write flag, block list, per-block
 * data and Mifare keys. It picks the matching reader callback and runs it on a new thread, and the
 * activity finishes after each intent. When no operation can be built, the tag is only logged.
 */
package com.pelvera.android.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.nfc.callbacks.ReadMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.ReadMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.ReadNdefMessageCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareClassicCallback;
import com.pelvera.android.nfc.callbacks.WriteMifareUltralightCallback;
import com.pelvera.android.nfc.callbacks.WriteNdefMessageCallback;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Target of the foreground dispatch (devices without reader mode): performs on the tag the
 * operation that XoneNFCRuntime left pending in its preferences, then closes.
 */
public class XoneNFCDriverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleTag(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTag(intent);
        finish();
    }

    private void handleTag(Intent intent) {
        // Intents without a tag, such as a plain launch, do nothing besides finishing.
        final Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            return;
        final NfcAdapter.ReaderCallback callback = getPendingOperation(getApplicationContext());
        if (callback == null) {
            NfcUtils.DebugLog("No pending NFC operation for tag " + NfcUtils.getHexTagId(tag.getId()));
            return;
        }
        // Tag I/O runs on its own thread. The callback holds the tag and the contexts it needs,
        // not this activity, which finishes at once.
        new Thread(() -> callback.onTagDiscovered(tag), "XoneNFCDriver").start();
    }

    private static NfcAdapter.ReaderCallback getPendingOperation(Context context) {
        String sType = XoneNFCRuntime.getValue(context, XoneNFCRuntime.NFC_TYPE);
        String sNode = XoneNFCRuntime.getValue(context, XoneNFCRuntime.CALLBACK_NODE_TAG);
        // A write happens only when the flag is exactly "1"; any other value means read.
        boolean bWrite = "1".equals(XoneNFCRuntime.getValue(context, XoneNFCRuntime.NFC_WRITE_CHECK));
        String sBlocks = XoneNFCRuntime.getValue(context, XoneNFCRuntime.BLOCKS_TAG);
        ArrayList<String> lstBlocks = new ArrayList<>();
        if (!TextUtils.isEmpty(sBlocks))
            lstBlocks.addAll(Arrays.asList(sBlocks.split(";")));
        ArrayList<String> lstData = new ArrayList<>();
        // Mifare Classic data has one entry per block; Ultralight data ends at the first empty one
        boolean bUltralight = MifareUltralight.class.getName().equals(sType);
        // Ultralight data has no block list to count against, so entries are read from index 0 up
        // to the first empty one.
        for (int i = 0; bUltralight ? !TextUtils.isEmpty(XoneNFCRuntime.getValue(context, XoneNFCRuntime.DATA_TAG, i)) : i < lstBlocks.size(); i++)
            lstData.add(XoneNFCRuntime.getValue(context, XoneNFCRuntime.DATA_TAG, i));
        IXoneActivity activity = (IXoneActivity) ((IXoneAndroidApp) context).getLastEditView();
        try {
            String sKeys = XoneNFCRuntime.getValue(context, XoneNFCRuntime.MIFARE_KEYS);
            MifareKeyMap keysMap = TextUtils.isEmpty(sKeys) ? null : new MifareKeyMap(sKeys);
            if (MifareClassic.class.getName().equals(sType))
                return bWrite ? new WriteMifareClassicCallback(activity, sNode, lstBlocks, lstData, keysMap)
                        : new ReadMifareClassicCallback(context, sNode, lstBlocks, keysMap);
            if (bUltralight)
                return bWrite ? new WriteMifareUltralightCallback(activity, sNode, lstData)
                        : new ReadMifareUltralightCallback(context, sNode, Integer.parseInt(sBlocks));
            if (Ndef.class.getName().equals(sType))
                return new ReadNdefMessageCallback(context, sNode);
            // NdefMessage and NdefFormatable types both write the single, unindexed data value.
            if (NdefMessage.class.getName().equals(sType) || NdefFormatable.class.getName().equals(sType))
                return new WriteNdefMessageCallback(activity, sNode, XoneNFCRuntime.getValue(context, XoneNFCRuntime.DATA_TAG));
        } catch (Exception e) {
            // Construction failures, including a malformed key string, are logged, and the tag is
            // left unhandled.
            NfcUtils.DebugLog("Pending NFC operation unreadable: " + e);
        }
        return null;
    }
}
