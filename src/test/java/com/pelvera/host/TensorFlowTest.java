package com.pelvera.host;

import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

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

    private IXoneObject pedido;

    @Before
    public void loggedInWithTheFirstOrder() throws Exception {
        XOneJavascript.reset();
        ProgramHost.signApp();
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
