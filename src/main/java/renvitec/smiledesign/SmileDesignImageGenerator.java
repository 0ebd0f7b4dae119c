/*
 * Renders the teeth of a TeethHolder into ARGB BufferedImages, either over a decoded photo or on a
 * transparent canvas, and offers rotation geometry helpers. The rendering methods make a copy of
 * the holder, set its display flags, call calcBoxPoints, and draw through a Graphics2D that has
 * quality rendering hints. They then dispose the graphics and may crop the result with
 * ImageTools.cropImage. Some methods draw more than once and read the holder's bounds between
 * passes to size the next canvas or the crop. getLargestRectangle finds an axis-aligned rectangle
 * inside a rotated one, centred on it.
 */
package renvitec.smiledesign;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import belsatec.ui.ImageControlHandler;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;

public class SmileDesignImageGenerator {
	
	public static BufferedImage getAnnotationsImage(CDecodedImage image, ImageControlHandler control) {
		return null;
	}
	
	/**
	 * Draws the display image as background and overlays the teeth at view scale 0.1, with outline
	 * style, annotations, editing and empty boxes off and the given smile area set. It then crops
	 * around the holder's bound box, widened by a margin that scales with its caliber. Returns
	 * null when th is null, because pic is assigned only in the crop branch.
	 */
	public static BufferedImage getSmileImage(CDecodedImage image, TeethHolder th, SmileArea smileArea) {
		
		// Größe von bildhintergrund wird ermittelt.
		BufferedImage pic = (BufferedImage) null;
		BufferedImage bi = image.getDisplayImage(true);
		int w = bi.getWidth();
		int h = bi.getHeight();
		
		// Bildhintergrund wird angepasst
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = output.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.drawImage(bi, 0, 0, null);
		// Clip and r both cover the whole background, so the teeth are drawn in the photo's own
		// pixel frame and the crop box below refers to the same coordinates.
		g.setClip(0,0,bi.getWidth(), bi.getHeight());
		Rectangle r = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
		
		// bildrand + zahnrand wird gezeichnet
		if(th != null){
			// From here th refers to the object returned by copy(), not to the argument, so the
			// setters below are applied to that object.
			th = th.copy();	
			th.setViewScale(0.1);
			
			th.setOutlineStyle(false);
			th.setAnnotations(false);
			th.setToothEditEnabled(false);
			th.setShowEmptyBoxes(false);			
			th.setSmileArea(smileArea);
			th.calcBoxPoints();
			
			if(th!=null)
				th.draw(g, r, 0.1);
		}
		
		BufferedImage bim = output;
		
		g.dispose();
		
		// booundbox wird ausgewählt
		if(th != null){
			Rectangle bb = th.getBoundBox();
			double caliber = th.getCaliber();
			// The compound assignments truncate to int. With caliber 0.01 the box moves 20 px left
			// and up, grows 40 px wider and 60 px taller, so it has 20 px more room below than
			// above.
			bb.x -= caliber*20*100;
			bb.y -= caliber*20*100;
			bb.height += caliber*60*100;
			bb.width += caliber*40*100;
	
			System.out.println("getSmileImage: crop: pos:("+bb.x+","+bb.y+"), size:("+bb.width+","+bb.height+")");
			// The last two arguments are computed as right and bottom edges (x plus width), not as
			// a width and height.
			pic = ImageTools.cropImage(output, bb.x,bb.y,bb.x+bb.width,bb.y+bb.height, true);			
		}

		return pic;
	}
	
	/**
	 * The photo supplies only the canvas size and is never drawn, so the teeth appear on a
	 * transparent background. The uncropped canvas is returned, or null when th is null; the bound
	 * box is only logged.
	 */
	public static BufferedImage getTeethImage(CDecodedImage image, TeethHolder th) {
		
		// Größe von bildhintergrund wird ermittelt.
		BufferedImage pic = (BufferedImage) null;
		BufferedImage bi = image.getDisplayImage(true);
		int w = bi.getWidth();
		int h = bi.getHeight();
		
		// Bildhintergrund wird angepasst
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = output.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		Rectangle r = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
		
		// Zahnrand wird gezeichnet
		if(th != null){
			th = th.copy();	
			th.setViewScale(0.1);
			
			th.setOutlineStyle(true);
			th.setAnnotations(true);
			th.setToothEditEnabled(false);
			th.setShowEmptyBoxes(false);
			th.setShowBoxes(true);
			th.setShowOutlines(true);
			th.setSimTransparency(0);
			th.setTransparency(0);
			th.setSmileArea(null);
			th.calcBoxPoints();
			
			if(th!=null)
				th.draw(g, r, 1);
		}
		
		BufferedImage bim = output;
		
		g.dispose();
		
		// bounbox wird ausgewählt
		if(th != null){
			Rectangle bb = th.getBoundBox();
	
			System.out.println("getSmileImage: crop: pos:("+bb.x+","+bb.y+"), size:("+bb.width+","+bb.height+")");
			pic = output;
		}
		return pic;
	}
	
/**
 * Draws the photo, then paints the teeth twice onto the same graphics. The first pass is at view
 * scale 1, with outlines and a separate drawBoxes call. The second is at view scale 0.1, with
 * annotations and boxes. When th is null the result is just the photo.
 */
public static BufferedImage getIntraImage(CDecodedImage image, TeethHolder th) {
		
		// Größe von bildhintergrund wird ermittelt.
		BufferedImage pic = (BufferedImage) null;
		BufferedImage bi = image.getDisplayImage(true);
		int w = bi.getWidth();
		int h = bi.getHeight();
		
		// Bildhintergrund wird angepasst
		BufferedImage output = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = output.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		Rectangle r = new Rectangle(0,0,bi.getWidth(), bi.getHeight());
		
		g.drawImage(bi, 0, 0,null);
		
		// Intra Image
		if(th != null){
			th = th.copy();	
			th.setVisible(true, true);
			th.setViewScale(1);
			
			th.setAnnotations(false);
			th.setToothEditEnabled(false);
			th.setShowEmptyBoxes(false);
			th.setShowBoxes(false);
			th.setShowOutlines(true);
			th.setSimTransparency(0);
			th.setTransparency(0);
			th.setSmileArea(null);
			th.calcBoxPoints();
			
			th.draw(g, r, 1);					
			th.drawBoxes(g, r);
		}
				
		if(th != null){
			// th here is the first-pass copy rather than the argument, so tho is copied from a
			// holder already set visible and without a smile area.
			TeethHolder tho = th.copy();	
			tho.setViewScale(0.1);
			
			tho.setOutlineStyle(true);
			tho.setAnnotations(true);
			tho.setToothEditEnabled(false);
			tho.setShowEmptyBoxes(false);
			tho.setShowBoxes(true);
			tho.setShowOutlines(true);
			tho.setSimTransparency(0);
			tho.setTransparency(0);
			tho.setSmileArea(null);
			tho.calcBoxPoints();
			
			if(tho!=null)
				tho.draw(g, r, 1);
		}
		
		g.dispose();
		
		return output;
	}
	
	/**
	 * Keeps the scale and sets no size limit. Both ScaleX and ScaleY stay 1, so ScaleG is 1.
	 */
	public static BufferedImage getTeethImage(TeethHolder th) {
		return getTeethImage(th, true, 0, 0, false);
	}
	
	/**
	 * Only the height limit of 50 is set, so ScaleG is ScaleY alone, and the teeth are drawn
	 * photorealistically.
	 */
	public static BufferedImage getTeethIconImage(TeethHolder th) {
		return getTeethImage(th, true, 0, 50, true);
	}

	/**
	 * Normalises a copy to its default position and visible set, scales it to the size limits, and
	 * draws it on a fixed 800x800 canvas. It then crops to the teeth bounds plus 2 px, clamped to
	 * the canvas.
	 */
	public static BufferedImage getTeethImage(TeethHolder src, boolean keepScale, int maxWidth, int maxHeight, boolean photorealistic) {

		TeethHolder teeth = src.copy();
		teeth.setDefaultPosition();
		teeth.setLocation(new Point2D.Double(400,400));
		teeth.m_forcemac = true;
		teeth.setVisible(true);

		teeth.setOutlineStyle(true);
		teeth.setAnnotations(true);
		teeth.setToothEditEnabled(false);
		teeth.setShowEmptyBoxes(false);
		teeth.setShowBoxes(true);
		teeth.setShowOutlines(true);
		teeth.setSimTransparency(0);
		teeth.setTransparency(70);
		teeth.setSmileArea(null);
		teeth.calcBoxPoints();
		teeth.setTextFadeOut(false);
		teeth.setViewScale(1);
		// These values replace the sim transparency of 0 and the transparency of 70 set above.
		if(photorealistic) {
			teeth.setSimTemp(50);
			teeth.setSimTransparency(70);
			teeth.setTransparency(30);
		}
		
		// The factor divides out the current scale: when getScale() returns 2, 0.5 is passed.
		if(keepScale)
			teeth.preScaleToScale(1.0d/teeth.getScale());
		teeth.calcRotatePoint();
		teeth.setVisible(true);

		// validate
		int count = 0;
		// When no tooth reports itself visible, the default visible set is restored before the
		// points are updated and the bounds read.
		for(IControl ic : teeth.getTeeth()) {
			if(ic.isVisible())
				count++;
		}
		if(count==0)
			teeth.setDefaultVisibleSet();
		teeth.updatePoints();

		Rectangle r = teeth.getBoundsTeeth();

		double ScaleX = 1;
		double ScaleY = 1;
		double ScaleG = 1;
		if(maxWidth>0) {
			// The -10 leaves margin. Both divisions are integer over double, so they are
			// fractional. When both limits are set, taking the max means the side that needs more
			// enlargement wins, so the result can exceed the other limit. For maxHeight=50 and
			// teeth height 210, ScaleY is 0.25.
			ScaleX = maxWidth/(r.getWidth()-10);
		}
		if(maxHeight>0) {
			ScaleY = maxHeight/(r.getHeight()-10);
		}
		ScaleG = maxWidth<=0 ? ScaleY : (maxHeight<=0 ? ScaleX : Math.max(ScaleX, ScaleY));

		teeth.preScaleToScale(ScaleG);
		// The bounds are read again after pre-scaling, and these later bounds place the crop.
		r = teeth.getBoundsTeeth();

		int w = (int)(r.getWidth());
		int h = (int)(r.getHeight());
		
		// The measured width and height are discarded, and the canvas is always 800x800, matching
		// the location (400,400) set above.
		w = 800; h = 800;
		
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		Rectangle rx = new Rectangle(w,h);
		
		if(photorealistic){
			teeth.drawPhotorealistic(g, rx);
		}else{
			teeth.drawSimpleShapeStyle(g, rx, false);
		}

		g.dispose();


		// For bounds (100,150,300,120): x=98, y=148, right edge 98+300+2=400, bottom
		// 148+120+2=270. The right and bottom edges start from the clamped x and y and are capped
		// at the canvas size.
		int x = r.x-2;
		if(x<0)
			x=0;

		int y = r.y-2;
		if(y<0)
			y=0;

		w = x+r.width+2;
		if(w>image.getWidth())
			w = image.getWidth();

		h = y+r.height+2;
		if(h>image.getHeight())
			h = image.getHeight();

		BufferedImage newImg = image;
		// When the right or bottom edge is 1 or less, the uncropped 800x800 canvas is returned.
		if(x>=0 && y>=0 && w>1 && h>1)
			newImg = ImageTools.cropImage(image, x, y, w, h, true);

		int B = maxHeight;
		if(B<=0)
			B = newImg.getHeight();

		int A = maxWidth;
		if(A<=0)
			A = newImg.getWidth();

		return newImg;
	}
	
	/**
	 * Renders in three passes. The first is at the full size maxWidth x maxHeight to measure the
	 * bounds including text. The second, after fitting into that size minus 10 px, reads the
	 * bounds again. The third draws into a canvas sized from those bounds and crops with a 10 px
	 * margin. Both limits must be positive, because a BufferedImage with a non-positive side
	 * throws IllegalArgumentException.
	 */
	public static BufferedImage getTeethImage2(TeethHolder src, boolean keepScale, int maxWidth, int maxHeight, boolean photorealistic) {

		int A = maxWidth;
		int B = maxHeight;

		BufferedImage imageo = new BufferedImage(A, B, BufferedImage.TYPE_INT_ARGB);
		Graphics2D ai = imageo.createGraphics();
		ai.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		ai.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		ai.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		Rectangle ri = new Rectangle(A,B);

		double scaleInit = src.getInitScale();
		scaleInit = src.getScale();

		TeethHolder teeth = src.copy();
		teeth.setToothEditEnabled(false);
		teeth.setDefaultPosition();
		teeth.setLocation(new Point2D.Double(A/2,A/2));
		teeth.m_forcemac = true;
		teeth.setOutlineStyle(true);
		teeth.setAnnotations(true);
		teeth.setToothEditEnabled(false);
		teeth.setShowEmptyBoxes(false);
		teeth.setShowBoxes(true);
		teeth.setShowOutlines(true);
		teeth.setSimTransparency(0);
		teeth.setTransparency(0);
		teeth.setSmileArea(null);
		teeth.calcBoxPoints();
		teeth.setTextFadeOut(false);
		teeth.setViewScale(0.5);
		teeth.setOutlineStyle(Color.DARK_GRAY);
		if(photorealistic) {
			teeth.setSimTemp(50);
			teeth.setSimTransparency(70);
			teeth.setTransparency(30);
		}

		if(keepScale)
			teeth.preScaleToScale(1.0d/teeth.getScale());
		teeth.calcRotatePoint();
		teeth.setVisible(true);

		// validate
		int count = 0;
		for(IControl ic : teeth.getTeeth()) {
			if(ic.isVisible())
				count++;
		}
		if(count==0)
			teeth.setDefaultVisibleSet();
		teeth.updatePoints();

		// This pass draws into imageo only so that getBoundsTeethWithText is read after a draw;
		// imageo is not used afterwards.
		if(photorealistic){
			teeth.drawPhotorealistic(ai, ri);
		}else{
			teeth.drawSimpleShapeStyle(ai, ri, true);
		}		

		Rectangle r = teeth.getBoundsTeethWithText();

		ai.dispose();

		// The graphics come from an image that nothing keeps a reference to, so the second pass is
		// kept only for the bounds read after it.
		Graphics2D g = new BufferedImage(A, B, BufferedImage.TYPE_INT_ARGB).createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		Rectangle rh = teeth.getBoundsTeethWithText();
		double ScaleX = 1;
		double ScaleY = 1;
		double ScaleG = 1;
		// Math.min fits both sides. For A=200, B=100 and bounds 380x90: ScaleX=190/380=0.5,
		// ScaleY=90/90=1, so ScaleG=0.5.
		ScaleX = (A-10)/rh.getWidth();
		ScaleY = (B-10)/rh.getHeight();
		ScaleG = Math.min(ScaleX, ScaleY);

		teeth.preScaleToScale(ScaleG);

		if(photorealistic){
			teeth.drawPhotorealistic(g, ri);
		}else{
			teeth.drawSimpleShapeStyle(g, ri, false);
		}		
		
		r = teeth.getBoundsTeethWithText();
		
		g.dispose();

		// The final canvas is the last measured bounds times ScaleG; at 0.5, bounds of 300x80 give
		// 150x40.
		int w = (int)(r.getWidth()*ScaleG);
		int h = (int)(r.getHeight()*ScaleG);

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gx = image.createGraphics();
		gx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gx.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		gx.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		Rectangle rx = new Rectangle(w,h);

		teeth.setViewScale(0.9);
		Point2D pi = teeth.getLocation();
		// Only x is moved, to the middle of the new canvas, and y keeps its value from the earlier
		// passes.
		pi.setLocation(w/2, pi.getY());
		teeth.setLocation(pi);
		
		if(photorealistic){
			teeth.drawPhotorealistic(gx, rx);
		}else{
			teeth.drawSimpleShapeStyle(gx, rx, true);
			teeth.drawBoxes(gx, rx);
		}		
		
		r = teeth.getBoundsTeethWithText();

		gx.dispose();


		// Bounds (30,5,100,40) give x=20, y=0, right 20+100+20=140 and bottom 0+40+20=60, each
		// capped at the canvas size.
		int x = r.x-10;
		if(x<0)
			x=0;

		int y = r.y-10;
		if(y<0)
			y=0;

		w = x+r.width+20;
		if(w>image.getWidth())
			w = image.getWidth();

		h = y+r.height+20;
		if(h>image.getHeight())
			h = image.getHeight();

		BufferedImage newImg = image;
		if(x>=0 && y>=0 && w>1 && h>1)
			newImg = ImageTools.cropImage(image, x, y, w, h, true);

		B = maxHeight;
		if(B<=0)
			B = newImg.getHeight();

		A = maxWidth;
		if(A<=0)
			A = newImg.getWidth();

		return newImg;
	}
	
	
	/**
	 * Maps the origin and the bottom-left corner (0, height) through at, takes y from the first
	 * and x from the second, and returns a translation by their negatives. For a 90 degree
	 * rotation, (x,y) maps to (-y,x): the origin stays at 0 and (0,h) goes to (-h,0), so the
	 * result translates by (h,0).
	 */
	@SuppressWarnings("unused")
	private AffineTransform findTranslation(AffineTransform at, BufferedImage bi) {
	    Point2D p2din, p2dout;
	 
	    p2din = new Point2D.Double(0.0, 0.0);
	    p2dout = at.transform(p2din, null);
	    double ytrans = p2dout.getY();
	 
	    p2din = new Point2D.Double(0, bi.getHeight());
	    p2dout = at.transform(p2din, null);
	    double xtrans = p2dout.getX();
	 
	    AffineTransform tat = new AffineTransform();
	    tat.translate(-xtrans, -ytrans);
 
    	    return tat;
	}
	
	/**
	 * Returns an axis-aligned rectangle inside a Width x Height rectangle rotated by angleDegrees,
	 * in the coordinates of the rotated rectangle's bounding box. Mode 0 picks the larger-area
	 * candidate, 1 the smaller, 2 the wider and 3 the taller. On a tie, r2 is picked; any other
	 * mode returns null.
	 */
	public static Rectangle getLargestRectangle(double Width, double Height, double angleDegrees, int mode) {
		
		Rectangle r = null;
		
		// Brings the angle into 0 to under 180: -30 gives -30, then (330 % 180) = 150.
		double alpha = angleDegrees % 180;
		if (alpha < 0)
			alpha = ((alpha + 360) % 180);
		
		double A = Width;
		double B = Height;
		
		if (alpha == 0 || alpha == 180) {
			// No rotation returns the input sides truncated to int; 90 degrees returns them
			// swapped.
			return new Rectangle(0,0,(int)A,(int)B);
		}
		if (alpha == 90) {
			return new Rectangle(0,0,(int)B,(int)A);
		}
		
		if (alpha > 90)
			alpha = 90 - (alpha - 90);

		double alphaR = Math.toRadians(alpha);

		double sinA = Math.sin(alphaR);
		double cosA = Math.cos(alphaR);

		double tanA = Math.tan(alphaR);

		// corners of the rotated rectangle inside its bounding box (RRw x RRh)
		double topX = sinA * B;
		double topY = 0;
		// For A=200, B=100 and 30 degrees: topX=50, RRw=173.2+50=223.2, rightY=100, bottomX=173.2,
		// RRh=186.6, giving a centre of (111.6, 93.3).
		double RRw = cosA * A + topX;
		double rightY = sinA * A;
		double bottomX = RRw - topX;
		double RRh = rightY + cosA * B;
		double leftX = 0;
		double leftY = RRh - rightY;

		double cx = RRw / 2;
		double cy = RRh / 2;

		double angleHeightWidth = Math.atan(B / A);
		double angleWidthHeight = Math.atan(A / B);
		double tanHW = Math.tan(angleHeightWidth);
		double tanWH = Math.tan(angleWidthHeight);

		// lines through the centre with the slopes of the two diagonals
		double hx1 = cy / tanHW + cx;
		double hx2 = cy * tanHW + cx;

		// upper edge of the rotated rectangle: y = k * x + b
		double k = rightY / bottomX;
		// k reduces to tan(alpha), since rightY/bottomX is A·sin over A·cos, and b puts the edge
		// through the top corner (topX, 0).
		double b = tanA * -topX;

		double g1x, g1y, g2x, g2y;
		// g1
		g1x = (tanHW * hx1 - b) / (k - -B / A);
		g1y = k * g1x + b;

		// g2
		g2x = (tanWH * hx2 - b) / (k - -A / B);
		g2y = k * g2x + b;

		// half sides of the two candidate rectangles around the centre
		double halfW1 = Math.abs(cx - g1x);
		double halfH1 = Math.abs(cy - g1y);
		double halfW2 = Math.abs(cx - g2x);
		double halfH2 = Math.abs(cy - g2y);

		double c1 = halfW1 * halfH1;
		double c2 = halfW2 * halfH2;

		// Each candidate is centred on (cx, cy) with a corner at its g point, and every coordinate
		// is rounded to the nearest int.
		Rectangle r1 = new Rectangle((int)Math.round(cx - halfW1),(int)Math.round(cy - halfH1),(int)Math.round(halfW1 * 2),(int)Math.round(halfH1 * 2));
		Rectangle r2 = new Rectangle((int)Math.round(cx - halfW2),(int)Math.round(cy - halfH2),(int)Math.round(halfW2 * 2),(int)Math.round(halfH2 * 2));

		switch(mode) {
		case 0:
			r = c1>c2 ? r1 : r2;
			break;
		case 1:
			r = c1<c2 ? r1 : r2;
			break;
		case 2:
			r = halfW1>halfW2 ? r1 : r2;
			break;
		case 3:
			r = halfH1>halfH2 ? r1 : r2;
			break;
		}
		  
		return r;
	}
}
