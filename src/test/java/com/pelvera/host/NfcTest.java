package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.os.Bundle;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * NFC jobs of the shipped app's order screen: a node puts the screen in reader mode, a card comes
 * near (Robolectric's NFC adapter is the reader, a card of the test answers the tag's commands)
 * and the callback node gets what was read or written, or the error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class NfcTest {

    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33};
    /** Technology codes of android.nfc.tech.TagTechnology. */
    private static final int NFC_A = 1, NDEF = 6, MIFARE_CLASSIC = 8;

    private ProgramHost host;
    private IXoneObject pedido;
    private NfcAdapter adapter;

    /** The card: an NDEF message and a Mifare Classic 1K memory whose sector 1 has its own key A. */
    private static final class Card {
        NdefMessage ndef;
        final byte[][] blocks = new byte[64][16];
        final byte[] keySector1 = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
        int nAuthenticatedSector = -1;

        Object answer(String sMethod, Object[] args) {
            switch (sMethod) {
                case "ndefRead":
                    return ndef;
                case "ndefWrite":
                    ndef = (NdefMessage) args[1];
                    return 0;
                case "transceive":
                    return transceive((byte[]) args[1]);
                case "isNdef":
                    return ndef != null;
                case "isPresent":
                case "isTagUpToDate":
                case "ndefIsWritable":
                    return true;
                case "getMaxTransceiveLength":
                    return 253;
                default:
                    return 0;
            }
        }

        TransceiveResult transceive(byte[] command) {
            int nBlock = command[1] & 0xFF;
            switch (command[0]) {
                case 0x60: // authenticate with key A: block, uid, key
                    byte[] key = Arrays.copyOfRange(command, 6, 12);
                    byte[] expected = nBlock / 4 == 1 ? keySector1 : new byte[]{-1, -1, -1, -1, -1, -1};
                    nAuthenticatedSector = Arrays.equals(key, expected) ? nBlock / 4 : -1;
                    return new TransceiveResult(nAuthenticatedSector >= 0 ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, new byte[0]);
                case 0x30: // read block
                    if (nBlock / 4 != nAuthenticatedSector)
                        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
                    return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, blocks[nBlock]);
                default:
                    return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
            }
        }

        /**
         * The tag as the reader reports it: NfcA, Mifare Classic 1K (SAK 08) and NDEF. Robolectric's
         * connect() only marks the technology object connected, so the tag is told here which
         * technology the job connects, as the NFC service would tell it.
         */
        Tag tag(int nConnectedTech) {
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                    (proxy, method, args) -> answer(method.getName(), args));
            Bundle nfcA = new Bundle();
            nfcA.putShort("sak", (short) 0x08);
            nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
            Bundle ndefExtras = new Bundle();
            ndefExtras.putParcelable("ndefmsg", ndef);
            ndefExtras.putInt("ndefmaxlength", 716);
            ndefExtras.putInt("ndefcardstate", 2);
            ndefExtras.putInt("ndeftype", 101);
            Tag tag = new Tag(UID, new int[]{NFC_A, MIFARE_CLASSIC, NDEF}, new Bundle[]{nfcA, new Bundle(), ndefExtras}, 1, 1L, service);
            tag.setConnectedTechnology(nConnectedTech);
            return tag;
        }
    }

    @Before
    public void orderScreenOpen() {
        // Every test is a new process: the engine's process-wide global scope starts again.
        XOneJavascript.reset();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(ProgramHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        host = new ProgramHost();
        host.start(null);
        host.logIn();
        host.tap("Nuevo pedido");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
        pedido = ((EditViewHyper) host.top()).getDataObject();
        adapter = NfcAdapter.getDefaultAdapter(ProgramHost.app());
        shadowOf(adapter).setEnabled(true);
    }

    /** Runs the node, lets the card come near the reader and waits for the callback node. */
    private String readCard(String sNode, Card card, int nTech) throws Exception {
        return readCard(sNode, card.tag(nTech));
    }

    private String readCard(String sNode, Tag tag) throws Exception {
        pedido.put("ESTADO", "");
        assertTrue(pedido.ExecuteNode(sNode));
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(tag);
        long lEnd = System.currentTimeMillis() + 20000;
        while ("".equals(pedido.get("ESTADO")) && System.currentTimeMillis() < lEnd)
            host.settle();
        return (String) pedido.get("ESTADO");
    }

    @Test
    public void ndefMessageOfATagIsReadIntoTheCallbackAndANewOneWritten() throws Exception {
        Card card = new Card();
        card.ndef = new NdefMessage(NdefRecord.createTextRecord("es", "Mesa 4"), NdefRecord.createUri("https://example.com/p/1"));

        assertEquals("LEIDO 04112233: Mesa 4, https://example.com/p/1", readCard("nfc_leer", card, NDEF));

        pedido.put("CLIENTE", "Ana");
        assertEquals("ESCRITO 04112233", readCard("nfc_escribir", card, NDEF));
        NdefRecord record = card.ndef.getRecords()[0];
        assertEquals(NdefRecord.TNF_WELL_KNOWN, record.getTnf());
        byte[] payload = record.getPayload();
        assertEquals("Pedido de Ana", new String(payload, 1 + payload[0], payload.length - 1 - payload[0], StandardCharsets.UTF_8));
    }

    @Test
    public void mifareClassicBlocksAreReadWithTheKeyMapOfTheApp() throws Exception {
        Card card = new Card();
        System.arraycopy("Lote 17".getBytes(StandardCharsets.UTF_8), 0, card.blocks[4], 0, 7);
        System.arraycopy("Caduca 2027".getBytes(StandardCharsets.UTF_8), 0, card.blocks[5], 0, 11);

        assertEquals("LEIDO 04112233: Lote 17, Caduca 2027", readCard("nfc_mifare", card, MIFARE_CLASSIC));

        card.keySector1[0] = 0x00;
        String sEstado = readCard("nfc_mifare", card, MIFARE_CLASSIC);
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.contains("No valid keys found for Mifare Classic tag sector 1"));
    }

    @Test
    public void aTagWithoutNdefEndsInTheCallbacksError() throws Exception {
        Tag plain = new Tag(UID, new int[]{NFC_A}, new Bundle[]{new Bundle()}, 1, 1L, null);
        String sEstado = readCard("nfc_leer", plain);
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("Tag 04112233 is not NDEF formatted"));
    }
}
