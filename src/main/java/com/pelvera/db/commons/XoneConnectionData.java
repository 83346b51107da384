package com.pelvera.db.commons;

import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneAttributes;
import com.pelvera.xml.XmlUtils;

import java.util.Hashtable;

import xone.utils.ObjectDeveloper;

/**
 * One data connection of an application, as its <connection> node declares it. The subclasses
 * (xone.runtime.core.XoneDbConnectionData for the local SQLite file,
 * CXoneReflectionConnectionData for connectors loaded by name) open the connections and run the
 * sentences; this class holds what they share: the connection string, the owner application,
 * the replica settings (row id field, lengths, database and machine ids) and the entry points
 * that run a sentence on a connection of their own.
 */
public abstract class XoneConnectionData {
    protected IXoneApp m_owner;
    protected IXmlNode m_xmlNodeData;
    protected IMessageHolder m_messages;

    protected String m_strConnString;
    protected String m_strPrefix = "gen";
    protected String m_strDatemask;

    protected boolean m_bIsReplicating;
    protected String m_strRowIdFieldName = "ROWID";
    /** Column of master_replica_queue that keeps the queued sentence. */
    protected String m_strSqlFieldName = "SQL";
    protected int m_nDbId;
    protected int m_nMid;
    protected int m_nRowIdLength = 35;
    protected int m_nOperIdLength = 50;

    protected String m_strFieldQuoteOpen = "";
    protected String m_strFieldQuoteClose = "";

    private final Hashtable<String, Object> m_lstExtended = new Hashtable<String, Object>();

    public XoneConnectionData(String strConnString, IXoneApp owner) {
        m_strConnString = strConnString;
        m_owner = owner;
        if (owner != null) {
            m_messages = owner.getMessageHolder();
        }
    }

    // region abstract

    public abstract Connection GetNewConnection(boolean bReadOnly) throws Exception;

    public abstract ResultSet CreateRecordset(Connection conn, String strSql) throws Exception;

    public abstract ResultSet CreateRecordset(Connection conn, String strSql, int nMaxRows) throws Exception;

    public abstract ResultSet CreateRecordset(Connection conn, SqlParser parser) throws Exception;

    public abstract ResultSet CreateRecordset(Connection conn, SqlParser parser, int nMaxRows) throws Exception;

    public abstract ResultSet CreateRecordset(Connection conn, CallParameter parameterCall, int nRows) throws Exception;

    /** bParse: the sentence may be parsed and queued for replication. */
    public abstract Object ExecuteSqlString(Connection conn, String strSql, boolean bParse) throws Exception;

    public abstract Object ExecuteParsedSql(Connection conn, SqlParser parser, boolean bInsertQueue) throws Exception;

    public abstract long RetrieveNumericKey(String strTableName, String strFieldName, String strRowIdField, String strRowId) throws Exception;

    public abstract String GenerateRowId(String strTableName);

    public abstract boolean isUniqueRowID(String strTableName, String strRowId) throws Exception;

    public abstract boolean retrievesAutonumericKeys();

    public abstract String EscapeString(String strValue);

    public abstract boolean HasEscapeChars();

    public abstract String QuoteFieldName(String strFieldName);

    public abstract String InsertTop(String strSql, int nMaxRows);

    public abstract boolean TopAllowed();

    public abstract boolean LimitAllowed();

    public abstract boolean IsOuterJoinSupported();

    public abstract boolean acceptsParsedSentences();

    public abstract boolean acceptsEmptyQueries();

    public abstract String getDbmsTag();

    public abstract void Terminate();

    // endregion

    /** Reads rows on a connection of this data connection's own. */
    public ResultSet CreateRecordset(String strSql) throws Exception {
        return CreateRecordset((Connection) null, strSql);
    }

    /** Runs a sentence, queued for replication when the connection replicates. */
    public Object ExecuteSqlString(String strSql) throws Exception {
        return ExecuteSqlString(null, strSql, true);
    }

    /** Runs a sentence on the local data only: it is never queued for replication. */
    public Object ExecuteLocalSqlString(String strSql) throws Exception {
        return ExecuteSqlString(null, strSql, false);
    }

    /** No count is known here: -1. */
    public long LastAffectedRecords(String strTableName) {
        return -1;
    }

    /** The sentence as the data source takes it; a connector changes it by overriding. */
    public String PrepareSqlString(String strSql, boolean bHasFields, boolean bFilterOpers) throws Exception {
        return strSql;
    }

    /** No custom operator is known here: the sentence stays as it is. */
    public String ReplaceCustomOper(IFieldProperties fields, String strSql, String strOper) throws Exception {
        return strSql;
    }

    public String DevelopObjectValue(Object value, boolean bDeleteQuotes) {
        return new ObjectDeveloper().DevelopObjectValue(value, getDatemask(), bDeleteQuotes);
    }

    public void beginTrans() throws Exception {
        Connection conn = GetNewConnection(false);
        if (conn != null) {
            conn.beginTrans();
        }
    }

    public Object commit() throws Exception {
        Connection conn = GetNewConnection(false);
        if (conn == null) {
            return null;
        }
        return conn.commit();
    }

    public void rollBack() throws Exception {
        Connection conn = GetNewConnection(false);
        if (conn != null) {
            conn.rollback();
        }
    }

    public int cancelProcesses(int nMonitor) {
        return 0;
    }

    public String getTokenFromAuth(String strUser, String strPassword) throws Exception {
        return "";
    }

    public IXmlNode getNodeData() {
        return m_xmlNodeData;
    }

    /**
     * Keeps the <connection> node. Its attributes other than connstring become the extended
     * list (a connector by name gets them as ";name=value" after its connection string).
     */
    public void setNodeData(IXmlNode node) {
        m_xmlNodeData = node;
        m_lstExtended.clear();
        if (node == null) {
            return;
        }
        IXoneAttributes attrs = node.getAttributes();
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getLength(); i++) {
            String strName = attrs.getQName(i);
            String strValue = attrs.getValue(i);
            if (TextUtils.isEmpty(strName) || strValue == null || "connstring".equalsIgnoreCase(strName)) {
                continue;
            }
            m_lstExtended.put(strName, strValue);
        }
    }

    public Hashtable<String, Object> getExtendedList() {
        return m_lstExtended;
    }

    /** The "name" attribute of the <connection> node. */
    public String getName() {
        String strName = XmlUtils.GetNodeAttr(m_xmlNodeData, "name");
        return strName == null ? "" : strName;
    }

    public String getRowIdFieldName() {
        return m_strRowIdFieldName;
    }

    public String getDatemask() {
        return m_strDatemask;
    }

    public void setDatemask(String strDatemask) {
        m_strDatemask = strDatemask;
    }

    /**
     * The replica settings the application reads from its licence: whether writes are queued in
     * master_replica_queue, and the database and machine ids that prefix new row ids.
     */
    public void setReplicaData(boolean bIsReplicating, int nDbId, int nMid) {
        m_bIsReplicating = bIsReplicating;
        m_nDbId = nDbId;
        m_nMid = nMid;
    }
}
