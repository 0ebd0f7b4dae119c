/*
 * Orders MedHistAttr objects by attribute id, ascending when olderFirst is true and descending
 * otherwise.
 */
package sytavio.medicalhistory;

import java.util.Comparator;

import evronia.typesg.MedHistAttr;

class MedHistAttrComparator implements Comparator {

    private boolean m_olderFirst = true;

    public MedHistAttrComparator(boolean olderFirst) {
        m_olderFirst = olderFirst;
    }

    public int compare(Object o1, Object o2) {
        MedHistAttr mha1 = (MedHistAttr) o1;
        MedHistAttr mha2 = (MedHistAttr) o2;
        int result = mha1.getAttrID() - mha2.getAttrID();
        // Ids 2 and 5 give 2-5=-3, so 2 comes first; with the sign flipped, 5 comes first.
        return (m_olderFirst) ? result : -result;
    }
}
