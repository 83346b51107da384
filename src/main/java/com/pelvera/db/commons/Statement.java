package com.pelvera.db.commons;

import com.pelvera.android.sqlparser.SqlParser;

public interface Statement {
    void close() throws Exception;

    int cancelProcess(int nCode);

    void setRecordListener(RecordListener listener);

    Object execute(String sSql) throws Exception;

    Object execute(SqlParser sqlParser) throws Exception;

    /** nParam: the most rows to read, or the connector's flags. */
    ResultSet executeQuery(String sSql, int nParam) throws Exception;

    /** Statements that take no parsed query run its regenerated text. */
    default ResultSet executeQuery(SqlParser sqlParser) throws Exception {
        return executeQuery(sqlParser.RegenerateSql(), 0);
    }

    int executeUpdate(String sSql) throws Exception;

    /** Returns the new row id (Long) where the connector knows it. */
    Object executeInsert(String sSql) throws Exception;
}
