/*
 * Implements a closed, freehand region outline drawn over a 2D image. Each accepted control point
 * rebuilds a Catmull-Rom spline through all control points into m_Points and a GeneralPath, and
 * widens an integer bounding box. finish() appends a point at the first point's coordinates to
 * close the outline. For editing, contains() must run first: it picks the grabbed control point or
 * the whole shape and records the grab position. Repeated move() calls then accumulate changes,
 * updateMovement() commits them and rebuilds the path, and drawOnImage() renders the outline, any
 * pending translation and the handles.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;

import sellemex.spline.SplineFactory;
import sellemex.tools.PointProjection;

public class FreeROI2D extends Length2D {
   /**
    * Current edit mode, either TRANSLATION (whole shape) or POINT_TRANSLATE (one control point);
    * updateMovement() resets it to TRANSLATION.
    */
   private int m_Movement;
   public static final int POINT_TRANSLATE = 1;
   private AffineTransform m_ScaleTrans = new AffineTransform();
   protected AffineTransform m_TranslateTrans = new AffineTransform();
   public Stroke m_Stroke;
   public Color m_Color;
   private boolean m_Activated;
   private boolean m_Attached;
   private boolean m_CtrlPntsSet;
   private boolean m_First;
   private boolean m_Moved;
   /**
    * Index of the control point grabbed by contains(); it is read by move() and drawOnImage() only
    * while in POINT_TRANSLATE mode.
    */
   private int m_AttachedIndex;
   private Integer m_Key;
   Graphics2D m_G2d;
   BufferedImage outputImage;
   Vector<Point3d> m_Points;
   private int m_MinX;
   private int m_MaxX;
   private int m_MinY;
   private int m_MaxY;
   private int m_MinZ;
   private int m_MaxZ;
   /**
    * Last pointer position; move() measures each step's offset from it.
    */
   private Point m_PrevPnt;
   /**
    * Pending whole-shape offset, applied only when drawing until updateMovement() adds it into the
    * control points.
    */
   private Point2f m_Translation;
   private int m_XSize;
   private int m_YSize;
   private boolean m_LimitCheck;
   private int m_MinDistance;
   protected GeneralPath m_GeneralPath;

   /**
    * m_LimitCheck is first cleared and then set from limitCheck, so the argument decides it; len
    * and label only go to the superclass.
    */
   public FreeROI2D(Stroke stroke, Color color, boolean limitCheck, double len, String label, Integer key) {
      super(stroke, color, limitCheck, len, label);
      this.m_Activated = true;
      this.m_Attached = false;
      this.m_CtrlPntsSet = true;
      this.m_First = true;
      this.m_Moved = false;
      this.m_PrevPnt = new Point();
      this.m_Translation = new Point2f();
      this.m_XSize = 0;
      this.m_YSize = 0;
      this.m_LimitCheck = false;
      this.m_MinDistance = 0;
      this.m_Stroke = stroke;
      this.m_Color = color;
      this.m_LimitCheck = limitCheck;
      this.m_Points = new Vector<>();
      this.m_Key = key;
   }

   public Integer getKey() {
      return this.m_Key;
   }

   /**
    * Only the x and y sizes are stored; zDim is ignored.
    */
   public void setDataDimensions(int xDim, int yDim, int zDim) {
      this.m_XSize = xDim;
      this.m_YSize = yDim;
   }

   public void setColor(Color color) {
      this.m_Color = color;
   }

   public Color getColor() {
      return this.m_Color;
   }

   /**
    * Closes the outline by appending a control point at the first point's coordinates, so the
    * first and last entries coincide. Later code relies on this pairing. With no control points
    * nothing is added and m_Done stays unset, but true is still returned.
    */
   public boolean finish() {
      if (this.m_CtrlPoints.size() > 0) {
         PointProjection point = this.m_CtrlPoints.get(0);
         this.addPoint(point.m_X, point.m_Y, point.m_Z);
         this.m_Done = true;
      }

      return true;
   }

   /**
    * Points rejected by pointInLimits are dropped without notice; each accepted point rebuilds the
    * spline and path at once.
    */
   public void addPoint(double x, double y, double z) {
      if (this.pointInLimits(x, y)) {
         PointProjection point = new PointProjection(0, 10, PointProjection.RECTANGLE, 10);
         point.set(x, y, z);
         point.setVisible(true);
         this.m_CtrlPoints.add(point);
         this.updateGeneralPath();
      }
   }

   /**
    * Only widens the box and never shrinks it. The first call seeds min and max with its own
    * values, after which the comparisons below change nothing. Later calls grow the box, so after
    * a point is dragged inward the old extent remains.
    */
   protected void updateLimits(int x, int y, int z) {
      if (this.m_First) {
         this.m_MaxX = x;
         this.m_MinX = x;
         this.m_MaxY = y;
         this.m_MinY = y;
         this.m_MaxZ = z;
         this.m_MinZ = z;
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

      if (z < this.m_MinZ) {
         this.m_MinZ = z;
      } else if (z > this.m_MaxZ) {
         this.m_MaxZ = z;
      }

   }

   public int getMinX() {
      return this.m_MinX;
   }

   public int getMinY() {
      return this.m_MinY;
   }

   public int getMinZ() {
      return this.m_MinZ;
   }

   public int getMaxX() {
      return this.m_MaxX;
   }

   public int getMaxY() {
      return this.m_MaxY;
   }

   public int getMaxZ() {
      return this.m_MaxZ;
   }

   /**
    * The spline is rebuilt only when there are at least two control points. With one point, the
    * path is built from the previous m_Points, which is initially an empty vector.
    */
   private void updateGeneralPath() {
      if (this.m_CtrlPoints.size() > 1) {
         // flat array of x, y, z triples along the spline
         double[] splinePoints = SplineFactory.createCatmullRom(this.ctrlPntsToArray(), 30);
         this.m_Points = new Vector<>();

         for(int i = 0; i < splinePoints.length; i += 3) {
            double x = splinePoints[i];
            double y = splinePoints[i + 1];
            double z = splinePoints[i + 2];
            Point3d p3f = new Point3d(x, y, z);
            this.m_Points.add(p3f);
            // Coordinates are rounded by adding 0.5 and truncating, so 3.6 becomes 4 and 3.4
            // becomes 3; for negative values the truncation goes toward zero instead.
            this.updateLimits((int)(x + 0.5D), (int)(y + 0.5D), (int)(z + 0.5D));
         }
      }

      // Winding rule 0 is even-odd, which is what the fill in drawOnImage and the hit test in
      // contains() use.
      this.m_GeneralPath = new GeneralPath(0);
      boolean b_Move = true;

      for(int i = 0; i < this.m_Points.size(); ++i) {
         Point3d point = this.m_Points.get(i);
         // A null entry breaks the outline, so the next real point starts a new subpath with
         // moveTo instead of being joined by a line.
         if (point == null) {
            b_Move = true;
         } else {
            float x = (float)point.x;
            float y = (float)point.y;
            if (b_Move) {
               this.m_GeneralPath.moveTo(x, y);
            } else {
               this.m_GeneralPath.lineTo(x, y);
            }

            b_Move = false;
         }
      }

   }

   public Vector<Point3d> getPoints() {
      return this.m_Points;
   }

   /**
    * Flattens control points into x, y, z triples in the layout SplineFactory expects; for
    * example, two points give an array of length 6.
    */
   public double[] ctrlPntsToArray() {
      double[] cp = new double[3 * this.m_CtrlPoints.size()];

      for(int i = 0; i < this.m_CtrlPoints.size(); ++i) {
         PointProjection point = this.m_CtrlPoints.get(i);
         cp[i * 3] = point.m_X;
         cp[i * 3 + 1] = point.m_Y;
         cp[i * 3 + 2] = point.m_Z;
      }

      return cp;
   }

   public void setActivated(boolean ac) {
      this.m_Activated = ac;
   }

   public void setAttached(boolean at) {
      this.m_Attached = at;
   }

   public boolean isAttached() {
      return this.m_Attached;
   }

   public boolean ctrlPntsSet() {
      return this.m_CtrlPntsSet;
   }

   /**
    * The vector is kept by reference rather than copied, and the path is not rebuilt until the
    * next addPoint or committed movement.
    */
   public void setCtrlPoints(Vector<PointProjection> pnts) {
      this.m_CtrlPoints = pnts;
      this.m_CtrlPntsSet = true;
   }

   public boolean moved() {
      return this.m_Moved;
   }

   public int getMovement() {
      return this.m_Movement;
   }

   public Point2f getTranslation() {
      return this.m_Translation;
   }

   /**
    * The loop does not stop at the first hit, so when handles overlap the highest matching index
    * becomes the grabbed point.
    */
   public boolean contains(Point pnt, double scale, int transY) {
      boolean b_Contains = false;
      int i;
      if (this.m_CtrlPntsSet) {
         for(i = 0; i < this.m_CtrlPoints.size(); ++i) {
            PointProjection point = this.m_CtrlPoints.get(i);
            if (point.isVisible() && point.contains(pnt, scale, transY)) {
               this.m_AttachedIndex = i;
               b_Contains = true;
               this.m_Movement = POINT_TRANSLATE;
            }
         }
      }

      // Converts the screen position to image space: pnt (200,100) with scale 2 and transY 10
      // gives (100,60).
      Point p = new Point((int)((double)pnt.x / scale), (int)((double)pnt.y / scale) + transY);
      if (!b_Contains) {
         i = p.x;
         int y = p.y;
         // The cheap bounding-box test runs before the exact path test. Because the box only
         // grows, it can accept points outside the current outline, and the path test then
         // decides.
         if (i >= this.m_MinX && i <= this.m_MaxX && y >= this.m_MinY && y <= this.m_MaxY && this.m_GeneralPath.contains(p)) {
            b_Contains = true;
            this.m_Movement = TRANSLATION;
         }
      }

      if (b_Contains) {
         this.m_PrevPnt = p;
         this.m_Attached = true;
      }

      return b_Contains;
   }

   public int getMinFrameDistance() {
      return this.m_MinDistance;
   }

   /**
    * In TRANSLATION mode, only m_Translation and the bounding box move; control points stay put
    * until updateMovement(). The box edges are truncated to int at every step. In POINT_TRANSLATE
    * mode, movementInLimits receives the absolute position instead of the offset.
    */
   public void move(Point p, int transX, int transY) {
      double xDiff;
      double yDiff;
      if (this.m_Movement == TRANSLATION) {
         if (!p.equals(this.m_PrevPnt)) {
            xDiff = p.getX() - this.m_PrevPnt.getX();
            yDiff = p.getY() - this.m_PrevPnt.getY();
            if (!this.m_LimitCheck || this.movementInLimits(xDiff, yDiff, false)) {
               this.m_Translation.x = (float)((double)this.m_Translation.x + xDiff);
               this.m_Translation.y = (float)((double)this.m_Translation.y + yDiff);
               this.m_MinX = (int)((double)this.m_MinX + xDiff);
               this.m_MaxX = (int)((double)this.m_MaxX + xDiff);
               this.m_MinY = (int)((double)this.m_MinY + yDiff);
               this.m_MaxY = (int)((double)this.m_MaxY + yDiff);
               this.m_Moved = true;
            }
         }
      } else if (this.m_Movement == POINT_TRANSLATE && !p.equals(this.m_PrevPnt) && (!this.m_LimitCheck || this.movementInLimits(p.getX(), p.getY(), true))) {
         xDiff = p.getX() - this.m_PrevPnt.getX();
         yDiff = p.getY() - this.m_PrevPnt.getY();
         PointProjection point = this.m_CtrlPoints.get(this.m_AttachedIndex);
         point.m_X += xDiff;
         point.m_Y += yDiff;
         // the first and last control points close the outline and move together
         PointProjection linkedPoint;
         // Because finish() duplicates the first point at the end, dragging either end moves its
         // twin too. For example, dragging index 0 by (5,-2) also shifts the last point by (5,-2).
         if (this.m_AttachedIndex == 0) {
            linkedPoint = this.m_CtrlPoints.lastElement();
            linkedPoint.m_X += xDiff;
            linkedPoint.m_Y += yDiff;
         } else if (this.m_AttachedIndex == this.m_CtrlPoints.size() - 1) {
            linkedPoint = this.m_CtrlPoints.firstElement();
            linkedPoint.m_X += xDiff;
            linkedPoint.m_Y += yDiff;
         }

         this.m_Moved = true;
      }

      // The position is updated even when the limit check rejects the step, so a rejected offset
      // is dropped rather than carried into the next step.
      this.m_PrevPnt = p;
   }

   /**
    * Must follow a drag so that the pending translation is added into every control point and the
    * path is rebuilt. The state is then reset, so POINT_TRANSLATE lasts only until the next call.
    */
   public void updateMovement() {
      PointProjection point;
      if (this.m_Movement == TRANSLATION) {
         for(int i = 0; i < this.m_CtrlPoints.size(); ++i) {
            point = this.m_CtrlPoints.get(i);
            point.set(point.m_X + (double)this.m_Translation.x, point.m_Y + (double)this.m_Translation.y);
         }

         this.updateGeneralPath();
      }

      if (this.m_Moved) {
         this.updateGeneralPath();
      }

      this.m_Translation.set(0.0F, 0.0F);
      this.m_Moved = false;
      this.m_Movement = TRANSLATION;
   }

   public void drawOnImage(Graphics2D g2d, boolean forPrinting, boolean notActivated, boolean showStatistics, double scale) {
      try {
         Stroke storeStroke = g2d.getStroke();
         Color storeColor = g2d.getColor();
         this.m_ScaleTrans.setToIdentity();
         this.m_ScaleTrans.scale(scale, scale);
         this.m_TranslateTrans.setToIdentity();
         this.m_TranslateTrans.translate((double)this.m_Translation.x, (double)this.m_Translation.y);
         this.m_G2d = g2d;
         this.m_G2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         this.m_G2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
         float lineWidth;
         if (notActivated && !showStatistics) {
            this.m_G2d.setColor(Color.WHITE);
         } else {
            this.m_G2d.setColor(this.m_Color);
         }

         lineWidth = 1.0F;
         if (this.m_Stroke instanceof BasicStroke) {
            lineWidth = ((BasicStroke)this.m_Stroke).getLineWidth();
         }

         this.m_G2d.setStroke(new BasicStroke((float)((double)lineWidth * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         if (this.m_GeneralPath != null) {
            // The translation is applied before scaling, so it is in image units. A pending offset
            // of (10,0) at scale 2 shifts the drawing 20 screen pixels.
            Shape s = this.m_TranslateTrans.createTransformedShape(this.m_GeneralPath);
            Shape scaledShape = this.m_ScaleTrans.createTransformedShape(s);
            // The 10% alpha fill is skipped while a single point is dragged, leaving only the
            // outline.
            if (this.m_Movement != POINT_TRANSLATE) {
               Composite all_origcom = g2d.getComposite();
               g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1F));
               g2d.fill(scaledShape);
               g2d.setComposite(all_origcom);
            }

            // The outline is drawn with a 1-pixel stroke, replacing the scaled stroke set above.
            g2d.setStroke(new BasicStroke(1.0F));
            g2d.draw(scaledShape);
         }

         if (this.m_Activated && !notActivated) {
            PointProjection point;
            int x;
            int y;
            if (this.m_Movement == POINT_TRANSLATE) {
               PointProjection prevPoint = null;
               PointProjection nextPoint = null;
               this.m_G2d.setColor(Color.DARK_GRAY);
               this.m_G2d.setStroke(new BasicStroke(1.0F));
               x = 0;
               y = 0;
               int x1 = 0;
               int y1 = 0;
               int x2 = 0;
               int y2 = 0;
               PointProjection attachedPoint = this.m_CtrlPoints.get(this.m_AttachedIndex);
               int xAttatched = (int)(attachedPoint.m_X * scale + 0.5D);
               int yAttatched = (int)(attachedPoint.m_Y * scale + 0.5D);
               // At index 0 the previous neighbour is size-2, because the last entry duplicates
               // the first. With 5 points, index 0 links to indices 3 and 1.
               if (this.m_AttachedIndex == 0) {
                  prevPoint = this.m_CtrlPoints.get(this.m_CtrlPoints.size() - 2);
                  x1 = (int)(prevPoint.m_X * scale + 0.5D);
                  y1 = (int)(prevPoint.m_Y * scale + 0.5D);
               } else if (this.m_AttachedIndex == this.m_CtrlPoints.size() - 1) {
                  nextPoint = this.m_CtrlPoints.get(1);
                  x2 = (int)(nextPoint.m_X * scale + 0.5D);
                  y2 = (int)(nextPoint.m_Y * scale + 0.5D);
               }

               if (this.m_AttachedIndex > 0) {
                  prevPoint = this.m_CtrlPoints.get(this.m_AttachedIndex - 1);
                  x1 = (int)(prevPoint.m_X * scale + 0.5D);
                  y1 = (int)(prevPoint.m_Y * scale + 0.5D);
               }

               if (this.m_AttachedIndex < this.m_CtrlPoints.size() - 1) {
                  nextPoint = this.m_CtrlPoints.get(this.m_AttachedIndex + 1);
                  x2 = (int)(nextPoint.m_X * scale + 0.5D);
                  y2 = (int)(nextPoint.m_Y * scale + 0.5D);
               }

               if (this.m_Attached && prevPoint != null) {
                  this.m_G2d.drawLine(x1, y1, xAttatched, yAttatched);
               }

               if (this.m_Attached && nextPoint != null) {
                  this.m_G2d.drawLine(xAttatched, yAttatched, x2, y2);
               }
            }

            for(int i = 0; i < this.m_CtrlPoints.size(); ++i) {
               point = this.m_CtrlPoints.get(i);
               if (point.isVisible()) {
                  this.m_G2d.setColor(Color.BLACK);
                  this.m_G2d.setStroke(new BasicStroke(2.0F));
                  // Each handle is an 8-pixel circle offset by 3 pixels after rounding, and it
                  // includes the pending translation so it follows a whole-shape drag.
                  this.m_G2d.drawOval((int)((point.m_X + (double)this.m_Translation.x) * scale + 0.5D - 3.0D), (int)((point.m_Y + (double)this.m_Translation.y) * scale + 0.5D - 3.0D), 8, 8);
                  // When the shape is attached in translation mode, every handle is red. In point
                  // mode only the grabbed handle is red, and all other handles are white.
                  if (this.m_Attached) {
                     if (this.m_Movement == TRANSLATION) {
                        this.m_G2d.setColor(Color.RED);
                     } else if (i == this.m_AttachedIndex) {
                        this.m_G2d.setColor(Color.RED);
                     } else {
                        this.m_G2d.setColor(Color.WHITE);
                     }
                  } else {
                     this.m_G2d.setColor(Color.WHITE);
                  }

                  this.m_G2d.fillOval((int)((point.m_X + (double)this.m_Translation.x) * scale + 0.5D - 3.0D), (int)((point.m_Y + (double)this.m_Translation.y) * scale + 0.5D - 3.0D), 8, 8);
               }
            }
         }

         // The stroke and colour are restored only on normal exit. If an exception is thrown, they
         // stay changed, and the antialiasing hints are never restored.
         g2d.setStroke(storeStroke);
         g2d.setColor(storeColor);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public int getType() {
      return 2;
   }

   public boolean viewType() {
      return false;
   }

   public String getValue() {
      return null;
   }

   public int getAnnotationNumber() {
      return -1;
   }

   public boolean activated() {
      return this.m_Activated;
   }

   public boolean canScale() {
      return false;
   }
}
