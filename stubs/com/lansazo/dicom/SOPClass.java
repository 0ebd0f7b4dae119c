package com.lansazo.dicom;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the DICOM toolkit's SOP class UIDs (PS3.4, PS3.6 Annex A) and their grouping
 * into image storage, structured reports, waveforms, spectroscopy and raw data.
 */
public class SOPClass {

	public static final String Verification = "1.2.840.10008.1.1";
	public static final String StorageCommitmentPushModel = "1.2.840.10008.1.20.1";
	public static final String MediaStorageDirectoryStorage = "1.2.840.10008.1.3.10";

	public static final String ComputedRadiographyImageStorage = "1.2.840.10008.5.1.4.1.1.1";
	public static final String DigitalXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.1";
	public static final String DigitalXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.1.1";
	public static final String DigitalMammographyXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.2";
	public static final String DigitalMammographyXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.2.1";
	public static final String DigitalIntraoralXRayImageStorageForPresentation = "1.2.840.10008.5.1.4.1.1.1.3";
	public static final String DigitalIntraoralXRayImageStorageForProcessing = "1.2.840.10008.5.1.4.1.1.1.3.1";
	public static final String CTImageStorage = "1.2.840.10008.5.1.4.1.1.2";
	public static final String EnhancedCTImageStorage = "1.2.840.10008.5.1.4.1.1.2.1";
	public static final String UltrasoundMultiframeImageStorage = "1.2.840.10008.5.1.4.1.1.3.1";
	public static final String MRImageStorage = "1.2.840.10008.5.1.4.1.1.4";
	public static final String EnhancedMRImageStorage = "1.2.840.10008.5.1.4.1.1.4.1";
	public static final String MRSpectroscopyStorage = "1.2.840.10008.5.1.4.1.1.4.2";
	public static final String UltrasoundImageStorage = "1.2.840.10008.5.1.4.1.1.6.1";
	public static final String SecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7";
	public static final String MultiframeSingleBitSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.1";
	public static final String MultiframeGrayscaleByteSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.2";
	public static final String MultiframeGrayscaleWordSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.3";
	public static final String MultiframeTrueColorSecondaryCaptureImageStorage = "1.2.840.10008.5.1.4.1.1.7.4";
	public static final String XRayAngiographicImageStorage = "1.2.840.10008.5.1.4.1.1.12.1";
	public static final String EnhancedXAImageStorage = "1.2.840.10008.5.1.4.1.1.12.1.1";
	public static final String XRayRadioFlouroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.12.2";
	public static final String XRay3DAngiographicImageStorage = "1.2.840.10008.5.1.4.1.1.13.1.1";
	public static final String XRay3DCraniofacialImageStorage = "1.2.840.10008.5.1.4.1.1.13.1.2";
	public static final String BreastTomosynthesisImageStorage = "1.2.840.10008.5.1.4.1.1.13.1.3";
	public static final String NuclearMedicineImageStorage = "1.2.840.10008.5.1.4.1.1.20";
	public static final String RawDataStorage = "1.2.840.10008.5.1.4.1.1.66";
	public static final String VLEndoscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.1";
	public static final String VLMicroscopicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.2";
	public static final String VLPhotographicImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.4";
	public static final String OphthalmicPhotography8BitImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.5.1";
	public static final String OphthalmicPhotography16BitImageStorage = "1.2.840.10008.5.1.4.1.1.77.1.5.2";
	public static final String PETImageStorage = "1.2.840.10008.5.1.4.1.1.128";
	public static final String RTImageStorage = "1.2.840.10008.5.1.4.1.1.481.1";

	public static final String PatientRootQueryRetrieveInformationModelFind = "1.2.840.10008.5.1.4.1.2.1.1";
	public static final String PatientRootQueryRetrieveInformationModelMove = "1.2.840.10008.5.1.4.1.2.1.2";
	public static final String PatientRootQueryRetrieveInformationModelGet = "1.2.840.10008.5.1.4.1.2.1.3";
	public static final String StudyRootQueryRetrieveInformationModelFind = "1.2.840.10008.5.1.4.1.2.2.1";
	public static final String StudyRootQueryRetrieveInformationModelMove = "1.2.840.10008.5.1.4.1.2.2.2";
	public static final String ModalityWorklistInformationFind = "1.2.840.10008.5.1.4.31";
	public static final String ModalityPerformedProcedureStep = "1.2.840.10008.3.1.2.3.3";
	public static final String BasicGrayscalePrintManagementMeta = "1.2.840.10008.5.1.1.9";

	private static final Set<String> IMAGE_STORAGE = new HashSet<String>(Arrays.asList(
		ComputedRadiographyImageStorage, DigitalXRayImageStorageForPresentation, DigitalXRayImageStorageForProcessing,
		DigitalMammographyXRayImageStorageForPresentation, DigitalMammographyXRayImageStorageForProcessing,
		DigitalIntraoralXRayImageStorageForPresentation, DigitalIntraoralXRayImageStorageForProcessing,
		CTImageStorage, EnhancedCTImageStorage, UltrasoundMultiframeImageStorage, MRImageStorage, EnhancedMRImageStorage,
		UltrasoundImageStorage, SecondaryCaptureImageStorage, MultiframeSingleBitSecondaryCaptureImageStorage,
		MultiframeGrayscaleByteSecondaryCaptureImageStorage, MultiframeGrayscaleWordSecondaryCaptureImageStorage,
		MultiframeTrueColorSecondaryCaptureImageStorage, XRayAngiographicImageStorage, EnhancedXAImageStorage,
		XRayRadioFlouroscopicImageStorage, XRay3DAngiographicImageStorage, XRay3DCraniofacialImageStorage,
		BreastTomosynthesisImageStorage, NuclearMedicineImageStorage, VLEndoscopicImageStorage, VLMicroscopicImageStorage,
		VLPhotographicImageStorage, OphthalmicPhotography8BitImageStorage, OphthalmicPhotography16BitImageStorage,
		PETImageStorage, RTImageStorage));

	/** @return true for the image storage SOP classes */
	public static boolean isImageStorage(String uid) {
		return uid != null && IMAGE_STORAGE.contains(uid.trim());
	}

	/** @return true for the structured report storage SOP classes (1.2.840.10008.5.1.4.1.1.88.x) */
	public static boolean isStructuredReport(String uid) {
		return uid != null && uid.trim().startsWith("1.2.840.10008.5.1.4.1.1.88.");
	}

	/** @return true for the waveform storage SOP classes (1.2.840.10008.5.1.4.1.1.9.x) */
	public static boolean isWaveform(String uid) {
		return uid != null && uid.trim().startsWith("1.2.840.10008.5.1.4.1.1.9.");
	}

	/** @return true for MR spectroscopy storage */
	public static boolean isSpectroscopy(String uid) {
		return MRSpectroscopyStorage.equals(uid == null ? null : uid.trim());
	}

	/** @return true for raw data storage */
	public static boolean isRawData(String uid) {
		return RawDataStorage.equals(uid == null ? null : uid.trim());
	}

}
