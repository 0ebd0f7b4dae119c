/*
 * Holds one numbered parameter as an integer pair: a parameter number and its integer value. Each
 * setter marks a private dirty flag that setClean clears. The copy constructor and isEqual cover
 * both fields and ignore the flag.
 */
package ralradex.typesg;

import java.io.Serializable;

//==================================================================================================
// Description        : ServerParamN
//==================================================================================================

public class ServerParamN implements Serializable
{
//=======================================================================================
// FIELD INDEXES
//=======================================================================================

	public static final short IDX_ParamNumber = 0;
	/**
	 * NUM_FIELDS equals the last index plus one (1 + 1 = 2).
	 */
	public static final short IDX_ParamValue = 1;
	public static final short NUM_FIELDS = 2;

//=======================================================================================
// FIELDS
//=======================================================================================

	protected int m_nParamNumber;
	protected int m_nParamValue;

//=======================================================================================
// ATTRIBUTES
//=======================================================================================

	private boolean m_bIsDirty;

//=======================================================================================
// INITIALIZATION
//=======================================================================================

	public ServerParamN()
 {
		// Starts clean. Unlike the setting classes, there is no status field, so both numbers
		// start at Java's default of 0.
		m_bIsDirty = false;
	}
//*******************************************************************************

	public ServerParamN(ServerParamN objServerParamN)
 {
		// The copy always starts clean, whatever the source's flag. A null source throws
		// NullPointerException on the next line.
		m_bIsDirty = false;
		m_nParamNumber = objServerParamN.m_nParamNumber;
		m_nParamValue = objServerParamN.m_nParamValue;
	}
//*******************************************************************************

	public boolean isEqual(ServerParamN objServerParamN)
 {
		// Returns false at the first differing integer. A null argument throws
		// NullPointerException here.
		if (objServerParamN.m_nParamNumber != m_nParamNumber) return false;
		if (objServerParamN.m_nParamValue != m_nParamValue) return false;
		// The dirty flag takes no part in equality, so a freshly set object equals a clean one
		// holding the same pair.
		return true;
	}

//=======================================================================================
// DIRTY ACCESSORS
//=======================================================================================

	public boolean isDirty()
 {
		// True after any setter call since construction or the last setClean, even when the value
		// was unchanged.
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
		// Marks the object dirty unconditionally. setParamValue below does the same.
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getParamValue()
 {
		return m_nParamValue;
	}
//*******************************************************************************

	public void setParamValue(int nParamValue)
 {
		m_nParamValue = nParamValue;
		m_bIsDirty = true;
	}
//*******************************************************************************

} // ServerParamN
