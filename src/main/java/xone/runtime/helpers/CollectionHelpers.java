/*
 * Sorts vectors of data objects by one or more fields and forwards full-text indexing and search
 * calls to DatabaseSearchHelper. A sort specification string is parsed into (field, descending)
 * pairs, and a comparator walks those pairs until one field differs.
 */
package xone.runtime.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class CollectionHelpers 
{
	/** Sorts a collection in place using a Comparator.
	 * @param vData Collection we need to sort.
	 * @param strSortFields A comma separated list of fields we need to use to perform the sort process. Follow the name with desc if it is to be sorted descending (default is ascending if not specified).<br>
	 * For example: DEPARTMENT, AGE desc
	 * @return The same collection, sorted as requested.
	 */
	public static Vector<XoneDataObject> sortCollection(Vector<XoneDataObject> vData, String strSortFields)
	{
		String strFields=strSortFields.trim();
		// A blank specification returns the vector unchanged; 'DEPARTMENT, AGE desc' yields
		// DEPARTMENT ascending, then AGE descending.
		if (TextUtils.isEmpty(strFields)) return vData;

		Scanner lst = new Scanner(strFields);
		lst.useDelimiter(",");

		List<Pair<String, Boolean> > lstListSort=new ArrayList<Pair<String, Boolean> >();

		Scanner objLine;
		String strLine;

		String strFieldName;
		boolean isDesc;

		while (lst.hasNext())
		{
			strLine=lst.next();
			if (TextUtils.isEmpty(strLine)) continue;
			objLine=new Scanner(strLine);
			objLine.useDelimiter("\\s");

			if (objLine.hasNext())
			{
				strFieldName=objLine.next();

				isDesc = false;
				// Only a second word equal to 'desc', in any case, makes a field descending; any
				// other second word, or none, means ascending, and later words are ignored.
				if (objLine.hasNext()) if ("desc".equalsIgnoreCase(objLine.next())) isDesc = true;

				lstListSort.add(new Pair<String, Boolean>(strFieldName, isDesc));
			}
		}

		return sortCollection(vData, lstListSort);
	}

	public static Vector<XoneDataObject> sortCollection(Vector<XoneDataObject> vData, List<Pair<String, Boolean>> lstSortFields)
	{

		DataObjectComparator comparator=new DataObjectComparator(lstSortFields);
		// Collections.sort is stable and reorders vData in place, so objects that tie on every
		// field keep their order and the returned vector is the argument itself.
		Collections.sort(vData, comparator);
		return vData;
	}

	private static class DataObjectComparator implements Comparator<IXoneObject>
	{
		private final List<Pair<String, Boolean> > lstSort;
		
		public DataObjectComparator(List<Pair<String, Boolean>> lstSortForFields)
		{
			lstSort=lstSortForFields;
		}

		@Override
		public int compare(IXoneObject lhs, IXoneObject rhs)
		{
			int nResult = 0;
			// A descending field's result is negated, and the first non-zero result decides; zero
			// after all fields means the objects tie.
			for(Pair<String, Boolean> pair : lstSort) {
                nResult = compareValues(lhs, rhs, pair.first);
                if(pair.second) {
                    nResult *= -1;
                    if(nResult != 0) break;
                } else {
                    if(nResult!=0) break;
                }
            }
			
			return nResult;
		}
		
		private static int compareValues(IXoneObject lhs, IXoneObject rhs, String field)
		{
			if (lhs!=null && rhs!=null && !TextUtils.isEmpty(field))
			{
				try
				{
					Object lValue = lhs.get(field), rValue = rhs.get(field);
					// Numeric comparison applies only when both values are Numbers; otherwise both
					// are compared as text, where '10' sorts before '9'.
					if (lValue instanceof Number && rValue instanceof Number)
						return Double.compare(((Number) lValue).doubleValue(), ((Number) rValue).doubleValue());
				}
				catch (Exception e)
				{
					// Lookup failures become a RuntimeException, which aborts the whole sort.
					throw new RuntimeException(e);
				}
			}
			return getString(lhs, field).compareTo(getString(rhs, field));
		}

		private static String getString(IXoneObject lhs, String field)
		{
			// A null object or an empty field name compares as an empty string.
			if (lhs==null) return "";
			if (TextUtils.isEmpty(field)) return "";
			try 
			{
				return StringUtils.SafeToString(lhs.get(field), "");
			} 
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}
		}
	}

	public static void createVirtualDatabase(Context context, String databaseName, String tablename, XoneDataCollection col, String[] arFields, Vector<XoneDataObject> cache, int nType) throws Exception
	{
        DatabaseSearchHelper helper=DatabaseSearchHelper.getInstance(context, databaseName);
        // The table is dropped and rebuilt before the cache rows are inserted, so earlier data is
        // replaced.
        helper.createVirtualTable(tablename, col, arFields, nType);
        helper.insertRecordVirtualTable(tablename, col, arFields, cache);
    }

	public static ArrayList<Integer> doSearch(Context context, String databaseName, String tableName, String filter)
	{
        DatabaseSearchHelper helper=DatabaseSearchHelper.getInstance(context, databaseName);
        // The result holds zero-based positions of the matching objects in the vector that filled
        // the table.
        return helper.doSearch(tableName, filter);
    }

	public static void stopThreadPool()
	{
        return;
	}
}
