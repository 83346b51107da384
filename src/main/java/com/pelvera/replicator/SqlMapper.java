package com.pelvera.replicator;

import com.cgsoft.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.replicator.utils.DataUtils;

import java.util.HashMap;
import java.util.Locale;

import android.text.TextUtils;

/**
 * The foreign keys that replication carries as ROWIDs, read from the app database's table
 * master_replica_maps (TBL, FLD, MAPTBL, MAPFLD, CNDFLD, CNDVAL): the field TBL.FLD holds the
 * integer MAPFLD (ID when empty) of a row of MAPTBL; with CNDFLD, only when that field of the
 * row holds the literal CNDVAL.
 */
public class SqlMapper {
	private final String rowIdField;
	private final HashMap<String, TableMapping> tables = new HashMap<String, TableMapping>();

	public SqlMapper(String rowIdField) {
		this.rowIdField = rowIdField;
	}

	/**
	 * Reads the mappings. A database without master_replica_maps has none; with bRequired it
	 * cannot be initialised.
	 */
	public boolean Initialize(SqliteConnection db, boolean bRequired) throws Exception {
		tables.clear();
		ResultSet rsExists = db.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='master_replica_maps'");
		boolean bExists = rsExists.next();
		rsExists.close();
		if (!bExists)
			return !bRequired;
		ResultSet rs = db.executeQuery("SELECT * FROM master_replica_maps");
		try {
			while (rs.next()) {
				String table = DataUtils.RsReadString(rs, "TBL").toLowerCase(Locale.US);
				TableMapping mapping = tables.get(table);
				if (mapping == null) {
					mapping = new TableMapping();
					tables.put(table, mapping);
				}
				MapItem item = mapping.getOrAdd(DataUtils.RsReadString(rs, "FLD"));
				String mapTable = DataUtils.RsReadString(rs, "MAPTBL");
				String mapField = DataUtils.RsReadString(rs, "MAPFLD");
				if (TextUtils.isEmpty(mapField))
					mapField = "ID";
				String condField = DataUtils.RsReadString(rs, "CNDFLD");
				if (TextUtils.isEmpty(condField)) {
					item.mapTable = mapTable;
					item.mapField = mapField;
				} else {
					item.conditionField = condField;
					String condition = (condField + "=" + DataUtils.RsReadString(rs, "CNDVAL")).replace(" ", "").toUpperCase(Locale.US);
					item.conditions.put(condition, new String[] { mapTable, mapField });
				}
			}
		} finally {
			rs.close();
		}
		return true;
	}

	public TableMapping GetTableMapping(String table) {
		return table == null ? null : tables.get(table.toLowerCase(Locale.US));
	}
}
