/*
 * Stands in for the application behind the module-facing interface with fixed answers: nearly all
 * getters return null, mode, enablement and license-acquire checks return false, feature licensing
 * reports licensed with zero expiration days, and actions do nothing. Only two pieces of state are
 * kept: a listener list that this class fills but never reads, left protected for subclasses, and
 * a service registry keyed by class. Subclasses can also build placeholder users and patients with
 * the two protected factory methods.
 */
package belsatec.imodule;

import java.util.Hashtable;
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
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Address;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

import ixdanex.iserver.ISchedulerProxy;

/**
 * This class works as a substitute for the app
 **/
public class RxApplicationAdapter implements IRxApplication
{
    /**
     * Stays null until the first addAppListener call creates it, so subclasses that iterate it
     * must check for null first.
     */
    protected LinkedList<IRxAppListener> m_listeners;

    /**
     * Hashtable synchronizes each call and rejects null keys and values, so registering a null
     * class or provider throws NullPointerException.
     */
    final Hashtable<Class, Object> m_ServiceProviders = new Hashtable<Class, Object>();

    @Override
    public void addAppListener(IRxAppListener _listener)
    {
        // Lazy creation on first use; duplicates are not filtered, so adding the same listener
        // twice stores it twice.
        if (m_listeners == null)
            m_listeners = new LinkedList<>();
        m_listeners.add(_listener);
    }

    @Override
    public boolean closePatient()
    {
        // Reports that no patient was closed.
        return false;
    }

    @Override
    public Device getClientWorkstation()
    {
        return null;
    }

    @Override
    public CPatient getCurrentPatient()
    {
        return null;
    }

    @Override
    public CUser getCurrentUser()
    {
        return null;
    }

    /**
     * Return proxy
     **/
    @Override
    public IBaseProxy getBaseProxy()
    {
        return null;
    }

    /**
     * Return proxy
     **/
    @Override
    public IDentalRecordProxy getDentalRecordProxy()
    {
        return null;
    }

    /**
     * Return proxy
     **/
    @Override
    public IDicomProxy getDicomProxy()
    {
        return null;
    }

    /**
     * Return proxy
     **/
    @Override
    public IImagingProxy getImagingProxy()
    {
        return null;
    }

    /**
     * Return proxy
     **/
    @Override
    public IResourceProxy getResourceProxy()
    {
        return null;
    }

    /**
     * Return proxy
     **/
    @Override
    public ISchedulerProxy getSchedulerProxy()
    {
        return null;
    }

    /**
     * Return proxy
     **/
    @Override
    public IRomexisProxy getClinicProxy()
    {
        return null;
    }

    @Override
    public CLocalSettings getLocalSettings()
    {
        return null;
    }

    @Override
    public JFrame getMainFrame()
    {
        return null;
    }

    @Override
    public LocalUnit getConnectedUnit()
    {
        return null;
    }

    @Override
    public void unitConnected(LocalUnit _unit)
    {

    }

    @Override
    public void registerService(Class _serviceid, Object _provider)
    {
        // A later registration for the same class replaces the earlier provider.
        m_ServiceProviders.put(_serviceid, _provider);

    }

    @Override
    public Object getServiceProvider(Class _serviceid)
    {
        // Null when nothing is registered for the class; callers cast the returned Object to the
        // type they expect.
        return m_ServiceProviders.get(_serviceid);
    }

    @Override
    public LinkedList<CUser> getUserList(boolean _ret)
    {
        // Null rather than an empty list, whatever the flag.
        return null;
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
    public boolean isModuleOrFeatureLicensed(int _feature)
    {
        // Every feature counts as licensed here, while getLicense below returns false, so callers
        // see the two disagree under this class.
        return true;
    }

    @Override
    public int getModuleOrFeatureExpirationDays(int _feature)
    {
        // Zero for every feature.
        return 0;
    }

    @Override
    public boolean isNewRenderingEnabled()
    {
        return false;
    }

    @Override
    public boolean isRenderingEnabled()
    {
        return false;
    }

    @Override
    public void loginDone(CUser _user)
    {
    }

    @Override
    public void logout()
    {
    }

    @Override
    public void selectClinicCareModule(String _panel, boolean _selected)
    {
    }

    @Override
    public boolean isModuleEnabled(IRxModule _module)
    {
        // No module counts as enabled, whatever is passed.
        return false;
    }

    @Override
    public void selectModule(IRxModule _module, boolean _selected)
    {
    }

    @Override
    public boolean setActivePatient(CPatient _patient)
    {
        return false;
    }

    @Override
    public boolean setWorklistEntry(CWorklistEntry _wlEntry)
    {
        return false;
    }

    @Override
    public void showBusyAnim(boolean _show)
    {
    }

    /**
     * Wraps a freshly constructed person record with empty attribute and address lists, a new User
     * and an empty list; the one-element code array is passed to the CUser constructor as it
     * stands.
     */
    protected CUser createDummyUser()
    {
        CPerson person = new CPerson(new Person(), new LinkedList<PersonAttrib>(), new LinkedList<Address>());
        User user = new User();
        int activeCode[] = { 1 };
        return new CUser(person, user, new LinkedList<>(), activeCode);
    }

    /**
     * Unlike createDummyUser, the person's first and last name are set explicitly before wrapping,
     * and the result carries no attributes or addresses.
     */
    protected CPatient createDummyPatient()
    {
        Person person = null;
        person = new Person();
        person.setFirstName("");
        person.setLastName("");
        CPerson cperson = new CPerson(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
        return new CPatient(cperson);
    }

    @Override
    public void showMenu(int _x, int _y)
    {
    }

    @Override
    public IRxModule getCurrentModule()
    {
        return null;
    }

    @Override
    public boolean getLicense(int licenseFeature)
    {
        return false;
    }

    @Override
    public void releaseLicense(int licenseFeature)
    {
    }

    @Override
    public String[] getLicenseIdentifiers()
    {
        // Null rather than an empty array, so callers must check before iterating.
        return null;
    }

    @Override
    public CloudServicesProxyFacade getCloudServices()
    {
        return null;
    }

    @Override
    public IUserAdminPanel getUserAdminPanel(String _name)
    {
        return null;
    }

    @Override
    public ILocalSettingsPanel getLocalSettingsPanel(String _name)
    {
        return null;
    }
}
