/*
 * Saves the image control's current rendering, cropped to the view's on-screen image area, as a
 * PNG file. The whole control is painted into an off-screen image of the control's size, a
 * sub-image starting at the work area's origin is copied into an output sized to the smaller of
 * the work area and the control, and that output is written with ImageIO.
 */
package renvitec.smiledesign;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import belsatec.ui.ImageControl;

import sellemex.tools.ImageView;

public class SmileDesignProjectExport {
	
	private final SmileDesignUI m_UI;
	
	public SmileDesignProjectExport(SmileDesignUI ui) {
		m_UI = ui;
	}
	
	public void onExportImage() {
		onExportImage(null);
	}
	
	/**
	 * A null name yields a timestamped default; any other name gets ".png" appended unless it
	 * already ends with it.
	 */
	public void onExportImage(String fileName) {
		Date date = Calendar.getInstance().getTime();
		// The pattern uses hh, a 12-hour clock, so names have no AM/PM marker.
		String timeStamp = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss").format(date);	
		final ImageControl ctrl = m_UI.getImageControl();
		ImageView view = ctrl.getImageView();
		Dimension dim = ctrl.getSize();
		Rectangle rectWorkArea = view.getScreenImageSize();
				
		int screenWidth = (int) rectWorkArea.getWidth();
		int screenHeight = (int) rectWorkArea.getHeight();
		
		int imageWidth = view.getImageWidth();
		int imageHeight = view.getImageHeight();
		
		final int width = dim.width;
		final int height = dim.height;
		
		// Painting the control into an off-screen ARGB image captures what it shows on screen,
		// transparent where nothing is drawn.
		BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics break_g = bufferedImage.getGraphics();
		ctrl.paint(break_g);
		break_g.dispose();
		
		// The output never exceeds the control, even if the work area reaches past it.
		final int imgWidth = (int) Math.min(rectWorkArea.width, dim.getWidth());
		final int imgHeight = (int) Math.min(rectWorkArea.height, dim.getHeight()) + 0;
		int bx = rectWorkArea.x;
		int by = rectWorkArea.y;
		// clamp the origin to non-negative coordinates
		bx = Math.max(0, bx);
		by = Math.max(0, by);
		
		// Example: a 1000x800 control with the work area at (100,50) gives w 900 and h 750, and
		// the next step turns them into min(999, 899) = 899 and min(799, 749) = 749.
		int w = Math.max(0, bufferedImage.getWidth() - bx);
		int h = Math.max(0, bufferedImage.getHeight() - by);
	
		w = Math.min(bx + w - 1, bufferedImage.getWidth() - bx - 1);
		h = Math.min(by + h - 1, bufferedImage.getHeight() - by - 1);
		
		BufferedImage outputImage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics g = outputImage.getGraphics();
		((Graphics2D) g).addRenderingHints( new RenderingHints( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY ));
		((Graphics2D) g).addRenderingHints( new RenderingHints( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON ));
		((Graphics2D) g).addRenderingHints( new RenderingHints( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC ));
		System.out.println("ExportImage: ctrl dim : "+dim.getWidth()+","+dim.getHeight());
		System.out.println("ExportImage: img dim : "+bufferedImage.getWidth()+","+ bufferedImage.getHeight());
		System.out.println("ExportImage: work area size: : ("+
				rectWorkArea.getX()+","+rectWorkArea.getY()+")("+width+","+height+")");
		System.out.println("subImage: ("+bx + ","+by+")("+w+","+h+")");
		// Skipped when the crop is empty, since getSubimage rejects a zero size; the output is
		// then written fully transparent. Parts beyond the output's size are clipped.
		if (w > 0 && h > 0) {
			g.drawImage(bufferedImage.getSubimage(bx, by, w, h), 0, 0, null);
		}
		g.dispose();
		String exportFile = "romexis_smiledesign_export_"+timeStamp+".png";
		if (fileName != null) {
			exportFile = fileName;
			if (!fileName.endsWith(".png")) {
				exportFile+=".png";
			}
		}
		// A relative name resolves against the process's working directory.
		File file = new File(exportFile);
		// Write errors are only printed; the caller is never told the export failed.
		try {
			ImageIO.write(outputImage, "png", file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("SmileDesign exported to file: "+file.getAbsolutePath());
	}
}
