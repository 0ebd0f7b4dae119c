/*
 * Read-only table model for the history list, with three columns headed by update-date, updated-by
 * and approved-by labels from ResDR. It owns a list of MedicalHistory entries and a parallel list
 * of tooltips that FocussedTable reads by row index. The row count comes from m_Rows, which the
 * constructor sets to zero and nothing here changes, and every cell reads as an empty string.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import sytavio.res.ResDR;

import evronia.typesg.MedicalHistory;

public class HistoryTableModel extends AbstractTableModel {

	private LinkedList<MedicalHistory> m_MedicalHistory;
	private int m_Rows;
	private MedicalHistoryPanel m_P;
        /**
         * One tooltip per row, read by FocussedTable at the hovered row index; a row at or beyond
         * the list's size shows ERROR there instead.
         */
        protected LinkedList<String> m_ToolTips;
	
	public HistoryTableModel(MedicalHistoryPanel p) {
		m_P=p;
		m_Rows=0;
		m_MedicalHistory = new LinkedList<MedicalHistory>();
                m_ToolTips = new LinkedList<String>();
		updateTips();   
	}

        public void updateTips() {
        }
        
        /**
         * Returns the list itself, so a caller that adds entries changes this model's data without
         * any change event being fired.
         */
        public LinkedList<MedicalHistory> getMedicalHistory() {
                return m_MedicalHistory;
        }
        
        public int getRows() {
		return m_Rows;
	}
        
	public String getColumnName(int column) {
		switch (column) {
                case 0: return ResDR.L_UPDATE_DATE;
		case 1: return ResDR.L_UPDATE_BY;
		case 2: return ResDR.L_APPROVED_BY;
		}
		// Any column index outside 0 to 2 gets the placeholder heading.
		return "?";
                }
	public void update() {
	}
	
	public int getRowCount() {
		return m_Rows;
	}

	public int getColumnCount() {
		return 3;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return "";
	}
        
    public boolean isCellEditable(int rowIndex, int columnIndex)  {
		return false;
    }
    
    public void setValueAt(Object newvalue, int rowIndex, int columnIndex) {
    	fireTableCellUpdated(rowIndex, columnIndex);
    }
	
}
