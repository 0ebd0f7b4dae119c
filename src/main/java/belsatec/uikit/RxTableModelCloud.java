/*
 * Abstract model for RxTableCloud that keeps rows in a List and columns in a ColumnData array. It
 * also keeps the sort column and direction, which the table's header click reads and changes
 * before calling sortData. Counts and titles come from the two fields, and a null list or array
 * counts as empty. Subclasses build the columns, remove rows and sort. setColumnWidths spreads any
 * extra width over the columns.
 */
package belsatec.uikit;

import java.io.Serializable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;

public abstract class RxTableModelCloud<T> extends AbstractTableModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
    /**
     * Arrow icons, loaded once, for the sorted column's header. Ascending uses the up icon.
     */
    public static final ImageIcon COLUMN_UP = ResBase.loadIcon("icon_sort_up.gif");
    public static final ImageIcon COLUMN_DOWN = ResBase.loadIcon("icon_sort_down.gif");
    
    protected List<T> m_listData = null;
    protected ColumnData[] m_columns = null;
    
    protected int m_nSortCol = 0;
    protected boolean m_bSortAsc = true;
    
    protected RxTableModelCloud() {
    }

    @SuppressWarnings("rawtypes")
	public void setData( List<T> data ) {
        m_listData = data;
    }
    
    public void addRow(T row) {
        // A null row is ignored. Rows added while the list is null are also dropped, for example
        // after resetData.
        if (m_listData == null || row == null) return;
        m_listData.add(row);
    }
    
    public abstract boolean  removeRow(Object entity);
    
    public int getRowCount() {
        return ( m_listData == null ? 0 : m_listData.size() );
    }
    
    public int getColumnCount() {
        return ( m_columns == null ? 0 : m_columns.length );
    }
    
    public String getColumnName( int column ) {
        // Once columns exist, the index must be within the array's range.
        return ( m_columns == null ? " " : m_columns[column].m_strTitle );
    }
    
    public Icon getColumnIcon( int column ) {
    	// Every column except the sorted one gets null, which clears its header arrow.
    	if( column == m_nSortCol) {
    		return m_bSortAsc ? COLUMN_UP : COLUMN_DOWN;
    	}
    	return null;
    }
    
    public boolean isCellEditable( int nRow, int nCol ) {
        return false;
    }
    
    public int getSortCol() {
    	return m_nSortCol;
    }
    
    public void setSortCol( int nCol ) {
    	m_nSortCol = nCol;
    }
    
    public void toggleSortAsc() {
    	m_bSortAsc = !m_bSortAsc;
    }
    
    public void resetData() {
        // Leaves the list null, so getRowCount returns 0 until setData is called.
        m_listData = null;
    }
    
    public ColumnData[] getColumns() {
    	return this.m_columns;
    }
    
    public int getWidth() {
    	int width = 0;
        if (m_columns != null) {
        	for (int i = 0; i < m_columns.length; i++) {
        		width += m_columns[i].getWidth();
        	}
        }
        return width;
    }
	
	/**
	 * A target width of 0 or less, no columns, or a target no wider than the current total changes
	 * nothing. Example: widths 60 and 40 with a target of 125 give diff 25 and wd 12, so the
	 * widths become 72 and 52 (total 124). The remainder of 1 goes to the last column, which
	 * becomes 53.
	 */
	public void setColumnWidths(int width) {
		if (width <= 0 || m_columns == null || m_columns.length <= 0) {
			return;
		}
		
		int diff = width - getWidth();
		if (diff > 0) {
			int wd = diff / m_columns.length;
			
			for (int i = 0; i < m_columns.length; i++) {
				int newWidth = m_columns[i].getWidth() + wd;
				m_columns[i].setWidth(newWidth);
			}
			
			int diff2 = width - getWidth();
			if (diff2 > 0) {
				m_columns[m_columns.length-1].setWidth(m_columns[m_columns.length-1].getWidth()+diff2);
			}
		}
	}
    
    abstract public void sortData();
    
    abstract protected void createColumns(String titles[]);
    
    /**
     * RxTableCloud reads each column's width from these entries when it builds its columns.
     */
    public class ColumnData implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		protected String m_strTitle;
        protected int m_nWidth;
        protected int m_nAlignment;
        
        private ColumnData() {
        }
        
        public ColumnData( String title, int width, int alignment ) {
            m_strTitle = title;
            m_nWidth = width;
            m_nAlignment = alignment;
        }
        
        public int getWidth() {
        	return m_nWidth;
        }
        
        public void setWidth(int width) {
        	m_nWidth = width;
        }
        
        public String getTitle() {
            return m_strTitle;
        }
    }
    
}
