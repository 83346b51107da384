package de.tsenger.androsmex.mrtd;

/**
 * Stand-in for androsmex's DG11: additional personal details, by their ICAO tags.
 */
public class DG11 {

    private final byte[] data;

    public DG11(byte[] data) {
        this.data = data;
    }

    public String getIcaoName() {
        return Tlv.text(data, 0x5F0E);
    }

    public String getOtherInfo() {
        return Tlv.text(data, 0x5F0F);
    }

    public String getPersonalNumber() {
        return Tlv.text(data, 0x5F10);
    }

    public String getBirthPlace() {
        return Tlv.text(data, 0x5F11);
    }

    public String getPhone() {
        return Tlv.text(data, 0x5F12);
    }

    public String getProfession() {
        return Tlv.text(data, 0x5F13);
    }

    public String getTitle() {
        return Tlv.text(data, 0x5F14);
    }

    public String getSummary() {
        return Tlv.text(data, 0x5F15);
    }

    public String getCustodyInfo() {
        return Tlv.text(data, 0x5F18);
    }

    /** The address lines are separated by '<'; nIndex picks one. */
    public String getAddress(int nIndex) {
        String sAddress = Tlv.text(data, 0x5F42);
        if (sAddress == null)
            return null;
        String[] lines = sAddress.split("<");
        return nIndex < lines.length ? lines[nIndex] : null;
    }
}
