package com.pelvera.db.commons;

/**
 * The field properties of a collection, as ReplaceCustomOper reads them.
 */
public interface IFieldProperties {
    String FieldPropertyValue(String sField, String sProperty) throws Exception;

    /** The field name as it must appear in SQL (qualified with the table or its alias). */
    String QualifyField(String sField) throws Exception;
}
