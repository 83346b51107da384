package es.gob.jmulticard.jse.provider;

import android.nfc.Tag;

import java.security.Provider;

/**
 * Stand-in for jmulticard's Android DNIe provider (not served in the form the code calls): it
 * only carries the card's NFC tag and its CAN to the key store.
 */
public class DnieProvider extends Provider {

    private Tag tag;
    private String sCan;

    public DnieProvider() {
        super("DNI", 1.0, "DNIe stand-in provider");
    }

    public void setProviderTag(Tag tag) {
        this.tag = tag;
    }

    public void setProviderCan(String sCan) {
        this.sCan = sCan;
    }

    Tag getProviderTag() {
        return tag;
    }

    String getProviderCan() {
        return sCan;
    }
}
