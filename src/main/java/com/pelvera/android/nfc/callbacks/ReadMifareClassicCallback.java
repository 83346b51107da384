/*
 * Reads Mifare Classic blocks from each discovered tag. onTagDiscovered connects, turns each
 * absolute block number into its sector and its offset inside that sector, and has
 * NfcUtils.readDataFromBlock read the block as a string with the key map, keeping one entry per
 * block in list order. The whole list goes to onNfcReadSuccess only after every block has been
 * read. Any exception, including a tag that is not Mifare Classic, goes to onNfcReadError instead,
 * and the connection is closed either way.
 */
package com.pelvera.android.nfc.callbacks;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.pelvera.android.nfc.NfcUtils;
import com.pelvera.android.nfc.data.MifareKeyMap;
import com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

import xone.utils.NumberUtils;

/**
 * Reads the given blocks (absolute block numbers) of a Mifare Classic card, each after
 * authenticating its sector, and hands their text to the callback node, one entry per block.
 */
public class ReadMifareClassicCallback implements NfcAdapter.ReaderCallback {

    private final Context context;
    private final String sCallbackNode;
    /**
     * Entries may be of any type; each one is converted with NumberUtils.SafeToInt before use.
     */
    private final ArrayList<?> lstBlocks;
    private final MifareKeyMap keysMap;

    public ReadMifareClassicCallback(Context context, String sCallbackNode, ArrayList<?> lstBlocks, MifareKeyMap keysMap) {
        this.context = context;
        this.sCallbackNode = sCallbackNode;
        this.lstBlocks = lstBlocks;
        this.keysMap = keysMap;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        MifareClassic mifareClassic = MifareClassic.get(tag);
        try {
            if (mifareClassic == null)
                throw new UnsupportedOperationException("Tag " + NfcUtils.getHexTagId(tag.getId()) + " is not a Mifare Classic card");
            mifareClassic.connect();
            ArrayList<String> lstData = new ArrayList<>();
            for (Object oBlock : lstBlocks) {
                int nBlock = NumberUtils.SafeToInt(oBlock);
                // Example: on a 1K card, whose sectors hold 4 blocks each, block 9 lies in sector
                // 2. That sector's first block is 8, so the offset passed on is 9 - 8 = 1.
                int nSector = mifareClassic.blockToSector(nBlock);
                lstData.add(NfcUtils.readDataFromBlock(mifareClassic, nSector,
                        new int[]{nBlock - mifareClassic.sectorToBlock(nSector)},
                        XoneNFCRuntime.STRING_FORMAT, keysMap));
            }
            NfcUtils.onNfcReadSuccess(context, tag, sCallbackNode, lstData);
        } catch (Exception e) {
            NfcUtils.onNfcReadError(context, tag, sCallbackNode, e);
        } finally {
            // Runs after success and failure alike, so the connection is released whether or not
            // every block was read.
            Utils.closeSafely(mifareClassic);
        }
    }
}
