/*
 * Keeps a local SQLite database in step with a replica server. runCycle drives each cycle: it logs
 * on when no session id is held, posts a device inventory, and uploads the rows queued in
 * master_replica_queue in blocks. It then downloads server operations, either one at a time or as
 * blocks staged into an incoming queue for a BatchThread to apply. On upload, buildMappings turns
 * field values that reference other tables into ROWIDs; on download, resolveMappings turns them
 * back into local ids and asks the server for history when a referenced row is missing. One
 * instance is cached per application name, and its public flags and _ERROR_CODE are shared with
 * the batch thread and polled by waiting loops.
 */
package com.pelvera.replicator;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Pair;

import com.cgsoft.common.ReplicationException;
import com.cgsoft.db.DriverManager;
import com.cgsoft.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.replicator.batch.BatchHeader;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.LangModule;
import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.data.ReplicaType;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import com.pelvera.replicator.helpers.DatabaseIQUEUEHelper;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import xone.utils.StringUtils;

public class RplService {
	/**
	 * Intent action broadcast at the end of runCycle, only when at least one incoming operation
	 * changed a table.
	 */
	private static final String REPLICA_OK = "com.pelvera.replicator.replicaok";
	/**
	 * Keyed by application name. Each pair keeps the exact descriptor object the instance was
	 * built with, so getInstance can tell, by reference, whether the caller now holds a different
	 * descriptor.
	 */
	private static final ConcurrentHashMap<String, Pair<AppDescriptor, RplService>> mapInstances = new ConcurrentHashMap<String, Pair<AppDescriptor, RplService>>();

	/**
	 * Sent back with command 31 when _ERROR_CODE is -2. This class only resets them, to -1 and
	 * empty strings, in doReplicaInNewBlock; any other value comes from other holders of the
	 * instance.
	 */
	public String _lastIDOperIDProc, _lastDMIDOperIDProc;
	public int _lastIDServerProc, _lastDMIDServerProc;
	/**
	 * Public coordination flags for the download and the batch thread. This class sets
	 * _BatchIQUEUERunning to true in runBatch but only clears it when a cycle starts, so the loops
	 * that wait on it rely on it being cleared from outside this class.
	 */
	public boolean _BatchIQUEUERunning, _BatchDownloadPaused,
			_BatchDownloadExit;

	/**
	 * Set by executeSqlIn when an operation of type 3 targets a row that is missing.
	 * doReplicaInSingle reads it and clears it, and requestHistoric also clears it.
	 */
	public boolean m_bAskHistory;

	private BatteryData batteryData;
	
	private static final int BLOCK_REPLICA_IN_TIMEOUT = 1000;

	/**
	 * Stop flag for the runCycle loop. A fresh cycle resets it, and it is set when a pass should
	 * not be repeated.
	 */
	boolean _stop = false;
	private AppDescriptor appDescriptor;
	private boolean _running = false;
	/**
	 * Set by checkIfRowIdExists when a query failure message mentions a disk image.
	 */
	boolean _dbCorrupted = false;
	/**
	 * runCycle compares this with 233 after the send step and, on a match, ends the cycle as a
	 * session error.
	 */
	int _lastRPL_CODE = 0;
	String _LAST_SQL = "";
	String _LAST_ERROR = "";
	String _LAST_ROWID = "";
	String _LAST_TIME = "";
	/**
	 * Outcome shared across the download: 0 means continue, -1 is fatal (the incoming queue is
	 * discarded), and -2 means a history request succeeded and the whole block download must be
	 * repeated.
	 */
	int _ERROR_CODE = 0;
	String _DB_NAME = "";
	String _DB_CNNSTR = "";
	/**
	 * Read from the descriptor on each pass of runCycle. Every sendError overload and every
	 * transfer uses it, so it is null until the first pass sets it.
	 */
	String[] _REPLICA_URL = null;
	String _FILE_PATH = "";
	Hashtable _operationsByTable = new Hashtable();
	HashMap<String, String> _rlTable = new HashMap<String, String>();
	private final ArrayList<String> lstReplicaTables = new ArrayList<String>();
	/**
	 * Chooses block download (true) or single download (false). initialize overwrites this default
	 * with the descriptor's batch-support setting.
	 */
	private boolean m_bBlockDownload = true;
	/**
	 * Passed to BatchOperations both when writing outgoing blocks and when reading incoming ones.
	 */
	private static final int BLOCK_VERSION = 2;

	/**
	 * Field name handed to each SqlData built by GetNextOperation. SendMultipleRecords sets it to
	 * "ROWID" before the first call.
	 */
	private String m_strRowIdField;
	private SqlMapper m_mapper;
	private Context _context;
	/**
	 * _recordsRX counts operations applied in this session. The globals are loaded from
	 * preferences by getRecordsCount, and updateFixedRecordsWidget adds the session counts to
	 * them.
	 */
	private Integer _recordsRX = 0, _recordsRXGlobal = 0,
			_recordsTXGlobal = 0;
	public Integer _recordsTX = 0;

	/**
	 * True when master_replica_fields lists at least one table/field pair. Only then are
	 * operations scanned for file references.
	 */
	public boolean m_bFilesSupport = false;
	/**
	 * Lower-cased "table.field" keys, for example "orders.photo", whose values are file URIs that
	 * must be moved along with the row.
	 */
	private ArrayList<String> m_fieldsForFiles;

	// ### tramas de replica-in principal
	private static final int REPLICA_IN_FATAL_ERROR = 0;
	/**
	 * Results of doReplicaInNewBlock. doReplicaIn keeps calling it while it returns
	 * REPLICA_IN_REPEAT and succeeds only on REPLICA_IN_OK.
	 */
	private static final int REPLICA_IN_OK = 1;
	private static final int REPLICA_IN_REPEAT = 2;

	/**
	 * Private, so instances exist only through getInstance.
	 */
	private RplService() {
	}

	/**
	 * Returns the cached instance when the same descriptor object is passed again. A different
	 * descriptor object under the same app name, even one with equal content, evicts the entry,
	 * and the recursive call builds and initializes a fresh instance. The instance is cached only
	 * after initialize succeeds, so a throwing initialize leaves nothing behind. Being
	 * synchronized, concurrent first calls for one name build a single instance.
	 */
	public static synchronized RplService getInstance(
			AppDescriptor appDescriptor) throws FileNotFoundException,
			ReplicationException, SQLException {
		final String appName = appDescriptor.getAppName();
		Pair<AppDescriptor, RplService> val = mapInstances.get(appName);
		if (val == null) {
			RplService inst = new RplService();
			inst.setApplicationDescriptor(appDescriptor);
			inst.initialize();
			mapInstances
					.put(appName, new Pair<AppDescriptor, RplService>(
							appDescriptor, inst));
			return inst;
		} else {
			if (appDescriptor == val.first)
				return val.second;
			else {
				// appDescriptor have change, initialize new instance
				mapInstances.remove(appName);
				return getInstance(appDescriptor);
			}
		}
	}
	
	/**
	 * Clears all instances.
	 */
	public static synchronized void clearAllInstances() {
		// Only drops the references. The next getInstance per app name reopens the database and
		// runs initialize again.
		mapInstances.clear();
	}

	/**
	 * Order matters: _DB_CNNSTR must be set before initRL, which opens its own connection with it.
	 * The database file must exist first, because a missing file throws FileNotFoundException
	 * before any connection is tried. Any failure throws, so getInstance never caches a
	 * half-initialized instance.
	 */
	private void initialize() throws FileNotFoundException,
			ReplicationException, SQLException {
		// Every DriverManager.getConnection in this class uses this string, the database path
		// prefixed with "sqlite:".
		_DB_CNNSTR = "sqlite:" + appDescriptor.getConnString();
		_DB_NAME = appDescriptor.getConnString();
		_FILE_PATH = appDescriptor.getFilesPath();

		if (new File(_DB_NAME).exists() == false)
			throw new FileNotFoundException(" *** RPL: database not found ");

		if (appDescriptor.getLogLevel() > 0)
			RplLogger.LogDebug(" *** RPL: Initializing RL. ***");

		// initRL builds m_mapper. Without it buildMappings and resolveMappings cannot run, so a
		// failure aborts initialization.
		if (initRL() == false)
			throw new ReplicationException(
					" *** RPL: Cannot initialize RL. ***");
		else if (appDescriptor.getLogLevel() > 0)
			RplLogger.LogDebug(" *** RPL: RL initialization done. ***");

		SqliteConnection db = DriverManager.getConnection(_DB_CNNSTR);
		if (db == null) {
			StringBuilder strBuilder = new StringBuilder(
					"*** RPL: Error initializing database. ***");
			if (TextUtils.isEmpty(_DB_CNNSTR) == false) {
				strBuilder
						.append("\nCannot initialize connection to database ");
				strBuilder.append(_DB_CNNSTR);
			} else
				strBuilder.append("\nEmpty database parameter");
			throw new ReplicationException(strBuilder);
		}

		m_bBlockDownload = appDescriptor.getSupportBatch();
		// Each row of master_replica_fields names a TBL and a FLD whose values are file
		// references.
		ResultSet rsFilesFields = db
				.executeQuery("SELECT * FROM master_replica_fields");

		try {
			if (m_fieldsForFiles == null)
				m_fieldsForFiles = new ArrayList<String>();
			else
				m_fieldsForFiles.clear();

			// Both parts are lower-cased before the duplicate check, so "Orders.Photo" and
			// "orders.photo" count as one entry. checkFileFields lower-cases the same way when it
			// looks them up.
			while (rsFilesFields.next()) {
				String tableField = DataUtils.RsReadString(rsFilesFields, "TBL")
						.toLowerCase()
						+ "."
						+ DataUtils.RsReadString(rsFilesFields, "FLD")
								.toLowerCase();
				if (m_fieldsForFiles.contains(tableField) == false)
					m_fieldsForFiles.add(tableField);
			}

			m_bFilesSupport = m_fieldsForFiles.size() > 0;
		} finally {
			// Closes the result set and the connection even when reading the rows throws.
			closeResultSetSafely(rsFilesFields);
			closeConnectionSafely(db);
		}
	}

	/**
	 * Sets the application descriptor.
	 * 
	 * @param appDescriptor
	 */
	public void setApplicationDescriptor(AppDescriptor appDescriptor) {
		this.appDescriptor = appDescriptor;
	}

	/**
	 * Builds a new formatter on each call, so no SimpleDateFormat is shared between threads. The
	 * result is day/month/year with a 24-hour time, the value sent as the "ts" parameter by most
	 * commands.
	 */
	public static String getTs() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
				Locale.US);
		return sdf.format(Calendar.getInstance().getTime());
	}

	public void initSid() {
		initSid(appDescriptor);
	}

	/**
	 * Zeroes the session id array in place. isValidSid treats an all-zero id as "no session", so
	 * after this call runCycle logs on again. Exceptions, for example from a null array, are only
	 * printed.
	 */
	public static void initSid(AppDescriptor appDescriptor) {
		try {
			for (int i = 0; i < appDescriptor.getSessionId().length; i++)
				appDescriptor.getSessionId()[i] = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True as soon as any byte of the session id is non-zero, and false for an empty array.
	 */
	protected boolean isValidSid() {
		final int length = appDescriptor.getSessionId().length;
		for (int i = 0; i < length; i++)
			if (appDescriptor.getSessionId()[i] != 0)
				return true;
		return false;
	}
	
	/**
	 * Stamps "ts" and the current session id, then posts the command. Any exception becomes null,
	 * which every caller handles the same way as no response.
	 */
	private static RplCommand sendCommand(final RplCommand command, AppDescriptor appDescriptor, String[] url) {
		try {
			command.setParam("ts", getTs());
			command.setSID(appDescriptor.getSessionId());
			byte[] sendBuffer = command.prepareBuffer(appDescriptor);
			return appDescriptor.transferData(url, sendBuffer, appDescriptor.getTimeOut());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Both instance overloads report to _REPLICA_URL, so they reach the server only after runCycle
	 * has set it.
	 */
	public void sendError(Throwable ex) {
		final String errorMessage = Utils.getThrowableMessage(ex);			
		sendError(appDescriptor, _REPLICA_URL, errorMessage, null);
	}

	public void sendError(String error, String sql) {
		sendError(appDescriptor, _REPLICA_URL, error, sql);
	}

	/**
	 * Sends an error to the replica server.
	 * 
	 * @param appDescriptor the application descriptor
	 * @param replicaURL the replica server url.
	 * @param error the message error.
	 * @param sql the sql causing the error. The sql param can be null.
	 */
	public static void sendError(AppDescriptor appDescriptor, String []replicaURL, String error, String sql) {
		try {
			DebugLog(" *** RPL: sending error to server: " + error);
			
            final RplCommand command = new RplCommand();
            command.setCommand(2);
            command.setParam("err", error);
            
            if (TextUtils.isEmpty(sql) == false)
            	 command.setParam("sql", sql);
            
            final RplCommand retCmd = sendCommand(command, appDescriptor, replicaURL);
            
            if (retCmd == null)
            	initSid(appDescriptor);
				else if (retCmd.getRetStatus() != 0) {
					initSid(appDescriptor);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * In block mode a REPLICA_IN_REPEAT result (a resolved history request) starts the whole block
	 * download again with a new command 30. Only REPLICA_IN_OK counts as success.
	 */
	public boolean doReplicaIn(String appname) throws InterruptedException {
		if (m_bBlockDownload) {
			int endProc = REPLICA_IN_REPEAT;
			while (endProc == REPLICA_IN_REPEAT) {
				endProc = doReplicaInNewBlock(appname, appDescriptor.isDoSyncReplicaIn());
			}
			return endProc == REPLICA_IN_OK;
		}

		return doReplicaInSingle();
	}

	/**
	 * Request/acknowledge loop. Command 9 asks for an operation. After an operation is applied,
	 * command 11 carries its "oid" and ROWID and asks for the next one. A 202 reply ends the loop
	 * successfully. Transport or status errors log off and return false, while a malformed
	 * operation (missing oid, sql or map, or a parse error) returns false without logging off.
	 */
	private boolean doReplicaInSingle() {
		if (appDescriptor.getLogLevel() > 0)
			RplLogger.LogDebug(" *** RPL IN: starting to receive operations (single) ***");

		String oid = "";
		int Cmd = 9;
		SqlParser sqlParser = null;

		try {
			while (true) {
				_LAST_ERROR = "";
				_LAST_SQL = "";

				final RplCommand copyCmd = new RplCommand();
				copyCmd.setCommand(Cmd);
				copyCmd.setParam("ts", getTs());

				// Cmd becomes 11 only after an operation was parsed and applied, so sqlParser is
				// never null here.
				if (Cmd == 11) {
					copyCmd.setParam("oid", oid);
					copyCmd.setParam("rid", sqlParser.GetRowId());
				}

				copyCmd.setSID(appDescriptor.getSessionId());
				byte[] sendBuffer = copyCmd.prepareBuffer(appDescriptor);
				final RplCommand retCmd = this.appDescriptor.transferData(
						_REPLICA_URL, sendBuffer, appDescriptor.getTimeOut());
				if (retCmd == null) {
					RplLogger.LogError(" *** RPL IN: No data return.");
					logoff();
					return false;
				}

				// 202 means the server has nothing left to send, and 233 is treated as an invalid
				// session.
				if (retCmd.getRetStatus() == 202) {
					return true;
				} else if (retCmd.getRetStatus() == 233) {
					RplLogger.LogError(" *** RPL IN: invalid session");
					logoff();
					return false;
				} else if (retCmd.getRetStatus() != 0) {
					RplLogger.LogError(retCmd.getStringResult() + "\r\n"
							+ retCmd.getParam("error"));
					logoff();
					return false;
				}

				oid = retCmd.getParam("oid"); // OperID
				if (StringUtils.IsEmptyString(oid)) {
					RplLogger.LogError(" *** RPL IN: Missing OperID. *** ");
					return false;
				}
				
				String sql = retCmd.getParam("sql");
				if (StringUtils.IsEmptyString(sql)) {
					RplLogger.LogError(" *** RPL IN: Missing SQL operation. *** ");
					return false;
				}
				
				if (retCmd.getBinParam("map") == null) {
					RplLogger.LogError(" *** RPL IN: Missing MAP for operation. *** ");
					return false;
				}

				// Field-to-ROWID pairs that resolveMappings turns back into local ids.
				Hashtable<String, String> mappings = retCmd
						.unSerializeBinParam("map");

				sqlParser = new SqlParser("ROWID");

				// ParseSqlString returns -1 on a syntax error, and nothing is applied then.
				int sqlResult = sqlParser.ParseSqlString(sql);
				if (-1 == sqlResult) {
					RplLogger.LogError(" *** RPL IN: Syntax error in operation. ***");
					return false;
				}

				// If the failure came from a missing row (m_bAskHistory), a history request is
				// sent with count 1. On a 0 reply the loop goes back to command 9 without
				// acknowledging the operation. Any other reply, or any other failure, ends the
				// download.
				if (processSingleOper(sqlParser, oid, mappings, 0) == false) {
					if (m_bAskHistory) {
						m_bAskHistory = false;
						if (requestHistoric(sqlParser.GetRowId(),
								sqlParser.GetTableName(), oid, 1) == 0) {
							Cmd = 9;
							_LAST_ERROR = "";
							_LAST_SQL = "";
							continue;
						} else {
							RplLogger.LogError(" *** RPL IN: Error requesting history. ***");
							return false;
						}
					}

					RplLogger.LogError(" *** RPL IN: Error processing received operation. ***");
					return false;
				}

				// Queues the operation's file fields for download. A failure here is logged and
				// never stops the replication.
				if (m_bFilesSupport) {
					try {
						checkFileFields(_context, sqlParser, ReplicaType.In);
					} catch (Exception ex) {
						// No debe interrumpir el proceso principal
						ex.printStackTrace();
					}
				}

				// Saves the counters and refreshes the widget when _recordsRX is a multiple of 10.
				// A delete skipped because its row was missing leaves _recordsRX unchanged, so the
				// same multiple can trigger this again.
				if (_recordsRX % 10 == 0) {
					updateFixedRecordsWidget(_context, this.appDescriptor.getAppName());
					RplLogger.updateWidget(_context,
							R.string.receiving_operations);
				}

				Cmd = 11;
			}
		} catch (Exception ex) {
			RplLogger.LogError(" *** RPL IN: Error in doReplicaInSingle()", ex);
			return false;
		}
	}

	/**
	 * Public entry to executeSqlIn. repCount is the history depth: resolveMappings sends repCount
	 * + 1 as "dmidpr".
	 */
	public boolean processSingleOper(SqlParser sqlParser, String oid, Hashtable<String, String> mappings, int repCount) {
		return executeSqlIn(sqlParser, mappings, oid, repCount);
	}

	/**
	 * For an outgoing operation, maps each mapped field holding a non-empty value other than
	 * "NULL" to the ROWID of the row it references. For example, CLIENT=15 mapped to clients.ID
	 * runs SELECT ROWID FROM clients WHERE ID=15 and stores CLIENT -> that ROWID. If no row is
	 * found the value is "##DELETED##", and if the ROWID is empty it is "##NOMAP##". Any
	 * exception, or a null result set, returns an empty table.
	 */
	public Hashtable<String, String> buildMappings(Connection db,
			SqlParser sqlParser) {
		ResultSet rs = null;
		boolean bAdmit = false;

		TableMapping table = null;
		MapItem mapItem = null;
		String tmpVal = null;

		Hashtable<String, String> mappings = new Hashtable();
		try {
			table = m_mapper.GetTableMapping(sqlParser.GetTableName());
			// A table without mappings sends its values unchanged.
			if (table == null)
				return mappings;

			Enumeration enumFields = table.getMappings().keys();
			while (enumFields.hasMoreElements()) {
				String key = (String) enumFields.nextElement();
				mapItem = table.getMappings().get(key);

				bAdmit = false;

				if (sqlParser.FieldExists(key)) {
					tmpVal = sqlParser.GetFieldValue(key);
					if (StringUtils.IsEmptyString(tmpVal) == false
							&& !tmpVal.equals("NULL"))
						bAdmit = true;
				}

				if (bAdmit) {
					if (mapItem == null)
						throw new NullPointerException("RplService.buildMappings(): Error, mapitem == null");

					String sqlMap = null;

					// A conditional mapping picks its map table and field from a condition
					// sentence such as "TYPE=2", built from the value of the condition field.
					if (mapItem.HasConditions()) {
						String condField = mapItem.getConditionField();
						if (!StringUtils.IsEmptyString(condField)) {
							String condSentence = condField + "=";

							// For type 1 the condition value is read from the statement itself. If
							// the mapped field is absent, "NULL" is used.
							if (sqlParser.GetSqlType() == 1) {
								if (sqlParser.FieldExists(key)) {
									tmpVal = sqlParser
											.GetFieldValue((mapItem
													.getConditionField()));
									condSentence += tmpVal;
								} else
									condSentence += "NULL";
							} else
							{
								if (sqlParser.FieldExists(key)) {
									tmpVal = sqlParser.GetFieldValue(key);
									condSentence += tmpVal;
								} else {
									/*
									 * El campo no existe en el SQL y no se
									 * realiza el INSERT pero es necesario el
									 * campo para el mapeo con lo que hay que
									 * buscarlo en la base de datos despues de
									 * salvar la operación
									 */
									rs = db.executeQuery(String
											.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'",
													table
															.GetConditionField(key),
													sqlParser.GetTableName(),
													sqlParser.GetRowId()));
									// A null result set here abandons every mapping for the
									// operation.
									if (rs == null)
										return new Hashtable<String, String>();
									if (rs.next()) {
										tmpVal = DataUtils.RsReadString(rs, "__CND__");
										if (StringUtils.IsEmptyString(tmpVal) == false)
											condSentence += tmpVal;
										else
											condSentence += "NULL";
									} else
										condSentence += "NULL";

									rs.close();
								}
							}

							if (!StringUtils.IsEmptyString(table.GetMapTable(
									key, condSentence)))
								sqlMap = String.format(
										"SELECT ROWID FROM %s WHERE %s=%s",
										table.GetMapTable(key, condSentence),
										table.GetMapField(key, condSentence),
										sqlParser.GetFieldValue(key));
						}
					}

					// Used when there is no conditional mapping, or when the condition produced no
					// map table.
					if (StringUtils.IsEmptyString(sqlMap))
						sqlMap = String.format(
								"SELECT ROWID FROM %s WHERE %s=%s",
								table.GetMapTable(key), table.GetMapField(key),
								sqlParser.GetFieldValue(key));

					rs = db.executeQuery(sqlMap);

					if (rs == null)
						return new Hashtable<String, String>();

					String tmpRowId = null;
					// Se comprueba si el registro ha sido borrado o
					// se encontró el rowid.
					if (rs.next() == false)
						tmpRowId = "##DELETED##"; // Fue borrado después de
													// almacenar la operación en
													// replica-in
					else
						tmpRowId = DataUtils.RsReadString(rs, "ROWID");

					// An empty ROWID becomes "##NOMAP##". resolveMappings skips such fields on the
					// receiving side.
					if (StringUtils.IsEmptyString(tmpRowId))
						tmpRowId = "##NOMAP##"; // Borrado o no hay mapeo,
												// requiere descargar la tabla
												// maestra

					mappings.put(key, tmpRowId);
					rs.close();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (rs != null)
				closeResultSetSafely(rs);
			return new Hashtable<String, String>();
		}

		return mappings;
	}

	/**
	 * Posts device facts as command 42 with one serialized "plist" table. Text values are wrapped
	 * in double quotes and numeric ones are not. Returns true only on status 0, and a 233 reply
	 * logs off. runCycle only acts on a false result by logging on again when the session is gone.
	 */
	private boolean doInventary(final Context context) {
		try {					
			Hashtable<String, String> params = new Hashtable<String, String>();
			
			String osVersion = "\"" + Build.VERSION.RELEASE + "\"";
			String deviceInfo = Utils.getReplicaInventaryDeviceInfo(context, true);			

			params.put("OS", "\"Android\"");
			params.put("OSVERSION", osVersion);
			params.put("DEVICEINFO", deviceInfo);
			// ISDEVICEROOTED is "1" or "0" straight from Utils. The next key is inverted: "1" when
			// the app is not exempt from battery optimizations.
			params.put("ISDEVICEROOTED", Utils.isDeviceRooted(context) ? "1" : "0");
			params.put("ISTASKKILLERINSTALLED", Utils.isIgnoringBatteryOptimizations(context) ? "0" : "1");
						
			StringBuilder versionInfo = new StringBuilder("\"");
			RplUtils.addFrameworkVersion(context, versionInfo);
			RplUtils.addLiveVersion(context, versionInfo);
			versionInfo.append("\"");

			params.put("FRAMEWORKVERSION", versionInfo.toString());
			params.put("INVENTARYDATE", "\"" + GregorianCalendar.getInstance().getTime().toLocaleString() + "\"");

			addBatteryInfo(params);
			addMemoryInfo(context, params);
			addSdcardInfo(params);

			final RplCommand postCmd = new RplCommand();
			postCmd.setCommand(42);
			postCmd.SerializeBinParam("plist", params);
			postCmd.setParam("ts", getTs());

			postCmd.setSID(appDescriptor.getSessionId());
			byte[] sendBuffer = postCmd.prepareBuffer(appDescriptor);

			final RplCommand retCmd = this.appDescriptor.transferData(_REPLICA_URL,
					sendBuffer, appDescriptor.getTimeOut());

			if (retCmd == null)
				return false;

			if (retCmd.getRetStatus() == 0)
				return true;
			else if (retCmd.getRetStatus() == 233)
				logoff();

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Converts block counts to bytes. For example, 1000 available blocks of 4096 bytes give
	 * 4,096,000 free bytes, and the used size is the total minus that.
	 */
	private void addSdcardInfo(Hashtable<String, String> params) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long availableBlocks = stat.getAvailableBlocks();

		long totalSDBytes = totalBlocks * blockSize;
		long freeBytes = availableBlocks * blockSize;
		long usedBytes = totalSDBytes - freeBytes;

		params.put("SDTOTAL", String.valueOf(totalSDBytes));
		params.put("SDUSED", String.valueOf(usedBytes));
	}

	/**
	 * Reads the BatteryData given to runCycle, so it is only valid during a cycle. The temperature
	 * reading is sent divided by 10.
	 */
	private void addBatteryInfo(Hashtable<String, String> params) {
		params.put("BATTERY",
				String.valueOf(this.batteryData.getBatteryLevel()));
		params.put("TEMPERATURE",
				String.valueOf(this.batteryData.getBatteryTemperature() / 10));
	}

	/**
	 * MEMTOTAL is the device total from ActivityManager. MEMUSED is this process's private dirty,
	 * PSS and shared dirty sizes, which Debug.MemoryInfo reports in kB, each multiplied by 1000.
	 * For example, 2000 + 5000 + 1000 kB gives 8,000,000.
	 */
	private void addMemoryInfo(final Context context, Hashtable<String, String> params) {
		final Context applicationContext = context.getApplicationContext();
		final ActivityManager activityManager = this.getActivityManager(applicationContext);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(debugMemoryInfo);

		long totalMemoryUsed = debugMemoryInfo.getTotalPrivateDirty()
				* 1000
				+ debugMemoryInfo.getTotalPss()
				* 1000
				+ debugMemoryInfo.getTotalSharedDirty()
				* 1000;

		params.put("MEMTOTAL", String.valueOf(memoryInfo.totalMem));
		params.put("MEMUSED", String.valueOf(totalMemoryUsed));
	}

	/**
	 * Throws rather than returning null, so addMemoryInfo fails inside doInventary's catch block.
	 */
	private ActivityManager getActivityManager(final Context applicationContext) {
		final Object systemService = applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
		if (systemService instanceof ActivityManager)
			return (ActivityManager) systemService;

		throw new NullPointerException(
				"Cannot obtain ActivityManager service");
	}

	/**
	 * Looks up every field of the operation as "table.field" in lower case. Each match has its
	 * value queued as a file URI, for download (In) or upload (Out). A null list means initialize
	 * never ran, and then nothing is queued.
	 */
	public void checkFileFields(Context context, SqlParser sqlParser,
			ReplicaType replicaType) {
		if (m_fieldsForFiles == null)
			return;
		
		String tableName = sqlParser.GetTableName().toLowerCase();
		Enumeration enumFields = sqlParser.GetFields().keys();
		while (enumFields.hasMoreElements()) {
			String fieldKey = (String) enumFields.nextElement();
			StringBuilder tblBuilder = new StringBuilder(tableName).append(".");
			tblBuilder.append(fieldKey.toLowerCase());
			if (m_fieldsForFiles.contains(tblBuilder.toString()))
				addFileToQueue(context, sqlParser.GetFieldValue(fieldKey),
						replicaType);
		}
	}

	/**
	 * Calls the method addFileToQueue of the class DatabaseFilesHelper.
	 * 
	 * @param context
	 *            Contexto de la aplicacion
	 * @param fileURI
	 *            URI del archivo a registrar.
	 * @param replicaType
	 *            In, da a entender que el archivo sera descargado. Out, da a
	 *            entender que el archivo sera subido al server.
	 */
	private void addFileToQueue(Context context, String fileURI,
			ReplicaType replicaType) {
		DatabaseFilesHelper.addFileToQueue(context, fileURI, replicaType,
				appDescriptor.getReplicaLicense(), appDescriptor.getAppName(), appDescriptor.getFilesPath());
	}

	/**
	 * Records the last failed operation and the local time of the failure.
	 */
	void setReplicaLog(String rowId, String sql, String errDesc) {
		_LAST_ROWID = rowId;
		_LAST_SQL = sql;
		_LAST_ERROR = errDesc;

		Calendar cal = Calendar.getInstance();
		_LAST_TIME = cal.getTime().toString();
	}

	/**
	 * Opens and closes its own connection on each call. Any failure, including a null connection,
	 * is rethrown as a plain "SQLERROR" exception, after _dbCorrupted is set if the message
	 * mentions a disk image. executeSqlIn catches it and reports the ROWID lookup error.
	 */
	private boolean checkIfRowIdExists(String rowID, String tableName)
			throws Exception {
		ResultSet rs = null;

		String query = null;
		Connection db = null;

		try {
			db = DriverManager.getConnection(_DB_CNNSTR);
			if (db == null)
				throw new NullPointerException(
						"RplService.checkIfRowIdExists(): Error, cannot obtain database connection to file "
								+ _DB_CNNSTR);

			query = "SELECT ID FROM " + tableName + " WHERE ROWID='" + rowID
					+ "'";
			rs = db.executeQuery(query);

			return rs.next();
		} catch (Exception ex) {
			final String errorMessage = Utils.getThrowableMessage(ex);

			if (errorMessage.toLowerCase().contains("disk image"))
				_dbCorrupted = true;

			throw new Exception("SQLERROR");
		} finally {
			closeResultSetSafely(rs);
			closeConnectionSafely(db);
		}
	}

	/**
	 * The flag is raised before the thread starts, so the polling loops see the batch as running
	 * at once. Callers check the flag before calling, except doReplicaInNewBlock in asynchronous
	 * mode, which has just reset it.
	 */
	private void runBatch() {
		_BatchIQUEUERunning = true;
		if (appDescriptor.getLogLevel() > 1)
			RplLogger.LogDebug(" *** RPL REC: Start Batch Process Operation.");
		BatchThread thread = new BatchThread(_context, appDescriptor, this);
		thread.start();
	}

	/**
	 * Applies one incoming operation in three steps. First it checks whether the target ROWID
	 * exists and adjusts the operation type. Then it resolves mappings. Last it runs the
	 * statement, through ContentValues when possible or as plain SQL otherwise. Returns true when
	 * the operation is applied, and also when a delete targets a row that is already gone.
	 */
	private boolean executeSqlIn(SqlParser sqlParser,
			Hashtable<String, String> mappings, String oid, int repCount) {
		ContentValues cvValues = null;
		String whereSentence = null;
		Connection db = null;
		int rc = 0;
		String rowID = null;

		boolean existsRowId = false, bUsePlainSql = false;
		int oldSqlType = sqlParser.GetSqlType();

		/* Obtener el ROWID y verificar su existencia */
		try {
			if (appDescriptor.getLogLevel() > 0)
				RplLogger.LogDebug(" *** RPL GET ROWID: Table name: "
						+ sqlParser.GetTableName() + "\r\n" + "SQL:"
						+ sqlParser.GetSentence());

			rowID = sqlParser.GetRowId();

			existsRowId = checkIfRowIdExists(rowID, sqlParser.GetTableName());

			switch (oldSqlType) {
			// A type 1 operation whose ROWID already exists becomes type 3 keyed on that ROWID.
			// For example, ROWID "A1" gives WHERE ROWID='A1', and the ROWID field is removed so
			// the statement does not rewrite it.
			case 1:
				if (existsRowId) {
					oldSqlType = 3;
					sqlParser.SetSqlType(oldSqlType);

					// Hacer un dictionary search para el nombre del campo de
					// rowid
					sqlParser.GetFields().remove(sqlParser.GetRowIdFieldName());

					whereSentence = " WHERE " + sqlParser.GetRowIdFieldName()
							+ "='" + rowID + "'";

					sqlParser.SetWhereSentence(whereSentence);
				}

				break;
			// Deleting a row that does not exist counts as done. A warning is sent first if the
			// descriptor asks for warnings.
			case 2:
				if (!existsRowId) {
					if (appDescriptor.getSendWarning())
						sendError("ROWID Not exist in DELETE OPERATION.",
								"Table Name: " + sqlParser.GetTableName()
										+ "   ROWID: " + rowID);

					return true;
				}
				break;
			// Changing a missing row cannot proceed, so the caller is told to request its history.
			case 3:
				if (!existsRowId) {
					m_bAskHistory = true;
					return false;
				}
				break;
			}

		} catch (Exception ex) {
			final String errorMessage = "Error while trying to get ROWID.\n"
					+ "Table name: " + sqlParser.GetTableName() + "\n"
					+ "SQL:" + sqlParser.GetSentence() + "\n"
					+ Utils.getThrowableMessage(ex);

			RplLogger.LogError(errorMessage, ex);
			sendError("Error try to get ROWID.", errorMessage);

			_ERROR_CODE = -1;
			return false;
		}

		// The local ID column is removed from the field set before the SQL is regenerated and the
		// ContentValues are built.
		sqlParser.GetFields().remove("ID");

		// Resolver mappings
		if ((mappings.size() > 0)) {
			if (resolveMappings(sqlParser, mappings, oid, repCount) == false) {
				sendError("Error Resolve Mappings", "");
				return false;
			}
		}

		String tableName = sqlParser.GetTableName();
		// Regenerated after mapping, so the text carries the resolved local ids. It is also the
		// text that logs and error reports show.
		String sql = sqlParser.RegenerateSql();

		try {
			// A null result marks fields that contain formulas or functions, which must run as
			// plain SQL.
			cvValues = SqlParser.convertFieldsToContentValues(sqlParser
					.GetFields());

			if (cvValues != null) {
				whereSentence = SqlParser.getWhereOnlyFields(sqlParser
						.GetWhereSentence());
				if (appDescriptor.getLogLevel() > 0)
					RplLogger.LogDebug(" *** RPL SQL: No formula or functions. Using Content Values.");
			} else {
				if (appDescriptor.getLogLevel() > 0)
					RplLogger.LogDebug(" *** RPL SQL: SQL contain formulas or functions. Using direct SQL.");
				bUsePlainSql = true;
			}

			try {
				db = DriverManager.getConnection(_DB_CNNSTR);
				if (db == null)
					throw new NullPointerException(
							"RplService.executeSqlIn(): Error opening database connection to database file "
									+ _DB_CNNSTR);

				if (bUsePlainSql)
					rc = db.executeUpdate(sql);
				else
					rc = db.executeOperation(oldSqlType, tableName, cvValues,
							whereSentence);

				db.close();

				// A statement that touches no row counts as a failure, and the counter only rises
				// on success.
				if (rc == 0)
					throw new Exception(
							"No records affected after command execution.");
				_recordsRX++;

			} catch (Exception ex) {
				if (db != null)
					db.close();

				final String errorMessage = Utils.getThrowableMessage(ex);
				RplLogger.LogError(" *** RPL IN: operation failed: "
						+ errorMessage + "\nSQL:" + sql);

				sendError("SQL error: " + errorMessage, sql);

				_ERROR_CODE = -1;
				return false;
			}

			if (appDescriptor.getLogLevel() > 0)
				RplLogger.LogDebug(" *** RPL IN: operation success: " + sql);

			// Lower-cased table names collected for the REPLICA_OK broadcast, each stored once.
			if (StringUtils.IsEmptyString(sqlParser.GetTableName()) == false
					&& lstReplicaTables.contains(sqlParser.GetTableName()
							.toLowerCase()) == false)
				lstReplicaTables.add(sqlParser.GetTableName().toLowerCase());
		} catch (Exception ex) {
			ex.printStackTrace();
			String lastError = ex.getMessage();
			if (TextUtils.isEmpty(lastError))
				lastError = Utils.getThrowableMessage(ex);

			setReplicaLog(rowID, sql, lastError);
			RplLogger.LogError(" *** RPL IN: operation failed: " + sql);

			sendError("SQL error: " + lastError, sql);

			_ERROR_CODE = -1;
			return false;
		}

		return true;
	}

	/**
	 * The inverse of buildMappings for incoming types 1 and 3: each mapped ROWID is replaced by
	 * the referenced row's local integer field, ID by default. For example, CLIENT="A1" runs
	 * SELECT ID AS ID FROM clients WHERE ROWID='A1' and sets CLIENT=15. "##DELETED##" becomes
	 * NULL, and "##NOMAP##" leaves the value as sent. Other operation types, and tables without
	 * mappings, return true at once.
	 */
	private boolean resolveMappings(SqlParser sqlParser,
			Hashtable<String, String> mappings, String oidSrv, int repCount) {
		TableMapping table = null;
		String mapSql = null;

		int sentencetype = sqlParser.GetSqlType();
		if (sentencetype == 1
				|| sentencetype == 3) {
			table = m_mapper.GetTableMapping(sqlParser.GetTableName());
			if (table == null)
				return true;
		} else
			return true;

		// Opened only after the early returns. Every exit below closes it.
		Connection db = DriverManager.getConnection(_DB_CNNSTR);

		ResultSet rs = null;

		try {
			Enumeration mapFieldEnumerator = mappings.keys();
			while (mapFieldEnumerator.hasMoreElements()) {
				String key = (String) mapFieldEnumerator.nextElement();
				String mapVal = mappings.get(key);

				if (mapVal == null)
					throw new NullPointerException(
							"RplService.resolveMappings(): Error, cannot obtain ROWID");

				if (mapVal.equals("##DELETED##")) // Se borro el registro su
													// referencia local
				{
					sqlParser.SetFieldValue(key, "NULL");
					continue;
				}

				if (mapVal.equals("##NOMAP##")) // La tabla mapeadora no tiene
												// informacion, requiere
												// descargar tabla maestra
					continue;

				mapSql = null;

				// The condition value comes from the statement, or for non-type-1 operations
				// missing the field, from the local row whose ROWID is the mapped value.
				if (table.HasConditions(key)) {
					/* Buscar rowid de mapeo filtrado por la condicion */
					String fldCnd = table.GetConditionField(key);
					if (!StringUtils.IsEmptyString(fldCnd)) {
						String tmpCondition = fldCnd + "=";
						String tmpVal = null;

						if (sentencetype == 1) {
							if (sqlParser.FieldExists(key)) {
								tmpVal = sqlParser.GetFieldValue(table
										.GetConditionField(key));
								tmpCondition += tmpVal;
							} else
								tmpCondition += "NULL";
						} else {
							if (sqlParser.FieldExists(key)) {
								tmpVal = sqlParser.GetFieldValue(key);
								tmpCondition += tmpVal;
							} else {
								/*
								 * El campo no existe en el SQL y no se
								 * realiza el INSERT pero es necesario el
								 * campo para el mapeo con lo que hay que
								 * buscarlo en la base de datos despues de
								 * salvar la operación
								 */
								rs = db.executeQuery(String
										.format("SELECT %s AS __CND__ FROM %s WHERE ROWID='%s'",
												table
														.GetConditionField(key),
												sqlParser.GetTableName(),
												mapVal));
								if (rs == null)
									tmpCondition += "NULL";
								else {
									if (rs.next()) {
										tmpVal = DataUtils.RsReadString(rs, "__CND__");
										if (StringUtils.IsEmptyString(tmpVal) == false)
											tmpCondition += tmpVal;
										else
											tmpCondition += "NULL";
									} else
										tmpCondition += "NULL";

									rs.close();
									rs = null;
								}
							}
						}

						if (!StringUtils.IsEmptyString(table.GetMapTable(
								key, tmpCondition)))
							mapSql = String.format(
									"SELECT %s AS ID FROM %s WHERE ROWID='%s'",
									table.GetMapField(key, tmpCondition),
									table.GetMapTable(key, tmpCondition),
									mapVal);
					}
				}

				// fields without a conditional mapping use the default map table
				if (!StringUtils.IsEmptyString(mapSql)) {
					// conditional mapping query already built above
				} else if (StringUtils.IsEmptyString(table.GetMapTable(key)) == false) {
					String integerField = table.GetMapField(key);
					if (StringUtils.IsEmptyString(integerField))
						integerField = "ID";

					mapSql = String.format(
							"SELECT %s AS ID FROM %s WHERE ROWID='%s'",
							integerField, table.GetMapTable(key), mapVal);
				} else {
					RplLogger
							.LogError(String
									.format("MAPERR: No hay mapeo para el campo %s en el cliente.",
											key));
					sendError("Mapping Error for field " + key, "");
					closeConnectionSafely(db);
					return false;
				}

				rs = db.executeQuery(mapSql);
				if (rs == null) {
					closeConnectionSafely(db);
					sendError("SQL Error", mapSql);
					return false;
				}

				// A found row gives the local id, read through the map field name, or through "ID"
				// when the field name is empty.
				if (rs.next()) {
					String tmpVal = table.GetMapField(key);
					if (StringUtils.IsEmptyString(tmpVal))
						tmpVal = "ID";

					sqlParser.SetFieldValue(key,
							StringUtils.SafeToString(DataUtils.RsReadLong(rs, tmpVal)));
				} else // requiere mapeo historico, donde la fila es un
						// UPDATE.
				{
					// Missing referenced row: the download is paused, and history is requested
					// with repCount + 1. Reply 0 sets _ERROR_CODE to -2 and fails, so
					// doReplicaInNewBlock repeats the cycle. Reply 219 means the server cannot
					// resolve the history, so the field becomes NULL and the operation continues.
					// Reply 233 zeroes the session. Every other reply fails the operation.
					RplLogger.LogError(" *** RPL IN: Need history. ***");
					_BatchDownloadPaused = true;
					_ERROR_CODE = -1;
					closeConnectionSafely(db);
					int rc = requestHistoric(mapVal,
							table.GetMapTable(key), oidSrv, repCount + 1);
					if (rc == 0 || rc == 219) {
						_BatchDownloadPaused = false;
						_LAST_ERROR = "";
						_LAST_SQL = "";

						if (rc == 219) {
							_ERROR_CODE = 0; // Historico no
												// resuelto,
												// continuar
												// operación
												// como si no
												// lo
												// requiriera
							sqlParser.SetFieldValue(key, "NULL");

							sendError(
									"No history can resolve in server for mapping. Continue to next",
									mapSql);
							closeResultSetSafely(rs);
							return true;
						}

						_ERROR_CODE = -2;
						closeResultSetSafely(rs);
						return false;
					} else if (rc == 233) {
						initSid();
					}

					_BatchDownloadPaused = false;
					RplLogger
							.LogError(" *** RPL IN: Error requesting history. ***");
					closeResultSetSafely(rs);
					return false;
				}

				closeResultSetSafely(rs); // Reiniciar a null el rs para el
											// proximo
											// campo
			}

			closeConnectionSafely(db);
		} catch (Exception ex) {
			closeResultSetSafely(rs);
			closeConnectionSafely(db);
			sendError("SQL Error.", Utils.getThrowableMessage(ex));
			return false;
		}

		return true;
	}

	/**
	 * Checks if the download is paused.
	 *
	 * @return true if the download should exit completely, false otherwise
	 * @throws InterruptedException
	 */
	public boolean checkIfBatchDownloadPaused() throws InterruptedException {
		// Polls every 200 ms while the download is paused, then reports whether it must stop.
		// doReplicaInBlock keeps looping while this returns false.
		if (_BatchDownloadPaused)
			while (_BatchDownloadPaused) {
				Thread.sleep(200);
			}

		return _BatchDownloadExit;
	}

	/**
	 * Smallest queue ID above the cursor, so operations go out in ID order.
	 */
	private String BuildNextOperationQuery(int lastId) {
		return "SELECT MIN(ID) AS ID FROM master_replica_queue WHERE ID >"
				+ lastId;
	}

	/**
	 * Reads the next queued operation after lastId. It returns 202 when none is left, either
	 * because no row comes back or because the minimum reads as 0. It returns 220 when the row
	 * disappears or a read fails. Otherwise it fills in the ID, the parsed SQL, the OPERID (a
	 * random UUID if empty), the timestamp (now if empty), the mappings, and queues file fields
	 * for upload.
	 */
	private SqlData GetNextOperation(Connection db, int lastId) {
		String sql = "";
		ResultSet rs = null;
		SqlData cmdResponse = new SqlData(m_strRowIdField);

		try {
			String query = null;

			query = BuildNextOperationQuery(lastId);
			rs = db.executeQuery(query);
			if (rs.next()) {
				int minID = DataUtils.RsReadInt(rs, "ID");
				if (minID == 0) {
					closeResultSetSafely(rs);
					cmdResponse.setCmdResult(202);
					return cmdResponse;
				}

				cmdResponse.setLastId(minID);
				rs.close();
				rs = null;
			} else {
				closeResultSetSafely(rs);
				cmdResponse.setCmdResult(202);
				return cmdResponse;
			}

			cmdResponse.setRecordId(cmdResponse.getLastId());
			query = "SELECT * FROM master_replica_queue WHERE ID="
					+ cmdResponse.getLastId();

			rs = db.executeQuery(query);
			if (rs.next()) {
				sql = DataUtils.RsReadString(rs, "SQL");
				cmdResponse.ParseSqlString(sql);
				String opId = DataUtils.RsReadString(rs, "OPERID");
				if (TextUtils.isEmpty(opId))
					cmdResponse.setOperId(UUID.randomUUID().toString());
				else
					cmdResponse.setOperId(opId.toString());

				String tms = DataUtils.RsReadString(rs, "TIMESTAMP");
				if (TextUtils.isEmpty(tms))
					cmdResponse
							.setTimestamp(RplUtils.DATE_FORMAT_SPAIN.format(Calendar.getInstance()
									.getTime()));
				else
					cmdResponse.setTimestamp(tms);

				rs.close();
				rs = null;
			} else {
				closeResultSetSafely(rs);
				cmdResponse.setCmdResult(220);
				return cmdResponse;
			}
		} catch (Exception ex) {
			final String errorMessage = Utils.getThrowableMessage(ex);
			closeResultSetSafely(rs);
			closeConnectionSafely(db);
			cmdResponse.setCmdResult(220);
			cmdResponse.setCmdResultDsc(errorMessage);
			return cmdResponse;
		}

		try {
			SqlParser sqlParser = cmdResponse.getParser();
			cmdResponse.setMappings(buildMappings(db, sqlParser));

			if (m_bFilesSupport) {
				try {
					checkFileFields(_context, sqlParser, ReplicaType.Out);
				} catch (Exception e) {
					// No debe alterar el proceso principal
					e.printStackTrace();
				}
			}

		} catch (Exception ex) {
			final String errorMessage = Utils.getThrowableMessage(ex);
			cmdResponse.setCmdResult(220);
			cmdResponse.setCmdResultDsc(errorMessage);
			RplLogger.LogError(" *** RPL: GetNextOperation() error", ex);
			return cmdResponse;
		}

		return cmdResponse;
	}

	/**
	 * Deletes every queue row up to and including the confirmed ID in one statement. For example,
	 * 57 removes IDs 1 to 57, so everything the server acknowledged is gone even if the block held
	 * fewer rows.
	 */
	private boolean CompleteSentOperation(Connection db, int id) {
		StringBuilder query = new StringBuilder(
				"DELETE FROM master_replica_queue WHERE ");
		query.append("ID");
		query.append(" <=");
		query.append(id);

		try {
			db.execute(query.toString());
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Fills blocks of up to getBatch() operations from the queue and posts each one as command 46
	 * with the bytes in "data". The server answers with the last OPERID it stored ("loid"); that
	 * OPERID is turned back into a local ID and the queue is trimmed up to it. The loop repeats
	 * until a block comes out empty, which returns true. Any failure returns false.
	 */
	private boolean SendMultipleRecords() {
		Connection db = null;
		final int maxFillRetries = 3;

		try {
			SqlData sqlData = null;

			m_strRowIdField = "ROWID";
			int numOperations = appDescriptor.getBatch();
			db = DriverManager.getConnection(_DB_CNNSTR);

			// Cursor over queue IDs. It is not reset between blocks, so each block starts after
			// the last operation added.
			int id = 0;

			while (true) {
				BatchOperations batchOP = new BatchOperations(BLOCK_VERSION,
						m_strRowIdField, new LangModule(), this.appDescriptor);
				// Blocks go out uncompressed, with the SQL not pre-parsed.
				batchOP.getHeader().setCompression(0);
				batchOP.setPreparsedSqls(false);

				int i = 0;
				while (i < numOperations) {
					sqlData = GetNextOperation(db, id);
					if (sqlData == null) {
						sendError("GetNextOperation failed.", "");
						return false;
					} else if (sqlData.getCmdResult() == 220) {
						sendError(sqlData.getCmdResultDsc(), "");
						return false;
					} else if ((sqlData.getCmdResult() == 202)
							&& (i > 0)) {
						break;
					} else if ((sqlData.getCmdResult() == 202)
							&& (i <= 0)) {
						if (sqlData.getCmdResult() == 0) {
							if (this.appDescriptor.getLogLevel() > 0)
								RplLogger
										.LogDebug(" *** RPL OUT: no more operations to send");

							return true;
						}
					}

					// Only result 0 adds an operation. Its record id is its 0-based position
					// inside the block.
					if (sqlData.getCmdResult() == 0) {
						id = sqlData.getLastId();

						sqlData.setRecordId(i); // Valor incremental para procesar
												// desde las operaciones
												// recibidas en el BloqueSend

						if (this.appDescriptor.getLogLevel() > 0)
							RplLogger.LogDebug("*** RPL BATCH: Add operation: "
									+ sqlData.RegenerateSql());

						batchOP.AddOperation(sqlData);

						i++;
						continue;

					} else
					// then bloque incompleto
					if ((sqlData.getCmdResult() == 100)
							|| (sqlData.getCmdResult() == 202)
							|| (sqlData.getCmdResult() == 211)) {
						batchOP.setFillRetry(batchOP.getFillRetry() + 1);
						if (batchOP.getFillRetry() > maxFillRetries) {
							if (batchOP.getHeader().getNumOpers() == 0
									&& sqlData.getCmdResult() == 211)
								return false;

							break;
						}

						continue;
					} else
						return false; // error fatal   
				}

				// Nothing left to send ends the upload successfully.
				if (batchOP.getHeader().getNumOpers() == 0)
					return true;

				byte[] binData = batchOP.Write();
				if (binData == null)
					return false;

				// Send data
				RplCommand postCmd = new RplCommand();
				postCmd.setCommand(46);
				postCmd.setSID(this.appDescriptor.getSessionId());

				String timeStamp = RplUtils.DATE_FORMAT_SPAIN.format(Calendar
						.getInstance().getTime());
				postCmd.setParam("ts", timeStamp);

				postCmd.setBinParam("data", binData);

				byte[] sendBuffer = postCmd.prepareBuffer(this.appDescriptor);

				if (this.appDescriptor.getLogLevel() > 0)
					RplLogger.LogDebug("*** RPL BATCH: sending.");

				RplCommand retCmd = this.appDescriptor.transferData(
						_REPLICA_URL, sendBuffer, this.appDescriptor.getTimeOut());
				if (retCmd == null)
					return false;

				if (retCmd.getRetStatus() != 0) {
					RplLogger.LogError(retCmd.getStringResult());
					logoff();
					return false;
				}

				String lastSendOperID = retCmd.getParam("loid");
				if (StringUtils.IsEmptyString(lastSendOperID)) {
					RplLogger
							.LogError("Error, server did not respond with the last OPERID received. Possible version mismatch between server and client.");
					return false;
				}

				if (this.appDescriptor.getLogLevel() > 0)
					RplLogger.LogDebug("*** RPL BATCH: Send OK.");

				// The acknowledged OPERID must exist locally, or nothing is removed and the send
				// fails.
				ResultSet rs = db
						.executeQuery("SELECT ID FROM master_replica_queue WHERE OPERID='"
								+ lastSendOperID + "'");
				if (rs == null) {
					RplLogger
							.LogError("Error sending data block to server. Confirmation stage failed.");
					return false;
				}

				if (!rs.next()) {
					RplLogger
							.LogError("Error sending data block to server. No operations with confirmed OPERID were found.");
					rs.close();
					return false;
				}

				int confirmSentID = DataUtils.RsReadInt(rs, "ID");
				rs.close();

				if (confirmSentID <= 0) {
					RplLogger
							.LogError("The ID of the last operation sent by server is not correct.");
					return false;
				}

				if (!CompleteSentOperation(db, confirmSentID)) {
					RplLogger
							.LogError("Error while completing send operation.");
					return false;
				}

				if (this.appDescriptor.getLogLevel() > 0)
					RplLogger
							.LogDebug("*** RPL BATCH: Last Send OperID: "
									+ lastSendOperID);

				// Adds the block's operation count to the session total and saves it.
				_recordsTX += batchOP.getHeader().getNumOpers();
				updateFixedRecordsWidget(_context,
						this.appDescriptor.getAppName());

				if (this.appDescriptor.getLogLevel() > 0)
					RplLogger.LogDebug("*** RPL: Block sent correctly.");

			}
		} catch (Exception e) {
			RplLogger
					.LogError(
							" *** RPL OUT SendMultipleRecords, error while trying to complete send operation",
							e);
			return false;
		} finally {
			closeConnectionSafely(db);
		}
	}

	/**
	 * Discards everything staged in the incoming queue for this license.
	 */
	private void removeAllIQueue() {
		DatabaseIQUEUEHelper.getInstance(_context,
				appDescriptor.getReplicaLicense())
				.deleteAllFromMasterReplicaIQueue();
	}

	/**
	 * Returns the helper's result, or -1 when it throws. doReplicaInBlock treats any negative
	 * value as failure.
	 */
	private int addNewOperationsToIQueue(BatchOperations batchOP,
			String appName) {
		int rs = -1;
		try {
			rs = DatabaseIQUEUEHelper.getInstance(_context,
					appDescriptor.getReplicaLicense())
					.addNewOperationsToIQueue(this, batchOP, appName,
							appDescriptor.getLogLevel());
		} catch (Exception e) {
			rs = -1;
			RplLogger.LogError(e);
		}
		return rs;

	}

	/**
	 * Handles the reply to command 30 and each command 31 that follows. Each block's "data" is
	 * read, staged into the incoming queue, and the batch thread is started if idle. Optionally
	 * the loop waits for the thread, then asks for the next block while reporting the last ids. A
	 * 202 reply returns true. An empty block, a pause ending in exit, or an exception ends the
	 * loop, and the result then follows _ERROR_CODE.
	 */
	public boolean doReplicaInBlock(String appName, RplCommand retCmd,
			boolean bWaitIQueue) {
		if (appDescriptor.getLogLevel() > 0)
			RplLogger.LogDebug(" *** RPL IN BLOCK: starting to receive operations");

		RplCommand copyCmd = null;

		if (retCmd == null) {
			RplLogger.LogDebug(" *** RPL IN BLOCK: retCmd is null.");
			return false;
		} else
			copyCmd = retCmd;

		try {

			while (!checkIfBatchDownloadPaused()) // Si esta pausada espera en
													// una tabla que esta
													// buscando
			{
				_LAST_ERROR = "";
				_LAST_SQL = "";

				// A null reply to the previous command 31 lands here on the next pass as a fatal
				// error.
				if (copyCmd == null) {
					_ERROR_CODE = -1;
					RplLogger
							.LogError(" *** RPL IN: Error in doReplicaInBlock(), retCmd == null");
					return false;
				} else if (copyCmd.getRetStatus() == 202) {
					if (appDescriptor.getLogLevel() > 0)
						RplLogger.LogDebug(" *** RPL IN: no records to receive");
					return true;
				} else if (copyCmd.getRetStatus() == 233) {
					RplLogger.LogDebug(" *** RPL IN: invalid session");
					logoff();
					return false;
				} else if (copyCmd.getRetStatus() != 0) {
					RplLogger.LogError(copyCmd.getStringResult());
					logoff();
					return false;
				}

				// The block is little-endian binary, decoded with the same BLOCK_VERSION used for
				// upload.
				byte[] BBlock = copyCmd.getBinParam("data");
				if (BBlock == null) {
					RplLogger.LogError("*** RPL IN ERROR: Data empty.");
					logoff();
					return false;
				}

				BatchOperations batchOP = new BatchOperations(BLOCK_VERSION,
						"ROWID", new LangModule(), appDescriptor);
				batchOP.Read(new LittleEndianDataInputStream(
						new ByteArrayInputStream(BBlock)));

				BatchHeader bh = batchOP.getHeader();
				if (appDescriptor.getLogLevel() > 0)
					RplLogger.LogDebug(" *** RPL IN: Batch Operations: "
							+ bh.getNumOpers());

				if (bh.getNumOpers() == 0) {
					break;
				}

				// Stops on a staging failure, or on an error already raised by the batch thread or
				// a history request.
				int rc = addNewOperationsToIQueue(batchOP, appName);
				if (rc < 0 || _ERROR_CODE != 0)
					return false;

				if (_BatchIQUEUERunning == false)
					runBatch();

				// Last ids of this block, echoed to the server as the acknowledgement in the next
				// request.
				String LID = String.valueOf(batchOP.getLastID());
				String LDMID = String.valueOf(batchOP.getLastDMID());
				String LOID = batchOP.getLastOperID();
				String LDOID = batchOP.getLastOperDMID();

				if (checkIfBatchDownloadPaused())
					break;

				// In synchronous mode the next block is requested only after the batch thread
				// finishes, and a fatal error then stops the download.
				if (bWaitIQueue) {
					// Scope - Esperar a IQUEUE
					while (_BatchIQUEUERunning) {
						Thread.sleep(100);
					}

					if (_ERROR_CODE == -1)
						return false;
				}

				// With no error the block's own last ids are acknowledged. After a resolved
				// history request (-2) the _last*Proc values are acknowledged instead.
				if (_ERROR_CODE == 0) {
					copyCmd = new RplCommand();
					copyCmd.setCommand(31);
					copyCmd.setParam("ts", getTs());
					copyCmd.setSID(this.appDescriptor.getSessionId());
					copyCmd.setParam("ldmid", LDMID);
					copyCmd.setParam("lid", LID);
					copyCmd.setParam("ldoid", LDOID);
					copyCmd.setParam("loid", LOID);
					copyCmd.setParam("nxt", "1");

					if (appDescriptor.getLogLevel() > 4)
						RplLogger.LogDebug(" *** RPL IN: Current SID: "
								+ RplUtils.getByteArrayRepresentation(appDescriptor.getSessionId()) + " appname: "
								+ appName);

					byte[] sendBuffer = copyCmd.prepareBuffer(appDescriptor);
					final RplCommand retCmd2 = appDescriptor.transferData(
							_REPLICA_URL, sendBuffer, appDescriptor.getTimeOut());
					copyCmd = retCmd2;

					if (retCmd2 != null) {
						if (retCmd2.getRetStatus() != 0
								&& !TextUtils.isEmpty(copyCmd.getStringResult())) {
							RplLogger.LogDebug(copyCmd.getStringResult());
						}
					}

				} else if (_ERROR_CODE == -2) {
					if (appDescriptor.getLogLevel() > 0)
						RplLogger.LogDebug(
								" *** RPL IN: Confirm historic to SID: " + RplUtils.getByteArrayRepresentation(this.appDescriptor.getSessionId() ) +
										" appname: " + appName);

					copyCmd = new RplCommand();

					copyCmd.setCommand(31);
					copyCmd.setParam("ts", getTs());
					copyCmd.setSID(this.appDescriptor.getSessionId());
					copyCmd.setParam("ldmid", String.valueOf(_lastDMIDServerProc));
					copyCmd.setParam("lid", String.valueOf(_lastIDServerProc));
					copyCmd.setParam("ldoid", _lastDMIDOperIDProc);
					copyCmd.setParam("loid", _lastIDOperIDProc);
					copyCmd.setParam("nxt", "1");

					byte[] sendBuffer = copyCmd.prepareBuffer(appDescriptor);
					final RplCommand retCmd2 = appDescriptor.transferData(
							_REPLICA_URL, sendBuffer, appDescriptor.getTimeOut());
					copyCmd = retCmd2;

					if (retCmd2 != null) {
						if (retCmd2.getRetStatus() != 0
								&& !TextUtils.isEmpty(copyCmd.getStringResult())) {
							RplLogger.LogDebug(copyCmd.getStringResult());
						}
					}
				}

			}
		} catch (Exception e) {
			_ERROR_CODE = -1;

			RplLogger.LogError(" *** RPL IN: Error in doReplicaInBlock()", e);
			RplLogger.updateWidgetWithError(_context, e);
		}

		return _ERROR_CODE == 0 ? true : false;
	}

	/**
	 * Resets the shared state, sends command 30, and hands the reply to doReplicaInBlock. It then
	 * makes sure the batch thread has run, waits for it, and turns _ERROR_CODE into a result. An
	 * error of -1 empties the incoming queue and is fatal. An error of -2 is reset, and after one
	 * second the caller is asked to repeat.
	 */
	public int doReplicaInNewBlock(String appName, boolean bwaitIQueue)
			throws InterruptedException {
		_ERROR_CODE = 0;
		_BatchIQUEUERunning = false;
		_BatchDownloadPaused = false;
		_BatchDownloadExit = false;
		_lastIDServerProc = -1;
		_lastDMIDServerProc = -1;
		_lastDMIDOperIDProc = "";
		_lastIDOperIDProc = "";

		// In asynchronous mode the thread starts before the download, so it can apply staged
		// operations while blocks arrive.
		if (bwaitIQueue == false)
			runBatch();

		// An all-zero session id cannot download, so the cycle fails before any request.
		if (this.appDescriptor.isValidSid() == false) {
			RplLogger
					.LogError(" *** RPL IN: Session Error -> Empty session key. ***");
			return REPLICA_IN_FATAL_ERROR;
		}

		final RplCommand postCmd = new RplCommand();
		postCmd.setCommand(30);
		postCmd.setParam("ts", getTs());

		postCmd.setSID(this.appDescriptor.getSessionId());

		if (this.appDescriptor.getLogLevel() > 4)
			RplLogger
					.LogDebug(" *** RPL IN: Current SID: "
							+ RplUtils.getByteArrayRepresentation(this.appDescriptor.getSessionId())
							+ " appname: " + appName);

		byte[] sendBuffer = postCmd.prepareBuffer(appDescriptor);
		RplCommand retCmd = this.appDescriptor.transferData(_REPLICA_URL,
				sendBuffer, appDescriptor.getTimeOut());

		boolean bReplica = retCmd != null;

		if (bReplica)
			bReplica = doReplicaInBlock(appName, retCmd, this.appDescriptor.isDoSyncReplicaIn());

		// Starts the thread if no block started it, so operations left in the queue are still
		// applied.
		if (_BatchIQUEUERunning == false && _ERROR_CODE == 0)
			runBatch();

		// Scope - Esperar a IQUEUE
		while (_BatchIQUEUERunning) {
			Thread.sleep(100);
		}

		if (_ERROR_CODE == -1) {
			RplLogger.LogError(" *** RPL IN: Clean iqueue by error. ***");
			removeAllIQueue();
			return REPLICA_IN_FATAL_ERROR;
		} else if (_ERROR_CODE == -2) {
			_ERROR_CODE = 0;

			RplLogger.LogError(" *** RPL IN: repeat cycle by historic error. ***");

			Thread.sleep(1000); // Pause 1 sec for rest to the other process

			return REPLICA_IN_REPEAT;
		}

		// A session lost during the download makes the cycle fatal even if the blocks succeeded.
		if (bReplica && !this.appDescriptor.isValidSid()) {
			RplLogger
					.LogError(" *** RPL IN Block: Session Error -> Empty session key. ***");
			return REPLICA_IN_FATAL_ERROR;
		}

		return bReplica ? REPLICA_IN_OK : REPLICA_IN_FATAL_ERROR;
	}

	/**
	 * Sends command 12 with the ROWID, table, server OPERID and history depth ("dmidpr"), and
	 * returns the server status. It returns 182 when there is no reply, and also on an exception,
	 * which additionally zeroes the session. m_bAskHistory is cleared once a reply, or no reply,
	 * comes back.
	 */
	public int requestHistoric(String rowId, String tableName,
			String oidSrv, int dmIDPr) {
		int rc = 0;

		try {
			if (this.appDescriptor.getLogLevel() > 0)
				RplLogger.LogDebug(" *** RPL IN: requesting historic od record: "
						+ rowId + " Tbl: " + tableName);

			if (this.appDescriptor.getLogLevel() > 4)
				RplLogger
						.LogDebug(" *** RPL IN: Current SID: "
								+ RplUtils.getByteArrayRepresentation(this.appDescriptor.getSessionId()) + " appname: "
								+ this.appDescriptor.getAppName());

			final RplCommand postCmd = new RplCommand();
			postCmd.setCommand(12);
			postCmd.setParam("rid", rowId);
			postCmd.setParam("tbl", tableName);
			postCmd.setParam("oid", oidSrv);
			postCmd.setParam("dmidpr", String.valueOf(dmIDPr));
			postCmd.setParam("ts", getTs());

			postCmd.setSID(this.appDescriptor.getSessionId());
			byte[] sendBuffer = postCmd.prepareBuffer(appDescriptor);

			RplCommand retCmd = this.appDescriptor.transferData(_REPLICA_URL,
					sendBuffer, appDescriptor.getTimeOut());

			m_bAskHistory = false;

			if (retCmd == null)
				return 182;

			if (retCmd.getRetStatus() != 0)
				RplLogger.LogDebug(retCmd.getStringResult());
			
			rc = retCmd.getRetStatus();
		} catch (Exception e) {
			e.printStackTrace();
			initSid();
			rc = 182;
		}

		return rc;
	}

	/**
	 * Rebuilds the SqlMapper from the database. It returns false if the connection or the mapper's
	 * initialization fails, and closes the connection in every case.
	 */
	public boolean initRL() {
		boolean bInit = true;
		
		_rlTable.clear();
		SqliteConnection db = null;

		try {
			db = DriverManager.getConnection(_DB_CNNSTR);

			m_mapper = new SqlMapper("ROWID");

			try {
				bInit = m_mapper.Initialize(db, false);
			} catch (Exception ex) {
				RplLogger.LogError(ex);
				bInit = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bInit = false;
		} finally {
			closeConnectionSafely(db);
		}

		return bInit;
	}

	/**
	 * Close helpers that skip null and only log failures, so cleanup never hides the original
	 * outcome.
	 */
	private static void closeResultSetSafely(ResultSet result) {
		if (result == null)
			return;

		try {
			result.close();
		} catch (Exception e) {
			// no interrumpir flujo principal
			RplLogger.LogError(e);
		}
	}

	private static void closeConnectionSafely(Connection connection) {
		if (connection == null)
			return;

		try {
			connection.close();
		} catch (Exception e) {
			RplLogger.LogError(e);
		}
	}

	/**
	 * Main cycle. On each pass it checks the radio, takes the server URL, logs on if needed, posts
	 * the inventory, uploads, checks the session, then downloads, unless the source is the secure
	 * provisioning cycle. Paths that break out of the loop end the cycle at once. An exception
	 * instead marks the pass as failed and, through recoveryAttempts, repeats it up to 3 more
	 * times. Afterwards it records the status, logs off unless the session is kept, and broadcasts
	 * the changed tables.
	 */
	public boolean runCycle(Context context, final BatteryData batteryData,
			String source) {
		_context = context;
		this.batteryData = batteryData;
		lstReplicaTables.clear();

		boolean bError = false;
		int recoveryAttempts = 0;
		// A failed pass repeats while recoveryAttempts is 0, 1 or 2, so at most four passes run.
		int retryAttempts = 3;

		this._stop = false;
		getRecordsCount(context, this.appDescriptor.getAppName());

		while (true) {
			bError = false;
			if (this._stop)
				break;
			if (this.appDescriptor.getLogLevel() > 0)
				RplLogger.LogDebug(" *** RPL: starting main ");
			_running = true;

			if (this.appDescriptor.getLogLevel() > 0)
				RplLogger.LogDebug(" *** RPL: start database connection ");

			_operationsByTable.clear();

			try {
				// With no radio the pass ends without error, so the cycle stops and is still
				// recorded as a successful sync.
				if ((RplUtils.isRadioOn(_context))) {
					_REPLICA_URL = appDescriptor.getReplicaAddress();
					RplLogger.updateWidget(context, R.string.startconnection);

					if (_REPLICA_URL == null) {
						RplLogger.LogDebug(" *** RPL: "
								+ context.getString(R.string.noserverurl));
						RplLogger.updateWidget(context,
								R.string.noserverurl);
						this._stop = true;
						bError = true;
						break;
					} else if (!isOnline()) {
						bError = !this.appDescriptor.doLogon();

						if (bError) {
							DatabaseFilesHelper.updateLogonStatus(_context,
									"logon error",
									this.appDescriptor.getAppName());
							break;
						}
					}

					DatabaseFilesHelper.updateLogonStatus(_context,
							this.appDescriptor.getAppName());

					if (isOnline()) {

						// A failed inventory is not fatal. It only triggers a new logon when the
						// session id has been zeroed.
						if (!doInventary(context))
							if (!isOnline()) {
								bError = !appDescriptor.doLogon();
								if (bError)
									break;
							}

						// Upload must succeed before any download is attempted. A failure logs off
						// and ends the cycle.
						if (!SendMultipleRecords()) {
							RplLogger.LogError(" *** RPL: Send failed. *** ");
							this._stop = true;
							RplLogger.updateWidgetWithError(context,
									new ReplicationException("Ha fallado el envío."));
							DatabaseFilesHelper
									.updateStatus(_context, "send",
											"Send failed.",
											this.appDescriptor.getAppName());
							logoff();
							bError = true;
							break;
						}

						updateFixedRecordsWidget(context,
								this.appDescriptor.getAppName());
						RplLogger.updateWidget(context,
								R.string.sendoper);
					}

					if (_lastRPL_CODE == 233) {
						RplLogger
								.LogError(" *** RPL Cycle: Session Error. No Session. *** ");
						DatabaseFilesHelper.updateStatus(_context, "session",
								"Session Error. No Session.",
								this.appDescriptor.getAppName());
						logoff();
						bError = true;
						break;
					}

					if (isOnline()) {
						if (isSecureProvisioningCycle(source))
							RplLogger.LogVerbose(" *** RPL IN: Skipping replica in because of secure provisioning cycle. ***");
						else if (!doReplicaIn(this.appDescriptor.getAppName())) {
							RplLogger.LogError(" *** RPL IN: Error receiving operations. ***");
							DatabaseFilesHelper
									.updateStatus(_context, "receive",
											"Error receiving operations.",
											this.appDescriptor.getAppName());
							this._stop = true;
							logoff();
							bError = true;
							break;
						}

						updateFixedRecordsWidget(context,
								this.appDescriptor.getAppName());
					}
				} else {
					RplLogger
							.LogError(" *** RPL MAIN: Error connecting. Radio Off. Wifi Off ***");

					DatabaseFilesHelper.updateLogonStatus(_context,
							"radio off", this.appDescriptor.getAppName());
					bError = false;
				}

			} catch (Exception e) {
				RplLogger.LogError(e);
				this._stop = true;
				bError = true;
			}

			if (this.appDescriptor.getLogLevel() > 0)
				RplLogger.LogDebug(" *** RPL: close database connections");

			if (this.appDescriptor.getLogLevel() > 0)
				RplLogger.LogDebug(" *** RPL: main proc completed. ");

			if (!bError || recoveryAttempts >= retryAttempts)
				this._stop = true;
			else {
				this._stop = false;
				recoveryAttempts++;
			}

		}

		if (!bError) {
			DatabaseFilesHelper.updateLastSyncOK(context,
					this.appDescriptor.getAppName());
			RplLogger.updateWidget(context,
					R.string.replica_cycle_finished);
		} else {
			RplLogger.updateWidget(context,
					R.string.replica_cycle_finished_with_error);
		}

		if (appDescriptor.isKeepSession() == false)
			logoff();

		// Restricted to this app's package. It carries the changed tables, the first 8 characters
		// of the replica license, and the app name.
		if (lstReplicaTables.size() > 0) {
			final Intent intent = new Intent();
			intent.setAction(REPLICA_OK);

			final String replicatorPackageName = context.getPackageName();
			intent.setPackage(replicatorPackageName);
			intent.putExtra("sourcePackageName", replicatorPackageName);
			intent.putStringArrayListExtra("tables", lstReplicaTables);
			intent.putExtra("database", appDescriptor.getReplicaLicense().substring(0, 8));
			intent.putExtra("appname", appDescriptor.getAppName());
			context.sendBroadcast(intent);
		}

		_running = false;
		return !bError;
	}

	/**
	 * Exact, case-sensitive match. Null or empty means a normal cycle.
	 */
	private boolean isSecureProvisioningCycle(String source) {
		if (TextUtils.isEmpty(source))
			return false;

		return source
				.compareTo("replicator-source-secure-provisioning") == 0;
	}

	@SuppressWarnings("deprecation")
	public void getRecordsCount(final Context context, String appName) {
		try {
			final SharedPreferences mySetting = context.getSharedPreferences(
					"com.pelvera.replicator.shared." + appName, Context.MODE_PRIVATE);
			_recordsTXGlobal = mySetting.getInt("tx", 0);
			_recordsRXGlobal = mySetting.getInt("rx", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void updateFixedRecordsWidget(final Context context, String appName) {
		try {
			final SharedPreferences mySetting = context.getSharedPreferences(
					"com.pelvera.replicator.shared." + appName, Context.MODE_PRIVATE);
			SharedPreferences.Editor myEditor = mySetting.edit();

			int txTotal = _recordsTXGlobal + _recordsTX;
			int rxTotal = _recordsRXGlobal + _recordsRX;

			if (rxTotal >= Integer.MAX_VALUE)
				rxTotal = _recordsRX;

			if (txTotal >= Integer.MAX_VALUE)
				txTotal = _recordsTX;

			myEditor.putInt("tx", txTotal);
			myEditor.putInt("rx", rxTotal);
			myEditor.putInt("txsession", this._recordsTX);
			myEditor.putInt("rxsession", this._recordsRX);
			myEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Zeroes the session id and drops the descriptor's cached keys, so the next pass must log on.
	 * Exceptions are only printed.
	 */
	private void logoff() {
		try {
			initSid();

			this.appDescriptor.cleanCachedKeys();
			
			RplLogger.LogError(" *** RPL Oper: Logoff *** ");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Online means a non-zero session id is held. Network state is checked separately with
	 * RplUtils.isRadioOn.
	 */
	private boolean isOnline() {
		return isValidSid();
	}

	/**
	 * True from the first pass of runCycle until it returns.
	 */
	public boolean isRunning() {
		return _running;
	}
	
	/**
	 * Writes through Utils.DebugLog under one fixed tag.
	 */
	private static void DebugLog(final CharSequence message) {
		Utils.DebugLog("XOneReplicator", message);
	}
}
