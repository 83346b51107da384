/*
 * Writes a small license.ini with CRLF line ends, reads it through IniFileHandler and checks reads
 * from the top level and from a section. It then sets one value, removes another, saves, and reads
 * the file again to show the changes, the untouched keys and the comment line all survive.
 */
package xone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** An app's ini file (license.ini) is read, changed and written back by IniFileHandler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IniFileHandlerTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void iniFileIsReadChangedAndWrittenBack() throws Exception {
        File file = tmp.newFile("license.ini");
        // The file has keys before any section, a comment line starting with ";", and a value that
        // holds "=" twice.
        Files.write(file.toPath(), ("appname=demo\r\nlicense=\r\nReplica=1\r\n"
                + "[connection]\r\n; main database\r\nconnstring=sqlite:bd/gestion.db\r\nurl=http://h/x?a=b=c\r\n")
                .getBytes(StandardCharsets.UTF_8));

        IniFileHandler ini = new IniFileHandler(file);
        assertEquals("demo", ini.getValue("appname"));
        assertEquals("sqlite:bd/gestion.db", ini.getValue("connection", "connstring"));
        // Only the first "=" splits key from value; the rest stays in the value.
        assertEquals("http://h/x?a=b=c", ini.getValue("connection", "url"));
        assertFalse(ini.hasValue("license"));            // an empty value is no value
        assertTrue(ini.getBooleanValue("replica", false)); // keys in any case, "1" is true
        assertTrue(ini.getBooleanValue("missing", true));  // a missing key gives the default

        // Fills the key that was empty, so hasValue turns true.
        ini.setValue("license", "ABC123");
        ini.setValue("connection", "url", "");            // an empty value removes the key
        ini.save();

        // A second handler reads from disk, so the checks below show what save wrote.
        IniFileHandler reread = new IniFileHandler(file);
        assertEquals("ABC123", reread.getValue("license"));
        assertEquals("demo", reread.getValue("appname"));
        assertFalse(reread.hasValue("connection", "url"));
        assertEquals("sqlite:bd/gestion.db", reread.getValue("connection", "connstring"));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("; main database\r\n"));
    }
}
