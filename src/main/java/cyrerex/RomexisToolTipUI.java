/*
 * Tooltip UI that draws either an Image held in the owning component's CYREREX_TOOLTIP_IMAGE
 * client property or a stretched shadow border, then the base tooltip painting one pixel in. One
 * shared instance from createUI serves all tooltips. getPreferredSize and paint check the same
 * property, so the size reserved matches what is drawn.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import cyrerex.icons.Icons;

public class RomexisToolTipUI extends BasicToolTipUI implements AncestorListener {

    private static RomexisToolTipUI m_Instance = new RomexisToolTipUI();
    public static ComponentUI createUI(JComponent c) { return m_Instance; }
    
    private static Image borderShadow = ImageFactory.loadImage(Icons.class, "popup_border_shadow.png");
    private static Image fixedBorderShadow = ImageFactory.loadImage(Icons.class, "popup_fixed_border_shadow.png");
    
    /**
     * After the shared font and colors are applied, an 11-point font is derived and the tooltip is
     * made non-opaque.
     */
    public void installUI(JComponent c) {
       	super.installUI(c);
       	RomexisLookAndFeel.setFontAndColor(c);
       	c.setFont(c.getFont().deriveFont(11f));
       	if (c instanceof JToolTip) {
       		((JToolTip)c).setOpaque(false);
       	}
    }
    
    public void ancestorAdded(AncestorEvent e) { }

	public void ancestorRemoved(AncestorEvent event) { }

	public void ancestorMoved(AncestorEvent event) { }
    
	public Dimension getPreferredSize(JComponent c) {
		Object img = null;
		JComponent comp = ((JToolTip)c).getComponent();
		if (comp != null) {
			img = comp.getClientProperty("CYREREX_TOOLTIP_IMAGE");
		}
		// An Image in the component's CYREREX_TOOLTIP_IMAGE property replaces the text, with 8
		// pixels added for the frame and shadow.
		if (img != null && img instanceof Image) {
			Dimension d = new Dimension(((Image)img).getWidth(null), ((Image)img).getHeight(null));
			d.width += 8;
			d.height += 8;
			return d;
		}
		// Text tooltips grow 2 pixels wide and 3 high, so an 80x16 basic size becomes 82x19.
		Dimension d = super.getPreferredSize(c);
		d.width += 2;
		d.height += 3;
		return d;
	}
	
	/**
	 * Static and set only around super.paint, so a nested paint call on any tooltip returns
	 * without drawing.
	 */
	private static boolean recurse = false;
	public void paint(Graphics g, JComponent c) {
		if (recurse) {
			System.out.println("ToolTipUI:recurse");
			return;
		}
		Object img = null;
		JComponent comp = ((JToolTip)c).getComponent();
		if (comp != null) {
			img = comp.getClientProperty("CYREREX_TOOLTIP_IMAGE");
		}
		if (img != null && img instanceof Image) {
			g.drawImage((Image)img, 1, 1, null);
			g.setColor(Color.GRAY);
			// The gray frame leaves the 8 extra pixels at right and bottom: a 100x50 image gives a
			// 108x58 tooltip and a frame from (0,0) to (100,50).
			g.drawRect(0, 0, c.getWidth()-8, c.getHeight()-8);
		} else {
			boolean fixed = false;
			// If the owning component returns a non-null tooltip location for a synthetic event at
			// 0,0, the tooltip counts as fixed and uses the alternate shadow image.
			if (comp != null && comp.getToolTipLocation(new MouseEvent(comp, 0, 0, 0, 0, 0, 0, false)) != null) {fixed = true;}
			Image border = !fixed ? borderShadow : fixedBorderShadow;
			g.drawImage(ImageFactory.strechImage(border, 8, 16, 10, 16, c.getWidth(), c.getHeight(), true, null, null), 0, 0, null);
		}
		recurse  = true;
		// Opacity is cleared for the base paint and restored after it, and the translate moves the
		// base painting one pixel into the frame.
		boolean isOpaque = c.isOpaque();
		c.setOpaque(false);
		g.translate(1, 1);
		super.paint(g, c);
		c.setOpaque(isOpaque);
		recurse = false;
	}
}
