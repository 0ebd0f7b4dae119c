/*
 * Orders medication summaries by condition title, compared with the default locale's Collator, and
 * breaks ties by entry id.
 */
package sytavio.medicalhistory;

import java.text.Collator;
import java.util.Comparator;

class MedicationComparator implements Comparator {
	   Collator m_Collator;

	   public MedicationComparator() {
	   	m_Collator = Collator.getInstance();
	   }
	   
	   public int compare(Object o1, Object o2) {
	   	int tmp = 0;
	   	MedicationSummary att1, att2;
	   	
	   	att1 = (MedicationSummary)o1;
	   	att2 = (MedicationSummary)o2;
	   	
	      String s1 = att1.getConditionAsString();
	      String s2 = att2.getConditionAsString();
	      tmp = m_Collator.compare(s1, s2);
	      
	   	// On equal titles, positive ids sort first in ascending order and negative ids follow in
	   	// descending order, e.g. 2, 7, -1, -4.
	   	if (tmp == 0) {
		   	long v1 = att1.getEntryId();
		   	long v2 = att2.getEntryId();
		   	
		   	long diff = 0L;
		   	if ((v1 < 0) && (v2 > 0))
		   		diff = 1L;
		   	else if ((v1 > 0) && (v2 < 0))
		   		diff = -1L;
		   	else if ((v1 < 0) && (v2 < 0))
		   		diff = (v2 - v1);
		   	else
		   		diff = (v1 - v2);
		   	
		   	// Reducing the long difference to -1, 0 or 1 keeps the result within the int that
		   	// compare must return.
		   	if (diff < 0)
		   		tmp = -1;
		   	else if (diff > 0)
		   		tmp = 1;
		   	else
		   		tmp = 0;
	      }
	   	
	   	 return tmp;
	   }
}
