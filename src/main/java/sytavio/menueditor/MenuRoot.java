/*
 * Keeps the clinical menus in two structures: a table that maps each integer ID to its
 * DentalMenuItem, and an ordered list that supplies the tree children and the XML child elements.
 * addXMLElement appends menus to the list, and newPostReadProcessing then hands each listed menu
 * this root to register and creates any built-in menu whose ID is still unused. Built-ins use
 * fixed negative IDs, while getFreeID hands out positive IDs above the current maximum, and
 * registerMenu moves a clashing menu to such an ID. The legacy ID 1392 is read as the oral status
 * update menu. Iteration walks the table, so it covers registered menus whether or not they are in
 * the list.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;

public class MenuRoot implements Serializable, DragableNode, XMLInterface,
                                 Iterable<DentalMenuItem>
{
	private static final String XML_NAME = "menu-root";
	/**
	 * Registered menus keyed by the ID they had when put in; getMenu, getFreeID and iteration all
	 * read this table.
	 */
	private Hashtable<Integer,DentalMenuItem> m_Menus = new Hashtable<Integer,DentalMenuItem>();
	/**
	 * Ordered menus shown as this node's children and served as its XML elements; addXMLElement
	 * can add menus that are not in the table, and registerMenu can add table entries that are not
	 * here.
	 */
	private ArrayList<DentalMenuItem> m_MenuList = new ArrayList<DentalMenuItem>();
	/**
	 * Built-in menus use negative IDs so they cannot clash with the positive IDs from getFreeID;
	 * newPostReadProcessing creates a menu for many of these IDs when none exists.
	 */
	public static int ORAL_STATUS_UPDATE_ID = -1;
	/**
	 * Legacy positive ID of the oral status update menu; getMenu redirects it to
	 * ORAL_STATUS_UPDATE_ID, and getFreeID never returns it.
	 */
	public static int ORAL_STATUS_UPDATE_ID_OLD = 1392;
	public static int PERIO_UPDATE_MENU_ID = -2;
	public static int BRIDGE_ADHESIVE_MENU_ID = -3;
	public static int BRIDGE_CONVENTIONAL_MENU_ID = -4;
	public static int IMAGE_EXPORTED_MENU_ID = -5;
	public static int NO_LONGER_APPLIES_MENU_ID = -6;
	public static int FREE_TEXT_MENU_ID = -7;
	public static int APPROVAL_MENU_ID = -8;
	public static int CONSULTATION_MENU_ID = -9;
	public static int FREE_TEXT_NOTE_MENU_ID = -10;
	public static int START_OF_PROGRESS_NOTE = -11;
	public static int AUTHORIZE_OPEN_MENU_ID = -14;
	public static int TXPLAN_DEVIATION_ID = -41;
	public static int IMAGE_PRINTED_MENU_ID = -40;
	public static int ATTACHMENT_MENU_ID = -80;

	/**
	 * An alias sharing the value -1 with the oral status update menu, so both names look up the
	 * same table entry.
	 */
	public static int MAIN_EXAMINATION = ORAL_STATUS_UPDATE_ID;
	public static int MAIN_DIAGNOSIS = -11;
	public static int MAIN_TREATMENT_PLAN = -12;
	public static int MAIN_PROGRESS_NOTES = -13;
    	public static int MAIN_RADIOGRAPHIC = -31;
	public static int DISCIPLINE_GENERAL = -30;
	public static int DISCIPLINE_ORTHODONTIC = -32;
	public static int DISCIPLINE_ENDODONTIC = -33;
	public static int DISCIPLINE_PERIODONTIC = -34;
	public static int DISCIPLINE_TMJ = -35;
	public static int DISCIPLINE_INTRAORAL = -36;
	public static int DISCIPLINE_EXTRAORAL = -37;
	public static int DISCIPLINE_OCCLUSION = -38;

	public static int DIAGNOSIS_GENERAL = -50;
	public static int DIAGNOSIS_ORTHODONTIC = -52;
	public static int DIAGNOSIS_ENDODONTIC = -53;
	public static int DIAGNOSIS_PERIODONTIC = -54;
	public static int DIAGNOSIS_TMJ = -55;
	public static int DIAGNOSIS_INTRAORAL = -56;
	public static int DIAGNOSIS_EXTRAORAL = -57;
	public static int DIAGNOSIS_OCCLUSION = -58;
	public static int PROGNOSIS_GENERAL = -60;
	public static int PROGNOSIS_ORTHODONTIC = -62;
	public static int PROGNOSIS_ENDODONTIC = -63;
	public static int PROGNOSIS_PERIODONTIC = -64;
	public static int PROGNOSIS_TMJ = -65;
	public static int PROGNOSIS_INTRAORAL = -66;
	public static int PROGNOSIS_EXTRAORAL = -67;
	public static int PROGNOSIS_OCCLUSION = -68;
	public static int ETIOLOGY_GENERAL = -70;
	public static int ETIOLOGY_ORTHODONTIC = -72;
	public static int ETIOLOGY_ENDODONTIC = -73;
	public static int ETIOLOGY_PERIODONTIC = -74;
	public static int ETIOLOGY_TMJ = -75;
	public static int ETIOLOGY_INTRAORAL = -76;
	public static int ETIOLOGY_EXTRAORAL = -77;
	public static int ETIOLOGY_OCCLUSION = -78;

	/* ----------------------------------
	 * Registers the menus read so far and creates the built-in
	 * menu definitions that are still missing.
	 ---------------------------------- */
	public void newPostReadProcessing(RootDesc specialties)
	{
		// The bound is re-read on every pass, and j is advanced only after both calls on the same
		// item, so a menu appended to the list during the loop is processed too.
		for (int j = 0; j < m_MenuList.size();)
		{
			m_MenuList.get(j).newPostReadProcessing(specialties);
			m_MenuList.get(j++).registerMenuItem(this);
		}
		// Each block below runs only when no menu holds that built-in ID, so a menu already
		// registered under the ID keeps its own text.
		if (getMenu(PERIO_UPDATE_MENU_ID) == null)
		{
			DentalMenuItem update = new DentalMenuItem(PERIO_UPDATE_MENU_ID,"perio status update");
			update.registerMenuItem(this);
		}
		if (getMenu(ORAL_STATUS_UPDATE_ID) == null)
		{
			DentalMenuItem update = new DentalMenuItem(ORAL_STATUS_UPDATE_ID,"oral status update");
			update.registerMenuItem(this);
		}
		if (getMenu(BRIDGE_ADHESIVE_MENU_ID) == null)
		{
			DentalMenuItem update = new DentalMenuItem(BRIDGE_ADHESIVE_MENU_ID,"bridge adhesive");
			update.registerMenuItem(this);
		}
		if (getMenu(BRIDGE_CONVENTIONAL_MENU_ID) == null)
		{
			DentalMenuItem update = new DentalMenuItem(BRIDGE_CONVENTIONAL_MENU_ID,"bridge conventional");
			update.registerMenuItem(this);
		}
		if (getMenu(IMAGE_EXPORTED_MENU_ID) == null)
		{
			DentalMenuItem update = new DentalMenuItem(IMAGE_EXPORTED_MENU_ID,"image [i] exported");
			update.registerMenuItem(this);
		}
		if (getMenu(IMAGE_PRINTED_MENU_ID) == null)
		{
			DentalMenuItem update = new DentalMenuItem(IMAGE_PRINTED_MENU_ID,"image [i] printed");
			update.registerMenuItem(this);
		}

		if (getMenu(ATTACHMENT_MENU_ID) == null)
		{
			DentalMenuItem update = new DentalMenuItem(ATTACHMENT_MENU_ID,"Attachment:[t][i]");
			update.registerMenuItem(this);
		}
		if (getMenu(NO_LONGER_APPLIES_MENU_ID) == null)
		{
			DentalMenuItem dumbmenu = new DentalMenuItem(NO_LONGER_APPLIES_MENU_ID,"no longer applies [dn]");
			dumbmenu.registerMenuItem(this);
		}

		// Unlike the blocks above, these built-ins pass two booleans to the DentalMenuItem
		// constructor: true and true for free text, and true and false for the rest, up to the
		// treatment plan deviation menu.
		if (getMenu(FREE_TEXT_MENU_ID) == null)
		{
			DentalMenuItem free = new DentalMenuItem(FREE_TEXT_MENU_ID,"[t]free text",true,true);
			free.registerMenuItem(this);
		}

		if (getMenu(APPROVAL_MENU_ID) == null)
		{
			DentalMenuItem approved = new DentalMenuItem(APPROVAL_MENU_ID,"Approved[t]",true,false);
			approved.registerMenuItem(this);
		}
		if (getMenu(CONSULTATION_MENU_ID) == null)
		{
			DentalMenuItem consult = new DentalMenuItem(CONSULTATION_MENU_ID,"Consult:[t][dn]",true,false);
			consult.registerMenuItem(this);
		}
		if (getMenu(FREE_TEXT_NOTE_MENU_ID) == null)
		{
			DentalMenuItem note = new DentalMenuItem(FREE_TEXT_NOTE_MENU_ID,"Note:[t][dn]",true,false);
			note.registerMenuItem(this);
		}
		if (getMenu(AUTHORIZE_OPEN_MENU_ID) == null)
		{
			DentalMenuItem opened = new DentalMenuItem(AUTHORIZE_OPEN_MENU_ID,"Approved Lockout Open[t]",true,false);
			opened.registerMenuItem(this);
		}
		if (getMenu(TXPLAN_DEVIATION_ID) == null)
		{
			DentalMenuItem opened = new DentalMenuItem(TXPLAN_DEVIATION_ID,"Approved TxPlan Deviation[t]",true,false);
			opened.registerMenuItem(this);
		}


		if (getMenu(MAIN_PROGRESS_NOTES) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(MAIN_PROGRESS_NOTES,"Progress Notes");
			progress.registerMenuItem(this);
		}
		if (getMenu(MAIN_TREATMENT_PLAN) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(MAIN_TREATMENT_PLAN,"Treatment Plan");
			progress.registerMenuItem(this);
		}
		if (getMenu(MAIN_DIAGNOSIS) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(MAIN_DIAGNOSIS,"Diagnosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_GENERAL) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_GENERAL,"General Exam");
			progress.registerMenuItem(this);
		}

        if (getMenu(MAIN_RADIOGRAPHIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(MAIN_RADIOGRAPHIC,"Radiographic Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_ORTHODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_ORTHODONTIC,"Orthodontic Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_ENDODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_ENDODONTIC,"Endodontic Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_PERIODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_PERIODONTIC,"Periodontic Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_TMJ) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_TMJ,"TMJ Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_INTRAORAL) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_INTRAORAL,"IntraOral Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_EXTRAORAL) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_EXTRAORAL,"ExtraOral Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DISCIPLINE_OCCLUSION) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DISCIPLINE_OCCLUSION, "Occlusion Exam");
			progress.registerMenuItem(this);
		}
		if (getMenu(DIAGNOSIS_GENERAL) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DIAGNOSIS_GENERAL,"General diagnosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(DIAGNOSIS_ORTHODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DIAGNOSIS_ORTHODONTIC,"Ortho diagnosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(DIAGNOSIS_ENDODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DIAGNOSIS_ENDODONTIC,"Endo diagnosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(DIAGNOSIS_PERIODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(DIAGNOSIS_PERIODONTIC,"Perio diagnosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(PROGNOSIS_GENERAL) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(PROGNOSIS_GENERAL,"General prognosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(PROGNOSIS_ORTHODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(PROGNOSIS_ORTHODONTIC,"Ortho prognosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(PROGNOSIS_ENDODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(PROGNOSIS_ENDODONTIC,"Endo prognosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(PROGNOSIS_PERIODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(PROGNOSIS_PERIODONTIC,"Perio prognosis");
			progress.registerMenuItem(this);
		}
		if (getMenu(ETIOLOGY_GENERAL) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(ETIOLOGY_GENERAL,"General etiological factors");
			progress.registerMenuItem(this);
		}
		if (getMenu(ETIOLOGY_ORTHODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(ETIOLOGY_ORTHODONTIC,"Ortho etiological factors");
			progress.registerMenuItem(this);
		}
		if (getMenu(ETIOLOGY_ENDODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(ETIOLOGY_ENDODONTIC,"Endo etiological factors");
			progress.registerMenuItem(this);
		}
		if (getMenu(ETIOLOGY_PERIODONTIC) == null)
		{
			DentalMenuItem progress = new DentalMenuItem(ETIOLOGY_PERIODONTIC,"Perio etiological factors");
			progress.registerMenuItem(this);
		}
		int between = 0;
		for (DentalMenuItem menu : m_Menus.values())
		{
			between += menu.getRefCount();
		}
	}

	public int getFreeID()
	{
		// max starts at 0, so negative built-in IDs never raise it and the result is at least 1;
		// with only built-ins registered, it returns 1.
		int max = 0;
		for (DentalMenuItem menu : m_Menus.values())
		{
			max = Math.max(max,menu.getID());
		}
		// Skip the legacy oral status update ID
		if (max + 1 == ORAL_STATUS_UPDATE_ID_OLD)
		{
			return ORAL_STATUS_UPDATE_ID_OLD + 1;
		}
		return max + 1;
	}
    /** Registers a menu by its ID. A different menu that uses an
     * already registered ID is given a free ID first.
     * @param menu
     */
	public void registerMenu(DentalMenuItem menu)
	{
		// The table is keyed by the menu's current ID, so the menu must carry its intended ID when
		// it arrives here.
		if (m_Menus.containsKey(menu.getID()))
		{
			// The same menu registered again
			if (menu == m_Menus.get(menu.getID()))
			{
  				return;
			}
			// A second menu with the same id is remapped to a free id
			int mid = getFreeID();
			// A clash on ID 0 is remapped silently; any other clash is also reported on standard
			// output.
			if (menu.getID() != 0)
			{
				// The first line shows the incoming menu's clashing ID with its own text, and the
				// second shows the ID it is about to receive with the text of the menu already
				// registered.
				System.out.println("Duplicate menu ID/Corrupted Menu Structure");
				System.out.println(" previous def   :  " + menu.getID() + " " + menu.getDescription());
				System.out.println(" new definition : " + mid + " " +
                        m_Menus.get(menu.getID()).getDescription());
			}
			menu.setID(mid);
		}
		m_Menus.put(menu.getID(), menu);
	}

    /** Clears the menu list and re-adds the built-in menus
     *
     */
    public void clearMenuList()
    {
       	// The list is rebuilt from the table in this fixed order; getMenu returns null for a
       	// built-in that is not registered, and that null is added as an entry, so the built-ins
       	// must already exist.
       	m_MenuList.clear();
		m_MenuList.add(getMenu(PERIO_UPDATE_MENU_ID));
		m_MenuList.add(getMenu(ORAL_STATUS_UPDATE_ID));
		m_MenuList.add(getMenu(BRIDGE_ADHESIVE_MENU_ID));
		m_MenuList.add(getMenu(BRIDGE_CONVENTIONAL_MENU_ID));
		m_MenuList.add(getMenu(IMAGE_EXPORTED_MENU_ID));
		m_MenuList.add(getMenu(IMAGE_PRINTED_MENU_ID));
		m_MenuList.add(getMenu(NO_LONGER_APPLIES_MENU_ID));
		m_MenuList.add(getMenu(FREE_TEXT_MENU_ID));
		m_MenuList.add(getMenu(APPROVAL_MENU_ID));
		m_MenuList.add(getMenu(CONSULTATION_MENU_ID));
		m_MenuList.add(getMenu(FREE_TEXT_NOTE_MENU_ID));
		m_MenuList.add(getMenu(ATTACHMENT_MENU_ID));
		m_MenuList.add(getMenu(AUTHORIZE_OPEN_MENU_ID));
		m_MenuList.add(getMenu(MAIN_DIAGNOSIS));
		m_MenuList.add(getMenu(MAIN_PROGRESS_NOTES));
		m_MenuList.add(getMenu(MAIN_TREATMENT_PLAN));
		m_MenuList.add(getMenu(DISCIPLINE_ENDODONTIC));
		m_MenuList.add(getMenu(DISCIPLINE_GENERAL));
		m_MenuList.add(getMenu(DISCIPLINE_ORTHODONTIC));
		m_MenuList.add(getMenu(DISCIPLINE_PERIODONTIC));
		m_MenuList.add(getMenu(DISCIPLINE_TMJ));
		m_MenuList.add(getMenu(DISCIPLINE_INTRAORAL));
		m_MenuList.add(getMenu(DISCIPLINE_EXTRAORAL));
	    m_MenuList.add(getMenu(DISCIPLINE_OCCLUSION));
		m_MenuList.add(getMenu(MAIN_RADIOGRAPHIC));
    }
	public void registerMenuListItem(DentalMenuItem menu)
	{
		// List.contains compares with DentalMenuItem.equals; a duplicate is only logged with its
		// ID and reference count, and the list is left unchanged.
		if (m_MenuList.contains(menu))
		{
			System.out.println("registerMenuListItem:dup in menulist:" + menu.getID() + ":" + menu.getRefCount());
		}
		else
		{
			m_MenuList.add(menu);
		}
	}
    /** Removes a menu from the ID table and the menu list
     * @param menu
     */
	public void unregisterMenu(DentalMenuItem menu)
	{
		// The lookup uses the menu's current ID, so changing the ID before this call leaves the
		// old table entry in place; the menu is removed from the list whether or not its ID was
		// found.
		if (m_Menus.containsKey(menu.getID()))
		{
			m_Menus.remove(Integer.valueOf(menu.getID()));
		}
		m_MenuList.remove(menu);
	}
	public DentalMenuItem getMenu(int menuID)
	{
		// Example: getMenu(1392) returns the menu stored under -1, and any ID without an entry
		// returns null.
		if (menuID == ORAL_STATUS_UPDATE_ID_OLD)
		{
			return m_Menus.get(ORAL_STATUS_UPDATE_ID);
		}
		return m_Menus.get(menuID);
	}

	public Collection<DentalMenuItem> getMenus()
	{
		// Hashtable.values() is a live view, so later registrations and removals show through it,
		// and removing from it removes from the table.
		return m_Menus.values();
	}
    /** Re-registers a menu after its ID has been remapped
     * @param menu
     * @param oldid
     * @param newid
     */
	public void remapID(DentalMenuItem menu,int oldid,int newid)
	{
		// A mismatch is only logged, and the menu is re-registered anyway.
		// The order matters. The menu is unregistered under its old ID, then registered again,
		// where a clash gets a free ID. It is re-added at the end of the list, so its tree
		// position changes.
		if (m_Menus.get(oldid) != menu)
		{
			// The table entry under oldid is left alone here because it either belongs to another
			// menu or is absent.
			System.out.println("MenuRoot:Error remapping:" + oldid + " to " + newid);
		}
		else
		{
			m_Menus.remove(Integer.valueOf(oldid));
		}
		m_MenuList.remove(menu);
		// setID must come before registerMenu, which keys the table by the menu's current ID.
		menu.setID(newid);
		registerMenu(menu);
		// This appends the menu at the end; the earlier removal from the list keeps it from being
		// rejected as a duplicate.
		registerMenuListItem(menu);
	}

	public void writeXMLAttributes(XMLOutputStream tree)
	{
	}

	public void readXMLAttributes(Attributes attrs)
	{
	}

	public XMLInterface getXMLElement(int n)
	{
		// This indexes the ordered list, not the table; any n outside 0 to size - 1, such as size
		// itself, yields null.
		if (n >= 0 && n < m_MenuList.size())
		{
			return m_MenuList.get(n);
		}
		else
		{
			return null;
		}
	}

	public void addXMLElement(int n,XMLInterface obj)
	{
		// The cast throws ClassCastException for anything but a DentalMenuItem; the menu is
		// appended at the end of the list and is not entered into the ID table here.
		DentalMenuItem menu = (DentalMenuItem) obj;
		if (m_MenuList.contains(menu))
		{
			System.out.println("addXMLElement:duplicate exists:" + menu.getNodeText());
		}
		else
		{
			m_MenuList.add(menu);
		}
	}
	public boolean paintNode(DragableTree tree,Graphics2D g2,Rectangle textBounds,Rectangle screenbounds,
			int textoffset,boolean clipped)
	{
		return false;
	}
	public String getNodeText()
	{
		return "Clinical Menus";
	}

	public Image getNodeIcon()
	{
		return null;
	}

	/**
	 * Nothing can be dropped onto this root through the tree, and the insert and remove methods
	 * below do nothing.
	 */
	public boolean canInsert(Object obj)
	{
		return false;
	}



    public void remove(DragableTree parent, DragableNode node)
    {
    }

	public void insert(DragableTree parent,DragableNode node,int insertionPt)
	{
	}

	public int getChildCount()
	{
		// Children come from the ordered list, so table entries missing from the list do not
		// appear in the tree.
		return m_MenuList.size();
	}

	public DragableNode getChildAt(DragableTree parent,int index)
	{
		// The index is not range-checked, so an index outside the list throws
		// IndexOutOfBoundsException.
		return (DragableNode) m_MenuList.get(index);
	}

	public boolean canBeSelected()
	{
		return true;
	}

	public boolean isAlwaysVisible()
	{
		return false;
	}

	public boolean canHaveChildren()
	{
		return true;
	}

	public DragableNode createClone(DragableTree parent)
	{
		return null;
	}
	public String cannotBeDeleted(DragableTree parent, DragableNode node)
	{
		return "Menu Root cannot be deleted";
	}

	public Iterator iterator()
	{
		// This iterates the ID table, not the list, so menus outside the list are included, and
		// the order follows the Hashtable rather than the list order used by the tree and XML.
		return m_Menus.values().iterator();
	}
}
