/*
 * Connects the smile design project model to the imaging database and to XML files on disk. setApp
 * must run first: it caches the imaging proxy, current user and patient, and builds the image
 * loader that the other instance methods use. Reading goes through loadImages, getSmileImages and
 * getSmileIntraImages, which pick photos out of an ImgContext, and loadControls, which turns an
 * image's active annotations back into controls. Writing goes the other way: saveToAnnotation
 * rewrites annotations and updates existing images, and saveImage inserts a new one. The static
 * dump methods print images, annotations and vertices to stdout.
 */
package renvitec.smiledesign;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.types.IImgLoaderListener;
import renvitec.types.ImgLoader;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The constructor leaves every field null, so isInit reports false and getSmileImages returns an
 * empty list until setApp has run.
 */
public class SmileDesignDB {

	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;

	/**
	 * Bound to the patient that was current when setApp ran; a later patient change in the
	 * application is not seen until setApp is called again.
	 */
	protected ImgLoader m_ImgLoader;

	protected CUser m_CUser;
	protected CPatient m_Patient;
	/**
	 * Its callbacks do nothing; it exists only so loadImages has a listener to pass to the loader
	 * for its progress counts.
	 */
	protected IImgLoaderListener m_ImgLoaderListener;

	/**
	 * When true, saveToAnnotation and loadControls print extra per-shell and per-annotation
	 * detail.
	 */
	private boolean DEBUG = false;

	public SmileDesignDB() {

	}

	/**
	 * Reads the user and patient once, so they reflect the application at call time; calling it
	 * again replaces every cached field and creates a new loader.
	 */
	public void setApp(IRxApplication app) {
		m_App = app;
		m_ImagingProxy = m_App.getImagingProxy();
		m_CUser = m_App.getCurrentUser();
		m_Patient = m_App.getCurrentPatient();
		m_ImgLoader = new ImgLoader(m_Patient);

		m_ImgLoaderListener = new IImgLoaderListener() {

			@Override
			public void setNumImagesLoaded(int numLoaded) {
				// *dummy*
			}

			@Override
			public void setNumImages(int numImages) {
				// *dummy*
			}
		};

	}

	// /---------------- xml (project) import/export ----------------------------
	/**
	 * lets the user choose an XML project file to load; the selected image of the
	 * provided project's shell is added to the loaded project
	 */
	public Project onImportXML(Project proj1) {
		System.out.println("onImportXML");

		String path = null;

		String currentDirPath = null;

		File currentDir = null;
		if (currentDirPath != null) {
			currentDir = new File(currentDirPath, null);
		}

		RxFileFilter ftf = new RxFileFilter();
		ftf.addExtension("XML");
		ftf.setDescription("Romexis SmileDesign Project");
		File[] files = UITools.openFileChooser(m_App.getMainFrame(), ftf, currentDir, null, null, false, true, false,
				false, false, true);
		// Only the first chosen file is used; a null or empty result counts as cancel, and the
		// method returns null without touching proj1.
		if (files != null && files.length > 0) {
			path = files[0].getAbsolutePath();
		}

		if (path == null) {
			System.out.println(" not file selected, cancel");
			return null;
		}

        // keep selected image
		Shell shell1 = (Shell) proj1.getShell();
		LayerImage selImage = (LayerImage) shell1.getSelectedImage();

		SmileDesignXML xml = new SmileDesignXML();

		Project proj2 = xml.loadFromFile(path);

		// add selected image to the loaded project's shell
		IShell shell2 = proj2.getShell();
		shell2.addImage(selImage);

		// The angle is in radians, as the toDegrees log shows; the shell is rotated only after the
		// carried-over image is added, so that image is rotated too. An angle of exactly 0 skips
		// the rotation.
		double angle = shell2.getRotateAngle();
		if (angle != 0) {
			System.out.println("onImportXML - rotate image to " + Math.toDegrees(angle));
			shell2.scalableRotate(angle);
		}

		return proj2;
	}

	// ./------------------- xml (project) import/export ---------------------------

	// /---------------- xml (project) import/export ----------------------------
	/**
	 * lets the user choose an XML file and exports the provided project into it
	 */
	protected void onExportXML(Project proj1) {
		String path = null;

		String currentDirPath = null;

		File currentDir = null;
		if (currentDirPath != null) {
			currentDir = new File(currentDirPath, null);
		}

		RxFileFilter ftf = new RxFileFilter();
		ftf.addExtension("XML");
		ftf.setDescription("Romexis SmileDesign Project");
		File[] files = UITools.openFileChooser(m_App.getMainFrame(), ftf, currentDir, null, null, false, false, false,
				false, true, true);
		if (files != null && files.length > 0) {
			path = files[0].getAbsolutePath();
		}

		if (path == null) {
			return;
		}

		// The suffix check is case-sensitive, so a chosen "plan.XML" is written as "plan.XML.xml",
		// while "plan.xml" is kept as is.
		if (!path.endsWith(".xml")) {
			path += ".xml";
		}

		SmileDesignXML xml = new SmileDesignXML();

		xml.exportToFile(proj1, path);

	}

	// ./------------------- xml (project) import/export ---------------------------

	// /---------------- xml (project) import/export ----------------------------
	/**
	 * lets the user choose an XML file and exports the teeth holder of the project's
	 * shell as teeth template into it, plus a text dump next to it
	 */
	protected void onExportTeethTemplateXML(Project proj1) {
		String path = null;

		String currentDirPath = null;

		File currentDir = null;
		if (currentDirPath != null) {
			currentDir = new File(currentDirPath, null);
		}

		RxFileFilter ftf = new RxFileFilter();
		ftf.addExtension("XML");
		ftf.setDescription("Romexis SmileDesign Teeth Templates");
		File[] files = UITools.openFileChooser(m_App.getMainFrame(), ftf, currentDir, null, null, false, false, false,
				false, true, true);
		if (files != null && files.length > 0) {
			path = files[0].getAbsolutePath();
		}

		if (path == null) {
			return;
		}

		if (!path.endsWith(".xml")) {
			path += ".xml";
		}

		// The text dump sits next to the XML file; for example "teeth.xml" gives
		// "teeth.xml_dump.txt".
		String path2 = path + "_dump.txt";

		SmileDesignXML xml = new SmileDesignXML();

		// Both exports read the same teeth holder from the project's shell.
		xml.exportTeethTemplateToFile(proj1.getShell().getTeethHolder(), path);
		xml.exportTeethTemplateToFile2(proj1.getShell().getTeethHolder(), path2);

	}

	// dumps the project's teeth shapes into a temp file in a fixed folder
	protected void onExportTeethTemplateXML2(Project proj1) {

		File path = null;

		// Only IOException is caught; it is printed, and in that case nothing is written.
		try {
			path = File.createTempFile("teeth_dump_", "txt", new File("/Users/sampleuser/Downloads/TEETH_SHAPES/"));
			SmileDesignXML xml = new SmileDesignXML();
			xml.exportTeethTemplateToFile2(proj1, path);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// ./------------------- xml (project) import/export ---------------------------

	public static void dumpCImageInfo(CImage cimage) {
		int imageID = cimage.getImageID();
		int imageType = cimage.getImageType();
		int imageSubType = cimage.getImageSubType();

		// The smile photo check comes first, so an image that also reports intra gets 1; anything
		// that is neither gets 3.
		int smileDesignType = 0;
		if (cimage.isSmileDesignSmilePhotoImage()) {
			smileDesignType = 1;
		} else if (cimage.isSmileDesignIntraPhotoImage()) {
			smileDesignType = 2;
		} else {
			// not a smile design image
			smileDesignType = 3;
		}

		// attribute 2: comments
		ImageAttrib ia = cimage.getAttrib(CImage.AT_IMAGE_COMMENTS);

		String comments = "";
		// A missing comments attribute prints as empty text.
		if (ia != null) {
			comments = ia.getStringValue();
		}

		int activeCAnns = cimage.getActiveCAnnotations().size();
		System.out.format("CIMAGE: id:%d type:%d subtype:%d SDtype:%d anns:%d comments: %s\n", imageID, imageType, imageSubType, smileDesignType,
				activeCAnns, comments);

	}

	public void refreshImageList() {
		System.out.println("SmileDesign refreshImageList  ");
		IImagingServices imgServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		// If the service provider has no imaging service, the refresh is skipped and only the log
		// lines appear.
		if (imgServices != null) {
			imgServices.refreshImageList(true);
		}
		System.out.println("SmileDesign refreshImageList done ");

	}

	public void loadImages() {

		System.out.println("SmileDesign loadImages  ");

		// Any exception from the loader is printed and swallowed, so callers cannot tell a failed
		// load from a successful one.
		try {
			// '-------------------- get patient images from DB ---------------------
			System.out.println("SmileDesign getSmileImages: Loading smile design images from database for Patient ID:" + m_ImgLoader.getPatientID());

			m_ImgLoader.loadImages(m_ImagingProxy, m_ImgLoaderListener, true);

			// ----------------------------------------------------------------------
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("SmileDesign loadImages done ");

	}

	public ArrayList<CDecodedImage> getSmileImages(ImgContext imageContext, boolean fullImage) {
		ArrayList<CDecodedImage> res = new ArrayList<CDecodedImage>();

		// Returns an empty list before setApp has supplied a proxy and patient.
		if ((m_ImagingProxy == null) || (m_Patient == null)) {
			return res;
		}

		// The service is looked up once, before the loop; it is used only when fullImage is true.
		IImagingServices imgServices = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);

		if (imageContext.imagesLoaded()) {
			System.out.println("SmileDesign getSmileImages: imageContext.imagesLoaded: yes");
		} else {
			System.out.println("SmileDesign getSmileImages: imageContext.imagesLoaded: no");
		}

		// image type 4: photo
		ArrayList<CDecodedImage> decodedImages1 = imageContext.getImages(4);

		// '--------------------- extract only smile design images from complete photo list ----------------
		System.out.println("SmileDesign getSmileImages: found images for Patient ID:" + imageContext.getPatientID() + " PHOTO imageCount: "
				+ decodedImages1.size());

		for (CDecodedImage dimg : decodedImages1) {
			CImage cimage = dimg.getCImage();
			// Entries without a CImage are skipped rather than failing the whole list.
			if (cimage == null) {
				System.out.println("SmileDesign getSmileImages: got null cimage");
				continue;
			}

			System.out.println("\ngetSmileImages: " + cimage.getImageID());

			// Only smile photos are kept; intra photos are left out here and are found per parent
			// through getSmileIntraImages.
			if (!cimage.isSmileDesignSmilePhotoImage()) {

				System.out.println("getSmileImages(): skipped, not smile design image CIMAGE.ID: " + cimage.getImageID());
				continue;
			}

			System.out.println("getSmileImages(): adding smile design image CIMAGE.ID: " + cimage.getImageID());

			res.add(dimg);

			if (fullImage) {
				System.out.println("getting fullSize for :" + dimg.getImageID());

				// The full-size data is fetched into the decoded image that is already in the
				// result, so the returned entries carry it.
				imgServices.getFullSizedImage(dimg);

			}
		}

		// ----------------------------------------------------------------------

		System.out.println("SmileDesign getSmileImages: getSmileImages(): got smiledesign images : " + res.size() + " of total photo images: "
				+ decodedImages1.size() + " DONE");
		return res;
	}

	// only dump smile design annotations, which we also write (others are not affected)
	public static void dumpSmileDesignAnnotations(CImage img, boolean onlyActive, boolean dumpChildrens) {
		System.out.println("dumpSmileDesignAnnotations CIMAGE.ID: " + img.getImageID() + " activeonly: " + onlyActive);
		if (img.getCAnnotations() != null) {

			List<CAnnotation> annList = img.getCAnnotations();

			// With onlyActive set, the full list is replaced by the active ones; the null check
			// before this covers only the full list.
			if (onlyActive) {
				annList = img.getActiveCAnnotations();
			}

			for (CAnnotation ann : annList) {
				int type = ann.getType();
				// smile design annotation types 54..58
				if (type == 56 || type == 55
						|| type == 54 || type == 57
						|| type == 58) {

					dumpAnnotation(ann, dumpChildrens);
				}

			}
		}

		System.out.println("dumpSmileDesignAnnotations CIMAGE.ID: " + img.getImageID() + " done ");

	}

	/**
	 * dump annotation info to stdout
	 * 
	 * @param ann
	 */
	public static void dumpAnnotation(CAnnotation ann) {
		// Delegates with children included.
		dumpAnnotation(ann, true);
	}

	/**
	 * dump annotation info to stdout
	 * 
	 * @param ann
	 */
	public static void dumpAnnotation(CAnnotation ann, boolean dumpChildrens) {

		System.out.println("\t\tdumpAnnotation CAnn.ID: " + ann.getAnnotationID() + " Type: " + ann.getType() + " status: " + ann.getStatus());
		if (ann.getVertices() != null) {
			for (AnnotationVertex ver : ann.getVertices()) {
				dumpVertex(ver);
			}

		}

		// dumpChildrens applies only at this level: each child goes through the one-argument
		// overload, which always prints that child's own children.
		if (dumpChildrens && ann.getChildren() != null) {
			{
				System.out.println("CHILDRENS BEGIN:");
				for (CAnnotation child : ann.getChildren()) {
					dumpAnnotation(child);
				}

				System.out.println("CHILDRENS END:");

			}
		}

	}

	/**
	 * dump vertex to stdout
	 * 
	 * @param ver - AnnotationVertex
	 */
	public static void dumpVertex(AnnotationVertex ver) {
		System.out.format("\t\t\tdumpVertex ID: %d: ANN_ID: %d: TYPE: %d: (%d,%d,%d)\n", ver.getVertexID(), ver.getAnnotationID(), ver.getVertexType(),
				ver.getX(), ver.getY(), ver.getZ());
	}

	/**
	 * save all loaded shells in project
	 * 
	 * @param proj - project
	 */
	public void saveToAnnotation(Project proj, boolean fullSave) {

		// Works in two passes: first it updates annotations in memory for every loaded shell and
		// collects each touched CImage, then it sanity-checks each collected image and writes it
		// through the proxy. Failures are caught per intra image, per face image and per update,
		// so one bad image does not stop the rest.
		if (proj == null) {
			return;
		}

		if (proj.getItems() == null) {
			return;
		}

		System.out.println("--------------- saveToAnnotation Project: BEGIN ----------------");

		// some annotations belong to intra images
		ArrayList<CImage> imgCollectors = new ArrayList<CImage>();

		for (IShell s : proj.getItems()) {

			Shell shell = (Shell) s;

			// Shells that were never loaded are skipped, so their stored annotations stay as they
			// are.
			if (!shell.isLoaded()) {

				if (DEBUG) {
					System.out.println("saveToAnnotation: skipping not loaded shell" + shell.getIndex());
				}

				continue;

			}

			// The counter exists only for logging and is raised at the end of the try; a face
			// image with a null CImage skips that increment, so the next image is logged with the
			// same number.
			int imageNum = 1;
			ArrayList<LayerImage> faceImages = shell.getFaceImages();
			for (LayerImage layerImage : faceImages) {
				try {

					System.out.println("\n Saving  faceImage " + imageNum + " of " + faceImages.size() + " saveToAnnotation: ");

					CImage cimage = layerImage.getDecodedImage().getCImage();

					if (cimage == null) {
						System.out.println("\n Saving shell [" + shell.getIndex() + "] image is NULL" + imageNum + " of " + faceImages.size());
						continue;
					}

					SmileDesignAnnotation.updateFaceAnnotations(layerImage);

					TeethHolder th = shell.getTeethHolder();

					// annotation type 55: teeth holder
					if (th != null) {
						SmileDesignAnnotation.updateTeethHolderAnnotations(th, layerImage);
					} else {
						// With no teeth holder on the shell, the active holder annotations on the
						// image are marked deleted; otherwise loadControls would rebuild a holder
						// from them on the next load.
						deleteAnno(cimage, 55);
					}

					// annotation type 56: smile area
					SmileArea sa = shell.getSmileArea();
					if (sa != null) {
						SmileDesignAnnotation.updateSmileAreaAnnotations(sa, cimage);
					} else {
						// The smile area is handled the same way as the teeth holder.
						deleteAnno(cimage, 56);
					}

					// The image is collected only after its updates succeed; an exception earlier
					// in this try leaves it out of the write pass.
					imgCollectors.add(cimage);

					// now go for intras (if any)

					int intraNum = 0;

					// Intra images are looked up by the face image's id. cimage is reused below
					// for each intra, so from here on it no longer refers to the face image.
					ArrayList<LayerImage> intraImages = shell.getIntraImages(cimage.getImageID());

					for (LayerImage img : intraImages) {

						try {
							intraNum++;
							System.out.println("\n Saving  intraImage " + intraNum + " of " + intraImages.size() + " saveToAnnotation: ");

							// Null entries are skipped but still counted in intraNum.
							if (img != null) {

								SmileDesignAnnotation.updateIntraAnnotations(img);

								cimage = img.getDecodedImage().getCImage();

								imgCollectors.add(cimage);

								System.out.println(" IntraImage pos:" + img.getDebugIntraDumpInfo());
							}

						} catch (Exception e) {
							System.out.println("SmileDesign::saveToAnnotation Saving  intraImage: failed: \n" + e);
							RxLogWriter.writeStackTrace(e);
						}

					}

					imageNum++;

				} catch (Exception e) {
					System.out.println("SmileDesign::saveToAnnotation Saving  faceImage: failed: \n" + e);
					RxLogWriter.writeStackTrace(e);
				}

			}

		}

		System.out.println("--------------- saveToAnnotation Project: updating images ----------------\n");

		// update all images
		for (CImage cimage : imgCollectors) {
			try {

				// sort active annotations by update time before the sanity check
				LinkedList<CAnnotation> annl = new LinkedList<CAnnotation>();
				annl.addAll(cimage.getActiveCAnnotations());
				SmileDesignAnnotation.sortByUpdated(annl);
				SmileDesignAnnotation.sanityCheck(annl, cimage, true);

				// The returned image is used only for the log line; the collected cimage is not
				// replaced by it.
				CImage newImage = m_ImagingProxy.updateImage(cimage);

				System.out.println("SmileDesign: updateImage: updated ok CImage.imageId: " + newImage.getImageID() + " PatientID: "
						+ m_Patient.getPersonID());

			} catch (Exception e) {
				System.out.println("SmileDesign::updateImage : failed: \n" + e);
				RxLogWriter.writeStackTrace(e);

			}

		}

		System.out.println("--------------- saveToAnnotation Project: END ----------------\n");

	}

	/**
	 * Matching annotations are marked deleted, not removed from the list, so the deletion reaches
	 * the database on the next updateImage.
	 */
	private void deleteAnno(CImage cimage, int type) {
		if (cimage.getCAnnotations() != null) {
			for (CAnnotation ca : cimage.getActiveCAnnotations()) {
				int annType = ca.getType();
				if (annType == type) {
					ca.setDeleted();
				}
			}
		}

	}

	public boolean isInit() {
		// All four fields are set by setApp, so this is false exactly until setApp has run with an
		// application that supplied them.
		boolean ready = m_Patient != null && m_CUser != null && m_ImagingProxy != null && m_ImgLoader != null;

		if (!ready) {
			System.out.println("SD DB not initialized");
		}

		return ready;
	}

	/**
	 * Returns the input unchanged when not initialized, and null when the insert fails after the
	 * error dialog, so callers must handle both outcomes.
	 */
	public CImage saveImage(CImage img) {

		System.out.println("saveImage()");

		if (!isInit()) {
			return img;
		}

		// The image's metadata is overwritten before the insert: current patient and user, photo
		// type, subtype 0, png format, and zero update date and time.
		ImageInfo imgInfo = img.getImageInfo();
		imgInfo.setPatientID(m_Patient.getPersonID());
		imgInfo.setOperatorID(m_CUser.getPersonID());

		imgInfo.setUpdatedBy(m_CUser.getPersonID());
		imgInfo.setUpdatedDate(0);
		imgInfo.setUpdatedTime(0);
		// image type 4: photo
		imgInfo.setImageType(CImage.TYPE_PHOTO);
		imgInfo.setImageSubType(0);

		imgInfo.setImageFormat("png");

		CImage cimage = null;

		try {
			int deviceID = m_App.getClientWorkstation().getDeviceID();

			byte[] imgData = img.getArrImage();

			cimage = m_ImagingProxy.insertImage(m_Patient, null, img, imgData, deviceID, false);

			int cimageID = cimage.getImageID();

			// The size uses integer division, so 3,500,000 bytes logs as 3 MB and anything under
			// 1,048,576 bytes logs as 0. oldId is read before updateContents replaces it.
			System.out.println("SmileDesign: insertImage: ok: patiendId:" + m_Patient.getPersonID() + " imageId " + cimageID + " oldId: "
					+ img.getImageID() + " packed data size " + (imgData.length / (1024 * 1024)) + " MB");

			// take over the contents of the inserted image
			img.updateContents(cimage);

		} catch (Exception e) {
			System.out.println("SmileDesign: insertImage: failed:\n" + e);
			RxLogWriter.writeLogMsg("SmileDesign: insertImage: failed: ", e);
			RxLogWriter.writeStackTrace(e);

			JOptionPane.showMessageDialog(m_App.getMainFrame(), "Failed to save image to database\n", "SmileDesign image import",
					JOptionPane.ERROR_MESSAGE);

		}
		return cimage;
	}

	/**
	 * loads smile design controls from CImage
	 * 
	 * @param image
	 * @return
	 */
	public ArrayList<IControl> loadControls(CImage image) {

		System.out.println("SmileDesign::loadControls() imageId: " + image.getImageID());

		ArrayList<IControl> res = new ArrayList<IControl>();

		SmileArea sa = null;

		TeethHolder th = null;

		LinkedList<CAnnotation> annl = new LinkedList<CAnnotation>();

		// A copy of the active annotations is sorted and sanity-checked in the same order as in
		// saveToAnnotation before any control is built.
		annl.addAll(image.getActiveCAnnotations());

		SmileDesignAnnotation.sortByUpdated(annl);
		SmileDesignAnnotation.sanityCheck(annl, image, true);

		for (CAnnotation ann : annl) {

			int annType = ann.getType();

			// Each type 56 annotation yields a SmileArea and each type 55 one yields a
			// TeethHolder; every other type is ignored, so the result can be empty.
			switch (annType) {
			case 56: // smile area
				sa = SmileDesignAnnotation.createSmileAreaFromAnnotation(ann);
				res.add(sa);
				break;
			case 55: // teeth holder
				th = SmileDesignAnnotation.createTeethHolderFromAnnotation(ann);

				if (DEBUG) {
					System.out.println("\n-------------> createTeethHolderFromAnnotation: imageId: " + image.getImageID() + ann.toStringShort());
					dumpAnnotation(ann);
				}

				res.add(th);

				break;
			default:

			}

		}

		return res;

	}

	/**
	 * get list of intra images for provided image, intra images are the photos whose
	 * parent image attribute holds the id of the provided image
	 */
	public ArrayList<CDecodedImage> getSmileIntraImages(ImgContext imageContext, CDecodedImage dimg) {
		System.out.println("SmileDesign getSmileIntraImages()");
		// image type 4: photo
		ArrayList<CDecodedImage> decodedImages1 = imageContext.getImages(4);
		// The parent id is read once; the caller's image must have a CImage, or this throws.
		int photoID = dimg.getCImage().getImageID();

		ArrayList<CDecodedImage> res = new ArrayList<CDecodedImage>();

		for (CDecodedImage img : decodedImages1) {
			// attribute 1114: parent image of an intra image
			ImageAttrib ia = img.getCImage().getAttrib(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID);

			// A photo without the parent attribute gets -1 and so is never matched, unless the
			// parent id itself were -1.
			int prID = -1;
			if (ia != null) {
				prID = ia.getIntValue();
			}

			if (prID == photoID) {
				// Matches are only collected; unlike getSmileImages, no full-size data is fetched
				// here despite the log text.
				res.add(img);
				System.out.println("got intra iral image getting intra parent: " + photoID + " fullSize for :" + img.getImageID());

			}
		}

		System.out.println("getSmileIntraImages(): got CImage.TYPE_PHOTO images: " + decodedImages1.size() + " DONE");
		return res;

	}

}
