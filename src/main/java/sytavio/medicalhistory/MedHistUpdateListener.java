/*
 * Callback interface through which an implementer is told when medical history content, view time,
 * patient, general or item data, or approvals change.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

public interface MedHistUpdateListener {
  public void setUpMedicalHistoryContent(LinkedList pendingViewAttributes);
  public void viewDateTimeChanged();
  public void patientChanged(boolean forceLoad);
  public void generalDataChanged();
  public void itemDataChanged();
  public void approvalsUpdated();
}
