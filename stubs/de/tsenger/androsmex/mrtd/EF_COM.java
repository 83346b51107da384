package de.tsenger.androsmex.mrtd;

/**
 * Stand-in for androsmex's EF.COM: the list of data group tags the card holds (tag 5C).
 */
public class EF_COM {

    private final byte[] tagList;

    public EF_COM(byte[] data) {
        byte[] list = Tlv.find(data, 0x5C);
        tagList = list == null ? new byte[0] : list;
    }

    public byte[] getTagList() {
        return tagList.clone();
    }
}
