/*
 * Wraps an SQLite database opened through DatabaseFilesHelper and hands out RplFilesStatement
 * objects that run queries on it. The database is opened lazily in createStatement. While it is
 * null, executeUpdate, executeOperation and the transaction methods do nothing or return 0, so
 * createStatement has to run first. close releases the database and resets the field to null, and
 * the next createStatement reopens it. Result sets and statements call close when they finish, so
 * a query's database handle lives only until its result set is closed.
 */
package com.pelvera.db.impl.replicafiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;

import java.util.HashMap;

/**
 * Objeto encargado de gestionar la conexión a una Base de datos SQLite.
 *
 */
public class RplFilesConnection implements Connection {

	private Context context;
	private String sAppName;
	/**
	 * Null until createStatement opens it and again after close; isClosed treats null as closed.
	 */
	private SQLiteDatabase database;
	
	public RplFilesConnection(String pathDB, Context context, String sAppName, String stringConnectionKey) {

		this.context = context;
		this.sAppName = sAppName;
	}

	@Override
	public boolean acceptsEmptyQueries() {
		return false;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public int cancelProcesses(int oper) {
		return 0;
	}

	@Override
	public boolean cryptoSupported() {
		return false;
	}

	@Override
	public Statement createStatement() {

		// Reopens both when nothing was opened yet and when a previous handle was closed, so a
		// statement created after close still gets a writable database.
		if (database == null) {
			database = new DatabaseFilesHelper(getContext()).getWritableDatabase();
		} else {
			if (!database.isOpen()) {
				database = new DatabaseFilesHelper(getContext()).getWritableDatabase();
			}
		}

		return new RplFilesStatement(this);
	}
	
	@Override
	public boolean isClosed() {
		if (database == null) {
			return true;
		} else {
			return !database.isOpen();
		}
	}

	@Override
	public Object execute(CallParameter cp, int returnParam) {
		return null;
	}

	@Override
	public Object execute(String query) {
		try {

			// Runs through DatabaseFilesHelper's static execute with the context, not through the
			// held database; the finally block then closes the held database whether or not the
			// call throws, so afterwards isClosed reports true.
			DatabaseFilesHelper.execute(getContext(), query);

		} finally {
			close();
		}

		return true;
	}

	@Override
	public ResultSet executeQuery(String query) throws Exception {

		// Does not open the database itself; it relies on a prior createStatement, and 100 is only
		// passed on as maxRecords.
		Statement stmt = new RplFilesStatement(this);
		return stmt.executeQuery(query, 100);

	}

	@Override
	public int executeUpdate(String query) throws Exception {
		try {
			// Returns 1 for any statement that runs without error, whatever number of rows it
			// touched, and 0 when no database is open.
			if (database != null)
				database.execSQL(query);
			else
				return 0;
			return 1;
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public int executeOperation(int operation, String table, ContentValues values, String whereClause) throws Exception {
		try {
			if (database == null)
				return 0;

			// Operation codes are 1 insert, 2 delete, 3 update, and any other code returns 0.
			// Insert returns the new row id narrowed to int, while delete and update return the
			// affected row count. whereClause is used as written, with no bind arguments.
			switch (operation) {
			case 1:
				return (int) database.insertOrThrow(table, null, values);
			case 2:
				return database.delete(table, whereClause, null);
			case 3:
				return database.update(table, values, whereClause, null);
			default:
				break;
			}

			return 0;

		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public String getDBMS() {
		return null;
	}

	@Override
	public Object execute(SqlParser sqlParser) {
		
		// The parser variants regenerate SQL and delegate to the string versions, so they share
		// the closing and null-database behaviour of those methods.
		final String stmtSQL = sqlParser.RegenerateSql();
		return execute(stmtSQL);
	}

	@Override
	public ResultSet executeQuery(SqlParser sqlParser) throws Exception {
		
		final String stmtSQL = sqlParser.RegenerateSql();
		return executeQuery(stmtSQL);
	}

	@Override
	public int executeUpdate(SqlParser sqlParser) throws Exception {
		
		final String stmtSQL = sqlParser.RegenerateSql();
		return executeUpdate(stmtSQL);
	}

	@Override
	public String getTokenFromAuth(String user, String password) {
		return null;
	}

	@Override
	public HashMap<String, Object> getCryptoData() {
		return null;
	}
	
	@Override
	public void setCryptoData(HashMap<String, Object> values) {
		
	}
	
	@Override
	public void beginTrans() {
		if (database != null) {
			database.beginTransaction();
		}
	}

	@Override
	public void rollback() {
		if (database != null) {
			// Ending without setTransactionSuccessful makes SQLite discard the changes made in the
			// transaction.
			database.endTransaction();
		}
	}
	
	@Override
	public Object commit() {

		try {
			if (database != null) {
				// Marking success and then ending in finally commits the transaction. If marking
				// throws, the transaction is still ended, which rolls it back.
				database.setTransactionSuccessful();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (database != null) {
				database.endTransaction();
			}
		}
		return null;
	}
	
	@Override
	public void close() {
		
		Utils.closeSQLiteDatabaseSafely(database);	//Se cierra la base de datos.
		// Clearing the field makes isClosed report true and lets createStatement open a new
		// handle.
		database = null;
	}
	
	public Context getContext() {
		return context;
	}
	
	public String getAppName() {
		return sAppName;
	}
	
	@Override
	public long LastInsertedRowId(){
		// Row ids and affected-row counts are not tracked here, so both getters return -1.
		return -1;
	}
	
	@Override
	public long LastRowsAffected(){
		return -1;
	}

	@Override
	public boolean outerJoinsSupported(){
		return false;
	}
	
	public SQLiteDatabase getDatabase() {
		return database;
	}
}
