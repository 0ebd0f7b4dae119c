package torrotor.mpr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import belsatec.client.RxConnection;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxTools;
import ralradex.typesg.LocalSetting;
import sellemex.iclient.IHeadlessClientListener;
import sellemex.iclient.IMPRClient;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.MPREvent;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.tools.ViewerImporterTest;
import zendania.rmissl.RMISSLClientSocketFactory;
import zendania.rmissl.RMISSLServerSocketFactory;
import zendania.standin.ServerStandIn;

/**
 * The MPR client as the server side uses it: with the server stand-in running in its own process
 * and a volume stored in it, the MPR client is started on the volume's id in a process of its own;
 * a listener added to MPR3D_&lt;id&gt; gets the views for the opening event, a new axial view
 * for a slice move and brighter views for a brightness change.
 *
 * Its folder target/mpr-test keeps the stand-in's data and the processes' output.
 */
public class MPRClientTest {

	private static final File DIR = new File("target/mpr-test").getAbsoluteFile();

	/** Receives the views the MPR client sends. */
	public static class Listener implements IHeadlessClientListener {
		/**
		 * Filled by RMI call threads and drained by the test thread, hence a thread-safe queue.
		 */
		final LinkedBlockingQueue<Object[]> m_Images = new LinkedBlockingQueue<Object[]>();

		@Override
		public void receiveImage(MPREvent.MPRImageType _type, byte[] _imageBytes) {
			m_Images.add(new Object[] { _type, _imageBytes });
		}

		@Override
		public void updateStatus(int _status) {
		}

		/**
		 * Waits up to 60 s for the next view. It must be of the given type, in arrival order, and
		 * 128 x 128, the size every event asks for.
		 */
		BufferedImage next(MPREvent.MPRImageType _type) throws Exception {
			Object[] image = m_Images.poll(60, TimeUnit.SECONDS);
			assertNotNull(image, "no " + _type + " view came back");
			assertEquals(_type, image[0]);
			BufferedImage view = ImageIO.read(new ByteArrayInputStream((byte[]) image[1]));
			assertEquals(128, view.getWidth());
			assertEquals(128, view.getHeight());
			return view;
		}
	}

	@Test
	public void sliceMoveComesBackAsNewView() throws Exception {
		File data = new File(DIR, "standin");
		FileUtils.deleteDirectory(data);
		data.mkdirs();
		// this process's SSL context may already hold another stand-in's key store: the children use it too
		if (System.getProperty("javax.net.ssl.keyStore") != null)
			Files.copy(new File(System.getProperty("javax.net.ssl.keyStore")).toPath(), new File(data, ServerStandIn.KEY_STORE).toPath());
		int serverPort = freePort(), mprPort = freePort();
		List<Process> processes = new ArrayList<Process>();
		try {
			processes.add(start("standin", ServerStandIn.class, "port=" + serverPort, "data=" + data, "user=admin", "password=mpr-test"));
			File keyStore = new File(data, ServerStandIn.KEY_STORE);
			for (int i = 0; i < 600 && !keyStore.exists(); i++)
				Thread.sleep(100);
			String[] ssl = { "javax.net.ssl.keyStore", keyStore.getPath(), "javax.net.ssl.trustStore", keyStore.getPath(),
				"javax.net.ssl.keyStorePassword", ServerStandIn.STORE_PASSWORD, "javax.net.ssl.trustStorePassword", ServerStandIn.STORE_PASSWORD };
			for (int i = 0; i < ssl.length; i += 2)
				System.setProperty(ssl[i], ssl[i + 1]);

			// the server's part: a patient with a volume, and 3D rendering on for the MPR client's workstation
			RxConnection connection = null;
			for (int i = 0; connection == null; i++) {
				try {
					connection = new RxConnection("localhost", Integer.toString(serverPort), "mpr-test");
				} catch (Exception e) {
					if (i == 300)
						throw e;
					Thread.sleep(200);
				}
			}
			IResourceProxy resource = (IResourceProxy) connection.getSession().getProxy(IResourceProxy.class);
			Person person = new Person();
			person.setLastName("Sample");
			CPatient patient = resource.insertCPatient(new CPatient(person, null));
			ImageInfo info = new ImageInfo();
			info.setImageType(CImage.TYPE_CBCT);
			info.setImageSubType(CImage.IST_3D_IMAGE);
			info.setImageFormat("dcm");
			info.setPixelSize(300);
			info.setPatientID(patient.getPersonID());
			info.setStatus(1);
			CImage volume = new CImage(info, null);
			volume.replaceAttribute(1, ViewerImporterTest.writeSampleData()[2].getAbsolutePath());
			IImagingProxy imaging = (IImagingProxy) connection.getSession().getProxy(IImagingProxy.class);
			int imageID = imaging.insertImage(patient, null, volume, null, 0, false).getImageID();
			LocalSetting rendering = new LocalSetting();
			rendering.setClientWsID(resource.setClientName(RxTools.getClientName()).getDeviceID());
			rendering.setSKey(9);
			rendering.setIntValue(1);
			((IBaseProxy) connection.getSession().getProxy(IBaseProxy.class)).insertLocalSetting(rendering);
			// The server-side setup is complete before the MPR client starts, so the client finds
			// the volume and the setting.
			connection.close();

			List<String> args = new ArrayList<String>();
			for (int i = 0; i < ssl.length; i += 2)
				args.add("-D" + ssl[i] + "=" + ssl[i + 1]);
			processes.add(start("mpr", RomexisMPRClient.class, args, "image_id=" + imageID, "rmi_port=" + mprPort, "server_port=" + serverPort));
			IMPRClient client = null;
			// Retries the lookup every 200 ms, for about 2 min in all. If the client process has
			// died, the test fails at once, pointing to its log.
			for (int i = 0; client == null; i++) {
				try {
					client = (IMPRClient) LocateRegistry.getRegistry("localhost", mprPort, new RMISSLClientSocketFactory()).lookup("MPR3D_" + imageID);
				} catch (Exception e) {
					assertTrue(processes.get(1).isAlive(), "the MPR client ended; see " + new File(DIR, "mpr.log"));
					if (i == 600)
						throw e;
					Thread.sleep(200);
				}
			}
			Listener listener = new Listener();
			// Exported with the SSL socket factories, so the MPR client's calls back to the
			// listener go over SSL.
			client.addMPRClientListener((IHeadlessClientListener) UnicastRemoteObject.exportObject(listener, 0,
				new RMISSLClientSocketFactory(), new RMISSLServerSocketFactory()));

			// Opening sends four views in a fixed order: rendered, axial, coronal, sagittal.
			client.receiveEvent(event(MPREvent.MPREventType.OPEN_IMAGE, MPREvent.MPRImageType.AXIAL, 0));
			listener.next(MPREvent.MPRImageType.REND);
			BufferedImage axial = listener.next(MPREvent.MPRImageType.AXIAL);
			BufferedImage coronal = listener.next(MPREvent.MPRImageType.CORONAL);
			listener.next(MPREvent.MPRImageType.SAGITTAL);

			// a two-finger drag moves the axial slice 5 layers off the sphere's centre: its cut is smaller
			client.receiveEvent(event(MPREvent.MPREventType.TWO_FINGER_DRAG, MPREvent.MPRImageType.AXIAL, 5));
			BufferedImage moved = listener.next(MPREvent.MPRImageType.AXIAL);
			// The axial view starts at the ball's centre. Five layers off, the core's cut has
			// radius sqrt(144 - 25) ≈ 10.9 instead of 12, about 0.83 of the area, hence the 0.9
			// bound.
			assertTrue(bright(moved) < 0.9 * bright(axial), bright(moved) + " bright pixels after the move, " + bright(axial) + " before");
			// a two-finger tap moves it one more layer, and the coronal view's cross line follows
			client.receiveEvent(event(MPREvent.MPREventType.TWO_FINGER_TAP, MPREvent.MPRImageType.AXIAL, 1));
			listener.next(MPREvent.MPRImageType.AXIAL);
			BufferedImage tapped = listener.next(MPREvent.MPRImageType.CORONAL);
			// The cross line's row moving shows the coronal view follows the axial slice.
			assertNotEquals(crossRow(coronal), crossRow(tapped));
			listener.next(MPREvent.MPRImageType.SAGITTAL);
			// brightness on the coronal view lowers the level: the slices come back brighter
			client.receiveEvent(event(MPREvent.MPREventType.BRIGHTNESS, MPREvent.MPRImageType.CORONAL, 300));
			listener.next(MPREvent.MPRImageType.AXIAL);
			BufferedImage brighter = listener.next(MPREvent.MPRImageType.CORONAL);
			assertTrue(bright(brighter) > bright(tapped), bright(brighter) + " bright pixels after the brightness, " + bright(tapped) + " before");
			// Unexported, so the RMI runtime no longer holds the listener.
			UnicastRemoteObject.unexportObject(listener, true);
		} finally {
			// Kills every started process, and waits for each, even when the test fails.
			for (Process p : processes)
				p.destroyForcibly().waitFor();
		}
	}

	/**
	 * With no server to reach, the MPR client logs why and ends.
	 */
	@Test
	public void endsWithoutServer() throws Exception {
		// The log file is written into DIR, which this test may be the first to need.
		DIR.mkdirs();
		// Both ports are free ones with nothing listening, so the MPR session cannot start.
		Process mpr = start("mpr-noserver", RomexisMPRClient.class, "image_id=1", "rmi_port=" + freePort(), "server_port=" + freePort());
		try {
			assertTrue(mpr.waitFor(120, TimeUnit.SECONDS), "the MPR client stays alive");
			// Exit value 1 is the client's failure end; the log must give the reason.
			assertEquals(1, mpr.exitValue());
			assertTrue(new String(Files.readAllBytes(new File(DIR, "mpr-noserver.log").toPath())).contains("Failed to init MPR session"));
		} finally {
			// Kills the client if it did not end within the wait.
			mpr.destroyForcibly();
		}
	}

	/** White pixels of the view: the sphere's core (the shell is grey, the overlays coloured). */
	private static int bright(BufferedImage _view) {
		// Counts pixels whose three channels are all above 200.
		int n = 0;
		for (int y = 0; y < _view.getHeight(); y++)
			for (int x = 0; x < _view.getWidth(); x++) {
				int rgb = _view.getRGB(x, y);
				n += ((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) > 200 && (rgb & 255) > 200 ? 1 : 0;
			}
		return n;
	}

	/** Row of the coronal view's axial cross line, the row with the most blue pixels. */
	private static int crossRow(BufferedImage _view) {
		// Returns -1 when no row has a blue pixel; on a tie the first row wins.
		int row = -1, most = 0;
		for (int y = 0; y < _view.getHeight(); y++) {
			int n = 0;
			for (int x = 0; x < _view.getWidth(); x++) {
				int rgb = _view.getRGB(x, y);
				// A blue pixel here has blue above 150 and red and green both below 100.
				n += (rgb & 255) > 150 && ((rgb >> 16) & 255) < 100 && ((rgb >> 8) & 255) < 100 ? 1 : 0;
			}
			if (n > most) {
				most = n;
				row = y;
			}
		}
		return row;
	}

	/**
	 * Every event uses axis mode and asks for 128 x 128 views, which next() asserts.
	 */
	private static MPREvent event(MPREvent.MPREventType _type, MPREvent.MPRImageType _view, int _moveAmount) {
		MPREvent event = new MPREvent();
		event.setType(_type);
		event.setImageType(_view);
		event.setMode(MPREvent.MPRMode.AXIS);
		event.setMoveAmount(_moveAmount);
		event.setWidth(128);
		event.setHeight(128);
		return event;
	}

	private static Process start(String _name, Class<?> _main, String... _args) throws Exception {
		return start(_name, _main, new ArrayList<String>(), _args);
	}

	/**
	 * Starts the class's main in a new process with this process's classpath and JVM options; its
	 * output goes to &lt;name&gt;.log.
	 */
	private static Process start(String _name, Class<?> _main, List<String> _options, String... _args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(_options);
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(_main.getName());
		for (String a : _args)
			cmd.add(a);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(DIR, _name + ".log")).start();
	}

	private static int freePort() throws Exception {
		// The socket on port 0 takes any free port; closing it releases the port number for the
		// child process to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
