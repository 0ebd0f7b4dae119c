package com.lansazo.dicom;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the DICOM toolkit's data dictionary: names and value representations of the
 * attributes of PS3.6 that the project uses (the tags themselves are TagFromName's). The viewers
 * show these names, and data sets read with implicit VR take their VR from here.
 */
public class DicomDictionary {

	/** Name and VR of each attribute; the tag is the TagFromName field of that name. */
	private static final String[][] ENTRIES = {
		{"CommandGroupLength", "UL"},
		{"GroupLength", "UL"},
		{"AffectedSOPClassUID", "UI"},
		{"RequestedSOPClassUID", "UI"},
		{"CommandField", "US"},
		{"MessageID", "US"},
		{"MessageIDBeingRespondedTo", "US"},
		{"MoveDestination", "AE"},
		{"Priority", "US"},
		{"DataSetType", "US"},
		{"Status", "US"},
		{"ErrorComment", "LO"},
		{"AffectedSOPInstanceUID", "UI"},
		{"RequestedSOPInstanceUID", "UI"},
		{"EventTypeID", "US"},
		{"AttributeIdentifierList", "AT"},
		{"ActionTypeID", "US"},
		{"NumberOfRemainingSuboperations", "US"},
		{"NumberOfCompletedSuboperations", "US"},
		{"NumberOfFailedSuboperations", "US"},
		{"NumberOfWarningSuboperations", "US"},
		{"FileMetaInformationGroupLength", "UL"},
		{"FileMetaInformationVersion", "OB"},
		{"MediaStorageSOPClassUID", "UI"},
		{"MediaStorageSOPInstanceUID", "UI"},
		{"TransferSyntaxUID", "UI"},
		{"ImplementationClassUID", "UI"},
		{"ImplementationVersionName", "SH"},
		{"SourceApplicationEntityTitle", "AE"},
		{"FileSetID", "CS"},
		{"RootDirectoryFirstRecord", "UL"},
		{"RootDirectoryLastRecord", "UL"},
		{"FileSetConsistencyFlag", "US"},
		{"DirectoryRecordSequence", "SQ"},
		{"NextDirectoryRecordOffset", "UL"},
		{"RecordInUseFlag", "US"},
		{"LowerLevelDirectoryOffset", "UL"},
		{"DirectoryRecordType", "CS"},
		{"ReferencedFileID", "CS"},
		{"ReferencedSOPClassUIDInFile", "UI"},
		{"ReferencedSOPInstanceUIDInFile", "UI"},
		{"ReferencedTransferSyntaxUIDInFile", "UI"},
		{"SpecificCharacterSet", "CS"},
		{"ImageType", "CS"},
		{"InstanceCreationDate", "DA"},
		{"InstanceCreationTime", "TM"},
		{"SOPClassUID", "UI"},
		{"SOPInstanceUID", "UI"},
		{"StudyDate", "DA"},
		{"SeriesDate", "DA"},
		{"AcquisitionDate", "DA"},
		{"ContentDate", "DA"},
		{"AcquisitionDateTime", "DT"},
		{"StudyTime", "TM"},
		{"SeriesTime", "TM"},
		{"AcquisitionTime", "TM"},
		{"ContentTime", "TM"},
		{"AccessionNumber", "SH"},
		{"QueryRetrieveLevel", "CS"},
		{"RetrieveAETitle", "AE"},
		{"Modality", "CS"},
		{"ConversionType", "CS"},
		{"PresentationIntentType", "CS"},
		{"Manufacturer", "LO"},
		{"InstitutionName", "LO"},
		{"ReferringPhysicianName", "PN"},
		{"CodeValue", "SH"},
		{"CodingSchemeDesignator", "SH"},
		{"CodeMeaning", "LO"},
		{"StationName", "SH"},
		{"StudyDescription", "LO"},
		{"ProcedureCodeSequence", "SQ"},
		{"SeriesDescription", "LO"},
		{"InstitutionalDepartmentName", "LO"},
		{"PerformingPhysicianName", "PN"},
		{"OperatorName", "PN"},
		{"ManufacturerModelName", "LO"},
		{"ReferencedStudySequence", "SQ"},
		{"ReferencedPatientSequence", "SQ"},
		{"ReferencedImageSequence", "SQ"},
		{"ReferencedSOPClassUID", "UI"},
		{"ReferencedSOPInstanceUID", "UI"},
		{"TransactionUID", "UI"},
		{"FailureReason", "US"},
		{"FailedSOPSequence", "SQ"},
		{"ReferencedSOPSequence", "SQ"},
		{"AnatomicRegionSequence", "SQ"},
		{"PrimaryAnatomicStructureSequence", "SQ"},
		{"IrradiationEventUID", "UI"},
		{"FrameType", "CS"},
		{"PixelPresentation", "CS"},
		{"VolumetricProperties", "CS"},
		{"VolumeBasedCalculationTechnique", "CS"},
		{"PatientName", "PN"},
		{"PatientID", "LO"},
		{"PatientBirthDate", "DA"},
		{"PatientSex", "CS"},
		{"OtherPatientID", "LO"},
		{"PatientBirthName", "PN"},
		{"Occupation", "SH"},
		{"BodyPartExamined", "CS"},
		{"SliceThickness", "DS"},
		{"KVP", "DS"},
		{"DeviceSerialNumber", "LO"},
		{"SoftwareVersion", "LO"},
		{"ProtocolName", "LO"},
		{"ExposureTime", "IS"},
		{"XrayTubeCurrent", "IS"},
		{"ImageAreaDoseProduct", "DS"},
		{"FilterType", "SH"},
		{"ImagerPixelSpacing", "DS"},
		{"FocalSpot", "DS"},
		{"DateOfLastCalibration", "DA"},
		{"TimeOfLastCalibration", "TM"},
		{"PositionerType", "CS"},
		{"PatientPosition", "CS"},
		{"DetectorType", "CS"},
		{"DetectorID", "SH"},
		{"FilterMaterial", "CS"},
		{"XrayTubeCurrentInuA", "DS"},
		{"ContentQualification", "CS"},
		{"AcquisitionDuration", "FD"},
		{"CTAcquisitionTypeSequence", "SQ"},
		{"AcquisitionType", "CS"},
		{"CTTableDynamicsSequence", "SQ"},
		{"CTExposureSequence", "SQ"},
		{"ExposureModulationType", "CS"},
		{"CTXrayDetailsSequence", "SQ"},
		{"ExposureTimeInms", "FD"},
		{"CTImageFrameTypeSequence", "SQ"},
		{"XrayTubeCurrentInmA", "FD"},
		{"ExposureInmAs", "FD"},
		{"ConstantVolumeFlag", "CS"},
		{"FluoroscopyFlag", "CS"},
		{"IrradiationEventIdentificationSequence", "SQ"},
		{"StudyInstanceUID", "UI"},
		{"SeriesInstanceUID", "UI"},
		{"StudyID", "SH"},
		{"SeriesNumber", "IS"},
		{"AcquisitionNumber", "IS"},
		{"InstanceNumber", "IS"},
		{"PatientOrientation", "CS"},
		{"ImagePositionPatient", "DS"},
		{"ImageOrientationPatient", "DS"},
		{"FrameOfReferenceUID", "UI"},
		{"ImageLaterality", "CS"},
		{"PositionReferenceIndicator", "LO"},
		{"SliceLocation", "DS"},
		{"ImageComments", "LT"},
		{"FrameAnatomySequence", "SQ"},
		{"FrameLaterality", "CS"},
		{"FrameContentSequence", "SQ"},
		{"PlanePositionSequence", "SQ"},
		{"PlaneOrientationSequence", "SQ"},
		{"DimensionOrganizationSequence", "SQ"},
		{"DimensionIndexSequence", "SQ"},
		{"SamplesPerPixel", "US"},
		{"PhotometricInterpretation", "CS"},
		{"PlanarConfiguration", "US"},
		{"NumberOfFrames", "IS"},
		{"Rows", "US"},
		{"Columns", "US"},
		{"PixelSpacing", "DS"},
		{"PixelAspectRatio", "IS"},
		{"BitsAllocated", "US"},
		{"BitsStored", "US"},
		{"HighBit", "US"},
		{"PixelRepresentation", "US"},
		{"SmallestImagePixelValue", "US"},
		{"LargestImagePixelValue", "US"},
		{"BurnedInAnnotation", "CS"},
		{"PixelIntensityRelationship", "CS"},
		{"PixelIntensityRelationshipSign", "SS"},
		{"WindowCenter", "DS"},
		{"WindowWidth", "DS"},
		{"RescaleIntercept", "DS"},
		{"RescaleSlope", "DS"},
		{"RescaleType", "LO"},
		{"LossyImageCompression", "CS"},
		{"LUTDescriptor", "US"},
		{"LUTData", "OW"},
		{"VOILUTSequence", "SQ"},
		{"PixelMeasuresSequence", "SQ"},
		{"PixelValueTransformationSequence", "SQ"},
		{"RequestingPhysician", "PN"},
		{"RequestedProcedureDescription", "LO"},
		{"StudyComments", "LT"},
		{"ScheduledStationAETitle", "AE"},
		{"ScheduledProcedureStepStartDate", "DA"},
		{"ScheduledProcedureStepStartTime", "TM"},
		{"ScheduledPerformingPhysicianName", "PN"},
		{"ScheduledProcedureStepDescription", "LO"},
		{"ScheduledProtocolCodeSequence", "SQ"},
		{"ScheduledProcedureStepID", "SH"},
		{"ScheduledProcedureStepSequence", "SQ"},
		{"ReferencedNonImageCompositeSOPInstanceSequence", "SQ"},
		{"PerformedStationAETitle", "AE"},
		{"PerformedStationName", "SH"},
		{"PerformedLocation", "SH"},
		{"PerformedProcedureStepStartDate", "DA"},
		{"PerformedProcedureStepStartTime", "TM"},
		{"PerformedProcedureStepEndDate", "DA"},
		{"PerformedProcedureStepEndTime", "TM"},
		{"PerformedProcedureStepStatus", "CS"},
		{"PerformedProcedureStepID", "SH"},
		{"PerformedProcedureStepDescription", "LO"},
		{"PerformedProcedureTypeDescription", "LO"},
		{"PerformedProtocolCodeSequence", "SQ"},
		{"ScheduledStepAttributesSequence", "SQ"},
		{"PerformedProcedureStepDiscontinuationReasonCodeSequence", "SQ"},
		{"TotalNumberOfExposures", "US"},
		{"ExposureDoseSequence", "SQ"},
		{"PerformedSeriesSequence", "SQ"},
		{"AcquisitionContextSequence", "SQ"},
		{"RequestedProcedureID", "SH"},
		{"HistogramSequence", "SQ"},
		{"HistogramNumberOfBins", "US"},
		{"HistogramFirstBinValue", "US"},
		{"HistogramLastBinValue", "US"},
		{"HistogramBinWidth", "US"},
		{"HistogramExplanation", "LO"},
		{"HistogramData", "UL"},
		{"StorageMediaFileSetUID", "UI"},
		{"NumberOfCopies", "IS"},
		{"PrintPriority", "CS"},
		{"ImageDisplayFormat", "ST"},
		{"FilmOrientation", "CS"},
		{"FilmSizeID", "CS"},
		{"MagnificationType", "CS"},
		{"SmoothingType", "CS"},
		{"BorderDensity", "CS"},
		{"EmptyImageDensity", "CS"},
		{"ReferencedFilmSessionSequence", "SQ"},
		{"ReferencedImageBoxSequence", "SQ"},
		{"ImageBoxPosition", "US"},
		{"RequestedImageSize", "DS"},
		{"BasicGrayscaleImageSequence", "SQ"},
		{"PresentationLUTShape", "CS"},
		{"PrinterStatus", "CS"},
		{"PrinterStatusInfo", "CS"},
		{"PrinterName", "LO"},
		{"SharedFunctionalGroupsSequence", "SQ"},
		{"PerFrameFunctionalGroupsSequence", "SQ"},
		{"PixelData", "OW"},
	};

	/** The one dictionary. */
	public static final DicomDictionary StandardDictionary = new DicomDictionary();

	private final Map<AttributeTag, String> m_NameByTag = new HashMap<AttributeTag, String>();
	private final Map<String, AttributeTag> m_TagByName = new HashMap<String, AttributeTag>();
	private final Map<AttributeTag, byte[]> m_VRByTag = new HashMap<AttributeTag, byte[]>();

	/** Builds the dictionary from the table and TagFromName. */
	public DicomDictionary() {
		Map<String, AttributeTag> tags = new HashMap<String, AttributeTag>();
		for (Field f : TagFromName.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == AttributeTag.class) {
				try {
					tags.put(f.getName(), (AttributeTag)f.get(null));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		for (String[] e : ENTRIES) {
			AttributeTag t = tags.get(e[0]);
			if (t == null) continue;
			m_TagByName.put(e[0], t);
			if (!m_NameByTag.containsKey(t)) m_NameByTag.put(t, e[0]);
			if (!m_VRByTag.containsKey(t)) m_VRByTag.put(t, ValueRepresentation.fromString(e[1]));
		}
	}

	/** @return the attribute name for a tag, or null when it is not in the dictionary */
	public String getNameFromTag(AttributeTag t) {
		return m_NameByTag.get(t);
	}

	/** @return the tag for an attribute name, or null */
	public AttributeTag getTagFromName(String name) {
		return m_TagByName.get(name);
	}

	/**
	 * @return the VR for a tag: from the table; UL for group lengths; LO for private creators;
	 *         null when unknown
	 */
	public byte[] getValueRepresentationFromTag(AttributeTag t) {
		if (t == null) return null;
		byte[] vr = m_VRByTag.get(t);
		if (vr != null) return vr;
		if (t.getElement() == 0) return ValueRepresentation.UL;
		if (t.isPrivate() && t.getElement() >= 0x10 && t.getElement() <= 0xff) return ValueRepresentation.LO;
		return null;
	}
}
