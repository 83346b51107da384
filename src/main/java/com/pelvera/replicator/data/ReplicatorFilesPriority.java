/*
 * Parses a configured priority setting into one of three values. Matching ignores case, and null,
 * empty or unrecognized text all fall back to Undefined.
 */
package com.pelvera.replicator.data;

import android.text.TextUtils;

import java.util.Locale;

public enum ReplicatorFilesPriority {
    //region Values
    Downloads,
    Uploads,
    Undefined;
    //endregion

    //region Public Static methods
    public static ReplicatorFilesPriority toEnum(String sValue) {
        if (TextUtils.isEmpty(sValue)) {
            return Undefined;
        }


        // Lowercasing with Locale.US makes the match independent of the device locale; for example
        // "UPLOADS" yields Uploads.
        switch (sValue.toLowerCase(Locale.US)) {
            case "downloads":
                return Downloads;
            case "uploads":
                return Uploads;
            default:
                return Undefined;
        }
    }
    //endregion

    //region Public methods
    public String toStringValue() {
        // The output is lowercase, so toEnum(toStringValue()) returns the original value, and
        // "undefined" maps back to Undefined through the default branch.
        switch (this) {
            case Downloads:
                return "downloads";
            case Uploads:
                return "uploads";
            default:
                return "undefined";
        }
    }
    //endregion
}
