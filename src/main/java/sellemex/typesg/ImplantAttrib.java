package sellemex.typesg;

import java.io.Serializable;

/**
 * 
 * Attribute record storing a changed property of an implant as an integer, string or double value.
 * The "AttribType" column specifies the property the information belongs to.
 */
public class ImplantAttrib implements Serializable {

	/**
	 * Set to true by every setter, even when the new value equals the old one. Cleared only by
	 * setClean(). Neither constructor sets it, so a fresh object or a copy starts clean.
	 */
	private boolean m_bIsDirty 						= false ;
	
	// ******* 	Column Attributtes*******
	
	/**
	* Primary Key
	*/
	 
	protected int m_nAttribID ;

	/**
	* Refers to ImplantHistory table record.
	*/
	 
	protected int m_nHistoryID ;

	/**
	* Refers to Implant table record the change belongs to
	*/
	 
	protected int m_nImplantID ;

	/**
	* Record status, 1 by default
	*/
	 
	protected int m_nStatus = 1 ;

	/**
	* User who updated the record last time. 
	*/
	 
	protected int m_nUpdatedBy ;

	/**
	* Date when ImplantAttrib records was updated last time by the user
	*/
	 
	protected int m_nUpdatedDate ;

	/**
	* Time when ImplantAttrib records was updated last time by the user
	*/
	 
	protected int m_nUpdatedTime ;

	/**
	* Property the stored value belongs to
	*/
	 
	protected int m_nAttribType ;

	/**
	* Integer value of the property specified by AttribType
	*/
	 
	protected int m_nIntValue ;

	/**
	* String value of the property specified by AttribType
	*/
	 
	protected String m_strStringValue ;

	/**
	* Double value of the property specified by AttribType
	*/
	 
	protected double m_dDoubleValue ;


	/**
	 * Maximum length of the string column. The setter does not check it, so longer values are kept
	 * in memory as they are.
	 */
	public static final short LEN_StringValue 											= 260 ;
	
	
	/**
	* Column indices
	*/
	public static final short IDX_AttribID 												= 0 ; /* Table column count starts with 0 */
	/**
	 * Indices follow the field declaration order and run without gaps, so NUM_FIELDS (11) is the
	 * last index plus one. Keep them in step when adding a column.
	 */
	public static final short IDX_HistoryID 											= 1 ;
	public static final short IDX_ImplantID 											= 2 ;
	public static final short IDX_Status 												= 3 ;
	public static final short IDX_UpdatedBy 											= 4 ;
	public static final short IDX_UpdatedDate 											= 5 ;
	public static final short IDX_UpdatedTime 											= 6 ;
	public static final short IDX_AttribType 											= 7 ;
	public static final short IDX_IntValue 												= 8 ;
	public static final short IDX_StringValue 											= 9 ;
	public static final short IDX_DoubleValue 											= 10 ;
	public static final short NUM_FIELDS 												= 11 ;
	
	
	/**
	 * Constructor -- class attributes keep their default values
	 */
	public ImplantAttrib () {
		//empty
	}
	
	
	/**
	 * Copy Constructor -- Obtain values from another ImplantAttrib instance 
	 * 
	 * @param obj Instance to copy the values from
	 */
	public ImplantAttrib(ImplantAttrib obj) {
		// Fields are assigned directly, not through the setters, so the new instance is not marked
		// dirty even if the source is.
		m_nAttribID 			= obj.m_nAttribID ;
		m_nHistoryID 			= obj.m_nHistoryID ;
		m_nImplantID 			= obj.m_nImplantID ;
		m_nStatus 				= obj.m_nStatus ;
		m_nUpdatedBy 			= obj.m_nUpdatedBy ;
		m_nUpdatedDate 			= obj.m_nUpdatedDate ;
		m_nUpdatedTime 			= obj.m_nUpdatedTime ;
		m_nAttribType 			= obj.m_nAttribType ;
		m_nIntValue 			= obj.m_nIntValue ;
		// A null string stays null in the copy instead of becoming an empty string.
		if (obj.m_strStringValue != null) {
			m_strStringValue 		= new String (obj.m_strStringValue) ;
		}
		m_dDoubleValue 			= obj.m_dDoubleValue ;		
	}
	
	
	/**
	 * Compare with another ImplantAttrib Instance
	 * 
	 * @param obj Instance of the compared class
	 * @return true, if values are equal, else false
	 */
	public boolean isEqual (ImplantAttrib obj) {
		
		// Compares every column but ignores the dirty flag. Throws NullPointerException when obj
		// is null.
		if (obj.m_nAttribID != m_nAttribID) return false ;
		if (obj.m_nHistoryID != m_nHistoryID) return false ;
		if (obj.m_nImplantID != m_nImplantID) return false ;
		if (obj.m_nStatus != m_nStatus) return false ;
		if (obj.m_nUpdatedBy != m_nUpdatedBy) return false ;
		if (obj.m_nUpdatedDate != m_nUpdatedDate) return false ;
		if (obj.m_nUpdatedTime != m_nUpdatedTime) return false ;
		if (obj.m_nAttribType != m_nAttribType) return false ;
		if (obj.m_nIntValue != m_nIntValue) return false ;
		// Returns false when exactly one of the two strings is null. Two nulls count as equal and
		// fall through.
		if ( (obj.m_strStringValue != null)  &&  (m_strStringValue == null) || (obj.m_strStringValue == null)  &&  (m_strStringValue != null) ) return false ;
		// Reached only when both strings are non-null or both are null, so equals() is never
		// called on null here.
		if (obj.m_strStringValue != null) if (obj.m_strStringValue.equals(m_strStringValue) == false) return false ;
		// Uses primitive != on doubles. A NaN value never matches, not even itself, while 0.0 and
		// -0.0 compare as equal.
		if (obj.m_dDoubleValue != m_dDoubleValue) return false ;
		
		return true ;
	}
	
	
	/**
	 * Tells whether the data was changed
	 * 
	 * @return true if values were changed, else false
	 */
	public boolean isDirty() {
		return m_bIsDirty ;
	}
	
	
	/**
	 * Sets the data as "not changed"
	 * 
	 */
	public void setClean() {
		// Only clears the flag. The values stay as they are.
		m_bIsDirty	 		= false ;
	}
	
		
	public int getAttribID(){
		return m_nAttribID ;
		}

	public void setAttribID(int val_AttribID) {
		m_nAttribID 	= val_AttribID ;
		m_bIsDirty	 	= true ;
		}
		

	public int getHistoryID(){
		return m_nHistoryID ;
		}

	public void setHistoryID(int val_HistoryID) {
		m_nHistoryID 	= val_HistoryID ;
		m_bIsDirty	 	= true ;
		}
		

	public int getImplantID(){
		return m_nImplantID ;
		}

	public void setImplantID(int val_ImplantID) {
		m_nImplantID 	= val_ImplantID ;
		m_bIsDirty	 	= true ;
		}
		

	public int getStatus(){
		return m_nStatus ;
		}

	public void setStatus(int val_Status) {
		m_nStatus 	= val_Status ;
		m_bIsDirty	 	= true ;
		}
		

	public int getUpdatedBy(){
		return m_nUpdatedBy ;
		}

	public void setUpdatedBy(int val_UpdatedBy) {
		m_nUpdatedBy 	= val_UpdatedBy ;
		m_bIsDirty	 	= true ;
		}
		

	public int getUpdatedDate(){
		return m_nUpdatedDate ;
		}

	public void setUpdatedDate(int val_UpdatedDate) {
		m_nUpdatedDate 	= val_UpdatedDate ;
		m_bIsDirty	 	= true ;
		}
		

	public int getUpdatedTime(){
		return m_nUpdatedTime ;
		}

	public void setUpdatedTime(int val_UpdatedTime) {
		m_nUpdatedTime 	= val_UpdatedTime ;
		m_bIsDirty	 	= true ;
		}
		

	public int getAttribType(){
		return m_nAttribType ;
		}

	public void setAttribType(int val_AttribType) {
		m_nAttribType 	= val_AttribType ;
		m_bIsDirty	 	= true ;
		}
		

	public int getIntValue(){
		return m_nIntValue ;
		}

	public void setIntValue(int val_IntValue) {
		m_nIntValue 	= val_IntValue ;
		m_bIsDirty	 	= true ;
		}
		

	public String getStringValue(){
		return m_strStringValue ;
		}

	public void setStringValue(String val_StringValue) {
		m_strStringValue 	= val_StringValue ;
		m_bIsDirty	 	= true ;
		}
		

	public double getDoubleValue(){
		return m_dDoubleValue ;
		}

	public void setDoubleValue(double val_DoubleValue) {
		m_dDoubleValue 	= val_DoubleValue ;
		m_bIsDirty	 	= true ;
		}
		
		
}
