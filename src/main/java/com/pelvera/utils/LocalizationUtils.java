/*
 * Resolves localized variants of resource files from the device locale. getLocaleFileName splits a
 * path into its folder and name, asks getLocaleFolder for a language-specific subfolder, then
 * tries the name inside it. Failing that, it tries a name with the language code inserted before
 * the extension, and returns the input path when neither exists. getLocaleFolder walks up from
 * missing folders by name before it searches. getCryptoFormatFile only appends the encrypted-file
 * suffix and does no lookup.
 */
package com.pelvera.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

public class LocalizationUtils {
    public static final String CRYPTO_FILE_EXTENSION = ".sec";

    public static String getLanguage(Context context) {
        return getLocale(context).getLanguage();
    }

    public static Locale getLocale(Context context) {
        // Taken from the resources configuration of the given context, so a context with its own
        // configuration yields its own locale.
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Returns an absolute path to the best matching language folder under folderPath, or
     * folderPath itself unchanged, possibly relative, when no candidate exists. A null folder,
     * such as the parent of a bare file name, throws IllegalArgumentException.
     */
    private static String getLocaleFolder(Locale locale, String folderPath, boolean searchLocaleVariantsEnabled) {
        if (locale == null) {
            throw new IllegalArgumentException("Empty locale parameter passed to LocalizationUtils.getLocaleFolder()");
        }
        String result = folderPath;
        if (result == null) {
            throw new IllegalArgumentException("Empty folder parameter passed to LocalizationUtils.getLocaleFolder()");
        }
        File fFolderPath = new File(folderPath);
        if (!fFolderPath.exists()) {
            // Missing "src" folders fall back to their parent, missing "resources" folders to the sibling "icons"
            String name = fFolderPath.getName().toLowerCase();
            int i = -1;
            // The hash code only preselects and the equals check decides, so only the exact
            // lowercased names match; anything else leaves i at -1 and returns the path as given.
            switch (name.hashCode()) {
                case -1983070683:
                    if (name.equals("resources")) {
                        i = 1;
                        break;
                    }
                    break;
                case 114148:
                    if (name.equals("src")) {
                        i = 0;
                        break;
                    }
                    break;
            }
            switch (i) {
                case 0:
                    // Recursion ends at an existing folder or at a name other than src or
                    // resources; a src folder with no parent passes null and throws.
                    return getLocaleFolder(locale, fFolderPath.getParent(), searchLocaleVariantsEnabled);
                case 1:
                    return getLocaleFolder(locale, fFolderPath.getParent() + "/icons", searchLocaleVariantsEnabled);
                default:
                    return result;
            }
        } else if (!searchLocaleVariantsEnabled) {
            return new File(folderPath).getAbsolutePath();
        } else {
            // Candidates are tried in a fixed order, country-specific before language-only within
            // each naming scheme; for en_US under /app that is /app/lang/en-us, /app/lang/en,
            // /app/en-us, /app/en, /app/translation_en-us, then /app/translation_en. A locale
            // without a country yields names ending in a bare hyphen, such as en-.
            String country = locale.getCountry().toLowerCase();
            String language = locale.getLanguage().toLowerCase();
            File directory = new File(folderPath, "lang" + File.separatorChar + language + "-" + country);
            if (directory.exists()) {
                return directory.getAbsolutePath();
            }
            File directory2 = new File(folderPath, "lang" + File.separatorChar + language);
            if (directory2.exists()) {
                return directory2.getAbsolutePath();
            }
            File directory3 = new File(folderPath, language + "-" + country);
            if (directory3.exists()) {
                return directory3.getAbsolutePath();
            }
            File directory4 = new File(folderPath, language);
            if (directory4.exists()) {
                return directory4.getAbsolutePath();
            }
            File directory5 = new File(folderPath, "translation_" + language + "-" + country);
            if (directory5.exists()) {
                return directory5.getAbsolutePath();
            }
            File directory6 = new File(folderPath, "translation_" + language);
            if (directory6.exists()) {
                return directory6.getAbsolutePath();
            }
            return result;
        }
    }

    public static String getLocaleFileName(Context context, String fileName, boolean searchLocaleVariantsEnabled) {
        return getLocaleFileName(getLocale(context), fileName, searchLocaleVariantsEnabled);
    }

    private static String getOptionalFileName(Locale locale, String locFileName, boolean searchLocaleVariantsEnabled) {
        String fileName = locFileName;
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        // The language goes before the last dot, so "/app/menu.xml" with "en" becomes
        // "/app/menu_en.xml". A path with no dot comes back unchanged.
        int pos = locFileName.lastIndexOf('.');
        if (pos < 0) {
            return fileName;
        }
        // Unlike the folder search, the language code is used as the locale returns it, without
        // lowercasing.
        return !searchLocaleVariantsEnabled ? fileName : locFileName.substring(0, pos) + "_" + locale.getLanguage() + locFileName.substring(pos);
    }

    private static String getLocaleFileName(Locale locale, String fileName, boolean searchLocaleVariantsEnabled) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        File file = new File(fileName);
        // For /app/menu.xml with the folder resolved to /app/lang/en, this tries
        // /app/lang/en/menu.xml, then /app/lang/en/menu_en.xml, and otherwise returns
        // /app/menu.xml exactly as passed.
        File locFile = new File(getLocaleFolder(locale, file.getParent(), searchLocaleVariantsEnabled) + "/" + file.getName());
        if (locFile.exists()) {
            return locFile.getAbsolutePath();
        }
        // The optional name is built from the absolute localized path, so it stays inside the
        // chosen folder; with variant search off it is the same file checked again.
        File optionalLocFile = new File(getOptionalFileName(locale, locFile.getAbsolutePath(), searchLocaleVariantsEnabled));
        if (optionalLocFile.exists()) {
            return optionalLocFile.getAbsolutePath();
        }
        return fileName;
    }

    public static String getCryptoFormatFile(String fileName, boolean searchCryptoFileFormatEnabled) {
        // Only appends the suffix, so menu.xml becomes menu.xml.sec; whether that file exists is
        // not checked.
        return searchCryptoFileFormatEnabled ? fileName + CRYPTO_FILE_EXTENSION : fileName;
    }
}
