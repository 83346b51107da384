package com.cgsoft.db.impl.sqlite;

import android.database.sqlite.SQLiteStatement;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;

import java.util.Locale;

/**
 * Runs sentences on its connection's database and records there the row id of an insert and
 * the rows touched by an insert, update or delete. It holds nothing open itself.
 */
public class SqliteStatement implements Statement {
    private final SqliteConnection m_conn;

    SqliteStatement(SqliteConnection conn) {
        m_conn = conn;
    }

    /** Nothing to release: the connection stays open for the next statement. */
    @Override
    public void close() {
    }

    @Override
    public int cancelProcess(int nCode) {
        return 0;
    }

    @Override
    public void setRecordListener(RecordListener listener) {
    }

    /** Runs any sentence: an insert gives its row id (Long), an update or delete its row count (Integer). */
    @Override
    public Object execute(String sSql) throws SQLException {
        String strVerb = firstWord(sSql);
        if ("INSERT".equals(strVerb) || "REPLACE".equals(strVerb)) {
            return executeInsert(sSql);
        }
        if ("UPDATE".equals(strVerb) || "DELETE".equals(strVerb)) {
            return executeUpdate(sSql);
        }
        try {
            m_conn.getDatabase().execSQL(sSql);
        } catch (Exception e) {
            throw SQLException.createException(e.getMessage() + " SQL: " + sSql, e);
        }
        return true;
    }

    @Override
    public Object execute(SqlParser sqlParser) throws SQLException {
        return execute(sqlParser.RegenerateSql());
    }

    /** Reads every row of the query: nParam (row limit or flags of other connectors) is not used. */
    @Override
    public ResultSet executeQuery(String sSql, int nParam) throws SQLException {
        try {
            return new SqliteResultSet(m_conn.getDatabase().rawQuery(sSql, null));
        } catch (Exception e) {
            throw SQLException.createException(e.getMessage() + " SQL: " + sSql, e);
        }
    }

    @Override
    public int executeUpdate(String sSql) throws SQLException {
        SQLiteStatement stmt = null;
        try {
            stmt = m_conn.getDatabase().compileStatement(sSql);
            int nRows = stmt.executeUpdateDelete();
            m_conn.setLastResults(-1, nRows);
            return nRows;
        } catch (Exception e) {
            throw SQLException.createException(e.getMessage() + " SQL: " + sSql, e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    /** Gives the new row id (Long), -1 when nothing was inserted. */
    @Override
    public Object executeInsert(String sSql) throws SQLException {
        SQLiteStatement stmt = null;
        try {
            stmt = m_conn.getDatabase().compileStatement(sSql);
            long nRowId = stmt.executeInsert();
            m_conn.setLastResults(nRowId, nRowId > 0 ? 1 : 0);
            return nRowId;
        } catch (Exception e) {
            throw SQLException.createException(e.getMessage() + " SQL: " + sSql, e);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }

    private static String firstWord(String sSql) {
        String s = sSql == null ? "" : sSql.trim();
        int i = 0;
        while (i < s.length() && Character.isLetter(s.charAt(i))) {
            i++;
        }
        return s.substring(0, i).toUpperCase(Locale.US);
    }
}
