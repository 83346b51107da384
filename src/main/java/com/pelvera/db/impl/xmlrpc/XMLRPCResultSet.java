/*
 * Builds a read-only, cursor-based result set from a decoded XML-RPC response, which may be a map,
 * a string or a nested object array. The constructors store the statement, flags and nesting
 * level, then loadFromResult picks a layout routine from the shape of the data and the connection
 * settings. The routines place values into dataRows through addValueToResultSet, and the rows are
 * then copied into mapRows, keyed by a 0-based row index. Any nested array becomes a child
 * XMLRPCResultSet one level deeper. Callers then move through the rows with next or moveTo and
 * read cells by 1-based column number or by column name.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class XMLRPCResultSet implements ResultSet {
	
	/**
	 * Index this set had inside its parent array; a non-zero value together with
	 * FLAG_DATA_ROWARRAY selects the row-array layout in createRowContent.
	 */
	private int nResultSetIndex = 0;
	/**
	 * Sentinel that no cursor position can reach, so EOF stays false until a failed next or moveTo
	 * copies the current position here.
	 */
	private int nLastPosition = -1000;
	private final Vector<String> sColumnNames = new Vector<String>();
	/**
	 * Starts at -1, before the first row, so the first next() lands on row 0.
	 */
	private int nCurrentPosition = -1;
	/**
	 * Finished rows keyed 0, 1, 2 and so on; each array holds cells in sColumnNames order,
	 * followed by the ID value where one is added.
	 */
	private final Hashtable<Integer, Object[]> mapRows = new Hashtable<Integer, Object[]>();
	/**
	 * Scratch rows filled by the layout routines and copied into mapRows at the end of
	 * createRowContent.
	 */
	private final ArrayList<Vector<Object>> dataRows = new ArrayList<Vector<Object>>(); 
	
	private XMLRPCStatement statement;
	private int nFlags;
	private int nLevel = 0;
	
	/**
	 * The fields are assigned before loading because the layout routines read statement, nFlags
	 * and nLevel.
	 */
	public XMLRPCResultSet(XMLRPCStatement _statement, Object _result, int _flags, int _nlevel) throws SQLException {
		statement = _statement;
		nFlags = _flags;
		nLevel = _nlevel;
		
		loadFromResult(_result);
	}
	
	public XMLRPCResultSet(XMLRPCStatement _statement, Object _result, int _flags, int _nlevel, int _nrsIdx) throws SQLException {
		nResultSetIndex = _nrsIdx;
		statement = _statement;
		nFlags = _flags;
		nLevel = _nlevel;
		
		loadFromResult(_result);
	}	

	@Override
	public boolean EOF() {
		// Becomes true only after a move fails and leaves the cursor where it was; a later
		// successful moveTo makes it false again.
		return (nLastPosition == nCurrentPosition);
	}

	@Override
	public void close() throws SQLException {
		// Clears only the visible rows and names; after this every getString returns "" because no
		// row matches the cursor.
		try {
			mapRows.clear();
			sColumnNames.removeAllElements();
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}

	@Override
	public int getColumnCount() {
		return sColumnNames.size();
	}

	@Override
	public String getColumnName(int nColumn) {
		// Takes a 0-based index, while getString(int) and getValue(int, int) take 1-based column
		// numbers.
		return sColumnNames.elementAt(nColumn);
	}

	@Override
	public int getInt(String column) throws SQLException {
		try {
			// An unknown column or an empty row yields "", so parseInt fails, and the failure is
			// rethrown as SQLException.
			return Integer.parseInt(getString(column));
		} catch (Exception e) {
			throw SQLException.createException(e);
		} 
	}

	@Override
	public String getString(int nColumn) throws SQLException {
		try {
			String sResult = "";
			// A column number of 0 or less, or a cursor on no row, returns "". A null row or null
			// cell returns null, and an index past the row end throws.
			if (nColumn > 0) {
				int nColumnPosition = nColumn - 1;
				if (mapRows.containsKey(nCurrentPosition)) {
					Object[] row = mapRows.get(nCurrentPosition);
					if (row != null) {
						if (row[nColumnPosition] != null) {
							sResult = String.valueOf(row[nColumnPosition]);
						} else {
							sResult = null;
						}
					} else {
						sResult = null;
					}
				}
			}
			return sResult;
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}

	@Override
	public String getString(String column) throws SQLException {
		try {
			// An unknown name gives indexOf -1, so the position becomes 0 and the result is "".
			int nPosition = sColumnNames.indexOf(column) + 1; // Las columnas de empiezan a contar desde 1
			try {
				return getString(nPosition);
			} catch (Exception e) {
				throw SQLException.createException(e);
			}
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}

	@Override
	public boolean next() throws SQLException {
		try {
			boolean bResult = false;
			// Moves only onto the next consecutive key; on failure the cursor stays put and EOF
			// starts returning true.
			if (mapRows.containsKey(nCurrentPosition + 1)) {
				nCurrentPosition++;				
				bResult = true;
			} else {
				nLastPosition = nCurrentPosition;
			}
			return bResult;
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}

	@Override
	public Object getValue(String sCol, int fieldType) throws SQLException {
		Object oResult = null;
		// Types 0 and 3 return the raw cell, which may be a nested XMLRPCResultSet or an Integer
		// ID. Every other type returns its string form.
		switch (fieldType) {
		case 0:
			oResult = getValue(sCol);
			break;
		case 1:
			oResult = getString(sCol);
			break;
		case 3:
			oResult = getValue(sCol);
			break;
		default:
			oResult = getString(sCol);
			break;
		}
		return oResult;
	}

	@Override
	public Object getValue(int nCol, int fieldType) throws SQLException {
		Object oResult = null;
		switch (fieldType) {
		case 0:
			oResult = getValue(nCol);
			break;
		case 1:
			oResult = getString(nCol);
			break;
		case 3:
			oResult = getValue(nCol);
			break;
		default:
			oResult = getString(nCol);
			break;
		}
		
		return oResult;
	}

	@Override
	public boolean moveTo(int recordNumber) throws SQLException {
		try {
			boolean bResult = false;
			// Any existing 0-based row key is accepted, backward moves included; a missing key
			// leaves the cursor and marks EOF.
			if (mapRows.containsKey(recordNumber)) {
				nCurrentPosition = recordNumber;
				bResult = true;
			} else {
				nLastPosition = nCurrentPosition;
			}
			return bResult;
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
	}

	@Override
	public byte[] getBytes(String columnName) {
		return null;
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public Date getDate(String columnName) {
		return null;
	}

	private Object getValue(String sCol) throws SQLException {
		Object oResult = null;
		int nPosition = sColumnNames.indexOf(sCol) + 1; // Las columnas de empiezan a contar desde 1;
		try {
			oResult = getValue(nPosition);
		} catch (Exception e) {
			throw SQLException.createException(e);
		}
		return oResult;
	}

	private Object getValue(int nCol) throws SQLException {
		Object oResult = null;
		// Unlike getString, a missing row or a column of 0 or less gives null instead of "".
		if (nCol > 0) {
			int nColumnPosition = nCol - 1;
			try {
				if (mapRows.containsKey(nCurrentPosition)) {
					Object[] row = mapRows.get(nCurrentPosition);
					oResult = row[nColumnPosition];
				}
			} catch (Exception e) {
				throw SQLException.createException(e);
			}
		}
		return oResult;
	}

	private void loadFromString(String sBuff, Hashtable<Integer, Object[]> _mapRows, Vector<String> _sColumnNames) {
		// Produces one row with two columns: the text under "##0" and the string "1" under "ID".
		_sColumnNames.addElement("##0");
		_sColumnNames.add("ID");
		
		Vector<Object> vecValues = new Vector<Object>();
		vecValues.add(sBuff);
		vecValues.add(String.valueOf(1));
		
		Object[] oVal = new Object[vecValues.size()];
		vecValues.copyInto(oVal);
		
		_mapRows.put(0, oVal);				
	}
	
	private void addColumnNames(int nColIndex, Vector<String> _sColumnNames) {
		// Placeholder names "##n" are added only when index n is not yet covered. For example,
		// with ["##0","ID"] and column 1, the name is inserted at position 1, giving
		// ["##0","##1","ID"].
		if (nColIndex < _sColumnNames.size()) {
			return;
		}
		
		// Keep the trailing "ID" column last
		int position = _sColumnNames.size();
		if (_sColumnNames.size() > 0) {
			if (TextUtils.equals("ID", _sColumnNames.get(_sColumnNames.size() - 1))) {
				position = _sColumnNames.size() - 1;
			}
		}
		
		_sColumnNames.add(position, "##" + nColIndex);
	}

	private void addValueToResultSet(List<Vector<Object>> _dataRows, Vector<String> _sColumnNames, Object _value, int _col, int _row) throws SQLException {
		
		if (_dataRows == null) {
			_dataRows = new ArrayList<Vector<Object>>();
		}
		
		if (_sColumnNames == null) {
			_sColumnNames = new Vector<String>();
		}		
		final Vector<Object> vecObj;
		// A row index at or past the end appends a new row vector, so callers fill rows in
		// increasing order.
		if (_row < _dataRows.size()) {
			vecObj = _dataRows.get(_row);
		} else {
			vecObj = new Vector<Object>();
			_dataRows.add(vecObj);
		}
		
		addColumnNames(_col, _sColumnNames);
		
		final Object _conv_value;
		// A raw array cell is wrapped as a child result set one level deeper, so readers see a
		// ResultSet and never an Object[].
		if (_value instanceof Object[]) {
			_conv_value = new XMLRPCResultSet(statement, _value, nFlags, nLevel + 1);
		} else {
			_conv_value = _value;
		}
		
    	// Overwrites a cell that is already present; otherwise appends it, which puts it at _col
    	// only when the row already holds _col cells.
    	if (_col < vecObj.size()) {
    		vecObj.set(_col, _conv_value);
    	} else {
    		vecObj.add(_conv_value);	
    	}		
	}
	
	private boolean checkIfIsInLevel(int _current_level, String[] level_list, int _col) {
		boolean bIsLevelColumn = false;
		
		if (level_list == null) {
			return bIsLevelColumn;
		}
		
		if (!(level_list.length > _col)) {
			return bIsLevelColumn;
		}
		
		try {
			// The level list entry at this column index must parse as an integer equal to the
			// current nesting level; a non-numeric entry counts as no match.
			Integer iValue = Integer.valueOf(level_list[_col]);
			bIsLevelColumn = iValue.equals(_current_level);
		} catch (Exception e) {			
		} 
		
		return bIsLevelColumn;
	}
	
	private void createContentFromDescription(Object[] _objArray, Vector<String> _sColumnNames) throws SQLException {
				
		// Scalars fill row 0 at their own index. Array elements are spread down rows k of column
		// i, unless the level list marks column i for this level, in which case their inner arrays
		// are spread across columns l of row k.
		for (int i = 0; i < _objArray.length; i++) {
			if (_objArray[i] instanceof Object[]) {
				int current_level = nLevel;
				String[] level_list = statement.getConnection().getLevelList();
				
				if (checkIfIsInLevel(current_level, level_list, i)) {
					Object[] level_row = (Object[])_objArray[i];
					for (int k = 0; k < level_row.length; k++) {
						if (level_row[k] instanceof Object[]) {
							Object[] level_col = (Object[])level_row[k];
							for (int l = 0; l < level_col.length; l++) {
								addValueToResultSet(dataRows, _sColumnNames, level_col[l], l, k);
							}
						} else {
							addValueToResultSet(dataRows, _sColumnNames, level_row[k], i, k);
						}
					}
				} else {
					Object[] level_row = (Object[])_objArray[i];
					for (int k = 0; k < level_row.length; k++) {
						if (level_row[k] instanceof Object[]) {
							addValueToResultSet(dataRows, _sColumnNames, 
												new XMLRPCResultSet(statement, level_row[k], nFlags, nLevel + 1),
												i, k);
						} else {
							addValueToResultSet(dataRows, _sColumnNames, level_row[k], i, k);
						}
					}					
				}
				
				continue;
			}			
			addValueToResultSet(dataRows, _sColumnNames, _objArray[i], i, 0);
		}		
	}
	
	private void createRowContentFromColumnArray(Object[] _objArray, Vector<String> _sColumnNames) throws SQLException {
		boolean bLastLevel = false; 
			
		int col_num = 0;
		
		boolean isFirstLevel = false;
		
		for (int c = 0; c < _objArray.length; c++) {
			if (_objArray[c] instanceof Object[]) {
				// An array counts as last level when it holds no nested arrays, unless
				// FLAG_DATA_ONELEVEL is set on this set.
				bLastLevel = checkIfLastLevel((Object[])_objArray[c]);
				
				bLastLevel = bLastLevel && ((nFlags & XMLRPCConnection.FLAG_DATA_ONELEVEL) <= 0);
				if (bLastLevel) {
					Object[] column_row = (Object[])_objArray[c];
					
					// At the top level, a one-element array whose only value prints as empty
					// becomes an empty child set (null data, no rows), so the column still exists.
					if (column_row.length == 1 && this.nLevel == 0) {
						if (!(column_row[0] instanceof Object[]) && (TextUtils.isEmpty(String.valueOf(column_row[0])))) {
							addValueToResultSet(dataRows, _sColumnNames, new XMLRPCResultSet(statement, null, nFlags, nLevel + 1), col_num, 0);
						} else {
							addValueToResultSet(dataRows, _sColumnNames, new XMLRPCResultSet(statement, _objArray[c], nFlags, nLevel + 1), col_num, 0);
						}
					} else {
						// At the top level, once an earlier element has produced a column, a flat
						// array becomes one child cell read with FLAG_DATA_COLUMN instead of being
						// spread out.
						if (this.nLevel == 0 && isFirstLevel) {
							
							addValueToResultSet(dataRows, _sColumnNames, new XMLRPCResultSet(statement, column_row, XMLRPCConnection.FLAG_DATA_COLUMN, nLevel + 1), col_num, 0);		
							col_num++;
							continue;
						}
						
						// Otherwise a flat array is spread across columns 0..n-1 of row c, and
						// col_num is not advanced.
						for (int k = 0; k < column_row.length; k++) {
							addValueToResultSet(dataRows, _sColumnNames, column_row[k], k, c);
						}
						continue;
					}
				} else {
					
					Object[] column_row = (Object[])_objArray[c];
					
					if (column_row.length == 1 && this.nLevel == 0) {
						if (!(column_row[0] instanceof Object[]) && (TextUtils.isEmpty(String.valueOf(column_row[0])))) {
							addValueToResultSet(dataRows, _sColumnNames, new XMLRPCResultSet(statement, null, nFlags, nLevel + 1), col_num, 0);
							col_num++;
							continue;
						}
					}
					
					// Passing c as the child's index lets a later child take the row-array layout
					// when FLAG_DATA_ROWARRAY is set, while the child at index 0 keeps the column
					// layout.
					addValueToResultSet(dataRows, _sColumnNames, 
							new XMLRPCResultSet(statement, _objArray[c], nFlags, nLevel + 1, c),
							col_num, 0);
					
				}

				col_num++;
				isFirstLevel = true;
				continue;
			}
			addValueToResultSet(dataRows, _sColumnNames, _objArray[c], col_num, 0);
			col_num++;
			isFirstLevel = true;
		}	
		
	}
	
	@SuppressWarnings("static-access")
	private void createRowContentFromRowArray(Object[] _objArray, Vector<String> _sColumnNames) throws SQLException {
    	int ncolumn = 0;
    	
    	// Each array element supplies one column group, with its entries going down the rows. For
    	// example, [[a,b],[c,d]] gives rows [a,c] and [b,d].
    	for (int i = 0; i < _objArray.length; i++) {
	    	if (_objArray[i] instanceof Object[]) {
	    		Object[] column_row = (Object[])_objArray[i];
				for (int k = 0; k < column_row.length; k++) {
					if (column_row[k] instanceof Object[]) {
						Object[] column_col = (Object[])column_row[k];
						for (int l = 0; l < column_col.length; l++) {
							addValueToResultSet(dataRows, _sColumnNames, column_col[l], ncolumn + l, k);
						}
						// ncolumn grows by the width of the group's last entry: its inner length,
						// or 1 for a scalar.
						if (k == column_row.length - 1) {
							ncolumn = ncolumn + column_col.length;
						}
					}
					else {
		    			addValueToResultSet(dataRows, _sColumnNames, column_row[k], ncolumn, k);
		    			if (k == column_row.length - 1) {
		    				ncolumn = ncolumn + 1;
		    			}
					}
				}
	    	} else {
	    	    // When the connection's data-row level is at or below this level, a scalar becomes
	    	    // column 0 of its own row i; otherwise it becomes the next column of row 0.
	    	    if (statement.getConnection().getDataRowInLevel() <= nLevel) {
	    		    addValueToResultSet(dataRows, _sColumnNames, _objArray[i], 0, i);
	    	    }
	    	    else {
	    		    addValueToResultSet(dataRows, _sColumnNames, _objArray[i], ncolumn, 0);
		    		ncolumn = ncolumn + 1;
	    	    }
	    	}
    	}	
		
	}	

	private void createRowContentLevelRowArray(Object[] _objArray, Vector<String> _sColumnNames) throws SQLException {
    	int ncolumn = 0;
    	
    	// Builds a single row 0 with one column per element, wrapping arrays as child sets one
    	// level deeper.
    	for (Object o: _objArray) {
	    	if (o instanceof Object[]) {
	    		XMLRPCResultSet rs = new XMLRPCResultSet(statement, o, nFlags, nLevel + 1);
	    		addValueToResultSet(dataRows, _sColumnNames, rs, ncolumn, 0);
	    	} else {
	    		addValueToResultSet(dataRows, _sColumnNames, o, ncolumn, 0);
	    	}
	    	ncolumn++;
    	}	
		
	}	
	
	private void createRowContent(Object[] _objArray, Hashtable<Integer, Object[]> _mapRows, Vector<String> _sColumnNames) throws SQLException {
		if (_objArray == null) {
			return;
		}
		
		if (_mapRows == null) {
			_mapRows = new Hashtable<Integer, Object[]>();
		}
		
		if (_sColumnNames == null) {
			_sColumnNames = new Vector<String>();
		}
		
		// dataRows is an instance field, so leftovers from an earlier build are cleared before
		// filling it again.
		dataRows.clear();
		
		// A configured level list takes priority over every flag; without one, FLAG_DATA_COLUMN
		// chooses between the per-level layouts, and the other layouts are picked by result-set
		// index and FLAG_DATA_ROWARRAY.
		if (statement.getConnection().getLevelList() != null) {
			createContentFromDescription(_objArray, _sColumnNames);
		} else {
	    	if ((nFlags & XMLRPCConnection.FLAG_DATA_COLUMN) > 0) {
	    		if (nLevel < statement.getConnection().getDataInLevel()) {
	    			createRowContentLevelRowArray(_objArray, _sColumnNames);
	    		} else {
	    			createRowContentFromRowArray(_objArray, _sColumnNames);
	    		}
	    	} else {
	    		if (nResultSetIndex != 0 && (nFlags & XMLRPCConnection.FLAG_DATA_ROWARRAY) != 0) {
	    			createRowContentFromRowArray(_objArray, _sColumnNames);
	    		} else {
	    			createRowContentFromColumnArray(_objArray, _sColumnNames);
	    		}
	    	}
		}
		
		// Every non-empty row gets a 1-based "ID" value at its end
		for (int i = 0; i < dataRows.size(); i++) {
			Vector<Object> row = dataRows.get(i);
			if (row.size() > 0) {
				// "ID" is named once, and only when other column names exist. Rows 0 and 1 get the
				// Integer IDs 1 and 2; an empty row is still stored, but without an ID.
				if (_sColumnNames.size() > 0 && !_sColumnNames.contains("ID")) {
					_sColumnNames.add("ID");
				}
				
			    row.add(i + 1);				
			}			
			
			Object[] oVal = new Object[row.size()];
			row.copyInto(oVal);
		
			_mapRows.put(i, oVal);
			
		}		
	}	

	private void loadContentFromMap(Map<String, Object> map) throws SQLException {
		// Turns the whole map into a single row 0, with one column per entry in the map's
		// iteration order.
		Iterator<Map.Entry<String,Object>> iterator = map.entrySet().iterator();
	
		ArrayList<Object> rowdata = new ArrayList<Object>();
	
		while (iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();

			String columnName = entry.getKey();
			Object oValue = entry.getValue();			
			
			if (oValue != null) {
				
				// Array values become child sets at the same level, not one deeper, unlike the
				// array layouts.
				if (oValue.getClass().isArray()) {
					XMLRPCResultSet rs = new XMLRPCResultSet(statement, oValue, nFlags, nLevel); 
					oValue = rs;
				}
			
			}
			
			sColumnNames.add(columnName);
			rowdata.add(oValue);
		}
	
		mapRows.put(0, rowdata.toArray());		
	}
	
	private boolean checkIfLastLevel(Object[] array) {
		// True when the array is null or holds no nested arrays, meaning it is the deepest level.
		if (array == null) {
			return true;
		}
		
		for (Object o: array) {
			if (o instanceof Object[]) {
				return false;
			}
		}
		
		return true;
	}

	private void loadFromArray(Object _oArray, Hashtable<Integer, Object[]> _mapRows, Vector<String> _sColumnNames) throws SQLException {
		if (_oArray == null) {
			return;
		}
		
		if (_mapRows == null) {
			_mapRows = new Hashtable<Integer, Object[]>();
		}
		
		if (_sColumnNames == null) {
			_sColumnNames = new Vector<String>();
		}
		
		// A non-array value is stored through its string form as a single-cell result.
		if (!(_oArray instanceof Object[])) {
			loadFromString(String.valueOf(_oArray), _mapRows, _sColumnNames);
		} else {
			Object[] data = (Object[])_oArray;				
			
			// An array whose non-null elements are all maps is read as one row per map.
			if (isMapArray(data)) {
				createContentRowsFromMap(data);
			} else {
				createRowContent(data, _mapRows, _sColumnNames);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadFromMap(Map<?, ?> map) throws SQLException {
		// A non-empty error entry throws from within the constructor, so no result set is
		// returned.
		if (map.containsKey("error")) {
			Object objErrors = map.get("error");
			if (objErrors != null) {
				processErrorStruct(objErrors);
			}
		}
		
		// When the data key is present, its value holds the payload; when it is absent, the map
		// itself is one row.
		if (map.containsKey("datos")) {
			Object objData = map.get("datos");
			if (objData instanceof String) {
				loadFromString((String) objData, mapRows, sColumnNames);
			} else {
				loadFromArray(objData, mapRows, sColumnNames);
			}
		} else {
			loadContentFromMap((Map<String, Object>)map);
		}
	}

	@SuppressWarnings("rawtypes")
	private boolean isMapArray(Object[] data) {
		// Null elements are skipped, so an empty or all-null array also counts as a map array.
		for (Object o: data) {
			if (o != null) {
				if (!(o instanceof Map)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	@SuppressWarnings("rawtypes")
	private void createContentRowsFromMap(Object[] data) throws SQLException {
		// Column names are the union of keys, in first-seen order. The cells in each row follow
		// that map's own iteration order rather than a lookup by column name, and no ID column is
		// added.
		sColumnNames.clear();
		mapRows.clear();
		
    	for (int i = 0; i < data.length; i++) {
    		Map map = (Map)data[i];
			Set set = map.entrySet();
			
			Iterator iterator = set.iterator();
			
			ArrayList<Object> rowdata = new ArrayList<Object>();
			
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry)iterator.next();

				String columnName = (String)entry.getKey();
				Object oValue = entry.getValue();			
				
				if (oValue instanceof Object[]) {
					XMLRPCResultSet rs = new XMLRPCResultSet(statement, oValue, nFlags, nLevel); 
					oValue = rs;
				}
				
				if (!sColumnNames.contains(columnName)) {
					sColumnNames.add(columnName);
				}
				
				rowdata.add(oValue);
			}		
			mapRows.put(i, rowdata.toArray());
    	}
	}
	
	
	
	private void processErrorStruct(Object objErrors) throws SQLException {
		if (objErrors != null) {
			StringBuilder sbErrors = new StringBuilder();
			// Array entries are joined with newlines, and the text is trimmed, so blank or
			// whitespace-only errors do not throw.
			if (objErrors instanceof Object[]) {
				Object[] errors = (Object[])objErrors;
				for (int i = 0; i < errors.length; i++) {
					if (i > 0) {
						sbErrors.append("\n");
					}
					Object oError = errors[i];
					sbErrors.append(oError);
				}
			} else {
				Object oError = objErrors;
				sbErrors.append(oError);
			}
			
			String sError = sbErrors.toString().trim();
			if (!TextUtils.isEmpty(sError)) {
				throw SQLException.createException(sError);
			}
		}
	}
	
	private void loadFromResult(Object data) throws SQLException {
		// Null data leaves an empty set on which next() returns false at once; types other than
		// Map, String and Object[] are ignored the same way.
		if (data == null) {
			return;
		}
		
		if (data instanceof Map) {
			loadFromMap((Map<?, ?>)data);
		} else if (data instanceof String) {
			loadFromString((String) data, mapRows, sColumnNames);
		} else if (data instanceof Object[]) {
			loadFromArray(data, mapRows, sColumnNames);
		}
		
	}	
	
}
