/*
 * Checks that LocalizationUtils.getLocaleFileName turns a definition file's path into the copy
 * under lang/<language> when that copy exists. The device language is set to Spanish through the
 * es-rES qualifier. The same call is made before and after the localized file is created, so the
 * answer depends on the files present at the time of the call.
 */
package com.pelvera.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** An app's definition files are looked up in the folder of the device's language first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES", application = android.app.Application.class)
public class LocalizationUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void localeFileIsPreferredThenPlainFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File app = tmp.newFolder("app_demo");
        File plain = new File(app, "mappings.xml");
        plain.createNewFile();
        // With no lang folder yet, the given path is returned unchanged.
        assertEquals(plain.getPath(), LocalizationUtils.getLocaleFileName(context, plain.getPath(), true));

        File lang = new File(app, "lang/es");
        lang.mkdirs();
        File localized = new File(lang, "mappings.xml");
        localized.createNewFile();
        assertEquals(localized.getAbsolutePath(), LocalizationUtils.getLocaleFileName(context, plain.getPath(), true));
        // variants not searched: the plain file stays
        assertEquals(plain.getPath(), LocalizationUtils.getLocaleFileName(context, plain.getPath(), false));
    }
}
