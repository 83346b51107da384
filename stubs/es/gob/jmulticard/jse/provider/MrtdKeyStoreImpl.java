package es.gob.jmulticard.jse.provider;

import android.nfc.tech.IsoDep;

import es.gob.jmulticard.ui.passwordcallback.DNIeDialogManager;
import es.gob.jmulticard.ui.passwordcallback.DialogUIHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for jmulticard's MRTD key store over NFC (the eID card is a device): a plain card
 * dialogue over IsoDep. load() opens the channel with the CAN (a wrong CAN is refused by the
 * card), files are read by SELECT and READ BINARY, and a certificate is reached after the PIN,
 * asked of the dialog handler, is verified by the card. The private key never leaves the card:
 * getKey gives none.
 */
public class MrtdKeyStoreImpl extends KeyStoreSpi {

    private static final String[] CERT_FILES = {"CertAutenticacion", "CertFirmaDigital"};

    private DnieProvider provider;
    private IsoDep isoDep;
    private boolean bPinVerified;

    void setProvider(DnieProvider provider) {
        this.provider = provider;
    }

    private byte[] transmit(byte[] apdu, String sWhat) throws IOException {
        byte[] response = isoDep.transceive(apdu);
        int nLength = response.length;
        if (nLength < 2 || response[nLength - 2] != (byte) 0x90 || response[nLength - 1] != 0x00)
            throw new IOException(sWhat + " refused by the card, status " +
                    (nLength < 2 ? "none" : String.format("%02X%02X", response[nLength - 2], response[nLength - 1])));
        return Arrays.copyOf(response, nLength - 2);
    }

    private static byte[] command(int nIns, int nP1, int nP2, byte[] data) {
        byte[] apdu = new byte[5 + data.length];
        apdu[1] = (byte) nIns;
        apdu[2] = (byte) nP1;
        apdu[3] = (byte) nP2;
        apdu[4] = (byte) data.length;
        System.arraycopy(data, 0, apdu, 5, data.length);
        return apdu;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        if (provider == null || provider.getProviderTag() == null)
            throw new IOException("No DNIe card tag");
        isoDep = IsoDep.get(provider.getProviderTag());
        if (isoDep == null)
            throw new IOException("The tag is not an ISO-DEP card");
        isoDep.connect();
        // The CAN goes to the card in clear in a single command, and every later command here is
        // plain; jmulticard instead runs the full PACE key agreement with the CAN and wraps later
        // commands in secure messaging.
        String sCan = provider.getProviderCan() == null ? "" : provider.getProviderCan();
        // MSE:SET AT for PACE with the CAN
        transmit(command(0x22, 0xC1, 0xA4, sCan.getBytes(StandardCharsets.US_ASCII)), "Secure channel with the CAN");
    }

    byte[] readFile(int nFileId) throws IOException {
        transmit(command(0xA4, 0x02, 0x0C, new byte[]{(byte) (nFileId >> 8), (byte) nFileId}), "Selection of file " + Integer.toHexString(nFileId));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk;
        do {
            int nOffset = out.size();
            chunk = transmit(new byte[]{0x00, (byte) 0xB0, (byte) (nOffset >> 8), (byte) nOffset, 0x00}, "Reading of file " + Integer.toHexString(nFileId));
            out.write(chunk);
        } while (chunk.length == 256);
        return out.toByteArray();
    }

    private void verifyPin() throws IOException {
        DialogUIHandler handler = DNIeDialogManager.getDialogUIHandler();
        while (!bPinVerified) {
            if (handler == null)
                throw new IOException("The card asks for its PIN and there is no one to give it");
            char[] pin = handler.showPasswordDialog(0);
            byte[] response = isoDep.transceive(command(0x20, 0x00, 0x00, new String(pin).getBytes(StandardCharsets.US_ASCII)));
            int nLength = response.length;
            bPinVerified = nLength >= 2 && response[nLength - 2] == (byte) 0x90 && response[nLength - 1] == 0x00;
        }
    }

    private int certificateFile(String sAlias) {
        int nIndex = Arrays.asList(CERT_FILES).indexOf(sAlias);
        return nIndex < 0 ? -1 : 0x6004 + nIndex;
    }

    @Override
    public Key engineGetKey(String sAlias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String sAlias) {
        Certificate certificate = engineGetCertificate(sAlias);
        return certificate == null ? null : new Certificate[]{certificate};
    }

    @Override
    public Certificate engineGetCertificate(String sAlias) {
        int nFile = certificateFile(sAlias);
        if (nFile < 0)
            return null;
        try {
            verifyPin();
            return CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(readFile(nFile)));
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException("Cannot read certificate " + sAlias + ": " + e.getMessage(), e);
        }
    }

    @Override
    public Date engineGetCreationDate(String sAlias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String sAlias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("The DNIe is read-only");
    }

    @Override
    public void engineSetKeyEntry(String sAlias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("The DNIe is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String sAlias, Certificate cert) {
        throw new UnsupportedOperationException("The DNIe is read-only");
    }

    @Override
    public void engineDeleteEntry(String sAlias) {
        throw new UnsupportedOperationException("The DNIe is read-only");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(Arrays.asList(CERT_FILES));
    }

    @Override
    public boolean engineContainsAlias(String sAlias) {
        return certificateFile(sAlias) >= 0;
    }

    @Override
    public int engineSize() {
        return CERT_FILES.length;
    }

    @Override
    public boolean engineIsKeyEntry(String sAlias) {
        return engineContainsAlias(sAlias);
    }

    @Override
    public boolean engineIsCertificateEntry(String sAlias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The DNIe is read-only");
    }
}
