/*
 * Parses an update XML document into the work an update applies: files to delete, files to copy,
 * files to install, an ordered list of SQL statements, and an uninstall flag. All parsing happens
 * in the constructor, which walks delete, copy, install (or execute) and oper elements in that
 * order. SQL comes either inline from oper elements or line by line from files in the source
 * directory, and both paths feed the same list. Certificate installs look back at the copy
 * elements for their fingerprints.
 */
package com.pelvera.live.data;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.live.exceptions.MalformedUpdateException;
import com.pelvera.live.tools.LiveUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateData {

    private final ArrayList<DeleteFileData>                     lstDeleteFileData = new ArrayList<> ();
    private final ArrayList<UpdateFileData>                     lstUpdateFileData = new ArrayList<> ();
    private final ArrayList<InstallFileData>                    lstFilesToInstall = new ArrayList<> ();
    private final ArrayList<String>                             lstSqlsToExecute = new ArrayList<> ();
    /**
     * True when the document contains at least one uninstall element; that element's attributes
     * and content are not read.
     */
    private final boolean                                       bUninstallApp;

    /**
     * Any malformed element makes the constructor throw, so a partly parsed update is never
     * returned to the caller.
     */
    public UpdateData(Document updateXmlDocument, File fAppDirectory, File updateFilesSourceDirectory) throws IOException {

        bUninstallApp = updateXmlDocument.getElementsByTagName("uninstall") != null && updateXmlDocument.getElementsByTagName("uninstall").getLength() > 0;

        NodeList deleteFilesNodes = updateXmlDocument.getElementsByTagName ("delete");
        for (int index = 0; index < deleteFilesNodes.getLength (); index++) {

            NamedNodeMap oChildren = deleteFilesNodes.item (index).getAttributes ();

            String sName = LiveUtils.SafeGetAttribute (oChildren, "name");
            String sId = LiveUtils.SafeGetAttribute (oChildren, "id");
            String sPath = LiveUtils.SafeGetAttribute (oChildren, "path");
            // Each delete element becomes one DeleteFileData in document order.
            lstDeleteFileData.add (new DeleteFileData (sName, sId, sPath, fAppDirectory));
        }

        NodeList copyFileNodes = updateXmlDocument.getElementsByTagName ("copy");
        for (int index = 0; index < copyFileNodes.getLength (); index++) {

            NamedNodeMap oChildren = copyFileNodes.item (index).getAttributes ();

            String sName = LiveUtils.SafeGetAttribute (oChildren, "name");
            String sId = LiveUtils.SafeGetAttribute (oChildren, "id");
            String sTo = LiveUtils.SafeGetAttribute (oChildren, "to");
            String sTaskId = LiveUtils.SafeGetAttribute (oChildren, "taskid");

            // The UpdateFileData constructor resolves the target path and picks the source file
            // under updateFilesSourceDirectory, preferring the id over the name.
            UpdateFileData updateFileData = new UpdateFileData (sName, sId, sTo, sTaskId, fAppDirectory, updateFilesSourceDirectory);

            File sourceFile = updateFileData.getSourceFile ();
            // A copy whose source file is absent aborts parsing, except when the source file has
            // the one exempted name.
            if (!sourceFile.exists () && !sourceFile.getName().equals("license.ini1")) {
                throw new FileNotFoundException("Malformed updates.xml file, source file " + sourceFile.getAbsolutePath() + " not found");
            }

            lstUpdateFileData.add (updateFileData);
        }

        NodeList installNodes = updateXmlDocument.getElementsByTagName ("install");
        if (installNodes != null) {

            // Execute elements are read only when there is no install element; if both kinds
            // appear, the execute elements are ignored.
            if (installNodes.getLength() == 0) {
                installNodes = updateXmlDocument.getElementsByTagName("execute");
            }

            for (int index = 0; index < installNodes.getLength(); index++) {

                Node element = installNodes.item(index);
                NamedNodeMap oAttributes = element.getAttributes();

                String file = oAttributes.getNamedItem("name").getNodeValue();
                // Backslashes become forward slashes before trimming, so Windows-style names from
                // the XML resolve as normal paths.
                file = UpdateFileData.fixPath(file);

                if (!TextUtils.isEmpty(file)) {
                    file = file.trim();
                }

                // A name that is empty or only whitespace ends parsing with NullPointerException.
                if (TextUtils.isEmpty(file)) {
                    throw new NullPointerException("doInstallFiles(): Empty source file");
                }

                InstallFileData installFileData = new InstallFileData(file);

                File installFileDataFile = new File(file);
                // For a certificate file, the copy element with the same name supplies the
                // fingerprints; if none matches, the certificate info is set to null.
                if (LiveUtils.isCertificateFile(installFileDataFile)) {
                    installFileData.setCertificateUpdateInfo (getFingerprints (file, copyFileNodes));
                }
                lstFilesToInstall.add(installFileData);
            }
        }

        // Oper elements are handled in document order, so inline SQL and SQL files keep their
        // relative order in the list; types other than the two below are skipped.
        NodeList operNodes = updateXmlDocument.getElementsByTagName ("oper");
        for (int operIndex = 0; operIndex < operNodes.getLength(); operIndex++) {

            Node operNode = operNodes.item(operIndex);
            NamedNodeMap oAttributes = operNode.getAttributes();
            String type = oAttributes.getNamedItem("type").getNodeValue();

            if (type.equalsIgnoreCase("direct execute")) {

                // Takes the first element child of the oper element; if there is none, falls back
                // to its first child of any kind, which may be a text node holding the SQL
                // directly.
                Node elementSql = operNodes.item(operIndex).getFirstChild();
                while (null != elementSql && elementSql.getNodeType() != Node.ELEMENT_NODE) {
                    elementSql = elementSql.getNextSibling();
                }

                if (null == elementSql) {
                    elementSql = operNodes.item(operIndex).getFirstChild();
                }

                if (null == elementSql) {
                    throw new MalformedUpdateException("Cannot find SQL node in update file. Update is malformed");
                }

                String sql = "";
                // A text node supplies the SQL itself; for an element child, only the value of
                // that element's first child is used.
                if (elementSql.getNodeType() == Node.TEXT_NODE) {
                    sql = elementSql.getNodeValue();
                } else {
                    Node node = elementSql.getFirstChild();
                    if (null != node) {
                        sql = node.getNodeValue();
                    }
                }

                if (!TextUtils.isEmpty(sql)) {
                    addNewSql(sql);
                } else {
                    throw new MalformedUpdateException("Cannot find SQL sentence in update file. Update is malformed.");
                }

            } else if (type.equalsIgnoreCase("execute file")) {

                String sFileName = operNodes.item(operIndex)
                    .getAttributes()
                    .getNamedItem("filename")
                    .getNodeValue();

                addSqlFile(new File(updateFilesSourceDirectory, sFileName));
            }
        }
    }

    /**
     * Reads the file line by line, treating each non-empty line as one statement; a statement
     * spread over several lines becomes several entries.
     */
    private void addSqlFile(File sqlFile) throws IOException {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            fis = new FileInputStream(sqlFile);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);

            String sqlLine;
            while ((sqlLine = br.readLine()) != null) {

                // Example: the line '  DELETE FROM t;  ' is trimmed and added as 'DELETE FROM t'.
                // A line of only spaces passes isEmpty, trims to an empty string and is still
                // added.
                if (!TextUtils.isEmpty(sqlLine)) {

                    sqlLine = sqlLine.trim();
                    if (sqlLine.endsWith (";")) {
                        sqlLine = sqlLine.substring(0, sqlLine.length() - 1);
                    }
                    addNewSql(sqlLine);
                }
            }

        } finally {

            // Closing the readers in finally releases the file even when reading throws.
            Utils.closeSafely(br, isr, fis);
        }
    }

    private void addNewSql (String sql) {
        lstSqlsToExecute.add (sql);
    }

    /**
     * Returns a CertificateUpdateInfo built from the trimmed to attribute of the first copy
     * element whose name exactly equals sourceFile, or null when no copy element matches.
     */
    private CertificateUpdateInfo getFingerprints(String sourceFile, NodeList copyNodes) {
        for (int i = 0, length = copyNodes.getLength(); i < length; i++) {

            Node node = copyNodes.item(i);

            String nodeName = LiveUtils.SafeGetAttribute(node, "name");
            if (!TextUtils.isEmpty(nodeName) && nodeName.compareTo(sourceFile) == 0) {

                String nodeTo = LiveUtils.SafeGetAttribute(node, "to");
                String fingerPrints = nodeTo.trim();

                // A matching copy element whose to attribute is blank aborts parsing with
                // NullPointerException.
                if (TextUtils.isEmpty(fingerPrints)) {
                    throw new NullPointerException("Error, update is malformed. Certificate fingerprints not found in update file");
                }

                return new CertificateUpdateInfo(fingerPrints);
            }
        }
        return null;
    }

    public boolean isUninstallApp() {
        return bUninstallApp;
    }

    public ArrayList<DeleteFileData> getDeleteFileTasks() {
        return lstDeleteFileData;
    }

    public ArrayList<UpdateFileData> getUpdateFileTasks() {
        return lstUpdateFileData;
    }

    public ArrayList<InstallFileData> getFilesToInstall () {
        return lstFilesToInstall;
    }

    public ArrayList<String> getSqlsToExecute () {
        return lstSqlsToExecute;
    }
}
