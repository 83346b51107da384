/*
 * Reads rows from an Android Cursor produced by RplFilesStatement.executeQuery. Callers advance
 * with next or moveTo, which record in the EOF flag whether the cursor ran past the rows, and then
 * read columns by name or position. Cursor failures in the getters and in next are rethrown as
 * SQLException. Positional getters take 1-based column numbers and shift them to the cursor's
 * 0-based indexes. close releases the cursor and closes the owning statement, which closes the
 * connection's database.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.Cursor;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class RplFilesResultSet implements ResultSet {

	private Cursor cursor;
	private RplFilesStatement statement;
	/**
	 * False until next or moveTo runs, so a fresh result set reports no EOF even when the cursor
	 * holds no rows.
	 */
	private boolean bEndOfFile;

	public RplFilesResultSet(Cursor cursor, RplFilesStatement stmt) throws SQLException {

		// Rejecting a null cursor here lets every getter dereference it without its own check.
		if (cursor == null)
			throw SQLException.createException("RplFilesResultSet(): cursor == null");

		this.cursor = cursor;
		this.statement = stmt;
	}

	@Override
	public boolean EOF() {
		return bEndOfFile;
	}

	@Override
	public void close() {
		
		Utils.closeCursorSafely(cursor);
		
		// Closing the statement cascades to RplFilesConnection.close, so the database closes
		// together with the result set.
		if (statement != null)
			statement.close();

		cursor = null;
		statement = null;

	}

	@Override
	public byte[] getBytes(String column) throws SQLException {
		try {
			return cursor.getBlob(cursor.getColumnIndex(column));
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public int getColumnCount() throws SQLException {
		try {
			return cursor.getColumnNames().length;
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		try {
			// Unlike getString(int), this index is passed unchanged, so here columns are 0-based.
			return cursor.getColumnName(column);
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public Date getDate(String columnName) throws SQLException {

		Date date = null;

		try {

			String dateString = cursor.getString(cursor.getColumnIndex(columnName));
			// Null or empty text gives null without parsing.
			if (StringUtils.IsEmptyString(dateString))
				return date;

			int year = 0;
			int month = 0;
			int day = 0;
			int hours = 0;
			int minutes = 0;

			// Fields are cut at fixed positions: year 0-4, month 5-7, day 8-10, hours 11-13,
			// minutes 14-16. Seconds are never read, and any other length leaves every field at
			// zero.
			switch (dateString.length()) {
			case 10:
				// Se espera yyyy-mm-dd
				year = NumberUtils.SafeToInt(dateString.substring(0, 4));
				month = NumberUtils.SafeToInt(dateString.substring(5, 7));
				day = NumberUtils.SafeToInt(dateString.substring(8, 10));
				break;
			case 19:
				// Se espera yyyy-mm-dd hh:mm:ss
				year = NumberUtils.SafeToInt(dateString.substring(0, 4));
				month = NumberUtils.SafeToInt(dateString.substring(5, 7));
				day = NumberUtils.SafeToInt(dateString.substring(8, 10));
				hours = NumberUtils.SafeToInt(dateString.substring(11, 13));
				minutes = NumberUtils.SafeToInt(dateString.substring(14, 16));
				break;
			}

			// Date espera el año desde 1900 y el mes desde 0
			date = new Date(year - 1900, month - 1, day, hours, minutes);

		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
		return date;
	}

	@Override
	public int getInt(String column) throws SQLException {
		try {
			return cursor.getInt(cursor.getColumnIndex(column));
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public String getString(int column) throws SQLException {
		try {
			// Column 3 reads cursor index 2. Zero and negative numbers pass through unchanged, so
			// 0 and 1 both read the first column.
			return cursor.getString(column > 0 ? column - 1 : column);
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public String getString(String column) throws SQLException {
		try {
			return cursor.getString(cursor.getColumnIndex(column));
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
	}

	@Override
	public Object getValue(String column, int type) throws SQLException {
		Object value = null;
		try {
			final int columnIndex = cursor.getColumnIndex(column);
			// An unknown column name and an SQL NULL both give null instead of throwing. A type
			// code other than 0, 1 or 2 also returns null.
			if (columnIndex < 0) {
				return null;
			}	
			if(cursor.isNull(columnIndex)) {
				return null;
			}
			switch (type) {
			case 0: // entero
				value = cursor.getLong(columnIndex);
				break;
			case 1: // cadena
				value = cursor.getString(columnIndex);
				break;
			case 2: // decimal
				value = cursor.getDouble(columnIndex);
				break;
			default:
				break;
			}

		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
		return value;
	}

	@Override
	public Object getValue(int column, int type) throws SQLException {
		Object value = null;
		try {
			// Same 1-based shift as getString(int), but there is no check here for a negative
			// index, so it reaches the cursor as is.
			int columnIndex = column > 0 ? column - 1 : column;
			
			if (cursor.isNull(columnIndex)) {
				return null;
			}
					
			switch (type) {
			case 0: // entero
				value = cursor.getLong(columnIndex);
				break;
			case 1: // cadena
				value = cursor.getString(columnIndex);
				break;
			case 2: // decimal
				value = cursor.getDouble(columnIndex);
				break;
			default:
				break;
			}

		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
		return value;
	}

	@Override
	public boolean next() throws SQLException {
		try {
			// Stores the inverse of the move result, so EOF stays true once the cursor passes the
			// last row.
			bEndOfFile = !cursor.moveToNext();
		} catch (Exception ex) {
			throw SQLException.createException(ex);
		}
		return !bEndOfFile;
	}

	@Override
	public boolean moveTo(int position) {
		// The assignment inside the expression sets the EOF flag and returns whether the move
		// succeeded, so a position outside the rows sets EOF.
		return !(bEndOfFile = !cursor.moveToPosition(position));
	}
}
