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
 * The picture on the start page of the patient files module: the module frame with the files
 * icon, scaled to the panel's width like the other modules' pictures.
 */
public class FilesAnimatedPanel extends AnimatedPanel
{
	
	public FilesAnimatedPanel(int size)
	{
		super(size);
	}
// images
	ImageIcon pg;
	Image  pg_frame,pg_files;
	
	public void paintComponent( Graphics g )
	{
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// loaded on the first paint
		if (pg==null)
		{
			pg = ResApp.loadIcon("module_button_frame_110.png");
			pg_frame=pg.getImage();
			pg_files = ResApp.loadIcon(ResApp.ICON_TB_FILES_100).getImage();
		}
		Dimension thisSize=getSize();
		// scaled to the panel width against a 160-pixel base, 200 in small-Y mode
		double zoomfactor=thisSize.width/160.0;
		if (UITools.isInSmallYMode()) zoomfactor=thisSize.width/200.0;
		// The frame is drawn first so the files icon lies on top of it at the same offset.
		g.drawImage(pg_frame, offset_x,offset_y,(int)(pg_frame.getWidth(null)*zoomfactor),(int)(pg_frame.getHeight(null)*zoomfactor) , null);
		g.drawImage(pg_files,offset_x,offset_y,(int)(pg_files.getWidth(null)*zoomfactor),(int)(pg_files.getHeight(null)*zoomfactor) , null);
		
		// The superclass paints after the pictures, so its drawing lies over them.
		super.paintComponent( g );
	}

}
