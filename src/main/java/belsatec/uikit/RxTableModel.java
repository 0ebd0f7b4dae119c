/*
 * Base table model that keeps rows in an AbstractList, column descriptions in a ColumnData array,
 * and the current sort column and direction. The base class answers row counts, column counts and
 * titles from these fields, treats a null list or array as empty, and makes every cell read-only.
 * Subclasses supply column creation, row removal and the sort. getColumnIcon turns the sort state
 * into an arrow icon for the sorted column, and setColumnWidths widens the columns to fill a
 * target width.
 */
package belsatec.uikit;

import java.io.Serializable;
import java.util.AbstractList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import belsatec.res.ResBase;

public abstract class RxTableModel<T> extends AbstractTableModel implements Serializable {

	private static final long serialVersionUID = 1L;
	
    /**
     * Loaded once and shared by every instance and subclass.
     */
    public static final ImageIcon COLUMN_UP = ResBase.loadIcon("icon_sort_up.gif");
    public static final ImageIcon COLUMN_DOWN = ResBase.loadIcon("icon_sort_down.gif");
    
    @SuppressWarnings("rawtypes")
	protected AbstractList<T> m_listData = null;
    protected ColumnData[] m_columns = null;
    
    /**
     * The sort starts on column 0, ascending.
     */
    protected int m_nSortCol = 0;
    protected boolean m_bSortAsc = true;
    
    protected RxTableModel() {
    }

    @SuppressWarnings("rawtypes")
	public void setData( AbstractList<T> data ) {
        m_listData = data;
    }
    
    public void addRow(T row) {
        // A null row, or a row added while no list is set, is dropped without notice.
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
    
    /**
     * The list is dropped rather than emptied, so addRow does nothing until setData supplies a new
     * list.
     */
    public void resetData() {
        m_listData = null;
    }
    
	public void editDataAt( int row, T newData ){
        // List.set throws for a row outside the list's range. With no list set, this call fails.
        m_listData.set(row, newData);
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
	 * Only widens the columns, and never narrows them. Example: widths 100, 50 and 80 (total 230)
	 * with a target of 300 give diff 70 and wd 23, so the widths become 123, 73 and 103 (total
	 * 299). The remaining 1 then goes to the last column, which becomes 104.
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
     * An inner class, so each instance belongs to an enclosing model instance.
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
