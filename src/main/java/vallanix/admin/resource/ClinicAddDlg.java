/*
 * Shows a modal dialog that asks for a clinic's external ID and name, and on OK inserts the clinic
 * through the resource proxy. The name is first checked for duplicates with
 * ClinicPanel.clinicExists. The ID returned by insertClinic is written back, so getAddedClinic
 * hands the caller a clinic that carries its new ID.
 */
package vallanix.admin.resource;

import java.awt.Container;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import vallanix.res.ResourceLabels;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

public class ClinicAddDlg extends RxDialog {

    private Clinic      m_newClinic;
    private LinkedList  m_clinics;
    private IResourceProxy  m_resourceProxy;
    /** Creates new form ClinicAddDlg */
    public ClinicAddDlg(Frame parent, IResourceProxy resource_provider, LinkedList clinics) {
        super(parent, AdmText.L_ADD_CLINIC, true);
        m_resourceProxy = resource_provider;
        m_clinics = clinics;
        create_GUI();

        setLocationRelativeTo(parent);
    }

    public Clinic getAddedClinic() {
        return m_newClinic;
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    private void create_GUI() {
        // Only indexes 0 (external ID) and 8 (name) are filled, in both the field and label
        // arrays, and onOK reads the same indexes.
        m_Fields = new RxTextField[9]; /* total fields */

        String labels[] = new String[9]; /* we want only 2 fields visible */

        labels[0] = ResourceLabels.L_ClinicID;
        labels[8] = ResourceLabels.L_ClinicName;

        // The external ID accepts up to 64 characters and the name up to 100.
        m_Fields[0] = new RxTextField(21);
        m_Fields[8] = new RxTextField(33);
        ((RxTextField) m_Fields[0]).setMaxLength(64);
        ((RxTextField) m_Fields[8]).setMaxLength(100);

        Container cp = getContentPane();

        cp.add(PanelFactory.createFillerY());
        cp.add(PanelFactory.createInputPanel(labels, m_Fields, null));
        cp.add(PanelFactory.createFillerY());

        addOkCancelPanel(); /* Ok and Cancel while you are there */

        pack();
    }

    @Override
    protected void onCancel() {
        dispose();
    }

    @Override
    protected void onOK() {
        JTextField name_field = (JTextField) m_Fields[8];
        String clinic_name = name_field.getText();

        // Only a null or zero-length name is refused; this happens without a message, and the
        // dialog stays open.
        if (clinic_name == null || clinic_name.length() == 0) {
            return;
        }

        // clinicExists shows its own warning, and the dialog stays open so another name can be
        // entered.
        if (ClinicPanel.clinicExists(m_resourceProxy, this, clinic_name)) {
            return;
        }

        m_newClinic = new Clinic();
        m_newClinic.setClinicName(clinic_name);
        m_newClinic.setExternalID(((RxTextField) m_Fields[0]).getText());
        int id;
        try {
            id = m_resourceProxy.insertClinic(m_newClinic);
            m_newClinic.setClinicID(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            // After a failed insert, the error is shown and m_newClinic is cleared so
            // getAddedClinic returns null; the dialog stays open.
            m_newClinic = null;
            return;
        }
        dispose();
    }
}
