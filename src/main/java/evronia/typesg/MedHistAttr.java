/*
 * Holds one attribute record as a serializable set of int fields, one double and one String, with
 * a dirty flag that every setter raises and only setClean lowers. The IDX_ constants number the
 * nine fields 0 through 8 in declaration order, and NUM_FIELDS gives that count. The copy
 * constructor duplicates all field values but starts clean, and isEqual compares field values
 * only, ignoring the dirty flag.
 */
package evronia.typesg;

import java.io.Serializable;

public class MedHistAttr implements Serializable {
	
	/**
	 * Not carried over by the copy constructor and not compared by isEqual; it records that a
	 * setter ran, not that a value changed.
	 */
	private boolean m_bIsDirty = false;
	
	protected int m_nAttrID;
	protected int m_nMhID;
	protected int m_nAttrType;
	protected int m_nAttrGroup;
	protected int m_nAttrStatus;
	protected int m_nAttrReference;
	protected int m_nIntValue;
	protected double m_dDoubleValue;
	protected String m_strStringValue;
	
	/**
	 * Length figure for the string value; setStringValue does not check it.
	 */
	public static final short LEN_StringValue      = 1000 /* STRING 1000 */;
	
	public static final short IDX_AttrID           = 0  /* INT      */;
	public static final short IDX_MhID             = 1  /* INT      */;
	public static final short IDX_AttrType         = 2  /* INT      */;
	public static final short IDX_AttrGroup        = 3  /* INT      */;
	public static final short IDX_AttrStatus       = 4  /* INT      */;
	public static final short IDX_AttrReference    = 5  /* INT      */;
	public static final short IDX_IntValue         = 6  /* INT      */;
	public static final short IDX_DoubleValue      = 7  /* DOUBLE   */;
	public static final short IDX_StringValue      = 8  /* STRING   */;
	
	public static final short NUM_FIELDS = 9;
	
	public MedHistAttr() {
		
	}
	
	public MedHistAttr(MedHistAttr orig)
	{
		m_nAttrID               = orig.m_nAttrID;
		m_nMhID                 = orig.m_nMhID;
		m_nAttrType             = orig.m_nAttrType;
		m_nAttrGroup            = orig.m_nAttrGroup;
		m_nAttrStatus           = orig.m_nAttrStatus;
		m_nAttrReference        = orig.m_nAttrReference;
		m_nIntValue             = orig.m_nIntValue;
		m_dDoubleValue          = orig.m_dDoubleValue;
		if (orig.m_strStringValue != null)
			m_strStringValue        = new String(orig.m_strStringValue);       // String 1000 
		
	}
	
	/**
	 * compare must be non-null. Fields are checked in declaration order, and the first mismatch
	 * returns false.
	 */
	public boolean isEqual(MedHistAttr compare) {
		
		if ( compare.m_nAttrID != m_nAttrID )
			return false;
		if ( compare.m_nMhID != m_nMhID )
			return false;
		if ( compare.m_nAttrType != m_nAttrType )
			return false;
		if ( compare.m_nAttrGroup != m_nAttrGroup )
			return false;
		if ( compare.m_nAttrStatus != m_nAttrStatus )
			return false;
		if ( compare.m_nAttrReference != m_nAttrReference )
			return false;
		if ( compare.m_nIntValue != m_nIntValue )
			return false;
		// Uses primitive !=, so two NaN values make the objects unequal, while 0.0 and -0.0 count
		// as equal.
		if ( compare.m_dDoubleValue != m_dDoubleValue )
			return false;
		// Both null counts as equal, and exactly one null counts as unequal; otherwise the two
		// strings must be equal by content.
		if ( ( compare.m_strStringValue != null && m_strStringValue == null ) || ( compare.m_strStringValue == null && m_strStringValue != null ) )
			return false;
		if ( compare.m_strStringValue != null && !compare.m_strStringValue.equals(m_strStringValue) )
			return false;
		
		return true;
	}
	
	public boolean isDirty() {
		return m_bIsDirty;
	}
	
	public void setClean() {
		m_bIsDirty = false;
	}
	
	public int getAttrID() {
		return m_nAttrID;
	}
	
	public void setAttrID(int value) {
		m_nAttrID = value;
		
		m_bIsDirty = true;
	}
	
	/**
	 * Boxed overload: Java picks it when an Integer is passed and picks the int overload for an
	 * int. A null Integer throws NullPointerException while unboxing, before the dirty flag is
	 * raised, so the object is left unchanged.
	 */
	public void setAttrID(Integer value) {
		m_nAttrID = value;
		
		m_bIsDirty = true;
	}
	public int getMhID() {
		return m_nMhID;
	}
	
	public void setMhID(int value) {
		m_nMhID = value;
		
		m_bIsDirty = true;
	}
	
	public void setMhID(Integer value) {
		m_nMhID = value;
		
		m_bIsDirty = true;
	}
	public int getAttrType() {
		return m_nAttrType;
	}
	
	public void setAttrType(int value) {
		m_nAttrType = value;
		
		m_bIsDirty = true;
	}
	
	public void setAttrType(Integer value) {
		m_nAttrType = value;
		
		m_bIsDirty = true;
	}
	public int getAttrGroup() {
		return m_nAttrGroup;
	}
	
	public void setAttrGroup(int value) {
		m_nAttrGroup = value;
		
		m_bIsDirty = true;
	}
	
	public void setAttrGroup(Integer value) {
		m_nAttrGroup = value;
		
		m_bIsDirty = true;
	}
	public int getAttrStatus() {
		return m_nAttrStatus;
	}
	
	public void setAttrStatus(int value) {
		m_nAttrStatus = value;
		
		m_bIsDirty = true;
	}
	
	public void setAttrStatus(Integer value) {
		m_nAttrStatus = value;
		
		m_bIsDirty = true;
	}
	public int getAttrReference() {
		return m_nAttrReference;
	}
	
	public void setAttrReference(int value) {
		m_nAttrReference = value;
		
		m_bIsDirty = true;
	}
	
	public void setAttrReference(Integer value) {
		m_nAttrReference = value;
		
		m_bIsDirty = true;
	}
	public int getIntValue() {
		return m_nIntValue;
	}
	
	public void setIntValue(int value) {
		m_nIntValue = value;
		
		m_bIsDirty = true;
	}
	
	public void setIntValue(Integer value) {
		m_nIntValue = value;
		
		m_bIsDirty = true;
	}
	public double getDoubleValue() {
		return m_dDoubleValue;
	}
	
	/**
	 * A Double argument reaches this setter by unboxing, since there is no boxed overload here; a
	 * null Double throws NullPointerException before any field changes.
	 */
	public void setDoubleValue(double value) {
		m_dDoubleValue = value;
		
		m_bIsDirty = true;
	}
	
	public String getStringValue() {
		return m_strStringValue;
	}
	
	public void setStringValue(String value) {
		m_strStringValue = value;
		
		m_bIsDirty = true;
	}
	
}
