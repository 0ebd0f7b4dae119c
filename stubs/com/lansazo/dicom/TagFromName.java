package com.lansazo.dicom;

/**
 * Stand-in for the DICOM toolkit's tag constants: each field is the tag (group, element) that
 * PS3.6 (Data Dictionary) and PS3.7 (command fields) give for the attribute of that name.
 * Only the names the project uses are listed, plus a few the stand-in itself needs.
 */
public class TagFromName {

	/** (0000,0000) UL */
	public static final AttributeTag CommandGroupLength = new AttributeTag(0x0000,0x0000);
	/** (0000,0000) UL */
	public static final AttributeTag GroupLength = new AttributeTag(0x0000,0x0000);
	/** (0000,0002) UI */
	public static final AttributeTag AffectedSOPClassUID = new AttributeTag(0x0000,0x0002);
	/** (0000,0003) UI */
	public static final AttributeTag RequestedSOPClassUID = new AttributeTag(0x0000,0x0003);
	/** (0000,0100) US */
	public static final AttributeTag CommandField = new AttributeTag(0x0000,0x0100);
	/** (0000,0110) US */
	public static final AttributeTag MessageID = new AttributeTag(0x0000,0x0110);
	/** (0000,0120) US */
	public static final AttributeTag MessageIDBeingRespondedTo = new AttributeTag(0x0000,0x0120);
	/** (0000,0600) AE */
	public static final AttributeTag MoveDestination = new AttributeTag(0x0000,0x0600);
	/** (0000,0700) US */
	public static final AttributeTag Priority = new AttributeTag(0x0000,0x0700);
	/** (0000,0800) US */
	public static final AttributeTag DataSetType = new AttributeTag(0x0000,0x0800);
	/** (0000,0900) US */
	public static final AttributeTag Status = new AttributeTag(0x0000,0x0900);
	/** (0000,0902) LO */
	public static final AttributeTag ErrorComment = new AttributeTag(0x0000,0x0902);
	/** (0000,1000) UI */
	public static final AttributeTag AffectedSOPInstanceUID = new AttributeTag(0x0000,0x1000);
	/** (0000,1001) UI */
	public static final AttributeTag RequestedSOPInstanceUID = new AttributeTag(0x0000,0x1001);
	/** (0000,1002) US */
	public static final AttributeTag EventTypeID = new AttributeTag(0x0000,0x1002);
	/** (0000,1005) AT */
	public static final AttributeTag AttributeIdentifierList = new AttributeTag(0x0000,0x1005);
	/** (0000,1008) US */
	public static final AttributeTag ActionTypeID = new AttributeTag(0x0000,0x1008);
	/** (0000,1020) US */
	public static final AttributeTag NumberOfRemainingSuboperations = new AttributeTag(0x0000,0x1020);
	/** (0000,1021) US */
	public static final AttributeTag NumberOfCompletedSuboperations = new AttributeTag(0x0000,0x1021);
	/** (0000,1022) US */
	public static final AttributeTag NumberOfFailedSuboperations = new AttributeTag(0x0000,0x1022);
	/** (0000,1023) US */
	public static final AttributeTag NumberOfWarningSuboperations = new AttributeTag(0x0000,0x1023);
	/** (0002,0000) UL */
	public static final AttributeTag FileMetaInformationGroupLength = new AttributeTag(0x0002,0x0000);
	/** (0002,0001) OB */
	public static final AttributeTag FileMetaInformationVersion = new AttributeTag(0x0002,0x0001);
	/** (0002,0002) UI */
	public static final AttributeTag MediaStorageSOPClassUID = new AttributeTag(0x0002,0x0002);
	/** (0002,0003) UI */
	public static final AttributeTag MediaStorageSOPInstanceUID = new AttributeTag(0x0002,0x0003);
	/** (0002,0010) UI */
	public static final AttributeTag TransferSyntaxUID = new AttributeTag(0x0002,0x0010);
	/** (0002,0012) UI */
	public static final AttributeTag ImplementationClassUID = new AttributeTag(0x0002,0x0012);
	/** (0002,0013) SH */
	public static final AttributeTag ImplementationVersionName = new AttributeTag(0x0002,0x0013);
	/** (0002,0016) AE */
	public static final AttributeTag SourceApplicationEntityTitle = new AttributeTag(0x0002,0x0016);
	/** (0004,1130) CS */
	public static final AttributeTag FileSetID = new AttributeTag(0x0004,0x1130);
	/** (0004,1200) UL */
	public static final AttributeTag RootDirectoryFirstRecord = new AttributeTag(0x0004,0x1200);
	/** (0004,1202) UL */
	public static final AttributeTag RootDirectoryLastRecord = new AttributeTag(0x0004,0x1202);
	/** (0004,1212) US */
	public static final AttributeTag FileSetConsistencyFlag = new AttributeTag(0x0004,0x1212);
	/** (0004,1220) SQ */
	public static final AttributeTag DirectoryRecordSequence = new AttributeTag(0x0004,0x1220);
	/** (0004,1400) UL */
	public static final AttributeTag NextDirectoryRecordOffset = new AttributeTag(0x0004,0x1400);
	/** (0004,1410) US */
	public static final AttributeTag RecordInUseFlag = new AttributeTag(0x0004,0x1410);
	/** (0004,1420) UL */
	public static final AttributeTag LowerLevelDirectoryOffset = new AttributeTag(0x0004,0x1420);
	/** (0004,1430) CS */
	public static final AttributeTag DirectoryRecordType = new AttributeTag(0x0004,0x1430);
	/** (0004,1500) CS */
	public static final AttributeTag ReferencedFileID = new AttributeTag(0x0004,0x1500);
	/** (0004,1510) UI */
	public static final AttributeTag ReferencedSOPClassUIDInFile = new AttributeTag(0x0004,0x1510);
	/** (0004,1511) UI */
	public static final AttributeTag ReferencedSOPInstanceUIDInFile = new AttributeTag(0x0004,0x1511);
	/** (0004,1512) UI */
	public static final AttributeTag ReferencedTransferSyntaxUIDInFile = new AttributeTag(0x0004,0x1512);
	/** (0008,0005) CS */
	public static final AttributeTag SpecificCharacterSet = new AttributeTag(0x0008,0x0005);
	/** (0008,0008) CS */
	public static final AttributeTag ImageType = new AttributeTag(0x0008,0x0008);
	/** (0008,0012) DA */
	public static final AttributeTag InstanceCreationDate = new AttributeTag(0x0008,0x0012);
	/** (0008,0013) TM */
	public static final AttributeTag InstanceCreationTime = new AttributeTag(0x0008,0x0013);
	/** (0008,0016) UI */
	public static final AttributeTag SOPClassUID = new AttributeTag(0x0008,0x0016);
	/** (0008,0018) UI */
	public static final AttributeTag SOPInstanceUID = new AttributeTag(0x0008,0x0018);
	/** (0008,0020) DA */
	public static final AttributeTag StudyDate = new AttributeTag(0x0008,0x0020);
	/** (0008,0021) DA */
	public static final AttributeTag SeriesDate = new AttributeTag(0x0008,0x0021);
	/** (0008,0022) DA */
	public static final AttributeTag AcquisitionDate = new AttributeTag(0x0008,0x0022);
	/** (0008,0023) DA */
	public static final AttributeTag ContentDate = new AttributeTag(0x0008,0x0023);
	/** (0008,002A) DT */
	public static final AttributeTag AcquisitionDateTime = new AttributeTag(0x0008,0x002A);
	/** (0008,0030) TM */
	public static final AttributeTag StudyTime = new AttributeTag(0x0008,0x0030);
	/** (0008,0031) TM */
	public static final AttributeTag SeriesTime = new AttributeTag(0x0008,0x0031);
	/** (0008,0032) TM */
	public static final AttributeTag AcquisitionTime = new AttributeTag(0x0008,0x0032);
	/** (0008,0033) TM */
	public static final AttributeTag ContentTime = new AttributeTag(0x0008,0x0033);
	/** (0008,0050) SH */
	public static final AttributeTag AccessionNumber = new AttributeTag(0x0008,0x0050);
	/** (0008,0052) CS */
	public static final AttributeTag QueryRetrieveLevel = new AttributeTag(0x0008,0x0052);
	/** (0008,0054) AE */
	public static final AttributeTag RetrieveAETitle = new AttributeTag(0x0008,0x0054);
	/** (0008,0060) CS */
	public static final AttributeTag Modality = new AttributeTag(0x0008,0x0060);
	/** (0008,0064) CS */
	public static final AttributeTag ConversionType = new AttributeTag(0x0008,0x0064);
	/** (0008,0068) CS */
	public static final AttributeTag PresentationIntentType = new AttributeTag(0x0008,0x0068);
	/** (0008,0070) LO */
	public static final AttributeTag Manufacturer = new AttributeTag(0x0008,0x0070);
	/** (0008,0080) LO */
	public static final AttributeTag InstitutionName = new AttributeTag(0x0008,0x0080);
	/** (0008,0090) PN */
	public static final AttributeTag ReferringPhysicianName = new AttributeTag(0x0008,0x0090);
	/** (0008,0100) SH */
	public static final AttributeTag CodeValue = new AttributeTag(0x0008,0x0100);
	/** (0008,0102) SH */
	public static final AttributeTag CodingSchemeDesignator = new AttributeTag(0x0008,0x0102);
	/** (0008,0104) LO */
	public static final AttributeTag CodeMeaning = new AttributeTag(0x0008,0x0104);
	/** (0008,1010) SH */
	public static final AttributeTag StationName = new AttributeTag(0x0008,0x1010);
	/** (0008,1030) LO */
	public static final AttributeTag StudyDescription = new AttributeTag(0x0008,0x1030);
	/** (0008,1032) SQ */
	public static final AttributeTag ProcedureCodeSequence = new AttributeTag(0x0008,0x1032);
	/** (0008,103E) LO */
	public static final AttributeTag SeriesDescription = new AttributeTag(0x0008,0x103E);
	/** (0008,1040) LO */
	public static final AttributeTag InstitutionalDepartmentName = new AttributeTag(0x0008,0x1040);
	/** (0008,1050) PN */
	public static final AttributeTag PerformingPhysicianName = new AttributeTag(0x0008,0x1050);
	/** (0008,1070) PN */
	public static final AttributeTag OperatorName = new AttributeTag(0x0008,0x1070);
	/** (0008,1090) LO */
	public static final AttributeTag ManufacturerModelName = new AttributeTag(0x0008,0x1090);
	/** (0008,1110) SQ */
	public static final AttributeTag ReferencedStudySequence = new AttributeTag(0x0008,0x1110);
	/** (0008,1120) SQ */
	public static final AttributeTag ReferencedPatientSequence = new AttributeTag(0x0008,0x1120);
	/** (0008,1140) SQ */
	public static final AttributeTag ReferencedImageSequence = new AttributeTag(0x0008,0x1140);
	/** (0008,1150) UI */
	public static final AttributeTag ReferencedSOPClassUID = new AttributeTag(0x0008,0x1150);
	/** (0008,1155) UI */
	public static final AttributeTag ReferencedSOPInstanceUID = new AttributeTag(0x0008,0x1155);
	/** (0008,1195) UI */
	public static final AttributeTag TransactionUID = new AttributeTag(0x0008,0x1195);
	/** (0008,1197) US */
	public static final AttributeTag FailureReason = new AttributeTag(0x0008,0x1197);
	/** (0008,1198) SQ */
	public static final AttributeTag FailedSOPSequence = new AttributeTag(0x0008,0x1198);
	/** (0008,1199) SQ */
	public static final AttributeTag ReferencedSOPSequence = new AttributeTag(0x0008,0x1199);
	/** (0008,2218) SQ */
	public static final AttributeTag AnatomicRegionSequence = new AttributeTag(0x0008,0x2218);
	/** (0008,2228) SQ */
	public static final AttributeTag PrimaryAnatomicStructureSequence = new AttributeTag(0x0008,0x2228);
	/** (0008,3010) UI */
	public static final AttributeTag IrradiationEventUID = new AttributeTag(0x0008,0x3010);
	/** (0008,9007) CS */
	public static final AttributeTag FrameType = new AttributeTag(0x0008,0x9007);
	/** (0008,9205) CS */
	public static final AttributeTag PixelPresentation = new AttributeTag(0x0008,0x9205);
	/** (0008,9206) CS */
	public static final AttributeTag VolumetricProperties = new AttributeTag(0x0008,0x9206);
	/** (0008,9207) CS */
	public static final AttributeTag VolumeBasedCalculationTechnique = new AttributeTag(0x0008,0x9207);
	/** (0010,0010) PN */
	public static final AttributeTag PatientName = new AttributeTag(0x0010,0x0010);
	/** (0010,0020) LO */
	public static final AttributeTag PatientID = new AttributeTag(0x0010,0x0020);
	/** (0010,0030) DA */
	public static final AttributeTag PatientBirthDate = new AttributeTag(0x0010,0x0030);
	/** (0010,0040) CS */
	public static final AttributeTag PatientSex = new AttributeTag(0x0010,0x0040);
	/** (0010,1000) LO */
	public static final AttributeTag OtherPatientID = new AttributeTag(0x0010,0x1000);
	/** (0010,1005) PN */
	public static final AttributeTag PatientBirthName = new AttributeTag(0x0010,0x1005);
	/** (0010,2180) SH */
	public static final AttributeTag Occupation = new AttributeTag(0x0010,0x2180);
	/** (0018,0015) CS */
	public static final AttributeTag BodyPartExamined = new AttributeTag(0x0018,0x0015);
	/** (0018,0050) DS */
	public static final AttributeTag SliceThickness = new AttributeTag(0x0018,0x0050);
	/** (0018,0060) DS */
	public static final AttributeTag KVP = new AttributeTag(0x0018,0x0060);
	/** (0018,1000) LO */
	public static final AttributeTag DeviceSerialNumber = new AttributeTag(0x0018,0x1000);
	/** (0018,1020) LO */
	public static final AttributeTag SoftwareVersion = new AttributeTag(0x0018,0x1020);
	/** (0018,1030) LO */
	public static final AttributeTag ProtocolName = new AttributeTag(0x0018,0x1030);
	/** (0018,1150) IS */
	public static final AttributeTag ExposureTime = new AttributeTag(0x0018,0x1150);
	/** (0018,1151) IS */
	public static final AttributeTag XrayTubeCurrent = new AttributeTag(0x0018,0x1151);
	/** (0018,115E) DS */
	public static final AttributeTag ImageAreaDoseProduct = new AttributeTag(0x0018,0x115E);
	/** (0018,1160) SH */
	public static final AttributeTag FilterType = new AttributeTag(0x0018,0x1160);
	/** (0018,1164) DS */
	public static final AttributeTag ImagerPixelSpacing = new AttributeTag(0x0018,0x1164);
	/** (0018,1190) DS */
	public static final AttributeTag FocalSpot = new AttributeTag(0x0018,0x1190);
	/** (0018,1200) DA */
	public static final AttributeTag DateOfLastCalibration = new AttributeTag(0x0018,0x1200);
	/** (0018,1201) TM */
	public static final AttributeTag TimeOfLastCalibration = new AttributeTag(0x0018,0x1201);
	/** (0018,1508) CS */
	public static final AttributeTag PositionerType = new AttributeTag(0x0018,0x1508);
	/** (0018,5100) CS */
	public static final AttributeTag PatientPosition = new AttributeTag(0x0018,0x5100);
	/** (0018,7004) CS */
	public static final AttributeTag DetectorType = new AttributeTag(0x0018,0x7004);
	/** (0018,700A) SH */
	public static final AttributeTag DetectorID = new AttributeTag(0x0018,0x700A);
	/** (0018,7050) CS */
	public static final AttributeTag FilterMaterial = new AttributeTag(0x0018,0x7050);
	/** (0018,8151) DS */
	public static final AttributeTag XrayTubeCurrentInuA = new AttributeTag(0x0018,0x8151);
	/** (0018,9004) CS */
	public static final AttributeTag ContentQualification = new AttributeTag(0x0018,0x9004);
	/** (0018,9073) FD */
	public static final AttributeTag AcquisitionDuration = new AttributeTag(0x0018,0x9073);
	/** (0018,9301) SQ */
	public static final AttributeTag CTAcquisitionTypeSequence = new AttributeTag(0x0018,0x9301);
	/** (0018,9302) CS */
	public static final AttributeTag AcquisitionType = new AttributeTag(0x0018,0x9302);
	/** (0018,9308) SQ */
	public static final AttributeTag CTTableDynamicsSequence = new AttributeTag(0x0018,0x9308);
	/** (0018,9321) SQ */
	public static final AttributeTag CTExposureSequence = new AttributeTag(0x0018,0x9321);
	/** (0018,9323) CS */
	public static final AttributeTag ExposureModulationType = new AttributeTag(0x0018,0x9323);
	/** (0018,9325) SQ */
	public static final AttributeTag CTXrayDetailsSequence = new AttributeTag(0x0018,0x9325);
	/** (0018,9328) FD */
	public static final AttributeTag ExposureTimeInms = new AttributeTag(0x0018,0x9328);
	/** (0018,9329) SQ */
	public static final AttributeTag CTImageFrameTypeSequence = new AttributeTag(0x0018,0x9329);
	/** (0018,9330) FD */
	public static final AttributeTag XrayTubeCurrentInmA = new AttributeTag(0x0018,0x9330);
	/** (0018,9332) FD */
	public static final AttributeTag ExposureInmAs = new AttributeTag(0x0018,0x9332);
	/** (0018,9333) CS */
	public static final AttributeTag ConstantVolumeFlag = new AttributeTag(0x0018,0x9333);
	/** (0018,9334) CS */
	public static final AttributeTag FluoroscopyFlag = new AttributeTag(0x0018,0x9334);
	/** (0018,9477) SQ */
	public static final AttributeTag IrradiationEventIdentificationSequence = new AttributeTag(0x0018,0x9477);
	/** (0020,000D) UI */
	public static final AttributeTag StudyInstanceUID = new AttributeTag(0x0020,0x000D);
	/** (0020,000E) UI */
	public static final AttributeTag SeriesInstanceUID = new AttributeTag(0x0020,0x000E);
	/** (0020,0010) SH */
	public static final AttributeTag StudyID = new AttributeTag(0x0020,0x0010);
	/** (0020,0011) IS */
	public static final AttributeTag SeriesNumber = new AttributeTag(0x0020,0x0011);
	/** (0020,0012) IS */
	public static final AttributeTag AcquisitionNumber = new AttributeTag(0x0020,0x0012);
	/** (0020,0013) IS */
	public static final AttributeTag InstanceNumber = new AttributeTag(0x0020,0x0013);
	/** (0020,0020) CS */
	public static final AttributeTag PatientOrientation = new AttributeTag(0x0020,0x0020);
	/** (0020,0032) DS */
	public static final AttributeTag ImagePositionPatient = new AttributeTag(0x0020,0x0032);
	/** (0020,0037) DS */
	public static final AttributeTag ImageOrientationPatient = new AttributeTag(0x0020,0x0037);
	/** (0020,0052) UI */
	public static final AttributeTag FrameOfReferenceUID = new AttributeTag(0x0020,0x0052);
	/** (0020,0062) CS */
	public static final AttributeTag ImageLaterality = new AttributeTag(0x0020,0x0062);
	/** (0020,1040) LO */
	public static final AttributeTag PositionReferenceIndicator = new AttributeTag(0x0020,0x1040);
	/** (0020,1041) DS */
	public static final AttributeTag SliceLocation = new AttributeTag(0x0020,0x1041);
	/** (0020,4000) LT */
	public static final AttributeTag ImageComments = new AttributeTag(0x0020,0x4000);
	/** (0020,9071) SQ */
	public static final AttributeTag FrameAnatomySequence = new AttributeTag(0x0020,0x9071);
	/** (0020,9072) CS */
	public static final AttributeTag FrameLaterality = new AttributeTag(0x0020,0x9072);
	/** (0020,9111) SQ */
	public static final AttributeTag FrameContentSequence = new AttributeTag(0x0020,0x9111);
	/** (0020,9113) SQ */
	public static final AttributeTag PlanePositionSequence = new AttributeTag(0x0020,0x9113);
	/** (0020,9116) SQ */
	public static final AttributeTag PlaneOrientationSequence = new AttributeTag(0x0020,0x9116);
	/** (0020,9221) SQ */
	public static final AttributeTag DimensionOrganizationSequence = new AttributeTag(0x0020,0x9221);
	/** (0020,9222) SQ */
	public static final AttributeTag DimensionIndexSequence = new AttributeTag(0x0020,0x9222);
	/** (0028,0002) US */
	public static final AttributeTag SamplesPerPixel = new AttributeTag(0x0028,0x0002);
	/** (0028,0004) CS */
	public static final AttributeTag PhotometricInterpretation = new AttributeTag(0x0028,0x0004);
	/** (0028,0006) US */
	public static final AttributeTag PlanarConfiguration = new AttributeTag(0x0028,0x0006);
	/** (0028,0008) IS */
	public static final AttributeTag NumberOfFrames = new AttributeTag(0x0028,0x0008);
	/** (0028,0010) US */
	public static final AttributeTag Rows = new AttributeTag(0x0028,0x0010);
	/** (0028,0011) US */
	public static final AttributeTag Columns = new AttributeTag(0x0028,0x0011);
	/** (0028,0030) DS */
	public static final AttributeTag PixelSpacing = new AttributeTag(0x0028,0x0030);
	/** (0028,0034) IS */
	public static final AttributeTag PixelAspectRatio = new AttributeTag(0x0028,0x0034);
	/** (0028,0100) US */
	public static final AttributeTag BitsAllocated = new AttributeTag(0x0028,0x0100);
	/** (0028,0101) US */
	public static final AttributeTag BitsStored = new AttributeTag(0x0028,0x0101);
	/** (0028,0102) US */
	public static final AttributeTag HighBit = new AttributeTag(0x0028,0x0102);
	/** (0028,0103) US */
	public static final AttributeTag PixelRepresentation = new AttributeTag(0x0028,0x0103);
	/** (0028,0106) US */
	public static final AttributeTag SmallestImagePixelValue = new AttributeTag(0x0028,0x0106);
	/** (0028,0107) US */
	public static final AttributeTag LargestImagePixelValue = new AttributeTag(0x0028,0x0107);
	/** (0028,0301) CS */
	public static final AttributeTag BurnedInAnnotation = new AttributeTag(0x0028,0x0301);
	/** (0028,1040) CS */
	public static final AttributeTag PixelIntensityRelationship = new AttributeTag(0x0028,0x1040);
	/** (0028,1041) SS */
	public static final AttributeTag PixelIntensityRelationshipSign = new AttributeTag(0x0028,0x1041);
	/** (0028,1050) DS */
	public static final AttributeTag WindowCenter = new AttributeTag(0x0028,0x1050);
	/** (0028,1051) DS */
	public static final AttributeTag WindowWidth = new AttributeTag(0x0028,0x1051);
	/** (0028,1052) DS */
	public static final AttributeTag RescaleIntercept = new AttributeTag(0x0028,0x1052);
	/** (0028,1053) DS */
	public static final AttributeTag RescaleSlope = new AttributeTag(0x0028,0x1053);
	/** (0028,1054) LO */
	public static final AttributeTag RescaleType = new AttributeTag(0x0028,0x1054);
	/** (0028,2110) CS */
	public static final AttributeTag LossyImageCompression = new AttributeTag(0x0028,0x2110);
	/** (0028,3002) US */
	public static final AttributeTag LUTDescriptor = new AttributeTag(0x0028,0x3002);
	/** (0028,3006) OW */
	public static final AttributeTag LUTData = new AttributeTag(0x0028,0x3006);
	/** (0028,3010) SQ */
	public static final AttributeTag VOILUTSequence = new AttributeTag(0x0028,0x3010);
	/** (0028,9110) SQ */
	public static final AttributeTag PixelMeasuresSequence = new AttributeTag(0x0028,0x9110);
	/** (0028,9145) SQ */
	public static final AttributeTag PixelValueTransformationSequence = new AttributeTag(0x0028,0x9145);
	/** (0032,1032) PN */
	public static final AttributeTag RequestingPhysician = new AttributeTag(0x0032,0x1032);
	/** (0032,1060) LO */
	public static final AttributeTag RequestedProcedureDescription = new AttributeTag(0x0032,0x1060);
	/** (0032,4000) LT */
	public static final AttributeTag StudyComments = new AttributeTag(0x0032,0x4000);
	/** (0040,0001) AE */
	public static final AttributeTag ScheduledStationAETitle = new AttributeTag(0x0040,0x0001);
	/** (0040,0002) DA */
	public static final AttributeTag ScheduledProcedureStepStartDate = new AttributeTag(0x0040,0x0002);
	/** (0040,0003) TM */
	public static final AttributeTag ScheduledProcedureStepStartTime = new AttributeTag(0x0040,0x0003);
	/** (0040,0006) PN */
	public static final AttributeTag ScheduledPerformingPhysicianName = new AttributeTag(0x0040,0x0006);
	/** (0040,0007) LO */
	public static final AttributeTag ScheduledProcedureStepDescription = new AttributeTag(0x0040,0x0007);
	/** (0040,0008) SQ */
	public static final AttributeTag ScheduledProtocolCodeSequence = new AttributeTag(0x0040,0x0008);
	/** (0040,0009) SH */
	public static final AttributeTag ScheduledProcedureStepID = new AttributeTag(0x0040,0x0009);
	/** (0040,0100) SQ */
	public static final AttributeTag ScheduledProcedureStepSequence = new AttributeTag(0x0040,0x0100);
	/** (0040,0220) SQ */
	public static final AttributeTag ReferencedNonImageCompositeSOPInstanceSequence = new AttributeTag(0x0040,0x0220);
	/** (0040,0241) AE */
	public static final AttributeTag PerformedStationAETitle = new AttributeTag(0x0040,0x0241);
	/** (0040,0242) SH */
	public static final AttributeTag PerformedStationName = new AttributeTag(0x0040,0x0242);
	/** (0040,0243) SH */
	public static final AttributeTag PerformedLocation = new AttributeTag(0x0040,0x0243);
	/** (0040,0244) DA */
	public static final AttributeTag PerformedProcedureStepStartDate = new AttributeTag(0x0040,0x0244);
	/** (0040,0245) TM */
	public static final AttributeTag PerformedProcedureStepStartTime = new AttributeTag(0x0040,0x0245);
	/** (0040,0250) DA */
	public static final AttributeTag PerformedProcedureStepEndDate = new AttributeTag(0x0040,0x0250);
	/** (0040,0251) TM */
	public static final AttributeTag PerformedProcedureStepEndTime = new AttributeTag(0x0040,0x0251);
	/** (0040,0252) CS */
	public static final AttributeTag PerformedProcedureStepStatus = new AttributeTag(0x0040,0x0252);
	/** (0040,0253) SH */
	public static final AttributeTag PerformedProcedureStepID = new AttributeTag(0x0040,0x0253);
	/** (0040,0254) LO */
	public static final AttributeTag PerformedProcedureStepDescription = new AttributeTag(0x0040,0x0254);
	/** (0040,0255) LO */
	public static final AttributeTag PerformedProcedureTypeDescription = new AttributeTag(0x0040,0x0255);
	/** (0040,0260) SQ */
	public static final AttributeTag PerformedProtocolCodeSequence = new AttributeTag(0x0040,0x0260);
	/** (0040,0270) SQ */
	public static final AttributeTag ScheduledStepAttributesSequence = new AttributeTag(0x0040,0x0270);
	/** (0040,0281) SQ */
	public static final AttributeTag PerformedProcedureStepDiscontinuationReasonCodeSequence = new AttributeTag(0x0040,0x0281);
	/** (0040,0301) US */
	public static final AttributeTag TotalNumberOfExposures = new AttributeTag(0x0040,0x0301);
	/** (0040,030E) SQ */
	public static final AttributeTag ExposureDoseSequence = new AttributeTag(0x0040,0x030E);
	/** (0040,0340) SQ */
	public static final AttributeTag PerformedSeriesSequence = new AttributeTag(0x0040,0x0340);
	/** (0040,0555) SQ */
	public static final AttributeTag AcquisitionContextSequence = new AttributeTag(0x0040,0x0555);
	/** (0040,1001) SH */
	public static final AttributeTag RequestedProcedureID = new AttributeTag(0x0040,0x1001);
	/** (0060,3000) SQ */
	public static final AttributeTag HistogramSequence = new AttributeTag(0x0060,0x3000);
	/** (0060,3002) US */
	public static final AttributeTag HistogramNumberOfBins = new AttributeTag(0x0060,0x3002);
	/** (0060,3004) US */
	public static final AttributeTag HistogramFirstBinValue = new AttributeTag(0x0060,0x3004);
	/** (0060,3006) US */
	public static final AttributeTag HistogramLastBinValue = new AttributeTag(0x0060,0x3006);
	/** (0060,3008) US */
	public static final AttributeTag HistogramBinWidth = new AttributeTag(0x0060,0x3008);
	/** (0060,3010) LO */
	public static final AttributeTag HistogramExplanation = new AttributeTag(0x0060,0x3010);
	/** (0060,3020) UL */
	public static final AttributeTag HistogramData = new AttributeTag(0x0060,0x3020);
	/** (0088,0140) UI */
	public static final AttributeTag StorageMediaFileSetUID = new AttributeTag(0x0088,0x0140);
	/** (2000,0010) IS */
	public static final AttributeTag NumberOfCopies = new AttributeTag(0x2000,0x0010);
	/** (2000,0020) CS */
	public static final AttributeTag PrintPriority = new AttributeTag(0x2000,0x0020);
	/** (2010,0010) ST */
	public static final AttributeTag ImageDisplayFormat = new AttributeTag(0x2010,0x0010);
	/** (2010,0040) CS */
	public static final AttributeTag FilmOrientation = new AttributeTag(0x2010,0x0040);
	/** (2010,0050) CS */
	public static final AttributeTag FilmSizeID = new AttributeTag(0x2010,0x0050);
	/** (2010,0060) CS */
	public static final AttributeTag MagnificationType = new AttributeTag(0x2010,0x0060);
	/** (2010,0080) CS */
	public static final AttributeTag SmoothingType = new AttributeTag(0x2010,0x0080);
	/** (2010,0100) CS */
	public static final AttributeTag BorderDensity = new AttributeTag(0x2010,0x0100);
	/** (2010,0110) CS */
	public static final AttributeTag EmptyImageDensity = new AttributeTag(0x2010,0x0110);
	/** (2010,0500) SQ */
	public static final AttributeTag ReferencedFilmSessionSequence = new AttributeTag(0x2010,0x0500);
	/** (2010,0510) SQ */
	public static final AttributeTag ReferencedImageBoxSequence = new AttributeTag(0x2010,0x0510);
	/** (2020,0010) US */
	public static final AttributeTag ImageBoxPosition = new AttributeTag(0x2020,0x0010);
	/** (2020,0030) DS */
	public static final AttributeTag RequestedImageSize = new AttributeTag(0x2020,0x0030);
	/** (2020,0110) SQ */
	public static final AttributeTag BasicGrayscaleImageSequence = new AttributeTag(0x2020,0x0110);
	/** (2050,0020) CS */
	public static final AttributeTag PresentationLUTShape = new AttributeTag(0x2050,0x0020);
	/** (2110,0010) CS */
	public static final AttributeTag PrinterStatus = new AttributeTag(0x2110,0x0010);
	/** (2110,0020) CS */
	public static final AttributeTag PrinterStatusInfo = new AttributeTag(0x2110,0x0020);
	/** (2110,0030) LO */
	public static final AttributeTag PrinterName = new AttributeTag(0x2110,0x0030);
	/** (5200,9229) SQ */
	public static final AttributeTag SharedFunctionalGroupsSequence = new AttributeTag(0x5200,0x9229);
	/** (5200,9230) SQ */
	public static final AttributeTag PerFrameFunctionalGroupsSequence = new AttributeTag(0x5200,0x9230);
	/** (7FE0,0010) OW */
	public static final AttributeTag PixelData = new AttributeTag(0x7FE0,0x0010);
}
