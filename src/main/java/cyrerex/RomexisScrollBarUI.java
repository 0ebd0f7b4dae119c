/*
 * A Swing scroll bar look that keeps Metal's layout and behaviour but paints the thumb and track
 * itself, using gradients, rounded rectangles and half-transparent outlines. A client property
 * "Romexis.ScrollBarBlack" holding Boolean.TRUE switches both paint methods to a dark scheme, and
 * the listener added in createUI makes the bar non-opaque for it. Both arrow buttons are
 * RomexisScrollButtons, and paintTrack reads their pressed state to tint the track end next to
 * each one. Both paint methods save the paint, composite and stroke of the graphics context and
 * put them back before returning.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class RomexisScrollBarUI extends MetalScrollBarUI {
    /**
     * Track colour
     */
    private final static Color m_TrackColor = new Color (224,228,239);

    /**
     * Track border colour
     */
    private final static Color m_TrackBorderColor = new Color (19,48,106);

    /**
     * Used only by the vertical track geometry: the two gradient halves stop 2 * (2 + 3) = 10 px
     * short of the track height, and a strip 2 * 2 = 4 px high closes the gap at the bottom.
     */
    private final static int m_CornerSize = 2;



    /**
     * knob images
     */
    private static ImageSet m_KnobImageSet = new ImageSet ("scrollbar_knob",".gif");

    /**
     * WeakHashmap to cache the scaled images
     */
    private WeakHashMap<Point,Image> m_ScaledKnobs = new WeakHashMap<Point,Image>();

    /**
     * Used colours for the GradientPaint of Thumb.
     */
    protected final static Color m_ThumbFade1 = new Color (151,169,207);
    /**
     * End colour of the light thumb gradient; paintTrack also uses it to tint the end of the track
     * beside a pressed arrow button.
     */
    protected final static Color m_ThumbFade2 = LAFConstants.DARK_BLUE;

    /**
     * Start and end of the light scheme's base track fill, laid across the bar's thickness.
     */
    protected final static Color m_TrackFade1 = new Color (234,234,234);
    protected final static Color m_TrackFade2 = new Color (194,194,194);

    /**
     * Three stops for the light track background: Fade3 at the edge, Fade1 in the centre and Fade2
     * at the far edge, giving a lighter middle band; on a 17 px wide vertical bar the stops sit at
     * x 0, 8 and 17.
     */
    protected final static Color m_TrackBgFade1 = new Color (254,254,254);
    protected final static Color m_TrackBgFade2 = new Color (209,209,209);
    protected final static Color m_TrackBgFade3 = new Color (189,189,189);


    /**
     * <p>Creates UI-Delegate. The component is made non-opaque once the
     * "Romexis.ScrollBarBlack" property is set to TRUE.</p>
     */
    public static ComponentUI createUI (JComponent component) {

    	// One-shot listener: it only reacts to a change made after createUI has run, and it
    	// removes itself at the first change of the property, whatever the new value is, so later
    	// changes never touch opacity again.
    	component.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				try {
					// A null property name makes equals throw here, and the empty catch below
					// swallows it.
					if (evt.getPropertyName().equals("Romexis.ScrollBarBlack")) {
						// Compared by identity, so only the shared Boolean.TRUE instance (as
						// produced by autoboxing or Boolean.valueOf) counts; a separately
						// constructed Boolean holding true does not.
						boolean blackScroll = evt.getNewValue() != null &&
								( evt.getNewValue() == Boolean.TRUE );
						((JComponent) evt.getSource()).removePropertyChangeListener(this);
						if (blackScroll) {
							((JComponent) evt.getSource()).setOpaque(false);
						}
					}
				} catch (Exception ex) {
					
				}
				
			}
		});
		
        // Each component gets its own delegate, so instance state such as the buttons is never
        // shared between bars.
        return new RomexisScrollBarUI ();
    }

    /**
     * <p>Creates decrease-button with button and arrows</p>
     *
     */
    @Override
	protected JButton createDecreaseButton (int orientation) {

        // Stored in the inherited field as well as returned, because paintTrack reads this
        // button's model to decide whether to tint the top or left end of the track.
        decreaseButton = new RomexisScrollButton (orientation, scrollBarWidth-0,freeStanding);

        return decreaseButton;
    }

    /**
     * <p>Creates increase-button with button and arrows</p>
     *
     */
    @Override
	protected JButton createIncreaseButton (int orientation) {
        // Kept in the inherited field so paintTrack can test whether this button is pressed and
        // tint the bottom or right end of the track.
        increaseButton = new RomexisScrollButton (orientation,scrollBarWidth,freeStanding);
        return increaseButton;
    }

    /**
     * <p>Sets the min-size of the thumb. For example of the thumb is
     * smaller than 40 it will be enlarged to this size.</p>
     *
     * @return dimension with min-size of the scrollbar-thumb
     */
    @Override
	protected Dimension getMinimumThumbSize () {
        // Metal sizes the thumb as track length * visible amount / range, then enlarges it to at
        // least this size; a 200 px track showing 20 of 1000 units would give a 4 px thumb, drawn
        // 40 px long instead.
        return new Dimension (40, 40);
    }

    /**
     * Package-private flag passed to both arrow buttons when they are built; changing it affects
     * only buttons created afterwards.
     */
    boolean freeStanding = false;

    /**
     * <p>Paints thumb of scrollbar as a gradient-filled rounded rectangle with
     * a semi-transparent border.</p>

     * @param thumbBounds - bounds of the scrollbar-thumb
     */
    @Override
	protected void paintThumb (final Graphics g, final JComponent c, final Rectangle thumbBounds) {
        // A disabled bar shows only its track.
        if (c.isEnabled() == false)
            return;

       	// Read on every paint, so the dark scheme follows the property at the next repaint
       	// regardless of the one-shot listener.
       	Object blackScrollBar = scrollbar.getClientProperty("Romexis.ScrollBarBlack");
    	boolean drawBlack = blackScrollBar != null && blackScrollBar == Boolean.TRUE;

        // The clip is put back at the end of the method.
        Shape clip = g.getClip();

        int w = thumbBounds.width;
        int h = thumbBounds.height;

        Graphics2D g2d = (Graphics2D) g;
        Composite origComposite;

        // Smooths the rounded corners; the hint stays set on g after the method returns.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        GradientPaint gp;

        // The gradient runs across the thumb's thickness: left to right over w for a vertical bar,
        // top to bottom over h for a horizontal one. It starts at the origin of g rather than at
        // thumbBounds, and pixels beyond the end point take the end colour.
        if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
        	if (drawBlack) {
        		gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);
        	} else {
        		gp = new GradientPaint(0, 0, m_ThumbFade1, w, 0, m_ThumbFade2);
        	}
        } else {
           	if (drawBlack) {
          		gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);
           	} else {
           		gp = new GradientPaint(0, 0, m_ThumbFade1, 0, h, m_ThumbFade2);
           	}
        }
        Paint oldPaint;
   		oldPaint = g2d.getPaint();
        g2d.setPaint(gp);


        // The fill is inset 1 px at each side, and on a vertical bar also 2 px at top and bottom;
        // a 15x60 thumb at (0,100) fills (1,102) with size 13x56 and corner arcs of 12.
        if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
	        g.fillRoundRect(thumbBounds.x+1, thumbBounds.y + 2, thumbBounds.width-2,
	        		thumbBounds.height - 4, 12, 12);
        } else {
	        g.fillRoundRect(thumbBounds.x+1, thumbBounds.y+1, thumbBounds.width - 2,
	        		thumbBounds.height - 2, 12, 12);
       }
       	// The paint is restored first so that the setColor calls below decide the outline colour.
       	g2d.setPaint(oldPaint);

       	// Noch einen Rand dazu
       	origComposite = g2d.getComposite();;

       	// Both schemes draw the outline at 50% opacity and differ only in colour: white on the
       	// dark thumb, black on the light one.
       	if (drawBlack) {
       		g2d.setColor(Color.WHITE);
       		g2d.setComposite(AlphaComposite.getInstance (
                AlphaComposite.SRC_OVER, 0.5f));
       	} else {
       		g2d.setColor(Color.BLACK);
       		g2d.setComposite(AlphaComposite.getInstance (
                AlphaComposite.SRC_OVER, 0.5f));
       	}

    	Stroke oldStroke = g2d.getStroke();
    	g2d.setStroke(new BasicStroke(1.5f));
        // The dark outline uses wider rectangles and 14 px arcs; for a 15x60 thumb at (0,100) on a
        // vertical bar it is drawn at (0,102) with size 14x55.
        if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
        	if (drawBlack) {
	        g2d.drawRoundRect(thumbBounds.x, thumbBounds.y + 2,
	        		thumbBounds.width-1,
	        		thumbBounds.height - 5, 14, 14);
        	} else {
          g2d.drawRoundRect(thumbBounds.x+1, thumbBounds.y + 2,
          		thumbBounds.width-3,
          		thumbBounds.height - 5, 12, 12);
        	}

        } else {
        	if (drawBlack) {
	          g2d.drawRoundRect(thumbBounds.x+1, thumbBounds.y,
	          		thumbBounds.width - 3,
	          		thumbBounds.height - 1, 14, 14);
        	} else {
	            g2d.drawRoundRect(thumbBounds.x+1, thumbBounds.y+1,
	            		thumbBounds.width - 3,
	            		thumbBounds.height - 3, 14, 14);
        	}

       }

	       // These three restores keep the thumb's gradient, transparency and 1.5 px stroke from
	       // leaking into later painting.
	       g2d.setPaint(oldPaint);
	       g2d.setComposite(origComposite);
	       g2d.setStroke(oldStroke);

        g.setClip(clip);
    }

    /**
     * <p>Paints background of scroll-bar</p>
     *
     * @param g - graphics-context
     * @param c - component
     * @param trackBounds - bounds of the track
     */
    @Override
	protected void paintTrack (final Graphics g, final JComponent c, final Rectangle trackBounds) {

        // These sizes also set the gradient end points, which are measured from the origin of g.
        int w = trackBounds.width;
        int h = trackBounds.height;

        Graphics2D g2d = (Graphics2D) g;

        Composite origComposite = g2d.getComposite();


       	// Read on each paint, the same way as in paintThumb.
       	Object blackScrollBar = scrollbar.getClientProperty("Romexis.ScrollBarBlack");
    	boolean drawBlack = blackScrollBar != null && blackScrollBar == Boolean.TRUE;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


        Paint gp;

        Paint oldPaint;
        oldPaint = g2d.getPaint();

        Paint gpBg;
        Paint gpBg2;

        // In a vertical bar, gp is the base fill and gpBg/gpBg2 are the two halves of the lighter
        // background, split at w / 2.
        if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {

            gp = new GradientPaint(0, 0, m_TrackFade1, w, 0, m_TrackFade2);
            gpBg = new GradientPaint(0, 0, m_TrackBgFade3, w / 2, 0, m_TrackBgFade1);
            gpBg2 = new GradientPaint(w / 2, 0, m_TrackBgFade1, w, 0, m_TrackBgFade2);

            // The dark base is a 60% grey rounded rectangle; the composite is reset right away so
            // the end tints below are drawn fully opaque.
            if (drawBlack) {
        		g2d.setComposite(AlphaComposite.getInstance (
                        AlphaComposite.SRC_OVER, 0.6f));
        		g2d.setColor(new Color(86,86,86));
        		g.fillRoundRect(trackBounds.x, trackBounds.y, trackBounds.width,
              		trackBounds.height, 14, 14);
        		g2d.setComposite(origComposite);
            } else {
               	// The light base is an opaque square-cornered rectangle over the whole track.
               	g2d.setPaint(gp);
            	g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width,
            			trackBounds.height);
            }

            // Set when the bottom end, next to the increase button, is to be tinted: a lighter
            // gradient while that button is pressed, a dark one in the dark scheme, and nothing in
            // the light scheme when it is idle.
            boolean taken = false;
            if (this.increaseButton.getModel().isPressed()) {
            	taken = true;
            	if (drawBlack) {
                	gp = new GradientPaint(0, 0, new Color(200,200,200), w, 0,
                			new Color(86,86,86));
            	} else {
            		gp = new GradientPaint(0, 0, m_ThumbFade1, w, 0, m_ThumbFade2);
            	}
            } else if (drawBlack) {
            	taken = true;
            	gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);
             }
            if (taken) {
        		g2d.setPaint(gp);
                // A 2 px strip covering rows y + h - 1 and y + h, then steps 5, 3, 2 and 1 px wide
                // on each side going upward; for y = 17 and h = 100 the strip is rows 116 and 117
                // and the steps are rows 115 to 112, forming rounded inner corners.
                g.fillRect(trackBounds.x, trackBounds.y + trackBounds.height + 1 - 2, trackBounds.width, 2);

                g.fillRect(trackBounds.x, trackBounds.y + trackBounds.height + 1 - 3, 5, 1);
                g.fillRect(trackBounds.x, trackBounds.y + trackBounds.height + 1 - 4, 3, 1);
                g.fillRect(trackBounds.x, trackBounds.y + trackBounds.height + 1 - 5, 2, 1);
                g.fillRect(trackBounds.x, trackBounds.y + trackBounds.height + 1 - 6, 1, 1);

                g.fillRect(trackBounds.x + trackBounds.width - 5, trackBounds.y + trackBounds.height + 1 - 3, 5, 1);
                g.fillRect(trackBounds.x + trackBounds.width - 3, trackBounds.y + trackBounds.height + 1 - 4, 3, 1);
                g.fillRect(trackBounds.x + trackBounds.width - 2, trackBounds.y + trackBounds.height + 1 - 5, 2, 1);
                g.fillRect(trackBounds.x + trackBounds.width - 1, trackBounds.y + trackBounds.height + 1 - 6, 1, 1);
            }
            // Reset so the top end is decided on its own.
            taken = false;
            // The decrease button of a vertical bar sits above the track, so this tints rows y - 1
            // and y and puts the steps on rows y + 1 to y + 4.
            if (this.decreaseButton.getModel().isPressed()) {
            	taken = true;
            	if (drawBlack) {
                	gp = new GradientPaint(0, 0, new Color(200,200,200), w, 0,
                		new Color(86,86,86));
            	} else {
            		gp = new GradientPaint(0, 0, m_ThumbFade1, w, 0, m_ThumbFade2);
            	}
            } else if (drawBlack) {
            	taken = true;
            	gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);
             }
            if (taken) {
            	g2d.setPaint(gp);
                g.fillRect(trackBounds.x, trackBounds.y-1, trackBounds.width, 2);

                g.fillRect(trackBounds.x, trackBounds.y-1+2, 5, 1);
                g.fillRect(trackBounds.x, trackBounds.y-1+3, 3, 1);
                g.fillRect(trackBounds.x, trackBounds.y-1 + 4, 2, 1);
                g.fillRect(trackBounds.x, trackBounds.y-1+ 5, 1, 1);

                g.fillRect(trackBounds.x + trackBounds.width - 5, trackBounds.y-1+2, 5, 1);
                g.fillRect(trackBounds.x + trackBounds.width - 3, trackBounds.y-1+3, 3, 1);
                g.fillRect(trackBounds.x + trackBounds.width - 2, trackBounds.y-1+4, 2, 1);
                g.fillRect(trackBounds.x + trackBounds.width - 1, trackBounds.y-1+5, 1, 1);
            }

        } else {

        	// The same layers as in the vertical case, with each gradient running top to bottom
        	// over h.
        	gp = new GradientPaint(0, 0, m_TrackFade1, 0, h, m_TrackFade2);
            gpBg = new GradientPaint(0, 0, m_TrackBgFade3, 0, h / 2, m_TrackBgFade1);
            gpBg2 = new GradientPaint(0, h / 2, m_TrackBgFade1, 0,h, m_TrackBgFade2);

            if (drawBlack) {
        		g2d.setComposite(AlphaComposite.getInstance (
                        AlphaComposite.SRC_OVER, 0.6f));
        		g2d.setColor(new Color(86,86,86));
        		g.fillRoundRect(trackBounds.x, trackBounds.y, trackBounds.width,
              		trackBounds.height, 14, 14);
        		g2d.setComposite(origComposite);
            } else {
                g2d.setPaint(gp);
            	g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width,
            			trackBounds.height);
            }

            // In a left-to-right horizontal bar the increase button is on the right, so the steps
            // are columns 1 to 4 px from the right edge, 5, 3, 2 and 1 px tall, at the top (from y
            // 0 of g) and at the bottom (ending at y + h). No strip is drawn in this case.
            boolean taken = false;
            if (this.increaseButton.getModel().isPressed()) {
            	taken = true;
            	if (drawBlack) {
                	gp = new GradientPaint(0, 0, new Color(200,200,200), 0, h,
                		new Color(86,86,86));
            	} else {
            		gp = new GradientPaint(0, 0, m_ThumbFade1, 0, h, m_ThumbFade2);
            	}
            } else if (drawBlack) {
            	taken = true;
            	gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);
             }
            if (taken) {
            	g2d.setPaint(gp);

	        	g.fillRect(trackBounds.x + trackBounds.width - 1, 0, 1, 5);
	            g.fillRect(trackBounds.x + trackBounds.width - 1, trackBounds.y+trackBounds.height - 5, 1, 5);

	            g.fillRect(trackBounds.x + trackBounds.width - 2, 0, 1, 3);
	            g.fillRect(trackBounds.x + trackBounds.width - 2, trackBounds.y+trackBounds.height - 3, 1, 3);

	            g.fillRect(trackBounds.x + trackBounds.width - 3, 0, 1, 2);
	            g.fillRect(trackBounds.x + trackBounds.width - 3, trackBounds.y+trackBounds.height - 2, 1, 2);

	            g.fillRect(trackBounds.x + trackBounds.width - 4, 0, 1, 1);
	            g.fillRect(trackBounds.x + trackBounds.width - 4, trackBounds.y+trackBounds.height - 1, 1, 1);
	        }

            taken = false;

            // The decrease end is on the left: columns x to x + 3 get the same stepped heights at
            // the top and bottom.
            if (this.decreaseButton.getModel().isPressed()) {
            	taken = true;
            	if (drawBlack) {
                	gp = new GradientPaint(0, 0, new Color(200,200,200), 0, h,
                		new Color(86,86,86));
            	} else {
            		gp = new GradientPaint(0, 0, m_ThumbFade1, 0, h, m_ThumbFade2);
            	}
            } else if (drawBlack) {
            	taken = true;
            	gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);
             }
            if (taken) {
            	g2d.setPaint(gp);
	        	g.fillRect(trackBounds.x, 0, 1, 5);
	            g.fillRect(trackBounds.x, trackBounds.y+trackBounds.height - 5, 1, 5);
	
	            g.fillRect(trackBounds.x+1, 0, 1, 3);
	            g.fillRect(trackBounds.x+1, trackBounds.y+trackBounds.height - 3, 1, 3);
	
	            g.fillRect(trackBounds.x+2, 0, 1, 2);
	            g.fillRect(trackBounds.x+2, trackBounds.y+trackBounds.height - 2, 1, 2);
	
	            g.fillRect(trackBounds.x+3, 0, 1, 1);
	            g.fillRect(trackBounds.x+3, trackBounds.y+trackBounds.height - 1, 1, 1);
            }
        }

        Stroke oldStroke = g2d.getStroke();


        // Light scheme: with w = 17, h = 100 and y = 17, each half is (17 - 3) / 2 = 7 px wide;
        // the left half covers x 1 to 7 and the right half x 8 to 14, both rows 20 to 109. The
        // bottom strips at row 110, 4 px high, are 3 and 6 px wide.
        if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
        	if (!drawBlack) {
        		g2d.setPaint(gpBg);
        		g2d.fillRect(1, trackBounds.y + 3,
            			(w - 1 - m_CornerSize) / 2,
            			h - 2 * (m_CornerSize + 3));
            	g2d.fillRect(5,
            			trackBounds.y + 3 + h - 2 * (m_CornerSize + 3),
            			(w - 1 - m_CornerSize) / 2 - 4, 2 * m_CornerSize);
            	g2d.setPaint(gpBg2);
            	g2d.fillRect(1 + (w - 1 - m_CornerSize) / 2,
    					trackBounds.y + 3,
            			(w - 1 - m_CornerSize) / 2,
            			h - 2 * (m_CornerSize + 3));
            	g2d.fillRect(1 + (w - 1 - m_CornerSize) / 2,
            			trackBounds.y + 3 + h - 2 * (m_CornerSize + 3),
            			(w - 1 - m_CornerSize) / 2 - 1, 2 * m_CornerSize);
	
	            // The paint is reset so the black colour and 50% composite set here govern the
	            // outline.
	            g2d.setPaint(oldPaint);
		    	g2d.setColor(Color.BLACK);
				g2d.setComposite(AlphaComposite.getInstance (
		                AlphaComposite.SRC_OVER, 0.5f));
        	} else {
        		// Dark scheme: the outline is half-transparent white at 1.5 px and is drawn over
        		// the grey rounded base without any background fill.
        		g2d.setColor(Color.WHITE);
        		g2d.setStroke(new BasicStroke(1.5f));
        	       	g2d.setComposite(AlphaComposite.getInstance (
                    AlphaComposite.SRC_OVER, 0.5f));

        	}
        	// A rounded outline inside the track, from row y + 1 and h - 3 px tall.
        	g2d.drawRoundRect(0, trackBounds.y + 1,
            			w - 1, h - 3,
            			14,14);

	        // These edge lines cover the first 7 and last 7 px of both sides so the rounded
	        // outline meets the arrow buttons with straight edges; with m_CornerSize 2 they run
	        // from y to y + 6 and from y + h - 7 to y + h.
	        g2d.drawLine(0, trackBounds.y,
	        			0, trackBounds.y + m_CornerSize + 4);
	        g2d.drawLine(0, trackBounds.y + h - (m_CornerSize + 5),
	        			0, trackBounds.y + h);


	        g2d.drawLine(w - 1, trackBounds.y,
	        		w - 1, trackBounds.y + m_CornerSize + 4);
	        g2d.drawLine(w - 1,
	        		trackBounds.y + h - (m_CornerSize + 5),
	        		w - 1, trackBounds.y + h);

        } else {
        	// With h = 17 the top half is (17 - 3) / 2 + 1 = 8 px tall and the lower half 7 px,
        	// starting 8 px below y; both are w - 4 wide, starting 2 px in from x.
        	if (!drawBlack) {
	        	g2d.setPaint(gpBg);
	    		g2d.fillRect(trackBounds.x + 2, trackBounds.y,
	            			w - 1 - 3,
	            			(h - 1 - m_CornerSize) / 2 + 1);

	    		g2d.setPaint(gpBg2);
	    		g2d.fillRect(trackBounds.x + 2,
	    				trackBounds.y + (h - 1 - m_CornerSize) / 2 + 1,
	            			w - 1 - 3,
	            			(h - 1 - m_CornerSize) / 2);
		    	g2d.setPaint(oldPaint);
		    	g2d.setColor(Color.BLACK);
				g2d.setComposite(AlphaComposite.getInstance (
		                AlphaComposite.SRC_OVER, 0.5f));
    		} else {
        		g2d.setColor(Color.WHITE);
        		g2d.setStroke(new BasicStroke(1.5f));
        	       	g2d.setComposite(AlphaComposite.getInstance (
                    AlphaComposite.SRC_OVER, 0.5f));
    		}
	    	// The outline and edge lines are placed from y 0 of g, and their vertical extent
	    	// depends only on h.
	    	g2d.drawRoundRect(trackBounds.x, 0,
	    			w - 1, h - 1, 14, 14);

	    	// Jetzt noch Randlinien dran
	        g2d.drawLine(trackBounds.x, 0,
	    			trackBounds.x + w, 0);
	        // The two straight lines over the full width make the top and bottom edges square
	        // where the rounded outline curves away.
	        g2d.drawLine(trackBounds.x, h - 1,
	    			trackBounds.x + w, h - 1);

        }
        // The antialiasing hint is the only graphics setting left changed after this method
        // returns.
        g2d.setPaint(oldPaint);
        g2d.setComposite(origComposite);
        g2d.setStroke(oldStroke);
    }
    

}
