package sytavio.notes;

import java.io.Serializable;
import java.util.ArrayList;

import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;

/**
 * The path of menu IDs through the clinical content that led to a note, from the top menu to the
 * menu item the note was made with. A note stores it as the attributes 200, 201, ...
 */
public class MenuPath implements Serializable
{
	static final long serialVersionUID = 1L;

	/** The menu IDs, top menu first */
	private ArrayList<Integer> m_MenuIDs = new ArrayList<Integer>();

	/**
	 * Constructs an empty path.
	 */
	public MenuPath()
	{
	}

	/**
	 * Constructs a path of one menu ID.
	 */
	public MenuPath(int menuID)
	{
		m_MenuIDs.add(menuID);
	}

	/**
	 * Constructs a copy of the given path with the menu ID appended; the given path is not changed.
	 */
	public MenuPath(MenuPath parent, int menuID)
	{
		// A null parent gives a path of menuID alone, the same as MenuPath(int).
		if (parent != null)
			m_MenuIDs.addAll(parent.m_MenuIDs);
		m_MenuIDs.add(menuID);
	}

	/**
	 * Appends a menu ID to this path.
	 */
	public void addToMenuPath(int menuID)
	{
		m_MenuIDs.add(menuID);
	}

	/**
	 * Returns the number of menu IDs on the path.
	 */
	public int size()
	{
		return m_MenuIDs.size();
	}

	public boolean isEmpty()
	{
		return m_MenuIDs.isEmpty();
	}

	/**
	 * Returns the menu ID at the given position, 0 being the top menu.
	 */
	public int getMenuIDat(int pos)
	{
		return m_MenuIDs.get(pos);
	}

	/**
	 * Returns the menu item of the last ID on the path, or null if the path is empty or the
	 * clinical content has no such menu.
	 */
	public DentalMenuItem getFinalNode(RootDesc rootDesc)
	{
		if (m_MenuIDs.isEmpty())
			return null;
		// The last ID is the deepest menu on the path, the item the note was made with.
		return rootDesc.getMenu(m_MenuIDs.get(m_MenuIDs.size() - 1));
	}

	/**
	 * Returns the description of the menu item at the given position, or an empty string if the
	 * clinical content has no such menu.
	 */
	public String getMenuText(RootDesc rootDesc, int pos)
	{
		DentalMenuItem item = rootDesc.getMenu(getMenuIDat(pos));
		if (item == null || item.getDescription() == null)
			return "";
		return item.getDescription();
	}

	/**
	 * Returns the description of the last menu item on the path.
	 */
	public String getFinalNodeText(RootDesc rootDesc)
	{
		// The path must not be empty: the position would then be -1, and the list get throws
		// IndexOutOfBoundsException.
		return getMenuText(rootDesc, m_MenuIDs.size() - 1);
	}

	/**
	 * Two paths are equal when they hold the same IDs in the same order.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof MenuPath))
			return false;
		return m_MenuIDs.equals(((MenuPath)o).m_MenuIDs);
	}

	/**
	 * Follows the list's hash, so equal paths hash alike as hash keys.
	 */
	public int hashCode()
	{
		return m_MenuIDs.hashCode();
	}

	/**
	 * Returns the IDs separated by '/', e.g. "3/12/40".
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int id : m_MenuIDs)
		{
			// The separator goes before every ID but the first, so a one-ID path gives "3".
			if (sb.length() > 0)
				sb.append('/');
			sb.append(id);
		}
		return sb.toString();
	}
}
