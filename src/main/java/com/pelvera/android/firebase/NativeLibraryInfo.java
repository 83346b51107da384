/*
 * A list of native library entries that can be searched by file name and ABI.
 */
package com.pelvera.android.firebase;

import android.text.TextUtils;

import java.util.ArrayList;

public class NativeLibraryInfo extends ArrayList<NativeLibraryInfo.LibraryData> {
    public LibraryData findLibrary(String sLibraryName, String sLibrarySuffix, String sAbi) {

        if (TextUtils.isEmpty(sLibraryName)) {
            return null;
        }

        final String sLibraryWholeName;

        // The file name is built as lib + name + suffix + .so; for example, name "foo" with suffix
        // "_v2" gives "libfoo_v2.so", while an empty suffix gives "libfoo.so".
        if (!TextUtils.isEmpty(sLibrarySuffix)) {
            sLibraryWholeName = "lib" + sLibraryName + sLibrarySuffix + ".so";
        } else {
            sLibraryWholeName = "lib" + sLibraryName + ".so";
        }

        // The first entry whose name and ABI both match exactly is returned; a null sAbi never
        // matches, so the result is null.
        for (LibraryData libraryData : this) {
            if (libraryData.getName().equals(sLibraryWholeName) && libraryData.getAbi().equals(sAbi)) {
                return libraryData;
            }
        }

        return null;
    }

    /**
     * Immutable record of a library's file name, its ABI and its relative path.
     */
    public static class LibraryData {

        private final String sName;
        private final String sAbi;
        private final String sLibraryRelativePath;

        public LibraryData(String sName, String sAbi, String sLibraryRelativePath) {

            this.sName = sName;
            this.sAbi = sAbi;
            this.sLibraryRelativePath = sLibraryRelativePath;

        }

        public String getName() {
            return sName;
        }

        public String getAbi() {
            return sAbi;
        }

        public String getLibraryRelativePath() {
            return sLibraryRelativePath;
        }

    }

}
