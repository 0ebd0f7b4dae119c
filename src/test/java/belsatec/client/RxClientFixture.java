package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxModule;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.ui.DicomEditAeDlg;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import obrera.types.FeatureCode;

import ralradex.res.RxText;
import ralradex.typesg.LocalSetting;

import renvitec.admin.DicomSettingsPanel;

import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

import telravex.tools.ViewerImporterTest;

import torrotor.module.Img3DModule;
import torrotor.tmj.TMJUI;

import vallanix.module.LoginModule;

import zendania.standin.ServerStandIn;

/**
 * The full client for the tests, behind its license check: the first call of {@link #app()} starts
 * the server stand-in in this JVM (on a free port, over a new data folder, with the user
 * {@link #USER}) and the client with its main window, once for the whole JVM; the stand-in fits
 * only once in a JVM, so every test of the full client takes the client from here.
 * <p>
 * The client's license queries and its requests for a module's license are answered by this test
 * code ({@link #LICENSED}), the stand-in refuses them all. Add an id there if a test needs a
 * licensed feature: the client enables a licensed module only while one of its licences is
 * answered as held.
 * <p>
 * Helpers: {@link #loggedIn()}, {@link #typeLogin}, {@link #openNewPatient}, {@link #importSampleVolume}, {@link #openVolume}, {@link #find},
 * {@link #waitFor}, {@link #showing}, {@link #onEDT}, {@link #addDefaultNode}, {@link #listens}.
 */
public final class RxClientFixture {

	/** The user made at the stand-in's start, with all permissions, and the password. */
	public static final String USER = "tester", PASSWORD = "Secret-42";

	/**
	 * The modules and features licensed to the tests: 3D with its panoramic, cross-section, implant and
	 * TMJ views and tooth segmentation, CAD/CAM, smile design, dental record with its medical history
	 * and treatment planning, DICOM, ceph.
	 */
	public static final int[] LICENSED = { FeatureCode.RX_3D_EXPLORER, FeatureCode.RX_3D_PANORAMIC_MODULE,
			FeatureCode.RX_3D_CROSS_SECTIONS_MODULE, FeatureCode.RX_3D_IMPLANT_MODULE, FeatureCode.RX_3D_TMJ_MODULE,
			FeatureCode.RX_3D_TOOTH_SEGMENTATION, FeatureCode.RX_PLANSCAN_LAUNCH, FeatureCode.RX_SMILEDESIGN_MODULE,
			FeatureCode.RX_DENTAL_RECORD_MODULE, FeatureCode.RX_MEDICAL_HISTORY, FeatureCode.RX_TREATMENT_PLANNING,
			FeatureCode.RX_DICOM_FULL, FeatureCode.RX_CEPH_MODULE };

	/**
	 * Licences a test class answers besides {@link #LICENSED} in its own JVM, added before the client
	 * starts: the client reads some of them only as it builds its modules.
	 */
	static final Set<Integer> ALSO_LICENSED = new HashSet<Integer>();

	/**
	 * How long the waits poll before they give up: long enough for a machine busy with other
	 * programs; a passing wait returns as soon as its check holds.
	 */
	public static final long WAIT_MILLIS = 60000;

	private static RxApplication s_App;

	private RxClientFixture() {
	}

	/**
	 * The client whose license queries this test code answers.
	 */
	static class LicensedApp extends RxApplication {

		LicensedApp(String[] args) {
			super(args);
		}

		@Override
		public boolean isModuleOrFeatureLicensed(int id) {
			return Arrays.stream(LICENSED).anyMatch(l -> l == id) || ALSO_LICENSED.contains(id);
		}

		@Override
		public boolean getLicense(int id) {
			return isModuleOrFeatureLicensed(id);
		}
	}

	/**
	 * Returns the client, started with the stand-in at the first call (it stands at the login
	 * module then), its main window shown.
	 */
	public static synchronized RxApplication app() throws Exception {
		if (s_App == null) {
			int port;
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
			File data = Files.createTempDirectory("standin").toFile();
			ServerStandIn.start(port, data, USER, PASSWORD);

			// the Java 3D scene over the rendering, as the program's own start sets it
			System.setProperty("j3d.transparentOffScreen", "true");
			RxApplication app = new LicensedApp(new String[] { "server_host=localhost", "server_port=" + port });
			app.connect();
			// the workstation renders 3D (local setting 9): the surface scans of CAD/CAM need it
			LocalSetting rendering = new LocalSetting();
			rendering.setIntValue(1);
			DbTools.updateSetting(app.getBaseProxy(), app.getLocalSettings(), 9, app.getClientWorkstation().getDeviceID(), rendering);
			// the look and feel first, as the program's own start sets it
			SwingUtilities.invokeAndWait(() -> {
				UITools.setRomexisLookAndFeel();
				app.openMainWindow();
			});
			s_App = app;
		}
		return s_App;
	}

	/**
	 * Returns the client with {@link #USER} logged in, logging in at the login module if needed.
	 */
	public static RxApplication loggedIn() throws Exception {
		RxApplication app = app();
		if (app.getCurrentUser() == null) {
			onEDT(() -> app.setSelectedModule(IRxModule.CMD_LOGIN, true));
			typeLogin((LoginModule) app.getCurrentModule(), USER, PASSWORD);
			waitFor(() -> app.getCurrentUser() != null);
		}
		return app;
	}

	/**
	 * Adds a patient of that last name on the server and opens it in the client, as the patient
	 * module's open does. Returns the patient.
	 */
	public static CPatient openNewPatient(String lastName) throws Exception {
		RxApplication app = loggedIn();
		Person person = new Person();
		person.setFirstName("Ada");
		person.setLastName(lastName);
		person.setExternalID("ID-" + lastName);
		PersonAttrib isPatient = new PersonAttrib();
		isPatient.setAttribType(1);
		isPatient.setIntValue(1);
		LinkedList<PersonAttrib> attributes = new LinkedList<PersonAttrib>();
		attributes.add(isPatient);
		CPatient patient = app.getResourceProxy().insertCPatient(new CPatient(person, attributes, null));
		onEDT(() -> app.setActivePatient(patient));
		return patient;
	}

	/**
	 * Imports the sample volume on the open patient through the 3D module's 3D import, once the
	 * module has built its licensed views, and accepts the file's parameters as the user does.
	 * Returns the imported image.
	 */
	public static CImage importSampleVolume(Img3DModule img3d) throws Exception {
		RxApplication app = app();
		File volume = ViewerImporterTest.writeSampleData()[2];
		onEDT(() -> app.selectModule(img3d, false));
		// the module builds its licensed views when entered, before the user imports
		assertNotNull(waitFor(() -> find(img3d, TMJUI.class, c -> true)), "the licensed views are not built");
		SwingUtilities.invokeLater(() -> img3d.import3DService(volume.getPath()));
		ImageParamDlg dialog = waitFor(() -> (ImageParamDlg) Arrays.stream(Window.getWindows())
				.filter(w -> w instanceof ImageParamDlg && w.isShowing() && ((ImageParamDlg) w).getImage() != null)
				.findFirst().orElse(null));
		assertNotNull(dialog, "the import shows no parameters");
		// OK once the dialog's read has ended, as the user sees its progress closed: OK disposes the
		// progress window with the dialog, and a close still pending on the read thread would wait forever
		assertEquals(Boolean.TRUE, waitFor(() -> !dialog.m_ProgressThread.isAlive()), "the file's read does not end");
		JButton ok = find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText()));
		onEDT(() -> ok.doClick());
		CImage imported = waitFor(() -> img3d.getImageController().getCImage());
		assertNotNull(imported, "the imported volume is not shown");
		return imported;
	}

	/**
	 * Opens the volume in the 3D module, as its list does, and waits until the module's reader thread
	 * has ended: its progress window is closed and the module takes a new read. The wait cursor is no
	 * sign of that, the views the reader shows reset it before the reader's own close.
	 */
	public static void openVolume(Img3DModule img3d, int imageID) throws Exception {
		onEDT(() -> img3d.setSelectedWithImage(imageID));
		assertEquals(Boolean.TRUE, waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("ImageReaderThread"))), "the volume's read does not end");
	}

	/**
	 * Types the user name and password and presses enter in the password field, as the login
	 * module's user does. Returns the text of the error dialog shown, or null if none came.
	 */
	public static String typeLogin(LoginModule login, String user, String password) throws Exception {
		JPasswordField pwd = find(login, JPasswordField.class, Component::isShowing);
		JTextField name = find(login, JTextField.class, f -> f != pwd && f.isShowing());
		SwingUtilities.invokeAndWait(() -> {
			name.setText(user);
			pwd.setText(password);
		});
		SwingUtilities.invokeLater(() -> pwd.postActionEvent());
		for (long end = System.currentTimeMillis() + WAIT_MILLIS; System.currentTimeMillis() < end;) {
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
			if (s_App.getCurrentUser() != null) {
				// the login's event sets the user first, then the modules' user and the patients
				// module: its end is waited for, as the user sees the patients module
				onEDT(() -> {});
				return null;
			}
		}
		return null;
	}

	/**
	 * Runs the code on the event thread and waits for it.
	 */
	public static void onEDT(Runnable code) throws Exception {
		SwingUtilities.invokeAndWait(code);
	}

	/**
	 * Polls for up to {@link #WAIT_MILLIS} until the check gives neither null nor false; returns
	 * that, or the last null or false.
	 */
	public static <T> T waitFor(Supplier<T> check) throws Exception {
		T t = null;
		for (long end = System.currentTimeMillis() + WAIT_MILLIS; System.currentTimeMillis() < end;) {
			t = check.get();
			if (t != null && !Boolean.FALSE.equals(t))
				return t;
			Thread.sleep(100);
		}
		return t;
	}

	/**
	 * Polls for up to {@link #WAIT_MILLIS} for a showing window of the type; returns it, or null.
	 */
	public static <T extends Window> T showing(Class<T> type) throws Exception {
		return waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
				.map(type::cast).findFirst().orElse(null));
	}

	/**
	 * Polls for up to {@link #WAIT_MILLIS} for a component of the type that passes the test in a
	 * showing dialog; returns it, or null.
	 */
	public static <T extends Component> T inDialog(Class<T> type, Predicate<T> test) throws Exception {
		return waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.map(w -> find((JDialog) w, type, test)).filter(c -> c != null).findFirst().orElse(null));
	}

	/**
	 * Adds a node of this machine on the admin module's DICOM page through the select button of
	 * the label's node type, which makes it that type's default node.
	 */
	public static void addDefaultNode(RxApplication app, String label, String aeTitle, int port) throws Exception {
		JToggleButton adminButton = find(app.getMainFrame(), JToggleButton.class, b -> IRxModule.CMD_ADMIN.equals(b.getActionCommand()));
		onEDT(() -> adminButton.doClick());
		DicomSettingsPanel dicom = find(app.getMainFrame(), DicomSettingsPanel.class, p -> true);
		onEDT(() -> ((JTabbedPane) dicom.getParent()).setSelectedComponent(dicom));
		JLabel type = find(dicom, JLabel.class, l -> label.equals(l.getText()));
		JButton select = find(type.getParent(), JButton.class, b -> RxText.L_SELECT.equals(b.getText()));
		SwingUtilities.invokeLater(() -> select.doClick());
		DicomAeSelectionDlg nodes = showing(DicomAeSelectionDlg.class);
		assertNotNull(nodes, "the select button shows no node list");
		JButton add = find(nodes, JButton.class, b -> RxText.L_ADD.equals(b.getText()));
		SwingUtilities.invokeLater(() -> add.doClick());
		DicomEditAeDlg node = showing(DicomEditAeDlg.class);
		assertNotNull(node, "the add button shows no node dialog");
		RxTextField title = find(node, RxTextField.class, f -> true);
		RxTextField host = find(node, RxTextField.class, f -> f != title);
		RxTextField portField = find(node, RxTextField.class, f -> f != title && f != host);
		onEDT(() -> {
			title.setText(aeTitle);
			host.setText("localhost");
			portField.setText(String.valueOf(port));
			find(node, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
		});
		assertEquals(Boolean.TRUE, waitFor(() -> !node.isShowing()), "the node is not stored");
		onEDT(() -> find(nodes, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick());
		assertEquals(Boolean.TRUE, waitFor(() -> !nodes.isShowing()), "the node list does not close");
	}

	/**
	 * Whether a server listens on the port of this machine.
	 */
	public static boolean listens(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The first component of the type in the container's tree (depth first) that passes the test.
	 */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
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
