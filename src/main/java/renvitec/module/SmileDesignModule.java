package renvitec.module;

import java.util.LinkedList;

import javax.swing.JPanel;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;

import renvitec.smiledesign.SmileDesignUI;
import renvitec.ui.MainImageFrame;

import sellemex.iclient.ISmileDesignServices;
import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * SmileDesignModule is a Module for Smile Design 
 * 
 */
public class SmileDesignModule implements IRxModule, ISmileDesignServices 
{
	CUser m_CUser;
	private CPatient m_Patient;
	IRxApplication m_App;
	
	// Set while exitModule() is running; the module cannot be closed meanwhile
	boolean m_processRunning = false;
	
	private SmileDesignUI m_UI;

	/**
	 * Constructor
	 */
	public SmileDesignModule()
	{
		// The UI object exists from construction on, so calls made before initModule() reach it
		// uninitialised.
		m_UI = new SmileDesignUI(this);
	}
	
	////////////////////////////////////////////////////////
	/**
	 * @see IRxModule#canClose()
	 * @return boolean true if the module can be closed.  
	 */
	public boolean canClose()
	{
		return (!m_processRunning);
	}
	
	boolean m_CreateUIDone = false;
	
	public boolean createUIDone() {
		return m_CreateUIDone;
	}
	
	/**
	 * @see IRxModule#createUI()
	 */
	public void createUI() {
		System.out.println("SmileDesign::createUI()");
		m_UI.createUI();
		m_CreateUIDone = true;
	}
	
	public void exitModule() {
		// Makes canClose() return false while the patient is being closed; no finally resets it if
		// cleanup throws.
		m_processRunning = true;
		
		// Patient data is closed only if a patient is open
		if(m_UI!= null && m_Patient != null)
			if(m_Patient != null)
			{
				m_UI.onClosePatient();
				m_UI.cleanup();
			}
			
		m_processRunning = false;
	}

	
	public void frameMoved() {
	}


	public IAdminModule getAdminModule() {
		return null;
	}


	public int getHelpCode() {
		return 1100;
	}



	public JPanel getMainPanel() {
		return m_UI.getMainPanel();
	}


	public String getName() {
		return "SmileDesign";
	}


	public int[] getVersion() {
		return new int[] {0,0,0,1};
	}

	
	public void initModule(IRxApplication app) throws Exception {
		m_App = app;
		m_UI.initModule(m_App);
		m_App.registerService(ISmileDesignServices.class, this);
	}

	public MainImageFrame getMainImageFrame()
	{
		return m_UI.getMainImageFrame();
	}
	
	/**
	 * @see IRxModule#loadServices() 
	 */

	public void loadServices() {
	}



	////////////////////////////////////////////////////////
	/**
	 * @see IRxModule#needsPatient()
	 * Returns true, if this component requires a patient.
	 * False if not.
	 */
	public boolean needsPatient() {
		return true;
	}

	public void setPatient(CPatient patient) 
	{
		System.out.println("\nSmileDesign::setPatient()");
		{
			// Close the previous patient when the patient is cleared or changes
			if(patient == null || 
					m_Patient != null &&
					m_Patient.getExternalID() != patient.getExternalID() )
			{
				// With patient null and no prior patient this still runs onClosePatient() and
				// cleanup() on the UI.
				m_UI.onClosePatient();
			    m_UI.cleanup();
			}
		}
		
		m_Patient = patient;			
		
		m_UI.setPatient(m_Patient);
		
		if(m_Patient != null)
		{
			// The user is set again before loading, because setUser() may have run while no
			// patient was open.
			m_UI.setUser(this.m_CUser);
			
			if(m_Patient != null)
			{
				System.out.println("setSelected() - loading smile images");
				m_UI.loadSmileImages();
			}
		}
	}


	/**
	 * @see IRxModule#setSelected()
	 */
	
	public void setSelected() {


	}


	/**
	 * @see IRxModule#setUser(CUser)
	 */	
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		m_UI.setUser(cuser);
		System.out.println("SmileDesign::setUser()");
	}
	
	
	
	
	public void updateUI() {
	
		
	}
	
	public void onOpenMainPage() {

		
	}
	
	
	/**
	 * SmileDesign APIs
	 */

	/**
	 * @see ISmileDesignServices#exportAsSmileDesignProject(String)
	 */	
	public void exportAsSmileDesignProject(String dirname) 
	{
		m_UI.exportAsSmileDesignProject(dirname);
	}

	
	/**
	 * @see ISmileDesignServices#getViewedImages()
	 */
	public LinkedList<CDecodedImage> getViewedImages()
	{
		return m_UI.getViewedImages();
	}

	/**
	* @see IRxModule#isBusyOnBackground()
	*/
	public String isBusyOnBackground() {
		return null;
	}
	
	
}
