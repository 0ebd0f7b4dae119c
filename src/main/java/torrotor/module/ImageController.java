/*
 * Holds two voxel cubes, index 0 for the master image and index 1 for a second image used by the
 * compare and superimpose views, and connects them to the imaging server proxy, the module and the
 * UI listeners. Most queries forward to the master cube. Views, annotations, nerves, implants,
 * panoramic curves and numbered attributes are written into the master CImage; updateCurrentImage
 * and updateImage then send dirty images to the server. Overlays, image groups and binary files go
 * to the server directly through m_ImagingProxy. Renderer settings are kept in fields and per-user
 * defaults in the settings delegator, and registered ImageChangeListeners are told of changes
 * through fireImageChangeEvent. The orientation arrays are created lazily by their getters, and
 * those getters must run before the reset methods or updateSliceOffsets.
 */
package torrotor.module;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.SettingsDelegator;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.implant.ImplantModel;
import torrotor.implant.OverlayModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.ProfaceObjectBrowserGroup;
import torrotor.ui.STLImportDialog;
import torrotor.ui.Vec3;
import torrotor.ui.VoxelCube;
import torrotor.viewer.P3DViewer;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.PseudoColors;
import sellemex.types.CAbutmentLib;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.Record;
import sellemex.types.VolumePosition;
import sellemex.typesg.Abutment;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;
import sellemex.typesg.Overlay;
import sellemex.typesg.View3d;

import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Builds on DatabaseController, whose m_ImagingProxy, m_ParentFrame and DBConnection() are used
 * throughout. Per-cube methods index m_VoxelCubes directly, so a cube id other than 0 or 1 fails
 * on the array unless a length check guards the method.
 */
public class ImageController extends DatabaseController {

	/**
	 * View type codes stored with each CView3d. addVoxelCubeView replaces existing views only for
	 * the explorer, panoramic, section, TMJ and superimpose types.
	 * removePanoramaRelatedVoxelCubeViews parses the names of user, annotation, panoramic and
	 * section views.
	 */
	public static final int VIEW_USER = 1;
	public static final int VIEW_EXPLORER = 2;
	public static final int VIEW_PANORAMIC = 3;	
	
	public static final int VIEW_SECTION = 5;
	public static final int VIEW_TMJ = 6;
	public static final int VIEW_ANNOTATION = 4;
	public static final int VIEW_RADIOLOGY = 7;
	public static final int VIEW_PLANAR_SUB_X = 8;
	public static final int VIEW_PLANAR_SUB_Y = 9;
	public static final int VIEW_PLANAR_SUB_Z = 10;
	public static final int VIEW_SUPERIMPOSE = 11;
	public static final int VIEW_SUPERIMPOSE_SUB_IMAGE_VIEW = 12;	
	public static final int VIEW_CENTRIC = 13;
	
	/**
	 * Overlay type codes. getOverlays(int,int) and updateOverlays treat the two soft tissue codes,
	 * 0 and 3, as one family, while OVERLAY_TYPE_PROFACE overlays are tied to their source image
	 * through pfImageID.
	 */
	public static final int OVERLAY_TYPE_PROFACE		= 1;
	public static final int OVERLAY_TYPE_SOFT_TISSUE	= 0;
	public static final int OVERLAY_TYPE_SOFT_TISSUE_OUTLINE	= 3;
	
	public static final int OVERLAY_TYPE_UPPER_JAW		= 5;
	public static final int OVERLAY_TYPE_LOWER_JAW		= 6;

	/**
	 * User whose person ID is stamped as updatedBy on attributes and overlays, with 0 written when
	 * it is null; getUserId reads the module's user instead.
	 */
	protected CUser            m_CUser;

	/**
	 * Slot 0 holds the master volume and slot 1 the compare or superimpose volume. Both cubes
	 * exist from construction, so an empty cube is detected through dataAvailable() or a null
	 * CImage, never through a null slot.
	 */
	private VoxelCube[] m_VoxelCubes = new VoxelCube[2];

	protected EventListenerList m_EventListeners = new EventListenerList();
	
	/**
	 * Renderer window settings on the 0..4095 scale of the 4096-entry renderer table: brightness
	 * is the window centre and contrast its width, as updateRendLookupTable uses them.
	 */
	protected int m_RendBrightness = 2048;
	protected int m_RendContrast	= 2048;
	protected int m_RendMode		= 2;
	protected double         m_RendGamma	 	 = 1.0;
	
	/**
	 * Renderer camera pose; setDefaultRendValues resets it to rotation -PI/2, no tilt or roll, cut
	 * -0.8, scale 1 and zero translation.
	 */
	protected double         m_RendRotation  = 0;
	protected double         m_RendTilt	 	= 0;
	protected double         m_RendRoll	  	= 0;
	protected double         m_RendCut		= -0.4;
	protected double         m_RendScale	  	= 1.0;
	
	/**
	 * Allocated on first use by getRendLookupTable or updateRendLookupTable; after that the same
	 * array is passed to VoxelCube.calcLut16 on every update.
	 */
	protected short m_RendLookupTable[];
	public static final int		SLIDER_SCALE = 16;
	protected Vector3d                m_RendTranslation  = new Vector3d();	
	
	/**
	 * Plain values held for the renderer UI; setDefaultLevels reloads m_Sharpen from the local
	 * settings.
	 */
	protected int m_Sharpen;
	protected int m_Transparency = 123;
	protected int m_MinThreshold = 1; 
	
	private boolean 		   m_RenderingEnabled;
	
	/**
	 * Module that supplies the user, the patient, the CT image list, cached previews, licensing
	 * and image reading used here.
	 */
	private Img3DModule        m_Module;	
	private CrossCubeOrientation[] m_ExplorerOrientations;
	private CubeOrientation[]      m_PanoramicOrientations;
	private CrossCubeOrientation[] m_CompareOrientations;
	
	/**
	 * Source and store of the per-user defaults read by the getDefault* methods.
	 */
	private SettingsDelegator m_SettingsDelegator;

	/**
	 * Soft tissue overlay per cube, filled by updateSoftTissueOverlay or setSoftTissueOverlay and
	 * written back by updateOverlays.
	 */
	private Overlay[] m_SoftTissueOverlays = new Overlay[2];

	/**
	 * Renderer threshold and transparency per cube, indexed by cube id 0 or 1.
	 */
	protected int[] m_RendThreshold = {1250, 1250};	
	protected int[] m_RendTransparency = {2, 2};
	
	/**
	 * Browser elements keyed by overlay ID. The map is null until createProfaceElements runs and
	 * is emptied by clearProfaceElements.
	 */
	private HashMap<Integer, ProfaceObjectBrowserGroup.ProfaceElement> m_ProfaceElements = null;
	
	/**
	 * Groups loaded for the master image by findCurrentImageGroup. m_CurrentImageGroup is the
	 * group whose master is the cube 0 image, or the one created when a second image is loaded
	 * without any group.
	 */
	private LinkedList<CImageGroup> m_ImageGroups 			= null;
	private CImageGroup m_CurrentImageGroup 				= null;
	
	/**
	 * Pseudo colour table for compare mode, kept apart from the per-image tables that
	 * getPseudoColors returns.
	 */
	private Color[] m_ComparePseudoColors 					= PseudoColors.getDefaultPseudoColors(1);
	private Point2D[] m_ComparePseudoPoints 				= PseudoColors.getDefaultPseudoPointsFor3D();	
	
	/**
	 * Both cubes are created empty here; image data arrives later through setCImage.
	 */
	public ImageController(JFrame frame,
						   IImagingProxy imagingProxy,
						   IBaseProxy baseProxy,
						   CUser cUser,
						   boolean renderingEnabled,
						   SettingsDelegator settingsDelegator,
						   Img3DModule module)
	{
		super(frame,imagingProxy,baseProxy);
		m_VoxelCubes[0]   = new VoxelCube();
		m_VoxelCubes[1]   = new VoxelCube();
		m_CUser = cUser;
		m_RenderingEnabled = renderingEnabled;
		m_Module = module;
		m_SettingsDelegator = settingsDelegator;
	}
	
	/**
	 * Takes the person ID from the module's user, not from m_CUser, and returns 0 when the user or
	 * its person is missing.
	 */
	public int getUserId()
	{
		CUser cu = m_Module.getCUser();
		if( cu != null)
		{
			CPerson cp= cu.getCPerson();
			if( cp != null)
			{
				return cp.getPersonID();
			}
		}
		return 0;
	}

	public boolean imageAvailable()
	{
		if(m_VoxelCubes[0] != null && m_VoxelCubes[0].dataAvailable() )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Only an empty cube yields false; an id past the second cube throws instead.
	 */
	public boolean imageAvailable(int cubeId)
	{
		if(m_VoxelCubes[cubeId] != null && m_VoxelCubes[cubeId].dataAvailable() )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The result is null when no image has been set on the master cube; getImageID(int) relies on
	 * that case.
	 */
	public CImage getCImage()
	{
		return m_VoxelCubes[0].getCImage();
	}

	public CImage getCImage(int cubeId)
	{
		return m_VoxelCubes[cubeId].getCImage();
	}
	
	/**
	 * Returns a downsampled instance of the CImage.
	 * 
	 * @param n Downsampling parameter passed to the voxel cube
	 * 
	 * @return The downsampled CImage instance.
	 */
	public CImage getDownSampledCImage(int n)
	{
		return m_VoxelCubes[0].getDownSampledInstance(n);
	}
	
	/**
	 * Returns an instance of the CImage scaled to the given size.
	 * 
	 * @param newSizeX New size of CImage's X axis
	 * @param newSizeY New size of CImage's Y axis
	 * 
	 * @return The scaled CImage instance.
	 */
	public CImage getScaledCImage( int newSizeX, int newSizeY,CubeOrientation co)
	{
		return m_VoxelCubes[0].getScaledInstance(newSizeX,newSizeY,co);
	}
	
	
	/**
	 * Returns an instance of the CImage rotated according to the given orientation.
	 * 
	 * @param cubeOrientation Orientation used for the rotation
	 * 
	 * @return The rotated CImage instance.
	 */
	public CImage getRotatedCImage( CubeOrientation cubeOrientation)
	{
		return m_VoxelCubes[0].getRotatedInstance(cubeOrientation);
	}
	
	
	/**
	 * Ids outside the cube array are ignored. For the master cube, a grouped image loads its
	 * groups from the server and a null image forgets all groups. For another cube, a non-null
	 * image joins the current group, which is created when the master has none, and its
	 * superimpose views are then linked to the master's views.
	 */
	public void setCImage(CImage cImage, int cubeId)
	{
		if(m_VoxelCubes.length > cubeId)
		{
			m_VoxelCubes[cubeId].setCImage(cImage);
			
			if(cubeId == 0)
			{
				if(cImage != null && cImage.isGrouped())
				{
					findCurrentImageGroup(cImage.getImageID());
				}
				if(cImage == null)
				{
					m_ImageGroups 		= null;
					m_CurrentImageGroup = null;
				}
			}
			else
			{
				if(cImage != null)
				{
					// Creating a group also adds the master as its first element, so the second
					// image joins a group that already holds the master.
					if(m_CurrentImageGroup == null)
					{
						createNewImageGroup(null);
					}
					
					// The element check stops a reload of the same second image from adding it to
					// the group twice.
					if(m_CurrentImageGroup != null && !m_CurrentImageGroup.hasElement(cImage.getImageID()))
					{
						ImageGroupElem ige = m_CurrentImageGroup.addNewGroupElement(cImage.getImageID());
						getCImage(cubeId).addImageGroupElement(ige);
					}
					
					linkSubImageViews(); 
				}
			}
			// Slice offsets depend on the X sizes of both cubes, so they are recomputed when a
			// compare cube changes. This reads m_CompareOrientations, which getCompareOrientations
			// must have created.
			if(cubeId>0) updateSliceOffsets();
		}
	}

	// aligns the compare slices of cubes with different sizes along X
	private void updateSliceOffsets() {
		int maxSize = 0;
		
		for( VoxelCube cube: m_VoxelCubes)
		{
			maxSize = Math.max( maxSize, cube.getSizeX());
		}
			
		int i = 0;
		for( VoxelCube cube: m_VoxelCubes)
		{
			// The index i walks m_VoxelCubes and m_CompareOrientations in step, so both arrays
			// must have the same length.
			int size = m_VoxelCubes[i].getSizeX();
			if( size < maxSize) 
			{
				m_CompareOrientations[i].setSliceOffset(maxSize-size);
			}
			else 
			{
				m_CompareOrientations[i].setSliceOffset(0);
			}
			i++;
		}
	}
	
	/**
	 * Scales the data of the given cube and updates the slice offsets.
	 */
	public void scaleData(double currentZoom, int cubeId)
	{
		if(m_VoxelCubes.length > cubeId)
		{
			m_VoxelCubes[cubeId].scaleData(currentZoom);
			updateSliceOffsets();
		}
	}
	
	/**
	 * Update Superimpose sub image views from group to the view.
	 */
	private void linkSubImageViews()
	{
		if(imageAvailable(0) && imageAvailable(1))
		{
			LinkedList<CView3d> views0 = getCImage(0).getActive3DViews();
			LinkedList<CView3d> views1 = getCImage(1).getActive3DViews();
			
			for(CView3d view1 : views1)
			{
				if(view1.getViewType() == ImageController.VIEW_SUPERIMPOSE_SUB_IMAGE_VIEW)
				{
					for(CView3d view0 : views0)
					{
						if(view0.isSubImageViewOfThisView(view1.getView3d()))
						{
							view0.setSubImageView(1, view1);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces the cached group list with the server's list for this image and picks the group
	 * where the image is master; when several qualify the last one wins, and when none does the
	 * current group stays null. A server error is only logged.
	 */
	private void findCurrentImageGroup(int fromImageId)
	{
		try
		{
			m_ImageGroups 		= m_ImagingProxy.getImageGroups(fromImageId);
			m_CurrentImageGroup = null;
			
			for(CImageGroup cig : m_ImageGroups)
			{
				if(cig.isMasterImage(fromImageId))
				{
					m_CurrentImageGroup = cig;
				}
			}
		}
		catch(Exception e)
		{
			System.out.println("ImageController:setCImage:error getting image groups");
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Names the group with a time stamp when no name is given and stores it through the proxy. It
	 * keeps the returned instance, which carries the group ID, and then registers the master image
	 * as the first element in both the group and the master CImage.
	 */
	private void createNewImageGroup(String groupName)
	{
		try
		{
			 CImageGroup cig = new CImageGroup(1, groupName==null ? RxTimeTools.getTimeStamp() : groupName);
			 m_CurrentImageGroup = m_ImagingProxy.updateImageGroup(cig);
			 System.err.println("Created new image group. ID: " + m_CurrentImageGroup.getGroupId());
			 
			 
			 if(m_ImageGroups == null)
			 {
				 m_ImageGroups = new LinkedList<CImageGroup>();
			 }
			 
			 m_ImageGroups.add(m_CurrentImageGroup);
			 
			 ImageGroupElem ige = m_CurrentImageGroup.addNewGroupElement(getImageID(0));
			 getCImage(0).addImageGroupElement(ige);
		}
		catch(Exception e)
		{
			System.err.println("ImageController:setCImage:error creating new image groups");
			e.printStackTrace(System.out);
		}
	}
 	
	
	public boolean masterImageIsGrouped()
	{
		return m_CurrentImageGroup != null;
	}
	
	/**
	 * Returns the first cached group that contains both the master and imageIdB. The result is
	 * null when either ID is 0, the master is not grouped, or no groups were loaded.
	 */
	public CImageGroup getCommonImageGroup(int imageIdB)
	{
		CImage cImage = getCImage(0);
		int imageIdA = cImage.getImageID();
		
		if(imageIdB == 0 || imageIdA == 0 || !cImage.isGrouped())
		{
			return null;
		}
		
		if(m_ImageGroups == null)
		{
			return null;
		}
		
		for(CImageGroup cig : m_ImageGroups)
		{
			if(cig.hasElement(imageIdA) && cig.hasElement(imageIdB))
			{
				return cig;
			}
		}
		
		return null;
	}
	
	/**
	 * Null when the master has no current group.
	 */
	public int[] getSubImageIds()
	{
		if(m_CurrentImageGroup == null)
		{
			return null;
		}
		
		return m_CurrentImageGroup.getSubImageIds();
	}
	
	public int getCurrentGroupId()
	{
		if(m_CurrentImageGroup != null)
		{
			return m_CurrentImageGroup.getGroupId();
		}
		
		return 0;
	}

	/**
	 * Acts only when imageId belongs to the current group, and then dissolves that whole group.
	 * The group's views are marked deleted first, while the master is still loaded. The group is
	 * then flagged deleted, unlinked from both images, dropped from the cache and sent to the
	 * server so that the deletion is stored.
	 */
	public void removeImageFromCurrentGroup(int imageId)
	{
		if(m_CurrentImageGroup != null && m_CurrentImageGroup.hasElement(imageId))
		{
			int groupId = m_CurrentImageGroup.getGroupId();
			removeGroupRelatedVoxelCubeViews(groupId);
			m_CurrentImageGroup.setDeleted();
			
			CImage masterImage = getCImage(0);
			CImage subImage    = getCImage(1);
			
			if(masterImage != null)
			{
				masterImage.removeGroup(groupId);
			}
			
			if(subImage != null)
			{
				subImage.removeGroup(groupId);
			}
			
			try
			{
				m_ImageGroups.remove(m_CurrentImageGroup);
				m_ImagingProxy.updateImageGroup(m_CurrentImageGroup);
				// The current group is cleared only after the server call returns; on an error the
				// deleted group stays current.
				m_CurrentImageGroup = null;
			}
			catch(Exception e)
			{
				System.out.println("ImageController:setCImage:error getting image groups");
				e.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Lists the current patient's images of type 5 and sub type 1 that are not loaded in either
	 * cube. getImageID returns -1 for an empty cube, so an empty cube excludes nothing. On an
	 * error, the images collected up to that point are returned.
	 */
	public Vector<ImageInfo> getClosedImagesOfThisPatient()
	{
		Vector<ImageInfo> closedImages = new Vector<ImageInfo>();
		
		try 
		{
			ImageInfo imageFilter = new ImageInfo();
			imageFilter.setPatientID(m_Module.m_CPatient.getPersonID());
			imageFilter.setImageType (5);
			imageFilter.setImageSubType(1);
			
			LinkedList llImageInfos = m_Module.m_ImagingProxy.getImageInfos(imageFilter);
			int id0 = getImageID(0);
			int id1 = getImageID(1);
			
			for(Iterator it = llImageInfos.iterator(); it.hasNext();)
			{
				ImageInfo imageInfo = (ImageInfo)it.next();
				int imageId = imageInfo.getImageID();

				if(imageId != id0 && imageId != id1)
				{
					closedImages.add(imageInfo);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace(System.out);
		}
		
		return closedImages;
	}
	
	
	/**
	 * Unlike getCImage, this returns null for a cube without data, so callers can test the result.
	 */
	public VoxelCube getVoxelCube(int cubeId)
	{
		if(m_VoxelCubes.length> cubeId && m_VoxelCubes[cubeId].dataAvailable())
		{
			return m_VoxelCubes[cubeId];
		}
		
		return null;
	}
	
	/**
	 * With getLinkedToo set, a second orientation on the same cube is created and the two point at
	 * each other; only the first is returned, and the second is reached through its link.
	 */
	public CubeOrientation getNewCubeOrientation(int cubeId, boolean getLinkedToo)
	{
		if(cubeId >= m_VoxelCubes.length)
		{
			System.out.println("cube with cubeId " + cubeId + " is missing!");
			return null;
		}
		
		CubeOrientation cubeOrientation = new CubeOrientation(m_VoxelCubes[cubeId], 0);
		
		if(getLinkedToo)
		{
			CubeOrientation cubeOrientationLinked = new CubeOrientation(m_VoxelCubes[cubeId], 0);
			cubeOrientation.setLinkedCubeOrientation(cubeOrientationLinked);
			cubeOrientationLinked.setLinkedCubeOrientation(cubeOrientation);
		}
		
		return cubeOrientation;
	}

	/**
	 * Prints a message and returns null for an id past the last cube.
	 */
	public CrossCubeOrientation getNewCrossCubeOrientation(int cubeId)
	{
		if(cubeId >= m_VoxelCubes.length)
		{
			System.out.println("cube with cubeId " + cubeId + " is missing!");
			return null;
		}
		
		return new CrossCubeOrientation(m_VoxelCubes[cubeId], cubeId);
	}

	/**
	 * Created on the first call with one orientation per cube and reused afterwards, so every
	 * caller shares the same two objects.
	 */
	public CrossCubeOrientation[] getExplorerOrientations()
	{
		if(m_ExplorerOrientations == null)
		{
			m_ExplorerOrientations    = new CrossCubeOrientation[2];
			m_ExplorerOrientations[0] = getNewCrossCubeOrientation(0);
			m_ExplorerOrientations[1] = getNewCrossCubeOrientation(1);
		} 
		
		return m_ExplorerOrientations;
	}
	
	/**
	 * A single linked pair on the master cube, created once.
	 */
	public CubeOrientation[] getPanoramicOrientations()
	{
		if(m_PanoramicOrientations == null)
		{
			m_PanoramicOrientations = new CubeOrientation[1];
			m_PanoramicOrientations[0] = getNewCubeOrientation(0, true);
		}
		
		return m_PanoramicOrientations;
	}
	
	public CrossCubeOrientation[] getCompareOrientations()
	{
		if(m_CompareOrientations == null)
		{
			m_CompareOrientations    = new CrossCubeOrientation[2];
			m_CompareOrientations[0] = getNewCrossCubeOrientation(0);
			m_CompareOrientations[1] = getNewCrossCubeOrientation(1);
		}
		
		return m_CompareOrientations;
	}
	
	/**
	 * Iterates the array built by getExplorerOrientations, so that getter must have run first.
	 */
	public void resetExplorerOrientations()
	{
		for(CrossCubeOrientation co : m_ExplorerOrientations)
		{
			co.resetView(true);
		}
	}
	
	/**
	 * Requires getPanoramicOrientations to have created the array.
	 */
	public void resetPanoramicOrientations()
	{
		for(CubeOrientation co : m_PanoramicOrientations)
		{
			co.resetView(true);
		}
	}
	
	/**
	 * Requires getCompareOrientations to have created the array.
	 */
	public void resetCompareOrientations()
	{
		for(CrossCubeOrientation co : m_CompareOrientations)
		{
			co.resetView(true);
		}
	}	
	// forwarded methods

	public double getPixelSizeMM()
	{
		return m_VoxelCubes[0].getPixelSizeMM();
	}

	public int getSizeX()
	{
		return m_VoxelCubes[0].getSizeX();
	}

	public int getSizeY()
	{
		return m_VoxelCubes[0].getSizeY();
	}

	public int getSizeZ()
	{
		return m_VoxelCubes[0].getSizeZ();
	}

	/**
	 * Assumes an image is loaded; getImageID(int) returns -1 instead when there is none.
	 */
	public int getImageID()
	{
		return m_VoxelCubes[0].getCImage().getImageID();
	}

	public int getSizeX(int cubeId)
	{
		return m_VoxelCubes[cubeId].getSizeX();
	}

	public int getSizeY(int cubeId)
	{
		return m_VoxelCubes[cubeId].getSizeY();
	}

	public int getSizeZ(int cubeId)
	{
		return m_VoxelCubes[cubeId].getSizeZ();
	}

	public int getImageID(int cubeId)
	{
		CImage ci = m_VoxelCubes[cubeId].getCImage();
		if( ci == null ) return -1;		
		return ci.getImageID();
	}

	public int getLevelValue()
	{
		return m_VoxelCubes[0].getLevelValue();
	}

	public int getWindowValue()
	{
		return m_VoxelCubes[0].getWindowValue();
	}

	public double getGammaValue()
	{
		return m_VoxelCubes[0].getGammaValue();
	}

	public int[] getRGBLookupTable()
	{
		return m_VoxelCubes[0].getRGBLookupTable();
	}
	
	public short[] getLookupTable()
	{
		return m_VoxelCubes[0].getLookupTable();
	}

	public VolumePosition getVolumePos()
	{
		return m_VoxelCubes[0].getVolumePos();
	}

	public int[] getTeethThresholdCoeff()
	{
		return m_VoxelCubes[0].getTeethThresholdCoeff();
	}

	public int[] getTeethRange(int coeff)
	{
		return m_VoxelCubes[0].getTeethRange(coeff);
	}

	public int[] getTeethRange()
	{		
		return m_VoxelCubes[0].getTeethRange();
	}
	
	public int getTeethLevel()
	{
		return m_VoxelCubes[0].getTeethLevel();
	}

	public short[] getMIProjection(int[] getProjectionsAroundCoordinate, int cubeSizeX, int cubeSizeY)
	{
		return m_VoxelCubes[0].getMIProjection( getProjectionsAroundCoordinate,  cubeSizeX,  cubeSizeY);
	}
	
	public Img3DModule getModule()
	{
		return m_Module;
	}

	public Frame getFrame()
	{
		return m_ParentFrame;
	}
	
	public IImagingProxy getImagingProxy()
	{
		return m_ImagingProxy;
	}

	/**
	 * Each STL import owns a block of 20 image attribute types starting at 1400, 1420, 1440, 1460
	 * or 1480, chosen by implant library ID 0 to 4, and any other ID uses 1400. The block is
	 * flagged deleted (status 3), the server deletes the binary file of the base type, the image
	 * is saved so the flags are written, and then the flagged attributes are dropped from the
	 * local list.
	 */
	public void deleteSTLImport(ImplantModel implModel)
	{
		CImage ci = m_VoxelCubes[0].getCImage();
		LinkedList llImgAtrs = ci.getAttributes();
		int baseAttrType = 1400;
		int implId = implModel.getImplant().getImplant().getImplantLibID();
		if( implId == 1) baseAttrType = 1420;
		if( implId == 2) baseAttrType = 1440;
		if( implId == 3) baseAttrType = 1460;
		if( implId == 4) baseAttrType = 1480;
		System.out.println("PlanController:deleteCurrentImplant:removing STL import attrs:"+implId+":"+baseAttrType);
		for(Iterator it = llImgAtrs.iterator(); it.hasNext();)
		{
			ImageAttrib ia = (ImageAttrib) it.next();
			// For example, library ID 2 gives base 1440, so types 1440 to 1459 are flagged.
			if( ia.getAttribType() >= baseAttrType  &&
			 	ia.getAttribType() < baseAttrType +20) {
				if (m_CUser != null) ia.setUpdatedBy(m_CUser.getPersonID());
				ia.setStatus(3);					  
			}
		}
		ci.setAttributes(llImgAtrs);
		try
		{			
			// The file is addressed by the block's base type, which is also where
			// convertCImageAttributeStoredSTLModels reads the source path.
			m_ImagingProxy.deleteImageSpecificBinaryFile(ci,baseAttrType);
			// Saving first lets the server receive the status-3 flags; only afterwards are the
			// flagged attributes removed locally by the loop below.
			ci.updateContents(m_ImagingProxy.updateImage(ci));
			llImgAtrs = ci.getAttributes();
			//remove deleted attributes
			LinkedList llDelAtr = new LinkedList();
			for(Iterator it = llImgAtrs.iterator(); it.hasNext();)
			{
				ImageAttrib ia = (ImageAttrib) it.next();
				if( ia.getStatus() == 3) llDelAtr.add(ia);
			}
			llImgAtrs.removeAll(llDelAtr);
			ci.setAttributes(llImgAtrs);
		}catch(Exception e)
		{
			System.out.println("ImageController:deleteSTLImport:error deleting attachment");
			e.printStackTrace(System.out);			
		}
	}
	
	//replace all possible control characters
	private String replaceControlChars(String s1)
	{
		String ss = "";
		int len = s1.length();
		//replace [ ] ; | with space
		for(int ii=0;ii<len;ii++)
		{			
			if( s1.charAt(ii)=='[' || s1.charAt(ii)==']' || s1.charAt(ii)==';' || s1.charAt(ii)=='|') ss =ss+" ";
			else ss = ss + s1.charAt(ii);
		}
		return ss;
	}
	
	/**
	 * Updates the master image's attribute of this type, or creates it, and puts it back with
	 * replaceAttribute. Returns false only when no master image is loaded. A null numeric argument
	 * stores 0, so each call overwrites all three values instead of merging them.
	 */
	public boolean setAttribute(int attribType, Integer newIntVal, Double newDoubleVal, String newStringVal)
	{
		CImage ci = m_VoxelCubes[0].getCImage();
		if(ci == null)
		{
			return false;
		}
		
		ImageAttrib attr = ci.getAttrib(attribType);
		
		if(attr == null)
		{
			attr = new ImageAttrib();
			attr.setImageID(ci.getImageID());
			attr.setAttribType(attribType);
		}

		if(newIntVal != null)
		{
			attr.setIntValue(newIntVal.intValue());	
		}
		else
		{
			attr.setIntValue(0);
		}

		if(newDoubleVal != null)
		{
			attr.setDoubleValue(newDoubleVal.doubleValue());
		}
		else
		{
			attr.setDoubleValue(0d);
		}
		
		// Strings over 449 characters are shortened. A general attribute is cut to 449 characters;
		// a curve attribute, types 300 to 399, is cut at a point boundary.
		if (newStringVal != null && newStringVal.length() > 449) 
			{
				//special case to fit curve data
				if (attribType >= 300 &&
					attribType < 300+100)
				{
					Pattern delimiter = Pattern.compile("[;]+");
					String[] elems = delimiter.split(newStringVal);
					String newvals = "";
					for(int ee=0;ee<elems.length;ee++)
					{
						if( ee<7) 
						{
							newvals = newvals + elems[ee] + ";";
						} else 
						{
							newvals = newvals + elems[ee] + ";";							
							if( ee % 2 == 0 &&
								newvals.length() <= 450 )
								newStringVal = newvals;
						}
					}					
				} 
				else
					newStringVal = newStringVal.substring(0, 449);
			}
		
		attr.setStringValue(newStringVal);
		
		if (m_CUser != null)
		{
			attr.setUpdatedBy(m_CUser.getPersonID());
		}
		else
		{
			attr.setUpdatedBy(0);
		}
		
		ci.replaceAttribute(attr);		
		return true;
	}

	/**
	 * Hides attributes flagged deleted (status 3), so callers see them as absent.
	 */
	protected ImageAttrib getAttrib(int attribType)
	{
		CImage cImage = m_VoxelCubes[0].getCImage();
		if(cImage == null)
		{
			return null; 
		}

		ImageAttrib attr = cImage.getAttrib(attribType);
		
		if(attr != null && attr.getStatus() != 3)
		{
			return attr;
		}
			
		return null;
	}

	/**
	 * Listeners receive LOOKUP_TABLE_CHANGED; the table itself has already been changed on the
	 * cube.
	 */
	public void lookupTableChanged()
	{
		fireImageChangeEvent(ImageChangeEvent.LOOKUP_TABLE_CHANGED);
	}

	public LinkedList<CView3d> getViews(boolean status)
	{
		return getViews(0,status);
	}
	
	/**
	 * Sets a fresh LinkedList holding the cube's views back on its image, then returns either that
	 * full list (status false) or a separate list without views flagged deleted (status true).
	 * Returns null when the cube has no data. The full list is the one the image now holds, so
	 * adding to it edits the image's views directly.
	 */
	public LinkedList<CView3d> getViews(int cubeId, boolean status)
	{
		if(!imageAvailable(cubeId))
		{
			return null;
		}
		
		LinkedList<CView3d> views = new LinkedList<CView3d>();
		LinkedList<CView3d> cImageViews = getCImage(cubeId).get3DViews();
		
		LinkedList<CView3d> statusOKviews = new LinkedList<CView3d> ();
		statusOKviews.addAll(views);
		
		if(cImageViews != null)
		{
			views.addAll(cImageViews);
			
			for(CView3d view3d : cImageViews)
			{
				if(view3d.getStatus() != 3)
				{
					statusOKviews.add(view3d);
				}
			}
		}
		getCImage(cubeId).set3DViews(views);
		
		if(status)
		{
			return statusOKviews;
		}
		else
		{
			return views;
		}
	}

	/**
	 * Saves the master image when its info status is 1 and it is not type 8. The master is saved
	 * first. Then the views that master views reference as sub image view 1 are stored as cube 1's
	 * list, and the second image is saved if dirty. Finally the OVERLAY_TYPE_PROFACE and soft
	 * tissue overlays are written. Any failure is logged and shown in a dialog over the module.
	 */
	public void updateCurrentImage()
	{
		try
		{
			CImage currentImage = getCImage(0);
			
			if(currentImage != null && currentImage.getImageInfo().getStatus() == 1 &&
				currentImage.getImageType() != 8) //do not update ProFace images
			{
				// updateImage returns null when nothing was dirty, and the loaded instance is kept
				// in that case.
				CImage updatedImage = updateImage(m_Module, currentImage);
				if(updatedImage != null) currentImage = updatedImage;
				
				CImage currentSubImage = getCImage(1);
				
				if(currentSubImage != null)
				{
					// Gathering the second image's views from the master's references keeps cube
					// 1's list in line with what the master points to before it is saved.
					LinkedList<CView3d> cImageViews = currentImage.get3DViews();
					LinkedList<CView3d> subViews    = new LinkedList<CView3d>();
					
					if(cImageViews != null)
					{
						for(CView3d view3d : cImageViews)
						{
							if(view3d.hasSubImageViews(1))
							{
								subViews.add(view3d.getSubImageView(1));
							}
						}
					}
					
					if(!subViews.isEmpty()) 
					{
						// fireUpdate false avoids a VIEWS_CHANGED event in the middle of saving.
						storeViews(1,subViews, false);
					}
					
					currentSubImage = getCImage(1);
					
					// Reads the cube again because storeViews may have changed the image that cube
					// 1 holds.
					if(currentSubImage.isDirty())
					{
						updateImage(m_Module,currentSubImage);
					}
				}
				else
				{
					System.err.println("currentSubImage == null");
				}
				
				updateOverlays(OVERLAY_TYPE_PROFACE);
				updateOverlays(OVERLAY_TYPE_SOFT_TISSUE); 
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace(System.out);
			String msg = ResImg.E_UPDATE_IMAGE + t;
			RxLogWriter.writeLogMsg(msg,true);
			JOptionPane.showMessageDialog(m_Module,msg,
						      ResImg.E_UPDATE_IMAGE,
						      JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns null when the image is not dirty. Otherwise it builds a copy without pixel data and,
	 * in that copy, flags attributes 211, 212 and 400 to 599 deleted and sets unset view gammas to
	 * 1.0. It sends the copy when a database connection exists and pushes the result back into the
	 * original. The returned instance is the server's, or the local copy if there was no
	 * connection or the call failed, and a failure is logged and shown over com.
	 */
	public CImage updateImage(Component com, CImage cImage)
	{
		if(cImage.isDirty())
		{
			// work on a copy without image data and return the one from the server
			CImage orig = cImage;
			cImage = new CImage(orig.getImageInfo(),null);
			cImage.updateContents(orig);
			cImage.resetImageData();
			
			try
			{										
				LinkedList llimg = cImage.getAttributes();
				for(Iterator it = llimg.iterator(); it.hasNext();)
				{
					ImageAttrib ia = (ImageAttrib) it.next();
					if( ia.getAttribType() == 211 ||
						ia.getAttribType() == 212 ||
						(ia.getAttribType() >= 400 && ia.getAttribType() <= 599))
						ia.setStatus(3);					 
				}
				cImage.setAttributes(llimg);
				
				LinkedList<CView3d> views = cImage.get3DViews();
				
				if (views != null){
					for ( CView3d cv3d : views){
						// A gamma below 0.01 counts as unset; storeViews applies the same rule
						// with <= 0.01.
						if ( cv3d.getViewGamma() < 0.01){ 
							System.out.println("Img3DModule:updateImage:view gamma not set");
							cv3d.setViewGamma(1.0);
						}
					}
				}
				
				cImage.set3DViews(views);
								
				// updatedBy comes from getUserId, that is, from the module's user.
				if( DBConnection()) cImage = m_ImagingProxy.updateImage(getUserId(), cImage);
				orig.updateContents(cImage); // Update the original.
			}
			catch(Throwable t)
			{
				t.printStackTrace(System.out);
				String msg = ResImg.E_UPDATE_IMAGE + ": " + t;
				RxLogWriter.writeLogMsg(msg,true);
				System.out.println(t.getMessage());
				System.out.println(t.toString());
				t.printStackTrace(System.out);
				JOptionPane.showMessageDialog(com,msg,
								      ResImg.E_UPDATE_IMAGE,
								      JOptionPane.ERROR_MESSAGE);
			}
			return cImage;
		}
		return null;
	}	
	//jaw movement playback and tracking methods	
	public void selectJawTrackingModule()
	{
		m_Module.selectJawTrackingModule();
	}
	
	/**
	 * Replaces the cube's view list with views after setting each gamma at or below 0.01 to 1.0.
	 * When the cube has no image nothing is stored, yet VIEWS_CHANGED is still fired if requested.
	 * The event carries no cube id.
	 */
	public void storeViews(int cubeId, LinkedList<CView3d> views,boolean fireUpdate)
	{
		if(m_VoxelCubes[cubeId].getCImage() != null)
		{
			// reset gamma values that are not set
			for( CView3d view3d : views){
				double gamma = view3d.getViewGamma();
				if( gamma <= 0.01) {
					view3d.setViewGamma(1.0);
				}
			}
			
			
			m_VoxelCubes[cubeId].getCImage().set3DViews(views);
		}
		
		if(fireUpdate)
		{
			fireImageChangeEvent(ImageChangeEvent.VIEWS_CHANGED);
		}
	}

	/**
	 * Appends view3d to the cube's views and stores them. For the five single-instance types, a
	 * previous view of the same type and group is replaced. If it was already saved (view ID not
	 * 0) it stays in the list flagged deleted, so the deletion is sent with the next save;
	 * otherwise it is dropped. Its saved sub views are flagged deleted too. Adding one of these
	 * types fires no VIEWS_CHANGED event, while other types do.
	 */
	public void addVoxelCubeView(int cubeId, CView3d view3d, int viewType)
	{
		if(!imageAvailable(cubeId))
		{
			return;
		}
		
		// Views flagged deleted are included, so earlier deletions are carried along and saved.
		LinkedList<CView3d> cubeviews = getViews(cubeId,false);
		boolean fireUpdateViewsEvent = true;

		LinkedList<CView3d> viewList;
			
		// check if there is a view already at the place where the new view is to be inserted
		// if so, mark previous view as deleted and create new one instead.
		
		if(viewType == VIEW_EXPLORER || viewType == VIEW_PANORAMIC || viewType == VIEW_SECTION || viewType == VIEW_TMJ  || viewType == VIEW_SUPERIMPOSE)
		{
			fireUpdateViewsEvent = false;
			viewList = new LinkedList<CView3d>();
			
			for(CView3d existingView3d : cubeviews)
			{
				if(existingView3d.getViewType() == viewType && 
				   existingView3d.getGroupID()  == view3d.getGroupID())
				{
					// Only a saved view needs a deletion record; an unsaved one disappears by not
					// being copied into viewList.
					if(existingView3d.getViewID() != 0)
					{
						existingView3d.setStatus(3);
						viewList.add(existingView3d);
					}
					
					LinkedList<CView3d> subViewList = existingView3d.getSubViews();
					if(subViewList != null)
					{
						for(CView3d subView : subViewList)
						{
							if(subView.getViewID() != 0)
							{
								subView.setStatus(3);
							}
						}
					}
				}
				else
				{
					viewList.add(existingView3d);
				}
			}
			
			cubeviews = viewList;
		}
		
		
		
		// Separator characters are blanked out of the name before the view is stored.
		view3d.setViewName(replaceControlChars(view3d.getViewName()));
		view3d.getView3d().setUpdatedBy(getUserId());
		cubeviews.add(view3d);
		
		storeViews(cubeId,cubeviews,fireUpdateViewsEvent);
	}
	
	/**
	 * Works on the master cube's views. Each view whose name equals viewname exactly is flagged
	 * deleted, annotation views also delete their annotations, and the list is stored with a
	 * VIEWS_CHANGED event.
	 */
	public void removeVoxelCubeView(int cubeId, String viewname)
	{
		if(!imageAvailable())
		{
			return;
		}
			
		CImage cimg = getCImage();
		LinkedList<CView3d> viewList = getViews(false);
		
		for(CView3d v3 : viewList)
		{
			if(v3 != null && v3.getViewName() != null && v3.getViewName().equals(viewname))
			{
				if(v3.getViewType() == VIEW_ANNOTATION)
				{
					cimg.deleteViewAnnotation(v3);
				}
				
				v3.setStatus(3);
			}
		}
		
		storeViews(0, viewList, true);
	}
	
	/**
	 * Like removeVoxelCubeView but for any name contained in views; flagged views stay in the list
	 * so the deletion is saved.
	 */
	public void removeVoxelCubeViews(Vector<String> views)
	{
		if(!imageAvailable(0))
		{
			return;
		}
			
		CImage cimg = getCImage(0);
		LinkedList<CView3d> viewList = getViews(false);
		
		for(CView3d v3 : viewList)
		{
			if(v3 != null && v3.getViewName() != null && views.contains(v3.getViewName()))
			{
				if(v3.getViewType() == VIEW_ANNOTATION)
				{
					cimg.deleteViewAnnotation(v3);
				}
				
				v3.setStatus(3);
			}
		}
		
		storeViews(0, viewList, true);
	}
	
	/**
	 * Flags deleted each master view whose ':'-separated name refers to panoramaName. User,
	 * panoramic and section views carry the name in the third field, annotation views in the
	 * fourth. For example, a section view named "S:3:Std" or an annotation named "A:1:x:Std" is
	 * removed for "Std". Names without ':' and other view types are left alone.
	 */
	public void removePanoramaRelatedVoxelCubeViews(String panoramaName)
	{
		if(!imageAvailable())
		{
			return;
		}
			
		CImage cimg = getCImage();
		LinkedList<CView3d> viewList = getViews(false);
		
		for(CView3d v3 : viewList)
		{
			int type = v3.getViewType();
			String  nameString = v3.getViewName();
			
			if(nameString != null && nameString.contains(":"))
			{
				if(type == VIEW_USER)
				{
					String[] names = nameString.split(":");
					
					if(names.length > 2 && names[2].equals(panoramaName))
					{
						v3.setStatus(3);
						System.out.println("deleted " + nameString);
					}
				}
				else if(type == VIEW_ANNOTATION)
				{
					String[] names = nameString.split(":");
					
					if(names.length > 3 && names[3].equals(panoramaName))
					{
						if(v3.getViewType() == VIEW_ANNOTATION)
						{
							cimg.deleteViewAnnotation(v3);
						}
				
						v3.setStatus(3);
						System.out.println("deleted " + nameString);
					}
				}
				else if(type == VIEW_PANORAMIC)
				{
					String[] names = nameString.split(":");
					
					if(names.length > 2 && names[2].equals(panoramaName))
					{
						v3.setStatus(3);
						System.out.println("deleted " + nameString);
					}
				}
				else if(type == VIEW_SECTION)
				{
					String[] names = nameString.split(":");
					
					if(names.length > 2 && names[2].equals(panoramaName))
					{
						v3.setStatus(3);
						System.out.println("deleted " + nameString);
					}
				}
			}
		}
		
		storeViews(0, viewList, true);
	}
	
	/**
	 * Rebuilds the master's view list. Views of other groups, or with no group (ID 0 or less), are
	 * kept untouched. Views of groupId are kept only if already stored in the database, and are
	 * then marked deleted so the next save removes them; unsaved ones are dropped. Annotation
	 * views of the group also delete their annotations.
	 */
	public void removeGroupRelatedVoxelCubeViews(int groupId)
	{
		if(!imageAvailable())
		{
			return;
		}
			
		CImage cimg = getCImage();
		LinkedList<CView3d> viewList  = getViews(false);
		LinkedList<CView3d> viewList2 = new LinkedList<CView3d>();
		
		for(CView3d v3 : viewList)
		{
			int type = v3.getViewType();
			String  nameString = v3.getViewName();
			int grpID = v3.getGroupID();
			if( grpID <= 0 || grpID != groupId)
			{
				viewList2.add(v3);
			} else
			if(grpID > 0 && grpID == groupId)
			{
				if(type == VIEW_ANNOTATION)
				{
					if( v3.storedToDB())
					{
						v3.setDeleted();						
						cimg.deleteViewAnnotation(v3);				
						System.out.println("deleted " + nameString);
						viewList2.add(v3);
					}
				}
				else
				{
					if( v3.storedToDB())
					{
						v3.setDeleted();
						System.out.println("deleted " + nameString);
						viewList2.add(v3);						
					}
				}				
			}			
		}
		
		storeViews(0, viewList2, true);		
	}	
	
	public void updateAnnotation(CAnnotation annotation, int annoNro)
	{
		m_VoxelCubes[0].getCImage().updateAnnotation(annotation, annoNro);
	}
	
	/**
	 * A null annotation or a missing master image is silently ignored.
	 */
	public void deleteAnnotation(CAnnotation annotation)
	{
		if(imageAvailable() && annotation != null)
		{
			m_VoxelCubes[0].getCImage().deleteAnnotation(annotation.getAnnotationNumber());
		}
	}

	/**
	 * Thickness is kept in image attribute 206, and listeners are told through THICKNESS_CHANGE.
	 */
	public void setThicknessInVoxels(int thicknessInVoxels)
	{
		setAttribute(206, thicknessInVoxels, null, null);
        fireImageChangeEvent(ImageChangeEvent.THICKNESS_CHANGE);
	}

	/**
	 * A missing attribute or a negative value gives 2, a stored 0 gives 1, and anything else is
	 * returned as stored: -1 gives 2, 0 gives 1, 5 gives 5. A deleted attribute counts as missing
	 * because getAttrib hides it.
	 */
	public int getThickness()
	{
		ImageAttrib attr = getAttrib(206);
		if(attr == null) return 2;
		int thickness = attr.getIntValue();
		if (thickness < 0)   return 2;
		if (thickness == 0)  return 1;
		return thickness;
	}

	/**
	 * The current panoramic ID is kept in image attribute 203.
	 */
	public void setCurrentPanoramic(int id)
	{
		setAttribute(203,id,null,null);
	}

	public int getVoxelCubeWindow()
	{
		return m_VoxelCubes[0].getWindowValue();
	}

	public int getVoxelCubeLevel()
	{
		return m_VoxelCubes[0].getLevelValue();
	}

	public double getVoxelCubeGamma()
	{
		return m_VoxelCubes[0].getGammaValue();
	}
	
	public int[] getVoxelCubeTeethRange()
	{
		return m_VoxelCubes[0].getTeethRange();
	}
	
	/**
	 * Resets the master display to the user's default window, level and sharpen from local
	 * settings, restores the cube's default gamma and rebuilds its lookup table.
	 * LOOKUP_TABLE_CHANGED is fired only after the table is rebuilt.
	 */
	public void setDefaultLevels()
	{
		int win = getDefaultWindow();
		int lev = getDefaultLevel();
		m_Sharpen     = getDefaultSharpen();
		m_VoxelCubes[0].setDefaultGamma();
		m_VoxelCubes[0].updateLookupTable(win, lev);
	
		lookupTableChanged();
	}
	
	/**
	 * Neither overload fires an event; a caller that wants listeners updated calls
	 * lookupTableChanged.
	 */
	public void updateLookupTable(int win, int lev)
	{
		m_VoxelCubes[0].updateLookupTable(win,lev);
	}
	public void updateLookupTable(int win, int lev, double gamma)
	{
		m_VoxelCubes[0].updateLookupTable(win,lev,gamma);
	}
	
	// volume renderer settings
	
	public void setTransparency(int value)
	{
		m_Transparency = value;
	}

	public int getTransparency()
	{
		return m_Transparency;
	}

	public void setMinThreshold(int value)
	{
		m_MinThreshold = value;
	}
	
	public int getMinThreshold()
	{
		return m_MinThreshold;
	}

	public void setSharpen(int value)
	{
		m_Sharpen = value;
	}

	public int getSharpen()
	{
		return m_Sharpen;
	}

	public void setGammaValue(double aGamma)
	{
		m_VoxelCubes[0].setGammaValue(aGamma);
	}
	/**
	 * cubeId must be 0 or 1, the size of the per-cube arrays.
	 */
	public void setRendThreshold(int cubeId, int value)
	{
		m_RendThreshold[cubeId] = value;
	}
	
	public int getRendThreshold(int cubeId)
	{
		return m_RendThreshold[cubeId];
	}


	public void setRendTransparency(int cubeId, int value)
	{
		m_RendTransparency[cubeId] = value;
	}
	
	public int getRendTransparency(int cubeId)
	{
		return m_RendTransparency[cubeId];
	}
	public void setRendMode(int value)
	{
		m_RendMode = value;
	}

	public int getRendMode()
	{
		return m_RendMode;
	}
	
	/**
	 * Each setter for brightness, contrast or gamma refreshes the renderer table at once, so
	 * getRendLookupTable always reflects the latest values.
	 */
	public void setRendBrightness(int value)
	{
		m_RendBrightness = value;
		updateRendLookupTable();
	}

	public int getRendBrightness()
	{
		return m_RendBrightness;
	}

	public void setRendContrast(int value)
	{
		m_RendContrast = value;
		updateRendLookupTable();
	}

	public int getRendContrast()
	{
		return m_RendContrast;
	}
	
	/**
	 * Returns the gamma value of the renderer.
	 */
	public double getRendGamma()
	{
		return m_RendGamma;
	}

	public void setRendGamma(double value){
		m_RendGamma = value;
		updateRendLookupTable();
	}

	/**
	 * Allocates and fills the table on the first call.
	 */
	public short[] getRendLookupTable()
	{
		if( m_RendLookupTable == null ) updateRendLookupTable();		
		return m_RendLookupTable;
	}
	
	/**
	 * Maps the window from brightness - contrast/2 to brightness + contrast/2 onto a 4096-entry
	 * table through VoxelCube.calcLut16, with m_RendGamma and truncateNegative set. With the
	 * defaults of 2048 and 2048 the window runs from 1024 to 3072.
	 */
	protected void updateRendLookupTable()
	{
		boolean truncateNegative = true;		
		if( m_RendLookupTable == null )
			m_RendLookupTable = new short[4096]; 			
		int winRng = m_RendContrast;
		int lev = m_RendBrightness;
		int range = 4096 -1;
		int lowerValue = lev - (winRng / 2);
		int upperValue = lev + (winRng / 2);
		
		VoxelCube.calcLut16(m_RendLookupTable, range, truncateNegative, lowerValue, upperValue, m_RendGamma);
	}
	
	public void setRendRotation(double value)
	{
		m_RendRotation = value;
	}

	public double getRendRotation()
	{
		return m_RendRotation;
	}

	public void setRendTilt(double value)
	{
		m_RendTilt = value;
	}
	
	public double getRendTilt()
	{
		return m_RendTilt;
	}

	public void setRendRoll(double value)
	{
		m_RendRoll = value;
	}
	
	public double getRendRoll()
	{
		return m_RendRoll;
	}

	public void setRendCut(double value)
	{
		m_RendCut = value;
	}
	public double getRendCut()
	{
		return m_RendCut;
	}
	
	public void setRendScale(double scale)
	{
		m_RendScale = scale;
	}
	
	public double getRendScale()
	{
		return m_RendScale;
	}	

	public void setRendTranslation(Vector3d rendTranslation)
	{
		m_RendTranslation = rendTranslation;
	}
	
	public Vector3d getRendTranslation()
	{
		return m_RendTranslation;
	}
	
	
	/**
	 * Takes threshold, transparency, brightness, contrast, gamma and mode from the default
	 * renderer preset, or built-in values when there is none, then rebuilds the table and resets
	 * the camera pose. Threshold and transparency change only for cubeId; the other values are
	 * shared by both cubes.
	 */
	public void setDefaultRendValues(int cubeId)
	{
		RendPreset preset = RendOptions.getDefaultPreset();
		
		if( preset == null )
		{		
			m_RendThreshold[cubeId]	= 1250;
			m_RendTransparency[cubeId]	= 2;
			m_RendBrightness = 2048;
			m_RendContrast   = 2048;
			m_RendGamma      = 1.0;
			m_RendMode       = 2;			
			updateRendLookupTable();
		}else{
			m_RendThreshold[cubeId]	= preset.getThreshold();
			m_RendTransparency[cubeId]	= preset.getTransparency();
			m_RendBrightness = preset.getBrightness();
			m_RendContrast   = preset.getContrast();
			m_RendGamma      = preset.getGamma();
			m_RendMode       = preset.getMode();			
			updateRendLookupTable();
		}
		
		m_RendRotation   = -Math.PI/2;
		m_RendTilt       = 0;
		m_RendRoll		 = 0;
		m_RendCut        = -0.8;
		m_RendScale      = 1.0;
		m_RendTranslation = new Vector3d();
	}
	
	// helper methods
	
	/**
	 * Stores the data range of the image as image attributes.
	 * 
	 * @param dataMin
	 * @param dataMax
	 * @return Always true.
	 */
	public boolean setDataRange(int dataMin, int dataMax)
	{
		setAttribute(200, dataMin, null, null);
		setAttribute(201, dataMax, null, null);
		return true;	
	}
	
	/**
	 * Returns null when no image is loaded or when either value is missing or negative, so a
	 * partly stored range counts as none.
	 */
	public int[] getDataRange()
	{		
		CImage ci = m_VoxelCubes[0].getCImage();
		if(ci == null)
		{
			return null;
		}		
		
		ImageAttrib attr = ci.getAttrib(200);
		if( attr == null || attr.getIntValue() < 0)
			return null;
		
		ImageAttrib attr1 = ci.getAttrib(201);
		
		//only if present
		if( attr1 == null || attr1.getIntValue() < 0)
			return null;
		
		return new int[] {attr.getIntValue(), attr1.getIntValue()}; 		
	}
	
	/**
	 * @param point The position from which the HU value is read
	 * @param co The orientation object passed to the voxel cube
	 * 
	 * @return HU value around the given position.
	 */
	public int getHU3x3(Point3d point, Object co){
		return m_VoxelCubes[0].getHU3x3(point, co);
	}
	/**
	 * Reads from cube 1 only when it is requested and holds data; every other case falls back to
	 * the master cube.
	 */
	public int getHU3x3(int cubeId, Point3d point, Object co){
		if(cubeId == 1 && m_VoxelCubes[1].dataAvailable())
		{
			return m_VoxelCubes[1].getHU3x3(point, co);
		}
		return m_VoxelCubes[0].getHU3x3(point, co);
	}
	
	public double[] getRectangularHU(
			Vec3 topLeft, 
			Vec3 topRight,
			Vec3 bottomLeft,
			double width, 
			double height)
	{
		return m_VoxelCubes[0].getRectangularHU(topLeft, topRight, bottomLeft, width, height);
	}
	
	public double getRectangularHUStd(
			Vec3 topLeft, 
			Vec3 topRight,
			Vec3 bottomLeft,
			double width, 
			double height,
			double mean)
	{
		return m_VoxelCubes[0].getRectangularHUStd(topLeft, topRight, bottomLeft, width, height, mean);
	}
		
	public double[] getEllipticalHU(
			Vec3 center, 
			Vec3 topLeft,
			Vec3 topRight,
			double radiusX, 
			double radiusY)
	{
		return m_VoxelCubes[0].getEllipticalHU(center, topLeft, topRight, radiusX, radiusY);
	}

	public double getEllipticalHUStd(
			Vec3 center, 
			Vec3 topLeft,
			Vec3 topRight,
			double radiusX, 
			double radiusY,
			double mean)
	{
		return m_VoxelCubes[0].getEllipticalHUStd(center, topLeft, topRight, radiusX, radiusY, mean);
	}
	
	
	public int getHUSumOfDisk(Vec3 center, Vec3 normal, double radius,
			double thickness) {
		return m_VoxelCubes[0].getHUSumOfDisk(center, normal, radius,	thickness);
	}
	

	public int getHUStdSumOfDisk(Vec3 center, Vec3 normal, double mean, double radius,
			double thickness) {
		return m_VoxelCubes[0].getHUStdSumOfDisk( center,  normal,  mean,  radius,
				 thickness);
	}
		
	public void getSlicePixels(
			int cubeId,
			Object co, 
			CubeOrientation cubeOrientation, 
			int width, 
			int height, 
			int startX, 
			int startY, 
			int dX, 
			int dY,
			Vec3 shift,
			int[] buf,
			boolean mirror, 
			boolean flip)
	{
		// Uses the same fallback as getHU3x3, so an empty cube 1 is sampled from the master.
		if(cubeId == 1 && m_VoxelCubes[1].dataAvailable())
		{
			m_VoxelCubes[1].getSlicePixels(co, cubeOrientation, width, height, startX, startY, dX, dY, shift, buf, mirror, flip);
		}
		else
		{
			m_VoxelCubes[0].getSlicePixels(co, cubeOrientation, width, height, startX, startY, dX, dY, shift, buf, mirror, flip);
		}
	}
	
	public void getSlicePixels(
			short[] buf, 
			int bufX, 
			int bufY, 
			Vec3 topLeft, 
			Vec3 topRight, 
			Vec3 bottomLeft, 
			boolean narrow)
	{
		m_VoxelCubes[0].getSlicePixels(buf, bufX, bufY, topLeft, topRight, bottomLeft, narrow);
	}

	public void getSlicePixels(
			int[] buf, 
			int bufX, 
			int bufY, 
			Vec3 topLeft, 
			Vec3 topRight, 
			Vec3 bottomLeft, 
			boolean mirror, 
			boolean flip)
	{
		m_VoxelCubes[0].getSlicePixels(buf, bufX, bufY, topLeft, topRight, bottomLeft, mirror, flip);
	}
	
	public short[] getPanoramicPixels( ArrayList<Vec3[]>  Ctrl,
			boolean interpolate, int particNro,
			int imgWidth, int curveSize,
			boolean linkedView,
			short[] data)
	{
		return m_VoxelCubes[0].getPanoramicPixels(
				Ctrl,
				interpolate, particNro,
				imgWidth, curveSize,linkedView,
				data);
	}
	
	/**
	 * Serializes each curve into one ';'-separated record stored in consecutive attributes from
	 * 300. The record holds the blanked name with '.' appended, thickness, spline count, spline
	 * distance, Catmull division, section distance, section width, and then x;y for each middle
	 * control point. After at most 99 curves a null-string attribute follows, and its result is
	 * returned, so the result is false when no master image is loaded.
	 */
	public boolean setPanoramicCurves(LinkedList<PanoramicCurve> llCurves)
	{
		String stringVal = "";
		int attrN = 0;
		
		//the trailing "." in the curve name marks values stored in mm
		for( PanoramicCurve curve: llCurves )
		{
			String curveString = "";
			
			String curveName =  replaceControlChars(curve.getId()+".");
			double thickness = curve.getThickness();
			int sidePoints  = curve.getSplineCount();
			double spacing = curve.getSplineDistance();
			int catmullDivision = curve.getCatmullDivision();
			double sectionWidth = curve.getSectionWidth();
			double sectionDist = curve.getSectionDistance();
			LinkedList<Point> llCurvePoints = curve.getMiddleCtrlPoints();

			curveString += curveName +";";
			curveString += thickness +";";
			curveString += sidePoints +";";
			curveString += spacing +";";
			curveString += catmullDivision +";";
			curveString += sectionDist +";";
			curveString += sectionWidth +";";

			for( Point p: llCurvePoints ){
				curveString += p.x + ";" + p.y +";";
			}

			setAttribute(300+attrN,
					     null, null, curveString.substring(0, curveString.length()-1) );
			// The limit keeps the terminator at or below 399, inside the 300 to 399 range that
			// setAttribute shortens as curve data.
			if(++attrN >= 99) {
				System.out.println("Img3DModule:setPanoramicCurves:Too many curves!");
				break;
			}
		}
		// A null string at the next slot cuts off curves left over from an earlier, longer save,
		// because reading stops at the first empty attribute.
		return setAttribute(300+attrN,
							null, null, null);
	}
	
	/**
	 * Joins attribute 300 and the following non-empty ones, up to 399, with '|', splits them back
	 * into records, and builds one PanoramicCurve for each record with more than seven fields;
	 * shorter records are only logged. Returns an empty list when no image is loaded or the first
	 * attribute is absent or blank.
	 */
	public LinkedList<PanoramicCurve> getPanoramicCurves()
	{
		LinkedList<PanoramicCurve> llPC = new LinkedList<PanoramicCurve>();
		CImage ci = m_VoxelCubes[0].getCImage();
		if(ci == null)
		{
			return llPC;
		}
		
		ImageAttrib attr = ci.getAttrib(300);
		
		// A blank first curve attribute means no curves are stored.
		if(attr != null && attr.getStringValue() != null && attr.getStringValue().trim().length() >= 1) 
		{
			//curves are stored in consecutive attributes
			String curveData = attr.getStringValue()+"|";
			int attrN = 1;
			do
			{
				attr = ci.getAttrib(300 + attrN);
				// Reading stops at the first missing or blank attribute, which is the terminator
				// written by setPanoramicCurves.
				if( attr == null || attr.getStringValue() == null 
					|| attr.getStringValue().trim().length() < 1) break;
				curveData += attr.getStringValue()+"|";
				attrN++;
			}while( attr != null && attrN < 100);
			
			//split into individual curves
			String[] curves = curveData.substring(0, curveData.length()-1).split("\\|");
			
			//values are converted from voxels to mm unless the curve name ends with "."
			boolean mmCoords = true;
			// mmDistance is the voxel size in mm, so multiplying converts a voxel value: thickness
			// 10 at 0.2 mm voxels becomes 2.0.
			double mmDistance = ci.getPixelSize_mm();
			for( String str : curves )
			{
				String[] vals = str.split(";"); 
				// A record needs the seven header fields plus at least one more value.
				if( vals.length > 7 )
				{					
					String panoramicCurveName = vals[0];				
					if( panoramicCurveName.endsWith(".")) {
						mmCoords = false;						
						// The name is cut at its first '.', so "Curve1." becomes "Curve1" and
						// "a.b." becomes "a".
						panoramicCurveName = panoramicCurveName.substring(0, panoramicCurveName.indexOf("."));
					}
					boolean isStandard = false;
					// A curve whose name contains "Standard" is created as a standard curve.
					if( panoramicCurveName.contains("Standard"))					
						isStandard = true;
					
					PanoramicCurve curve = new PanoramicCurve(panoramicCurveName, isStandard, mmDistance);
					int vi = 1;
					double thickness = Double.parseDouble(vals[vi++]);
					if( mmCoords ) thickness *= mmDistance;
					curve.setThickness(thickness);
					Integer.parseInt(vals[vi++]);
					curve.setSplineDistance(Double.parseDouble(vals[vi++]));
					curve.setCatmullDivision(Integer.parseInt(vals[vi++]));
					double width = Double.parseDouble(vals[vi++]);
					double dist = Double.parseDouble(vals[vi++]);
					if( mmCoords ) { width *= mmDistance; dist *= mmDistance; }
					curve.setSectionParameters(width, dist);
					LinkedList<Point> llCrvPoints = new LinkedList<Point>();
					// The remaining fields after the header are read as integer x;y pairs.
					for(int ii=vi;ii<vals.length;ii+=2)
					{
						llCrvPoints.add(new Point(
								Integer.parseInt(vals[ii]),
								Integer.parseInt(vals[ii+1])));
					}
					int sz = llCrvPoints.size()-1;
					// Curves are kept running left to right. If the first point lies right of the
					// last, the list is reversed, so x values 300, 200, 100 become 100, 200, 300.
					if(llCrvPoints.get(0).getX() > llCrvPoints.get(sz).getX())
					{
						System.out.println("ImageController - Flipping panoramic curve on import");
					 	Object[] tmp = llCrvPoints.toArray();
					 	for(int ii=0;ii<tmp.length;ii++)
					 		llCrvPoints.set(ii, (Point) tmp[sz-ii]);
					}
					curve.createPanoramicCurve(llCrvPoints);
					llPC.add(curve);						
				}else 
					System.out.println("Img3DModule:getPanoramicCurves:illegal curve attribute:"+str);
			}
		}
		return llPC;
	}
	
	
	/**
	 * Builds one SplineModel for each nerve annotation (type 13, not flagged deleted) that has
	 * vertices, keyed by the annotation's view ID, where setNerves stores the nerve ID. Vertices
	 * and size are stored as integers scaled by 1000, so vertex 12345 becomes 12.345 in volume
	 * coordinates and size 2500 a diameter of 2.5 mm. An error stops the scan and returns the
	 * nerves built so far.
	 */
	public HashMap<Integer, SplineModel> getNerves(final CubeOrientation co)
	{
		HashMap<Integer, SplineModel> hmNerves = new HashMap<Integer, SplineModel>();
		
		if(m_VoxelCubes[0] != null &&
		   m_VoxelCubes[0].getCImage() != null &&
		   m_VoxelCubes[0].getCImage().getCAnnotations() != null)
		{
			CAnnotation cAn = null;
			
			try
			{		
				Iterator<CAnnotation> itr = m_VoxelCubes[0].getCImage().getCAnnotations().iterator();
	
				while (itr.hasNext())
				{
					cAn = itr.next();
						
					if (cAn.getAnnotation().getAnnotationType() == 13 && cAn.getStatus() != 3)
					{
						int nerveID = cAn.getAnnotation().getViewID();
						Iterator<AnnotationVertex> itrVertices = null;

						AnnotationVertex av = null;
						SplineModel newSpineModel = null;

						if(cAn.getVertices() != null)
						{
							newSpineModel = new SplineModel(nerveID, cAn.getAnnotation().getAnnotationSize()/1000f, cAn.getColor(), m_VoxelCubes[0].getCImage().getPixelSize_mm(), true);
								
							newSpineModel.setDataDimensions(m_VoxelCubes[0].getSizeX(),
														m_VoxelCubes[0].getSizeY(),
														m_VoxelCubes[0].getSizeZ());

							itrVertices = cAn.getVertices().iterator();

							while(itrVertices.hasNext())
							{
								  av = itrVertices.next();
							      Point3d volumeCoord = new Point3d(av.getX()/1000d,av.getY()/1000d,av.getZ()/1000d);
							      newSpineModel.add(volumeCoord);
							}

							newSpineModel.setName(cAn.getText());
							newSpineModel.calculateCoordinates();
							hmNerves.put(nerveID, newSpineModel);
						}
					
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}			
		return hmNerves;
	}
	
	/**
	 * Replaces all nerve annotations of the master image with the given splines. Saved nerve
	 * annotations (ID not 0) stay in the list flagged deleted so the deletion is persisted,
	 * unsaved ones are dropped, and other annotations are kept. A new type-13 annotation is then
	 * added for each spline.
	 */
	public void setNerves(HashMap<Integer, SplineModel> hmNerves)
	{
		if(m_VoxelCubes[0] == null ||
		   m_VoxelCubes[0].getCImage() == null)
		{
			return;
		}

		int imageID = m_VoxelCubes[0].getCImage().getImageID();
	
	   
    	Iterator<Integer> itrNerveMap = null;
		CAnnotation cAn = null;
		Integer nerveID = null;
		SplineModel nerveSplineModel = null;

		LinkedList<CAnnotation> llTmpCA = new LinkedList<CAnnotation>();
			
		if(m_VoxelCubes[0].getCImage().getCAnnotations() != null)
		{
			Iterator<CAnnotation> itr= m_VoxelCubes[0].getCImage().getCAnnotations().iterator();
			
			while(itr.hasNext())
			{
				cAn = itr.next();
					
				// Nerve annotations are type 13, the same filter getNerves uses.
				if (cAn.getAnnotation().getAnnotationType() == 13)
				{
					if (cAn.getAnnotation().getAnnotationID() != 0)
					{
						cAn.getAnnotation().setStatus(3);
						llTmpCA.add(cAn);
					}
				}
				else
				{
					llTmpCA.add(cAn);
				}
			}
		}
			
		m_VoxelCubes[0].getCImage().setCAnnotations(llTmpCA);
		
		itrNerveMap = hmNerves.keySet().iterator();
		
		while(itrNerveMap.hasNext())
		{
			nerveID = itrNerveMap.next();

			nerveSplineModel = hmNerves.get(nerveID);

			cAn = new CAnnotation(imageID, 13);
			for(Point3d p : nerveSplineModel.getCtrlPoints())
			{
				//need to scale up cause otherwise much is lost on conversion
				cAn.addVertex((int)(p.x*1000d), (int)(p.y*1000d), (int) (p.z*1000d));
			}
			cAn.setColor(nerveSplineModel.getColor());
			cAn.setText(nerveSplineModel.getName());
			// The spline ID is stored as the annotation's view ID, which getNerves uses as the map
			// key.
			cAn.getAnnotation().setViewID(nerveSplineModel.getId());
			// The diameter is stored in thousandths of a mm, so 2.5 mm is stored as 2500; the int
			// cast truncates any finer part.
			cAn.getAnnotation().setAnnotationSize( (int)(nerveSplineModel.getDiameter_mm()*1000.0f));
			m_VoxelCubes[0].getCImage().addAnnotation(cAn);
		}
	}

	public void addAnnotation(CAnnotation cAnno)
	{
		// Stamps the module's user before adding the annotation to the master image.
		cAnno.getAnnotation().setUpdatedBy(this.getUserId());
		m_VoxelCubes[0].getCImage().addAnnotation(cAnno);
	}
	
	public LinkedList<CAnnotation> getCAnnotations()
	{
		return m_VoxelCubes[0].getCImage().getActiveCAnnotations();
	}
	
	/**
	 * Image ID and updatedBy are set only when a database connection exists, but the overlay is
	 * added to the master image in either case.
	 */
	public CSurfaceOverlay addSurfaceOverlay(CSurfaceOverlay surfOverLay)
	{
		if (DBConnection()) {
			try {
				if (m_VoxelCubes[0].getCImage() != null)
				{
					surfOverLay.setImageID(m_VoxelCubes[0].getCImage().getImageID());
					surfOverLay.getSurfaceOverlay().setUpdatedBy(getUserId());
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		m_VoxelCubes[0].getCImage().addSurfaceOverlay(surfOverLay);
		return surfOverLay;
	}

	public void deleteSurfaceOverlay(int surfOverLayId)
	{
		m_VoxelCubes[0].getCImage().deleteSurfaceOverlay(surfOverLayId);
	}

	/**
	 * Returns an empty list rather than null when no master image is loaded.
	 */
	public LinkedList<CSurfaceOverlay> getCSurfaceOverlays()
	{
		CImage img = m_VoxelCubes[0].getCImage();
		if (img != null)
		{
			return m_VoxelCubes[0].getCImage().getActiveCSurfaceOverlays();
		}else{
			return new LinkedList<CSurfaceOverlay>();
		}
	}
	
	/**
	 * Gets the jaw tracking records of the image.
	 * 
	 * @return The jaw tracking records, or an empty list if no image is available.
	 */
	public ArrayList<Record> getJawTrackingRecords()
	{
		CImage img = m_VoxelCubes[0].getCImage();
		if (img != null)
		{
			return m_VoxelCubes[0].getCImage().getJawTrackingRecords();
		}
		else
		{
			return new ArrayList<Record>();
		}
	}
	
	/**
	 * Surface-scan models are stored as implants too, which is why the SurfaceOverlayModel
	 * variants below go through addImplant and updateImplant.
	 */
	public void addImplant(ImplantModel currentImplant)
	{
		CImplant cimplant = currentImplant.getImplant();
		cimplant.getImplant().setUpdatedBy(getUserId());
		m_VoxelCubes[0].getCImage().addImplant(cimplant);
	}
	
	public void addSurfaceOverlay(SurfaceOverlayModel currentImplant)
	{
		CImplant cimplant = currentImplant.getImplant();
		cimplant.getImplant().setUpdatedBy(getUserId());
		m_VoxelCubes[0].getCImage().addImplant(cimplant);
	}
	
	public void updateImplant(ImplantModel currentImplant)
	{
		CImplant cimplant = currentImplant.getImplant();
		m_VoxelCubes[0].getCImage().updateImplant(cimplant);
	}
	
	public void updateSurfaceOverlay(SurfaceOverlayModel currentImplant)
	{
		CImplant cimplant = currentImplant.getImplant();
		m_VoxelCubes[0].getCImage().updateImplant(cimplant);
	}
	
	public void deleteImplant(OverlayModel currentImplant)
	{
		m_VoxelCubes[0].getCImage().deleteImplant(currentImplant.getId());
	}
	
	/**
	 * Each stored implant is wrapped in a new Implant built from it; the list is empty when no
	 * image is loaded.
	 */
	public LinkedList<Implant> getCurrentImplants()
	{
		LinkedList<Implant> list= new LinkedList<Implant>();
		CImage ci = m_VoxelCubes[0].getCImage();
		
		if (ci != null)
		{
			for (CImplant cImplant : ci.getImplants())
			{
				list.add(new Implant(cImplant.getImplant()));
			}
		}
		
		return list;
	}
	
	/**
	 * Builds models only for active (status 1) implants that are neither surface scans nor
	 * segmented teeth, which getSTLImplants handles. Models are keyed by implant ID and sized to
	 * the master cube, and each is first matched against the current library through
	 * checkForLibraryUpdate. Without a database connection or on an error, the map is empty or
	 * partial.
	 */
	public HashMap<Integer, ImplantModel> getImplants(final CubeOrientation co)
	{
		HashMap<Integer, ImplantModel> hashMap = new HashMap<Integer, ImplantModel>();

		if(DBConnection())
		{
			try
			{		
				CImage ci = m_VoxelCubes[0].getCImage();
				
				if (ci != null)
				{
					LinkedList<CImplant> list = ci.getImplants();
					
					HashMap<String, Vector<CImplantLib>> implantLibs = getLibraryImplants();
					HashMap<String, Vector<CAbutmentLib>> abutmentLibs = getLibraryAbutments();
					
					if (list != null)
					{			
						for (CImplant toothImplant: list)
						{
							Implant i = toothImplant.getImplant();
							if (!toothImplant.isSurfaceScan() && !toothImplant.isSegmentedTooth() && i.getStatus() == 1)
							{
								Integer implantID = new Integer(i.getImplantID());
								ImplantModel im = new ImplantModel(toothImplant, m_VoxelCubes[0].getCImage().getPixelSize_mm(), co);
								im.setDataDimensions(m_VoxelCubes[0].getSizeX(),
															m_VoxelCubes[0].getSizeY(), 
															m_VoxelCubes[0].getSizeZ());
								checkForLibraryUpdate(implantLibs, abutmentLibs, im, co);
								hashMap.put(implantID, im);
							}
	
						 }
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		return hashMap;
	}

	
	/**
	 * Implants and abutments stored with type 0 are looked up in the library under
	 * "manufacturer|productLine". The first entry whose external ID equals the stored library ID
	 * and whose type is above 0 is applied with match or matchAbutment. For example, manufacturer
	 * M, line L and library ID 17 are matched against the entries under "M|L" with external ID 17.
	 * Entries that already have a type are left alone.
	 */
	private void checkForLibraryUpdate(HashMap<String, Vector<CImplantLib>> implantLibs, 
			HashMap<String, Vector<CAbutmentLib>> abutmentLibs, 
			ImplantModel im,
			CubeOrientation co)
	{
		Implant imp = im.getImplant().getImplant();
		
		if (imp.getImplantType() == 0)
		{
			String key = imp.getManufacturer() + "|" + imp.getProductLine();
			
			if (implantLibs.containsKey(key))
			{
				Vector<CImplantLib> libs = implantLibs.get(key);
				
				for (CImplantLib lib : libs)
				{
					if (lib.getExternalId() == imp.getImplantLibID() && lib.getImplantType() > 0)
					{
						System.out.println("Updating old implant "+imp.getImplantLibID()+ " cimp new values "+lib.getImplantType() + " catalog len "+lib.getCatalogLength());
						im.match(lib, co);
						System.out.println("After match "+im.getImplant().getImplant().getImplantLibID()+ " cimp new values "+im.getImplant().getImplant().getImplantType() + " catalog len "+im.getImplant().getImplant().getCatalogLength());

						break;
					}
				}
			}
		}
		
		if (im.hasAbutment())
		{
			Abutment a = im.getAbutmentModel().getAbutment();
			
			if (a.getAbutmentType() == 0)
			{
				String key = a.getManufacturer() + "|" + a.getProductLine();
				
				if (abutmentLibs.containsKey(key))
				{
					Vector<CAbutmentLib> libs = abutmentLibs.get(key);
					
					for (CAbutmentLib lib : libs)
					{
						if (lib.getExternalId() == a.getAbutmentLibID() && lib.getAbutmentType() > 0)
						{
							im.matchAbutment(lib, co);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds models for the surface scans and segmented teeth with status 1 that getImplants
	 * skips, keyed by implant ID. The implant type is set to 4 for a scan and 5 for a segmented
	 * tooth, and a missing model name becomes "Surface scan". Implant attribute 7, when present,
	 * supplies the rendering matrix; otherwise the identity is used.
	 */
	public HashMap<Integer, SurfaceOverlayModel> getSTLImplants(final CubeOrientation co)
	{
		HashMap<Integer, SurfaceOverlayModel> hashMap = new HashMap<Integer, SurfaceOverlayModel>();

		if(DBConnection())
		{
			try
			{			
				CImage ci = m_VoxelCubes[0].getCImage();
				if (ci != null)
				{
					LinkedList<CImplant> list = ci.getImplants();
					
					if (list != null)
					{			
						for (CImplant toothImplant: list)
						{
							Implant i = toothImplant.getImplant();
							if (toothImplant.isSurfaceScan() || toothImplant.isSegmentedTooth())
							{
								if (toothImplant.getImplant().getModel() == null)
								{
									i.setModel("Surface scan");
								}
								
								if (i.getStatus() == 1)
								{
									Integer implantID = new Integer(i.getImplantID());
									SurfaceOverlayModel im = new SurfaceOverlayModel(toothImplant, m_VoxelCubes[0].getCImage().getPixelSize_mm(), co);
									im.setDataDimensions(m_VoxelCubes[0].getSizeX(),
																m_VoxelCubes[0].getSizeY(), 
																m_VoxelCubes[0].getSizeZ());
									i.setImplantType(toothImplant.isSurfaceScan() ? 4 : 5);
									
									Matrix4d renderingMatrix = new Matrix4d();
									renderingMatrix.setIdentity();									
									ImplantAttrib iaRot = toothImplant.getImplantAttrib(7);
									if (null != iaRot)
									{
										// The attribute holds 16 ';'-separated numbers in row
										// order, m00 to m03, then m10 to m13, m20 to m23 and m30
										// to m33.
										String matrixVals[] = iaRot.getStringValue().split(";");

										renderingMatrix.m00 = Double.parseDouble(matrixVals[0]);
										renderingMatrix.m01 = Double.parseDouble(matrixVals[1]);
										renderingMatrix.m02 = Double.parseDouble(matrixVals[2]);
										renderingMatrix.m03 = Double.parseDouble(matrixVals[3]);										
										renderingMatrix.m10 = Double.parseDouble(matrixVals[4]);
										renderingMatrix.m11 = Double.parseDouble(matrixVals[5]);
										renderingMatrix.m12 = Double.parseDouble(matrixVals[6]);
										renderingMatrix.m13 = Double.parseDouble(matrixVals[7]);
										renderingMatrix.m20 = Double.parseDouble(matrixVals[8]);
										renderingMatrix.m21 = Double.parseDouble(matrixVals[9]);
										renderingMatrix.m22 = Double.parseDouble(matrixVals[10]);
										renderingMatrix.m23 = Double.parseDouble(matrixVals[11]);
										renderingMatrix.m30 = Double.parseDouble(matrixVals[12]);
										renderingMatrix.m31 = Double.parseDouble(matrixVals[13]);
										renderingMatrix.m32 = Double.parseDouble(matrixVals[14]);
										renderingMatrix.m33 = Double.parseDouble(matrixVals[15]);
									}								
									im.setRenderingMatrix(renderingMatrix);
									hashMap.put(implantID, im);
								}
							}
	
						 }
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		return hashMap;
	}
	
	/**
	 * Converts up to five STL imports stored as image attributes into surface overlay models. Slot
	 * n uses the block starting at 1400 + 20n. An active attribute at base+1 marks the slot, base
	 * holds the source path, base+16 the name (default "STL Import"), and base+17 the colour,
	 * where -1 falls back to STLImportDialog.DEFAULT_COLOR. A slot without a source path is
	 * skipped with a message. An attribute ID of 0 at base+1 is passed on as UnixUpdate.
	 */
	public Vector<SurfaceOverlayModel> convertCImageAttributeStoredSTLModels(CubeOrientation orientation)
	{
		Vector<SurfaceOverlayModel> ret = new Vector<SurfaceOverlayModel>();
		CImage ci = m_VoxelCubes[0].getCImage();
		if( ci == null) return ret;
		String srcFile = "STL Import";
		
		//read implant placement attributes		
		ImageAttrib ia = ci.getAttrib(1401);		
		if( ia != null && ia.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 1");
			String stlName = m_VoxelCubes[0].getCImage().getStringAttrib(1416, srcFile);
			String stlSource = m_VoxelCubes[0].getCImage().getStringAttrib(1400);
			//no source file found
			if( stlSource == null) System.out.println("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			else 
			{
				int defaultColor = m_VoxelCubes[0].getCImage().getIntAttrib(1417);
				//can be -1 if default color had not been saved yet
				if( defaultColor == -1) defaultColor = STLImportDialog.DEFAULT_COLOR;
				SurfaceOverlayModel stlModel = convertSTLImportToImplantModel(0,stlSource, stlName, defaultColor, orientation, ia.getAttribID() == 0);
				ret.add(stlModel);
			}
		}
		ia = ci.getAttrib(1421);
		if( ia != null && ia.getStatus() == 1)
		{		
			System.out.println("PlanController:resetData:load IOS 2");
			String stlName = m_VoxelCubes[0].getCImage().getStringAttrib(1436, srcFile);
			String stlSource = m_VoxelCubes[0].getCImage().getStringAttrib(1420);
			//no source file found
			if( stlSource == null) System.out.println("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			else 
			{
				int defaultColor = m_VoxelCubes[0].getCImage().getIntAttrib(1437);
				//can be -1 if default color had not been saved yet
				if( defaultColor == -1) defaultColor = STLImportDialog.DEFAULT_COLOR;
				SurfaceOverlayModel stlModel = convertSTLImportToImplantModel(1,stlSource, stlName, defaultColor, orientation,ia.getAttribID() == 0);
				ret.add(stlModel);
			}
		}
		ia = ci.getAttrib(1441);
		if( ia != null && ia.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 3");
			String stlName = m_VoxelCubes[0].getCImage().getStringAttrib(1456, srcFile);
			String stlSource = m_VoxelCubes[0].getCImage().getStringAttrib(1440);
			//no source file found
			if( stlSource == null) System.out.println("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			else 
			{
				int defaultColor = m_VoxelCubes[0].getCImage().getIntAttrib(1457);
				//can be -1 if default color had not been saved yet
				if( defaultColor == -1) defaultColor = STLImportDialog.DEFAULT_COLOR;
				SurfaceOverlayModel stlModel = convertSTLImportToImplantModel(2,stlSource, stlName, defaultColor, orientation,ia.getAttribID() == 0);
				ret.add(stlModel);
			}
		}
		ia = ci.getAttrib(1461);
		if( ia != null && ia.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 4");
			String stlName = m_VoxelCubes[0].getCImage().getStringAttrib(1476, srcFile);
			String stlSource = m_VoxelCubes[0].getCImage().getStringAttrib(1460);
			//no source file found
			if( stlSource == null) System.out.println("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			else 
			{
				int defaultColor = m_VoxelCubes[0].getCImage().getIntAttrib(1477);
				//can be -1 if default color had not been saved yet
				if( defaultColor == -1) defaultColor = STLImportDialog.DEFAULT_COLOR;
				SurfaceOverlayModel stlModel = convertSTLImportToImplantModel(3,stlSource, stlName, defaultColor, orientation,ia.getAttribID() == 0);
				ret.add(stlModel);
			}
		}
		ia = ci.getAttrib(1481);
		if( ia != null && ia.getStatus() == 1)
		{
			System.out.println("PlanController:resetData:load IOS 5");
			String stlName = m_VoxelCubes[0].getCImage().getStringAttrib(1496, srcFile);
			String stlSource = m_VoxelCubes[0].getCImage().getStringAttrib(1480);
			//no source file found
			if( stlSource == null) System.out.println("ImageController:convertCImageAttributeStoredSTLModels could not find source file for imported STL");
			else 
			{
				int defaultColor = m_VoxelCubes[0].getCImage().getIntAttrib(1497);
				//can be -1 if default color had not been saved yet
				if( defaultColor == -1) defaultColor = STLImportDialog.DEFAULT_COLOR;
				SurfaceOverlayModel stlModel = convertSTLImportToImplantModel(4,stlSource, stlName, defaultColor, orientation,ia.getAttribID() == 0);
				ret.add(stlModel);
			}
		}
		return ret;
	}
	
	/**
	 * Builds a surface-scan implant (type 4) from the attribute block of slot stl_nro. base+1 to
	 * base+3 hold the position, base+4 to base+12 a 3x3 rotation in row order, and base+13 to
	 * base+15 optional lookup table names. These become implant attributes 2 (x;y;z), 3 (nine
	 * rotation values) and 4 to 6. Attributes base to base+17 are then deleted from the image, so
	 * a later call finds no block for this slot.
	 */
	private SurfaceOverlayModel convertSTLImportToImplantModel(
			int stl_nro,
			String stlSource, String surfName, int color, 
			CubeOrientation orientation,
			boolean UnixUpdate)
	{
		Implant imp = new Implant();
		imp.setName(surfName);
		imp.setSourceFile(stlSource);
		imp.setImplantText("STL Import");
		imp.setManufacturer("Surface scan");
		imp.setModel("Surface scan");
		imp.setImplantType(4);
		imp.setColor(color);
		
		CImplant stlImpl = new CImplant(imp);
		stlImpl.setVisible(true);
		int attrStart = 1400;
		if( stl_nro == 1) attrStart = 1420;
		if( stl_nro == 2) attrStart = 1440;
		if( stl_nro == 3) attrStart = 1460;
		if( stl_nro == 4) attrStart = 1480;
		
		double x = 0;
		double y = 0;
		double z = 0;
		
		x = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+1);
		y = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+2);
		z = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+3);
		Matrix3d mat = new Matrix3d();//rotation=0
		double hasMatrix = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+4);
		// A value of -1 at base+4 means no matrix was saved. In that case, and whenever UnixUpdate
		// is set, the model starts at the origin with the identity rotation.
		if( hasMatrix == -1 || UnixUpdate )
		{
			mat.setIdentity();
		    x = 0;
			y = 0;
			z = 0;
		} else
		{		
			mat.m00 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+4);
			mat.m01 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+5);
			mat.m02 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+6);
			mat.m10 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+7);
			mat.m11 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+8);
			mat.m12 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+9);
			mat.m20 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+10);
			mat.m21 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+11);
			mat.m22 = m_VoxelCubes[0].getCImage().getDoubleAttrib(attrStart+12);
		}
		
		ImplantAttrib implantAttr = new ImplantAttrib();
		implantAttr.setAttribType(2);
		implantAttr.setStringValue(x + ";" + y + ";" + z);	
		stlImpl.setImplantAttrib(implantAttr);
	
		implantAttr = new ImplantAttrib();
		implantAttr.setAttribType(3);
		implantAttr.setStringValue(mat.m00 + ";" + mat.m01 + ";" + mat.m02 + ";" + 
		                           mat.m10 + ";" + mat.m11 + ";" + mat.m12 + ";" + 
		                           mat.m20 + ";" + mat.m21 + ";" + mat.m22);		
		stlImpl.setImplantAttrib(implantAttr);
					
		String lut_name = m_VoxelCubes[0].getCImage().getStringAttrib(attrStart+13);
		if( lut_name != null ) 
		{
			implantAttr = new ImplantAttrib();
			implantAttr.setAttribType(4);
			implantAttr.setStringValue(lut_name);
			stlImpl.setImplantAttrib(implantAttr);
		}
		String lut_name_pet = m_VoxelCubes[0].getCImage().getStringAttrib(attrStart+14);
		if( lut_name_pet != null ) 
		{
			implantAttr = new ImplantAttrib();
			implantAttr.setAttribType(5);
			implantAttr.setStringValue(lut_name_pet);
			stlImpl.setImplantAttrib(implantAttr);
		}
		String lut_special_rgb = m_VoxelCubes[0].getCImage().getStringAttrib(attrStart+15);
		if( lut_special_rgb != null ) 
		{
			implantAttr = new ImplantAttrib();
			implantAttr.setAttribType(6);
			implantAttr.setStringValue(lut_special_rgb);
			stlImpl.setImplantAttrib(implantAttr);
		}				
			
		SurfaceOverlayModel stlModel = 
			new SurfaceOverlayModel(
					stlImpl,
					m_VoxelCubes[0].getCImage().getPixelSize_mm(),
					orientation);
		stlModel.setDataDimensions(m_VoxelCubes[0].getSizeX(),
								   m_VoxelCubes[0].getSizeY(),
								   m_VoxelCubes[0].getSizeZ());
		
		Matrix4d rendMatrix = new Matrix4d(); 
		rendMatrix.setIdentity();
		// The rendering matrix starts as the identity; the pose is carried by implant attributes 2
		// and 3.
		stlModel.setRenderingMatrix(rendMatrix);
		
		//remove attributes from image
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+1);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+2);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+3);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+4);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+5);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+6);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+7);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+8);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+9);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+10);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+11);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+12);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+13);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+14);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+15);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+16);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+17);
		m_VoxelCubes[0].getCImage().deleteAttribute(attrStart+1);
		
		// With UnixUpdate, the source file is read and saved again through the imaging server, and
		// the returned relative path replaces the source file. A failure leaves the original path.
		// The file name is the nanosecond clock cast to int.
		if( UnixUpdate ){
			try {
				byte[] bytes = FileTools.readAsBytes(stlSource);
				String fileName = String.valueOf((int) System.nanoTime());
				String newFile = saveSTLFileBytes(bytes, fileName, ".stl");
				stlModel.getImplant().getImplant().setSourceFile(newFile);
			}catch(Exception e){
				e.printStackTrace(System.out);
			}
		}
		
		return stlModel;
	}

	/**
	 * Returns null when the server call fails.
	 */
	public byte[] getBinaryFileBytes(String fileName)
	{
		byte[] bytes = null;
		try {
			bytes = m_ImagingProxy.getBinaryFile(fileName);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return bytes;
	}

	public String saveSTLFileBytes(byte[] bytes, String name, String extension)
	{
		return saveSTLFileBytes( bytes,  name, m_VoxelCubes[0].getCImage(), extension);
	}
	
	/**
	 * Returns the relative path chosen by the server, or null on failure.
	 */
	public String saveSTLFileBytes(byte[] bytes, String name, CImage ci, String extension)
	{
		String relPath = null;
		try {
			relPath = m_ImagingProxy.saveBinaryFile(ci, name, bytes, extension);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return relPath;
	}
	
	/**
	 * The server stores the bytes under attribute attribId and returns the attribute, which
	 * replaces the master image's copy. Exceptions go to the caller.
	 */
	public void saveBinaryFileToImageAttrib(int attribId,byte[] bytes) throws Exception
	{
		ImageAttrib iattr = m_ImagingProxy.saveImageSpecificBinaryFile( (m_CUser!=null)?m_CUser.getPersonID():0, 
				                                               getCImage(), attribId, bytes);
		if( iattr != null)
			getCImage().replaceAttribute(iattr);
	}
	
	/**
	 * Null without a database connection or a master image.
	 */
	public byte[] getImageAttribBinaryFile(int attribId) throws Exception
	{
		byte[] bytes = null;
		if(DBConnection() && getCImage() != null)
			bytes = m_ImagingProxy.getImageSpecificBinaryFile(getCImage(), attribId);
		return bytes;
	}
	
	/**
	 * Inserts the view into the database for the master image, then inserts each sub view with the
	 * new view ID as its parent and attaches the stored sub views to the returned view, which is
	 * finally added to the image. Returns null without a connection or image, or if the first
	 * insert fails. A failure while inserting sub views returns the partly built view without
	 * adding it to the image.
	 */
	public CView3d addRadiologyView(CView3d view3d)
	{
		View3d v3d = view3d.getView3d();
		CView3d cView3d = null; 
		
		if (DBConnection()) 
		{
			try 
			{
				CImage cImage = m_VoxelCubes[0].getCImage();
			
				if (cImage != null)
				{		
					int imageId = cImage.getImageID();
					v3d.setImageID(imageId);		
					cView3d = m_ImagingProxy.insertCView3d(view3d);
					int viewId = cView3d.getViewID();
					
					if(view3d.hasSubViews())
					{
						LinkedList<CView3d> currentSubViews =view3d.getSubViews();
						Iterator<CView3d> itr = currentSubViews.iterator();
						CView3d cTempView3d = null;
						while(itr.hasNext())
						{
							cTempView3d = itr.next();
							cTempView3d.getView3d().setParentID(viewId);
							cTempView3d.getView3d().setImageID(imageId);
							cTempView3d = m_ImagingProxy.insertCView3d(cTempView3d);
							cView3d.addSubView(cTempView3d);
						}
					}
					cImage.add3DView(cView3d);	
				}
			}
			catch (Exception e)
			{
				RxLogWriter.writeLogMsg("ImageController: addRadiologyView: failed to save view to DB.",e);
				RxLogWriter.writeAllStackTraces();
				e.printStackTrace();
			}
		}
		
		return cView3d;
	}
	/**
	 * Add overlay to database
	 * @param overlay
	 * 
	 * @return Saved Overlay instance with new overlay ID.
	 * @throws RemoteException 
	 */
	public Overlay addOverlay(Overlay overlay) throws RemoteException
	{
		if(DBConnection())
		{
			try
			{		
				if (m_VoxelCubes[0].getCImage() != null)
				{
					int imageId = m_VoxelCubes[0].getCImage().getImageID();
					overlay.setUpdatedBy(getUserId());
					overlay.setImageID(imageId);
				}
				overlay = m_ImagingProxy.insertOverlay(overlay);
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		return overlay;
	}

	/**
	 * Updates the overlays with new values.
	 * 
	 * @param overlayOld Old overlay to be updated. The old is used in DB query to locate correct record to be updated.
	 * @param overlayNew New overlay with new values to be updated.
	 * @return The updated overlay.
	 */
	public Overlay updateOverlay(Overlay overlayOld, Overlay overlayNew)
	{
		Overlay overlayFromDb = null;
		if(DBConnection())
		{
			try
			{
				if(m_CUser != null)
				{
					overlayNew.setUpdatedBy(m_CUser.getPersonID());
				}
				else
				{
					overlayNew.setUpdatedBy(0);
				}
				overlayNew.setUpdatedTime(0);
				overlayNew.setUpdatedDate(0);
					
				overlayFromDb = m_ImagingProxy.updateOverlay(overlayOld, overlayNew);
			}
			catch(Exception e)
			{
			}
		}
		return overlayFromDb;
	}
	
	/**
	 * Updates all values of all overlays of requested type to DB.
	 * 
	 * @param overlayType Type of overlays to be updated
	 */
	public void updateOverlays(int overlayType)
	{
		if(overlayType == OVERLAY_TYPE_PROFACE)
		{
			if(m_ProfaceElements == null || m_ProfaceElements.size() == 0)
			{
				return;
			}
			
			// get the current overlays from DB
			LinkedList<Overlay> overlaysDb = null;
			
			try
			{
				overlaysDb = getOverlays();
			}
			catch(Exception e)
			{
			}
			
			if(overlaysDb != null)
			{
				// iterate through the existing overlays from DB
				for(Overlay o : overlaysDb)
				{
					if(o.getType() == OVERLAY_TYPE_PROFACE)
					{
						// iterate through the current overlays
						Iterator<Integer> it = m_ProfaceElements.keySet().iterator();
						while(it.hasNext())
						{
							Integer overlayId = it.next();
							if(overlayId.intValue() == o.getOverlayID())
							{
								// update current values into the overlay of DB, using a copy of the current overlay
								Overlay curO = m_ProfaceElements.get(overlayId).getOverlay();
								// A copy is sent so that updateOverlay's stamping of user, time
								// and date does not touch the overlay held by the browser element.
								curO = new Overlay(curO);
								
								try
								{
									updateOverlay(o, curO);
								}
								catch(Exception e)
								{
									RxLogWriter.writeLogMsg("ImageController:updateOverlays() - Failed to update overlay (overlay_id=" +
											String.valueOf(o.getOverlayID()) + ") - " +
											e.getMessage(), true);
								}
							}
						}
					}
				}
			}
		}
		else if(overlayType == OVERLAY_TYPE_SOFT_TISSUE || 
				overlayType == OVERLAY_TYPE_SOFT_TISSUE_OUTLINE)
		{
			if(m_SoftTissueOverlays == null)
			{
				return;
			}
			
			for(int cubeId = 0; cubeId < m_SoftTissueOverlays.length; cubeId++)
			{
				if(m_SoftTissueOverlays[cubeId] == null)
				{
					continue;
				}
				
				try
				{
					if(m_VoxelCubes[cubeId] == null || m_VoxelCubes[cubeId].getCImage() == null)
					{
						// no volume available, no need to update overlay
						continue;
					}
					
					// get the current overlays from DB
					LinkedList<Overlay> overlaysDb = null;
					overlaysDb = m_ImagingProxy.getOverlays(m_VoxelCubes[cubeId].getCImage().getImageID());
					
					if(overlaysDb == null)
					{
						continue;
					}
					
					// iterate through the existing overlays from DB
					for(Overlay o : overlaysDb)
					{
						// find the corresponding overlay
						if(o.getOverlayID() == m_SoftTissueOverlays[cubeId].getOverlayID())
						{
							// update current values into the overlay of DB, using a copy of the current overlay
							Overlay curO = new Overlay(m_SoftTissueOverlays[cubeId]);
							try
							{
								updateOverlay(o, curO);
							}
							catch(Exception e)
							{
								RxLogWriter.writeLogMsg("ImageController:updateOverlays() - Failed to update overlay (overlay_id=" +
										String.valueOf(o.getOverlayID()) + ") - " +
										e.getMessage(), true);
							}
							break;
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Query overlays of ProFace type from DB.
	 */
	public void createProfaceElements()
	{
		m_ProfaceElements = new HashMap<Integer, ProfaceObjectBrowserGroup.ProfaceElement>();
		
		LinkedList<ImageInfo> imagesInfos = null;
		int[] profaceImageIds = null;
		int index = 0;
		
		if (m_ImagingProxy == null || getModule().m_CTImages == null)
		{
			return;
		}
		
		try
		{
			// Works on a copy because getOnlyProFaceImages clears the list it is given.
			imagesInfos = new LinkedList<ImageInfo>(getModule().m_CTImages);
			imagesInfos = getOnlyProFaceImages(imagesInfos);		
			profaceImageIds = new int[imagesInfos.size()];
			
			if (!imagesInfos.isEmpty())
			{
				for (ImageInfo ii : imagesInfos)
				{
					CImage cImage = null;
					try
					{
						cImage = getModule().m_ImagingProxy.getCImage(ii, false, true);
						profaceImageIds[index] = cImage.getImageID();
						index++;
						
						boolean profaceUpdated = false;
						
						try
						{
							// These are the master image's overlays; each is tied to its source
							// image through pfImageID.
							LinkedList<Overlay> overlays = getOverlays();
							
							for (int i = 0; i < overlays.size(); i++)
							{
								Overlay o = overlays.get(i);
								
								if (o.getType() == OVERLAY_TYPE_PROFACE)
								{
									if (cImage.getImageID() == o.getPfImageID())
									{
										if (profaceUpdated == false)
										{
											String fileName = cImage.getStringAttrib(2);
											
											if (fileName == null || fileName.trim().length() < 1)
											{
												fileName = "";
											}
											
											m_ProfaceElements.put(o.getOverlayID(), new ProfaceObjectBrowserGroup.ProfaceElement(o, createPreviewImage(cImage), cImage.getImageDateTime(), fileName));
											
											profaceUpdated = true;	
										}
										else
										{
											// Duplicates pointing to the same image are marked
											// deleted in the database, so one overlay per image
											// remains.
											deleteOverlay(overlays.get(i));
										}
									}
								}
							}						
					
							if(profaceUpdated == false)
							{
								// create a missing overlay from the registration attributes stored in the ProFace image
								if(cImage.getAttrib(301) != null)
								{
									double transX = cImage.getDoubleAttrib(301);
									double transY = cImage.getDoubleAttrib(302);
									double transZ = cImage.getDoubleAttrib(303);
									double rotX   = cImage.getDoubleAttrib(304);
									double rotY   = cImage.getDoubleAttrib(305);
									double rotZ   = cImage.getDoubleAttrib(306);

									Overlay overlay = new Overlay();
									overlay.setType(OVERLAY_TYPE_PROFACE);
									overlay.setEnabled(0);
									overlay.setName(cImage.getImageDateTime());
									overlay.setGeometryPath("");
									overlay.setTexturePath("");
									overlay.setTransparency(0.5);
									
									overlay.setPfImageID(cImage.getImageID());
									overlay.setX(transX);
									overlay.setY(transY);
									overlay.setZ(transZ);
									overlay.setRotX(rotX);
									overlay.setRotY(rotY);
									overlay.setRotZ(rotZ);
									
									Color c = new Color(0, 128, 255);
									// The colour is packed as 0xRRGGBB, so (0,128,255) becomes
									// 0x0080FF.
									overlay.setColor(((c.getRed() & 0xFF) << 16) | ((c.getGreen() & 0xFF) << 8) | (c.getBlue() & 0xFF));

									overlay = addOverlay(overlay);
									
									String fileName = cImage.getStringAttrib(2);
									
									if (fileName == null || fileName.trim().length() < 1)
									{
										fileName = "";
									}
									
									m_ProfaceElements.put(overlay.getOverlayID(), new ProfaceObjectBrowserGroup.ProfaceElement(overlay, createPreviewImage(cImage), cImage.getImageDateTime(), fileName));
								}
							}
							
						}
						catch(Exception e)
						{
						}
					}
					catch(Exception e)
					{
						e.printStackTrace(System.out);
						RxLogWriter.writeLogMsg("ProfaceList:getProfaceOverlays() - Failed to get image (id=" +
								String.valueOf(ii.getImageID()) + ") - " +
								e.getMessage(), true);
					}
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace(System.out);
			System.out.println("ProfaceList:getProfaceOverlays() - " + t);
		}
	}
	
	/**
	 * Returns the entries of type 8 and sub type 100 and clears the input list.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> infos)
	{
		LinkedList<ImageInfo> list = new LinkedList<ImageInfo>();
		
		for (ImageInfo ii : infos)
		{
			if (ii.getImageType() == 8 && ii.getImageSubType() == 100)
			{
				list.add(ii);
			}
		}
		
		infos.clear();
		return list;
	}
	
	/**
	 * Returns previously created elements of ProFace images. If not already created, method createProfaceElements()
	 * must be called first.
	 */
	public HashMap<Integer, ProfaceObjectBrowserGroup.ProfaceElement> getProfaceElements()
	{
		return m_ProfaceElements;
	}
	
	public void clearProfaceElements()
	{
		if(m_ProfaceElements != null)
		{
			m_ProfaceElements.clear();
		}
	}
	
	/**
	 * Mark overlay to database as deleted, i.e. setting status property to deleted.
	 * 
	 * @param oldOverlay The overlay to mark as deleted.
	 */
	public void deleteOverlay(Overlay oldOverlay)
	{
		Overlay newOverlay = new Overlay(oldOverlay);
		if(DBConnection())
		{
			try
			{
				if(m_CUser != null)
				{
					newOverlay.setUpdatedBy(m_CUser.getPersonID());
				}
				else
				{
					newOverlay.setUpdatedBy(0);
				}
					
				newOverlay.setUpdatedTime(0);
				newOverlay.setUpdatedDate(0);
				newOverlay.setStatus(3);
				m_ImagingProxy.updateOverlay(oldOverlay, newOverlay);
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
	}
	
	/**
	 * Query overlay from DB
	 * 
	 * @param overlayType Type of requested overlays
	 * @return First overlay found of the given type or null if not found.
	 */
	public Overlay getOverlay(int overlayType)
	{
		if(DBConnection())
		{
			try
			{
				if (m_ImagingProxy == null)
				{
					return null;
				}
				
				if(m_VoxelCubes[0] == null || m_VoxelCubes[0].getCImage() == null)
				{
					// no volume available
					return null;
				}
	
				LinkedList<Overlay> overlays = null;
				overlays = m_ImagingProxy.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
				
				if(overlays == null)
				{
					return null;
				}
					
				// iterate through overlays
				for(Overlay o : overlays)
				{
					// find the corresponding overlay
					if(o.getType() == overlayType)
					{
						return o;
					}
				}					
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		return null;
	}
	
   /**
    * Queries all overlays.
    * 
    * @return List of the overlays 
    */
	public LinkedList<Overlay> getOverlays()
	{
		if(DBConnection())
		{
			try
			{
				if (m_ImagingProxy == null || m_VoxelCubes[0] == null || m_VoxelCubes[0].getCImage() == null)
				{
					// no volume available
					return null;
				}
	
				return  m_ImagingProxy.getOverlays(m_VoxelCubes[0].getCImage().getImageID());
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		return null;
	}
	/**
	 * Queries overlays from DB
	 * 
	 * @param cubeId Id of the cube where the queried overlays belong to
	 * @param overlayType Type of requested overlays
	 * @return HashMap of the overlays. The key is the ID of the overlay.
	 */
	public HashMap<Integer, Overlay> getOverlays(int cubeId, int overlayType)
	{
		if(DBConnection())
		{
			try
			{
				if (m_ImagingProxy == null || m_VoxelCubes[cubeId] == null || m_VoxelCubes[cubeId].getCImage() == null)
				{
					// no volume available
					return null;
				}
	
				LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_VoxelCubes[cubeId].getCImage().getImageID());
				HashMap<Integer, Overlay> returnOverlays = new HashMap<Integer, Overlay>(); 
				
				// iterate through overlays
				
				for(Overlay o : overlays)
				{
					// find the corresponding overlay(s)
					
					if(overlayType == OVERLAY_TYPE_PROFACE)
					{
						if(o.getType() == overlayType)
						{
							returnOverlays.put(o.getOverlayID(), o);
						}
					}
					else if(overlayType == OVERLAY_TYPE_SOFT_TISSUE || 
							overlayType == OVERLAY_TYPE_SOFT_TISSUE_OUTLINE)
					{
						if(o.getType() == OVERLAY_TYPE_SOFT_TISSUE || o.getType() == OVERLAY_TYPE_SOFT_TISSUE_OUTLINE)
						{
							returnOverlays.put(o.getOverlayID(), o);
						}
					}
				}
				
				// default ones (e.g. if none found from DB...)
				if(overlayType == OVERLAY_TYPE_SOFT_TISSUE || 
						 overlayType == OVERLAY_TYPE_SOFT_TISSUE_OUTLINE)
				{
					if(returnOverlays.isEmpty())
					{
						Overlay overlay = new Overlay();
						overlay.setType(OVERLAY_TYPE_SOFT_TISSUE);
						overlay.setEnabled(0);
						overlay.setName(ResImg3D.L_SOFT_TISSUE);
						overlay.setGeometryPath("");
						overlay.setTexturePath("");
						overlay.setTransparency(0.5);
						overlay.setThreshold(400);
						
						Color c = new Color(128, 255, 255);
						overlay.setColor(((c.getRed() & 0xFF) << 16) | ((c.getGreen() & 0xFF) << 8) | (c.getBlue() & 0xFF));
		
						overlay = addOverlay(overlay);
						returnOverlays.put(overlay.getOverlayID(), overlay);
					}
				}
				
				return returnOverlays;
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}		
		
		return null;
	}
	
	/**
	 * Loads the master's soft tissue overlays, creating a default one if none exists, and keeps
	 * one of them as cube 0's overlay. With several, the one iterated last remains, and HashMap
	 * order is not defined.
	 */
	private void updateSoftTissueOverlay()
	{
		HashMap<Integer, Overlay> overlays = getOverlays(0, OVERLAY_TYPE_SOFT_TISSUE);
		
		if(overlays != null)
		{
			Iterator<Integer> it = overlays.keySet().iterator();
			
			while(it.hasNext())
			{
				Integer key = it.next();
				Overlay o = overlays.get(key);
				setSoftTissueOverlay(0, o);
			}
		}
	}
	
	public void setSoftTissueOverlay(int cubeId, Overlay overlay)
	{
		m_SoftTissueOverlays[cubeId] = overlay;
	}
	
	public Overlay getSoftTissueOverlay(int cubeId)
	{
		return m_SoftTissueOverlays[cubeId];
	}
	
	/**
	 * Maps overlay IDs to small previews of the images they reference. imageType 5 searches CT
	 * images of type 5, and OVERLAY_TYPE_PROFACE searches images of type 8 and sub type 100.
	 * Returns null when there are no overlays, no proxy or list, or no candidate image; images
	 * that fail to load are skipped.
	 */
	public HashMap<Integer, ImageIcon> getPreviewImages(int cubeId, int imageType)
	{
		HashMap<Integer, ImageIcon> returnImages = new HashMap<Integer, ImageIcon>(); 
		HashMap<Integer, Overlay> overlays = getOverlays(cubeId, imageType);
		
		if(overlays == null)
		{
			return null;
		}
		
		LinkedList<ImageInfo> imagesInfos = null;
		
		if (m_ImagingProxy == null || m_Module.m_CTImages == null)
		{
			return null;
		}
		
		try
		{
			imagesInfos = new LinkedList<ImageInfo>(m_Module.m_CTImages);
			
			LinkedList<ImageInfo> filteredImages = new LinkedList<ImageInfo>();
			
			for (ImageInfo ii : imagesInfos)
			{
				if(imageType == 5)
				{
					if(ii.getImageType() == 5)
					{
						filteredImages.add(ii);
					}
				}
				else if(imageType == OVERLAY_TYPE_PROFACE)
				{
					if (ii.getImageType() == 8 && ii.getImageSubType() == 100)
					{
						filteredImages.add(ii);
					}
				}
			}
			
			imagesInfos.clear();
			
			if(filteredImages.isEmpty())
			{
				return null;
			}
			
			for (ImageInfo ii : filteredImages)
			{
				try
				{
					CImage cImage = m_Module.m_ImagingProxy.getCImage(ii, false, true);
					
					Iterator<Integer> it = overlays.keySet().iterator();
					while(it.hasNext())
					{
						Integer key = it.next();
						Overlay o = overlays.get(key);
						
						if(cImage.getImageID() == o.getPfImageID())
						{
							returnImages.put(o.getOverlayID(), createPreviewImage(cImage));
						}
					}
				}
				catch(Exception e)
				{
					System.out.println("ImageController:getPreviewImages() 1 - " + e);
				}
			}
		}	
		catch(Throwable t)
		{
			System.out.println("ImageController:getPreviewImages() 2 - " + t);
			return null;
		}
		
		return returnImages;
	}
	
	/**
	 * Reuses the module's cached preview of the same image when there is one, otherwise decodes
	 * the image, and returns null if neither yields a picture. The picture is halved three times
	 * with bilinear filtering, drawn into 30x30, given transparent rounded corners and cropped.
	 * For example, a 512x512 source becomes 64x64 and ends as 23x24 after the crop.
	 */
	public ImageIcon createPreviewImage(CImage cImage)
	{
		int width = 30;
		int height = 30;

		ImageIcon previewImage = null;
		
		BufferedImage bufImage = null;
		
		if(cImage != null)
		{
			int cImageId = cImage.getImageID();
			int index = 0;
			
			// index stops at the match; when nothing matches it equals the array length, and the
			// cache is skipped.
			for(CImage cImg : m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages)
			{
				if(cImg.getImageID() == cImageId)
				{
					break;
				}
				index++;
			}
			
			// Use an already created preview image if available
			if(index < m_Module.m_VolumePreview.m_VolumeTableModel.m_CImages.length &&
			   m_Module.m_VolumePreview.m_PreviewImages[index]!= null)
			{
				bufImage = m_Module.m_VolumePreview.m_PreviewImages[index];
			}
			else
			{
				// create the image once again
				CDecodedImage cdImage = new CDecodedImage(cImage);
		
				if (cImage.getArrImage() != null)
				{
					try
					{
						cdImage.decode();
						bufImage = cdImage.getDisplayImage(false);
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		if(bufImage != null)
		{
			try 
			{
				// Create new (blank) image of required (scaled) size
				BufferedImage scaledImage1 = new BufferedImage(bufImage.getWidth()/2, bufImage.getHeight()/2, BufferedImage.TYPE_INT_ARGB); 
				Graphics2D g1 = scaledImage1.createGraphics();
				g1.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g1.drawImage(bufImage, 0, 0, bufImage.getWidth()/2, bufImage.getHeight()/2, null);
				g1.dispose();
				
				BufferedImage scaledImage2 = new BufferedImage(scaledImage1.getWidth()/2, scaledImage1.getHeight()/2, BufferedImage.TYPE_INT_ARGB); 
				Graphics2D g2 = scaledImage2.createGraphics();
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2.drawImage(scaledImage1, 0, 0, scaledImage1.getWidth()/2, scaledImage1.getHeight()/2, null);
				g2.dispose();
				
				BufferedImage scaledImage3 = new BufferedImage(scaledImage2.getWidth()/2, scaledImage2.getHeight()/2, BufferedImage.TYPE_INT_ARGB); 
				Graphics2D g3 = scaledImage3.createGraphics();
				g3.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g3.drawImage(scaledImage2, 0, 0, scaledImage2.getWidth()/2, scaledImage2.getHeight()/2, null);
				g3.dispose();
				
				bufImage = scaledImage3;
				
				int srcWidth  = bufImage.getWidth();
				int srcHeight = bufImage.getHeight();
				int offsetX   = 0; // X offset of the scaled image
				int offsetY   = 0; // Y offset of the scaled image
				// Integer division runs before the conversion to double, so 64/30 gives 2.0.
				double scaleFactor = srcWidth/width;
				double scaleFactor2 = srcHeight/height;
	
				// Use the scale of the longer side
				if(srcWidth < srcHeight)
				{
					offsetX = srcHeight - srcWidth;
					scaleFactor = scaleFactor2;
				}
				
				if(srcHeight < srcWidth)
				{
					offsetY = srcWidth - srcHeight;
				}
				
				BufferedImage scaledImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB); 
				Graphics2D g2d = (Graphics2D) scaledImage.getGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
				int offsetScaledX = 	(int)((offsetX/2)/scaleFactor);
				int offsetScaledY = 	(int)((offsetY/2)/scaleFactor);
				int scaledWidth = 	width-(int)(offsetX/scaleFactor);
				int scaledHeight = 	height-(int)(offsetY/scaleFactor);
	
				g2d.drawImage(bufImage, 0, 0, width, height, null);
	
				Color transparent = new Color(0,0,0,0);
	
				int frameX = 1;
				int frameY = 1;
				int endX = scaledWidth - 1;
				int endY = scaledHeight - 1;
				
				// make the corners outside the rounded frame transparent
				g2d.setStroke(new BasicStroke(4 * 2));
				g2d.setColor(transparent);
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_IN));
				g2d.drawRoundRect(frameX, frameY, endX, endY, 15, 15);
				g2d.dispose();
				
				// Cut image for better look
				bufImage = scaledImage.getSubimage(4, 3, scaledImage.getWidth()-7, scaledImage.getHeight()-6);
	
				// Create image icon to display
				previewImage = new ImageIcon(bufImage);	
	
			}
			catch(Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		
		return previewImage;
	}
	
	/**
	 * Loads the image with the given ID through the module when it is in the CT list; null when it
	 * is not listed or on any error.
	 */
	public CImage getCImageCompare(int imageId)
	{
		CImage cImage = null;
		LinkedList<ImageInfo> imagesInfos = null;
		
		if (m_ImagingProxy == null || m_Module.m_CTImages == null)
		{
			return null;
		}
		
		try
		{
			imagesInfos = new LinkedList<ImageInfo>(m_Module.m_CTImages);
			
			for (ImageInfo ii : imagesInfos)
			{
				if(ii.getImageID() == imageId)
				{
					cImage = m_Module.readImageFromDB(ii);
					
					System.out.println("CImage id needed: " + imageId + " ii: " + ii.getImageID());
					
					break;
				}
			}
		}	
		catch(Throwable t)
		{
			System.out.println("ImageController:getCImageCompare() - " + t);
			return null;
		}
		
		return cImage;
	}
	
	public CImage getProFaceCImage(Overlay overlay)
	{
		// Loads binary data but no attributes.
		return getProFaceCImage(overlay, true, false);
	}
	
	/**
	 * Only the overlay's pfImageID is used to find the image; the result is null on failure, after
	 * logging.
	 */
	public CImage getProFaceCImage(Overlay overlay, boolean loadBinaryData, boolean loadAttributes)
	{
		CImage cImage = null;
		
		if (m_ImagingProxy == null)
		{
			return null;
		}
		
		ImageInfo ii = new ImageInfo();
		ii.setImageID(overlay.getPfImageID());
		
		try
		{
			cImage = m_ImagingProxy.getCImage(ii, loadBinaryData, loadAttributes);
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("ImageController:getProFaceCImage() - failed to retrieve CImage for ProFace image.",e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}
		
		return cImage;
	}
	
	/**
	 * Returns the slices of a volume rotated according to the orientation.
	 * Can be huge amounts of memory. Use with caution.
	 * 
	 * @param co Orientation to use as rotation matrix.
	 * @return Rotated copy of the original volume data.
	 */
	public short[][] getRotatedAxialStack(CubeOrientation co){
		return m_VoxelCubes[0].getRotatedAxialStack(co);
	}

	public short[][] getData(){
		return m_VoxelCubes[0].getData();
	}
	
	public short[][] getData(int cubeId){
		return m_VoxelCubes[cubeId].getData();
	}
	
	public double[] getCubicalHU(
			Point3d oldPos, 
			Vector3d axisX, 
			Vector3d axisY, 
			Vector3d normal, 
			double sizeX, 
			double sizeY, 
			double sizeZ,
			boolean estimateMaxima)
	{
		return m_VoxelCubes[0].getCubicalHU(oldPos, axisX, axisY, normal, sizeX, sizeY, sizeZ, estimateMaxima);
	}
	
	/**
	 * imageId indexes m_VoxelCubes here, so it must be 0 or 1; the result is null when that cube
	 * has no data.
	 */
	public Color[] getPseudoColors(int imageId){
		if(imageAvailable(imageId))
			return m_VoxelCubes[imageId].getCImage().getPseudoColors();		
		return null;
	}

	public Point2D[] getPseudoPoints(int imageId){
		if(imageAvailable(imageId))
			return m_VoxelCubes[imageId].getCImage().getPseudoPoints();
		return null;
	}

	public Color[] getComparePseudoColors()
	{
		return m_ComparePseudoColors;
	}
	
	public Point2D[] getComparePseudoPoints()
	{
		return m_ComparePseudoPoints;
	}
	
	public void setComparePseudoColors(Color[] colors)
	{
		m_ComparePseudoColors = colors;
	}
	
	public void setComparePseudoPoints(Point2D[] points)
	{
		m_ComparePseudoPoints = points;
	}
	
	/**
	 * Soft tissue and OVERLAY_TYPE_PROFACE overlays are loaded before OPEN_IMAGE is fired, so
	 * listeners find them ready.
	 */
	public void openImage()
	{
		updateSoftTissueOverlay();
		createProfaceElements();
		
		fireImageChangeEvent(ImageChangeEvent.OPEN_IMAGE);
	}
	
	/**
	 * Only the master (0) reloads overlays; any other id only notifies listeners with that id.
	 */
	public void openImage(int imageId)
	{
		if(imageId == 0)
		{
			updateSoftTissueOverlay();
			createProfaceElements();
		}
		
		fireImageChangeEvent(ImageChangeEvent.OPEN_IMAGE, imageId);
	}
	
	public void pseudoColorsChanged(int imageId) 
	{
		fireImageChangeEvent(ImageChangeEvent.PSEUDO_COLORS_CHANGED, imageId);
	}
	
	/**
	 * For the master, both cubes' soft tissue overlays and the browser elements are dropped before
	 * CLEAR_IMAGE is fired.
	 */
	public void clearImage(int imageId)
	{
		if(imageId == 0)
		{
			setSoftTissueOverlay(0, null);
			setSoftTissueOverlay(1, null);
			clearProfaceElements();
		}
		
		fireImageChangeEvent(ImageChangeEvent.CLEAR_IMAGE, imageId);
	}
	
	public void storeCurrentView()
	{
		fireImageChangeEvent(ImageChangeEvent.STORE_VIEW);
	}
	
	public void resetCursor()
	{
		fireImageChangeEvent(ImageChangeEvent.RESET_CURSOR);
	}

	public void setInitDone()
	{
		fireImageChangeEvent(ImageChangeEvent.INIT_DONE);
	}
	
	public boolean isModuleOrFeatureLicensed(int moduleId)
	{
		return m_Module.isModuleOrFeatureLicensed(moduleId);
	}

	public void setLocalSettingValue(int settingsKey, int value)
	{
		m_SettingsDelegator.setLocalSettingValue(settingsKey, value);
	}
	
	public int getLocalSettingsValue(int settingsKey, int defaultValue)
	{
		return m_SettingsDelegator.getLocalSettingsValue(settingsKey, defaultValue);
	}
	
	public int getLocalSettingsValue(int settingsKey)
	{
		return m_SettingsDelegator.getIntVal(settingsKey);
	}
	
	public void setLocalSettingValue(int settingsKey, double value)
	{
		m_SettingsDelegator.setLocalSettingValue(settingsKey, value);
	}
	
	public double getLocalSettingsValue(int settingsKey, double defaultValue)
	{
		return m_SettingsDelegator.getLocalSettingsValue(settingsKey, defaultValue);
	}
	
	public void setLocalSettingValue(int settingsKey, String value)
	{
		m_SettingsDelegator.setLocalSettingValue(settingsKey, value);
	}
	
	public String getLocalSettingsValue(int settingsKey, String defaultValue)
	{
		return m_SettingsDelegator.getLocalSettingsValue(settingsKey, defaultValue);
	}
	
	/**
	 * Safety and extension values come from local settings 507 to 510, with defaults 3.0, 2.0,
	 * 25.0 and 2.0.
	 */
	public double getSafetyDistanceImplantToImplant()
	{
		return m_SettingsDelegator.getLocalSettingsValue(507, 3.0);
	}
	
	public double getSafetyDistanceImplantToNerve()
	{
		return m_SettingsDelegator.getLocalSettingsValue(508, 2.0);
	}
	
	public double getImplantExtensionLength()
	{
		return m_SettingsDelegator.getLocalSettingsValue(509, 25.0);
	}
	
	public double getImplantExtensionDiameter()
	{
		return m_SettingsDelegator.getLocalSettingsValue(510, 2.0);
	}
	
	/**
	 * The stored int is an RGB value, and red is the default.
	 */
	public Color getDefaultNerveColor()
	{
		return new Color(m_SettingsDelegator.getLocalSettingsValue(511, Color.RED.getRGB()));
	}
	
	@Override
	public Color getDefaultImplantColor()
	{
		return new Color(m_SettingsDelegator.getLocalSettingsValue(512, Color.BLUE.getRGB()));
	}

	public void setDefaultLibraryImplant(int implantId)
	{
		m_SettingsDelegator.setLocalSettingValue(514, implantId);
	}
	
	/**
	 * The global setting 180 supplies the default, which the user's local setting 381 overrides.
	 */
	public int getDefaultWindow()
	{
		int defaultWindow = RxSettings.getGN(180,2500);
		return m_SettingsDelegator.getLocalSettingsValue( 381, defaultWindow);
	}

	/**
	 * The default level is 4096 minus global setting 181, which gives 4096 - 2500 = 1596 when that
	 * setting is unset; local setting 382 overrides it.
	 */
	public int getDefaultLevel()
	{
		int defaultLevel = 4096 - RxSettings.getGN( 181, 2500);
		return m_SettingsDelegator.getLocalSettingsValue( 382, defaultLevel);
	}
	
	public int getDefaultSharpen()
	{
		return m_SettingsDelegator.getLocalSettingsValue( 383, 0);
	}
	/**
	 * The quality level comes from local setting 13 when the module has local settings. Without a
	 * module, or in the viewer module, it comes from the viewer's render quality; otherwise it is
	 * 1. Level 2 is lowered to 1 when the larger of the master's X and Y sizes exceeds 512.
	 */
	public int getTextureQuality()
	{
		double quality = Math.max(getSizeX(), getSizeY());
		int val = 1;
		
		if( m_Module != null && m_Module.m_CLocalSettings != null) {
			val = CLocalSettings.getIntVal(13);			
		}else if( m_Module == null || 
				  m_Module instanceof Img3DViewerModule ) {
			val = P3DViewer.m_RendQuality;
		}
		
		if(quality > 512 && val == 2)
		{
			System.out.println("High quality not supported for volumes of size over 512 in texture rendering!");
			val = 1;
		}
		
		return val;
	}
	/**
	 * Derives the renderer's reduction factor from the larger of the master's X and Y sizes and
	 * the texture quality, with lower quality stepping up sooner. For example, size 600 gives 2 at
	 * quality 2, 3 at quality 1 and 5 at quality 0. Any other quality value gives 1.
	 */
	public int getRendererFactor()
	{
		double quality = Math.max(getSizeX(), getSizeY());
		int value = getTextureQuality();
		int ii = 1;
		
		if(value == 2)
		{
			ii = 1;
			if(quality > 512) ii = 2;
			if(quality > 1024) ii = 3;
			if(quality > 1536) ii = 4;
		}
		
		if(value == 1)
		{
			ii = 1;
			if(quality > 256) ii = 2;
			if(quality > 512) ii = 3;
			if(quality > 768) ii = 4;
		}
		
		if(value == 0)
		{
			ii = 1;
			if(quality > 128) ii = 2;
			if(quality > 256) ii = 3;
			if(quality > 384) ii = 4;
			if(quality > 512) ii = 5;
		}
		return ii;
	}
	
	/**
	 * Maps a view plane code to its local setting key, with default 50. PAL and CL read the same
	 * keys as PAR and CR, and an unknown code returns 50 without a lookup.
	 */
	public int getDefaultDistanceValue(String plane)
	{
		if(plane.equals("X"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 353, 50);
		}
		else if(plane.equals("Y"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 354, 50);
		}
		else if(plane.equals("Z"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 355, 50);
		}
		else if(plane.equals("PA"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 356, 50);
		}
		else if(plane.equals("PS"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 357, 50);
		}
		else if(plane.equals("PP"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 358, 50);
		}
		else if(plane.equals("CA"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 359, 50);
		}
		else if(plane.equals("CP"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 360, 50);
		}
		else if(plane.equals("CC"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 361, 50);
		}
		else if(plane.equals("PAR"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 365, 50);
		}
		else if(plane.equals("CR"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 366, 50);
		}
		else if(plane.equals("PAL"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 365, 50);
		}
		else if(plane.equals("CL"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 366, 50);
		}
		return 50;
	}
	
	/**
	 * Has branches for the same codes as the getter except PAL and CL, whose values are shared
	 * through the PAR and CR keys.
	 */
	public void setDefaultDistanceValue(String plane, int value)
	{
		if(plane.equals("X"))
		{
			m_SettingsDelegator.setLocalSettingValue( 353, value);
		}
		else if(plane.equals("Y"))
		{
			m_SettingsDelegator.setLocalSettingValue( 354, value);
		}
		else if(plane.equals("Z"))
		{
			m_SettingsDelegator.setLocalSettingValue( 355, value);
		}
		else if(plane.equals("PA"))
		{
			m_SettingsDelegator.setLocalSettingValue( 356, value);
		}
		else if(plane.equals("PS"))
		{
			m_SettingsDelegator.setLocalSettingValue( 357, value);
		}
		else if(plane.equals("PP"))
		{
			m_SettingsDelegator.setLocalSettingValue( 358, value);
		}
		else if(plane.equals("CA"))
		{
			m_SettingsDelegator.setLocalSettingValue( 359, value);
		}
		else if(plane.equals("CP"))
		{
			m_SettingsDelegator.setLocalSettingValue( 360, value);
		}
		else if(plane.equals("CC"))
		{
			m_SettingsDelegator.setLocalSettingValue( 361, value);
		}
		else if(plane.equals("PAR"))
		{
			m_SettingsDelegator.setLocalSettingValue( 365, value);
		}
		else if(plane.equals("CR"))
		{
			m_SettingsDelegator.setLocalSettingValue( 366, value);
		}
	}
	
	/**
	 * Default thickness is 100 for PP and CP, 9 for CC and the PAR/PAL and CR/CL codes, and 6 for
	 * the rest and for unknown codes. PAL and CL share the keys of PAR and CR.
	 */
	public int getDefaultThicknessValue(String plane)
	{
		if(plane.equals("X"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 344, 6);
		}
		else if(plane.equals("Y"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 345, 6);
		}
		else if(plane.equals("Z"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 346, 6);
		}
		else if(plane.equals("PA"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 347, 6);
		}
		else if(plane.equals("PS"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 348, 6);
		}
		else if(plane.equals("PP"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 349, 100);
		}
		else if(plane.equals("CA"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 350, 6);
		}
		else if(plane.equals("CP"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 351, 100);
		}
		else if(plane.equals("CC"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 352, 9);
		}
		else if(plane.equals("PAR"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 363, 9);
		}
		else if(plane.equals("CR"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 364, 9);
		}
		else if(plane.equals("PAL"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 363, 9);
		}
		else if(plane.equals("CL"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 364, 9);
		}
		else if(plane.equals("TA"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 369, 6);
		}
		return 6;
	}
	
	/**
	 * Has branches for the same codes as the getter except PAL and CL, which share the PAR and CR
	 * keys.
	 */
	public void setDefaultThicknessValue(String plane, int value)
	{
		if(plane.equals("X"))
		{
			m_SettingsDelegator.setLocalSettingValue( 344, value);
		}
		else if(plane.equals("Y"))
		{
			m_SettingsDelegator.setLocalSettingValue( 345, value);
		}
		else if(plane.equals("Z"))
		{
			m_SettingsDelegator.setLocalSettingValue( 346, value);
		}
		else if(plane.equals("PA"))
		{
			m_SettingsDelegator.setLocalSettingValue( 347, value);
		}
		else if(plane.equals("PS"))
		{
			m_SettingsDelegator.setLocalSettingValue( 348, value);
		}
		else if(plane.equals("PP"))
		{
			m_SettingsDelegator.setLocalSettingValue( 349, value);
		}
		else if(plane.equals("CA"))
		{
			m_SettingsDelegator.setLocalSettingValue( 350, value);
		}
		else if(plane.equals("CP"))
		{
			m_SettingsDelegator.setLocalSettingValue( 351, value);
		}
		else if(plane.equals("CC"))
		{
			m_SettingsDelegator.setLocalSettingValue( 352, value);
		}
		else if(plane.equals("PAR"))
		{
			m_SettingsDelegator.setLocalSettingValue( 363, value);
		}
		else if(plane.equals("CR"))
		{
			m_SettingsDelegator.setLocalSettingValue( 364, value);
		}
		else if(plane.equals("TA"))
		{
			m_SettingsDelegator.setLocalSettingValue( 369, value);
		}
	}
	
	/**
	 * Only CC, PAR and CR have stored widths; every other code returns 160.
	 */
	public int getDefaultWidthValue(String plane)
	{
		if(plane.equals("CC"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 362, 200);
		}
		else if(plane.equals("PAR"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 367, 240);
		}
		else if(plane.equals("CR"))
		{
			return m_SettingsDelegator.getLocalSettingsValue( 368, 240);
		}
		return 160;
	}
	
	public void setDefaultWidthValue(String plane, int value)
	{
		if(plane.equals("CC"))
		{
			m_SettingsDelegator.setLocalSettingValue( 362, value);
		}
		else if(plane.equals("PAR"))
		{
			m_SettingsDelegator.setLocalSettingValue( 367, value);
		}
		else if(plane.equals("CR"))
		{
			m_SettingsDelegator.setLocalSettingValue( 368, value);
		}
	}
	
	/**
	 * The result is {rows, cols}. Splitting "(1,5)" on runs of spaces, commas and parentheses
	 * gives "", "1", "5", keeping the leading empty string because the text starts with a
	 * delimiter. So cols is 1 and the result is {5, 1}. Unknown codes and unparsable strings give
	 * {1, 1}.
	 */
	public int[] getDefaultGridSize(String plane)
	{
		int[] gridArray = new int[2];
		String gridStringRaw = "";
		if(plane.equals("X"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 370, "(1,1)");
		}
		else if(plane.equals("Y"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 371, "(1,1)");
		}
		else if(plane.equals("Z"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 372, "(1,1)");
		}
		else if(plane.equals("PA"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 373, "(1,1)");
		}
		else if(plane.equals("PS"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 374, "(1,1)");
		}
		else if(plane.equals("PP"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 375, "(1,1)");
		}
		else if(plane.equals("CA"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 376, "(1,1)");
		}
		else if(plane.equals("CP"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 377, "(1,1)");
		}
		else if(plane.equals("CC"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 378, "(1,5)");
		}
		else if(plane.equals("PAR") || plane.equals("PAL"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 380, "(1,2)");
		}
		else if(plane.equals("CR") || plane.equals("CL"))
		{
			gridStringRaw = m_SettingsDelegator.getLocalSettingsValue( 379, "(2,2)");
		}
		else
		{
			gridArray[0] = 1;
			gridArray[1] = 1;
			return gridArray;
		}
		
		try
		{
			// stored as "(cols,rows)"
			String[] array = gridStringRaw.split("[ ,()]+");
			int cols = Integer.parseInt(array[1]);
			gridArray[0] = Integer.parseInt(array[2]);
			gridArray[1] = cols;
		}
		catch(Exception e)
		{
			gridArray[0] = 1;
			gridArray[1] = 1;
		}
		
		return gridArray;
	}
	
	/**
	 * Writes the form that getDefaultGridSize reads, so rows 5 and cols 1 become "(1,5)".
	 */
	public void setDefaultGridSize(String plane, int rows, int cols)
	{
		String gridStringRaw = "(" + cols + "," + rows + ")";
		if(plane.equals("X"))
		{
			m_SettingsDelegator.setLocalSettingValue( 370, gridStringRaw);
		}
		else if(plane.equals("Y"))
		{
			m_SettingsDelegator.setLocalSettingValue( 371, gridStringRaw);
		}
		else if(plane.equals("Z"))
		{
			m_SettingsDelegator.setLocalSettingValue( 372, gridStringRaw);
		}
		else if(plane.equals("PA"))
		{
			m_SettingsDelegator.setLocalSettingValue( 373, gridStringRaw);
		}
		else if(plane.equals("PS"))
		{
			m_SettingsDelegator.setLocalSettingValue( 374, gridStringRaw);
		}
		else if(plane.equals("PP"))
		{
			m_SettingsDelegator.setLocalSettingValue( 375, gridStringRaw);
		}
		else if(plane.equals("CA"))
		{
			m_SettingsDelegator.setLocalSettingValue( 376, gridStringRaw);
		}
		else if(plane.equals("CP"))
		{
			m_SettingsDelegator.setLocalSettingValue( 377, gridStringRaw);
		}
		else if(plane.equals("CC"))
		{
			m_SettingsDelegator.setLocalSettingValue( 378, gridStringRaw);
		}
		else if(plane.equals("PAR") || plane.equals("PAL"))
		{
			m_SettingsDelegator.setLocalSettingValue( 380, gridStringRaw);
		}
		else if(plane.equals("CR") || plane.equals("CL"))
		{
			m_SettingsDelegator.setLocalSettingValue( 379, gridStringRaw);
		}
	}
	
	// observer pattern
	
	public void addImageChangeListener(ImageChangeListener l)
	{
		Object[] listeners = m_EventListeners.getListenerList();
		
		for(Object listener : listeners)
		{
			if(listener.equals(l))
			{
				System.out.println("ActionController:addModeChangeListener:already a listener:" + l.getClass().getName());
				return;
			}
		}
		
		m_EventListeners.add(ImageChangeListener.class, l);
	}
	
	public void removeImageChangeListener(ImageChangeListener l)
	{
		m_EventListeners.remove(ImageChangeListener.class, l);
	}
	
	/**
	 * getListenerList returns pairs of type and listener, hence the step of two. A Throwable from
	 * one listener ends the loop, so later listeners miss that event, and the Throwable is only
	 * printed.
	 */
	protected void fireImageChangeEvent(int updateAction)
	{
		try
		{
			ImageChangeEvent e = new ImageChangeEvent(this, updateAction);

			// iterate over registered observers
			Object[] listeners = m_EventListeners.getListenerList();
			for (int i = 0; i <= listeners.length - 2; i += 2)
			{
				if (listeners[i] == ImageChangeListener.class)
				{
					((ImageChangeListener) listeners[i + 1]).imageChangePerformed(e);
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace(System.out);
		}
	}
	
	/**
	 * Works like the overload above, with the image id carried in the event.
	 */
	protected void fireImageChangeEvent(int updateAction, int imageId)
	{
		try
		{
			ImageChangeEvent e = new ImageChangeEvent(this, updateAction, imageId);

			// iterate over registered observers
			Object[] listeners = m_EventListeners.getListenerList();
			for (int i = 0; i <= listeners.length - 2; i += 2)
			{
				if (listeners[i] == ImageChangeListener.class)
				{
					((ImageChangeListener) listeners[i + 1]).imageChangePerformed(e);
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace(System.out);
		}
	}
}
