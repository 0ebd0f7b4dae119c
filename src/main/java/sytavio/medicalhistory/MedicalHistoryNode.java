/*
 * Adapts a named medical-history entry to the DragableNode tree contract, keeping its children in
 * an ordered list. Add, insert, remove, child lookup and cloning all work on that list.
 * canBeSelected, canInsert and paintNode return false, getNodeIcon returns null and
 * cannotBeDeleted returns null.
 */
package sytavio.medicalhistory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.menueditor.Descriptor;
import sytavio.menueditor.DragableNode;
import sytavio.menueditor.DragableTree;

public class MedicalHistoryNode implements DragableNode 
{
    /**
     * Returned by both toString and getNodeText.
     */
    private String m_Name;
    
    /**
     * Protected, so subclasses share it; createClone gives each copy a fresh list so a clone never
     * shares this one with its source.
     */
    protected LinkedList<MedicalHistoryNode> m_Children;

    public MedicalHistoryNode(String name)
    {
    	m_Children = new LinkedList<MedicalHistoryNode>();
    	m_Name = name;
    }
    
    public boolean canBeSelected()
    {
        return false;
    }

    /**
     * Searches the subtree depth first and returns true as soon as any child reports true; a node
     * with no children returns false unless a subclass overrides this.
     */
    public boolean isAlwaysVisible()
    {
        Iterator<MedicalHistoryNode> it = m_Children.iterator();
        while (it.hasNext())
        {
            MedicalHistoryNode n = it.next();
            
            if (n.isAlwaysVisible())
                return true;
        }
        
        return false;
    }
    
    /**
     * Builds a deep copy: the shallow clone gets a new list, then each child clones itself and is
     * appended in the same order. If CloneNotSupportedException is thrown, it is swallowed and
     * null is returned.
     */
    public DragableNode createClone(DragableTree tree)
    {
    	MedicalHistoryNode nd = null;
        try
            {
                nd = (MedicalHistoryNode) super.clone();
                nd.m_Children = new LinkedList<MedicalHistoryNode>();
                // The double cast lets children be iterated as Descriptor, so each child must
                // implement Descriptor and return a MedicalHistoryNode from createClone, or a
                // ClassCastException follows.
                Iterator<Descriptor> it = ((LinkedList<Descriptor>) (LinkedList) m_Children).iterator();
                while (it.hasNext())
                {
                    Descriptor n = it.next();
                    nd.m_Children.add((MedicalHistoryNode) n.createClone(tree));
                }
            }
        catch (CloneNotSupportedException ex)
            {
            }
        return nd;
        
    }

    /**
     * True only when children already exist, so an empty node is treated as a leaf.
     */
    public boolean canHaveChildren()
    {
        return m_Children.size() > 0;
    }

    public String toString()
    {
        return m_Name;
    }

    public boolean paintNode(DragableTree tree, 
                             Graphics2D g, 
                             Rectangle bounds, 
                             Rectangle clip,
                             int drawLines, 
                             boolean needsScaling)
    {
        return false;
    }
    public String getNodeText()
    {
        return m_Name;
    }

    public Image getNodeIcon()
    {
        return null;
    }

    public boolean canInsert(Object draggedObject)
    {
        return false;
    }

    public void remove(DragableTree tree, DragableNode node)
    {
    	m_Children.remove(node);
    }

    /**
     * The cast means only MedicalHistoryNode instances can be added; any other DragableNode throws
     * ClassCastException.
     */
    public void add(DragableNode child)
    {
    	m_Children.add((MedicalHistoryNode)child);
    }

    /**
     * index must lie between 0 and the child count, as LinkedList.add requires; the same cast rule
     * as add applies.
     */
    public void insert(DragableTree tree, DragableNode node, int index)
    {
    	m_Children.add(index, (MedicalHistoryNode) node);
    }

    public int getChildCount()
    {
        return m_Children.size();
    }

    public DragableNode getChildAt(DragableTree tree, int index)
    {
        return (DragableNode) m_Children.get(index);
    }

    public String cannotBeDeleted(DragableTree tree, DragableNode selectedNode)
    {
        return null;
    }
}
