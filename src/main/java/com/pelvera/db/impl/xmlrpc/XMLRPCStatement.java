/*
 * Runs SQL statements and queries as XML-RPC calls, where the method name is the table name, or
 * the connection's method name for object queries. For execute, field names of the form "##n##"
 * give each value's position in the parameter array. For queries, the values in the WHERE clause
 * become the parameters, in the order they appear. After beginTrans, execute queues rows per
 * table, and commit packs them all into one call and then clears them. Each call goes through
 * getRpcData, which runs the request on a worker thread, stores the reply in rpcResult and wraps
 * it in an XMLRPCResultSet.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.IXoneObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import xone.utils.Base64;

public class XMLRPCStatement implements Statement
{
	/**
	 * Shared connection that supplies the URL, timeout, flags and method name; close() closes it
	 * for every user.
	 */
	private XMLRPCConnection xmlRpcConnection;
	/**
	 * Reply of the last RPC call; set to null on failure and by cleanAllData.
	 */
	private Object rpcResult;
	/**
	 * Error text from the last call's worker thread, or null if it reported none.
	 */
	private String sLastErrorMessage;
	
	/**
	 * True once the worker thread of the last call finished within the timeout.
	 */
	private boolean bEndRequest;
	/**
	 * While true, execute only queues rows and commit sends them.
	 */
	private boolean bStartTransaction;
	
	//** Transaction */
	private ArrayList<String> tableIndex;
	/**
	 * Rows queued per table, each one a positional parameter array built by createObjectLevel;
	 * tableIndex keeps the order in which tables were first seen.
	 */
	private Hashtable<String, Vector<Object[]>> tableData;
	
	public XMLRPCStatement(XMLRPCConnection connection)
	{
		xmlRpcConnection = connection;
	}
	
	public void close()
	{
		if (xmlRpcConnection == null)
			return;
		
		xmlRpcConnection.close();
	}
	
	public XMLRPCConnection getConnection()
	{
		return xmlRpcConnection;
	}
	
	@Override
	public Object execute(String sql) throws Exception {
		// "ROWID" is handed to the parser before the parsed form is passed to execute(SqlParser).
		SqlParser sqlParser = new SqlParser("ROWID");
		sqlParser.ParseSqlString(sql);
		return execute(sqlParser);
	}
	
	/**
	 * Reads the number after the leading "##" up to the next "##", or to the end if there is none.
	 * For example "##3##" gives 3, "##12" gives 12, and "NAME" gives -1 because "ME" fails to
	 * parse.
	 */
	private int getIndexFromMacro(String sName) {
		int iIndex = sName.indexOf("##", 2);
		if (iIndex < 0)
			iIndex = sName.length();
		try {
			return Integer.parseInt(sName.substring(2, iIndex));
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Counts the parsed fields whose names carry a valid index; callers use this as the starting
	 * size of the parameter array.
	 */
	private int getIndexFieldsCount(SqlParser sqlParser)
	{
		int iResult = 0;
		for (Enumeration<String> eKeys = sqlParser.GetFields().keys(); eKeys.hasMoreElements();)
			if (getIndexFromMacro(eKeys.nextElement()) >= 0)
				iResult ++;
		return iResult;
	}
	
	/**
	 * Builds one positional row the same way execute does, but queues it under its table for
	 * commit instead of sending it.
	 */
	private void createObjectLevel(SqlParser sqlParser)
	{
		String tableName = sqlParser.GetTableName();
		int iFieldsCount = getIndexFieldsCount(sqlParser);

		// Statements with no indexed fields queue nothing.
		if (iFieldsCount == 0) {
			//** Fallar el update/delete...**//
			return;
		}
		
		Vector<Object> vRow = new Vector<Object>();
		vRow.setSize(iFieldsCount);
		
		// Slots get "" by default; slots added later by setSize stay null.
		for (int i=0;i<iFieldsCount;i++)
			vRow.set(i, "");
		
		for (Enumeration<String> eKeys = sqlParser.GetFields().keys(); eKeys.hasMoreElements();) {
			String sProp = eKeys.nextElement();
			int iIndex = getIndexFromMacro(sProp);
			if (iIndex >= 0) {
				String sValue = sqlParser.GetFields().get(sProp);
				// Unquotes the value: "NULL" becomes "", and one leading and one trailing quote
				// are removed, so "'abc'" becomes "abc".
				if (TextUtils.equals("NULL", sValue))
					sValue = "";
				
				if (sValue.startsWith("'"))
					sValue = sValue.substring(1);
				if (sValue.endsWith("'"))
					sValue = sValue.substring(0, sValue.length() -1);
				
				// Indexes may exceed the count. With fields ##0## and ##5##, the count is 2, so
				// the row grows to 6 and slots 2 to 4 stay null.
				if (iIndex >= iFieldsCount) {
					iFieldsCount = iIndex + 1;
					vRow.setSize(iFieldsCount);
				}
				
				// Type 1 fields are sent as Base64-decoded bytes. If decoding fails, the row is
				// not queued and the error is thrown.
				if (sqlParser.GetFieldType(sProp) == 1)
					try {
						vRow.set(iIndex, Base64.decode(sValue));
					} catch (IOException e) {
						throw new IllegalArgumentException(e);
					}
				else
					vRow.set(iIndex, sValue);
			}
		}
		
		Object[] rpcParams = new Object[iFieldsCount];
		vRow.copyInto(rpcParams);
		
		if (tableIndex == null)
			tableIndex = new ArrayList<String>();
		if (tableData == null)
			tableData = new Hashtable<String, Vector<Object[]>>();
		
		if (!tableData.containsKey(tableName))
			tableData.put(tableName, new Vector<Object[]>());
		if (!tableIndex.contains(tableName))
			tableIndex.add(tableName);
		// Queues this row after any earlier rows queued for the same table.
		tableData.get(tableName).add(rpcParams);
	}
	
	@Override
	public Object execute(SqlParser sqlParser) throws Exception {		
		//Executar llamada a metodo RPC...
		if (sqlParser == null)
			return null;
		
		// Inside a transaction nothing is sent; true only signals that the row was queued.
		if (bStartTransaction) {
			createObjectLevel(sqlParser);
			return true;
		}
		
		// Statements with no "##n##" fields return null without any call.
		int iFieldsCount = getIndexFieldsCount(sqlParser);
		if (iFieldsCount == 0) {
			//** Fallar el update/delete...**//
			return null;
		}
		
		Vector<Object> vRow = new Vector<Object>();
		vRow.setSize(iFieldsCount);
		
		for (int i=0;i<iFieldsCount;i++)
			vRow.set(i, "");
		
		String tableName = sqlParser.GetTableName();
		for (Enumeration<String> eKeys = sqlParser.GetFields().keys(); eKeys.hasMoreElements();) {
			String sProp = eKeys.nextElement();
			int iIndex = getIndexFromMacro(sProp);
			if (iIndex >= 0) {
				String sValue = sqlParser.GetFields().get(sProp);
				if (TextUtils.equals("NULL", sValue))
					sValue = "";
				
				if (sValue.startsWith("'"))
					sValue = sValue.substring(1);
				if (sValue.endsWith("'"))
					sValue = sValue.substring(0, sValue.length() -1);
				
				if (iIndex >= iFieldsCount) {
					iFieldsCount = iIndex + 1;
					vRow.setSize(iFieldsCount);
				}
				
				// Type 1 values are sent as the bytes decoded from Base64; a decoding error
				// propagates to the caller.
				if (sqlParser.GetFieldType(sProp) == 1)
					vRow.set(iIndex, Base64.decode(sValue));
				else
					vRow.set(iIndex, sValue);
			}
		}
		
		Object[] rpcParams = new Object[iFieldsCount];
		vRow.copyInto(rpcParams);
		
		// The table name is used as the RPC method name, and the reply is wrapped with flags 0.
		getRpcData(xmlRpcConnection.getUrlAddress(), tableName, rpcParams);
		return new XMLRPCResultSet(this, rpcResult, 0, 0);
	}
	
	/**
	 * Turns the WHERE values into positional parameters. For "(ID=5) AND (NAME='x y')", the
	 * parameters are "5" then "x y": '=' saves the column name, and a closing ')' or a space
	 * outside quotes ends the value. Quote characters toggle the in-string state and are dropped.
	 * AND and OR are skipped. Column names only go into the encoded string, after any table prefix
	 * and '<' or '>' are stripped.
	 */
	public ResultSet executeQuery(SqlParser sqlParser) throws Exception {
		StringBuilder strBuff = new StringBuilder();
		String sWhereSentence = sqlParser.GetWhereSentence();
		
		StringBuffer sbPiece = new StringBuffer();
		
		Vector<String> vParamValues = new Vector<String>();
		if (!TextUtils.isEmpty(sWhereSentence)) {
			char cChar;
			boolean bOnString = false;
			int i = 0;
			String sLastToken = "";
			while (i < sWhereSentence.length()) {
				cChar = sWhereSentence.charAt(i++);
				switch(cChar) {
					case '\'' : 
						bOnString = !bOnString;
						break;
					case '(':
					case ')':
						if (bOnString)
							sbPiece.append(cChar);
						else if (!"".equals(sLastToken)) {
							String strPiece = sbPiece.toString();
							sbPiece = new StringBuffer();
							if (!"".equals(sLastToken)) {
								if (sLastToken.indexOf('.') != -1)
									sLastToken = sLastToken.substring(sLastToken.indexOf('.') + 1);
								sLastToken = sLastToken.replace('>', ' ').replace('<', ' ');
						        if (strBuff.length() > 0)
						        	strBuff.append("&");
								strBuff.append(URLEncoder.encode(sLastToken.trim()));
								strBuff.append("=");
								strBuff.append(URLEncoder.encode(strPiece));
								vParamValues.add(strPiece);
							}
							sLastToken = "";
						}
						break;
					case ' ':
						if (bOnString) {
							sbPiece.append(cChar);
							break;
						}
						// A space after AND or OR discards the keyword; any other piece is treated
						// as a finished value for the pending column.
						if (!"AND".equalsIgnoreCase(sbPiece.toString()) && !"OR".equalsIgnoreCase(sbPiece.toString())) {
							String strPiece = sbPiece.toString();
							sbPiece = new StringBuffer();
							if (!"".equals(sLastToken)) {
								//Procesar fragmento...
								if (sLastToken.indexOf('.') != -1)
									sLastToken = sLastToken.substring(sLastToken.indexOf('.') + 1);
								sLastToken = sLastToken.replace('>', ' ').replace('<', ' ');
						        if (strBuff.length() > 0)
						        	strBuff.append("&");
								strBuff.append(URLEncoder.encode(sLastToken.trim()));
								strBuff.append("=");
								strBuff.append(URLEncoder.encode(strPiece));
								vParamValues.add(strPiece);
							}
						} else
							sbPiece = new StringBuffer();
						sLastToken = "";
						break;						
					case '=':
						if (bOnString)
							sbPiece.append(cChar);
						else {
							sLastToken = sbPiece.toString();
							sbPiece = new StringBuffer();
						}							
						break;
					default:
						sbPiece.append(cChar);
						break;
				}
			}
		}		
		// Only the values are sent, in the order they appeared.
		Object[] rpcParams = new Object[vParamValues.size()];
		vParamValues.copyInto(rpcParams);

		getRpcData(getConnection().getUrlAddress(), sqlParser.GetTableName(), rpcParams);
		// Unlike execute, the connection's flags are passed to the result set.
		return new XMLRPCResultSet(this, rpcResult, getConnection().getFlags(), 0);
	}
	
	/**
	 * Returns "" when there is no connection, since the resource lookup needs its context.
	 */
	private String getLocalizedMessage(int iResId) {
		return (xmlRpcConnection != null ? xmlRpcConnection.getContext().getString(iResId) : "");
	}
	
	/**
	 * Makes the call blocking with a time limit. The worker thread writes the reply to aCall[0] or
	 * the error text to aCall[1], then releases the latch. This thread polls every 100 ms for
	 * timeout×10 cycles, so a timeout of 30 allows 300 cycles, about 30 s; with no connection it
	 * allows 600 cycles. On a timeout the worker keeps running, but later writes only reach the
	 * local aCall. Any failure clears rpcResult and is rethrown.
	 */
	private void getRpcData(final String sUrl, final String sMethodName, final Object[] rpcParams) throws Exception {
	    int iCycleWait = (xmlRpcConnection != null ? xmlRpcConnection.getTimeout() * 10 : 60 * 10);
		sLastErrorMessage = null;
		bEndRequest = false;
		final Object[] aCall = new Object[2];
		final CountDownLatch latch = new CountDownLatch(1);
		
		try {
		    Runnable runnable = new Runnable() 
		    {
		        @Override
		        public void run() 
		        {
		        	URI uriServer = URI.create(sUrl);
		        	XMLRPCClient xmlRpcClient = new XMLRPCClient(uriServer, xmlRpcConnection.isAllowingUnsafeCertificates());
		        	try {
			        	aCall[0] = xmlRpcClient.callEx(sMethodName, rpcParams);
			        } catch (XMLRPCException e) { 
				    	e.printStackTrace();
				    	aCall[1] = Utils.getThrowableMessage(e);
				    } finally {
				    	latch.countDown();
				    }
		        }
		    };
		    Thread thread = new Thread(runnable);
		    thread.start();
	
		    //** Esperar a que finalize el hilo, hasta el timeout de la conexion...
			for (int i = 0 ;latch.getCount() > 0 && i < iCycleWait; i++) {
				Thread.sleep(100);
				Thread.yield();
			}
			// Results are copied only if the latch reached zero, so a late reply is never used.
			bEndRequest = latch.getCount() == 0;
			if (bEndRequest) {
				rpcResult = aCall[0];
				sLastErrorMessage = (String) aCall[1];
			}
			
			// The worker's error is checked before the timeout, so a reported failure wins over
			// the generic timeout message.
			if (!TextUtils.isEmpty(sLastErrorMessage))
				throw new XMLRPCException(sLastErrorMessage); //** Re-lanzar la excepción, de modo síncrono...
			if (!bEndRequest)
				throw new XMLRPCException(getLocalizedMessage(R.string.xmlrpc_timeout));
		} catch (Exception ex) {
			rpcResult = null;
			throw ex;
		}
	}
	
	@Override
	public ResultSet executeQuery(String sql, int iFlags) throws Exception {
		StringBuilder strBuff = new StringBuilder();
		
		SqlParser sqlParser = new SqlParser("ROWID");
		sqlParser.ParseSqlString(sql);
		String tableName = sqlParser.getTableFrom().getTableName();
		String sWhereSentence = sqlParser.GetWhereSentence();
		
		StringBuffer sbPiece = new StringBuffer();
		
		Vector<String> vParamValues = new Vector<String>();
		if (!TextUtils.isEmpty(sWhereSentence)) {
			char cChar;
			boolean bOnString = false;
			int i = 0;
			String sLastToken = "";
			while (i < sWhereSentence.length()) {
				cChar = sWhereSentence.charAt(i++);
				switch(cChar) {
					case '\'' : 
						bOnString = !bOnString;
						break;
					case '(':
					case ')':
						if (bOnString)
							sbPiece.append(cChar);
						else if (!"".equals(sLastToken)) {
							String strPiece = sbPiece.toString();
							sbPiece = new StringBuffer();
							if (!"".equals(sLastToken)) {
								if (sLastToken.indexOf('.') != -1)
									sLastToken = sLastToken.substring(sLastToken.indexOf('.') + 1);
								sLastToken = sLastToken.replace('>', ' ').replace('<', ' ');
						        if (strBuff.length() > 0)
						        	strBuff.append("&");
								strBuff.append(URLEncoder.encode(sLastToken.trim()));
								strBuff.append("=");
								strBuff.append(URLEncoder.encode(strPiece));
								vParamValues.add(strPiece);
							}
							sLastToken = "";
						}
						break;
					case ' ':
						if (bOnString) {
							sbPiece.append(cChar);
							break;
						}
						if (!"AND".equalsIgnoreCase(sbPiece.toString()) && !"OR".equalsIgnoreCase(sbPiece.toString())) {
							String strPiece = sbPiece.toString();
							sbPiece = new StringBuffer();
							if (!"".equals(sLastToken)) {
								//Procesar fragmento...
								if (sLastToken.indexOf('.') != -1)
									sLastToken = sLastToken.substring(sLastToken.indexOf('.') + 1);
								sLastToken = sLastToken.replace('>', ' ').replace('<', ' ');
						        if (strBuff.length() > 0)
						        	strBuff.append("&");
								strBuff.append(URLEncoder.encode(sLastToken.trim()));
								strBuff.append("=");
								strBuff.append(URLEncoder.encode(strPiece));
								vParamValues.add(strPiece);
							}
						} else
							sbPiece = new StringBuffer();
						sLastToken = "";
						break;						
					case '=':
						if (bOnString)
							sbPiece.append(cChar);
						else {
							sLastToken = sbPiece.toString();
							sbPiece = new StringBuffer();
						}							
						break;
					default:
						sbPiece.append(cChar);
						break;
				}
			}
		}
		Object[] rpcParams = new Object[vParamValues.size()];
		vParamValues.copyInto(rpcParams);
		
		getRpcData(getConnection().getUrlAddress(), tableName, rpcParams);
		// The iFlags argument is not used; the connection's flags go to the result set.
		return new XMLRPCResultSet(this, rpcResult, xmlRpcConnection.getFlags(), 0);
	}
	  
	/**
	 * Begins a transaction 
	 */
	public void beginTrans() {
		// Discards any rows queued earlier before queuing starts.
		cleanAllData();
		bStartTransaction = true;
	}

	/**
	 * Rollback transaction
	 */
	public void rollback() {
		// Queued rows are dropped and execute resumes sending calls directly.
		cleanAllData();
		bStartTransaction = false;
	}
	
	/**
	 * Commits current transaction 
	 * @throws Exception 
	 */
	public Object commit() throws Exception {
		// Queuing stops even if there is nothing to send, in which case null is returned.
		bStartTransaction = false;
		if (tableData == null)
			return null;

		//Pillar todas las variables de todas las matrices y volcarlas a un RPC
		//Pillamos datos para primera columna..
		Object[] rpcParams = new Object[tableData.get(tableIndex.get(0)).get(0).length + tableIndex.size() - 1];
		int iPointer = 0;
		for (int j=0; j < tableIndex.size(); j++) { //k-matrices..
			if (j == 0) {
				Object[] rpcLevel = tableData.get(tableIndex.get(j)).get(0);
				int jLength = rpcLevel.length;
				for (int i=0;i < jLength;i++, iPointer ++)
					rpcParams[iPointer] = rpcLevel[i];
			} else {
				Vector<Object[]> vTemp = tableData.get(tableIndex.get(j));
				Object[] rpcSet = new Object[vTemp.size()];
				vTemp.copyInto(rpcSet);
				rpcParams[iPointer ++] = rpcSet;
			}			
		}
		// The first table queued supplies the method name.
		getRpcData(xmlRpcConnection.getUrlAddress(), tableIndex.get(0), rpcParams);
		XMLRPCResultSet xmlRpcResultSet = new XMLRPCResultSet(this, rpcResult, xmlRpcConnection.getFlags(), 0);
		// The result set holds the reply object, so clearing rpcResult and the queues here does
		// not empty it.
		cleanAllData();
		return xmlRpcResultSet;
	}

	/**
	 * Sets the queues to null rather than leaving them empty, so commit sees no pending data and
	 * createObjectLevel recreates them.
	 */
	private void cleanAllData() {
		try	{
			if (tableIndex != null) {
				tableIndex.clear();
				tableIndex = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try	{
			if (tableData != null) {
				tableData.clear();
				tableData = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		rpcResult = null;
	}

	@Override
	public void setRecordListener(RecordListener recordListener) {
	}

	@Override
	public Object executeInsert(String sql) throws Exception {
		// Inserts follow the same path as execute, so inside a transaction they are queued too.
		return execute(sql);
	}

	/**
	 * Sends the whole object as a single struct argument, serialized by property, to the
	 * connection's configured method; a null object returns null without a call.
	 */
	public ResultSet executeQuery(IXoneObject dbObject, int iFlags)
			throws Exception {
		if (dbObject == null)
			return null;
		HashMap<String, Object> repObject = XmlRPCSerializer.getValuesFromDataObject(dbObject);

		Object[] rpcParams = new Object[]{ repObject };
		getRpcData(xmlRpcConnection.getUrlAddress(), xmlRpcConnection.getMethodName(), rpcParams);

		return new XMLRPCResultSet(this, rpcResult, xmlRpcConnection.getFlags(), 0);
	}
	
	@Override
	public int cancelProcess(int timeout) {
		// No cancellation is done; 0 is returned.
		return 0;
	}

	@Override
	public int executeUpdate(String sSQL) {
		// No call is made; 0 is returned.
		return 0;
	}
}
