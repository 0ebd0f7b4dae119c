package vallanix.admin.resource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JOptionPane;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Clinic;

/**
 * Dialog for renaming a clinic.
 * 
 */
public class ClinicRenameDlg extends RxDialog {
	private RxTextField m_clinicOldNameField;
	private RxTextField m_clinicNewNameField;
	private Clinic m_oldClinic;
	private Clinic m_newClinic;
	private IResourceProxy m_resourceProxy;

	/**
	 * Constructor
	 * 
	 * @param parent
	 * @param resourceProxy
	 * @param clinic
	 */
	public ClinicRenameDlg(Frame parent, IResourceProxy resourceProxy, Clinic clinic) {
		super(parent, AdmText.L_RENAME_CLINIC, true);

		m_resourceProxy = resourceProxy;
		m_oldClinic = clinic;
		// The old clinic must be set before create_GUI, which reads its name.
		create_GUI(m_oldClinic.getClinicName());
		setLocationRelativeTo(parent);
	}

	/**
	 * Get new clinic after OK-press
	 * 
	 * @return renamed clinic or null
	 */
	public Clinic getRenamedClinic() {
		return m_newClinic;
	}

	/**
	 * create gui
	 * 
	 */
	private void create_GUI(String oldClinic) {

		// Old clinic name label and text field
		m_clinicOldNameField = new RxTextField(50);
		m_clinicOldNameField.setMaxLength(100);
		m_clinicOldNameField.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The old name is shown only for reference; it is neither editable nor focusable.
		m_clinicOldNameField.setEditable(false);
		m_clinicOldNameField.setFocusable(false);
		m_clinicOldNameField.setText(oldClinic);

		// New clinic name
		m_clinicNewNameField = new RxTextField(50);
		m_clinicNewNameField.setMaxLength(100);
		m_clinicNewNameField.setAlignmentX(Component.LEFT_ALIGNMENT);

		// set contents to window
		Container cp = getContentPane();
		cp.add(PanelFactory.createFillerY());
		cp.add(m_clinicOldNameField);
		cp.add(PanelFactory.createFillerY());
		cp.add(m_clinicNewNameField);
		cp.add(PanelFactory.createFillerY());

		// add OK and Cancel buttons
		addOkCancelPanel();
		pack();
	}

	/**
	 * Cancel
	 */
	protected void onCancel() {
		this.dispose();
	}

	/**
	 * Help
	 */
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * OK
	 * <p>
	 * Check for empty name or if clinic already exists.
	 * <p>
	 * If ok, then update the clinic with the new name.
	 */
	protected void onOK() {
		String newName = m_clinicNewNameField.getText();

		// Check for empty name
		if (newName == null || newName.length() == 0) {
			// An empty name leaves the dialog open with no message, and m_newClinic stays null.
			return;
		}

		// Check for existing name
		if (ClinicPanel.clinicExists(m_resourceProxy, this, newName)) {
			// When the name is taken the dialog also stays open so the user can type another name.
			return;
		}

		// The new clinic copies the old one and changes only the name, so the proxy receives both
		// the previous and the updated state.
		m_newClinic = new Clinic(m_oldClinic);
		m_newClinic.setClinicName(newName);

		// update clinic
		try {
			m_resourceProxy.updateClinic(m_oldClinic, m_newClinic);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			// A failed update keeps the dialog open, and getRenamedClinic returns null.
			m_newClinic = null;
			return;
		}

		this.dispose();
	}

}
