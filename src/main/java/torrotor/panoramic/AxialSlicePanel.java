/*
 * Shows one axial slice of an image volume, overlays the panoramic curves, sagittal slice lines,
 * panoramic contour and autofocus layers on it, and lets the user draw or reshape the panoramic
 * curve with the mouse. Slice-change events from a SliceControllerPan copy positions, distances
 * and curves into fields. Distances are converted from millimetres to image pixels on the way in.
 * paintPanel then draws the cached scaled image plus overlays through paintCursors, paintPanoramas
 * and paintSagittals. Mouse handlers first map painter pixels to image pixels through m_Xoffset,
 * m_Yoffset and m_ScaleFactor. In drawing or editing mode, m_SplineCtrlPoints feeds a SplineModel
 * whose 2D projection m_PanCurve2D is dragged, and the result goes back to the action controller.
 * While generation is off, events only set m_SliceGenerationNeeded so that a later REGENERATE
 * event rebuilds everything.
 */
package torrotor.panoramic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.IScrollablePanel;
import torrotor.ui.Vec3;

import cyrerex.RomexisLookAndFeel;

import sellemex.spline.SplineFactory;
import sellemex.tools.ImageTools;

/**
 * Axial panel that also listens for action-mode and slice changes; the panel at grid position 0 is
 * the only one that enters panoramic drawing or editing, and the others switch to BASIC mode for
 * the duration.
 */
public class AxialSlicePanel extends AbstractSlicePanel implements ActionModeChangeListener, SliceChangeListener, IPrintablePanel, IScrollablePanel {
    /**
     * Minimum polyline length, in image pixels, summed over straight segments between control
     * points by getCurveLen; below it no curve is created or pushed to the controller.
     */
    private final double SPLINE_CONTROL_POINTS_MINDIST = 5;

    /**
     * Column of the focused sagittal slice in image pixels, read from the controller under key
     * "PS".
     */
    private int m_SagittalSlice;
    /**
     * Number of sagittal grid panels and index of the focused one; paintSagittals uses both to
     * draw and number the neighbouring sagittal lines.
     */
    protected int m_VisibleSagittalCnt;
    protected int m_FocusSagittal;
    /**
     * Spacing between neighbouring sagittal lines in image pixels, i.e. the controller's
     * millimetre distance divided by m_PixelSize_mm.
     */
    protected double m_SagittalDistance;
    /**
     * Visibility flags toggled by actionModeChangePerformed and read by the paint methods.
     */
    protected boolean m_ShowPanContour = true;
    protected boolean m_ShowPanoramic = true;
    protected boolean m_ShowPanoramicAutofocus = true;
    protected boolean m_ShowPanoramicAutofocusLayers = true;
    protected boolean m_ShowAllPanoramic = true;
    private boolean m_ShowSagittal = true;
    private boolean m_ShowAllSagittal = true;
    /**
     * Set when a right click or double click ends drawing or editing; the matching release handler
     * then switches the mode off, clears the flag and sets m_PopUp.
     */
    protected boolean m_MouseModeChange = false;
    /**
     * Contour polygon in image pixels; starts as an empty array so the length check in
     * paintPanoramas holds before any data arrives.
     */
    protected Point2d[] m_PanContourPnts = new Point2d[0];
    /**
     * Autofocus curve points lying on the current slice, rebuilt by calcPanIntersections3D; null
     * whenever autofocus is off or its data is missing.
     */
    protected Point2d[] m_PanAutofocusPnts = null;
    /**
     * One 2D polyline per autofocus layer, projected from m_PanAutofocusLayers by dropping z.
     */
    protected Point2d[][] m_PanLayersPnts = null;
    /**
     * Non-focused panoramic curves; paintPanoramas reads each entry's first Vec3 as an x,y point
     * in image pixels.
     */
    protected ArrayList<ArrayList<Vec3[]>> m_SecondaryVec3Splines = null;
    /**
     * Focused panoramic curve; while it is null paintPanoramas draws nothing at all.
     */
    protected ArrayList<Vec3[]> m_FocusVec3Spline = null;
    /**
     * Raw autofocus layers and plane from the controller; both are null unless the controller
     * reports autofocus on for this module.
     */
    protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusLayers = null;
    protected ArrayList<ArrayList<Vec3[]>> m_PanAutofocusPlane = null;
    protected int m_CurrentPanoramic;
    protected int m_FocusPanoramic;
    protected int m_VisiblePanoramicCnt;
    /**
     * Spacing between panoramic curves in image pixels.
     */
    protected double m_PanoramicDistance;
    /**
     * Data range bounds from the controller; m_Min shifts m_Slice into the numbering used by the
     * autofocus plane's z values.
     */
    protected int m_Min= 0;
    protected int m_Max = 0;
    protected boolean m_DataAvailable = false;
    /**
     * Control points in image pixels, ordered along the curve; editControlPoint replaces the list
     * object on insertion, so a reference kept elsewhere does not see later inserts.
     */
    protected LinkedList<Point> m_SplineCtrlPoints;
    /**
     * Last sampled preview spline as a flat array read in x,y,z triples.
     */
    private double[] splineCatmullPoints;
    /**
     * Drawing cursors with their hotspot at (1,30); the minus variant signals that a click would
     * remove the point under the pointer.
     */
    protected static final Cursor penCursor = ResImg3D.getCursor("pencil.png", new java.awt.Point(1,30));
    protected static final Cursor penMinusCursor = ResImg3D.getCursor("pencil_minus.png", new java.awt.Point(1,30));
    /**
     * Grid index of the highlighted panorama or sagittal, -1 for none; a matching curve or line is
     * drawn white.
     */
    protected int m_HighlightedPanorama = -1;
    protected int m_HighlightedSagittal = -1;
    /**
     * Pick radius for control points before conversion; getMinDistThreshold divides it by zoom and
     * pixel size to get image pixels.
     */
    protected double m_PanoramaEditpointMinDist = 1.0;
    /**
     * True while updateCurrentPanoramicCurve waits for an autofocus recalculation; mouse and
     * cursor handlers do nothing then, and setCursor forces the wait cursor.
     */
    private boolean m_UpdateInProgress = false;
    private static final boolean DEBUG = false;

    /**
     * Fixes the panel to the Z direction with a one-pixel border; generation starts off, so slice
     * events arriving before the first generation only mark m_SliceGenerationNeeded.
     */
    public AxialSlicePanel(CubeOrientation orientation, AbstractUI ui, ActionController actionController, ImageController controller, int num, String key, Color color) {
        super(actionController, controller, key, ui, num, orientation, true);
        m_ActionController = actionController;
        m_Dir = m_Orientation.DIR_Z;
        m_Color = color;
        BORDER = 1;
        m_GenerationState = false;
        m_PanAutofocusLayers = null;
        m_PanAutofocusPlane = null;
    }

    /**
     * Takes width and height from the two orientation axes across Z and depth along Z, puts the
     * slice in the middle (integer division, so depth 301 gives slice 150), resets zoom and
     * recomputes scale and offsets.
     */
    public void setDefaultSize() {
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        m_Slice = m_Depth / 2;
        m_ZoomFactor = 1.0;
        setScale();
    }

    /**
     * Fits the image into the painter: each axis gets its own scale and the smaller one wins, so
     * the whole image is visible at zoom 1. Example: painter 600x400, image 300x300, border 1:
     * scalex 598/300=1.993, scaley 398/300=1.327, so scale 1.327; Xoffset = (int)(598-398)/2+1 =
     * 101 and Yoffset = 0/2+1 = 1. With zoom above 1 the offsets can go negative, which scaleImage
     * and paintScale handle. Returns true only when the scale factor changed.
     */
    @Override
    public boolean setScale() {
        boolean changed = false;
        Dimension dim = m_Painter.getSize();
        double scalex = (dim.width * m_ZoomFactor - 2 * BORDER) / m_Width;
        double scaley = (dim.height * m_ZoomFactor - 2 * BORDER) / m_Height;
        if (scalex >= scaley) {
            if (m_ScaleFactor != scaley) {
                m_ScaleFactor = scaley;
                changed = true;
            }
        } else if (m_ScaleFactor != scalex) {
            changed = true;
            m_ScaleFactor = scalex;
        }
        m_Xoffset = (int) (dim.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2 + BORDER;   //Center    
        m_Yoffset = (int) (dim.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2 + BORDER; //Center
        return changed;
    }

    protected void generate(Object source, boolean drawnow) {
        // A painter of zero size gives no usable scale, so nothing is loaded and
        // m_SliceGenerationNeeded keeps its value.
        if (m_Painter.getWidth() > 0 && m_Painter.getHeight() > 0) {
            final SliceControllerPan cont = (SliceControllerPan) source;
            // Pixel size is read first because every millimetre distance below is divided by it.
            m_PixelSize_mm = cont.getPixelSize();
            m_PanContourPnts = cont.getContourPoints();
            m_FocusVec3Spline = cont.getCurrentVec3Spline();
            m_SecondaryVec3Splines = cont.getSecondaryVec3Splines(Constant3D.getPanoramicOfThisModule(m_ModuleKey));
            m_CurrentPanoramic = cont.getCurrentPanoramic();
            m_PanoramicDistance = cont.getPanoramicDistance() / m_PixelSize_mm;
            SliceView focus = cont.getSliceView(m_ModuleKey);
            m_Focus = focus.getGridFocus();
            m_VisibleCnt = focus.getGridPanelCnt();
            m_FocusSlice = cont.getCurrentSlice(m_ModuleKey);
            // Slice = focused slice + grid position times the slice distance rounded to pixels;
            // e.g. focus 120, position 2, distance 1.0 mm, pixel 0.25 mm gives 4 pixels and slice
            // 128.
            setSlice(cont.getCurrentSlice(m_ModuleKey) + m_Position * (int) (cont.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
            setScale();
            m_SagittalSlice = (int) cont.getCurrentSlice("PS");
            m_SagittalDistance = cont.getDistance("PS") / m_PixelSize_mm;
            m_Thickness = cont.getThickness(m_Position, m_ModuleKey);
            m_Min = cont.getDataRangeMin();
            m_Max = cont.getDataRangeMax();
            // Runs after m_Slice and m_Min are set, since the autofocus intersections depend on
            // both.
            updatePanoramicAutofocus(cont);
            if (drawnow) {
                regenerate(true);
            }
            m_SliceGenerationNeeded = false;
        }
    }

    @Override
    public void handlePopUp(MouseEvent e) {
        // Right clicks end drawing and editing, so the tool popup is withheld in those modes; it
        // also needs m_AllowToolPop.
        if (!(m_CurrentActionMode == PANORAMA_EDITING
                || m_CurrentActionMode == PANORAMA_DRAWING) && m_AllowToolPop) {
            java.awt.Point p = e.getPoint();
            // The popup needs screen coordinates; the point is converted in place from the
            // painter's space.
            SwingUtilities.convertPointToScreen(p, m_Painter);
            m_CubeContainer.showPopup(p, this);
        }

    }

    @Override
    public void handleMouseEntering() {
        m_MouseOn = true;
        // Reports this panel's grid index (focus plus position) so other views can highlight the
        // matching line.
        m_ActionController.setHighlightedIndex(this.m_Position + m_Focus, m_ModuleKey);
    }

    @Override
    public void handleMouseExiting() {
        m_MouseOn = false;
        m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
        m_Painter.repaint();
    }

    @Override
    public void handleMouseMove(UserActionAdapter e) {
        if (m_ImageController.imageAvailable()) {
            java.awt.Point p = e.getPoint();
            // Painter pixels to image pixels, truncated toward zero; the slice index supplies z
            // before the orientation rotates the point into volume coordinates.
            int x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
            int y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
            Point3d point3d = m_Orientation.rotatePoint(new Point3d(x, y, m_Slice));
            // Stores the value that paintCursors shows in the lower right corner while the mouse
            // is over the panel.
            m_HU = m_ImageController.getHU3x3(point3d, m_Dir);
            handleCursorUpdate(e);
            m_Painter.repaint();
        }
    }

    @Override
    public boolean handleMousePress(UserActionAdapter e) {
        // The superclass gets the press first; drawing and editing only see it if the superclass
        // did not consume it.
        boolean ret = super.handleMousePress(e);
        if (!ret) {
            java.awt.Point p = e.getPoint();
            // Converts the point in place to image pixels; e.g. offset 101, scale 1.327 and click
            // x 234 give (234-101)/1.327 = 100.2, so 100.
            p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
            p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
            if (m_CurrentActionMode == PANORAMA_DRAWING) {
                // Presses are dropped while an autofocus update runs, so the point list cannot
                // change underneath it.
                if (!m_UpdateInProgress) {
                    ret = handleMousePressPanoramaDrawing(e, p);
                }
            } else if (m_CurrentActionMode == PANORAMA_EDITING) {
                if (!m_UpdateInProgress) {
                    ret = handleMousePressPanoramaEditing(e, p);
                }
            }
        }
        return ret;
    }

    public boolean handleMousePressCubeEditing(UserActionAdapter e) {
        // A right press stores the reference point that handleMouseDrag measures rotation angles
        // from; a left press only changes the cursor. Returns true in every case.
        if (e.isRightDown()) {
            if (rotateCursor != null) {
                setCursor(rotateCursor);
            }
            m_LastMousePoint = e.getPoint(); //Set Reference point for rotation
        } //So far only rotation
        else if (e.isLeftDown() && handCursor != null) {
            setCursor(handCursor);
        }
        return true;
    }

    public boolean handleMousePressPanoramaDrawing(UserActionAdapter e, java.awt.Point p) {
        boolean ret = false;
        // A right press ends drawing; the actual mode switch is repeated on release through
        // m_MouseModeChange.
        if (e.isRightDown()) {
            m_MouseModeChange = true;
            setCursor(DEFAULT_CURSOR);
            m_ActionController.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
            return true;
        }
        // Clicks outside the image bounds are not consumed and add no point.
        if (p.x < 0 || p.x >= m_Width || p.y < 0 || p.y >= m_Height) {
            return false;
        }
        // A warning dialog is shown once the list holds 50 points; the click is still handled
        // below.
        if (m_SplineCtrlPoints.size() >= 50) {
            JOptionPane.showMessageDialog(m_Painter, ResImg3D.MSG_TOO_MANY_CTRL_POINTS, ResImg3D.L_PANORAMIC_CONTOUR,
                    JOptionPane.WARNING_MESSAGE);
            ret = true;
        }
        // A single click adds or removes a point and rebuilds the spline model. The curve is
        // created at the controller when exactly two points span more than the minimum length, and
        // updated when there are more.
        if (e.getClickCount() <= 1) {
            editControlPoint(p);
            updateSplineModel(true);
            if (m_SplineCtrlPoints.size() == 2 && getCurveLen(m_SplineCtrlPoints) > SPLINE_CONTROL_POINTS_MINDIST) {
                m_ActionController.createNewPanoramicCurve(m_ModuleKey, m_SplineCtrlPoints);
            } else if (m_SplineCtrlPoints.size() > 2 && getCurveLen(m_SplineCtrlPoints) > SPLINE_CONTROL_POINTS_MINDIST) {
                updateCurrentPanoramicCurve(m_SplineCtrlPoints);
            }
            m_Painter.repaint();
            ret = true;
        }
        // With shift held, a press on the projected curve attaches it, so the following drag moves
        // a curve point instead of adding one.
        if (e.isShiftDown() && m_PanCurve2D != null && m_PanCurve2D.contains(p, 1.0, 0)) {
            m_AttachedObject = m_PanCurve2D;
            m_Attached = true;
            m_Painter.repaint();
            ret = true;
        }
        // The second press of a double click ends drawing; its first press already went through
        // the single-click branch and added a point.
        if (e.getClickCount() > 1) {
            m_MouseModeChange = true;
            setCursor(DEFAULT_CURSOR);
            m_ActionController.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
            ret = true;
        }
        return ret;
    }

    public boolean handleMousePressPanoramaEditing(UserActionAdapter e, java.awt.Point p) {
        // A right press leaves edit mode and returns false, so the press is reported as not
        // consumed.
        if (e.isRightDown()) {
            m_ActionController.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
            m_MouseModeChange = true;
            setCursor(DEFAULT_CURSOR);
System.out.println("handleMousePressPanoramaEditing - ended, set m_MouseModeChange = true");	
            return false;
        }
        // Ctrl-click adds or removes a control point; the controller is updated before the model
        // is rebuilt from the new list.
        if (e.isControlDown()) {
            editControlPoint(p);
            updateCurrentPanoramicCurve(m_SplineCtrlPoints);
            updateSplineModel(true);
        }
        // m_PanCurve2D must exist here; entering edit mode creates it through updateSplineModel. A
        // hit attaches the curve for dragging.
        if (m_PanCurve2D.contains(p, 1.0, 0)) {
            m_AttachedObject = m_PanCurve2D;
            m_Attached = true;
        }
        m_Painter.repaint();
        return true;
    }

    /**
     * Moves the attached curve point to the image-pixel position p; m_Drag tells the release
     * handler that a real move happened.
     */
    public void handleMouseDragPanoramaEditing(UserActionAdapter e, java.awt.Point p) {
        if (m_Attached) {
            m_Drag = true;
            m_PanCurve2D.move(p, true);
        }
        m_Painter.repaint();
    }

    /**
     * Same as the editing drag: only an attached curve moves, and the painter repaints either way.
     */
    public void handleMouseDragPanoramaDrawing(UserActionAdapter e, java.awt.Point p) {
        if (m_Attached) {
            m_Drag = true;
            m_PanCurve2D.move(p, true);
        }
        m_Painter.repaint();
    }

    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {
        boolean ret = false;
        // Image-pixel copy of the pointer for the tools; the cube branches below use raw painter
        // points instead.
        java.awt.Point p = e.getPoint();
        p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
        p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);

        if (m_CurrentActionMode == CUBE_EDITING) {
            if (e.isRightDown()) {
                double angle1 = getAngle(m_LastMousePoint);
                double angle2 = getAngle(e.getPoint());

                // Wraps the angle step into (-pi, pi] so crossing the atan boundary does not spin
                // the cube; e.g. angle1 3.0 and angle2 -3.0 give -6.0, and adding 2*pi makes it
                // 0.283.
                double dangle = angle2 - angle1;
                while (dangle > (2.0 * Math.PI)) {
                    dangle -= 2 * Math.PI;
                }
                while (dangle < -(2.0 * Math.PI)) {
                    dangle += 2 * Math.PI;
                }
                if (dangle > Math.PI) {
                    dangle = -2.0 * Math.PI + dangle;
                }
                if (dangle < -Math.PI) {
                    dangle = 2.0 * Math.PI + dangle;
                }
                // The rotation sign is flipped for every direction except Y before the orientation
                // is turned.
                if (m_Dir != m_Orientation.DIR_Y) { //Turn in negative direction
                    m_Orientation.rotate(m_Dir, -dangle, !m_ImplantCentricMode);
                    m_Orientation.cubeExplored(true);
                } else {
                    m_Orientation.rotate(m_Dir, dangle, !m_ImplantCentricMode);
                    m_Orientation.cubeExplored(true);
                }
                m_LastMousePoint = e.getPoint();
                ret = true;
            } else if (e.isLeftDown()) {
                // Translation works in painter pixels, multiplied by the width and height
                // direction signs; a zero step calls nothing.
                int x = (e.getPoint().x - m_LastMousePoint.x) * m_WDir;
                int y = (e.getPoint().y - m_LastMousePoint.y) * m_HDir;
                if (x != 0 || y != 0) {
                    m_Orientation.translate(m_Dir, x, y, !m_ImplantCentricMode);
                    m_Orientation.cubeExplored(true);
                }
                m_LastMousePoint = e.getPoint();
                ret = true;
            }
        } else if (m_CurrentActionMode == PANORAMA_EDITING) {
            if (!m_UpdateInProgress) {
                handleMouseDragPanoramaEditing(e, p);
                ret = true;
            }
        } else if (m_CurrentActionMode == PANORAMA_DRAWING) {
            if (!m_UpdateInProgress) {
                handleMouseDragPanoramaDrawing(e, p);
                ret = true;
            }
        } else if (m_CurrentActionMode == LENGTH_MEASURING) {
            // Measurement and ROI drags only replace the last point while the pointer stays inside
            // the image.
            if (m_CurrentLength != null) {
                if (pointInsideImage(p)) {
                    m_CurrentLength.replaceLastPnt(p);
                    m_Painter.repaint();
                    ret = true;
                }
            }
        } else if (m_CurrentActionMode == ANGLE_MEASURING) {
            if (m_CurrentAngle != null) {
                if (pointInsideImage(p)) {
                    m_CurrentAngle.replaceLastPnt(p);
                    m_Painter.repaint();
                    ret = true;
                }
            }
        } else if (m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING) {
            //Modify last point of ROI
            if (m_Current2DROI != null) {
                if (pointInsideImage(p)) {
                    m_Current2DROI.replaceLastPnt(p);
                    m_Painter.repaint();
                    ret = true;
                }
            }
        } else {
            // Other modes drag an attached annotation, unless shift is held.
            if (m_Attached && (!e.isShiftDown())) {
                if (pointInsideImage(p)) {
                    m_Drag = true;
                    m_AttachedObject.move(p);
                    m_Painter.repaint();
                    ret = true;
                }
            }
        }
        return ret;
    }

    @Override
    public void handleMouseRelease(UserActionAdapter e) {
        // Converts to image pixels like the press handler, so release points match press points.
        java.awt.Point p = e.getPoint();
        p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
        p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
        if (m_CurrentActionMode == CUBE_EDITING) {
            //Orientation Cube may have moved, so move to default state
            if (m_Orientation.inExploredState()) {
                m_Orientation.cubeTurned(true);
            }
            setCursor(DEFAULT_CURSOR);
        } else if (m_CurrentActionMode == PANORAMA_EDITING) {
            // Releases during an autofocus update are dropped, but m_Attached and m_Drag are still
            // cleared below.
            if (!m_UpdateInProgress) {
                handleMouseReleasePanoramaEditing(e, p);
            }
        } else if (m_CurrentActionMode == PANORAMA_DRAWING) {
            if (!m_UpdateInProgress) {
                handleMouseReleasePanoramaDrawing(e, p);
            }
        } else if (m_CurrentActionMode == ANGLE_MEASURING) {
            // An angle is stored once it has all its points, which also ends measuring.
            if (m_CurrentAngle != null && m_CurrentAngle.done()) {
                m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
                m_MeasuringOn = false;
            }
        } else if (m_CurrentActionMode == LENGTH_MEASURING && !m_PolyLength) {
            if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
                m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                m_MeasuringOn = false;
            }
        } else if (m_CurrentActionMode == SQUARE_ROI_ADDING || m_CurrentActionMode == CIRCLE_ROI_ADDING) {
            //Store ROI if done
            if (m_Current2DROI != null && m_Current2DROI.done()) {
                // Region statistics are computed before the ROI is stored; the boolean tells the
                // controller whether it is a square ROI.
                calculate2DHUStatistics(m_Current2DROI);
                m_ActionController.storeROI(m_ModuleKey, (m_CurrentActionMode == SQUARE_ROI_ADDING));
                m_MeasuringOn = false;
            }
        } else { //Attached Mode
            if (m_CurrentActionMode != CUBE_EDITING && m_Attached) {
                // A moved annotation gets its own follow-up handling before it is detached.
                if (m_AttachedObject != null && m_AttachedObject.moved()) {
                    handleMouseReleaseAttachedMovement();
                }
                m_AttachedObject.setAttached(false);
                setCursor(DEFAULT_CURSOR);
                m_Painter.repaint();
            }
        }
        // Cleared for every mode so the next press starts without an attachment or drag.
        m_Attached = false;
        m_Drag = false;
    }

    public void handleMouseReleasePanoramaEditing(UserActionAdapter e, java.awt.Point p) {
        if (m_Attached) {
            // Takes the moved point from the 2D projection and writes it into the 3D model at the
            // same index.
            m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
            Point3d new3DPos = new Point3d(m_AttachedPoint.m_X, m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);
            if (m_Drag) {
                // With shift the model's flexible move is used; without it a single point moves.
                if (e.isShiftDown()) {
	System.out.println("Shift Down - moveFlexy");			
                    m_PanCurveModel.moveFlexy(new3DPos, m_AttachedPoint.getIndex(), m_PanCurve2D.getMovement());
	int index = m_AttachedPoint.getIndex();
                    m_PanCurveModel.moveFlexy(new3DPos, index, m_PanCurve2D.getMovement());
                } else {
	System.out.println("Shift not Down - one point move");			
                    m_PanCurveModel.move(new3DPos, m_AttachedPoint.getIndex(), m_PanCurve2D.getMovement());
                }
            }
            // Control points are re-read from the model (truncated to ints), the projection is
            // refreshed without a rebuild, and the controller gets the new list.
            m_SplineCtrlPoints = this.getPanCurveModelControlPoints();
            updateSplineModel(false);
            updateCurrentPanoramicCurve(m_SplineCtrlPoints);
            m_PanCurve2D.setAttached(false);
            m_Attached = false;
            m_Drag = false;
            handleCursorUpdatePanoramaEditing(e, true);
            m_Painter.repaint();
        } else{
            handleCursorUpdatePanoramaEditing(e, false);
        }
        // Finishes a right-click exit started in the press handler and lets a popup show next.
        if (m_MouseModeChange) {
            m_ActionController.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
            m_MouseModeChange = false;
            this.m_PopUp = true;
        }
    }

    public void handleMouseReleasePanoramaDrawing(UserActionAdapter e, java.awt.Point p) {
        // Unlike editing, drawing moves the point whenever a curve was attached, even without a
        // drag.
        if (m_Attached) {
            m_AttachedPoint = m_PanCurve2D.getAttachedPoint();
            Point3d new3DPos = new Point3d(m_AttachedPoint.m_X, m_AttachedPoint.m_Y, m_AttachedPoint.m_Z);
            m_PanCurveModel.move(new3DPos, m_AttachedPoint.getIndex(), m_PanCurve2D.getMovement());
            m_SplineCtrlPoints = this.getPanCurveModelControlPoints();
            updateSplineModel(false);
            updateCurrentPanoramicCurve(m_SplineCtrlPoints);
            handleCursorUpdatePanoramaDrawing(e, true);
        } else {
            handleCursorUpdatePanoramaDrawing(e, false);
        }
        if (m_MouseModeChange) {
            m_ActionController.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
            m_MouseModeChange = false;
            this.m_PopUp = true;
        }
    }

    @Override
    public boolean handleModelessPress(UserActionAdapter e) {
        // Handles presses that do not depend on the current tool; cube editing is excluded.
        boolean ret = false;
        if (m_CurrentActionMode != CUBE_EDITING) {
            java.awt.Point p = e.getPoint();
            // Only the offset is removed here, not the scale, so contains is given m_ScaleFactor;
            // the other handlers pass image pixels with scale 1.0.
            p.x -= m_Xoffset;
            p.y -= m_Yoffset;
            // A double click on the attached annotation detaches it and opens its dialog.
            if (m_AttachedObject != null && m_AttachedObject.contains(p, m_ScaleFactor, 0) && e.getClickCount() > 1) {
                m_AttachedObject.setAttached(false);
                m_Painter.repaint();
                openDialog();
                ret = true;
            }
            // A right click on an activated object that is not a spline opens the colour change
            // action.
            if (e.isRightDown() && m_AttachedObject != null && m_AttachedObject.activated()) {
                if (m_AttachedObject.getType() != Model2D.SPLINE) {
                    ret = true;
                    colorChangeAction(m_ActionController);
                }
            } else {
                // Any other press tries to activate an object at p; when that attaches one, the
                // crosshair shows that it can be dragged.
                activateObject(p, e.isShiftDown());
                if (m_Attached) {
                    setCursor(crossHairCursor);
                    ret = true;
                }
            }

        }
        return ret;
    }

    public void handleCursorUpdate(UserActionAdapter e) {
        // Cursor changes are skipped while an update runs, so the wait cursor stays visible.
        if (m_UpdateInProgress) {
            return;
        }
        if (m_CurrentActionMode == PANORAMA_EDITING || m_CurrentActionMode == PANORAMA_DRAWING) {
            java.awt.Point p = e.getPoint();
            p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
            p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
            // The hit test runs once in image pixels and is passed on to the mode-specific cursor
            // method.
            boolean containsCtrlPoint = containsControlPoint(p);
            switch (m_CurrentActionMode) {
                case 14:
                    handleCursorUpdatePanoramaDrawing(e, containsCtrlPoint);
                    break;
                case 15:
                    handleCursorUpdatePanoramaEditing(e, containsCtrlPoint);
                    break;
            }
        }
    }

    /**
     * Variant for key events without a mouse event. It builds a synthetic MOUSE_MOVED at
     * the current pointer position. If the pointer is outside the painter, getMousePosition gives
     * null and nothing happens.
     */
    public void handleCursorUpdate() {
        if (m_UpdateInProgress) {
            return;
        }
        if (m_CurrentActionMode == PANORAMA_EDITING || m_CurrentActionMode == PANORAMA_DRAWING) {
            java.awt.Point p = m_Painter.getMousePosition();
            if (p != null) {
                // Built with no modifier flags, so shift and ctrl read as not held in the cursor
                // methods it reaches.
                MouseEvent me = new MouseEvent(m_Painter, MouseEvent.MOUSE_MOVED, System.currentTimeMillis() + 10, 0, p.x, p.y, 0, false);
                UserActionAdapter e = new UserActionAdapter(me);
                handleCursorUpdate(e);
            }
        }
    }

    public void handleCursorUpdatePanoramaDrawing(UserActionAdapter e, boolean containsCtrlPoint) {
        boolean shift = e.isShiftDown();
        boolean ctrl = !shift && e.isControlDown();
        java.awt.Point p = e.getPoint();
        p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
        p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
        // Holding shift over the curve attaches it as a side effect, so a drag that follows moves
        // the curve; the cursor becomes a crosshair either way.
        if (shift) {
            if (m_PanCurve2D != null && m_PanCurve2D.contains(p, 1.0, 0)) {
                m_AttachedObject = m_PanCurve2D;
                m_Attached = true;
            }
            setCursor(crossHairCursor);
        } else if (containsCtrlPoint && canDeletePoint()) {
            setCursor(penMinusCursor);
        } else {
            setCursor(penCursor);
        }
    }

    /**
     * A curve needs at least two control points, so deletion is allowed only from three upward.
     */
    public boolean canDeletePoint() {
        return m_SplineCtrlPoints.size() > 2;
    }

    public void handleCursorUpdatePanoramaEditing(UserActionAdapter e, boolean containsCtrlPoint) {
        boolean shift = e.isShiftDown();
        boolean ctrl = !shift && e.isControlDown();
        // In editing the pen cursors appear only while ctrl is held, since ctrl-click is what
        // edits points; otherwise the crosshair signals dragging.
        if (ctrl) {
            if (containsCtrlPoint && canDeletePoint()) {
                setCursor(penMinusCursor);
            } else {
                setCursor(penCursor);
            }
        } else {
            setCursor(crossHairCursor);
        }
    }
    
    /**
     * Converts the millimetre pick radius to image pixels at the current zoom: 1.0 mm at zoom 1
     * with 0.25 mm pixels is 4 pixels, and zoom 2 halves it to 2.
     */
    double getMinDistThreshold(){
        return m_PanoramaEditpointMinDist / m_ZoomFactor / m_PixelSize_mm;
    }

    public boolean containsControlPoint(java.awt.Point p) {
        // A null point covers the case where the pointer is outside the painter; points with x or
        // y of 1 or less also count as no hit.
        if (m_SplineCtrlPoints == null || p == null || p.x <= 1 || p.y <= 1) {
            return false;
        }

        double MinDistThreshold = getMinDistThreshold();
        for (java.awt.Point point : m_SplineCtrlPoints) {
            // Strictly closer than the threshold; the first point that matches wins.
            if (p.distance(point) < MinDistThreshold) {
                return true;
            }
        }
        return false;
    }

    public void setCursor(Cursor cursor) {
        // Any cursor request during an update becomes the wait cursor, which keeps the wait state
        // visible.
        if (m_UpdateInProgress) {
            m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else if (cursor != null && m_Painter.getCursor() != cursor) {
            m_Painter.setCursor(cursor);
        }
    }

    /**
     * Removes the control point near p, or adds p and sorts the points by x.
     *
     * @param p clicked point in image coordinates
     * @return always true
     */
    public boolean editControlPointOld(java.awt.Point p) {
        int min_ind = -1;
        LinkedList<java.awt.Point> s_points = new LinkedList<java.awt.Point>();
        s_points.addAll(m_SplineCtrlPoints);
        // The nearest existing point comes first after sorting.
        PanoramicFit.sortByDistance(s_points, p);
        if (!s_points.isEmpty()) {
            java.awt.Point sp = s_points.getFirst();
            // A click within 10 pixels of a point removes it, or leaves the list unchanged if only
            // two points remain; both cases return without adding.
            if (sp.distance(p) < 10) {
                if (m_SplineCtrlPoints.size() > 2) {
                    m_SplineCtrlPoints.remove(sp);
                } else {
System.out.println("Can't remove point, only 2 points in the curve");
                }
                return true;
            }
        }
        // Otherwise the point is added and the list re-ordered by x.
        m_SplineCtrlPoints.add(p);
        PanoramicFit.sortByX(m_SplineCtrlPoints);
        return true;
    }
    
    /**
     * Removes the control point near p, or inserts p between its nearest neighbours.
     *
     * @param p clicked point in image coordinates
     * @return true if a control point was removed
     */
    public boolean editControlPoint(java.awt.Point p) {
        int min_ind = -1;
        double min_dist = Double.MAX_VALUE;
        double min_l_dist = 0;

        double MinDistThreshold = getMinDistThreshold();
        // Each point i is paired with its successor (the last point with itself), and the distance
        // from p to that pair is measured.
        for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
            java.awt.Point pi = m_SplineCtrlPoints.get(i);
            java.awt.Point pi1 = pi;
            if (i + 1 < m_SplineCtrlPoints.size()) {
                pi1 = m_SplineCtrlPoints.get(i + 1);
            }
            double dist = PanoramicFit.Point2LineDist(pi, pi1, p);
            // Removal is checked inside the loop: the first point in list order within the pick
            // radius is removed at once, as long as more than two points exist.
            if(p.distance(pi) < MinDistThreshold && canDeletePoint()){
                    m_SplineCtrlPoints.remove(pi);
                    return true;                
            }
            // Uses <= so a later segment wins ties; min_ind ends on the segment nearest to p.
            if (dist <= min_dist) {
                min_dist = dist;
                min_ind = i;
            }
        }

        //Check if point is closer to left or right option
        if (min_ind > -1 && min_ind < m_SplineCtrlPoints.size()) {
            java.awt.Point pi = m_SplineCtrlPoints.get(min_ind);
            java.awt.Point pi0 = pi;
            if (min_ind > 0) {
                pi0 = m_SplineCtrlPoints.get(min_ind - 1);
            }
            java.awt.Point pi1 = pi;
            if (min_ind + 1 < m_SplineCtrlPoints.size()) {
                pi1 = m_SplineCtrlPoints.get(min_ind + 1);
            }
            double dist0 = PanoramicFit.Point2LineDist(pi0, pi, p);
            double dist1 = PanoramicFit.Point2LineDist(pi, pi1, p);

            // Decides on which side of point min_ind to insert. If the segment after it is at
            // least as close as the one before, the index moves up one. Otherwise it moves down
            // one. For a one-point list both distances are equal and the index is 0, so the index
            // stays 0 and p goes in front.
            if (dist1 != dist0 || min_ind > 0) {
                if (dist1 <= dist0) {
                    min_ind = min_ind + 1;
                } else if (min_ind > 0) {
                    min_ind = min_ind - 1;
                }
            }
        }

        if (min_ind > -1 && min_ind < m_SplineCtrlPoints.size()) {
            // The check compares p with the point it would be inserted before; within 5 pixels
            // nothing is inserted.
            if (m_SplineCtrlPoints.get(min_ind).distance(p) > 5) {
                LinkedList<java.awt.Point> s_points = new LinkedList<java.awt.Point>();
                // Builds a new list: points before min_ind, then p, then the rest. For example,
                // with min_ind 2 and points A,B,C,D the result is A,B,p,C,D.
                if (min_ind == 0) {
                    s_points.add(p);
                } else {
                    s_points.addAll(m_SplineCtrlPoints.subList(0, min_ind));
                    s_points.add(p);
                }
                s_points.addAll(m_SplineCtrlPoints.subList(min_ind, m_SplineCtrlPoints.size()));
                m_SplineCtrlPoints = (LinkedList<java.awt.Point>) s_points.clone();     
            } else {
System.out.println("Too close to existing point dist:"+m_SplineCtrlPoints.get(min_ind).distance(p));
            }
        } else if (m_SplineCtrlPoints.isEmpty() || m_SplineCtrlPoints.getLast().distance(p) > 5) {
            m_SplineCtrlPoints.add(p);
        } else {
System.out.println("Too close to existing last point dist:"+m_SplineCtrlPoints.getLast().distance(p));
        }

        // Returns false for inserts and for rejected clicks alike; true is returned only from the
        // removal above.
        return false;
    }

    public void updateSplineModel(boolean rebuild) {
        // A rebuild discards the model and adds every control point at z=0; calculateCoordinates
        // has to run after all points are added.
        if (rebuild || m_PanCurveModel == null) {
            m_PanCurveModel = new SplineModel(0, 0.5f, Color.GREEN, m_PixelSize_mm, false, 3.0f);
            m_PanCurveModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
            for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
                java.awt.Point p = m_SplineCtrlPoints.get(i);
                m_PanCurveModel.add(new Point3d(p.x, p.y, 0));
            }
            m_PanCurveModel.calculateCoordinates();
        }

        // The 2D projection is refreshed on every call; thickness is rounded to pixels, e.g. 1.0
        // mm with 0.25 mm pixels gives 4.
        m_PanCurve2D = m_PanCurveModel.getAxial2DProjection(null, m_ModuleKey, 0, (int) ((m_Thickness / m_PixelSize_mm) + 0.5));
        m_PanCurve2D.setActivated(true);
    }

    public LinkedList<java.awt.Point> getPanCurveModelControlPoints() {
        // Model points are truncated to ints, so sub-pixel moves in the model are lost in the
        // returned list.
        LinkedList<Point3d> modPnts = m_PanCurveModel.getCtrlPoints();
        LinkedList<java.awt.Point> newPnts = new LinkedList<java.awt.Point>();
        for (int i = 0; i < modPnts.size(); i++) {
            Point3d pnt = modPnts.get(i);
            newPnts.add(new java.awt.Point((int) pnt.x, (int) pnt.y));
        }
        return newPnts;
    }

    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent evt) {
        // The superclass runs first; the cached scaled image is marked for rebuild on every mode
        // event.
        super.actionModeChangePerformed(evt);
        int UIID = evt.getID();
        boolean newState = evt.on();
        m_ResetScaleCopy = true;
        if (UIID == ActionModeChangeEvent.PANORAMIC_CONTOUR_SHOW) {
            m_ShowPanContour = newState;
        } else if (UIID == ActionModeChangeEvent.SAGITTAL_SHOW) {
            m_ShowSagittal = newState;
        } else if (UIID == ActionModeChangeEvent.ALL_SAGITTAL_SHOW) {
            m_ShowAllSagittal = newState;
        } else if (UIID == ActionModeChangeEvent.PANORAMIC_SHOW) {
            m_ShowPanoramic = newState;
        } else if (UIID == ActionModeChangeEvent.ALL_PANORAMIC_SHOW) {
            m_ShowAllPanoramic = newState;
        } else if (UIID == ActionModeChangeEvent.PANORAMIC_AUTOFOCUS_SHOW) {
            m_ShowPanoramicAutofocus = newState;
        } else if (UIID == ActionModeChangeEvent.PANORAMIC_AUTOFOCUS_LAYERS_SHOW) {
            m_ShowPanoramicAutofocusLayers = newState;
        } else if (UIID == ActionModeChangeEvent.DRAW_PANORAMIC) {
            // Only the panel at grid position 0 edits the curve; the others go to BASIC while
            // drawing is on and return to the previous mode afterwards.
            if (this.m_Position == 0) {
                if (newState) {
                    m_CurrentActionMode = PANORAMA_DRAWING;
                    m_MouseModeChange = false;
                    // Drawing starts from an empty list; updateSplineModel creates the projection
                    // so the painter and mouse handlers have a curve object.
                    m_SplineCtrlPoints = new LinkedList<java.awt.Point>();
                    updateSplineModel(true);
                    setCursor(penCursor);
                } else {
                    m_CurrentActionMode = m_PreviousActionMode;
                    m_MouseModeChange = false;
                    setCursor(DEFAULT_CURSOR);
                }
            } else {
                if (newState) {
                    m_CurrentActionMode = BASIC;
                } else {
                    m_CurrentActionMode = m_PreviousActionMode;
                }
            }
        } else if (UIID == ActionModeChangeEvent.EDIT_PANORAMIC) {
            if (this.m_Position == 0) {
                if (newState) {
                    m_CurrentActionMode = PANORAMA_EDITING;
                    m_MouseModeChange = false;
                    // Editing starts from the controller's stored control points.
                    m_SplineCtrlPoints = m_ActionController.getPanoramicCtrlPoints(m_ModuleKey);
                    updateSplineModel(true);
                    setCursor(crossHairCursor);
                } else {
                    m_CurrentActionMode = m_PreviousActionMode;
                    m_MouseModeChange = false;
                    LinkedList<java.awt.Point> newPnts = new LinkedList<java.awt.Point>();
                    boolean pointsChanged = false;
                    LinkedList<Point3d> modPnts = m_PanCurveModel.getCtrlPoints();
                    // On leaving edit mode, model points are compared pairwise with the list, and
                    // the controller is updated only when a point or the count differs.
                    for (int i = 0; i < modPnts.size(); i++) {
                        Point3d pnt = modPnts.get(i);
                        java.awt.Point p = new java.awt.Point((int) pnt.x, (int) pnt.y);
                        newPnts.add(p);
                        if (!p.equals(m_SplineCtrlPoints.get(i))) {
                            pointsChanged = true;
                        }
                    }
                    if (pointsChanged || modPnts.size() != m_SplineCtrlPoints.size()) {
                        updateCurrentPanoramicCurve(newPnts);
                    }
                }
            } else {
                if (newState) {
                    m_CurrentActionMode = BASIC;
                } else {
                    m_CurrentActionMode = m_PreviousActionMode;
                }
            }
        } else if(UIID == ActionModeChangeEvent.CUBE_EDITING || UIID == ActionModeChangeEvent.DEFAULT_STATE) {
            if (this.m_Position == 0) {
                if(this.m_CurrentActionMode == PANORAMA_EDITING){
                    m_MouseModeChange = false;
                    LinkedList<java.awt.Point> newPnts = new LinkedList<java.awt.Point>();
                    boolean pointsChanged = false;
                    LinkedList<Point3d> modPnts = m_PanCurveModel.getCtrlPoints();
                    for (int i = 0; i < modPnts.size(); i++) {
                        Point3d pnt = modPnts.get(i);
                        java.awt.Point p = new java.awt.Point((int) pnt.x, (int) pnt.y);
                        newPnts.add(p);
                        if (!p.equals(m_SplineCtrlPoints.get(i))) {
                            pointsChanged = true;
                        }
                    }
                    if (pointsChanged || modPnts.size() != m_SplineCtrlPoints.size()) {
                        updateCurrentPanoramicCurve(newPnts);
                    }
                } else if(this.m_CurrentActionMode == PANORAMA_DRAWING){
                    m_MouseModeChange = false;
                    this.m_ActionController.createNewPanoramicCurve(m_CubeContainer.getUIKey(), m_SplineCtrlPoints);
                }
            }
        }
        // Key events reach the cursor logic through the same event path, and every event ends with
        // a repaint.
        handlePanoramicKeyEvent(evt);
        m_Painter.repaint();
    }

    /**
     * Updates the cursor on modifier key events in panorama drawing and editing modes.
     */
    public void handlePanoramicKeyEvent(ActionModeChangeEvent evt) {
        int UIID = evt.getID();
        if (isGenerationState() && (UIID == ActionModeChangeEvent.KEY_PRESSED || UIID == ActionModeChangeEvent.KEY_RELEASED)) {
            int keyCode = evt.getValue();
            // The pointer may be outside the painter; then p stays null and containsControlPoint
            // reports no hit.
            java.awt.Point p = m_Painter.getMousePosition();
            if (p != null) {
                p.x = (int) ((p.x - m_Xoffset) / m_ScaleFactor);
                p.y = (int) ((p.y - m_Yoffset) / m_ScaleFactor);
            }
            boolean containsCtrlPoint = containsControlPoint(p);
            if (UIID == ActionModeChangeEvent.KEY_PRESSED) {
                if (m_CurrentActionMode == PANORAMA_EDITING) {
                    // In editing, pressing ctrl shows the pen cursors, and any other key shows the
                    // crosshair.
                    if (keyCode == KeyEvent.VK_CONTROL) {
                        if (containsCtrlPoint) {
                            this.setCursor(penMinusCursor);
                        } else {
                            this.setCursor(penCursor);
                        }
                    } else {
                        this.setCursor(crossHairCursor);
                    }
                } else if (m_CurrentActionMode == PANORAMA_DRAWING) {
                    // In drawing, shift means curve dragging (crosshair); any other key shows the
                    // pen.
                    if (keyCode == KeyEvent.VK_SHIFT) {
                        this.setCursor(crossHairCursor);
                    } else {
                        this.setCursor(penCursor);
                    }
                }
            } else if (UIID == ActionModeChangeEvent.KEY_RELEASED) {
                // Releasing a key returns each mode to its resting cursor: crosshair for editing,
                // pen or pen-minus for drawing.
                if (m_CurrentActionMode == PANORAMA_EDITING) {
                    this.setCursor(crossHairCursor);
                } else if (m_CurrentActionMode == PANORAMA_DRAWING) {

                    if (containsCtrlPoint) {
                        this.setCursor(penMinusCursor);
                    } else {
                        this.setCursor(penCursor);
                    }
                }
            }
        }
    }

    /**
     * Sums straight distances between consecutive points, not the length of the smooth spline;
     * e.g. (0,0),(3,4),(3,10) gives 5+6 = 11. Fewer than two points give 0.
     */
    public double getCurveLen(LinkedList<java.awt.Point> ctrl_points) {
        if (ctrl_points.size() < 2) {
            return 0;
        }
        double curve_len = 0;
        java.awt.Point p0 = ctrl_points.get(0);
        for (int i = 1; i < ctrl_points.size(); i++) {
            java.awt.Point p1 = ctrl_points.get(i);
            curve_len += (p0.distance(p1));
            p0 = p1;
        }
System.out.println("getCurveLen ret :"+curve_len);
        return curve_len;
    }

    public void updateCurrentPanoramicCurve(LinkedList<java.awt.Point> ctrl_points) {
        // Short curves are not sent; the list must exceed SPLINE_CONTROL_POINTS_MINDIST in
        // polyline length.
        if (getCurveLen(ctrl_points) > SPLINE_CONTROL_POINTS_MINDIST) {
            Cursor old_curs = m_Painter.getCursor();
            boolean pano_autofocus = m_ActionController.getPanoramicAutofocus(m_ModuleKey);
            // With autofocus on, the controller call can take a while, so the flag blocks mouse
            // handling and the wait cursor is set directly on the painter until it returns; the
            // old cursor is then restored.
            if (pano_autofocus) {
                m_UpdateInProgress = true;
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            m_ActionController.editCurrentPanoramicCurve(m_ModuleKey, ctrl_points);
            if (pano_autofocus) {
                m_UpdateInProgress = false;
                m_Painter.setCursor(old_curs);
            }
        }
    }

    public void updatePanoramicAutofocus(final SliceControllerPan cont){
        // Copies or clears the autofocus data, recomputes the slice intersections and repaints.
        if (m_ActionController.getPanoramicAutofocus(m_ModuleKey)) {
            m_PanAutofocusLayers = cont.getPanoramicAutofocusSlices();
            m_PanAutofocusPlane = cont.getPanoramicAutofocusCurve();
        } else {
            m_PanAutofocusLayers = null;
            m_PanAutofocusPlane = null;
        }
        this.calcPanIntersections3D();
        m_Painter.repaint();        
    }
    
    @Override
    public void sliceChangePerformed(SliceChangeEvent evt) {
        super.sliceChangePerformed(evt);
        boolean newGenPending;
        int UIID = evt.getID();
        newGenPending = evt.getChangeState();
        // REGENERATE rebuilds only when a change was deferred while generation was off.
        if (UIID == SliceChangeEvent.REGENERATE) {
            if (isGenerationState() && m_SliceGenerationNeeded) {
                generate(evt.getSource(), true);
            }
        } else if (UIID == SliceChangeEvent.PANORAMIC_TYPE_CHANGE || UIID == SliceChangeEvent.PANORAMIC_AUTOFOCUS_CHANGE) {
            if (isGenerationState()) {
                updatePanoramicAutofocus((SliceControllerPan) evt.getSource());
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE || UIID == SliceChangeEvent.PANORAMIC_FOCUS_CHANGE || UIID == SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE || UIID == SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE) {
            //Reload the panoramic curves and contour
            if (isGenerationState()) {
                SliceControllerPan cont = (SliceControllerPan) evt.getSource();
                m_PanContourPnts = cont.getContourPoints();
                m_FocusVec3Spline = cont.getCurrentVec3Spline();
                m_SecondaryVec3Splines = cont.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P"));
                m_CurrentPanoramic = cont.getCurrentPanoramic();
                m_PanoramicDistance = cont.getPanoramicDistance() / m_PixelSize_mm;
                setSlice(cont.getCurrentSlice(m_ModuleKey) + m_Position * (int) (cont.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
                // While more changes are pending, only the layers for the current panoramic index
                // are taken, and intersections are recomputed without reloading the plane.
                if (m_ShowPanoramicAutofocusLayers && cont.getPanoramicAutofocus()) {
                    if (newGenPending) {
                        m_PanAutofocusLayers = cont.getVec3Spline3D(cont.getPanoramicIndex());
                        calcPanIntersections3D();
                    } else {
                        updatePanoramicAutofocus(cont);
                    }
                }
                m_Painter.repaint();
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.FOCUS_CHANGE) {
            String key = evt.getKey();
            // Focus changes for this module clear the last view; panels other than position 0 skip
            // work while more changes are pending.
            if (key.equals(m_ModuleKey)) {
                m_LastView = null;
                if (m_Position != 0 && newGenPending) {
                    return;
                }
                SliceControllerPan cont = (SliceControllerPan) evt.getSource();
                if (isGenerationState()) {
                    //Find out which slice is the focused slice
                    m_FocusSlice = cont.getCurrentSlice(m_ModuleKey);
                    m_Thickness = cont.getThickness(m_ModuleKey);
                    m_Distance = cont.getDistance(m_ModuleKey) / m_PixelSize_mm;
                    setSlice(cont.getCurrentSlice(m_ModuleKey) + m_Position * (int) (cont.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
                    updatePanoramicAutofocus(cont);
                    // Passes true only when no further change is pending.
                    regenerate(!newGenPending);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            } else if (Constant3D.sagittalOfThisModule(key, m_ModuleKey)) { //sagittal panel change may affect this panel
                if (isGenerationState()) {
                    SliceControllerPan cont = (SliceControllerPan) evt.getSource();
                    m_SagittalSlice = (int) cont.getCurrentSlice("PS");
                    m_SagittalDistance = cont.getDistance("PS") / m_PixelSize_mm;
                    m_Painter.repaint();
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (UIID == SliceChangeEvent.CUBE_RANGE_CHANGED) {
            SliceControllerPan cont = (SliceControllerPan) evt.getSource();
            if (isGenerationState()) {
                // After a range change, m_Min changes too, so the autofocus intersections are
                // recomputed after the slice is set.
                m_FocusSlice = cont.getCurrentSlice(m_ModuleKey);
                m_Min = cont.getDataRangeMin();
                m_Max = cont.getDataRangeMax();
                m_Distance = cont.getDistance(m_ModuleKey) / m_PixelSize_mm;
                setSlice(cont.getCurrentSlice(m_ModuleKey) + m_Position * (int) (cont.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
                regenerate(!newGenPending);
                updatePanoramicAutofocus(cont);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.CUBE_CHANGED) {
            // A new cube marks data as available and resets size and slice before reloading every
            // value from the controller.
            m_DataAvailable = true;
            setDefaultSize();
            if (isGenerationState()) {
                SliceControllerPan cont = (SliceControllerPan) evt.getSource();
                m_PixelSize_mm = cont.getPixelSize();
                m_PanContourPnts = cont.getContourPoints();
                m_CurrentPanoramic = cont.getCurrentPanoramic();
                m_PanoramicDistance = cont.getPanoramicDistance() / m_PixelSize_mm;
                m_FocusVec3Spline = cont.getCurrentVec3Spline();
                m_SecondaryVec3Splines = cont.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P"));
                m_FocusSlice = cont.getCurrentSlice(m_ModuleKey);
                m_Distance = cont.getDistance(m_ModuleKey) / m_PixelSize_mm;
                setSlice(cont.getCurrentSlice(m_ModuleKey) + m_Position * (int) (cont.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
                m_SagittalSlice = (int) cont.getCurrentSlice("PS");
                m_SagittalDistance = cont.getDistance("PS") / m_PixelSize_mm;
                m_Thickness = cont.getThickness(m_ModuleKey);
                updatePanoramicAutofocus(cont);
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.THICKNESS_CHANGE) {
            SliceControllerPan cont = (SliceControllerPan) evt.getSource();
            // Thickness changes for other modules are ignored; the new thickness is stored even
            // while generation is off.
            if (!evt.getKey().equals(m_ModuleKey)) {
                return;
            }
            m_Thickness = cont.getThickness(m_Position, m_ModuleKey);
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.LOOKUP_TABLE_CHANGE) {
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.CUBE_TURNED) {
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.CUBE_EXPLORED) {
            // Only the panel under the mouse or at position 0 reacts to cube exploration, clearing
            // its annotations.
            if (m_MouseOn || this.m_Position == 0) {
                clearAnnotations();
                if (isGenerationState()) {
                    regenerate(false);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (UIID == SliceChangeEvent.CUBE_CLEARED) {
            // Only clearing cube 0 resets this panel and drops its curves; generation stays off
            // until new data arrives.
            if (evt.getCubeId() == 0) {
                resetImage();
                m_GenerationState = false;
                m_SecondaryVec3Splines = null;
                m_FocusVec3Spline = null;
            }
        } else if (UIID == SliceChangeEvent.DEFAULT_STATE) {
            // The default state resets both axis direction signs before sizes are recomputed.
            m_WDir = 1;
            m_HDir = 1;
            setDefaultSize();
            if (isGenerationState()) {
                generate(evt.getSource(), true);
            } else {
                m_SliceGenerationNeeded = true;
            }

        } else if (UIID == SliceChangeEvent.PANEL_RESIZED) {
            // A resize needs a new scale and a new cached scaled image.
            m_ResetScaleCopy = true;
            if (isGenerationState()) {
                setScale();
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (UIID == SliceChangeEvent.GRID_CHANGE) {
            m_ResetScaleCopy = true;
            m_GrayScaleCopy = null;
            SliceControllerPan cont = (SliceControllerPan) evt.getSource();
            String key = evt.getKey();
            // A grid change on this module updates the focus, the number of visible panels and the
            // slice.
            if (m_ModuleKey.equals(key)) { //The same panel as the one clicked?
                if (isGenerationState()) {
                    SliceView focus = cont.getSliceView(key);
                    m_Focus = focus.getGridFocus();
                    m_VisibleCnt = focus.getGridPanelCnt();
                    m_FocusSlice = cont.getCurrentSlice(m_ModuleKey);
                    setSlice(cont.getCurrentSlice(m_ModuleKey) + m_Position * (int) (cont.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
                    setScale();
                    regenerate(true);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            } else if (key.equals(m_ModuleKey.replace("A", "P"))) { //Other 2D Panel changed, has effect here
                SliceView focus = cont.getSliceView(key);
                this.m_VisiblePanoramicCnt = focus.getGridPanelCnt();
                m_FocusPanoramic = focus.getGridFocus();
                m_SecondaryVec3Splines = cont.getSecondaryVec3Splines(m_ModuleKey.replace("A", "P"));
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            } else if (key.equals("PS")) { //Other 2D Panel changed, has effect here
                SliceView focus = cont.getSliceView(key);
                m_VisibleSagittalCnt = focus.getGridPanelCnt();
                m_FocusSagittal = focus.getGridFocus();
                if (isGenerationState()) {
                    m_Painter.repaint();
                }
            }
        } else if (UIID == SliceChangeEvent.DISTANCE_CHANGE) {  // Sagittal or Axial slice has changed
            String key = evt.getKey();

            if (key.equals(m_ModuleKey)) { // Axial Slice has changed
                SliceControllerPan cont = (SliceControllerPan) evt.getSource();
                newGenPending = evt.getChangeState();
                m_LastView = null;

                // The axial slice is applied only when no further change is pending; otherwise the
                // rebuild is deferred.
                if (isGenerationState() && !newGenPending) {
                    m_FocusSlice = cont.getCurrentSlice(m_ModuleKey);
                    m_Distance = cont.getDistance(m_ModuleKey) / m_PixelSize_mm;
                    setSlice(cont.getCurrentSlice(m_ModuleKey) + m_Position * (int) (cont.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
                    regenerate(true);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            } else if (Constant3D.sagittalOfThisModule(key, m_ModuleKey)) { // Sagittal Slice has changed
                m_ResetScaleCopy = true;
                m_GrayScaleCopy = null;
                if (isGenerationState()) {
                    SliceControllerPan cont = (SliceControllerPan) evt.getSource();
                    m_SagittalSlice = (int) cont.getCurrentSlice("PS");
                    m_SagittalDistance = cont.getDistance("PS") / m_PixelSize_mm;
                    m_Painter.repaint();
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (UIID == SliceChangeEvent.HIGHLIGHT_CHANGE) {
            if (isGenerationState()) {
                SliceControllerPan cont = (SliceControllerPan) evt.getSource();
                boolean repaint = false;
                // Highlights are taken only when more than one panorama or sagittal is shown,
                // since the highlight distinguishes between them.
                if (this.m_VisiblePanoramicCnt > 1) {
                    m_HighlightedPanorama = cont.getHighlitedPanorama();
                    repaint = true;
                }
                if (this.m_VisibleSagittalCnt > 1) {
                    m_HighlightedSagittal = cont.getHighlitedSagittal();
                    repaint = true;
                }
                if (repaint) {
                    m_Painter.repaint();
                }
            }
        }
    }

    @Override
    public BufferedImage scaleImage(BufferedImage img, boolean repaint, boolean cropOutsideImage) {

        BufferedImage tempimg = img;
        // A zero or negative scale returns the input unscaled.
        if (m_ScaleFactor > 0) {
            // When zoomed so far that an offset is negative, the part outside the painter is
            // cropped equally on both sides before scaling; e.g. Xoffset -101, border 1, scale 2
            // gives (101-1)/2 = 50 columns cropped on each side.
            if ((m_Xoffset < 0 || m_Yoffset < 0) && cropOutsideImage) {
                int croppedSizeX = (int) ((Math.abs(m_Xoffset) - BORDER) / m_ScaleFactor);
                int croppedSizeY = (int) ((Math.abs(m_Yoffset) - BORDER) / m_ScaleFactor);
                croppedSizeX = m_Xoffset < 0 ? croppedSizeX : 0;
                croppedSizeY = m_Yoffset < 0 ? croppedSizeY : 0;
                tempimg = img.getSubimage(croppedSizeX, croppedSizeY, img.getWidth() - 2 * croppedSizeX, img.getHeight() - 2 * croppedSizeY); //Crop area outside of image
            }
            // Passes 2 to the image tools when repaint is true, otherwise 1.
            return ImageTools.scaleImage(tempimg, m_ScaleFactor, repaint ? 2 : 1);
        }
        return img;
    }

    @Override
    public void setLayerAdjMode() {
        // Removes every wheel listener so that only the layer listener stays active.
        MouseWheelListener[] MWL = m_Painter.getMouseWheelListeners();
        for (MouseWheelListener M : MWL) {
            m_Painter.removeMouseWheelListener(M);
        }
        if (m_LayerMouseWheelListener == null) {
            m_LayerMouseWheelListener = new MouseWheelListener() {
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Wheel rotation away from the user moves the focus slice down 4 slices and
                    // rotation toward the user moves it up 4; steps that would leave 0..m_Depth-1
                    // are ignored, e.g. focus 2 would give -2.
                    if (e.getWheelRotation() > 0) {
                        int index = (int) (m_FocusSlice - 4);
                        if (index >= 0) {
                            m_ActionController.sliceChange(m_ModuleKey, index, false);
                        }
                    } else {
                        int index = (int) (m_FocusSlice + 4);
                        if (index < m_Depth) {
                            m_ActionController.sliceChange(m_ModuleKey, index, false);
                        }
                    }
                }
            };
        }
        m_MouseWheelListener = m_LayerMouseWheelListener;
        m_Painter.addMouseWheelListener(m_MouseWheelListener);
    }

    @Override
    protected void generateScaleCopy() {
        Graphics2D g2d = null;
        int w = m_Painter.getWidth();
        int h = m_Painter.getHeight();
        // The cache is reallocated only when the painter size changed; otherwise it is cleared to
        // black and reused.
        if (m_ScaleCopy == null || m_ScaleCopy.getWidth() != w || m_ScaleCopy.getHeight() != h) {
            m_ScaleCopy = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        } else {	 //Image needs to be "cleared"
            g2d = m_ScaleCopy.createGraphics();
            g2d.setColor(Color.BLACK);
            g2d.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight());
        }
        if (g2d == null) {
            g2d = m_ScaleCopy.createGraphics();
        }
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); //Smoother transitions
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

        // Cleared before drawing so paintPanel does not rebuild the cache again on the next paint.
        m_ResetScaleCopy = false;
        g2d.drawImage(m_Image, 0, 0, null);
        paintScale(g2d, m_ScaleFactor, false, true);
        g2d.dispose();
    }

    @Override
    public void paintPanel(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); //Smoother transitions
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
        g2d.setFont(RomexisLookAndFeel.getFont());
        g2d.setColor(Color.BLACK); //Draw background if needed
        // The background is painted first so the panel shows black when there is no data or
        // generation is off.
        g2d.fillRect(0, 0, m_Painter.getWidth(), m_Painter.getHeight()); //Draw background
        if (m_Image == null || !m_DataAvailable || !isGenerationState()) {
            return; //No data
        }
        // The cached scaled image with rulers is rebuilt only when missing or marked stale.
        if (m_ScaleCopy == null || m_ResetScaleCopy) {
            generateScaleCopy();
        }
//Draw scaled Image
        if (m_Quickshot) {
            g.drawImage(ImageTools.invertImage(m_ScaleCopy), 0, 0, null);
        } else {
            g.drawImage(m_ScaleCopy, 0, 0, null);
        }

//Draw overlays
        if (m_CurrentActionMode == PANORAMA_DRAWING && m_PanCurve2D == null) {
            g.setColor(Color.GREEN);
            g2d.setStroke(new BasicStroke(2.0f));
            if (m_SplineCtrlPoints.size() > 1) {
                // The spline factory takes x,y,z triples; z is left at 0.
                double[] pnts = new double[m_SplineCtrlPoints.size() * 3];
                for (int j = 0; j < m_SplineCtrlPoints.size(); j++) {
                    java.awt.Point p = m_SplineCtrlPoints.get(j);
                    pnts[j * 3] = p.x;
                    pnts[j * 3 + 1] = p.y;
                }
                // 400 is passed as the factory's sample argument; the result is read back in steps
                // of 3.
                splineCatmullPoints = SplineFactory.createCatmullRom(pnts, 400);
                for (int j = 0; j < splineCatmullPoints.length; j += 3) {
                    double dx = (int) ((splineCatmullPoints[j] * m_ScaleFactor) + 0.5) + m_Xoffset;
                    double dy = (int) ((splineCatmullPoints[j + 1] * m_ScaleFactor) + 0.5) + m_Yoffset;
                    g2d.drawLine((int) dx, (int) dy, (int) dx, (int) dy);
                }
            }
            for (int i = 0; i < m_SplineCtrlPoints.size(); i++) {
                java.awt.Point p = m_SplineCtrlPoints.get(i);
                // Each control point gets an 8x8 white disc with a black outline, placed 3 pixels
                // up and left of the scaled point.
                int x = (int) (p.x * m_ScaleFactor + 0.5 - 3) + m_Xoffset;
                int y = (int) (p.y * m_ScaleFactor + 0.5 - 3) + m_Yoffset;
                g.setColor(Color.BLACK);
                g.drawOval(x, y, 8, 8);
                g.setColor(Color.WHITE);
                g.fillOval(x, y, 8, 8);
            }
        } else if (m_CurrentActionMode == PANORAMA_EDITING || m_CurrentActionMode == PANORAMA_DRAWING) {
            // Otherwise a transparent image of scaled image size (not cropped) receives the
            // projected curve, and it is drawn at the image offsets.
            BufferedImage im = scaleImage(new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_ARGB), true, false);
            if (m_PanCurve2D != null) {
                m_PanCurve2D.drawOnImage(im, m_Drag, false, true, m_ScaleFactor);
            } else {
                System.out.println(" m_PanCurve2D.drawOnImage - is null");
            }
            g2d.drawImage(im, m_Xoffset, m_Yoffset, im.getWidth(), im.getHeight(), null);
        } else {
            // Outside the panoramic modes, accessories, overlays, the scale text and orientation
            // labels are drawn unless clear view is on.
            if (!m_ClearView) {
                paintAccessories(g2d, m_Xoffset, m_Yoffset, false, true);
                paintCursors(g2d, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
                if (m_ShowNumbers) {
                    CubeOrientation.paintScaleText(g, m_ScaleFactor, 10, 17);
                }
                paintOrientationLabels(g2d, m_Painter.getWidth(), m_Painter.getHeight());
            }
        }
    }

    @Override
    protected void paintNerves(Graphics2D g, int xoffs, int yoffs, boolean printNumbers, boolean colored, double scale) {
        // Nerves are drawn only when both offsets are positive.
        if (m_N2d != null && xoffs > 0 && yoffs > 0) {
            for (int i = 0; i < m_N2d.size(); i++) {
                m_N2d.get(i).drawBodyOnImage(g, printNumbers, colored, scale);
            }
        }
    }

    /**
     * Does nothing.
     */
    public void paintComponent(Graphics g) {
    }

    @Override
    public void paintScale(Graphics2D g2d, double scale, boolean printOnImage, boolean colored) {
        // Rulers need clear view off and rulers switched on.
        if (!m_ClearView && m_ShowRulers) {
            if (colored) {
                g2d.setColor(getColor());
            } else {
                g2d.setColor(Color.WHITE);
            }
            // For printing, a frame is drawn along the full data bounds.
            if (printOnImage) {
                int printableHeight = m_ImageController.getSizeY();
                int printableWidth = m_ImageController.getSizeX();
                int offsetTop = 0;
                int offsetBottom = printableHeight - 1;
                int offsetLeft = 0;
                int offsetRight = printableWidth - 1;
                g2d.drawLine(offsetLeft, offsetTop, offsetLeft, offsetBottom);
                g2d.drawLine(offsetLeft, offsetTop, offsetRight, offsetTop);
                g2d.drawLine(offsetRight, offsetTop, offsetRight, offsetBottom);
                g2d.drawLine(offsetLeft, offsetBottom, offsetRight, offsetBottom);
            } else {
                int printableHeight = m_Painter.getHeight();
                int printableWidth = m_Painter.getWidth();
                int offsetTop = BORDER;
                int offsetBottom = printableHeight - BORDER;
                int offsetLeft = BORDER;
                int offsetRight = printableWidth - BORDER;
            }

            // Screen pixels per millimetre; e.g. scale 1.327 and 0.25 mm pixels give 5.31. Without
            // a usable pixel size no ruler is drawn.
            double pixelsPerMM = -1;
            if (m_PixelSize_mm > 0.000001) {
                pixelsPerMM = scale * (1 / m_PixelSize_mm);
            }
            if (pixelsPerMM > 0 && m_Image != null) {
                int sx = m_Image.getWidth();
                int sy = m_Image.getHeight();

                // With a negative offset the ruler starts at the hidden millimetre; e.g. Xoffset
                // -101 and 5.31 px/mm give 19.02 mm, start value 19 and shift (int)((19-19.02)*10)
                // = 0.
                if (m_Xoffset < 0) {
                    double x_offs = -1 * m_Xoffset / pixelsPerMM + 0;
                    int x_offs2 = (int) (x_offs + 0.5);
                    int dy = (int) ((x_offs2 - x_offs) * (double) 10);
                    paintScaleX(g2d, x_offs2, dy, m_Painter.getHeight() - 2 * BORDER, sx, 1.0, colored, pixelsPerMM, printOnImage);
                } else {
                    paintScaleX(g2d, 0, m_Xoffset, m_Painter.getHeight() - 2 * BORDER, sx, 1.0, colored, pixelsPerMM, false);
                }
                // The vertical ruler counts down from the image height in millimetres.
                double max_y_coo = m_Height * m_PixelSize_mm;//distance in mm
                if (m_Yoffset < 0) {
                    double y_offs1 = max_y_coo + m_Yoffset / pixelsPerMM + 0;
                    int y_offs2 = (int) (y_offs1 + 0.5);
                    int dy = (int) ((y_offs1 - y_offs2) * (double) 10);
                    paintScaleY(g2d, y_offs2, BORDER, dy, m_Painter.getHeight() - 2 * BORDER, 1.0, colored, pixelsPerMM, printOnImage);
                } else {
                    paintScaleY(g2d, (int) (max_y_coo + 0.5), BORDER, m_Yoffset, sy, 1.0, colored, pixelsPerMM, false);
                }
            }
        }
    }

    protected void paintSagittals(Graphics2D g2d, double scale, int xoffs, int yoffs, boolean printOnImage, boolean colored) {
        // Full-range prints skip sagittal lines.
        if (m_FullRangePrint) {
            return; // No need to bother
        }
        //Draw Sagittals based on m_SagittalSlice
        int h_offs;
        int v_offs;
        int lastNum = -1;
        Color color;
        Color colorNum;
        if (colored) {
            color = m_Orientation.SAGITTAL;
            colorNum = m_Orientation.SAGITTAL;
        } else {
            color = Color.WHITE;
            colorNum = Color.DARK_GRAY;
        }
        g2d.setStroke(new BasicStroke(1.0f));
        // The focused line turns white when it is the highlighted one.
        if (m_HighlightedSagittal == m_FocusSagittal) {
            g2d.setColor(Color.WHITE);
        } else {
            g2d.setColor(color);
        }
        int MINDIST = 30;
        // For printing, lines span the scaled image and the short tick length is 1/16 of its
        // height; on screen they span the painter with 30-pixel ticks.
        if (printOnImage) {
            h_offs = yoffs;
            v_offs = (int) (m_Height * scale) + yoffs;
            MINDIST = (int) ((m_Height * scale) / 16 + 0.5);
        } else {
            h_offs = 2;
            v_offs = m_Painter.getHeight() - 2;
        }
        boolean showSagittals = m_ShowSagittal;
        int xs = (int) (m_SagittalSlice * scale) + xoffs;
        int xe = xs;
        int ys = h_offs;
        int ye = v_offs;
        // A full line is drawn when sagittals are shown; otherwise only ticks at the top and
        // bottom mark the position.
        if (showSagittals) {
            g2d.drawLine(xs, ys, xe, ye);
        } else {
            g2d.drawLine(xs, ys, xe, ys + MINDIST);
            g2d.drawLine(xs, ye - MINDIST, xe, ye);
        }
        // The focused line is labelled with its 1-based grid number only when more than one
        // sagittal is visible.
        if (m_ShowNumbers && m_VisibleSagittalCnt > 1) {
            if (paintSagittalLabel(g2d, m_FocusSagittal + 1, xs, h_offs, lastNum, colorNum)) {
                lastNum = xs + 4;
            }
        }
        // Secondary lines switch to the secondary colour only on screen; printed colour output
        // keeps the main colour.
        if (colored) {
            if (!printOnImage) {
                color = m_Orientation.SECONDARY_SAGITTAL;
            }
        } else {
            color = Color.LIGHT_GRAY;
        }

        // Lines before the focus sit at slice - i*distance; e.g. focus 2, slice 200, distance 10.4
        // (rounded to 10) gives 190 and 180, labelled 2 and 1. Slices at 0 or beyond the data
        // width are skipped.
        for (int i = 1; i < m_FocusSagittal + 1; i++) {
            int slice = m_SagittalSlice - i * (int) (m_SagittalDistance + 0.5);
            if (slice > 0 && slice < m_ImageController.getSizeX()) {
                if (m_HighlightedSagittal == m_FocusSagittal - i) {
                    g2d.setColor(Color.WHITE);
                } else {
                    g2d.setColor(color);
                }
                xs = (int) (slice * scale) + xoffs;
                xe = xs;
                ys = h_offs;
                ye = v_offs;
                // Secondary lines are drawn in full only when both sagittal flags are on.
                if (m_ShowAllSagittal && showSagittals) {
                    g2d.drawLine(xs, ys, xe, ye);
                } else {
                    g2d.drawLine(xs, ys, xe, ys + MINDIST);
                    g2d.drawLine(xs, ye - MINDIST, xe, ye);
                }
                if (m_ShowNumbers && paintSagittalLabel(g2d, m_FocusSagittal - i + 1, xs, h_offs, lastNum, colorNum)) {
                    lastNum = xs + 4;
                }

            }

        }
        // Lines after the focus fill the remaining visible count; with 5 visible and focus 2 that
        // gives lines at 210 and 220, labelled 4 and 5.
        int visSag = m_VisibleSagittalCnt - m_FocusSagittal;
        for (int i = 1; i < visSag; i++) {
            int slice = m_SagittalSlice + i * (int) (m_SagittalDistance + 0.5);
            if (slice < m_ImageController.getSizeX()) {
                if (m_HighlightedSagittal == m_FocusSagittal + i) {
                    g2d.setColor(Color.WHITE);
                } else {
                    g2d.setColor(color);
                }
                xs = (int) (slice * scale) + xoffs;
                xe = xs;
                ys = h_offs;
                ye = v_offs;
                if (m_ShowAllSagittal && showSagittals) {
                    g2d.drawLine(xs, ys, xe, ye);
                } else {
                    g2d.drawLine(xs, ys, xe, ys + MINDIST);
                    g2d.drawLine(xs, ye - MINDIST, xe, ye);
                }
                if (m_ShowNumbers && paintSagittalLabel(g2d, m_FocusSagittal + i + 1, xs, h_offs, lastNum, colorNum)) {
                    lastNum = xs + 4;
                }
            }
        }
    }

    /**
     * The first coordinate is the line's x position (passed as ypos) and the second its top; the
     * number is drawn at ypos-3, xpos+15. It is drawn for the first label, or when more than 9
     * pixels from lastnum, which callers set to the previous x plus 4.
     */
    private boolean paintSagittalLabel(Graphics2D g2d, int number, int ypos, int xpos, int lastnum, Color color) {
        boolean ret = false;
        String numstr = "" + number;
        if (lastnum < 0) {
            ret = true;
        } else if (Math.abs(lastnum - ypos) > 9) {
            ret = true;
        }
        if (ret) {
            CubeOrientation.paintOrdinalText(g2d, numstr, ypos - 3, xpos + 15, color);
        }
        return ret;
    }

    protected void paintPanoramas(Graphics2D g2d, double scale, int xoffs, int yoffs, boolean printOnImage, boolean colored) {
        // Nothing is drawn in implant-centric mode, without a focused curve, or in full-range
        // prints.
        if (m_ImplantCentricMode || m_FocusVec3Spline == null || m_FullRangePrint) {
            return;
        }

        Color color, colorNum;
        if (!colored) {
            color = Color.WHITE;
            colorNum = Color.DARK_GRAY;
        } else {
            color = m_Orientation.PANORAMA;
            colorNum = m_Orientation.PANORAMA;
        }

        if (m_ShowPanoramic && !m_FullRangePrint) {
            g2d.setStroke(new BasicStroke(1.0f));
            // The focused curve turns white when it is the highlighted panorama.
            if (m_HighlightedPanorama == m_FocusPanoramic) {
                g2d.setColor(Color.WHITE);
            } else {
                g2d.setColor(color);
            }
            Path2D shape = new Path2D.Double(Path2D.WIND_EVEN_ODD);
            // Each entry's first Vec3 gives the x,y of the polyline in image pixels, scaled and
            // offset here.
            Vec3[] p0_a = m_FocusVec3Spline.isEmpty() ? null : m_FocusVec3Spline.get(0); //p0a.z --> slice
            float floatlastx = 0, floatlasty = 0;
            float floatlastx_levelslice = -1, floatlasty_levelslice = -1;
            if (p0_a != null) {
                shape.moveTo((float) (p0_a[0].x * scale + xoffs), (float) (p0_a[0].y * scale + yoffs));
                for (Vec3[] p0_b : m_FocusVec3Spline) {
                    floatlastx = (float) (p0_b[0].x * scale) + xoffs;
                    floatlasty = (float) (p0_b[0].y * scale) + yoffs;
                    shape.lineTo(floatlastx, floatlasty);
                }
                g2d.draw(shape);
                // The focused curve is labelled at its last point only when several panoramas are
                // visible.
                if (this.m_ShowNumbers && m_VisiblePanoramicCnt > 1) {
                    if (paintPanoramaLabel(g2d, m_FocusPanoramic + 1, floatlastx, floatlasty, floatlastx_levelslice, floatlasty_levelslice, colorNum)) {
                        floatlastx_levelslice = floatlastx;
                        floatlasty_levelslice = floatlasty;
                    }
                }
            }

            if (m_ShowAllPanoramic && !m_FullRangePrint) {   //!m_FullRangePrint - don't clutter up the fullranges
                //Set the paint color for non-focused panoramics
                if (!colored) {
                    color = Color.LIGHT_GRAY;
                    colorNum = Color.DARK_GRAY;
                } else if (!printOnImage) {
                    color = m_Orientation.SECONDARY_PANORAMA;
                    colorNum = m_Orientation.SECONDARY_PANORAMA;
                }
                //Draw panoramas before focused panorama
                for (int i = 1; i < m_FocusPanoramic + 1; i++) {
                    int pano = m_FocusPanoramic - i;
                    if (pano > -1 && pano < m_SecondaryVec3Splines.size()) {
                        ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(pano);
                        // Empty or missing curves are skipped without breaking the numbering.
                        if (vec3Spline == null || vec3Spline.isEmpty()) {
                            continue;
                        }
                        Vec3[] p1_a = vec3Spline.isEmpty() ? null : vec3Spline.get(0); //p0a.z --> slice
                        if (p1_a == null) {
                            continue;
                        }
                        floatlastx = 0;
                        floatlasty = 0;
                        floatlastx_levelslice = -1;
                        floatlasty_levelslice = -1;
                        Path2D shape2 = new Path2D.Double(Path2D.WIND_EVEN_ODD);
                        shape2.moveTo((float) (p1_a[0].x * scale + xoffs), (float) (p1_a[0].y * scale + yoffs));

                        for (Vec3[] p1_b : vec3Spline) {
                            floatlastx = (float) (p1_b[0].x * scale) + xoffs;
                            floatlasty = (float) (p1_b[0].y * scale) + yoffs;
                            shape2.lineTo(floatlastx, floatlasty);
                        }
                        if (m_HighlightedPanorama == m_FocusPanoramic - i) {
                            g2d.setColor(Color.WHITE);
                        } else {
                            g2d.setColor(color);
                        }
                        g2d.draw(shape2);
                        if (this.m_ShowNumbers) {
                            if (paintPanoramaLabel(g2d, m_FocusPanoramic - i + 1, floatlastx, floatlasty, floatlastx_levelslice, floatlasty_levelslice, colorNum)) {
                                floatlastx_levelslice = floatlastx;
                                floatlasty_levelslice = floatlasty;
                            }
                        }
                    }
                }
                //Draw panoramas after focused panorama
                int visPan = m_VisiblePanoramicCnt - m_FocusPanoramic;
                for (int i = 1; i < visPan; i++) {
                    int pano = m_FocusPanoramic + i - 1;
                    if (pano < m_SecondaryVec3Splines.size()) {
                        ArrayList<Vec3[]> vec3Spline = m_SecondaryVec3Splines.get(pano);
                        if (vec3Spline == null || vec3Spline.isEmpty()) {
                            continue;
                        }
                        Vec3[] p1_a = vec3Spline.isEmpty() ? null : vec3Spline.get(0); //p0a.z --> slice
                        if (p1_a == null) {
                            continue;
                        }
                        floatlastx = 0;
                        floatlasty = 0;
                        floatlastx_levelslice = -1;
                        floatlasty_levelslice = -1;
                        Path2D shape2 = new Path2D.Double(Path2D.WIND_EVEN_ODD);
                        shape2.moveTo((float) (p1_a[0].x * scale + xoffs), (float) (p1_a[0].y * scale + yoffs));

                        for (Vec3[] p1_b : vec3Spline) {
                            floatlastx = (float) (p1_b[0].x * scale) + xoffs;
                            floatlasty = (float) (p1_b[0].y * scale) + yoffs;
                            shape2.lineTo(floatlastx, floatlasty);
                        }
                        if (m_HighlightedPanorama == m_FocusPanoramic + i) {
                            g2d.setColor(Color.WHITE);
                        } else {
                            g2d.setColor(color);
                        }
                        g2d.draw(shape2);
                        if (this.m_ShowNumbers) {
                            if (paintPanoramaLabel(g2d, m_FocusPanoramic + i + 1, floatlastx, floatlasty, floatlastx_levelslice, floatlasty_levelslice, colorNum)) {
                                floatlastx_levelslice = floatlastx;
                                floatlasty_levelslice = floatlasty;
                            }
                        }
                    }
                }
            }
        }
        //Draw panoramic contour
        if (this.m_ShowPanContour && m_PanContourPnts != null && m_PanContourPnts.length > 0) {
            if (!colored) {
                g2d.setColor(Color.LIGHT_GRAY);
            } else {
                g2d.setColor(m_Orientation.PANORAMA_CONTOUR_TR);
            }
            g2d.setStroke(new BasicStroke(1.0f));
            Path2D cntshape = new Path2D.Double(Path2D.WIND_EVEN_ODD, m_PanContourPnts.length);
            Point2d p0a = m_PanContourPnts[0];
            double startx = p0a.x * scale + xoffs;
            double starty = p0a.y * scale + yoffs;
            cntshape.moveTo(startx, starty);
            for (int l = 1; l < m_PanContourPnts.length; l++) {
                Point2d p0b = m_PanContourPnts[l];
                cntshape.lineTo((p0b.x * scale + xoffs), (p0b.y * scale + yoffs));
            }
            cntshape.lineTo(startx, starty);
            g2d.draw(cntshape);
        }

        // Autofocus layers are drawn when at least two exist, all in one path, each labelled at
        // its last point.
        if (this.m_ShowPanoramicAutofocusLayers && m_PanLayersPnts != null && m_PanLayersPnts.length > 1) {
            if (!colored) {
                g2d.setColor(Color.LIGHT_GRAY);
            } else {
                g2d.setColor(Color.CYAN.brighter());
            }
            int last_labelx = -1;
            int last_labely = -1;
            int labelx = -1;
            int labely = -1;
            GeneralPath cntshape = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanLayersPnts.length * m_PanContourPnts.length);
            for (int i = 0; i < m_PanLayersPnts.length; i++) {
                if (m_PanLayersPnts[i] == null || m_PanLayersPnts[i].length < 2) {
                    continue;
                }
                Point2d p0_first = m_PanLayersPnts[i][0];
                cntshape.moveTo((float) (p0_first.x * scale + xoffs), (float) (p0_first.y * scale + yoffs));
                for (int j = 1; j < m_PanLayersPnts[i].length; j++) {
                    Point2d p0 = m_PanLayersPnts[i][j];
                    cntshape.lineTo((float) (p0.x * scale + xoffs), (float) (p0.y * scale + yoffs));
                }
                // For the first and last layer the spacing reference is reset so their labels are
                // always drawn; middle layers from index 2 measure from the previous layer's end.
                if (i == 0 || i == m_PanLayersPnts.length - 1) {
                    last_labelx = -1;
                    last_labely = -1;
                } else if (i > 1) {
                    Point2d p0 = m_PanLayersPnts[i - 1][m_PanLayersPnts[i - 1].length - 1];
                    last_labelx = (int) (p0.x * scale + xoffs + 0.5);
                    last_labely = (int) (p0.y * scale + yoffs + 0.5);
                }
                Point2d p0 = m_PanLayersPnts[i][m_PanLayersPnts[i].length - 1];
                labelx = (int) (p0.x * scale + xoffs + 0.5);
                labely = (int) (p0.y * scale + yoffs + 0.5);
                if (m_ShowNumbers && paintPanoramaLabel(g2d, m_FocusPanoramic + i + 1, labelx, labely, last_labelx, last_labely, colorNum)) {
                    last_labelx = labelx;
                    last_labely = labely;
                }
            }
            g2d.draw(cntshape);
        }

        // The autofocus curve on this slice is drawn as one 2-pixel polyline through the points in
        // collection order.
        if (this.m_ShowPanoramicAutofocus && m_PanAutofocusPnts != null && m_PanAutofocusPnts.length > 1) {
            if (!colored) {
                g2d.setColor(Color.LIGHT_GRAY);
            } else {
                g2d.setColor(Color.MAGENTA.brighter());
            }
            g2d.setStroke(new BasicStroke(2.0f));
            GeneralPath cntshape = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_PanAutofocusPnts.length);
            Point2d p0 = m_PanAutofocusPnts[0];
            cntshape.moveTo((float) (p0.x * scale + xoffs), (float) (p0.y * scale + yoffs));
            for (int j = 1; j < m_PanAutofocusPnts.length; j++) {
                Point2d p0b = m_PanAutofocusPnts[j];
                int labelx = (int) (p0.x * scale + xoffs + 0.5);
                int labely = (int) (p0.y * scale + yoffs + 0.5);
                cntshape.lineTo((float) (p0b.x * scale + xoffs), (float) (p0b.y * scale + yoffs));
            }
            g2d.draw(cntshape);
        }
    }

    /**
     * Draws the label when there is no previous label or when the rounded-down distance to it
     * exceeds 10 pixels; e.g. last (100,50) and new (106,58) give exactly 10, so it is skipped.
     * The text goes 5 pixels below the point.
     */
    protected boolean paintPanoramaLabel(Graphics2D g2d, int number, float ypos, float xpos, float last_ypos, float last_xpos, Color color) {
        boolean ret = false;
        String numstr = "" + number;
        if (last_ypos < 0) {
            ret = true;
        } //Draw if first number
        else {
            float deltax = last_ypos - ypos;
            float deltay = last_xpos - xpos;
            int diff = (int) (Math.sqrt(deltax * deltax + deltay * deltay));
            if (diff > 10) { 
                ret = true;
            }
        }
        if (ret) {
            CubeOrientation.paintOrdinalText(g2d, numstr, (int) ypos, (int) xpos + 5, color);
        }
        return ret;
    }

    @Override
    public void paintCursors(Graphics2D g2d, double scale, int offset_left, int offset_upper, boolean printOffset, boolean colored, boolean[] invalid) {
        if (!m_ClearView) {
            Shape oldClip = g2d.getClip();
            // When printing, overlays are clipped to the scaled image, and the previous clip is
            // restored afterwards.
            if (printOffset) {
                g2d.setClip(offset_left, offset_upper, (int) (m_Width * scale), (int) (m_Height * scale));
            }
            paintPanoramas(g2d, scale, offset_left, offset_upper, printOffset, colored);
            paintSagittals(g2d, scale, offset_left, offset_upper, printOffset, colored);
            g2d.setClip(oldClip);
            if (m_ShowNumbers) {
                // The panel number (1-based grid index, or the full-range position) goes in the
                // top right corner when several panels are shown or a full range is printed.
                if (m_VisibleCnt > 1 || m_FullRangePrint) {
                    String numstr;
                    if (m_FullRangePrint) {
                        numstr = "" + this.m_FullRangePrintPosition;
                    } else {
                        numstr = "" + (m_Focus + m_Position + 1);
                    }
                    int width = g2d.getFontMetrics().stringWidth(numstr);
                    Color color = (colored ? m_Orientation.AXIAL : Color.DARK_GRAY);
                    int xpos, ypos;
                    if (printOffset) {
                        xpos = (int) (m_Width * scale + 0.5) + offset_left - 8;
                        ypos = offset_upper + 15;
                    } else {
                        xpos = m_Painter.getWidth() - 8;
                        ypos = 15;
                    }
                    CubeOrientation.paintOrdinalText(g2d, numstr, xpos - width, ypos, color);
                }
                // The value under the mouse is shown only on screen, in the lower right corner.
                if (m_MouseOn && !printOffset) {
                    CubeOrientation.paintHUText(g2d, m_HU, m_Painter.getWidth() - 61, m_Painter.getHeight() - 31);
                }
            }
        }
    }

    protected void paintAnnotations(boolean paintNumbers, boolean colored) {
        //Lengths
        for (int i = 0; i < m_Lengths.size(); i++) {
            // Each annotation type draws itself onto the plan image at the current scale.
            m_Lengths.get(i).drawOnImage(m_PlanImage, paintNumbers, m_ScaleFactor, colored, false);
        }
        //Angles
        for (int i = 0; i < m_Angles.size(); i++) {
            m_Angles.get(i).drawOnImage(m_PlanImage, paintNumbers, m_ScaleFactor, colored, false);
        }
        //Texts
        for (int i = 0; i < m_Texts.size(); i++) {
            m_Texts.get(i).drawOnImage(m_PlanImage, paintNumbers, m_ScaleFactor, colored, false);
        }
        //2D regions of interest
        for (int i = 0; i < m_2DROIs.size(); i++) {
            m_2DROIs.get(i).drawOnImage(m_PlanImage, m_WDir, m_HDir, paintNumbers, m_ScaleFactor, colored, false);
        }
    }

    @Override
    public double getFullRangeInMM() {
        // Full depth along Z in millimetres; e.g. 400 slices of 0.25 mm give 100 mm.
        return (m_Orientation.getSize(m_Dir) * m_PixelSize_mm);
    }
    
    private Vector<Point2d> optimizeLines(Vector<Point2d> points_list){
        Vector<Point2d> lines = new Vector<Point2d>();
        // Empty input gives an empty list, and a single point is returned as the same vector.
        if(points_list == null || points_list.size() == 0) return lines;
        if(points_list.size() == 1){
            return points_list;
        }
        Point2d cp = null;
        double cp_dist = 0;
        Point2d best_p = null;
        // Consecutive points whose y differs from the previous one by less than 3 form one run.
        // From each run the point with x closest to m_Slice is kept. E.g. (10,5),(12,6),(20,20)
        // with slice 11 keeps (10,5), because a tie does not replace it, and then (20,20).
        for(int k=0; k<points_list.size(); k++){
            if(cp == null){
                cp = points_list.get(k);
                cp_dist = Math.abs(cp.x - m_Slice);
                best_p = cp;
                continue;
            }
            Point2d new_cp = points_list.get(k);
            double new_dist = Math.abs(new_cp.x - m_Slice);
            if(Math.abs(cp.y - new_cp.y) < 3){
                if(new_dist < cp_dist){
                    best_p = new_cp;
                    cp_dist = new_dist;
                }
                cp = new_cp;
            }
            else{
                lines.add(best_p);
                cp = new_cp;
                best_p = new_cp;
                cp_dist = new_dist;
            }
        }
        if(best_p != null) lines.add(best_p);
        return lines;
    }

    private Vector<Point2d> calcPanIntersections(ArrayList<Vec3[]> levels3D){
        Vector<Point2d> intersections = new Vector<Point2d>();
        for(int i=0; i< levels3D.size(); i++){
            Vec3[] vec3_arr = levels3D.get(i);
            // Takes the first Vec3 of entries within 1.5 of the current slice in z, dropping exact
            // duplicate x,y values, and then thins the result with optimizeLines.
            if( Math.abs(vec3_arr[0].z - m_Slice) < 1.5 ){ //Check rounding error
                Point2d cp = new Point2d(vec3_arr[0].x, vec3_arr[0].y);
                if(!intersections.contains(cp)){
                    intersections.add(cp);
                }
            }	
        }
        return optimizeLines(intersections);
    }

    //Projects the autofocus layers and collects the autofocus curve points lying on the current slice
    private void calcPanIntersections3D(){
        // Both results are cleared first, so stale overlays vanish when autofocus is off or its
        // data is missing.
        m_PanAutofocusPnts = null;
        m_PanLayersPnts = null;
        if(m_ActionController.getPanoramicAutofocus(m_ModuleKey) && m_PanAutofocusLayers != null && m_PanAutofocusPlane != null && 
                !m_PanAutofocusLayers.isEmpty() && !m_PanAutofocusLayers.get(0).isEmpty()){
            // Each layer is projected to 2D by keeping the first Vec3's x and y.
            m_PanLayersPnts = new Point2d[m_PanAutofocusLayers.size()][];
            for(int i=0; i< m_PanAutofocusLayers.size(); i++){
                ArrayList<Vec3[]> levels3D = m_PanAutofocusLayers.get(i);	
                m_PanLayersPnts[i] = new Point2d[levels3D.size()];
                for(int j=0; j< levels3D.size(); j++){
                    Vec3[] vec3_arr = levels3D.get(j);
                    m_PanLayersPnts[i][j] = new Point2d(vec3_arr[0].x, vec3_arr[0].y);
                }
            }
            ArrayList<Point2d> intersections = new ArrayList<Point2d>();
            for(ArrayList<Vec3[]> line_segment_arr : m_PanAutofocusPlane){
                // The plane's z values count from the range start; e.g. slice 130 with m_Min 100
                // gives 31, and entries with z strictly between 30 and 32 are collected.
                int round_slice = m_Slice - m_Min + 1;	
                for(int i=0; i< line_segment_arr.size(); i++){
                    if( Math.abs(line_segment_arr.get(i)[0].z - round_slice) < 1 ){
                        Vec3[] vec3_arr = line_segment_arr.get(i);
                        intersections.add(new Point2d(vec3_arr[0].x, vec3_arr[0].y));
                    }	
                }
            }
            m_PanAutofocusPnts = new Point2d[intersections.size()];
            for(int k=0; k<intersections.size(); k++){
                m_PanAutofocusPnts[k] = intersections.get(k);
            }
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void debugPanel(String str) {
    }
}
