/*
 * Stands in for the host application with fixed answers. Most lookups and proxy getters return
 * null, most boolean queries return false, and callback methods do nothing. Its only state is the
 * two public fields. Code outside this class assigns them, and getMainFrame and getCurrentPatient
 * return them unchanged.
 */
package renvitec.smiledesign.test;

import java.util.LinkedList;

import javax.swing.JFrame;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.iadmin.ILocalSettingsPanel;
import belsatec.iadmin.IUserAdminPanel;
import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxApplicationAdapter;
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

public class RomexisTestApp extends RxApplicationAdapter
{
	/**
	 * Assigned directly by the caller; getMainFrame returns it and is null until it is set.
	 */
	public JFrame m_Frame;
	/**
	 * Assigned directly by the caller and returned by getCurrentPatient; it stays null until set.
	 */
	public CPatient m_Patient;

	/**
	 * Returns null rather than an empty list, so any caller that iterates the result must check
	 * for null first.
	 */
	@Override
	public LinkedList<CUser> getUserList(boolean includeInactiveUsers)
	{

		return null;
	}
	@Override
	public CUser getCurrentUser()
	{
		return null;
	}
	/**
	 * Leaves m_Patient untouched and reports failure, so getCurrentPatient keeps returning the
	 * patient assigned to the field.
	 */
	@Override
	public boolean setActivePatient(CPatient patient)
	{
		return false;
	}
	@Override
	public void loginDone(CUser user)
	{
	}
	/**
	 * Reports failure and does not clear m_Patient.
	 */
	@Override
	public boolean closePatient()
	{
		return false;
	}
	@Override
	public CPatient getCurrentPatient()
	{
		return m_Patient;
	}
	@Override
	public boolean setWorklistEntry(CWorklistEntry entry)
	{
		return false;
	}
	/**
	 * This getter and the other proxy getters below (imaging, dental record, DICOM, resource,
	 * scheduler, clinic) all return null, so any code that asks for them under this host gets
	 * null.
	 */
	@Override
	public IBaseProxy getBaseProxy()
	{
		return null;
	}
	@Override
	public IImagingProxy getImagingProxy()
	{
		return null;
	}
	@Override
	public IDentalRecordProxy getDentalRecordProxy()
	{
		return null;
	}
	@Override
	public IDicomProxy getDicomProxy()
	{
		return null;
	}
	@Override
	public IResourceProxy getResourceProxy()
	{
		return null;
	}
	@Override
	public CLocalSettings getLocalSettings()
	{
		return null;
	}
	@Override
	public Device getClientWorkstation()
	{
		return null;
	}
	@Override
	public void unitConnected(LocalUnit connectedUnit)
	{
	}
	@Override
	public LocalUnit getConnectedUnit()
	{
		return null;
	}
	/**
	 * Discards the registration; getServiceProvider returns null for every interface, so nothing
	 * registered here can be retrieved.
	 */
	@Override
	public void registerService(Class serviceInterface, Object implementation)
	{
	}
	@Override
	public Object getServiceProvider(Class serviceInterface)
	{
		return null;
	}
	@Override
	public boolean isModuleEnabled(IRxModule module)
	{
		return false;
	}
	@Override
	public void selectModule(IRxModule module, boolean selected)
	{
	}
	@Override
	public void selectClinicCareModule(String name, boolean selected)
	{
	}
	/**
	 * Answers true for every identifier, so feature checks made through this method pass.
	 */
	@Override
	public boolean isModuleOrFeatureLicensed(int identifier)
	{
		return true;
	}
	/**
	 * Returns 0 for every identifier.
	 */
	@Override
	public int getModuleOrFeatureExpirationDays(int identifier)
	{
		return 0;
	}
	/**
	 * Reports false even though SmileDesignApplication switches UITools into small X and Y mode;
	 * the two flags are independent.
	 */
	@Override
	public boolean isInSmallXMode()
	{
		return false;
	}
	@Override
	public boolean isInSmallYMode()
	{
		return false;
	}
	@Override
	public boolean isInClinicCareMode()
	{
		return false;
	}
	@Override
	public boolean isInPmBridgeMode()
	{
		return false;
	}
	@Override
	public JFrame getMainFrame()
	{
		return m_Frame;
	}
	/**
	 * Both rendering queries return false.
	 */
	@Override
	public boolean isRenderingEnabled()
	{
		return false;
	}
	@Override
	public boolean isNewRenderingEnabled()
	{
		return false;
	}
	/**
	 * The listener is not stored, so no listener is ever notified.
	 */
	@Override
	public void addAppListener(IRxAppListener listener)
	{
	}
   
        @Override
	public IRxModule getCurrentModule() {
            return null;
        }
   
      /**
       * Returns false for every identifier, unlike isModuleOrFeatureLicensed, which returns true.
       */
      @Override
    public boolean getLicense(int currentModuleIdentifier)
    {
        return false;
    }

    @Override
    public void releaseLicense(int moduleIdentifier)
    {

    }

    /**
     * Returns null rather than an empty array.
     */
    @Override
    public String[] getLicenseIdentifiers()
    {
        return null;
    }

    @Override
    public ISchedulerProxy getSchedulerProxy()
    {
        return  null;
    }

	@Override
	public CloudServicesProxyFacade getCloudServices()
	{
		return null;
	}

        @Override
        public IUserAdminPanel getUserAdminPanel(String moduleID)
        {
            return null;
        }

        @Override
        public ILocalSettingsPanel getLocalSettingsPanel(String moduleID)
        {
            return null;
        }

        /**
         * Does nothing, so no busy animation is shown or hidden.
         */
        @Override
        public void showBusyAnim(boolean show)
        {
         
        }

        @Override
        public void logout()
        {

        }

        @Override
        public IRomexisProxy getClinicProxy()
        {
            return null;
        }

}
