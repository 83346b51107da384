/*
 * ParseSqlString clears the state, drops trailing semicolons, reads the verb and hands the rest to
 * one per-verb parser. That parser fills the table, the field table and the condition, or returns
 * false so that everything is cleared again. The scanning helpers step over quoted text, bracketed
 * names and parenthesised groups, so keywords, commas and '=' count only at the top level.
 * SetFieldValue, GetFields and SetWhereSentence change the state that RegenerateSql reads, and
 * RegenerateSql rebuilds the sentence from these parts, not from the stored sentence text.
 */
package com.pelvera.android.sqlparser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Parses one SELECT, INSERT, UPDATE or DELETE sentence into its table, its fields (name ->
 * SQL literal as written, quotes and NULL included) and its WHERE sentence, lets the caller
 * change them, and regenerates the sentence from them. Sentence types (GetSqlType): 0 SELECT,
 * 1 INSERT, 2 DELETE, 3 UPDATE; -1 nothing parsed. GetWhereSentence gives the condition with its
 * WHERE keyword ("WHERE ID=5 "); SetWhereSentence takes it with or without the keyword.
 */
public class SqlParser {
    /**
     * Keywords that can end the FROM list of a SELECT; the first one found at the top level marks
     * where the table list stops.
     */
    private static final String[] SELECT_CLAUSES = {"WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "UNION", "EXCEPT", "INTERSECT"};
    /**
     * The same keywords without WHERE: they end a WHERE condition and start the tail, which is
     * kept verbatim.
     */
    private static final String[] TAIL_CLAUSES = {"GROUP", "HAVING", "ORDER", "LIMIT", "UNION", "EXCEPT", "INTERSECT"};

    /**
     * Name of the row id field; GetRowId looks it up case-insensitively among the fields, or else
     * in the WHERE text.
     */
    private final String m_strRowIdFieldName;
    private String m_strSentence;
    private int m_nSqlType;
    /**
     * Holds empty strings when nothing is parsed or when a SELECT's FROM starts with a subquery.
     */
    private TableFrom m_tableFrom;
    /**
     * SELECT pieces kept as text and reassembled by RegenerateSql: the column list, the whole FROM
     * clause with any joins, and whatever follows the condition (GROUP BY, ORDER BY and so on).
     */
    private String m_strSelectList;
    private String m_strFromClause;
    private String m_strTail;
    /**
     * Either '' or a condition; a parsed one carries the WHERE keyword and a trailing space, while
     * one set by a caller may lack the keyword.
     */
    private String m_strWhere;
    /**
     * Field name to SQL literal; each key keeps the case it was first written with.
     */
    private Hashtable<String, String> m_lstFields;
    /**
     * Insertion order of the field names, which the Hashtable alone does not keep; regeneration
     * follows this order first.
     */
    private ArrayList<String> m_lstFieldOrder;

    /** The FROM table of a sentence: its name and the alias it was given, if any. */
    public static class TableFrom {
        private final String m_strTableName;
        private final String m_strAlias;

        public TableFrom(String strTableName, String strAlias) {
            m_strTableName = strTableName;
            m_strAlias = strAlias;
        }

        public String getTableName() {
            return m_strTableName;
        }

        public String getAlias() {
            return m_strAlias;
        }
    }

    public SqlParser(String strRowIdFieldName) {
        m_strRowIdFieldName = strRowIdFieldName;
        Clear();
    }

    public SqlParser(SqlParser source) {
        m_strRowIdFieldName = source.m_strRowIdFieldName;
        m_strSentence = source.m_strSentence;
        m_nSqlType = source.m_nSqlType;
        m_tableFrom = source.m_tableFrom;
        m_strSelectList = source.m_strSelectList;
        m_strFromClause = source.m_strFromClause;
        m_strTail = source.m_strTail;
        m_strWhere = source.m_strWhere;
        // New containers for the field table and order list, so edits to the copy leave the source
        // alone; TableFrom is shared because its fields are final.
        m_lstFields = new Hashtable<String, String>(source.m_lstFields);
        m_lstFieldOrder = new ArrayList<String>(source.m_lstFieldOrder);
    }

    public void Clear() {
        m_strSentence = "";
        m_nSqlType = -1;
        m_tableFrom = new TableFrom("", "");
        m_strSelectList = "";
        m_strFromClause = "";
        m_strTail = "";
        m_strWhere = "";
        m_lstFields = new Hashtable<String, String>();
        m_lstFieldOrder = new ArrayList<String>();
    }

    /**
     * @return the sentence type, or -1 when the sentence is not one of the four or is malformed
     * (the parser is then left empty).
     */
    public int ParseSqlString(String strSql) {
        // Clearing first means a failed parse never leaves behind fields of an earlier sentence.
        Clear();
        m_strSentence = strSql;
        // A null sentence is stored as null, so GetSentence returns null as well.
        if (strSql == null) {
            return -1;
        }
        String s = strSql.trim();
        // Trailing semicolons are dropped, along with the spaces between them: 'DELETE FROM T ;;'
        // parses as 'DELETE FROM T'.
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        // The verb is the leading run of letters, digits and '_'; a sentence such as '(SELECT ...'
        // gives an empty verb and falls to default.
        int nEnd = wordEnd(s, 0);
        String strVerb = s.substring(0, nEnd).toUpperCase(Locale.US);
        String strRest = s.substring(nEnd);
        boolean bOk;
        switch (strVerb) {
            case "SELECT":
                bOk = parseSelect(strRest);
                break;
            case "INSERT":
                bOk = parseInsert(strRest);
                break;
            case "UPDATE":
                bOk = parseUpdate(strRest);
                break;
            case "DELETE":
                bOk = parseDelete(strRest);
                break;
            default:
                bOk = false;
                break;
        }
        // A per-verb parser may have set fields or parts before it failed, so the state is cleared
        // again and only the raw sentence is kept.
        if (!bOk) {
            Clear();
            m_strSentence = strSql;
            return -1;
        }
        return m_nSqlType;
    }

    public String RegenerateSql() {
        StringBuilder sb = new StringBuilder();
        String strWhere = whereWithKeyword();
        switch (m_nSqlType) {
            case 0:
                // A SELECT is rebuilt as 'SELECT list FROM from [WHERE cond] [tail]', with single
                // spaces between the pieces.
                sb.append("SELECT ").append(m_strSelectList).append(" FROM ").append(m_strFromClause);
                if (strWhere.length() > 0) {
                    sb.append(' ').append(strWhere);
                }
                if (m_strTail.length() > 0) {
                    sb.append(' ').append(m_strTail);
                }
                break;
            case 1: {
                StringBuilder sbValues = new StringBuilder();
                // Names and literals in orderedFields order go into two parallel lists: fields
                // A='x' and B=1 give INSERT INTO T (A,B) VALUES ('x',1). An INSERT carries no
                // WHERE.
                sb.append("INSERT INTO ").append(GetTableName()).append(" (");
                boolean bFirst = true;
                for (String strField : orderedFields()) {
                    if (!bFirst) {
                        sb.append(',');
                        sbValues.append(',');
                    }
                    bFirst = false;
                    sb.append(strField);
                    sbValues.append(m_lstFields.get(strField));
                }
                sb.append(") VALUES (").append(sbValues).append(')');
                break;
            }
            case 2:
                // A DELETE uses only the table name and the condition.
                sb.append("DELETE FROM ").append(GetTableName());
                if (strWhere.length() > 0) {
                    sb.append(' ').append(strWhere);
                }
                break;
            case 3: {
                // Each field becomes name=literal, comma-joined in orderedFields order, followed
                // by the condition if there is one.
                sb.append("UPDATE ").append(GetTableName()).append(" SET ");
                boolean bFirst = true;
                for (String strField : orderedFields()) {
                    if (!bFirst) {
                        sb.append(',');
                    }
                    bFirst = false;
                    sb.append(strField).append('=').append(m_lstFields.get(strField));
                }
                if (strWhere.length() > 0) {
                    sb.append(' ').append(strWhere);
                }
                break;
            }
            default:
                // Type -1, or any other number set through SetSqlType, regenerates as an empty
                // string.
                return "";
        }
        return sb.toString().trim();
    }

    /** The sentence as it was given to ParseSqlString. */
    public String GetSentence() {
        return m_strSentence;
    }

    public String GetTableName() {
        return m_tableFrom.getTableName();
    }

    public TableFrom getTableFrom() {
        return m_tableFrom;
    }

    public int GetSqlType() {
        return m_nSqlType;
    }

    /**
     * The type selects which template RegenerateSql applies to the same parts; a parsed UPDATE set
     * to 1 regenerates as an INSERT of its fields.
     */
    public void SetSqlType(int nSqlType) {
        m_nSqlType = nSqlType;
    }

    /** The live field table: a field removed from it or put in it is regenerated that way. */
    public Hashtable<String, String> GetFields() {
        return m_lstFields;
    }

    public boolean FieldExists(String strField) {
        // The lookup ignores case, as findField does.
        return findField(strField) != null;
    }

    /** The SQL literal of a field as written ('text', 12, NULL...), or null when absent. */
    public String GetFieldValue(String strField) {
        String strKey = findField(strField);
        return strKey == null ? null : m_lstFields.get(strKey);
    }

    /** strValue is an SQL literal: quote text values. A new field goes after the others. */
    public void SetFieldValue(String strField, String strValue) {
        // An existing field matched case-insensitively keeps its stored spelling: with 'Name'
        // stored, SetFieldValue("NAME", "'x'") changes Name.
        String strKey = findField(strField);
        if (strKey == null) {
            strKey = strField;
            // The order list may still hold a name that was removed through GetFields; putting
            // that name back restores it to its old place.
            if (!m_lstFieldOrder.contains(strKey)) {
                m_lstFieldOrder.add(strKey);
            }
        }
        m_lstFields.put(strKey, strValue);
    }

    /** Field values come from SQL text, so every field is text (0); none is binary (1). */
    public int GetFieldType(String strField) {
        return 0;
    }

    public String GetRowIdFieldName() {
        return m_strRowIdFieldName;
    }

    /**
     * The row id field's value without its quotes, from the fields or else from a condition
     * "ROWID='...'" of the WHERE sentence (updates and deletes), or "" when the sentence has none.
     */
    public String GetRowId() {
        String strValue = GetFieldValue(m_strRowIdFieldName);
        if (strValue == null) {
            // The id name must stand as a whole token at the start or after whitespace or '(',
            // followed by '=' and a single-quoted literal in which '' is an escaped quote. With id
            // ROWID and "WHERE ROWID='a''b' ", it captures 'a''b' and returns a'b; an unquoted
            // number does not match.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[\\s(])" + java.util.regex.Pattern.quote(m_strRowIdFieldName)
                    + "\\s*=\\s*('(?:[^']|'')*')").matcher(m_strWhere);
            strValue = m.find() ? m.group(1) : null;
        }
        if (strValue == null || "NULL".equalsIgnoreCase(strValue)) {
            return "";
        }
        return unquote(strValue);
    }

    /**
     * The fields as content values (text literals unquoted, numbers, NULL), or null when a value
     * is an expression (a formula or a function) that only the SQL text can carry.
     */
    public static android.content.ContentValues convertFieldsToContentValues(Hashtable<String, String> fields) {
        android.content.ContentValues values = new android.content.ContentValues();
        for (java.util.Map.Entry<String, String> entry : fields.entrySet()) {
            // Each trimmed value is tried in order as NULL, a single-quoted literal, an integer
            // and a decimal.
            String strValue = entry.getValue().trim();
            if ("NULL".equalsIgnoreCase(strValue)) {
                values.putNull(entry.getKey());
            } else if (strValue.length() >= 2 && strValue.charAt(0) == '\'' && skipQuoted(strValue, 0) == strValue.length()) {
                values.put(entry.getKey(), unquote(strValue));
            } else if (strValue.matches("[-+]?\\d+") && new java.math.BigInteger(strValue).bitLength() < 64) {
                values.put(entry.getKey(), Long.valueOf(strValue));
            } else if (strValue.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                values.put(entry.getKey(), Double.valueOf(strValue));
            } else {
                // A single expression makes the whole result null, not only that entry.
                return null;
            }
        }
        return values;
    }

    /** The condition of a WHERE sentence without its keyword. */
    public static String getWhereOnlyFields(String strWhere) {
        String s = strWhere == null ? "" : strWhere.trim();
        // A null input gives ''. WHERE must be a whole word, so 'WHEREVER=1' is returned
        // unchanged.
        return startsWithWord(s, "WHERE") ? s.substring(5).trim() : s;
    }

    public String GetWhereSentence() {
        return m_strWhere;
    }

    public void SetWhereSentence(String strWhere) {
        // Stored exactly as given; whereWithKeyword adds the keyword when the sentence is
        // regenerated.
        m_strWhere = strWhere == null ? "" : strWhere;
    }

    public void SetWhereSentence(StringBuilder sbWhere) {
        SetWhereSentence(sbWhere == null ? null : sbWhere.toString());
    }

    // region parsing

    private boolean parseSelect(String strRest) {
        // FROM counts only at the top level, so a FROM inside a subquery column or inside quoted
        // text does not split the list.
        int nFrom = findKeyword(strRest, "FROM", 0);
        if (nFrom < 0) {
            return false;
        }
        m_strSelectList = strRest.substring(0, nFrom).trim();
        String strAfter = strRest.substring(nFrom + 4);
        int nWhere = findKeyword(strAfter, "WHERE", 0);
        // The FROM list ends at the first top-level clause keyword. 'SELECT * FROM T a WHERE X=1
        // ORDER BY X' gives from 'T a', condition 'WHERE X=1 ' and tail 'ORDER BY X'.
        int nFromEnd = firstKeyword(strAfter, SELECT_CLAUSES, 0);
        m_strFromClause = strAfter.substring(0, nFromEnd).trim();
        int nTail;
        // A WHERE found after another clause, such as one inside a UNION's second SELECT, is not
        // taken as the condition and stays in the tail.
        if (nWhere >= 0 && nWhere == nFromEnd) {
            nTail = firstKeyword(strAfter, TAIL_CLAUSES, nWhere + 5);
            setParsedWhere(strAfter.substring(nWhere + 5, nTail));
        } else {
            nTail = nFromEnd;
        }
        m_strTail = strAfter.substring(nTail).trim();
        // This is checked after the pieces are set; on false the caller clears them.
        if (m_strSelectList.length() == 0 || m_strFromClause.length() == 0) {
            return false;
        }
        // Only the first table of a join or comma list is recorded.
        m_tableFrom = readTable(m_strFromClause);
        m_nSqlType = 0;
        return true;
    }

    private boolean parseInsert(String strRest) {
        String s = strRest.trim();
        // Only 'INTO table (names) VALUES (values)' is accepted; a missing column list or a
        // missing table name before '(' fails.
        if (!startsWithWord(s, "INTO")) {
            return false;
        }
        s = s.substring(4).trim();
        int nOpen = s.indexOf('(');
        if (nOpen <= 0) {
            return false;
        }
        String strTable = s.substring(0, nOpen).trim();
        int nClose = matchParen(s, nOpen);
        if (strTable.length() == 0 || nClose < 0) {
            return false;
        }
        List<String> lstNames = splitTopLevel(s.substring(nOpen + 1, nClose), ',');
        s = s.substring(nClose + 1).trim();
        if (!startsWithWord(s, "VALUES")) {
            return false;
        }
        s = s.substring(6).trim();
        if (!s.startsWith("(")) {
            return false;
        }
        nClose = matchParen(s, 0);
        // The VALUES parenthesis must close at the end of the sentence, which also rejects several
        // value rows such as (1),(2).
        if (nClose != s.length() - 1) {
            return false;
        }
        List<String> lstValues = splitTopLevel(s.substring(1, nClose), ',');
        // Names and values pair by position: (A,B) VALUES ('x,y',2) gives A='x,y' and B=2, because
        // the comma inside quotes is not a split point.
        if (lstNames.size() != lstValues.size()) {
            return false;
        }
        for (int i = 0; i < lstNames.size(); i++) {
            if (lstNames.get(i).length() == 0 || lstValues.get(i).length() == 0) {
                return false;
            }
            SetFieldValue(lstNames.get(i), lstValues.get(i));
        }
        m_tableFrom = new TableFrom(strTable, "");
        m_nSqlType = 1;
        return true;
    }

    private boolean parseUpdate(String strRest) {
        // The table is the text before the first top-level SET, and the assignments run up to the
        // top-level WHERE or to the end.
        int nSet = findKeyword(strRest, "SET", 0);
        if (nSet < 0) {
            return false;
        }
        String strTable = strRest.substring(0, nSet).trim();
        String strAfter = strRest.substring(nSet + 3);
        int nWhere = findKeyword(strAfter, "WHERE", 0);
        String strSetList = nWhere < 0 ? strAfter : strAfter.substring(0, nWhere);
        if (strTable.length() == 0) {
            return false;
        }
        for (String strAssign : splitTopLevel(strSetList, ',')) {
            List<String> lstPair = splitTopLevel(strAssign, '=');
            if (lstPair.size() < 2 || lstPair.get(0).length() == 0) {
                return false;
            }
            // The top-level split only proves that a name comes before '='; the value is all the
            // text after the first '=', so 'A=B=C' stores A as 'B=C'.
            String strValue = strAssign.substring(strAssign.indexOf('=') + 1).trim();
            if (strValue.length() == 0) {
                return false;
            }
            SetFieldValue(lstPair.get(0), strValue);
        }
        if (m_lstFields.isEmpty()) {
            return false;
        }
        if (nWhere >= 0) {
            // The +5 skips the WHERE keyword; the rest of the sentence is the condition.
            setParsedWhere(strAfter.substring(nWhere + 5));
        }
        m_tableFrom = new TableFrom(strTable, "");
        m_nSqlType = 3;
        return true;
    }

    private boolean parseDelete(String strRest) {
        String s = strRest.trim();
        // FROM must be a whole word. The table is the text up to a top-level WHERE, kept as
        // written, so an alias or schema stays in it.
        if (!startsWithWord(s, "FROM")) {
            return false;
        }
        s = s.substring(4);
        int nWhere = findKeyword(s, "WHERE", 0);
        String strTable = (nWhere < 0 ? s : s.substring(0, nWhere)).trim();
        if (strTable.length() == 0) {
            return false;
        }
        if (nWhere >= 0) {
            setParsedWhere(s.substring(nWhere + 5));
        }
        m_tableFrom = new TableFrom(strTable, "");
        m_nSqlType = 2;
        return true;
    }

    /** A parsed condition is kept as "WHERE cond " (the trailing space ends its last value). */
    private void setParsedWhere(String strCondition) {
        String strTrimmed = strCondition.trim();
        // An empty condition, such as a bare 'WHERE', stores nothing, so no lone keyword is
        // regenerated.
        m_strWhere = strTrimmed.length() == 0 ? "" : "WHERE " + strTrimmed + " ";
    }

    private String whereWithKeyword() {
        String strWhere = m_strWhere.trim();
        // Text that already starts with the keyword is used as is; text without it gains 'WHERE '.
        if (strWhere.length() == 0 || startsWithWord(strWhere, "WHERE")) {
            return strWhere;
        }
        return "WHERE " + strWhere;
    }

    private static TableFrom readTable(String strFrom) {
        // A FROM that starts with a subquery has no table name and no alias.
        if (strFrom.startsWith("(")) {
            return new TableFrom("", "");
        }
        int nEnd = 0;
        // The name runs up to whitespace or a comma. 'Orders AS o JOIN ...' gives Orders with
        // alias o, 'Orders JOIN X' gives no alias, and 'Orders, Items' gives no alias because ','
        // ends no word.
        while (nEnd < strFrom.length() && !Character.isWhitespace(strFrom.charAt(nEnd)) && strFrom.charAt(nEnd) != ',') {
            nEnd++;
        }
        String strName = strFrom.substring(0, nEnd);
        String strAfter = strFrom.substring(nEnd).trim();
        String strAlias = "";
        if (startsWithWord(strAfter, "AS")) {
            strAfter = strAfter.substring(2).trim();
        }
        int nAliasEnd = wordEnd(strAfter, 0);
        if (nAliasEnd > 0) {
            String strWord = strAfter.substring(0, nAliasEnd);
            if (!isJoinWord(strWord)) {
                strAlias = strWord;
            }
        }
        return new TableFrom(strName, strAlias);
    }

    private static boolean isJoinWord(String strWord) {
        switch (strWord.toUpperCase(Locale.US)) {
            case "JOIN":
            case "LEFT":
            case "RIGHT":
            case "INNER":
            case "OUTER":
            case "CROSS":
            case "FULL":
            case "NATURAL":
            case "ON":
                return true;
            default:
                return false;
        }
    }

    private ArrayList<String> orderedFields() {
        // Names in the order list come first, in that order, skipping removed ones; fields put
        // directly into GetFields follow in Hashtable enumeration order, which is unspecified.
        ArrayList<String> lst = new ArrayList<String>();
        for (String strField : m_lstFieldOrder) {
            if (m_lstFields.containsKey(strField)) {
                lst.add(strField);
            }
        }
        for (Enumeration<String> e = m_lstFields.keys(); e.hasMoreElements(); ) {
            String strField = e.nextElement();
            if (!lst.contains(strField)) {
                lst.add(strField);
            }
        }
        return lst;
    }

    private String findField(String strField) {
        // An exact match is tried first, then the first key equal ignoring case; among keys that
        // differ only in case, the winner depends on the Hashtable enumeration.
        if (strField == null) {
            return null;
        }
        if (m_lstFields.containsKey(strField)) {
            return strField;
        }
        for (Enumeration<String> e = m_lstFields.keys(); e.hasMoreElements(); ) {
            String strKey = e.nextElement();
            if (strKey.equalsIgnoreCase(strField)) {
                return strKey;
            }
        }
        return null;
    }

    private static String unquote(String strValue) {
        String s = strValue.trim();
        // Strips one outer pair of single quotes and turns each doubled quote into one; any other
        // text comes back trimmed.
        if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        return s;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static int wordEnd(String s, int nStart) {
        int i = nStart;
        while (i < s.length() && isWordChar(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean startsWithWord(String s, String strWord) {
        // True only when strWord, compared ignoring case, is the whole first word: 'SETX' does not
        // start with the word SET.
        return s.regionMatches(true, 0, strWord, 0, strWord.length()) && wordEnd(s, 0) == strWord.length();
    }

    /** Index just past the quoted text or bracketed name that starts at i. */
    private static int skipQuoted(String s, int i) {
        char cOpen = s.charAt(i);
        // Brackets close with ']' and have no escape; quotes close with the same character, where
        // a doubled quote is an escape. Scanning "'it''s'" from 0 returns 7, its length.
        char cClose = cOpen == '[' ? ']' : cOpen;
        int j = i + 1;
        while (j < s.length()) {
            if (s.charAt(j) == cClose) {
                if (cClose != ']' && j + 1 < s.length() && s.charAt(j + 1) == cClose) {
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        // An unclosed quote or bracket runs to the end of the string.
        return s.length();
    }

    private static boolean isQuote(char c) {
        return c == '\'' || c == '"' || c == '`' || c == '[';
    }

    /** Position of a keyword outside quotes and parentheses, or -1. */
    private static int findKeyword(String s, String strKeyword, int nStart) {
        int nDepth = 0;
        int i = nStart;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (isQuote(c)) {
                i = skipQuoted(s, i);
                continue;
            }
            if (c == '(') {
                nDepth++;
            } else if (c == ')') {
                nDepth--;
            } else if (nDepth == 0 && isWordChar(c) && (i == 0 || !isWordChar(s.charAt(i - 1)))) {
                int nEnd = wordEnd(s, i);
                if (nEnd - i == strKeyword.length() && s.regionMatches(true, i, strKeyword, 0, nEnd - i)) {
                    return i;
                }
                i = nEnd;
                continue;
            }
            i++;
        }
        return -1;
    }

    /** Position of the first of the keywords from nStart on, or the length of s. */
    private static int firstKeyword(String s, String[] arKeywords, int nStart) {
        // Each keyword is searched separately and the smallest position is kept; if none is found
        // the result is s.length(), the end of the text.
        int nFirst = s.length();
        for (String strKeyword : arKeywords) {
            int n = findKeyword(s, strKeyword, nStart);
            if (n >= 0 && n < nFirst) {
                nFirst = n;
            }
        }
        return nFirst;
    }

    private static int matchParen(String s, int nOpen) {
        // Returns the ')' that brings the depth back to 0, starting from nOpen and ignoring
        // parentheses inside quotes; an unbalanced group gives -1.
        int nDepth = 0;
        int i = nOpen;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (isQuote(c)) {
                i = skipQuoted(s, i);
                continue;
            }
            if (c == '(') {
                nDepth++;
            } else if (c == ')') {
                nDepth--;
                if (nDepth == 0) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /** Splits at a separator outside quotes and parentheses; the parts come trimmed. */
    private static List<String> splitTopLevel(String s, char cSeparator) {
        List<String> lst = new ArrayList<String>();
        int nDepth = 0;
        int nPartStart = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (isQuote(c)) {
                i = skipQuoted(s, i);
                continue;
            }
            if (c == '(') {
                nDepth++;
            } else if (c == ')') {
                nDepth--;
            } else if (c == cSeparator && nDepth == 0) {
                lst.add(s.substring(nPartStart, i).trim());
                nPartStart = i + 1;
            }
            i++;
        }
        // The last part is always added, so '' gives one empty part and 'a,' gives 'a' and ''; the
        // INSERT check rejects such empty parts.
        lst.add(s.substring(nPartStart).trim());
        return lst;
    }

    // endregion
}
