/*
 * Drives the order screen's DNIe read against a simulated card. Setup opens a new order with NFC
 * enabled; readDnie runs the dnie_leer node with a CAN, hands the adapter a Tag from a fresh Card
 * and returns the ESTADO field the script's callback writes. ShadowDnieCard routes each
 * IsoDep.transceive to the Card last turned into a tag, through a static field.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The DNIe read of the shipped app's order screen: a node enables the DNIe reader with a CAN,
 * an eID card of the test comes near Robolectric's NFC adapter and one of the script's callbacks
 * runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListingAssetManager.class, DnieTest.ShadowDnieCard.class})
public class DnieTest {

    /** Technology codes of android.nfc.tech.TagTechnology. */
    private static final int NFC_B = 2, ISO_DEP = 3;
    // Card.answer compares the ASCII data of a CAN check with this value; any other string is
    // refused.
    private static final String CAN = "123456";

    private ProgramHost host;
    private IXoneObject pedido;
    private NfcAdapter adapter;

    /** The card's files by id; it opens them only after the right CAN. */
    private static final Map<Integer, byte[]> files = new HashMap<>();

    // Writes a one- or two-byte tag, a single length byte (its low eight bits) and the value;
    // tlv(0x5F1F, 90 bytes) gives 5F 1F 5A followed by the 90 bytes.
    private static byte[] tlv(int nTag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (nTag > 0xFF)
            out.write(nTag >> 8);
        out.write(nTag);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static String line(String s) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < 30)
            sb.append('<');
        return sb.toString();
    }

    static {
        files.put(0x011E, tlv(0x60, tlv(0x5C, new byte[]{0x61})));
        // Three lines padded to 30 characters give 90 bytes; the two wrappers make a 95-byte file
        // that one 256-byte read returns whole.
        String sMrz = line("IDESPBAA0005895") + line("8001014F3001012ESP") + line("ESPANOLA<ESPANOLA<<CARMEN");
        files.put(0x0101, tlv(0x61, tlv(0x5F1F, sMrz.getBytes(StandardCharsets.US_ASCII))));
    }

    private static final class Card {
        boolean bOpen;
        byte[] selected;

        /**
         * Instruction 0x22 checks the CAN and opens or closes the card, 0xA4 selects a file by the
         * two-byte id in the data, and any other instruction reads the selected file; until a CAN
         * check succeeds, every instruction but 0x22 gets 6982.
         */
        byte[] answer(byte[] apdu) {
            int nIns = apdu[1] & 0xFF;
            byte[] data = Arrays.copyOfRange(apdu, 5, apdu.length);
            if (nIns == 0x22) {
                bOpen = CAN.equals(new String(data, StandardCharsets.US_ASCII));
                return bOpen ? ok(new byte[0]) : new byte[]{0x63, 0x00};
            }
            if (!bOpen)
                return new byte[]{0x69, (byte) 0x82};
            if (nIns == 0xA4) {
                selected = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
                return selected != null ? ok(new byte[0]) : new byte[]{0x6A, (byte) 0x82};
            }
            // P1-P2 is the offset; the slice is clamped to the file, so an offset past the end
            // returns only the status.
            int nOffset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            return ok(Arrays.copyOfRange(selected, Math.min(nOffset, selected.length), Math.min(nOffset + 256, selected.length)));
        }

        /**
         * copyOf adds two zero bytes and only the first becomes 0x90, giving 90 00.
         */
        static byte[] ok(byte[] data) {
            byte[] response = Arrays.copyOf(data, data.length + 2);
            response[data.length] = (byte) 0x90;
            return response;
        }

        /**
         * Makes this card the one the shadow answers for; readDnie calls it for each read, so
         * every read starts with a fresh, closed card.
         */
        Tag tag() {
            ShadowDnieCard.card = this;
            return new Tag(new byte[]{1, 2, 3, 4}, new int[]{NFC_B, ISO_DEP}, new Bundle[]{new Bundle(), new Bundle()}, 1, 1L, null);
        }
    }

    /** Robolectric's IsoDep stands for the card's channel: here the test's card answers each command. */
    @Implements(IsoDep.class)
    public static class ShadowDnieCard extends ShadowIsoDep {
        static Card card;

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            return card.answer(apdu);
        }
    }

    @Before
    public void orderScreenOpen() {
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

    // ESTADO is cleared so the result comes only from this read; the node must leave the adapter
    // in reader mode before the tag arrives.
    private String readDnie(String sCan) throws Exception {
        pedido.put("ESTADO", "");
        assertTrue(pedido.ExecuteNode("dnie_leer", new Object[]{sCan}));
        assertTrue(shadowOf(adapter).isInReaderMode());
        shadowOf(adapter).dispatchTagDiscovered(new Card().tag());
        host.settle();
        return (String) pedido.get("ESTADO");
    }

    @Test
    public void theHoldersDataIsReadWithTheRightCan() throws Exception {
        assertEquals("DNIE BAA000589 CARMEN ESPANOLA ESPANOLA", readDnie(CAN));
    }

    @Test
    public void aWrongCanEndsInTheScriptsErrorCallback() throws Exception {
        // The card answers this CAN check with 6300, which the script's error callback reports.
        String sEstado = readDnie("654321");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.contains("Secure channel with the CAN refused by the card, status 6300"));
    }
}
