package xone.utils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

/**
 * Reads of the current row of a result set by column name.
 */
public class DataUtils {

    public static String RsReadString(ResultSet rs, String sColumn) throws SQLException {
        return rs.getString(sColumn);
    }

    public static int RsReadInt(ResultSet rs, String sColumn) throws SQLException {
        return rs.getInt(sColumn);
    }

    /**
     * The column value (read as XoneDbConnectionData reads ids) converted with SafeToLong.
     */
    public static long RsReadLong(ResultSet rs, String sColumn) throws SQLException {
        return NumberUtils.SafeToLong(rs.getValue(sColumn, 0));
    }
}
