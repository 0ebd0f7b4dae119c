package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.ADGroup;

/**
 * This is a wrapper class to hold the ADgroup together with its LDAP names.
 */
public class CADGroup implements Serializable
{

   /**
    * Bounds of a key range; not used by this class.
    */
   public static final int AT_GROUP_KEY_FIRST = 1;
   public static final int AT_GROUP_KEY_LAST = 5;
   private ADGroup m_ADGroup;
   String m_strADName;
   // Name as listed in LDAP
   String m_strOUName;
   // Name of parent OU as listed in LDAP


   public CADGroup(ADGroup cgroup)
   {
      m_ADGroup = cgroup;
   }

   /**
    * Default constructor for CADgroup
    */
   public CADGroup()
   {
      m_strADName = null;
      m_strOUName = null;
      m_ADGroup = null;

   }

   /**
    * Return the ADgroup object (raw db one)
    * @return the object
    */
   public ADGroup getGroup()
   {
      return m_ADGroup;
   }

   /**
    * Save the CADgroup info
    * @param strADName group name from db
    * @param strOUName org unit from db
    */
   public void AddLDAPnames(String strADName, String strOUName)
   {
      m_strADName = strADName;         // group name from db
      m_strOUName = strOUName;           // org unit from db
   }

   /**
    * Get the group name as listed in LDAP
    * @return the AD name
    */
   public String GetLDAPADName()
   {
      return m_strADName;
   }

   /**
    * Get the OU name as listed in LDAP
    * @return the OU name
    */
   public String GetLDAPOUName()
   {
      return m_strOUName;
   }

   /**
    * Copies only the group; the LDAP names of this object are kept.
    */
   public void updateContents(CADGroup cadgroup)
   {
      m_ADGroup=cadgroup.m_ADGroup;
   }
}
