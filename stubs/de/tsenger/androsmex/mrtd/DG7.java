package de.tsenger.androsmex.mrtd;

/**
 * Stand-in for androsmex's DG7: the holder's displayed signature (tag 5F43).
 */
public class DG7 {

    private final byte[] image;

    public DG7(byte[] data) {
        image = Tlv.find(data, 0x5F43);
    }

    public byte[] getImageBytes() {
        return image;
    }
}
