/*
 * Receives paint calls carrying a Graphics2D, a target rectangle and a scale, plus notices when
 * the scale changes, for an image control.
 */
package ralradex.interfaces.smiledesign;

import java.awt.Graphics2D;
import java.awt.Rectangle;

public interface IImageControlPaintListener {
	
	void imageContolPaint(ImageControlPaintData data);
	
	void imageContolScale(double scale);
	
	public class ImageControlPaintData {
		public Graphics2D g;
		public Rectangle rect;
		public double scale=1.0d;
			
		/**
		 * Defaults to an empty rectangle and a scale of 1.0.
		 */
		public ImageControlPaintData(Graphics2D g) {
			this.g=g;
			this.rect=new Rectangle();
			this.scale=1.0d;
		}
		
		public ImageControlPaintData(Graphics2D g, Rectangle rect, double scale) {
			this.g=g;
			this.rect=rect;
			this.scale=scale;
		}
	}
}
