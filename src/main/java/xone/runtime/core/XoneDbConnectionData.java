/*
 * Runs SQL against a local SQLite database and, while replication is on, records each parsed write
 * in master_replica_queue before applying it. Reads go through a cached read-only connection and
 * writes through a cached read-write one, both opened lazily from the connection string that
 * setNodeData resolves. Each thread keeps its own Statement, which ExecuteSqlString and
 * ExecuteParsedSql create and InsertOperInQueue borrows, and its own last-write table, id and row
 * count, which RetrieveNumericKey and LastAffectedRecords read back. When the queue table has a
 * SESSIONID column, queue rows are tagged per write and then either committed by clearing the tag
 * or rolled back by deletion.
 */
package xone.runtime.core;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;

import com.cgsoft.common.ReplicationErrorCodes;
import com.cgsoft.common.ReplicationException;
import com.cgsoft.db.DriverManager;
import com.cgsoft.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.debug.ReplicaDebug;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDbConnectionData extends XoneConnectionData {
    /**
     * Row limit that the two-argument CreateRecordset forwards; scripts read it through getMaxRows
     * and set it with setMaxRows.
     */
    protected int m_nMaxRows = 50;
    /**
     * Last row id handed out by GenerateRowId, guarded by m_lockLastRowId so that two calls in a
     * row never return the same id.
     */
    protected String m_strLastRowId = "";
    private final Object m_lockLastRowId = new Object();

    protected String m_strUserName = "PBPUBLIC";
    protected String m_strPassword = "PBPUBLIC";

    protected XoneDbmsHolder m_dbms;
    /**
     * Both connections stay null until GetLocalConnection first needs them, and Terminate closes
     * them and sets them back to null.
     */
    protected SqliteConnection m_localConnRo; // read-only connection
    protected SqliteConnection m_localConnRw; // store read-write connection
    /**
     * Per-thread statement: it is created on first use, shared by the queue insert and the main
     * write of the same call, then closed and cleared so the next call starts with a new one.
     */
    protected ThreadLocal<Statement> m_stmt;

    /**
     * Source of session ids: setNodeData resets it to 0 and GenerateSessionId increments it before
     * returning, so ids start at 1 and 0 means untagged.
     */
    protected AtomicLong m_nSessionIdCounter;
    /**
     * True only when the probe in setNodeData found a SESSIONID column in master_replica_queue;
     * every session method is a no-op while it is false.
     */
    protected boolean m_bHasSessionId;
    protected boolean m_bSessionIdChecked;
    /**
     * Per-thread results of the last parsed write. ExecuteParsedSql resets them to -1 or "" at its
     * start and fills them after executing, and RetrieveNumericKey resets them again when it
     * finishes.
     */
    protected ThreadLocal<Long> m_nLastInsertedId;
    protected ThreadLocal<Long> m_nLastRecordsAffected;
    protected ThreadLocal<String> m_strLastInsertedTable;

    private Context _context;

    /**
     * Only prepares the counters and thread-local holders; no database is opened until setNodeData
     * probes the queue or a query asks for a connection.
     */
    public XoneDbConnectionData(Context context, String strConnectionString, IXoneApp owner) {
        super(strConnectionString, owner);
        this._context = context;
        this.m_nSessionIdCounter = new AtomicLong(0);
        this.m_nLastInsertedId = new ThreadLocal<Long>();
        this.m_nLastRecordsAffected = new ThreadLocal<Long>();
        this.m_strLastInsertedTable = new ThreadLocal<String>();
        this.m_stmt = new ThreadLocal<Statement>();
    }

    // region XoneConnectionData_Overrides

    @Override
    public IXmlNode getNodeData() {

        return this.m_xmlNodeData;
    }
    @Override
    public void setNodeData(IXmlNode nodeConnection) {
        this.m_xmlNodeData = nodeConnection;

        if (this.m_xmlNodeData != null) {
            // A connstring without the "sqlite:" scheme is treated as a file relative to the
            // application path and rewritten to "sqlite:" plus its absolute path, but only if that
            // file exists; otherwise it is kept as written.
            m_strConnString = XmlUtils.GetNodeAttr(m_xmlNodeData, "connstring");
            if (!TextUtils.isEmpty(m_strConnString)) {
                if (!m_strConnString.toLowerCase().startsWith("sqlite:")) {
                    File dbFile = new File(Utils.fixPath(m_owner.getAppPath(), false), m_strConnString);
                    if (dbFile.exists()) {
                        m_strConnString = "sqlite:" + dbFile.getAbsolutePath();
                    }
                }
            }
            // Table prefix defaults to "gen" when the node has no prefix attribute.
            m_strPrefix = XmlUtils.GetNodeAttr(m_xmlNodeData, "prefix", "gen");

            ReadNodeParams(nodeConnection);
        }

        // no session implemented, use a basic generator
        m_nSessionIdCounter.set(0);

        // The flag is cleared first and set again only if the probe succeeds, so any failure
        // leaves the connection without session support.
        m_bHasSessionId = false;
        if (!m_bSessionIdChecked) {
            try {
                // The probe matches no rows on purpose: all it tests is whether the SESSIONID
                // column can be queried, so any result set at all means the column exists.
                ResultSet rs = CreateRecordset("SELECT SESSIONID FROM master_replica_queue WHERE SESSIONID IS NULL");
                if (rs != null) {
                    rs.close();

                    m_bHasSessionId = true;
                }
            } catch (Exception e) {
                // Failure to open the database is not treated as a missing column. From API 16 it
                // is rethrown as an SQLiteException that names this connection and carries the
                // driver's message. Before that, the original exception is rethrown.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        && (e instanceof SQLiteCantOpenDatabaseException)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        SQLiteCantOpenDatabaseException dbe = (SQLiteCantOpenDatabaseException) e;
                        String details = e.getMessage();
                        StringBuilder msg;
                        msg = new StringBuilder();
                        msg.append("Cannot open connection ");
                        msg.append(getName());
                        msg.append(": ");

                        if (!TextUtils.isEmpty((details))) {
                            msg.append(details);
                        } else {
                            msg.append(Utils.getThrowableMessage(e));
                        }
                        throw new SQLiteException(msg.toString(), dbe);
                    } else {
                        throw (SQLiteCantOpenDatabaseException) e;
                    }
                }

                // Any other error, such as an unknown column, just means queue rows get no session
                // tag.
                m_bHasSessionId = false;
            }

            // Set even after a failed probe, so the probe runs once per instance.
            m_bSessionIdChecked = true;
        }
        // Removes queue rows still tagged with a session id: writes that began queueing but were
        // never committed or rolled back before this setup.
        RollbackSessionIds();
    }

    // endregion

    // region IXoneConnectionBase_Overrides

    @Override
    public ResultSet CreateRecordset(Connection conn, CallParameter parameterCall, int nRows) {
        // This overload performs no query and always gives callers null.
        return null;
    }
    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }
    @Override
    public boolean acceptsEmptyQueries() {
        return false;
    }
    @ScriptAllowed
    public int getMaxRows() {
        return m_nMaxRows;
    }
    @Override
    public String EscapeString(String value) {
        // Without a DBMS description, values pass through unchanged.
        if (m_dbms == null) {
            return value;
        }
        return m_dbms.EscapeString(value);
    }
    @Override
    public Object ExecuteSqlString(Connection conn, String strSql, boolean bParse)
            throws Exception {
        // abstract from db connectivity
        // strSql MUST be escaped
        if (conn == null) {
            // A null connection means the cached read-write one. Boolean false is returned when it
            // cannot be opened, and true after a successful execute.
            conn = GetLocalConnection(false);
            if (conn == null) {
                return false;
            }
        }

        // Reuses this thread's statement if one is already held, so ExecuteParsedSql (called
        // below) works on the same statement.
        Statement stmt = m_stmt.get();

        if (stmt == null) {
            stmt = conn.createStatement();
            m_stmt.set(stmt);
        }

        // Replicated writes with parsing enabled are routed through ExecuteParsedSql so they get
        // queued. On a parse error the statement is closed and cleared before throwing, so the
        // next call on this thread does not inherit it.
        if (m_bIsReplicating && bParse) {
            final SqlParser parser = new SqlParser(m_strRowIdFieldName);
            if (-1 == parser.ParseSqlString(strSql)) { // Parse error!!
                stmt.close();
                m_stmt.set(null);

                StringBuilder strError = new StringBuilder("Cannot parse SQL sentence.");
                if (!TextUtils.isEmpty(strSql)) {
                    strError.append(" SQL: ").append(strSql);
                } else {
                    strError.append(" Empty SQL sentence.");
                }
                throw new ReplicationException(
                        ReplicationErrorCodes.RPLR_SYNTAX_ERROR, "SQL syntax error",
                        strError.toString());
            }

            return ExecuteParsedSql(conn, parser, true);
        }

        // In replica debug mode, writes that bypass the queue are logged for inspection.
        if (m_owner.isReplicaDebugMode()) {
            ReplicaDebug.LogNonReplicaRecord(_context, m_owner.getApplicationName(), strSql);
        }


        // After the statement runs, it is closed and removed from the thread, so the next call
        // creates a new one.
        stmt.execute(strSql);
        stmt.close();
        m_stmt.set(null);

        return true;
    }
    @Override
    public ResultSet CreateRecordset(Connection conn, String strSql)
            throws Exception {
        // Applies the configured m_nMaxRows as the row limit.
        return CreateRecordset(conn, strSql, m_nMaxRows);
    }
    @Override
    public ResultSet CreateRecordset(Connection conn, String strSql, int maxRows)
            throws Exception {
        if (conn == null) {
            // Queries default to the cached read-only connection. A null result from the driver
            // ends in an SQLException that quotes the SQL.
            conn = GetLocalConnection(true);
        }

        if (conn == null) {
            throw SQLException.createException("Cannot obtain connection while executing SQL sentence " + strSql);
        }

        // abstract from db connectivity

        if (isProfilerEnabled()) {
            // With profiling on, EXPLAIN QUERY PLAN runs first on the same connection, so each
            // profiled query costs two executions.
            runSqlProfiler(conn, strSql);
        }

        return conn.executeQuery(strSql);
    }
    @Override
    public String InsertTop(String strSql, int nMaxRows) {
        // SQLite needs no TOP clause here, so the SQL is returned as is; TopAllowed and
        // LimitAllowed below both report false.
        return strSql;
    }
    @Override
    public String ReplaceCustomOper(IFieldProperties fields, String strSql, String strOper) throws Exception {
        // Quick exit when the custom operator token does not appear at all.
        if (!strSql.contains(strOper)) {
            return strSql;
        }

        IXmlNode filterNode = null;
        IXmlNodeList oper;

        IXmlNode nodeNum = null;
        String strOperNum = null;

        IXmlNode nodeTxt = null;
        String strOperTxt = null;

        // The numeric template comes from the DBMS filter config: the first <oper> with this name
        // and type "N", or else the first with no type attribute. A node whose type lookup gives
        // null raises NullPointerException.
        if (m_dbms != null) {
            filterNode = m_dbms.getData().SelectSingleNode("filter");
            if (filterNode != null) {

                oper = filterNode.SelectNodes("oper", "name", strOper);
                for (int i = 0; i < oper.count(); i++) {
                    nodeNum = oper.get(i);
                    String strType = XmlUtils.GetNodeAttr(nodeNum, "type");
                    if (strType == null) {
                        throw new NullPointerException("Type node not declared");
                    }
                    if (strType.equals("N")) {
                        break; // found!
                    }
                    nodeNum = null;
                }

                if (nodeNum != null) {
                    strOperNum = XmlUtils.GetNodeAttr(nodeNum, "value");
                } else {
                    for (int i = 0; i < oper.count(); i++) {
                        nodeNum = oper.get(i);
                        if (!nodeNum.attrExists("type")) {
                            break;
                        }
                        nodeNum = null;
                    }

                    if (nodeNum != null) {
                        strOperNum = XmlUtils.GetNodeAttr(nodeNum, "value");
                    }
                }
            }
        }

        // The text template is the first <oper> with this name and type "T"; it stays null if none
        // exists.
        if (filterNode != null) {
            oper = filterNode.SelectNodes("oper", "name", strOper);

            for (int i = 0; i < oper.count(); i++) {
                nodeTxt = oper.get(i);
                String strType = XmlUtils.GetNodeAttr(nodeTxt, "type");
                if (strType == null) {
                    throw new NullPointerException("Type node not declared");
                }
                if (strType.equals("T")) {
                    break;
                }
                nodeTxt = null;
            }

            if (nodeTxt != null) {
                strOperTxt = XmlUtils.GetNodeAttr(nodeTxt, "value");
            }
        }

        // A built-in numeric template for ##BIT##: shift the linked field right by the bit index
        // and keep the lowest bit.
        if (StringUtils.IsEmptyString(strOperNum)) {
            if (strOper.equals("##BIT##")) {
                strOperNum = "((##BIT_FIELD## >>##BIT_INDEX##) & 1)";
            }
        }

        String strReturn = strSql;

        // Rewrites each "##BIT##(field, value)" in turn. Example: FLAGS3 linked to numeric FLAGS
        // with bit 3 turns "##BIT##(FLAGS3, 1)" into "((<qualified FLAGS> >>3) & 1) = 1" under the
        // default template.
        while (strReturn.contains(strOper)) {
            int iStartPos = strReturn.indexOf(strOper);
            // The occurrence ends at the first ")" after the token, so the argument list cannot
            // itself contain parentheses.
            int iEndPos = strReturn.indexOf(")", iStartPos + 1);
            String strParcial = strReturn.substring(iStartPos, iEndPos + 1);

            // Only ##BIT## is expanded; any other operator ends the loop and leaves the SQL as it
            // stands.
            if (strParcial.startsWith("##BIT##")) {
                if (strParcial.substring(0, strOper.length()).equals(strOper)) {
                    String strAux = strParcial.substring(strOper.length()).trim();

                    // ---------- Inicio Parsing valores
                    if ((strAux.charAt(0) != '(') || (strAux.charAt(strAux.length() - 1) != ')')) {
                        return strReturn;
                    }
                    strAux = strAux.substring(1, strAux.length() - 1);

                    int iPos = strAux.indexOf(",");
                    if (-1 == iPos) {
                        return strReturn;
                    }

                    String strFieldBit = strAux.substring(0, iPos).trim();
                    String strValue = strAux.substring(iPos + 1).trim();

                    if (StringUtils.IsEmptyString(strFieldBit) || StringUtils.IsEmptyString(strValue)) {
                        return strReturn;
                    }
                    // -------------- Fin Parsing valores
                    strAux = fields.FieldPropertyValue(strFieldBit, "linkedto");
                    if (StringUtils.IsEmptyString(strAux)) {
                        return strReturn;
                    }

                    String strType = fields.FieldPropertyValue(strAux, "type");
                    char cType = strType.charAt(0);
                    strAux = StringUtils.Replace((cType == 'T') ? strOperTxt : strOperNum, "##BIT_FIELD##", fields.QualifyField(strAux));

                    // The field's "bit" property is the bit index; it is inserted as text, and its
                    // integer value is used only for the filler.
                    strType = fields.FieldPropertyValue(strFieldBit, "bit");
                    if (StringUtils.IsEmptyString(strType)) {
                        return strReturn;
                    }

                    int iBit = NumberUtils.SafeToInt(strType);
                    strAux = StringUtils.Replace(strAux, "##BIT_INDEX##", strType);

                    // ##FILLER## becomes iBit + 1 spaces, so bit 3 gives four spaces.
                    if (strAux.contains("##FILLER##")) {
                        String strFill = "";
                        for (int i = 0; i < (iBit + 1); i++) {
                            strFill = strFill + " ";
                        }
                        strAux = StringUtils.Replace(strAux, "##FILLER##", strFill);
                    }

                    // Turns the extracted bit into a comparison against the caller's value.
                    strAux += " = " + strValue;

                    String strLeft;
                    String strRight;

                    // Splices the expansion in place of the whole "##BIT##(...)" span, and the
                    // loop then looks for the next occurrence.
                    strLeft = (iStartPos > 0) ? strReturn.substring(0, iStartPos) : "";
                    strRight = strReturn.substring(iEndPos + 1);

                    strReturn = strLeft + strAux + strRight;
                    continue;
                }
            }

            break;
        }

        return strReturn;
    }

    @Override
    public boolean TopAllowed() {
        return false;
    }
    @Override
    public boolean LimitAllowed() {
        return false;
    }
    @Override
    public void Terminate() {
        // Close errors are ignored, and the fields are nulled so that a later query reopens the
        // connections.
        if (m_localConnRo != null) {
            try {
                m_localConnRo.close();
            } catch (Exception e) {

            }
            m_localConnRo = null;
        }

        if (m_localConnRw != null) {
            try {
                m_localConnRw.close();
            } catch (Exception e) {

            }
            m_localConnRw = null;
        }
    }

    @Override
    public boolean IsOuterJoinSupported() {
        // Support is known only once the read-only connection exists; before the first query this
        // reports false.
        if (m_localConnRo != null) {
            return m_localConnRo.outerJoinsSupported();
        }

        return false;
    }

    @Override
    public String getDbmsTag() {
        return "sqlite";
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser parser, int nRows) throws Exception {
        // The parser is turned back into SQL and then takes the normal string path with the
        // caller's row limit.
        return CreateRecordset(conn, parser.RegenerateSql(), nRows);
    }

    @Override
    public ResultSet CreateRecordset(Connection conn, SqlParser parser) throws Exception {
        final String strParsedSql = parser.RegenerateSql();
        return CreateRecordset(conn, strParsedSql);
    }

    @Override
    public Object ExecuteParsedSql(Connection conn, SqlParser parser, boolean bInsertQueue)
            throws Exception {
        // Clearing the last-write results first keeps stale values from an earlier write from
        // being read if this one fails.
        m_strLastInsertedTable.set("");
        m_nLastInsertedId.set((long) -1);
        m_nLastRecordsAffected.set((long) -1);

        if (conn == null) {
            // Parsed writes default to the cached read-write connection.
            conn = GetNewConnection(false);
            if (conn == null) {
                return false;
            }
        }

        // Without queueing, the regenerated SQL runs directly with parsing off, so it does not
        // come back here.
        if (!bInsertQueue) {
            return ExecuteSqlString(conn, parser.RegenerateSql(), false);
        }

        // Type 1, the case whose inserted row id is read later, gets a freshly generated quoted
        // row id when none was supplied.
        if ((parser.GetSqlType() == 1) &&
                (StringUtils.IsEmptyString(parser.GetFieldValue(m_strRowIdFieldName)))) {
            GenerateRowId(parser);
        }

        Statement stmt = m_stmt.get();

        if (stmt == null) {
            stmt = conn.createStatement();
            m_stmt.set(stmt);
        }

        long sessionId = 0;

        // Without a SESSIONID column the id stays 0, which leaves queue rows untagged.
        if (m_bHasSessionId) {
            sessionId = GenerateSessionId();
        }

        // For types 2 and 3, the target rows are found first with the write's own WHERE clause,
        // and one queue row is added per row id. Each uses a copy of the parser narrowed to "WHERE
        // <rowid>='<id>'", so a WHERE that matches three rows queues three operations.
        if ((parser.GetSqlType() == 3) ||
                (parser.GetSqlType() == 2)) {
            int i;
            final SqlParser queueParser = new SqlParser(parser);
            final String strQueueSelect = String.format("SELECT %s FROM %s %s",
                    m_strRowIdFieldName,
                    parser.GetTableName(),
                    parser.GetWhereSentence());

            // This select runs before the write, so it sees the rows as they are before
            // modification.
            ResultSet rset = conn.executeQuery(strQueueSelect);
            List<String> arValues = new ArrayList<String>();
            while (rset.next()) {
                arValues.add(DataUtils.RsReadString(rset, m_strRowIdFieldName));
            }
            rset.close();

            if (arValues.size() > 0) {
                for (i = 0; i < arValues.size(); i++) {
                    final String strRowId = arValues.get(i);

                    final String strWhere = String.format(" WHERE %s='%s'",
                            m_strRowIdFieldName,
                            strRowId);
                    queueParser.SetWhereSentence(strWhere);
                    // On failure, the queue rows this session has already added are deleted, and
                    // the statement is closed and cleared before throwing.
                    if (!InsertOperInQueue(queueParser, strRowId, sessionId)) {
                        RollbackSessionId(sessionId);
                        stmt.close();
                        m_stmt.set(null);

                        throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR,
                                "Error insertando la operación en la cola.",
                                "No se ha podido insertar la operación en la cola.");
                    }
                }
            } else {
                // When no row matches, nothing is queued and the write still runs; the miss is
                // only logged in debug mode.
                if (m_owner.isReplicaDebugMode()) {
                    ReplicaDebug.LogError(_context, m_owner.getApplicationName(),
                            "-1011", "Not record found for resolve ROWID.");
                }
            }
        } else if (!InsertOperInQueue(parser, parser.GetRowId(), sessionId)) {
            // Here no queue row was added, so the statement is closed and cleared without a
            // session rollback.
            stmt.close();
            m_stmt.set(null);

            throw new ReplicationException(ReplicationErrorCodes.RPLR_DATA_ERROR,
                    "Error insertando la operación en la cola.",
                    "No se ha podido insertar la operación en la cola.");
        }

        // Si hemos podido insertar en la cola, realizar la operación de modificación
        parser.RegenerateSql();

        try {

            // ejecutar
            stmt.execute(parser);

            //***************************************************
            // this must be done before commiting sessionId !!!!!
            m_strLastInsertedTable.set(parser.GetTableName());
            // Type 1 records the new row id and row count; types 2 and 3 record only the count.
            // The table name was stored just above.
            switch (parser.GetSqlType()) {
                case 1: {
                    long lastId = conn.LastInsertedRowId();
                    m_nLastInsertedId.set(lastId);
                    m_nLastRecordsAffected.set(conn.LastRowsAffected());
                }
                break;
                case 2:
                case 3:
                    m_nLastRecordsAffected.set(conn.LastRowsAffected());
                    break;
            }
            //***************************************************

            CommitSessionId(sessionId);

        } catch (Exception e) {
            // Any failure in the write or the commit deletes this session's queue rows so the
            // queue holds no unapplied operations. The finally block closes and clears the
            // statement on every path.
            RollbackSessionId(sessionId);
            throw e;
        } finally {
            stmt.close();
            m_stmt.set(null);
        }

        return true;
    }
    @Override
    public long RetrieveNumericKey(
            String strTableName, String strFieldName,
            String strRowIdField, String strRowId)
            throws Exception {
        long lResult = -1;

        try {
            // Shortcut: if this thread's last parsed write went to the same table (ignoring case)
            // and produced a positive id, that id is returned without a query.
            if (strTableName.equalsIgnoreCase(m_strLastInsertedTable.get())) {
                if (m_nLastInsertedId.get() > 0) {
                    return m_nLastInsertedId.get();
                }
            }

            // strRowId is inserted without quotes, so it must already be a complete SQL literal.
            final String strSql = "SELECT " + strFieldName +
                    " FROM " + strTableName +
                    " WHERE " + strRowIdField + "=" + strRowId;


            ResultSet rset = CreateRecordset(strSql);

            // A null result set means the key cannot be read, so the just-saved row is deleted and
            // error -1999 is raised.
            if (rset == null) {
                // cleanup failed saved record

                final String strSqlDelete =
                        "DELETE FROM " + strTableName +
                                " WHERE " + strRowIdField + "=" + strRowId;

                ExecuteSqlString(strSqlDelete);

                String strError = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL",
                        "{0} failed. Cannot get Object ID.")
                        .replace("{0}", "RetrieveNumericKey");

                throw new XoneGenericException(-1999, strError);
            }

            if (rset.next()) {
                lResult = NumberUtils.SafeToLong(rset.getValue(strFieldName, 0));

                // A key of 0 counts as failure: the row is deleted and -19899 is raised, or -19887
                // when the delete returns null.
                if (lResult == 0) {
                    rset.close();
                    //  Error obteniendo el autonumérico, normalmente es debido a que
                    // el campo se haya definido con el atributo/propiedad de identity,
                    // o bien que no haya posibilidad de recojer en plena inserción el
                    // valor autogenerado.

                    // cleanup: se ha hecho la inserción pero no se puede obtener el
                    // código mediante ninguno de los métodos.

                    final String strSqlDelete = "DELETE FROM " + strTableName
                            + " WHERE " + strRowIdField
                            + "=" + strRowId;
                    Object oResult = ExecuteSqlString(strSqlDelete);

                    if (null == oResult) {
                        throw new XoneGenericException(-19887,
                                "Error getting autonumeric ID.");
                    }

                    String strError = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL_02",
                            "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.")
                            .replace("{0}", "RetrieveNumericKey")
                            .replace("{1}", strFieldName);

                    throw new XoneGenericException(-19899,
                            strError);
                }
            } else {
                // No matching row yields -1 rather than an exception.
                lResult = -1;
            }

            rset.close();
        } finally {
            // Runs on every exit, including the shortcut, so a cached id is served at most once
            // per write.
            m_nLastInsertedId.set((long) -1);
            m_nLastRecordsAffected.set((long) -1);
            m_strLastInsertedTable.set("");
        }

        return lResult;
    }
    @Override
    public String GenerateRowId(String strTableName) {
        // Builds "<dbId>-<mid>-1-" plus uppercase UUID hex, cut to m_nRowIdLength. Example: dbId
        // 2, mid 5, length 20 gives "2-5-1-" followed by 14 hex characters. More UUIDs are
        // appended while the id is too short, and the whole id is regenerated if it repeats the
        // previous one.
        String strReturn;
        synchronized (m_lockLastRowId) {
            do {
                StringBuilder strGen = new StringBuilder(String.format("%d-%d-1-", m_nDbId, m_nMid));

                String strUuid = UUID.randomUUID().toString().replaceAll("-", "");
                strGen.append(strUuid);

                while (strGen.length() < m_nRowIdLength) {
                    strUuid = UUID.randomUUID().toString().replace("-", "");
                    strGen.append(strUuid);
                }

                strReturn = strGen.toString();
                strReturn = strReturn.substring(0, m_nRowIdLength).toUpperCase();
            } while (strReturn.equals(m_strLastRowId));
            m_strLastRowId = strReturn;
        }

        return strReturn;
    }
    @Override
    public boolean retrievesAutonumericKeys() {
        return true;
    }
    @Override
    public Connection GetNewConnection(boolean readOnly) {
        return GetLocalConnection(readOnly);
    }

    @Override
    public boolean HasEscapeChars() {
        if (m_dbms == null) {
            return false;
        }

        return m_dbms.getHasEscapeChars();
    }
    @Override
    public long LastAffectedRecords(String strTableName) {

        // The per-thread count applies only when the table matches this thread's last parsed
        // write; otherwise the base class answers.
        if (strTableName.equalsIgnoreCase(m_strLastInsertedTable.get())) {
            return m_nLastRecordsAffected.get();
        }

        return super.LastAffectedRecords(strTableName);
    }
    @Override
    public String QuoteFieldName(String strFieldName) {
        // Each quote is added only when configured, so "[" and "]" give "[NAME]", and empty quotes
        // leave the name bare.
        String strResult = ((!StringUtils.IsEmptyString(m_strFieldQuoteOpen)) ? "" + m_strFieldQuoteOpen : "");
        strResult += strFieldName;
        if (!StringUtils.IsEmptyString(m_strFieldQuoteClose)) {
            strResult += m_strFieldQuoteClose;
        }

        return strResult;
    }
    @Override
    public boolean isUniqueRowID(String strTableName, String rowId) throws Exception {
        ResultSet rRset = null;

        try {
            // Single quotes in the row id are doubled for the SQL literal. The result is true when
            // no row already has that id.
            String strSql = "SELECT " + getRowIdFieldName()
                    + " FROM " + strTableName
                    + " WHERE " + getRowIdFieldName()
                    + "='" + (rowId == null ? null : rowId.replace("'", "''")) + "'";

            rRset = CreateRecordset(strSql);

            if (rRset == null) {
                String strError = m_messages.GetMessage("SYS_MSG_DATASRCFAIL",
                        "{0} failed. Cannot open data source.")
                        .replace("{0}", "CXoneDataCollection::IsUniqueRowId");
                throw new XoneGenericException(-1999, strError);
            }

            boolean bResult = rRset.next();

            rRset.close();

            return !bResult;
        } catch (Exception e) {
            // On failure, the result set is closed with its close errors ignored, and the original
            // exception is rethrown.
            if (rRset != null) {
                try {
                    rRset.close();
                } catch (com.pelvera.db.commons.SQLException f) {
                }
            }

            throw e;
        }
    }
    @Override
    public String PrepareSqlString(String strSql, boolean bHasFields, boolean bFilterOpers)
            throws Exception {
        strSql = super.PrepareSqlString(strSql, bHasFields, bFilterOpers);

        if (strSql.contains("##")) {
        }

        return strSql;
    }
    // endregion

    public void setMaxRows(int maxRows) {
        this.m_nMaxRows = maxRows;
    }

    // region Private methods

    private void ReadNodeParams(IXmlNode nodeConn) {// Propiedades extras

        // Only the datemask attribute is read from the node, and only when it is non-empty.
        String strParam = XmlUtils.GetNodeAttr(nodeConn, "datemask");
        if (!TextUtils.isEmpty(strParam)) {
            setDatemask(strParam);
        }
    }

    /**
     * Lazily opens and caches one connection per mode, both from the same connection string. A
     * null result is returned as is, and callers check for it.
     */
    private Connection GetLocalConnection(boolean readOnly) {
        if (readOnly) {
            if (m_localConnRo != null) {
                return m_localConnRo;
            }

            m_localConnRo = DriverManager.getConnection(m_strConnString);

            return m_localConnRo;
        }

        if (m_localConnRw != null) {
            return m_localConnRw;
        }

        m_localConnRw = DriverManager.getConnection(m_strConnString);

        return m_localConnRw;
    }

    /**
     * The operation id is the row id, a dash and UUID hex, cut to m_nOperIdLength and uppercased.
     * Example: row id "ABC" with length 10 gives "ABC-" plus 6 hex characters.
     */
    private boolean InsertOperInQueue(SqlParser parser, String strRowId, long sessionId)
            throws Exception {
        try {
            final StringBuilder strGen = new StringBuilder();
            String strUuid;

            strGen.append(strRowId).append('-');

            while (strGen.length() < m_nOperIdLength) {
                strUuid = UUID.randomUUID().toString().replace("-", "");
                strGen.append(strUuid);
            }

            if (strGen.length() > m_nOperIdLength) {
                strGen.delete(m_nOperIdLength, strGen.length());
            }

            final String strOperId = strGen.toString().toUpperCase(Locale.US);
            final String strTimestamp = StringUtils.GetCurrentDateString();

            final String strSqlParsed = parser.RegenerateSql();
            // An empty regenerated sentence cannot be queued, so this throws and quotes the source
            // SQL when there is one.
            if (TextUtils.isEmpty(strSqlParsed)) {
                StringBuilder msg = new StringBuilder("Error inserting operation in queue, regenerated SQL sentence is empty.");
                String strSourceSql = parser.GetSentence();
                if (!TextUtils.isEmpty(strSourceSql)) {
                    msg.append(" Source raw SQL is: ").append(strSourceSql);
                } else { msg.append(" Source raw SQL is empty."); }

                throw new NullPointerException(msg.toString());
            }
            // Quotes are doubled because the sentence is stored inside a SQL string literal.
            final String strEscapedSql = strSqlParsed.replace("'", "''");

            StringBuilder strQueueInsert = new StringBuilder();
            // Columns are row id, OPERID, TIMESTAMP, OPER (the sentence type), SESSIONID only when
            // a session is active, MID fixed at 99999, and the SQL text. The VALUES list follows
            // the same order.
            strQueueInsert.append("INSERT INTO master_replica_queue (").append(m_strRowIdFieldName)
                    .append(",").append("OPERID").append(",").append("TIMESTAMP")
                    .append(",").append("OPER");
            if (sessionId > 0) {
                strQueueInsert.append(",").append("SESSIONID");
            }

            strQueueInsert.append(",").append("MID").append(",").append(m_strSqlFieldName)
                    .append(") VALUES ('").append(strRowId).append("','").append(strOperId)
                    .append("','").append(strTimestamp).append("',").append(parser.GetSqlType());
            if (sessionId > 0) {
                strQueueInsert.append(",").append(sessionId);
            }
            strQueueInsert.append(",").append("99999").append(",'")
                    .append(strEscapedSql).append("')");

            if (m_owner.isReplicaDebugMode()) {
                ReplicaDebug.LogReplicaRecord(_context, m_owner.getApplicationName(), strQueueInsert.toString());
            }

            // Relies on the statement that ExecuteParsedSql set for this thread; calling this
            // without it raises NullPointerException.
            Statement stmt = m_stmt.get();

            if (stmt != null) {
                Object result = stmt.executeInsert(strQueueInsert.toString());
                // A Long result counts as success only when positive; any other result type counts
                // as success.
                if (result instanceof Long) {
                    result = ((Long) result).longValue() > 0;
                } else {
                    result = true;
                }
                return (boolean) result;

            }
            throw new NullPointerException("Error, cannot obtain statement from holder");
        } catch (Exception e) {
            // Errors are logged in debug mode and then rethrown for the caller to roll back.
            if (m_owner.isReplicaDebugMode()) {
                ReplicaDebug.LogError(_context, m_owner.getApplicationName(), e);
            }

            throw e;
        }
    }

    private void GenerateRowId(SqlParser parser) {
        // The generated id is wrapped in single quotes so the parser stores it as a SQL string
        // literal.
        final String strRowIdValue = String.format("'%s'", GenerateRowId(parser.GetTableName()));
        parser.SetFieldValue(m_strRowIdFieldName, strRowIdValue);
    }

    public void RollbackSessionIds() {
        // Session id 0 selects the branch that deletes every uncommitted tagged queue row.
        RollbackSessionId(0);
    }

    protected long GenerateSessionId() {
        if (!m_bHasSessionId) {
            return 0;
        }

        // Incremented before returning, so right after setNodeData the ids run 1, 2, 3 and so on.
        return m_nSessionIdCounter.incrementAndGet();
    }

    protected void RollbackSessionId(long sessionId) {
        // Without session support there is nothing to undo.
        if (!m_bHasSessionId) {
            return;
        }

        String sql;

        // A positive id deletes that session's rows; 0 deletes every row whose SESSIONID is
        // neither NULL nor 0.
        if (sessionId > 0) {
            sql = "DELETE FROM master_replica_queue WHERE SESSIONID=" + sessionId;
        } else {
            sql = "DELETE FROM master_replica_queue WHERE (SESSIONID IS NOT NULL) AND (SESSIONID<>0)";
        }

        try {
            // Rollback errors are swallowed so they do not hide the error that triggered the
            // rollback.
            ExecuteLocalSqlString(sql);
        } catch (Exception e) {
        }
    }

    protected void CommitSessionId(long sessionId) throws Exception {
        if (!m_bHasSessionId) {
            return;
        }

        // Setting SESSIONID to NULL makes the rows permanent, since no rollback delete matches
        // NULL. Errors here propagate, so ExecuteParsedSql rolls the session back.
        final String sql = "UPDATE master_replica_queue SET SESSIONID=NULL WHERE SESSIONID=" + sessionId;

        ExecuteLocalSqlString(sql);
    }

    private boolean isProfilerEnabled() {
        // Profiling runs only when an owner exists and has SQL profiler mode on.
        return m_owner != null
                && m_owner.isSqlProfilerMode();
    }

    private void runSqlProfiler(Connection conn, String sqlSentence) {
        // Empty sentences are skipped. Each plan row's "detail" column is logged, starting with
        // the row at position 0 before next() advances. Any error is logged and swallowed so that
        // profiling never fails the real query.
        if (TextUtils.isEmpty(sqlSentence)) {
            return;
        }

        final String TAG = "PerformanceTests";
        try {
            CustomLog.v(TAG, "Profiling SQL sentence " + sqlSentence);

            String profSql = "EXPLAIN QUERY PLAN " + sqlSentence;

            ResultSet rs = conn.executeQuery(profSql);

            try {
                rs.moveTo(0);
                do {
                    String strOutput = rs.getString("detail");

                    if (TextUtils.isEmpty(strOutput)) {
                        strOutput = "SQL profiler returned no results";
                    }

                    CustomLog.v(TAG, strOutput);
                } while (rs.next());
                CustomLog.v(TAG, "Profiling SQL sentence finished OK.");
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        } catch (Exception e) {
            CustomLog.v(TAG, "Profiling SQL sentence finished with an exception.");
            e.printStackTrace();
        }
    }

    // endregion
}
