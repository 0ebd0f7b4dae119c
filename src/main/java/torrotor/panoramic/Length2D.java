/*
 * Records a length measurement as an ordered polyline of control points in data coordinates, with
 * one label per point, and draws it scaled and optionally mirrored onto a Graphics2D. Points come
 * in through addPoint, and replaceLastPnt swaps the newest point. Each label measures the segment
 * starting at its own point; from the third label on, the newest label shows the running total
 * instead. Editing needs a fixed call order: contains picks what is under the cursor and records
 * m_Movement, m_AttachedIndex and m_PrevPnt, and each following move call drags that item by the
 * step since m_PrevPnt. drawOnImage reads the same shared state to paint segments, handles and
 * labels with leader lines, and stores the total in m_Value.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Stack;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import torrotor.ui.SlicePanel;

import sellemex.tools.PointProjection;

public class Length2D
  implements Model2D
{
  /**
   * Control points in unflipped data coordinates. Index i here lines up with label i in m_Labels,
   * and move and getAttachedPoint rely on that.
   */
  protected Vector<PointProjection> m_CtrlPoints = new Vector();
  /**
   * One label per control point. Label i runs from point i to point i+1. Once there are three or
   * more labels, the newest one is flagged last and is drawn as the sum rather than as a segment.
   */
  protected Vector<Label2D> m_Labels = new Vector();
  /**
   * Kind of drag chosen by the last successful contains call. It stays -1 until something has been
   * grabbed.
   */
  protected int m_Movement = -1;
  public Stroke m_Stroke;
  public Stroke m_Dot = new BasicStroke(0.5F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0F, new float[] { 0.0F, 1.0F, 0.0F, 1.0F }, 0.0F);
  protected Color m_Color;
  protected Color m_EditColor;
  private Color m_HorzColor;
  private Color m_VertColor;
  protected boolean m_Activated = false;
  protected boolean m_Attached = false;
  protected boolean m_CtrlPntsSet = false;
  protected boolean m_Moved = false;
  protected boolean m_TextMove = false;
  /**
   * Index of the grabbed point or label, set together with m_Movement.
   */
  protected int m_AttachedIndex;
  BufferedImage outputImage;
  /**
   * Bounding box of the control points. The first point seeds it in updateLimits, and whole-line
   * drags shift it.
   */
  protected int m_MinX;
  protected int m_MaxX;
  protected int m_MinY;
  protected int m_MaxY;
  /**
   * Last drag position in data coordinates. Each move call takes its delta against it.
   */
  protected Point m_PrevPnt = new Point();
  protected int m_XSize = 0;
  protected int m_YSize = 0;
  protected int m_MinZ = 0;
  
  protected boolean m_LimitCheck = false;
  /**
   * Two-decimal format used for segment values, the total label and m_Value.
   */
  protected DecimalFormat m_ValueFormat = new DecimalFormat("0.00");
  /**
   * Factor from pixel length to displayed units, applied to every label value.
   */
  protected double m_PixelSize = 1.0D;
  protected boolean m_Done = false;
  protected String m_Value;
  protected double m_Slice;
  protected String m_ModuleKey;
  protected int m_AnnotationNumber;
  protected boolean m_Stored = false;
  protected boolean m_UpdateValue = true;
  /**
   * True until the first point passes through updateLimits. While it is true, addPoint skips its
   * spacing check and leaves the previous label alone.
   */
  protected boolean m_First = true;
  protected Color m_PntColor = Color.WHITE;
  protected Color m_TextColor = Color.WHITE;
  protected Color m_AttachedColor = Color.RED;
  protected int m_MinDistance = 0;
  GeneralPath m_Bounds;
  private boolean m_WidthStrict = true;
  
  private boolean m_ChangeColor = false;
  
  public Length2D(Stroke stroke, Color color, boolean limitCheck, double pixelSize, String moduleKey)
  {
    this.m_Stroke = stroke;
    
    // Each color is rebuilt from its RGB value with alpha dropped, so all four start as opaque
    // copies of the given color.
    this.m_Color = new Color(color.getRGB(), false);
    
    this.m_HorzColor = new Color(color.getRGB(), false);
    this.m_VertColor = new Color(color.getRGB(), false);
    
    this.m_EditColor = new Color(color.getRGB(), false);
    this.m_LimitCheck = limitCheck;
    this.m_PixelSize = pixelSize;
    
    this.m_ModuleKey = moduleKey;
    // m_ModuleKey must not be null, since endsWith is called on it here.
    if (this.m_ModuleKey.endsWith("P")) {
      this.m_WidthStrict = true;
    }
  }
  
  public void setEditColor(Color col)
  {
    this.m_EditColor = col;
  }
  
  public void setTextColor(Color col)
  {
    this.m_TextColor = col;
  }
  
  @Override
  public void setDataDimensions(int xSize, int ySize, int minZ)
  {
    this.m_XSize = xSize;
    this.m_YSize = ySize;
    this.m_MinZ = minZ;
  }
  
  @Override
  public void setColor(Color col)
  {
    // Alpha is dropped here too, so the line color is always opaque.
    this.m_Color = new Color(col.getRGB(), false);
  }
  
  @Override
  public Color getColor()
  {
    return this.m_Color;
  }
  
  public void setHorizontalColor(Color horzColor)
  {
    this.m_HorzColor = new Color(horzColor.getRGB(), false);
    // Reapplying the orientation color at once keeps m_Color in step when orientation coloring is
    // on.
    checkColor();
  }
  
  public void setVerticalColor(Color vertColor)
  {
    this.m_VertColor = new Color(vertColor.getRGB(), false);
    checkColor();
  }
  
  public void setSlice(double slice)
  {
    this.m_Slice = slice;
  }
  
  public double getSlice()
  {
    return this.m_Slice;
  }
  
  public String getModuleKey()
  {
    return this.m_ModuleKey;
  }
  
  public void setAnnotationNumber(int annotationNumber)
  {
    this.m_AnnotationNumber = annotationNumber;
    // Receiving a number is what counts as stored; stored() reports it.
    this.m_Stored = true;
  }
  
  @Override
  public int getAnnotationNumber()
  {
    return this.m_AnnotationNumber;
  }
  
  public boolean stored()
  {
    return this.m_Stored;
  }
  
  public void setStroke(Stroke stroke)
  {
    this.m_Stroke = stroke;
  }
  
  @Override
  public int getId()
  {
    return 0;
  }
  
  public void addPoint(Point point,int flipx,int flipy)
  {
    
    int x = point.x;
    int y = point.y;
    
    // Mirrors the click into the unflipped frame. For example, with m_XSize 512 a click at x 100
    // is stored at 412.
    if (flipx < 0) x = this.m_XSize - x;
    if (flipy < 0) y = this.m_YSize - y;
    
    PointProjection pt = new PointProjection(this.m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
    pt.set(x, y);
    pt.setVisible(true);
    // Points closer than 4 units to the previous one are dropped. For example, with the last point
    // at (10,10), a click at (12,12) is 2.83 away, so no point or label is added.
    if (!this.m_First && (this.m_CtrlPoints.lastElement().distance(pt) < 4.0D)) {
      return;
    }
    Label2D label = new Label2D(Label2D.LENGTH, this.m_CtrlPoints.size(), this.m_ModuleKey);
    label.setPoint1(pt);
    // The previous label gets this point as its second end, which turns it into a finished
    // segment.
    if (!this.m_First)
    {
      Label2D lastLabel = this.m_Labels.lastElement();
      lastLabel.setPoint2(pt);
      lastLabel.setLast(false);
    }
    this.m_Labels.add(label);
    // The newest label is flagged as the total only from the third label on, so one segment alone
    // shows no total.
    if (this.m_Labels.size() > 2) {
      label.setLast(true);
    }
    this.m_CtrlPoints.add(pt);
    // checkColor runs after the point is added, because orientation depends on the point count.
    checkColor();
    
    updateLimits(x, y);
  }
  
  public void addPoint(Point point)
  {
    // Same steps as the flipped version, with the point used as given.
    PointProjection pt = new PointProjection(this.m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
    int x = point.x;
    int y = point.y;
    pt.set(x, y);
    pt.setVisible(true);
    if (!this.m_First && (this.m_CtrlPoints.lastElement().distance(pt) < 4.0D)) {
      return;
    }
    Label2D label = new Label2D(Label2D.LENGTH, this.m_CtrlPoints.size(), this.m_ModuleKey);
    label.setPoint1(pt);
    if (!this.m_First)
    {
      Label2D lastLabel = this.m_Labels.lastElement();
      lastLabel.setPoint2(pt);
      lastLabel.setLast(false);
    }
    this.m_Labels.add(label);
    if (this.m_Labels.size() > 2) {
      label.setLast(true);
    }
    this.m_CtrlPoints.add(pt);
    checkColor();
    
    updateLimits(x, y);
  }
  
  public void addPoint(double x, double y, Label2D label)
  {
    // Unlike the click versions, this one has no spacing check, so every call adds a point. A
    // supplied label is reused and only gets its first end set.
    PointProjection pt = new PointProjection(this.m_CtrlPoints.size(), 10, PointProjection.RECTANGLE, 10);
    
    pt.set(x, y);
    pt.setVisible(true);
    if (label == null)
    {
      label = new Label2D(Label2D.LENGTH, this.m_CtrlPoints.size(), this.m_ModuleKey);
      label.setPoint1(pt);
      if (!this.m_First)
      {
        Label2D lastLabel = this.m_Labels.lastElement();
        lastLabel.setPoint2(pt);
        lastLabel.setLast(false);
      }
    }
    else
    {
      label.setPoint1(pt);
      if (!this.m_First)
      {
        Label2D lastLabel = this.m_Labels.lastElement();
        lastLabel.setPoint2(pt);
        lastLabel.setLast(false);
      }
    }
    this.m_Labels.add(label);
    if (this.m_Labels.size() > 2) {
      label.setLast(true);
    }
    this.m_CtrlPoints.add(pt);
    checkColor();
    
    // Limits are kept in whole pixels, so the coordinates are rounded; for example, 10.6 becomes
    // 11.
    updateLimits((int)(x + 0.5D), (int)(y + 0.5D));
  }
  
  protected void updateLimits(int x, int y)
  {
    // The first point sets all four limits to itself, so the else-if tests below cannot miss
    // either side.
    if (this.m_First)
    {
      this.m_MaxX = x;
      this.m_MinX = x;
      this.m_MaxY = y;
      this.m_MinY = y;
      this.m_First = false;
    }
    if (x < this.m_MinX) {
      this.m_MinX = x;
    } else if (x > this.m_MaxX) {
      this.m_MaxX = x;
    }
    if (y < this.m_MinY) {
      this.m_MinY = y;
    } else if (y > this.m_MaxY) {
      this.m_MaxY = y;
    }
  }
  
  public int getCtrlCnt()
  {
    return this.m_CtrlPoints.size();
  }
  
  public boolean done()
  {
    return this.m_Done;
  }
  
  public boolean finish()
  {
    // Marks the line done, which makes drawOnImage use m_Color instead of the edit color while the
    // line is not activated. The result turns false as soon as pointInLimits returns true for any
    // control point.
    this.m_Done = true;
    boolean valid = true;
    for (PointProjection pnt : this.m_CtrlPoints) {
      if (pointInLimits(pnt.m_X, pnt.m_Y))
      {
        valid = false;
        break;
      }
    }
    return valid;
  }
  
  public Vector<Point3d> getCtrlPnts()
  {
    // Copies the coordinates into new Point3d objects, so callers can change the result without
    // moving the line.
    Vector pnts = new Vector();
    for (PointProjection pnt : this.m_CtrlPoints) {
      pnts.add(new Point3d(pnt.m_X, pnt.m_Y, pnt.m_Z));
    }
    return pnts;
  }
  
  public Vector<Point3d> getLabelPositions()
  {
    Vector pnts = new Vector();
    for (Label2D label : this.m_Labels) {
      pnts.add(label.getPositionPnt());
    }
    return pnts;
  }
  
  // Builds a closed outline 10 units to each side of the polyline, used for hit testing.
  protected void defineBounds()
  {
    // At least one segment is needed. With fewer points m_Bounds keeps its previous value, which
    // is null until it is first built.
    if (this.m_CtrlPoints.size() < 2) {
      return;
    }
    PointProjection lastPnt = null;float x0 = 0.0F;float y0 = 0.0F;double dx = 0.0D;double dy = 0.0D;float x1 = 0.0F;float y1 = 0.0F;
    
    Vector<Point2f> pnts = new Stack();
    lastPnt = this.m_CtrlPoints.get(0);
    x0 = (float)lastPnt.m_X;
    y0 = (float)lastPnt.m_Y;
    for (int i = 1; i < this.m_CtrlPoints.size(); i++)
    {
      PointProjection pnt = this.m_CtrlPoints.get(i);
      x1 = (float)pnt.m_X;
      y1 = (float)pnt.m_Y;
      double l = lastPnt.distance(pnt);
      // (dx, dy) is the segment direction scaled to length 10, and (dy, -dx) is its normal of the
      // same length. One side is appended and the other prepended, so the list reads as one side
      // reversed followed by the other, forming a closed ribbon. Example: segment (0,0) to (20,0)
      // gives dx 10 and dy 0, so (0,-10) and (20,-10) go to the end and (0,10) and (20,10) go to
      // the front.
      dx = (x1 - x0) / l * 10.0D;
      dy = (y1 - y0) / l * 10.0D;
      pnts.add(new Point2f((float)(x0 + dy), (float)(y0 - dx)));
      pnts.add(0, new Point2f((float)(x0 - dy), (float)(y0 + dx)));
      pnts.add(new Point2f((float)(x1 + dy), (float)(y1 - dx)));
      pnts.add(0, new Point2f((float)(x1 - dy), (float)(y1 + dx)));
      lastPnt = pnt;
      x0 = x1;
      y0 = y1;
    }
    // Repeats the offsets at the final point using the last segment's direction, which closes the
    // ribbon at the far end.
    pnts.add(new Point2f((float)(x0 + dy), (float)(y0 - dx)));
    pnts.add(0, new Point2f((float)(x0 - dy), (float)(y0 + dx)));
    
    // Winding rule 1 is non-zero, so areas where the ribbon folds over itself at sharp turns still
    // count as inside.
    this.m_Bounds = new GeneralPath(1);
    
    Point2f pnt = pnts.get(0);
    this.m_Bounds.moveTo(pnt.x, pnt.y);
    for (Point2f pt : pnts) {
      this.m_Bounds.lineTo(pt.x, pt.y);
    }
    this.m_Bounds.closePath();
  }
  
  public void replaceLastPnt(Point point, int flipx, int flipy)
  {
    // A point rejected by pointInLimits leaves the line unchanged.
    if (!pointInLimits(point.x, point.y)) {
      return;
    }
    // The first point is never replaced. With two or more points, the last point and its label are
    // dropped together so the indices stay aligned, and then re-added through addPoint's spacing
    // check. If that check refuses the new point, the old last point and its label are put back.
    PointProjection last = null;
    Label2D lastLabel = null;
    if (this.m_CtrlPoints.size() > 1)
    {
      last = this.m_CtrlPoints.remove(this.m_CtrlPoints.size() - 1);
      lastLabel = this.m_Labels.remove(this.m_Labels.size() - 1);
    }
    int size = this.m_CtrlPoints.size();
    addPoint(point,flipx,flipy);
    if ((last != null) && (this.m_CtrlPoints.size() == size))
    {
      this.m_CtrlPoints.add(last);
      this.m_Labels.add(lastLabel);
    }
  }
  
  public void replaceLastPnt(Point point)
  {
    // A point rejected by pointInLimits leaves the line unchanged; the rest matches the flipped
    // version.
    if (!pointInLimits(point.x, point.y)) {
      return;
    }
    PointProjection last = null;
    Label2D lastLabel = null;
    if (this.m_CtrlPoints.size() > 1)
    {
      last = this.m_CtrlPoints.remove(this.m_CtrlPoints.size() - 1);
      lastLabel = this.m_Labels.remove(this.m_Labels.size() - 1);
    }
    int size = this.m_CtrlPoints.size();
    addPoint(point);
    if ((last != null) && (this.m_CtrlPoints.size() == size))
    {
      this.m_CtrlPoints.add(last);
      this.m_Labels.add(lastLabel);
    }
  }
  
  @Override
  public void setActivated(boolean activated)
  {
    this.m_Activated = activated;
  }
  
  @Override
  public void setAttached(boolean attached)
  {
    this.m_Attached = attached;
  }
  
  @Override
  public boolean ctrlPntsSet()
  {
    return this.m_CtrlPntsSet;
  }
  
  @Override
  public void setCtrlPoints(Vector<PointProjection> pnts)
  {
    // The given vector itself is kept, so later changes by the caller show up here. m_Labels is
    // left as it is, while move and drawOnImage index labels by point index.
    this.m_CtrlPoints = pnts;
    this.m_CtrlPntsSet = true;
  }
  
  @Override
  public boolean moved()
  {
    // Reports a change if either the geometry or a label position was dragged.
    return this.m_Moved || this.m_TextMove;
  }
  
  @Override
  public int getMovement()
  {
    return this.m_Movement;
  }
  
  @Override
  public Point2f getTranslation()
  {
    return null;
  }
  
  @Override
  public PointProjection getAttachedPoint()
  {
    // For a whole-line drag, the first control point stands for the line.
    if (this.m_Movement == TRANSLATION) {
      return this.m_CtrlPoints.get(0);
    }
    if (this.m_Movement == VALUE_TRANSLATION) {
      return this.m_Labels.get(this.m_AttachedIndex).getIndexPoint();
    }
    return this.m_CtrlPoints.get(this.m_AttachedIndex);
  }
  
  public boolean contains(Point point, double scale, int slice,int flipx,int flipy)
  {
    boolean found = false;
    
    // Labels are tested first and win over points and the body. The loops do not break, so when
    // several items match, the last one in list order is kept.
    for (Label2D label : this.m_Labels) {
      if (label.contains(point, scale, slice))
      {
        this.m_AttachedIndex = label.getIndex();
        found = true;
        this.m_Movement = VALUE_TRANSLATION;
      }
    }
    
    // Control points are stored unflipped, so mirror the screen point before testing them
    Point testPoint = new Point(point.x, point.y);
    // This mirror happens in screen space, so the size is scaled first. For example, m_XSize 512
    // at scale 2 mirrors x 300 to 724.
    if(flipx < 0) testPoint.x = (int)(scale*this.m_XSize) - point.x;
    if(flipy < 0) testPoint.y = (int)(scale*this.m_YSize) - point.y;
    

    if (!found) {
      for (PointProjection pnt : this.m_CtrlPoints) {
        if (pnt.contains(testPoint, scale, slice))
        {
          this.m_AttachedIndex = pnt.getIndex();
          found = true;
          this.m_Movement = POINT_TRANSLATION;
        }
      }
    }
    // The hit point is turned into data coordinates, divided by scale and offset in y by slice,
    // before it is tested against the ribbon or stored.
    Point pnt = new Point((int)(testPoint.x / scale), (int)(testPoint.y / scale) + slice);
    if (!found)
    {
      // Bounds are rebuilt on every test, so they follow any earlier move.
      defineBounds();
      if (this.m_Bounds == null) {
        return false;
      }
      if (this.m_Bounds.contains(pnt.getX(), pnt.getY()))
      {
        found = true;
        this.m_Movement = TRANSLATION;
      }
    }
    if (found)
    {
      // Only a hit records m_PrevPnt and sets m_Attached, so the following move steps from this
      // position.
      this.m_PrevPnt = pnt;
      this.m_Attached = true;
    }
    return found;
  }

  
  @Override
  public boolean contains(Point point, double scale, int slice)
  {
    boolean found = false;
    
    // Same search order as the flipped version, with the screen point used as given for all three
    // tests.
    for (Label2D label : this.m_Labels) {
      if (label.contains(point, scale, slice))
      {
        this.m_AttachedIndex = label.getIndex();
        found = true;
        this.m_Movement = VALUE_TRANSLATION;
      }
    }
    if (!found) {
      for (PointProjection pnt : this.m_CtrlPoints) {
        if (pnt.contains(point, scale, slice))
        {
          this.m_AttachedIndex = pnt.getIndex();
          found = true;
          this.m_Movement = POINT_TRANSLATION;
        }
      }
    }
    Point pnt = new Point((int)(point.x / scale), (int)(point.y / scale) + slice);
    if (!found)
    {
      defineBounds();
      if (this.m_Bounds == null) {
        return false;
      }
      if (this.m_Bounds.contains(pnt.getX(), pnt.getY()))
      {
        found = true;
        this.m_Movement = TRANSLATION;
      }
    }
    if (found)
    {
      this.m_PrevPnt = pnt;
      this.m_Attached = true;
    }
    return found;
  }
  
  @Override
  public int getMinFrameDistance()
  {
    return this.m_MinDistance;
  }
  
  public void move(Point pnt, int flipx,int flipy)
  {
    Point testPoint = new Point(pnt.x, pnt.y);
    // Mirrors in data space with the unscaled size, matching the data-space m_PrevPnt that
    // contains stored.
    if(flipx < 0) testPoint.x = this.m_XSize - pnt.x;
    if(flipy < 0) testPoint.y = this.m_YSize - pnt.y;
    
    move(testPoint);
  }
  
  @Override
  public void move(Point pnt)
  {
    if (this.m_Movement == TRANSLATION)
    {
      // A repeated position does nothing.
      if (!pnt.equals(this.m_PrevPnt))
      {
        // Deltas are taken from the previous drag position. For example, going from (100,50) to
        // (104,47) gives dx 4 and dy -3, which is added to every point and to the limits.
        double dx = pnt.getX() - this.m_PrevPnt.getX();
        double dy = pnt.getY() - this.m_PrevPnt.getY();
        
        boolean inLimits = true;
        if (this.m_LimitCheck) {
          // For whole-line drags, the limit check receives the delta with tst false.
          inLimits = movementInLimits(dx, dy, false);
        }
        if (inLimits)
        {
          this.m_MinX = ((int)(this.m_MinX + dx));
          this.m_MaxX = ((int)(this.m_MaxX + dx));
          this.m_MinY = ((int)(this.m_MinY + dy));
          this.m_MaxY = ((int)(this.m_MaxY + dy));
          for (int i = 0; i < this.m_CtrlPoints.size(); i++)
          {
            PointProjection pPnt = this.m_CtrlPoints.get(i);
            pPnt.set(dx + pPnt.m_X, dy + pPnt.m_Y);
            // Each label is re-attached to its moved start point, and the label before it to its
            // new end, so segment values follow the move.
            this.m_Labels.get(i).setPoint1(pPnt);
            if (i > 0) {
              this.m_Labels.get(i - 1).setPoint2(pPnt);
            }
          }
          this.m_Moved = true;
        }
      }
    }
    else if (((this.m_Movement == POINT_TRANSLATION) || (this.m_Movement == VALUE_TRANSLATION)) && 
      (!pnt.equals(this.m_PrevPnt)))
    {
      boolean inLimits = true;
      if (this.m_LimitCheck) {
        // For point and label drags, the check receives the new absolute position with tst true
        // rather than a delta.
        inLimits = movementInLimits(pnt.getX(), pnt.getY(), true);
      }
      if (inLimits)
      {
        double dx = pnt.getX() - this.m_PrevPnt.getX();
        double dy = pnt.getY() - this.m_PrevPnt.getY();
        if (this.m_Movement == POINT_TRANSLATION)
        {
          PointProjection cPnt = this.m_CtrlPoints.get(this.m_AttachedIndex);
          cPnt.set(dx + cPnt.m_X, dy + cPnt.m_Y);
          this.m_Moved = true;
          this.m_Labels.get(this.m_AttachedIndex).setPoint1(cPnt);
          // The first point has no preceding label to update.
          if (0 <= this.m_AttachedIndex - 1) {
            this.m_Labels.get(this.m_AttachedIndex - 1).setPoint2(cPnt);
          }
        }
        else
        {
          Label2D lbl = this.m_Labels.get(this.m_AttachedIndex);
          // A label drag shifts only that label's own position; the geometry and the lengths stay
          // unchanged.
          lbl.set(lbl.m_X + dx, lbl.m_Y + dy);
          this.m_TextMove = true;
        }
      }
    }
    // m_PrevPnt moves on even when a step is refused, so a refused step is not made up by later
    // ones.
    this.m_PrevPnt = pnt;
  }
  
  public void updateLabelPositions()
  {
    for (Label2D label : this.m_Labels) {
      label.updatePosition();
    }
  }
  
  protected boolean pointInLimits(double x, double y)
  {
    // Accepts every position here. The method is protected, so a subclass can narrow it, as it can
    // movementInLimits below.
    return true;
  }
  
  protected boolean movementInLimits(double dx, double dy, boolean tst)
  {
    return true;
  }
  
  public void drawOnImage(Graphics2D g2d, boolean printScale, double scale, boolean colorImage, boolean onDetach)
  {
    // Draws without mirroring, since 1 on both axes selects no flip.
    drawOnImage(g2d,1,1,printScale, scale, colorImage, onDetach);
  }
  
  public void drawOnImage(BufferedImage outputImage, boolean printScale, double scale, boolean colorImage, boolean onDetach)
  {
    // Creates its own Graphics2D and disposes of it after drawing.
    Graphics2D g2d = outputImage.createGraphics();
    drawOnImage(g2d,1,1,printScale, scale, colorImage, onDetach);
    g2d.dispose();
  }
  
  public void drawOnImage(BufferedImage outputImage,int flipx,int flipy, boolean printScale, double scale, boolean colorImage, boolean onDetach)
  {
    Graphics2D g2d = outputImage.createGraphics();
    drawOnImage(g2d,flipx,flipy, printScale, scale, colorImage, onDetach);
    g2d.dispose();
  }
  
  public void drawOnImage(Graphics2D g2d,int flipx,int flipy, boolean printScale, double scale, boolean colorImage, boolean onDetach)
  {
    if (printScale) {
      // For printing, the panel's print scale replaces the given scale.
      scale = SlicePanel.m_PrintScale;
    }
    try
    {
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      
      Font font = g2d.getFont();
      g2d.setFont(font.deriveFont(Font.BOLD, SlicePanel.m_MeasurementLabelSize));
      g2d.setStroke(this.m_Stroke);
      
      // With an empty point list this get throws, and the catch below prints it, so nothing is
      // drawn.
      Point pnt = convertPnt(flipx,flipy,scale, this.m_CtrlPoints.get(0));
      // pnts1[k] and pnts2[k] are the screen-space ends of segment k. The extra slot holds the
      // short segment used by the total label.
      Vector2d[] pnts1 = new Vector2d[this.m_CtrlPoints.size() + 1];
      Vector2d[] pnts2 = new Vector2d[this.m_CtrlPoints.size() + 1];
      int lastX = pnt.x;
      int lastY = pnt.y;
      PointProjection pnt2 = null;int x2 = 0;int y2 = 0;
      Point pnt1 = new Point();
      int segmentCnt = 0;
      double totalValue = 0.0D;
      int last = this.m_CtrlPoints.size() - 1;
      for (int i = 1; i < last + 1; i++)
      {
        // White in monochrome output. Otherwise m_Color once the line is finished and not
        // activated, else the edit color.
        if (!colorImage) {
          g2d.setColor(Color.WHITE);
        } else if (this.m_Done && (!this.m_Activated)) {
          g2d.setColor(this.m_Color);
        } else {
          g2d.setColor(this.m_EditColor);
        }
        pnt2 = this.m_CtrlPoints.get(i);
        pnt = convertPnt(flipx,flipy,scale, pnt2);
        x2 = pnt.x;
        y2 = pnt.y;
        
        g2d.drawLine(lastX, lastY, x2, y2);
        Color color = g2d.getColor();
        // Each vertex gets a small dot in the line color at alpha 80. The final vertex is dotted
        // only with the last segment.
        g2d.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 80));
        g2d.fillOval(lastX - 1, lastY - 1, 3, 3);
        if (i == last)
        {
          g2d.fillOval(x2 - 1, y2 - 1, 3, 3);
        }
        g2d.setColor(color);
        
        pnts1[(segmentCnt++)] = new Vector2d(lastX, lastY);
        pnts2[(segmentCnt - 1)] = new Vector2d(x2, y2);
        lastX = x2;
        lastY = y2;
      }
      // Degenerate segment at the last point so the total label can be connected to it
      pnts1[last] = new Vector2d(lastX, lastY);
      pnts2[last] = new Vector2d(lastX + 0.1D, lastY + 0.1D);
      
      PointProjection pr = null;Shape shape = null;
      // Handles are drawn only while the line is activated and not being detached.
      if (this.m_Activated && (!onDetach)) {
        for (int i = 0; i < this.m_CtrlPoints.size(); i++)
        {
          pr = this.m_CtrlPoints.get(i);
          if (pr.isVisible())
          {
            pnt = convertPnt(flipx,flipy,scale, pr);
            shape = pr.getShape(pnt.x, pnt.y);
            g2d.setColor(Color.BLACK);
            // A black 2.5 outline under a 1.5 colored stroke keeps the handle visible on light and
            // dark pixels.
            g2d.setStroke(new BasicStroke(2.5F));
            g2d.draw(shape);
            if (this.m_Attached)
            {
              // A whole-line drag highlights every handle; a point drag highlights only the
              // grabbed one.
              if (this.m_Movement == TRANSLATION) {
                g2d.setColor(this.m_AttachedColor);
              } else if ((this.m_Movement == POINT_TRANSLATION) && (i == this.m_AttachedIndex)) {
                g2d.setColor(this.m_AttachedColor);
              } else {
                g2d.setColor(this.m_PntColor);
              }
            }
            else {
              g2d.setColor(this.m_PntColor);
            }
            g2d.setStroke(new BasicStroke(1.5F));
            g2d.draw(shape);
          }
        }
      }
      int j = 0;
      for (Label2D label : this.m_Labels)
      {
        String valueStr;
        if (!label.last())
        {
          // A segment value is its pixel length times the pixel size; for example, 40 px at 0.5
          // gives "20.00". Only non-last labels add to the total, so values 20 and 15.5 make the
          // last label read "=35.50".
          double value = label.getValue() * this.m_PixelSize;
          totalValue += value;
          
          valueStr = this.m_ValueFormat.format(value);
        }
        else
        {
          valueStr = "=" + this.m_ValueFormat.format(totalValue);
        }
        // A last label is shown only with more than two labels, matching when addPoint flags it.
        if ((!label.last()) || (this.m_Labels.size() > 2))
        {
          Rectangle2D rect = g2d.getFontMetrics().getStringBounds(valueStr, g2d);
          // The label center is clamped inside the image, then shifted left by half the text width
          // and down by about half the ascent, so the text centers on it.
          pnt1 = convertPnt(flipx,flipy,scale, label, (int)(rect.getWidth() + 0.5D), (int)(rect.getHeight() + 0.5D));
          

          pnt1.x = ((int)(pnt1.x - (rect.getWidth() / 2.0D + 0.5D)));
          pnt1.y = ((int)(pnt1.y + (g2d.getFontMetrics().getAscent() / 2.0D - 2.0D + 0.5D)));
          
          g2d.setColor(Color.BLACK);
          // Draws a black shadow one pixel down and right, then the text on top in the text color,
          // or in the attached color while that label is dragged.
          g2d.drawString(valueStr, pnt1.x + 1, pnt1.y + 1);
          if (this.m_Attached && (this.m_Movement == VALUE_TRANSLATION) && 
            (label.getIndex() == this.m_AttachedIndex)) {
            g2d.setColor(this.m_AttachedColor);
          } else {
            g2d.setColor(this.m_TextColor);
          }
          g2d.drawString(valueStr, pnt1.x, pnt1.y);
          
          // Box around the text: 3 px of left padding, 5 px wider than the text, with its top at
          // the baseline minus the ascent.
          rect.setRect(pnt1.x - 3, pnt1.y - g2d.getFontMetrics().getAscent() + 1, rect.getWidth() + 5.0D, rect.getHeight());
          if (!colorImage) {
            g2d.setColor(new Color(255, 255, 255, 128));
          } else {
            g2d.setColor(new Color(this.m_Color.getRed(), this.m_Color.getGreen(), this.m_Color.getBlue(), 128));
          }
          g2d.setStroke(new BasicStroke(1.0F));
          if (pnts1[j] != null)
          {
            // The leader runs from the nearest box edge midpoint to its projection on label j's
            // segment. Leaders 10 px or shorter are skipped, so labels sitting on their segment
            // stay plain.
            Point[] pnts = getMinPoints(rect, pnts1, pnts2, j);
            
            Point pnt3 = pnts[0];
            Point projPnt = pnts[1];
            
            double dist = Math.sqrt((pnt3.x - projPnt.x) * (pnt3.x - projPnt.x) + (pnt3.y - projPnt.y) * (pnt3.y - projPnt.y));
            if (dist > 10.0D) {
              g2d.drawLine(pnt3.x, pnt3.y, projPnt.x, projPnt.y);
            }
            g2d.drawRoundRect((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight(), 6, 6);
            
            // Stores the screen box just drawn on the label.
            label.setDrawRect(new Rectangle((int)rect.getX(), (int)rect.getY(), (int)rect.getWidth(), (int)rect.getHeight()));
          }
        }
        j++;
      }
      // m_Value ends up equal to the number on the total label.
      this.m_Value = this.m_ValueFormat.format(totalValue);
      
      g2d.setFont(font);
    }
    catch (Exception e)
    {
      e.printStackTrace(System.out);
    }
  }
  
  protected Point[] getMinPoints(Rectangle2D rect, Vector2d[] pnts1, Vector2d[] pnts2, int index)
  {
    Point[] pnts = new Point[2];
    Point pnt = new Point();
    // Nine anchors around the box, clockwise from top-left. The loop below reads only the odd
    // indices: the midpoints of the top, right, bottom and left edges.
    int[] xs = { (int)(rect.getX() + 0.5D), (int)(rect.getX() + rect.getWidth() / 2.0D + 0.5D), (int)(rect.getX() + rect.getWidth() + 0.5D), (int)(rect.getX() + rect.getWidth() + 0.5D), (int)(rect.getX() + rect.getWidth() + 0.5D), (int)(rect.getX() + rect.getWidth() / 2.0D + 0.5D), (int)(rect.getX() + 0.5D), (int)(rect.getX() + 0.5D), (int)(rect.getX() + 0.5D) };
    
    int[] ys = { (int)(rect.getY() + 0.5D), (int)(rect.getY() + 0.5D), (int)(rect.getY() + 0.5D), (int)(rect.getY() + rect.getHeight() / 2.0D + 0.5D), (int)(rect.getY() + rect.getHeight() + 0.5D), (int)(rect.getY() + rect.getHeight() + 0.5D), (int)(rect.getY() + rect.getHeight() + 0.5D), (int)(rect.getY() + rect.getHeight() / 2.0D + 0.5D), (int)(rect.getY() + 0.5D) };
    
    Point mainPoint = new Point(xs[1], ys[1]);
    Vector2d mainPntv = new Vector2d(xs[1], ys[1]);
    Vector2d pointProjectv = getClosestPoint(pnts1[index], pnts2[index], mainPntv, true);
    pnt.x = ((int)(pointProjectv.x + 0.5D));
    pnt.y = ((int)(pointProjectv.y + 0.5D));
    Point minProjPoint = new Point(pnt.x, pnt.y);
    
    // Starts from the top midpoint, so ties keep it. Squared distances are enough for comparing.
    double minDist = (xs[1] - pnt.x) * (xs[1] - pnt.x) + (ys[1] - pnt.y) * (ys[1] - pnt.y);
    for (int i = 1; i < xs.length - 1; i += 2)
    {
      Vector2d pointv = new Vector2d(xs[i], ys[i]);
      pointProjectv = getClosestPoint(pnts1[index], pnts2[index], pointv, true);
      pnt.x = ((int)(pointProjectv.x + 0.5D));
      pnt.y = ((int)(pointProjectv.y + 0.5D));
      
      double dist = (xs[i] - pnt.x) * (xs[i] - pnt.x) + (ys[i] - pnt.y) * (ys[i] - pnt.y);
      if (dist < minDist)
      {
        mainPoint.x = xs[i];
        mainPoint.y = ys[i];
        minDist = dist;
        
        minProjPoint.x = pnt.x;
        minProjPoint.y = pnt.y;
      }
    }
    pnts[0] = mainPoint;
    pnts[1] = minProjPoint;
    return pnts;
  }
  
  protected Vector2d getClosestPoint(Vector2d v1, Vector2d v2, Vector2d v3, boolean theClosestProjectsOnLineSegment)
  {
    // Any null input yields null.
    if ((v1 == null) || (v2 == null) || (v3 == null)) {
      return null;
    }
    Vector2d m = new Vector2d(v3);
    m.sub(v1);
    Vector2d d = new Vector2d(v2);
    d.sub(v1);
    double len = d.x * d.x + d.y * d.y;
    
    // u is the projection parameter (m·d)/|d|² along v1 to v2. Example: v1 (0,0), v2 (10,0) and v3
    // (15,4) give u = 150/100 = 1.5, clamped to 1, so the result is (10,0); unclamped it would be
    // (15,0). The 0.1 offset segment keeps len at 0.02, not zero.
    double u = (m.x * d.x + m.y * d.y) / len;
    if (theClosestProjectsOnLineSegment) {
      if (u < 0.0D) {
        u = 0.0D;
      } else if (u > 1.0D) {
        u = 1.0D;
      }
    }
    Vector2d closest = new Vector2d(v1);
    d.scale(u);
    closest.add(d);
    return closest;
  }
  
  protected Point convertPnt(int flipx,int flipy,double scale, PointProjection pnt)
  {
    Point ret = new Point();
    if(flipx < 0)
    {
      // Mirrors before scaling and rounds by adding 0.5. For example, m_XSize 512, x 100 and scale
      // 2 flipped give 824.
      ret.x = (int)((this.m_XSize - pnt.m_X) * scale + 0.5D);
    }
    else
    {
      ret.x = (int)(pnt.m_X * scale + 0.5D);
    }
    if(flipy < 0)
    {
      ret.y = (int)((this.m_YSize - pnt.m_Y) * scale + 0.5D);
    }
    else
    {
      ret.y = (int)(pnt.m_Y * scale + 0.5D);
    }
    
    return ret;
  }
  
  protected Point convertPnt(int flipx,int flipy,double scale, Label2D pnt, int width, int height)
  {
    Point ret = new Point();
    // The center is clamped so the text plus a 4 px margin stays in the scaled image. For example,
    // width 40, m_XSize 512 and scale 1 allow x from 24 to 488.
    int minx = width / 2 + 4;
    int maxx = (int)(this.m_XSize * scale + 0.5D) - width / 2 - 4;
    int miny = height / 2 + 4;
    int maxy = (int)(this.m_YSize * scale + 0.5D) - height / 2 - 4;
    
    if(flipx < 0)
    {
      ret.x = (int)((this.m_XSize - pnt.m_X) * scale + 0.5D);
    }
    else
    {
      ret.x = (int)(pnt.m_X * scale + 0.5D);
    }
    if(flipy < 0)
    {
      ret.y = (int)((this.m_YSize - pnt.m_Y) * scale + 0.5D);
    }
    else
    {
      ret.y = (int)(pnt.m_Y * scale + 0.5D);
    }
    if (ret.x < minx) {
      ret.x = minx;
    }
    if (ret.x > maxx) {
      ret.x = maxx;
    }
    // The vertical clamp applies only when m_MinZ is zero or less.
    if (this.m_MinZ <= 0)
    {
      if (ret.y < miny) {
        ret.y = miny;
      }
      if (ret.y > maxy) {
        ret.y = maxy;
      }
    }
    return ret;
  }
  
  private double distance(PointProjection pr1, PointProjection pr2)
  {
    double x1 = 0.0D;
    double x2 = 0.0D;
    double y1 = 0.0D;
    double y2 = 0.0D;
    // For "P" keys, x is rounded to a whole pixel and y is cut to three decimals; for other keys,
    // both are cut to three decimals. For example, x values 10.4 and 12.6 become 10 and 13. The
    // result is scaled by the pixel size.
    if (this.m_ModuleKey.endsWith("P"))
    {
      x1 = (int)(pr1.m_X + 0.5D);
      x2 = (int)(pr2.m_X + 0.5D);
      y1 = (int)(pr1.m_Y * 1000.0D) / 1000.0D;
      y2 = (int)(pr2.m_Y * 1000.0D) / 1000.0D;
    }
    else
    {
      x1 = (int)(pr1.m_X * 1000.0D) / 1000.0D;
      x2 = (int)(pr2.m_X * 1000.0D) / 1000.0D;
      y1 = (int)(pr1.m_Y * 1000.0D) / 1000.0D;
      y2 = (int)(pr2.m_Y * 1000.0D) / 1000.0D;
    }
    double dx = x2 - x1;
    double dy = y2 - y1;
    return Math.sqrt(dx * dx + dy * dy) * this.m_PixelSize;
  }
  
  @Override
  public int getType()
  {
    return 3;
  }
  
  @Override
  public boolean viewType()
  {
    return true;
  }
  
  @Override
  public String getValue()
  {
    // Recomputes the sum that drawOnImage shows on the total label, without drawing, and caches it
    // in m_Value.
    double value = 0.0D;
    for (Label2D lbl : this.m_Labels)
    {
      if (!lbl.last()) {
        value += lbl.getValue() * this.m_PixelSize;
      }
    }
    this.m_Value = this.m_ValueFormat.format(value);
    
    return this.m_Value;
  }
  
  public void setValue(String value)
  {
    this.m_Value = value;
  }
  
  @Override
  public boolean activated()
  {
    return this.m_Activated;
  }
  
  private void checkColor()
  {
    // Only with orientation coloring on does m_Color follow orientation; otherwise it stays as
    // set.
    if (this.m_ChangeColor) {
      if (isHortzOrientation()) {
        this.m_Color = new Color(this.m_HorzColor.getRGB(), false);
      } else {
        this.m_Color = new Color(this.m_VertColor.getRGB(), false);
      }
    }
  }
  
  public void setOrientationColorOn(boolean changeColor)
  {
    this.m_ChangeColor = changeColor;
  }
  
  public boolean isHortzOrientation()
  {
    boolean hortzOrientation = false;
    // Only a line of exactly two points can count as horizontal. Any other count reports vertical
    // to checkColor.
    if (this.m_CtrlPoints.size() == 2)
    {
      PointProjection pr1 = this.m_CtrlPoints.get(0);
      PointProjection pr2 = this.m_CtrlPoints.get(1);
      if ((pr1 != null) && (pr2 != null))
      {
        Vector2d v1 = new Vector2d(pr1.m_X, pr1.m_Y);
        Vector2d v2 = new Vector2d(pr2.m_X, pr2.m_Y);
        Vector2d vrotate = new Vector2d(1.0D, 0.0D);
        v1.sub(v2);
        // The vecmath angle lies in 0 to π, so both directions along the x-axis count. For
        // example, (0,0) to (10,3) gives the vector (-10,-3) at about 163 degrees, which is above
        // 135 and so horizontal.
        double angle = v1.angle(vrotate);
        double degAngle = angle * (180.0D / Math.PI);
        if ((degAngle < 45.0D) || (degAngle > 135.0D)) {
          hortzOrientation = true;
        }
      }
    }
    return hortzOrientation;
  }
  
  @Override
  public boolean canScale()
  {
    return false;
  }
  
  @Override
  public boolean isROI3D()
  {
    return false;
  }
}
