/*
 * Converts an EMF file into PNG bytes with FreeHEP by rendering it on an EMFPanel and exporting
 * that panel. When asked, it also produces a second PNG at the same time on a
 * ThumbnailImageCreator thread, using a separate renderer read from the same file. That thread
 * stores its result in the enclosing instance's byteThumbnailImage field, and loadImageFile reads
 * the field only after join. The returned list always holds the main image first, which is null if
 * the export failed, and holds the thumbnail second only if one was made.
 */
package renvitec.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.freehep.graphicsio.emf.EMFInputStream;
import org.freehep.graphicsio.emf.EMFPanel;
import org.freehep.graphicsio.emf.EMFRenderer;
import org.freehep.graphicsio.exportchooser.ImageExportFileType;

import ralradex.tools.RxLogWriter;

class EmfImgImporter {
	/**
	 * This is per-instance state, so two overlapping calls on the same importer would share it.
	 */
	private byte[] byteThumbnailImage = null;

	public EmfImgImporter() {
	}

	public byte[] loadImageFile(File crxFile) {
		// Returns the first list entry. The list always has one, which is null when the conversion
		// failed.
		return loadImageFile(crxFile, false).get(0);
	}

	public LinkedList<byte[]> loadImageFile(File crxFile, boolean loadThumbnail) {

		System.out.println("Importing EMF image");

		byte[] byteImage = null;
		EMFInputStream emfIs = null;
		FileInputStream fis = null;
		FileInputStream fisCpy = null;
		// Cleared on every call so that a thumbnail from an earlier call is never returned.
		this.byteThumbnailImage = null;
		try {
			String filePath = crxFile.getAbsolutePath();
			fis = new FileInputStream(filePath);

			RxLogWriter.writeLogMsg("EMF image file stream imported.");

			emfIs = new EMFInputStream(fis);

			RxLogWriter.writeLogMsg("File stream converted to EMF stream.");

			/** Graphics init **/
			EMFRenderer emfRenderer = new EMFRenderer(emfIs);
			RxLogWriter.writeLogMsg("EMFRenderer initialized.");
			Properties props = new Properties();

			/** EMFPanel init **/
			final EMFPanel emfPanel = new EMFPanel();
			emfPanel.setRenderer(emfRenderer);
			emfPanel.setVisible(true);

			// initialize emfpanel thumbnail image
			ThumbnailImageCreator imageCreator = null;
			// The thumbnail gets its own renderer read from the same file, so the two exports share
			// no state.
			fisCpy = new FileInputStream(filePath);
			EMFRenderer emfRendererCpy = new EMFRenderer(new EMFInputStream(fisCpy));

			// The thread starts before the main export, so the two renders run in parallel.
			if (loadThumbnail) {
				imageCreator = new ThumbnailImageCreator(this.byteThumbnailImage, emfRendererCpy);
				imageCreator.start();
			}

			/** Create bytearray stream, init the exporter and convert **/
			ImageExportFileType exp = ImageExportFileType.getInstance("PNG");
			System.out.println("Chosen export type: " + exp.getDescription());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			System.out.println("Starting conversion/export to bytearray stream...");
			// The main export fills an in-memory stream, with empty export properties.
			exp.exportToFile(baos, emfPanel, null, props, "");
			byteImage = baos.toByteArray();
			System.out.println("Conversion DONE, byteimage length: " + byteImage.length);

			if (imageCreator != null) {
				// Waiting here makes sure the thread has finished, and join makes its write to
				// byteThumbnailImage visible to this thread before the field is read below.
				imageCreator.join();
			}

			if (byteThumbnailImage != null) {
				System.out.println("Thumbnail byte image length: " + byteThumbnailImage.length);
			} else {
				System.out.println("Thumbnail byte image was null");
			}

		} catch (Exception e) {

			// Any failure is logged and the method still returns a list. If the failure came
			// before the export finished, the main entry stays null.
			RxLogWriter.writeLogMsg("ERROR occurred while importing EMF file.");
			Throwable error = e.getCause();
			if (error != null) {
				RxLogWriter.writeLogMsg("Cause of error: " + error.toString());
			}
			e.printStackTrace(System.out);
		} finally {
			// Closes all three streams, skipping nulls and ignoring errors from close.
			IOUtils.closeQuietly(emfIs, fis, fisCpy);
		}

		// The list holds one or two entries: the main image first, then the thumbnail when it is
		// non-null.
		LinkedList<byte[]> loadedImgs = new LinkedList<>();
		loadedImgs.add(byteImage);
		if (this.byteThumbnailImage != null)
			loadedImgs.add(byteThumbnailImage);

		RxLogWriter.writeLogMsg("Preview image conversion finished...");

		return loadedImgs;
	}

	/**
	 * An inner class, so run can write the enclosing importer's byteThumbnailImage directly.
	 */
	public class ThumbnailImageCreator extends Thread {

		private byte[] byteThumbnail;
		private EMFPanel emfPanel;
		private EMFRenderer emfRenderer;

		public ThumbnailImageCreator(byte[] byteThumbnail, EMFPanel emfPanel) {
			this.byteThumbnail = byteThumbnail;
			this.emfPanel = emfPanel;
		}

		public ThumbnailImageCreator(byte[] byteThumbnail, EMFRenderer emfRenderer) {
			this.byteThumbnail = byteThumbnail;
			this.emfRenderer = emfRenderer;
		}

		@Override
		public void run() {

			System.out.println("Importing EMF thumbnail image");

			try {
				Properties props = new Properties();

				// Each run builds a new EMFPanel bound to emfRenderer, so the render uses that
				// renderer's own stream and shares no panel with the main export.
				emfPanel = new EMFPanel();
				emfPanel.setRenderer(emfRenderer);
				emfPanel.setVisible(true);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				ImageExportFileType exp = ImageExportFileType.getInstance("PNG");
				System.out.println("Chosen export type for thumbnail: " + exp.getDescription());
				exp.exportToFile(baos, emfPanel, null, props, "");

				// If anything above throws, this assignment is skipped and the field stays null,
				// so the thumbnail is left out of the result.
				byteThumbnailImage = baos.toByteArray();

				RxLogWriter.writeLogMsg("Preview thumbnail for ceph tracing image generated.");

			} catch (Exception e) {

				RxLogWriter.writeLogMsg("ERROR occurred while generating thumbnail for EMF file.");
				Throwable error = e.getCause();
				if (error != null) {
					RxLogWriter.writeLogMsg("Cause of error: " + error.toString());
				}
				e.printStackTrace(System.out);
			}
		}
	}
}
