/*
 * Paints a rounded-rectangle outline, optionally over a vertically shaded fill, and hands out
 * shared instances through a static cache whose key holds all six drawing parameters. The static
 * factories all funnel into the six-argument one, which builds and stores a border only on a cache
 * miss. When a fill is set and fade mode is off, paintBorder fills the background, repaints the
 * component on top under a re-entry guard, and draws the outline last.
 */
package belsatec.uikit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

import cyrerex.LAFConstants;

public class RoundedBorder implements Border {

	private int radius;
	private Color color; // The frame color
	private float stroke;  // The frame thickness
	private Color fill; // the background color
	private Color fill_darker; // the color below
	private boolean horizontal_fade;  // horizontal gradient 

	/**
	 * Equal parameter sets get the same instance, so that instance's loop flag is shared by every
	 * component using it; Hashtable synchronizes each get and put.
	 */
	static Hashtable<CacheObject, RoundedBorder> cache = new Hashtable<CacheObject, RoundedBorder>();

	public static RoundedBorder createRoundedBorder(int r, float s, Color c, boolean a) {
		return createRoundedBorder(r,  s,  c,  null, null, a);
	}

	public static RoundedBorder createRoundedBorder(int r, float s, Color c) {
		return createRoundedBorder(r,  s,  c, null);
	}

	public static RoundedBorder createRoundedBorder(int r, float s, Color c, Color f) {
		return createRoundedBorder(r,  s,  c, f, null);
	}

	public static RoundedBorder createRoundedBorder(int r, float s, Color c, Color f, Color fd) {
		return createRoundedBorder(r,  s,  c, f, fd, false);
	}

	static int hits = 0;

	public static RoundedBorder createRoundedBorder(int r, float s, Color c, Color f, Color fd, boolean a) {
		CacheObject co = new CacheObject(r,  s,  c, f, fd, a);
		RoundedBorder respond = cache.get(co);
		if(respond==null) {
			RoundedBorder ret = new RoundedBorder(r,  s,  c, f, fd, a);
			cache.put(co, ret);
			return ret;
		} else {
			hits++;
			// Logs only on every thousandth hit, e.g. at 1000 and 2000.
			if(hits % 1000 == 0) System.out.println("RoundedBorder.createRoundedBorder:cache hits:"+hits);
			return respond;
		}	
	}


	public RoundedBorder(int r, float s, Color c) {
		this(r,  s,  c, null);
	}

	public RoundedBorder(int r, float s, Color c, Color f) {
		this(r, s, c, f, null);
	}

	public RoundedBorder(int r, float s, Color c, Color f, Color fd) {
		this(r, s, c, f, fd, false);
	}

	public RoundedBorder(int r, float s, Color c, Color f, Color fd, boolean a) {
		this.radius = r;
		this.stroke = s;
		this.color = c;
		this.fill = f;
		this. fill_darker = fd;
		this.horizontal_fade = a;
	}

	public Insets getBorderInsets(Component c) {
		// Reserves one pixel per side regardless of radius or stroke width.
		return new Insets(1,1,1,1);
	}

	public boolean isBorderOpaque() {
		return true;
	}

	volatile boolean loop = false;	// guards against recursion (StackOverflowError) while the component is painted from paintBorder

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {

		// Set only while c.paint below runs; that paint draws the border again, and the nested
		// call returns here so no second fill or outline is drawn.
		if(loop) return;

		Graphics2D gfx = (Graphics2D) g;
		Stroke old_stroke = gfx.getStroke();
		gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Paint save_paint = gfx.getPaint();
		Color corner_color = null;
		Color the_color = color;

		// fill the rect

		if(fill != null && horizontal_fade==false) {
			gfx.setColor(Color.BLACK);

			gfx.setColor(new Color(30, 30, 30));

			boolean use_fill = true;
			Color fc = fill;

			// Without an explicit lower color the gradient ends at fill darkened three times.
			Color fd = fill_darker != null ? fill_darker : fc.darker().darker().darker();

			if(c instanceof JTextField) { // no gradient if textfield is not editable
				if(!((JTextField)c).isEditable()) {
					use_fill = false;
				}
			} else {
				if(c instanceof AbstractButton) { // highlight button if selected
					ButtonModel bm = ((AbstractButton)c).getModel();

					// pressed state is not shown for toggle buttons
					if(bm.isPressed() && !(c instanceof JToggleButton)) {
						fc = Color.LIGHT_GRAY;
						fd = fill_darker != null ? fill_darker : fc.darker().darker().darker();
					}
					// Checked after the pressed case, so a selected button gets the flat
					// LAFConstants.BACKGROUND fill and the (70,130,180) frame even while pressed.
					if(bm.isSelected()) {
						fc = LAFConstants.BACKGROUND;
						fd = LAFConstants.BACKGROUND;
						the_color = new Color(70, 130, 180);
					}

					if(c instanceof JToggleButton) {
						Object co = ((JToggleButton)c).getClientProperty("Romexis.Color.Corner");
						if(co != null) {
							corner_color = (Color)co;
						}
					}

				}

				// Text fields keep the editability decision; every other component is filled only
				// when enabled.
				use_fill = c.isEnabled();
			}

			if(use_fill) {
				// Gradient runs top to bottom, e.g. h=25 goes from fc at y=0 to fd at y=24.
				gfx.setPaint(new GradientPaint(0, 0, fc, 0, h - 1, fd));
			}  else if(c instanceof AbstractButton) {
				// gray out
				gfx.setColor(new Color(238, 238, 238));
				the_color = new Color(175, 175, 175);
			}

			// A component that is neither filled nor a button gets the (30,30,30) color set above,
			// e.g. a read-only text field.
			gfx.fillRoundRect(x, y, w - 1, h - 1, radius, radius);
			gfx.setPaint(save_paint);

			if(corner_color != null) {
				gfx.setColor(corner_color);
				// The square block is h-1 wide at the left edge; the rectangle from x+4 to x+h-1
				// squares off the block's right-hand corners.
				gfx.fillRoundRect(x, y, h-1, h-1, radius, radius); 	// left
				gfx.fillRect(x+4 , y, h-1-4, h-1); 					// right
			}

			loop = true;
			// Repaints the component over the new background so its content sits above the fill;
			// the outline is drawn after this returns.
			c.paint(g);
			loop = false;
		}

		if(this.horizontal_fade) {
			// Fade mode draws no fill; the outline shades left to right from color to fill_darker,
			// or to color.darker() when that is null.
			gfx.setPaint(new GradientPaint(0, 0, this.color, w - 1, 0, fill_darker != null ? fill_darker : this.color.darker()));
			gfx.setStroke(new BasicStroke(stroke));
			gfx.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
			gfx.setStroke(old_stroke);
			gfx.setPaint(save_paint);
		} else {
			gfx.setStroke(new BasicStroke(stroke));
			gfx.setColor(the_color);
			gfx.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
			gfx.setStroke(old_stroke);
		}

	}

	/**
	 * The cache key mirrors the border's six parameters; equals dereferences color, so keys being
	 * compared need a non-null frame color.
	 */
	static class CacheObject {

		private int radius;
		private Color color; // The frame color
		private float stroke;  // The frame border
		private Color fill; // the background color
		private Color fill_darker; // the color below
		private boolean horizontal_fade;  

		public CacheObject(int r, float s, Color c, Color f) {
			this(r, s, c, f, null);
		}

		public CacheObject(int r, float s, Color c, Color f, Color fd) {
			this(r, s, c, f, fd, false);
		}


		public CacheObject(int r, float s, Color c, Color f, Color fd, boolean a) {
			radius = r;
			stroke = s;
			color = c;
			fill = f;
			fill_darker = fd;
			horizontal_fade = a;
		}

		public boolean equals(Object o_) {
			if(!(o_ instanceof CacheObject)) return false;
			CacheObject o = (CacheObject)o_;
			if(o.radius != radius) return false;
			if(o.stroke != stroke) return false;
			if(o.color.equals(color) == false) return false;
			// A null fill or fill_darker matches only another null value.
			if(o.fill == null ? fill != null : o.fill.equals(fill) == false) return false;
			if(o.fill_darker == null ? fill_darker != null : o.fill_darker.equals(fill_darker) == false) return false;
			if(o.horizontal_fade != horizontal_fade) return false;
			return true;
		}

		public int hashCode() {
			// Product of radius, stroke and the three color channels, ORed with flag bits for null
			// fill (2), null fill_darker (1) and fade (4). Fill values are left out, which keeps
			// equal keys at equal hashes. E.g. r=8, s=1, color (10,20,30), no fills: 48000|2|1 =
			// 48003.
			return (int)(   radius * stroke * color.getRed()  * color.getBlue() *  color.getGreen() )
					| (fill == null ? 2 : 0)
					| (fill_darker == null ? 1 : 0)
					| (horizontal_fade ? 4 : 0);
		}
	}
}
