/*
 * Shows the rows of an RxTableModelCloud in a Swing table, builds the table's columns from the
 * model's column data, and sorts the rows when a header is clicked. A header click goes through
 * ColumnListener, which updates the model's sort column or direction, puts the sort icon on each
 * header label, calls the model's sortData, and then fires a whole-table change. resetTable,
 * setTableData, addRow and removeRow pass the change to the model and then call onTableChanged so
 * the view reads the model again. The default renderer styles every cell through setLabelStyle,
 * with a light or dark scheme chosen by m_Black.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.datatips.DataTipManager;

public class RxTableCloud extends JTable {
	
    // sorts the table when a column header is clicked
    class ColumnListener extends MouseAdapter {

        /**
         * Turns the click's X position into a view column and then into a model column. Clicking
         * the current sort column flips the direction. Clicking any other column makes it the sort
         * column and keeps the current direction, because setSortCol does not touch m_bSortAsc.
         */
        public void mouseClicked(MouseEvent e) {
        	
        	if (m_model == null) {
				return;
			}
        	
        	if (m_model.getRowCount() < 2) {
				return; // fewer than two rows, nothing to sort
			}
        	
            TableColumnModel colModel = getColumnModel();
            int index = colModel.getColumnIndexAtX(e.getX());
            if (index < 0) { // click outside of any column
                return;
            }
            int modelIndex = colModel.getColumn(index).getModelIndex();
            
            if (modelIndex < 0) { // no column is selected
                return;
            }
            // Example: the table is sorted ascending by column 2. Clicking column 2 again sorts it
            // descending. Clicking column 0 then sorts by column 0, still descending.
            if (m_model.getSortCol() == modelIndex) {
            	m_model.toggleSortAsc();
            } else {
            	m_model.setSortCol(modelIndex);
            }

            // Column i of the column model is indexed by the model's column count. That matches
            // because init adds exactly one column per model column and reordering is turned off.
            // The JLabel cast holds for headers made by createDefaultRenderer. getColumnIcon
            // returns null for every unsorted column, which removes the old arrow.
            for (int i=0; i<m_model.getColumnCount(); i++) {
                TableColumn column = colModel.getColumn(i);
                int columnModelIndex = column.getModelIndex();
                JLabel ch = (JLabel)column.getHeaderRenderer();
                ch.setIcon(m_model.getColumnIcon(columnModelIndex));
            }

            getTableHeader().repaint();

            // The data must be sorted before the whole-table event is fired, so the rows read
            // again are already in the new order.
            m_model.sortData();
            tableChanged(new TableModelEvent(m_model));
            RxTableCloud.this.repaint();
        }
    }
	
    /**
     * Set only when the model passed to init is an RxTableModelCloud, and otherwise left null.
     * Header sorting and onTableChanged do nothing while it is null.
     */
    protected RxTableModelCloud m_model;
    /**
     * Sum of the column widths taken from the model's ColumnData, added up in init. Example:
     * widths 100, 50 and 80 give 230.
     */
    protected int m_nWidth = 0;

    // black theme
    public boolean m_Black = false;

    private RxTableCloud() {
		// default
	}
    
    public RxTableCloud(TableModel model) {
    	init(model, true);
	}
    
    public RxTableCloud(RxTableModelCloud data) {
    	this(data, true);
    }

    public RxTableCloud(RxTableModelCloud data, boolean dataTip) {
    	init(data, dataTip);
    }

    /**
     * Auto-creation of columns is turned off before setModel so that JTable does not build its own
     * columns. Each TableColumn(k, width) then ties view column k to model index k and gets its
     * own centered header renderer. With a plain TableModel, auto-creation stays on and JTable
     * builds the columns itself.
     */
    private void init(TableModel data, boolean dataTip) {
		
    	if (data instanceof RxTableModelCloud) {
    		m_model = (RxTableModelCloud) data;
    	}
        m_nWidth = 0;
        setRowHeight(RomexisLookAndFeel.getFontSize() + 4);
        if (data instanceof RxTableModelCloud) {
            setAutoCreateColumnsFromModel(false);
        }
        setModel(data);
        if (dataTip) {
			DataTipManager.get().register(this);
		}
        if (data instanceof RxTableModelCloud) {
	        RxTableModelCloud.ColumnData[] cols = m_model.getColumns();
	        for (int k = 0; k < m_model.getColumnCount(); k++) {
	            m_nWidth += cols[k].getWidth();
	            TableColumn column = new TableColumn(k, cols[k].getWidth());
	            TableCellRenderer renderer = createDefaultRenderer();
	            column.setHeaderRenderer(renderer);
	            addColumn(column);
	        }
        }
        JTableHeader header = getTableHeader();
        header.setUpdateTableInRealTime(true);
        header.addMouseListener(new ColumnListener());
        // With reordering off, view and model column order stay the same, which the icon loop in
        // ColumnListener depends on.
        header.setReorderingAllowed(false);
        getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        onTableChanged();
        setShowGrid(false);
        setSelectionBackground(new Color(81, 129, 209));
        setSelectionForeground(Color.white);
        // The grid is off and spacing is zero because the column separators are drawn by the matte
        // borders in setLabelStyle.
        setIntercellSpacing(new Dimension(0, 0));
        setRowHeight(RomexisLookAndFeel.getFont().getSize()+6);
        // m_Black is read each time a cell is drawn, so a change to it takes effect on the next
        // repaint.
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {

				Component c = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);

				if (c instanceof JLabel) {
					JLabel label = (JLabel) c;
					setLabelStyle(table, label, isSelected, hasFocus, row, column, m_Black);
				}

				return c;
			}
		});
    }
    
    /**
     * Sets the renderer on every column present now. A column renderer takes precedence over the
     * default Object renderer set in init. Columns added later keep the default.
     */
    public void setCellRenderer(TableCellRenderer renderer) {
    	
    	TableColumnModel columnModel = getColumnModel();
    	
    	for (int i = 0; i < columnModel.getColumnCount(); i++) {
			
    		TableColumn column = columnModel.getColumn(i);
    		
    		column.setCellRenderer(renderer);
		}
    	
    }

    /**
     * Apply style to JLabel cell renderer
     */
	public static void setLabelStyle(JTable table, JLabel label,
			boolean isSelected, boolean hasFocus, int row, int column,
			boolean black) {

		Color clrWhteFore = Color.BLACK;
		Color clrEvenBkg = Color.WHITE;
		Color clrOddBkg = LAFConstants.TABLE_BACKGROUND;

		Color clrSelFore = Color.WHITE;
		Color clrSelBkg = new Color(81, 129, 209);
		Color clrSelBrd = new Color(51, 99, 179);
		Color clrGridBrd = new Color(220, 220, 220);
		Color clrGridSelBrd = new Color(101, 149, 229);

		if (black) {

			clrWhteFore = Color.WHITE;
			clrEvenBkg = Color.DARK_GRAY.darker();
			clrOddBkg = Color.BLACK;

			clrSelFore = Color.BLACK;
			clrSelBkg = Color.LIGHT_GRAY;
			clrSelBrd = Color.GRAY;
			clrGridBrd = Color.GRAY;
			clrGridSelBrd = Color.DARK_GRAY;

			if (!label.getFont().isBold()) {
				label.setFont(label.getFont().deriveFont(Font.BOLD));
			}
		}

		// Unselected rows are striped. Example: row 4 gets clrEvenBkg and row 5 gets clrOddBkg. A
		// selected row ignores the stripe.
		if (!isSelected) {
			label.setForeground(clrWhteFore);
			if (row % 2 == 0) {
				label.setBackground(clrEvenBkg);
			} else {
				label.setBackground(clrOddBkg);
			}
		} else {
			label.setForeground(clrSelFore);
			label.setBackground(clrSelBkg);
		}

		Border b1 = null;
		Border b2 = null;

		MatteBorder m;
		// Every cell gets a 1-pixel right line as a column separator, plus 2 pixels of padding on
		// the left and right.
		m = BorderFactory.createMatteBorder(0, 0, 0, 1,
				isSelected ? clrSelBrd : clrGridBrd);
		Border x = BorderFactory.createEmptyBorder(0, 2, 0,
				2);

		MatteBorder mt = null;
		// Example: rows 4 and 5 are both selected. Row 5 finds row 4 in the selection and gets a
		// 1-pixel top line, which separates the two selected rows. Row 4 gets this line only if
		// row 3 is also selected.
		if (isSelected && row > 0) {
			int rows[] = table.getSelectedRows();
			boolean above = false;
			for (int i : rows) {
				if (i == row - 1) {
					above = true;
					break;
				}
			}
			if (above) {
				mt = BorderFactory.createMatteBorder(1, 0, 0, 0,
						clrGridSelBrd);
			}
		}

		// The last column has no right separator, only the padding and any top line.
		if (column == table.getColumnCount() - 1) {
			if (mt == null) {
				label.setBorder(x);
			} else {
				label.setBorder(BorderFactory.createCompoundBorder(mt, x));
			}
		} else {
			if (mt == null) {
				label.setBorder(BorderFactory
						.createCompoundBorder(m, x));
			} else {
				label.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(mt, m), x));
			}
		}
	}
	
    /**
     * Removes all of the data from table.
     */
    public void resetTable() {
        // resetData drops the model's list, so the row count becomes 0 before the refresh.
        m_model.resetData();
        onTableChanged();
    }
    
    /**
     * Sets data for the table.
     * @param data the list containing the table's data
     */
    public void setTableData( List data ) {
        // A null list is still stored in the model, but the method returns before the model is
        // bound again or refreshed.
        m_model.setData(data);
        if (data == null) {
        	return;
        }
        setModel(m_model);
        onTableChanged();
    }
    
    /**
     * Adds a row of data to the list. List needs to be instantiated before this.
     * @param row the row to be added to data
     */
    public void addRow( Object row ) {
        // The model ignores a null row, or a row added while its list is null. Afterwards the last
        // row is selected: with 3 rows, index 2.
        m_model.addRow(row);
        onTableChanged();
        int rc = getRowCount();
        getSelectionModel().setSelectionInterval( rc-1, rc-1 );
    }
    
    public void removeRow(Object entity) {
    	// Refreshes the table and clears the selection only when the model reports that a row was
    	// removed.
    	if (m_model.removeRow(entity)) {
    		onTableChanged();
            getSelectionModel().setSelectionInterval(-1, -1);
    	}
    }
    
    public void onTableChanged() {
    	if (m_model != null) {
    		tableChanged( new TableModelEvent(m_model) );
    	}
    }
    
    /**
     * Gets the table model from this table.
     * @return the table model
     */
    public RxTableModelCloud getTableModel() {
    	return m_model;
    }
    
    /**
     * Creates a default renderer for column headers.
     * @return the cell renderer
     */
    protected TableCellRenderer createDefaultRenderer() {
    	
        DefaultTableCellRenderer label = new DefaultTableCellRenderer() {

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
            	// The header's colors are copied each time a header cell is drawn, so the header
            	// labels follow the header's current colors.
            	if (table != null) {
					JTableHeader header = table.getTableHeader();
					if (header != null) {
						setForeground(header.getForeground());
						setBackground(header.getBackground());
					}
				}
            	
                if(value == null) {
                	setText("");
                } else { 
                	setText( value.toString() );
                }
                
                // Uses the look and feel's standard header cell border.
                setBorder(UIManager.getBorder("TableHeader.cellBorder"));
                
                return this;
            }
        };
        
        label.setHorizontalAlignment( DefaultTableCellRenderer.CENTER );       
        return label;
    }
    
}
