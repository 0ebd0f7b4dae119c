/*
 * Paints a custom scroll-bar arrow button with its own background, border and arrow instead of the
 * Metal look. The parent scroll bar supplies its orientation, and its client property chooses
 * between a light style and a dark style. In the light style the button gets a gradient fill, a
 * half-transparent outline and a white arrow with a darker copy over it. In the dark style it gets
 * a gray rounded end cap. A listener on the button model repaints the whole scroll bar whenever
 * the press state changes.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.JScrollBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalScrollButton;

public class RomexisScrollButton extends MetalScrollButton {
private static final int m_CornerSize = 2;

public RomexisScrollButton(int Direction, int width, boolean freeStanding) {
	super(Direction, width, freeStanding);
	
	// Repaints the parent scroll bar, not just the button, on every model change such as press or
	// rollover; outside a JScrollBar nothing extra is repainted.
	getModel().addChangeListener(new ChangeListener() {
    	public void stateChanged(ChangeEvent e) {
    		Container c = RomexisScrollButton.this.getParent();
    		if (c != null && c instanceof JScrollBar)
    			c.repaint();
    	}
    });
	
	// Non-opaque, so Swing does not pre-fill the bounds; in the dark style the rounded corners let
	// the parent show through.
	setOpaque(false);
}

private static ImageSet m_ScrollBarUp = new ImageSet("scrollbar_up", ".gif");
private static ImageSet m_ScrollBarDown = new ImageSet("scrollbar_down", ".gif");
private static ImageSet m_ScrollBarLeft = new ImageSet("scrollbar_left", ".gif");
private static ImageSet m_ScrollBarRight = new ImageSet("scrollbar_right", ".gif");

public void paint(Graphics g) {
    boolean pressed = model.isPressed();

    int Direction = getDirection();
    
    int w = getWidth();
    int h = getHeight();
    
    Graphics2D g2 = (Graphics2D)g;
    
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
    
    int[] px = new int[4];
    int[] py = new int[4];
    
    // The arrow is anchored one pixel below centre. Example NORTH on a 15x15 button: xc=7, yc=8,
    // so the triangle is (8,6),(12,11),(4,11).
    int xc = w/2;
    int yc = h/2 + 1;
    
    // dx/dy is the one-pixel shift applied to the second arrow drawn at the end: up for vertical
    // arrows, left for horizontal ones.
    int dx = 0;
    int dy = 0;
    
    switch(Direction) {
    case NORTH:
    	px[0] = xc+1; py[0] = yc-2;
    	px[1] = xc+5; py[1] = yc+3;
    	px[2] = xc-3; py[2] = yc+3;
    	px[3] = xc+1; py[3] = yc-3;
    	
    	dy = 1;
    	break;
    case EAST:
    	px[0] = xc-1; py[0] = yc-4;
    	px[1] = xc+4; py[1] = yc;
    	px[2] = xc-1; py[2] = yc+4;
    	px[3] = xc-1; py[3] = yc-3;
    	
    	dx = 1;
    	break;
    case SOUTH:
    	px[0] = xc+1; py[0] = yc+3;
    	px[1] = xc+5; py[1] = yc-2;
    	px[2] = xc-3; py[2] = yc-2;
    	px[3] = xc+1; py[3] = yc+4;
    	
    	dy = 1;
    	break;
    case WEST:
    	px[0] = xc-2; py[0] = yc;
    	px[1] = xc+3; py[1] = yc-4;
    	px[2] = xc+3; py[2] = yc+4;
    	px[3] = xc-2; py[3] = yc;
    	
    	dx = 1;
    	break;
    }
    
    
    // Outside a JScrollBar the button paints as vertical in the light style.
    boolean bVertical = true;
    Container c = getParent();
    boolean bBlackBK = false;
    
    if (c != null && c instanceof JScrollBar) {
    	bVertical = ((JScrollBar)c).getOrientation() == JScrollBar.VERTICAL;
    	
    	Object o = ((JScrollBar)c).getClientProperty("Romexis.ScrollBarBlack");
    	if (o != null && o == Boolean.TRUE)
    		bBlackBK = true;
    }
    
    Paint pb;
    // The gradient runs across the bar, left to right for a vertical bar and top to bottom for a
    // horizontal one; pressed uses the thumb fades, otherwise the track fades.
    if (pressed) {
    	if (bVertical)
    		pb = new GradientPaint(0, 0, RomexisScrollBarUI.m_ThumbFade1, w, 0, RomexisScrollBarUI.m_ThumbFade2);
    	else
    		pb = new GradientPaint(0, 0, RomexisScrollBarUI.m_ThumbFade1, 0, h, RomexisScrollBarUI.m_ThumbFade2);
    } else {
    	if (bVertical)
    		pb = new GradientPaint(0, 0, RomexisScrollBarUI.m_TrackFade1, w, 0, RomexisScrollBarUI.m_TrackFade2);
    	else
    		pb = new GradientPaint(0, 0, RomexisScrollBarUI.m_TrackFade1, 0, h, RomexisScrollBarUI.m_TrackFade2);
    }
    
    	// Kept so the light style can restore the composite after the translucent outline and
    	// highlight.
    	Composite cmp = g2.getComposite();
    	Stroke str = g2.getStroke();
    	
    	if (!bBlackBK) {
            g2.setPaint(pb);
            // The fill overshoots by 10 pixels above and below; the clip trims it, so the whole
            // visible area is covered.
            g2.fillRect(0, -10, w, h+20);
        	
    		g2.setColor(Color.BLACK);
        	g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
    	} else {
    		Paint p;
    		
        	switch(Direction) {
        	case NORTH:
            	if (pressed)
            		p = new GradientPaint(0, 0, new Color(200, 200, 200), w, 0, new Color(86, 86, 86));
            	else
            		p = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);
            	
            	g2.setPaint(p);
            	// Twice the height, so only the top corners (radius 7) lie inside the button and
            	// the end toward the track stays square.
            	g2.fillRoundRect(0, 0, w, h*2, 14, 14);
            	break;
        	case SOUTH:
            	if (pressed)
            		p = new GradientPaint(0, 0, new Color(200, 200, 200), w, 0, new Color(86, 86, 86));
            	else
            		p = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);
            	
            	g2.setPaint(p);
            	// Starting at -h leaves only the bottom corners rounded.
            	g2.fillRoundRect(0, -h, w, h*2, 14, 14);
            	break;
        	case EAST:
            	if (pressed)
            		p = new GradientPaint(0, 0, new Color(200, 200, 200), 0, h, new Color(86, 86, 86));
            	else
            		p = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);
            	
            	g2.setPaint(p);
            	// Starting at -w with width 2w leaves only the right corners rounded.
            	g2.fillRoundRect(-w, 0, w*2, h, 14, 14);
            	break;
        	case WEST:
            	if (pressed)
            		p = new GradientPaint(0, 0, new Color(200, 200, 200), 0, h, new Color(86, 86, 86));
            	else
            		p = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);

            	g2.setPaint(p);
            	// Width 2w from x=0 leaves only the left corners rounded.
            	g2.fillRoundRect(0, 0, w*2, h, 14, 14);
            	break;
        	}
        	
    		g2.setColor(new Color(255, 255, 255, 128));
    		g2.setStroke(new BasicStroke(1.5f));
    	}
    	
    	switch(Direction) {
    	case NORTH:
        	// Light style outlines the outer edge and both sides, leaving the edge toward the
        	// track open.
        	if (!bBlackBK) {
        		g2.drawLine(0, 0, w-1, 0);
        		g2.drawLine(0, 1, 0, h-1);
            	g2.drawLine(w-1, 1, w-1, h-1);
        	} else {
        		// Side lines start at y=8, below the 14-pixel arc that traces the rounded top, and
        		// the arrow moves one pixel left and down.
        		g2.drawLine(0, 8, 0, h-1);
            	g2.drawLine(w-1, 8, w-1, h-1);
            	
            	g2.drawArc(0, 0, 14, 14, -180, -180);
            	
            	px[0]--; py[0]++;
            	px[1]--; py[1]++;
            	px[2]--; py[2]++;
            	px[3]--; py[3]++;
        	}
        	break;
    	case SOUTH:
        	if (!bBlackBK) {
        		g2.drawLine(0, h-1, w-1, h-1);
        		g2.drawLine(0, 0, 0, h-2);
            	g2.drawLine(w-1, 0, w-1, h-2);
        	} else {
        		g2.drawLine(0, 0, 0, 7);
        		g2.drawLine(w-1, 0, w-1, 7);
        		
           		// Bottom arc with sides ending at y=7 above it; the arrow moves one pixel left and
           		// up.
           		g2.drawArc(0, h-15, 14, 14, 0, -180);
           		
            	px[0]--; py[0]--;
            	px[1]--; py[1]--;
            	px[2]--; py[2]--;
            	px[3]--; py[3]--;
        	}
        	break;
    	case EAST:
        	if (!bBlackBK) {
        		g2.drawLine(0, 0, w-1, 0);
            	g2.drawLine(w-1, 1, w-1, h-1);
            	g2.drawLine(0, h-1, w-1, h-1);
        	} else {
            	g2.drawLine(0, 0, w-1-8, 0);
            	g2.drawLine(0, h-1, w-1-8, h-1);
            	
        		// Right-end arc, with top and bottom lines stopping 8 pixels short of it; the
        		// arrow moves two pixels left.
        		g2.drawArc(w-15, 0, 14, 14, 90, -180);

        		px[0]-=2; py[0]+=0;
            	px[1]-=2; py[1]+=0;
            	px[2]-=2; py[2]+=0;
            	px[3]-=2; py[3]+=0;
        	}
        	break;
    	case WEST:
        	if (!bBlackBK) {
        		g2.drawLine(0, 0, w-1, 0);
            	g2.drawLine(0, 1, 0, h-1);
            	g2.drawLine(1, h-1, w-1, h-1);
        	} else {
        		g2.drawLine(8, 0, w-1, 0);
            	g2.drawLine(8, h-1, w-1, h-1);
            	
            	// Left-end arc, with lines starting at x=8; the arrow moves two pixels right.
            	g2.drawArc(0, 0, 14, 14, -90, -180);

            	px[0]+=2; py[0]+=0;
            	px[1]+=2; py[1]+=0;
            	px[2]+=2; py[2]+=0;
            	px[3]+=2; py[3]+=0;
        	}
        	break;
    	default:
    		g2.drawRect(0, 0, w-1, h-1);
    	}
    	
    	
    	// The triangle from the first three points; in the light style it is a white 76% highlight
    	// under the final arrow.
    	Polygon poly0 = new Polygon(px, py, 3);
    	
    	if (!bBlackBK) {
    		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.76f));
        	g2.setColor(Color.WHITE);
        	g2.fill(poly0);
        	
        	g2.setComposite(cmp);
    	}
    	
    	
    	// Final arrow colour: in the dark style white when pressed and light gray otherwise; dark
    	// gray in the light style.
    	if (bBlackBK) {
    		if (pressed)
    			g2.setColor(Color.WHITE);
    		else
    			g2.setColor(Color.LIGHT_GRAY);
    	} else
    		g2.setColor(Color.DARK_GRAY);
    	
    	// shift the arrow for the darker overlay
    	py[0] -= dy; py[1] -= dy; py[2] -= dy; py[3] -= dy;
    	// NORTH 15x15 example: dy=1 moves the triangle to (8,5),(12,10),(4,10), so in the light
    	// style one pixel of white shows below it.
    	px[0] -= dx; px[1] -= dx; px[2] -= dx; px[3] -= dx;

    	poly0 = new Polygon(px, py, 3);
    	g2.fill(poly0);
}
}
