/*
 * Writes a prebuilt NDEF message to each discovered tag by reusing
 * WriteNdefMessageCallback.writeNdefMessage, which also formats a tag that is not yet NDEF. No
 * success is reported; an exception reaches handleError only when the activity implements
 * IXoneActivity.
 */
package com.pelvera.android.nfc.callbacks;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.interfaces.IXoneActivity;

/**
 * Writes the device provisioning message to the tag; a failure goes to the activity's error
 * handling.
 */
public class WriteMdmTagCallback implements NfcAdapter.ReaderCallback {

    private final FragmentActivity activity;
    private final NdefMessage ndefMessage;

    public WriteMdmTagCallback(FragmentActivity activity, NdefMessage ndefMessage) {
        this.activity = activity;
        this.ndefMessage = ndefMessage;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        try {
            WriteNdefMessageCallback.writeNdefMessage(tag, ndefMessage);
        } catch (Exception e) {
            if (activity instanceof IXoneActivity)
                ((IXoneActivity) activity).handleError(e);
        }
    }
}
