/*
 * Keeps a small SQLite database, files.db, with two tables: a queue of files (with status, block
 * progress and license) and a per-app log of the last command, its error and the last good sync
 * time. A single helper instance, made on first use from the application context, backs every
 * static method. Each method opens the database, does one query or change and hands the database
 * to Utils.closeSQLiteDatabaseSafely in a finally block. All static methods are synchronized on
 * the class, so calls from different threads run one at a time. Schema changes go through
 * onCreate, the fall-through steps of onUpgrade, and onDowngrade.
 */
package com.pelvera.replicator.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.data.DatabaseData;
import com.pelvera.replicator.data.DatabaseTable;
import com.pelvera.replicator.data.FileData;
import com.pelvera.replicator.data.FileDataList;
import com.pelvera.replicator.data.ReplicaType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatabaseFilesHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseFilesHelper";
	/**
	 * Shared instance behind every static method; it is created lazily by getInstance and is never
	 * reset.
	 */
	private static DatabaseFilesHelper instance = null;
	/**
	 * Raising this needs a matching case in onUpgrade. Its switch stops at case 6, so going to 8
	 * needs a "case 7" step, or databases at 7 get no changes.
	 */
	private static final int DB_VERSION = 7;	
	private static final String FILES_DATABASE = "files.db";	
	
	private static final String SQL_TYPE_DATE = "DATE";
	private static final String SQL_TYPE_INTEGER = "INTEGER";
	private static final String SQL_TYPE_TEXT = "TEXT";
	
	public final static String MASTER_REPLICA_FILES_TABLE_NAME = "master_replica_files";
	public final static String MASTER_REPLICA_CMDLOG_TABLE_NAME = "master_replica_cmdlog";
	
	public static final String ID_COLUMN = "ID";
	public static final String FILENAME_COLUMN = "FILENAME";
	public static final String MID_COLUMN = "MID";
	public static final String STATUS_COLUMN = "STATUS";
	public static final String BLOCK_COLUMN = "BLOCK";
	public static final String TMPFILE_COLUMN = "TMPFILE";
	public static final String TIMESTAMP_COLUMN = "TIMESTAMP";
	public static final String BLOCKS_COLUMN = "BLOCKS";
	public static final String MAXRETRY_COLUMN = "MAXRETRY";
	public static final String BLOCKSIZE_COLUMN = "BLOCKSIZE";
	public static final String MIDF_COLUMN = "MIDF";
	public static final String FILENAMEF_COLUMN = "FILENAMEF";
	public static final String DELAY_COLUMN = "DELAY";
	public static final String IDSERVER_COLUMN = "IDSERVER";
	public static final String HASH_COLUMN = "HASH";
	public static final String COMPRESS_COLUMN = "COMPRESS";
	public static final String CPX_COLUMN = "CPX";
	public static final String REPLICATYPE_COLUMN = "REPLICATYPE";
	public static final String LICENSE_COLUMN = "LICENSE";
	public static final String APPNAME_COLUMN = "APPNAME";
	public static final String HASERROR_COLUMN = "HASERROR";
	public static final String LASTCMD_COLUMN = "LASTCMD";
	public static final String LASTERROR_COLUMN = "LASTERROR";
	public static final String CMDTIME_COLUMN = "CMDTIME";
	public static final String LASTSYNCOKTIME_COLUMN = "LASTSYNCOKTIME";
	
	/**
	 * Files queue. FILENAME holds an absolute path, and rows are found by that path (plus
	 * REPLICATYPE and LICENSE in addFileToQueue). ID is filled in by SQLite.
	 */
	private static final String MASTER_REPLICA_FILES_TABLE_CREATE = 
	"CREATE TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + "("
	+ ID_COLUMN + " " + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL,"
	+ FILENAME_COLUMN +  " " + SQL_TYPE_TEXT + "," 
	+ MID_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ STATUS_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ BLOCK_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ TMPFILE_COLUMN +  " " + SQL_TYPE_TEXT + "," 
	+ TIMESTAMP_COLUMN +  " " + SQL_TYPE_TEXT + "," 
	+ BLOCKS_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ MAXRETRY_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ BLOCKSIZE_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ MIDF_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ FILENAMEF_COLUMN +  " " + SQL_TYPE_TEXT + "," 
	+ DELAY_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ IDSERVER_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ HASH_COLUMN +  " " + SQL_TYPE_TEXT + "," 
	+ COMPRESS_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ CPX_COLUMN +  " " + SQL_TYPE_TEXT + "," 
	+ REPLICATYPE_COLUMN +  " " + SQL_TYPE_INTEGER + "," 
	+ LICENSE_COLUMN +  " " + SQL_TYPE_TEXT + "," 
    + APPNAME_COLUMN +  " " + SQL_TYPE_TEXT + ""
	+ ")";
	
	/**
	 * Column order of MASTER_REPLICA_FILES_SQL_SELECT follows this list. Any code that reads its
	 * cursor by column index depends on this order.
	 */
	private static final String MASTER_REPLICA_FILES_SQL_FIELDS = ID_COLUMN + "," 
		+ FILENAME_COLUMN + "," 
		+ MID_COLUMN + "," 
		+ STATUS_COLUMN + "," 
		+ BLOCK_COLUMN + "," 
		+ TMPFILE_COLUMN + "," 
		+ TIMESTAMP_COLUMN + "," 
		+ BLOCKS_COLUMN + "," 
		+ MAXRETRY_COLUMN + "," 
		+ BLOCKSIZE_COLUMN + "," 
		+ MIDF_COLUMN + "," 
		+ FILENAMEF_COLUMN + "," 
		+ DELAY_COLUMN + "," 
		+ IDSERVER_COLUMN + "," 
		+ HASH_COLUMN + "," 
		+ COMPRESS_COLUMN + "," 
		+ CPX_COLUMN + "," 
		+ REPLICATYPE_COLUMN + "," 
		+ LICENSE_COLUMN + "," 
	    + APPNAME_COLUMN + "";
	
	private static final String MASTER_REPLICA_FILES_SQL_SELECT = 
	"SELECT " + MASTER_REPLICA_FILES_SQL_FIELDS
	+ " FROM " 
	+ MASTER_REPLICA_FILES_TABLE_NAME;
	
	/**
	 * Builds the name IX_MASTER_REPLICA_FILES_LICENSE. IF NOT EXISTS lets onUpgrade run it again
	 * on a database that already has the index.
	 */
	private final static String MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE = "CREATE INDEX IF NOT EXISTS " 
		+ "IX_" + MASTER_REPLICA_FILES_TABLE_NAME.toUpperCase(Locale.US) + "_" + LICENSE_COLUMN 
		+ " ON " + MASTER_REPLICA_FILES_TABLE_NAME + "(" + LICENSE_COLUMN + ")";
	
	private final static String MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE = "CREATE INDEX IF NOT EXISTS " 
		+ "IX_" + MASTER_REPLICA_CMDLOG_TABLE_NAME.toUpperCase(Locale.US) + "_" + APPNAME_COLUMN 
		+ " ON " + MASTER_REPLICA_CMDLOG_TABLE_NAME + "(" + APPNAME_COLUMN + ")";
	
	/**
	 * Command log, one row per APPNAME as kept by updateMasterReplicaCmdLog. CMDTIME and
	 * LASTSYNCOKTIME hold text in the "yyyy-MM-dd HH:mm:ss" pattern.
	 */
	private static final String MASTER_REPLICA_CMDLOG_TABLE_CREATE = 	
	"CREATE TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME + "("
	+ ID_COLUMN + " " + SQL_TYPE_INTEGER + " PRIMARY KEY AUTOINCREMENT NOT NULL,"
	+ HASERROR_COLUMN +  " " + SQL_TYPE_INTEGER + " NOT NULL," 
	+ LASTCMD_COLUMN +  " " + SQL_TYPE_TEXT + " NOT NULL," 
	+ LASTERROR_COLUMN +  " " + SQL_TYPE_TEXT + "," 
	+ CMDTIME_COLUMN +  " " + SQL_TYPE_DATE + " NOT NULL," 
	+ LASTSYNCOKTIME_COLUMN +  " " + SQL_TYPE_DATE + "," 
	+ APPNAME_COLUMN +  " " + SQL_TYPE_TEXT + ""	 	
	+ ")";
	
	/**
	 * SQLite accepts ADD without the COLUMN keyword. This runs only from the version 5 step of
	 * onUpgrade.
	 */
	private static final String MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME = "ALTER TABLE " + MASTER_REPLICA_CMDLOG_TABLE_NAME + " ADD " + APPNAME_COLUMN +  " " + SQL_TYPE_TEXT;	
	
	/*
	 * Common
	 */
	private synchronized static DatabaseFilesHelper getInstance(Context context){
		// Synchronized with the other static methods on the class lock, so two threads can't both
		// see null and build two helpers.
		if (instance == null)
			instance = new DatabaseFilesHelper(context);
		
		return instance;
	}
	
	public DatabaseFilesHelper(Context context) {
		// Using the application context keeps the singleton from holding an Activity or other
		// short-lived context.
		super(context.getApplicationContext(), FILES_DATABASE, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		if (sqliteDatabase == null) {
			Utils.DebugLog(TAG, "Error creating database helper, SQLiteDatabase is null!");
			return;
		}
		sqliteDatabase.execSQL(MASTER_REPLICA_FILES_TABLE_CREATE);
		sqliteDatabase.execSQL(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
		sqliteDatabase.execSQL(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
		sqliteDatabase.execSQL(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		// Cases have no break, so each step runs for its own version and every later one. For
		// example, oldVersion 1 adds APPNAME to the files table, recreates the command log, clears
		// it, skips the ALTER and then creates both indexes.
		switch (oldVersion){
		case 1:
			sqliteDatabase.execSQL("ALTER TABLE " + MASTER_REPLICA_FILES_TABLE_NAME + " ADD COLUMN " + APPNAME_COLUMN  + " " + SQL_TYPE_TEXT );
		case 2:
		case 3:
		case 4:
			// Dropping and recreating the command log for versions 1 to 4 loses its rows. The new
			// table already has the APPNAME column.
			sqliteDatabase.execSQL("DROP TABLE IF EXISTS " + MASTER_REPLICA_CMDLOG_TABLE_NAME);
			sqliteDatabase.execSQL(MASTER_REPLICA_CMDLOG_TABLE_CREATE);
		case 5: 			
			// Empties the command log for every path through here, including a table just
			// recreated above.
			sqliteDatabase.delete(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, null);
			
			// The guard keeps the ALTER for oldVersion 5 only. After cases 1 to 4 the recreated
			// table already has APPNAME, and adding the column a second time would fail.
			if (oldVersion >= 5)
				sqliteDatabase.execSQL(MASTER_REPLICA_CMDLOG_ADD_COLUMN_APPNAME);
		case 6: // Create indexes				
			// Only step for oldVersion 6. Both statements use IF NOT EXISTS, so running them after
			// the earlier steps is harmless.
			sqliteDatabase.execSQL(MASTER_REPLICA_FILES_INDEX_LICENSE_CREATE);
			sqliteDatabase.execSQL(MASTER_REPLICA_CMDLOG_INDEX_APPNAME_CREATE);
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase sqliteDatabase, int oldVersion, int newVersion) {
		
		String path = sqliteDatabase.getPath();
				
		Utils.DebugLog("XoneAndroidFramework", "Oops, onDowngrade called for database " + path + " from version " + oldVersion + " to version " + newVersion + ". This is bad and probably means that this framework version has replaced a newer one. We will now copy the newer database and create a new one.");
		
		File original = new File(path);
		
		String name = original.getName();
		// Strips the extension so the backups sit beside the original. For files.db at version 8
		// this gives files_v8.db, files_v8.db-wal and files_v8.db-shm. A file name without a dot
		// would make substring throw.
		String base = name.substring(0, name.lastIndexOf('.'));
		File copy = new File(original.getParent(), base + "_v"+ oldVersion + ".db");
		
		File originalWal = new File(original.getAbsolutePath() + "-wal");
		File copyWal = new File(originalWal.getParent(), base + "_v"+ oldVersion + ".db-wal");  
		
		File originalShm = new File(original.getAbsolutePath() + "-shm");
		File copyShm = new File(originalShm.getParent(), base + "_v"+ oldVersion + ".db-shm");
		
		Utils.DebugLog("XoneAndroidFramework", "Closing newer database...");
				
		// Reads the table list before anything is dropped. The drop loop below relies on this
		// snapshot and not on sqlite_master after the changes.
		DatabaseData databaseData = getDatabaseData(sqliteDatabase);
		
		// The three copies are independent: each result is only logged, and the drop and rebuild
		// go ahead even if a copy fails.
		boolean copyResult = Utils.copyFileSafely(original, copy);
		boolean copyWalResult = Utils.copyFileSafely(originalWal, copyWal);
		boolean copyShmResult = Utils.copyFileSafely(originalShm, copyShm);
		
		Utils.DebugLog("XoneAndroidFramework", "Copy result:\n" + original.getAbsolutePath() + " " + copyResult + "\n" + originalWal.getAbsolutePath() + " " + copyWalResult + "\n" + originalShm.getAbsolutePath() + " " + copyShmResult);
		
        for (DatabaseTable databaseTable : databaseData) {
        	
        	String tableName = databaseTable.getTableName();
        	
        	Utils.DebugLog("XoneAndroidFramework", "Dropping table " + tableName + " if exists...");            
        	// Only tables starting with "master_" (any case) are in databaseData, so other tables,
        	// such as SQLite's own sqlite_sequence, stay in place.
        	sqliteDatabase.execSQL( "DROP TABLE IF EXISTS " + tableName);
        } //endfor
                
		// Rebuilds the current schema on the now-empty database, the same as a fresh install.
		onCreate(sqliteDatabase);
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}	

	/*
	 * Específicos do Master Replica
	 */
	public static synchronized void updateStatus(Context context, String logcmd, String errorMessage, String appName){		
		// Always records the command as an error. LASTERROR gets errorMessage even if it is null.
		updateMasterReplicaCmdLog(context, logcmd, true, errorMessage, appName);
	}

	public static synchronized void updateLogonStatus(Context context, String appName){		
		// Success path: HASERROR becomes 0, and LASTERROR is left as it was because the success
		// path never puts that column.
		updateMasterReplicaCmdLog(context, "logon", appName);
	}
		
	public static synchronized void updateLogonStatusForAllApps(Context context, String errorMessage){		
		// Touches only rows that already exist, one per app. If the log is empty, nothing is
		// written.
		updateMasterReplicaCmdLogForAllApps(context, "logon", true, errorMessage);
	}	
		
	public static synchronized void updateLogonStatus(Context context, String errorMessage, String appName){		
		updateMasterReplicaCmdLog(context, "logon", true, errorMessage, appName);
	}
	
	private static synchronized void updateMasterReplicaCmdLog(Context context, String logcmd, String appName){
		updateMasterReplicaCmdLog(context, logcmd, false, null, appName);
	}

	
	private static synchronized void updateMasterReplicaCmdLogForAllApps(Context context, String logcmd, boolean isError, String errorMessage) {		
		// Unlike the per-app version, this has no lookup and no insert. The update with a null
		// where clause changes every row, and the count is only logged.
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {			
			// Local time in a fixed pattern with Locale.US, so the text doesn't depend on the
			// device language and sorts in time order.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        	String currentDate = dateFormat.format(new Date());

		    ContentValues cv = new ContentValues();
		    cv.put(HASERROR_COLUMN, isError ? 1 : 0);
		    cv.put(CMDTIME_COLUMN, currentDate);
		    cv.put(LASTCMD_COLUMN, logcmd);
	    	if (isError)
	    		cv.put(LASTERROR_COLUMN, errorMessage);
	    
	    	int numberOfRows = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, cv, null, null);
		    Utils.DebugLog("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + numberOfRows);
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	private static synchronized void updateMasterReplicaCmdLog(Context context, 
																String logcmd, 
																boolean isError, 
																String errorMessage, 
																String appName) {
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        	String currentDate = dateFormat.format(new Date());

		    ContentValues cv = new ContentValues();
		    cv.put(HASERROR_COLUMN, isError ? 1 : 0);
		    cv.put(CMDTIME_COLUMN, currentDate);
		    cv.put(LASTCMD_COLUMN, logcmd);
	    	// On success LASTERROR is not put, so the previous error text stays while HASERROR
	    	// goes to 0.
	    	if (isError)
	    		cv.put(LASTERROR_COLUMN, errorMessage);
	    
	    	// A real ID is never -1, since AUTOINCREMENT keys start at 1, so -1 means no row
	    	// exists for appName.
	    	int ID = -1;	    	
	    	Cursor cursor = null;
	    	try {
	    		cursor = db.query(MASTER_REPLICA_CMDLOG_TABLE_NAME, new String[] {ID_COLUMN}, 
	    												APPNAME_COLUMN + "=?", 
	    												new String[] {appName}, 
	    												null, null, null, null);
	    		if (cursor != null && cursor.moveToFirst())	    		
	    			ID = cursor.getInt(0);	    			    			
	    	} finally {
	    		Utils.closeCursorSafely(cursor);
	    	} 	    	
	    	
	    	// First call for an app inserts its row with APPNAME set. insertOrThrow raises an
	    	// error instead of returning -1.
	    	if (ID == -1) {
			    cv.put(APPNAME_COLUMN, appName);	    	
	            db.insertOrThrow(MASTER_REPLICA_CMDLOG_TABLE_NAME, null, cv);
	    	} else {
	    		// Updates by APPNAME and not by the ID just read. A count other than 1 (for
	    		// example, two rows for one app) is only logged, not thrown.
	    		int numberOfRows = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, cv, APPNAME_COLUMN + "=?", new String[] {appName});
	    		if (numberOfRows != 1)	    	    	
	    			Utils.DebugLog("XOneReplicator", "updateMasterReplicaCmdLog(): Affected rows count: " + numberOfRows);
	    	}
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	public static synchronized void updateLastSyncOK(Context context, String appName) {
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        	String currentDate = dateFormat.format(new Date());

		    ContentValues cv = new ContentValues();
		    cv.put(LASTSYNCOKTIME_COLUMN, currentDate);
		    
	    	// Writes only LASTSYNCOKTIME. An app with no row yet (0 rows) returns quietly, since
	    	// this never inserts.
	    	int numberOfRows = db.update(MASTER_REPLICA_CMDLOG_TABLE_NAME, cv, APPNAME_COLUMN + "=?", new String[] {appName});
	    	if (numberOfRows == 0 || numberOfRows == 1)
	    		return;
	    	
	    	// Reached only when more than one row has this APPNAME. The finally block still hands
	    	// the database to closeSQLiteDatabaseSafely before the exception leaves.
	    	throw new RuntimeException("Inconsistent number of rows in " + MASTER_REPLICA_CMDLOG_TABLE_NAME);  
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	public static synchronized FileDataList getFileList(Context context, String license){
		StringBuilder statement = new StringBuilder();
		statement.append(MASTER_REPLICA_FILES_SQL_SELECT);
		statement.append(" WHERE "+LICENSE_COLUMN+"=?");
		// Rows with STATUS 201 are left out here, and cleanFilesDatabase deletes exactly those
		// rows for a license.
		statement.append(" AND "+STATUS_COLUMN+"<>"+201);
	
		DatabaseFilesHelper dbbh = DatabaseFilesHelper.getInstance(context);
		Cursor cursor=null;
		SQLiteDatabase db = null;
		FileDataList list = null;
		try {
			db = dbbh.getReadableDatabase();
			// String.valueOf turns a null license into the text "null", so that call matches only
			// rows whose LICENSE is that text.
			cursor = db.rawQuery(statement.toString(), new String[] {String.valueOf(license)});
	
			// The list is built inside the try. If the query throws, the exception leaves the
			// method and null is never returned.
			list = new FileDataList();
			while (cursor.moveToNext()) {
				FileData fd = new FileData(cursor);
				
				list.add(fd);
			}
		} finally {
			Utils.closeCursorSafely(cursor);			
			Utils.closeSQLiteDatabaseSafely(db);
		}		
		return list;
	}

	public static synchronized int cleanFilesDatabase(Context context, String license) {
		DatabaseFilesHelper dbbh = DatabaseFilesHelper.getInstance(context);
		SQLiteDatabase db = null;
		try {
			db = dbbh.getWritableDatabase();
			// Returns the number of deleted rows, 0 if the license has no STATUS 201 rows.
			return db.delete(MASTER_REPLICA_FILES_TABLE_NAME,
					LICENSE_COLUMN + "=? AND " + STATUS_COLUMN + "=?",
					new String[] { license, String.valueOf(201) });			
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}		
	}

	/* sets number of last block received */
	public static synchronized void setBlocksTransferred(Context context, File file, int currentBlockNumber) {
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			ContentValues contentValues = new ContentValues();
		
			contentValues.put(BLOCK_COLUMN, currentBlockNumber);		
						
			// Matches on the raw absolute path. addFileToQueue stores the same text when the path
			// has no backslashes.
			int rowsAffected = db.update(MASTER_REPLICA_FILES_TABLE_NAME, contentValues, 
													FILENAME_COLUMN + "=?", 
													new String[] {file.getAbsolutePath()});
						
			// Throws when no queued row has this path. Several rows with the same path (under
			// different licenses or replica types) are all updated.
			if (rowsAffected <= 0)
				throw new SQLiteException("setBlocksTransferred(): No rows were affected!");
			
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
	
	public static synchronized void setBlocksData(Context context, String filename, int blocks, int blockSize) {
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			ContentValues contentValues = new ContentValues();
		
			contentValues.put(BLOCKS_COLUMN, blocks);
			contentValues.put(BLOCKSIZE_COLUMN, blockSize);
						
			// filename must be the stored absolute path, because it is compared as given and not
			// resolved through File.
			int rowsAffected = db.update(MASTER_REPLICA_FILES_TABLE_NAME, contentValues, 
					FILENAME_COLUMN + "=?", 
					new String[] {filename});
						
			if (rowsAffected <= 0)
				throw new SQLiteException("setBlocksData(): No rows were affected!");
			
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}		
	}	
	
	/**
	 * Throws when no row matches fileName.
	 */
	public static synchronized void markFileWithStatus(Context context, String fileName, int status) {
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put(STATUS_COLUMN, status);
			
			int rowsAffected = db.update(MASTER_REPLICA_FILES_TABLE_NAME, contentValues, 
											FILENAME_COLUMN + "=?", 
											new String[] {fileName});
						
			if (rowsAffected <= 0)
				throw new SQLiteException("markFileWithStatus(): No rows were affected!");
			
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
	
	public SQLiteDatabase getWritableDatabase(){
		return super.getWritableDatabase();
	}
	
	public SQLiteDatabase getReadableDatabase(){
		return super.getReadableDatabase();
	}

	public static synchronized void addFileToQueue(Context context, String fileName, 
												ReplicaType replicaType, 
												String license,
												String appName,
												String basePath) {
		
		// These guards return without writing. A blank name, the literal text "NULL", or a name of
		// at most two characters (such as "''") is never queued.
		if (TextUtils.isEmpty(fileName))
			return;
		
		if (TextUtils.equals("NULL",fileName))
			return;
		
		if (fileName.length()<=2)
			return;		
		
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			String fmtFileName = fileName;				
			// Removes one pair of surrounding single quotes. "'a.txt'" becomes "a.txt". The length
			// guard above runs first, so "'a'" still gets through as "a".
			if (fmtFileName.startsWith("'") && fmtFileName.endsWith("'"))
				fmtFileName = fmtFileName.substring(1, fmtFileName.length() - 1);
									
			// Joins the strings directly, so basePath must end with a separator. "/base/" +
			// "a.txt" gives /base/a.txt, but "/base" would give /basea.txt.
			File fileToAdd = new File(basePath + fmtFileName);
			boolean exists = false;
			// Duplicate check on path, replica type and license together, so the same path can be
			// queued once per license and replica type.
			Cursor cursor = db.rawQuery("SELECT * FROM " + MASTER_REPLICA_FILES_TABLE_NAME 
					+ " WHERE FILENAME=?"
					+ " AND REPLICATYPE=" + replicaType.toInt() 
					+ " AND LICENSE=?", 
					new String[] {fileToAdd.getAbsolutePath(), String.valueOf(license)});
			
			try {
				exists = cursor.moveToFirst();				
			} catch (Exception e) {
				e.printStackTrace();					
			} finally {
				Utils.closeCursorSafely(cursor);				
			}
			
			if (!exists) {				
				ContentValues contentValues = new ContentValues();			
				// Backslashes are doubled before storing. On paths with only '/' the stored text
				// is the same as getAbsolutePath().
				contentValues.put(FILENAME_COLUMN, fileToAdd.getAbsolutePath().replace("\\", "\\\\"));
				contentValues.put(STATUS_COLUMN, 0);
				contentValues.put(MAXRETRY_COLUMN, 0);
				// Unlike the command log, TIMESTAMP uses the device's default date-time format and
				// locale, so its text varies between devices.
				contentValues.put(TIMESTAMP_COLUMN, SimpleDateFormat.getDateTimeInstance().format(new GregorianCalendar().getTime()));
				contentValues.put(LICENSE_COLUMN, license);
				contentValues.put(REPLICATYPE_COLUMN, replicaType.toInt());		
				contentValues.put(APPNAME_COLUMN, appName);
				
				// insert returns -1 on failure instead of throwing, so the check turns that into
				// an SQLiteException.
				if (db.insert(MASTER_REPLICA_FILES_TABLE_NAME, null, contentValues) == -1) {				
					throw new SQLiteException("addFileToQueue(): Error inserting new row!");
				}
			}			
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);			
		}
	}

	public static synchronized void renameFileInQueue(Context context, File oldFile, File newFile) {
		
		if (oldFile == null || newFile == null)
			throw new NullPointerException("renameFileInQueue(): Paths must not be null");
		
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			boolean exists = false;
	        // Looks up the old path under any license or replica type.
	        Cursor cursor = db.rawQuery("SELECT * FROM " + MASTER_REPLICA_FILES_TABLE_NAME + " WHERE FILENAME=?",	                    
	                new String[] {oldFile.getAbsolutePath()});
	        
	        try {
	            exists = cursor.moveToFirst();	                       
	        } catch (Exception e) {
	            e.printStackTrace();        	
	        } finally {	        	
	        	Utils.closeCursorSafely(cursor);
	        	cursor = null;
	        }
			
			if (exists) {
				ContentValues cv = new ContentValues();			
				cv.put(FILENAME_COLUMN, newFile.getAbsolutePath().replace("\\", "\\\\"));
				
				int rowsAffected = db.update(MASTER_REPLICA_FILES_TABLE_NAME, cv, 
			    		FILENAME_COLUMN + "=?", 
			    		new String[] { oldFile.getAbsolutePath() });
				
				// Requires exactly one row with the old path. The update runs outside a
				// transaction, so when this throws any change it made stays.
				if (rowsAffected != 1)
					throw new SQLiteException("Error in renameFileInQueue(), rows affected == " + rowsAffected);		
			}			
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	/**
	 * Runs any SQL statement on the writable database, with no transaction.
	 */
	public static synchronized void execute(Context context, String sql) {
		SQLiteDatabase db = getInstance(context).getWritableDatabase();
		try {
			// No arguments are bound, so the caller must build the complete statement text.
			db.execSQL(sql);
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
	
    /**
     * Collects the "master_" tables of the database together with their column names.
     */
    private DatabaseData getDatabaseData(SQLiteDatabase db) {
        DatabaseData result = new DatabaseData();
        DatabaseTable currentDatabaseTable = null;
        String tableName = null;
        
        // First pass only collects table names. Column names are read in a second pass once this
        // cursor is closed.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        try {            
            // A database with no tables gives an empty DatabaseData, so the drop loop in
            // onDowngrade does nothing.
            if (!c.moveToFirst())
                return result;
            do {                         
                tableName = c.getString(0);                
                // Lower-cases with Locale.US so the prefix test works the same under every device
                // locale.
                if (tableName.toLowerCase(Locale.US).startsWith("master_")) {
                	currentDatabaseTable = new DatabaseTable(tableName);
                    result.add(currentDatabaseTable);
                }
            } while(c.moveToNext());                
        } finally {
        	Utils.closeCursorSafely(c);
        }
        
        Cursor sc;
        
        for(DatabaseTable databaseTable : result) {
        	
        	// Same as SELECT * with no filter. The cursor is never moved, because only its column
        	// names are read.
        	sc = db.query(databaseTable.getTableName(), null, null, null, null, null, null);
        	
        	try {
        		
        		databaseTable.setColumnNames(sc.getColumnNames());       		
        		        		       		
        	} finally {
        		Utils.closeCursorSafely(sc);
        	}
        } //endfor
        
        return result;
    }

	@Override
	public String getDatabaseName() {
		// Returns the same constant passed to the constructor, so the name does not depend on the
		// framework's own stored value.
		return FILES_DATABASE;
	}	
}
