/*
 * Keeps the planning objects of one image in id-keyed maps: implants, each with an optional
 * abutment, surface overlays built from mesh files, and nerve splines. It tracks which object is
 * selected and how it is being edited, and keeps the image controller, the optional 3D cube
 * renderer and model-change listeners in step after each edit. Most edits follow one order: change
 * the selected model, write it back to the image controller, rerun collision checks when implants
 * or nerves changed, refresh the renderer, then fire a model change event. Slice and action-mode
 * events clear the models' per-view projection caches or switch locks and display options. The
 * projection methods turn the models into 2D cut shapes and control-point markers for the plane,
 * axial, panoramic and cross-section views.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.UUID;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import belsatec.implant.IImplantStateNotifier;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.OverlayController;
import torrotor.panoramic.Spline2D;
import torrotor.panoramic.SplineModel;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.panoramic.tools.Shape3DCalculationCache;
import torrotor.panoramic.tools.UserActionAdapter;
import torrotor.renderer.ControlledImplant3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.CubeRenderer;
import torrotor.renderer.RxBranchGroup;
import torrotor.renderer.STLObjectJ3D;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.FadingInfoDialog;
import torrotor.ui.Vec3;

import ralradex.tools.Obfuscator;
import ralradex.tools.RxLogWriter;

import sellemex.tools.IVoxelSource;
import sellemex.tools.PointProjection;
import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * The two listener callbacks are how view and mode changes reach this controller. The other public
 * methods either act on the current selection (m_CurrentId and the current model fields) or take
 * id lists and look the ids up in the maps.
 */
public class PlanController extends OverlayController implements SliceChangeListener, ActionModeChangeListener, IImplantStateNotifier
{
	//Statics
	public static final int NERVE = 4;
	public static final int IMPLANT = 5;
	
	//Data
	private HashMap<Integer,ImplantModel> m_Implants = new HashMap<Integer,ImplantModel>();
	/**
	 * Keys are model ids. m_CurrentId is looked up in this map, in m_Implants and in m_Nerves, so
	 * a selection is resolved by id alone.
	 */
	private HashMap<Integer,SurfaceOverlayModel> m_STLImplants = new HashMap<Integer,SurfaceOverlayModel>();
	private HashMap<Integer,SplineModel> m_Nerves = new HashMap<Integer,SplineModel>();
	/**
	 * Voxel bytes by id, filled lazily by getVoxBytes. A Hashtable rejects null keys and values,
	 * which is why getVoxBytes returns early on a null id and stores only non-null results.
	 * clearData replaces it with an empty table.
	 */
	private Hashtable<String,byte[]> m_VoxCache = new Hashtable<String,byte[]>();
	/**
	 * STL bytes by id, filled lazily by getSTLBytes. Only non-null loads are stored, and nothing
	 * in this class empties it.
	 */
	private HashMap<String,byte[]> m_STLCache = new HashMap<String,byte[]>();
	/**
	 * Keyed by implant id only, not by colour. The colour passed on the first successful load
	 * stays with that shape for all later calls.
	 */
	private HashMap<String,Shape3D> m_Shape3DCache = new HashMap<String,Shape3D>(); //caches Shape3D's of the STLs
	
	//Controlling data
	private ImplantModel m_CurrentImplant;
	/**
	 * At most one of m_CurrentImplant and m_CurrentSurfaceOverlay is set after an activate call,
	 * because each activate method clears the other field.
	 */
	private SurfaceOverlayModel m_CurrentSurfaceOverlay;
	private SplineModel m_CurrentNerve;
	/**
	 * A value of -1 means nothing is selected. Deselect, delete and reset paths put it back to -1.
	 * While a nerve is being drawn it holds the new nerve's id.
	 */
	private int m_CurrentId = -1;
	/**
	 * This flag sends the nerve branch of move() to m_CurrentNerve. activateNerve sets it, and the
	 * activate methods for implants and overlays clear it.
	 */
	private boolean m_NerveEditing = false;
	/**
	 * This flag, or centric mode, sends move() to the selected implant or overlay. setName and the
	 * control-point projections also use it to decide which model they serve.
	 */
	private boolean m_ImplantEditing = false;
	/**
	 * Guards deActivateObject, so a deselect only fires its event once. It is also copied into the
	 * activated flag of the projection of the selected id.
	 */
	private boolean m_ObjectActivated = false;
	/**
	 * Display toggles, pushed into each implant when it is added or reloaded and when the matching
	 * action-mode event arrives.
	 */
	private boolean m_ShowImplantExtension = false;
	private boolean m_ShowImplantSafetyArea = false;
	/**
	 * While on, move() also acts on the selected implant or overlay when implant editing is off.
	 * The axial and cross-section projections then use the linked orientation instead of the
	 * panoramic one.
	 */
	private boolean m_CentricMode = false;
	/**
	 * Lock states for IO-scan and segmented-tooth overlays, seeded from local settings in the
	 * constructor and applied whenever such an overlay is loaded or added.
	 */
	private boolean m_LockIOScan = false;
	private boolean m_LockTooth = false;
	/**
	 * These initial values are replaced by the image controller's settings in the constructor.
	 */
	private double m_SafetyDistImplantToNerve = 6;
	private double m_SafetyDistImplantToImplant = 3;
	private double m_ImplantExtensionLength = 0;
	private double m_ImplantExtensionDiameter = 0;
	/**
	 * Defaults for the next nerve started by setNerveDrawing. updateNerve changes them when no
	 * nerve is selected.
	 */
	private Color m_DefaultNerveColor = Color.RED;
	private float m_DefaultNerveDiameter = 1.5f;
	
	//Links
	private ImageController m_ImageController;
	/**
	 * First panoramic and explorer orientations of the image controller. move() uses the explorer
	 * one only when the view key belongs to the explorer.
	 */
	private CubeOrientation m_PanOrientation;
	private CrossCubeOrientation m_ExplorerOrientation;
	/**
	 * Optional. Each use checks it for null, so the controller also works without a 3D view.
	 */
	private CubeRenderer m_CubeRenderer;
	/**
	 * When false, the STL plane and axial projections return empty vectors.
	 */
	private boolean m_RenderingEnabled;
	/**
	 * One dialog is shared by both collision checks. Each check sets its own header text before
	 * showing it.
	 */
	private FadingInfoDialog m_CollisionDlg;
	
	/**
	* Creates the plan controller.
	* The STL overlay projections can be turned off
	* by disabling the rendering.
	*/
	public PlanController(ImageController ctrl, boolean bRendering)
	{
		// Takes the first panoramic and explorer orientation as the ones that all edits and
		// projections use.
		m_ImageController = ctrl;
		m_PanOrientation = m_ImageController.getPanoramicOrientations()[0];
		m_ExplorerOrientation = m_ImageController.getExplorerOrientations()[0];
		m_RenderingEnabled = bRendering;
		
		// Safety distances, extension size and nerve colour come from the image controller and
		// replace the field initialisers.
		m_SafetyDistImplantToImplant = m_ImageController.getSafetyDistanceImplantToImplant();
		m_SafetyDistImplantToNerve = m_ImageController.getSafetyDistanceImplantToNerve();
		m_ImplantExtensionLength = m_ImageController.getImplantExtensionLength();
		m_ImplantExtensionDiameter = m_ImageController.getImplantExtensionDiameter();
		m_DefaultNerveColor = m_ImageController.getDefaultNerveColor();
		// The lock preferences come from two numbered local settings with defaults 0 and 1. Only a
		// stored 1 turns a lock on, so with nothing stored IO scans start unlocked and teeth start
		// locked.
		int nLockIOScanPref = m_ImageController.getLocalSettingsValue(505, 0);
		int nLockTeethPref = m_ImageController.getLocalSettingsValue(513, 1);
		m_LockIOScan = (nLockIOScanPref==1);
		m_LockTooth = (nLockTeethPref==1);
		
		// Created once and reused; the collision checks only change its texts and show it.
		m_CollisionDlg = new FadingInfoDialog(ctrl.getFrame(), ResImg3D.L_IMPLANT_TO_IMPLANT_COLLISION, ResImg3D.MSG_COLLISION_ADVICE);
	}
	
	/**
	 * Until this is set, edits skip all renderer updates. The renderer receives the models on the
	 * next call that updates it, such as resetData or an edit.
	 */
	public void setCubeRenderer(CubeRenderer r)
	{
		m_CubeRenderer = r;
	}
	
	/**
	 * Applies mode switches: ending edit modes, locking overlay kinds, toggling implant extension
	 * and safety-area display, and attaching or detaching the panoramic orientation for centric
	 * view. The renderer and listeners are updated in each branch.
	 */
	public void actionModeChangePerformed(ActionModeChangeEvent e)
	{
		int id = e.getID();
		boolean on = e.on();
		
		if(id==ActionModeChangeEvent.DEFAULT_STATE || id==ActionModeChangeEvent.CUBE_EDITING)
		{
			// Ends nerve and implant editing together.
			m_NerveEditing = false;
			m_ImplantEditing = false;
			m_NerveEditing = false;
			// A nerve still being drawn with fewer than two control points is removed from the map
			// and the selection. The nerve map, with or without it, is then pushed to the image
			// controller.
			if(m_CurrentNerve != null)
			{
				if(m_CurrentNerve.getCtrlPointCnt()<2)
				{
					m_Nerves.remove(new Integer(m_CurrentId));
					m_CurrentNerve = null;
					m_CurrentId = -1;
				}
				m_ImageController.setNerves(m_Nerves);
			}
			// Does nothing unless an object is marked as activated.
			deActivateObject();
		}
		else if(id==ActionModeChangeEvent.LOCK_IOSCAN)
		{
			m_LockIOScan = on;
			// Each overlay of the locked kind takes the new lock state. The deselect test sits
			// inside the loop, but once it runs the current overlay is null, so it fires at most
			// once and not at all when there are no overlays.
			for(SurfaceOverlayModel mod : m_STLImplants.values())
			{
				if(mod.isIOScan())
					mod.lock(on);
				
				if(on && m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isIOScan())
					deActivateObject();
			}
			
			// The renderer keeps its own lock state and is told separately from the models.
			if(m_CubeRenderer != null)
				m_CubeRenderer.setIOScansLocked(on);
			
			// Both lock branches fire the same event code.
			fireModelChangeEvent(29);
		}
		else if(id==ActionModeChangeEvent.LOCK_SEGMENTED_TOOTH)
		{
			m_LockTooth = on;
			for(SurfaceOverlayModel mod : m_STLImplants.values())
			{
				if(mod.isSegmentedTooth())
					mod.lock(on);
				
				if(on && m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isSegmentedTooth())
					deActivateObject();
			}
			
			if(m_CubeRenderer != null)
				m_CubeRenderer.setToothLocked(on);
			
			fireModelChangeEvent(29);
		}
		else if(id==ActionModeChangeEvent.SHOW_IMPLANT_EXTENSION)
		{
			// Each implant gets the new state, and the renderer is told separately.
			m_ShowImplantExtension = on;
			for(ImplantModel mod : m_Implants.values())
				mod.showExtension(on);
			
			if(m_CubeRenderer != null)
				m_CubeRenderer.showImplantExtensions(on);
				
			fireModelChangeEvent(1);
		}
		else if(id==ActionModeChangeEvent.SHOW_IMPLANT_SAFETY_AREA)
		{
			// Same pattern as the extension toggle, for the safety area.
			m_ShowImplantSafetyArea = on;
			for(ImplantModel mod : m_Implants.values())
				mod.showSafetyArea(on);
			
			if(m_CubeRenderer != null)
				m_CubeRenderer.showImplantSafetyArea(on);
			
			fireModelChangeEvent(1);
		}
		else if(id==ActionModeChangeEvent.CENTRIC_VIEW_MODE)
		{
			// In centric mode the panoramic orientation is detached from its linked cube
			// orientation. Turning centric mode off reattaches it and calls cubeTurned(true) so
			// the link catches up with turns made in the meantime.
			m_CentricMode = on;
			m_PanOrientation.setLinkedCubeOrientationAttached(!m_CentricMode);
			
			if(!m_CentricMode)
				m_PanOrientation.cubeTurned(true);
		}
	}
	
	/**
	 * Maps slice events to cache invalidation. Each branch clears the projection caches whose
	 * geometry the change affects, then fires event 9 with the matching cache key so those views
	 * redraw. Focus-only changes skip the clearing and just fire event 9.
	 */
	public void sliceChangePerformed(SliceChangeEvent e)
	{
		int id = e.getID();
		boolean bDirty = e.getChangeState();
		if(id==SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE || id==SliceChangeEvent.PANORAMIC_DISTANCE_CHANGE || id==SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE || id==SliceChangeEvent.PANORAMIC_TYPE_CHANGE)
		{
			// Caches are cleared only when the event reports a change state of false. An event
			// reporting true leaves caches and views untouched in this branch.
			if(bDirty == false)
			{
				for(SplineModel mod : m_Nerves.values())
				{
					mod.emptyCache("PP");
					mod.emptyCache("CP");
				}
				for(ImplantModel mod : m_Implants.values())
				{
					mod.emptyCache("PP");
					mod.emptyCache("CP");
				}
				for(SurfaceOverlayModel mod : m_STLImplants.values())
				{
					mod.emptyCache("PP");
					mod.emptyCache("CP");
				}
					
				fireModelChangeEvent(9,"PP",bDirty);
				fireModelChangeEvent(9,"CP",bDirty);
			}
		}
		else if(id == SliceChangeEvent.CUBE_RANGE_CHANGED)
		{
			if(bDirty == false)
			{
				for(SplineModel mod : m_Nerves.values())
				{
					mod.emptyCache("PP");
					mod.emptyCache("CP");
					mod.emptyCache("CC");
					mod.emptyTMJCrossSecCache();
				}
				for(ImplantModel mod : m_Implants.values())
				{
					mod.emptyCache("PP");
					mod.emptyCache("CP");
					mod.emptyCache("CC");
					mod.emptyTMJCrossSecCache();
				}
				for(SurfaceOverlayModel mod : m_STLImplants.values())
				{
					mod.emptyCache("PP");
					mod.emptyCache("CP");
					mod.emptyCache("CC");
					mod.emptyTMJCrossSecCache();
				}
				
				fireModelChangeEvent(9,"PP",bDirty);
				fireModelChangeEvent(9,"CP",bDirty);
				fireModelChangeEvent(9,"CC",bDirty);
				fireModelChangeEvent(9,"TC",bDirty);
			}
		}
		else if(id == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE)
		{
			// Only the "CC" cache depends on the sectional system, so the others are kept.
			if(bDirty == false)
			{
				for(SplineModel mod : m_Nerves.values())
					mod.emptyCache("CC");
				for(ImplantModel mod : m_Implants.values())
					mod.emptyCache("CC");
				for(SurfaceOverlayModel mod : m_STLImplants.values())
					mod.emptyCache("CC");
				
				fireModelChangeEvent(9,"CC",bDirty);
			}
		}
		else if(id==SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE || id==SliceChangeEvent.TMJ_SECTIONAL_DISTANCE_CHANGE)
		{
			// Only implants and overlays have their TMJ cache cleared here; nerves are not touched
			// in this branch.
			if(bDirty == false)
			{
				for(ImplantModel mod : m_Implants.values())
					mod.emptyTMJCrossSecCache();
				for(SurfaceOverlayModel mod : m_STLImplants.values())
					mod.emptyTMJCrossSecCache();
				fireModelChangeEvent(9,"TC",bDirty);
			}
		}
		else if(id==SliceChangeEvent.CUBE_TURNED || id==SliceChangeEvent.DEFAULT_STATE)
		{
			// The event key decides which cache set goes. An explorer key clears only explorer
			// caches, and any other key clears everything except the explorer caches. The event
			// fires even when the change state is true.
			String sKey = e.getKey();
			if(Constant3D.keyOfExplorer(sKey))
			{
				for(SplineModel mod : m_Nerves.values())
					mod.emptyExplorerCache();
				for(ImplantModel mod : m_Implants.values())
					mod.emptyExplorerCache();
				for(SurfaceOverlayModel mod : m_STLImplants.values())
					mod.emptyExplorerCache();
			}
			else
			{
				for(SplineModel mod : m_Nerves.values())
					mod.emptyButExplorerCache();
				for(ImplantModel mod : m_Implants.values())
					mod.emptyButExplorerCache();
				for(SurfaceOverlayModel mod : m_STLImplants.values())
					mod.emptyButExplorerCache();
			}
			fireModelChangeEvent(9,sKey,bDirty);
		}
		else if(id==SliceChangeEvent.FOCUS_CHANGE)
		{
			// Focus and thickness changes only repaint, whatever the change state. Cached geometry
			// stays valid for them.
			fireModelChangeEvent(9,e.getKey(),bDirty);
		}
		else if(id==SliceChangeEvent.PANORAMIC_FOCUS_CHANGE)
		{
			fireModelChangeEvent(9,"PP",bDirty);
			fireModelChangeEvent(9,"CP",bDirty);
		}
		else if(id==SliceChangeEvent.SECTIONAL_FOCUS_CHANGE || id==SliceChangeEvent.CENTRIC_VIEW_SLICE_CHANGED)
		{
			fireModelChangeEvent(9,"CC",bDirty);
		}
		else if(id==SliceChangeEvent.THICKNESS_CHANGE)
		{
			fireModelChangeEvent(9,e.getKey(),bDirty);
		}
		else if(id==SliceChangeEvent.TMJ_SECTIONAL_FOCUS_CHANGE)
		{
			fireModelChangeEvent(9,"TC",bDirty);
		}
	}
	
	/**
	 * Swaps in new empty maps rather than clearing the old ones, so maps handed out earlier by the
	 * getters keep their old content. The selection fields and the STL byte and shape caches are
	 * left as they are.
	 */
	public void clearData()
	{
		m_Implants = new HashMap<Integer,ImplantModel>();
		m_STLImplants = new HashMap<Integer,SurfaceOverlayModel>();
		m_Nerves = new HashMap<Integer,SplineModel>();
		m_VoxCache = new Hashtable<String,byte[]>();
		
		// Fires the same three event codes that resetData fires for implants, nerves and overlays.
		fireModelChanges();
	}
	
	/**
	 * Lets each surface overlay refresh its export coordinates. No event is fired.
	 */
	public void onExport()
	{
		for(SurfaceOverlayModel mod : m_STLImplants.values())
			mod.updateExportCoordinates();
	}
	
	/**
	 * Rebuilds the working state from the image controller. Implants and nerves are fetched for
	 * the panoramic orientation, and each implant is re-linked to this controller and given the
	 * current display, extension and safety settings. Collisions are then checked and the first
	 * events fire. Surface overlays are fetched last, with locks applied, and their event fires at
	 * the end.
	 */
	public void resetData()
	{
		//(Re)set Implant data
		m_Implants = m_ImageController.getImplants(m_PanOrientation);
		// Fetched models don't carry this controller's display and safety settings, so each one
		// gets them here.
		for(ImplantModel mod : m_Implants.values())
		{
			mod.setPlanController(this);
			mod.updateVoxelFile();
			
			//Add Implant extension
			mod.showExtension(m_ShowImplantExtension);
			mod.showSafetyArea(m_ShowImplantSafetyArea);
			mod.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
			mod.setExtensionLength_mm(m_ImplantExtensionLength);
			mod.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
			mod.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
		}
		
		//(Re)set Nerve data
		m_Nerves = m_ImageController.getNerves(m_PanOrientation);
		// The selection is cleared because the models it pointed to have been replaced.
		m_CurrentId = -1;
		m_CurrentImplant = null;
		m_CurrentSurfaceOverlay = null;
		m_CurrentNerve = null;
		
		//Check collisions, Update 3D view
		checkCollisionsImplantToImplant(false);
		checkCollisionsImplantToNerve(false);
		if(m_CubeRenderer!=null)
		{
			m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
		}
		fireModelChangeEvent(6);
		fireModelChangeEvent(1);

		//(Re)set Surface overlay data
		m_STLImplants = m_ImageController.getSTLImplants(m_PanOrientation);
		// Each overlay takes the lock of its kind; overlays of any other kind keep whatever lock
		// state they came with.
		for(SurfaceOverlayModel mod : m_STLImplants.values())
		{
			mod.setPlanController(this);
			mod.updateVoxelFile();
			
			//Lock IO scans and teeth according to the settings
			if(mod.isIOScan())
				mod.lock(m_LockIOScan);
			else if(mod.isSegmentedTooth())
				mod.lock(m_LockTooth);
		}
		
		//Add the STL models stored as image attributes
		for(SurfaceOverlayModel mod : m_ImageController.convertCImageAttributeStoredSTLModels(m_PanOrientation))
		{
			// Models converted from image attributes get fresh ids and take the IO-scan lock
			// whatever their kind. They are also registered with the image controller, so each
			// call to resetData adds them again.
			int id = getNewId();
			mod.setPlanController(this);
			mod.updateVoxelFile();
			mod.setId(id);
			mod.lock(m_LockIOScan);
			m_STLImplants.put(new Integer(id),mod);
			m_ImageController.addSurfaceOverlay(mod);
		}
		
		//Update 3D view STLs too
		if(m_CubeRenderer!=null)
		{
			// Overlays go to the renderer after the implants and nerves, followed by a tooth
			// visibility refresh.
			m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			m_CubeRenderer.onToothVisibilityChange();
		}
		fireModelChangeEvent(10);
	}
	
	/**
	 * Use this after replacing data wholesale so listeners of implants, nerves and overlays all
	 * redraw.
	 */
	public void fireModelChanges()
	{
		fireModelChangeEvent(6);
		fireModelChangeEvent(1);
		fireModelChangeEvent(10);
	}
	
	/**
	 * Returns the bytes cached for the id, or loads the file the image controller names for it. A
	 * failed load returns null and isn't cached, so the next call for that id tries again.
	 */
	public byte[] getVoxBytes(String id)
	{
		if(m_VoxCache == null)
			return null;
		
		// Hashtable.containsKey throws on a null key, so a null id returns here.
		if(id == null)
			return null;
		
		if(m_VoxCache.containsKey(id))
			return m_VoxCache.get(id);
		else
		{
			String sFile = m_ImageController.getVoxFile(id);
			byte[] pVox = Obfuscator.getCryptedFileAsByteArray(sFile);
			if(pVox!=null)
				m_VoxCache.put(id,pVox);
			return pVox;
		}
	}
	
	/**
	 * Same caching as getVoxBytes. An id for which the image controller names no file returns null
	 * before any load is tried.
	 */
	public byte[] getSTLBytes(String id)
	{
		if(id == null)
			return null;
		
		if(m_STLCache.containsKey(id))
			return m_STLCache.get(id);
		else
		{
			String sFile = m_ImageController.getImplantStlFile(id);
			if(sFile==null)
				return null;
			byte[] pSTL = Obfuscator.getCryptedFileAsByteArray(sFile);
			if(pSTL!=null)
				m_STLCache.put(id,pSTL);
			return pSTL;	
		}
	}

	public byte[] getBinaryFileBytes(String id)
	{
		return m_ImageController.getBinaryFileBytes(id);
	}
	
	/**
	 * Returns the cached STL shapes.
	 */
	public Collection<Shape3D> getSTLShapes()
	{
		// Returns the live values view of the map, so shapes cached later also show up in it.
		return m_Shape3DCache.values();
	}
	
	/**
	 * According to the relative paths of the internal implant catalogue
	 * it reads the STL files out of the implant catalog folder
	 * and generates a Shape3D out of them.
	 */
	public Shape3D getSTLShape(String sImplantId,Color col)
	{
		// A cache hit returns the stored shape and ignores col.
		Shape3D shape = null;
		if(m_Shape3DCache.containsKey(sImplantId))
			shape = m_Shape3DCache.get(sImplantId);
		else
		{
			// The suffix test trims and upper-cases the path, so "a.stlo" and "A.STLO " both take
			// the byte-loading branch. A missing path leaves shape null and caches nothing.
			String sRelImpPth = m_ImageController.getImplantStlFile(sImplantId);
			if(sRelImpPth==null)
				shape = null;
			else if(sRelImpPth.trim().toUpperCase().endsWith(".STLO"))
			{
				// A failed byte load is logged and not cached, so the next call tries again.
				byte[] pSTLO = Obfuscator.getCryptedFileAsByteArray(sRelImpPth);
				if(pSTLO!=null)
				{
					STLObjectJ3D stlObj = new STLObjectJ3D(pSTLO,col);
					shape = stlObj.getShape(false,false);
					m_Shape3DCache.put(sImplantId,shape);
				}
				else
				{
					String sErr = "CubeRenderer:getStlShape() - Failed to load geometry "+sRelImpPth;
					RxLogWriter.writeLogMsg(sErr,true);
					System.err.println(sErr);
				}
			}
			else
			{
				// Any other path is handed to STLObjectJ3D as a file path, and the resulting shape
				// is cached.
				STLObjectJ3D stlObj = new STLObjectJ3D(sRelImpPth,col);
				shape = stlObj.getShape();
				m_Shape3DCache.put(sImplantId,shape);
			}
		}
		return shape;
	}
	
	/**
	 * Reads the source file of the surface overlay
	 * and generates a Shape3D out of it.
	 */
	public Shape3D getSurfaceOverlayShape(SurfaceOverlayModel surfOvl)
	{
		// Nothing is cached here; each call reads the overlay's source bytes and builds a new
		// shape.
		Shape3D shape = null;
		String sStlFile = surfOvl.getSourceFile();
		byte[] pSTLfile = m_ImageController.getBinaryFileBytes(sStlFile);
		CubeOrientation pan0 = m_ImageController.getPanoramicOrientations()[0];
		if(pSTLfile!=null)
		{
			STLObjectJ3D stlScan = new STLObjectJ3D(pSTLfile,surfOvl.getColor());
			// Import adjustments use the pixel size, the last slice index (sizeZ - 1, e.g. 399 for
			// 400 slices) and the first panoramic orientation.
			stlScan.makeIOImportAdjustments(surfOvl,m_ImageController.getPixelSizeMM(),m_ImageController.getSizeZ()-1,pan0);
			shape = stlScan.getShape();
		}
		else
		{
			String sErr = "CubeRenderer:getStlShape() - Failed to load geometry "+sStlFile;
			RxLogWriter.writeLogMsg(sErr,true);
			System.err.println(sErr);
		}
		
		return shape;
	}
	
	public int getCurrentId()
	{
		return m_CurrentId;
	}
	
	/**
	 * A selected nerve doesn't count as an activated overlay.
	 */
	public boolean isOverlayActivated()
	{
		return surfaceOverlayActivated() || implantActivated();
	}
	
	public boolean surfaceOverlayActivated()
	{
		if(m_CurrentSurfaceOverlay != null)
			return true;
		else
			return false;
	}
	
	/**
	 * True only when an overlay is selected and its id equals perm3DId.
	 */
	public boolean surfaceOverlayActivated(int perm3DId)
	{
		if(m_CurrentSurfaceOverlay != null)
		{
			if(m_CurrentSurfaceOverlay.getId() == perm3DId)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	public boolean segmentedToothActivated()
	{
		if(m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.isSegmentedTooth())
			return true;
		return false;
	}
	
	public boolean implantActivated()
	{
		if(m_CurrentImplant != null)
			return true;
		else
			return false;
	}
	
	public boolean implantActivated(int perm3DId)
	{
		if(m_CurrentImplant != null)
		{
			if(m_CurrentImplant.getId() == perm3DId)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * The implant wins if both fields are set. A surface overlay's data is returned through the
	 * same CImplant type.
	 */
	public CImplant getCurrentImplant()
	{
		if(m_CurrentImplant!=null)
		{
			return m_CurrentImplant.getImplant();
		}
		else if(m_CurrentSurfaceOverlay!=null)
		{
			return m_CurrentSurfaceOverlay.getImplant();
		}
		else
			return null;
	}
	
	/**
	 * An abutment is only reachable through the selected implant; with an overlay or nothing
	 * selected this returns null.
	 */
	public AbutmentModel getCurrentAbutmentModel()
	{
		if(m_CurrentImplant!=null)
		{
			return m_CurrentImplant.getAbutmentModel();
		}
		else
			return null;
	}
	
	public CImplant getCurrentSurfaceOverlay()
	{
		if(m_CurrentSurfaceOverlay!=null)
			return m_CurrentSurfaceOverlay.getImplant();
		else
			return null;
	}
	
	/**
	 * Null when no implant is selected or the selected implant has no abutment model.
	 */
	public IVoxelSource getAbutmentVoxelSource()
	{
		AbutmentModel mod = getCurrentAbutmentModel();
		if(mod != null)
			return mod.getVoxelSource();
		else
			return null;
		
	}
	
	/**
	 * Returns 1 only for a selected implant. A selected surface overlay still gives -1.
	 */
	public int getImplantType()
	{
		if(m_CurrentImplant!=null)
			return 1;
		else
			return -1;
	}
	
	public ImplantModel getCurrentImplantModel()
	{
		return m_CurrentImplant;
	}
	
	public SurfaceOverlayModel getCurrentSurfaceOverlayModel()
	{
		return m_CurrentSurfaceOverlay;
	}
	
	/**
	 * Same priority as getCurrentImplant: implant first, then overlay.
	 */
	public OverlayModel getCurrentModel()
	{
		if(m_CurrentImplant!=null)
			return m_CurrentImplant;
		else if(m_CurrentSurfaceOverlay!=null)
			return m_CurrentSurfaceOverlay;
		else
			return null;
	}
	
	public SplineModel getCurrentNerve()
	{
		return m_CurrentNerve;
	}
	
	/**
	 * The getters hand out the live maps, so a caller that changes them changes this controller.
	 * clearData and resetData swap in new maps, and references taken before that no longer follow
	 * the controller.
	 */
	public HashMap<Integer,SplineModel> getNerves()
	{
		return m_Nerves;
	}
	
	public HashMap<Integer,ImplantModel> getImplants()
	{
		return m_Implants;
	}
	
	public HashMap<Integer,SurfaceOverlayModel> getSTLImplants()
	{
		return m_STLImplants;
	}
	
	/**
	 * A fresh merged map. Overlays are put last, so on a key present in both maps the overlay is
	 * the one kept.
	 */
	public HashMap<Integer,OverlayModel> getOverlayModels()
	{
		HashMap<Integer,OverlayModel> map = new HashMap<Integer,OverlayModel>();
		map.putAll(m_Implants);
		map.putAll(m_STLImplants);
		return map;
	}
	
	/**
	 * Null without a renderer, as well as when the renderer has none.
	 */
	public HashMap<Integer,RxBranchGroup> getIOScanDynamicBranchGroups()
	{
		if(m_CubeRenderer!=null)
			return m_CubeRenderer.getIOScanDynamicBranchGroups();
		else
			return null;
	}
	
	/**
	 * When the panoramic orientation has a rotation set, both points are rotated with its matrix
	 * before the model is built. addNervePoint and addAllImplants do the same.
	 */
	public void addImplant(Point3d start, Point3d end, double dDiameter, double dLength, Color col)
	{
		//add rotation, if exists
		if(m_PanOrientation.rotationSet())
		{
			start = m_PanOrientation.getRotationMatrix().rotatePoint(start);
			end = m_PanOrientation.getRotationMatrix().rotatePoint(end);
		}
		
		// The model gets the image id, the pixel size and the panoramic orientation, then an id
		// from getNewId. It is then linked back to this controller so its voxel and STL lookups
		// come here.
		ImplantModel mod = new ImplantModel(m_ImageController.getImageID(),col,start,end,dDiameter,dLength,m_ImageController.getPixelSizeMM(),m_PanOrientation);
		mod.setId(getNewId());
		mod.setPlanController(this);
		
		//Add Implant extension
		mod.showExtension(m_ShowImplantExtension);
		mod.showSafetyArea(m_ShowImplantSafetyArea);
		mod.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
		mod.setExtensionLength_mm(m_ImplantExtensionLength);
		
		//Set default safety distances
		mod.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
		mod.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
		mod.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
		// The model is registered with the image controller before it enters m_Implants.
		m_ImageController.addImplant(mod);
		// The selection is cleared and implant editing turned on. activateImplant at the end then
		// selects the new model and fires event 2.
		m_CurrentImplant = null;
		m_CurrentId = -1;
		
		m_Implants.put(new Integer(mod.getId()),mod);
		m_ObjectActivated = false;
		m_NerveEditing = false;
		m_ImplantEditing = true;
		// The advice dialog is allowed here. The implant-to-implant result isn't used, and only a
		// change in nerve collision state fires event 12.
		checkCollisionsImplantToImplant(true);
		boolean bNerveCollision = checkCollisionsImplantToNerve(true);
		if(bNerveCollision)
			fireModelChangeEvent(12);
		
		if(m_CubeRenderer!=null)
			m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
		fireModelChangeEvent(1);
		activateImplant(mod.getId());
	}
	
	/**
	 * Same steps as the other overload, except that the model takes its geometry from the library
	 * entry instead of an explicit diameter, length and colour.
	 */
	public void addImplant(Point3d start, Point3d end, CImplantLib implantLib)
	{
		//add rotation, if exists
		if(m_PanOrientation.rotationSet())
		{
			start = m_PanOrientation.getRotationMatrix().rotatePoint(start);
			end = m_PanOrientation.getRotationMatrix().rotatePoint(end);
		}
		
		ImplantModel mod = new ImplantModel(m_ImageController.getImageID(),implantLib,start,end,m_ImageController.getPixelSizeMM(),m_PanOrientation);
		mod.setId(getNewId());
		mod.setPlanController(this);
		
		//Add Implant extension
		mod.showExtension(m_ShowImplantExtension);
		mod.showSafetyArea(m_ShowImplantSafetyArea);
		mod.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
		mod.setExtensionLength_mm(m_ImplantExtensionLength);
		
		//Set default safety distances
		mod.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
		mod.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
		mod.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
		m_ImageController.addImplant(mod);
		
		m_CurrentImplant = null;
		m_CurrentId = -1;
		
		m_Implants.put(new Integer(mod.getId()),mod);
		m_ObjectActivated = false;
		m_NerveEditing = false;
		m_ImplantEditing = true;
		checkCollisionsImplantToImplant(true);
		boolean bNerveCollision = checkCollisionsImplantToNerve(true);
		if(bNerveCollision)
			fireModelChangeEvent(12);
		
		if(m_CubeRenderer!=null)
			m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
		fireModelChangeEvent(1);
		activateImplant(mod.getId());
	}
	
	/**
	 * Does nothing without a selected implant. The implant computes the abutment's start and end
	 * from the library's abutment length and implant overlap, and the first two returned points
	 * are used.
	 */
	public void addAbutment(CAbutmentLib abutmentLib)
	{
		if(m_CurrentImplant==null)
			return;
		
		LinkedList<Point3d> pntLst = m_CurrentImplant.getAbutmentCtrls(abutmentLib.getAbutmentLength(),abutmentLib.getImplantOverlap());
		Point3d start = pntLst.get(0);
		Point3d end = pntLst.get(1);

		AbutmentModel mod = new AbutmentModel(m_ImageController.getImageID(),abutmentLib,start,end,m_ImageController.getPixelSizeMM(),m_PanOrientation);
		mod.setCtrlPnts(start,end,m_PanOrientation);
		// The abutment gets its own id from getNewId. activateImplantI and the id-list methods map
		// that id back to the parent implant.
		mod.setId(getNewId());
		mod.setPlanController(this);
		
		//Add Implant extension
		mod.showExtension(m_ShowImplantExtension);
		mod.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
		
		// The abutment is attached and the implant written back. No collision check runs for
		// abutments.
		m_CurrentImplant.setAbutment(mod);
		m_ImageController.updateImplant(m_CurrentImplant);
		
		if(m_CubeRenderer!=null)
			m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
		fireModelChangeEvent(1);
	}
	
	/**
	 * Same flow as the library overload, with the abutment description and its voxel source passed
	 * in directly.
	 */
	public void addAbutment(Abutment abutInfo, IVoxelSource vox)
	{
		if(m_CurrentImplant==null)
			return;
		
		LinkedList<Point3d> pntLst = m_CurrentImplant.getAbutmentCtrls(abutInfo.getAbutmentLength(),abutInfo.getImplantOverlap());
		Point3d start = pntLst.get(0);
		Point3d end = pntLst.get(1);

		AbutmentModel mod = new AbutmentModel(abutInfo,vox,start,end,m_ImageController.getPixelSizeMM(),m_PanOrientation);
		mod.setCtrlPnts(start,end,m_PanOrientation);
		mod.setId(getNewId());
		mod.setPlanController(this);
		
		//Add Implant extension
		mod.showExtension(m_ShowImplantExtension);
		mod.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
		
		m_CurrentImplant.setAbutment(mod);
		m_ImageController.updateImplant(m_CurrentImplant);
		
		if(m_CubeRenderer!=null)
			m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
		fireModelChangeEvent(1);
	}
	
	/**
	* Adds a new STL surface overlay to the plan model
	* and stores its mesh bytes.
	*/
	public boolean addSTLImplant(CImplant implant, byte[] pBinaryMesh)
	{
		// The id is taken first; the mesh bytes are then saved under a random UUID name with a
		// ".stl" suffix.
		int id = getNewId();
		
		//Save the mesh bytes and remember the stored file name
		String sStoredFileName = m_ImageController.saveSTLFileBytes(pBinaryMesh,UUID.randomUUID().toString(),".stl");
		// A failed save only prints a message. The model is still added with a null source file,
		// and the method still returns true.
		if(sStoredFileName == null)
			System.out.println("Failed to store STL import bytes");
		
		SurfaceOverlayModel stlImp = new SurfaceOverlayModel(implant,m_ImageController.getPixelSizeMM(),m_PanOrientation);
		stlImp.setId(id);
		stlImp.setPlanController(this);
		// IO scans and segmented teeth take the lock of their kind; other overlays keep their own
		// lock state.
		if(stlImp.isIOScan())
			stlImp.lock(m_LockIOScan);
		else if(stlImp.isSegmentedTooth())
			stlImp.lock(m_LockTooth);
		
		stlImp.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
		// New overlays start with an identity rendering matrix, meaning no extra transform.
		Matrix4d renderMat = new Matrix4d();
		renderMat.setIdentity();
		stlImp.setRenderingMatrix(renderMat);
		// The stored file name goes onto the nested implant data, where getSurfaceOverlayShape
		// later reads it back as the source file.
		stlImp.getImplant().getImplant().setSourceFile(sStoredFileName);
		
		m_STLImplants.put(new Integer(id),stlImp);
		m_ImageController.addSurfaceOverlay(stlImp);
		
		if(m_CubeRenderer!=null)
			m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
		
		fireModelChangeEvent(10);
		return true;
	}
	
	/**
	 * Scans all overlays and keeps the one that isAddedLaterComparedTo reports as latest. Returns
	 * null when there are none.
	 */
	public SurfaceOverlayModel getLastSTLImplant()
	{
		SurfaceOverlayModel last = null;
		for(SurfaceOverlayModel implant : m_STLImplants.values())
		{
			if(last == null)
				last = implant;
			else if(implant.isAddedLaterComparedTo(last))
				last = implant;
		}
		return last;
	}
	
	/**
	 * Collects the model names of segmented-tooth overlays in map iteration order.
	 */
	public Vector<String> getSegmentedToothModels()
	{
		Vector<String> list = new Vector<String>();
		
		for(SurfaceOverlayModel mod : m_STLImplants.values())
		{
			if(mod.isSegmentedTooth())
				list.add(mod.getModel());
		}
		
		return list;
	}
	
	/**
	 * The activation flag follows the editing flag, so turning editing off also lets the next
	 * deActivateObject skip its event.
	 */
	public void setImplantEditing(boolean bImplantEditing)
	{
		m_ImplantEditing = bImplantEditing;
		m_ObjectActivated = m_ImplantEditing;
	}
	
	/**
	 * Starting a drawing deselects everything, then creates an empty spline with a new id, the
	 * default diameter and colour, and the image size. It is put into m_Nerves right away, so
	 * projection calls show it while points are added. Stopping a drawing keeps or drops the nerve
	 * and publishes the nerve map.
	 */
	public void setNerveDrawing(boolean bNerveDrawing)
	{
		if(bNerveDrawing)
		{
			deActivateObject();
			
			m_CurrentId = getNewId();
			m_ObjectActivated = true;
			SplineModel newMod = new SplineModel(m_CurrentId,m_DefaultNerveDiameter,m_DefaultNerveColor,m_ImageController.getPixelSizeMM(),true);
			newMod.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
			m_CurrentNerve = newMod;
			m_Nerves.put(new Integer(m_CurrentId),newMod);
		}
		else
		{
			if(m_CurrentNerve != null)
			{
				// A nerve with fewer than two points is removed again and the selection cleared.
				if(m_CurrentNerve.getCtrlPointCnt()<2)
				{
					m_Nerves.remove(new Integer(m_CurrentId));
					m_CurrentNerve = null;
					m_CurrentId = -1;
				}
				else
				{
					// A kept nerve stays in m_CurrentNerve, but the id is cleared, so projections
					// no longer mark it active.
					m_ObjectActivated = false;
					m_CurrentId = -1;
				}
				m_NerveEditing = false;
				m_ImageController.setNerves(m_Nerves);
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
				fireModelChangeEvent(6);
			}
		}
		// This assignment overrides whatever the branches above set for m_ObjectActivated.
		m_ObjectActivated = bNerveDrawing;
	}
	
	/**
	 * Ignored unless a nerve is being drawn or is selected.
	 */
	public void addNervePoint(Point3d pnt)
	{
		if(m_CurrentNerve==null)
			return;
		
		// A copy of the point is built first; with a rotation set, the rotated point replaces it.
		Point3d newPnt = new Point3d(pnt.x,pnt.y,pnt.z);
		if(m_PanOrientation.rotationSet())
		{
			newPnt = m_PanOrientation.getRotationMatrix().rotatePoint(pnt);
		}
		
		// Only a point the spline accepts leads to recalculation, collision check and view
		// updates. A rejected point changes nothing.
		if(m_CurrentNerve.add(newPnt))
		{
			m_CurrentNerve.calculateCoordinates();
			
			//Check collision detection too
			if(m_CurrentNerve.getCtrlPointCount()>1)
			{
				boolean bCollisionChange = checkCollisionsImplantToNerve(true);
				if(bCollisionChange)
					fireModelChangeEvent(11);
			}
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * Unlike addNervePoint, the spline is recalculated and the views updated after every call,
	 * whatever editControlPoint did.
	 */
	public void editNervePoint(Point3d pnt, UserActionAdapter adapter)
	{
		System.out.println("addNervePoint : ("+pnt.x+","+pnt.y+","+pnt.z+")");
		if(m_CurrentNerve==null)
			return;
		
		Point3d newPnt = new Point3d(pnt.x,pnt.y,pnt.z);
		if(m_PanOrientation.rotationSet())
		{
			newPnt = m_PanOrientation.getRotationMatrix().rotatePoint(pnt);
		}
		
		m_CurrentNerve.editControlPoint(newPnt, adapter);
		m_CurrentNerve.calculateCoordinates();
		
		//Check collision detection too
		if(m_CurrentNerve.getCtrlPointCount()>1)
		{
			boolean bCollisionChange = checkCollisionsImplantToNerve(true);
			if(bCollisionChange)
				fireModelChangeEvent(11);
		}
		
		if(m_CubeRenderer!=null)
			m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
		fireModelChangeEvent(6);
	}
	
	/**
	 * For an implant, only the head and the direction from head to tail are used. The new tail
	 * lies at the implant's insertion depth from the head along that direction, and renderMat is
	 * ignored. For an overlay, both points and the matrix are taken as given.
	 */
	public void setOverlayOrientation(Point3d tail, Point3d head, Matrix4d renderMat)
	{
		if(m_CurrentImplant!=null)
		{
			//Place the new tail at insertion depth from the head along the given axis
			Vector3d vSubHeadTail = new Vector3d(tail);
			// Worked example: head (0,0,0), tail (0,0,5) and an insertion depth of 12 give the
			// unit vector (0,0,1) and a new tail at (0,0,12). Tail and head must differ, because a
			// zero vector can't be normalised.
			vSubHeadTail.sub(head);
			vSubHeadTail.normalize();
			vSubHeadTail.scale(m_CurrentImplant.getInsertionDepth());
			Point3d fillHead = new Point3d(head);
			fillHead.add(vSubHeadTail);
			
			m_CurrentImplant.setCtrlPnts(fillHead,head,m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
		else if(m_CurrentSurfaceOverlay!=null)
		{
			m_CurrentSurfaceOverlay.setCtrlPnts(tail,head,m_PanOrientation);
			m_CurrentSurfaceOverlay.setRenderingMatrix(renderMat);
			m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Moves one control point, selected by controlPointIdx or ctrl, of the selected object. An
	 * explorer key moves implants and overlays in the explorer orientation, and any other key uses
	 * the panoramic orientation.
	 */
	public void move(Point3d pnt, int controlPointIdx, int ctrl, String sSpline2DKey)
	{
		Point3d newPnt = new Point3d(pnt.x,pnt.y,pnt.z);
		// Centric mode also routes moves here, even when implant editing is off.
		if(m_ImplantEditing || m_CentricMode)
		{
			if(m_CurrentImplant!=null)
			{
				// Implant moves rerun both collision checks with the dialog allowed; overlay moves
				// run none.
				m_CurrentImplant.move(newPnt,ctrl,Constant3D.keyOfExplorer(sSpline2DKey)?m_ExplorerOrientation:m_PanOrientation);
				m_ImageController.updateImplant(m_CurrentImplant);
				checkCollisionsImplantToImplant(true);
				boolean bNerveCollision = checkCollisionsImplantToNerve(true);
				if(bNerveCollision)
					fireModelChangeEvent(12);
				
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
				fireModelChangeEvent(1);
			}
			else if (m_CurrentSurfaceOverlay!=null)
			{
				m_CurrentSurfaceOverlay.move(newPnt,ctrl,Constant3D.keyOfExplorer(sSpline2DKey)?m_ExplorerOrientation:m_PanOrientation);
				m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);
				
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
				fireModelChangeEvent(10);
			}
		}
		else if(m_NerveEditing && m_CurrentNerve!=null)
		{
			System.out.println("PlanController::move() nerveEditing");
			// Runs only while a current nerve is set.
			m_CurrentNerve.move(newPnt,controlPointIdx,ctrl);
			m_ImageController.setNerves(m_Nerves);
			
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
		else
		{
			// Nothing moves in this case, but event 6 still fires so nerve views redraw.
			System.out.println("PlanController::move() nerveEditing false, skipped");
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * Same routing as the control-point overload, but the whole object is moved by pnt.
	 */
	public void move(Point3d pnt, String sSpline2DKey)
	{
		if(m_ImplantEditing || m_CentricMode)
		{
			if(m_CurrentImplant!=null)
			{
				m_CurrentImplant.move(pnt,Constant3D.keyOfExplorer(sSpline2DKey)?m_ExplorerOrientation:m_PanOrientation);
				m_ImageController.updateImplant(m_CurrentImplant);
				checkCollisionsImplantToImplant(true);
				boolean bNerveCollision = checkCollisionsImplantToNerve(true);
				if(bNerveCollision)
					fireModelChangeEvent(12);
				
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
				fireModelChangeEvent(1);
			}
			else if (m_CurrentSurfaceOverlay!=null)
			{
				m_CurrentSurfaceOverlay.move(pnt,Constant3D.keyOfExplorer(sSpline2DKey)?m_ExplorerOrientation:m_PanOrientation);
				m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);
				
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
				fireModelChangeEvent(10);
			}
		}
		else if(m_NerveEditing && m_CurrentNerve!=null)
		{
			m_CurrentNerve.move(pnt);
			m_ImageController.setNerves(m_Nerves);
			checkCollisionsImplantToNerve(true); //collision change is not reported here
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * Only an implant without an abutment is flipped. Otherwise the call does nothing.
	 */
	public void flipCurrentImplant()
	{
		if(m_CurrentImplant!=null && m_CurrentImplant.hasAbutment()==false)
		{
			m_CurrentImplant.flip(m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			checkCollisionsImplantToImplant(true);
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}

	/**
	 * With bOnlyTransform true the call changes nothing here. Rotating about the axis doesn't
	 * rerun collision checks.
	 */
	public void axisRotateCurrentImplant(double dRotX, boolean bAnimate, boolean bOnlyTransform)
	{
		if(bOnlyTransform==false)
		{
			if(m_CurrentImplant!=null)
			{
				m_CurrentImplant.setAxisRotation(dRotX,bAnimate);
				m_ImageController.updateImplant(m_CurrentImplant);
				
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
				fireModelChangeEvent(1);
			}
			else if(m_CurrentSurfaceOverlay != null)
			{
				m_CurrentSurfaceOverlay.setAxisRotation(dRotX,bAnimate);
				m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
				fireModelChangeEvent(10);
			}
		}
	}
	
	/**
	 * The model is rescaled, the renderer refreshed and an event fired on every call. The model is
	 * written back to the image controller only when bFinalUpdate is true. No collision check
	 * runs.
	 */
	public void scaleCurrentOverlay(int controlPointIdx, int controlKey, boolean bUniformScaling, Vec3 vTail, Vec3 vHead, boolean bFinalUpdate)
	{
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.scale(controlPointIdx,controlKey,bUniformScaling,vTail,vHead,m_PanOrientation);
			if(bFinalUpdate)
				m_ImageController.updateImplant(m_CurrentImplant);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
		else if(m_CurrentSurfaceOverlay != null)
		{
			m_CurrentSurfaceOverlay.scale(controlPointIdx,controlKey,bUniformScaling,vTail,vHead,m_PanOrientation);
			if(bFinalUpdate)
				m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * After match, the implant is re-linked to this controller and given the image size again, as
	 * in the other match and update methods. Both collision checks then run with the dialog
	 * allowed.
	 */
	public void matchCurrentImplant(CImplantLib implantLib)
	{
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.match(implantLib,m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
			checkCollisionsImplantToImplant(true);
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Swapping the abutment doesn't rerun collision checks.
	 */
	public void matchCurrentAbutment(CAbutmentLib abutmentLib)
	{
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.matchAbutment(abutmentLib,m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	public void matchCurrentAbutment(Abutment abutInfo)
	{
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.matchAbutment(abutInfo,m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * The abutment is updated before the implant. The overlay selection isn't touched by this
	 * overload.
	 */
	public void updateCurrentImplant(Implant updatedImp, Abutment updatedAbut)
	{
		//Implant model
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.updateAbutment(updatedAbut,m_PanOrientation);
			m_CurrentImplant.update(updatedImp,m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			checkCollisionsImplantToImplant(true);
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Both branches can run, but after any activate call only one of the two fields is set.
	 */
	public void updateCurrentImplant(Implant updatedImp)
	{
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.update(updatedImp,m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			m_CurrentImplant.setPlanController(this);
			m_CurrentImplant.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
			checkCollisionsImplantToImplant(true);
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
		
		if(m_CurrentSurfaceOverlay!=null)
		{
			m_CurrentSurfaceOverlay.update(updatedImp,m_PanOrientation);
			m_ImageController.updateSurfaceOverlay(m_CurrentSurfaceOverlay);
			m_CurrentSurfaceOverlay.setPlanController(this);
			m_CurrentSurfaceOverlay.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Only the abutment changes, so no collision check runs.
	 */
	public void updateCurrentAbutment(Abutment updatedAbut)
	{
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.updateAbutment(updatedAbut,m_PanOrientation);
			m_ImageController.updateImplant(m_CurrentImplant);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	public void deleteAbutment()
	{
		if(m_CurrentImplant!=null)
		{
			m_CurrentImplant.deleteAbutment();
			m_ImageController.updateImplant(m_CurrentImplant);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Removes the selected implant or overlay from the image controller and the map under
	 * m_CurrentId. Only the implant branch reruns collision checks.
	 */
	public void deleteCurrentImplant()
	{
		if(m_CurrentImplant!=null)
		{
			m_ImageController.deleteImplant(m_CurrentImplant);
			m_Implants.remove(new Integer(m_CurrentId));
			m_CurrentId = -1;
			m_CurrentImplant = null;
			checkCollisionsImplantToImplant(true);
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
		else if(m_CurrentSurfaceOverlay!=null)
		{
			m_ImageController.deleteImplant(m_CurrentSurfaceOverlay);
			// The overlay's render cache is flushed before it leaves the map.
			m_CurrentSurfaceOverlay.flushSTLRendCache();
			m_STLImplants.remove(new Integer(m_CurrentId));
			m_CurrentId = -1;
			m_CurrentSurfaceOverlay = null;
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Each model is deleted from the image controller, and then from whichever maps hold its id.
	 * The implant selection is cleared; the overlay field is left as it is.
	 */
	public void deleteImplantModels(Vector<ImplantModel> modList)
	{
		boolean bImplantChanged = false;
		boolean bSurfaceOverlayChanged = false;
		for(ImplantModel mod : modList)
		{
			m_ImageController.deleteImplant(mod);
			if(m_Implants.containsKey(mod.getId()))
			{
				m_Implants.remove(new Integer(mod.getId()));
				bImplantChanged = true;
			}
			if(m_STLImplants.containsKey(mod.getId()))
			{
				m_STLImplants.remove(new Integer(mod.getId()));
				bSurfaceOverlayChanged = true;
			}
		}
		m_CurrentId = -1;
		m_CurrentImplant = null;
		
		// Collision checks and implant updates run only if an implant map entry went away, and
		// overlay updates only if an overlay entry did.
		if(bImplantChanged)
		{
			checkCollisionsImplantToImplant(true);
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
		if(bSurfaceOverlayChanged)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Lays out a catalogue of implants side by side. Each implant stands upright at plane k of
	 * rectifiedPlanes, with its axis along z starting at z = xsnap. k advances 1.5 implant
	 * diameters, in pixels, per implant. When a new diameter begins and all implants of that
	 * diameter wouldn't fit in the remaining planes, a new column starts at k = 20 and xsnap moves
	 * past the longest implant placed so far plus 10.
	 */
	public void addAllImplants(Vector<CImplantLib > vImplants, ArrayList<Vec3[]> rectifiedPlanes, double dPixelSize)
	{
		double dPrevImpDiameter = 0, dPrevImpLength = 0;
		int dImpDiameterInPixel = 0;
		int j = 0, k = 20, xsnap = 30;
		for(CImplantLib implLib : vImplants)
		{
			double dImpDiameter = implLib.getOcclusalDiameter();
			double dImpLength = implLib.getLength();
			// Lengths and diameters are rounded to pixels, e.g. 10 mm at 0.2 mm per pixel gives
			// (int)(50 + 0.5) = 50.
			int dImpLengthInPixel = (int)((dImpLength/dPixelSize)+0.5);
			if(dImpDiameter != dPrevImpDiameter)
			{
				dPrevImpDiameter = dImpDiameter;
				int dImpLengthsToPlace = 0;
				// Counts every entry with this diameter across the whole list, not just the ones
				// that follow.
				for(CImplantLib vs : vImplants)
				{
					if(dImpDiameter == vs.getOcclusalDiameter())
						dImpLengthsToPlace++;
				}
				dImpDiameterInPixel = (int)((dImpDiameter/dPixelSize) + 0.5);
				// Example: diameter 4 mm at 0.2 mm gives 20 px, and three implants of it need k +
				// (int)(20 * 3 * 1.5) = 20 + 90 = 110. With 300 planes, 299 >= 110 and they stay
				// in the column. With 100 planes, a new column starts at k = 20 and xsnap = 30 + j
				// + 10.
				if((rectifiedPlanes.size()-1) < (k+(int)(dImpDiameterInPixel * dImpLengthsToPlace*1.5)))
				{
					k = 20;
					xsnap += j+10;
				}
			}
			
			// j keeps the longest implant seen so far. It is updated after the column test, so a
			// wrap uses the longest length placed before the current implant.
			if(j<dImpLengthInPixel)
				j = dImpLengthInPixel;
			
			
			// rectifiedPlanes must hold more than k entries for every placement. The wrap test
			// runs only when the diameter changes, and only against the span needed for that
			// diameter.
			Vec3 imgPos = rectifiedPlanes.get(k)[0];
			Point3d zeroPoint = new Point3d(imgPos.x,imgPos.y,xsnap);
			Point3d onePoint = new Point3d(imgPos.x,imgPos.y,xsnap+1);
			
			//add rotation, if exists
			if(m_PanOrientation.rotationSet())
			{
				zeroPoint = m_PanOrientation.getRotationMatrix().rotatePoint(zeroPoint);
				onePoint = m_PanOrientation.getRotationMatrix().rotatePoint(onePoint);
			}
						
			ImplantModel mod = new ImplantModel(m_ImageController.getImageID(),implLib,zeroPoint,onePoint,m_ImageController.getPixelSizeMM(),m_PanOrientation);
			mod.setId(getNewId());
			mod.setPlanController(this);
			mod.setDataDimensions(m_ImageController.getSizeX(),m_ImageController.getSizeY(),m_ImageController.getSizeZ());
			
			// Models go only to the image controller. resetData at the end fetches them back into
			// m_Implants with this controller's settings and runs the collision checks.
			m_ImageController.addImplant(mod);
			
			k = k + (int)(dImpDiameterInPixel * 1.5);
		}
		resetData();
	}
	
	/**
	 * Iterates over a copy of the key set because entries are removed during the loop. resetData
	 * then reloads whatever the image controller still holds.
	 */
	public void deleteAllImplants()
	{
		for(Integer key : new ArrayList<Integer>(m_Implants.keySet()))
		{
			m_ImageController.deleteImplant(m_Implants.get(key));
			m_Implants.remove(key);
		}
		resetData();
	}
	
	/**
	 * Only nerve and implant "CC" caches are cleared; surface overlays keep theirs.
	 */
	public void crossSectionMirrored()
	{
		for(SplineModel mod : m_Nerves.values())
			mod.emptyCache("CC");
		for(ImplantModel mod : m_Implants.values())
			mod.emptyCache("CC");
		
		fireModelChangeEvent(9,"CC");
	}

	/**
	* Activates a nerve
	*/
	public void activateNerve(int id)
	{
		// On success, selects the nerve, clears the implant and overlay fields, switches to nerve
		// editing and fires event 7. An unknown id deselects instead.
		Integer key = new Integer(id);
		boolean bActivated = false;
		
		if(m_Nerves.containsKey(key))
		{
			m_CurrentNerve = m_Nerves.get(key);
			m_CurrentImplant = null;
			m_CurrentSurfaceOverlay = null;
			m_CurrentId = id;
			m_ObjectActivated = true;
			m_NerveEditing = true;
			m_ImplantEditing = false;
			bActivated = true;
			fireModelChangeEvent(7);
		}
		
		if(!bActivated)
			deActivateObject();
	}
	
	/**
	 * Tries implants first, which also matches abutment ids, then surface overlays. If neither
	 * matches, the selection is dropped.
	 */
	public void activateOverlay(int id)
	{
		if(!activateImplantI(id) && !activateSurfaceOverlayI(id))
			deActivateObject();
	}
	
	/**
	 * "First" follows HashMap iteration order, which depends on the keys, not on insertion order.
	 * Returns false only for an empty map.
	 */
	public boolean activateFirstSurfaceOverlay()
	{
		for(SurfaceOverlayModel mod : m_STLImplants.values())
		{
			activateSurfaceOverlayI(mod.getId());
			return true; //return now at first
		}
		return false;
	}
	
	public void activateSurfaceOverlay(int id)
	{
		if(!activateSurfaceOverlayI(id))
			deActivateObject();
	}
	
	/**
	 * Selects the overlay by id, sets implant editing, tells the renderer and fires event 2. The
	 * nerve field is not cleared here.
	 */
	private boolean activateSurfaceOverlayI(int id)
	{
		Integer key = new Integer(id);
		boolean bActivated = false;
		
		if(m_STLImplants.containsKey(key))
		{
			m_CurrentSurfaceOverlay = m_STLImplants.get(key);
			m_CurrentImplant = null;
			m_CurrentId = id;
			m_ObjectActivated = true;
			m_NerveEditing = false;
			m_ImplantEditing = true;
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.setSurfaceOverlaySelected(m_CurrentSurfaceOverlay);
			bActivated = true;
			fireModelChangeEvent(2);
		}
		
		return bActivated;
	}
	
	public boolean activateFirstImplant()
	{
		for(ImplantModel mod : m_Implants.values())
		{
			activateImplantI(mod.getId());
			return true; //return now at first
		}
		
		return false;
	}
	
	public void activateImplant(int id)
	{
		if(!activateImplantI(id))
			deActivateObject();
	}
	
	/**
	 * Matches the id against implant ids first, then against abutment ids.
	 */
	private boolean activateImplantI(int id)
	{
		Integer key = new Integer(id);
		boolean bActivated = false;
		
		if(m_Implants.containsKey(key))
		{
			m_CurrentImplant = m_Implants.get(key);
			m_CurrentSurfaceOverlay = null;
			m_CurrentId = id;
			m_ObjectActivated = true;
			m_NerveEditing = false;
			m_ImplantEditing = true;
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.setSurfaceOverlaySelected(m_CurrentImplant);
			bActivated = true;
			fireModelChangeEvent(2);
		}
		
		//An abutment id activates its implant
		for(ImplantModel mod : m_Implants.values())
		{
			// This scan also runs after a direct match. If an abutment carries the same id, its
			// implant wins and event 2 fires twice.
			if(mod.hasAbutment() && key.intValue() == mod.getAbutmentModel().getId())
			{
				m_CurrentImplant = mod;
				m_CurrentSurfaceOverlay = null;
				m_CurrentId = mod.getId();
				m_ObjectActivated = true;
				m_NerveEditing = false;
				m_ImplantEditing = true;
				
				if(m_CubeRenderer!=null)
					m_CubeRenderer.setSurfaceOverlaySelected(m_CurrentImplant);
				bActivated = true;
				fireModelChangeEvent(2);
				break;
			}
		}
		
		return bActivated;
	}
	
	/**
	 * Clears every selection field and tells the renderer nothing is selected. Event 4 fires only
	 * when the activated flag was set, so repeated calls are silent.
	 */
	public void deActivateObject()
	{
		if(m_ObjectActivated)
		{
			m_ObjectActivated = false;
			m_CurrentId = -1;
			m_CurrentImplant = null;
			m_CurrentSurfaceOverlay = null;
			m_CurrentNerve = null;
			if(m_CubeRenderer!=null)
				m_CubeRenderer.setSurfaceOverlaySelected(null);
			fireModelChangeEvent(4);
		}
	}
	
	public boolean centricViewModeOn()
	{
		return m_CentricMode;
	}
	
	/**
	 * Points a view at the selected implant or overlay. The line through its first two control
	 * points is turned into an orientation, always taken from the lower-z point to the higher one.
	 * Returns false when nothing is selected or the key belongs to neither the explorer nor the
	 * cross section.
	 */
	public boolean setOrientationAccordingToCurrentOverlayModel(String sPreferredOrientation)
	{
		LinkedList<Point3d> lCtrlPnts = null;
		if(m_CurrentImplant!=null)
		{
			lCtrlPnts = m_CurrentImplant.getCtrlPoints();
		}
		else if(m_CurrentSurfaceOverlay!=null)
		{
			lCtrlPnts = m_CurrentSurfaceOverlay.getCtrlPoints();
		}
		else
			return false;
		
		//Order the points by z
		Point3d tip = lCtrlPnts.get(0);
		Point3d base = lCtrlPnts.get(1);
		boolean bZInv = false;
		// Example: tip z = 120 and base z = 80 set the flag, so the line goes from base to tip.
		if(tip.z>base.z)
		{
			bZInv = true;
		}
		
		Vector3d[] oAxialPlane = null;
		if(bZInv)
			oAxialPlane = RxMathTools3D.getOrientationFromLine(base,tip,true);
		else
			oAxialPlane = RxMathTools3D.getOrientationFromLine(tip,base,true);
		
		if(Constant3D.keyOfExplorer(sPreferredOrientation))
		{
			// The explorer only takes the translation part (element 3) of the computed
			// orientation.
			m_ExplorerOrientation.setTranslation(oAxialPlane[3],false);
			m_ExplorerOrientation.cubeTurned(false);
			
			return true;
		}
		else if(Constant3D.keyOfCrossSec(sPreferredOrientation))
		{
			// The cross section takes the full orientation through the panoramic orientation's
			// linked orientation. The call returns true even when there is no linked orientation
			// to update.
			CubeOrientation cubeOrient = m_PanOrientation.getLinkedOrientation();
			if(cubeOrient!=null)
			{
				cubeOrient.setOrientation(oAxialPlane[0],oAxialPlane[1],oAxialPlane[2],oAxialPlane[3],false);
				m_PanOrientation.cubeTurned(false);
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The nerve collision state is taken before removal, so listeners also hear about a collision
	 * that disappears. For example, if the only colliding nerve is deleted, the check reports a
	 * change or the earlier state was true, and event 11 fires. Unknown ids are skipped.
	 */
	public void deleteNerves(Vector<Integer> idxList)
	{
		boolean bNerveChanged = false;
		boolean bCollisionBefore = getNerveCollisionState();
		for(Integer idx : idxList)
		{
			SplineModel mod = m_Nerves.get(idx);
			if(mod != null)
			{
				m_Nerves.remove(idx);
				if(idx.intValue() == m_CurrentId)
				{
					m_CurrentId = -1;
					m_CurrentNerve = null;
				}
				bNerveChanged = true;
			}
		}
		
		if(bNerveChanged)
		{
			m_ImageController.setNerves(m_Nerves);
			boolean bCollisionDetected = checkCollisionsImplantToNerve(true);
			if(bCollisionDetected || bCollisionBefore)
				fireModelChangeEvent(11);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * Same before-and-after pattern as deleteNerves, but for implants and with event 12. The
	 * implant-to-implant check also reruns.
	 */
	public void deleteImplantsWithId(Vector<Integer> idxList)
	{
		boolean bImplantChanged = false;
		boolean bCollisionBefore = getNerveCollisionState();
		for(Integer idx : idxList)
		{
			ImplantModel mod = m_Implants.get(idx);
			if(mod != null)
			{
				m_ImageController.deleteImplant(mod);
				m_Implants.remove(idx);
				if(idx.intValue() == m_CurrentId)
				{
					m_CurrentId = -1;
					m_CurrentImplant = null;
				}
				bImplantChanged = true;
			}
		}
		if(bImplantChanged)
		{
			checkCollisionsImplantToImplant(true);
			boolean bCollisionDetected = checkCollisionsImplantToNerve(true);
			if(bCollisionDetected || bCollisionBefore)
				fireModelChangeEvent(12);
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Each id removes at most one abutment; the inner break stops at the first implant whose
	 * abutment has that id.
	 */
	public void deleteAbutmentsWithId(Vector<Integer> idxList)
	{
		boolean bChanged = false;
		for(Integer idx : idxList)
		{
			for(ImplantModel mod : m_Implants.values())
			{
				if(mod.hasAbutment())
				{
					if(idx.intValue() == mod.getAbutmentModel().getId())
					{
						mod.deleteAbutment();
						m_ImageController.updateImplant(mod);
						bChanged = true;
						break;
					}
				}
			}
		}
		
		if(bChanged)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Render caches are flushed before the overlays are deleted. The selection is cleared only
	 * when it was one of the deleted ids.
	 */
	public void deleteSTLs(Vector<Integer> idxList)
	{
		boolean bChanged = false;
		for(Integer idx : idxList)
		{
			SurfaceOverlayModel mod = m_STLImplants.get(idx);
			if(mod!=null)
			{
				mod.flushSTLRendCache();
				m_ImageController.deleteImplant(mod);
				m_STLImplants.remove(idx);
				if(idx.intValue() == m_CurrentId)
				{
					m_CurrentId = -1;
					m_CurrentSurfaceOverlay = null;
				}
				bChanged = true;
			}
		}
		if(bChanged)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Copies the reference model's alignment, from the overlay map when bSTLs is set and from the
	 * implant map otherwise, to the listed models. A missing reference returns without changes,
	 * and unknown ids are skipped.
	 */
	public void alignImplants(Vector<Integer> idxList, Integer refIdx, boolean bSTLs)
	{
		boolean bChanged = false;
		if(bSTLs)
		{
			SurfaceOverlayModel refMod = m_STLImplants.get(refIdx);
			if(refMod==null)
				return;
			
			//Get reference alignment
			Vector3d vRefDir = refMod.getAlignment();
			
			//Update all other implant models
			for(Integer idx : idxList)
			{
				if(idx == refIdx)
					continue;
				
				SurfaceOverlayModel mod = m_STLImplants.get(idx);
				if(mod==null)
					continue;
				
				mod.setAlignment(vRefDir,m_PanOrientation);
				m_ImageController.updateSurfaceOverlay(mod);
				bChanged = true;
			}
		}
		else
		{
			ImplantModel refMod = m_Implants.get(refIdx);
			if(refMod==null)
				return;
			
			//Get reference alignment
			Vector3d vRefDir = refMod.getAlignment();
			
			//Update all other implant models
			for(Integer idx : idxList)
			{
				if(idx == refIdx)
					continue;
				
				ImplantModel mod = m_Implants.get(idx);
				if(mod==null)
					continue;
				
				mod.setAlignment(vRefDir,m_PanOrientation);
				m_ImageController.updateImplant(mod);
				bChanged = true;
			}
		}
		
		// The renderer update and event fire only when a renderer is attached and at least one
		// model changed.
		if(bChanged && m_CubeRenderer!=null)
		{
			if(bSTLs)
			{
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
				fireModelChangeEvent(10);
			}
			else
			{
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
				fireModelChangeEvent(1);
			}
		}
	}
	
	/**
	 * A new distance is pushed into every implant. bTurnedShowSafetyArea true only stores it. With
	 * false, the renderer is refreshed and both collision checks rerun with the dialog allowed.
	 */
	public void setSafetyDistanceImpToImp(double dSafetyDist, boolean bTurnedShowSafetyArea)
	{
		if(dSafetyDist!=m_SafetyDistImplantToImplant)
		{
			m_SafetyDistImplantToImplant = dSafetyDist;
			for(ImplantModel mod : m_Implants.values())
				mod.setImplantSafetyDistance_mm(m_SafetyDistImplantToImplant);
			fireModelChangeEvent(1);
		}
		if(bTurnedShowSafetyArea==false)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			checkCollisionsImplantToImplant(true);
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * While bTurnedShowSafetyArea is true, a changed distance also shows every implant's nerve
	 * safety area. A call with false reruns the nerve check and hides those areas again.
	 */
	public void setSafetyDistanceImpToNerve(double dSafetyDist, boolean bTurnedShowSafetyArea)
	{
		if(dSafetyDist!=m_SafetyDistImplantToNerve)
		{
			m_SafetyDistImplantToNerve = dSafetyDist;
			for(ImplantModel mod : m_Implants.values())
			{
				mod.setNerveSafetyDistance_mm(m_SafetyDistImplantToNerve);
				if(bTurnedShowSafetyArea)
					mod.showNerveSafetyArea(true);
			}
			fireModelChangeEvent(1);
		}
		if(bTurnedShowSafetyArea==false)
		{
			boolean bNerveCollision = checkCollisionsImplantToNerve(true);
			if(bNerveCollision)
				fireModelChangeEvent(12);
			for(ImplantModel mod : m_Implants.values())
				mod.showNerveSafetyArea(false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Checks if implants collide with each other and shows the
	 * collision advice on a new collision if requested.
	 * Returns true if the collision status has changed.
	 */
	private boolean checkCollisionsImplantToImplant(boolean bForceAdviceDialog)
	{
		boolean bDiffDetected = false;
		// Snapshot of the bitmask before the caches are emptied, compared with the new one after
		// all pairs are tested.
		int nLastCollision = getImplantCollisionValue();
		
		//Initialize
		for(ImplantModel mod1 : m_Implants.values())
			mod1.emptyImplantCollisionCache();
		
		//Perform check
		for(ImplantModel mod1 : m_Implants.values())
		{
			//A single implant can't collide, just update its 2D cache
			if(m_Implants.size()==1)
			{				
				// A lone implant has nothing to collide with, so only its 2D cache is refreshed.
				mod1.update2DCache();
			}
			else
			{
				//Check all implants for that one
				for(ImplantModel mod2 : m_Implants.values())
					mod1.collideWithImplant(mod2);
			}
		}

		//Check again after all calculations
		int nNowCollision = getImplantCollisionValue();
		if(nLastCollision != nNowCollision)
			bDiffDetected = true;
		// The dialog shows only when the bitmask grows as a number. For example, going from 2 to 3
		// (first implant added to the colliding ones) shows it, while going from 3 to 2 only
		// reports a change. It also needs the dialog to be hidden and bForceAdviceDialog to be
		// true.
		if(nLastCollision < nNowCollision && !m_CollisionDlg.isVisible() && bForceAdviceDialog)
		{
			m_CollisionDlg.setHeaderText(ResImg3D.L_IMPLANT_TO_IMPLANT_COLLISION);
			m_CollisionDlg.setInfoText(ResImg3D.MSG_COLLISION_ADVICE);
			m_CollisionDlg.setVisible(true);
		}
		
		return bDiffDetected;
	}
	
	/**
	 * Checks if implants collide with nerves and shows the
	 * collision advice on a new collision if requested.
	 * Returns true if the collision status has changed.
	 */
	private boolean checkCollisionsImplantToNerve(boolean bForceAdviceDialog)
	{
		boolean bDiffDetected = false;
		int nLastCollision = getNerveCollisionValue();
		
		//Initialize
		for(ImplantModel mod : m_Implants.values())
			mod.emptyNerveCollisionCache();
		for(SplineModel mod : m_Nerves.values())
			mod.emptyCollisionCache();
		
		//Perform check
		for(ImplantModel mod1 : m_Implants.values())
		{
			// Without nerves, only the 2D caches are refreshed. With nerves, every implant is
			// tested against every nerve.
			if(m_Nerves.size()==0)
			{
				mod1.update2DCache(); //when no nerves have been set
			}
			else
			{
				//Check all nerves for that one
				for(SplineModel mod2 : m_Nerves.values())
					mod1.collideWithNerve(mod2);
			}
		}
		
		//Check again after all calculations
		int nNowCollision = getNerveCollisionValue();
		if(nLastCollision != nNowCollision)
			bDiffDetected = true;
		// Same rule as the implant check: the advice dialog shows only when the nerve bitmask
		// grows as a number.
		if(nLastCollision < nNowCollision && !m_CollisionDlg.isVisible() && bForceAdviceDialog)
		{
			m_CollisionDlg.setHeaderText(ResImg3D.L_IMPLANT_TO_NERVE_COLLISION);
			m_CollisionDlg.setInfoText(ResImg3D.MSG_COLLISION_ADVICE);
			m_CollisionDlg.setVisible(true);
		}
		
		return bDiffDetected;
	}
	
	/**
	 * Builds one bit per implant in map iteration order. A bit is set when that implant collides
	 * with another implant or with a nerve. Example: three implants where only the second collides
	 * give 1 << 1 = 2.
	 */
	private int getImplantCollisionValue()
	{
		int nBinSet = 0;
		int nIdx = 0;
		for(ImplantModel mod : m_Implants.values())
		{
			if(mod.isImplantCollisionDetected() || mod.isNerveCollisionDetected())
				nBinSet |= 1 << nIdx;
			else
				nBinSet &= (0xFFFF ^ (1 << nIdx));
			nIdx++;
		}
		
		return nBinSet;
	}
	
	/**
	 * Same bit layout as getImplantCollisionValue, but only nerve collisions set a bit.
	 */
	private int getNerveCollisionValue()
	{
		int nBinSet = 0;
		int nIdx = 0;
		for(ImplantModel mod : m_Implants.values())
		{
			if(mod.isNerveCollisionDetected())
				nBinSet |= 1 << nIdx;
			else
				nBinSet &= (0xFFFF ^ (1 << nIdx));
			nIdx++;
		}
		
		return nBinSet;
	}
	
	private boolean getNerveCollisionState()
	{
		if(getNerveCollisionValue() > 0)
			return true;
		else
			return false;
	}
	
	private boolean getImplantCollisionState()
	{
		if(getImplantCollisionValue() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Only an actual change updates the implants, clears their extension caches and refreshes the
	 * views.
	 */
	public void setExtensionLength(double dLen)
	{
		if(dLen != m_ImplantExtensionLength)
		{
			m_ImplantExtensionLength = dLen;
			for(ImplantModel mod : m_Implants.values())
			{
				mod.setExtensionLength_mm(m_ImplantExtensionLength);
				mod.emptyExtensionCache();
			}
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	public void setExtensionDiameter(double dDia)
	{
		if(dDia != m_ImplantExtensionDiameter)
		{
			m_ImplantExtensionDiameter = dDia;
			for(ImplantModel mod : m_Implants.values())
			{
				mod.setExtensionDiameter_mm(m_ImplantExtensionDiameter);
				mod.emptyExtensionCache();
			}
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * The whole nerve map is pushed to the image controller once after the loop, rather than per
	 * nerve.
	 */
	public void setNervesColor(Vector<Integer> idxList, Color col)
	{
		boolean bChanged = false;
		for(Integer idx : idxList)
		{
			SplineModel mod = m_Nerves.get(idx);
			if(mod != null)
			{
				mod.setColor(col);
				bChanged = true;
			}
		}
		
		if(bChanged)
		{
			m_ImageController.setNerves(m_Nerves);
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * Each recoloured implant is written back to the image controller on its own.
	 */
	public void setImplantsColor(Vector<Integer> idxList, Color col)
	{
		boolean bChanged = false;
		for(Integer idx : idxList)
		{
			ImplantModel mod = m_Implants.get(idx);
			if(mod != null)
			{
				mod.setColor(col);
				m_ImageController.updateImplant(mod);
				bChanged = true;
			}
		}
		
		if(bChanged)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	/**
	 * Ids here are abutment ids. Each id recolours the abutment of the first implant that holds
	 * it.
	 */
	public void setAbutmentsColor(Vector<Integer> idxList, Color col)
	{
		boolean bChanged = false;
		for(Integer idx : idxList)
		{
			for(ImplantModel mod : m_Implants.values())
			{
				if(mod.hasAbutment() && idx.intValue() == mod.getAbutmentModel().getId())
				{
					mod.setAbutmentColor(col);
					m_ImageController.updateImplant(mod);
					bChanged = true;
					break;
				}
			}
		}
		
		if(bChanged)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateImplants(m_Implants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM(),false);
			fireModelChangeEvent(1);
		}
	}
	
	public void setSTLsColor(Vector<Integer> idxList, Color col)
	{
		boolean bChanged = false;
		for(Integer idx : idxList)
		{
			SurfaceOverlayModel mod = m_STLImplants.get(idx);
			if(mod != null)
			{
				mod.setColor(col);
				m_ImageController.updateSurfaceOverlay(mod);
				bChanged = true;
			}
		}
		
		if(bChanged)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateSurfaceOverlays(this,m_STLImplants,m_ImageController.getSizeZ(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(10);
		}
	}
	
	/**
	 * Positions rejected by CImplant.isAllowedDataPosition are ignored. The model and the
	 * renderer's branch group for that id are updated separately, and event 27 fires only when a
	 * branch group is found.
	 */
	public void setDataPosition(int idx, int position)
	{
		if(CImplant.isAllowedDataPosition(position)==false)
			return;
		
		SurfaceOverlayModel mod = m_STLImplants.get(idx);
		if(mod != null)
		{
			mod.setDataPosition(position);
		}
		
		//update current 3D preview if possible
		if(m_CubeRenderer!=null)
		{
			HashMap<Integer,RxBranchGroup> branches = m_CubeRenderer.getIOScanDynamicBranchGroups();
			if(branches!=null)
			{
				RxBranchGroup group = branches.get(idx);
				if(group!=null)
				{
					group.setDataPosition(position);
					fireModelChangeEvent(27);
				}
			}
		}
	}
	
	public void setDefaultNerveColor(Color col)
	{
		if(!m_DefaultNerveColor.equals(col))
			m_DefaultNerveColor = col;
	}
	
	/**
	 * With no nerve selected, the values only become defaults for the next nerve, and no collision
	 * check runs. With a selected nerve, a diameter change clears its two panoramic caches and
	 * fires their events. Any change publishes the nerves and rechecks collisions. View updates
	 * follow only when something changed.
	 */
	public void updateNerve(float fDiameter, String sName, Color col)
	{
		boolean bChanged = false;
		if(m_CurrentNerve == null)
		{
			if(m_DefaultNerveDiameter != fDiameter)
			{
				m_DefaultNerveDiameter = fDiameter;
				bChanged = true;
			}
			if(!m_DefaultNerveColor.equals(col))
			{
				m_DefaultNerveColor = col;
				bChanged = true;
			}
		}
		else
		{
			//Check diameter
			if(m_CurrentNerve.getDiameter_mm() != fDiameter)
			{
				m_CurrentNerve.setDiameter(fDiameter);
				m_CurrentNerve.emptyCache("PP");
				m_CurrentNerve.emptyCache("CP");
				fireModelChangeEvent(9,"PP");
				fireModelChangeEvent(9,"CP");
				bChanged = true;
			}
			
			//Check name
			if(m_CurrentNerve.getName() == null || !m_CurrentNerve.getName().equals(sName))
			{
				m_CurrentNerve.setName(sName);
				bChanged = true;
			}
			
			//Check color
			if(!m_CurrentNerve.getColor().equals(col))
			{
				m_CurrentNerve.setColor(col);
				bChanged = true;
			}
			
			//Collision check
			if(bChanged)
			{
				m_ImageController.setNerves(m_Nerves);
				boolean bNerveCollision = checkCollisionsImplantToNerve(true);
				if(bNerveCollision)
					fireModelChangeEvent(12);
			}
		}
		
		//Update ctrl points
		if(bChanged)
		{
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * Renames the selected object. With implant editing, an overlay is tried before an implant and
	 * both fire event 10. With nerve editing, the nerve map is republished on a real change.
	 */
	public void setName(String sNewName)
	{
		// check sanity
		if(!m_ObjectActivated || m_CurrentId == -1)
			return;
		
		if(m_ImplantEditing)
		{
			if(m_CurrentSurfaceOverlay != null && m_CurrentSurfaceOverlay.setName(sNewName))
				fireModelChangeEvent(10);
			else if(m_CurrentImplant != null && m_CurrentImplant.setName(sNewName))
				fireModelChangeEvent(10);
		}
		else if(m_NerveEditing)
		{
			// m_CurrentNerve must be set here; nerve editing with a non-negative id implies that
			// after activateNerve.
			if(m_CurrentNerve.setName(sNewName))
			{
				m_ImageController.setNerves(m_Nerves);
				if(m_CubeRenderer!=null)
					m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
				fireModelChangeEvent(6);
			}
		}
	}
	
	/**
	 * Id 0 applies to all IO-scan overlays. Hiding deselects when the hidden id is the selection,
	 * or, for id 0, when the selected overlay is an IO scan.
	 */
	public void setIOScanVisibility(int id, boolean on)
	{
		for(SurfaceOverlayModel mod : m_STLImplants.values())
		{
			if(mod.isIOScan())
			{
				if(id==0 || mod.getId()==id)
				{
					mod.setVisibility(on);
					
					if(!on)
					{
						if(m_CurrentId == id || (id==0 && m_CurrentSurfaceOverlay!=null && m_CurrentSurfaceOverlay.isIOScan()))
							deActivateObject();
					}
				}
			}
		}
			
		// Fired even when no overlay matched.
		fireModelChangeEvent(30);
	}
	
	/**
	 * Same rules as setIOScanVisibility, for segmented teeth, with event 31.
	 */
	public void setTeethVisibility(int id, boolean on)
	{
		for(SurfaceOverlayModel mod : m_STLImplants.values())
		{
			if(mod.isSegmentedTooth())
			{
				if(id==0 || mod.getId()==id)
				{
					mod.setVisibility(on);
					
					if(!on)
					{
						if(m_CurrentId == id || (id==0 && m_CurrentSurfaceOverlay!=null && m_CurrentSurfaceOverlay.isSegmentedTooth()))
							deActivateObject();
					}
				}
			}
		}
			
		fireModelChangeEvent(31);
	}
	
	public double getPixelSize()
	{
		return m_ImageController.getPixelSizeMM();
	}
	
	public Color getDefaultNerveColor()
	{
		return m_DefaultNerveColor;
	}

	public float getDefaultNerveDiameter()
	{
		return m_DefaultNerveDiameter;
	}
	
	/**
	 * Same before-and-after collision pattern as deleteNerves. Here the collision check runs
	 * before the nerve map is pushed to the image controller.
	 */
	public void deleteNerve(int id)
	{
		Integer key = new Integer(id);
		SplineModel mod = m_Nerves.get(key);
		if(mod!=null)
		{
			boolean bCollision = getNerveCollisionState();
			m_Nerves.remove(key);
			if(id == m_CurrentId)
			{
				m_CurrentId = -1;
				m_CurrentNerve = null;
			}
			
			boolean bCollisionDetected = checkCollisionsImplantToNerve(true);
			if(bCollisionDetected || bCollision)
				fireModelChangeEvent(11);
			
			m_ImageController.setNerves(m_Nerves);
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * With nothing selected, the id is -1, which normally finds no nerve, so the call does
	 * nothing.
	 */
	public void deleteCurrentNerve()
	{
		deleteNerve(m_CurrentId);
	}
	
	/**
	 * Nerves without control points and null projections are left out. Control points and
	 * activation aren't set here.
	 */
	public Vector<Spline2D> getPlaneNerveProjection(CubeOrientation orient, Object orientationIdx, int nSlice, int nImages)
	{
		Vector<Spline2D> projection = new Vector<Spline2D>();
		for(SplineModel mod : m_Nerves.values())
		{
			//Only project nerves which have control points
			if(mod.getCtrlPointCnt()>0)
			{
				Spline2D proj = mod.getUncontrollablePlane2DProjection(orient,orientationIdx,nSlice,nImages);
				if(proj!=null)
					projection.add(proj);
			}
		}
		return projection;
	}
	
	/**
	* Returns a vector of all nerve models
	* in the #m_Nerves hashmap as spline2D's
	*/
	public Vector<Spline2D> getAxialNerveProjection(int nSlice, int nImages)
	{
		// Uses the linked orientation whenever one exists; the axial implant projections use it
		// only in centric mode.
		CubeOrientation orientation = m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		Vector<Spline2D> projection = new Vector<Spline2D>();
		for(Integer idx : m_Nerves.keySet())
		{
			SplineModel mod = m_Nerves.get(idx);
			
			//Only project nerves which have control points
			if(mod.getCtrlPointCnt()>0)
			{
				Spline2D panSpline = mod.getAxial2DProjection(orientation,"CA",nSlice,nImages);
				
				//Set activated if the spline model id is identical with the current id
				if(idx.intValue() == m_CurrentId)
					panSpline.setActivated(m_ObjectActivated);
				else
					panSpline.setActivated(false);
				projection.add(panSpline);
			}
		}
		
		return projection;
	}
	
	/**
	* Returns a vector of all nerve models
	* in the #m_Nerves hashmap as spline2D's
	*/
	public Vector<Spline2D> getPanoramicNerveProjection(String sOrientKey, int nRightOfs, ArrayList<Vec3[]> rectifiedCurve, int nImages)
	{
		Vector<Spline2D> projection = new Vector<Spline2D>();
		int x = 0;
		for(Integer idx : m_Nerves.keySet())
		{
			SplineModel mod = m_Nerves.get(idx);
			if(mod.getCtrlPointCnt()>0)
			{
				// Control-point markers are computed only for the selected nerve, and only when
				// its projection doesn't already carry them.
				Spline2D panSpline = mod.getPanoramic2DProjection2(m_PanOrientation, sOrientKey, nRightOfs, rectifiedCurve, nImages);
				
				//Set activated if the spline model id is identical with the current id
				if(idx.intValue() == m_CurrentId)
				{
					panSpline.setActivated(m_ObjectActivated);
					
					//Project the control points onto the panoramic curve if not yet set
					if(!panSpline.ctrlPntsSet())
					{
						LinkedList<Point3d> ctrls = mod.getRotatedCtrlPoints(m_PanOrientation);
						panSpline.setCtrlPoints(getCtrlProjection(ctrls,rectifiedCurve));
					}
				}
				else
					panSpline.setActivated(false);
				
				projection.add(panSpline);
				
			}
		}
		
		return projection;
	}
	
	/**
	* Returns a vector of all nerve models
	* in the #m_Nerves hashmap as spline2D's
	*/
	public Vector<Spline2D> getCrossSecNerveProjection(String sOrientKey, int nLineIdx, Vec3 p0, Vec3 p1, int nImages, double dWdth_px)
	{
		// Unlike the panoramic variant, control points are projected for every nerve. They show
		// only within half the given width of the section line.
		CubeOrientation orientation = m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		Vector<Spline2D> projection = new Vector<Spline2D>();
		for(Integer idx : m_Nerves.keySet())
		{
			long start = System.currentTimeMillis();
			SplineModel mod = m_Nerves.get(idx);
			if(mod.getCtrlPointCnt()>0)
			{
				Spline2D panSpline = mod.getCrossSection2DProjection(orientation,sOrientKey,nLineIdx,p0,p1,nImages);
				
				//Only project the control points if they haven't been set yet
				if(!panSpline.ctrlPntsSet())
				{
					LinkedList<Point3d> ctrls = mod.getRotatedCtrlPoints(orientation);
					panSpline.setCtrlPoints(getCtrlProjection(ctrls,p0,p1,nImages,dWdth_px/2.0));
				}
				
				//Set activated if the spline model id is identical with the current id
				if(idx.intValue() == m_CurrentId)
					panSpline.setActivated(m_ObjectActivated);
				else
					panSpline.setActivated(false);
				projection.add(panSpline);
			}
		}
		return projection;
	}
	
	/**
	 * Only implants whose projection cuts the plane are returned, without control points or
	 * activation.
	 */
	public Vector<Implant2D> getPlaneImplantProjection(CubeOrientation orient, String sOrientKey, int nSlice)
	{
		long start = System.currentTimeMillis();
		Vector<Implant2D> projection = new Vector<Implant2D>();
		for(ImplantModel mod : m_Implants.values())
		{
			Implant2D impl2D = mod.get2DPlaneProjection(true,sOrientKey,orient,nSlice);
			if(impl2D.hasCutLine())
				projection.add(impl2D);
		}
		return projection;
	}
	
	/**
	 * Plane vertices are computed once and shared by all overlays. Hidden overlays are skipped.
	 */
	public Vector<Implant2D> getPlaneSTLImplantProjection(CubeOrientation orient, String sOrientKey, int nSlice)
	{
		Vector<Implant2D> projection = new Vector<Implant2D>();
		
		if(!m_RenderingEnabled)
			return projection;
		
		Vec3[] planeVertices = orient.getPlane(sOrientKey,nSlice);
		for(SurfaceOverlayModel implant : m_STLImplants.values())
		{
			//Invisible overlays are skipped
			if(!implant.isVisible())
				continue;
			
			Implant2D impl2D = implant.get2DPlaneProjection(true,sOrientKey,orient,nSlice,planeVertices);
			if(impl2D.hasCutLine())
				projection.add(impl2D);
		}
		
		return projection;
	}
	
	public Vector<Implant2D> getAxialSTLImplantProjection(int nSlice)
	{
		Vector<Implant2D> projection = new Vector<Implant2D>();
		
		if(!m_RenderingEnabled)
			return projection;
		
		// The linked orientation is used only in centric mode. The first projection argument tells
		// the model whether to use its usual orientation handling, and it is the inverse of
		// centric mode.
		CubeOrientation orient = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		orient.getDimensions(CubeOrientation.DIR_Z);
		Vec3[] planeVertices = orient.getPlane(CubeOrientation.DIR_Z,nSlice);
		for(Integer id : m_STLImplants.keySet())
		{
			SurfaceOverlayModel implant = m_STLImplants.get(id);
			
			//Invisible overlays are skipped
			if(!implant.isVisible())
				continue;
			
			// Control points are projected only when the cached projection doesn't already carry
			// them.
			Implant2D impl2D = implant.get2DPlaneProjection(!m_CentricMode,"CA",orient,nSlice,planeVertices);
			if(impl2D.hasCutLine())
			{
				if(impl2D.ctrlPntsSet() == false)
				{
					LinkedList<Point3d> ctrls = implant.getRotatedCtrlPoints(orient);
					impl2D.setCtrlPoints(getPlaneCtrlPointProjection(CubeOrientation.DIR_Z,ctrls));
				}

				//Set activated if the spline model id is identical with the current id
				if(id.intValue() == m_CurrentId)
					impl2D.setActivated(m_ObjectActivated);
				else
					impl2D.setActivated(false);
				projection.add(impl2D);
			}
		}
		
		return projection;
	}
	
	/**
	 * Same flow as the axial STL projection, but for implants, and it doesn't depend on the
	 * rendering flag.
	 */
	public Vector<Implant2D> getAxialImplantProjection(int nSlice)
	{
		long start = System.currentTimeMillis();
		Vector<Implant2D> projection = new Vector<Implant2D>();
		CubeOrientation orient = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		for(Integer id : m_Implants.keySet())
		{
			ImplantModel mod = m_Implants.get(id);
			Implant2D impl2D = mod.get2DPlaneProjection(!m_CentricMode,"CA",orient,nSlice);
			if(impl2D.hasCutLine())
			{
				if(impl2D.ctrlPntsSet() == false)
				{
					LinkedList<Point3d> ctrls = mod.getRotatedCtrlPoints(orient);
					impl2D.setCtrlPoints(getPlaneCtrlPointProjection(CubeOrientation.DIR_Z,ctrls));
				}
				if(id.intValue() == m_CurrentId)
					impl2D.setActivated(m_ObjectActivated);
				else
					impl2D.setActivated(false);
				projection.add(impl2D);
			}
		}
		return projection;
	}
	
	/**
	 * Control points and activation are set only when bIncludeControlPoints is true.
	 */
	public Vector<Implant2D> getPanoramicImplantProjection(String sOrientKey, int nRightOfs, ArrayList<Vec3[]> rectifiedCurve, int width, int height, boolean bIncludeControlPoints)
	{
		Vector<Implant2D> projection = new Vector<Implant2D>();
		long start = System.currentTimeMillis();
		for(Integer id : m_Implants.keySet())
		{
			ImplantModel mod = m_Implants.get(id);
			Implant2D impl2D = mod.get2DPanoramicProjection(sOrientKey,nRightOfs,rectifiedCurve,width,height,m_PanOrientation);
			if(impl2D.hasCutLine())
			{
				if(bIncludeControlPoints)
				{
					//Project the control points onto the panoramic curve if not yet set
					if(!impl2D.ctrlPntsSet())
					{
						LinkedList<Point3d> ctrls = mod.getRotatedCtrlPoints(m_PanOrientation);
						// The marker width is the display diameter in pixels, e.g. 4.1 mm / 0.2 mm
						// = 20.5 px.
						impl2D.setCtrlPoints(getCtrlProjection(ctrls,rectifiedCurve),mod.getDisplayDiameter_mm()/m_ImageController.getPixelSizeMM());
					}
					if(id.intValue() == m_CurrentId)
						impl2D.setActivated(m_ObjectActivated);
					else
						impl2D.setActivated(false);
				}
				projection.add(impl2D);
			}
		}
		return projection;
	}
	
	/**
	 * Only visible segmented teeth are projected onto the panorama; IO scans and other overlays
	 * are left out.
	 */
	public Vector<Implant2D> getPanoramicSTLImplantProjection(String sOrientKey, int nRightOfs, ArrayList<Vec3[]> rectifiedCurve, int width, int height, boolean bIncludeControlPoints)
	{
		Vector<Implant2D> projection = new Vector<Implant2D>();
		long start = System.currentTimeMillis();
		for(Integer id : m_STLImplants.keySet())
		{
			SurfaceOverlayModel mod = m_STLImplants.get(id);
			if(mod.isSegmentedTooth() && mod.isVisible())
			{
				Implant2D impl2D = mod.get2DPanoramicProjection(sOrientKey,nRightOfs,rectifiedCurve,width,height,m_PanOrientation);
				if(impl2D.hasCutLine())
				{
					if(bIncludeControlPoints)
					{
						//Project the control points onto the panoramic curve if not yet set
						if(!impl2D.ctrlPntsSet())
						{
							LinkedList<Point3d> ctrls = mod.getRotatedCtrlPoints(m_PanOrientation);
							impl2D.setCtrlPoints(getCtrlProjection(ctrls,rectifiedCurve),mod.getDisplayDiameter_mm()/m_ImageController.getPixelSizeMM());
						}
						if(id.intValue() == m_CurrentId)
							impl2D.setActivated(m_ObjectActivated);
						else
							impl2D.setActivated(false);
					}
					projection.add(impl2D);
				}
			}
		}
		return projection;
	}
	
	/**
	 * The section at curve index i is described by two planes, one per side, both built from the
	 * same curve, index and pixel size.
	 */
	public Vector<Implant2D> getCrossSecImplantProjection(int nRightOfs, Vec3[] rectifiedCurve, int i, int width, double dPixelSize, boolean bIsRightSide, String sOrientKey, boolean bIncludeControlPoints)
	{
		CubeOrientation orient = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		Vec3[] planeLeft = orient.getPlane(rectifiedCurve,i,dPixelSize, false, bIsRightSide);
		Vec3[] planeRight = orient.getPlane(rectifiedCurve,i,dPixelSize, true, bIsRightSide);
		// The pixel size is rounded to an int for the models, e.g. 1.6 gives 2 and 0.3 gives 0.
		// Control-point projection uses the unrounded value.
		int dPixelSizeInt = (int)(dPixelSize+0.5);
		Vector<Implant2D> projection = new Vector<Implant2D>();
		for(Integer id  : m_Implants.keySet())
		{
			ImplantModel implant = m_Implants.get(id);
			Implant2D impl2D = implant.get2DCrossSecProjection(sOrientKey, nRightOfs, planeLeft, planeRight, width,dPixelSizeInt,orient);
			if(impl2D.hasCutLine())
			{
				if(bIncludeControlPoints)
				{
					//Project the control points onto the cross section line if not yet set
					if(!impl2D.ctrlPntsSet())
					{
						LinkedList<Point3d> ctrls = implant.getRotatedCtrlPoints(orient);
						// Implant control points show within 15 px of the section line.
						impl2D.setCtrlPoints(getCtrlProjection(ctrls,planeLeft[0],planeLeft[1],dPixelSize,15.0));
					}
					
					//Set activated if the spline model id is identical with the current id
					if(id.intValue() == m_CurrentId)
						impl2D.setActivated(m_ObjectActivated);
					else
						impl2D.setActivated(false);
				}
				projection.add(impl2D);
			}
		}

		return projection;
	}
	
	/**
	 * Same flow as the implant cross-section projection, but `which` is passed wherever the
	 * implant version passes the pixel size, and hidden overlays are skipped.
	 */
	public Vector<Implant2D> getCrossSecSTLImplantProjection(int nRightOfs, Vec3[] rectifiedCurve, int i, int width, int which, boolean bIsRightSide, String sOrientKey, boolean bIncludeControlPoints)
	{
		CubeOrientation orient = m_CentricMode && m_PanOrientation.hasLinkedOrientation() ? m_PanOrientation.getLinkedOrientation() : m_PanOrientation;
		Vec3[] planeLeft = orient.getPlane(rectifiedCurve,i,which,false,bIsRightSide);
		Vec3[] planeRight = orient.getPlane(rectifiedCurve,i,which,true,bIsRightSide);
		m_ImageController.getSizeX(0);
		m_ImageController.getSizeX(0);
		m_ImageController.getSizeX(0);
		
		//Hand over the current section line, pixel size, plane orientation
		//and crossorientation to each implant for calculation.
		Vector<Implant2D> projection = new Vector<Implant2D>();
		for(Integer id  : m_STLImplants.keySet())
		{
			SurfaceOverlayModel stlObj = m_STLImplants.get(id);
			if(!stlObj.isVisible())
				continue;
			
			Implant2D impl2D = stlObj.get2DCrossSecProjection(sOrientKey,nRightOfs,planeLeft,planeRight,width,which,orient);
			if(impl2D.hasCutLine())
			{
				if(bIncludeControlPoints)
				{
					//Project the control points onto the cross section line if not yet set
					if(!impl2D.ctrlPntsSet())
					{
						LinkedList<Point3d> ctrls = stlObj.getRotatedCtrlPoints(orient);
						impl2D.setCtrlPoints(getCtrlProjection(ctrls,planeLeft[0],planeLeft[1],which,15.0));
					}
					
					//Set activated if the spline model id is identical with the current id
					if(id.intValue() == m_CurrentId)
						impl2D.setActivated(m_ObjectActivated);
					else
						impl2D.setActivated(false);
				}
				projection.add(impl2D);
			}
		}

		return projection;
	}
	
	/**
	 * Maps each control point into the plane by dropping its normal axis: for DIR_Y the point (x,
	 * y, z) becomes (x, z, y). The keys are compared by identity, so only the CubeOrientation
	 * constants themselves match. Each marker is visible.
	 */
	protected Vector<PointProjection> getPlaneCtrlPointProjection(Object orientIdx, LinkedList<Point3d> ctrls)
	{
		Vector<PointProjection> projection = new Vector<PointProjection>();
		
		for(Point3d pnt : ctrls)
		{
			//Initialize PointProjection
			PointProjection proj = new PointProjection(1,8,PointProjection.CIRCLE,10);
			if(orientIdx==CubeOrientation.DIR_Z)
				proj.set(pnt.x,pnt.y,pnt.z);
			else if(orientIdx==CubeOrientation.DIR_Y)
				proj.set(pnt.x,pnt.z,pnt.y);
			else if(orientIdx==CubeOrientation.DIR_X)
				proj.set(pnt.y,pnt.z,pnt.x);
			
			proj.setVisible(true);
			
			projection.add(proj);
		}
		
		return projection;
	}
	
	/**
	 * Projects the control points of the selected implant or overlay (15 px limit) or of the
	 * selected nerve (half of rWidth) onto a straight line. Returns null when nothing is being
	 * edited or no id is selected.
	 */
	public Vector<PointProjection> getCtrlProjection(Vec3 pLineStart, Vec3 vLineDir, int nLineLength, double rWidth, CubeOrientation oAxialPlane)
	{		
		//Project the control points of the current overlay or nerve
	    if(m_ImplantEditing && m_CurrentId != -1)
		{
			LinkedList<Point3d> lCPoints = null;
			
			if(m_CurrentImplant!=null)
			{
				lCPoints = m_CurrentImplant.getRotatedCtrlPoints(oAxialPlane);
				return getCtrlProjection(lCPoints,pLineStart,vLineDir,nLineLength,15.0);
			}
			else if(m_CurrentSurfaceOverlay!=null)
			{
				lCPoints = m_CurrentSurfaceOverlay.getRotatedCtrlPoints(oAxialPlane);
				return getCtrlProjection(lCPoints,pLineStart,vLineDir,nLineLength,15.0);
			}
		}
		else if(m_NerveEditing && m_CurrentId != -1)
		{
			LinkedList<Point3d> lCPoints = m_CurrentNerve.getRotatedCtrlPoints(oAxialPlane);
			return getCtrlProjection(lCPoints,pLineStart,vLineDir,nLineLength,rWidth/2.0);
		}
		
		return null;
	}
	
	/**
	 * Walks along the line in half-pixel steps from pLineStart up to rLineLength. For each control
	 * point it keeps the step where the vector to the point is closest to perpendicular. The step
	 * position becomes the marker's x and the point's z becomes its y. The signed distance comes
	 * from orientationFactor.
	 */
	public Vector<PointProjection> getCtrlProjection(LinkedList<Point3d> ctrls, Vec3 pLineStart, Vec3 vLineDir, double rLineLength, double rMaxDist)
	{
		Vector<PointProjection> projection = new Vector<PointProjection>();
		
		//Half pixel step along the projection line
		Vector2d vSrcMvt = new Vector2d(vLineDir.x,vLineDir.y);
		// Because the direction is normalised before halving, rSteps equals the distance travelled
		// along the line in pixels.
		vSrcMvt.normalize();
		vSrcMvt.scale(0.5);
		
		Vector2d vD0 = new Vector2d();
		double rDist = 0.0;
		
		for(int i=0;i<ctrls.size();i++)
		{
			Point3d cp = ctrls.get(i);
			
			//Initialize PointProjection
			PointProjection proj = new PointProjection(i,8,PointProjection.CIRCLE,10);
			
			//2D vectors of tip / tail
			double tail_x = cp.x, tail_y = cp.y;
			boolean bFound = false;
			
			Vector2d vP0 = new Vector2d(tail_x,tail_y);
			Vector2d vP1 = new Vector2d(pLineStart.x,pLineStart.y);
			vD0.sub(vP1,vP0);
			
			// Worked example: start (0,0), direction (1,0) and point (2,5) give a step vector of
			// (0.5,0). The dot products run -1, -0.75, -0.5, -0.25, 0, so the best position is x =
			// 2.0 at distance 5. The cross product is positive, so the stored distance is +5.
			double dot_minimum = vSrcMvt.dot(vD0);
			
			//Look for the line position where the vector to the point is perpendicular to the line
			if(perpendicular(dot_minimum))
			{
				bFound = true;
				proj.set(0.0,cp.z);
				rDist = vD0.length();
				proj.setDistance(rDist*orientationFactor(vD0, vSrcMvt));
			}
			
			//Step along the line and keep the best perpendicular position
			for(double rSteps=0.5;rSteps<rLineLength;rSteps+=0.5)
			{
				vP1.add(vP1,vSrcMvt);
				vD0.sub(vP1,vP0);
				
				double dot = vSrcMvt.dot(vD0);
				
				// A step replaces the current best only if it passes the perpendicular test and
				// has a smaller absolute dot product than the best so far.
				if(perpendicular(dot) && Math.abs(dot)<Math.abs(dot_minimum))
				{
					dot_minimum = dot;
					bFound = true;
					
					rDist = vD0.length();
					proj.set(rSteps,cp.z);
					proj.setDistance(rDist*orientationFactor(vD0, vSrcMvt));
				}
			}
			
			//Only show points closer than the max distance to the line
			if(bFound && rDist<rMaxDist)
				proj.setVisible(true);
			
			projection.add(proj);
		}
		
		return projection;
	}
	
	/**
	 * Curve counterpart of the line method: projects the selected implant, overlay or nerve onto
	 * the rectified curve. Returns null when neither editing mode applies.
	 */
	public Vector<PointProjection> getCtrlProjection(ArrayList<Vec3[]> rectifiedCurve, CubeOrientation oAxialPlane)
	{
		Vector<PointProjection> projection = null;
		    
		//Project the control points of the current overlay or nerve
	    if(m_ImplantEditing)
		{
			if(m_CurrentImplant!=null)
			{
				LinkedList<Point3d> lCPoints = m_CurrentImplant.getRotatedCtrlPoints(oAxialPlane);
				projection = getCtrlProjection(lCPoints,rectifiedCurve);
			}
			else if(m_CurrentSurfaceOverlay!=null)
			{
				LinkedList<Point3d> lCPoints = m_CurrentSurfaceOverlay.getRotatedCtrlPoints(oAxialPlane);
				projection = getCtrlProjection(lCPoints,rectifiedCurve);
			}
		}
		else if(m_NerveEditing && m_CurrentNerve!=null)
		{
			LinkedList<Point3d> lCPoints = m_CurrentNerve.getRotatedCtrlPoints(oAxialPlane);
			projection = getCtrlProjection(lCPoints,rectifiedCurve);
		}
		
		return projection;
	}
	
	/**
	 * For each control point, finds the curve sample k where the vector from sample k to the point
	 * is perpendicular to the segment ending at sample k, and keeps the nearest such sample. The
	 * index k becomes the marker's x and z its y. rectifiedCurve needs at least two entries.
	 */
	public Vector<PointProjection> getCtrlProjection(LinkedList<Point3d> ctrls, ArrayList<Vec3[]> rectifiedCurve)
	{
		Vector<PointProjection> projection = new Vector<PointProjection>();
		
		Vector2d crossVector = new Vector2d();
		Vector2d vD0 = new Vector2d();
		
		for(int i=0;i<ctrls.size();i++)
		{
			Point3d cp = ctrls.get(i);
			
			//Initialize PointProjection
			PointProjection proj = new PointProjection(i,4,PointProjection.CIRCLE,10);
			
			//2D vectors of tip / tail
			double tail_x = cp.x, tail_y = cp.y;
			
			Vector2d vP0 = new Vector2d(tail_x,tail_y);
			Vec3 vec = rectifiedCurve.get(0)[0];
			Vector2d vP1 = new Vector2d(vec.x,vec.y);
			Vec3 vec1 = rectifiedCurve.get(1)[0];
			Vector2d vP2 = new Vector2d(vec1.x,vec1.y);
			// Sample 0 is tested against the direction of the first segment, since it has no
			// segment of its own.
			crossVector.sub(vP2,vP1); //defines a vector from our curve
			vD0.sub(vP1,vP0);
			
			//Take the curve position with the shortest perpendicular distance
			boolean bFound = false;
			double rDist = 0.0;
			if(perpendicular(crossVector,vD0))
			{
				bFound = true;
				rDist = vD0.length();
				proj.set(0.0,cp.z);
				proj.setDistance(rDist*orientationFactor(vD0, crossVector));
			}
			vD0.sub(vP2,vP0);
			if(perpendicular(crossVector,vD0))
			{
				if(bFound)
				{
					if(rDist>vD0.length())
					{
						rDist = vD0.length();
						proj.set(1.0,cp.z);
						proj.setDistance(rDist*orientationFactor(vD0, crossVector));
					}
				}
				else
				{
					bFound = true;
					rDist = vD0.length();
					proj.set(1.0,cp.z);
					proj.setDistance(rDist*orientationFactor(vD0, crossVector));
				}
			}
			
			//Check all lines
			for(int k=2;k<rectifiedCurve.size();k++)
			{
				Vector2d vPrev = vP2;
				Vec3 vecK = rectifiedCurve.get(k)[0];
				vP2 = new Vector2d(vecK.x,vecK.y);
				// The segment always advances to end at sample k, whether or not it matched.
				crossVector.sub(vP2,vPrev); //move on to next line always
				vD0.sub(vP2,vP0);
				
				//Calc line distance and update point projection
				if(perpendicular(crossVector,vD0))
				{
					if(bFound)
					{
						if(rDist>vD0.length())
						{
							rDist = vD0.length();
							proj.set(k,cp.z);
							proj.setDistance(rDist*orientationFactor(vD0, crossVector));
						}
					}
					else
					{
						bFound = true;
						rDist = vD0.length();
						proj.set(k,cp.z);
						proj.setDistance(rDist*orientationFactor(vD0, crossVector));
					}
				}
			}
			
			//Only show points closer than 100px to the curve
			if(bFound && rDist<100.0)
				proj.setVisible(true);
			
			projection.add(proj);
		}
		return projection;
	}
	
	/**
	 * Truncating the dot product to a short counts any value strictly between -1 and 1 as
	 * perpendicular: 0.9 and -0.9 pass, 1.0 fails. The tolerance grows with the length of the
	 * segment vector, because it isn't normalised.
	 */
	private boolean perpendicular(Vector2d crossVector, Vector2d planeToPntVector)
	{
		boolean is = false;
		
		double dot_minimum = crossVector.dot(planeToPntVector);
		short dot_result = (short)dot_minimum;
		if(dot_result==0)
			is = true;
		
		return is;
	}
	
	/**
	 * Same truncation rule as the two-vector overload, applied to a dot product computed by the
	 * caller.
	 */
	private boolean perpendicular(double dot)
	{
		boolean is = false;
		
		short dot_result = (short)dot;
		if(dot_result==0)
			is = true;
		
		return is;
	}
	
	/**
	 * Sign of the 2D cross product. Points on the line, with a value of 0, count as positive.
	 */
	private int orientationFactor(Vector2d dot_product, Vector2d cross_product)
	{
		if(dot_product.x*cross_product.y-dot_product.y*cross_product.x>=0.0) return 1;
		return -1;
	}	
	
	/**
	 * Fires event 28 for the given view key without touching any model or cache.
	 */
	public void regenerate(String sKey)
	{
		fireModelChangeEvent(28,sKey);
	}
	
	/*
	* Dummy square path
	*/
	private GeneralPath generateSTLPathDummy(double x, double y)
	{
		GeneralPath newColl = new GeneralPath();
		newColl.moveTo(x,y);
		newColl.lineTo(x+30,y);
		newColl.lineTo(x+30,y+30);
		newColl.lineTo(x,y+30);
		newColl.lineTo(x,y);
		return newColl;
	}
	
	/**
	 * Intersects the plane with the renderer's shape for this overlay and returns the cut path. It
	 * uses a snapshot of the renderer's shape list and only IO-scan shapes whose overlay id
	 * matches the model. The model's calculation cache is reused, or created and then stored on
	 * the model. Without a renderer or a matching shape the path is empty.
	 */
	public GeneralPath generatePlaneSTLPath(OverlayModel model, Vec3 topLeft, Vec3 topRight, Vec3 botLeft, Vec3 botRight, int xSize, int ySize, int stepping)
	{
		GeneralPath path = new GeneralPath();
		if(m_CubeRenderer!=null)
		{
			double rPixSize = m_ImageController.getPixelSizeMM();
			// A copy of the list is iterated, so changes the renderer makes to its own list during
			// the loop don't affect it.
			final Vector<ControlledShape3D> container = (Vector<ControlledShape3D>)m_CubeRenderer.getControlledShapes().clone(); //prevent concurrent modification
			if(container!=null && container.size()>0)
			{
				for(ControlledShape3D shape : container)
				{
					if(shape instanceof ControlledImplant3D)
					{
						ControlledImplant3D controlledImplant = (ControlledImplant3D)shape;
						if(controlledImplant.getOverlayModel().isIOScan()==false)
							continue;
						if(controlledImplant.getOverlayModel().getId() != model.getId())
							continue;
						
						Shape3D st3d = shape.getShape();
						Transform3D xformer = new Transform3D();
						shape.getTransform(xformer);
						
						//Reuse the calculation cache of the model
						Shape3DCalculationCache shapeCache = model.getShape3DCalcCache();
						if(shapeCache==null)
							shapeCache = new Shape3DCalculationCache();
						path = RxMathTools3D.calculateIntersectionPathOfPlaneAndShape(shapeCache,st3d,xformer,rPixSize,topLeft,topRight,botLeft,botRight,xSize,ySize,stepping);
						model.setShape3DCalcCache(shapeCache);
					}
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Only a control point that the nerve actually removes leads to recalculation and redraw. No
	 * collision check follows.
	 */
	public void removeNervePoint(int idx)
	{
		if(m_CurrentNerve!=null && m_CurrentNerve.removeControlPoint(idx))
		{
			m_CurrentNerve.calculateCoordinates();
			
			if(m_CubeRenderer!=null)
				m_CubeRenderer.updateNerves(m_Nerves,m_ImageController.getSizeX(),m_ImageController.getPixelSizeMM());
			fireModelChangeEvent(6);
		}
	}
	
	/**
	 * True for the three view keys "CA", "CP" and "CC" and false for any other key. sOrientation
	 * must not be null.
	 */
	public boolean hasControlPoints(String sOrientation)
	{
		if(sOrientation.equals("CA") || sOrientation.equals("CP") || sOrientation.equals("CC"))
			return true;
		else
			return false;
	}
}
