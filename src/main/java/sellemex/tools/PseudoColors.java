/*
 * Builds four-stop pseudo-colour palettes and stop positions, turns them into a 256-entry lookup
 * table through Lut.calculatePseudoLUT, and uses that table to recolour grey images. Palettes are
 * picked by set number, and stop positions come as a 2D and a 3D default. getPseudoImage
 * dispatches between a path for two int-packed images and a path for an 8-bit grey source drawn
 * into an ARGB target; any other pair is refused with false.
 */
package sellemex.tools;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class PseudoColors {

	/**
	 * Same four stops as sets 0 and 4 of getDefaultPseudoColors(int); each call returns a new
	 * array, so callers may change it.
	 */
	public static Color[] getDefaultPseudoColors()
	{
		Color[] cols = new Color[4];
		cols[0] = new Color((float)0.09,(float)0.04,(float)0.0);
		cols[1] = new Color((float)0.42,(float)0.35,(float)0.22);
		cols[2] = new Color((float)0.75,(float)0.70,(float)0.54);
		cols[3] = new Color((float)1.0,(float)0.98,(float)0.98);

		return cols;
	}
	/**
	 * Grey ramp in equal thirds, the same colours as set 6.
	 */
	public static Color[] getDefaultPseudoColorsFor2D()
	{
		Color[] cols = new Color[4];
		cols[0] = new Color((float)0.0, (float)0.0, (float)0.0);
		cols[1] = new Color((float)0.333, (float)0.333, (float)0.333);
		cols[2] = new Color((float)0.666, (float)0.666, (float)0.666);
		cols[3] = new Color((float)1.0, (float)1.0, (float)1.0);

		return cols;
	}

	/**
	 * Sets 0 to 6 each return a fresh four-colour array; any other number, negative ones included,
	 * falls back to getDefaultPseudoColors().
	 */
	public static Color[] getDefaultPseudoColors(int pset)
	{
		if (pset == 0) // Default
		{
			Color[] colors = new Color[4];
	        colors[0] = new Color((float)0.09,(float)0.04,(float)0.0);
	        colors[1] = new Color((float)0.42,(float)0.35,(float)0.22);
	        colors[2] = new Color((float)0.75,(float)0.70,(float)0.54);
	        colors[3] = new Color((float)1.0,(float)0.98,(float)0.98);
	        return colors;
		}
		if (pset == 1) //Brown
		{
			Color[] colors = new Color[4];
	        // Integer components run 0 to 255, unlike the float 0 to 1 components of the other
	        // sets.
	        colors[0] = new Color(20,0,0);
	        colors[1] = new Color(136,52,38);
	        colors[2] = new Color(186,167,103);
	        colors[3] = new Color(255,255,250);
			return colors;
		}
		if (pset == 2) //Fire
		{
			Color[] colors = new Color[4];
	        colors[0] = new Color((float)0.0,(float)0.0,(float)0.0);
	        colors[1] = new Color((float)1.0,(float)0.08,(float)0.0);
	        colors[2] = new Color((float)1.0,(float)1.0,(float)0.11);
	        colors[3] = new Color((float)1.0,(float)1.0,(float)1.0);
			return colors;
		}
		if (pset == 3) //prism
		{
			Color[] colors = new Color[4];
	        colors[0] = new Color((float)1.0,(float)0.0,(float)0.0);
	        colors[1] = new Color((float)1.0,(float)1.0,(float)0.0);
	        colors[2] = new Color((float)0.0,(float)0.63,(float)1.0);
	        colors[3] = new Color((float)1.0,(float)0.0,(float)1.0);
			return colors;
		}
		if (pset == 4) //gold
		{
			Color[] colors = new Color[4];
			colors[0] = new Color((float)0.09,(float)0.04,(float)0.0);
	        colors[1] = new Color((float)0.42,(float)0.35,(float)0.22);
	        colors[2] = new Color((float)0.75,(float)0.70,(float)0.54);
	        colors[3] = new Color((float)1.0,(float)0.98,(float)0.98);
			return colors;
		}
		if (pset == 5) //spectral
		{
			Color[] colors = new Color[4];
	        colors[0] = new Color((float)0.0,(float)0.0,(float)0.0);
	        colors[1] = new Color((float)1.0,(float)0.0,(float)0.0);
	        colors[2] = new Color((float)0.0,(float)0.5,(float)1.0);
	        colors[3] = new Color((float)1.0,(float)1.0,(float)1.0);
			return colors;
		}
		if (pset == 6) //black-white
		{
			Color[] colors = new Color[4];
	        colors[0] = new Color((float)0.0,(float)0.0,(float)0.0);
	        colors[1] = new Color((float)0.333,(float)0.333,(float)0.333);
	        colors[2] = new Color((float)0.666,(float)0.666,(float)0.666);
	        colors[3] = new Color((float)1.0,(float)1.0,(float)1.0);
			return colors;
		}
		return getDefaultPseudoColors();
	}
	/**
	 * Matches the set numbers 0 to 6 handled by getDefaultPseudoColors(int).
	 */
	public static int getNumOfDefaultSets()
	{
		return 7;
	}
	/**
	 * Returns the number of the black-white set, whose colours equal
	 * getDefaultPseudoColorsFor2D().
	 */
	public static int getNumOfDefault2DSet()
	{
		return 6;
	}
	/**
	 * Stops at 0, 0.33, 0.66 and 1 along x, evenly spaced to pair with the four colours; y is 10
	 * for each.
	 */
	public static Point2D[] getDefaultPseudoPointsFor2D()
	{
		Point2D[] pnt = new Point2D[4];
		pnt[0] = new Point2D.Double(0,10);
		pnt[1] = new Point2D.Double(.33,10);
		pnt[2] = new Point2D.Double(.66,10);
		pnt[3] = new Point2D.Double(1.0,10);
		return pnt;
	}
	public static Point2D[] getDefaultPseudoPointsFor3D()
	{
		Point2D[] pnt = new Point2D[4];
		pnt[0] = new Point2D.Double(0,10);
		// Unlike the 2D stops, these end at 0.8 and crowd the lower range.
		pnt[1] = new Point2D.Double(.2,10);
		pnt[2] = new Point2D.Double(.5,10);
		pnt[3] = new Point2D.Double(.8,10);
		return pnt;
	}
	public static int getLutValue(int pix, Point2D[] pseudoPnt, Color[] pseudoColor)
	{
        // The whole table is rebuilt on every call, so looking up many pixels this way builds one
        // table per pixel; an index of 256 or more gives 0.
        int[] rgb = new int[256];
		Lut.calculatePseudoLUT(rgb,pseudoPnt, pseudoColor);
		if (pix < rgb.length)
		{
			return rgb[pix];
		}
		return 0;
	}
	public static boolean getPseudoImageInt(BufferedImage src, BufferedImage dst, Point2D[] pseudoPnt, Color[] pseudoColor)
	{
		if ((src == null) || (dst == null)) return false;
		// Both images must be TYPE_INT_RGB or TYPE_INT_ARGB; sizes are not compared here, so dst's
		// buffer must be at least as long as src's.
		if (!(((src.getType() == BufferedImage.TYPE_INT_RGB) || (src.getType() == BufferedImage.TYPE_INT_ARGB))&&(dst.getType() == BufferedImage.TYPE_INT_RGB || dst.getType() == BufferedImage.TYPE_INT_ARGB)))
		{
			return false;
		}

		// Missing stops default to the 2D positions, but missing colours default to the set 0
		// palette, not the grey 2D one.
		if (pseudoPnt == null) pseudoPnt = getDefaultPseudoPointsFor2D();
		if (pseudoColor == null) pseudoColor = getDefaultPseudoColors();

        int[] rgb = new int[256];
		Lut.calculatePseudoLUT(rgb,pseudoPnt, pseudoColor);

        DataBufferInt sData = (DataBufferInt)src.getRaster().getDataBuffer();
        int[] sdset = sData.getData();

        DataBufferInt dData = (DataBufferInt)dst.getRaster().getDataBuffer();
        int[] ddset = dData.getData();

        int num = sdset.length;

        for (int i = 0; i < num; i++) {
            // Only the lowest byte of each packed pixel, the blue channel, indexes the table; for
            // a grey pixel 0xFF808080 that is 0x80, entry 128.
            ddset[i] = rgb[sdset[i]&255];
        }
        return true;
	}
	public static boolean getPseudoImage(BufferedImage src, BufferedImage dst, Point2D[] pseudoPnt, Color[] pseudoColor)
	{
		if ((src == null) || (dst == null)) return false;

		int w = src.getWidth();
	    int h = src.getHeight();

		// Int-to-int pairs go to getPseudoImageInt, which skips the size check below.
		if ((src.getType() == BufferedImage.TYPE_INT_RGB) || (src.getType() == BufferedImage.TYPE_INT_ARGB))
		{
			if ((dst.getType() == BufferedImage.TYPE_INT_RGB) || (dst.getType() == BufferedImage.TYPE_INT_ARGB))
			{
				return getPseudoImageInt(src, dst, pseudoPnt, pseudoColor);
			}
		}

		// Apart from that case, only an 8-bit grey source with an ARGB target is accepted.
		if (!(src.getType() == BufferedImage.TYPE_BYTE_GRAY && dst.getType() == BufferedImage.TYPE_INT_ARGB))
		{
			System.out.println("PseudoColors:getPseudoImage:unsupported types:src:"+src.getType()+":dst:"+dst.getType());
			return false;
		}
		if ((w != dst.getWidth()) || (h != dst.getHeight())) return false;

		if (pseudoPnt == null) pseudoPnt = getDefaultPseudoPointsFor2D();
		if (pseudoColor == null) pseudoColor = getDefaultPseudoColors();

        int[] rgb = new int[256];
		Lut.calculatePseudoLUT(rgb,pseudoPnt, pseudoColor);


        // The grey samples are read as rows of w bytes, so pixel (x, y) sits at y*w+x.
        byte[] imb = ImageTools.getContiguousArray8(src);
        int k = 0;
        int l = 0;
        if ((dst.getType() == BufferedImage.TYPE_INT_ARGB)||(dst.getType() == BufferedImage.TYPE_INT_RGB))
        {
	        DataBufferInt dData = (DataBufferInt)dst.getRaster().getDataBuffer();

	        int[] ddset = dData.getData();

	        for (int y = 0; y < h; y++) {
	            k = y*w;
	            for (int x = 0; x < w; x++) {
	                // The &255 turns the signed byte into 0..255, so byte -1 reads as entry 255.
	                ddset[k+x] = rgb[imb[k+x]&255];
	            }
	        }
        }
        else
        {
	        for (int y = 0; y < h; y++) {
	            k = y*w;
	            for (int x = 0; x < w; x++) {
	                dst.setRGB(x, y, rgb[imb[k+x]&255]);
	            }
	        }
        }

		return true;
	}

}
