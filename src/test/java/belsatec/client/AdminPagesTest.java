package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.typeLogin;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxModule;

import ralradex.res.RxText;

import solmetra.typesg.Person;

import vallanix.admin.resource.UserAdmDlg;
import vallanix.admin.resource.UserPanel;
import vallanix.module.LoginModule;
import vallanix.patient.InputPanelPerson;

/**
 * The admin module of the full client: its user page adds a user, who can then log in.
 */
public class AdminPagesTest {

	@Test
	public void userAddedOnTheAdminPageLogsIn() throws Exception {
		RxApplication app = loggedIn();
		JToggleButton adminButton = find(app.getMainFrame(), JToggleButton.class,
				b -> IRxModule.CMD_ADMIN.equals(b.getActionCommand()));
		onEDT(() -> adminButton.doClick());
		UserPanel users = find(app.getMainFrame(), UserPanel.class, p -> true);
		JTabbedPane tabs = (JTabbedPane) users.getParent();
		onEDT(() -> tabs.setSelectedComponent(users));

		// the user dialog, filled in as its user does
		JButton add = find(users, JButton.class, b -> RxText.L_ADD.equals(b.getText()));
		SwingUtilities.invokeLater(() -> add.doClick());
		UserAdmDlg dialog = showing(UserAdmDlg.class);
		assertNotNull(dialog, "the add button shows no user dialog");
		String name = "nurse" + System.nanoTime() % 100000, password = "Nurse-Pass-7";
		Person person = new Person();
		person.setFirstName("Nora");
		person.setLastName("Nurse");
		JPasswordField pwd = find(dialog, JPasswordField.class, f -> true);
		Container userFields = pwd.getParent();
		onEDT(() -> {
			find(dialog, InputPanelPerson.class, p -> true).setPerson(person);
			find(userFields, JTextField.class, f -> !(f instanceof JPasswordField)).setText(name);
			find(userFields, JPasswordField.class, f -> true).setText(password);
			find(userFields, JPasswordField.class, f -> f != pwd).setText(password);
			find(dialog, JCheckBox.class, c -> "Administrators".equals(c.getText())).setSelected(true);
			find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
		});
		assertEquals(Boolean.TRUE, waitFor(() -> !dialog.isShowing()), "the user dialog does not close");

		// the new user logs in
		onEDT(() -> app.logout());
		assertNull(typeLogin((LoginModule) app.getCurrentModule(), name, password));
		assertNotNull(waitFor(() -> app.getCurrentUser()), "the new user is not logged in");
		assertEquals(name, app.getCurrentUser().getUser().getUsername());
		onEDT(() -> app.logout());
	}
}
