package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxModule;
import belsatec.ui.PseudoButtonPanel;

import renvitec.tools.ImgImporter;

import vallanix.module.FilesModule;
import vallanix.module.LoginModule;
import vallanix.module.PatientModule;
import vallanix.patient.InputPanelPerson;
import vallanix.patient.PatientPanel;

import ralradex.res.RxText;

import sellemex.types.CImage;

import zendania.standin.ServerStandIn;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * The full client behind its license check, against the server stand-in in this JVM: login,
 * a patient added on the registration card, found in the search and opened, and the files module
 * counting an image imported through the imaging proxy.
 */
public class RxApplicationTest {

	private static final String USER = "tester", PASSWORD = "Secret-42";

	private static RxApplication s_App;

	@BeforeAll
	public static void startBehindLicenseCheck() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File data = Files.createTempDirectory("standin").toFile();
		ServerStandIn.start(port, data, USER, PASSWORD);

		s_App = new RxApplication(new String[] { "server_host=localhost", "server_port=" + port });
		s_App.connect();
		SwingUtilities.invokeAndWait(() -> s_App.openMainWindow());
	}

	@AfterAll
	public static void closeWindows() {
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	@Test
	public void loginRefusesWrongPasswordAndTakesTheRightOne() throws Exception {
		SwingUtilities.invokeAndWait(() -> s_App.logout());
		LoginModule login = (LoginModule) s_App.getCurrentModule();
		assertEquals("Login", login.getName());

		String error = typeLogin(login, USER, "wrong");
		assertNotNull(error, "a wrong password shows no error");
		assertNull(s_App.getCurrentUser());
		assertSame(login, s_App.getCurrentModule());

		assertNull(typeLogin(login, USER, PASSWORD));
		waitFor(() -> s_App.getCurrentUser() != null);
		assertEquals(USER, s_App.getCurrentUser().getUser().getUsername());
		assertTrue(s_App.getCurrentModule() instanceof PatientModule);
	}

	@Test
	public void addedPatientIsFoundOpenedAndFilesCountsItsImage() throws Exception {
		if (s_App.getCurrentUser() == null) {
			assertNull(typeLogin((LoginModule) s_App.getCurrentModule(), USER, PASSWORD));
			waitFor(() -> s_App.getCurrentUser() != null);
		}
		PatientModule patients = (PatientModule) s_App.getServiceProvider(IPatientModule.class);
		FilesModule files = (FilesModule) s_App.getServiceProvider(IFiles.class);
		PatientPanel.SearchPanel search = find(patients, PatientPanel.SearchPanel.class, c -> true);

		// a new patient on the registration card
		SwingUtilities.invokeAndWait(() -> s_App.selectModule(patients, false));
		SwingUtilities.invokeAndWait(() -> search.m_AddPatientButton.doClick());
		assertSame(files, s_App.getCurrentModule());
		// the card takes at most 20 characters of ID
		String lastName = "Card" + System.nanoTime() % 100000000;
		Person person = new Person();
		person.setExternalID("ID-" + lastName);
		person.setFirstName("Ada");
		person.setLastName(lastName);
		InputPanelPerson card = find(files, InputPanelPerson.class, c -> true);
		SwingUtilities.invokeAndWait(() -> card.setPerson(person));
		JButton save = find(files, JButton.class, b -> RxText.L_SAVE.equals(b.getText()) && b.isShowing());
		SwingUtilities.invokeAndWait(() -> save.doClick());
		CPatient added = s_App.getCurrentPatient();
		assertNotNull(added, "the saved patient is not opened");
		assertEquals(lastName, added.getLastName());

		// an image imported for it, then the patient closed
		File png = File.createTempFile("pan", ".png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		CImage image = new ImgImporter().read2dImageFile(png);
		image.getImageInfo().setImageType(CImage.TYPE_PAN);
		image.getImageInfo().setPatientID(added.getPersonID());
		s_App.getImagingProxy().insertImage(added, null, image, image.getArrImage(), 0, false);
		SwingUtilities.invokeAndWait(() -> s_App.closePatient());
		assertNull(s_App.getCurrentPatient());

		// found in the search and opened
		SwingUtilities.invokeAndWait(() -> s_App.selectModule(patients, false));
		SwingUtilities.invokeAndWait(() -> search.m_SearchText.setText(lastName));
		PseudoButtonPanel row = waitFor(() -> find(search.m_PatientListScrollPane, PseudoButtonPanel.class,
				p -> p.isShowing() && find(p, JLabel.class, l -> String.valueOf(l.getText()).contains(lastName)) != null));
		assertNotNull(row, "the search does not list the patient");
		SwingUtilities.invokeAndWait(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		assertEquals(added.getPersonID(), s_App.getCurrentPatient().getPersonID());
		assertSame(files, s_App.getCurrentModule());

		// the 2D step of the files module counts the image
		assertNotNull(waitFor(() -> find(files, PseudoButtonPanel.class,
				p -> p.m_TitleLabel != null && p.m_TitleLabel.getText().endsWith("(1)"))));
	}

	/**
	 * Types the user name and password and presses enter in the password field, as the login
	 * module's user does. Returns the text of the error dialog shown, or null if none came.
	 */
	private static String typeLogin(LoginModule login, String user, String password) throws Exception {
		JPasswordField pwd = find(login, JPasswordField.class, Component::isShowing);
		JTextField name = find(login, JTextField.class, f -> f != pwd && f.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			name.setText(user);
			pwd.setText(password);
		});
		SwingUtilities.invokeLater(() -> pwd.postActionEvent());
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = find((JDialog) w, JOptionPane.class, c -> true);
					if (pane != null) {
						String text = String.valueOf(pane.getMessage());
						SwingUtilities.invokeAndWait(() -> w.dispose());
						return text;
					}
				}
			}
			if (s_App.getCurrentUser() != null)
				return null;
		}
		return null;
	}

	private static <T> T waitFor(Supplier<T> check) throws Exception {
		for (int i = 0; i < 100; i++) {
			T t = check.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(100);
		}
		return null;
	}

	private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container) child, type, test);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
