/*
 * Edits a list of AttributeAction entries as a three-column table of condition, attribute and
 * input method, with Add and Del buttons beside it. The FieldProxy built in createControl links
 * the table to the field: putValutToControl loads a list into AttributeTableModel, and
 * fetchValueFromControl returns whatever list the model holds now. Each insertion, deletion or
 * cell edit replaces m_Preconditions with a clone before changing it and then calls
 * m_Proxy.fireAction, so a list passed in is not altered in place. createControl must run before
 * any model mutator, since it is what assigns m_Proxy.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.LogicOperationType;
import sytavio.menus.AttributeAction;

import cyrerex.datatips.DataTipManager;

public class AttributeActionEditor extends FieldEditor {
    /**
     * Shared with AttributeTableModel, whose add, delete and set operations report each change
     * through its fireAction.
     */
    FieldProxy m_Proxy;

    public AttributeActionEditor(DragableTree tree, String label,
            Class<?> cl, String tip) {
        super(tree, label, cl, tip);
    }

    /**
     * Fills sbox with the string of each AttributeType from FIRST up to, but not including, END;
     * dbox is not read.
     */
    private void refreshConditions(JComboBox dbox, JComboBox sbox) {
        sbox.removeAll();
        for (AttributeType t = AttributeType.FIRST; t != AttributeType.END; t = (AttributeType) t.next()) {
            sbox.addItem(t.asString());
        }
    }

    @Override
    protected JComponent createControl() {
        final JComboBox cb;
        final JComboBox css;
        final JTable tbl;
        final JScrollPane sp;
        final JPanel rtp;
        final AttributeTableModel am;
        JButton del, add;

        css = new JComboBox();

        rtp = AuxStuff.createVerticalBox();
        JPanel btv = AuxStuff.createVerticalBox();
        JPanel cbh = AuxStuff.createHorizontalBox();

        /* create model and controller */
        am = new AttributeTableModel();
        tbl = new JTable(am);
        DataTipManager.get().register(tbl);
        tbl.setAlignmentY(JTable.TOP_ALIGNMENT);

        cb = new JComboBox();
        // Column 0 is edited through a popup holding one submenu per clinical condition category
        // under the tree root, each submenu being handed with its category to addSubMenu.
        tbl.getColumnModel().getColumn(0).setCellEditor(new CellEditorWithPopupMenu() {
            @Override
            protected JPopupMenu createMenu(JTable table, int row, int col) {
                JPopupMenu menu;

                menu = new JPopupMenu();

                ClinicalConditionRoot root = ((RootDesc)(m_Tree.getRoot())).getClinicalConditionRoot();
                for (ClinicalConditionCategory c : root) {
                    JMenu menu2 = new JMenu(c.getNodeText());
                    menu.add(menu2);
                    addSubMenu(menu2, c);
                }
                return menu;
            }
        });

        // Column 1 offers only the attribute types of the condition named in column 0 of the same
        // row, looked up by that name; null entries are skipped and an unknown name gives an empty
        // popup. Picking an item stores its text as the editor value and ends editing.
        tbl.getColumnModel().getColumn(1).setCellEditor(new CellEditorWithPopupMenu() {
            @Override
            protected JPopupMenu createMenu(JTable table, int row, int col) {
                JPopupMenu menu;

                menu = new JPopupMenu();

                String s = (String) table.getModel().getValueAt(row, 0);
                ClinicalConditionDesc ccd = ((RootDesc)(m_Tree.getRoot())).getClinicalConditionRoot().getClinicalCondition(s);

                if (ccd != null) {
                    for (AttributeType atype : ccd.getAttributes()) {
                        if (atype != null) {
                            final String atypes = atype.asString();
                            JMenuItem menuitem = new JMenuItem(atypes);
                            menu.add(menuitem);
                            menuitem.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent evt) {
                                    m_EditorValue = atypes;
                                    fireEditingStopped();
                                }
                            });
                        }
                    }
                }

                return menu;
            }
        });

        // The input-method column uses a plain combo box listing every AttributeInputMethod string
        // from FIRST up to END, so setValueAt receives one of those strings for column 2.
        JComboBox aimBox = new JComboBox();
        for (AttributeInputMethod aim = AttributeInputMethod.FIRST;
                aim != AttributeInputMethod.END;
                aim = (AttributeInputMethod) aim.next()) {
            aimBox.addItem(aim.asString());
        }
        tbl.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(aimBox));

        JComboBox lotBox = new JComboBox();
        for (LogicOperationType lot = LogicOperationType.FIRST;
                lot != LogicOperationType.END;
                lot = (LogicOperationType) lot.next()) {
            lotBox.addItem(lot.asString());
        }

        add = new JButton("Add");
        del = new JButton("Del");
        add.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ape) {
                am.addRow();
            }
        });
        // getSelectedRow returns -1 when nothing is selected, and delRow ignores that index.
        del.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ape) {
                am.delRow(tbl.getSelectedRow());
            }
        });

        /* add the component */

        sp = new JScrollPane(tbl);

        // The scroll pane sits on the left; on the right a vertical box holds the buttons, pushed
        // to the top by the vertical glue below them.
        cbh.add(sp);
        cbh.add(rtp);
        rtp.add(btv);
        rtp.add(Box.createVerticalGlue());
        btv.add(add);
        btv.add(del);
        add.setAlignmentY(JButton.TOP_ALIGNMENT);
        del.setAlignmentY(JButton.TOP_ALIGNMENT);

        // putValutToControl treats its argument as the field value, refreshing css and then
        // loading the list into the model; fetchValueFromControl reads the model's current list
        // back.
        m_Proxy = new FieldProxy() {
            @Override
            protected Object fetchValueFromControl(Object control) {
                return am.getTarget();
            }

            @Override
            protected void putValutToControl(Object control, boolean selected) {
                refreshConditions(cb, css);
                am.targetChanged(control);
            }
        };

        // Asks for a 480 by 100 pixel visible area, which the scroll pane uses as its preferred
        // size.
        tbl.setPreferredScrollableViewportSize(new java.awt.Dimension(480, 100));
        sp.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
        return cbh;
    }

    /**
     * Table model over m_Preconditions; a null list shows as zero rows.
     */
    class AttributeTableModel extends AbstractTableModel {

        private LinkedList<AttributeAction> m_Preconditions;

        public LinkedList<AttributeAction> getTarget() {
            return m_Preconditions;
        }

        public void targetChanged(Object target) {
            m_Preconditions = (LinkedList<AttributeAction>) target;
            fireTableDataChanged();
        }

        /**
         * Copies the list, appends a row with an empty condition, HAS_CONDITION and ASK_USER,
         * announces row n (the old size, e.g. 3 for a list of three entries) and reports the
         * change. It expects targetChanged to have supplied a list first.
         */
        public void addRow() {
            m_Preconditions = (LinkedList<AttributeAction>) (m_Preconditions.clone());

            int n = m_Preconditions.size();
            m_Preconditions.add(new AttributeAction("", AttributeType.HAS_CONDITION, AttributeInputMethod.ASK_USER));
            fireTableRowsInserted(n, n);
            m_Proxy.fireAction();
        }

        /**
         * Out-of-range indices, such as -1 from Del with no selection, return without copying the
         * list or firing.
         */
        public void delRow(int n) {
            if ((n < 0) || (n >= m_Preconditions.size())) {
                return;
            }
            m_Preconditions = (LinkedList<AttributeAction>) (m_Preconditions.clone());

            m_Preconditions.remove(n);
            fireTableRowsDeleted(n, n);
            m_Proxy.fireAction();
        }

        public int getRowCount() {
            return m_Preconditions == null ? 0 : m_Preconditions.size();
        }

        public int getColumnCount() {
            return 3;
        }

        /**
         * Columns map to m_CustomCondition, the attribute type string ("" when the type is null)
         * and the input method string. A NullPointerException while reading is printed, and it
         * yields "?", as does any column beyond 2.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            try {
                AttributeAction c = m_Preconditions.get(rowIndex);
                switch (columnIndex) {
                    case 0:
                        return c.m_CustomCondition;
                    case 1:
                        return c.m_AttributeType == null ? "" : c.m_AttributeType.asString();
                    case 2:
                        return c.m_AttributeInputMethod.asString();
                }
            } catch (NullPointerException e) {
                System.out.println("Oops!" + e.getMessage());
                e.printStackTrace();
            }
            return "?";
        }

        public String getColumnName(int column) {
            final String[] names = {"Condition", "Attribute", "Input Method"};
            return names[column];
        }

        /**
         * Rows at or past the end are ignored. The row's AttributeAction is never modified: a new
         * one is built from its three current values with only the edited column replaced, columns
         * 1 and 2 being parsed with fromString, and stored in a cloned list. For example, choosing
         * an input method for row 0 keeps its condition and attribute and swaps only the method.
         */
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (rowIndex >= m_Preconditions.size()) {
                return;
            }
            m_Preconditions = (LinkedList<AttributeAction>) (m_Preconditions.clone());

            AttributeAction c = m_Preconditions.get(rowIndex);
            String s0;
            AttributeType s1;
            AttributeInputMethod s2;

            s0 = c.m_CustomCondition;
            s1 = c.m_AttributeType;
            s2 = c.m_AttributeInputMethod;

            switch (columnIndex) {
                case 0:
                    s0 = (String) value;
                    break;
                case 1:
                    s1 = AttributeType.fromString((String) value);
                    break;
                case 2:
                    s2 = AttributeInputMethod.fromString((String) value);
                    break;
            }
            m_Preconditions.set(rowIndex, new AttributeAction(s0,s1,s2));
            m_Proxy.fireAction();
        }

        /**
         * Every cell is editable; the column editors set in createControl limit what can be
         * entered.
         */
        public boolean isCellEditable(int arg0, int arg1) {
            return true;
        }
    }
}
