/*
 * Paints a module button: a frame icon with a volume icon drawn over it at the panel's offset,
 * both scaled to the panel width, and then lets the parent panel paint.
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

public class VolumesAnimatedPanel extends AnimatedPanel
{
	
	public VolumesAnimatedPanel(int size)
	{
		super(size);
	}
// images
	ImageIcon pg;
	Image  pg_frame,pg_dude1;
	
	public void paintComponent( Graphics g )
	{
		 Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// The icons load once, on the first paint, and stay in the fields for later paints.
		if (pg==null)
		{
			pg = ResApp.loadIcon("module_button_frame_110.png");
			pg_frame=pg.getImage();
			pg_dude1 = ResApp.loadIcon("3dimg_110.png").getImage();
		}
		Dimension thisSize=getSize();
		// Scale is panel width over 160, or over 200 in small Y mode; a 110 pixel icon on an 80
		// pixel wide panel draws 55 pixels wide.
		double zoomfactor=thisSize.width/160.0;
		if (UITools.isInSmallYMode()) zoomfactor=thisSize.width/200.0;
		g.drawImage(pg_frame, offset_x,offset_y,(int)(pg_frame.getWidth(null)*zoomfactor),(int)(pg_frame.getHeight(null)*zoomfactor) , null);
		if( m_HeiluFrame > 0  ) g.drawImage(pg_dude1,offset_x,offset_y,(int)(pg_dude1.getWidth(null)*zoomfactor),(int)(pg_dude1.getHeight(null)*zoomfactor) , null);
		else g.drawImage(pg_dude1,offset_x,offset_y,(int)(pg_dude1.getWidth(null)*zoomfactor),(int)(pg_dude1.getHeight(null)*zoomfactor) , null);
		
		// The parent paints last, so anything it draws lands over the images.
		super.paintComponent( g );
	}

}
