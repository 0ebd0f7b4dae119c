package solmetra.types;

import java.util.ArrayList;

import ralradex.tools.RxTimeTools;

import solmetra.typesg.Assignment;

/**
 * This class is a wrapper class that wraps an Assignment object.
 * It also contains patient and provider objects (CPerson) objects
 * of the assigned patient and provider.
 */
public class CAssignment extends Assignment
{
   private CPatient m_CPatient;  // Patient referenced by assignment (wrapped)
   private CPerson m_Provider;   // Provider referenced by assignment (wrapped)

   /**
    * Constructor 
    * @param assignment Assignment (this object)
    * @param cpatient CPatient referenced by assignment
    * @param provider CPerson provider associated with assignment
    */
   public CAssignment(Assignment assignment, CPatient cpatient, CPerson provider)
   {
      super(assignment);
      m_CPatient = cpatient;
      m_Provider = provider;
   }

   /**
    * Get the provider associated with this assignment.
    * @return provider person
    */
   public CPerson getProvider()
   {
      return m_Provider;
   }

   /**
    * Get the patient referenced by this assignment.
    * @return patient person
    */
   public CPatient getPatient()
   {
      return m_CPatient;
   }

   /**
    * Get the string representation of the assignment end date
    * @return end date or null if not set (0)
    */
   public String getAssignmentEndDate()
   {
      int endDate = getEndDate();
      String strDate = null;
      if (endDate > 0)
      {
         strDate = RxTimeTools.formatDate(endDate);
      }
      return strDate;
   }

   /**
    * Locate the CAssignment for a provider.
    * @param assignList list of assignments
    * @param providerID provider to locate
    * @return assignment or null if not found
    */
   public static CAssignment getCAssignment(ArrayList<CAssignment> assignList, int providerID)
   {
      CAssignment assignment = null;
      for (CAssignment a : assignList)
      {
         if (a.getProviderID() == providerID)
         {
            assignment = a;
            break;
         }
      }
      return assignment;
   }
}
