/*
 * Swing panel that keeps a resource proxy and its parent frame and builds its GUI from the
 * constructor. getClinics loads the clinic list through the proxy into m_clinics.
 */
package vallanix.patient;

import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxRes;

import solmetra.iserver.IResourceProxy;

public class UserPreferencesPanel extends RxPanel
{

	private JList m_clinicList;

	private JScrollPane m_scrollPane;

	private LinkedList m_clinics;

	private IResourceProxy m_resourceProxy;

	private java.awt.Frame m_parentFrame;
	
	private static final short IDX_CLINIC = 0;
	
	private static final short IDX_DOCTOR = 1;
	
	public UserPreferencesPanel(java.awt.Frame parent, IResourceProxy resProxy, RxRes res, RxRes worksRes, RxRes devRes)
	{
		super(1, null);	    
		this.m_resourceProxy = resProxy;		
		m_parentFrame = parent;
		create_GUI();
	}

	private void create_GUI()
	{
	}

	protected void onCancel()
	{
	}

	protected void onOK()
	{
	}

	/**
	 * Returns true once the proxy's selectClinics(null) result is stored. On any exception it
	 * prints the stack trace, shows the message in an error dialog titled with the database-error
	 * text, and returns false, leaving m_clinics unchanged.
	 */
	private boolean getClinics()
	{
		try
		{
			m_clinics = m_resourceProxy.selectClinics(null);
			return true;
		}
		catch (Exception rete)
		{
			String sTitle = RxText.T_ERR_DB;
			rete.printStackTrace();
			JOptionPane.showMessageDialog(this, rete.getMessage(), sTitle, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

}
