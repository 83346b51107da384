/*
 * Writes texts into Mifare Classic blocks. onTagDiscovered connects, then pairs lstBlocks and
 * lstData by index. For each pair it authenticates the block's sector, encodes the text as UTF-8
 * into a 16-byte block and writes it. Success goes to the callback node only after all writes. The
 * first refused sector or failed write throws: later blocks stay untouched while earlier ones stay
 * written, and the exception goes to onNfcWriteError. The connection is closed in every case.
 */
package com.pelvera.android.nfc.callbacks;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Writes each text of the data list into the block at the same position of the block list
 * (absolute block numbers; 16 bytes, zero padded), authenticating each sector with the key map's
 * key B, then key A, or with the well-known keys when there is no map.
 */
public class WriteMifareClassicCallback implements NfcAdapter.ReaderCallback {

    private final IXoneActivity activity;
    private final String sCallbackNode;
    private final ArrayList<?> lstBlocks;
    private final ArrayList<?> lstData;
    private final MifareKeyMap keysMap;

    public WriteMifareClassicCallback(IXoneActivity activity, String sCallbackNode, ArrayList<?> lstBlocks, ArrayList<?> lstData, MifareKeyMap keysMap) {
        this.activity = activity;
        this.sCallbackNode = sCallbackNode;
        this.lstBlocks = lstBlocks;
        this.lstData = lstData;
        this.keysMap = keysMap;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        MifareClassic mifareClassic = MifareClassic.get(tag);
        try {
            if (mifareClassic == null)
                throw new UnsupportedOperationException("Tag " + NfcUtils.getHexTagId(tag.getId()) + " is not a Mifare Classic card");
            mifareClassic.connect();
            // Stops at the shorter list, so extra entries are ignored: 3 blocks with 2 texts write
            // only the first two blocks.
            for (int i = 0; i < lstBlocks.size() && i < lstData.size(); i++) {
                int nBlock = NumberUtils.SafeToInt(lstBlocks.get(i));
                int nSector = mifareClassic.blockToSector(nBlock);
                // Key B is tried first, and key A only when the map has no key B for the sector or
                // the card refuses it. Without a map, NfcUtils' default type-A keys are used.
                // Authentication is repeated for every block, even when consecutive blocks share a
                // sector.
                boolean bAuthenticated = keysMap != null ?
                        keysMap.authenticateWithKeyB(mifareClassic, nSector) || keysMap.authenticateWithKeyA(mifareClassic, nSector) :
                        NfcUtils.doAuthenticationWithDefaultKeysTypeA(mifareClassic, nSector);
                if (!bAuthenticated)
                    throw new SecurityException("No valid keys found for Mifare Classic tag sector " + nSector);
                // Example: "HELLO" gives 5 bytes followed by 11 zero bytes. A text longer than 16
                // bytes is cut at 16, which can split a multi-byte UTF-8 character.
                byte[] data = StringUtils.SafeToString(lstData.get(i)).getBytes(StandardCharsets.UTF_8);
                byte[] block = new byte[MifareClassic.BLOCK_SIZE];
                System.arraycopy(data, 0, block, 0, Math.min(data.length, block.length));
                // nBlock is the absolute block number, so unlike the read path no sector offset is
                // computed here.
                mifareClassic.writeBlock(nBlock, block);
            }
            NfcUtils.onNfcWriteSuccess(activity, tag, sCallbackNode);
        } catch (Exception e) {
            NfcUtils.onNfcWriteError(activity, tag, sCallbackNode, e);
        } finally {
            Utils.closeSafely(mifareClassic);
        }
    }
}
