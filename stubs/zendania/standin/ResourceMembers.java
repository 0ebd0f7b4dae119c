/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the
 * members of the resource proxy (solmetra.iserver.IResourceProxy) that the clients call.
 */
package zendania.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.regex.Pattern;

import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.types.IncorrectUserException;
import solmetra.typesg.Address;
import solmetra.typesg.Assignment;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

import vallanix.res.ResResource;

/**
 * Workstations, users, groups with their permissions and attributes, persons and their
 * attributes, patients, user events, assignments and clinics. A patient is a person whose attribute 1 is active (status 1);
 * status 5 marks it inactive and 3 deleted. Query objects select by the fields they have set: ids
 * above 0, strings that are not null or empty (with % as wildcard, case ignored) and, for
 * attributes and assignments, the status.
 */
final class ResourceMembers
{
	/** Members that change data. */
	static final String[] CHANGES = { "setClientName", "insertUser", "updateUser", "insertUserEvent", "insertGroup",
		"updateGroup", "insertCPerson", "updateCPerson", "insertCPatient", "updateCPatient", "insertPersonAttrib",
		"updatePersonAttrib", "insertAssignment", "updateAssignment", "deletePatientsAssignments", "insertClinic",
		"updateClinic", "updateGroupAttrib" };

	private final StandInStore m_Store;
	private final StandInSession m_Session;

	ResourceMembers(StandInStore _store, StandInSession _session)
	{
		m_Store = _store;
		m_Session = _session;
	}

	/* ------------------------------------------------------------ workstation, session state */

	/**
	 * Registers the client's workstation under its name, once, and returns its device row.
	 */
	public Device setClientName(String clientName) throws Exception
	{
		Device device = null;
		for (Device d : m_Store.m_Devices.values())
		{
			if (clientName != null && clientName.equals(d.getDeviceName()))
				device = d;
		}
		if (device == null)
		{
			device = new Device();
			device.setDeviceID(m_Store.nextID("device"));
			device.setDeviceName(clientName);
			m_Store.m_Devices.put(Integer.valueOf(device.getDeviceID()), device);
		}
		m_Session.m_Workstation = device;
		return device;
	}

	public Device getClientPC() throws Exception
	{
		return m_Session.m_Workstation;
	}

	/**
	 * Returns the devices the query selects; all for a null query.
	 */
	public LinkedList<Device> getDevices(Device dev)
	{
		LinkedList<Device> found = new LinkedList<Device>();
		for (Device d : m_Store.m_Devices.values())
		{
			if (dev == null)
				found.add(d);
			else if ((dev.getDeviceID() <= 0 || dev.getDeviceID() == d.getDeviceID()) && like(dev.getDeviceName(), d.getDeviceName())
				&& (dev.getDeviceType() <= 0 || dev.getDeviceType() == d.getDeviceType()))
				found.add(d);
		}
		return found;
	}

	public void setCurrentUser(CUser user) throws Exception
	{
		m_Session.m_CurrentUser = user;
	}

	public CUser getCurrentUser() throws Exception
	{
		return m_Session.m_CurrentUser;
	}

	public void setSelectedPatient(CPatient patient) throws Exception
	{
		m_Session.m_SelectedPatient = patient;
	}

	public CPatient getSelectedPatient() throws Exception
	{
		return m_Session.m_SelectedPatient;
	}

	/**
	 * The stand-in is no Firebird database, so the clients search patients by criteria.
	 */
	public String getFirebirdDBInfo() throws Exception
	{
		return null;
	}

	/* ------------------------------------------------------------ users */

	/**
	 * Returns the active user with the query's user id, else user name, else AD user name.
	 *
	 * @throws IncorrectUserException when there is none
	 */
	public User getUser(User user) throws Exception, IncorrectUserException
	{
		for (User u : m_Store.m_Users.values())
		{
			boolean same;
			if (user.getUserID() > 0)
				same = user.getUserID() == u.getUserID();
			else if (user.getUsername() != null)
				same = user.getUsername().equals(u.getUsername());
			else
				same = user.getAduserName() != null && user.getAduserName().equalsIgnoreCase(u.getAduserName());
			if (same && u.getStatus() == 1)
				return u;
		}
		throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
	}

	/**
	 * Returns the user with its person, active group memberships, permissions and active
	 * assignments (those naming the user's person as provider).
	 */
	public CUser getCUser(User user) throws Exception
	{
		User stored = m_Store.m_Users.get(Integer.valueOf(user.getUserID()));
		if (stored == null)
			stored = getUser(user);
		LinkedList<GroupMembership> memberships = new LinkedList<GroupMembership>();
		for (GroupMembership m : m_Store.m_Memberships)
		{
			if (m.getUserID() == stored.getUserID() && m.getStatus() == 1)
				memberships.add(m);
		}
		CPerson person = m_Store.m_Persons.get(Integer.valueOf(stored.getPersonID()));
		if (person == null)
			person = new CPerson(new Person(), null, null);
		CUser cuser = new CUser(person, stored, memberships, getPermissions(memberships));
		LinkedList<Assignment> assignments = new LinkedList<Assignment>();
		for (Assignment a : m_Store.m_Assignments)
		{
			if (a.getProviderID() == stored.getPersonID() && a.getStatus() == 1)
				assignments.add(a);
		}
		cuser.setAssignments(assignments);
		return cuser;
	}

	/**
	 * Returns the users, of any status, with the query's user id, user name and AD user name.
	 */
	public LinkedList<User> selectUser(User user) throws Exception
	{
		LinkedList<User> found = new LinkedList<User>();
		for (User u : m_Store.m_Users.values())
		{
			if ((user.getUserID() <= 0 || user.getUserID() == u.getUserID()) && like(user.getUsername(), u.getUsername())
				&& like(user.getAduserName(), u.getAduserName()))
				found.add(u);
		}
		return found;
	}

	public LinkedList<CUser> selectAllCUsers() throws Exception
	{
		LinkedList<CUser> users = new LinkedList<CUser>();
		for (User u : m_Store.m_Users.values())
			users.add(getCUser(u));
		return users;
	}

	/**
	 * Stores a new user: its person (new, or updated if it exists), the user row and its group
	 * memberships.
	 */
	public CUser insertUser(CUser user) throws Exception
	{
		CPerson person = user.getCPerson();
		if (person.getPersonID() > 0 && m_Store.m_Persons.containsKey(Integer.valueOf(person.getPersonID())))
			updateCPerson(null, person);
		else
			insertCPerson(person);
		User u = user.getUser();
		u.setUserID(m_Store.nextID("user"));
		u.setPersonID(person.getPersonID());
		m_Store.m_Users.put(Integer.valueOf(u.getUserID()), u);
		storeMemberships(u.getUserID(), user.getGroupMemberships());
		return getCUser(u);
	}

	/**
	 * Stores the new user row, person and (if given) group memberships in place of the old.
	 */
	public CUser updateUser(CUser oldUser, CUser newUser) throws Exception
	{
		User u = newUser.getUser();
		User stored = m_Store.m_Users.get(Integer.valueOf((u.getUserID() > 0) ? u.getUserID() : oldUser.getUser().getUserID()));
		if (stored == null)
			throw new IncorrectUserException(ResResource.E_INCORRECT_USER);
		u.setUserID(stored.getUserID());
		if (u.getPersonID() <= 0)
			u.setPersonID(stored.getPersonID());
		m_Store.m_Users.put(Integer.valueOf(u.getUserID()), u);
		if (newUser.getCPerson() != null)
		{
			newUser.getCPerson().setPersonID(u.getPersonID());
			updateCPerson(null, newUser.getCPerson());
		}
		if (newUser.getGroupMemberships() != null)
		{
			for (Iterator<GroupMembership> it = m_Store.m_Memberships.iterator(); it.hasNext();)
			{
				if (it.next().getUserID() == u.getUserID())
					it.remove();
			}
			storeMemberships(u.getUserID(), newUser.getGroupMemberships());
		}
		return getCUser(u);
	}

	private void storeMemberships(int _userID, LinkedList<GroupMembership> _memberships)
	{
		if (_memberships == null)
			return;
		for (GroupMembership m : _memberships)
		{
			if (m.getStatus() != 1)
				continue;
			if (m.getMembershipID() <= 0)
				m.setMembershipID(m_Store.nextID("membership"));
			m.setUserID(_userID);
			m_Store.m_Memberships.add(m);
		}
	}

	public void insertUserEvent(UserEvent event) throws Exception
	{
		event.setEventID(m_Store.nextID("userevent"));
		m_Store.m_UserEvents.add(event);
	}

	/**
	 * Returns the events with the query's user, workstation, type and patient.
	 */
	public LinkedList<UserEvent> getUserEvents(UserEvent event) throws Exception
	{
		LinkedList<UserEvent> found = new LinkedList<UserEvent>();
		for (UserEvent e : m_Store.m_UserEvents)
		{
			if ((event.getUserID() <= 0 || event.getUserID() == e.getUserID())
				&& (event.getClientWsID() <= 0 || event.getClientWsID() == e.getClientWsID())
				&& (event.getEventType() <= 0 || event.getEventType() == e.getEventType())
				&& (event.getPatientID() <= 0 || event.getPatientID() == e.getPatientID()))
				found.add(e);
		}
		return found;
	}

	/* ------------------------------------------------------------ groups and permissions */

	public LinkedList<CGroup> selectCGroups() throws Exception
	{
		return new LinkedList<CGroup>(m_Store.m_Groups.values());
	}

	public LinkedList<Group> selectGroup(Group group) throws Exception
	{
		LinkedList<Group> found = new LinkedList<Group>();
		for (CGroup g : m_Store.m_Groups.values())
		{
			if ((group.getGroupID() <= 0 || group.getGroupID() == g.getGroup().getGroupID()) && like(group.getGroupName(), g.getGroup().getGroupName()))
				found.add(g.getGroup());
		}
		return found;
	}

	public CGroup insertGroup(CGroup group) throws Exception
	{
		group.getGroup().setGroupID(m_Store.nextID("group"));
		return storeGroup(group);
	}

	public CGroup updateGroup(CGroup oldGroup, CGroup newGroup) throws Exception
	{
		if (newGroup.getGroup().getGroupID() <= 0)
			newGroup.getGroup().setGroupID(oldGroup.getGroup().getGroupID());
		return storeGroup(newGroup);
	}

	/**
	 * Stores the group with its active permissions.
	 */
	private CGroup storeGroup(CGroup _group)
	{
		LinkedList<GroupPermission> permissions = new LinkedList<GroupPermission>();
		if (_group.getPermissions() != null)
		{
			for (GroupPermission p : _group.getPermissions())
			{
				if (p.getStatus() != 1)
					continue;
				if (p.getPermissionID() <= 0)
					p.setPermissionID(m_Store.nextID("permission"));
				p.setGroupID(_group.getGroup().getGroupID());
				permissions.add(p);
			}
		}
		CGroup stored = new CGroup(_group.getGroup(), permissions);
		m_Store.m_Groups.put(Integer.valueOf(_group.getGroup().getGroupID()), stored);
		return stored;
	}

	/**
	 * Returns the active attributes of the query's group, in the order of their types (the group
	 * admin page joins the rows of a long value in that order).
	 */
	public LinkedList<GroupAttrib> getGroupAttrib(GroupAttrib attrib) throws Exception
	{
		LinkedList<GroupAttrib> found = new LinkedList<GroupAttrib>();
		for (GroupAttrib a : m_Store.m_GroupAttribs.values())
		{
			if (a.getGroupID() == attrib.getGroupID() && a.getStatus() == 1)
				found.add(new GroupAttrib(a));
		}
		found.sort((a, b) -> Integer.compare(a.getAttribType(), b.getAttribType()));
		return found;
	}

	/**
	 * Stores the new attribute in place of the old one (its row id); with no old one, as a new
	 * row. An old row sent with status 3 is marked deleted instead (the group admin page so
	 * removes the rows a shorter value no longer uses).
	 */
	public GroupAttrib updateGroupAttrib(GroupAttrib old, GroupAttrib neww) throws Exception
	{
		if (old != null && !m_Store.m_GroupAttribs.containsKey(Integer.valueOf(old.getAttribID())))
			throw new Exception("No group attribute " + old.getAttribID());
		GroupAttrib stored;
		if (old != null && old.getStatus() == 3)
			stored = new GroupAttrib(old);
		else
		{
			stored = new GroupAttrib(neww);
			stored.setAttribID((old != null) ? old.getAttribID() : m_Store.nextID("groupattrib"));
		}
		m_Store.m_GroupAttribs.put(Integer.valueOf(stored.getAttribID()), stored);
		return new GroupAttrib(stored);
	}

	/**
	 * Returns the permission codes of the active groups of the active memberships.
	 */
	public int[] getPermissions(LinkedList<GroupMembership> memberships) throws Exception
	{
		TreeSet<Integer> codes = new TreeSet<Integer>();
		if (memberships != null)
		{
			for (GroupMembership m : memberships)
			{
				CGroup group = m_Store.m_Groups.get(Integer.valueOf(m.getGroupID()));
				if (m.getStatus() != 1 || group == null || group.getGroup().getStatus() != 1)
					continue;
				for (GroupPermission p : group.getPermissions())
					codes.add(Integer.valueOf(p.getPermissionCode()));
			}
		}
		int[] permissions = new int[codes.size()];
		int i = 0;
		for (Integer code : codes)
			permissions[i++] = code.intValue();
		return permissions;
	}

	/* ------------------------------------------------------------ persons and patients */

	public LinkedList<Person> selectPerson(Person person) throws Exception
	{
		LinkedList<Person> found = new LinkedList<Person>();
		for (CPerson p : m_Store.m_Persons.values())
		{
			if (matches(person, p.getPerson()))
				found.add(p.getPerson());
		}
		return found;
	}

	/**
	 * Returns the active patients that match the person's fields. The flag and the search term
	 * are given in different senses by the callers and select nothing here.
	 */
	public ArrayList<CPatient> selectCPatient(Person person, boolean onlyActive, String searchTerm) throws Exception
	{
		ArrayList<CPatient> found = new ArrayList<CPatient>();
		for (CPatient p : getCPatients())
		{
			if (matches(person, p.getPerson()))
				found.add(p);
		}
		return found;
	}

	public ArrayList<CPatient> getCPatients() throws Exception
	{
		ArrayList<CPatient> patients = new ArrayList<CPatient>();
		for (CPerson p : m_Store.m_Persons.values())
		{
			PersonAttrib type = p.getAttrib(1);
			if (type != null && type.getStatus() == 1)
				patients.add(new CPatient(p));
		}
		return patients;
	}

	/**
	 * Returns the active patients of the assignments.
	 */
	public LinkedList<CPatient> selectAssignedPatients(LinkedList<Assignment> assignments) throws Exception
	{
		LinkedList<CPatient> found = new LinkedList<CPatient>();
		for (CPatient p : getCPatients())
		{
			for (Assignment a : assignments)
			{
				if (a.getPatientID() == p.getPersonID())
				{
					found.add(p);
					break;
				}
			}
		}
		return found;
	}

	/**
	 * Stores a new person with its attributes and addresses and returns its id, which is also set
	 * into the person and its attributes.
	 */
	public int insertCPerson(CPerson person) throws Exception
	{
		int id = m_Store.nextID("person");
		person.getPerson().setPersonID(id);
		if (person.getAttributes() == null)
			person.setAttributes(null);
		CPerson stored = new CPerson(person);
		for (PersonAttrib a : stored.getAttributes())
			storeAttribID(id, a);
		for (Address a : stored.getAddresses())
		{
			if (a.getAddressID() <= 0)
				a.setAddressID(m_Store.nextID("address"));
		}
		m_Store.m_Persons.put(Integer.valueOf(id), stored);
		return id;
	}

	/**
	 * Stores the new person row, and its attributes and addresses in place of the stored ones of
	 * the same type; stored attributes and addresses of other types are kept.
	 */
	public void updateCPerson(CPerson oldPerson, CPerson newPerson) throws Exception
	{
		int id = newPerson.getPersonID();
		if (id <= 0 && oldPerson != null)
			id = oldPerson.getPersonID();
		CPerson stored = m_Store.m_Persons.get(Integer.valueOf(id));
		if (stored == null)
			throw new Exception("No person " + id);
		newPerson.getPerson().setPersonID(id);
		stored.setPerson(newPerson.getPerson());
		if (newPerson.getAttributes() != null)
		{
			for (PersonAttrib a : newPerson.getAttributes())
			{
				storeAttribID(id, a);
				stored.addAttrib(a);
			}
		}
		if (newPerson.getAddresses() != null)
		{
			for (Address a : newPerson.getAddresses())
			{
				if (a.getAddressID() <= 0)
					a.setAddressID(m_Store.nextID("address"));
				stored.setAddress(a);
			}
		}
	}

	private void storeAttribID(int _personID, PersonAttrib _attrib)
	{
		if (_attrib.getAttribID() <= 0)
			_attrib.setAttribID(m_Store.nextID("attrib"));
		_attrib.setPersonID(_personID);
	}

	/**
	 * Stores the person as a patient: a CPatient that doesn't carry attribute 1 gets it, active.
	 */
	public CPatient insertCPatient(CPatient cpatient) throws Exception
	{
		if (cpatient.getAttrib(1) == null)
			cpatient.setAttrib(1, 1);
		insertCPerson(cpatient);
		return cpatient;
	}

	public CPatient updateCPatient(CPatient oldData, CPatient newData) throws Exception
	{
		updateCPerson(oldData, newData);
		return newData;
	}

	public PersonAttrib insertPersonAttrib(PersonAttrib attrib) throws Exception
	{
		CPerson stored = m_Store.m_Persons.get(Integer.valueOf(attrib.getPersonID()));
		if (stored == null)
			throw new Exception("No person " + attrib.getPersonID());
		storeAttribID(attrib.getPersonID(), attrib);
		stored.addAttrib(attrib);
		return attrib;
	}

	/**
	 * Stores the new attribute in place of the old one (same row id, else same type).
	 */
	public PersonAttrib updatePersonAttrib(PersonAttrib old, PersonAttrib neww) throws Exception
	{
		int personID = (neww.getPersonID() > 0) ? neww.getPersonID() : old.getPersonID();
		CPerson stored = m_Store.m_Persons.get(Integer.valueOf(personID));
		if (stored == null)
			throw new Exception("No person " + personID);
		for (Iterator<PersonAttrib> it = stored.getAttributes().iterator(); it.hasNext();)
		{
			PersonAttrib a = it.next();
			if ((old.getAttribID() > 0) ? a.getAttribID() == old.getAttribID() : a.getAttribType() == old.getAttribType())
			{
				it.remove();
				if (neww.getAttribID() <= 0)
					neww.setAttribID(a.getAttribID());
			}
		}
		storeAttribID(personID, neww);
		stored.addAttrib(neww);
		return neww;
	}

	/**
	 * Returns the attributes of the query's person and type that have the query's status.
	 */
	public LinkedList<PersonAttrib> selectPersonAttrib(PersonAttrib getter) throws Exception
	{
		LinkedList<PersonAttrib> found = new LinkedList<PersonAttrib>();
		for (CPerson p : m_Store.m_Persons.values())
		{
			if (getter.getPersonID() > 0 && getter.getPersonID() != p.getPersonID())
				continue;
			for (PersonAttrib a : p.getAttributes())
			{
				if ((getter.getAttribType() <= 0 || getter.getAttribType() == a.getAttribType()) && getter.getStatus() == a.getStatus())
					found.add(a);
			}
		}
		return found;
	}

	private static boolean matches(Person _query, Person _p)
	{
		return (_query.getPersonID() <= 0 || _query.getPersonID() == _p.getPersonID())
			&& like(_query.getExternalID(), _p.getExternalID()) && like(_query.getOtherID(), _p.getOtherID())
			&& like(_query.getFirstName(), _p.getFirstName()) && like(_query.getSecondName(), _p.getSecondName())
			&& like(_query.getThirdName(), _p.getThirdName()) && like(_query.getLastName(), _p.getLastName())
			&& (_query.getDateOfBirth() <= 0 || _query.getDateOfBirth() == _p.getDateOfBirth());
	}

	/**
	 * @return true if the pattern is null or empty, or matches the whole value with % matching any
	 *         text and case ignored
	 */
	static boolean like(String _pattern, String _value)
	{
		if (_pattern == null || _pattern.length() == 0)
			return true;
		StringBuilder regex = new StringBuilder();
		for (String part : _pattern.split("%", -1))
		{
			if (regex.length() > 0)
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
			.matcher((_value != null) ? _value : "").matches();
	}

	/* ------------------------------------------------------------ assignments */

	public Assignment insertAssignment(Assignment assignment) throws Exception
	{
		assignment.setAssignmentID(m_Store.nextID("assignment"));
		m_Store.m_Assignments.add(assignment);
		return assignment;
	}

	public Assignment updateAssignment(Assignment old, Assignment neww) throws Exception
	{
		int id = (neww.getAssignmentID() > 0) ? neww.getAssignmentID() : old.getAssignmentID();
		neww.setAssignmentID(id);
		for (Iterator<Assignment> it = m_Store.m_Assignments.iterator(); it.hasNext();)
		{
			if (it.next().getAssignmentID() == id)
				it.remove();
		}
		m_Store.m_Assignments.add(neww);
		return neww;
	}

	/**
	 * Returns the assignments of the query's patient and provider that have the query's status.
	 */
	public LinkedList<Assignment> selectAssignments(Assignment assignment) throws Exception
	{
		LinkedList<Assignment> found = new LinkedList<Assignment>();
		for (Assignment a : m_Store.m_Assignments)
		{
			if ((assignment.getPatientID() <= 0 || assignment.getPatientID() == a.getPatientID())
				&& (assignment.getProviderID() <= 0 || assignment.getProviderID() == a.getProviderID())
				&& assignment.getStatus() == a.getStatus())
				found.add(a);
		}
		return found;
	}

	public void deletePatientsAssignments(int patient_id) throws Exception
	{
		for (Iterator<Assignment> it = m_Store.m_Assignments.iterator(); it.hasNext();)
		{
			if (it.next().getPatientID() == patient_id)
				it.remove();
		}
	}

	/* ------------------------------------------------------------ clinics */

	/**
	 * Returns the clinics of that name, or all for null.
	 */
	public LinkedList<Clinic> selectClinics(String id) throws Exception
	{
		LinkedList<Clinic> found = new LinkedList<Clinic>();
		for (Clinic c : m_Store.m_Clinics.values())
		{
			if (id == null || id.equals(c.getClinicName()))
				found.add(c);
		}
		return found;
	}

	public int insertClinic(Clinic clinic) throws Exception
	{
		clinic.setClinicID(m_Store.nextID("clinic"));
		m_Store.m_Clinics.put(Integer.valueOf(clinic.getClinicID()), clinic);
		return clinic.getClinicID();
	}

	public void updateClinic(Clinic old, Clinic neww) throws Exception
	{
		if (neww.getClinicID() <= 0)
			neww.setClinicID(old.getClinicID());
		m_Store.m_Clinics.put(Integer.valueOf(neww.getClinicID()), neww);
	}
}
