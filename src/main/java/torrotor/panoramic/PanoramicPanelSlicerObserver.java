/*
 * Callback handed a BufferedImage through setLastImage; each implementer decides its use.
 */
package torrotor.panoramic;

import java.awt.image.BufferedImage;

public interface PanoramicPanelSlicerObserver 
{
	public void setLastImage(BufferedImage aImg);		
}
