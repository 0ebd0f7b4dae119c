/*
 * Holds one license record as eighteen fields and tracks whether any of them has changed since it
 * was last marked clean. Every setter stores its value and raises the dirty flag, and setClean
 * lowers it again, so a caller can set fields, check isDirty, do its own work and then call
 * setClean. The copy constructor and isEqual both walk the same eighteen fields, and isEqual
 * reports a copy as equal to its source. The IDX_ constants give each field a position from 0 to
 * 17, and NUM_FIELDS holds that count.
 */
package obrera.typesg;

import java.io.Serializable;

public class License implements Serializable
{
    /**
     * Starts false and is raised by every setter. Neither constructor sets it, so a new or copied
     * object starts clean. It is not transient, so it is serialized with the other fields.
     */
    private boolean	m_bIsDirty	= false;	

    protected int			m_nLicenseID		;
    protected int			m_nHistoryID		;
	/**
	 * Defaults to 1 rather than 0, so a License built with the no-argument constructor already has
	 * status 1. The other int fields start at 0 and the String fields start at null.
	 */
	protected int			m_nStatus			= 1;
	protected int			m_nUpdatedBy		;
	protected int			m_nUpdatedDate		;
	protected int			m_nUpdatedTime		;
	protected int			m_nExpiryDate		;
	protected int			m_nNumberUsers		;
	protected String 		m_strName			;
	protected String 		m_strEmail			;
	protected String 		m_strDealer			;
	protected String 		m_strComments		;
	protected String 		m_strOrderNumber	;
	protected String 		m_strSerialNumber	;
	protected String 		m_strCountry		;
	protected int			m_nSoftwareID		;
	protected int			m_nVersion			;
	protected String 		m_strUniqueID		;
	
    /**
     * Lengths for the eight String fields, by field name. No setter in this class checks a stored
     * string against them.
     */
    public static final short		LEN_Name				= 100;
    public static final short		LEN_Email				= 100;
    public static final short		LEN_Dealer				= 100;
    public static final short		LEN_Comments			= 100;
    public static final short		LEN_OrderNumber			= 20;
    public static final short		LEN_SerialNumber		= 1024;
    public static final short		LEN_Country				= 3;
    public static final short		LEN_UniqueID			= 200;
	
	/**
	 * Positions 0 to 17, one per field, in the order the fields are declared. Adding a field needs
	 * a new index here, a matching change to NUM_FIELDS, and a line in both the copy constructor
	 * and isEqual.
	 */
	public static final short		IDX_LicenseID			= 0;	
	public static final short		IDX_HistoryID			= 1;
	public static final short		IDX_Status				= 2;
	public static final short		IDX_UpdatedBy			= 3;
	public static final short		IDX_UpdatedDate			= 4;
	public static final short		IDX_UpdatedTime			= 5;
	public static final short		IDX_ExpiryDate			= 6;
	public static final short		IDX_NumberUsers			= 7;
	public static final short		IDX_Name				= 8;
	public static final short		IDX_Email				= 9;
	public static final short		IDX_Dealer				= 10;
	public static final short		IDX_Comments			= 11;
	public static final short		IDX_OrderNumber			= 12;
	public static final short		IDX_SerialNumber		= 13;
	public static final short		IDX_Country				= 14;
	public static final short		IDX_SoftwareID			= 15;
	public static final short		IDX_Version				= 16;
	public static final short		IDX_UniqueID			= 17;

	/**
	 * Equals the number of IDX_ constants (0 through 17) and the number of fields that isEqual
	 * compares.
	 */
	public static final short		NUM_FIELDS			= 18;
	
	
	
	public License()
	{
	}
	/**
	 * Copies all eighteen fields from lic, which must not be null. The dirty flag is not copied,
	 * so the copy starts clean even when lic is dirty. Afterwards isEqual(lic) returns true,
	 * because the copied strings hold the same characters even though they are new objects.
	 */
	public License(License lic)
	{
		m_nLicenseID	= lic.m_nLicenseID;
		m_nHistoryID	= lic.m_nHistoryID;
		m_nStatus		= lic.m_nStatus;
		m_nUpdatedBy	= lic.m_nUpdatedBy;
		m_nUpdatedDate	= lic.m_nUpdatedDate;
		m_nUpdatedTime	= lic.m_nUpdatedTime;
		m_nExpiryDate	= lic.m_nExpiryDate;
		m_nNumberUsers	= lic.m_nNumberUsers;
		// Without this guard, new String(null) would throw. A null field in lic therefore stays
		// null in the copy, and isEqual will still match it.
		if (lic.m_strName != null)
		{
			m_strName = new String(lic.m_strName);
		}
		if (lic.m_strEmail != null)
		{
			m_strEmail = new String(lic.m_strEmail);
		}
		if (lic.m_strDealer != null)
		{
			m_strDealer = new String(lic.m_strDealer);
		}
		if (lic.m_strComments != null)
		{
			m_strComments = new String(lic.m_strComments);
		}
		if (lic.m_strOrderNumber != null)
		{
			m_strOrderNumber = new String(lic.m_strOrderNumber);
		}
		if (lic.m_strSerialNumber != null)
		{
			m_strSerialNumber = new String(lic.m_strSerialNumber);
		}
		if (lic.m_strCountry != null)
		{
			m_strCountry = new String(lic.m_strCountry);
		}
		m_nSoftwareID	= lic.m_nSoftwareID;
		m_nVersion		= lic.m_nVersion;
		if (lic.m_strUniqueID != null)
		{
			m_strUniqueID = new String(lic.m_strUniqueID);
		}
	}
	/**
	 * Returns false at the first field that differs, in declaration order, and true only when all
	 * eighteen match. The dirty flag is ignored. Strings are compared by content with equals, not
	 * by reference, and a null argument throws a NullPointerException when the first field is
	 * read.
	 */
	public boolean isEqual(License l)
	{
		if ( l.m_nLicenseID != this.m_nLicenseID)
		{
			return false;
		}
		if ( l.m_nHistoryID != this.m_nHistoryID)
		{
			return false;
		}
		if ( l.m_nStatus != this.m_nStatus)
		{
			return false;
		}
		if ( l.m_nUpdatedBy != this.m_nUpdatedBy)
		{
			return false;
		}
		if ( l.m_nUpdatedDate != this.m_nUpdatedDate)
		{
			return false;
		}
		if ( l.m_nUpdatedTime != this.m_nUpdatedTime)
		{
			return false;
		}
		if ( l.m_nExpiryDate != this.m_nExpiryDate)
		{
			return false;
		}
		if ( l.m_nNumberUsers != this.m_nNumberUsers)
		{
			return false;
		}
		// A field that is null on only one side counts as a mismatch. For example, l.m_strName
		// null and this.m_strName set to "A" returns false here. When both are null, this test and
		// the next one are both skipped.
		if (l.m_strName != null && this.m_strName == null || l.m_strName == null && this.m_strName != null)
		{
			return false;
		}
		// Reaching this line means both names are null or both are non-null, so equals runs only
		// when both sides hold a string.
		if (l.m_strName != null)
		{
			if (!l.m_strName.equals(this.m_strName))
			{
				return false;
			}
		}
		if (l.m_strEmail != null && this.m_strEmail == null || l.m_strEmail == null && this.m_strEmail != null)
		{
			return false;
		}
		if (l.m_strEmail != null)
		{
			if (!l.m_strEmail.equals(this.m_strEmail))
			{
				return false;
			}
		}
		if (l.m_strDealer != null && this.m_strDealer == null || l.m_strDealer == null && this.m_strDealer != null)
		{
			return false;
		}
		if (l.m_strDealer != null)
		{
			if (!l.m_strDealer.equals(this.m_strDealer))
			{
				return false;
			}
		}
		if (l.m_strComments != null && this.m_strComments == null || l.m_strComments == null && this.m_strComments != null)
		{
			return false;
		}
		if (l.m_strComments != null)
		{
			if (!l.m_strComments.equals(this.m_strComments))
			{
				return false;
			}
		}
		if (l.m_strOrderNumber != null && this.m_strOrderNumber == null || l.m_strOrderNumber == null && this.m_strOrderNumber != null)
		{
			return false;
		}
		if (l.m_strOrderNumber != null)
		{
			if (!l.m_strOrderNumber.equals(this.m_strOrderNumber))
			{
				return false;
			}
		}
		if (l.m_strSerialNumber != null && this.m_strSerialNumber == null || l.m_strSerialNumber == null && this.m_strSerialNumber != null)
		{
			return false;
		}
		if (l.m_strSerialNumber != null)
		{
			if (!l.m_strSerialNumber.equals(this.m_strSerialNumber))
			{
				return false;
			}
		}
		if (l.m_strCountry != null && this.m_strCountry == null || l.m_strCountry == null && this.m_strCountry != null)
		{
			return false;
		}
		if (l.m_strCountry != null)
		{
			if (!l.m_strCountry.equals(this.m_strCountry))
			{
				return false;
			}
		}
		if ( l.m_nSoftwareID != this.m_nSoftwareID)
		{
			return false;
		}
		if ( l.m_nVersion != this.m_nVersion)
		{
			return false;
		}
		if (l.m_strUniqueID != null && this.m_strUniqueID == null || l.m_strUniqueID == null && this.m_strUniqueID != null)
		{
			return false;
		}
		if (l.m_strUniqueID != null)
		{
			if (!l.m_strUniqueID.equals(this.m_strUniqueID))
			{
				return false;
			}
		}
		return true;

	}

    /**
     * True once any setter has run since construction or since the last setClean call. Setting a
     * field to its current value still counts as a change.
     */
    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    /**
     * Lowers only the flag and leaves every field as it is.
     */
    public void setClean()
    {
        m_bIsDirty = false;
    }

    public int getLicenseID()
    {
        return m_nLicenseID;
    }

    /**
     * This is the pattern every setter follows: store the value, then raise the dirty flag. A new
     * setter that skips the second step would change a field without isDirty reporting it.
     */
    public void setLicenseID(int nLicenseID)
    {
        m_nLicenseID = nLicenseID;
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

    public void setUpdatedBy(int sUpdatedBy)
    {
    	m_nUpdatedBy = sUpdatedBy;
        m_bIsDirty = true;
    }

    public int getUpdatedDate()
    {
        return m_nUpdatedDate;
    }

    public void setUpdatedDate(int dUpdatedDate)
    {
    	m_nUpdatedDate = dUpdatedDate;
        m_bIsDirty = true;
    }

    public int getUpdatedTime()
    {
        return m_nUpdatedTime;
    }

    public void setUpdatedTime(int tUpdatedTime)
    {
    	m_nUpdatedTime = tUpdatedTime;
        m_bIsDirty = true;
    }

    public int getExpiryDate()
    {
        return m_nExpiryDate;
    }
    public void setExpiryDate(int s)
    {
        this.m_nExpiryDate = s;
        m_bIsDirty = true;
    }

    public int getNumberUsers()
    {
        return m_nNumberUsers;
    }
    public void setNumberUsers(int s)
    {
        this.m_nNumberUsers = s;
        m_bIsDirty = true;
    }

    public String getName()
    {
        return m_strName;
    }
    public void setName(String s)
    {
        this.m_strName = s;
        m_bIsDirty = true;
    }
    public String getEmail()
    {
        return m_strEmail;
    }
    public void setEmail(String s)
    {
        this.m_strEmail = s;
        m_bIsDirty = true;
    }
    public String getDealer()
    {
        return m_strDealer;
    }
    public void setDealer(String s)
    {
        this.m_strDealer = s;
        m_bIsDirty = true;
    }
    public String getComments()
    {
        return m_strComments;
    }
    public void setComments(String s)
    {
        this.m_strComments = s;
        m_bIsDirty = true;
    }
    public String getOrderNumber()
    {
        return m_strOrderNumber;
    }
    public void setOrderNumber(String s)
    {
        this.m_strOrderNumber = s;
        m_bIsDirty = true;
    }
    public String getSerialNumber()
    {
        return m_strSerialNumber;
    }
    public void setSerialNumber(String s)
    {
        this.m_strSerialNumber = s;
        m_bIsDirty = true;
    }
    public String getCountry()
    {
        return m_strCountry;
    }
    public void setCountry(String s)
    {
        this.m_strCountry = s;
        m_bIsDirty = true;
    }
    public int getSoftwareID()
    {
        return m_nSoftwareID;
    }
    public void setSoftwareID(int s)
    {
        this.m_nSoftwareID = s;
        m_bIsDirty = true;
    }
    public int getVersion()
    {
        return m_nVersion;
    }
    public void setVersion(int s)
    {
        this.m_nVersion = s;
        m_bIsDirty = true;
    }
    public String getUniqueID()
    {
        return m_strUniqueID;
    }
    /**
     * Stores the reference as given, so null is accepted here. isEqual treats null as a value that
     * matches only another null.
     */
    public void setUniqueID(String s)
    {
        this.m_strUniqueID = s;
        m_bIsDirty = true;
    }
    
    
}
