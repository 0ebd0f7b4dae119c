package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.typeLogin;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Container;
import java.util.LinkedList;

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

import renvitec.admin.DicomSettingsPanel;

import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import vallanix.admin.resource.UserAdmDlg;
import vallanix.admin.resource.UserPanel;
import vallanix.module.LoginModule;
import vallanix.patient.InputPanelPerson;

/**
 * The admin module of the full client: its user page adds a user, who can then log in; with study
 * templates licensed (the imaging page's templates tab then comes first), the DICOM tab is open only
 * to users with the DICOM settings permission.
 */
public class AdminPagesTest {

	static {
		// This runs when the class loads, before any test calls loggedIn, so the client starts
		// with the extra license already in the list.
		RxClientFixture.ALSO_LICENSED.add(20);
	}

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
		// invokeLater rather than onEDT: the click may not return while the dialog is up, and the
		// test thread must stay free to find the dialog.
		SwingUtilities.invokeLater(() -> add.doClick());
		UserAdmDlg dialog = showing(UserAdmDlg.class);
		assertNotNull(dialog, "the add button shows no user dialog");
		// The nanoTime suffix gives a new username on each run against the same server. The suffix
		// is one of 100000 values.
		String name = "nurse" + System.nanoTime() % 100000, password = "Nurse-Pass-7";
		Person person = new Person();
		person.setFirstName("Nora");
		person.setLastName("Nurse");
		// The first password field found marks the container that holds the user fields. The
		// confirmation field is the other password field in that container.
		JPasswordField pwd = find(dialog, JPasswordField.class, f -> true);
		Container userFields = pwd.getParent();
		onEDT(() -> {
			find(dialog, InputPanelPerson.class, p -> true).setPerson(person);
			// Among the user fields, the only text field that is not a password field is the
			// username.
			find(userFields, JTextField.class, f -> !(f instanceof JPasswordField)).setText(name);
			find(userFields, JPasswordField.class, f -> true).setText(password);
			find(userFields, JPasswordField.class, f -> f != pwd).setText(password);
			find(dialog, JCheckBox.class, c -> "Administrators".equals(c.getText())).setSelected(true);
			find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
		});
		// waitFor gives null when it times out, so comparing with TRUE fails if the dialog stays
		// up.
		assertEquals(Boolean.TRUE, waitFor(() -> !dialog.isShowing()), "the user dialog does not close");

		// the new user logs in
		onEDT(() -> app.logout());
		// typeLogin returns null when the login goes through. Anything else fails this check.
		assertNull(typeLogin((LoginModule) app.getCurrentModule(), name, password));
		assertNotNull(waitFor(() -> app.getCurrentUser()), "the new user is not logged in");
		assertEquals(name, app.getCurrentUser().getUser().getUsername());
		onEDT(() -> app.logout());
	}

	@Test
	public void dicomTabFollowsTheUsersPermission() throws Exception {
		RxApplication app = loggedIn();
		DicomSettingsPanel dicom = find(app.getMainFrame(), DicomSettingsPanel.class, p -> true);
		JTabbedPane tabs = (JTabbedPane) dicom.getParent();
		// The DICOM tab is at index 1 because the licensed templates tab takes index 0.
		assertEquals(1, tabs.indexOfComponent(dicom));
		assertTrue(tabs.isEnabledAt(1), "the DICOM tab is closed to a user with all permissions");

		// a user in no group, who has no permissions
		String name = "clerk" + System.nanoTime() % 100000, password = "Clerk-Pass-7";
		Person person = new Person();
		person.setFirstName("Cleo");
		person.setLastName("Clerk");
		User user = new User();
		user.setUsername(name);
		// The password is stored already in the form crPwd gives, which is what the login compares
		// against.
		user.setPassword(LoginModule.crPwd(password));
		// The user is inserted straight through the resource proxy with an empty membership list,
		// so no group permissions apply.
		app.getResourceProxy().insertUser(new CUser(new CPerson(person, new LinkedList<>(), null), user,
				new LinkedList<GroupMembership>(), null));

		onEDT(() -> app.logout());
		assertNull(typeLogin((LoginModule) app.getCurrentModule(), name, password));
		assertNotNull(waitFor(() -> app.getCurrentUser()), "the user is not logged in");
		// tabs is the container captured before the logout. The check expects the same tab to
		// follow the new user's permissions.
		assertFalse(tabs.isEnabledAt(1), "the DICOM tab is open to a user without the permission");
		onEDT(() -> app.logout());
	}
}
