/*
 * Implements the server resource-proxy interface on top of a local ViewerData instance, so viewer
 * components written against that interface can run without a server behind them. Only a few calls
 * do real work: the current user and selected patient get and set, selectPerson and insertCPatient
 * are passed straight to ViewerData, and getClientPC returns one lazily built Device. A few
 * queries give fixed answers: isAlive is true, the active person count is one, and two patient
 * queries return empty lists. Every other operation prints its name when RxViewer debug mode is on
 * and then throws UnsupportedOperationException. The state here is the ViewerData reference set at
 * construction and the cached workstation device.
 */
package telravex.proxy;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import telravex.model.ViewerData;
import telravex.ui.RxViewer;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CProvider;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Assignment;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.PostalCode;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

/**
 * Sits between the viewer user interface components and the viewer data class.
 * Operations the viewer does not support throw UnsupportedOperationException.
 */
public class ResourceProxyAdapter implements IResourceProxy {

	/**
	 * The reference to the data class
	 */
	private ViewerData m_ViewerData;

	/**
	 * Workstation device returned by getClientPC, created on first request
	 */
	private Device m_workstation = null;

	/**
	 * Stores the reference without a null check. Every delegating method dereferences it, so a
	 * null here only shows up later as a NullPointerException from calls such as setCurrentUser or
	 * selectPerson.
	 */
	public ResourceProxyAdapter(ViewerData viewerData) {
		m_ViewerData = viewerData;
	}

	/**
	 * Always reports true without checking anything. Unlike every other method it prints no debug
	 * line, so liveness polling does not flood the debug output.
	 */
	@Override
	public boolean isAlive() throws RemoteException {
		return true;
	}

	/**
	 * The debug line is printed before the throw, so in debug mode the attempted call is still
	 * traced. Callers that name the client get the unchecked exception, not a Device.
	 */
	@Override
	public Device setClientName(String clientName) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: setClientName");

		throw new UnsupportedOperationException();
	}

	/**
	 * Hands out the same Device object on every call after the first. Any change a caller makes to
	 * it is therefore seen by later callers of getClientPC.
	 */
	@Override
	public Device getClientPC() throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: getClientPC");
		}

		// Building the device only when the field is still null keeps a single instance for the
		// adapter's lifetime. Only the device type is set; no other field of the device is filled
		// in here.
		if (m_workstation == null) {
			m_workstation = new Device();
			m_workstation.setDeviceType(1);
		}

		return m_workstation;
	}

	/**
	 * Passes the user to ViewerData unchanged. This adapter keeps no copy, so the user that
	 * ViewerData stores is the one that getCurrentUser later reads back.
	 */
	@Override
	public void setCurrentUser(CUser user) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: setCurrentUser");

		m_ViewerData.setCurrentUser(user);
	}

	/**
	 * Returns whatever ViewerData currently reports, including null if it holds no user.
	 */
	@Override
	public CUser getCurrentUser() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getCurrentUser");

		return m_ViewerData.getCurrentUser();
	}

	/**
	 * Passes the patient to ViewerData unchanged. The selection state lives there, not in this
	 * adapter.
	 */
	@Override
	public void setSelectedPatient(CPatient patient) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: setSelectedPatient");

		m_ViewerData.setSelectedPatient(patient);
	}

	/**
	 * Reads the selection back from ViewerData. A patient stored through setSelectedPatient is
	 * returned here only as far as ViewerData keeps it.
	 */
	@Override
	public CPatient getSelectedPatient() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getSelectedPatient");

		return m_ViewerData.getSelectedPatient();
	}

	/**
	 * A fixed count of one, whatever ViewerData holds. Callers that size lists or loops from this
	 * value always get exactly one.
	 */
	@Override
	public int getActivePersonCount() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getActivePersonCount");

		return 1;
	}

	/**
	 * Session listing is not offered, so callers get the unchecked exception instead of a list,
	 * empty or otherwise.
	 */
	@Override
	public LinkedList<CSessionData> getSessions() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getSessions");

		throw new UnsupportedOperationException();
	}

	/**
	 * The user lookups, searches, inserts and updates that follow all throw after the debug line.
	 * In this adapter the only user-related support is the current-user pair above.
	 */
	@Override
	public CUser getCUser(User user) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getCUser");

		throw new UnsupportedOperationException();
	}

	@Override
	public User getUser(User user) throws RemoteException, Exception, IncorrectUserException {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getUser");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<User> selectUser(User user) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectUser");

		throw new UnsupportedOperationException();

	}

	@Override
	public LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectAllCUsers");

		throw new UnsupportedOperationException();
	}

	@Override
	public CUser insertUser(CUser user) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertUser");

		throw new UnsupportedOperationException();

	}

	@Override
	public CUser updateUser(CUser oldUser, CUser newUser) throws RemoteException, Exception {
		if (RxViewer.isDebug()) {
			System.out.println("------ResourceProxyAdapter: updateUser");
		}

		throw new UnsupportedOperationException();
	}

	@Override
	public void insertUserEvent(UserEvent event) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertUserEvent");

		throw new UnsupportedOperationException();

	}

	/**
	 * Both getUserEvents overloads throw. The offset and fetchCount of the paged form are never
	 * read, so paging values cannot change the outcome.
	 */
	@Override
	public LinkedList<UserEvent> getUserEvents(UserEvent event) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getUserEvents ");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<UserEvent> getUserEvents(UserEvent event, int offset, int fetchCount) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getUserEvents ");

		throw new UnsupportedOperationException();
	}

	/**
	 * The group operations that follow all throw, from listing through insert and update.
	 */
	@Override
	public LinkedList<CGroup> selectCGroups() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectCGroups");

		throw new UnsupportedOperationException();

	}

	@Override
	public LinkedList<Group> selectGroup(Group group) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectGroup");

		throw new UnsupportedOperationException();
	}

	@Override
	public CGroup insertGroup(CGroup group) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertGroup");

		throw new UnsupportedOperationException();
	}

	@Override
	public CGroup updateGroup(CGroup oldGroup, CGroup newGroup) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateGroup");
		throw new UnsupportedOperationException();
	}

	/**
	 * No permission array is ever produced. Code that derives rights from group memberships has to
	 * handle the exception.
	 */
	@Override
	public int[] getPermissions(LinkedList<GroupMembership> memberships) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getPermissions");

		throw new UnsupportedOperationException();

	}

	/**
	 * Passes the search template to ViewerData as given and returns its list. This is the only
	 * person search here that does not throw.
	 */
	@Override
	public LinkedList<Person> selectPerson(Person person) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectPerson");

		return m_ViewerData.selectPerson(person);
	}

	/**
	 * Ignores all three arguments and returns a new empty list. Callers can iterate over the
	 * result without a null check and always find no matches. Because the list is new on each
	 * call, anything a caller adds to it is not seen by later calls.
	 */
	@Override
	public ArrayList<CPatient> selectCPatient(Person person, boolean onlyActive, String searchTerm) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectCPatient");

		return new ArrayList<>();
	}

	@Override
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectAssignedPatients");

		throw new UnsupportedOperationException();

	}

	/**
	 * Same as selectCPatient: a fresh empty list on every call, so the patient overview shows
	 * nothing rather than failing.
	 */
	@Override
	public ArrayList<CPatient> getCPatients() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getCPatients");

		return new ArrayList<>();
	}

	/**
	 * Unlike the two patient queries above, this one throws instead of returning an empty list, so
	 * callers cannot treat all patient lists alike.
	 */
	@Override
	public ArrayList<CPatient> getDeletedPatients(boolean flag) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getDeletedPatients");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectPostalCodes");

		throw new UnsupportedOperationException();

	}

	/**
	 * The CPerson insert and update both throw. Only the patient insert further down is passed
	 * through.
	 */
	@Override
	public int insertCPerson(CPerson person) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertCPerson");

		throw new UnsupportedOperationException();

	}

	@Override
	public void updateCPerson(CPerson oldPerson, CPerson newPerson) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateCPerson");

		throw new UnsupportedOperationException();
	}

	/**
	 * The only write passed through to ViewerData. The returned patient is whatever ViewerData
	 * gives back, not the argument echoed by this adapter.
	 */
	@Override
	public CPatient insertCPatient(CPatient cpatient) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertCPatient");

		return m_ViewerData.insertCPatient(cpatient);
	}

	/**
	 * Updating a patient throws even though inserting one works, so the viewer can add a patient
	 * but not edit it through this adapter.
	 */
	@Override
	public CPatient updateCPatient(CPatient oldData, CPatient newData) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateCPatient");

		throw new UnsupportedOperationException();
	}

	/**
	 * The person, attribute and lookup operations that follow all throw, including personExists
	 * and reactivatePatient.
	 */
	@Override
	public void updatePerson(Person old, Person neww) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updatePerson");

		throw new UnsupportedOperationException();
	}

	@Override
	public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertPersonAttrib");

		throw new UnsupportedOperationException();
	}

	@Override
	public PersonAttrib updatePersonAttrib(PersonAttrib old, PersonAttrib neww) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updatePersonAttrib");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib getter) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectPersonAttrib");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> findPersonByExtID(String sourceID, String extID) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: findPersonByExtID");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Person> findPersonByNameAndBirthDate(Person person) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: findPersonByNameAndBirthDate");

		throw new UnsupportedOperationException();
	}

	@Override
	public boolean personExists(Person person2check) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: personExists");

		throw new UnsupportedOperationException();
	}

	@Override
	public boolean reactivatePatient(int id, int id2) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: reactivatePatient");

		throw new UnsupportedOperationException();
	}

	/**
	 * The assignment operations that follow all throw, including deletion of a patient's
	 * assignments.
	 */
	@Override
	public Assignment insertAssignment(Assignment assignment) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertAssignment");

		throw new UnsupportedOperationException();

	}

	@Override
	public Assignment updateAssignment(Assignment old, Assignment neww) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateAssignment");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Assignment> selectAssignments(Assignment assignment) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectAssignments");

		throw new UnsupportedOperationException();
	}

	@Override
	public void deletePatientsAssignments(int patient_id) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: deletePatientsAssignments");

		throw new UnsupportedOperationException();
	}

	/**
	 * The provider and clinic operations that follow all throw.
	 */
	@Override
	public LinkedList<CProvider> selectCProviders(Person person, boolean includeInactive) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectCProviders");

		throw new UnsupportedOperationException();
	}

	@Override
	public int insertCProvider(CProvider cpro) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertCProvider");

		throw new UnsupportedOperationException();
	}

	@Override
	public void updateCProvider(CProvider old, CProvider neww) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateCProvider");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<Clinic> selectClinics(String id) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectClinics");

		throw new UnsupportedOperationException();
	}

	@Override
	public void updateClinic(Clinic old, Clinic neww) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateClinic");

		throw new UnsupportedOperationException();
	}

	@Override
	public int insertClinic(Clinic clinic) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertClinic");

		throw new UnsupportedOperationException();
	}

	public LinkedList<Integer> getErgoEventDates(int patient_id) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getErgoEventDates");

		throw new UnsupportedOperationException();
	}

	public LinkedList<Integer> getErgoEventProviders(int patient_id, int eventDate) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getErgoEventProviders");

		throw new UnsupportedOperationException();

	}

	/**
	 * Declares SQLException instead of Exception. The throw still compiles because
	 * UnsupportedOperationException is unchecked and needs no throws clause.
	 */
	@Override
	public LinkedList<Device> getDevices(Device dev) throws RemoteException, SQLException {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getDevices");

		throw new UnsupportedOperationException();

	}

	/**
	 * The device update, inactivate, reactivate and delete calls all throw. The reactivateDevice
	 * flag is never read.
	 */
	@Override
	public Device updateDevice(Device old, Device neww) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateDevice");

		throw new UnsupportedOperationException();

	}

	@Override
	public Device inactivateDevice(Device device) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: inactivateDevice");

		throw new UnsupportedOperationException();
	}

	@Override
	public Device reactivateDevice(Device device, boolean blast) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: reactivateDevice");

		throw new UnsupportedOperationException();

	}

	@Override
	public void deleteDevice(Device device) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: deleteDevice");

		throw new UnsupportedOperationException();
	}

	/**
	 * Throws like the floor-plan methods below it. None of them ever returns data.
	 */
	public LinkedList<CPerson> selectDeviceAlertListeners(Person person) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectDeviceAlertListeners");

		throw new UnsupportedOperationException();
	}

	public boolean floorPlanImageExists(int id) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: floorPlanImageExists");

		throw new UnsupportedOperationException();
	}

	/**
	 * The debug line prints getFirebirdBDinfo, not the method name, so a search of debug output
	 * has to use that spelling.
	 */
	@Override
	public String getFirebirdDBInfo() throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getFirebirdBDinfo");

		throw new UnsupportedOperationException();
	}

	public byte[] getFloorPlanImage(int id) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getFloorPlanImage");

		throw new UnsupportedOperationException();
	}

	public String getFloorPlanName(int id) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getFloorPlanName");

		throw new UnsupportedOperationException();
	}

	/**
	 * Group attribute reads and updates both throw. The order of the declared exceptions has no
	 * effect on callers.
	 */
	@Override
	public GroupAttrib updateGroupAttrib(GroupAttrib old, GroupAttrib neww) throws Exception, RemoteException {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: updateGroupAttrib");

		throw new UnsupportedOperationException();
	}

	@Override
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib attrib) throws Exception, RemoteException {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: getGroupAttrib");

		throw new UnsupportedOperationException();
	}

	/**
	 * Device insert throws, so no new device id is ever returned. getClientPC above remains the
	 * only source of a Device.
	 */
	@Override
	public int insertDevice(Device device) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: insertDevice");

		throw new UnsupportedOperationException();

	}

	/**
	 * Declares no checked exceptions, yet it still fails at runtime with the unchecked exception.
	 * Callers that catch only checked exceptions will not catch it.
	 */
	@Override
	public boolean isPCOnline(Device pc) {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: isPCOnline");

		throw new UnsupportedOperationException();

	}

	/**
	 * Both person-with-attribute selection and selectCUser throw. Code that maps a Person to a
	 * CUser cannot do so through this adapter.
	 */
	@Override
	public LinkedList<CPerson> selectCPersonWithAttrib(Person isUser, PersonAttrib hasAttrib) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectCPersonWithAttrib");

		throw new UnsupportedOperationException();
	}

	@Override
	public CUser selectCUser(Person person) throws RemoteException, Exception {
		if(RxViewer.isDebug())System.out.println("------ResourceProxyAdapter: selectCUser");

		throw new UnsupportedOperationException();
	}
}
