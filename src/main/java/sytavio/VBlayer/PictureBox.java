/*
 * Holds a surface with a zero origin plus a screen position rx,ry. It paints the image onto a
 * screen Graphics2D, maps screen points into image coordinates and can mirror the image left to
 * right in place.
 */
package sytavio.VBlayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;

public class PictureBox extends IPictureDisp implements VBGraphicConstants{
	
	/**
	 * Screen position where updateScreenGraphics places the top-left pixel and from which contains
	 * measures points.
	 */
	private int rx;
	private int ry;

	public PictureBox(int rx, int ry, int w, int h) {
		super(0, 0, w, h);
		this.rx = rx;
		this.ry = ry;
		BackColor=Color.white;
	}
	
	public int getRX() { return rx;}
	public int getRY() { return ry;}
	
	
	
	
	/**
	 * Mirrors every row in place by swapping each pixel with its counterpart from the right edge,
	 * using the width field as the row stride; odd widths leave the centre column untouched.
	 */
	public void flipGraphics() {
	
	  BufferedImage im=this.getImage();
      int w= this.getWidth();
      int h= getHeight();
      
	
      DataBuffer db=im.getRaster().getDataBuffer();
      
		for(int y=0;y<h;y++){
			for(int x=0;x<w/2;x++){
				int a=(y*w)+x;
				int b=(y*w)+w-x-1;
				int e=db.getElem(a);
				int d=db.getElem(b);
				db.setElem(a,d);
				db.setElem(b,e);
			}
		}
		
	}
	
	public void updateScreenGraphics(Graphics2D g){
	  int w= this.getWidth();
      int h= this.getHeight();

	  g.drawImage(this.getImage(),rx,ry,w,h,null);
	}

	
	/**
	 * Returns the point relative to rx,ry, or null outside the image; with rx=10 a screen x of 15
	 * maps to 5.
	 */
	public Point contains(Point p){

		int x=p.x-rx;
		int y=p.y-ry;
		
		if(x<0 || x>=getWidth()) return null;
		if(y<0 || y>=getHeight()) return null;
		return new Point(x,y);
	}
}
