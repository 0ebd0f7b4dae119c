/*
 * Dialog for MPPS settings of a DICOM AE. It runs the same build-then-fill sequence as the other
 * setup dialogs, but addToGUI and initFields add nothing. The dialog therefore shows only the base
 * class's AE title field and OK/Cancel panel. OK goes straight to the base class's store step.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Dlg for MPPS 
 */
@SuppressWarnings("serial")
public class DicomMPPSSetupDlg extends DicomSetupDlg {
	
	private JCheckBox m_EnableMPPSCheckBox;
	private JTextField m_MaxRetry;
	private JTextField m_RetryInterval;
	

	public DicomMPPSSetupDlg(Frame owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae) {
		super(owner, invokedFrom, title, imagingProxy, ae);
		initDlg();
	}

	public DicomMPPSSetupDlg(JDialog owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae) {
		super(owner, invokedFrom, title, imagingProxy, ae);
		initDlg();
	}


	/**
	 * Runs after the base constructor has returned, so m_InputPanel and m_CAe are already set when
	 * controls would be added and filled.
	 */
	private void initDlg() {
		addToGUI();
		initFields();
	}
	

	/**
	 * Closes without contacting the imaging proxy.
	 */
	protected void onCancel() {
		dispose();
	}


	protected void onOK()
	{
		super.onOK();		
	}



	private void addToGUI()
	{
	}
	
	private void onSetMpps()
	{
	}


	private void initFields()
	{
		
	}
	
	
	
	
	private void getValues()
	{
		
	}
	
	

}
