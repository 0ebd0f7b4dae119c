/*
 * Orders overstrickable attributes by condition title, compared with the default locale's
 * Collator, and then by the original attribute id.
 */
package sytavio.medicalhistory;

import java.text.Collator;
import java.util.Comparator;

class OverstrickableAttrComparator implements Comparator {
	   Collator m_Collator;

	   public OverstrickableAttrComparator() {
	   	m_Collator = Collator.getInstance();
	   }
	   
	   public int compare(Object o1, Object o2) {
	   	int tmp = 0;
	   	OverstrickableAttribute att1, att2;
	   	
	   	att1 = (OverstrickableAttribute)o1;
	   	att2 = (OverstrickableAttribute)o2;
	   	
	      String s1 = att1.getConditionAsString();
	      String s2 = att2.getConditionAsString();
	      tmp = m_Collator.compare(s1, s2);
	      
	   	// Positive ids come first in ascending order, then negatives in descending order. For 3
	   	// and 8 the result is -5, so 3 comes first; for -1 and -4 it is -3, so -1 comes first. The
	   	// raw difference is returned, not only its sign.
	   	if (tmp == 0) {
		   	int v1 = att1.getOriginalId();
		   	int v2 = att2.getOriginalId();
		   	if ((v1 < 0) && (v2 > 0))
		   		tmp = 1;
		   	else if ((v1 > 0) && (v2 < 0))
		   		tmp = -1;
		   	else if ((v1 < 0) && (v2 < 0))
		   		tmp = v2 - v1;
		   	else
		   		tmp = v1 - v2;
	      }
	   	
	   	 return tmp;
	   }
}
