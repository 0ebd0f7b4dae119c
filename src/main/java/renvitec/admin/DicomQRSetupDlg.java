/*
 * Dialog for query/retrieve options of a DICOM AE. It has three flag checkboxes and an option to
 * delete retrieved data after a number of days. Flags are stored as int attributes where 1 means
 * selected. initFields loads them from the AE, and getValues writes all five attributes back
 * before the base class's onOK stores the AE.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Dialog to change Q/R function setup
 */
@SuppressWarnings("serial")
public class DicomQRSetupDlg extends DicomSetupDlg {
	
	private JCheckBox m_UseServerAETCheckBox;	
	private JCheckBox m_OnlyForCurrentPatientCheckBox;	
	private JCheckBox m_AutomaticForPmBridgeCheckBox;
	private JCheckBox m_DeleteOlderCB;
	private RxTextField m_DeleteDaysTF;

	public DicomQRSetupDlg(Frame owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae) {
		super(owner, invokedFrom, title, imagingProxy, ae);
		initDlg();
	}

	public DicomQRSetupDlg(JDialog owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae) {
		super(owner, invokedFrom, title, imagingProxy, ae);
		initDlg();
	}

	
	private void initDlg() {
		addToGUI();
		initFields();
	}
	

	protected void onCancel() {
		dispose();
	}


	protected void onOK()
	{
		getValues();
		super.onOK();
	}

	private void addToGUI()
	{
		m_UseServerAETCheckBox = new JCheckBox( AdmText.L_USE_ROMEXIS_SERVER_AET );
		m_OnlyForCurrentPatientCheckBox = new JCheckBox( AdmText.L_ALLOW_ONLY_FOR_CURRENT_PATIENT );
		m_AutomaticForPmBridgeCheckBox = new JCheckBox( AdmText.L_AUTOMATIC_FOR_PMBRIDGE_PATIENT );
		
		// Horizontal row holding the delete checkbox, glue, the days field, a fixed-width "days"
		// label and a filler.
		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// automatic file deletion
		m_DeleteOlderCB = new JCheckBox(AdmText.L_QR_DELETE_RETRIEVED_AFTER);
		m_DeleteDaysTF = new RxTextField(3,4);
		// The days field is set up for whole numbers from 0 to 999.
		m_DeleteDaysTF.setMinValue(0);
		m_DeleteDaysTF.setMaxValue(999);
		m_DeleteDaysTF.setNumberOfDecimals(0);
		m_DeleteDaysTF.setHorizontalAlignment(JTextField.RIGHT);
		p.add(m_DeleteOlderCB);
		p.add(Box.createHorizontalGlue());
		p.add(m_DeleteDaysTF);
		JLabel lbl = new JLabel(AdmText.L_SC_DAYS);
		// Minimum and preferred width are both pinned at 40 so the label keeps its space in the
		// row.
		lbl.setMinimumSize(new Dimension(40, 0));		
		lbl.setPreferredSize(new Dimension(40, 0));
		p.add(lbl);
		p.add(PanelFactory.createFillerX());
		// Enables the days field only while deletion is checked. setSelected fires no ActionEvent,
		// so initFields must set this state itself.
		m_DeleteOlderCB.addActionListener( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if ( m_DeleteOlderCB.isSelected() ) 
					m_DeleteDaysTF.setEnabled(true);
				else
					m_DeleteDaysTF.setEnabled(false);
			}
		});
		
		m_InputPanel.add(m_UseServerAETCheckBox);
        m_InputPanel.add(m_OnlyForCurrentPatientCheckBox);
        m_InputPanel.add(m_AutomaticForPmBridgeCheckBox);
		m_InputPanel.add(p);
        m_InputPanel.add(PanelFactory.createFillerY());
		pack();
	}

	
	private void initFields()
	{
		// Any stored value other than 1 leaves the checkbox unchecked.
		int n = m_CAe.getIntAttrib(401);
		m_UseServerAETCheckBox.setSelected(n == 1 );

		n = m_CAe.getIntAttrib(402);
		m_OnlyForCurrentPatientCheckBox.setSelected(n == 1 );

		n = m_CAe.getIntAttrib(403);
		m_AutomaticForPmBridgeCheckBox.setSelected(n == 1 );

		n = m_CAe.getIntAttrib(404);
		m_DeleteOlderCB.setSelected( n == 1);
		// Needed because the action listener does not run for the programmatic setSelected above.
		if ( !m_DeleteOlderCB.isSelected() )
			m_DeleteDaysTF.setEnabled(false);
		else
			m_DeleteDaysTF.setEnabled(true);
		
		n = m_CAe.getIntAttrib(405);
		// -1 is replaced by the default deletion delay before display.
		if ( n == -1 ) {
			n = DcmConstants.DEFAULT_STORAGE_CMT_DELETION_DELAY;
		}
		m_DeleteDaysTF.setText(Integer.toString(n));
	}
	
	
	private void getValues()
	{
		// Every flag is written on each OK, as 1 or 0, whatever its previous value.
		int n = m_UseServerAETCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute( 401, n);
		n = m_OnlyForCurrentPatientCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute( 402, n);
		n = m_AutomaticForPmBridgeCheckBox.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute( 403, n);
		n = m_DeleteOlderCB.isSelected() ? 1 : 0;
		m_CAe.replaceAttribute( 404, n);
		
		// The default delay is used when the trimmed text is empty or not an integer. The days
		// value is written even when deletion is unchecked.
		n = DcmConstants.DEFAULT_STORAGE_CMT_DELETION_DELAY;
		try {
			n = Integer.parseInt(this.m_DeleteDaysTF.getText().trim());
		}
		catch (Exception e)
		{
		}
		m_CAe.replaceAttribute( 405, n);
	}

}
