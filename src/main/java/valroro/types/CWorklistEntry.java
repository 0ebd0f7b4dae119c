/*
 * Holds one worklist item as a mutable serializable record: scheduling data, requested and
 * scheduled procedure data, study identifiers, physician names, site identifiers and an optional
 * CPatient. Each field is read and written by its own getter and setter with no checks, so any
 * field may be null or 0 until set. Only two methods do more than that. getDescription picks
 * between two description fields, and getPerson reads through the stored patient.
 */
package valroro.types;

import java.io.Serializable;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class CWorklistEntry implements Serializable {
  
  /**
   * Start date and time are plain ints with no format check; an entry whose setters were never
   * called reports 0 for both.
   */
  private int m_StartDate;
  private int m_StartTime;
  private String m_Modality;
  private String m_ScheduledStationAeTitle;
  /**
   * These four fields are reached through the accessors named ScheduledProcedureStep and
   * RequestedProcedure, not through names matching the fields.
   */
  private String m_StepID;
  private String m_StepDesc;
  private String m_ProcedureID;
  private String m_ProcedureDesc;
  private String m_StudyInstanceUID;
  private String m_StudyDescription;
  private String m_AccessionNumber;
  private String m_PerformingPhysiciansName;
  private String m_ReferringPhysiciansName;
  private String m_RequestingPhysiciansName;
  private String m_ProviderID;
  private String m_ScannerID;
  private String m_ClinicID;
  /**
   * May be null. getPerson guards against that, but callers of getCPatient must check it
   * themselves.
   */
  private CPatient m_CPatient;

/**
 * The provider, scanner and clinic IDs are stored exactly as passed, with no trimming, validation
 * or null check.
 */
public void setProviderID(String providerId) {
    
    m_ProviderID = providerId;
  }
  
  public void setScannerID(String scannerID) {
    
    m_ScannerID = scannerID;
  }
  
  public void setClinicID(String clinicID) {
    
    m_ClinicID = clinicID;
  }
  
  public String getProviderID() {
    
    return m_ProviderID;
  }
  
  
  public String getScannerID() {
    
    return m_ScannerID;
  }
  
  public String getClinicID() {
    
    return m_ClinicID;
  }
  
  public void setStartDate(int date) {
    
    m_StartDate = date;
  }
  
  public int getStartDate() {
    
    return m_StartDate;
  }
  
  /**
   * Sets the start time.
   * @param time
   */
  public void setStartTime(int time) {
    
    m_StartTime = time;
  }
  
  public int getStartTime() {
    
    return m_StartTime;
  }
  
  public void setModality(String modality) {
    
    m_Modality = modality;
  }
  
  public String getModality() {
    
    return m_Modality;
  }
  
  public void setScheduledStationAeTitle(String scheduledStationAeTitle) {
    
    m_ScheduledStationAeTitle = scheduledStationAeTitle;
  }
  
  public String getScheduledStationAeTitle() {
    
    return m_ScheduledStationAeTitle;
  }
  
  /**
   * Writes m_StepID; getScheduledProcedureStepID reads the same field back.
   */
  public void setScheduledProcedureStepID(String stepID) {
    
    m_StepID = stepID;
  }
  
  public String getScheduledProcedureStepID() {
    
    return m_StepID;
  }
  
  public void setScheduledProcedureStepDescription(String stepDescription) {
    
    m_StepDesc = stepDescription;
  }
  
  public String getScheduledProcedureStepDescription() {
    
    return m_StepDesc;
  }
  
  public void setRequestedProcedureID(String procID) {
    
    m_ProcedureID = procID;
  }
  
  public String getRequestedProcedureID() {
    
    return m_ProcedureID;
  }
  
  public void setRequestedProcedureDescription(String procDescription) {
    
    m_ProcedureDesc = procDescription;
  }
  
  public String getRequestedProcedureDescription() {
    
    return m_ProcedureDesc;
  }
  
  /**
   * Prefers the requested procedure description and falls back to the scheduled step description.
   * For example, with m_ProcedureDesc null and m_StepDesc set, the step text is returned. If both
   * are null, the result is null.
   */
  public String getDescription() {
    
    // If the RequestedProcedureDescription is not set, use the ScheduledProcedureStepDescription instead
    String description = m_ProcedureDesc;
    // Only null triggers the fallback: any non-null procedure description, even a blank one, is
    // returned unchanged.
    if (description == null) description = m_StepDesc;
    return description;
  }
  
  public void setStudyInstanceUID(String studyInstanceUID) {
    
    m_StudyInstanceUID = studyInstanceUID;
  }
  
  public String getStudyInstanceUID() {
    
    return m_StudyInstanceUID;
  }
  
  public void setStudyDescription(String studyDescription) {
    
    m_StudyDescription = studyDescription;
  }
  
  public String getStudyDescription() {
    
    return m_StudyDescription;
  }
  
  public void setAccessionNumber(String accessionNumber) {
    
    m_AccessionNumber = accessionNumber;
  }

  public String getAccessionNumber() {
    
    return m_AccessionNumber;
  }
  
  public void setPerformingPhysiciansName(String performingPhysiciansName) {
    
    m_PerformingPhysiciansName = performingPhysiciansName;
  }
  
  public String getPerformingPhysiciansName() {
    
    return m_PerformingPhysiciansName;
  }
  
  public void setReferringPhysiciansName(String referringPhysiciansName) {
    
    m_ReferringPhysiciansName = referringPhysiciansName;
  }
  
  public String getReferringPhysiciansName() {
    
    return m_ReferringPhysiciansName;
  }
  
  public void setRequestingPhysiciansName(String requestingPhysiciansName) {
    
    m_RequestingPhysiciansName = requestingPhysiciansName;
  }
  
  public String getRequestingPhysiciansName() {
    
    return m_RequestingPhysiciansName;
  }
  
  /**
   * Sets the patient information.
   * @param patient 
   */
  public void setCPatient(CPatient patient) {
    
    // Stores the reference itself. Later changes to that CPatient object show through getCPatient
    // and getPerson.
    m_CPatient = patient;
  }
  
  /**
   * Returns the patient information.
   * @return CPatient object.
   */
  public CPatient getCPatient() {
    
    return m_CPatient;
  }
  
  /**
   * Returns a person object with the patients data.
   * @return Person object, or null if no patient is set.
   */
  public Person getPerson() {
    
    // Without this check, an entry with no patient set would throw a NullPointerException. Instead
    // it yields null, as documented.
    if (m_CPatient != null) {
      
      return m_CPatient.getPerson();
    } else {return null;}
  }
}
