package torrotor.jawtracking;

import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import norrevia.NorreVia;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.implant.STLImplant2D;
import torrotor.module.ImageController;
import torrotor.panoramic.OverlayController;
import torrotor.panoramic.tools.RxMathTools3D;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RxBranchGroup;
import torrotor.res.ResImg3D;
import torrotor.ui.CubeOrientation;
import torrotor.ui.FadingInfoDialog;
import torrotor.ui.Vec3;

import ralradex.types.RxProperties;

import sellemex.tools.RxMeshTools;
import sellemex.types.CAnnotation;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.Record;

public class JawTrackingController extends OverlayController implements ImageChangeListener, SliceChangeListener {
	JawTrackingJNAWrapper m_jawTrackingJNAWrapper = null;
	
	private Shape3D m_UpperJawMesh = null;
	private Shape3D m_LowerJawMesh = null;
	private RxBranchGroup m_UpperJawBranch = null;
	private RxBranchGroup m_LowerJawBranch = null;
	private RxBranchGroup m_UpperMarkerBranch = null;
	private RxBranchGroup m_LowerMarkerBranch = null;
	private Color m_DefaultUpperJawColor = new Color(204, 204, 204);
	private Color m_DefaultLowerJawColor = new Color(	108, 175, 180);
	private Color m_DefaultUpperMarkersColor = new Color(102, 0, 102);
	
	private Color m_DefaultLowerMarkersColor = new Color(0, 56, 56);
	
	private int m_UpperJawThreshold = 0;
	private int m_LowerJawThreshold = 0;
	byte[] m_LimitingVolumeRGB = new byte[] { 0x00, 0x00, 0x7f };
	byte[] m_UpperJawVolumeRGB = new byte[] { (byte)0xff, (byte)0x33, (byte)0xff };
	byte[] m_LowerJawVolumeRGB = new byte[] { 0x00, 0x7f, 0x00 };
	private int m_SegmentationThreshold = 1200;
	short m_regionGrowStartingVolume[][] = null;
	int m_xs;
	int m_ys;
	int m_zs;
	double m_pixelSizeMM;
	short m_LowerJawSegmentation[][] = null;
	short m_UpperJawSegmentation[][] = null;
	
	Point3d m_regionGrowSeedPoint = null;
	
	private boolean m_simulatedTracking = RxProperties.getBoolProperty(RxProperties.KEY_B_SIMULATED_JAW_TRACKING);
	
	/**
	 * The reference to image controller for creating 2D images from 3D models.
	 */
	private ImageController m_ImageController = null;
	
	private JTPersistence m_Persistence = null;
	
	private FadingInfoDialog m_InfoDialog = null;
	
	
	/**
	 * Points used in tracking: spheres are simply added to list, no particular ordering.
	 * When the meshes are generated, it is checked which 5 points
	 * are for upper, and which 5 for lower jaw.
	 */
	private ArrayList<Point3d> m_trackingCenterPointsInVox = null;
	
	/**
	 * Center points in mm of the upper jaw marker spheres.
	 * Filled when generating the meshes,
	 * used when sending marker info to JawTracking.
	 */
	private ArrayList<Point3d> m_upperJawSphereCenterPointsInMM = null;
	
	/**
	 * Center points in mm of the lower jaw marker spheres.
	 * Filled when generating the meshes,
	 * used when sending marker info to JawTracking.
	 */
	private ArrayList<Point3d> m_lowerJawSphereCenterPointsInMM = null;
	
	private boolean m_jawTrackingInProgress = false;;
	
	Thread m_MarchingCubeThread;
	
	public JawTrackingController(ImageController imageController) {
		m_ImageController = imageController;
		m_Persistence = new JTPersistence(m_ImageController);
		m_ImageController.addImageChangeListener(this);
		
		m_xs = imageController.getSizeX();
		m_ys = imageController.getSizeY();
		m_zs = imageController.getSizeZ();
		
		m_pixelSizeMM = imageController.getPixelSizeMM();
		
		m_regionGrowStartingVolume = null;
		m_LowerJawSegmentation = null;
		m_UpperJawSegmentation = null;
		m_regionGrowSeedPoint = null;
		m_trackingCenterPointsInVox = new ArrayList<Point3d>();
		
		m_simulatedTracking = RxProperties.getBoolProperty(RxProperties.KEY_B_SIMULATED_JAW_TRACKING); 
		
		if (RxProperties.getIntProperty(RxProperties.KEY_N_SEGMENTATION_THRESHOLD) != 0)
			m_SegmentationThreshold = RxProperties.getIntProperty(RxProperties.KEY_N_SEGMENTATION_THRESHOLD);
		System.err.println("JawTrackingController: segmentation threshold: " + m_SegmentationThreshold);
		
		m_jawTrackingInProgress = false;
		
		m_InfoDialog = new FadingInfoDialog(
			imageController.getFrame(),
			"Tracking sphere adding",
			"<html>" +
				"Failed to locate marker center point or"
				+ " point already selected."
		);
	}
	
	public int getXS() {
		return m_xs;
	}
	public int getYS() {
		return m_ys;
	}
	public int getZS() {
		return m_zs;
	}
	public double getPixelSizeMM() {
		return m_pixelSizeMM;
	}
	
	/**
	 * Sets or stops jaw segmenting mode.
	 * On segmenting mode sets active segmenting mode.
	 * On stop clears active segmenting mode, clears needed data for segmentation,
	 * marking segmenting mode as ended with event.
	 * @param enable determines if segmenting mode is to be enabled
	 */
	public void setJawSegmentationMode(boolean enable) {
		if (enable) {
			m_trackingCenterPointsInVox = new ArrayList<Point3d>();
			// The limiting volume starts empty, one short array per z slice of m_xs*m_ys voxels,
			// indexed as x + m_xs*y.
			m_regionGrowStartingVolume = new short[m_zs][m_xs*m_ys];
			detachAll();
		}
		else {
			m_jawTrackingInProgress = false;
			m_LowerJawSegmentation = null;
			m_UpperJawSegmentation = null;
			m_regionGrowStartingVolume = null;
			fireModelChangeEvent(18, false);
		}
	}
	
	public boolean isSegmenting() {
		if (m_MarchingCubeThread != null && m_MarchingCubeThread.isAlive())
			return true;
		else
			return false;
	}
	
	/**
	 * Process marker center values, scales to millimeters and reverses z to
	 * take into account y is reverse in the volume and marker center point
	 * calculating takes this in account to make calculation easier.
	 * Creates surfaces from segmented volumes to 3d models.
	 * Creates marker spheres to 3d models.
	 */
	public void finishJawSegmentationAndGenerateMeshes() {
		
		// Both segmentations must exist, which means regionGrow has run.
		if (m_LowerJawSegmentation == null || m_UpperJawSegmentation == null)
			return;
		
		int confirmed = 0;
		if (m_Persistence.hasSegmentedJaws()) {
			// When jaws are already stored, the user must agree to replace them; if they refuse,
			// nothing is rebuilt.
			if(JOptionPane.showConfirmDialog(
					null, 
					ResImg3D.MSG_REPLACE_EXISTING_SEGMENTATIONS, 
					ResImg3D.MSG_WARNING, 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.QUESTION_MESSAGE
				) == JOptionPane.YES_OPTION) {
				confirmed = 1;
			}
		} 
		else
			confirmed = 1;

		if (confirmed != 0) {

			// Meshes are built on a background thread; isSegmenting reports true while it runs.
			m_MarchingCubeThread = new Thread(new Runnable() {
					public void run() {
					try {
						//Start operation.
						fireModelChangeEvent(19, true);
						//
						//Detach view components from previous meshes and markers.
						m_UpperJawBranch = null;
						m_LowerJawBranch = null;
						m_UpperMarkerBranch = null;
						m_LowerMarkerBranch = null;
						fireModelChangeEvent(23);
						fireModelChangeEvent(22);
						//
						//Delete all existing measurements.
						m_Persistence.deleteAllMeasurements();
						m_Persistence.loadMeasurements();
						//Update measurement list, so that view holder will update its measurements.
						fireModelChangeEvent(33);
						//
						//Create and add jaws.
						generateUpperJawMesh(m_DefaultUpperJawColor);
						generateLowerJawMesh(m_DefaultLowerJawColor);
						//
						//Create and add markers.
						generateSphereCenterPointsInMM();
						CSurfaceOverlay upperJawMeshAnnotation = m_Persistence.getUpperJawOverlay();
						// This relies on generateUpperJawMesh and generateLowerJawMesh having
						// stored overlays; if not, the exception is caught below.
						m_UpperJawBranch.setId(upperJawMeshAnnotation.getId());
						m_UpperJawMesh.setName(String.valueOf(upperJawMeshAnnotation.getId()));
						CSurfaceOverlay lowerJawMeshAnnotation = m_Persistence.getLowerJawOverlay();
						m_LowerJawBranch.setId(lowerJawMeshAnnotation.getId());
						m_LowerJawMesh.setName(String.valueOf(lowerJawMeshAnnotation.getId()));
						//
						m_Persistence.addMarkerPoints(
							m_upperJawSphereCenterPointsInMM,
							m_lowerJawSphereCenterPointsInMM,
							m_DefaultUpperMarkersColor,
							m_DefaultLowerMarkersColor
						);
						//
						CAnnotation upperJawMarkersAnnotation = m_Persistence.getUpperMarkersAnnotation();
						m_UpperMarkerBranch = createMarkerBranch(
							m_upperJawSphereCenterPointsInMM, 
							upperJawMarkersAnnotation.getColor()
						);
						m_UpperMarkerBranch.setId(upperJawMarkersAnnotation.getIdentifierId());
						m_UpperMarkerBranch.setVisible(upperJawMarkersAnnotation.isVisible());
						m_UpperMarkerBranch.compile();
						//
						CAnnotation lowerJawMarkersAnnotation = m_Persistence.getLowerMarkersAnnotation();
						m_LowerMarkerBranch = createMarkerBranch(
							m_lowerJawSphereCenterPointsInMM, 
							lowerJawMarkersAnnotation.getColor()
						);
						m_LowerMarkerBranch.setId(lowerJawMarkersAnnotation.getIdentifierId());
						m_LowerMarkerBranch.setVisible(lowerJawMarkersAnnotation.isVisible());
						m_LowerMarkerBranch.compile();
						//
						//Calculations are done, operation is done.
						fireModelChangeEvent(19, false);
						//
					} 
					catch (Exception e) {
						//Print trace for debug and operation is finished.
						e.printStackTrace(System.out);
						fireModelChangeEvent(19, false);
					}
					
						//Return to updating of view components on GUI-thread.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								fireModelChangeEvent(23);
								fireModelChangeEvent(22);
					
								//Select jaw tracking module.
								m_ImageController.selectJawTrackingModule();
							}
						});
					}
				});
			m_MarchingCubeThread.start();
		}
		else
			fireModelChangeEvent(19, false);
		
	}
	
	/**
	 * Delete existing segmentation results.
	 * Detach all the effected 3d objects.
	 * Reset data inside controller.
	 */
	public void deleteSegmentationResults() {
		m_Persistence.deleteSegmentationResults();
		detachAll();
		resetData();
	}

	/**
	 * Detach all the effected 3d objects.
	 */
	private void detachAll() {
		if (m_UpperJawBranch != null)
			m_UpperJawBranch.detachParent();
		if (m_LowerJawBranch != null)
			m_LowerJawBranch.detachParent();
		if( m_UpperMarkerBranch != null)
			m_UpperMarkerBranch.detachParent();
		if( m_LowerMarkerBranch != null)
			m_LowerMarkerBranch.detachParent();
	}
	
	public void initialize() {
		m_Persistence.loadRecords();
		fireModelChangeEvent(24);
	}
	
	public void clearData() {
		detachAll();
		m_Persistence.reset();
		
		m_UpperJawMesh = null;
		m_UpperJawBranch = null;
		m_LowerJawMesh = null;
		m_LowerJawBranch = null;
		m_UpperMarkerBranch = null;
		m_LowerMarkerBranch = null;
		
		fireModelChanges();
	}
	
	/**
	 * Loads data from the persistance layer and updates the view.
	 */
	public void resetData() {
		
		detachAll();
		
		/**
		 * UPPER JAW MODEL (data)
		 */
		Shape3D jawUpper = m_Persistence.loadJawShape3D(1);
		if(jawUpper != null)
		{
			CSurfaceOverlay upperJawMeshAnnotation = m_Persistence.getUpperJawOverlay();			
			Appearance app = RxMeshTools.createJawAppearance(upperJawMeshAnnotation.getColor());
			jawUpper.setAppearance(app);
			m_UpperJawMesh = jawUpper;
			
			/**
			 * UPPER JAW BRANCH (view)
			 */
			m_UpperJawBranch = new RxBranchGroup(jawUpper);
			m_UpperJawBranch.setId(upperJawMeshAnnotation.getId());
			m_UpperJawBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			m_UpperJawBranch.setCapability(BranchGroup.ALLOW_DETACH);
			m_UpperJawBranch.setVisible(upperJawMeshAnnotation.isVisible());
			m_UpperJawBranch.addChild(jawUpper);
			m_UpperJawBranch.compile();
		}else{
			m_UpperJawMesh = null;
			m_UpperJawBranch = null;
		}
		
		/**
		 * LOWER JAW MODEL (data)
		 */
		Shape3D jawLower = m_Persistence.loadJawShape3D(2);
		if(jawLower != null)
		{
			CSurfaceOverlay lowerJawMeshAnnotation = m_Persistence.getLowerJawOverlay();
			Appearance appLower = RxMeshTools.createJawAppearance(lowerJawMeshAnnotation.getColor());
			jawLower.setAppearance(appLower);
			m_LowerJawMesh = jawLower;
			
			/**
			 * LOWER JAW BRANCH (view)
			 */
			m_LowerJawBranch = new RxBranchGroup(jawLower);
			m_LowerJawBranch.setId(lowerJawMeshAnnotation.getId());
			m_LowerJawBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			m_LowerJawBranch.setCapability(BranchGroup.ALLOW_DETACH);
			m_LowerJawBranch.setVisible(lowerJawMeshAnnotation.isVisible());
			m_LowerJawBranch.addChild(jawLower);
			m_LowerJawBranch.compile();
			
		}else{
			m_LowerJawMesh = null;
			m_LowerJawBranch = null;
		}
		
		/**
		 * UPPER JAW MARKERS (data)
		 */
		m_upperJawSphereCenterPointsInMM = 
			m_Persistence.loadMarkerPoints(59);
		
		if(m_upperJawSphereCenterPointsInMM != null && !m_upperJawSphereCenterPointsInMM.isEmpty())
		{
			/**
			 * UPPER JAW MARKER BRANCH (view)
			 */
			CAnnotation upperJawMarkersAnnotation = m_Persistence.getUpperMarkersAnnotation();
			m_UpperMarkerBranch = createMarkerBranch(
				m_upperJawSphereCenterPointsInMM, 
				upperJawMarkersAnnotation.getColor());
			m_UpperMarkerBranch.setId(upperJawMarkersAnnotation.getIdentifierId());
			m_UpperMarkerBranch.setVisible(upperJawMarkersAnnotation.isVisible());
			m_UpperMarkerBranch.compile();
		}
		else
			m_UpperMarkerBranch = null;
		
		/**
		 * LOWER JAW MARKERS (data)
		 */
		m_lowerJawSphereCenterPointsInMM = 
			m_Persistence.loadMarkerPoints(60);
		
		if(m_lowerJawSphereCenterPointsInMM != null && !m_lowerJawSphereCenterPointsInMM.isEmpty())
		{
			/**
			 * LOWER JAW MARKER BRANCH (view)
			 */
			CAnnotation lowerJawMarkersAnnotation = m_Persistence.getLowerMarkersAnnotation();
			m_LowerMarkerBranch = createMarkerBranch(
				m_lowerJawSphereCenterPointsInMM, 
				lowerJawMarkersAnnotation.getColor());
			m_LowerMarkerBranch.setId(lowerJawMarkersAnnotation.getIdentifierId());
			m_LowerMarkerBranch.setVisible(lowerJawMarkersAnnotation.isVisible());
			m_LowerMarkerBranch.compile();
		}		
		else
			m_LowerMarkerBranch = null;
		
		
		//Notify view.
		fireModelChangeEvent(23);
		fireModelChangeEvent(22);
		
		//Update record data into cache.
		m_Persistence.loadRecords();
		fireModelChangeEvent(24);
		
		//Update measurement data into cache.
		m_Persistence.loadMeasurements();
		fireModelChangeEvent(25);
	}
	
	public void fireModelChanges () {
		fireModelChangeEvent(22);
		fireModelChangeEvent(23);
		fireModelChangeEvent(24);
		fireModelChangeEvent(25);
	}
	
	public int getSegmentationThreshold() {
		return m_SegmentationThreshold;
	}
	
	private RxBranchGroup createMarkerBranch(ArrayList<Point3d> markerPositions, Color color) {		
		RxBranchGroup markerBranch = new RxBranchGroup();
		markerBranch.setCapability(BranchGroup.ALLOW_DETACH);
				
		// Each marker is a sphere of radius 5 in millimetre scene units, placed at its center
		// point.
		for( int i = 0; i < markerPositions.size(); i++ ) {
			System.out.println("Creating a point in scene at: " + markerPositions.get(i));
			TransformGroup tg = new TransformGroup();
			Transform3D transform3d = new Transform3D();
			transform3d.setTranslation(new Vector3f(markerPositions.get(i)));
			tg.setTransform(transform3d);
			Sphere sphere = new Sphere(5.0f);
			sphere.setAppearance(createMarkerAppearance(color));
			
		    tg.addChild(sphere);	 
			markerBranch.addChild(tg);
		}

		return markerBranch;
	}
	
	/**
	 * Set color for jaw.
	 * @param id Jaw id.
	 * @param color New color for jaw.
	 */
	public void setJawColor(int id, Color color) {
		CSurfaceOverlay upper = m_Persistence.getUpperJawOverlay();
		if(upper != null && upper.getId() == id) {
			upper.setColor(color);
			m_Persistence.updateUpper2DCache();
			//Change the appearance of the mesh.
			Appearance app = RxMeshTools.createJawAppearance(color);
			m_UpperJawMesh.setAppearance(app);
			fireModelChangeEvent(22);
		}
		
		CSurfaceOverlay lower = m_Persistence.getLowerJawOverlay();
		if(lower != null && lower.getId() == id) {
			lower.setColor(color);
			m_Persistence.updateLower2DCache();
			//Change the appearance of the mesh.
			Appearance app = RxMeshTools.createJawAppearance(color);
			m_LowerJawMesh.setAppearance(app);
			fireModelChangeEvent(22);
		}
		
	}
	
	public void setMarkerColor(int id, Color color) {
		CAnnotation annotation = m_Persistence.getUpperMarkersAnnotation();
		if(annotation != null && annotation.getIdentifierId() == id) {
			//Make sure about the marker branch.
			if(m_UpperMarkerBranch != null) {
				annotation.setColor(color);
				// The branch is rebuilt and attached to the same parent, because the color is
				// baked in when the spheres are made.
				Switch parent = m_UpperMarkerBranch.getParent();
				m_UpperMarkerBranch.detachParent();
				//Rebuild the branch with the new color.
				m_UpperMarkerBranch = createMarkerBranch(
					m_upperJawSphereCenterPointsInMM, 
					annotation.getColor());
				m_UpperMarkerBranch.setId(annotation.getIdentifierId());
				m_UpperMarkerBranch.setVisible(annotation.isVisible());
				m_UpperMarkerBranch.compile();
				m_UpperMarkerBranch.attachToParent(parent);
				
				fireModelChangeEvent(23);
			}
		}
		
		annotation = m_Persistence.getLowerMarkersAnnotation();
		if(annotation != null && annotation.getIdentifierId() == id) {
			//Make sure about the marker branch.
			if(m_LowerMarkerBranch != null) {
				annotation.setColor(color);
				Switch parent = m_LowerMarkerBranch.getParent();
				m_LowerMarkerBranch.detachParent();
				//Rebuild the branch with the new color.
				m_LowerMarkerBranch = createMarkerBranch(
					m_lowerJawSphereCenterPointsInMM, 
					annotation.getColor());
				m_LowerMarkerBranch.setId(annotation.getIdentifierId());
				m_LowerMarkerBranch.setVisible(annotation.isVisible());
				m_LowerMarkerBranch.compile();
				m_LowerMarkerBranch.attachToParent(parent);
				
				fireModelChangeEvent(23);
			}
		}

	}
	
	/**
	 * Updates visibility for jaw with id.
	 * @param id Jaw id.
	 * @param visible Display jaw or not.
	 */
	public void setJawVisible(int id, boolean visible) {
		boolean update = false;
		CSurfaceOverlay upper = m_Persistence.getUpperJawOverlay();
		// An id of 0 applies to both jaws; a matching overlay with no branch loaded throws here.
		if(upper != null && (upper.getId() == id || id == 0)) {
			upper.setVisible(visible);
			m_UpperJawBranch.setVisible(visible);
			update = true;
		}
		
		CSurfaceOverlay lower = m_Persistence.getLowerJawOverlay();
		if(lower != null && (lower.getId() == id || id == 0)) {
			lower.setVisible(visible);
			m_LowerJawBranch.setVisible(visible);
			update = true;
		}
		
		if(update)
			fireModelChangeEvent(26);
	}
	
	/**
	 * Updates visibility for markers with id.
	 * @param id Marker annotation id.
	 * @param visible Display markers or not.
	 */
	public void setMarkerVisible(int id, boolean visible) {
		boolean update = false;
		CAnnotation upperAnnotation = m_Persistence.getUpperMarkersAnnotation();
		// An id of 0 applies to both marker sets.
		if(upperAnnotation != null && (upperAnnotation.getIdentifierId() == id || id == 0)) {
			upperAnnotation.setVisible(visible);
			m_UpperMarkerBranch.setVisible(visible);
			update = true;
		}
		
		CAnnotation lowerAnnotation = m_Persistence.getLowerMarkersAnnotation();
		if(lowerAnnotation != null && (lowerAnnotation.getIdentifierId() == id || id == 0)) {
			lowerAnnotation.setVisible(visible);
			m_LowerMarkerBranch.setVisible(visible);
			update = true;
		}
		
		if(update)
			fireModelChangeEvent(26);
	}
	
	/**
	 * Create sphere center points to millimeters which are used to send marker data to JawTracking when tracking.
	 * 
	 * The calculation of upper and lower jaw points is based on the knowledge that the points are in correct locations.
	 * (5 different points on upper jaw and 5 different points on lower jaw).  
	 */

	private void generateSphereCenterPointsInMM() {
		ArrayList<Point3d> upperJawPoints = new ArrayList<Point3d>();
		ArrayList<Point3d> lowerJawPoints = new ArrayList<Point3d>();
		
		//Sort points to two different point sets. Error is thrown if there are fewer than ten points.
		try {
			// If there are fewer than ten points, both lists stay empty, and later steps store
			// empty marker lists.
			sortSphereCenterPoints(upperJawPoints, lowerJawPoints);
		} catch (Exception e1) {
			System.out.println(e1.getStackTrace());
		}
		m_upperJawSphereCenterPointsInMM = 
			invertAndScaleCenterPointsVoxelToMillimeter(upperJawPoints);
		m_lowerJawSphereCenterPointsInMM = 
			invertAndScaleCenterPointsVoxelToMillimeter(lowerJawPoints);
	}
	
	/**
	 * Inverts the z axis of the given center points in voxel values and scales them to millimeter values.
	 * The given points are left unchanged.
	 * @param centerPointsInVox
	 * @return List of the converted points.
	 */
	public ArrayList<Point3d> invertAndScaleCenterPointsVoxelToMillimeter(ArrayList<Point3d> centerPointsInVox) {
	
		ArrayList<Point3d> centerPointsInMM = new ArrayList<Point3d>();
		// Copies are converted, so m_trackingCenterPointsInVox keeps its voxel values.
		for(Point3d i : centerPointsInVox) {
			// invert z and convert from voxel to millimeter values
			Point3d place = new Point3d(i);
			place.z = m_zs - place.z;
			place.scale(m_pixelSizeMM);
			centerPointsInMM.add(place);
		}
		
		return centerPointsInMM;
	}

	/**
	 * Sort center points to upper and lower jaw arraylists.
	 * Seperate comparators are used to sort rows (z-axis) of markers
	 * and columns (x-axis) of markers.
	 * 
	 * @param upperJawPoints - Array list for upper jaw marker points.
	 * @param lowerJawPoints - Array list for lower jaw marker points.
	 * @throws Exception - If there are fewer than ten points to sort.
	 */
	private void sortSphereCenterPoints(
			ArrayList<Point3d> upperJawPoints,
			ArrayList<Point3d> lowerJawPoints) throws Exception {
		
		// Exactly ten points are expected; with more, only the five lowest-z and next five are
		// used and the rest are ignored.
		if(m_trackingCenterPointsInVox.size() < 10) 
			throw new Exception("Cannot sort when less than 10 center points!");
		
		Comparator<Point3d> rows = new Comparator<Point3d>() {
		    public int compare(Point3d p1, Point3d p2) {
		        if(p1.z < p2.z)
		        {	
		        	return -1;
		        }
		        else if (p1.z > p2.z) {
		        	return 1;
		        }
		        return 0;
		    }
		};
		
		Comparator<Point3d> columns = new Comparator<Point3d>() {
		    public int compare(Point3d p1, Point3d p2) {
		        if(p1.x < p2.x)
		        {	
		        	return -1;
		        }
		        else if (p1.x > p2.x) {
		        	return 1;
		        }
		        return 0;
		    }
		};
		
		// After sorting by z, the first five points, those with the smallest z, become upper jaw
		// points; this matches isUpperTrackingPoint, which treats z below half the depth as upper.
		Collections.sort(m_trackingCenterPointsInVox, rows);
		// m_trackingCenterPointsInVox sorted with z-axis (delimiter).
		
		for(int i = 0; i < 5; i++)
		{
			// Upper jaw rows.
			upperJawPoints.add(m_trackingCenterPointsInVox.get(i));
			// Lower jaw rows
			lowerJawPoints.add(m_trackingCenterPointsInVox.get(i + 5));
		}
		
		// Each jaw's five points are then ordered by x, so both lists follow the same
		// left-to-right order.
		Collections.sort(upperJawPoints, columns);
		Collections.sort(lowerJawPoints, columns);
		// sorted with x-axis (delimiter) upper and lower arrays separately.
	}
	
	/**
	 * Gets the currently known marker points amount.
	 * @return Amount of accepted marker points.
	 */
	public int getMarkerPointCount() {
		return m_trackingCenterPointsInVox.size();
	}
	
	/**
	 * Gets the currently known marker points.
	 * @return List of accepted marker points.
	 */	
	public ArrayList<Point3d> getTrackingCenterPointsInVoxels() {
		return m_trackingCenterPointsInVox;
	}
	
	/**
	 * Gets the lower known marker center points.
	 * Inverts and scales to millimeter if needed.
	 * @return Marker2D of all lower markers centers points.
	 */
	public Markers2D getLowerTrackingCenterPoints(boolean askForSlice) {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		
		if(m_trackingCenterPointsInVox != null && !m_trackingCenterPointsInVox.isEmpty()) {
			for( Point3d  i : m_trackingCenterPointsInVox) {
				if(isUpperTrackingPoint(i) == false)
				{	
					if(askForSlice) {
						//Make full copy before scaling and z-axis inverting
						// to prevent any update to real values.
						Point3d place = new Point3d(i);
						// A copy is converted so that the stored voxel points keep their values.
						place.z = m_zs - place.z;
						place.scale((float)m_ImageController.getPixelSizeMM());
						points.add(place);
					} else
						points.add(i);
				}
			}
		}
		return new Markers2D(points, getDefaultLowerMarkerColor(), true);
	}
	
	/**
	 * Gets the upper known marker center points.
	 * Inverts and scales to millimeter if needed. 
	 * @return Marker2D of all upper markers centers points.
	 */
	public Markers2D getUpperTrackingCenterPoints(boolean markerPoints) {
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		
		if(m_trackingCenterPointsInVox != null && !m_trackingCenterPointsInVox.isEmpty()) {
			for( Point3d  i : m_trackingCenterPointsInVox) {
				if(isUpperTrackingPoint(i))
				{
					if(markerPoints) {
						//Make full copy before scaling and z-axis inverting
						// to prevent any update to real values.
						Point3d place = new Point3d(i);
						place.z = m_zs - place.z;
						place.scale((float)m_ImageController.getPixelSizeMM());
						points.add(place);
					}
					else
						points.add(i);
				}
			}
		}
		return new Markers2D(points, getDefaultUpperMarkerColor(), true);
	}
	
	/**
	 * Gets the Marker2D for lower markers.
	 * Inverts and scales the point coordinates if needed.
	 * @param millimeter Is copy done from millimeter values or let stay unchanged.
	 * @return Marker2D of lower markers.
	 */
	public Markers2D getLowerMarkerPoints(boolean millimeter) {
		CAnnotation lowerMarkersAnnotation = m_Persistence.getLowerMarkersAnnotation();
		if(m_lowerJawSphereCenterPointsInMM != null && lowerMarkersAnnotation != null) {
			ArrayList<Point3d> points = new ArrayList<Point3d>();
			double millimeterValue = 1/m_ImageController.getPixelSizeMM();
			for( Point3d  i : m_lowerJawSphereCenterPointsInMM) {
				if(millimeter) {
					//Make full copy before scaling and z-axis inverting
					// to prevent any update to real values.
					Point3d place = new Point3d(i);
					// This is the reverse of the millimetre conversion: scale first, then flip z,
					// the opposite order from invertAndScaleCenterPointsVoxelToMillimeter.
					place.scale(millimeterValue);
					place.z = (float)m_zs - place.z;
					points.add(place);
				} else
					points.add(i);
			}
			return new Markers2D(
				points, 
				lowerMarkersAnnotation.getColor(), 
				lowerMarkersAnnotation.isVisible());
		} else {
			return new Markers2D();
		}
	}
	
	public Markers2D getUpperMarkerPoints(boolean millimeter) {
		//Get information about the points.
		CAnnotation upperMarkersAnnotation = m_Persistence.getUpperMarkersAnnotation();
		
		ArrayList<Point3d> points = new ArrayList<Point3d>();
		if(m_upperJawSphereCenterPointsInMM != null && upperMarkersAnnotation != null) {
			double millimeterValue = 1/m_ImageController.getPixelSizeMM();
			for( Point3d  i : m_upperJawSphereCenterPointsInMM) {
				if(millimeter) {
					//Make full copy before scaling and z-axis inverting
					// to prevent any update to real values.
					Point3d place = new Point3d(i);
					place.scale(millimeterValue);
					place.z = (float)m_zs - place.z;
					points.add(place);
				}
				else
					points.add(i);
			}
			return new Markers2D(
				points, 
				upperMarkersAnnotation.getColor(), 
				upperMarkersAnnotation.isVisible());
		} else {
			return new Markers2D();
		}
	}
	
	public Color getUpperMarkerColor() {
		CAnnotation upperMarkersAnnotation = m_Persistence.getUpperMarkersAnnotation();
		if(upperMarkersAnnotation == null)
			return m_DefaultUpperMarkersColor;
		else
			return upperMarkersAnnotation.getColor();
	}
	
	public Color getLowerMarkerColor() {
		CAnnotation lowerMarkersAnnotation = m_Persistence.getLowerMarkersAnnotation();
		if(lowerMarkersAnnotation == null)
			return m_DefaultLowerMarkersColor;
		else
			return lowerMarkersAnnotation.getColor();
	}
	
	/**
	 * Returns the default upper marker color
	 */
	public Color getDefaultUpperMarkerColor() {
		return m_DefaultUpperMarkersColor;
	}
	
	/**
	 * Returns the default lower marker color
	 */
	public Color getDefaultLowerMarkerColor() {
		return m_DefaultLowerMarkersColor;
	}
	
	public CSurfaceOverlay getUpperJawOverlay() {
		return m_Persistence.getUpperJawOverlay();
	}
	
	public CSurfaceOverlay getLowerJawOverlay() {
		return m_Persistence.getLowerJawOverlay();
	}
	
	public CAnnotation getUpperMarkersAnnotation() {
		return m_Persistence.getUpperMarkersAnnotation();
	}
	
	public CAnnotation getLowerMarkersAnnotation() {
		return m_Persistence.getLowerMarkersAnnotation();
	}
	
	public Shape3D getUpperJawMesh() {
		return m_UpperJawMesh;
	}
	
	public Shape3D getLowerJawMesh() {
		return m_LowerJawMesh;
	}
	
	public RxBranchGroup getUpperJawBranch() {
		return m_UpperJawBranch;
	}
	
	public RxBranchGroup getLowerJawBranch() {
		return m_LowerJawBranch;
	}
	
	public RxBranchGroup getUpperMarkerBranch() {
		return m_UpperMarkerBranch;
	}
	
	public RxBranchGroup getLowerMarkerBranch() {
		return m_LowerMarkerBranch;
	}
	
	public void resetTracking() {
		m_jawTrackingInProgress = false;
	}
	
	public short[][] getLowerJawSegmentation() {
		return m_LowerJawSegmentation;
	}
	
	public short[][] getUpperJawSegmentation() {
		return m_UpperJawSegmentation;
	}
	
	public short[][] getRegionGrowLimitingVolume() {
		return m_regionGrowStartingVolume;
	}

	public void drawRegionGrowStartingVolumeSphere(Point3d p, double r, boolean erase, String cmd)
	{
		if( m_regionGrowStartingVolume == null ) {
			return;}

		drawSphere(m_regionGrowStartingVolume, p, r, erase);
		fireModelChangeEvent(14, cmd);
	}
	
	public void drawSphere(short[][] volume, Point3d center, double r, boolean erase) {
		
		if( volume == null ) 
			return;
		
		short[][] imageData = null;
		if( m_ImageController != null ) {
			imageData = m_ImageController.getData();
		}

		// The bounds are padded by one voxel below and two above to cover truncation, then clamped
		// to the volume; the end bounds are exclusive.
		int startX = Math.max(0, (int)(center.x - r - 1));
		int startY = Math.max(0, (int)(center.y - r - 1));
		int startZ = Math.max(0, (int)(center.z - r - 1));
		int endX = Math.min(m_xs, (int)(center.x + r + 2));
		int endY = Math.min(m_ys, (int)(center.y + r + 2));
		int endZ = Math.min(m_zs, (int)(center.z + r + 2));

		double r2 = r * r;

		int drawValue = (erase == true) ? 0 : 1;

		int threshold = m_SegmentationThreshold - 1;

		for( int k = startZ; k < endZ; k++ ){
			for( int j = startY; j < endY; j++ ) {for( int i = startX; i < endX; i++ ) {
				// Points exactly at distance r are left out, because the test uses "<".
				if( new Point3d(i, j, k).distanceSquared(center) < r2 ) {
					// Erasing clears voxels whatever their intensity, but drawing sets only voxels
					// above the segmentation threshold; threshold - 1 with ">" is the same as ">="
					// the setting.
					if( drawValue == 0 || imageData[k][i + m_xs * j] > threshold ) {
						volume[k][i + m_xs * j] = (short) drawValue;
					}
				}
			}}
		}
	}
	
	/**
	 *  Take a jaw tracking ball center point and try to find the real
	 *  ball center position by using sphere fitting.
	 *  
	 * @param center
	 * @param selectedFromList if true, the point is used as is without sphere fitting
	 * @return <b>true</b> value if center point was found and added
	 * <b>false</b> value if center point not found
	 */
	public boolean addSphereCenterPoint(Point3d center, boolean selectedFromList) {
				
		System.out.println(center);
		Point3d fittedSphereCenter = null;
		if(selectedFromList == false) {
			try {
				JawTrackingSphereFitting fitting = new JawTrackingSphereFitting(
					m_ImageController.getData(), 
					m_ImageController.getSizeX(), 
					m_ImageController.getSizeY(), 
					m_ImageController.getSizeZ(), 
					m_ImageController.getPixelSizeMM(), 
					m_ImageController.getPixelSizeMM(), 
					m_ImageController.getPixelSizeMM());;

				double []centerInMM = new double[3];
				centerInMM[0] = center.x*m_ImageController.getPixelSizeMM();
				centerInMM[1] = center.y*m_ImageController.getPixelSizeMM();
				centerInMM[2] = center.z*m_ImageController.getPixelSizeMM();
				// The fitter works in millimetres, so the pick is scaled up here and the result is
				// scaled back to voxels, using the same size on all three axes.
				double result[] = fitting.fitSphere(centerInMM);
	
				if( result != null ) {
					fittedSphereCenter = new Point3d();
					fittedSphereCenter.x = result[0] / m_ImageController.getPixelSizeMM();
					fittedSphereCenter.y = result[1] / m_ImageController.getPixelSizeMM();
					fittedSphereCenter.z = result[2] / m_ImageController.getPixelSizeMM();
				}
			} 
			catch(Exception e) {
				m_InfoDialog.setVisible(true);
				return false;
			}
		}
		else
			fittedSphereCenter = center;
		
		if(fittedSphereCenter != null){
			// A point closer than 10 mm to an existing point replaces it.
			double addThreshold = (10/m_ImageController.getPixelSizeMM());
			boolean exists = false;
			
			for(int index = 0; index < m_trackingCenterPointsInVox.size(); index++)
			{
				if(m_trackingCenterPointsInVox.get(index).distance(fittedSphereCenter) 
					< addThreshold) 
				{
					m_trackingCenterPointsInVox.set(index, fittedSphereCenter);
					exists = true;
					break;
				}
			}
			if(!exists) {
				// At most ten points are kept; an eleventh point that is not near an existing one
				// is rejected with false.
				if(m_trackingCenterPointsInVox.size() < 10)
					m_trackingCenterPointsInVox.add(fittedSphereCenter);
				else
					return false;
			}
			
			fireModelChangeEvent(13);
			
			return true;
		}
		
		return false;
	}

	public void regionGrowFromStoredSeedPoint(int LowerThreshold)
	{
		// The same value is used for both jaws, and the last stored seed is reused; a null seed
		// fails in regionGrow.
		m_LowerJawThreshold = LowerThreshold;
		m_UpperJawThreshold = LowerThreshold;
		regionGrow(m_LowerJawThreshold, m_UpperJawThreshold, m_regionGrowSeedPoint);
	}
	
	public void regionGrow(final int LowerThreshold, final int UpperThreshold, final Point3d seedPoint) {
		
		fireModelChangeEvent(19, true);
		
		// The segmentation arrays are replaced on this worker thread while views may still read
		// the old ones; event 19 brackets the busy state.
		new Thread(new Runnable(){
			public void run()
			{
				
				//If in LowerJaw segmentation, the limiting volume is null so let's create the limiter
				if( m_regionGrowStartingVolume == null )
				{
					m_regionGrowStartingVolume = new short[m_zs][m_xs * m_ys];	
				}
				
				m_LowerJawSegmentation = new short[m_zs][m_xs * m_ys];
				m_UpperJawSegmentation = new short[m_zs][m_xs * m_ys];
				
				m_UpperJawThreshold = UpperThreshold;
				m_LowerJawThreshold = LowerThreshold;
				
				
				m_regionGrowSeedPoint = seedPoint;
				
				// Finds the lowest slice holding any limiting-volume voxel; if the volume is all
				// zero this stays 0 and nothing is copied from above it.
				int firstNonEmptySlice = 0;
				for( int z = 0; z < m_zs; z++) {
					boolean empty = true;
					for( int i = 0; i < m_xs * m_ys; i++) {
						if( m_regionGrowStartingVolume[z][i] > 0 ) {
							empty = false;
							break;
						}
					}
					
					if( empty == false ) {
						firstNonEmptySlice = z;
						break;
					}
				}
				
				// The limiting volume is copied into the lower jaw result first, so everything
				// drawn there counts as lower jaw even where the fill cannot reach.
				for( int i = firstNonEmptySlice; i < m_zs; i++ ) {
					System.arraycopy(m_regionGrowStartingVolume[i], 0, m_LowerJawSegmentation[i], 0, m_xs * m_ys);
				}
				
				System.out.println("Found first non-empty plane at: " + firstNonEmptySlice);
				
				JTStack connectedComponentsStack = new JTStack();
				JTStackXYZ currComp = new JTStackXYZ();
				// The seed is rounded to the nearest voxel by adding 0.5 before truncating; the
				// seed must lie inside the volume or the marking below throws.
				connectedComponentsStack.push(
					(int)(seedPoint.x + 0.5), 
					(int)(seedPoint.y + 0.5), 
					(int)(seedPoint.z + 0.5));
				connectedComponentsStack.peek(currComp);
				int index = currComp.y * m_xs + currComp.x;
				// The seed is marked even if its own intensity is at or below the threshold, so
				// the fill always starts from it.
				m_LowerJawSegmentation[currComp.z][index] = 1;
				int planeSize = m_xs * m_ys;
				
				short[][] data = m_ImageController.getData();
				while ( !connectedComponentsStack.empty() ) {
					connectedComponentsStack.pop(currComp);
				    int x = currComp.x;
				    int y = currComp.y;
				    int z = currComp.z;
				    index = y * m_xs + x;
				    //SOUTH
				    if (x > 0 &&
				    		m_LowerJawSegmentation[z][index - 1] == 0 &&
				    		data[z][index - 1] > m_LowerJawThreshold) {
				   		connectedComponentsStack.push(x - 1, y, z);		
			    		m_LowerJawSegmentation[z][index - 1] = 1;
			    	}
				    //NORTH
				    if (x < m_xs - 1 &&
				    		m_LowerJawSegmentation[z][index + 1] == 0 &&
				    		data[z][index + 1] > m_LowerJawThreshold) {		    	
				    	connectedComponentsStack.push(x + 1, y, z);
				    	m_LowerJawSegmentation[z][index + 1] = 1;

				    }
				    //WEST
				    if (y > 0 &&
				    		m_LowerJawSegmentation[z][index - m_xs] == 0 &&
				    		data[z][index  - m_xs] > m_LowerJawThreshold) {				    	
				    	connectedComponentsStack.push(x, y - 1, z);
				    	m_LowerJawSegmentation[z][index - m_xs] = 1;

				    }
				    //EAST
				    if (y < m_ys - 1 &&
				    		m_LowerJawSegmentation[z][index + m_xs] == 0 &&
				    		data[z][index + m_xs] > m_LowerJawThreshold){				    	
				    	connectedComponentsStack.push(x, y + 1, z);
				    	m_LowerJawSegmentation[z][index + m_xs] = 1;

				    }
				    //Bottom
					if (	z > firstNonEmptySlice && 
							m_LowerJawSegmentation[z - 1][index] == 0 &&
							data[z - 1][index] > m_LowerJawThreshold) {
						connectedComponentsStack.push(x, y, z - 1);
						m_LowerJawSegmentation[z - 1][index] = 1;

					}
					//TOP
					if (	z < m_zs - 1 && 
							m_LowerJawSegmentation[z + 1][index] == 0 &&
							data[z + 1][index] > m_LowerJawThreshold) {
						connectedComponentsStack.push(x, y, z + 1);
						// Marking a voxel when it is pushed, not when it is popped, keeps it from
						// being pushed twice; without it the stack can grow far beyond the voxel
						// count.
						m_LowerJawSegmentation[z + 1][index] = 1;
					}
				 }

				// Upper jaw voxels are those above the threshold that the lower jaw fill did not
				// claim, so this must run after the fill finishes.
				updateUpperJawSegmentation(false);
				
				// Marker spheres are erased with a 10 mm radius so the tracking balls do not
				// become part of either jaw mesh; for example 10 / 0.2 mm gives 50 voxels.
				float sphereRadiusInPixels = (float) (10/m_pixelSizeMM);
		
				for(Point3d center : m_trackingCenterPointsInVox)
					drawSphere(m_LowerJawSegmentation, center, sphereRadiusInPixels, true);
				
				// Views are notified on the Swing thread because this work runs on a background
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
				public void run() {
						fireModelChangeEvent(16);
						fireModelChangeEvent(15);
						fireModelChangeEvent(17);
						
						fireModelChangeEvent(19, false);
					}				
				});
			}
		}).start();
	}
	
	private void updateUpperJawSegmentation(boolean notify) {
		short data[][] = m_ImageController.getData();
		for(int i = 0; i < m_zs; i++){
			for( int j = 0; j < m_xs*m_ys; j++) {
				if( data[i][j] > m_UpperJawThreshold && m_LowerJawSegmentation[i][j] == 0) {
					m_UpperJawSegmentation[i][j] = 1;
				}
				else {
					m_UpperJawSegmentation[i][j] = 0;
				}
			}
		}
		
		float sphereRadiusInPixels = (float) (10/m_pixelSizeMM);
		
		for(Point3d center : m_trackingCenterPointsInVox)
			drawSphere(m_UpperJawSegmentation, center, sphereRadiusInPixels, true);
		
		if(notify)
			fireModelChangeEvent(15);
	}
	
	public boolean doIHaveEnoughBalls() {
		// Tracking needs exactly five markers per jaw; this throws if the marker lists were never
		// loaded, and it also throws if the tracking wrapper is not initialized, which is caught
		// and gives false.
		if(m_upperJawSphereCenterPointsInMM.size() == 5 && m_lowerJawSphereCenterPointsInMM.size() == 5) {
			try {
				m_jawTrackingJNAWrapper.setMarkerPositions(m_upperJawSphereCenterPointsInMM, m_lowerJawSphereCenterPointsInMM);
				return true;
			} catch (Throwable e) {				
				System.err.println(e);
				return false;
			}
		}
		else
			return false;
	}
	
	public int initializeTracking() {
		int errcode = 0;
		try {
			
			// Setup runs only once; while a wrapper exists, later calls return 0 without doing
			// anything.
			if( m_jawTrackingJNAWrapper == null ) {
				
				String grabberIP = m_ImageController.getLocalSettingsValue(1, null);
				
				int grabberPort = m_ImageController.getLocalSettingsValue(1);
				
				// Error codes: 100 no address set, 101 no connection, 1 no sensor address or
				// unexpected error, 102 no calibration file, 3 decoding failed, 5 wrapper creation
				// failed.
				if( grabberIP == null || grabberIP.length() == 0 ) {
					return 100;
				}
				
				// test grabber connection
				
				System.out.println("Testing connection to " + grabberIP + ":" + grabberPort);
				
				String result = JawTrackingController.testConnection(grabberIP, grabberPort);
				
				System.out.println(result);
				
				// testConnection returns null on success and otherwise a message, which gives code
				// 101.
				if( result != null ) {
					System.out.println("Connection attempt to " + grabberIP + ":" + grabberPort + " failed ");
					return 101;
				}
				else
					System.out.println("Connection OK to address " + grabberIP + ":" + grabberPort);

				// connection OK

				NorreVia norreVia = new NorreVia(null, grabberIP, grabberPort);

				String jtGrabberIP = norreVia.get3DSensorIP();
				System.out.println("JawTrackingController:initializeTracking: grabberIP: " 
						+ jtGrabberIP);

				if( jtGrabberIP == null ) {
					return 1;
				}

				int jtGrabberPort = norreVia.get3DSensorJawTrackingPort();
				System.out.println("JawTrackingController:initializeTracking: grabberPort: " 
						+ jtGrabberPort);

				byte[] calibrationFileBytes = norreVia.readOpticalCameraHeadCalFile();
				String calibrationFileUTF8 = "";
				if( calibrationFileBytes == null ) {
					return 102;
				}

				try {
					calibrationFileUTF8 = new String(calibrationFileBytes, "UTF-8");
				}
				catch(Exception e) {
					return 3;
				}

				try {
					m_jawTrackingJNAWrapper = 
							new JawTrackingJNAWrapper(
									jtGrabberIP, 
									jtGrabberPort, 
									calibrationFileUTF8);
				}
				catch(Throwable T) {
					return 5;
				}

				norreVia.disconnect();
				norreVia = null;

				m_jawTrackingInProgress = true;
			}
		}
		catch (Exception e) {			
			m_jawTrackingInProgress = false;
			return 1;
		}
		
		return errcode;
	}
	
	public static String testConnection(String grabberIP, int grabberPort) {

		if( grabberIP == null || grabberIP.length() == 0 )
			return "Invalid host name";

		Socket socket = null;
		String result = null;

		try {

			socket = new Socket();

			// Both the read timeout and the connect timeout are 3 seconds.
			socket.setSoTimeout(3000);

			socket.connect(
					new InetSocketAddress(grabberIP, grabberPort), 3000 );
		} 
		catch (UnknownHostException e) {
			result = "Unknown host";
		}
		catch (SocketTimeoutException e) {
			result = "Socket timed out";
		}
		catch (NoRouteToHostException e) {
			result = "No route to host";
		}
		catch (Exception e) {
			result = e.getMessage();
			if( result == null )
				result = "Unknown Exception";
		}				
		finally {
			// The socket is only a probe; it is always closed, both on success and on failure.
			if( socket != null ) {
				try {
					socket.close();
				}
				catch(Exception e) {
					// ignored
				}
			}
		}

		return result;		
	}
	
	public void deinitializeTracking() {
		if( m_jawTrackingJNAWrapper != null ) {
			m_jawTrackingJNAWrapper.deinitialize();
			m_jawTrackingJNAWrapper = null;		
		}
		m_jawTrackingInProgress = false;
	}

	public JawTrackingJNAWrapper getJNAWrapper() {
		return m_jawTrackingJNAWrapper;
	}
	
	public boolean isTracking() {
		return m_jawTrackingInProgress;
	}
	
	public int getDummyTransformations(double[] unusedMeshToMesUnitTransformation,
			double[] sp_transform) {
		
		Matrix4d meshToMRIUnitTransform = new Matrix4d();
		Matrix4d jawTrackingToMeshTransform = new Matrix4d();
		meshToMRIUnitTransform.setIdentity();
		jawTrackingToMeshTransform.setIdentity();
		// Simulated motion: rotations swing around a 5 degree offset at 0.5 Hz and its multiples,
		// and the translation swings between 0 and -10 along z.
		double T = System.currentTimeMillis() * 0.001; // Time in secs
		double f = 0.5;
		double w = 2.0 * Math.PI * f;
		double maxRotDeg = 5.0; // 5 degrees
		double maxRotRad = ((maxRotDeg / 360.0) * (2.0 * Math.PI)); // 5+- degrees in radians
		jawTrackingToMeshTransform.rotX((0.5*Math.sin(w * T) * maxRotRad) + maxRotRad);
		jawTrackingToMeshTransform.rotY((1.0*Math.sin(2.0*w * T) * maxRotRad) + maxRotRad);
		jawTrackingToMeshTransform.rotZ((0.7*Math.sin(1.0/2.0 * w * T) * maxRotRad) + maxRotRad);
		jawTrackingToMeshTransform.setTranslation(new Vector3d(0.0,0.0,-5.0f -5.0f*Math.sin(T * w)));
		
		// Both matrices are written row-major into arrays of 16 elements.
		for( int col = 0; col < 4; col++ ) {
			for( int row = 0; row < 4; row++ ) {
				unusedMeshToMesUnitTransformation[col + row*4] =  meshToMRIUnitTransform.getElement(row, col);
				sp_transform[col + row*4] = 	jawTrackingToMeshTransform.getElement(row, col);
			}
		}		
		
		
		try {
			Thread.sleep(60);  // 60 ms pause, roughly 16 Hz
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return 0;
		
	}
	
	@Override
	public void imageChangePerformed(ImageChangeEvent e) {
		if( e.getSource() instanceof ImageController ) {
			ImageController controller = (ImageController) e.getSource();
			int type = e.getID();
			// Event type 2 loads new volume dimensions, so the sized buffers are dropped and data
			// is reloaded; type 3 clears everything.
			if( type == ImageChangeEvent.OPEN_IMAGE ) {
				m_xs = controller.getSizeX();
				m_ys = controller.getSizeY();
				m_zs = controller.getSizeZ();
				m_pixelSizeMM = controller.getPixelSizeMM();			
				m_UpperJawSegmentation = m_LowerJawSegmentation = m_regionGrowStartingVolume = null;
				resetData();

			} else if( type == ImageChangeEvent.CLEAR_IMAGE ) {
				clearData();
			}
		}
	}
	
	@Override
	public void sliceChangePerformed(SliceChangeEvent e) {
		int type = e.getID();
		
		boolean change = e.getChangeState();
		
		if( type == SliceChangeEvent.FOCUS_CHANGE 
			|| type == SliceChangeEvent.REGENERATE ) {
			fireModelChangeEvent(18, change);
		}
		
		// These slice events make cached projections stale, so the cache is emptied before redraw.
		if( type == SliceChangeEvent.CUBE_TURNED 
			|| type == SliceChangeEvent.DEFAULT_STATE ) {
			m_Persistence.emptyAllProjectionCache();
			fireModelChangeEvent(18, change);
		}
	}
	
	/**
	 * Creates appearance for the marker spheres.
	 * Base is everything else same except the color of sphere.
	 * @param color - Color to be used in the marker sphere.
	 * @return Appearance of the sphere.
	 */
	private Appearance createMarkerAppearance(Color color){
		Appearance app = new Appearance();
		
		Color3f ecolor = new Color3f(color);
		Material mat = new Material();
		mat.setDiffuseColor(ecolor);
		mat.setSpecularColor(ecolor);
		mat.setShininess(0.5f);
		app.setMaterial(mat);
		
		
		return app;
	}

	public void generateLowerJawMesh(Color color) {
		
		MarchingCubes surface = new MarchingCubes(false, null);
		
		// The mesh is built at half resolution with doubled voxel spacing, so vertex coordinates
		// are still in millimetres.
		surface.GenerateSurface(
			downsample(m_LowerJawSegmentation, m_xs, m_ys, m_zs), 
			(short) 4,  
			m_xs/2,  
			m_ys/2,  
			m_zs/2,
			0, m_xs/2, 0, m_ys/2, 0, m_zs/2, 
			(float) m_pixelSizeMM*2, 
			(float) m_pixelSizeMM*2, 
			(float) m_pixelSizeMM*2
		);
		
		int[] indices = surface.getCopyOfIndices();
		Point3f[] verts = surface.getCopyOfVertices(); 
		// The persisted jaw uses the default lower color even when another color is given for the
		// view.
		m_Persistence.addJaw(
			verts, 
			indices, 
			m_DefaultLowerJawColor, 
			2);
		
		//Create jaw mesh. (view)
		Shape3D jaw = new Shape3D();
		Appearance app = RxMeshTools.createJawAppearance(color);
		jaw.setAppearance(app);
		//Add necessary capabilities
		jaw.setCapability(Shape3D.ENABLE_COLLISION_REPORTING);
		jaw.setCapability(Shape3D.ENABLE_PICK_REPORTING);
		jaw.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		//Create geometry from model.
		jaw.setGeometry(surface.getShape3D(1.0f));
		//Delete surface, we don't need the data anymore.
		surface.DeleteSurface();
		//
		int newId = getNewId();
		jaw.setName(String.valueOf(newId));
		//Store to controller for viewing.
		m_LowerJawMesh = jaw;
		m_LowerJawBranch = new RxBranchGroup(jaw);
		//Add necessary capabilities
		m_LowerJawBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_LowerJawBranch.setCapability(BranchGroup.ALLOW_DETACH);
		//Add mesh to the mesh-branch.
		m_LowerJawBranch.addChild(jaw);       	
		//Make sure jaw is visible at start.
		m_LowerJawBranch.setVisible(true);
		//Attach id
		m_LowerJawBranch.setId(newId);
		//Compile branch group
		m_LowerJawBranch.compile();
	}
	
	/**
	 * Downsamples 3D volume to half of its size.
	 * Each output voxel is the sum of a 2x2x2 block.
	 * @param data Original data
	 * @param xs Length of x-axis.
	 * @param ys Length of y-axis.
	 * @param zs Length of z-axis.
	 * @return Downsampled matrix.
	 */
	short[][] downsample(short data[][], int xs, int ys, int zs) {
		
		int newXS = xs / 2;
		int newYS = ys / 2;
		int newZS = zs / 2;
		
		short newData[][] = new short[newZS][newXS * newYS];
		
		for( int z = 1; z < newZS - 1; z++ ) {
			for( int y = 0; y < newYS; y++ ) {
				for( int x = 0; x < newXS; x++ ) {
					
					int oldIndex = y * 2 * xs + x * 2;
					
					// Each output value is the sum of eight binary voxels, from 0 to 8, so the
					// surface level 4 passed below sits halfway, where half the block is inside.
					short val = (short) (
						  data[2 * z][oldIndex] 
						+ data[2 * z][oldIndex + 1] 
						+ data[2 * z][oldIndex + xs] 
						+ data[2 * z][oldIndex + xs + 1] 
					   	  + data[2 * z + 1][oldIndex] 
						+ data[2 * z + 1][oldIndex + 1] 
						+ data[2 * z + 1][oldIndex + xs] 
						+ data[2 * z + 1][oldIndex + xs + 1]
					);
				
					newData[z][y * newXS + x] = val;
				}
			}
		}
		return newData;
	}
	
	public void generateUpperJawMesh(Color color) {
				
		MarchingCubes surface = new MarchingCubes(false, null);
		surface.GenerateSurface(
			downsample(m_UpperJawSegmentation, m_xs, m_ys, m_zs), 
			(short) 4,  
			m_xs/2,  
			m_ys/2,  
			m_zs/2,
			0, m_xs/2, 0, m_ys/2, 0, m_zs/2, 
			(float) m_pixelSizeMM*2, 
			(float) m_pixelSizeMM*2, 
			(float) m_pixelSizeMM*2
		);
		
		Point3f verts[] = surface.getCopyOfVertices();
		int indices[] = surface.getCopyOfIndices();
		m_Persistence.addJaw(
			verts, 
			indices, 
			m_DefaultUpperJawColor, 
			1);
		
		//Create jaw mesh.
		Shape3D jaw = new Shape3D();
		Appearance app = RxMeshTools.createJawAppearance(color);
		jaw.setAppearance(app);
		//Add necessary capabilities
		jaw.setCapability(Shape3D.ENABLE_COLLISION_REPORTING);
		jaw.setCapability(Shape3D.ENABLE_PICK_REPORTING);
		jaw.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		//Create geometry from model.
		jaw.setGeometry(surface.getShape3D(1.0f));
		//Delete surface, we don't need the data anymore.
		surface.DeleteSurface();
		//Store to controller for viewing.
		m_UpperJawMesh = jaw;
		m_UpperJawBranch = new RxBranchGroup(jaw);
		//Add necessary capabilities
		m_UpperJawBranch.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		m_UpperJawBranch.setCapability(BranchGroup.ALLOW_DETACH);
		//Add mesh to the mesh-branch.
		m_UpperJawBranch.addChild(jaw);       	
		//Make sure jaw is visible at start.
		m_UpperJawBranch.setVisible(true);
		//Compile branch group
		m_UpperJawBranch.compile();
	}
	
	/**
	 * Get lower jaw threshold used in tracking jaw segmentation region grow.
	 * @return Threshold value.
	 */
	public int getLowerJawRegionGrowThreshold() {
		return m_LowerJawThreshold;
	}
	
	/**
	 * Get upper jaw threshold used in tracking jaw segmentation region grow.
	 * @return Threshold value.
	 */
	public int getUpperJawRegionGrowThreshold() {
		return m_UpperJawThreshold;
	}
	
	public void addRecord(Record r) {
		m_Persistence.addRecord(r);
		fireModelChangeEvent(24);
	}
	
	public ArrayList<Record> getRecords() {
		return m_Persistence.getRecords();
	}
	
	public boolean hasRecords() {
		ArrayList<Record> records = m_Persistence.getRecords();
		if( records != null && records.size() > 0 )
			return true;
		else
			return false;
	}
	
	public void deleteRecords(Vector<Integer> indices) {
		if( m_Persistence.deleteRecords(indices) ) {
			fireModelChangeEvent(24);
		}
	}

	/**
	 * Creates a limiting volume cut image by cutting with the given cutting plane.
	 * @param cubeOrientation Orientation of the cutting array.
	 * @param width Width of the output image
	 * @param height Height of the output image
	 * @return Cutted image.
	 */
	public BufferedImage getLimitingVolumeCutImage(
			Object parent,
			CubeOrientation cubeOrientation,
			int width,
			int xMultiplier,
			int height,
			int yMultiplier,
			int slice,
			int slideBetween
		)
	{
		if( m_regionGrowStartingVolume == null )
			return null;
		
		Vector3d widthVec = cubeOrientation.getWidthVec(parent);
		Vector3d heightVec = cubeOrientation.getHeightVec(parent);
		Vector3d baseVec = cubeOrientation.getBaseVec(parent);
		
		Vec3 xStep = (new Vec3(widthVec.x, widthVec.y, widthVec.z)).scale(xMultiplier);
		Vec3 yStep = (new Vec3(heightVec.x, heightVec.y, heightVec.z)).scale(yMultiplier);
		Vec3 zStep = new Vec3(baseVec.x, baseVec.y, baseVec.z);

		// The start is the plane center moved back by half the width and half the height, and
		// moved along the base direction by slideBetween minus half the slice.
		Vec3 start = 
			(new Vec3(cubeOrientation.getCenter(parent)))
				.add(xStep.scale(-width * 0.5))
				.add(yStep.scale(-height * 0.5))
				.add(zStep.scale(-slice * 0.5))
				.add(zStep.scale(slideBetween));
		
		Vector3d start3d = new Vector3d();
		// Moving the start by half a voxel lines up with the +0.5 rounding in isInside.
		start3d.x = start.x - 0.5;
		start3d.y = start.y - 0.5;
		start3d.z = start.z - 0.5;
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

		DataBufferByte dataBuffer = (DataBufferByte) image.getRaster().getDataBuffer();
		byte[] data = dataBuffer.getData();
		
		getSlicePixels(
			start3d,
			xStep,
			width, 
			yStep,
			height,
			m_regionGrowStartingVolume,
			data,
			m_LimitingVolumeRGB
		);

		return image;
	}
	
	/**
	 * Creates a lower jaw segmentation volume cut image by cutting with the given cutting plane.
	 * @param cutOrientation Orientation of the cutting array.
	 * @param width Width of the output image
	 * @param height Height of the output image
	 * @return Cutted image.
	 */
	public BufferedImage getLowerJawSegmentationCutImage(
			Object parent, 
			CubeOrientation cutOrientation,
			int width,
			int xMultiplier,
			int height,
			int yMultiplier,
			int slice,
			int slideBetween
		) {
				
		if( m_LowerJawSegmentation == null ) {
			return null;
		}
		
		Vector3d widthVec = cutOrientation.getWidthVec(parent);
		Vector3d heightVec = cutOrientation.getHeightVec(parent);
		Vector3d baseVec = cutOrientation.getBaseVec(parent);
		
		Vec3 xStep = (new Vec3(widthVec.x, widthVec.y, widthVec.z)).scale(xMultiplier);
		Vec3 yStep = (new Vec3(heightVec.x, heightVec.y, heightVec.z)).scale(yMultiplier);
		Vec3 zStep = new Vec3(baseVec.x, baseVec.y, baseVec.z);

		Vec3 start = 
			(new Vec3(cutOrientation.getCenter(parent)))
				.add(xStep.scale(-width * 0.5))
				.add(yStep.scale(-height * 0.5))
				.add(zStep.scale(-slice * 0.5))
				.add(zStep.scale(slideBetween));
		
		Vector3d start3d = new Vector3d();
		start3d.x = start.x - 0.5;
		start3d.y = start.y - 0.5;
		start3d.z = start.z - 0.5;
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		DataBufferByte dataBuffer = (DataBufferByte) image.getRaster().getDataBuffer();
		byte[] data = dataBuffer.getData();
		
		getSlicePixels(
			start3d,
			xStep,
			width, 
			yStep,
			height,
			m_LowerJawSegmentation,
			data,
			m_LowerJawVolumeRGB
		);

		return image;		
		
	}
	/**
	 * Creates an upper jaw segmentation volume cut image by cutting with the given cutting plane.
	 * @param cutOrientation Orientation of the cutting array.
	 * @param width Width of the output image
	 * @param height Height of the output image
	 * @return Cutted image.
	 */
	public BufferedImage getUpperJawSegmentationCutImage(
			Object parent,
			CubeOrientation cutOrientation,
			int width,
			int xMultiplier,
			int height,
			int yMultiplier,
			int slice,
			int slideBetween
		) {
		
		if( m_UpperJawSegmentation == null ) {
			return null;
		}
		
		Vector3d widthVec = cutOrientation.getWidthVec(parent);
		Vector3d heightVec = cutOrientation.getHeightVec(parent);
		Vector3d baseVec = cutOrientation.getBaseVec(parent);
		
		Vec3 xStep = (new Vec3(widthVec.x, widthVec.y, widthVec.z)).scale(xMultiplier);
		Vec3 yStep = (new Vec3(heightVec.x, heightVec.y, heightVec.z)).scale(yMultiplier);
		Vec3 zStep = new Vec3(baseVec.x, baseVec.y, baseVec.z);

		Vec3 start = 
			(new Vec3(cutOrientation.getCenter(parent)))
				.add(xStep.scale(-width * 0.5))
				.add(yStep.scale(-height * 0.5))
				.add(zStep.scale(-slice * 0.5))
				.add(zStep.scale(slideBetween));
		
		Vector3d start3d = new Vector3d();
		start3d.x = start.x - 0.5;
		start3d.y = start.y - 0.5;
		start3d.z = start.z - 0.5;
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		DataBufferByte dataBuffer = (DataBufferByte) image.getRaster().getDataBuffer();
		byte[] data = dataBuffer.getData();
		
		getSlicePixels(
			start3d,
			xStep,
			width, 
			yStep,
			height,
			m_UpperJawSegmentation,
			data,
			m_UpperJawVolumeRGB
		);

		return image;
		
	}
	
	/**
	 * Creates a projection of an upper and lower jaw meshes to a given cutting plane.
	 * @param cubeOrientation Orientation of the cutting array.
	 * @param plane ID of the cutting plane.
	 * @param slice The slice which is to be cutted.
	 * @return List of projections.
	 */
	public Vector<STLImplant2D> getPlaneSegmentationProjection(
			CubeOrientation cubeOrientation,
			String plane,
			int slice)
	{
		
		Vector<STLImplant2D> projections = new Vector<STLImplant2D>();
		
		// Both meshes must exist; if either is missing, no projection is returned.
		if( m_UpperJawMesh == null || m_LowerJawMesh == null) {
			return projections;
		}
		
		CSurfaceOverlay upperJawAnnotation = m_Persistence.getUpperJawOverlay();
		CSurfaceOverlay lowerJawAnnotation = m_Persistence.getLowerJawOverlay();
		if(	upperJawAnnotation == null ||
			lowerJawAnnotation == null) { 
			return projections;
		}
				
		int zoomFactor = 0;
			
		int[] planeDimensions = cubeOrientation.getDimensions(plane);
		int xSize = m_ImageController.getSizeX(zoomFactor);
		int ySize = m_ImageController.getSizeY(zoomFactor);
		int zSize = m_ImageController.getSizeZ(zoomFactor);
		
		double pixelSize = m_ImageController.getPixelSizeMM();
		
		Vec3[] cubeCutPlane = cubeOrientation.getPlane(plane, slice);
		String planeSlice = String.valueOf(slice);
		
		//Create upper jaw projection.
		if(upperJawAnnotation.isVisible()) {
			
			//Check cache for created projection from upper jaw shape.
			STLImplant2D upperJawProjection = m_Persistence.getUpperProjection(plane, planeSlice);
			// Projections are cached by plane and slice; a color change must update the cache, as
			// setJawColor does.
			if(upperJawProjection == null) {
				//Create projection.
				upperJawProjection = 
					new STLImplant2D(
						new Color(upperJawAnnotation.getSurfaceOverlay().getColor()),
						upperJawAnnotation.getId(),
						true,
						false,
						4
					);
				upperJawProjection.lockMovement(true);
				
				upperJawProjection.setDataDimensions(
					planeDimensions[0], 
					planeDimensions[1], 
					-1);
					
				upperJawProjection.setVisible(upperJawAnnotation.isVisible());
				
				Transform3D unity = new Transform3D();
				upperJawProjection.addPoints(RxMathTools3D.calculateIntersectionPathOfPlaneAndShape(
					m_Persistence.getUpperShape3DCalcCache(), 
					m_UpperJawMesh, 
					unity, 
					pixelSize, //transform from mesh units to MRI units, 
					cubeCutPlane[1], 
					cubeCutPlane[2], 
					cubeCutPlane[3], 
					cubeCutPlane[0], 
					xSize, 
					ySize, 
					zSize));
				
				m_Persistence.addUpperProjection(plane, planeSlice, upperJawProjection);
			}
			if(upperJawProjection != null) {
				projections.add(upperJawProjection);
			}
		}
		
		//Create lower jaw projection.
		if(lowerJawAnnotation.isVisible()) {
			
			//Check cache for created projection from lower jaw shape.
			STLImplant2D lowerJawProjection = m_Persistence.getLowerProjection(plane, planeSlice);
			if(lowerJawProjection == null) {
				//Create projection.
				lowerJawProjection = 
					new STLImplant2D(
						new Color(lowerJawAnnotation.getSurfaceOverlay().getColor()),
						lowerJawAnnotation.getId(),
						true,
						false,
						4
					);
				lowerJawProjection.lockMovement(true);
				
				lowerJawProjection.setDataDimensions(
					planeDimensions[0], 
					planeDimensions[1], 
					-1);
					
				lowerJawProjection.setVisible(lowerJawAnnotation.isVisible());
				
				Transform3D unity = new Transform3D();
				lowerJawProjection.addPoints(RxMathTools3D.calculateIntersectionPathOfPlaneAndShape(
					m_Persistence.getLowerShape3DCalcCache(), 
					m_LowerJawMesh, 
					unity, 
					pixelSize, //transform from mesh units to MRI units, 
					cubeCutPlane[1], 
					cubeCutPlane[2], 
					cubeCutPlane[3], 
					cubeCutPlane[0], 
					xSize, 
					ySize, 
					zSize));
				
				m_Persistence.addLowerProjection(plane, planeSlice, lowerJawProjection);
			}
			if(lowerJawProjection != null) {
				projections.add(lowerJawProjection);
			}
		}
		
		return projections;
	}
	
	public byte[] getSlicePixels(
			final Vector3d position, 
			final Vec3 vx, 
			final int xres, 
			final Vec3 vy, 
			final int yres,
			final short[][] data,
			byte imageData[],
			byte[] color)
	{
		byte r = color[0];
		byte g = color[1];
		byte b = color[2];	
		
		int imageIndex = 0;
		
		for( int y = 0; y < yres; y++ ) {
			
			double X = position.x;
			double Y = position.y;
			double Z = position.z;
			
			for( int x = 0; x < xres; x++ ) {
			
			    // Jump to next point
			    X += vx.x;
			    Y += vx.y;
			    Z += vx.z;
			    			    
			    if( isInside(data, m_xs, m_ys, m_zs, X, Y, Z ) ) {
			    	// Pixels outside the volume stay fully transparent; inside pixels are written
			    	// in ABGR order with alpha 0x7f, half opaque.
			    	imageData[imageIndex] = (byte) 0x7f;
			    	imageData[imageIndex + 1] = r;
			    	imageData[imageIndex + 2] = g;
			    	imageData[imageIndex + 3] = b;		    	
				}
			    imageIndex += 4;
			}
			// The caller's position vector is moved one row each time, so it is changed when this
			// returns.
			position.x += vy.x;
			position.y += vy.y;
			position.z += vy.z;
		}
		
		return imageData;
	}

	/**
	 * Checks if given coordinates are inside the 3D volume array.
	 * @param dat 3D volume array.
	 * @param xs Volume dimension.
	 * @param ys Volume dimension.
	 * @param zs Volume dimension.
	 * @param X X value to be checked
	 * @param Y Y value to be checked
	 * @param Z Z value to be checked
	 * @return Inside or not in volume.
	 */
	public boolean isInside(
			short dat[][], 
			int xs, int ys, int zs,
			double X,
			double Y,
			double Z
	)
	{
		// The bounds are one short of each size so that rounding by +0.5 below still stays inside
		// the array.
		if( X < 0 || Y < 0 || Z < 0 || X >= (xs - 1) || Y >= (ys - 1) || Z >= (zs - 1) ) {
			return false;}        

		return (dat[(int)(Z+0.5)][(int)(Y+0.5) * xs + (int)(X+0.5)] > 0) ? true : false;		
	}
	
	/**
	 * Check whether given point on upper or lower side of the jaw.
	 * This is determined so that whole volume is split vertically to two.
	 * Upper jaw is the top side.
	 * Lower jaw is the below side.
	 * @param value - Point3d to be checked.
	 * @return <b>true</b> point is upper jaw marker point
	 * <b>false</b> point is lower jaw marker point
	 */
	public boolean isUpperTrackingPoint(Point3d value) {
		// Upper and lower are split at half the volume depth in voxel z; a point exactly at the
		// middle counts as lower.
		return value.z < (m_zs * 0.5);
	}
	
	public void addMeasurement(SurfaceMeasurement measurement) {
		m_Persistence.addMeasurement(measurement);
		fireModelChangeEvent(25);
	}
	
	public void deleteMeasurements(Vector<Integer> indices) {
		if(m_Persistence.deleteMeasurements(indices)) {
			fireModelChangeEvent(25);
		}
	}

	public void deleteAllMeasurements() {
		if(m_Persistence.deleteAllMeasurements()) {
			fireModelChangeEvent(25);
		}
	}
	
	public ArrayList<SurfaceMeasurement> getMeasurements() {
		return m_Persistence.getMeasurements();
	}
	
	public boolean hasMeasurements() {
		return m_Persistence.hasMeasurements();
	}
	
	public String generateMeasurementName(int nextMeasurementID) {
		return m_Persistence.generateMeasurementName(nextMeasurementID);
	}
	
	public int getLowerSurfaceOverlayIds() {
		// These throw if no jaw overlay is loaded.
		return m_Persistence.getLowerJawOverlay().getId();
	}
	public int getUpperSurfaceOverlayIds() {
		return m_Persistence.getUpperJawOverlay().getId();
	}

	public int[] getSurfaceOverlayIds() {
		
		int[] ids = new int[2];
		ids[0] = m_Persistence.getUpperJawOverlay().getId();
		ids[1] = m_Persistence.getLowerJawOverlay().getId();
		return ids;
	}

	/**
	 * Holds a marker point list with its color and visibility; the no-argument form has no points
	 * list, a null color and is not visible.
	 */
	public class Markers2D
	{
		private ArrayList<Point3d> m_Markers = new ArrayList<Point3d>();
		private Color m_Color;
		private boolean m_Visible;
	
		public Markers2D(ArrayList<Point3d> m_MarkerPoints, Color color, boolean visible) {
			// The list is stored without copying, so it may be the controller's own live points.
			m_Markers = m_MarkerPoints;
			m_Color = color;
			m_Visible = visible;
		}
		
		public Markers2D() {
			//Nothing to construct.
		}
		
		public ArrayList<Point3d> getMarkers() {
			return m_Markers;
		}
		
		public Color getColor() {
			return m_Color;
		}
		
		public boolean isVisible() {
			return m_Visible;
		}
	}
}
