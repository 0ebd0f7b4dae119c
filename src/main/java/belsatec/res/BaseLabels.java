/*
 * Loads a fixed set of label strings from a resource bundle named after this class and exposes
 * them as public static final fields. The load happens once, the first time the class is
 * initialized. Each field is filled by looking up the key spelled exactly like its own name in
 * that single bundle.
 */
package belsatec.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Only static members are declared and the constructor is private, so labels are read through the
 * class name, for example BaseLabels.L_TaskName.
 */
public class BaseLabels extends RxRes {
	
	/**
	 * These are blank finals, so each must be assigned exactly once in the static block below or
	 * compilation fails. Because they are not compile-time constants, callers read the loaded
	 * value at run time instead of having it inlined when they compile.
	 */
	public static final String L_SettingID;
	public static final String L_HistoryID;
	public static final String L_UpdatedBy;
	public static final String L_UpdatedDate;
	public static final String L_UpdatedTime;
	public static final String L_IntValue;
	public static final String L_DoubleValue;
	public static final String L_StringValue;
	public static final String L_LtID;
	public static final String L_ClientWsID;
	public static final String L_ModuleID;
	public static final String L_Name;
	public static final String L_Path;
	public static final String L_CommandLine;
	public static final String L_AttrID;
	public static final String L_TaskID;
	public static final String L_AttrType;
	public static final String L_TaskType;
	public static final String L_TaskName;
	public static final String L_TaskClass;
	public static final String L_IsActive;
	public static final String L_ResultID;
	public static final String L_StartDate;
	public static final String L_StartTime;
	public static final String L_StopDate;
	public static final String L_StopTime;
	public static final String L_ResultCode;
	
	static {
		// The bundle is fetched once under the fully qualified name belsatec.res.BaseLabels and
		// reused for every lookup. If this or any following call throws, class initialization
		// fails and the class cannot be used.
		ResourceBundle bundle = getResBundle(BaseLabels.class.getName());
		
		L_SettingID = getResString(bundle, "L_SettingID");
		L_HistoryID = getResString(bundle, "L_HistoryID");
		L_UpdatedBy = getResString(bundle, "L_UpdatedBy");
		L_UpdatedDate = getResString(bundle, "L_UpdatedDate");
		L_UpdatedTime = getResString(bundle, "L_UpdatedTime");
		L_IntValue = getResString(bundle, "L_IntValue");
		L_DoubleValue = getResString(bundle, "L_DoubleValue");
		L_StringValue = getResString(bundle, "L_StringValue");
		L_LtID = getResString(bundle, "L_LtID");
		L_ClientWsID = getResString(bundle, "L_ClientWsID");
		L_ModuleID = getResString(bundle, "L_ModuleID");
		L_Name = getResString(bundle, "L_Name");
		L_Path = getResString(bundle, "L_Path");
		L_CommandLine = getResString(bundle, "L_CommandLine");
		L_AttrID = getResString(bundle, "L_AttrID");
		L_TaskID = getResString(bundle, "L_TaskID");
		L_AttrType = getResString(bundle, "L_AttrType");
		L_TaskType = getResString(bundle, "L_TaskType");
		L_TaskName = getResString(bundle, "L_TaskName");
		L_TaskClass = getResString(bundle, "L_TaskClass");
		L_IsActive = getResString(bundle, "L_IsActive");
		L_ResultID = getResString(bundle, "L_ResultID");
		L_StartDate = getResString(bundle, "L_StartDate");
		L_StartTime = getResString(bundle, "L_StartTime");
		L_StopDate = getResString(bundle, "L_StopDate");
		L_StopTime = getResString(bundle, "L_StopTime");
		L_ResultCode = getResString(bundle, "L_ResultCode");
	}
	
	private BaseLabels() {
		// helper class, not meant to be instantiated
	}
}
