package torrotor.module;

import java.awt.Color;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point3f;

import belsatec.implant.ModelChangeListener;

import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.PlanController;
import torrotor.panoramic.OverlayController;
import torrotor.renderer.MarchingCubes;

import sellemex.types.CImplant;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantAttrib;

/**
 * Owns at most one LevelSetSegmentation, built lazily from the current image and dropped whenever
 * an image is opened or closed.
 */
public class LevelSetSegmentationController implements ImageChangeListener{
	//Fields
	//*************************************************************************************************************************************************************************************************
	protected EventListenerList m_EventListeners = new EventListenerList();
	private LevelSetSegmentation m_levelSetSegmentation;
	private ImageController m_ImageController;
	private PlanController m_PlanController;
	private double m_BrushRadiusModifier = 1.0;
	//*************************************************************************************************************************************************************************************************
	//Constructor
	//*************************************************************************************************************************************************************************************************
	public LevelSetSegmentationController(ImageController imageController, PlanController planController){
		imageController.addImageChangeListener(this);
		m_levelSetSegmentation = null;
		m_ImageController = imageController;
		m_PlanController = planController;
	}
	//*************************************************************************************************************************************************************************************************
	//Methods
	//*************************************************************************************************************************************************************************************************
	/**
	 * returns the LevelSetSegmentation. If there is none, creates a new one
	 * @return
	 */
	public LevelSetSegmentation getLevelSetSegmentation(){
		// Built only on first use so a volume-sized phi buffer is not allocated until segmentation
		// starts; the same pixel size is used for all three axes.
		if(m_ImageController == null)
			return null;
		
		if(m_levelSetSegmentation == null){
			int xs = m_ImageController.getSizeX();
			int ys = m_ImageController.getSizeY();
			int zs = m_ImageController.getSizeZ();
			double pix = m_ImageController.getPixelSizeMM();
			m_levelSetSegmentation = new LevelSetSegmentation(m_ImageController.getData(), xs, ys, zs, pix, pix, pix);
		}
		return m_levelSetSegmentation;
	}
	/**
	 * Clears the values of the current LevelSetSegmentation (if it exists)
	 */
	public void clearLevelSetSegmentation(){
		if(m_levelSetSegmentation != null)
			m_levelSetSegmentation.clearPhi();
	}
	/**
	 * Returns the brush radius for the LevelSetSegmentation, scaled by the given modifier and the BrushRadiusModifier
	 * and clipped between three pixel sizes and 2.2.
	 * @param modifier
	 * @return
	 */
	public double getControlRadius(double modifier){
		// The radius shrinks as modifier or m_BrushRadiusModifier grows, e.g. modifier 1 and brush
		// modifier 2 give 1.0; with a 0.2 mm pixel the floor is 0.6, the cap is 2.2.
		double retVal = 2.0 / (modifier * m_BrushRadiusModifier);
		double min = 3.0 * m_ImageController.getPixelSizeMM();
		
		if(retVal < min)
			retVal = min;
		if(retVal > 2.2)
			retVal = 2.2;
		return retVal;
	}
	/**
	 * insert a STL File from given byte[] into the database as an implant. Implant gets assigned a model name and a color
	 * @param STLByte
	 * @param name
	 * @param color
	 * @param lenght
	 * @param diameter
	 * @param trans
	 * @return true if the implant was stored, false if storing failed
	 */
	public boolean insertSTL(byte[] STLByte, String name, int color,double lenght,double diameter, Point3f trans){
		Implant implant = new Implant();
		implant.setImplantText("Segmented Tooth");
		implant.setManufacturer("Segmented Tooth");
		implant.setModel(name);
		implant.setImplantType(5);
		implant.setColor(color);
		implant.setApicalDiam(diameter);
		implant.setOcclusalDiam(diameter);
		implant.setDisplayDiam(diameter);
		implant.setImplantLength(lenght);
		implant.setColor(color);
		implant.setName("Segmented Tooth");

		// Create CImplant from Implant
		CImplant cImp = new CImplant(implant);
		cImp.setVisible(true);
		
		ImplantAttrib iAttr = new ImplantAttrib();
		iAttr.setAttribType(2);
		iAttr.setStringValue("0;0;0;");
		cImp.setImplantAttrib(iAttr);

		iAttr = new ImplantAttrib();
		iAttr.setAttribType(3);
		iAttr.setStringValue("1;0;0;0;1;0;0;0;1");
		cImp.setImplantAttrib(iAttr);

		iAttr = new ImplantAttrib();
		iAttr.setAttribType(4);
		iAttr.setStringValue("0;0;0");
		cImp.setImplantAttrib(iAttr);

		iAttr = new ImplantAttrib();
		iAttr.setAttribType(5);
		iAttr.setStringValue("0;0;0");
		cImp.setImplantAttrib(iAttr);

		iAttr = new ImplantAttrib();
		iAttr.setAttribType(6);
		iAttr.setStringValue("0;0;0");
		cImp.setImplantAttrib(iAttr);

		// A failed store is printed and reported by returning false.
		boolean stored = m_PlanController.addSTLImplant(cImp, STLByte);
		if (!stored) {
			System.out.println("Failed to store STL bytes to database");
		}
		return stored;
}
	/**
	 * converts the current segmentation into an polygon mesh and inserts it as an implant object
	 */
	public boolean finalizeSegmentation(String name){
		
		MarchingCubes cubes = new MarchingCubes(false,null);
		// bbox holds min x, y, z in slots 0 to 2 and max x, y, z in slots 3 to 5, in voxel units.
		int[] bbox = getLevelSetSegmentation().getBoundingBox();
		
		// Smoothing runs before the extents are checked, so it also happens when the method then
		// returns false.
		getLevelSetSegmentation().smoothPhi(bbox);
		int xs = bbox[3] - bbox[0];
		int ys = bbox[4] - bbox[1];
		int zs = bbox[5] - bbox[2];
		// A negative extent means the bounding box is empty, so nothing is meshed or inserted and
		// phi is left as is.
		if(xs < 0 || ys < 0 || zs < 0){
			return false;
		}
		
		short [][] voxels = new short[zs][xs * ys];
		
		float [][]Phi = getLevelSetSegmentation().getPhi();
		// The box diagonal in millimetres, taken from x spacing only, e.g. 30 x 40 x 0 voxels at
		// 0.2 mm give 50 x 0.2 = 10; it is stored as both length and diameter.
		double diameter = Math.sqrt((xs*xs) + (ys*ys) + (zs*zs)) * (float)getLevelSetSegmentation().m_levelSetData.m_xres;
		int ss_x = getLevelSetSegmentation().m_levelSetData.m_xs;
		int ss_y = getLevelSetSegmentation().m_levelSetData.m_ys;
		int ss_z = getLevelSetSegmentation().m_levelSetData.m_zs;
		
		for(int z = 0; z < zs; z++){
			for(int y = 0;  y < ys; y++){
				for(int x = 0; x < xs; x++){
					// Phi rows are flattened per slice as x + y * full width, while voxels uses
					// the box width xs.
					int index = (bbox[0] + x) + (bbox[1] + y) * ss_x;
					// Scaling by 1024 keeps fractional phi values distinct after the cast to
					// short, e.g. -0.5 becomes -512; the mesh is taken at level 0.
					voxels[z][xs*y + x] = (short)(1024 * Phi[z + bbox[2]][index]);
					
				}
			}
		}

		cubes.GenerateSurface(voxels, (short)0, xs, ys, zs , 0, xs, 0, ys, 0, zs, (float)getLevelSetSegmentation().m_levelSetData.m_xres, (float)getLevelSetSegmentation().m_levelSetData.m_yres,(float)getLevelSetSegmentation().m_levelSetData.m_zres);
		float spacing = (float) getLevelSetSegmentation().m_levelSetData.m_xres;
		Point3f trans = new Point3f((float)(bbox[0]*getLevelSetSegmentation().m_levelSetData.m_xres) ,(float)(bbox[1]*getLevelSetSegmentation().m_levelSetData.m_yres) ,(float)(bbox[2]*getLevelSetSegmentation().m_levelSetData.m_zres));
		
		// Order matters: flip Z inside the box, shift by the box origin, then flip Z within the
		// whole volume; spacing is the x resolution for Z too.
		for (Point3f vec : cubes.getVertices()) {
			vec.z = (zs* spacing ) - vec.z; // mirror Z within the bounding box
			vec.add(trans);
			vec.z = (ss_z* spacing ) - vec.z; // mirror Z within the whole volume
		}
		
		// The serialized copies are taken after the vertex loop so they include the translation
		// and both flips.
		byte[] stlBytes = OverlayController.serializeToSTL(cubes.getCopyOfVertices(),cubes.getCopyOfIndices());
		
		if(!insertSTL(stlBytes, name,new Color(153,0,153).getRGB(),diameter,diameter,trans)){
			return false;
		}
		
		// Phi is reset after insertion so the next segmentation starts empty.
		getLevelSetSegmentation().clearPhi();
		
		return true;
		
		
	}
	public void setViscosity(double viscosity){
		if(m_levelSetSegmentation != null){
			m_levelSetSegmentation.setViscosity(viscosity);
		}
		
	}
	/**
	 * adds a listener that is notified when the ModelChangeEvent on this object is fired. Should be connected to all Views, Panels etc. that are dependent from 
	 * the changes made by the LevelSetSegmentation
	 * @param listener
	 */
	public void addModelChangeListener(ModelChangeListener listener) {
		m_EventListeners.add(ModelChangeListener.class, listener);
	}
	/**
	 * removes the given ModelChangeListener from the Listeners of this ModelChangeEvent
	 * @param listener
	 */
	public void removeModelChangeListener(ModelChangeListener listener) {
		m_EventListeners.remove(ModelChangeListener.class, listener);
	}
	/**
	 * notifies all ModelChangeListeners about changes made within the LevelSetSegmentation 
	 * @param id
	 * @param message
	 */
	public void fireModelChangeEvent(int id, String message) {
		ModelChangeEvent3D event = new ModelChangeEvent3D(this, id, message);
		Object[] listeners = m_EventListeners.getListenerList();
		// Listener list holds class and listener pairs; walking from the end notifies the last
		// added listener first.
		for (int i = listeners.length-2; i>=0; i-=2) {
			if (listeners[i]==ModelChangeListener.class) {
				((ModelChangeListener)listeners[i+1]).modelChangePerformed(event);
			}
		}
	}
	/**
	 * listens to the ImageChangeEvents of the ImageController in order to drop the LevelSetSegmentation and release its memory
	 * when an image is opened or closed.
	 */
	@Override
	public void imageChangePerformed(ImageChangeEvent e) {
		if (e.getSource() instanceof ImageController) {
			switch (e.getID()) {
			// Open and clear are the events also handled in RadiologyCtrl3d; the data
			// reference is dropped as well so its buffers can be freed even if the segmentation
			// object is still held elsewhere.
			case ImageChangeEvent.OPEN_IMAGE:
			case ImageChangeEvent.CLEAR_IMAGE:
				if(m_levelSetSegmentation != null){
					m_levelSetSegmentation.m_levelSetData = null;
					m_levelSetSegmentation = null;
					System.gc();
				}
				break;
			}
		}
	}
	/**
	 * deletes the current LevelSetSegmentation
	 */
	public void deleteLevelSetSegmentation(){
		m_levelSetSegmentation = null;
	}
	/**
	 * controls the LevelSetSegmentation brush size. Used to modify the value upon user interaction.
	 * Has no effect on the segmentation, it can then be used to determine segmentation brush size in getControlRadius().
	 * Clips values of the modifier to the range 0.5 to 2.
	 * @param modifier
	 */
	public void modifyControlRadius(double modifier){
		// Modifiers accumulate, so repeated calls keep adding until the 0.5 or 2 limit is reached.
		m_BrushRadiusModifier += modifier;
		
		if(m_BrushRadiusModifier < 0.5)
			m_BrushRadiusModifier = 0.5;
		else if(m_BrushRadiusModifier > 2)
			m_BrushRadiusModifier = 2;
		
		System.out.println("m_BrushRadiusModifier = " + m_BrushRadiusModifier);
	}
}
