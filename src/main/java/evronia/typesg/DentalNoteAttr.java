/*
 * Holds one attribute record: six int fields, a double and a String, each with a getter and a
 * setter that raises a dirty flag until setClean is called. Only the int setters also take an
 * Integer. The copy constructor and isEqual cover the same eight fields in IDX_ order, and both
 * handle the String apart from the rest so that it may be null.
 */
package evronia.typesg;

import java.io.Serializable;

public class DentalNoteAttr implements Serializable
{


    /**
     * Raised by every setter, lowered only by setClean, and not compared by isEqual.
     */
    private boolean m_bIsDirty = false;

    public DentalNoteAttr()
    {

    }

    /**
     * The string is duplicated only when present, and a null source leaves this field null. The
     * copy starts clean.
     */
    public DentalNoteAttr(DentalNoteAttr other)
    {
        m_nAttrID = other.m_nAttrID;
        m_nHistoryID = other.m_nHistoryID;
        m_nStatus = other.m_nStatus;
        m_nNoteID = other.m_nNoteID;
        m_nAttrType = other.m_nAttrType;
        m_nIntValue = other.m_nIntValue;
        m_dDoubleValue = other.m_dDoubleValue;

        if(other.m_strStringValue != null)
            m_strStringValue = new String(other.m_strStringValue);
    }

    /* equals(Object) is not overridden for DentalNoteAttr,
     * so this method compares the contents field by field.
     */

    public boolean isEqual(DentalNoteAttr other)
    {
        // compare the contents of all the fields
	   if(other.m_nAttrID != this.m_nAttrID)
           return false;

	   if(other.m_nHistoryID != this.m_nHistoryID)
           return false;

	   if(other.m_nStatus != this.m_nStatus)
           return false;

	   if(other.m_nNoteID != this.m_nNoteID)
           return false;

	   if(other.m_nAttrType != this.m_nAttrType)
           return false;

	   if(other.m_nIntValue != this.m_nIntValue)
           return false;

	   // Because this uses primitive !=, two NaN values count as different while 0.0 and -0.0
	   // count as equal.
	   if(other.m_dDoubleValue != this.m_dDoubleValue)
           return false;

	   // Returns false when exactly one side is null, so null against "" differs. Past this point
	   // both strings are null, which counts as equal, or both are set.
	   if((other.m_strStringValue != null && this.m_strStringValue == null) || (other.m_strStringValue == null && this.m_strStringValue != null))
           return false;

	   if(other.m_strStringValue != null)
	   {
		// Only runs when both strings are non-null, so equals never sees a null receiver.
		if(other.m_strStringValue.equals(this.m_strStringValue) == false)
                return false;
	   }

        return true;

    }

    public boolean isDirty()
    {
	return m_bIsDirty;
    }

    public void setClean()
    {
	m_bIsDirty = false;
    }

    public int getAttrID()
    {
	return m_nAttrID;
    }

    public void setAttrID(int nVal)
    {
	m_nAttrID = nVal;
	m_bIsDirty = true;
    }

    public void setAttrID(Integer oVal)
    {
	m_nAttrID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nAttrID;

    public int getHistoryID()
    {
	return m_nHistoryID;
    }

    public void setHistoryID(int nVal)
    {
	m_nHistoryID = nVal;
	m_bIsDirty = true;
    }

    public void setHistoryID(Integer oVal)
    {
	m_nHistoryID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nHistoryID;

    public int getStatus()
    {
	return m_nStatus;
    }

    public void setStatus(int nVal)
    {
	m_nStatus = nVal;
	m_bIsDirty = true;
    }

    public void setStatus(Integer oVal)
    {
	m_nStatus = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nStatus = 1;

    public int getNoteID()
    {
	return m_nNoteID;
    }

    public void setNoteID(int nVal)
    {
	m_nNoteID = nVal;
	m_bIsDirty = true;
    }

    public void setNoteID(Integer oVal)
    {
	m_nNoteID = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nNoteID;

    public int getAttrType()
    {
	return m_nAttrType;
    }

    public void setAttrType(int nVal)
    {
	m_nAttrType = nVal;
	m_bIsDirty = true;
    }

    public void setAttrType(Integer oVal)
    {
	m_nAttrType = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nAttrType;

    public int getIntValue()
    {
	return m_nIntValue;
    }

    public void setIntValue(int nVal)
    {
	m_nIntValue = nVal;
	m_bIsDirty = true;
    }

    public void setIntValue(Integer oVal)
    {
	m_nIntValue = oVal.intValue();
	m_bIsDirty = true;
    }

    protected int m_nIntValue;

    public double getDoubleValue()
    {
	return m_dDoubleValue;
    }

    public void setDoubleValue(double nVal)
    {
	m_dDoubleValue = nVal;
	m_bIsDirty = true;
    }

    protected double m_dDoubleValue;

    public String getStringValue()
    {
	return m_strStringValue;
    }

    /**
     * Stores the reference as given, null included, and marks the object dirty either way.
     */
    public void setStringValue(String oVal)
    {
	m_strStringValue = oVal;
	m_bIsDirty = true;
    }


    protected String m_strStringValue;



    /**
     * These run from 0 to 7, in the same order the copy constructor and isEqual treat the fields.
     */
    public static final short IDX_AttrID = 0;
    public static final short IDX_HistoryID = IDX_AttrID + 1;
    public static final short IDX_Status = IDX_HistoryID + 1;
    public static final short IDX_NoteID = IDX_Status + 1;
    public static final short IDX_AttrType = IDX_NoteID + 1;
    public static final short IDX_IntValue = IDX_AttrType + 1;
    public static final short IDX_DoubleValue = IDX_IntValue + 1;
    public static final short IDX_StringValue = IDX_DoubleValue + 1;


    public static final short LEN_StringValue = 260;

    /**
     * IDX_StringValue is 7, so this is 8.
     */
    public static final short NUM_FIELDS = IDX_StringValue + 1;


}
