/*
 * Gives the rest of the program localized label text as plain string constants. The class loads
 * one resource bundle by its base name through the inherited getResBundle. Each public field is
 * then filled by a getResString lookup in that bundle. All lookups happen once, when the class is
 * first initialized, so later reads are plain field accesses with no further bundle access.
 */
package sytavio.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Resource labels
 *
 */
public class DrLabels extends RxRes {

	/**
	 * Every member is static, so callers only ever read the constants through the class name.
	 */
	private DrLabels() {
		// prohibit create instance
	}

	/**
	 * Java runs static initializers from top to bottom, so this field must stay above every label
	 * constant; if it were moved below them, each getResString call would receive a bundle that is
	 * still null.
	 */
	private static final ResourceBundle resBundle = getResBundle("sytavio.res.DrLabels");

	/**
	 * Each key is exactly its field's name, so adding a label means adding a field here and a
	 * matching key in the bundle. Because the fields are final and set during class
	 * initialization, they keep whatever value was resolved at that moment.
	 */
	public static final String L_NoteID = getResString(resBundle, "L_NoteID");
	public static final String L_SessionID = getResString(resBundle, "L_SessionID");
	public static final String L_HistoryID = getResString(resBundle, "L_HistoryID");
	public static final String L_UpdatedBy = getResString(resBundle, "L_UpdatedBy");
	public static final String L_UpdatedDate = getResString(resBundle, "L_UpdatedDate");
	public static final String L_UpdatedTime = getResString(resBundle, "L_UpdatedTime");
	public static final String L_RecordedBy = getResString(resBundle, "L_RecordedBy");
	public static final String L_RecordDate = getResString(resBundle, "L_RecordDate");
	public static final String L_RecordTime = getResString(resBundle, "L_RecordTime");
	public static final String L_ApprovalStatus = getResString(resBundle, "L_ApprovalStatus");
	public static final String L_ActionID = getResString(resBundle, "L_ActionID");
	public static final String L_PlanID = getResString(resBundle, "L_PlanID");
	public static final String L_NoteGroupID = getResString(resBundle, "L_NoteGroupID");
	public static final String L_AttrID = getResString(resBundle, "L_AttrID");
	public static final String L_AttrType = getResString(resBundle, "L_AttrType");
	public static final String L_IntValue = getResString(resBundle, "L_IntValue");
	public static final String L_DoubleValue = getResString(resBundle, "L_DoubleValue");
	public static final String L_StringValue = getResString(resBundle, "L_StringValue");
	public static final String L_PatientID = getResString(resBundle, "L_PatientID");
	public static final String L_ReasonForCall = getResString(resBundle, "L_ReasonForCall");
	public static final String L_ClinicID = getResString(resBundle, "L_ClinicID");
	public static final String L_RoomID = getResString(resBundle, "L_RoomID");
	public static final String L_ChairID = getResString(resBundle, "L_ChairID");
	public static final String L_LanguageID = getResString(resBundle, "L_LanguageID");
	public static final String L_MaterialID = getResString(resBundle, "L_MaterialID");
	public static final String L_MaterialType = getResString(resBundle, "L_MaterialType");
	public static final String L_MaterialSubType = getResString(resBundle, "L_MaterialSubType");
	public static final String L_MaterialUnit = getResString(resBundle, "L_MaterialUnit");
	public static final String L_BarCode = getResString(resBundle, "L_BarCode");
	public static final String L_BarCodeParser = getResString(resBundle, "L_BarCodeParser");
	public static final String L_LotParser = getResString(resBundle, "L_LotParser");
	public static final String L_Brand = getResString(resBundle, "L_Brand");
	public static final String L_ProductName = getResString(resBundle, "L_ProductName");
	public static final String L_DatasheetUrl = getResString(resBundle, "L_DatasheetUrl");
	public static final String L_MhID = getResString(resBundle, "L_MhID");
	public static final String L_ChiefConcern = getResString(resBundle, "L_ChiefConcern");
	public static final String L_LastDentalTreatment = getResString(resBundle, "L_LastDentalTreatment");
	public static final String L_MedicalTreatmentInfo = getResString(resBundle, "L_MedicalTreatmentInfo");
	public static final String L_MedicationRegimen = getResString(resBundle, "L_MedicationRegimen");
	public static final String L_Comments = getResString(resBundle, "L_Comments");
	public static final String L_IsPregnant = getResString(resBundle, "L_IsPregnant");
	public static final String L_Delivery = getResString(resBundle, "L_Delivery");
	public static final String L_Evaluation = getResString(resBundle, "L_Evaluation");
	public static final String L_MheID = getResString(resBundle, "L_MheID");
	public static final String L_ConditionCode = getResString(resBundle, "L_ConditionCode");
	public static final String L_ConditionStatus = getResString(resBundle, "L_ConditionStatus");
	public static final String L_IsAlert = getResString(resBundle, "L_IsAlert");
	public static final String L_MedicationType = getResString(resBundle, "L_MedicationType");
	public static final String L_MedicationName = getResString(resBundle, "L_MedicationName");
	public static final String L_MedicationDose = getResString(resBundle, "L_MedicationDose");
	public static final String L_AttrGroup = getResString(resBundle, "L_AttrGroup");
	public static final String L_AttrStatus = getResString(resBundle, "L_AttrStatus");
	public static final String L_AttrReference = getResString(resBundle, "L_AttrReference");
	public static final String L_MmID = getResString(resBundle, "L_MmID");
	public static final String L_MeasurementType = getResString(resBundle, "L_MeasurementType");
	public static final String L_MeasurementValue = getResString(resBundle, "L_MeasurementValue");
	/**
	 * The last constant follows the same name-equals-key pattern as all the others; any new entry
	 * appended after it still runs after resBundle is set.
	 */
	public static final String L_PlanTitle = getResString(resBundle, "L_PlanTitle");
}
