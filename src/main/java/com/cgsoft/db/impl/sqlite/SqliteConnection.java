/*
 * Adapts one open SQLiteDatabase to the framework's Connection. Text and parsed sentences go
 * through a SqliteStatement built over this connection. executeOperation and the transaction calls
 * go straight to the database. setLastResults stores the pair that LastInsertedRowId and
 * LastRowsAffected read; both hold -1 until it is first called.
 */
package com.cgsoft.db.impl.sqlite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

/**
 * A connection to one SQLite database file. Sentences run through its statements; the last
 * inserted row id and the rows touched by the last write are kept here.
 */
public class SqliteConnection implements Connection {
    private final SQLiteDatabase m_db;
    private long m_nLastInsertedRowId = -1;
    private long m_nLastRowsAffected = -1;

    public SqliteConnection(SQLiteDatabase db) {
        m_db = db;
    }

    public SQLiteDatabase getDatabase() {
        return m_db;
    }

    /**
     * Package-private, so only classes of this package can set the stored results.
     */
    void setLastResults(long nLastInsertedRowId, long nLastRowsAffected) {
        m_nLastInsertedRowId = nLastInsertedRowId;
        m_nLastRowsAffected = nLastRowsAffected;
    }

    @Override
    public void close() {
        // The isOpen check makes a second close do nothing.
        if (m_db.isOpen()) {
            m_db.close();
        }
    }

    /**
     * 1 inserts and gives the new row id (-1 on failure), 2 deletes and 3 updates, giving the
     * rows touched. sWhere has no WHERE keyword; its values are in the text.
     */
    @Override
    public int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) {
        // Insert's long row id is cast to int; a null sWhere makes SQLiteDatabase delete or update
        // every row; any other code touches nothing and gives 0.
        switch (nOperation) {
            case 1:
                return (int) m_db.insert(sTable, null, values);
            case 2:
                return m_db.delete(sTable, sWhere, null);
            case 3:
                return m_db.update(sTable, values, sWhere, null);
            default:
                return 0;
        }
    }

    @Override
    public Statement createStatement() {
        return new SqliteStatement(this);
    }

    @Override
    public ResultSet executeQuery(String sSql) throws SQLException {
        return new SqliteStatement(this).executeQuery(sSql, 0);
    }

    @Override
    public ResultSet executeQuery(SqlParser sqlParser) throws Exception {
        // A parsed sentence runs as the SQL text the parser regenerates from it.
        return executeQuery(sqlParser.RegenerateSql());
    }

    @Override
    public int executeUpdate(String sSql) throws Exception {
        return createStatement().executeUpdate(sSql);
    }

    @Override
    public int executeUpdate(SqlParser sqlParser) throws Exception {
        return executeUpdate(sqlParser.RegenerateSql());
    }

    @Override
    public Object execute(String sSql) throws Exception {
        return createStatement().execute(sSql);
    }

    @Override
    public Object execute(SqlParser sqlParser) throws Exception {
        // Unlike the query and update forms, the parser itself is handed to the statement.
        return createStatement().execute(sqlParser);
    }

    @Override
    public Object execute(CallParameter callParameter, int nParam) {
        return null;
    }

    @Override
    public void beginTrans() {
        // SQLiteDatabase transactions nest; each commit or rollback ends only the innermost one.
        m_db.beginTransaction();
    }

    /** Ending the transaction without marking it successful rolls it back. */
    @Override
    public void rollback() {
        // Without an open transaction nothing happens.
        if (m_db.inTransaction()) {
            m_db.endTransaction();
        }
    }

    @Override
    public Object commit() {
        if (m_db.inTransaction()) {
            // Marking it successful first is what makes endTransaction commit rather than roll
            // back.
            m_db.setTransactionSuccessful();
            m_db.endTransaction();
        }
        return null;
    }

    @Override
    public long LastInsertedRowId() {
        return m_nLastInsertedRowId;
    }

    @Override
    public long LastRowsAffected() {
        return m_nLastRowsAffected;
    }

    @Override
    public boolean isClosed() {
        // Reads the database's own state, so a database closed elsewhere also shows as closed.
        return !m_db.isOpen();
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }

    @Override
    public boolean outerJoinsSupported() {
        return true;
    }

    @Override
    public String getDBMS() {
        return "sqlite";
    }

    @Override
    public int cancelProcesses(int nCode) {
        return 0;
    }

    @Override
    public boolean cryptoSupported() {
        return false;
    }

    @Override
    public void setCryptoData(HashMap<String, Object> values) {
    }

    @Override
    public HashMap<String, Object> getCryptoData() {
        return null;
    }

    @Override
    public String getTokenFromAuth(String sUser, String sPassword) {
        return null;
    }
}
