package com.pelvera.db.soa;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Pair;

import com.cgsoft.db.impl.sqlite.SqliteResultSet;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import xone.utils.NumberUtils;

/**
 * Data connector over a SOA broker, made by name from a <connection class=...> of the mappings.
 * Connection string keys: data source (the broker's URL), namespace (of the SOAP call),
 * remotemapped and remotedest (where the broker runs it), sessionid, timeout (s, 60) and
 * certificate (a file under the app's certificates/ folder to pin). A query is sent as the SOAP
 * call ExecuteQuery with its text as "sql"; the reply's result holds one element per row with
 * one child per column. Inserts, updates and deletes go the same way, their text as "sql".
 */
public class SOAConnection implements Connection, Statement {

	private static final String QUERY_METHOD = "ExecuteQuery";

	private final Context context;
	private String sEndPointUrl = "";
	private String sNamespace = "";
	private String sRemoteMapped;
	private String sRemoteDest;
	private String sSessionId;
	private String sCertificate;
	private int nTimeout = 60;
	private boolean bClosed;

	public SOAConnection(String sConnString, Context context, String sAppName, String sAppPath) {
		this.context = context;
		for (String sItem : sConnString.split(";")) {
			int nPos = sItem.indexOf('=');
			if (nPos == -1)
				continue;
			String sProp = sItem.substring(0, nPos).toLowerCase().trim();
			String sVal = sItem.substring(nPos + 1).trim();
			if (sProp.equals("data source"))
				sEndPointUrl = sVal;
			else if (sProp.equals("namespace"))
				sNamespace = sVal;
			else if (sProp.equals("remotemapped"))
				sRemoteMapped = sVal;
			else if (sProp.equals("remotedest"))
				sRemoteDest = sVal;
			else if (sProp.equals("sessionid"))
				sSessionId = sVal;
			else if (sProp.equals("timeout"))
				nTimeout = NumberUtils.SafeToInt(sVal, 60);
			else if (sProp.equals("certificate"))
				sCertificate = sVal;
		}
	}

	public String getSessionId() {
		return sSessionId;
	}

	public String getRemoteMapped() {
		return sRemoteMapped;
	}

	public String getRemoteDest() {
		return sRemoteDest;
	}

	/**
	 * Sends a statement to the broker as the SOAP call ExecuteQuery with its text as "sql" and
	 * returns the reply's result (null when the reply has none); a broker error is thrown.
	 */
	private Object call(String sSql) throws Exception {
		List<Pair<String, Object>> lstBody = new ArrayList<>();
		lstBody.add(new Pair<String, Object>("sql", sSql));
		BrokerThread thread = new BrokerThread(this, context, null, sEndPointUrl, sNamespace, sNamespace + QUERY_METHOD,
				QUERY_METHOD, lstBody, !TextUtils.isEmpty(sCertificate), "POST", null, sCertificate);
		thread.start();
		for (int i = 0; !thread.isFinished() && i < nTimeout * 10; i++)
			Thread.sleep(100);
		if (!thread.isFinished()) {
			thread.interrupt();
			throw SQLException.createException("SOA broker did not answer in " + nTimeout + " s");
		}
		Exception e = thread.clearLastException();
		if (e != null)
			throw SQLException.createException(e);
		return thread.getBuffer();
	}

	@Override
	public ResultSet executeQuery(String sSql, int nParam) throws Exception {
		Object result = call(sSql);
		if (result == null)
			throw SQLException.createException("SOA broker gave no result");
		return toResultSet(result);
	}

	/** The rows of a reply's result: a SoapObject of row elements, each with its column elements. */
	private static ResultSet toResultSet(Object result) {
		if (!(result instanceof SoapObject) || ((SoapObject) result).getPropertyCount() == 0)
			return new SqliteResultSet(new MatrixCursor(new String[0]));
		SoapObject rows = (SoapObject) result;
		SoapObject first = (SoapObject) rows.getProperty(0);
		String[] columns = new String[first.getPropertyCount()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = first.getPropertyName(i);
		MatrixCursor cursor = new MatrixCursor(columns);
		for (int r = 0; r < rows.getPropertyCount(); r++) {
			SoapObject row = (SoapObject) rows.getProperty(r);
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (int i = 0; i < columns.length; i++) {
				Object value = row.getProperty(i);
				builder.add(value == null ? null : value.toString());
			}
		}
		return new SqliteResultSet(cursor);
	}

	private static Exception unsupported() {
		return new UnsupportedOperationException("The SOA connector runs SQL text only");
	}

	@Override
	public ResultSet executeQuery(String sSql) throws Exception {
		return executeQuery(sSql, 0);
	}

	@Override
	public ResultSet executeQuery(SqlParser sqlParser) throws Exception {
		return executeQuery(sqlParser.RegenerateSql(), 0);
	}

	@Override
	public Statement createStatement() {
		return this;
	}

	@Override
	public void close() {
		bClosed = true;
	}

	@Override
	public boolean isClosed() {
		return bClosed;
	}

	@Override
	public int executeOperation(int nOperation, String sTable, ContentValues values, String sWhere) throws Exception {
		throw unsupported();
	}

	@Override
	public int executeUpdate(String sSql) throws Exception {
		return NumberUtils.SafeToInt(call(sSql), 0);
	}

	@Override
	public int executeUpdate(SqlParser sqlParser) throws Exception {
		return executeUpdate(sqlParser.RegenerateSql());
	}

	@Override
	public Object executeInsert(String sSql) throws Exception {
		return call(sSql);
	}

	@Override
	public Object execute(String sSql) throws Exception {
		return call(sSql);
	}

	@Override
	public Object execute(SqlParser sqlParser) throws Exception {
		return call(sqlParser.RegenerateSql());
	}

	@Override
	public Object execute(CallParameter callParameter, int nParam) throws Exception {
		throw unsupported();
	}

	@Override
	public void beginTrans() {
	}

	@Override
	public void rollback() {
	}

	@Override
	public Object commit() {
		return null;
	}

	@Override
	public long LastInsertedRowId() {
		return 0;
	}

	@Override
	public long LastRowsAffected() {
		return 0;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	@Override
	public String getDBMS() {
		return "SOA";
	}

	@Override
	public int cancelProcesses(int nCode) {
		return 0;
	}

	@Override
	public int cancelProcess(int nCode) {
		return 0;
	}

	@Override
	public void setRecordListener(RecordListener listener) {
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
	public String getTokenFromAuth(String sUser, String sPassword) throws Exception {
		throw unsupported();
	}
}
