/*
 * Carries one launch entry as eleven fields: eight integers (an own id, bookkeeping values, and
 * client and module ids) plus three strings for a name, a path and a command line. The three LEN
 * constants give the intended maximum lengths of those strings (50, 500 and 200), but no code here
 * checks them. Setters write a field and mark the object dirty. isDirty reports that flag and
 * setClean clears it, so edits are tracked from construction or the last setClean onward. The copy
 * constructor and isEqual visit the fields in the order the IDX constants give them.
 */
package ralradex.typesg;

import java.io.Serializable;

//==================================================================================================
// Description        : LaunchTarget
//==================================================================================================

public class LaunchTarget implements Serializable
{
//=======================================================================================
// STRING LENGTHS
//=======================================================================================

	public static final short LEN_Name = 50;
	public static final short LEN_Path = 500;
	public static final short LEN_CommandLine = 200;

//=======================================================================================
// FIELD INDEXES
//=======================================================================================

	public static final short IDX_LtID = 0;
	/**
	 * Indexes run 0 to 10 in declaration order, and NUM_FIELDS is the last index plus one (10 + 1
	 * = 11). Adding a field means shifting the indexes after it and raising NUM_FIELDS.
	 */
	public static final short IDX_HistoryID = 1;
	public static final short IDX_Status = 2;
	public static final short IDX_UpdatedBy = 3;
	public static final short IDX_UpdatedDate = 4;
	public static final short IDX_UpdatedTime = 5;
	public static final short IDX_ClientWsID = 6;
	public static final short IDX_ModuleID = 7;
	public static final short IDX_Name = 8;
	public static final short IDX_Path = 9;
	public static final short IDX_CommandLine = 10;
	public static final short NUM_FIELDS = 11;

//=======================================================================================
// FIELDS
//=======================================================================================

	protected int m_nLtID;
	/**
	 * Protected access lets subclasses write these fields directly, and such writes do not set the
	 * dirty flag.
	 */
	protected int m_nHistoryID;
	protected int m_nStatus;
	protected int m_nUpdatedBy;
	protected int m_nUpdatedDate;
	protected int m_nUpdatedTime;
	protected int m_nClientWsID;
	protected int m_nModuleID;
	/**
	 * Each string may be null. isEqual and the copy constructor both handle null explicitly.
	 */
	protected String m_strName;
	protected String m_strPath;
	protected String m_strCommandLine;

//=======================================================================================
// ATTRIBUTES
//=======================================================================================

	private boolean m_bIsDirty;

//=======================================================================================
// INITIALIZATION
//=======================================================================================

	public LaunchTarget()
 {
		// A new object starts clean before any value is set.
		m_bIsDirty = false;
		// Status starts at 1. The other integers start at 0 and the three strings start at null.
		m_nStatus = 1;
	}
//*******************************************************************************

	public LaunchTarget(LaunchTarget objLaunchTarget)
 {
		// The copy always starts clean. The source's dirty flag is not copied.
		m_bIsDirty = false;
		// A null source throws NullPointerException here before any field is set.
		m_nLtID = objLaunchTarget.m_nLtID;
		m_nHistoryID = objLaunchTarget.m_nHistoryID;
		m_nStatus = objLaunchTarget.m_nStatus;
		m_nUpdatedBy = objLaunchTarget.m_nUpdatedBy;
		m_nUpdatedDate = objLaunchTarget.m_nUpdatedDate;
		m_nUpdatedTime = objLaunchTarget.m_nUpdatedTime;
		m_nClientWsID = objLaunchTarget.m_nClientWsID;
		m_nModuleID = objLaunchTarget.m_nModuleID;
		// Each non-null string is copied into a separate String object with the same text, and a
		// null stays null.
		if (objLaunchTarget.m_strName != null) m_strName = new String(objLaunchTarget.m_strName); else m_strName = null;
		if (objLaunchTarget.m_strPath != null) m_strPath = new String(objLaunchTarget.m_strPath); else m_strPath = null;
		// This is the last field copied, so after this line the copy matches the source field for
		// field, and isEqual on the pair returns true.
		if (objLaunchTarget.m_strCommandLine != null) m_strCommandLine = new String(objLaunchTarget.m_strCommandLine); else m_strCommandLine = null;
	}
//*******************************************************************************

	public boolean isEqual(LaunchTarget objLaunchTarget)
 {
		// Compares in declaration order and returns false at the first difference. A null argument
		// throws NullPointerException on this first read. The dirty flag is not compared.
		if (objLaunchTarget.m_nLtID != m_nLtID) return false;
		if (objLaunchTarget.m_nHistoryID != m_nHistoryID) return false;
		if (objLaunchTarget.m_nStatus != m_nStatus) return false;
		if (objLaunchTarget.m_nUpdatedBy != m_nUpdatedBy) return false;
		if (objLaunchTarget.m_nUpdatedDate != m_nUpdatedDate) return false;
		if (objLaunchTarget.m_nUpdatedTime != m_nUpdatedTime) return false;
		if (objLaunchTarget.m_nClientWsID != m_nClientWsID) return false;
		if (objLaunchTarget.m_nModuleID != m_nModuleID) return false;
		// The same two-step string test repeats for each string. This line fails when exactly one
		// side is null, and the next line compares text only when both are non-null.
		if (objLaunchTarget.m_strName != null && m_strName == null || objLaunchTarget.m_strName == null && m_strName != null) return false;
		// Both strings null counts as equal. Otherwise equals decides, case-sensitively, so a name
		// differing only in letter case does not match.
		if (objLaunchTarget.m_strName != null) if (objLaunchTarget.m_strName.equals(m_strName) == false) return false;
		if (objLaunchTarget.m_strPath != null && m_strPath == null || objLaunchTarget.m_strPath == null && m_strPath != null) return false;
		if (objLaunchTarget.m_strPath != null) if (objLaunchTarget.m_strPath.equals(m_strPath) == false) return false;
		if (objLaunchTarget.m_strCommandLine != null && m_strCommandLine == null || objLaunchTarget.m_strCommandLine == null && m_strCommandLine != null) return false;
		// A command line stored as an empty string and one stored as null compare unequal.
		if (objLaunchTarget.m_strCommandLine != null) if (objLaunchTarget.m_strCommandLine.equals(m_strCommandLine) == false) return false;
		// Reached only when all eleven fields matched.
		return true;
	}

//=======================================================================================
// DIRTY ACCESSORS
//=======================================================================================

	public boolean isDirty()
 {
		// True once any setter has run since construction or the last setClean, even if it wrote
		// an unchanged value.
		return m_bIsDirty;
	}
//*******************************************************************************

	public void setClean()
 {
		// Resets only the flag. Field values are not touched.
		m_bIsDirty = false;
	}

//=======================================================================================
// getXXX / setXXX
//=======================================================================================

	public int getLtID()
 {
		return m_nLtID;
	}
//*******************************************************************************

	public void setLtID(int nLtID)
 {
		m_nLtID = nLtID;
		// Every setter stores the value as given and sets the flag, without range checks or
		// comparison with the old value.
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getHistoryID()
 {
		return m_nHistoryID;
	}
//*******************************************************************************

	public void setHistoryID(int nHistoryID)
 {
		m_nHistoryID = nHistoryID;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getStatus()
 {
		return m_nStatus;
	}
//*******************************************************************************

	public void setStatus(int nStatus)
 {
		m_nStatus = nStatus;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getUpdatedBy()
 {
		return m_nUpdatedBy;
	}
//*******************************************************************************

	public void setUpdatedBy(int nUpdatedBy)
 {
		m_nUpdatedBy = nUpdatedBy;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getUpdatedDate()
 {
		return m_nUpdatedDate;
	}
//*******************************************************************************

	public void setUpdatedDate(int nUpdatedDate)
 {
		m_nUpdatedDate = nUpdatedDate;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getUpdatedTime()
 {
		return m_nUpdatedTime;
	}
//*******************************************************************************

	public void setUpdatedTime(int nUpdatedTime)
 {
		m_nUpdatedTime = nUpdatedTime;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getClientWsID()
 {
		return m_nClientWsID;
	}
//*******************************************************************************

	public void setClientWsID(int nClientWsID)
 {
		m_nClientWsID = nClientWsID;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public int getModuleID()
 {
		return m_nModuleID;
	}
//*******************************************************************************

	public void setModuleID(int nModuleID)
 {
		m_nModuleID = nModuleID;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public String getName()
 {
		return m_strName;
	}
//*******************************************************************************

	public void setName(String strName)
 {
		// Accepts null and strings longer than LEN_Name, and keeps the caller's reference.
		m_strName = strName;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public String getPath()
 {
		return m_strPath;
	}
//*******************************************************************************

	public void setPath(String strPath)
 {
		// No check against LEN_Path (500) is made.
		m_strPath = strPath;
		m_bIsDirty = true;
	}
//*******************************************************************************

	public String getCommandLine()
 {
		return m_strCommandLine;
	}
//*******************************************************************************

	public void setCommandLine(String strCommandLine)
 {
		// Any length, or null, is stored. LEN_CommandLine (200) is not applied.
		m_strCommandLine = strCommandLine;
		m_bIsDirty = true;
	}
//*******************************************************************************

} // LaunchTarget
