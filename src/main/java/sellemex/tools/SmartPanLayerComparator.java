package sellemex.tools;

import java.util.Comparator;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/**
 * Orders the layer images of a smart pan by ascending layer number (attribute 170).
 */
public class SmartPanLayerComparator implements Comparator
{

	/**
	 * Sorts in ascending order. Null, non-image or attribute-less entries compare as equal, like
	 * in ReslicerSliceComparator.
	 */
	public int compare(Object a, Object b)
	{
		if (a == null || b == null)
			return 0;
		// Anything that is not a decoded image compares equal, so the casts below cannot throw.
		if (!(a instanceof CDecodedImage && b instanceof CDecodedImage))
			return 0;
		ImageAttrib la = ((CDecodedImage) a).getCImage().getAttrib(CImage.AT_SMARTPAN_LAYER);
		ImageAttrib lb = ((CDecodedImage) b).getCImage().getAttrib(CImage.AT_SMARTPAN_LAYER);
		if (la == null || lb == null)
			return 0;
		// Integer.compare cannot overflow as a subtraction of two layer numbers could.
		return Integer.compare(la.getIntValue(), lb.getIntValue());
	}

}
