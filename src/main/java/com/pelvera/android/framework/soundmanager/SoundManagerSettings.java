/*
 * Holds the settings for one sound request: a list of sound file paths, a vibration string, a
 * repeat count, a continue-playing flag, and a sound type and output. Most setters return this so
 * calls can be chained, but the type and output setters return void. Each sound string may hold
 * several paths separated by ";". Every path is resolved to an absolute file that must exist,
 * unless it contains the "##DEFAULT##" marker. The getters give Undefined in place of an unset
 * type or output.
 */
package com.pelvera.android.framework.soundmanager;

import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class SoundManagerSettings {

    /**
     * Sounds are kept in the order they were added, and duplicates are kept as well.
     */
    private final ArrayList<String> lstSounds = new ArrayList<String>();
    private String sVibration;
    private int nRepeatCount;
    private boolean bIsContinuePlaying;
    private SoundType soundType;
    private SoundOutput soundOutput;

    public SoundManagerSettings setVibration(String sVibration) {
        this.sVibration = sVibration;
        return this;
    }

    public SoundManagerSettings setRepeatCount(int nRepeatCount) {
        this.nRepeatCount = nRepeatCount;
        return this;
    }

    public SoundManagerSettings setContinuePlaying(boolean bIsContinuePlaying) {
        this.bIsContinuePlaying = bIsContinuePlaying;
        return this;
    }

    /**
     * Blank entries are skipped here, and addSound skips them too. Each entry may itself be a
     * ";"-separated list.
     */
    public SoundManagerSettings addSounds(String... sounds) throws FileNotFoundException {
        for (String sound: sounds) {
            if (!TextUtils.isEmpty(sound)) {
                addSound(sound);
            }
        }
        return this;
    }

    public SoundManagerSettings addSound(File file) throws FileNotFoundException {
        addSound(file.getAbsolutePath());
        return this;
    }

    public SoundManagerSettings addSound(String sSound) throws FileNotFoundException {
        if (TextUtils.isEmpty(sSound)) {
            return this;
        }

        // For example, "a.mp3; ;b.mp3" splits into "a.mp3", " " and "b.mp3", and the blank middle
        // entry is skipped below. A string made only of separators, such as ";;", splits into an
        // empty array.
        String[] sPaths = sSound.split(";");
        if ((sPaths == null || sPaths.length <= 0)) {
            return this;
        }

        for (String sFile: sPaths) {
            if (TextUtils.isEmpty(sFile.trim())) {
                continue;
            }

            sFile = sFile.trim();

            // An entry containing this marker is stored as given, with no file lookup or existence
            // check.
            if (sFile.contains("##DEFAULT##")) {
                lstSounds.add(sFile);
                continue;
            }

            // Relative names are resolved against the app's name and execution path.
            final File file = Utils.getFileFromAllDirectories(
                xoneApp.get().getAppName(),
                xoneApp.get().getExecutionPath(),
                sFile
            );

            // If this throws partway through a list, the entries before it in the same string are
            // already in lstSounds.
            if (!file.exists()) {
                throw new FileNotFoundException(
                    "Sound file " +
                        file.getAbsolutePath() +
                    " does not exist"
                );
            }

            if (!file.isFile()) {
                throw new FileNotFoundException(
                    "Path " +
                        file.getAbsolutePath() +
                    " is not a file"
                );
            }

            // The resolved absolute path is stored, not the name that was passed in.
            sFile = file.getAbsolutePath();
            lstSounds.add(sFile);
        }

        return this;
    }


    public String[] getSounds() {
        // This returns a new array, so changing it does not change lstSounds.
        return lstSounds.toArray(new String[0]);
    }

    public String getVibration() {
        return sVibration;
    }

    public int getRepeatCount() {
        return nRepeatCount;
    }

    public boolean isContinuePlaying() {
        return bIsContinuePlaying;
    }

    public void setSoundType(String sType) {
        // The lookup throws IllegalArgumentException for an empty or unknown name, and the stored
        // type is left as it was.
        SoundType _soundType = SoundType.toEnum(sType);
        setSoundType(_soundType);
    }

    public void setOutput(String sOutput) {
        SoundOutput _soundOutput = SoundOutput.toEnum(sOutput);
        setOutput(_soundOutput);
    }

    public void setSoundType(SoundType soundType) {
        this.soundType = soundType;
    }

    public void setOutput(SoundOutput soundOutput) {
        this.soundOutput = soundOutput;
    }

    public SoundType getSoundType() {
        // If no type was ever set, Undefined is returned rather than null.
        return this.soundType == null ? SoundType.Undefined : this.soundType;
    }

    public SoundOutput getSoundOutput() {
        return this.soundOutput == null ? SoundOutput.Undefined : this.soundOutput;
    }

}
