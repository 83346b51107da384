/*
 * Output mode for a sound, parsed from text by toEnum. Matching ignores case, so "SMART" gives
 * Smart. Text that is empty or unknown throws IllegalArgumentException.
 */
package com.pelvera.android.framework.soundmanager;

import android.text.TextUtils;

import java.util.Locale;

public enum SoundOutput {

    Undefined,
    All,
    Smart
    ;

    public static SoundOutput toEnum(String sParam) {
        if (TextUtils.isEmpty(sParam)) {
            throw new IllegalArgumentException(
                "Sound output argument cannot be empty");
        }

        // Locale.US keeps the lowercasing the same on every device locale.
        sParam = sParam.toLowerCase(Locale.US);

        switch (sParam) {
            case "all":
                return SoundOutput.All;
            case "smart":
                return SoundOutput.Smart;
            default:
                // "undefined" in any case maps to Undefined.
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
