/*
 * Writes a list of texts to consecutive pages of a Mifare Ultralight tag. Entry i is UTF-8
 * encoded, padded or cut to 4 bytes, and written to page 4 + i. onNfcWriteSuccess is called after
 * all pages are written. A tag that is not Ultralight, or a failed page write, stops the loop and
 * goes to onNfcWriteError, leaving earlier pages written. The connection is closed either way.
 */
package com.pelvera.android.nfc.callbacks;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import xone.utils.StringUtils;

/**
 * Writes each text of the list into one page (4 bytes, zero padded) of a Mifare Ultralight tag,
 * from its first user page (4) on.
 */
public class WriteMifareUltralightCallback implements NfcAdapter.ReaderCallback {

    /**
     * On Ultralight tags, pages 0 to 3 hold the serial number, lock bits and one-time-programmable
     * area, so user data starts at page 4.
     */
    private static final int FIRST_USER_PAGE = 4;

    private final IXoneActivity activity;
    private final String sCallbackNode;
    private final ArrayList<?> lstData;

    public WriteMifareUltralightCallback(IXoneActivity activity, String sCallbackNode, ArrayList<?> lstData) {
        this.activity = activity;
        this.sCallbackNode = sCallbackNode;
        this.lstData = lstData;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        MifareUltralight ultralight = MifareUltralight.get(tag);
        try {
            if (ultralight == null)
                throw new UnsupportedOperationException("Tag " + NfcUtils.getHexTagId(tag.getId()) + " is not a Mifare Ultralight tag");
            ultralight.connect();
            // Entry i always lands on page FIRST_USER_PAGE + i: three texts fill pages 4, 5 and 6,
            // overwriting whatever was there.
            for (int i = 0; i < lstData.size(); i++) {
                byte[] data = StringUtils.SafeToString(lstData.get(i)).getBytes(StandardCharsets.UTF_8);
                byte[] page = new byte[MifareUltralight.PAGE_SIZE];
                // Example: "ABCDEF" is cut to "ABCD", and "AB" becomes A, B, 0, 0.
                System.arraycopy(data, 0, page, 0, Math.min(data.length, page.length));
                ultralight.writePage(FIRST_USER_PAGE + i, page);
            }
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallbackNode);
        } catch (Exception e) {
            NfcUtils.onNfcWriteError(activity, tag, sCallbackNode, e);
        } finally {
            Utils.closeSafely(ultralight);
        }
    }
}
