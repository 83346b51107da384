package xone.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a value as a SQL literal for a connector: NULL, numbers as plain digits, booleans as
 * 1/0, dates in the order of the connection's date mask, text in single quotes with quotes
 * doubled. With bDeleteQuotes the text and dates are written without the enclosing quotes.
 */
public class ObjectDeveloper {

    public String DevelopObjectValue(Object oValue, String sDateMask, boolean bDeleteQuotes) {
        if (oValue == null)
            return "NULL";
        if (oValue instanceof Boolean)
            return ((Boolean) oValue) ? "1" : "0";
        if (oValue instanceof Double || oValue instanceof Float)
            return new BigDecimal(oValue.toString()).toPlainString();
        if (oValue instanceof BigDecimal)
            return ((BigDecimal) oValue).toPlainString();
        if (oValue instanceof Number)
            return oValue.toString();

        String sText;
        if (oValue instanceof Calendar || oValue instanceof Date) {
            Date date = oValue instanceof Date ? (Date) oValue : ((Calendar) oValue).getTime();
            sText = new SimpleDateFormat(getDatePattern(sDateMask), Locale.US).format(date);
        } else {
            sText = oValue.toString();
        }
        if (bDeleteQuotes)
            return sText;
        return "'" + sText.replace("'", "''") + "'";
    }

    /**
     * "dmy" (the default), "mdy" or "ymd".
     */
    private static String getDatePattern(String sDateMask) {
        if ("ymd".equalsIgnoreCase(sDateMask))
            return "yyyy-MM-dd HH:mm:ss";
        if ("mdy".equalsIgnoreCase(sDateMask))
            return "MM/dd/yyyy HH:mm:ss";
        return "dd/MM/yyyy HH:mm:ss";
    }
}
