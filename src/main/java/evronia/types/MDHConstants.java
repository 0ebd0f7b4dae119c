/*
 * Holds the medical history constants: attribute type codes 1 to 14, an offset for extra attribute
 * types, status flags, and a separate additional-attribute code.
 */
package evronia.types;

public interface MDHConstants 
{
	public final static int	ATTR_HEART_RATE			= 1;
	public final static int	ATTR_RESPIRATION_RATE	= 2;
	public final static int	ATTR_TEMPERATURE		= 3;
	public final static int	ATTR_SYSTOLIC			= 4;
	public final static int	ATTR_DIASTOLIC			= 5;
	public final static int	ATTR_DOCTORS_CONTACT	= 6;

	// Start to enumerate the Chronic Conditions
	public final static int	ATTR_CC_NOTE		    = 7;
	public final static int	ATTR_CC_MED_TYPE	    = 8;
	public final static int	ATTR_CC_MED_ACTUAL	    = 9;
	public final static int	ATTR_CC_MED_DOSE	    = 10;
	public final static int	ATTR_CC_ITEM	        = 11;
	
	public final static int	ATTR_IS_PREGNANT		= 12;
	
	public final static int	ATTR_REVIEW				= 13;
	public final static int	ATTR_APPROVED			= 14;
	
	/**
	 * CMedicalHistory folds any type above 50 back with modulo 50, so 50 plus a base code is
	 * indexed as that base code.
	 */
	public final static int	ATTR_EXTRA_OFFSET		= 50;
	
	/**
	 * The status values after zero are distinct single bits, 1 through 32, so several can be
	 * combined in one int.
	 */
	public final static int	STAT_NORMAL				= 0;
	public final static int	STAT_OVERSTRIKE			= 1;
	public final static int	STAT_ALERT				= 2;
	public final static int	STAT_HASIT				= 4;
	public final static int	STAT_REVIEW_ALWAYS		= 8;
	public final static int	STAT_REMOVED			= 16;
	public final static int	STAT_REVIEW_OVERRIDE	= 32;
	
	public final static int	ATTR_ADDITIONAL			= 1000;
}
