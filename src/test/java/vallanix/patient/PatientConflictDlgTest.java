package vallanix.patient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * A new ID given to solve a patient conflict is refused when another patient already holds it,
 * unless the user takes that patient; no second patient with the ID is stored.
 */
class PatientConflictDlgTest
{
	/**
	 * IDs passed to insertCPatient; it has to stay empty when the new ID is refused.
	 */
	private final List<String> m_Inserted = new ArrayList<String>();

	@Test
	void idConflictRefusesIdOfPatientWithOtherName() throws Exception
	{
		JFrame owner = new JFrame();
		// The server holds B2 for Gail Green, so typing B2 for either Smith or Brown takes an ID
		// held by a patient with another name.
		PatientIdConflictDlg dlg = new PatientIdConflictDlg(owner, null, server(person("B2", "Green", "Gail")),
			person("A1", "Smith", "John"), person("A1", "Brown", "Bob"));
		((JTextField) field(dlg, "m_PersonIdField_2")).setText("B2");
		((JRadioButton[]) field(dlg, "m_SolutionButtons"))[0].setSelected(true);
		// answer runs onOK and answers No to any question, so no stored patient is taken over.
		answer(() -> dlg.onOK());

		assertEquals(Arrays.asList(), m_Inserted);
		assertNull(dlg.getSolvedPatient());
		owner.dispose();
	}

	@Test
	void nameConflictRefusesHeldIdWhenUserDeclinesThatPatient() throws Exception
	{
		JFrame owner = new JFrame();
		// The stored B2 belongs to a Bob Brown with the same name as both conflicting patients, so
		// only declining him forces a refusal.
		PatientNameConflictDlg dlg = new PatientNameConflictDlg(owner, null, server(person("B2", "Brown", "Bob")),
			person("A1", "Brown", "Bob"), person("C3", "Brown", "Bob"));
		((JTextField) field(dlg, "m_NewPersonIdField")).setText("B2");
		((JRadioButton[]) field(dlg, "m_SolutionButtons"))[1].setSelected(true);
		answer(() -> dlg.onOK());

		assertEquals(Arrays.asList(), m_Inserted);
		assertNull(dlg.getSolvedPatient());
		owner.dispose();
	}

	private static Person person(String id, String last, String first)
	{
		Person p = new Person();
		p.setExternalID(id);
		p.setLastName(last);
		p.setFirstName(first);
		return p;
	}

	/** A server where the holder is the one stored person and nothing is marked deleted. */
	private IResourceProxy server(Person holder)
	{
		// Any server call not listed here throws, so an unexpected call shows up as a failure.
		return (IResourceProxy) Proxy.newProxyInstance(IResourceProxy.class.getClassLoader(),
			new Class<?>[] { IResourceProxy.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "selectPerson":
						LinkedList<Person> found = new LinkedList<Person>();
						// selectPerson matches by external ID alone.
						if (holder.getExternalID().equals(((Person) args[0]).getExternalID()))
							found.add(holder);
						return found;
					case "selectPersonAttrib":
						return new LinkedList<Object>();
					case "insertCPatient":
						m_Inserted.add(((CPatient) args[0]).getPerson().getExternalID());
						return args[0];
					default:
						throw new UnsupportedOperationException(method.getName());
				}
			});
	}

	/** Runs the step on the event thread, answering No to a question and closing every message. */
	private void answer(Runnable step) throws Exception
	{
		// A message shown by the step is modal and blocks invokeAndWait; the timer keeps firing on
		// the event thread under that modal loop and closes it.
		Timer closer = new Timer(50, e -> {
			for (Window w : Window.getWindows())
			{
				if (!(w instanceof JDialog) || !w.isShowing() || ((JDialog) w).getContentPane().getComponentCount() == 0
					|| !(((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane))
					continue;
				JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				// A yes/no/cancel question is answered No; any other message is closed with OK.
				pane.setValue(pane.getOptionType() == JOptionPane.YES_NO_CANCEL_OPTION ? JOptionPane.NO_OPTION : JOptionPane.OK_OPTION);
			}
		});
		closer.start();
		try
		{
			SwingUtilities.invokeAndWait(step);
		}
		finally
		{
			// Stopping the timer in finally keeps it from closing dialogs after this step is done.
			closer.stop();
		}
	}

	private static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the object's own class, not on its
		// superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
