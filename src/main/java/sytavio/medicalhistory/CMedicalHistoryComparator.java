/*
 * Orders CMedicalHistory objects by descending id, so the highest id sorts first.
 */
package sytavio.medicalhistory;

import java.util.Comparator;

import evronia.types.CMedicalHistory;

class CMedicalHistoryComparator implements Comparator {
  public CMedicalHistoryComparator() {
  }
  public int compare(Object o1, Object o2) {
    CMedicalHistory mh1 = (CMedicalHistory)o1;
    CMedicalHistory mh2 = (CMedicalHistory)o2;
    // Comparing ids 3 and 7 gives 7-3=4, which is positive, so id 7 is placed before id 3.
    return mh2.getMhId() - mh1.getMhId();
  }
}
