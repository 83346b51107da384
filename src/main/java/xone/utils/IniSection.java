/*
 * Holds the entries of one INI section in insertion order. Comments are stored as entries under
 * generated keys, so they are saved back in their original positions. Every key lookup first goes
 * through findRealKey, which matches keys case-insensitively and reuses the spelling seen first.
 */
package xone.utils;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IniSection {
      private final LinkedHashMap<String, String> mapFields = new LinkedHashMap<String, String>();
      /**
       * Maps a lower-cased key to the spelling used in mapFields; findRealKey fills it and nothing
       * removes entries from it.
       */
      private final LinkedHashMap<String, String> mapRealKeys = new LinkedHashMap<String, String>();
      private static final String COMMENT_TAG = "##comment##";

      /**
       * Suffix for the next comment key. It only grows, so comment keys stay distinct even after
       * removeAllComments.
       */
      private int nCommentCount;

      public boolean containsKey(String sKey) {
            sKey = findRealKey(sKey);
            return mapFields.containsKey(sKey);
      }

      public String getValue(String sKey) {
            String sActualKey = findRealKey(sKey);
            if (! mapFields.containsKey(sActualKey)) return "";

            return mapFields.get(sActualKey);
      }
      
      public boolean hasValue(String sKey) {
            String sActualKey = findRealKey(sKey);
            return mapFields.containsKey(sActualKey);
      }

      /**
       * A null or empty value deletes the key, so the section never holds empty values.
       */
      public void setValue(String sKey, String sValue) {
            String sActualKey = findRealKey(sKey);
            if (StringUtils.IsEmptyString(sValue))
                  mapFields.remove(sActualKey);
            else
                  mapFields.put(sActualKey, sValue);
      }

      public void removeValue(String sKey)
      {
            String sActualKey = findRealKey(sKey);
            if (TextUtils.isEmpty(sActualKey)) return;
            if (!this.containsKey(sActualKey)) return;

            mapFields.remove(sActualKey);
      }

      public LinkedHashMap<String, String> getFields()
      {
            return mapFields;
      }

      public ArrayList<String> getKeys() {
            if (mapFields.size() == 0) return new ArrayList<String>();

            ArrayList<String> arrayKeys = new ArrayList<String>();

            for (Map.Entry<String, String> e : mapFields.entrySet())
            {
                  arrayKeys.add(e.getKey());
            }

            return arrayKeys;
      }

      /**
       * A comment entry writes only its value, which already holds the ';' text; every other entry
       * writes key=value. Each line ends with CRLF, and the method always returns true.
       */
      public boolean save(BufferedWriter bwOutput) throws IOException
      {
            for (String sKey : mapFields.keySet()) {
                  String sValue = mapFields.get(sKey);

                  if (sKey.startsWith(COMMENT_TAG)) {
                        bwOutput.write(sValue + "\r\n");
                  }
                  else bwOutput.write(sKey + "=" + sValue + "\r\n");
            }

            return true;
      }

      public void addComment(String sComment) {
	// Example: the first comment gets the key '##comment##0' and the next one '##comment##1'.
	this.setValue(COMMENT_TAG + nCommentCount, sComment);
            nCommentCount++;
      }

      public boolean removeAllComments() {
            // Entries are removed through the iterator, because removing from the key set while
            // looping over it otherwise throws ConcurrentModificationException.
            for (Iterator<String> itKeys = mapFields.keySet().iterator(); itKeys.hasNext(); ) {
                  String sKey = itKeys.next();
                  if (sKey.startsWith(COMMENT_TAG))
                        itKeys.remove();
            }

            return true;
      }

      private String findRealKey(String sKey)
      {
            // Example: with 'Port' stored, 'PORT' lower-cases to 'port', the scan finds 'Port',
            // and port->Port is cached. An unknown key caches the spelling it was given, so later
            // lookups in any other case resolve to that first spelling. A null key throws here.
            String sSearch = sKey.toLowerCase();
            String sActualKey = null;

            sActualKey = mapRealKeys.get(sSearch);
            if (sActualKey != null) return sActualKey;

            for (String sEntry : mapFields.keySet())
            {
                  String sEntryLower = sEntry.toLowerCase();
                  if (sSearch.equals(sEntryLower))
                        sActualKey = sEntry;
            }

            if (sActualKey == null) sActualKey = sKey;
            mapRealKeys.put(sSearch, sActualKey);

            return sActualKey;
      }
}
