/*
 * A JTable that acts as a view over an RxTableModel. init builds explicit TableColumns from the
 * model's ColumnData widths, limits selection to single rows and installs a default renderer that
 * styles every cell through setLabelStyle. Data changes go through the model (setTableData,
 * addRow, removeRow, resetTable) and are then announced by onTableChanged as an all-rows-changed
 * event. Header clicks change or toggle the model's sort column, refresh the header icons, sort
 * the model and reload the view. m_Black switches the cell palette between dark and light.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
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

/**
 * Model-view splitted JTable component.
 * All data are stored in RxTableModel; the table itself performs the
 * function of view only.
 * 
 */
public class RxTable extends JTable {
    private RxTable () {
    }
    
    /**
     * A plain TableModel leaves m_model null, so JTable creates the columns itself, while
     * onTableChanged and header sorting do nothing.
     */
    public RxTable (TableModel model) {
        super ();
        init (model, true);
    }

    public RxTable (RxTableModel model) {
        this (model, true);
    }
    
    public RxTable (RxTableModel model, boolean bDataTipsAvailable) {
        init (model, bDataTipsAvailable);
    }
    
    private void init (TableModel model, boolean bDataTipsAvailable) {
        if (model instanceof RxTableModel) {
            m_model = (RxTableModel)model;
        }
        
        m_nWidth = 0;
        // Provisional height only; it is replaced below by the font size plus 6.
        setRowHeight (RomexisLookAndFeel.getFontSize() + 4);
        
        if (model instanceof RxTableModel) {
            // Auto-creation is disabled before setModel so that the columns built from ColumnData
            // below are the only ones; otherwise setModel would add default columns and the loop
            // would duplicate them.
            setAutoCreateColumnsFromModel (false);
        }
        setModel (model);
        
        if (bDataTipsAvailable) {
            DataTipManager.get ().register(this);
        }
    	
        if (model instanceof RxTableModel) {
            // Column widths are summed into m_nWidth, e.g. widths 80 and 120 give 200. Each header
            // renderer comes from createDefaultRenderer, which ColumnListener later casts to
            // JLabel to show sort icons.
            RxTableModel.ColumnData colData[] = m_model.getColumns ();
            for (int i = 0; i < m_model.getColumnCount (); i++) {
                RxTableModel.ColumnData colWidth = colData[i];
                m_nWidth += colWidth.getWidth ();
                TableColumn column = new TableColumn (i, colWidth.getWidth ());
                column.setHeaderRenderer (createDefaultRenderer ());
                addColumn (column);
            }
        }
        
        JTableHeader header = getTableHeader ();
        header.setUpdateTableInRealTime (true);
        header.addMouseListener (new ColumnListener ());
        // ColumnListener walks columns by view index up to the model's column count, which relies
        // on the columns staying in model order.
        header.setReorderingAllowed (false);
        getSelectionModel ().setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
        onTableChanged ();
        
        setShowGrid (false);
        setSelectionBackground (new Color (81, 129, 209));
        setSelectionForeground (Color.white);
        setIntercellSpacing (new Dimension (0, 0));
        
        setRowHeight (RomexisLookAndFeel.getFont().getSize() + 6);
        // m_Black is read at render time, so changing it affects the next repaint without
        // reinstalling the renderer.
        setDefaultRenderer(Object.class, 
        new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
                    Component c = super.getTableCellRendererComponent(table,
                        value, isSelected, hasFocus,
                            row, column);
                    if (c instanceof JLabel) {
                        setLabelStyle(table,(JLabel)c,isSelected, hasFocus, row, column, m_Black);
                    }
                return c;
            }
        });
    }
    
    /**
     * Only columns that exist now get the renderer; columns added later keep the default one.
     */
    public void setCellRenderer(TableCellRenderer renderer) {
        TableColumnModel tc = getColumnModel();
        for (int i = 0; i < tc.getColumnCount(); i++) {
            tc.getColumn(i).setCellRenderer(renderer);
        }
    }

    /**
     * Unselected rows alternate backgrounds: even rows use backColor0 and odd rows use backColor1,
     * so row 3 gets backColor1. Selected rows use the selection colours. Every column but the last
     * gets a 1 px right separator, and all cells get 2 px side padding.
     */
    public static void setLabelStyle(
        JTable table, JLabel label, boolean isSelected, boolean hasFocus, 
        int row, int column, boolean m_Black) {

        Color foregroundColor = m_Black ? Color.WHITE : Color.BLACK;
        Color backColor0 = m_Black ? Color.DARK_GRAY.darker() : Color.WHITE;
        Color backColor1 = m_Black ? Color.BLACK : LAFConstants.TABLE_BACKGROUND;
        Color selectedRowColor = m_Black ? Color.BLACK : Color.WHITE;
        Color selectionColor = m_Black ? Color.LIGHT_GRAY: new Color(81,129,209);

        Color innercellBorderColor = m_Black ? Color.GRAY: new Color(51,99,179);
        Color innercellBorderNotSelColor = m_Black ? Color.GRAY: new Color(220, 220, 220);
        Color cellBorder = m_Black ? Color.DARK_GRAY: new Color(101,149,229); 

        // bold font for black skin
        if (m_Black && !label.getFont().isBold()) {
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }                         
        
        
        // unselected rows alternate background colors
        if (!isSelected) {
            label.setForeground(foregroundColor);
            if (row%2 == 0) {
                label.setBackground(backColor0);
            } else {
                label.setBackground(backColor1);
            }
        } else {
            label.setForeground(selectedRowColor); 
            label.setBackground(selectionColor);
        } 
        Border borderAbove = null;
        Border borderAfter = null;
        
        Border borderCentral = BorderFactory.createMatteBorder(0, 0, 0, 1, (isSelected ? innercellBorderColor : innercellBorderNotSelColor));
        
        Border borderOutter = BorderFactory.createEmptyBorder(0, 2, 0, 2);

        Border borderSelectedLine = null;

        boolean found = false;
        // A selected row gets a top line only when the row directly above it is also selected,
        // which marks the boundaries inside a block of selected rows.
        if (isSelected) {
            if(row > 0) {
                int[] rows = table.getSelectedRows();
                for (int r : rows) {
                    if (r == row -1) {
                        found= true;
                        break;
                    }
                }
            }
            // selected rows
            if(row > 0 && found) {
                //.. line in the upper part
                borderSelectedLine = BorderFactory.createMatteBorder(1, 0, 0, 0, cellBorder);
            }
        }
        
        if (column == table.getColumnCount() -1) {
            //last cell
            if(borderSelectedLine == null) {
                label.setBorder(borderOutter);    
            } else {
                label.setBorder(BorderFactory.createCompoundBorder(borderSelectedLine, borderOutter));
            }
        } else if(borderSelectedLine == null) {                
            label.setBorder(BorderFactory.createCompoundBorder(borderCentral, borderOutter));
        } else {
            label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(borderSelectedLine,borderCentral), 
                borderOutter));
        }
    
    }

    public void resetTable() {
        // The model is cleared first so that the following refresh shows the empty state.
        m_model.resetData ();
        onTableChanged ();
    }
    
    public void setTableData(AbstractList data) {
        // Null data is still passed to the model, but then no refresh happens. Re-setting the same
        // model keeps the hand-built columns because auto-creation is off.
        m_model.setData (data);
        if (data != null) {
            setModel (m_model);
                                                onTableChanged ();
        }
    }

    /** 
     * Add row to table
     * @param row Data object, which fits this table.
     */
    public void addRow(Object row) {
        m_model.addRow (row);
        onTableChanged ();
        int rowCount = getRowCount();
        ListSelectionModel selectionModel = getSelectionModel();
        // Selects the table's last row after the refresh.
        selectionModel.setSelectionInterval(rowCount-1, rowCount-1);
    }

    /** 
     * Remove row from table
     * @param row Data object to be removed from the table.
     */
    public void removeRow(Object row) {
        // The refresh and the selection change happen only when the model reports the row was
        // removed.
        if (m_model.removeRow (row)) {
            onTableChanged ();
            getSelectionModel().setSelectionInterval(-1, -1);
        }
    }

    /**
     * Notify table about any data changes.
     * Forces table update.
     */
    public void onTableChanged () {
        // Tables built from a plain TableModel have no m_model, so the call does nothing for them.
        if (m_model != null) {
            tableChanged (new TableModelEvent (m_model));
        }
    }
 
    /**
     * Retrieve table data model for advanced operations
     * like manual sorting or searching.
     */
    public RxTableModel getTableModel() {
        return m_model;
    }

    /**
     * Each call returns the renderer itself, recoloured from the table header and bordered with
     * the look-and-feel's header cell border. A null value shows as empty text.
     */
    protected TableCellRenderer createDefaultRenderer () {
        DefaultTableCellRenderer label = new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent (JTable table, Object value, 
                boolean isSelected, boolean hasFocus, int row, int column) {
                
                if (table != null) {
                    JTableHeader header = table.getTableHeader ();
                    if (header != null) {
                        setForeground (header.getForeground ());
                        setBackground (header.getBackground ());
                    }
                }
                
                setText ((value == null) ? "" : value.toString ());
                setBorder (UIManager.getBorder ("TableHeader.cellBorder"));
                return this;
            }
        };
        label.setHorizontalAlignment (SwingConstants.CENTER);
        return label;
    }
    
    protected RxTableModel m_model;
      
    /**
     * Sum of the column widths computed in init.
     */
    protected int       m_nWidth = 0;
    
    
    public boolean      m_Black = false;
    
    class ColumnListener extends MouseAdapter {
        public void mouseClicked (MouseEvent e) {
        
            // Fewer than two rows means sorting has no visible effect, so the click is ignored.
            if ((m_model == null) || (m_model.getRowCount () < 2)) {
                return;
            }
        
            TableColumnModel colModel = getColumnModel ();
            int modelIndex;
            int viewIndex = colModel.getColumnIndexAtX (e.getX ());
            modelIndex = colModel.getColumn (viewIndex).getModelIndex ();
            if (modelIndex < 0) {
                return;
            }
            // Clicking the current sort column flips the direction; clicking another column makes
            // it the sort column.
            if (m_model.getSortCol () == modelIndex) {
                m_model.toggleSortAsc ();
            } else {
                m_model.setSortCol (modelIndex);
            }

            for (int i = 0; i < m_model.getColumnCount (); i++) {
                TableColumn column = colModel.getColumn (i);
                int columnModelIndex = column.getModelIndex ();
                JLabel hdr = (JLabel)column.getHeaderRenderer ();
                hdr.setIcon (m_model.getColumnIcon (columnModelIndex));
            }
            
            // The header repaint shows the new icons, and the model is sorted before the table is
            // told that all rows changed.
            getTableHeader ().repaint ();
            m_model.sortData ();
            tableChanged (new TableModelEvent (m_model));
            repaint ();
        }
    }
}
