/*
 * A SqlParser built with the row id field name parses INSERT, UPDATE and SELECT text into a table,
 * fields and a WHERE sentence, lets callers change them, and regenerates SQL from them.
 */
package com.pelvera.android.sqlparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The parser keeps quoted text whole: keywords, commas and quotes inside a value are not syntax. */
public class SqlParserTest {
    @Test
    public void quotedTextIsNotSyntax() {
        SqlParser parser = new SqlParser("ROWID");
        // ParseSqlString returns 1 for INSERT, 3 for UPDATE and 0 for SELECT.
        assertEquals(1, parser.ParseSqlString("INSERT INTO clientes (NOMBRE,NOTA) VALUES ('O''Hara, WHERE', 'x=1')"));
        // A field lookup ignores case, and the value keeps its quotes and its doubled quote.
        assertEquals("'O''Hara, WHERE'", parser.GetFieldValue("nombre"));
        // A new field is appended to both lists; the regenerated values are joined by commas with
        // no spaces.
        parser.SetFieldValue("ROWID", "'R-1'");
        // GetRowId gives the value of the field named in the constructor, with its quotes removed.
        assertEquals("R-1", parser.GetRowId());
        assertEquals("INSERT INTO clientes (NOMBRE,NOTA,ROWID) VALUES ('O''Hara, WHERE','x=1','R-1')", parser.RegenerateSql());

        assertEquals(3, parser.ParseSqlString("UPDATE clientes SET NOMBRE='a WHERE b', NOTA=NULL WHERE ID IN (SELECT ID FROM t WHERE X='1')"));
        // The sentence starts at the first WHERE outside quotes, so the subquery's WHERE stays
        // inside it.
        assertEquals("WHERE ID IN (SELECT ID FROM t WHERE X='1') ", parser.GetWhereSentence());
        // The copy's WHERE can be replaced while the original keeps its own.
        SqlParser copy = new SqlParser(parser);
        copy.SetWhereSentence(" WHERE ROWID='R-1'");
        assertEquals("UPDATE clientes SET NOMBRE='a WHERE b',NOTA=NULL WHERE ROWID='R-1'", copy.RegenerateSql());
        assertEquals("UPDATE clientes SET NOMBRE='a WHERE b',NOTA=NULL WHERE ID IN (SELECT ID FROM t WHERE X='1')", parser.RegenerateSql());

        assertEquals(0, parser.ParseSqlString("SELECT c.ID FROM clientes c WHERE c.NOMBRE='a ORDER BY' ORDER BY c.ID"));
        assertEquals("clientes", parser.getTableFrom().getTableName());
        // A sentence given without the keyword gets WHERE added, and ORDER BY is kept after it.
        parser.SetWhereSentence("APPNAME='x'");
        assertEquals("SELECT c.ID FROM clientes c WHERE APPNAME='x' ORDER BY c.ID", parser.RegenerateSql());

        // Two columns but one value gives -1.
        assertEquals(-1, parser.ParseSqlString("INSERT INTO clientes (A,B) VALUES (1)"));
    }

    /** A number too long for a 64-bit integer is stored as SQLite stores it: a real. */
    @Test
    public void aLongNumberIsARealValue() {
        SqlParser parser = new SqlParser("ROWID");
        // Twenty digits exceed the largest long, about 9.22E18, so EAN becomes a double, while 3
        // stays a long.
        assertEquals(1, parser.ParseSqlString("INSERT INTO articulos (EAN,STOCK) VALUES (12345678901234567890,3)"));
        android.content.ContentValues values = SqlParser.convertFieldsToContentValues(parser.GetFields());
        assertEquals(1.2345678901234567E19, values.getAsDouble("EAN"), 0);
        assertEquals(Long.valueOf(3), values.getAsLong("STOCK"));
    }
}
