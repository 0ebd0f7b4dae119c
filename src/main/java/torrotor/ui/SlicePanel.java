/*
 * Shows one planar cut through a volume cube in a Swing painter, along X, Y or Z as chosen from
 * the module key, and turns mouse input into measurements, ROIs, crop boxes, slice moves and
 * segmentation brush strokes. Controller events for slices, models and action modes update shared
 * fields such as the slice index, pixel size, grid distances, crop box and jaw overlays, then
 * regenerate the image or only repaint. While generation is off they set m_SliceGenerationNeeded
 * instead, and generate catches up later. Painting is layered: paintPanel draws a cached scaled
 * image built by generateScaleCopy, and paintOverlay adds tool overlays, grid lines, readouts and
 * the title. Screen points become voxels through mapPointFromScreenToVoxel, which
 * projectVoxelPointToScreen inverts for marker drawing.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.implant.ModelChangeEvent;
import belsatec.res.img.ResImg;

import renvitec.res.ImagingLabels;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ModelChangeEvent3D;
import torrotor.event.SliceChangeEvent;
import torrotor.implant.STLImplant2D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.LevelSetScreenRepaintCallback;
import torrotor.module.LevelSetSegmentation;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceView;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;

/**
 * Implements a view from top to bottom, left to right,
 * or front to rear of the dataset.
 */
public class SlicePanel extends AbstractSlicePanel {

    private int m_SliceW;
    private int m_SliceH;

    public boolean m_MeasureLength = true;
    CAnnotation m_NewAnnotation;
    boolean m_InAnnotation = false;

    //--- Regeneration of crop area
    private final Semaphore m_RegenSemaphore = new Semaphore(1, true);
    private long m_TImageStamp;
    private long m_RegenImageStamp;
    /**
     * Crop rectangle in screen pixels relative to the image offsets. It is copied from the
     * controller in the type 26 slice event, with any negative width or height flipped so the
     * origin is the top-left corner. handleMouseMove hit-tests its handles and paintOverlay draws
     * it.
     */
    private double m_CropOriginX;
    private double m_CropOriginY;
    private double m_CropH;
    private double m_CropW;

    /**
     * Grid state of the two crossing modules, the width one drawn as vertical lines and the height
     * one as horizontal lines. It holds how many parallel slices they show and their spacing in
     * voxels. The spacing is the controller distance in millimetres divided by m_PixelSize_mm, so
     * 2.0 mm at 0.25 mm per voxel gives 8.
     */
    protected int m_VisibleCntW = 1;
    protected int m_VisibleCntH = 1;
    protected double m_DistanceW;
    protected double m_DistanceH;

    /**
     * Visibility flags switched by CURSOR_SHOW and ALL_CURSOR_SHOW events. A focus line is drawn
     * across the whole panel only when m_ShowWCursor or m_ShowHCursor is set for its direction.
     * The other grid lines need both that flag and the matching m_ShowAll flag; otherwise only
     * short stubs between the outer and inner rectangles are drawn.
     */
    protected boolean m_ShowWCursor = true;
    protected boolean m_ShowHCursor = true;
    protected boolean m_ShowAllWCursors = true;
    protected boolean m_ShowAllHCursors = true;

    /**
     * Set by JAW_SEGMENTATION events. While true, paintJawSegmentationResults draws the tracking
     * centres and cut images, and paintMarkerPoints and paintJawSegmentations return at once, so
     * the two marker sets are never painted together.
     */
    private boolean m_JawSegmentationMode = false;
    /**
     * Last mouse position in painter pixels minus BORDER, updated on press, drag, release and
     * move. The brush circles in paintOverlay are centred on it.
     */
    private Point m_CurrentMousePos = new Point(0, 0);

    /**
     * The tracking centre points come from JawTrackingController and are shown only in jaw
     * segmentation mode. The plain marker points below are shown only outside that mode.
     */
    private JawTrackingController.Markers2D m_UpperJawTrackingMarkerPoints;
    private JawTrackingController.Markers2D m_LowerJawTrackingMarkerPoints;
    private JawTrackingController.Markers2D m_UpperMarkerPoints;
    private JawTrackingController.Markers2D m_LowerMarkerPoints;
    /**
     * Slice cuts of the limiting volume and of the upper and lower jaw segmentations.
     * modelChangePerformed builds them for the current m_Slice and mirror signs. They are cleared
     * when jaw segmentation ends or when the type 22/23 slice event reaches this cube.
     */
    private BufferedImage m_JawTrackingLimitingImage;
    private BufferedImage m_JawTrackingUpperSegmentationImage;
    private BufferedImage m_JawTrackingLowerSegmentationImage;
    /**
     * Projected jaw meshes for this slice. Several events set this to null, and
     * paintJawSegmentations skips it in that case.
     */
    private Vector<STLImplant2D> m_SegmentedJaws = new Vector<STLImplant2D>();
    /**
     * Outline colours of the jaw limiting brush circle and the tooth segmentation brush circle
     * drawn in paintOverlay.
     */
    private Color m_JawLimitCircleColor = new Color(153, 52, 55);
    private Color m_ToothSegmentationCircleColor = new Color(153, 0, 153);

    /**
     * Voxel coordinates under the mouse in this panel's unrotated frame. handleMouseMove rounds
     * them, and paintCursors prints them as x;y;z when a single slice is shown.
     */
    private int m_CoordX;
    private int m_CoordY;
    private int m_CoordZ;

    /**
     * Crop start and size, each kept twice. The data form is (screen - offset) * zoom / scale
     * minus the orientation crop offset; the screen form is in pixels. handleCropDrag fills them
     * and passes them on through setCropInit and setCropDx.
     */
    double m_InitCropX;
    double m_InitCropY;
    double m_InitCropScreenX;
    double m_InitCropScreenY;
    double m_CropX;
    double m_CropY;
    double m_CropScreenX;
    double m_CropScreenY;
    /**
     * Hover state from handleMouseMove: m_CropDrag when the mouse is inside the crop box away from
     * its edges, m_CropResize when it is on a corner handle. Both are reset on every move. In
     * handleMousePress they decide whether a crop press moves the box, resizes it or starts a new
     * one.
     */
    boolean m_CropResize;
    boolean m_CropDrag;
    /**
     * Fixed anchor for the crop gesture, in painter pixels. It is the hover point for a move, or
     * the corner opposite the grabbed handle for a resize.
     */
    double m_CropResizeX;
    double m_CropResizeY;
    int m_Pdy1;
    int m_Pdx2;
    int m_Pdy2;
    int m_Psx1;
    int m_Psy1;
    int m_Psx2;
    int m_Psy2;


    /**
     * Constructs the slice panel.
     *
     * @param orientation the data orientation in this panel
     * @param C2DInterface the main UI
     * @param actionController the action controller
     * @param imageController the image manager
     * @param position the position of this panel in the grid
     * @param moduleKey     The module key
     * @param color the panel color
     * @param isManiPan the manipulation panel flag
     */
    public SlicePanel(CubeOrientation orientation, AbstractUI C2DInterface,
            ActionController actionController, ImageController imageController, int position, String moduleKey, Color color, boolean isManiPan) {
        super(actionController, imageController, moduleKey, C2DInterface, position, orientation, isManiPan);
        m_ShowTitle = true;
        m_ActionController = actionController;

        // The slice direction and title follow the module key: sagittal cuts along X, coronal
        // along Y and axial along Z. The axial test stands apart from the first pair, so an axial
        // match overrides an earlier one. A key matching none of them leaves m_Dir and m_Title
        // unchanged here.
        if (Constant3D.sagittalModule(this.m_ModuleKey)) {
            m_Dir = CubeOrientation.DIR_X;
            m_Title = ResImg3D.L_SAGITTAL + "(X)";
        } else if (Constant3D.coronalModule(this.m_ModuleKey)) {
            m_Dir = CubeOrientation.DIR_Y;
            m_Title = ResImg3D.L_CORONAL + "(Y)";
        }
        if (Constant3D.axialModule(this.m_ModuleKey)) {
            m_Dir = CubeOrientation.DIR_Z;
            m_Title = ResImg3D.L_AXIAL + "(Z)";
        }

        m_Color = color;

        // set regeneration semaphore 
        try {
            // Takes the semaphore's single permit at construction, so any later acquire on it
            // waits for a release. If the thread is interrupted here the exception is ignored, and
            // the permit then stays free.
            m_RegenSemaphore.acquire();
        } catch (InterruptedException e) {

        }

    }

    /**
     * Set the size of the mouse brush while tooth segmentation.
     * @param brushSize 
     */
    @Override
    protected void changeToothSegmentationBrush(int brushSize) {
        // The brush size is scaled by 0.1 before it reaches the controller, so a size of 25 sets a
        // control radius of 2.5. Outside level-set mode the value is ignored, but the painter is
        // still repainted so the brush circle follows.
        if (m_CurrentActionMode == LEVELSET_SEGMENTATION_ACTION_MODE) {
            m_ActionController.getLevelSetSegmentationController().modifyControlRadius(0.1 * brushSize);
        }
        m_Painter.repaint();
    }

    //-------------------------------------------------------------------------
    /**
     * Fits the scale factor and the image offsets to the painter size.
     *
     * @return true if the scale factor changed
     */
    @Override
    public boolean setScale() {


        // Picks the smaller of the two fit factors so the whole slice fits the zoomed painter,
        // then centres it. A 300x100 slice in a 600x400 painter at zoom 1 gives a width factor
        // near 2 and a height factor near 4, each reduced by the border. The width factor wins,
        // and the unused height is split evenly above and below. The method returns true only when
        // the factor changes, but the offsets are recomputed on every call that passes the guard.
        boolean scaleChanged = false;
        Dimension pdim = m_Painter.getSize();
        // With no painter width yet, or an empty slice, nothing is computed and the previous scale
        // and offsets stay in effect.
        if (pdim.getWidth() <= 0.0 || m_Width <= 0) {
            return scaleChanged;
        }

        // The zoom multiplies the painter size before the border is removed. A zoom above 1
        // therefore makes the image larger than the panel, and the offsets below become negative.
        double factorW = (pdim.width * m_ZoomFactor - 2 * BORDER) / (double) m_Width;
        double factorH = (pdim.height * m_ZoomFactor - 2 * BORDER) / (double) m_Height;


        if (factorW >= factorH) {

            if (m_ScaleFactor != factorH) {
                m_ScaleFactor = factorH;
                scaleChanged = true;
            }
        } else {
            if (m_ScaleFactor != factorW) {
                m_ScaleFactor = factorW;
                scaleChanged = true;
            }

        }

        // The offsets centre the scaled image inside BORDER, rounding half up. Every
        // screen-to-image conversion in this class subtracts them before dividing by
        // m_ScaleFactor.
        m_Xoffset = (int) ((pdim.width - 2 * BORDER - m_Width * m_ScaleFactor) / 2.0 + 0.5) + BORDER;
        m_Yoffset = (int) ((pdim.height - 2 * BORDER - m_Height * m_ScaleFactor) / 2.0 + 0.5) + BORDER;

        return scaleChanged;


    }

    /**
     * Reads the slice state from the controller and optionally regenerates the image.
     *
     * @param source the slice controller
     * @param renew whether the image is regenerated
     */
    protected void generate(Object source, boolean renew) {
        // Pulls the whole slice state from the controller. The type 38 slice event runs this
        // catch-up path after earlier events only set m_SliceGenerationNeeded. An unsized painter
        // returns before anything is read, which leaves the flag set.
        if ((m_Painter.getWidth() <= 0) || (m_Painter.getHeight() <= 0)) {
            return;
        }

        SliceController controller = (SliceController) source;
        m_PixelSize_mm = controller.getPixelSize();
        SliceView sliceView = controller.getSliceView(m_ModuleKey);
        m_Focus = sliceView.getGridFocus();
        m_VisibleCnt = sliceView.getGridPanelCnt();
        // Distances arrive in millimetres and are kept in voxels. The grids of the width and
        // height modules below are read the same way, so the crossing lines of the other panels
        // can be drawn here.
        m_Distance = controller.getDistance(m_ModuleKey) / m_PixelSize_mm;

        SliceView sliceViewW = controller.getSliceView(Constant3D.getWidthModule(m_ModuleKey));
        m_FocusW = sliceViewW.getGridFocus();
        m_VisibleCntW = sliceViewW.getGridPanelCnt();
        m_DistanceW = controller.getDistance(Constant3D.getWidthModule(m_ModuleKey)) / m_PixelSize_mm;

        SliceView sliceViewH = controller.getSliceView(Constant3D.getHeightModule(m_ModuleKey));
        m_FocusH = sliceViewH.getGridFocus();
        m_VisibleCntH = sliceViewH.getGridPanelCnt();
        m_DistanceH = controller.getDistance(Constant3D.getHeightModule(m_ModuleKey)) / m_PixelSize_mm;
        
        m_FocusSlice = controller.getCurrentSlice(m_ModuleKey);
        m_Thickness = controller.getThickness(m_Position, m_ModuleKey);

        // A panel's slice is the focus slice plus its grid position times the rounded distance.
        // Focus 120, position 2 and a distance of 7.6 voxels give 120 + 2 * 8 = 136.
        setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));
        setScale();
        if (renew) {
            regenerate(true);
        }
        // The flag is cleared last, after the slice and scale are in place, so it drops only once
        // the panel matches the controller.
        m_SliceGenerationNeeded = false;

    }

    @Override
    public String getModuleKey() {
        return m_ModuleKey;
    }

    /**
     * Reacts to tool mode switches. Most branches set m_CurrentActionMode and the cursor, then
     * repaint; the cursor, mirror and cube branches only change display state. A mode switched off
     * falls back to BASIC, except CROP, which restores m_PreviousActionMode.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent e) {
        super.actionModeChangePerformed(e);

        // Any mode change forces paintPanel to rebuild the cached scaled image on the next paint.
        m_ResetScaleCopy = true;

        int type = e.getID();
        boolean state = e.on();

        if (type == ActionModeChangeEvent.DATA_EDITING) {
           
            if (state) {
                // Only the cube named by the event gets mouse activity and the orientation's
                // reset-rotation mode. Other cubes lose mouse activity while editing is on.
                if (e.eventForThisCube(m_CubeId)) {
                    m_Painter.setMouseActivity(m_CubeId, state);
                    ((CrossCubeOrientation) m_Orientation).setResetOrientationRotationMode(state);
                } else {
                    m_Painter.setMouseActivity(m_CubeId, false);
                }
                m_CurrentActionMode = DATA_EDITING;
                
            } else {
                m_Painter.setDefaultMouseState();
                m_CurrentActionMode = BASIC;
                ((CrossCubeOrientation) m_Orientation).setResetOrientationRotationMode(state);
            }

        } else if (type == ActionModeChangeEvent.MIRROR) {
            String moduleKey = e.getModuleKey();
            if (this.m_ModuleKey.equals(moduleKey)) {
                // Axial panels mirror vertically and the others horizontally. The event state is
                // negated before it is passed on.
                if (Constant3D.axialModule(this.m_ModuleKey)) {
                    mirrorHeightDir(!state);
                } else {
                    mirrorWidthDir(!state);
                }
            }
        } else if (type == ActionModeChangeEvent.CROP) {
            // Entering crop mode drops the cached view and returns to an unmirrored layout at zoom
            // 1 that keeps the current slice. It regenerates only if the scale changed or a mirror
            // was active, so the crop box is set on unmirrored data at zoom 1.
            if (state) {
                m_CurrentActionMode = CROP;
                m_LastView = null;
                if (setDefaultSize(true) || (m_WDir != 1 || m_HDir != 1)) {
                    m_WDir = 1;
                    m_HDir = 1;
                    regenerate(true);
                }
            } else {
                // Leaving crop mode restores whichever mode was active before it.
                m_Painter.setCursor(DEFAULT_CURSOR);
                m_CurrentActionMode = m_PreviousActionMode;
                m_Painter.repaint();
            }
        } else if (type == ActionModeChangeEvent.CURSOR_SHOW) {
            // The event names the module whose lines are toggled. getWidthModule and
            // getHeightModule map this panel's key to the modules drawn as vertical and horizontal
            // lines. A key matching neither leaves both flags as they were.
            String moduleKey = e.getModuleKey();
            if (moduleKey.equals(getWidthModule())) {
                m_ShowWCursor = state;
            } else if (moduleKey.equals(getHeightModule())) {
                m_ShowHCursor = state;
            }
            m_Painter.repaint();
        } else if (type == ActionModeChangeEvent.ALL_CURSOR_SHOW) {
            String moduleKey = e.getModuleKey();
            if (moduleKey.equals(getWidthModule())) {
                m_ShowAllWCursors = state;

            } else if (moduleKey.equals(getHeightModule())) {
                m_ShowAllHCursors = state;

            }
            m_Painter.repaint();
        } else if (type == ActionModeChangeEvent.SHOW_CUBE) {
            if (e.eventForThisCube(m_CubeId)) {
                m_Painter.setVisibility(m_CubeId, state);
                m_Painter.repaint();
            }
        } else if (type == ActionModeChangeEvent.JAW_SEGMENTATION) {
            // Turning jaw segmentation off drops the cut images and tracking centres. The marker
            // points used outside the mode are kept.
            m_JawSegmentationMode = state;
            if (!state) {
                m_JawTrackingLimitingImage = null;
                m_JawTrackingUpperSegmentationImage = null;
                m_JawTrackingLowerSegmentationImage = null;
                m_UpperJawTrackingMarkerPoints = null;
                m_LowerJawTrackingMarkerPoints = null;
                m_Painter.repaint();
            }
        } else if (type == ActionModeChangeEvent.JAW_TRACKING_MARKER_SELECTION) {
            if (state == true) {
                m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = JAW_TRACKING_MARKER_SELECTION;
                // Marker selection, seed point adding and the two brush modes all release any
                // active annotation through activateObject(null, false), so clicks reach the tool
                // instead of an object.
                activateObject(null, false);

            } else {
                m_CurrentActionMode = BASIC;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
            m_Painter.repaint();
        } else if (type == ActionModeChangeEvent.JAW_SEGMENTATION_LIMITING) {
            if (state) {
                m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = JAW_SEGMENTATION_LIMITING;
                activateObject(null, false);
                // The select cursor is replaced by the empty cursor at once. paintOverlay draws
                // the brush circle only while the painter cursor equals emptyCursor.
                m_Painter.setCursor(emptyCursor);
            } else {
                m_CurrentActionMode = BASIC;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
            m_Painter.repaint();
        } else if (type == ActionModeChangeEvent.JAW_SEGMENTATION_SEED_POINT_ADDING) {
            if (state) {
                m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = JAW_TRACKING_SEED_POINT_ADDING;
                activateObject(null, false);
            } else {
                m_CurrentActionMode = BASIC;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
            m_Painter.repaint();
        } else if (type == ActionModeChangeEvent.TOOTH_SEGMENTATION) {
            if (state) {
                m_Painter.setCursor(ResImg.getCursor("c_select_object.gif"));
                m_CurrentActionMode = LEVELSET_SEGMENTATION_ACTION_MODE;
                activateObject(null, false);
                m_Painter.setCursor(emptyCursor);
            } else {
                m_CurrentActionMode = BASIC;
                m_Painter.setCursor(DEFAULT_CURSOR);
            }
            m_Painter.repaint();
        }



        // Cross rotation is allowed only in BASIC and level-set modes. It is recomputed after
        // every event addressed to this cube.
        if (e.eventForThisCube(m_CubeId)) {
            ((CrossCubeOrientation) m_Orientation).setCrossRotationMode(m_CurrentActionMode == BASIC
                    || m_CurrentActionMode == LEVELSET_SEGMENTATION_ACTION_MODE, true);
        }
    }

    /**
     * Dispatches controller slice events by numeric type. Most branches follow one rule: when
     * isGenerationState() is true the image is regenerated or the panel repainted at once.
     * Otherwise m_SliceGenerationNeeded is set so that generate catches up later.
     */
    @Override
    public void sliceChangePerformed(SliceChangeEvent e) {
        super.sliceChangePerformed(e);

        int type = e.getID();
        boolean state = e.getChangeState();
        int cubeId = e.getCubeId();

        // Runs the deferred generation, but only when generation is possible and an earlier event
        // asked for it.
        if (type == 38) {
            if (isGenerationState() && m_SliceGenerationNeeded) {
                generate(e.getSource(),true);
            }
        } else if (type == 18) {
            // Cube 1 is shown only when its image exists. The lower panel of a side-by-side
            // compare also ties cube 0 to that image.
            m_Painter.setVisibility(1, m_ImageController.imageAvailable(1));
            if (Constant3D.keyOfCompareSideBySideLower(this.m_ModuleKey)) {
                m_Painter.setVisibility(0, m_ImageController.imageAvailable(1));
            }
            // New data resets mirroring, pixel size and thickness, then applies the default size,
            // which also puts the slice in the middle of the depth.
            m_WDir = 1;
            m_HDir = 1;

            SliceController control = (SliceController) e.getSource();
            m_PixelSize_mm = control.getPixelSize();
            m_Thickness = control.getThickness(m_Position, m_ModuleKey);
            setDefaultSize();
            
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (type == 28) {

            if (isGenerationState()) {

                // A painter resize regenerates only when the fit factor changed. Otherwise the
                // cached image still fits, and a repaint is enough.
                if (setScale()) {
                    regenerate(true);
                } else {
                    m_Painter.repaint();
                }
            } else {
                m_SliceGenerationNeeded = true;
            }


        } else if (type == 12) {
            // Thickness events for other modules are ignored.
            if (!m_ModuleKey.equals(e.getKey())) {
                return;
            }
            m_Thickness = ((SliceController) (e.getSource())).getThickness(m_Position, m_ModuleKey);


            if (isGenerationState()) {
                regenerate(true);

            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (type == 11) {
            
            if (isGenerationState()) {
                SliceController sliceController = (SliceController) e.getSource();
                double distance = sliceController.getDistance(m_ModuleKey);
                boolean regenerate = false;
                boolean repaint = false;
                // This module's own slice distance is applied only while state is false. It moves
                // the slice for every grid position and invalidates the cached view. Changes in
                // the crossing modules' distances only move drawn lines, so they need just a
                // repaint.
                if ((distance != m_Distance) && !state) {
                    m_Distance = distance / m_PixelSize_mm;
                    m_LastView = null;
                    m_FocusSlice = sliceController.getCurrentSlice(m_ModuleKey);
                    setSlice(m_FocusSlice + m_Position * (int) (m_Distance + 0.5));
                    regenerate = true;
                }
                double distanceH = sliceController.getDistance(Constant3D.getHeightModule(m_ModuleKey));
                if (distanceH != m_DistanceH) {
                    m_DistanceH = distanceH / m_PixelSize_mm;
                    repaint = true;
                }
                double distanceW = sliceController.getDistance(Constant3D.getWidthModule(m_ModuleKey));
                if (distanceW != m_DistanceW) {
                    m_DistanceW = distanceW / m_PixelSize_mm;
                    repaint = true;
                }
                if (regenerate) {
                    regenerate(true);
                } else if (repaint) {
                    m_Painter.repaint();
                }
            } else {
                m_SliceGenerationNeeded = true;
            }
    } else if (type == 22 || type == 23) {
            // Annotations and jaw overlays are cleared only in the panel under the mouse or at
            // grid position 0. The image is then regenerated with false passed to regenerate.
            if (e.eventForThisCube(m_CubeId) && (m_MouseOn || m_Position == 0)) {
                clearAnnotations();
                m_JawTrackingLimitingImage = null;
                m_JawTrackingUpperSegmentationImage = null;
                m_JawTrackingLowerSegmentationImage = null;
                m_SegmentedJaws=null;
                if (isGenerationState()) {
                    regenerate(false);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (type == 19) {
            if (isGenerationState() && m_CubeId == 0) {
            }
            if (e.eventForThisCube(m_CubeId)) {
                if (isGenerationState()) {
                    regenerate(true);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }
        } else if (type == 20) {
            // Cube id 0 resets this panel and stops generation. Any other id hides that cube, and
            // stops generation only in the panel that shows it; the lower compare panel also hides
            // cube 0 and resets its image.
            if (cubeId == 0) {
                m_WDir = 1;
                m_HDir = 1;
                resetImage();
                m_GenerationState = false;
            } else {
                if (m_CubeId == cubeId) {
                    if (Constant3D.keyOfCompareSideBySideLower(m_ModuleKey)) {
                        m_WDir = 1;
                        m_HDir = 1;
                        resetImage();
                        m_Painter.setVisibility(0, false);
                    }
                    m_GenerationState = false;
                }
                m_Painter.setVisibility(cubeId, false);
                m_Painter.repaint();
            }
        } else if (type == 21) {
            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (type == 2) {
            // Slice moves for this module always reach the first grid panel, and reach the others
            // only when state is false. State true is passed to regenerate as false.
            if (e.getKey().equals(m_ModuleKey) && ( m_Position == 0 || !state)) {
                if (isGenerationState()) {
                    SliceController sliceController = (SliceController) e.getSource();
                    m_FocusSlice = sliceController.getCurrentSlice(m_ModuleKey);
                    setSlice(m_FocusSlice + m_Position * (int) (sliceController.getDistance(m_ModuleKey) / m_PixelSize_mm + 0.5));
                    regenerate(!state);
                } else {
                    m_SliceGenerationNeeded = true;
                }
            }

        } else if (type == 26) {
            // The crop box is copied only when state is false. A negative size means the box was
            // drawn leftwards or upwards: origin 200 with width -50 becomes origin 150 with width
            // 50.
            SliceController controller = (SliceController) (e.getSource());
            if (!state) {
                m_CropOriginX = controller.getScreenCropOriginX(m_Dir);
                m_CropOriginY = controller.getScreenCropOriginY(m_Dir);
                m_CropH = controller.getScreenCropHeight(m_Dir);
                m_CropW = controller.getScreenCropWidth(m_Dir);
                if (m_CropW < 0.0) {
                    m_CropOriginX += m_CropW;
                    m_CropW = -m_CropW;
                }
                if (m_CropH < 0.0) {
                    m_CropOriginY += m_CropH;
                    m_CropH = -m_CropH;
                }

            }
            m_Painter.repaint();
        } else if (type == 27) {
            SliceController controller = (SliceController) (e.getSource());
            // Resets mirroring, scale and view for the new crop. The local box is emptied after
            // the image work, so no box is drawn until the next type 26 event.
            m_WDir = 1;
            m_HDir = 1;
            m_LastView = null;

            m_PixelSize_mm = controller.getPixelSize();
            setDefaultSize();

            if (isGenerationState()) {
                regenerate(true);
            } else {
                m_SliceGenerationNeeded = true;
            }
            m_CropOriginX = 0.0;
            m_CropOriginY = 0.0;
            m_CropH = 0.0;
            m_CropW = 0.0;

        } else if (type == 29) {

            if (isGenerationState()) {
                SliceController controller = (SliceController) (e.getSource());
                String moduleKey = e.getKey();
                // A grid change of this module moves the panel's own slice and rescales. A change
                // of another module only moves the drawn grid lines, so its counts and distances
                // are reread and the panel repainted.
                if (m_ModuleKey.equals(moduleKey)) {
                    if (isGenerationState()) {
                        SliceView sliceView = controller.getSliceView(moduleKey);
                        m_Focus = sliceView.getGridFocus();
                        m_VisibleCnt = sliceView.getGridPanelCnt();
                        m_Distance = controller.getDistance(m_ModuleKey)
                                / m_PixelSize_mm;
                        setSlice(m_FocusSlice + m_Position
                                * (int) (m_Distance + 0.5));
                        setScale();
                        regenerate(true);
                    } else {
                        m_SliceGenerationNeeded = true;
                    }
                } else {
                    SliceView sliceViewW = controller.getSliceView(Constant3D.getWidthModule(m_ModuleKey));
                    m_FocusW = sliceViewW.getGridFocus();
                    m_VisibleCntW = sliceViewW.getGridPanelCnt();
                    m_DistanceW = controller.getDistance(Constant3D.getWidthModule(m_ModuleKey)) / m_PixelSize_mm;
                    SliceView sliceViewH = controller.getSliceView(Constant3D.getHeightModule(m_ModuleKey));
                    m_FocusH = sliceViewH.getGridFocus();
                    m_VisibleCntH = sliceViewH.getGridPanelCnt();
                    m_DistanceH = controller.getDistance(Constant3D.getHeightModule(m_ModuleKey)) / m_PixelSize_mm;
                    m_Painter.repaint();

                }
            } else {
                m_SliceGenerationNeeded = true;
            }
        } else if (type == 37) {

            if (isGenerationState()) {

                SliceController sliceController = (SliceController) (e.getSource());
                boolean repaint = false;
                // Highlight indices only matter when the crossing module shows more than one
                // slice, so they are read and repainted only then.
                if (m_VisibleCntW > 1) {
                    m_HighlightedVertical = sliceController.getHighlightedIndex(Constant3D.getWidthModule(m_ModuleKey));
                    repaint = true;
                }
                if (m_VisibleCntH > 1) {
                    m_HighlightedHorizontal = sliceController.getHighlightedIndex(Constant3D.getHeightModule(m_ModuleKey));
                    repaint = true;
                }
                if (repaint) {
                    m_Painter.repaint();
                }
            }

        } else if (type == 39) {
            m_Painter.repaint();
        }
    }

    /**
     * Refreshes jaw tracking and segmentation overlays from the JawTrackingController that sent
     * the event. Nothing happens while generation is off, so the overlays keep their old content
     * until the next matching event.
     */
    @Override
    public void modelChangePerformed(ModelChangeEvent e) {
        super.modelChangePerformed(e);

        int type = e.getID();
        if (isGenerationState()) {
            if (type == ModelChangeEvent3D.JAW_TRACKING_MARKERS_CHANGED) {
                JawTrackingController controller = (JawTrackingController) (e.getSource());
                m_UpperJawTrackingMarkerPoints = controller.getUpperTrackingCenterPoints(false);
                m_LowerJawTrackingMarkerPoints = controller.getLowerTrackingCenterPoints(false);
                m_Painter.repaint();
            } else if (type == ModelChangeEvent3D.JAW_TRACKING_STARTING_VOLUME_CHANGED) {
                String moduleKey = ((ModelChangeEvent3D) e).getModuleKey();
                // A null module key addresses every panel.
                if (moduleKey == null || m_ModuleKey.equals(moduleKey)) {
                    JawTrackingController controller = (JawTrackingController) (e.getSource());
                    // Cut images are sized by the extent along this panel's width, height and
                    // depth axes and built for the current slice and mirror signs. They can then
                    // be drawn at the image offsets after scaling by m_ScaleFactor.
                    int w1 = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                    int h1 = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                    int d1 = m_Orientation.getSize(m_Dir);
                    m_JawTrackingLimitingImage = controller.getLimitingVolumeCutImage(
                            m_Dir, m_Orientation, w1, m_WDir, h1, m_HDir, d1, m_Slice);
                    m_Painter.repaint();

                }
            } else if (type == ModelChangeEvent3D.JAW_UPPER_TRACKING_SEGMENTATION_CHANGED) {
                JawTrackingController controller = (JawTrackingController) (e.getSource());
                int w1 = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                int h1 = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                int d1 = m_Orientation.getSize(m_Dir);
                m_JawTrackingUpperSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation,
                        w1, m_WDir, h1, m_HDir, d1, m_Slice);
                m_Painter.repaint();
            } else if (type == ModelChangeEvent3D.JAW_LOWER_TRACKING_SEGMENTATION_CHANGED) {
                JawTrackingController controller = (JawTrackingController) (e.getSource());
                int w1 = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                int h1 = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                int d1 = m_Orientation.getSize(m_Dir);
                m_JawTrackingLowerSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation,
                        w1, m_WDir, h1, m_HDir, d1, m_Slice);
                m_Painter.repaint();
            } else if (type == ModelChangeEvent3D.JAW_TRACKING_2D_VIEWPOINT_CHANGED) {
                JawTrackingController controller = (JawTrackingController) (e.getSource());
                // A viewpoint change rebuilds everything that depends on the slice. In
                // segmentation mode these are the three cut images and the tracking centres.
                // Otherwise they are the marker points and the projected meshes, and the meshes
                // are dropped instead when the event state is true.
                if (m_JawSegmentationMode) {
                    int w1 = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
                    int h1 = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
                    int d1 = m_Orientation.getSize(m_Dir);
                    m_JawTrackingLimitingImage = controller.getLimitingVolumeCutImage(m_Dir, m_Orientation, w1, m_WDir, h1, m_HDir, d1, m_Slice);
                    m_JawTrackingUpperSegmentationImage = controller.getUpperJawSegmentationCutImage(m_Dir, m_Orientation,
                            w1, m_WDir, h1, m_HDir, d1, m_Slice);
                    m_JawTrackingLowerSegmentationImage = controller.getLowerJawSegmentationCutImage(m_Dir, m_Orientation,
                            w1, m_WDir, h1, m_HDir, d1, m_Slice);

                    m_UpperJawTrackingMarkerPoints = controller.getUpperTrackingCenterPoints(false);
                    m_LowerJawTrackingMarkerPoints = controller.getLowerTrackingCenterPoints(false);
                } else {
                    m_UpperMarkerPoints = controller.getUpperMarkerPoints(true);
                    m_LowerMarkerPoints = controller.getLowerMarkerPoints(true);

                    if (e.getState() == true) {
                        m_SegmentedJaws=null;
                    } else {
                        m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
                    }

                }

                m_Painter.repaint();
            } else if (type == ModelChangeEvent3D.TOOTH_SEGMENTATION_CHANGED) {
                m_Painter.repaint();
            } else if (type == ModelChangeEvent3D.JAW_SEGMENTATION_MESHES_CHANGED) {
                JawTrackingController controller = (JawTrackingController) (e.getSource());
                m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
                m_Painter.repaint();
            } else if (type == ModelChangeEvent3D.JAW_SEGMENTATION_MARKERS_CHANGED) {
                JawTrackingController controller = (JawTrackingController) (e.getSource());
                m_UpperMarkerPoints = controller.getUpperMarkerPoints(true);
                m_LowerMarkerPoints = controller.getLowerMarkerPoints(true);
                m_Painter.repaint();
            } else if (type == ModelChangeEvent3D.JAW_SEGMENTATION_VISIBILITY_CHANGED) {
                JawTrackingController controller = (JawTrackingController) (e.getSource());
                m_SegmentedJaws = controller.getPlaneSegmentationProjection(m_Orientation, m_ModuleKey, m_Slice);
                m_UpperMarkerPoints = controller.getUpperMarkerPoints(true);
                m_LowerMarkerPoints = controller.getLowerMarkerPoints(true);
                m_Painter.repaint();
            }
        }
    }

    /**
     * Key of the module whose slices appear here as vertical lines: X shows Y, Y shows X and Z
     * shows X. Any other key gives null, which no event key equals.
     */
    private String getWidthModule() {
        if (m_ModuleKey.equals("X")) {
            return "Y";
        } else if (m_ModuleKey.equals("Y")) {
            return "X";
        } else if (m_ModuleKey.equals("Z")) {
            return "X";
        } else {
            return null;
        }
    }

    /**
     * Key of the module drawn here as horizontal lines: X and Y show Z, and Z shows Y. Any other
     * key gives null.
     */
    private String getHeightModule() {
        if (m_ModuleKey.equals("X")) {
            return "Z";
        } else if (m_ModuleKey.equals("Y")) {
            return "Z";
        } else if (m_ModuleKey.equals("Z")) {
            return "Y";
        } else {
            return null;
        }
    }

    /**
     * Resets the panel to the full slice at zoom 1 with the slice in the middle; a depth of 401
     * gives slice 200. A zero width returns before anything else changes. The slice is written
     * directly rather than through setSlice.
     */
    public void setDefaultSize() {
        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        if (m_Width == 0) {
            return;
        }

        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        m_ZoomFactor = 1.0;
        m_Slice = m_Depth / 2;
        setScale();
    }

    /**
     * Performs the same reset but returns whether the fit factor changed. With preserveSlice true
     * the current slice is kept, which crop mode needs.
     */
    public boolean setDefaultSize(boolean preserveSlice) {

        m_Width = m_Orientation.getSize(m_Orientation.getWidthDir(m_Dir));
        m_Height = m_Orientation.getSize(m_Orientation.getHeightDir(m_Dir));
        m_Depth = m_Orientation.getSize(m_Dir);
        if (!preserveSlice) {
            setSlice(m_Depth / 2);
        }
        m_ZoomFactor = 1.0;
        return setScale();
    }

    /**
     * Holding Control turns the level-set brush off for that event, so the press, drag and release
     * handlers skip their brush branches.
     */
    private boolean isToothSegmentationMode(UserActionAdapter e) {
        return m_CurrentActionMode == LEVELSET_SEGMENTATION_ACTION_MODE
                && !e.isControlDown();
    }

    /**
     * Handles a press for the current tool and returns whether the caller should generate a new
     * slice image. Rotation and translation gestures are tested first and take precedence over
     * every tool.
     */
    @Override
    public boolean handleMousePress(UserActionAdapter e) {
           
        boolean generateNewSlice = false;
        // The press point is kept in three forms: clickPoint in screen pixels relative to the
        // image offset, newPoint in image pixels, and m_CurrentMousePos relative to BORDER. With x
        // 250, offset 50 and scale 2, clickPoint.x is 200 and newPoint.x is 100.
        Point clickPoint = new Point(e.getPoint());
        m_CurrentMousePos = new Point(clickPoint.x - BORDER, clickPoint.y - BORDER);
        clickPoint.x -= m_Xoffset;
        clickPoint.y -= m_Yoffset;

        Point newPoint = new Point(e.getPoint());
        newPoint.x = (int) ((newPoint.x - m_Xoffset) / m_ScaleFactor);
        newPoint.y = (int) ((newPoint.y - m_Yoffset) / m_ScaleFactor);
        m_LastMousePoint = e.getPoint();


        if (isRotationMode(e)) {
            if (rotateCursor != null) {
                m_Painter.setCursor(rotateCursor);
            }
            m_LastMousePoint = e.getPoint();
        } else if (isTranslationMode(e)) {
            if (handCursor != null) {
                m_Painter.setCursor(handCursor);
            }
            // Translation starts from the press point. The drag handler then moves by the
            // difference to m_LastMousePoint.
            m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER,
                    e.getPoint().y - BORDER);
        } else if (m_CurrentActionMode == CROP && e.isLeftDown()) {
            // On a hovered handle or inside the box, the gesture anchor becomes m_CropResizeX/Y
            // from handleMouseMove, so a resize pivots on the opposite corner. Anywhere else, the
            // press point starts a new box.
            if (m_CropResize || m_CropDrag) {
                m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER,
                        e.getPoint().y - BORDER);
                if (m_FirstMousePoint == null) {
                    m_FirstMousePoint = new Point2D.Double();
                }
                m_FirstMousePoint.x = m_CropResizeX - BORDER;
                m_FirstMousePoint.y = m_CropResizeY - BORDER;
                generateNewSlice = true;
            } else {
                m_FirstMousePoint = new Point2D.Double(e.getPoint().x - BORDER,
                        e.getPoint().y - BORDER);
            }
        } else if (m_CurrentActionMode == LENGTH_MEASURING) {
            if (m_MeasuringOn) {
                // A right click or double click ends a running polyline measurement and stores it;
                // any other press adds a vertex. A new measurement starts only with a left press
                // inside the image.
                if (e.isRightDown() || e.getClickCount() > 1) {
                    m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                    m_MeasuringOn = false;
                } else if (m_CurrentLength != null) {
                    m_CurrentLength.addPoint(newPoint, m_WDir, m_HDir);
                }
                generateNewSlice = true;
            } else {
                if (e.isLeftDown()) {

                    if (pointInsideImage(newPoint)) {
                        m_CurrentLength = m_ActionController.newLength(
                                m_ModuleKey, m_Slice, m_PolyLength);
                        m_CurrentLength.setDataDimensions(m_Width, m_Height, -1);
                        m_CurrentLength.addPoint(newPoint, m_WDir, m_HDir);
                        m_Lengths.add(m_CurrentLength);
                        m_MeasuringOn = true;
                        generateNewSlice = true;
                    }
                }

            }
            m_Painter.repaint();

        } else if (m_CurrentActionMode == ANGLE_MEASURING) {

            // An angle needs a press inside the image. A running angle takes each press as its
            // next point, and a new one starts on a left press.
            if (pointInsideImage(newPoint)) {
                if (m_MeasuringOn) {
                    m_CurrentAngle.addPoint(newPoint, m_WDir, m_HDir);
                    generateNewSlice = true;
                } else {
                    if (e.isLeftDown()) {

                        m_CurrentAngle = m_ActionController.newAngle(
                                m_ModuleKey, m_Slice);
                        m_CurrentAngle.setDataDimensions(m_Width, m_Height, -1);
                        m_CurrentAngle.addPoint(newPoint, m_WDir, m_HDir);
                        m_Angles.add(m_CurrentAngle);
                        m_MeasuringOn = true;
                        generateNewSlice = true;
                    }
                }
                m_Painter.repaint();
            }

        } else if (m_CurrentActionMode == TEXT_ADDING
                || m_CurrentActionMode == ARROW_ADDING) {

            // Text and arrow annotations ask for their text in a modal dialog, and a cancelled or
            // blank entry creates nothing. The controller gets 5 for text and 6 for arrows, and
            // the object is stored at once.
            if (pointInsideImage(newPoint)) {
                Object[] selectionValues = null;
                String initialSelection = new String();
                String s = (String) JOptionPane.showInputDialog(m_Painter, null,
                        ImagingLabels.L_AnnotationText,
                        JOptionPane.INFORMATION_MESSAGE, null,
                        selectionValues, initialSelection);
                if (s != null) {
                    if (!s.trim().equals("")) {
                        m_CurrentText = m_ActionController.newText(
                                m_ModuleKey, m_Slice,
                                m_CurrentActionMode == TEXT_ADDING
                                ? 5
                                : 6);
                        m_CurrentText.setValue(s);
                        m_CurrentText.setDataDimensions(m_Width, m_Height, -1);
                        m_CurrentText.addPoint(newPoint, m_WDir, m_HDir);
                        m_ActionController.storeText(m_ModuleKey,
                                m_CurrentActionMode == TEXT_ADDING);

                    }
                }
                m_Painter.repaint();
            }
            // A new slice is requested even when the press was outside the image.
            generateNewSlice = true;
        } else if (m_CurrentActionMode == SQUARE_ROI_ADDING
                || m_CurrentActionMode == CIRCLE_ROI_ADDING) {


            // A rectangle or ellipse ROI starts on a press inside the image and takes later
            // presses as points while m_MeasuringOn is set. The controller gets 7 for rectangles
            // and 8 for ellipses.
            if (pointInsideImage(newPoint)) {
                if (m_MeasuringOn) {
                    m_Current2DROI.addPoint(newPoint, m_WDir, m_HDir);
                } else {
                    m_Current2DROI = m_ActionController.new2DROI(m_ModuleKey, m_Slice,
                            m_CurrentActionMode == SQUARE_ROI_ADDING
                            ? 7
                            : 8);
                    m_Current2DROI.setDataDimensions(m_Width, m_Height, -1);
                    m_Current2DROI.addPoint(newPoint, m_WDir, m_HDir);
                    m_2DROIs.add(m_Current2DROI);
                    m_MeasuringOn = true;
                }
                m_Painter.repaint();
                generateNewSlice = true;
            }

        } else if (m_CurrentActionMode == CUBE_ROI_ADDING
                || m_CurrentActionMode == SHPERE_ROI_ADDING) {

            // Box and sphere ROIs only extend an ROI already in progress. The slice index fills
            // the coordinate along this panel's axis and the image point fills the other two, in
            // x, y, z order.
            if (m_MeasuringOn && pointInsideImage(newPoint)) {
                if (Constant3D.sagittalModule(m_ModuleKey)) {
                    m_Current3DROI.addSagittalPoint(m_Slice, newPoint.x, newPoint.y, m_WDir, m_HDir, e.isControlDown());
                } else if (Constant3D.coronalModule(m_ModuleKey)) {
                    m_Current3DROI.addCoronalPoint(newPoint.x, m_Slice, newPoint.y, m_WDir, m_HDir, e.isControlDown());
                } else {
                    m_Current3DROI.addAxialPoint(newPoint.x, newPoint.y, m_Slice, m_WDir, m_HDir, e.isControlDown());
                }
                m_Painter.repaint();
                generateNewSlice = true;
            }

        }  else if (m_CurrentActionMode == FREE_REGION_GROW) {
            if (pointInsideImage(newPoint)) {
                // Without a free region object the measuring flag is cleared, so this press starts
                // a new outline.
                if (m_CurrentFree2DROI == null) {
                    m_MeasuringOn = false;
                }

                if (m_MeasuringOn) {
                    // A right click or double click closes the outline and stores it. Other
                    // presses add a vertex on the current slice.
                    if (e.isRightDown() || e.getClickCount() > 1) {

                        m_CurrentFree2DROI.finish();
                        m_ActionController.storeFreeRegionPlane();

                        m_MeasuringOn = false;
                    } else {
                        if (pointInsideImage(newPoint)) {

                            m_CurrentFree2DROI.addPoint(newPoint.x, newPoint.y, m_Slice);
                        }
                    }

                } else {

                    // With no outline running, a press inside a finished outline activates it;
                    // otherwise a new outline starts. When the controller returns null, drawing is
                    // refused and a message dialog says so.
                    if (m_CurrentFree2DROI != null && m_CurrentFree2DROI.done()) {
                        if (m_CurrentFree2DROI.contains(clickPoint, m_ScaleFactor, 0)) {

                            m_CurrentFree2DROI.setActivated(true);
                        }
                    } else {
                        if (pointInsideImage(newPoint)) {

                            m_CurrentFree2DROI = m_ActionController.createNewFreeRegionPlane(m_ModuleKey, m_Slice);
                            if (m_CurrentFree2DROI != null) {
                                m_CurrentFree2DROI.setDataDimensions(m_Width, m_Height, -1);
                                m_CurrentFree2DROI.addPoint(newPoint.x, newPoint.y, m_Slice);
                                m_MeasuringOn = true;
                            } else {

                                JOptionPane.showMessageDialog(m_Painter,
                                        ResImg.E_FREE_REGION_GROW_DRAWING_PREVENT,
                                        ResImg.MSG_INPUT_ERROR,
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                    }

                }
                m_Painter.repaint();
            }

            generateNewSlice = true;
            m_PopUp = true;
        } else if (m_CurrentActionMode == JAW_SEGMENTATION_LIMITING) {
            boolean active = false;
            try {
                // The limiting brush acts on a sphere of radius 15 at the voxel under the mouse,
                // with the right-button state passed as a flag. paintOverlay draws the matching
                // circle of 15 * m_ScaleFactor pixels. Mapping errors are printed, and the press
                // is otherwise dropped.
                Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
                m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, 15.0, e.isRightDown(), m_ModuleKey);
                active = true;
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
            generateNewSlice = true;
        } else if (m_CurrentActionMode == JAW_TRACKING_MARKER_SELECTION) {
            boolean active = false;
            try {
                // Marker selection adds the voxel under the mouse and passes Alt to the
                // controller. Errors are swallowed.
                Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
                boolean altDown = e.isAltDown();
                System.out.println("MARKER POINT: " + voxelPoint.x + " " + voxelPoint.y + " " + voxelPoint.z);
                m_ActionController.addJawSegmentationMarkerPoint(voxelPoint, altDown);
                active = true;
            } catch (Exception ex) {
            }
            generateNewSlice = true;
        } else if (m_CurrentActionMode == JAW_TRACKING_SEED_POINT_ADDING) {
            try {
                Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
                // The 3x3 value is shifted by 1000, and tracking starts only above 800, using a
                // threshold 100 below the shifted value. A reading of 0 gives 1000 and starts
                // tracking with 900; a reading of -300 gives 700 and is ignored.
                int hu = m_ImageController.getHU3x3(voxelPoint, m_Dir)+1000;
                if (hu>800){
                m_ActionController.startJawTrackingFromPoint(hu - 100, voxelPoint);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            generateNewSlice = true;
        } else if (isToothSegmentationMode(e)) {
            try {
                Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());

                // Without Alt, the left button draws a control sphere at the voxel and the right
                // button erases one. Whether or not Alt is held, the level-set segmentation then
                // restarts from that voxel and repaints the painter through the callback.
                final LevelSetSegmentation levelSetSegmentation = m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();
                double radius = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor);

                if (!e.isAltDown()) {
                    if (e.isRightDown()) {
                        levelSetSegmentation.eraseControlSphere(new Vector3f(voxelPoint), radius);
                    } else {
                        levelSetSegmentation.drawControlSphere(new Vector3f(voxelPoint), radius);
                    }
                }
                levelSetSegmentation.startSegmentation(new Vector3f(voxelPoint), radius, 
                        new LevelSetScreenRepaintCallback() {
                            public void repaintScreen() {
                                m_Painter.repaint();
                            }
                        });
            } catch (Exception ex) {
            }
            generateNewSlice = true;
        } else if (m_CurrentActionMode == REGION_GROW) {
            // A press outside the image still returns true.
            if (!pointInsideImage(newPoint)) {
                return true;
            }

            boolean noFill = true;
            for (ROI3D model : m_3DROIs) {
                boolean measure = false;

                // Region ROIs are hit-tested in screen pixels relative to the image offset, using
                // the slice and mirror signs. A hit makes the ROI current and attached for
                // dragging and asks the controller to repaint it. A miss deactivates it.
                if (model.regionROI()) {
                    clickPoint = e.getPoint();
                    clickPoint.x -= m_Xoffset;
                    clickPoint.y -= m_Yoffset;

                    if (Constant3D.sagittalModule(m_ModuleKey)) {
                        if (model.sagittalContains(clickPoint, m_ScaleFactor, m_WDir, m_HDir, m_Slice, true)) {
                            measure = true;
                            noFill = false;
                        }
                    }
                    if (Constant3D.coronalModule(m_ModuleKey)) {
                        if (model.coronalContains(clickPoint, m_ScaleFactor, m_WDir, m_HDir, m_Slice, true)) {
                            measure = true;
                            noFill = false;
                        }
                    }
                    if (Constant3D.axialModule(m_ModuleKey)) {
                        if (model.axialContains(clickPoint, m_ScaleFactor, m_WDir, m_HDir, m_Slice, true)) {
                            measure = true;
                            noFill = false;
                        }
                    }

                    if (measure) {
                        m_CubeContainer.setCurrentModel2D(model);
                        model.setActivated(true);
                        m_AttachedObject = model;
                        m_ActionController.setCurrentRegionROI(Constant3D.getUIKey(m_ModuleKey), model.getAnnotationNumber());
                        m_Attached = true;
                        m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));

                    } else {
                        model.setActivated(false);
                    }
                } else {

                    // Other ROIs test the clicked voxel. The image point and slice are put in x,
                    // y, z order for this axis and rotated by the orientation matrix into model
                    // space. A hit stores that point as the seed and grows the region inside this
                    // call, under a wait cursor.
                    int xfill;
                    int yfill;
                    int zfill;
                    if (Constant3D.sagittalModule(m_ModuleKey)) {
                        xfill = m_Slice;
                        yfill = newPoint.x;
                        zfill = newPoint.y;
                    } else if (Constant3D.coronalModule(m_ModuleKey)) {
                        xfill = newPoint.x;
                        yfill = m_Slice;
                        zfill = newPoint.y;
                    } else {
                        xfill = newPoint.x;
                        yfill = newPoint.y;
                        zfill = m_Slice;
                    }

                    Point3d fillPoint = new Point3d(xfill, yfill, zfill);
                    Point3d modelPoint = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(fillPoint);
                    if (model.contains(modelPoint.x,
                            modelPoint.y, modelPoint.z)) {

                        m_CubeContainer.setCurrentModel2D(model);
                        noFill = false;
                        model.setSeedPoint(modelPoint);

                        m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        m_ActionController.growRegion(model);
                        m_Painter.setCursor(Cursor.getDefaultCursor());
                    } else {
                        model.setActivated(false);
                    }

                }
            }
            // When no ROI was hit, the container's current 2D model is cleared.
            if (noFill) {
                m_CubeContainer.setCurrentModel2D(null);
            }
            generateNewSlice = true;
        }
        return generateNewSlice;
    }

    /**
     * Handles a drag for the current tool and returns whether a new slice image is needed. The
     * branch order follows handleMousePress.
     */
    @Override
    public boolean handleMouseDrag(UserActionAdapter e) {


        boolean generateNewSlice = false;

        m_CurrentMousePos = new Point(e.getPoint().x - BORDER,
                e.getPoint().y - BORDER);
        Point newPoint = e.getPoint();
        // newPoint is in image pixels; x 250, offset 50 and scale 2 give 100.
        newPoint.x = (int) ((newPoint.x - m_Xoffset) / m_ScaleFactor);
        newPoint.y = (int) ((newPoint.y - m_Yoffset) / m_ScaleFactor);


        if (isRotationMode(e)) {

            handleCubeRotationDrag(e);
            generateNewSlice = true;

        } else if (isTranslationMode(e)) {

            if (m_LastMousePoint != null) {
                // Screen deltas are multiplied by the mirror signs, so a mirrored view still
                // follows the mouse. Zero deltas skip the translation.
                int dx = (e.getPoint().x - m_LastMousePoint.x) * m_WDir;
                int dy = (e.getPoint().y - m_LastMousePoint.y) * m_HDir;
                if (dx != 0 || dy != 0) {

                    m_Orientation.translate(m_Dir, dx, dy, true);
                    m_Orientation.cubeExplored(true);
                }
            }
            generateNewSlice = true;
            m_LastMousePoint = e.getPoint();
        } else if (m_CurrentActionMode == CROP && e.isLeftDown()) {
            handleCropDrag(e);
            generateNewSlice = true;
        } else if (isToothSegmentationMode(e)) {
            try {
                Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
                final LevelSetSegmentation levelSetSegmentation = m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation();

                // As on press, the brush draws or erases when Alt is not held. The drag then only
                // moves the segmentation centre instead of restarting it.
                if (!e.isAltDown()) {
                    double radius = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor);
                    if (e.isRightDown()) {
                        levelSetSegmentation.eraseControlSphere(new Vector3f(voxelPoint), radius);
                    } else {
                        levelSetSegmentation.drawControlSphere(new Vector3f(voxelPoint), radius);
                    }
                }

                levelSetSegmentation.setCenterPos( new Vector3f(voxelPoint)) ;
                m_LastMousePoint = e.getPoint();
                m_Painter.repaint();
            } catch (Exception ex) {
            }
            generateNewSlice = true;
        } else if (m_CurrentActionMode == JAW_SEGMENTATION_LIMITING) {
            try {
                Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
                m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, 15.0, e.isRightDown(), m_ModuleKey);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
            generateNewSlice = true;
        } else if (m_CurrentActionMode == LENGTH_MEASURING) {

            // Length, angle and 2D ROI drags replace the last point, so the shape stretches to the
            // mouse like a rubber band.
            if (m_CurrentLength != null) {
                m_CurrentLength.replaceLastPnt(newPoint, m_WDir, m_HDir);
                m_Painter.repaint();
                generateNewSlice = true;
            }
        } else if (m_CurrentActionMode == ANGLE_MEASURING) {

            if (m_CurrentAngle != null && m_MeasuringOn) {
                m_CurrentAngle.replaceLastPnt(newPoint, m_WDir, m_HDir);
                m_Painter.repaint();
                generateNewSlice = true;
            }
        } else if (m_CurrentActionMode == SQUARE_ROI_ADDING
                || m_CurrentActionMode == CIRCLE_ROI_ADDING) {

            // Rectangle and ellipse ROI drags act only once a press has created m_Current2DROI.
            if (m_Current2DROI != null) {
                m_Current2DROI.replaceLastPnt(newPoint, m_WDir, m_HDir);
                m_Painter.repaint();
                generateNewSlice = true;
            }

        } else if (m_CurrentActionMode == CUBE_ROI_ADDING
                || m_CurrentActionMode == SHPERE_ROI_ADDING) {
            // Box and sphere ROIs add a point on every drag event and repaint through the
            // controller.
            if (Constant3D.sagittalModule(m_ModuleKey)) {
                m_Current3DROI.addSagittalPoint(m_Slice, newPoint.x, newPoint.y, m_WDir, m_HDir, e.isControlDown());
            } else if (Constant3D.coronalModule(m_ModuleKey)) {
                m_Current3DROI.addCoronalPoint(newPoint.x, m_Slice, newPoint.y, m_WDir, m_HDir, e.isControlDown());
            } else {
                m_Current3DROI.addAxialPoint(newPoint.x, newPoint.y, m_Slice, m_WDir, m_HDir, e.isControlDown());
            }
            m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
            generateNewSlice = true;

        }  else if (m_CurrentActionMode == FREE_REGION_GROW) {

            // A finished outline moves only while attached, and it is moved in image pixels with
            // mirror signs of 1.
            if (m_CurrentFree2DROI != null && m_CurrentFree2DROI.done()) {
                if (m_CurrentFree2DROI.isAttached()) {
                    m_CurrentFree2DROI.setAttached(true);
                    m_CurrentFree2DROI.move(newPoint, 1, 1);
                    m_Painter.repaint();
                    generateNewSlice = true;
                }

            }

        } else if (isBasicMode(e)
                || m_CurrentActionMode == REGION_GROW) {

            // An attached object is dragged. Without one, a left drag moves the crossing slices
            // and a right drag rotates the cube.
            if (m_Attached) {

                m_Drag = true;
                if (m_AttachedObject.isROI3D()) {

                    // ROI3D moves take unmirrored image points: with a width of 512 and m_WDir -1,
                    // x 100 becomes 412.
                    if (m_WDir < 0) {
                        newPoint.x = m_Orientation.getSize(
                                m_Orientation.getWidthDir(m_Dir))
                                - newPoint.x;
                    }

                    if (m_HDir < 0) {
                        newPoint.y = m_Orientation.getSize(
                                m_Orientation.getHeightDir(m_Dir))
                                - newPoint.y;
                    }

                    if (Constant3D.sagittalModule(m_ModuleKey)) {
                        ((ROI3D) m_AttachedObject).sagittalMove(newPoint);
                    } else if (Constant3D.coronalModule(m_ModuleKey)) {
                        ((ROI3D) m_AttachedObject).coronalMove(newPoint);
                    } else {
                        ((ROI3D) m_AttachedObject).axialMove(newPoint);
                    }
                    // Objects of type 9 or 10 are repainted through the controller; the rest are
                    // repainted only in this painter.
                    if (m_AttachedObject.getType() == 9
                            || m_AttachedObject.getType()
                            == 10) {
                        m_ActionController.repaintROI3D(Constant3D.getUIKey(m_ModuleKey));
                    } else {

                        m_Painter.repaint();
                    }
                } else {
                    ((Length2D) m_AttachedObject).move(newPoint, m_WDir, m_HDir);
                    m_Painter.repaint();
                }
                generateNewSlice = true;
            } else {
                if (e.isLeftDown()) {
                    Point clickPoint = e.getPoint();
                    clickPoint.x -= m_Xoffset;
                    clickPoint.y -= m_Yoffset;
                    changeRefSlices(clickPoint);
                } else if (e.isRightDown()) {
                    handleCubeRotationDrag(e);
                }
                generateNewSlice = true;
            }
        }

        return generateNewSlice;
    }

    /**
     * Ends the gesture for the current tool and commits finished measurements and ROIs. m_Attached
     * and m_Drag are cleared at the end of every call.
     */
    @Override
    public void handleMouseRelease(UserActionAdapter e) {


        m_CurrentMousePos = new Point(e.getPoint().x - BORDER,
                e.getPoint().y - BORDER);
        if (isRotationMode(e) || isTranslationMode(e)) {

            // A rotation or translation that changed the cube reports the turn. In DATA_EDITING
            // the data is marked as turned first.
            if (m_Orientation.inExploredState()) {

                if (m_CurrentActionMode == DATA_EDITING) {
                    m_Orientation.dataTurned();
                }
                m_Orientation.cubeTurned(true);
            }
            m_Painter.setCursor(DEFAULT_CURSOR);
        } else if (m_CurrentActionMode == CROP) {
            // A right release commits the crop and leaves crop mode.
            if (e.isRightDown()) {
                m_ActionController.cropAreaChanged(true);
                m_ActionController.setCropMode(false);
                m_PopUp = true;
            }

            // A left release clears the drag anchor. The crop area is reported only when the three
            // base vectors are exactly the unit axes, that is, when the cube is unrotated.
            if (e.isLeftDown()) {
                m_LastCropMousePoint = null;
                Vec3 x = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_X));
                Vec3 y = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_Y));
                Vec3 z = new Vec3(m_Orientation.getBaseVec(CubeOrientation.DIR_Z));

                // the crop area is only reported when the cube is not rotated
                if (x.x == 1.0 && x.y == 0.0 && x.z == 0.0
                        && y.x == 0.0 && y.y == 1.0 && y.z == 0.0
                        && z.x == 0.0 && z.y == 0.0 && z.z == 1.0) {
                    m_ActionController.cropAreaChanged(true);
                }
            }
        } else if (m_CurrentActionMode == ANGLE_MEASURING) {

            if (m_CurrentAngle != null && m_CurrentAngle.done()) {
                m_ActionController.storeAngle(Constant3D.getUIKey(m_ModuleKey));
                m_MeasuringOn = false;
            }
        } else if (m_CurrentActionMode == LENGTH_MEASURING && !m_PolyLength) {
            // Two-point lengths are stored on release once two control points exist. Polylines are
            // finished by a press instead.
            if (m_CurrentLength != null && m_CurrentLength.getCtrlCnt() == 2) {
                m_ActionController.storeLength(Constant3D.getUIKey(m_ModuleKey));
                m_MeasuringOn = false;
            }
        } else if (m_CurrentActionMode == SQUARE_ROI_ADDING
                || m_CurrentActionMode == CIRCLE_ROI_ADDING) {
            // ROI statistics are computed before the ROI is stored.
            if (m_Current2DROI != null && m_Current2DROI.done()) {
                calculate2DHUStatistics(m_Current2DROI);
                m_ActionController.storeROI(m_ModuleKey, m_CurrentActionMode == SQUARE_ROI_ADDING);
                m_MeasuringOn = false;
            }
        }  else if (m_CurrentActionMode == FREE_REGION_GROW) {
            if (m_CurrentFree2DROI != null && m_CurrentFree2DROI.done()) {
                if (m_CurrentFree2DROI.moved()) {
                    m_CurrentFree2DROI.updateMovement();
                    m_CurrentFree2DROI.setAttached(false);
                    m_Painter.repaint();
                }
            }
        } else if (m_CurrentActionMode == JAW_SEGMENTATION_LIMITING) {
            try {
                Point3d voxelPoint = mapPointFromScreenToVoxel(e.getPoint());
                // The final limiting sphere is drawn with a null module key, whereas press and
                // drag pass this panel's key.
                m_ActionController.drawJawSegmentationLimitingSphere(voxelPoint, 15.0, e.isRightDown(), null);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        } else if (isToothSegmentationMode(e)) {
            // finish segmentation

            m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation().stopSegmentation();

            // Firing TOOTH_SEGMENTATION_CHANGED makes each listening panel in generation state
            // repaint.
            m_ActionController.getLevelSetSegmentationController().fireModelChangeEvent(ModelChangeEvent3D.TOOTH_SEGMENTATION_CHANGED, m_ModuleKey);

        } else if (m_CurrentActionMode == CUBE_ROI_ADDING
                || m_CurrentActionMode == SHPERE_ROI_ADDING) {
            // Box and sphere ROI statistics run synchronously under a wait cursor. The ROI is then
            // stored and the current one dropped, so the next ROI starts fresh.
            if (m_Current3DROI != null && m_Current3DROI.done()) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                calculate3DHUStatistics(m_Current3DROI);
                m_Painter.setCursor(Cursor.getDefaultCursor());

                m_ActionController.store3DROI(m_CurrentActionMode == CUBE_ROI_ADDING, m_ModuleKey);
                m_Current3DROI = null;
                m_MeasuringOn = false;
            }
        } else if (isBasicMode(e) || m_CurrentActionMode == REGION_GROW) {

            if (m_Attached) {

                // A moved object finishes its move. Objects other than types 11 and 12 are then
                // deactivated.
                if (m_AttachedObject != null && m_AttachedObject.moved()) {
                    handleMouseReleaseAttachedMovement();

                    int type = m_AttachedObject.getType();
                    if (type != 11 && type != 12) {
                        m_AttachedObject.setActivated(false);

                    }
                }
                m_AttachedObject.setAttached(false);
                m_Painter.setCursor(DEFAULT_CURSOR);
                m_Painter.repaint();
            } else {
                if (m_Orientation.inExploredState()) {
                    m_Orientation.cubeTurned(true);
                }
                // Level-set mode keeps the empty cursor so the brush circle stays visible.
                m_Painter.setCursor(m_CurrentActionMode == LEVELSET_SEGMENTATION_ACTION_MODE ? emptyCursor : DEFAULT_CURSOR);
            }

        }
        m_Attached = false;
        m_Drag = false;

    }

    /**
     * Rotates the cube about this panel's axis by the change in mouse angle since the last event.
     * The difference is wrapped into the range -π to π. Going from 3.0 to -3.0 radians gives -6.0,
     * which becomes 0.283, a small turn instead of nearly a full one. The Y panel uses the
     * opposite sign, and m_LastMousePoint is advanced so the next call measures from here.
     */
    public void handleCubeRotationDrag(UserActionAdapter e) {

        double lastAngle = getAngle(m_LastMousePoint);
        double currentAngle = getAngle(e.getPoint());
        double dAngle = currentAngle - lastAngle;

        while (dAngle > 2.0 * Math.PI) {
            dAngle -= 2.0 * Math.PI;
        }
        while (dAngle < -2.0 * Math.PI) {
            dAngle += 2.0 * Math.PI;
        }
        if (dAngle > Math.PI) {
            dAngle = -2.0 * Math.PI + dAngle;
        }
        if (dAngle < -Math.PI) {
            dAngle = 2.0 * Math.PI + dAngle;
        }

        if (m_Dir != CubeOrientation.DIR_Y) {

            m_Orientation.rotate(m_Dir, -dAngle, true);
        } else {
            m_Orientation.rotate(m_Dir, dAngle, true);
        }
        m_Orientation.cubeExplored(true);
        m_LastMousePoint = e.getPoint();
    }

    /**
     * Updates the crop box from a drag. The mouse is clamped to the scaled image; image width 400,
     * scale 1.5 and offset 20 give a last x of 619. A move shifts the controller's box by the step
     * since the last event, while a resize or new box spans from the anchor to the mouse. Screen
     * values become data units through (screen - offset) * zoom / scale minus the orientation crop
     * offset.
     */
    public void handleCropDrag(UserActionAdapter e) {
        // Without a press anchor, the hover anchor is used and a note is printed to stdout.
        if (m_FirstMousePoint == null) {
            System.out.println(
                    "SlicePanel:handleCropDrag:m_FirstMousePoint == null");
            m_FirstMousePoint = new Point2D.Double();
            m_FirstMousePoint.x = m_CropResizeX - BORDER;
            m_FirstMousePoint.y = m_CropResizeY - BORDER;
        }
        int actX = e.getPoint().x;

        int actY = e.getPoint().y;
        if (actX < m_Xoffset) {
            actX = m_Xoffset;
        }
        if (actY < m_Yoffset) {
            actY = m_Yoffset;
        }
        if (actX >= m_Image.getWidth() * m_ScaleFactor + m_Xoffset) {
            actX = (int) (m_Image.getWidth() * m_ScaleFactor + m_Xoffset) - 1;
        }
        if (actY >= m_Image.getHeight() * m_ScaleFactor + m_Yoffset) {
            actY = (int) (m_Image.getHeight() * m_ScaleFactor + m_Yoffset) - 1;
        }


        double dx = actX - BORDER - m_FirstMousePoint.x;
        double dy = actY - BORDER - m_FirstMousePoint.y;


        if (dx != 0.0 || dy != 0.0) {
            double offsetX = m_Orientation.getCropOffsetX(m_Dir);
            double offsetY = m_Orientation.getCropOffsetY(m_Dir);
            if (m_CropDrag) {
                // A move uses the step since the previous drag event, so the first drag event only
                // records its point and moves by zero.
                if (m_LastCropMousePoint == null) {
                    m_LastCropMousePoint = new Point(e.getPoint());
                }
                int dx2 = e.getX() - m_LastCropMousePoint.x;
                int dy2 = e.getY() - m_LastCropMousePoint.y;
                m_LastCropMousePoint = new Point(e.getPoint());
                Point2d origin = m_ActionController.getScreenCropOrigin(m_Dir);
                double cropX = origin.x;
                double cropY = origin.y;

                cropX = cropX + m_Xoffset - BORDER;
                cropY = cropY + m_Yoffset - BORDER;
                cropX += dx2;
                cropY += dy2;
                m_InitCropX = (cropX - m_Xoffset) * m_ZoomFactor / m_ScaleFactor
                        - offsetX;
                m_InitCropY = (cropY - m_Yoffset) * m_ZoomFactor / m_ScaleFactor
                        - offsetY;
                m_InitCropScreenX = cropX + BORDER - m_Xoffset;
                m_InitCropScreenY = cropY + BORDER - m_Yoffset;

                // The dimensions are read back and shifted by the same step. This branch sends
                // only the new origin, through setCropInit.
                Point2d dim = m_ActionController.getScreenCropDimensions(
                        m_Dir);

                double cropW = dim.x;
                double cropH = dim.y;
                cropW -= BORDER;
                cropH -= BORDER;
                cropW += dx2;
                cropH += dy2;
                m_CropX = cropW * m_ZoomFactor / m_ScaleFactor;
                m_CropY = cropH * m_ZoomFactor / m_ScaleFactor;
                m_CropScreenX = cropW + BORDER;
                m_CropScreenY = cropH + BORDER;
                m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY,
                        m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor / m_ScaleFactor);
            } else {

                // Resizing or drawing sends the span from anchor to mouse with setCropDx and the
                // anchor with setCropInit. The span can be negative, and the type 26 event later
                // flips it.
                m_InitCropX = (m_FirstMousePoint.x - m_Xoffset) * m_ZoomFactor / m_ScaleFactor
                        - offsetX;
                m_InitCropY = (m_FirstMousePoint.y - m_Yoffset) * m_ZoomFactor / m_ScaleFactor
                        - offsetY;
                m_InitCropScreenX = m_FirstMousePoint.x + BORDER - m_Xoffset;
                m_InitCropScreenY = m_FirstMousePoint.y + BORDER - m_Yoffset;

                m_CropX = dx * m_ZoomFactor / m_ScaleFactor;
                m_CropY = dy * m_ZoomFactor / m_ScaleFactor;
                m_CropScreenX = dx + BORDER;
                m_CropScreenY = dy + BORDER;
                m_ActionController.setCropDx(m_Dir, m_CropX, m_CropY,
                        m_CropScreenX, m_CropScreenY);
                m_ActionController.setCropInit(m_Dir, m_InitCropX, m_InitCropY,
                        m_InitCropScreenX, m_InitCropScreenY, m_ZoomFactor / m_ScaleFactor);
            }

            // The false flag reports an interim change during the drag; the left release reports
            // true.
            m_ActionController.cropAreaChanged(false);
        }


    }

    @Override
    public void handlePopUp(MouseEvent e) {
        // The pop-up is suppressed while an object is attached, and it is placed at the mouse in
        // screen coordinates.
        if (!m_Attached && m_AllowToolPop) {
            Point p = e.getPoint();
            SwingUtilities.convertPointToScreen(p, m_Painter);
            m_CubeContainer.showPopup(p, this);

        }

    }

    @Override
    public void handleMouseEntering() {
        m_MouseOn = true;
        // The highlighted index is the absolute grid index, position plus focus, which the
        // crossing panels compare against their line indices. Exiting sends -1.
        m_ActionController.setHighlightedIndex(m_Position + m_Focus, m_ModuleKey);
    }

    @Override
    public void handleMouseExiting() {
        m_MouseOn = false;
        m_ActionController.setHighlightedIndex(-1, m_ModuleKey);
        // The repaint removes the HU and coordinate text, which paintCursors draws only while
        // m_MouseOn is set.
        m_Painter.repaint();
    }

    /**
     * Basic-mode press handling: double-clicks on attached objects, right-click colour changes,
     * Control-click copies, object selection and slice navigation. Returns whether a new slice
     * image is needed.
     */
    @Override
    public boolean handleModelessPress(UserActionAdapter e) {


        boolean generateNewSlice = false;
        if (isBasicMode(e)) {
            // The point stays in screen pixels relative to the image offset; contains receives
            // m_ScaleFactor, and changeRefSlices divides by it.
            Point newPoint = e.getPoint();
            newPoint.x -= m_Xoffset;
            newPoint.y -= m_Yoffset;
            if (m_AttachedObject != null) {
                if (e.getClickCount() > 1) {

                    int type = m_AttachedObject.getType();
                    // Double-clicking a type 5 or 6 object under the mouse opens its dialog. On
                    // type 11 or 12 it switches the controller to region grow mode.
                    if (type == 5 || type == 6) {

                        if (m_AttachedObject.contains(newPoint, m_ScaleFactor, 0)) {
                            m_AttachedObject.setAttached(false);
                            m_Painter.repaint();
                            openDialog();
                            generateNewSlice = true;
                        }
                    } else if (type == 11
                            || type == 12) {
                        m_ActionController.setRegionGrowMode(true);
                        generateNewSlice = true;
                    }


                }
            }

            // A right click on an activated object other than type 2 opens the colour change. A
            // Control-click copies its value text to the system clipboard.
            if (e.isRightDown() && m_AttachedObject != null
                    && m_AttachedObject.activated()) {
                if (m_AttachedObject.getType() != 2) {
                    generateNewSlice = true;
                    colorChangeAction(m_ActionController);
                }
            } else if (e.isControlDown() && m_AttachedObject != null
                    && m_AttachedObject.activated()) {
                String value = m_AttachedObject.getValue();

                StringSelection stringSelection = new StringSelection(value);
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                        stringSelection, null);
                generateNewSlice = true;

            } else {
                // Otherwise the object under the point is activated, with Shift passed along. A
                // hit shows the crosshair. A miss moves the crossing slices on a left click, or
                // shows the rotate cursor on a right click ahead of the drag.
                activateObject(newPoint, e.isShiftDown());
                if (m_Attached) {
                    m_Painter.setCursor(crossHairCursor);
                    generateNewSlice = true;
                } else {
                    if (e.isLeftDown()) {
                        changeRefSlices(newPoint);
                        generateNewSlice = true;
                    } else if (e.isRightDown()) {
                        if (rotateCursor != null) {
                            m_Painter.setCursor(rotateCursor);
                        }
                    }
                }
            }
        }
        return generateNewSlice;
    }

    /**
     * Moves the slices of the two crossing modules to the clicked point. The point arrives in
     * screen pixels relative to the image offset, and mirroring is undone before scaling. Width
     * 256, scale 2 and x 100 with m_WDir -1 give 412, then slice 206. When the cross is rotated,
     * the 3D point is un-rotated first and its coordinates rounded. Manipulation is not reported.
     */
    private void changeRefSlices(Point newPoint) {
        Point clickPoint = new Point(newPoint.x, newPoint.y);

        if (m_WDir < 0) {
            clickPoint.x = (int) (m_Width * m_ScaleFactor) - newPoint.x;
        }
        if (m_HDir < 0) {
            clickPoint.y = (int) (m_Height * m_ScaleFactor) - newPoint.y;
        }
        clickPoint.x = (int) (clickPoint.x / m_ScaleFactor);
        clickPoint.y = (int) (clickPoint.y / m_ScaleFactor);
        Point3d int2DPoint;
        boolean reportManipulation = false;
        if (m_Dir == CubeOrientation.DIR_X) {
            if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
                Point3d p = new Point3d(m_Slice, clickPoint.x, clickPoint.y);
                int2DPoint = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(
                        m_Dir, p);
                m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey),
                        (int) (int2DPoint.y + 0.5), reportManipulation);
                m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey),
                        (int) (int2DPoint.z + 0.5), reportManipulation);
            } else {
                m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey),
                        clickPoint.x, reportManipulation);
                m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey),
                        clickPoint.y, reportManipulation);
            }
        } else if (m_Dir == CubeOrientation.DIR_Y) {
            if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
                Point3d p = new Point3d(clickPoint.x, m_Slice, clickPoint.y);
                int2DPoint = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(
                        m_Dir, p);
                m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey),
                        (int) (int2DPoint.x + 0.5), reportManipulation);
                m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey),
                        (int) (int2DPoint.z + 0.5), reportManipulation);
            } else {
                m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey),
                        clickPoint.x, reportManipulation);
                m_ActionController.sliceChange(Constant3D.getAxialOfThisModule(m_ModuleKey),
                        clickPoint.y, reportManipulation);
            }

        } else if (m_Dir == CubeOrientation.DIR_Z) {

            if (((CrossCubeOrientation) m_Orientation).crossRotated()) {
                Point3d p = new Point3d(clickPoint.x, clickPoint.y, m_Slice);
                int2DPoint = ((CrossCubeOrientation) m_Orientation).getUncrossRotatedPnt(
                        m_Dir, p);
                m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey),
                        (int) (int2DPoint.x + 0.5), reportManipulation);
                m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey),
                        (int) (int2DPoint.y + 0.5), reportManipulation);
            } else {
                m_ActionController.sliceChange(Constant3D.getSagittalOfThisModule(m_ModuleKey),
                        clickPoint.x, reportManipulation);
                m_ActionController.sliceChange(Constant3D.getCoronalOfThisModule(m_ModuleKey),
                        clickPoint.y, reportManipulation);
            }

        }

    }

    @Override
    public void handleMouseMove(UserActionAdapter e) {
        Point clickPoint = e.getPoint();

        m_CurrentMousePos = new Point(clickPoint.x - BORDER, clickPoint.y - BORDER);
        m_CropResize = false;
        m_CropDrag = false;
        // In crop mode the hover position picks the cursor and the gesture for the next press. The
        // box interior shrunk by 5 pixels means move, and an 11 by 11 pixel zone around a corner
        // handle means resize. With origin 100, offset 20 and width 200, the top-left handle zone
        // spans x 113 to 123 and the interior spans x 124 to 311.
        if (m_CurrentActionMode == CROP) {
            m_Painter.setCursor(Cursor.getPredefinedCursor(
                    Cursor.DEFAULT_CURSOR));
            double minX = m_CropOriginX + m_Xoffset - 2;
            double minY = m_CropOriginY + m_Yoffset - 2;
            if (clickPoint.x > (minX + 5)
                    && clickPoint.y > (minY + 5)
                    && (clickPoint.x < (minX + m_CropW - 1 - 5))
                    && (clickPoint.y < (minY + m_CropH - 1 - 5))) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(
                        Cursor.MOVE_CURSOR));
                m_CropDrag = true;
                m_CropResizeX = clickPoint.x;
                m_CropResizeY = clickPoint.y;

                // Inside the box the HU and coordinate readout is not updated.
                return;
            }

            if (clickPoint.x >= (minX - 5)
                    && clickPoint.x <= (minX + 5)
                    && clickPoint.y >= (minY - 5)
                    && clickPoint.y <= (minY + 5)) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(
                        Cursor.NW_RESIZE_CURSOR));
                m_CropResize = true;
                // Each corner stores the opposite corner as the resize anchor. The corner tests
                // run in order, so in a very small box a later match overrides an earlier one.
                m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
                m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
            }

            minX = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
            minY = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;
            if (clickPoint.x >= (minX - 5)
                    && clickPoint.x <= (minX + 5)
                    && clickPoint.y >= (minY - 5)
                    && clickPoint.y <= (minY + 5)) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(
                        Cursor.SE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset;
                m_CropResizeY = m_CropOriginY + m_Yoffset;
            }

            minX = m_CropOriginX + m_Xoffset - 2;
            minY = m_CropOriginY + m_Yoffset - 2 + m_CropH - 1;
            if (clickPoint.x >= (minX - 5)
                    && clickPoint.x <= (minX + 5)
                    && clickPoint.y >= (minY - 5)
                    && clickPoint.y <= (minY + 5)) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(
                        Cursor.SW_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset + m_CropW - 1;
                m_CropResizeY = m_CropOriginY + m_Yoffset;
            }

            minX = m_CropOriginX + m_Xoffset - 2 + m_CropW - 1;
            minY = m_CropOriginY + m_Yoffset - 2;
            if (clickPoint.x >= (minX - 5)
                    && clickPoint.x <= (minX + 5)
                    && clickPoint.y >= (minY - 5)
                    && clickPoint.y <= (minY + 5)) {
                m_Painter.setCursor(Cursor.getPredefinedCursor(
                        Cursor.NE_RESIZE_CURSOR));
                m_CropResize = true;
                m_CropResizeX = m_CropOriginX + m_Xoffset;
                m_CropResizeY = m_CropOriginY + m_Yoffset + m_CropH - 1;
            }
        }
        clickPoint.x = (int) ((clickPoint.x - m_Xoffset) / m_ScaleFactor);
        clickPoint.y = (int) ((clickPoint.y - m_Yoffset) / m_ScaleFactor);
        // Outside the image the readout keeps its last values. Inside, mirroring is undone and the
        // point is put in x, y, z order for this axis.
        if (clickPoint.x < 0 || clickPoint.x > m_Width) {
            return;
        }
        if (clickPoint.y < 0 || clickPoint.y > m_Height) {
            return;
        }
        if (m_WDir < 0) {
            clickPoint.x = m_Width - clickPoint.x;
        }
        if (m_HDir < 0) {
            clickPoint.y = m_Height - clickPoint.y;
        }
        if (Constant3D.sagittalModule(m_ModuleKey)) {
            m_CurrX = m_Slice;
            m_CurrY = clickPoint.x;
            m_CurrZ = clickPoint.y;
        } else if (Constant3D.coronalModule(m_ModuleKey)) {
            m_CurrX = clickPoint.x;
            m_CurrY = m_Slice;
            m_CurrZ = clickPoint.y;
        } else if (Constant3D.axialModule(m_ModuleKey)) {
            m_CurrX = clickPoint.x;
            m_CurrY = clickPoint.y;
            m_CurrZ = m_Slice;
        }
        // The unrotated voxel feeds the x;y;z readout. The HU value is sampled at the rotated
        // point, and a failure keeps the previous m_HU.
        Point3d p = new Point3d(m_CurrX, m_CurrY, m_CurrZ);
        m_CoordX = (int) (p.x + 0.5);
        m_CoordY = (int) (p.y + 0.5);
        m_CoordZ = (int) (p.z + 0.5);

        p = m_Orientation.getRotationMatrix(m_Dir).rotatePnt(p);
        m_CurrX = (int) (p.x + 0.5);
        m_CurrY = (int) (p.y + 0.5);
        m_CurrZ = (int) (p.z + 0.5);
        try {
            m_HU = m_ImageController.getHU3x3(p, m_Dir);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        m_Painter.repaint();
    }

    public int getSlice() {
        return m_Slice;
    }

    @Override
    public void paintPanel(Graphics g) {
        // Draws the cached scaled slice. A hidden panel that is not MPR, or a panel without an
        // image or generation state, draws nothing.
        if (!m_Painter.isShowing() && !isMPR()) {
            return;
        }

        if (m_Image != null
                && isGenerationState()) {

            Graphics2D g2;
            g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
            g2.setFont(RomexisLookAndFeel.getFont());


            // The cached copy is rebuilt only when it is missing or a mode change has flagged it.
            if (m_ScaleCopy == null || m_ResetScaleCopy) {
                generateScaleCopy();
            }
            // Compare cubes are drawn through a transparency and lookup-table filter when image 1
            // is available and the painter is transparent. Quickshot mode draws the inverted
            // scaled copy instead, in both cases.
            if ((m_CubeId > 0) && (m_ImageController.imageAvailable(1))
                    && (m_Painter.isCubeTransparent())) {

                g2.drawImage(m_Quickshot
                        ? ImageTools.invertImage(m_ScaleCopy)
                        : ImageTools.createTransparentImage(m_ScaleCopy,
                        m_ImageController.getTransparency(),
                        m_ImageController.getMinThreshold(),
                        m_ImageController.getRGBLookupTable(),
                        m_ImageController.getComparePseudoPoints(),
                        m_ImageController.getComparePseudoColors()), 0, 0, null);
            } else {
                g2.drawImage(m_Quickshot
                        ? ImageTools.invertImage(m_ScaleCopy)
                        : m_ScaleCopy, 0, 0, null);
            }

        }

    }

    /**
     * Tests whether a point falls on a positive voxel of a slice-major volume, data[z][y * w + x].
     * Points within one voxel of the upper faces are rejected, so the rounding below stays inside
     * the arrays: with w 512, x 510.6 rounds to 511, the last valid column.
     */
    public boolean isInside(short[][] data, int w, int h, int d, Vector3d p) {
        if (p.x < 0.0 || p.y < 0.0 || p.z < 0.0
                || p.x >= w - 1 || p.y >= h - 1 || p.z >= d - 1) {
            return false;
        }
        int x = (int) (p.x + 0.5);
        int y = (int) (p.y + 0.5);
        int z = (int) (p.z + 0.5);
        if (data[z][y * w + x] <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Paints the level-set region as a translucent colour over the painter area.
     * mapPointFromScreenToVoxel is linear, so each pixel's voxel is reached by adding one-pixel
     * steps instead of mapping every pixel. Any exception drops the overlay for that paint.
     */
    public void rasterizeLevelSetSegmentationPhiVolume(Graphics g, LevelSetSegmentation levelSetSegmentation, int x0, int y0, int w, int h, int r, int gg, int b) {
        int alpha = 110;
        try {
            final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

            Vector3d origin = new Vector3d(mapPointFromScreenToVoxel(new Point(x0, y0)));
            Vector3d xrefV = new Vector3d(mapPointFromScreenToVoxel(new Point(x0 + 1, y0)));
            xrefV.sub(origin);

            Vector3d yrefV = new Vector3d(mapPointFromScreenToVoxel(new Point(x0, y0 + 1)));
            yrefV.sub(origin);

            // k runs row by row through the ARGB buffer, matching its layout: with w 3, row 0 uses
            // 0 to 2 and row 1 starts at 3. Pixels outside the region stay fully transparent.
            int k = 0;
            // An alpha of 110 out of 255 keeps the slice visible underneath.
            int col = new Color(r, gg, b, alpha).getRGB();
            for (int j = 0; j < h; ++j) {

                Vector3d p = new Vector3d(yrefV);
                p.scale(j);
                p.add(origin);

                for (int i = 0; i < w; ++i, ++k) {

                    if (levelSetSegmentation.isInside(p)) {
                        data[k] = col;
                    }
                    p.add(xrefV);
                }

            }
            g.drawImage(image, x0, y0, null);

        } catch (Exception e) {
        }
    }

    /**
     * Paints everything above the cached slice in a fixed order: mode overlays, jaw results,
     * accessories, markers, grid lines with a thin stroke, orientation labels and the title.
     */
    @Override
    public void paintOverlay(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        if (m_CurrentActionMode == LEVELSET_SEGMENTATION_ACTION_MODE && m_ActionController.getLevelSetSegmentationController() != null &&
                m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation() != null ) {

                // The level-set region covers the whole painter, not only the image area.
                rasterizeLevelSetSegmentationPhiVolume(g, m_ActionController.getLevelSetSegmentationController().getLevelSetSegmentation(),
                0, 0, m_Painter.getWidth(), m_Painter.getHeight(), 255, 51, 255);

            if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor)) {
                g.setColor(m_ToothSegmentationCircleColor);
                // The brush circle radius in screen pixels is the control radius times the scale
                // divided by the pixel size: 2.5 * 2 / 0.25 gives 20.
                double radius = m_ActionController.getLevelSetSegmentationController().getControlRadius(m_ScaleFactor) * m_ScaleFactor / m_ImageController.getPixelSizeMM();
                g.drawOval((int) (m_CurrentMousePos.x - radius), (int) (m_CurrentMousePos.y - radius),
                        (int) (2.0 * radius), (int) (2.0 * radius));
            } 
        } else if (m_CurrentActionMode == JAW_SEGMENTATION_LIMITING) {
            if (m_MouseOn && m_Painter.getCursor().equals(emptyCursor)) {
                g.setColor(m_JawLimitCircleColor);
                // The limiting brush circle spans 15 image pixels, matching the radius passed to
                // drawJawSegmentationLimitingSphere.
                double radius = 15.0 * m_ScaleFactor;
                g.drawOval((int) (m_CurrentMousePos.x - radius), (int) (m_CurrentMousePos.y - radius),
                        (int) (2.0 * radius), (int) (2.0 * radius));
            }
        }else if (m_CurrentActionMode == CROP) {
            // Four translucent bands dim everything outside the crop box: above it, below it, and
            // to its left and right.
            g.setColor(new Color(0, 0, 0, 50));
            g.fillRect(m_Xoffset, m_Yoffset, m_Painter.getWidth(),
                    (int) (m_CropOriginY - m_Yoffset));
            g.fillRect(m_Xoffset, (int) (m_CropOriginY + m_Yoffset + m_CropH),
                    m_Painter.getWidth(), (int) (m_Painter.getHeight()
                    - (m_CropOriginY + m_Yoffset + m_CropH)));
            g.fillRect(0, (int) (m_Yoffset + m_CropOriginY - 1),
                    (int) (m_CropOriginX + m_Xoffset),
                    (int) m_CropH + 1);
            g.fillRect((int) (m_CropOriginX + m_Xoffset + m_CropW),
                    (int) (m_Yoffset + m_CropOriginY - 1), (int) (m_Painter.getWidth()
                    - (m_CropOriginX + m_Xoffset + m_CropW)),
                    (int) m_CropH + 1);

            // A non-empty box also gets faint guide lines along its edges, running across the
            // whole panel.
            if (m_CropW > 0.0 && m_CropH > 0.0) {
                g.setColor(new Color(255, 255, 255, 40));
                g.drawLine((int) (m_CropOriginX + m_Xoffset), 0,
                        (int) (m_CropOriginX + m_Xoffset), m_Painter.getHeight());
                g.drawLine((int) (m_CropOriginX + m_Xoffset + m_CropW - 1), 0,
                        (int) (m_CropOriginX + m_Xoffset + m_CropW - 1), m_Painter.getHeight());

                g.drawLine(0, (int) (m_CropOriginY + m_Yoffset),
                        m_Painter.getWidth(),
                        (int) (m_CropOriginY + m_Yoffset));
                g.drawLine(0, (int) (m_CropOriginY + m_Yoffset + m_CropH - 1),
                        m_Painter.getWidth(), (int) (m_CropOriginY + m_Yoffset + m_CropH - 1));
            }

            g.setColor(Color.WHITE);
            g.drawRect((int) (m_CropOriginX + m_Xoffset),
                    (int) (m_CropOriginY + m_Yoffset),
                    (int) (m_CropW - 1), (int) (m_CropH - 1));

            // drawing handles
            g.setColor(Color.GRAY);
            // The 5 by 5 handles are centred on the corners by the -2 shift, the same centres that
            // handleMouseMove tests with a 5 pixel margin.
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2),
                    (int) (m_CropOriginY + m_Yoffset - 2),
                    5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1),
                    (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1),
                    5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2),
                    (int) (m_CropOriginY + m_Yoffset - 2 + m_CropH - 1),
                    5, 5);
            g.fillRect((int) (m_CropOriginX + m_Xoffset - 2 + m_CropW - 1),
                    (int) (m_CropOriginY + m_Yoffset - 2),
                    5, 5);

        }
        paintJawSegmentationResults(g2);
        paintAccessories(g2, m_Xoffset, m_Yoffset, false, true);

        paintMarkerPoints(g2);

        Stroke old = g2.getStroke();
        g2.setStroke(new BasicStroke(0.5f));
        paintCursors(g2, m_ScaleFactor, m_Xoffset, m_Yoffset, false, true, null);
        g2.setStroke(old);


        paintOrientationLabels(g2, m_Painter.getWidth() - 19, m_Painter.getHeight());

        // The title is drawn twice; a black copy one pixel down and to the right serves as a
        // shadow.
        if (!m_ClearView && m_ShowTitle) {
            Font font = g.getFont();
            g.setFont(font.deriveFont(Font.BOLD, 12.0f));
            g.setColor(Color.BLACK);
            g.drawString(m_Title, 13, 22);
            g.setColor(m_Orientation.getPrimaryColor(m_Color));
            g.drawString(m_Title, 12, 21);
            g.setFont(font);
        }

    }

    @Override
    protected void paintAnnotations(Graphics2D g2, int offx, int offy, boolean clipping, boolean paintImageCopy, double mag) {
        // The free-region outline in progress is drawn with the other annotations and hidden along
        // with them.
        if (m_ShowAnnotations) {
            super.paintAnnotations(g2, offx, offy, clipping, paintImageCopy, mag);
            if (m_CurrentFree2DROI != null) {
                m_CurrentFree2DROI.drawOnImage(g2, false, clipping, paintImageCopy, m_ScaleFactor);
            }
        }
    }

    /**
     * Draws each visible projected jaw outline for this slice. paintJawSegmentationResults takes
     * over while segmentation mode is on.
     */
    @Override
    protected void paintJawSegmentations(Graphics2D g2,
            int offx,
            int offy,
            boolean clipping,
            boolean paintImageCopy,
            double mag) {
        // No segmentations are painted if we are in the segmentation mode    
        if (m_JawSegmentationMode) {
            return;
        }

        if (m_SegmentedJaws != null) {
            for (int i = 0; i < m_SegmentedJaws.size(); ++i) {
                STLImplant2D jaw = m_SegmentedJaws.get(i);
                if (jaw.isVisible()) {
                    jaw.drawOnImage(g2, offx, offy, clipping, paintImageCopy, mag, false);
                }

            }
        }
    }

    private void paintMarkerPoints(Graphics2D g2) {
        if (m_JawSegmentationMode) {
            return;
        }

        // Marker dots use 10 units divided by the pixel size and scaled to the screen: 10 * 2 /
        // 0.25 gives 80 pixels.
        double rad = 10.0 * m_ScaleFactor / m_ImageController.getPixelSizeMM();
        // draw lower

        if (m_LowerMarkerPoints != null && m_LowerMarkerPoints.isVisible()) {
            g2.setColor(m_LowerMarkerPoints.getColor());
            for (Point3d point : m_LowerMarkerPoints.getMarkers()) {
                paintMarkerPoint(g2, point, rad);
            }
        }
        // draw upper points
        if (m_UpperMarkerPoints != null && m_UpperMarkerPoints.isVisible()) {
            g2.setColor(m_UpperMarkerPoints.getColor());
            for (Point3d point : m_UpperMarkerPoints.getMarkers()) {
                paintMarkerPoint(g2, point, rad);
            }
        }
    }

    /**
     * Draws a marker as a dot that shrinks with its distance from the slice plane. With rad 80 and
     * a distance of 30 the dot is 50 pixels across, and at rad or farther nothing is drawn. The
     * projected x and y are already painter pixels.
     */
    private void paintMarkerPoint(Graphics2D g2, Point3d point3d, double rad) {
        try {
            Point3d point = projectVoxelPointToScreen(point3d);


            if (Math.abs(point.z) < rad) {
                double localRad = (int) (rad - Math.abs(point.z));

                g2.fillOval((int) (point.x - 0.5 * localRad),
                        (int) (point.y - 0.5 * localRad),
                        (int) (localRad + 0.5),
                        (int) (localRad + 0.5));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void paintJawSegmentationResults(Graphics2D g2) {
        if (!m_JawSegmentationMode) {
            return;
        }

        // Tracking centres use half of 11.5 units: 11.5 * 2 / 0.25 * 0.5 gives 46 pixels.
        double rad = 11.5 * m_ScaleFactor / m_ImageController.getPixelSizeMM() * 0.5;

        // draw lower

        if (m_LowerJawTrackingMarkerPoints != null) {
            g2.setColor(m_LowerJawTrackingMarkerPoints.getColor());
            for (Point3d point : m_LowerJawTrackingMarkerPoints.getMarkers()) {
                paintMarkerPoint(g2, point, rad);
            }
        }
        // draw upper points
        if (m_UpperJawTrackingMarkerPoints != null) {
            g2.setColor(m_UpperJawTrackingMarkerPoints.getColor());
            for (Point3d point : m_UpperJawTrackingMarkerPoints.getMarkers()) {
                paintMarkerPoint(g2, point, rad);
            }
        }

        // The limiting cut image appears only in limiting mode, and the two segmentation cuts only
        // outside it. All are scaled by m_ScaleFactor and drawn at the image offsets.
        if (m_JawTrackingLimitingImage != null && m_CurrentActionMode == JAW_SEGMENTATION_LIMITING) {
            calculateScaleCoords();
            g2.drawImage(ImageTools.scaleImage(m_JawTrackingLimitingImage, m_ScaleFactor, 1),
                    m_Xoffset, m_Yoffset, null);

        }

        if (m_CurrentActionMode != JAW_SEGMENTATION_LIMITING) {
            if (m_JawTrackingUpperSegmentationImage != null) {
                calculateScaleCoords();
                g2.drawImage(ImageTools.scaleImage(m_JawTrackingUpperSegmentationImage, m_ScaleFactor, 1),
                        m_Xoffset, m_Yoffset, null);

            }
            if (m_JawTrackingLowerSegmentationImage != null) {
                calculateScaleCoords();
                g2.drawImage(ImageTools.scaleImage(m_JawTrackingLowerSegmentationImage, m_ScaleFactor, 1),
                        m_Xoffset, m_Yoffset, null);

            }
        }

    }

    /**
     * Rebuilds the painter-sized cached image: the slice image at the painter origin plus the
     * scale ticks. A cached image of the same size is reused and cleared by copying a zero-filled
     * array over its pixels. That clear array grows under synchObj when needed.
     */
    @Override
    protected void generateScaleCopy() {
        Graphics2D g2 = null;
        int width = m_Painter.getWidth();
        int height = m_Painter.getHeight();
        if (m_ScaleCopy != null
                && m_ScaleCopy.getWidth() == m_Painter.getWidth()
                && m_ScaleCopy.getHeight() == m_Painter.getHeight()) {
            int[] data = ((DataBufferInt) (m_ScaleCopy.getRaster().getDataBuffer())).getData();
            if (m_ClearBufferInt == null || m_ClearBufferInt.length < data.length) {
                synchronized (synchObj) {
                    m_ClearBufferInt = new int[data.length];
                }
            }
            System.arraycopy(m_ClearBufferInt, 0, data, 0, data.length);
        } else {
            m_ScaleCopy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        }
        if (g2 == null) {
            g2 = m_ScaleCopy.createGraphics();
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

        m_ResetScaleCopy = false;

        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(m_Image, 0, 0, null);

        paintScale(g2, m_ScaleFactor, false, true);
        g2.dispose();
    }

    /**
     * Returns {x1, y1, x2, y2, srcX1, srcY1, srcX2, srcY2}: the screen rectangle of the scaled
     * image and the source bounds within the image. With non-negative offsets the full image is
     * used. Otherwise the sub-image fields give the source, and the screen span is the painter
     * area inside BORDER.
     */
    private int[] calculateScaleCoords() {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        Dimension pdim = m_Painter.getSize();
        int spxw = (pdim.width - 2 * BORDER);
        int spxh = (pdim.height - 2 * BORDER);
        int smxw = (int) (m_ScaleFactor * m_Image.getWidth());
        int smxh = (int) (m_ScaleFactor * m_Image.getHeight());
        int simxw = 0, simyw = 0, simxh = 0, simyh = 0;
        x1 = BORDER;
        y1 = BORDER;
        x2 = spxw;
        y2 = spxh;
        simxw = m_SubImageXOff;
        simyw = m_SubImageYOff;
        simxh = m_SubImageXOff + m_SubImageWidth;
        simyh = m_SubImageYOff + m_SubImageHeight;
        if (m_Xoffset >= 0) {
            x1 = m_Xoffset + BORDER;
            x2 = m_Xoffset + smxw;
            simxw = 0;
            simxh = m_Image.getWidth() - 1;
        }
        if (m_Yoffset >= 0) {
            y1 = m_Yoffset + BORDER;
            y2 = m_Yoffset + smxh;
            simyw = 0;
            simyh = m_Image.getHeight() - 1;
        }
        return new int[]{x1, y1, x2, y2, simxw, simyw, simxh, simyh};
    }

    /**
     * Callers read the array by position: orientation, direction, width mirror sign and height
     * mirror sign.
     */
    @Override
    public Object[] getOrientationInfo() {
        Object[] retObj = new Object[4];
        retObj[0] = m_Orientation;
        retObj[1] = m_Dir;
        retObj[2] = new Integer(m_WDir);
        retObj[3] = new Integer(m_HDir);


        return retObj;
    }

    @Override
    public void paintScale(Graphics2D g2, double scale, boolean clipping, boolean paintImageCopy) {
        paintScaleX(g2, 0, m_Xoffset, m_Yoffset, 0, scale, paintImageCopy, 0.0, clipping);
        paintScaleY(g2, 0, m_Xoffset, m_Yoffset, 0, scale, paintImageCopy, 0.0, clipping);
    }

    /**
     * Paints the crossing grid lines, horizontals before verticals so the verticals lie on top,
     * then the text readouts.
     */
    @Override
    public void paintCursors(Graphics2D g2, double scale, int xoffset, int yoffset, boolean clipping, boolean paintImageCopy, boolean[] forcedActivities) {
        paintHorizontals(g2, scale, xoffset, yoffset, clipping, paintImageCopy);
        paintVerticals(g2, scale, xoffset, yoffset, clipping, paintImageCopy);

        // HU and coordinates appear only without clipping and while the mouse is over the panel.
        // Compare modules show no HU, and the coordinates need a single visible slice.
        if (m_ShowNumbers && !clipping && m_MouseOn) {
            if (!Constant3D.keyOfCompare(m_ModuleKey)) {
                Font font = g2.getFont();
                String hu = ResImg3D.L_HU + " " + m_HU;
                g2.setFont(font.deriveFont(Font.BOLD, 12.0f));
                g2.setColor(Color.BLACK);

                g2.drawString(hu, m_Painter.getWidth() - 80, m_Painter.getHeight() - 20);
                g2.setColor(Color.WHITE);
                g2.drawString(hu, m_Painter.getWidth() - 81, m_Painter.getHeight() - 21);
                g2.setFont(font);
            }

            if (m_VisibleCnt == 1) {
                g2.setColor(m_Color);
                String coord = m_CoordX + ";" + m_CoordY + ";" + m_CoordZ;
                int width = new JLabel(coord).getPreferredSize().width;
                g2.drawString(coord, m_Painter.getWidth() - width - 20, 21);
            }

        }
        // The ordinal number is either the full-range position or the 1-based grid index; focus 3
        // and position 1 give 5. With clipping it sits at the image's top right, otherwise at the
        // panel's.
        if (m_ShowNumbers && (m_VisibleCnt > 1 || m_FullRangePrint)) {
            String number;
            if (m_FullRangePrint) {
                number = "" + m_FullRangePrintPosition;
            } else {
                number = ""
                        + (m_Focus + m_Position + 1);
            }
            int numberW = g2.getFontMetrics().stringWidth(number);
            Color numCol;

            if (paintImageCopy) {
                numCol = m_Color;
            } else {
                numCol = Color.DARK_GRAY;
            }
            int x, y;
            if (clipping) {
                x = (int) (m_Width * scale + 0.5) + xoffset - 8;
                y = yoffset + 15;
            } else {
                x = m_Painter.getWidth() - 27;
                y = 15;
            }
            CubeOrientation.paintOrdinalText(g2, number, x - numberW, y, numCol);
        }

    }

    /**
     * Draws the width module's slices as lines along the vertical cross vector. The cross
     * position, shifted by half the slice offset and flipped for mirroring, gives the focus line.
     * Neighbours lie i * m_DistanceW apart along the horizontal cross vector. With 5 visible
     * slices and focus 2, two lines go each way, labelled 2 and 1 before and 4 and 5 after the
     * focus line's 3.
     */
    private void paintVerticals(Graphics2D g, double scale, int xoffset, int yoffset, boolean clipping, boolean paintImageCopy) {
        if (m_ClearView || m_FullRangePrint) {
            return;
        }
        SlicePanel sPanel = m_CubeContainer.getPanel(m_Orientation.getWidthDir(m_Dir));

        Vector2d crossH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
        Vector2d crossV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
        Point2d crossPos = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);
        double offset = 0.5 * m_Orientation.getSliceOffset();
        crossPos.x += offset;
        crossPos.y += offset;
        // Mirroring flips the position and the matching part of both cross vectors, so rotated
        // crosses are mirrored too.
        if (m_WDir < 0) {
            crossPos.x = m_Width - crossPos.x;
            crossH.x *= -1;
            crossV.x *= -1;
        }
        if (m_HDir < 0) {
            crossPos.y = m_Height - crossPos.y;
            crossH.y *= -1;
            crossV.y *= -1;
        }
        final int A = (int) (m_Height * scale / 16.0 + 0.5);
        Point2d lastDrawnVPoint = null;
        Rectangle2D.Double rect, innerRect;
        // With clipping, lines are bounded by the image rectangle, with an inner rectangle inset
        // by 1/16 of the height. Otherwise they are bounded by the padded image area, with an
        // inner margin of 30 pixels in the painter.
        if (clipping) {
            int d = (int) (m_Height * scale / 16.0 + 0.5);
            rect = new Rectangle2D.Double((double) xoffset,
                    (double) yoffset, m_Width * scale, m_Height * scale);
            innerRect = new Rectangle2D.Double((double) (xoffset + d),
                    (double) (yoffset + d), m_Width * scale - 2 * d,
                    m_Height * scale - 2 * d);
        } else {
            int b = 30;
            rect = new Rectangle2D.Double(0.0d, 0.0d,
                    m_Width * scale + 2 * xoffset,
                    m_Height * scale + 2 * yoffset);
            innerRect = new Rectangle2D.Double(b, b, m_Painter.getWidth() - 2 * b, m_Painter.getHeight() - 2 * b);
        }
        // Millimetres per screen pixel for the ruler ticks, for example 0.25 / 2 = 0.125. The
        // value is -1 when the pixel size is not set.
        double milP = -1.0d;
        if (m_PixelSize_mm > 0.000001) {
            milP = m_PixelSize_mm / scale;
        }
        Color col;
        if (paintImageCopy) {
            col = sPanel.getColor();
        } else {
            col = Color.WHITE;

        }
        // The focus line turns white when its index is the highlighted one.
        if (m_HighlightedVertical == m_FocusW) {
            g.setColor(Color.WHITE);

        } else {
            g.setColor(col);
        }

        double x0 = crossPos.x * scale + xoffset;
        double y0 = crossPos.y * scale + yoffset;
        Line2D.Double bLine = calculateLine(x0, y0, crossV, rect);
        if (m_ShowWCursor) {
            g.draw(bLine);
            if (m_ShowRulers) {
                paintScaleTicks(g, milP, x0, y0, crossV, crossH, rect, scale, xoffset, yoffset, false, true);
            }
        } else {
            // A hidden cursor keeps only the stubs between the outer and inner rectangles, leaving
            // the image centre clear.
            Line2D.Double cLine = calculateLine(x0, y0, crossV, innerRect);
            g.draw(new Line2D.Double(bLine.x1, bLine.y1, cLine.x1, cLine.y1));
            g.draw(new Line2D.Double(cLine.x2, cLine.y2, bLine.x2, bLine.y2));
        }
        if (m_ShowNumbers && m_VisibleCntW > 1) {

            Point2d pDrawn = paintLabel(g, col, m_FocusW + 1, bLine, lastDrawnVPoint);
            if (pDrawn != null) {
                lastDrawnVPoint = pDrawn;
            }
        }

        // Neighbour lines use a secondary shade of the width panel's colour, or light grey when
        // not painting into the image copy.
        if (m_VisibleCntW > 1) {
            if (paintImageCopy) {
                if (!clipping) {
                    col = m_Orientation.getSecondaryColor(sPanel.getColor());
                }
            } else {
                col = Color.LIGHT_GRAY;
            }
            g.setColor(col);

            for (int i = 1; i < m_FocusW + 1; ++i) {
                Point2d point = new Point2d(crossH);
                point.scaleAdd(-i * m_DistanceW, crossPos);
                x0 = point.x * scale + xoffset;
                y0 = point.y * scale + yoffset;
                if (m_HighlightedVertical == m_FocusW - i) {
                    g.setColor(Color.WHITE);

                } else {
                    g.setColor(col);
                }
                Line2D.Double dLine = calculateLine(x0, y0, crossV, rect);
                if (m_ShowWCursor && m_ShowAllWCursors) {
                    g.draw(dLine);
                } else {
                    Line2D.Double eLine = calculateLine(x0, y0, crossV, innerRect);
                    g.draw(new Line2D.Double(dLine.x1, dLine.y1, eLine.x1, eLine.y1));
                    g.draw(new Line2D.Double(eLine.x2, eLine.y2, dLine.x2, dLine.y2));
                }

                if (m_ShowNumbers) {
                    Point2d pDrawn = paintLabel(g, col, m_FocusW - i + 1, dLine, lastDrawnVPoint);
                    if (pDrawn != null) {
                        lastDrawnVPoint = pDrawn;
                    }
                }
            }
            for (int i = 1; i < m_VisibleCntW - m_FocusW; ++i) {
                Point2d point = new Point2d(crossH);
                point.scaleAdd(i * m_DistanceW, crossPos);
                x0 = point.x * scale + xoffset;
                y0 = point.y * scale + yoffset;
                if (m_HighlightedVertical == m_FocusW + i) {
                    g.setColor(Color.WHITE);

                } else {
                    g.setColor(col);
                }
                Line2D.Double dLine = calculateLine(x0, y0, crossV, rect);

                if (m_ShowWCursor && m_ShowAllWCursors) {
                    g.draw(dLine);
                } else {
                    Line2D.Double eLine = calculateLine(x0, y0, crossV, innerRect);
                    g.draw(new Line2D.Double(dLine.x1, dLine.y1, eLine.x1, eLine.y1));
                    g.draw(new Line2D.Double(eLine.x2, eLine.y2, dLine.x2, dLine.y2));

                }
                if (m_ShowNumbers) {
                    Point2d pDrawn = paintLabel(g, col, m_FocusW + i + 1, dLine, lastDrawnVPoint);
                    if (pDrawn != null) {
                        lastDrawnVPoint = pDrawn;
                    }


                }



            }
        }
    }

    /**
     * Counterpart of paintVerticals for the height module. Lines run along the horizontal cross
     * vector, neighbours step along the vertical one by m_DistanceH, and the clipping inset uses
     * 1/16 of the width.
     */
    private void paintHorizontals(Graphics2D g, double scale, int xoffset, int yoffset, boolean clipping, boolean paintImageCopy) {
        if (m_ClearView || m_FullRangePrint) {
            return;
        }
        SlicePanel sPanel = m_CubeContainer.getPanel(m_Orientation.getHeightDir(m_Dir));
        Vector2d crossH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
        Vector2d crossV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
        Point2d crossPos = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);
        double offset = 0.5 * m_Orientation.getSliceOffset();
        crossPos.x += offset;
        crossPos.y += offset;
        if (m_WDir < 0) {
            crossPos.x = m_Width - crossPos.x;
            crossH.x *= -1;
            crossV.x *= -1;
        }
        if (m_HDir < 0) {
            crossPos.y = m_Height - crossPos.y;
            crossH.y *= -1;
            crossV.y *= -1;
        }

        Point2d lastDrawnHPoint = null;
        Rectangle2D.Double rect, innerRect;
        if (clipping) {
            float d = (float) (m_Width * scale / 16.0);
            rect = new Rectangle2D.Double((double) xoffset,
                    (double) yoffset, m_Width * scale, m_Height * scale);
            innerRect = new Rectangle2D.Double((double) (xoffset + d),
                    (double) (yoffset + d), m_Width * scale - 2f * d,
                    m_Height * scale - 2f * d);
        } else {
            float b = 30f;
            rect = new Rectangle2D.Double(0.0d, 0.0d,
                    m_Width * scale + 2 * xoffset,
                    m_Height * scale + 2 * yoffset);
            innerRect = new Rectangle2D.Double(b, b, m_Painter.getWidth() - 2f * b, m_Painter.getHeight() - 2f * b);

        }
        double milP = -1.0d;
        if (m_PixelSize_mm > 0.000001) {
            milP = m_PixelSize_mm / scale;
        }
        Color col;
        if (paintImageCopy) {
            col = sPanel.getColor();
        } else {
            col = Color.WHITE;

        }

        if (m_HighlightedHorizontal == m_FocusH) {
            g.setColor(Color.WHITE);

        } else {
            g.setColor(col);
        }
        double x0 = crossPos.x * scale + xoffset;
        double y0 = crossPos.y * scale + yoffset;
        Line2D.Double bLine = calculateLine(x0, y0, crossH, rect);
        if (m_ShowHCursor) {
            g.draw(bLine);
            if (m_ShowRulers) {
                paintScaleTicks(g, milP, x0, y0, crossH, crossV, rect, scale, xoffset, yoffset, true, false);
            }
        } else {
            Line2D.Double cLine = calculateLine(x0, y0, crossH, innerRect);
            g.draw(new Line2D.Double(bLine.x1, bLine.y1, cLine.x1, cLine.y1));
            g.draw(new Line2D.Double(cLine.x2, cLine.y2, bLine.x2, bLine.y2));

        }


        if (m_ShowNumbers && m_VisibleCntH > 1) {
            Point2d pDrawn = paintLabel(g, col, m_FocusH + 1, bLine, lastDrawnHPoint);
            if (pDrawn != null) {
                lastDrawnHPoint = pDrawn;
            }
        }
        if (m_VisibleCntH > 1) {
            if (paintImageCopy) {
                if (!clipping) {
                    col = m_Orientation.getSecondaryColor(sPanel.getColor());
                }
            } else {
                col = Color.LIGHT_GRAY;

            }
            g.setColor(col);

            for (int i = 1; i < m_FocusH + 1; ++i) {

                Point2d point = new Point2d(crossV);
                point.scaleAdd(-i * m_DistanceH, crossPos);
                x0 = point.x * scale + xoffset;
                y0 = point.y * scale + yoffset;
                if (m_HighlightedHorizontal == m_FocusH - i) {
                    g.setColor(Color.WHITE);

                } else {
                    g.setColor(col);
                }

                Line2D.Double dLine = calculateLine(x0, y0, crossH, rect);


                if (m_ShowHCursor && m_ShowAllHCursors) {
                    g.draw(dLine);
                } else {
                    Line2D.Double eLine = calculateLine(x0, y0, crossH, innerRect);
                    g.draw(new Line2D.Double(dLine.x1, dLine.y1, eLine.x1, eLine.y1));
                    g.draw(new Line2D.Double(eLine.x2, eLine.y2, dLine.x2, dLine.y2));
                }

                if (m_ShowNumbers) {
                    Point2d pDrawn = paintLabel(g, col, m_FocusH - i + 1, dLine, lastDrawnHPoint);
                    if (pDrawn != null) {
                        lastDrawnHPoint = pDrawn;
                    }

                }
            }
            for (int i = 1; i < m_VisibleCntH - m_FocusH; ++i) {
                Point2d point = new Point2d(crossV);
                point.scaleAdd(i * m_DistanceH, crossPos);
                x0 = point.x * scale + xoffset;
                y0 = point.y * scale + yoffset;
                if (m_HighlightedHorizontal == m_FocusH + i) {
                    g.setColor(Color.WHITE);

                } else {
                    g.setColor(col);
                }
                Line2D.Double dLine = calculateLine(x0, y0, crossH, rect);
                if (m_ShowHCursor && m_ShowAllHCursors) {
                    g.draw(dLine);
                } else {
                    Line2D.Double eLine = calculateLine(x0, y0, crossH, innerRect);
                    g.draw(new Line2D.Double(dLine.x1, dLine.y1, eLine.x1, eLine.y1));
                    g.draw(new Line2D.Double(eLine.x2, eLine.y2, dLine.x2, dLine.y2));
                }

                if (m_ShowNumbers) {
                    Point2d pDrawn = paintLabel(g, col, m_FocusH + i + 1, dLine, lastDrawnHPoint);
                    if (pDrawn != null) {
                        lastDrawnHPoint = pDrawn;
                    }


                }

            }
        }
    }

    /**
     * Writes a grid number 12 pixels along the line from its first end, unless that end lies
     * within 10 pixels of the previous label. Returns the end used, or null when skipped, so the
     * caller keeps the last drawn position. Ends at (0,0) and (5,5) are about 7 pixels apart, so
     * the second label is dropped.
     */
    private Point2d paintLabel(Graphics2D g, Color col, int number, Line2D.Double bLine, Point2d lastDrawnHPoint) {
        boolean drawPoint = false;
        Point2d point = new Point2d(bLine.x1, bLine.y1);
        if (lastDrawnHPoint == null) {
            drawPoint = true;
        } else {

            double d = lastDrawnHPoint.distance(point);
            if (d > 10.0) {
                drawPoint = true;
            }
        }
        if (drawPoint) {
            String text = String.valueOf(number);
            Vector2d line = new Vector2d(bLine.x2 - bLine.x1, bLine.y2 - bLine.y1);
            line.normalize();
            double textMargin = 12.0;
            line.scaleAdd(textMargin, point);

            CubeOrientation.paintOrdinalText(g, text, (int) (line.x + 0.5),
                    (int) (line.y + 0.5), col);
            return point;
        }
        return null;
    }

    /**
     * Paints the horizontal scale ticks.
     *
     * @param g             the way to paint
     * @param xOffB         unused
     * @param xOffA         x offset of the image
     * @param yOffB         y offset of the image
     * @param yOffA         unused
     * @param scale         the scale of the displayed data
     * @param paintImageCopy a flag to paint in the panel color
     * @param act           unused
     * @param clipping      whether the scale is fitted to the image area
     */
    @Override
    public void paintScaleX(Graphics g, int xOffB, int xOffA, int yOffB, int yOffA, double scale, boolean paintImageCopy, double act, boolean clipping) {
        if (m_ClearView) {
            return;
        }
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Stroke oldStr =
                ((Graphics2D) g).getStroke();
        ((Graphics2D) g).setStroke(new BasicStroke(0.9f));
        float centerX, x1, x2 = 1, y2, y1;
        // With clipping the ticks go on the image edges; otherwise they go on the painter's top
        // and bottom rows. Each side gets its own call with the opposite flag pair.
        if (clipping) {
            centerX = (float) (m_Width * scale / 2d);
            x1 = xOffA;
            x2 = (float) (m_Width * scale) + xOffA;
            y1 = yOffB - (float) (m_Height * scale);
            y2 = yOffB;
        } else {
            centerX = m_Painter.getWidth() / 2;
            x1 = 0;
            x2 = 1;
            y1 = 1;
            y2 = m_Painter.getHeight() - 2;
            x2 = m_Painter.getWidth();
        }
        if (paintImageCopy) {
            g.setColor(m_Color);
        } else {
            g.setColor(Color.WHITE);
        }
        double milP = -1.0d;
        if (m_PixelSize_mm > 0.000001) {
            milP = m_PixelSize_mm / scale;
        }

        if (m_ShowRulers) {
            paintStraightScaleXTicks((Graphics2D) g, milP, x1, x2, y1, centerX, false, true);
            paintStraightScaleXTicks((Graphics2D) g, milP, x1, x2, y2, centerX, true, false);
        }
        ((Graphics2D) g).setStroke(oldStr);

    }

    /**
     * Paints the vertical scale ticks.
     *
     * @param g             the way to paint
     * @param xOff          unused
     * @param xOffB         x offset of the image
     * @param yOffB         y offset of the image
     * @param yOffA         unused
     * @param scale         scale of the dataset
     * @param paintImageCopy a flag to paint in the panel color
     * @param act           unused
     * @param clipping      whether the scale is fitted to the image area
     */
    @Override
    public void paintScaleY(Graphics g, int xOff, int xOffB, int yOffB, int yOffA, double scale, boolean paintImageCopy, double act, boolean clipping) {
        if (m_ClearView) {
            return;
        }
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Stroke oldStr =
                ((Graphics2D) g).getStroke();
        ((Graphics2D) g).setStroke(new BasicStroke(0.9f));
        float centerY, y2, y1, x1, x2;
        // Vertical ticks go on the left and right sides, using the same millimetres-per-pixel step
        // as the horizontal ruler.
        if (clipping) {
            centerY = (float) (m_Height * scale / 2d);
            y1 = xOffB;
            y2 = yOffB;
            x1 = (float) (m_Height * scale) + yOffB;
            x2 = (float) (m_Width * scale) + xOffB;
        } else {
            centerY = m_Painter.getHeight() / 2;
            y1 = 0;
            y2 = 0;
            x1 = m_Painter.getHeight();
            x2 = m_Painter.getWidth();
        }
        if (paintImageCopy) {
            g.setColor(getColor());
        } else {
            g.setColor(Color.WHITE);
        }
        double milP = -1.0d;
        if (m_PixelSize_mm > 0.000001) {
            milP = m_PixelSize_mm / scale;
        }
        if (m_ShowRulers) {
            paintStraightScaleYTicks((Graphics2D) g, milP, y1 + 1, y2, x1, centerY, false, true);
            paintStraightScaleYTicks((Graphics2D) g, milP, x2 - 2, y2, x1, centerY, true, false);
        }
        ((Graphics2D) g).setStroke(oldStr);

    }


    /**
     * Depth in voxels times the pixel size: 400 * 0.25 gives 100 mm.
     */
    @Override
    public double getFullRangeInMM() {
        return m_Orientation.getSize(m_Dir) * m_PixelSize_mm;
    }

    public boolean isMPR() {
        return m_isMPR;
    }

    @Override
    public void setIsMPR(boolean isMPR) {
        this.m_isMPR = isMPR;
    }
    // transformation used for inversely mapping point from generated image;

    Point3d mapPointFromScreenToVoxel(Point point) throws Exception {
        // Maps a painter pixel to a voxel on the current slice plane. The painter centre lands on
        // the orientation's centre, and each screen pixel steps 1/m_ScaleFactor along the width
        // and height vectors with the mirror signs. The plane sits m_Slice voxels along the normal
        // from the front face, which lies half the depth before the centre. The image offsets are
        // not used: with painter width 600 and scale 2, pixel 300 hits the centre column and each
        // pixel is half a voxel.
        int paW = m_Painter.getWidth();
        int paH = m_Painter.getHeight();

        Vector3d xV = m_Orientation.getWidthVec(m_Dir);
        Vector3d yV = m_Orientation.getHeightVec(m_Dir);
        Vector3d zV = m_Orientation.getBaseVec(m_Dir);

        Vec3 xV3d = new Vec3(xV.x, xV.y, xV.z);
        Vec3 yV3d = new Vec3(yV.x, yV.y, yV.z);
        Vec3 zV3d = new Vec3(zV.x, zV.y, zV.z);

        xV3d = xV3d.scale(m_WDir); // mirrored width direction
        yV3d = yV3d.scale(m_HDir); // mirrored height direction

        xV3d = xV3d.scale(1 / m_ScaleFactor);
        yV3d = yV3d.scale(1 / m_ScaleFactor);

        Vec3 startPos = new Vec3(m_Orientation.getCenter(m_Dir));

        startPos = startPos.add(xV3d.scale(paW * -0.5)).add(yV3d.scale(paH * -0.5));
        startPos = startPos.add(zV3d.scale(m_Depth * -0.5));
        startPos = startPos.add(zV3d.scale(m_Slice));

        double x = startPos.x + xV3d.x * point.x + yV3d.x * point.y;
        double y = startPos.y + xV3d.y * point.x + yV3d.y * point.y;
        double z = startPos.z + xV3d.z * point.x + yV3d.z * point.y;
        return new Point3d(x, y, z);
    }

    /**
     * Inverts mapPointFromScreenToVoxel for a voxel point. It builds unit axes from the mapped
     * one-pixel steps and their cross product, expresses the point relative to pixel (0,0) in that
     * basis, and scales x and y back to painter pixels. z returns the signed distance from the
     * slice plane in voxels, which paintMarkerPoint uses to shrink the dot.
     */
    Point3d projectVoxelPointToScreen(Point3d p) throws Exception {
        // back project point onto plane and calc 2d coords
        // assumption is that point lies in data
        // get 2d coordinate system
        Vector3d vReferenzPoint = new Vector3d(mapPointFromScreenToVoxel(new Point(0, 0)));

        Vector3d vx = new Vector3d(mapPointFromScreenToVoxel(new Point(1, 0)));
        vx.x -= vReferenzPoint.x;
        vx.y -= vReferenzPoint.y;
        vx.z -= vReferenzPoint.z;
        vx.normalize();

        Vector3d vy = new Vector3d(mapPointFromScreenToVoxel(new Point(0, 1)));
        vy.x -= vReferenzPoint.x;
        vy.y -= vReferenzPoint.y;
        vy.z -= vReferenzPoint.z;
        vy.normalize();

        Vector3d vzero = new Vector3d(0.0, 0.0, 0.0);
        //find the normal vector of a plane formed by these two vectors
        vzero.x = vx.y * vy.z - vx.z * vy.y;
        vzero.y = vx.z * vy.x - vx.x * vy.z;
        vzero.z = vx.x * vy.y - vx.y * vy.x;
        vzero.normalize();

        //point p project to plane3d
        Vector3d vec = new Vector3d(p);
        vec.x -= vReferenzPoint.x; // anchor
        vec.y -= vReferenzPoint.y; // anchor
        vec.z -= vReferenzPoint.z; // anchor

        double distance = vec.dot(vzero);

        // Adding a multiple of the normal changes only the third basis coordinate, so the x and y
        // used below are unaffected.
        vec.x += vzero.x * distance;
        vec.y += vzero.y * distance;
        vec.z += vzero.z * distance;

        //now unfold the intersection vector vec which is base on the coordinate system of plane3d
        Matrix3d o = new Matrix3d();
        o.setColumn(0, vx);
        o.setColumn(1, vy);
        o.setColumn(2, vzero);
        // The inverted basis turns vec into its components along vx, vy and the normal. A singular
        // basis throws here, and the callers catch it.
        o.invert();
        o.transform(vec);

        Point3d newPoint = new Point3d();
        newPoint.x = vec.x * m_ScaleFactor;
        newPoint.y = vec.y * m_ScaleFactor;
        newPoint.z = distance;
        return newPoint;

    }
}
