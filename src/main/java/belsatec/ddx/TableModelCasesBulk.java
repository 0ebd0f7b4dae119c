/*
 * Presents a list of bulk case records as a table model. An array of label and visibility-flag
 * pairs decides which columns show and in what order. m_ColNumbers maps each view column index to
 * a field constant used for reading cells, editing them and sorting. Rows passed to setData are
 * sorted in place by the inherited sort column and direction, through a comparator that reads the
 * same map.
 */
package belsatec.ddx;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;

import ralradex.tools.StrTools;

public class TableModelCasesBulk extends RxTableModel {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Field identifiers stored in m_ColNumbers, not view indexes; COL_case_id is 0, so it is also
	 * what an unassigned slot maps to.
	 */
	public static final int		COL_case_id			= 0;
	public static final int		COL_patient_name	= 1;
	private static final int	COL_appointment_date	= 2;
	private static final int	COL_add_date			= 3;
	private static final int	COL_update_date			= 4;
	private static final int	COL_lab_name			= 5;
	public static final int		COL_lab_id			= 6;
	public static final int		COL_attach_files	= 7;
	

	// column widths
	private static final int	CW_NAME_PART		= 100;
	private static final int	CW_ID				= 20;
	private static final int	CW_NAME_PART_SHORT	= 50;

	private int[]				m_ColNumbers;

	/**
	 * The list is kept as given and is not sorted until setData or sortData runs.
	 */
	public TableModelCasesBulk(String[][] columns, ArrayList<CCaseBulk> l) {
		m_listData = l;
		createColumns(columns);
	}

	/**
	 * Example: pairs (case id, 1), (lab name, 0), (lab id, 1) count two visible columns. Slot 0
	 * gets the case id, the lab name is mapped to slot 1 but hidden, and the lab id then
	 * overwrites slot 1. So view columns 0 and 1 show the case id and the lab id.
	 */
	public void createColumns(String columns[][]) {

		int nColumns = 0;

		// m_ColNumbers is sized by all configured entries while the view only shows the visible
		// ones, so visible entries are moved to the front to match view indexes.
		int x = columns.length;

		for (int i = 0; i < x; i++) {
			if (columns[i][1].equals("1"))
				nColumns++;
		}
		m_ColNumbers = new int[x];
		RxTableModel.ColumnData[] columnData = new RxTableModel.ColumnData[nColumns];

		int alignment;
		int col_index = 0;
		int width = 0;
		String label;
		JLabel imgLabel = null;
		boolean visible = false;
		for (int i = 0; i < x; i++) {
			alignment = JLabel.LEFT;
			label = columns[i][0];
			if (columns[i][1].equals("1"))
				visible = true;
			else
				visible = false;

			// A label matching no branch leaves its slot at 0, the case id, and keeps the width
			// chosen on the previous pass, which is 0 on the first.
			if (columns[i][0].equals(ResImg.L_DDXCaseId)) {
				m_ColNumbers[i] = COL_case_id;
				width = CW_ID;
			} else if (columns[i][0].equals(ResImg.L_DDXCasePatientAppointmentDate)) {
				m_ColNumbers[i] = COL_appointment_date;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXCasePatientName)) {
				m_ColNumbers[i] = COL_patient_name;
				width = CW_NAME_PART;
			} else if (columns[i][0].equals(ResImg.L_DDXCaseAddDate)) {
				m_ColNumbers[i] = COL_add_date;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXCaseUpdateDate)) {
				m_ColNumbers[i] = COL_update_date;
				width = CW_NAME_PART_SHORT;
			} else if (columns[i][0].equals(ResImg.L_DDXCaseLabName)) {
				m_ColNumbers[i] = COL_lab_name;
				width = CW_NAME_PART;
			} else if (columns[i][0].equals(ResImg.L_DDXCaseLabId)) {
				m_ColNumbers[i] = COL_lab_id;
				width = CW_ID;
			}else if (columns[i][0].equals(ResImg.L_DDXCaseFileNums)) {
				m_ColNumbers[i] = COL_attach_files;
				width = CW_ID;
			}		
			
			if (visible) {
				// col_index is never above i, so the entry is copied only onto a slot already
				// handled.
				m_ColNumbers[col_index] = m_ColNumbers[i];
				columnData[col_index++] = new RxTableModel.ColumnData(label, width, alignment);
			}
		}

		m_columns = columnData;
	}

	/**
	 * Sorting runs only after the base class has taken the list, and a null list skips it.
	 */
	public void setData(AbstractList p) {
		super.setData(p);
		if (p != null) {
			sortData();
		}
	}

	public boolean removeRow(Object e) {
		return false;
	}

	/**
	 * Null values are ignored, and any other value must be a String for the cast to succeed. The
	 * row index goes straight into the list.
	 */
	public void setValueAt(Object value, int row, int col) {
		if (value == null) {
			return;
		}

		String stringValue = (String) value;
		CCaseBulk ccb = (CCaseBulk) m_listData.get(row);
		if (m_ColNumbers[col] == COL_case_id) {
			ccb.setCase_id(stringValue);
		} else if (m_ColNumbers[col] == COL_patient_name) {
			ccb.setPatient_name(stringValue);
		} else if (m_ColNumbers[col] == COL_appointment_date) {
			ccb.setAppointment_date(stringValue);
		} else if (m_ColNumbers[col] == COL_add_date) {
			ccb.setAdd_date(stringValue);
		} else if (m_ColNumbers[col] == COL_update_date) {
			ccb.setUpdate_date(stringValue);
		} else if (m_ColNumbers[col] == COL_lab_name) {
			ccb.setLab_name(stringValue);
		} else if (m_ColNumbers[col] == COL_lab_id) {
			ccb.setLab_id(stringValue);
		} 
	}

	/**
	 * A null list yields empty text for every cell, and a field whose getter returns null shows as
	 * an empty string.
	 */
	public Object getValueAt(int row, int col) {
		if (m_listData == null) {
			System.out.println("(DEBUG)list data NULL");
			return "";
		}

		CCaseBulk ccb = (CCaseBulk) m_listData.get(row);

		String colval = null;
		if (m_ColNumbers[col] == COL_case_id) {
			colval = ccb.getCase_id();
		} else if (m_ColNumbers[col] == COL_patient_name) {
			colval = ccb.getPatient_name();
		} else if (m_ColNumbers[col] == COL_appointment_date) {
			colval = ccb.getAppointment_date();
		} else if (m_ColNumbers[col] == COL_add_date) {
			colval = ccb.getAdd_date();
		} else if (m_ColNumbers[col] == COL_update_date) {
			colval = ccb.getUpdate_date();
		} else if (m_ColNumbers[col] == COL_lab_name) {
			colval = ccb.getLab_name();
		} else if (m_ColNumbers[col] == COL_lab_id) {
			colval = ccb.getLab_id();
		} 
		
		return (colval != null ? colval : "");
	}

	// Public methods
	public void sortData() {

		// Sorts m_listData in place, skipping an empty or null list. Collections.sort is stable,
		// so rows that compare equal keep their order.
		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new CCaseBulkComparator(m_nSortCol, m_bSortAsc));
		}

	}

	@Override
	protected void createColumns(String[] columnString) {
	}

	private class CCaseBulkComparator implements Comparator {
		protected int		m_nSortCol;
		protected boolean	m_bSortAsc;

		public CCaseBulkComparator(int columnIndex, boolean sortAsc) {
			m_nSortCol = columnIndex;
			m_bSortAsc = sortAsc;
		}

		/**
		 * Objects that are not CCaseBulk compare as equal. Each branch compares the getter
		 * results case-insensitively, a null field first.
		 */
		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof CCaseBulk) || !(o2 instanceof CCaseBulk))
				return 0;

			
			CCaseBulk ccatA = (CCaseBulk) o1;
			CCaseBulk ccatB = (CCaseBulk) o2;
			// m_nSortCol is a view index, so it goes through the same map as cell access. Dates
			// are compared as text, so they sort by time only where their text format orders that
			// way.
			int result = 0;

			// sort by column
			if (m_ColNumbers[m_nSortCol] == COL_case_id) {
				result = StrTools.safeCompareCI(ccatA.getCase_id(), ccatB.getCase_id());
			} else if (m_ColNumbers[m_nSortCol] == COL_lab_id) {
				result = StrTools.safeCompareCI(ccatA.getLab_id(), ccatB.getLab_id());
			} else if (m_ColNumbers[m_nSortCol] == COL_lab_name) {
				result = StrTools.safeCompareCI(ccatA.getLab_name(), ccatB.getLab_name());
			} else if (m_ColNumbers[m_nSortCol] == COL_add_date) {
				result = StrTools.safeCompareCI(ccatA.getAdd_date(), ccatB.getAdd_date());
			} else if (m_ColNumbers[m_nSortCol] == COL_update_date) {
				result = StrTools.safeCompareCI(ccatA.getUpdate_date(), ccatB.getUpdate_date());
			} else if (m_ColNumbers[m_nSortCol] == COL_appointment_date) {
				result = StrTools.safeCompareCI(ccatA.getAppointment_date(), ccatB.getAppointment_date());
			} else if (m_ColNumbers[m_nSortCol] == COL_patient_name) {
				result = StrTools.safeCompareCI(ccatA.getPatient_name(), ccatB.getPatient_name());
			} 
			
			if (!m_bSortAsc)
				result = -result;
			return result;
		}
	}
	
}
