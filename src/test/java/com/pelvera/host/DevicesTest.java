/*
 * Opens the shipped app's Dispositivos screen through the program host and taps its buttons. Each
 * button runs a script against a device facility that Robolectric's shadows provide: Wi-Fi scan
 * results, a fingerprint manager, a bonded Bluetooth device with a serial socket, and the SMS
 * manager. Results come back in the screen object's ESTADO property or in a company variable.
 * Because callbacks arrive on other threads, await polls for them while settling the host. One
 * test checks each facility's error dialog when the device cannot do the job. Helpers build an
 * incoming SMS PDU and a minimal AndroidKeyStore provider for the fingerprint flow.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.interfaces.IXoneObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The device script objects, run from the nodes of the shipped app's Dispositivos screen by its
 * buttons, with Robolectric's shadows as the radio, the sensor and the SMS of the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class DevicesTest {

    private ProgramHost host;

    @Before
    public void dispositivosScreen() {
        // Resets the script engine before each test.
        XOneJavascript.reset();
        // A debuggable build: the app's error then shows the script error's text.
        ProgramHost.app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        host = new ProgramHost();
        host.start(null);
        host.logIn();
        host.tap("Dispositivos");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
    }

    /**
     * The data object behind the screen; the tests read the scripts' results from its ESTADO
     * property.
     */
    private IXoneObject dispositivo() {
        return ((EditViewHyper) host.top()).getDataObject();
    }

    /** Waits for what a callback of the script (on a thread of its own) leaves. */
    private <T> T await(Supplier<T> value, T expected) throws InterruptedException {
        // Polls for up to 20 seconds, settling the host every 20 ms. It returns the last value
        // either way, so on a timeout the caller's assertEquals shows the value actually seen.
        long lEnd = System.currentTimeMillis() + 20000;
        while (!expected.equals(value.get()) && System.currentTimeMillis() < lEnd) {
            host.settle();
            Thread.sleep(20);
        }
        return value.get();
    }

    private Object estado() {
        try {
            // Exceptions from get become AssertionError so estado can be passed as a Supplier.
            return dispositivo().get("ESTADO");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void assertErrorShown(String sText) {
        String sScreen = host.describe();
        // The text must be shown with a dialog on top; tapping accept closes it so the next tap in
        // the same test reaches the screen.
        assertTrue(sScreen, host.topDialog() != null && sScreen.contains(sText));
        host.tap(ProgramHost.app().getString(R.string.aceptar));
    }

    private static ShadowFingerprintManager fingerprintManager() {
        return Shadow.extract(ProgramHost.app().getSystemService(Context.FINGERPRINT_SERVICE));
    }

    private static ScanResult network(String sSsid, int nLevel) {
        ScanResult scanResult = new ScanResult();
        scanResult.SSID = sSsid;
        // The BSSID is built from the level's remainder modulo 10, so the two sample networks
        // differ.
        scanResult.BSSID = "00:00:00:00:00:0" + nLevel % 10;
        scanResult.level = nLevel;
        return scanResult;
    }

    @Test
    public void wifiScanCallsTheScriptBackWithTheNetworksFound() throws Exception {
        WifiManager wifiManager = (WifiManager) ProgramHost.app().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        shadowOf(wifiManager).setScanResults(Arrays.asList(network("Casa", -41), network("Oficina", -72)));

        host.tap("Buscar redes");

        // The script reports each network as SSID and level, comma-separated, in the order
        // scanned.
        assertEquals("Casa -41, Oficina -72", await(this::estado, "Casa -41, Oficina -72"));
    }

    @Test
    public void fingerprintCallsTheSuccessCallbackAndOnAFailedFingerTheFailureCallback() throws Exception {
        // Replaces any provider named AndroidKeyStore with DeviceKeyStore before the fingerprint
        // flow asks for one.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new DeviceKeyStore());
        ShadowFingerprintManager fingerprintManager = fingerprintManager();
        fingerprintManager.setIsHardwareDetected(true);
        // One enrolled finger; with none, the error test expects "No fingerprints have been
        // enrolled".
        fingerprintManager.setDefaultFingerprints(1);

        host.tap("Huella");
        // The shadow reports the outcome only after the tap has started authentication; the second
        // tap starts a new attempt, which this time fails.
        fingerprintManager.authenticationSucceeds();
        assertEquals("HUELLA VALIDA", await(this::estado, "HUELLA VALIDA"));

        host.tap("Huella");
        fingerprintManager.authenticationFails();
        assertEquals("HUELLA NO VALIDA", await(this::estado, "HUELLA NO VALIDA"));
    }

    @Test
    public void bluetoothSerialPortWritesALineToThePairedDeviceChosenInThePickerAndReadsItsReply() throws Exception {
        // Grants the Bluetooth, location and storage permissions before the flow starts.
        shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Impresora");
        // The one bonded device, named Impresora, is the name tapped in the picker.
        shadowAdapter.setBondedDevices(new HashSet<>(Collections.singletonList(device)));

        host.tap("Elegir dispositivo");
        assertTrue(host.describe(), host.top() instanceof BluetoothDeviceSelector);
        // A discovery broadcast for the same device, then settle, before its name is tapped in the
        // picker.
        ProgramHost.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        host.settle();
        host.tap("Impresora");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);

        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The device's reply, a CRLF-terminated line, is queued in the socket's input before the
        // script runs, so its read finds it waiting.
        shadowOf(socket).getInputStreamFeeder().write("LISTO\r\n".getBytes(StandardCharsets.UTF_8));

        host.tap("Puerto serie");

        assertEquals("LISTO", await(this::estado, "LISTO"));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // The script's line, ESTADO? followed by CR LF, is 9 bytes; reading exactly 9 checks that
        // it was the first thing written.
        byte[] line = new byte[9];
        assertEquals(9, sent.read(line));
        assertEquals("ESTADO?\r\n", new String(line, StandardCharsets.UTF_8));
    }

    @Test
    public void smsSentByTheScriptReachesSmsManager() throws Exception {
        dispositivo().put("TELEFONO", "600111222");

        host.tap("Enviar SMS");

        // No await here: the test expects ESTADO to be set by the time the tap returns.
        assertEquals("SMS ENVIADO", estado());
        SmsManager smsManager = ProgramHost.app().getSystemService(SmsManager.class);
        assertEquals("600111222", shadowOf(smsManager).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Su pedido esta listo", shadowOf(smsManager).getLastSentTextMessageParams().getText());
    }

    @Test
    public void anIncomingSmsThatMatchesACommandOfTheAppRunsItsNode() throws Exception {
        host.tap("Recibir SMS");
        // This result lands in a company variable, not in the screen's object.
        IXoneObject empresa = xoneApp.getAppData().getCompany();

        ProgramHost.app().sendBroadcast(incomingSms("600111222", "PEDIDO 42"));

        assertEquals("600111222: PEDIDO 42", await(() -> (String) empresa.getVariables("ULTIMO_SMS"), "600111222: PEDIDO 42"));
    }

    @Test
    public void eachObjectShowsItsErrorWhenTheDeviceCannotDoIt() throws Exception {
        ((WifiManager) ProgramHost.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        host.tap("Buscar redes");
        // Wi-Fi is switched off first, so the scan fails.
        assertErrorShown("Wi-Fi is disabled");

        fingerprintManager().setIsHardwareDetected(true);
        host.tap("Huella");
        // Hardware present but no finger enrolled.
        assertErrorShown("No fingerprints have been enrolled");

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        host.tap("Puerto serie");
        // Bluetooth is on but no device was chosen in the picker.
        assertErrorShown("no device selected");

        host.tap("Enviar SMS");
        // TELEFONO was never set in this test, so the number is empty.
        assertErrorShown("empty phone number");
    }

    /** An SMS that reaches the device: a GSM SMS-DELIVER PDU, 7-bit text. */
    private static Intent incomingSms(String sFrom, String sText) {
        // Builds a 3GPP SMS-DELIVER PDU byte by byte: header, sender address, protocol and coding
        // bytes, a fixed seven-byte block, then the text packed into 7-bit septets.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        pdu.write(sFrom.length());
        pdu.write(0x81);
        // An odd digit count is padded with F, and each pair is written swapped: 600111222 becomes
        // 600111222F, written as 0x06 0x10 0x11 0x22 0xF2.
        String sDigits = sFrom.length() % 2 == 0 ? sFrom : sFrom + "F";
        for (int i = 0; i < sDigits.length(); i += 2)
            pdu.write(Integer.parseInt("" + sDigits.charAt(i + 1) + sDigits.charAt(i), 16));
        pdu.write(0x00); // protocol
        pdu.write(0x00); // 7-bit alphabet
        pdu.write(new byte[] {0x62, 0x21, 0x71, 0x00, 0x00, 0x00, 0x00}, 0, 7);
        pdu.write(sText.length());
        // n septets fill ceil(7n/8) bytes; for example "PEDIDO 42", 9 characters, needs (63 + 7) /
        // 8 = 8 bytes.
        byte[] packed = new byte[(sText.length() * 7 + 7) / 8];
        // Character i starts at bit 7i; its low bits go into byte nBit/8, and when the offset in
        // that byte is above 1, the bits that do not fit spill into the next byte. For example,
        // the second character starts at bit 7: one bit lands in byte 0 and six in byte 1.
        for (int i = 0, nBit = 0; i < sText.length(); i++, nBit += 7) {
            int c = sText.charAt(i);
            packed[nBit / 8] |= (byte) (c << (nBit % 8));
            if (nBit % 8 > 1)
                packed[nBit / 8 + 1] |= (byte) (c >> (8 - nBit % 8));
        }
        pdu.write(packed, 0, packed.length);
        // The PDU goes in the pdus extra, tagged with format 3gpp, as an SMS_RECEIVED broadcast
        // carries it.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /** The device's key store ("AndroidKeyStore"), which the host lacks: it makes EC key pairs. */
    static final class DeviceKeyStore extends Provider {
        /**
         * Maps the AndroidKeyStore key store and EC key pair generation to the classes below by
         * name; the provider creates them through their public no-argument constructors.
         */
        DeviceKeyStore() {
            super("AndroidKeyStore", "1.0", "key store of the device under the host");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyPairGenerator.EC", Generator.class.getName());
        }
    }

    /**
     * Every key pair comes from a standard EC generator fixed to secp256r1 when it is constructed;
     * both initialize overloads accept and ignore whatever size or spec the caller passes.
     */
    public static final class Generator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator ec;

        public Generator() throws Exception {
            ec = KeyPairGenerator.getInstance("EC");
            ec.initialize(new ECGenParameterSpec("secp256r1"));
        }

        @Override
        public void initialize(int nKeySize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
        }

        @Override
        public KeyPair generateKeyPair() {
            return ec.generateKeyPair();
        }
    }

    /**
     * A key store that loads, stores and holds nothing: every lookup answers null, false, zero or
     * an empty enumeration.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { }
        @Override public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        @Override public boolean engineContainsAlias(String alias) { return false; }
        @Override public int engineSize() { return 0; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
