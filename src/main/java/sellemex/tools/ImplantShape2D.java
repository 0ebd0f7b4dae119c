package sellemex.tools;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Vector2d;

import sellemex.types.CImplant;
import sellemex.typesg.Implant;

/*
 ********************************************************************
 * Class:	ImplantShape2D has functionalities to draw and manage   *
 * 			2D shapes of implant objects.                           * 
 ********************************************************************
 */
public class ImplantShape2D {
	private GeneralPath m_Bounds;
	private Color m_Color;
	private int m_Id; // This is set only once at the implant creation and cant be modified.

	private PointProjection m_CtrlPnt1;				// occlusal control point
	private PointProjection m_CtrlPnt2;				// apical control point
	private PointProjection m_AttachedPnt1;			// interim pivot point of rotation 

	private PointProjection m_AttachedPnt2;		// interim pivot point of rotation

	private Point m_PrevPnt = new Point();				// last point where user was clicked
	 
	private AffineTransform m_ScaledRotateTrans = new AffineTransform();
	private AffineTransform m_NonScaledRotateTrans = new AffineTransform();
	private AffineTransform m_TranslateTrans = new AffineTransform();
	private AffineTransform m_ScaleTrans = new AffineTransform();
	private AffineTransform m_OriginalTrans = new AffineTransform();
	private int m_Movement;
	public static final int TRANSLATION = 0;
	public static final int UPPER_ROTATE = 1;
	public static final int LOWER_ROTATE = 2;
	private boolean m_Activated = false;
	private boolean m_CtrlPntsSet = false;
	private boolean m_Moved = false;
	private boolean m_First = true;
	private boolean m_Visible = false;

	public int pntCnt = 0;
	Graphics2D m_G2d;

	BufferedImage outputImage;

	LinkedList<Point2d> m_Points;

	private int m_MinX, m_MaxX, m_MinY, m_MaxY;
	private int m_XSize = 0, m_YSize = 0;

	private Point2f m_Translation = new Point2f();


	private int m_MinDistance = 0;
	private double m_CurScale = 1.0;

	private Shape m_ImplantShape;
	private boolean m_LimitCheck = true;								//indicating whether to limit movement of implant on the image boundary	
	
	static final int[] m_MASK = {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
	private double m_MinB[], m_MaxB[], m_MinLimY[], m_MaxLimY[];
	private byte m_ImplantVoxelData[];
	
	private boolean m_Realistic = false;
	private int m_SliceType = 0;
	private boolean m_HasPoints = false;
	
	private CImplant m_Implant;
	private double m_PixelSize;
	private IVoxelSource m_VoxelReader;
	private double m_VoxelizingScale;
	private double m_OrigRotation = 0.0;
	private double m_ImplantLength;
	
	public ImplantShape2D(CImplant implant, double pixelSize){
		// Color is built from the source implant's packed RGB int, so any alpha bits in it are
		// dropped and the colour starts out opaque.
		m_Color = new Color(implant.getImplant().getColor());
		m_Id = implant.getImplant().getImplantID();
		m_Points = new LinkedList<Point2d>();
		// Later moves change only this private copy; callers get the new position back through
		// getImplant(), never through the object they passed in.
		m_Implant = new CImplant(new Implant(implant.getImplant()));		// Make a copy of implant so we can modify the implant within this module
		m_PixelSize = pixelSize;
		
		// generateShape() reads m_PixelSize, so that field must be set before this call.
		generateShape();
	}
	
	public void setVoxelBytes(byte[] bytes){
		if(bytes != null){
			m_VoxelReader = new VoxelFileReader();

			m_ImplantVoxelData = m_VoxelReader.load3DData(bytes);
			// This converts one voxel into screen pixels at scale 1; drawRealisticOnImage divides
			// by it and then multiplies by the current zoom.
			m_VoxelizingScale = (float) (m_PixelSize * (1.0 / m_VoxelReader.getVoxelingScale()) * m_VoxelReader.getVoxelizingRes());
			m_Realistic = true;
		}
		else
			m_Realistic = false;
	}
/**
 * getImplant
 * <p>
 * <b>Description:</b>
 * <p>
 *   Returns a new Implant with the current coordinates of the control points.
 * @return New Implant object with current position of the object.
 */
	public CImplant getImplant() {
		// This reads a pending rotation into the control points and changes them in place; the
		// rotation is then cleared, so it is applied only once.
		Implant implant = new Implant(m_Implant.getImplant());
		if(m_Movement == ImplantShape2D.TRANSLATION) {
			// In translation the attached points were moved directly, so the control points simply
			// take them over.
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2; 
		}
		else if(m_Movement == ImplantShape2D.LOWER_ROTATE){
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
		}
		else
			m_CtrlPnt1.transform(m_NonScaledRotateTrans);
		m_NonScaledRotateTrans.setToIdentity();
		implant.setOcclusalX (m_CtrlPnt1.m_X);
		implant.setOcclusalY(m_CtrlPnt1.m_Y);
		implant.setApicalX(m_CtrlPnt2.m_X);
		implant.setApicalY(m_CtrlPnt2.m_Y);
		
		return new CImplant(implant);
	}

	public void setDataDimensions(int XSize, int YSize) {
		m_XSize = XSize;
		m_YSize = YSize;
	}


	public void setColor(Color color) {
		m_Color = color;
	}


	public void setActivated(boolean activated) {
		m_Activated = activated;
	}


	public boolean isActivated() {
		return m_Activated;
	}


	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}
	
	
	/**
	 * This builds an axis-aligned rectangle that hangs down from the occlusal point, one display
	 * diameter wide and one implant length tall, both in pixels. It is tilted about the occlusal
	 * point only when the apical point is not straight below.
	 */
	private void generateShape(){
		Implant implant = m_Implant.getImplant();
		double occX = implant.getOcclusalX();
		double occY = implant.getOcclusalY();
		double aX = implant.getApicalX();
		double aY = implant.getApicalY();
		
		// Millimetre sizes are divided by the pixel size to get pixels, e.g. 4.0 / 0.2 = 20
		// pixels.
		double diam = implant.getDisplayDiam() / m_PixelSize;
		
		m_ImplantLength = implant.getImplantLength() / m_PixelSize;
		m_CtrlPnt1 = new PointProjection(0, 4, PointProjection.CIRCLE, 10); // set the properties of ctrl points for the Implant
		m_CtrlPnt1.set(occX, occY);
		m_CtrlPnt1.setVisible(true);			// make ctrl points in the implant tool item to visible
		m_CtrlPnt2 = new PointProjection(0, 4, PointProjection.CIRCLE, 10);
		m_CtrlPnt2.set(aX, aY);
		m_CtrlPnt2.setVisible(true);			// make ctrl points in the implant tool item to visible
		
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		
	
		
		m_ImplantShape = new Rectangle2D.Double(occX - diam / 2, occY, diam, m_ImplantLength);
				
		if(occX != aX){
			// The reference point is the lower end of the untilted rectangle. mir is true here, so
			// the sign is flipped to match the angle convention of the rotation transform.
			m_OrigRotation = getAngle(occX, occY +m_ImplantLength, m_CtrlPnt1, m_CtrlPnt2, true);
			
			m_OriginalTrans = AffineTransform.getRotateInstance(m_OrigRotation, m_CtrlPnt1.m_X, m_CtrlPnt1.m_Y);
			m_ImplantShape = m_OriginalTrans.createTransformedShape(m_ImplantShape);
		}		
	}

	
	public boolean hasPoints() {
		return m_HasPoints;
	}
/**
 * addPoint
 * <p>
 * <b>Description:</b>
 * <p>
 * Adds a point to the list of points and updates the min/max bounds.
 * @param p
 */
	public void addPoint(Point2d p){
		// The first point sets all four bounds, so later points only need to widen them.
		if(m_Points.size() == 0 ){
			m_Points.add(p);
			System.out.println(p);
			// The casts truncate toward zero, so a point at -0.5 falls into the 0 pixel bound.
			m_MinX = m_MaxX = (int)p.x;
			m_MinY = m_MaxY = (int)p.y;
		}
		else {
			m_Points.add(p);
			int x = (int) p.x;
			int y = (int) p.y;
			
			// determ min/max x
	        if (x < m_MinX)
	            m_MinX = x;
	        else {
	            if (x > m_MaxX)
	            	m_MaxX = x;
	        }
	        // determ min/max y
	        if (y < m_MinY)
	            m_MinY = y;
	        else {
	            if (y > m_MaxY)
	            	m_MaxY = y;
	        }

		}
	}

	/**
	 * A point is put at the front when its y differs from the first point's y by more than 1, and
	 * at the back otherwise, so the list stays ordered from one end of a scan.
	 */
	public void addPoint(int x, int y, boolean verbose) {

		Point2d p = new Point2d(x, y);

		// save pixel
		if (m_Points.size() == 0) {

			m_Points.add(p);
			this.m_MaxX = x;
			this.m_MinX = x;
			this.m_MaxY = y;
			this.m_MinY = y;
		} else {

			Point2d fp = m_Points.getFirst();
			Point2d lp = m_Points.getLast();
			double fDist = Math.abs(fp.y - y);

			double lDist = Math.abs(lp.y - y);
			// With exactly 1.0 the point goes to the back, because the test is strictly greater
			// than.
			if (fDist > 1.0) {

				m_Points.addFirst(p);

				if (verbose)
					System.out.println("first " + p + " fdist " + fDist + " ldist " + lDist + " fp " + fp + " lp " + lp);
			} else {

				m_Points.add(p);

				if (verbose)
					System.out.println("last " + p + " fdist " + fDist + " ldist " + lDist + " fp " + fp + " lp " + lp);
			}

			// determ min/max x
			if (x < (int) (double) m_MinX)
				m_MinX = x;
			else {
				if (x > m_MaxX)
					m_MaxX = x;
			}

			// determ min/max y
			if (y < (int) (double) m_MinY)
				m_MinY = y;
			else {
				if (y > m_MaxY)
					m_MaxY = y;
			}
		}
	}
	
	/**
	 * drawOnImage
	 * <p>
	 * <b>Description:</b>
	 * <p>
	 *  if m_Realistic is true, calls drawRealisticOnImage() else 
	 * calls drawCylinderOnImage()
	 * @param image
	 * @param hover
	 * @param drag
	 * @param currentScale
	 * @param drawPoint
	 */
	public void drawOnImage(BufferedImage image, boolean hover, boolean drag, double currentScale, boolean drawPoint) {
		if(m_Realistic)
			drawRealisticOnImage(image, hover, drag, currentScale, drawPoint);
		else
			drawCylinderOnImage(image, hover, drag, currentScale, drawPoint);
	}	
	
	/**
	 * drawCylinderOnImage()
	 * <p>
	 * <b>Description:</b>
	 * <p>
	 * Draws the implant as a semi-transparent cylinder on the image.
	 * @param image
	 * @param hover
	 * @param drag
	 * @param currentScale
	 * @param drawPoint
	 */
	public void drawCylinderOnImage(BufferedImage image, boolean hover, boolean drag, double currentScale, boolean drawPoint) {
		// The scale is kept so that move() can build m_ScaledRotateTrans in screen coordinates.
		m_CurScale = currentScale;
		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(currentScale, currentScale);

		try {
			m_G2d = image.createGraphics();

			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (hover && !drag) {
				m_G2d.setColor(Color.WHITE);
			} else {
				m_G2d.setColor(m_Color);
			}
			
			// A pending rotation is applied to the whole graphics context, so the outline, the
			// axis line and the handle circles below all rotate with it.
			if(m_Moved && m_Movement != ImplantShape2D.TRANSLATION)
				m_G2d.transform(m_ScaledRotateTrans);
			// The translation is applied in image pixels, before scaling, because move() collects
			// the deltas in unscaled coordinates.
			Shape s = m_TranslateTrans.createTransformedShape(m_ImplantShape);
			s = m_ScaleTrans.createTransformedShape(s);

			Composite comp = m_G2d.getComposite();
			// This fill is 20% opaque; the outline is drawn after the old composite is put back,
			// so it stays fully opaque.
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f); 
			m_G2d.setComposite(ac);
			m_G2d.fill(s);
			
			m_G2d.setComposite(comp);
			m_G2d.setStroke(new BasicStroke(1f));
    		m_G2d.draw(s);
			
//Line to show the direction of the implant by joining the control points			
			m_G2d.setStroke(new BasicStroke(1f));
			
			  m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if(drawPoint && m_Visible && m_CtrlPntsSet) {
			  if(this.m_CtrlPnt1.isVisible() && this.m_CtrlPnt2.isVisible()) {
				  double x = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				  double y = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				  double len = Math.sqrt(x * x + y * y);
				  // This stretches the axis line 40 image pixels beyond each control point. If the
				  // two points coincide, len is 0 and f becomes infinite.
				  double f = 40.0 / len;
				  x *= f;
				  y *= f;
				  m_G2d.drawLine((int)((m_CtrlPnt1.m_X - x) * currentScale + 0.5), (int)((m_CtrlPnt1.m_Y - y) * currentScale + 0.5),
						  (int)((m_CtrlPnt2.m_X + x) * currentScale + 0.5), (int)((m_CtrlPnt2.m_Y + y) * currentScale + 0.5));
			  }		
			}
			
			if(m_Activated && !hover){
				m_G2d.setColor(Color.BLACK);
				m_G2d.setStroke(new BasicStroke(2f));
				  if(this.m_CtrlPnt1.isVisible()){
					  // The handle is an 8x8 circle centred on the rounded screen position, so 4
					  // is subtracted on each axis.
					  m_G2d.drawOval((int)(m_CtrlPnt1.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt1.m_Y * currentScale + 0.5) - 4, 8, 8);
					  m_G2d.setColor(Color.WHITE);
					  m_G2d.fillOval((int)(m_CtrlPnt1.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt1.m_Y * currentScale + 0.5) - 4, 8, 8);
				  }
				  if(this.m_CtrlPnt2.isVisible()){
					  m_G2d.setColor(Color.BLACK);
					  m_G2d.drawOval((int)(m_CtrlPnt2.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt2.m_Y * currentScale + 0.5) - 4, 8, 8);
					  m_G2d.setColor(Color.WHITE);
					  m_G2d.fillOval((int)(m_CtrlPnt2.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt2.m_Y * currentScale + 0.5) - 4, 8, 8);
				  }
			}
			
			m_G2d.dispose();
		} catch (Exception Ex) {
			Ex.printStackTrace(System.out);

		}
	}


	/**
	 * drawRealisticOnImage
	 * <p>
	 * <b>Description:</b>
	 * <p>
	 * Draws the implant from its voxel data on the image.
	 * @param image
	 * @param hover
	 * @param drag
	 */
	public void drawRealisticOnImage(BufferedImage image, boolean hover, boolean drag, double currentScale, boolean drawPoint) {
		m_CurScale = currentScale;
		m_ScaleTrans.setToIdentity();

		m_ScaleTrans.scale(currentScale, currentScale);
		m_G2d = (Graphics2D)image.getGraphics();
	
		int imageWidth = image.getWidth();
		int imageHeight = image.getHeight();
		
		try {
			m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if (hover && !drag) {
				m_G2d.setColor(Color.WHITE);
			} else {
				m_G2d.setColor(m_Color);
			}
			
			if(m_Moved && m_Movement != ImplantShape2D.TRANSLATION)
				m_G2d.transform(m_ScaledRotateTrans);
			
			BufferedImage out = null;
			int binarydat[] = null;
			
			Composite comp = m_G2d.getComposite();
			AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f); 
			m_G2d.setComposite(ac);

			// Alpha 0x40 is about 25% opacity for voxel pixels. markBinaryEdge later makes only
			// edge pixels fully opaque.
			int alphaCol = 0x40000000;
			
			int baseCol = m_Color.getRGB() & 0x00ffffff;
			alphaCol = alphaCol | baseCol;
			
			int x_Size = m_VoxelReader.getSizeX();
			int y_Size = m_VoxelReader.getSizeY();
			int z_Size = m_VoxelReader.getSizeZ();
			
			// These offsets line up the scaled voxel image with the occlusal control point. They
			// are computed at scale 1 and then multiplied by the zoom.
			double xOffset = x_Size / 2 * ( 1.0 / m_VoxelizingScale) + 0.5 * m_VoxelReader.getVoxelizingOffsetY() / m_PixelSize;
			double yOffset = y_Size * ( 1.0 / m_VoxelizingScale) - m_ImplantLength + m_VoxelReader.getVoxelizingOffsetY() / m_PixelSize;
			
			xOffset *= currentScale;
			yOffset *= currentScale;
			
								
			// out is a local set to null just above, so this branch always runs and the else
			// branch never does.
			if(out == null || out.getWidth() != x_Size || out.getHeight() != y_Size){
//				create the image only if the size is different from the previous one 
				out = new BufferedImage(x_Size, y_Size, BufferedImage.TYPE_INT_ARGB);
				binarydat = ImageTools.getArray24(out);
			}else{
				Arrays.fill(binarydat, 0);
			}

			int x_idx = 0, y_idx = 0, z_idx = 0, i = 0, n = 0;

			float x = 0.0f;
			float y = 0.0f;
			float z = 0.0f;
			float scl = (float)(1.0f / currentScale);
			
			int imax = 0, imay = 0;
			int imin = 0, imiy = 0;

			
			// Only the middle z slice is drawn, which gives a 2D cross-section of the voxel
			// volume.
			z_idx = z_Size / 2; // middle slice of the voxel data
			
			for(int iy = 0; iy < y_Size; iy++){
				for(int ix = 0; ix < x_Size; ix++){
					x_idx = ix;
					// Voxels are stored x-major, then z, then y: one bit per voxel, with byte
					// index idx >> 3 and bit idx & 7.
					int idx = (z_Size * x_idx * y_Size) + (y_Size * z_idx) + iy;
					int index = (idx) >> 3;
					int offset = idx & 7;					
					// For a negative idx this sign-extends the offset. The mask lookup would still
					// fail, so this case is not expected.
					if(idx < 0)
						offset = offset == 0 ? 0 : offset | 0xfffffff8;
					
					// set voxel pixel, mirrored in both directions
					if(((m_ImplantVoxelData[index] & 0xff) & m_MASK[offset]) > 0) 
							binarydat[((y_Size - 1 - iy) * x_Size) + (x_Size - 1 - ix)] = alphaCol;
				}					
			}
			
			// This resamples the voxel image from voxel units to screen pixels at the current
			// zoom.
			out = ImageTools.scaleImage(out, (1.0 / m_VoxelizingScale * currentScale), 1);
			
			markBinaryEdge(ImageTools.getArray24(out), out.getWidth(), out.getHeight());
			
			if(m_OrigRotation != 0.0) {
				// The voxel image is drawn upright, so the graphics is turned by the original tilt
				// about the occlusal point and turned back right after, leaving the lines and
				// handles below unaffected.
				AffineTransform rot = AffineTransform.getRotateInstance(m_OrigRotation, m_CtrlPnt1.m_X * currentScale, m_CtrlPnt1.m_Y * currentScale);
				m_G2d.transform(rot);
			}
			
			m_G2d.drawImage(out, (int)(m_CtrlPnt1.m_X * currentScale - xOffset + 0.5), (int)(m_CtrlPnt1.m_Y * currentScale - yOffset + 0.5), null);

			if(m_OrigRotation != 0.0) {
				m_G2d.transform(AffineTransform.getRotateInstance(-1.0 * m_OrigRotation, m_CtrlPnt1.m_X * currentScale, m_CtrlPnt1.m_Y * currentScale));
			}
			
//Line to show the direction of the implant by joining the control points			
			m_G2d.setStroke(new BasicStroke(1f));
			  m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			if(drawPoint && m_CtrlPntsSet) {
			  if(this.m_CtrlPnt1.isVisible() && this.m_CtrlPnt2.isVisible()) {
				  double x2Dagger = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				  double y2Dagger = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;
				  double len = Math.sqrt(x2Dagger * x2Dagger + y2Dagger * y2Dagger);
				  double f = 40.0 / len;
				  x2Dagger *= f;
				  y2Dagger *= f;
				  m_G2d.drawLine((int)((m_CtrlPnt1.m_X - x2Dagger) * currentScale + 0.5), (int)((m_CtrlPnt1.m_Y - y2Dagger) * currentScale + 0.5),	(int)((m_CtrlPnt2.m_X + x2Dagger) * currentScale + 0.5), (int)((m_CtrlPnt2.m_Y + y2Dagger) * currentScale + 0.5));

			  }		
			}
			
			if(m_Activated && !hover){
				m_G2d.setColor(Color.BLACK);
				m_G2d.setStroke(new BasicStroke(2f));
				  if(this.m_CtrlPnt1.isVisible()){
					  m_G2d.drawOval((int)(m_CtrlPnt1.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt1.m_Y * currentScale + 0.5) - 4, 8, 8);
					  m_G2d.setColor(Color.WHITE);
					  m_G2d.fillOval((int)(m_CtrlPnt1.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt1.m_Y * currentScale + 0.5) - 4, 8, 8);
				  }
				  if(this.m_CtrlPnt2.isVisible()){
					  m_G2d.setColor(Color.BLACK);
					  m_G2d.drawOval((int)(m_CtrlPnt2.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt2.m_Y * currentScale + 0.5) - 4, 8, 8);
					  m_G2d.setColor(Color.WHITE);
					  m_G2d.fillOval((int)(m_CtrlPnt2.m_X * currentScale + 0.5) - 4, (int)(m_CtrlPnt2.m_Y * currentScale + 0.5) - 4, 8, 8);
				  }
			}
			
			m_G2d.setComposite(comp);
			m_G2d.dispose();
		} catch (Exception Ex) {
			Ex.printStackTrace(System.out);

		}
	}
	
 
	
	/**
	 *  Method called to set the cntrl points for the implant initially
	 * @param ctrlPnts
	 */
	public void setCtrlPoints(Vector<PointProjection> ctrlPnts) {
	
		m_CtrlPnt1 = ctrlPnts.get(0);
		m_CtrlPnt2 = ctrlPnts.get(1);
		m_CtrlPntsSet = true;
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
	}
	/**
	 *  This method is used to transform the implant cylinder to mouse coordinates
	 * @param pC
	 */

	public void move(Point pC) {
		double dX = pC.getX() - m_PrevPnt.getX();
		double dY = pC.getY() - m_PrevPnt.getY();

		double X = pC.x; 
		double Y = pC.y;

		// When m_LimitCheck is false, no movement of any kind is done and m_PrevPnt is not
		// updated.
		if(m_LimitCheck && movementInLimits(dX, dY)){
		// The rotation pivots are taken again from the current control points, which
		// getAttachedPoint/getImplant may have updated.
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;
		
				if( m_Movement == ImplantShape2D.UPPER_ROTATE){		
					if( pC.x != (int) m_AttachedPnt1.m_X || pC.y != (int) m_AttachedPnt1.m_Y){
						// Upper rotation turns the occlusal end about the apical point. The angle
						// is measured from the occlusal point to the mouse.
						double newAngle = getAngle(X, Y, m_AttachedPnt2, m_AttachedPnt1, false);	// this value is used for rotating the image/poly with the new angle and the same is set for the other transforms
						// Two copies of the same rotation are kept, one in screen space for
						// drawing and one in image space for writing the points back.
						m_ScaledRotateTrans = AffineTransform.getRotateInstance(newAngle, m_AttachedPnt2.m_X * m_CurScale, m_AttachedPnt2.m_Y * m_CurScale);
						m_NonScaledRotateTrans = AffineTransform.getRotateInstance(newAngle, m_AttachedPnt2.m_X, m_AttachedPnt2.m_Y);
					m_Moved = true;
					}
				} else if (m_Movement == ImplantShape2D.LOWER_ROTATE) {
					if(pC.x != (int) m_AttachedPnt2.m_X || pC.y != (int) m_AttachedPnt2.m_Y){
						double newAngle = getAngle(X, Y, m_AttachedPnt1, m_AttachedPnt2, false);	// this value is used for rotating the image/poly with the new angle and the same is set for the other transforms
						m_ScaledRotateTrans = AffineTransform.getRotateInstance(newAngle, m_AttachedPnt1.m_X * m_CurScale, m_AttachedPnt1.m_Y * m_CurScale);
						m_NonScaledRotateTrans = AffineTransform.getRotateInstance(newAngle, m_AttachedPnt1.m_X, m_AttachedPnt1.m_Y);
					m_Moved = true;
					}
				} else if(m_Movement == ImplantShape2D.TRANSLATION){
						if(!pC.equals(m_PrevPnt)){
							// The translation is cumulative, so the transform and m_Translation
							// grow with each drag step.
							m_TranslateTrans.translate(dX, dY);
							
							m_Translation.x += dX;
							m_Translation.y += dY;
	
							// The attached points here are the same objects as the control points,
							// so both are moved.
							m_AttachedPnt1.m_X += dX;
							m_AttachedPnt1.m_Y += dY;
	
							m_AttachedPnt2.m_X += dX;
							m_AttachedPnt2.m_Y += dY;
	
							// The int bounds are increased by double deltas with truncation.
							// Fractional deltas are lost, but Point deltas are whole numbers.
							m_MinX += dX;
							m_MaxX += dX;
							m_MinY += dY;
							m_MaxY += dY;
							m_Moved = true;
						}
				}
				
			
				this.m_PrevPnt = pC;
				
			} 
	}
	/**
	 * movementInLimits
	 * <p>
	 * <b>Description:</b>
	 * <p>
	 *   checks if implant is moved or rotated outside of the current image dimension
	 * @param dX
	 * @param dY
	 * @return
	 */
	private boolean movementInLimits(double dX, double dY) {
		boolean result = true;
		
		if(m_CtrlPntsSet){
			double tX = m_CtrlPnt1.m_X + dX;
			double tY = m_CtrlPnt1.m_Y + dY;
			// The limits are not symmetric: the occlusal point must stay in (0, size] and the
			// apical point in [0, size). Both test the position after the move, not the current
			// one.
			if(tX <= 0 || tX > m_XSize || tY <= 0 || tY > m_YSize)
				result = false;
			if(result) {
				tX = m_CtrlPnt2.m_X + dX;
				tY = m_CtrlPnt2.m_Y + dY;
				if(tX < 0 || tX >= m_XSize || tY < 0 || tY >= m_YSize)
					result = false;
			}
		}
		return result;
	}


	public boolean moved() {
		return m_Moved;
	}
	
	private double getAngle(double x, double y, PointProjection px1, PointProjection px2, boolean mir){
		Vector2d v1 = new Vector2d(px2.m_X, px2.m_Y);
		Vector2d v2 = new Vector2d(x, y);
		Point2d cntrPoint = new Point2d(px1.m_X, px1.m_Y);
		v1.sub(cntrPoint);
		v2.sub(cntrPoint);
		// The sign of the 2D cross product gives the direction of rotation. Vector2d.angle only
		// returns a value from 0 to π, so the sign has to be added here.
		double a = v1.x * v2.y - v2.x * v1.y;
		double rotAngle = v1.angle(v2);
		// A result of 0, meaning collinear vectors, counts as negative, so a 180° turn comes out
		// as -π.
		if (a <= 0)
			rotAngle = rotAngle * (-1);
		if(mir)
			rotAngle = rotAngle * (-1);
		return rotAngle;
	}
	
	/**
	 *  Returns whether implant movement is rotational or translational: 0 for translational and non-zero for rotational
	 * @return
	 */
	public int getMovement() {		
		return m_Movement;
	}
	
	public int getId() {
		return m_Id;
	}

	
	/**
	 * getAttachedPoint
	 * <p>
	 * <b>Description:</b>
	 * <p>
	 *   Returns the pivot point where the implant is attached.
	 * @return
	 */
   public PointProjection getAttachedPoint(){
			// reset the control points from the attached points for translational movement so that changes in x and y are taken correctly
		
			if(this.m_Movement == ImplantShape2D.TRANSLATION) {
				m_CtrlPnt1 = m_AttachedPnt1; 
				m_CtrlPnt2 = m_AttachedPnt2; 
				return m_CtrlPnt1;
			}
			else if(this.m_Movement == ImplantShape2D.LOWER_ROTATE){
				m_CtrlPnt2.transform(m_NonScaledRotateTrans);
				m_NonScaledRotateTrans.setToIdentity();
				return m_CtrlPnt2;
			}
			else {
				m_CtrlPnt1.transform(m_NonScaledRotateTrans);
				m_NonScaledRotateTrans.setToIdentity();
				return m_CtrlPnt1;
			} 

	 }
	/**
	 * getTranslation
	 * <p>
	 * <b>Description:</b>
	 * <p>
	 *   Returns the accumulated translation of the implant in pixels.
	 * @return
	 */
	public Point2f getTranslation(){		
		return m_Translation;
	}

	/**
	 * Hit testing sets m_Movement as a side effect: a grab where both handles overlap means
	 * translation, one handle means rotation about the other, and the body means translation.
	 */
	public boolean contains(Point p, double pixSizeX, int offY) {
		boolean result = false;

		if(m_CtrlPnt1.isVisible() && (m_CtrlPnt1.contains(p, pixSizeX, offY))) {
				result = true;
				if(m_CtrlPnt2.contains(p, pixSizeX, offY))
					m_Movement = TRANSLATION;
				else
					m_Movement = UPPER_ROTATE;
			}
		else if(m_CtrlPnt2.isVisible() && m_CtrlPnt2.contains(p, pixSizeX, offY)){
			result = true;
			if(m_CtrlPnt1.contains(p, pixSizeX, offY))
				m_Movement = TRANSLATION;
			else 
				m_Movement = LOWER_ROTATE;
			}
		
		else if(m_ImplantShape.contains(p.getX() / pixSizeX, p.getY() / pixSizeX + offY)){
				result = true;
				m_Movement = TRANSLATION;
		}
		
		if(result){
			/* last point where user clicked on the screen before moving.
			 */
			m_PrevPnt = new Point((int)(p.x / pixSizeX), (int)(p.y / pixSizeX) + offY);
		}
	
		return result;
	}
	
	/**
	 * defineBounds()
	 * <p>
	 * <b>Description:</b>
	 * <p>
	 * Builds a polygon around the line between the control points.
	 */
	protected void defineBounds() {

		if(!m_CtrlPntsSet)
			return;
		
		Stack<Point2f> sV = new Stack<Point2f>();
		// Gives a half-width of 10 pixels on each side of the axis. If the control points
		// coincide, distance is 0 and the corners become NaN.
		double offSet = 10.0;
		double  x1, x2, y1, y2, distance , dx = 0, dy = 0;
		
		
		x1 = m_CtrlPnt1.m_X; //Always specifies the occlusal Pnt
		x2 = m_CtrlPnt2.m_X;
		y1 = m_CtrlPnt1.m_Y;
		y2 = m_CtrlPnt2.m_Y;
		
		distance = m_CtrlPnt1.distance(m_CtrlPnt2);
		
		dx = (x2 - x1) / distance * offSet;
		dy = (y2 - y1) / distance * offSet;

	//traveling clock wise to draw the points for the polygon
		sV.add(new Point2f((float)(x1 + dy), (float)(y1 - dx)));		
		// Adding at index 0 builds the order: left of p2, left of p1, right of p1, right of p2.
		// This traces the rectangle without crossing edges.
		sV.add(0, new Point2f((float)(x1 - dy), (float)(y1 + dx)));     
		sV.add(new Point2f((float)(x2 + dy), (float)(y2 - dx)));
		sV.add(0, new Point2f((float)(x2 - dy), (float)(y2 + dx)));
			
		m_Bounds = new GeneralPath(GeneralPath.WIND_NON_ZERO);
     
		Point2f tPoly = sV.get(0);

		m_Bounds.moveTo(tPoly.x, tPoly.y);

		// The iteration starts again at element 0, so the first lineTo goes to the moveTo point
		// and adds no length.
		for(Iterator<Point2f> venum = sV.iterator(); venum.hasNext();) {
			tPoly = venum.next();
			m_Bounds.lineTo(tPoly.x, tPoly.y);
		}

		m_Bounds.closePath();
	}


	public int getMinFrameDistance() {
		return m_MinDistance;
	}
	
	
	public String getValue(){
		return null;
	}

	// marks pixels that have an empty neighbour as opaque edge pixels
	private void markBinaryEdge(int[] binary, int width, int height) {
		
		int i = 0, k = 0;
		int nC = 0;
		int x_idx, y_idx;
        for(y_idx = 0; y_idx < height; y_idx++)
            for(x_idx = 0; x_idx < width; x_idx++) {

            	nC = 0;
                
                int idx = (y_idx * width) + x_idx;
            	
                // This check is never true inside these loops.
                if(y_idx < 0 || y_idx >= height || x_idx < 0 || x_idx >= width)
                    continue;
                
	            if(binary[idx] == 0) continue;   
	            
	            // Only the first empty 8-neighbour is needed, so the else-if chain stops there.
	            // Pixels on the image border count as edges only when an in-range neighbour is
	            // empty.
	            if (y_idx - 1 >= 0 && x_idx - 1 >= 0 && binary[(idx - width) - 1] == 0) {
	            	
	            	nC = 1;
	            }
	            else if (y_idx - 1 >= 0 && binary[idx - width] == 0) {
	            	
	            	nC = 1;
	            }
	            else if (y_idx - 1 >= 0 && x_idx + 1 < width && binary[(idx - width) + 1] == 0) {
	            	
	            	nC = 1;
	            }
	            else if (x_idx - 1 >= 0 && binary[idx - 1] == 0) {
	            	
	            	nC = 1;
	            }
	            else if (x_idx + 1 < width && binary[idx + 1] == 0) {
	            	
	            	nC = 1;
	            }
	            else if (y_idx + 1 < height && x_idx - 1 >= 0 && binary[(idx + width) - 1] == 0) {
	            	
	            	nC = 1;
	            }
	            else if (y_idx + 1 < height && binary[idx + width] == 0) {
	            	
	            	nC = 1;
	            }
	            else if (y_idx + 1 < height && x_idx + 1 < width && binary[(idx + width) + 1] == 0) {
	            	
	            	nC = 1;
	            }

				if(nC != 0) {
					// Setting the alpha byte to 0xFF keeps the colour and makes the outline fully
					// opaque around the 25% fill.
					binary[idx] |= 0xFF000000;
				}
            }
	}
	
}
