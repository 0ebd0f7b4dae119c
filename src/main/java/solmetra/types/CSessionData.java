package solmetra.types;

import java.io.Serializable;

import solmetra.typesg.Device;

/**
 * This class stores the user launch attributes (CUser + CPatient + client
 * computer)
 */
public class CSessionData implements Serializable
{
   /**
    * These fields are public and set only by the constructor here; the patient may be null when
    * none is selected.
    */
   public CUser m_CUser;        // Information about the current user
   public CPatient m_CPatient;  // Information about the current patient (if selected)
   public Device m_ClientPC;  // information about the client computer who issued the login
   
   public CSessionData(CUser cuser, CPatient cpatient, Device clientPC)
   {
      m_CUser = cuser;
      m_CPatient = cpatient;
      m_ClientPC = clientPC;
   }
}
