/*
 * Keeps an implant outline as a closed polygon in unscaled image coordinates. It draws the outline
 * as a translucent fill with an opaque border, an optional extended cut line and two control-point
 * handles, and it moves the outline by mouse drags. contains() picks the drag mode (0 translate, 1
 * rotate about control point 2, 2 rotate about control point 1) and stores the start point. move()
 * then builds the translation or rotation from that mode, and getAttachedPoint() applies a
 * finished rotation to the control points. Drawing records m_CurScale, which move() uses to place
 * the rotation pivot, so a draw should come before dragging. The realistic-mode methods do
 * nothing.
 */
package torrotor.implant;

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
import java.util.ArrayList;
import java.util.Vector;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;

import torrotor.ui.Vec3;

import ralradex.types.RxProperties;

import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;

public class STLImplant2D extends Implant2D
{

	private boolean m_ImplantCheck = false;




	public STLImplant2D(Color color, int id, boolean limitCheck, boolean canScale, int type)
	{
		super(color, id, limitCheck, canScale, type);

		m_Color = color;
		m_Id 	= id;
		m_Type 	= type;
		m_LimitCheck 	= limitCheck;
		m_CanScale 		= canScale;
		
		/*
		 * testing
		 */
		m_ImplantCheck = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
	}

	/**
	 * Always false, matching the empty realistic-mode methods in this class.
	 */
	public boolean isRealistic() {
		return false;
	}



	/***
	 * no implementation for realistic mode
	 */
	public void setRealisticParameters(IVoxelSource isource, double[] x, double[] y, double[] z, double[] angles
										, ArrayList<Vec3[]> boxes, Matrix4d matrix
										, double scale, int dimNr){}
									

	/**
	 * An empty vector leaves any earlier shape in place. Otherwise the path is rebuilt: for
	 * (0,0),(4,0),(4,3) it runs moveTo(0,0), lineTo (0,0),(4,0),(4,3), then back to (0,0), which
	 * gives a closed triangle. Even-odd winding leaves self-overlapping areas unfilled in
	 * alternation.
	 */
	public void addPoints(Vector<Point2d> points)
	{
		if(points.isEmpty()) return;

		Point2d startPoint = points.get(0);

		m_ImplantShape = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		m_ImplantShape.moveTo((float)startPoint.x, (float)startPoint.y);

		for(Point2d point:points)
		{
			float x = (float)point.x;
			float y = (float)point.y;
			m_ImplantShape.lineTo(x, y);
		}
		m_ImplantShape.lineTo((float)startPoint.x, (float)startPoint.y);
	}



	/**
	 * Draws with no vertical centre offset.
	 */
	public void drawOnImage(Graphics2D g, int width, int height, boolean highlight, boolean colorMode
								, double curScale, boolean showCutLine){

		drawGeneralPathOnImage(g, highlight, colorMode, curScale, 0, showCutLine);
	}

	public void drawOnImage(BufferedImage image, boolean highlight, boolean colorMode
								,double curScale, int curCenterY, int startOffset, boolean showCutLine){

		// The graphics context is created here, so it is disposed here once drawing finishes.
		Graphics2D g = (Graphics2D)image.getGraphics();

		drawGeneralPathOnImage(g, highlight, colorMode, curScale, curCenterY, showCutLine);

		g.dispose();
	}


	/***
	 * no impelementation for STLImplant2D.
	 */
	public void drawCylinderOnImage(Graphics2D image, boolean highlight, boolean colorMode, double curScale, boolean showTouchingSurface){}




	/**
	 * Saves the caller's transform and restores it in finally, so the rotation and offsets applied
	 * here never leak out. Any exception is printed and swallowed, which leaves the drawing
	 * partial.
	 */
	public void drawGeneralPathOnImage(Graphics2D g, boolean highlight, boolean colorMode
											,double curScale, int curCenterY, boolean showCutLine){

		// move() reads this to place the rotation pivot in screen pixels.
		m_CurScale 	= curScale;

		m_ScaleTrans.setToIdentity();
		m_ScaleTrans.scale(curScale, curScale);

		AffineTransform pushTrans = g.getTransform();

		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

			// When color mode is off, everything is drawn in white.
			if(!colorMode) {

				g.setColor(Color.WHITE);
			}
			else{
				g.setColor(m_Color);
				
			}

			// any movement other than translation (0) is a rotation
			if(m_Moved && m_Movement != 0) {

				// This is applied to the whole context, so the outline, cut line and handles all
				// turn together. Its pivot is already multiplied by the scale, because the shape
				// itself is scaled only afterwards.
				g.transform(m_ScaledRotateTrans);
			}

			if(m_ImplantShape != null){

				// curCenterY is in image units. With scale 2 and curCenterY 10 the outline shifts
				// down 20 pixels, and the shift is undone below so the cut line and handles are
				// not shifted.
				int centerOffset = (int)(m_CurScale * curCenterY);

				g.translate(0, centerOffset);

				// The translation is applied in image units before scaling, so a drag of 5 units
				// moves the outline 5*curScale pixels.
				Shape inTrans  = m_TranslateTrans.createTransformedShape(m_ImplantShape);
				Shape outTrans = m_ScaleTrans.createTransformedShape(inTrans);


				Composite pushOld = g.getComposite();
				// The fill is drawn at 20% opacity and the old composite is restored, so the
				// border stroke stays opaque.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
				g.fill(outTrans);
				g.setComposite(pushOld);

				g.setStroke(new BasicStroke(1));
				g.draw(outTrans);

				g.translate(0, -centerOffset);

			}

			g.setStroke(new BasicStroke(1));
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			if(showCutLine && hasCutLine() && m_CtrlPntsSet && m_CtrlPnt1.isVisible() && m_CtrlPnt2.isVisible())
			{
				// The line is stretched by one control-point span on each side, tripling it. For
				// P1 (10,10) and P2 (20,10), dx=10 and the line runs from (0,10) to (30,10) before
				// scaling; +0.5 rounds positive coordinates.
				double dx = m_CtrlPnt2.m_X - m_CtrlPnt1.m_X;
				double dy = m_CtrlPnt2.m_Y - m_CtrlPnt1.m_Y;

				g.drawLine(	(int)((m_CtrlPnt1.m_X - dx) * curScale + 0.5),  
							(int)((m_CtrlPnt1.m_Y - dy) * curScale + 0.5), 
							(int)((m_CtrlPnt2.m_X + dx) * curScale + 0.5), 
							(int)((m_CtrlPnt2.m_Y + dy) * curScale + 0.5) );
			}





			// Each handle is an 8x8 circle centred on its point, hence the -4 offsets.
			if(m_Activated && !highlight && m_CtrlPntsSet )
			{
			    g.setColor(Color.BLACK);
			    g.setStroke(new BasicStroke(2));


					if(m_CtrlPnt1.isVisible()) {
						
						g.drawOval(	(int)(m_CtrlPnt1.m_X * curScale + 0.5) - 4,  
						(int)(m_CtrlPnt1.m_Y * curScale + 0.5) - 4, 
						8, 8);

						g.setColor(Color.WHITE);

						g.fillOval(	(int)(m_CtrlPnt1.m_X * curScale + 0.5) - 4,  
								(int)(m_CtrlPnt1.m_Y * curScale + 0.5) - 4, 
								8, 8);
					}

					if(m_CtrlPnt2.isVisible()) {

				    	// The colour is reset here because the first handle left it white.
				    	g.setColor(Color.BLACK);
						g.drawOval(	(int)(m_CtrlPnt2.m_X * curScale + 0.5) - 4,  
								(int)(m_CtrlPnt2.m_Y * curScale + 0.5) - 4, 
								8, 8);

						g.setColor(Color.WHITE);

						g.fillOval(	(int)(m_CtrlPnt2.m_X * curScale + 0.5) - 4,  
								(int)(m_CtrlPnt2.m_Y * curScale + 0.5) - 4, 
								8, 8);
					}
			}

		}
		catch(Exception ex) {

			ex.printStackTrace(System.out);
		}
		finally {

			g.setTransform(pushTrans);
		}
	}


	/***
	 * no implementation for STLImplant2D.
	 */
	public void drawRealisticPlaneOnImage(Graphics2D g, int width,
			int height, boolean highlight, boolean colorMode, double currentScale, boolean showTouchingSurface){}

	/***
	 * no implementation for STLImplant2D.
	 */
	public void drawRealisticSectionalOnImage(BufferedImage image, boolean highlight, boolean colorMode, double scale,
			int examinationOptionStartingHeight, boolean showTouchingSurface){}

	/***
	 * no implementation for STLImplant2D.
	 */
	public void drawRealisticPanoramicOnImage(BufferedImage image, boolean highlight, boolean colorMode, double scale,
			int current3rdControlsHeight, int startOffset, boolean showTouchingSurface){}


	public void move(Point curPoint){

		double 	dx;
		double 	dy;

		// m_PrevPnt was set by contains() or the previous move(), so dx and dy give the step since
		// the last event.
		dx = curPoint.getX() - m_PrevPnt.getX();
		dy = curPoint.getY() - m_PrevPnt.getY();

		// These are reference assignments, so shifting the attached points in mode 0 moves the
		// control points themselves.
		m_AttachedPnt1 = m_CtrlPnt1;
		m_AttachedPnt2 = m_CtrlPnt2;

		// 1: rotate around control point 2
		if(m_Movement == 1)
		{
			// When the cursor sits exactly on the dragged point's truncated position, the previous
			// rotation is kept.
			if(curPoint.x ==(int)m_AttachedPnt1.m_X && curPoint.y==(int)m_AttachedPnt1.m_Y)
			{

			}
			else{

				// Rotations are rebuilt from scratch on every call rather than accumulated. The
				// scaled version is used for drawing and the unscaled one is applied to the
				// control points by getAttachedPoint().
				m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(curPoint, m_AttachedPnt2, m_AttachedPnt1)
																			,    m_AttachedPnt2.m_X * m_CurScale
																				,  m_AttachedPnt2.m_Y * m_CurScale);

				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(curPoint, m_AttachedPnt2, m_AttachedPnt1)
																			,    m_AttachedPnt2.m_X
																				,  m_AttachedPnt2.m_Y);

				m_Moved = true;

			}
		}
		// 2: rotate around control point 1
		else if(m_Movement == 2)
		{

			if(curPoint.x ==(int)m_AttachedPnt2.m_X && curPoint.y==(int)m_AttachedPnt2.m_Y)
			{

			}
			else{

				m_ScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(curPoint, m_CtrlPnt1, m_AttachedPnt2)
																			,	 m_AttachedPnt1.m_X * m_CurScale
																				,	m_AttachedPnt1.m_Y * m_CurScale);

				m_NonScaledRotateTrans = AffineTransform.getRotateInstance(getAngle(curPoint, m_CtrlPnt1, m_AttachedPnt2)
																			,	 m_AttachedPnt1.m_X
																				,	m_AttachedPnt1.m_Y);
				m_Moved = true;
			}

		}
		// 0: translation
		else if(m_Movement == 0)
		{
			// Unlike a rotation, the translation accumulates, so each step is added to the
			// transform and to m_Translation.
			if(!curPoint.equals(m_PrevPnt))
			{
				m_TranslateTrans.translate(dx, dy);

				m_Translation.x += dx;
				m_Translation.y += dy;

				// -----------------------------------------------------------------
				// move the control points along
				// -----------------------------------------------------------------
				m_AttachedPnt1.m_X += dx;
				m_AttachedPnt1.m_Y += dy;

				m_AttachedPnt2.m_X += dx;
				m_AttachedPnt2.m_Y += dy;

				m_Moved = true;
			}
		}
		// This is updated in every mode, even when nothing moved.
		m_PrevPnt = curPoint;
	}

	/**
	 * This is always true when no control points are set. Otherwise point 1 must land in (0, size]
	 * and point 2 in [0, size) on both axes.
	 */
	protected boolean movementInLimits(double dx, double dy) {

		boolean move = true;

		if(m_CtrlPntsSet)
		{
			double x1 = m_CtrlPnt1.m_X + dx;
			double y1 = m_CtrlPnt1.m_Y + dy;

			if(x1 <= 0 || x1 > m_XSize || y1 <=0 || y1>m_YSize)  move = false;

			if(move == true)
			{
				x1 = m_CtrlPnt2.m_X + dx;
				y1 = m_CtrlPnt2.m_Y + dy;

				if(x1 < 0 || x1 >= m_XSize || y1 < 0 || y1>= m_YSize)  move = false;
  			}
		}

		return move;
	}


	public boolean moved()
	{
		return m_Moved;
	}


	public int getMovement()
	{
		return m_Movement;
	}



	/**
	 * In mode 0 the attached points already are the control points, so point 1 is returned as it
	 * is. Mode 2 rotates point 2 about point 1, and every other mode rotates point 1 about point
	 * 2.
	 */
	public PointProjection getAttachedPoint()
	{
		if(m_Movement == 0)
		{
			m_CtrlPnt1 = m_AttachedPnt1;
			m_CtrlPnt2 = m_AttachedPnt2;
			return m_CtrlPnt1;
		}
		else if(m_Movement == 2)
		{
			m_CtrlPnt2.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt2;
		}
		else{

			m_CtrlPnt1.transform(m_NonScaledRotateTrans);
			return m_CtrlPnt1;
		}
	}

	/**
	 * A locked implant is never hit. Handles are tested before the outline, and when both handles
	 * contain the point, as happens when they overlap, the drag translates instead of rotating.
	 */
	public boolean contains(Point point, double scale, int curCenterY){

		Rectangle2D rect;

		double x;
		double y;

		boolean foundIt = false;
		if(m_Lock) return foundIt;



		if(m_CtrlPntsSet && m_CtrlPnts.get(0).isVisible() && m_CtrlPnts.get(0).contains(point, scale, curCenterY))
		{
			foundIt = true;

			if(m_CtrlPnts.get(1).contains(point, scale, curCenterY)) {

				m_Movement = 0;
			}
			else{

				m_Movement = 1;
			}
		}
		else if(m_CtrlPntsSet && m_CtrlPnts.get(1).isVisible() && m_CtrlPnts.get(1).contains(point, scale, curCenterY))
		{
			foundIt = true;

			if(m_CtrlPnts.get(0).contains(point, scale, curCenterY)) {

				m_Movement = 0;
			}
			else
			{
				m_Movement = 2;
			}
		}
		else if(m_ImplantShape != null){

			// The hit test uses the shape's bounding box in image units, not the exact outline.
			x 	= point.getX()/scale;
			y 	= point.getY()/scale;

			if(m_ImplantShape.getBounds2D().contains(x, y))
			{
				foundIt = true;

				m_Movement = 0;

				rect = m_ImplantShape.getBounds2D();

				// This is the distance to the nearest box edge, truncated to an int. For a box of
				// 0..100 by 0..50 and a point at (30,45) it is min(30,70)=30, then min(5,30)=5,
				// then min(5,5)=5.
				m_MinDistance = (int)Math.min(x - rect.getMinX(), rect.getMaxX() - x);
				m_MinDistance = (int)Math.min(y - rect.getMinY(), m_MinDistance);
				m_MinDistance = (int)Math.min(m_MinDistance, rect.getMaxY() - y);

			}
		}


		if(foundIt) {

 			// The start point is stored in image units with curCenterY added. Scale 2, click
 			// (100,40) and curCenterY 10 give (50,30).
 			m_PrevPnt = new Point((int)(point.x/scale), (int)(point.y/scale) + curCenterY);
		}

		return foundIt;
	}

	public boolean viewType() {

		return false;
	}

	public String getValue(){

		return null;
	}

	/**
	 * Always -1 for this implant type.
	 */
	public int getAnnotationNumber() {
		return -1;
	}


}
