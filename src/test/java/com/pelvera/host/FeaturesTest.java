/*
 * Drives the started program through Robolectric. Before each test, newOrder opens a new order
 * form. Each test then runs one of the order's script nodes with ExecuteNode and settles the main
 * looper through the host. It then checks either the shadow of the device service the node used
 * (media player, vibrator, text to speech, speech recognizer, notification manager, media
 * recorder, telephony) or the order's fields and variables. Results that reach scripts from other
 * threads are awaited with settleUntil, which polls for up to ten seconds. The order object is
 * read from the form on top of the host.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.features.MediaRecorderManager;
import com.pelvera.android.framework.features.TextToSpeechManager;
import com.pelvera.android.framework.listeners.ScriptPhoneCallListener;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.views.XOneContentNormalView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * Device features that the started program's scripts and screens use, with Robolectric's shadows
 * as the hardware: sound, the progress dialog of a node, text to speech, speech recognition,
 * notifications, the wait dialog's progress, recording.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListingAssetManager.class, ShadowTextToSpeechEngine.class})
public class FeaturesTest {

    // Created anew for every test; after newOrder it has the order edit form on top.
    private ProgramHost host;

    @Before
    public void newOrder() {
        // Called before the host starts, so the program's scripts begin from a reset script
        // engine.
        XOneJavascript.reset();
        host = new ProgramHost();
        host.start(null);
        host.logIn();
        // Every test below needs the order edit form on top; if the tap did not open it, the
        // assertion stops here with the host's description.
        host.tap("Nuevo pedido");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
    }

    // The data object of the screen currently on top; the cast fails if that screen is not an
    // EditViewHyper.
    private IXoneObject order() {
        return ((EditViewHyper) host.top()).getDataObject();
    }

    // The app's folder beside the files directory, under which sound files are written and
    // recordings are expected.
    private static File appDir() {
        return new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo");
    }

    /** Runs the main looper until the condition holds (script callbacks run on their own threads). */
    private void settleUntil(BooleanSupplier condition) {
        // Ten-second deadline; the loop settles at least once even when the condition already
        // holds, and the final assertion reports the host state on timeout.
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < lEnd);
        assertTrue(host.describe(), condition.getAsBoolean());
    }

    // Turns the checked exception of get into an AssertionError so the call can sit inside a
    // BooleanSupplier lambda; a null value becomes the string "null".
    private static String valueOf(IXoneObject obj, String sProp) {
        try {
            return String.valueOf(obj.get(sProp));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNodeWithAProgressDialogShowsItWhileItRunsAndClosesIt() throws Exception {
        // The button is found by its tag inside the tab content of the order form.
        View vButton = ((EditViewHyper) host.top()).findViewById(R.id.tabcontent).findViewWithTag("BTPREPARAR");
        vButton.performClick();
        // Polls until the node has set ESTADO, for up to ten seconds; the extra settle afterwards
        // runs anything posted after the state changed, before the dialog is checked.
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (!"PREPARADO".equals(order().get("ESTADO")) && System.currentTimeMillis() < lEnd);
        host.settle();

        assertEquals("PREPARADO", order().get("ESTADO"));
        // ShadowDialog lists every dialog shown during the test, closed ones too, so exactly one
        // ScriptProgressDialog must have been shown and must no longer be showing.
        List<Dialog> progress = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ScriptProgressDialog)
                progress.add(dialog);
        assertEquals(1, progress.size());
        assertFalse(progress.get(0).isShowing());
    }

    /** A sound file in the app's files folder, which the host's player plays for 500 ms. */
    private static DataSource appSound(String sName) throws Exception {
        // The four bytes only make the file exist; how the player behaves comes from the MediaInfo
        // registered for this data source, a 500 ms duration with no preparation delay.
        File sound = new File(appDir(), "files/" + sName);
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[] { 'R', 'I', 'F', 'F' });
        DataSource source = DataSource.toDataSource(sound.getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(500, 0));
        return source;
    }

    @Test
    public void aScriptPlaysASoundOfTheAppWithItsRepeatsAndVibrates() throws Exception {
        DataSource sound = appSound("aviso.wav");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created from here on; the last one is taken as
        // the player the node used.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IXoneObject order = order();
        // The sonar node reads the file name from the SONIDO variable.
        order.setVariables("SONIDO", "aviso.wav");

        order.ExecuteNode("sonar");
        host.settle();

        // Besides the sound, the node is expected to vibrate for 1000 ms.
        assertEquals(1000, shadowOf((Vibrator) ProgramHost.app().getSystemService(Vibrator.class)).getMilliseconds());
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(sound, player.getDataSource());
        // repeat 2: the sound plays twice, then stops
        int nStarts = 0;
        // Four rounds, each firing a completion whenever the player is started: with two repeats,
        // the third round finds it no longer started, so the count ends at 2.
        for (int i = 0; i < 4; i++) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                nStarts++;
                player.invokeCompletionListener();
            }
        }
        assertEquals(2, nStarts);

        // A name with no file under files/ must make ExecuteNode throw, with the file name in the
        // message.
        order.setVariables("SONIDO", "falta.wav");
        try {
            order.ExecuteNode("sonar");
            fail("a missing sound file plays");
        } catch (Exception e) {
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("falta.wav"));
        }
    }

    @Test
    public void aListOfSoundsPlaysWholeOnEachRepeat() throws Exception {
        SoundManager.disposeGlobalUiInstance(); // the sounds play on a new player
        List<DataSource> sounds = new ArrayList<>();
        for (String sName : new String[] { "aviso.wav", "otro.wav" })
            sounds.add(appSound(sName));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IXoneObject order = order();
        // Two file names separated by a semicolon.
        order.setVariables("SONIDO", "aviso.wav;otro.wav");

        order.ExecuteNode("sonar");
        host.settle();

        // repeat 2: the list plays through twice, then stops
        ShadowMediaPlayer player = players.get(players.size() - 1);
        List<DataSource> played = new ArrayList<>();
        // At most six completions, stopping as soon as the player is not started, so played holds
        // exactly the sources that started: both files in order, twice.
        for (int i = 0; i < 6 && player.getState() == ShadowMediaPlayer.State.STARTED; i++) {
            played.add(player.getDataSource());
            player.invokeCompletionListener();
        }
        // Disposed again after use, so this test's player is not the global instance later tests
        // find.
        SoundManager.disposeGlobalUiInstance();
        assertEquals(Arrays.asList(sounds.get(0), sounds.get(1), sounds.get(0), sounds.get(1)), played);
    }

    @Test
    public void aScriptSpeaksATextInItsLanguage() throws Exception {
        // Spanish must be available to the shadow engine before the node can set it as the
        // language.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        IXoneObject order = order();
        // The spoken text is expected to be a fixed prefix followed by this field.
        order.put("CLIENTE", "Ana");

        order.ExecuteNode("hablar");
        host.settle();

        // The last engine created; its current language must be the one the node asked for.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Pedido de Ana", tts.getLastSpokenText());
        assertEquals(new Locale("es"), tts.getCurrentLanguage());
    }

    @Test
    public void textsSpokenBeforeTheEngineIsReadyAreAllSpokenInOrder() throws Exception {
        TextToSpeechManager.release(); // a new engine, not ready yet for the second text
        IXoneObject order = order();
        order.put("CLIENTE", "Ana");
        // Both nodes run before any settle, so the second text is handed over while the engine
        // made for the first may still be initialising; both must be spoken, in call order.
        order.ExecuteNode("hablar");
        order.put("CLIENTE", "Luis");
        order.ExecuteNode("hablar");
        host.settle();

        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Released before asserting, so later tests get a new engine however this one ends.
        TextToSpeechManager.release();
        assertEquals(Arrays.asList("Pedido de Ana", "Pedido de Luis"), tts.getSpokenTextList());
    }

    @Test
    public void speechResultsReachTheScriptsCallbackAndErrorsItsErrorCallback() throws Exception {
        // The escuchar node listens through the microphone, which needs this permission granted in
        // the host.
        shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        IXoneObject order = order();

        order.ExecuteNode("escuchar");
        host.settle();

        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The recognizer intent must carry the node's language.
        assertEquals("es", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        // Two alternatives are reported; only the first is expected in CLIENTE.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Ana Pérez", "Ana")));
        recognizer.triggerOnResults(results);
        // Results reach the script on another thread, so the field is polled.
        settleUntil(() -> "Ana Pérez".equals(valueOf(order, "CLIENTE")));

        // The same recognizer then reports no match; the script's error callback writes its
        // message into ESTADO.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        settleUntil(() -> "Error, no matchs found".equals(valueOf(order, "ESTADO")));
    }

    @Test
    public void aScriptsNotificationIsPostedWithItsButtonsAndATapRunsItsNode() throws Exception {
        IXoneObject order = order();
        order.put("CLIENTE", "Ana");
        order.put("CANTIDAD", 2);

        order.ExecuteNode("avisar");
        host.settle();

        // The avisar node posts its notification with id 7, its text built from CLIENTE.
        Notification notification = shadowOf((NotificationManager) ProgramHost.app().getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Pedido de Ana", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Exactly one action button, titled Duplicar.
        assertEquals(1, notification.actions.length);
        assertEquals("Duplicar", notification.actions[0].title.toString());
        // Sending the action's PendingIntent runs the button's node, which extends CLIENTE;
        // sending the content intent, a tap on the notification itself, runs the node that closes
        // the order.
        notification.actions[0].actionIntent.send();
        settleUntil(() -> valueOf(order, "CLIENTE").startsWith("Ana x"));

        notification.contentIntent.send();
        settleUntil(() -> "CERRADO".equals(valueOf(order, "ESTADO")));
    }

    @Test
    public void aScriptsWaitDialogShowsItsProgressAndClosesAtItsMaximum() throws Exception {
        IXoneObject order = order();
        // The progreso node reads the maximum and the step from these variables.
        order.setVariables("MAXIMO", 3);
        order.setVariables("PASO", 1);

        order.ExecuteNode("progreso");
        host.settle();

        // The dialog belongs to the form, so the same object is checked after the second call.
        ScriptProgressDialog dialog = ((EditViewHyper) host.top()).getProgressDialog();
        assertTrue(dialog.isShowing());
        assertEquals(3, dialog.getMax());
        assertEquals(1, dialog.getProgress());

        // The second call sends step 3 with maximum 0, and the dialog must be closed afterwards.
        order.setVariables("MAXIMO", 0);
        order.setVariables("PASO", 3);
        order.ExecuteNode("progreso");
        host.settle();

        assertFalse(dialog.isShowing());
    }

    @Test
    public void aScriptRecordsToAFileOfTheAppAndItsNodeGetsTheFileAtTheMaximumDuration() throws Exception {
        IXoneObject order = order();

        order.ExecuteNode("grabar");
        host.settle();

        // The MediaRecorder is read from a private field of the manager's singleton, because its
        // info listener needs that recorder as an argument.
        MediaRecorder recorder = ReflectionHelpers.getField(MediaRecorderManager.getInstance(), "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        // The node must record from the microphone into files/pedido.3gp under the app folder,
        // with a 60000 ms limit.
        String sPath = new File(appDir(), "files/pedido.3gp").getAbsolutePath();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(sPath, shadow.getOutputPath());
        assertEquals(60000, shadow.getMaxDuration());

        // Fires the max-duration info the recorder gives at its limit; the node's callback then
        // writes the file path into CLIENTE and closes the order, and recording must have stopped.
        shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        settleUntil(() -> "CERRADO".equals(valueOf(order, "ESTADO")));

        assertEquals(sPath, valueOf(order, "CLIENTE"));
        assertFalse(MediaRecorderManager.getInstance().isRecording());
    }

    @Test
    public void aCallFromARowsPhoneFieldRunsTheCompanysCallNodesAndAnEmptyNumberPlacesNone() throws Exception {
        // Placing a call needs CALL_PHONE granted in the host.
        shadowOf(ProgramHost.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The company object holds the variables that the call nodes set.
        IXoneObject empresa = xoneApp.getAppData().getCompany();
        // Back from the order form to the menu, then into one customer's screen with its contacts
        // list.
        host.back();
        host.tap("Clientes");
        host.tap("Alfa Motor");
        XOneContentNormalView vContents = host.top().getWindow().getDecorView().findViewWithTag("CONTACTOS");
        // Count of intents sent out of the app so far; clicking an empty number must add none.
        int nCalls = host.outside.size();

        // Luis Gil has no phone: nothing is dialled and no call node runs
        vContents.getLayoutManager().findViewByPosition(1).findViewById(R.id.edit_text_phone).performClick();
        host.settle();
        assertEquals(nCalls, host.outside.size());
        assertNull(empresa.getVariables("LLAMADA"));

        // The first row has a number: its click must send ACTION_CALL with a tel: URI, and the
        // company's call node stores the number in LLAMADA.
        vContents.getLayoutManager().findViewByPosition(0).findViewById(R.id.edit_text_phone).performClick();
        settleUntil(() -> "600111222".equals(empresa.getVariables("LLAMADA")));
        Intent call = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600111222", call.getDataString());

        ShadowTelephonyManager telephony = shadowOf(ProgramHost.app().getSystemService(TelephonyManager.class));
        // The call listener is registered asynchronously, so the call states are set only once it
        // is the script's listener.
        settleUntil(() -> telephony.getListener() instanceof ScriptPhoneCallListener);
        // Going off-hook alone must not run the end-of-call node; going back to idle runs it,
        // which stores the number and a duration of 0s.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(empresa.getVariables("FIN_LLAMADA"));
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        settleUntil(() -> "600111222 0s".equals(empresa.getVariables("FIN_LLAMADA")));
    }
}
