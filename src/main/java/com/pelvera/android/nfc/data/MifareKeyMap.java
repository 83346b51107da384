/*
 * Holds Mifare Classic keys per sector, parsed from JSON, and authenticates sectors with them. The
 * constructor checks only the structure: each name must parse as an integer and each value must be
 * an object with keyA or keyB. Key text is checked and converted to 6 bytes lazily in getKey, on
 * every authenticate call. A malformed key therefore surfaces as an IllegalArgumentException
 * during a tag operation rather than when the map is loaded.
 */
package com.pelvera.android.nfc.data;

import android.nfc.tech.MifareClassic;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys of a Mifare Classic card by sector, read from a keys file:
 * {"1": {"keyA": "A0A1A2A3A4A5", "keyB": "B0B1B2B3B4B5"}, ...}, keys as 12 hex digits.
 */
public class MifareKeyMap {

    private final JSONObject jsonKeys;

    public MifareKeyMap(String sJson) throws JSONException {
        jsonKeys = new JSONObject(sJson);
        for (Iterator<String> it = jsonKeys.keys(); it.hasNext(); ) {
            String sSector = it.next();
            // The result is discarded; the call only checks that the sector name is an integer. A
            // bad name throws NumberFormatException, which is not a JSONException.
            Integer.parseInt(sSector);
            JSONObject keys = jsonKeys.getJSONObject(sSector);
            if (!keys.has("keyA") && !keys.has("keyB"))
                throw new JSONException("Sector " + sSector + " has no keyA nor keyB");
        }
    }

    private byte[] getKey(int nSector, String sKeyName) {
        JSONObject keys = jsonKeys.optJSONObject(String.valueOf(nSector));
        // A sector missing from the map, or one without this key, gives null, which the
        // authenticate methods turn into false.
        String sKey = keys == null ? null : keys.optString(sKeyName, null);
        if (sKey == null)
            return null;
        if (!sKey.matches("[0-9A-Fa-f]{12}"))
            throw new IllegalArgumentException("Mifare key " + sKeyName + " of sector " + nSector + " must have 12 hex digits");
        byte[] key = new byte[6];
        // Each pair of hex digits becomes one byte: "A0A1A2A3A4A5" gives 0xA0 through 0xA5. The
        // cast keeps the low 8 bits, so 0xA0 is stored as -96.
        for (int i = 0; i < 6; i++)
            key[i] = (byte) Integer.parseInt(sKey.substring(i * 2, i * 2 + 2), 16);
        return key;
    }

    /** False when the map has no key A for the sector or the card refuses it. */
    public boolean authenticateWithKeyA(MifareClassic mifareClassic, int nSector) throws IOException {
        byte[] key = getKey(nSector, "keyA");
        // Short-circuits: when there is no key the card is never asked, and false lets the caller
        // try the other key.
        return key != null && mifareClassic.authenticateSectorWithKeyA(nSector, key);
    }

    public boolean authenticateWithKeyB(MifareClassic mifareClassic, int nSector) throws IOException {
        byte[] key = getKey(nSector, "keyB");
        return key != null && mifareClassic.authenticateSectorWithKeyB(nSector, key);
    }

    public String toJsonString() {
        return jsonKeys.toString();
    }
}
