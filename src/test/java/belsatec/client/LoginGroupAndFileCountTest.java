package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.typeLogin;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import renvitec.tools.ImgImporter;

import sellemex.types.CImage;

import solmetra.iclient.IFiles;
import solmetra.types.CGroup;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.GroupPermission;
import solmetra.typesg.Person;
import solmetra.typesg.User;

import vallanix.admin.resource.GroupAdmDlg;
import vallanix.module.FilesModule;
import vallanix.module.LoginModule;

/**
 * The full client: a wrong password below the attempt limit (global setting 17) does not lock the
 * user out, the files module counts no images for a patient without them, and a shorter AD group
 * text replaces the longer one it was saved over.
 */
public class LoginGroupAndFileCountTest {

	@Test
	public void rightPasswordAfterAWrongOneBelowTheLimitLogsIn() throws Exception {
		RxApplication app = loggedIn();
		// a user in no group, whose wrong passwords count
		String name = "typist" + System.nanoTime() % 100000, password = "Typist-Pass-7";
		Person person = new Person();
		person.setFirstName("Tia");
		person.setLastName("Typist");
		User user = new User();
		// At most 5 digits follow the prefix, so the name is at most 11 characters.
		user.setUsername(name);
		// The stored password is crPwd's result, not the plain text typed at login.
		user.setPassword(LoginModule.crPwd(password));
		app.getResourceProxy().insertUser(new CUser(new CPerson(person, new LinkedList<>(), null), user,
				new LinkedList<GroupMembership>(), null));

		// With the limit at 2, one wrong password stays below it.
		RxSettings.replaceGN(17, 2);
		try {
			onEDT(() -> app.logout());
			LoginModule login = (LoginModule) app.getCurrentModule();
			assertNotNull(typeLogin(login, name, "wrong"), "a wrong password shows no error");
			// A null error means the login went through.
			assertNull(typeLogin(login, name, password), "the user is locked out below the limit");
			assertEquals(name, app.getCurrentUser().getUser().getUsername());
			onEDT(() -> app.logout());
		} finally {
			// The setting is put back even when an assertion fails, so later logins are not
			// counted against a limit.
			RxSettings.replaceGN(17, 0);
		}
	}

	@Test
	public void filesCountsNoImagesForAPatientWithoutThem() throws Exception {
		RxApplication app = loggedIn();
		FilesModule files = (FilesModule) app.getServiceProvider(IFiles.class);
		CPatient counted = openNewPatient("Counted" + System.nanoTime());
		File png = File.createTempFile("pan", ".png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		CImage image = new ImgImporter().read2dImageFile(png);
		image.getImageInfo().setImageType(CImage.TYPE_PAN);
		image.getImageInfo().setPatientID(counted.getPersonID());
		app.getImagingProxy().insertImage(counted, null, image, image.getArrImage(), 0, false);
		onEDT(() -> app.setActivePatient(counted));
		// The count is read from the end of the panel title, for example "(1)".
		PseudoButtonPanel twoD = waitFor(() -> find(files, PseudoButtonPanel.class,
				p -> p.m_TitleLabel != null && p.m_TitleLabel.getText().endsWith("(1)")));
		assertNotNull(twoD, "the image is not counted");

		// Opening another patient must change the same panel's title; a stale "(1)" fails the
		// wait.
		openNewPatient("Uncounted" + System.nanoTime());
		assertEquals(Boolean.TRUE, waitFor(() -> twoD.m_TitleLabel.getText().endsWith("(0)")),
				"the count of the previous patient stays: " + twoD.m_TitleLabel.getText());
	}

	@Test
	public void shorterAdGroupTextReplacesTheLongerOne() throws Exception {
		RxApplication app = loggedIn();
		Group group = new Group();
		group.setGroupName("Readers" + System.nanoTime() % 100000);
		GroupPermission manageUsers = new GroupPermission();
		manageUsers.setPermissionCode(CUser.PERM_MANAGE_USERS);
		manageUsers.setStatus(1);
		LinkedList<GroupPermission> permissions = new LinkedList<GroupPermission>();
		permissions.add(manageUsers);
		CGroup stored = app.getResourceProxy().insertGroup(new CGroup(group, permissions));

		// the text is stored in rows of 258 characters: three rows, then two, then one
		String threeRows = "a".repeat(258) + "b".repeat(258) + "c".repeat(84);
		String twoRows = "d".repeat(300);
		// 258 + 258 + 84 = 600 characters fill three rows, 300 = 258 + 42 fills two, and "short"
		// fills one.
		assertEquals(threeRows, saveAdGroup(app, stored, threeRows));
		assertEquals(twoRows, saveAdGroup(app, stored, twoRows));
		assertEquals("short", saveAdGroup(app, stored, "short"));
	}

	/**
	 * Types the AD group text in the group's dialog and presses OK, as the groups page's update
	 * does; then opens the dialog again and returns the AD group text it shows.
	 */
	private static String saveAdGroup(RxApplication app, CGroup group, String text) throws Exception {
		GroupAdmDlg dialog = openGroup(app, group);
		onEDT(() -> {
			adGroupField(dialog).setText(text);
			find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
		});
		// The dialog must be closed before it is opened again, or the read below could see this
		// one.
		assertEquals(Boolean.TRUE, waitFor(() -> !dialog.isShowing()), "the group dialog does not close");
		GroupAdmDlg again = openGroup(app, group);
		String shown = adGroupField(again).getText();
		onEDT(() -> find(again, JButton.class, b -> RxText.L_CANCEL.equals(b.getText())).doClick());
		assertEquals(Boolean.TRUE, waitFor(() -> !again.isShowing()), "the group dialog does not close");
		return shown;
	}

	private static GroupAdmDlg openGroup(RxApplication app, CGroup group) throws Exception {
		SwingUtilities.invokeLater(() -> new GroupAdmDlg(app.getMainFrame(), group, app.getResourceProxy(), false)
				.setVisible(true));
		GroupAdmDlg dialog = showing(GroupAdmDlg.class);
		assertNotNull(dialog, "the group dialog is not shown");
		return dialog;
	}

	private static RxTextField adGroupField(GroupAdmDlg dialog) {
		JLabel label = find(dialog, JLabel.class, l -> "AD Group".equals(l.getText()));
		// The field is looked for in the label's parent, so only the AD group field is found.
		RxTextField field = find(label.getParent(), RxTextField.class, f -> true);
		assertTrue(field.isEnabled(), "the AD group field is closed for an existing group");
		return field;
	}
}
