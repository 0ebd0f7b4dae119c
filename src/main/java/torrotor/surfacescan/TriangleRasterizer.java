package torrotor.surfacescan;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Rasterisiert Dreiecke im Scanline-Verfahren in einen Pixelpuffer.
 */
public class TriangleRasterizer 
{
  // attributes

  // buffer for x-range in scanline algorithm
  protected int[] m_XMin, m_XMax;
  // y-range in scanline algorithm
  protected int m_YMin, m_YMax;
  // size of pixel buffer
  protected int m_Width, m_Height;
  
  // methods

  /**
   * Create a triangle rasterizer for a certain image size
   * @param width width of the buffer
   * @param height height of the buffer
   */
  public TriangleRasterizer(int width, int height)
  {
    // store buffer size
    m_Width = width;
    // Pixels are addressed row-major as y*width+x, so the buffer must hold at least width*height
    // entries.
    m_Height = height;
    // create edge buffers
    m_XMin = new int[height];
    // One horizontal span per scanline, refilled on every call, so a single rasterizer must not be
    // used from several threads at once.
    m_XMax = new int[height];
  }

  /**
   * Fill pixel under triangle defined by three points (x0,y0),(x1,y1),(x2,y2)
   * in a pixel buffer using specified value, where the pixel lies
   * within a mask shape.
   * @param pixels the buffer, where filled pixels are set
   * @param value the value to fill triangle under pixels
   * @param x0 x-coordinate of 1. triangle vertex
   * @param y0 y-coordinate of 1. triangle vertex
   * @param x1 x-coordinate of 2. triangle vertex
   * @param y1 y-coordinate of 2. triangle vertex
   * @param x2 x-coordinate of 3. triangle vertex
   * @param y2 y-coordinate of 3. triangle vertex
   */
  public boolean markTriangle(int[] pixels, int value,
    int x0, int y0, int x1, int y1, int x2, int y2, 
    Shape mask, boolean entire)
  {
    // only if part of triangle is within the mask shape
    boolean part = false;

    // reset data
    Arrays.fill(m_XMin, m_Width);
    // Min starts past the right border and max before the left one, so a row no edge touched has
    // min > max and its inner loop runs zero times.
    Arrays.fill(m_XMax, -1);
    m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
    // Rows are clamped to the buffer, so vertices above or below it only shorten the scanned rows.
    m_YMax = Math.min(m_Height-1, Math.max(y0, Math.max(y1, y2)));
    // Without entire, a triangle whose three corners all lie in the mask, or with no mask, counts
    // as hit even if no pixel gets set.
    if (!entire && (mask==null
        || mask.contains(x0, y0) && mask.contains(x1, y1) && mask.contains(x2, y2)))
      part = true;
    // run scan line algorithm
    if (computeEdgeBuffers(x0, y0, x1, y1, x2, y2)) {
      // now run over edge buffer information
      for (int y=m_YMin; y<=m_YMax; y++)
        for (int x=m_XMin[y]; x<=m_XMax[y]; x++) {
          // With a null mask every pixel of the span is written.
          if (mask==null || mask.contains(x, y)) {
            pixels[y*m_Width+x] = value;
            part = true;
          }
        }
    }
    // return if part of triangle was rasterized
    return part;
  }
  
  public boolean markTriangle(int[] pixels, int value,
      int x0, int y0, int x1, int y1, int x2, int y2, 
      LinkedList<Ellipse2D> mask)
    {
    	// mask is a list of Ell2D, e.g., which were painted on screen
      // only if part of triangle is within the mask shape
      boolean part = false;
      
      // An empty list marks nothing and the call returns false.
      LinkedList<Ellipse2D> usedMask = mask;

      // reset data
      Arrays.fill(m_XMin, m_Width);
      Arrays.fill(m_XMax, -1);
      m_YMin = Math.max(0, Math.min(y0, Math.min(y1, y2)));
      m_YMax = Math.min(m_Height-1, Math.max(y0, Math.max(y1, y2)));

      // run scan line algorithm
      if (computeEdgeBuffers(x0, y0, x1, y1, x2, y2)) {
        // now run over edge buffer information
        for (int y=m_YMin; y<=m_YMax; y++)
          for (int x=m_XMin[y]; x<=m_XMax[y]; x++) {
            // A pixel is written if it lies in any of the ellipses.
            if (!usedMask.isEmpty()==true && this.pointInsidePaintedROI( usedMask, x, y)==true) {
              pixels[y*m_Width+x] = value;
              part = true;
            }
          }
      }
        // return if part of triangle was rasterized
    return part;
  }
  

	// ueberprueft ob ein Punkt in einer der gemalten Ellipsen liegt
	private boolean pointInsidePaintedROI(LinkedList<Ellipse2D> usedMask2, int x, int y) {
		boolean posibleResult = false;
		// loop ueber alle gesetzten Ellipsen
		for(Ellipse2D el : usedMask2) {
		if(el.contains(x, y)) {
			posibleResult = true;
			return posibleResult;
		}
		}
		
		return posibleResult;
	}

	public boolean markTriangle(
      int x0, int y0, int x1, int y1, int x2, int y2, 
      Shape mask)
  {
    // only if triangle is completely within the mask shape
    boolean part = false;
      
    // Only vertices are tested; no pixels are written and no edge buffers are touched.
    if (mask==null)
      part = true;
    else if (mask.contains(x0, y0) && mask.contains(x1, y1) && mask.contains(x2, y2))
      part = true;
    return part;
  }
  
  /**
   * Update m_XMin along the edge from (x0,y0) to (x1,y1).
   * @param x0 x-coordinate of 1. triangle vertex
   * @param y0 y-coordinate of 1. triangle vertex
   * @param x1 x-coordinate of 2. triangle vertex
   * @param y1 y-coordinate of 2. triangle vertex
   */
  private void updateMin(int x0, int y0, int x1, int y1)
  {
    int x, y;
  // use Bresenham algorithm to...
    //   for y=y0 -> y1
    //      for x steps
    //          x_min[y] = x

    // for egde visualization it starts here...    
    x = x0;
    // An edge whose rows all lie outside the buffer is skipped entirely.
    y = y0;

    // are we between 0 and heigth of image
    if ((y<0 && y1<0) || (y>=m_XMin.length && y1>=m_XMin.length)) return;

    // Difference if positive or negative
    // (neg. difference changes direction)
    int dx, dy, xstep, ystep, dx2, dy2;
    // dx and dy become absolute values after the step signs are taken, so the Bresenham error
    // works in one octant.
    dx = x1-x0;
    dy = y1-y0;
    if (dx > 0) {
      xstep = 1;
    }
    else 
      if (dx == 0) {
        xstep = 0;
      }
      else {
        xstep = -1;
        dx = -dx;
      }
    if (dy > 0) {
      ystep = 1;
    }
    else 
      if (dy == 0) {
        ystep = 0;
      }
      else {
        ystep = -1;
        dy = -dy;
      }

    dx2 = 2*dx;
    dy2 = 2*dy;

    int e;
    // x dominating -> x is the accumulation var
    if (dy <= dx) {
      // pre-calculate epsilon = 2*dy-dx
      e = dy2-dx;
      // Shallow edge: one step in x per pass, y advances when the error is nonnegative. From (0,0)
      // to (4,2): e starts at 0 and rows 0,0,1,1,2 get x 0..4.
      while (true) {
        // Points on rows outside the buffer are dropped, but the walk goes on so later rows stay
        // correct.
        if (y>=0 && y<m_Height)
          if (x<m_XMin[y])
            // clamp to left image border
            if (x<0) m_XMin[y] = 0; else m_XMin[y] = x;
        // Ends exactly at x1; each pass moves x by one toward x1, so the loop always terminates.
        if (x==x1) break;
        if (e >= 0) {
          e = e - dx2;
          y = y + ystep;
        }
        e = e + dy2;
        x = x + xstep;
      }
    }
    // y dominating -> y is the accumulation var
    else {
      // pre-calculate epsilon = 2*dx-dy
      e = dx2-dy;
      // Steep edge: one step in y per pass, so every row between the endpoints gets an x value.
      while (true) {
        if (y>=0 && y<m_Height)
          if (x<m_XMin[y])
            // clamp to left image border
            if (x<0) m_XMin[y] = 0; else m_XMin[y] = x;
        // Ends on y1, reached because y moves one row per pass toward it.
        if (y==y1) break;
        if (e >= 0) {
          e = e - dy2;
          x = x + xstep;
        }
        e = e + dx2;
        y = y + ystep;
      }
    }
  }

  /**
   * Update m_XMax along the edge from (x0,y0) to (x1,y1).
   * @param x0 x-coordinate of 1. triangle vertex
   * @param y0 y-coordinate of 1. triangle vertex
   * @param x1 x-coordinate of 2. triangle vertex
   * @param y1 y-coordinate of 2. triangle vertex
   */
  private void updateMax(int x0, int y0, int x1, int y1)
  {
    int x, y;
  // use Bresenham algorithm to...
    //   for y=y0 -> y1
    //      for x steps
    //          x_max[y] = x

        // start with x & y as first point
    x = x0;
    // Same rule as updateMin: an edge lying wholly off the buffer is ignored.
    y = y0;
    // are we between 0 and heigth of image
    if ((y<0 && y1<0) || (y>=m_XMax.length && y1>=m_XMax.length)) return;
    // step directions and differences
    int dx, dy, xstep, ystep, dx2, dy2;
    dx = x1-x0;
    dy = y1-y0;
    if (dx > 0) {
      xstep = 1;
    }
    else 
      if (dx == 0) {
        xstep = 0;
      }
      else {
        xstep = -1;
        dx = -dx;
      }
    if (dy > 0) {
      ystep = 1;
    }
    else 
      if (dy == 0) {
        ystep = 0;
      }
      else {
        ystep = -1;
        dy = -dy;
      }
    // Doubled deltas keep the decision variable integral, avoiding the half-pixel fraction.
    dx2 = 2*dx;
    dy2 = 2*dy;
    int e;
    // x dominating -> x is the accumulation var
    if (dy <= dx) {
      // pre-calculate epsilon = 2*dy-dx
      e = dy2-dx;
      while (true) {
        if (y>=0 && y< m_Height)
          if (x>m_XMax[y])
            // clamp to right image border
            if (x>=m_Width) m_XMax[y] = m_Width-1; else m_XMax[y] = x;
        if (x==x1) break;
        if (e >= 0) {
          e = e - dx2;
          y = y + ystep;
        }
        e = e + dy2;
        x = x + xstep;
      }
    }
    // y dominating -> y is the accumulation var
    else {
      // pre-calculate epsilon = 2*dx-dy
      e = dx2-dy;
      while (true) {
        if (y>=0 && y< m_Height)
          if (x>m_XMax[y])
            // clamp to right image border
            if (x>=m_Width) m_XMax[y] = m_Width-1; else m_XMax[y] = x;
        if (y==y1) break;
        if (e >= 0) {
          e = e - dy2;
          x = x + xstep;
        }
        e = e + dx2;
        y = y + ystep;
      }
    }
  }

  /**
   * Compute the lower and upper boundaries (m_XMin and m_XMax)
   * for each line intersecting the triangle (x0,y0), (x1,y1), (x2, y2).
   * @param x0 x-coordinate of 1. triangle vertex
   * @param y0 y-coordinate of 1. triangle vertex
   * @param x1 x-coordinate of 2. triangle vertex
   * @param y1 y-coordinate of 2. triangle vertex
   * @param x2 x-coordinate of 3. triangle vertex
   * @param y2 y-coordinate of 3. triangle vertex
   */
  private boolean computeEdgeBuffers(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    // The six strict orderings are sent with the vertices sorted by y, so the middle vertex is
    // always passed second.
    if ((y0 < y1) && (y1 < y2)) {
      return updateEdgeBuffer1(x0, y0, x1, y1, x2, y2);
    }
    else if ((y0 < y2) && (y2 < y1)) {
      return updateEdgeBuffer1(x0, y0, x2, y2, x1, y1);
    }
    else if ((y1 < y0) && (y0 < y2)) {
      return updateEdgeBuffer1(x1, y1, x0, y0, x2, y2);
    }
    else if ((y1 < y2) && (y2 < y0)) {
      return updateEdgeBuffer1(x1, y1, x2, y2, x0, y0);
    }
    else if ((y2 < y0) && (y0 < y1)) {
      return updateEdgeBuffer1(x2, y2, x0, y0, x1, y1);
    }
    else if ((y2 < y1) && (y1 < y0)) {
      return updateEdgeBuffer1(x2, y2, x1, y1, x0, y0);
    }

    else if ((y0 < y1) && (y1 == y2)) {
      return updateEdgeBuffer2(x0, y0, x1, y1, x2, y2);
    }
    else if ((y1 < y2) && (y2 == y0)) {
      return updateEdgeBuffer2(x1, y1, x2, y2, x0, y0);
    }
    else if ((y2 < y1) && (y1 == y0)) {
      return updateEdgeBuffer2(x2, y2, x1, y1, x0, y0);
    }

    else if ((y0 == y1) && (y1 < y2)) {
      return updateEdgeBuffer3(x0, y0, x1, y1, x2, y2);
    }
    else if ((y0 == y2) && (y2 < y1)) {
      return updateEdgeBuffer3(x0, y0, x2, y2, x1, y1);
    }
    else if ((y2 == y1) && (y1 < y0)) {
      return updateEdgeBuffer3(x2, y2, x1, y1, x0, y0);
    }
    
    else {
      // flat triangle - just use min and max buffer
      int x = Math.min(x0, Math.min(x1, x2));
      // All three y are equal: the span runs from the smallest to the largest x on that single
      // row.
      updateMin(x, y0, x, y0);
      x = Math.max(x0, Math.max(x1, x2));
      updateMax(x, y0, x, y0);
    }
    return true;
  }

  /**
   * Compute the lower and upper boundaries (m_XMin and m_XMax)
   * for each line intersecting the triangle (x0,y0), (x1,y1), (x2, y2).
   * The point y1 on a scanline lies between y0 and y2.
   * @param x0 x-coordinate of 1. triangle vertex
   * @param y0 y-coordinate of 1. triangle vertex
   * @param x1 x-coordinate of 2. triangle vertex
   * @param y1 y-coordinate of 2. triangle vertex
   * @param x2 x-coordinate of 3. triangle vertex
   * @param y2 y-coordinate of 3. triangle vertex
   */
  private boolean updateEdgeBuffer1(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    // determine orientation
    double o2 = (x1-x0)*(y2-y0)-(x2-x0)*(y1-y0);
    // The sign of the 2D cross product tells which side of the long edge y0-y2 the middle vertex
    // lies on, and so which edges bound the left and right sides.
    if (o2 < 0) {
      // o1 right, o2 left
      // it's reverse
      updateMin(x0, y0, x1, y1);
      updateMin(x1, y1, x2, y2);
      updateMax(x0, y0, x2, y2);
    }
    else if (o2 > 0) {
      // o1 left, o2 right
      updateMax(x0, y0, x1, y1);
      updateMax(x1, y1, x2, y2);
      // Collinear vertices use the long edge for both bounds, giving a one-pixel-wide line.
      updateMin(x0, y0, x2, y2);
    }
    // flat intersection line, use minY and maxY buffer
    else {
     // will be smaller or same y
      updateMin(x0, y0, x2, y2);
      // will be bigger or same y
      updateMax(x0, y0, x2, y2);
    }
    return true;
  }

  /**
   * Compute the lower and upper boundaries (m_XMin and m_XMax)
   * for each line intersecting the triangle (x0,y0), (x1,y1), (x2, y2).
   * The point y0 on a scanline is less than y1==y2.
   * @param x0 x-coordinate of 1. triangle vertex
   * @param y0 y-coordinate of 1. triangle vertex
   * @param x1 x-coordinate of 2. triangle vertex
   * @param y1 y-coordinate of 2. triangle vertex
   * @param x2 x-coordinate of 3. triangle vertex
   * @param y2 y-coordinate of 3. triangle vertex
   */
  private boolean updateEdgeBuffer2(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    // The apex is first; the lower-x end of the flat edge bounds the left side and the higher-x
    // end the right.
    if (x1 < x2) {
      // it's reverse?
      updateMax(x0, y0, x2, y2);
      updateMin(x0, y0, x1, y1);
    }
    else if (x1 == x2) {
      // flat intersection line, use minY and maxY buffer
      // will be smaller or same y
      updateMin(x0, y0, x2, y2);
      // will be bigger or same y
      updateMax(x0, y0, x2, y2);
    }
    else {
      // normal
      updateMin(x0, y0, x2, y2);
      updateMax(x0, y0, x1, y1);
    }
    return true;
  }

  /**
   * Compute the lower and upper boundaries (m_XMin and m_XMax)
   * for each line intersecting the triangle (x0,y0), (x1,y1), (x2, y2).
   * The points y0==y1 on a scanline are less than y2.
   * @param x0 x-coordinate of 1. triangle vertex
   * @param y0 y-coordinate of 1. triangle vertex
   * @param x1 x-coordinate of 2. triangle vertex
   * @param y1 y-coordinate of 2. triangle vertex
   * @param x2 x-coordinate of 3. triangle vertex
   * @param y2 y-coordinate of 3. triangle vertex
   */
  private boolean updateEdgeBuffer3(int x0, int y0, int x1, int y1, int x2, int y2)
  {
    // The flat edge is first; the edge from its left end to the apex bounds the left side and the
    // other edge the right.
    if (x0 < x1) {
      // it's reverse?
      updateMax(x1, y1, x2, y2);
      updateMin(x0, y0, x2, y2);
    }
    else if (x0 == x1) {
      // flat intersection line, use minY and maxY buffer
      // will be smaller or same y
      updateMin(x0, y0, x2, y2);
      // will be bigger or same y
      updateMax(x0, y0, x2, y2);
    }
    else {
      // normal
      updateMin(x1, y1, x2, y2);
      updateMax(x0, y0, x2, y2);
    }
    return true;
  }
}
