package renvitec.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.listens;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;

import belsatec.client.RxApplication;

import ralradex.res.RxText;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

/**
 * The DICOM storage dialog of the full client sends a volume to a storage node (dcmtk's storescp on
 * this machine): cropped to its non-empty voxels when asked, and also after a 2D image.
 */
public class DicomStorageDlgTest {

	/** An 8 x 6 x 5 volume whose non-zero voxels fill columns 2-5, rows 1-3 and frames 1-3. */
	private static CDecodedImage volume() {
		// Five frames, each 8 wide and 6 high, row-major: voxel x, y of frame z is at data[z][y *
		// 8 + x].
		short[][] data = new short[5][8 * 6];
		// Non-zero bounds x 2-5, y 1-3, z 1-3 give a crop of 4 columns, 3 rows and 3 frames; 100 +
		// z keeps every filled voxel non-zero.
		for (int z = 1; z <= 3; z++)
			for (int y = 1; y <= 3; y++)
				for (int x = 2; x <= 5; x++)
					data[z][y * 8 + x] = (short) (100 + z);
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_CBCT);
		info.setImageSubType(1);
		info.setPixelSize(200);
		CImage image = new CImage(info, null);
		image.setRawImage(new RawImage(8, 6, 5, data, null));
		return new CDecodedImage(image);
	}

	/**
	 * Sends the images with the dialog's OK, crop as given; returns the files storescp received once
	 * there are as many as expected (a volume arrives as one file a frame).
	 */
	private static File[] send(CDecodedImage[] images, boolean crop, int expected) throws Exception {
		int port;
		// A free port is found by binding port 0 and releasing it for storescp to take.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File received = Files.createTempDirectory("storescp").toFile();
		// storescp writes each received object as a file under received; its output goes to the
		// test's console.
		Process storescp = new ProcessBuilder("storescp", "-od", received.getPath(), String.valueOf(port)).inheritIO().start();
		try {
			// The dialog must not send before storescp accepts connections.
			assertEquals(Boolean.TRUE, waitFor(() -> listens(port)), "storescp does not listen");
			RxApplication app = loggedIn();
			// The modulo keeps the name short while varying it between runs.
			CPatient patient = openNewPatient("Send" + System.nanoTime() % 100000);
			DicomAe ae = new DicomAe();
			ae.setAeTitle("STORESCP");
			ae.setHostName("localhost");
			ae.setPortNumber(port);
			CDicomAe node = new CDicomAe(ae, new LinkedList<DicomAeAttrib>());
			LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>(Arrays.asList(images));
			// Queued to the event thread so this thread can go on to find and drive the dialog
			// while it is shown.
			SwingUtilities.invokeLater(() -> new DicomStorageDlg(app, app.getImagingProxy(), null, patient,
					app.getCurrentUser(), node, "TESTSCU", list, null, false, null).setVisible(true));
			DicomStorageDlg dialog = showing(DicomStorageDlg.class);
			assertNotNull(dialog, "no storage dialog");
			onEDT(() -> {
				JCheckBox cropBox = find(dialog, JCheckBox.class, c -> "Crop Empty Space from Volume".equals(c.getText()));
				// The crop box may be absent; then the volume is sent as it is.
				if (cropBox != null)
					cropBox.setSelected(crop);
				find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
			});
			// Waits until at least the expected number of files has arrived, since frames arrive
			// one by one.
			File[] files = waitFor(() -> {
				File[] f = received.listFiles(File::isFile);
				return f != null && f.length >= expected ? f : null;
			});
			assertNotNull(files, "not all images arrive at the storage node");
			return files;
		} finally {
			// storescp is stopped even when an assertion fails.
			storescp.destroy();
		}
	}

	@Test
	public void croppedVolumeKeepsItsLastNonEmptyFrameRowAndColumn() throws Exception {
		File[] files = send(new CDecodedImage[] { volume() }, true, 3);
		// Only frames 1 to 3 hold non-zero voxels, so the cropped volume sends 3 frames.
		assertEquals(3, files.length, "frames");
		AttributeList list = new AttributeList();
		// Every frame has the same size, so any one file will do.
		list.read(files[0]);
		assertEquals(4, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0), "columns");
		assertEquals(3, Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0), "rows");
	}

	@Test
	public void volumeAfterA2DImageIsSentWhole() throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_INTRA);
		info.setPixelSize(200);
		CDecodedImage intraoral = new CDecodedImage(new CImage(info, null));
		BufferedImage picture = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_GRAY);
		intraoral.setImage(picture);
		// The same picture serves as image and processed image.
		intraoral.setProcessedImage(picture);

		// 1 file for the 2D image plus 5 for the uncropped volume.
		File[] files = send(new CDecodedImage[] { intraoral, volume() }, false, 6);
		assertEquals(6, files.length, "the image and the volume's 5 frames");
	}
}
