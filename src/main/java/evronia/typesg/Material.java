/*
 * Holds one material record as a serializable set of int and String fields, with a dirty flag that
 * every setter raises and only setClean lowers, so a caller can tell whether any value was
 * assigned since the last clean point. The IDX_ constants number the sixteen fields in declaration
 * order, 0 through 15, and NUM_FIELDS gives their count. The LEN_ constants give a length figure
 * for each string, and nothing in this class checks values against them. The copy constructor
 * duplicates every field value but leaves the copy clean, and isEqual compares every field value
 * while ignoring the dirty flag.
 */
package evronia.typesg;

import java.io.Serializable;

public class Material implements Serializable {
	
	/**
	 * Starts false and is not copied by the copy constructor. Any setter call sets it to true,
	 * even when the new value equals the old one, so it records that an assignment happened rather
	 * than that a value changed.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nMaterialID;
	protected int m_nHistoryID;
	/**
	 * Status defaults to 1, while every other int field defaults to 0 and every String to null, so
	 * under isEqual a freshly constructed Material differs from one whose status was set to 0.
	 */
	protected int m_nStatus = 1;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nMaterialType;
	protected int m_nMaterialSubType;
	protected int m_nMaterialUnit;
	protected String m_strBarCode;
	protected String m_strBarCodeParser;
	protected String m_strLotParser;
	protected String m_strBrand;
	protected String m_strProductName;
	protected String m_strDatasheetUrl;
	protected int m_nUnitVolume;
	
	/**
	 * Length figures for the String fields; the setters store values of any length, so any limit
	 * has to be applied by the caller.
	 */
	public static final short LEN_BarCode          = 100 /* STRING 100 */;
	public static final short LEN_BarCodeParser    = 100 /* STRING 100 */;
	public static final short LEN_LotParser        = 100 /* STRING 100 */;
	public static final short LEN_Brand            = 100 /* STRING 100 */;
	public static final short LEN_ProductName      = 100 /* STRING 100 */;
	public static final short LEN_DatasheetUrl     = 500 /* STRING 500 */;
	
	/**
	 * Field positions, counted from 0 in the order the fields are declared. UnitVolume comes last
	 * at 15, after the strings, so the int fields and the String fields do not form two separate
	 * contiguous ranges.
	 */
	public static final short IDX_MaterialID       = 0  /* INT      */;
	public static final short IDX_HistoryID        = 1  /* INT      */;
	public static final short IDX_Status           = 2  /* INT      */;
	public static final short IDX_UpdatedBy        = 3  /* INT      */;
	public static final short IDX_UpdatedDate      = 4  /* INT      */;
	public static final short IDX_UpdatedTime      = 5  /* INT      */;
	public static final short IDX_MaterialType     = 6  /* INT      */;
	public static final short IDX_MaterialSubType  = 7  /* INT      */;
	public static final short IDX_MaterialUnit     = 8  /* INT      */;
	public static final short IDX_BarCode          = 9  /* STRING   */;
	public static final short IDX_BarCodeParser    = 10 /* STRING   */;
	public static final short IDX_LotParser        = 11 /* STRING   */;
	public static final short IDX_Brand            = 12 /* STRING   */;
	public static final short IDX_ProductName      = 13 /* STRING   */;
	public static final short IDX_DatasheetUrl     = 14 /* STRING   */;
	public static final short IDX_UnitVolume       = 15 /* INT      */;
	
	/**
	 * Equals one more than the highest IDX_ value: 15 + 1 = 16.
	 */
	public static final short NUM_FIELDS = 16;
	
	public Material() {
		
	}
	
	/**
	 * orig must be non-null. Its dirty flag is not copied, so the new object starts clean even
	 * when orig is dirty.
	 */
	public Material(Material orig)
	{
		m_nMaterialID           = orig.m_nMaterialID;
		m_nHistoryID            = orig.m_nHistoryID;
		m_nStatus               = orig.m_nStatus;
		m_nUpdatedBy            = orig.m_nUpdatedBy;
		m_nUpdatedDate          = orig.m_nUpdatedDate;
		m_nUpdatedTime          = orig.m_nUpdatedTime;
		m_nMaterialType         = orig.m_nMaterialType;
		m_nMaterialSubType      = orig.m_nMaterialSubType;
		m_nMaterialUnit         = orig.m_nMaterialUnit;
		// A null string in orig leaves the field at its default of null, while a non-null one
		// becomes a distinct String object with equal content.
		if (orig.m_strBarCode != null)
			m_strBarCode            = new String(orig.m_strBarCode);       // String 100 
		if (orig.m_strBarCodeParser != null)
			m_strBarCodeParser      = new String(orig.m_strBarCodeParser);       // String 100 
		if (orig.m_strLotParser != null)
			m_strLotParser          = new String(orig.m_strLotParser);       // String 100 
		if (orig.m_strBrand != null)
			m_strBrand              = new String(orig.m_strBrand);       // String 100 
		if (orig.m_strProductName != null)
			m_strProductName        = new String(orig.m_strProductName);       // String 100 
		if (orig.m_strDatasheetUrl != null)
			m_strDatasheetUrl       = new String(orig.m_strDatasheetUrl);       // String 500 
		m_nUnitVolume           = orig.m_nUnitVolume;
		
	}
	
	/**
	 * Compares every data field, including status and the updated-by, date and time fields, and
	 * returns false at the first difference; the dirty flag is ignored. A null compare throws
	 * NullPointerException on the first field access.
	 */
	public boolean isEqual(Material compare) {
		
		if ( compare.m_nMaterialID != m_nMaterialID )
			return false;
		if ( compare.m_nHistoryID != m_nHistoryID )
			return false;
		if ( compare.m_nStatus != m_nStatus )
			return false;
		if ( compare.m_nUpdatedBy != m_nUpdatedBy )
			return false;
		if ( compare.m_nUpdatedDate != m_nUpdatedDate )
			return false;
		if ( compare.m_nUpdatedTime != m_nUpdatedTime )
			return false;
		if ( compare.m_nMaterialType != m_nMaterialType )
			return false;
		if ( compare.m_nMaterialSubType != m_nMaterialSubType )
			return false;
		if ( compare.m_nMaterialUnit != m_nMaterialUnit )
			return false;
		// Each String field is checked in two steps. First, exactly one side being null means
		// unequal. Then, if compare's value is non-null, it must equal this object's value by
		// content. Both null passes both steps; for example, with both bar codes null and
		// everything else equal, the result is true.
		if ( ( compare.m_strBarCode != null && m_strBarCode == null ) || ( compare.m_strBarCode == null && m_strBarCode != null ) )
			return false;
		if ( compare.m_strBarCode != null && !compare.m_strBarCode.equals(m_strBarCode) )
			return false;
		if ( ( compare.m_strBarCodeParser != null && m_strBarCodeParser == null ) || ( compare.m_strBarCodeParser == null && m_strBarCodeParser != null ) )
			return false;
		if ( compare.m_strBarCodeParser != null && !compare.m_strBarCodeParser.equals(m_strBarCodeParser) )
			return false;
		if ( ( compare.m_strLotParser != null && m_strLotParser == null ) || ( compare.m_strLotParser == null && m_strLotParser != null ) )
			return false;
		if ( compare.m_strLotParser != null && !compare.m_strLotParser.equals(m_strLotParser) )
			return false;
		if ( ( compare.m_strBrand != null && m_strBrand == null ) || ( compare.m_strBrand == null && m_strBrand != null ) )
			return false;
		if ( compare.m_strBrand != null && !compare.m_strBrand.equals(m_strBrand) )
			return false;
		if ( ( compare.m_strProductName != null && m_strProductName == null ) || ( compare.m_strProductName == null && m_strProductName != null ) )
			return false;
		if ( compare.m_strProductName != null && !compare.m_strProductName.equals(m_strProductName) )
			return false;
		if ( ( compare.m_strDatasheetUrl != null && m_strDatasheetUrl == null ) || ( compare.m_strDatasheetUrl == null && m_strDatasheetUrl != null ) )
			return false;
		if ( compare.m_strDatasheetUrl != null && !compare.m_strDatasheetUrl.equals(m_strDatasheetUrl) )
			return false;
		if ( compare.m_nUnitVolume != m_nUnitVolume )
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	/**
	 * This is the only place the dirty flag is lowered, and a later setter call raises it again.
	 */
	public void setClean() {
		m_bIsDirty = false;
	}
	
	public int getMaterialID() {
		return m_nMaterialID;
	}
	
	/**
	 * Each setter stores the value without any range or length check and then raises the dirty
	 * flag.
	 */
	public void setMaterialID(int value) {
		m_nMaterialID = value;
		
		m_bIsDirty = true;
	}
	public int getHistoryID() {
		return m_nHistoryID;
	}
	
	public void setHistoryID(int value) {
		m_nHistoryID = value;
		
		m_bIsDirty = true;
	}
	public int getStatus() {
		return m_nStatus;
	}
	
	public void setStatus(int value) {
		m_nStatus = value;
		
		m_bIsDirty = true;
	}
	public int getUpdatedBy() {
		return m_nUpdatedBy;
	}
	
	public void setUpdatedBy(int value) {
		m_nUpdatedBy = value;
		
		m_bIsDirty = true;
	}
	public int getUpdatedDate() {
		return m_nUpdatedDate;
	}
	
	public void setUpdatedDate(int value) {
		m_nUpdatedDate = value;
		
		m_bIsDirty = true;
	}
	public int getUpdatedTime() {
		return m_nUpdatedTime;
	}
	
	public void setUpdatedTime(int value) {
		m_nUpdatedTime = value;
		
		m_bIsDirty = true;
	}
	public int getMaterialType() {
		return m_nMaterialType;
	}
	
	public void setMaterialType(int value) {
		m_nMaterialType = value;
		
		m_bIsDirty = true;
	}
	public int getMaterialSubType() {
		return m_nMaterialSubType;
	}
	
	public void setMaterialSubType(int value) {
		m_nMaterialSubType = value;
		
		m_bIsDirty = true;
	}
	public int getMaterialUnit() {
		return m_nMaterialUnit;
	}
	
	public void setMaterialUnit(int value) {
		m_nMaterialUnit = value;
		
		m_bIsDirty = true;
	}
	public String getBarCode() {
		return m_strBarCode;
	}
	
	public void setBarCode(String value) {
		m_strBarCode = value;
		
		m_bIsDirty = true;
	}
	public String getBarCodeParser() {
		return m_strBarCodeParser;
	}
	
	public void setBarCodeParser(String value) {
		m_strBarCodeParser = value;
		
		m_bIsDirty = true;
	}
	public String getLotParser() {
		return m_strLotParser;
	}
	
	public void setLotParser(String value) {
		m_strLotParser = value;
		
		m_bIsDirty = true;
	}
	public String getBrand() {
		return m_strBrand;
	}
	
	public void setBrand(String value) {
		m_strBrand = value;
		
		m_bIsDirty = true;
	}
	public String getProductName() {
		return m_strProductName;
	}
	
	public void setProductName(String value) {
		m_strProductName = value;
		
		m_bIsDirty = true;
	}
	public String getDatasheetUrl() {
		return m_strDatasheetUrl;
	}
	
	public void setDatasheetUrl(String value) {
		m_strDatasheetUrl = value;
		
		m_bIsDirty = true;
	}
	public int getUnitVolume() {
		return m_nUnitVolume;
	}
	
	public void setUnitVolume(int value) {
		m_nUnitVolume = value;
		
		m_bIsDirty = true;
	}
	
}
