package obrera.types;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import obrera.tools.TimeTools;
import obrera.typesg.LicUser;
import obrera.typesg.License;

/**
 * Wraps the license record, its modules and an optional user, and keeps per-module user permits
 * counted in memory.
 */
public class CLicense implements ILicense, Serializable {

	// ****
	// Token section
	// ****
	public static final int LICENSE_ID	= 1;
	public static final int NAME		= 2;
	public static final int EMAIL		= 3;
	public static final int DEALER		= 4;
	public static final int EXPIRY_DATE	= 5;
	
	public static final int NUMBER_USERS	= 6;
	public static final int COMMENTS		= 7;
	public static final int MODULE_ID		= 8;
	public static final int MODULE_CODE		= 9;
	public static final int MODULE_USERS	= 10;
	
	public static final int FEATURE_ID		= 11;
	public static final int FEATURE_CODE	= 12;
	
	// EOF, End Of File
	public static final int EOF				= 13;
	
	public static final int COUNTRY			= 14;
	public static final int SOFTWARE_ID 	= 15;
	public static final int VERSION 		= 16;
	
	public static final int MODULE_EXPIRY 	= 17;
    public static final int UNIQUE_ID 	    = 18;

    public static final int ORDER_NUMBER    = 19;
        
	// ****
	// Return status flags
	// ****
	public static final int MODULE_NOT_EXPIRED = 0;
	public static final int MODULE_EXPIRED = -1;
	
    
	private License 		m_License;
	private LicUser 		m_LicUser;
    private LinkedList<CModule> 	m_CModules;
	
	/**
	 * license manager maintains the remaining permits with meaning
	 * key = module code (0 for the overall license), value = remaining number of users.
	 * acquireLicense and acquireModule decrement the count on success,
	 * releaseLicense and releaseModule increment it again.
	 */
	private Hashtable<Integer, Integer> m_LicenseManagerTable;
	public CLicense() {
		m_License = new License();
        m_CModules = new LinkedList<CModule>();
	}    
    
    
	public CLicense(License 			aLicToken
				  , LinkedList<CModule> aModules) {
		m_License = aLicToken;		
		m_CModules = aModules;
	}

	public CLicense(License 			aLicToken
				  , LinkedList<CModule> aModules
				  , LicUser 			aLicUser) {
		m_License = aLicToken;
		m_CModules = aModules;
		m_LicUser = aLicUser;
	}

	/** Copy constructor */
	public CLicense(CLicense aCLicToken) {
		// This is a shallow copy, so module list and permit-free state are shared; the permit
		// table is not copied and starts empty.
		m_License = aCLicToken.m_License;		
		m_CModules = aCLicToken.m_CModules;
		m_LicUser = aCLicToken.m_LicUser;
	}

	/**
	 * clone does implement a deep copy to one level depth
	 */
	@Override
	public CLicense clone() {
		License cClone = new License(m_License);
        LinkedList<CModule> cModules = new LinkedList<CModule>();
		for (CModule aModule : m_CModules) {
			cModules.add(new CModule(aModule));
		}
		// The copy constructor is called even when m_LicUser is null.
		LicUser lUser = new LicUser(m_LicUser);
		CLicense lToken = new CLicense(cClone, cModules, lUser);
		return lToken;
	}
	
	public boolean isDirty() {
		boolean isDirty = m_License.isDirty();
		if ((m_CModules != null) && (isDirty == false)) {
			for (CModule aModule : m_CModules) {
				if (aModule.isDirty()) {
					isDirty = true;
					break;
				}
			}
		}
		return isDirty;
	}

	public License getLicense() { 
		return m_License;
	}
	
    public LinkedList<CModule> getModules() { 
        return m_CModules;
    }

    public LicUser getLicUser() { 
		return m_LicUser;
	}
    
    public void setLicUser(LicUser aUser) { 
		m_LicUser = aUser;
	}
    
    public void setUniqueID(String aUniqueID) { 
		m_License.setUniqueID(aUniqueID);
	}
    
	/**
	 * delegates to associated database field relation
	 */
	public int getLicenseID() { return m_License.getLicenseID(); } 
	public int getVersion() { return m_License.getVersion(); } 
	public int getNumberUsers() { return m_License.getNumberUsers(); } 
	public String getUniqueID() { return m_License.getUniqueID(); } 
	    
	/**
	 * get the requested module if any from this instance if available
	 * @param aModuleCode specify the module by its code
	 * @return the searched module if found in this instance's module list, null otherwise
	 */
	public CModule getCModule(int aModuleCode) {
		CModule cModule = null;
		// just for robustness pre-condition if modules found at all
		if (m_CModules != null) {
			for (CModule aModule : m_CModules) {
				if (aModule.getModule().getModuleCode() == aModuleCode) {
					// module found in license
					cModule = aModule;
					break;
				}
			}
		}
		return cModule;
	}
	
	/**
	 * just resolves all features available for all modules and returns them
	 * to the caller by traversing all modules one by one.
	 * @return one entry for each feature of each module, carrying the number of users and the 
	 * expiry date of the module the feature belongs to.
	 */
	public LinkedList<LicensedFeature> getLicensedFeatures() {
		LinkedList<LicensedFeature> moduleFeatures = new LinkedList<LicensedFeature>();
		// just for robustness pre-condition if modules found at all
		if (m_CModules != null) {
			Iterator featurePos;
			for (CModule aCModule : m_CModules) {
				LinkedList<FeatureCode> mFeatures = aCModule.getFeatureCodes();
				int numUsers = aCModule.getModule().getNumberUsers();
				int expDate = aCModule.getModule().getExpiryDate();
				featurePos = mFeatures.iterator();
				while (featurePos.hasNext()) {
					FeatureCode aFeature = (FeatureCode)featurePos.next();
					moduleFeatures.add(new LicensedFeature(aFeature, numUsers, expDate));
				} // end of features from current module
			} // end of modules traversal
		}
		return moduleFeatures;
	}

	
	public boolean containsFeature(FeatureCode aFeature) {
		boolean contains = false;
		// just for robustness pre-condition if modules found at all
		if (m_CModules != null) {
			for (CModule aCModule : m_CModules) {
				if (aCModule.getFeatureCodes().contains(aFeature)) {
					contains = true;
					break;
				}
			}	
		}
		return contains;
	}
	
	/**
	 * creates internal datastructure which stores the
	 * number of users allowed per module and for the overall license.
	 * It is created lazily by the methods using it if it hasn't been created before.
	 */
	private void createLicenseManager() {
		int overalPermits;
		m_LicenseManagerTable = new Hashtable<Integer, Integer>();
		// key 0 holds the overall permits of the license
		if ((overalPermits = getNumberUsers()) > 0){
			m_LicenseManagerTable.put(0, overalPermits);
		}
		
        // Built once from the user counts at that moment; later changes to the modules do not
        // reach the table.
        for (CModule aCModule : m_CModules) {
			if (aCModule.getNumberUsers() > 0) {
				m_LicenseManagerTable.put(aCModule.getModuleCodeInt()
										, aCModule.getNumberUsers() );	
			}
		}
	}
	
    
    /**
     * licenses older than version 4 are invalid
     * @return isValid TRUE if that license instance is valid FALSE otherwise
     */
	private boolean isLicenseValid() {
		boolean isValid = true;
		if (m_License.getVersion() < 4) {
			isValid = false;
		}
	    return isValid;
	}
	
    /** 
     * checks current local date vs. global expire date from license object
     * @return FALSE if the license has an expiry date which lies before the current date, TRUE otherwise
     */
	private boolean isLicenseExpired() {
		boolean expired = false;
		int nowDate = TimeTools.getDateInt();
		int expDate = getLicense().getExpiryDate();
		// Gives true when the license has not expired: either expDate is 0 (no expiry) or it is
		// still today or later. The name says the opposite, and callers rely on this reading.
		if ((expDate != 0) && (expDate - nowDate < 0)) {
			expired = false;
		}
		else {
			expired = true;
		}
		return expired;
	}
	

	/** 
     * @return the softwareID of the software associated with the current license object. 
	 * */
	public int getLicensedSoftwareId() {
		return m_License.getSoftwareID();
	}

	/**
	 * @param aModuleOrFeatureCode the code of a module or feature 
	 * to check if available in this license-instance and if so if not expired.
	 * @return true if the module is contained and not expired or the feature is contained
	 * in one of the modules, false otherwise.
	 */
	public boolean isModuleOrFeatureLicensed(int aModuleOrFeatureCode) {
		// create internal manager data struct if not yet created
		if (m_LicenseManagerTable == null) {
			createLicenseManager();
		}
		for (CModule aModule : m_CModules) {
			int moduleCode;
			try {
				moduleCode = aModule.getModuleCode().intValue();
			} catch (NullPointerException e) {
				// modules without a code are skipped
				continue;
			}
			if (moduleCode == aModuleOrFeatureCode) {
				// An expiry date of 0 means no expiry; a module counts as expired on its expiry
				// day itself.
				if ((aModule.getExpiryDate() == 0) || (aModule.getExpiryDate() > TimeTools.getDateInt())) {
					return true;
				} else {
					return false;
				}
			}

			// A feature match counts whatever the module's expiry date.
			if (aModule.getFeature(aModuleOrFeatureCode) != null) {
				return true;
			}
		}
		return false;
	}


    
    /**
     * only modules are searched for the given code
     * @param aModuleOrFeatureCode the code of the module
     * @return the expiry date of the module, 0 if not found
     */
    public int getModuleOrFeatureExpiryDate(int aModuleOrFeatureCode) {
        int expDate = 0;
	    
        // create internal manager data struct if not yet created
	    if (m_LicenseManagerTable == null) {
		   createLicenseManager();
	    }
        for (CModule aModule : m_CModules) {
            try {
                if (aModule.getModuleCode().intValue() == aModuleOrFeatureCode) {
                    return aModule.getExpiryDate();
                }
             } 
            catch (NullPointerException e) {
            }
        }
	    return expDate;
    }

	
	
	public int getModuleOrFeatureExpirationDays(int aModuleOrFeatureCode) {
		int expirationDays = 0;
		int expirationDate;
		// create internal manager data struct if not yet created
		if (m_LicenseManagerTable == null) {
			createLicenseManager();
		}
		for (CModule aModule : m_CModules) {
			int moduleCode;
            try {
                moduleCode = aModule.getModuleCode().intValue();
	          } catch (NullPointerException e) {// robustness checking
	        	continue;
	          }
            if (moduleCode == aModuleOrFeatureCode) {
                expirationDate = aModule.getExpiryDate();
                if (expirationDate != 0){
                	// keepOrder gives a negative number once the expiry date has passed; modules
                	// without an expiry date fall through to 0.
                	return TimeTools.getDateDiff(expirationDate, TimeTools.getDateInt(), true);
                }	
            }
	     }
	     return expirationDays;
	}

	
	/**
	 * creates a clone of the current instance and discards
	 * the modules which weren't available in older license versions.
	 * The license version is used to decide which modules are removed.
	 * @return the newly created instance of this type
	 */
	public CLicense createOldVersion() {
		CLicense oldVersionClone = this.clone();
        // The version check reads this instance, but modules are removed from the clone;
        // getModuleCode() must not be null here.
        if (getVersion() < 3) {
			for (Iterator iter = oldVersionClone.m_CModules.iterator(); iter.hasNext();) {
				CModule item = (CModule)iter.next();
				int module = (item.getModuleCode().intValue());
				if ((module == 28) || (module == 29) || (module == 32) ||
					(module == 31) || (module == 51) || (module == 50)) {
					// don't contain this module if old version before 3
					iter.remove();
				}
			} //end while modules
        } // end of < version 3
        
        if (getVersion() < 4) {
			for (Iterator iter = oldVersionClone.m_CModules.iterator(); iter.hasNext();) {
				CModule item = (CModule)iter.next();
				int module = (item.getModuleCode().intValue());
				if ((module == 52) || (module == 53)) {
					// don't contain this module if old version before 4
					iter.remove();
				}
			}
		}
		return oldVersionClone;
	} // end createOldVersion
		
	
	
	/**
     * checks the license validity and takes one of the overall permits
     * if the license limits the number of users.
     * @return false if no overall permit is left, true otherwise
     */
	public synchronized boolean acquireLicense() throws LicenseExpiredException {
		// for each call the license is checked if not expired or not valid anymore.
		checkLicenseValidity();
		// create internal manager data struct if not yet created
		if (m_LicenseManagerTable == null) {
			createLicenseManager();
		}
		// retrieve the overall permit and usage count
		Integer pos = new Integer(0);
		// Without key 0 the overall user count is unlimited, and true is returned without
		// counting.
		if(m_LicenseManagerTable.containsKey(pos)){
			Integer cnLicUsers = (Integer)m_LicenseManagerTable.get(pos);
			if (cnLicUsers.intValue() > 0) {
				int modLicUsers = cnLicUsers.intValue();
				modLicUsers--;
				m_LicenseManagerTable.put(pos, modLicUsers);
	    	}
	    	else {
	    		// license limit exhausted
	    		return false;
	    	}	
		}
		return true;
    }
	
	/**
	 * check license validity on expiry date and license version
	 * @throws LicenseExpiredException if license has expired on method call 
	 * (the message then includes the formatted expiry date) or if the license is invalid
	 */
	public synchronized void checkLicenseValidity() throws LicenseExpiredException {
		// isLicenseExpired returns true while the license is still usable, so false here means it
		// has expired.
		if (isLicenseExpired() != true){
	    	// license expired
	    	throw new LicenseExpiredException(
	    			  "Romexis license expired on " 
	    			+ TimeTools.formatDate(m_License.getExpiryDate()));
	    }
		if (isLicenseValid() != true) {
			// invalid license
			throw new LicenseExpiredException("Invalid Romexis License");
		}
	}

	/**
	 * the overall number of license permits will be increased again if it is limited.
     */
	public synchronized void releaseLicense() {
        // early return if no license-manager utilized
        if (m_LicenseManagerTable == null) {
            return;
        }
		// retrieve the overall permit and usage count
		Integer pos = new Integer(0);
		// The release is not capped by the original limit, so unmatched releases raise the count
		// above it.
		if(m_LicenseManagerTable.containsKey(pos)){
			Integer cnLicUsers = (Integer)m_LicenseManagerTable.get(pos);
            int modLicUsers = cnLicUsers.intValue();
            modLicUsers++;
            m_LicenseManagerTable.put(pos, modLicUsers);
        }
	}

	public synchronized boolean acquireModule(int aModuleCode) {
		// create internal manager data struct if not yet created
		if (m_LicenseManagerTable == null) {
			createLicenseManager();
		}
		// retrieve for specified module code usage count
		if(m_LicenseManagerTable.containsKey(aModuleCode)){
			Integer cnLicUsers = (Integer)m_LicenseManagerTable.get(aModuleCode);
	    	if (cnLicUsers.intValue() > 0) {
	    		int modLicUsers = cnLicUsers.intValue();
	    		modLicUsers--;
	    		Integer value = new Integer(modLicUsers);
	    		m_LicenseManagerTable.put(aModuleCode, value);
	    		return true;
	    	}
		}
		// module not limited in the table or its limit is exhausted
		return false;
	}

	public synchronized void releaseModule(int aModuleCode) {
		// retrieve the module's permit count
		Integer pos = aModuleCode;
		// increase according number of usage
		Integer cnLicUsers = (Integer)m_LicenseManagerTable.get(pos);
		int modLicUsers = cnLicUsers.intValue();
        modLicUsers++;
        cnLicUsers = new Integer(modLicUsers);
        m_LicenseManagerTable.put(pos, cnLicUsers);
	}
	
	/**
	 * to indicate for which person or company this license was issued.
	 * 
	 * @return the name stored in the license
	 */
	public String getLicensedTo() {
		return m_License.getName();
	}
}
