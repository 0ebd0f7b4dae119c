/*
 * Table cell editor that edits a cell through a black-bordered combo box filled with the given
 * strings; the editor component comes unchanged from the default cell editor.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;

class MyComboBoxEditor extends DefaultCellEditor {
    public MyComboBoxEditor(String[] items) {
      super(new JComboBox(items));
      ((JComponent) getComponent()).setBorder(BorderFactory.createLineBorder(Color.black));
      // Editing starts only on a double click, so a single click just selects the cell instead of
      // opening the combo box.
      setClickCountToStart(2);
    }
    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value, boolean isSelected,
                                                 int row, int column)
    {
      return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
  }
