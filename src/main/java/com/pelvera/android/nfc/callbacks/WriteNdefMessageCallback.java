/*
 * Writes an NDEF message to a discovered tag. onTagDiscovered builds a text message from sMessage
 * with XoneNFCRuntime.getTextNdefMessage, writes it with writeNdefMessage, and reports either
 * success or the exception to the callback node. writeNdefMessage, which WriteMdmTagCallback also
 * uses, either overwrites the message of an NDEF tag or formats an NDEF-formatable tag with the
 * message. It throws when the tag is read-only, too small, or supports neither.
 */
package com.pelvera.android.nfc.callbacks;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.io.IOException;

/**
 * Writes a text record with the given text to the tag, formatting it as NDEF first when it is
 * not yet, and reports to the callback node.
 */
public class WriteNdefMessageCallback implements NfcAdapter.ReaderCallback {

    private final IXoneActivity activity;
    private final String sCallbackNode;
    private final String sMessage;

    public WriteNdefMessageCallback(IXoneActivity activity, String sCallbackNode, String sMessage) {
        this.activity = activity;
        this.sCallbackNode = sCallbackNode;
        this.sMessage = sMessage;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            writeNdefMessage(tag, XoneNFCRuntime.getTextNdefMessage(sMessage));
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallbackNode);
        } catch (Exception e) {
            NfcUtils.onNfcWriteError(activity, tag, sCallbackNode, e);
        }
    }

    /**
     * Throws instead of reporting, so each caller chooses where failures go.
     */
    static void writeNdefMessage(Tag tag, NdefMessage message) throws Exception {
        Ndef ndef = Ndef.get(tag);
        // An NDEF tag takes the overwrite path and returns. Formatting is tried only when the tag
        // has no Ndef technology, so a tag that is already formatted is never reformatted.
        if (ndef != null) {
            try {
                ndef.connect();
                // Both checks run before any write, giving a clear message instead of a failure
                // from the tag. Example: a 120-byte message on a tag whose getMaxSize is 48 throws
                // with nothing written.
                if (!ndef.isWritable())
                    throw new IOException("Tag " + NfcUtils.getHexTagId(tag.getId()) + " is read-only");
                if (ndef.getMaxSize() < message.getByteArrayLength())
                    throw new IOException("The message needs " + message.getByteArrayLength() + " bytes, the tag holds " + ndef.getMaxSize());
                ndef.writeNdefMessage(message);
            } finally {
                Utils.closeSafely(ndef);
            }
            return;
        }
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null)
            throw new UnsupportedOperationException("Tag " + NfcUtils.getHexTagId(tag.getId()) + " does not support NDEF");
        try {
            formatable.connect();
            // format writes the message as part of formatting, so no separate write follows.
            formatable.format(message);
        } finally {
            Utils.closeSafely(formatable);
        }
    }
}
