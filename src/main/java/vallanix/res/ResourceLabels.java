/*
 * Loads a fixed set of display label strings from one resource bundle when the class is first
 * initialized, and exposes each one as a public static final String constant. The bundle is
 * fetched once into a private static field through a helper inherited from RxRes. Every constant
 * is then read from that bundle by its key through a second inherited helper. Callers only read
 * the constants by class name. The class cannot be instantiated, and no value changes after
 * initialization.
 */
package vallanix.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Extending RxRes lets the field initializers below call getResBundle and getResString without
 * qualifying them. This class declares no instance state or instance methods of its own.
 */
public class ResourceLabels extends RxRes {

	/**
	 * Must stay above every label field. Static initializers run in textual order, so a label
	 * declared before this line would call getResString while res is still null. The base name
	 * passed here is this class's own fully qualified name, and every key below is looked up in
	 * the bundle found under that name. Each label is resolved only once, at class initialization.
	 * Anything that would make the helpers return different text later, such as a changed bundle,
	 * never reaches these constants.
	 */
	private static final ResourceBundle res = getResBundle("vallanix.res.ResourceLabels");

	/**
	 * Each key literal repeats its field name exactly, and the lookup uses the literal, not the
	 * field name. A new label therefore needs both a field here and an identically spelled key in
	 * the bundle. Renaming a field without changing its literal keeps the old bundle entry.
	 */
	public static final String L_AddressID = getResString(res, "L_AddressID");
	public static final String L_HistoryID = getResString(res, "L_HistoryID");
	public static final String L_AddressType = getResString(res, "L_AddressType");
	public static final String L_LanguageID = getResString(res, "L_LanguageID");
	public static final String L_UpdatedBy = getResString(res, "L_UpdatedBy");
	public static final String L_UpdatedDate = getResString(res, "L_UpdatedDate");
	public static final String L_UpdatedTime = getResString(res, "L_UpdatedTime");
	/**
	 * Four numbered address lines, each with its own key. A fifth line would need a new field and
	 * a new bundle entry, since nothing here builds keys from an index.
	 */
	public static final String L_AddressLine1 = getResString(res, "L_AddressLine1");
	public static final String L_AddressLine2 = getResString(res, "L_AddressLine2");
	public static final String L_AddressLine3 = getResString(res, "L_AddressLine3");
	public static final String L_AddressLine4 = getResString(res, "L_AddressLine4");
	public static final String L_PostalCode = getResString(res, "L_PostalCode");
	public static final String L_City = getResString(res, "L_City");
	public static final String L_AreaID = getResString(res, "L_AreaID");
	public static final String L_CountryCode = getResString(res, "L_CountryCode");
	public static final String L_AreaName = getResString(res, "L_AreaName");
	public static final String L_AssignmentID = getResString(res, "L_AssignmentID");
	public static final String L_ExternalID = getResString(res, "L_ExternalID");
	public static final String L_SystemID = getResString(res, "L_SystemID");
	public static final String L_PatientID = getResString(res, "L_PatientID");
	public static final String L_ProviderID = getResString(res, "L_ProviderID");
	public static final String L_StartDate = getResString(res, "L_StartDate");
	public static final String L_EndDate = getResString(res, "L_EndDate");
	public static final String L_AssignmentType = getResString(res, "L_AssignmentType");
	public static final String L_IsPrimary = getResString(res, "L_IsPrimary");
	public static final String L_Comments = getResString(res, "L_Comments");
	public static final String L_ClinicID = getResString(res, "L_ClinicID");
	public static final String L_ClinicName = getResString(res, "L_ClinicName");
	public static final String L_CompanyID = getResString(res, "L_CompanyID");
	/**
	 * Like the address lines, these four name fields are separate keys with no shared lookup, so
	 * the text of each can differ independently.
	 */
	public static final String L_Name1 = getResString(res, "L_Name1");
	public static final String L_Name2 = getResString(res, "L_Name2");
	public static final String L_Name3 = getResString(res, "L_Name3");
	public static final String L_Name4 = getResString(res, "L_Name4");
	public static final String L_DeviceID = getResString(res, "L_DeviceID");
	public static final String L_RoomID = getResString(res, "L_RoomID");
	public static final String L_DeviceType = getResString(res, "L_DeviceType");
	public static final String L_DeviceSubType = getResString(res, "L_DeviceSubType");
	public static final String L_DeviceName = getResString(res, "L_DeviceName");
	public static final String L_IpAddress = getResString(res, "L_IpAddress");
	/**
	 * L_SerialNumber is singular. L_SerialNumbers further down is a different key with its own
	 * bundle entry, so changing the text of one leaves the other as it was.
	 */
	public static final String L_SerialNumber = getResString(res, "L_SerialNumber");
	public static final String L_FirmwareVer = getResString(res, "L_FirmwareVer");
	public static final String L_DeviceAlertID = getResString(res, "L_DeviceAlertID");
	public static final String L_ListenerID = getResString(res, "L_ListenerID");
	public static final String L_DiagnosticCode = getResString(res, "L_DiagnosticCode");
	public static final String L_GroupID = getResString(res, "L_GroupID");
	public static final String L_GroupName = getResString(res, "L_GroupName");
	public static final String L_Description = getResString(res, "L_Description");
	public static final String L_MemberID = getResString(res, "L_MemberID");
	public static final String L_EventID = getResString(res, "L_EventID");
	public static final String L_EventType = getResString(res, "L_EventType");
	public static final String L_EventDate = getResString(res, "L_EventDate");
	public static final String L_EventTime = getResString(res, "L_EventTime");
	public static final String L_PersonID = getResString(res, "L_PersonID");
	public static final String L_EntryID = getResString(res, "L_EntryID");
	public static final String L_SummaryID = getResString(res, "L_SummaryID");
	public static final String L_SummaryType = getResString(res, "L_SummaryType");
	public static final String L_CategoryID = getResString(res, "L_CategoryID");
	public static final String L_CategoryValue = getResString(res, "L_CategoryValue");
	public static final String L_TimesActivated = getResString(res, "L_TimesActivated");
	public static final String L_TimesSelected = getResString(res, "L_TimesSelected");
	public static final String L_MaxPower = getResString(res, "L_MaxPower");
	/**
	 * Ten histogram bin labels, L_HistBin1 through L_HistBin10, each loaded separately. Code that
	 * pairs them with bin positions has to keep to this order of numbering. An eleventh bin would
	 * need both a new field and a new key.
	 */
	public static final String L_HistBin1 = getResString(res, "L_HistBin1");
	public static final String L_HistBin2 = getResString(res, "L_HistBin2");
	public static final String L_HistBin3 = getResString(res, "L_HistBin3");
	public static final String L_HistBin4 = getResString(res, "L_HistBin4");
	public static final String L_HistBin5 = getResString(res, "L_HistBin5");
	public static final String L_HistBin6 = getResString(res, "L_HistBin6");
	public static final String L_HistBin7 = getResString(res, "L_HistBin7");
	public static final String L_HistBin8 = getResString(res, "L_HistBin8");
	public static final String L_HistBin9 = getResString(res, "L_HistBin9");
	public static final String L_HistBin10 = getResString(res, "L_HistBin10");
	public static final String L_MembershipID = getResString(res, "L_MembershipID");
	public static final String L_UserID = getResString(res, "L_UserID");
	public static final String L_PermissionID = getResString(res, "L_PermissionID");
	public static final String L_PermissionCode = getResString(res, "L_PermissionCode");
	public static final String L_GuarantorID = getResString(res, "L_GuarantorID");
	public static final String L_RespPersonID = getResString(res, "L_RespPersonID");
	public static final String L_GuarantorType = getResString(res, "L_GuarantorType");
	public static final String L_IsPolicyHolder = getResString(res, "L_IsPolicyHolder");
	public static final String L_Relationship = getResString(res, "L_Relationship");
	public static final String L_EntryType = getResString(res, "L_EntryType");
	public static final String L_VisitDate = getResString(res, "L_VisitDate");
	public static final String L_UsedTime = getResString(res, "L_UsedTime");
	public static final String L_OtherID = getResString(res, "L_OtherID");
	public static final String L_Title = getResString(res, "L_Title");
	public static final String L_FirstName = getResString(res, "L_FirstName");
	public static final String L_SecondName = getResString(res, "L_SecondName");
	public static final String L_ThirdName = getResString(res, "L_ThirdName");
	public static final String L_LastName = getResString(res, "L_LastName");
	public static final String L_MaidenName = getResString(res, "L_MaidenName");
	public static final String L_NickName = getResString(res, "L_NickName");
	public static final String L_NameSuffix = getResString(res, "L_NameSuffix");
	public static final String L_Initials = getResString(res, "L_Initials");
	public static final String L_DateOfBirth = getResString(res, "L_DateOfBirth");
	public static final String L_DateOfDeath = getResString(res, "L_DateOfDeath");
	public static final String L_Gender = getResString(res, "L_Gender");
	public static final String L_MaritalStatus = getResString(res, "L_MaritalStatus");
	public static final String L_Nationality = getResString(res, "L_Nationality");
	public static final String L_Occupation = getResString(res, "L_Occupation");
	/**
	 * L_AttribID and L_AttribType are distinct from L_AttrID and L_AttrType declared further down.
	 * Each of the four reads its own bundle entry, so they are not aliases of one another.
	 */
	public static final String L_AttribID = getResString(res, "L_AttribID");
	public static final String L_AttribType = getResString(res, "L_AttribType");
	public static final String L_IntValue = getResString(res, "L_IntValue");
	public static final String L_StringValue = getResString(res, "L_StringValue");
	public static final String L_ViewDate = getResString(res, "L_ViewDate");
	public static final String L_ReplacementID = getResString(res, "L_ReplacementID");
	public static final String L_Quantity = getResString(res, "L_Quantity");
	public static final String L_PartNumber = getResString(res, "L_PartNumber");
	public static final String L_PartName = getResString(res, "L_PartName");
	public static final String L_SerialNumbers = getResString(res, "L_SerialNumbers");
	public static final String L_RoomName = getResString(res, "L_RoomName");
	
	/**
	 * Labels for a plan layout: its identifier, its orientation and two coordinate keys. They are
	 * read the same way as every other label and have no order dependency among themselves.
	 */
	public static final String L_PlanID = getResString(res, "L_PlanID");
	public static final String L_LayoutOrientation = getResString(res, "L_LayoutOrientation");
	public static final String L_X = getResString(res, "L_X");
	public static final String L_Y = getResString(res, "L_Y");
	
	public static final String L_SettingID = getResString(res, "L_SettingID");
	public static final String L_SettingType = getResString(res, "L_SettingType");
	public static final String L_UnitType = getResString(res, "L_UnitType");
	/**
	 * L_SettingsID, with the plural, is a separate key from L_SettingID above. Both exist side by
	 * side, and each needs its own entry in the bundle.
	 */
	public static final String L_SettingsID = getResString(res, "L_SettingsID");
	public static final String L_SettingIndex = getResString(res, "L_SettingIndex");
	public static final String L_CupMiscParams = getResString(res, "L_CupMiscParams");
	public static final String L_InstrParams = getResString(res, "L_InstrParams");
	public static final String L_InstrPositions = getResString(res, "L_InstrPositions");
	public static final String L_ChairPositions = getResString(res, "L_ChairPositions");
	/**
	 * These two lines omit the space after the comma, which has no effect on the lookup. The key
	 * literal alone decides which entry is read.
	 */
	public static final String L_BamxParams = getResString(res,"L_BamxParams");
	public static final String L_OpLightParams = getResString(res,"L_OpLightParams");
	public static final String L_SettingName = getResString(res, "L_SettingName");
	/**
	 * Second pair of attribute keys, separate from L_AttribID and L_AttribType. L_DoubleValue sits
	 * beside L_IntValue and L_StringValue as another independently loaded label.
	 */
	public static final String L_AttrID = getResString(res, "L_AttrID");
	public static final String L_AttrType = getResString(res, "L_AttrType");
	public static final String L_DoubleValue = getResString(res, "L_DoubleValue");
	
	public static final String L_ActiveFrom = getResString(res, "L_ActiveFrom");
	public static final String L_ActiveTo = getResString(res, "L_ActiveTo");
	
	/**
	 * These hold only the display text for credential fields, loaded from the bundle like every
	 * other label. No credential value is stored in this class.
	 */
	public static final String L_PasswordType = getResString(res, "L_PasswordType");
	public static final String L_Username = getResString(res, "L_Username");
	public static final String L_Password = getResString(res, "L_Password");
	public static final String L_OldPassword = getResString(res, "L_OldPassword");
	public static final String L_NewPassword = getResString(res, "L_NewPassword");
	public static final String L_AduserName = getResString(res, "L_AduserName");
	public static final String L_ClientWsID = getResString(res,"L_ClientWsID");
	
	/**
	 * Last label in the class. New labels can go anywhere after res, because only their position
	 * relative to res matters for static initialization.
	 */
	public static final String L_EventParam = getResString(res, "L_EventParam");
	
	/**
	 * The only constructor is private, so no code outside this class can create an instance or
	 * subclass it. All access goes through the static constants.
	 */
	private ResourceLabels() {
   }
 }
