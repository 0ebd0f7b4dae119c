/*
 * Holds one module record as ten int fields, with the same dirty-flag tracking and field indexing
 * as License. Every setter raises the flag, setClean clears it, and the copy constructor and
 * isEqual walk the same ten fields. The record includes a license ID alongside the module's own ID
 * and code.
 */
package obrera.typesg;

import java.io.Serializable;

public class Module implements Serializable
{
	/**
	 * Raised by each setter and cleared only by setClean. Neither constructor sets it, and it is
	 * serialized along with the data fields.
	 */
	private boolean	m_bIsDirty	= false;	

    protected int	m_nModuleID		;
    protected int	m_nHistoryID	;
	/**
	 * The only field with a non-zero default. The other nine ints start at 0 in a new Module.
	 */
	protected int	m_nStatus		= 1;
	protected int	m_nUpdatedBy	;
	protected int	m_nUpdatedDate	;
	protected int	m_nUpdatedTime	;
	protected int	m_nLicenseID	;
	protected int	m_nModuleCode	;
	protected int	m_nNumberUsers	;
	protected int	m_nExpiryDate	;
	
	
	/**
	 * Positions 0 to 9, one per field, in declaration order.
	 */
	public static final short		IDX_ModuleID			= 0;
	public static final short		IDX_HistoryID			= 1;
	public static final short		IDX_Status				= 2;
	public static final short		IDX_UpdatedBy			= 3;
	public static final short		IDX_UpdatedDate			= 4;
	public static final short		IDX_UpdatedTime			= 5;
	public static final short		IDX_LicenseID			= 6;
	public static final short		IDX_ModuleCode			= 7;
	public static final short		IDX_NumberUsers			= 8;
	public static final short		IDX_ExpiryDate			= 9;

	/**
	 * Equals the count of IDX_ constants above and the count of fields that isEqual compares.
	 */
	public static final short		NUM_FIELDS				= 10;	
	
	
	public Module()
	{
	}
	/**
	 * Copies all ten ints from m, which must not be null. The dirty flag is left at its default,
	 * so the copy is clean and isEqual(m) on it returns true.
	 */
	public Module(Module m)
	{
		this.m_nModuleID	= m.m_nModuleID;
		this.m_nHistoryID	= m.m_nHistoryID;
		this.m_nStatus		= m.m_nStatus;
		this.m_nUpdatedBy	= m.m_nUpdatedBy;
		this.m_nUpdatedDate	= m.m_nUpdatedDate;
		this.m_nUpdatedTime	= m.m_nUpdatedTime;
		this.m_nLicenseID 	= m.m_nLicenseID;
		this.m_nModuleCode	= m.m_nModuleCode;
		this.m_nNumberUsers	= m.m_nNumberUsers;
		this.m_nExpiryDate	= m.m_nExpiryDate;
	}
	/**
	 * Compares the ten fields in declaration order and returns false at the first one that
	 * differs. The dirty flag plays no part in the result, and a null argument throws a
	 * NullPointerException.
	 */
	public boolean isEqual(Module m)
	{
		if ( m.m_nModuleID != this.m_nModuleID)
		{
			return false;
		}
		if ( m.m_nHistoryID != this.m_nHistoryID)
		{
			return false;
		}
		if ( m.m_nStatus != this.m_nStatus)
		{
			return false;
		}
		if ( m.m_nUpdatedBy != this.m_nUpdatedBy)
		{
			return false;
		}
		if ( m.m_nUpdatedDate != this.m_nUpdatedDate)
		{
			return false;
		}
		if ( m.m_nUpdatedTime != this.m_nUpdatedTime)
		{
			return false;
		}
		if ( m.m_nLicenseID != this.m_nLicenseID)
		{
			return false;
		}
		if ( m.m_nModuleCode != this.m_nModuleCode)
		{
			return false;
		}
		if ( m.m_nNumberUsers != this.m_nNumberUsers)
		{
			return false;
		}
		if ( m.m_nExpiryDate != this.m_nExpiryDate)
		{
			return false;
		}
		return true;
	}

    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    /**
     * Only lowers the flag and changes none of the stored values.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }

	public int getModuleID()
	{
		return m_nModuleID;
	}
    public void setModuleID(int nModuleID)
    {
        m_nModuleID = nModuleID;
        m_bIsDirty = true;
    }
    public int getHistoryID()
    {
        return m_nHistoryID;
    }
    
    public void setHistoryID(int nHistoryID)
    {
    	m_nHistoryID = nHistoryID;
        m_bIsDirty = true;
    }

    public int getStatus()
    {
        return m_nStatus;
    }

    public void setStatus(int nStatus)
    {
        m_nStatus = nStatus;
        m_bIsDirty = true;
    }

    public int getUpdatedBy()
    {
        return m_nUpdatedBy;
    }

    public void setUpdatedBy(int nUpdatedBy)
    {
        m_nUpdatedBy = nUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int nUpdatedDate)
    {
        m_nUpdatedDate = nUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int nUpdatedTime)
    {
        m_nUpdatedTime = nUpdatedTime;
        m_bIsDirty = true;
    }

    public int getLicenseID()
    {
        return m_nLicenseID;
    }
    public void setLicenseID(int s)
    {
        this.m_nLicenseID = s;
        m_bIsDirty = true;
    }

    public int getModuleCode()
    {
        return this.m_nModuleCode;
    }
    public void setModuleCode(int s)
    {
        this.m_nModuleCode = s;
        m_bIsDirty = true;
    }

    public int getNumberUsers()
    {
        return this.m_nNumberUsers;
    }
    public void setNumberUsers(int s)
    {
        this.m_nNumberUsers = s;
        m_bIsDirty = true;
    }

    /**
     * Unlike the other pairs, this setter comes before its getter. Like every other setter, it
     * raises the dirty flag.
     */
    public void setExpiryDate(int s)
    {
        this.m_nExpiryDate = s;
        m_bIsDirty = true;
    }
    public int getExpiryDate()
    {
        return this.m_nExpiryDate;
    }

}
