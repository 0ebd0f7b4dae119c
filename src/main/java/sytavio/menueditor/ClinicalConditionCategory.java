/*
 * Represents a named category node in the clinical condition tree that holds conditions and nested
 * categories. Children are kept in one ordered list used for display, dragging and XML traversal,
 * alongside two typed lists that split the same children by kind. The insert, remove and
 * XML-loading methods update both. Inclusion and grouping flags round-trip through XML attributes,
 * and a missing attribute leaves the default in place. Deletion is refused when a directly held
 * condition reports a reference.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

public class ClinicalConditionCategory implements Serializable, DragableNode, XMLInterface, Iterable<Object> {
    private static String XML_NAME = "clinical-condition-category";
    
    private String m_Name = "Untitled";
    private boolean m_IncludeInPath = true;
    private boolean m_IncludeInCH = true;
    private boolean m_IncludeInNGF = true;
    private boolean m_Mutex = false;
    private boolean m_AttributeContainer = false;
    private boolean m_AttributeGroup = false;
    private int m_Order;
    /**
     * Categories among the children, kept alongside m_Children by the insert, remove and
     * XML-loading methods.
     */
    private LinkedList<ClinicalConditionCategory> m_Categories = new LinkedList<ClinicalConditionCategory>();
    private LinkedList<ClinicalConditionDesc> m_ClinicalConditions = new LinkedList<ClinicalConditionDesc>();

    /**
     * Mixed list of categories and conditions in display order; the iterator, child count, child
     * lookup and XML element lookup all read it.
     */
    private LinkedList<Object> m_Children = new LinkedList<Object>();

    public ClinicalConditionCategory() {
    }
    
    /**
     * Appends the condition as the last child and to the condition list.
     */
    public void insertDesc(ClinicalConditionDesc desc) {
        m_Children.add(desc);
        m_ClinicalConditions.add(desc);
    }
    
    public Iterator<Object> iterator() {
        return m_Children.iterator();
    }

    public void setOrder(int order) {
        m_Order = order;
    }
    
    public int getOrder() {
        return m_Order;
    }
    
    public boolean includeInCH() {
        return m_IncludeInCH;
    }
    
    public boolean includeInNGF() {
        return m_IncludeInNGF;
    }
    
    public boolean isMutuallyExclusive() {
        return m_Mutex;
    }
    
    public boolean isAttributeContainer() {
		return m_AttributeContainer;
	}
    
    public boolean isAttributeGroup() {
    	return m_AttributeGroup;
    }
	
	public void writeXMLAttributes(XMLOutputStream os) {
        os.writeAttribute("name", m_Name);
        os.writeAttribute("includeinch", m_IncludeInCH);
        os.writeAttribute("includeinngf", m_IncludeInNGF);
        os.writeAttribute("mutex", m_Mutex);
        os.writeAttribute("attributecontainer", m_AttributeContainer);
        os.writeAttribute("attributegroup", m_AttributeGroup);
	}

	/**
	 * The name is taken as given and is null if the attribute is absent. Each flag changes only
	 * when its attribute is present, and anything other than "true" in any letter case parses to
	 * false.
	 */
	public void readXMLAttributes(Attributes atts) {
        m_Name = atts.getValue("name");
        String val;
        val = atts.getValue("includeinch");
        if (val != null) {
            m_IncludeInCH = Boolean.parseBoolean(val);
        }
        val = atts.getValue("includeinngf");
        if (val != null) {
            m_IncludeInNGF = Boolean.parseBoolean(val);
        }
        val = atts.getValue("mutex");
        if (val != null) {
            m_Mutex = Boolean.parseBoolean(val);
        }
        val = atts.getValue("attributecontainer");
        if (val != null) {
            m_AttributeContainer = Boolean.parseBoolean(val);
        }
        val = atts.getValue("attributegroup");
        if (val != null) {
            m_AttributeGroup = Boolean.parseBoolean(val);
        }
	}

	/**
	 * Returns null once n passes the last child; for example, with three children n = 3 gives
	 * null. A negative n throws from the list.
	 */
	public XMLInterface getXMLElement(int n) {
        if (n > (m_Children.size()-1)) {
            return null;
        }
        return (XMLInterface)m_Children.get(n);
	}

	/**
	 * A category's index is used directly in the category list, or the category is appended when
	 * the index is past that list's end. A condition's index is shifted down by the number of
	 * categories; for example, with two categories an index of 3 lands at condition position 1.
	 * The index into m_Children must not exceed its size, or the add throws.
	 */
	public void addXMLElement(int index, XMLInterface el) {
        if (el instanceof ClinicalConditionCategory) {
            if (index > m_Categories.size()) {
                m_Categories.add((ClinicalConditionCategory)el);
            }
            else {
                m_Categories.add(index, (ClinicalConditionCategory)el);
            }
        }
        if (el instanceof ClinicalConditionDesc) {
            if ((index-m_Categories.size()) > m_ClinicalConditions.size()) {
                m_ClinicalConditions.add((ClinicalConditionDesc)el);
            }
            else {
                m_ClinicalConditions.add(index-m_Categories.size(), (ClinicalConditionDesc)el);
            }
        }
        m_Children.add(index, el);
	}

	public boolean paintNode(DragableTree  tree, Graphics2D g, Rectangle bounds, Rectangle cellSize, int row, boolean selected) {
		return false;
	}

	public String getNodeText() {
		return m_Name;
	}

	public Image getNodeIcon() {
		return null;
	}

	public boolean canHaveChildren() {
		return true;
	}

    public DragableNode createClone(DragableTree tree) {
        return null;
    }

	/**
	 * Accepts either a Class or an instance. The test is exact class equality, so subclasses are
	 * refused, and a null argument throws NullPointerException.
	 */
	public boolean canInsert(Object o) {
		Object type;
		
		if (o instanceof Class) {
			type = o;
		}
		else {
			type = o.getClass();
		}
		if (type.equals(ClinicalConditionDesc.class) || type.equals(ClinicalConditionCategory.class)) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the node from whichever typed list holds it and from the child list; an absent node
	 * changes nothing.
	 */
	public void remove(DragableTree tree, DragableNode o) {
        if (m_ClinicalConditions.contains(o)) {
            m_ClinicalConditions.remove(o);
        }
        if (m_Categories.contains(o)) {
            m_Categories.remove(o);
        }
        m_Children.remove(o);
	}

	/**
	 * The typed list is appended at its end while the child list receives the node at index, so
	 * the typed lists follow insertion order rather than display order.
	 */
	public void insert(DragableTree tree, DragableNode o, int index) {
        if (o instanceof ClinicalConditionCategory) {
            m_Categories.add((ClinicalConditionCategory)o);
        }
        if (o instanceof ClinicalConditionDesc) {
            m_ClinicalConditions.add((ClinicalConditionDesc)o);
        }
		m_Children.add(index, o);
	}

	public int getChildCount() {
		return m_Children.size();
	}

	public DragableNode getChildAt(DragableTree tree, int index) {
		return (DragableNode)m_Children.get(index);
	}

	public boolean canBeSelected() {
		return true;
	}

	public boolean isAlwaysVisible() {
		return false;
	}

	/**
	 * Asks each directly held condition in turn and returns the first non-null message; null means
	 * no condition blocks deletion.
	 */
	public String cannotBeDeleted(DragableTree t, DragableNode node) {
		
		Iterator i;
		
		i = m_ClinicalConditions.iterator();
		while (i.hasNext()) {
            String uses = ((ClinicalConditionDesc)i.next()).cannotBeDeleted(t, node);
			if (uses != null)
				return uses;
		}
        
		return null;
	}

}
