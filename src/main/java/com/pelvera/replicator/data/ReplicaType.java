/*
 * Direction of a replicated file, stored as an integer code where 0 is In and 1 is Out.
 */
package com.pelvera.replicator.data;

public enum ReplicaType {
    //region Values
    In,
    Out;
    //endregion

    //region Public static methods
    public static ReplicaType toEnum(int nValue) {
        switch (nValue) {
            case 0:
                return In;
            case 1:
                return Out;
            default:
                // Any other stored code, for example 2, is rejected rather than mapped to a
                // default.
                throw new IllegalArgumentException("Invalid replica type " + nValue);
        }
    }
    //endregion

    //region Public methods
    public int toInt() {
        // Inverse of toEnum, so toEnum(t.toInt()) returns t for both values.
        switch (this) {
            case In:
                return 0;
            case Out:
                return 1;
            default:
                throw new IllegalArgumentException("Invalid value found on enum");
        }
    }
    //endregion
}
