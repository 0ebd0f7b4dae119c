/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the data
 * its database and image store would hold.
 */
package zendania.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

import belsatec.tools.RxCr;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;
import evronia.typesg.Material;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import ralradex.typesg.GlobalSetting;
import ralradex.typesg.LocalSetting;

import sellemex.types.CDicomAe;
import sellemex.types.CImagingPlan;
import sellemex.types.CTemplate;
import sellemex.typesg.ImageGroup;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.Clinic;
import solmetra.typesg.Device;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

import telravex.model.ViewerData;
import telravex.proxy.ImagingProxyAdapter;

/**
 * The stand-in's rows, in memory. Every call that changes them is written to the data folder's
 * journal folder, one file per call in order, and at start the calls are made again, so the rows,
 * their ids and the images come back as they were. Images are held by the viewer's own ViewerData
 * behind its ImagingProxyAdapter; 2D image files and 3D volume files lie in the data folder's
 * images folder.
 */
final class StandInStore
{
	final File m_Data;
	private final File m_Journal;
	private int m_Written;

	/** Images, behind the viewer's own adapter. */
	final ViewerData m_ViewerData = new ViewerData();
	final ImagingProxyAdapter m_ImagingAdapter = new ImagingProxyAdapter(m_ViewerData);

	final TreeMap<Integer, CPerson> m_Persons = new TreeMap<Integer, CPerson>();
	final TreeMap<Integer, User> m_Users = new TreeMap<Integer, User>();
	final TreeMap<Integer, CGroup> m_Groups = new TreeMap<Integer, CGroup>();
	final LinkedList<GroupMembership> m_Memberships = new LinkedList<GroupMembership>();
	final LinkedList<UserEvent> m_UserEvents = new LinkedList<UserEvent>();
	final TreeMap<Integer, Device> m_Devices = new TreeMap<Integer, Device>();
	final LinkedList<Assignment> m_Assignments = new LinkedList<Assignment>();
	final TreeMap<Integer, Clinic> m_Clinics = new TreeMap<Integer, Clinic>();
	final LinkedList<GlobalSetting> m_GlobalSettings = new LinkedList<GlobalSetting>();
	final LinkedList<LocalSetting> m_LocalSettings = new LinkedList<LocalSetting>();
	final TreeMap<Integer, CImagingPlan> m_ImagingPlans = new TreeMap<Integer, CImagingPlan>();
	final TreeMap<Integer, CDicomAe> m_DicomAes = new TreeMap<Integer, CDicomAe>();
	/** The 2D studies' templates, with their slots; studies and the images placed in their slots. */
	final TreeMap<Integer, CTemplate> m_Templates = new TreeMap<Integer, CTemplate>();
	final TreeMap<Integer, Study> m_Studies = new TreeMap<Integer, Study>();
	final LinkedList<StudyImage> m_StudyImages = new LinkedList<StudyImage>();
	/** The dental record: the patients' sessions, their notes and the notes' attributes; the materials. */
	final TreeMap<Integer, DentalSession> m_DentalSessions = new TreeMap<Integer, DentalSession>();
	final TreeMap<Integer, DentalNote> m_DentalNotes = new TreeMap<Integer, DentalNote>();
	final TreeMap<Integer, DentalNoteAttr> m_DentalNoteAttrs = new TreeMap<Integer, DentalNoteAttr>();
	final TreeMap<Integer, Material> m_Materials = new TreeMap<Integer, Material>();
	/** The treatment plans with their attributes; the medical histories with theirs. */
	final TreeMap<Integer, TreatmentPlan> m_TreatmentPlans = new TreeMap<Integer, TreatmentPlan>();
	final TreeMap<Integer, PlanAttr> m_PlanAttrs = new TreeMap<Integer, PlanAttr>();
	final TreeMap<Integer, MedicalHistory> m_MedicalHistories = new TreeMap<Integer, MedicalHistory>();
	final TreeMap<Integer, MedHistAttr> m_MedHistAttrs = new TreeMap<Integer, MedHistAttr>();
	/** The image groups (a 3D volume superimposed on another) and their elements, one per image. */
	final TreeMap<Integer, ImageGroup> m_ImageGroups = new TreeMap<Integer, ImageGroup>();
	final TreeMap<Integer, ImageGroupElem> m_ImageGroupElems = new TreeMap<Integer, ImageGroupElem>();
	/** The groups' attributes (the directory groups a user group stands for). */
	final TreeMap<Integer, GroupAttrib> m_GroupAttribs = new TreeMap<Integer, GroupAttrib>();

	/** Last id handed out, by kind of row. */
	private final HashMap<String, Integer> m_LastIDs = new HashMap<String, Integer>();

	StandInStore(File _data)
	{
		m_Data = _data;
		m_Journal = new File(_data, "journal");
	}

	/**
	 * Hands out the next id of a kind of row, from 1.
	 */
	int nextID(String _kind)
	{
		Integer last = m_LastIDs.get(_kind);
		int id = (last != null) ? last.intValue() + 1 : 1;
		m_LastIDs.put(_kind, Integer.valueOf(id));
		return id;
	}

	/**
	 * The folder of the image files (2D images, 3D volumes), made if missing.
	 */
	File imageFolder()
	{
		File folder = new File(m_Data, "images");
		folder.mkdirs();
		return folder;
	}

	/**
	 * The folder of the server's system files (print layouts, logo, presets ...), made if missing.
	 */
	File sysFolder()
	{
		File folder = new File(m_Data, "sys");
		folder.mkdirs();
		return folder;
	}

	/**
	 * Writes a call that changed data to the journal.
	 */
	void write(Class<?> _interface, Method _method, Object[] _args) throws IOException
	{
		m_Journal.mkdirs();
		File file = new File(m_Journal, String.format("%08d.ser", Integer.valueOf(++m_Written)));
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
		{
			out.writeObject(_interface.getName());
			out.writeObject(_method.getName());
			out.writeObject(_method.getParameterTypes());
			out.writeObject(_args);
		}
	}

	/**
	 * Makes the calls of the journal again, in order, on a session of its own. A call that failed
	 * when made fails again here and is passed over.
	 */
	void replay() throws Exception
	{
		File[] files = m_Journal.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		StandInSession session = new StandInSession(this, null);
		for (File file : files)
		{
			Class<?> proxyInterface;
			Method method;
			Object[] args;
			try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
			{
				proxyInterface = Class.forName((String) in.readObject());
				String name = (String) in.readObject();
				method = proxyInterface.getMethod(name, (Class<?>[]) in.readObject());
				args = (Object[]) in.readObject();
			}
			catch (Exception e)
			{
				throw new IOException("Can't read " + file + ", written by other classes than these? Start on a new data folder. " + e, e);
			}
			m_Written++;
			try
			{
				session.members(proxyInterface).call(method, args, false);
			}
			catch (Throwable th)
			{
				// failed when first made as well
			}
		}
	}

	/**
	 * @return true if a user exists
	 */
	boolean hasUsers()
	{
		return !m_Users.isEmpty();
	}

	/**
	 * Creates a user with all permissions, through the resource proxy's members as the user
	 * administration does, unless a user of that name exists. The user gets a group that holds
	 * CUser.PERM_ALL, made first if there is none.
	 *
	 * @param _username the user name
	 * @param _password the password in plain text, stored as its RxCr hash
	 */
	void addFirstUser(String _username, String _password) throws Exception
	{
		for (User u : m_Users.values())
		{
			if (_username.equals(u.getUsername()))
				return;
		}
		if (_password == null || _password.length() == 0)
			throw new IllegalArgumentException("A new user needs a password");
		RemoteMembers resource = new StandInSession(this, null).members(IResourceProxy.class);
		CGroup group = null;
		for (CGroup g : m_Groups.values())
		{
			if (g.getPermission(CUser.PERM_ALL) != null)
				group = g;
		}
		if (group == null)
		{
			solmetra.typesg.Group g = new solmetra.typesg.Group();
			g.setGroupName("Administrators");
			GroupPermission all = new GroupPermission();
			all.setPermissionCode(CUser.PERM_ALL);
			LinkedList<GroupPermission> permissions = new LinkedList<GroupPermission>();
			permissions.add(all);
			group = new CGroup(g, permissions);
			group = (CGroup) call(resource, "insertGroup", CGroup.class, group);
		}
		Person person = new Person();
		person.setLastName(_username);
		User user = new User();
		user.setUsername(_username);
		user.setPassword(RxCr.crypt(_password));
		GroupMembership membership = new GroupMembership();
		membership.setGroupID(group.getGroup().getGroupID());
		LinkedList<GroupMembership> memberships = new LinkedList<GroupMembership>();
		memberships.add(membership);
		CUser cuser = new CUser(new CPerson(person, null, null), user, memberships, null);
		call(resource, "insertUser", CUser.class, cuser);
	}

	/**
	 * Makes a call on the resource proxy's members and writes it to the journal.
	 */
	private static Object call(RemoteMembers _resource, String _member, Class<?> _type, Object _arg) throws Exception
	{
		try
		{
			return _resource.call(IResourceProxy.class.getMethod(_member, _type), new Object[] { _arg }, true);
		}
		catch (Exception e)
		{
			throw e;
		}
		catch (Throwable th)
		{
			throw new Exception(th);
		}
	}
}
