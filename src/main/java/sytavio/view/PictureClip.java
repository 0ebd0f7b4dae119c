/*
 * Treats one image as a grid of equally sized cells and returns individual cells. The resource
 * constructor loads the image relative to the Images class, copies it into an RGB buffered image,
 * and records its size and grid shape. getSubImage returns cell i counted row by row. For example,
 * a 200x100 image with 2 rows and 4 cols gives 50x50 cells, and i=5 maps to column 1, row 1, at
 * offset (50,50).
 */
package sytavio.view;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import sytavio.VBlayer.GCell;
import sytavio.VBlayer.IPictureDisp;
import sytavio.VBlayer.VBGraphicConstants;
import sytavio.view.graphics.Images;

public class PictureClip extends IPictureDisp implements VBGraphicConstants {
	private int m_Rows, m_Cols;

	public IPictureDisp image()
	{ return this; }
	
	public int cols() { return m_Cols; }
	public int rows() { return m_Rows; }

	public IPictureDisp getSubImage(int i)
	{
		// Integer division, so pixels left over when the size is not a multiple of cols or rows
		// fall outside every cell.
		int w = this.getWidth() / m_Cols;
		int h = this.getHeight() / m_Rows;
		return new GCell( m_Image, (i % m_Cols) * w, (i / m_Cols) * h, w, h);
	}
	
	public PictureClip(int w, int h) {
		super(0,0,w,h);
	}

	public PictureClip(String resName, int rows, int cols ) {
		super(0,0,0,0);
		
		// ImageIcon waits for the image to load, so getWidth(null) and getHeight(null) return real
		// sizes here.
		Image src = loadImage( Images.class, resName ).getImage();
		// TYPE_INT_RGB has no alpha channel, so any transparency in the source is not kept in the
		// copy.
		this.m_Image = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = m_Image.createGraphics();
	    g.drawImage(src, 0,0, null);
		// The size from the super(0,0,0,0) call is replaced with the loaded image's size.
		width = m_Image.getWidth();
		height = m_Image.getHeight();
		this.m_Rows = rows;
		this.m_Cols = cols;
	}

	/**
	 * Returns null when the resource is not found next to the given class.
	 */
	private static ImageIcon loadImage(Class clazz, String resName) {
		URL path = clazz.getResource(resName);
		if (path != null)
			return new ImageIcon(path);
		else
			return null;
	}
}
