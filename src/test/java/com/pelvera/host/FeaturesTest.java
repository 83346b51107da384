package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Device features that the started program's scripts and screens use, with Robolectric's shadows
 * as the hardware: sound, the progress dialog of a node.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class FeaturesTest {

    private ProgramHost host;

    @Before
    public void newOrder() {
        XOneJavascript.reset();
        host = new ProgramHost();
        host.start(null);
        host.type("username_edit", "admin");
        host.type("password_edit", "admin");
        host.tap(ProgramHost.app().getString(R.string.aceptar));
        host.tap("Nuevo pedido");
        assertTrue(host.describe(), host.top() instanceof EditViewHyper);
    }

    private IXoneObject order() {
        return ((EditViewHyper) host.top()).getDataObject();
    }

    private static File appDir() {
        return new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo");
    }

    @Test
    public void aNodeWithAProgressDialogShowsItWhileItRunsAndClosesIt() throws Exception {
        View vButton = ((EditViewHyper) host.top()).findViewById(R.id.tabcontent).findViewWithTag("BTPREPARAR");
        vButton.performClick();
        long lEnd = System.currentTimeMillis() + 10_000;
        do {
            host.settle();
        } while (!"PREPARADO".equals(order().get("ESTADO")) && System.currentTimeMillis() < lEnd);
        host.settle();

        assertEquals("PREPARADO", order().get("ESTADO"));
        List<Dialog> progress = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ScriptProgressDialog)
                progress.add(dialog);
        assertEquals(1, progress.size());
        assertFalse(progress.get(0).isShowing());
    }

    @Test
    public void aScriptPlaysASoundOfTheAppWithItsRepeatsAndVibrates() throws Exception {
        File sound = new File(appDir(), "files/aviso.wav");
        sound.getParentFile().mkdirs();
        Files.write(sound.toPath(), new byte[] { 'R', 'I', 'F', 'F' });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IXoneObject order = order();
        order.setVariables("SONIDO", "aviso.wav");

        order.ExecuteNode("sonar");
        host.settle();

        assertEquals(1000, shadowOf((Vibrator) ProgramHost.app().getSystemService(Vibrator.class)).getMilliseconds());
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(sound.getAbsolutePath()), player.getDataSource());
        // repeat 2: the sound plays twice, then stops
        int nStarts = 0;
        for (int i = 0; i < 4; i++) {
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                nStarts++;
                player.invokeCompletionListener();
            }
        }
        assertEquals(2, nStarts);

        order.setVariables("SONIDO", "falta.wav");
        try {
            order.ExecuteNode("sonar");
            fail("a missing sound file plays");
        } catch (Exception e) {
            assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("falta.wav"));
        }
    }
}
