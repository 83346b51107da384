package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The TensorFlow Lite script object (Kotlin) of the shipped app's tf_clasificar node: the word
 * dictionary loads, the text is tokenized and classified by the model (the interpreter's stand-in
 * gives each class the same score) and the script gets the class that passes its threshold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class TensorFlowTest {

    private IXoneObject pedido;
    private File files;

    @Before
    public void loggedInWithTheFirstOrder() throws Exception {
        XOneJavascript.reset();
        ProgramHost.signApp();
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        assertTrue(xoneApp.getAppData().GetCollection("Pedidos").LoadAll());
        pedido = xoneApp.getAppData().GetCollection("Pedidos").get(0);
        files = new File(xoneApp.getAppData().getAppPath(), "files");
        // a model of two classes: a TensorFlow Lite file starts with its root offset and "TFL3"
        Files.write(new File(files, "modelo.tflite").toPath(), new byte[] { 16, 0, 0, 0, 'T', 'F', 'L', '3', 0, 0, 0, 0 });
        Files.write(new File(files, "clases.json").toPath(), "[\"urgente\", \"normal\"]".getBytes(StandardCharsets.UTF_8));
    }

    private String classify(Object... args) throws Exception {
        assertTrue(pedido.ExecuteNode("tf_clasificar", args));
        return (String) pedido.get("ESTADO");
    }

    @Test
    public void theTextIsClassifiedByTheModelAndTheScriptGetsTheClass() throws Exception {
        assertEquals("urgente", classify("palabras.json", "pedido urgente", "modelo.tflite", "clases.json"));
    }

    @Test
    public void classifyingBeforeAModelIsLoadedIsRefused() throws Exception {
        String sEstado = classify("palabras.json", "pedido urgente");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("Interpreter not initialized yet"));
    }

    @Test
    public void aMissingDictionaryAnEmptyTextOrAnEmptyModelIsRefused() throws Exception {
        String sEstado = classify("ninguno.json", "pedido");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("Cannot find file ninguno.json"));

        sEstado = classify("palabras.json", "");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("ClassifyText(): Empty text parameter"));

        Files.write(new File(files, "modelo.tflite").toPath(), new byte[0]);
        sEstado = classify("palabras.json", "pedido", "modelo.tflite", "clases.json");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.contains("empty"));
    }
}
