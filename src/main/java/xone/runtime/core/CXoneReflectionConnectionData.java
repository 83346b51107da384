/*
 * Database connection data that loads its connector class by name through reflection and keeps one
 * cached Connection. The connector is created lazily by GetNewConnection, beginTrans or the
 * capability probes, using the connection string plus extended attributes. Terminate closes it and
 * forgets it. Most dialect hooks are neutral: no quoting, escaping, TOP, LIMIT or outer joins. Row
 * ids are built locally from random UUIDs behind an m_nDbId/m_nMid prefix. Parsed statements are
 * passed to the connector as objects when it accepts them; otherwise they are regenerated as SQL
 * text.
 */
package xone.runtime.core;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Set;
import java.util.UUID;

import xone.utils.ObjectDeveloper;

public class CXoneReflectionConnectionData extends XoneConnectionData
{
	private String sProgId;
	private Context context;
	/**
	 * Shared by every call that needs a connection; it is null until first created and again after
	 * Terminate.
	 */
	private Connection m_conn = null;

	/**
	 * The id last returned by GenerateRowId, guarded by m_rowIdLock, so two consecutive ids never
	 * repeat.
	 */
	private String m_strLastRowId;
	private final Object m_rowIdLock = new Object ();
	private final ObjectDeveloper m_developer = new ObjectDeveloper ();

	public CXoneReflectionConnectionData (String _sProgId, String connString, IXoneApp app, Context _context)
	{
		super (connString, app);
		context = _context;
		sProgId = _sProgId;
		m_strLastRowId = "";
	}

	@Override
	public boolean retrievesAutonumericKeys ()
	{
		return true;
	}

	@Override
	public Connection GetNewConnection (boolean bSecondary) throws Exception
	{
		// bSecondary is ignored: primary and secondary requests get the same cached connection.
		if (m_conn == null)
			m_conn = createConnection ();
		return m_conn;
	}

	@Override
	public String PrepareSqlString (String sSql, boolean bBuildingInsert, boolean bEmbedDelimiters) throws Exception
	{
		return super.PrepareSqlString (sSql, bBuildingInsert, bEmbedDelimiters);
	}

	@Override
	public Object ExecuteSqlString (Connection dbCon, String sSql, boolean bExecute) throws Exception
	{
		// The statement runs on m_conn, whatever dbCon is. A null dbCon first creates m_conn if
		// none is cached yet.
		if (dbCon == null)
			GetNewConnection (false);
		return m_conn.execute (sSql);
	}

	@Override
	public ResultSet CreateRecordset (Connection dbCon, String sSql) throws Exception
	{
		if (dbCon == null)
		{
			dbCon = GetNewConnection (false);
		}
		return dbCon.createStatement ().executeQuery (sSql, 10);
	}

	@Override
	public ResultSet CreateRecordset (Connection dbCon, String sSql, int limit) throws Exception
	{
		return null;
	}

	@Override
	public boolean LimitAllowed ()
	{
		return false;
	}

	@Override
	public String QuoteFieldName (String sFieldName)
	{
		return sFieldName;
	}

	@Override
	public boolean TopAllowed ()
	{
		return false;
	}

	@Override
	public String InsertTop (String sSql, int limit)
	{
		return sSql;
	}

	@Override
	public long RetrieveNumericKey (String sTable, String sKeyField, String sWhere, String sSort)
	{
		return 0;
	}

	@Override
	public String EscapeString (String sText)
	{
		return sText;
	}

	@Override
	public boolean HasEscapeChars ()
	{
		return false;
	}

	@Override
	public String GenerateRowId (String sValue)
	{
		String sRowId;
		synchronized (m_rowIdLock)
		{
			do
			{
				// Example: with m_nDbId 3 and m_nMid 7 the prefix is "3-7-1-".
				String prefix = String.format ("%d-%d-1-", m_nDbId, m_nMid);
				UUID uuid = UUID.randomUUID ();
				// A dashless UUID is 32 hex characters; more UUIDs are appended until the length
				// reaches m_nRowIdLength.
				StringBuilder sTemp = new StringBuilder (uuid.toString ().replaceAll ("-", ""));
				while (sTemp.length () < m_nRowIdLength)
					sTemp.append (UUID.randomUUID ().toString ().replace ("-", ""));
				sTemp.insert (0, prefix);
				// The prefix goes in front before truncation, so it shortens the random part. With
				// length 40 and a 6-character prefix, 34 hex characters remain.
				sTemp.setLength (m_nRowIdLength);
				sRowId = sTemp.toString ().toUpperCase ();
			}
			while (sRowId.equals (m_strLastRowId));
			m_strLastRowId = sRowId;
		}
		return sRowId;
	}

	@Override
	public boolean isUniqueRowID (String sTable, String sNewID)
	{
		return true;
	}

	@Override
	public String DevelopObjectValue(Object oValue, boolean deleteQuotes)
	{
		String sDateMask = getDatemask ();
		// A null or empty mask falls back to "dmy", so the developer always receives a mask.
		if (TextUtils.isEmpty (sDateMask))
			sDateMask = "dmy";
		return m_developer.DevelopObjectValue (oValue, sDateMask, deleteQuotes);
	}

	@Override
	public boolean IsOuterJoinSupported ()
	{
		return false;
	}

	@Override
	public void Terminate ()
	{
		if (m_conn != null)
		{
			try
			{
				m_conn.close ();
			}
			catch (Exception e)
			{
				// A close failure is printed and swallowed, and m_conn is still cleared, so the
				// next use creates a fresh connector.
				e.printStackTrace ();
			}
			m_conn = null;
		}
	}

	@Override
	public String getDbmsTag ()
	{
		return "generic";
	}

	@Override
	public ResultSet CreateRecordset (Connection dbCon, SqlParser sqlParse, int limit) throws Exception
	{
		if (dbCon == null)
			dbCon = GetNewConnection (false);

		if (acceptsParsedSentences ())
			return dbCon.executeQuery (sqlParse);
		return dbCon.executeQuery (sqlParse.RegenerateSql ());
	}

	@Override
	public ResultSet CreateRecordset (Connection dbCon, SqlParser sqlParse) throws Exception
	{
		// Delegates with a fixed limit of 1.
		return CreateRecordset (dbCon, sqlParse, 1);
	}

	@Override
	public Object ExecuteParsedSql (Connection dbCon, SqlParser sqlParse, boolean bExecute) throws Exception
	{
		if (dbCon == null)
			dbCon = GetNewConnection (false);

		if (acceptsParsedSentences ())
			return dbCon.execute (sqlParse);

		return dbCon.execute (sqlParse.RegenerateSql ());
	}

	@Override
	public boolean acceptsParsedSentences ()
	{
		// With nothing cached, GetNewConnection creates and caches the connector as a side effect.
		// A creation failure is printed and reported as false.
		if (m_conn != null)
			return m_conn.acceptsParsedSentences ();

		Connection conn = null;
		try
		{
			conn = GetNewConnection (true);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}

		if (conn == null || !conn.acceptsParsedSentences ())
			return false;

		return true;
	}

	@Override
	public boolean acceptsEmptyQueries ()
	{
		if (m_conn != null)
			return m_conn.acceptsEmptyQueries ();

		Connection conn = null;
		try
		{
			conn = GetNewConnection (true);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}

		if (conn == null || !conn.acceptsEmptyQueries ())
			return false;

		return true;
	}

	private String addConnStringExtended ()
	{
		Hashtable<String, Object> hashExtendedAttr = getExtendedList ();
		// Example: base "a=1" with extended entry k→v gives "a=1;k=v". Attribute order follows the
		// Hashtable key set.
		StringBuilder sb = new StringBuilder (m_strConnString);
		if (hashExtendedAttr != null && hashExtendedAttr.size () > 0)
		{
			Set<String> s = hashExtendedAttr.keySet ();
			String arExtendedAttrs[] = s.toArray (new String[]{});
			for (String sAttr : arExtendedAttrs)
			{
				sb.append (";");
				sb.append (sAttr);
				sb.append ("=");
				sb.append (hashExtendedAttr.get (sAttr));
			}
			return sb.toString ();
		}
		else
			return m_strConnString;
	}

	private Connection createConnection () throws Exception
	{
		Connection conn = null;
		// A missing class fails with a message that singles out JSON and SOA connector names.
		Class<?> connClass = WrapReflection.SafeGetClass (sProgId);
		if (connClass == null)
		{
			if (sProgId.contains ("JSONConnection"))
			{
				throw new XoneGenericException (0, "JSON data connector is not present on this framework build");
			}
			else if (sProgId.contains ("SOAConnection"))
			{
				throw new XoneGenericException (0, "SOA data connector is not present on this framework build");
			}
			throw new XoneGenericException (0, "Data connector " + sProgId + " is not present on this framework build");
		}

		// The connector needs a (String, Context, String, String) constructor. It receives the
		// extended connection string, the context, the application name and the application path.
		Constructor<?> constructor = WrapReflection.SafeGetConstructor (connClass, String.class, Context.class, String.class, String.class);
		if (constructor == null)
			throw new IllegalStateException ("Cannot find an appropiate constructor for data connector " + sProgId);
		Object oConn = constructor.newInstance (addConnStringExtended (), context, m_owner.getApplicationName (), m_owner.getAppPath ());
		if (!(oConn instanceof Connection))
			throw new ClassCastException ("Object is not an instance of the Connection interface");
		conn = (Connection) oConn;
		// Crypto data is passed only when the connector reports support for it.
		if (conn.cryptoSupported ())
			conn.setCryptoData (m_owner.getCryptoData ());
		return conn;
	}

	@Override
	public Object commit () throws Exception
	{
		// Commit without a connection returns null and creates none, whereas beginTrans creates
		// one.
		if (m_conn == null)
			return null;
		return m_conn.commit ();
	}

	@Override
	public void beginTrans () throws Exception
	{
		if (m_conn == null)
			m_conn = createConnection ();
		m_conn.beginTrans ();
	}

	@Override
	public void rollBack () throws Exception
	{
		if (m_conn != null)
			m_conn.rollback ();
	}

	@Override
	public ResultSet CreateRecordset (Connection dbCon, CallParameter callpar, int limit) throws Exception
	{
		if (dbCon == null)
			dbCon = GetNewConnection (false);
		// The result of execute must be a ResultSet, or the cast throws ClassCastException.
		return (ResultSet) dbCon.execute (callpar, limit);
	}

	@Override
	public synchronized int cancelProcesses (int nMonitor)
	{
		if (m_conn != null)
			m_conn.cancelProcesses (nMonitor);
		// Returns 0 whatever the connector does.
		return 0;
	}

	@Override
	public String getTokenFromAuth (String sUsername, String sPassword) throws Exception
	{
		// Reads m_conn once, so a Terminate between the check and the call cannot null it. When no
		// connection exists it returns an empty string and does not create one.
		Connection conn = m_conn;
		if (conn != null)
			return conn.getTokenFromAuth (sUsername, sPassword);
		return "";
	}
}
