/*
 * Models a symmetric straight-line length annotation on a 2D slice: a middle point with two end
 * points mirrored around it, plus a label that shows the length. replacePnt drives construction.
 * The first point becomes the middle, and each later point sets one end directly and the other by
 * reflection, with the full length clamped between the minimum and maximum given in voxels.
 * drawOnImage renders the line, three dots and the label value scaled by the pixel size. It needs
 * the end points and label, which exist only once replacePnt has handled a point other than the
 * middle.
 */
package torrotor.tmj;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import torrotor.panoramic.Label2D;

import sellemex.tools.PointProjection;

public class PA2D {

	PointProjection m_MiddlePnt, m_Pnt1, m_Pnt2;
	Point m_Middle;

	Label2D m_Label;
	protected Vector<Label2D> m_Labels = new Vector<Label2D>();
	protected int m_Movement;
	public static final int POINT_TRANSLATION = 1;
	public static final int VALUE_TRANSLATION = 2;
	public static final String RIGHT = "R";
	public static final String LEFT = "L";
	public Stroke m_Stroke;
	public Color m_Color, m_EditColor;
	protected boolean m_Activated = false, m_Attached = false, m_CtrlPntsSet = false;
	protected boolean m_Moved = false, m_TextMoved = false;
	protected int m_AttachedIndex;

	Graphics2D m_G2d;
	BufferedImage outputImage;

	/**
	 * Bounding box of the annotation in image pixels; updateLimits grows it, defineBounds
	 * recomputes it, and movementInLimits tests drags against it.
	 */
	protected int m_MinX, m_MaxX, m_MinY, m_MaxY;
	protected Point m_PrevPnt = new Point();
	private Area m_Bounds = new Area();
	/**
	 * Image size used to mirror points in contains and move and to bound movementInLimits; stays 0
	 * until setDataDimensions is called.
	 */
	protected int m_XSize = 0, m_YSize = 0;
	protected boolean m_LimitCheck = false;
	/**
	 * Always two decimals; drawOnImage feeds it an already rounded whole number.
	 */
	protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
	/**
	 * Factor that turns lengths in pixels into the displayed unit.
	 */
	protected double m_PixelSize = 1.0;
	protected boolean m_Done = false;
	protected String m_Value;
	protected int m_Slice;
	protected String m_Side;
	protected int m_AnnotationNumber;
	protected boolean m_Stored = false;
	protected boolean m_UpdateValue = true;
	/**
	 * Tells updateLimits to seed the box from the next point instead of widening it.
	 */
	protected boolean m_First = true;
	protected Color m_PntColor = Color.WHITE;
	protected Color m_TextColor = Color.WHITE;
	protected Color m_AttachedColor = Color.RED;
	protected int m_MinDistance = 0;
	/**
	 * Allowed range of the full line length, in the same pixel units as the points.
	 */
	private double m_MinValueInVoxels, m_MaxValueInVoxels;


    /**
     * side is appended to the label name and chooses the rounding used in distance.
     */
    public PA2D(double pixel_size, String side, double minValueInVoxels, double maxValueInVoxels) {


        m_Stroke = new BasicStroke(1.0f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_BEVEL);
        m_Color = Color.GREEN;
        m_EditColor = Color.GREEN;
        m_LimitCheck = true;
        m_PixelSize = pixel_size;
        m_Side = side;

        m_MinValueInVoxels = minValueInVoxels;
        m_MaxValueInVoxels = maxValueInVoxels;
    }

	public void setEditColor(Color editColor){
		m_EditColor= editColor;
	}

	public void setTextColor(Color color) {
		m_TextColor = color;
	}

	public void setDataDimensions(int xSize, int ySize) {
		m_XSize = xSize;
		m_YSize = ySize;
	}

	public void setColor(Color color) {
		m_Color = color;
	}

	public void setSlice(int slice) {m_Slice = slice;}
	public int getSlice() {return m_Slice;}
	public String getPASide() {return m_Side;}

    /**
     * Assigning a number marks the annotation as stored, which stored() then reports.
     */
    public void setAnnotationNumber(int n){
    	m_AnnotationNumber=n;
    	m_Stored = true;
    }
    public int getAnnotationNumber(){
    	return m_AnnotationNumber;
    }

    public boolean stored(){
    	return m_Stored;
    }

	public void setStroke(Stroke stroke) {
		m_Stroke = stroke;
	}

	public int getId(){
		return 0;
	}

	/**
	 * Creates the middle marker at the point. m_First is cleared before updateLimits runs, so this
	 * point widens the box from its current values rather than seeding it.
	 */
	public void setMiddlePoint(Point middle) {
		m_Middle = middle;
		m_MiddlePnt = new PointProjection(0, 4, PointProjection.CIRCLE, 10);
		int x = middle.x;
		int y = middle.y;
		m_MiddlePnt.set(x, y);
		m_MiddlePnt.setVisible(true);
		m_First = false;
		updateLimits(x, y);
	}

	public Point getMiddlePoint() {
		return m_Middle;
	}

	/**
	 * Widens the bounding box to include (x, y); while m_First is set, it first collapses the box
	 * onto the point. The else-if is enough because, once min <= max, a value below the minimum
	 * cannot also exceed the maximum.
	 */
	protected void updateLimits(int x, int y){
		if (m_First){
			m_MaxX = x;
			m_MinX = x;
			m_MaxY = y;
			m_MinY = y;
			m_First = false;
		}

		if (x < m_MinX)	m_MinX = x;
		else if (x> m_MaxX) m_MaxX = x;

		if (y < m_MinY)	m_MinY = y;
		else if (y> m_MaxY) m_MaxY = y;
	}

	public boolean done(){
		return m_Done;
	}

	public Point3d getCtrlPnt1() {
		return new Point3d(m_Pnt1.m_X, m_Pnt1.m_Y, m_Pnt1.m_Z);
	}

	public Point3d getCtrlPnt2() {
		return new Point3d(m_Pnt2.m_X, m_Pnt2.m_Y, m_Pnt2.m_Z);
	}

	public Vector<Point3d> getLabelPositions(){
		Vector<Point3d> positions = new Vector<Point3d>();
		for (Label2D label: m_Labels){
			positions.add(label.getPositionPnt());
		}
		return positions;
	}

	/**
	 * Recomputes the box from the three markers, adding 0.5 before the int cast so non-negative
	 * coordinates round to the nearest pixel (12.6 becomes 13). Needs both end points and the
	 * middle to be set.
	 */
	protected void defineBounds(){
		m_MinX = (int)(Math.min(Math.min(m_Pnt1.m_X, m_Pnt2.m_X), m_MiddlePnt.m_X)+0.5);
		m_MinY = (int)(Math.min(Math.min(m_Pnt1.m_Y, m_Pnt2.m_Y), m_MiddlePnt.m_Y)+ 0.5);
		m_MaxX = (int)((Math.max(Math.max(m_Pnt1.m_X, m_Pnt2.m_X), m_MiddlePnt.m_X)+0.5));
		m_MaxY = (int)(Math.max(Math.max(m_Pnt1.m_Y, m_Pnt2.m_Y), m_MiddlePnt.m_Y)+0.5);
	}


	public void replacePnt(Point pnt){

		if (m_MiddlePnt==null){setMiddlePoint(pnt); return;}
		// The line is symmetric about the middle, so its full length is twice the distance from
		// the middle to the new point.
		double distMid = 2.0*m_Middle.distance(pnt);
		// A point on the middle itself gives no direction and would make the scaling below divide
		// by zero, so it is ignored.
		if (distMid == 0.0) return;
		int x = pnt.x;
		int y = pnt.y;


		// First point after the middle one: create the end points and the label.
		if (m_Pnt1 == null){
			m_Pnt1 = new PointProjection(1, 4, PointProjection.CIRCLE, 10);
			m_Pnt1.setVisible(true);
			m_Pnt2 = new PointProjection(2, 4, PointProjection.CIRCLE, 10);
			m_Pnt2.setVisible(true);
			m_Label = new Label2D(Label2D.LENGTH, 0, "PA"+m_Side);
			m_Label.setLast(false);
			m_Done = true;

		}

		// Clamp the line length to the allowed range, keeping its direction.
		double dx = x - m_MiddlePnt.m_X;
		double dy = y - m_MiddlePnt.m_Y;
		if (distMid > m_MaxValueInVoxels){
			double k = m_MaxValueInVoxels/distMid;
			dx = k*dx; dy = k*dy;
		} else if (distMid < m_MinValueInVoxels){
			double k = m_MinValueInVoxels/distMid;
			dx = k*dx; dy = k*dy;
		}

		m_Pnt1.set((m_MiddlePnt.m_X+dx), (m_MiddlePnt.m_Y+dy));
		// The second end is the reflection of the first through the middle.
		m_Pnt2.set((m_MiddlePnt.m_X-dx), (m_MiddlePnt.m_Y-dy));
		m_Label.setPoint1(m_Pnt1); m_Label.setPoint2(m_Pnt2);

		// The limits grow with the raw input point, not with the clamped end points.
		updateLimits(x, y);
	}

	public void setActivated(boolean activated) {

		m_Activated = activated;
	}

	public void setAttached(boolean attached) {
		m_Attached = attached;
	}

	public boolean ctrlPntsSet() {
		return m_CtrlPntsSet;
	}

	public boolean moved() {
		return m_Moved || m_TextMoved;
	}

	public int getMovement() {
		return m_Movement;
	}

	public Point2f getTranslation() {
		return null;
	}

	public PointProjection getAttachedPoint() {
		return null;
	}


	/**
	 * Negative scales mean the view is flipped, so the point is mirrored into data coordinates
	 * first; x = 100 with m_XSize 512 becomes 412.
	 */
	public boolean contains(Point pnt, int xScale, int yScale) {
		Point scaled = new Point(pnt.x, pnt.y);
		if (xScale < 0) scaled.x = m_XSize - pnt.x;
		if (yScale < 0) scaled.y = m_YSize - pnt.y;
		return contains(scaled);
	}

	public boolean contains(Point pnt) {return false;}

	public int getMinFrameDistance(){
		return m_MinDistance;
	}

	/**
	 * Same mirroring as contains before delegating to move(Point).
	 */
	public void move(Point pnt, int xScale, int yScale) {
		Point scaled = new Point(pnt.x, pnt.y);
		if (xScale < 0) scaled.x = m_XSize - pnt.x;
		if (yScale < 0) scaled.y = m_YSize - pnt.y;
		move(scaled);
	}

	public void move(Point evtPnt) {}


	/**
	 * For a label, the new position itself must lie inside the image. Otherwise x and y are
	 * offsets: the box is shrunk by 30 pixels per side, and the move is rejected only when the
	 * shifted box lies wholly outside one edge. With m_MinX 10, m_MaxX 100, width 512 and x =
	 * -200, the shifted edges are -160 and -130, both negative, so the move fails; x = -50 gives
	 * -10 and 20, which passes.
	 */
	protected boolean movementInLimits(double x, double y, boolean label) {

		boolean ok = true;
		if (label) {
			if (x < 0 || x >= m_XSize) {ok = false;}
			if (y < 0 || y >= m_YSize) {ok = false;}
		} else {
			int minX = m_MinX + 30;
			int minY = m_MinY + 30;
			int maxX = m_MaxX - 30;
			int maxY = m_MaxY - 30;
			if ((minX + x < 0 && maxX + x < 0) ||
					(minX + x >= m_XSize && maxX+x >= m_XSize)) ok = false;
			if ((minY + y < 0 && maxY + y < 0) ||
							(minY + y >= m_YSize && maxY+y >= m_YSize)) ok = false;
		}
		return ok;

	}

	public void drawOnImage(Graphics2D g2, boolean showLabel, double zoom, boolean previewForSave) {
		// xScale and yScale are negative if image has to be flipped
		drawOnImage(g2, 1, 1, showLabel, zoom, previewForSave);
	}


	public void drawOnImage(BufferedImage imageToDisplay, boolean showLabel, double zoom, boolean previewForSave) {
		Graphics2D g2 = imageToDisplay.createGraphics();
		drawOnImage(g2, 1, 1, showLabel, zoom, previewForSave);
		g2.dispose();
	}

	/**
	 * Wraps a Graphics2D from the image and disposes of it after drawing.
	 */
	public void drawOnImage(BufferedImage image, int xScale, int yScale, boolean showLabel, double zoom, boolean previewForSave){
		Graphics2D g2 = image.createGraphics();
		drawOnImage(g2, xScale, yScale, showLabel, zoom, previewForSave);
		g2.dispose();
	}

	/**
	 * Expects m_Pnt1, m_Pnt2 and m_Label to exist; any exception is printed to standard output
	 * rather than thrown.
	 */
	public void drawOnImage(Graphics2D g2, int xScale, int yScale, boolean showLabel, double zoom, boolean previewForSave) {

		// With the label shown, coordinates are drawn unscaled.
		if (showLabel) zoom = 1.0;
		try{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font font = g2.getFont();
			g2.setFont(font.deriveFont(Font.BOLD));

			g2.setStroke(m_Stroke);
			// Outside a save preview everything is white; in a preview, a finished and inactive
			// annotation uses m_Color and one still being edited uses m_EditColor.
			if (!previewForSave){
				g2.setColor(Color.WHITE);
			} else if (m_Done && !m_Activated){
				g2.setColor(m_Color);
			}
			else {
				g2.setColor(m_EditColor);
			}

			int xp1 = (int)(m_Pnt1.m_X*zoom+0.5);
			int xp2 = (int)(m_Pnt2.m_X*zoom +0.5);
			int yp1 = (int)(m_Pnt1.m_Y*zoom+0.5);
			int yp2 = (int)(m_Pnt2.m_Y*zoom +0.5);
			double anglePiper = 0.0;
			g2.drawLine(xp1, yp1, xp2, yp2);
			g2.fillOval(xp1-1, yp1-1, 3, 3);
			// The middle dot sits halfway between the zoomed end points, which matches the middle
			// marker up to rounding because the ends mirror it.
			int xm = xp1+(xp2-xp1)/2;
			int ym = yp1+ (yp2-yp1)/2;
			g2.fillOval(xm-1, ym-1, 3, 3);
			g2.fillOval(xp2-1, yp2-1, 3, 3);
			// The label value times the pixel size is rounded to a whole number before formatting,
			// so the text always ends in .00; 12.34 at pixel size 0.5 gives 6.17, then 6, then
			// 6.00.
			double value = (int)(m_Label.getValue()*m_PixelSize+0.5);
			String lbl = m_ValueFormat.format(value);
			int xl = (int)(m_Label.m_X*zoom+0.5);
			int yl = (int)(m_Label.m_Y*zoom+0.5);
			// Draw the value with a dark shadow for readability.
			g2.setColor(Color.BLACK);
			g2.drawString(lbl, xl+1, yl+1);
			// The text uses m_AttachedColor only while the text is being moved and this label is
			// the attached one.
			g2.setColor(m_TextMoved && m_Label.getIndex() == m_AttachedIndex
					? m_AttachedColor : m_TextColor );
			g2.drawString(lbl, xl, yl);
			// Restores the caller's font so the bold variant does not carry over to later drawing.
			g2.setFont(font);

		} catch (Exception e){e.printStackTrace(System.out);}
	}


	/**
	 * Euclidean length between two markers, scaled by m_PixelSize. For a side ending in P, x is
	 * rounded to the nearest whole pixel (10.6 becomes 11) and y is truncated to three decimals;
	 * for other sides both are truncated to three decimals.
	 */
	private double distance(PointProjection pnt1, PointProjection pnt2){

		double x1,x2,y1,y2;
		if (m_Side.endsWith("P")){
			x1 = (int)(pnt1.m_X + 0.5); x2 = (int)(pnt2.m_X + 0.5);
			y1 = ((int)(pnt1.m_Y*1000.0))/1000.0; y2 = ((int)(pnt2.m_Y*1000.0))/1000.0;
		} else {
			x1 = ((int)(pnt1.m_X*1000.0))/1000.0; x2 = ((int)(pnt2.m_X*1000.0))/1000.0;
			y1 = ((int)(pnt1.m_Y*1000.0))/1000.0; y2 = ((int)(pnt2.m_Y*1000.0))/1000.0;
		}

		double distance = Math.sqrt((x1 - x2) * (x1 - x2)
				+ (y1 - y2) * (y1 - y2));
		distance = distance * m_PixelSize;
		return distance;
	}

	public int getType(){
		return 3;

	}

	public String getValue() {
		return m_Value;
	}
	public void setValue(String val) {
		m_Value = val;
	}
}
