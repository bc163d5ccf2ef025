package com.dormetor.kit.model;

import com.dormetor.kit.model.event.CGroupListener;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CJoinFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A node in a tree of groups. A group may be bound to a class and filters whose matching objects
 * are loaded lazily into content. Every change notification bubbles up to all ancestors.
 */
public class CGroup
{
	/** Name of this group */
	private String name;
	/** Subgroups  */
	protected List<CGroup> groups;
	/** Parent of this group */
	private CGroup parent;
	/** Optional icon */
	private String icon;
	/** Gap to insert between this group and the preceeding one */
	private int gap = 0;
	/** Is this group quickly editable from a list of objects in the class of this group */
	private boolean editable;
	/** Is this group selectable (or is there just a title) */
	private boolean selectable;
	/** Is this group expanded */
	private boolean expanded = true;
	/** Does this group contain subgroups and is capable of showing them */
	private boolean expandable = false;
	/** Is it visible in the tree */
	private boolean visible = true;

	/** Contents */
	private CClass cclass;
	private CFilter filter;
	private CFilter secondFilter;
	protected CObjectSet content;

	private List<CGroupListener> listeners;


	/**
	 * Constructor
	 * @param cclass
	 * @param editable
	 */
	public CGroup(CClass cclass, boolean editable)
	{
		// The chained constructor sets editable to true, and this call then overrides it.
		this(cclass, cclass.getName());
		setEditable(editable);
	}

	/**
	 * Constructor
	 * @param cclass
	 */
	public CGroup(CClass cclass)
	{
		this(cclass, cclass.getName());
	}

	/**
	 * Constructor
	 * @param name
	 */
	public CGroup(String name)
	{
		this(null, name);
	}


	/**
	 * Get the name of this group
	 * @return
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * getValue
	 * @param col
	 * @return
	 */
	public String getValue(int col)
	{
		return null;
	}

	/**
	 * Constructor
	 * @param cclass
	 * @param name
	 */
	public CGroup(CClass cclass, String name)
	{
		this(cclass,name,true);
	}

	/**
	 * Constructor
	 * @param cclass
	 * @param name
	 * @param editable
	 */
	public CGroup(CClass cclass, String name, boolean editable)
	{
		this.cclass = cclass;
		this.name = name;
		if (cclass!=null)
		{
			setIcon(cclass.getIcon());
		}

		this.editable = editable;
		selectable = true;
	}

	/**
	 * Rename this group
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;

		// Keeps the filter's name in step with the group's name.
		if (filter!=null)
			filter.setName(name);

		fireGroupChanged();
	}

	/**
	 * Get a subgroup with the given name
	 * @param name
	 * @return
	 */
	public CGroup getGroup(String name)
	{
		return getGroup(name, false);
	}

	/**
	 * Get a subgroup with the given name
	 * @param name
	 * @return
	 */
	public CGroup getGroup(String name, boolean recurse)
	{
		if (groups == null)
			return null;

		// Scans from last to first, so among duplicate names the last-added one wins. With
		// recurse, a later sibling's whole subtree is searched before earlier siblings are
		// checked.
		for (int i=groups.size()-1; i>=0; i--)
		{
			if (groups.get(i).getName().equals(name))
			{
				return groups.get(i);
			}
			else
			if (recurse)
			{
				CGroup group = groups.get(i).getGroup(name, true);
				if (group != null)
					return group;
			}
		}

		return null;
	}

	/**
	 * Get the depth of this group in the tree (root has depth 0)
	 * @return
	 */
	public int getDepth()
	{
		// Walks up the parent chain, so a group two levels below the root has depth 2.
		return parent==null ? 0 : 1 + parent.getDepth();
	}

	/**
	 * setGap
	 * @param gap
	 */
	public void setGap(int gap)
	{
		this.gap = gap;
	}

	/**
	 * getGap
	 * @return
	 */
	public int getGap()
	{
		return gap;
	}

	/**
	 * setCClass
	 * @param cclass
	 */
	public void setCClass(CClass cclass)
	{
		this.cclass = cclass;
	}

	/**
	 * getCClass
	 * @return
	 */
	public CClass getCClass()
	{
		return cclass;
	}

	/**
	 * Get the number of visible groups in this folder
	 * @return
	 */
	public int getGroupCount()
	{
		if (groups == null)
			return 0;

		// Counts only visible subgroups, unlike getLastGroup, indexOf and getSize.
		return getGroups().size();
	}

	/**
	 * setIcon
	 * @param icon
	 */
	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	/**
	 * Get the icon
	 * @return
	 */
	public String getIcon()
	{
		return icon;
	}

	/**
	 * Add a sub-group
	 * @param group
	 */
	public void addGroup(CGroup group, int i)
	{
		if (groups == null)
			groups = new ArrayList<CGroup>();

		// i indexes the full list, hidden groups included, and must lie in 0..size.
		groups.add(i,group);
		// Linking the child makes its later changes bubble up through this group.
		group.setParent(this);

		fireGroupChanged();
	}

	/**
	 * Add a sub-group
	 * @param group
	 */
	public void addGroup(CGroup group)
	{
		// Appends at the end; an absent list counts as size 0.
		addGroup(group, groups==null ? 0 : groups.size());
	}

	/**
	 * Remove a sub group
	 * @param group
	 */
	public void removeGroup(CGroup group)
	{
		group.setParent(null);
		groups.remove(group);
		// An emptied list is reset to null, so "no subgroups" is always represented by null.
		if (groups.size() == 0)
			groups = null;

		fireGroupChanged();
	}

	/**
	 * removeAll
	 */
	public void removeAll()
	{
		if (groups != null)
		{
			for (CGroup g : groups)
				g.setParent(null);
			groups = null;

			fireGroupChanged();
		}
	}

	/**
	 * Set a parent to this group
	 * @param parent
	 */
	void setParent(CGroup parent)
	{
		this.parent = parent;
	}

	/**
	 * Get the parent
	 * @return
	 */
	public CGroup getParent()
	{
		return parent;
	}

	/**
	 * Get all the visible groups in this group as a single flat list in the order they appear in the groups tree,
	 * by traversing all tree hierarchy.
	 * @return
	 */
	public List<CGroup> getGroupsFlat(boolean withRoot)
	{
		// Depth-first, pre-order. For example, a visible expanded root with visible children A
		// (collapsed, with children) and B gives [root, A, B].
		List<CGroup> list = new ArrayList<CGroup>();
		if (withRoot)
			if (isVisible())
				list.add(this);

		// A collapsed group contributes only itself, never its subtree.
		if (isExpanded())
		if (groups!=null)
		{
			List<CGroup> rgroups = getGroups(); // visible subgroups only
			for (int i=0; i<rgroups.size(); i++)
			{
				CGroup p = rgroups.get(i);
				if (p.isVisible())
				{
					List<CGroup> l = p.getGroupsFlat(true);
					list.addAll(l);
				}
			}

			return list;
		}

		return list;
	}

	/**
	 * Get a given group (among visible groups of course)
	 * @param index
	 * @return
	 */
	public CGroup getGroup(int index)
	{
		// Throws with a message when there are no subgroups; index counts visible subgroups only.
		if (groups == null)
	        throw new NullPointerException("no subgroups in this group");

		return getGroups().get(index);
	}

	/**
	 * Set the filter
	 * @param filter
	 */
	public void setFilter(CFilter filter)
	{
		this.filter = filter;
		// Drops loaded content so the next getContent queries again with the new filter.
		if (content!=null)
		{
			content.dispose();
			content = null;
		}
	}

	/**
	 * Get the filter
	 * @return
	 */
	public CFilter getFilter()
	{
		return filter;
	}

	/**
	 * getFilterForXml
	 * @return
	 */
	public CFilter getFilterForXml()
	{
		if (secondFilter==null)
			return filter;
		else
		{
			// When there is a second filter, the XML form is an AND of both filters. The primary
			// filter is renamed to the group name first.
			CFilter f = new CFilter(CFilter.CFilterType.AND_FILTER);
			if (filter!=null)
			{
				filter.setName(name);
				f.add(filter);
			}
			f.add(secondFilter);
			return f;
		}
	}

	/**
	 * getSecondFilter
	 */
	public CFilter getSecondFilter()
	{
		return secondFilter;
	}

	/**
	 * setSecondFilter
	 */
	public void setSecondFilter(CFilter secondFilter)
	{
		this.secondFilter = secondFilter;
		if (content!=null)
		{
			content.dispose();
			content = null;
		}
	}

	/**
	 * Is this group's contents loaded and available
	 * @return
	 */
	public boolean isContentLoaded()
	{
		if (content != null)
	        return true;

	    return false;
	}

	/**
	 * Set the contents of this group
	 * @param content
	 */
	public void setContent(CObjectSet content)
	{
		this.content = content;
	}

	/**
	 * Get all the objects (only objects are in objsel, not subgroups)
	 * @return
	 */
	public CObjectSet getContent()
	{
		// Content is cached after the first query.
		if (content != null)
			return content;

		// A group without a class has no content and returns null on every call.
		if (cclass == null)
			return null;

		if (content==null)
		{
			CFilter req1 = null;

			// A lone primary filter that applies only to this class is used as is. With no
			// filters, everything in the class is queried. Any other combination is joined through
			// the "ref" field.
			if (secondFilter==null && filter!=null && filter.isOnlyOn(cclass))
				req1 = filter; // no need to wrap the filter in a join
			else
	        if (filter==null && secondFilter==null)
                req1 = null;
	        else
			    req1 = new CJoinFilter(cclass, "ref", filter, secondFilter);

			content = CSession.getInstance().query(cclass, req1);

			// The query filter is recorded on the set only when a primary filter exists.
			if (filter!=null)
				content.setFilterInternal(req1);
		}

		return content;
	}

	/**
	 * Is this group editable and able to create new objects of the class of this group
	 * @param editable
	 */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	/**
	 * Is this group editable
	 * @return
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Selectable
	 * @param selectable
	 */
	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}

	/**
	 * Is this group selectable or just a header
	 * @return
	 */
	public boolean isSelectable()
	{
		return selectable;
	}

	/**
	 * toString
	 */
	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * fireGroupChanged
	 */
	protected void fireGroupChanged()
	{
		// Listeners are called from last-added to first. Each ancestor then notifies its own
		// listeners, passing itself as the group.
		if (listeners!=null)
			for (int i=listeners.size()-1; i>=0; i--)
				listeners.get(i).groupChanged(this);

		if (parent!=null)
		{
			if (parent==this)
				System.out.println("recurse !");

			parent.fireGroupChanged();
		}
	}

	/**
	 * addGroupListener
	 */
	public void addGroupListener(CGroupListener l)
	{
		if (listeners==null)
			listeners = new ArrayList<CGroupListener>();

		listeners.add(l);
	}

	/**
	 * removeGroupListener
	 * @param l
	 */
	public void removeGroupListener(CGroupListener l)
	{
		if (listeners!=null)
		{
			listeners.remove(l);

			// An empty listener list is reset to null, matching the null check in
			// fireGroupChanged.
			if (listeners.size()==0)
				listeners = null;
		}
	}

	/**
	 * setExpanded
	 * @param expanded
	 */
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
		fireGroupChanged();
	}

	/**
	 * Is this group expanded
	 * @return
	 */
	public boolean isExpanded()
	{
		return expanded;
	}

	/**
	 * Set whether this group can be expanded
	 * @param expandable
	 */
	public void setExpandable(boolean expandable)
	{
		this.expandable = expandable;
	}

	/**
	 * Is this group can be expanded
	 * @return
	 */
	public boolean isExpandable()
	{
		return expandable;
	}

	/**
	 * Get the visible subgroups
	 * @return
	 */
	public List<CGroup> getGroups()
	{
		// Returns a fresh list, or null when there are no subgroups; changing the list does not
		// change the group.
		if (groups == null)
			return null;

		List<CGroup> list = new ArrayList<CGroup>();
		for (CGroup g : groups)
		{
			if (g.isVisible())
				list.add(g);
		}

		return list;
	}

	/**
	 * getLastGroup
	 * @return
	 */
	public CGroup getLastGroup()
	{
		if (groups==null)
			return null;
		// The last subgroup, visible or not.
		return groups.get(groups.size()-1);
	}

	/**
	 * indexOf
	 * @param g
	 * @return
	 */
	public int indexOf(CGroup g)
	{
		// Position in the full list. For [A(hidden), B], indexOf(B) is 1 while indexOfVisible(B)
		// is 0.
		return groups.indexOf(g);
	}

	/**
	 * Index of a group among the visible subgroups
	 * @param g
	 * @return
	 */
	public int indexOfVisible(CGroup g)
	{
		return getGroups().indexOf(g);
	}

	/**
	 * Get the total number of groups in the expanded tree of this group, including itself.
	 * @return
	 */
	public int getSize()
	{
		// Counts this group plus the subtrees of expanded groups, hidden ones included. A
		// collapsed group counts as 1.
		int size = 1;
		if (groups != null && isExpanded())
		{
			for (CGroup g : groups)
			{
				size += g.getSize();
			}

			return size;
		}

		return size;
	}

	/**
	 * Is a given group in this group's tree
	 * @param group
	 * @return
	 */
	public boolean contains(CGroup group)
	{
		if (groups == null)
			return false;

		// Direct children are checked first, then each subtree; a group is not counted as
		// containing itself.
		if (groups.contains(group))
			return true;

		Iterator<CGroup> iterator = groups.iterator();
		while (iterator.hasNext())
		{
			CGroup g = iterator.next();
			if (g.contains(group))
				return true;
		}

		return false;
	}

	/**
	 * removeGroup
	 * @param gname
	 */
	public void removeGroup(String gname)
	{
		// Searches the whole subtree and removes the match from whichever group actually holds it.
		CGroup g = getGroup(gname, true);
		if (g!=null)
			g.getParent().removeGroup(g);
	}

	/**
	 * Set a group visible/invisible. Invisible groups are not shown.
	 * @param visible
	 */
	public void setVisible(boolean visible)
	{
		this.visible = visible;
		fireGroupChanged();
	}

	/**
	 * isVisible
	 * @return
	 */
	public boolean isVisible()
	{
		return visible;
	}
}
