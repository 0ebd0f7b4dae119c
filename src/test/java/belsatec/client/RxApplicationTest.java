package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.PASSWORD;
import static belsatec.client.RxClientFixture.USER;
import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.typeLogin;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belsatec.ui.PseudoButtonPanel;

import renvitec.module.XRayModule;
import renvitec.tools.ImgImporter;
import renvitec.ui.ImageBrowserPanel;

import vallanix.module.FilesModule;
import vallanix.module.LoginModule;
import vallanix.module.PatientModule;
import vallanix.patient.InputPanelPerson;
import vallanix.patient.PatientPanel;

import ralradex.res.RxText;

import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;

import solmetra.iclient.IFiles;
import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * The full client behind its license check, against the server stand-in in this JVM: login,
 * a patient added on the registration card, found in the search and opened, and the files module
 * counting an image imported through the imaging proxy, the 2D browser showing it after a new login.
 */
public class RxApplicationTest {

	/**
	 * One client is shared by all tests in the class; each test logs in again when it needs to.
	 */
	private static RxApplication s_App;

	@BeforeAll
	public static void startBehindLicenseCheck() throws Exception {
		s_App = RxClientFixture.app();
	}

	@Test
	public void loginRefusesWrongPasswordAndTakesTheRightOne() throws Exception {
		// The test logs out first, so the login module is the current one.
		SwingUtilities.invokeAndWait(() -> s_App.logout());
		LoginModule login = (LoginModule) s_App.getCurrentModule();
		assertEquals("Login", login.getName());

		String error = typeLogin(login, USER, "wrong");
		assertNotNull(error, "a wrong password shows no error");
		assertNull(s_App.getCurrentUser());
		assertSame(login, s_App.getCurrentModule());

		assertNull(typeLogin(login, USER, PASSWORD));
		// The login can finish after typeLogin returns, so the current user is waited for.
		waitFor(() -> s_App.getCurrentUser() != null);
		assertEquals(USER, s_App.getCurrentUser().getUser().getUsername());
		assertTrue(s_App.getCurrentModule() instanceof PatientModule);
	}

	@Test
	public void addedPatientIsFoundOpenedAndFilesCountsItsImage() throws Exception {
		RxClientFixture.loggedIn();
		PatientModule patients = (PatientModule) s_App.getServiceProvider(IPatientModule.class);
		FilesModule files = (FilesModule) s_App.getServiceProvider(IFiles.class);
		PatientPanel.SearchPanel search = find(patients, PatientPanel.SearchPanel.class, c -> true);

		// a new patient on the registration card
		SwingUtilities.invokeAndWait(() -> s_App.selectModule(patients, false));
		SwingUtilities.invokeAndWait(() -> search.m_AddPatientButton.doClick());
		// The add button switches to the files module, where the registration card is.
		assertSame(files, s_App.getCurrentModule());
		// the card takes at most 20 characters of ID
		String lastName = "Card" + System.nanoTime() % 100000000;
		Person person = new Person();
		// "ID-Card" plus at most 8 digits is at most 15 characters, within the 20 the card takes.
		person.setExternalID("ID-" + lastName);
		person.setFirstName("Ada");
		person.setLastName(lastName);
		InputPanelPerson card = find(files, InputPanelPerson.class, c -> true);
		SwingUtilities.invokeAndWait(() -> card.setPerson(person));
		// Only the Save button that is showing is taken; another may exist but be hidden.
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
		// The row is the showing one with a label that contains the last name.
		PseudoButtonPanel row = waitFor(() -> find(search.m_PatientListScrollPane, PseudoButtonPanel.class,
				p -> p.isShowing() && find(p, JLabel.class, l -> String.valueOf(l.getText()).contains(lastName)) != null));
		assertNotNull(row, "the search does not list the patient");
		// A left click is dispatched straight to the row, as a click on it would arrive.
		SwingUtilities.invokeAndWait(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		assertEquals(added.getPersonID(), s_App.getCurrentPatient().getPersonID());
		assertSame(files, s_App.getCurrentModule());

		// the 2D step of the files module counts the image
		assertNotNull(waitFor(() -> find(files, PseudoButtonPanel.class,
				p -> p.m_TitleLabel != null && p.m_TitleLabel.getText().endsWith("(1)"))));
	}

	@Test
	public void twoDBrowserShowsThePanoramicAfterANewLogin() throws Exception {
		RxClientFixture.loggedIn();
		CPatient patient = openNewPatient("Browse" + System.nanoTime());
		File png = File.createTempFile("pan", ".png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		CImage image = new ImgImporter().read2dImageFile(png);
		image.getImageInfo().setImageType(CImage.TYPE_PAN);
		image.getImageInfo().setPatientID(patient.getPersonID());
		s_App.getImagingProxy().insertImage(patient, null, image, image.getArrImage(), 0, false);
		XRayModule xray = (XRayModule) s_App.getServiceProvider(IImagingServices.class);
		onEDT(() -> s_App.selectModule(xray, false));

		// a new login, the patient opened in the 2D module again
		onEDT(() -> s_App.logout());
		assertNull(typeLogin((LoginModule) s_App.getCurrentModule(), USER, PASSWORD));
		waitFor(() -> s_App.getCurrentUser() != null);
		onEDT(() -> s_App.setActivePatient(patient));
		onEDT(() -> s_App.selectModule(xray, false));
		ImageBrowserPanel browser = waitFor(() -> find(s_App.getMainFrame(), ImageBrowserPanel.class, Component::isShowing));
		// The browser's slots may be null or empty, so any non-empty one counts.
		assertTrue(waitFor(() -> Arrays.stream(browser.getPics()).anyMatch(l -> l != null && !l.isEmpty())),
				"the browser shows no image of the patient");
	}
}
