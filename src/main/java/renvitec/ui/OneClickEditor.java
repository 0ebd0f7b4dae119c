/*
 * Cell editor that starts on a single click but never shows an editor. A click on column 2 of a
 * table backed by ContentTableModel flips that row's m_Breaks flag and refreshes the table. Every
 * click, in any column, ends editing at once.
 */
package renvitec.ui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

class OneClickEditor extends DefaultCellEditor {
  public OneClickEditor() {
    super(new JTextField(""));
    setClickCountToStart(1);
  }
  @Override
  public Component getTableCellEditorComponent(JTable table,
                                               Object value,
                                               boolean isSelected,
                                               int row, int column) {
      
      if (column==2 && (table.getModel() instanceof ContentTableModel)){
          ContentTableModel tm=(ContentTableModel)table.getModel();
          // Toggle the flag for the clicked row, using the row index passed in by the table.
          if (tm.m_Breaks[row]){
              tm.m_Breaks[row]=false;
          } else {
              tm.m_Breaks[row]=true;
          }
          table.repaint();
          tm.fireTableDataChanged();
      }
      // Editing ends straight away and null is returned, so the table drops the edit and the text
      // field is never shown; the click works only as a toggle.
      fireEditingStopped();
      return null;
  }
}
