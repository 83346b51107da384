/*
 * Writes location fixes and provider status changes into an existing SQLite file, optionally as
 * rows of configured local tables and optionally as INSERT statements queued in
 * master_replica_queue. The constructor reads its settings from two ini handlers, builds the
 * LicenseInfo, checks the file and creates the two tracking tables. Each insert method opens the
 * writable database, writes the local row first, then the queue row, and closes the database in
 * finally. All writers are synchronized on the instance, so inserts from different threads never
 * interleave on one helper.
 */
package com.pelvera.maps.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class UpdateTrackingHelper extends SQLiteOpenHelper
{
	/**
	 * Not created here; the queue table must already exist in the database file, or every
	 * replicated insert fails with IOException.
	 */
	private static final String TABLE_MASTER_REPLICA_QUEUE = "master_replica_queue";
	private static final String TABLE_DEFAULT_ADM_LOCATION_TRACKING = "adm_location_tracking";
	private static final String TABLE_DEFAULT_ADM_LOCATION_TRACKING_STATUS = "adm_location_tracking_status";

	private static final String KEY_DATABASE_ID = "ID";
	private static final String KEY_DATABASE_PROVIDER = "PROVIDER";
	private static final String KEY_DATABASE_ACCURACY = "ACCURACY";
	private static final String KEY_DATABASE_ALTITUDE = "ALTITUDE";
	private static final String KEY_DATABASE_LATITUDE = "LATITUDE";
	private static final String KEY_DATABASE_LONGITUDE = "LONGITUDE";
	private static final String KEY_DATABASE_BEARING = "BEARING";
	private static final String KEY_DATABASE_SPEED = "SPEED";
	private static final String KEY_DATABASE_STATUS = "STATUS";
	private static final String KEY_DATABASE_DATE = "DATE";
	private static final String KEY_DATABASE_TIME = "TIME";

	/**
	 * These columns never appear in the local tables; ROWID and MID also name columns of the queue
	 * table, while all four appear in the queued INSERT text.
	 */
	private static final String KEY_DATABASE_ROWID = "ROWID";
	private static final String KEY_DATABASE_MID = "MID";
	private static final String KEY_DATABASE_LICENSE = "LICENSE";
	private static final String KEY_DATABASE_PIN = "PIN";

	/**
	 * Built from the license ini key; the constructor fails there if that value is empty or not 24
	 * characters long.
	 */
	private final LicenseInfo licenseInfo;

	/**
	 * From LocationTrackingMinimumAccuracy, defaulting to -1, which hasMinimumAccuracy treats as
	 * no limit.
	 */
	private final float nMinimumAccuracy;

	/**
	 * Local rows default off and replication defaults on, so with no ini values only the queue is
	 * written.
	 */
	private final boolean bSaveOnLocalDatabase;
	private final boolean bReplicate;

	/**
	 * An empty name turns off both creation and inserts for that table; names are pasted unquoted
	 * into SQL, so they must be plain identifiers.
	 */
	private final String sLocationTrackingTableName;
	private final String sLocationTrackingStatusTableName;

	public UpdateTrackingHelper(
		final Context context,
		final File fDatabase,
		final IniFileHandler ifhApp,
		final IniFileHandler ifhLicense )
			throws FileNotFoundException
	{
		// Passing the absolute path makes SQLiteOpenHelper open that exact file rather than
		// resolve a name under the app's databases folder.
		super( context.getApplicationContext(),
			fDatabase.getAbsolutePath(), null, 1 );

		if( ifhApp == null )
			throw( new NullPointerException( "ifhApp == null" ));

		if( ifhLicense == null )
			throw( new NullPointerException( "ifhLicense == null" ));

		this.licenseInfo = new LicenseInfo( context,
			ifhLicense.getValue( "license" ));

		this.sLocationTrackingTableName = StringUtils.SafeToString(
			ifhLicense.getValue( "LocationTrackingTableName" ), "" );

		this.sLocationTrackingStatusTableName = StringUtils.SafeToString(
			ifhLicense.getValue( "LocationTrackingStatusTableName" ), "" );

		this.nMinimumAccuracy = (float) NumberUtils.SafeToDouble(
			ifhApp.getValue( "LocationTrackingMinimumAccuracy" ), -1.0 );

		this.bSaveOnLocalDatabase = NumberUtils.SafeToBool(
			ifhApp.getValue( "LocationTrackingSaveOnLocalDatabase" ), false );

		this.bReplicate = NumberUtils.SafeToBool(
			ifhApp.getValue( "LocationTrackingReplicate" ), true );

		// These checks run before getWritableDatabase, which would otherwise create a new empty
		// file at this path.
		if( !fDatabase.exists() )
			throw( new FileNotFoundException( fDatabase.getAbsolutePath() + " does not exist" ));

		if( fDatabase.isDirectory() )
			throw( new FileNotFoundException( fDatabase.getAbsolutePath() + " is a directory" ));

		// Write-ahead logging is also requested in onConfigure; each call is guarded by the API
		// level it needs.
		if( android.os.Build.VERSION.SDK_INT >=
			android.os.Build.VERSION_CODES.JELLY_BEAN )
		{
			this.setWriteAheadLoggingEnabled( true );
		}

		// The database is opened only long enough to create the tables and is closed again even if
		// creation throws.
		synchronized( this )
		{
			final SQLiteDatabase db =
				getWritableDatabase();

			try
			{
				createTrackingTable( db );
				createTrackingStatusTable( db );
			}
			finally
			{
				Utils.closeSQLiteDatabaseSafely( db );
			}
		}
	}

	@Override
	public void onConfigure( final SQLiteDatabase db )
	{
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1 )
			db.enableWriteAheadLogging();
	}

	private synchronized void createTrackingTable( final SQLiteDatabase db )
	{
		// CREATE TABLE IF NOT EXISTS makes repeated construction harmless; an existing table keeps
		// its old columns even if they differ from these.
		if( TextUtils.isEmpty( this.sLocationTrackingTableName ))
			return;

		final StringBuilder sbSQL = new StringBuilder();

		sbSQL.append( "CREATE TABLE IF NOT EXISTS " );
		sbSQL.append( this.sLocationTrackingTableName );
		sbSQL.append( "(" );
		sbSQL.append( KEY_DATABASE_ID );
		// Local ids come from SQLite autoincrement and are unrelated to the string row id used for
		// replication.
		sbSQL.append( " INTEGER PRIMARY KEY AUTOINCREMENT" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_PROVIDER );
		sbSQL.append( " TEXT" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_ACCURACY );
		sbSQL.append( " REAL" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_ALTITUDE );
		sbSQL.append( " REAL" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_LATITUDE );
		sbSQL.append( " REAL" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_LONGITUDE );
		sbSQL.append( " REAL" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_BEARING );
		sbSQL.append( " REAL" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_SPEED );
		sbSQL.append( " REAL" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_DATE );
		sbSQL.append( " TEXT" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_TIME );
		sbSQL.append( " TEXT" );
		sbSQL.append( ")" );

		db.execSQL( sbSQL.toString() );
	}

	private synchronized void createTrackingStatusTable( final SQLiteDatabase db )
	{
		// Same pattern as createTrackingTable, with a STATUS column in place of the coordinate
		// columns.
		if( TextUtils.isEmpty( this.sLocationTrackingStatusTableName ))
			return;

		final StringBuilder sbSQL = new StringBuilder();

		sbSQL.append( "CREATE TABLE IF NOT EXISTS " );
		sbSQL.append( this.sLocationTrackingStatusTableName );
		sbSQL.append( "(" );
		sbSQL.append( KEY_DATABASE_ID );
		sbSQL.append( " INTEGER PRIMARY KEY AUTOINCREMENT" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_PROVIDER );
		sbSQL.append( " TEXT" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_STATUS );
		sbSQL.append( " TEXT" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_DATE );
		sbSQL.append( " TEXT" );
		sbSQL.append( ", " );
		sbSQL.append( KEY_DATABASE_TIME );
		sbSQL.append( " TEXT" );
		sbSQL.append( ")" );

		db.execSQL( sbSQL.toString() );
	}

	public synchronized void insertTrackingRow( final Location location )
			throws IOException
	{
		if( TextUtils.isEmpty( this.sLocationTrackingTableName ))
			return;

		if( location == null )
		{
			TrackingUtils.DebugLog(
				"insertTrackingRow(): Error, location == null" );

			return;
		}

		// New formatters per call because SimpleDateFormat is not thread-safe; they use the
		// default time zone, so DATE and TIME are device-local.
		final SimpleDateFormat sdfDate =
			new SimpleDateFormat( "dd/MM/yyyy", Locale.US );

		final SimpleDateFormat sdfTime =
			new SimpleDateFormat( "HH:mm:ss", Locale.US );

		// The timestamp is the fix time carried by the Location, not the time of insertion.
		final Date d = new Date( location.getTime() );

		final String sDate = sdfDate.format( d );
		final String sTime = sdfTime.format( d );

		final SQLiteDatabase db = getWritableDatabase();

		try
		{
			final String sProvider = location.getProvider();
			final float nAccuracy = location.getAccuracy();
			final double nAltitude = location.getAltitude();
			final double nLatitude = location.getLatitude();
			final double nLongitude = location.getLongitude();
			final float nBearing = location.getBearing();
			final float nSpeed = location.getSpeed();

			// A failed local insert returns before queueing, so such a fix is neither stored
			// locally nor replicated.
			if( this.bSaveOnLocalDatabase )
			{
				final ContentValues cv = new ContentValues();

				cv.put( KEY_DATABASE_PROVIDER, sProvider );
				cv.put( KEY_DATABASE_ACCURACY, nAccuracy );

				cv.put( KEY_DATABASE_ALTITUDE, nAltitude );
				cv.put( KEY_DATABASE_LATITUDE, nLatitude );
				cv.put( KEY_DATABASE_LONGITUDE, nLongitude );

				cv.put( KEY_DATABASE_BEARING, nBearing );
				cv.put( KEY_DATABASE_SPEED, nSpeed );

				cv.put( KEY_DATABASE_DATE, sDate );
				cv.put( KEY_DATABASE_TIME, sTime );

				final long nId =
					db.insert( this.sLocationTrackingTableName, null, cv );

				if( nId == -1 )
				{
					TrackingUtils.DebugLog(
						"insertTrackingRow(): Error inserting new tracking row, nId == -1" );

					return;
				}
			}

			if( this.bReplicate )
			{
				// Each call gets a fresh random row id, so the same fix inserted twice gives two
				// queue entries.
				final String sRowId =
					generateRowId( this.licenseInfo.getDbId(), this.licenseInfo.getMid() );

				final StringBuilder sbSQL = new StringBuilder();

				sbSQL.append( "INSERT INTO " );
				sbSQL.append( this.sLocationTrackingTableName );
				sbSQL.append( "(" );
				sbSQL.append( KEY_DATABASE_ROWID );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_PROVIDER );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_ACCURACY );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_ALTITUDE );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_LATITUDE );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_LONGITUDE );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_BEARING );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_SPEED );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_DATE );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_TIME );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_MID );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_LICENSE );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_PIN );
				sbSQL.append( ")" );
				sbSQL.append( " VALUES (" );
				// Values are inlined as text: strings in single quotes, numbers in Java's default
				// formatting, so an accuracy of 12.5f becomes 12.5.
				sbSQL.append( "'" );
				sbSQL.append( sRowId );
				sbSQL.append( "','" );
				sbSQL.append( sProvider );
				sbSQL.append( "'," );
				sbSQL.append( nAccuracy );
				sbSQL.append( "," );
				sbSQL.append( nAltitude );
				sbSQL.append( "," );
				sbSQL.append( nLatitude );
				sbSQL.append( "," );
				sbSQL.append( nLongitude );
				sbSQL.append( "," );
				sbSQL.append( nBearing );
				sbSQL.append( "," );
				sbSQL.append( nSpeed );
				sbSQL.append( ",'" );
				sbSQL.append( sDate );
				sbSQL.append( "','" );
				sbSQL.append( sTime );
				sbSQL.append( "'," );
				// MID goes in unquoted as a number; the license and device id go in as strings,
				// the device id under the PIN column.
				sbSQL.append( this.licenseInfo.getMid() );
				sbSQL.append( ",'" );
				sbSQL.append( this.licenseInfo.getLicenseNumber() );
				sbSQL.append( "','" );
				sbSQL.append( this.licenseInfo.getDeviceId() );
				sbSQL.append( "')" );

				// Queue failures reach the caller as IOException, unlike local insert failures,
				// which are only logged.
				insertRowInReplicaQueue(
					db, this.sLocationTrackingTableName, sRowId, sbSQL.toString() );
			}
		}
		finally
		{
			// The database is closed after every call, so each insert reopens it.
			Utils.closeSQLiteDatabaseSafely( db );
		}
	}

	public synchronized void insertProviderStatusRow(
		final String sProvider, final String sStatus )
			throws IOException
	{
		if( TextUtils.isEmpty( this.sLocationTrackingStatusTableName ))
			return;

		if( TextUtils.isEmpty( sProvider ))
		{
			TrackingUtils.DebugLog(
				"insertProviderStatusRow(): Error, sProvider == null" );

			return;
		}

		if( TextUtils.isEmpty( sStatus ))
		{
			TrackingUtils.DebugLog(
				"insertProviderStatusRow(): Error, sStatus == null" );

			return;
		}

		final SimpleDateFormat sdfDate =
			new SimpleDateFormat( "dd/MM/yyyy", Locale.US );

		final SimpleDateFormat sdfTime =
			new SimpleDateFormat( "HH:mm:ss", Locale.US );

		// Unlike tracking rows, status rows are stamped with the current clock time.
		final Date d = new Date();

		final String sDate = sdfDate.format( d );
		final String sTime = sdfTime.format( d );

		final SQLiteDatabase db = getWritableDatabase();

		try
		{
			// Same local-then-queue order as insertTrackingRow, including the early return when
			// the local insert fails.
			if( this.bSaveOnLocalDatabase )
			{
				final ContentValues cv = new ContentValues();

				cv.put( KEY_DATABASE_PROVIDER, sProvider );
				cv.put( KEY_DATABASE_STATUS, sStatus );

				cv.put( KEY_DATABASE_DATE, sDate );
				cv.put( KEY_DATABASE_TIME, sTime );

				final long nId =
					db.insert( this.sLocationTrackingStatusTableName, null, cv );

				if( nId == -1 )
				{
					TrackingUtils.DebugLog(
						"insertProviderEnabledRow(): Error inserting new tracking row, nId == -1" );

					return;
				}
			}

			if( this.bReplicate )
			{
				final String sRowId =
					generateRowId( this.licenseInfo.getDbId(), this.licenseInfo.getMid() );

				final StringBuilder sbSQL = new StringBuilder();

				sbSQL.append( "INSERT INTO " );
				sbSQL.append( this.sLocationTrackingStatusTableName );
				sbSQL.append( "(" );
				sbSQL.append( KEY_DATABASE_ROWID );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_PROVIDER );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_STATUS );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_DATE );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_TIME );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_MID );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_LICENSE );
				sbSQL.append( "," );
				sbSQL.append( KEY_DATABASE_PIN );
				sbSQL.append( ")" );
				sbSQL.append( " VALUES (" );
				sbSQL.append( "'" );
				sbSQL.append( sRowId );
				sbSQL.append( "','" );
				sbSQL.append( sProvider );
				sbSQL.append( "','" );
				sbSQL.append( sStatus );
				sbSQL.append( "','" );
				sbSQL.append( sDate );
				sbSQL.append( "','" );
				sbSQL.append( sTime );
				sbSQL.append( "'," );
				sbSQL.append( this.licenseInfo.getMid() );
				sbSQL.append( ",'" );
				sbSQL.append( this.licenseInfo.getLicenseNumber() );
				sbSQL.append( "','" );
				sbSQL.append( this.licenseInfo.getDeviceId() );
				sbSQL.append( "')" );

				insertRowInReplicaQueue(
					db, this.sLocationTrackingStatusTableName, sRowId, sbSQL.toString() );
			}
		}
		finally
		{
			Utils.closeSQLiteDatabaseSafely( db );
		}
	}

	private synchronized void insertRowInReplicaQueue(
		final SQLiteDatabase db, final String sTable,
		final String sRowId, final String sSQL )
			throws IOException
	{
		final String sDate =
			StringUtils.GetCurrentDateString();

		// OPERID extends the row id with random digits, giving each queue entry its own operation
		// id.
		final String sOperId = generateOperId( sRowId );

		final ContentValues cv = new ContentValues();

		cv.put( KEY_DATABASE_ROWID, sRowId );
		cv.put( "OPERID", sOperId );
		cv.put( "TIMESTAMP", sDate );
		// OPER is always 1 here, since both callers only queue INSERT statements.
		cv.put( "OPER", 1 );
		cv.put( KEY_DATABASE_MID, this.licenseInfo.getMid() );
		cv.put( "SQL", sSQL );
		cv.put( "TBL", sTable );

		final long nId = db.insert(
			TABLE_MASTER_REPLICA_QUEUE, null, cv );

		// No transaction wraps the local and queue inserts, so a local row already written stays
		// when this throws.
		if( nId == -1 )
		{
			throw(
				new IOException(
					"insertRowInReplicaQueue(): Error inserting replica row, nId == -1" ));
		}
	}

	// Builds a 35 character id: "<dbid>-<mid>-1-" followed by random UUID hex digits
	private static String generateRowId(
		final int nDbId, final int nMid )
	{
		// Worked example: db id 5 and mid 1234 give the prefix 5-1234-1- of 9 characters; a
		// two-digit db id and four-digit mid make it at most 10.
		final String sPrefix = String.format( Locale.US, "%d-%d-1-", nDbId, nMid );

		final UUID uuidRow = UUID.randomUUID();

		final StringBuilder sbUuid = new StringBuilder(
			uuidRow.toString().replaceAll( "-", "" ));

		// A UUID without dashes is always 32 hex digits, so this loop always runs exactly once and
		// leaves 64 digits.
		while( sbUuid.length() < 35 )
		{
			final UUID uuidAux =
				UUID.randomUUID();

			sbUuid.append( uuidAux.toString().replace( "-", "" ));
		}

		final String sRowId = sPrefix + sbUuid.toString();
		// Cutting to 35 keeps 26 hex digits after the 9-character prefix of the example;
		// uppercasing turns hex letters a-f into A-F.
		return( sRowId.substring( 0, 35 ).toUpperCase() );
	}

	private static String generateOperId( final String sRowId )
	{
		final Random random = new Random();

		// The two random ints are joined without a separator and may be negative, so with -17 and
		// 42 the result is the 35-character row id, a dash, then -1742.
		final String sOperId = sRowId + "-" +
			StringUtils.SafeToString( random.nextInt() ) +
			StringUtils.SafeToString( random.nextInt() );

		return( sOperId.toUpperCase() );
	}

	/**
	 * Left empty: the configured tables are created by the constructor, which also requires the
	 * file to exist already.
	 */
	@Override
	public void onCreate( final SQLiteDatabase db )
	{
	}

	@Override
	public void onUpgrade(
		SQLiteDatabase db, int oldVersion, int newVersion )
	{
	}

	// A minimum accuracy of -1 means every location is accepted
	public boolean hasMinimumAccuracy( final Location l )
	{
		// Exact float comparison against -1, the constructor's default; any other value turns the
		// check on.
		if( this.nMinimumAccuracy == -1.f )
			return( true );

		// With a threshold set, fixes lacking an accuracy are rejected; insertTrackingRow does not
		// call this, so callers filter before inserting.
		if( !l.hasAccuracy() )
			return( false );

		// Accuracy is a radius in meters: with a threshold of 50, a fix at 30 passes and one at 80
		// fails.
		return( l.getAccuracy() <= this.nMinimumAccuracy );
	}
}
