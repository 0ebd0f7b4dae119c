/*
 * Orders decoded images by z coordinate, ascending or, when built with false, descending.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;

public class CDecodedImageZComparator implements Comparator<CDecodedImage> {
	protected boolean m_bSortAsc;

	public CDecodedImageZComparator(boolean _bSortAsc) {
		m_bSortAsc = _bSortAsc;
	}

	@Override
	public int compare(CDecodedImage _aIm1, CDecodedImage _aIm2) {

		// A null argument fails instanceof and compares as equal.
		if (!(_aIm1 instanceof CDecodedImage && _aIm2 instanceof CDecodedImage)) {
			return 0;
		}

		CDecodedImage aIm1 = _aIm1;
		CDecodedImage aIm2 = _aIm2;

		aIm1.getCImage();
		aIm2.getCImage();

		double dZ1 = aIm1.getZCoord();
		double dZ2 = aIm2.getZCoord();

		int iRet = 0;
		// NaN is neither less nor greater than any value, so it compares as equal to anything.
		if (dZ1 < dZ2) {
			iRet = -1;
		} else if (dZ1 > dZ2) {
			iRet = 1;
		}
		if (!m_bSortAsc) {
			iRet = -iRet;
		}

		return iRet;
	}
}
