package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.PASSWORD;
import static belsatec.client.RxClientFixture.USER;
import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.importSampleVolume;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.openVolume;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.typeLogin;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import renvitec.module.XRayModule;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import telravex.tools.ViewerImporterTest;

import torrotor.module.Img3DModule;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.ui.VoxelCubeUI;

import vallanix.module.LoginModule;
import vallanix.patient.PatientSelectionDlg;

/**
 * The full client's imaging modules on a patient, against the server stand-in: the 2D module
 * imports an image, opens it and saves an adjustment back; the 3D module imports a volume and,
 * with the patient opened again, shows the slices of the stored volume; the explorer's views saved
 * in 2D open in the 2D module after a new login; an image the 2D module moves to another patient is
 * that patient's after a new login; a volume the 3D module's list moves unopened opens under the other
 * patient.
 */
public class ImagingModulesTest {

	@Test
	public void twoDModuleSavesAnAdjustmentOfAnImportedImage() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Pan" + System.nanoTime());
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		File pan = ViewerImporterTest.writeSampleData()[0];
		onEDT(() -> app.selectModule(xray, false));
		assertSame(xray, app.getCurrentModule());

		// imported as the module's automatic import does: a panoramic image, the dialog not shown
		onEDT(() -> xray.importImage(ResImg.L_IMPORT, pan, false, new ImageInfo(), true, CImage.TYPE_PAN, null, -1.0,
				false, false, false, null));
		// While the import has opened nothing, the list is empty and this returns null.
		CDecodedImage open = waitFor(() -> {
			LinkedList<CDecodedImage> images = xray.getOpenImages(true);
			return images.isEmpty() ? null : images.getFirst();
		});
		assertNotNull(open, "the imported image is not open");

		// inverted, as the adjustment toolbar does, and saved when the patient is closed
		onEDT(() -> open.addImageOp(new CImageOp(CImageOp.OP_INVERT), false));
		onEDT(() -> app.closePatient());

		// opened again, the image comes from the server inverted: its bright centre is dark
		int imageID = open.getImageID();
		// The ID is read before the patient is opened again, because the decoded image belongs to
		// the closed session.
		onEDT(() -> app.setActivePatient(patient));
		onEDT(() -> app.selectModule(xray, false));
		assertNotNull(waitFor(() -> {
			ImgContext context = xray.getImageContext();
			return context != null ? context.findImage(imageID) : null;
		}), "the image is not listed again");
		// Being listed is not being open: the image is put in the view before its pixels are
		// looked for.
		onEDT(() -> xray.addImageToView(imageID, false));
		// The decoded image can be open before its pixels are, so only a non-null image ends the
		// wait.
		BufferedImage shown = waitFor(() -> xray.getOpenImages(true).stream().filter(i -> i.getImageID() == imageID)
				.map(CDecodedImage::getImage).filter(Objects::nonNull).findFirst().orElse(null));
		assertNotNull(shown, "the image does not open again");
		// The low 8 bits are the blue channel of the centre pixel; below 64 of 255 counts as dark.
		assertTrue((shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2) & 0xff) < 64, "the inversion is not saved");
	}

	@Test
	public void threeDModuleShowsTheSlicesOfAStoredVolume() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Volume" + System.nanoTime());
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		// the module's import shows the file's parameters; the user accepts them
		CImage imported = importSampleVolume(img3d);
		assertSame(img3d, app.getCurrentModule());

		// the patient opened again, the volume is read back from the server and shown
		onEDT(() -> app.closePatient());
		onEDT(() -> app.setActivePatient(patient));
		openVolume(img3d, imported.getImageID());
		// The Z panel's image is only accepted once the controller holds the volume and the slice
		// passes bright; an earlier blank image fails.
		BufferedImage slice = waitFor(() -> {
			BufferedImage s = img3d.getImageController().getCImage() != null
					? img3d.getVoxelCubeUI().getPanel("Z").m_Image : null;
			return bright(s) ? s : null;
		});
		assertNotNull(slice, "the volume's slices are not shown");
	}

	@Test
	public void explorersViewsSavedIn2DOpenInThe2DModuleAfterANewLogin() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Views" + System.nanoTime());
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		importSampleVolume(img3d);
		VoxelCubeUI explorer = img3d.getVoxelCubeUI();
		assertNotNull(waitFor(() -> explorer.getPanel("Z").m_Image), "the slices are not shown");

		// "Save 2D view" (the module's toolbar button calls the view's save), in grey: the dialog's
		// colour option off, then OK
		SwingUtilities.invokeLater(() -> explorer.onSave2D(img3d.getImagingServices(), false, false));
		// The save above is queued, not waited for, so this thread stays free to work the dialog
		// the call shows.
		ViewSaveDlg dialog = showing(ViewSaveDlg.class);
		assertNotNull(dialog, "the save button shows no dialog");
		onEDT(() -> {
			find(dialog, JCheckBox.class, c -> ResImg.L_COLOR.equals(c.getText())).setSelected(false);
			find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
		});
		// the 2D module opens the views saved: coronal, sagittal and axial slices (types 1-3), the rendering
		LinkedList<CDecodedImage> saved = waitFor(() -> {
			// Only images with a positive ID and attribute 190 from 1 to 3 are counted; the
			// rendering is left out, but the whole list is kept.
			LinkedList<CDecodedImage> open = xray.getOpenImages(true);
			return open.stream().filter(i -> i.getImageID() > 0 && i.getCImage().getIntAttrib(190) >= 1 && i.getCImage().getIntAttrib(190) <= 3)
					.count() == 3 ? open : null;
		});
		assertNotNull(saved, "the 2D module does not open the saved slices");

		// after a new login each slice opens in the 2D module, kept by the server as a 2D image at the
		// view's size (the explorer's cube, 64 voxels a side) whose pixels are the slice's values (the
		// sample's ball 3000, its shell 1200), shown in the volume's window (the ball bright), with the
		// view's orientation labels
		onEDT(() -> app.logout());
		typeLogin((LoginModule) app.getCurrentModule(), USER, PASSWORD);
		assertNotNull(waitFor(() -> app.getCurrentUser()), "no new login");
		onEDT(() -> app.setActivePatient(patient));
		onEDT(() -> app.selectModule(xray, false));
		// top, right, bottom and left of the coronal, sagittal and axial views, as the explorer shows them
		String[][] labels = { { "", "L", "", "R" }, { "", "P", "", "A" }, { "A", "L", "P", "R" } };
		// The rendering, whose type is outside 1 to 3, has no labels to check.
		for (CDecodedImage s : saved) {
			int type = s.getCImage().getIntAttrib(190);
			if (type < 1 || type > 3)
				continue;
			int imageID = s.getImageID();
			assertNotNull(waitFor(() -> xray.getImageContext() != null ? xray.getImageContext().findImage(imageID) : null),
					"the saved view is not listed again");
			onEDT(() -> xray.addImageToView(imageID, false));
			CDecodedImage shown = waitFor(() -> xray.getOpenImages(true).stream()
					.filter(i -> i.getImageID() == imageID && i.getOrigImage() != null).findFirst().orElse(null));
			assertNotNull(shown, "the saved view does not open again");
			// the server's file of the image (attribute 1), as the 2D module's integrations open it
			BufferedImage values = ImageIO.read(new File(shown.getCImage().getStringAttrib(1)));
			assertNotNull(values, "the server keeps no 2D image of the view");
			// Width and height are compared as one string, so a failure shows both.
			assertEquals("64 x 64", values.getWidth() + " x " + values.getHeight(), "not the view's size");
			// Band 0 of the raster is the stored value, not the colour shown.
			assertEquals(3000, values.getRaster().getSample(36, 36, 0), "not the slice's ball");
			assertEquals(1200, values.getRaster().getSample(46, 46, 0), "not the slice's shell");
			assertTrue(bright(shown.getDisplayImage(false)), "not shown in the volume's window");
			for (int a = 195; a <= 198; a++)
				assertEquals(labels[type - 1][a - 195], shown.getCImage().getStringAttrib(a), "orientation label " + a);
		}
	}

	@Test
	public void twoDModuleMovesAnImageToAnotherPatient() throws Exception {
		RxApplication app = loggedIn();
		String other = "Mbeki" + System.nanoTime();
		CPatient target = openNewPatient(other);
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		// the import waits, as a user does, until the module has loaded the new patient's images: a list
		// that comes after the import lays the open images out again, and the menu shown on one is gone
		Set<Integer> loaded = ConcurrentHashMap.newKeySet();
		// The listener may add from another thread than the one waitFor reads on, hence the
		// concurrent set.
		IImageLoadListener listener = context -> loaded.add(context.getPatientID());
		onEDT(() -> xray.registerImageLoadListener(listener));
		// The target is opened first so that it already exists for the search; the import goes to
		// this second patient.
		int moved = openNewPatient("Moved" + System.nanoTime()).getPersonID();
		assertEquals(Boolean.TRUE, waitFor(() -> loaded.contains(moved)), "the patient's images are not loaded");
		// The listener is only needed up to the load, so it is removed before the import.
		onEDT(() -> xray.removeImageLoadListener(listener));
		File pan = ViewerImporterTest.writeSampleData()[0];
		onEDT(() -> app.selectModule(xray, false));
		onEDT(() -> xray.importImage(ResImg.L_IMPORT, pan, false, new ImageInfo(), true, CImage.TYPE_PAN, null, -1.0, false,
				false, false, null));
		CDecodedImage open = waitFor(() -> xray.getOpenImages(true).stream().findFirst().orElse(null));
		assertNotNull(open, "the imported image is not open");

		// the image's menu: Move image; the other patient found by name, the row picked, OK
		ImageControl control = find(xray, ImageControl.class, c -> c.getImageView() != null && c.getImageView().getViewImage() == open);
		// The control is the one whose view holds this very decoded image, compared by identity.
		onEDT(() -> control.showPopup(10, 10));
		moveTo(other, ResImg.L_IMAGE_MOVED_TO);

		// after a new login the image is listed under the other patient
		onEDT(() -> app.logout());
		typeLogin((LoginModule) app.getCurrentModule(), USER, PASSWORD);
		assertNotNull(waitFor(() -> app.getCurrentUser()), "no new login");
		onEDT(() -> app.setActivePatient(target));
		onEDT(() -> app.selectModule(xray, false));
		CDecodedImage listed = waitFor(() -> xray.getImageContext() != null ? xray.getImageContext().findImage(open.getImageID()) : null);
		assertNotNull(listed, "the moved image is not the other patient's");

		// deleted there by the 2D module, the server lists it no more
		SwingUtilities.invokeLater(() -> xray.deleteImage(xray, listed));
		// The Yes text comes from the look and feel, so it matches whatever language it uses.
		JButton yes = inDialog(JButton.class, b -> UIManager.getString("OptionPane.yesButtonText").equals(b.getText()));
		assertNotNull(yes, "the delete asks nothing");
		onEDT(() -> yes.doClick());
		assertNotNull(waitFor(() -> xray.getImageContext().findImage(open.getImageID()) == null ? yes : null), "the delete is not done");
		// The server is asked through the proxy, not through the module's list.
		ImageInfo active = new ImageInfo();
		active.setPatientID(target.getPersonID());
		active.setStatus(1);
		assertTrue(app.getImagingProxy().getImageInfos(active).isEmpty(), "the moved image is not deleted");
	}

	@Test
	public void threeDModuleMovesAnUnopenedVolumeThatStillOpensUnderTheOtherPatient() throws Exception {
		RxApplication app = loggedIn();
		String other = "Okafor" + System.nanoTime();
		CPatient target = openNewPatient(other);
		CPatient patient = openNewPatient("Unopened" + System.nanoTime());
		Img3DModule img3d = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
		int imageID = importSampleVolume(img3d).getImageID();

		// after a new login the volume is listed, not opened; its row's menu: Move image
		onEDT(() -> app.logout());
		typeLogin((LoginModule) app.getCurrentModule(), USER, PASSWORD);
		assertNotNull(waitFor(() -> app.getCurrentUser()), "no new login");
		onEDT(() -> app.setActivePatient(patient));
		onEDT(() -> app.selectModule(img3d, false));
		RxTable volumes = img3d.m_VolumePreview.m_VolumeTable;
		assertEquals(Boolean.TRUE, waitFor(() -> volumes.isShowing() && volumes.getRowCount() == 1), "the volume is not listed");
		// A right-button press marked as the popup trigger on the only row opens the row's menu.
		onEDT(() -> volumes.dispatchEvent(new MouseEvent(volumes, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, 10, 10, 1, true, MouseEvent.BUTTON3)));
		moveTo(other, ResImg.MSG_IMG_MOVED_TO);

		// after a new login the volume opens under the other patient, its slices shown
		onEDT(() -> app.logout());
		typeLogin((LoginModule) app.getCurrentModule(), USER, PASSWORD);
		assertNotNull(waitFor(() -> app.getCurrentUser()), "no new login");
		onEDT(() -> app.setActivePatient(target));
		onEDT(() -> app.selectModule(img3d, false));
		openVolume(img3d, imageID);
		assertEquals(Boolean.TRUE, waitFor(() -> img3d.getImageController().getCImage() != null
				&& bright(img3d.getVoxelCubeUI().getPanel("Z").m_Image)), "the moved volume does not open");
	}

	/**
	 * Clicks Move image in the menu shown, finds the other patient by name in the patient selection,
	 * picks the row and OK, and closes the message that the image is moved.
	 */
	private static void moveTo(String other, String movedTo) throws Exception {
		// Every window is searched, because a popup menu can sit in a window of its own.
		JMenuItem move = waitFor(() -> Arrays.stream(Window.getWindows())
				.map(w -> find(w, JMenuItem.class, i -> ResImg.L_MOVE_IMAGE.equals(i.getText()) && i.isShowing()))
				.filter(Objects::nonNull).findFirst().orElse(null));
		assertNotNull(move, "the menu has no Move image");
		// as a click on the item does: the menu closes, then the item acts
		SwingUtilities.invokeLater(() -> {
			// The selected path is cleared first, so the menu is closed before the item's action
			// shows its dialog.
			MenuSelectionManager.defaultManager().clearSelectedPath();
			move.doClick();
		});
		PatientSelectionDlg dialog = showing(PatientSelectionDlg.class);
		assertNotNull(dialog, "the move shows no patient selection");
		onEDT(() -> {
			// Index 1 is chosen as it stands; the name typed below is then searched for.
			find(dialog, JComboBox.class, c -> true).setSelectedIndex(1);
			find(dialog, RxTextField.class, f -> true).setText(other);
			find(dialog, JButton.class, b -> RxText.L_FIND.equals(b.getText())).doClick();
		});
		// The name carries a time suffix, so exactly one row is expected.
		RxTable rows = waitFor(() -> find(dialog, RxTable.class, t -> t.getRowCount() == 1));
		assertNotNull(rows, "the other patient is not found");
		onEDT(() -> {
			rows.setRowSelectionInterval(0, 0);
			find(dialog, JButton.class, b -> RxText.L_OK.equals(b.getText())).doClick();
		});
		// The message starts with the given text and may go on after it.
		JOptionPane moved = inDialog(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith(movedTo));
		assertNotNull(moved, "the image is not moved");
		// The message's window is disposed rather than answered.
		onEDT(() -> SwingUtilities.getWindowAncestor(moved).dispose());
	}

	/** The sample volume's middle slice is bright in the centre and dark at the corner. */
	private static boolean bright(BufferedImage slice) {
		// Blue at the centre must exceed blue at (1, 1) by more than 100; for example, centre 230
		// against corner 20 passes, since 230 > 120.
		return slice != null && (slice.getRGB(slice.getWidth() / 2, slice.getHeight() / 2) & 0xff)
				> (slice.getRGB(1, 1) & 0xff) + 100;
	}
}
