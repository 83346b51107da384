package de.tsenger.androsmex.mrtd;

/**
 * Stand-in for androsmex's DG2: the holder's facial image (biometric data block, tag 5F2E).
 */
public class DG2 {

    private final byte[] image;

    public DG2(byte[] data) {
        image = Tlv.find(data, 0x5F2E);
    }

    public byte[] getImageBytes() {
        return image;
    }
}
