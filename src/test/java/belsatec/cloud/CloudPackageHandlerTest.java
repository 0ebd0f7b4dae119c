package belsatec.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.imodule.IRxApplication;
import belsatec.ui.CloudSenderDlg;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent3D;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * What a cloud package copies of an image leaves the image itself as it was, and what it writes
 * reaches the package.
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
		CloudPackageHandler handler = newHandler(proxy, (p, m, a) -> null);
		LinkedList<CDecodedImage> images = new LinkedList<>();
		images.add(new CDecodedImage(image));
		handler.setImageList(images);
		handler.updateCloudContent2DAndFiles(false, false, null, false, "", false);
		assertEquals(2, measurement.getVertices().size());
		assertEquals(2, image.getCAnnotations().size());
	}

	@Test
	void imagesWithoutInstanceUidGetFilesOfTheirOwn() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> m.getName().equals("getOrigImageData") ? png.toByteArray() : null);
		List<String> infoFiles = new ArrayList<>();
		CloudPackageHandler handler = newHandler(proxy, (p, m, a) -> {
			if (m.getName().equals("writeCloudImageInfoFile"))
				infoFiles.add((String) a[3]);
			return null;
		});
		LinkedList<CDecodedImage> images = new LinkedList<>();
		for (int i = 0; i < 2; i++) {
			ImageInfo info = new ImageInfo();
			info.setImageFormat("png");
			images.add(new CDecodedImage(new CImage(info, null, new LinkedList<ImageAttrib>())));
		}
		handler.setImageList(images);
		handler.updateCloudContent2DAndFiles(false, false, null, false, "", false);
		assertEquals(2, infoFiles.size());
		assertNotEquals(infoFiles.get(0), infoFiles.get(1));
	}

	@Test
	void volumeExportKeepsAnnotationsBesideTheirMeasurementTexts(@TempDir File root) throws Exception {
		// a saved measurement with two vertices and its measurement text
		CAnnotation measurement = new CAnnotation(0, 3);
		measurement.getAnnotation().setAnnotationID(7);
		measurement.addVertex(10, 10, 0);
		measurement.addVertex(40, 30, 0);
		CAnnotation text = new CAnnotation(0, 12);
		text.getAnnotation().setAnnotationID(8);
		text.getAnnotation().setParentID(7);
		measurement.addChild(text);
		ImageInfo info = new ImageInfo();
		info.setImageType((short) CImage.TYPE_CBCT);
		info.setImageFormat("dcm");
		CImage volume = new CImage(info, null, new LinkedList<ImageAttrib>());
		volume.setCAnnotations(new LinkedList<CAnnotation>(List.of(measurement)));

		CloudPackageHandler handler = newHandler((IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> null), (p, m, a) -> null);
		handler.set3DImage(volume);
		handler.updateCloudContent3D(false, false, "", false, false, root.getPath() + File.separator, false);
		Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations = content3D(handler).getAnnotations();
		assertEquals(2, annotations.size());
		for (Annotation a : annotations.keySet()) {
			if (a.getAnnotationType() == 3) {
				assertEquals(-7, a.getAnnotationID());
				assertEquals(2, annotations.get(a).size());
			} else {
				assertEquals(-7, a.getParentID());
				assertEquals(0, annotations.get(a).size());
			}
		}
	}

	@Test
	void surfaceModelExportRecordsTheWrittenAttachment(@TempDir File root) throws Exception {
		new File(root, "images").mkdir();
		ImageInfo info = new ImageInfo();
		CImage model = new CImage(info, null, new LinkedList<ImageAttrib>());
		model.replaceAttribute(CImage.AT_IMPORTED_FILE_ORIG_NAME, "jaw.stl");
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class },
				(p, m, a) -> m.getName().equals("getImageSpecificBinaryFile") && (Integer) a[1] == 1001 ? new byte[] { 1, 2, 3 } : null);
		CloudPackageHandler handler = newHandler(proxy,
				(p, m, a) -> m.getName().equals("exportSTLToCloudPackage") ? a[0] + "jaw.stl" : null);
		handler.setSurfaceModels(new LinkedList<CImage>(List.of(model)));
		handler.updateCloudContent3D(true, true, "", false, false, root.getPath() + File.separator, false);
		Hashtable<String, String> attachments = content3D(handler).getSeparateSMsAttachments();
		assertEquals(1, attachments.size());
		assertTrue(attachments.get("jaw.stl").endsWith("jaw_att1001"));
	}

	@Test
	void volumeThatCannotBeSavedFailsThe3DContent(@TempDir File root) throws Exception {
		// a volume of 8 by 8 pixels and two frames
		ImageInfo info = new ImageInfo();
		info.setImageType((short) CImage.TYPE_CBCT);
		info.setImageFormat("dcm");
		info.setPixelSize(200);
		CImage volume = new CImage(info, null, new LinkedList<ImageAttrib>());
		volume.setRawImage(new RawImage(8, 8, 2, new short[2][8 * 8], null));
		volume.setCAnnotations(new LinkedList<CAnnotation>());
		CloudPackageHandler handler = newHandler((IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IImagingProxy.class }, (p, m, a) -> null), (p, m, a) -> null);
		handler.set3DImage(volume);
		String rootPath = root.getPath() + File.separator;
		// without the images folder the volume file cannot be written
		assertFalse(handler.updateCloudContent3D(false, false, "", false, false, rootPath, false));
		new File(root, "images").mkdir();
		assertTrue(handler.updateCloudContent3D(false, false, "", false, false, rootPath, false));
	}

	private CloudPackageHandler newHandler(IImagingProxy proxy, InvocationHandler stewardCalls) throws Exception {
		ICloudSteward steward = (ICloudSteward) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ICloudSteward.class }, stewardCalls);
		CPatient patient = new CPatient(new Person(), new LinkedList<>(), null);
		IRxApplication app = (IRxApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IRxApplication.class }, (p, m, a) -> m.getName().equals("getCurrentPatient") ? patient
						: m.getReturnType() == boolean.class ? Boolean.FALSE : null);
		CloudSenderDlg[] dlg = new CloudSenderDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new CloudSenderDlg(null, null, app, proxy, steward, null, "", false, true, null, false, false));
		SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
		return new CloudPackageHandler(proxy, steward, dlg[0], "package-test", patient, null, "1", false, false, 0L, false);
	}

	/** The 3D content as the case XML carries it. */
	private static CloudContent3D content3D(CloudPackageHandler handler) throws Exception {
		String xml = handler.writeCloudCaseXmlToCaseFolder(false, "package-test.zip");
		try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(xml))) {
			return (CloudContent3D) decoder.readObject();
		}
	}
}
