/*
 * Describes one file copy from an update: a source file under the update directory and a target
 * path, in which {apppath} is replaced by the app directory and the file name is appended. getFile
 * maps that target to a real location. Targets in a files folder outside the app directory are
 * redirected, on newer Android versions to the files folder under the app directory, on older ones
 * to a per-package folder on external storage.
 */
package com.pelvera.live.data;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public class UpdateFileData {

    private final String                 sName;
    private final String                 sId;
    private final String                 sTo;
    private final String                 sTaskId;
    private final File                   fSource;
    private final File                   fAppRootDirectory;

    public UpdateFileData (String sName, String sId, String sTo, String sTaskId, File fAppRootDirectory, File updateSourceDirectory) {

        if (TextUtils.isEmpty (sTo)) {
            throw new IllegalArgumentException("updateOneFile(): Empty target path");
        }

        // Example: a to value of '{apppath}/files' with name 'a.db' and app directory '/data/app'
        // gives '/data/app/files/a.db'; the raw name is appended before backslashes are fixed.
        sTo = sTo.replace("{apppath}", fAppRootDirectory.getAbsolutePath());
        sTo += "/" + sName;

        this.sName = fixPath(sName);
        this.sId = fixPath(sId);
        this.sTo = fixPath(sTo);
        this.sTaskId = sTaskId;
        this.fAppRootDirectory = fAppRootDirectory;

        // The source file is named by the id when one is given, otherwise by the name, using the
        // value before backslashes are fixed.
        String sFileName = sName;
        if (!TextUtils.isEmpty (sId)) {
            sFileName = sId;
        }

        if (TextUtils.isEmpty(sFileName)) {
            throw new IllegalArgumentException ("updateOneFile(): Cannot obtain source path");
        }

        fSource = new File(updateSourceDirectory, sFileName);
    }

    public String getName() {
        return this.sName;
    }

    public String getId() {
        return this.sId;
    }

    public String getTo() {
        return this.sTo;
    }

    public String getTaskId() {
        return this.sTaskId;
    }

    public File getSourceFile() {
        return this.fSource;
    }

    /**
     * Replaces every backslash with a forward slash; the recursive call finds none left and
     * returns. A null path throws NullPointerException.
     */
    public static String fixPath(String sPath) {

        if (sPath == null) {
            throw new NullPointerException("Empty path");
        }

        if (sPath.contains("\\")) {

            sPath = sPath.replace("\\", "/");
            return fixPath(sPath);
        }
        return sPath;
    }

    public File getFile(String sPackage) throws IOException {

        File oTargetFile;

        if (TextUtils.isEmpty(sTo)) {
            throw new IllegalArgumentException("Empty target path");
        }

        File oToFile = new File(sTo);
        File oTargetParent = oToFile.getParentFile();

        if (oTargetParent == null) {
            return new File(sTo);
        }

        // Only targets whose parent folder is named files, in any letter case, and lies outside
        // the app directory are redirected; all others are returned unchanged.
        String sParentName = oTargetParent.getName().toLowerCase ();
        if (!sParentName.equals("files")) {
            return new File(sTo);
        }

        // Canonical paths resolve links and dot segments, so the prefix test compares real
        // locations; resolving them can throw IOException.
        String sPath2 = oTargetParent.getCanonicalPath();
        String sPath1 = fAppRootDirectory.getCanonicalPath();

        if (sPath2.startsWith(sPath1)) {
            return new File(sTo);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            oTargetFile = new File (fAppRootDirectory, "files/" + oToFile.getName());
        } else {

            String sMediaState = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sMediaState)) {
                oTargetFile = new File(Environment.getExternalStorageDirectory(), "xone/app_" + sPackage + "/files/" + oToFile.getName());
            } else {
                throw new IOException ("External storage not present");
            }
        }
        return oTargetFile;
    }
}
