package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.importSampleVolume;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import renvitec.module.XRayModule;
import belsatec.res.img.ResImg;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import telravex.tools.ViewerImporterTest;

import torrotor.module.Img3DModule;

/**
 * The full client's imaging modules on a patient, against the server stand-in: the 2D module
 * imports an image, opens it and saves an adjustment back; the 3D module imports a volume and,
 * with the patient opened again, shows the slices of the stored volume.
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
		onEDT(() -> app.setActivePatient(patient));
		onEDT(() -> app.selectModule(xray, false));
		assertNotNull(waitFor(() -> {
			ImgContext context = xray.getImageContext();
			return context != null ? context.findImage(imageID) : null;
		}), "the image is not listed again");
		onEDT(() -> xray.addImageToView(imageID, false));
		BufferedImage shown = waitFor(() -> xray.getOpenImages(true).stream().filter(i -> i.getImageID() == imageID)
				.map(CDecodedImage::getImage).filter(Objects::nonNull).findFirst().orElse(null));
		assertNotNull(shown, "the image does not open again");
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
		onEDT(() -> img3d.setSelectedWithImage(imported.getImageID()));
		BufferedImage slice = waitFor(() -> {
			BufferedImage s = img3d.getImageController().getCImage() != null
					? img3d.getVoxelCubeUI().getPanel("Z").m_Image : null;
			return bright(s) ? s : null;
		});
		assertNotNull(slice, "the volume's slices are not shown");
	}

	/** The sample volume's middle slice is bright in the centre and dark at the corner. */
	private static boolean bright(BufferedImage slice) {
		return slice != null && (slice.getRGB(slice.getWidth() / 2, slice.getHeight() / 2) & 0xff)
				> (slice.getRGB(1, 1) & 0xff) + 100;
	}
}
