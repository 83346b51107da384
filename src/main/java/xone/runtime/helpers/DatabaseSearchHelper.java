/*
 * Keeps one SQLite search file per database name and reports which stored records match a query.
 * createVirtualTable builds a plain or full-text table whose columns are single fields or
 * 'content' columns holding comma-listed fields joined by spaces. insertRecordVirtualTable adds
 * one row per object in vector order. doSearch and doComplexSearch map each matched rowid back to
 * a zero-based position in that vector. Table and search work is synchronized on the helper and
 * opens and closes the database on each call.
 */
package xone.runtime.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class DatabaseSearchHelper extends SQLiteOpenHelper 
{

	private static final String SEARCH_DATABASE = "searchdb.db";

	private static final String CONTENT_FIELD_NAME="content";
	private static final String TEXT_FIELD_TYPE="TEXT";

	private static final int DB_VERSION = 1;

	// Create a search virtual table
	private static final String SEARCH_VIRTUAL_TABLE_CREATE =
			"CREATE VIRTUAL TABLE ";

	/**
	 * Keyed by the name passed to getInstance; nothing here removes entries, so each name keeps
	 * one helper.
	 */
	private static final ConcurrentHashMap<String, DatabaseSearchHelper> mapInstances = new ConcurrentHashMap<String, DatabaseSearchHelper>();

	/**
	 * Indexed by nType: 0 gives a plain table, 1 FTS3 and 2 FTS4; any other nType throws
	 * ArrayIndexOutOfBoundsException in createVirtualTable.
	 */
	private static final String[] VIRTUAL_TYPE = new String[]{"", "USING fts3", "USING fts4"};

	/**
	 * Tables created by this helper, which let isVirtualTableCreated skip the sqlite_master query;
	 * deleteVirtualTable removes a name when it drops the table.
	 */
	private final CopyOnWriteArrayList<String> lstTableNames = new CopyOnWriteArrayList<String>();

	public static synchronized DatabaseSearchHelper getInstance(Context context, String dataBasePath)
	{
		DatabaseSearchHelper instance;
		if(mapInstances.containsKey(dataBasePath))
		{
			instance = mapInstances.get(dataBasePath);
		}
		else {
			instance = new DatabaseSearchHelper(context, dataBasePath);
			mapInstances.put(dataBasePath, instance);
		}    
		return instance;
	}

    private DatabaseSearchHelper(Context context, String databaseName)
	{
		// The application context is used because the instance lives on in a static map; database
		// name 'main' gives the file 'main_searchdb.db'.
		super(context.getApplicationContext(), databaseName+"_"+SEARCH_DATABASE, null, DB_VERSION);
	}

    private synchronized boolean isVirtualTableCreated(String strTableName)
    {
        boolean bRet = false;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // A name already in the list is accepted without a query; otherwise sqlite_master is
            // checked, which also finds tables left by earlier runs.
            if (lstTableNames.contains(strTableName))
                bRet = true;
            else {
                db = getReadableDatabase();
                cursor = db.rawQuery("select DISTINCT tbl_name" + " from sqlite_master where tbl_name = ?", new String[] { strTableName });
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        bRet = true; // Virtual table is created
                    }
                    cursor.close();
                    cursor = null; // To avoid be closed in finally block
                }
            }
        }
        finally
        {
            Utils.closeCursorSafely(cursor);
            Utils.closeSQLiteDatabaseSafely(db);
        }
        return bRet;	
    }

	public synchronized void deleteVirtualTable(String strTableName)
	{
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.execSQL("DROP TABLE " + strTableName);

            // Delete from Virtual tables internal list
            int nIndex = lstTableNames.indexOf(strTableName);
            if (nIndex >= 0) lstTableNames.remove(nIndex);
        }
        finally {
            Utils.closeSQLiteDatabaseSafely(db);
        }	
	}

	private static final Map<String, String> XONE_DATATYPE = Collections.unmodifiableMap(
		new HashMap<String, String>() {{
			put("D", 	"TEXT");
			put("DT", 	"TEXT");
			put("N", 	"INTEGER");
			put("N2", 	"REAL");
	}});

	private static String getDatabaseType(String strXoneType)
	{
		// Codes missing from XONE_DATATYPE fall back to a TEXT column.
		return XONE_DATATYPE.containsKey(strXoneType) ? XONE_DATATYPE.get(strXoneType) : TEXT_FIELD_TYPE;
	}

	public synchronized void createVirtualTable(String strTableName, IXoneCollection objCollection, String[] arFieldsList, int nType) throws Exception
	{
		if (arFieldsList==null) return;
		if (arFieldsList.length == 0) return;

		SQLiteDatabase db=null;

		try
		{
			// Dropping any existing table gives each call an empty table, so rowids restart at 1
			// and stay aligned with vector positions.
			if (isVirtualTableCreated(strTableName)) deleteVirtualTable(strTableName);

			db = this.getWritableDatabase();
			StringBuilder strBuilder = new StringBuilder(nType>0 ? SEARCH_VIRTUAL_TABLE_CREATE : "CREATE TABLE ");
			strBuilder.append(strTableName);
			strBuilder.append(" ");
			strBuilder.append(VIRTUAL_TYPE[nType]);

			// A single comma-listed entry in a full-text table becomes one untyped column:
			// '(content,tokenize=simple);'.
			if (arFieldsList.length==1 && nType>0 && arFieldsList[0].indexOf(',')>=0)
			{
				strBuilder.append(" ("+CONTENT_FIELD_NAME+",tokenize=simple);");
			}
			else 
			{
				String strField;
				strBuilder.append(" (");

				int nSpecial = 0;
				for(String strElement: arFieldsList)
				{
					strField=strElement;
					// Comma-listed entries become TEXT columns named content, content1, content2
					// and so on; insertRecordVirtualTable numbers them the same way, so both loops
					// must count alike.
					if (strField.indexOf(',')>=0)
					{
						strBuilder.append(CONTENT_FIELD_NAME);
						if (nSpecial>0) strBuilder.append(nSpecial);
						strBuilder.append(" ");
						strBuilder.append(TEXT_FIELD_TYPE);
						strBuilder.append(",");
						nSpecial++;
					}
					else 
					{
						strBuilder.append(strField);
						strBuilder.append(" ");
						// add column type
						strBuilder.append(getDatabaseType(objCollection.PropType(strField)));
						strBuilder.append(",");
					}
				}

				// With fields {'NAME,SURNAME','AGE'}, nType 2 and AGE typed 'N', the statement
				// becomes 'CREATE VIRTUAL TABLE t USING fts4 (content TEXT,AGE
				// INTEGER,tokenize=simple);'; plain tables drop the trailing comma instead.
				if (nType>0) {
					strBuilder.append("tokenize=simple);");
				}
				else {
					strBuilder.deleteCharAt(strBuilder.length()-1);
					strBuilder.append(");");
				}
			}

			db.execSQL(strBuilder.toString());
			lstTableNames.add(strTableName);				
		}
		finally
		{
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	private String concatFields(XoneDataObject obj, String[] arFields) throws Exception
	{
		StringBuilder objBuilder = new StringBuilder();
		for(String str:arFields)
		{
			objBuilder.append(StringUtils.SafeToString(obj.GetRawStringField(str)));
			objBuilder.append(" ");
		}
		// Removes the trailing space, so 'Ann' and 'Lee' join as 'Ann Lee'.
		if (objBuilder.length()>0) objBuilder.deleteCharAt(objBuilder.length()-1);
		return objBuilder.toString();
	}

	private void setInsertValue(ContentValues values, XoneDataCollection coll, String str, Object obj) throws Exception
	{
		String ptype=coll.PropType(str);

		// Types starting with D are stored as 'yyyy-MM-dd HH:mm:ss' text, or as NULL when
		// SafeToDate returns null.
		if (ptype.startsWith("D"))
		{
			Calendar objCal=ObjUtils.SafeToDate(obj);
			if (objCal==null) { values.putNull(str); return; }
			Date objDate = objCal.getTime();

			SimpleDateFormat objFormatter= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String strValue = objFormatter.format(objDate);
			values.put(str, strValue);
		}
		else if ("NC".equals(ptype))
		{
			// NC is tested before the general N prefix so that it is stored as a boolean.
			values.put(str, StringUtils.UnsafeParseBoolValue(obj));
		}
		else if (ptype.startsWith("N"))
		{
			// Exactly 'N' stores an int; longer codes such as 'N2' store a double.
			if (ptype.length()==1)
				values.put(str, NumberUtils.SafeToInt(obj));				
			else
				values.put(str, NumberUtils.SafeToDouble(obj));
		}
		else
		{
			String strValue;
			strValue=StringUtils.SafeToString(obj);				
			values.put(str, strValue);
		}
	}

	public synchronized void insertRecordVirtualTable(String strTableName, XoneDataCollection coll, String[] arFields, Vector<XoneDataObject> arData) throws Exception 
	{
		SQLiteDatabase db=null;
		try
		{
			// If the table does not exist, the call returns without inserting or raising an error.
			if (!isVirtualTableCreated(strTableName)) return;
			db = this.getWritableDatabase();
			for(XoneDataObject obj:arData)
			{
				ContentValues values = new ContentValues();
				int nSpecial = 0;
				for(String str:arFields)
				{
					if (str.indexOf(',')>=0)
					{
						values.put(nSpecial>0 ? CONTENT_FIELD_NAME+nSpecial : CONTENT_FIELD_NAME, concatFields(obj, str.split(",")));
						nSpecial++;
					}
					else 
					{
						setInsertValue(values, coll, str, obj.get(str));
					}
				}
				// The object at vector index i gets rowid i+1 in a freshly created table.
				db.insert(strTableName, null, values);

			}
		}
		finally
		{
			Utils.closeSQLiteDatabaseSafely(db);
		}
	}

	private boolean isComplexCriteria(String strCriteria)
	{
		// An operator counts only after the first character, so 'AGE>30' runs as a WHERE clause.
		return strCriteria.indexOf('<')>0 || strCriteria.indexOf('>')>0 || strCriteria.indexOf('=')>0;
	}

	public ArrayList<Integer> doSearch(String strTableName, String strCriteria)
	{
		if (isComplexCriteria(strCriteria)) return doComplexSearch(strTableName, strCriteria);

		ArrayList<Integer> arIDs = new ArrayList<Integer>();

		synchronized(this)
		{
			SQLiteDatabase db = null;
			Cursor cursor = null;

            try
            {
			// Limits MATCH to the content column and adds a prefix wildcard: 'ann' becomes
			// 'content:ann*'.
			String[] selectionArgs = new String[] { CONTENT_FIELD_NAME+":" + strCriteria + "*" };
			try
			{
				db = this.getReadableDatabase();
				cursor = db.rawQuery("select rowid,* from " + strTableName 
						+ " where " + strTableName + " match ?",
						selectionArgs);

				// If MATCH finds nothing, a LIKE substring search on content is tried, e.g.
				// '%ann%'.
				if (!cursor.moveToFirst()) 
				{
					cursor.close();
					cursor=db.rawQuery("select rowid from " + strTableName + 
							" where content like ?",
							new String[] { "%"+strCriteria+"%" });

					if (cursor.moveToFirst()) 
					{
						do 
						{
							// rowid starts with 1
							arIDs.add(cursor.getInt(0)-1);
						} while (cursor.moveToNext());
					}
				}
				else 
				{
					do 
					{
						// rowid starts with 1
						arIDs.add(cursor.getInt(0)-1);
					} while (cursor.moveToNext());
				}				
			}
			catch (Exception ex)
			{
				// Failures are only printed; the IDs gathered so far, possibly none, are returned.
				ex.printStackTrace();
			}
			finally
			{
                Utils.closeCursorSafely(cursor);
			}
        }
            finally
            {
                Utils.closeSQLiteDatabaseSafely(db);
            }
		}		
		return arIDs;
	}

	public synchronized ArrayList<Integer> doComplexSearch(String strTableName, String strCriteria)
	{
		// Unlike doSearch, errors from this query reach the caller.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;

        try
        {
		cursor = db.rawQuery("select rowid,* from " + strTableName 
				+ " where " + strCriteria,
				null);

		ArrayList<Integer> arIDs = new ArrayList<Integer>();
		if (cursor.moveToFirst()) 
		{
			do 
			{
				// rowid starts with 1
				arIDs.add(cursor.getInt(0)-1);
			} while (cursor.moveToNext());
		}

		return(arIDs);
    }
    finally
    {
        Utils.closeCursorSafely(cursor);
        Utils.closeSQLiteDatabaseSafely(db);
    }
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// No need to create tables here, they are created on demand
		// by createVirtualTable
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Method is called during an upgrade of the database. This will only
		// be used when database version changes between app installs
	}
}
