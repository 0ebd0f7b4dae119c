package telravex.dicom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.ResBase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.model.ViewerData;
import telravex.proxy.ImagingProxyAdapter;
import telravex.proxy.ResourceProxyAdapter;
import valroro.service.DcmImage;

/**
 * Imports a folder of DICOM files through the dialog into the viewer's own data.
 */
public class DicomImportDlgTest {

	@TempDir
	File m_Dir;

	@AfterEach
	public void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * An image whose file is gone when OK is pressed is not imported, and the dialog says so
	 * before it closes.
	 */
	@Test
	public void okTellsOfAnImageThatWasNotImported() throws Exception {
		File file = new File(m_Dir, "intraoral.dcm");
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_INTRA);
		info.setPixelSize(100);
		CDecodedImage image = new CDecodedImage(new CImage(info, null));
		image.setImage(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY));
		Person person = new Person();
		person.setExternalID("D-1");
		person.setLastName("Import");
		person.setFirstName("Patient");
		DcmImage.saveImage("RXTEST", new CPatient(person, null), image, false, true, null, file.getPath(), null, false, false, null, null);

		ViewerData data = new ViewerData();
		DicomImportDlg[] dlg = new DicomImportDlg[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new DicomImportDlg(null, new ResourceProxyAdapter(data), new ImagingProxyAdapter(data));
			dlg[0].setDcmFolder(m_Dir);
		});
		JTable table = find(dlg[0], JTable.class, t -> true);
		assertEquals(Boolean.TRUE, waitFor(() -> table.getRowCount() == 1), "the folder's file is not listed");

		assertTrue(file.delete());
		SwingUtilities.invokeLater(() -> {
			table.selectAll();
			dlg[0].onOK();
		});
		JOptionPane message = inDialog(JOptionPane.class, x -> true);
		assertNotNull(message, "the dialog closes with no word of the image that was not imported");
		assertEquals(JOptionPane.ERROR_MESSAGE, message.getMessageType());
		assertEquals(ResBase.MSG_IMAGE_SAVE_FAILED + "\nintraoral.dcm", message.getMessage());
		assertTrue(data.getImageInfos().isEmpty());
	}
}
