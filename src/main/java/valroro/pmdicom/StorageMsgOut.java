/*
 * Fills a DICOM AttributeList with the header attributes and pixel data for one exported image,
 * one CT slice or a whole CT volume, built from the application's patient, study and image
 * objects. makeStorageMsg is the entry point: its two shorter overloads supply defaults and call
 * the full version, which writes the character set, picks the SOP class, and then calls the set*
 * helpers group by group before pixel data is added last. Several helpers read the Specific
 * Character Set back from the list, so it has to be written before any name or text attribute.
 * Some helpers also write back into the image objects: a missing image date, generated study and
 * series UIDs and default window values are stored on them, so later exports of the same image,
 * such as the next slice of a volume, reuse them. The caller adds file meta information and writes
 * the list, as main does for a raw volume read from disk.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.DateAttribute;
import com.lansazo.dicom.DateTimeAttribute;
import com.lansazo.dicom.DecimalStringAttribute;
import com.lansazo.dicom.FileMetaInformation;
import com.lansazo.dicom.FloatDoubleAttribute;
import com.lansazo.dicom.IntegerStringAttribute;
import com.lansazo.dicom.LongStringAttribute;
import com.lansazo.dicom.LongTextAttribute;
import com.lansazo.dicom.OtherByteAttribute;
import com.lansazo.dicom.OtherWordAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.ShortStringAttribute;
import com.lansazo.dicom.SignedShortAttribute;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TimeAttribute;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import javax.imageio.ImageIO;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.types.DcmConstants;

import sellemex.tools.DicomTools;
import sellemex.tools.Histogram;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.Annotation;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.Template;

import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

@SuppressWarnings("all")
public class StorageMsgOut {

	/**
	 * Used only by getScaledFontSize, e.g. 12 points × 0.3527 gives 4.23 mm, which at a
	 * calibration scale of 0.1 mm per pixel becomes 42 pixels.
	 */
	static double         m_PointInMM = 0.3527;  // Point size in millimeters (average POINT = 1/72 inch)

	/**
	 * Every member of the class is static, so no instance is ever needed.
	 */
	private StorageMsgOut(){}

	/**
	 * Shortest form: no anonymization, patient number 1 and no VOI LUT. numUncompressed is passed
	 * on and ends up as idxz in the full version, which is how main hands each slice its position
	 * index.
	 */
	public static void makeStorageMsg (CPatient patient, CDecodedImage mainImage, boolean forceImageExport, int frameNum, int numUncompressed,
																			CStudy study, AttributeList dicomList, boolean addAnnotations, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {

		makeStorageMsg(patient, mainImage, forceImageExport, frameNum, numUncompressed, study, dicomList, addAnnotations, false, 1, false, forcedSOPClasses, forcedModalities);
	}

	/**
	 * Passes 0 for idxy and idxx and false for applyRotation, so through this path the exported
	 * original image is never rotated or mirrored; numUncompressed becomes idxz.
	 */
	public static void makeStorageMsg (CPatient patient, CDecodedImage mainImage, boolean forceImageExport, int frameNum, int numUncompressed,
																			CStudy study, AttributeList dicomList, boolean addAnnotations, boolean makeAnonymous, int patientNum,
																			boolean addVoiLut, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {

		makeStorageMsg(patient, mainImage, forceImageExport, frameNum, 0, 0, numUncompressed, study, dicomList, false, addAnnotations, makeAnonymous, patientNum, addVoiLut, forcedSOPClasses, forcedModalities);

	}

	/**
	 * Builds the complete attribute set for one object. For raw CT data, frameNum selects the
	 * output: zero or more writes that single slice, a negative value writes the whole volume as
	 * one enhanced CT object. forceImageExport makes the current rendered view, not the original
	 * image, the source of rows, columns and pixels. Exceptions from helpers propagate, and the
	 * list may then be left partly filled.
	 */
	public static void makeStorageMsg (CPatient patient, CDecodedImage mainImage, boolean forceImageExport, int frameNum, int idxy, int idxx, int idxz,
																		CStudy study, AttributeList dicomList, boolean applyRotation, boolean addAnnotations, boolean makeAnonymous, int patientNum,
																		boolean addVoiLut, String[] forcedSOPClasses, String[] forcedModalities) throws Exception {

		// Read once, so the instance creation date and time below come from the same instant.
		RxDateTime currTime = RxTimeTools.getRxDateTime();

		// Tag: 0008,0005 Specific Character Set group
		Attribute charSetAtr = new CodeStringAttribute(TagFromName.SpecificCharacterSet);
		// Setting 176 (default 1) is mapped to a DICOM defined term by getCharSetByRxCode, e.g. 1
		// gives ISO_IR 100. This attribute must be in the list before the person-name and text
		// attributes, since their SpecificCharacterSet objects are built by reading it back from
		// the list.
		String charSet = getCharSetByRxCode(RxSettings.getGN(176, 1));
		charSetAtr.addValue(charSet);
		dicomList.put(charSetAtr);

		// Tag: 0008,0008 Image Type group
		Attribute imageTypeAtr = new CodeStringAttribute(TagFromName.ImageType);
		// The attribute gets two values here; for single CT slices a third value is appended
		// further down by calling addValue on this same object after it was put.
		imageTypeAtr.addValue("ORIGINAL");
		imageTypeAtr.addValue("PRIMARY");
		dicomList.put(imageTypeAtr);

		// Tag: 0008,0012 Instance Creation Date group
		String  instanceDate  = Integer.toString(currTime.m_Date);
		Attribute instanceDateAtr = new DateAttribute(TagFromName.InstanceCreationDate);
		instanceDateAtr.addValue(instanceDate);
		dicomList.put(instanceDateAtr);

		// Tag: 0008,0013 Instance Creation Time group
		String      instanceTime  = Integer.toString(RxTimeTools.getTimeWithoutMilliseconds(currTime.m_Time));
		// An integer with fewer than six digits gets leading zeros, e.g. 93015 becomes 093015, so
		// the TM value has six characters.
		if (instanceTime.length() < 6) {
			instanceTime  = StrTools.addLeadingZeros(instanceTime, 6);
		}
		Attribute instanceTimeAtr = new TimeAttribute(TagFromName.InstanceCreationTime);
		instanceTimeAtr.addValue(instanceTime);
		dicomList.put(instanceTimeAtr);

		CImage mainImg = mainImage.getCImage();
		// The chosen SOP class drives much of what follows: CT handling, the conversion type, the
		// presentation intent, the tooth tags and the histogram.
		String sopClassUID = setSopClassUID(mainImg, frameNum, forcedSOPClasses, dicomList);

		boolean isRawCT         = false;
		boolean isEnhancedCT    = false;
		boolean isSecondaryCapture = sopClassUID.equals(SOPClass.SecondaryCaptureImageStorage) ? true : false;

		// special handling for ct-images, only if the raw volume exists
		if (mainImg.isRawImage()) {
			// CT handling needs both a raw volume on the image and one of these three classes; an
			// image with a CT class but no raw volume goes through the ordinary 2D path.
			if (sopClassUID.equals(SOPClass.EnhancedCTImageStorage) ||
				sopClassUID.equals(SOPClass.CTImageStorage) ||
				sopClassUID.equals(SOPClass.RawDataStorage)) {
				isRawCT = true;
			}
		}
		if (isRawCT) {
			// Enhanced CT is the multi-frame case that setSopClassUID selects for a negative frame
			// number; single-slice CT and raw data storage stay non-enhanced.
			isEnhancedCT = (sopClassUID.equals(SOPClass.EnhancedCTImageStorage));
		}
		if (isRawCT && !isEnhancedCT) { // add 3rd value for single slices
			imageTypeAtr.addValue("AXIAL");
		}

		// Takes the first positive value in the order frameNum, idxy, idxx, idxz, e.g. frameNum 0,
		// idxy 0, idxx 7 gives 7. If none is positive, oIdx keeps frameNum and the UID gets no
		// suffix. setGroup20Tags repeats this choice for the instance number.
		int oIdx = frameNum;
		if (oIdx < 1 && idxy > 0) {
			oIdx = idxy;
		}
		if (oIdx < 1 && idxx > 0) {
			oIdx = idxx;
		}
		if (oIdx < 1 && idxz > 0) {
			oIdx = idxz;
		}
		setSopInstanceUID(mainImg, oIdx, dicomList); // appends the index to the UID if positive

		// setDates may store the current date and time into the image info when its date is 0, and
		// setTimes then reads that stored time, so their order matters.
		setDates(mainImg, isEnhancedCT, study, dicomList);
		setTimes(mainImg, isEnhancedCT, study, dicomList);
		setVGRTags(mainImg, study, dicomList);
		setSmartPanTags(mainImg, dicomList);

		// Built from the value written at the top of this method and shared by the person-name
		// attributes created here.
		SpecificCharacterSet specSet = new SpecificCharacterSet(Attribute.getStringValues(dicomList, TagFromName.SpecificCharacterSet));

		String patientReferringNms= mainImg.getStringAttrib(CImage.AT_REFERRING_PHYSICIAN);
		String patientPerformingNms = mainImg.getStringAttrib(CImage.AT_PERFORMING_PHYSICIAN);
		String patientRequesting = mainImg.getStringAttrib(CImage.AT_REQUESTING_PHYSICIAN);


		// Tag: 0008,0090 Referring physician group
		Attribute referringAtr = new PersonNameAttribute(TagFromName.ReferringPhysicianName, specSet);

		// A null name still leaves an empty Referring Physician attribute in the list, as for
		// Requesting Physician; only Performing Physician is left out entirely when null.
		if (patientReferringNms != null) {
			referringAtr.addValue(patientReferringNms); // may be empty
		}
		dicomList.put(referringAtr);

		// Tag: 0032,1032 Requesting Physician group
		Attribute requestingAtr = new PersonNameAttribute(TagFromName.RequestingPhysician, specSet);
		if (patientRequesting != null) {
			requestingAtr.addValue(patientRequesting); // may be empty
		}
		dicomList.put(requestingAtr);

		setAccessionNumber(mainImg, study, dicomList);

		if (patientPerformingNms != null) {
			Attribute performingAtr = new PersonNameAttribute(TagFromName.PerformingPhysicianName, specSet);
			performingAtr.addValue(patientPerformingNms); // may be empty
			dicomList.put(performingAtr);
		}
		// Modality follows the image type and forcedModalities; the presentation intent follows
		// the SOP class chosen above.
		setModality(mainImg, forcedModalities, dicomList);
		setPresentationIntent(sopClassUID, dicomList);

		if (isSecondaryCapture) {
			Attribute convTypeAtr = new CodeStringAttribute(TagFromName.ConversionType);
			convTypeAtr.addValue("DV"); // = digitized video
			dicomList.put(convTypeAtr);
		}
		// Institution, department and station names share one rule: a configured default wins;
		// with makeAnonymous it becomes an empty string, which both skips the image fallback and
		// still writes an empty attribute; only a null default falls back to the image's own
		// attribute, and when that is null too nothing is written.
		String instName = CLocalSettings.getDefaultInstitutionName();
		if (makeAnonymous) {
			instName = "";
		}
		if (instName == null) {
			instName = mainImg.getStringAttrib(CImage.AT_DICOM_INSTITUTION_NAME);
		}
		System.out.println("StorageMsgOut:InstitutionName:"+instName);
		if (instName != null) {
			Attribute instNameAtr  = new LongStringAttribute(TagFromName.InstitutionName, specSet);
			instNameAtr.addValue(instName);
			dicomList.put(instNameAtr);
		}
		String dpmtName = CLocalSettings.getDefaultDepartmentName();
		if (makeAnonymous) {
			dpmtName = "";
		}
		if (dpmtName == null) {
			dpmtName = mainImg.getStringAttrib(CImage.AT_DICOM_DEPARTMENT_NAME);
		}
		if (dpmtName != null) {
			Attribute stationNameAtr  = new LongStringAttribute(TagFromName.InstitutionalDepartmentName, specSet);
			stationNameAtr.addValue(dpmtName);
			dicomList.put(stationNameAtr);
		}
		String stationName = CLocalSettings.getDefaultStationName();
		if (makeAnonymous) {
			stationName = "";
		}
		if (stationName == null) {
			stationName = mainImg.getStringAttrib(CImage.AT_DICOM_STATION_NAME);
		}
		if (stationName != null) {
			Attribute stationNameAtr  = new ShortStringAttribute(TagFromName.StationName, specSet);
			stationNameAtr.addValue(stationName);
			dicomList.put(stationNameAtr);
		}

		setStudyDescription(mainImg, study, dicomList);

		// Tag: 0008,0070 Manufacturer group
		Attribute manufactuirerAtr = new LongStringAttribute(TagFromName.Manufacturer);
		// When isPmImage() is true a fixed manufacturer string is written; other images keep the
		// manufacturer read from the image and use the same fixed string only when it is missing.
		if (mainImg.isPmImage()) {
			manufactuirerAtr.addValue("Taltalor");
		} else {
			String manufacturer = mainImg.getStringAttrib(CImage.AT_MANUFACTURER, null);
			if (manufacturer == null) {
				System.out.println("StorageMsgOut:makeStorageMsg:manufacturer info missing, setting default manufacturer");
				manufacturer = "Taltalor";
			}
			manufactuirerAtr.addValue(manufacturer);
		}
		dicomList.put(manufactuirerAtr);

		setModelName(mainImg, dicomList);

		// Tooth and jaw codes are written only for the intra-oral classes; setSopClassUID picks
		// one of those by default only when a tooth mask is set, but a forced class can pick one
		// without a mask.
		if (sopClassUID.equals(SOPClass.DigitalIntraoralXRayImageStorageForPresentation) ||
				sopClassUID.equals(SOPClass.DigitalIntraoralXRayImageStorageForProcessing)) {
			setIntraToothNumbers(mainImg, dicomList);
		}

		setAnatomicRegionSequenceForPanAndCeph(mainImg, dicomList);
		if (isEnhancedCT) {
			setEnhancedCTGroup08Tags(dicomList);
		}

		// Patient tags read the character set from the list, so they must follow its insertion
		// above.
		setPatientTags(patient, dicomList, makeAnonymous, patientNum);

		setBodyPartExamined(mainImg, dicomList);
		// set ct-special tags
		if (isRawCT) {
			setPatientPositionCT(dicomList);
		}
		setImageParams(mainImg, isRawCT, isEnhancedCT, dicomList);

		// When it has to generate study or series UIDs, setGroup20Tags stores them on the image,
		// so later calls for other slices of the same image reuse the same UIDs.
		setGroup20Tags(mainImg, isRawCT, frameNum, idxy, idxx, idxz, isEnhancedCT, study, dicomList, makeAnonymous);
		// Runs before pixel data: it may store default window values on mainImage, and its rows
		// and columns follow the same choice between rendered and original image, rotation
		// included, that setPixelData makes.
		setGroup28Tags(mainImage, forceImageExport, isRawCT, isEnhancedCT, applyRotation, addAnnotations, addVoiLut, dicomList);
		setGroup40Tags(mainImage, dicomList);
		// The histogram goes only into the two general digital X-ray classes, not the intra-oral
		// ones.
		if (sopClassUID.equals(SOPClass.DigitalXRayImageStorageForPresentation) || sopClassUID.equals(SOPClass.DigitalXRayImageStorageForProcessing)) {
			setHistogramTags(mainImage, dicomList);
		}
		// Raw CT pixels come from the raw volume; all other images take pixels from the AWT image,
		// optionally rotated, mirrored or painted with annotations.
		if (isRawCT) {
			setPixelDataCT(mainImage, frameNum, dicomList);
		} else {
			setPixelData(mainImage, applyRotation, forceImageExport, dicomList, addAnnotations);
		}

	}

	/**
	 * Select proper SOP-class for image.
	 *
	 * Use either forcedSOPClasses param, or determine it based on imagetype etc
	 *
	 * @param mainImg
	 * @param frameNum
	 * @param forcedSOPClasses
	 * @param dicomList
	 * @return
	 * @throws Exception
	 */
	public static String setSopClassUID(CImage mainImg, int frameNum, String[] forcedSOPClasses, AttributeList dicomList)
			throws Exception {
		// forcedSOPClasses is indexed by image type: 0 panoramic, 1 cephalometric, 2 intra-oral, 3
		// photo, 4 3D volume or slice, 5 2D snapshot of a 3D image. An entry counts only when the
		// array is long enough, the entry is non-null and DcmConstants.SOP_CLASS_MAP maps it;
		// otherwise the type's default is used.
		boolean forced = false;
		if (forcedSOPClasses != null) {
			forced = true;
		}
		System.out.println("StorageMsgOut:setSopClassUID:forced:"+forcedSOPClasses);
		Attribute imageSopClass = null;

		String sopClassUID      = null;
		// Tag: 0008,0016 SOP Class UID group
		ImageInfo iInfo = mainImg.getImageInfo();
		int imgType = iInfo.getImageType();
		if (imgType == CImage.TYPE_INTRA) { // intra-oral
			// Without a usable forced class, intra-oral images get the intra-oral class only when
			// a tooth mask is set, since setIntraToothNumbers builds its tooth items from that
			// mask; a mask of 0 gives the general digital X-ray class.
			if (forced &&
					forcedSOPClasses.length > 2 &&
					forcedSOPClasses[2] != null &&
					DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[2]) != null) {

				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[2]);
			} else {
				// intra-oral class only when tooth numbers are known
				if (iInfo.getToothMask() != 0) {
					sopClassUID = SOPClass.DigitalIntraoralXRayImageStorageForPresentation;
				} else {
					sopClassUID = SOPClass.DigitalXRayImageStorageForPresentation;
				}
			}
		} else if (imgType  == CImage.TYPE_PAN) { // panoramic
			if (forced &&
					forcedSOPClasses.length > 0 &&
					forcedSOPClasses[0] != null &&
					DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[0]) != null) {

				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[0]);
			} else {
				sopClassUID = SOPClass.DigitalXRayImageStorageForPresentation;
			}
		} else if (imgType  == CImage.TYPE_CEPH) { // cephalometric
			if (forced &&
					forcedSOPClasses.length > 1 &&
					forcedSOPClasses[1] != null &&
					DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[1]) != null) {

				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[1]);
			} else {

				sopClassUID = SOPClass.DigitalXRayImageStorageForPresentation;
			}
		} else if (imgType  == CImage.TYPE_PHOTO) { // photo
			if (forced &&
					forcedSOPClasses.length > 3 &&
					forcedSOPClasses[3] != null &&
					DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[3]) != null) {

				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[3]);
			} else {
				System.out.println("TODO: getSopClassUID(), VL for photo");
				sopClassUID = SOPClass.SecondaryCaptureImageStorage; // secondary capture for photos
			}
		} else if (imgType  == CImage.TYPE_CBCT) { // 3D
			// For 3D images a forced class is honoured only for 2D snapshots. For volumes and
			// slices, index 4 can only switch the class to raw data storage; any other mapped
			// value is ignored and the CT default stays.
			int subType = iInfo.getImageSubType();
			if (forced && subType == CImage.IST_2D_SNAPHSOT && forcedSOPClasses.length > 5 &&
					forcedSOPClasses[5] != null &&
					DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[5]) != null) {

				sopClassUID = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[5]);
			}
			else if (frameNum < 0 && mainImg.isRawImage()) {
				// negative frame number: whole volume as one enhanced CT object
				sopClassUID = SOPClass.EnhancedCTImageStorage;
				if (forced && forcedSOPClasses.length > 4 && forcedSOPClasses[4] != null) {
					String ctCompressedClass = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[4]);
					if (SOPClass.RawDataStorage.equals(ctCompressedClass)) {
						System.out.println("StorageMsgOut:setSopClassUID:forcing RAW storage SOP");
						sopClassUID = ctCompressedClass;
					}
				}
			}
			else {
				// Remaining 3D cases, including a non-negative frame number and a 3D image without
				// a raw volume, get the single-slice CT class; makeStorageMsg treats it as CT only
				// when a raw volume exists.
				sopClassUID = SOPClass.CTImageStorage;
				if (forced && forcedSOPClasses.length > 4 && forcedSOPClasses[4] != null) {
					String ctCompressedClass = DcmConstants.SOP_CLASS_MAP.get(forcedSOPClasses[4]);
					if (SOPClass.RawDataStorage.equals(ctCompressedClass)) {
						System.out.println("StorageMsgOut:setSopClassUID:forcing RAW storage SOP");
						sopClassUID = ctCompressedClass;
					}
				}
			}
		} else {
			// Unknown image types fall back to secondary capture, which makeStorageMsg marks with
			// conversion type DV.
			sopClassUID = SOPClass.SecondaryCaptureImageStorage;
		}

		// without a list only the class uid is determined
		if (dicomList != null) {
			imageSopClass = new UniqueIdentifierAttribute(TagFromName.SOPClassUID);
			imageSopClass.addValue(sopClassUID);
			dicomList.put(imageSopClass);
		}
		return sopClassUID;
	}

	/**
	 * Maps the numeric character set setting, codes 0 to 18, to a DICOM Specific Character Set
	 * defined term; any other code keeps the ISO_IR 100 default, e.g. 25 gives ISO_IR 100 and 15
	 * gives ISO_IR 192.
	 */
	public static String getCharSetByRxCode(int rxCharSet) {
		//handle char sets and missing sets, default iso 8859-1 latin1 (iso ir100)
		String specificCharsetStr = "ISO_IR 100";

		switch (rxCharSet) {
			case 0:
				specificCharsetStr = "ASCII";
				break;
			case 1:
				specificCharsetStr = "ISO_IR 100";
				break;
			case 2:
				specificCharsetStr = "ISO_IR 101";
				break;
			case 3:
				specificCharsetStr = "ISO_IR 109";
				break;
			case 4:
				specificCharsetStr = "ISO_IR 110";
				break;
			case 5:
				specificCharsetStr = "ISO_IR 144";
				break;
			case 6:
				specificCharsetStr = "ISO_IR 127";
				break;
			case 7:
				specificCharsetStr = "ISO_IR 126";
				break;
			case 8:
				specificCharsetStr = "ISO_IR 138";
				break;
			case 9:
				specificCharsetStr = "ISO_IR 148";
				break;
			case 10:
				specificCharsetStr = "ISO_IR 13";
				break;
			case 11:
				specificCharsetStr = "ISO_IR 87";
				break;
			case 12:
				specificCharsetStr = "ISO_IR 149";
				break;
			case 13:
				specificCharsetStr = "ISO_IR 159";
				break;
			case 14:
				specificCharsetStr = "ISO_IR 166";
				break;
			case 15:
				specificCharsetStr = "ISO_IR 192";
				break;
			case 16:
				specificCharsetStr = "ISO 2022 IR 13";
				break;
			case 17:
				specificCharsetStr = "ISO 2022 IR 149";
				break;
			case 18:
				specificCharsetStr = "GB18030";
				break;
			default:
				break;
		}
		return specificCharsetStr;
	}
	/**
	 * Add (0008,0018) SOPInstance UID tag.
	 *
	 * Uses Image id and frame (for multiframe CT images)
	 *
	 * @param mainImg
	 * @param frameNum
	 * @param dicomList
	 * @throws Exception
	 */
	public static String setSopInstanceUID(CImage mainImg, int frameNum, AttributeList dicomList) throws Exception {
		Attribute sopInstUIDAtr = null; 										// Tag: 0008,0018 SOPInstance UID group
		// The base UID is the image's stored instance UID, or one generated from the image when
		// none is stored.
		String sopInstanceUID = mainImg.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
		if (sopInstanceUID == null) {
			sopInstanceUID = DicomTools.generateImageInstanceUID(mainImg);
		}

		if (frameNum > 0) {
			String frStr = Integer.toString(frameNum);
			StrTools.addLeadingZeros(frStr, 3);
			sopInstanceUID = sopInstanceUID+"."+frStr;
		}
		// dicomList may be null, in which case only the UID is computed and returned.
		if (dicomList != null) {
			sopInstUIDAtr = new UniqueIdentifierAttribute(TagFromName.SOPInstanceUID);
			sopInstUIDAtr.addValue(sopInstanceUID);
			dicomList.put(sopInstUIDAtr);
		}
		return sopInstanceUID;
	}

	/**
	 * Writes study, series, acquisition and content dates. An image date of 0 counts as unset: the
	 * current date and time are then stored into the image info itself, so setTimes and later
	 * exports see the same values. Study and series dates come from the study when it has a
	 * non-zero date, otherwise from the image; enhanced CT replaces the acquisition date with an
	 * acquisition date-time.
	 */
	private static void setDates(CImage mainImg, boolean isEnhancedCT, CStudy study, AttributeList dicomList) throws Exception {
		ImageInfo mainImgInfo = mainImg.getImageInfo();
		// date values
		DateAttribute dateAtr;
		if (mainImgInfo.getImageDate() == 0) {
			System.out.println("StorageMsgOut:setDates:generating image datetime");
			RxDateTime rxDate = RxTimeTools.getRxDateTime();
			mainImgInfo.setImageDate(rxDate.m_Date);
			mainImgInfo.setImageTime(rxDate.m_Time);
		}
		String        imageDate     = Integer.toString(mainImgInfo.getImageDate());

		// use image date when the study has no date
		String        studyDate     = imageDate;
		if (study != null) {

			if (study.getStudy().getStudyDate() != 0) {
				studyDate   = Integer.toString(study.getStudy().getStudyDate());
			}

		}
		// Tag: 0008,0020 Study Date group
		dateAtr = new DateAttribute(TagFromName.StudyDate);
		dateAtr.addValue(studyDate);
		dicomList.put(dateAtr);


		// Tag: 0008,0021 Series Date group
		dateAtr = new DateAttribute(TagFromName.SeriesDate); // same date for both study & series
		dateAtr.addValue(studyDate);
		dicomList.put(dateAtr);

		// Tag: 0008,0022 AcquisitionDate group
		if (!isEnhancedCT) {
			// Enhanced CT carries the acquisition moment in the Acquisition DateTime written
			// further down instead.
			dateAtr = new DateAttribute(TagFromName.AcquisitionDate);
			dateAtr.addValue(imageDate);
			dicomList.put(dateAtr);
		}

		// Tag: 0008,0023 Content Date group
		dateAtr = new DateAttribute(TagFromName.ContentDate);
		dateAtr.addValue(imageDate);
		dicomList.put(dateAtr);

		// tag: 0008,002a Acquisition DateTime for enhanced ct
		if (isEnhancedCT) {
			// The image date string, the time string from timeToString and a six-digit zero
			// fraction are concatenated into one DT value.
			String datetimeStr = RxTimeTools.timeToString(RxTimeTools.getTimeWithoutMilliseconds(mainImg.getImageInfo().getImageTime()));
			String acquisitionTimeStr = imageDate+datetimeStr+".000000";

			DateTimeAttribute dateTimeAtr = new DateTimeAttribute(TagFromName.AcquisitionDateTime);
			dateTimeAtr.addValue(acquisitionTimeStr);
			dicomList.put(dateTimeAtr);
		}

	}

	/**
	 * Add (0008,0030) Study Time Group and the related time tags.
	 *
	 * Series time uses the study time if a study is given, the other tags use the image time
	 *
	 * @param mainImg
	 * @param study
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setTimes(CImage mainImg, boolean isEnhancedCT, CStudy study, AttributeList dicomList) throws Exception {

		// The image time without milliseconds is used for Study, Acquisition and Content Time.
		String time = RxTimeTools.timeToString(RxTimeTools.getTimeWithoutMilliseconds(mainImg.getImageInfo().getImageTime()));

		// use image time as default value
		String studyTime = time;
		// Whenever a study object is given, its stored time becomes the Series Time, whatever that
		// value is; without a study the image time is used.
		if (study != null) {
			studyTime = RxTimeTools.timeToString(RxTimeTools.getTimeWithoutMilliseconds(study.getStudy().getStudyTime()));
		}
		TimeAttribute timeAtr = new TimeAttribute(TagFromName.StudyTime);
		timeAtr.addValue(time);
		dicomList.put(timeAtr);

		timeAtr = new TimeAttribute(TagFromName.SeriesTime);
		timeAtr.addValue(studyTime);
		dicomList.put(timeAtr);

		// Enhanced CT leaves out Acquisition Time, matching setDates, which writes an Acquisition
		// DateTime for it instead.
		if (!isEnhancedCT) {
			// Tag: 0008,0032 AcquisitionTime group
			timeAtr = new TimeAttribute(TagFromName.AcquisitionTime);
			timeAtr.addValue(time);
			dicomList.put(timeAtr);
		}
		timeAtr = new TimeAttribute(TagFromName.ContentTime);
		timeAtr.addValue(time);
		dicomList.put(timeAtr);
	}



	/**
	 * Store SmartPan private tags to dicom.
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setSmartPanTags(CImage mainImg, AttributeList dicomList) throws Exception {
		// Only images for which isSmartPanImage() is true get these private tags.
		if (!mainImg.isSmartPanImage()) {
			return;
		}
		String smartPanInstanceUID = mainImg.getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
		ImageAttrib layerAtr       = mainImg.getAttrib(CImage.AT_SMARTPAN_LAYER);
		ImageAttrib sliceAtr       = mainImg.getAttrib(CImage.AT_SMARTPAN_SLICE);
		LongStringAttribute lStrAtr;
		int      gr;
		int      el;
		AttributeTag tag;
		int      layerNr      = -1;
		int      sliceNr      = -1;

		// add private creator block to indicate block contents
		if (smartPanInstanceUID != null || layerAtr != null) {
			// The private creator element naming the block is written here only when an instance
			// UID or a layer follows; a slice number alone adds its element without this creator
			// element.
			gr = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
			el = DcmConstants.RX_PRIVATE_SMARTPAN_BLOCK;
			tag = new AttributeTag(gr, el);
			lStrAtr = new LongStringAttribute(tag);
			lStrAtr.addValue("SmartPan");
			dicomList.put(lStrAtr);
		}

		// SmartPan instance UID
		if (smartPanInstanceUID != null) {
			gr = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
			el = DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID;
			tag = new AttributeTag(gr, el);
			lStrAtr = new LongStringAttribute(tag);
			lStrAtr.addValue(smartPanInstanceUID);
			dicomList.put(lStrAtr);
			System.out.println("StorageMsgOut:setSmartPanTags:adding smartPanInstanceUID:"+smartPanInstanceUID);
		}
		// SmartPan layer
		if (layerAtr != null) {
			// Layer and slice are written as integer strings; their -1 starting values are never
			// written, since each is assigned only when its attribute exists.
			layerNr = layerAtr.getIntValue();
			gr = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
			el = DcmConstants.RX_PRIVATE_SMARTPAN_LAYER;
			tag = new AttributeTag(gr, el);
			IntegerStringAttribute iStrAtr = new IntegerStringAttribute(tag);
			iStrAtr.addValue(layerNr);
			dicomList.put(iStrAtr);
			System.out.println("StorageMsgOut:setSmartPanTags:adding smartPanLayer:"+layerNr);
		}
		// SmartPan slice nr
		if (sliceAtr != null) {
			sliceNr = sliceAtr.getIntValue();
			gr = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
			el = DcmConstants.RX_PRIVATE_SMARTPAN_SLICE;
			tag = new AttributeTag(gr, el);
			IntegerStringAttribute iStrAtr = new IntegerStringAttribute(tag);
			iStrAtr.addValue(sliceNr);
			dicomList.put(iStrAtr);
			System.out.println("StorageMsgOut:setSmartPanTags:adding smartPanSlice:"+sliceNr);
		}

	}

	/**
	 * Add VGR private id tags and the study template order tags.
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setVGRTags(CImage mainImg, CStudy study, AttributeList dicomList) throws Exception {
		// Three identifiers read from image attributes go into one private group; each missing one
		// is simply left out.
		String providerID = mainImg.getStringAttrib(CImage.AT_PROVIDER_ID);
		String scannerID = mainImg.getStringAttrib(CImage.AT_SCANNER_ID);
		String clinicID = mainImg.getStringAttrib(CImage.AT_CLINIC_ID);
		LongStringAttribute lStrAtr;
		int gr;
		int el;
		AttributeTag tag;

		// The private creator text is written once when any of the three IDs exists, ahead of the
		// elements it owns.
		if (providerID != null || scannerID != null || clinicID != null) {
			gr = DcmConstants.VGR_PRIVATE_GROUP;
			el = DcmConstants.VGR_PRIVATE_HSA_IDS_BLOCK;
			tag = new AttributeTag(gr, el);
			lStrAtr = new LongStringAttribute(tag);
			lStrAtr.addValue("VGR - HSA-IDs");
			dicomList.put(lStrAtr);
		}

		if (providerID != null) {
			gr = DcmConstants.VGR_PRIVATE_GROUP;
			el = DcmConstants.VGR_PRIVATE_PROVIDERID_TAG;
			tag = new AttributeTag(gr, el);
			lStrAtr = new LongStringAttribute(tag);
			lStrAtr.addValue(providerID);
			dicomList.put(lStrAtr);
			System.out.println("StorageMsgOut:setVGRTags:adding ProviderID:"+providerID);
		}
		if (scannerID != null) {
			gr = DcmConstants.VGR_PRIVATE_GROUP;
			el = DcmConstants.VGR_PRIVATE_SCANNERID_TAG;
			tag = new AttributeTag(gr, el);
			lStrAtr = new LongStringAttribute(tag);
			lStrAtr.addValue(scannerID);
			dicomList.put(lStrAtr);
		}
		if (clinicID != null) {
			gr = DcmConstants.VGR_PRIVATE_GROUP;
			el = DcmConstants.VGR_PRIVATE_CLINICID_TAG;
			tag = new AttributeTag(gr, el);
			lStrAtr = new LongStringAttribute(tag);
			lStrAtr.addValue(clinicID);
			dicomList.put(lStrAtr);
		}

		// study as well
		if (study != null) {
			System.out.println("StorageMsgOut:setVGRTags:has study:"+study.getCTemplate().getDescription());
			// Template tags are added only when the study holds an entry for this image's ID.
			CStudyImage studyImage = study.findImageByID(mainImg.getImageID());
			// find image ordering info from study
			if (studyImage != null) {
				gr = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
				el = DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_BLOCK;
				tag = new AttributeTag(gr, el);
				lStrAtr = new LongStringAttribute(tag);
				lStrAtr.addValue("Taltalor Romexis - Study Template Order");
				dicomList.put(lStrAtr);

				if (study.getCTemplate().getDescription() != null) {
					gr = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
					el = DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION;

					tag = new AttributeTag(gr, el);
					lStrAtr = new LongStringAttribute(tag);

					lStrAtr.addValue(study.getCTemplate().getDescription());
					System.out.println("StorageMsgOut:setVGRTags:added study description:"+study.getCTemplate().getDescription());
					dicomList.put(lStrAtr);
				}
				// The order number is the 1-based position of the study image's template image in
				// the template's list, e.g. a match at the third entry counts 0, 1, 2 and then
				// adds one to give 3. Without a match the loop runs to the end and the number
				// becomes the list size plus one. A template image ID of 0 or less writes no order
				// tag.
				int tmpImgId = studyImage.getStudyImage().getTemplateImageID();

				if (tmpImgId > 0) {
					LinkedList<CTemplateImage> imgs = study.getCTemplate().getCTemplateImages();
					Iterator tmpIt = imgs.iterator();
					int tmpCnt = 0;
					while (tmpIt.hasNext()) {
						CTemplateImage temp = (CTemplateImage) tmpIt.next();
						if (temp.getTemplateImageID() == tmpImgId) {
							break;
						}
						tmpCnt++;
					}
					tmpCnt++;
					gr = DcmConstants.RX_PRIVATE_IMAGE_GROUP;
					el = DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER;

					tag = new AttributeTag(gr, el);
					IntegerStringAttribute inStrAtr = new IntegerStringAttribute(tag);
					inStrAtr.addValue(tmpCnt);
					System.out.println("StorageMsgOut:setVGRTags:added studyorder:"+tmpCnt);
					dicomList.put(inStrAtr);
				}
			}
		}
	}

	/**
	 * Add Accession number attribute.
	 *
	 * Use image accession number, or the one of the study
	 *
	 * @param mainImg
	 * @param study
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setAccessionNumber(CImage mainImg, CStudy study, AttributeList dicomList) throws Exception {
		ShortStringAttribute accsNrAtr;
		// The image's accession number wins; the study's is used only when the image has none. The
		// attribute is written even when both are null, then without a value.
		String        accessionNr   = mainImg.getStringAttrib(CImage.AT_ACCESSION_NUMBER);
		if (accessionNr == null && study != null) {
			accessionNr = study.getStudy().getAccessionNumber();
		}
		// Tag: 0008,0050 Accession Number group
		accsNrAtr = new ShortStringAttribute(TagFromName.AccessionNumber);
		if (accessionNr != null) {
			accsNrAtr.addValue(accessionNr);
		}
		dicomList.put(accsNrAtr);
	}

	/**
	 * Select appropriate imaging modality for the image.
	 *
	 * Tag: 0008,0060 Modality group
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setModality(CImage mainImg, String[] forcedModalitis, AttributeList dicomList) throws Exception {
		CodeStringAttribute modalityAtr;
		boolean forced = false;
		if (forcedModalitis != null) {
			forced = true;
		}
		// A stored modality is used as is unless forcedModalitis is non-null; then the type-based
		// choice below always runs, and the forced entry for the type, indexed like
		// forcedSOPClasses (0 pan, 1 ceph, 2 intra, 3 photo, 4 3D, 5 2D snapshot), replaces the
		// default only when present and non-null.
		String modality = mainImg.getStringAttrib(CImage.AT_MODALITY);
		if (forced || modality == null) {
			int imgType = mainImg.getImageInfo().getImageType();

			if (imgType == CImage.TYPE_CBCT) { // 3D
				int subtype = mainImg.getImageSubType();
				if (subtype == CImage.IST_2D_SNAPHSOT ) {
					if (forced &&
							forcedModalitis.length > 5 &&
							forcedModalitis[5] != null) {
						modality = forcedModalitis[5];
					} else {
						modality = "DX";
					}
				} else {
					if (forced &&
							forcedModalitis.length > 4 &&
							forcedModalitis[4] != null) {
						modality = forcedModalitis[4];
					} else {
						modality = "CT";
					}
				}
			} else if (imgType == CImage.TYPE_INTRA) { // intra-oral
				if (forced &&
						forcedModalitis.length > 2 &&
						forcedModalitis[2] != null) {
					modality = forcedModalitis[2];
				} else {
					modality = "IO";
				}
			} else if (imgType == CImage.TYPE_PHOTO) { // photo
				if (forced &&
						forcedModalitis.length > 3 &&
						forcedModalitis[3] != null) {
					modality = forcedModalitis[3];
				} else {
					modality = "XC";
				}
			} else if (imgType == CImage.TYPE_CEPH) { // cephalometric
				if (forced &&
						forcedModalitis.length > 1 &&
						forcedModalitis[1] != null) {
					modality = forcedModalitis[1];
				} else {
					modality = "DX";
				}
			} else if (imgType == CImage.TYPE_PAN) { // panoramic
				if (forced &&
						forcedModalitis.length > 0 &&
						forcedModalitis[0] != null) {
					modality = forcedModalitis[0];
				} else {
					modality = "PX";
				}
			} else {
				// Unknown image types get PX, the same as panoramic.
				modality = "PX";
			}
		}
		modalityAtr = new CodeStringAttribute(TagFromName.Modality);
		modalityAtr.addValue(modality);
		dicomList.put(modalityAtr);
	}

	/**
	 * Set presentation intent type for images.
	 *
	 * 0008,0068 Presentation intent type.
	 *
	 * @param sopClassUID
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setPresentationIntent(String sopClassUID, AttributeList dicomList) throws Exception {
		// Only the four digital X-ray classes get a presentation intent; CT, secondary capture and
		// any forced other class get no attribute.
		String        presIntentType = null;
		Attribute presentationIntentAtr; // Tag: 0008,0068 Presentation intent type group

		if (sopClassUID.equals(SOPClass.DigitalIntraoralXRayImageStorageForPresentation) ||
				sopClassUID.equals(SOPClass.DigitalXRayImageStorageForPresentation)) {
			presIntentType = "FOR PRESENTATION";
		}
		if (sopClassUID.equals(SOPClass.DigitalIntraoralXRayImageStorageForProcessing) ||
				sopClassUID.equals(SOPClass.DigitalXRayImageStorageForProcessing)) {
			presIntentType = "FOR PROCESSING";
		}
		if (presIntentType != null) {
			presentationIntentAtr = new CodeStringAttribute(TagFromName.PresentationIntentType);
			presentationIntentAtr.addValue(presIntentType);

			dicomList.put(presentationIntentAtr);
		}
	}

	/**
	 * Add study description text.
	 *
	 * Creates study description using template description, and comment for the study
	 *
	 * @param mainImg
	 * @param study
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setStudyDescription(CImage mainImg, CStudy study, AttributeList dicomList) throws Exception {
		LongStringAttribute studyDescAtr; // Tag: 0008,1030 Study Description group
		SpecificCharacterSet specSet;
		String        studyDesc      = null;
		String        templateDesc   = null;
		String        studyComment   = null;

		// Source order: the image's study description, then its requested procedure description,
		// then the study's template description and comment.
		studyDesc = mainImg.getStringAttrib(CImage.AT_STUDY_DESCRIPTION);
		if (studyDesc == null) {
			studyDesc = mainImg.getStringAttrib(CImage.AT_REQUESTED_PROCEDURE_DESCRIPTION);
		}
		if (studyDesc == null && study != null) {
			templateDesc = study.getCTemplate().getDescription();
			studyComment = study.getStudy().getStudyComment();
			if (templateDesc != null) {
				studyDesc = templateDesc;
				// Template description and comment are joined with a space and, if longer than 64
				// characters, cut to the first 63, e.g. 70 characters become 63; the template
				// description alone or the comment alone is used without cutting.
				if (studyComment != null) {
					studyDesc = templateDesc + " " + studyComment;
					if (studyDesc.length() > 64) {
						studyDesc = studyDesc.substring(0, 64-1);
					}
				}
			} else {
				studyDesc = studyComment;
			}
		}
		if (studyDesc != null) {
			System.out.println("StorageMsgOut:setStudyDescription:"+studyDesc);
			// The character set is read back from the list, so makeStorageMsg must have written it
			// first.
			specSet = new SpecificCharacterSet(Attribute.getStringValues(dicomList, TagFromName.SpecificCharacterSet));
			studyDescAtr = new LongStringAttribute(TagFromName.StudyDescription, specSet);
			studyDescAtr.addValue(studyDesc);
			dicomList.put(studyDescAtr);
		}

		// serie description
		studyDesc = mainImg.getStringAttrib(CImage.AT_SERIES_DESCRIPTION);
		// The series description comes only from the image attribute and is written only when
		// present.
		if (studyDesc != null) {
			System.out.println("StorageMsgOut:setSeriesDescription:"+studyDesc);
			specSet = new SpecificCharacterSet(Attribute.getStringValues(dicomList, TagFromName.SpecificCharacterSet));
			studyDescAtr = new LongStringAttribute(TagFromName.SeriesDescription, specSet);
			studyDescAtr.addValue(studyDesc);
			dicomList.put(studyDescAtr);
		}


	}

	/**
	 * Define laterality status for intra-oral x-ray.
	 *
	 * If no laterality info, use bilateral=both.
	 * @param mainImg
	 * @return
	 */
	private static String getIntraLaterality(CImage mainImg) {
		// B is the default when the image's laterality code is neither 5 nor 6.
		String laterality = "B";
		int lateralInt = mainImg.getImageLaterality();
		if (lateralInt ==  5) {
			laterality = "L";
		} else if (lateralInt ==  6) {
			laterality = "R";
		}

		return laterality;
	}

	/**
	 * Add anatomic region sequence based on the image placement.
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setAnatomicRegionSequence(CImage mainImg, AttributeList dicomList) throws Exception {
		// Builds one sequence item from the image placement: upper gives maxilla, lower gives
		// mandible, anything else the combined code. Each item holds a code value, the SRT scheme
		// and an upper-case meaning. setEnhancedCTTags also calls this to fill the frame anatomy
		// item of each CT frame.
		SequenceAttribute imagingAttribute = new SequenceAttribute(TagFromName.AnatomicRegionSequence); // listof items
		AttributeList anatItemList;
		int placement = mainImg.getImagePlacement();
		Attribute anatTmp;
		anatItemList = new AttributeList();

		if (placement == CImage.IMAGE_UPPER)	{ // maxilla
			anatTmp = new ShortStringAttribute(TagFromName.CodeValue);
			anatTmp.addValue("T-11170");
			anatItemList.put(anatTmp);

			anatTmp = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			anatTmp.addValue("SRT");
			anatItemList.put(anatTmp);

			anatTmp = new LongStringAttribute(TagFromName.CodeMeaning);
			anatTmp.addValue("Maxilla".toUpperCase());
			anatItemList.put(anatTmp);
		} else if (placement == CImage.IMAGE_LOWER) { // mandible
			anatTmp = new ShortStringAttribute(TagFromName.CodeValue);
			anatTmp.addValue("T-11180");
			anatItemList.put(anatTmp);

			anatTmp = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			anatTmp.addValue("SRT");
			anatItemList.put(anatTmp);

			anatTmp = new LongStringAttribute(TagFromName.CodeMeaning);
			anatTmp.addValue("Mandible".toUpperCase());
			anatItemList.put(anatTmp);
		} else { // undefined
			anatTmp = new ShortStringAttribute(TagFromName.CodeValue);
			anatTmp.addValue("T-D1217");
			anatItemList.put(anatTmp);

			anatTmp = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
			anatTmp.addValue("SRT");
			anatItemList.put(anatTmp);

			anatTmp = new LongStringAttribute(TagFromName.CodeMeaning);
			anatTmp.addValue("Maxilla and mandible".toUpperCase());

			anatItemList.put(anatTmp);
		}

		imagingAttribute.addItem(anatItemList);
		dicomList.put(imagingAttribute);

	}

	/**
	 * Add anatomic region and the selected teeth of an intra-oral image.
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setIntraToothNumbers(CImage mainImg, AttributeList dicomList) throws Exception {
		// The region sequence goes first, then one structure item per selected tooth:
		// ToothMask.selectionFromToothMask turns the mask into a flag per tooth index, and
		// DcmConstants.toothCodeByIndex supplies the code for each set index. With no tooth
		// selected the structure sequence is still written, empty.
		setAnatomicRegionSequence(mainImg, dicomList);
		boolean[] selectedTeeth = ToothMask.selectionFromToothMask(mainImg.getImageInfo().getToothMask());
		SequenceAttribute structureSeq = new SequenceAttribute(TagFromName.PrimaryAnatomicStructureSequence);
		for (int i = 0; i < selectedTeeth.length; i++) {
			if (selectedTeeth[i]) {
				AttributeList toothItemList = new AttributeList();
				Attribute anatTmp = new ShortStringAttribute(TagFromName.CodeValue);
				anatTmp.addValue(DcmConstants.toothCodeByIndex(i));
				toothItemList.put(anatTmp);

				anatTmp = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
				anatTmp.addValue("SNM3");
				toothItemList.put(anatTmp);
				structureSeq.addItem(toothItemList);
			}
		}
		dicomList.put(structureSeq);
	}

	/**
	 * Add anatomic region sequence for panoramic and cephalometric images.
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setAnatomicRegionSequenceForPanAndCeph(CImage mainImg, AttributeList dicomList) throws Exception {
		// Panoramic images get skull and cephalometric images head codes in the SNM3 scheme; other
		// types leave the list unchanged, so intra-oral images keep the sequence that
		// setIntraToothNumbers wrote just before.
		int imgType = mainImg.getImageInfo().getImageType();
		if (imgType == CImage.TYPE_PAN || imgType == CImage.TYPE_CEPH) {
			SequenceAttribute imagingAttribute = new SequenceAttribute(TagFromName.AnatomicRegionSequence);
			AttributeList anatItemList = new AttributeList();
			Attribute anatTmp;
			if (imgType == CImage.TYPE_PAN) { // panoramic
				anatTmp = new ShortStringAttribute(TagFromName.CodeValue);
				anatTmp.addValue("T-11100");
				anatItemList.put(anatTmp);

				anatTmp = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
				anatTmp.addValue("SNM3");
				anatItemList.put(anatTmp);

				anatTmp = new LongStringAttribute(TagFromName.CodeMeaning);
				anatTmp.addValue("Skull".toUpperCase());
				anatItemList.put(anatTmp);
			} else if (imgType == CImage.TYPE_CEPH) { // cephalometric
				anatTmp = new ShortStringAttribute(TagFromName.CodeValue);
				anatTmp.addValue("T-D1100");
				anatItemList.put(anatTmp);

				anatTmp = new ShortStringAttribute(TagFromName.CodingSchemeDesignator);
				anatTmp.addValue("SNM3");
				anatItemList.put(anatTmp);

				anatTmp = new LongStringAttribute(TagFromName.CodeMeaning);
				anatTmp.addValue("Head".toUpperCase());
				anatItemList.put(anatTmp);
			}
			imagingAttribute.addItem(anatItemList);
			dicomList.put(imagingAttribute);
		}
	}

	/**
	 * Add (0008,1090) manufacturer model name.
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setModelName(CImage mainImg, AttributeList dicomList) throws Exception {
		// String parameter 110 is preferred and cut to its first 63 characters when longer than
		// 64; otherwise the image's model attribute is used, and a fixed default model name when
		// that is missing too. Either way the attribute is written.
		String modelName = mainImg.getStringParam(110);
		if (modelName != null) {
			if (modelName.length() > 64) {
				modelName = modelName.substring(0, 64-1);
			}
			Attribute modelAtr = new LongStringAttribute(TagFromName.ManufacturerModelName);
			modelAtr.addValue(modelName);
			dicomList.put(modelAtr);
		} else {
			String deviceName = mainImg.getStringAttrib(CImage.AT_MANUFACTURER_MODEL, null);
			if (deviceName == null) {
				System.out.println("StorageMsgOut:setModelName:device id missing, setting default model");
				deviceName = "ProMax";
			}
			Attribute modelAtr = new LongStringAttribute(TagFromName.ManufacturerModelName);
			modelAtr.addValue(deviceName);
			dicomList.put(modelAtr);
		}
	}

	/**
	 * Build a DICOM person name: last^first^middle^prefix^suffix.
	 *
	 * @param person
	 * @return null if neither last nor first name is given
	 */
	public static String getPersonNameString(Person person) {
		// Returns null only when both last and first names are null.
		if (person.getLastName() == null && person.getFirstName() == null) {
			return null;
		}
		StringBuffer nameBuf = new StringBuffer(100);
		nameBuf.append(person.getLastName());
		// Without a first name only the last name is returned, with no carets. With one, all five
		// components are written and empty ones stay empty between carets, e.g. last L, first F,
		// second S, third T and no title or suffix give L^F^S T^^.
		if (person.getFirstName() != null && person.getFirstName().length() != 0) {
			nameBuf.append("^");
			nameBuf.append(person.getFirstName());
			nameBuf.append("^");
			String middleNames = person.getSecondName();
			String thirdName = person.getThirdName();
			if (middleNames != null && middleNames.length() > 0) {
				if (thirdName != null && thirdName.length() > 0) {
					middleNames = middleNames + " " + thirdName;
				}
				nameBuf.append(middleNames);
			}
			nameBuf.append("^");
			String title = person.getTitle();
			if (title != null && title.length() > 0) {
				nameBuf.append(title);
			}
			nameBuf.append("^");
			String nameSuffix = person.getNameSuffix();
			if (nameSuffix != null && nameSuffix.length() > 0) {
				nameBuf.append(nameSuffix);
			}
			return nameBuf.toString();
		}
		return nameBuf.toString();
	}

	/**
	 * Add patient group tags, optionally anonymized.
	 *
	 * @param patient
	 * @param dicomList
	 * @param makeAnonymous
	 * @param patientNum number used in anonymized name and id
	 * @throws Exception
	 */
	private static void setPatientTags(CPerson patient, AttributeList dicomList, boolean makeAnonymous, int patientNum) throws Exception {
		Person person = patient.getPerson();
		// The anonymous name repeats the prefix plus patientNum as family and given name and ends
		// with empty components, e.g. patientNum 3 gives PREFIX3^PREFIX3^^^, where PREFIX is
		// DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX.
		String anonName = DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX + String.valueOf(patientNum);
		String patientName = makeAnonymous ? anonName + "^" + anonName + "^^^" : getPersonNameString(person);
		SpecificCharacterSet specSet = new SpecificCharacterSet(Attribute.getStringValues(dicomList, TagFromName.SpecificCharacterSet));

		PersonNameAttribute nameAtr = new PersonNameAttribute(TagFromName.PatientName, specSet);
		// When not anonymizing, a person with neither name gives a null here and the name is left empty.
		if (patientName != null) {
			nameAtr.addValue(patientName.toString());
		}
		dicomList.put(nameAtr);

		String externalID = person.getExternalID();
		String otherID = person.getOtherID();
		// A null or empty external ID falls back to the internal person ID; anonymization replaces
		// either with the ID prefix plus patientNum.
		if (externalID == null || externalID.length() == 0) {
			externalID = Integer.toString(person.getPersonID());
		}
		Attribute tmpAtr = new LongStringAttribute(TagFromName.PatientID, specSet);
		tmpAtr.addValue(makeAnonymous ? DcmConstants.DCM_ANONYMOUS_PATIENT_ID_PREFIX + String.valueOf(patientNum) : externalID);
		dicomList.put(tmpAtr);

		// When anonymizing, other ID, birth date, sex and occupation keep their attributes but get
		// a single space instead of the real value.
		if (otherID != null && otherID.length() > 0) {
			tmpAtr = new LongStringAttribute(TagFromName.OtherPatientID, specSet);
			tmpAtr.addValue(makeAnonymous ? " " : otherID);
			dicomList.put(tmpAtr);
		}

		// Birth date is written even when unknown (0 or less), then without a value; sex is
		// likewise written empty when it is neither M nor F.
		tmpAtr = new DateAttribute(TagFromName.PatientBirthDate);
		if (person.getDateOfBirth() > 0) {
			String birthDate = Integer.toString(person.getDateOfBirth());
			tmpAtr.addValue(makeAnonymous ? " " : birthDate);
		}
		dicomList.put(tmpAtr);

		tmpAtr = new CodeStringAttribute(TagFromName.PatientSex);
		String gender = person.getGender();
		if (gender != null && (gender.equals("M") || gender.equals("F"))) {
			tmpAtr.addValue(makeAnonymous ? " " : gender);
		}
		dicomList.put(tmpAtr);

		String occupation = person.getOccupation();
		if (occupation != null && occupation.length() > 0) {
			tmpAtr = new ShortStringAttribute(TagFromName.Occupation, specSet);
			tmpAtr.addValue(makeAnonymous ? " " : occupation);
			dicomList.put(tmpAtr);
		}
	}

	/**
	 * Add (0018,0015) body part examined by image type.
	 *
	 * @param mainImg
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setBodyPartExamined(CImage mainImg, AttributeList dicomList) throws Exception {
		// Photo, cephalometric and 3D images all get HEAD; unknown types get no attribute.
		String bodyPart = null;
		int imgType = mainImg.getImageInfo().getImageType();
		if (imgType == CImage.TYPE_INTRA) {
			bodyPart = "JAW";
		} else if (imgType == CImage.TYPE_PAN) {
			bodyPart = "SKULL";
		} else if (imgType == CImage.TYPE_CEPH) {
			bodyPart = "HEAD";
		} else if (imgType == CImage.TYPE_PHOTO) {
			bodyPart = "HEAD";
		} else if (imgType == CImage.TYPE_CBCT) {
			bodyPart = "HEAD";
		}
		if (bodyPart != null) {
			Attribute bodyPartAtr = new CodeStringAttribute(TagFromName.BodyPartExamined);
			bodyPartAtr.addValue(bodyPart);
			dicomList.put(bodyPartAtr);
		}
	}

	/**
	 * Slice distance in mm, falls back to pixel size or 0.16.
	 */
	private static double getSliceDistance(CImage mainImg) {
		// Snapshot distance attribute when positive, else the pixel size, else 0.16 mm when the
		// pixel size is below 0.001 mm, e.g. distance 0 and pixel size 0.2 give 0.2.
		double sliceDistance = mainImg.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
		if (sliceDistance > 0.0) {
			return sliceDistance;
		}
		double pixelSize = mainImg.getPixelSize_mm();
		if (pixelSize < 0.001) {
			pixelSize = 0.16;
		}
		return pixelSize;
	}

	/**
	 * Slice thickness in mm, falls back to pixel size or 0.16.
	 */
	private static double getSliceThickness(CImage mainImg) {
		// Same fallback chain as getSliceDistance, starting from the snapshot thickness attribute;
		// used for Slice Thickness here and for the enhanced CT pixel measures.
		double sliceThickness = mainImg.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
		if (sliceThickness > 0.0) {
			return sliceThickness;
		}
		double pixelSize = mainImg.getPixelSize_mm();
		if (pixelSize < 0.001) {
			pixelSize = 0.16;
		}
		return pixelSize;
	}

	/**
	 * Add acquisition and device parameters (group 0018).
	 *
	 * @param mainImg
	 * @param isRawCT
	 * @param isEnhancedCT
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setImageParams(CImage mainImg, boolean isRawCT, boolean isEnhancedCT, AttributeList dicomList) throws Exception {
		// Parameter 100 truncated to an int is the KVP when positive, e.g. 66.5 gives 66;
		// otherwise the voltage attribute string is used as is.
		int kvp = (int) mainImg.getDoubleParam(100);
		Attribute kvpAtr = new DecimalStringAttribute(TagFromName.KVP);
		boolean hasKvp = false;
		if (kvp > 0) {
			kvpAtr.addValue(Integer.toString(kvp));
			hasKvp = true;
		} else {
			String kvpStr = mainImg.getStringAttrib(CImage.AT_VOLTAGE, null);
			if (kvpStr != null) {
				kvpAtr.addValue(kvpStr);
				hasKvp = true;
			}
		}
		// Raw CT always gets the KVP attribute, empty when neither source gave a value; other
		// images get it only with a value.
		if (hasKvp || isRawCT) {
			dicomList.put(kvpAtr);
		}
		// makeStorageMsg sets isEnhancedCT only together with isRawCT, so this covers every raw CT
		// export.
		if (isRawCT || isEnhancedCT) {
			double sliceThickness = getSliceThickness(mainImg);
			Attribute thicknessAtr = new DecimalStringAttribute(TagFromName.SliceThickness);
			thicknessAtr.addValue(Double.toString(sliceThickness));
			dicomList.put(thicknessAtr);
		}
		// Serial number and software version fall back to the string 0 when missing or empty, so
		// both attributes are always present.
		String serialNr = mainImg.getStringParam(500);
		Attribute serialAtr = new LongStringAttribute(TagFromName.DeviceSerialNumber);
		if (serialNr != null && serialNr.length() > 0) {
			serialAtr.addValue(serialNr);
		} else {
			serialAtr.addValue("0");
		}
		dicomList.put(serialAtr);

		String swVersion = mainImg.getStringParam(111);
		Attribute swVersionAtr = new LongStringAttribute(TagFromName.SoftwareVersion);
		if (swVersion != null && swVersion.length() > 0) {
			swVersionAtr.addValue(swVersion);
		} else {
			swVersionAtr.addValue("0");
		}
		dicomList.put(swVersionAtr);

		Attribute expTimeAtr = new IntegerStringAttribute(TagFromName.ExposureTime);
		// Exposure time and tube current are written only when a value was found; see
		// getExposureTimeInMS and getExposureCurrent.
		String expTime = getExposureTimeInMS(mainImg);
		if (expTime != null) {
			expTimeAtr.addValue(expTime);
			dicomList.put(expTimeAtr);
		}
		Attribute currentAtr = new IntegerStringAttribute(TagFromName.XrayTubeCurrent);
		String current = getExposureCurrent(mainImg);
		if (current != null) {
			currentAtr.addValue(current);
			dicomList.put(currentAtr);
		}
		double dap = mainImg.getDoubleParam(107);
		Attribute dapAtr = new DecimalStringAttribute(TagFromName.ImageAreaDoseProduct);
		String dapStr;
		// Parameter 107 is divided by 100 and passed through float to shorten the decimal string,
		// e.g. 1234.0 gives 12.34; when it is 0 or less the DAP attribute string is used instead,
		// and nothing is written if that is null.
		if (dap > 0.0) {
			dapStr = Double.toString(Double.parseDouble(Float.toString((float) (dap / 100.0))));
		} else {
			dapStr = mainImg.getStringAttrib(CImage.AT_DAP);
		}
		if (dapStr != null) {
			dapAtr.addValue(dapStr);
			dicomList.put(dapAtr);
		}
		// Non-CT images get Imager Pixel Spacing twice (row and column) with four decimals and a
		// dot from Locale.US, e.g. 0.0748 mm gives 0.0748 for both; a size of 0 writes nothing.
		if (!isRawCT) {
			double pixelSize = mainImg.getPixelSize_mm();
			if (pixelSize > 0.0) {
				String pixelSizeStr = String.format(Locale.US, "%.4f", pixelSize);
				Attribute spacingAtr = new DecimalStringAttribute(TagFromName.ImagerPixelSpacing);
				spacingAtr.addValue(pixelSizeStr);
				spacingAtr.addValue(pixelSizeStr);
				dicomList.put(spacingAtr);
			}
		}
		if (!isRawCT) {
			Attribute detectorTypeAtr = new CodeStringAttribute(TagFromName.DetectorType);
			detectorTypeAtr.addValue("SCINTILLATOR");
			dicomList.put(detectorTypeAtr);
		}
		// Detector ID reads the same parameter 500 as the serial number and falls back to the
		// detector attribute; with neither, no attribute is written.
		String detectorID = mainImg.getStringParam(500);
		if (detectorID != null && detectorID.length() > 0) {
			Attribute detectorAtr = new ShortStringAttribute(TagFromName.DetectorID);
			detectorAtr.addValue(detectorID);
			dicomList.put(detectorAtr);
		} else {
			String detectorStr = mainImg.getStringAttrib(CImage.AT_DETECTOR_ID);
			if (detectorStr != null && detectorStr.length() > 0) {
				Attribute detectorAtr = new ShortStringAttribute(TagFromName.DetectorID);
				detectorAtr.addValue(detectorStr);
				dicomList.put(detectorAtr);
			}
		}
		if (isEnhancedCT) {
			new CodeStringAttribute(TagFromName.ContentQualification).addValue("PRODUCT");
			// Enhanced CT gets an acquisition duration from parameter 102, the same value
			// getExposureTimeInMS reads, with 1.0 when it is 0 or less.
			double duration = mainImg.getDoubleParam(102);
			if (duration <= 0.0) {
				duration = 1.0;
			}
			Attribute durationAtr = new FloatDoubleAttribute(TagFromName.AcquisitionDuration);
			durationAtr.addValue(duration);
			dicomList.put(durationAtr);
		}
	}

	private static String getExposureCurrent(CImage mainImg) {
		// Parameter 101 truncated to an int when positive, e.g. 7.9 gives 7; otherwise the current
		// attribute string, which may be null.
		int current = (int) mainImg.getDoubleParam(101);
		String currentStr;
		if (current > 0) {
			currentStr = Integer.toString(current);
		} else {
			currentStr = mainImg.getStringAttrib(CImage.AT_CURRENT);
		}
		return currentStr;
	}

	private static String getExposureTimeInMS(CImage mainImg) {
		// A positive parameter 102 is converted by RxTimeTools.secondsToMilliseconds and truncated
		// to an integer string.
		double expTime = mainImg.getDoubleParam(102);
		String expTimeStr;
		if (expTime > 0.0) {
			expTimeStr = Integer.toString((int) RxTimeTools.secondsToMilliseconds(expTime));
		} else {
			// attribute value is in seconds, keep it as is if not a number
			expTimeStr = mainImg.getStringAttrib(CImage.AT_EXP_TIME);
			if (expTimeStr != null && expTimeStr.length() > 0) {
				try {
					// A numeric attribute string is converted the same way; when parsing fails the
					// original text is returned unchanged, so callers that need a number must
					// parse and handle failure themselves, as setEnhancedCTTags does.
					expTimeStr = Integer.toString((int) RxTimeTools.secondsToMilliseconds(Double.parseDouble(expTimeStr)));
				} catch (Throwable ex) {}
			}
		}
		return expTimeStr;
	}

	/**
	 * Tag 0040,0555 Acquisition Context Sequence, added empty.
	 *
	 * @param mainImage
	 * @param dicomList
	 * @return false if image or list is missing
	 * @throws Exception
	 */
	private static  boolean setGroup40Tags(CDecodedImage mainImage, AttributeList dicomList) throws Exception {

		// Writes an empty Acquisition Context Sequence; makeStorageMsg ignores the return value.
		if (mainImage == null || dicomList == null) {
			return false;
		}
		SequenceAttribute acquisitionContextAtr = new SequenceAttribute(TagFromName.AcquisitionContextSequence);

		dicomList.put(acquisitionContextAtr);
		return true;
	}

	/**
	 * Add the functional group items of one enhanced CT frame.
	 *
	 * @param workImage
	 * @param frameItem
	 * @param frameIdx
	 * @return
	 * @throws Exception
	 */
	private static boolean setEnhancedCTTags(CDecodedImage workImage, AttributeList frameItem, int frameIdx) throws Exception {
		// Fills one per-frame functional groups item: frame content and table dynamics get empty
		// items, while frame type, acquisition type, exposure, X-ray details, pixel value
		// transformation, plane orientation, frame anatomy and irradiation event each get one item
		// with fixed or image-derived values. Returns true whenever no exception is thrown.
		SequenceAttribute frameContentSeq = new SequenceAttribute(TagFromName.FrameContentSequence);
		frameContentSeq.addItem(new AttributeList());
		frameItem.put(frameContentSeq);

		SequenceAttribute frameTypeSeq = new SequenceAttribute(TagFromName.CTImageFrameTypeSequence);
		AttributeList frameTypeList = new AttributeList();
		Attribute tmpAtr = new CodeStringAttribute(TagFromName.FrameType);
		tmpAtr.addValue("ORIGINAL");
		frameTypeList.put(tmpAtr);
		// The three enhanced CT group 0008 values are written into the frame type item as well as
		// into the main list by makeStorageMsg.
		setEnhancedCTGroup08Tags(frameTypeList);
		frameTypeSeq.addItem(frameTypeList);
		frameItem.put(frameTypeSeq);

		SequenceAttribute acqTypeSeq = new SequenceAttribute(TagFromName.CTAcquisitionTypeSequence);
		AttributeList acqTypeList = new AttributeList();
		tmpAtr = new CodeStringAttribute(TagFromName.AcquisitionType);
		tmpAtr.addValue("FREE");
		acqTypeList.put(tmpAtr);
		tmpAtr = new CodeStringAttribute(TagFromName.ConstantVolumeFlag);
		tmpAtr.addValue("NO");
		acqTypeList.put(tmpAtr);
		tmpAtr = new CodeStringAttribute(TagFromName.FluoroscopyFlag);
		tmpAtr.addValue("NO");
		acqTypeList.put(tmpAtr);
		acqTypeSeq.addItem(acqTypeList);
		frameItem.put(acqTypeSeq);

		SequenceAttribute exposureSeq = new SequenceAttribute(TagFromName.CTExposureSequence);
		AttributeList exposureList = new AttributeList();
		tmpAtr = new FloatDoubleAttribute(TagFromName.ExposureTimeInms);
		String expTimeStr = getExposureTimeInMS(workImage.getCImage());
		// Missing or unparsable exposure time or current becomes 0, so the exposure item always
		// has all its values.
		if (expTimeStr == null || expTimeStr.isEmpty()) {
			expTimeStr = "0";
		}
		float expTime = 0.0f;
		try {
			expTime = Float.parseFloat(expTimeStr);
		} catch (Exception ex) {
			System.out.println("StorageMsgOut:makeStorageMsg: Couldn't parse exposure time:" + ex.getMessage());
		}
		tmpAtr.addValue(expTime);
		exposureList.put(tmpAtr);

		tmpAtr = new FloatDoubleAttribute(TagFromName.XrayTubeCurrentInmA);
		String currentStr = getExposureCurrent(workImage.getCImage());
		if (currentStr == null || currentStr.isEmpty()) {
			currentStr = "0";
		}
		float current = 0.0f;
		try {
			current = Float.parseFloat(currentStr);
		} catch (Exception ex) {
			System.out.println("StorageMsgOut:makeStorageMsg: Couldn't parse exposure current:" + ex.getMessage());
		}
		tmpAtr.addValue(current);
		exposureList.put(tmpAtr);

		tmpAtr = new FloatDoubleAttribute(TagFromName.ExposureInmAs);
		// Exposure in mAs = time in ms / 1000 × current in mA, e.g. 500 ms at 8 mA gives 4.0 mAs.
		tmpAtr.addValue(expTime / 1000.0f * current);
		exposureList.put(tmpAtr);

		tmpAtr = new CodeStringAttribute(TagFromName.ExposureModulationType);
		tmpAtr.addValue("NONE");
		exposureList.put(tmpAtr);
		exposureSeq.addItem(exposureList);
		frameItem.put(exposureSeq);

		SequenceAttribute xrayDetailsSeq = new SequenceAttribute(TagFromName.CTXrayDetailsSequence);
		AttributeList xrayDetailsList = new AttributeList();
		Attribute kvpAtr = new DecimalStringAttribute(TagFromName.KVP);
		// KVP uses the same source order as setImageParams but is left out of this item when
		// neither source has a value.
		int kvp = (int) workImage.getCImage().getDoubleParam(100);
		if (kvp > 0) {
			kvpAtr.addValue(Integer.toString(kvp));
			xrayDetailsList.put(kvpAtr);
		} else {
			String kvpStr = workImage.getCImage().getStringAttrib(CImage.AT_VOLTAGE, null);
			if (kvpStr != null) {
				kvpAtr.addValue(kvpStr);
				xrayDetailsList.put(kvpAtr);
			}
		}
		tmpAtr = new DecimalStringAttribute(TagFromName.FocalSpot);
		tmpAtr.addValue("0.5");
		xrayDetailsList.put(tmpAtr);
		tmpAtr = new ShortStringAttribute(TagFromName.FilterType);
		tmpAtr.addValue("MULTIPLE");
		xrayDetailsList.put(tmpAtr);
		tmpAtr = new CodeStringAttribute(TagFromName.FilterMaterial);
		tmpAtr.addValue("MIXED");
		xrayDetailsList.put(tmpAtr);
		xrayDetailsSeq.addItem(xrayDetailsList);
		frameItem.put(xrayDetailsSeq);

		SequenceAttribute pixelTransformSeq = new SequenceAttribute(TagFromName.PixelValueTransformationSequence);
		AttributeList pixelTransformList = new AttributeList();
		// Fixed intercept -1000 with slope 1 and type HU, matching the intercept setGroup28Tags
		// writes for 3D images.
		tmpAtr = new DecimalStringAttribute(TagFromName.RescaleIntercept);
		tmpAtr.addValue("-1000");
		pixelTransformList.put(tmpAtr);
		tmpAtr = new DecimalStringAttribute(TagFromName.RescaleSlope);
		tmpAtr.addValue("1");
		pixelTransformList.put(tmpAtr);
		tmpAtr = new LongStringAttribute(TagFromName.RescaleType);
		tmpAtr.addValue("HU");
		pixelTransformList.put(tmpAtr);
		pixelTransformSeq.addItem(pixelTransformList);
		frameItem.put(pixelTransformSeq);

		SequenceAttribute planeOrientSeq = new SequenceAttribute(TagFromName.PlaneOrientationSequence);
		AttributeList planeOrientList = new AttributeList();
		// Identity orientation: rows along +x and columns along +y.
		tmpAtr = new DecimalStringAttribute(TagFromName.ImageOrientationPatient);
		tmpAtr.addValue(1.0);
		tmpAtr.addValue(0.0);
		tmpAtr.addValue(0.0);
		tmpAtr.addValue(0.0);
		tmpAtr.addValue(1.0);
		tmpAtr.addValue(0.0);
		planeOrientList.put(tmpAtr);
		planeOrientSeq.addItem(planeOrientList);
		frameItem.put(planeOrientSeq);

		SequenceAttribute frameAnatomySeq = new SequenceAttribute(TagFromName.FrameAnatomySequence);
		AttributeList frameAnatomyList = new AttributeList();
		tmpAtr = new CodeStringAttribute(TagFromName.FrameLaterality);
		tmpAtr.addValue("U");
		frameAnatomyList.put(tmpAtr);
		setAnatomicRegionSequence(workImage.getCImage(), frameAnatomyList);
		frameAnatomySeq.addItem(frameAnatomyList);
		frameItem.put(frameAnatomySeq);

		SequenceAttribute irradiationSeq = new SequenceAttribute(TagFromName.IrradiationEventIdentificationSequence);
		AttributeList irradiationList = new AttributeList();
		tmpAtr = new UniqueIdentifierAttribute(TagFromName.IrradiationEventUID);
		String irradiationUID = DicomTools.generateImageInfoUID(workImage.getImageInfo());
		DicomTools.addConstantToUID(irradiationUID, frameIdx + 1);
		tmpAtr.addValue(irradiationUID);
		irradiationList.put(tmpAtr);
		irradiationSeq.addItem(irradiationList);
		frameItem.put(irradiationSeq);

		SequenceAttribute tableDynamicsSeq = new SequenceAttribute(TagFromName.CTTableDynamicsSequence);
		tableDynamicsSeq.addItem(new AttributeList());
		frameItem.put(tableDynamicsSeq);
		return true;
	}

	/**
	 * Record enhanced CT image specific tags.
	 *
	 * @param dicomList
	 */
	private static void setEnhancedCTGroup08Tags(AttributeList dicomList) throws Exception {
		// Three fixed enhanced CT values: monochrome pixel presentation, volume properties and no
		// volume-based calculation; makeStorageMsg adds them to the main list and
		// setEnhancedCTTags to each frame type item.
		Attribute contentTagAtr;
		// tag: (0008,9205) pixel presentation
		contentTagAtr = new CodeStringAttribute(TagFromName.PixelPresentation);
		contentTagAtr.addValue("MONOCHROME");
		dicomList.put(contentTagAtr);
		// tag: (0008,9206) volumetric properties
		contentTagAtr = new CodeStringAttribute(TagFromName.VolumetricProperties);
		contentTagAtr.addValue("VOLUME");
		dicomList.put(contentTagAtr);
		// tag: (0008,9207)
		contentTagAtr = new CodeStringAttribute(TagFromName.VolumeBasedCalculationTechnique);
		contentTagAtr.addValue("NONE");
		dicomList.put(contentTagAtr);

	}

	/**
	 * Patient position = head first supine = HFS
	 *
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setPatientPositionCT(AttributeList dicomList) throws Exception {
		Attribute tmpAtr;
		// Written for every raw CT export, single slice or whole volume.
		tmpAtr = new CodeStringAttribute(TagFromName.PatientPosition);
		tmpAtr.addValue("HFS"); // head first supine
		dicomList.put(tmpAtr);
	}


	private static void setGroup20Tags(CImage mainImg, boolean isRawCT, int frameNum, int idxy, int idxx, int idxz, boolean isEnhancedCT, CStudy study,
																	  AttributeList dicomList, boolean makeAnonymous) throws Exception {


// image context
		ImageInfo iInfo  = mainImg.getImageInfo();
		// The study's data object, or null when no study was given; most lookups below branch on
		// it.
		Study dummyStudy = null;
		if (study != null) {
			dummyStudy = study.getStudy();
		}
// tag: StudyInstanceUID
		String        tmpStr;
		Attribute tmpAtr;

		tmpStr       = mainImg.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID);
		// Source order for the Study Instance UID: image attribute, then study object; only a null
		// or empty result leads to generation from the study ID, or from the image ID without a
		// study, and the generated UID is stored on the image with replaceAttribute.
		if (tmpStr == null) {
			if (dummyStudy != null) {
				tmpStr = dummyStudy.getStudyInstanceUID();
			}
		}
		if (tmpStr == null || tmpStr.length() == 0) {
			int     iId		= 0;
			if (dummyStudy != null) {
				iId = dummyStudy.getStudyID();
			} else {
				iId = iInfo.getImageID(); // use imaging id as study id
			}
			tmpStr    = DicomTools.generateUID(iId);
			mainImg.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, tmpStr);
		}
		tmpAtr    = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
		tmpAtr.addValue(tmpStr);
		dicomList.put(tmpAtr);
// tag: SeriesInstanceUID
		tmpStr = mainImg.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
		// The series UID is never read from the study: when the image has none, one is generated
		// from the study if present, else from the image info, and stored on the image so later
		// exports of it reuse it.
		if (tmpStr == null || tmpStr.length() == 0) {
			if (dummyStudy != null) {
				tmpStr = DicomTools.generateStudySeriesUID(study);
			} else {
				tmpStr = DicomTools.generateImageInfoUID(iInfo);
			}
			mainImg.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, tmpStr);

		}
		tmpAtr    = new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
		tmpAtr.addValue(tmpStr);
		dicomList.put(tmpAtr);

		ShortStringAttribute sStrAtr  = new ShortStringAttribute(TagFromName.StudyID);
		// Study ID is written empty when there is no study.
		if (dummyStudy != null) {
			sStrAtr.addValue(Integer.toString(dummyStudy.getStudyID()));
		}
		dicomList.put(sStrAtr);


// image number/id
		IntegerStringAttribute iStrAtr = new IntegerStringAttribute(TagFromName.SeriesNumber);
		// Series Number reuses the image ID.
		iStrAtr.addValue(Integer.toString(iInfo.getImageID()));
		dicomList.put(iStrAtr);

		// acquisition

		if (isRawCT) {
			// Raw CT uses the image type code as its acquisition number.
			iStrAtr    = new IntegerStringAttribute(TagFromName.AcquisitionNumber);
			iStrAtr.addValue(Integer.toString(iInfo.getImageType()));
			dicomList.put(iStrAtr);
		}

		iStrAtr    = new IntegerStringAttribute(TagFromName.InstanceNumber);
		// Single CT slices number instances with the same first-positive index rule used for the
		// SOP instance UID, e.g. main's slice g = 0 with idxz 500 gets 500; other exports use the
		// image ID, and an ID of 0 or less leaves the attribute empty.
		if (isRawCT && !isEnhancedCT) {
			int oIdx = frameNum;
			if (oIdx < 1 && idxy > 0) {
				oIdx = idxy;
			}
			if (oIdx < 1 && idxx > 0) {
				oIdx = idxx;
			}
			if (oIdx < 1 && idxz > 0) {
				oIdx = idxz;
			}
			iStrAtr.addValue(Integer.toString(oIdx));
		} else {
			if (iInfo.getImageID() > 0) {
				iStrAtr.addValue(Integer.toString(iInfo.getImageID()));
			}
		}
		dicomList.put(iStrAtr);

		System.out.println("isCT:"+isRawCT+":isEnhancedCT:"+isEnhancedCT+":t:"+mainImg.getImageType()+":s:"+mainImg.getImageSubType()+":A:"+iStrAtr);


		// orientation
		String rowOrientStr  = null;
		String colOrientStr  = null;
		rowOrientStr = mainImg.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_AXIS);
		colOrientStr = mainImg.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_AXIS);

		if (isRawCT) {
// tag: 0020,0020
			if (rowOrientStr != null) {
				System.out.println("StorageMsgOut:setting PatientOrientation tags:ROW:"+rowOrientStr+":COL:"+colOrientStr);
				CodeStringAttribute codeStrAtr = new CodeStringAttribute(TagFromName.PatientOrientation);
				codeStrAtr.addValue(rowOrientStr);
				if (colOrientStr != null) {
					codeStrAtr.addValue(colOrientStr);
				} else {
					codeStrAtr.addValue("F"); // default
				}
				dicomList.put(codeStrAtr);
			} else {
				System.out.println("StorageMsgOut:rowLabel is null");
			}

			// for enhanced ct, only consolidated tags
			if (!isEnhancedCT) {
				DecimalStringAttribute dStrAtr   = new DecimalStringAttribute(TagFromName.ImagePositionPatient);
				double sliceX        =  0;
				double sliceY        =  0;
				double sliceZ        =  0;
				// Position is each index times the slice distance, rounded through float, e.g.
				// idxz 10 at 0.2 mm gives z 2.0; a stored z-top attribute overrides z, and a
				// non-numeric one throws NumberFormatException out of the method.
				sliceX = Double.parseDouble(Float.toString((float) (idxy * getSliceDistance(mainImg))));
				sliceY = Double.parseDouble(Float.toString((float)(idxx * getSliceDistance(mainImg))));
				sliceZ = Double.parseDouble(Float.toString((float)(idxz * getSliceDistance(mainImg))));
				// use z pos metadata value if found, override
				String  xyzStr = null;
				xyzStr         = mainImg.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_Z_TOP);
				if (xyzStr != null) {
					sliceZ = Double.parseDouble(xyzStr);
				}
				dStrAtr.addValue(sliceX);
				dStrAtr.addValue(sliceY);
				dStrAtr.addValue(sliceZ);
				System.out.println("StorageMsgOut:ImagePositionPatient:x:"+sliceX+":y:"+sliceY+":z:"+sliceZ);
				dicomList.put(dStrAtr);
// tag: (0020,0037) x,y,z of row vector, x,y,z of col vector
				dStrAtr   = new DecimalStringAttribute(TagFromName.ImageOrientationPatient);
				String      rowStr    = null;
				String      colStr    = null;
				String[] rowArr = null;
				String[] colArr = null;
				rowStr   = mainImg.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_ROW_VECTOR);
				colStr   = mainImg.getStringAttrib(CImage.AT_SNAPSHOT_ORIENTATION_COLUMN_VECTOR);
// row vec
				double rowX         = 1.0;
				double rowY         = 0.0;
				double rowZ         = 0.0;
// col vec
				double colX         = 0.0;
				double colY         = 1.0;
				double colZ         = 0.0;
				// Vectors are stored as three semicolon-separated numbers such as 1;0;0. Fewer
				// than three parts keep the defaults; a parse error stops at the failing
				// component, so components parsed before it keep their new values.
				if (rowStr != null) {
					rowArr = rowStr.split(";");
				}
				if (colStr != null) {
					colArr = colStr.split(";");
				}
				if (rowArr != null && rowArr.length >= 3) {
					try {
						rowX        = Double.parseDouble(rowArr[0]);
						rowY        = Double.parseDouble(rowArr[1]);
						rowZ        = Double.parseDouble(rowArr[2]);
					}catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				} else {
					System.out.println("StorageMsgOut:setGroup20Tags:malformed row vector:"+rowStr+":"+rowArr);
				}
				if (colArr != null && colArr.length >= 3) {
					try {
						colX = Double.parseDouble(colArr[0]);
						colY = Double.parseDouble(colArr[1]);
						colZ = Double.parseDouble(colArr[2]);
					}catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				} else {
					System.out.println("StorageMsgOut:setGroup20Tags:malformed cols vector:"+colStr+":"+colArr);
				}

				dStrAtr.addValue(rowX);
				dStrAtr.addValue(rowY);
				dStrAtr.addValue(rowZ);
				dStrAtr.addValue(colX);
				dStrAtr.addValue(colY);
				dStrAtr.addValue(colZ);
				System.out.println("StorageMsgOut:row:x:"+rowX+":y:"+rowY+":z:"+rowZ+":col:x:"+colX+":y:"+colY+":z:"+colZ);
				dicomList.put(dStrAtr);
			}
			UniqueIdentifierAttribute uidAtr = new UniqueIdentifierAttribute(TagFromName.FrameOfReferenceUID);
			// The frame of reference falls back to the image instance UID; the attribute is
			// written even when both are null.
			String frameUID = mainImg.getStringAttrib(CImage.AT_FRAME_OF_REFERENCE_UID);
			if (frameUID == null) {
				frameUID = mainImg.getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
			}
			uidAtr.addValue(frameUID);
			dicomList.put(uidAtr);
			dicomList.put(new LongStringAttribute(TagFromName.PositionReferenceIndicator));  // left empty

		} else {
// add simple versions of orientation data:
			if (rowOrientStr != null) {
				System.out.println("StorageMsgOut:setting PatientOrientation tags:ROW:"+rowOrientStr+":COL:"+colOrientStr);
				CodeStringAttribute codeStrAtr = new CodeStringAttribute(TagFromName.PatientOrientation);
				codeStrAtr.addValue(rowOrientStr);
				if (colOrientStr != null) {
					codeStrAtr.addValue(colOrientStr);
				} else {
					codeStrAtr.addValue("F"); // default
				}
				dicomList.put(codeStrAtr);
			} else {

				// Without a row label 2D images still get Patient Orientation, built from view
				// parameter 112: 1 to 3 give L, 4 and 7 give A, 5 and 6 give P, others L, always
				// followed by F.
				int viewVal =  (int)mainImg.getDoubleParam(112); // x-ray view

				CodeStringAttribute codeStrAtr = new CodeStringAttribute(TagFromName.PatientOrientation);
				if (viewVal == 1 || viewVal == 2 || viewVal == 3) {
					codeStrAtr.addValue("L");
				} else if (viewVal == 4 || viewVal == 7) {
					codeStrAtr.addValue("A");
				} else if (viewVal == 5 || viewVal == 6) {
					codeStrAtr.addValue("P");
				} else {
					// default
					codeStrAtr.addValue("L");
				}
				codeStrAtr.addValue("F");
				dicomList.put(codeStrAtr);
			}
		}
// Laterality & Positioner tag

		int imgType = iInfo.getImageType();
		// Panoramic and cephalometric images are marked as both sides; intra-oral images get
		// positioner NONE and the laterality from getIntraLaterality.
		if (imgType == CImage.TYPE_PAN ||
				imgType == CImage.TYPE_CEPH) { // panoramic or cephalometric
			tmpAtr = new CodeStringAttribute(TagFromName.ImageLaterality);
			tmpAtr.addValue("B");
			dicomList.put(tmpAtr);
		} else if (imgType == CImage.TYPE_INTRA) { // intra-oral
			tmpAtr = new CodeStringAttribute(TagFromName.PositionerType);
			tmpAtr.addValue("NONE");
			dicomList.put(tmpAtr);

			tmpAtr = new CodeStringAttribute(TagFromName.ImageLaterality);
			tmpAtr.addValue(getIntraLaterality(mainImg)); // l, r, b
			dicomList.put(tmpAtr);
		}

// tag: (0020,4000) Image Comments if available
		String imgComments = mainImg.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
		// Anonymizing replaces the comment with a single space, which is still written because its
		// length is 1.
		if (makeAnonymous) {
			imgComments = " ";
		}
		if (imgComments != null && imgComments.length() > 0) {
			SpecificCharacterSet specSet = new SpecificCharacterSet(Attribute.getStringValues(dicomList, TagFromName.SpecificCharacterSet));
			LongTextAttribute lTxtAtr = new LongTextAttribute(TagFromName.ImageComments, specSet);
			lTxtAtr.addValue(imgComments);
			dicomList.put(lTxtAtr);
		}
	}

	/**
	 * Add photometric interpretation tag, for images.
	 *
	 * MONOCHROME2 = lowest values are BLACK, RGB = colored/real photo
	 */
	public static void setPhotometricInterpretation(int samplesPerPixel, AttributeList dicomList) throws Exception {
		Attribute photoInterpAtr;
		photoInterpAtr = new CodeStringAttribute(TagFromName.PhotometricInterpretation);
		// One sample per pixel gives MONOCHROME2, any other count RGB; Presentation LUT Shape
		// IDENTITY is added in both cases.
		if (samplesPerPixel == 1) {
			photoInterpAtr.addValue("MONOCHROME2");
		} else {
			photoInterpAtr.addValue("RGB");
		}
		dicomList.put(photoInterpAtr);

		photoInterpAtr = new CodeStringAttribute(TagFromName.PresentationLUTShape);
		photoInterpAtr.addValue("IDENTITY");
		dicomList.put(photoInterpAtr);
	}

	/**
	 * Add bit amounts used & pixel representation.
	 *
	 * Highbit = (bits stored - 1)
	 * Format = 8, 12 or 16 bit
	 *
	 * @param bitsPerPixel
	 * @param maxVal
	 * @param dicomList
	 * @throws Exception
	 */
	public static void setBitRelatedTags(int bitsPerPixel, int maxVal, AttributeList dicomList) throws Exception {

		UnsignedShortAttribute bitsAllocAtr;
		UnsignedShortAttribute bitsStoredAtr;
		UnsignedShortAttribute highBitAtr;
		UnsignedShortAttribute pixelRepAtr;

		int bitsAllocated = 8;		// bits allocated for new pixel
		int bitsStored    = 8;   	// bits actually used;
		int highBitPos    = 7;    	// bit pos of the highest bit used (i.e. at 8 bit image =7, at 12=11, or at 16 bit image =15)
		int pixelRep      = 0;		// 0=unsigned int, 1=signed int

		// Only a depth of exactly 16 allocates 16 bits: a max value above 4095 stores 16 bits with
		// high bit 15, others store 12 with high bit 11, e.g. max 3000 gives 16, 12 and 11. Any
		// other depth, including 24-bit colour with 8 bits per sample, writes 8, 8 and 7. Pixel
		// representation is always unsigned.
		if (bitsPerPixel == 16) {
			bitsAllocated  = 16;
			if (maxVal > 4095) {	// if max val is larger than can be presented with 12 bits
				bitsStored = 16;	// alloc=store
				highBitPos = 15;
			}
			else {
				bitsStored = 12;   	// bit actually used
				highBitPos = 11;
			}
		}
		// bits allocated
		bitsAllocAtr = new UnsignedShortAttribute(TagFromName.BitsAllocated);
		bitsAllocAtr.addValue((short)bitsAllocated);
		dicomList.put(bitsAllocAtr);

		// bits stored
		bitsStoredAtr = new UnsignedShortAttribute(TagFromName.BitsStored);
		bitsStoredAtr.addValue((short)bitsStored);
		dicomList.put(bitsStoredAtr);

		// highbit position
		highBitAtr = new UnsignedShortAttribute(TagFromName.HighBit);
		highBitAtr.addValue((short)highBitPos);
		dicomList.put(highBitAtr);

		// pixel rep =  number type: signed int or unsigned int
		pixelRepAtr = new UnsignedShortAttribute(TagFromName.PixelRepresentation);
		pixelRepAtr.addValue((short)pixelRep);
		dicomList.put(pixelRepAtr);

	}

	/**
	 * Define group 28 tags = image formatting-related tags.
	 *
	 * Sets window center/width defaults if missing.
	 *
	 * @param mainImage
	 * @param useRendered
	 * @param isCT
	 * @param isEnhancedCT
	 * @param applyRotation
	 * @param annotate
	 * @param addVoiLut
	 * @param dicomList
	 * @throws Exception
	 */
	public static void setGroup28Tags(CDecodedImage mainImage, boolean useRendered, boolean isCT, boolean isEnhancedCT, boolean applyRotation, boolean annotate, boolean addVoiLut, AttributeList dicomList) throws Exception {

		// Writes the image pixel module and the display values. Rows and columns must match what
		// setPixelData writes: both use the rendered image when useRendered is set and the
		// original otherwise, and with applyRotation a 90 or 270 degree rotation swaps width and
		// height.
		Attribute tmpAtr;
		CImage mainImg = mainImage.getCImage();

		if (isEnhancedCT) {
			// Enhanced CT gets empty dimension organization and dimension index sequences.
			SequenceAttribute dj = new SequenceAttribute(TagFromName.DimensionOrganizationSequence);
			dicomList.put(dj);
			dj = new  SequenceAttribute(TagFromName.DimensionIndexSequence);
			dicomList.put(dj);
		}

		short numColorBands = (short)mainImage.getNumBands();		// =1 for mono, =3 for rgb, =4 for argb -> fix to rgb

		if (numColorBands == 4) {
			numColorBands = 3; // fix for alpha channel images
		}


		tmpAtr = new UnsignedShortAttribute(TagFromName.SamplesPerPixel);
		tmpAtr.addValue(numColorBands);
		dicomList.put(tmpAtr);
// photometric interpretation: monochrome2 = lowest values black
		setPhotometricInterpretation(numColorBands, dicomList);
// planar configuration for color images
		if (numColorBands > 1) {
			// Colour samples are interleaved (value 0), matching the RGB triplets setPixelData24
			// writes.
			tmpAtr = new UnsignedShortAttribute(TagFromName.PlanarConfiguration);
			tmpAtr.addValue((short)0);
			dicomList.put(tmpAtr);
		}

// number of frames for enhanced CT
		if (isEnhancedCT) {
			// The frame count comes from the raw volume; setPixelDataCT writes one per-frame item
			// for each of these frames.
			int numFrames = mainImage.getRawImage().getNumFrames();
			IntegerStringAttribute tmpIntStr = new IntegerStringAttribute(TagFromName.NumberOfFrames);
			tmpIntStr.addValue(numFrames);
			dicomList.put(tmpIntStr);
		}

// x-y dimensions (use of orig img -> dimensions before resize etc.)
		int    rows = 0;
		int    cols = 0;
		// The rendered view is used when useRendered is set or no original exists; otherwise the
		// original, e.g. an original 1000 wide and 800 high with rotation 90 gives 1000 rows and
		// 800 columns.
		if (useRendered || mainImage.getOrigImage() == null) {
			cols = mainImage.getWidth();
			rows = mainImage.getHeight();
		}
		else {
			if (!applyRotation) {
				cols = mainImage.getOrigImage().getWidth();
				rows = mainImage.getOrigImage().getHeight();
			}
			else { // handle exported image rotation
				int rotationAngle = mainImage.getImageInfo().getRotationAngle();
				if (rotationAngle == 90 || rotationAngle == 270) { // swap dimensions if 90 or 270 used
					rows = mainImage.getOrigImage().getWidth();
					cols = mainImage.getOrigImage().getHeight();
				}
				else {
					cols = mainImage.getOrigImage().getWidth();
					rows = mainImage.getOrigImage().getHeight();
				}
				System.out.println("StorageMsgOut:setGroup28Tags:setting rows:"+rows+":cols:"+cols);
			}
		}
		UnsignedShortAttribute rowsAtr = new UnsignedShortAttribute(TagFromName.Rows);
		rowsAtr.addValue(((short)rows));
		dicomList.put(rowsAtr);

		UnsignedShortAttribute colsAtr = new UnsignedShortAttribute(TagFromName.Columns);
		colsAtr.addValue((short)cols);
		dicomList.put(colsAtr);

// pixel X&Y spacings in mm
		if (isCT && !isEnhancedCT) {
			// Single CT slices use the pixel size with a 0.16 mm fallback below 0.001 mm; enhanced
			// CT puts its spacing into the shared functional groups instead.
			double calibScale = mainImg.getPixelSize_mm();    // pixel size in mm
			if (calibScale < 0.001) {
				calibScale = 0.16;
			}
			// 4 decimal digits keep the decimal string within the DICOM length limit
			String         calibScaleStr = String.format(Locale.US, "%.4f", calibScale);
			DecimalStringAttribute dStrAtr       = new DecimalStringAttribute(TagFromName.PixelSpacing);
//	- value1: pixel height / row spacing
			dStrAtr.addValue(calibScaleStr);
//	- value2: pixel width / col spacing
			dStrAtr.addValue(calibScaleStr);
			dicomList.put(dStrAtr);
		}
		if (!isCT && !isEnhancedCT) {
			// 2D images use the calibration scale and write Pixel Spacing only when it is above
			// 0.001 mm.
			double calibScale = mainImg.getCalibScale();    // pixel size in mm
			if (calibScale > 0.001) {
				String         calibScaleStr = String.format(Locale.US, "%.4f", calibScale);
				DecimalStringAttribute dStrAtr       = new DecimalStringAttribute(TagFromName.PixelSpacing);
//	- value1: pixel height / row spacing
				dStrAtr.addValue(calibScaleStr);
//	- value2: pixel width / col spacing
				dStrAtr.addValue(calibScaleStr);
				dicomList.put(dStrAtr);
			}
		}
		// The smallest value is fixed at 0 and the largest is the image's max value, which also
		// selects the stored bits in setBitRelatedTags.
		int grayVal = 0;            // min gray pixel value
		int maxVal = mainImage.getMaxValue();   // max gray pixel value
		int bpp = mainImage.getBitsPerPixel();
		setBitRelatedTags(bpp, maxVal, dicomList);

		UnsignedShortAttribute dataAtr;
		dataAtr = new UnsignedShortAttribute(TagFromName.SmallestImagePixelValue);
		dataAtr.addValue((short)grayVal);
		dicomList.put(dataAtr);

		dataAtr = new UnsignedShortAttribute(TagFromName.LargestImagePixelValue);
		dataAtr.addValue((short)maxVal);
		dicomList.put(dataAtr);

		tmpAtr = new CodeStringAttribute(TagFromName.BurnedInAnnotation);
		tmpAtr.addValue("NO");
		dicomList.put(tmpAtr);

		if (!isCT) {
			// Parameter 505 equal to 1 gives LOG, anything else LIN; the sign -1 is written for
			// every non-CT image.
			int sensorMode = (int)mainImg.getDoubleParam(505); // logarithmic/linear sensor mode
			tmpAtr = new CodeStringAttribute(TagFromName.PixelIntensityRelationship);
			if (sensorMode == 1) {
				tmpAtr.addValue("LOG");
			}
			else {
				tmpAtr.addValue("LIN");
			}
			dicomList.put(tmpAtr);

			tmpAtr = new SignedShortAttribute(TagFromName.PixelIntensityRelationshipSign);
			tmpAtr.addValue((short)-1);
			dicomList.put(tmpAtr);
		}

		int winCenter = mainImage.m_WindowCenter;
		int winWidth = mainImage.m_WindowWidth;

		// Missing window values (center 0 or width below 1) are replaced on mainImage itself: 12
		// to 23 bits per pixel get 2047 and 4095, all others, including 8 and 24, get 127 and 255.
		// Because they are stored on the image, later exports of it reuse them.
		if (winCenter == 0 || winWidth < 1) {
			// set defaults
			if (mainImage.getBitsPerPixel() >= 12 && mainImage.getBitsPerPixel() < 24) {
				System.out.println("StorageMsgOut:adding 12bit default window center and width info to CDecodedImage");
				mainImage.m_WindowCenter = 2047;
				mainImage.m_WindowWidth  = 4095;
			}
			else {
				System.out.println("StorageMsgOut:adding 8bit default window center and width info to CDecodedImage");
				mainImage.m_WindowCenter = 127;
				mainImage.m_WindowWidth  = 255;
			}
		}
		winCenter = mainImage.m_WindowCenter;
		winWidth = mainImage.m_WindowWidth;
		if (winCenter != 0 && winWidth > 0) {
			double windowCenter = winCenter;
			double windowWidth = winWidth;
			DecimalStringAttribute dStrAtr = new DecimalStringAttribute(TagFromName.WindowCenter);
			dStrAtr.addValue(windowCenter);
			dicomList.put(dStrAtr);

			dStrAtr = new DecimalStringAttribute(TagFromName.WindowWidth);
			dStrAtr.addValue(windowWidth);
			dicomList.put(dStrAtr);

		}
		// rescale function
		DecimalStringAttribute dStrAtr = new DecimalStringAttribute(TagFromName.RescaleIntercept);
		// 3D images get intercept -1000 except 24-bit colour snapshots; all other images get 0,
		// and the slope is always 1.
		if (mainImg.getImageType() == CImage.TYPE_CBCT) {
			if (mainImg.getImageSubType() == CImage.IST_2D_SNAPHSOT &&
				mainImage.getBitsPerPixel() == 24) {
				System.out.println("StorageMsgOut:color 3D snapshot, zero rescale intercept");
				dStrAtr.addValue("0");
			} else {
				dStrAtr.addValue("-1000");
			}
		} else {
			dStrAtr.addValue("0");
		}

		dicomList.put(dStrAtr);

		dStrAtr = new DecimalStringAttribute(TagFromName.RescaleSlope);
		dStrAtr.addValue("1");
		dicomList.put(dStrAtr);

		// CT images leave Rescale Type out; all others mark it US.
		if (!isCT) {
			LongStringAttribute lStrAtr = new LongStringAttribute(TagFromName.RescaleType);
			lStrAtr.addValue("US"); // unspecified
			dicomList.put(lStrAtr);
		}

		CodeStringAttribute codeStrAtr = new CodeStringAttribute(TagFromName.LossyImageCompression);
		codeStrAtr.addValue("00"); // 00 = no lossy compression, 01=yes
		dicomList.put(codeStrAtr);

		// voi lut sequence: from the gamma operation of the image, or for ct images
		if (addVoiLut && bpp <= 16) {
			// A VOI LUT is built only on request and for at most 16 bits per pixel. Non-CT images
			// need an operation with code 2, whose gamma and min/max range feed the table; CT
			// images always get one.
			boolean genVoi = false; // check/generate voi lut info
			double gamma  = 1.0; // val= 1 = no change from original
			int    lutMinVal = 0;
			int    lutMaxVal = 0x0FFF;

			if (!isCT) {
				LinkedList<CImageOp> imops = mainImage.getCImage().getImageOps();
				if (imops != null) {
					Iterator it = imops.iterator(); // check if gamma exists, if so, then define voi lut info
					while (it.hasNext()) {
						CImageOp oper = (CImageOp) it.next();
						if (oper.getOperationCode() == 2) { // gamma
							gamma  = oper.getGamma();
							lutMinVal = oper.getMinVal();
							lutMaxVal = oper.getMaxVal();
							genVoi = true;
							// An empty or reversed range is reset to the full 8-bit (0 to 255) or
							// 12-bit (0 to 4095) range.
							if (lutMaxVal <= lutMinVal) { // correct invalid range
								lutMinVal = 0;
								if (bpp == 8) {
									lutMaxVal = 0x00FF;
								}
								else {
									lutMaxVal = 0x0FFF;
								}
							}
							break;
						}
					}
				}
			}

			if (genVoi || isCT) {
				// One sequence item holds descriptor and data; for depths other than 8 and 16 the
				// item keeps only an empty descriptor.
				AttributeList vlList = new AttributeList();
				int           lutDim = 0;
				// LUT Descriptor holds three values: number of entries, first mapped input value
				// and bits per entry.
				UnsignedShortAttribute       vsLutDescriptor = new UnsignedShortAttribute(TagFromName.LUTDescriptor); // 0028,3002
				vlList.put(vsLutDescriptor);
				if (bpp == 8) {
					UnsignedShortAttribute       vsLutData = new UnsignedShortAttribute(TagFromName.LUTData);
					byte[]  vLutTable = new byte[256];
					// 256 entries for 8-bit images; each signed byte is masked to 0 to 255 before
					// it is stored.
					Lut.calcLut8(vLutTable, true, lutMinVal, lutMaxVal, gamma);
					lutDim = 256;
					vsLutDescriptor.addValue(lutDim); // number of entries
					vsLutDescriptor.addValue(0);      // val range start
					vsLutDescriptor.addValue(8);      // 8 bit form
					for (int i = 0; i < 256; i++) {
						vsLutData.addValue(vLutTable[i]&0xFF);
					}
					vlList.put(vsLutData);
				}
				else if (bpp == 16) {
					UnsignedShortAttribute       vsLutData = new UnsignedShortAttribute(TagFromName.LUTData);
					short[] vLutTable = null;
					boolean isRawImage = false;

					if (isCT) {
						if (mainImg.getRawImage().getMaxValue() > 4095) { }
						// CT window from settings 180 and 181 (both default 2500), with level =
						// 4096 minus setting 181; the defaults give level 1596 and a range of 346
						// to 2846. Gamma comes from setting 184, default 1.0.
						int ctWidth = RxSettings.getGN(180, 2500);
						int ctLevel = 4096 - RxSettings.getGN(181, 2500);
						gamma = RxSettings.getGD(184, 1.0);
						lutMinVal = ctLevel - ctWidth / 2;
						lutMaxVal = ctLevel + ctWidth / 2;
					}

					if (isRawImage) { // full 16-bit = 32768 values
						lutDim    = 32768;
						vLutTable = new short[lutDim];
						Lut.calcLut16(vLutTable, 0x7FFF, true, lutMinVal, lutMaxVal, gamma);
					}
					else {
						// 4096 entries cover input values 0 to 4095; calcLut16 receives 4095 as
						// the highest index.
						lutDim    = 4096;
						vLutTable = new short[lutDim];
						Lut.calcLut16(vLutTable, (lutDim-1), true, lutMinVal, lutMaxVal, gamma);
					}

					vsLutDescriptor.addValue(lutDim); // number of entries
					vsLutDescriptor.addValue(0);  // val range start
					vsLutDescriptor.addValue(16);
					for (int i = 0; i < lutDim; i++) {
						// Entries are masked to 0 to 65535 so negative shorts are stored as
						// unsigned values.
						vsLutData.addValue(vLutTable[i]&0xFFFF);
					}
					vlList.put(vsLutData);
				}
				// put (0028,3010) = voi lut and its content
				SequenceAttribute vseqAttribute = new SequenceAttribute(TagFromName.VOILUTSequence);
				vseqAttribute.addItem(vlList);
				dicomList.put(vseqAttribute);
			}
		}
	}

	/**
	 * Add a histogram sequence with 256 bins.
	 *
	 * @param mainImageOrig
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setHistogramTags(CDecodedImage mainImageOrig, AttributeList dicomList) throws Exception {
		UnsignedShortAttribute usAtr;
		UnsignedLongAttribute uLAtr;
		LongStringAttribute lStrAtr;

		BufferedImage awtImg   = mainImageOrig.getOrigImage();

		// Always 256 bins. For 16-bit images the bin width tag is 8191 when the max value is above
		// 4095 and 511 otherwise; the value step of 256 or 16 is used only by the raw-data
		// fallback below.
		int histoSize = 256;        // histogram bins
		int itemStep  = 1;          // bin width tag value
		int[] histogram = new int[histoSize];
		int minVal    = 0;
		int maxVal    = mainImageOrig.getMaxValue();
		int  val       = 0;

		if (mainImageOrig.getBitsPerPixel() == 16) {
			int[] bigHistogram = new int[65536];    // 16 bit (= 2^16) number range
			int valStep = 0; // gray values per bin
			if (maxVal > 4095) {
				valStep  = 256;
				itemStep = 8191;
			}
			else {
				valStep  = 16;
				itemStep = 511;
			}

			if (awtImg != null) {
				// With an original image, Histogram.getHistogram16_8 fills the 256 bins, using the
				// 65536-entry array as working space.
				Histogram.getHistogram16_8(awtImg, bigHistogram, histogram);
			}
			else {
				// Only the row at index data.length / 2 is counted, with bin = value / step, e.g.
				// 4000 / 16 = bin 250.
				if (mainImageOrig.getRawImage() != null) { // no orig img, use the middle slice of the raw volume
					short[][] data = mainImageOrig.getRawImage().getData16();
					if (data != null) {
						int halfRows    = data.length / 2;
						for (int col = 0; col < data[halfRows].length; col++) {
							val = data[halfRows][col];
							histogram[val / valStep]++;
						}
					}
				}
			}

		}
		else {
			// 8-bit images are counted straight from the original image.
			Histogram.getHistogram8(awtImg, histogram);
		}

		AttributeList histoList = new AttributeList();

// number of bins:
		usAtr = new UnsignedShortAttribute(TagFromName.HistogramNumberOfBins);
		usAtr.addValue((short)histoSize);
		histoList.put(usAtr);

// first bin value
		usAtr = new UnsignedShortAttribute(TagFromName.HistogramFirstBinValue);
		// First and last bin values are 0 and the image's max value.
		usAtr.addValue(minVal);
		histoList.put(usAtr);

// last bin value:
		usAtr = new UnsignedShortAttribute(TagFromName.HistogramLastBinValue);
		usAtr.addValue(maxVal);
		histoList.put(usAtr);

// histogram bin width
		usAtr = new UnsignedShortAttribute(TagFromName.HistogramBinWidth);
		usAtr.addValue((short)itemStep);
		histoList.put(usAtr);

// histogram explanation
		lStrAtr = new LongStringAttribute(TagFromName.HistogramExplanation);
		lStrAtr.addValue("");
		histoList.put(lStrAtr);

// actual bins array
		uLAtr = new UnsignedLongAttribute(TagFromName.HistogramData);
		for (int i = 0; i < histogram.length; i++) {
			uLAtr.addValue(histogram[i]);
		}
		histoList.put(uLAtr);

// make histo sequence.
		SequenceAttribute histoSequence = new SequenceAttribute(TagFromName.HistogramSequence);
		histoSequence.addItem(histoList);
		dicomList.put(histoSequence);

	}

	/**
	 * Add pixel data for CT images.
	 *
	 * A negative frame number writes the whole volume as enhanced CT with functional groups,
	 * otherwise only the given frame is written.
	 *
	 * @param workImage
	 * @param frameNum
	 * @param dicomList
	 * @throws Exception
	 */
	private static void setPixelDataCT(CDecodedImage workImage, int frameNum, AttributeList dicomList) throws Exception {

		RawImage       rImage  = workImage.getRawImage();

		int            numFrames = rImage.getNumFrames();

		// A negative frameNum writes the enhanced CT structure: content qualification, shared
		// pixel measures, one per-frame item per raw frame, and then the whole 16-bit volume as
		// pixel data. Zero or more writes only that frame's 16-bit pixels as OW.
		if (frameNum < 0) {
			CodeStringAttribute aStrAtr;
			aStrAtr = new CodeStringAttribute(TagFromName.ContentQualification);
			aStrAtr.addValue("PRODUCT");
			dicomList.put(aStrAtr);

			SequenceAttribute gjList = new SequenceAttribute(TagFromName.SharedFunctionalGroupsSequence);
			AttributeList   jList = new AttributeList();

			SequenceAttribute specSpaceSeq = new SequenceAttribute(TagFromName.PixelMeasuresSequence);
			AttributeList     spaceList    = new AttributeList();

			// Pixel spacing and slice thickness all use the slice thickness, e.g. 0.2 mm gives
			// 0.2000 for all three values.
			double calibScale = getSliceThickness(workImage.getCImage());
			String calibScaleStr = String.format(Locale.US, "%.4f", calibScale);
			Attribute       rowSpaceAtr = new DecimalStringAttribute(TagFromName.PixelSpacing);

			rowSpaceAtr.addValue(calibScaleStr);
			rowSpaceAtr.addValue(calibScaleStr); // cubic voxels assumed
			spaceList.put(rowSpaceAtr);

			// z-spacing
			Attribute sliceSpaceAtr = new DecimalStringAttribute(TagFromName.SliceThickness);
			sliceSpaceAtr.addValue(calibScaleStr);
			spaceList.put(sliceSpaceAtr);

			specSpaceSeq.addItem(spaceList);
			jList.put(specSpaceSeq);

			gjList.addItem(jList);
			dicomList.put(gjList);
// per frame func group sequence
			SequenceAttribute perFrameSequence = new SequenceAttribute(TagFromName.PerFrameFunctionalGroupsSequence);
			for (int f = 0; f < numFrames; f++) {
				AttributeList           frameItem = new AttributeList();
				SequenceAttribute perFrameSpatialPosSeq = new SequenceAttribute(TagFromName.PlanePositionSequence);
				DecimalStringAttribute sliceOffsetAtr   = new DecimalStringAttribute(TagFromName.ImagePositionPatient);
// upper left corner
				sliceOffsetAtr.addValue(0);
				sliceOffsetAtr.addValue(0);
				double sliceDistance =  0;
				// Frame z counts down from the top: thickness × (frames − f), e.g. 500 frames at
				// 0.2 mm put frame 0 at 100.0 and frame 499 at 0.2; x and y stay 0.
				sliceDistance = Double.parseDouble(Float.toString((float)(calibScale*(numFrames- f))));

				sliceOffsetAtr.addValue(sliceDistance);
				AttributeList specPosList2 = new AttributeList(); // corresponds to item

				specPosList2.put(sliceOffsetAtr);
				perFrameSpatialPosSeq.addItem(specPosList2);
				frameItem.put(perFrameSpatialPosSeq);

				setEnhancedCTTags(workImage, frameItem, f);

				perFrameSequence.addItem(frameItem);
			}
			dicomList.put(perFrameSequence);
		}

// put (7fe0,0010) pixel data
		if (frameNum >= 0) { // just a single 16 bit frame
			Attribute shortPixelAtr = new OtherWordAttribute(TagFromName.PixelData);
			short[]  pixData     = null;
			// The buffer holds one width × height slice and is filled by getFrame16.
			pixData = new short[rImage.getWidth()*rImage.getHeight()];

			rImage.getFrame16(frameNum, pixData);
			shortPixelAtr.setValues(pixData);
			dicomList.put(shortPixelAtr);
		}	else { // add enh-ct style
			PixelDataAttribute rawPixelAtr;
			rawPixelAtr = new PixelDataAttribute(TagFromName.PixelData);
			rawPixelAtr.setValues(rImage.getData16());

			dicomList.put(rawPixelAtr);
		}
	}

	/**
	 * Add pixel data for images.
	 *
	 * Uses current view, or full orig image
	 *
	 * @param mainImage
	 * @param applyRotation
	 * @param useRendered
	 * @param dicomList
	 * @param addAnnotations
	 * @throws Exception
	 */
	public static void setPixelData(CDecodedImage mainImage, boolean applyRotation, boolean useRendered, AttributeList dicomList, boolean addAnnotations)  throws Exception{
		Attribute pixelAtr;

		BufferedImage expImg = null;

		// The source is the current rendered view, or the original image, which with applyRotation
		// is rotated by the image info's 90, 180 or 270 degrees and then mirrored when flagged;
		// other angles leave it unrotated.
		if (useRendered) {
			expImg = mainImage.getImage();  // use current view
		} else {
			expImg = mainImage.getOrigImage();  // use original image
			if (applyRotation) { // handle exported image rotation
				ImageInfo imgInfo     = mainImage.getImageInfo();
				int       rotateAngle = imgInfo.getRotationAngle();
				if (rotateAngle != 0) {
					AffineTransform at = null;
					int             w  = expImg.getWidth();
					int h = expImg.getHeight();
					System.out.println("StorageMsgOut:setPixelData:rotating orig image:"+w+":"+rotateAngle);

					if (rotateAngle == 180) {
						at = AffineTransform.getRotateInstance(Math.PI, w / 2, h / 2);
					} else if (rotateAngle == 90) {
						at = AffineTransform.getRotateInstance( -(Math.PI / 2.0), w / 2, w / 2);
					} else if (rotateAngle == 270) {
						at = AffineTransform.getRotateInstance(Math.PI / 2.0, h / 2, h / 2);
					}
					if (!(at == null)) {
						// Nearest-neighbour interpolation copies pixel values without blending; a
						// null destination makes filter create a new image for the result.
						AffineTransformOp atOp = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
						expImg = atOp.filter(expImg, null);
					}
				}
				if (imgInfo.getIsMirrored() != 0) {
					int w  = expImg.getWidth();
					System.out.println("StorageMsgOut:setPixelData:mirroring orig image:"+w);
					// Maps x to w − x, flipping the image left to right before the filter creates
					// the result.
					AffineTransform at = new AffineTransform(new double[] {-1, 0, 0, 1});
					at.translate(-w, 0.0);
					AffineTransformOp atOp = new AffineTransformOp(at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
					expImg = atOp.filter(expImg, null);
				}
			}
		}

		boolean doSwapRB = false; // double swapping gives again bgr values, flag to avoid it

		// Existing annotations and measurements are painted onto a copy by getPaintedImage; its
		// addAnnotations argument is false, so comment and parameter texts are not added here.
		if (addAnnotations) {
			double calibSize = mainImage.getCImage().getPixelSize_mm();
			int    fontSize  = getScaledFontSize(mainImage);

			expImg = getPaintedImage(mainImage, calibSize, fontSize, false, expImg);

			DataBuffer dbp;
			dbp = expImg.getRaster().getDataBuffer();
			byte[] arrB = null;
			int red, green, blue;
			// For 24-bit three-byte BGR results, the first and third byte of each three-byte group
			// are exchanged in place, walking from the end, giving RGB order; doSwapRB then tells
			// setPixelData24 not to reorder again.
			if (expImg.getType() == BufferedImage.TYPE_3BYTE_BGR && dbp instanceof DataBufferByte &&
					ImageTools.getBitDepth(expImg) == 24) {
				// swap bgr -> rgb in place
				arrB = ((DataBufferByte)dbp).getData();
				for (int i = arrB.length; --i >= 0;) {
					blue = arrB[i--] & 0xFF;
					green   = arrB[i--] & 0xFF;
					red  = arrB[i] & 0xFF;
					arrB[i]  = (byte)((blue) & 0xFF);
					arrB[i + 2]   = (byte)((red) & 0xFF);
				}
				doSwapRB = true;
			}

		}


		int    numBands = mainImage.getNumBands();
		int    bitsPerPixel = mainImage.getBitsPerPixel();
		// Bits per sample decide the representation: 8 gives OB, mono or colour, 16 gives OW,
		// anything else throws; e.g. 24 bits in 3 bands gives 8.
		int    bitsPerSample = bitsPerPixel/numBands;
		byte[] pixArr  = null;

		pixelAtr = null;
		System.out.println("StorageMsgOut:setPixelData:bitsPerSample:"+bitsPerSample+":bitsPerPixel:"+bitsPerPixel+":samplesPerPixel:"+numBands);

		if (bitsPerSample == 8) { // multi-sample RGB 24 bits, mono 8 bits
			pixelAtr = new OtherByteAttribute(TagFromName.PixelData);
			if (numBands == 1) { // mono 8
				pixArr  = ImageTools.getContiguousArray8(expImg);

				System.out.println("StorageMsgOut:setPixelData:PixelData length:"+pixArr.length);
				// DICOM values need an even length, so an odd byte count gets one zero byte
				// appended, e.g. a 3 × 3 image of 9 bytes becomes 10.
				if (pixArr.length%2 != 0) {
					byte[] tmpPixArr = new byte[pixArr.length+1];
					System.out.println("StorageMsgOut:setPixelData:padding uneven PixelData:"+pixArr.length+":"+tmpPixArr.length);
					System.arraycopy(pixArr, 0, tmpPixArr, 0, pixArr.length);
					pixelAtr.setValues(tmpPixArr);
				} else {
					pixelAtr.setValues(pixArr);
				}
			}
			else  {
				// Four-band images are drawn onto an RGB image to drop the alpha channel before
				// writing.
				if (numBands == 4) {
					System.out.println("StorageMsgOut:setPixelData:removing alpha channel");
					BufferedImage alphaRemovedImg = new BufferedImage(expImg.getWidth(), expImg.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D imgG2d = alphaRemovedImg.createGraphics();
					imgG2d.drawImage(expImg,0,0,null);
					imgG2d.dispose();
					setPixelData24(alphaRemovedImg, dicomList, doSwapRB);
				} else { // assume rgb/no need to fix
					setPixelData24(expImg, dicomList, doSwapRB);
				}
				return; // pixel data already added for color images
			}
		}
		else if (bitsPerSample == 16) {
			pixelAtr = new OtherWordAttribute(TagFromName.PixelData);
			short[] shortPixArr  = null;
			// 16-bit samples go out as one contiguous short array; no padding is needed since each
			// sample is two bytes.
			shortPixArr          = ImageTools.getContiguousArray16(expImg);
			pixelAtr.setValues(shortPixArr);
		}
		else {
			throw new Exception("Unsupported pixel count for DICOM image "+bitsPerPixel);
		}

		dicomList.put(pixelAtr);
	}

	/**
	 * Return font size in pixels used on annotations.
	 *
	 * Uses setting 203 as point size.
	 *
	 * @param mainImg
	 * @return
	 */
	public static int getScaledFontSize(CDecodedImage mainImg) {
		// Setting 203 is the point size, default 12, and is reset to 12 when below 1.
		int desiredSize = RxSettings.getGN(203, 12);
		if (desiredSize < 1) {
			desiredSize = 12;
		}
		// font size in pixels = point-size in pixel-calib units
		int defFontInPixels   = (int)((desiredSize*m_PointInMM)/mainImg.getCImage().getCalibScale()+0.5);
		System.out.println("StorageMsgOut:getScaledFontSize:anno config size:"+desiredSize+":pixelsize:"+defFontInPixels);
		return defFontInPixels;

	}

	/**
	 * Render a version of the view with annotations, measurements etc.
	 *
	 * @param mainDecImg
	 * @param mmPerPix
	 * @param fontSize  = font size in image pixels
	 * @param addAnnotations add image comment and parameter texts
	 * @param sourceAwtImg
	 * @return painted image
	 */
	public static BufferedImage getPaintedImage(CDecodedImage mainDecImg, double mmPerPix, int fontSize,
			boolean addAnnotations, BufferedImage sourceAwtImg) {
		int    imgType;
		String  annoStr                = null;
		String  selectionStr           = null;
		Annotation annotation = null;
		Annotation selStr     = null;
		int wImg =  sourceAwtImg.getWidth();
		int hImg =  sourceAwtImg.getHeight();

		Graphics2D g2 = null;   // graphics context for buffered image
		// The image type is taken from the decoded image's current view, not from sourceAwtImg; a
		// custom type becomes 8-bit gray for depths up to 16 bits and RGB above.
		imgType = mainDecImg.getImage().getType();
		CImage mainImg = mainDecImg.getCImage();

		if (imgType ==  BufferedImage.TYPE_CUSTOM) {
			if (ImageTools.getBitDepth(sourceAwtImg) <= 16) {
				imgType = BufferedImage.TYPE_BYTE_GRAY;
			} else {
				imgType = BufferedImage.TYPE_INT_RGB;
			}
		}

		BufferedImage rowImg  = null;
		// The result is compatible with the source; for 16-bit gray it is filled pixel by pixel at
		// the end, for other types ImageView paints directly onto it.
		rowImg  = ImageTools.createCompatibleImage(sourceAwtImg, wImg, hImg);

		// An export-mode ImageView with annotations and measurements shown and no selection, sized
		// to the source, does the painting.
		ImageView altTemp = new ImageView(mainDecImg);
		altTemp.setIsExportMode(true);
		altTemp.setViewSize(wImg, hImg);
		altTemp.setShowAnnotationsMode(true);
		altTemp.setShowMeasurementsMode(true);
		altTemp.resetAnnotationShapes();
		altTemp.deselectAnnotations();

		g2 = rowImg.createGraphics();

		// no annotations if font size is too small
		if (fontSize >=6) {
			Font serifFont = new Font("afont", Font.PLAIN, fontSize);
			g2.setFont(serifFont);

			altTemp.setIsPrinting(false);
			// Colour output enables colour drawing; single-component output draws in black and
			// white.
			if (rowImg.getColorModel().getNumColorComponents() > 1) {
				altTemp.setIsBW(false);
			}
			else {
				altTemp.setIsBW(true);
			}
			if (addAnnotations) {
				annoStr = mainImg.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
				selectionStr = mainImg.getImageParamString();
				int txtX = 0;
				int txtY = 0;
				int annotationFontHeightInPix = fontSize;

				// Text height in pixels from the font metrics of X, used to place the parameter
				// text one line above the bottom edge.
				if ((annoStr != null || selectionStr != null)) {
					annotationFontHeightInPix = (int)g2.getFontMetrics(serifFont)
							.getStringBounds("X", g2).getHeight();
				}
				// Texts are added to the image as selected annotations of type 11 and set to
				// status 3 at the end of this method.
				if (annoStr != null && annoStr.length() > 0) { // comment text at the top
					annotation = new Annotation();
					annotation.setAnnotationType(11);
					annotation.setX1(txtX);
					annotation.setY1(txtY);
					annotation.setX2(txtX);
					annotation.setY1(txtY);
					annotation.setAnnotationText(annoStr);
					annotation.setClean();
					CAnnotation tmpObj = new CAnnotation(annotation, null);
					tmpObj.setSelected(true);
					mainImg.addAnnotation(tmpObj);
				}

				if (selectionStr != null && selectionStr.length() > 0) { // parameter text at the bottom
					selStr = new Annotation();
					selStr.setAnnotationType(11);
					selStr.setX1(txtX);
					selStr.setY1(hImg - annotationFontHeightInPix);
					selStr.setX2(txtX);
					selStr.setY1(hImg - annotationFontHeightInPix);
					selStr.setAnnotationText(selectionStr);
					selStr.setClean();
					CAnnotation tmpObj = new CAnnotation(selStr, null);
					tmpObj.setSelected(true);
					mainImg.addAnnotation(tmpObj);
				}
			}
		}

		BufferedImage imgTable = null;

		int bkgdColor = 128;
		// 16 bit gray images are painted on an 8 bit copy filled with the average gray value
		if (imgType == BufferedImage.TYPE_USHORT_GRAY) {
			short[] imgArr = null;
			int i;
			imgArr      = ((DataBufferUShort)sourceAwtImg.getRaster().getDataBuffer()).getData();
			double totalSum = 0;
			int  pixCount = sourceAwtImg.getWidth()*sourceAwtImg.getHeight();
			for (i=0; i < pixCount; i++) {
				// The average is taken on values divided by 16, an 8-bit scale for 12-bit data,
				// e.g. a mean raw value of 2048 gives gray 128; the copy is filled with it so
				// painted pixels can be told apart.
				totalSum+= (imgArr[i]/16);
			}
			bkgdColor = (int)(totalSum/(sourceAwtImg.getWidth()*sourceAwtImg.getHeight()));
			imgTable = new BufferedImage(wImg, hImg, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D pg2 = imgTable.createGraphics();
			pg2.setColor(new Color(bkgdColor, bkgdColor, bkgdColor));
			pg2.fillRect(0, 0, wImg, hImg);
			pg2.setFont(g2.getFont());
			// ImageView draws onto this gray copy through pg2; the original g2 is disposed and
			// replaced.
			altTemp.setScaledImage(imgTable);
			g2.dispose();
			g2 = pg2;
		}
		else {
			altTemp.setScaledImage(sourceAwtImg);
		}
		// Paints the view's overlays over the whole image area.
		altTemp.paintImage(g2, new Rectangle(0, 0, wImg, hImg), false);
		g2.dispose();

		// merge painted pixels into the 16 bit result, keep source pixels elsewhere
		if (imgType ==  BufferedImage.TYPE_USHORT_GRAY) {
			byte[]  imgTable8Arr      = ((DataBufferByte)imgTable.getRaster().getDataBuffer()).getData();
			short[] rowImgArr         = ((DataBufferUShort)rowImg.getRaster().getDataBuffer()).getData();
			short[] wImgArray         = ((DataBufferUShort)sourceAwtImg.getRaster().getDataBuffer()).getData();
			int     k = wImg*hImg;
			// Any 8-bit pixel that differs from the background is taken as painted and scaled back
			// by 16, e.g. 255 becomes 4080; others copy the source value, so overlay pixels that
			// equal the background gray are lost.
			while (--k >= 0) {
				int pix8         = imgTable8Arr[k] & 0xFF;
				if (pix8 != bkgdColor) {
					rowImgArr[k] = (short)(pix8*16);
					continue;
				}
				rowImgArr[k] = wImgArray[k];
			}

		}

		// drop the added annotations when done
		altTemp.resetAnnotationShapes();
		if (annotation != null) {
			annotation.setStatus(3);
			annotation.setClean();
		}
		if (selStr != null) {
			selStr.setStatus(3);
			selStr.setClean();
		}
		return rowImg;
	}

	/**
	 * Save 24 bit RGB pixels into AttributeList.
	 *
	 * BGR images are reordered to RGB unless already swapped.
	 *
	 * @param rawImg
	 * @param dicomList
	 * @param doSwap true if the pixels are already in rgb order
	 */
	private static void setPixelData24(BufferedImage rawImg, AttributeList dicomList, boolean doSwap) throws Exception {

		int w = rawImg.getWidth();
		int h = rawImg.getHeight();
		byte[]  rgbOne = null;
		rgbOne         = ImageTools.getContiguousArray24(rawImg);

		Raster  srcRaster        = rawImg.getRaster();
		int        planes = srcRaster.getNumBands();
		int        len    = rgbOne.length;
		byte[]     output = null;
		int        size   = 0;
		// check raster size
		size       = (w*h*planes);
		// Bytes are written only when the raster has three bands and the contiguous array holds
		// exactly w × h × 3 bytes; otherwise no pixel data attribute is added.
		if (planes == 3 && len == size) { // byte data -> triplets
			output     = new byte[size];
			// BGR images not already swapped have each triplet reversed into RGB; all other images
			// are copied as they are.
			if (rawImg.getType() == BufferedImage.TYPE_3BYTE_BGR && !doSwap) {
				int p, r,g,b, k = 0;
				for (p = 0; p < len; p+=3) {
					b = rgbOne[p];
					g = rgbOne[p+1];
					r = rgbOne[p+2];
					output[k++] = (byte)r;
					output[k++] = (byte)g;
					output[k++] = (byte)b;
				}
			} else {
				for (int i=0; i < len; i++)
					output[i] = rgbOne[i];
			}

			OtherByteAttribute pixelAtr = new OtherByteAttribute(TagFromName.PixelData);
			// Padded to even length like the mono case; w × h × 3 is odd when both sides are odd,
			// e.g. 3 × 3 gives 27 bytes, padded to 28.
			if (output.length%2 != 0) {
				byte[] tmpPixArr = new byte[output.length+1];
				System.arraycopy(output, 0, tmpPixArr, 0, output.length);
				pixelAtr.setValues(tmpPixArr);
			} else {
				pixelAtr.setValues(output);
			}
			dicomList.put(pixelAtr);
		}

	}

	/**
	 * Converts a raw CT volume: reads 501 × 501 slices of 16-bit big-endian values from the file
	 * named by the first argument or a built-in default, saves each slice as a TIFF, then exports
	 * every slice as a single-frame CT file and the whole volume as one enhanced CT file.
	 */
	public static void main(String[] args) {


		int numFrames = 501;
		String fileName = "c:/temp/i75.img.rec";
		if (args != null && args.length > 0) {
			fileName = args[0];
		}
		File f = new File(fileName);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (Exception ex) {
			System.out.println(ex);
			System.exit(0);
		}
		// 501 × 501 = 251001 pixels per slice, 502002 bytes per slice.
		int numPix = numFrames*numFrames; // 2d slice pixel amount
		int numBytes = numPix*2;
		int totNumPix = numPix*numFrames;
		int sc = 0;
		RawImage ret = null;

		short[] pixels = new short[totNumPix];
		byte[] buf = new byte[numBytes]; // 16 bit = 2 * 8 bits

		BufferedImage bi = null;
		short grayVal = 0;
		int id = 0;
		int y = 0;
		int frNum = 0;
		boolean tmpUseRendered = true;

		try {
			do {
				bi = new BufferedImage(501,501,BufferedImage.TYPE_USHORT_GRAY);
				DataBuffer db = bi.getRaster().getDataBuffer();
				short[]         arr16b = ImageTools.getArray16(db);

				id = 0;
				// A short read ends the loop, so frNum counts only complete slices.
				if (fis.read(buf, 0, numBytes) != numBytes) { // read 1 slice into buf
					System.out.println("Done");
					break;
				}
				for (y=0; y < numPix; y++) { // big endian 16 bit values
					// Two bytes per pixel, high byte first, e.g. bytes 0x01 0x02 give 258.
					grayVal = (short)(((buf[id++]&0xFF)<<8)+(buf[id++]&0xFF));

					pixels[sc++] = grayVal;

					arr16b[y] = grayVal;
				}
				frNum++;
				String fName = "c:/temp/frames/"+frNum+".tif";
				ImageIO.write(bi, "tif", new File(fName));
				System.out.println("Frames "+frNum);
			} while (true);
		} catch (Exception ex) {
			System.out.println(ex);
		}

		// The RawImage holds frNum frames of 501 × 501; scaleTo12 is applied before export.
		ret = new RawImage(numFrames, numFrames, frNum, pixels, null);
		ret.scaleTo12();
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_CBCT);
		info.setImageSource(CImage.SOURCE_PM_SENSOR);
		CImage img = new CImage(info, null);
		CDecodedImage dImg = new CDecodedImage(img);
		img.setRawImage(ret);
		Person pers = new Person();
		pers.setLastName("Last");
		pers.setFirstName("First");
		CPatient cPat = new CPatient(pers, null);
		Template templ = new Template();
		templ.setDescription("Template");
		CTemplate templP = new CTemplate(templ);
		Study cTem = new Study();
		String[] sopClasses = null;
		String[] modalities = null;
		CStudy cStudy = new CStudy(cTem, templP);
		AttributeList dcmAttriList = null;
		try {

			for (int g = frNum-1; g >= 0; g--) {
				dcmAttriList = new AttributeList();
				// Slices go from last to first with g as frameNum and frNum − g as idxz; with 500
				// frames, g 499 gets UID suffix and instance number 499, while g 0 falls back to
				// idxz 500 for both. tmpUseRendered makes the rendered view the pixel source.
				makeStorageMsg(cPat, dImg, tmpUseRendered, g, (frNum-g), cStudy, dcmAttriList, false, sopClasses, modalities);
				FileMetaInformation.addFileMetaInformation(dcmAttriList, TransferSyntax.ExplicitVRLittleEndian, "ROMEXIS");
				String graStr = StrTools.addLeadingZeros(Integer.toString(g+1), 3);
				dcmAttriList.write("c:/temp/slices/pmct_"+graStr+".dcm", TransferSyntax.ExplicitVRLittleEndian, true, true);

			}
			dcmAttriList = new AttributeList();
			// frameNum -1 selects the enhanced CT class for an image with a raw volume, and then
			// the whole-volume pixel data.
			makeStorageMsg(cPat, dImg, tmpUseRendered, -1, -1, cStudy, dcmAttriList, false, sopClasses, modalities);
			FileMetaInformation.addFileMetaInformation(dcmAttriList, TransferSyntax.ExplicitVRLittleEndian, "ROMEXIS");
			dcmAttriList.write("c:/temp/pm_mfct.dcm", TransferSyntax.ExplicitVRLittleEndian, true, true);
		} catch (Exception ex2) {
			System.out.println(ex2);
			System.exit(0);
		}
	}

}
