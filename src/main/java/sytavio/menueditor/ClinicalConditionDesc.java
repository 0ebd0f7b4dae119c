/*
 * Represents a clinical condition leaf in the editor tree, holding its name, description,
 * location, priority, attribute list and display flags. New and cloned conditions get a name that
 * no condition in any category under the tree's clinical condition root already uses, found by
 * adding a numbered suffix. Values round-trip through XML attributes, with the attribute list
 * packed into one semicolon-separated string. Before deletion it scans the menu and precondition
 * roots of the same tree for references to its name.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.ConditionLocationType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

public class ClinicalConditionDesc implements Serializable, DragableNode, XMLInterface, Cloneable {
    private static String XML_NAME = "clinical-condition";
    
    private String m_Name = "Untitled Clinical Condition";
    private String m_Description = "Undefined Clinical Condition";
    private String m_CategoryCH = "not set";
    private String m_CategoryNGF = "not set";
    private ClinicalConditionCategory m_Category;
    private ConditionLocationType m_Location = ConditionLocationType.FIRST;
    private LinkedList<AttributeType> m_Attributes = new LinkedList<AttributeType>();
    private int m_Priority;
    private int m_Order;
    boolean m_ShowInNGF = true;
    boolean m_ShowTitle = true;
    boolean m_AddColumn = false;
    boolean m_AddSeparator = false;
    boolean m_ShowInTxPlan = true;
    private String m_InputPrompt;
	
    /**
     * Loaded once when the class is initialised and shared by all instances as the tree icon.
     */
    private static Image m_Icon = ResDR.loadIcon("i_dt_leaf.gif").getImage();

    public ClinicalConditionDesc() {
    }
    
 
    public ConditionLocationType getLocation() {
        return m_Location;
    }
    
    public void setLocation(ConditionLocationType location) {
        m_Location = location;
    }
    
    public void setOrder(int order) {
        m_Order = order;
    }
    
    public int getOrder() {
        return m_Order;
    }
    
    public String getCategoryCH() {
        return m_CategoryCH;
    }
    
    public void setCategoryCH(String cat) {
        m_CategoryCH = cat;
    }

    public ClinicalConditionCategory getCategory() {
        return m_Category;
    }
    
    public void setCategory(ClinicalConditionCategory cat) {
        m_Category = cat;
    }

    
    public String getCategoryNGF() {
        return m_CategoryNGF;
    }
    
    public void setCategoryNGF(String cat) {
        m_CategoryNGF = cat;
    }

    
    public int getPriority() {
        return m_Priority;
    }
    
    public void setPriority(int priority) {
        m_Priority = priority;
    }
    
    public String getConditionDescription() {
        return m_Description;
    }
    
    public void setConditionDescription(String description) {
        m_Description = description;
    }
    
    /**
     * Reports an empty string when no prompt has been set or read.
     */
    public String getInputPrompt() {
    	return (m_InputPrompt != null) ? m_InputPrompt : "";
    }
    
    /**
     * Tries the default name first, then "Untitled Clinical Condition (2)", "(3)" and so on. Each
     * round rescans every top-level category, and the loop ends when a pass finds no match. The
     * new condition starts with the single attribute HAS_CONDITION.
     */
    public ClinicalConditionDesc(DragableTree tree) {
        boolean swap;
        int count = 0;
        
        do {
            swap = false;

            count++;
            if (count > 1) {
                m_Name = "Untitled Clinical Condition (" + count + ")";
            }
            
            Iterator treeCategories = ((RootDesc)tree.getRoot()).getClinicalConditionRoot().iterator();
            while (treeCategories.hasNext()) {
                ClinicalConditionCategory d = (ClinicalConditionCategory)treeCategories.next();
                if (checkDupName(d, m_Name)) {
                    swap = true;
                }
            }
        }
        while (swap);
        LinkedList<AttributeType> attr = new LinkedList<AttributeType>();
        attr.add(AttributeType.HAS_CONDITION);
        m_Attributes = attr;
    }
    
    /**
     * Depth-first search of the category's children that descends into nested categories and stops
     * at the first condition whose name equals the given one.
     */
    private boolean checkDupName(ClinicalConditionCategory cat, String name) {
        Iterator iter = cat.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof ClinicalConditionDesc) {
                if (((ClinicalConditionDesc)obj).getName().equals(name)) {
                    return true;
                }
            }
            if (obj instanceof ClinicalConditionCategory) {
                if (checkDupName((ClinicalConditionCategory)obj, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public LinkedList<AttributeType> getAttributes() {
        return m_Attributes;
    }
    
    public void setAttributes(LinkedList<AttributeType>  attributes) {
        m_Attributes = attributes;
    }
    
    public String getName() {
        return m_Name;
    }
    
    public void setName(String name) {
        m_Name = name;
    }
    
    public boolean showTitle() {
        return m_ShowTitle;
    }
       
    public boolean showInNGF() {
        return m_ShowInNGF;
    }
    
    public boolean showInTxPlan() {
        return m_ShowInTxPlan;
    }
    
    public boolean addColumn() {
        return m_AddColumn;
    }

    public boolean addSeparator() {
        return m_AddSeparator;
    }

    
    public void writeXMLAttributes(XMLOutputStream os) {
        os.writeAttribute("name", m_Name);
        os.writeAttribute("location", m_Location.asString());
        os.writeAttribute("attributes", packAttributes(m_Attributes));
        os.writeAttribute("description", m_Description);
        os.writeAttribute("priority", m_Priority);
        os.writeAttribute("showinngf", m_ShowInNGF);
        os.writeAttribute("showintx", m_ShowInTxPlan);
        os.writeAttribute("showtitle", m_ShowTitle);
        os.writeAttribute("addcolumn", m_AddColumn);
        os.writeAttribute("addseparator", m_AddSeparator);
        os.writeAttribute("inputprompt", m_InputPrompt);
    }

    /**
     * A missing name or description falls back to a fixed default. A missing location gives MOUTH
     * rather than the FIRST used for new objects, and the priority and each flag change only when
     * present. A non-numeric priority throws NumberFormatException from Integer.parseInt.
     */
    public void readXMLAttributes(Attributes atts) {
        m_Name = atts.getValue("name");
        if (m_Name == null) {
            m_Name = "Untitled Clinical Condition";
        }
        String val = atts.getValue("location");
        if (val == null) {
            m_Location = ConditionLocationType.MOUTH;
        } 
        else {
            m_Location = ConditionLocationType.fromString(val);
        }
        // A missing attributes value gives an empty list.
        m_Attributes = unpackAttributes(atts.getValue("attributes"));
        m_Description = atts.getValue("description");
        if (m_Description == null) {
            m_Description = "Undefined Clincal Condition";
        }
        val = atts.getValue("priority");
        if (val != null) {
            m_Priority = Integer.parseInt(val);
        }
        val = atts.getValue("showinngf");
        if (val != null) {
            m_ShowInNGF = Boolean.parseBoolean(val);
        }
        val = atts.getValue("showintx");
        if (val != null) {
            m_ShowInTxPlan = Boolean.parseBoolean(val);
        }
        val = atts.getValue("showtitle");
        if (val != null) {
            m_ShowTitle = Boolean.parseBoolean(val);
        }
        val = atts.getValue("addcolumn");
        if (val != null) {
            m_AddColumn = Boolean.parseBoolean(val);
        }
        val = atts.getValue("addseparator");
        if (val != null) {
            m_AddSeparator = Boolean.parseBoolean(val);
        }
        // Null when absent; getInputPrompt maps that to an empty string.
        m_InputPrompt = atts.getValue("inputprompt");

    }

    public XMLInterface getXMLElement(int n) {
        return null;
    }

    public void addXMLElement(int index, XMLInterface el) {
    }
    
    /**
     * Joins the string form of each non-null attribute with ";" separators; for example, two
     * attributes whose forms are a and b give "a;b". The trailing separator added in the loop is
     * cut off, and an empty or all-null list gives an empty string.
     */
    private String packAttributes(LinkedList<AttributeType>  attrs) {
        Iterator  i;
        String result = "";
        
        i = attrs.iterator();
        while (i.hasNext()) {
        	AttributeType attr = (AttributeType)i.next();
        	if (attr != null) {
                result += attr.asString() + ";";
        	}
        }
        if (result.length() == 0) {
            return "";
        }
        else {
            return result.substring(0, result.length()-1);
        }
    }
    
    /**
     * Reverses packAttributes. A null or empty string gives an empty list. Otherwise a ";" is
     * appended so every segment is terminated: "a;b" becomes "a;b;", and the loop reads "a" then
     * "b", passing each to AttributeType.fromString. An empty segment, such as the middle of
     * "a;;b", is passed as an empty string.
     */
    private LinkedList<AttributeType>  unpackAttributes(String attrs) {
    	LinkedList<AttributeType> result = new LinkedList<AttributeType>();
        int last, next;
        
        if (attrs == null) {
            return result;
        }
        
        if (attrs.length() > 0) {
            attrs += ";";
        }
        
        last = 0;
        while ((next = attrs.indexOf(";", last)) >= 0) {
            result.add(AttributeType.fromString(attrs.substring(last, next)));
            last = next+1;
        }
        
        return result;
    }


	public boolean paintNode(DragableTree  tree, Graphics2D g, Rectangle bounds, Rectangle cellSize, int row, boolean selected) {
		return false;
	}

	public String getNodeText() {
		return m_Name;
	}

	public Image getNodeIcon() {
		return m_Icon;
	}

	public boolean canHaveChildren() {
		return false;
	}

	public boolean canInsert(Object o) {
		return false;
	}

	public void remove(DragableTree tree, DragableNode o) {
	}

	public void insert(DragableTree tree, DragableNode o, int index) {
	}

	public int getChildCount() {
		return 0;
	}

	public DragableNode getChildAt(DragableTree tree, int index) {
	    return null;
	}

	public boolean canBeSelected() {
		return true;
	}

	public boolean isAlwaysVisible() {
		return false;
	}

    /**
     * Builds an unattached copy whose name is unique across the tree. The source name is kept if
     * free; otherwise " (2)", " (3)" and so on is appended, so "Abscess" becomes "Abscess (2)"
     * when "Abscess" already exists.
     */
    public DragableNode createClone(DragableTree tree) {
        
        boolean swap;
        int count = 0;
        ClinicalConditionDesc result  = new ClinicalConditionDesc();
        String name = m_Name;
        
        do {
            swap = false;

            count++;
            if (count > 1) {
                name = m_Name + " (" + count + ")";
            }
            
            Iterator treeCategories = ((RootDesc)tree.getRoot()).getClinicalConditionRoot().iterator();
            while (treeCategories.hasNext()) {
                ClinicalConditionCategory d = (ClinicalConditionCategory)treeCategories.next();
                if (checkDupName(d, name)) {
                    swap = true;
                }
            }
        }
        while (swap);

        // Copies the name, description, category, CH and NGF categories, location and priority.
        // The attribute list is a new list holding the same elements, so adding to or removing
        // from the clone's list leaves this one unchanged.
        result.m_Name = name;
        result.m_Description = m_Description;
        result.m_Category = m_Category;
        result.m_Attributes = (LinkedList<AttributeType> )(m_Attributes.clone());
        result.m_CategoryCH = m_CategoryCH;
        result.m_CategoryNGF = m_CategoryNGF;
        result.m_Location = m_Location;
        result.m_Priority = m_Priority;
        
        return result;
        
    }

	/**
	 * The check goes by this condition's name. Menu items come first, then every specifier of
	 * every precondition in every precondition category. It returns a message naming the first
	 * referrer, or null when none is found.
	 */
	public String cannotBeDeleted(DragableTree t, DragableNode node) {

        RootDesc root = (RootDesc)t.getRoot();
       
        Iterator i;
		
		i = root.getMenuRoot().iterator();
		while (i.hasNext()) {
			DentalMenuItem m = (DentalMenuItem)i.next();
			// Calling equals on m_Name keeps a null custom condition on the menu item from
			// throwing.
			if (m_Name.equals(m.getCustomClinicalConditon())) {
				return "is referenced from menu " + m.getID() + " '" + m.getDescription() + "'";
			}
		}
        
        i = root.getPreconditionRoot().iterator();
        while(i.hasNext()) {
            Iterator j = ((PreconditionCategory)i.next()).iterator();
            while (j.hasNext()) {
                PreconditionDesc pc = (PreconditionDesc)j.next();
                Iterator k = pc.iterator();
                while (k.hasNext()) {
                    PreconditionSpecifier ps = (PreconditionSpecifier)k.next();
                    if (m_Name.equals(ps.getClinicalCondition())) {
                        return "is referenced from precondition '" + pc.getNodeText() + "'";
                    }
                }
            }
        }
        
		return null;
	}
}
