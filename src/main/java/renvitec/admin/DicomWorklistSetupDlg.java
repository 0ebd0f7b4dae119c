/*
 * Edits the worklist-related settings of a DICOM AE object: whether to communicate through the
 * server, whether to hide the patient ID conflict dialog, and the default query modality.
 * Construction builds the controls, then fills them from the inherited m_CAe attributes 300, 301
 * and 302. OK copies the control states back into m_CAe before the superclass OK handling runs.
 * Cancel only disposes the dialog.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * DICOM C-Find worklist SCU configuration dialog
 * 
 */
public class DicomWorklistSetupDlg extends DicomSetupDlg {
	
	private JCheckBox 	m_ViaServerCheckBox;			// use server for communicationg
	private JCheckBox 	m_HideIdConflictDlgCheckBox;	// patient id conflict during import
	private JComboBox	m_ModalityCombo;				// default modality
	
	public DicomWorklistSetupDlg(Frame owner, Component scrollTarget, String title, IImagingProxy ixImgProxy, final CDicomAe dicomAe) {
		
		super(owner, scrollTarget, title, ixImgProxy, dicomAe);
		initDlg();
	} 

	public DicomWorklistSetupDlg(JDialog owner, Component scrollTarget, String title, IImagingProxy ixImgProxy, final CDicomAe dicomAe) {
		
		super(owner, scrollTarget, title, ixImgProxy, dicomAe);
		initDlg();
	} 

	/**
	 * Init the dialog.
	 */
	private void initDlg() {
	
		// Order matters: initFields dereferences the check boxes and the combo, which are created
		// only in addToGUI.
		addToGUI();
		initFields();
	}
	
	@Override
	protected void onCancel() {
		
		// Cancel skips getValues, so any edits made in the controls never reach m_CAe.
		dispose();
	}
	
	@Override
	protected void onOK() {
		
		// Writing the values first means the superclass OK handling sees the edited attributes
		// rather than the ones loaded at construction.
		getValues();
		super.onOK();
	}
	
	/**
	 * Add GUI components.
	 */
	private void addToGUI() {
		
		m_ViaServerCheckBox = new JCheckBox(AdmText.L_COMMUNICATE_THROUGH_SERVER);
		m_HideIdConflictDlgCheckBox = new JCheckBox(AdmText.L_HIDE_PATIENT_ID_CONFLICT_DLG);
		
		final String[] mods = DcmConstants.QUERY_MODALITIES;
		m_ModalityCombo = new JComboBox(mods);
		// Pinning the minimum and maximum size to the preferred size keeps BoxLayout from
		// stretching the combo across the whole row.
		m_ModalityCombo.setMaximumSize(m_ModalityCombo.getPreferredSize());
		m_ModalityCombo.setMinimumSize(m_ModalityCombo.getPreferredSize());
		
		final JPanel boxPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		boxPanel.setBorder(BorderFactory.createTitledBorder("General"));

		// The via-server check box sits directly on the input panel, while the other two controls
		// go into the titled "General" box.
		m_InputPanel.add(m_ViaServerCheckBox);
		m_InputPanel.add(PanelFactory.createFillerY());
		
		m_InputPanel.add(PanelFactory.createFillerY());
		boxPanel.add(m_HideIdConflictDlgCheckBox);
		
		JPanel modPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		modPanel.add(new JLabel(AdmText.L_DEFAULT_MODALITY));
		modPanel.add(PanelFactory.createFillerX());
		modPanel.add(m_ModalityCombo);
		boxPanel.add(modPanel);
		m_InputPanel.add(boxPanel);
		
		m_InputPanel.add(PanelFactory.createFillerY());
		pack();
	}
	
	/**
	 * Init the fields from the AE attributes.
	 */
	private void initFields() {

		// 302: default modality
		final String sMod = m_CAe.getStringAttrib(302);
		// If attribute 302 is missing, the first entry of QUERY_MODALITIES is selected instead;
		// the catch swallows the IllegalArgumentException JComboBox throws when that list is
		// empty.
		if(null != sMod && null != m_ModalityCombo) {
			UITools.setComboBoxSelection(m_ModalityCombo, DcmConstants.QUERY_MODALITIES, sMod);
		} else {
			
			try {
				m_ModalityCombo.setSelectedIndex(0);
			} catch(Exception ex) {//
			}
		}
		
		// 300: communicate via server
		final int viaServer = m_CAe.getIntAttrib(300);
		// Only the value 1 checks the box; 0 or any other stored value leaves it unchecked.
		m_ViaServerCheckBox.setSelected(1 == viaServer);
		
		// 301: hide patient id conflict dialog
		final int hideIdConflict = m_CAe.getIntAttrib(301);
		m_HideIdConflictDlgCheckBox.setSelected(1 == hideIdConflict);
	}
	
	/**
	 * Get the values from GUI.
	 */
	private void getValues() {
		
		final String mod = (String) m_ModalityCombo.getSelectedItem();
		// A null selection leaves attribute 302 as it was, whereas both flags are always rewritten
		// as 1 or 0.
		if(null != mod) {
			m_CAe.replaceAttribute(302, mod);
		}
		
		final int viaServer = m_ViaServerCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(300, viaServer);
	
		final int hideIdConflict = m_HideIdConflictDlgCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute(301, hideIdConflict);
	}

}
