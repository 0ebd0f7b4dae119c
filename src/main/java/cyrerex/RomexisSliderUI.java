/*
 * Slider look that draws the thumb from preloaded images and the track as a thin four-pixel
 * groove. A shared map keyed by slider records whether the mouse is over it. installUI seeds the
 * entry with false and adds a listener that updates it on enter and exit. paintThumb reads the
 * entry to choose the plain or selected image. The images and the map are static, so every slider
 * using this UI shares them.
 */
package cyrerex;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSliderUI;

public class RomexisSliderUI extends BasicSliderUI
{
public RomexisSliderUI(JSlider slider){
	 super(slider);
}
public static ComponentUI createUI(JComponent c){
	return new RomexisSliderUI((JSlider)c);
}
static private Image m_Right = ImageFactory.loadImage("slider_right_unselected.png");
static private Image m_RightS = ImageFactory.loadImage("slider_right_selected.png");
static private Image m_Left = ImageFactory.loadImage("slider_left_unselected.png");
static private Image m_LeftS = ImageFactory.loadImage("slider_left_selected.png");
static private Image m_Down = ImageFactory.loadImage("slider_down_unselected.png");
static private Image m_DownS = ImageFactory.loadImage("slider_down_selected.png");

/**
 * Weak keys let an entry disappear once its slider is no longer referenced elsewhere.
 */
static private WeakHashMap<JSlider, Boolean> m_MouseOn = new WeakHashMap<JSlider, Boolean>();

public void installUI(JComponent c) {
    super.installUI(c);
    
    final JSlider slider = (JSlider)c;

    m_MouseOn.put(slider, false);
    
    c.addMouseListener(new MouseAdapter() {
    	JSlider target = slider;
    	
    	public void mouseEntered(MouseEvent e) {
    		if (m_MouseOn == null)
        		return;
    		
    		// Repaints only when the state flips from false to true; otherwise the value is just
    		// stored, which also creates a missing entry.
    		Boolean b = m_MouseOn.get(target);
            if (b != null && b == false) {
            	m_MouseOn.put(target, true);
        		target.repaint();
            } else
            	m_MouseOn.put(target, true);
        }

    	public void mouseExited(MouseEvent e) {
    		if (m_MouseOn == null)
        		return;
    		
    		Boolean b = m_MouseOn.get(target);
            if (b != null && b == true) {
            	m_MouseOn.put(target, false);
        		target.repaint();
            } else            	
            	m_MouseOn.put(target, false);
        }
    });
}

public void paintThumb(Graphics g) {
	Rectangle knobBounds = this.thumbRect;
    int w = knobBounds.width;
    int h = knobBounds.height;

    boolean mouseOn = false;
    try {
    	
    	// For a slider with no entry, get returns null and unboxing it throws; the catch absorbs
    	// this, leaving the unhovered image.
    	mouseOn = (m_MouseOn != null ? m_MouseOn.get(slider) : false);
    } catch(Exception e)
    {
    }
    
    if (slider.getOrientation() == JSlider.HORIZONTAL) {
    	// Horizontal sliders use the downward image one pixel below the thumb origin; the
    	// translation is undone afterwards so later painting keeps the original origin.
    	g.translate(knobBounds.x + 0, knobBounds.y + 1);

    	if (mouseOn)
        	g.drawImage(m_DownS, 0, 0, null);
        else
        	g.drawImage(m_Down, 0, 0, null);
    	
    	g.translate(-(knobBounds.x + 0), -(knobBounds.y + 1));
    } else {
        // Vertical sliders point right in left-to-right layouts and left otherwise, offset two
        // pixels toward that side.
        if ( slider.getComponentOrientation().isLeftToRight() ) {
        	g.translate(knobBounds.x + 2, knobBounds.y + 0);

        	if (mouseOn)
            	g.drawImage(m_RightS, 0, 0, null);
            else
            	g.drawImage(m_Right, 0, 0, null);
        	
        	g.translate(-(knobBounds.x + 2), -(knobBounds.y + 0));
        } else {
        	g.translate(knobBounds.x - 2, knobBounds.y + 0);

        	if (mouseOn)
            	g.drawImage(m_LeftS, 0, 0, null);
            else
            	g.drawImage(m_Left, 0, 0, null);
        	
        	g.translate(-(knobBounds.x - 2), -(knobBounds.y + 0));
        }
    }
}
/**
 * Empty on purpose, so no focus indicator is painted.
 */
public void paintFocus(Graphics g)
{
 
}
public void paintTrack(Graphics g)
{
	Rectangle trackBounds = this.trackRect;
	// Orientation 0 is horizontal. The groove sits just above mid-height: for a track 20 high,
	// h=8, so its rows are 8 to 11. Its top and left edges are shadow, its bottom and right edges
	// highlight, with focus-colour corner pixels.
	if (this.slider.getOrientation() == 0) {
        int cy = this.trackBuffer;
      	int h = trackBounds.height / 2 - 2;
      	int w = trackBounds.width;
      	
      	g.translate(trackBounds.x, trackBounds.y + h);
      	
      	g.setColor(getShadowColor());
      	g.drawLine(0, 0, w - 1, 0);
      	g.drawLine(0, 1, 0, 2);
      	g.setColor(getHighlightColor());
      	g.drawLine(0, 3, w, 3);
      	g.drawLine(w, 0, w, 3);
      	g.setColor(getFocusColor());
      	g.drawLine(0, 3, 0, 3);
      	g.drawLine(w, 0, w, 0);
      	
      	g.translate(-trackBounds.x, -(trackBounds.y + h));
    } else {
    	int cx = this.trackBuffer;
      	// Same groove turned vertical: it starts at width/2-2, with the left and top edges shadow
      	// and the right and bottom edges highlight.
      	int w = trackBounds.width / 2 - 2;
      	cx = this.trackBuffer;
      	int h = trackBounds.height;
	      	
      	g.translate(trackBounds.x + w, trackBounds.y);
      	
      	g.setColor(getShadowColor());
      	g.drawLine(0, 0, 0, h - 1);
      	g.drawLine(1, 0, 2, 0);
      	g.setColor(getHighlightColor());
      	g.drawLine(3, 0, 3, h);
      	g.drawLine(0, h, 3, h);
      	g.setColor(getFocusColor());
      	g.drawLine(3, 0, 3, 0);
      	g.drawLine(0, h, 0, h);
      	
      	g.translate(-(trackBounds.x + w), -trackBounds.y);
    }
}
}
