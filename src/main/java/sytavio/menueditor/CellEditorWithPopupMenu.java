/*
 * Abstract table cell editor that shows the edited cell's string in a label and pops up a menu
 * that the subclass builds for that row and column. Its addSubMenu helper fills a menu from a
 * clinical condition category tree. Choosing a condition there stores that condition's text as the
 * editor value and stops editing, so the table reads the choice back through getCellEditorValue.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

public abstract class CellEditorWithPopupMenu extends AbstractCellEditor implements TableCellEditor {

	private JLabel m_Component;
    protected String m_EditorValue;
    private JPopupMenu m_LastMenu;

	protected CellEditorWithPopupMenu() {
		super();
		m_Component = new JLabel("?");
	}

	protected abstract JPopupMenu createMenu(JTable t, int row, int col);

	public Object getCellEditorValue() {
		return m_EditorValue;
	}
	
	public JPopupMenu getMenu() {
		return m_LastMenu;
	}

	/**
	 * Menu creation and display are queued on the event thread so the label returned below is
	 * placed in the table first. The popup then opens at the label's top-left corner.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The value must be a String or null; any other type throws ClassCastException.
		m_Component.setText((String)value);
		m_EditorValue = (String)value;
        SwingUtilities.invokeLater(new Runnable() {
			public void run() {
		        m_LastMenu = createMenu(table, row, column);
		        m_LastMenu.show(m_Component, 0, 0);
			}
		});
        return m_Component;
	}
    
    /**
     * Recurses into nested categories in the category's child order, adding one submenu per
     * category and one item per condition.
     */
    public void addSubMenu(JMenu menu, ClinicalConditionCategory node) {
        Iterator iter = node.iterator(); 
        while (iter.hasNext()) {
            Object o = iter.next(); 
            if (o instanceof ClinicalConditionDesc) {
                final String text = ((ClinicalConditionDesc)o).getNodeText();
                JMenuItem item = new JMenuItem(text);
                menu.add(item);
                
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        m_EditorValue = text;
                        fireEditingStopped();
                    }
                });
            }
            if (o instanceof ClinicalConditionCategory) {
                ClinicalConditionCategory cat = (ClinicalConditionCategory)o;
                JMenu subMenu = new JMenu(cat.getNodeText());
                menu.add(subMenu);
                addSubMenu(subMenu, cat);
            }
        }
        
    }
}
