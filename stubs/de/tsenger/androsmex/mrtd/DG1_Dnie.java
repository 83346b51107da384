package de.tsenger.androsmex.mrtd;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for androsmex's DG1 of the DNIe: the fields of the card's machine readable zone
 * (tag 5F1F, three lines of 30 characters).
 */
public class DG1_Dnie {

    private final String sMrz;

    public DG1_Dnie(byte[] data) {
        byte[] mrz = Tlv.find(data, 0x5F1F);
        String s = mrz == null ? "" : new String(mrz, StandardCharsets.US_ASCII);
        if (s.length() < 90)
            throw new IllegalArgumentException("DG1 holds no three-line machine readable zone");
        sMrz = s;
    }

    private String field(int nStart, int nEnd) {
        return sMrz.substring(nStart, nEnd).replace('<', ' ').trim();
    }

    public String getDocType() {
        return field(0, 2);
    }

    public String getIssuer() {
        return field(2, 5);
    }

    public String getDocNumber() {
        return field(5, 14);
    }

    public String getOptData() {
        return field(15, 30);
    }

    public String getDateOfBirth() {
        return field(30, 36);
    }

    public String getSex() {
        return field(37, 38);
    }

    public String getDateOfExpiry() {
        return field(38, 44);
    }

    public String getNationality() {
        return field(45, 48);
    }

    public String getSurname() {
        String sNames = sMrz.substring(60, 90);
        int nSeparator = sNames.indexOf("<<");
        return (nSeparator < 0 ? sNames : sNames.substring(0, nSeparator)).replace('<', ' ').trim();
    }

    public String getName() {
        String sNames = sMrz.substring(60, 90);
        int nSeparator = sNames.indexOf("<<");
        return nSeparator < 0 ? "" : sNames.substring(nSeparator + 2).replace('<', ' ').trim();
    }
}
