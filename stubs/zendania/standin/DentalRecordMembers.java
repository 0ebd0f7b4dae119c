/*
 * Part of the stand-in for the suite's server (a host program that can't be had here): the
 * members of the dental record proxy (evronia.iserver.IDentalRecordProxy) that the clients call.
 */
package zendania.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedList;

import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;
import evronia.typesg.Material;

import ralradex.tools.Obfuscator;

import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.ClinicalContentEditor;
import sytavio.menueditor.MedHistRootDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.PrecondtionRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.SelectionRoot;
import sytavio.menueditor.TabDesc;
import sytavio.menueditor.UIRoot;
import sytavio.menueditor.XMLOutputStream;

/**
 * The dental record: the clinical content, the patients' dental sessions with their notes and the
 * notes' attributes, and the materials. A note is stored in a session of the patient: a session
 * the client sends without an id is stored as a new one. Rows are never removed: status 3 marks
 * them deleted, and deleted attributes and materials are no longer listed.
 */
final class DentalRecordMembers
{
	/** Members that change data. */
	static final String[] CHANGES = { "insertDentalNote", "updateDentalNote", "insertDentalNoteAttr", "updateDentalNoteAttr",
		"insertMaterial", "updateMaterial" };

	private final StandInStore m_Store;

	DentalRecordMembers(StandInStore _store)
	{
		m_Store = _store;
	}

	/* ------------------------------------------------------------ clinical content */

	/**
	 * Returns the clinical content as the clinical content editor saves it (obfuscated XML): the
	 * editor's file in the data folder's sys folder if there is one, else a content with one empty
	 * menu tab and no menus or conditions of its own, made and saved by the editor's own classes,
	 * on which the record builds its built-in menus (free text, consultation, oral status ...).
	 */
	public byte[] getClinicalContent() throws Exception
	{
		File file = new File(m_Store.sysFolder(), ClinicalContentEditor.m_MenuFileName + ".xmo");
		if (file.isFile())
			return Files.readAllBytes(file.toPath());

		// the record lays its menus out in the tabs of the user interface root: one tab, empty, as
		// the editor's "Tab" node is made
		UIRoot ui = new UIRoot();
		ui.add(new TabDesc());
		RootDesc root = new RootDesc();
		root.addXMLElement(0, new MedHistRootDesc());
		root.addXMLElement(1, new MenuRoot());
		root.addXMLElement(2, ui);
		root.addXMLElement(3, new PrecondtionRoot());
		root.addXMLElement(4, new ClinicalConditionRoot());
		root.addXMLElement(5, new SelectionRoot());
		root.newPostReadProcessing();

		// as ClinicalContentEditor.saveMenus writes it
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OutputStream stream = new Obfuscator.Crypt(bytes);
		root.getMenuRoot().clearMenuList();
		root.preWriteProcessing(root);
		XMLOutputStream.writeToStream(stream, root);
		stream.close();
		return bytes.toByteArray();
	}

	/* ------------------------------------------------------------ sessions, notes, attributes */

	/**
	 * Returns the sessions of the query's patient (all for 0), or the one of the query's session
	 * id.
	 */
	public LinkedList<DentalSession> selectDentalSessions(DentalSession query) throws Exception
	{
		LinkedList<DentalSession> found = new LinkedList<DentalSession>();
		for (DentalSession s : m_Store.m_DentalSessions.values())
		{
			if ((query.getPatientID() <= 0 || query.getPatientID() == s.getPatientID())
				&& (query.getSessionID() <= 0 || query.getSessionID() == s.getSessionID()))
				found.add(s);
		}
		return found;
	}

	/**
	 * Returns all notes of a patient, whatever their status. The record (DentalNotesMgr) passes
	 * the patient's person id.
	 */
	public LinkedList<DentalNote> selectDentalNotes(int personID) throws Exception
	{
		LinkedList<DentalNote> found = new LinkedList<DentalNote>();
		for (DentalNote n : m_Store.m_DentalNotes.values())
		{
			DentalSession session = m_Store.m_DentalSessions.get(Integer.valueOf(n.getSessionID()));
			if (session != null && session.getPatientID() == personID)
				found.add(n);
		}
		return found;
	}

	/**
	 * Returns the attributes that are not deleted of all notes of a patient, whose person id the
	 * record passes as for selectDentalNotes.
	 */
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs(int personID) throws Exception
	{
		LinkedList<DentalNoteAttr> found = new LinkedList<DentalNoteAttr>();
		for (DentalNote n : selectDentalNotes(personID))
		{
			for (DentalNoteAttr a : m_Store.m_DentalNoteAttrs.values())
			{
				if (a.getNoteID() == n.getNoteID() && a.getStatus() != 3)
					found.add(a);
			}
		}
		return found;
	}

	/**
	 * Stores the note with its attributes in the session, storing the session first if it has no
	 * id yet. Returns the stored note with its ids.
	 */
	public DentalNote insertDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr> attribs) throws Exception
	{
		DentalSession storedSession = m_Store.m_DentalSessions.get(Integer.valueOf(session.getSessionID()));
		if (storedSession == null)
		{
			storedSession = new DentalSession(session);
			storedSession.setSessionID(m_Store.nextID("dentalsession"));
			m_Store.m_DentalSessions.put(Integer.valueOf(storedSession.getSessionID()), storedSession);
		}
		DentalNote stored = new DentalNote(note);
		stored.setNoteID(m_Store.nextID("dentalnote"));
		stored.setSessionID(storedSession.getSessionID());
		m_Store.m_DentalNotes.put(Integer.valueOf(stored.getNoteID()), stored);
		if (attribs != null)
		{
			for (DentalNoteAttr a : attribs)
			{
				DentalNoteAttr attr = new DentalNoteAttr(a);
				attr.setNoteID(stored.getNoteID());
				insertDentalNoteAttr(attr);
			}
		}
		return new DentalNote(stored);
	}

	/**
	 * Stores the updated note in place of the old one.
	 */
	public DentalNote updateDentalNote(DentalNote oldNote, DentalNote updated) throws Exception
	{
		if (!m_Store.m_DentalNotes.containsKey(Integer.valueOf(oldNote.getNoteID())))
			throw new Exception("No dental note " + oldNote.getNoteID());
		DentalNote stored = new DentalNote(updated);
		stored.setNoteID(oldNote.getNoteID());
		m_Store.m_DentalNotes.put(Integer.valueOf(stored.getNoteID()), stored);
		return new DentalNote(stored);
	}

	/**
	 * Stores a further attribute of a stored note.
	 */
	public DentalNoteAttr insertDentalNoteAttr(DentalNoteAttr attrib) throws Exception
	{
		if (!m_Store.m_DentalNotes.containsKey(Integer.valueOf(attrib.getNoteID())))
			throw new Exception("No dental note " + attrib.getNoteID());
		DentalNoteAttr stored = new DentalNoteAttr(attrib);
		stored.setAttrID(m_Store.nextID("dentalnoteattr"));
		m_Store.m_DentalNoteAttrs.put(Integer.valueOf(stored.getAttrID()), stored);
		return new DentalNoteAttr(stored);
	}

	/**
	 * Stores the updated attribute in place of the old one.
	 */
	public DentalNoteAttr updateDentalNoteAttr(DentalNoteAttr oldAttrib, DentalNoteAttr updated) throws Exception
	{
		if (!m_Store.m_DentalNoteAttrs.containsKey(Integer.valueOf(oldAttrib.getAttrID())))
			throw new Exception("No dental note attribute " + oldAttrib.getAttrID());
		DentalNoteAttr stored = new DentalNoteAttr(updated);
		stored.setAttrID(oldAttrib.getAttrID());
		m_Store.m_DentalNoteAttrs.put(Integer.valueOf(stored.getAttrID()), stored);
		return new DentalNoteAttr(stored);
	}

	/* ------------------------------------------------------------ materials */

	/**
	 * Returns the materials that are not deleted.
	 */
	public LinkedList<Material> selectMaterials() throws Exception
	{
		LinkedList<Material> found = new LinkedList<Material>();
		for (Material m : m_Store.m_Materials.values())
		{
			if (m.getStatus() != 3)
				found.add(new Material(m));
		}
		return found;
	}

	public Material insertMaterial(Material material) throws Exception
	{
		Material stored = new Material(material);
		stored.setMaterialID(m_Store.nextID("material"));
		m_Store.m_Materials.put(Integer.valueOf(stored.getMaterialID()), stored);
		return new Material(stored);
	}

	/**
	 * Stores the new material in place of the old one; status 3 deletes it.
	 */
	public Material updateMaterial(Material oldMaterial, Material newMaterial) throws Exception
	{
		if (!m_Store.m_Materials.containsKey(Integer.valueOf(oldMaterial.getMaterialID())))
			throw new Exception("No material " + oldMaterial.getMaterialID());
		Material stored = new Material(newMaterial);
		stored.setMaterialID(oldMaterial.getMaterialID());
		m_Store.m_Materials.put(Integer.valueOf(stored.getMaterialID()), stored);
		return new Material(stored);
	}
}
