/*
 * Stores replicated operations in a per-database SQLite queue table and hands the pending ones
 * back per application. addNewOperationsToIQueue drains a BatchOperations source, skips OperIDs
 * already queued, inserts the rest with STATUS 0 and then switches every STATUS 0 row to 1.
 * getPendingIQueueRows reads only STATUS 1 rows, so a batch shows up only after that final update.
 * The delete methods remove rows by local ID or empty the table. There is one helper per database
 * name, and each method opens the database and closes it before returning.
 */
package com.pelvera.replicator.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.RplService;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.ListBinParam;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.data.MasterReplicaIQueueRow;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import xone.utils.Base64;

public class DatabaseIQUEUEHelper extends SQLiteOpenHelper {

	private static final String BLOCKS_DATABASE = "bloques.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each older
	 * version needs a case there.
	 */
	private static final int DB_VERSION = 4;

	private static final String MASTER_REPLICA_IQUEUE_TABLE_NAME = "master_replica_iqueue";
	private static final String ID_COLUMN = "ID";
	private static final String IDSERVER_COLUMN = "IDSERVER";
	private static final String ROWID_COLUMN = "ROWID";
	private static final String OPERID_COLUMN = "OPERID";
	private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
	private static final String OPER_COLUMN = "OPER";
	private static final String DMID_COLUMN = "DMID";
	private static final String PMAP_COLUMN = "PMAP";
	private static final String MAP_COLUMN = "MAP";
	private static final String SQL_COLUMN = "SQL";
	private static final String STATUS_COLUMN = "STATUS";
	private static final String APPNAME_COLUMN = "APPNAME";
	private static final String DMIDPR_COLUMN = "DMIDPR";

	/**
	 * STATUS is 0 for rows inserted but not yet released and 1 for pending rows, and DMID holds 0
	 * or 1.
	 */
	private static final String MASTER_REPLICA_IQUEUE_TABLE_CREATE = "CREATE TABLE "
			+ MASTER_REPLICA_IQUEUE_TABLE_NAME
			+ "("
			+ ID_COLUMN
			+ " integer PRIMARY KEY AUTOINCREMENT NOT NULL,"
			+ IDSERVER_COLUMN
			+ " integer,"
			+ ROWID_COLUMN
			+ " text,"
			+ OPERID_COLUMN
			+ " text,"
			+ TIMESTAMP_COLUMN
			+ " text,"
			+ OPER_COLUMN
			+ " integer,"
			+ DMID_COLUMN
			+ " integer,"
			+ PMAP_COLUMN
			+ " integer,"
			+ MAP_COLUMN
			+ " text,"
			+ SQL_COLUMN
			+ " text,"
			+ STATUS_COLUMN
			+ " integer,"
			+ APPNAME_COLUMN
			+ " text,"
			+ DMIDPR_COLUMN + " integer)";

	/**
	 * Matches the STATUS=1 AND APPNAME=? filter in getPendingIQueueRows, and IF NOT EXISTS lets
	 * onUpgrade run it again without failing.
	 */
	private static final String MASTER_REPLICA_IQUEUE_INDEX_STATUS_APPNAME_CREATE = "CREATE INDEX IF NOT EXISTS IX_"
	    + MASTER_REPLICA_IQUEUE_TABLE_NAME.toUpperCase(Locale.US)
	    + "_STATUS_APPNAME ON "
	    + MASTER_REPLICA_IQUEUE_TABLE_NAME
	    + "("
	    + STATUS_COLUMN
	    + ","
	    + APPNAME_COLUMN + ")";
	private static final ConcurrentHashMap<String, DatabaseIQUEUEHelper> mapInstances = new ConcurrentHashMap<>();
	/**
	 * One helper per sDB; if two threads race, putIfAbsent keeps the first, so all callers share
	 * it and the synchronized methods serialize on that one instance.
	 */
	public static DatabaseIQUEUEHelper getInstance(Context ctx, String sDB) {
		if (mapInstances.containsKey(sDB)) {
			return mapInstances.get(sDB);
		}
		DatabaseIQUEUEHelper db = new DatabaseIQUEUEHelper(ctx, sDB);
		DatabaseIQUEUEHelper prev = mapInstances.putIfAbsent(sDB, db);
		return prev != null ? prev : db;
	}

	private DatabaseIQUEUEHelper(Context ctx, String sDB) {
	  // The file name joins the given prefix and the block name; for example, sDB "sales" opens
	  // "sales_bloques.db".
	  super(ctx.getApplicationContext(), sDB + "_" + BLOCKS_DATABASE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(MASTER_REPLICA_IQUEUE_TABLE_CREATE);		
		db.execSQL(MASTER_REPLICA_IQUEUE_INDEX_STATUS_APPNAME_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, final int iOldVersion,final int iNewVersion) {
		// Version 1 falls through, adding DMIDPR and then the index; versions 2 and 3 only add the
		// index.
		switch (iOldVersion) {
		case 1:
			db.execSQL("ALTER TABLE " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " ADD COLUMN " + DMIDPR_COLUMN + " integer");
			// Que continue hasta las siguientes
		case 2:
		case 3:
			db.execSQL(MASTER_REPLICA_IQUEUE_INDEX_STATUS_APPNAME_CREATE);	
			break;
		}
	}
	
	/**
	 * True when any row already has this OperID; a null cursor counts as absent.
	 */
	private static boolean operIdExists(SQLiteDatabase db, String sOperId) {
        Cursor c = db.query(MASTER_REPLICA_IQUEUE_TABLE_NAME, new String[] { ID_COLUMN }, OPERID_COLUMN + "=?", new String[] { sOperId },
                null, null, null, null);
        if (c == null) {
        	return false;        	
        }
        try {
        	return c.moveToFirst();
        } finally {
        	Utils.closeCursorSafely(c);
        }            
    }

	/**
	 * Returns STATUS 1 rows for the app, with DMID rows first, then higher DMIDPR, then ascending
	 * server id; rows still at STATUS 0 are left out, and the list is empty when nothing matches.
	 */
	public synchronized ArrayList<MasterReplicaIQueueRow> getPendingIQueueRows(String sAppName) {
		ArrayList<MasterReplicaIQueueRow> listOperations = new ArrayList<MasterReplicaIQueueRow>();
		SQLiteDatabase db = null;
		Cursor c = null;

		try {
			db = this.getReadableDatabase();
			MasterReplicaIQueueRow mcr;
			c = db.rawQuery("Select " + ID_COLUMN + "," + IDSERVER_COLUMN + "," + 
					OPERID_COLUMN + "," + MAP_COLUMN + "," + 
					SQL_COLUMN + "," + DMID_COLUMN + "," + 
					DMIDPR_COLUMN + " " +
					"FROM " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " " +
					"WHERE " + STATUS_COLUMN + "=1 AND " + APPNAME_COLUMN + "=? " + 
					"ORDER BY " + DMID_COLUMN + " DESC," + DMIDPR_COLUMN + " DESC," + IDSERVER_COLUMN,
					new String[] { String.valueOf(sAppName) });  
			while (c.moveToNext()) {
				mcr = new MasterReplicaIQueueRow();
				mcr.setId(c.getInt(0));
				mcr.setServerId(c.getInt(1));                
				mcr.setOperId(c.getString(2));
				mcr.setMap(c.getString(3));
				mcr.setSql(c.getString(4));
				// DMID is stored as 1 or 0 by addNewOperationsToIQueue, so 1 maps back to true.
				mcr.setIsDmid(c.getInt(5) == 1);
				mcr.setDmidpr(c.getInt(6));
				
				listOperations.add(mcr);
			}

			return listOperations;
		} finally {
			Utils.closeCursorSafely(c);
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
	
	/**
	 * sId is matched against the local autoincrement ID, the value getPendingIQueueRows puts in
	 * setId, not the server id.
	 */
	public synchronized void deleteFromMasterReplicaIQueue(String sId) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(MASTER_REPLICA_IQUEUE_TABLE_NAME, ID_COLUMN + "=?", new String[] { sId });
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
	
	public synchronized void deleteAllFromMasterReplicaIQueue() {
		SQLiteDatabase db = this.getWritableDatabase();
			try {
				db.delete(MASTER_REPLICA_IQUEUE_TABLE_NAME, null, null);
		} finally {
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}
	
	/**
	 * The count covers every operation taken, skipped duplicates included; for example, 5 taken
	 * with 2 OperIDs already queued gives 3 inserts and a return of 5.
	 */
	public synchronized int addNewOperationsToIQueue(RplService rplService, BatchOperations operations, String sAppName, int iDebugLevel) throws Exception {
		SQLiteDatabase db = this.getWritableDatabase();
		try {			
			SqlData data;
			int iRecs = 0;

			while ((data = operations.GetNextOperation()) != null && !rplService.checkIfBatchDownloadPaused()) {

			    final String sOperId = data.getOperId();
			    // Skipping known OperIDs keeps a batch that is delivered again from queuing the
			    // same operation twice.
			    if (operIdExists(db, sOperId)) {
			    	if(iDebugLevel > 0)
				  		RplLogger.LogDebug(" *** RPL REC: OperID: " + sOperId + " exists. Continue.");
			    } else {
			    	// The regenerated SQL is both stored and logged; numeric fields are written
			    	// into the statement text, while OperID, timestamp, the Base64 of the
			    	// serialized mappings, the SQL and the app name are bound as arguments.
			    	String sqlSQL = data.RegenerateSql();

			    	// Nuevas operaciones se insertan con STATUS=0
			    	db.execSQL("Insert Into " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " ("
			    			+ IDSERVER_COLUMN + ","
			    			+ OPERID_COLUMN + "," 
			    			+ TIMESTAMP_COLUMN + ","
			    			+ OPER_COLUMN + "," 
			    			+ DMID_COLUMN + "," 
			    			+ PMAP_COLUMN + "," 
			    			+ MAP_COLUMN + ","
			    			+ SQL_COLUMN + "," 
			    			+ STATUS_COLUMN + "," 
			    			+ APPNAME_COLUMN + "," 
			    			+ DMIDPR_COLUMN + ") "
			    			+ "Values(" + data.getRecordId() + ",?,?,"
			    			+ data.getSqlType() + "," + (data.getIsDmId() ? 1 : 0) + "," + data.getPriorityMap() + ",?,?,0,?,"
			    			+ data.getDmIdPr() + ")",
			    			new Object[] {
			    					data.getOperId(),
			    					String.valueOf(data.getTimestamp()),
			    					Base64.encodeBytes(ListBinParam.Serialize(data.getMappings())),
			    					sqlSQL,
			    					String.valueOf(sAppName) });

			    	if(iDebugLevel > 0)
			    		RplLogger.LogDebug(" *** RPL REC: Operations: " + sqlSQL);
			    }
				iRecs++;
			}        

			// One update releases the whole batch at once. It is tried up to 10 times, 100 ms
			// apart, and covers STATUS 0 rows of every app. If all attempts fail, the rows stay
			// hidden from getPendingIQueueRows and the count is still returned.
			int iRetries = 0;				
			while (iRetries < 10) {
				try {
					//Actualizamos todos el estado a pendiente
					db.execSQL("Update " + MASTER_REPLICA_IQUEUE_TABLE_NAME + " " + 
						    			"set " + STATUS_COLUMN + "=1 " +
						    			"WHERE " + STATUS_COLUMN + "=0");
			   		break;
				} catch (Exception ex) {						
					ex.printStackTrace();
					iRetries++;
					Thread.sleep(100);
				}			
			}				
			return iRecs;
		} finally {
			Utils.closeSafely(db);
		}
	}
}
