/*
 * Adapts a tree of TreeNode objects to a tree table. Questions about tree structure go straight to
 * the nodes. Each cell value is read by finding a public no-argument method named in methodNames
 * for that column and invoking it on the node. An edit finds a one-argument method named in
 * setterMethodNames, converts the value to that method's parameter type through a String
 * constructor when needed, and invokes it. It then fires a change event for the node, using the
 * path from the root down to the node's parent.
 */
package sytavio.txplan;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.tree.TreeNode;

/**
 * Tree table model whose column values are read and written by reflection,
 * using the given getter and setter method names of the tree nodes.
 */
public class DynamicTreeTableModel extends AbstractTreeTableModel
	{
    /**
     * The column count comes from this array's length; the getter, setter and type arrays are
     * indexed by the same column number.
     */
    private String[] columnNames;
    private String[] methodNames;
	protected String[] setterMethodNames;
	protected Class[] cTypes;
	
	private JTreeTable m_TreeTable;
	
	public DynamicTreeTableModel()
		{
		}
	
	/**
	 * The arrays are kept by reference, so setColumnName writes into the caller's columnNames
	 * array.
	 */
	public DynamicTreeTableModel(Object root, String[] columnNames, String[] methodNames, String[] setterMethodNames, Class[] cTypes)
		{		
		super(root);		
		this.columnNames = columnNames;
		this.methodNames = methodNames;
		this.setterMethodNames = setterMethodNames;
		this.cTypes = cTypes;		
		}
	
	public DynamicTreeTableModel(String[] columnNames, String[] methodNames, String[] setterMethodNames, Class[] cTypes)
		{
		this.columnNames = columnNames;
		this.methodNames = methodNames;
		this.setterMethodNames = setterMethodNames;
		this.cTypes = cTypes;		
		}
	
	public void setTreeTable(JTreeTable treeTable)
		{
		m_TreeTable = treeTable;
		}
		
	public JTreeTable getTreeTable()
		{
		return m_TreeTable;
		}

    public int getChildCount(Object node) {
	return ((TreeNode)node).getChildCount();
    }

    public Object getChild(Object node, int i) {
	return ((TreeNode)node).getChildAt(i);
    }

    public boolean isLeaf(Object node) {
	return ((TreeNode)node).isLeaf();
    }

    public int getColumnCount() 
		{
		return columnNames.length;
		}	
	
    public String getColumnName(int column) 
		{
		// The bounds check uses cTypes, not columnNames, so a null cTypes makes every column name
		// null.
		if(cTypes==null || column<0 || column>=cTypes.length)
			return null;
		return columnNames[column];
		}	
	
	public void setColumnName(int column, String value)
		{
		if (column < 0 || column >= columnNames.length)
			return;
		columnNames[column] = value;
		}
	
	
	public Class getColumnClass(int column) 
		{
		if(cTypes==null || column<0 || column>=cTypes.length)
			return null;
		return cTypes[column];
		}
	
    public Object getValueAt(Object node, int column) 
		{
		try
			{
			// Null parameter types match only a public no-argument method. Any failure yields
			// null, including a missing method or an exception thrown by the getter.
			Method m = node.getClass().getMethod(methodNames[column], (Class[])null);
			if(m==null) return null;
			return m.invoke(node, (Object[])null);
			}
		catch(Throwable ex)
			{
			return null;
			}
		}
	
    public boolean isCellEditable(Object node, int column) 
		{
		// The column must lie within setterMethodNames; a null entry marks a read-only column.
		return (setterMethodNames!=null) && (setterMethodNames[column]!=null);
		}
	
	public void setValueAt(Object aValue, Object node, int column) 
		{
		boolean changed = false;

		try
			{
			Method[] am = node.getClass().getMethods();
			// The scan runs from last to first and stops at the first one-argument method with the
			// setter name. Among overloads, the one found last in getMethods order is used.
			for(int i=am.length-1; i>=0; i--)
				{
				if(am[i].getName().equals(setterMethodNames[column]) && am[i].getParameterTypes()!=null && am[i].getParameterTypes().length==1)	
					{					
					// a primitive parameter type is taken as its wrapper class
					Class c = MethodType.methodType(am[i].getParameterTypes()[0]).wrap().returnType();
					// Example: the setter takes an int, so c is Integer; the String "42" is not an
					// Integer, so Integer's String constructor builds 42. An empty String becomes
					// null instead.
					if(!c.isInstance(aValue) && aValue!=null) // if value and class type do not match, create new object of class c, initialized with old value
						{	
						if((aValue instanceof String) && (((String)aValue).length()==0))
							aValue = null;   // String values without length should be set to null
						else
							{
							// If the type has no public String constructor, getConstructor throws,
							// and the exception is printed below without setting the value.
							Constructor con = c.getConstructor(String.class);	
							if(con!=null)
								aValue = con.newInstance(aValue);
							else
								aValue = null;	
							}
						}
					am[i].invoke(node, aValue);
					changed = true;
					break;
					}
				}
			}
		catch(Throwable ex)
			{
			System.out.println("exception: "+ex);
			ex.printStackTrace();
			}

		// The event is fired only after a successful invoke; it carries the parent's path and the
		// node's index under that parent.
		if(changed)
			{
			TreeNode parentNode = ((TreeNode)node).getParent();
			fireTreeNodesChanged(this, getPathToRoot(parentNode), new int[]{getIndexOfChild(parentNode, node)}, new Object[]{node});
			}
	
    }  


    public TreeNode[] getPathToRoot(TreeNode n) 
		{
		return getPathToRoot(n, 0);
		}

    /**
     * i counts the depth on the way up, the array is allocated once at the root, and each node
     * fills slot length-i on the way back. Example: B under A under root gives calls with i=1,2,3;
     * root takes slot 0, A slot 1 and B slot 2.
     */
    private TreeNode[] getPathToRoot(TreeNode n, int i) 
		{
        TreeNode[] result;

		if (n == null) 
			{
			// If the parent chain ends without reaching root, the array is sized to the chain and
			// starts with its topmost node; a null argument gives null.
			return (i == 0 ? null : new TreeNode[i]);
			} 
		else 
			{
			i++;
			result = (n == root) ? new TreeNode[i] : getPathToRoot(n.getParent(), i);
			result[result.length-i] = n;
			}

		return result;
		}
	}
