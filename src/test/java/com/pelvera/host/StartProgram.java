package com.pelvera.host;

import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start command (see README): starts the program under Robolectric from its manifest, as
 * Android starts it (Application xoneApp, launcher activity mainEntry), lets it run until the
 * screen settles, prints the texts of the front activity or dialog and saves a PNG of it; then
 * does the given user actions one by one, printing and saving the screen after each.
 * <p>
 * System properties:
 * <ul>
 * <li>start.app: the app to open: the name of an app shipped in src/main/assets (passed as the
 * launcher intent's "appname"), or the path of an app folder on this machine (copied to the
 * device as app_&lt;folder name&gt; first). Empty (default): the program chooses, i.e. it installs
 * the shipped app on a first start.</li>
 * <li>start.actions: actions separated by ';': tap:TEXT (tap the view showing TEXT, or the value of
 * the field whose not clickable label shows TEXT),
 * type:ID=TEXT (type TEXT into the field with id ID, or else into the first editable field after
 * the label ID, as a prop's title), menu:TITLE (options menu item), back,
 * restart (close the program and start it again, on the same device data), say:WORDS (the
 * device's user says WORDS to the open speech recognizer: its listener gets them as its one
 * result; what the program speaks is printed).</li>
 * <li>start.out: folder of the PNGs (default target/start): step-0.png, step-1.png...</li>
 * <li>start.log: "true" prints the program's log (android.util.Log) too.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowListingAssetManager.class, ShadowPlayServices.class, ShadowFusedLocation.class,
        ShadowTextToSpeechEngine.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void run() throws Exception {
        String sApp = System.getProperty("start.app", "");
        String sActions = System.getProperty("start.actions", "");
        File outDir = new File(System.getProperty("start.out", "target/start"));
        if (Boolean.parseBoolean(System.getProperty("start.log", "false")))
            ShadowLog.stream = System.out;

        Intent extras = new Intent();
        if (!TextUtils.isEmpty(sApp)) {
            File folder = new File(sApp);
            if (folder.isDirectory()) {
                File target = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_" + folder.getName());
                copyFolder(folder.toPath(), target.toPath());
                extras.putExtra("appname", folder.getName());
            } else {
                extras.putExtra("appname", sApp);
            }
        }

        // the device's user has allowed the app its location, which the maps ask for before they show their rows,
        // and the microphone, which the voice commands need
        org.robolectric.Shadows.shadowOf(ProgramHost.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECORD_AUDIO);
        // a device installs the program signed, as its plugin objects check
        ProgramHost.signApp();
        ProgramHost host = new ProgramHost();
        host.start(extras);
        int nStep = 0;
        show(host, "start", outDir, nStep);

        for (String sAction : sActions.split(";")) {
            sAction = sAction.trim();
            if (sAction.isEmpty())
                continue;
            nStep++;
            if (sAction.startsWith("tap:")) {
                host.tap(sAction.substring(4));
            } else if (sAction.startsWith("type:") && sAction.indexOf('=') > 5) {
                int nEq = sAction.indexOf('=');
                host.type(sAction.substring(5, nEq), sAction.substring(nEq + 1));
            } else if (sAction.startsWith("menu:")) {
                host.menu(sAction.substring(5));
            } else if (sAction.equals("back")) {
                host.back();
            } else if (sAction.startsWith("say:")) {
                say(host, sAction.substring(4));
            } else if (sAction.equals("restart")) {
                host.closeAll();
                host = new ProgramHost();
                host.start(null);
            } else {
                throw new IllegalArgumentException("Unknown action " + sAction);
            }
            show(host, sAction, outDir, nStep);
        }
    }

    /**
     * The words reach the open recognizer's listener as its one result; the program's voice
     * actions run on its own thread ("XOneMachineLearning"), which is waited for until it waits
     * for its next action.
     */
    private static void say(ProgramHost host, String sWords) throws Exception {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null)
            throw new IllegalStateException("No speech recognizer is open to hear " + sWords);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(sWords)));
        Shadow.<ShadowSpeechRecognizer>extract(recognizer).triggerOnResults(results);
        for (long lEnd = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < lEnd; Thread.sleep(50)) {
            host.settle();
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> "XOneMachineLearning".equals(thread.getName())
                    && thread.getState() != Thread.State.WAITING))
                break;
        }
        host.settle();
    }

    private static void show(ProgramHost host, String sStep, File outDir, int nStep) throws Exception {
        File png = new File(outDir, "step-" + nStep + ".png");
        host.savePng(png);
        System.out.println("## step " + nStep + ": " + sStep);
        System.out.println("   activities launched: " + String.join(", ", host.launched));
        System.out.print(host.describe());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech engine = tts == null ? null : Shadow.extract(tts);
        if (engine != null && engine.getLastSpokenText() != null) {
            System.out.println("   spoken: " + engine.getLastSpokenText());
            engine.clearLastSpokenText();
        }
        System.out.println("   png: " + png.getAbsolutePath());
    }

    private static void copyFolder(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(target);
                else
                    Files.copy(path, target);
            }
        }
    }
}
