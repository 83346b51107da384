/*
 * A tree of layout nodes in which each node is a LinkedHashMap of child nodes keyed by id, with
 * floating children held in a separate map and an insertion-order key list kept beside the map.
 * Nodes are linked into the tree through addLayout and addFloatingLayout, which also record the
 * parent. setHost binds a data object to the whole tree and looks up two formula evaluators per
 * node, which isDisabled and isHidden later read. clone(mask) builds a filtered copy of the tree
 * that keeps only nodes whose visibility bits meet the mask.
 */
package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class XoneDataLayout extends LinkedHashMap<String, XoneDataLayout>
{
    private static final long serialVersionUID = -6996643856731241674L;
    private XonePropData propData = null;
    /**
     * Floating children live outside the map itself, so size(), keySet() and findFieldLayout do
     * not see them; setHost and clone walk them separately.
     */
    private final LinkedHashMap<String, XoneDataLayout> mapFloatingDataLayouts = new LinkedHashMap<String, XoneDataLayout>();
    /**
     * Filled only by put, so children stored through set() are missing here and are skipped by
     * clone, which walks this list rather than the map.
     */
    private final ArrayList<String> lstOrderedKeys = new ArrayList<String>();
    /**
     * Read and filled by callers through getCachedChildLayout; emptied by clearCache.
     */
    private final HashMap<String, XoneDataLayout> mapCachedChildDataLayouts = new HashMap<String, XoneDataLayout>();
    private boolean bContainer = false;
    private boolean bHorizontalLayout = false;
    private boolean bFloating = false;
    private boolean bScrollable = false;
    private XoneDataLayout parentDataLayout = null;
    private IXoneObject dataObject = null;
    private boolean bGroup = false;
    /**
     * Both evaluators are reset by setHost and stay null when no formula is configured or the
     * lookup never succeeds.
     */
    public XoneEvalData evalDisableEdit = null;
    public XoneEvalData evalDisableVisible = null;
    public boolean bPaginated = false;


    public XoneDataLayout(XonePropData childProps, boolean bIsContainer, boolean bIsFloating, boolean bScrollable, boolean bGroup, boolean bPaginated)
    {
        this.setPropData(childProps);
        bContainer = bIsContainer;
        bHorizontalLayout = false;
        bFloating = bIsFloating;
        this.bScrollable = bScrollable;
        parentDataLayout = null;
        this.bGroup = bGroup;
        this.bPaginated = bPaginated;
    }

    /**
     * Wraps the raw PropData and builds a leaf node with every flag false.
     */
    public XoneDataLayout(PropData childProps)
    {
        this(new XonePropData(childProps));
    }


    public XoneDataLayout(XonePropData childProps)
    {
        this(childProps, false, false, false, false, false);
    }

    public XoneDataLayout(XonePropData childProps, boolean bIsContainer, boolean bIsFloating, boolean bScrollable)
    {
        this(childProps, bIsContainer, bIsFloating, bScrollable, false, false);
    }

    public void setPropData(XonePropData props)
    {
        this.propData = props;
    }


    public XoneDataLayout get(String key)
    {
        return super.get(key);
    }


    public void set(String key, XoneDataLayout layout)
    {
        super.put(key, layout);
    }

    private void setVisibility(int v)
    {
        if (propData != null)
        {
            propData.setVisibility(v);
        }
    }

    /**
     * propData must be non-null here, since it is written to without a check; clone calls this on
     * every copied node.
     */
    public void setHorizontalLayout(boolean b)
    {
        bHorizontalLayout = b;
        propData.setHorizontalLayout(b);
    }

    private void setContainer(boolean b)
    {
        bContainer = b;
    }

    private void setGroup(boolean b)
    {
        bGroup = b;
    }

    private void setParent(XoneDataLayout parent)
    {
        parentDataLayout = parent;
    }

    /**
     * Passing null clears both evaluators on this node and, through the recursion below, on every
     * descendant.
     */
    public void setHost(IXoneObject obj) throws InterruptedException
    {
        dataObject = obj;
        evalDisableEdit = null;
        evalDisableVisible = null;


        if (dataObject != null && propData != null)
        {
            XonePropData props = propData;

            if (props.getDisableEdit() != null)
            {
                // Up to three attempts: a null lookup result just moves to the next attempt, while
                // any exception other than an interrupt is printed and the thread waits for the
                // owner collection's view layout before retrying.
                for (int i = 0; i < 3; i++)
                {
                    try
                    {
                        // Evaluators are found by the trimmed source text of the disable-edit
                        // formula; one is invalidated and only re-evaluated if it then reports
                        // itself dirty.
                        evalDisableEdit = dataObject.getFormulas().get(propData.getDisableEdit().getSourceText().trim());
                        if (evalDisableEdit != null)
                        {
                            evalDisableEdit.Invalidate();
                            if (evalDisableEdit.getDirty())
                            {
                                evalDisableEdit.Evaluate();
                            }
                            break;
                        }
                    }
                    catch(InterruptedException e)
                    {
                        // Interrupts are rethrown at once so the retry loop does not swallow a
                        // cancellation.
                        throw e;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        XoneViewLayoutV2 viewLayout = dataObject.getOwnerCollection().getViewLayout();
                        if (viewLayout != null)
                            viewLayout.waitUntilReady();
                    }
                }
            }

            if (props.getDisableVisible() != null)
            {
                for (int i = 0; i < 3; i++)
                {
                    try
                    {
                        evalDisableVisible =  dataObject.getFormulas().get(propData.getDisableVisible().getSourceText().trim());

                        if (evalDisableVisible != null)
                        {
                            evalDisableVisible.Invalidate();
                            if (evalDisableVisible.getDirty())
                            {
                                evalDisableVisible.Evaluate();
                            }

                            break;
                        }
                    }
                    catch(InterruptedException e)
                    {
                        throw e;
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        XoneViewLayoutV2 viewLayout = dataObject.getOwnerCollection().getViewLayout();
                        if (viewLayout != null)
                            viewLayout.waitUntilReady();
                    }
                }
            }
        }

        // Children get the same host after this node's own formulas are resolved.
        for(String key : this.keySet())
        {
            this.get(key).setHost(dataObject);
        }

        for(XoneDataLayout dl : mapFloatingDataLayouts.values())
        {
            dl.setHost(dataObject);
        }
    }

    public int getVisibility()
    {
        if (propData != null)
        {
            return propData.getVisibility();
        }
        // With no property data the node reports visibility 0, which makes clone drop it for every
        // mask.
        return 0;
    }

    public XonePropData getPropData()
    {
        return this.propData;
    }


    public boolean isContainer()
    {
        return bContainer;
    }

    public boolean isGroup()
    {
        return bGroup;
    }

    public boolean isHorizontalLayout()
    {
        return bHorizontalLayout;
    }

    public XoneDataLayout getParent()
    {
        return parentDataLayout;
    }

    public LinkedHashMap<String, XoneDataLayout> getFloatingLayouts()
    {
        return mapFloatingDataLayouts;
    }

    public boolean isScrollable()
    {
        return bScrollable;
    }

    public boolean isPaginated()
    {
        return bPaginated;
    }

    public void setScrollable(boolean b)
    {
        bScrollable = b;
    }

    public void setPaginated(boolean b)
    {
        bPaginated = b;
    }

    public ArrayList<String> getOrderedKeys()
    {
        return lstOrderedKeys;
    }

    public IXoneObject getHost()
    {
        return dataObject;
    }

    @Override
    public XoneDataLayout put(String key, XoneDataLayout value)
    {
        // Every call appends, even when the key is already present, so the list can hold a key
        // more than once.
        lstOrderedKeys.add(key);
        return super.put(key, value);
    }

    /**
     * Every matching entry is taken out of lstOrderedKeys.
     */
    public void remove(String key)
    {
        if (this.containsKey(key))
            super.remove(key);
        // Loops because put may have appended the same key several times.
        while (lstOrderedKeys.remove(key))
        {
        }
    }


    /**
     * The first layout added under an id wins; later ones with the same id are ignored and get no
     * parent.
     */
    public void addLayout(String id, XoneDataLayout layout)
    {
        if (!this.containsKey(id))
        {
            this.put(id, layout);
            layout.setParent(this);
        }
    }

    public void addFloatingLayout(String id, XoneDataLayout layout)
    {
        if (!mapFloatingDataLayouts.containsKey(id))
        {
            mapFloatingDataLayouts.put(id, layout);
            layout.setParent(this);
        }
    }


    /**
     * Example: a child with visibility 5 (binary 101) and mask 4 gives 5 & 4 = 4, so it is copied;
     * with mask 2 the result is 0 and it is skipped.
     */
    public XoneDataLayout clone(int visibilityMask)
    {
        // The copy shares this node's XonePropData object and evaluators, so the setVisibility and
        // setHorizontalLayout calls below write into that shared object. Host, cache and parent
        // are not copied.
        XoneDataLayout layout = new XoneDataLayout(this.propData, bContainer, bFloating, bScrollable);
        layout.setContainer(this.isContainer());
        layout.setGroup(bGroup);
        layout.setPaginated(this.isPaginated());
        layout.setScrollable(this.isScrollable());
        layout.setVisibility(this.getVisibility());
        layout.evalDisableEdit = evalDisableEdit;
        layout.evalDisableVisible = evalDisableVisible;
        layout.setHorizontalLayout(this.isHorizontalLayout());

        XoneDataLayout lastChild = null;

        for(String id: lstOrderedKeys)
        {
            XoneDataLayout subLayout = get(id);
            if ( (subLayout.getVisibility() & visibilityMask) != 0)
            {
                lastChild = subLayout.clone(visibilityMask);
                // A container left with no visible children is dropped, but it still remains
                // lastChild for the branch below.
                if ( !(lastChild.isContainer() && lastChild.size() == 0) )
                {
                    // Added through put rather than addLayout, so copied children carry no parent
                    // link, unlike copied floating layouts.
                    layout.put(id, lastChild);
                }
            }
            else if (lastChild != null)
            {
                // A hidden child passes its horizontal flag on to the most recently cloned
                // sibling.
                lastChild.setHorizontalLayout(subLayout.isHorizontalLayout());
            }
        }

        for(String key : mapFloatingDataLayouts.keySet())
        {
            XoneDataLayout floatingLayout = mapFloatingDataLayouts.get(key);
            if (floatingLayout != null && (floatingLayout.getVisibility() & visibilityMask) != 0)
            {
                layout.addFloatingLayout(key, floatingLayout.clone(visibilityMask));
            }
        }
        return layout;
    }

    public boolean isDisabled() throws InterruptedException
    {
        if (evalDisableEdit == null)
            return false;

        // Blocks until the evaluator is no longer dirty before its boolean value is read.
        while(evalDisableEdit.getDirty())
            evalDisableEdit.waitUntilReady();

        return evalDisableEdit.getBoolValue();
    }

    public boolean isHidden() throws InterruptedException
    {
        if (evalDisableVisible == null)
            return false;

        while(evalDisableVisible.getDirty())
            evalDisableVisible.waitUntilReady();


        return evalDisableVisible.getBoolValue();

    }


    /**
     * Depth-first in insertion order: each child is checked, then its whole subtree, before the
     * next sibling. This node itself and floating layouts are never matched, and every child must
     * have non-null prop data and name.
     */
    public XoneDataLayout findFieldLayout(String propName)
    {
        Set<String> ak = this.keySet();
        for(String key: ak)
        {
            XoneDataLayout dl = get(key);
            if (dl.getPropData().getPropName().equals(propName))
            {
                return dl;
            }
            dl = dl.findFieldLayout(propName);
            if (dl != null)
                return dl;
        }

        return null;

    }

    public HashMap<String, XoneDataLayout> getCachedChildLayout()
    {
        return mapCachedChildDataLayouts;
    }

    /**
     * Recurses only into container children, so caches held by non-container nodes are left as
     * they are.
     */
    public void clearCache()
    {
        mapCachedChildDataLayouts.clear();
        Set<String> ak = this.keySet();
        for(String key: ak)
        {
            XoneDataLayout dl = get(key);
            if (dl.isContainer())
            {
                dl.clearCache();
            }
        }
    }

}
