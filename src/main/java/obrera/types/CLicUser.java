package obrera.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import obrera.typesg.LicUser;
import obrera.typesg.LicUserPerm;

/**
 * Pairs a user with that user's permission list; the list may be null.
 */
public class CLicUser implements Serializable {

	private LicUser 					m_User;
    private LinkedList<LicUserPerm> 	m_Permissions;
	
    
	public CLicUser() {
		m_User = new LicUser();
		m_Permissions = new LinkedList<LicUserPerm>();
	}    
    
	public CLicUser(LicUser aUser
			  	  , LinkedList<LicUserPerm> aPermissions ) {
		m_User = aUser;		
		m_Permissions = aPermissions;
	}

	/** Copy constructor */
	public CLicUser(CLicUser aCLicUser) {
		// This is a shallow copy, so both objects share the same user and permission list; use
		// clone() for independent copies.
		m_User = aCLicUser.m_User;		
		m_Permissions = aCLicUser.m_Permissions;
	}
	
	/**
	 * clone does implement a deep copy to one level depth
	 */
	@Override
	public CLicUser clone() {
		// Only the user and each permission are copied; a null m_Permissions stays null in the
		// copy.
		LicUser cClone = new LicUser(m_User);
		LinkedList<LicUserPerm> cPerms = null;
		if (m_Permissions != null) {
			cPerms = new LinkedList<LicUserPerm>();
			for (LicUserPerm aPerm : m_Permissions) {
				cPerms.add(new LicUserPerm(aPerm));
			}
		}
		CLicUser lUser = new CLicUser(cClone, cPerms);
		return lUser;
	}
	
	public boolean isDirty() {
		boolean isDirty = m_User.isDirty();
		if ((m_Permissions != null) && (isDirty == false)) {
			for (LicUserPerm aPerm : m_Permissions) {
				if (aPerm.isDirty()) {
					isDirty = true;
					break;
				}
			}
		}
		return isDirty;
	}
	
	/**
	 * compares the permissions of this user against those of another user
	 * by permission code and status.
	 * @param aPermissions the user whose permissions are compared
	 * @param setClean if true the matching permissions of aPermissions are marked clean
	 * @return permissionsEqual true if they are equal, false otherwise
	 */
	public boolean permissionsEqual(CLicUser aPermissions, boolean setClean) {
		boolean permissionsEqual = true;
		LinkedList<LicUserPerm> aPerms2 = aPermissions.m_Permissions; 
		if (aPerms2 == null) {
			if (m_Permissions == null) {
				permissionsEqual = true;
			}
			else {
				permissionsEqual = false;
			}
		}
		else {
			// Reached only when the other list is not null; a null list here then compares as
			// not equal.
			if ((m_Permissions == null) || (m_Permissions.size() != aPerms2.size())) {
				permissionsEqual = false;
			}
			else {
				Iterator iter = m_Permissions.iterator();
				while (iter.hasNext()) {
					LicUserPerm perm1 = (LicUserPerm)iter.next();
					// Looks up by code in the other user, so duplicate codes in one list can still
					// compare as equal when the sizes match.
					LicUserPerm perm2 = aPermissions.getPermission(perm1.getPermissionCode());
					if (perm2 == null){
						permissionsEqual = false;
						break;
					}
					if (perm2.getStatus() != perm1.getStatus()) {
						permissionsEqual = false;
						break;
					}
					// Marks clean only the entries checked before the first mismatch.
					if (setClean) {
						perm2.setClean();
					}
				}
			}
		}
		return permissionsEqual;
	}
	
	public boolean hasPermission(PermissionCode aPermission) {
		// Returns false when m_Permissions is null, like getPermission, which tolerates it.
		if (m_Permissions == null) {
			return false;
		}
		Iterator iter = m_Permissions.iterator();
		while (iter.hasNext()) {
			LicUserPerm aPerm = (LicUserPerm)iter.next();
			if (aPerm.getPermissionCode() == aPermission.intValue()) {
				return true;
			}
		}
		return false;
	}

	public LicUser getUser() { 
		return m_User;
	}
	
	public int getUserID() { 
		return m_User.getUserID();
	}
	
	public LinkedList<LicUserPerm> getPermissions() { 
		return m_Permissions;
	}

	public void setPermissions(LinkedList<LicUserPerm> lPerms) { 
		m_Permissions = lPerms;
	}
	
	
	/**
	 * get associated permission with specified permission code if
	 * existent or null otherwise.
	 * @param aPermCode specify the permission code by code (int) value you want to get
	 * @return the permission if existent or null otherwise.
	 */
	public LicUserPerm getPermission(int aPermCode) {
		LicUserPerm perm = null;
		// robustness post condition if no permissions available
		if (m_Permissions != null) {
			for (LicUserPerm item : m_Permissions) {
				if (item.getPermissionCode() == aPermCode) {
					perm = item;
					break;
				}
			}
		}
		return perm;
	}

	public void addPermission(LicUserPerm aPerm) {
		if (m_Permissions == null) {
			m_Permissions = new LinkedList<LicUserPerm>();
		}
		m_Permissions.add(aPerm);
	}
}
