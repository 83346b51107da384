/*
 * Reads query rows through a cursor that starts before its first row. next and moveTo move it and
 * record in m_bEOF whether the move failed. The getters read the current row, and every access
 * goes through cursor(), so any call after close throws. Names are resolved by findColumn, and a
 * name not found throws in the getters but gives null in getValue.
 */
package com.cgsoft.db.impl.sqlite;

import android.database.Cursor;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The rows of a query over an SQLite cursor. Columns are found by name, whatever its case (as
 * SQL names are), or by 1-based number.
 */
public class SqliteResultSet implements ResultSet {
    private Cursor m_cursor;
    /**
     * False until a move fails, so EOF() reads false before the first next() even on an empty
     * result.
     */
    private boolean m_bEOF;

    public SqliteResultSet(Cursor cursor) {
        m_cursor = cursor;
    }

    @Override
    public boolean EOF() {
        return m_bEOF;
    }

    @Override
    public void close() {
        if (m_cursor != null) {
            // Nulling the cursor makes a second close do nothing.
            m_cursor.close();
            m_cursor = null;
        }
    }

    @Override
    public int getColumnCount() throws SQLException {
        return cursor().getColumnCount();
    }

    /** nColumn is 0-based here, as the cursor numbers its columns. */
    @Override
    public String getColumnName(int nColumn) throws SQLException {
        return cursor().getColumnName(nColumn);
    }

    @Override
    public int getInt(String sColumn) throws SQLException {
        return cursor().getInt(columnIndex(sColumn));
    }

    @Override
    public String getString(int nColumn) throws SQLException {
        // Numbered from 1: getString(1) reads cursor column 0.
        return cursor().getString(nColumn - 1);
    }

    @Override
    public String getString(String sColumn) throws SQLException {
        return cursor().getString(columnIndex(sColumn));
    }

    @Override
    public boolean next() throws SQLException {
        // Moving past the last row fails and sets EOF; an empty result sets it at the first call.
        m_bEOF = !cursor().moveToNext();
        return !m_bEOF;
    }

    /** An unknown column or a NULL value gives null. */
    @Override
    public Object getValue(String sColumn, int nType) throws SQLException {
        int nIndex = findColumn(sColumn);
        if (nIndex < 0) {
            return null;
        }
        return value(nIndex, nType);
    }

    @Override
    public Object getValue(int nColumn, int nType) throws SQLException {
        return value(nColumn - 1, nType);
    }

    @Override
    public boolean moveTo(int nPosition) throws SQLException {
        // Positions start at 0; one below 0 or past the last row fails and sets EOF.
        m_bEOF = !cursor().moveToPosition(nPosition);
        return !m_bEOF;
    }

    @Override
    public byte[] getBytes(String sColumn) throws SQLException {
        return cursor().getBlob(columnIndex(sColumn));
    }

    /** Cursor.FIELD_TYPE_* of each column in the current row. */
    @Override
    public int[] getColumnTypes() throws SQLException {
        Cursor cursor = cursor();
        int[] arTypes = new int[cursor.getColumnCount()];
        for (int i = 0; i < arTypes.length; i++) {
            // SQLite types each value, not each column, so another row may give other types.
            arTypes[i] = cursor.getType(i);
        }
        return arTypes;
    }

    /** Dates are stored as text "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"; other text gives null. */
    @Override
    public Date getDate(String sColumn) throws SQLException {
        String sValue = cursor().getString(columnIndex(sColumn));
        if (sValue == null) {
            return null;
        }
        // A 10-character value uses the date pattern and a longer one adds the time. This parse
        // form gives null on a mismatch instead of throwing, and text after the pattern is not
        // checked.
        String sPattern = sValue.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(sPattern, Locale.US).parse(sValue, new ParsePosition(0));
    }

    private Object value(int nIndex, int nType) throws SQLException {
        Cursor cursor = cursor();
        try {
            // NULL gives null whatever type was asked for.
            if (cursor.isNull(nIndex)) {
                return null;
            }
            // nType 0 gives a Long, 1 a String and 2 a Double; any other follows the stored type,
            // with text and other types read as String.
            switch (nType) {
                case 0:
                    return cursor.getLong(nIndex);
                case 1:
                    return cursor.getString(nIndex);
                case 2:
                    return cursor.getDouble(nIndex);
                default:
                    switch (cursor.getType(nIndex)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            return cursor.getLong(nIndex);
                        case Cursor.FIELD_TYPE_FLOAT:
                            return cursor.getDouble(nIndex);
                        case Cursor.FIELD_TYPE_BLOB:
                            return cursor.getBlob(nIndex);
                        default:
                            return cursor.getString(nIndex);
                    }
            }
        } catch (Exception e) {
            // Cursor failures, such as an index out of range, reach the caller as SQLException.
            throw SQLException.createException(e);
        }
    }

    /** The cursor's own lookup is case-sensitive: another case is looked for by hand. */
    private int findColumn(String sColumn) throws SQLException {
        Cursor cursor = cursor();
        // The exact name is tried first, then the first name equal but for case, in column order:
        // "NAME" finds a column "name".
        int nIndex = cursor.getColumnIndex(sColumn);
        if (nIndex < 0 && sColumn != null) {
            String[] arNames = cursor.getColumnNames();
            for (int i = 0; i < arNames.length; i++) {
                if (sColumn.equalsIgnoreCase(arNames[i])) {
                    return i;
                }
            }
        }
        return nIndex;
    }

    private int columnIndex(String sColumn) throws SQLException {
        int nIndex = findColumn(sColumn);
        if (nIndex < 0) {
            // getInt, getString, getBytes and getDate go through here, so for them an unknown name
            // throws.
            throw SQLException.createException("Column " + sColumn + " not found");
        }
        return nIndex;
    }

    private Cursor cursor() throws SQLException {
        if (m_cursor == null) {
            throw SQLException.createException("Result set is closed");
        }
        return m_cursor;
    }
}
