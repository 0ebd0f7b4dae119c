/*
 * Holds one numbered parameter whose value is a string: an integer number plus text that
 * LEN_ParamValue gives as up to 260 characters, though nothing here enforces that length. It
 * mirrors ServerParamN except that the value can be null. The copy constructor and isEqual handle
 * the null case explicitly. Setters raise a private dirty flag, and setClean or either constructor
 * lowers it.
 */
package ralradex.typesg;

import java.io.Serializable;

//==================================================================================================
// Description        : ServerParamS
//==================================================================================================

public class ServerParamS implements Serializable
{
//=======================================================================================
// STRING LENGTHS
//=======================================================================================

	public static final short LEN_ParamValue = 260;

//=======================================================================================
// FIELD INDEXES
//=======================================================================================

	public static final short IDX_ParamNumber = 0;
	/**
	 * Indexes follow declaration order, and NUM_FIELDS is the last index plus one (1 + 1 = 2).
	 */
	public static final short IDX_ParamValue = 1;
	public static final short NUM_FIELDS = 2;

//=======================================================================================
// FIELDS
//=======================================================================================

	protected int m_nParamNumber;
	/**
	 * May be null. An empty string and null count as different values in isEqual.
	 */
	protected String m_strParamValue;

//=======================================================================================
// ATTRIBUTES
//=======================================================================================

	private boolean m_bIsDirty;

//=======================================================================================
// INITIALIZATION
//=======================================================================================

	public ServerParamS()
 {
		// Starts clean, with the number 0 and the value null.
		m_bIsDirty = false;
	}
//*******************************************************************************

	public ServerParamS(ServerParamS objServerParamS)
 {
		// The copy is clean whatever the source's flag. A null source throws NullPointerException
		// on the next read.
		m_bIsDirty = false;
		m_nParamNumber = objServerParamS.m_nParamNumber;
		// A non-null value becomes a separate String object with equal text, and null stays null.
		if (objServerParamS.m_strParamValue != null) m_strParamValue = new String(objServerParamS.m_strParamValue); else m_strParamValue = null;
	}
//*******************************************************************************

	public boolean isEqual(ServerParamS objServerParamS)
 {
		// Returns false as soon as the numbers differ. A null argument throws NullPointerException
		// here.
		if (objServerParamS.m_nParamNumber != m_nParamNumber) return false;
		// Fails when exactly one value is null. After this line both values are null or both are
		// non-null.
		if (objServerParamS.m_strParamValue != null && m_strParamValue == null || objServerParamS.m_strParamValue == null && m_strParamValue != null) return false;
		// Both null counts as a match. Otherwise the text must be equal, case-sensitively.
		if (objServerParamS.m_strParamValue != null) if (objServerParamS.m_strParamValue.equals(m_strParamValue) == false) return false;
		return true;
	}

//=======================================================================================
// DIRTY ACCESSORS
//=======================================================================================

	public boolean isDirty()
 {
		// True after any setter since construction or the last setClean.
		return m_bIsDirty;
	}
//*******************************************************************************

	public void setClean()
 {
		m_bIsDirty = false;
	}

//=======================================================================================
// getXXX / setXXX
//=======================================================================================

	public int getParamNumber()
 {
		return m_nParamNumber;
	}
//*******************************************************************************

	public void setParamNumber(int nParamNumber)
 {
		m_nParamNumber = nParamNumber;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public String getParamValue()
 {
		return m_strParamValue;
	}
//*******************************************************************************

	public void setParamValue(String strParamValue)
 {
		m_strParamValue = strParamValue;
		// Stores the reference as given, with no length check and no old-value comparison, and
		// accepts null.
		m_bIsDirty = true;
	}
//*******************************************************************************

} // ServerParamS
