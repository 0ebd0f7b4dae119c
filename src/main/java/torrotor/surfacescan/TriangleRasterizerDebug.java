/*
 * Scan-converts triangles given as integer (x, z) vertices into horizontal spans and fills them
 * into a caller's int buffer and into a grayscale image held by the instance. drawTriangle resets
 * the per-row edge arrays m_XMin and m_XMax. computeEdgeBuffers then picks an edge layout from the
 * vertex z order, and the chosen updateEdgeBuffer method walks each edge with updateMin or
 * updateMax, which lower or raise the span bound of every row the edge crosses. drawTriangle
 * finally fills each row from m_XMin to m_XMax. The edge arrays are shared instance state, so
 * calls must not overlap, and the image keeps every triangle drawn until drawTriangleImage saves
 * it.
 */
package torrotor.surfacescan;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class TriangleRasterizerDebug {
    
	// Rasterizer size.
    protected int m_Width, m_Height;

    // For each scanline 'y' the range in the x-direction.  During computations,
    // this array is used to store the edge range for the triangle currently
    // being processed.
    protected int[] m_XMin, m_XMax;

    // The range in y-direction for the current triangle.
    protected int m_YMin, m_YMax;
	/**
	 * Grayscale image the size of the rasterizer; drawTriangle writes bitColor into its backing
	 * bytes at the same index it uses for the int buffer, and nothing clears it between triangles.
	 */
	BufferedImage dst;
    /**
     * The edge arrays get one entry per row, so width and height fix the addressable area: rows 0
     * to height - 1 and columns 0 to width - 1.
     */
    public TriangleRasterizerDebug (int width, int height) {
        m_Width = width;
        m_Height = height;
        m_XMin = new int [m_Height];
        m_XMax = new int [m_Height];
        dst = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_BYTE_GRAY);
	}
    /**
     * Averages each run of three consecutive source bytes into one gray byte, so it expects a
     * byte-backed raster with three bytes per pixel; for bytes 30, 60, 90 the gray value is (30 +
     * 60 + 90) / 3 = 60. The & 0xff turns Java's signed bytes into 0 to 255 before adding.
     */
    public static BufferedImage convertToGray(BufferedImage inImg) {

        byte[] array = ((DataBufferByte) inImg.getRaster().getDataBuffer()).getData();

        BufferedImage resultImg = new BufferedImage(inImg.getWidth(),
                                                    inImg.getHeight(),
                                                    BufferedImage.TYPE_BYTE_GRAY);

        byte[] bgArray = ((DataBufferByte)resultImg.getRaster().
                                                     getDataBuffer()).getData();

        int ii=0, len=array.length;

        while (ii < len) {

            // The index ii/3 is evaluated before the three ii++ on the right, so it names the
            // pixel whose bytes start at the current ii.
            bgArray[ii/3] = (byte)(((array[ii++]&0xff) + (array[ii++]&0xff) +
                                    (array [ii++]&0xff))/3);

        }
        return resultImg;
    }
    
    /**
     * Writes everything drawn into dst so far as a PNG file at a fixed location; write errors are
     * printed, not thrown.
     */
    public void drawTriangleImage() {
    	try {
    	ImageIO.write(dst, "png", new File(
                "C:\\triangles.png"));
    	}catch(Exception e) {e.printStackTrace();}
    }
    
    /**
     * The buffer gets color and the image gets bitColor at index z * m_Width + x, so buffer must
     * hold at least m_Width * m_Height entries for the rows touched. Vertex z values are row
     * numbers and x values are columns. Nothing is cleared first, so later triangles overwrite
     * earlier ones where they overlap.
     */
    public void drawTriangle(byte bitColor, int[] buffer, int color, int xVertex0,
            int zVertex0, int xVertex1, int zVertex1, int xVertex2,
            int zVertex2) {
    	
    	// TYPE_BYTE_GRAY stores one byte per pixel in row order, so this array shares the int
    	// buffer's indexing.
    	byte[] image = ((DataBufferByte)dst.getRaster().getDataBuffer()).getData();
    	int idx = 0;
        
        // Initialize the edge buffers.
        Arrays.fill(m_XMin, m_Width);
        // Sentinels: m_Width in m_XMin and -1 in m_XMax are replaced by any real x an edge walk
        // finds, and leave rows that no edge reaches with an empty span.
        Arrays.fill(m_XMax, -1);
        // The row range is clamped to the rasterizer; z values -5, 20 and 300 at height 256 give
        // rows 0 to 255.
        m_YMin = Math.max(0, Math.min(zVertex0, Math.min(zVertex1, zVertex2)));
        m_YMax = Math.min(m_Height - 1, Math.max(zVertex0,
                Math.max(zVertex1, zVertex2)));

        // Every branch of computeEdgeBuffers returns true, so the fill always runs.
        if (computeEdgeBuffers(xVertex0, zVertex0, xVertex1, zVertex1,
                xVertex2, zVertex2)) {
        	idx = color;
            for (int z = m_YMin; z <= m_YMax; z++) {
	           
                // On a row where neither edge buffer was updated, m_XMin is m_Width and m_XMax
                // is -1, so the loop is empty.
                for (int x = m_XMin[z]; x <= m_XMax[z]; x++) {
                    buffer[z * m_Width + x] = idx;
                    image[z * m_Width + x] = bitColor;
                }
            }
        }
	}

	/**
	 * Walks the segment with integer Bresenham steps and lowers m_XMin for every row it visits,
	 * clamping x below 0 to 0. Returns at once if the whole segment lies above or below the
	 * rasterizer.
	 */
	private void updateMin(int xStart, int yStart, int xEnd, int yEnd) {
        int x, y;
        int dx, dy, dxAbs, dyAbs, sgnX, sgnY, dPr, dSe, d;

        x = xStart;
        y = yStart;

        // m_XMin.length equals m_Height. A segment with only one end off-screen is still walked,
        // and its off-screen rows are skipped point by point.
        if ((y < 0 && yEnd < 0) || (y >= m_XMin.length && yEnd >= m_XMin.length)) {
            // Line lies wholly above or below the visible portion of the
            // rasterizer.
            return;
        }

        // The direction is split into a step sign and a magnitude so the walk can take integer
        // steps of -1, 0 or +1 on each axis.
        dx = xEnd - xStart;
        dy = yEnd - yStart;
        if (dx > 0) {
            sgnX = 1;
            dxAbs = dx;
        }
        else if (dx < 0) {
            sgnX = -1;
            dxAbs = -dx;
        }
        else {
            sgnX = 0;
            dxAbs = 0;
        }

        if (dy > 0) {
            sgnY = 1;
            dyAbs = dy;
        }
        else if (dy < 0) {
            sgnY = -1;
            dyAbs = -dy;
        }
        else {
            sgnY = 0;
            dyAbs = 0;
        }

        // Doubling the deltas keeps the decision variable d an integer; d tracks whether the true
        // line has drifted half a pixel past the current minor-axis position.
        dPr = 2 * dxAbs;
        dSe = 2 * dyAbs;
        // Shallow case: x steps every time and y steps only when d is non-negative. For (0,0) to
        // (4,2), dPr is 8, dSe is 4 and d starts at 0, so the walk visits (0,0), (1,1), (2,1),
        // (3,2), (4,2).
        if (dyAbs <= dxAbs) {
            d = dSe - dxAbs;
            while (true) {
                // Line is horizontal-ish.  One point per x-value.
                if (y >= 0 && y < m_Height && x < m_XMin[y]) {
                    // An x left of the image is recorded as column 0, so the row's span starts at
                    // the border.
                    if (x < 0) {
                        m_XMin[y] = 0;
                    }
                    else {
                        m_XMin[y] = x;
                    }
                }

                // The shallow walk ends on reaching xEnd; a zero-length segment visits its single
                // point and stops here.
                if (x == xEnd) {
                    return;
                }

                if (d < 0) {
                    d += dSe;
                }
                else {
                    d += dSe - dPr;
                    y += sgnY;
                }

                x += sgnX;
            }
        }
        else {
            // Steep case: the same walk with the axes swapped, where y steps every time, x steps
            // when d is non-negative, and the walk ends on reaching yEnd.
            d = dPr - dyAbs;
            while (true) {
                // Line is vertical-ish.  One point per y-value.
                if ( (y >= 0) && (y < m_Height) && (x < m_XMin[y])) {
                    if (x < 0) {
                        m_XMin[y] = 0;
                    }
                    else {
                        m_XMin[y] = x;
                    }
                }

                if (y == yEnd) {
                    return;
                }

                if (d < 0) {
                    d += dPr;
                }
                else {
                    d += dPr - dSe;
                    x += sgnX;
                }

                y += sgnY;
            }
        }
    }

    /**
     * Mirror of updateMin that raises m_XMax for each row the segment visits and clamps x at or
     * beyond m_Width to m_Width - 1; the walk and its ending rule are the same.
     */
    private void updateMax(int xStart, int yStart, int xEnd, int yEnd) {
        int x, y;
        int dx, dy, dxAbs, dyAbs, sgnX, sgnY, dPr, dSe, d;

        x = xStart;
        y = yStart;
        if ((y < 0 && yEnd < 0) || (y >= m_XMax.length && yEnd >= m_XMax.length)) {
            // Line lies wholly above or below the visible portion of the
            // rasterizer.
            return;
        }

        dx = xEnd - xStart;
        dy = yEnd - yStart;
        if (dx > 0) {
            sgnX = 1;
            dxAbs = dx;
        }
        else if (dx < 0) {
            sgnX = -1;
            dxAbs = -dx;
        }
        else {
            sgnX = 0;
            dxAbs = 0;
        }

        if (dy > 0) {
            sgnY = 1;
            dyAbs = dy;
        }
        else if (dy < 0) {
            sgnY = -1;
            dyAbs = -dy;
        }
        else {
            sgnY = 0;
            dyAbs = 0;
        }

        dPr = 2 * dxAbs;
        dSe = 2 * dyAbs;
        if (dyAbs <= dxAbs) {
            d = dSe - dxAbs;
            while (true) {
                // Line is horizontal-ish.  One point per x-value.
                if (y >= 0 && y < m_Height && x > m_XMax[y]) {
                    if (x >= m_Width) {
                        m_XMax[y] = m_Width - 1;
                    }
                    else {
                        m_XMax[y] = x;
                    }
                }

                if (x == xEnd) {
                    return;
                }

                if (d < 0) {
                    d += dSe;
                }
                else {
                    d += dSe - dPr;
                    y += sgnY;
                }

                x += sgnX;
            }
        }
        else {
            d = dPr - dyAbs;
            while (true) {
                // Line is vertical-ish.  One point per y-value.
                if ( (y >= 0) && (y < m_Height) && (x > m_XMax[y])) {
                    if (x >= m_Width) {
                        m_XMax[y] = m_Width - 1;
                    }
                    else {
                        m_XMax[y] = x;
                    }
                }

                if (y == yEnd) {
                    return;
                }

                if (d < 0) {
                    d += dPr;
                }
                else {
                    d += dPr - dSe;
                    x += sgnX;
                }

                y += sgnY;
            }
        }
    }

    /**
     * Routes the vertices by z order. The six strict orders go to updateEdgeBuffer1 in ascending
     * z. A single lowest vertex with two equal higher ones goes to updateEdgeBuffer2, and two
     * equal lowest vertices with one higher goes to updateEdgeBuffer3. Each call puts the lone or
     * lowest vertex first. When no test matches, all three z values are equal.
     */
    private boolean computeEdgeBuffers(int xVertex0, int zVertex0,
                                       int xVertex1, int zVertex1, int xVertex2,
                                       int zVertex2) {
        if (zVertex0 < zVertex1 && zVertex1 < zVertex2) {
            return updateEdgeBuffer1(xVertex0, zVertex0, xVertex1, zVertex1,
                                     xVertex2, zVertex2);
        }

        if (zVertex0 < zVertex2 && zVertex2 < zVertex1) {
            return updateEdgeBuffer1(xVertex0, zVertex0, xVertex2, zVertex2,
                                     xVertex1, zVertex1);
        }

        if (zVertex1 < zVertex0 && zVertex0 < zVertex2) {
            return updateEdgeBuffer1(xVertex1, zVertex1, xVertex0, zVertex0,
                                     xVertex2, zVertex2);
        }

        if (zVertex1 < zVertex2 && zVertex2 < zVertex0) {
            return updateEdgeBuffer1(xVertex1, zVertex1, xVertex2, zVertex2,
                                     xVertex0, zVertex0);
        }

        if (zVertex2 < zVertex0 && zVertex0 < zVertex1) {
            return updateEdgeBuffer1(xVertex2, zVertex2, xVertex0, zVertex0,
                                     xVertex1, zVertex1);
        }

        if (zVertex2 < zVertex1 && zVertex1 < zVertex0) {
            return updateEdgeBuffer1(xVertex2, zVertex2, xVertex1, zVertex1,
                                     xVertex0, zVertex0);
        }

        if (zVertex0 < zVertex1 && zVertex1 == zVertex2) {
            return updateEdgeBuffer2(xVertex0, zVertex0, xVertex1, zVertex1,
                                     xVertex2, zVertex2);
        }

        if (zVertex1 < zVertex2 && zVertex2 == zVertex0) {
            return updateEdgeBuffer2(xVertex1, zVertex1, xVertex2, zVertex2,
                                     xVertex0, zVertex0);
        }

        if (zVertex2 < zVertex1 && zVertex1 == zVertex0) {
            return updateEdgeBuffer2(xVertex2, zVertex2, xVertex1, zVertex1,
                                     xVertex0, zVertex0);
        }

        if (zVertex0 == zVertex1 && zVertex1 < zVertex2) {
            return updateEdgeBuffer3(xVertex0, zVertex0, xVertex1, zVertex1,
                                     xVertex2, zVertex2);
        }

        if (zVertex0 == zVertex2 && zVertex2 < zVertex1) {
            return updateEdgeBuffer3(xVertex0, zVertex0, xVertex2, zVertex2,
                                     xVertex1, zVertex1);
        }

        if (zVertex2 == zVertex1 && zVertex1 < zVertex0) {
            return updateEdgeBuffer3(xVertex2, zVertex2, xVertex1, zVertex1,
                                     xVertex0, zVertex0);
        }

        // The triangle is a horizontal line segment.
        int xMin = Math.min(xVertex0, Math.min(xVertex1, xVertex2));
        // All three vertices lie on row zVertex0, so the span is just the extreme x values, and
        // each call below walks a single point.
        int xMax = Math.max(xVertex0, Math.max(xVertex1, xVertex2));
        updateMin(xMin, zVertex0, xMin, zVertex0);
        updateMax(xMax, zVertex0, xMax, zVertex0);
        return true;
    }

    /**
     * Expects zVertex0 < zVertex1 < zVertex2. zProduct is the 2D cross product of edges 0->1 and
     * 0->2, and its sign tells which side of the long edge 0->2 the middle vertex lies on. For
     * (0,0), (-5,5), (0,10) it is -5*10 - 0*5 = -50: the middle vertex is to the left, so the two
     * short edges set m_XMin and the long edge sets m_XMax.
     */
    private boolean updateEdgeBuffer1(int xVertex0, int zVertex0,
                                      int xVertex1, int zVertex1, int xVertex2,
                                      int zVertex2) {
        double zProduct = (xVertex1 - xVertex0) * (zVertex2 - zVertex0) -
                          (xVertex2 - xVertex0) * (zVertex1 - zVertex0);
        if (zProduct < 0.0) {
            updateMin(xVertex0, zVertex0, xVertex1, zVertex1);
            updateMin(xVertex1, zVertex1, xVertex2, zVertex2);
            updateMax(xVertex0, zVertex0, xVertex2, zVertex2);
            return true;
        }

        // A positive product puts the middle vertex right of the long edge, so the short edges
        // bound the right side instead.
        if (zProduct > 0.0) {
            updateMax(xVertex0, zVertex0, xVertex1, zVertex1);
            updateMax(xVertex1, zVertex1, xVertex2, zVertex2);
            updateMin(xVertex0, zVertex0, xVertex2, zVertex2);
            return true;
        }

        // The vertices are collinear: the triangle is a line segment.
        updateMin(xVertex0, zVertex0, xVertex2, zVertex2);
        updateMax(xVertex0, zVertex0, xVertex2, zVertex2);
        return true;
    }

    /**
     * Expects vertex 0 alone at the lowest z, with vertices 1 and 2 sharing the higher z. The
     * edges from vertex 0 to the other two bound the triangle, and comparing x1 with x2 decides
     * which edge is the left one. Their shared last row then spans from the smaller x to the
     * larger.
     */
    private boolean updateEdgeBuffer2(int xVertex0, int zVertex0,
                                      int xVertex1, int zVertex1, int xVertex2,
                                      int zVertex2) {
        if (xVertex1 < xVertex2) {
            updateMax(xVertex0, zVertex0, xVertex2, zVertex2);
            updateMin(xVertex0, zVertex0, xVertex1, zVertex1);
            return true;
        }

        if (xVertex1 != xVertex2) {
            updateMin(xVertex0, zVertex0, xVertex2, zVertex2);
            updateMax(xVertex0, zVertex0, xVertex1, zVertex1);
            return true;
        }

        // Two vertices coincide: the triangle is a line segment.
        updateMin(xVertex0, zVertex0, xVertex2, zVertex2);
        updateMax(xVertex0, zVertex0, xVertex2, zVertex2);
        return true;
    }

    /**
     * Expects vertices 0 and 1 sharing the lower z, with vertex 2 alone at the higher z. The edge
     * from whichever of vertices 0 and 1 has the smaller x up to vertex 2 is the left bound, and
     * the other edge is the right bound.
     */
    private boolean updateEdgeBuffer3(int xVertex0, int zVertex0,
                                      int xVertex1, int zVertex1, int xVertex2,
                                      int zVertex2) {
        if (xVertex0 < xVertex1) {
            updateMax(xVertex1, zVertex1, xVertex2, zVertex2);
            updateMin(xVertex0, zVertex0, xVertex2, zVertex2);
            return true;
        }

        if (xVertex0 != xVertex1) {
            updateMin(xVertex1, zVertex1, xVertex2, zVertex2);
            updateMax(xVertex0, zVertex0, xVertex2, zVertex2);
            return true;
        }

        // Two vertices coincide: the triangle is a line segment.
        updateMin(xVertex0, zVertex0, xVertex2, zVertex2);
        updateMax(xVertex0, zVertex0, xVertex2, zVertex2);
        return true;
    }
}
