/*
 * Drives the signed, logged-in app through a ProgramHost and checks two uses of the TensorFlow
 * Lite runtime. The classification tests run the order collection's tf_clasificar node on its
 * first row and read the verdict back from that row's ESTADO field, which ends up holding a class,
 * SIN RESULTADO or a text starting with ERROR. The voice tests open the Objetos form and fire fake
 * recognizer results through Robolectric's speech shadow. They then poll the form's Resultado box,
 * a company variable or the speech engine until the tagged intent's actions have run. The objeto
 * field is set only by openMic, so it holds a value only in the voice tests.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.data.VoiceDataAction;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * TensorFlow Lite through the served runtime, with the shipped app's models: the order's tf_clasificar node
 * classifies a text with the app's word dictionary, and the Objetos form's voice command (reserved object ml)
 * classifies the words heard with the app's ml.json and runs the intent of the most likely tag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListingAssetManager.class, ShadowTextToSpeechEngine.class})
public class TensorFlowTest {

    // One host per test, built fresh in loggedIn; every helper taps, settles and reads screens
    // through it.
    private ProgramHost host;
    private IXoneObject objeto;

    @Before
    public void loggedIn() {
        // Runs before every test: the scripting runtime is reset before the app is signed and the
        // host started, so no script state from an earlier test is carried over, and logIn is
        // called only once the host has started.
        XOneJavascript.reset();
        ProgramHost.signApp();
        host = new ProgramHost();
        host.start(null);
        host.logIn();
    }

    // Arguments reach the node as they stand, in the order dictionary, text, model, classes.
    // LoadAll must succeed and the collection must hold at least one order, since get(0) is both
    // the row the node runs on and the row whose ESTADO is returned.
    private String classify(Object... args) throws Exception {
        assertTrue(xoneApp.getAppData().GetCollection("Pedidos").LoadAll());
        IXoneObject pedido = xoneApp.getAppData().GetCollection("Pedidos").get(0);
        assertTrue(pedido.ExecuteNode("tf_clasificar", args));
        return (String) pedido.get("ESTADO");
    }

    @Test
    public void textsOfDifferentWordsGetTheClassesOfTheirWords() throws Exception {
        // All three texts use the same dictionary, model and class files. "un pedido" ends in SIN
        // RESULTADO rather than an ERROR text, so a text the model does not place in a class is
        // not reported as a failure.
        assertEquals("urgente", classify("palabras.json", "pedido urgente", "clasificador.tflite", "clases.json"));
        assertEquals("factura", classify("palabras.json", "la factura del cliente", "clasificador.tflite", "clases.json"));
        assertEquals("SIN RESULTADO", classify("palabras.json", "un pedido", "clasificador.tflite", "clases.json"));
    }

    @Test
    public void classifyingBeforeAModelIsLoadedIsRefused() throws Exception {
        // With only the dictionary and the text no model is loaded, and the runtime's own message
        // closes the ERROR text.
        String sEstado = classify("palabras.json", "pedido urgente");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("Interpreter not initialized yet"));
    }

    @Test
    public void aMissingDictionaryAnEmptyTextOrAFileThatIsNotAModelIsRefused() throws Exception {
        String sEstado = classify("ninguno.json", "pedido");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("Cannot find file ninguno.json"));

        // Both checks pass just two arguments yet get their own message instead of the interpreter
        // one, so the dictionary and the text are checked before a model is needed.
        sEstado = classify("palabras.json", "");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("ClassifyText(): Empty text parameter"));

        // A JSON file given in the model's place is read and refused as a buffer that is not a
        // model.
        sEstado = classify("palabras.json", "pedido", "clases.json", "clases.json");
        assertTrue(sEstado, sEstado.startsWith("ERROR ") && sEstado.endsWith("The buffer is not a TensorFlow Lite model"));
    }

    /** The Objetos form's "Orden de voz", with the microphone permission granted: the recognizer listens. */
    private ShadowSpeechRecognizer openMic() throws Exception {
        // The permission is granted on the app before the form opens, so the tap on Orden de voz
        // can start listening straight away.
        shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.tap("Objetos");
        objeto = ((EditViewHyper) host.top()).getDataObject();
        // RESULTADO is cleared first so any text waited for later can only come from this test's
        // recognition, and so the empty-result test can check that it stayed empty.
        objeto.put("RESULTADO", "");
        host.tap("Orden de voz");
        host.settle();
        // The recognizer the tap created is the latest one; its last intent must be a plain speech
        // recognition request.
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());
        return recognizer;
    }

    private void hear(ShadowSpeechRecognizer recognizer, String... texts) throws Exception {
        Bundle results = new Bundle();
        // putStringArrayList takes an ArrayList, hence the copy; with no texts the bundle carries
        // an empty list.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        recognizer.triggerOnResults(results);
        host.settle();
    }

    /** What the open screen's Resultado box shows. */
    private void waitForResult(String sResult) throws Exception {
        // The Resultado field is found by its tag inside the tab content, and its inner edit text
        // is read afresh on each poll, so a later change to the text is seen.
        View control = host.top().findViewById(R.id.tabcontent).findViewWithTag("RESULTADO");
        waitFor(sResult, () -> ((EditText) control.findViewById(R.id.edittext)).getText().toString());
    }

    private void waitFor(String sExpected, Callable<Object> value) throws Exception {
        // Polls every 20 ms, settling the host's pending work on each pass, until the value
        // matches or 30 s pass. The assertion after the loop reports the last value seen when time
        // runs out.
        for (long lEnd = System.currentTimeMillis() + 30_000; !sExpected.equals(value.call()) && System.currentTimeMillis() < lEnd; Thread.sleep(20))
            host.settle();
        assertEquals(sExpected, value.call());
    }

    /** The "clientes" intent of the shipped ml.json gets the action too. */
    private void addToClientes(String sAction, String sValue, String... extras) {
        Bundle bundle = new Bundle();
        // Extras are read as key, value pairs, so an odd count throws at extras[i + 1]; "numero",
        // "600", "mensaje", "ver clientes" gives a bundle of two strings.
        for (int i = 0; i < extras.length; i += 2)
            bundle.putString(extras[i], extras[i + 1]);
        // The action is added to the app-wide intent data before anything is heard, so the next
        // clientes recognition runs it too.
        xoneApp.getAppData().getAppMachineLearningData().getVoiceDataIntent("clientes").getActions()
                .add(new VoiceDataAction(sAction, sValue, bundle));
    }

    @Test
    public void aVoiceCommandRunsTheIntentOfItsMostLikelyTag() throws Exception {
        ShadowSpeechRecognizer recognizer = openMic();
        // The words "Ver los Clientes" are tagged clientes, and that intent's run shows up as VOZ
        // clientes in the box.
        hear(recognizer, "Ver los Clientes");
        waitForResult("VOZ clientes");
        // words of no tag: the app's intent for no likely tag
        hear(recognizer, "buenas tardes");
        waitForResult("VOZ no entendida");
        // saludo also speaks, once the device's engine is ready
        hear(recognizer, "hola");
        waitForResult("VOZ saludo");
        // The last speech engine instance is null until an engine is created, so the value stays
        // null and the poll goes on; once an engine exists, its last spoken text must become Hola.
        waitFor("Hola", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() == null ? null
                : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void anExecuteNodeActionRunsItsNodeOnTheCompanyWithTheExtrasAsParameters() throws Exception {
        ShadowSpeechRecognizer recognizer = openMic();
        // the company's node onsmsreceived(numero, mensaje) keeps them in a variable; the extras go in the bundle's key order
        addToClientes("executeNode", "onsmsreceived", "numero", "600", "mensaje", "ver clientes");
        hear(recognizer, "Ver los Clientes");
        // Read from the current company, the object the node was run on.
        waitFor("600: ver clientes", () -> xoneApp.getAppData().getCurrentCompany().getVariables("ULTIMO_SMS"));
    }

    @Test
    public void anExecuteScriptActionsExtraReachesItsScript() throws Exception {
        ShadowSpeechRecognizer recognizer = openMic();
        // The extra's value is handed to the script as arguments[0], so ORDEN becomes "orden " +
        // "clientes" = "orden clientes"; the key orden itself is not used by the script.
        addToClientes("executeScript", "self.setVariables(\"ORDEN\", \"orden \" + arguments[0]);", "orden", "clientes");
        hear(recognizer, "Ver los Clientes");
        waitFor("orden clientes", () -> xoneApp.getAppData().getCurrentCompany().getVariables("ORDEN"));
    }

    @Test
    public void aRecognitionWithNoResultsEndsQuietly() throws Exception {
        ShadowSpeechRecognizer recognizer = openMic();
        hear(recognizer);
        // There is nothing to poll for, so a fixed pause and a settle give any work the empty
        // result might start time to finish before checking that RESULTADO is still empty and that
        // no dialog opened.
        Thread.sleep(200);
        host.settle();
        assertEquals("", objeto.get("RESULTADO"));
        assertNull(host.topDialog());
    }
}
