/*
 * Holds one row's values in a case-insensitive map, together with a snapshot of the values as last
 * loaded or saved and the set of fields put with a different value since then. Save uses these to
 * choose between an INSERT of every data column and an UPDATE of only the changed ones. Reads
 * through get evaluate a field's "formula" with evaluators built lazily per formula text, and
 * every effective put invalidates those evaluators and posts the field name to an attached view
 * model. Child collections from contents nodes are cloned once and cached until ClearCaches.
 * Scripts run through runScript, which brackets each run with the application's beginScript and
 * endScript.
 */
package xone.runtime.core;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.events.EventHolder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.layout.XoneViewLayoutV2;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * One object (row) of a collection: its field values (as read from its table or put since),
 * variables, formulas evaluated with its own values, child collections, and the scripts of the
 * collection's nodes run with "self" being this object. Save writes it back with INSERT or
 * UPDATE through the collection's connection, which queues the sentence for replication.
 */
@ScriptAllowed
public class XoneDataObject implements IXoneObject {
    /**
     * Captures the name between double hashes; only letters, digits and underscore match, so a
     * macro like "##A B##" is left untouched for the collection's own macro pass.
     */
    private static final Pattern FIELD_MACRO = Pattern.compile("##([A-Za-z0-9_]+)##");

    /**
     * The collection this object belongs to; it supplies the connection, the property definitions,
     * the formula parsers and the nodes whose scripts this object runs.
     */
    protected final XoneDataCollection m_owner;
    /**
     * Current values keyed case-insensitively, so "NAME" and "name" are one field; its monitor
     * also guards m_oldValues and m_changed.
     */
    protected final TreeMap<String, Object> m_values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Copy of m_values taken after a load or a save; getOldItem reads it, and isDataColumn treats
     * its keys as columns the table has.
     */
    protected final TreeMap<String, Object> m_oldValues = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Fields put with a different value since the last load or save, in order of first change; it
     * drives getDirty and the column list of an UPDATE.
     */
    protected final LinkedHashSet<String> m_changed = new LinkedHashSet<String>();
    /**
     * A Hashtable refuses null values, which is why setVariables removes the key when given null
     * instead of storing it.
     */
    protected final Hashtable<String, Object> m_variables = new Hashtable<String, Object>();
    /**
     * Per-object overrides of property attributes, as field name to attribute name to value;
     * FieldPropertyValue consults them before the collection's definitions.
     */
    protected final HashMap<String, HashMap<String, String>> m_fieldProps = new HashMap<String, HashMap<String, String>>();
    /**
     * Filled lazily by getFormulas with the same keys the collection uses for its parsers; one
     * evaluator serves every field that uses the same formula text.
     */
    protected final Hashtable<String, XoneEvalData> m_formulas = new Hashtable<String, XoneEvalData>();
    /**
     * Keyed by eventKey, that is the lowercased "property|event", with an empty property part for
     * events of the object itself.
     */
    protected final Hashtable<String, EventHolderList> m_events = new Hashtable<String, EventHolderList>();
    /**
     * Child collections built by Contents, keyed by content name, kept until ClearCaches empties
     * the map.
     */
    protected final HashMap<String, IXoneCollection> m_contents = new HashMap<String, IXoneCollection>();
    /**
     * True until the object is loaded from a row or inserted; it makes Save choose INSERT over
     * UPDATE and keeps Delete from issuing SQL.
     */
    protected boolean m_bNew = true;
    /**
     * Optional observer; when it is set, each effective put posts the field name to its live data.
     */
    protected XOneViewModel m_viewModel;

    /**
     * The object starts new and empty, and it joins the collection's items only when Save inserts
     * it.
     */
    public XoneDataObject(XoneDataCollection coll) {
        m_owner = coll;
    }

    /**
     * Takes the values of the row the result set stands on.
     */
    void loadFromRecordset(ResultSet rs) throws Exception {
        // Values, snapshot and change set are replaced under one lock, so a reader holding the
        // same lock never sees new values paired with stale change flags.
        synchronized (m_values) {
            m_values.clear();
            int nCount = rs.getColumnCount();
            for (int i = 0; i < nCount; i++) {
                String sColumn = rs.getColumnName(i);
                m_values.put(sColumn, rs.getValue(sColumn, 3));
            }
            // The snapshot equals the loaded row and the change set is emptied, so a freshly
            // loaded object is not dirty and a later UPDATE writes only what is put afterwards.
            m_oldValues.clear();
            m_oldValues.putAll(m_values);
            m_changed.clear();
        }
        // From here on Save issues an UPDATE and Delete issues a DELETE.
        m_bNew = false;
    }

    // region Fields

    /**
     * The value of a field; a field whose property has a "formula" is evaluated with this
     * object's values.
     */
    @Override
    @ScriptAllowed
    public Object get(String sFieldName) throws Exception {
        // Per-object overrides come first, so SetFieldPropertyValue(field, "formula", text) can
        // turn a stored field into a computed one for this object alone.
        String sFormula = FieldPropertyValue(sFieldName, "formula");
        if (!TextUtils.isEmpty(sFormula)) {
            // The formula text is trimmed to match the evaluator keys; a formula for which the
            // collection has no parser yields null instead of falling back to the stored value.
            XoneEvalData eval = getFormulas().get(sFormula.trim());
            return eval == null ? null : eval.Evaluate();
        }
        synchronized (m_values) {
            // Without a formula this is the stored value; a field that was never loaded or put
            // gives null.
            return m_values.get(sFieldName);
        }
    }

    @Override
    @ScriptAllowed
    public void put(String field, Object val) throws Exception {
        boolean bChanged;
        synchronized (m_values) {
            Object old = m_values.get(field);
            // A field counts as changed when it was absent or ObjUtils.EqualObj reports the values
            // different; putting an equal value leaves the change set and formulas alone and posts
            // nothing.
            bChanged = !m_values.containsKey(field) || !ObjUtils.EqualObj(old, val);
            m_values.put(field, val);
            if (bChanged)
                m_changed.add(field);
        }
        if (!bChanged)
            return;
        // Done outside the lock; any formula may read the field just put, so every cached result
        // is dropped.
        invalidateFormulas();
        // The field is read once into a local, so a concurrent setViewModel(null) cannot clear it
        // between the test and the call.
        XOneViewModel viewModel = m_viewModel;
        if (viewModel != null)
            viewModel.getLiveData().postValue(new DataObjectHolder(field));
    }

    @Override
    public void put(String field, long val) throws Exception {
        // Boxing as Long routes the value through the generic put, with its change check and
        // notification.
        put(field, (Object) val);
    }

    /**
     * A script's number: Rhino prefers this overload to put(String, long); a whole number stays whole.
     */
    @ScriptAllowed
    public void put(String field, double val) throws Exception {
        // The cast truncates toward zero, so 3.0 is stored as the Long 3 while 3.5 stays a Double;
        // NaN and infinities fail the test and stay Double.
        if (val == (long) val)
            put(field, (long) val);
        else
            put(field, (Object) val);
    }

    @Override
    public void SetPropertyValue(String property, Object value) throws Exception {
        // Writing a property by name is the same as put; formula properties are not consulted on
        // write.
        put(property, value);
    }

    @Override
    public Object GetPropertyValue(String property) throws Exception {
        // Goes through get, so formula properties are evaluated.
        return get(property);
    }

    /**
     * The stored value as text, formulas not evaluated.
     */
    @Override
    public String GetRawStringField(String sFieldName) {
        synchronized (m_values) {
            return StringUtils.SafeToString(m_values.get(sFieldName));
        }
    }

    @Override
    public int GetRawNumberField(String sPropName) throws Exception {
        // Parses the raw text rather than the evaluated value, so formula fields are not computed
        // here; 0 is the fallback given to NumberUtils.
        return NumberUtils.SafeToInt(GetRawStringField(sPropName), 0);
    }

    @Override
    public double GetDblVal(String sPropName) throws Exception {
        // Unlike the Raw readers this goes through get, so a formula field is evaluated before
        // conversion, with 0 as fallback.
        return NumberUtils.SafeToDouble(get(sPropName), 0);
    }

    @Override
    public long GetLong(String sPropName) throws Exception {
        return NumberUtils.SafeToLong(get(sPropName), 0);
    }

    @Override
    public Object getOldItem(String field) throws Exception {
        synchronized (m_values) {
            // Gives the value as of the last load or save, not the last put.
            return m_oldValues.get(field);
        }
    }

    @Override
    public boolean FieldExists(String sFieldName) throws Exception {
        synchronized (m_values) {
            // A field that has a value on this object counts even when the collection does not
            // define it.
            if (m_values.containsKey(sFieldName))
                return true;
        }
        return m_owner.FieldExists(sFieldName);
    }

    @Override
    public long getId() {
        // Reads the id field as text and converts it; an object whose id field is absent or not
        // numeric yields the fallback 0.
        return NumberUtils.SafeToLong(GetRawStringField(m_owner.getIdFieldName()), 0);
    }

    @Override
    @ScriptAllowed
    public String GetObjectIdString() {
        // The text form returns non-numeric keys as stored.
        return GetRawStringField(m_owner.getIdFieldName());
    }

    @Override
    public boolean getDirty() {
        synchronized (m_values) {
            // Putting a field back to its original value still counts as dirty, because the change
            // set is only cleared by a load or a save.
            return !m_changed.isEmpty();
        }
    }

    // endregion

    // region Definition

    @Override
    public IXoneCollection getOwnerCollection() {
        return m_owner;
    }

    @Override
    public IXoneApp getOwnerApp() {
        return m_owner.getOwnerApp();
    }

    private XoneApplication getApp() {
        // The cast assumes the owner's application is an XoneApplication; the error, script
        // bracketing and value stack used below come from it.
        return (XoneApplication) m_owner.getOwnerApp();
    }

    @Override
    public String FieldPropertyValue(String sFieldName, String sPropName) throws Exception {
        synchronized (m_fieldProps) {
            HashMap<String, String> props = m_fieldProps.get(sFieldName);
            // containsKey rather than a null test, so an override set to null hides the
            // collection's attribute and returns null.
            if (props != null && props.containsKey(sPropName))
                return props.get(sPropName);
        }
        return m_owner.FieldPropertyValue(sFieldName, sPropName);
    }

    @Override
    public String FieldPropertyValue(String sFieldName, String sPropName, boolean bCalculatePending) throws Exception {
        // The pending-calculation flag is ignored; both overloads give the same answer.
        return FieldPropertyValue(sFieldName, sPropName);
    }

    /**
     * Overrides a property attribute for this object only.
     */
    @Override
    public void SetFieldPropertyValue(String sFieldName, String sPropertyId, String sValue) throws Exception {
        synchronized (m_fieldProps) {
            HashMap<String, String> props = m_fieldProps.get(sFieldName);
            if (props == null) {
                props = new HashMap<String, String>();
                m_fieldProps.put(sFieldName, props);
            }
            props.put(sPropertyId, sValue);
        }
    }

    @Override
    public String NodePropertyValue(String sItemId, String sFieldName, String sPropName) throws Exception {
        return m_owner.NodePropertyValue(sItemId, sFieldName, sPropName);
    }

    @Override
    public String NodePropertyValue(String sItemId, String sFieldName, String sPropName, boolean bCalculatePending) throws Exception {
        // The pending-calculation flag is ignored here as well.
        return m_owner.NodePropertyValue(sItemId, sFieldName, sPropName);
    }

    @Override
    public String PropertyTitle(String sPropertyId) throws Exception {
        String sTitle = FieldPropertyValue(sPropertyId, "title");
        // An empty "title" attribute, overridden or not, falls back to the collection's title.
        return TextUtils.isEmpty(sTitle) ? m_owner.PropertyTitle(sPropertyId) : sTitle;
    }

    /**
     * The group of a property: its "group" attribute, or the &lt;group&gt; it is written in.
     */
    @Override
    public String PropertyGroup(String sPropertyId) throws Exception {
        String sGroup = FieldPropertyValue(sPropertyId, "group");
        if (!TextUtils.isEmpty(sGroup))
            return sGroup;
        // A name that matches no prop, or a prop written outside a group, gives null.
        IXmlNode prop = m_owner.getProperties().SelectSingleNode("prop", "name", sPropertyId);
        IXmlNode parent = prop == null ? null : prop.getParentNode();
        if (parent != null && "group".equals(parent.getName()))
            return XoneDataCollection.getGroupId(parent);
        return null;
    }

    @Override
    public XoneDataLayout getLayout() throws Exception {
        // The collection's view layout is cloned, and the clone rather than the collection's
        // layout gets this object as host before its root is returned.
        XoneViewLayoutV2 layout = m_owner.getViewLayout().clone(1);
        layout.setHost(this);
        return layout.getRootLayout();
    }

    @Override
    public IXmlNode GetNode(String sNodeName) {
        return m_owner.GetNode(sNodeName);
    }

    @Override
    public IXmlNodeList GetNodeList(String nodeName, String fieldName, String fieldValue, boolean bConcat) throws Exception {
        // An empty field name lists every node with that name; bConcat is not used.
        if (TextUtils.isEmpty(fieldName))
            return m_owner.GetNodeList(nodeName);
        return m_owner.GetNodeList(nodeName, fieldName, fieldValue);
    }

    // endregion

    // region Formulas

    /**
     * One evaluator per formula of the collection, keyed by its source text.
     */
    @Override
    public Hashtable<String, XoneEvalData> getFormulas() {
        Hashtable<String, IFormulaParser> parsers = m_owner.getFormulas();
        synchronized (m_formulas) {
            // Formulas added to the collection since the last call get evaluators bound to this
            // object; existing ones are kept, so their cached results survive until
            // invalidateFormulas.
            for (Map.Entry<String, IFormulaParser> entry : parsers.entrySet()) {
                if (!m_formulas.containsKey(entry.getKey()))
                    m_formulas.put(entry.getKey(), new XoneEvalData(this, entry.getValue()));
            }
        }
        // The table itself is returned, not a copy.
        return m_formulas;
    }

    @Override
    public void ClearCaches() throws Exception {
        synchronized (m_contents) {
            // The next Contents call clones again and rebuilds its link filter from the current
            // values.
            m_contents.clear();
        }
        invalidateFormulas();
    }

    private void invalidateFormulas() {
        synchronized (m_formulas) {
            // Only evaluators created so far are invalidated; later ones start fresh anyway.
            for (XoneEvalData eval : m_formulas.values())
                eval.Invalidate();
        }
    }

    // endregion

    // region Saving

    /**
     * Writes the object to its table: INSERT for a new one (with a new row id, then reading its
     * numeric id back), UPDATE of the changed fields otherwise.
     */
    @Override
    @ScriptAllowed
    public boolean Save() throws Exception {
        XoneConnectionData conn = m_owner.getConnection();
        String sTable = m_owner.getFixedUpdateObjectName();
        // A collection without updateobj fails before validation or any SQL.
        if (TextUtils.isEmpty(sTable))
            throw new IllegalStateException("Collection " + m_owner.getName() + " has no updateobj to save to");
        String sIdField = m_owner.getIdFieldName();
        String sRowIdField = conn.getRowIdFieldName();
        // The application's error is cleared first, so what it holds afterwards belongs to this
        // save.
        getApp().getError().Clear();
        // Validation runs before any SQL; an XoneValidationException leaves the table, the values
        // and the change set untouched.
        Validate();

        if (m_bNew) {
            // Every data column with its current value; the id and row id are excluded and the
            // fresh row id is appended below.
            LinkedHashMap<String, Object> columns = getColumnsToWrite(true, sIdField, sRowIdField);
            String sRowId = conn.GenerateRowId(sTable);
            columns.put(sRowIdField, sRowId);

            StringBuilder sbNames = new StringBuilder();
            StringBuilder sbValues = new StringBuilder();
            for (Map.Entry<String, Object> entry : columns.entrySet()) {
                if (sbNames.length() > 0) {
                    sbNames.append(",");
                    sbValues.append(",");
                }
                sbNames.append(conn.QuoteFieldName(entry.getKey()));
                sbValues.append(conn.DevelopObjectValue(entry.getValue(), false));
            }
            // Values become SQL literals through DevelopObjectValue and names go through
            // QuoteFieldName; the table name is used as given.
            conn.ExecuteSqlString("INSERT INTO " + sTable + " (" + sbNames + ") VALUES (" + sbValues + ")");
            // The id the table assigned is looked up through the row id written a moment ago.
            long lId = conn.RetrieveNumericKey(sTable, sIdField, sRowIdField, conn.DevelopObjectValue(sRowId, false));
            synchronized (m_values) {
                m_values.put(sRowIdField, sRowId);
                // A non-positive result leaves the id field as it was, so getId stays 0 for an
                // object without one.
                if (lId > 0)
                    m_values.put(sIdField, lId);
            }
            m_bNew = false;
            // The object joins the collection only after the INSERT succeeded; if ExecuteSqlString
            // throws, it stays new and outside the items.
            m_owner.AddItem(this);
        } else {
            LinkedHashMap<String, Object> columns = getColumnsToWrite(false, sIdField, sRowIdField);
            // When no changed field is a data column, for example only formula fields were put, no
            // UPDATE is sent but the change set is still cleared below.
            if (!columns.isEmpty()) {
                StringBuilder sb = new StringBuilder("UPDATE ").append(sTable).append(" SET ");
                boolean bFirst = true;
                for (Map.Entry<String, Object> entry : columns.entrySet()) {
                    if (!bFirst)
                        sb.append(",");
                    bFirst = false;
                    sb.append(conn.QuoteFieldName(entry.getKey())).append("=").append(conn.DevelopObjectValue(entry.getValue(), false));
                }
                // The row is matched on the id field using the id's current value as a literal,
                // not on the row id.
                sb.append(" WHERE ").append(sIdField).append("=").append(getIdLiteral(conn, sIdField));
                conn.ExecuteSqlString(sb.toString());
            }
        }
        // Reached only when no statement threw; getOldItem now returns the saved values and
        // getDirty false, while a failed save keeps the changes for a retry.
        synchronized (m_values) {
            m_oldValues.clear();
            m_oldValues.putAll(m_values);
            m_changed.clear();
        }
        return true;
    }

    /**
     * Checks the "validation" formula of each property; the first that is not true throws its
     * "validation-message".
     */
    private void Validate() throws Exception {
        IXmlNodeList props = m_owner.GetNodeList("prop");
        // Properties are checked in document order and the first failure stops the loop.
        for (int i = 0; i < props.count(); i++) {
            IXmlNode prop = props.get(i);
            String sFormula = prop.getAttrValue("validation");
            if (TextUtils.isEmpty(sFormula))
                continue;
            XoneEvalData eval = getFormulas().get(sFormula.trim());
            // A formula without an evaluator is skipped; SafeToBool falls back to false, so a
            // result that cannot be read as a boolean fails validation.
            if (eval == null || NumberUtils.SafeToBool(eval.Evaluate(), false))
                continue;
            String sMessage = prop.getAttrValue("validation-message");
            if (TextUtils.isEmpty(sMessage))
                sMessage = "The value of " + PropertyTitle(prop.getAttrValue("name")) + " is not valid";
            throw new XoneValidationException(-1, sMessage);
        }
    }

    /**
     * Deletes the object's row from its table.
     */
    @ScriptAllowed
    public boolean Delete() throws Exception {
        // A new object has no row yet, so it is only dropped from the collection's list.
        if (!m_bNew) {
            XoneConnectionData conn = m_owner.getConnection();
            String sIdField = m_owner.getIdFieldName();
            conn.ExecuteSqlString("DELETE FROM " + m_owner.getFixedUpdateObjectName() + " WHERE " + sIdField + "=" + getIdLiteral(conn, sIdField));
        }
        m_owner.getItems().remove(this);
        return true;
    }

    private String getIdLiteral(XoneConnectionData conn, String sIdField) {
        Object id;
        synchronized (m_values) {
            id = m_values.get(sIdField);
        }
        // The id is formatted with the same literal rules as the column values.
        return conn.DevelopObjectValue(id, false);
    }

    /**
     * The data columns to write: properties that are not formulas, buttons, contents or labels,
     * and columns read from the table; all with a value when inserting, the changed ones when
     * updating. Never the id nor the row id.
     */
    private LinkedHashMap<String, Object> getColumnsToWrite(boolean bInsert, String sIdField, String sRowIdField) throws Exception {
        LinkedHashMap<String, Object> columns = new LinkedHashMap<String, Object>();
        ArrayList<String> candidates;
        synchronized (m_values) {
            // Candidates are copied under the lock, so puts during the loop do not disturb the
            // iteration; on insert this includes every field loaded or put.
            candidates = new ArrayList<String>(bInsert ? m_values.keySet() : m_changed);
        }
        for (String sField : candidates) {
            // Compared without case, as the value maps compare keys.
            if (sField.equalsIgnoreCase(sIdField) || sField.equalsIgnoreCase(sRowIdField))
                continue;
            if (!isDataColumn(sField))
                continue;
            synchronized (m_values) {
                // Each value is read again here, so a put made after the copy writes the newer
                // value.
                columns.put(sField, m_values.get(sField));
            }
        }
        return columns;
    }

    private boolean isDataColumn(String sField) throws Exception {
        if (m_owner.FieldExists(sField)) {
            // A defined property is a column unless it has a formula or its type starts with B or
            // is exactly Z or TL; a type such as T is written.
            if (!TextUtils.isEmpty(m_owner.FieldPropertyValue(sField, "formula")))
                return false;
            String sType = m_owner.PropType(sField);
            return !sType.startsWith("B") && !sType.equals("Z") && !sType.equals("TL");
        }
        synchronized (m_values) {
            // An undefined field is written only when the snapshot of the last load or save holds
            // it.
            return m_oldValues.containsKey(sField);
        }
    }

    /**
     * Replaces the ##FIELD## macros of the text with this object's values as SQL literals, then
     * the collection's and global macros.
     */
    @Override
    public String PrepareSqlString(String sql) throws Exception {
        // Null or empty text comes back unchanged, without the macro pass.
        if (TextUtils.isEmpty(sql))
            return sql;
        XoneConnectionData conn = m_owner.getConnection();
        Matcher matcher = FIELD_MACRO.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String sField = matcher.group(1);
            boolean bIsField;
            synchronized (m_values) {
                // A name is substituted when it has a value here or the collection defines it; any
                // other ##NAME## stays for EvaluateAllMacros.
                bIsField = m_values.containsKey(sField);
            }
            if (!bIsField)
                bIsField = m_owner.FieldExists(sField);
            // Goes through get, so a formula field substitutes its computed value; "ID=##ID##"
            // with ID 7 becomes "ID=" followed by the connection's literal for 7.
            String sReplacement = bIsField ? conn.DevelopObjectValue(get(sField), false) : matcher.group();
            // quoteReplacement keeps dollar signs and backslashes in values from being read as
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(sReplacement));
        }
        matcher.appendTail(sb);
        return m_owner.EvaluateAllMacros(sb.toString(), true);
    }

    // endregion

    // region Contents

    /**
     * The child collection of a &lt;contents&gt; node: a copy of the collection its "src" names
     * (or of the one with its own name), owned by this object, with the node's "filter" (its
     * ##FIELD## macros taken from this object) as link filter.
     */
    @Override
    public IXoneCollection Contents(String contentName) throws Exception {
        synchronized (m_contents) {
            IXoneCollection cached = m_contents.get(contentName);
            // A cached child is returned even if this object's values changed since it was built;
            // ClearCaches forces a rebuild.
            if (cached != null)
                return cached;
        }
        IXmlNode node = m_owner.GetNode("contents", "name", contentName);
        if (node == null)
            return null;
        String sSource = node.getAttrValue("src");
        // Without "src" the content name itself names the source collection.
        IXoneCollection source = getOwnerApp().GetCollection(TextUtils.isEmpty(sSource) ? contentName : sSource);
        // A missing or different kind of collection gives null and nothing is cached, so the next
        // call tries again.
        if (!(source instanceof XoneDataCollection))
            return null;
        // The clone is what gets this object as owner and the filter, leaving the application's
        // collection as it was.
        XoneDataCollection child = (XoneDataCollection) source.CreateClone();
        child.setOwnerObject(this);
        String sFilter = node.getAttrValue("filter");
        if (!TextUtils.isEmpty(sFilter))
            child.setLinkFilter(PrepareSqlString(sFilter));
        synchronized (m_contents) {
            m_contents.put(contentName, child);
        }
        return child;
    }

    @Override
    public IXoneCollection Contents(int nFullLevel) throws Exception {
        IXmlNodeList contents = m_owner.GetNodeList("contents");
        // Indexes the contents nodes in document order; an index out of range gives null.
        if (nFullLevel < 0 || nFullLevel >= contents.count())
            return null;
        return Contents(contents.get(nFullLevel).getAttrValue("name"));
    }

    // endregion

    // region Scripts

    @Override
    @ScriptAllowed
    public boolean ExecuteNode(String sNodeName) throws Exception {
        if (TextUtils.isEmpty(sNodeName))
            return false;
        String sName = sNodeName.trim();
        Object[] params = null;
        int nOpen = sName.indexOf('(');
        // "Name(1, 'a')" becomes node "Name" with arguments "1" and "a"; text starting with "("
        // has nOpen 0 and is used whole as the node name.
        if (nOpen > 0 && sName.endsWith(")")) {
            params = parseArguments(sName.substring(nOpen + 1, sName.length() - 1));
            sName = sName.substring(0, nOpen).trim();
        }
        // A node name that matches nothing makes the call return false.
        return ExecuteNode(GetNode(sName), params);
    }

    @Override
    public boolean ExecuteNode(String sNodeName, Object[] paParms) throws Exception {
        return ExecuteNode(GetNode(sNodeName), paParms);
    }

    /**
     * Runs the node's scripts with "self" being this object. An object the scripts return is left
     * on the application's value stack for the caller to edit.
     */
    @Override
    public boolean ExecuteNode(IXmlNode node, Object[] paParms) throws Exception {
        if (node == null)
            return false;
        Object result = runNodeScripts(getApp(), this, m_owner.getName(), node, paParms);
        // Only object results are pushed and any other result is dropped; true means the node was
        // found and its scripts did not throw.
        if (result instanceof IXoneObject)
            getApp().PushValue(result);
        return true;
    }

    private static Object[] parseArguments(String sArgs) {
        if (TextUtils.isEmpty(sArgs.trim()))
            return null;
        // Arguments are split at every comma and kept as strings; only a matching pair of outer
        // quotes is removed, so 'x' gives x while 'x stays 'x.
        String[] parts = sArgs.split(",");
        Object[] params = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String sArg = parts[i].trim();
            if (sArg.length() >= 2 && ((sArg.startsWith("'") && sArg.endsWith("'")) || (sArg.startsWith("\"") && sArg.endsWith("\""))))
                sArg = sArg.substring(1, sArg.length() - 1);
            params[i] = sArg;
        }
        return params;
    }

    /**
     * Runs the &lt;script&gt; children of a node in order. "self" is the object or collection
     * that runs it, and the node's &lt;param name="..."/&gt; children name its arguments.
     */
    static Object runNodeScripts(XoneApplication app, Object self, String sCollName, IXmlNode node, Object[] params) throws Exception {
        HashMap<String, Object> objects = new HashMap<String, Object>();
        objects.put("self", self);
        IXmlNodeList paramNodes = node.SelectNodes("param");
        for (int i = 0; i < paramNodes.count(); i++)
            objects.put(paramNodes.get(i).getAttrValue("name"), params != null && i < params.length ? params[i] : null);

        Object result = null;
        IXmlNodeList scripts = node.SelectNodes("script");
        // Every script shares the same objects map, and the result is that of the last one; a node
        // without scripts returns null.
        for (int i = 0; i < scripts.count(); i++) {
            IXmlNode script = scripts.get(i);
            String sLanguage = script.getAttrValue("language");
            if (TextUtils.isEmpty(sLanguage))
                sLanguage = app.getDefaultScriptLanguage();
            // The run is named "collection|node" when passed to XOneJavascript.
            String sName = sCollName + "|" + node.getName();
            result = runScript(app, sLanguage, sName, script.getText(), objects);
        }
        return result;
    }

    private static Object runScript(XoneApplication app, CharSequence sLanguage, CharSequence sName, CharSequence sScript, Map<String, Object> objects) throws Exception {
        // Only "javascript" is accepted, without regard to case; other languages throw even for
        // empty script text.
        if (!"javascript".equalsIgnoreCase(StringUtils.SafeToString(sLanguage)))
            throw new UnsupportedOperationException("No interpreter for script language " + sLanguage);
        if (TextUtils.isEmpty(sScript))
            return null;
        if (!(app.getAndroidApp() instanceof Context))
            throw new IllegalStateException("Scripts need the Android application to run");
        // begin and end are always paired through finally, even when the script throws.
        app.beginScript();
        try {
            Object result = XOneJavascript.run((Context) app.getAndroidApp(), sName, sScript, objects, null);
            return unwrap(result);
        } finally {
            app.endScript();
        }
    }

    private static Object unwrap(Object value) {
        // Rhino's wrapped Java objects come back as the Java object, so ExecuteNode's instanceof
        // test sees the real object; undefined becomes null.
        if (value instanceof Wrapper)
            return ((Wrapper) value).unwrap();
        if (value instanceof Undefined)
            return null;
        return value;
    }

    /**
     * Runs a bound callback: a script function with the given arguments, or script text.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T DoRunScriptFunction(EventHolder eventHolder, Object[] paParms) throws Exception {
        Object callback = eventHolder.getCallback();
        // A script function is called directly with the arguments; a null array becomes an empty
        // one.
        if (callback instanceof Function) {
            getApp().beginScript();
            try {
                return (T) unwrap(XOneJavascript.run((Function) callback, paParms == null ? new Object[0] : paParms));
            } finally {
                getApp().endScript();
            }
        }
        // Any other callback, such as code bound through bindVbscript, is run as text in the
        // default language, named after the event.
        return DoRunScriptFunction(getApp().getDefaultScriptLanguage(), eventHolder.getEventName(), StringUtils.SafeToString(callback), paParms);
    }

    /**
     * Runs script text in the given language with "self" being this object; the text reads the
     * parameters as a function reads its arguments (arguments[0], ...).
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T DoRunScriptFunction(CharSequence sLanguage, CharSequence sName, CharSequence sScript, Object[] paParms) throws Exception {
        HashMap<String, Object> objects = new HashMap<String, Object>();
        objects.put("self", this);
        // A null parameter array becomes an empty one, so scripts can read arguments.length
        // safely.
        objects.put("arguments", paParms == null ? new Object[0] : paParms);
        return (T) runScript(getApp(), sLanguage, sName, sScript, objects);
    }

    // endregion

    // region Variables and events

    @Override
    @ScriptAllowed
    public void setVariables(String key, Object val) {
        // A null key is ignored and a null value removes the variable.
        if (key == null)
            return;
        if (val == null)
            m_variables.remove(key);
        else
            m_variables.put(key, val);
    }

    @Override
    public void putVariables(String key, Object val) {
        setVariables(key, val);
    }

    @Override
    @ScriptAllowed
    public Object getVariables(String key) {
        return key == null ? null : m_variables.get(key);
    }

    public void ClearAllVariables() {
        m_variables.clear();
    }

    static String eventKey(String sObjectName, String sEventName) {
        // Lowercased with Locale.US, so ("Name", "onChange") gives "name|onchange" and a null
        // object name gives "|onchange".
        return (sObjectName == null ? "" : sObjectName.toLowerCase(Locale.US)) + "|" + StringUtils.SafeToString(sEventName).toLowerCase(Locale.US);
    }

    /**
     * Binds a callback: (event, callback) for the object itself or (name, event, callback) for
     * one of its properties.
     */
    static void bindEvent(Hashtable<String, EventHolderList> events, Object[] args) {
        if (args == null || args.length < 2)
            throw new IllegalArgumentException("bind(): expected the event name and its callback");
        // With three or more arguments they are name, event and callback; with two, event and
        // callback; extra arguments are ignored.
        String sObject = args.length >= 3 ? StringUtils.SafeToString(args[0]) : null;
        String sEvent = StringUtils.SafeToString(args[args.length >= 3 ? 1 : 0]);
        Object callback = args[args.length >= 3 ? 2 : 1];
        // bind("onchange", f) files under "|onchange", while bind("AGE", "onchange", f) files
        // under "age|onchange".
        String sKey = eventKey(sObject, sEvent);
        synchronized (events) {
            EventHolderList list = events.get(sKey);
            if (list == null) {
                list = new EventHolderList();
                events.put(sKey, list);
            }
            // Callbacks accumulate, so binding the same callback twice keeps both entries.
            list.add(new EventHolder(sObject, sEvent, callback));
        }
    }

    @Override
    public void bind(boolean bOnlyDispatchTo, Object... updateInfo) {
        // bOnlyDispatchTo is not used.
        bindEvent(m_events, updateInfo);
    }

    @Override
    public void bindVbscript(boolean bOnlyDispatchTo, String objName, String eventName, String eventCode) {
        // The code is stored as a text callback; runScript accepts only javascript when it runs.
        bindEvent(m_events, new Object[]{objName, eventName, eventCode});
    }

    /**
     * The callers look callbacks up by (event, property name).
     */
    @Override
    public EventHolderList getEventCallback(String eventName, String propName) {
        // The arguments come in as (event, property), but the key is built property first.
        return m_events.get(eventKey(propName, eventName));
    }

    @Override
    public EventHolderList getEventCallback(String eventName) {
        return m_events.get(eventKey(null, eventName));
    }

    // endregion

    public void setViewModel(XOneViewModel viewModel) {
        // Setting null stops the field-change notifications of put.
        m_viewModel = viewModel;
    }
}
