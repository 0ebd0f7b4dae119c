/*
 * Static geometry helpers for a 3D planning view. They cut a plane through an ellipsoid or a box
 * given as eight corner points, slice a triangle mesh by a plane into 2D line segments, intersect
 * a line with a triangle, and test cylinders for collision with each other or with a sampled point
 * chain. The mesh slice groups triangle index ranges into a coarse z/x grid that a
 * Shape3DCalculationCache can keep between calls. It then scans the plane row by row in one worker
 * thread per processor and merges each thread's segments into a GeneralPath after joining it. The
 * cylinder tests run from cheap sampled distances through end-plane checks and the closest points
 * between the axes to dense sampled distances, and each stage can return early.
 */
package torrotor.panoramic.tools;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import torrotor.implant.ImplantModel;
import torrotor.renderer.ControlledShape3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.Vec3;

import sellemex.tools.RxMeshTools;

public class RxMathTools3D {

    private static Point3f[] m_Coords3f = null;
    /**
     * Sample count along cylinder b in the public cylinder-to-cylinder test; the sampled axis
     * array of b has exactly this many points.
     */
    static final int DEFAULT_CHECKPOINTS_CYL = 50;
    /**
     * Sample count used by the public cylinder-to-object overload; there it sets the spacing of
     * cylinder a's inner samples, of which checkPoints - 2 are built.
     */
    static final int DEFAULT_CHECKPOINTS_NER = 100;

    /***
     * Determine if vectors are parallel, i.e. their cross product is close to zero.
     *
     * @param v1 Vector
     * @param v2 Vector
     * @return true or false
     */
    public static boolean parallel(Vector3d v1, Vector3d v2) {
        // The cross product of parallel vectors is the zero vector, so each component is compared
        // against an absolute tolerance of 0.005. The tolerance does not scale with length:
        // (1,0,0) and (1,0.004,0) give z = 0.004 and count as parallel, but scaling the first
        // vector by 10 gives 0.04 and does not. A zero input vector always counts as parallel.
        Vector3d v3 = new Vector3d();
        v3.cross(v1, v2);
        // The flag stays true only while every component checked so far is within tolerance, and
        // it is the returned parallel result.
        boolean perpendicular = true;
        if (Math.abs(v3.x) > 0.005) {
            perpendicular = false;
        }
        // Later components are only tested while no earlier one has exceeded the tolerance.
        if (perpendicular && Math.abs(v3.y) > 0.005) {
            perpendicular = false;
        }
        if (perpendicular && Math.abs(v3.z) > 0.005) {
            perpendicular = false;
        }

        return perpendicular;
    }

    /**
     * Approximates the outline where a plane cuts the ellipsoid inscribed in the box by sampling a
     * square grid in plane coordinates and keeping, per grid row, the samples just inside the
     * surface. bbox must hold 8 points, with bbox[1], bbox[3] and bbox[5] giving the X, Y and Z
     * extents from bbox[0]. Otherwise null is returned. planeMatrix maps plane points (x, y, 0)
     * into box coordinates whose origin is the box corner, so only its columns 0, 1 and 3 are
     * read.
     */
    public static Vector<Point2d> intersectionOfPlaneAndEllipsoid(Matrix4d planeMatrix, Point3d[] bbox) {
        if (bbox == null || bbox.length != 8) return null;

        Vector<Point2d> pathVec = new Vector<Point2d>();
        // Box extents along the three edges leaving bbox[0]; they also bound the valid box
        // coordinates in the range test below.
        double distanceX = bbox[0].distance(bbox[1]);
        double distanceY = bbox[0].distance(bbox[3]);
        double distanceZ = bbox[0].distance(bbox[5]);

        // Semi-axes of the inscribed ellipsoid, whose center in box coordinates is (a, b, c).
        double a = distanceX * 0.5;
        double b = distanceY * 0.5;
        double c = distanceZ * 0.5;
        // Half-width of the sampled square, chosen to cover the cut from the largest semi-axis.
        // Example: a = 10, b = 20, c = 5 gives 20·√2 ≈ 28.28, so each row holds about 114 samples
        // at the 0.5 spacing, about 12,900 samples in all.
        double outerRadius = Math.max(Math.max(a, b), c) * Math.sqrt(2.0);
        double pow2A = Math.pow(a, 2);
        double pow2B = Math.pow(b, 2);
        double pow2C = Math.pow(c, 2);

        // The inverse plane matrix brings the ellipsoid center into plane coordinates so the grid
        // is centered on it; only its x and y are used.
        Matrix4d eMat = new Matrix4d(planeMatrix);
        eMat.invert();
        Point3d cp = new Point3d(a, b, c);
        eMat.transform(cp);
        double xc = cp.x;
        double yc = cp.y;
        // Elliptic equation
        double elliDouble;
        Point2d p1 = new Point2d();
        Point2d p2 = new Point2d();

        // Sample spacing in plane units for both grid directions.
        double resolution = 0.5;

        double tmpDouble;
        double tmpDouble2;
        double tmpDouble3;

        for (double y = -outerRadius; y < outerRadius; y += resolution) {

            boolean found1 = false;
            boolean found2 = false;
            boolean switcher = false;
            // Per-row state: tmpDouble and tmpDouble2 hold the best entrance and exit values
            // found, and tmpDouble3 the smallest ellipsoid value seen so far, starting above any
            // in-band value.
            tmpDouble = 0.0;
            tmpDouble2 = 0.0;
            tmpDouble3 = 1000;

            for (double x = -outerRadius; x < outerRadius; x += resolution) {
                // Plane point mapped into bounding box coordinates
                double eliX = planeMatrix.m00 * (xc + x) + planeMatrix.m01 * (yc + y) + planeMatrix.m03;
                double eliY = planeMatrix.m10 * (xc + x) + planeMatrix.m11 * (yc + y) + planeMatrix.m13;
                double eliZ = planeMatrix.m20 * (xc + x) + planeMatrix.m21 * (yc + y) + planeMatrix.m23;
                // Samples outside the box are ignored, so no value is computed there.
                if (eliX >= 0 && eliX < distanceX && eliY >= 0 && eliY < distanceY && eliZ >= 0 && eliZ < distanceZ) {
                    // Implicit ellipsoid value: 0 at the center, 1 on the surface, above 1
                    // outside. Example: with a = 10, b = 20, c = 5, the box point (15, 20, 5)
                    // gives 0.25.
                    elliDouble = Math.pow(eliX - a, 2) / pow2A
                            + Math.pow(eliY - b, 2) / pow2B
                            + Math.pow(eliZ - c, 2) / pow2C;
                    // While the value keeps falling the row is still heading toward the center.
                    // The first sample that does not fall sets switcher, and it stays set for the
                    // rest of the row, so later band hits count as the exit side.
                    if (elliDouble < tmpDouble3) {
                        tmpDouble3 = elliDouble;
                    } else {
                        switcher = true;
                    }

                    // Only points close to the ellipsoid surface are saved
                    if (elliDouble > 0.95 && elliDouble < 1.001) {
                        // Exit side
                        if (switcher) {
                            // Of all exit-side band samples the one with the largest value,
                            // nearest the surface, is kept.
                            if (tmpDouble2 < elliDouble) {
                                tmpDouble2 = elliDouble;
                                p2.x = xc + x;
                                p2.y = yc + y;
                                found2 = true;
                            }
                        } else {
                            // Entrance side
                            if (tmpDouble < elliDouble) {
                                // Same rule as on the exit side: the entrance sample nearest the
                                // surface wins.
                                tmpDouble = elliDouble;
                                p1.x = xc + x;
                                p1.y = yc + y;
                                found1 = true;
                            }
                        }
                    }
                }
            }
            // Entrance points are prepended and exit points appended. Rows run with ascending y,
            // so the vector runs down one side of the outline and back up the other, forming a
            // loop.
            if (found1) {
                pathVec.add(0, new Point2d(p1));
            }
            if (found2) {
                pathVec.add(new Point2d(p2));
            }
        }
        // A plane that misses the ellipsoid yields an empty vector rather than null.
        return pathVec;
    }

    /**
     * Cuts the box given as eight corners by the plane through intersectPoint with normal
     * planeNormal. Each face is split into two triangles, each triangle's crossing segment is
     * computed, and the segments are chained by shared endpoints into an ordered point list.
     * Returns null for a missing or wrong-sized bbox, when no triangle is crossed, or when the
     * chain is empty.
     */
    public static Vector<Point3d> intersectionOfPlaneAndCube(Point3d intersectPoint, Vector3d planeNormal, Point3d[] bbox) {
        if (bbox == null || bbox.length != 8) return null;

        // Triangles of cube
        Point3d[][] faces = new Point3d[12][3];
        // Fills a fixed table of 12 corner-index triples, two per box face.
        for (int i = 0; i < 12; i++) {
            if (i == 0) {
                faces[i] = new Point3d[]{bbox[0], bbox[1], bbox[2]};
            } else if (i == 1) {
                faces[i] = new Point3d[]{bbox[0], bbox[3], bbox[2]};
            } else if (i == 2) {
                faces[i] = new Point3d[]{bbox[5], bbox[0], bbox[1]};
            } else if (i == 3) {
                faces[i] = new Point3d[]{bbox[1], bbox[2], bbox[7]};
            } else if (i == 4) {
                faces[i] = new Point3d[]{bbox[0], bbox[3], bbox[6]};
            } else if (i == 5) {
                faces[i] = new Point3d[]{bbox[2], bbox[3], bbox[6]};
            } else if (i == 6) {
                faces[i] = new Point3d[]{bbox[1], bbox[4], bbox[5]};
            } else if (i == 7) {
                faces[i] = new Point3d[]{bbox[0], bbox[5], bbox[6]};
            } else if (i == 8) {
                faces[i] = new Point3d[]{bbox[2], bbox[7], bbox[6]};
            } else if (i == 9) {
                faces[i] = new Point3d[]{bbox[1], bbox[4], bbox[7]};
            } else if (i == 10) {
                faces[i] = new Point3d[]{bbox[5], bbox[4], bbox[7]};
            } else if (i == 11) {
                faces[i] = new Point3d[]{bbox[5], bbox[6], bbox[7]};
            }
        }

        Vector<Point3d> pathVec = new Vector<Point3d>();
        Vector<Point3d[]> uLines = new Vector<Point3d[]>();

        for (int i = 0; i < faces.length; i++) {
            Point3d L1P1 = faces[i][0];
            Point3d L1P2 = faces[i][1];
            Point3d L2P1 = faces[i][2];

            Point3d uP1 = null;
            Point3d uP2 = null;
            Point3d vP1 = null;
            Point3d vP2 = null;

            // Signed distances of the triangle points from the plane
            double d1 = (L1P1.x - intersectPoint.x) * planeNormal.x + (L1P1.y - intersectPoint.y) * planeNormal.y + (L1P1.z - intersectPoint.z) * planeNormal.z;
            double d2 = (L1P2.x - intersectPoint.x) * planeNormal.x + (L1P2.y - intersectPoint.y) * planeNormal.y + (L1P2.z - intersectPoint.z) * planeNormal.z;
            double d3 = (L2P1.x - intersectPoint.x) * planeNormal.x + (L2P1.y - intersectPoint.y) * planeNormal.y + (L2P1.z - intersectPoint.z) * planeNormal.z;
            // A vertex exactly on the plane has distance 0 and counts with the non-negative side.
            boolean l1up1 = d1 < 0;
            boolean l1up2 = d2 < 0;
            boolean l2up1 = d3 < 0;
            int type1 = -1;
            int type2 = -1;
            // Mark up to types of intersections
            if (l1up2 != l1up1) {
                uP1 = new Point3d();
                uP1.x = (d2 * L1P1.x - d1 * L1P2.x) / (d2 - d1);
                uP1.y = (d2 * L1P1.y - d1 * L1P2.y) / (d2 - d1);
                uP1.z = (d2 * L1P1.z - d1 * L1P2.z) / (d2 - d1);
                type1 = 12;
                // With edge 1-2 cut, exactly one other edge is cut: edge 1-3 if vertex 3 is on the
                // other side from vertex 1, otherwise edge 2-3.
                if (l1up1 != l2up1) {
                    uP2 = new Point3d();
                    // Zero crossing on edge 1-3, written as (d1·P3 - d3·P1)/(d1 - d3).
                    uP2.x = (d1 * L2P1.x - d3 * L1P1.x) / (d1 - d3);
                    uP2.y = (d1 * L2P1.y - d3 * L1P1.y) / (d1 - d3);
                    uP2.z = (d1 * L2P1.z - d3 * L1P1.z) / (d1 - d3);
                    type2 = 13;
                } else {
                    uP2 = new Point3d();
                    uP2.x = (d2 * L2P1.x - d3 * L1P2.x) / (d2 - d3);
                    uP2.y = (d2 * L2P1.y - d3 * L1P2.y) / (d2 - d3);
                    uP2.z = (d2 * L2P1.z - d3 * L1P2.z) / (d2 - d3);
                    type2 = 23;
                }
            } else {
                // Edge 1-2 is not cut. If vertex 3 is on the other side, both edges 1-3 and 2-3
                // are cut. If all three vertices share a side, the triangle adds no segment.
                if (l2up1 != l1up1) {
                    uP1 = new Point3d();
                    uP1.x = (d3 * L1P1.x - d1 * L2P1.x) / (d3 - d1);
                    uP1.y = (d3 * L1P1.y - d1 * L2P1.y) / (d3 - d1);
                    uP1.z = (d3 * L1P1.z - d1 * L2P1.z) / (d3 - d1);
                    type1 = 13;

                    uP2 = new Point3d();
                    uP2.x = (d2 * L2P1.x - d3 * L1P2.x) / (d2 - d3);
                    uP2.y = (d2 * L2P1.y - d3 * L1P2.y) / (d2 - d3);
                    uP2.z = (d2 * L2P1.z - d3 * L1P2.z) / (d2 - d3);
                    type2 = 23;
                }
            }

            // type1 is always 12 or 13 and type2 13 or 23 when set, so both endpoints are filled
            // whenever the triangle is crossed.
            if (type1 == 12) {
                vP1 = uP1;
            }
            if (type2 == 23) {
                vP2 = uP2;
            }
            if (type1 == 13) {
                vP1 = uP1;
            }
            if (type2 == 13) {
                vP2 = uP2;
            }

            int uCnt = 0;

            if (vP1 == null) {
                uCnt++;
            }
            if (vP2 == null) {
                uCnt++;
            }

            // Only triangles with both crossing points set contribute a segment.
            if (uCnt == 0) {
                uLines.add(new Point3d[]{vP1, vP2});
            }

        }
        if (uLines.isEmpty()) return null;

        // checkd marks segments already used in the chain; departP is the open end the chain
        // continues from.
        boolean[] checkd = new boolean[uLines.size()];
        Point3d departP = null;
        for (int i = 0; i < uLines.size(); i++) {
            Point3d[] rPP = uLines.get(i);
            // The first pass seeds the chain with the first segment's start and continues from its
            // other end. Its inner search then appends the matching neighbour as well, so this
            // pass adds two points.
            if (i == 0) {
                Point3d p1 = rPP[0];
                Point3d p2 = rPP[1];
                pathVec.add(p1);
                departP = p2;
                checkd[0] = true;
            }
            if (i == 1) {
                // Segment 0 is unmarked again from the second pass on, so the walk can come back
                // to it and end the outline on its starting point.
                checkd[0] = false;
            }
            boolean done = false;
            for (int j = 0; j < uLines.size(); j++) {
                if (checkd[j]) continue;

                rPP = uLines.get(j);
                Point3d p1 = rPP[0];
                Point3d p2 = rPP[1];

                // Matching uses exact Point3d.equals, so two segments join only when their shared
                // endpoint was computed to identical coordinates. Either end of a segment may
                // match. The matched end is appended and the opposite end becomes the new departP.
                boolean c1 = p1.equals(departP);
                if (c1) {
                    pathVec.add(p1);
                    departP = p2;
                    done = true;
                    checkd[j] = true;
                    break;
                } else {
                    boolean c2 = p2.equals(departP);
                    if (c2) {
                        pathVec.add(p2);
                        departP = p1;
                        done = true;
                        checkd[j] = true;
                        break;
                    }
                }
            }
            // No unused segment continues from departP; the chain is not advanced in this pass and
            // a diagnostic line is printed.
            if (!done) System.out.println("Not found  " + departP + " i " + i + " result size " + uLines.size());
        }
        if (pathVec.isEmpty()) return null;

        return pathVec;
    }

    /**
     * Return clockwise angle from vPrimary to vSecondary in radians.
     *
     * @param vPrimary   Vector
     * @param vSecondary Vector
     * @return Angle in radians
     */
    public static double clockwiseAngle(Vector2d vPrimary, Vector2d vSecondary) {
        // atan2 takes x before y here, so angles are measured from +y toward +x, which is
        // clockwise in a y-up frame. The added π cancels in the difference, and the result is not
        // wrapped, so it lies in (-2π, 2π). Example: primary (0,1) and secondary (1,0) give π/2 -
        // 0 = π/2.
        double vStart = Math.atan2(vPrimary.x, vPrimary.y) + Math.PI;
        double vEnd = Math.atan2(vSecondary.x, vSecondary.y) + Math.PI;
        return vEnd - vStart;
    }

    /**
     * Calculate the intersection path of the shape and the given plane.
     */
    public static GeneralPath calculateIntersectionPathOfPlaneAndShape(
            Shape3DCalculationCache calculationCache,
            Shape3D shape3d,
            Transform3D shapeTransform,
            double rendererScale,
            Vec3 planeW,
            Vec3 planeUp,
            Vec3 planeNormal,
            Vec3 planeC,
            int planePanelWidth,
            int planePanelHeight,
            int volume_num_layers) {

        // Passing null as the selection slices every triangle of the shape.
        return calculateIntersectionPathOfPlaneAndShape(calculationCache, shape3d,
                shapeTransform, rendererScale, planeW, planeUp, planeNormal, planeC,
                planePanelWidth, planePanelHeight, volume_num_layers, null);
    }

    /**
     * Slices the shape's triangles with the plane through planeC with normal planeNormal. The
     * result is a GeneralPath of separate segments in plane coordinates: along unit planeW and
     * unit planeUp, measured from planeC. planeW and planeUp, unnormalized, also set the sampling
     * step per column and per row over a planePanelWidth × planePanelHeight scan. When the cache
     * already holds coordinates they are used as they are, so shapeTransform, rendererScale,
     * volume_num_layers and selected take effect only on the call that fills the cache. An empty
     * path is returned when the geometry has no coordinates.
     */
    public static GeneralPath calculateIntersectionPathOfPlaneAndShape(
            Shape3DCalculationCache calculationCache,
            Shape3D shape3d,
            Transform3D shapeTransform,
            double rendererScale,
            Vec3 planeW,
            Vec3 planeUp,
            Vec3 planeNormal,
            Vec3 planeC,
            int planePanelWidth,
            int planePanelHeight,
            int volume_num_layers,
            boolean[] selected) {

        // The mesh grid has 40 cells along z and along x.
        int rStepsZ = 40;
        int rStepsY = 40;
        int rStepsX = 40;
        GeneralPath path = new GeneralPath();

        // Line segment in plane coordinates
        class PathSegment {
            float s1x;
            float s1y;
            float s2x;
            float s2y;

            PathSegment(float s1x, float s1y, float s2x, float s2y) {
                this.s1x = s1x;
                this.s1y = s1y;
                this.s2x = s2x;
                this.s2y = s2y;
            }
        }

            // One more row than cells, so a vertex lying exactly on the maximum bound still gets a
            // valid index. g_zranges holds the row lower bounds, g_xranges each row's x bounds,
            // and g_xrangesi a (lowest, highest) pair of triangle start indices per x cell.
            float[] g_zranges = new float[rStepsZ + 1];
            int[][] g_xrangesi = new int[rStepsZ + 1][];
            float[][] g_xranges = new float[rStepsZ + 1][];

            Point3f[] m_Coords_Temp = null;
            // A cached grid skips the whole transform and grid build; the cached arrays are read
            // by all threads below.
            if (calculationCache != null && calculationCache.getCoords() != null) {
                m_Coords_Temp = calculationCache.getCoords();

                g_zranges = calculationCache.getZranges();
                g_xrangesi = calculationCache.getXrangesi();
                g_xranges = calculationCache.getXranges();
            } else {
                long time = System.nanoTime();

                // Coordinates are treated as consecutive triples, one triple per triangle.
                m_Coords_Temp = RxMeshTools.getCoordinateArray((GeometryArray) shape3d.getGeometry());
                if (m_Coords_Temp == null) {
                    return path;
                }
                for (int i = 0; i < g_zranges.length; i++) {
                    // Two ints per x cell plus one extra pair: 82 entries for 40 cells.
                    g_xrangesi[i] = new int[rStepsX * 2 + 2];
                    g_xranges[i] = new float[rStepsX + 1];
                }

                // selected has one flag per triangle; flag i keeps vertices 3i to 3i+2. Example:
                // {true, false, true} keeps triangles 0 and 2, so 6 points. selected.length·3 must
                // not exceed the coordinate count.
                if (selected != null) {
                    int tmp_coords = 0;
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            tmp_coords++;
                        }
                    }

                    Point3f[] coords_selected = new Point3f[tmp_coords * 3];
                    int cor_i = 0;
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            coords_selected[cor_i * 3 + 0] = m_Coords_Temp[i * 3 + 0];
                            coords_selected[cor_i * 3 + 1] = m_Coords_Temp[i * 3 + 1];
                            coords_selected[cor_i * 3 + 2] = m_Coords_Temp[i * 3 + 2];
                            cor_i++;
                        }
                    }
                    m_Coords_Temp = coords_selected;
                }

                // Sentinel bounds that the first vertex overwrites.
                float box_z_max = -9999999f;
                float box_z_min = 9999999f;
                float box_y_max = -9999999f;
                float box_y_min = 9999999f;
                float box_x_max = -9999999f;
                float box_x_min = 9999999f;

                // Each point is transformed by shapeTransform, divided by rendererScale, and has
                // its z flipped to (volume_num_layers - 1) - z. Example: 200 layers and a scaled z
                // of 50 give 149. The Point3f objects in the array are changed in place.
                int center_z = volume_num_layers - 1;
                for (int i = 0; i < m_Coords_Temp.length; i++) {
                    shapeTransform.transform(m_Coords_Temp[i]);
                    m_Coords_Temp[i].z /= (float) rendererScale;
                    m_Coords_Temp[i].y /= (float) rendererScale;
                    m_Coords_Temp[i].x /= (float) rendererScale;
                    m_Coords_Temp[i].z = center_z - m_Coords_Temp[i].z;
                    if (m_Coords_Temp[i].z < box_z_min) {
                        box_z_min = m_Coords_Temp[i].z;
                    }
                    if (m_Coords_Temp[i].z > box_z_max) {
                        box_z_max = m_Coords_Temp[i].z;
                    }

                    if (m_Coords_Temp[i].y < box_y_min) {
                        box_y_min = m_Coords_Temp[i].y;
                    }
                    if (m_Coords_Temp[i].y > box_y_max) {
                        box_y_max = m_Coords_Temp[i].y;
                    }

                    if (m_Coords_Temp[i].x < box_x_min) {
                        box_x_min = m_Coords_Temp[i].x;
                    }
                    if (m_Coords_Temp[i].x > box_x_max) {
                        box_x_max = m_Coords_Temp[i].x;
                    }
                }

                // Stored only in the cache, in the order x min, x max, y min, y max, z min, z max.
                float[] boundingRanges = new float[]{
                        box_x_min, box_x_max,
                        box_y_min, box_y_max,
                        box_z_min, box_z_max};


                // Cell sizes: a z extent of 0 to 80 split into 40 steps gives cells 2 units high.
                float stepZ = (box_z_max - box_z_min) / (float) (rStepsZ);
                float stepY = (box_y_max - box_y_min) / (float) rStepsY;
                float stepX = (box_x_max - box_x_min) / (float) rStepsX;

                // Row bounds start at the minimum and grow by one step, so the 41st entry lands at
                // about the maximum. The x bounds are the same in every row.
                float z_std = box_z_min;
                for (int z = 0; z < g_zranges.length; z++) {
                    g_zranges[z] = z_std;
                    z_std += stepZ;

                    float x_std = box_x_min;
                    for (int x = 0; x < g_xranges[z].length; x++) {
                        g_xranges[z][x] = x_std;
                        // Start sentinels for the per-cell triangle index range, so the first
                        // triangle seen in a cell sets both bounds.
                        g_xrangesi[z][x * 2 + 0] = 999999999;
                        //Set minimum "max" value
                        g_xrangesi[z][x * 2 + 1] = -999999999;
                        x_std += stepX;
                    }
                }
                long timeD2 = System.nanoTime();

                float[] zs = new float[3];
                float[] xs = new float[3];

                // Record the triangle index range for each z/x box
                for (int i = 0; i < m_Coords_Temp.length; i += 3) {

                    // Offsets from the minimum corner, so cell indices start at 0.
                    zs[0] = m_Coords_Temp[i].z - box_z_min;
                    zs[1] = m_Coords_Temp[i + 1].z - box_z_min;
                    zs[2] = m_Coords_Temp[i + 2].z - box_z_min;
                    xs[0] = m_Coords_Temp[i].x - box_x_min;
                    xs[1] = m_Coords_Temp[i + 1].x - box_x_min;
                    xs[2] = m_Coords_Temp[i + 2].x - box_x_min;

                    for (int u = 0; u < 3; u++) {
                        // Cell index is the offset divided by the cell size, truncated, and the x
                        // index is doubled because each cell holds a pair. Example: stepZ = 2 and
                        // z offset 5.3 give row 2; stepX = 0.5 and x offset 0.9 give cell 1, whose
                        // pair sits in slots 2 and 3.
                        int z_i = (int) (zs[u] / stepZ);
                        int x_i = (int) (xs[u] / stepX) * 2;

                        // Both checks run for every triangle, so the first hit in a cell sets the
                        // minimum and the maximum.
                        if (i < g_xrangesi[z_i][x_i + 0]) {
                            // Each cell keeps only the lowest and highest triangle start index
                            // touching it, so a later scan of that range also covers triangles in
                            // between that lie in other cells.
                            g_xrangesi[z_i][x_i + 0] = i;
                        }
                        if (i > g_xrangesi[z_i][x_i + 1]) {
                            g_xrangesi[z_i][x_i + 1] = i;
                        }
                    }
                }
                System.out.println("PlanController:generateSTLPath:box step 2:" + (float) ((System.nanoTime() - timeD2) / 1E06));

                System.out.println("PlanController:generateSTLPath:bounding boxes created:" + (float) ((System.nanoTime() - time) / 1E06));
                // Later calls with this cache reuse the transformed coordinates and grid instead
                // of rebuilding them.
                if (calculationCache != null) {
                    calculationCache.setCoords(m_Coords_Temp);
                    calculationCache.setZranges(g_zranges);
                    calculationCache.setXranges(g_xranges);
                    calculationCache.setXrangesi(g_xrangesi);
                    calculationCache.setBoundingRanges(boundingRanges);
                }
            }

            if (m_Coords_Temp == null) {
                System.out.println("PlanController:generateSTLPath:Implant not found in renderer");
                return null;
            }

            // The unit normal defines the cutting plane; the unit width and height vectors become
            // the 2D axes of the output.
            Vector3f tmpN = new Vector3f((float) planeNormal.x, (float) planeNormal.y, (float) planeNormal.z);
            tmpN.normalize();
            Vector3f tmpW = new Vector3f((float) planeW.x, (float) planeW.y, (float) planeW.z);
            tmpW.normalize();
            Vector3f tmpH = new Vector3f((float) planeUp.x, (float) planeUp.y, (float) planeUp.z);
            tmpH.normalize();

            Point3f tmpp3f = new Point3f((float) planeC.x, (float) planeC.y, (float) planeC.z);

            Point3f[] coords = m_Coords_Temp;
            float[] zranges = g_zranges;
            int[][] xrangesi = g_xrangesi;
            float[][] xranges = g_xranges;

            // Shared by every worker thread to mark triangle start indices already tested, so a
            // triangle reached from several cells is cut once.
            boolean[] coords_intersections = new boolean[coords.length];
            Arrays.fill(coords_intersections, false);

            // Column step in 3D; each column moves by twice planeW.
            double xdurationIncrement = planeW.x;
            double ydurationIncrement = planeW.y;
            double zdurationIncrement = planeW.z;


            // One worker per available processor, each scanning its own band of rows.
            int threads_n = Runtime.getRuntime().availableProcessors();
            Thread[] threads = new Thread[threads_n];
            final GeneralPath[] fpaths = new GeneralPath[threads_n];
            final ArrayList[] flistPathSegment = new ArrayList[threads_n];
            for (int thr = 0; thr < threads_n; thr++) {
                // Rows are split evenly and the last thread takes the remainder. Example: height
                // 601 with 4 threads gives rows 0-150, 150-300, 300-450 and 450-601.
                final int ystart = thr == 0 ? 0 : (planePanelHeight / threads_n) * thr;
                final int ystop = thr == (threads_n - 1) ? planePanelHeight : (planePanelHeight / threads_n) * (thr + 1);

                final Point3f[] fcoords = coords;
                final boolean[] fcoords_checked = coords_intersections;
                final GeneralPath fpath = new GeneralPath();

                fpaths[thr] = fpath;
                flistPathSegment[thr] = new ArrayList<PathSegment>(1000);
                final ArrayList flistPathSegmentT = flistPathSegment[thr];


                // Per-thread flags for grid cells already opened, so a thread scans each cell's
                // triangle range at most once.
                final boolean[] fboxes_checked = new boolean[rStepsZ * rStepsX];
                threads[thr] = new Thread(new Runnable() {
                    // Scratch objects owned by this worker and reused for every triangle it tests.
                    Point3f u1 = new Point3f();
                    Point3f u2 = new Point3f();
                    Vector3f v1 = new Vector3f();
                    Vector3f v2 = new Vector3f();
                    int prex1 = -1;
                    int prey1 = -1;
                    int prex2 = -1;
                    int prey2 = -1;

                    @Override
                    public void run() {
                        // Cell sizes are recomputed from the stored bounds so cached grids work
                        // too; they match the build step up to float rounding.
                        float zr_max = zranges[zranges.length - 1];
                        float zr_min = zranges[0];

                        float sZ = (zr_max - zr_min) / (float)(rStepsZ);
                        float xr_max = xranges[0][xranges[0].length - 1];
                        float xr_min = xranges[0][0];
                        float sX = (xr_max - xr_min) / (float)(rStepsX);

                        // Each row starts from planeC moved along planeUp by twice the row index,
                        // so the rows a thread scans follow from ystart.
                        for (int i = ystart; i < ystop; i++) {
                            double x = tmpp3f.x + planeUp.x * 2 * i;
                            double y = tmpp3f.y + planeUp.y * 2 * i;
                            double z = tmpp3f.z + planeUp.z * 2 * i;
                            // Only the sample's z and x choose a grid cell, so a cell covers
                            // triangles across the whole y range.
                            for (int j = 0; j < planePanelWidth; j++) {
                                int z_i = (int) ((z - zr_min) / sZ);
                                int x_i = (int) ((x - xr_min) / sX);

                                // Samples outside the 40 × 40 cells are skipped; the extra
                                // boundary row and pair built above are not visited here.
                                if (z_i < 0 || x_i < 0 || z_i >= rStepsZ || x_i >= rStepsX) {
                                    x += xdurationIncrement * 2;
                                    y += ydurationIncrement * 2;
                                    z += zdurationIncrement * 2;
                                    continue;
                                }
                                // Flat cell index: row times 40 plus column.
                                int box_prob_id = z_i * rStepsX + x_i;

                                if (fboxes_checked[box_prob_id]) {
                                    x += xdurationIncrement * 2;
                                    y += ydurationIncrement * 2;
                                    z += zdurationIncrement * 2;
                                    continue;
                                }
                                fboxes_checked[box_prob_id] = true;

                                // An empty cell keeps its sentinels, with start above end, so the
                                // loop below does not run.
                                int coord_start = xrangesi[z_i][x_i * 2 + 0];
                                int coord_end = xrangesi[z_i][x_i * 2 + 1];

                                // The end index is the start of the last triangle recorded for the
                                // cell, so it is included.
                                for (int u = coord_start; u <= coord_end; u += 3) {
                                    if (fcoords_checked[u]) {
                                        continue;
                                    }
                                    fcoords_checked[u] = true;

                                    // A nonzero result is taken to mean the two cut points were
                                    // written to u1 and u2, which are read next.
                                    int hits = AbstractSlicePanel.Intersection(tmpp3f, tmpN, fcoords[u + 0], fcoords[u + 1], fcoords[u + 2], u1, u2);

                                    if (hits != 0) {
                                        v1.x = u1.x;
                                        v1.y = u1.y;
                                        v1.z = u1.z;
                                        v1.sub(tmpp3f);

                                        // Projects each cut point onto the plane axes relative to
                                        // planeC, giving its 2D coordinates a and b.
                                        float a1 = tmpW.dot(v1);
                                        float b1 = tmpH.dot(v1);

                                        v2.x = u2.x;
                                        v2.y = u2.y;
                                        v2.z = u2.z;
                                        v2.sub(tmpp3f);

                                        float a2 = tmpW.dot(v2);
                                        float b2 = tmpH.dot(v2);

                                        // Drops segments whose squared 2D length is at most 0.01,
                                        // that is no longer than 0.1. Example: (0,0) to
                                        // (0.05,0.08) has squared length 0.0089 and is dropped.
                                        if (!((a1 - a2) * (a1 - a2) + (b1 - b2) * (b1 - b2) > 0.01)) {
                                            continue;
                                        }

                                        flistPathSegmentT.add(new PathSegment(a1, b1, a2, b2));

                                    }
                                }
                                x += xdurationIncrement * 2;
                                y += ydurationIncrement * 2;
                                z += zdurationIncrement * 2;
                            }
                        }

                    }
                }, "STL Path Generator:" + thr);
                threads[thr].start();
            }
            // Each thread is joined before its list is read; an interrupted join is ignored and
            // the list is read anyway. Every segment becomes its own moveTo/lineTo stroke, so the
            // path is a set of unconnected segments in thread order.
            for (int t = 0; t < threads_n; t++) {
                try {
                    threads[t].join();
                } catch (InterruptedException ex) {
                }

                for (Object object : flistPathSegment[t]) {
                    PathSegment b = (PathSegment) object;
                    path.moveTo(b.s1x, b.s1y);
                    path.lineTo(b.s2x, b.s2y);
                }
            }
        return path;
    }

    /**
     * Builds a closed 30 × 30 square path. Its corner x is implantspline.size() / 2 and its corner
     * y is (right1 - right) / 2, both with integer division. Example: 101 spline entries, right =
     * 10 and right1 = 50 give the corner (50, 20) and the opposite corner (80, 50).
     */
    public static GeneralPath calculateIntersectionPathOfCurveAndShape(ImplantModel implant, ControlledShape3D shape3d, double rendererScale, ArrayList<Vec3[]> implantspline, int left, int right, int right1, int i) {
        int p0 = implantspline.size() / 2;
        int p1 = (right1 - right) / 2;
        GeneralPath path = new GeneralPath();
        path.moveTo(p0, p1);
        path.lineTo(p0 + 30, p1);
        path.lineTo(p0 + 30, p1 + 30);
        path.lineTo(p0, p1 + 30);
        path.lineTo(p0, p1);
        return path;
    }

    /**
     * Intersection of a line and a triangle. The intersection point is written to I.
     */
    public static boolean IntersectionOfLineAndTriangle(Point3f l1, Vector3f line, Point3f p1, Point3f p2, Point3f p3, Point3f I) {

        // Edge vector from p1 to p2
        Vector3f t1 = new Vector3f(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        // Edge vector from p1 to p3
        Vector3f t2 = new Vector3f(p3.x - p1.x, p3.y - p1.y, p3.z - p1.z);

        // Calculate first part matrix
        Vector3f P;
        // P·t1 is the determinant of the system line·t + edge weights; its inverse scales the
        // barycentric weight of p2 (eta), the weight of p3 (omigeta), and the line parameter t.
        P = new Vector3f();

        // Get P vector from cross Product of Line and Point3 vector
        P.cross(line, t2);

        // Get determinat (inverse) with dot product
        float det = 1f / P.dot(t1);

        // Vector from triangle point p1 to l1
        Vector3f T = new Vector3f(l1.x - p1.x, l1.y - p1.y, l1.z - p1.z);

        //Calculate coordinate system (eta), Pk = t0 + eta * t1 + omigeta * t2
        float eta = (det * T.dot(P));

        // Doesn't intersect.
        if (eta < 0.0 || eta > 1.0) {
            // Outside 0 to 1, the hit point lies beyond the edge opposite p2.
            return false;
        }

        // Second part of matrix.
        Vector3f Q = new Vector3f();
        Q.cross(T, t1);
        float omigeta = (det * line.dot(Q));

        // Doesn't intersect.
        if (omigeta < 0.0 || eta + omigeta > 1.0) {
            // The two weights must be non-negative and sum to at most 1 for the point to lie
            // inside the triangle.
            return false;
        }

        // Distance along the line
        float t = det * t2.dot(Q);

        I.x = l1.x + t * line.x;
        I.y = l1.y + t * line.y;
        I.z = l1.z + t * line.z;

        return true;
    }

    /**
     * The private test samples only b's axis, so it is run both ways; a collision found in either
     * direction is reported.
     */
    public static boolean testCylinderToCylinderCollision(Point3d aStart, Point3d aEnd, double aRadius, Point3d bStart, Point3d bEnd, double bRadius, double safetyDistance) {
        int checkPoints = DEFAULT_CHECKPOINTS_CYL;
        boolean collision = testCylinderToCylinderCollision(aStart, aEnd, aRadius, bStart, bEnd, bRadius, safetyDistance, checkPoints);
        if (collision) {
            return collision;
        } else {
            return testCylinderToCylinderCollision(bStart, bEnd, bRadius, aStart, aEnd, aRadius, safetyDistance, checkPoints);
        }
    }

    /**
     * Returns the smallest distance from aEnd to any spline point minus aRadius. Example:
     * distances 5, 3 and 7 with radius 1 give 2. An empty spline gives -aRadius.
     */
    public static double distanceBetweenSplineAndCylinder(@SuppressWarnings("UnusedParameters") Point3d aStart, Point3d aEnd, double aRadius, Point3d[] bSpline) {
        boolean first = true;
        double shortestDist = 0;
        double newDist = 0;

        for (Point3d ap : bSpline) {
            if (first) {
                shortestDist = ap.distance(aEnd);
                first = false;
            } else {
                newDist = ap.distance(aEnd);
                if (newDist < shortestDist) {
                    shortestDist = newDist;
                }
            }
        }
        return shortestDist - aRadius;
    }

    /**
     * Runs the collision stages for cylinder a against a sampled axis of cylinder b. Each stage
     * can end the test early. The final stage samples b's axis at checkPoints points and hands off
     * to the dense object test.
     */
    private static boolean testCylinderToCylinderCollision(Point3d aStart, Point3d aEnd, double aRadius, Point3d bStart, Point3d bEnd, double bRadius, double safetyDistance, int checkPoints) {
        double radiusSum = aRadius + bRadius;
        double aXdiff = aEnd.x - aStart.x;
        double aYdiff = aEnd.y - aStart.y;
        double aZdiff = aEnd.z - aStart.z;
        double bXdiff = bEnd.x - bStart.x;
        double bYdiff = bEnd.y - bStart.y;
        double bZdiff = bEnd.z - bStart.z;

        Point3d aMiddle = new Point3d(aStart.x + aXdiff / 2, aStart.y + aYdiff / 2, aStart.z + aZdiff / 2);
        Point3d bMiddle = new Point3d(bStart.x + bXdiff / 2, bStart.y + bYdiff / 2, bStart.z + bZdiff / 2);

        double aCylLength = distBetweenPoints(aStart, aEnd);
        double bCylLength = distBetweenPoints(bStart, bEnd);
        // Coarse gap: the smallest of the nine distances between the start, middle and end points
        // of the two axes.
        double minDist = distBetweenPoints(aStart, bStart);

        if (distBetweenPoints(aStart, bMiddle) < minDist) {
            minDist = distBetweenPoints(aStart, bMiddle);
        }
        if (distBetweenPoints(aStart, bEnd) < minDist) {
            minDist = distBetweenPoints(aStart, bEnd);
        }
        if (distBetweenPoints(aMiddle, bStart) < minDist) {
            minDist = distBetweenPoints(aMiddle, bStart);
        }
        if (distBetweenPoints(aMiddle, bMiddle) < minDist) {
            minDist = distBetweenPoints(aMiddle, bMiddle);
        }
        if (distBetweenPoints(aMiddle, bEnd) < minDist) {
            minDist = distBetweenPoints(aMiddle, bEnd);
        }
        if (distBetweenPoints(aEnd, bStart) < minDist) {
            minDist = distBetweenPoints(aEnd, bStart);
        }
        if (distBetweenPoints(aEnd, bMiddle) < minDist) {
            minDist = distBetweenPoints(aEnd, bMiddle);
        }
        if (distBetweenPoints(aEnd, bEnd) < minDist) {
            minDist = distBetweenPoints(aEnd, bEnd);
        }
        minDist -= radiusSum;

        // Coarse rejection: if the gap after subtracting both radii exceeds the longer cylinder
        // length, the test reports no collision. Example: lengths 10 and 8, radii 1 and 1, and a
        // nearest sampled pair 15 apart give 13 > 10, so false.
        if (minDist > Math.max(aCylLength, bCylLength)) {
            return false;
        }
        int crossing = determineCylHeadPlateCrossings(aStart, aEnd, aRadius, bStart, bEnd, bRadius);
        // Zero means no end-rim point of either cylinder lies between the other's end planes,
        // which ends the test with no collision.
        if (crossing == 0) {
            return false;
        } else if (crossing == 2) {
            return true;
        }
        // The same end-plane check with the roles swapped.
        int y = determineCylHeadPlateCrossings(bStart, bEnd, bRadius, aStart, aEnd, aRadius);
        if (y == 0) {
            return false;
        } else if (y == 2) {
            return true;
        }
        // Samples start at bStart and step by a checkPoints-th of the axis. The last sample is
        // then replaced by bEnd, stretching the final gap. Example: 50 points on a 10-long axis
        // sit 0.2 apart up to 9.6, then bEnd at 10.
        double stepX = bXdiff / checkPoints;
        double stepY = bYdiff / checkPoints;
        double stepZ = bZdiff / checkPoints;

        Point3d[] bSpline = new Point3d[checkPoints];
        for (int i = 0; i < checkPoints; i++) {
            bSpline[i] = new Point3d(bStart.x + stepX * i, bStart.y + stepY * i, bStart.z + stepZ * i);
        }
        bSpline[0] = bStart;
        bSpline[bSpline.length - 1] = bEnd;
        // Unit axis directions of b pointing each way; they define b's two end planes for the slab
        // tests.
        Vector3d bCylVectorFront = new Vector3d(bEnd.x - bStart.x, bEnd.y - bStart.y, bEnd.z - bStart.z);
        Vector3d bCylVectorEnd = new Vector3d(bStart.x - bEnd.x, bStart.y - bEnd.y, bStart.z - bEnd.z);
        bCylVectorFront.normalize();
        bCylVectorEnd.normalize();


        return testCylinderToObjectCollision(aStart, aEnd, aRadius, bRadius, bSpline, checkPoints, bCylVectorFront, bStart, bCylVectorEnd, bEnd, safetyDistance);
    }

    /**
     * Returns 1 when any of the 181 rim points on either end circle of one cylinder lies in the
     * slab between the other cylinder's end planes, and 0 otherwise.
     */
    private static int determineCylHeadPlateCrossings(Point3d aStart, Point3d aEnd, double aRadius, Point3d bStart, Point3d bEnd, double bRadius) {
        Vector3d aCylVectorFront = new Vector3d(aEnd.x - aStart.x, aEnd.y - aStart.y, aEnd.z - aStart.z);
        Vector3d aCylVectorEnd = new Vector3d(aStart.x - aEnd.x, aStart.y - aEnd.y, aStart.z - aEnd.z);
        aCylVectorFront.normalize();
        aCylVectorEnd.normalize();

        Vector3d bCylVectorFront = new Vector3d(bEnd.x - bStart.x, bEnd.y - bStart.y, bEnd.z - bStart.z);
        Vector3d bCylVectorEnd = new Vector3d(bStart.x - bEnd.x, bStart.y - bEnd.y, bStart.z - bEnd.z);
        bCylVectorFront.normalize();
        bCylVectorEnd.normalize();

        // The second call swaps start and end, so its rim circle is centered on aEnd.
        Point3d[] pA = getCylinderHeadPlatePoints(aStart, aEnd, aRadius, false);
        Point3d[] pAEnd = getCylinderHeadPlatePoints(aEnd, aStart, aRadius, false);
        Point3d[] pB = getCylinderHeadPlatePoints(bStart, bEnd, bRadius, false);
        Point3d[] pBEnd = getCylinderHeadPlatePoints(bEnd, bStart, bRadius, false);

        boolean earlyLow = false;
        boolean earlyHigh = false;

        boolean pAEnterswithBPlanes = checkAreBetweenCylinderHeadPlanes(bCylVectorFront, bStart, bCylVectorEnd, bEnd, pA);
        boolean pAEndEnterswithBPlanes = checkAreBetweenCylinderHeadPlanes(bCylVectorFront, bStart, bCylVectorEnd, bEnd, pAEnd);
        boolean pBEnterswithAPlanes = checkAreBetweenCylinderHeadPlanes(aCylVectorFront, aStart, aCylVectorEnd, aEnd, pB);
        boolean pBEndEnterswithAPlanes = checkAreBetweenCylinderHeadPlanes(aCylVectorFront, aStart, aCylVectorEnd, aEnd, pBEnd);

        if (pAEnterswithBPlanes || pAEndEnterswithBPlanes) {
            earlyHigh = true;
        } else if (pBEnterswithAPlanes || pBEndEnterswithAPlanes) {
            earlyLow = true;
        }

        if (earlyLow || earlyHigh) {
            return 1;
        }

        return 0;

    }

    /**
     * Builds points on a circle of the given radius around startP, tilted toward the axis from
     * endP to startP. The circle starts in the XZ plane around the origin. It is rotated about Z
     * by the angle between up and the axis with z zeroed, then about X by the angle with x zeroed,
     * and finally translated to startP.
     */
    private static Point3d[] getCylinderHeadPlatePoints(Point3d startP, Point3d endP, double radius, boolean turnToSurface) {
        Vector3d up = new Vector3d(0, 1, 0);
        Vector3d cylVector = new Vector3d(startP.x - endP.x, startP.y - endP.y, startP.z - endP.z);
        cylVector.normalize();
        boolean pointingUp = false;
        boolean pointingDown = false;
        // A z-only axis would zero out completely when its z is cleared, and an x-only axis when
        // its x is cleared. These flags skip the rotation whose angle would come from that zero
        // vector.
        if (cylVector.getZ() != 0 && cylVector.getX() == 0 && cylVector.getY() == 0) {
            pointingUp = true;
        }
        if (cylVector.getZ() == 0 && cylVector.getX() != 0 && cylVector.getY() == 0) {
            pointingDown = true;
        }
        //turn vector x = 0
        Vector3d cylVectorRotX = new Vector3d(cylVector);
        cylVectorRotX.setX(0);
        // The angles stay in radians, as rotX and rotZ in turnInclination2 take radians.
        double angleX = cylVectorRotX.angle(up);
        //turn vector z = 0
        Vector3d cylVectorRotZ = new Vector3d(cylVector);
        cylVectorRotZ.setZ(0);
        double angleZ = cylVectorRotZ.angle(up);

        Matrix3d eMatCyl = new Matrix3d();
        eMatCyl.setIdentity();

        // 180 steps of 2° each. The loop writes 181 points from 2° to 362°, so the last point
        // repeats the first.
        int checkPoints = 180;

        double dur = (double) 360 / checkPoints;
        // π/180 converts the degree step into radians: 2° becomes about 0.0349.
        double duration = 0.017453292519943295D * dur;
        int sticks = checkPoints + 1;
        Point3d[] pointSet = new Point3d[sticks];
        Point3d zeroPoint = new Point3d(0f, 0f, 0f);
        Vector3d vertex = new Vector3d(radius, 0f, 0f);
        for (int i = 0; i <= checkPoints; i++) {
            // rotY sets the matrix to a fixed 2° turn each time, while vertex accumulates the
            // turns, so point i sits at 2(i + 1)°.
            eMatCyl.rotY(duration);
            eMatCyl.transform(vertex);
            pointSet[i] = new Point3d(vertex);
        }
        if (!pointingUp) {
            turnInclination2(zeroPoint, pointSet, angleZ, false, false, true, turnToSurface);
        }
        if (!pointingDown) {
            turnInclination2(zeroPoint, pointSet, angleX, true, false, false, turnToSurface);
        }


        // zeroPoint goes through the same tilts and translation and ends at startP; only the rim
        // points are returned.
        transferPoint3dArray(zeroPoint, pointSet, startP.x, startP.y, startP.z);

        return pointSet;
    }

    /**
     * Angle between vector3d and a vector with aCylVector's x and z but vector3d's own y.
     */
    private static double getAngleInXZplane(Vector3d vector3d, Vector3d aCylVector) {
        Vector3d aCylNew = new Vector3d(aCylVector.x, vector3d.y, aCylVector.z);
        return vector3d.angle(aCylNew);
    }

    /**
     * Matrix3d.rotX, rotY and rotZ each overwrite the whole matrix. When several flags are set,
     * only the last one applied takes effect (z, else y, else x); the callers here set one flag
     * per call. side negates the angle. start and every point are rotated in place.
     */
    private static void turnInclination2(Point3d start, Point3d[] pointSet, double angle, boolean xAxis, boolean yAxis, boolean zAxis, boolean side) {

        Matrix3d eMat = new Matrix3d();
        eMat.setIdentity();

        if (xAxis) {
            eMat.rotX((side ? -1 : 1) * angle);
        }
        if (yAxis) {
            eMat.rotY((side ? -1 : 1) * angle);
        }
        if (zAxis) {
            eMat.rotZ((side ? -1 : 1) * angle);
        }

        eMat.transform(start);

        for (Point3d a : pointSet) {
            eMat.transform(a);
        }
    }

    /**
     * Translates start and every point in place by (x, y, z).
     */
    private static void transferPoint3dArray(Point3d start, Point3d[] pointSet, double x, double y, double z) {
        Matrix4d eMat = new Matrix4d();
        eMat.setIdentity();
        eMat.setTranslation(new Vector3d(x, y, z));

        eMat.transform(start);
        for (Point3d a : pointSet) {
            eMat.transform(a);
        }
    }

    /**
     * @param pointFromPlane  vector pointing from second plane to first one
     * @param pointToCompared vector pointing from second plane to compared point
     * @return true if the dot product of the vectors is not negative
     */
    private static boolean determineWhichSideOfPlanePointIs(Vector3d pointFromPlane, Vector3d pointToCompared) {
        // A point exactly on the plane gives a dot product of 0 and counts as the non-negative
        // side. Example: normal (0,0,1) and direction (1,0,-0.1) give -0.1, the other side.
        boolean pointIsTowardsARadius2Endplate = false;
        double radDot = pointFromPlane.dot(pointToCompared);
        if (radDot >= 0) {
            pointIsTowardsARadius2Endplate = true;
        }
        return pointIsTowardsARadius2Endplate;
    }

    /**
     * Public form without b's end points or directions. The closest-axes step and every slab test
     * against b are skipped, so a's middle and ends are not checked; the dense sample stage
     * compares plain distances, with 98 inner samples of a.
     */
    public static boolean testCylinderToObjectCollision(Point3d aStart, Point3d aEnd, double aRadius, double bRadius, Point3d[] bSpline, double safetyDistance) {
        return testCylinderToObjectCollision(aStart, aEnd, aRadius, bRadius, bSpline, DEFAULT_CHECKPOINTS_NER, null, null, null, null, safetyDistance);
    }

    private static boolean testCylinderToObjectCollision(Point3d aStart, Point3d aEnd, double aRadius, double bRadius, Point3d[] bSpline, int checkPoints, Vector3d bCylVectorFront, Point3d bStart, Vector3d bCylVectorEnd, Point3d bEnd, double safetyDistance) {

        Vector3d aCylVectorFront = new Vector3d(aEnd.x - aStart.x, aEnd.y - aStart.y, aEnd.z - aStart.z);
        Vector3d aCylVectorEnd = new Vector3d(aStart.x - aEnd.x, aStart.y - aEnd.y, aStart.z - aEnd.z);
        aCylVectorFront.normalize();
        aCylVectorEnd.normalize();

        double radiusSum;
        boolean athru = false;

        // Use the shortest vector between the cylinder axes to speed up the test
        Point3d[] closestPoints = getshortestVectorBetweenLines(aStart, aEnd, bStart, bEnd);

        if (closestPoints != null && closestPoints.length > 1) {
            double shortestVectorBetweenLines = distBetweenPoints(closestPoints[0], closestPoints[1]);
            double minRadius = Math.min(aRadius, bRadius);
            // The closest-points shortcut applies only when each closest point lies between its
            // own cylinder's end planes.
            boolean aCollision = checkIsBetweenCylinderHeadPlanes(aCylVectorFront, aStart, aCylVectorEnd, aEnd, closestPoints[0]);
            boolean bCollision = checkIsBetweenCylinderHeadPlanes(bCylVectorFront, bStart, bCylVectorEnd, bEnd, closestPoints[1]);
            if (aCollision && bCollision) {
                // Axes closer than the radius sum inside both slabs mean the cylinder bodies
                // overlap.
                if (shortestVectorBetweenLines < aRadius + bRadius) {
                    System.out.println("collision found by vector comparison: " + shortestVectorBetweenLines);
                    return true; // collision detected
                } else if (shortestVectorBetweenLines < minRadius) {
                    athru = true;
                }
            }
        }
        double radius2Final = bRadius;

        // When athru is set, b's radius is widened by 1 / cos of the angle between the axes, made
        // positive and capped at bRadius·√2. Example: bRadius 1 at 60° gives 2, capped to about
        // 1.414.
        if (bCylVectorFront != null && athru) {
            double r2Max = Math.sqrt(Math.pow(bRadius, 2) + Math.pow(bRadius, 2));
            radius2Final = bRadius / Math.cos(bCylVectorFront.angle(aCylVectorFront));
            System.out.println("radius2Final:" + radius2Final + " radMax:" + r2Max);
            if (radius2Final < 0) {
                radius2Final = Math.abs(radius2Final);
            }
            if (radius2Final > r2Max) {
                radius2Final = r2Max;
            }
        }

        radiusSum = aRadius + radius2Final;
        //Primary safe move distance

        double maxDist = Math.max(1000000, distBetweenPoints(aStart, bSpline[0]));
        double aXdiff = aEnd.x - aStart.x;
        double aYdiff = aEnd.y - aStart.y;
        double aZdiff = aEnd.z - aStart.z;
        Point3d aMiddle = new Point3d(aStart.x + aXdiff / 2, aStart.y + aYdiff / 2, aStart.z + aZdiff / 2);
        double shortestDist = maxDist;
        double aCylLength = distBetweenPoints(aStart, aEnd);
        // a's middle, start and end are each tested only when they lie in b's slab. Their distance
        // to b's samples is compared against the radius sum, and a distance at or below it reports
        // a collision.
        if (checkIsBetweenCylinderHeadPlanes(bCylVectorFront, bStart, bCylVectorEnd, bEnd, aMiddle)) {
            // safeAreaLimit 0 lets the search stop as soon as a pass finds a distance at or below
            // radiusSum.
            double middleDist = optimizedDistBetweenPointAndPoints(aMiddle, bSpline, maxDist, radiusSum, 0, aCylVectorFront, aStart, aCylVectorEnd, aEnd);
            if (shortestDist > middleDist) {
                shortestDist = middleDist;
            }
            if (shortestDist - radiusSum <= 0) {
                return true;
            }
        }

        if (checkIsBetweenCylinderHeadPlanes(bCylVectorFront, bStart, bCylVectorEnd, bEnd, aStart)) {
            double startDist = optimizedDistBetweenPointAndPoints(aStart, bSpline, maxDist, radiusSum, 0, aCylVectorFront, aStart, aCylVectorEnd, aEnd);
            if (shortestDist > startDist) {
                shortestDist = startDist;
            }
            if (shortestDist - radiusSum <= 0) {
                return true;
            }
        }

        if (checkIsBetweenCylinderHeadPlanes(bCylVectorFront, bStart, bCylVectorEnd, bEnd, aEnd)) {
            double endDist = optimizedDistBetweenPointAndPoints(aEnd, bSpline, maxDist, radiusSum, 0, aCylVectorFront, aStart, aCylVectorEnd, aEnd);
            if (shortestDist > endDist) {
                shortestDist = endDist;
            }
            if (shortestDist - radiusSum <= 0) {
                return true;
            }
        }

        System.out.println("RES 2: continue testing the proximity... dist:" + shortestDist + " rsum:" + radiusSum + " length:" + aCylLength);

        // Inner samples of a step by a checkPoints-th of the axis, from index 1 to checkPoints -
        // 2, so both ends are left out. Example: 50 checkpoints on a 10-long axis give 48 points
        // from 0.2 to 9.6.
        double stepX = aXdiff / checkPoints;
        double stepY = aYdiff / checkPoints;
        double stepZ = aZdiff / checkPoints;
        double shortestDist2 = maxDist;
        boolean overlapping = false;
        ArrayList<Point3d> aSpline = new ArrayList<Point3d>();
        for (int ai = 1; ai < checkPoints - 1; ai++) {
            aSpline.add(new Point3d(aStart.x + stepX * ai, aStart.y + stepY * ai, aStart.z + stepZ * ai));
        }
        Point3d[] aSplineArray = new Point3d[aSpline.size()];
        for (int ai = 0; ai < aSpline.size(); ai++) {
            aSplineArray[ai] = aSpline.get(ai);
        }
        int nn = 0;
        for (Point3d b : bSpline) {
            // A b sample inside a's slab is measured against a's inner samples; only samples that
            // also lie in b's slab count when b's data is given.
            if (checkIsBetweenCylinderHeadPlanes(aCylVectorFront, aStart, aCylVectorEnd, aEnd, b)) {
                double newOverDistance = optimizedDistBetweenPointAndPoints(b, aSplineArray, maxDist, radiusSum, 0, bCylVectorFront, bStart, bCylVectorEnd, bEnd);
                if (shortestDist2 > newOverDistance) {
                    shortestDist2 = newOverDistance;
                }
                if (shortestDist2 - radiusSum <= 0) {
                    System.out.println("RES 3b1: overlapping safety area found, n " + nn + " out of " + checkPoints + " shortestDist:" + shortestDist2);
                    overlapping = true;
                    break;
                }
            } else {
                // A b sample outside a's slab is tested against a's nearer end plate instead; nn
                // counts these samples.
                overlapping = detectCollisionOfPointAndCylHeadPlates(aCylVectorFront, aStart, aCylVectorEnd, aEnd, b, aRadius, bRadius);
                if (overlapping) {
                    System.out.println("RES 3b2: overlapping safety area found, n " + nn + " out of " + checkPoints);
                    break;
                }
                nn++;
            }
        }

        System.out.println("RES 4: overlapping safety area found:" + overlapping + ", shortestDist:" + shortestDist2 + " radiusSum:" + radiusSum);

        // True only when the dense stage found an overlap and broke out of the loop.
        return overlapping;
    }

    /**
     * Handles a point beyond one of a's end planes: beyond the start plane first, otherwise beyond
     * the end plane. angle2 is how far the direction to the point tilts past that plane, at least
     * 1°. Example: angle 120° gives angle2 30°. With bRadius 1 and plateDist 1.5 (below 1/sin 30°
     * = 2), the slant 1.5/cos 30° ≈ 1.73 is within aRadius + bRadius = 2, so it is a collision.
     */
    private static boolean detectCollisionOfPointAndCylHeadPlates(Vector3d aCylVectorFront, Point3d aStart, Vector3d aCylVectorEnd, Point3d aEnd, Point3d openPoint, double aRadius, double bRadius) {
        boolean collision = false;

        Vector3d openVector = new Vector3d(openPoint.x - aStart.x, openPoint.y - aStart.y, openPoint.z - aStart.z);
        openVector.normalize();
        boolean startSide = determineWhichSideOfPlanePointIs(aCylVectorFront, openVector);

        Vector3d openVector2 = new Vector3d(openPoint.x - aEnd.x, openPoint.y - aEnd.y, openPoint.z - aEnd.z);
        openVector2.normalize();
        boolean endSide = determineWhichSideOfPlanePointIs(aCylVectorEnd, openVector2);

        double angle = 0;
        // 1000 marks that the point lies inside both planes, where no plate test is made.
        double plateDist = 1000;
        if (!startSide) {
            angle = aCylVectorFront.angle(openVector);
            plateDist = distBetweenPoints(aStart, openPoint);
        } else if (!endSide) {
            angle = aCylVectorEnd.angle(openVector2);
            plateDist = distBetweenPoints(aEnd, openPoint);
        }
        if (plateDist < 1000) {
            double angle2 = (Math.PI / 2 - (Math.PI - angle));

            // Use at least one degree
            double minAngle = (1D * Math.PI) / 180;
            if (angle2 < minAngle) {
                angle2 = minAngle;
            }
            if (plateDist < bRadius / Math.sin(angle2)) {
                double adjSide = plateDist / Math.cos(angle2);
                if (adjSide <= aRadius + bRadius) {
                    collision = true;
                }
            }


        }
        return collision;
    }

    /**
     * True at the first point found inside the slab; an empty array gives false.
     */
    private static boolean checkAreBetweenCylinderHeadPlanes(Vector3d bCylVectorFront, Point3d bStart, Vector3d bCylVectorEnd, Point3d bEnd, Point3d[] point3dCollection) {
        boolean intercept = false;
        for (Point3d point3d : point3dCollection) {
            if (checkIsBetweenCylinderHeadPlanes(bCylVectorFront, bStart, bCylVectorEnd, bEnd, point3d)) {
                return true;
            }
        }
        return intercept;
    }

    /**
     * The slab between the two end planes is unbounded sideways, so radius is not checked here.
     * Missing axis data counts as outside. Example: the axis (0,0,0) to (0,0,10) puts (30, 0, 5)
     * inside and (0, 0, 11) outside.
     */
    private static boolean checkIsBetweenCylinderHeadPlanes(Vector3d bCylVectorFront, Point3d bStart, Vector3d bCylVectorEnd, Point3d bEnd, Point3d point3d) {
        if (bCylVectorFront == null || bStart == null || bCylVectorEnd == null || bEnd == null) {
            return false;
        }
        Vector3d openVector = new Vector3d(point3d.x - bStart.x, point3d.y - bStart.y, point3d.z - bStart.z);
        openVector.normalize();
        boolean startSide = determineWhichSideOfPlanePointIs(bCylVectorFront, openVector);


        Vector3d openVector2 = new Vector3d(point3d.x - bEnd.x, point3d.y - bEnd.y, point3d.z - bEnd.z);
        openVector2.normalize();
        boolean endSide = determineWhichSideOfPlanePointIs(bCylVectorEnd, openVector2);

        if (startSide && endSide) {
            return true;
        } else {
            return false;
        }
    }

    // Tests the points in interleaved passes and stops early once the distance
    // falls within the safe area limit
    private static double optimizedDistBetweenPointAndPoints(Point3d p, Point3d[] points, double shortestDist, double radiusSum, double safeAreaLimit, Vector3d bCylVectorFront, Point3d bStart, Vector3d bCylVectorEnd, Point3d bEnd) {
        // The stride n is length / 10, and pass i visits indices i, i + n, i + 2n and so on.
        // Together the passes visit every index exactly once, with an early-stop check after each
        // pass. Example: 100 points give 10 passes of 10 points each. Fewer than 10 points make n
        // zero, so no point is visited and shortestDist comes back unchanged.
        double newShortestDist = shortestDist;
        int m = 10;
        int n = points.length / m;
        for (int i = 0; i < n; i++) {
            for (int a = i; a < points.length; a += n) {
                Point3d b = points[a];
                // A point outside b's slab keeps the start value and cannot lower the result.
                double newDist = shortestDist;
                if (bCylVectorFront != null && bStart != null && bCylVectorEnd != null && bEnd != null) {
                    Vector3d openVector = new Vector3d(b.x - bStart.x, b.y - bStart.y, b.z - bStart.z);
                    openVector.normalize();
                    boolean startSide = determineWhichSideOfPlanePointIs(bCylVectorFront, openVector);


                    Vector3d openVector2 = new Vector3d(b.x - bEnd.x, b.y - bEnd.y, b.z - bEnd.z);
                    openVector2.normalize();
                    boolean endSide = determineWhichSideOfPlanePointIs(bCylVectorEnd, openVector2);

                    if (startSide && endSide) {
                        newDist = distBetweenPoints(p, b);
                    }
                } else {
                    newDist = distBetweenPoints(p, b);
                }
                if (newShortestDist > newDist) {
                    newShortestDist = newDist;
                }
            }
            // A negative safeAreaLimit at or below -1 disables the early return; callers here pass
            // 0.
            if (safeAreaLimit > -1 && newShortestDist - radiusSum <= safeAreaLimit) {
                System.out.println("RES 3a: overlapping safety area found (i " + i + " / " + n + ") : " + newShortestDist);
                return newShortestDist;
            }
        }
        return newShortestDist;
    }


    private static double distBetweenPoints(Point3d a, Point3d b) {
        // Euclidean distance.
        return Math.sqrt(Math.pow(b.x - a.x, 2) + Math.pow(b.y - a.y, 2) + Math.pow(b.z - a.z, 2));

    }

    public static double distBetweenPoints(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2) + Math.pow(z1 - z0, 2));

    }

    /**
     * Calculate the line segment PaPb that is the shortest route between two
     * lines P1P2 and P3P4, where P1-P2 is the body of the own cylinder and
     * P3-P4 the body of the other cylinder.
     *
     * @param p1 Point3d
     * @param p2 Point3d
     * @param p3 Point3d
     * @param p4 Point3d
     * @return Array Point3d[] with Pa at [0] and Pb at [1], or null if a line
     * is degenerate or the lines are parallel
     */
    private static Point3d[] getshortestVectorBetweenLines(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
        if (p1 == null || p2 == null || p3 == null || p4 == null) {
            return null;
        }
        Point3d pa = new Point3d();
        Point3d pb = new Point3d();
        double mua = 0D;
        double mub = 0D;
        // The lines are Pa = P1 + mua·(P2 - P1) and Pb = P3 + mub·(P4 - P3). The parameters are
        // not clamped, so the points may lie beyond the segment ends.
        Vector3d p1p3 = new Vector3d(p1.x - p3.x, p1.y - p3.y, p1.z - p3.z);
        Vector3d p43 = new Vector3d(p4.x - p3.x, p4.y - p3.y, p4.z - p3.z);
        double epsilon = 0.000001;
        if (p43.length() < epsilon) {

            System.out.println("p43.length() < EPSILON");
            return null;
        }
        Vector3d p21 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        if (p21.length() < epsilon) {
            System.out.println("p21.length() < EPSILON");
            return null;
        }

        double d1343 = p1p3.x * p43.x + p1p3.y * p43.y + p1p3.z * p43.z;
        double d4321 = p43.x * p21.x + p43.y * p21.y + p43.z * p21.z;
        double d1321 = p1p3.x * p21.x + p1p3.y * p21.y + p1p3.z * p21.z;
        double d4343 = p43.x * p43.x + p43.y * p43.y + p43.z * p43.z;
        double d2121 = p21.x * p21.x + p21.y * p21.y + p21.z * p21.z;
        // The denominator is |P2-P1|²·|P4-P3|² minus the squared dot product of the directions,
        // which is zero for parallel lines.
        double denom = d2121 * d4343 - d4321 * d4321;
        if (Math.abs(denom) < epsilon) {
            return null;
        }
        double numer = d1343 * d4321 - d1321 * d4343;

        mua = numer / denom;
        mub = (d1343 + d4321 * mua) / d4343;

        // Coordinates are rounded through float. Example: P1 (0,0,0), P2 (1,0,0), P3 (0,1,-1) and
        // P4 (0,1,1) give mua 0 and mub 0.5, so Pa = (0,0,0) and Pb = (0,1,0), 1 apart.
        pa.x = (float) (p1.x + mua * p21.x);
        pa.y = (float) (p1.y + mua * p21.y);
        pa.z = (float) (p1.z + mua * p21.z);
        pb.x = (float) (p3.x + mub * p43.x);
        pb.y = (float) (p3.y + mub * p43.y);
        pb.z = (float) (p3.z + mub * p43.z);

        Point3d[] rs = new Point3d[2];
        rs[0] = pa;
        rs[1] = pb;

        return rs;
    }

    /**
     * Returns two vectors perpendicular to the line, the unit line direction, and either the
     * midpoint or p1. Example: p1 (0,0,0) and p2 (2,0,0) give (0,1,0), (0,0,1), (1,0,0) and, with
     * mid, (1,0,0). The first perpendicular vector is not rescaled to unit length. When all three
     * direction components are equal, the rotated copy equals the direction and both
     * perpendiculars are zero.
     */
    public static Vector3d[] getOrientationFromLine(Point3d p1, Point3d p2, boolean mid) {

        Vector3d tMidPoint;
        if (mid) {
            tMidPoint = new Vector3d(p1.x + (p2.x - p1.x) * 0.5, p1.y + (p2.y - p1.y) * 0.5, p1.z + (p2.z - p1.z) * 0.5);
        } else {
            tMidPoint = new Vector3d(p1.x, p1.y, p1.z);
        }

        Vector3d vec1 = new Vector3d(p2.x - p1.x, p2.y - p1.y, p2.z - p1.z);
        vec1.scale((1D / vec1.length()));
        // Same as vector 1 but with the components rotated (y, z, x)
        Vector3d vec2 = new Vector3d(vec1.y, vec1.z, vec1.x);
        vec2.scale((1D / vec2.length()));

        Vector3d angle1 = new Vector3d();
        Vector3d angle2 = new Vector3d();

        angle1.cross(vec2, vec1);
        angle2.cross(vec1, angle1);
        Vector3d[] rv = new Vector3d[4];
        rv[0] = angle1;
        rv[1] = angle2;
        rv[2] = vec1; // line direction
        rv[3] = tMidPoint; // start point or midpoint of the line
        return rv;
    }

    /**
     * Only x and y are used, scaled and truncated toward zero to ints. Example: start (10,10),
     * direction (1,0), length 4 and scale 2 give (16,20) to (24,20).
     */
    public static Point[] createLine(Vec3[] points, double scale, double length) {
        Vec3 start = points[0];
        Vec3 direction = points[1].sub(start);
        Vec3 unitDirection = direction.scale(1.0 / direction.len());
        // Line of the given length centered on the start point
        Vec3 lineStart = start.add(unitDirection.scale(-0.5 * length));
        Point point1 = new Point((int) (lineStart.x * scale), (int) (lineStart.y * scale));
        Vec3 lineEnd = lineStart.add(unitDirection.scale(length));
        Point point2 = new Point((int) (lineEnd.x * scale), (int) (lineEnd.y * scale));
        Point[] line = new Point[2];
        line[0] = point1;
        line[1] = point2;
        return line;
    }

    /**
     * The normal comes from the plane through the three points and the line is centered on
     * points[0]. A normal along z projects both ends onto the same screen point. Example: points
     * (0,0,0), (1,0,0) and (0,0,1) give the normal (0,-1,0), so length 4 and scale 1 give (0,2) to
     * (0,-2).
     */
    public static Point[] createNormalLine(Vec3[] points, double scale, double length) {
        Vec3 start = points[0];
        Vec3 direction1 = points[1].sub(start);
        Vec3 unit1 = direction1.scale(1.0 / direction1.len());
        Vec3 direction2 = points[2].sub(start);
        Vec3 unit2 = direction2.scale(1.0 / direction2.len());
        // Cross product of the two directions
        double nx = unit1.y * unit2.z - unit1.z * unit2.y;
        double ny = unit1.z * unit2.x - unit1.x * unit2.z;
        double nz = unit1.x * unit2.y - unit1.y * unit2.x;
        Vec3 normal = new Vec3(nx, ny, nz);
        Vec3 unitNormal = normal.scale(1.0 / normal.len());
        Vec3 lineStart = start.add(unitNormal.scale(-0.5 * length));
        Point point1 = new Point((int) (lineStart.x * scale), (int) (lineStart.y * scale));
        Vec3 lineEnd = lineStart.add(unitNormal.scale(length));
        Point point2 = new Point((int) (lineEnd.x * scale), (int) (lineEnd.y * scale));
        Point[] line = new Point[2];
        line[0] = point1;
        line[1] = point2;
        return line;
    }

    /**
     * Returns the origin, the unit width direction (toward points[1], or away from it when
     * reverse), the unit height direction toward points[2], and their cross product as the normal.
     * Height is used as given and is not made perpendicular to width.
     */
    public static Vec3[] convertCrossSecPointSetToUnitVec3Set(Vec3[] points, boolean reverse) {
        Vec3 origin = points[0];
        Vec3 second = points[1];
        Vec3 direction;
        if (reverse) {
            direction = origin.sub(second);
        } else {
            direction = second.sub(origin);
        }
        Vec3 unitW = direction.normalize();
        Vec3 unitH = points[2].sub(origin).normalize();
        // Cross product of the two unit vectors
        double nx = unitW.y * unitH.z - unitW.z * unitH.y;
        double ny = unitW.z * unitH.x - unitW.x * unitH.z;
        double nz = unitW.x * unitH.y - unitW.y * unitH.x;
        Vec3 normal = new Vec3(nx, ny, nz);
        normal.normalize();
        return new Vec3[]{origin, unitW, unitH, normal};
    }
}
