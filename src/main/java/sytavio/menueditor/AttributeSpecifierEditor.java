/*
 * Shows a two-column table of attribute types and input methods for the clinical condition of the
 * menu item being edited, and edits a Hashtable mapping attribute types to input methods.
 * editableObjectChanged records the condition name of a DentalMenuItem, and the proxy's
 * putValutToControl stores the field's table; both then call refresh, which looks the condition up
 * under the tree root and uses its attribute list as the rows. An edit replaces
 * m_AttributeSpecifiers with a clone, puts the new method and calls m_Proxy.fireAction, while
 * fetchValueFromControl returns the current table. createControl must run first, because it
 * assigns m_TableModel and m_Proxy.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.menus.DentalMenuItem;

import cyrerex.datatips.DataTipManager;

public class AttributeSpecifierEditor extends FieldEditor {

    private FieldEditor.FieldProxy m_Proxy;
    private String m_LastClinicalCondition;
    private AttributeSpecifierTableModel m_TableModel;
    /**
     * Zero unless refresh found the recorded condition; while it is zero m_ConditionAttributes is
     * not read, even if it still holds an earlier list.
     */
    private int m_Rows;
    private Hashtable<AttributeType, AttributeInputMethod> m_AttributeSpecifiers;
    private LinkedList<AttributeType> m_ConditionAttributes;

    public AttributeSpecifierEditor(DragableTree tree, String label, Class<?> cl, String tip) {
        super(tree, label, cl, tip);
    }

    /**
     * Any target that is not a DentalMenuItem clears the recorded condition, so the table shows no
     * rows.
     */
    @Override
    protected void editableObjectChanged(Object target) {
        if (target instanceof DentalMenuItem) {
            DentalMenuItem m = (DentalMenuItem) target;
            m_LastClinicalCondition = m.getCustomClinicalConditon();
        } else {
            m_LastClinicalCondition = null;
        }
        m_TableModel.refresh();
    }

    @Override
    protected JComponent createControl() {
        JComboBox cb;
        final JTable tbl;
        final JScrollPane sp;

        cb = new JComboBox();
        /* create model and controller */
        m_TableModel = new AttributeSpecifierTableModel();
        tbl = new JTable(m_TableModel);
        DataTipManager.get().register(tbl);
        /* add the contents */
        for (AttributeType c = AttributeType.FIRST; c != AttributeType.END; c = (AttributeType) c.next()) {
            cb.addItem(c.asString());
        }
        tbl.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(cb));

        cb = new JComboBox();
        for (AttributeInputMethod aim = AttributeInputMethod.FIRST; aim != AttributeInputMethod.END; aim = (AttributeInputMethod) aim.next()) {
            cb.addItem(aim.asString());
        }
        tbl.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(cb));

        m_Proxy = new FieldProxy() {

            @Override
            protected Object fetchValueFromControl(Object control) {
                return m_AttributeSpecifiers;
            }

            @Override
            protected void putValutToControl(Object control, boolean selected) {
                m_AttributeSpecifiers = (Hashtable<AttributeType, AttributeInputMethod>) control;
                m_TableModel.refresh();
            }
        };

        tbl.setPreferredScrollableViewportSize(new java.awt.Dimension(200, 100));
        sp = new JScrollPane(tbl);
        return sp;
    }

    class AttributeSpecifierTableModel extends AbstractTableModel {

        /**
         * With no recorded condition, or a name the clinical condition root does not know, the
         * table is emptied.
         */
        public void refresh() {
            /* fetch clinical condition list */
            ClinicalConditionRoot ccr = ((RootDesc) m_Tree.getRoot()).getClinicalConditionRoot();
            ClinicalConditionDesc cd;

            m_Rows = 0;

            if (m_LastClinicalCondition != null) {
                /* fetch list of attributes */
                cd = ccr.getClinicalCondition(m_LastClinicalCondition);
                if (cd != null) {
                    m_ConditionAttributes = cd.getAttributes();
                    m_Rows = m_ConditionAttributes.size();
                }
            }
            fireTableDataChanged();
        }

        public int getRowCount() {
            return m_Rows;
        }

        public int getColumnCount() {
            return 2;
        }

        /**
         * Attribute types with no entry in m_AttributeSpecifiers display as ASK_USER.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return m_ConditionAttributes.get(rowIndex).asString();
            } else {
                AttributeType type = m_ConditionAttributes.get(rowIndex);
                if (m_AttributeSpecifiers.containsKey(type)) {
                    return m_AttributeSpecifiers.get(type).asString();
                } else {
                    return AttributeInputMethod.ASK_USER.asString();
                }
            }
        }

        /**
         * Because only column 1 is editable, the put covers input method edits: the string is
         * parsed with AttributeInputMethod.fromString and keyed by the row's attribute type.
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            m_AttributeSpecifiers = (Hashtable<AttributeType, AttributeInputMethod>) m_AttributeSpecifiers.clone();
            if (columnIndex == 1) {
                m_AttributeSpecifiers.put(m_ConditionAttributes.get(rowIndex), AttributeInputMethod.fromString((String) value));
            }
            m_Proxy.fireAction();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 1;
        }

        public String getColumnName(int column) {
            return column == 0 ? "Attribute" : "Input Method";
        }
    }
}
