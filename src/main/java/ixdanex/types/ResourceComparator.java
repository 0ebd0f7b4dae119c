/*
 * Orders Resource objects by name, ascending by default or descending when built with false.
 */
package ixdanex.types;

import java.util.Comparator;

import ixdanex.typesg.Resource;

public class ResourceComparator implements Comparator {
	protected boolean m_bSortAsc;

	public ResourceComparator() {
		m_bSortAsc = true;
	}

	public ResourceComparator(boolean sortAsc) {
		m_bSortAsc = sortAsc;
	}

	@Override
	public int compare(Object resource1, Object resource2) {
		int nRet = 0;
		// Raw Comparator: these casts throw ClassCastException if either argument is not a
		// Resource.
		Resource res1 = (Resource) resource1;
		Resource res2 = (Resource) resource2;
		nRet = res1.getName().compareTo(res2.getName());
		// Negating flips the order, e.g. a name comparison of -3 becomes 3, so the larger name
		// sorts first.
		if (m_bSortAsc == false) {
			nRet = -nRet;
		}
		return nRet;
	}
}
