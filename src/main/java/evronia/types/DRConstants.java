/*
 * Holds the dental record constants: treatment plan states and attribute type codes. The codes are
 * laid out as numbered ranges for tooth sites, menu paths, note attributes and plan attributes,
 * plus single codes for note content and codes for periodontal measurements.
 */
package evronia.types;

public interface DRConstants   
{
	public final static int DR_TREATMENTPLAN_STATE_NEW	= 0;
	public final static int	DR_TREATMENTPLAN_STATE_OPEN	= 1;
	public final static int	DR_TREATMENTPLAN_STATE_REJECTED = -1;
	public final static int	DR_TREATMENTPLANSTATE_ACCEPTED	= 1;
	
	/**
	 * Tooth-site attribute types span 100 through 132 inclusive, which is 33 codes.
	 */
	public final static int	ATTR_TOOTHSITE_FIRST			= 100;
	public final static int	ATTR_TOOTHSITE_LAST				= 132;
	public final static int	ATTR_MENUPATH_START				= 200;
	public final static int	ATTR_MENUPATH_LAST				= 210;
	/**
	 * Generic note attribute types occupy 250 through 299, and plan attributes occupy 300 through
	 * 399 below.
	 */
	public final static int	ATTR_ATTRIB_FIRST				= 250;
	public final static int	ATTR_ATTRIB_LAST				= 299;

	public final static int ATTR_PLAN_ATTRIB_FIRST			= 300;
	public final static int ATTR_PLAN_ATTRIB_LAST			= 399;
	
	public final static int ATTR_PLAN_ATTRIB_TYPE			= 400;
	public final static int ATTR_PLAN_REF					= 401;

	/**
	 * Single attribute codes numbered 1 to 22 in sequence; they sit below every range above, so
	 * they cannot collide with those ranges.
	 */
	public final static int ATTR_ACCESS_REASON_CODE			= 1;
	public final static int ATTR_MATERIAL					= 2;
	public final static int ATTR_LOCI						= 3;
	public final static int ATTR_INPUT_TYPE					= 4;
	public final static int ATTR_INPUT_DOUBLE_VALUE			= 5;
	public final static int ATTR_INPUT_STRING_VALUE			= 6;
	public final static int ATTR_INPUT_INT_VALUE			= 7;
	public final static int ATTR_IMAGE_ID					= 8;
	public final static int ATTR_IMAGE_PLAN_ID				= 9;
	public final static int ATTR_IMAGE_DATETIME				= 10;
	public final static int ATTR_MATERIAL_LOT				= 11;
	public final static int ATTR_NOTE_TYPE					= 12;
	public final static int ATTR_IMAGE_DIAGNOSTIC			= 13;
	public final static int ATTR_ALERT						= 14;
	public final static int ATTR_ILINK						= 15;
	public final static int ATTR_ELINK						= 16;
	public final static int ATTR_EVALUATION					= 17;
	public final static int ATTR_NO_LONGER_APPLIES_REF		= 18;
	public final static int ATTR_STUDY_ID					= 19;
	public final static int ATTR_STUDY_REF					= 20;
	/**
	 * First entry of the additional string set; the array below lists 21 and then 23 through 30,
	 * nine codes in all, leaving out 22, which is ATTR_VIEW_3D_ID.
	 */
	public final static int ATTR_INPUT_STRING_VALUE_ADDITIONAL	= 21;
	public final static int ATTR_VIEW_3D_ID					= 22;
	
	// Not part of the above sequence. This attribute is created thru the ATTR_INPUT_STRING_VALUE_ADDITIONAL
	// when additional text in added to the primary one.
	// ATTR_INPUT_STRING_VALUE_ADDITIONAL1 takes values
	// 23, 24, 25 ... 30
	public final static Integer	ATTR_INPUT_STRING_VALUE_ADDITIONALS[]   = new Integer[]{	ATTR_INPUT_STRING_VALUE_ADDITIONAL,
																 			 				23,24,25,26,
																 			 				27,28,29,30 
																							};
	
	// Constants for Periodontology
	public final static int ATTR_PERIO_MOBILITY				= 1000;
	/**
	 * The single periodontal codes run from 1000 to 1003, well below the measurement range that
	 * starts at 2000.
	 */
	public final static int ATTR_PERIO_SUBGINGEVAL			= 1001;
	public final static int ATTR_PERIO_SUPRAGINGEVAL		= 1002;
	public final static int ATTR_PERIO_ATTACHED_GINGIVA 	= 1003;
	
	public final static int	MAX_PERIO_KIND					= 8;
	public final static int MAX_PERIO_LOCATION				= 8 * 8;			// all toothsites * all periodontal kinds
	public final static int ATTR_PERIO_MEASUREMENT_FIRST	= 2000;
	/**
	 * Works out to 2000 + 64 * 8 = 2512, so measurement codes run from 2000 to 2512.
	 */
	public final static int ATTR_PERIO_MEASUREMENT_LAST		= ATTR_PERIO_MEASUREMENT_FIRST + (MAX_PERIO_LOCATION * MAX_PERIO_KIND);
}
