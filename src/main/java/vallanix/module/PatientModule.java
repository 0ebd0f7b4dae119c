package vallanix.module;

import java.util.ArrayList;

import javax.swing.JComponent;

import belsatec.ddx.DDXServices;
import belsatec.ddx.IDDXServices;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.uikit.RxPanel;

import vallanix.admin.resource.AdminModuleRes;
import vallanix.patient.PatientPanel;

import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IDRPatient;
import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientChangedListener;
import solmetra.iclient.IPatientChangedListenerRegister;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Implementation of the IRxModule interface for the {@linkplain PatientPanel}.
 */
public final class PatientModule extends RxPanel implements IRxModule, IPatientModule, IPatientChangedListenerRegister
{
    private IResourceProxy                  m_ResourceProxy;
    private IImagingProxy                   m_ImagingProxy;
    private IDicomProxy                     m_DicomProxy;
    /**Handle to the application instance*/
    private IRxApplication                  m_App;
    /**The current user*/
    private CUser                           m_CUser;
    /**Handle to the panel that this class manages*/
    private PatientPanel                    m_PatientPanel;
    /**For DentalRay Services*/
    private IDRPatient                      m_DRPatientService;
    private IFiles                          m_FilesService;
    /**handle to the Admin module that Patient provides*/
    private IAdminModule                    m_AdminModule;
    /**List of patient changed listeners*/
    private ArrayList <IPatientChangedListener>     m_PatientChangedListeners
                                                = new ArrayList <IPatientChangedListener> ();
    /**lock for initialization*/
    private volatile boolean                m_InitDone = false;
    boolean                                 m_CreateUIDone = false;

    /**
     * Creates an instance of this class. 
     */
    public PatientModule()
    {
        super(1, null);
    }
    
    public boolean createUIDone()
    {
    	return m_CreateUIDone;
    }
    
    /**
     * Performs creation of the two panels showing the list of patients and the details of the patient currently selected.
     */
    public void createUI()
    {
    	// m_InitDone is set before the panel is built, so a second call returns at once even if
    	// the first one threw partway through; m_CreateUIDone only turns true once the panel is
    	// actually added.
    	if (m_InitDone) return;
    	m_InitDone = true;
    	
    	// The panel is given m_FilesService, which is only filled in by loadServices; calling
    	// createUI before loadServices passes it null.
    	m_PatientPanel 
          = new PatientPanel
            (m_App, m_ResourceProxy, m_ImagingProxy, m_DicomProxy, m_FilesService, this);

        this.add(m_PatientPanel);
        m_CreateUIDone = true;
    }

    public void setSelectedCard(int n)
    {
    	// Guards calls made before createUI; unlike setInitialFocus, setSelected, setPatient and
    	// setUser, which dereference m_PatientPanel directly and need createUI to have run.
    	if (m_PatientPanel == null) return;
    	m_PatientPanel.setSelectedCard(n);
   	}
    
    public void setInitialFocus()
    {
    	requestFocusInWindow();
        m_PatientPanel.setInitialFocus();
    }
    
    // //////////////////////////////////////////////////////////////////////
    //    IRxModule
    // //////////////////////////////////////////////////////////////////////

    /**
     * Initialize the module; connects it to the module interface (IRxModule) so the application
     * understands it is a module.
     * @param app The application instance
     * @throws Exception 
     */
    public void initModule(IRxApplication app) throws Exception
    {
    	m_App = app;

    	// Registered before anything else in this method, so the module is available as
    	// IPatientModule even when the later early returns skip the DDX registration.
    	m_App.registerService(IPatientModule.class, this);
    	// ////////////////////////////////////////////
    	// Resource interface
    	// ////////////////////////////////////////////
    	m_ResourceProxy = m_App.getResourceProxy();
    	
    	m_ImagingProxy = m_App.getImagingProxy();
    	m_DicomProxy = m_App.getDicomProxy();
    	
    	m_AdminModule = new AdminModuleRes(m_App.getMainFrame(), m_App, m_ResourceProxy);

        // Setting 903 has no default, so us stays null when it is not stored.
        String notSet = null;
        String os = RxSettings.getGS(900, "localhost");
        String ps = RxSettings.getGS(901, "8080");
        String us = RxSettings.getGS(903, notSet);
        String ts = RxSettings.getGS(904, "0");
        int nConnectionMaxCount = 0;
        int nConnectionRetryDelay = 80;
        int port = 0;
        // A missing or empty port setting leaves port at 0, and a value such as "80a" also gives 0
        // after the parse fails.
        if (ps != null && ps.length() > 0)
        {
        	try
        	{
        		port = Integer.parseInt(ps);
        	} catch (Exception x) {System.out.println("Could not parse "+ps+" to int");}
        }
        // Setting 904 defaults to "0", so the connection count is 0 both when unset and when
        // unparsable.
        try	{ nConnectionMaxCount = Integer.parseInt(ts); } catch (Exception x) {System.out.println("Could not parse '"+ts+"' to int");}

        String dentalRayURL = RxSettings.getGS(950, "www.ddxdental.com");
        String dentalRayProxy = RxSettings.getGS(953, null);
        // Falls back to 0 when the stored value is not a number; the parsed port is handed to
        // DDXServices, so a value like "abc" reaches it as port 0.
        String dentalRayPort = RxSettings.getGS(954, "0");
        int drPort = 0;
        try { drPort = Integer.parseInt(dentalRayPort); } catch (Exception x) {System.out.println("Could not parse '"+dentalRayPort+"' to int");}

        // /////////////////////////////////
        // IDR
        // /////////////////////////////////
	    String dentalRayAkey = RxSettings.getGS(951, "none");
	    // A missing key defaults to "none", and any stored key that merely contains "none" is
	    // treated the same way, so initModule returns here before the DDX service is registered.
	    if (dentalRayAkey.contains("none"))
	    {
	    	System.out.println("Could not register DDX dental services: No application key in DB");
	    	return;
	    }
	    
	    String dentalRayPkey = RxSettings.getGS(952, "none");
	    // Same rule for the second key; returning here also means IDDXServices is never
	    // registered, so callers looking it up must expect it to be absent.
	    if (dentalRayPkey.contains("none"))
	    {
	    	System.out.println("Could not register DDX dental services: No pkey in DB");
	    	return;
	    }
	    
        m_App.registerService(IDDXServices.class, new DDXServices(dentalRayURL, dentalRayAkey, dentalRayPkey, dentalRayProxy, drPort));

    }
    
    public void loadServices()
    {
        // /////////////////////////////////////////////
        // retrieve useful interface references
        // /////////////////////////////////////////////
        m_FilesService   = (IFiles)m_App.getServiceProvider(IFiles.class);
        m_DRPatientService = (IDRPatient)m_App.getServiceProvider(IDRPatient.class);

    }
    
    public void exitModule()
    {
    }

    /**
     * @return Name of the module, it is shown in the main application window's tab.
     */
    public String getName()
    {
        return "Patients";
    }

    /**
     * @return The version number of the module.
     */
    public int[] getVersion()
    {
        return new int[] { 0, 0, 0, 1 };
    }
    
    /**
     * The ID of the Help document to be called when the module is selected.
     * @return the help ID
     */
    public int getHelpCode()
    {
    	int help = 100;
    	// 100 is the fallback help ID while the panel does not exist yet; afterwards the panel
    	// decides.
    	if (m_PatientPanel != null) help = m_PatientPanel.getHelpCode();
        return help;
    }

    /**
     * This function is called as soon as the user clicks on 
     * the panel to bring it to the foreground, 
     * 
     */
    public void setSelected()
    {
    	requestFocusInWindow();
        // setInitialFocus already focuses this module and the panel, so the panel ends up with the
        // focus request last.
        setInitialFocus();
        m_PatientPanel.setInitialFocus();
        m_PatientPanel.setSelected();
    }
    
    public void frameMoved()
    {
    }

    /**
     * @return Root component presented in the application's tab panel
     */
    public JComponent getMainPanel()
    {
        return (JComponent)this;
    }
    
	public Object getPatientPanel()
	{
		return m_PatientPanel;
	}
	
    /**
     * @return The admin module that this module provides
     */
    public IAdminModule getAdminModule()
    {
        return m_AdminModule;
    }

    public boolean canClose()
    {
    	return true;
    }

    // /////////////////////////////////////////////////
    // Actions beyond the scope of IRxModule
    // /////////////////////////////////////////////////

    /**
     * Listener to patient having been selected
     * @param person The patient selected
     */
    public void setPatient(CPatient person)
    {
    	// The panel is updated before any listener is told, so listeners see a panel already
    	// showing the new patient.
    	m_PatientPanel.setPatient(person);
	    if (m_PatientChangedListeners != null)
	    {
	    	// Listeners are called in the order they were added; one that adds or removes
	    	// listeners from inside patientChanged changes the list during iteration, which
	    	// ArrayList reports with ConcurrentModificationException.
	    	for (IPatientChangedListener l : m_PatientChangedListeners)
	    	{
	    		l.patientChanged(person);
	    	}
	    }
    }
    
    public boolean needsPatient()
    {
    	return false;
    }
    
    /**
     * Listener to user having logged in
     * @param user The user that logged in
     */
    public void setUser(CUser user)
    {
        m_CUser = user;
        m_PatientPanel.setUser(user);
        // m_AdminModule is only created in initModule, so setUser needs initModule to have run
        // first.
        m_AdminModule.setUser(user);
    }

    public void activatePatientModule()
    {
    	m_App.selectModule(this, false);
    }
    
    /**
     * Updates the list of Patients
     */
    public void refreshPatientList()
    {
    	// Reads the panel's m_PatientListScrollPane field directly, so the panel must already
    	// exist.
    	m_PatientPanel.refreshPatientList(m_PatientPanel.m_PatientListScrollPane);
    }

    public Object getSelectedPatientListElement()
    {
        return m_PatientPanel.getSelectedPatientListElement();
    }

    private void onRecentPatients()
    {
        revalidate();
    }

    private void onTodaysPatients()
    {
        revalidate();
    }

    /***************************************************
     *                                                 *
     *    IRxDialog stuff                              *
     *                                                 *
     ***************************************************/

    /**
     * Listener to the OK button; does nothing in this module
     */
    protected void onOK()
    {
    }

	@Override
	public void addPatientChangedListener(IPatientChangedListener listener)
	{
		// Null is ignored, but the same listener can be added twice and is then notified twice;
		// remove drops only one of the copies.
		if (listener != null) m_PatientChangedListeners.add(listener);
	}

	@Override
	public void removePatientChangedListener(IPatientChangedListener listener)
	{
		if (listener != null) m_PatientChangedListeners.remove(listener);
	}

	@Override
	public String  isBusyOnBackground() 
	{
		return null;
	}

}
