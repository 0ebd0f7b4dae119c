/*
 * Carries the outcome of a registration or license check as a serializable value. It holds a
 * status code from the REG_STATUS constants, a message, activation, fresh-install and
 * default-license flags, and counters for bindings, trial days and days to expiry. Every field is
 * read and written through plain getters and setters, with no checks or links between them apart
 * from isDefaultLicense.
 */
package obrera.tools;

import java.io.Serializable;

public class RegStatusHolder implements Serializable
{
	/**
	 * A fixed serialVersionUID, so adding or removing fields does not by itself change the
	 * serialized class identity.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Codes stored by setRegStatus, which accepts any int without checking it against this range
	 * of 0 to 12; a new holder starts at REG_STATUS_UNKNOWN.
	 */
	public static final int REG_STATUS_UNKNOWN = 0;
	public static final int REG_STATUS_OK = 1;
	public static final int REG_STATUS_LICENSE_ERROR = 2;
	public static final int REG_STATUS_PRIVILEGE_ERROR = 3;
	public static final int REG_STATUS_LICENSE_IN_USE_ERROR = 4;
	public static final int REG_STATUS_CHECKSUM_ERROR = 5;
	public static final int REG_STATUS_CONNECTION_ERROR = 6;
	public static final int REG_STATUS_DEACTIVATION_ERROR = 7;
	public static final int REG_STATUS_REACTIVATION_COUNT_ZERO = 8;
	public static final int REG_STATUS_LICENSE_INFO_DID_NOT_MATCH_ON_SERVER = 9;
	public static final int REG_STATUS_LICENSE_NOT_FOUND_ON_SERVER = 10;
	public static final int REG_STATUS_LICENSE_EXPIRED = 11;
	public static final int REG_STATUS_OLD_LICENSE_VERSION = 12;  // License created by old LicenseManager
	
	private boolean m_bIsActivated;
	/**
	 * The constructor starts these counters at -1, which keeps a never-set value apart from a real
	 * 0.
	 */
	private int m_nBindingsLeft;
	private int m_nTrialDaysLeft;
	private int m_nDaysToExpire;
	private int m_nDaysToExpirePlanCAD;
	private int m_nDaysToExpirePlanScan;
	private boolean m_bIsDefaultRomexisLicense;
	private boolean m_bIsDefaultSmileDesignLicense;
	/**
	 * Set only by its field initializer, not by the constructor, and stays false until
	 * setFreshInstallation is called.
	 */
	private boolean m_bFreshInstallation = false;
	
	private int m_regStatus;
	private String m_sMsg;


	public RegStatusHolder()
	{
		m_bIsActivated = false;
		m_nBindingsLeft = -1;
		m_nTrialDaysLeft = -1;
		m_nDaysToExpire = -1;
		m_nDaysToExpirePlanCAD = -1;
		m_nDaysToExpirePlanScan = -1;
		m_bIsDefaultRomexisLicense = false;
		m_bIsDefaultSmileDesignLicense = false;
		m_regStatus = REG_STATUS_UNKNOWN;
		// Starts as an empty message rather than null, so getMsg returns non-null unless setMsg is
		// given null.
		m_sMsg = "";
	}


	public int getBindingsLeft()
	{
		return m_nBindingsLeft;
	}


	public int getDaysToExpire()
	{
		return m_nDaysToExpire;
	}


	public int getDaysToExpirePlanCAD()
	{
		return m_nDaysToExpirePlanCAD;
	}


	public int getDaysToExpirePlanScan()
	{
		return m_nDaysToExpirePlanScan;
	}


	public String getMsg()
	{
		return m_sMsg;
	}


	public int getRegStatus()
	{
		return m_regStatus;
	}


	public int getTrialDaysLeft()
	{
		return m_nTrialDaysLeft;
	}


	public boolean isActivated()
	{
		return m_bIsActivated;
	}
	
	public boolean isFreshInstallation()
	{
		return m_bFreshInstallation;
	}
	

	/** Return true when current license is a default license for Romexis and/or SmileDesign */
	public boolean isDefaultLicense()
	{
		return (isRomexisDefaultLicense() || isSmileDesignDefaultLicense());
	}


	public boolean isRomexisDefaultLicense()
	{
		return m_bIsDefaultRomexisLicense;
	}


	public boolean isSmileDesignDefaultLicense()
	{
		return m_bIsDefaultSmileDesignLicense;
	}


	public void setActivated(boolean bIsActivated)
	{
		m_bIsActivated = bIsActivated;
	}


	public void setBindingsLeft(int nBindingsLeft)
	{
		m_nBindingsLeft = nBindingsLeft;
	}


	public void setDaysToExpire(int nDaysToExpire)
	{
		this.m_nDaysToExpire = nDaysToExpire;
	}
	
	
	public void setFreshInstallation(boolean bFreshInstallation)
	{
		this.m_bFreshInstallation = bFreshInstallation;
	}


	public void setMsg(String sMsg)
	{
		m_sMsg = sMsg;
	}


	/**
	 * Pairs with getDaysToExpirePlanCAD despite the different name; setPlanScanDaysToExpire pairs
	 * with getDaysToExpirePlanScan in the same way.
	 */
	public void setPlanCadDaysToExpire(int nDaysToExpirePlanCAD)
	{
		this.m_nDaysToExpirePlanCAD = nDaysToExpirePlanCAD;
	}


	public void setPlanScanDaysToExpire(int nDaysToExpirePlanScan)
	{
		this.m_nDaysToExpirePlanScan = nDaysToExpirePlanScan;
	}


	/**
	 * Stores the value unchecked, so any int, including one outside the REG_STATUS constants, is
	 * kept as is.
	 */
	public void setRegStatus(int iRegStatus)
	{
		this.m_regStatus = iRegStatus;
	}


	public void setRomexisDefaultLicense(boolean bIsDefaultRomexisLicense)
	{
		m_bIsDefaultRomexisLicense = bIsDefaultRomexisLicense;
	}


	public void setSmileDesignDefaultLicense(boolean bIsDefaultSmileDesignLicense)
	{
		m_bIsDefaultSmileDesignLicense = bIsDefaultSmileDesignLicense;
	}


	public void setTrialDaysLeft(int nTrialDaysLeft)
	{
		m_nTrialDaysLeft = nTrialDaysLeft;
	}
}
