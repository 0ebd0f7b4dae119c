/*
 * Routes user actions from the viewer panels to the slice factory, annotation factory, plan
 * controller, implant library, jaw tracking and level set segmentation controllers, and turns mode
 * switches into ActionModeChangeEvents. Most methods either forward to one of these collaborators
 * or fire an event into the listener list kept for a UI key: "E", "P", "C", "T", "M", "S", "J" or
 * "RS". Tool modes usually open in a fixed order: show the overlay, show annotations, conclude the
 * annotation in progress, then fire the mode event. Whenever the plan controller reports centric
 * view mode on, moving, rotating, activating or adding an overlay re-runs the centric view set-up.
 * The renderer panel is supplied after construction through setRendererPanel.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import belsatec.implant.IImplantActionController;
import belsatec.implant.ImplantLibrary;
import belsatec.implant.ModelChangeListener;
import belsatec.tools.DatabaseController;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.SliceChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.PlanController;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.LevelSetSegmentationController;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.RendererPanelRT;
import torrotor.tmj.PA2D;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.Vec3;

import sellemex.tools.IVoxelSource;
import sellemex.types.CAbutmentLib;
import sellemex.types.CAnnotation;
import sellemex.types.CImplantLib;
import sellemex.types.CView3d;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * In abstrakter Weise erfolgt hier die Komponentenkommunikation.
 */
public class ActionController implements IImplantActionController {
    /**
     * One listener list per UI key. addModeChangeListener, removeModeChangeListener and
     * dispatchModeChangeEvent pick the list by comparing the key string with equals. Entries are
     * only ever added under ActionModeChangeListener.class.
     */
    protected EventListenerList m_ExplorerEventListeners = new EventListenerList();
    protected EventListenerList m_PanoramicEventListeners = new EventListenerList();
    protected EventListenerList m_CrossSecEventListeners = new EventListenerList();
    protected EventListenerList m_TMJEventListeners = new EventListenerList();
    protected EventListenerList m_CompareEventListeners = new EventListenerList();
    protected EventListenerList m_SurfaceEventListeners = new EventListenerList();
    protected EventListenerList m_JawTrackingEventListeners = new EventListenerList();
    protected EventListenerList m_ReslicerEventListeners = new EventListenerList();
    
    
    /**
     * Supplies the volume sizes, the teeth range and level and the voxel cube views, and is also
     * returned as the database controller.
     */
    protected ImageController m_ImageController;
    protected Vec3 m_VecX = new Vec3(0,0,0);
    protected Vec3 m_VecY = new Vec3(0,0,0);
    protected Vec3 m_VecZ = new Vec3(0,0,0);
    protected Vec3 m_Center = new Vec3(0,0,0);
    /**
     * Receives slice changes from every slice controller and mode events for E, P, C, T and M, as
     * wired in the constructor. It also decides whether centric view mode is on.
     */
    protected PlanController m_PlanController;
    protected JawTrackingController m_JawTrackingController;
    /**
     * Built by the constructor from the image and plan controllers rather than passed in.
     */
    protected LevelSetSegmentationController m_LevelSetSegmentationController;
    
    private AnnotationFactory m_AnnoFactory;
    private SliceFactory m_SliceFactory;
    private ImplantLibrary m_ImplantLibrary;
    /**
     * Renderer for the 3D output; null until setRendererPanel is called.
     */
    private RendererPanelRT m_RendererPanel;

    /**
     * Wires the collaborators before any event flows. The annotation factory follows the slice
     * changes of its matching keys, the plan controller follows all slice controllers, and the
     * plan controller joins the mode lists of five keys. The jaw tracking controller may be null.
     */
    public ActionController(ImageController imageController, SliceFactory sFac,
           AnnotationFactory aFac, PlanController planController, JawTrackingController jawTrackingController, ImplantLibrary implantLibrary)
    {
        m_ImageController = imageController;
        m_PlanController = planController;
        m_AnnoFactory = aFac;
        m_SliceFactory = sFac;
        m_ImplantLibrary = implantLibrary;
        
        m_JawTrackingController = jawTrackingController;
        
        
        m_LevelSetSegmentationController = new LevelSetSegmentationController(m_ImageController, m_PlanController);
        
        m_SliceFactory.addSliceChangeListenersAccordingToKey(m_AnnoFactory);
        m_SliceFactory.addSliceChangeListenerForAll(m_PlanController);
        // Only E, P, C, T and M are registered here, so the plan controller hears no mode events
        // sent only to S, J or RS.
        addModeChangeListener("E", m_PlanController);
        addModeChangeListener("P", m_PlanController);
        addModeChangeListener("C", m_PlanController);
        addModeChangeListener("T", m_PlanController);
        addModeChangeListener("M", m_PlanController);//Vergleichsmodul
        // The jaw tracking controller is optional. Every jaw method below guards against null.
        if (m_JawTrackingController != null) {addSliceChangeListener("E", m_JawTrackingController);}
        
        
    }
    
    /**
     * Until this is called, setGenerationState skips its renderer refresh.
     */
    public void setRendererPanel(RendererPanelRT rendererPanel){
        this.m_RendererPanel = rendererPanel;
    }
    public PlanController getPlanController(){
        return m_PlanController;
    }
    
    public LevelSetSegmentationController getLevelSetSegmentationController() {
    	return m_LevelSetSegmentationController;
    }
    
    public JawTrackingController getJawTrackingController() {
    	return m_JawTrackingController;
    }
    
    public void addSliceController(String key, SliceController slC)
    {
        m_SliceFactory.addSliceController(key, slC);
    }
    
    public void addAnnotationController(String key, AnnotationController anC)
    {
        m_AnnoFactory.addAnnotationController(key, anC);
    }
    
    /**
     * Both zoom overloads forward unchanged to the slice factory; this one also passes the screen
     * point x, y.
     */
    public void zoomChanged(String key, double scaleFactor, int x, int y)
    {
        m_SliceFactory.zoomChanged(key, scaleFactor, x, y);
    }
    
    public void zoomChanged(String key, double scaleFactor)
    {
        m_SliceFactory.zoomChanged(key, scaleFactor);
    }
    
    
    /**
     * Sends SHOW_CUBE with value as the int payload to the key exactly as given. The key is not
     * passed through Constant3D.getUIKey, so it must already name a listener list; otherwise the
     * dispatcher prints an error and no listener hears the event.
     */
    public void showCube(String key, boolean show, int value) {
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_CUBE, show, value);
    }
    
    public void activateNerve(int id)
    {
        m_PlanController.activateNerve(id);
    }
    
    /**
     * Returns at once when this implant is already active, so a repeated activation does not
     * re-run the centric view set-up. After a real change, the cross-section view "C" is realigned
     * with init true, which resets the centric view angle to PI/2.
     */
    public void activateImplant(int id)
    {
        if(m_PlanController.implantActivated(id)) return;
        
        m_PlanController.activateImplant(id);
        if (m_PlanController.centricViewModeOn()) {
            // reinit centric view
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }
    /**
     * Works like activateImplant, for surface overlays: no-op when the overlay is already active;
     * otherwise activate it and, in centric view mode, realign "C" with the angle reset.
     */
    public void activateSurfaceOverlay(int id)
    {
        if(m_PlanController.surfaceOverlayActivated(id)) return;
        
        m_PlanController.activateSurfaceOverlay(id);
        if (m_PlanController.centricViewModeOn()) {
            // reinit centric view
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }
    
    /**
     * Asks the plan controller about any active overlay; setCentricViewMode instead checks
     * implants and surface overlays separately.
     */
    public boolean isOverlayActivated()
    {
        return m_PlanController.isOverlayActivated();
    }
    
    public void activateOverlay(int id)
    {
        m_PlanController.activateOverlay(id);
    }
    
    /**
     * Annotation activation is held per key; deActivateAnnotation clears it for a key without
     * needing an id.
     */
    public void activateAnnotation(String key, int id)
    {
        m_AnnoFactory.activateAnnotation(key, id);
    }
    
    public void deActivateAnnotation(String key)
    {
        m_AnnoFactory.deActivateAnnotation(key);
    }
    
    public void deActivateObject()
    {
        m_PlanController.deActivateObject();
    }
    
    /**
     * The image controller also serves as the database controller that IImplantActionController
     * requires.
     */
    @Override
    public DatabaseController getDatabaseController() {return m_ImageController;}
    /**
     * These listeners hear changes to the implant library, while addModelChangeListener registers
     * with the plan controller.
     */
    public void addLibraryChangeListener(ModelChangeListener ml)
    {
        m_ImplantLibrary.addModelChangeListener(ml);
    }
    
    /**
     * Registers with the plan controller, whose models the implant, abutment and nerve methods
     * below change.
     */
    @Override
    public void addModelChangeListener(ModelChangeListener ml)
    {
    	m_PlanController.addModelChangeListener(ml);
    }
    
    public void addJawTrackingModelChangeListener(ModelChangeListener ml)
    {
    	if (m_JawTrackingController!=null) m_JawTrackingController.addModelChangeListener(ml);
    }
    
    /**
     * The view key is converted to its UI key before ALLOW_TOOL_POPUP is fired, so callers may
     * pass a view key.
     */
    public void allowToolPopup(String key, boolean allow) {
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ALLOW_TOOL_POPUP, allow);
    }
    
    public Point3d getCropOrigin() {
        return m_SliceFactory.getCropOrigin();
    }
    
    /**
     * Screen crop origin and dimensions are looked up per key and returned as 2D points, while
     * getCropOrigin and getCrop take no key and return 3D points.
     */
    public Point2d getScreenCropOrigin(Object key) {
        return m_SliceFactory.getScreenCropOrigin(key);
    }
    
    public Point2d getScreenCropDimensions(Object key) {
        return m_SliceFactory.getScreenCropDimensions(key);
    }
    
    
    public Point3d getCrop() {
        return m_SliceFactory.getCrop();
    }
    
    /**
     * Bounds written by setDataRange; setDefaultView sets them to the image's teeth range for P
     * and C.
     */
    public int getDataRangeMin(String key) {
        return m_SliceFactory.getDataRangeMin(key);
    }
    public int getDataRangeMax(String key) {
        return m_SliceFactory.getDataRangeMax(key);
    }
    
    /**
     * getCorrectController picks the slice controller responsible for the key; several methods
     * below resolve the controller the same way and call it directly.
     */
    public SliceController getSliceController(String key) {
        return m_SliceFactory.getCorrectController(key);
    }
    
    public void addAnnotationChangeListener(String key, AnnotationChangeListener acL)
    {
        m_AnnoFactory.addAnnotationChangeListener(key, acL);
    }
    
    public void removeAnnotationChangeListener(String key, AnnotationChangeListener acL)
    {
        m_AnnoFactory.removeAnnotationChangeListener(key, acL);
    }
    
    /**
     * Slice listeners are kept per key by the slice factory, unlike mode listeners, which this
     * class holds itself.
     */
    public void addSliceChangeListener(String key, SliceChangeListener scL)
    {
        m_SliceFactory.addSliceChangeListener(key, scL);
    }
    
    public void removeSliceChangeListener(String key, SliceChangeListener scL)
    {
        m_SliceFactory.removeSliceChangeListener(key, scL);
    }
    
    /**
     * The panel must implement all four listener interfaces. Otherwise a cast throws
     * ClassCastException, and any registrations made before the failing cast stay in place. The
     * mode listener goes through addModeChangeListener, so a duplicate on the same key is skipped
     * there.
     */
    public void addListeningPanel(String key, EventListener lP) {
        m_AnnoFactory.addAnnotationChangeListener(key, (AnnotationChangeListener) lP);
        m_SliceFactory.addSliceChangeListener(key, (SliceChangeListener) lP);
        addModeChangeListener(key, (ActionModeChangeListener) lP);
        m_PlanController.addModelChangeListener( (ModelChangeListener) lP);
    }
    /**
     * Clears the key's slice controller and its annotations. The plan controller is reset only for
     * explorer keys, so resetting other views leaves it untouched.
     */
    public void resetData(String key){
        m_SliceFactory.getCorrectController(key).resetData(key);
        m_AnnoFactory.resetData(key);
        if(Constant3D.keyOfExplorer(key))m_PlanController.resetData();
    }
    public void resetImplantLibrary(){
        m_ImplantLibrary.resetData();
    }
    /**
     * After the plan controller moves the active object, centric view mode realigns the UI module
     * of the given key with init false, which keeps the current centric view angle.
     */
    public void move(Point3d point, int slice, int limit, String key)
    {
        m_PlanController.move(point, slice, limit, key);
        if (m_PlanController.centricViewModeOn()) {
            // reinit centric view
            setOrientationAccordingToCurrentOverlayModel(Constant3D.getUIKey(key), false);
        }
    }
    
    /**
     * Hands the plan controller a fresh copy, so the caller's point object is never the one passed
     * on.
     */
    public void move(Point3d point, String key) {
    	Point3d newPoint = new Point3d(point.x, point.y, point.z);
        m_PlanController.move(newPoint, key);
        if (m_PlanController.centricViewModeOn()) {
            // reinit centric view
            setOrientationAccordingToCurrentOverlayModel(Constant3D.getUIKey(key), false);
        }
    }
    
    /**
     * In centric view mode the cross-section "C" is realigned after the rotation, without
     * resetting its angle.
     */
    public void setOverlayOrientation(Point3d angle, Point3d currentFo, Matrix4d baseTmp) {
        m_PlanController.setOverlayOrientation(angle, currentFo, baseTmp);
        if (m_PlanController.centricViewModeOn()) {
            // reinit centric view
            setOrientationAccordingToCurrentOverlayModel("C", false);
        }
    }
    
    public void setSafetyDistanceImpToImp(double distance, boolean mateMode) {
        m_PlanController.setSafetyDistanceImpToImp(distance, mateMode);
    }
    
    public void setSafetyDistanceImpToNerve(double distance, boolean mateMode) {
        m_PlanController.setSafetyDistanceImpToNerve(distance, mateMode);
    }
    
    public void setExtensionLength(double distance, boolean mateMode) {
        m_PlanController.setExtensionLength(distance);
    }
    
    public void setExtensionDiameter(double dia, boolean mateMode) {
        m_PlanController.setExtensionDiameter(dia);
    }
    
    /**
     * setDefaultView calls this with the teeth range for panoramic and cross-section keys.
     */
    public void setDataRange(String key, int min, int max)
    {
        m_SliceFactory.setDataRange(key, min, max);
    }
    
    /**
     * Both of these notify the key's slice controller directly; no mode event is fired.
     */
    public void lookupTableChanged(String key)
    {
        m_SliceFactory.getCorrectController(key).lookUpTableChanged();
    }
    
    public void panelResized(String key)
    {
        m_SliceFactory.getCorrectController(key).panelResized();
    }
    
    /**
     * Crop handling always goes to the explorer slice controller "E", whichever view raised it; ct
     * is passed on untouched.
     */
    public void setCropDx(Object ct, double x, double y, double z, double d) {
        m_SliceFactory.getCorrectController("E").setCropDx(ct, x, y, z, d);
    }
    
    public void setCropInit(Object ct, double sizeX, double sizeY, double sizeZ, double dx, double dy)
    {
        m_SliceFactory.getCorrectController("E").setCropInit(ct, sizeX, sizeY, sizeZ, dx, dy);
    }
    
    public void cropAreaChanged(boolean repaint) {
        m_SliceFactory.getCorrectController("E").cropAreaChanged(repaint);
    }
    
    /**
     * Removes the voxel cube view belonging to the annotation with the given index.
     * @param key
     * @param i
     */
    public void deleteAnnotation(String key, int i)
    {
        // Looks up the annotation's 3D view through the annotation factory. If no view is found
        // for the index, the result is null and nothing is removed; otherwise the view is removed
        // from voxel cube 0 by its name.
        CView3d cv = getView(key, i);
        if ( cv != null ) {
            m_ImageController.removeVoxelCubeView(0, cv.getViewName());
        }
    }
    
    /**
     * Annotations are keyed by their 3D view; getView and deleteAnnotation look them up through
     * the same factory.
     */
    public void setAnnotations(String key, Hashtable<CView3d, CAnnotation> annotations)
    {
        m_AnnoFactory.setAnnotations(key, annotations);
    }
    
    public CView3d getView(String key, int i)
    {
        return m_AnnoFactory.getView(key, i);
    }
    
    /**
     * The key is a resource path resolved relative to this class, and p is the cursor hotspot. Any
     * exception, such as a missing resource or a headless toolkit, is printed and null is
     * returned, so callers must handle a null cursor.
     */
    public Cursor getRotateCursor(String key, Point p) {
        try {
            Image rotImg = new ImageIcon(ActionController.class.getResource(key)).getImage();
            return Toolkit.getDefaultToolkit().createCustomCursor(rotImg, p, "");
        }
        catch (Exception pEx) {
            pEx.printStackTrace(System.out);
        }
        return null;
    }
    
    /**
     * Each annotation creator passes the factory both the UI key derived from the key and the key
     * itself, followed by the slice and any type or plain flag.
     */
    public Length2D newLength(String key, int slice, boolean plain) {
        return m_AnnoFactory.createNewLength(Constant3D.getUIKey(key), key, slice, plain);
    }
    
    public Angle2D newAngle(String key, int slice) {
        return m_AnnoFactory.createNewAngle(Constant3D.getUIKey(key), key, slice);
    }
    
    public Text2D newText(String key, int slice, int type) {
        return m_AnnoFactory.createNewText(Constant3D.getUIKey(key), key, slice, type);
    }
    
    public ROI2D new2DROI(String key, int slice, int type) {
        return m_AnnoFactory.createNew2DROI(Constant3D.getUIKey(key), key, slice, type);
    }
    
    public void setDefaultHorizontalLengthColor(Color c)
    {
        m_AnnoFactory.setDefaultHorizontalLengthColor(c);
    }
    
    public void setDefaultVerticalLengthColor(Color c)
    {
        m_AnnoFactory.setDefaultVerticalLengthColor(c);
    }
    public void setDefaultColor(Color c, int index)  {
        m_AnnoFactory.setDefaultColor(c, index);
    }
    
    /**
     * Stores the length in progress; unlike storeROI, store3DROI and storeText, no mode event
     * follows, and the same holds for storeAngle.
     */
    public void storeLength(String key) {
        m_AnnoFactory.storeLength(key);
    }
    
    public void storeAngle(String key) {
        m_AnnoFactory.storeAngle(key);
    }
    
    /**
     * Closes the mode matching the shape. Callers pass true in the rectangle mode (panel action
     * mode SQUARE_ROI_ADDING), so true closes ADD_RECTANGLE and false closes ADD_ELLIPSE, the
     * codes that setAddRectangleMode and setAddEllipseMode open with.
     */
    public void storeROI(String key, boolean rectangle) {
        m_AnnoFactory.storeROI(key);
        if (rectangle) {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ADD_RECTANGLE, false);
        } else  {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ADD_ELLIPSE, false);
        }
    }
    
    /**
     * ADD_CUBE is the cube mode and ADD_SHPERE the sphere mode, matching setAddCubeMode and setAddSphereMode.
     */
    public void store3DROI(boolean cube, String key) {
        m_AnnoFactory.store3DROI(key);
        if (cube) {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ADD_CUBE, false);
        } else  {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ADD_SHPERE, false);
        }
    }
    
    /**
     * ADD_TEXT closes text mode and ADD_ARROW closes arrow mode.
     */
    public void storeText(String key, boolean ok) {
        m_AnnoFactory.storeText(key);
        if (ok) {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ADD_TEXT, false);
        } else  {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ADD_ARROW, false);
        }
    }
    
    
    public void updateLength(String key, Length2D lD) {
        m_AnnoFactory.updateLength(key, lD);
    }
    
    public void updateAngle(String key, Angle2D aD) {
        m_AnnoFactory.updateAngle(key, aD);
    }
    
    public void updateText(String key, Text2D tD) {
        m_AnnoFactory.updateText(key, tD);
    }
    
    public void updateROI(String key, ROI2D rD) {
        m_AnnoFactory.updateROI(key, rD);
    }
    
    public void redo3DROI(String key, ROI3D rD) {
        m_AnnoFactory.redo3DROI(key, rD);
    }
    
    public void update3DROI(String key, ROI3D rD) {
        m_AnnoFactory.update3DROI(key, rD);
    }
    
    public void repaintROI3D(String key) {
        m_AnnoFactory.repaintROI3D(key);
    }
    
    public void setCurrentRegionROI(String key, int num) {
        m_AnnoFactory.setCurrentRegionROI(key, num);
    }
    
    
    public void setGenerationState(String key, boolean generate)
    {
        // Sent to all cubes (ALL_CUBES). The renderer is refreshed only when a
        // panel has been set and generation is switched on.
        fireModeChangeEvent(key, ActionModeChangeEvent.GENERATION_STATE, generate, ActionModeChangeEvent.ALL_CUBES);
        if (generate) {
            regenerate(key);
            if (this.m_RendererPanel != null) {
                m_RendererPanel.setInitDone();
                m_RendererPanel.update();
            }
        }
    }
    
    
    /**
     * Unlike the two-argument form, this fires with the given limiter and regenerates only the
     * slice factory for that limiter; annotations, plan objects and the renderer are not
     * refreshed.
     */
    public void setGenerationState(String key, boolean generate, int limiter)
    {
        fireModeChangeEvent(key, ActionModeChangeEvent.GENERATION_STATE, generate, limiter);
        if (generate) {regenerate(key, limiter);}
    }
    
    /**
     * FULL_PRINT is fired on the key as given, with no conversion to a UI key.
     */
    public void setFullRangePrint(String key, boolean fullRange)
    {
        fireModeChangeEvent(key, ActionModeChangeEvent.FULL_PRINT, fullRange);
    }
    
    public double getDataRange(String key)
    {
        return m_SliceFactory.getDataRange(key);
    }
    
    
    public double getCurrentSlice(String key) {
        return m_SliceFactory.getCurrentSlice(key);
    }
    
    /**
     * After every slice change, forced or not, the annotation in progress on the key's UI module
     * is concluded.
     */
    public void sliceChange(String key, double sl, boolean force)
    {
        m_SliceFactory.sliceChange(sl, key, force);
        m_AnnoFactory.conclude(Constant3D.getUIKey(key));
    }
    
    public int getSliceWidth(int dim, String key) {
        return m_SliceFactory.getSliceWidth(dim, key);
    }

    /**
     * Keys that are not slice modules rebuild only the plan controller. Slice modules rebuild
     * slices with limiter 0 first, then annotations, then plan objects.
     */
    public void regenerate(String key)
    {
        if(!Constant3D.sliceModule(key)){
            m_PlanController.regenerate(key);
        }else {
            m_SliceFactory.regenerate(key, 0);
            m_AnnoFactory.regenerate(key);
            m_PlanController.regenerate(key);
        }
    }
    
    
    /**
     * Regenerates slices for the limiter only; annotations and plan objects are not rebuilt.
     */
    public void regenerate(String key, int limiter)
    {
        m_SliceFactory.regenerate(key, limiter);
    }
    
    
    public SliceView getPanelGrid(String key) {
        return m_SliceFactory.getPanelGrid(key);
    }
    
    public double getPixelSize(String key) {
        return m_SliceFactory.getPixelSize(key);
    }
    
    /**
     * The explorer's annotation in progress is concluded before CROP is switched on or off.
     */
    public void setCropMode(boolean active) {
        m_AnnoFactory.conclude("E");
        fireModeChangeEvent("E", ActionModeChangeEvent.CROP, active);
    }
    
    
    /**
     * Any annotation in progress is concluded first. Activating also clears the annotation and
     * plan selection, and on cross-section keys turns centric view off without requiring an
     * overlay; deactivating does only the conclude step. The CUBE_EDITING event carries both the
     * limiter and the key.
     */
    public void setCubeEditMode(String key, boolean active, int limiter)
    {
        m_AnnoFactory.conclude(key);
        if (active) {
            m_AnnoFactory.deActivateAnnotation(key);
            m_PlanController.deActivateObject();
            if (Constant3D.keyOfCrossSec(key)) {
                setCentricViewMode(key, false, false);
            }
        }
        
        
        fireModeChangeEvent(key, ActionModeChangeEvent.CUBE_EDITING, active, limiter);    
        
    }
    
    /**
     * Same sequence as setCubeEditMode, without the centric view step, firing DATA_EDITING.
     */
    public void setDataEditMode(String key, boolean active, int limiter)
    {
        m_AnnoFactory.conclude(key);
        if (active) {
            m_AnnoFactory.deActivateAnnotation(key);
            m_PlanController.deActivateObject();
        }
        fireModeChangeEvent(key, ActionModeChangeEvent.DATA_EDITING, active, limiter);
    }
    
    /**
     * The add-annotation modes below open the same way: CLEAR_VIEW false through showOverlay,
     * SHOW_ANNOTATIONS true, conclude the current annotation, then the mode event. The overlay and
     * annotations are shown even when active is false.
     */
    public void setAddTextMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.ADD_TEXT, active);
    }
    
    public void setAddArrowMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.ADD_ARROW, active);
    }
    
    public void setAddRectangleMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.ADD_RECTANGLE, active);
    }
    
    public void setAddEllipseMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.ADD_ELLIPSE, active);
    }
    
    /**
     * After the ADD_CUBE event, the factory is asked for a new 3D ROI with code 9;
     * setAddSphereMode uses 10. The ROI is created whether active is true or false.
     */
    public void setAddCubeMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.ADD_CUBE, active);
        m_AnnoFactory.createNew3DROI(9);
    }
    
    public void setAddSphereMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.ADD_SHPERE, active);
        m_AnnoFactory.createNew3DROI(10);
    }
    
    /**
     * Shows the overlay and fires JAW_SEGMENTATION on the key; the jaw controller, when present,
     * receives the same state. Unlike the annotation modes, SHOW_ANNOTATIONS is not sent.
     */
    public void setJawSegmentationMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.JAW_SEGMENTATION, active);
        // Like the other jaw methods, this one checks the jaw tracking controller for null.
        if (m_JawTrackingController!=null) m_JawTrackingController.setJawSegmentationMode(active);
    }
    
    /**
     * Marker selection, segmentation limiting and seed point adding only fire their event and
     * print a notice; the jaw controller is not called from these toggles.
     */
    public void setJawTrackingMarkerSelectionMode(String key, boolean active) {
        fireModeChangeEvent(key, ActionModeChangeEvent.JAW_TRACKING_MARKER_SELECTION, active);
        System.out.println("Jaw Tracking Marker Selection Mode toggled");
    }
    
    public void setJawSegmentationLimiting(String key, boolean active) {
        fireModeChangeEvent(key, ActionModeChangeEvent.JAW_SEGMENTATION_LIMITING, active);
        System.out.println("Jaw segmentation limiting toggled");
    }
    
    public void setJawSegmentationSeedPointAdding(String key, boolean active) {
    	//WARNING: do not change segmentation mode here.
        fireModeChangeEvent(key, ActionModeChangeEvent.JAW_SEGMENTATION_SEED_POINT_ADDING, active);
        System.out.println("Jaw segmentation seed point adding toggled");
    }
    
    /**
     * Region growing and free region growing are always fired on the explorer list "E", whatever
     * view asks.
     */
    public void setRegionGrowMode(boolean active) {
        fireModeChangeEvent("E", ActionModeChangeEvent.REGION_GROW, active);
    }
    
    public void growRegion(ROI3D roi3D){
        m_AnnoFactory.growRegion(roi3D);
    }
    
    public void setZoomMode(String key, boolean active) {
        fireModeChangeEvent(key, ActionModeChangeEvent.ZOOM, active);
    }
    
    public void setFreeRegionGrowMode(boolean active) {
        fireModeChangeEvent("E", ActionModeChangeEvent.FREE_REGION_GROW, active);
    }
    
    /**
     * Free region planes are held by the annotation factory per axis; deleteFreeRegionPlane needs
     * only the axis.
     */
    public FreeROI2D createNewFreeRegionPlane(String key, int axis) {
        return m_AnnoFactory.createNewFreeRegionPlane(key, axis);
    }
    
    public void deleteFreeRegionPlane(Integer axis) {
        m_AnnoFactory.deleteFreeRegionPlane(axis);
    }
    
    public FreeROI2D getFreeRegionPlane(String key, int axis) {
        return m_AnnoFactory.getFreeRegionPlane(key, axis);
    }
    
    /**
     * Aborting and growing both end FREE_REGION_GROW on "E" after the factory has acted, so
     * listeners leave the mode once the region is discarded or grown.
     */
    public void abortFreeRegionGrow() {
        m_AnnoFactory.abortFreeRegionGrow();
        fireModeChangeEvent("E", ActionModeChangeEvent.FREE_REGION_GROW, false);
    }
    
    public void storeFreeRegionPlane() {
        m_AnnoFactory.storeFreeRegionPlane();
    }
    
    public void growCurrentFreeRegion() {
        m_AnnoFactory.growCurrentFreeRegion();
        fireModeChangeEvent("E", ActionModeChangeEvent.FREE_REGION_GROW, false);
    }
    
    
    
    public void setAngleMeasureMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.ANGLE_MEASURING, active);
    }
    
    public void setLengthMeasureMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        // Length and poly-length share LENGTH_MEASURING. The boolean alt flag tells them apart: false for a
        // single length, true for a poly length.
        fireModeChangeEvent(key, ActionModeChangeEvent.LENGTH_MEASURING, active, false);
    }
    
    public void setPolyLengthMeasureMode(String key, boolean active) {
        showOverlay(key, true);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, true);
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.LENGTH_MEASURING, active, true);
    }
    
    /**
     * Concludes the current annotation, then sends DEFAULT_STATE true. Several methods below call
     * it first, so the key returns to its default state before a new mode is fired.
     */
    public void setDefaultEditState(String key) {
        m_AnnoFactory.conclude(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.DEFAULT_STATE, true);
    }
    
    /**
     * CLEAR_VIEW carries the inverse flag, so showing the overlay sends false.
     */
    public void showOverlay(String key, boolean show) {
        fireModeChangeEvent(key, ActionModeChangeEvent.CLEAR_VIEW, !show);
    }
    
    /**
     * Fires the literal mode code 17 with the flag rather than a named ActionModeChangeEvent
     * constant.
     */
    public void showNumbers(String key, boolean show) {
        fireModeChangeEvent (key, 17, show);
    }
    
    public void showScale(String key, boolean show) {
        fireModeChangeEvent(key, ActionModeChangeEvent.RULER_SHOW, show);
    }
    
    public void showRulersInMillimeters(String key, boolean mm)
    {
        fireModeChangeEvent(key, ActionModeChangeEvent.RULER_SHOW_IN_MM, mm);
    }
    
    
    /**
     * With no key, the event is broadcast to the E, P, C, T, M, S and J lists in turn.
     */
    public void showImplants(boolean show){
        fireModeChangeEvent(ActionModeChangeEvent.SHOW_IMPLANTS, show);
    }
    
    /**
     * Implant extension and safety area visibility use the literal mode codes 79 and 81 on the
     * given key.
     */
    public void showImplantExtension(String key, boolean show) {
        fireModeChangeEvent (key, 79, show);
    }
    
    public void showImplantSafetyArea(String key, boolean show) {
        fireModeChangeEvent (key, 81, show);
    }
    
    public void showNerves(boolean show){
        fireModeChangeEvent(ActionModeChangeEvent.SHOW_NERVES, show);

    }
    
    /**
     * Concludes the current annotation and sends DEFAULT_STATE before SHOW_ANNOTATIONS, whether
     * annotations are being shown or hidden.
     */
    public void showAnnotations(String key, boolean show) {
        setDefaultEditState(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_ANNOTATIONS, show);
    }
    
    /**
     * Updates the renderer and then the plan controller. The renderer panel has no null check here
     * or in setTeethVisibility, so setRendererPanel must have been called first.
     */
    public void setIOScanVisibility(int index,boolean visible){
    	m_RendererPanel.changeOScanVisibility(index, visible);
        m_PlanController.setIOScanVisibility(index, visible);
    }
    public void setTeethVisibility(int index, boolean visible) {
    	m_RendererPanel.changeToothVisibility(index, visible);
        m_PlanController.setTeethVisibility(index, visible);
    }

    /**
     * Rotation about the cross is switched in the explorer and compare modules together.
     */
    public void rotateAroundCross(boolean active){
        fireModeChangeEvent("E", ActionModeChangeEvent.ROTATE_AROUND_CROSS, active);
        fireModeChangeEvent("M", ActionModeChangeEvent.ROTATE_AROUND_CROSS, active);
    }
    
    /**
     * Passes maxIndex to the slice factory for the key, then clears the plan controller's data
     * whatever the key.
     */
    public void clearData(String key, int maxIndex)
    {
        m_SliceFactory.clearData(key, maxIndex);
        m_PlanController.clearData();
    }

    
    /**
     * Panoramic and cross-section views share their defaults. Both P and C are reset whichever was
     * asked, the data range of the key becomes the image's teeth range, and slice "CA" moves to
     * the teeth level when that level is positive. Panoramic autofocus and auto adjust are then
     * switched off. Other keys reset only their own default state.
     */
    public void setDefaultView(String key) {
        if (key == "P" || key == "C") {
            m_SliceFactory.setDefaultState("P");
            m_SliceFactory.setDefaultState("C");
            int[] teethRange = m_ImageController.getTeethRange();
            System.out.println("PanActionController::setDefaultView to ["+teethRange[0]+","+teethRange[1]+"]");
            setDataRange(key, teethRange[0], teethRange[1]);
            int teethLevel = m_ImageController.getTeethLevel();
            if(teethLevel > 0) {
                sliceChange("CA", teethLevel, false);
            }
            setPanoramicAutofocusMode(key, false);
            setPanoramicAutoAdjust(key, false);
        }
        else {
            m_SliceFactory.setDefaultState(key);
        }
    }

    
    /**
     * CURSOR_SHOW is sent to the UI module with the full key as its String payload.
     */
    public void showCursor(String key, boolean show) {
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.CURSOR_SHOW, show, key);
    }
    
    
    
   
    public void showSagittalCursor(String key, boolean show) {
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.SAGITTAL_SHOW, show);
    }
    
    /**
     * Explorer and compare keys forward the request with the full key. Panoramic and cross-section
     * keys choose the event by the key's last letter, A for axial and P for panoramic, plus S for
     * sagittal on panoramic keys only, and always send to the "P" or "C" list. Any other ending
     * sends nothing.
     */
    public void showAllSlices(String key, boolean show)
    {
        if(Constant3D.keyOfExplorer(key)||Constant3D.keyOfCompare(key)){
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ALL_CURSOR_SHOW, show, key);
        }
        else if(Constant3D.keyOfPanoramic(key)){
            if(key.endsWith("A")){
                fireModeChangeEvent("P", ActionModeChangeEvent.ALL_AXIAL_SHOW, show);
            }
            else if(key.endsWith("S")){
                fireModeChangeEvent("P", ActionModeChangeEvent.ALL_SAGITTAL_SHOW, show);
            }
            else if(key.endsWith("P")){
                fireModeChangeEvent("P", ActionModeChangeEvent.ALL_PANORAMIC_SHOW, show);
            }
        }
        else if(Constant3D.keyOfCrossSec(key)){
            if(key.endsWith("A")){
                fireModeChangeEvent("C", ActionModeChangeEvent.ALL_AXIAL_SHOW, show);
            }
            else if(key.endsWith("P")){
                fireModeChangeEvent("C", ActionModeChangeEvent.ALL_PANORAMIC_SHOW, show);
            }
        }
    }
    
    
    /**
     * QUICKSHOT goes to the UI module with the full key as payload.
     */
    public void quickshot(String key, boolean show) {
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.QUICKSHOT, show, key);
    }
    
    /**
     * Only the "CC" key also tells the plan controller that the cross section was mirrored.
     */
    public void mirrorView(String key, boolean show) {
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.MIRROR, show, key);
        if (key.equals("CC")) {
            m_PlanController.crossSectionMirrored();
        }
    }
    
    /**
     * Unlike mirrorView, this tells the plan controller for every key, after the listeners have
     * been notified.
     */
    public void archMirrorCrossSections(String key, boolean mirror) {
        fireModeChangeEvent(key, ActionModeChangeEvent.ARCH_MIRROR_CROSS_SECTIONS, mirror);
        m_PlanController.crossSectionMirrored();
    }
    
    /**
     * setCentricViewMode sends this with false each time the centric view mode is switched on.
     */
    public void showTangentCrossSection(String key, boolean show) {
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_TANGENT_CROSS_SECTION, show);
    }
    
    /**
     * Without a current overlay model nothing changes; otherwise the centric view dimensions are
     * taken from the model's width and height.
     */
    public void setCentricViewParametersFromCurrentOverlayModel() {
		OverlayModel overlayModel = m_PlanController.getCurrentModel();
		if (overlayModel != null) {
			m_SliceFactory.setCentricViewDimensions(overlayModel.getCentricViewWidth(),
					overlayModel.getCentricViewHeight());
		}
	}
	
	public void setCentricViewParameters(double length, double width) {
		m_SliceFactory.setCentricViewDimensions(length, width);
	}

	public double[] getCentricViewParameters() {
		return m_SliceFactory.getCentricViewDimensions();
	}

	/**
	 * setOrientationAccordingToCurrentOverlayModel sets this to PI/2 when init is true.
	 */
	public void setCentricViewAngle(double angle) {
		m_SliceFactory.setCentricViewAngle(angle);
	}

	public double getCentricViewAngle() {
		return m_SliceFactory.getCentricViewAngle();
	}

	/**
	 * 
	 * @param key           The UI Key.
	 * @param active        Should the centric view mode be toggled on or off?
	 * @param mustBeActive  Should the centric view mode only be activated
	 *                      if an overlay model is active.
	 * @return Whether the centric view mode was turned on.
	 */
	public boolean setCentricViewMode(String key, boolean active, boolean mustBeActive) {
		// Activation succeeds if an implant or surface overlay is already active; otherwise the
		// first implant is activated, and if that fails the first surface overlay. For example,
		// with no implants but one surface overlay, activateFirstImplant fails,
		// activateFirstSurfaceOverlay succeeds, the event fires and true is returned.
		if (active) {
			boolean success = m_PlanController.implantActivated() || m_PlanController.surfaceOverlayActivated();
			
			if (!success) {
				success = m_PlanController.activateFirstImplant();
				if (!success) {
					success = m_PlanController.activateFirstSurfaceOverlay();
				}
			}
			
			// With mustBeActive false, the mode is switched on and true returned even when no
			// overlay could be activated. The tangent cross section is hidden every time the mode
			// turns on.
			if (success || !mustBeActive) {
				fireModeChangeEvent(key, ActionModeChangeEvent.CENTRIC_VIEW_MODE, active);
				showTangentCrossSection(key, false);
				return true;
			}
		}
		else {
			// deactivate==always possible
			fireModeChangeEvent(key, ActionModeChangeEvent.CENTRIC_VIEW_MODE, active);
			return false;
		}
		// Reached only when activation failed and mustBeActive is true; no event is fired in that
		// case.
		return false;
	}

	/**
	 * Does nothing unless the plan controller could align the key's view to the current overlay.
	 * Explorer keys then return to the default view and focus on the volume centre: a 400 x 400 x
	 * 300 volume gives the focus (200, 200, 150). Cross-section keys take the centric view size
	 * from the model, reset the angle to PI/2 only when init is true, and move slice "CA" to half
	 * the z size.
	 */
	public void setOrientationAccordingToCurrentOverlayModel(String key, boolean init) {
		if (m_PlanController.setOrientationAccordingToCurrentOverlayModel(key)) {
			if (Constant3D.keyOfExplorer(key)) {
				this.setDefaultView(key);
                setSliceFocus(key, new Point3d( m_ImageController.getSizeX() * 0.5, m_ImageController.getSizeY() * 0.5, m_ImageController.getSizeZ() * 0.5));
			}
			else if (Constant3D.keyOfCrossSec(key)) {
				setCentricViewParametersFromCurrentOverlayModel();
				if (init) {
					setCentricViewAngle(Math.PI / 2);
				}
				sliceChange("CA", ( m_ImageController.getSizeZ() * 0.5), false);
			}
		}
	}
    
    public void showEvery5th(String key, boolean coarse) {
        fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_EVERY_5TH, coarse);
    }
    
    public void setFullCrossSectionMode(String key, boolean full) {
        fireModeChangeEvent(key, ActionModeChangeEvent.FULL_CROSSEC, full);
    }
    
    /**
     * The IO scan lock is sent only to the cross-section list "C", while lockSegmentedTooth
     * broadcasts to all keyed lists.
     */
    public void lockIOScan(boolean lock){
        fireModeChangeEvent("C", ActionModeChangeEvent.LOCK_IOSCAN, lock);
    }
    
    public void lockSegmentedTooth(boolean lock){
        fireModeChangeEvent(ActionModeChangeEvent.LOCK_SEGMENTED_TOOTH, lock);
    }
    
    /**
     * The overload without a key always targets the panoramic slice controller "P".
     */
    public void profaceProfilesChanged(boolean add) {
        m_SliceFactory.getCorrectController("P").profaceProfilesChanged(add);
    }
    public void profaceProfilesChanged(String key, boolean add) {
        m_SliceFactory.getCorrectController(key).profaceProfilesChanged(add);
        
    }
    
    public void setViews(String key, LinkedList<CView3d> annToAdd) {
        m_SliceFactory.setViews(key, annToAdd);
    }
    
    public void adjustDistance(double d, boolean alt, String key) {
        m_SliceFactory.adjustDistance(d, alt, key);
    }
    
    public void adjustSectionWidth(String module, double distance, boolean mode){
        m_SliceFactory.adjustSectionWidth(module,distance,mode);
    }
    
    public double getSectionWidth(String key){
        return m_SliceFactory.getSectionWidth(key);
    }
    
    public void adjustThickness(double t, boolean alt, String key) {
        m_SliceFactory.adjustThickness(t, alt, key);
    }
    
    public void setSubThickness(double v, String key, int id) {
        m_SliceFactory.setSubThickness(v, key, id);
    }
    
    /**
     * Thickness in voxels goes straight to the key's slice controller, not through the factory's
     * adjustThickness.
     */
    public void setThicknessInVoxels(String key, int tv) {
        m_SliceFactory.getCorrectController(key).setThicknessInVoxels(tv);
    }
    
    /**
     * A single second rendering code goes to setPanoramicSubRenderingMode; the overload taking a
     * list goes to setPanoramicRenderingMode.
     */
    public void setPanoramicRenderingMode(String key, int renMoCCTh, int renMoCCAl) {
        m_SliceFactory.setPanoramicSubRenderingMode(key, renMoCCTh, renMoCCAl);
    }
    
    public void setPanoramicRenderingMode(String key, int renMoCCTh, ArrayList<Integer> alt) {
        m_SliceFactory.setPanoramicRenderingMode(key, renMoCCTh, alt);
    }
    
    public void adjustPanoramaRend(String key, int renMoCCTh, double lParam, ArrayList<Integer> alt) {
        m_SliceFactory.adjustPanoramicRendering(key, renMoCCTh, lParam, alt);
    }
    
    public double getThickness(String key) {
        return m_SliceFactory.getCorrectController(key).getThickness(key);
    }
    
    public double getDistance(String key) {
        return m_SliceFactory.getCorrectController(key).getDistance(key);
    }
    
    /**
     * The slice controller takes the key first, so the arguments are passed in swapped order.
     */
    public void setHighlightedIndex(int index, String key)
    {
        m_SliceFactory.getCorrectController(key).setHighlightedIndex(key, index);
    }
    
    
    /**
     * Maximising and restoring are separate events, MAXIMIZE or RESTORE, each carrying the full
     * key; the boolean payload is the max flag itself.
     */
    public void maximize(boolean max, String key) {
        if (max) {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.MAXIMIZE, max, key);
        }
        else {
            fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.RESTORE, max, key);
        }
    }
    
    
    /**
     * Rows and columns travel as a two-element int array in the Object payload; for example, 2
     * rows by 3 columns sends {2, 3}.
     */
    public void setGridSize(int rowSize, int colSize, String key) {
        int[] newSize = new int[] {rowSize, colSize};
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.CHANGE_GRID_SIZE, newSize, key);
    }
    
    /**
     * The UI module is regenerated before the slice controller is told about the new grid.
     */
    public void gridSizeChanged(int oColSize,int rowSize, int colSize, boolean add, String key){
        regenerate(Constant3D.getUIKey(key));
        m_SliceFactory.getCorrectController(key).gridSizeChanged(oColSize,rowSize,colSize,add,key);
    }
    
    /**
     * Each time a module becomes visible, the annotation factory sets its default colour values
     * for that key.
     */
    public void moduleVisible(String key){
        m_AnnoFactory.setDefaultColorValues(key);
    }
    
    public void rotateRightPA(double radians) {
        m_SliceFactory.rotateRightPA(radians);
    }
    
    public void rotateLeftPA(double radians) {
        m_SliceFactory.rotateLeftPA(radians);
    }
    
    public void translateRight(double x, double y){
        m_SliceFactory.translateRight(x, y);
    }
    
    public void translateLeft(double x, double y) {
        m_SliceFactory.translateLeft(x, y);
    }
    
    public void PAEditDone() {  
        m_SliceFactory.PAEditDone();
    }
    
    public void setNewPA(PA2D pa){
        m_SliceFactory.setNewPA(pa);
    }
    
    /**
     * Builds a new PA from two end points through the slice factory; getPAEndPoints reads the end
     * points back for a key.
     */
    public void setNewPA(double x1, double y1, double x2, double y2, String key){
        m_SliceFactory.createNewPA(x1,y1,x2,y2,key);
    }
    
    public double[] getPAEndPoints(String key){
        return m_SliceFactory.getPAEndPoints(key);
    }
    /**
     * Locking first switches "T" generation off, applies the lock, then sets generation to last,
     * which regenerates "T" only when last is true. Unlocking changes just the lock. TMJ_LOCK is
     * fired on "T" in both cases.
     */
    public void setTMJLockMode(boolean lock, boolean last) {
        if(lock){
            setGenerationState("T",false);
        }
        m_SliceFactory.setTMJLockMode(lock);
        if(lock)setGenerationState("T", last);
        fireModeChangeEvent("T", ActionModeChangeEvent.TMJ_LOCK, lock);
    }
    /**
     * Concludes the current "T" annotation, then switches the right or the left PA drawing mode.
     */
    public void setPADrawingMode(boolean active, boolean right) {
        m_AnnoFactory.conclude("T");
        if(right)fireModeChangeEvent("T", ActionModeChangeEvent.DRAW_RIGHT_PA, active);
        else fireModeChangeEvent("T", ActionModeChangeEvent.DRAW_LEFT_PA, active);

    }
    
    public void showPA(boolean paint) {
        fireModeChangeEvent("T", ActionModeChangeEvent.PA_SHOW, paint);
    }
    
    public void showAllPA(boolean paint) {
        fireModeChangeEvent("T", ActionModeChangeEvent.ALL_PA_SHOW, paint);
    }
    
    /**
     * Both section toggles are sent to the UI module of the key.
     */
    public void showAllSections(String key, boolean paint) {
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.ALL_SECTIONS_SHOW, paint);
    }
    
    public void showSections(String key, boolean visible) {
        fireModeChangeEvent(Constant3D.getUIKey(key), ActionModeChangeEvent.SECTION_SHOW, visible);
    }
    
    public String getCurrentPanoramicId(String key){
        return m_SliceFactory.getCurrentPanoramicId(key);
    }
    
    public void adjustPanoramaThickness(double t, boolean alt, String key) {
        m_SliceFactory.adjustPanoramaThickness(t, alt, key);
    }
    
    public void adjustPanoramaSubThickness(double t, boolean alt, int idx, String key) {
        m_SliceFactory.adjustPanoramaSubThickness(t, alt, idx, key);
    }
    
    /**
     * On cross-section keys centric view is turned off first; the default edit state then precedes
     * DRAW_PANORAMIC.
     */
    public void setPanoramicDrawingMode(String key, boolean active) {
        if (Constant3D.keyOfCrossSec(key)) {
            setCentricViewMode(key, false, false);
        }
        setDefaultEditState(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.DRAW_PANORAMIC, active);
    }
    
    /**
     * Same sequence as setPanoramicDrawingMode, ending with EDIT_PANORAMIC.
     */
    public void setPanoramicEditMode(String key, boolean active) {
        if (Constant3D.keyOfCrossSec(key)) {
            setCentricViewMode(key, false, false);
        }
        setDefaultEditState(key);
        fireModeChangeEvent(key, ActionModeChangeEvent.EDIT_PANORAMIC, active);
    }
    
    public void showPanoramicContour(String key, boolean paint) {
        fireModeChangeEvent(key, ActionModeChangeEvent.PANORAMIC_CONTOUR_SHOW, paint);
    }
    
    public void showPanoramicCursor(String key, boolean paint) {
        fireModeChangeEvent(key, ActionModeChangeEvent.PANORAMIC_SHOW, paint);
    }
    
    public void showPanoramicAutofocus(String key, boolean paint) {
        fireModeChangeEvent(key, ActionModeChangeEvent.PANORAMIC_AUTOFOCUS_SHOW, paint);
    }
    
    public void showPanoramicAutofocusLayers(String key, boolean paint) {
        fireModeChangeEvent(key, ActionModeChangeEvent.PANORAMIC_AUTOFOCUS_LAYERS_SHOW, paint);
    }
    
    public void setCurrentPanoramicCurve(String key, String curveId) {
        m_SliceFactory.setCurrentPanoramic(key, curveId);
    }
    
    /**
     * setOrientationAccordingToCurrentOverlayModel uses this to centre explorer views on the
     * volume.
     */
    public void setSliceFocus(String key, Point3d point) {
        m_SliceFactory.getCorrectController(key).setSliceFocus(key, point);
    }
    
    /**
     * These accessors query the panoramic slice controller that getSliceControllerPan returns for
     * the key.
     */
    public boolean getPanoramicAutoLevels(String key) {
        return m_SliceFactory.getSliceControllerPan(key).getPanoramicAutoLevels();
    }
    
    public void adjustPanoramicAutoAdjust(String key, boolean del) {
        m_SliceFactory.adjustPanoramicAutoAdjust(key, del);
    }
    
    public void setPanoramicAutoAdjust(String key, boolean auto) {
        m_SliceFactory.getSliceControllerPan(key).setPanoramicAutoAdjust(auto);
    }
    
    public boolean getPanoramicAutoAdjust(String key) {
        return m_SliceFactory.getSliceControllerPan(key).getPanoramicAutoLevels();
    }
    
    public boolean getPanoramicAutofocus(String key) {
        return m_SliceFactory.getSliceControllerPan(key).getPanoramicAutofocus();
    }
    
    public void setPanoramicAutofitMode() {
        m_SliceFactory.setPanoramicAutofit();
    }
    
    public void resetOrientationView(String orientation) {
        m_SliceFactory.resetOrientationView(orientation);
    }
    
    /**
     * Curves and control points are read from the panoramic controller of the orientation key;
     * createNewPanoramicCurve and editCurrentPanoramicCurve write control points back through the
     * slice factory.
     */
    public LinkedList<PanoramicCurve> getPanoramicCurves(String orientation) {
        return m_SliceFactory.getSliceControllerPan(orientation).getPanoramicCurves();
    }
    
    public LinkedList<Point> getPanoramicCtrlPoints(String orientation) {
        return m_SliceFactory.getSliceControllerPan(orientation).getCtrlPoints();
    }
    
    /**
     * Resets the edit state on the given key, then switches autofocus through the slice factory,
     * which receives no key.
     */
    public void setPanoramicAutofocusMode(String orientation, boolean on
    ) {
        setDefaultEditState(orientation);
        m_SliceFactory.setPanoramicAutofocusMode(on);
    }
    
    /**
     * The key is not used. The current curve is deleted in both the P and C controllers, and each
     * one that reports a deletion returns to its default edit state.
     */
    public void deleteCurrentPanoramic(String key) {
        if(m_SliceFactory.getSliceControllerPan("P").deleteCurrentPanoramic()){
            setDefaultEditState("P");
        }
        if(m_SliceFactory.getSliceControllerPan("C").deleteCurrentPanoramic()){
            setDefaultEditState("C");
        }
    }
    
    public void createNewPanoramicCurve(String key,LinkedList<Point> ctrlPoints) {
        m_SliceFactory.createNewPanoramicCurve(key,ctrlPoints);
    }
    
    public void editCurrentPanoramicCurve(String orientation, LinkedList<Point> ctrlPoints) {
        m_SliceFactory.editCurrentPanoramicCurve(orientation, ctrlPoints);
    }
    
    public void showAxialCursor(String key, boolean show) {
        fireModeChangeEvent(key, ActionModeChangeEvent.AXIAL_SHOW, show);
    }
    
    public void showOrdinalSectionLabels(String key, boolean show) {
        fireModeChangeEvent(key, ActionModeChangeEvent.ORDINAL_SECTION_LABELS, show);
    }
    
    /**
     * Dialog requests are plain mode events with the flag true, handled by the listeners of the
     * key.
     */
    public void openNerveDialog(String key) {
        fireModeChangeEvent(key, ActionModeChangeEvent.OPEN_NERVE_DLG, true);
    }
    
    public void openImplantDialog(String key) {
        fireModeChangeEvent(key, ActionModeChangeEvent.OPEN_IMPLANT_DLG, true);
    }
    
    /**
     * Turning drawing on resets the edit state, tells the plan controller, shows the overlay and
     * sends both DRAW_NERVE and SHOW_NERVES. Turning it off only tells the plan controller and
     * sends DRAW_NERVE false; SHOW_NERVES is not sent.
     */
    public void setNerveDrawing(String key, boolean draw) {
        if (draw) {
            setDefaultEditState(key);
            m_PlanController.setNerveDrawing(draw);
            showOverlay(key, true);
            fireModeChangeEvent(key, ActionModeChangeEvent.DRAW_NERVE, draw);
            fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_NERVES, draw);
        }
        else {
            m_PlanController.setNerveDrawing(draw);
            fireModeChangeEvent(key, ActionModeChangeEvent.DRAW_NERVE, draw);
        }
    }
    
    public void addNervePoint(Point3d p) {
        m_PlanController.addNervePoint(p);
    }
    
    public void setName(String name)
    {
        m_PlanController.setName(name);
    }
    
    public void scaleCurrentOverlay(int id, int slice, boolean init, Vec3 vecZ, Vec3 vecY, boolean AT)
    {
        m_PlanController.scaleCurrentOverlay(id,slice,init, vecZ,vecY, AT);
    }
    
    
    /**
     * Stores the chosen library implant as current and opens implant adding on "C"; the next
     * addImplant(Point3d) uses it once and then clears it.
     */
    @Override
    public void setImplantAdding(CImplantLib implant)
    {
        m_ImplantLibrary.setCurrentImplant(implant);
        setImplantAdding("C", true);
    }
    
    /**
     * The abutment becomes the library's current abutment, and the same implant adding mode is
     * opened on "C".
     */
    @Override
    public void setAbutmentAdding(CAbutmentLib abutment){
        m_ImplantLibrary.setCurrentAbutment(abutment);
        setImplantAdding("C", true);
    }
    
    /**
     * Opening resets the edit state and shows the overlay and implants before ADD_IMPLANT; closing
     * sends only ADD_IMPLANT false. setImplantDrawing follows the same pattern with DRAW_IMPLANT.
     */
    public void setImplantAdding(String key, boolean active){
        if (active) {
            setDefaultEditState(key);
            showOverlay(key, true);
            fireModeChangeEvent(key, ActionModeChangeEvent.ADD_IMPLANT, true);
            fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_IMPLANTS, true);
        }
        else {
            fireModeChangeEvent(key, ActionModeChangeEvent.ADD_IMPLANT, false);
        }
    }
    
    public void setImplantDrawing(String key, boolean on) {
        if (on) {
            setDefaultEditState(key);
            showOverlay(key, true);
            fireModeChangeEvent(key, ActionModeChangeEvent.DRAW_IMPLANT, on);
            fireModeChangeEvent(key, ActionModeChangeEvent.SHOW_IMPLANTS, on);
        }
        else {
            fireModeChangeEvent(key, ActionModeChangeEvent.DRAW_IMPLANT, on);
        }
    }
    
    
    /**
     * Implants are placed using the current spline and pixel size of the cross-section view "C".
     */
    @Override
    public void addAllImplants(Vector<CImplantLib> implants) {
        m_PlanController.addAllImplants(implants, m_SliceFactory.getCurrentVec3Spline( "C"),
                                        m_SliceFactory.getCorrectController( "C").getPixelSize());
    }
    
    
    /**
     * A null implant is still handed to the library, but the image controller records the external
     * id only for a non-null implant.
     */
    @Override
    public void setDefaultImplant(CImplantLib implant){
        m_ImplantLibrary.setDefaultImplant(implant);
        if(implant != null){
            m_ImageController.setDefaultLibraryImplant(implant.getExternalId());
        }
    }
    
    /**
     * Library edits can throw; exceptions pass unchanged to the caller.
     */
    @Override
    public void addLibraryImplant(CImplantLib implant) throws Exception{
        m_ImplantLibrary.addImplant(implant);
    }
    
    @Override
    public void updateLibraryImplant(CImplantLib implant) throws Exception{
        m_ImplantLibrary.updateImplant(implant);
    }
    
    @Override
    public void updateLibraryAbutment(CAbutmentLib abutment) throws Exception{
        m_ImplantLibrary.updateAbutment(abutment);
    }
    
    @Override
    public void deleteLibraryImplant(CImplantLib implant) throws Exception{
        m_ImplantLibrary.deleteImplant(implant);
    }
    
    
    @Override
    public void deleteLibraryImplants(String modality, String description) throws Exception{
        m_ImplantLibrary.deleteImplants(modality, description);
    }
    
    /**
     * The second point lies one unit above the first in z, giving the plan controller a start
     * direction along z. If no current implant is set, the library's default implant is used.
     * Failing both, a generic implant is built from the library's length and diameter for the
     * cross-section pixel size and its default colour. The ADD_IMPLANT mode on "C" is then closed.
     */
    public void addImplant(Point3d p){
    	Point3d newPoint = new Point3d(p.x, p.y, p.z);
        Point3d newPoint2 = new Point3d(newPoint);
        newPoint2.z += 1;
        if(m_ImplantLibrary.currentImplantIsSet()){//only when a current implant is given it is used
            m_PlanController.addImplant(newPoint, newPoint2, m_ImplantLibrary.getCurrentImplant());
            m_ImplantLibrary.setCurrentImplant(null);
        }
        else if(m_ImplantLibrary.defaultIsSet()){
            m_PlanController.addImplant(newPoint,newPoint2, m_ImplantLibrary.getDefautlImplant());
        }
        else{
            double pixelSize = m_SliceFactory.getCorrectController( "C").getPixelSize();
            m_PlanController.addImplant(newPoint, newPoint2,
                                        m_ImplantLibrary.getLength(pixelSize),
                                        m_ImplantLibrary.getDiameter(pixelSize),
                                        m_ImplantLibrary.getDefaultImplantColor());
        }
        fireModeChangeEvent( "C", ActionModeChangeEvent.ADD_IMPLANT, false);
        if (m_PlanController.centricViewModeOn()) {
            // reinit centric view
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }
    
    /**
     * Length and diameter are given in pixels and raised to at least 2/pixelSize. With pixelSize
     * 0.25, a length of 5 becomes 8 and the library stores 8 * 0.25 = 2.0. This path closes
     * DRAW_IMPLANT, the mode setImplantDrawing opens, where addImplant(Point3d) closes
     * ADD_IMPLANT.
     */
    public void addImplant(Point3d p, double length, double dia)
    {
        double pixelSize = m_SliceFactory.getCorrectController( "C").getPixelSize();
        // limit sizes
        if(length < 2./pixelSize) length= 2./pixelSize;
        if(dia < 2./pixelSize) dia= 2./pixelSize;
        
        // The library stores the dimensions in millimetres, pixels times pixel size. The plan call
        // hands its first size on to the model as the length, as in addImplant(Point3d).
        m_ImplantLibrary.setDimensions(length*pixelSize, dia*pixelSize);
        Point3d newPoint = new Point3d(p.x, p.y, p.z);
        Point3d newPoint2 = new Point3d(newPoint);
        newPoint2.z += 1;
        m_PlanController.addImplant(newPoint, newPoint2, length, dia,
                                   m_ImplantLibrary.getDefaultImplantColor());
        fireModeChangeEvent("C", ActionModeChangeEvent.DRAW_IMPLANT, false);
        if (m_PlanController.centricViewModeOn()) {
            // reinit centric view
            setOrientationAccordingToCurrentOverlayModel("C", true);
        }
    }
    
    public RectangularShape getImplantShape( boolean addActive, double dia, double length){
        return m_ImplantLibrary.getImplantShape(addActive, dia, length);
    }
    
    public Color getImplantColor(){
        return m_ImplantLibrary.getImplantColor();
    }
    
    public void setDefaultImplantColor(Color c)
    {
        m_ImplantLibrary.setDefaultImplantColor(c);
        
    }
    
    public void setDefaultNerveColor(Color c)
    {
        m_PlanController.setDefaultNerveColor(c);
        
    }
    
    @Override
    public void matchCurrentImplant(CImplantLib implant){
        m_PlanController.matchCurrentImplant(implant);
        
    }
    
    @Override
    public void matchCurrentAbutment(CAbutmentLib abutment){
        m_PlanController.matchCurrentAbutment(abutment);
    }
    
    @Override
    public void matchCurrentAbutment(Abutment abutment){
        m_PlanController.matchCurrentAbutment(abutment);
    }
    
    @Override
    public void updateCurrentImplant(Implant influences){
        m_PlanController.updateCurrentImplant(influences);
    }
    
    @Override
    public void updateCurrentAbutment(Abutment abutInfluences){
        m_PlanController.updateCurrentAbutment(abutInfluences);
    }
    
    @Override
    public void updateCurrentImplant(Implant influences,Abutment abutInfluences){
        m_PlanController.updateCurrentImplant(influences,abutInfluences);
    }
    
    public void deleteCurrentNerve(){
        m_PlanController.deleteCurrentNerve();
    }
    
    public void deleteNerve(int id){
        m_PlanController.deleteNerve(id);
    }
    
    /**
     * Bulk deletions and colour changes take vectors of ids and forward them unchanged to the plan
     * controller.
     */
    public void deleteImplantsWithId(Vector<Integer> implantIds) {
        m_PlanController.deleteImplantsWithId(implantIds);
    }
    
    public void deleteAbutmentsWithId(Vector<Integer> abutmentIds) {
        m_PlanController.deleteAbutmentsWithId(abutmentIds);
    }
    
    public void deleteNerves(Vector<Integer> nerveIds) {
        m_PlanController.deleteNerves(nerveIds);
    }
    
    public void deleteSTLs(Vector<Integer> ids) {
        m_PlanController.deleteSTLs(ids);
    }
    
    public void alignImplants(Vector<Integer> implantIds, Integer alignTo, boolean inverse){
    	m_PlanController.alignImplants(implantIds, alignTo, inverse);
    }
    
    public void setImplantsColor(Vector<Integer> implantIds, Color col){
    	m_PlanController.setImplantsColor(implantIds, col);
    }
    
    public void setAbutmentsColor(Vector<Integer> abutmentIds, Color col){
        m_PlanController.setAbutmentsColor(abutmentIds, col);
    }
    
    public void setNervesColor(Vector<Integer> nerveIds, Color col){
        m_PlanController.setNervesColor(nerveIds, col);
    }
    
    public void setSTLsColor(Vector<Integer> nerveIds, Color col){
        m_PlanController.setSTLsColor(nerveIds, col);
    }
    
    public void setDataPosition(int sourceId, int targetId) {
        m_PlanController.setDataPosition(sourceId, targetId);
    }
    
    public void deleteCurrentImplant(){
        m_PlanController.deleteCurrentImplant();
    }
    
    @Override
    public void deleteAbutmentOfCurrentImplant() {
        m_PlanController.deleteAbutment();
    }
    
    public void deleteImplants(Vector<ImplantModel> vecModels) {
        m_PlanController.deleteImplantModels(vecModels);
    }
    
    public void deleteAllImplants(){
        m_PlanController.deleteAllImplants();
    }

    public void updateNerve(float diameter, String description,Color col){
        m_PlanController.updateNerve(diameter,description,col);
    }
    
    public void flipImplant(){
        m_PlanController.flipCurrentImplant();
    }
    
    @Override
    public void axisRotateImplant(double rad, boolean steal, boolean align){
        m_PlanController.axisRotateCurrentImplant(rad,steal, align);
    }
    
    @Override
    public void addAbutment(CAbutmentLib abut){
        m_PlanController.addAbutment(abut);
    }
    
    @Override
    public void addAbutment(Abutment abut,IVoxelSource source) {
        m_PlanController.addAbutment(abut, source);
    }
    
    @Override
    public IVoxelSource getAbutmentVoxelSource() {
        return m_PlanController.getAbutmentVoxelSource();
    }
    
    
    
    
    /**
     * Before adding, checks the key's list for an entry equal to mCL, so registering the same
     * listener twice on one key prints a notice and keeps one entry. The list array alternates
     * class and listener, and the scan compares mCL with both kinds of entry. A key other than E,
     * P, C, T, M, J or RS adds nothing and prints nothing.
     */
    public void addModeChangeListener(String key, ActionModeChangeListener mCL) {
        
        if (key.equals("E")) {
            Object[] listeners = m_ExplorerEventListeners.getListenerList();
            for (Object o : listeners) {
                if(o.equals(mCL)){
                    System.out.println("ActionController:addModeChangeListener:already a listener:"+mCL.getClass().getName());
                    return;
                }
                
            }
            m_ExplorerEventListeners.add(ActionModeChangeListener.class, mCL);
        } else if (key.equals("P")) {
            Object[] listeners = m_PanoramicEventListeners.getListenerList();
            for (Object o : listeners) {
                if(o.equals(mCL)){
                    System.out.println("ActionController:addModeChangeListener:already a listener:"+mCL.getClass().getName());
                    return;
                }
                
            }
            
            
            m_PanoramicEventListeners.add(ActionModeChangeListener.class, mCL);
        } else if (key.equals("C")) {
            Object[] listeners = m_CrossSecEventListeners.getListenerList();
            for (Object o : listeners) {
                if(o.equals(mCL)){
                    System.out.println("ActionController:addModeChangeListener:already a listener:"+mCL.getClass().getName());
                    return;
                }
                
            }
            
            m_CrossSecEventListeners.add(ActionModeChangeListener.class, mCL);
        } else if (key.equals("T")) {
            Object[] listeners = m_TMJEventListeners.getListenerList();
            for (Object o : listeners) {
                if(o.equals(mCL)){
                    System.out.println("ActionController:addModeChangeListener:already a listener:"+mCL.getClass().getName());
                    return;
                }
                
            }
            m_TMJEventListeners.add(ActionModeChangeListener.class, mCL);
        } else if (key.equals("M")) {
            Object[] listeners = m_CompareEventListeners.getListenerList();
            for (Object o : listeners) {
                if(o.equals(mCL)){
                    System.out.println("ActionController:addModeChangeListener:already a listener:"+mCL.getClass().getName());
                    return;
                }
                
            }
            m_CompareEventListeners.add(ActionModeChangeListener.class, mCL);
        }else if (key.equals("J")) {
            Object[] listeners = m_JawTrackingEventListeners.getListenerList();
            for (Object o : listeners) {
                if(o.equals(mCL)){
                    System.out.println("ActionController:addModeChangeListener:already a listener:"+mCL.getClass().getName());
                    return;
                }
                
            }
            m_JawTrackingEventListeners.add(ActionModeChangeListener.class, mCL);
        } else if (key.equals("RS")) {
            Object[] listeners = m_ReslicerEventListeners.getListenerList();
            for (Object o : listeners) {
                if(o.equals(mCL)){
                    System.out.println("ActionController:addModeChangeListener:already a listener:"+mCL.getClass().getName());
                    return;
                }
                
            }
            m_ReslicerEventListeners.add(ActionModeChangeListener.class, mCL);
        }
    }
    
    /**
     * Removes from the E, P, C, T or M list; any other key leaves the lists unchanged.
     */
    public void removeModeChangeListener(String key, ActionModeChangeListener mCL) {
        if (key.equals("E")) {
            m_ExplorerEventListeners.remove(ActionModeChangeListener.class, mCL);
        } else if (key.equals("P")) {
            m_PanoramicEventListeners.remove(ActionModeChangeListener.class, mCL);
        } else if (key.equals("C")) {
            m_CrossSecEventListeners.remove(ActionModeChangeListener.class, mCL);
        } else if (key.equals("T")) {
            m_TMJEventListeners.remove(ActionModeChangeListener.class, mCL);
        } else if (key.equals("M")) {
            m_CompareEventListeners.remove(ActionModeChangeListener.class, mCL);
        }
    }
    /**
     * Broadcast form: the event goes through dispatchModeChangeEvent(ActionModeChangeEvent) to the
     * E, P, C, T, M, S and J lists.
     */
    protected void fireModeChangeEvent(int mode, boolean active) {
        dispatchModeChangeEvent(new ActionModeChangeEvent(this, mode, active));
    }
    
    /**
     * The form most mode setters use: one boolean, delivered to the key's list only.
     */
    protected void fireModeChangeEvent(String key, int mode, boolean active) {
        dispatchModeChangeEvent(key, new ActionModeChangeEvent(this, mode, active));
    }
    
    protected void fireModeChangeEvent(String key, int mode, int coordX, boolean stop) {
        dispatchModeChangeEvent(key, new ActionModeChangeEvent(this, mode, coordX, stop));
    }
    
    /**
     * Unlike the other overloads, the event built here records the key alongside the limiter.
     */
    protected void fireModeChangeEvent(String key, int mode, boolean active, int limiter) {
        dispatchModeChangeEvent(key, new ActionModeChangeEvent(this, mode, active, limiter, key));
    }
    
    
    /**
     * Carries the full view key in the event; showCursor, showAllSlices, quickshot, mirrorView and
     * maximize use it.
     */
    protected void fireModeChangeEvent(String key, int mode, boolean active, String alt) {
        dispatchModeChangeEvent(key, new ActionModeChangeEvent(this, mode, active, alt));
    }
    
    /**
     * Object payload form; setGridSize puts its int array here.
     */
    protected void fireModeChangeEvent(String key, int mode, Object helpO, String alt) {
        dispatchModeChangeEvent(key, new ActionModeChangeEvent(this, mode, helpO, alt));
    }
    
    /**
     * The boolean alt payload is what tells single and poly length measuring apart.
     */
    protected void fireModeChangeEvent(String key, int mode, boolean active, boolean alt) {
        dispatchModeChangeEvent(key, new ActionModeChangeEvent(this, mode, active, alt));
    }
    
    protected void fireModeChangeEvent(String key, int mode, int nr) {
        dispatchModeChangeEvent(key, new ActionModeChangeEvent(this, mode, nr));
    }
    
    
    
    
    /**
     * The key is matched exactly, so callers reduce view keys with Constant3D.getUIKey before
     * calling. An unknown key throws UnsupportedOperationException, which the catch below prints
     * like any listener failure, so callers never see it. A listener that throws also stops
     * delivery to the listeners registered before it.
     */
    protected void dispatchModeChangeEvent(String key, ActionModeChangeEvent aMCE) {
        Object[] listeners;
        
        try {
            listeners = null;
            if (key.equals("E")) {
                listeners = m_ExplorerEventListeners.getListenerList();
            } else if (key.equals("P")) {
                listeners = m_PanoramicEventListeners.getListenerList();
            } else if (key.equals("C")) {
                listeners = m_CrossSecEventListeners.getListenerList();
            } else if (key.equals("T")) {
                listeners = m_TMJEventListeners.getListenerList();
            } else if (key.equals("M")) {
                listeners = m_CompareEventListeners.getListenerList();
            } else if (key.equals("S")) {
                listeners = m_SurfaceEventListeners.getListenerList();
            } else if (key.equals("J")) {
                listeners = m_JawTrackingEventListeners.getListenerList();
            }else if (key.equals("RS")) {
                listeners = m_ReslicerEventListeners.getListenerList();
            }else {
                throw new UnsupportedOperationException("no such UI key "+key);
            }            
            // Class entries sit at even indexes and listeners at odd ones, so starting at length -
            // 2 visits the newest pair first. With three listeners the array has six entries, and
            // i takes 4, 2, 0.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == ActionModeChangeListener.class) {
                    ((ActionModeChangeListener) listeners[i + 1]).actionModeChangePerformed(aMCE);
                }
                
            }
            
            
        } catch (Throwable anEx) {
            anEx.printStackTrace(System.out);
        }
    }
    
    /**
     * Runs the keyed dispatch once per list in this order; failures are caught inside each call,
     * so one failing list does not stop the rest.
     */
    protected void dispatchModeChangeEvent(ActionModeChangeEvent aMCE) {
        dispatchModeChangeEvent("E", aMCE);
        dispatchModeChangeEvent("P", aMCE);
        dispatchModeChangeEvent("C", aMCE);
        dispatchModeChangeEvent("T", aMCE);
        dispatchModeChangeEvent("M", aMCE);
        dispatchModeChangeEvent("S", aMCE);
        dispatchModeChangeEvent("J", aMCE);
    }
    
    public void setStoredSubViewValue(int id, int cT, double val, String key) {
        m_SliceFactory.getCorrectController(key).setStoredSubViewValue(id, cT, val, key);
    }
    
    public SliceViewOptions getSubSliceViewOptions(int id, String key) {
        return m_SliceFactory.getCorrectController(key).getSubSliceViewOptions(id, key);
    }
    
    public HashMap<Integer, Double> getSubViewAttributes(String key, int id) {
        return m_SliceFactory.getCorrectController(key).getSubViewAttributes(key, id);
    }
    
    public void editNervePoint(Point3d contub, UserActionAdapter adL) {
        m_PlanController.editNervePoint(contub, adL);
    }    
    
    public void removeNervePoint(int index) {
        m_PlanController.removeNervePoint(index);
    }
    /**
     * Tooth segmentation mode is only announced to the key's listeners; the level set controller
     * is driven by the methods further down.
     */
    public void setLevelSetSegmentationMode(String key, boolean lsSeg) {
        fireModeChangeEvent(key, ActionModeChangeEvent.TOOTH_SEGMENTATION, lsSeg);
    }
    
    public void resetJawTracking()
    {
    	if (m_JawTrackingController!=null)m_JawTrackingController.resetTracking();
    }
    
    public void addJawSegmentationMarkerPoint(Point3d p, boolean show)
    {
    	if (m_JawTrackingController!=null)m_JawTrackingController.addSphereCenterPoint(p, show);
    }
    public void drawJawSegmentationLimitingSphere(Point3d p, double radius, boolean show, String key)
    {
    	if (m_JawTrackingController!=null)m_JawTrackingController.drawRegionGrowStartingVolumeSphere(p, radius, show,key);
    }
    /**
     * The same tissue id is passed as both of the controller's first two arguments.
     */
    public void startJawTrackingFromPoint(int tissueId, Point3d p)
    {
    	if (m_JawTrackingController!=null)m_JawTrackingController.regionGrow(tissueId, tissueId, p);
    }
    public void updateJawSegmentation(int tissueId)
    {
    	if (m_JawTrackingController!=null)m_JawTrackingController.regionGrowFromStoredSeedPoint(tissueId);
    }
    public void finishJawSegmentation()
    {
    	if (m_JawTrackingController!=null)m_JawTrackingController.finishJawSegmentationAndGenerateMeshes();
    }
    public void deleteJawSegmentations()
    {
    	if (m_JawTrackingController!=null)m_JawTrackingController.deleteSegmentationResults();
    }
    
    public void setJawSegmentationColor(int modelID, Color col)
    {
    	if (m_JawTrackingController!=null) m_JawTrackingController.setJawColor(modelID, col);
    }
    public void setJawMarkerColor(int modelID, Color col)
    {
    	if (m_JawTrackingController!=null) m_JawTrackingController.setMarkerColor(modelID, col);
    }
    
    public void setJawSegmentionVisibility(int modelID, boolean visible)
    {
    	if (m_JawTrackingController!=null) m_JawTrackingController.setJawVisible(modelID, visible);
    }
    public void setJawMarkerVisibility(int modelID, boolean visible)
    {
    	if (m_JawTrackingController!=null) m_JawTrackingController.setMarkerVisible(modelID, visible);
    }
    public void deleteJawTrackingRecords(Vector<Integer> modelIDs)
    {
    	if (m_JawTrackingController!=null) m_JawTrackingController.deleteRecords(modelIDs);
    }
    /**
     * Measurements are deleted only for jaw tracking keys with a controller present; other keys do
     * nothing.
     */
    public void deleteSurfaceAnnotations(String key, Vector<Integer> modelIDs)
    {
    	if (Constant3D.keyOfJawTracking(key) && m_JawTrackingController!=null) m_JawTrackingController.deleteMeasurements(modelIDs);
    }
    public void clearLevelSetSegmentation()
    {
    	if (m_LevelSetSegmentationController!=null) m_LevelSetSegmentationController.clearLevelSetSegmentation();
    }
    /**
     * Returns false when there is no segmentation controller; otherwise returns the controller's
     * result for the key.
     */
    public boolean finalizeToothSegmentation(String key)
    {
    	if (m_LevelSetSegmentationController!=null) return m_LevelSetSegmentationController.finalizeSegmentation(key);
    	return false;
    }
    public void setToothSegmentationViscosity(double viscosity)
    {
    	if (m_LevelSetSegmentationController!=null) m_LevelSetSegmentationController.setViscosity(viscosity);
    }
    public void addToothSegmentationModelChangeListener(ModelChangeListener l)
    {
    	if (m_LevelSetSegmentationController!=null) m_LevelSetSegmentationController.addModelChangeListener(l);
    }
    public void toothF7Pressed()
    {
    	if (m_LevelSetSegmentationController!=null) {}
    }
    
    public void deleteLevelSetSegmentation()
    {
    	if (m_LevelSetSegmentationController!=null) m_LevelSetSegmentationController.deleteLevelSetSegmentation();
    }
    
}
