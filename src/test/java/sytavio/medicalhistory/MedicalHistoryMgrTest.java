package sytavio.medicalhistory;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

import sytavio.ui.DentalRecord;

/**
 * A medical history whose save the server fails reaches the caller as a failure; one whose stored
 * conditions cannot be read is not saved back with them taken as absent.
 */
class MedicalHistoryMgrTest {

	@Test
	void failedSaveOrReadIsNotTakenAsSaved() throws Exception {
		MedicalHistoryItem asthma = new MedicalHistoryItem(null, "Asthma", "Asthma", 901, 0, null, false, false, false,
				false, false, null);
		MedicalHistoryCategory.addItem(asthma);
		try {
			// the server loses the connection as the history is saved
			MedicalHistoryMgr mgr = manager(false, new LinkedList<>());
			assertThrows(RemoteException.class, mgr::saveChanges);
			assertThrows(RemoteException.class, () -> mgr.insertAttr(mgr.getMedicalHistory(), new MedHistAttr()));

			// the stored conditions cannot be read; a save then fails and stores nothing
			LinkedList<LinkedList<MedHistAttr>> inserted = new LinkedList<>();
			MedicalHistoryMgr unread = manager(true, inserted);
			assertThrows(Exception.class, unread::saveChanges);
			assertTrue(inserted.isEmpty(), "the unread conditions are saved as absent");
		} finally {
			MedicalHistoryCategory.getItems().remove(asthma);
		}
	}

	/**
	 * A manager of a patient with one stored snapshot, loaded from a server whose reads of the
	 * snapshot's attributes fail if asked; the server stores a save in the list, or fails it if the
	 * reads work.
	 */
	@SuppressWarnings("unchecked")
	private static MedicalHistoryMgr manager(boolean readFails, LinkedList<LinkedList<MedHistAttr>> inserted) {
		MedicalHistory stored = new MedicalHistory();
		stored.setMhID(5);
		stored.setUpdatedDate(20240105);
		stored.setUpdatedTime(93000);
		IDentalRecordProxy server = (IDentalRecordProxy) Proxy.newProxyInstance(MedicalHistoryMgrTest.class.getClassLoader(),
				new Class<?>[] { IDentalRecordProxy.class }, (p, m, a) -> {
					if (m.getName().equals("selectMedicalHistory"))
						return new LinkedList<>(List.of(stored));
					if (m.getName().equals("selectMedHistAttribs") && !readFails)
						return new LinkedList<MedHistAttr>();
					if (m.getName().equals("insertMedicalHistory") && readFails) {
						inserted.add((LinkedList<MedHistAttr>) a[1]);
						return a[0];
					}
					throw new RemoteException("connection lost");
				});
		MedicalHistoryMgr mgr = new MedicalHistoryMgr(false, new DentalRecord(true, null, null), 0);
		mgr.connectViaProxy(server, null);
		Person person = new Person();
		person.setPersonID(12);
		mgr.m_Patient = new CPatient(person, null);
		mgr.cancelChanges();
		return mgr;
	}
}
