/*
 * Holds the settings of a connection to a remote XML-RPC service, parsed once from a
 * semicolon-separated connection string. Each query or command goes to a new XMLRPCStatement,
 * which reads those settings back through the getters. Between beginTrans and the closing commit
 * or rollback, execute instead reuses one shared statement. A nesting counter makes sure nested
 * begin/commit pairs start and commit the remote transaction only at the outermost level. Direct
 * updates, row-id queries and crypto methods return fixed values.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;

import java.util.HashMap;

import xone.utils.NumberUtils;

public class XMLRPCConnection implements Connection {

	private String sUrlAddress = "";
	private int nTimeout = 60;
	/**
	 * Bitwise OR of the FLAG_DATA_* constants switched on by the connection string; each constant
	 * is a separate bit, so "Data Arrange=true;Data Column=true" gives 0x1 | 0x2 = 0x3.
	 */
	private int nFlags;

	public final static int FLAG_DATA_ARRANGE = 0x1;
	public final static int FLAG_DATA_COLUMN = 0x2;
	public final static int FLAG_DATA_ALWAYS_CONTENT = 0x4;
	public final static int FLAG_DATA_ONELEVEL = 0x8;
	public final static int FLAG_DATA_ROWARRAY = 0x10;

	/**
	 * True from beginTrans until rollback; while it is set, execute(SqlParser) sends work through
	 * rpcStatement instead of a new statement.
	 */
	private boolean bStartTrans;
	/**
	 * Depth of nested beginTrans calls; commit unwinds it one level at a time.
	 */
	private int nTransCounter;
	private XMLRPCStatement rpcStatement;
	private Context context;
	private String sMethodName;
	private boolean bAllowUnsafeCertificates;
	private int nDataInLevel;
	/**
	 * Stays -1 unless the connection string has a Data RowLevel entry.
	 */
	private int nDataRowInLevel = -1;
	/**
	 * Stays null unless a non-empty Data Level List value is given.
	 */
	private String[] sLevelList;
	
	public XMLRPCConnection(String strConnString, Context aContext, String sDomain, String sPwd)
	{
		context = aContext;
		// Entries without '=' are skipped. Keys are lower-cased and trimmed, but only Data Source
		// has its value trimmed. A repeated key overwrites a scalar setting, while a later false
		// never clears a flag bit already set.
		String sArray[] = strConnString.split(";");

		sLevelList=null;
		for (String str : sArray)
		{
			String arrProp[]=null;
			int nPos=str.indexOf('=');
			if (nPos != -1)
			{
				arrProp= new String[2];
				arrProp[0]=str.substring(0,nPos);
				arrProp[1]=str.substring(nPos + 1);
			}
			
			if(arrProp!=null)
			{				
				String sProp=arrProp[0].toLowerCase().trim();
				String sVal=arrProp[1];
				
				if(sProp.equals("data source"))
				{
					sUrlAddress = sVal.trim();
					if(sUrlAddress.endsWith("?"))
						sUrlAddress = sUrlAddress.substring(0,sUrlAddress.length() - 1);
				}
				else if(sProp.equals("timeout"))
				{
					nTimeout = NumberUtils.SafeToInt(sVal,60);
				}
				else if(sProp.equals("data arrange"))
				{
					// Boolean.parseBoolean is true only for "true", in any case; values are not
					// trimmed here, so " true" adds no bit.
					nFlags |= (Boolean.parseBoolean(sVal) ? FLAG_DATA_ARRANGE : 0x0); 
				}
				else if(sProp.equals("data column"))
				{
					nFlags |= (Boolean.parseBoolean(sVal) ? FLAG_DATA_COLUMN : 0x0); 
				}
				else if(sProp.equals("data contents"))
				{
					nFlags |= (Boolean.parseBoolean(sVal) ? FLAG_DATA_ALWAYS_CONTENT : 0x0); 
				}
				else if(sProp.equals("data level"))
				{
					// Integer.parseInt throws NumberFormatException on a non-numeric value, which
					// stops construction.
					nDataInLevel = Integer.parseInt(sVal);
				}
				else if(sProp.equals("data rowarray"))
				{
					nFlags |= (Boolean.parseBoolean(sVal) ? FLAG_DATA_ROWARRAY : 0x0);
				}
				else if(sProp.equals("data rowlevel"))
				{
					nDataRowInLevel  = Integer.parseInt(sVal);
				}
				else if(sProp.equals("data onelevel"))
				{
					nFlags |= (Boolean.parseBoolean(sVal) ? FLAG_DATA_ONELEVEL : 0x0);
				}
				else if(sProp.equals("data level list"))
				{
					if(!TextUtils.isEmpty(sVal))
						sLevelList = sVal.split(",");
				}
				else if(sProp.equals("methodname"))
				{
					sMethodName = sVal;
				}
				else if(sProp.equals("allowunsafecertificates"))
				{
					bAllowUnsafeCertificates = Boolean.parseBoolean(sVal);
				}							
			}
		}
	}
	@Override
	public void close() {}

	@Override
	public int executeOperation(int nAction, String sTable,
			ContentValues cv, String sFilter) {
		return 0;
	}

	@Override
	public Statement createStatement() {
		return new XMLRPCStatement(this);
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		XMLRPCStatement stmt = new XMLRPCStatement(this);
		return stmt.executeQuery(sql, 1000);
	}

	@Override
	public int executeUpdate(String sql) {
		return 0;
	}

	@Override
	public int executeUpdate(SqlParser sqlParser) {
		return 0;
	}

	@Override
	public Object execute(String sql) throws Exception {
		SqlParser sqlParser = new SqlParser("ROWID");
		sqlParser.ParseSqlString(sql);
		// Goes through execute(SqlParser) so that statements inside a transaction still use the
		// shared statement.
		return execute(sqlParser);
	}

	@Override
	public ResultSet executeQuery(SqlParser sqlParser) throws Exception {
		Statement stmt = new XMLRPCStatement(this);
		return stmt.executeQuery(sqlParser);
	}

	@Override
	public Object execute(SqlParser sqlParser) throws Exception {
		if (bStartTrans) {
			if (rpcStatement == null)
				rpcStatement = new XMLRPCStatement(this);
			return rpcStatement.execute(sqlParser);
		} else {
			Statement stmt = new XMLRPCStatement(this);
			return stmt.execute(sqlParser);
		}
	}

	@Override
	public void beginTrans() {
		bStartTrans = true;
		if (rpcStatement == null)
			rpcStatement = new XMLRPCStatement(this);
		// Only the outermost beginTrans starts the remote transaction; a second nested call just
		// raises the counter to 2.
		if (nTransCounter == 0)
			rpcStatement.beginTrans();
		nTransCounter++;
	}

	@Override
	public void rollback() {
		if (rpcStatement != null)
			rpcStatement.rollback();
		// Clears every nesting level at once, unlike commit, which removes one.
		nTransCounter = 0;
		bStartTrans = false;
	}

	@Override
	public Object commit() throws Exception {
		nTransCounter--;
		// With the counter at 2, the first commit leaves 1 and returns null; the second reaches 0
		// and returns the shared statement's commit result.
		if (nTransCounter <= 0 && rpcStatement != null)
			return rpcStatement.commit();
		else
			return null;
	}

	@Override
	public long LastInsertedRowId() {
		return -1;
	}

	@Override
	public long LastRowsAffected() {
		return -1;
	}

	@Override
	public boolean isClosed() {
		return true;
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
		return false;
	}

	@Override
	public String getDBMS() {
		return "Online";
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
	public void setCryptoData(HashMap<String, Object> mValues) {}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return null;
	}

	@Override
	public String getTokenFromAuth(String passPhrase, String sPassword) {
		return null;
	}
	@Override
	public Object execute(CallParameter aCallParameter, int aTimeout)
			throws Exception {
		Object obj = aCallParameter.getParameter();
		// Only IXoneObject parameters are sent; any other parameter type returns null without
		// contacting the service.
		if(obj instanceof IXoneObject)
		{
			XMLRPCStatement stmt = new XMLRPCStatement(this);
			return stmt.executeQuery((IXoneObject)obj,aTimeout);
		}
		return null;
	}

	public int getTimeout() { return nTimeout; }

	public String getUrlAddress() { return sUrlAddress;	}
	
	public int getFlags() {	return nFlags; }
	
	public String getMethodName() { return sMethodName; }
	
	public Context getContext() { return context; }
	
	public boolean isAllowingUnsafeCertificates() { return bAllowUnsafeCertificates; }
	
	public String[] getLevelList() { return sLevelList; }
	
	public int getDataRowInLevel() { return nDataRowInLevel; }
	public int getDataInLevel() { return nDataInLevel; }
}
