/*
 * Wraps a caller-supplied image as a drawable surface at the given origin and size, and replaces
 * any buffer the superclass constructor allocated.
 */
package sytavio.VBlayer;

import java.awt.image.BufferedImage;

public class GCell extends IPictureDisp {
	
	public GCell(BufferedImage image, int LeftNow, int TopNow, int LWidth, int LHeight) {
		
        super( LeftNow, TopNow, LWidth, LHeight);
        m_Image=image;
    }


}
