/*
 * Paints an opaque panel with a vertical gradient from white at the top to UITools.DARK_BLUE, and
 * lays out its children left to right.
 */
package torrotor.jawtracking;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import belsatec.uikit.UITools;

public class GradientPanel extends JPanel  {

	// create the GradientPanel
	public GradientPanel() {
		super();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		this.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		this.setAlignmentY(JComponent.TOP_ALIGNMENT);
		setBorder(BorderFactory.createEmptyBorder());
		setOpaque(true);
	}
	
	@Override
	protected void paintComponent(Graphics g)  {
		super.paintComponent(g);
		int h = this.getHeight();
        int w = this.getWidth();
        // The gradient runs from y 0 to y 200 whatever the panel's height. This GradientPaint is
        // acyclic, so on a 500-pixel panel the rows from 200 down are solid dark blue.
        GradientPaint gradient = new GradientPaint(0, 0, Color.WHITE,
        		0, 200, UITools.DARK_BLUE);
        if (g instanceof Graphics2D)  {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setPaint(gradient);
            g2d.fillRect( 0 ,0, w,  h);
            
        }
	}

}
