package com.pelvera.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The TensorFlow Lite script object (Kotlin) of the shipped app's tf_clasificar node: the word
 * dictionary loads and the text is tokenized; the interpreter's native library is built for
 * Android devices and does not load on this host, so classifying stops at the missing model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class TensorFlowTest {

    /** A self-signed certificate of the test: installed apps are signed, and plugin loading checks the app's own signature. */
    private static final String CERTIFICATE = "MIIBdDCCARmgAwIBAgIUHm90nZMHmajUKSE6liaswmfqcOowCgYIKoZIzj0EAwIwDzENMAsGA1UEAwwEZGVtbzAeFw0yNjEyMTcwNjUyMjFaFw0zNjEyMTQwNjUyMjFaMA8xDTALBgNVBAMMBGRlbW8wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARlxijaZe5LemKEZFUihVgT3etb8AScGcRV3nfWyO7C3GS1b5pd2Lm8nZeoOUwkdOX7bEaR0E2H9jO4saj4TrN2o1MwUTAdBgNVHQ4EFgQU9p8ffyI+WOnr2QUR9Z2ZoxB4XX4wHwYDVR0jBBgwFoAU9p8ffyI+WOnr2QUR9Z2ZoxB4XX4wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAkod9SsT/DEizHMHVzWFJspg4XrVXnlw5KwdXvj8/FO0CIQCF1nhWTmaxRPNSKad5uickU8Dc3wXL1NqOeAtz2Tlnow==";

    private IXoneObject pedido;

    @Before
    public void loggedInWithTheFirstOrder() throws Exception {
        XOneJavascript.reset();
        PackageInfo installed = shadowOf(ProgramHost.app().getPackageManager()).getInternalMutablePackageInfo(ProgramHost.app().getPackageName());
        installed.signatures = new Signature[]{new Signature(Base64.getDecoder().decode(CERTIFICATE))};
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        assertTrue(xoneApp.getAppData().GetCollection("Pedidos").LoadAll());
        pedido = xoneApp.getAppData().GetCollection("Pedidos").get(0);
    }

    @Test
    public void theDictionaryLoadsAndTheTextIsTokenizedUpToTheModel() throws Exception {
        assertTrue(pedido.ExecuteNode("tf_clasificar", new Object[]{"palabras.json", "pedido urgente"}));
        String sEstado = (String) pedido.get("ESTADO");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("Interpreter not initialized yet"));
    }

    @Test
    public void aMissingDictionaryOrAnEmptyTextIsRefused() throws Exception {
        assertTrue(pedido.ExecuteNode("tf_clasificar", new Object[]{"ninguno.json", "pedido"}));
        String sEstado = (String) pedido.get("ESTADO");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("Cannot find file ninguno.json"));

        assertTrue(pedido.ExecuteNode("tf_clasificar", new Object[]{"palabras.json", ""}));
        sEstado = (String) pedido.get("ESTADO");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("ClassifyText(): Empty text parameter"));
    }
}
