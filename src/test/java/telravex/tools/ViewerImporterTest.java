package telravex.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.tools.ExportTools;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import telravex.model.ViewerData;
import telravex.ui.RxViewer;
import valroro.service.DcmImage;

/**
 * Imports 2D images with their info files into the viewer's data through ViewerImporter, as the
 * viewer does for the images it finds at start, and reads them back through the viewer's
 * ImagingProxyAdapter.
 *
 * The files it imports stay in target/viewer-sample: two 2D images with the info files the
 * client's viewer export writes (data/images), and a small CBCT volume saved the way
 * ViewerCapturer saves a captured one (data/volume). The README's viewer start command opens them.
 */
public class ViewerImporterTest {

	/** The sample folder, under the build's output folder. */
	public static final File SAMPLE = new File("target/viewer-sample").getAbsoluteFile();

	/**
	 * Imports the panoramic and intraoral images, not the volume, and reads each back by the
	 * patient's id; the loop takes the infos in import order.
	 */
	@Test
	public void importedImagesReadBackThroughImagingProxy() throws Exception {
		File[] files = writeSampleData();
		RxViewer viewer = new RxViewer(new String[0]);
		// the import stores its patient under the viewer's current patient number
		int patientID = viewer.createPatient(null).getPersonID();

		// autoImport2dFiles returns how many files it imported, so 2 means both PNGs with their
		// info files went in.
		assertEquals(2, new ViewerImporter(viewer).autoImport2dFiles(new LinkedList<File>(Arrays.asList(files[0], files[1]))));

		IImagingProxy proxy = viewer.getImagingProxy();
		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patientID);
		LinkedList<ImageInfo> infos = proxy.getImageInfos(filter);
		assertEquals(2, infos.size());
		// Index 0 must be the panoramic and index 1 the intraoral, the order of the list passed to
		// the import.
		for (int i = 0; i < 2; i++) {
			ImageInfo info = infos.get(i);
			// the type comes from the image's info file
			assertEquals(i == 0 ? CImage.TYPE_PAN : CImage.TYPE_INTRA, info.getImageType());
			CImage back = proxy.getCImage(info, true, false);
			assertNotNull(back);
			// the viewer's data keeps the decoded pixels
			BufferedImage read = back.getTransferImage().getAsBufferedImage();
			BufferedImage orig = ImageIO.read(files[i]);
			assertEquals(orig.getWidth(), read.getWidth());
			assertEquals(orig.getHeight(), read.getHeight());
			// The centre pixel lies inside the white oval: for 480 x 240 it is (240, 120), and the
			// oval spans x 120..360 and y 60..180. This compares the oval's white, not the
			// gradient.
			assertEquals(orig.getRGB(orig.getWidth() / 2, orig.getHeight() / 2), read.getRGB(orig.getWidth() / 2, orig.getHeight() / 2));
		}
	}

	/**
	 * An 8-bit 2D DICOM file is imported as the viewer's searchfolder start opens a single file (its
	 * header read first) and reads back with its pixels.
	 */
	@Test
	public void imported2dDicomFileReadsBack() throws Exception {
		// A grey 300 x 200 image with a white disc of radius 50 centred at (150, 100); the checks
		// read the disc's centre and the grey corner at (10, 10).
		BufferedImage orig = new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = orig.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, 300, 200);
		g.setColor(Color.WHITE);
		g.fillOval(100, 50, 100, 100);
		g.dispose();
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_INTRA);
		CDecodedImage image = new CDecodedImage(info, null);
		image.setImage(orig, false);
		Person person = new Person();
		person.setLastName("Dicom");
		File dcm = new File(SAMPLE, "dicom2d/intraoral.dcm");
		dcm.getParentFile().mkdirs();
		DcmImage.saveImage("RXTEST", new CPatient(person, null), image, false, true, null, dcm.getPath(), null, false, false, null, null);
		RxViewer viewer = new RxViewer(new String[0]);
		int patientID = viewer.createPatient(null).getPersonID();

		// The test needs only a non-null result here; the stored image is checked through the
		// proxy below.
		assertNotNull(new ViewerImporter(viewer).importDcmFile(dcm, new ViewerData()));

		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patientID);
		LinkedList<ImageInfo> infos = viewer.getImagingProxy().getImageInfos(filter);
		assertEquals(1, infos.size());
		BufferedImage read = viewer.getImagingProxy().getCImage(infos.get(0), true, false).getTransferImage().getAsBufferedImage();
		assertEquals(300, read.getWidth());
		assertEquals(200, read.getHeight());
		assertEquals(orig.getRGB(150, 100), read.getRGB(150, 100));
		assertEquals(orig.getRGB(10, 10), read.getRGB(10, 10));
	}

	/**
	 * A folder given to the viewer's start with an unencrypted zip of a 2D image and its info file
	 * imports the image from the folder the zip is extracted to.
	 */
	@Test
	public void zipInStartFolderImportsItsImage(@TempDir File folder) throws Exception {
		// Also rewrites the sample data under SAMPLE, because the zip is built from those files.
		writeSampleZip(folder);
		RxViewer viewer = new RxViewer(new String[0]);
		int patientID = viewer.createPatient(null).getPersonID();

		ViewerImporter importer = new ViewerImporter(viewer);
		// The path must be parsed before autoImport runs, which imports what the parse found.
		importer.parseAutoImportFile(folder.getPath());
		importer.autoImport(viewer, new ViewerData());

		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patientID);
		// The zip holds only the panoramic image, so exactly one image is stored.
		assertEquals(1, viewer.getImagingProxy().getImageInfos(filter).size());
	}

	/**
	 * A combined entry of an image info file whose DICOM file is missing is passed over, and the
	 * entries after it are still imported.
	 */
	@Test
	public void missingCombinedDicomLeavesLaterEntriesImported(@TempDir File folder) throws Exception {
		File[] files = writeSampleData();
		File info = new File(folder, "images.txt");
		// The missing file's entry comes first and the volume's second, each closed by [ImageEnd].
		// A count of 1 shows the import went on past the failed entry.
		Files.write(info.toPath(), Arrays.asList(
				"IMAGE_NAME=" + new File(folder, "missing.dcm"), "IMAGE_OPEN_TYPE=combined", "[ImageEnd]",
				"IMAGE_NAME=" + files[2], "IMAGE_OPEN_TYPE=combined", "[ImageEnd]"));
		RxViewer viewer = new RxViewer(new String[0]);
		int patientID = viewer.createPatient(null).getPersonID();

		ViewerImporter importer = new ViewerImporter(viewer);
		importer.parseAutoImportFile(info.getPath());
		importer.autoImport(viewer, new ViewerData());

		ImageInfo filter = new ImageInfo();
		filter.setPatientID(patientID);
		assertEquals(1, viewer.getImagingProxy().getImageInfos(filter).size());
	}

	/**
	 * Writes the sample patient's panoramic and intraoral images with their info files, and a
	 * 64 x 64 x 48 volume as one multi-frame DICOM file.
	 *
	 * @return the panoramic image, the intraoral image and the volume
	 */
	public static File[] writeSampleData() throws Exception {
		// mkdirs lets the folders exist already, so repeated runs and other tests can rewrite the
		// same sample.
		File images = new File(SAMPLE, ExportTools.VIEWER_EXPORT_IMAGE_FOLDER);
		File volumes = new File(SAMPLE, ExportTools.VIEWER_EXPORT_DATA_FOLDER + File.separator + "volume");
		images.mkdirs();
		volumes.mkdirs();
		Person person = new Person();
		person.setExternalID("S-0001");
		person.setLastName("Sample");
		person.setFirstName("Patient");
		person.setDateOfBirth(19800101);
		CPatient patient = new CPatient(person, null);

		// Other tests depend on these sizes: RxViewerTest expects the panoramic to be 480 wide.
		File pan = write2dImage(images, "panoramic", CImage.TYPE_PAN, 480, 240, patient);
		File intra = write2dImage(images, "intraoral", CImage.TYPE_INTRA, 200, 260, patient);

		File vol = new File(volumes, "volume.dcm");
		// files[2], the volume, is used by the DICOM, zip-folder and MPR tests as a ready DICOM
		// file.
		DcmImage.saveImage("RXTEST", patient, new CDecodedImage(sampleVolume()), false, true, null, vol.getPath(), null, false, false, null, null);
		return new File[] { pan, intra, vol };
	}

	/**
	 * Writes pack.zip, unencrypted, with the sample panoramic image and its info file into the folder.
	 */
	public static void writeSampleZip(File folder) throws Exception {
		File[] files = writeSampleData();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "pack.zip")))) {
			// The info file is panoramic.txt because write2dImage writes it next to the image as
			// name + ".txt". Entries carry bare names, so both extract into one folder.
			for (File f : new File[] { files[0], new File(files[0].getParent(), "panoramic.txt") }) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
	}

	/**
	 * The sample volume: 64 x 64 x 48 voxels of 0.3 mm, a bright ball in a fainter shell.
	 */
	public static CImage sampleVolume() {
		int w = 64, h = 64, frames = 48;
		// Voxels are indexed [frame][y * w + x].
		short[][] voxels = new short[frames][w * h];
		for (int f = 0; f < frames; f++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					// The centre is (32, 32, 24). For example, (32, 32, 24) gives r = 0 and 3000,
					// (50, 32, 24) gives r = 18 and 1200, and the corner gives r = sqrt(1024 +
					// 1024 + 576) ≈ 51.2 and 100. The shell's outer radius of 22 stays inside the
					// 24 frames on each side of the centre.
					double dx = x - w / 2.0, dy = y - h / 2.0, dz = f - frames / 2.0;
					double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
					voxels[f][y * w + x] = (short)(r < 12 ? 3000 : r < 22 ? 1200 : 100);
				}
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_CBCT);
		info.setImageSubType(CImage.IST_3D_IMAGE);
		info.setPixelSize(300);
		CImage volume = new CImage(info, null);
		volume.setRawImage(new RawImage(w, h, frames, voxels, null));
		return volume;
	}

	/**
	 * Writes a greyscale PNG with a horizontal gradient and a white oval in the middle, plus its
	 * info file under the same base name.
	 */
	private static File write2dImage(File folder, String name, int type, int w, int h, CPatient patient) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		for (int x = 0; x < w; x++) {
			// Integer arithmetic keeps the grey between 40 and 159: x = 479 of 480 gives 40 + 119.
			// It stays well below the oval's white.
			g.setColor(new Color(40 + 120 * x / w, 40 + 120 * x / w, 40 + 120 * x / w));
			g.drawLine(x, 0, x, h);
		}
		g.setColor(Color.WHITE);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		File file = new File(folder, name + ".png");
		ViewerData.writeImage(img, file.getPath(), "png", 0, 1f, false);
		ImageInfo info = new ImageInfo();
		info.setImageType(type);
		info.setImageFormat("png");
		info.setPixelSize(100);
		// The info file must share the image's base name; the zip and the import both pair the two
		// files by that name.
		ExportTools.writeImageInfoFile(new CImage(info, null), patient, null, new File(folder, name + ".txt").getPath(), false);
		return file;
	}
}
