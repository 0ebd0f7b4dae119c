/*
 * Draws the module frame image and the cadcam icon on top of it, both scaled to the panel width
 * and placed at the inherited offsets.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;

import belsatec.res.app.ResApp;
import belsatec.uikit.UITools;

/**
 * Animated panel showing the CAD/CAM module icon.
 */
public class CadCamAnimatedPanel extends AnimatedPanel {
 
	public CadCamAnimatedPanel(int frames) {
		super(frames);
	} // CadCamAnimatedPanel()
	
	
	ImageIcon pg;
	Image pg_frame;
	Image pg_dude1;

	public void paintComponent(Graphics g1) {
		final Graphics2D g = (Graphics2D) g1;
		
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		// The icons are loaded once, on the first paint, and kept in fields for later repaints.
		if (pg == null) {
			pg = ResApp.loadIcon("module_button_frame_110.png");
			pg_frame = pg.getImage();
			pg_dude1 = ResApp.loadIcon("cadcam_110.png").getImage();
		}
		
		Dimension d = getSize();
		// Images are scaled by width/160, or width/200 in small-Y mode; a 200-pixel-wide panel
		// gives 1.25, or 1.0 in small-Y mode.
		double scale = d.width / 160.0;
		if (UITools.isInSmallYMode()) scale = d.width / 200.0;
			
		g1.drawImage(pg_frame, 
				offset_x, offset_y, (int) (pg_frame.getWidth(null) * scale), (int) (pg_frame.getHeight(null) * scale), null);	
		
		Image pg = pg_dude1;
		if (m_HeiluFrame > 0) {
			g1.drawImage(pg, 
					offset_x, offset_y, (int) (pg.getWidth(null) * scale), (int) (pg.getHeight(null) * scale), null);
		} else {
			g1.drawImage(pg, 
					offset_x, offset_y, (int) (pg.getWidth(null) * scale), (int) (pg.getHeight(null) * scale), null);	
		}
		
		// Called last; as the panel is not opaque, the superclass does not fill its background
		// over the images just drawn.
		super.paintComponent(g1);
		
	}

	
}
