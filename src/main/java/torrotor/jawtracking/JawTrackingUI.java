/*
 * Shows jaw motion in a Java 3D scene with a fixed upper-jaw group and a lower-jaw group whose
 * transform is rewritten from live tracking poses or from a stored recording. The scene sits
 * beside a two-camera preview canvas, a chart panel and a column of collapsible controls. A
 * connect button runs tracking initialization in a SwingWorker, and its result code picks Preview
 * or Tracking state and starts a background thread that runs the run() loop. That thread and the
 * event thread share GUI state, the selected recording and the user coordinate system through a
 * synchronized TrackingStatus, which the loop copies on each pass. The loop hands poses to
 * measurement series under a static series lock; paint completes them while holding the
 * measurement lock and then the series lock. Model, module and image events reattach jaw meshes,
 * markers, IO scans and measurements into Switch nodes whose child masks set what is visible.
 */
package torrotor.jawtracking;

import com.sun.j3d.utils.universe.PlatformGeometry;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.Raster;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.View;
import javax.media.j3d.VirtualUniverse;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.SquareIcon;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.OverlayController;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.CoordinateSystem;
import torrotor.ui.AbstractUI;
import torrotor.ui.IOScanObjectBrowserGroup;
import torrotor.ui.JawObjectBrowserGroup;
import torrotor.ui.RecordsObjectBrowserGroup;
import torrotor.ui.SlicePanel;
import torrotor.ui.SurfaceMeasurementObjectBrowserGroup;

import cyrerex.LAFConstants;

import ralradex.res.RxText;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.types.Pose;
import sellemex.types.Record;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ViewAttrib;

import solmetra.types.CPatient;

/**
 * Implements Runnable so that the same instance is the tracking thread body: startThread passes
 * this object to a new Thread, and run() reads the shared TrackingStatus to decide what each pass
 * does.
 */
public class JawTrackingUI extends AbstractUI 
        implements ActionModeChangeListener, ModuleChangeListener, ModelChangeListener, Runnable {
    
    protected JPanel m_CanvasPanel;
    protected JPanel m_CenterPanel;
    /**
     * Created in createGUIPanel below the canvas row; paint reads its POI projection toggle to
     * choose the graph mode used when completing series data, and the measurement methods keep its
     * series and colors in step with the controller's list.
     */
    private JTChartPanel m_JTChartPanel;
    
    private Dimension m_UpperPanelDimension;
    
    /**
     * Shows two camera images stacked vertically; in Preview and Tracking state the run loop fills
     * its two image buffers on every pass before requesting a repaint.
     */
    private JTPreviewCanvas m_PreviewCanvas;
    /**
     * Index 0 holds the width and index 1 the height of one camera preview image, filled once by
     * the static JawTrackingJNAWrapper.getCameraPreviewImageSize call in createGUIPanel.
     */
    private int[] m_PreviewImageSize;
    /**
     * One preview image wide and two images plus one pixel high; this height also fixes the 3D
     * canvas and canvas row heights. Example: 640 by 480 images give 640 by 961.
     */
    private Dimension m_PreviewCanvasMaxSize;
    
    // *****************************
    // *** Left Panel - Controls ***
    // *****************************
    
    // **********************
    // *** Main Controls ****
    // **********************
    
    // *** General Controls ***
    protected JPanel        m_GeneralControlsPanel;
    protected JPanel        m_GeneralControlsLabelPanel;
    
    protected JPanel        m_ConnectionControlsPanel;
    protected JPanel        m_ConnectionControlsLabelPanel;
    
    protected JPanel        m_RecordControlsPanel;
    protected JPanel        m_RecordControlsLabelPanel;
    
    protected JPanel        m_MeasurementControlsPanel;
    protected JPanel        m_MeasurementControlsLabelPanel;
    
    /**
     * Enabled by handleConnectionRetVal only once the state is Tracking, and by
     * stopPlaybackAndRecording only when it falls back to Tracking; stopTracking and
     * trackingConnectionFailed disable it.
     */
    protected JToggleButton m_RecordButton;
    /**
     * Toggle that starts or stops playback through onPlaybackClicked; it is deselected by
     * stopPlaybackAndRecording and enabled only while the controller has records.
     */
    protected JToggleButton m_PlayButton;
    protected JToggleButton m_LockHeadButton;
    /**
     * The three measurement toggles are collected in m_ModeButtons by createGUI; switching one on
     * deselects the others through untoggleModeButtons.
     */
    protected JToggleButton m_POIMeasButton;
    protected JToggleButton m_DistanceMeasButton;
    protected JToggleButton m_AngleMeasButton;
    
    /**
     * Its click either ends or starts the connection depending on the controller's isTracking;
     * text and background are switched so the label shows which action the next click performs.
     */
    protected JButton       m_ConnectButton;
    protected JButton       m_ExportReportButton;
    protected JButton       m_BackwardButton;
    protected JButton       m_StopButton;
    protected JButton       m_ExportButton;
    protected JButton       m_RemovePOIButton;
    
    protected SquareIcon    m_ConnectButtonIcon;
    protected SquareIcon    m_ExportXMLButtonIcon;
    
    /**
     * Status text for connection and tracking; code running on the tracking thread changes it
     * through setStatusMessageSafe, which defers the change to the event thread.
     */
    protected JTextArea     m_ConnectionMessage;
    
    /**
     * Small icon drawn as a Raster in the view platform geometry; its destination offset is
     * recomputed from the canvas size in updateRenderRasterOffset.
     */
    private Raster          m_RenderRaster;
    /**
     * Child 0 is the raster shape; setRasterShapeVisible flips that bit, which showReportDialog
     * uses to keep the icon out of report snapshots.
     */
    private Switch          m_RasterSwitch;
    
    /**
     * Last offset given to the raster, kept so updateRenderRasterOffset calls setDstOffset only
     * when the computed position changes.
     */
    private int             m_RenderRasterPosX;
    private int             m_RenderRasterPosY;
    
    // List with all buttons on the module, displayed in the context menu
    protected LinkedList<Object> m_ButtonList = new LinkedList<Object>();

    // Mode buttons
    protected JToggleButton[] m_ModeButtons = null;
    
    // *** end Controls ***
    
    // *****************************
    // *** Center Panel - Display ***
    // *****************************
    
    // ********************
    // *** J3d Rendering **
    // ********************
    private JTCanvas3D              m_Canvas;
    /**
     * Taken from the JTCameraView in createGUI before createSceneGraph runs, because the user
     * coordinate system built there needs the view.
     */
    private View                    m_View;
    /**
     * View platform transform group; the platform geometry branch is added under it, so the raster
     * icon moves with the camera.
     */
    private TransformGroup          m_VpTG;
    private JTCameraView            m_Camera = null;
    /**
     * Directional light built in createSceneGraph with direction write allowed; it is handed to
     * the canvas through setUniverse.
     */
    private DirectionalLight        m_Light;

    /**
     * Root of the content branch; compiled at the end of createSceneGraph and added to the locale
     * after the canvas receives it through setUniverse.
     */
    private BranchGroup             m_Scene;

    // Backgrounds
    private Background              m_Background;
    /**
     * Solid black 200 by 200 background image; the Background node starts with the gradient image
     * instead.
     */
    private ImageComponent2D        m_BlackBackground;
    /**
     * Vertical gradient from white at the top to dark blue at the bottom, used as the initial
     * background image.
     */
    private ImageComponent2D        m_GradientBackground;

    private TransformGroup          m_ControlInWorldTfxGrp = null;
    /**
     * Set to MEAS whenever a measurement button is switched on.
     */
    protected JTCanvas3D.GUIMode m_LastGUIMode = JTCanvas3D.GUIMode.VIEW;
    
    // Upper jaw meshes, markers, IO scans and measurements (all rotated/translated together)
    private TransformGroup          m_TransformGroupUpper;
    
    // Lower jaw meshes, markers, IO scans and measurements (all rotated/translated together)
    private TransformGroup          m_TransformGroupLower;
    
    // Transform for moving the lower part of the jaw
    private Transform3D             m_TransformationLower;
    
    //The marker switch used to show/hide the upper marker group
    private Switch                  m_MarkerSwitchUpper;
    
    //The marker switch used to show/hide the lower marker group
    private Switch                  m_MarkerSwitchLower;
    
    //The jaw switch used to insert/remove the jaw meshes
    private Switch                  m_JawSwitchUpper;
    
    //The jaw switch used to insert/remove the jaw meshes
    private Switch                  m_JawSwitchLower;
    
    // Switch the upper io scan meshes in and out
    private Switch           m_IOScanSwitchUpper;
    
    // Switch the lower io scan meshes in and out
    private Switch           m_IOScanSwitchLower;
    
    // Switch used to show/hide the user coordinate system
    public Switch                    m_MeasCoordinateSwitch;
    
    /**
     * Movable axes placed at the upper mesh's bounding box center when the camera is reset;
     * TrackingStatus.getCopy and showReportDialog read its transformation and invert it, so moving
     * it changes the frame of later series points and the report.
     */
    public CoordinateSystem          m_UserCoordinateSystem;
    
    /**
     * Owns one measurement Switch under each jaw transform group, so geometry attached to the
     * lower switch moves with the lower jaw transform.
     */
    private JTMeasurementSwitches    m_MeasurementShapes;
    
    /**
     * Measurement being built from canvas hits; created when a measurement button is switched on,
     * set to null when it is switched off or once addMeasurementVertex finds it finished and hands
     * it to the controller.
     */
    private SurfaceMeasurement m_CurrentMeasurement;
    
    /**
     * Created in createObjectBrowserGroups; this group's base panel sits in the recording controls
     * and its record mode is switched on while a recording runs.
     */
    protected RecordsObjectBrowserGroup m_RecordsObjBGrp;
    
    protected JawObjectBrowserGroup m_JawObjGrp;
    
    /**
     * Gets name updates from paint for every non-POI measurement and sits in the object browser
     * with the IO scan and jaw groups.
     */
    protected SurfaceMeasurementObjectBrowserGroup m_MeasurementObjBGrp;
    
    private JawTrackingController   m_JTController;
    
    /**
     * Wall-clock milliseconds at the last resetTimer; recording timestamps, series points and the
     * playback position are all measured from it.
     */
    private double m_StartTime = 0;
    
    /**
     * True while this module is the active one; modelChangePerformed reattaches scene content only
     * in that case.
     */
    private boolean m_ModuleSelected = false;
    
    /**
     * Static, so shared by every instance. Guards measurement series between the tracking thread's
     * delayedAdd calls and the paint, clear, add and delete paths on other threads.
     */
    private static final Lock m_SeriesLock = new ReentrantLock();
    /**
     * Held by paint for the whole paint, including super.paint, and by code that adds, deletes or
     * clears measurements. Every path that takes both locks takes this one first and the series
     * lock second.
     */
    private static final Lock m_MeasurementLock = new ReentrantLock();

    
    /**
     * Replaced by each startThread; stopTracking polls the most recently started thread.
     */
    private Thread m_TrackingThread;
    
    /**
     * Static so that the static Task_InitializeTracking can hide it in done(); a new dialog is
     * created for each connection attempt.
     */
    static WaitingDialog m_WaitingConnectionDialog;
    
    /**
     * Stopped ends the run loop; Preview only pulls camera images; Tracking and Recording read
     * poses, Recording also appends them to the selected record; Playing replays the selected
     * record's poses by elapsed time.
     */
    public enum GUIState {
        Stopped, Preview, Tracking, Recording, Playing
    }
    
    /**
     * Every field is read and written inside synchronized(this), so the event thread and the
     * tracking thread see consistent values; the loop works on a copy taken once per pass.
     */
    private class TrackingStatus {
        private GUIState m_guiState = GUIState.Stopped;
        private double m_elapsedTimeInSeconds;
        /**
         * Filled only in copies, holding the inverted user coordinate transformation taken from
         * the outer m_UserCoordinateSystem at copy time.
         */
        private Matrix4d m_userCoordinateSystem;
        private Record m_selectedRecording;
        
        public TrackingStatus() {
            
        }
        
        /**
         * Snapshot taken under the monitor so one loop pass acts on a single consistent state; the
         * user coordinate transformation is fetched from the outer field on every call, so its
         * latest position is used.
         */
        public TrackingStatus getCopy() {
            TrackingStatus retVal = new TrackingStatus();
            
            synchronized (this) {
                retVal.m_guiState = m_guiState;
                retVal.m_elapsedTimeInSeconds = m_elapsedTimeInSeconds;
                retVal.m_userCoordinateSystem = m_UserCoordinateSystem.getTransformation();
                
                // Invert the transformation matrix so we can use the calculated
                // pose-matrix directly for tracking
                retVal.m_userCoordinateSystem.invert();
                
                retVal.m_selectedRecording = m_selectedRecording;
            }
            
            return retVal;
        }
        
        /**
         * Called from the event thread and, through trackingConnectionFailed, from the tracking
         * thread; the monitor makes the new value visible to the next getCopy.
         */
        public void setGUIState(GUIState state) {
            synchronized (this) {
                m_guiState = state;
            }
        }
        
        public GUIState getGUIState() {
            GUIState retVal = null;
            
            synchronized (this) {
                retVal = m_guiState;
            }
            
            return retVal;
        }
        
        public void setElapsedTimeInSeconds(double elapsedTimeInSeconds) {
            synchronized (this) {
                m_elapsedTimeInSeconds = elapsedTimeInSeconds;
            }
        }
        
        public double getElapsedTimeInSeconds() {
            double retVal = 0;
            
            synchronized (this) {
                retVal = m_elapsedTimeInSeconds;
            }
            
            return retVal;
        }
        
        /**
         * Set when a recording starts and by onPlaybackClicked; it may be null, and the run loop
         * checks for null before adding or reading poses.
         */
        public void setSelectedRecording(Record recordToSet) {
            synchronized (this) {
                m_selectedRecording = recordToSet;
            }
        }
        
        public Record getSelectedRecording() {
            Record retVal = null;
            
            synchronized (this) {
                retVal = m_selectedRecording;
            }
            
            return retVal;
        }
    }
    
    /**
     * One shared instance; the event thread sets state and selected recording, the tracking thread
     * reads a copy of it on each pass.
     */
    private TrackingStatus m_TrackingStatus;
    
        /**
         * Registers for model, mode and jaw-tracking model changes, then builds the GUI; the
         * controller field and status object are assigned before createGUI because the button
         * actions and setVisible built there read them.
         */
        public JawTrackingUI(JFrame frame, boolean show2DImages, 
                                        RendererPanelRT renderer, 
                                        Img3DModule mod, 
                                        ImageController controller, 
                                        ActionController raserController,
                                        JawTrackingController jtController,
                                        PlanController planController) {
        super(frame, controller.getPanoramicOrientations(), show2DImages, renderer, mod, controller, raserController, planController);
        
        this.m_Controller.addModelChangeListener(this);
        this.m_Controller.addModeChangeListener(getUIKey(), this);
        this.m_Controller.addJawTrackingModelChangeListener(this);
        // Must exist before createGUI, since createControlPanel registers each collapsible section
        // with it.
        this.m_PanelFiFo = new AbstractUI.PanelFiFo();
        this.m_JTController = jtController;
        
        this.m_TrackingStatus = new TrackingStatus();
        
        createGUI();
        
        // Starts the elapsed-time clock; it is restarted whenever charts are cleared outside
        // playback and when playback starts.
        resetTimer();
        
    }
    
    /**
     * Runs this object's run() on a new thread at maximum priority and lowers the calling thread,
     * normally the event thread, to minimum priority; stopTracking sets its calling thread back to
     * normal priority.
     */
    private void startThread() {
        this.m_TrackingThread = new Thread(this);
        this.m_TrackingThread.setPriority(Thread.MAX_PRIORITY);

        // Lower the priority of the calling thread while tracking runs
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        
        this.m_TrackingThread.start();
    }
    
    /**
     * Resets the connect controls, sets the shared state to Stopped so the run loop exits at a
     * later check and, only if the controller reported tracking beforehand, waits for the loop
     * thread and then deinitializes tracking.
     */
    private void stopTracking() {
        // Restore the normal priority of the calling thread
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_PRESS_START_CONNECTION);
        this.m_ConnectButton.setBackground(Color.GRAY);
        this.m_ConnectButton.setText(ResImg3D.L_JT_START_CONNECTION);
        this.m_RecordButton.setEnabled(false);
        
        // Sampled once before the state change; the wait and deinitializeTracking below run only
        // when it was true.
        boolean isTracking = false;
        if (this.m_JTController.isTracking()) {
            isTracking = true;
        }
        
        // Reset the tracking-status in order to terminate the thread
        this.m_TrackingStatus.setGUIState(GUIState.Stopped);
        
        // If tracking was running, we have to wait for the tracking-thread was acknowledged the tracking-state
        // so that we don't deinitialize tracking while tracking is still running...
        if (isTracking) {
            // 1000 polls with a 10 ms sleep bound the wait at about 10 seconds, matching the log
            // text below.
            int numDelayIterations = 1000;
            int counter = 0;
            while (this.m_TrackingThread.isAlive() && counter < numDelayIterations) {
                counter++;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // Reaching the limit means the loop gave up waiting while the thread was still alive
            // at its last check.
            if (counter == numDelayIterations) {
                System.out.println("Tracking thread did not die in 10 seconds, force killing it!");
                try {
                    this.m_TrackingThread.stop();
                } catch (Exception e) {
                    System.out.println(e.getStackTrace());
                }
            }
            
            System.out.println("JawTrackingUI:stopTracking(): deinitializeTracking() called");
            this.m_JTController.deinitializeTracking();
        }
    }
    
    /**
     * Tracking thread body. Each pass copies TrackingStatus, then per state: Preview refreshes
     * camera images; Tracking and Recording fetch upper and lower poses, set the lower jaw
     * transform to inverse(upper) times lower and hand the pose to each measurement series;
     * Playing replays the selected record's poses between the last and the current elapsed time.
     * It ends when the copied state is Stopped, or when the wrapper is null outside Playing.
     */
    @Override
    public void run() {
        // Gates the two status messages so neither is posted on every pass: it becomes true after
        // the pose-extracted message and false again after the patient-position message.
        boolean trackingFailed = false;
        // Copied once before the loop so the first Stopped check sees the state at thread start.
        TrackingStatus tmpTrackingStatus = this.m_TrackingStatus.getCopy();
        // Elapsed time up to which poses were already taken from the record; each playback pass
        // asks for poses after it.
        double playBackTime = 0;
        
        while (true) {
            // Checks the copy from the previous pass, so a Stopped set by another thread ends the
            // loop at the start of the pass after it is copied.
            if (tmpTrackingStatus.getGUIState() == GUIState.Stopped) {
                break;
            }
            
            // Without a wrapper only playback can continue, since every other state calls into it.
            if (this.m_JTController.getJNAWrapper() == null && tmpTrackingStatus.getGUIState() != GUIState.Playing) {
                break;
            }
            
            // Refreshed after the exit checks, so the work below uses the newest state.
            tmpTrackingStatus = this.m_TrackingStatus.getCopy();
            
            // Filled by getTransformations and read by Matrix4d.set as row-major 4x4 matrices.
            double[] lowerMat = new double[16];
            double[] upperMat = new double[16];
            Matrix4d poseMatInvert = new Matrix4d();
            Matrix4d poseMat = new Matrix4d();
            Matrix4d transformMat;
            
            if (tmpTrackingStatus.getGUIState() == GUIState.Preview) {
                this.m_JTController.getJNAWrapper().updateCameraImages();
            } else if (tmpTrackingStatus.getGUIState() == GUIState.Tracking || tmpTrackingStatus.getGUIState() == GUIState.Recording) {
                // Return 0 means both arrays were filled; 1 and 4 are handled below and any other
                // value leaves this pass without a pose.
                int retVal = this.m_JTController.getJNAWrapper().getTransformations(upperMat, lowerMat);
                
                if (retVal == 0) {
                    if (!trackingFailed) {
                        setStatusMessageSafe(ResImg3D.MSG_JT_SUCCESFULLY_EXTRACTED_POSE);
                        trackingFailed = true;
                    }
                    
                    // The lower pose is expressed in the upper jaw frame: transform =
                    // inverse(upper) * lower. With the upper pose a translation by (10,0,0) and
                    // the lower by (10,-5,0), the result is a translation by (0,-5,0).
                    poseMatInvert.set(upperMat);
                    
                    // Matrix4d.invert throws on a singular matrix; the catch below then skips this
                    // pose.
                    try {
                        poseMatInvert.invert();
                        poseMat.set(lowerMat);
    
                        transformMat = new Matrix4d(poseMatInvert);
                        transformMat.mul(poseMat);
                        // poseMat now holds the relative pose used for recording and for the
                        // series.
                        poseMat.set(transformMat);
                        
                        // Set the lower jaw transform
                        this.m_TransformationLower.set(transformMat);
                        // Set from the tracking thread on the live graph, which the
                        // ALLOW_TRANSFORM_WRITE capability from createSceneGraph permits.
                        this.m_TransformGroupLower.setTransform(this.m_TransformationLower);
                        
                        
                        if (tmpTrackingStatus.getGUIState() == GUIState.Recording && tmpTrackingStatus.getSelectedRecording() != null) {
                            // The recorded upper pose is stored as identity because the lower pose
                            // is already relative to the upper jaw.
                            poseMatInvert.setIdentity();
                            // Stamped with the shared timer, which clearChartsAndResetTimer
                            // restarts when a recording begins, so a record's poses start near
                            // time zero.
                            tmpTrackingStatus.getSelectedRecording().addPose(poseMatInvert, poseMat, this.getElapsedTimeInSeconds());
                        }
                        
                        // The series are touched only under this lock; paint completes them while
                        // holding it, and clearing takes it too.
                        this.m_SeriesLock.lock();
                        try {
                            if (this.m_JTController.getMeasurements() != null) {
                                for (SurfaceMeasurement measurement : this.m_JTController.getMeasurements()) {
                                    // Elapsed time is read inside the lock, so after
                                    // clearChartsAndResetTimer restarts the timer no point with an
                                    // old timestamp is added to a cleared series.
                                    measurement.getSeries().delayedAdd(poseMat, tmpTrackingStatus.m_userCoordinateSystem, this.getElapsedTimeInSeconds());
                                }
                            }
                        }
                        finally {
                            this.m_SeriesLock.unlock();
                        }
                        
                    } catch (Exception e) {
                        System.err.println(e);
                    } 
                }
                else if (retVal == 1) { // Connection to the tracking system lost
                    // trackingConnectionFailed sets the shared state to Stopped, so the loop ends
                    // on a following pass.
                    trackingConnectionFailed();
                }
                else if (trackingFailed && retVal == 4) {
                    setStatusMessageSafe(ResImg3D.MSG_JT_CHECK_PATIENT_POSITION);
                    trackingFailed = false;
                }
            } else if (tmpTrackingStatus.getGUIState() == GUIState.Playing && tmpTrackingStatus.getSelectedRecording() != null) {
                // The playback position is the shared timer: onPlaybackClicked resets it to zero,
                // and each pass collects the record's poses from playBackTime up to now.
                double elapsedTime = this.getElapsedTimeInSeconds();
                
                boolean stopPlayback = false;
                
                ArrayList<Pose> poses =  new ArrayList<Pose>();
                // The timer was restarted (new playback or rewind), so start again from the record's beginning
                if (elapsedTime < playBackTime) {
                    playBackTime = 0;
                }
                // Poses are fetched only when time has advanced; the boolean from getPoses decides
                // whether playback stops after this pass. Example: with playBackTime 1.20 and
                // elapsed 1.25, poses in that window are collected and playBackTime becomes 1.25.
                if (elapsedTime > playBackTime) {
                    stopPlayback = tmpTrackingStatus.getSelectedRecording().getPoses(poses, playBackTime, elapsedTime);
                    playBackTime = elapsedTime;
                }
                
                if (poses.size() > 0) {
                    // Select the last known transformation
                    Pose pose = poses.get(poses.size() - 1);
                    Matrix4d upper = pose.m_UpperMat;
                    Matrix4d lower = pose.m_LowerMat;

                    // Only the last pose in the window drives the lower jaw, but all poses in it
                    // go to the series so charts keep every sample.
                    this.m_TransformationLower.set(lower);
                    tmpTrackingStatus.setElapsedTimeInSeconds(pose.getTime());
                    this.m_TransformGroupLower.setTransform(this.m_TransformationLower);
                    
                    // Same lock as the live-tracking branch, because paint may be completing
                    // series data on another thread.
                    this.m_SeriesLock.lock();
                    try {
                        if (this.m_JTController.getMeasurements() != null) {
                            for (SurfaceMeasurement measurement : this.m_JTController.getMeasurements()) {
                                measurement.getSeries().delayedAdd(poses, tmpTrackingStatus.m_userCoordinateSystem);
                            }
                        }
                    }
                    finally {
                        this.m_SeriesLock.unlock();
                    }
                    
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) { e.printStackTrace(); }
                }
                
                if (stopPlayback) {
                    try {
                        // invokeAndWait runs the stop on the event thread and blocks this thread
                        // until buttons and state are reset; continue then skips this pass's
                        // repaint.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                stopPlaybackAndRecording();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }                

            // Tracking refreshes the preview images too; Recording and Playing do not.
            if (tmpTrackingStatus.getGUIState() == GUIState.Preview || tmpTrackingStatus.getGUIState() == GUIState.Tracking) {
                this.m_JTController.getJNAWrapper().getCameraPreviewImages(this.m_PreviewCanvas.getPreviewImageCam0(), this.m_PreviewCanvas.getPreviewImageCam1());
            }
            
            // Each pass requests a repaint, and paint is where the series data handed over above
            // is completed.
            this.repaint();
        }
    }
    
    /**
     * Called from the tracking thread when the wrapper reports a lost connection; posts the
     * message through the event thread, resets the connect button to its start look, disables
     * recording and sets Stopped so the loop exits.
     */
    private synchronized void trackingConnectionFailed() {
        setStatusMessageSafe(ResImg3D.MSG_JT_CONNECTION_TO_PROMAX_LOST);
        this.m_ConnectButton.setBackground(Color.GRAY);
        this.m_ConnectButton.setText(ResImg3D.L_JT_START_CONNECTION);
        this.m_RecordButton.setEnabled(false);
        this.m_TrackingStatus.setGUIState(GUIState.Stopped);
    }
    
    /**
     * The message is set through invokeLater because Swing components may only be changed on the
     * event thread. The caller does not wait for the text to be shown.
     */
    private synchronized void setStatusMessageSafe(final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                m_ConnectionMessage.setText(message);
            }
        });
    }

    /**
     * Holds the measurement lock for the whole paint. Under the series lock each measurement's
     * pending series data is completed in XY or XT mode, its coordinates follow the current lower
     * jaw transform, and non-POI names are refreshed. super.paint then runs with only the
     * measurement lock, so measurements cannot be added, deleted or cleared while drawn.
     */
    @Override
    public void paint(Graphics g) {
        this.m_MeasurementLock.lock();

        this.m_SeriesLock.lock();
        try {
            // Selected projection toggle gives XY, otherwise XT.
            JTChartPanel.GraphMode projectionMode = this.m_JTChartPanel.m_POIProjectionModeButton.isSelected() ? JTChartPanel.GraphMode.XY : JTChartPanel.GraphMode.XT;
            
            if (this.m_JTController.getMeasurements() != null) {
                for (SurfaceMeasurement measurement : this.m_JTController.getMeasurements()) {
                    measurement.getSeries().completeDelayedAdd(projectionMode);
                    measurement.updateCoordinates(this.m_TransformationLower);
                    
                    // Update the measurement title text, if the measurement is not a POI
                    if (measurement.getCAnnotation().getType() != 61) {
                        this.m_MeasurementObjBGrp.updateNameField(measurement);
                    }
                }
            }
        } finally {
            this.m_SeriesLock.unlock();
        }

        // Runs after the series lock is released, so the tracking thread is not held up for the
        // whole drawing.
        try {
            super.paint(g);
        } finally {
            this.m_MeasurementLock.unlock();
        }
    }

    /**
     * Finds the screen holding the main frame, builds the Java 3D universe with the camera and
     * scene, then the control column and center panel. Order matters: createSceneGraph needs
     * m_View, m_VpTG and m_Canvas from the camera, and m_ModeButtons is filled only after
     * createControlPanel has created the three measurement buttons.
     */
    private void createGUI() {
        // Get the current screen
        int screenNum = 0;  // Should be shown on the appPanel's screen (usually primary)
        // The probe point is 100 pixels right of and below the frame's top-left corner, so it lies
        // inside the frame rather than on its edge.
        Point framePos = m_Img3DModule.m_App.getMainFrame().getLocationOnScreen();
        framePos.x += 100;
        framePos.y += 100;

        boolean matchFound = false;
        GraphicsDevice[] gdArr = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
        // screenNum counts devices until one whose configuration bounds contain the probe point;
        // with two screens and the point on the second, it ends at 1. Without a match it falls
        // back to 0.
        for (GraphicsDevice gc : gdArr) {
            for (GraphicsConfiguration gcc : gc.getConfigurations()) {
                if (gcc.getBounds().contains(framePos)) {
                    matchFound = true;
                    break;
                }
            }

            if (matchFound) {break;}

            screenNum++;
        }
        if (!matchFound) {screenNum = 0;}
        System.out.println("JawTrackingUI:createGUI:MainFrame running on monitor:" + screenNum);


        // A universe and locale of this module's own; the camera's root branch and the scene are
        // both added to this locale below.
        VirtualUniverse m_Univ = new VirtualUniverse();
        Locale m_Locale = new Locale(m_Univ);

        this.m_Camera = new JTCameraView(screenNum, m_Controller);
        this.m_VpTG   = this.m_Camera.getViewPlatformTransformGroup();
        this.m_View   = this.m_Camera.getView();
        // Platform geometry hangs under the view platform, keeping the raster icon fixed relative
        // to the camera.
        this.m_VpTG.addChild(createPlatformGeometryRoot());
        this.m_Canvas = this.m_Camera.getCanvas3D();
        this.m_Canvas.addModeChangeListener(this);

        this.m_Scene  = new BranchGroup();

        createSceneGraph(m_Scene);

        // The canvas receives the scene pieces and universe objects before the branches go live on
        // the locale.
        this.m_Canvas.setUniverse(this,
                               m_Scene,
                               m_Light,
                               m_Background,
                               m_Univ,
                               m_View,
                               m_Locale,
                               m_VpTG);

        // Adding branches to the locale makes them live; from then on only the capabilities set
        // while building allow changes.
        m_Locale.addBranchGraph(this.m_Camera.getRootBG());
        m_Locale.addBranchGraph(m_Scene);
        
        // Create the control-panel for the GUI
        createControlPanel();

        // Create the final GUI
        createGUIPanel();

        // untoggleModeButtons iterates this array, so it must be filled before any mode button is
        // clicked.
        m_ModeButtons = new JToggleButton[]{
                this.m_POIMeasButton,
                this.m_DistanceMeasButton,
                this.m_AngleMeasButton};
        
        setVisible(true);
    }

    /**
     * Lays out, left to right, the center column and the control column. The center holds a canvas
     * row, preview images then the 3D canvas, over the chart panel, which gets the height left
     * below. Example: a 1600 by 1000 module with a 300 wide control panel and 640 by 480 previews
     * gives center width 1300, a 660 by 961 3D canvas and a 1300 by 39 chart area.
     */
    private void createGUIPanel() {
        this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.setAlignmentY(Component.TOP_ALIGNMENT);
        this.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        int maxCenterWidth  = m_Img3DModule.getMaxSize().width  - this.m_ControlPanelWidth;
        int maxCenterHeight = m_Img3DModule.getMaxSize().height;
        
        this.m_PreviewImageSize = new int[2];
        // Static call, so no wrapper instance or connection is needed to size the preview.
        JawTrackingJNAWrapper.getCameraPreviewImageSize(this.m_PreviewImageSize);
        this.m_PreviewCanvasMaxSize = new Dimension(this.m_PreviewImageSize[0], 2 * this.m_PreviewImageSize[1] + 1);   // We display two images on top of each other
        this.m_PreviewCanvas = new JTPreviewCanvas(this.m_PreviewImageSize[0], this.m_PreviewImageSize[1], this.m_JTController);
        this.m_PreviewCanvas.setMaximumSize(new Dimension(this.m_PreviewCanvasMaxSize.width, this.m_PreviewCanvasMaxSize.height));
        this.m_PreviewCanvas.setPreferredSize(new Dimension(this.m_PreviewCanvasMaxSize.width, this.m_PreviewCanvasMaxSize.height));
        
        // The 3D canvas takes the center width minus the preview width, at the preview's stacked
        // height.
        this.m_Canvas.setMaximumSize(new Dimension(maxCenterWidth - this.m_PreviewCanvasMaxSize.width, this.m_PreviewCanvasMaxSize.height));
        this.m_Canvas.setPreferredSize(new Dimension(maxCenterWidth - this.m_PreviewCanvasMaxSize.width, this.m_PreviewCanvasMaxSize.height));
        
        this.m_CanvasPanel = new JPanel();
        this.m_CanvasPanel.setLayout(new BoxLayout(this.m_CanvasPanel, BoxLayout.X_AXIS));
        this.m_CanvasPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        this.m_CanvasPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        this.m_CanvasPanel.setMaximumSize(new Dimension(maxCenterWidth, this.m_PreviewCanvasMaxSize.height));
        this.m_CanvasPanel.setPreferredSize(new Dimension(maxCenterWidth, this.m_PreviewCanvasMaxSize.height));
        this.m_CanvasPanel.add(this.m_PreviewCanvas);
        this.m_CanvasPanel.add(this.m_Canvas);
        this.m_CanvasPanel.setVisible(true);
        
        this.m_JTChartPanel = new JTChartPanel(this, this.m_JTController);
        // The chart area is the module height minus the preview canvas height.
        this.m_JTChartPanel.setPanelSizes(new Dimension(maxCenterWidth, maxCenterHeight - this.m_PreviewCanvasMaxSize.height));
        
        this.m_CenterPanel = new JPanel();
        this.m_CenterPanel.setLayout(new BoxLayout(this.m_CenterPanel, BoxLayout.Y_AXIS));
        this.m_CenterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.m_CenterPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        this.m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        this.m_CenterPanel.setOpaque(false);
        this.m_CenterPanel.add(this.m_CanvasPanel);
        this.m_CenterPanel.add(this.m_JTChartPanel);
        
        // Add all of this to the main panel
        this.add(this.m_CenterPanel);
        // Added after the center column, so it appears to its right.
        this.add(m_ControlPanel);
        
    }

    /**
     * Builds the control column as collapsible sections registered in the panel fifo at positions
     * 0 to 3: connection, recording, annotation and object browser. Each label toggles its section
     * through the fifo, and openDefaultPanels opens them by the same positions, so both must stay
     * in step.
     */
    private void createControlPanel() {
        this.m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.m_ControlPanel.setPreferredSize(new Dimension(m_ControlPanelWidth, 9999));
        this.m_ControlPanel.setMaximumSize(new Dimension(m_ControlPanelWidth, 9999));
        this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        RoundedBorder iBorder = new RoundedBorder(10 , 1.5f, LAFConstants.DARK_BLUE);
        Border backgroundBorder = BorderFactory.createEmptyBorder(0, 4, 0, 3);
        this.m_ControlPanel.setBorder(BorderFactory.createCompoundBorder(backgroundBorder, iBorder));
        this.m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        // ****************************************
        // *** Connection Controls for 4D Panel ***
        // ****************************************
        this.m_ConnectionControlsPanel = createConnectionControlsPanel();
        // Clicking the label closes section 0 if it is visible, otherwise opens it; the recording
        // and annotation labels follow the same pattern with positions 1 and 2.
        this.m_ConnectionControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_JT_CONNECTION, true);
        this.m_ConnectionControlsLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (m_ConnectionControlsPanel.isVisible()) {
                    m_PanelFiFo.close(0);
                } else {
                    m_PanelFiFo.open(0);
                }
            }
        });
        this.m_PanelFiFo.addElement(0, this.m_ConnectionControlsPanel, 
                this.m_ConnectionControlsLabelPanel, 18, false);
        this.m_ConnectionControlsPanel.setVisible(true);
        this.m_ControlPanel.add(this.m_ConnectionControlsLabelPanel);
        this.m_ControlPanel.add(Box.createVerticalStrut(8));
        this.m_ControlPanel.add(this.m_ConnectionControlsPanel);
        this.m_ControlPanel.add(Box.createVerticalStrut(10));
        
        // ***********************************
        // *** Recording Controls for Panel ***
        // ***********************************
        this.m_RecordControlsPanel = createRecordControlsPanel();
        this.m_RecordControlsLabelPanel = getExpandLabelPanel(ResImg3D.L_JT_RECORDING, true);
        this.m_RecordControlsLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (m_RecordControlsPanel.isVisible()) {
                    m_PanelFiFo.close(1);
                } else {
                    m_PanelFiFo.open(1);
                }
            }
        });
        this.m_PanelFiFo.addElement(1, this.m_RecordControlsPanel, 
                this.m_RecordControlsLabelPanel, 18, false);
        this.m_RecordControlsPanel.setVisible(true);
        this.m_ControlPanel.add(this.m_RecordControlsLabelPanel);
        this.m_ControlPanel.add(Box.createVerticalStrut(8));
        this.m_ControlPanel.add(this.m_RecordControlsPanel);
        this.m_ControlPanel.add(Box.createVerticalStrut(8));
        
        // ***************************************
        // *** Measurement Controls for 4D Panel ***
        // ***************************************
        this.m_MeasurementControlsPanel = createMeasurementControlsPanel();
        this.m_MeasurementControlsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true);
        this.m_MeasurementControlsLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (m_MeasurementControlsPanel.isVisible()) {
                    m_PanelFiFo.close(2);
                } else {
                    m_PanelFiFo.open(2);
                }
            }
        });
        this.m_PanelFiFo.addElement(2, this.m_MeasurementControlsPanel, 
                this.m_MeasurementControlsLabelPanel, 18, false);
        this.m_MeasurementControlsPanel.setVisible(true);
        this.m_ControlPanel.add(this.m_MeasurementControlsLabelPanel);
        this.m_ControlPanel.add(Box.createVerticalStrut(8));
        this.m_ControlPanel.add(this.m_MeasurementControlsPanel);
        this.m_ControlPanel.add(Box.createVerticalStrut(10));
        
        
        // ****************************
        // *** Object Browser Panel ***
        // ****************************
        addObjectBrowserGroup(3);
        
        // Limit the FiFo to the module height
        this.m_PanelFiFo.setMaxSize(m_Img3DModule.getMaxSize().height);
    }
    
    /**
     * Attaches jaw meshes with a camera reset, markers, IO scans and measurements, initializes the
     * controller, then fires model changes from the plan and jaw tracking controllers, so
     * listeners see the scene already attached.
     */
    public void initialize() {
        attachJawSegmentations(true);
        attachMarkes();
        attachIOScans();
        attachMeasurements();
        
        this.m_JTController.initialize();
        
        this.m_PlanController.fireModelChanges();
        this.m_JTController.fireModelChanges();
    }
    
    /**
     * Open the default panels 
     */
    @Override
    public void openDefaultPanels() {
        try {
            // The object browser opens only when an image is available, the same rule its label
            // click applies.
            if (m_ImageController.imageAvailable()) {
                this.m_PanelFiFo.open(3);       // Objectbrowser
            }
            
            this.m_PanelFiFo.open(2);   // Measurements
            this.m_PanelFiFo.open(1);   // Recordings
            this.m_PanelFiFo.open(0);   // Tracking-Controls
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
    
    /**
     * Set all mode-buttons that are not equal to the "ignoreThis" button to false
     */
    protected void untoggleModeButtons(JToggleButton ignoreThis) {
        // Uses doClick rather than setSelected so each deselected button runs its own action,
        // setting the canvas to VIEW and dropping the current measurement; the caller's action
        // sets MEAS and a new measurement afterwards. Null entries are skipped.
        for (JToggleButton button : this.m_ModeButtons) {
            if (button != null && !button.equals(ignoreThis) && button.isSelected()) {
                button.doClick();
            }
        }
    }
    
    /**
     * The connect button either stops tracking or starts a Task_InitializeTracking worker and
     * shows a waiting dialog. When the worker reaches DONE its code goes to
     * handleConnectionRetVal; the button, message area and text box are stacked in a vertical
     * panel.
     */
    protected JPanel createConnectionControlsPanel() {
        AbstractAction onClickAction = new AbstractAction(ResImg3D.L_JT_START_CONNECTION, null) {
            public void actionPerformed(ActionEvent ae) {

                // The controller's isTracking decides what the click does, not the button's text.
                if (m_JTController.isTracking()) {
                    stopTracking();
                } else {
                    final Task_InitializeTracking task = new Task_InitializeTracking(m_JTController);
                    
                    task.addPropertyChangeListener(new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            
                            // SwingWorker fires property changes on the event thread, so
                            // handleConnectionRetVal can update Swing components directly; only
                            // the state property takes DONE as a value.
                            if (evt.getNewValue().equals(SwingWorker.StateValue.DONE)) {
                                // Stays -1 when get throws, and such a result is ignored.
                                int retVal = -1;
                                try {
                                    retVal = task.get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                                
                                if (retVal != -1) {
                                    handleConnectionRetVal(retVal);
                                }
                            }
                        }
                    });
                    
                    task.execute();
                    
                    // Task_InitializeTracking.done hides this dialog through the static field once
                    // initialization returns.
                    m_WaitingConnectionDialog = new WaitingDialog(
                            m_Img3DModule.getAppFrame(), 
                            ResImg3D.MSG_JT_WAITING_CONNECTION_TO_PROMAX);
                    m_WaitingConnectionDialog.m_BusyIndicator.start();
                    
                    m_WaitingConnectionDialog.setLocationRelativeTo(m_Img3DModule); 
                    m_WaitingConnectionDialog.setVisible(true);
                }
            }
        };
        
        this.m_ConnectButton = new JButton(onClickAction);
        this.m_ConnectButton.setEnabled(true);
        this.m_ConnectButton.setSelected(true);
        this.m_ConnectButton.setOpaque(false);
        // 140 pixels narrower than the control panel and 4 pixels taller than the button's own
        // preferred height; minimum, preferred, maximum and size are all set so BoxLayout keeps it
        // fixed.
        Dimension size = new Dimension(m_ControlPanelWidth - 140, this.m_ConnectButton.getPreferredSize().height+4);
        this.m_ConnectButton.setMinimumSize(size);
        this.m_ConnectButton.setPreferredSize(size);
        this.m_ConnectButton.setMaximumSize(size);
        this.m_ConnectButton.setSize(size);
        this.m_ConnectButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        PanelFactory.createRoundShadedBorder(this.m_ConnectButton, false, Color.GRAY);
        this.m_ConnectButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        
        this.m_ConnectionMessage = new JTextArea(ResImg3D.MSG_JT_PRESS_START_CONNECTION);
        // 30 pixels narrower than the panel and 66 high; line wrap below makes longer messages
        // wrap within that box.
        LayoutTools.setComponentSize(this.m_ConnectionMessage, m_ControlPanelWidth - 30, 66);
        
        JPanel innerPanel = new JPanel();
        Border outerWindowBorder = BorderFactory.createEmptyBorder(4, 8, 4, 8);
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.X_AXIS));
        innerPanel.setOpaque(false);
        innerPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        outerWindowBorder,
                        RoundedBorder.createRoundedBorder(8, 4f, Color.WHITE, null)
                )
        );
        
        this.m_ConnectionMessage.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.m_ConnectionMessage.setLayout(new BoxLayout(this.m_ConnectionMessage, BoxLayout.X_AXIS));
        this.m_ConnectionMessage.setLineWrap(true);
        this.m_ConnectionMessage.setEditable(false);
        
        innerPanel.add(this.m_ConnectionMessage);
        
        JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        controlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        controlPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        controlPanel.add(this.m_ConnectButton);
        controlPanel.add(Box.createVerticalStrut(8));
        controlPanel.add(innerPanel);
        
        return controlPanel;
    }
    
    /**
     * On 0 the button switches to its end-connection look; doIHaveEnoughBalls then picks Tracking
     * with charts cleared or Preview, and each starts the run thread unless the wrapper is null.
     * Codes 100, 101, 5, 3 and 102 each set their own message and deselect the button; any other
     * code changes nothing.
     */
    private void handleConnectionRetVal(int retVal) {
        if (retVal == 0) { // Connection established
            this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_PRESS_END_CONNECTION);
            this.m_ConnectButton.setBackground(Color.GREEN);
            this.m_ConnectButton.setText(ResImg3D.L_JT_END_CONNECTION);
            // Tracking reads poses and allows recording; Preview only updates camera images and
            // keeps recording disabled.
            if (this.m_JTController.doIHaveEnoughBalls()) {
                // Enough balls visible: start the tracking...
                if (this.m_JTController.getJNAWrapper() == null) {
                    this.m_RecordButton.setEnabled(false);
                    this.m_TrackingStatus.setGUIState(GUIState.Stopped);
                    System.out.println("JawTrackingUI:START_CONNECTION: JawTrackingJNAWrapper = null");
                    this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_COULD_NOT_CONNECT_TO_SENSOR);
                }
                else {
                    this.m_RecordButton.setEnabled(true);
                    this.m_TrackingStatus.setGUIState(GUIState.Tracking);
                    // Runs before startThread so the timer and series are empty when the first
                    // pose arrives.
                    this.clearChartsAndResetTimer();
                    
                    System.out.println("JawTrackingUI:START_CONNECTION: set to Tracking-mode, starting the run-loop");
                    this.startThread();   
                }
            } else {
                // Enter preview-mode
                if (this.m_JTController.getJNAWrapper() == null) {
                    this.m_RecordButton.setEnabled(false);
                    System.out.println("JawTrackingUI:START_CONNECTION: JawTrackingJNAWrapper = null");
                    this.m_TrackingStatus.setGUIState(GUIState.Stopped);
                    this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_COULD_NOT_CONNECT_TO_SENSOR);
                }
                else {
                    this.m_RecordButton.setEnabled(false);
                    this.m_TrackingStatus.setGUIState(GUIState.Preview);
                    System.out.println("JawTrackingUI:START_CONNECTION: set to Preview-mode, starting the run-loop");
                    this.startThread();
                }
            }
            
        } else if (retVal == 100) { // Invalid reco ip
            this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_INVALID_RECO_IP);
            this.m_ConnectButton.setSelected(false);
        } else if (retVal == 101) { // Connection failed -> wrong ip or reco not running
            // Host and port are read from local settings entry 1 and put between the prefix and
            // suffix texts as host:port.
            String ip = m_ImageController.getLocalSettingsValue(1, null);
            int port = m_ImageController.getLocalSettingsValue(1);
            String text = ResImg3D.MSG_JT_CONNECTION_ATTEMPT_FAILED_PREFIX + " " + ip + ":" + port + " " + 
                    ResImg3D.MSG_JT_CONNECTION_ATTEMPT_FAILED_SUFFIX;
            this.m_ConnectionMessage.setText(text);
            this.m_ConnectButton.setSelected(false);
        } else if (retVal == 5) { // Could not open sensor
            this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_COULD_NOT_CONNECT_TO_SENSOR);
            this.m_ConnectButton.setSelected(false);
        } else if (retVal == 3) {
            this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_COULD_NOT_OPEN_CALIB_FILE);
            this.m_ConnectButton.setSelected(false);
        } else if (retVal == 102) { // Calibration-file could not be found
            this.m_ConnectionMessage.setText(ResImg3D.MSG_JT_MISSING_CALIB_FILE);
            this.m_ConnectButton.setSelected(false);
        }
    }
    
    protected void resetTimer() {
        this.m_StartTime = System.currentTimeMillis();
    }
    
    /**
     * Milliseconds since the last resetTimer, scaled to seconds: 2500 ms gives 2.5.
     */
    protected double getElapsedTimeInSeconds() {
        return 0.001 * (System.currentTimeMillis() - this.m_StartTime);
    }
    
    /**
     * Creates record, rewind, play, stop, report and export buttons, the first four disabled until
     * tracking or records enable them, and stacks them above the records browser panel. The
     * buttons also go into m_ButtonList after a general heading.
     */
    protected JPanel createRecordControlsPanel() {
        final LinkedList<AbstractButton> generalControlsList = new LinkedList<AbstractButton>();
        
        boolean isToggle  = false;
        
        // Record Jaw Motions
        this.m_RecordButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                // Starts a recording when the button turns on outside Recording state; any other
                // click stops recording or playback and offers to save the selected record.
                if (m_RecordButton.isSelected() && m_TrackingStatus.getGUIState() != GUIState.Recording) {
                    // Deactivate other buttons
                    m_BackwardButton.setEnabled(false);
                    m_PlayButton.setEnabled(false);
                    m_StopButton.setEnabled(false);
                    
                    // Create a new recording and select it
                    m_TrackingStatus.setSelectedRecording(new Record(OverlayController.getNewId()));
                    
                    // Set the recording mode
                    m_RecordsObjBGrp.setRecordMode(true);
                    
                    // Reset the charts and restart the timer every time we start a new recording
                    clearChartsAndResetTimer();
                    
                    System.out.println("Starting recording");
                    
                    // Start recording
                    m_TrackingStatus.setGUIState(GUIState.Recording);
                    
                } else {
                    // Stop any ongoing recording/playback
                    stopPlaybackAndRecording();
                    
                    // Store the recorded data and reactivate the other buttons
                    if (m_TrackingStatus.getSelectedRecording() != null) {
                        // Show the record dialog and get the name of the motion recording
                        String name = m_RecordsObjBGrp.showInputDialog();
                        
                        // If the dialog was accepted we store this recording.
                        // Otherwise the recording is lost.
                        if (name != null) {
                            m_TrackingStatus.getSelectedRecording().setComment(name);
                            
                            // Unlock the UI again
                            m_RecordsObjBGrp.setRecordMode(false);
                            
                            // Added to the controller only when a name was given; a cancelled
                            // dialog drops it, and in both cases the records browser leaves record
                            // mode.
                            m_JTController.addRecord(m_TrackingStatus.getSelectedRecording());
                        } else {
                            // Unlock the UI again
                            m_RecordsObjBGrp.setRecordMode(false);
                        }
                    }
                    
                }
            }
        } , ResImg3D.loadIcon("i_jawtracking_record.png"),
                ResImg3D.loadIcon("i_jawtracking_record_s.png"),
                ResImg3D.loadIcon("i_jawtracking_record_s.png"),
                ResImg3D.L_JT_NEW_RECORD,
                true,
                null);
        // Stays disabled until handleConnectionRetVal or stopPlaybackAndRecording reaches
        // Tracking.
        this.m_RecordButton.setEnabled(false);
        generalControlsList.add(this.m_RecordButton);
        
        // Rewind Record Playback
        this.m_BackwardButton = (JButton) ButtonFactory.createButton(
             new AbstractAction() {
                 public void actionPerformed(ActionEvent ae) {
                     // Acts only during playback: stopping puts the state back to Tracking or
                     // Stopped, then onPlaybackClicked starts the selected record again from timer
                     // zero.
                     if (m_TrackingStatus.getGUIState() == GUIState.Playing) {
                         stopPlaybackAndRecording();
                         onPlaybackClicked();
                     }
                     m_BackwardButton.setSelected(false);
                 }
             } , ResImg3D.loadIcon("i_jawtracking_rewind.png"),
                 ResImg3D.loadIcon("i_jawtracking_rewind_s.png"),
                 ResImg3D.loadIcon("i_jawtracking_rewind_s.png"),
                 ResImg3D.L_JT_BACKWARD,
                 isToggle,
                 null);
        this.m_BackwardButton.setEnabled(false);
        generalControlsList.add(this.m_BackwardButton);
    
        
        
        // Play Selected Record
        this.m_PlayButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    onPlaybackClicked();
                }
            } , ResImg3D.loadIcon("i_jawtracking_play.png"),
               ResImg3D.loadIcon("i_jawtracking_play_s.png"),
               ResImg3D.loadIcon("i_jawtracking_play_s.png"),
               ResImg3D.L_JT_PLAY,
               true,
               null);
        this.m_PlayButton.setEnabled(false);
        generalControlsList.add(this.m_PlayButton);
        
        // Stop Record Playback Button
        this.m_StopButton = (JButton) ButtonFactory.createButton(
             new AbstractAction() {
                 public void actionPerformed(ActionEvent ae) {
                    stopPlaybackAndRecording();
                 }
             } , ResImg3D.loadIcon("i_jawtracking_stop.png"),
                 ResImg3D.loadIcon("i_jawtracking_stop_s.png"),
                 ResImg3D.loadIcon("i_jawtracking_stop_s.png"),
                 ResImg3D.L_JT_STOP,
                 isToggle,
                 null);
        this.m_StopButton.setEnabled(false);
        generalControlsList.add(this.m_StopButton);
        
        // Open 3D Report Dialog
        this.m_ExportReportButton = (JButton) ButtonFactory.createButton(
            new AbstractAction() {
                public void actionPerformed(ActionEvent ae) {
                    showReportDialog();
                }
            } , ResImg3D.loadIcon("i_generate_pdf.png"), 
                ResImg3D.loadIcon("i_generate_pdf_s.png"), 
                ResImg3D.loadIcon("i_generate_pdf_h.png"), 
                ResImg3D.L_GENERATE_REPORT, isToggle, null);
        generalControlsList.add(this.m_ExportReportButton);
        
        // Export Images
        this.m_ExportButton = (JButton) ButtonFactory.createButton(
           new AbstractAction() {
              public void actionPerformed(ActionEvent ae) {
                   // Builds a default file name LASTNAME_FIRSTNAME, upper-cased and trimmed, from
                   // the current patient; only a first name gives _FIRSTNAME, and no name at all
                   // falls back to the fixed default below.
                   CPatient patient = m_Img3DModule.m_App.getCurrentPatient();
                   
                   String exportFileName = "";
                   
                   if (patient != null) {
                       // Get patient name and sur name
                       if (patient.getLastName() != null) {
                           exportFileName += patient.getLastName().toUpperCase().trim();
                       }
                       if (patient.getFirstName() != null) {
                           exportFileName += "_" + patient.getFirstName().toUpperCase().trim();
                       }
                   }
                   
                   if (exportFileName.isEmpty()) {
                       exportFileName = "4D_Export";
                   }
                     
                    RxFileFilter fil = new RxFileFilter (new String[] {""});
                    
                    File[] files = UITools.openFileChooser( m_DialogOwner,
                            fil,
                            null, 
                            "Export",
                            RxText.L_OK,
                            false,
                            false,
                            false,
                            true,
                            true,
                            true,
                            0,
                            exportFileName);
           
                    // Only the first chosen file is used; its folder and name go to the module's
                    // image export.
                    if (files != null && files.length > 0 && files[0] != null) {
                        m_Img3DModule.onExportImage(false, true, files[0].getParent(), files[0].getName(), 
                            true, false, false, true, false, 1, true);
                    }
              }
           } , ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"), ResImg.loadIcon("icon_export_h.png"),
               ResImg3D.TIP_EXPORT, false, null);
        generalControlsList.add(this.m_ExportButton);
        
        //
        // Button Panel (Container)
        //
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UITools.addButtonsToPanel(buttonPanel, generalControlsList, UITools.DEFAULT_BUTTONS_PER_ROW);
        buttonPanel.setOpaque(false);
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
    
        JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        controlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        controlPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        controlPanel.add(buttonPanel);
        controlPanel.add(Box.createVerticalStrut(8));
        // Dereferenced here, so m_RecordsObjBGrp must already have been created by
        // createObjectBrowserGroups.
        controlPanel.add(this.m_RecordsObjBGrp.getBasePanel());
        controlPanel.add(Box.createVerticalStrut(8));
        
        // A String heading followed by the buttons; the list mixes both types, hence
        // LinkedList<Object>.
        this.m_ButtonList.add(new String(ResImg3D.L_GENERAL));
        this.m_ButtonList.addAll(generalControlsList);
        
        return controlPanel;
    }

    /**
     * Needs at least one record and one measurement. Takes a canvas snapshot with the raster icon
     * hidden, inverts the user coordinate transformation as the base plane and opens the report
     * with all records and measurements; otherwise shows a warning.
     */
    private void showReportDialog() {
        if (this.m_JTController.hasRecords() && this.m_JTController.hasMeasurements()) {
            int overlayId = this.m_JTController.getLowerSurfaceOverlayIds();
            
            // Hiding the raster around onSnapshot keeps the icon out of the report image.
            this.setRasterShapeVisible(false);
            this.m_Canvas.onSnapshot();
            this.setRasterShapeVisible(true);
            BufferedImage img  = this.m_Canvas.getSnapShot();
            
            Matrix4d basePlaneMatrix = this.m_UserCoordinateSystem.getTransformation();
            // Inverted like the copy TrackingStatus gives the loop, so the report uses the same
            // frame as the series.
            basePlaneMatrix.invert();
            
            JTReportDialog reportDialog = new JTReportDialog(this.m_DialogOwner, 
                    this.m_Img3DModule.m_App.getBaseProxy(),
                    this.m_Img3DModule.m_App.getCurrentPatient(), 
                    overlayId,
                    img,
                    basePlaneMatrix);
            
            reportDialog.setRecordings(this.m_JTController.getRecords());
            reportDialog.setMeasurements(this.m_JTController.getMeasurements());
            reportDialog.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this.m_DialogOwner, ResImg3D.MSG_RECORDING_OR_ANNOTATION_NEEDED, ResImg3D.L_JAW_MOTION, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Three toggle buttons share one pattern: switching on deselects the others, puts the canvas
     * in MEAS mode and starts a new SurfaceMeasurement of type 61, 62 or 63 with a generated name
     * and both jaws' overlay ids; switching off returns to VIEW and drops the unfinished
     * measurement. They are listed under a measurement heading in m_ButtonList.
     */
    protected JPanel createMeasurementControlsPanel() {
        final LinkedList<AbstractButton> generalControlsList = new LinkedList<AbstractButton>();
        
        // POI Measurements
        this.m_POIMeasButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                if (m_POIMeasButton.isSelected()) {
                    untoggleModeButtons(m_POIMeasButton);
                    
                    m_LastGUIMode = JTCanvas3D.GUIMode.MEAS;
                    m_Canvas.setGUIMode(JTCanvas3D.GUIMode.MEAS);
                    // Built against the current image id and both overlay ids, so vertices on
                    // either jaw can be tagged later.
                    m_CurrentMeasurement =  new SurfaceMeasurement(
                            m_ImageController.getImageID(), 
                            m_JTController.generateMeasurementName(61), 
                            61, 
                            m_JTController.getUpperSurfaceOverlayIds(),
                            m_JTController.getLowerSurfaceOverlayIds());
                } else {
                    m_Canvas.setGUIMode(JTCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        } , ResImg3D.loadIcon("i_measurements_point.png"),
               ResImg3D.loadIcon("i_measurements_point_s.png"),
               ResImg3D.loadIcon("i_measurements_point_h.png"),
               ResImg3D.L_JT_ADD_POI_MEAS,
               true,
               null);
        generalControlsList.add(this.m_POIMeasButton);
        
        // Distance Measurements
        this.m_DistanceMeasButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                if (m_DistanceMeasButton.isSelected()) {
                    untoggleModeButtons(m_DistanceMeasButton);
                    
                    m_LastGUIMode = JTCanvas3D.GUIMode.MEAS;
                    m_Canvas.setGUIMode(JTCanvas3D.GUIMode.MEAS);
                    m_CurrentMeasurement =  new SurfaceMeasurement(
                            m_ImageController.getImageID(), 
                            m_JTController.generateMeasurementName(62), 
                            62, 
                            m_JTController.getUpperSurfaceOverlayIds(),
                            m_JTController.getLowerSurfaceOverlayIds());
                } else {
                    m_Canvas.setGUIMode(JTCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        } , ResImg3D.loadIcon("i_measurements_line.png"), 
               ResImg3D.loadIcon("i_measurements_line_s.png"), 
               ResImg3D.loadIcon("i_measurements_line_h.png"), 
               ResImg3D.L_JT_ADD_DISTANCE_MEAS,
               true,
               null);
        generalControlsList.add(this.m_DistanceMeasButton);
        
        // Angle Measurements
        this.m_AngleMeasButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                if (m_AngleMeasButton.isSelected()) {
                    untoggleModeButtons(m_AngleMeasButton);
                    
                    m_LastGUIMode = JTCanvas3D.GUIMode.MEAS;
                    m_Canvas.setGUIMode(JTCanvas3D.GUIMode.MEAS);
                    m_CurrentMeasurement =  new SurfaceMeasurement(
                            m_ImageController.getImageID(), 
                            m_JTController.generateMeasurementName(63), 
                            63, 
                            m_JTController.getUpperSurfaceOverlayIds(),
                            m_JTController.getLowerSurfaceOverlayIds());
                } else {
                    m_Canvas.setGUIMode(JTCanvas3D.GUIMode.VIEW);
                    m_CurrentMeasurement = null;
                }
            }
        } , ResImg3D.loadIcon("i_measurements_angle.png"), 
               ResImg3D.loadIcon("i_measurements_angle_s.png"), 
               ResImg3D.loadIcon("i_measurements_angle_h.png"), 
               ResImg3D.L_JT_ADD_ANGLE_MEAS,
               true,
               null);
        generalControlsList.add(this.m_AngleMeasButton);
        
        //
        // Button Panel (Container)
        //
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UITools.addButtonsToPanel(buttonPanel, generalControlsList, UITools.DEFAULT_BUTTONS_PER_ROW);
        buttonPanel.setOpaque(false);
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        controlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        controlPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        controlPanel.add(buttonPanel);
        
        this.m_ButtonList.add(new String(ResImg3D.L_MEAS));
        this.m_ButtonList.addAll(generalControlsList);
        
        return controlPanel;
    }

    /**
     * Each group takes the controller, this UI, the UI key and the control element width; the
     * records group goes into the recording panel, the others into the object browser.
     */
    @Override
    protected void createObjectBrowserGroups() {
        this.m_IOScanObjGrp = new IOScanObjectBrowserGroup(
                this.m_Controller, this, this.getUIKey(), this.m_ControlElementWidth);

        this.m_JawObjGrp = new JawObjectBrowserGroup(
                this.m_Controller, this, this.getUIKey(), this.m_ControlElementWidth);
        
        this.m_MeasurementObjBGrp  = new SurfaceMeasurementObjectBrowserGroup(
                this.m_Controller, this, this.getUIKey(), this.m_ControlElementWidth);
        
        this.m_RecordsObjBGrp = new RecordsObjectBrowserGroup(
                this.m_Controller, this, this.getUIKey(), this.m_ControlElementWidth);
    }
    
    /**
     * Stacks the IO scan, jaw and measurement groups in a vertical scroll pane with a zero-sized
     * scrollbar and registers it, hidden, at the given fifo position. Its label opens it only when
     * an image is available, resizing it first. Always returns 0.
     */
    @Override
    protected int addObjectBrowserGroup(final int fifoPos) {
        // Create the ObjectBrowser panel
        JPanel objGrpPanel =  PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        objGrpPanel.add(this.m_IOScanObjGrp.getBasePanel());
        objGrpPanel.add(this.m_JawObjGrp.getBasePanel());
        objGrpPanel.add(this.m_MeasurementObjBGrp.getBasePanel());
        
        // Create the scrollPane
        JScrollPane objBrowserScroller = new JScrollPane(objGrpPanel,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        objGrpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        // Hide the scrollbar and remove all borders
        objBrowserScroller.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
        objBrowserScroller.setBorder(null);
        objBrowserScroller.getViewport().setBorder(null);
        objBrowserScroller.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        this.m_ObjectBrowserPanel =  PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        this.m_ObjectBrowserPanel.add(objBrowserScroller);
        this.m_ObjectBrowserPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        this.m_ObjectBrowserPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        this.m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
        this.m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent me) {
                if (m_ObjectBrowserPanel.isVisible()) {
                    m_PanelFiFo.close(fifoPos);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        updateObjectBrowserSize();
                        m_PanelFiFo.open(fifoPos);
                    }
                }
            }
        });
        this.m_PanelFiFo.addElement(fifoPos, this.m_ObjectBrowserPanel, this.m_ObjectBrowserLabelPanel, 0, true);
        this.m_ObjectBrowserPanel.setVisible(false);
        this.m_ControlPanel.add(this.m_ObjectBrowserLabelPanel);
        this.m_ControlPanel.add(this.m_ObjectBrowserPanel);
        
        this.m_ObjectBrowserScrollBarModel = objBrowserScroller.getVerticalScrollBar().getModel();
        
        return 0;
    }
    
    /**
     * Height is the sum of the three group heights, capped at what the fifo can still give.
     * Example: groups of 120, 200 and 90 with 300 available give 300; with 500 available they give
     * 410. Returns early before addObjectBrowserGroup has run.
     */
    @Override
    public void updateObjectBrowserSize() {
        if (this.m_ObjectBrowserPanel == null) {
            return;
        }
        
        int height = this.m_IOScanObjGrp.getHeight() + this.m_JawObjGrp.getHeight() + this.m_MeasurementObjBGrp.getHeight();
        int dispHeight = m_PanelFiFo.getMaxAvailableForResize();
        if (height > dispHeight) {
            height = dispHeight;
        }
        
        LayoutTools.setComponentSize(this.m_ObjectBrowserPanel, m_ControlElementWidth, height);
        this.m_ObjectBrowserPanel.revalidate();
    }
    
    /**
     * Builds a 20 by 20 RGBA icon as a Raster shape one unit in front of the viewer under a
     * Switch, wraps it in PlatformGeometry and returns it in a branch whose children can be read,
     * written and extended.
     */
    private BranchGroup createPlatformGeometryRoot() {
        BranchGroup root = new BranchGroup();
        root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        BufferedImage image = new BufferedImage(20, 
                                                20, 
                                                BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2D = image.createGraphics();
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Drawn flipped to match the yUp flag of the ImageComponent2D built from this buffer
        // below.
        g2D.scale(1, -1);
        g2D.drawImage(ResImg.loadImage("i_snapshot_black_20.png"), 0, -20 , null);
        g2D.dispose();
        
        ImageComponent2D rasterImg = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA,
                image,
                true,
                true);
        rasterImg.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
        rasterImg.setCapability(ImageComponent2D.ALLOW_SIZE_READ);
        
        m_RenderRaster = new Raster(new Point3f(0, 0, 0),
                                       Raster.RASTER_COLOR, // raster type
                                       0, 0,                // offset x/y in image 
                                       image.getWidth(), image.getHeight(),       // dimension
                                       rasterImg, null);
        m_RenderRaster.setCapability(Raster.ALLOW_IMAGE_WRITE);
        m_RenderRaster.setCapability(Raster.ALLOW_SIZE_READ);
        m_RenderRaster.setCapability(Raster.ALLOW_OFFSET_WRITE);
        m_RenderRaster.setCapability(Raster.ALLOW_OFFSET_READ);
        // CLIP_IMAGE clips the raster image at the canvas edge instead of dropping the whole
        // raster when its position leaves the view.
        m_RenderRaster.setClipMode(Raster.CLIP_IMAGE); 
        
        int width = getWidth(); 
        int height = getHeight(); // screen dimension
        // Half the width less 30, and minus half the height plus 16; an 800 by 600 size gives
        // (370, -284). Before layout the size can be zero, giving (-30, 16);
        // updateRenderRasterOffset recomputes it on resize.
        m_RenderRasterPosX = width / 2 - 30;
        m_RenderRasterPosY = -height / 2 + 16;
        m_RenderRaster.setDstOffset(m_RenderRasterPosX, m_RenderRasterPosY);
        
        Appearance appr = new Appearance();
        // Transparency 0.1 in NICEST mode, so the icon is nearly opaque.
        TransparencyAttributes tranAttr = new TransparencyAttributes(TransparencyAttributes.NICEST, .1f);
        appr.setTransparencyAttributes(tranAttr);
        Shape3D shape = new Shape3D(m_RenderRaster, appr);

        // TG which places the raster in front of the camera
        TransformGroup movedTg = new TransformGroup();
        movedTg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        movedTg.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

        // Switch used to show/hide the raster
        m_RasterSwitch = new Switch(Switch.CHILD_MASK, new BitSet());
        m_RasterSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        m_RasterSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        m_RasterSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        movedTg.addChild(m_RasterSwitch);
        
        // Move the raster one unit along -z
        Transform3D movedTfx = new Transform3D();
        movedTfx.setTranslation(new Vector3d(0, 0, -1.0));
        movedTg.setTransform(movedTfx);
        
        m_RasterSwitch.addChild(shape);
        BitSet childMaskSet = m_RasterSwitch.getChildMask();
        childMaskSet.set(0, true);
        m_RasterSwitch.setChildMask(childMaskSet);
        
        PlatformGeometry platformGeometry = new PlatformGeometry();
        platformGeometry.addChild(movedTg);
        
        // add the move raster tg to the root
        root.addChild(platformGeometry);
        
        return root;
    }
    
    /**
     * Changes bit 0 and writes the mask back; permitted on the live graph because
     * ALLOW_SWITCH_WRITE was set.
     */
    public void setRasterShapeVisible(boolean visible) {
        BitSet bs = this.m_RasterSwitch.getChildMask();
        bs.set(0, visible);
        this.m_RasterSwitch.setChildMask(bs);
    }
    
    
    /**
     * Same formula as in createPlatformGeometryRoot, applied to the 3D canvas size; nothing is
     * written when both coordinates are unchanged. Example: a 660 by 961 canvas gives (300, -464),
     * since -961/2 truncates to -480.
     */
    private void updateRenderRasterOffset(Dimension newSize) {
        if (m_RenderRaster != null) {
            // Update the renderer picture (top-left corner)
            int w = newSize.width;
            int h = newSize.height;
            
            if ((m_RenderRasterPosX != (w / 2) - 30) || (m_RenderRasterPosY != (-h / 2) + 16)) {
                m_RenderRasterPosX = (w / 2) - 30;
                m_RenderRasterPosY = (-h / 2) + 16;
                m_RenderRaster.setDstOffset((w / 2) - 30, (-h / 2) + 16);
            }
        }
    }
    
    /**
     * Builds two transform groups: the upper one at identity holds switches for markers, jaw
     * meshes and IO scans plus the upper measurement switch; the lower one, driven by
     * m_TransformationLower, holds the same set for the lower jaw. Then adds the hidden user
     * coordinate system switch, lights and a gradient background, and compiles the root. Reads
     * m_View, m_Canvas and m_VpTG, so it must run after the camera fields are set.
     */
    public BranchGroup createSceneGraph(BranchGroup objRoot) {
        // Create transform group for the upper jaw (nailed down)
        Transform3D tmpTfx = new Transform3D();
        this.m_TransformGroupUpper = new TransformGroup();
        this.m_TransformGroupUpper.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        this.m_TransformGroupUpper.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        this.m_TransformGroupUpper.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        this.m_TransformGroupUpper.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        this.m_TransformGroupUpper.setTransform(tmpTfx);
        
        // Markers of the upper jaw 
        this.m_MarkerSwitchUpper = new Switch(Switch.CHILD_MASK, new BitSet());
        // Every switch allows mask and child changes after going live, since the attach methods
        // add children and set bits later.
        this.m_MarkerSwitchUpper.setCapability(Switch.ALLOW_SWITCH_READ);
        this.m_MarkerSwitchUpper.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_MarkerSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_MarkerSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        this.m_MarkerSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_READ);
        this.m_MarkerSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_MarkerSwitchUpper.setName("JawTrackingUI:m_MarkerSwitchUpper");
        this.m_TransformGroupUpper.addChild(m_MarkerSwitchUpper);
        
        // Meshes of the upper jaw 
        this.m_JawSwitchUpper = new Switch(Switch.CHILD_MASK, new BitSet());
        this.m_JawSwitchUpper.setCapability(Switch.ALLOW_SWITCH_READ);
        this.m_JawSwitchUpper.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_JawSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_JawSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        this.m_JawSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_READ);
        this.m_JawSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_JawSwitchUpper.setName("JawTrackingUI:m_JawSwitchUpper");
        this.m_TransformGroupUpper.addChild(m_JawSwitchUpper);
        
        // IO scans of the upper jaw
        this.m_IOScanSwitchUpper = new Switch(Switch.CHILD_MASK, new BitSet());
        this.m_IOScanSwitchUpper.setCapability(Switch.ALLOW_SWITCH_READ);
        this.m_IOScanSwitchUpper.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_IOScanSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_IOScanSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        this.m_IOScanSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_READ);
        this.m_IOScanSwitchUpper.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_IOScanSwitchUpper.setName("JawTrackingUI:m_IOScanSwitchUpper");
        this.m_TransformGroupUpper.addChild(m_IOScanSwitchUpper);
        
        // Create transform group for the lower jaw (moving)
        this.m_TransformationLower = new Transform3D();
        // m_TransformationLower starts as identity; the run loop and attach methods rewrite it and
        // then pass it to setTransform.
        this.m_TransformGroupLower = new TransformGroup();
        this.m_TransformGroupLower.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        this.m_TransformGroupLower.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        this.m_TransformGroupLower.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
        this.m_TransformGroupLower.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        this.m_TransformGroupLower.setTransform(this.m_TransformationLower);
        
        // Markers of the lower jaw
        this.m_MarkerSwitchLower = new Switch(Switch.CHILD_MASK, new BitSet());
        this.m_MarkerSwitchLower.setCapability(Switch.ALLOW_SWITCH_READ);
        this.m_MarkerSwitchLower.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_MarkerSwitchLower.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_MarkerSwitchLower.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        this.m_MarkerSwitchLower.setCapability(Switch.ALLOW_CHILDREN_READ);
        this.m_MarkerSwitchLower.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_MarkerSwitchLower.setName("JawTrackingUI:m_MarkerSwitchLower");
        this.m_TransformGroupLower.addChild(m_MarkerSwitchLower);
        
        // Meshes of the lower jaw
        this.m_JawSwitchLower = new Switch(Switch.CHILD_MASK, new BitSet());
        this.m_JawSwitchLower.setCapability(Switch.ALLOW_SWITCH_READ);
        this.m_JawSwitchLower.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_JawSwitchLower.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_JawSwitchLower.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        this.m_JawSwitchLower.setCapability(Switch.ALLOW_CHILDREN_READ);
        this.m_JawSwitchLower.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_JawSwitchLower.setName("JawTrackingUI:m_JawSwitchLower");
        this.m_TransformGroupLower.addChild(m_JawSwitchLower);
        
        // IO scans of the lower jaw
        this.m_IOScanSwitchLower = new Switch(Switch.CHILD_MASK, new BitSet());
        this.m_IOScanSwitchLower.setCapability(Switch.ALLOW_SWITCH_READ);
        this.m_IOScanSwitchLower.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_IOScanSwitchLower.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_IOScanSwitchLower.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        this.m_IOScanSwitchLower.setCapability(Switch.ALLOW_CHILDREN_READ);
        this.m_IOScanSwitchLower.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_IOScanSwitchLower.setName("JawTrackingUI:m_IOScanSwitchLower");
        this.m_TransformGroupLower.addChild(m_IOScanSwitchLower);
        
        // Switch holding the user coordinate system
        this.m_MeasCoordinateSwitch = new Switch(Switch.CHILD_MASK, new BitSet(1));
        this.m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
        this.m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
        this.m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        this.m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        this.m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
        this.m_MeasCoordinateSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
        
        // Measurement switches get mode change events under this UI's key; one goes under each jaw
        // group so lower measurements follow the lower transform.
        this.m_MeasurementShapes = new JTMeasurementSwitches(this.m_Controller);
        this.m_Controller.addModeChangeListener(this.getUIKey(), this.m_MeasurementShapes);
        this.m_TransformGroupUpper.addChild(this.m_MeasurementShapes.getUpperMeasurementSwitch());
        this.m_TransformGroupLower.addChild(this.m_MeasurementShapes.getLowerMeasurementSwitch());
        
        // Set up the user coordinate system
        m_UserCoordinateSystem = new CoordinateSystem(m_View, 
                m_Canvas, 
                m_VpTG, 
                140, 140, 
                true, true, true, true, true, true);
        // Each loop pass reads this transformation afresh through getCopy, so a changed position
        // applies to later series points.
        m_UserCoordinateSystem.setMovable(true);
        this.m_MeasCoordinateSwitch.addChild(this.m_UserCoordinateSystem.getCoordinateSystemBranchGroup());
        
        // Hide the user coordinate system
        BitSet msk = this.m_MeasCoordinateSwitch.getChildMask();
        msk.set(0, false);
        this.m_MeasCoordinateSwitch.setChildMask(msk);
        
        // Add the transform groups to the scene
        objRoot.addChild(m_TransformGroupUpper);
        objRoot.addChild(m_TransformGroupLower);
        objRoot.addChild(this.m_MeasCoordinateSwitch);

        //
        // Lights
        //
        BoundingSphere bSphere  = new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 1000);
        Color3f lightColor      = new Color3f(0.55f, 0.55f, 0.55f);      
        // When UITools.isMac returns true both lights are dimmer: 0.35 instead of 0.55 directional
        // and 0.5 instead of 0.75 ambient.
        if (UITools.isMac()) {
            lightColor = new Color3f(0.35f, 0.35f, 0.35f); 
        }
        // Direction (0,0,-1) points along negative z.
        Vector3f lightDirection = new Vector3f(0, 0, -1);
        this.m_Light = new DirectionalLight(lightColor, lightDirection);
        m_Light.setInfluencingBounds(bSphere);
        m_Light.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
        objRoot.addChild(m_Light);

        Color3f ambientColor = new Color3f(0.75f, 0.75f, 0.75f); 
        if (UITools.isMac()) {
            ambientColor = new Color3f(0.5f, 0.5f, 0.5f); 
        }

        AmbientLight ambientLight = new AmbientLight(ambientColor);
        ambientLight.setInfluencingBounds(bSphere);
        objRoot.addChild(ambientLight);
        
        //
        // Background
        //
        objRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        BufferedImage bufImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bufImg.createGraphics();
        g2d.setColor(Color.BLACK);
        g2d.fillRect(0, 0, 200, 200);
        g2d.dispose();
        bufImg.flush();

        m_BlackBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bufImg);

        bufImg = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        g2d = bufImg.createGraphics();
        // Gradient runs from white at y 0 to dark blue at y 200.
        g2d.setPaint(new GradientPaint ( 0, 0, Color.WHITE, 0, 200, UITools.DARK_BLUE));
        g2d.fill(new Rectangle2D.Double(0, 0, 200, 200));  
        g2d.dispose();
        bufImg.flush();

        m_GradientBackground = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, bufImg);

        m_Background = new Background(m_GradientBackground);

        BoundingSphere allBounds = new BoundingSphere(new Point3d(0,0,0),100000);
        // Radius 100000 so the background applies wherever the viewer is.
        m_Background.setApplicationBounds(allBounds);
        // SCALE_FIT_ALL stretches the 200 by 200 image over the whole canvas.
        m_Background.setImageScaleMode(Background.SCALE_FIT_ALL);
        // Image and color capabilities allow both to be changed after the graph is live.
        m_Background.setCapability(Background.ALLOW_IMAGE_READ);
        m_Background.setCapability(Background.ALLOW_IMAGE_WRITE);
        m_Background.setCapability(Background.ALLOW_COLOR_READ);
        m_Background.setCapability(Background.ALLOW_COLOR_WRITE);
        objRoot.addChild(m_Background);
        
        // Compiled before going live; only the capabilities set above stay changeable afterwards.
        objRoot.compile(); // use this method to perform last validation and have performance improvements    
        
        return objRoot;
    }
    
    public Shape3D getUpperJawMesh() {
        return this.m_JTController.getUpperJawMesh();
    }
    
    public Shape3D getLowerJawMesh() {
        return this.m_JTController.getLowerJawMesh();
    }
    
    /**
     * Does nothing without measurements; otherwise rebuilds the measurement shapes from the
     * controller list, places each at the current lower transform, clears the series and restarts
     * the timer, and refreshes chart colors.
     */
    public void attachMeasurements() {
        if (!this.m_JTController.hasMeasurements()) {
            return;
        }
        
        // Cleanup the switch
        m_MeasurementShapes.removeAllMeasurements();

        // Attach meshes
        for (SurfaceMeasurement measurement : this.m_JTController.getMeasurements()) {
            m_MeasurementShapes.addMeasurement(measurement);
            measurement.updateCoordinates(this.m_TransformationLower);
        }
        
        this.clearChartsAndResetTimer();
        this.m_JTChartPanel.updateMeasurementColor(this.m_JTController.getMeasurements());
    }
    
    /**
     * For each annotation number the first measurement with that number is deselected and removed
     * from chart and shapes; then the controller deletes the annotations, including numbers with
     * no match. Both locks are held so neither paint nor the tracking loop touches the series
     * meanwhile.
     */
    public void deleteMeasurements(Vector<Integer> measurementVector) {
        this.m_MeasurementLock.lock();

        this.m_SeriesLock.lock();
        try {
            for (Integer markerNo : measurementVector) {
                // The controller's list is only read inside this loop; deletion through the
                // controller follows after both loops.
                for (SurfaceMeasurement measurement : this.m_JTController.getMeasurements()) {
                    CAnnotation annotation = measurement.getCAnnotation();

                    if (markerNo.intValue() == annotation.getAnnotationNumber()) {
                        annotation.setSelected(false);

                        // Delete the measurement from the panel and the internal list
                        this.m_JTChartPanel.removeMeasurement(measurement);

                        // Delete garphics representation
                        this.m_MeasurementShapes.removeMeasurement(measurement);
                        break;
                    }
                }
            }

            // Delete Object from object list
            m_Controller.deleteSurfaceAnnotations(this.getUIKey(), measurementVector);
        } finally {
            this.m_SeriesLock.unlock();
            this.m_MeasurementLock.unlock();
        }
    }

    /**
     * Hits on anything but the two jaw meshes are ignored. The point is stored in the annotation
     * as integer thousandths, so x = 12.3456 becomes 12345, tagged with the hit jaw's overlay id
     * (index 0 upper, 1 lower). When the measurement is finished in MEAS mode, buttons and canvas
     * return to VIEW, a series is created from the user coordinate system transform, and the
     * measurement goes to controller and chart under both locks.
     */
    public void addMeasurementVertex(Point3d pNode, Node intersectedMesh) {
        int jawIndex = -1;
        
        if (intersectedMesh.equals(this.m_JTController.getLowerJawMesh())) {
            // This node is the lower jaw mesh
            jawIndex = 1;
        } else if (intersectedMesh.equals(this.m_JTController.getUpperJawMesh())) {
            // This node is the upper jaw mesh
            jawIndex = 0;
        } else {
            // This is not the jaw the measurement should stick to - ignore it
            return;
        }
        
        if (this.m_CurrentMeasurement != null) {
            this.m_CurrentMeasurement.getCAnnotation().addVertex((int)(pNode.x * 1000.0), (int)(pNode.y * 1000.0), (int)(pNode.z * 1000.0));
            this.m_CurrentMeasurement.getCAnnotation().getVertices().getLast().setSurfaceOverlayID(this.m_JTController.getSurfaceOverlayIds()[jawIndex]);
            
            this.m_CurrentMeasurement.addVertex(this.m_CurrentMeasurement.getCAnnotation().getVertices().getLast(), jawIndex, this.m_TransformationLower);
            this.m_MeasurementShapes.addVertex(m_CurrentMeasurement);
        }
        
        // Measurements of type 61, the POI type, skip this update.
        if (this.m_CurrentMeasurement.getCAnnotation().getType() != 61) {
            this.m_CurrentMeasurement.updateCoordinates(this.m_TransformationLower);
        }
        
        if (m_Canvas.getGUIMode() == JTCanvas3D.GUIMode.MEAS && this.m_CurrentMeasurement.isFinished()) {
            // setSelected rather than doClick, so the button actions do not run again; the canvas
            // mode is set directly below.
            this.m_POIMeasButton.setSelected(false);            
            this.m_DistanceMeasButton.setSelected(false);
            this.m_AngleMeasButton.setSelected(false);
            this.m_Canvas.setGUIMode(JTCanvas3D.GUIMode.VIEW);
            
            Transform3D userCoordinateSystemInvert = new Transform3D();
            this.m_UserCoordinateSystem.getTransform(userCoordinateSystemInvert);
            
            this.m_CurrentMeasurement.createSeries(userCoordinateSystemInvert);
            
            this.m_MeasurementLock.lock();

            this.m_SeriesLock.lock();
            try {
                this.m_JTController.addMeasurement(this.m_CurrentMeasurement);
                this.addMeasurementToChart(this.m_CurrentMeasurement);
            } finally {
                this.m_SeriesLock.unlock();
                this.m_MeasurementLock.unlock();
            }
            
            // Cleared after handing over, so later vertex calls do not add to a finished
            // measurement.
            this.m_CurrentMeasurement = null;
        }
    }
    
    /**
     * Passes the point to the current measurement with identity for the upper mesh or a copy of
     * the current lower transform for the lower mesh; other nodes and a null measurement are
     * ignored.
     */
    public void updateCoordinates(Point3d pNode, Node intersectedMesh) {
        if (!intersectedMesh.equals(this.m_JTController.getLowerJawMesh()) && !intersectedMesh.equals(this.m_JTController.getUpperJawMesh())) {
            // This is not the jaw the measurement should stick to - ignore it
            return;
        }
        
        if (this.m_CurrentMeasurement != null) {
            Transform3D jawLocation = new Transform3D();
            // Update the coordinates until the current measurement is finished
            if (intersectedMesh.equals(this.m_JTController.getLowerJawMesh())) {
                jawLocation = new Transform3D(this.m_TransformationLower);
            }
            
            this.m_CurrentMeasurement.updateCoordinates(pNode, jawLocation);
        }
    }
    
    /**
     * Recolors shapes with a copy of the lower transform, refreshes chart colors for all
     * measurements, then clears series and restarts the timer, so charts start over after a color
     * change.
     */
    public void updateMeasurementColor(SurfaceMeasurement measurement) {
        this.m_MeasurementShapes.updateMeasurementColor(measurement, new Transform3D(this.m_TransformationLower));
        this.m_JTChartPanel.updateMeasurementColor(this.m_JTController.getMeasurements());
        this.clearChartsAndResetTimer();
    }

    /**
     * Update Measurement text displays
     */
    public void updateMeasurementText(SurfaceMeasurement m) {
        this.m_MeasurementShapes.updateMeasurementText(m);
        this.m_JTChartPanel.updateMeasurementText(m);
        this.clearChartsAndResetTimer();
    }
    
    public void addMeasurementToChart(SurfaceMeasurement measurement) {
        this.m_JTChartPanel.addMeasurement(measurement);
        this.m_JTChartPanel.updateMeasurementColor(this.m_JTController.getMeasurements());
    }
    
    /**
     * Falls back to Tracking if the controller still tracks, else Stopped, which also ends the run
     * loop. Recording is enabled only in Tracking; all four playback buttons are deselected, and
     * rewind, play and stop are enabled only when records exist.
     */
    private synchronized void stopPlaybackAndRecording() {
        // Deactivate the recording again (as the function is called multiple times - even if no recording is taking place
        if (this.m_JTController.isTracking()) {
            this.m_TrackingStatus.setGUIState(GUIState.Tracking);
        } else {
            this.m_TrackingStatus.setGUIState(GUIState.Stopped);
        }
        
        this.m_RecordButton.setEnabled(this.m_TrackingStatus.getGUIState() == GUIState.Tracking);
        this.m_PlayButton.setSelected(false);
        this.m_RecordButton.setSelected(false);
        this.m_StopButton.setSelected(false);
        this.m_BackwardButton.setSelected(false);
        
        // Reactivate only the usable buttons
        if (this.m_JTController.hasRecords()) {
            this.m_BackwardButton.setEnabled(true);
            this.m_PlayButton.setEnabled(true);
            this.m_StopButton.setEnabled(true);
        } else {
            this.m_BackwardButton.setEnabled(false);
            this.m_PlayButton.setEnabled(false);
            this.m_StopButton.setEnabled(false);
        }
    }
    
    /**
     * Returns early when records exist but none is selected. A click during Recording or Playing
     * stops; otherwise the first selected record becomes the shared selection, the state becomes
     * Playing, a new thread starts only when the state was Stopped, and timer and charts restart
     * so playback begins at time zero.
     */
    private synchronized void onPlaybackClicked() {
        ArrayList<Record> records = this.m_JTController.getRecords();
        
        boolean isEmpty = true;
        // Check is the user has selected a Motion to watch
        if (records != null) {
            for (Record record : records) {
                if (record.getSelected()) {
                    isEmpty = false;
                    break;
                }
            }
            
            if (isEmpty) { 
                return;
            }
        }
        
        // Stop Playback if user has pushed the play button during its playback
        if (this.m_TrackingStatus.getGUIState() == GUIState.Recording || this.m_TrackingStatus.getGUIState() == GUIState.Playing) {
            this.stopPlaybackAndRecording();
        } else {
            this.m_TrackingStatus.setSelectedRecording(null);
            if (records != null) {
                for (Record record : records) {
                    if (record.getSelected()) {
                        this.m_TrackingStatus.setSelectedRecording(record);
                            break;
                    }
                }
            }            
                                                                // Did the user selected a motion record to playback?
            if (this.m_TrackingStatus.getSelectedRecording() != null) {
                if (this.m_TrackingStatus.getGUIState() == GUIState.Stopped) {
                    this.m_TrackingStatus.setGUIState(GUIState.Playing);
                    this.startThread();
                }
                else {
                    this.m_TrackingStatus.setGUIState(GUIState.Playing);
                }
            
                // Needed because clearChartsAndResetTimer skips the reset while Playing, which is
                // already the state here.
                this.resetTimer();
                this.clearChartsAndResetTimer();
            }
        }
    }
    
    /**
     * Restarts the timer except during playback, then clears every measurement series and resets
     * the charts. The timer restart happens while both locks are held, so no series point with an
     * old timestamp can land after the clear.
     */
    public void clearChartsAndResetTimer() {        
        this.m_MeasurementLock.lock();
        this.m_SeriesLock.lock();

        if (this.m_TrackingStatus.getGUIState() != GUIState.Playing) {
            this.resetTimer();
        }
        
        try {
            // Cleanup the measurements
            if (this.m_JTController.getMeasurements() != null) {
                for (SurfaceMeasurement measurement : this.m_JTController.getMeasurements()) {
                    measurement.getSeries().clearSeries();
                }
            }       
            
            // Init all the chart data-series
            this.m_JTChartPanel.resetCharts();
        } finally {
            this.m_SeriesLock.unlock();
            this.m_MeasurementLock.unlock();
        }
    }

    public CImage getCurrentScan() {
        return null;
    }
    
    private void resetButtons() {
        // Reset the current mode
        this.m_Canvas.setGUIMode(JTCanvas3D.GUIMode.VIEW);
    }

    /**
     * Targets the camera at the upper mesh's bounding box center, or the origin without a mesh,
     * and sets tilt -90, pan 45 and eye distance 400 before updating. Example: bounds (0,0,0) to
     * (40,60,20) give target (20,30,10).
     */
    private void updateView() {
        //Update camera
        Shape3D meshShape = this.m_JTController.getUpperJawMesh();
        
        if (meshShape != null) {
            BoundingBox bb = new BoundingBox(meshShape.getBounds());
            Point3d lower = new Point3d();
            Point3d upper = new Point3d();
            bb.getLower(lower);
            bb.getUpper(upper);

           double x = lower.x + (upper.x - lower.x) / 2;
           double y = lower.y + (upper.y - lower.y) / 2;
           double z = lower.z + (upper.z - lower.z) / 2;

            //Update Fields
            this.m_Canvas.m_X = x;
            this.m_Canvas.m_Y = y;
            this.m_Canvas.m_Z = z;
        } else {
            //No mesh available -> just reset
            this.m_Canvas.m_X = 0;
            this.m_Canvas.m_Y = 0;
            this.m_Canvas.m_Z = 0;
        }
        
        this.m_Canvas.m_Tilt      = -90; // degrees
        this.m_Canvas.m_Pan       = 45; // degrees
        this.m_Canvas.m_EyePos    = 400;
        
        this.m_Canvas.updateView();
    }

    /**
     * Resets the lower jaw to identity, then attaches each marker branch from the controller into
     * its switch, taking bit 0 from the branch's visibility. A null branch leaves its switch as it
     * was.
     */
    public void attachMarkes() {
        this.m_TransformationLower.setIdentity();
        this.m_TransformGroupLower.setTransform(this.m_TransformationLower);
        
        RxBranchGroup markerSceneGraph = this.m_JTController.getUpperMarkerBranch();
        
        if (markerSceneGraph != null) {
            // Attach the scene
            markerSceneGraph.attachToParent(this.m_MarkerSwitchUpper);
            
            // Set the visibility mask. We only own one children, so we only need to update one value
            BitSet bs = this.m_MarkerSwitchUpper.getChildMask();
            bs.set(0, markerSceneGraph.isVisible());
            this.m_MarkerSwitchUpper.setChildMask(bs);
        }
        
        markerSceneGraph = this.m_JTController.getLowerMarkerBranch();
        
        if (markerSceneGraph != null) {
            // Attach the scene
            markerSceneGraph.attachToParent(this.m_MarkerSwitchLower);
            
            // Set the visibility mask. We only own one children, so we only need to update one value
            BitSet bs = this.m_MarkerSwitchLower.getChildMask();
            bs.set(0, markerSceneGraph.isVisible());
            this.m_MarkerSwitchLower.setChildMask(bs);
        }
    }
    
    /**
     * Resets the lower transform to identity and attaches the upper and lower jaw branches with
     * bit 0 from each branch's visibility. With resetCamera and an upper mesh, the camera target
     * and user coordinate system move to the mesh's bounding box center; the view refreshes
     * whenever an upper branch exists. Model events pass false, so the camera stays put.
     */
    public void attachJawSegmentations(boolean resetCamera) {
        // Get the upper and lower jaw scene graphs
        RxBranchGroup sceneGraph = this.m_JTController.getUpperJawBranch();
        
        this.m_TransformationLower.setIdentity();
        this.m_TransformGroupLower.setTransform(this.m_TransformationLower);
        
        if (sceneGraph != null) {
            // Attach the scene
            sceneGraph.attachToParent(this.m_JawSwitchUpper);
            
            // Set the visibility mask. We only own one children, so we only need to update one value
            BitSet bs = this.m_JawSwitchUpper.getChildMask();
            bs.set(0, sceneGraph.isVisible());
            this.m_JawSwitchUpper.setChildMask(bs);
            
            // Use the upper mesh for transformations, etc
            Shape3D nodeShape = this.m_JTController.getUpperJawMesh();
            
            if (resetCamera) {
                // object is an upper jaw object scene
                if (nodeShape != null) {
                    BoundingBox bb = new BoundingBox(nodeShape.getBounds());

                    Point3d lower = new Point3d();
                    Point3d upper = new Point3d();

                    bb.getLower(lower);
                    bb.getUpper(upper);

                    //Center point
                    double x = lower.x + (upper.x - lower.x) / 2;
                    double y = lower.y + (upper.y - lower.y) / 2;
                    double z = lower.z + (upper.z - lower.z) / 2;

                    //Update fields
                    this.m_Canvas.m_X = x;
                    this.m_Canvas.m_Y = y;
                    this.m_Canvas.m_Z = z;

                    // Translation only, so the user coordinate system loses any earlier rotation
                    // each time the camera is reset.
                    Transform3D measCoordinateSwitchTransform = new Transform3D();
                    measCoordinateSwitchTransform.setTranslation(new Vector3d(x, y, z));
                    this.m_UserCoordinateSystem.setTransform(measCoordinateSwitchTransform);
                } else {
                    // No mesh available -> just reset
                    this.m_Canvas.m_X = 0;
                    this.m_Canvas.m_Y = 0;
                    this.m_Canvas.m_Z = 0;
                }
                
                // Reset parameters
                this.m_Canvas.m_Tilt      = -90; // degrees
                this.m_Canvas.m_Pan       = 45; // degrees
                this.m_Canvas.m_EyePos    = 400;
            }
            
            // Update the camera in any case
            this.m_Canvas.updateView();
        }

        // Now do the same for the lower jaw
        sceneGraph = this.m_JTController.getLowerJawBranch();
        if (sceneGraph != null) {
            // Attach the scene
            sceneGraph.attachToParent(this.m_JawSwitchLower);
            
            // Set the visibility mask. We only own one children, so we only need to update one value
            BitSet bs = this.m_JawSwitchLower.getChildMask();
            bs.set(0, sceneGraph.isVisible());
            this.m_JawSwitchLower.setChildMask(bs);
        }
    }
    
    /**
     * Attaches each dynamic IO scan branch to the upper switch, or to the lower one when its data
     * position is set and equals 2, then writes its visibility into the mask bit at its child
     * index. An empty map clears both switches first; a non-empty map does not clear them here.
     */
    public void attachIOScans() {
        // Fetch all dynamic scene graphs (no visible/hidden ones) of the current plan controller
        HashMap<?, RxBranchGroup> dynamicSceneGraphs = this.m_PlanController.getIOScanDynamicBranchGroups();
        
        // If the graphs are empty, we have to remove the switch children
        if (dynamicSceneGraphs.isEmpty()) {
            this.m_IOScanSwitchLower.removeAllChildren();
            this.m_IOScanSwitchUpper.removeAllChildren();
        }
        
        BitSet upperJawBitSet = this.m_IOScanSwitchUpper.getChildMask();
        BitSet lowerJawBitSet = this.m_IOScanSwitchLower.getChildMask();
        
        for (RxBranchGroup scene : dynamicSceneGraphs.values()) {
            boolean isUpper = true;
            
            if (scene.dataPositionSet()) {
                // Meshes at data position 2 are displayed with the lower jaw, all others with the upper jaw
                if (scene.getDataPosition() == 2) {
                    isUpper = false;
                } else {
                    isUpper = true;
                }
            }
            
            if (isUpper) {
                scene.attachToParent(this.m_IOScanSwitchUpper);
            } else {
                scene.attachToParent(this.m_IOScanSwitchLower);
            }
            
            // Set the visibility of this scene in the switch mask
            if (isUpper) {
                // A negative index means the scene is not a child of this switch, and it gets no
                // mask bit.
                int index = this.m_IOScanSwitchUpper.indexOfChild(scene);
                
                if (index >= 0) {
                    upperJawBitSet.set(index, scene.isVisible());
                }
            } else {
                int index = this.m_IOScanSwitchLower.indexOfChild(scene);
                
                if (index >= 0) {
                    lowerJawBitSet.set(index, scene.isVisible());
                }
            }
        }
        
        this.m_IOScanSwitchUpper.setChildMask(upperJawBitSet);
        this.m_IOScanSwitchLower.setChildMask(lowerJawBitSet);
    }
    
    /**
     * CHILD_ALL or CHILD_NONE replaces the per-scene masks for both switches; the masks from
     * attachIOScans take effect again only once whichChild is set back to CHILD_MASK.
     */
    public void onShowIOScans(boolean onShow) {
        if (onShow) {
            this.m_IOScanSwitchUpper.setWhichChild(Switch.CHILD_ALL);
            this.m_IOScanSwitchLower.setWhichChild(Switch.CHILD_ALL);
        } else {
            this.m_IOScanSwitchUpper.setWhichChild(Switch.CHILD_NONE);
            this.m_IOScanSwitchLower.setWhichChild(Switch.CHILD_NONE);
        }
    }

    /**
     * Empties the jaw and IO scan switches; marker and measurement switches are left as they are.
     */
    public void setInitState() {
        // Remove all jaw and IO scan elements
        this.m_JawSwitchLower.removeAllChildren();
        this.m_JawSwitchUpper.removeAllChildren();
        this.m_IOScanSwitchLower.removeAllChildren();
        this.m_IOScanSwitchUpper.removeAllChildren();
        
        return;
    }
    
    /**
     * Returns the list itself, headings included.
     */
    @Override
    public LinkedList getPopupButtonList() {
        return m_ButtonList;
    }


    /**
     * After the base handling, a QUICKSHOT event sends the canvas's current snapshot to
     * onJ3DCanvasSnapshot.
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent ae) {
        super.actionModeChangePerformed(ae);
        
        final int id = ae.getID();
        ae.on();
        
        // Generate a snapshot image for the print job.
        if (id == ActionModeChangeEvent.QUICKSHOT) {
            if (this.m_Canvas != null) {
                onJ3DCanvasSnapshot(m_Canvas.getSnapShot());
            }
        }
    }
    
    // J3D Snapshot Images for Export Module or Print
    public LinkedList<CDecodedImage> onJ3DCanvasSnapshot(final BufferedImage img) {
        // Create new CImage and CDecodedImage and store in CDecodedImage list
        if (img == null) {
            System.out.println("SurfaceScanUI:onProfaceQuickshot:null image");
            return null;
        } 

        // Wait for a previous snapshot job to finish
        if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive()) {
            // join blocks the caller until an earlier snapshot job ends, so one job builds images
            // at a time.
            try {m_GeneratePrintImages.join();} catch (InterruptedException iEx) {/* void */}
        }
        // The job wraps the image in a new CImage whose info copies an empty source image, with id
        // 0, type 4, subtype 2 and pixel size from the canvas's snapshot scale, and passes it as a
        // one-element list to process2DImage.
        m_GeneratePrintImages = new Thread(new Runnable() {
            @Override
            public void run() {
                // Init new list and create an empty source image 
                m_PrintedCDimages = new LinkedList<CDecodedImage>();
                CImage volImg     = new CImage(new ImageInfo(), null);

                // Create the 2D snapshot image info
                ImageInfo imgInfo = new ImageInfo(volImg.getImageInfo());  
                imgInfo.setImageID(0);                        // -> call new image ID
                imgInfo.setImageType(4);
                imgInfo.setImageSubType(2);
                // The cast truncates the scale, so 2.7 gives pixel size 2.
                imgInfo.setPixelSize((int)m_Canvas.getScaleFor2DSnapshot());    // scale from distance to screen pixels to pixel size

                CImage cImgAdd  = new CImage(imgInfo, null); // cImg without pixe buffer
                cImgAdd.setAttributes(volImg.cloneAttributes());
                cImgAdd.replaceAttribute(CImage.AT_SOURCE_IMAGE_ID, volImg.getImageInfo().getImageID()); // just for reference
                cImgAdd.replaceAttribute(190, 13);
                cImgAdd.setImageParams(volImg.getImageParams());

                // Add CImage to CDecodedImage, add image to CDecodImage and append to list of sources
                CDecodedImage cDImage   = new CDecodedImage(cImgAdd);
                cDImage.setImage(img);
                m_PrintedCDimages.add(cDImage);

                // Now add image to panoramic module and transfer image ID 
                m_Img3DModule.process2DImage(m_PrintedCDimages, true, null, false, true, false);

                m_PrintedCDimages = null;
            }
        });
        m_GeneratePrintImages.start();
        // Thread for timeout if generation of snapshot is taking too long
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    int timeoutCounter = 10;
                    while (timeoutCounter != 99) {
                        Thread.sleep(100L);
                        timeoutCounter++;

                        if (m_GeneratePrintImages == null || !m_GeneratePrintImages.isAlive()) {
                            // Snapshot generation finished
                            break;
                        }
                    }
                    if (m_GeneratePrintImages != null && !m_GeneratePrintImages.isAlive()) {
                        return;
                    }
                } catch (Exception ex) { 
                    // Ignore
                }
            }
        }).start();

        // Always returns null; the image reaches the module from the job thread.
        return null;
    }
    
    /**
     * On MODULE_CHANGED the default edit state is set; if the new module key is this UI's,
     * first-visit sizing, full reattachment and controller initialization follow and generation
     * state is switched on, otherwise it is switched off. Any other module event stops tracking.
     */
    @Override
    public void moduleChangePerformed(final ModuleChangeEvent me) {
        int id = me.getID(); 
        me.on();
        if (id == ModuleChangeEvent.MODULE_CHANGED) {
            this.m_Controller.setDefaultEditState(this.getUIKey());
            
            final String key = me.getModuleKey();
            if (getUIKey().equals(key)) {
                // Sizing runs on the first visit only; later size changes come through setSizes.
                if (m_FirstVisit) {
                    setSizes();
                    this.m_FirstVisit = false;
                }
                
                this.attachMarkes();
                this.attachJawSegmentations(true);
                this.attachIOScans();
                this.attachMeasurements();
                
                this.m_JTController.initialize();
                
                this.m_ModuleSelected = true;
                this.m_Controller.setGenerationState(this.getUIKey(), true);
            } else {
                this.m_ModuleSelected = false;
                this.m_Controller.setGenerationState(this.getUIKey(), false);
            }
        } else {
            this.stopTracking();            
        }
    }

    /**
     * Ids 10, 27 and 30 reattach IO scans, 23 markers, 22 jaw meshes without camera reset, and 26
     * markers and meshes, each only while this module is selected. Id 24 enables rewind, play and
     * stop by whether records exist, and 33 removes all measurements from chart and shapes, both
     * regardless of selection.
     */
    @Override
    public void modelChangePerformed(ModelChangeEvent me) {
        int id = me.getID();
        
        if (id == 10 || id == 30) {
            if (this.m_ModuleSelected) {
                this.attachIOScans();
            }
        } else if (id == 27) {
            if (this.m_ModuleSelected) {
                this.attachIOScans();
            }
        } else if (id == 23) {
            if (this.m_ModuleSelected) {
                this.attachMarkes();
            }
        } else if (id == 22) {
            if (this.m_ModuleSelected) {
                this.attachJawSegmentations(false);
            }
        } else if (id == 26) {
            if (this.m_ModuleSelected) {
                this.attachMarkes();
                this.attachJawSegmentations(false);
            }
        } else if (id == 24) {
            // Update the playback buttons depending on available motion recordings
            if (this.m_JTController.hasRecords()) {
                this.m_BackwardButton.setEnabled(true);
                this.m_PlayButton.setEnabled(true);
                this.m_StopButton.setEnabled(true);
            } else {
                this.m_BackwardButton.setEnabled(false);
                this.m_PlayButton.setEnabled(false);
                this.m_StopButton.setEnabled(false);
            }
        } else if (id == 33) {
            this.m_JTChartPanel.removeAllMeasurements();
            this.m_MeasurementShapes.removeAllMeasurements();
        }
    }

    /**
     * OPEN_IMAGE resets the canvas to VIEW, empties jaw and IO scan switches through
     * setImageVisible, and removes all measurements from chart and shapes.
     */
    @Override
    public void imageChangePerformed(ImageChangeEvent ie) {
        int id = ie.getID();
        
        if (id == ImageChangeEvent.OPEN_IMAGE) {
            this.setImageVisible();
            this.m_JTChartPanel.removeAllMeasurements();
            this.m_MeasurementShapes.removeAllMeasurements();
        } 
    }

    /**
     * Hiding the panel while the controller tracks stops tracking, which waits for the loop thread
     * before deinitializing.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);

        if (b == false && this.m_JTController.isTracking()) {
            System.out.println("JawTrackingUI:setVisible(): deinitializeTracking() called");
            this.stopTracking();
        }
    }
    
    // Call this when the module-dimensions have been changed.
    @Override
    public void setSizes() {
        componentResized(m_Img3DModule.getMaxSize());
    }

    /**
     * Center size is the module size minus the control panel width, laid out as in createGUIPanel:
     * preview fixed, 3D canvas taking the remaining width at preview height, chart taking the
     * remaining height. Also updates the fifo limit, object browser size and raster offset, then
     * revalidates.
     */
    public void componentResized(Dimension actSize) {
        // Size of main module panel is known and has changed
        int w = actSize.width;
        int h = actSize.height;
        
        int centerComponentWidth = w - this.m_ControlPanelWidth;
        int centerComponentHeight= h;  // Full size
        
        if (m_PanelFiFo != null) {
            m_PanelFiFo.setMaxSize(centerComponentHeight);
            this.updateObjectBrowserSize();
        }
        
        this.m_PreviewCanvas.setMaximumSize(new Dimension(this.m_PreviewCanvasMaxSize.width, this.m_PreviewCanvasMaxSize.height));
        this.m_PreviewCanvas.setPreferredSize(new Dimension(this.m_PreviewCanvasMaxSize.width, this.m_PreviewCanvasMaxSize.height));
        
        Dimension canvasSize = new Dimension(centerComponentWidth - this.m_PreviewCanvasMaxSize.width, this.m_PreviewCanvasMaxSize.height);
        this.m_Canvas.setMaximumSize(canvasSize);
        this.m_Canvas.setPreferredSize(canvasSize);
        updateRenderRasterOffset(canvasSize);
        
        this.m_JTChartPanel.setPanelSizes(new Dimension(centerComponentWidth, centerComponentHeight - this.m_PreviewCanvasMaxSize.height));
        
        this.m_ControlPanel.setPreferredSize(new Dimension(m_ControlPanelWidth, 9999));
        this.m_ControlPanel.setMaximumSize(new Dimension(m_ControlPanelWidth, 9999));
        
        this.m_CenterPanel.setSize(new Dimension(centerComponentWidth, centerComponentHeight));
        this.m_CenterPanel.setPreferredSize(new Dimension(centerComponentWidth, centerComponentHeight));
        this.m_CenterPanel.setMaximumSize(new Dimension(centerComponentWidth, centerComponentHeight));
        
        this.revalidate();
    }

    /**
     * The 2D view, slice and model hooks from here on are empty or return null or 0 in this
     * module.
     */
    @Override
    public void setView(int position, CView3d view3d,
                        boolean copyToAllViews,
                        boolean updParams) {
        return;

    }

    @Override
    public void setViews(LinkedList<CView3d> viewList,
                         JPopupMenu includeMenu,
                         boolean updParams) {
        return;

    }

    @Override
    public void updateViews() {
        return;
    }

    @Override
    public SlicePanel getPanel(Object obj) {
        return null;
    }

    @Override
    public int getHelpCode() {
        return 0;
    }

    /**
     * Key under which listeners are registered and module change events are matched to this
     * module.
     */
    @Override
    public String getUIKey() {
        return "J";
    }

    @Override
    public LinkedList<ViewAttrib> getViewAttributes(int position,
                                                    boolean visOnly) {
        return null;
    }

    @Override
    public int getSlice(Object panel) {
        return 0;
    }

    @Override
    public Model2D getCurrentModel2D() {
        return null;
    }

    @Override
    public void deleteCurrentModel2D() {
        return;
    }

    @Override
    protected ArrayList<Integer> getVisiblePanelPositions(String orientation) {return null;}

    @Override
    public void resetView() {
        return;
    }

    @Override
    public void setDefaultEditState() {
        return;
    }

    @Override
    protected void setPrintablePanels() {
        return;
    }

    @Override
    protected void setImageVisible() {
        resetButtons();
        setInitState();
        return;
    }

    @Override
    protected JPanel createAdjustPanel() {
        return null;
    }
    
    /**
     * Writes the 16 elements as child elements m0 to m15 in row-major order: index i maps to row
     * i/4, column i%4, so m6 is row 1, column 2.
     */
    protected void appendMatrix(Matrix4d matrix, Document doc, Element parentElement) {
        for (int i = 0; i < 16; i++) {
            Element e = doc.createElement("m" + i);
            e.appendChild(doc.createTextNode(Double.toString(matrix.getElement(i / 4, i % 4))));
            parentElement.appendChild(e);
        }
    }

    @Override
    public CImage getCurrentImage() {
        return null;
    }
    
    /**
     * Runs initializeTracking on a worker thread and returns its code, which the UI listener reads
     * after DONE; done() runs on the event thread and hides the shared waiting dialog.
     */
    static class Task_InitializeTracking extends SwingWorker<Integer, String> {
        private JawTrackingController m_JTController;
        
        public Task_InitializeTracking(JawTrackingController jtController) {
            super();
            
            this.m_JTController = jtController;
        }

        @Override
        protected void process(List<String> messages) {
            // Prints only the newest of the batched messages.
            System.out.println(messages.get(messages.size() - 1));
        }
        
        @Override
        protected Integer doInBackground() throws Exception {
            int result = -1;
            
            System.err.println("Start tracking initialization...");
            
            result = this.m_JTController.initializeTracking();
            
            System.err.println("Tracking initialization finished: retVal: " + result);
            
            return result;
        }
        
        @Override
        protected void done() {
            if (m_WaitingConnectionDialog != null) {
                m_WaitingConnectionDialog.m_BusyIndicator.stop();
                m_WaitingConnectionDialog.setVisible(false);
                
                System.err.println("Task_InitializeTracking finished");
            }
        }
    }
}
