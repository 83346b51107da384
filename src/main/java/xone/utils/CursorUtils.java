package xone.utils;

import android.database.Cursor;

/**
 * Cursor reads by column name; a column the cursor does not have gives 0 or null.
 */
public class CursorUtils {

    public static int getInt(Cursor cursor, String sColumn) {
        int nIndex = cursor.getColumnIndex(sColumn);
        return nIndex < 0 ? 0 : cursor.getInt(nIndex);
    }

    public static String getString(Cursor cursor, String sColumn) {
        int nIndex = cursor.getColumnIndex(sColumn);
        return nIndex < 0 ? null : cursor.getString(nIndex);
    }
}
