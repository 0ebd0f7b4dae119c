/*
 * Renders a decoded image, with its annotations, through an ImageView into a new BufferedImage. It
 * first picks the source (cropped or full), the output size and the pixel type. It may then attach
 * temporary text annotations, paints, and afterwards marks those annotations with status 3. Font
 * sizes start from a setting in points, which is converted to millimetres and then to pixels with
 * the image's calibration scale.
 */
package renvitec.tools;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Annotation;

public class ImagePaintTools {

	/**
	 * Millimetres per typographic point, close to 25.4 / 72.
	 */
	static double m_PointInMM = 0.3527;
	
	/**
	 * For example, a setting of 12 with a calibration scale of 0.1 gives 12 * 0.3527 / 0.1 + 0.5 =
	 * 42.824, which is cast to 42. The 0.5 makes the cast round to the nearest value.
	 */
	public static int getScaledFontSize(CDecodedImage dcmImage) {
		
		int fontSize = RxSettings.getGN(203, 12);
		// A configured size below 1 falls back to 12.
		if (fontSize < 1)
			fontSize = 12;
		
		return (int)(fontSize * m_PointInMM / dcmImage.getCImage().getCalibScale() + 0.5);
	}
	
	public static BufferedImage getPaintedImage(CDecodedImage decodedImage, ImageView imgPanel) {
		// Uses no mm scaling (-1.0), no info text, the full display image and the default pixel
		// type. The color variant below forces RGB output.
		return getPaintedImage(decodedImage, imgPanel, -1.0, getScaledFontSize(decodedImage), false, false, false, false);
	}
	
	public static BufferedImage getPaintedImageColor(CDecodedImage decodedImage, ImageView imgPanel) {
		return getPaintedImage(decodedImage, imgPanel, -1.0, getScaledFontSize(decodedImage), false, false, true, false);
	}
	
	public static BufferedImage getPaintedImage(CDecodedImage decodedImage, ImageView imgPanel, double scaleMM,
												int fontSize, boolean addInfoText, boolean useCropped, boolean saveColor, boolean saveBW) {
		BufferedImage rawImage = null;
		if (useCropped)
			rawImage = decodedImage.getCropImage(false);
		else
			rawImage = decodedImage.getDisplayImage(false);
		
		
		int imgWidth = rawImage.getWidth();
		int imgHeight = rawImage.getHeight();
		// The type comes from getImage() and not from rawImage, so the cropped and full paths
		// choose the same type.
		int imgType = decodedImage.getImage().getType();
		
		CImage cimage = decodedImage.getCImage();
		
		/* scale the output to the requested pixel size in mm */
        double sizeRatio = -1;
        if (scaleMM > 0.0) {
        	double mmPerPix = cimage.getPixelSize_mm();
        	// This only shrinks the image: it applies when a source pixel is finer than the
        	// requested size. For example, pixels of 0.1 mm with scaleMM 0.2 give a ratio of 0.5,
        	// so 2000x1000 becomes 1000x500. A ratio at or below 0.001 leaves the size unchanged
        	// and also skips setImageScale below.
        	if (mmPerPix > 0.0 && mmPerPix < scaleMM) {
	        	sizeRatio = mmPerPix / scaleMM;
	        	if (sizeRatio > 0.001) {
		        	imgWidth = (int)(imgWidth * sizeRatio );
		        	imgHeight = (int)(imgHeight * sizeRatio );
	        	}
        	}
        }

		// 16-bit gray output is turned into 8-bit gray.
		if (imgType == BufferedImage.TYPE_USHORT_GRAY)
			imgType = BufferedImage.TYPE_BYTE_GRAY;
		
		// For custom layouts, a bit depth of 16 or less becomes 8-bit gray and anything deeper
		// becomes RGB.
		if (imgType == BufferedImage.TYPE_CUSTOM)
			if (ImageTools.getBitDepth(rawImage) <= 16)
				imgType = BufferedImage.TYPE_BYTE_GRAY;
			else
				imgType = BufferedImage.TYPE_INT_RGB;
		
		if (saveColor)
			imgType = BufferedImage.TYPE_INT_RGB;
		
		// std.bw.16bit is Bad
		if (saveBW)
			imgType = BufferedImage.TYPE_BYTE_GRAY;
		
		BufferedImage paintImage = new BufferedImage(imgWidth, imgHeight, imgType);
		// The view size is set to the final output size, so the painting fills paintImage exactly.
		imgPanel.setViewSize(imgWidth, imgHeight);
		if (saveBW)
			imgPanel.setIsBW(true);
		
		// Starts the render with no cached shapes and no selected annotations.
		imgPanel.resetAnnotationShapes();
		imgPanel.deselectAnnotations();
		
		if (sizeRatio > 0.001)
			imgPanel.setImageScale( sizeRatio );
		
		
		Graphics2D g = paintImage.createGraphics();
		String imgDescription = null;
		Annotation patientIdAnnotation = null;
		Annotation captureInfoAnnotation = null;
		
		// Below 6 pixels, no font is set, printing mode is not switched on, and no info text is
		// added.
		if (fontSize >= 6) {
			Font afont = new Font("afont", Font.PLAIN, fontSize);
			g.setFont(afont);
			
			imgPanel.setIsPrinting(true);
	
			// Info text goes only on the full image, never on a crop.
			if (addInfoText && !useCropped) {
				
				imgDescription = cimage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
				String imgParamString = cimage.getImageParamString();
				
				int fontHeight = fontSize;
				int firstX = 0;
				int firstY = 0;
					
				if (imgDescription != null || imgParamString != null) {
					// Uses the measured height of "X" in this font. If there is no text to place,
					// fontHeight stays at fontSize.
					fontHeight = (int) g.getFontMetrics(afont).getStringBounds("X", g).getHeight();
				}
				
				if (imgDescription != null && imgDescription.length() > 0) {		
					patientIdAnnotation = new Annotation();
					
					patientIdAnnotation.setAnnotationType(11);
					// Placed at the top-left corner as a zero-length annotation that carries the
					// image comment.
					patientIdAnnotation.setX1(firstX);
					patientIdAnnotation.setY1(firstY);
					patientIdAnnotation.setX2(firstX);
					patientIdAnnotation.setY2(firstY);
					patientIdAnnotation.setAnnotationText(imgDescription);
					patientIdAnnotation.setClean();
					
					CAnnotation cAnnotationPID = new CAnnotation(patientIdAnnotation, null);
					cAnnotationPID.setSelected(true);
					
					// Adding it to the image's annotation list is what lets paintImage draw it.
					cimage.addAnnotation(cAnnotationPID);
				}
				
		        if (imgParamString != null && imgParamString.length() > 0) {

					captureInfoAnnotation = new Annotation();
					
					captureInfoAnnotation.setAnnotationType(11);
					captureInfoAnnotation.setX1(firstX);
					// Placed one font height above the bottom of the output. For example, an
					// output height of 500 with a font height of 14 gives y = 486. The height used
					// is the scaled one.
					captureInfoAnnotation.setY1(imgHeight - fontHeight);
					captureInfoAnnotation.setX2(firstX);
					captureInfoAnnotation.setY2(imgHeight - fontHeight);
					captureInfoAnnotation.setAnnotationText(imgParamString);
					captureInfoAnnotation.setClean();
					
					CAnnotation cAnnotationCI = new CAnnotation(captureInfoAnnotation, null);
					cAnnotationCI.setSelected(true);					
					cimage.addAnnotation(cAnnotationCI);
				}
			}
		}
		
		// The cropped path paints only the crop rectangle, and the full path paints the whole
		// view.
		if (useCropped)
			imgPanel.paintImage(g, decodedImage.getCropRectangle(), false);
		else
			imgPanel.paintImage(g, null, false);
		
		g.dispose();
		imgPanel.resetAnnotationShapes();
		// mark the temporary text annotations as deleted
		if (patientIdAnnotation != null) {
			// The annotations stay attached to cimage, and only this status marks them as no
			// longer wanted.
			patientIdAnnotation.setStatus(3);
			patientIdAnnotation.setClean();
		}
		
		if (captureInfoAnnotation != null) {
			captureInfoAnnotation.setStatus(3);
			captureInfoAnnotation.setClean();
		}
        
        return paintImage;
	}
}
