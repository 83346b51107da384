/*
 * Looks up a table's foreign key fields by name regardless of case, turning each question into a
 * lookup of that field's MapItem. SqlMapper fills the table through getOrAdd while it reads the
 * mappings. Each getter answers null for an unknown or null field.
 */
package com.pelvera.replicator;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The foreign key fields of one table (upper-case field name -> MapItem).
 */
public class TableMapping {
	private final Hashtable<String, MapItem> mappings = new Hashtable<String, MapItem>();

	public Hashtable<String, MapItem> getMappings() {
		return mappings;
	}

	MapItem getOrAdd(String field) {
		// Keys are upper-cased with Locale.US, so "id_cli" and "ID_CLI" share one item and the
		// result doesn't depend on the device language.
		String key = field.toUpperCase(Locale.US);
		MapItem item = mappings.get(key);
		if (item == null) {
			item = new MapItem();
			mappings.put(key, item);
		}
		return item;
	}

	private MapItem item(String field) {
		return field == null ? null : mappings.get(field.toUpperCase(Locale.US));
	}

	public boolean HasConditions(String field) {
		MapItem item = item(field);
		return item != null && item.HasConditions();
	}

	public String GetConditionField(String field) {
		MapItem item = item(field);
		return item == null ? null : item.conditionField;
	}

	public String GetMapTable(String field) {
		MapItem item = item(field);
		return item == null ? null : item.mapTable;
	}

	public String GetMapField(String field) {
		MapItem item = item(field);
		return item == null ? null : item.mapField;
	}

	public String GetMapTable(String field, String condition) {
		String[] target = target(field, condition);
		return target == null ? null : target[0];
	}

	public String GetMapField(String field, String condition) {
		String[] target = target(field, condition);
		return target == null ? null : target[1];
	}

	private String[] target(String field, String condition) {
		MapItem item = item(field);
		// The condition is normalised the way SqlMapper stores it, with spaces removed and
		// upper-cased, so "tipo = 'a'" finds the key "TIPO='A'". A null condition finds nothing.
		return item == null || condition == null ? null : item.conditions.get(condition.replace(" ", "").toUpperCase(Locale.US));
	}
}
