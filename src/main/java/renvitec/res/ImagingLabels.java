/*
 * Holds text labels as public static final strings. Every one is read once from the resource
 * bundle named renvitec.res.ImagingLabels when the class is first initialized. The static block
 * fetches the bundle through the inherited getResBundle, then looks up each field by a key spelled
 * the same as the field name. The fields are final and assigned only in that block, so their
 * values never change after initialization. Adding a label takes three steps: declare a field,
 * assign it below, and add the matching key to the bundle.
 */
package renvitec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Uses the inherited static helpers getResBundle and getResString; no instance of this class is
 * created anywhere.
 */
public class ImagingLabels extends RxRes {

	/**
	 * Private, so code outside this class cannot create an instance; all access goes through the
	 * static fields.
	 */
	private ImagingLabels() {
	}

	/**
	 * These are blank final fields, so Java requires each to be assigned exactly once in the
	 * static initializer. A declared label with no assignment, or with two, fails to compile.
	 */
	public static final String L_AnnotationID;
	public static final String L_HistoryID;
	public static final String L_ImageID;
	public static final String L_ViewID;

	/**
	 * Callers read these directly, for example ImagingLabels.L_UpdatedBy. The first such read runs
	 * the static block, which loads every label at once.
	 */
	public static final String L_UpdatedBy;
	public static final String L_UpdatedDate;
	public static final String L_UpdatedTime;

	/**
	 * The numbered names X1 through Z2 are six separate fields with six separate keys, so the
	 * bundle needs six entries even if some texts match.
	 */
	public static final String L_X1;
	public static final String L_Y1;
	public static final String L_Z1;
	public static final String L_X2;
	public static final String L_Y2;
	public static final String L_Z2;
	public static final String L_AnnotationType;
	public static final String L_AnnotationNumber;
	public static final String L_AnnotationColor;
	public static final String L_AnnotationSize;
	public static final String L_AnnotationText;

	/**
	 * L_X, L_Y and L_Z are distinct from the numbered fields above and are looked up by their own
	 * keys.
	 */
	public static final String L_VertexID;
	public static final String L_X;
	public static final String L_Y;
	public static final String L_Z;

	public static final String L_AeID;
	public static final String L_AeTitle;
	public static final String L_HostName;
	public static final String L_PortNumber;

	/**
	 * The groups here are declared in the same order as their assignments in the static block.
	 * Keeping the two aligned makes a missing assignment easy to spot, though Java does not depend
	 * on the order.
	 */
	public static final String L_AttribID;
	public static final String L_AttribType;
	public static final String L_IntValue;
	public static final String L_StringValue;
	public static final String L_DoubleValue;

	/**
	 * Every name in this group has its own key, including pairs such as L_ToothMask and
	 * L_ToothMaskChild, so each needs its own bundle entry.
	 */
	public static final String L_PatientID;
	public static final String L_DoctorID;
	public static final String L_ImageSize;
	public static final String L_ImageDate;
	public static final String L_ImageTime;
	public static final String L_ImageSource;
	public static final String L_ImageType;
	public static final String L_ImageSubType;
	public static final String L_ImageFormat;
	public static final String L_BitDepth;
	public static final String L_PixelSize;
	public static final String L_RotationAngle;
	public static final String L_IsMirrored;
	public static final String L_ToothMask;
	public static final String L_ToothMaskChild;
	public static final String L_OperatorID;
	public static final String L_OperationID;
	public static final String L_OperationCode;
	public static final String L_ParamType;
	
	public static final String L_PlanID;
	public static final String L_ExpiryDate;
	public static final String L_ExpiryTime;
	public static final String L_TemplateID;
	public static final String L_StudyID;
	public static final String L_PlanTitle;
	
	/**
	 * The Occlusal and Apical names each come as X, Y and Z fields, which adds six separate keys
	 * on top of the two diameter labels.
	 */
	public static final String L_ImplantID;
	public static final String L_ImplantLibID;
	public static final String L_Manufacturer;
	public static final String L_ProductLine;
	public static final String L_Model;
	public static final String L_Name;
	public static final String L_Color;
	public static final String L_Length;
	public static final String L_CollarLength;
	public static final String L_OcclusalDiam;
	public static final String L_ApicalDiam;
	public static final String L_OcclusalX;
	public static final String L_OcclusalY;
	public static final String L_OcclusalZ;
	public static final String L_ApicalX;
	public static final String L_ApicalY;
	public static final String L_ApicalZ;
	public static final String L_ImplantText;

	public static final String L_SourceFile;
	public static final String L_HttpLink;
	public static final String L_ExternalID;

	public static final String L_PlanImageID;
	public static final String L_TemplateImageID;
	public static final String L_ExposureDate;
	public static final String L_ExposureTime;
	public static final String L_RetakeOfImageID;
	public static final String L_StudyDate;
	public static final String L_StudyTime;
	public static final String L_StudyInstanceUID;
	public static final String L_AccessionNumber;
	public static final String L_StudyComment;

	public static final String L_StudyImageID;
	public static final String L_LayoutType;
	public static final String L_Description;
	public static final String L_ExposureOrder;
	public static final String L_SendOrder;
	public static final String L_Orientation;
	public static final String L_AlignmentX;
	public static final String L_AlignmentY;

	public static final String L_SeriesNumber;
	public static final String L_IsVoid;
	
	/**
	 * Twenty labels in this group: four View fields, three Center fields, nine Base fields from
	 * BaseXX to BaseZZ (one for each pairing of X, Y and Z), three Slice fields and L_ViewGamma.
	 */
	public static final String L_ViewName;
	public static final String L_ViewType;
	public static final String L_ViewWindow;
	public static final String L_ViewLevel;
	public static final String L_CenterX;
	public static final String L_CenterY;
	public static final String L_CenterZ;
	public static final String L_BaseXX;
	public static final String L_BaseXY;
	public static final String L_BaseXZ;
	public static final String L_BaseYX;
	public static final String L_BaseYY;
	public static final String L_BaseYZ;
	public static final String L_BaseZX;
	public static final String L_BaseZY;
	public static final String L_BaseZZ;
	public static final String L_SliceX;
	public static final String L_SliceY;
	public static final String L_SliceZ;
	public static final String L_ViewGamma;

	static {
		// The bundle is fetched once by its fully qualified name and reused for every lookup
		// below. The name string is not derived from the class, so it must be changed by hand if
		// the class is renamed or moved.
		ResourceBundle resBundle = getResBundle("renvitec.res.ImagingLabels");

		// Each key repeats the field name as a string. The compiler only checks that the field is
		// assigned, so a mistyped key goes unnoticed.
		L_AnnotationID = getResString(resBundle, "L_AnnotationID");
		L_HistoryID = getResString(resBundle, "L_HistoryID");
		L_ImageID = getResString(resBundle, "L_ImageID");
		L_ViewID = getResString(resBundle, "L_ViewID");
		
		L_UpdatedBy = getResString(resBundle, "L_UpdatedBy");
		L_UpdatedDate = getResString(resBundle, "L_UpdatedDate");
		L_UpdatedTime = getResString(resBundle, "L_UpdatedTime");

		// No assignment reads another label, so their order does not matter to Java; it simply
		// follows the declaration order.
		L_X1 = getResString(resBundle, "L_X1");
		L_Y1 = getResString(resBundle, "L_Y1");
		L_Z1 = getResString(resBundle, "L_Z1");
		L_X2 = getResString(resBundle, "L_X2");
		L_Y2 = getResString(resBundle, "L_Y2");
		L_Z2 = getResString(resBundle, "L_Z2");
		L_AnnotationType = getResString(resBundle, "L_AnnotationType");
		L_AnnotationNumber = getResString(resBundle, "L_AnnotationNumber");
		L_AnnotationColor = getResString(resBundle, "L_AnnotationColor");
		L_AnnotationSize = getResString(resBundle, "L_AnnotationSize");
		L_AnnotationText = getResString(resBundle, "L_AnnotationText");

		L_VertexID = getResString(resBundle, "L_VertexID");
		L_X = getResString(resBundle, "L_X");
		L_Y = getResString(resBundle, "L_Y");
		L_Z = getResString(resBundle, "L_Z");

		L_AeID = getResString(resBundle, "L_AeID");
		L_AeTitle = getResString(resBundle, "L_AeTitle");
		L_HostName = getResString(resBundle, "L_HostName");
		L_PortNumber = getResString(resBundle, "L_PortNumber");

		L_AttribID = getResString(resBundle, "L_AttribID");
		L_AttribType = getResString(resBundle, "L_AttribType");
		L_IntValue = getResString(resBundle, "L_IntValue");
		L_StringValue = getResString(resBundle, "L_StringValue");
		L_DoubleValue = getResString(resBundle, "L_DoubleValue");

		// If any lookup in this block throws, class initialization fails. Every later use of any
		// label then fails as well, not just the one whose key went wrong.
		L_PatientID = getResString(resBundle, "L_PatientID");
		L_DoctorID = getResString(resBundle, "L_DoctorID");
		L_ImageSize = getResString(resBundle, "L_ImageSize");
		L_ImageDate = getResString(resBundle, "L_ImageDate");
		L_ImageTime = getResString(resBundle, "L_ImageTime");
		L_ImageSource = getResString(resBundle, "L_ImageSource");
		L_ImageType = getResString(resBundle, "L_ImageType");
		L_ImageSubType = getResString(resBundle, "L_ImageSubType");
		L_ImageFormat = getResString(resBundle, "L_ImageFormat");
		L_BitDepth = getResString(resBundle, "L_BitDepth");
		L_PixelSize = getResString(resBundle, "L_PixelSize");
		L_RotationAngle = getResString(resBundle, "L_RotationAngle");
		L_IsMirrored = getResString(resBundle, "L_IsMirrored");
		L_ToothMask = getResString(resBundle, "L_ToothMask");
		L_ToothMaskChild = getResString(resBundle, "L_ToothMaskChild");
		L_OperatorID = getResString(resBundle, "L_OperatorID");
		L_OperationID = getResString(resBundle, "L_OperationID");
		L_OperationCode = getResString(resBundle, "L_OperationCode");
		L_ParamType = getResString(resBundle, "L_ParamType");
		
		L_PlanID = getResString(resBundle, "L_PlanID");
		L_ExpiryDate = getResString(resBundle, "L_ExpiryDate");
		L_ExpiryTime = getResString(resBundle, "L_ExpiryTime");
		L_TemplateID = getResString(resBundle, "L_TemplateID");
		L_StudyID = getResString(resBundle, "L_StudyID");
		L_PlanTitle = getResString(resBundle, "L_PlanTitle");
		
		L_ImplantID = getResString(resBundle, "L_ImplantID");
		L_ImplantLibID = getResString(resBundle, "L_ImplantLibID");
		L_Manufacturer = getResString(resBundle, "L_Manufacturer");
		L_ProductLine = getResString(resBundle, "L_ProductLine");
		L_Model = getResString(resBundle, "L_Model");
		L_Name = getResString(resBundle, "L_Name");
		L_Color = getResString(resBundle, "L_Color");
		L_Length = getResString(resBundle, "L_Length");
		L_CollarLength = getResString(resBundle, "L_CollarLength");
		L_OcclusalDiam = getResString(resBundle, "L_OcclusalDiam");
		L_ApicalDiam = getResString(resBundle, "L_ApicalDiam");
		L_OcclusalX = getResString(resBundle, "L_OcclusalX");
		L_OcclusalY = getResString(resBundle, "L_OcclusalY");
		L_OcclusalZ = getResString(resBundle, "L_OcclusalZ");
		L_ApicalX = getResString(resBundle, "L_ApicalX");
		L_ApicalY = getResString(resBundle, "L_ApicalY");
		L_ApicalZ = getResString(resBundle, "L_ApicalZ");
		L_ImplantText = getResString(resBundle, "L_ImplantText");

		// These three labels are plain lookups like the rest; nothing in this class checks or
		// formats the returned text.
		L_SourceFile = getResString(resBundle, "L_SourceFile");
		L_HttpLink = getResString(resBundle, "L_HttpLink");
		L_ExternalID = getResString(resBundle, "L_ExternalID");
		
		L_PlanImageID = getResString(resBundle, "L_PlanImageID");
		L_TemplateImageID = getResString(resBundle, "L_TemplateImageID");
		L_ExposureDate = getResString(resBundle, "L_ExposureDate");
		L_ExposureTime = getResString(resBundle, "L_ExposureTime");
		L_RetakeOfImageID = getResString(resBundle, "L_RetakeOfImageID");
		L_StudyDate = getResString(resBundle, "L_StudyDate");
		L_StudyTime = getResString(resBundle, "L_StudyTime");
		L_StudyInstanceUID = getResString(resBundle, "L_StudyInstanceUID");
		L_AccessionNumber = getResString(resBundle, "L_AccessionNumber");
		L_StudyComment = getResString(resBundle, "L_StudyComment");
		
		L_StudyImageID = getResString(resBundle, "L_StudyImageID");
		L_LayoutType = getResString(resBundle, "L_LayoutType");
		L_Description = getResString(resBundle, "L_Description");
		L_ExposureOrder = getResString(resBundle, "L_ExposureOrder");
		L_SendOrder = getResString(resBundle, "L_SendOrder");
		L_Orientation = getResString(resBundle, "L_Orientation");
		L_AlignmentX = getResString(resBundle, "L_AlignmentX");
		L_AlignmentY = getResString(resBundle, "L_AlignmentY");

		L_SeriesNumber = getResString(resBundle, "L_SeriesNumber");
		L_IsVoid = getResString(resBundle, "L_IsVoid");
		
		// The nine Base keys follow the same naming pattern. Because L_BaseXY and L_BaseYX both
		// exist, swapping their key strings would pair each field with the other's text without
		// any error.
		L_ViewName = getResString(resBundle, "L_ViewName");
		L_ViewType = getResString(resBundle, "L_ViewType");
		L_ViewWindow = getResString(resBundle, "L_ViewWindow");
		L_ViewLevel = getResString(resBundle, "L_ViewLevel");
		L_CenterX = getResString(resBundle, "L_CenterX");
		L_CenterY = getResString(resBundle, "L_CenterY");
		L_CenterZ = getResString(resBundle, "L_CenterZ");
		L_BaseXX = getResString(resBundle, "L_BaseXX");
		L_BaseXY = getResString(resBundle, "L_BaseXY");
		L_BaseXZ = getResString(resBundle, "L_BaseXZ");
		L_BaseYX = getResString(resBundle, "L_BaseYX");
		L_BaseYY = getResString(resBundle, "L_BaseYY");
		L_BaseYZ = getResString(resBundle, "L_BaseYZ");
		L_BaseZX = getResString(resBundle, "L_BaseZX");
		L_BaseZY = getResString(resBundle, "L_BaseZY");
		L_BaseZZ = getResString(resBundle, "L_BaseZZ");
		L_SliceX = getResString(resBundle, "L_SliceX");
		L_SliceY = getResString(resBundle, "L_SliceY");
		L_SliceZ = getResString(resBundle, "L_SliceZ");
		// This is the last assignment. Once the block ends, every label is fixed for as long as
		// the class stays loaded.
		L_ViewGamma = getResString(resBundle, "L_ViewGamma");
	}
}
