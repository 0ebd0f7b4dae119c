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
		Person doctor = new Person();
		doctor.setPersonID(5);
		doctor.setLastName("Doctor");
		CPerson provider = new CPerson(doctor, null, null);
		Person person = new Person();
		person.setPersonID(9);
		person.setLastName("Patient");
		CPatient patient = new CPatient(person, null);
		patient.addSecondaryProvider(provider);
		Assignment row = new Assignment();
		row.setPatientID(9);
		row.setProviderID(5);
		ArrayList<CAssignment> rows = new ArrayList<CAssignment>();
		rows.add(new CAssignment(row, patient, provider));

		JFrame owner = new JFrame();
		AssignmentViewDlg dlg = new AssignmentViewDlg(owner, null, server, patient, rows,
			new CUser(provider, null, null, new int[] { CUser.PERM_ALL }));
		Field table = AssignmentViewDlg.class.getDeclaredField("m_ProviderTable");
		table.setAccessible(true);
		((JTable) table.get(dlg)).setRowSelectionInterval(0, 0);
		for (String action : new String[] { "onToggleAssignment", "onRemoveAssignment" })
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
		Person first = new Person();
		first.setPersonID(5);
		first.setLastName("First");
		CPerson primary = new CPerson(first, null, null);
		Person second = new Person();
		second.setPersonID(6);
		second.setLastName("Second");
		CPerson secondary = new CPerson(second, null, null);
		Person person = new Person();
		person.setPersonID(9);
		person.setLastName("Patient");
		CPatient patient = new CPatient(person, null);
		patient.setProvider(primary);
		patient.addSecondaryProvider(secondary);
		Assignment primaryRow = new Assignment();
		primaryRow.setPatientID(9);
		primaryRow.setProviderID(5);
		primaryRow.setIsPrimary(1);
		Assignment secondaryRow = new Assignment();
		secondaryRow.setPatientID(9);
		secondaryRow.setProviderID(6);
		ArrayList<CAssignment> rows = new ArrayList<CAssignment>();
		rows.add(new CAssignment(primaryRow, patient, primary));
		rows.add(new CAssignment(secondaryRow, patient, secondary));

		JFrame owner = new JFrame();
		AssignmentViewDlg dlg = new AssignmentViewDlg(owner, null, server, patient, rows,
			new CUser(primary, null, null, new int[] { CUser.PERM_ALL }));
		Field table = AssignmentViewDlg.class.getDeclaredField("m_ProviderTable");
		table.setAccessible(true);
		((JTable) table.get(dlg)).setRowSelectionInterval(1, 1);
		Method toggle = AssignmentViewDlg.class.getDeclaredMethod("onToggleAssignment");
		toggle.setAccessible(true);
		SwingUtilities.invokeLater(() -> {
			try
			{
				toggle.invoke(dlg);
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
		});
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
}
