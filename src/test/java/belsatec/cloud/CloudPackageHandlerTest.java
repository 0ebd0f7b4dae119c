package belsatec.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxApplication;
import belsatec.ui.CloudSenderDlg;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * The 2D part of a cloud package: what it copies of an image leaves the image itself as it was.
 */
class CloudPackageHandlerTest {

	@Test
	void exportLeavesTheAnnotationsAndTheirVerticesAsTheyWere() throws Exception {
		// an unsaved annotation whose measurement has two vertices
		CAnnotation measurement = new CAnnotation(0, 3);
		measurement.addVertex(10, 10, 0);
		measurement.addVertex(40, 30, 0);
		CAnnotation annotation = new CAnnotation(0, 1);
		annotation.addChild(measurement);
		ImageInfo info = new ImageInfo();
		info.setImageFormat("png");
		CImage image = new CImage(info, null, new LinkedList<ImageAttrib>());
		// and a saved annotation with a measurement text child
		CAnnotation saved = new CAnnotation(0, 1);
		saved.getAnnotation().setAnnotationID(7);
		saved.addChild(new CAnnotation(0, 4));
		image.setCAnnotations(new LinkedList<CAnnotation>(List.of(annotation, saved)));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> m.getName().equals("getOrigImageData") ? png.toByteArray() : null);
		ICloudSteward steward = (ICloudSteward) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICloudSteward.class }, (p, m, a) -> null);
		CPatient patient = new CPatient(new Person(), new LinkedList<>(), null);
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRxApplication.class }, (p, m, a) -> m.getName().equals("getCurrentPatient") ? patient
						: m.getReturnType() == boolean.class ? Boolean.FALSE : null);
		CloudSenderDlg[] dlg = new CloudSenderDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new CloudSenderDlg(null, null, app, proxy, steward, null, "", false, true, null, false, false));

		CloudPackageHandler handler = new CloudPackageHandler(proxy, steward, dlg[0], "package-test", patient, null, "1", false, false, 0L, false);
		LinkedList<CDecodedImage> images = new LinkedList<>();
		images.add(new CDecodedImage(image));
		handler.setImageList(images);
		handler.updateCloudContent2DAndFiles(false, false, null, false, "", false);
		assertEquals(2, measurement.getVertices().size());
		assertEquals(2, image.getCAnnotations().size());
		SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
	}
}
