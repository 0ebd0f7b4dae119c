package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;

import belsatec.imodule.IRxModule;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.ui.DicomEditAeDlg;
import belsatec.ui.TextButtonPanel;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import renvitec.admin.DicomSettingsPanel;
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
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File received = Files.createTempDirectory("storescp").toFile();
		Process storescp = new ProcessBuilder("storescp", "-od", received.getPath(), String.valueOf(port)).inheritIO().start();
		try {
			assertEquals(Boolean.TRUE, waitFor(() -> listens(port)), "storescp does not listen");
			RxApplication app = loggedIn();

			// the node added and made the default storage node on the admin module's DICOM page
			JToggleButton adminButton = find(app.getMainFrame(), JToggleButton.class,
					b -> IRxModule.CMD_ADMIN.equals(b.getActionCommand()));
			onEDT(() -> adminButton.doClick());
			DicomSettingsPanel dicom = find(app.getMainFrame(), DicomSettingsPanel.class, p -> true);
			onEDT(() -> ((JTabbedPane) dicom.getParent()).setSelectedComponent(dicom));
			JLabel storage = find(dicom, JLabel.class, l -> AdmText.DEFAULT_AE_STORAGE.equals(l.getText()));
			JButton select = find(storage.getParent(), JButton.class, b -> RxText.L_SELECT.equals(b.getText()));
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
				title.setText("STORESCP");
				host.setText("localhost");
				portField.setText(String.valueOf(port));
				find(node, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
			});
			assertEquals(Boolean.TRUE, waitFor(() -> !node.isShowing()), "the node is not stored");
			onEDT(() -> find(nodes, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick());
			assertEquals(Boolean.TRUE, waitFor(() -> !nodes.isShowing()), "the node list does not close");

			// an image of a patient, shown in the 2D module
			CPatient patient = openNewPatient("Dicom" + System.nanoTime() % 100000);
			XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
			File pan = ViewerImporterTest.writeSampleData()[0];
			onEDT(() -> app.selectModule(xray, false));
			onEDT(() -> xray.importImage(ResImg.L_IMPORT, pan, false, new ImageInfo(), true, CImage.TYPE_PAN, null, -1.0,
					false, false, false, null));
			assertNotNull(waitFor(() -> xray.getOpenImages(true).isEmpty() ? null : Boolean.TRUE), "the image is not open");

			// sent with the storage button (a label panel in the toolbar), its dialog accepted as it comes
			TextButtonPanel send = find(app.getMainFrame(), TextButtonPanel.class,
					b -> String.valueOf(b.getToolTipText()).contains(ResImg.TIP_DICOM_STORAGE));
			assertNotNull(send, "no DICOM storage button");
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

			File file = waitFor(() -> {
				File[] files = received.listFiles(File::isFile);
				return files != null && files.length > 0 ? files[0] : null;
			});
			assertNotNull(file, "nothing arrives at the storage node");
			AttributeList list = new AttributeList();
			list.read(file);
			assertEquals(patient.getPerson().getExternalID(),
					Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientID), "the file is not the patient's");
		} finally {
			storescp.destroy();
		}
	}

	private static boolean listens(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
