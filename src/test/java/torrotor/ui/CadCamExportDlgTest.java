package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import ralradex.tools.FileTools;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Exporting a CAD/CAM case into a folder the user browses to tells of an export that writes no
 * file: when the server gives no case data, and when the zip can't be written, whether from the
 * server's data or from the case's local folder.
 */
class CadCamExportDlgTest
{
	@Test
	void serverFailureIsTold() throws Exception
	{
		File folder = Files.createTempDirectory("export").toFile();
		assertEquals(ResImg.MSG_EXPORT_FAILED, export(folder, caseImage(), (p, m, a) -> {
			throw new RemoteException("connection lost");
		}));
		assertEquals(0, folder.list().length, "a file is written");
	}

	@Test
	void unwritableZipIsTold() throws Exception
	{
		// a folder of the export file's name, with a file in it, stands where the zip goes
		File folder = Files.createTempDirectory("export").toFile();
		new File(folder, "Case 7.zip/note.txt").getParentFile().mkdirs();
		new File(folder, "Case 7.zip/note.txt").createNewFile();
		String server = export(folder, caseImage(), (p, m, a) -> new byte[] { 1, 2, 3 });
		assertNotNull(server, "a failed write from the server's data is not told");
		assertTrue(server.startsWith(ResImg.MSG_EXPORT_FAILED), server);

		// the case as the launcher leaves it locally, not older than the server's copy
		CImage local = caseImage();
		String caseId = "C" + System.nanoTime();
		local.replaceAttribute(1103, caseId);
		local.replaceAttribute(1104, "5");
		File caseInfo = new File(FileTools.getTempDir() + "CadCamTemp/patients/P-7/CASE ADA/restorations/" + caseId
				+ "/pinfopath/caseinfo.txt");
		caseInfo.getParentFile().mkdirs();
		Files.write(caseInfo.toPath(), "timestamp|9\n".getBytes());
		assertEquals(ResImg.MSG_EXPORT_FAILED, export(folder, local, (p, m, a) -> {
			throw new AssertionError("the local case is not used");
		}));
	}

	private static CImage caseImage()
	{
		CImage image = new CImage(new ImageInfo(), new byte[0]);
		image.replaceAttribute(1101, "Case 7");
		return image;
	}

	/**
	 * Opens the dialog on the case, browses to the folder and exports as the user does; returns the
	 * message of the box the export shows, or null if none is shown.
	 */
	private static String export(File folder, CImage caseImage, InvocationHandler origImageData) throws Exception
	{
		JFrame owner = new JFrame();
		ICadCamServices cadcam = stub(ICadCamServices.class, (p, m, a) -> m.getName().equals("getSelectedCaseImage") ? caseImage
				: m.getReturnType() == boolean.class ? Boolean.FALSE : null);
		IImagingProxy imaging = stub(IImagingProxy.class, (p, m, a) -> m.getName().equals("getOrigImageData")
				? origImageData.invoke(p, m, a) : null);
		IRxApplication app = stub(IRxApplication.class, (p, m, a) -> m.getName().equals("getServiceProvider") ? cadcam
				: m.getName().equals("getImagingProxy") ? imaging : m.getName().equals("getMainFrame") ? owner : null);
		Person person = new Person();
		person.setFirstName("Ada");
		person.setLastName("Case");
		person.setExternalID("P-7");
		CPatient patient = new CPatient(person, null, null);
		CadCamExportDlg[] dlg = new CadCamExportDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new CadCamExportDlg(owner, null, null, patient, null, app, imaging, null,
				null, "AE", 1));
		JButton browse = find(dlg[0].getContentPane(), JButton.class, b -> ResImg.L_BROWSE.equals(b.getText()));
		SwingUtilities.invokeLater(browse::doClick);
		JFileChooser chooser = inDialog(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(folder);
			chooser.approveSelection();
		});
		JButton export = find(dlg[0].getContentPane(), JButton.class, b -> ResImg.L_EXPORT.equals(b.getText()));
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeLater(export::doClick);
		JOptionPane pane = inDialog(JOptionPane.class, x -> true);
		String message = pane != null ? String.valueOf(pane.getMessage()) : null;
		if (pane != null)
			SwingUtilities.invokeAndWait(SwingUtilities.getWindowAncestor(pane)::dispose);
		SwingUtilities.invokeAndWait(owner::dispose);
		return message;
	}

	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, InvocationHandler handler)
	{
		return (T) Proxy.newProxyInstance(CadCamExportDlgTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}
}
