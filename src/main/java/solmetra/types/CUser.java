package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

import solmetra.typesg.Assignment;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;

/**
 *
 * This class represents an RxPerson with its complete authentication information, including
 * associated groups and permission.
 */
public class CUser implements Serializable
{
   public static final int PERM_ALL = 1;
   public static final int PERM_MANAGE_GLOBAL_SETTINGS = 20;
   public static final int PERM_MANAGE_USERS = 21;
   public static final int PERM_MANAGE_TOOLBARS = 22;
   public static final int PERM_MANAGE_MATERIALS = 30;
   public static final int PERM_VIEW_CLINIC_STATUS = 40;
   public static final int PERM_CONFIGURE_CLINIC = 41;
   public static final int PERM_VIEW_OWN_DEVICE = 140;
   public static final int PERM_VIEW_ALL_DEVICES = 141;
   public static final int PERM_VIEW_DIAGNOSTIC_LOG = 142;
   public static final int PERM_VIEW_DEVICE_SUMMARY = 143;
   public static final int PERM_EDIT_SERVICE_HISTORY = 144;
   public static final int PERM_VIEW_REPORTS = 45;
   public static final int PERM_CONFIGURE_REPORTS = 46;
   public static final int PERM_ASSIGN_PATIENTS = 50;
   public static final int PERM_MANAGE_TEMPLATE_PATIENTS = 51;
   public static final int PERM_VIEW_PATIENTS = 52;
   public static final int PERM_UPDATE_PATIENTS = 53;
   public static final int PERM_VIEW_ALL_PATIENTS = 54;
   public static final int PERM_UPDATE_ALL_PATIENTS = 55;
   public static final int PERM_PRINT_DEMOGRAPHCIS = 56;
   public static final int PERM_ADD_PATIENTS = 57;
   public static final int PERM_INACTIVATE_PATIENTS = 58;
   public static final int PERM_MANAGE_CLINICAL_CONTENT = 60;
   public static final int PERM_VIEW_CLINICAL_INFO = 61;
   public static final int PERM_UPDATE_CLINICAL_INFO = 62;
   public static final int PERM_PRINT_CLINICAL_INFO = 63;
   public static final int PERM_MANAGE_TEMPLATES = 70;
   public static final int PERM_CAPTURE_XRAY = 71;
   public static final int PERM_IMPORT_IMAGE = 72;
   public static final int PERM_EXPORT_IMAGE = 73;
   public static final int PERM_CAPTURE_XRAY_WITHOUT_APPROVAL = 74;
   public static final int PERM_DELETE_IMAGE = 75;
   public static final int PERM_MOVE_IMAGE = 76;
   public static final int PERM_INACTIVATE_IMAGE = 77;
   public static final int PERM_DELETE_STUDY = 78;
   public static final int PERM_CAPTURE_XRAY_WITHOUT_APPROVAL_FOR_VIRTUAL = 79;
   public static final int PERM_CAPTURE_TWAIN = 80;
   public static final int PERM_VIEW_APP_BOOK = 90;
   public static final int PERM_APPROVE_CLINICAL_INFO = 100;
   public static final int PERM_VIEW_WORKLIST = 150;
   public static final int PERM_VIEW_FIND_BY_IMAGE = 151;
   public static final int PERM_VIEW_QR = 152;
   public static final int PERM_ACCESS_PATIENTS = 160;
   public static final int PERM_ACCESS_FILES = 161;
   public static final int PERM_ACCESS_BOOK = 162;
   public static final int PERM_ACCESS_RECORD = 163;
   public static final int PERM_ACCESS_2D_IMAGING = 164;
   public static final int PERM_ACCESS_3D_IMAGING = 165;
   public static final int PERM_ACCESS_CLINIC = 166;
   public static final int PERM_ACCESS_REPORT = 167;
   public static final int PERM_ACCESS_ADMIN = 168;
   public static final int PERM_BYPASS_MDH_REVIEW = 170;
   public static final int PERM_RECORD_WITHOUT_TXPLAN = 171;
   public static final int PERM_BYPASS_IMG_INTERPR_LOCKDOWN = 172;	// allows bypass to show image interpretation for modalities with interpretation required

   // User ID assigned to the Administrator/Operator accounts
   public static final int UID_ADMINISTRATOR = 1;
   public static final int UID_DEFAULT_USER = 2;

   // Group ID assigned to the Administrator groups
   public static final int GID_ADMINISTRATOR = 1;

   public static final int EVENT_LOGIN = 1;
   public static final int EVENT_LOGOUT = 2;
   public static final int EVENT_PASSWORD_CHANGED = 3;
   public static final int EVENT_PATIENT_SELECTED = 4;
   public static final int EVENT_CLINICAL_INFO_PRINTED = 5;
   public static final int EVENT_USER_LOCKED = 6;

   private CPerson m_CPerson;          // The person referenced
   private User m_User;                // authentication info
   private LinkedList<GroupMembership> m_GroupMemberships; // groups associated with the user
   /**
    * Null after setGroupMemberships, so hasPermission then grants nothing until permissions are
    * set again.
    */
   private int[] m_Permissions;       // permissions associated with user
   /**
    * Filled lazily by getGroupNames(list) and cleared only by resetGroupNames, not when
    * memberships change.
    */
   private String m_GroupNames;        // cached string of group names
   private boolean m_bLockUser = false;// true = user account is locked
   private int m_nUserLockCounter;     // user lock counter
   private LinkedList<Assignment> m_Assignments;   // Patient Assignments associated with user


   @SuppressWarnings("unused")
   private CUser()
   {
      // Make default constructor private
   }

   /**
    * Constructor for CUser
    * @param cuser CPerson that the user represents
    * @param user User attributes
    * @param memberships group memberships for the CUser
    * @param permissions permission values
    */
   public CUser(CPerson cuser, User user, LinkedList<GroupMembership> memberships, int[] permissions)
   {
      m_CPerson = cuser;
      m_User = user;
      m_GroupMemberships = memberships;
      m_Permissions = permissions;
   }

   /**
    * Get user information (authentication info)
    * @return User information
    */
   public User getUser()
   {
      return m_User;
   }

   /**
    * Get the CPerson that the user represents
    * @return the CPerson
    */
   public CPerson getCPerson()
   {
      return m_CPerson;
   }

   /**
    * Gets complete name of user
    * @return person's name
    */
   public String getName()
   {
      // Name type 1 is passed as is; a null person throws here, unlike getPersonID.
      return m_CPerson.getName(1);
   }

   /**
     * Gets first name of user in the format "[First]"
     * @return person's first name
     */
   public String getFirstName()
   {
      return m_CPerson.getPerson().getFirstName();
   }
   
   /**
     * Gets last name of user in the format "[Last]"
     * @return person's last name
     */
   public String getLastName()
   {      
      return m_CPerson.getPerson().getLastName();
   }
   
   /**
    * Get the Title of the person:  MD, PMH, etc.
    * @return title
    */
   public String getTitle()
   {
      return m_CPerson.getTitle();
   }

   /**
    * Get the PersonID of the associated CPerson
    * @return personID of person or -1 if not person set
    */
   public int getPersonID()
   {
      // Returns -1 when no person is set.
      int personID = -1;
      if (m_CPerson != null)
      {
         personID = m_CPerson.getPerson().getPersonID();
      }
      return personID;
   }

   /**
    * Get the permissions associated with the user
    * @return permissions list
    */
   public int[] getPermissions()
   {
      return m_Permissions;
   }

   /**
    * Get the groups the user is associated with
    * @return group associations
    */
   public LinkedList<GroupMembership> getGroupMemberships()
   {
      return m_GroupMemberships;
   }

   /**
    * Set the user info to this CUser
    * @param user
    */
   public void setUser(User user)
   {
      m_User = user;
   }

   /**
    * Set the group membership for this CUser
    * @param memberships
    */
   public void setGroupMemberships(LinkedList<GroupMembership> memberships)
   {
      m_GroupMemberships = memberships;
      // Clearing the permissions forces them to be rebuilt from the new memberships; until then
      // every permission check fails.
      m_Permissions = null;   // reset so will use new membership
   }

   /**
    * Set the permissions to this CUser object.
    * @param permissions
    */
   public void setPermissions(int[] permissions)
   {
      m_Permissions = permissions;
   }

   /**
    * Set a collection of assignments to this CUser object.
    * @param assignments
    */
   public void setAssignments(LinkedList<Assignment> assignments)
   {
      m_Assignments = assignments;
   }

   /**
    * Add an assignment to the user.
    * @param assignment
    */
   public void addAssignment(Assignment assignment)
   {
      if (m_Assignments == null)
      {
         m_Assignments = new LinkedList<Assignment>();
      }
      m_Assignments.add(assignment);
   }

   /**
    * Get the assignments associated with the user
    * @return assignments
    */
   public LinkedList<Assignment> getAssignments()
   {
      return m_Assignments;
   }

   /**
    * This routine replaces the contents of the CUser with the new data.
    * @param cuser data to replace with
    */
   public void updateContents(CUser cuser)
   {
      // Only prints whether each password is present, never its value; a null person on either
      // side throws.
      System.out.println("lib resourcs:types:CUser old CUser "+ m_CPerson.getCloudUserName()+" "+(m_CPerson.getCloudPassword()!=null)+" new CUser "+cuser.m_CPerson.getCloudUserName()+" "+(cuser.m_CPerson.getCloudPassword()!=null));
      // Assignments and cached group names are not replaced, so a stale name cache may remain.
      m_User = cuser.m_User;
      m_Permissions = cuser.m_Permissions;
      m_GroupMemberships = cuser.m_GroupMemberships;
      m_CPerson = cuser.m_CPerson;
   }

   /**
    * Is the CUser a provider.  This is determined by the provider attribute
    * and is boolean type (0/1).
    * For this routine, if the provider attribute is non-zero, then user is a provider.
    * @return true = the CUser is a provider, false = not a provider
    */
   public boolean isProvider()
   {
      boolean provider = false;
      if (m_CPerson != null)
      {
         // Attribute 2 is taken as the provider flag; any non-zero value makes the user a
         // provider.
         PersonAttrib attrib = m_CPerson.getAttrib(2);
         if (attrib != null && attrib.getIntValue() != 0)
         {
            provider = true;
         }
      }
      return provider;
   }

   /**
    * Determine whether the user is assigned to a patient
    * @param patientID patient to check
    * @param primaryOnly true = check primary assignments only, false = check primary or
    * secondary assignments
    * @return true = user is associated, false = not associated with patient
    */
   public boolean isAssignedTo(int patientID, boolean primaryOnly)
   {
      boolean bRet = false;
      if (m_Assignments != null)
      {
         for (Assignment a : m_Assignments)
         {
            if (a.getPatientID() == patientID)
            {
               // With primaryOnly set, only assignments whose primary flag is non-zero count.
               if (primaryOnly == false ||  // looking at any assignment or
                   a.getIsPrimary() != 0)   // looking at primary assignment and is primary?
               {
                  bRet = true;
                  break;
               }
            }
         }
      }
      return bRet;
   }

   /**
    * Remove all assignments for a patient
    * @param patientID
    */
   public void removeAssignments(int patientID)
   {
      if (m_Assignments != null)
      {
         // The iterator's own remove avoids a concurrent modification error while deleting inside
         // the loop.
         ListIterator li = m_Assignments.listIterator();
         while (li.hasNext())
         {
            Assignment a = (Assignment)li.next();
            if (a.getPatientID() == patientID)
            {
               li.remove();
            }
         }
      }
   }

   /**
    * Get whether the user is a member of a group
    * @param groupID group to check for membership
    * @return true = member, false = not a member
    */
   public boolean isMember(int groupID)
   {
      boolean bMember = false;
      if (m_GroupMemberships != null)
      {
         for(GroupMembership membership : m_GroupMemberships)
         {
            if (membership.getGroupID() == groupID)
            {
               bMember = true;
               break;
            }
         }
      }
      return bMember;
   }

   /**
    * Get the GroupMembership associated with this CUser.
    * @param groupID the group referenced by the GroupMembership
    * @return the GroupMembership or null if the CUser is not a member of the group
    */
   public GroupMembership getMembership(int groupID)
   {
      GroupMembership g = null;
      if (m_GroupMemberships != null)
      {
         for (GroupMembership membership : m_GroupMemberships)
         {
            if (membership.getGroupID() == groupID)
            {
               g = membership;
               break;
            }
         }
      }
      return g;
   }

   /**
    * Determine whether the user has a permission.  If the permission is not specifically
    * granted, then the user may still have the permission through PERM_ALL.
    * @param permission permission to check
    * @return true = user has permission, false = does not have permission
    */
   public boolean hasPermission(int permission)
   {
      boolean bGranted = false;
      if (m_Permissions != null)
      {
         int length = m_Permissions.length;
         for(int i = 0; !bGranted && i < length; i++)
         {
            if (m_Permissions[i] == permission ||
                m_Permissions[i] == CUser.PERM_ALL)
            {
               bGranted = true;
            }
         }
      }
      return bGranted;
   }

   /**
    * Reset the cached group names.
    */
   public void resetGroupNames()
   {
      m_GroupNames = null;
   }

   /*
    * This only works to get all the current user's group's name
    */
   public String getGroupNames(LinkedList<CGroup> groups)
   {
      // With no memberships the cache is left untouched and an empty string is returned.
      if (m_GroupMemberships == null)
      {
         return "";
      }
      // A cached value is returned even if a different groups list is passed later.
      if (m_GroupNames == null)
      {
         StringBuffer strBuf = new StringBuffer(200);
         for(GroupMembership membership : m_GroupMemberships)
         {
            if (membership.getStatus() == 1)//only get active groups
            {
               int groupID = membership.getGroupID();
               for(CGroup cgroup : groups)
               {
                  Group group = cgroup.getGroup();
                  if (group.getGroupID() == groupID)
                  {
                     if (strBuf.length() > 0)
                     {
                        strBuf.append(", ");
                     }
                     strBuf.append(group.getGroupName());
                  }
               }
            }
         }
         // An empty result is not cached, so the next call scans again.
         if (strBuf.length() == 0)
         {
            return "";
         }
         m_GroupNames = strBuf.toString();
      }
      return m_GroupNames;
   }

   /**
    * Returns only the cached value; empty until the list-taking overload has found at least one
    * name.
    */
   public String getGroupNames()
   {
      if (m_GroupNames==null)
         return "";
   
      return m_GroupNames;

   }
}
