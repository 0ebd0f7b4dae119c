/*
 * Chart title that shows an image with bold 20-point Tahoma text to its right. Sizing and drawing
 * are handed to an inner ImageTitle and TextTitle, and the three-argument draw places both inside
 * the area it is given.
 */
package torrotor.jawtracking;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.ImageTitle;

public class ImageTextTitle extends org.jfree.chart.title.Title {

	private ImageTitle imageTitle;
	private org.jfree.chart.title.TextTitle textTitle;
	
	
	public ImageTextTitle(Image image, String text) {
		imageTitle = new org.jfree.chart.title.ImageTitle(image);
		textTitle = new org.jfree.chart.title.TextTitle(text);
		textTitle.setFont(new Font("Tahoma", Font.BOLD, 20));
	}
	
	@Override
	public org.jfree.ui.Size2D arrange(Graphics2D g2,
			RectangleConstraint constraint) {
		org.jfree.ui.Size2D s1 = imageTitle.arrange(g2, constraint);
		org.jfree.ui.Size2D s2 = textTitle.arrange(g2, constraint);
		// Width is the sum of both parts and height comes from the image alone: a 60x40 image and
		// a 120x24 text arrange to 180x40.
		return new org.jfree.ui.Size2D(s1.width+s2.width, s1.height);
	}

	@Override
	public void draw(Graphics2D g2, Rectangle2D area) {
		

	}

	/**
	 * The area passed in is changed in place. centerX minus half the width equals its own x, so
	 * the first setRect keeps x and y and only resizes the area to the image.
	 */
	public Object draw(Graphics2D g2, Rectangle2D area, Object params) {
		// image first, then the text shifted to its right
		area.setRect(area.getCenterX()-area.getWidth()/2, area.getY(), 
				imageTitle.getWidth(), imageTitle.getHeight());
		imageTitle.draw(g2, area, params);
		
		// The text starts a fixed 80 units to the right of the image's left edge, whatever the
		// image's width.
		area.setRect(area.getX() + 80, area.getY(), textTitle.getWidth(), 
				textTitle.getHeight());
		
		return textTitle.draw(g2, area, params);
	}
	
	
}
