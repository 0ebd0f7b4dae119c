/*
 * Table model that shows each CUser as a row of username, title, first name, last name and group
 * names, and sorts the rows by any of those columns. The group list handed to the constructor is
 * kept so the groups column can turn a user's memberships into names through CUser.getGroupNames.
 * Row data lives in RxTableModel's m_listData; removeRow finds rows by user ID, and sortData
 * orders that list in place with the base class's current sort column and direction.
 */
package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.JLabel;

import belsatec.res.AdmText;
import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;

import solmetra.types.CGroup;
import solmetra.types.CUser;

/**
 * Display Users in JTable.
 * 
 */
public class TableModelUser extends RxTableModel {

	/**
	 * Column indexes double as positions in the header array and as the col values tested by
	 * getValueAt and the comparator; the widths below follow the same order.
	 */
	private static final int COL_USERNAME  = 0;
	private static final int COL_TITLE  = 1;
	private static final int COL_FIRSTNAME = 2;
	private static final int COL_LASTNAME  = 3;
	private static final int COL_GROUPS    = 4;

	private static final int CW_USERNAME =  100;
	private static final int CW_TITLE =      50;
	private static final int CW_FIRSTNAME = 100;
	private static final int CW_LASTNAME =  100;
	private static final int CW_GROUPS =    200;

	/** List of all groups */ 
	private LinkedList<CGroup> m_CGroups;

	/**
	 * Constructor
	 * 
	 * @param groupList	list of groups to display the users' group names 
	 */
	public TableModelUser(LinkedList<CGroup> groupList){
		// Stored by reference; if null, the groups column shows empty strings.
		m_CGroups = groupList;
		createColumns(null);
	}


	protected void createColumns(String[] columnNames)
	{
		String[] columns = new String[]{
				ResourceLabels.L_Username,
				ResourceLabels.L_Title,
				ResourceLabels.L_FirstName,
				ResourceLabels.L_LastName,
				AdmText.L_GROUPS,
		};

		m_columns = new ColumnData[]{
				new ColumnData(columns[COL_USERNAME], CW_USERNAME, JLabel.LEFT),
				new ColumnData(columns[COL_TITLE], CW_TITLE, JLabel.LEFT),
				new ColumnData(columns[COL_FIRSTNAME], CW_FIRSTNAME, JLabel.LEFT),
				new ColumnData(columns[COL_LASTNAME], CW_LASTNAME, JLabel.LEFT),
				new ColumnData(columns[COL_GROUPS], CW_GROUPS, JLabel.LEFT)
		};
	}


	/**
	 * Overridden removeRow to recognize objects of CUser.<p>
	 * If a user with the same user ID exists in list, then remove it and return true.
	 * 
	 * @param object       CUser-object to remove
	 * @return             <i>true</i> if data was removed, <i>false</i> otherwise.
	 */
	public boolean removeRow(Object object) {
		boolean removed = false;
		
		if (object instanceof CUser && m_listData != null) {
			int nSize = m_listData.size();
			int userID = ((CUser)object).getUser().getUserID();
			
			// Only the first row with the same user ID is removed; the loop ends right after, so
			// the shifted indexes are never used.
			for (int idx=0; !removed && idx<nSize; idx++) {
				if (((CUser)m_listData.get(idx)).getUser().getUserID() == userID) {
					m_listData.remove(idx);
					removed = true;
				}
			}
			
		}
		return removed;
	}

	
	public Object getValueAt(int row, int col) {
		if (m_listData == null){
			return ""; // get rid of NullPointerException
		}
		
		CUser cUser = (CUser)m_listData.get(row);
		String strValue = null;
		if (col == COL_USERNAME){
			strValue = cUser.getUser().getUsername();
		}
		else if (col == COL_TITLE){
			strValue = cUser.getTitle();
		}
		else if (col == COL_FIRSTNAME){
			strValue = cUser.getFirstName();
		}
		else if (col == COL_LASTNAME){
			strValue = cUser.getLastName();
		}
		else if (col == COL_GROUPS && m_CGroups != null){ 
			strValue = cUser.getGroupNames(m_CGroups);
		}
		return (strValue != null ? strValue : "");
	}

	public void sortData() {
		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new CUserComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * Comparator to compare two CUser-Objects.<pre>
	 * Comparison for:
	 *   <i>Username, Title, FirstName, LastName and Groups</i>
	 */
	private class CUserComparator implements Comparator<Object> {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public CUserComparator(int sortCol, boolean sortAsc) {
			m_nSortCol = sortCol;
			m_bSortAsc = sortAsc;
		}

		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof CUser) || !(o2 instanceof CUser)) {
				return 0;
			}
			CUser CUser1 = (CUser)o1;
			CUser CUser2 = (CUser)o2;
			int result = 0;

			// Every column goes through StrTools.safeCompareCI; an unknown column leaves result at
			// 0, and the stable Collections.sort then keeps the current order.
			if (m_nSortCol == COL_USERNAME) {
				result = StrTools.safeCompareCI(CUser1.getUser().getUsername(), CUser2.getUser().getUsername());
			}
			else if (m_nSortCol == COL_TITLE) {
				result = StrTools.safeCompareCI(CUser1.getTitle(), CUser2.getTitle());
			}
			else if (m_nSortCol == COL_FIRSTNAME) {
				result = StrTools.safeCompareCI(CUser1.getFirstName(), CUser2.getFirstName());
			}
			else if (m_nSortCol == COL_LASTNAME) {
				result = StrTools.safeCompareCI(CUser1.getLastName(), CUser2.getLastName());
			}
			else if (m_nSortCol == COL_GROUPS) {
				// Sorting by groups calls getGroupNames with no argument, unlike the display,
				// which passes m_CGroups.
				result = StrTools.safeCompareCI(CUser1.getGroupNames(), CUser2.getGroupNames());
			}
			
			// Descending order negates the ascending result, so a pair that compared as -1
			// compares as 1.
			if (!m_bSortAsc)  {
				result = -result;
			}
			return result;
		}
	}
}
