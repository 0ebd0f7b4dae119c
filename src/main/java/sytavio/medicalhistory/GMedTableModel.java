/*
 * Read-only table model with four medication columns whose headings come from ResDR. It reports
 * zero rows and an empty string for every cell, so a table using it shows headings only. update
 * makes the table rebuild its columns from these headings.
 */
package sytavio.medicalhistory;

import javax.swing.table.AbstractTableModel;

import sytavio.res.ResDR;

public class GMedTableModel extends AbstractTableModel {

	private MedicalHistoryPanel m_P;

	public GMedTableModel(MedicalHistoryPanel p) {
		m_P=p;
	}

	public String getColumnName(int column) {
		switch (column) {
		case 0: return ResDR.L_HISTORY_ITEM;
		case 1: return ResDR.L_MEDICATION_TYPE;
		case 2: return ResDR.L_ACTUAL_MEDICATION;
		case 3: return ResDR.L_MEDICATION_DOSE;
		}
		// Any column index outside 0 to 3 gets the placeholder heading.
		return "?";
	}
	
	public void update() {
		// A structure change makes the table re-read the column count and headings, not only
		// redraw the rows.
		fireTableStructureChanged();
	}
	
	public int getRowCount() {
		return 0;
	}

	public int getColumnCount() {
		return 4;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return "";
	}
        
    public boolean isCellEditable(int rowIndex, int columnIndex)  {
		return false;
    }
    
    public void setValueAt(Object newvalue, int rowIndex, int columnIndex) {
    	// Only announces the change to listeners; no value is stored.
    	fireTableCellUpdated(rowIndex, columnIndex);
    }

	public void addRow(String item, String type, String act, String dose) {
		new GMedRowData(item, type, act, dose);
	}
	
}
