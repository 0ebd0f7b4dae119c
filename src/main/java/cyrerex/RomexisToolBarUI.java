/*
 * Toolbar UI built on Metal's that forces rollover mode and restyles child buttons for it.
 * createUI makes a new instance per toolbar, and installUI sets JToolBar.isRollover after the base
 * install. setBorderToRollover, called by the base toolbar UI for rollover buttons, turns rollover
 * on, drops content-area fill and focus painting, and sets a 2-pixel margin.
 */
package cyrerex;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToolBarUI;

/**
 * Replacement for MetalToolBarUI.
 * Resets possible non-rollover buttons into rollover.
 */

public class RomexisToolBarUI extends MetalToolBarUI {

    /**
     * This one Insets object is passed to setMargin on every button of the toolbar.
     */
    private Insets insets = new Insets(2,2,2,2);
    
    public static ComponentUI createUI(JComponent c) {
        return new RomexisToolBarUI();
    }

	public void installUI(JComponent c) {
		super.installUI(c);
    	c.putClientProperty("JToolBar.isRollover", Boolean.TRUE);
    }
    
    public void paint(Graphics g, JComponent c) {
    	super.paint(g,c);
    	int x1 = 0;
    	if (c instanceof JToolBar) {
    		((JToolBar)c).getOrientation();
    	}
    }

    protected void setBorderToRollover(Component c) {
        if ( c instanceof AbstractButton ) {
            AbstractButton b = (AbstractButton)c;
            if (!b.isRolloverEnabled()) {b.setRolloverEnabled(true);}
            if (b.isContentAreaFilled()) {b.setContentAreaFilled(false);}
            if (b.isFocusPainted()) {b.setFocusPainted(false);}
            b.setMargin(insets);
        } 
    }


}
