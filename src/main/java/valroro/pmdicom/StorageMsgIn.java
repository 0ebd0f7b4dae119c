/*
 * Converts a parsed DICOM attribute list into the application's patient and image objects.
 * patientFromAttribList fills a Person from the patient tags and splits the caret-separated name
 * with parsePersonName. cdimageFromAttribList first rejects non-image SOP classes. It then decodes
 * the pixels into either a raw 16-bit multiframe buffer or a BufferedImage, and fills an ImageInfo
 * with date, time, type, pixel size and tooth mask. It wraps that ImageInfo and the given bytes in
 * a CImage and copies standard and private tags onto it as attributes. The private helpers each
 * read one group of tags and write into the ImageInfo, CImage or CDecodedImage they are given; the
 * class keeps no state between calls.
 */
package valroro.pmdicom;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.SOPClass;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.SpecificCharacterSet;
import com.lansazo.dicom.TagFromName;
import com.lansazo.display.SourceImage;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Locale;

import valroro.types.DcmConstants;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.ToothMask;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class StorageMsgIn {

	/**
	 * The class has only static methods, and this private constructor keeps callers from creating
	 * instances.
	 */
	private StorageMsgIn()
	{
	}

	/**
	 * Builds a patient from the patient module tags. Absent tags leave the matching Person field
	 * unset or set it to null. First and last name are the exception: they end up as empty strings
	 * rather than null.
	 */
	public static CPatient patientFromAttribList(AttributeList list)
	{
		Person person = new Person();
		
		
		String s = null;
		// An absent or empty ID leaves the external ID unset; a present one is trimmed before it
		// is stored.
		s = Attribute.getSingleStringValueOrEmptyString(list,TagFromName.PatientID);
		if (s!= null && s.length() > 0)
		{
			person.setExternalID(s.trim());
		}
		
		s = Attribute.getSingleStringValueOrNull(list, TagFromName.OtherPatientID);
		person.setOtherID(s);
		
		// TODO ideographic, phonetic name, name-prefix
		
		String fullname = null;
		// If reading the name throws, the exception is only logged and fullname stays null, which
		// selects the byte-level decoding below.
		try
		{
			fullname = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.PatientName);
		}
		catch(Exception e1)
		{
			System.out.println("StorageMsgIn:patientFromAttribList:PatientName:"+e1);
		}
		
		if (fullname == null)
		{
			// try again, decoding the raw bytes with the attribute's character set
			Attribute a = list.get(TagFromName.PatientName);
			System.out.println("StorageMsgIn:patientFromAttribList:PatientName:"+a.getClass().getName());
			if (a instanceof PersonNameAttribute )
			{
				PersonNameAttribute personNameAttribute =  (PersonNameAttribute)a;
				SpecificCharacterSet specificCharacterSet = personNameAttribute.getSpecificCharacterSet();
		      	// Decodes the stored bytes with the attribute's own character set. If that fails,
		      	// the placeholder 'dicom^error' is used, which parsePersonName splits into last
		      	// name 'dicom' and first name 'error'.
		      	try
		      	{
		      		fullname = specificCharacterSet.translateByteArrayToString(personNameAttribute.getByteValues(),0,personNameAttribute.getByteValues().length);
		      	}
		      	catch (DicomException e2)
		        {
		        	fullname = "dicom^error";
		        }
			}
		}
		
		if (fullname != null)
		{
			parsePersonName(fullname, person);
		}
		
		s = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientBirthName);
		if (s != null)
		{
			person.setMaidenName(s.trim());
		}
		
		// The birth date is stored as the integer of its digits, so an eight-digit YYYYMMDD string
		// becomes that eight-digit number. A value with non-digits is logged and the date stays
		// unset.
		s = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientBirthDate);
		if (s != null && s.length() > 0)
		{
			try
			{
				int pbday = Integer.parseInt(s);
				person.setDateOfBirth(pbday);
			}
			catch (NumberFormatException e)
			{
				System.out.println("StorageMsgIn:patientFromAttribList:PatientBirthDate format error:"+s);
			}
			
		}
		
		s = Attribute.getSingleStringValueOrNull(list, TagFromName.PatientSex);
		person.setGender(s);
		
		
		// TODO patientAge, patientSize
		
		// TODO patientWeight (Kg) ???
		
		// TODO comments
		
		// TODO ethnicGroup??
		
		s = Attribute.getSingleStringValueOrNull(list, TagFromName.Occupation);
		person.setOccupation(s);
		
		// These defaults keep the names non-null. An empty name string splits into one empty part,
		// so after parsing usually only the first name can still be null here.
		if (person.getFirstName() == null)
		{
			person.setFirstName("");
		}
		
		if (person.getLastName() == null)
		{
			person.setLastName("");
		}
		
		
		return new CPatient(person, null);
	}
	
	
	
	/**
	 * Same as the three-argument form with modalityTest false, so missing pixel data raises
	 * DicomException.
	 */
	public static CDecodedImage cdimageFromAttribList(AttributeList list, byte[] data) throws Exception
	{
		return cdimageFromAttribList(list,data,false);
	}
	
	/**
	 * Builds a decoded image from the attribute list; data is passed unchanged to the CImage
	 * constructor. ImageInfo is completed before the CImage is created. The CDecodedImage wraps
	 * that CImage before pixels, CT parameters and inversion are applied through it. With
	 * modalityTest true, an image without decodable pixels is still returned with its metadata.
	 */
	public static CDecodedImage cdimageFromAttribList(AttributeList list, byte[] data, boolean modalityTest) throws Exception
	{
		ImageInfo info = null;
		
		String sop = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.SOPClassUID);
		if (!SOPClass.isImageStorage(sop))
		{
			throw new DicomException("Data does not represent an image file:"+sop);
		}
		
		BufferedImage bimg = null;
		RawImage rimg = null;
		info = new ImageInfo();
		// Missing size tags default to 0. Samples per pixel defaults to 1, so the bit depth below
		// then equals BitsAllocated alone.
		int columns = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
		int rows = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
		int bps = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 0);
		int spp = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel, 1);
		boolean planar = false;
		if (spp > 1)
		{
			int pc = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PlanarConfiguration, 0);
			if (pc == 1)
			{
				planar = true;
			}
		}
		
		// A missing NumberOfFrames counts as one frame, which sends the image down the SourceImage
		// path.
		int frames = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1);
		// 16-bit multiframe, always decode ourselves 
		if (frames > 1 && bps == 16)
		{
			// Multiframe 16-bit data bypasses SourceImage and becomes a RawImage. If the PixelData
			// tag is absent, rimg stays null.
			Attribute raw = list.get(TagFromName.PixelData);
			if (raw != null)
			{
				// -99999 marks a missing RescaleIntercept. In that case, and for intercepts of
				// -1000 or -1024, the samples are kept as stored.
				double intercept = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.RescaleIntercept, -99999d);
				
				if (raw instanceof PixelDataAttribute)
				{
					// Two-dimensional sample array; every element of every row gets the same shift
					// as in the flat case below.
					short[][] shdata = ((PixelDataAttribute)raw).getPixelValues();
					if (intercept != -99999d)
					{
						Double hvrescaleConstant = -1000d;
						if (intercept != hvrescaleConstant && intercept != -1000 && intercept != -1024)
						{
							// Adds (intercept + 1000) to each sample, so applying -1000 afterwards
							// gives the same value as applying the original intercept. Example:
							// intercept 0 gives a shift of 1000, so a stored 200 becomes 1200;
							// intercept -500 gives +500. The shift is cast to short, and the
							// compound addition wraps past 32767.
							short dslope = (short) (intercept - hvrescaleConstant);
							for (int f = 0; f < shdata.length; f++)
							{
								for (int i = 0; i < shdata[f].length; i++)
								{
									shdata[f][i] += dslope;
								}
							}
						}
					}

					
					rimg = new RawImage(columns, rows, frames, shdata, null);
				}
				else
				{
					// Other attribute types give one flat short array, which is handed to RawImage
					// with the same column, row and frame counts.
					short [] shdata = raw.getShortValues();
					if (intercept != -99999d)
					{
						Double hvrescaleConstant = -1000d;
						if (intercept != hvrescaleConstant && intercept != -1000 && intercept != -1024)
						{
							short dslope = (short) (intercept - hvrescaleConstant);
							for (int i = 0; i < shdata.length; i++)
							{
								shdata[i] += dslope;
							}
						}
					}
					rimg = new RawImage(columns, rows, frames, shdata, null);
				}
			}
		}
		else if (bimg == null)
		{
			// All other images are decoded by SourceImage, and only the first BufferedImage it
			// returns is kept.
			SourceImage si = new SourceImage(list);
			
			if (si != null)
			{
				BufferedImage [] srcArr = si.getBufferedImages();
				if (srcArr != null && srcArr.length > 0)
				{
					bimg = srcArr[0];
					// channel order of 3-sample images is swapped
					if (spp == 3)
					{
						ImageTools.swapRgb(bimg);
					}
				}
			}
		}
		
		
		// missing image data is tolerated when testing the modality
		if (bimg == null && rimg == null && !modalityTest)
		{
			throw new DicomException("Data does not represent an image file");
		}
		
		if (bimg != null)
		{
			// TYPE_CUSTOM images are only logged and are passed on unchanged.
			int itype = bimg.getType();
			if (itype == BufferedImage.TYPE_CUSTOM)
			{
				System.out.println("Dcm Image Type "+itype);
			}
		}

		
		// MONOCHROME1 marks the image for inversion. A missing tag counts as MONOCHROME2, which
		// means not inverted.
		boolean inverted = (Attribute.getSingleStringValueOrDefault(list, TagFromName.PhotometricInterpretation, "MONOCHROME2").equals("MONOCHROME1"));
		// Bit depth is bits allocated times samples per pixel, e.g. 8 x 3 = 24 for colour and 16 x
		// 1 = 16 for grey.
		info.setBitDepth(bps*spp);
		
		// TODO other formats like JPG, PNG???????
		info.setImageFormat("dcm");
		// TODO what about other image sources?
		info.setImageSource(CImage.SOURCE_DICOM);
		int imgdate = getDateForImage(list);
		info.setImageDate(imgdate);
		int imgtime = getTimeForImage(list);
		info.setImageTime(imgtime);
		String modality = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.Modality);
		// Only the presence of SliceThickness matters here; it lets a single-frame SC image be
		// classed as CBCT.
		boolean sthk = (Attribute.getSingleStringValueOrNull(list, TagFromName.SliceThickness) != null) ? true : false;  
		int itype = getImageTypeByModality(modality, columns, rows, frames, sthk);
		info.setImageType(itype);
		// TODO currently assuming the same value for x and y, customer dependant
		int psiz = getPixelSize(list,TagFromName.ImagerPixelSpacing);
		info.setPixelSize(psiz);
		if (info.getPixelSize() == 0)
		{
			if (frames > 1)
			{
				psiz = getPixelSizeEnhCT(list);
				info.setPixelSize(psiz);
				if (info.getPixelSize() == 0)
				{
					info.setPixelSize(getPixelSize(list,TagFromName.PixelSpacing));
				}
			}
			else
			{
				info.setPixelSize(getPixelSize(list,TagFromName.PixelSpacing));
			}
		}
		
		// The tooth mask is read only for the intraoral modality code IO.
		if (modality.equals("IO"))
		{
			int teethmask = getToothMask(list);
			info.setToothMask(teethmask);
		}
		if (info.getImageType() == CImage.TYPE_CBCT)
		{
			if (frames > 1)
			{
				info.setImageSubType(CImage.IST_3D_IMAGE);
			}
			else
			{
				info.setImageSubType(CImage.IST_2D_SNAPHSOT);
			}
		}
		
		// TODO aimg parameter!!!
		CImage cimg = new CImage(info, data);
		// Unlike the integer pixel size, the calibrated scale keeps PixelSpacing as a raw double.
		// It is stored only when positive, because -1 marks an absent tag.
		double imgres = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.PixelSpacing, -1d);
		if (imgres > 0)
		{
			cimg.replaceAttribute(CImage.AT_CALIBRATED_SCALE, imgres);
		}
		
		if (list.get(TagFromName.SliceLocation) != null)
		{
			cimg.replaceAttribute(CImage.AT_SLICE_LOCATION, Attribute.getSingleDoubleValueOrDefault(list, TagFromName.SliceLocation, -1d));
			cimg.getAttrib(CImage.AT_SLICE_LOCATION).setIntValue(1);
		}
		
		
		// DICOM UIDs are kept to relate images to each other
		cimg.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID, Attribute.getSingleStringValueOrNull(list, TagFromName.SOPInstanceUID));
		
		// Each of the following tags is copied only when present, so an absent tag adds no
		// attribute.
		String ui = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyInstanceUID);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, ui);
		}
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesInstanceUID);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, ui);
		}
		
		String sid = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyID);
		if (sid != null)
		{
			cimg.replaceAttribute(CImage.AT_STUDY_ID, sid);
		}
		String snum = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesNumber);
		if (snum != null)
		{
			cimg.replaceAttribute(CImage.AT_SERIES_NUMBER, snum);
		}
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.AccessionNumber);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_ACCESSION_NUMBER, ui);
		}
		
		
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.ReferringPhysicianName);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, ui);
		}
		
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.RequestingPhysician);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, ui);
		}
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.PerformingPhysicianName);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, ui);
		}
		
		if (modality != null)
		{
			cimg.replaceAttribute(CImage.AT_MODALITY, modality);
		}
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyDescription);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, ui);
		}
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.Manufacturer);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_MANUFACTURER, ui);
		}
		
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.ManufacturerModelName);
		if (ui != null)
		{
			cimg.replaceAttribute(CImage.AT_MANUFACTURER_MODEL, ui);
		}
		
		// The wrapper is created before pixels are attached, so the CT z coordinate and slice
		// thickness can be written through it.
		CDecodedImage cdec = new CDecodedImage(cimg);
		
		getImageParams(list,cimg);
		
		// CT parameters are read only for images classed as CBCT, which also covers SC images with
		// several frames or a slice thickness.
		if (itype == CImage.TYPE_CBCT)
		{
			getStandardCTParams(list,cdec);
			int calcThickness = 0;
			if (frames > 1)
			{
				boolean vflip = getVerticalFlipEnhCT(list);
			}
		}
		
		// Raw 16-bit data takes precedence, and a BufferedImage is attached only when no RawImage
		// exists. The second argument is false only for CBCT images.
		if (rimg != null)
		{
			cimg.setRawImage(rimg);
		}
		else if (bimg != null)
		{
			cdec.setImage(bimg, itype != CImage.TYPE_CBCT);
		}
		
		// Inversion is applied to the BufferedImage after it has been attached to the wrapper.
		if (inverted && bimg != null) // TODO invert for cases when bimg is null???
		{
			cdec.invertOrig();
		}
		
		
		// override img comments parameter anyway
		ui = Attribute.getSingleStringValueOrNull(list, TagFromName.ImageComments);
		// The first non-empty value wins: ImageComments, then StudyComments, then
		// SeriesDescription. If all three are empty, no comment attribute is written here.
		if (ui != null && ui.length() > 0)
		{
			cimg.replaceAttribute(CImage.AT_IMAGE_COMMENTS,ui);
		}
		else
		{
			ui = Attribute.getSingleStringValueOrNull(list, TagFromName.StudyComments);
			if (ui != null && ui.length() > 0)
			{
				cimg.replaceAttribute(CImage.AT_IMAGE_COMMENTS,ui);
			}
			else
			{
				ui = Attribute.getSingleStringValueOrNull(list, TagFromName.SeriesDescription);
				if (ui != null && ui.length() > 0)
				{
					cimg.replaceAttribute(CImage.AT_IMAGE_COMMENTS,ui.toString());
				}
			}
		}
		
		
		
		// Private tags are read inside a try block, so a failure is printed and the image is still
		// returned. Attributes set before the failure remain on it.
		try
		{
			Attribute priv_providerId = null;
			Attribute priv_scannerId = null;
			Attribute priv_clinicId = null;
			String providerId = null;
			String scannerId = null;
			String clinicId = null;
			
			Attribute priv_stud_template_descr = null;
			Attribute priv_stud_template_order = null;
			String stud_template_descr = null;
			int stud_template_order = 0;
			
			// Private tags are looked up by group and element constants, and a value is read only
			// when its tag exists.
			priv_providerId = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_PROVIDERID_TAG));
			if (priv_providerId != null)
			{
				providerId = priv_providerId.getSingleStringValueOrNull();
			}
			
			priv_scannerId = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_SCANNERID_TAG));
			if (priv_scannerId != null)
			{
				scannerId = priv_scannerId.getSingleStringValueOrNull();
			}
			
			priv_clinicId = list.get(new AttributeTag(DcmConstants.VGR_PRIVATE_GROUP,DcmConstants.VGR_PRIVATE_CLINICID_TAG));
			if (priv_clinicId != null)
			{
				clinicId = priv_clinicId.getSingleStringValueOrNull();
			}
			
			priv_stud_template_descr = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_DESCRIPTION));
			if (priv_stud_template_descr != null)
			{
				stud_template_descr = priv_stud_template_descr.getSingleStringValueOrNull();
			}
			
			priv_stud_template_order = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP, DcmConstants.RX_PRIVATE_STUDY_TEMPLATE_ORDER_NUMBER));
			if (priv_stud_template_order != null)
			{
				// The order number defaults to 0 and only positive values are stored, so 0 and
				// negative numbers count as absent.
				stud_template_order = priv_stud_template_order.getSingleIntegerValueOrDefault(0);
			}
			
			if (providerId != null)
			{
				cimg.replaceAttribute(CImage.AT_PROVIDER_ID,providerId);
			}
			
			
			if (scannerId != null)
			{
				cimg.replaceAttribute(CImage.AT_SCANNER_ID,scannerId);
			}
			
			if (clinicId != null)
			{
				cimg.replaceAttribute(CImage.AT_CLINIC_ID,clinicId);
			}
			
			
			if (stud_template_descr != null)
			{
				cimg.replaceAttribute(CImage.AT_TEMPLATE_DESCRIPTION,stud_template_descr);
			}
			if (stud_template_order > 0)
			{
				cimg.replaceAttribute(CImage.AT_STUDY_ORDER,stud_template_order);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
		
		// Second private block, for the SMARTPAN and reslicer tags; a failure here is likewise
		// only printed.
		try
		{
			Attribute priv_smartpan_iuid = null;
			Attribute priv_smartpan_lay = null;
			Attribute priv_smartpan_slice = null;
			String smartpan_iuid = null;
			String smartpan_lay = null;
			String smartpan_slice = null;
			
			priv_smartpan_iuid = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_SMARTPAN_INSTANCE_UID));
			if (priv_smartpan_iuid != null)
			{
				smartpan_iuid = priv_smartpan_iuid.getSingleStringValueOrNull();
			}
			
			priv_smartpan_lay = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_SMARTPAN_LAYER));
			if (priv_smartpan_lay != null)
			{
				smartpan_lay = priv_smartpan_lay.getSingleStringValueOrNull();
			}
			
			priv_smartpan_slice = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_SMARTPAN_SLICE));
			if (priv_smartpan_slice != null)
			{
				smartpan_slice = priv_smartpan_slice.getSingleStringValueOrNull();
			}
			
			if (smartpan_iuid != null)
			{
				cimg.replaceAttribute(CImage.AT_SMARTPAN_INSTANCE_UID,smartpan_iuid);
			}
			
			
			if (smartpan_lay != null)
			{
				try
				{
					// Layer and slice must parse as integers. A non-numeric value is skipped
					// silently and no attribute is stored for it.
					int n_smartpan_lay = Integer.parseInt(smartpan_lay);
					cimg.replaceAttribute(CImage.AT_SMARTPAN_LAYER,n_smartpan_lay);
				}
				catch (NumberFormatException e1)
				{
					
				}
			}
			
			
			if (smartpan_slice != null)
			{
				try
				{
					int n_smartpan_slice = Integer.parseInt(smartpan_slice);
					cimg.replaceAttribute(CImage.AT_SMARTPAN_SLICE,n_smartpan_slice);
				}
				catch (NumberFormatException e1)
				{
					
				}
			}
			
			/////////////////////// RESLICER RESULT/////////////////////////////////////////
			
			Attribute priv_reslicer_iuid = null;
			Attribute priv_reslicer_slice = null;
			String reslicer_iuid = null;			
			String reslicer_slice = null;
			
			priv_reslicer_iuid = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_RESLICER_INSTANCE_UID));
			if (priv_reslicer_iuid != null)
			{
				reslicer_iuid = priv_reslicer_iuid.getSingleStringValueOrNull();
			}
			
			priv_reslicer_slice = list.get(new AttributeTag(DcmConstants.RX_PRIVATE_IMAGE_GROUP,DcmConstants.RX_PRIVATE_RESLICER_SLICE));
			if (priv_reslicer_slice != null)
			{
				reslicer_slice = priv_reslicer_slice.getSingleStringValueOrNull();
			}
			
			if (reslicer_iuid != null)
			{
				cimg.replaceAttribute(CImage.AT_RESLICER_INSTANCE_UID,reslicer_iuid);
			}
			
			
			
			if (reslicer_slice != null)
			{
				try
				{
					int n_reslicer_slice = Integer.parseInt(reslicer_slice);
					cimg.replaceAttribute(CImage.AT_RESLICER_SLICE,n_reslicer_slice);
				}
				catch (NumberFormatException e1)
				{
					
				}
				
				// Logged whenever a reslicer slice tag is present, even if it failed to parse; the
				// UID in this message may be null.
				System.out.println("StorageMsgIn:cdimageFromAttribList:Reslicer:"+reslicer_iuid+":"+reslicer_slice);
			}
			
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		
		
		return cdec;
	}
	
	/**
	 * Returns the first non-blank of AcquisitionDate, ContentDate and StudyDate as the integer of
	 * its digits, or 0 when all are blank. The parse is not guarded, so a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static int getDateForImage(AttributeList list)
	{
		String s = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionDate);
		if (s == null || s.trim().length() < 1)
		{
			s = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentDate);
		}
		if (s == null || s.trim().length() < 1)
		{
			s = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyDate);
		}
		int imagedate = 0;
		if (s != null && s.length() > 0)
		{
			imagedate = Integer.parseInt(s);
		}
		return imagedate;
	}
	
	/**
	 * Uses the same fallback order as the date, with AcquisitionTime, ContentTime and StudyTime.
	 * Only the first six characters (HHMMSS) are kept and then multiplied by 1000, e.g.
	 * '101530.25' becomes 101530 and then 101530000. A value shorter than six characters, or with
	 * non-digits in them, throws inside the try and yields 0.
	 */
	public static int getTimeForImage(AttributeList list)
	{
		String s = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.AcquisitionTime);
		if (s == null || s.trim().length() < 1)
		{
			s = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.ContentTime);
		}
		if (s == null || s.trim().length() < 1)
		{
			s = Attribute.getSingleStringValueOrEmptyString(list, TagFromName.StudyTime);
		}
		int imagetime = 0;
		if (s != null && s.length() > 0)
		{
			try
			{
				s = s.trim().substring(0,6);
				imagetime = Integer.parseInt(s);
				imagetime *= 1000;
			}
			catch (Exception e)
			{
				
			}
		}
		return imagetime;
	}
	
	/**
	 * Parses the tag's string value and returns it times 1000, rounded by adding 0.5 before
	 * truncation, e.g. '0.139' gives 139 and '0.25' gives 250. A missing or unparsable value gives
	 * 0, which callers treat as a sign to try the next source.
	 */
	private static int getPixelSize(AttributeList list, AttributeTag attrTag)
	{
		String s = Attribute.getSingleStringValueOrNull(list, attrTag);
		int  psiz = 0;
		if (s != null)
		{
			try
			{
				psiz = (int)((Double.parseDouble(s)*1000)+0.5);
			}
			catch (Exception e)
			{
				
			}
		}
		return psiz;
	}
	
	/**
	 * Looks for PixelSpacing inside the PixelMeasuresSequence items of the shared functional
	 * groups. Within one shared item, the last spacing above 0.0001 wins, and the outer loop stops
	 * at the first shared item that produced a size. The casts assume both tags hold sequences.
	 */
	private static int getPixelSizeEnhCT(AttributeList list)
	{
		int  psiz = 0;
		Attribute shared = list.get(TagFromName.SharedFunctionalGroupsSequence);
		if (shared == null)
		{
			return 0;
		}
		for(Iterator i = ((SequenceAttribute)shared).iterator(); i.hasNext();)
		{
			SequenceItem item = (SequenceItem)i.next();
			AttributeList currentItemList = item.getAttributeList();
			
			Attribute attr = currentItemList.get(TagFromName.PixelMeasuresSequence);
			if (attr != null)
			{
				SequenceAttribute attrSeq = (SequenceAttribute)attr;
				for(Iterator it = attrSeq.iterator(); it.hasNext();)
				{
					item = (SequenceItem)it.next();
					currentItemList = item.getAttributeList();
					double d = Attribute.getSingleDoubleValueOrDefault(currentItemList,TagFromName.PixelSpacing,0.0d);
					if (d > 0.0001d)
					{
						psiz = (int)((d*1000)+0.5);
					}
				}
				
			}
			if (psiz > 0)
			{
				break;
			}
		}
		return psiz;
	}
	
	/**
	 * Walks the per-frame functional groups and compares the z component of ImagePositionPatient
	 * for the first two frames whose z is positive. Returns true when the second is greater, e.g.
	 * z values -3, 12.5, 14 give true while 14, 12.5 give false. Fewer than two positive z values
	 * give false, and read errors on a position are ignored.
	 */
	private static boolean getVerticalFlipEnhCT(AttributeList list)
	{
		double[] pv_arr = null;
		int ahz = 0;
		double z;
		double pv = -1d;
		Attribute shared = list.get(TagFromName.PerFrameFunctionalGroupsSequence);
		if (shared == null)
		{
			return false;
		}
		for(Iterator i = ((SequenceAttribute)shared).iterator(); i.hasNext();)
		{
			SequenceItem item = (SequenceItem)i.next();
			AttributeList currentItemList = item.getAttributeList();
			
			Attribute attr = currentItemList.get(TagFromName.PlanePositionSequence);
			if (attr != null)
			{
				SequenceAttribute attrSeq = (SequenceAttribute)attr;
				for(Iterator it = attrSeq.iterator(); it.hasNext();)
				{
					item = (SequenceItem)it.next();
					currentItemList = item.getAttributeList();
					if (currentItemList != null)
					{
						Attribute ipp = currentItemList.get(TagFromName.ImagePositionPatient);
						if (ipp != null)
						{
							try
							{
								pv_arr = ipp.getDoubleValues();
								if (pv_arr != null)
								{
									z = pv_arr[2]; // TODO Y???
									// compare the first two positive z positions
									if (z > 0 && pv > 0)
									{
										return z > pv;
									}
									if (z > 0)
									{
										pv = z;
									}
								}
							}
							catch (Exception e)
							{
								
							}
						}
						
					}
				}
			}
		}
		
				
		return false;
	}
	
	/**
	 * Copies the z component of ImagePositionPatient to the decoded image when at least three
	 * values exist. SliceThickness is stored as a double, and an unparsable thickness is logged
	 * and skipped.
	 */
	private static void getStandardCTParams(AttributeList list, CDecodedImage cdec)
	{
		
		
		double [] pv_arr = Attribute.getDoubleValues(list, TagFromName.ImagePositionPatient);
		if (pv_arr != null)
		{
			if (pv_arr.length > 2)
			{
				cdec.setZCoord(pv_arr[2]);
			}
		}
		
		String s = Attribute.getSingleStringValueOrNull(list, TagFromName.SliceThickness);
		if (s != null)
		{
			try
			{
				double thickness = Double.valueOf(s);
				cdec.getCImage().replaceAttribute(CImage.AT_SLICE_THICKNESS, thickness);
			}
			catch (Exception e)
			{
				System.out.println("Invalid value for tag "+TagFromName.SliceThickness+" "+s);
			}
		}
		
		
	}
	
	/**
	 * Starts from the selection array of mask 0 and sets the entry for every code in
	 * PrimaryAnatomicStructureSequence that DcmConstants maps to a non-negative index. It then
	 * converts the array back into a mask. A missing sequence gives 0, and codes mapped to a
	 * negative index are ignored.
	 */
	private static int getToothMask(AttributeList list)
	{
		SequenceAttribute seq = (SequenceAttribute)list.get(TagFromName.PrimaryAnatomicStructureSequence);
		if (seq == null)
		{
			return 0;
		}
		Attribute a = null;
		boolean[] arr = ToothMask.selectionFromToothMask(0);
		for(Iterator i = seq.iterator();i.hasNext();)
		{
			SequenceItem item = (SequenceItem)i.next();
			AttributeList currentItemList = item.getAttributeList();

			String code = Attribute.getSingleStringValueOrNull(currentItemList, TagFromName.CodeValue);
			if (code != null)
			{
				int toothNumber = DcmConstants.toothIndexByCode(code); // TODO customer specific???
				if (toothNumber >= 0)
				{
					arr[toothNumber] = true;
				}
			}
		}
		return ToothMask.makeToothMask(arr);
	}
	
	/**
	 * Copies exposure parameters onto the CImage and marks each copied attribute clean; KVP, tube
	 * current and detector ID are copied as strings.
	 */
	private static void getImageParams(AttributeList list, CImage cimg)
	{
		String kvp = Attribute.getSingleStringValueOrNull(list, TagFromName.KVP);
		if (kvp != null)
		{
			cimg.replaceAttribute(CImage.AT_VOLTAGE, kvp);
			cimg.getAttrib(CImage.AT_VOLTAGE).setClean();
		}
		
		// Exposure time is divided by 1000 and stored as text, e.g. 500 gives '0.5'.
		// ExposureTimeInms is preferred, and ExposureTime is used only when that value is missing
		// or not positive.
		double d = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ExposureTimeInms, -1);
		if (d > 0)
		{
			cimg.replaceAttribute(CImage.AT_EXP_TIME, Double.toString(d/1000.0));
			cimg.getAttrib(CImage.AT_EXP_TIME).setClean();
		}
		else
		{
			double exptime = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ExposureTime, -1);
			if (exptime > 0)
			{
				cimg.replaceAttribute(CImage.AT_EXP_TIME, Double.toString(exptime/1000.0));
				cimg.getAttrib(CImage.AT_EXP_TIME).setClean();
			}
		}
		
		
		String mas = Attribute.getSingleStringValueOrNull(list, TagFromName.XrayTubeCurrent);
		if (mas != null)
		{
			cimg.replaceAttribute(CImage.AT_CURRENT, mas);
			cimg.getAttrib(CImage.AT_CURRENT).setClean();
		}

		// workaround for the same model from different software versions:
		// DAP is used as is if the model name contains "promax" and the software version starts with "1."
		boolean smult = false;
		boolean promax = false;
		
		String sversion = null;
		sversion = Attribute.getSingleStringValueOrNull(list, TagFromName.SoftwareVersion);
		if (sversion != null)
		{
			System.out.println("StorageMsgIn:getImageParams:SoftwareVersion:"+sversion);
			if (!sversion.startsWith("1."))
			{
				smult = true;
			}
		}
		String modelname = Attribute.getSingleStringValueOrNull(list, TagFromName.ManufacturerModelName);
		if (modelname != null)
		{
			if (modelname.toLowerCase().indexOf("promax") >= 0)
			{
				promax = true;
			}
		}
		
		// The value is used as is only when the model name contains 'promax' in any case and the
		// version is either missing or starts with '1.'. Every other case scales it by 100, e.g.
		// 0.25 becomes 25.0. Formatting with the US locale keeps a dot as the decimal separator,
		// with one decimal.
		d = Attribute.getSingleDoubleValueOrDefault(list, TagFromName.ImageAreaDoseProduct, -1);
		if (d > 0)
		{
			if (promax && !smult)
			{
				System.out.println("StorageMsgIn:getImageParams:Using DAP as is:"+d);
				d = d;
			}
			else
			{
				System.out.println("StorageMsgIn:getImageParams:Convert DAP from desigrays to milligrays:"+d+":"+d*100);
				d = d*100d; // convert desigray to milligray
			}
			
			cimg.replaceAttribute(CImage.AT_DAP, String.format(Locale.US, "%.1f", d));
			cimg.getAttrib(CImage.AT_DAP).setClean();
		}
		
		
		String detid = Attribute.getSingleStringValueOrNull(list, TagFromName.DetectorID);
		if (detid != null)
		{
			cimg.replaceAttribute(CImage.AT_DETECTOR_ID, detid);
			cimg.getAttrib(CImage.AT_DETECTOR_ID).setClean();
		}
	}
	
	
	/**
	 * Maps the modality code to an image type; a null or unknown code gives TYPE_PAN.
	 */
	private static int getImageTypeByModality(String modality, int columns, int rows, int frames, boolean dcmSth)
	{
		int imageType = CImage.TYPE_PAN;
		
		if (modality == null)
		{
			return imageType;
		}
		
		if (modality.equals("IO"))
		{
			imageType = CImage.TYPE_INTRA;
		}
		else if (modality.equals("PX"))
		{
			imageType = CImage.TYPE_PAN;
		}
		else if (modality.equals("CT"))
		{
			imageType = CImage.TYPE_CBCT;
		}
		else if (modality.equals("DX"))
		{
			imageType = CImage.TYPE_CEPH;
		}
		else if (modality.equals("DX"))
		{
			imageType = CImage.TYPE_CEPH;
		}
		else if (modality.equals("XC"))
		{
			imageType = CImage.TYPE_PHOTO;
		}
		else if (modality.equals("SC"))
		{
			// SC images are classed by shape: several frames or a slice thickness give CBCT.
			// Otherwise both dimensions must exceed 1000 for PAN, so 1500x1200 is PAN but 1500x900
			// is INTRA.
			if (frames > 1 || dcmSth)
			{
				imageType = CImage.TYPE_CBCT;
			}
			else
			{
				boolean isPan = (columns > 1000) & (rows > 1000);
				if (isPan)
				{
					imageType = CImage.TYPE_PAN;
				}
				else
				{
					imageType = CImage.TYPE_INTRA;
				}
			}
		}
		else
		{
			imageType = CImage.TYPE_PAN;
		}
		
		return imageType;
	}
	
	/**
	 * Splits on '^' into last name, first name, second name, title and suffix, in that order. For
	 * example, 'LAST^FIRST^^DR' sets last 'LAST', first 'FIRST', second name '' and title 'DR'.
	 * String.split drops trailing empty parts, so 'LAST^^' sets only the last name, and an empty
	 * string sets the last name to ''.
	 */
	public static void parsePersonName(String fullname, Person person)
	{
		String [] namearr = fullname.split("\\^");
		if (namearr.length > 0)
		{
			person.setLastName(namearr[0]);
		}
		if (namearr.length > 1)
		{
			person.setFirstName(namearr[1]);
		}
		if (namearr.length > 2)
		{
			person.setSecondName(namearr[2]);
		}
		if (namearr.length > 3)
		{
			// TODO title must be maximum 20 chars long
			String title = namearr[3];
			if (title.length() > 20)
			{
				title = title.substring(0,20);
			}
			person.setTitle(title);
		}
		if (namearr.length > 4)
		{
			// TODO suffix must be maximum 10 chars long
			String suffix = namearr[4];
			if (suffix.length() > 10)
			{
				suffix = suffix.substring(0,10);
			}
			person.setNameSuffix(suffix);
		}
	}
}
