/*
 * Declares the remote dental record calls on top of IRomexisProxy, covering sessions, notes and
 * their attributes, treatment plans and plan attributes, medical histories with entries,
 * attributes and measurements, and materials. Every method may throw RemoteException or a general
 * Exception, so callers must handle both. Select methods take a query object of the same type and
 * return a list. Insert methods return the stored object, and update methods take the old row
 * together with the new one.
 */
package evronia.iserver;

import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.LinkedList;

import evronia.types.CDentalNote;
import evronia.types.CMedicalHistory;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;
import evronia.typesg.Material;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedHistoryEntry;
import evronia.typesg.MedMeasurement;
import evronia.typesg.MedicalHistory;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import zendania.iserver.IRomexisProxy;

import solmetra.types.CPatient;

public interface IDentalRecordProxy extends IRomexisProxy
{
	/**
	 * Returns lists of CDentalNote grouped under Integer keys in a Hashtable, for the two given
	 * ids.
	 */
	public Hashtable<Integer,LinkedList<CDentalNote>>  getAllDentalNotes(int tfId, int gvId) throws RemoteException, Exception;
	
	public LinkedList<DentalSession>   selectDentalSessions(DentalSession query) throws RemoteException, Exception;
	public DentalSession  insertDentalSession(DentalSession session) throws RemoteException, Exception;
	/**
	 * Selects by session id; the overload below takes a query note instead.
	 */
	public LinkedList<DentalNote> selectDentalNotes(int sessionID)   throws RemoteException, Exception;
	public LinkedList<DentalNote> selectDentalNotes(DentalNote query)  throws RemoteException, Exception;
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs(DentalNoteAttr query)  throws RemoteException, Exception;
	public LinkedList<DentalNoteAttr> selectDentalNoteAttrs(int nId)  throws RemoteException, Exception;
	
	/**
	 * Takes the session, the note and the note's attribute list together, so all three are passed
	 * in one call.
	 */
	public DentalNote insertDentalNote(DentalSession session, DentalNote note, LinkedList<DentalNoteAttr> attribs)  throws RemoteException, Exception; 
	/**
	 * This update and the ones below pass the current row as well as the changed one.
	 */
	public DentalNote updateDentalNote(DentalNote oldNote, DentalNote updated)  throws RemoteException, Exception;
	public DentalNoteAttr insertDentalNoteAttr(DentalNoteAttr attrib)  throws RemoteException, Exception;
	public DentalNoteAttr updateDentalNoteAttr(DentalNoteAttr oldAttrib, DentalNoteAttr updated)  throws RemoteException, Exception;
	
	public TreatmentPlan insertTreatmentPlan(TreatmentPlan item)	throws RemoteException,Exception;	
	public LinkedList<TreatmentPlan> selectTreatmentPlans(TreatmentPlan query)	throws RemoteException,Exception;	
	public TreatmentPlan updateTreatmentPlan(TreatmentPlan oldRow, TreatmentPlan newRow)		throws RemoteException,Exception;	
	
	public PlanAttr insertPlanAttr(PlanAttr item)	throws RemoteException,Exception;	
	public LinkedList<PlanAttr> selectPlanAttrs(PlanAttr query)	throws RemoteException,Exception;	
	public PlanAttr updatePlanAttr(PlanAttr oldRow, PlanAttr newRow)		throws RemoteException,Exception;
	
	public CPatient  createVirtualPatient(CPatient cpatient, CPatient patientEx)  throws RemoteException, Exception;
	
	public LinkedList<MedicalHistory>  selectMedicalHistory(MedicalHistory query) throws RemoteException,Exception;
	/**
	 * The returned list is untyped, so callers cast its elements themselves.
	 */
	public LinkedList  selectMedicalHistoryEntries(MedHistoryEntry query) throws RemoteException,Exception;
	public LinkedList<CMedicalHistory>  selectCMedicalHistories(MedicalHistory query) throws RemoteException,Exception;
	public MedicalHistory  insertMedicalHistory(MedicalHistory query)  throws RemoteException,Exception;
	/**
	 * Takes an untyped list and returns nothing, so no stored ids come back from this call.
	 */
	public void insertMedicalHistoryEntries(LinkedList items) throws RemoteException,Exception;
	public CMedicalHistory insertCMedicalHistory(CMedicalHistory item) throws RemoteException,Exception;
	public MedHistAttr insertMedicalHistoryAttr(MedicalHistory mh, MedHistAttr attr) throws RemoteException,Exception;
	/**
	 * Overload of insertMedicalHistory that also takes the attribute list, unlike the
	 * single-argument form above.
	 */
	public MedicalHistory insertMedicalHistory(MedicalHistory mh, LinkedList<MedHistAttr> attrs) throws RemoteException,Exception;
	public LinkedList<MedHistAttr>  selectMedHistAttribs(MedHistAttr query) throws RemoteException,Exception;
	/**
	 * Returns clinical content as raw bytes, whereas IDentalRecordServices exposes its own
	 * getClinicalContent as an Object.
	 */
	public byte[] getClinicalContent() throws RemoteException,Exception;
	public LinkedList<MedMeasurement> insertMedMeasurements(LinkedList<MedMeasurement> items)  throws RemoteException,Exception;
	public LinkedList<MedMeasurement> getMedMeasurements(MedMeasurement query) throws RemoteException,Exception;
	public LinkedList<Material> selectMaterials() throws RemoteException,Exception;
	public Material insertMaterial(Material material) throws RemoteException,Exception;
	public Material updateMaterial(Material oldMaterial, Material newMaterial) throws RemoteException,Exception;
	
}
