/*
 * Table model that shows each CGroup as a row with the group's name and description and sorts the
 * rows by either column. getValueAt reads from the list held in RxTableModel's m_listData,
 * removeRow finds rows by group ID, and sortData orders that list in place using the sort column
 * and direction kept by the base class.
 */
package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;

import vallanix.res.ResourceLabels;

import ralradex.tools.StrTools;

import solmetra.types.CGroup;
import solmetra.typesg.Group;

/**
 * Display Groups in JTable.
 * 
 */
public class TableModelGroup extends RxTableModel {

	/**
	 * These indexes serve both as positions in the header array built by createColumns and as the
	 * col values that getValueAt and the comparator test.
	 */
	private static final int COL_GROUP_NAME  = 0;
	private static final int COL_DESCRIPTION = 1;

	private static final int CW_GROUP_NAME  = 150;
	private static final int CW_DESCRIPTION = 400;

	/**
	 * Constructor
	 */
	public TableModelGroup(){
		createColumns(null);
	}


	protected void createColumns(String[] columnNames)
	{
		String[] columns = new String[]{
				ResourceLabels.L_GroupName,
				ResourceLabels.L_Description,
		};

		m_columns = new ColumnData[]{
				new ColumnData(columns[COL_GROUP_NAME], CW_GROUP_NAME, JLabel.LEFT),
				new ColumnData(columns[COL_DESCRIPTION], CW_DESCRIPTION, JLabel.LEFT),
		};
	}


	public Object getValueAt(int row, int col) {
		if (m_listData == null){
			return ""; // get rid of NullPointerException
		}
		
		CGroup cGroup = (CGroup)m_listData.get(row);
		String strValue = null;
		if (col == COL_GROUP_NAME){
			strValue = cGroup.getGroup().getGroupName();
		}
		else if (col == COL_DESCRIPTION){
			strValue = cGroup.getGroup().getDescription();
		}
		// Null names or descriptions, and any column index other than 0 or 1, show as an empty
		// string.
		return (strValue != null ? strValue : "");
	}

	/**
	 * Overridden removeRow to recognize objects of CGroup.<p>
	 * If a group with the same group ID exists in list, then remove it and return true.
	 * 
	 * @param object       CGroup-object to remove
	 * @return             <i>true</i> if data was removed, <i>false</i> otherwise.
	 */
	public boolean removeRow(Object object) {
		boolean removed = false;
		
		if (object instanceof CGroup && m_listData != null) {
			int nSize = m_listData.size();
			int groupID = ((CGroup)object).getGroup().getGroupID();
			
			// Only the first row with a matching group ID is removed; the loop stops right after,
			// so the index shift caused by the removal is never read.
			for (int idx=0; !removed && idx<nSize; idx++) {
				if (((CGroup)m_listData.get(idx)).getGroup().getGroupID() == groupID) {
					m_listData.remove(idx);
					removed = true;
				}
			}
			
		}
		return removed;
	}
	

	public void sortData() {
		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new GroupComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * Comparator to compare two CGroup-Objects.<pre>
	 * Comparison for:
	 *   <i>Groupname  and  Description</i>
	 */
	private class GroupComparator implements Comparator<Object> {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public GroupComparator(int sortCol, boolean sortAsc) {
			m_nSortCol = sortCol;
			m_bSortAsc = sortAsc;
		}

		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof CGroup) || !(o2 instanceof CGroup)) {
				return 0;
			}
			Group group1 = ((CGroup)o1).getGroup();
			Group group2 = ((CGroup)o2).getGroup();
			int result = 0;

			// Both columns go through StrTools.safeCompareCI; any other column leaves result at 0,
			// so Collections.sort, which is stable, keeps such pairs in their current order.
			if (m_nSortCol == COL_GROUP_NAME) {
				result = StrTools.safeCompareCI(group1.getGroupName(), group2.getGroupName());
			}
			else if (m_nSortCol == COL_DESCRIPTION) {
				result = StrTools.safeCompareCI(group1.getDescription(), group2.getDescription());
			}

			// Descending order negates the ascending result, so a pair that compared as -1
			// compares as 1 and swaps places.
			if (!m_bSortAsc)  {
				result = -result;
			}
			return result;
		}
	}
}
