package com.pelvera.db.commons;

import android.content.ContentValues;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.interfaces.CallParameter;

import java.util.HashMap;

/**
 * A connection to one data source (the local SQLite file, an XML-RPC server, files.db...).
 * Operation codes of executeOperation: 1 insert, 2 delete, 3 update.
 */
public interface Connection {
    void close() throws Exception;

    int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) throws Exception;

    Statement createStatement() throws Exception;

    ResultSet executeQuery(String sSql) throws Exception;

    ResultSet executeQuery(SqlParser sqlParser) throws Exception;

    int executeUpdate(String sSql) throws Exception;

    int executeUpdate(SqlParser sqlParser) throws Exception;

    Object execute(String sSql) throws Exception;

    Object execute(SqlParser sqlParser) throws Exception;

    Object execute(CallParameter callParameter, int nParam) throws Exception;

    void beginTrans() throws Exception;

    void rollback() throws Exception;

    Object commit() throws Exception;

    /** Row id of the last insert run through a statement of this connection. */
    long LastInsertedRowId();

    /** Rows touched by the last insert, update or delete run through a statement of this connection. */
    long LastRowsAffected();

    boolean isClosed();

    boolean acceptsParsedSentences();

    boolean acceptsEmptyQueries();

    boolean outerJoinsSupported();

    String getDBMS();

    int cancelProcesses(int nCode);

    boolean cryptoSupported();

    void setCryptoData(HashMap<String, Object> values);

    HashMap<String, Object> getCryptoData();

    String getTokenFromAuth(String sUser, String sPassword) throws Exception;
}
