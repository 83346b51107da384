package com.pelvera.host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host correction of Robolectric's asset manager: for assets packed in the resources APK it lists
 * every file below a folder with its sub-path ("bd/gestion.db"); Android lists only the folder's
 * own entries ("bd"), which is what the program's asset installer walks.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ShadowListingAssetManager extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager10.nativeList(ptr, path);
        if (entries == null)
            return null;
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String entry : entries) {
            int nSlash = entry.indexOf('/');
            names.add(nSlash > 0 ? entry.substring(0, nSlash) : entry);
        }
        return names.toArray(new String[0]);
    }
}
