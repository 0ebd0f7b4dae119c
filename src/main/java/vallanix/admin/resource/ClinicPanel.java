/*
 * Lists clinics in a table with Add and Rename buttons. The clinic list is read from the resource
 * proxy in the constructor and set as the table data. Adding goes through ClinicAddDlg and appends
 * a table row. Renaming goes through ClinicRenameDlg and replaces the list entry at the selected
 * row. clinicExists is a static check used by the add dialog to reject names that are already
 * stored.
 */
package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

public final class ClinicPanel extends RxPanel {

    private RxTable m_clinicTable;
    private LinkedList  m_clinics;
    private IResourceProxy  m_resourceProxy;
    private Frame       m_parentFrame;

    public ClinicPanel (Frame parent, IResourceProxy resource_provider) {
        super(BoxLayout.Y_AXIS, null);
        m_resourceProxy = resource_provider;
        m_parentFrame = parent;
        // When loading fails, an error box is shown and no components are built, leaving
        // m_clinicTable null and the panel empty.
        if (getClinics()) {
            create_GUI();
            // onRename reads m_clinics by the table's selected row index, so table rows and list
            // entries must stay in the same order.
            m_clinicTable.setTableData(m_clinics);
        }
    }

    void create_GUI() {
        m_clinicTable = new RxTable(new TableModelClinic());

        JScrollPane sp = new JScrollPane();

        sp.getViewport().setBackground(m_clinicTable.getBackground());
        sp.getViewport().add(m_clinicTable);
        add(sp);
        add(PanelFactory.createFillerY());

        add(PanelFactory.createFillerY());

        addButtonPanel(); /* Add and Rename buttons */
        add(PanelFactory.createFillerY());
    }

    private void addButtonPanel() {
        // The first button runs onAdd and the second runs onRename; both buttons are given the
        // same size below.
        AbstractAction okAction = new AbstractAction(RxText.L_ADD) {
            public void actionPerformed(ActionEvent e) {
                onAdd();
            }
        };
        AbstractAction cancelAction = new AbstractAction(RxText.L_RENAME) {
            public void actionPerformed(ActionEvent e) {
                onRename();
            }
        };
        JButton okButton = new JButton(okAction);
        JButton cancelButton = new JButton(cancelAction);
        JComponent[] comp = new JComponent[2];

        comp[0] = okButton;
        comp[1] = cancelButton;
        LayoutTools.makeSameSize(comp, (short) 4);
        JComponent p3 = PanelFactory.createButtonPanel(comp);

        add(p3);
    }

    private boolean getClinics() {
        try {
            // Called with null here, while clinicExists passes a clinic name.
            m_clinics = m_resourceProxy.selectClinics(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    protected void onCancel() {
    }

    protected void onOK() {
    }

    private void onAdd() {
        ClinicAddDlg dlg = new ClinicAddDlg(m_parentFrame, m_resourceProxy, m_clinics);
        dlg.setVisible(true);
        // A return value of 0 is treated as a completed add, and the added clinic is appended as a
        // new row.
        if(0 == dlg.getReturnValue()) {
            Clinic added_clinic = dlg.getAddedClinic();
            m_clinicTable.addRow(added_clinic);
        }
    }

    private void onRename() {
        Clinic clinic = null;
        int idx = m_clinicTable.getSelectedRow();

        // With no selected row (index -1) or no clinic list, an error box is shown instead.
        if (idx >= 0 && m_clinics != null) {
            clinic = (Clinic)m_clinics.get(idx);

            ClinicRenameDlg dlg = new ClinicRenameDlg(m_parentFrame,
                m_resourceProxy, clinic);
            dlg.setVisible(true);
            if (0 == dlg.getReturnValue()) {
                // The list entry is replaced only when the rename dialog returns a clinic; the
                // table is then told to redraw.
                if (dlg.getRenamedClinic() != null) {
                    m_clinics.set(idx, dlg.getRenamedClinic());
                    m_clinicTable.onTableChanged();
                }
            }
        } else {
            JOptionPane.showMessageDialog(this, "CLINIC NOT SELECTED",
            "Modify Clinic", JOptionPane.ERROR_MESSAGE);
        }
    }

    public static boolean clinicExists(IResourceProxy resource_provider,
                                       Component parent,
                                       String clinic_name) {
        LinkedList clinics = null;
        try {
            // Any clinic returned for the name counts as taken: the user gets a warning that shows
            // the name, and true is returned.
            clinics = resource_provider.selectClinics(clinic_name);
        } catch (Exception ex){
            // A lookup failure shows the error but leaves clinics null, so the name is reported as
            // free and false is returned.
            ex.printStackTrace();
            JOptionPane.showMessageDialog(parent,
                ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
        if (clinics != null && clinics.size() > 0) {
            String msg = ResResource.E_NAME_IN_USE;

            JOptionPane.showMessageDialog(parent, msg + "\n" + clinic_name, "", JOptionPane.WARNING_MESSAGE);
            return true;
        }
        return false;
    }
}
