/*
 * Base class for modal DICOM AE setup dialogs. It edits the given AE object in place and keeps a
 * clone of it as it was on entry. The constructors build a read-only AE title row, an empty
 * vertical m_InputPanel and an OK/Cancel panel, then show the AE title. Subclasses add their
 * controls to m_InputPanel after super returns, and write into m_CAe before calling super.onOK.
 * super.onOK sends the original and edited AE to the imaging proxy.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

/**
 * Base class for DICOM AE setup dialogs. Changes are made on the given AE
 * and stored through the imaging proxy when OK is pressed.
 */
@SuppressWarnings("serial")
public abstract class DicomSetupDlg extends RxDialog
{
	protected IImagingProxy m_ImagingProxy;
	protected CDicomAe m_CAe; 
	/**
	 * Snapshot taken before any edits. It is sent with the edited AE so the proxy gets both the
	 * previous and new state.
	 */
	private CDicomAe m_OrigCAe;
	/**
	 * Created by the field initializer, so it exists before create_GUI runs inside the
	 * constructor.
	 */
	protected RxTextField m_AeTitleField = new RxTextField(16);
	protected JPanel m_InputPanel;

	
	public DicomSetupDlg(Frame owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae)
	{
		super(owner, title, true, true);
		init( invokedFrom, imagingProxy, ae );
	}
	

	public DicomSetupDlg(JDialog owner, Component invokedFrom,
			String title, IImagingProxy imagingProxy, CDicomAe ae)
	{
		super(owner, title, true, true);
		init( invokedFrom, imagingProxy, ae );
	}


	protected int getHelpCode() {
		return 0;
	}
	
	
	private void init( Component invokedFrom, IImagingProxy imagingProxy, CDicomAe ae)
	{
		m_CAe = ae;
		// Must be cloned before any subclass writes into m_CAe, otherwise the snapshot would
		// already contain the edits.
		m_OrigCAe = CDicomAe.cloneAe(ae); // keep the original AE for the update
		m_ImagingProxy = imagingProxy;
		create_GUI(invokedFrom);
		initAe();
	}

	protected void onCancel()
	{
		dispose();
	}


	protected void onOK()
		{
			// Without a proxy, or when nothing on the AE is dirty, the dialog just closes.
			if ( m_ImagingProxy != null && m_CAe.isDirty() )
			{
				try
				{
					// The attributes returned by the proxy are copied back into m_CAe, which is
					// the caller's AE object, so the caller sees the stored values.
					CDicomAe cae = m_ImagingProxy.updateDicomAe( m_OrigCAe, m_CAe);
					LinkedList attribs = cae.getAttributes();
					m_CAe.setAttributes(attribs); 
				}
				catch (Throwable e) {
					// On any failure an error is shown and the method returns without dispose,
					// leaving the dialog open so the user can retry or cancel.
					JOptionPane.showMessageDialog( this, AdmText.E_MSG_DICOM_UPDATE_FAILED + "\n" + e.getMessage(), 
								RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			dispose();
		}


	private void create_GUI(Component invokedFrom)
	{
		this.add( PanelFactory.createInputPanel( new String[]{ AdmText.L_AE_TITLE}, new RxTextField[]{m_AeTitleField}, null ));
		this.add( PanelFactory.createFillerY() );
		m_InputPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.add(m_InputPanel);
        this.add( PanelFactory.createFillerY() );
        addOkCancelPanel();
        // Positioned relative to invokedFrom only when it is non-null.
        if(invokedFrom != null) this.setLocationRelativeTo(invokedFrom);
	}

	
	private void initAe()
	{
		// The AE title is shown but cannot be edited or focused, so these dialogs never change it.
		DicomAe dCAe = this.m_CAe.getAe();
		m_AeTitleField.setText( dCAe.getAeTitle() );
		m_AeTitleField.setEditable(false);
		m_AeTitleField.setFocusable(false);
	}
}
