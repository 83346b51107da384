/*
 * Reads, edits and writes INI-style text: a loader sorts each line into a section header, a ';'
 * comment or a key=value pair, and stores the result in a map of named IniSection objects. Keys
 * that come before any header go into a reserved global section. Lookups, setters and removals
 * take an optional section name and fall back to that global section when it is null or empty. The
 * map is the state every method shares, and each load clears it first, so a load replaces earlier
 * content rather than merging with it. Saving writes the global section without a header, then
 * each other section under a bracketed header, with every line ended by CRLF.
 */
package xone.utils;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;
import java.util.regex.Pattern;

public class IniFileHandler {
      /**
       * Splits a key line on every '='; parseLine then rebuilds any value that itself contains
       * '='.
       */
      private static final Pattern keyValuePattern = Pattern.compile("=");
      /**
       * Map key for the entries read before any [section] header; a file header with this exact
       * name maps to the same entry.
       */
      private static final String GLOBAL_SECTION = "global_section";

      /**
       * Maps section name to section. Names are case-sensitive here, unlike keys inside a section,
       * and HashMap iteration decides the order in which the non-global sections are saved.
       */
      private final HashMap<String, IniSection> mapSections = new HashMap<String, IniSection>();
      /**
       * Set by the File-based loads and constructor; save() with no argument writes back to it, so
       * one of those must have run first.
       */
      private File fSource;

      public IniFileHandler()
      {

      }

      /**
       * Checks the path in this order: null, missing, not a regular file, unreadable. Each failure
       * throws its own exception before any parsing, parse errors propagate as well, and the
       * reader is closed in every case.
       */
      public IniFileHandler(File fInputFile) throws IOException
      {
            if (fInputFile == null)
                  throw new IllegalArgumentException("Null file parameter");

            if (!fInputFile.exists())
                  throw new FileNotFoundException("File " + fInputFile.getAbsolutePath() + " not found");

            if (!fInputFile.isFile())
                  throw new IOException("Path " + fInputFile.getAbsolutePath() + " is not a file");

            if (!fInputFile.canRead())
                  throw new IOException("Cannot read file " + fInputFile.getAbsolutePath() + ", insufficient file system permissions");
            
            FileReader frReader = new FileReader(fInputFile);
            try
            {
                  fSource = fInputFile;
                  LoadFileUnsafe(frReader);
            }
            finally { Utils.closeSafely(frReader); }
      }

      /**
       * Runs the same checks as the throwing variants, but every failure, including an exception
       * while opening or parsing, returns false. fSource is set before parsing, so it points at
       * this file even when parsing then fails.
       */
      public boolean LoadFile(File fInputFile)
      {
            if (!fInputFile.exists())
                  return false;

            if (!fInputFile.isFile())
                  return false;

            if (!fInputFile.canRead())
                  return false;
            
            try
            {
                  FileReader frReader = new FileReader(fInputFile);
                  try
                  {
                        fSource = fInputFile;
                        return LoadFile(frReader);
                  }
                  finally { Utils.closeSafely(frReader); }
            }
            catch (Exception e) {
                  e.printStackTrace();
                  return false;
            }
      }
      
      /**
       * Throwing variant for an existing instance; problems with the path surface as
       * FileNotFoundException or IOException before the current sections are touched.
       */
      public void LoadFileUnsafe(File fInputFile) throws IOException
      {
            if (!fInputFile.exists())
                  throw new FileNotFoundException("File " + fInputFile.getAbsolutePath() + " does not exist");

            if (!fInputFile.isFile())
                  throw new IOException("Path " + fInputFile.getAbsolutePath() + " is not a file");

            if (!fInputFile.canRead())
                  throw new FileNotFoundException("Cannot read file " + fInputFile.getAbsolutePath());
            
            FileReader frReader = new FileReader(fInputFile);
            try
            {
                  fSource = fInputFile;
                  LoadFileUnsafe(frReader);
            }
            finally { Utils.closeSafely(frReader); }
      }

      /**
       * Wraps the stream using the platform default charset and closes it afterwards, returning
       * false on any failure. fSource is left as it was, so save() still targets any earlier file.
       */
      public boolean LoadFile(InputStream isReader) {
            InputStreamReader isR = new InputStreamReader(isReader);

            try 
            {
                  return LoadFile(isR);
            }
            catch (Exception e) {
                  e.printStackTrace();
                  return false;
            }
            finally { Utils.closeSafely(isR); }
      }

      /**
       * Clears all sections, then passes each line to parseLine together with one shared builder
       * that holds the current section name, starting at the global section. Errors are printed
       * and reported as false, and the sections parsed before the error stay in the map. The
       * caller's reader is closed through the BufferedReader.
       */
      public boolean LoadFile(Reader reader) {
            String sRawContent;
            BufferedReader br = null;

            try 
            {
                  mapSections.clear();

                  br = new BufferedReader(reader);
                  StringBuilder sbSectionKey = new StringBuilder(GLOBAL_SECTION);

                  while ((sRawContent = br.readLine()) != null) 
                  {
                        parseLine(sbSectionKey, sRawContent);
                  }

                  return true;
            } catch (Exception e) {
                  e.printStackTrace();
            }
            finally { 
                  if (br != null)
                        Utils.closeSafely(br);
            }

            return false;
      }

      /**
       * Parses exactly like LoadFile(Reader), but I/O and parse exceptions reach the caller
       * instead of becoming false.
       */
      public void LoadFileUnsafe(Reader reader) throws IOException
      {
            String sRawContent;
            BufferedReader br = null;

            try 
            {
                  mapSections.clear();

                  br = new BufferedReader(reader);
                  StringBuilder sbSectionKey = new StringBuilder(GLOBAL_SECTION);

                  while ((sRawContent = br.readLine()) != null) 
                  {
                        parseLine(sbSectionKey, sRawContent);
                  }
            }
            finally { 
                  if (br != null)
                        Utils.closeSafely(br);
            }
      }

      /**
       * Handles one line. sbSectionKey carries the current section from one call to the next,
       * which is why it is a mutable builder and not a String. Blank lines are skipped, and the
       * global section is created on first use, so it exists even when the file starts with a
       * header.
       */
      private void parseLine(StringBuilder sbSectionKey, String sRawContent) {
            String sProcessed = sRawContent.trim();
            if (StringUtils.IsEmptyString(sProcessed))
                  return;

            IniSection actualSection = mapSections.get(GLOBAL_SECTION);
            if (actualSection == null) {
                  actualSection = new IniSection();
                  mapSections.put(GLOBAL_SECTION, actualSection);
            }

            /* Determine is tag */
            if (sProcessed.startsWith("[") && sProcessed.endsWith("]")) {
                  // '[net]' yields 'net'. Brackets inside the name are kept, so '[a]b]' yields
                  // 'a]b'.
                  int iOpenBracket = sProcessed.indexOf('[');
                  int iCloseBracket = sProcessed.lastIndexOf(']');

                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                        sbSectionKey.setLength(0);
                  else
                        sbSectionKey.delete(0,sbSectionKey.length());

                  sbSectionKey.append(sProcessed.substring(iOpenBracket + 1,iCloseBracket));

                  // A fresh section replaces any earlier one with the same name, so a repeated
                  // header drops the entries read under its first occurrence.
                  actualSection = new IniSection();
                  mapSections.put(sbSectionKey.toString(),actualSection);

                  return;
            }

            /* Comment line */
            if (sProcessed.startsWith(";")) {
                  // The current section normally exists here, because the global one is created
                  // above and each header adds its own.
                  actualSection = mapSections.get(sbSectionKey.toString());
                  if (actualSection == null)
                        throw new NullPointerException("Cannot find .INI file section " + sbSectionKey);

                  // The stored text keeps its leading ';', so saving writes the trimmed line back
                  // as it was read.
                  actualSection.addComment(sProcessed);
                  return;
            }

            // Example: 'url=a=b=' gives the tokens 'url', 'a' and 'b'; the loop rejoins them as
            // 'a=b', and the endsWith check restores the trailing '=', giving 'a=b='. A line with
            // no '=' becomes a key with an empty value.
            Scanner scanner = new Scanner(sProcessed);
            scanner.useDelimiter(keyValuePattern);

            String sKey = scanner.hasNext() ? scanner.next() : "";
            StringBuilder sbValue = new StringBuilder();
            if (scanner.hasNext()) 
            {
                  sbValue.append(scanner.next());

                  while (scanner.hasNext())
                  {
                        sbValue.append("=");
                        sbValue.append(scanner.next());
                  }

                  // Reached only when at least one value token exists. For 'key=' there is none,
                  // so the value stays empty, and setValue then removes the key instead of storing
                  // it.
                  if (sProcessed.endsWith("="))
                        sbValue.append("=");
            }

            String sActualKey = sKey.trim();
            if (TextUtils.isEmpty(sActualKey)) return;

            // Key and value are both trimmed, so 'a = b' is stored as key 'a' with value 'b'.
            setValue(sbSectionKey.toString(), sActualKey, sbValue.toString().trim());
      }

      public boolean existValue(String sKey) {
            return this.existValue(null,sKey);
      }

      /**
       * Unlike hasValue, a missing section is treated as an error here and throws
       * NullPointerException instead of returning false.
       */
      public boolean existValue(String sSectionKey, String sKey) {
            if (TextUtils.isEmpty(sSectionKey)) sSectionKey = GLOBAL_SECTION;

            IniSection actualSection = mapSections.get(sSectionKey);
            if (actualSection == null)
                  throw new NullPointerException("Cannot find .INI file section " + sSectionKey);

            return actualSection.containsKey(sKey);
      }

      /**
       * Reads only the global section. A missing key yields "" from getValue, and the conversion,
       * including any fallback to bDefault, is left to NumberUtils.SafeToBool.
       */
      public boolean getBooleanValue(String sKey, boolean bDefault)
      {
            return NumberUtils.SafeToBool(getValue(GLOBAL_SECTION, sKey), bDefault);
      }

      public String getValue(String sKey) {
            return this.getValue(GLOBAL_SECTION, sKey);
      }

      /**
       * Returns "" both for a missing section and, through IniSection.getValue, for a missing key,
       * so an empty result cannot tell the two apart. Key matching is case-insensitive, but
       * section names are not.
       */
      public String getValue(String sSectionKey, String sKey) {
            if (TextUtils.isEmpty(sSectionKey)) sSectionKey = GLOBAL_SECTION;

            IniSection actualSection = mapSections.get(sSectionKey);
            if (actualSection == null) return "";

            return actualSection.getValue(sKey);
      }

      public boolean hasValue(String sKey)
      {
            return hasValue(GLOBAL_SECTION,sKey);
      }

      public boolean hasValue(String sSectionKey, String sKey)
      {
            if (TextUtils.isEmpty(sSectionKey)) sSectionKey  = GLOBAL_SECTION;

            IniSection actualSection = mapSections.get(sSectionKey);
            if (actualSection == null) return false;

            return actualSection.hasValue(sKey);
      }

      public void setValue(String sKey, String sValue) {
            this.setValue(GLOBAL_SECTION, sKey, sValue);
      }

      /**
       * Creates the section on demand. A null or empty value removes the key rather than storing
       * it.
       */
      public void setValue(String sSectionKey, String sKey, String sValue) {
            if (TextUtils.isEmpty(sSectionKey)) sSectionKey  = GLOBAL_SECTION;

            IniSection actualSection = mapSections.get(sSectionKey);
            if (actualSection == null) {
                  actualSection = new IniSection();
                  mapSections.put(sSectionKey, actualSection);
            }

            actualSection.setValue(sKey,sValue);
      }

      public void removeValue(String sKey)
      {
            this.removeValue(GLOBAL_SECTION, sKey);
      }

      /**
       * A missing section is silently ignored.
       */
      public void removeValue(String sSectionKey, String sKey)
      {
            if (TextUtils.isEmpty(sSectionKey)) sSectionKey = GLOBAL_SECTION;

            IniSection actualSection = mapSections.get(sSectionKey);
            if (actualSection == null) return;

            actualSection.removeValue(sKey);
      }

      /**
       * Also drops the global section; parseLine and save recreate it when they need it.
       */
      public void clear()
      {
            mapSections.clear();
      }

      public void save() throws IOException {
            save(fSource);
      }

      /**
       * FileWriter creates or truncates target, and the writer is closed even when writing fails.
       */
      public void save(File target) throws IOException
      {
            FileWriter fw = null;
            try
            {
                  fw = new FileWriter(target);
                  save(fw);
            }
            finally { Utils.closeSafely(fw); }
      }

      /**
       * Returns the same text that save writes to a file, as a String.
       */
      public String serialize() throws IOException
      {
            StringWriter sw = null;

            try
            {
                  sw = new StringWriter();
                  save(sw);

                  return sw.toString();
            }
            finally { Utils.closeSafely(sw); }
      }

      /**
       * Makes sure the global section exists and writes its lines first without a header, then
       * writes each other section preceded by '[name]' and CRLF.
       */
      private void save(Writer target) throws IOException {
            BufferedWriter bwWriter = null;
            try
            {
                  bwWriter = new BufferedWriter(target);

                  /* Save general section */
                  IniSection sectionGlobal = mapSections.get(GLOBAL_SECTION);
                  if (sectionGlobal == null) {
                        sectionGlobal = new IniSection();
                        mapSections.put(GLOBAL_SECTION, sectionGlobal);
                  }

                  sectionGlobal.save(bwWriter);

                  /* Save the rest of sections */
                  mapSections.remove(GLOBAL_SECTION);
                  // The global section was taken out of the map so that this loop skips it. The
                  // finally block puts it back even if a write throws, leaving the map as it was.
                  try
                  {
                        for (String sKey : mapSections.keySet()) {
                              IniSection actualSection = mapSections.get(sKey);
                              if (actualSection == null)
                                    throw new NullPointerException("Cannot find .INI file section " + sKey);

                              bwWriter.write("[" + sKey + "]\r\n");
                              actualSection.save(bwWriter);
                        }
                  }
                  finally { mapSections.put(GLOBAL_SECTION, sectionGlobal); }
            } 
            finally { 
                  // Closing the BufferedWriter also closes the Writer the caller passed in.
                  if (bwWriter != null)
                        Utils.closeSafely(bwWriter);
            }
      }

      public LinkedHashMap<String, String> getFields() {
            return this.getFields(GLOBAL_SECTION);
      }

      /**
       * Returns the section's own live map, so changes made by the caller alter the section; it
       * also holds comment entries under the internal '##comment##' keys. A missing section gives
       * a new empty map that is not connected to the handler.
       */
      public LinkedHashMap<String, String> getFields(String sSectionKey)
      {
            if (TextUtils.isEmpty(sSectionKey)) sSectionKey  = GLOBAL_SECTION;

            IniSection actualSection = mapSections.get(sSectionKey);
            if (actualSection == null) return new LinkedHashMap<String,String>();

            return actualSection.getFields();
      }

      public ArrayList<String> getKeys() {
            return this.getKeys(GLOBAL_SECTION);
      }

      /**
       * Keys come back in insertion order and include the internal comment keys.
       */
      public ArrayList<String> getKeys(String sSectionKey)
      {
            if (TextUtils.isEmpty(sSectionKey)) sSectionKey  = GLOBAL_SECTION;

            IniSection actualSection = mapSections.get(sSectionKey);
            if (actualSection == null) return new ArrayList<String>();

            return actualSection.getKeys();
      }
}
