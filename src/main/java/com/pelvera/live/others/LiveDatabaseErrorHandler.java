/*
 * Handles a reported SQLite database corruption by writing debug log lines only: one when it is
 * called, one when no database is passed, and one with the database file path when that path is
 * non-empty.
 */
package com.pelvera.live.others;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvera.live.tools.LiveUtils;

public class LiveDatabaseErrorHandler implements DatabaseErrorHandler
{
    @Override
    public void onCorruption(SQLiteDatabase database)
    {
        LiveUtils.DebugLog("LiveDatabaseErrorHandler: onCorruption()");

        if (database == null)
        {
            LiveUtils.DebugLog("LiveDatabaseErrorHandler: database == null!");

            return;
        }

        String path = database.getPath();
        if (!TextUtils.isEmpty(path))
        {
            LiveUtils.DebugLog("LiveDatabaseErrorHandler: Database is corrupted, path: " + path);
        }
    }
}
