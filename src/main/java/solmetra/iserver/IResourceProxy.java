package solmetra.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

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

import zendania.iserver.IRomexisProxy;

/**
 * Remote access to the resources of the server: the client workstation and its devices, users,
 * groups and permissions, persons, patients, providers, assignments and clinics. Every call can
 * fail with a RemoteException.
 */
public interface IResourceProxy extends IRomexisProxy
{
	/**
	 * The interface extends IRomexisProxy, and every call here declares RemoteException.
	 */
	public Device setClientName(String clientName) throws RemoteException, Exception;
	public Device getClientPC() throws RemoteException, Exception;
	public void setCurrentUser(CUser user) throws RemoteException, Exception;
	public CUser getCurrentUser() throws RemoteException, Exception;
	public void setSelectedPatient(CPatient patient) throws RemoteException, Exception;
	public CPatient getSelectedPatient() throws RemoteException, Exception;
	public int getActivePersonCount() throws RemoteException, Exception;
	public LinkedList<CSessionData> getSessions() throws RemoteException, Exception;
	public CUser getCUser(User user) throws RemoteException, Exception;
	/**
	 * Besides the remote and general failures, this can throw IncorrectUserException.
	 */
	public User getUser(User user) throws RemoteException, Exception, IncorrectUserException;
	public LinkedList<User> selectUser(User user) throws RemoteException, Exception;
	public LinkedList<CUser> selectAllCUsers() throws RemoteException, Exception;
	public CUser insertUser(CUser user) throws RemoteException, Exception;
	/**
	 * The update calls in this interface take the record as read before and the changed record, in
	 * that order.
	 */
	public CUser updateUser(CUser oldUser, CUser newUser) throws RemoteException, Exception;
	public void insertUserEvent(UserEvent event) throws RemoteException, Exception;
	public LinkedList<UserEvent> getUserEvents(UserEvent event) throws RemoteException, Exception;
	/**
	 * Same query as the call above, limited by offset and fetchCount.
	 */
	public LinkedList<UserEvent> getUserEvents(UserEvent event, int offset, int fetchCount) throws RemoteException, Exception;
	public LinkedList<CGroup> selectCGroups() throws RemoteException, Exception;
	public LinkedList<Group> selectGroup(Group group) throws RemoteException, Exception;
	public CGroup insertGroup(CGroup group) throws RemoteException, Exception;
	public CGroup updateGroup(CGroup oldGroup, CGroup newGroup) throws RemoteException, Exception;
	public int[] getPermissions(LinkedList<GroupMembership> memberships) throws RemoteException, Exception;
	public LinkedList<Person> selectPerson(Person person) throws RemoteException, Exception;
	public ArrayList<CPatient> selectCPatient(Person person, boolean onlyActive, String searchTerm) throws RemoteException, Exception;
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) throws RemoteException, Exception;
	public ArrayList<CPatient> getCPatients() throws RemoteException, Exception;
	public ArrayList<CPatient> getDeletedPatients(boolean flag) throws RemoteException, Exception;
	public LinkedList<PostalCode> selectPostalCodes() throws RemoteException, Exception;
	/**
	 * The insert calls for CPerson, CProvider, Clinic and Device return an int; the other insert
	 * calls return an object.
	 */
	public int insertCPerson(CPerson person) throws RemoteException, Exception;
	public void updateCPerson(CPerson oldPerson, CPerson newPerson) throws RemoteException, Exception;
	public CPatient insertCPatient(CPatient cpatient) throws RemoteException, Exception;
	public CPatient updateCPatient(CPatient oldData, CPatient newData) throws RemoteException, Exception;
	public void updatePerson(Person old, Person neww) throws RemoteException, Exception;
	public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws RemoteException, Exception;
	public PersonAttrib updatePersonAttrib(PersonAttrib old, PersonAttrib neww) throws RemoteException, Exception;
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib getter) throws RemoteException, Exception;
	public LinkedList<Person> findPersonByExtID(String sourceID, String extID) throws RemoteException, Exception;
	public LinkedList<Person> findPersonByNameAndBirthDate(Person person) throws RemoteException, Exception;
	public boolean personExists(Person person2check) throws RemoteException, Exception;
	public boolean reactivatePatient(int id, int id2) throws RemoteException, Exception;
	public Assignment insertAssignment(Assignment assignment) throws RemoteException, Exception;
	public Assignment updateAssignment(Assignment old, Assignment neww) throws RemoteException, Exception;
	public LinkedList<Assignment> selectAssignments(Assignment assignment) throws RemoteException, Exception;
	public void deletePatientsAssignments(int patient_id) throws RemoteException, Exception;
	public LinkedList<CProvider> selectCProviders(Person person, boolean includeInactive) throws RemoteException, Exception;
	public int insertCProvider(CProvider cpro) throws RemoteException, Exception;
	public void updateCProvider(CProvider old, CProvider neww) throws RemoteException, Exception;
	public LinkedList<Clinic> selectClinics(String id) throws RemoteException, Exception;
	public void updateClinic(Clinic old, Clinic neww) throws RemoteException, Exception;
	public int insertClinic(Clinic clinic) throws RemoteException, Exception;
	/**
	 * Declares SQLException instead of Exception, so callers have only these two checked
	 * exceptions to handle.
	 */
	public LinkedList<Device> getDevices(Device dev) throws RemoteException, SQLException;
	public Device updateDevice(Device old, Device neww) throws RemoteException, Exception;
	public Device inactivateDevice(Device device) throws RemoteException, Exception;
	public Device reactivateDevice(Device device, boolean blast) throws RemoteException, Exception;
	public void deleteDevice(Device device) throws RemoteException, Exception;
	public String getFirebirdDBInfo() throws RemoteException, Exception;
	/**
	 * Declares the same two exceptions as the other calls, only in the other order.
	 */
	public GroupAttrib updateGroupAttrib(GroupAttrib old, GroupAttrib neww) throws Exception, RemoteException;
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib attrib) throws Exception, RemoteException;
	public int insertDevice(Device device) throws RemoteException, Exception;
	/**
	 * Declares only RemoteException, so no general Exception needs handling here.
	 */
	public boolean isPCOnline(Device pc) throws RemoteException;
	public LinkedList<CPerson> selectCPersonWithAttrib(Person isUser, PersonAttrib hasAttrib) throws RemoteException, Exception;
	public CUser selectCUser(Person person) throws RemoteException, Exception;
}
