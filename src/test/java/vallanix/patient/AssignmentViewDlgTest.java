package vallanix.patient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.onEDT;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CAssignment;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.Person;

/**
 * When the server refuses the toggled or removed assignment, the user is told, the patient keeps
 * its providers and the dialog stays open; a replace-primary prompt closed without an answer
 * changes nothing.
 */
class AssignmentViewDlgTest
{
	@Test
	void failedToggleOrRemovalIsReportedAndKeepsThePatient() throws Exception
	{
		IResourceProxy server = (IResourceProxy) Proxy.newProxyInstance(IResourceProxy.class.getClassLoader(),
			new Class<?>[] { IResourceProxy.class }, (proxy, method, args) -> {
				throw new RemoteException("connection lost");
			});
		CPerson provider = new CPerson(person(5, "Doctor"), null, null);
		CPatient patient = new CPatient(person(9, "Patient"), null);
		patient.addSecondaryProvider(provider);
		ArrayList<CAssignment> rows = new ArrayList<CAssignment>();
		rows.add(row(patient, provider, 0));

		JFrame owner = new JFrame();
		AssignmentViewDlg dlg = dialog(owner, server, patient, rows, provider, 0);
		for (String action : new String[] { "onToggleAssignment", "onRemoveAssignment" })
		{
			startOnEDT(dlg, action);
			JOptionPane error = inDialog(JOptionPane.class, o -> o.getMessageType() == JOptionPane.ERROR_MESSAGE);
			assertNotNull(error, action);
			onEDT(() -> error.setValue(JOptionPane.OK_OPTION));
			onEDT(() -> {});
			assertNull(patient.getProvider(), action);
			assertEquals(1, patient.getSecondaryProviders().size(), action);
			assertTrue(dlg.isDisplayable(), action);
		}
		dlg.dispose();
		owner.dispose();
	}

	@Test
	void closingTheReplacePrimaryPromptKeepsTheOldPrimary() throws Exception
	{
		AtomicInteger updates = new AtomicInteger();
		IResourceProxy server = (IResourceProxy) Proxy.newProxyInstance(IResourceProxy.class.getClassLoader(),
			new Class<?>[] { IResourceProxy.class }, (proxy, method, args) -> {
				updates.incrementAndGet();
				return null;
			});
		CPerson primary = new CPerson(person(5, "First"), null, null);
		CPerson secondary = new CPerson(person(6, "Second"), null, null);
		CPatient patient = new CPatient(person(9, "Patient"), null);
		patient.setProvider(primary);
		patient.addSecondaryProvider(secondary);
		ArrayList<CAssignment> rows = new ArrayList<CAssignment>();
		rows.add(row(patient, primary, 1));
		rows.add(row(patient, secondary, 0));

		JFrame owner = new JFrame();
		AssignmentViewDlg dlg = dialog(owner, server, patient, rows, primary, 1);
		startOnEDT(dlg, "onToggleAssignment");
		JOptionPane prompt = inDialog(JOptionPane.class, o -> o.getMessageType() == JOptionPane.QUESTION_MESSAGE);
		assertNotNull(prompt);
		// the window's close button
		onEDT(() -> {
			Window w = SwingUtilities.getWindowAncestor(prompt);
			w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		});
		onEDT(() -> {});
		assertEquals(0, updates.get());
		assertEquals(5, patient.getProvider().getPersonID());
		assertEquals(1, patient.getSecondaryProviders().size());
		assertTrue(dlg.isDisplayable());
		assertFalse(prompt.isShowing());
		dlg.dispose();
		owner.dispose();
	}

	private static Person person(int id, String lastName)
	{
		Person person = new Person();
		person.setPersonID(id);
		person.setLastName(lastName);
		return person;
	}

	private static CAssignment row(CPatient patient, CPerson provider, int isPrimary)
	{
		Assignment row = new Assignment();
		row.setPatientID(patient.getPersonID());
		row.setProviderID(provider.getPersonID());
		row.setIsPrimary(isPrimary);
		return new CAssignment(row, patient, provider);
	}

	/** The dialog of a user with all permissions, with the given row selected. */
	private static AssignmentViewDlg dialog(JFrame owner, IResourceProxy server, CPatient patient,
		ArrayList<CAssignment> rows, CPerson user, int selected) throws Exception
	{
		AssignmentViewDlg dlg = new AssignmentViewDlg(owner, null, server, patient, rows,
			new CUser(user, null, null, new int[] { CUser.PERM_ALL }));
		Field table = AssignmentViewDlg.class.getDeclaredField("m_ProviderTable");
		table.setAccessible(true);
		((JTable) table.get(dlg)).setRowSelectionInterval(selected, selected);
		return dlg;
	}

	/** Runs the dialog's action on the event thread, where it may wait in a message box. */
	private static void startOnEDT(AssignmentViewDlg dlg, String action) throws Exception
	{
		Method m = AssignmentViewDlg.class.getDeclaredMethod(action);
		m.setAccessible(true);
		SwingUtilities.invokeLater(() -> {
			try
			{
				m.invoke(dlg);
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
	}
}
