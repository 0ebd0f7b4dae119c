/*
 * Adapts a tree of treatment-plan nodes to a tree-table and keeps its own listener list, which the
 * fire methods here notify directly. Paths come from a depth-first search from the root that
 * compares nodes with equals. createEvent, getParent and fireTreeStructureChanged all build on
 * that search. sortData reorders the treatments of Plan and PlanSummary children of the model. For
 * a PlanSummary it keeps an unsorted copy per plan, so later sorts start from the order it first
 * saw.
 */
package sytavio.txplan.datamodel;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

import sytavio.txplan.DynamicTreeTableModel;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.txplan.TreeTableModel;

import ralradex.tools.StrTools;

public abstract class BaseTreeModel extends DynamicTreeTableModel
{
	/**
	 * The four column arrays are aligned by index: 0 is the tree column with no getter, 1
	 * prognosis, 2 cost estimate, 3 phase, 4 completion date and 5 completed flag. sortData's
	 * comparator relies on these positions.
	 */
	private static final String[]	columnNamesD =
		{
			"Name",
			"Prognosis", 
			"Cost Estimate", 
			"Phase",
			"Completion Date",
			"Completed"
		};
	private static final String[]	setterMethodNamesD =
		{
			"setName",
			"setPrognosis", 
			"setCostEstimate", 
			"setPhase",
			"setCompletion",
			"setCompleted"
		};
	private static final String[]	getterMethodNamesD =
		{
			null,
			"getPrognosis", 
			"getCostEstimate", 
			"getPhase",
			"getCompletion",
			"getCompleted"
		};
	private final static Class[] 	classesD = new Class[]
	                   	{
							TreeTableModel.class,
							JComboBox.class,
							String.class,
							JComboBox.class,
							Date.class,
							Boolean.class
	                   	};
	private String					m_Name;
	/**
	 * sortData does nothing until setCanSort(true) is called.
	 */
	private boolean 				m_CanSort = false;
	/**
	 * Maps each plan to the order its treatment list had when a PlanSummary sort first saw it;
	 * lookups use Plan's equals and hashCode.
	 */
	private Hashtable<Plan, LinkedList<Treatment>> m_SortCache = new Hashtable<Plan, LinkedList<Treatment>>();
	/**
	 * Listeners are also registered with the superclass, but the fire methods here notify only
	 * this list.
	 */
	private LinkedList<TreeModelListener>		m_Listeners = new LinkedList<TreeModelListener>();
	
	public BaseTreeModel(String name, Object root)
	{
		super(root, columnNamesD, getterMethodNamesD, setterMethodNamesD, classesD);
		m_Name = name;
	}

	/**
	 * Makes the model its own root, so getChild(this, i) in sortData walks the top-level entries.
	 */
	public BaseTreeModel(String name, String[] columnNames)
	{
		super(columnNames, getterMethodNamesD, setterMethodNamesD, classesD);
		setRoot(this);
		m_Name = name;
	}

	public BaseTreeModel(	String name, 
							String[] columnNames,
							String[] getterMethodNames,
							String[] setterMethodNames,
							Class[]	classes)
	{
		super(columnNames, getterMethodNames, setterMethodNames, classes);
		setRoot(this);
		m_Name = name;
	}

	public void setCanSort(boolean canSort)
	{
		m_CanSort = canSort;
	}
	public boolean canSort()
	{
		return m_CanSort;
	}
	/**
	 * After the cache is dropped, the next PlanSummary sort records the plan's current order as
	 * its new baseline.
	 */
	public void clearSortCache()
	{
		m_SortCache = new Hashtable<Plan, LinkedList<Treatment>>();
	}
	public LinkedList<Treatment> getSortCache(Plan plan)
	{
		return m_SortCache.get(plan);
	}
	public String getName()
	{
		return m_Name;
	}
	/**
	 * which is a column index and direction picks the order, with only 1 meaning ascending. A sort
	 * runs only when which >= 0 and direction > 0. Otherwise the treatments keep their copied
	 * order, which for a PlanSummary is the cached original order.
	 */
	public void  sortData(final int which, final int direction)
	{
		if (!m_CanSort)
			return;
		final boolean asc = direction == 1;
		
		for (int i=0,m=getChildCount(this);i<m;i++)
		{
			Object child = getChild(this, i);//	sort whole tree
			if (!(child instanceof Node))
				continue;
			Node node = (Node)child;
			// Only Plan and PlanSummary children are sorted; a PlanSummary contributes its wrapped
			// plan.
			if (!(	child instanceof Plan || 
					child instanceof PlanSummary ))
				continue;
			Plan plan;
			if (child instanceof Plan)
				plan = (Plan)child;
			else
				plan = ((PlanSummary)child).m_Plan;
			// Declared inside the loop so that it captures which and asc; each branch compares two
			// Treatment objects according to the column type in cTypes[which].
			class TComparator implements Comparator 
			{ 
				public int compare(Object o1, Object o2) 
				{ 
					Treatment t1 = (Treatment)o1;
					Treatment t2 = (Treatment)o2;
					Class type = cTypes[which];
					
					if (type == TreeTableModel.class)
					{
						Collator cAsc = Collator.getInstance();
						if (asc)
						{
							return cAsc.compare(t1.m_Name, t2.m_Name);
						}
						return cAsc.compare(t2.m_Name, t1.m_Name);
					}
					
					// Only columns 1 and 3 are handled here; any other JComboBox column falls
					// through to the ID comparison at the end.
					if (type == JComboBox.class)
					{
						if (which == 1) //prognosis
						{
							if (asc)
							{
								return Node.prognosisToInt(t1.getPrognosis()) - Node.prognosisToInt(t2.getPrognosis()); 
							}
							return Node.prognosisToInt(t2.getPrognosis()) - Node.prognosisToInt(t1.getPrognosis());
						}
						if (which == 3) //phase
						{
							if (asc)
							{
								return Node.phaseToInt(t1.getPhase()) - Node.phaseToInt(t2.getPhase()); 
							}
							return Node.phaseToInt(t2.getPhase()) - Node.phaseToInt(t1.getPhase());
						}					
					}

					// Compares only the minimum estimate field, so ascending puts 200 before 350.
					if (type == String.class) //cost
					{
						if (asc)
						{
							return t1.m_CostEstimateMin - t2.m_CostEstimateMin;
						}
						return t2.m_CostEstimateMin - t1.m_CostEstimateMin;
					}
					
					// When exactly one completion date is missing, the missing one sorts first in
					// both directions, because these returns ignore asc.
					if (type == Date.class)
					{
						if (t1.getCompletion() != null && t2.getCompletion() != null)
						{
							if (asc)
							{
								return t1.getCompletion().compareTo(t2.getCompletion());
							}
							return t2.getCompletion().compareTo(t1.getCompletion());
						}
						if (t1.getCompletion() == null && t2.getCompletion() == null)
							return 0;
						if (t1.getCompletion() == null)
							return -1;
						return 1;
					}
					
					// Orders completed flags with false before true when ascending.
					if (type == Boolean.class)
					{
						if (asc)
							return t1.getCompleted().compareTo(t2.getCompleted());
						return t2.getCompleted().compareTo(t1.getCompleted());
					}
					
					if (asc)
					{
						return t1.getID() - t2.getID();
					}
					return t2.getID() - t1.getID();

				} 
			}
			
			// A Plan is sorted per option. Each option's treatments are copied into a fresh list,
			// optionally sorted and written back. Then that option's subtree is refreshed and its
			// first child row is expanded.
			if (!(child instanceof PlanSummary))
			{
				System.out.println("BaseTreeModel:sortData:NOT instanceof PlanSummary");
				for ( int j=0;j<plan.m_Options.size();j++)
				{
					Option option 		= plan.m_Options.get(j);
					LinkedList treatments 	= new LinkedList();
					for (int k=0;k<option.m_Treatments.size();k++)
					{
						treatments.add(option.m_Treatments.get(k));
					}
					if (which >= 0) //if not natural sorting
					{
						if (direction > 0)
							Collections.sort(treatments, new TComparator()); 
					}
					option.m_Treatments = treatments;
					fireTreeStructureChanged(getChild(child, j)); 
					// Expands the row of the first child of option j, when the option has one.
					if (getChildCount(getChild(child, j)) > 0)
						getTreeTable().getTree().expandRow(	getTreeTable().getTree().
														getRowForPath(new TreePath(getPathTo(getChild(getChild(child, j), 0)))));
				}
				TreatmentPlanPanel.expandTree(getTreeTable().getTree());
				((AbstractTableModel)(getTreeTable().getModel())).fireTableDataChanged();
			}
			else //sort plan summary
			{
				// Example: a plan listing C, A, B is cached as C, A, B on the first sort. Sorting
				// by name gives A, B, C. A later call with which = -1 starts from a copy of the
				// cache and restores C, A, B.
				LinkedList treatments = m_SortCache.get(plan);
				if (treatments == null)
				{
					System.out.println("BaseTreeModel:sortData:creating backup");
					treatments 	= new LinkedList();
					treatments.addAll(plan.m_Treatments);
					m_SortCache.put(plan, treatments);
					treatments 	= plan.m_Treatments; //on first sorting, nothing needs to be copied back
				}
				else
				{
					System.out.println("BaseTreeModel:sortData:reading backup");
					// Later calls sort a copy, so the cached baseline is never reordered.
					LinkedList temp	= new LinkedList();
					temp.addAll(treatments);
					treatments = temp;
				}

				if (which >= 0) //if not natural sorting
				{
					if (direction > 0)
					{
						System.out.println("BaseTreeModel:sortData:sorting:"+direction);
						Collections.sort(treatments, new TComparator()); 
					}
				}
				plan.m_Treatments = treatments;
				// Signals a structure change for the root's child at index 1, then re-expands the
				// tree and refreshes the table.
				fireTreeStructureChanged(getChild(this, 1));
				TreatmentPlanPanel.expandTree(getTreeTable().getTree());
				((AbstractTableModel)(getTreeTable().getModel())).fireTableDataChanged();
			}
		}
	}
	@Override
	public boolean isCellEditable(Object node, int column)
	{
		// The tree column is always editable; other columns are editable when a setter name is
		// configured for them.
		if (column == 0)
		{
			return true;
		}
		if (	setterMethodNames != null && 
				setterMethodNames[column] != null	 
			)
			return true;
		return false;
	}
	public void addTreeModelListener(TreeModelListener listener) 
	{
		super.addTreeModelListener(listener);
		m_Listeners.add(listener);
	}
	public void removeTreeModelListener(TreeModelListener listener) 
	{
		super.removeTreeModelListener(listener);
		m_Listeners.remove(listener);
    }
	/**
	 * One try surrounds the whole loop, so an exception from one listener stops notification of
	 * the listeners after it.
	 */
	public void fireTreeNodesChanged(TreeModelEvent e) 
	{ 	
		try
		{
			Iterator it = m_Listeners.iterator();
			while (it.hasNext()) 
			{
				TreeModelListener listener = (TreeModelListener) it.next();
				listener.treeNodesChanged(e);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace(System.out);
		}
	}
    public Object[] getPathTo(Object toThis) 
    { 
    	// Returns the ancestors of toThis from the root down, excluding toThis itself, or null if
    	// it is not found.
    	return getPathTo(new Object[0], getRoot(), toThis);
    }
    public Object getParent(Object node) 
    { 
    	// Because the path excludes the node, its last element is the parent: for root R, child A
    	// and grandchild B, the path to B is [R, A] and the result is A.
    	Object[] path = getPathTo(new Object[0], getRoot(), node);
    	return path[path.length - 1];
    }
    /**
     * Returns a new array one longer than basePath with node appended, leaving basePath unchanged.
     */
    public static Object[] newPath(Object[] basePath, Object node)
    {
    	Object[] path = new Object[basePath.length + 1];
    	System.arraycopy(basePath, 0, path, 0, basePath.length);
    	path[basePath.length] = node;
    	return path;
    }
    /**
     * Depth-first search with equals, so the first equal node in child order wins. Each level
     * extends a fresh copy of the path, so sibling branches never see each other's entries.
     */
    public Object[] getPathTo(Object[] basePath, Object node, Object toThis) 
    {
    	if (node == null)
    	{
    		System.out.print("BaseTreeModel:"+m_Name+":getPathTo:parent is null:");
    		for (int i=0;i<basePath.length;i++)
    		{
        		System.out.print(basePath[i].toString()+"->");
    		}
    		System.out.println(".");
    		// Throws and catches an exception only to print the current stack trace.
    		try
    		{
    			throw new Exception();
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace(System.out);
    		}
    	}
    	if (toThis == null)
    	{
    		System.out.println("BaseTreeModel:"+m_Name+":getPathTo:node is null");
    	}
    	
    	if (node == null || toThis == null)
    		return null;
    	if (node.equals(toThis)) 
		{
			return basePath;
		}
		Object[] newPath = newPath(basePath, node);

		for (int i=0,m=getChildCount(node);i<m;i++) 
		{
			if (getChild(node, i) == null)
			{
				System.out.println("childcount for:"+node+":"+m+":null for:"+i);
				continue;
			}
			Object[] array = getPathTo(newPath, getChild(node, i), toThis);
			if (array != null) return array;
		}
		return null;
    }
    public TreeModelEvent createEvent(Object node)
    {
    	return createEvent(new Object[]{node});
    }
    /**
     * All nodes are treated as children of nodes[0]'s parent, and their indexes are expected in
     * strictly ascending order. An out-of-order pair is logged with a stack trace, but the event
     * is still built.
     */
    public TreeModelEvent createEvent(Object nodes[])
    {
		Object[] path = getPathTo(nodes[0]);
		int[] indexes = new int[nodes.length];
		if (path == null)
		{
			System.out.println("BaseTreeModel:"+m_Name+":createEvent:path is null");
			return null;
		}
		for (int j=0;j<nodes.length;j++)
		{
			indexes[j] 	= getIndexOfChild(	path[path.length - 1],//parent node
											nodes[j]);
			if (j > 0)
			{
				if (indexes[j] <= indexes[j-1])
				{
					System.out.println("BaseTreeModel:"+m_Name+":createEvent:bad order of nodes:"+indexes[j]+":"+indexes[j-1]+":"+j);
					try
					{
						throw new Exception();
					}
					catch (Exception e)
					{
						e.printStackTrace(System.out);
					}
				}
			}
		}
		return new TreeModelEvent(	this, 
				path, 
									indexes, 
									nodes);
    }
	/**
	 * Each listener call has its own try, so one failing listener does not stop the rest;
	 * fireTreeNodesRemoved works the same way.
	 */
	public void fireTreeNodesInserted(TreeModelEvent e) 
	{ 	
		Iterator it = m_Listeners.iterator();
		while (it.hasNext()) 
		{
			TreeModelListener listener = (TreeModelListener) it.next();
			try
			{
				listener.treeNodesInserted(e);
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
	}
	protected void fireTreeNodesRemoved(TreeModelEvent e) 
	{ 	
		Iterator it = m_Listeners.iterator();
		while (it.hasNext()) 
		{
			TreeModelListener listener = (TreeModelListener) it.next();
			try
			{
				listener.treeNodesRemoved(e);
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
	}
    public void fireTreeStructureChanged(Object node) 
    {
		// The event path is the path to node with node appended, so it ends at the changed node
		// itself.
		TreeModelEvent e = new TreeModelEvent(	this,
												newPath(getPathTo(node), node));
		Iterator it = m_Listeners.iterator();
		while (it.hasNext()) 
		{
			TreeModelListener listener = (TreeModelListener) it.next();
			try
			{
				listener.treeStructureChanged(e);
			}
			catch (Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}
    }
	//@param parent a node in treemodel
	//@param child a node object which can but doesn't need to be contained in this treemodel
	//@return index of child within parent. returns -1 if the position cannot be determined
	@Override
	public int getIndexOfChild(Object parent, Object child) 
	{
		// Children are matched with equals and null children are skipped; -1 means nothing
		// matched.
		int i,m;
		for (i=0,m=(getChildCount(parent));i<m;i++) 
		{
			Object ochild = getChild(parent, i);
			if (ochild == null)
			{
				System.out.println("BaseTreeModel:"+m_Name+":getIndexOfChild:getChild returned null:"+parent+":"+i+"/"+m);
				continue;
			}
			if (ochild.equals(child))
			{
				return i;
			}
		}
		
		System.out.println("BaseTreeModel:"+m_Name+":getIndexOfChild:could not find index for child:"+StrTools.stripTags(child.toString())+":"+i+"/"+m);
		return -1;
	}
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		// Only a Group accepts an edit, and only from a String, which becomes its name; other
		// nodes ignore the new value.
		Object object = path.getLastPathComponent();
		if (	object instanceof Group && 
				newValue instanceof String )
		{
			((Group)object).setName((String)newValue);
		}
	}
}
