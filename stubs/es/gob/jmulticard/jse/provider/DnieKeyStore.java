package es.gob.jmulticard.jse.provider;

import de.tsenger.androsmex.mrtd.DG11;
import de.tsenger.androsmex.mrtd.DG1_Dnie;
import de.tsenger.androsmex.mrtd.DG2;
import de.tsenger.androsmex.mrtd.DG7;
import de.tsenger.androsmex.mrtd.EF_COM;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.KeyStore;

/**
 * Stand-in for jmulticard's Android DNIe key store: a KeyStore over MrtdKeyStoreImpl, which
 * talks to the card, plus the card's data groups.
 */
public class DnieKeyStore extends KeyStore {

    private final MrtdKeyStoreImpl card;

    public DnieKeyStore(MrtdKeyStoreImpl card, DnieProvider provider, String sType) {
        super(card, provider, sType);
        this.card = card;
        card.setProvider(provider);
    }

    public EF_COM getEFCOM() {
        try {
            return new EF_COM(card.readFile(0x011E));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DG1_Dnie getDatagroup1() throws IOException {
        return new DG1_Dnie(card.readFile(0x0101));
    }

    public DG2 getDatagroup2() throws IOException {
        return new DG2(card.readFile(0x0102));
    }

    public DG7 getDatagroup7() throws IOException {
        return new DG7(card.readFile(0x0107));
    }

    public DG11 getDatagroup11() throws IOException {
        return new DG11(card.readFile(0x010B));
    }
}
