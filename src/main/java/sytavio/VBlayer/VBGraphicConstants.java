/*
 * Defines raster-op codes, the mirror flag and the sentinel values that the drawing classes treat
 * as an omitted argument and replace with defaults.
 */
package sytavio.VBlayer;

import java.awt.Color;

import sytavio.ui.DRColors;

public interface VBGraphicConstants {

	/**
	 * Two separate objects with equal value, told apart by reference in Line.
	 */
	Object BF=new Integer(0), B=new Integer(0);

	
	int vbFlipX=8;      // flip left <-> right (mirror image)
	int vbSrcAnd=002;          // dest = source AND dest
	int vbNotSrcCopy=003;
	int vbSrcCopy=004;         
	int vbSrcPaint=005;    
	int vbMergePaint=006;         
	int vbSrcInvert=007;
	int vbSrcAndR=10;        
	int vbSolid=0x8;
	int vbCopyPen=0x9;
	int vbDot=0x0;
	
	
	/**
	 * Marks an omitted int argument; since the substitution is by equality, MAX_VALUE itself
	 * cannot be passed as a real coordinate or size.
	 */
	public static final int NOP=Integer.MAX_VALUE;
	public static final double NOPD=1.;
	public static final Color NOPCOLOR=DRColors.newColor(0,0,0);
	public static final Object NOPOBJECT=new Integer(0);


}
