/*
 * Holds a table name fixed at construction and a column-name array that is set separately;
 * getColumnNames returns null until setColumnNames is called.
 */
package com.pelvera.replicator.data;

public class DatabaseTable {
    //region Attributes
    private String[] sColumnNames;
    private String sTableName;
    //endregion

    //region Constructors
    public DatabaseTable(String sTableName) {
        this.sTableName = sTableName;
    }
    //endregion

    //region Public methods
    public String getTableName() {
        return sTableName;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show through
     * getColumnNames.
     */
    public void setColumnNames(String[] sColumnNames) {
        this.sColumnNames = sColumnNames;
    }

    public String[] getColumnNames() {
        return this.sColumnNames;
    }
    //endregion
}
