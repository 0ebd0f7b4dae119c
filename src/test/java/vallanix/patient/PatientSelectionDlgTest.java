package vallanix.patient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * A name search goes to the server with the typed name; when nothing matches, it is asked once
 * more with a trailing wildcard and the hits fill the table.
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

		assertEquals(Arrays.asList("Smith", "Smith%%"), asked);
		assertEquals(1, ((javax.swing.JTable) field(dlg, "m_PatientTable")).getRowCount());
		dlg.dispose();
		owner.dispose();
	}

	private static Object field(Object o, String name) throws Exception
	{
		Field f = PatientSelectionDlg.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
