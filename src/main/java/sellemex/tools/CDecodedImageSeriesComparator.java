/*
 * Orders decoded images by their series instance UID string, ascending or, when built with false,
 * descending. It is a raw Comparator, so any non-image argument makes the pair compare as equal.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class CDecodedImageSeriesComparator implements Comparator {
	protected boolean m_bSortAsc;

	public CDecodedImageSeriesComparator(boolean _bSortAsc) {
		m_bSortAsc = _bSortAsc;
	}

	@Override
	public int compare(Object _aObj1, Object _aObj2) {

		if (!(_aObj1 instanceof CDecodedImage && _aObj2 instanceof CDecodedImage)) {
			return 0;
		}

		CDecodedImage aIm1 = (CDecodedImage) _aObj1;
		CDecodedImage aIm2 = (CDecodedImage) _aObj2;

		String sLbl1 = aIm1.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);
		String sLbl2 = aIm2.getCImage().getStringAttrib(CImage.AT_SERIES_INSTANCE_UID);

		int iRet = 0;
		// A null UID on either side counts as equal instead of throwing.
		if (sLbl1 != null && sLbl2 != null) {
			iRet = sLbl1.compareTo(sLbl2);
		}
		if (!m_bSortAsc) {
			iRet = -iRet;
		}

		return iRet;
	}
}
