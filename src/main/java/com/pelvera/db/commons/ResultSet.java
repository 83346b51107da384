package com.pelvera.db.commons;

import java.util.Date;

/**
 * Rows of a query, read forward with next() from before the first row. Column numbers of
 * getString and getValue are 1-based, those of getColumnName 0-based. Value types of getValue:
 * 0 integer (Long), 1 text, 2 decimal (Double), 3 raw.
 */
public interface ResultSet {
    boolean EOF();

    void close() throws SQLException;

    int getColumnCount() throws SQLException;

    String getColumnName(int nColumn) throws SQLException;

    int getInt(String sColumn) throws SQLException;

    String getString(int nColumn) throws SQLException;

    String getString(String sColumn) throws SQLException;

    boolean next() throws SQLException;

    Object getValue(String sColumn, int nType) throws SQLException;

    Object getValue(int nColumn, int nType) throws SQLException;

    boolean moveTo(int nPosition) throws SQLException;

    byte[] getBytes(String sColumn) throws SQLException;

    int[] getColumnTypes() throws SQLException;

    Date getDate(String sColumn) throws SQLException;
}
