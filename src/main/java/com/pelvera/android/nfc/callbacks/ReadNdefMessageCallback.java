package com.pelvera.android.nfc.callbacks;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads the NDEF message of the tag and hands one string per record to the callback node: the
 * text of a text record, the URI of a URI record, the payload as UTF-8 otherwise.
 */
public class ReadNdefMessageCallback implements NfcAdapter.ReaderCallback {

    private final Context context;
    private final String sCallbackNode;

    public ReadNdefMessageCallback(Context context, String sCallbackNode) {
        this.context = context;
        this.sCallbackNode = sCallbackNode;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        try {
            if (ndef == null)
                throw new UnsupportedOperationException("Tag " + NfcUtils.getHexTagId(tag.getId()) + " is not NDEF formatted");
            ndef.connect();
            NdefMessage message = ndef.getNdefMessage();
            ArrayList<String> lstRecords = new ArrayList<>();
            if (message != null)
                for (NdefRecord record : message.getRecords())
                    lstRecords.add(getRecordText(record));
            NfcUtils.onNfcReadSuccess(context, tag, sCallbackNode, lstRecords);
        } catch (Exception e) {
            NfcUtils.onNfcReadError(context, tag, sCallbackNode, e);
        } finally {
            Utils.closeSafely(ndef);
        }
    }

    static String getRecordText(NdefRecord record) {
        byte[] payload = record.getPayload();
        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
            // Status byte: bit 7 set for UTF-16, low 6 bits the length of the language code
            int nLangLength = payload[0] & 0x3F;
            return new String(payload, 1 + nLangLength, payload.length - 1 - nLangLength,
                    (payload[0] & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
        }
        if (record.toUri() != null)
            return record.toUri().toString();
        return new String(payload, StandardCharsets.UTF_8);
    }
}
