package vallanix.admin.resource;

import java.util.Collections;
import java.util.Comparator;

import javax.swing.JLabel;

import belsatec.uikit.RxTableModel;
import ralradex.tools.StrTools;

import vallanix.res.ResourceLabels;

import solmetra.typesg.Clinic;

/**
 * Display Clinic in a light weight JTable.
 * 
 */
public class TableModelClinic extends RxTableModel {

	private static final int COL_ID    = 0;
	private static final int COL_NAME  = 1;

	private static final int CW_ID =     150;
	private static final int CW_NAME =   400;

	/**
	 * Constructor
	 */
	public TableModelClinic(){
		createColumns(null);
	}


	protected void createColumns(String[] columnNames)
	{
		String[] columns = new String[]{
				ResourceLabels.L_ClinicID,
				ResourceLabels.L_ClinicName,
		};

		m_columns = new ColumnData[]{
				new ColumnData(columns[COL_ID], CW_ID, JLabel.LEFT),
				new ColumnData(columns[COL_NAME], CW_NAME, JLabel.LEFT),
		};

    }


	public Object getValueAt(int row, int col) {
		if (m_listData == null){
			// Before any data is set every cell reads as an empty string.
			return ""; // get rid of NullPointerException
		}
		
		Clinic clinic = (Clinic)m_listData.get(row);
		String strValue = null;
		if (col == COL_ID){
			strValue = clinic.getExternalID();
		}
		else if (col == COL_NAME){
			strValue = clinic.getClinicName();
		}
		// A null ID or name is shown as an empty string.
		return (strValue != null ? strValue : "");
	}

	/**
	 * Overridden removeRow to recognize objects of Clinic.<p>
	 * If a clinic with the same Clinic ID exists in list, then remove it and return true.
	 * 
	 * @param object       Clinic-object to remove
	 * @return             <i>true</i> if data was removed, <i>false</i> otherwise.
	 */
	public boolean removeRow(Object object) {
		boolean removed = false;
		
		if (object instanceof Clinic && m_listData != null) {
			int nSize = m_listData.size();
			int id = ((Clinic)object).getClinicID();
			
			// Only the first clinic with a matching ID is removed; the loop stops once one is
			// found.
			for (int idx=0; !removed && idx<nSize; idx++) {
				if (((Clinic)m_listData.get(idx)).getClinicID() == id) {
					m_listData.remove(idx);
					removed = true;
				}
			}
			
		}
		return removed;
	}
	

	public void sortData() {
		if (m_listData != null && m_listData.size() > 0) {
			Collections.sort(m_listData, new ClinicComparator(m_nSortCol, m_bSortAsc));
		}
	}

	/**
	 * Comparator to compare two Clinic-Objects.<pre>
	 * Comparison for:
	 *   <i>Clinic ID  and Clinic name</i>
	 */
	private class ClinicComparator implements Comparator<Object> {
		protected int m_nSortCol;
		protected boolean m_bSortAsc;

		public ClinicComparator(int sortCol, boolean sortAsc) {
			m_nSortCol = sortCol;
			m_bSortAsc = sortAsc;
		}

		public int compare(Object o1, Object o2) {
			if (!(o1 instanceof Clinic) || !(o2 instanceof Clinic)) {
				// Objects that are not clinics compare as equal.
				return 0;
			}
			Clinic clinic1 = (Clinic)o1;
			Clinic clinic2 = (Clinic)o2;
			int result = 0;

			if (m_nSortCol == COL_ID) {
				// Sorting by ID compares external IDs case-sensitively, and a null external ID
				// sorts first.
				result = StrTools.safeCompare(clinic1.getExternalID(), clinic2.getExternalID());
			}
			else if (m_nSortCol == COL_NAME) {
				// Clinic names are compared with String.compareTo, so uppercase sorts before
				// lowercase.
				result = clinic1.getClinicName().compareTo(clinic2.getClinicName());
			}

			// A descending sort just negates the result, so equal rows stay equal.
			if (!m_bSortAsc)  {
				result = -result;
			}
			return result;
		}
	}
}
