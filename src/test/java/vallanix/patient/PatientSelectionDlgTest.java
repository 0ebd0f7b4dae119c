package vallanix.patient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import ralradex.types.RxSettings;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * A name search goes to the server with the typed name; when nothing matches, it is asked once
 * more with a trailing wildcard and the hits fill the table. Without the database (Firebird info
 * set) every patient is fetched and filtered here, except for a search by numeric ID.
 */
class PatientSelectionDlgTest
{
	@Test
	void nameSearchRetriesWithTrailingWildcard() throws Exception
	{
		List<String> asked = new ArrayList<String>();
		Person smithson = new Person();
		smithson.setLastName("Smithson");
		smithson.setFirstName("Ann");
		// getFirebirdDBInfo returns null, so this search takes the database path.
		IResourceProxy server = (IResourceProxy) Proxy.newProxyInstance(IResourceProxy.class.getClassLoader(),
			new Class<?>[] { IResourceProxy.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "getFirebirdDBInfo":
						return null;
					case "selectCPatient":
						String last = ((Person) args[0]).getLastName();
						asked.add(last);
						ArrayList<CPatient> hits = new ArrayList<CPatient>();
						// Only the query with the trailing wildcard finds anything, so one row
						// proves that the retry was made and its hits shown.
						if (last.endsWith("%%"))
							hits.add(new CPatient(smithson, null));
						return hits;
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			});

		JFrame owner = new JFrame();
		owner.setSize(600, 400);
		PatientSelectionDlg dlg = new PatientSelectionDlg(owner, server, false);
		((JComboBox<?>) field(dlg, "m_SelectionCombo")).setSelectedIndex(1);
		((JTextField) field(dlg, "m_NameOrIDField")).setText("Smith");
		dlg.onFind();

		// Exactly two queries are expected: the typed name, then the same name with "%%" appended.
		assertEquals(Arrays.asList("Smith", "Smith%%"), asked);
		assertEquals(1, ((javax.swing.JTable) field(dlg, "m_PatientTable")).getRowCount());
		dlg.dispose();
		owner.dispose();
	}

	@Test
	void nonDbNameSearchPassesOverPatientsWithoutName() throws Exception
	{
		Person noName = new Person();
		// This person has no last name; the local filter has to pass over them instead of failing.
		noName.setFirstName("Ann");
		Person smith = new Person();
		smith.setLastName("Smith");
		smith.setFirstName("John");
		IResourceProxy server = nonDbServer(Arrays.asList(noName, smith), null);
		// Only Smith matches.
		assertEquals(1, find(server, 1, "Smith"));
	}

	@Test
	void nonDbSearchByNumericIdAsksServer() throws Exception
	{
		Person first = new Person();
		first.setPersonID(7);
		first.setLastName("Smith");
		Person second = new Person();
		second.setPersonID(8);
		second.setLastName("Jones");
		List<Integer> asked = new ArrayList<Integer>();
		IResourceProxy server = nonDbServer(Arrays.asList(first, second), asked);
		// Global setting 52 is 2 for this search and set back to 0 in finally, so later tests see
		// 0.
		RxSettings.replaceGN(52, 2);
		try
		{
			assertEquals(1, find(server, 0, "7"));
		}
		finally
		{
			RxSettings.replaceGN(52, 0);
		}
		// The server was asked once, with 7, so the numeric ID went to selectCPatient rather than
		// to the local filter.
		assertEquals(Arrays.asList(7), asked);
	}

	/** A server that has the Firebird info and answers a query by the person id. */
	private static IResourceProxy nonDbServer(List<Person> stored, List<Integer> asked)
	{
		return (IResourceProxy) Proxy.newProxyInstance(IResourceProxy.class.getClassLoader(),
			new Class<?>[] { IResourceProxy.class }, (proxy, method, args) -> {
				// The list is rebuilt on every call, so removeIf in one call never shrinks another
				// call's result.
				ArrayList<CPatient> all = new ArrayList<CPatient>();
				for (Person p : stored)
					all.add(new CPatient(p, null));
				switch (method.getName())
				{
					case "getFirebirdDBInfo":
						return "firebird";
					case "getCPatients":
						return all;
					case "selectCPatient":
						int id = ((Person) args[0]).getPersonID();
						// Callers that pass null for asked expect no query by ID.
						asked.add(id);
						all.removeIf(c -> c.getPersonID() != id);
						return all;
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			});
	}

	/**
	 * Runs a search of the given kind (0 id, 1 name) on the event thread and returns the rows shown;
	 * message boxes are closed.
	 */
	private static int find(IResourceProxy server, int kind, String text) throws Exception
	{
		// Closes every message with OK while the search runs.
		Timer closer = new Timer(50, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
					&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
		});
		closer.start();
		JFrame owner = new JFrame();
		owner.setSize(600, 400);
		PatientSelectionDlg dlg = new PatientSelectionDlg(owner, server, false);
		try
		{
			((JComboBox<?>) field(dlg, "m_SelectionCombo")).setSelectedIndex(kind);
			((JTextField) field(dlg, "m_NameOrIDField")).setText(text);
			// onFind runs on the event thread; a modal message it shows is closed by the timer.
			SwingUtilities.invokeAndWait(dlg::onFind);
			return ((javax.swing.JTable) field(dlg, "m_PatientTable")).getRowCount();
		}
		finally
		{
			// The timer and both windows are released even when the search throws.
			closer.stop();
			dlg.dispose();
			owner.dispose();
		}
	}

	private static Object field(Object o, String name) throws Exception
	{
		// Looks the field up on PatientSelectionDlg itself, so a subclass instance still finds it.
		Field f = PatientSelectionDlg.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
