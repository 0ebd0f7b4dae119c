/*
 * Imports one 2D image file from disk as a CImage and, when a ".txt" file with the same base name
 * sits next to it, also builds a CPatient and has ExportTools.updateInfoFromFile fill it and the
 * image from that file. import2dImageAndPatient drives the import and leaves its results in
 * m_cimage and m_cpatient, which getCImage and getCPatient read afterwards. The image format comes
 * from the file name suffix. EMF files are converted by EmfImgImporter and marked as cephalometric
 * PNG images, while the bytes of other files are stored as read.
 */
package renvitec.tools;

import java.io.File;
import java.util.LinkedList;

import belsatec.tools.ExportTools;

import ralradex.tools.FileTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Klasse verwaltet einen Bildimport.
 *
 */
public class ImgImporter {

	/**
	 * Return codes of import2dImageAndPatient: -1 when no image was read, 1 for an image without
	 * an info file, 2 for an image plus patient data.
	 */
	public static int RESULT_IMPORT_FAILED = -1;
	public static int RESULT_IMAGE_IMPORTED = 1;
	public static int RESULT_IMAGE_AND_PATIENT_IMPORTED = 2;
	
	IResourceProxy m_ResourceProxy;
	IImagingProxy m_imgProxy;
	
	/** Das importierte Bild; null, falls kein Bild geimportiert wurde */
	CImage m_cimage=null;
	/**
	 * Der zum Bild gehoerende Patient; mit Adresse und Kontaktdaten;
	 * null, falls es keine Infos zum Patienten gibt 
	 */
	CPatient m_cpatient=null;
	
	/**
	 * Both result fields are cleared first, so after a failed call the getters return null rather
	 * than the previous import.
	 */
	public int import2dImageAndPatient(String fileNameImageFile) throws Exception {
		CPatient cpatient=null;
		m_cimage = null;
		m_cpatient = null;
		int result = RESULT_IMPORT_FAILED;
		
		File imageFile = new File(fileNameImageFile);
		if (imageFile.exists()) {
			m_cimage = read2dImageFile(imageFile);
			if (m_cimage == null) {
				return RESULT_IMPORT_FAILED;
			}
			File infoFile = null;
			String fileNameInfoFile = null;
			// The info file name swaps the last extension for ".txt", e.g. "scans/p17.bmp" gives
			// "scans/p17.txt". A name without any dot gets no info file.
			int i = fileNameImageFile.lastIndexOf(".");
			if (i > -1) {
				fileNameInfoFile = fileNameImageFile.substring(0,i) + ".txt";				
				infoFile = new File(fileNameInfoFile);
			}		
			if ((infoFile!=null) && (infoFile.exists())) {
				cpatient = createPatient();
				ExportTools.updateInfoFromFile(fileNameInfoFile, m_cimage, cpatient);
				m_cpatient = cpatient;
			}						
		}						
		// A missing image file leaves both fields null and the result stays RESULT_IMPORT_FAILED.
		if ((m_cimage != null) && (m_cpatient != null)) {
			result = RESULT_IMAGE_AND_PATIENT_IMPORTED;
		}
		else if (m_cimage != null) {
				result = RESULT_IMAGE_IMPORTED;
		}		
		return result;
	}

	/**
	 * Uses the same ".txt" naming as import2dImageAndPatient, but returns null both when the name
	 * has no dot and when the derived file does not exist.
	 */
	public static File locateInfoFile(String fileNameImageFile) {
		File infoFile = null;
		String fileNameInfoFile = null;
		int i = fileNameImageFile.lastIndexOf(".");
		if (i > -1) {
			fileNameInfoFile = fileNameImageFile.substring(0,i) + ".txt";				
			infoFile = new File(fileNameInfoFile);
		}		
		if ((infoFile != null) && (!infoFile.exists())) {
			infoFile = null;
		}
		return infoFile;
	}
	
	/**
	 * Builds one CImage from the file bytes and an ImageInfo whose format is taken from the
	 * suffix. Unknown suffixes leave the format unset.
	 */
	public CImage read2dImageFile(File a_imageFile) throws Exception {
		CImage cimgImported=null;
		CImage cimgThumbnail=null;
		ImageInfo imgInfo = new ImageInfo();
		String format = parseCImageFormat(a_imageFile);
		if (format != null) {
			imgInfo.setImageFormat(format);
		}
		byte[] imgBytes =null;
		// The == test compares references. It matches here because parseCImageFormat returns the
		// "emf" literal itself.
		if ((format != null) && (format == "emf")) {
			imgBytes = new EmfImgImporter().loadImageFile(a_imageFile);
			imgInfo.setImageType(CImage.TYPE_CEPH);
			imgInfo.setImageFormat("png");				
		} else {
			imgBytes = FileTools.readAsBytes(a_imageFile);			
		}
		cimgImported = new CImage(imgInfo, imgBytes);
		return cimgImported;
	}
	
	/**
	 * Returns a list of two CImages, the main image first and the thumbnail second, both built on
	 * the same ImageInfo. If the EMF loader yields null or an empty list, both byte arrays stay
	 * null.
	 */
	public LinkedList<CImage> read2dEMFImageAndThumbnail(File a_imageFile, boolean a_convert) throws Exception {
		CImage cimgImported=null;
		CImage cimgThumnbnail=null;
		byte[] imgBytes =null;
		byte[] thumbnailBytes=null;
		ImageInfo imgInfo = new ImageInfo();
		String format = parseCImageFormat(a_imageFile);
		if (format != null) {
			imgInfo.setImageFormat(format);
		}
		if ((format != null) && (format == "emf")) {
			LinkedList<byte[]> imgBytesLinkedList = new EmfImgImporter().loadImageFile(a_imageFile, a_convert);
			if ((imgBytesLinkedList != null) && (!imgBytesLinkedList.isEmpty())) {
				imgBytes = imgBytesLinkedList.get(0);
				// When the loader returns a single array, the thumbnail reuses the main image
				// bytes.
				if (imgBytesLinkedList.size() > 1) thumbnailBytes = imgBytesLinkedList.get(1);
				else thumbnailBytes = imgBytesLinkedList.get(0);
			}				
			imgInfo.setImageType(CImage.TYPE_CEPH);
			imgInfo.setImageFormat("png");				
		} else {
			// For non-EMF files the whole file is read twice, so the image and the thumbnail hold
			// the same content.
			imgBytes = FileTools.readAsBytes(a_imageFile);
			thumbnailBytes = FileTools.readAsBytes(a_imageFile);
		}
		cimgImported = new CImage(imgInfo, imgBytes);
		cimgThumnbnail = new CImage(imgInfo, thumbnailBytes);
		LinkedList<CImage> cImageList = new LinkedList<CImage>();
		cImageList.add(cimgImported);
		if (cimgThumnbnail != null) cImageList.add(cimgThumnbnail);
		return cImageList;
	}
	
	public CImage getCImage() {
		return m_cimage;
	}
	
	public CPatient getCPatient() {
		return m_cpatient;
	}
	
	/**
	 * Bestimmmung des Bild-Formates anhand der Suffixe in {tif, jpg, png, bmp, emf}
	 *
	 * @param a_imageFile File, aus dem das Bild geladen werden soll.
	 *
	 * @return Image-Format als String, z.B. {"tif", "jpg", "png", "bmp", "emf" }
	 */
	private String parseCImageFormat(File a_imageFile) {
    	// Only the end of the lower-cased name is checked, so "Scan.JPG" gives "jpg", while
    	// "x.jpeg" or "x.tiff" give null.
    	String format = a_imageFile.getName().toLowerCase();
    	if (format.endsWith("tif")) return "tif";
    	if (format.endsWith("jpg")) return "jpg";
    	if (format.endsWith("png")) return "png";
    	if (format.endsWith("bmp")) return "bmp";
    	if (format.endsWith("emf")) return "emf";    	
		return null;
	}
	
	/**
	 * Creates a patient with empty first and last names and empty attribute and address lists,
	 * which import2dImageAndPatient hands to updateInfoFromFile.
	 */
	private CPatient createPatient() {
		CPatient cpatient = null;
		Person person= new Person();
		person.setFirstName("") ;
		person.setLastName(""); 		
		CPerson cperson = new CPerson(person, new LinkedList<PersonAttrib>(), new LinkedList<Address>());
		cpatient = new CPatient(cperson);
		return cpatient;
	}

	public static void main(String[] args) {
	}
	
}
