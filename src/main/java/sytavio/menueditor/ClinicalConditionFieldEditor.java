/*
 * Field editor whose popup offers every clinical condition in the tree, grouped into submenus by
 * top-level and nested category. Choosing a condition puts its name into m_TextField and then
 * notifies m_Proxy with a null event; both fields are inherited from the superclass.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ClinicalConditionFieldEditor extends FieldEditorWithPopup {

	public ClinicalConditionFieldEditor(DragableTree tree, String name, String value) {
		super(tree, name, value);
	}

	protected void onValueChanged(Object value) {
	}

	/**
	 * Takes the top-level categories from the clinical condition root of m_Tree and builds one
	 * submenu for each, in iteration order.
	 */
	protected JPopupMenu createMenu() {
	    JPopupMenu menu = new JPopupMenu();
        Iterator<ClinicalConditionCategory> iter = ((RootDesc)m_Tree.getRoot()).getClinicalConditionRoot().iterator();
        while (iter.hasNext()) {
            ClinicalConditionCategory root = iter.next();
	        final JMenu submenu = new JMenu(root.getNodeText());
	        menu.add(submenu);

            addSubMenu(submenu, root);
        }
		return menu;
	}
    
    /**
     * Recurses through nested categories in child order, adding one item per condition and one
     * submenu per category.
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
                        m_TextField.setText(text);
                        m_Proxy.actionPerformed(null);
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
