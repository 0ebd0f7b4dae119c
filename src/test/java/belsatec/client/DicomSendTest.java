package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.addDefaultNode;
import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.listens;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;

import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.ui.TextButtonPanel;

import ralradex.res.RxText;

import renvitec.dicom.DicomStorageDlg;
import renvitec.module.XRayModule;

import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import telravex.tools.ViewerImporterTest;

/**
 * The 2D module sends a patient's image to a DICOM storage node (dcmtk's storescp, started here on
 * this machine), set up as the default storage node on the admin module's DICOM page.
 */
public class DicomSendTest {

	@Test
	public void imageSentToTheStorageNodeArrives() throws Exception {
		int port;
		// The port is only picked here; the socket closes so storescp can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File received = Files.createTempDirectory("storescp").toFile();
		// Every object storescp receives is written as a file into the received directory.
		Process storescp = new ProcessBuilder("storescp", "-od", received.getPath(), String.valueOf(port)).inheritIO().start();
		try {
			assertEquals(Boolean.TRUE, waitFor(() -> listens(port)), "storescp does not listen");
			RxApplication app = loggedIn();

			// the node added and made the default storage node on the admin module's DICOM page
			addDefaultNode(app, AdmText.DEFAULT_AE_STORAGE, "STORESCP", port);

			// an image of a patient, shown in the 2D module
			CPatient patient = openNewPatient("Dicom" + System.nanoTime() % 100000);
			XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
			File pan = ViewerImporterTest.writeSampleData()[0];
			onEDT(() -> app.selectModule(xray, false));
			onEDT(() -> xray.importImage(ResImg.L_IMPORT, pan, false, new ImageInfo(), true, CImage.TYPE_PAN, null, -1.0,
					false, false, false, null));
			// An empty list yields null, so the wait goes on until an image is open.
			assertNotNull(waitFor(() -> xray.getOpenImages(true).isEmpty() ? null : Boolean.TRUE), "the image is not open");

			// sent with the storage button (a label panel in the toolbar), its dialog accepted as it comes
			TextButtonPanel send = find(app.getMainFrame(), TextButtonPanel.class,
					b -> String.valueOf(b.getToolTipText()).contains(ResImg.TIP_DICOM_STORAGE));
			assertNotNull(send, "no DICOM storage button");
			// Queued because the press opens the storage dialog. The screen location is read on
			// the event thread, where the panel is showing.
			SwingUtilities.invokeLater(() -> {
				Point at = send.getLocationOnScreen();
				for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
					send.dispatchEvent(new MouseEvent(send, id, System.currentTimeMillis(), 0, 5, 5, at.x + 5, at.y + 5, 1,
							false, MouseEvent.BUTTON1));
				}
			});
			DicomStorageDlg dialog = showing(DicomStorageDlg.class);
			assertNotNull(dialog, "the storage button shows no dialog");
			onEDT(() -> find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick());

			// The first regular file in the directory is taken; nothing else is expected there.
			File file = waitFor(() -> {
				File[] files = received.listFiles(File::isFile);
				return files != null && files.length > 0 ? files[0] : null;
			});
			assertNotNull(file, "nothing arrives at the storage node");
			AttributeList list = new AttributeList();
			list.read(file);
			// The file's PatientID must equal the patient's external ID.
			assertEquals(patient.getPerson().getExternalID(),
					Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientID), "the file is not the patient's");
		} finally {
			// storescp is stopped even when an assertion fails.
			storescp.destroy();
		}
	}
}
