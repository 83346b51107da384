/*
 * Holds one immutable set of maintenance settings: a name, a collection name, four flags and a
 * frequency. All of them are fixed by the constructor and only read back through the getters.
 * Nothing is checked, so any value, including null strings, passes through as given.
 */
package com.pelvera.android.framework.data;

public class MaintenanceData {
    private final String sName;
    private final String sMaintenanceCollName;
    private final boolean bExecuteAlways;
    private final boolean bShowErrors;
    private final boolean bSerialize;
    private final boolean bRefresh;
    /**
     * Kept as a raw long and returned unchanged; this class sets no unit or range on it.
     */
    private final long nFrequency;

    /**
     * Stores each argument as it arrives, with no defaults, so the matching getter later returns
     * exactly what was passed here.
     */
    public MaintenanceData(final String sName,
                           final String sMaintenanceCollName,
                           final boolean bExecuteAlways,
                           final boolean bShowErrors,
                           final boolean bSerialize,
                           final boolean bRefresh,
                           final long nFrequency) {
        this.sName = sName;
        this.sMaintenanceCollName = sMaintenanceCollName;
        this.bExecuteAlways = bExecuteAlways;
        this.bShowErrors = bShowErrors;
        this.bSerialize = bSerialize;
        this.bRefresh = bRefresh;
        this.nFrequency = nFrequency;
    }

    public String getName() {
        return sName;
    }

    public String getMaintenanceCollName() {
        return sMaintenanceCollName;
    }

    public boolean getExecuteAlways() {
        return bExecuteAlways;
    }

    public boolean getShowErrors() {
        return bShowErrors;
    }

    public boolean getSerialize() {
        return bSerialize;
    }

    public boolean getRefresh() {
        return bRefresh;
    }

    public long getFrequency() {
        return nFrequency;
    }
}
