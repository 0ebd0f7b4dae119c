/*
 * Displays one decoded image, or an empty template slot standing in for one, inside a Swing
 * component, with zoom, scrolling, annotation editing, a magnifier lens and implant overlays.
 * makeScaledImage scales the decoded image's display image by m_ZoomFactor through
 * ImageTools.bilinearScale into m_ScaledImage. That buffer becomes m_ScreenImage either directly
 * or through a pseudocolor pass, and paintImage draws it at m_Offset before painting annotations
 * and implants on top. Mouse positions become image pixels by subtracting m_Offset and dividing by
 * the zoom, and the start, drag and finish annotation methods rely on that conversion. Setting the
 * buffers to null makes the next paint rebuild them, and checkOffset clamps m_Offset and reports
 * it to registered listeners.
 */
package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JComponent;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iclient.IOffsetListener;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ToothMask;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.TemplateImage;

import solmetra.types.CPatient;

public class ImageView 
{
	/**
	 * Values for the type_zoom argument of zoom and newzoom. IN and OUT step through ZOOM_FACTORS
	 * and ACTUAL sets the factor to 1.0. FIT_WIDTH sets the factor once to view width divided by
	 * image width, without turning on fit-width mode.
	 */
	public static final int TYPE_ZOOM_IN  = 1;
	public static final int TYPE_ZOOM_OUT = 2;
	public static final int TYPE_ZOOM_ACTUAL = 3;
	public static final int TYPE_ZOOM_FIT_WIDTH = 4;
	
	/**
	 * Font for the caption that paintAnnotation draws above type 51 annotations; it is public so
	 * callers can replace it.
	 */
	public Font m_PrintCropFont = new Font("default", Font.PLAIN, 12);


	// colors
	private static final Color COLOR_SELECTION=new Color(196,207,230);
	/**
	 * This field is not final. paintImage swaps it to COLOR_SELECTION while drawing the date and
	 * evaluation text of a selected view, then sets it back to white. Because it is static, every
	 * view sees the swap while it lasts.
	 */
	private static Color COLOR_TEXT_BG=Color.WHITE;
	private static final Color COLOR_TEXT     =new Color( 20, 20, 20);

	// fonts
	public static Font m_IntraNavigatorPanelFont;
	/**
	 * initFonts creates these fonts only when both configured sizes are at least 10. While they
	 * are null, text annotations are drawn in whatever font the Graphics already has.
	 */
	private static Font m_AnnotationFont;
	private static Font m_MeasurementFont;
	
	/**
	 * Static, so initFonts reads the settings once per process for all views rather than once per
	 * view.
	 */
	private static boolean m_FontsInitialized = false;
	
	/**
	 * Template slot this view stands for. When it is set and no decoded image is attached,
	 * paintImage and setViewImage take the decoded image of its topmost study image, or draw the
	 * placeholder if there is none.
	 */
	private CTemplateImage m_CTemplateImage;
	private CDecodedImage  m_CDImage;	// never freed by ImageView. DO NOT MODIFY!!

	/**
	 * TYPE_INT_RGB copy of the display image at m_ZoomFactor; null means it is rebuilt on the next
	 * paint. Its size bounds checkOffset, pointInImage and moveAnnotation, so while it is null
	 * those checks are skipped or use fallbacks.
	 */
	private BufferedImage  m_ScaledImage;
	private BufferedImage  m_BlurredImage;
	/**
	 * Buffer that paintImage draws. For plain images it is the same object as m_ScaledImage; for
	 * pseudocolored images it is a separate TYPE_INT_ARGB buffer of the same size, filled by the
	 * pseudocolor mapping.
	 */
	protected BufferedImage  m_ScreenImage;
	public boolean		m_ImagePainted;	// m_ScreenImage was painted to view

	/**
	 * Annotation being drawn between startAnnotation and finishAnnotation. It is not in the
	 * image's annotation list until finishAnnotation adds it and then clears this field.
	 */
	private CAnnotation    m_NewAnnotation;
	
	/**
	 * Cursor outline in view coordinates relative to m_Offset; setImplantCursorShape sets it and
	 * paintImage draws it in red after the annotations.
	 */
	private RectangularShape    m_ImplantShape;
	/**
	 * Implant overlays drawn by paintImplants and hit-tested by selectImplant; updateImplants
	 * replaces the whole vector.
	 */
	private Vector<ImplantShape2D>  m_Implants = new Vector<ImplantShape2D>();

	/**
	 * Transparent ARGB overlay the size of m_ScreenImage. paintImplants reuses it while the size
	 * stays the same and clears it before drawing the implants again.
	 */
	private BufferedImage m_PlanImage;
	private BufferedImage m_OrigPlanImage;

	/**
	 * Zoom steps. getNextZoomInFactor scans from the end towards the start and takes the first
	 * entry larger than the current factor; getNextZoomOutFactor scans from the start and takes
	 * the first smaller one. From 1.0, zooming in gives 1.05 and zooming out gives 0.975. At 5.0
	 * no entry is larger, so zooming in returns false and nothing changes.
	 */
	private static final double[] ZOOM_FACTORS=
	{
		5.0,4.95,4.9,4.85,4.8,4.75,4.7,4.65,4.6,4.55,4.5,4.45,4.4,4.35,4.3,4.25,4.2,4.15,4.1,4.05,
		4.0,3.95,3.9,3.85,3.8,3.75,3.7,3.65,3.6,3.55,
		3.5,3.45,3.4,3.35,3.3,3.25,3.2,3.15,3.1,3.05,
		3.0,2.95,2.9,2.85,2.8,2.75,2.7,2.65,2.6,2.55,
		2.5,2.45,2.4,2.35,2.3,2.25,2.2,2.15,2.1,2.05,
		2.0,1.95,1.9,1.85,1.8,1.75,1.7,1.65,1.6,1.55,
		1.5,1.45,1.4,1.35,1.3,1.25,1.2,1.15,1.1,1.05,
		1.000,0.975,0.95,0.925,0.9,0.875,
		0.85,0.825,0.8,0.775,0.75,0.725,
		0.7,0.675,0.65,0.625,
		0.6,0.575,0.55,0.525,
		0.5,0.475,0.45,0.425,
		0.4,0.375,0.35,0.325,
		0.3,0.275,0.25,0.225,
		0.2,0.175,0.15,0.125,0.1,
		0.75,0.5, 0.25
	};

	/**
	 * Screen pixels per image pixel. In fit or fit-width mode, makeScaledImage recomputes it from
	 * m_Bounds on each rebuild, so a value set here does not survive while either flag is on.
	 */
	private double   m_ZoomFactor=1.0;
	/**
	 * Any explicit zoom or setImageScale clears both fit flags, and zoomToFit and zoomToFitWidth
	 * each clear the other.
	 */
	private boolean  m_ZoomToFit;
	private boolean  m_ZoomToFitWidth;
	private boolean  m_ShowAnnotations=true;
	private boolean  m_ShowMeasurements=true;
	/**
	 * When set and the view is selected, paintImage draws a highlight band behind the image and a
	 * rounded frame around it, and paintTemplateImage draws blue frames instead of black ones.
	 */
	private boolean m_PaintSelection;
	private boolean  m_PaintImageDate;
	/**
	 * Printing suppresses the date, evaluation and image-count text, and paintAnnotations then
	 * leaves antialiasing on. Printing and black-and-white mode both skip the green selection
	 * highlight, and black-and-white mode draws annotations in white.
	 */
	private boolean  m_IsPrinting;
	private boolean  m_IsBW;
	/**
	 * In export mode, paintAnnotations skips type 9 annotations.
	 */
	private boolean  m_IsInExportMode = false;
	/**
	 * When true, paintAnnotations paints nothing but type 51 annotations; when false, type 51
	 * annotations are hidden.
	 */
	private boolean  m_ShowPrintCrop = false;
	
	private final AffineTransform  m_AtxScale   = new AffineTransform();
	/**
	 * Set to a translation by m_Offset on each paintImage call. The caller's transform is saved
	 * first and restored at the end of a full paint.
	 */
	private final AffineTransform  m_AtxTrans   = new AffineTransform();
	
	/**
	 * checkOffset keeps at least 10 pixels of the scaled image inside the view. makeScaledImage
	 * treats an offset of exactly (0,0) as not yet placed and aligns the image.
	 */
	private final Point    m_Offset   = new Point(0,0);	// draw buffer offset to view; marks the top-left corner of the m_ScaledImage
	/**
	 * startScroll reports that scrolling is possible when at least one coordinate is negative,
	 * that is, when the scaled image is larger than the view on that axis.
	 */
	private final Point    m_ScrollMin= new Point(0,0);	// ruling of min possible scroll positions - 0 or -(m_ScaledImage.Width-View.Weidth)
	/**
	 * View size in pixels. setParent, getImageScale and paintImage copy the parent component's
	 * bounds into it; setViewSize changes just width and height.
	 */
	private final Rectangle m_Bounds   = new Rectangle(0, 0, 100, 100);
	
	private JComponent m_ParentComponent;
	/**
	 * Reference point for contrast optimization. makeScaledImage passes a clone of it to
	 * Histogram, and skips the recomputation while it is null.
	 */
	private Point	m_LastPointOptimizeContrast = null;
	
	/**
	 * Alignment codes: 1 puts the image at the left or top, 2 at the right or bottom, and anything
	 * else centers it. paintTemplateImage overwrites both fields from the template before drawing.
	 */
	private int m_AlignmentX;
	private int m_AlignmentY;
	
	/**
	 * Text height cached the first time a selected view paints its date frame; -1 means it has not
	 * been measured yet.
	 */
	private int m_nTextHeight = -1;
	/**
	 * getROI_ID hands out -1, -2, -3 and so on, one lower on each call.
	 */
	private int m_ROIcounter = -1;
	/**
	 * One-shot flag: it makes the next setImageScale rebuild even when the scale equals the
	 * current one, then resets itself.
	 */
	private boolean m_ForceScaleRecalculation = false;


	/**
	 * Implant picked by the last selectImplant. moveImplant moves it, and deleteActivatedImplants
	 * clears this field.
	 */
	private ImplantShape2D m_AttachedImplant = null;

	private static final boolean DEBUG=true;

	/**
	 * Buffers start as null and are built on the first paintImage or getDisplayImage call.
	 */
	public ImageView(CDecodedImage img)
	{
		m_CDImage = img;
	}
	
	public ImageView(CTemplateImage tmpImg)
	{
		m_CTemplateImage = tmpImg;
		// A template without any study image leaves m_CDImage null, and paintImage then draws the
		// template placeholder instead.
		CStudyImage cs = m_CTemplateImage.getTopmostStudyImage();
		if(cs!=null)
			m_CDImage = cs.getCDecodedImage();
		
		m_AlignmentX = m_CTemplateImage.getTemplateImage().getAlignmentX();
		m_AlignmentY = m_CTemplateImage.getTemplateImage().getAlignmentY();	
	}
 
	/** attach a new CDecodedImage to this ImageView; ImageView DOES NOT free the CDecodedImage upon detach/view destruction */
	public void setViewImage(CDecodedImage i)
	{
		if(DEBUG) if(m_CDImage!=null && i==null)
			System.out.println("ImageView:setViewImage:detaching image from view:"+m_CDImage.getImageID());
		m_CDImage   = i;
		// Dropping both buffers and the painted flag makes the next paint rebuild at the current
		// zoom; m_Offset is kept.
		m_ScaledImage = null;
		m_ScreenImage = null;
		m_ImagePainted=false;
		// Passing null to a view whose template has more than one study image re-attaches the
		// topmost study image, so m_CDImage can be non-null again after this call.
		if(m_CTemplateImage!=null && i==null && 
				m_CTemplateImage.getCStudyImages()!=null && m_CTemplateImage.getCStudyImages().size()>1 )
			getTopmostImage(); // reset m_CDImage to the topmost CStudyImage in the list
		
		// Clears the selection on every annotation of the newly attached image.
		if(m_CDImage != null)
			deselectAnnotations();
	}
	public CTemplateImage getCTemplateImage()
	{
		return m_CTemplateImage;
	}

	public CDecodedImage getViewImage()
	{
		return m_CDImage;
	}
 
 	public BufferedImage getDisplayImage()
 	{
 		// A buffer set through setScaledImage that is the original image object itself is
 		// discarded here and replaced by a freshly scaled copy.
 		if(m_CDImage!=null && m_ScaledImage==m_CDImage.getOrigImage())
 			m_ScaledImage=null;
 		if(m_ScaledImage==null)
 			makeScaledImage(false);
 		return m_ScaledImage;
 	}
 
 	/** @return position (m_Offset) and size of the screen image */
	public Rectangle getScreenImageSize()
	{ 		
		if(m_ScreenImage!=null)
			return new Rectangle(m_Offset.x, m_Offset.y, m_ScreenImage.getWidth(), m_ScreenImage.getHeight());	
		// Without a screen buffer, the size is predicted with the same rounding makeScaledImage
		// uses: a 1001 pixel wide image at zoom 0.5 gives (int)(500.5 + 0.5) = 501.
		if(m_CDImage!=null)
		{
 			BufferedImage img = m_CDImage.getDisplayImage(true);	
			int width = (int) (img.getWidth()*m_ZoomFactor + 0.5);
			int height = (int) (img.getHeight()*m_ZoomFactor + 0.5);		
			return new Rectangle(m_Offset.x, m_Offset.y, width, height);	
		}		
		else
			return new Rectangle();	
	}
	

	public BufferedImage getScreenImage()
	{
		return m_ScreenImage;
	}

	public BufferedImage getBlurredImage()
	{
		return m_BlurredImage;
	}
	
	public void setBlurredImage(BufferedImage image)
	{
		m_BlurredImage = image;
	}


	/** @return may be null! */
	public CImage getCImage()
	{
		CImage img = null;
		if(m_CDImage!=null)
			img=m_CDImage.getCImage();
		return img;
	}

	public boolean isMirrored()
	{
		boolean ret = false;
		CImage img = getCImage();
		if(img!=null)
			ret=img.isMirrored();
		return ret;
	}

	public double getZoomFactor()
	{
		return m_ZoomFactor;
	}

	public Point getOffset()
	{
		return m_Offset;
	}
	
	public int getAlignmentX() {
		return m_AlignmentX;
	}

	public int getAlignmentY() {
		return m_AlignmentY;
	}
	

	public void setAlignmentX(int al) {
		m_AlignmentX = al;
	}

	public void setAlignmentY(int al) {
		m_AlignmentY = al;
	}
	

	public String getImageTitle()
	{
		if(m_CDImage==null)
			return null;
		String s=m_CDImage.getImageDateTime();
		// Read-only images get a suffix on the date-time title.
		if(m_CDImage.getCImage().isReadOnly())
			s+="  (Read Only)";
		return s;
	}

	public String getImageEval()
	{
		if(m_CDImage==null)
			return null;
		return m_CDImage.getEvaluationText();
	}

	public String getImageComment()
	{
		if(m_CDImage==null)
			return null;
		return getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
	}

	public int getImageWidth()
	{
		// The default of 1 keeps getImageScale from dividing by zero when neither a decoded image
		// nor a template is set.
		int width=1;
		if(m_CDImage!=null && m_CDImage.getImage()!=null )
			width=m_CDImage.getImage().getWidth();
		else if(m_CTemplateImage!=null)
			width=m_CTemplateImage.getWidth();
		return width;
	}
	public int getImageHeight()
	{
		int height=1;
		if(m_CDImage!=null && m_CDImage.getImage()!=null)
			height=m_CDImage.getImage().getHeight();
		else if(m_CTemplateImage!=null)
			height=m_CTemplateImage.getHeight();			
		return height;
	}
	
	 

	public double  getImageScale()
	{
		double scale=1.0;
		double w=getImageWidth();
		double h=getImageHeight();
		// Computes the fit factor without changing the zoom: an 800x600 view and a 1600x1000 image
		// give min(0.5, 0.6) = 0.5. As a side effect, it refreshes m_Bounds from the parent.
		if(m_ParentComponent!=null)
		{
			m_ParentComponent.getBounds(m_Bounds);
			scale=Math.min(m_Bounds.width/w,m_Bounds.height/h);
		}
		return scale;
	}

	public Rectangle getViewSize()	
	{ 
		return m_Bounds; 
	}

	public void setViewSize(int width, int height)
	{
		// x and y stay unchanged. Cached annotation shapes are dropped so they are rebuilt for the
		// new size.
		m_Bounds.width=width;
		m_Bounds.height=height;
		resetAnnotationShapes();
	}

	
	public void setForceScaleRecalculation()
	{
		m_ForceScaleRecalculation = true;
	}
	
	
	public void setImageScale(double scale)
	{
	 
		// Thumbnails keep their zoom, and the call is ignored.
		if(m_CDImage!=null && m_CDImage.getCImage().isThumbnail())
			return; // do not scale thumbnails
		
		// The 1e-4 tolerance avoids rebuilding for rounding noise. resized(true) runs first; it
		// drops the buffers and moves m_Offset to (0,0), so the next makeScaledImage re-aligns the
		// image at the new scale.
		if(m_ForceScaleRecalculation || Math.abs(scale-m_ZoomFactor)>1.e-4)
		{
			resized(true);
			m_ZoomFactor=scale;
			m_ZoomToFit=false;	// explicit scale or zoom resets 'zoom-to-fit' flag
			m_ZoomToFitWidth=false;
			m_ForceScaleRecalculation = false;
		}
	}

	/** dump actual coordinates to stdout, for debugging only */
	public void dumpPosition()
	{
		System.out.format("ImageView m_Offset (%d,%d) scale: %.2f m_ZoomFactor: %.2f m_Bounds(%d,%d) \n",
				m_Offset.x, m_Offset.y, getImageScale(), m_ZoomFactor, m_Bounds.width, m_Bounds.height);
	}

	public boolean getZoomToFit()
	{
		return m_ZoomToFit;
	}

	public boolean getZoomToFitWidth()
	{
		return m_ZoomToFitWidth;
	}
	
	public void setZoomToFit(boolean zoomToFit)
	{
		m_ZoomToFit=zoomToFit;
	}
	
	public void setZoomToFitWidth(boolean zoomToFitWidth)
	{
		m_ZoomToFitWidth=zoomToFitWidth;
	}

	public int getImageType()
	{
		int type=0;
		if(m_CDImage!=null)
			type = m_CDImage.getImageType();
		else if(m_CTemplateImage!=null)
			type = m_CTemplateImage.getImageType();
		return type;
	}

	public boolean isRGBImage()
	{
		if(m_CDImage!=null && (m_CDImage.getNumBands()==3 || m_CDImage.getNumBands()==4))
			return true;
		return false;
	}

	/** GUI weight for layout managers - decide, how many columns/rows image will occupy in displayed layout */
	public double getImageWeightX(LinkedList<CDecodedImage> images)
	{
		int imageType=0;
		if(m_CDImage!=null)
			imageType = m_CDImage.getImageType();
		else if(m_CTemplateImage!=null)
			imageType = m_CTemplateImage.getTemplateImage().getImageType();
		else
			return 1.0;
		double ret = 1.0;
		// Panoramic images weigh 4 by default. If the list holds panoramic images with a
		// non-negative slice attribute, the weight becomes this image's width times 4 over the
		// narrowest such width; for example, 3000 over 2000 gives 6.0. Otherwise, a widest-slot
		// attribute of 1 triples the weight to 12.
		if(imageType==CImage.TYPE_PAN)
		{
			ret = 4;
			if(m_CDImage!=null)
			{
				boolean havePan = false;
				int panW = 0;
				if(images!=null)
				{
					for(CDecodedImage d:images)
					{
						// Images with a negative slice attribute are left out of the
						// narrowest-width search.
						if(d.getCImage().getIntAttrib(CImage.AT_SMARTPAN_SLICE)<0)
							continue;
						if(d.getImageType()!=CImage.TYPE_PAN)
							continue;
						// A missing or non-positive width attribute falls back to the decoded
						// pixel width.
						int w = d.getCImage().getIntAttrib(CImage.AT_WIDTH);
						if(w<=0)
							w=d.getWidth();
						havePan=true;
						if(w<panW || panW==0)
							panW=w;
					}
				}
				if(havePan)		
				{
					// scale relative to the narrowest panoramic image in the list
					int w = m_CDImage.getCImage().getIntAttrib(CImage.AT_WIDTH);
					if(w<=0)
						w=m_CDImage.getWidth();
					ret =w*4.0/panW;
				}
				else if(m_CDImage.getCImage().getIntAttrib(CImage.AT_SMARTPAN_WIDEST_SLOT)==1)
					ret*=3;
			}
		}
		else if(imageType==CImage.TYPE_CEPH)
			ret = 3;
		else if(imageType==CImage.TYPE_PHOTO)
			ret = 2;
		else if(imageType==CImage.TYPE_CBCT)
			ret = 3;			
		else
		{
			// Other types are weighted by shape: landscape images get 2.0, portrait or square ones
			// 1.4.
			if(getImageWidth()> getImageHeight())
				ret=2.0;
			else
				ret=1.4;
		}
		return ret;
	}

	public double getImageWeightY(LinkedList<CDecodedImage> images)
	{
		int imageType=0;
		if(m_CDImage!=null)
			imageType = m_CDImage.getImageType();
		else if(m_CTemplateImage!=null)
			imageType = m_CTemplateImage.getTemplateImage().getImageType();
		else
			return 1.0;
		double ret = 1.0;
		if(imageType==CImage.TYPE_PAN)
			ret=3;
		else if(imageType==CImage.TYPE_CEPH)
			ret=3;
		else if(imageType==CImage.TYPE_PHOTO)
			ret=2;
		else if(imageType==CImage.TYPE_CBCT)
			ret=3;			
		else
		{
			// Mirror of the column rule: portrait images get 2.0 rows and landscape ones 1.4, so
			// the two weights together follow the image's aspect.
			double w= getImageWidth();
			double h= getImageHeight();
			if(h>w) 	// rotated intra or photo picture
				ret=2.0;
			else
				ret=1.4;
		}
		return ret;
	}

	public JComponent getParent()
	{
		return m_ParentComponent;
	}
	
	public void setParent(JComponent parent)
	{
		// Bounds are copied at once so that size-dependent calls work before the first paint.
		m_ParentComponent=parent;
		if(m_ParentComponent!=null)
			m_ParentComponent.getBounds(m_Bounds);
	}

	public boolean getShowAnnotationsMode()
	{
		return m_ShowAnnotations;
	}
	
	public void setShowAnnotationsMode(boolean mode)
	{
		m_ShowAnnotations=mode;
	}

	public boolean getShowMeasurementsMode()
	{
		return m_ShowMeasurements;
	}
	
	public void setShowMeasurementsMode(boolean mode)
	{
		m_ShowMeasurements=mode;
	}

	public void setPaintSelection(boolean selection)
	{
		m_PaintSelection=selection;
	}

	public void setPaintImageDate(boolean mode)
	{
		m_PaintImageDate=mode;
	}

	public void setIsPrinting(boolean printing)
	{
		m_IsPrinting=printing;
	}
	
	public void setIsExportMode(boolean exportMode)
	{	
		m_IsInExportMode = exportMode;
	}	
	
	public void setIsBW(boolean isBw)
	{
		m_IsBW = isBw;
	}
	
	/** select or deselect view, AND the underlaying TemplateImage or DecodedImage */
	public void setSelected(boolean flag)
	{
		if(m_CTemplateImage!=null)
			m_CTemplateImage.setSelected(flag);
		if(m_CDImage!=null)
			m_CDImage.setSelected(flag);
	}

	public void toggleSelection()
	{
		setSelected(!isSelected());
	}

	public boolean isSelected()
	{
		boolean ret = false;
		// When both exist, the decoded image's flag decides; the template's flag is used just for
		// an empty slot.
		if(m_CDImage!=null)
		{
			ret = m_CDImage.isSelected();
		}
		else if(m_CTemplateImage!=null)
		{
			ret = m_CTemplateImage.isSelected();
		}

		return ret;
	}

	/** zoom the image to fit the view */
	public void zoomToFit()
	{
		// Buffers are dropped only when fit mode switches on. The factor itself is computed by
		// makeScaledImage on the next paint.
		if(!m_ZoomToFit)
		{
			resized(true);
			m_ZoomToFit=true;
		}
		m_ZoomToFitWidth=false; // forget restrict setting
	}
	
	/** zoom the image to fit the view width */
	public void zoomToFitWidth()
	{
		if(!m_ZoomToFitWidth)
		{
			resized(true);
			m_ZoomToFitWidth=true;
		}
		m_ZoomToFit=false; // forget restrict setting
	}
	
	public boolean newzoom (int absX, int absY, int type_zoom)
	{

		m_ZoomToFit=false;	// zoom resets 'zoom-to-fit' flag
		m_ZoomToFitWidth=false;
		
		// This is the image coordinate under the cursor at the old factor. After the factor
		// changes, it is recomputed with the same offset; the difference times the new factor is
		// how far the offset must move so the same image point stays under the cursor. Offset 0,
		// cursor 200, zoom 1.0 to 1.05: 200 minus 190.476 is about 9.52, times 1.05 is about 10,
		// so the offset moves to about -10 and image pixel 200 stays near screen x 200.
		double xCenter = (-m_Offset.x + absX) / m_ZoomFactor;
		double yCenter = (-m_Offset.y + absY) / m_ZoomFactor;

		if(type_zoom == TYPE_ZOOM_IN)
		{
			if(!getNextZoomInFactor())
			{
				return false;
			}
		}
		else if (type_zoom ==TYPE_ZOOM_OUT)
		{
			if(!getNextZoomOutFactor())
			{
				return false;
			}
		}
		
		double xCenterNew = (-m_Offset.x + absX) / m_ZoomFactor;
		double yCenterNew = (-m_Offset.y + absY) / m_ZoomFactor;

		double dX = xCenter - xCenterNew;
		double dY = yCenter - yCenterNew;

		double dXX = dX * m_ZoomFactor;
		double dYY = dY * m_ZoomFactor;

		m_Offset.x -= dXX;
		m_Offset.y -= dYY;

		// The second argument false keeps the offset just computed; the buffers are still dropped
		// so the next paint scales at the new factor.
		resized(true, false);

		calcMinScrollPos();
		// m_ScaledImage is null here, so checkOffset only notifies listeners. Clamping happens
		// when paintImage calls checkOffset after the rebuild.
		checkOffset();
		
		return true;
	
	}
	/** use type_zoom = TYPE_ZOOM_IN or TYPE_ZOOM_OUT to in/out-zoom by next step value,
	 *   or TYPE_ZOOM_ACTUAL to set the image to full (1x) resolution
	 *   type_zoom = TYPE_ZOOM_IN or TYPE_ZOOM_OUT will correct the offset to keep the point (absX, absY) in place */
	public boolean zoom (int absX, int absY, int type_zoom)
	{
		if(type_zoom ==TYPE_ZOOM_IN || type_zoom ==TYPE_ZOOM_OUT)
		{
			return newzoom(absX, absY, type_zoom);		
		}
		else
		{
			m_ZoomToFit=false;	// zoom resets 'zoom-to-fit' flag
			m_ZoomToFitWidth=false;

			// Image coordinate at the view center, taken before the factor changes so that ACTUAL
			// can bring the same point back to the center.
			Point refPoint = new Point();
			refPoint.x = m_Bounds.width / 2 - m_Offset.x;
			refPoint.y = m_Bounds.height / 2 - m_Offset.y; 			
			unZoomPoint(refPoint);
						
			Point mousePoint = null;
			
			// A cursor position is used when both coordinates are positive. It is stored as the
			// cursor's distance from the view center in image pixels.
			if(absX > 0 && absY > 0)
			{
				mousePoint = new Point();
				mousePoint.x = m_Bounds.width  / 2 - absX;
				mousePoint.y = m_Bounds.height / 2 - absY; 			
				unZoomPoint(mousePoint);	
			}
						


			if(type_zoom==TYPE_ZOOM_ACTUAL)
			{
				// If the factor is already 1.0, this returns false without touching buffers or
				// offset.
				if(m_ZoomFactor==1.0)
					return false;
				m_ZoomFactor=1.0;
			}
			else if(type_zoom ==TYPE_ZOOM_FIT_WIDTH)
			{
				// One-shot fit to width; an 800 pixel wide view and a 1600 pixel image give 0.5.
				// m_ZoomToFitWidth stays false, so later resizes do not re-fit.
				m_ZoomFactor = (double) m_Bounds.width/ (double) getImageWidth();
			}
			// Drops the buffers and resets m_Offset to (0,0). FIT_WIDTH keeps that reset, so
			// makeScaledImage re-aligns the image.
			resized(true);


			// Puts the former center point back at the view center. View width 800, offset 0 and
			// zoom 0.5 give reference x 800; at zoom 1.0 the offset becomes -(800 - 400) = -400,
			// so image pixel 800 shows at x 400. The cursor distance, rescaled to the new factor,
			// is then added.
			if(type_zoom==TYPE_ZOOM_ACTUAL)
			{
				zoomPoint(refPoint);
				m_Offset.x = - (refPoint.x - m_Bounds.width / 2);
				m_Offset.y = - (refPoint.y - m_Bounds.height / 2);
				
				if(mousePoint!=null)
				{
					zoomPoint(mousePoint);
					m_Offset.x += mousePoint.x;
					m_Offset.y += mousePoint.y;
				}

			}


			calcMinScrollPos();
			checkOffset();

			return true;
		}
	}

	/** calls 'resized(reset_offset, true)'
	 *  call after m_Bounds have been changed due to dynamic window/panel resize */
	public void resized(boolean reset_offset)
	{
		resized(reset_offset, true);
	}


	/** call after m_Bounds have been changed due to dynamic window/panel resize */
	public void resized(boolean reset_offset, boolean resetOffset)
	{ 
		
		// Buffers are dropped when a fit mode is active, since the factor depends on the view
		// size, or when reset_offset asks for it. resetOffset separately decides whether m_Offset
		// returns to (0,0) and triggers re-alignment. Without either, the call just refreshes the
		// scroll limits and clamping.
		if(m_ZoomToFit || m_ZoomToFitWidth || reset_offset)
		{
			// clean up all scaled buffers, they will be reallocated on next paint to match the new sizes:
			m_ScaledImage=null;
			m_ScreenImage=null;
			m_ImagePainted=false;
			if(resetOffset)
				m_Offset.y=m_Offset.x=0; // force recalculation on next paint
			resetAnnotationShapes();
		}
		calcMinScrollPos();
		checkOffset();
	}
	
	/** frees internal data and loaded images */
	public void cleanup()
	{
		m_ScaledImage=null;
		m_ScreenImage=null;
		m_ImagePainted=false;
		
		m_CDImage = null;
 
		m_NewAnnotation=null;
		
		m_PlanImage = null;
 
		if(m_CTemplateImage!=null)
		{
			// The template receives a new empty list instead of its old list being cleared, and
			// the template reference is then dropped; the decoded image is simply unreferenced.
			m_CTemplateImage.setCStudyImages(new LinkedList<CStudyImage>()); // do not free cstudyimages
			m_CTemplateImage = null;
		}
		
		m_SubImageTemp = null;
	}
	
	/** reset m_ScaledImage and m_ScreenImage to following force display refresh */
	public void resetDisplayImage()
	{
		// clean up all scaled buffers, they will be reallocated on next paint with actual content:
		m_ScaledImage=null;
		m_ScreenImage=null;
		m_ImagePainted=false;
	}
	
	public void scroll(int dx, int dy)
	{
		// Relative move, whereas setOffset sets absolute values. Both clamp through checkOffset
		// and notify listeners.
		m_Offset.x+=dx;
		m_Offset.y+=dy;
		calcMinScrollPos();
		checkOffset();
	}
	
	/** SET m_Offset to this point, do not scroll */
	public void setOffset(Point p)
	{
		m_Offset.x=p.x;
		m_Offset.y=p.y;
		calcMinScrollPos();
		checkOffset();
	}
	
	public boolean startScroll()
	{
		calcMinScrollPos();
		// Example: an 800 pixel view showing a 1200 pixel scaled width gives a minimum of -400, so
		// scrolling can start. If the image fits on both axes, this returns false.
		if(m_ScrollMin.x>=0 && m_ScrollMin.y>=0)
			return false;
		return true;
	}
	
	private void removeCropRegion()
	{
		// Called from finishAnnotation while m_NewAnnotation holds the new type 51 annotation.
		// Each pass finds the last type 51 entry with status 1, gives its ID to the new annotation
		// and removes it. The scan restarts after each removal because removing inside the
		// for-each loop would throw ConcurrentModificationException. With several such entries,
		// the ID that remains is that of the earliest one in the list.
		boolean done = false;
		LinkedList<CAnnotation> list = m_CDImage.getCImage().getCAnnotations();
		if (list == null) return;
		while(!done)
		{
			CAnnotation rect = null;
			for(CAnnotation ca : list)
			{
				if (ca.getStatus() != 1)
					continue;
				
				if (ca.getType() == 51)
					rect = ca;
			}
			
			if (rect != null)
			{
				m_NewAnnotation.getAnnotation().setAnnotationID(rect.getAnnotation().getAnnotationID());
				list.remove(rect);
			}
			else
				done = true;
		}
	}
		
	private void createNewAnnotation(int type)
	{
		m_NewAnnotation = new CAnnotation(m_CDImage.getImageID(), type);
 		// CBCT images get a white default color; every other type gets red.
 		if(m_CDImage.getImageType()==CImage.TYPE_CBCT)
			m_NewAnnotation.setColor(Color.WHITE);
		else
			m_NewAnnotation.setColor(Color.RED);
		
		// A pixel size below 1e-5 counts as missing, and the image's default pixel size is used
		// instead.
		double pixel_size = m_CDImage.getCImage().getPixelSize_mm();
		if(pixel_size<1e-5)
			pixel_size=m_CDImage.getCImage().getDefaultPixelSize_mm();
		
		
		// Annotation size scales with pixel size, and paintAnnotations later divides it by 100 for
		// the pen width. With a pixel size of 0.5, the size is 50; type 2 gets 150 (600 on
		// photos), and other types on photos get 200.
		int size = (int) (pixel_size * 1.0 * 100.0);
 		if (type == 2)
 		{	
 			if(m_CDImage.getImageType()==CImage.TYPE_PHOTO)
 				size = (int) (pixel_size * 3.0 * 400.0);
 			else
 				size = (int) (pixel_size * 3.0 * 100.0);
 		}
 		else
 		{
 			if(m_CDImage.getImageType()==CImage.TYPE_PHOTO)
 				size = (int) (pixel_size * 1.0 * 400.0);
 		}
 		
 		m_NewAnnotation.getAnnotation().setAnnotationSize(size);
 				
		// Every existing annotation is deselected, so the new one, which finishAnnotation marks
		// selected, is not joined by an earlier selection.
		LinkedList<CAnnotation> list = m_CDImage.getCImage().getCAnnotations();
		if(list != null)
		{
			for(CAnnotation ca: m_CDImage.getCImage().getCAnnotations())
			{
				ca.setSelected(false);
			}
		}
	}
	
	public CAnnotation getAnnotation()
	{
		return m_NewAnnotation;
	}
	
	/** @param absX absY absolute application coordinates, as reported by JMouse event */
	public boolean startAnnotation(int absX, int absY, int type)
	{
		if(m_CDImage==null || !pointInImage(absX,absY))
			return false;
		
		createNewAnnotation(type);
		
		// Both endpoints start on the same image pixel; dragAnnotation later moves the second one.
		Point txP = new Point(absX - m_Offset.x,  absY - m_Offset.y);
		unZoomPoint(txP);
		
		m_NewAnnotation.setPoint1(txP.x, txP.y);
		m_NewAnnotation.setPoint2(txP.x, txP.y);
		return true;
	}


	/** like dragAnnotation(int absX, int absY); with constraint, the shape is kept with equal width and height */
	public boolean dragAnnotation(int absX, int absY, boolean constraint)
	{
		if(m_CDImage==null || !pointInImage(absX,absY) || m_NewAnnotation==null)
			return false;

		Point txP = new Point(absX - m_Offset.x,  absY - m_Offset.y);
		unZoomPoint(txP);	
		
		// The constraint applies to types 6, 2, 1 and 8 and stretches the shorter side to match
		// the longer one. From start (0,0) to cursor (40,10), the y delta of 10 is scaled by 40/10
		// to 40, giving (40,40). The sign of each delta is kept.
		if(constraint &&
				(
						m_NewAnnotation.getType()==6
						||
						m_NewAnnotation.getType()==2
						||
						m_NewAnnotation.getType()==1 
						||
						m_NewAnnotation.getType()==8
				)			
		   )
		{
			
			
			int xDist = txP.x - m_NewAnnotation.getX1(1.0);
			if(xDist < 0) xDist = -xDist;
		
			int yDist = txP.y - m_NewAnnotation.getY1(1.0);
			if(yDist < 0) yDist = -yDist;
			
			if(xDist > yDist)
				txP.y = ((int) ( (double) (txP.y - m_NewAnnotation.getY1(1.0)) * ( (double)xDist / (double)yDist) )) + m_NewAnnotation.getY1(1.0);
			else
				txP.x = ((int) ( (double) (txP.x - m_NewAnnotation.getX1(1.0)) * ( (double)yDist / (double)xDist) )) + m_NewAnnotation.getX1(1.0);
		}
		

		m_NewAnnotation.setPoint2(txP.x, txP.y);
		return true;
	}
	/** @param absX absY absolute application coordinates, as reported by JMouse event */
	public boolean dragAnnotation(int absX, int absY)
	{
		if(m_CDImage==null || !pointInImage(absX,absY) || m_NewAnnotation==null)
			return false;
		
		Point txP = new Point(absX - m_Offset.x,  absY - m_Offset.y);
		unZoomPoint(txP);
		m_NewAnnotation.setPoint2(txP.x, txP.y);
		return true;
	}

	/** remove last vertex; should only be called if a non-finished temporary m_NewAnnotation exists*/
	public void removeLastVertex()
	{
		if(m_NewAnnotation!=null)
			m_NewAnnotation.removeLastVertex();
	}

	/** @param absX absY absolute application coordinates, as reported by JMouse event */
	public void addVertex(int absX, int absY)
	{
		// dragAnnotation both checks the cursor and moves the second point there; the vertex is
		// then appended at that same image pixel.
		if(!dragAnnotation(absX, absY))
			return;
		Point txP = new Point(absX - m_Offset.x,  absY - m_Offset.y);
		unZoomPoint(txP);
		m_NewAnnotation.addVertex(txP.x, txP.y);
	}

	/** count of vertexes in the editable annotation under construction */
	public int getVertexCount()
	{
		// -1 means no annotation in progress, a type without vertices, or a missing vertex list.
		// finishAnnotation treats -1 like too few vertices.
		if(m_NewAnnotation!=null && m_NewAnnotation.canHaveVertices())
		{
			LinkedList<?> ver = m_NewAnnotation.getVertices();
			if(ver==null)
				return -1;
			return ver.size();
		}
		return -1;
	}
	

	/** transform from screen point to image real pixels point*/
	public Point convertToImagePoint(int absX, int absY)
	{
		// Offset (-100, 20), zoom 2 and screen point (300, 220) give (400, 200) / 2 = (200, 100).
		// Division truncates toward zero, so screen points left of or above the image map to 0 or
		// to negative coordinates.
		Point txP = new Point(absX - m_Offset.x,  absY - m_Offset.y);
		unZoomPoint(txP);
		return txP;
	}
	
	/** image pixel coordinates; returns -1 if outside image */
	public int getPixelValueAt(int absX, int absY)
	{
		int ret=-1;
		if(m_CDImage!=null)
		{
			// Coordinates here are image pixels, not screen positions. The processed image is read
			// when present, otherwise the original.
			BufferedImage image= m_CDImage.getProcessedImage();
			if(image==null)
				image= m_CDImage.getOrigImage();
			if(image!=null)
			{
				int w = image.getWidth();
				int h = image.getHeight();
				boolean okX = absX>=0 && absX<w;
				boolean okY = absY>=0 && absY<h;
				if(okX && okY)		
				{
					// Row-major index: in a 100 pixel wide image, pixel (5, 2) is element 205.
					int pixIndex = absY*w+absX;
					int type = image.getType();
					if(type==BufferedImage.TYPE_BYTE_GRAY)
					{
						byte[] pix = ImageTools.getArray8(image);
						// Bytes and shorts are signed in Java, so the masks turn them into 0..255
						// and 0..65535. Other image types return the packed value from getRGB.
						if(pixIndex>=0 && pixIndex<pix.length)
							ret= 0xFF&pix[pixIndex]; // sign correction
					}
					else if (type==BufferedImage.TYPE_USHORT_GRAY)
					{
						short[] pix = ImageTools.getArray16(image);
						if(pixIndex>=0 && pixIndex<pix.length)
							ret=0xFFFF&pix[pixIndex]; // sign correction
					}
					else
						ret=image.getRGB(absX,absY);
				}
			}
		}
		return ret;
	}

	public boolean finishAnnotation(int absX, int absY)
	{
		return finishAnnotation(absX, absY, false);
	}
	
	/** @param absX absY absolute application coordinates, as reported by JMouse event 
	 *  ADDS CURRENT m_NewAnnotation TO CImage IF SUCCESSFUL! */
	public boolean finishAnnotation(int absX, int absY, boolean constraint)
	{
		if(!dragAnnotation(absX, absY, constraint))
			return false;
		
		// Polyline types are closed off first. One with fewer than two vertices is discarded, and
		// the method returns false.
		if(m_NewAnnotation.canHaveVertices())
		{
			m_NewAnnotation.finishPolyline();
			if(getVertexCount()<2)
			{
				m_NewAnnotation=null;
				return false;
			}
		}

		// A new type 51 annotation replaces any existing ones and takes over an existing ID.
		if(m_NewAnnotation.getType()==51)
		{
			removeCropRegion();
		}

		// Types 9 and 8 are normalized so that point 1 is the top-left corner and point 2 the
		// bottom-right: (50,80) and (10,20) become (10,20) and (50,80).
		if (m_NewAnnotation.getType() == 9 || m_NewAnnotation.getType()==8)
		{
			Point p1 = new Point();
			m_NewAnnotation.getPoint1(p1, 1.0);
			Point p2 = new Point();
			m_NewAnnotation.getPoint2(p2, 1.0);
			
			int minX = Math.min(p1.x, p2.x);
			int maxX = Math.max(p1.x, p2.x); 
			p1.x = minX;
			p2.x = maxX;
			
			int minY = Math.min(p1.y, p2.y);
			int maxY = Math.max(p1.y, p2.y);			
			p1.y = minY; 
			p2.y = maxY;
			
			m_NewAnnotation.setPoint1(p1.x, p1.y);
			m_NewAnnotation.setPoint2(p2.x, p2.y);
		}		
		
		CImage img = m_CDImage.getCImage();
		// The annotation is added to the image already selected. The field is then cleared, so
		// later code must look the annotation up in the image's list.
		m_NewAnnotation.setSelected(true);
		img.addAnnotation(m_NewAnnotation);
		
		m_NewAnnotation=null; // NOT valid annotation now, use CImage.getAnnotations to retrive them
		return true;
	}
	
	/** lenght of the just stopped calibration line (to be used for image pixel scale calculation */
	public double getCalibrationLenght()
	{
		// Works while the type 50 annotation is still in progress. finishAnnotation and
		// resetAnnotation clear m_NewAnnotation, after which this returns -1.0.
		if(m_NewAnnotation!=null && m_NewAnnotation.getType()==50)
			return m_NewAnnotation.calcUncalibratedLength();
		return -1.0;
		
	}
	
	public void resetAnnotation()
	{
		m_NewAnnotation= null;
	}

	/** @param absX absY absolute application coordinates, as reported by JMouse event 
	 *  ADDS CURRENT m_NewAnnotation TO CImage IF SUCCESSFUL! */
	public boolean addTextAnnotation(int absX, int absY, String text)
	{
		if(m_CDImage==null || !pointInImage(absX,absY))
			return false;
		// Text annotations have a single point and go straight into the image's list, with no drag
		// step and without being selected.
		createNewAnnotation(11);
		
		Point txP = new Point(absX - m_Offset.x,  absY - m_Offset.y);
		unZoomPoint(txP);
		
		m_NewAnnotation.setPoint1(txP.x, txP.y);
		m_NewAnnotation.setText(text);
		m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
		m_NewAnnotation=null;
		return true;
	}
	
	/** @param absY absolute application coordinates, as reported by JMouse event 
	 *   NOT CHECKED WHERE SET! */
	public void addHorizLineAnnotation(int absY)
	{
		// The x position is ignored: the line runs from x 1 to the image width minus 1 at the
		// cursor's image row. No point-in-image check is made, and m_CDImage must be set.
		createNewAnnotation(1);
		Point txP = new Point(0,  absY - m_Offset.y);
		unZoomPoint(txP);		
		m_NewAnnotation.setPoint1(1, txP.y);
		m_NewAnnotation.setPoint2(m_CDImage.getImage().getWidth()-1, txP.y);
		m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
		m_NewAnnotation=null;
	}
	
	/** @param absX absolute application coordinates, as reported by JMouse event 
	 *   NOT CHECKED WHERE SET! */
	public void addVertLineAnnotation(int absX)
	{
		// Same as the horizontal case turned 90 degrees: the line runs from y 1 to the image
		// height minus 1 at the cursor's image column.
		createNewAnnotation(1);
		Point txP = new Point(absX - m_Offset.x, 0);
		unZoomPoint(txP);		
		m_NewAnnotation.setPoint1(txP.x, 1);
		m_NewAnnotation.setPoint2(txP.x, m_CDImage.getImage().getHeight()-1);
		m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
		m_NewAnnotation=null;
	}
	
	/** @param absX absolute application coordinates, as reported by JMouse event 
	 *   NOT CHECKED WHERE SET! */
	public CAnnotation addVertLineAnnotation(int absX, Color color)
	{
		// Variant that applies the given color and returns the annotation, which stays in the
		// image's list.
		createNewAnnotation(1);
		Point txP = new Point(absX - m_Offset.x, 0);
		unZoomPoint(txP);
		m_NewAnnotation.setColor(color);
		m_NewAnnotation.setPoint1(txP.x, 1);
		m_NewAnnotation.setPoint2(txP.x, m_CDImage.getImage().getHeight()-1);
		m_CDImage.getCImage().addAnnotation(m_NewAnnotation);
		CAnnotation temp = m_NewAnnotation;
		m_NewAnnotation=null;
		return temp;
	}	
		
	/** @param absX absY absolute application coordinates, as reported by JMouse event 
	 * @param no_select just returns the annotation without toggling the SELECTED flag*/ 
	public CAnnotation selectAnnotation(int absX, int absY, boolean no_select)
	{
		if(m_CDImage==null)
			return null;
		// Only the offset is removed. Unlike annotation creation, the point stays at the zoomed
		// scale, so getDistIfHit receives zoomed view coordinates.
		Point txP = new Point(absX - m_Offset.x,  absY - m_Offset.y);
		LinkedList<CAnnotation> lst = m_CDImage.getCImage().getCAnnotations();
		CAnnotation overAnnon = null;
		double currDist = -1;

		if(lst!=null)
		{
			for(CAnnotation anon: lst)
			{
			
				// Measurement text children are hit-tested before their parent. Of all hits with a
				// positive distance, the closest wins, so a child can be picked over the
				// annotation it belongs to.
				LinkedList<CAnnotation> measList = anon.getMeasurementTextAnnotations();
				if(measList!=null && measList.size() > 0)
				{
					for(CAnnotation mAnon : measList)
					{
						if(mAnon.getStatus() == 1 && (!no_select || mAnon.isSelected()))
						{
							double hitDist = mAnon.getDistIfHit(txP.x, txP.y);
							if(hitDist > 0)
							{							
								if(currDist < 0 || hitDist < currDist)
								{
									currDist = hitDist;
									overAnnon = mAnon;
									
								}
							}
						}
					}
				}
				// With no_select, only annotations that are already selected can be hit, and
				// nothing is toggled.
				if(anon.getStatus() == 1 && (!no_select || anon.isSelected()))
				{
					double hitDist = anon.getDistIfHit(txP.x, txP.y);
					if(hitDist > 0)
					{
						
						if(currDist < 0 || hitDist < currDist)
						{

							currDist = hitDist;
							overAnnon = anon;

							
						}
					}
				}				
			}			
			
			// Toggles the hit annotation, then calls selectChildAnnotations with the full list.
			if(overAnnon!=null && !no_select)
			{				
				overAnnon.setSelected(!overAnnon.isSelected());	
				overAnnon.selectChildAnnotations(lst);
				
			}
		}
		
		return overAnnon;
	}

	/** @param startX startY absolute application coordinates, as reported by JMouse event 
	 * @param destX destY absolute application coordinates, as reported by JMouse event*/ 
	public void moveAnnotation(CAnnotation anon, AnnotationVertex vertex, int startX, int startY, int destX, int destY)
	{
		int start_x =  startX - m_Offset.x;
		int	start_y =  startY - m_Offset.y;
		int	dest_x = destX - m_Offset.x;
		int	dest_y = destY - m_Offset.y;
		
		// Fallback limits for when no scaled image exists. When one exists, the limits are its
		// last pixel column and row in zoomed coordinates.
		int maxX =  m_Bounds.width-m_Offset.x * 2 - 1;
		int maxY = m_Bounds.height - m_Offset.y * 2 - 1;
		
		if(m_ScaledImage!=null)
		{
			maxX = m_ScaledImage.getWidth() - 1;
			maxY = m_ScaledImage.getHeight() - 1;			
		}
		
		
		// For vertex drags, polylines and type 11 annotations, both cursor positions are clamped
		// into the scaled image, which keeps the moved point on the image.
		if(vertex!=null || anon.canHaveVertices() || anon.getType()==11 )
		{

			if(start_x < 0) 
				start_x = 0;
			
			if(start_y < 0)
				start_y = 0;	
			
			if(dest_x < 0)
				dest_x = 0;
			
			if(dest_y < 0)
				dest_y = 0;		
					
			if(start_x > maxX )
				start_x = maxX;
			
			if(start_y > maxY )
				start_y = maxY;	
			
			if(dest_x > maxX )
				dest_x = maxX;
			
			if(dest_y > maxY )
				dest_y = maxY;				
			
		}
		else
		{
			// Whole-shape moves limit the delta so both endpoints stay within 0..max. At zoom 1
			// with X1 = 5, a drag from 100 to 90 gives 90 - 100 + 5 = -5, which is below 0, so the
			// destination becomes 95 and X1 ends at 0.
			Annotation ano = anon.getAnnotation(); 			
			
			double zoom = getZoomFactor();
			
			if(dest_x - start_x + zoom* ano.getX1() < 0)
			{
				dest_x = start_x - (int) (zoom* ano.getX1());
			
			}
			if(dest_y - start_y + zoom* ano.getY1() < 0)
			{
				dest_y = start_y - (int) (zoom* ano.getY1());
				
			}
			
			if(dest_x - start_x + zoom* ano.getX2() < 0)
			{
				dest_x =start_x - (int) (zoom* ano.getX2());
				
			}
			if(dest_y - start_y + zoom* ano.getY2() < 0)
			{
				dest_y =start_y - (int) (zoom* ano.getY2());
				
			}
			
			if(dest_x - start_x + zoom* ano.getX2() > maxX)
			{
				dest_x =maxX + start_x - (int) (zoom* ano.getX2()) -1;
				
			}
			if(dest_y - start_y + zoom* ano.getY2() > maxY)
			{
				dest_y =maxY + start_y - (int) (zoom* ano.getY2()) -1;
				
			}
			
			if(dest_x - start_x + zoom* ano.getX1() > maxX)
			{
				
				dest_x =maxX + start_x - (int) (zoom* ano.getX1()) -1;
			}
			
			if(dest_y - start_y + zoom* ano.getY1() > maxY)
			{
				dest_y =  maxY + start_y - (int) (zoom* ano.getY1()) -1;				
			}			
		}
				

		// Each position is unzoomed separately and then subtracted. At zoom 2, start 101 and
		// destination 106 become 50 and 53, a move of 3 image pixels.
		Point txP1 = new Point(start_x,  start_y);
		Point txP2 = new Point(dest_x,  dest_y);
		unZoomPoint(txP1);
		unZoomPoint(txP2);		
		Point txP = new Point(txP2.x - txP1.x,  txP2.y - txP1.y);		
		anon.move(txP.x, txP.y, vertex);
	}


	public void deselectAnnotationsWithException(int except_type)
	{
		if(m_CDImage==null)
			return;
		LinkedList<CAnnotation> lst = m_CDImage.getCImage().getCAnnotations();
		if(lst==null)
			return;
		for(CAnnotation anon: lst)
		{
			// Annotations of except_type keep their selection; all others are deselected.
			if(anon.getType()!=except_type)
				anon.setSelected(false);
		}		
	}

	public void deselectAnnotations(int type)
	{
		if(m_CDImage==null)
			return;
		LinkedList<CAnnotation> lst = m_CDImage.getCImage().getCAnnotations();
		if(lst==null)
			return;
		for(CAnnotation anon: lst)
		{
			if(anon.getType()==type)
				anon.setSelected(false);
		}		
	}

	public void deselectAnnotations()
	{
		if(m_CDImage==null)
			return;
		LinkedList<CAnnotation> lst = m_CDImage.getCImage().getCAnnotations();
		if(lst==null)
			return;
		for(CAnnotation anon: lst)
		{
			anon.setSelected(false);
		}		
	}
	
	
	private void getTopmostImage()
 	{
 		// get topmost image layer as the main m_CDImage
  		if(m_CTemplateImage!=null)
 		{
 			CStudyImage cs = m_CTemplateImage.getTopmostStudyImage();
 			if(cs!=null)
 				m_CDImage = cs.getCDecodedImage();
 		}
	}
 

	/** fonts are configurable, so they are NOT initialized in static{} */
	private void initFonts(Graphics g)
	{
		// Both settings must give a size of at least 10, or the fonts are left as they were. The
		// flag is set either way, so the settings are not read again.
		int m_AnnotationSize=RxSettings.getGN(203, -1);
		int m_MeasurementSize=RxSettings.getGN(204,-1);
		if(m_AnnotationSize>=10 && m_MeasurementSize>=10)
		{
			m_AnnotationFont =new Font("annotationFont",Font.PLAIN,m_AnnotationSize);
			m_MeasurementFont=new Font("measurementFont",Font.PLAIN,m_MeasurementSize);
		}

		m_FontsInitialized=true;
	}

	/*********************************** IMAGE *****************************************************************/
	

	public void paintImage(Graphics2D gg, Rectangle rec, boolean useFonts)
	{
		paintImage(gg, rec, useFonts, false);
	}
	/** paint image to graphics */
	public void paintImage(Graphics2D g, Rectangle rec, boolean useFonts, boolean no_offset)
	{ 

		boolean reducedScreen = false;
		
		boolean partialPaint = false;
	
		double factor = getZoomFactor();
		
		// Bounds are re-read from the parent on every paint so that window resizes are picked up.
		if(m_ParentComponent!= null)
		{
			m_ParentComponent.getBounds(m_Bounds);
			m_ParentComponent.getParent();
		}

		// An empty template slot tries to pick up its topmost study image before falling back to
		// the placeholder.
		if(m_CDImage == null && m_CTemplateImage!=null)
			getTopmostImage();
				
		if(useFonts)
			g.setFont(cyrerex.RomexisLookAndFeel.getFont());

		if(m_CDImage==null )
		{
 			if(m_CTemplateImage!=null && !partialPaint)
				paintTemplateImage(g, false);
			return;
		}

		if(useFonts && !m_FontsInitialized)
			initFonts(g);

		boolean createScale=true;
		if(reducedScreen)
			m_Bounds.height-=11;	// keep space for the selection string

		// The buffers are built lazily. An exception during scaling is printed, and the null check
		// below then abandons the paint.
		if(m_ScreenImage==null)
		{
			try
			{
 				makeScaledImage(createScale);
			}
			catch(Exception ex)
			{
				ex.printStackTrace(System.out);
			}
		}

		if(m_ScreenImage==null)
		{
			System.out.println("ImageView:paintImage:could not create m_ScreenImage");
			return;
		}

		
		// Clamping needs the scaled size, so it runs only now that the buffer exists.
		checkOffset();
					
		AffineTransform save_trans = g.getTransform();
		
		if(reducedScreen)
			m_Offset.y+=11;

		// The highlight band is drawn before the offset translation, across the full view width.
		// It extends 11 pixels further upward when the date is shown.
		if(isSelected() && m_PaintSelection)
		{

			g.setColor( m_ParentComponent.getBackground().brighter());
			
			int offs=4;
			int shift=-3;
			
			if(m_PaintImageDate)
			{
				shift-=11;
				offs+=4;	
				
			}
				
			g.fillRect(0, m_Offset.y+shift, m_Bounds.width,m_ScaledImage.getHeight()-shift+offs);
		}	
		
	
		// With no_offset, the image is drawn at the origin of the caller's transform.
		if(!no_offset)
		{
			m_AtxTrans.setToTranslation(m_Offset.x, m_Offset.y);
			g.transform(m_AtxTrans);
		}
		

		BufferedImage scrImg=m_ScreenImage;


		int width  = 0;
		int height = 0;
		
		if(scrImg!=null && m_Bounds!=null)
		{

			
			width  = scrImg.getWidth();
			height = scrImg.getHeight();			
			
		
			 
			// Partial paint: rec is in image pixels and is scaled by the zoom into a region of the
			// screen buffer; for example, rec (10,20,50,40) at zoom 2 copies (20,40,100,80). The
			// region must lie inside m_ScreenImage, or getSubimage throws RasterFormatException.
			if( rec!=null && getImageScale()!=0.0)
			{	
				int x_pos =  (int)(factor * rec.x);
				int y_pos =  (int)(factor * rec.y);
				
				int w_pos = (int)(factor * rec.width);
				int h_pos = (int)(factor * rec.height);
				
					
				BufferedImage newImg = scrImg.getSubimage(x_pos, y_pos, w_pos, h_pos);
				g.drawImage(newImg, 0, 0, null);
				partialPaint = true;
			}
			else
			{
			
				g.drawImage(scrImg, 0, 0, null);
			}
			// The selection frame and bottom text are limited to the part of the image that fits
			// in the view.
			int visibleWidth = Math.min(m_Bounds.width, width );
			int visibleHeight = Math.min(m_Bounds.height, height );	
			
			if(isSelected() && m_PaintSelection)
			{				
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
								
				g.setColor(COLOR_SELECTION);
				Stroke old_stroke = g.getStroke();				
				g.setStroke(new BasicStroke(3));
				Point p =new Point(0,0);
				
				g.drawRoundRect(p.x -1, p.y, visibleWidth + 1,  visibleHeight, 5, 5);
				
				if(m_PaintImageDate)
				{
					// Save current font
					Font saveFont = g.getFont();
	
					g.setFont(m_IntraNavigatorPanelFont);
					FontMetrics panelFMetric=g.getFontMetrics();
					if(m_nTextHeight<0)
					{
						int desc=panelFMetric.getDescent();
						m_nTextHeight=panelFMetric.getHeight()-desc;
					}
					
					Rectangle2D bounds = panelFMetric.getStringBounds(m_CDImage.getImageDateTime(), g);			
					int w = (int) bounds.getWidth();
					int h = (int) bounds.getHeight();
					g.drawRoundRect(p.x - 1, p.y - h, w + 3, h, 5, 5);
					// Restore last font
					g.setFont(saveFont);
					g.fillRect(p.x - 1, p.y - h + 2, w + 3, h - 2);
				}
				else
					g.setStroke(old_stroke);
			}
			if(!m_IsPrinting)
			{
				int xText=0;
				int yText=0;
				// The text background takes the selection color for a selected view and is set
				// back to white below.
				if(isSelected() && m_PaintSelection)
					COLOR_TEXT_BG= COLOR_SELECTION;
				if(m_PaintImageDate )
				{
					yText+=(int)paintString(g,m_CDImage.getCImage().getImageDateTime(),xText,yText-11,false,true).getHeight();
					String text = m_CDImage.getEvaluationText();
					if(text!=null)
						yText+=(int)paintString(g,text,xText,yText-11,false,true).getHeight();
				}
				else if (m_CTemplateImage!=null)
				{
					String text = m_CDImage.getEvaluationText();
					if(text!=null)
						yText+=(int)paintString(g,text,xText,yText,false,true).getHeight();
				}
	
				if(isSelected() && m_PaintSelection)
					COLOR_TEXT_BG=Color.WHITE;
				
				// The image count is placed one text line above the visible bottom, and a negative
				// offset is added back so the count stays on screen.
				yText=visibleHeight;
				
				yText -= g.getFontMetrics().getHeight();		
		
				int x = 0;
				int y = yText;
				
				if(m_Offset!=null)
				{
					if(m_Offset.x < 0)
						x -= m_Offset.x;
					if(m_Offset.y < 0)
						y -= m_Offset.y;					
				}
				
				paintNumImages(g, x, y);		
			}
						
			// paint annotations in the view coordinate system
			if(m_ShowAnnotations)
			{
				// Annotations are painted in full-image coordinates, so the origin is shifted back
				// by the subimage's corner and restored afterwards.
				if(partialPaint)
				{
					// scroll coordinate system for subimage:
					int x_pos =  (int)(factor * rec.x);
					int y_pos =  (int)(factor * rec.y);
					g.translate(-x_pos, -y_pos);
				}
				paintAnnotations(g, useFonts);
				paintImplants(g);
				if(partialPaint)
				{
					// unscroll coordinate system after subimage annotation paint:
					int x_pos =  (int)(factor * rec.x);
					int y_pos =  (int)(factor * rec.y);
					g.translate(x_pos, y_pos);					
				}
			}
			
			if(m_ImplantShape != null)
			{
				g.setColor(Color.RED);
				g.draw(m_ImplantShape);
			}

		

			
			if(reducedScreen)
				m_Bounds.height+=11; // restore original position
			
			 
			// Caption for templates with an exposure order above 0 and a non-empty RFID. It is
			// centered horizontally at half the visible height, in 19 point when the tag was read
			// and 16 point otherwise.
			if( m_CTemplateImage!=null && m_CTemplateImage.getTemplateImage().getExposureOrder()>0)
			{
				String rfid = m_CTemplateImage.getRFID();
				if(rfid!=null && !rfid.isEmpty())
				{

					
					Font saveFont = g.getFont();

					if(m_CTemplateImage.getRFIDRead())	
					{
						Font newFont = saveFont.deriveFont(19f);
						g.setFont(newFont);
					}
					else
					{
						Font newFont = saveFont.deriveFont(16f);
						g.setFont(newFont);
					}

					String s = "  RFID Read ";
					
					Rectangle2D textRect = g.getFontMetrics().getStringBounds(s, g);
					int w = (int) textRect.getWidth();
					int h = (int) textRect.getHeight();			  	
					int y = visibleHeight/2 ;
					int x = visibleWidth/2 - w/2;
					
					g.drawRoundRect(x - 2, y, w + 4, h + 2, 5, 5);										
					g.fillRect(x - 1, y + 2, w + 3, h );					
					if(m_CTemplateImage.getRFIDRead())	
					{
						Font newFont = saveFont.deriveFont(19f);
						g.setFont(newFont);
					}
					else
					{
						Font newFont = saveFont.deriveFont(16f);
						g.setFont(newFont);
					}
					paintString(g, s, x+1, y, false, false);
				}				
			}
			
			// Restores the caller's transform and marks the buffer as painted. The early returns
			// above leave m_ImagePainted unchanged.
			g.setTransform(save_trans);
			m_ImagePainted=true;
			
		}
		
		
	}
		
	
	/** paint only a round region of the component to g, using zoom factor video lens
	 * @param g output graphics context
	 * @param x y center of the subimage in component coordinates
	 * @param size diameter of the lens in pixels
	 * @param processed_or_orig display mode: 0 magnify, 1 invert, 2 equalize, 3 sharpen, 4 emboss
	 * method should use image pixels directly and not translate through m_AtxTrans */
	public void paintMagnifiedSubImage(Graphics g, int x, int y, int size, int processed_or_orig)
	{
		
		// The lens needs m_ScreenImage but reads pixels from the decoded display image, not from
		// the screen buffer.
		if(m_ScreenImage==null)
			return;
		

		
		BufferedImage img = m_CDImage.getDisplayImage(true);
		
		// screen point (x, y) to img pixel: image_index = (pic_index - offset)/factor
		double fsize = size;
		// Top-left corner of the square that holds the round lens.
		double startX = x - fsize/2.0;
		double startY = y - fsize/2.0;
		
		double fsize_half = fsize/2.0;

		// The source square is size/2 screen pixels wide, centered on the cursor, and is drawn
		// into size pixels, so the lens doubles the current view. For a 200 pixel lens at zoom 1,
		// cursor at 300 and offset 0: fx = 300 - 50 = 250, and 100 image pixels from 250 onward
		// fill 200 screen pixels.
		double fx = (double) x - m_Offset.x - fsize_half/ 2.0;
		double fy = (double) y - m_Offset.y - fsize_half/ 2.0;

		double fx39 = fx / m_ZoomFactor;
		double fy39 = fy / m_ZoomFactor;

		Shape prev_shape = g.getClip();
 		
		
 		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);		
 		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
 		((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());

 		

 		Ellipse2D elipse = new Ellipse2D.Double((int) ( startX), (int) ( startY), size, size);
 		
 		// Source size in image pixels is 200 / 2 / zoom, rounded; at zoom 0.5 that gives 200.
 		int sub_size = (int) (fsize/2.0/m_ZoomFactor +0.5);
 		
 		// The circle is intersected with the existing clip so the magnified pixels stay inside
 		// both. The clip is restored after drawing.
 		Area area = new Area(prev_shape);
 		area.intersect(new Area(elipse));
 		g.setClip(area);
 		
 		// Modes other than 0 first copy the source square into m_SubImageTemp so it can be
 		// filtered pixel by pixel.
 		if(processed_or_orig!=0)
 		{
 			int x3 = (int) fx39;
 			int y3 = (int) fy39;

  			// The scratch buffer is reused while its width matches and recreated otherwise.
  			if(m_SubImageTemp==null || (m_SubImageTemp!=null && m_SubImageTemp.getWidth()!=sub_size))
 				m_SubImageTemp = new BufferedImage(sub_size, sub_size, BufferedImage.TYPE_INT_RGB);
  			
			int[] data = ((DataBufferInt) m_SubImageTemp.getRaster().getDataBuffer()).getData();
			// Zeroed first so that any part of the square outside the image stays black.
			Arrays.fill(data, 0);
			
			// Fast path for int rasters: each row is copied with System.arraycopy. A negative x3
			// starts the source at column 0 and shifts the destination right by -x3, shortening
			// the copy by the same amount.
			if(img.getRaster().getDataBuffer() instanceof DataBufferInt)
			{
				int[] data2 = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

				int width = img.getWidth();
				int height = img.getHeight();

				int indexY_source=x3;
				int indexX_src=0;
				
				if(x3 < 0)
				{
					indexY_source=0;
					indexX_src=x3;
				}
				
				int count = sub_size;
				int clen = sub_size;
				for(int pos=0; pos < sub_size; pos++)
				{
						
					count = sub_size;
					// Rows that would run past the right edge are shortened to end at the image
					// width.
					if(indexY_source + sub_size > width)
						count = sub_size - (indexY_source + sub_size - width);
					clen = count + indexX_src;
					
					if(clen>0 && pos+y3 >= 0)
					{
					
					int source = (pos+y3)*width + indexY_source;
					
					int dest = pos * sub_size - indexX_src;
					
					// A row whose source or destination range falls outside its array is logged
					// and skipped instead of copied.
					if(source < 0 || source + clen > data2.length || dest < 0|| dest+clen > data.length)
					{
						System.out.println("ImageView:paintMagnifiedSubImage:data.length:"+data2.length+":source offset:"+source+":datad.length:"+data.length+":dest offset:"+dest+":clen:"+clen);
					}
					else
						System.arraycopy(data2, source, data, dest, clen);
					}
					
					// Stops once the last image row has been reached.
					if(pos + y3 >= height - 1)
						break;
					 
				}
			}
			
			
			else
			{
				// Other raster types are drawn through Graphics at 1:1 from the source corner.
				Graphics2D gt = m_SubImageTemp.createGraphics();
				 
				gt.drawImage(img, 0, 0, sub_size, sub_size, x3, y3, x3 + sub_size, y3 + sub_size, null);
				gt.dispose();
			}
			
			
			int[][] cRed = new int[3][];
			
			// Equalize builds per-channel histograms, then maps each level to 255 times the
			// fraction of pixels strictly below it. For a 10x10 square with half the pixels at 0
			// and half at 255, 0 maps to 0 and 255 maps to 127.
			if(processed_or_orig==2)
			{
				cRed[0] = new int[255 + 1];
				cRed[1] = new int[255 + 1];
				cRed[2] = new int[255 + 1];
				
				for(int posk=0; posk<data.length; posk++)
				{
					int dv= data[posk];
					 
					int red= (dv & 0x00FF0000) >> 16;
					int green= (dv & 0x0000FF00) >> 8;
					int blue= (dv & 0x000000FF) >> 0;

					
					cRed[0][red]++;
					cRed[1][green]++;
					cRed[2][blue]++;
										
				}

				double vSize = sub_size * sub_size;
				
				double[] eqVal = new double[] {0.0, 0.0, 0.0};
				
				
				for(int col3=0; col3 < 256; col3++)
				{
					double val0 = cRed[0][col3];
					
					int valChange0 = (int) (eqVal[0] * 255);
					if(valChange0 > 255)
						valChange0 = 255;
					cRed[0][col3] = valChange0;
					eqVal[0] += val0/vSize;					
				
					
					double val1 = cRed[1][col3];
					
					int valChange1 = (int) (eqVal[1] * 255);
					if(valChange1 > 255)
						valChange1 = 255;
					cRed[1][col3] = valChange1;
					eqVal[1] += val1/vSize;					
					
					double val2 = cRed[2][col3];
					
					int valChange2 = (int) (eqVal[2] * 255);
					if(valChange2 > 255)
						valChange2 = 255;					
					cRed[2][col3] = valChange2;
					eqVal[2] += val2/vSize;					
					
				}
			}

			
			byte[] data8 = null;

			// Sharpen makes a blurred copy with three bytes per pixel, and each channel becomes 2
			// x value minus the blurred value, clamped to 0..255. Red 100 with a blurred value of
			// 90 becomes 110.
			if(processed_or_orig==3)
			{
				data8 = new byte[data.length*3];

				int maskSize = 3;
				int blurType = 1;
				int mirror = 0;
				
				ImageTools.blurImage(m_SubImageTemp, maskSize, blurType, mirror, data8, sub_size, sub_size, false);
			}
			
			for(int posry=0; posry < sub_size; posry++)
			{
					for(int posrx=0; posrx < sub_size; posrx++)
					{
						int posr = posrx + posry * sub_size;
						int dv = data[posr];					
						int red = (dv & 0x00FF0000) >> 16;
						int green = (dv & 0x0000FF00) >> 8;
						int blue = (dv & 0x000000FF) >> 0;

						int valRed = red;
						int valGreen = green;
						int valBlue = blue;
						
						if(processed_or_orig==1)
						{
							valRed = 255 - valRed;
							valGreen = 255 - valGreen;
							valBlue = 255 - valBlue;						
						}

						else if(processed_or_orig==2)
						{
							valRed = cRed[0][red];
							valGreen = cRed[1][green];
							valBlue = cRed[2][blue];
						}
						else if(processed_or_orig==3)
						{
							
							valRed = red +( red - (data8[posr * 3] & 0xFF));
							valGreen = green + (green - (data8[posr * 3 + 1] & 0xFF));							
							valBlue = blue  + (blue - (data8[posr * 3 + 2] & 0xFF));	
							
							if(valRed > 255)
								valRed = 255;
							
							if(valRed < 0)
								valRed = 0;						

							if(valGreen > 255)
								valGreen = 255;
							
							if(valGreen < 0)	
								valGreen = 0;	
							
							if(valBlue > 255)
								valBlue = 255;
							
							if(valBlue < 0)
								valBlue = 0;								
						}
						else if(processed_or_orig==4)
						{
							// Emboss takes gray as the channel average. The result is twice the
							// gray minus the right and lower neighbours, plus 128, clamped. Edge
							// pixels use themselves as the missing neighbour, and a flat area
							// gives 128; gray 100 with neighbours 90 and 100 gives 138.
							int value = (int)(((double)(red + green + blue )) / 3.0);
							int value1 = value;
							int value2 = value;
							 
							
							if(posrx < sub_size -1)
							{
								int posn = posrx + 1 + posry * sub_size;
								dv = data[posn];					
								red = (dv & 0x00FF0000) >> 16;
								green = (dv & 0x0000FF00) >> 8;
								blue = (dv & 0x000000FF) >> 0;				

								value1 = (int)(((double)(red + green + blue )) / 3.0);							
							}
							if(posry < sub_size -1)
							{
								int posn = posrx  + (posry + 1)* sub_size;
								dv = data[posn];					
								red = (dv & 0x00FF0000) >> 16;
								green = (dv & 0x0000FF00) >> 8;
								blue = (dv & 0x000000FF) >> 0;				

								value2 = (int)(((double)(red + green + blue )) / 3.0);								
							}						
							
							value = (value - value1) + (value - value2);
							value = value + 128;
							if(value < 0)
								value = 0;	
							if(value > 255)
							{
								value = 255;
							}	
							
							valRed = value;
							valGreen = value;							
							valBlue = value;						
						}
						
						
						// Packs the channels back without alpha, matching the TYPE_INT_RGB buffer.
						data[posr] = ((valRed << 16) | (valGreen << 8) | (valBlue << 0));
						
					}
			}
 			g.drawImage(m_SubImageTemp, (int)startX, (int)startY, size, size, null);
  			
		}
  		else
  		{	   		
 			// Mode 0 draws the source square straight from the display image, letting drawImage do
 			// the scaling.
 			g.drawImage(img, (int)(startX+0.5), (int)(startY+0.5), (int)(startX+0.5)+size, (int)(startY+0.5)+size, (int)(fx39+0.5), (int)(fy39+0.5), (int)(fx39+0.5)+sub_size, (int)(fy39+0.5)+sub_size, null);	
  		}
 		g.setClip(prev_shape);
  		
		Graphics2D g2 = ((Graphics2D) g);
		Stroke oldStroke = g2.getStroke();
		// Rim: a 2 pixel, half-transparent white circle around the lens.
		g2.setStroke(new BasicStroke(2));
		g.setColor(new Color(255, 255, 255, 128));
		g2.draw(elipse);
		
	 
		
		
		String str =   "";
		
		// Caption text for each mode; unknown values still draw a lens, with an UNKNOWN caption.
		switch (processed_or_orig)
		{
			case (0):	str = RxText.L_MODE + " - 2x MAG";			break;
			case (1):	str = RxText.L_MODE + " - INVERT";	        break;
			case (2):	str = RxText.L_MODE + " - EQUALIZE";	    break;
			case (3):	str = RxText.L_MODE + " - SHARPEN";	        break;
			case (4):	str = RxText.L_MODE + " - EMBOSS";	        break;
			default:	str = RxText.L_MODE + " - UNKNOWN";			break;
		}
		
		AffineTransform at2 = g2.getTransform();
		g2.setFont(cyrerex.RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 12f));

        
		// circumference of the lens
		double ang = 2.0d * Math.PI *(size/2.0d);
		// Lens circumference and caption width in pixels, used to size the arc behind the caption.
		double widthPx = g2.getFontMetrics().getStringBounds(str, g2).getWidth();

		// part of the full circle taken by the mode caption
		double deg2 = widthPx*(1.0 - 2.0d*Math.PI*20.0/ang*0.545)/ang;
		// The caption's share of the full circle is capped at 1, converted to degrees and centered
		// at -45 degrees, the lower right of the lens.
		if(deg2 > 1)
			deg2 = 1;
		
		deg2 = deg2 * 360;

		// Glyphs follow an arc 14 pixels outside the lens. Under them, a 14 pixel round-capped
		// band is drawn 10 pixels outside the lens in half-transparent white, and the text is then
		// filled on top in half-transparent black.
		m_TextShape = new TextStroke(str, g2.getFont(), false, false).createStrokedShape(new Arc2D.Double(startX-14, startY-14, size+28, size+28, -deg2/2.0d-45.0d, deg2, Arc2D.OPEN));
		g2.setStroke(new BasicStroke(14, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(new Arc2D.Double(startX-10, startY-10, size+20, size+20, -deg2/2.0d-45.0d, deg2, Arc2D.OPEN));
		g.setColor(new Color(0, 0, 0, 128));
		g2.fill(m_TextShape);

		
		g2.setStroke(oldStroke);		
		g2.setTransform(at2);

	}	 
	/**
	 * Scratch buffer for the lens filters; it is kept between calls and dropped by cleanup.
	 */
	BufferedImage m_SubImageTemp;
	Shape m_TextShape;
	/**
	 * These listeners are told about every checkOffset call. addOffsetListener skips a listener
	 * already registered, compared by identity.
	 */
	LinkedList<IOffsetListener> m_OffsetListeners = new LinkedList<IOffsetListener>();
	
	private void paintNumImages(Graphics g, int x, int y)
	{
		int num_images = 1;
		// The count is drawn when the template holds more than one study image.
		if(m_CTemplateImage!=null)
		{
			LinkedList<CStudyImage> lst = m_CTemplateImage.getCStudyImages();
			if(lst!=null)
				num_images = lst.size();
		}

		if (num_images> 1)
		{
			paintString(g,Integer.toString(num_images),x,y);
		}
	}
	
	private Rectangle2D paintString(Graphics g, String str, int x, int y)
	{
		return paintString(g, str, x, y, false, false);
	}

	private Rectangle2D paintString(Graphics g, String str, int x, int y, boolean selected)
	{
		return paintString(g, str, x, y, selected, false);
	}

	private Rectangle2D paintString(Graphics g, String str, int x, int y, boolean selected, boolean intraNavigator)
	{

		return paintString(g, str, x, y, selected, intraNavigator, false);
	}
	
	/**
	 * Draws a filled box the size of the string with its top-left corner at (x, y), draws the text
	 * inside it, and returns that box. The box is blue for selected text, black on CBCT images and
	 * COLOR_TEXT_BG otherwise, so m_CDImage must be set. With useTransparency, the box is
	 * half-transparent and the text is bold.
	 */
	private Rectangle2D paintString(Graphics g, String s, int x, int y, boolean selected, boolean intraNavigator, boolean useTransparency)
	{
		Graphics2D gg=(Graphics2D)g;
		gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
		Font saveFont = g.getFont();
		gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);		
		AlphaComposite ac = null;
		Composite comp = gg.getComposite();
		if(useTransparency)
		{
			ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
		}
		
		if(intraNavigator)
			g.setFont(m_IntraNavigatorPanelFont);
		if(useTransparency)
			g.setFont(saveFont.deriveFont(Font.BOLD));
		FontMetrics panelFMetric=g.getFontMetrics();
		int desc=panelFMetric.getDescent();
		int n=panelFMetric.getHeight()-desc;

		Rectangle2D bounds = panelFMetric.getStringBounds(s, g);			
		int w = (int) bounds.getWidth();
		int h = (int) bounds.getHeight();
		Color oldColor=g.getColor();

		// The 50 percent alpha applies to the background fill alone; the composite is restored
		// before the text is drawn, so the text stays opaque.
		if(useTransparency)	
			gg.setComposite(ac);
			
		if(selected)	
		{
			g.setColor(Color.BLUE);
			g.fillRect(x,y,w,h);
			g.setColor(Color.WHITE);
		}
		else if (m_CDImage.getImageType()==CImage.TYPE_CBCT)
		{
			g.setColor(Color.BLACK);
			g.fillRect(x,y,w,h);
			g.setColor(Color.WHITE);
		}
		else
		{
			g.setColor(COLOR_TEXT_BG);
			g.fillRect(x,y,w,h);
			g.setColor(Color.BLACK);
		}

		if(useTransparency)	
			gg.setComposite(comp);
		
		// The baseline sits at y plus the font height minus one and a half descents, which puts
		// the glyphs inside the box filled above.
		g.drawString(s,x,y+n-desc/2);
		g.setColor(oldColor);
		bounds.setRect(x, y, w, h);

		// Antialiasing is switched off on exit, whatever it was before; the font and color are
		// restored.
		gg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		gg.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);

		g.setFont(saveFont);
		
		return bounds;
	}

	private void paintAnnotations(Graphics2D g, boolean useFonts)
	{
		if(m_CDImage==null || m_CDImage.getCImage()==null)
			return;

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		LinkedList<CAnnotation> lst = m_CDImage.getCImage().getCAnnotations();
		Color prevColor = g.getColor();
		g.setColor(Color.RED);

		float[] dash1 = { 5.0f,3.0f, };
		float dashPhase = 1f;

		BasicStroke prevStroke = (BasicStroke) g.getStroke();
		BasicStroke dashedStroke = null;
		BasicStroke solidStroke = null;

		if (m_IsPrinting || m_IsBW)
		{
			dashedStroke = new BasicStroke(2);
			solidStroke = new BasicStroke(2);
		}
		else
		{
			solidStroke = new BasicStroke(2);
		}

		if(lst!=null)
		{
			for(CAnnotation anon: lst)
			{
				// the crop region is painted only in print crop mode, and then nothing else
				if(anon.getStatus() != 1 || ((anon.getType() == 51) && !m_ShowPrintCrop))
					continue;
											
				if (m_ShowPrintCrop && (anon.getType() != 51))
					continue;

				if((anon.getType() == 9) && m_IsInExportMode)				
					continue;
				
				// Pen width is size / 100, at least 0.1, divided by the calibration scale (or by
				// the default pixel size when that scale is below 1e-5), then multiplied by the
				// zoom. Size 50, scale 0.5 and zoom 2 give 0.5 / 0.5 x 2 = 2 pixels.
				float pen_width = anon.getAnnotation().getAnnotationSize() / 100.0f;
				
				if(pen_width < 0.1f)
					pen_width = 0.1f;
				
				float  calScale = (float) getCImage().getCalibScale();
				if(calScale < 1e-5)
					calScale = (float)m_CDImage.getCImage().getDefaultPixelSize_mm();
				
		 		pen_width/=calScale;
		 		
				pen_width*=(float)m_ZoomFactor;
		 		
				if(!m_IsPrinting && !m_IsBW)
				{
					// Selected shapes are painted twice: first as a green halo 2 pixels wider,
					// then in their own color on top. Type 9 skips the halo and is drawn in green.
					if(anon.isSelected())
					{
						g.setColor( Color.GREEN );					
						g.setStroke(new BasicStroke(pen_width + 2));						
						if(!anon.isText())
						{
							if (anon.getType() != 9)
								paintAnnotation(g, anon);
							Color color;
							if((color=anon.getColor())!=null)
								g.setColor(color);
							else
								g.setColor(Color.WHITE);
							
							
							g.setStroke(new BasicStroke(pen_width));							
							if (anon.getType() == 9)
							{
								g.setColor(Color.GREEN);
							}
							paintAnnotation(g, anon);
						}
					}
					else
					{
						Color color;
						if((color=anon.getColor())!=null)
							g.setColor(color);
						else
							g.setColor(Color.WHITE);
						
						g.setStroke(new BasicStroke(pen_width));
					}
				}
				else 
				{
					if (m_IsBW)
						g.setColor(Color.WHITE);
					else
					{
						Color color;
						if((color=anon.getColor())!=null)
							g.setColor(color);
						else
							g.setColor(Color.WHITE);
					}
					g.setStroke(new BasicStroke(pen_width));
				}
				

				// Text annotations go through paintTextAnnotation, and switching their font needs
				// both configured fonts and useFonts. Unselected shapes are painted here; selected
				// ones were already painted above.
				if(anon.isText())
				{
					if(m_MeasurementFont!=null && m_AnnotationFont!=null && useFonts)
					{
						if(anon.isMeasurementText())
							g.setFont(m_MeasurementFont);
						else
							g.setFont(m_AnnotationFont);							
					}

					paintTextAnnotation(g, anon);
				}				
				else if( !anon.isSelected() )
				{
					
					paintAnnotation(g, anon);
				}
			}
		}
		g.setColor(Color.GREEN);
		g.setStroke(prevStroke);

		// The annotation being drawn goes last, in green with the caller's stroke.
		if(m_NewAnnotation!=null)
			paintAnnotation(g, m_NewAnnotation);

		g.setColor(prevColor);
	
		
		// When printing, antialiasing stays on after the annotations.
		if(!m_IsPrinting)
		{
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);			
		}
	}

	private void paintAnnotation(Graphics2D g, CAnnotation anon)
	{
		boolean hasMeasureAnn = anon.getType() == 20;
		hasMeasureAnn = hasMeasureAnn || anon.getType() == 21;
		boolean print_crop = (anon.getType() == 51);
		boolean sig_frame = anon.getType() == 9;

		// Shapes are rebuilt on every paint for the current zoom and calibration scale.
		anon.resetShapes();
		Shape[] shapes=anon.getShapes(m_ZoomFactor, getCImage().getCalibScale());

		
		Color save_color = g.getColor();
		Stroke save_stroke = g.getStroke();
		if(!m_IsPrinting)
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
 		// Type 51 is drawn with a light blue dashed line, with a caption 6 pixels above its
 		// minimum corner.
 		if (print_crop)
 		{
 			g.setColor(Color.BLUE.brighter().brighter());
 			float [] dash = { 5.0f };
 			Stroke line_stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_ROUND, 10.0f, dash, 0.0f);
 			g.setStroke(line_stroke);

 			int minX = anon.getMinX(m_ZoomFactor);
 			int minY = anon.getMinY(m_ZoomFactor);
 			
			Font save_font = g.getFont();
			
			g.setFont(m_PrintCropFont);
			FontMetrics panelFMetric=g.getFontMetrics();
			g.drawString("Crop Region", minX, minY - 6);
			g.setFont(save_font);
 			
 		}
 		else if(sig_frame)
 		{
 			float [] dash = { 2.0f };
 			Stroke line_stroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,  BasicStroke.JOIN_ROUND, 4.0f, dash, 0.0f);
			g.setStroke(line_stroke);
 		}
		if(shapes!=null)
		{
			for (int j = 0; j < shapes.length; j++)
			{
				if(shapes[j]!=null)
				{
					// Polygons are filled; any other shape is outlined.
					if(shapes[j] instanceof Polygon)
						g.fill(shapes[j]);
					else				
						g.draw(shapes[j]);
				}
			}
			// For types 20 and 21, the measurement text color contrasts with the caller's color:
			// red when the caller's color was Color.GREEN (compared by identity), green otherwise.
			if(hasMeasureAnn)
			{
				if(save_color==Color.GREEN)
					g.setColor(Color.RED);
				else
					g.setColor(Color.GREEN);
			}		
		}

		// Vertex handles of a selected annotation get a 2 pixel black outline, then a 1 pixel red
		// outline over it.
		if(anon.isSelected())
		{
			LinkedList<? extends Shape> lst = anon.getVertexRects();
			if(lst!=null)
			{
				Stroke old_stroke = g.getStroke();
				g.setStroke(new BasicStroke(2));
				g.setColor(Color.BLACK);
				for(Shape s:lst)
				{
					if(s!=null)
						g.draw(s);
				}
				g.setStroke(new BasicStroke(1));
				g.setColor(Color.RED);
				for(Shape s:lst)
				{
					if(s!=null)
						g.draw(s);
				}
				g.setStroke(old_stroke);
			}
		}

		if(hasMeasureAnn)
		{

			LinkedList<CAnnotation> measList = anon.getMeasurementTextAnnotations(); 
			if(measList!=null)
			{
				for(CAnnotation mAnon : measList)
				{
					paintTextAnnotation(g, mAnon);
				}
					
			}

		}
		g.setColor(save_color);
		g.setStroke(save_stroke);
	}

	private void paintTextAnnotation(Graphics2D g, CAnnotation anon)
	{
		
		// Type 12 is hidden when measurements are switched off.
		if(!m_ShowMeasurements && anon.getType()==12)
			return;
		
		int x= anon.getX1(m_ZoomFactor);
		int y= anon.getY1(m_ZoomFactor);
		// The box returned by paintString is stored on the annotation.
		anon.setTextRect(paintString(g, anon.getText(), x, y, anon.isSelected(), false, true));

	}

	/** paint patient name, birth date and image date near the bottom of the panel */
	public void paintPatientInfo(Graphics2D g, int panelHeight, CPatient patient)
	{
		// Lines stack upward from the panel bottom. With a 15 pixel line height, a 600 pixel panel
		// and a birth date, the name sits at 555, the birth date at 570 and the image date at 585.
		// With a null birth date, the name moves down to 570.
		String s=patient.getName(RxSettings.getGN(51, 0));
		int lineSpacing=10;
		FontMetrics fmetric=g.getFontMetrics();
		if(fmetric!=null)
			lineSpacing=fmetric.getHeight();
		String birthDate=patient.getBirthDate();

		int x=lineSpacing;
		int y=panelHeight-2*lineSpacing;
		if(birthDate!=null)
			y-=lineSpacing;
		paintString(g,s,x,y);

		if(birthDate!=null && birthDate.length()>0)
		{
			y+=lineSpacing;
			paintString(g,birthDate,x,y);
		}
		// draw study date
		int imageDate=m_CDImage.getImageInfo().getImageDate();
		if(imageDate>0)
		{
			y+=lineSpacing;
			paintString(g,RxTimeTools.formatDate(imageDate),x,y);
		}
	}
	
	
	private void paintImplants(Graphics2D g1)
	{
		// Nothing is drawn without implants; otherwise m_ScreenImage must exist, because the
		// overlay takes its size.
		if(m_Implants.size() < 1)
		{
			return;
		}
		
		// The overlay is reused, and cleared to transparent, while its size matches the screen
		// buffer.
		if(m_PlanImage == null || m_PlanImage.getWidth() != m_ScreenImage.getWidth() ||  m_PlanImage.getHeight() != m_ScreenImage.getHeight())
		{
			m_PlanImage = new BufferedImage(m_ScreenImage.getWidth(), m_ScreenImage.getHeight(), BufferedImage.TYPE_INT_ARGB); 
		}
		else
		{
			int[] data = ((DataBufferInt) m_PlanImage.getRaster().getDataBuffer()).getData();
			Arrays.fill(data, 0);
				 
		}

		for(ImplantShape2D impl_shape : m_Implants)
			impl_shape.drawOnImage(m_PlanImage, false, true, m_ZoomFactor, true);		
		
		// Drawn through a copy of the Graphics, at the current translation.
		Graphics2D g = (Graphics2D) g1.create();
		g.drawImage(m_PlanImage, 0, 0, null);
	}
	
	
	private String getLabel(CTemplateImage tmp)
	{
		// Unknown types show Undefined, and TYPE_OTHER shows a blank label.
		String label="Undefined";
		int imageType=tmp.getTemplateImage().getImageType();
	 
		if(imageType==CImage.TYPE_INTRA)
			label=RxText.L_INTRA;
		else if(imageType==CImage.TYPE_PAN)
			label=RxText.L_PANORAMIC;
		else if(imageType==CImage.TYPE_CEPH)
			label=RxText.L_CEPHALOMETRIC;
		else if(imageType==CImage.TYPE_PHOTO)
			label=RxText.L_PHOTO;
		else if(imageType==CImage.TYPE_CBCT)
			label=RxText.L_CBCT;			
		else if(imageType==CImage.TYPE_OTHER)
			label=" ";
		return label;
	}

	/** @param inverted draw WHITE background with BLACK exposure order only; used to draw intra image background in window title if entire patient contains only one image */
	private void paintTemplateImage(Graphics2D g, boolean inverted)
	{
		// paint templite image
		if(m_CTemplateImage.isVoid())
			return;
		TemplateImage tmp=m_CTemplateImage.getTemplateImage();
		int nr = tmp.getExposureOrder();
		int orient=tmp.getOrientation();
		// The template's alignment overwrites the view's fields on each placeholder paint.
		m_AlignmentX= tmp.getAlignmentX();
		m_AlignmentY= tmp.getAlignmentY();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
		FontMetrics fmetric=g.getFontMetrics();		
		double width= m_CTemplateImage.getWidth();
		double height= m_CTemplateImage.getHeight();
		// A zoom between 0 and 1 shrinks the placeholder; otherwise a placeholder larger than the
		// view is fitted to it. For example, 400x300 in a 200x200 view scales by min(0.5, 0.667)
		// to 200x150.
		if(m_ZoomFactor>0.0 && m_ZoomFactor <1.0)
 		{
			width=(int)(m_ZoomFactor*width);
			height=(int)(m_ZoomFactor*height);
		}
		else if(width>m_Bounds.width || height>m_Bounds.height)
		{
			double factor=Math.min(m_Bounds.width/width,m_Bounds.height/height); // scale to fit
			width*=factor;
			height*=factor;
		}			
		
		double x = 0; 
		double y = 0;
		
		
		double rec_size_x=width;
		double rec_size_y=height;	
		double free_size_x = m_Bounds.width ;
		double free_size_y = m_Bounds.height;
		
		// alignment 1 = left/top, 2 = right/bottom, otherwise centered
		if(m_AlignmentX == 1)
			x = 0;
		else if(m_AlignmentX == 2)
			x =  (free_size_x - rec_size_x);
		else
			x = (free_size_x - rec_size_x)/2.0;	
		
		if(m_AlignmentY == 1)
			y = 0;
		else if(m_AlignmentY == 2)		
			y = (free_size_y - rec_size_y);		 
		else
			y = (free_size_y - rec_size_y)/2.0;	
		
		
 		// Inset by 1 pixel on each side so the frame lines stay inside the slot.
 		Rectangle rec_tmp = new Rectangle( (int) x + 1,  (int) y + 1, (int) rec_size_x - 2, (int) rec_size_y - 2);
	

		Color clrBack = Color.GRAY;
		Color clrText = Color.WHITE;
		String label=getLabel(m_CTemplateImage);
		// Inverted mode shows just the exposure number on white, or no label when the order is not
		// positive.
		if(inverted)
		{
			clrBack = Color.WHITE;
			clrText= Color.BLACK;
			if(nr>0)
				label=Integer.toString(nr);
 			else
 				label=null;
		}

		// Slots with an RFID are yellow once the tag is read and light blue until then, with black
		// text.
		if(m_CTemplateImage !=null)
		{
 			String rfid = m_CTemplateImage.getRFID();
			if(rfid!=null && !rfid.isEmpty())
			{

				if(m_CTemplateImage.getRFIDRead())	
					clrBack = Color.YELLOW;
				else
					clrBack = new Color(135/255f, 206/255f, 250/255f);
				clrText= Color.BLACK;
			}
		}

		g.setColor(clrBack);
		g.fillRect(rec_tmp.x,rec_tmp.y,rec_tmp.width,rec_tmp.height);

		if(label!=null)
		{
			g.setColor(clrText);
			int nx=rec_tmp.x+(rec_tmp.width/2)-fmetric.stringWidth(label)/2;
			int py=rec_tmp.y+(rec_tmp.height/2);
			g.drawString(label,nx,py);
			if(m_CTemplateImage !=null)
			{
				String rfid = m_CTemplateImage.getRFID();
				String s = "  RFID Read ";
				if(rfid!=null && !rfid.isEmpty())
				{
					py+=15;
					nx = nx-30;
					
					Font f = g.getFont();
					Font newFont = f.deriveFont(16f);
					g.setFont(newFont);
					g.drawString(s, nx, py);
					g.setFont(f);
				}				
				
			}
			if(!inverted)
			{
				// show tooth number, if any, below the image center:
				if(tmp.getImageType()==CImage.TYPE_INTRA)
				{
					if(tmp.getToothMask()!=0)
					{
						// For intraoral templates with a non-zero mask, tooth numbers appear one
						// line below the label, centered.
						String s=new ToothMask(tmp.getToothMask()).makeQuadString(RxSettings.getGN(100, 0));
						nx=rec_tmp.x+(rec_tmp.width/2)-fmetric.stringWidth(s)/2;
						g.drawString(s,nx,py+(fmetric.getHeight()-2));
					}
				}
			}
		}

		if(nr>0 && !inverted)
		{
			if(label==null)
				g.setColor(clrText);
			g.drawString(Integer.toString(nr),rec_tmp.x+4,rec_tmp.y+fmetric.getHeight());
		}

		if(!inverted)
 			paintOrientationMark(g, fmetric, orient, rec_tmp.x,rec_tmp.y,rec_tmp.width,rec_tmp.height);

		// Selected slots get two or three blue frames, each 1 pixel further in. Other slots get a
		// black frame, plus a second one 2 pixels further in when not inverted.
		if(isSelected() && m_PaintSelection )
		{
			g.setColor(Color.BLUE);
			g.drawRect(rec_tmp.x,rec_tmp.y,rec_tmp.width,rec_tmp.height);
			rec_tmp.grow(-1,-1);
			g.setColor(Color.BLUE);
			g.drawRect(rec_tmp.x,rec_tmp.y,rec_tmp.width,rec_tmp.height);
			if(!inverted)
			{
				g.setColor(Color.BLUE);
				rec_tmp.grow(-1,-1);
				g.drawRect(rec_tmp.x,rec_tmp.y,rec_tmp.width,rec_tmp.height);
			}
		}
		else
		{
			g.setColor(Color.BLACK);
			g.drawRect(rec_tmp.x,rec_tmp.y,rec_tmp.width,rec_tmp.height);
			if(!inverted)
			{
				rec_tmp.grow(-2,-2);
				g.drawRect(rec_tmp.x,rec_tmp.y,rec_tmp.width,rec_tmp.height);
			}
		}
	}	

	private void paintOrientationMark(Graphics2D g, FontMetrics fmetric, int orient, int x, int y, int width, int height)
	{
		// draw black rectangle to show image orientation
		Rectangle mark_rec=new Rectangle();
		int markWidth=fmetric.stringWidth("I")+2;
		int markHeight=fmetric.getHeight()+2;
		// put the mark at the center of the corresponding side of the image bounds
		int mid_x=x+width/2;
		int mid_y=y+height/2;

		// A mark is drawn for 0, 90, 180 and 270; any other angle draws nothing.
		switch(orient)
		{
			case 0:
				mark_rec = new Rectangle(x+width-markWidth,mid_y-markHeight/2,markWidth,markHeight);	// vertical strip on the right
				break;
			case 90:
				mark_rec = new Rectangle(mid_x-markHeight/2,y,markHeight,markWidth);	// top horizontal strip
				break;
			case 180:
				mark_rec = new Rectangle(x,mid_y-markHeight/2,markWidth,markHeight);   // vertical strip on the left
				break;
			case 270:
				mark_rec = new Rectangle(mid_x-markHeight/2,y+height-markWidth,markHeight,markWidth);   // bottom horizontal strip
				break;
			default:
				return;
		}

		g.setColor(Color.BLACK);
		g.fillRect(mark_rec.x,mark_rec.y,mark_rec.width,mark_rec.height);
	}

	/********************************** ANNOTATIONS ************************************************************/

	/** reseting annotation GUI cache, for when old drawing data are no more valid */
	public void resetAnnotationShapes()
	{
		// Cached shapes are built for a zoom factor, so they are dropped whenever the buffers or
		// the view size change.
		if(m_CDImage==null)
			return;
		LinkedList<CAnnotation> lst = m_CDImage.getCImage().getCAnnotations();
		if(lst!=null)
		{
			for(CAnnotation ca:lst)
			{
				ca.resetShapes();
			}
		}
		if(m_NewAnnotation!=null)
			m_NewAnnotation.resetShapes();
	}
	
	public boolean pointInImage(int x, int y)
	{
		if(m_ScaledImage == null)
		{
			System.out.println("pointInImage - m_ScaledImage is null, ret false");
			return false;
		}
		
		// An axis is checked only while the offset on it is positive; with a zero or negative
		// offset, any coordinate on that axis passes. With offset 50 and a scaled width of 300, x
		// from 50 to 350 inclusive passes.
		if(m_Offset.x > 0 && (x < m_Offset.x || x> m_ScaledImage.getWidth() + m_Offset.x ))
			return false;
		
		if(m_Offset.y > 0 && (y < m_Offset.y || y> m_ScaledImage.getHeight() + m_Offset.y ))
			return false;			
		
		return true;
	}	

	private void calcMinScrollPos()
	{
		if(m_CDImage==null || m_CDImage.getImage()==null )
 			return;
		BufferedImage img = m_CDImage.getImage();

		// Uses the decoded image's size times the zoom, truncated. An 800 pixel view and a 1000
		// pixel image at 1.0 give -200.
		int width  = (int)(img.getWidth()*m_ZoomFactor);
		int height = (int)(img.getHeight()*m_ZoomFactor);
		m_ScrollMin.x=m_Bounds.width-width;
		m_ScrollMin.y=m_Bounds.height-height;
	}
	
	public void addOffsetListener(IOffsetListener toInform)
	{
		// Duplicates are detected by identity, not by equals.
		for(IOffsetListener il:m_OffsetListeners)
		{
			if(il==toInform)
				return;
		}
		m_OffsetListeners.add(toInform);
	}
	
	private void checkOffset()
	{ 
		
		if(m_ScaledImage!=null)
		{
			int width  = m_ScaledImage.getWidth();
			int height = m_ScaledImage.getHeight();

			int vWidth=m_Bounds.width;
			int vHeight=m_Bounds.height;
			int space=10;	// do not move the image away too far
			// At least 10 pixels of the image stay in view. With width 500, an offset of -600
			// becomes -490; in an 800 pixel view, an offset of 900 becomes 790.
			if(m_Offset.x<0)
			{
				if(m_Offset.x+width<space)
					m_Offset.x=-width+space;
			}
			else	
			{
				if(m_Offset.x-vWidth>-space)
					m_Offset.x=vWidth-space;
			}
			if(m_Offset.y<0)
			{
				if(m_Offset.y+height<space)
					m_Offset.y=-height+space;
				
			}
			else
			{
				if(m_Offset.y-vHeight>-space)
					m_Offset.y=vHeight-space;
			}
				
			
		}
		
		
		// Listeners are notified on every call, even when nothing changed or no buffer existed.
		for(IOffsetListener il:m_OffsetListeners)
		{
			il.offSetChanged(m_Offset.x, m_Offset.y);
		}
	}
	
	private boolean getNextZoomInFactor()
	{ 
		
		boolean ret = false; 
		// The loop condition tests ret, so the scan stops at the first match. At the largest
		// factor, it returns false.
		for(int i = ZOOM_FACTORS.length - 1; i >= 0 && !ret; i--)
		{
			if(ZOOM_FACTORS[i] > m_ZoomFactor)
			{
				m_ZoomFactor = ZOOM_FACTORS[i];			
				ret = true;
			}
		}

		return ret;
	}
	
	private boolean getNextZoomOutFactor()
	{
		boolean ret = false;
		if(m_ScaledImage!=null)
		{
			int width  = m_ScaledImage.getWidth();
			int height = m_ScaledImage.getHeight();
		}

		// Same scan, starting from the smallest index; returns false when no entry is below the
		// current factor.
		for(int i = 0; i<ZOOM_FACTORS.length && ! ret; i++)
		{		
			if(ZOOM_FACTORS[i] < m_ZoomFactor)
			{	
				m_ZoomFactor = ZOOM_FACTORS[i];
				ret = true;
			}
		}

		return ret;
	}	
	
	private void calcZoomToFitFactor()
	{
		if(m_CDImage==null)
			return;
		BufferedImage image= m_CDImage.getImage();
		int imgWidth=image.getWidth();
		int imgHeight=image.getHeight();
		// Fits the whole image: an 800x600 view and a 1600x900 image give min(0.5, 0.667) = 0.5.
		double scaleX=(double)m_Bounds.width/(double) imgWidth;
		double scaleY=(double)m_Bounds.height/(double)imgHeight;
		m_ZoomFactor=Math.min(scaleX,scaleY);
	}
	
	private void calcZoomToFitWidthFactor()
	{
		if(m_CDImage==null)
			return;
		BufferedImage image= m_CDImage.getImage();
		int imgWidth=image.getWidth();
		int imgHeight=image.getHeight();

		// Images smaller than the view on both axes stay at 1 and are not enlarged. Otherwise the
		// width decides, for example 800 / 1600 = 0.5, even if the height then exceeds the view.
		if(imgWidth < m_Bounds.getWidth() && imgHeight < m_Bounds.getHeight())
			m_ZoomFactor = 1;
		else
			m_ZoomFactor = (double) m_Bounds.width / (double) imgWidth;
	}
	
	/** prepare m_ScaledImage and perform update for m_ScreenImage
	 * calls makeScaledImage(boolean, Rectangle) */
	public void makeScaledImage(boolean force_magnify)
	{
		makeScaledImage(force_magnify, null);
	}
	
	/** prepare m_ScaledImage and perform update for m_ScreenImage
	 *  @param rec region to rescale, or null */
	public void makeScaledImage(boolean force_magnify, Rectangle rec)
	{
		
		if(m_CDImage==null)
			return;
		
		// Contrast optimization replaces the decoded image's display image before scaling, and
		// hands Histogram its own copy of the stored point.
		if(m_CDImage.isOptimizeContrast())
		{
			System.out.println("OptimizeContrast is ON");
			
			if(m_LastPointOptimizeContrast != null)
			{
				Point temp = (Point)m_LastPointOptimizeContrast.clone();
				int bpp = m_CDImage.getBitsPerPixel();			
				BufferedImage image = Histogram.getOptimizeContrastImage(m_CDImage.getImage(), bpp, temp);				
				m_CDImage.setDisplayImage(image);
			}
			else
			{
				System.out.println("makeScaledImage: m_LastPointOptimizeContrast is null");
			}
		}			
		BufferedImage image= m_CDImage.getDisplayImage(true);		
		if(image==null)
		{
			System.out.println("ImageView:makeScaledImage:getDisplayImage() returned null");
			return;
		}

		int depth = m_CDImage.getBitsPerPixel();
		int bands = m_CDImage.getNumBands();

		// Fit factors are recomputed from the current bounds on each rebuild.
		if(m_ZoomToFit)
			calcZoomToFitFactor();
		if(m_ZoomToFitWidth)
			calcZoomToFitWidthFactor();

		// A non-positive factor is logged and reset to 1.0 before any buffer sizes are derived
		// from it.
		if(m_ZoomFactor<=0.0)
		{
			System.out.println("ImageView:makeScaledImage:m_ZoomFactor is:"+m_ZoomFactor);
			m_ZoomFactor=1.0;
		}
			
		
		// Rounded to the nearest pixel: 1001 pixels at 0.5 give (int)(500.5 + 0.5) = 501.
		int scaledWidth  = (int) (image.getWidth()*m_ZoomFactor + 0.5);
		int scaledHeight = (int) (image.getHeight()*m_ZoomFactor + 0.5);


		if(m_CDImage == null)
		{
			System.out.println("makeScaledImage: image is null! (Thread collision?)");
			return;
		}

		// prepare pseudocolor screen image
		if(m_CDImage.isPseudoColored() &&
				(m_ScreenImage==null || m_ScreenImage.getType()!=BufferedImage.TYPE_INT_ARGB ||
				m_ScreenImage.getWidth()!=scaledWidth || m_ScreenImage.getHeight()!=scaledHeight) )
		{
			// Pseudocolored images need a separate ARGB target, which is reallocated when it is
			// missing, of another type or of another size.
			m_ScreenImage=new BufferedImage(scaledWidth,scaledHeight,BufferedImage.TYPE_INT_ARGB);
		}

		
		// Scaling is synchronized on the decoded image. The scaled buffer is reused while its size
		// still matches, and rec limits which region is rescaled.
		synchronized (m_CDImage)
		{
			if(m_ScaledImage==null || (m_ScaledImage.getWidth()!=scaledWidth || m_ScaledImage.getHeight()!=scaledHeight) ) // image size or scale has changed
			{
				m_ScaledImage =new BufferedImage(scaledWidth,scaledHeight,   BufferedImage.TYPE_INT_RGB);
				System.out.println("ImageView:makeScaledImage:interpolating new m_ScaledImage:"+m_ZoomFactor+":W:"+scaledWidth+":H:"+scaledHeight);
 			}
			ImageTools.bilinearScale(m_ScaledImage, image, rec);
		}

		// Plain images use one buffer as both scaled and screen image; pseudocolored ones map the
		// scaled buffer into the ARGB screen buffer.
		if(!m_CDImage.isPseudoColored())
		{
			m_ScreenImage=m_ScaledImage;
 		}
 		else
		{
			PseudoColors.getPseudoImage(m_ScaledImage, m_ScreenImage, m_CDImage.getCImage().getPseudoPoints(),
					m_CDImage.getCImage().getPseudoColors());
 		}
			
		int width  = m_ScreenImage.getWidth();
		int height = m_ScreenImage.getHeight();

		m_ScrollMin.x=m_Bounds.width-width;
		m_ScrollMin.y=m_Bounds.height-height;
		
		// An offset of exactly (0,0) counts as unplaced. On an axis where the image is smaller
		// than the view, it is aligned by m_AlignmentX or m_AlignmentY; for example, a 600 pixel
		// image in an 800 pixel view is centered at 100. Axes where the image is not smaller keep
		// 0.
		if(m_Offset.x==0 && m_Offset.y==0)
		{
			// alignment 1 = left/top, 2 = right/bottom, otherwise centered
			double spaceX=m_Bounds.width - m_ScreenImage.getWidth();
			if(spaceX>0)
			{
				if(m_AlignmentX == 1)
					m_Offset.x=0;
				else if(m_AlignmentX == 2)
					m_Offset.x=(int)spaceX;	
				else
					m_Offset.x=(int)(spaceX/2);
			}
			double spaceY=m_Bounds.height - m_ScreenImage.getHeight();
			if(spaceY>0)
			{
				if(m_AlignmentY == 1)					
					m_Offset.y=0;
				else if(m_AlignmentY == 2)	
					m_Offset.y=(int)spaceY;
				else
					m_Offset.y=(int)(spaceY/2);
			}
		}
	}
	
	//*** ROI - start ***
	private void zoomPoint(Point p)
	{
		// Both zoomPoint and unZoomPoint truncate toward zero, so a round trip can drift. At zoom
		// 0.5, x 3 unzooms to 6 and zooms back to 3, but at zoom 3, x 5 unzooms to 1 and zooms
		// back to 3.
		p.x = ((int) ( (double)p.x * m_ZoomFactor ));
		p.y = ((int) ( (double)p.y * m_ZoomFactor ));		
	}
	
	private void unZoomPoint(Point p)
	{
		p.x = ((int) ( (double)p.x / m_ZoomFactor ));
		p.y = ((int) ( (double)p.y / m_ZoomFactor ));		
	}
	
	private void screenToImage(Point p)
	{
		if (p != null)
		{
			// Same conversion as convertToImagePoint, but done in place and skipped for null.
			p.x = p.x - m_Offset.x;
			p.y = p.y - m_Offset.y;
			p.x = ((int) ( (double)p.x / m_ZoomFactor ));
			p.y = ((int) ( (double)p.y /  m_ZoomFactor));		
		}
	}
	//*** ROI - stop ***

	public void setScaledImage(BufferedImage image)
	{	
		// Both fields point at the given image; getDisplayImage discards it if it is the decoded
		// image's original.
		m_ScreenImage = image;
		m_ScaledImage = image;	
		m_ImagePainted = false;
	}
	
	/** use when pseudocolor or other m_CImage features change, to apply the feature without calling
	 * time-consuming makeScaledImage() */
	public void updateScreenImage()
	{
 		if(m_CDImage==null || m_ScaledImage==null || m_ScreenImage==null)
		{ 
			return;
		}
		// Re-applies pseudocolors from the existing scaled buffer without rescaling. Contrast
		// optimization needs a full rebuild, because it changes the display image itself.
		if(m_CDImage.getCImage()!=null && m_CDImage.isPseudoColored())
		{
 			PseudoColors.getPseudoImage(m_ScaledImage, m_ScreenImage, m_CDImage.getCImage().getPseudoPoints(),
					m_CDImage.getCImage().getPseudoColors());
		} 
		if(m_CDImage.isOptimizeContrast())
		{
			boolean forceMagnify = true;
			makeScaledImage(forceMagnify);
		}
		
	}

	public void setShowPrintCrop(boolean b) 
	{
		m_ShowPrintCrop = b;
	}

	public boolean getShowPrintCrop() 
	{
		return m_ShowPrintCrop;


	}

	public int getROI_ID()
	{
		// Returns the current value, then counts down, so the IDs are -1, -2 and so on.
		int res = m_ROIcounter;
		m_ROIcounter--;
		return res;
	}
	public void removeImplantCursorShape() {
		m_ImplantShape = null;
		
	}
	
	public void setImplantCursorShape(Point point, CImplantLib implant_lib) {
		double pixel_size = m_CDImage.getCImage().getCalibScale();
		
		// Implant sizes are divided by the calibration scale and multiplied by the zoom. Diameter
		// 4, length 10, scale 0.1 and zoom 1 give 40 by 100 screen pixels.
		double diam = implant_lib.getDisplayDiameter() / pixel_size * m_ZoomFactor;	
		double length = implant_lib.getLength() / pixel_size * m_ZoomFactor;
		
		// The rectangle is centered horizontally on the cursor with its top edge at the cursor, in
		// coordinates relative to m_Offset, as paintImage draws after translating.
		m_ImplantShape = new Rectangle2D.Double(point.getX() - m_Offset.x - diam/2.0, point.getY() - m_Offset.y, diam, length);	
	}

	public void updateImplants(Vector<ImplantShape2D> impShapes) {
		// Stores the caller's vector itself, so later changes to it show up in the next paint.
		m_Implants = impShapes;
	}

	public Vector<ImplantShape2D> getImplants() {
		return m_Implants;
	}

	public CImplant getImplant()
	{
		if(m_AttachedImplant != null)
				return m_AttachedImplant.getImplant();
		return null;
	}
	
	public boolean implantSelected() {
		return m_AttachedImplant != null;
	}

	public CImplant selectImplant(Point point) {
		
		double factor = m_ZoomFactor;
		boolean activated_impl = false;
		CImplant result = null;
		// Every shape is tested and then activated or deactivated. If several are hit, all stay
		// activated, and the last one becomes the attached implant.
		for(ImplantShape2D impl_shape : m_Implants)
		{
			// Only the offset is removed; the zoom is passed to contains instead of unzooming the
			// point.
			if(impl_shape.contains(new Point(point.x-m_Offset.x, point.y-m_Offset.y), factor, 0))
			{			
				m_AttachedImplant = impl_shape;
				m_AttachedImplant.setActivated(true);
				activated_impl = true;
			}
			else
			{
				impl_shape.setActivated(false);
			}
		}
		if(!activated_impl)
		{
			m_AttachedImplant = null;
			return null;
		}
		return m_AttachedImplant.getImplant();

	}

	public boolean deleteActivatedImplants() {
		
		boolean delete_impl = false;

		// Deletes the activated implants from the image by ID. m_Implants itself is not changed
		// here, so those implants stay drawn until updateImplants supplies new shapes.
		for(ImplantShape2D impl_shape : m_Implants)
		{		
			if(impl_shape.isActivated())
			{
				m_CDImage.getCImage().deleteImplant(impl_shape.getId());
				delete_impl = true;
			}
		}

		// Detaches the implant whether or not anything was deleted.
		m_AttachedImplant = null;
		return delete_impl;
	}

	public boolean activeImplants() {
		return m_AttachedImplant != null;
	}

	public void moveImplant(Point point) 
	{
		
		double factor = m_ZoomFactor;
		// Converts the caller's point in place to rounded image pixels: offset 10, zoom 2 and x 31
		// give (21 / 2 + 0.5) = 11. The point is changed even when no implant is attached.
		int ptx = (int) ((point.x-m_Offset.x)/factor + 0.5);
		int pty = (int) ((point.y-m_Offset.y)/factor + 0.5);
		
		point.x = ptx;
		point.y = pty;
		
		if(m_AttachedImplant != null)
		{
			m_AttachedImplant.move(point);
		}
	}
	
	public boolean implantEdited()
	{
		if( m_AttachedImplant == null)
			return false;		
		
		// Reports the attached implant's moved state, or false when no implant is attached.
		if(m_AttachedImplant.moved())
		{			
			return true;
		}
		return false;
	}
	
	public void setOptimizeContrastLastPoint(Point pt)
	{
		m_LastPointOptimizeContrast = pt;
	}
	
	public Point getOptimizeContrastLastPoint()
	{
		return m_LastPointOptimizeContrast;
	}
	
	 /** attach a new CDecodedImage to this ImageView; DOES NOT free the CDecodedImage upon detach/view destruction */
	public void setImage(CDecodedImage i)
	{ 
		if(DEBUG) if(m_CDImage!=null && i==null)
			System.out.println("ImageView:setImage() :"+m_CDImage.getImageID());
		// Unlike setViewImage, this rebuilds the buffers at once, does not deselect annotations
		// and applies no template fallback. With null, the rebuild returns early.
		m_CDImage   = i; 
		m_ScaledImage = null;
		m_ScreenImage = null;
		m_ImagePainted=false;	 
	 
		makeScaledImage(true);
		
	}	

}
