package belsatec.imodule;

import java.util.LinkedList;

import javax.swing.JFrame;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.localunit.LocalUnit;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import valroro.iserver.IDicomProxy;
import valroro.types.CWorklistEntry;

import evronia.iserver.IDentalRecordProxy;

import sellemex.iserver.IImagingProxy;

import zendania.iserver.IRomexisProxy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import ixdanex.iserver.ISchedulerProxy;

/**
 * Interface of the RomexisApplication available to all modules.
 **/
public interface IRxApplication
{
    /**
     * Login done. Called by module.
     **/
    public void loginDone(CUser _user);

    /**
     * Called by module to select a patient.
     **/
    public boolean setActivePatient(CPatient _patient);

    /**
     * Called by module to close the currently active patient.
     **/
    public boolean closePatient();

    /**
     * Called by module to select a worklist entry.
     **/
    public boolean setWorklistEntry(CWorklistEntry _wlEntry);

    /**
     * Returns a User List
     * 
     * @param _onlyActive if true returns only active users
     * @return list of user
     **/
    public LinkedList<CUser> getUserList(boolean _onlyActive);

    /**
     * Return currently set user.
     **/
    public CUser getCurrentUser();

    /**
     * Return currently set patient.
     **/
    public CPatient getCurrentPatient();

    /**
     * Return proxy
     **/
    public IBaseProxy getBaseProxy();

    /**
     * Return proxy
     **/
    public IImagingProxy getImagingProxy();

    /**
     * Return proxy
     **/
    public IDentalRecordProxy getDentalRecordProxy();

    /**
     * Return proxy
     **/
    public IResourceProxy getResourceProxy();

    /**
     * Return proxy
     **/
    public ISchedulerProxy getSchedulerProxy();

    /**
     * Return proxy
     **/
    public IDicomProxy getDicomProxy();

    /**
     * Return proxy
     **/
    public IRomexisProxy getClinicProxy();

    /**
     * Return Cloud Service Facade of the cloud services proxy
     **/
    public CloudServicesProxyFacade getCloudServices();

    /**
     * Return local settings
     **/
    public CLocalSettings getLocalSettings();

    /**
     * Return the client workstation
     **/
    public Device getClientWorkstation();

    /**
     * Called when connected to a unit. Might be null in which case the unit has
     * been disconnected
     **/
    public void unitConnected(LocalUnit _unit);

    /**
     * Return the connected Unit or null
     **/
    public LocalUnit getConnectedUnit();

    /** Returns a user admin panel by name or null if not found.
     * @param _name
     * @return User admin panel or null if name unknown.
     */
    public IUserAdminPanel getUserAdminPanel(String _name) ;

    /** Returns a local settings panel by name or null if not found.
     * @param _name
     * @return Local settings panel or null if name unknown.
     */
    public ILocalSettingsPanel getLocalSettingsPanel(String _name) ;


    /**
     * Register a service provider for a service class.
     **/
    public void registerService(Class _serviceid, Object _serviceProvider);
    
    /**
     * Get the service provider registered for a service class.
     **/
    public Object getServiceProvider(Class _serviceid);

    /**
     * Checks if a module is enabled
     * 
     * @param _module to be checked
     */
    public boolean isModuleEnabled(IRxModule _module);

    /**
     * Called by the Module, the selected once.
     * 
     * @param _module
     * @param _selected
     */
    public void selectModule(IRxModule _module, boolean _selected);

    /**
     * Called in ClinicCare mode if panel has been pressed
     **/
    public void selectClinicCareModule(String _panel, boolean _selected);

    /**
     * Informs about licensed array.
     *
     * @return has enough licences.
     **/
    public boolean isModuleOrFeatureLicensed(int _feature);

    /**
     * Informs about trial. Number of days for trial or demo or maintenance.
     *
     * @return number of days.
     **/
    public int getModuleOrFeatureExpirationDays(int _feature);

    /**
     * Returns true if application is in Small Mode.
     **/
    public boolean isInSmallXMode();

    /**
     * Returns true if application is in Small Mode.
     **/
    public boolean isInSmallYMode();

    /**
     * Returns true if application is in ClinicCare Mode.
     **/
    public boolean isInClinicCareMode();

    /**
     * Returns true if application is in PmBridge Mode.
     **/
    public boolean isInPmBridgeMode();

    /**
     * Returns main frame object or null.
     **/
    public JFrame getMainFrame();

    /**
     * Returns current Module object or null. Modules with helper ui might not be
     * returned.
     **/
    public IRxModule getCurrentModule();

    /**
     * Returns true if rendering should be enabled.
     **/
    public boolean isRenderingEnabled();

    /**
     * Returns true if new rendering should be enabled.
     **/
    public boolean isNewRenderingEnabled();
    
    /**
     * Get a license .
     **/
    public boolean getLicense(int licenseFeature);
    
    /**
     * Release a license .
     **/
    public void releaseLicense(int licenseFeature);
    
    /**
     * Get all licenseIdentifiers .
     **/
    public String[] getLicenseIdentifiers();

    /**
     * Add application listener.
     **/
    public void addAppListener(IRxAppListener _listener);

    /**
     * Show busy animation.
     **/
    public void showBusyAnim(boolean _show);

    /**
     * Works like the logout button.
     **/
    public void logout();
  

    /**
     * Shows the application menu to this position in case of a containing frame.
     **/
    public void showMenu(int _x, int _y);

}
