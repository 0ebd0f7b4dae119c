package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.PASSWORD;
import static belsatec.client.RxClientFixture.USER;
import static belsatec.client.RxClientFixture.WAIT_MILLIS;
import static belsatec.client.RxClientFixture.addDefaultNode;
import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.listens;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.typeLogin;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxAppListener;
import belsatec.localunit.LocalUnit;
import belsatec.res.AdmText;
import belsatec.tools.DbTools;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import renvitec.module.XRayModule;

import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

import vallanix.module.LoginModule;
import vallanix.module.PatientModule;
import vallanix.patient.PatientPanel;
import vallanix.res.ResResource;

import valroro.res.DicomRes;
import valroro.types.DcmConstants;

/**
 * The patient module's DICOM boxes against dcmtk's hosts started here on this machine: a worklist
 * (wlmscpfs) and a query/retrieve archive (dcmqrscp), set up as the default worklist and Q/R nodes
 * on the admin module's DICOM page. The patient module looks its nodes up when it is built, so
 * the client is then started again (a second client in this JVM, on the same server stand-in).
 */
public class DicomQueryTest {

	/**
	 * Every dcmtk host started is kept here so it can be stopped after all tests.
	 */
	private static final List<Process> s_Hosts = new ArrayList<Process>();
	private static RxApplication s_App;

	@BeforeAll
	public static void hostsSetUpAndClientStartedAgain() throws Exception {
		File dir = Files.createTempDirectory("dicomhosts").toFile();
		// the worklist: two entries scheduled today for the station WLSTATION, written by dump2dcm
		File wl = new File(dir, "wl/WLSCP");
		// wlmscpfs serves one subdirectory per called AE title, each holding a lockfile. "WLSCP"
		// here is the title the worklist node is given below.
		wl.mkdirs();
		new File(wl, "lockfile").createNewFile();
		// The entries are scheduled on the client's own today, since the worklist box asks for
		// today's entries.
		int today = RxTimeTools.getRxDateTime().m_Date;
		// The second value numbers each entry: "32" gives ACC32, WL-32, SPS32, RP32 and
		// entry32.wl. The test asserts ACC32/WL-32 and ACC34/WL-34.
		for (String[] entry : new String[][] { { "Worklist^Wanda", "32" }, { "Entry^Erik", "34" } }) {
			// One dump file is rewritten for each entry; only the .wl outputs are kept.
			File dump = new File(dir, "entry.dump");
			Files.writeString(dump.toPath(), "(0008,0005) CS [ISO_IR 100]\n(0008,0050) SH [ACC" + entry[1] + "]\n"
					+ "(0010,0010) PN [" + entry[0] + "]\n(0010,0020) LO [WL-" + entry[1] + "]\n(0010,0030) DA [19750315]\n"
					+ "(0010,0040) CS [F]\n(0020,000d) UI [1.2.826.0.1.3680043.2.1143.32.9" + entry[1] + "]\n(0032,1060) LO [Panoramic]\n"
					+ "(0040,0100) SQ\n(fffe,e000) -\n(0008,0060) CS [PX]\n(0040,0001) AE [WLSTATION]\n(0040,0002) DA [" + today
					+ "]\n(0040,0003) TM [120000]\n(0040,0007) LO [Panoramic]\n(0040,0009) SH [SPS" + entry[1]
					+ "]\n(fffe,e00d) -\n(fffe,e0dd) -\n(0040,1001) SH [RP" + entry[1] + "]\n");
			run("dump2dcm", dump.getPath(), new File(wl, "entry" + entry[1] + ".wl").getPath());
		}
		int wlPort = freePort();
		// inheritIO puts the host's output into the test's log.
		s_Hosts.add(new ProcessBuilder("wlmscpfs", "-dfp", new File(dir, "wl").getPath(), String.valueOf(wlPort)).inheritIO().start());

		// the archive, with one image of the patient Query^Quinn stored into it by storescu; it moves
		// images to the server's own SCP AE title at the server's query/retrieve port
		File archive = new File(dir, "qr");
		archive.mkdirs();
		int qrPort = freePort();
		int retrievePort = freePort();
		File cfg = new File(dir, "dcmqrscp.cfg");
		// The archive serves the AE title QRSCP from the qr directory. RETRIEVER names localhost
		// at retrievePort as the move destination.
		Files.writeString(cfg.toPath(), "NetworkTCPPort = " + qrPort + "\nMaxPDUSize = 16384\nMaxAssociations = 16\n"
				+ "HostTable BEGIN\nRETRIEVER = (RETRIEVER, localhost, " + retrievePort + ")\nHostTable END\n"
				+ "VendorTable BEGIN\nVendorTable END\nAETable BEGIN\nQRSCP " + archive.getPath() + " RW (20, 64mb) ANY\nAETable END\n");
		s_Hosts.add(new ProcessBuilder("dcmqrscp", "-c", cfg.getPath(), String.valueOf(qrPort)).inheritIO().start());
		File image = new File(dir, "image.dump");
		// A 2 × 2 image at 8 bits, so its pixel data holds 2 × 2 = 4 bytes. The patient is
		// Query^Quinn with ID QR-32, as asserted after the retrieve.
		Files.writeString(image.toPath(), "(0008,0016) UI =SecondaryCaptureImageStorage\n"
				+ "(0008,0018) UI [1.2.826.0.1.3680043.2.1143.32.1]\n(0008,0020) DA [20250102]\n(0008,0030) TM [101500]\n"
				+ "(0008,0050) SH [ACC33]\n(0008,0060) CS [OT]\n(0010,0010) PN [Query^Quinn]\n(0010,0020) LO [QR-32]\n"
				+ "(0010,0030) DA [19800101]\n(0020,000d) UI [1.2.826.0.1.3680043.2.1143.32.2]\n"
				+ "(0020,000e) UI [1.2.826.0.1.3680043.2.1143.32.3]\n(0020,0013) IS [1]\n(0028,0002) US 1\n"
				+ "(0028,0004) CS [MONOCHROME2]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 8\n(0028,0101) US 8\n"
				+ "(0028,0102) US 7\n(0028,0103) US 0\n(7fe0,0010) OB 00\\01\\02\\03\n");
		run("dump2dcm", image.getPath(), new File(dir, "image.dcm").getPath());
		// Both hosts must listen before storescu sends, or its association is refused.
		assertEquals(Boolean.TRUE, waitFor(() -> listens(wlPort) && listens(qrPort)), "the DICOM hosts do not listen");
		// Sent to the called AE title QRSCP, the title in the AETable.
		run("storescu", "-aec", "QRSCP", "localhost", String.valueOf(qrPort), new File(dir, "image.dcm").getPath());

		// the nodes set up on the admin module's DICOM page
		RxApplication first = loggedIn();
		addDefaultNode(first, AdmText.DEFAULT_AE_WORKLIST, "WLSCP", wlPort);
		addDefaultNode(first, AdmText.DEFAULT_AE_QR, "QRSCP", qrPort);
		// the server's own SCP AE title and query/retrieve port, as the same page's save stores them
		DbTools.replaceGlobalSettingS(first.getBaseProxy(), 189, "RETRIEVER", null);
		DbTools.replaceGlobalSettingN(first.getBaseProxy(), 179, retrievePort, null);

		// the client started again on the same server (its port is the first client's), and logged in
		Field port = RxApplication.class.getDeclaredField("m_ServerPort");
		port.setAccessible(true);
		RxApplication app = new RxClientFixture.LicensedApp(new String[] { "server_host=localhost", "server_port=" + port.get(first) });
		app.connect();
		// The look and feel is set before the main window is built, on the event thread.
		onEDT(() -> {
			UITools.setRomexisLookAndFeel();
			app.openMainWindow();
		});
		typeLogin((LoginModule) app.getCurrentModule(), USER, PASSWORD);
		assertNotNull(waitFor(() -> app.getCurrentUser()), "the client started again does not log in");
		s_App = app;
	}

	@AfterAll
	public static void hostsStopped() {
		// The hosts are only signalled to stop; nothing waits for them to end.
		s_Hosts.forEach(Process::destroy);
	}

	@Test
	public void selectedWorklistEntryBecomesThePatientAndIsFoundAgain() throws Exception {
		PatientModule patients = (PatientModule) s_App.getServiceProvider(IPatientModule.class);
		XRayModule xray = (XRayModule) s_App.getServiceProvider(IImagingServices.class);
		onEDT(() -> s_App.selectModule(patients, false));

		// the worklist box: the station's entries of today
		JComboBox<?> modalities = find(patients, JComboBox.class, c -> c.getItemCount() == DcmConstants.QUERY_MODALITIES.length
				&& DcmConstants.QUERY_MODALITIES[0].equals(c.getItemAt(0)));
		Container box = modalities.getParent();
		JTextField station = find(box, JTextField.class, f -> true);
		onEDT(() -> station.setText("WLSTATION"));
		// Queued so the test thread goes on to wait for the listed entries while the query runs.
		SwingUtilities.invokeLater(() -> find(box, JButton.class, b -> RxText.L_FIND.equals(b.getText())).doClick());

		// selected and confirmed
		selectEntry(box, "Worklist");
		assertNotNull(waitFor(() -> s_App.getCurrentPatient()), "the entry's patient is not opened");
		assertEquals("WL-32", s_App.getCurrentPatient().getExternalID());
		// "Worklist" is the family part of the entry's patient name Worklist^Wanda.
		assertEquals("Worklist", s_App.getCurrentPatient().getLastName());
		assertNotNull(waitFor(() -> xray.m_WorklistEntry), "the 2D module has not the entry");
		assertEquals("ACC32", xray.m_WorklistEntry.getAccessionNumber());

		// the other entry selected right after: its patient goes to the modules on the event thread,
		// and the client still answers
		AtomicReference<String> changedOn = new AtomicReference<String>();
		onEDT(() -> s_App.addAppListener(new IRxAppListener() {
			@Override
			public void patientChanged(CPatient patient) {
				// Only the second entry's patient is recorded, together with the thread it was
				// delivered on.
				if (patient != null && "WL-34".equals(patient.getExternalID()))
					changedOn.set(SwingUtilities.isEventDispatchThread() ? "the event thread" : Thread.currentThread().getName());
			}

			@Override
			public void userChanged(CUser user) {
			}

			@Override
			public void moduleChanged(String cmd) {
			}

			@Override
			public void dentalUnitConnected(LocalUnit unit) {
			}
		}));
		onEDT(() -> s_App.selectModule(patients, false));
		selectEntry(box, "Entry");
		assertEquals("the event thread", waitFor(changedOn::get), "the other entry's patient is not opened on the event thread");
		// A task queued now runs within WAIT_MILLIS only if the event thread is not blocked.
		CountDownLatch answered = new CountDownLatch(1);
		SwingUtilities.invokeLater(answered::countDown);
		assertTrue(answered.await(WAIT_MILLIS, TimeUnit.MILLISECONDS), "the client does not answer");
		assertEquals(Boolean.TRUE, waitFor(() -> xray.m_WorklistEntry != null && "ACC34".equals(xray.m_WorklistEntry.getAccessionNumber())),
				"the 2D module has not the other entry");

		// found again by the patient search after a new login (the logout empties the patient list)
		onEDT(() -> s_App.logout());
		typeLogin((LoginModule) s_App.getCurrentModule(), USER, PASSWORD);
		assertNotNull(waitFor(() -> s_App.getCurrentUser()), "no new login");
		PatientPanel.SearchPanel search = find(patients, PatientPanel.SearchPanel.class, c -> true);
		Predicate<PseudoButtonPanel> listed = p -> p.isShowing()
				&& find(p, JLabel.class, l -> String.valueOf(l.getText()).contains("Worklist")) != null;
		assertNotNull(waitFor(() -> find(search.m_PatientListScrollPane, PseudoButtonPanel.class, listed)),
				"the patient list does not hold the worklist's patient");
		// Searching by name must also find the patient, not only the full list.
		onEDT(() -> search.m_SearchText.setText("Worklist"));
		assertNotNull(waitFor(() -> find(search.m_PatientListScrollPane, PseudoButtonPanel.class, listed)),
				"the patient search does not find the worklist's patient");
	}

	@Test
	public void queryListsThePatientsOfTheArchiveAndRetrieveOpensOne() throws Exception {
		PatientModule patients = (PatientModule) s_App.getServiceProvider(IPatientModule.class);
		onEDT(() -> s_App.selectModule(patients, false));
		JButton query = find(patients, JButton.class, b -> ResResource.L_QUERY.equals(b.getText()) && b.isShowing());
		assertNotNull(query, "no Q/R box");
		// by last name (the box shows the open patient's ID and name, if any)
		Container box = query.getParent().getParent().getParent();
		onEDT(() -> {
			// The ID field is cleared so the query goes by last name alone, not by the open
			// patient's ID.
			find(box, JTextField.class, f -> f.getParent() != query.getParent()).setText("");
			find(query.getParent(), JTextField.class, f -> true).setText("Query");
		});
		SwingUtilities.invokeLater(() -> query.doClick());
		PseudoButtonPanel row = waitFor(() -> find(box.getParent(), PseudoButtonPanel.class,
				p -> find(p, JLabel.class, l -> String.valueOf(l.getText()).contains("Query")) != null));
		assertNotNull(row, "the Q/R box does not list the archive's patient");

		// retrieved with a click on the row: the server moves the patient's image in; the move's status is shown
		JOptionPane status = retrieve(row);

		// opened: the patient, now the server's, with the image in the 2D module
		onEDT(() -> find(status, JButton.class, b -> RxText.L_OPEN.equals(b.getText())).doClick());
		assertNotNull(waitFor(() -> s_App.getCurrentPatient() != null && "QR-32".equals(s_App.getCurrentPatient().getExternalID())
				? Boolean.TRUE : null), "the retrieved patient is not opened");
		XRayModule xray = (XRayModule) s_App.getServiceProvider(IImagingServices.class);
		onEDT(() -> s_App.selectModule(xray, false));
		// Only an image context of the current patient holding exactly one image counts.
		CDecodedImage image = waitFor(() -> xray.getImageContext() != null
				&& xray.getImageContext().getPatientID() == s_App.getCurrentPatient().getPersonID()
				&& xray.getImageContext().getImages().size() == 1 ? xray.getImageContext().getImages().get(0) : null);
		assertNotNull(image, "the 2D module does not list the retrieved image");
		onEDT(() -> xray.addImageToView(image.getImageID(), false));
		assertNotNull(waitFor(() -> xray.getOpenImages(true).stream().filter(i -> i.getImageID() == image.getImageID())
				.map(CDecodedImage::getImage).filter(Objects::nonNull).findFirst().orElse(null)), "the retrieved image does not open");

		// retrieved again: the server holds the image already and keeps one copy
		onEDT(() -> s_App.selectModule(patients, false));
		// The same row is clicked again; the check below counts the patient's images on the server
		// after the second move.
		JOptionPane again = retrieve(row);
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(s_App.getCurrentPatient().getPersonID());
		assertEquals(1, s_App.getImagingProxy().getImageInfos(filter).size(), "a second retrieve stores the image again");
		onEDT(() -> find(again, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick());

		// a query after the retrieve that finds nobody: its text shows in the Q/R list
		onEDT(() -> find(query.getParent(), JTextField.class, f -> true).setText("Nobody"));
		SwingUtilities.invokeLater(() -> query.doClick());
		assertNotNull(waitFor(() -> find(box.getParent(), JTextArea.class, a -> a.isShowing()
				&& a.getText().contains(ResResource.T_QUERYING_PATIENT_DATA))), "the Q/R list does not show the query's text");
	}

	/**
	 * Clicks the Q/R box's row, which retrieves its patient, and returns the shown status of the
	 * move, a success.
	 */
	private static JOptionPane retrieve(PseudoButtonPanel row) throws Exception {
		onEDT(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false,
				MouseEvent.BUTTON1)));
		// shown as the user gets it, its first option focused: the pane resets its value when its dialog
		// is shown, after which a click counts
		JOptionPane status = inDialog(JOptionPane.class,
				p -> Arrays.deepToString(new Object[] { p.getMessage() }).contains(DicomRes.T_QR_FINISHED_WITH_STATUS)
						&& find(p, JButton.class, JButton::isFocusOwner) != null);
		assertNotNull(status, "the retrieve shows no status");
		assertTrue(Arrays.deepToString(new Object[] { status.getMessage() }).contains(DicomRes.T_QR_SUCCESS), "the move does not succeed");
		return status;
	}

	/**
	 * Clicks the worklist box's row of the name and confirms the selection.
	 */
	private static void selectEntry(Container box, String name) throws Exception {
		PseudoButtonPanel row = waitFor(() -> find(box.getParent().getParent(), PseudoButtonPanel.class,
				p -> find(p, JLabel.class, l -> String.valueOf(l.getText()).contains(name)) != null));
		assertNotNull(row, "the worklist box does not list the entry");
		onEDT(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false,
				MouseEvent.BUTTON1)));
		// The Yes text comes from UIManager, so the lookup follows the look and feel's wording.
		JButton yes = inDialog(JButton.class, b -> UIManager.getString("OptionPane.yesButtonText").equals(b.getText()));
		assertNotNull(yes, "the selection asks nothing");
		onEDT(() -> yes.doClick());
	}

	private static void run(String... command) throws Exception {
		// A command must exit with 0; the failure message is the command line.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor(), String.join(" ", command));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket is closed before a host binds the
		// port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
