/*
 * Kind of sound, parsed from text by toEnum. Matching ignores case, so "Alarm" or "ALARM" gives
 * Alarm. Text that is empty or unknown throws IllegalArgumentException.
 */
package com.pelvera.android.framework.soundmanager;

import android.text.TextUtils;

import java.util.Locale;

public enum SoundType {

    Undefined,
    Music,
    Alarm
    ;

    public static SoundType toEnum(String sParam) {
        if (TextUtils.isEmpty(sParam)) {
            throw new IllegalArgumentException(
                "Sound type argument cannot be empty");
        }

        // Locale.US keeps the lowercasing the same on every device locale.
        sParam = sParam.toLowerCase(Locale.US);

        switch (sParam) {
            case "music":
                return SoundType.Music;
            case "alarm":
                return SoundType.Alarm;
            default:
                // The text is compared with the lowercased enum name, so "UNDEFINED" also maps to
                // Undefined.
                if (sParam.equals(Undefined.name().toLowerCase(Locale.US))) {
                    return Undefined;
                }
                throw new IllegalArgumentException(
                    "Invalid argument " +
                        sParam
                );
        }
    }
}
