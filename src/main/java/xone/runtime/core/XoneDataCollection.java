/*
 * Represents one collection definition node together with the objects read from its table, and
 * runs the script nodes declared in that definition. The constructor and Reload both go through
 * readDefinition, which caches the filter, link filter, sort and the parsed formulas of every
 * prop. getSelectSentence builds the query from those settings and the macros, and LoadAll,
 * StartBrowse and get(String) all run it through the connection. Loaded rows live in m_items and
 * are reached by index through m_nCurrent. While StartBrowse's cursor is open, the navigation
 * methods read the cursor instead, until EndBrowse closes it.
 */
package xone.runtime.core;

import android.text.TextUtils;

import com.pelvera.android.events.EventHolderList;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import xone.utils.StringUtils;

/**
 * A collection of the application definition (a &lt;coll&gt; of mappings.xml) and the rows it
 * reads from its table: the sentence of its "sql" attribute (or all of its "updateobj" table),
 * restricted by filter and link filter and ordered by sort, with ##MACRO## values replaced.
 */
@ScriptAllowed
public class XoneDataCollection implements IXoneCollection {
    /**
     * Word-bounded and case-insensitive, so a lowercase "where" in the sql attribute also counts
     * and the filters are joined with AND instead of starting a second WHERE.
     */
    private static final Pattern WHERE_PATTERN = Pattern.compile("\\bWHERE\\b", Pattern.CASE_INSENSITIVE);

    protected final XoneApplication m_owner;
    protected IXmlNode m_xmlNode;
    protected final String m_strName;
    protected IXoneObject m_ownerObject;
    /**
     * Set once from the collection name; when true, newItem builds XoneUser objects instead of
     * plain XoneDataObject ones.
     */
    protected boolean m_bUserCollection;

    protected String m_strFilter;
    protected String m_strLinkFilter;
    protected String m_strSort;
    /**
     * Kept in insertion order because getMacroKey maps an integer index to the key at that
     * position, and EvaluateAllMacros replaces keys in that same order.
     */
    protected final LinkedHashMap<String, String> m_macros = new LinkedHashMap<String, String>();
    protected final Hashtable<String, Object> m_variables = new Hashtable<String, Object>();
    /**
     * Keyed by the trimmed formula text, so two props with the same formula share one parser.
     */
    protected final Hashtable<String, IFormulaParser> m_formulas = new Hashtable<String, IFormulaParser>();
    protected final Hashtable<String, EventHolderList> m_events = new Hashtable<String, EventHolderList>();

    protected final Vector<XoneDataObject> m_items = new Vector<XoneDataObject>();
    /**
     * Index into m_items: -1 before anything is loaded or after Clear, and equal to the item count
     * once MoveNext has run past the last item.
     */
    protected int m_nCurrent = -1;
    /**
     * True only after LoadAll has read every row; get(String) then treats an id missing from
     * m_items as absent instead of querying the table.
     */
    protected boolean m_bFull;
    /**
     * Non-null between StartBrowse and EndBrowse; while set, MoveNext, MoveTo, MoveLast and
     * getCurrentItem work on this cursor and ignore m_items.
     */
    protected ResultSet m_browseRs;
    protected XoneDataObject m_browseItem;
    protected XoneViewLayoutV2 m_viewLayout;

    /**
     * The name must be read before m_bUserCollection is computed, and readDefinition runs last so
     * the cached settings come from the node just stored.
     */
    public XoneDataCollection(XoneApplication owner, IXmlNode collNode) {
        m_owner = owner;
        m_xmlNode = collNode;
        m_strName = collNode.getAttrValue("name");
        m_bUserCollection = XoneApplication.USERS_COLLECTION.equals(m_strName);
        readDefinition();
    }

    /**
     * Runs on construction and on every Reload. It resets any filter, link filter or sort changed
     * at run time back to the node's attributes and rebuilds the formula cache from each prop's
     * four formula attributes.
     */
    private void readDefinition() {
        m_strFilter = m_xmlNode.getAttrValue("filter");
        m_strLinkFilter = m_xmlNode.getAttrValue("linkfilter");
        m_strSort = m_xmlNode.getAttrValue("sort");
        m_formulas.clear();
        IXmlNodeList props = m_xmlNode.SelectNodes("prop");
        for (int i = 0; i < props.count(); i++) {
            IXmlNode prop = props.get(i);
            AddFormula(prop.getAttrValue("formula"));
            AddFormula(prop.getAttrValue("disableedit"));
            AddFormula(prop.getAttrValue("disablevisible"));
            AddFormula(prop.getAttrValue("validation"));
        }
        // Dropped so that getViewLayout builds a new layout from the current definition the next
        // time it is asked.
        m_viewLayout = null;
    }

    // region Definition

    @Override
    @ScriptAllowed
    public String getName() {
        return m_strName;
    }

    @Override
    public String getObjectName() {
        return m_xmlNode.getName();
    }

    @Override
    public IXmlNode getProperties() {
        return m_xmlNode;
    }

    @Override
    public IXmlNode getData() {
        return m_xmlNode;
    }

    @Override
    public IXoneApp getOwnerApp() {
        return m_owner;
    }

    public XoneConnectionData getConnection() {
        // The node's "connection" attribute names which of the application's connections this
        // collection reads and writes.
        return m_owner.getConnection(m_xmlNode.getAttrValue("connection"));
    }

    @Override
    public String CollPropertyValue(String propId) throws Exception {
        return m_xmlNode.getAttrValue(propId);
    }

    private IXmlNode getPropNode(String sField) {
        if (TextUtils.isEmpty(sField))
            return null;
        return m_xmlNode.SelectSingleNode("prop", "name", sField);
    }

    @Override
    public String FieldPropertyValue(String sFieldName, String sPropName) throws Exception {
        IXmlNode prop = getPropNode(sFieldName);
        return prop == null ? null : prop.getAttrValue(sPropName);
    }

    /**
     * bCalculatePending has no effect here; both overloads read the attribute straight from the
     * prop node.
     */
    @Override
    public String FieldPropertyValue(String sFieldName, String sPropName, boolean bCalculatePending) throws Exception {
        return FieldPropertyValue(sFieldName, sPropName);
    }

    @Override
    public String NodePropertyValue(String sItemId, String sFieldName, String sPropName) throws Exception {
        IXmlNode node = m_xmlNode.SelectSingleNode(sItemId, "name", sFieldName);
        return node == null ? null : node.getAttrValue(sPropName);
    }

    @Override
    public String NodePropertyValue(String sItemId, String sFieldName, String sPropName, boolean bCalculatePending) throws Exception {
        return NodePropertyValue(sItemId, sFieldName, sPropName);
    }

    /**
     * The "title" of the property, or its name when it has none.
     */
    @Override
    public String PropertyTitle(String sPropertyId) throws Exception {
        String sTitle = FieldPropertyValue(sPropertyId, "title");
        return TextUtils.isEmpty(sTitle) ? sPropertyId : sTitle;
    }

    @Override
    public String PropertyName(int propId) throws Exception {
        // propId is a position in the list of prop nodes in document order, not an id.
        // Out-of-range positions give null instead of throwing.
        IXmlNodeList props = m_xmlNode.SelectNodes("prop");
        if (propId < 0 || propId >= props.count())
            return null;
        return props.get(propId).getAttrValue("name");
    }

    @Override
    public int getPropertyCount() throws Exception {
        return m_xmlNode.SelectNodes("prop").count();
    }

    /**
     * Type of the property; an empty type counts as "T" (text).
     */
    @Override
    public String PropType(final String value) throws Exception {
        String sType = FieldPropertyValue(value, "type");
        return TextUtils.isEmpty(sType) ? "T" : sType;
    }

    @Override
    public String PropVisibility(String value) throws Exception {
        return FieldPropertyValue(value, "visible");
    }

    @Override
    public boolean FieldExists(String field) throws Exception {
        return getPropNode(field) != null;
    }

    @Override
    public int FieldPropValueCount(String field, String prop) throws Exception {
        IXmlNode node = getPropNode(field);
        if (node == null)
            return 0;
        return node.SelectNodes(prop).count();
    }

    @Override
    public ArrayList<String> GetFields() throws Exception {
        ArrayList<String> lst = new ArrayList<String>();
        IXmlNodeList props = m_xmlNode.SelectNodes("prop");
        for (int i = 0; i < props.count(); i++)
            lst.add(props.get(i).getAttrValue("name"));
        return lst;
    }

    @Override
    public IXmlNode GetNode(String attrName) {
        return m_xmlNode.SelectSingleNode(attrName);
    }

    @Override
    public IXmlNode GetNode(String attrName, String attrOperation, String attrValue) {
        return m_xmlNode.SelectSingleNode(attrName, attrOperation, attrValue);
    }

    @Override
    public IXmlNodeList GetNodeList(String filter) {
        return m_xmlNode.SelectNodes(filter);
    }

    @Override
    public IXmlNodeList GetNodeList(String attrName, String attrOperation, String attrValue) {
        return m_xmlNode.SelectNodes(attrName, attrOperation, attrValue);
    }

    @Override
    public boolean NodeExists(String attrName, String attrOperation) {
        // With no name given, this only checks that a child of that kind exists. Otherwise the
        // child must also have a "name" attribute equal to attrOperation.
        if (TextUtils.isEmpty(attrOperation))
            return m_xmlNode.SelectSingleNode(attrName) != null;
        return m_xmlNode.SelectSingleNode(attrName, "name", attrOperation) != null;
    }

    @Override
    public Collection<String> getAttrsEvents(String attrName, String attrEvent) {
        IXmlNode node = m_xmlNode.SelectSingleNode(attrName, "name", attrEvent);
        if (node == null || node.getEvents() == null)
            return new ArrayList<String>();
        return node.getEvents();
    }

    @Override
    public Collection<String> getOwnAttrsEvents() {
        ArrayList<String> events = m_xmlNode.getEvents();
        return events == null ? new ArrayList<String>() : events;
    }

    private IXmlNodeList getGroupNodes() {
        return m_xmlNode.SelectNodes("group");
    }

    /**
     * A group without an id attribute is identified by its name, and Group and GroupPropertyValue
     * both match on this same value.
     */
    static String getGroupId(IXmlNode group) {
        String sId = group.getAttrValue("id");
        return TextUtils.isEmpty(sId) ? group.getAttrValue("name") : sId;
    }

    @Override
    public String Group(int index) {
        IXmlNodeList groups = getGroupNodes();
        if (index < 0 || index >= groups.count())
            return null;
        return getGroupId(groups.get(index));
    }

    @Override
    public int getGroupCount() {
        return getGroupNodes().count();
    }

    @Override
    public String GroupPropertyValue(String field, String prop) throws Exception {
        IXmlNodeList groups = getGroupNodes();
        for (int i = 0; i < groups.count(); i++) {
            IXmlNode group = groups.get(i);
            if (TextUtils.equals(getGroupId(group), field))
                return group.getAttrValue(prop);
        }
        return null;
    }

    @Override
    public boolean getHasXlatProperties() {
        return m_xmlNode.SelectSingleNode("prop", "xlat", true) != null;
    }

    @Override
    public String getIdFieldName() {
        String sId = m_xmlNode.getAttrValue("idfieldname");
        // "ID" is used when the definition has no idfieldname; get(String) uses this column in the
        // WHERE that loads a single row.
        return TextUtils.isEmpty(sId) ? "ID" : sId;
    }

    /**
     * The table that the objects of the collection are written to.
     */
    @Override
    public String getFixedUpdateObjectName() {
        return m_xmlNode.getAttrValue("updateobj");
    }

    @Override
    public CopyOnWriteArraySet<String> getEvaluatedAttributes() throws Exception {
        // The definition grammar has no evaluated (frame:attribute) attributes.
        return new CopyOnWriteArraySet<String>();
    }

    @Override
    public boolean Reload(IXmlNode nodeDef) throws Exception {
        return Reload(nodeDef, false);
    }

    /**
     * A null nodeDef keeps the current node and only re-reads it. Clear runs first, so loaded
     * objects and any open cursor are dropped before the settings change.
     */
    @Override
    public boolean Reload(IXmlNode nodeDef, boolean fillCollection) throws Exception {
        if (nodeDef != null)
            m_xmlNode = nodeDef;
        Clear();
        readDefinition();
        if (fillCollection)
            return LoadAll();
        return true;
    }

    @Override
    public XoneViewLayoutV2 getViewLayout() {
        // Built lazily under the collection's lock, so concurrent first calls share one layout
        // instance.
        synchronized (this) {
            if (m_viewLayout == null)
                m_viewLayout = new XoneViewLayoutV2(this);
            return m_viewLayout;
        }
    }

    // endregion

    // region Formulas

    /**
     * Parses a formula once for the collection; its objects evaluate it with their own values.
     */
    @Override
    public boolean AddFormula(String formulaName) {
        // Returns false for empty text and for text the parser rejects with -1. Text that is
        // already cached returns true without being parsed again.
        if (TextUtils.isEmpty(formulaName))
            return false;
        String sKey = formulaName.trim();
        if (m_formulas.containsKey(sKey))
            return true;
        // Each formula gets its own parser bound to the application's message holder.
        FormulaParser parser = new FormulaParser(m_owner.getMessageHolder());
        if (parser.ParseFormula(sKey) == -1)
            return false;
        m_formulas.put(sKey, parser);
        return true;
    }

    @Override
    public Hashtable<String, IFormulaParser> getFormulas() {
        return m_formulas;
    }

    // endregion

    // region Filters and macros

    @Override
    public String getFilter() {
        return m_strFilter;
    }

    @Override
    public void setFilter(String value) {
        m_strFilter = value;
    }

    @Override
    public String getLinkFilter() {
        return m_strLinkFilter;
    }

    @Override
    public void setLinkFilter(String value) {
        m_strLinkFilter = value;
    }

    @Override
    public String getSort() {
        return m_strSort;
    }

    @Override
    public void setSort(String value) {
        m_strSort = value;
    }

    @Override
    public void setMacro(String propId, String value) {
        synchronized (m_macros) {
            // A null value removes the macro instead of storing it, because String.replace in
            // EvaluateAllMacros would fail on a null replacement.
            if (value == null)
                m_macros.remove(propId);
            else
                m_macros.put(propId, value);
        }
    }

    @Override
    public void setMacro(int propId, String value) {
        String sKey = getMacroKey(propId);
        if (sKey != null)
            setMacro(sKey, value);
    }

    @Override
    public String getMacro(String propId) {
        synchronized (m_macros) {
            return m_macros.get(propId);
        }
    }

    @Override
    public String getMacro(int propId) {
        String sKey = getMacroKey(propId);
        return sKey == null ? null : getMacro(sKey);
    }

    /**
     * Resolves a position to a key by copying the keys in insertion order. For example, after
     * setting ##A## and then ##B##, index 1 is ##B##; removing ##A## shifts ##B## to index 0.
     */
    private String getMacroKey(int index) {
        synchronized (m_macros) {
            if (index < 0 || index >= m_macros.size())
                return null;
            return new ArrayList<String>(m_macros.keySet()).get(index);
        }
    }

    /**
     * Replaces the collection's macros and, with expandUserMacros, the application's global ones.
     */
    @Override
    public String EvaluateAllMacros(String value, boolean expandUserMacros) throws Exception {
        // Text without "##" is returned unchanged without taking the lock. Replacement is plain
        // text, key by key in insertion order, so a value that contains a key set later is
        // expanded again when that key's turn comes.
        if (TextUtils.isEmpty(value) || !value.contains("##"))
            return value;
        synchronized (m_macros) {
            for (Map.Entry<String, String> entry : m_macros.entrySet())
                value = value.replace(entry.getKey(), entry.getValue());
        }
        if (expandUserMacros)
            value = m_owner.EvaluateGlobalMacros(value);
        return value;
    }

    @Override
    public String getDevelopedFilter() throws Exception {
        return EvaluateAllMacros(m_strFilter, true);
    }

    @Override
    public String getDevelopedLinkFilter() throws Exception {
        return EvaluateAllMacros(m_strLinkFilter, true);
    }

    /**
     * The sentence that reads the rows: the "sql" attribute (or every row of "updateobj"), with
     * the filter and link filter added to its WHERE and the sort as ORDER BY.
     */
    private String getSelectSentence() throws Exception {
        // A collection with neither sql nor updateobj cannot be read, and this throws an
        // IllegalStateException instead of building an empty query.
        String sSql = m_xmlNode.getAttrValue("sql");
        if (TextUtils.isEmpty(sSql)) {
            String sTable = getFixedUpdateObjectName();
            if (TextUtils.isEmpty(sTable))
                throw new IllegalStateException("Collection " + m_strName + " has neither sql nor updateobj");
            sSql = "SELECT * FROM " + sTable;
        }
        StringBuilder sb = new StringBuilder(sSql);
        String sFilter = getDevelopedFilter();
        String sLinkFilter = getDevelopedLinkFilter();
        boolean bHasWhere = WHERE_PATTERN.matcher(sSql).find();
        // Each non-empty condition is wrapped in parentheses so an OR inside it cannot leak into
        // the other. For example, sql "SELECT * FROM T", filter "A=1", link filter "B=2" and sort
        // "N" give "SELECT * FROM T WHERE (A=1) AND (B=2) ORDER BY N".
        for (String sCond : new String[]{sFilter, sLinkFilter}) {
            if (TextUtils.isEmpty(sCond))
                continue;
            sb.append(bHasWhere ? " AND (" : " WHERE (").append(sCond).append(")");
            bHasWhere = true;
        }
        if (!TextUtils.isEmpty(m_strSort))
            sb.append(" ORDER BY ").append(m_strSort);
        // The filters were already expanded, so this final pass is what expands macros written in
        // the sql attribute and in the sort.
        return EvaluateAllMacros(sb.toString(), true);
    }

    // endregion

    // region Rows

    protected XoneDataObject newItem() {
        return m_bUserCollection ? new XoneUser(this) : new XoneDataObject(this);
    }

    private XoneDataObject readItem(ResultSet rs) throws Exception {
        XoneDataObject obj = newItem();
        obj.loadFromRecordset(rs);
        return obj;
    }

    /**
     * Reads every row of the collection's sentence.
     */
    @Override
    @ScriptAllowed
    public boolean LoadAll() throws Exception {
        // Clear runs first, so a reload never keeps old objects and any open browse cursor is
        // closed. The query is built afterwards, with the current filters and macros.
        Clear();
        ResultSet rs = getConnection().CreateRecordset(getSelectSentence());
        if (rs == null)
            return false;
        try {
            // If reading a row throws, the rows read so far stay in m_items, the result set is
            // still closed by the finally block, and m_bFull stays false.
            while (rs.next())
                m_items.add(readItem(rs));
        } finally {
            rs.close();
        }
        m_bFull = true;
        // The position is put on the first object, or on -1 when the query returned no rows.
        m_nCurrent = m_items.isEmpty() ? -1 : 0;
        return true;
    }

    /**
     * Opens a cursor over the rows; getCurrentItem is the row it stands on, MoveNext advances it.
     */
    @Override
    @ScriptAllowed
    public boolean StartBrowse() throws Exception {
        // Any earlier cursor is closed first, so only one browse is ever open per collection.
        EndBrowse();
        m_browseRs = getConnection().CreateRecordset(getSelectSentence());
        if (m_browseRs == null)
            return false;
        // Returns false when the query has no rows, but the cursor stays open and keeps navigation
        // in cursor mode until EndBrowse.
        return MoveNext();
    }

    @Override
    @ScriptAllowed
    public boolean MoveNext() throws Exception {
        if (m_browseRs != null) {
            // In cursor mode each step builds a new object from the current row. These objects are
            // never added to m_items.
            if (m_browseRs.next()) {
                m_browseItem = readItem(m_browseRs);
                return true;
            }
            m_browseItem = null;
            return false;
        }
        if (m_nCurrent + 1 < m_items.size()) {
            m_nCurrent++;
            return true;
        }
        // Past the end, the index is pinned to the item count, so getCurrentItem returns null
        // until MoveTo or MoveFirst sets a valid position.
        m_nCurrent = m_items.size();
        return false;
    }

    @Override
    @ScriptAllowed
    public boolean EndBrowse() throws Exception {
        if (m_browseRs != null) {
            m_browseRs.close();
            m_browseRs = null;
        }
        // Cleared even when no cursor was open, so getCurrentItem falls back to the loaded items.
        m_browseItem = null;
        return true;
    }

    @Override
    public boolean MoveFirst() throws Exception {
        return MoveTo(0);
    }

    @Override
    public boolean MoveLast() throws Exception {
        if (m_browseRs != null) {
            // Finds the last row by going back to row 0 and counting successful next calls. For
            // example, with three rows the loop counts 1 and 2 and then stops, so MoveTo(2) reads
            // the last row again.
            if (!m_browseRs.moveTo(0)) {
                m_browseItem = null;
                return false;
            }
            int nLast = 0;
            while (m_browseRs.next())
                nLast++;
            return MoveTo(nLast);
        }
        return MoveTo(m_items.size() - 1);
    }

    @Override
    public boolean MoveTo(int value) throws Exception {
        if (m_browseRs != null) {
            // Each successful move reads a new object for that row; a failed move leaves no
            // current item.
            m_browseItem = m_browseRs.moveTo(value) ? readItem(m_browseRs) : null;
            return m_browseItem != null;
        }
        // In list mode an out-of-range index returns false and leaves the current position
        // unchanged.
        if (value < 0 || value >= m_items.size())
            return false;
        m_nCurrent = value;
        return true;
    }

    @Override
    @ScriptAllowed
    public IXoneObject getCurrentItem() {
        if (m_browseRs != null)
            return m_browseItem;
        if (m_nCurrent < 0 || m_nCurrent >= m_items.size())
            return null;
        return m_items.get(m_nCurrent);
    }

    @Override
    @ScriptAllowed
    public IXoneObject get(int id) {
        if (id < 0 || id >= m_items.size())
            return null;
        return m_items.get(id);
    }

    /**
     * The loaded object whose id is the given one.
     */
    @Override
    public IXoneObject get(long id) {
        // Linear scan over loaded objects only; an id that was never loaded gives null and no
        // query is run.
        for (XoneDataObject obj : m_items) {
            if (obj.getId() == id)
                return obj;
        }
        return null;
    }

    /**
     * The loaded object whose id (as text) is the given one; when the collection is not fully
     * loaded, the row is read from the table.
     */
    @Override
    public IXoneObject get(String idValue) throws Exception {
        for (XoneDataObject obj : m_items) {
            if (TextUtils.equals(obj.GetObjectIdString(), idValue))
                return obj;
        }
        // An empty id, or a fully loaded collection, means there is nothing more to look up in the
        // table.
        if (m_bFull || TextUtils.isEmpty(idValue))
            return null;

        // The collection's own sentence becomes a subquery, so the filters and link filter still
        // apply to the single-row lookup. The id value is formatted by the connection before it is
        // placed after "=".
        String sSql = "SELECT * FROM (" + getSelectSentence() + ") WHERE " + getIdFieldName() + "="
                + getConnection().DevelopObjectValue(idValue, false);
        ResultSet rs = getConnection().CreateRecordset(sSql);
        if (rs == null)
            return null;
        try {
            if (!rs.next())
                return null;
            XoneDataObject obj = readItem(rs);
            // The row found is appended to m_items, so later lookups of that id are answered from
            // memory; getCount grows but m_bFull stays false.
            m_items.add(obj);
            return obj;
        } finally {
            rs.close();
        }
    }

    @Override
    public IXoneObject get(String fieldName, Object value) throws Exception {
        // The value is compared as text against each loaded object's raw field text; rows that are
        // not loaded are not searched.
        String sValue = StringUtils.SafeToString(value);
        for (XoneDataObject obj : m_items) {
            if (TextUtils.equals(obj.GetRawStringField(fieldName), sValue))
                return obj;
        }
        return null;
    }

    @Override
    public long getCount() {
        return m_items.size();
    }

    @Override
    public boolean getFull() {
        return m_bFull;
    }

    @Override
    public int ObjectIndex(IXoneObject object) {
        return m_items.indexOf(object);
    }

    /**
     * A new object of the collection, not yet saved nor added to it.
     */
    @Override
    @ScriptAllowed
    public IXoneObject CreateObject() throws Exception {
        return newItem();
    }

    @Override
    public boolean AddItem(IXoneObject item) throws Exception {
        // Only XoneDataObject instances can be held in m_items; any other IXoneObject is rejected.
        // An object that is already present is not added twice, and the call still returns true.
        if (!(item instanceof XoneDataObject))
            return false;
        if (!m_items.contains(item))
            m_items.add((XoneDataObject) item);
        return true;
    }

    @Override
    public boolean RemoveItem(int index) throws Exception {
        if (index < 0 || index >= m_items.size())
            return false;
        m_items.remove(index);
        return true;
    }

    @Override
    public boolean RemoveItem(String idValue) {
        for (int i = 0; i < m_items.size(); i++) {
            try {
                // An object whose id cannot be read is logged and skipped, and the scan goes on
                // with the next one.
                if (TextUtils.equals(m_items.get(i).GetObjectIdString(), idValue)) {
                    m_items.remove(i);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Deletes the object from its table and takes it out of the collection.
     */
    @Override
    @ScriptAllowed
    public boolean DeleteItem(int index) throws Exception {
        if (index < 0 || index >= m_items.size())
            return false;
        XoneDataObject obj = m_items.get(index);
        // The object leaves the collection only after its own Delete succeeds; on failure it stays
        // at the same index.
        if (!obj.Delete())
            return false;
        m_items.remove(obj);
        return true;
    }

    @Override
    public boolean DeleteItem(final String fieldName) throws Exception {
        for (int i = 0; i < m_items.size(); i++) {
            // The argument is matched against each loaded object's id text, and the first match is
            // deleted.
            if (TextUtils.equals(m_items.get(i).GetObjectIdString(), fieldName))
                return DeleteItem(i);
        }
        return false;
    }

    @Override
    @ScriptAllowed
    public boolean SaveAll() throws Exception {
        // Iterates over a copy, so a Save that changes m_items cannot break the loop. The first
        // failed save stops the loop, and the objects saved before it stay saved.
        for (XoneDataObject obj : new ArrayList<XoneDataObject>(m_items)) {
            if (!obj.Save())
                return false;
        }
        return true;
    }

    @Override
    @ScriptAllowed
    public boolean Clear() {
        // A failure while closing the cursor is only logged, so the list and the position are
        // still reset.
        try {
            EndBrowse();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Filters, sort, macros, variables and events are left as they are; only the loaded state
        // is reset.
        m_items.clear();
        m_nCurrent = -1;
        m_bFull = false;
        return true;
    }

    @Override
    public IXoneCollection CreateClone() throws Exception {
        // The constructor re-reads the node, and the lines that follow overwrite its settings with
        // this instance's current filters, sort, owner and macros. The clone starts with no
        // objects, variables or events and must be loaded on its own.
        XoneDataCollection clone = new XoneDataCollection(m_owner, m_xmlNode);
        clone.m_strFilter = m_strFilter;
        clone.m_strLinkFilter = m_strLinkFilter;
        clone.m_strSort = m_strSort;
        clone.m_ownerObject = m_ownerObject;
        synchronized (m_macros) {
            clone.m_macros.putAll(m_macros);
        }
        return clone;
    }

    @Override
    public IXoneObject getOwnerObject() {
        return m_ownerObject;
    }

    void setOwnerObject(IXoneObject owner) {
        m_ownerObject = owner;
    }

    @Override
    public IXoneCollection getParentCollection() throws Exception {
        // A collection that no object owns has no parent collection.
        return m_ownerObject == null ? null : m_ownerObject.getOwnerCollection();
    }

    // endregion

    // region Nodes

    @Override
    public <T> T ExecuteAction(final String xmlAction) throws Exception {
        return ExecuteCollAction(xmlAction);
    }

    @Override
    public <T> T ExecuteCollAction(final String xmlAction) throws Exception {
        return ExecuteCollAction(xmlAction, null, null);
    }

    @Override
    public <T> T ExecuteCollAction(final String xmlAction, final String a_sCollName) throws Exception {
        return ExecuteCollAction(xmlAction, a_sCollName, null);
    }

    /**
     * Runs the scripts of the collection's node (or of the &lt;action&gt; of that node that the
     * second argument names, as the maintenance node has), with "self" being the collection.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T ExecuteCollAction(final String xmlAction, final String a_sCollName, final Object[] a_objParams) throws Exception {
        // The first argument selects a child node of the definition. A non-empty second argument
        // narrows it to that child's action with the matching name, and null is returned when
        // either lookup finds nothing.
        IXmlNode node = GetNode(xmlAction);
        if (node != null && !TextUtils.isEmpty(a_sCollName))
            node = node.SelectSingleNode("action", "name", a_sCollName);
        if (node == null)
            return null;
        return (T) XoneDataObject.runNodeScripts(m_owner, this, m_strName, node, a_objParams);
    }

    // endregion

    // region Variables and events

    @Override
    @ScriptAllowed
    public void setVariables(String key, Object val) {
        // Hashtable rejects null keys and values, so a null key is ignored and a null value
        // removes the variable.
        if (key == null)
            return;
        if (val == null)
            m_variables.remove(key);
        else
            m_variables.put(key, val);
    }

    @Override
    @ScriptAllowed
    public Object getVariables(String key) {
        return key == null ? null : m_variables.get(key);
    }

    @Override
    public void bind(boolean bOnlyDispatchTo, Object... updateInfo) {
        // Both binding methods store their handlers in this collection's own event table, through
        // the same helper the objects use.
        XoneDataObject.bindEvent(m_events, updateInfo);
    }

    @Override
    public void bindVbscript(boolean bOnlyDispatchTo, String objName, String eventName, String eventCode) {
        XoneDataObject.bindEvent(m_events, new Object[]{objName, eventName, eventCode});
    }

    /**
     * The callers look callbacks up by (event, property name).
     */
    @Override
    public EventHolderList getEventCallback(String eventName, String propName) {
        return m_events.get(XoneDataObject.eventKey(propName, eventName));
    }

    @Override
    public EventHolderList getEventCallback(String eventName) {
        return m_events.get(XoneDataObject.eventKey(null, eventName));
    }

    // endregion

    @Override
    public String variantToString(Object value, int type) {
        return variantToString(value, type, null);
    }

    /**
     * Text of a value; dates use the given SimpleDateFormat pattern (default yyyy-MM-dd HH:mm:ss).
     */
    @Override
    public String variantToString(Object value, int type, String format) {
        if (value == null)
            return "";
        // A Calendar is turned into its Date so that both are formatted the same way.
        if (value instanceof Calendar)
            value = ((Calendar) value).getTime();
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps digits and month names the same whatever the device language is.
        if (value instanceof Date)
            return new SimpleDateFormat(TextUtils.isEmpty(format) ? "yyyy-MM-dd HH:mm:ss" : format, Locale.US).format((Date) value);
        return StringUtils.SafeToString(value);
    }

    /**
     * Returns the live vector, not a copy, so callers in this package that change it change the
     * collection itself.
     */
    Vector<XoneDataObject> getItems() {
        return m_items;
    }
}
