/*
 * Sorting with this comparator puts images with a higher reslicer-slice value first. A null, a
 * non-CDecodedImage or a missing attribute compares as equal to anything.
 */
package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/**
 * Orders decoded images by descending value of attribute 193.
 */
public class ReslicerSliceComparator implements Comparator
{

	public int compare(Object a, Object b)
	{
		if (a == null || b == null)
			return 0;
		if (!(a instanceof CDecodedImage && b instanceof CDecodedImage))
			return 0;
		CDecodedImage ai = (CDecodedImage) a;
		CDecodedImage bi = (CDecodedImage) b;
		ImageAttrib ra = ai.getCImage().getAttrib(CImage.AT_RESLICER_SLICE);
		ImageAttrib rb = bi.getCImage().getAttrib(CImage.AT_RESLICER_SLICE);

		if (ra == null || rb == null)
			return 0;

		int ia = ra.getIntValue();
		int ib = rb.getIntValue();
		if (ia == ib)
			return 0;
		// Reversed order: values 5 and 3 give -1, so 5 sorts first.
		if (ia > ib)
			return -1;
		return 1;
	}

}
