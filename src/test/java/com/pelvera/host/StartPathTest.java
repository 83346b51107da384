/*
 * Drives the program through its start path under Robolectric, using a fresh ProgramHost for each
 * scenario. Each test then checks the installed files, the activities launched, the front screen's
 * texts, the app's flags and its saved preferences. State passes between steps through the
 * device's data directory, where installed apps live as app_<name> folders. Scenarios that need
 * another app first start the program once so the shipped app is installed, then copy its files
 * under a new name. The listing asset manager shadow lets the installer see a folder's own
 * entries, such as bd, rather than nested paths.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.ReplicaConsoleActivity;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.menus.MenuGridView;
import com.pelvera.android.framework.menus.VerticalListView;
import com.pelvera.android.framework.menus.VerticalWizardView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.xml.XmlDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import xone.utils.IniFileHandler;

/**
 * The start path, as the start command runs it: launcher, install and load of the shipped app,
 * login, main menu and its options menu, and a second start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class StartPathTest {

    /**
     * The parent of the files directory is the app's data directory, which holds the installed app
     * folders.
     */
    private static File dataDir() {
        return ProgramHost.app().getFilesDir().getParentFile();
    }

    /**
     * Texts come from the program's own resources, so assertions follow the shipped strings rather
     * than fixed literals.
     */
    private static String text(int nResId) {
        return ProgramHost.app().getString(nResId);
    }

    /** The front screen shows this text in one of its views. */
    private static boolean shows(ProgramHost host, String sText) {
        // Matches only a line whose tail after ": " is exactly the text. For example, "…: Login"
        // matches "Login", but "…: Login again" does not.
        for (String sLine : host.texts())
            if (sLine.endsWith(": " + sText))
                return true;
        return false;
    }

    private static ProgramHost loggedIn() {
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.logIn();
        return host;
    }

    @Test
    public void firstStartInstallsTheShippedAppLoadsItAndAsksForTheLogin() throws Exception {
        // A fresh device has no installed app yet, so whatever appears below was installed by this
        // start.
        assertFalse(new File(dataDir(), "app_demo").exists());
        ProgramHost host = new ProgramHost();
        host.start(null);

        File app = new File(dataDir(), "app_demo");
        // bd/gestion.db sits in a subfolder, so it is found only if the installer walked folder
        // entries.
        for (String sFile : new String[] { "license.ini", "mappings.xml", "appwizard.xml", "bd/gestion.db" })
            assertTrue(sFile, new File(app, sFile).isFile());
        // Exactly these two activities, in this order.
        assertEquals(Arrays.asList("mainEntry", "LoadAppActivity"), host.launched);
        assertTrue(host.top() instanceof mainEntry);
        assertNotNull(host.topDialog());
        // The texts are passed as the failure message so a failing run shows what the screen held.
        assertTrue(host.texts().toString(), shows(host, text(R.string.login_title)));
        assertTrue(xoneApp.get().bLoadAppFinished);
    }

    @Test
    public void loginRefusesAWrongPasswordWithTheAppsMessageAndAcceptsTheRightOne() {
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.type("username_edit", "admin");
        host.type("password_edit", "wrong");
        host.tap(text(R.string.aceptar));
        assertTrue(host.texts().toString(), shows(host, text(R.string.usererror)));
        assertFalse(xoneApp.get().bLoginFinished);

        // The first tap dismisses the error dialog; only then can the real login proceed.
        host.tap(text(R.string.aceptar));
        host.logIn();
        assertNull(host.topDialog());
        assertTrue(xoneApp.get().bLoginFinished);
        assertNotNull(host.top().findViewById(R.id.appwizard_view));
    }

    @Test
    public void theMainMenuShowsTheItemsOfAppwizardXml() throws Exception {
        ProgramHost host = loggedIn();
        // Reads the installed copy rather than the asset, so the check follows what the program
        // actually loaded.
        String sWizard = new String(Files.readAllBytes(new File(dataDir(), "app_demo/appwizard.xml").toPath()), StandardCharsets.UTF_8);
        // Captures each item's caption attribute. For example, <item caption="Clientes" coll="X">
        // yields Clientes.
        Matcher matcher = Pattern.compile("<item[^>]*caption=\"([^\"]+)\"").matcher(sWizard);
        List<String> captions = new ArrayList<>();
        while (matcher.find())
            captions.add(matcher.group(1));
        assertFalse(captions.isEmpty());
        for (String sCaption : captions)
            assertTrue(sCaption, host.find(sCaption) != null);

        // An entry of mode 0 opens its collection as a list; back on the menu, entries open again.
        Matcher list = Pattern.compile("<item[^>]*caption=\"([^\"]+)\"[^>]*coll=\"([^\"]+)\"[^>]*mode=\"0\"").matcher(sWizard);
        assertTrue(list.find());
        // Two rounds, to show the entry still opens after returning to the menu.
        for (int i = 0; i < 2; i++) {
            host.tap(list.group(1));
            assertEquals("MainListCollectionActivity", host.launched.get(host.launched.size() - 1));
            // The collection name from the item's coll attribute must reach the list activity as
            // its "collname" extra.
            assertEquals(list.group(2), host.top().getIntent().getStringExtra("collname"));
            host.top().finish();
            // Settling lets the finish take effect before the top activity is checked.
            host.settle();
            assertTrue(host.top() instanceof mainEntry);
        }
    }

    @Test
    public void listAndGridModesSwitch() {
        ProgramHost host = loggedIn();
        assertTrue(host.top().findViewById(R.id.vertical_list_view) instanceof VerticalListView);

        // Grid mode is saved as menu_mode 2 in the "demo" preferences and list mode as 1; an unset
        // value reads as 0.
        host.menu(text(R.string.modegrid));
        assertTrue(host.top().findViewById(R.id.vertical_list_view) instanceof MenuGridView);
        assertEquals(2, ProgramHost.app().getSharedPreferences("demo", Context.MODE_PRIVATE).getInt("menu_mode", 0));
        // Once in grid mode, the options menu offers the way back to the list.
        assertTrue(host.menuTitles().contains(text(R.string.modelist)));

        host.menu(text(R.string.modelist));
        assertTrue(host.top().findViewById(R.id.vertical_list_view) instanceof VerticalListView);
        assertEquals(1, ProgramHost.app().getSharedPreferences("demo", Context.MODE_PRIVATE).getInt("menu_mode", 0));
    }

    @Test
    public void theOptionsMenuShowsInfoMovesBackAndQuits() {
        ProgramHost host = loggedIn();
        Activity main = host.top();

        host.menu(text(R.string.mainmenu_info));
        assertTrue(host.top() instanceof ReplicaConsoleActivity);
        assertTrue(host.texts().toString(), host.texts().toString().contains("App: demo"));
        host.back();
        assertTrue(host.top() == main);

        host.menu(text(R.string.mainmenu_back));
        // Robolectric records the move to the background on the activity's shadow.
        assertTrue(shadowOf(main).isTaskMovedToBack());

        host.menu(text(R.string.mainmenu_quit));
        assertNull(host.top());
        // Quitting closes every activity and drops the loaded app data.
        assertNull(xoneApp.getAppData());
    }

    @Test
    public void quittingWhileAScriptRunsLeavesTheScreenFreeAndClosesWhenTheScriptEnds() {
        ProgramHost host = loggedIn();
        Object appData = xoneApp.getAppData();
        // Marks a script as running on the app data, as a script would during a quit.
        ReflectionHelpers.callInstanceMethod(appData, "beginScript");
        long lStart = System.currentTimeMillis();
        host.menu(text(R.string.mainmenu_quit));
        // The quit must return within 5 seconds rather than wait for the script, and the screen
        // must stay up.
        assertTrue(System.currentTimeMillis() - lStart < 5_000);
        assertNotNull(host.top());

        ReflectionHelpers.callInstanceMethod(appData, "endScript");
        // Polls for up to 10 seconds, settling each time, until the closing that waited for
        // endScript has run.
        long lEnd = System.currentTimeMillis() + 10_000;
        while (host.top() != null && System.currentTimeMillis() < lEnd)
            host.settle();
        assertNull(host.describe(), host.top());
    }

    @Test
    public void aSecondStartOpensTheAppThatWasLastRun() throws Exception {
        ProgramHost host = new ProgramHost();
        host.start(null);
        // Closes everything before files are copied, so the copy is not made under a running
        // program.
        host.closeAll();
        // A second app on the device, opened once by name.
        File demo = new File(dataDir(), "app_demo");
        File other = new File(dataDir(), "app_otra");
        for (String sFile : new String[] { "license.ini", "mappings.xml", "appwizard.xml", "bd/gestion.db" }) {
            new File(other, sFile).getParentFile().mkdirs();
            Files.copy(new File(demo, sFile).toPath(), new File(other, sFile).toPath());
        }
        host = new ProgramHost();
        // The appname extra opens the copy by name once, which records it as the last app run.
        host.start(new Intent().putExtra("appname", "otra"));
        assertEquals("otra", xoneApp.get().getAppName());
        host.closeAll();

        host = new ProgramHost();
        host.start(null);
        // lastexecuted.ini in the files directory names the app that the plain second start chose.
        IniFileHandler lastExecuted = new IniFileHandler(new File(ProgramHost.app().getFilesDir(), "lastexecuted.ini"));
        assertEquals("otra", lastExecuted.getValue("appname"));
        assertEquals("otra", xoneApp.get().getAppName());
        assertTrue(host.launched.contains("LoadAppActivity"));
        assertTrue(host.texts().toString(), shows(host, text(R.string.login_title)));
    }

    /** Installs a copy of the shipped app under another name, with some files replaced. */
    private static void installCopy(String sName, String... replacements) throws Exception {
        // Starting once installs the shipped app, whose files are the source of the copy.
        ProgramHost host = new ProgramHost();
        host.start(null);
        host.closeAll();
        File demo = new File(dataDir(), "app_demo");
        File app = new File(dataDir(), "app_" + sName);
        for (String sFile : new String[] { "license.ini", "mappings.xml", "appwizard.xml", "bd/gestion.db" }) {
            new File(app, sFile).getParentFile().mkdirs();
            Files.copy(new File(demo, sFile).toPath(), new File(app, sFile).toPath());
        }
        // Replacements come as path/content pairs; a trailing unpaired argument is ignored. For
        // example, ("mappings.xml", "<xml>…") is one pair.
        for (int i = 0; i + 1 < replacements.length; i += 2)
            Files.write(new File(app, replacements[i]).toPath(), replacements[i + 1].getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void definitionsThatCannotBeReadStopTheLoadWithTheAppsErrorAndEndTheProgram() throws Exception {
        // Truncated XML, so the mappings cannot be parsed.
        installCopy("rota", "mappings.xml", "<xml><collprops><coll name=\"A\"");
        ProgramHost host = new ProgramHost();
        host.start(new Intent().putExtra("appname", "rota"));
        // The name is compared by prefix rather than by the exact class.
        assertTrue(host.top().getClass().getSimpleName().startsWith("LoadAppActivity"));
        assertTrue(host.texts().toString(), shows(host, text(R.string.errorloadingmappings)));
        host.tap(text(R.string.aceptar));
        // Accepting the error leaves no activity, and the login never happens.
        assertNull(host.top());
        assertFalse(xoneApp.get().bLoginFinished);
    }

    @Test
    public void anIncludedFileBringsItsNodeWithItsTextAndAnEmptyOneLeavesTheRestInPlace() throws Exception {
        // A temporary folder holds the included files; its path plus "/" is the base for resolving
        // ext-file names.
        File dir = Files.createTempDirectory("definiciones").toFile();
        Files.write(new File(dir, "guion.xml").toPath(), "<script language=\"javascript\">self.put(\"ESTADO\", 1);</script>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "vacio.xml").toPath(), "<xml/>".getBytes(StandardCharsets.UTF_8));
        String sMappings = "<coll name=\"A\"><script ext-file=\"guion.xml\"/><onload ext-file=\"vacio.xml\"/><prop name=\"B\"/></coll>";

        XmlDocument doc = new XmlDocument();
        doc.Deserialize(ProgramHost.app(), dir.getPath() + "/", new ByteArrayInputStream(sMappings.getBytes(StandardCharsets.UTF_8)), false);

        assertEquals("coll", doc.getRootNode().getName());
        // The script node takes the included file's text, while the empty include leaves prop B in
        // place.
        assertEquals("self.put(\"ESTADO\", 1);", doc.getRootNode().SelectSingleNode("script").getText());
        assertNotNull(doc.getRootNode().SelectSingleNode("prop", "name", "B"));
    }

    @Test
    public void anEntryWithEntriesOfItsOwnOpensItsPageOfTheMenu() throws Exception {
        // Ventas has a child item of its own, so tapping it opens a page instead of a collection.
        installCopy("sub", "appwizard.xml", "<xml><menus caption=\"Sub\">"
                + "<item caption=\"Ventas\"><item caption=\"Pedidos\" coll=\"Pedidos\" mode=\"0\"/></item>"
                + "<item caption=\"Nuevo pedido\" coll=\"Pedidos\" mode=\"1\"/></menus></xml>");
        ProgramHost host = new ProgramHost();
        host.start(new Intent().putExtra("appname", "sub"));
        host.logIn();
        VerticalWizardView wizard = host.top().findViewById(R.id.appwizard_view);
        // Page 0 is the top level of the menu; tapping Ventas moves to page 1.
        assertEquals(0, wizard.getCurrentSelect());

        host.tap("Ventas");
        assertEquals(1, wizard.getCurrentSelect());
        // The last two launches are unchanged, so opening the page started no activity.
        assertEquals(Arrays.asList("mainEntry", "LoadAppActivity"), host.launched.subList(host.launched.size() - 2, host.launched.size()));

        // The page survives a switch to the grid.
        host.menu(text(R.string.modegrid));
        // Looked up again after the switch, which may have replaced the view.
        wizard = host.top().findViewById(R.id.appwizard_view);
        assertEquals(1, wizard.getCurrentSelect());
    }
}
