/*
 * Holds one implant catalogue row as a mutable bean: each column has a protected field with a
 * getter and setter, and static constants give each column's index and each string column's size
 * limit. Every setter stores its argument as given and raises one shared dirty flag, which only
 * setClean lowers, so callers can check isDirty after edits and call setClean once the changes are
 * handled. The copy constructor duplicates every column into a new, clean instance, and isEqual
 * checks all columns one by one while ignoring the dirty flag. A copy made this way compares equal
 * to its source unless a double column holds NaN.
 */
package sellemex.typesg;

import java.io.Serializable;

public class ImplantLib implements Serializable {

	/**
	 * Shared change marker for all columns. It starts false, is set true by every setter even when
	 * the new value equals the old one, and is reset only by setClean. Neither constructor sets
	 * it, so a freshly built or copied instance reports clean. It is not transient, so it is
	 * written out with the rest of the object when serialized.
	 */
	private boolean m_bIsDirty 						= false ;
	
	// ******* 	Column Attributtes*******
	
	/**
	* Primary Key of implant catalogue
	*/
	 
	protected int m_nImplantLibID ;

	/**
	* Refers to ImplantHistory table record.
	*/
	 
	protected int m_nHistoryID ;

	/**
	* Record status, 1 by default
	*/
	 
	protected int m_nStatus = 1 ;

	/**
	* User who updated the record last time. 
	*/
	 
	protected int m_nUpdatedBy ;

	/**
	* Date when ImplantLib records was updated last time by the user
	*/
	 
	protected int m_nUpdatedDate ;

	/**
	* Time when ImplantLib records was updated last time by the user
	*/
	 
	protected int m_nUpdatedTime ;

	/**
	* Implant manufacturer
	*/
	 
	protected String m_strManufacturer ;

	/**
	* Implant line
	*/
	 
	protected String m_strProductLine ;

	/**
	* Implant model
	*/
	 
	protected String m_strModel ;

	/**
	* Representative color
	*/
	 
	protected int m_nColor ;

	/**
	* Implant length
	*/
	 
	protected double m_dImplantLength ;

	/**
	* Collar length
	*/
	 
	protected double m_dCollarLength ;

	/**
	* Occlusal diameter
	*/
	 
	protected double m_dOcclusalDiam ;

	/**
	* Apical diameter
	*/
	 
	protected double m_dApicalDiam ;

	/**
	* Optional link to the product description
	*/
	 
	protected String m_strHttpLink ;

	/**
	* External ID
	*/
	 
	protected int m_nExternalID ;

	/**
	* Name of file where implant was loaded or which is used as template 
	*/
	 
	protected String m_strSourceFile ;

	/**
	* Visual diameter of the implant mesh
	*/
	 
	protected double m_dDisplayDiam ;

	/**
	* Length of the complete implant in the catalog
	*/
	 
	protected double m_dCatalogLength ;

	/**
	* Intraosseous length
	*/
	 
	protected double m_dIntraOssLength ;

	/**
	* Intraosseous diameter
	*/
	 
	protected double m_dIntraOssDiam ;

	/**
	* Total length of the complete implant
	*/
	 
	protected double m_dTotalLength ;

	/**
	* Pivot height
	*/
	 
	protected double m_dPivotHeight ;

	/**
	* Extension angle
	*/
	 
	protected double m_dExtensionAngle ;

	/**
	* Catalog diameter
	*/
	 
	protected double m_dCatalogDiam ;

	/**
	* Type code for classification
	*/
	 
	protected int m_nImplantType ;

	/**
	* Platform diameter
	*/
	 
	protected String m_strPlatformDiam ;


	/**
	 * Size limits for the six string columns. Nothing in this class checks a value against them,
	 * so the string setters accept a string of any length.
	 */
	public static final short LEN_Manufacturer 											= 100 ;
	public static final short LEN_ProductLine 											= 100 ;
	public static final short LEN_Model 												= 100 ;
	public static final short LEN_HttpLink 												= 200 ;
	public static final short LEN_SourceFile 											= 200 ;
	public static final short LEN_PlatformDiam 											= 200 ;
	
	
	/**
	* Column indices
	*/
	public static final short IDX_ImplantLibID 											= 0 ; /* Table column count starts with 0 */
	public static final short IDX_HistoryID 											= 1 ;
	public static final short IDX_Status 												= 2 ;
	public static final short IDX_UpdatedBy 											= 3 ;
	public static final short IDX_UpdatedDate 											= 4 ;
	public static final short IDX_UpdatedTime 											= 5 ;
	public static final short IDX_Manufacturer 											= 6 ;
	public static final short IDX_ProductLine 											= 7 ;
	public static final short IDX_Model 												= 8 ;
	public static final short IDX_Color 												= 9 ;
	public static final short IDX_ImplantLength 										= 10 ;
	public static final short IDX_CollarLength 											= 11 ;
	public static final short IDX_OcclusalDiam 											= 12 ;
	public static final short IDX_ApicalDiam 											= 13 ;
	public static final short IDX_HttpLink 												= 14 ;
	public static final short IDX_ExternalID 											= 15 ;
	public static final short IDX_SourceFile 											= 16 ;
	public static final short IDX_DisplayDiam 											= 17 ;
	public static final short IDX_CatalogLength 										= 18 ;
	public static final short IDX_IntraOssLength 										= 19 ;
	public static final short IDX_IntraOssDiam 											= 20 ;
	public static final short IDX_TotalLength 											= 21 ;
	public static final short IDX_PivotHeight 											= 22 ;
	public static final short IDX_ExtensionAngle 										= 23 ;
	/**
	 * PlatformDiam sits at index 24, ahead of CatalogDiam and ImplantType, although its field is
	 * declared last. Code that walks the columns by index must follow these numbers, not the field
	 * order.
	 */
	public static final short IDX_PlatformDiam 											= 24 ;
	public static final short IDX_CatalogDiam 											= 25 ;
	public static final short IDX_ImplantType 											= 26 ;
	/**
	 * Equals the highest index plus one (26 + 1 = 27), so it can size an array holding one entry
	 * per column.
	 */
	public static final short NUM_FIELDS 												= 27 ;
	
	
	/**
	 * Constructor -- class attributes keep their default values
	 */
	public ImplantLib () {
		//empty
	}
	
	
	/**
	 * Copy Constructor -- Obtain values from another ImplantLib instance 
	 * 
	 * @param obj Instance to copy the values from
	 */
	public ImplantLib(ImplantLib obj) {
		// Reads every column straight from obj, so a null obj throws NullPointerException here.
		// The dirty flag is not copied, and the new instance starts clean whatever the source's
		// state.
		m_nImplantLibID 		= obj.m_nImplantLibID ;
		m_nHistoryID 			= obj.m_nHistoryID ;
		m_nStatus 				= obj.m_nStatus ;
		m_nUpdatedBy 			= obj.m_nUpdatedBy ;
		m_nUpdatedDate 			= obj.m_nUpdatedDate ;
		m_nUpdatedTime 			= obj.m_nUpdatedTime ;
		// A null source string is skipped, leaving this field at its default null, so nullness
		// carries over. A non-null value is copied into a new String object with equal content.
		if (obj.m_strManufacturer != null) {
			m_strManufacturer 		= new String (obj.m_strManufacturer) ;
		}
		if (obj.m_strProductLine != null) {
			m_strProductLine 		= new String (obj.m_strProductLine) ;
		}
		if (obj.m_strModel != null) {
			m_strModel 		= new String (obj.m_strModel) ;
		}
		m_nColor 				= obj.m_nColor ;
		m_dImplantLength 		= obj.m_dImplantLength ;
		m_dCollarLength 		= obj.m_dCollarLength ;
		m_dOcclusalDiam 		= obj.m_dOcclusalDiam ;
		m_dApicalDiam 			= obj.m_dApicalDiam ;
		if (obj.m_strHttpLink != null) {
			m_strHttpLink 		= new String (obj.m_strHttpLink) ;
		}
		m_nExternalID 			= obj.m_nExternalID ;
		if (obj.m_strSourceFile != null) {
			m_strSourceFile 		= new String (obj.m_strSourceFile) ;
		}
		m_dDisplayDiam 			= obj.m_dDisplayDiam ;
		m_dCatalogLength 		= obj.m_dCatalogLength ;
		m_dIntraOssLength 		= obj.m_dIntraOssLength ;
		m_dIntraOssDiam 		= obj.m_dIntraOssDiam ;
		m_dTotalLength 			= obj.m_dTotalLength ;
		m_dPivotHeight 			= obj.m_dPivotHeight ;
		m_dExtensionAngle 		= obj.m_dExtensionAngle ;
		m_dCatalogDiam 			= obj.m_dCatalogDiam ;
		m_nImplantType 			= obj.m_nImplantType ;
		if (obj.m_strPlatformDiam != null) {
			m_strPlatformDiam 		= new String (obj.m_strPlatformDiam) ;
		}		
	}
	
	
	/**
	 * Compare with another ImplantLib Instance
	 * 
	 * @param obj Instance of the compared class
	 * @return true, if values are equal, else false
	 */
	public boolean isEqual (ImplantLib obj) {
		
		// Columns are tested in declaration order, and the first mismatch returns false. A null
		// obj throws NullPointerException here.
		if (obj.m_nImplantLibID != m_nImplantLibID) return false ;
		if (obj.m_nHistoryID != m_nHistoryID) return false ;
		if (obj.m_nStatus != m_nStatus) return false ;
		if (obj.m_nUpdatedBy != m_nUpdatedBy) return false ;
		if (obj.m_nUpdatedDate != m_nUpdatedDate) return false ;
		if (obj.m_nUpdatedTime != m_nUpdatedTime) return false ;
		// Because && binds tighter than ||, this returns false exactly when one side is null and
		// the other is not. When both are null, the next line's equals call is skipped and the
		// column counts as equal.
		if ( (obj.m_strManufacturer != null)  &&  (m_strManufacturer == null) || (obj.m_strManufacturer == null)  &&  (m_strManufacturer != null) ) return false ;
		// Reached with both sides non-null or both null. equals compares content, so two distinct
		// String objects with the same characters match, which is why a copy from the copy
		// constructor still compares equal.
		if (obj.m_strManufacturer != null) if (obj.m_strManufacturer.equals(m_strManufacturer) == false) return false ;
		if ( (obj.m_strProductLine != null)  &&  (m_strProductLine == null) || (obj.m_strProductLine == null)  &&  (m_strProductLine != null) ) return false ;
		if (obj.m_strProductLine != null) if (obj.m_strProductLine.equals(m_strProductLine) == false) return false ;
		if ( (obj.m_strModel != null)  &&  (m_strModel == null) || (obj.m_strModel == null)  &&  (m_strModel != null) ) return false ;
		if (obj.m_strModel != null) if (obj.m_strModel.equals(m_strModel) == false) return false ;
		if (obj.m_nColor != m_nColor) return false ;
		// Doubles are compared with !=. As a result, 0.0 and -0.0 count as equal, while NaN
		// differs from every value, itself included. For example, an instance whose ImplantLength
		// is NaN is not equal even to its own copy.
		if (obj.m_dImplantLength != m_dImplantLength) return false ;
		if (obj.m_dCollarLength != m_dCollarLength) return false ;
		if (obj.m_dOcclusalDiam != m_dOcclusalDiam) return false ;
		if (obj.m_dApicalDiam != m_dApicalDiam) return false ;
		if ( (obj.m_strHttpLink != null)  &&  (m_strHttpLink == null) || (obj.m_strHttpLink == null)  &&  (m_strHttpLink != null) ) return false ;
		if (obj.m_strHttpLink != null) if (obj.m_strHttpLink.equals(m_strHttpLink) == false) return false ;
		if (obj.m_nExternalID != m_nExternalID) return false ;
		if ( (obj.m_strSourceFile != null)  &&  (m_strSourceFile == null) || (obj.m_strSourceFile == null)  &&  (m_strSourceFile != null) ) return false ;
		if (obj.m_strSourceFile != null) if (obj.m_strSourceFile.equals(m_strSourceFile) == false) return false ;
		if (obj.m_dDisplayDiam != m_dDisplayDiam) return false ;
		if (obj.m_dCatalogLength != m_dCatalogLength) return false ;
		if (obj.m_dIntraOssLength != m_dIntraOssLength) return false ;
		if (obj.m_dIntraOssDiam != m_dIntraOssDiam) return false ;
		if (obj.m_dTotalLength != m_dTotalLength) return false ;
		if (obj.m_dPivotHeight != m_dPivotHeight) return false ;
		if (obj.m_dExtensionAngle != m_dExtensionAngle) return false ;
		if (obj.m_dCatalogDiam != m_dCatalogDiam) return false ;
		if (obj.m_nImplantType != m_nImplantType) return false ;
		// PlatformDiam is checked last, following its field position rather than its column index
		// of 24.
		if ( (obj.m_strPlatformDiam != null)  &&  (m_strPlatformDiam == null) || (obj.m_strPlatformDiam == null)  &&  (m_strPlatformDiam != null) ) return false ;
		if (obj.m_strPlatformDiam != null) if (obj.m_strPlatformDiam.equals(m_strPlatformDiam) == false) return false ;
		
		// All columns matched. The dirty flag plays no part, so an edited instance and an unedited
		// one holding the same values compare equal.
		return true ;
	}
	
	
	/**
	 * Tells whether the data was changed
	 * 
	 * @return true if values were changed, else false
	 */
	public boolean isDirty() {
		// True after any setter call since construction or the last setClean, even if that call
		// wrote back the value already stored.
		return m_bIsDirty ;
	}
	
	
	/**
	 * Sets the data as "not changed"
	 * 
	 */
	public void setClean() {
		// Touches only the flag; the column values stay as they are.
		m_bIsDirty	 		= false ;
	}
	
		
	public int getImplantLibID(){
		return m_nImplantLibID ;
		}

	/**
	 * Changing the key marks the row dirty like any other column. Nothing here checks the value
	 * for sign or uniqueness.
	 */
	public void setImplantLibID(int val_ImplantLibID) {
		m_nImplantLibID 	= val_ImplantLibID ;
		m_bIsDirty	 	= true ;
		}
		

	public int getHistoryID(){
		return m_nHistoryID ;
		}

	public void setHistoryID(int val_HistoryID) {
		m_nHistoryID 	= val_HistoryID ;
		m_bIsDirty	 	= true ;
		}
		

	public int getStatus(){
		return m_nStatus ;
		}

	/**
	 * New instances start with status 1 from the field initializer. Any int is accepted here.
	 */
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

	/**
	 * Date and time are plain ints in separate columns. This setter updates only the date, so
	 * callers changing both must also call setUpdatedTime.
	 */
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
		

	public String getManufacturer(){
		return m_strManufacturer ;
		}

	/**
	 * Stores the reference as given, null included, with no check against LEN_Manufacturer.
	 */
	public void setManufacturer(String val_Manufacturer) {
		m_strManufacturer 	= val_Manufacturer ;
		m_bIsDirty	 	= true ;
		}
		

	public String getProductLine(){
		return m_strProductLine ;
		}

	public void setProductLine(String val_ProductLine) {
		m_strProductLine 	= val_ProductLine ;
		m_bIsDirty	 	= true ;
		}
		

	public String getModel(){
		return m_strModel ;
		}

	public void setModel(String val_Model) {
		m_strModel 	= val_Model ;
		m_bIsDirty	 	= true ;
		}
		

	public int getColor(){
		return m_nColor ;
		}

	public void setColor(int val_Color) {
		m_nColor 	= val_Color ;
		m_bIsDirty	 	= true ;
		}
		

	public double getImplantLength(){
		return m_dImplantLength ;
		}

	/**
	 * Lengths and diameters are stored as given. No unit conversion or range or sign check happens
	 * here, and NaN is accepted.
	 */
	public void setImplantLength(double val_ImplantLength) {
		m_dImplantLength 	= val_ImplantLength ;
		m_bIsDirty	 	= true ;
		}
		

	public double getCollarLength(){
		return m_dCollarLength ;
		}

	public void setCollarLength(double val_CollarLength) {
		m_dCollarLength 	= val_CollarLength ;
		m_bIsDirty	 	= true ;
		}
		

	public double getOcclusalDiam(){
		return m_dOcclusalDiam ;
		}

	public void setOcclusalDiam(double val_OcclusalDiam) {
		m_dOcclusalDiam 	= val_OcclusalDiam ;
		m_bIsDirty	 	= true ;
		}
		

	public double getApicalDiam(){
		return m_dApicalDiam ;
		}

	public void setApicalDiam(double val_ApicalDiam) {
		m_dApicalDiam 	= val_ApicalDiam ;
		m_bIsDirty	 	= true ;
		}
		

	public String getHttpLink(){
		return m_strHttpLink ;
		}

	public void setHttpLink(String val_HttpLink) {
		m_strHttpLink 	= val_HttpLink ;
		m_bIsDirty	 	= true ;
		}
		

	public int getExternalID(){
		return m_nExternalID ;
		}

	public void setExternalID(int val_ExternalID) {
		m_nExternalID 	= val_ExternalID ;
		m_bIsDirty	 	= true ;
		}
		

	public String getSourceFile(){
		return m_strSourceFile ;
		}

	/**
	 * Null is accepted, and isEqual then treats this column as equal only to another null
	 * SourceFile.
	 */
	public void setSourceFile(String val_SourceFile) {
		m_strSourceFile 	= val_SourceFile ;
		m_bIsDirty	 	= true ;
		}
		

	public double getDisplayDiam(){
		return m_dDisplayDiam ;
		}

	public void setDisplayDiam(double val_DisplayDiam) {
		m_dDisplayDiam 	= val_DisplayDiam ;
		m_bIsDirty	 	= true ;
		}
		

	public double getCatalogLength(){
		return m_dCatalogLength ;
		}

	public void setCatalogLength(double val_CatalogLength) {
		m_dCatalogLength 	= val_CatalogLength ;
		m_bIsDirty	 	= true ;
		}
		

	public double getIntraOssLength(){
		return m_dIntraOssLength ;
		}

	public void setIntraOssLength(double val_IntraOssLength) {
		m_dIntraOssLength 	= val_IntraOssLength ;
		m_bIsDirty	 	= true ;
		}
		

	public double getIntraOssDiam(){
		return m_dIntraOssDiam ;
		}

	public void setIntraOssDiam(double val_IntraOssDiam) {
		m_dIntraOssDiam 	= val_IntraOssDiam ;
		m_bIsDirty	 	= true ;
		}
		

	public double getTotalLength(){
		return m_dTotalLength ;
		}

	public void setTotalLength(double val_TotalLength) {
		m_dTotalLength 	= val_TotalLength ;
		m_bIsDirty	 	= true ;
		}
		

	public double getPivotHeight(){
		return m_dPivotHeight ;
		}

	public void setPivotHeight(double val_PivotHeight) {
		m_dPivotHeight 	= val_PivotHeight ;
		m_bIsDirty	 	= true ;
		}
		

	public double getExtensionAngle(){
		return m_dExtensionAngle ;
		}

	public void setExtensionAngle(double val_ExtensionAngle) {
		m_dExtensionAngle 	= val_ExtensionAngle ;
		m_bIsDirty	 	= true ;
		}
		

	public double getCatalogDiam(){
		return m_dCatalogDiam ;
		}

	/**
	 * CatalogDiam is a double, while PlatformDiam below is a string column with its own length
	 * limit.
	 */
	public void setCatalogDiam(double val_CatalogDiam) {
		m_dCatalogDiam 	= val_CatalogDiam ;
		m_bIsDirty	 	= true ;
		}
		

	public int getImplantType(){
		return m_nImplantType ;
		}

	public void setImplantType(int val_ImplantType) {
		m_nImplantType 	= val_ImplantType ;
		m_bIsDirty	 	= true ;
		}
		

	public String getPlatformDiam(){
		return m_strPlatformDiam ;
		}

	/**
	 * The last setter. Like the others, it marks the whole record dirty, not just this column.
	 */
	public void setPlatformDiam(String val_PlatformDiam) {
		m_strPlatformDiam 	= val_PlatformDiam ;
		m_bIsDirty	 	= true ;
		}
		
		
}
