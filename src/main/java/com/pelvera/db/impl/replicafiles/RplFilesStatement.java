/*
 * Runs SQL against an RplFilesConnection. Plain statements go to the connection's execute. Queries
 * are parsed, given a rebuilt WHERE, and run as raw queries that return an RplFilesResultSet bound
 * to this statement. A failure in executeQuery closes the connection before rethrowing. close also
 * closes the connection and drops the reference, so the statement cannot run anything afterwards.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;

public class RplFilesStatement implements Statement {

	private RplFilesConnection rplFilesConnection;

	public RplFilesStatement(RplFilesConnection rplFilesConnection) {
		this.rplFilesConnection = rplFilesConnection;
	}

	@Override
	public void close() {

		if (rplFilesConnection != null) {
			rplFilesConnection.close();
			// Dropping the reference makes a second close a no-op.
			rplFilesConnection = null;
		}
	}

	@Override
	public int cancelProcess(int process) {
		return 0; // Not implemented
	}

	@Override
	public void setRecordListener(RecordListener listener) {

	}

	@Override
	public Object execute(String sql) throws SQLException {
		try {
			return rplFilesConnection.execute(sql);
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public ResultSet executeQuery(String sql, int maxRecords) throws SQLException {

		try {
			SqlParser parser = new SqlParser("ROWID");
			parser.Clear();
			parser.ParseSqlString(sql);

			// For master_replica_files, the filter becomes APPNAME = 'name' AND (original where),
			// which keeps only rows of this connection's application. Other tables keep just
			// (original where), or no filter when there was none.
			String where = SqlParser.getWhereOnlyFields(parser.GetWhereSentence());
			String sTableName = parser.getTableFrom().getTableName();
			StringBuilder whereClause = new StringBuilder();

			if (sTableName.compareTo("master_replica_files") == 0) {
				// Se escapan las comillas simples del nombre de la aplicación
				String appName = rplFilesConnection.getAppName();
				// Quotes are doubled so the name cannot end the literal, for example a'b becomes
				// 'a''b'. A null name is appended as the text null.
				whereClause.append("APPNAME = '").append(appName != null ? appName.replace("'", "''") : null).append('\'');

				if (!TextUtils.isEmpty(where)) {
					whereClause.append(" AND ");
				}
			}

			if (!TextUtils.isEmpty(where)) {
				whereClause.append('(').append(where).append(')');
			}

			parser.SetWhereSentence(whereClause);

			try {
				sql = parser.RegenerateSql();

				// Needs the connection's database to be open already, as createStatement does.
				Cursor cursor = rplFilesConnection.getDatabase().rawQuery(sql, null);
				return new RplFilesResultSet(cursor, this);

			} catch (Exception ex) {

				// The rethrown exception is caught again by the outer catch, where the isClosed
				// check skips a second close and createException returns the same instance.
				if (rplFilesConnection != null) {
					if (!rplFilesConnection.isClosed()) {
						rplFilesConnection.close();
					}
				}

				throw SQLException.createException(ex);
			}
		} catch (Exception ex) {
			if (rplFilesConnection != null && !rplFilesConnection.isClosed()) {
				rplFilesConnection.close();
			}
			throw SQLException.createException(ex);
		}
	}

	@Override
	public int executeUpdate(String query) throws SQLException {

		// Returns 1 without running the query.
		return 1;
	}

	@Override
	public Object executeInsert(String sql) throws SQLException {
		// Inserts go through execute, so they share its close-after-run behaviour.
		return execute(sql);
	}

	@Override
	public Object execute(SqlParser sqlParser) throws SQLException {

		// A null parser returns null without touching the connection.
		if (sqlParser == null)
			return null;

		final String sqlSentence = sqlParser.RegenerateSql();
		return execute(sqlSentence);

	}
}
