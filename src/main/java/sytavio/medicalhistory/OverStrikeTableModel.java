/*
 * Table model that shows medical-history attributes with one row per entry and one column per
 * configured attribute type. addEditRow appends editable rows at the end. Each row is an array of
 * MedHistAttr paired by position with a tool tip in m_ToolTips. Cells with status 1 render as HTML
 * with a line-through, and rows before the trailing edit rows refuse changes in setValueAt.
 */
package sytavio.medicalhistory;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;

import sytavio.res.ResDR;

import evronia.typesg.MedHistAttr;

class OverStrikeTableModel extends AbstractTableModel
{
    /**
     * Incremented alongside each append to m_MedHistAttrs; getRowCount reports this counter, not
     * the list size.
     */
    protected int rows = 0;

    private int cols = 0;

    protected LinkedList<MedHistAttr[]> m_MedHistAttrs; // The data

    protected LinkedList<String> m_ToolTips; // Tooltips of the rows
    
    private MedicalHistoryPanel mhp;

    private String[] m_ColumnNames;

    private int[] m_ColumnTypes; // db column names and numbers

    private boolean m_IsChiefConcern;
    
    private MedicalHistoryItem m_CC;

    private int m_CondC; // Condition code of active condition
    
    /**
     * One more than the number of edit rows added so far. It numbers the attribute types of the
     * next edit row and marks where the editable tail begins.
     */
    protected int newRows = 1;

    public OverStrikeTableModel(MedicalHistoryPanel mhp, 
    						String[] columnNames, 
                            int[] columnTypes, 
                            boolean isChiefConcern)
    {
        this.mhp = mhp;
        m_ColumnNames = columnNames;
        m_ColumnTypes = columnTypes;
        cols = m_ColumnNames.length;
        m_IsChiefConcern = isChiefConcern;
        rows = 0;
        // The data list starts empty; rows are appended by addEditRow.
        m_MedHistAttrs = new LinkedList<MedHistAttr[]>();
        new LinkedList<String>();
        m_ToolTips = new LinkedList<String>();

        m_CC = null;
        // For a chief-concern table, the first category item flagged as chief concern supplies the
        // condition code. Otherwise, or when none is found, m_CondC stays 0 and new rows carry
        // group 0.
        if (m_IsChiefConcern)
        {
            Iterator it = MedicalHistoryCategory.getItems()
                    .iterator();
            while (it.hasNext())
            {
                MedicalHistoryItem tmp = (MedicalHistoryItem) it.next();
                if (tmp.isChiefConcern())
                {
                    m_CC = tmp;
                    break;
                }
            }
        }

        if ((m_IsChiefConcern) && (m_CC != null))
        {
            m_CondC = m_CC.getConditionCode();            
        }
    }
    
    public void addEditRow() {
    	
    	// Add edit row to end of table
    	MedHistAttr mha[] = new MedHistAttr[cols];
    	for(int x=0; x<cols; x++) {
        	MedHistAttr tmp = new MedHistAttr();
        	tmp.setAttrGroup(m_CondC);
        	// Each edit row shifts the column types by 50 times its sequence number, so column
        	// type 3 becomes 53 in the first edit row and 103 in the second.
        	tmp.setAttrType(m_ColumnTypes[x] + newRows*50);
        	mha[x] = tmp;
    	}
    	m_MedHistAttrs.add(mha);
    	// A tool tip is added for every row so m_ToolTips stays aligned with m_MedHistAttrs.
    	m_ToolTips.add(ResDR.L_ADD_NEW_TOOLTIP);
    	rows++;
    	
    	// Increment number of edit rows
    	newRows++;
    }
    
    public void removeEditRow(int row) {
    }
    
    public void update() {
        fireTableStructureChanged();
    }

    public String getColumnName(int col)
    {
        return m_ColumnNames[col];
    }

    public int getRowCount()
    {
        return rows;
    }

    public int getColumnCount()
    {
        return cols;
    }

    /**
     * Returns a single space for a missing row array or a missing cell; the row index must be
     * below the list size or LinkedList.get throws.
     */
    public Object getValueAt(int row, int col)
    {
    	MedHistAttr tmpA[] = m_MedHistAttrs.get(row);
    	if (tmpA == null) {
    		return " ";
    	}
    	MedHistAttr tmp = tmpA[col];
    	if (tmp == null) {
    		return " ";
    	}
       	
    	if (tmp.getAttrStatus() == 1) {
    		return "<html><body><font " + "style=\"text-decoration:line-through\">" + tmp.getStringValue() + "</font></body></html>";
    	}
    	else {
    		return tmp.getStringValue();
    	}
    }

    /**
     * With 5 rows and newRows at 3 (two edit rows), rows 0 to 2 are read-only and rows 3 and 4 are
     * editable.
     */
    public boolean isCellEditable(int row, int col)
    {
        // Rows before the edit rows (newRows - 1 of them, at the end) are read-only history.
        if (row < rows - (newRows - 1)) {
        	return false;
        }
    	return true;
    }

    public void setValueAt(Object value, int row, int col)
    {

        // Read-only rows still fire a cell update so the view redraws the stored value instead of
        // the typed text. Edit rows fire only when updateMDH returns true.
        if (row < rows - (newRows - 1))
        {
            // Unmodifiable past rows 
        	fireTableCellUpdated(row, col);
        	return;
        }
        else {
        	if (!updateMDH(value, row, col)) {
            	return;
        	}
        	
            fireTableCellUpdated(row, col);
        }
    }
    
    public boolean updateMDH(Object value, int row, int col) {
        return true;
    }

    public OverStrikeTableModel toggleOverstrike(int row, int col, String reason)
    {
    	return this;
    }

}
