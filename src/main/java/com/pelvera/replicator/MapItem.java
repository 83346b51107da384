package com.pelvera.replicator;

import java.util.LinkedHashMap;

/**
 * How a foreign key field of a table is replicated: the table and integer field it points to,
 * and, for a field whose target depends on another field, the target for each value of that
 * condition field (condition sentence "FIELD=literal").
 */
public class MapItem {
	String mapTable;
	String mapField;
	String conditionField;
	final LinkedHashMap<String, String[]> conditions = new LinkedHashMap<String, String[]>();

	public boolean HasConditions() {
		return !conditions.isEmpty();
	}

	public String getConditionField() {
		return conditionField;
	}
}
