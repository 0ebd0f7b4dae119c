/*
 * Extends CPerson with the patient's access reason, access date and time, an image list, and its
 * providers. There is one primary provider plus an optional list of secondary providers.
 * Assignment checks and counts combine both, and providers are matched by person ID. The secondary
 * list is created lazily, so it stays null until a provider is added or a removal is attempted.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import solmetra.typesg.Address;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class CPatient extends CPerson implements Serializable
{
   // Default recall methods recall field
   // preferred method of recall contact
   public static final int RECALL_EMAIL = 0;
   /**
    * Recall method codes run from 0 (email) to 4 (none).
    */
   public static final int RECALL_SMS = 1;
   public static final int RECALL_MAIL = 2;
   public static final int RECALL_PHONE = 3;
   public static final int RECALL_NONE = 4;

   public static final int ACCESS_NEW_PATIENT_EXAM = 1;
   public static final int ACCESS_URGENT_CONDITION = 2;
   public static final int ACCESS_RECALL_EXAM = 3;
   public static final int ACCESS_TREATMENT_RE_EVALUATION = 4;
   public static final int ACCESS_TREATMENT_IN_PROGRESS = 5;
   public static final int ACCESS_NO_VISIT = 20;
   public static final int ACCESS_OFFICE_WORK = 30;

   private int m_AccessReason;
   private int m_AccessDate;
   private int m_AccessTime;
   private CPerson m_Provider;
   private LinkedList<CPerson> m_SecondaryProviders;
   private Object m_ImageList;

   /**
    * Private and unused, so a CPatient can only be built from a Person or a CPerson.
    */
   @SuppressWarnings("unused")
   private CPatient() //prevent default constructor
   {
   }

   public CPatient(Person person, Address patientAddress)
   {
      // Assigns the inherited person field directly instead of going through a CPerson
      // constructor.
      m_Person = person;
   }

   public CPatient(Person person,  LinkedList<PersonAttrib> attributes, LinkedList<Address> addresses)
   {
      super(person, attributes, addresses);
   }

   public CPatient(CPerson cperson)
   {
      super(cperson);
   }

   public void setAccessTime(int accessTime)
   {
       m_AccessTime = accessTime;
   }

   public void setAccessDate(int accessDate)
   {
       m_AccessDate = accessDate;
   }

   public int getAccessTime()
   {
       return m_AccessTime;
   }

   public int getAccessDate()
   {
       return m_AccessDate;
   }

   public void setImageList(Object list)
   {
      m_ImageList = list;
   }

   public Object getImageList()
   {
      return m_ImageList;
   }

   public void setAccessReason(int accessReason)
   {
      m_AccessReason = accessReason;
   }

   public int getAccessReason()
   {
      return m_AccessReason;
   }

   public void setProvider(CPerson cperson)
   {
      m_Provider = cperson;
   }

   public CPerson getProvider()
   {
      return m_Provider;
   }

   /**
    * Returns an empty string, not null, when no primary provider is set.
    */
   public String getProviderName(int nameType)
   {
      String strName = "";
      if (m_Provider != null)
         strName = m_Provider.getName(nameType);
      return strName;
   }

   /**
    * The primary provider counts as one and each secondary entry counts once. For example, a
    * primary plus two secondaries gives 3.
    */
   public int getNumAssignments()
   {
      int num = 0;
      if (m_Provider != null)
         num++;
      if (m_SecondaryProviders != null)
         num += m_SecondaryProviders.size();
      return num;
   }

   public boolean isAssignedTo(int personID)
   {
      boolean isAssigned = false;
      // The primary provider is checked first, and the secondary list is searched only if that
      // fails.
      if (m_Provider != null && m_Provider.getPersonID() == personID)
         isAssigned = true;
      if (!isAssigned && m_SecondaryProviders != null)
      {
         for (CPerson p : m_SecondaryProviders)
         {
            if (p.getPersonID() == personID)
            {
               isAssigned = true;
               break;
            }
         }
      }
      return isAssigned;
   }

   public void addSecondaryProvider(CPerson cprovider)
   {
      if (m_SecondaryProviders == null)
      {
         m_SecondaryProviders = new LinkedList<CPerson>();
      }
      // No duplicate check is made, so the same provider can be listed twice and counted twice.
      m_SecondaryProviders.add(cprovider);
   }

   public void removeSecondaryProvider(CPerson cprovider)
   {
      if (m_SecondaryProviders == null)
      {
         m_SecondaryProviders = new LinkedList<CPerson>();
      }
      CPerson cprov = null;
      // The loop does not stop at a match, so the last entry with the same person ID is the one
      // removed. At most one entry goes per call.
      for (CPerson cpAssigned : m_SecondaryProviders)
      {
         if (cpAssigned.getPersonID() == cprovider.getPersonID())
         {
            cprov = cpAssigned;
         }    
      }
      if (cprov != null)
      {
         m_SecondaryProviders.remove(cprov);         
      }
   }

   public LinkedList<CPerson> getSecondaryProviders()
   {
      // May be null if no secondary provider was ever added or removed.
      return m_SecondaryProviders;
   }

   public String getExternalID()
   {
      return m_Person.getExternalID();
   }

   @Override
   public String toString()
   {
      // The format is last name, a space, then first name.
      return getLastName() + " " + getFirstName();
   }
}
