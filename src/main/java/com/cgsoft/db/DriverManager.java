package com.cgsoft.db;

import android.database.sqlite.SQLiteDatabase;

import com.cgsoft.db.impl.sqlite.SqliteConnection;

import java.io.File;
import java.util.Locale;

/**
 * Opens connections by connection string. The only driver is "sqlite:<path of an existing
 * database file>".
 */
public class DriverManager {
    private static final String SQLITE_PREFIX = "sqlite:";

    private DriverManager() {
    }

    /**
     * @return null when the string names no known driver. A database file that cannot be opened
     * throws the SQLite exception (SQLiteCantOpenDatabaseException for a missing file).
     */
    public static SqliteConnection getConnection(String strConnString) {
        if (strConnString == null || !strConnString.toLowerCase(Locale.US).startsWith(SQLITE_PREFIX)) {
            return null;
        }
        return getConnection(new File(strConnString.substring(SQLITE_PREFIX.length())));
    }

    public static SqliteConnection getConnection(File databaseFile) {
        if (databaseFile == null) {
            return null;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        return new SqliteConnection(db);
    }
}
