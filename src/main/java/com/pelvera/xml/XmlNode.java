/*
 * Represents one element of an XML tree: its tag name, text, attributes, event names and an
 * ordered list of child nodes, and answers tag- and attribute-based lookups over those children.
 * Besides the plain child list it keeps a keyed index of direct children under formatKey strings,
 * and nodes named coll also hold lazily built caches of prop, frame/contents and other descendants
 * that addChild pushes up to them through AddPropToRoot. The SelectSingleNode and SelectNodes
 * overloads consult those coll caches first when the tag matches and otherwise scan direct
 * children; only the single-tag SelectSingleNode descends into group children. addChild, the
 * insert methods, Remove and replaceChild reset the cached child snapshot when they change the
 * list, and Remove and replaceChild also drop the node from the nearest coll's caches. Nodes can
 * be deep-copied through the cloning constructor and sent through an Android Parcel, which carries
 * the children and the keyed index but not the coll caches.
 */
package com.pelvera.xml;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAttributes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import xone.utils.StringUtils;

public class XmlNode implements IXmlNode, Serializable, Parcelable {
    private static final long serialVersionUID = 5009966220209540301L;
    protected String m_strName;
    protected String m_strText;
    protected IXmlNode m_parent;
    /**
     * Direct children in document order; every lookup falls back to scanning this list, and
     * getChildren hands out this same list.
     */
    protected ArrayList<IXmlNode> m_children = null;
    /**
     * Index of direct children keyed by formatKey(tag, key name, value), filled only for children
     * registered with a non-empty key name and value; its insertion order is what writeToParcel
     * saves.
     */
    protected LinkedHashMap<String, IXmlNode> m_childrenNodes = null;
    protected IXmlDocument m_doc;
    protected IXoneAttributes m_attrs;
    protected ArrayList<String> lstEvents;
    /**
     * Snapshot built lazily by getChildNodes and set back to null by the methods of this class
     * that change the child list, so the next call rebuilds it.
     */
    protected IXmlNodeList m_allChildren;
    /**
     * The three caches are filled through addFastChild, which this class calls only on nodes named
     * coll, and may hold direct children or deeper descendants; they stay null until first used,
     * and CheckCacheConditions treats null and empty alike.
     */
    protected LinkedHashMap<String, IXmlNode> m_cachePropNodes;
    protected LinkedHashMap<String, IXmlNode> m_cacheContainersNodes;
    protected LinkedHashMap<String, IXmlNode> m_cacheOtherNodes;

    /**
     * Parcel uses this to rebuild nodes; it delegates to the Parcel constructor, which must read
     * fields in the order writeToParcel writes them.
     */
    public static final Creator<XmlNode> CREATOR = new Creator<XmlNode>() {
        @Override
        public XmlNode createFromParcel(Parcel in) {
            return new XmlNode(in);
        }

        @Override
        public XmlNode[] newArray(int size) {
            return new XmlNode[size];
        }
    };

    /**
     * Builds the key shared by m_childrenNodes and the coll caches, e.g. ("prop", "name", "title")
     * gives "##prop##name##title##"; a null part is appended as the text null.
     */
    public static String formatKey(String strTagName, String strKeyName, String strKeyValue) {
        StringBuilder sb = new StringBuilder();
        sb.append("##").append(strTagName);
        sb.append("##").append(strKeyName);
        sb.append("##").append(strKeyValue);
        sb.append("##");

        return sb.toString();
    }

    /**
     * Walks from item up the parent chain and files node in the caches of the first node named
     * coll, item itself included; when no ancestor is named coll the node is cached nowhere.
     */
    private void AddPropToRoot(IXmlNode item, IXmlNode node, String strTagName, String strKeyName, String strKeyValue) {
        if (item == null) {
            return;
        }

        if ( item.getName().equals( "coll" ) ) {
            item.addFastChild( node, strTagName, strKeyName, strKeyValue );
            return;
        }

        IXmlNode parentNode = item.getParentNode();
        if (parentNode != null) {
            AddPropToRoot(parentNode, node, strTagName, strKeyName, strKeyValue);
        }
    }

    /**
     * Walks up to the first "coll", as AddPropToRoot does, and drops the node from its caches.
     */
    private static void RemovePropFromRoot(IXmlNode item, IXmlNode node) {
        while (item != null && !"coll".equals(item.getName()))
            item = item.getParentNode();
        if (!(item instanceof XmlNode))
            return;
        // Collection.remove on a values view deletes one entry whose value equals node, so each
        // cache drops at most one mapping per call.
        for (Map<String, IXmlNode> cache : Arrays.asList(((XmlNode) item).m_cachePropNodes, ((XmlNode) item).m_cacheContainersNodes, ((XmlNode) item).m_cacheOtherNodes))
            if (cache != null)
                cache.values().remove(node);
    }

    /**
     * Registers child as a direct child: keyed children go into m_childrenNodes, and depending on
     * the tag and on this node's name the child is also pushed into the nearest coll's caches.
     */
    @Override
    public void addChild(IXmlNode child, String strTagName, String strKeyName, String strKeyValue) {
        // Without a key the child is cached only when this node is a coll, or a group adding
        // something other than prop/frame/contents; a keyless prop added to a coll with null key
        // name and value is filed under "##prop##null##null##", so each such prop replaces the
        // previous one in the cache.
        if (TextUtils.isEmpty(strKeyName) || TextUtils.isEmpty(strKeyValue)) {

            final String itemName = getName();
            //Except item rules!
            if ("coll".equals(itemName) || ("group".equals(itemName) && !strTagName.equals("prop") && !strTagName.equals("frame") && !strTagName.equals("contents"))) {
                AddPropToRoot(this, child, strTagName, strKeyName, strKeyValue);
            }
    	} else {

            // Keyed children are indexed here whatever their tag; a second child with the same
            // tag, key name and value replaces the first in the index, while both stay in
            // m_children.
            m_childrenNodes.put(formatKey(strTagName, strKeyName, strKeyValue), child);
            if (strTagName.equals("prop") || strTagName.equals("frame") || strTagName.equals("contents"))
                AddPropToRoot(this, child, strTagName, strKeyName, strKeyValue);
		}

        // The child is appended in both branches, and dropping the snapshot lets getChildNodes see
        // it.
        m_children.add(child);
        m_allChildren = null;
    }

    /**
     * Files child in one of three caches by tag; prop and frame/contents entries use the formatKey
     * key so differently named items coexist, while any other tag is stored under the bare tag
     * name, so only the last node of each such tag is kept.
     */
    @Override
    public void addFastChild(IXmlNode child, String strTagName, String strKeyName, String strKeyValue) {
        //Create cached containers the 1st time
        switch (strTagName) {
            case "prop":
                if (m_cachePropNodes == null)
                    m_cachePropNodes = new LinkedHashMap<>();

                m_cachePropNodes.put(formatKey(strTagName, strKeyName, strKeyValue), child);
                return;
            case "frame":
            case "contents":
                if (m_cacheContainersNodes == null)
                    m_cacheContainersNodes = new LinkedHashMap<>();

                m_cacheContainersNodes.put(formatKey(strTagName, strKeyName, strKeyValue), child);
                return;
            default:
                if (m_cacheOtherNodes == null)
                    m_cacheOtherNodes = new LinkedHashMap<>();

                m_cacheOtherNodes.put(strTagName, child);
        }
    }

    @Override
    public String getName() {
        return m_strName;
    }

    public void setName(String val) {
        m_strName = val;
    }

    @Override
    public String getText() {
        return m_strText;
    }

    @Override
    public boolean getBooleanText(boolean defValue) {
        return StringUtils.ParseBoolValue(m_strText, defValue);
    }

    @Override
    public void setText(String val) {
        m_strText = val;
    }

    @Override
    public IXoneAttributes getAttributes() {
        return m_attrs;
    }

    public String getXml() {
        return null;
    }

    @Override
    public ArrayList<String> getEvents() {
        return lstEvents;
    }

    @Override
    public ArrayList<IXmlNode> getChildren() {
        return m_children;
    }

    @Override
    public IXmlDocument getDocument() {
        return m_doc;
    }

    @Override
    public String getAttrValue(String name) {
        return getAttrValue(name, null);
    }

    public String getAttrValue(String name, String defValue) {
        String value = m_attrs.getValue("", name);

        if (value == null) {
        	return defValue;
        }

    	return value;
    }

    @Override
    public void setAttrValue(String name, String value) {
        m_attrs.setValue(name, value);
    }

    @Override
    public void deleteAttribute(String name) {
        m_attrs.deleteAttribute(name);
    }

    /**
     * True only when the cache has entries and tagName is one of values; with two or more values
     * Arrays.binarySearch is used, so values must come in ascending order, as "contents", "frame"
     * do. Passing no values yields false.
     */
    private boolean CheckCacheConditions(final HashMap collItems, final String tagName, final String... values) {
        if (collItems == null)
            return false;

        if (collItems.isEmpty())
            return false;

        if (values.length == 1)
            return tagName.equals(values[0]);

        return (values.length > 1 && Arrays.binarySearch(values, tagName) >= 0);
    }

    private boolean CheckIfCacheExists(final HashMap collItems, final String index) {
        if (collItems == null)
            return false;

        if (collItems.isEmpty())
            return false;

        return collItems.containsKey(index);
    }

    /**
     * Tries the coll caches, then the direct children; the prop cache answers with its first
     * inserted entry, which may sit at any depth below this node.
     */
    @Override
    public IXmlNode SelectSingleNode(final String strTagName) {
        //Check if exists in cache
        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop"))
            return (IXmlNode) m_cachePropNodes.values().toArray()[0];

        // The containers' cache holds frames and contents together: the first of the tag asked for
        // is returned.
        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame")) {
            // If no cached container has this tag, e.g. "frame" asked while only contents are
            // cached, the search goes on to the other-tags cache and the child scan.
            IXmlNodeList containers = SelectNodes(m_cacheContainersNodes, strTagName);
            if (containers.count() > 0)
                return containers.get(0);
        }

        //Check og other non frequently node types
        if (m_cacheOtherNodes != null && !m_cacheOtherNodes.isEmpty() && m_cacheOtherNodes.containsKey(strTagName))
            return m_cacheOtherNodes.get(strTagName);

        //Select single child item
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (TextUtils.equals(node.getName(), strTagName))
                return node;

            //Check if is group-node
            if ("group".equals( node.getName() )) {
                // A group child that does not itself match is searched through its own
                // SelectSingleNode, so nested groups are walked depth first before later siblings
                // are checked.
                node = node.SelectSingleNode(strTagName);
                if (node != null) {
                    return node;
                }
            }
        }

        return null;
    }

    /**
     * Filters a cache's values by node name, keeping the cache's insertion order.
     */
    private IXmlNodeList SelectNodes(final LinkedHashMap<String, IXmlNode> colItems, String strTagName) {
        IXmlNodeList collTagProps = new XmlNodeList();
        for (Map.Entry<String, IXmlNode> sEntry : colItems.entrySet()) {
            IXmlNode node = sEntry.getValue();
            if (TextUtils.equals(node.getName(), strTagName))
                collTagProps.addNode(node);
        }

        return collTagProps;
    }

    /**
     * Returns the first cached node with the tag whose strKeyName attribute equals strKeyValue;
     * TextUtils.equals lets a null strKeyValue match a node lacking that attribute, since
     * getAttrValue then returns null.
     */
    private IXmlNode SelectSingleNode(final LinkedHashMap<String, IXmlNode> colItems, String strTagName, String strKeyName, String strKeyValue) {
        for (Map.Entry<String, IXmlNode> sEntry : colItems.entrySet()) {
            IXmlNode node = sEntry.getValue();
            if (TextUtils.equals(node.getName(), strTagName) && TextUtils.equals(node.getAttrValue(strKeyName), strKeyValue))
                return node;
        }

        return null;
    }

    /**
     * Unlike the single-tag SelectSingleNode this neither descends into group children nor reads
     * the other-tags cache, and a prop request on a coll returns every prop cache value without
     * filtering.
     */
    @Override
    public IXmlNodeList SelectNodes(String strTagName) {
        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop"))
            return new XmlNodeList(m_cachePropNodes.values());

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame"))
            return SelectNodes(m_cacheContainersNodes, strTagName);

        IXmlNodeList childNodes = new XmlNodeList();
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (TextUtils.equals(node.getName(), strTagName))
                childNodes.addNode(node);
        }

        return childNodes;
    }

    /**
     * With the key "name" the lookup is a direct map hit, e.g. ("frame", "name", "main") checks
     * "##frame##name##main##" in the containers cache and then in m_childrenNodes; any other key
     * scans the matching cache. A miss in either path still falls through to the scan of direct
     * children.
     */
    @Override
    public IXmlNode SelectSingleNode(final String strTagName, final String strKeyName, final String strKeyValue) {
        IXmlNode node = null;
        if (TextUtils.equals("name", strKeyName)) {
            //Check if exists in cache
            final String cacheKey = formatKey(strTagName, strKeyName, strKeyValue);
            if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop") && CheckIfCacheExists(m_cachePropNodes, cacheKey))
                return m_cachePropNodes.get(cacheKey);

            if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame") && CheckIfCacheExists(m_cacheContainersNodes, cacheKey))
                return m_cacheContainersNodes.get(formatKey(strTagName, strKeyName, strKeyValue));

            // Also reached when the caches hold no entry for the key, so a named direct child
            // filed in no coll cache is still found here.
            node = m_childrenNodes.get(formatKey(strTagName, strKeyName, strKeyValue));
        }
        else if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop"))
            node = SelectSingleNode(m_cachePropNodes, strTagName, strKeyName, strKeyValue);
        else if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame"))
            node = SelectSingleNode(m_cacheContainersNodes, strTagName, strKeyName, strKeyValue);

        if (node != null)
            return node;

        //Perform the regular search of the node
        for (int i = 0; i < m_children.size(); i++) {
            node = m_children.get(i);
            if (node.getName().equals(strTagName) && TextUtils.equals(node.getAttrValue(strKeyName), strKeyValue)) {
                return node;
            }
        }

        return null;
    }

    /**
     * Returns the first node with the tag whose strKeyName attribute is non-empty when bFound is
     * true, or empty or missing when bFound is false.
     */
    private IXmlNode SelectSingleNode(final LinkedHashMap<String, IXmlNode> collItems, String strTagName, String strKeyName, boolean bFound) {
        for (Map.Entry<String, IXmlNode> sEntry : collItems.entrySet()) {
            IXmlNode node = sEntry.getValue();
            if (!node.getName().equals(strTagName))
                continue;

            final String strKeyValue = node.getAttrValue(strKeyName);
            if ((bFound && !TextUtils.isEmpty(strKeyValue)) || (!bFound && TextUtils.isEmpty(strKeyValue))) {
                return node;
            }
        }

        return null;
    }

    /**
     * When a coll cache covers the tag its answer is final: a miss returns null without scanning
     * m_children, unlike the keyed overload above.
     */
    @Override
    public IXmlNode SelectSingleNode(String strTagName, String strName, boolean bFound) {
        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop"))
            return SelectSingleNode(m_cachePropNodes, strTagName, strName, bFound);

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame"))
            return SelectSingleNode(m_cacheContainersNodes, strTagName, strName, bFound);

        //Perform the regular search of the node
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (!node.getName().equals(strTagName))
                continue;

            final String strKeyValue = node.getAttrValue(strName);
            if ((bFound && !TextUtils.isEmpty(strKeyValue)) || (!bFound && TextUtils.isEmpty(strKeyValue))) {
                return node;
            }

        }

        return null;
    }

    private IXmlNodeList SelectNodes(final LinkedHashMap<String, IXmlNode> colItems, String strTagName, String strKeyName, String strKeyValue) {
        IXmlNodeList list = new XmlNodeList();
        for (Map.Entry<String, IXmlNode> entry : colItems.entrySet()) {
            IXmlNode node = entry.getValue();
            if (node.getName().equals(strTagName) && TextUtils.equals(node.getAttrValue(strKeyName), strKeyValue))
                list.addNode(node);
        }

        return list;
    }

    /**
     * As in the presence lookup, a tag served by a cache is answered from that cache alone, with
     * no scan of m_children.
     */
    @Override
    public IXmlNodeList SelectNodes(String strTagName, String strKeyName, String strKeyValue) {
        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop"))
            return SelectNodes(m_cachePropNodes, strTagName, strKeyName, strKeyValue);

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame"))
            return SelectNodes(m_cacheContainersNodes, strTagName, strKeyName, strKeyValue);

        IXmlNodeList list = new XmlNodeList();
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (node.getName().equals(strTagName) && TextUtils.equals(node.getAttrValue(strKeyName), strKeyValue))
                list.addNode(node);
        }

        return list;
    }

    /**
     * Lists nodes with the tag whose strName attribute is non-empty, e.g. SelectNodes("prop",
     * "name") returns the props that carry a name, by passing no value and bMatch true to the
     * four-argument overload.
     */
    @Override
    public IXmlNodeList SelectNodes(String strTagName, String strName) {
        return SelectNodes(strTagName, strName, null, true);
    }

    private IXmlNodeList SelectNodes(final LinkedHashMap<String, IXmlNode> colItems, String strTagName, String strKeyName, boolean bFound) {
        IXmlNodeList list = new XmlNodeList();
        for (Map.Entry<String, IXmlNode> entry : colItems.entrySet()) {
            IXmlNode node = entry.getValue();
            if (!node.getName().equals(strTagName))
                continue;

            final String strKeyValue = node.getAttrValue(strKeyName);
            if ((bFound && !TextUtils.isEmpty(strKeyValue)) || (!bFound && TextUtils.isEmpty(strKeyValue))) {
                list.addNode(node);
            }
        }

        return list;
    }

    /**
     * A non-empty strKeyValue makes this an exact attribute match and bMatch is ignored; otherwise
     * bMatch picks nodes where the attribute is present and non-empty (true) or empty or absent
     * (false).
     */
    @Override
    public IXmlNodeList SelectNodes(String strTagName, String strKeyName, String strKeyValue, boolean bMatch) {
        if (!TextUtils.isEmpty(strKeyValue))
            return SelectNodes(strTagName, strKeyName, strKeyValue);

        if (CheckCacheConditions(m_cachePropNodes, strTagName, "prop"))
            return SelectNodes(m_cachePropNodes, strTagName, strKeyName, bMatch);

        if (CheckCacheConditions(m_cacheContainersNodes, strTagName, "contents", "frame"))
            return SelectNodes(m_cacheContainersNodes, strTagName, strKeyName, bMatch);

        IXmlNodeList childNodes = new XmlNodeList();
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            if (!node.getName().equals(strTagName))
                continue;

            final String strName = node.getAttrValue(strKeyName);
            if ((bMatch && !TextUtils.isEmpty(strName)) || (!bMatch && TextUtils.isEmpty(strName))) {
                childNodes.addNode(node);
            }
        }

        return childNodes;
    }

    @Override
    public IXmlNode getParentNode() {
        return m_parent;
    }

    @Override
    public void setParentNode(IXmlNode parentNode) {
        m_parent = parentNode;
    }

    /**
     * Builds the snapshot once and returns the same list until a change made through this class
     * resets it; editing the list returned by getChildren does not reset it.
     */
    @Override
    public IXmlNodeList getChildNodes() {
        if (m_allChildren != null)
            return m_allChildren;

        m_allChildren = new XmlNodeList();
        for (int i = 0; i < m_children.size(); i++) {
            IXmlNode node = m_children.get(i);
            m_allChildren.addNode(node);
        }

        return m_allChildren;
    }

    @Override
    public boolean hasChildNodes() {
        // The snapshot is checked first; any exception while checking is printed and reported as
        // no children.
        try {
            if (m_allChildren != null && m_allChildren.count() > 0)
                return true;

            return (m_children != null && m_children.size() > 0);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean attrExists(String name) {
        return (m_attrs.getIndex("", name) >= 0);
    }

    @Override
    public void setAttrs(IXoneAttributes val) {
        m_attrs = val;
    }

    @Override
    public IXoneAttributes getAttrs() {
        return m_attrs;
    }

    /**
     * Caches newNode by its name attribute before placing it; if refNode is not a child, newNode
     * is appended at the end instead.
     */
    @Override
    public void InsertBefore(IXmlNode newNode, IXmlNode refNode) {
        addToCache(newNode);
        m_allChildren = null;
        int i = m_children.indexOf(refNode);
        if (i == -1)
            m_children.add(newNode);
        else
            m_children.add(i, newNode);
    }

    @Override
    public void InsertAfter(IXmlNode newNode, IXmlNode refNode) {
        addToCache(newNode);
        m_allChildren = null;
        // For children [a, b], InsertAfter(x, a) finds index 0 and inserts at 1, giving [a, x, b].
        int i = m_children.indexOf(refNode);
        if (i == -1)
            m_children.add(newNode);
        else
            m_children.add(i + 1, newNode);
    }

    /**
     * Applies addChild's caching rules with the node's own name attribute as the key, but only to
     * coll, group, prop, frame and contents nodes that have a name attribute, and without adding
     * the node to m_children.
     */
    public void addToCache(IXmlNode child) {
        final String strTagName = child.getName();

        if (!child.attrExists("name"))
            return;

        final String strKeyValue = child.getAttrValue("name");
        if ("coll".equals(strTagName) || "group".equals(strTagName) || "prop".equals(strTagName) || "frame".equals(strTagName) || "contents".equals(strTagName)) {

            // This branch runs only when the name attribute is present but empty; then only a
            // coll, or a group adding a coll or group, passes the node up to the coll caches.
            if (TextUtils.isEmpty("name") || TextUtils.isEmpty(strKeyValue)) {

                final String itemName = getName();
                //Except item rules!
                if ("coll".equals(itemName) || ("group".equals(itemName) && !strTagName.equals("prop") && !strTagName.equals("frame") && !strTagName.equals("contents"))) {
                    AddPropToRoot(this, child, strTagName, "name", strKeyValue);
                }
            } else {

                m_childrenNodes.put(formatKey(strTagName, "name", strKeyValue), child);
                if (strTagName.equals("prop") || strTagName.equals("frame") || strTagName.equals("contents"))
                    AddPropToRoot(this, child, strTagName, "name", strKeyValue);
            }
        }
    }

    /**
     * Removes the first occurrence of oNode, then purges it from the nearest coll's caches and
     * from every m_childrenNodes entry pointing to it; returns false when oNode is not a direct
     * child or a step throws.
     */
    @Override
    public boolean Remove(IXmlNode oNode) {
        try {
            int iPos = m_children.indexOf(oNode);
            if (iPos > -1) {
                m_children.remove(iPos);
                m_allChildren = null;
                RemovePropFromRoot(this, oNode);

                // Entries are deleted through the iterator, which avoids the
                // ConcurrentModificationException that removing from the map during the loop would
                // raise.
                Iterator<Map.Entry<String, IXmlNode>> it = m_childrenNodes.entrySet().iterator();
                while (it.hasNext()) {
                    if (it.next().getValue().equals(oNode))
                        it.remove();
                }

                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Puts newChild at oldChild's position and moves the cache entries over, then clears
     * m_childrenNodes whether or not oldChild was found, including the entry addToCache just made,
     * so later named lookups on this node come from the coll caches or the child scan.
     */
    @Override
    public void replaceChild(IXmlNode oldChild, IXmlNode newChild) {
        if(m_children != null) {
            int i = m_children.indexOf(oldChild);
            if(i >= 0) {
                // Inserting first shifts oldChild to i + 1, and remove(Object) then deletes that
                // first occurrence, leaving newChild at index i.
                m_children.add(i, newChild);
                m_children.remove(oldChild);
                m_allChildren = null;
                RemovePropFromRoot(this, oldChild);
                addToCache(newChild);
            }
        }
        if(m_childrenNodes != null)
            m_childrenNodes.clear();
    }

    /**
     * Deep copy of this node and its subtree with no parent; the cloning constructor sets no
     * events, so getEvents on the copy returns null.
     */
    @Override
    public XmlNode clone() {
        return new XmlNode(getDocument(), this, (XmlNode)null);
    }

    /**
     * Reads fields in the order writeToParcel writes them: name, text, children, index keys,
     * attributes, events. The coll caches are not parcelled, so an unparcelled node answers
     * lookups from m_childrenNodes and child scans.
     */
    protected XmlNode(Parcel in) {
        m_strName = in.readString();
        m_strText = in.readString();
        
        // The creator for children is fetched through WrapReflection, given the runtime class and
        // the field name CREATOR, rather than taken from this class's constant.
        Creator creator = (Creator)WrapReflection.SafeStaticInvokeGetField(WrapReflection.SafeGetField(getClass(), "CREATOR"));
        m_children = new ArrayList<>();
        in.readTypedList(m_children, creator);

        m_childrenNodes = new LinkedHashMap<>();
        final String[] strTagItems = in.createStringArray(); 

        m_allChildren = null;
        //Restore all children
        int iTags = 0;
        for (IXmlNode node : m_children) {
            // Parent links are not parcelled, so each child is reattached to this node here.
            node.setParentNode(this);

            // Saved keys are matched against children in order with a single cursor: a key is kept
            // only if the current child has its tag and attribute value, and the cursor advances
            // only on a match, so a key that matches no later child stops every key after it.
            if (strTagItems != null && iTags < strTagItems.length && !TextUtils.isEmpty(strTagItems[iTags])) {
                // Splitting "##prop##name##title##" on "##" gives ["", "prop", "name", "title"],
                // since String.split keeps the leading empty piece and drops the trailing one, so
                // indexes 1 to 3 are tag, key name and value.
                String[] arrInfo = strTagItems[iTags].split("##");
                if (node.getName().equals(arrInfo[1])) {
                    if (node.attrExists(arrInfo[2])) {
                        if (node.getAttrValue(arrInfo[2]).equals(arrInfo[3])) {
                            m_childrenNodes.put(strTagItems[iTags], node);
                            iTags++;
                        }
                    }
                }
            }

        }

        // Attributes are read with XoneAttributesImpl's class loader, mirroring writeParcelable in
        // writeToParcel.
        m_attrs = in.readParcelable(XoneAttributesImpl.class.getClassLoader());
        lstEvents = in.createStringArrayList();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strName);
        dest.writeString(m_strText);
        dest.writeTypedList(m_children);

        dest.writeStringArray(m_childrenNodes.keySet().toArray(new String[0]));
        dest.writeParcelable(m_attrs, flags);

        // A null event list is written as an empty one, so after a round trip getEvents returns an
        // empty list rather than null.
        if(lstEvents != null)
        	dest.writeStringList(new ArrayList<String>(lstEvents));
        else
        	dest.writeStringList(new ArrayList<String>());
    }

    /**
     * With a parent, registers the node there without a key, so the parent caches it only under
     * the coll/group rule; the name is set after registration, and events stay null.
     */
    public XmlNode(IXmlDocument doc, IXmlNode parent, String tagName) {
        m_doc = doc;
        m_children = new ArrayList<>();
        m_childrenNodes = new LinkedHashMap<>();

        if (parent != null)
            parent.addChild(this, tagName, null, null);

        m_strName = tagName;
        m_parent = parent;
    }

    /**
     * Registers with the parent using the given key, so a non-empty keyName and keyValue put the
     * node in the parent's keyed index and, for prop/frame/contents, in the nearest coll's cache;
     * the events list is stored as passed.
     */
    public XmlNode(IXmlDocument doc, IXmlNode parent, String tagName, String keyName, String keyValue, ArrayList<String> events) {
        m_doc = doc;
        m_children = new ArrayList<>();
        m_childrenNodes = new LinkedHashMap<>();
        m_strName = tagName;
        m_parent = parent;
        if (parent != null)
            parent.addChild(this, tagName, keyName, keyValue);

        lstEvents = events;
    }

    /**
     * Copies nodeToClone and its subtree under doc; m_parent is set, but registering with that
     * parent is left to the caller, as the loop below does for each copied child.
     */
    public XmlNode(IXmlDocument doc, IXmlNode nodeToClone, IXmlNode parent) {
        m_doc = doc;
        m_parent = parent;
        m_strName = nodeToClone.getName();
        m_childrenNodes = new LinkedHashMap<>();
        ArrayList<IXmlNode> childs = nodeToClone.getChildren();

        if (childs != null)
        {
            m_children = new ArrayList<>();
            for (int i =0, j=childs.size(); i<j; i++) {
                IXmlNode childNode = childs.get(i);
                XmlNode newNode = new XmlNode(doc, childNode, this);

                String nodeName = childNode.getName();
                // Copies of the five structural tags that have a name attribute are registered
                // under that name, rebuilding this node's keyed index and the caches of its
                // nearest coll; all other copies are added without a key.
                if (childNode.attrExists("name") && ("coll".equals( nodeName ) || "group".equals( nodeName ) || "prop".equals( nodeName ) || "frame".equals( nodeName ) || "contents".equals( nodeName ))) {
                     addChild( newNode, nodeName, "name", childNode.getAttrValue( "name" ) );
                }else{
                    addChild( newNode, nodeName, null, null );
                }

            }
        }

        // The cast requires the source node's attributes to be an XoneAttributesImpl.
        m_attrs = new XoneAttributesImpl((XoneAttributesImpl)nodeToClone.getAttrs());
        m_strText = nodeToClone.getText();
    }
}
