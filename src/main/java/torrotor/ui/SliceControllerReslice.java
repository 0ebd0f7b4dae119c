/*
 * Panoramic slice controller that shows a main view and a five-panel cut view, and rebuilds its
 * panoramic curve whenever control points are edited or the perspective changes.
 * createNewPanoramicCurve orients the points with checkPointOrientation, builds a PanoramicCurve
 * with the default thickness and makes it current. It then recalculates sections from the default
 * distance and width, selects the middle section in the cut view and, unless m_IgnoreDB is set,
 * hands the curve list to the ImageController. setPerspective switches the orientation rule and
 * rebuilds the curve from the current curve's middle control points.
 */
package torrotor.ui;

import java.awt.Point;
import java.util.LinkedList;

import javax.swing.JFrame;

import torrotor.module.ImageController;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SliceControllerPan;
import torrotor.panoramic.SliceView;

import ralradex.tools.RxTimeTools;

/**
 * Slice controller used to show slices in panoramic.
 */
public class SliceControllerReslice extends SliceControllerPan {

    public static int AXIAL = 1;
    public static int SAGITTAL = 2;
    public static int CORONAL = 3;
    /**
     * Selects the orientation rule in checkPointOrientation; values other than the three constants
     * leave point lists unreversed.
     */
    private int m_Perspective = AXIAL;

    // ========================================
    // Default parameters
    // ========================================
    /**
     * Panoramic curve thickness.
     */
    protected double m_DefaultPanThickness = 6.4;

    /**
     * Distance between panoramic sections.
     */
    protected double m_DefaultPanDistance = 2.0;

    /**
     * Distance between cut slices.
     */
    protected double m_DefaultSecDistance = 2.0;

    /**
     * Default section width.
     */
    protected double m_DefaultSecWidth = 30.0;

    // ========================================
    // Instance initializing
    // ========================================
    /**
     * Creates new SliceController.
     *
     * @param imageController
     * @param volume
     * @param frame
     * @param measureMode
     */
    public SliceControllerReslice(ImageController imageController, CubeOrientation volume, JFrame frame,
            boolean measureMode) {
        super(imageController, "RS", frame, volume);
    }

    /**
     * Sets default views.
     */
    @Override
    protected void setDefaultViews() {
        SliceView mainView = new SliceView("RCA");
        m_SliceViews.put("RCA", mainView);
        SliceView cutView = new SliceView("RCC");
        // The cut view lays out five panels in one row, with focus on index 2, the middle one.
        cutView.setGridPanelCnt(5);
        cutView.setGridRowCnt(1);
        cutView.setGridFocus(2);
        m_SliceViews.put("RCC", cutView);
    }

    // ========================================
    // Panoramic curves
    // ========================================
    @Override
    public void editCurrentPanoramic(LinkedList<Point> ctrlPoints) {
        // Editing builds and appends a new curve from the points rather than changing the existing
        // one.
        createNewPanoramicCurve(ctrlPoints);
    }

    @Override
    public void createNewPanoramicCurve(LinkedList<Point> ctrlPoints) {
        // With fewer than two points no curve is built, and the steps below work on the curve that
        // is already current.
        if (ctrlPoints.size() > 1) {
            checkPointOrientation(ctrlPoints);
            String id = RxTimeTools.getTimeStamp();
            PanoramicCurve curve = new PanoramicCurve(id, false, m_PixelSize);
            curve.setThickness(m_DefaultPanThickness);
            curve.createPanoramicCurve(ctrlPoints);
            m_PanoramicCurves.addLast(curve);
            m_CurrentPanoramicCurve = curve;
        }

        fireSliceChangeEvent(5, false);
        m_Sections = calculateSections(m_DefaultSecDistance, m_DefaultSecWidth);
        m_CurrentPanoramicCurve.setSectionParameters(m_DefaultSecDistance, m_DefaultSecWidth);
        fireSliceChangeEvent(4, false);
        // Picks the middle section; e.g. 15 sections select index 7.
        sliceChange(m_Sections.size() / 2, "RCC", false);

        if (!m_IgnoreDB) {
            m_ImageController.setPanoramicCurves(m_PanoramicCurves);
            m_ImageController.setCurrentPanoramic(m_PanoramicCurves.size() - 1);
        }

    }

    /**
     * Checks and adjust given point list to orientation.
     *
     * @param ctrlPoints
     *      point list.
     */
    @Override
    public void checkPointOrientation(LinkedList<Point> ctrlPoints) {
        if (ctrlPoints.size() > 1) {

            int cnt = ctrlPoints.size() - 1;
            double beginX = ctrlPoints.get(0).getX();
            double beginY = ctrlPoints.get(0).getY();
            double endX = ctrlPoints.get(cnt).getX();
            double endY = ctrlPoints.get(cnt).getY();
            double difX = Math.abs(endX - beginX);
            double difY = Math.abs(endY - beginY);
            boolean swap = false;

            // The list is reversed when it runs against the expected direction along its dominant
            // axis, judged only by its first and last points. E.g. axial (100,50) to (10,60) has
            // difX 90, which exceeds difY 10, and beginX>endX, so the list is reversed to start at
            // (10,60). Equal differences never cause a swap.
            if (m_Perspective == AXIAL || m_Perspective == SAGITTAL) {
                swap = (beginX > endX && difX > difY || beginY < endY && difX < difY);
            } else if (m_Perspective == CORONAL) {
                swap = (beginX > endX && difX > difY || beginY > endY && difX < difY);
            }

            if (swap) {
                // A snapshot is needed because set overwrites the list in place while reading from
                // the opposite end.
                Object[] pa = ctrlPoints.toArray();
                for (int n = 0; n < pa.length; n++) {
                    ctrlPoints.set(n, (Point) pa[cnt - n]);
                }
            }
        }

    }

    // ========================================
    // Other properties
    // ========================================
    public void setPerspective(int p) {
        if (p != m_Perspective) {
            m_Perspective = p;

            // Rebuilding applies the new perspective's orientation rule and relies on a current
            // curve being present.
            createNewPanoramicCurve(m_CurrentPanoramicCurve.getMiddleCtrlPoints());
        }
    }

    /**
     * Sets default section width.
     */
    public void setDefaultSectionWidth(double width) {
        m_DefaultSecWidth = width;
    }
}
