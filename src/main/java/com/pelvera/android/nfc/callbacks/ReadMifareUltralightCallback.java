/*
 * Reads one chunk from a Mifare Ultralight tag. onTagDiscovered connects and calls readPages from
 * nPage, which returns 16 bytes (four pages of 4 bytes). It decodes them as UTF-8, trims them, and
 * passes the single string to onNfcReadSuccess as a one-element list. A tag that is not
 * Ultralight, or any I/O failure, goes to onNfcReadError, and the connection is closed either way.
 */
package com.pelvera.android.nfc.callbacks;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the four pages from the given one on of a Mifare Ultralight tag and hands their text to
 * the callback node.
 */
public class ReadMifareUltralightCallback implements NfcAdapter.ReaderCallback {

    private final Context context;
    private final String sCallbackNode;
    /**
     * First of the four pages read. Per the Android API, a read that runs past the last page wraps
     * back to page 0.
     */
    private final int nPage;

    public ReadMifareUltralightCallback(Context context, String sCallbackNode, int nPage) {
        this.context = context;
        this.sCallbackNode = sCallbackNode;
        this.nPage = nPage;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        MifareUltralight ultralight = MifareUltralight.get(tag);
        try {
            if (ultralight == null)
                throw new UnsupportedOperationException("Tag " + NfcUtils.getHexTagId(tag.getId()) + " is not a Mifare Ultralight tag");
            ultralight.connect();
            ArrayList<String> lstData = new ArrayList<>();
            // trim removes characters up to U+0020, which includes zero bytes. The zero padding
            // that WriteMifareUltralightCallback puts after a short text is therefore stripped, so
            // "AB\0\0" reads back as "AB".
            lstData.add(new String(ultralight.readPages(nPage), StandardCharsets.UTF_8).trim());
            NfcUtils.onNfcReadSuccess(context, tag, sCallbackNode, lstData);
        } catch (Exception e) {
            NfcUtils.onNfcReadError(context, tag, sCallbackNode, e);
        } finally {
            Utils.closeSafely(ultralight);
        }
    }
}
