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

import evronia.types.CMedicalHistory;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;
import evronia.typesg.Material;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import ralradex.tools.Obfuscator;

import sytavio.enums.AcceptType;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.ConditionLocationType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.TabType;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.ClinicalConditionCategory;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.ClinicalContentEditor;
import sytavio.menueditor.ColumnDesc;
import sytavio.menueditor.MedHistRootDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.PrecondtionRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.SelectionRoot;
import sytavio.menueditor.TabDesc;
import sytavio.menueditor.UIRoot;
import sytavio.menueditor.XMLOutputStream;
import sytavio.menus.AttributeAction;
import sytavio.menus.DentalMenuItem;

/**
 * The dental record: the clinical content, the patients' dental sessions with their notes and the
 * notes' attributes, the materials, the treatment plans with their attributes and the medical
 * histories with theirs. A note is stored in a session of the patient: a session the client sends
 * without an id is stored as a new one. Rows are never removed: status 3 marks them deleted, and
 * deleted attributes, materials and plans are no longer listed.
 */
final class DentalRecordMembers
{
	/** Members that change data. */
	static final String[] CHANGES = { "insertDentalNote", "updateDentalNote", "insertDentalNoteAttr", "updateDentalNoteAttr",
		"insertMaterial", "updateMaterial", "insertTreatmentPlan", "updateTreatmentPlan", "insertPlanAttr", "insertCMedicalHistory",
		"insertMedicalHistory", "insertMedicalHistoryAttr" };

	private final StandInStore m_Store;

	DentalRecordMembers(StandInStore _store)
	{
		m_Store = _store;
	}

	/* ------------------------------------------------------------ clinical content */

	/** Ids of the default content's menus: a button's menu and its item, for each button. */
	private static final int CARIES_MENU_ID = 1, CARIES_ITEM_ID = 2, FILLING_MENU_ID = 3, FILLING_ITEM_ID = 4,
		RADIOLOGY_MENU_ID = 5, RADIOLOGY_ITEM_ID = 6;

	/**
	 * Returns the clinical content as the clinical content editor saves it (obfuscated XML): the
	 * editor's file in the data folder's sys folder if there is one, else a default content made
	 * and saved by the editor's own classes. Its one menu tab holds three buttons, each linked to a
	 * menu with one item, all accepting any selection: "Caries" records a finding that charts the
	 * condition caries (of the content's conditions) on the selected teeth, "Filling" a progress
	 * note of a composite filling, "Radiology" a radiological finding of a periapical lesion (the
	 * menu the radiology findings of the 2D and 3D modules open). The record adds its built-in
	 * menus (free text, consultation, oral status ...).
	 */
	public byte[] getClinicalContent() throws Exception
	{
		File file = new File(m_Store.sysFolder(), ClinicalContentEditor.m_MenuFileName + ".xmo");
		if (file.isFile())
			return Files.readAllBytes(file.toPath());

		// the condition, in a category of the clinical conditions, as the editor's condition node
		// is made
		ClinicalConditionDesc caries = new ClinicalConditionDesc();
		caries.setName("Caries");
		caries.setConditionDescription("caries");
		caries.setLocation(ConditionLocationType.TOOTH);
		LinkedList<AttributeType> conditionAttributes = new LinkedList<AttributeType>();
		conditionAttributes.add(AttributeType.HAS_CONDITION);
		caries.setAttributes(conditionAttributes);
		ClinicalConditionCategory category = new ClinicalConditionCategory();
		category.readXMLAttributes(attributes("name", "Dental conditions"));
		category.insertDesc(caries);
		ClinicalConditionRoot conditions = new ClinicalConditionRoot();
		conditions.addXMLElement(0, category);

		// the menus: the caries item sets the condition on the teeth it is recorded for
		DentalMenuItem cariesItem = menu(CARIES_ITEM_ID, "caries [r]");
		cariesItem.getAttributeActions().add(new AttributeAction(caries.getName(), AttributeType.HAS_CONDITION, AttributeInputMethod.SET));
		DentalMenuItem cariesMenu = menu(CARIES_MENU_ID, "Caries");
		cariesMenu.add(cariesItem);
		DentalMenuItem fillingMenu = menu(FILLING_MENU_ID, "Filling");
		fillingMenu.add(menu(FILLING_ITEM_ID, "composite filling [r]"));
		DentalMenuItem radiologyMenu = menu(RADIOLOGY_MENU_ID, "Radiology");
		radiologyMenu.add(menu(RADIOLOGY_ITEM_ID, "periapical lesion [r]"));
		MenuRoot menus = new MenuRoot();
		menus.addXMLElement(0, cariesMenu);
		menus.addXMLElement(1, fillingMenu);
		menus.addXMLElement(2, radiologyMenu);

		// the record lays its menus out in the tabs of the user interface root: one tab with a
		// column of three buttons, as the editor's "Tab", "Column" and "Button" nodes are made
		ColumnDesc column = new ColumnDesc("Column");
		column.add(button("Caries", CARIES_MENU_ID, NoteTypeType.FINDING));
		column.add(button("Filling", FILLING_MENU_ID, NoteTypeType.PROGRESS_NOTE));
		column.add(button("Radiology", RADIOLOGY_MENU_ID, NoteTypeType.RADIOLOGICAL_FINDING));
		UIRoot ui = new UIRoot();
		ui.add(new TabDesc("Findings and treatments", TabType.NORMAL, column));

		RootDesc root = new RootDesc();
		root.addXMLElement(0, new MedHistRootDesc());
		root.addXMLElement(1, menus);
		root.addXMLElement(2, ui);
		root.addXMLElement(3, new PrecondtionRoot());
		root.addXMLElement(4, conditions);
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

	/**
	 * A menu or menu item that accepts any selection ("Accept If Select" ALWAYS in the editor).
	 */
	private static DentalMenuItem menu(int _id, String _text)
	{
		DentalMenuItem item = new DentalMenuItem(_id, _text);
		LinkedList<AcceptType> accept = new LinkedList<AcceptType>();
		accept.add(AcceptType.ALWAYS);
		item.setAcceptCollection(accept);
		return item;
	}

	/**
	 * A menu button linked to the menu, recording notes of the type; set through the button's own
	 * attribute reader, as the editor's fields "Linked to Menu" and "Note Type" have no setters.
	 */
	private static ButtonDesc button(String _name, int _menuID, NoteTypeType _noteType)
	{
		ButtonDesc button = new ButtonDesc();
		button.readXMLAttributes(attributes("name", _name, "type", SpecialButtonType.MENU_BUTTON.asString(), "menu",
			String.valueOf(_menuID), "prefix1menu", "0", "prefix2menu", "0", "note-type", _noteType.asString()));
		return button;
	}

	private static Attributes attributes(String... _namesAndValues)
	{
		AttributesImpl attributes = new AttributesImpl();
		for (int i = 0; i < _namesAndValues.length; i += 2)
			attributes.addAttribute("", _namesAndValues[i], _namesAndValues[i], "CDATA", _namesAndValues[i + 1]);
		return attributes;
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

	/* ------------------------------------------------------------ treatment plans */

	/**
	 * Stores the plan as a new row with a new id.
	 */
	public TreatmentPlan insertTreatmentPlan(TreatmentPlan item) throws Exception
	{
		TreatmentPlan stored = new TreatmentPlan(item);
		stored.setPlanID(m_Store.nextID("treatmentplan"));
		m_Store.m_TreatmentPlans.put(Integer.valueOf(stored.getPlanID()), stored);
		return new TreatmentPlan(stored);
	}

	/**
	 * Returns the plans that have the query's status and, where it sets them, its plan id,
	 * patient and plan reference (the plan a saved version belongs to).
	 */
	public LinkedList<TreatmentPlan> selectTreatmentPlans(TreatmentPlan query) throws Exception
	{
		LinkedList<TreatmentPlan> found = new LinkedList<TreatmentPlan>();
		for (TreatmentPlan p : m_Store.m_TreatmentPlans.values())
		{
			if (query.getStatus() == p.getStatus() && (query.getPlanID() <= 0 || query.getPlanID() == p.getPlanID())
				&& (query.getPatientID() <= 0 || query.getPatientID() == p.getPatientID())
				&& (query.getPlanRef() == 0 || query.getPlanRef() == p.getPlanRef()))
				found.add(new TreatmentPlan(p));
		}
		return found;
	}

	/**
	 * Stores the new plan row in place of the old one; status 3 deletes it.
	 */
	public TreatmentPlan updateTreatmentPlan(TreatmentPlan oldRow, TreatmentPlan newRow) throws Exception
	{
		if (!m_Store.m_TreatmentPlans.containsKey(Integer.valueOf(oldRow.getPlanID())))
			throw new Exception("No treatment plan " + oldRow.getPlanID());
		TreatmentPlan stored = new TreatmentPlan(newRow);
		stored.setPlanID(oldRow.getPlanID());
		m_Store.m_TreatmentPlans.put(Integer.valueOf(stored.getPlanID()), stored);
		return new TreatmentPlan(stored);
	}

	/**
	 * Stores an attribute (a plan step, the plan's type ...) of a stored plan as a new row.
	 */
	public PlanAttr insertPlanAttr(PlanAttr item) throws Exception
	{
		if (!m_Store.m_TreatmentPlans.containsKey(Integer.valueOf(item.getPlanID())))
			throw new Exception("No treatment plan " + item.getPlanID());
		PlanAttr stored = new PlanAttr(item);
		stored.setAttrID(m_Store.nextID("planattr"));
		m_Store.m_PlanAttrs.put(Integer.valueOf(stored.getAttrID()), stored);
		return new PlanAttr(stored);
	}

	/**
	 * Returns the attributes of the query's plan that have the query's status.
	 */
	public LinkedList<PlanAttr> selectPlanAttrs(PlanAttr query) throws Exception
	{
		LinkedList<PlanAttr> found = new LinkedList<PlanAttr>();
		for (PlanAttr a : m_Store.m_PlanAttrs.values())
		{
			if (query.getPlanID() == a.getPlanID() && query.getStatus() == a.getStatus())
				found.add(new PlanAttr(a));
		}
		return found;
	}

	/* ------------------------------------------------------------ medical histories */

	/**
	 * Stores the history, as sent, as a new row with a new id, and its attributes with it. A
	 * history is never changed: each save of the record's medical history page is a new one.
	 */
	public CMedicalHistory insertCMedicalHistory(CMedicalHistory item) throws Exception
	{
		MedicalHistory stored = insertMedicalHistory(item.getMedicalHistory(), item.getAttributes());
		return new CMedicalHistory(stored, attributesOf(stored.getMhID()));
	}

	/**
	 * Returns the histories of the query's patient, each with its attributes.
	 */
	public LinkedList<CMedicalHistory> selectCMedicalHistories(MedicalHistory query) throws Exception
	{
		LinkedList<CMedicalHistory> found = new LinkedList<CMedicalHistory>();
		for (MedicalHistory mh : selectMedicalHistory(query))
			found.add(new CMedicalHistory(mh, attributesOf(mh.getMhID())));
		return found;
	}

	/**
	 * Returns the histories of the query's patient.
	 */
	public LinkedList<MedicalHistory> selectMedicalHistory(MedicalHistory query) throws Exception
	{
		LinkedList<MedicalHistory> found = new LinkedList<MedicalHistory>();
		for (MedicalHistory mh : m_Store.m_MedicalHistories.values())
		{
			if (query.getPatientID() == mh.getPatientID())
				found.add(new MedicalHistory(mh));
		}
		return found;
	}

	/**
	 * Stores the history as a new row with a new id, and the attributes with that id.
	 */
	public MedicalHistory insertMedicalHistory(MedicalHistory mh, LinkedList<MedHistAttr> attrs) throws Exception
	{
		MedicalHistory stored = new MedicalHistory(mh);
		stored.setMhID(m_Store.nextID("medicalhistory"));
		m_Store.m_MedicalHistories.put(Integer.valueOf(stored.getMhID()), stored);
		if (attrs != null)
		{
			for (MedHistAttr a : attrs)
				insertMedicalHistoryAttr(stored, a);
		}
		return new MedicalHistory(stored);
	}

	/**
	 * Stores a further attribute (an approval ...) of a stored history.
	 */
	public MedHistAttr insertMedicalHistoryAttr(MedicalHistory mh, MedHistAttr attr) throws Exception
	{
		if (!m_Store.m_MedicalHistories.containsKey(Integer.valueOf(mh.getMhID())))
			throw new Exception("No medical history " + mh.getMhID());
		MedHistAttr stored = new MedHistAttr(attr);
		stored.setAttrID(m_Store.nextID("medhistattr"));
		stored.setMhID(mh.getMhID());
		m_Store.m_MedHistAttrs.put(Integer.valueOf(stored.getAttrID()), stored);
		return new MedHistAttr(stored);
	}

	/**
	 * Returns the attributes of the query's history.
	 */
	public LinkedList<MedHistAttr> selectMedHistAttribs(MedHistAttr query) throws Exception
	{
		return attributesOf(query.getMhID());
	}

	private LinkedList<MedHistAttr> attributesOf(int _mhID)
	{
		LinkedList<MedHistAttr> found = new LinkedList<MedHistAttr>();
		for (MedHistAttr a : m_Store.m_MedHistAttrs.values())
		{
			if (a.getMhID() == _mhID)
				found.add(new MedHistAttr(a));
		}
		return found;
	}
}
