package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import belsatec.imodule.IRxApplication;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import solmetra.types.CPatient;
import solmetra.typesg.Device;
import solmetra.typesg.Person;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

/**
 * The guide order zip holds the volume as DICOM and, for the implants' guide, the plan; the
 * order for the implants is sent to an FTP server on this machine and arrives there whole.
 */
class GuideOrderTest
{
	@Test
	void orderZipHoldsTheVolumeAndForImplantsThePlanAndArrivesWhole() throws Exception
	{
		int n = 16;
		short[][] voxels = new short[n][n * n];
		// Slices 4 to 11 are 2000, the rest 0.
		for (int z = 4; z < 12; z++)
			for (int i = 0; i < n * n; i++)
				voxels[z][i] = 2000;
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_CBCT);
		info.setImageSubType(CImage.IST_3D_IMAGE);
		info.setPixelSize(300);
		CImage volume = new CImage(info, null);
		volume.setRawImage(new RawImage(n, n, n, voxels, null));
		volume.set3DViews(new java.util.LinkedList<>());
		Implant implant = new Implant();
		// The model name is looked for in the plan below.
		implant.setModel("GT-4010");
		volume.addImplant(new CImplant(implant));
		ImageController controller = new ImageController(null, null, null, null, false, null, null);
		controller.setCImage(volume, 0);

		Img3DModule module = new Img3DModule();
		module.m_App = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRxApplication.class }, (proxy, method, args) -> null);
		module.m_ClientWorkstation = new Device();
		Person person = new Person();
		person.setLastName("Guide");
		module.m_CPatient = new CPatient(person, null);

		// the guide service: an FTP server on this machine, whose host and account the order takes
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/orders"));
		FakeFtpServer ftp = new FakeFtpServer();
		// Port 0 lets the server take a free port, read back for the order.
		ftp.setServerControlPort(0);
		ftp.setFileSystem(files);
		// User, password and home directory /orders, where the upload lands.
		ftp.addUserAccount(new UserAccount("guide", "Order-7", "/orders"));
		ftp.start();
		GuideOrder order = new GuideOrder(module, controller, 0);
		order.m_FTPHost = "localhost";
		order.m_FTPPort = "" + ftp.getServerControlPort();
		order.m_FTPUser = "guide";
		order.m_FTPPassword = "Order-7";
		String message;
		try
		{
			// send runs on its own thread, as it ends in a message dialog that this thread waits
			// for and closes.
			Thread sender = new Thread(order::send);
			sender.start();
			message = closeMessage();
			// Waits up to 10 s for send to finish after its message is closed.
			sender.join(10000);
		}
		finally
		{
			// Stops the server even when waiting throws.
			ftp.stop();
		}
		assertTrue(message.startsWith(ResImg3D.MSG_DATA_SENT_1), message);
		assertEquals(1, files.listFiles("/orders").size());
		FileEntry sent = (FileEntry) files.listFiles("/orders").get(0);
		assertTrue(sent.getName().matches("GUIDE_.*\\.zip"), sent.getName());
		// The uploaded file is the size the order recorded.
		assertEquals(order.m_FTPSize, sent.getSize());
		HashMap<String, String> implants = entries(sent.createInputStream().readAllBytes());
		// Two entries when implants are planned: the volume and the plan.
		assertEquals(2, implants.size());
		// A DICOM file has a 128 byte preamble followed by "DICM".
		assertTrue(implants.get("Rx3D.DCM").startsWith("DICM", 128));
		assertTrue(implants.get("Rx3D.xml").contains("GT-4010"));

		// Order index 1 gives the order without the plan; createOrder writes a file and returns
		// its path.
		HashMap<String, String> volumeOnly = entries(Files.readAllBytes(Paths.get(new GuideOrder(module, controller, 1).createOrder())));
		assertEquals(1, volumeOnly.size());
		assertTrue(volumeOnly.get("Rx3D.DCM").startsWith("DICM", 128));
	}

	/**
	 * Waits up to 30 s for the message the order ends in (not the progress monitor's pane),
	 * closes it and returns its text.
	 */
	private static String closeMessage() throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			for (Window w : Window.getWindows())
			{
				// The exact class test, not instanceof, passes over subclasses of JOptionPane such
				// as the progress monitor's pane.
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0).getClass() == JOptionPane.class)
				{
					String text = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
					// Disposed on the event dispatch thread.
					SwingUtilities.invokeAndWait(() -> w.dispose());
					return text;
				}
			}
			// 300 rounds of 100 ms make the 30 s.
			Thread.sleep(100);
		}
		// On time-out the message is null and the test fails at the message check.
		return null;
	}

	/** The entries of the zip by name, their bytes as ISO-8859-1 text; reading checks each entry's CRC. */
	private static HashMap<String, String> entries(byte[] zip) throws Exception
	{
		HashMap<String, String> map = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
		{
			for (ZipEntry e; (e = in.getNextEntry()) != null;)
				map.put(e.getName(), new String(in.readAllBytes(), "ISO-8859-1"));
		}
		return map;
	}
}
