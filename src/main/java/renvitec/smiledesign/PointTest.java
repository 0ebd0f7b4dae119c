/*
 * Holds a single Point2D set to (1.0, 1.0) when constructed.
 */
package renvitec.smiledesign;

import java.awt.geom.Point2D;

class PointTest
{
    Point2D testPoint;
    
    PointTest()
    {
        testPoint = new Point2D.Double(1.0, 1.0);
    }
}
