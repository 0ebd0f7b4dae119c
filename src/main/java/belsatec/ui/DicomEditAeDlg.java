package belsatec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

import solmetra.typesg.Device;

/**
 * Edits the title, host name and port of a DICOM application entity, or enters a new one, and
 * stores it through the imaging proxy when OK is pressed. The title must be unique among the
 * listed entities and the port a TCP port number.
 */
public class DicomEditAeDlg extends RxDialog {

	private final IImagingProxy m_ImagingProxy;
	private final IDicomProxy m_DicomProxy;
	private final ArrayList<CDicomAe> m_CAEs;
	/** The entity edited, null for a new one. */
	private final CDicomAe m_OriginalAe;
	private final CLocalSettings m_CLocalSettings;
	private final Device m_ClientWorkstation;

	/** The entity as stored, null until OK succeeded. */
	private CDicomAe m_EditedAe;

	private RxTextField m_AeTitleField;
	private RxTextField m_HostNameField;
	private RxTextField m_PortField;

	/**
	 * @param owner the owner dialog
	 * @param posComp the component the dialog is placed at
	 * @param title the dialog's title
	 * @param imagingProxy stores the entity
	 * @param dicomProxy the DICOM services
	 * @param aes the listed entities, to keep titles unique
	 * @param ae the entity to edit; null for a new one
	 * @param localSettings the local settings
	 * @param clientWorkstation the workstation
	 */
	public DicomEditAeDlg(Dialog owner, Component posComp, String title, IImagingProxy imagingProxy,
			IDicomProxy dicomProxy, ArrayList<CDicomAe> aes, CDicomAe ae, CLocalSettings localSettings,
			Device clientWorkstation) {
		super(owner, title, true);
		m_ImagingProxy = imagingProxy;
		m_DicomProxy = dicomProxy;
		m_CAEs = aes;
		m_OriginalAe = ae;
		m_CLocalSettings = localSettings;
		m_ClientWorkstation = clientWorkstation;
		// The result stays IDCANCEL until a save succeeds, so closing the dialog any other way
		// reports a cancel.
		m_ReturnValue = IDCANCEL;
		create_GUI(posComp);
	}

	/**
	 * @return the entity as stored, null when the dialog was cancelled
	 */
	public CDicomAe getEditedAe() {
		return m_EditedAe;
	}

	private void create_GUI(Component posComp) {
		m_AeTitleField = new RxTextField(DicomAe.LEN_AeTitle);
		m_HostNameField = new RxTextField(DicomAe.LEN_HostName);
		m_PortField = new RxTextField(5, 4);
		if (m_OriginalAe != null) {
			DicomAe ae = m_OriginalAe.getAe();
			m_AeTitleField.setText(ae.getAeTitle());
			m_HostNameField.setText(ae.getHostName());
			m_PortField.setText(String.valueOf(ae.getPortNumber()));
		} else {
			// A new entity starts on port 104, the well-known DICOM port.
			m_PortField.setText("104");
		}

		Container cp = getContentPane();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		cp.add(PanelFactory.createInputPanel(new String[] { "AE title", "Host name", "Port" },
				new JComponent[] { m_AeTitleField, m_HostNameField, m_PortField }, 4));
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(posComp);
	}

	protected void onOK() {
		String aeTitle = m_AeTitleField.getText().trim();
		String hostName = m_HostNameField.getText().trim();
		int port;
		try {
			// A port that does not parse becomes -1, so it fails the range check below with the
			// same message.
			port = Integer.parseInt(m_PortField.getText().trim());
		} catch (NumberFormatException e) {
			port = -1;
		}
		String error = null;
		// The checks run in this order and only the first failure is shown; the dialog then stays
		// open.
		if (aeTitle.length() == 0) {
			error = "The AE title is missing";
		} else if (hostName.length() == 0) {
			error = "The host name is missing";
		} else if (port < 1 || port > 65535) {
			error = "The port must be a number from 1 to 65535";
		} else if (m_CAEs != null) {
			for (CDicomAe other : m_CAEs) {
				// Entities are compared by identity, so the edited entity may keep its own title
				// while any other entity with an equal title conflicts.
				if (other != m_OriginalAe && aeTitle.equals(other.getAe().getAeTitle())) {
					error = "An Application Entity (AE) with this title exists already";
				}
			}
		}
		if (error != null) {
			JOptionPane.showMessageDialog(this, error, getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The edits go into a copy, so m_OriginalAe is unchanged when the save fails, and the
		// update receives both the old and the new values.
		CDicomAe edited = m_OriginalAe != null ? CDicomAe.cloneAe(m_OriginalAe)
				: new CDicomAe(new DicomAe(), new LinkedList<DicomAeAttrib>());
		edited.getAe().setAeTitle(aeTitle);
		edited.getAe().setHostName(hostName);
		edited.getAe().setPortNumber(port);
		try {
			CDicomAe stored = m_OriginalAe != null ? m_ImagingProxy.updateDicomAe(m_OriginalAe, edited)
					: m_ImagingProxy.insertDicomAe(edited);
			// When the proxy returns no entity, the locally built one is taken as stored.
			m_EditedAe = stored != null ? stored : edited;
		} catch (Throwable ex) {
			RxLogWriter.writeLogMsg("Failed to save DICOM Application Entity (AE)", true);
			RxLogWriter.writeLogMsg(ex.toString(), false);
			JOptionPane.showMessageDialog(this, "Failed to save DICOM Application Entity (AE)\n" + ex, getTitle(),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		// IDOK is set only after the entity has been stored.
		m_ReturnValue = IDOK;
		dispose();
	}

	protected int getHelpCode() {
		return 10;
	}
}
