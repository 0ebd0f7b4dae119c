/*
 * Keeps the slice state of a set of views, one SliceView per module key, along with per-key zoom
 * caches and a 3D crop region, and reports every change to registered SliceChangeListeners as a
 * SliceChangeEvent with this controller as source. When built with control panels, the controller
 * takes its orientation array from the ImageController, registers itself with each orientation and
 * keeps the crosshair positions of those orientations in step with slice moves. resetData must run
 * before slice positions can move, because the axis sizes start at zero and setSlice accepts only
 * positions within 0..size. Most setters create a missing SliceView on demand, while most getters
 * throw or return a sentinel when no view exists. Each fireSliceChangeEvent overload delivers its
 * event synchronously, newest listener first.
 */
package torrotor.panoramic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.swing.event.EventListenerList;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RenderMode;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.SliceViewOptionsGroup;

/**
 * Shared by views of one UI key; module keys such as "X", "CX", "CXU" or "CXL" name the individual
 * SliceViews it manages.
 */
public class SliceController {

	/**
	 * Source of the pixel size, the default thickness and the orientation arrays.
	 */
	protected ImageController m_ImageController;
	protected String m_UIKey; // M or E (or any more keys)
	/**
	 * Multiplied by m_PixelSize to give the thickness in mm that is handed to each SliceView.
	 */
	protected int m_ThicknessInVoxels = 1;
	/**
	 * Stays at 1 until resetData reads the real pixel size, so setThicknessInVoxels called earlier
	 * passes voxel counts through unscaled.
	 */
	protected double m_PixelSize = 1.;
	
	// Size of region of interest
	protected int m_XSize = 0;
	/**
	 * Axis sizes read from m_Orientation in resetData; getDataRange uses them as the upper bound
	 * for slice positions, and they are zero until then.
	 */
	protected int m_YSize = 0;
	protected int m_ZSize = 0;
		
	/**
	 * Left null when constructed without control panels; null entries are skipped wherever the
	 * array is walked.
	 */
	protected CubeOrientation[] m_Orientations;
	/**
	 * First entry of m_Orientations; resetData reads the axis sizes from it.
	 */
	protected CubeOrientation m_Orientation;
	
	/**
	 * Holds class/listener pairs; the fire methods walk it two entries at a time.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	
	////// ROI
	protected double m_CropDx;
	protected double m_CropDy;
	/**
	 * Crop origin in slice units when setCropInit derives it from a view's current slice;
	 * otherwise it holds the caller's value.
	 */
	protected double m_CropOriginX = 0., m_CropOriginY = 0., m_CropOriginZ = 0.;
	/**
	 * Crop extents; setDefaultState sets them to the full axis sizes, and setCropDx may store them
	 * with a negative sign.
	 */
	protected double m_CropX = 0., m_CropY = 0., m_CropZ = 0.;
	/**
	 * Screen-space counterparts of the crop origin; derived origins are divided by the
	 * magnification.
	 */
	protected double m_ScreenCropOriginX = 0., m_ScreenCropOriginY = 0., m_ScreenCropOriginZ = 0.;
	protected double m_ScreenCropX = 0., m_ScreenCropY = 0., m_ScreenCropZ = 0.;
	/**
	 * Once an axis flag is true, setCropInit stops centering that axis on its slice and setCropDx
	 * stops mirroring its extent from another axis; only setDefaultState clears them.
	 */
	boolean m_XCropSet = false, m_YCropSet = false, m_ZCropSet = false;
	
	protected Hashtable<String, SliceView> m_SliceViews; // hashtable with moduleKey and SliceView object

	// zoom values per module key
	protected HashMap<String, ZoomCache> m_ZoomValues = new HashMap<String, ZoomCache>();

	
	/**
	 * With control panels, "M" selects the compare orientations and "E" the explorer orientations.
	 * Without them, both orientation fields stay null, and resetData and resetOrientationView
	 * cannot be used.
	 */
	public SliceController(ImageController _imageController, boolean _hasControlPanels, String _uiKey) {
		
		if(_hasControlPanels){
			
			// get the appropriate orientations for this slice controller
			if(_uiKey.equals("M")){
				m_Orientations = _imageController.getCompareOrientations();
			}
			else if(_uiKey.equals("E")){
				m_Orientations = _imageController.getExplorerOrientations();
			}
			for(int i=0; i<m_Orientations.length; i++){
				if(m_Orientations[i] != null){
					m_Orientations[i].addSliceController(this);
				}
			}
			
			m_Orientation = m_Orientations[0];
		}
		// The default views are built only after the map exists, because setDefaultViews stores
		// into m_SliceViews.
		m_ImageController = _imageController;
		m_UIKey = _uiKey;
		
		m_SliceViews = new Hashtable<String, SliceView>(); // hashtable with moduleKey and SliceView object

		setDefaultViews();
	}
	
	public String getUIKey(){
		return m_UIKey;
	}
	
	protected void setDefaultViews(){
		
		// Explorer keys get three views, one per axis, and compare keys get nine, a base, upper
		// and lower view per axis; any other UI key starts with none and relies on lazy creation.
		if(Constant3D.keyOfExplorer(m_UIKey)){
			// create SliceViews for the explorer at startup
			SliceView sliceViewX = new SliceView("X");
			m_SliceViews.put("X", sliceViewX);
			SliceView sliceViewY = new SliceView("Y");
			m_SliceViews.put("Y", sliceViewY);
			SliceView sliceViewZ = new SliceView("Z");
			m_SliceViews.put("Z", sliceViewZ);
			
		}
		else if(Constant3D.keyOfCompare(m_UIKey)){
			// create SliceViews for compare at startup
			SliceView sliceViewX = new SliceView("CX");
			m_SliceViews.put("CX", sliceViewX);
			SliceView sliceViewY = new SliceView("CY");
			m_SliceViews.put("CY", sliceViewY);
			SliceView sliceViewZ = new SliceView("CZ");
			m_SliceViews.put("CZ", sliceViewZ);
			
			// upper views
			SliceView sliceViewXU = new SliceView("CXU");
			m_SliceViews.put("CXU", sliceViewXU);
			SliceView sliceViewYU = new SliceView("CYU");
			m_SliceViews.put("CYU", sliceViewYU);
			SliceView sliceViewZU = new SliceView("CZU");
			m_SliceViews.put("CZU", sliceViewZU);
			
			// lower views
			SliceView sliceViewXL = new SliceView("CXL");
			m_SliceViews.put("CXL", sliceViewXL);
			SliceView sliceViewYL = new SliceView("CYL");
			m_SliceViews.put("CYL", sliceViewYL);
			SliceView sliceViewZL = new SliceView("CZL");
			m_SliceViews.put("CZL", sliceViewZL);
			
		}
	}
			
	/**
	 * This will be called after the SubPaneGrid dimensions have changed (grid panels, rows)
	 * 
	 * @param gridPanelCnt
	 * @param gridRowCnt
	 * @param gridFocus
	 * @param gridSizeChanged
	 * @param moduleKey
	 */
	public void gridSizeChanged(int gridPanelCnt, int gridRowCnt, int gridFocus, boolean gridSizeChanged, String moduleKey){
		
		// A view created here always fires GRID_CHANGE. An existing view is updated and announced
		// only when the counts differ or the caller forces it.
		SliceView sliceView;
		if(!m_SliceViews.containsKey(moduleKey)){
			
			// lazy creation of the view object
			sliceView = new SliceView(moduleKey);
			sliceView.setGridPanelCnt(gridPanelCnt);
			sliceView.setGridRowCnt(gridRowCnt);
			sliceView.setGridFocus(gridFocus);

			m_SliceViews.put(moduleKey, sliceView);
			fireSliceChangeEvent(SliceChangeEvent.GRID_CHANGE, moduleKey); // grid changed
			
		}
		else{ // view object was already created
			
			sliceView = m_SliceViews.get(moduleKey);

			int oldGridPanelCnt = sliceView.getGridPanelCnt();
			int oldGridRowCnt = sliceView.getGridRowCnt();
			
			// A change of focus alone is neither stored nor announced: counts 3/1 → 3/1 with focus
			// 2 and gridSizeChanged false leaves the old focus in place.
			if(oldGridPanelCnt != gridPanelCnt || oldGridRowCnt != gridRowCnt || gridSizeChanged){

				sliceView.setGridPanelCnt(gridPanelCnt);
				sliceView.setGridRowCnt(gridRowCnt);
				sliceView.setGridFocus(gridFocus);
				
				fireSliceChangeEvent(SliceChangeEvent.GRID_CHANGE, moduleKey); // grid changed
			}
		}
	}
	
	public SliceView getSliceView(String moduleKey){
		
		SliceView sliceView;
		// A missing key is created and stored through createSliceView, so this method never
		// returns null.
		if(m_SliceViews.containsKey(moduleKey)){

			sliceView = m_SliceViews.get(moduleKey);
		}
		else{
			// create the view lazily
			sliceView = createSliceView(moduleKey);
		}
		
		return sliceView;
	}
	
	public double getPixelSize() {
		// Reads the current value from the ImageController, not the m_PixelSize cached by
		// resetData.
		return m_ImageController.getPixelSizeMM();
	}
	
	public void setThicknessInVoxels(int thicknessInVoxels) {
		m_ThicknessInVoxels = thicknessInVoxels;
		
		// Each adjustThickness call fires its own THICKNESS_CHANGE, so the explorer sends three
		// events and compare sends nine. Example: 3 voxels at a cached pixel size of 0.2 give
		// about 0.6 mm for every view.
		if(Constant3D.keyOfExplorer(m_UIKey)){

			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "X");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "Y");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "Z");
		}
		else if(Constant3D.keyOfCompare(m_UIKey)){

			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CX");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CY");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CZ");
			
			// adjust initial thickness within lower
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CXL");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CYL");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CZL");

			// adjust initial thickness within upper
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CXU");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CYU");
			adjustThickness(m_ThicknessInVoxels*m_PixelSize, false, "CZU");
		}
	}
	
	public void clearData(int gridFocusPanel){
		
		// Options are cleared before the event so listeners already see the cleared state; the int
		// overload carries the focus panel index.
		clearSliceViewOptions();
		
		fireSliceChangeEvent(SliceChangeEvent.CUBE_CLEARED, gridFocusPanel); // cube cleared
	}
	
	public void cubeTurned(int gridFocusPanel){
		
		// Unlike dataTurned, this uses the overload that also carries the UI key.
		fireSliceChangeEvent(SliceChangeEvent.CUBE_TURNED, gridFocusPanel, m_UIKey); // cube turned
	}
	
	public void dataTurned(int gridFocusPanel){
		
		fireSliceChangeEvent(SliceChangeEvent.DATA_TURNED, gridFocusPanel); // data turned
	}
	
	public void zoomChanged(String moduleKey, double zoom, int zoomX, int zoomY){

		// Reuses the existing cache, so a value or center set earlier survives until it is
		// overwritten.
		ZoomCache zoomCache = m_ZoomValues.get(moduleKey);
		if(zoomCache == null){
			zoomCache = new ZoomCache(moduleKey);
		}
		
		zoomCache.setZoomValue(zoom);
		zoomCache.setZoomCenter(zoomX, zoomY);
		m_ZoomValues.put(moduleKey, zoomCache);
		
		fireSliceChangeEvent(SliceChangeEvent.ZOOM_CHANGE, moduleKey); // zoom changed
	}
	
	public void zoomChanged(String moduleKey, double zoom){

		ZoomCache zoomCache = m_ZoomValues.get(moduleKey);
		// Leaves the zoom center alone; for a cache created here, zoomCenterSet() stays false and
		// the center reads as 0,0.
		if(zoomCache == null){
			zoomCache = new ZoomCache(moduleKey);
		}
		
		zoomCache.setZoomValue(zoom);
		m_ZoomValues.put(moduleKey, zoomCache);
		
		fireSliceChangeEvent(SliceChangeEvent.ZOOM_CHANGE, moduleKey); // zoom changed
	}

	public ZoomCache getZoomCache(String moduleKey){
		return m_ZoomValues.get(moduleKey);
	}
	
	public void resetOrientationView(){
		
		// resetView and cubeTurned are called with true on each non-null orientation, in array
		// order.
		for(CubeOrientation orientation : m_Orientations){

			if(orientation != null){
				orientation.resetView(true);
				orientation.cubeTurned(true);
			}
		}
	}
	
	/**
	 * Initialize member data
	 * 
	 * @param moduleKey
	 */
	public void resetData(String moduleKey){
		
		// Refreshes the cached pixel size so later thickness conversions use real units.
		m_PixelSize = m_ImageController.getPixelSizeMM();
		
		m_XSize = m_Orientation.getSize(CubeOrientation.DIR_X);
		m_YSize = m_Orientation.getSize(CubeOrientation.DIR_Y);
		m_ZSize = m_Orientation.getSize(CubeOrientation.DIR_Z);
		
		// Integer division picks the central slice: a size of 255 gives slice 127, and a size of
		// 256 gives 128.
		int sliceX = m_XSize /2;
		int sliceY = m_YSize /2;
		int sliceZ = m_ZSize /2;
		
		m_ThicknessInVoxels = m_ImageController.getThickness();
		// Any negative thickness from the ImageController becomes 2 voxels; zero is kept as is.
		if (m_ThicknessInVoxels < 0) {

			// default thickness when a negative thickness is reported
			m_ThicknessInVoxels = 2;
		}
		// Example: 2 voxels at 0.1 mm per pixel give 0.2 mm for every matched view.
		double thickness = m_ThicknessInVoxels*m_PixelSize;
		
		// reset the slice views to the central slices
		for (SliceView sliceView : m_SliceViews.values()) {
			
			// Each view is classed by its own key: axial views get the Z center, coronal the Y
			// center and sagittal the X center. A view matching none keeps its slice and
			// thickness.
			if(Constant3D.axialOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())){
				sliceView.setSlice(sliceZ);
				sliceView.setThickness(thickness);
			}
			else if(Constant3D.coronalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())){
				sliceView.setSlice(sliceY);
				sliceView.setThickness(thickness);
			}
			else if(Constant3D.sagittalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())){
				sliceView.setSlice(sliceX);
				sliceView.setThickness(thickness);
			}
		}
		
		// A single CUBE_CHANGED event with the UI key follows all view updates, not one per view.
		fireSliceChangeEvent(SliceChangeEvent.CUBE_CHANGED, m_UIKey); // folder reset
	}
	
	/**
	 * Set SliceViews back to default state
	 * (Central Slices and full Region of Interest)
	 */
	public void setDefaultState(){
		
		// For the non-negative sizes read in resetData, this matches the integer division there.
		// Unlike resetData, it leaves thicknesses untouched.
		int sliceX = (int)(m_XSize /2.);
		int sliceY = (int)(m_YSize /2.);
		int sliceZ = (int)(m_ZSize /2.);
		
		for (SliceView sliceView : m_SliceViews.values()) {
			
			if(Constant3D.axialOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())){
				sliceView.setSlice(sliceZ);
			}
			else if(Constant3D.sagittalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())){
				sliceView.setSlice(sliceX);
			}
			else if(Constant3D.coronalOfThisModule(sliceView.getModuleKey(), sliceView.getModuleKey())){
				sliceView.setSlice(sliceY);
			}
		}

		// reset ROI to full 3D data usage
		m_CropOriginX = 0;
		// The crop is reset to the whole volume, and all three axis flags are cleared so the next
		// setCropInit centers each axis on its slice again.
		m_CropOriginY = 0;
		m_CropOriginZ = 0;
		
		m_CropX = m_XSize;
		m_CropY = m_YSize;
		m_CropZ = m_ZSize;
		
		
		m_XCropSet = false;
		m_YCropSet = false;
		m_ZCropSet = false;
		
		m_CropDx = 0;
		m_CropDy = 0;
		
		m_ScreenCropOriginX = 0;
		m_ScreenCropOriginY = 0;
		m_ScreenCropOriginZ = 0;

		m_ScreenCropX = 0;
		m_ScreenCropY = 0;
		m_ScreenCropZ = 0;
		
		// clear modified values like highlighted slice
		clearSliceViewOptions();
		
		// The views and the ROI are both reset before listeners hear DEFAULT_STATE.
		fireSliceChangeEvent(SliceChangeEvent.DEFAULT_STATE, m_UIKey); // reset all slices
	}
	
	public void showAllSlices() {
	}
	
	public void lookUpTableChanged(){
		// Sent with restore set to false, as panelResized also does.
		fireSliceChangeEvent(SliceChangeEvent.LOOKUP_TABLE_CHANGE, false); // lookup table changed
	}
	
	public void panelResized(){
		fireSliceChangeEvent(SliceChangeEvent.PANEL_RESIZED, false); // panel resized
	}
	
	public void cubeExplored(int controlPanelX){
		fireSliceChangeEvent(SliceChangeEvent.CUBE_EXPLORED, controlPanelX); // cube explored
	}
	
	// changes orientation!
	public void setCropInit(Object dir, double crop0, double crop1, double screencrop0, double screencrop1, double magnification) {
				
		// dir is compared by identity with the CubeOrientation constants. For DIR_X the two crop
		// values belong to the Y and Z axes of the viewed plane.
		if(dir == CubeOrientation.DIR_X) {
			m_CropOriginY = crop0;
			m_CropOriginZ = crop1;
			m_ScreenCropOriginY = screencrop0;
			m_ScreenCropOriginZ = screencrop1;
			// Only the explorer key "X" is looked up here. If that view is missing, the method
			// returns after storing the Y/Z values.
			if(!m_XCropSet){
			    // set initial crop in X direction if it has not already
			    // been set by the user

				SliceView sliceView = m_SliceViews.get("X");
				if(sliceView == null){ 
					return; 
				}
				// The X extent is taken as |m_CropY|. Example: slice 100 and m_CropY -40 give
				// origin 80, and with magnification 2 a screen origin of 40.
				double centerX = sliceView.getSlice();
				
			    double defaultRoiSizeX = m_CropY;
			    if (defaultRoiSizeX < 0) {
			        defaultRoiSizeX = -defaultRoiSizeX;
			    }
			    m_CropOriginX = centerX - defaultRoiSizeX/2.0;
			    m_ScreenCropOriginX = (centerX-defaultRoiSizeX/2.0)/magnification;
			}
		} 
		// Same pattern for the Y plane: crop values go to X and Z, and the Y origin is centered on
		// view "Y" using |m_CropX| as its extent.
		if(dir == CubeOrientation.DIR_Y) {
			m_CropOriginX = crop0;
			m_CropOriginZ = crop1;
			m_ScreenCropOriginX = screencrop0;
			m_ScreenCropOriginZ = screencrop1;
			if(!m_YCropSet){
				SliceView sliceView = m_SliceViews.get("Y");
				if(sliceView == null){ 
					return; 
				}
				double centerY = sliceView.getSlice();
				
			    double defaultRoiSizeY = m_CropX;
			    if (defaultRoiSizeY < 0) {
			        defaultRoiSizeY = -defaultRoiSizeY;
			    }
			    m_CropOriginY = centerY - defaultRoiSizeY/2.0;
			    m_ScreenCropOriginY = (centerY-defaultRoiSizeY/2.0)/magnification;
			}
		} 
		// For the Z plane, crop values go to X and Y, and the Z origin is centered on view "Z"
		// with |m_CropX| as its extent.
		if(dir == CubeOrientation.DIR_Z) {
			m_CropOriginX = crop0;
			m_CropOriginY = crop1;
			m_ScreenCropOriginX = screencrop0;
			m_ScreenCropOriginY = screencrop1;
			if(!m_ZCropSet){
				SliceView sliceView = m_SliceViews.get("Z");
				if(sliceView == null){ 
					return; 
				}
				double centerZ = sliceView.getSlice();
				
			    double defaultRoiSizeZ = m_CropX; // this is only correct if x, y and z have identical size
			    if (defaultRoiSizeZ < 0) {
			        defaultRoiSizeZ = -defaultRoiSizeZ;
			    }
			    m_CropOriginZ = centerZ - defaultRoiSizeZ/2.0;
			    m_ScreenCropOriginZ = (centerZ-defaultRoiSizeZ/2.0)/magnification;
			}
		}
	}
	
	// changes orientation!
	public void setCropDx(Object dir, double xrealsize, double yrealsize, double xscreensize, double yscreensize) {
		
		// For DIR_X the sizes describe the Y/Z plane, so both axes are marked as set. If X was
		// never set, its extent mirrors |Y|: xrealsize -30 stores m_CropY -30 and m_CropX 30.
		if(dir == CubeOrientation.DIR_X) {
			m_YCropSet = true;
			m_ZCropSet = true;
			m_CropY = xrealsize;
			m_CropZ = yrealsize;
			// The mirrored value comes from the newly stored m_CropY; the flag is read again
			// below, so screen sizes mirror under the same condition.
			if(!m_XCropSet){
				m_CropX = m_CropY;
			    if(m_CropX < 0){
			        m_CropX = - m_CropX;
			    }
			}
			m_ScreenCropY = xscreensize;
			m_ScreenCropZ = yscreensize;
			if(!m_XCropSet) {
				m_ScreenCropX = m_ScreenCropY;
					if(m_ScreenCropX < 0){
					    m_ScreenCropX = -m_ScreenCropX;
					}
			}
		} 
		// The Y plane stores X and Z and marks them set; if Y is still unset, its extent is the
		// absolute value of xrealsize.
		if(dir == CubeOrientation.DIR_Y) {
			m_XCropSet = true;
			m_ZCropSet = true;
			m_CropX = xrealsize;
			m_CropZ = yrealsize;
			if(!m_YCropSet){
			    m_CropY = xrealsize;
			    if(m_CropY < 0){
			        m_CropY = - m_CropY;
			    }
			}
			m_ScreenCropX = xscreensize;
			m_ScreenCropZ = yscreensize;
			if(!m_YCropSet) {
				m_ScreenCropY = xscreensize;
					if(m_ScreenCropY < 0){
					    m_ScreenCropY = -m_ScreenCropY;
					}
			}
		} 
		// The Z plane stores X and Y and marks them set; if Z is still unset, its extent is the
		// absolute value of xrealsize.
		if(dir == CubeOrientation.DIR_Z) {
			m_XCropSet = true;
			m_YCropSet = true;
			m_CropX = xrealsize;
			m_CropY = yrealsize;
			if(!m_ZCropSet){
			    m_CropZ = xrealsize;
			    if(m_CropZ < 0){
			        m_CropZ = - m_CropZ;
			    }
			}
			m_ScreenCropX = xscreensize;
			m_ScreenCropY = yscreensize;
			if(!m_ZCropSet) {
				m_ScreenCropZ = xscreensize;
					if(m_ScreenCropZ < 0){
					    m_ScreenCropZ = -m_ScreenCropZ;
					}
			}
		}
	}

	// ROI
	public Point3d getCropOrigin() {
		// A new Point3d is built on each call, so changing it does not affect the stored crop.
		return new Point3d(m_CropOriginX, m_CropOriginY, m_CropOriginZ);
	}
	public double getCropOriginX() {
		return m_CropOriginX;
	}
	public double getCropOriginY() {
		return m_CropOriginY;
	}
	public double getCropOriginZ() {
		return m_CropOriginZ;
	}
	
	public Point3d getCrop() {
		return new Point3d(m_CropX, m_CropY, m_CropZ);
	}
	public double getCropX() {
		return m_CropX;
	}
	public double getCropY() {
		return m_CropY;
	}
	public double getCropZ() {
		return m_CropZ;
	}
	
	public Point2d getScreenCropOrigin(Object dir) {
		// Maps a viewing direction to the two axes of its plane: X → (Y,Z), Y → (X,Z), Z → (X,Y).
		// An unknown dir throws here, while the scalar getters return -1.
		if(dir == CubeOrientation.DIR_X) {
			return new Point2d(m_ScreenCropOriginY, m_ScreenCropOriginZ);
		} else if(dir == CubeOrientation.DIR_Y) {
			return new Point2d(m_ScreenCropOriginX, m_ScreenCropOriginZ);
		} else if(dir == CubeOrientation.DIR_Z) {
			return new Point2d(m_ScreenCropOriginX, m_ScreenCropOriginY);
		} else {
			throw new UnsupportedOperationException("no such dir "+dir);
		}
	}
	public double getScreenCropOriginX(Object dir) {
		// Returns the horizontal component for the given plane, using the same axis mapping as
		// getScreenCropOrigin.
		if(dir == CubeOrientation.DIR_X) {
			return m_ScreenCropOriginY;
		} else if(dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropOriginX;
		} else if(dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropOriginX;
		} else {
			return -1;
		}
	}
	public double getScreenCropOriginY(Object dir) {
		if(dir == CubeOrientation.DIR_X) {
			return m_ScreenCropOriginZ;
		} else if(dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropOriginZ;
		} else if(dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropOriginY;
		} else { 
			return -1;
		}
	}
	
	public Point2d getScreenCropDimensions(Object dir) {
		// Uses the same plane mapping as getScreenCropOrigin, but for the screen extents.
		if(dir == CubeOrientation.DIR_X) {
			return new Point2d(m_ScreenCropY, m_ScreenCropZ);
		} else if(dir == CubeOrientation.DIR_Y) {
			return new Point2d(m_ScreenCropX, m_ScreenCropZ);
		} else if(dir == CubeOrientation.DIR_Z) {
			return new Point2d(m_ScreenCropX, m_ScreenCropY);
		} else {
			throw new UnsupportedOperationException("no such dir "+dir);
		}
	}
	public double getScreenCropWidth(Object dir) {
		if(dir == CubeOrientation.DIR_X) {
			return m_ScreenCropY;
		} else if(dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropX;
		} else if(dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropX;
		} else {
			return -1;
		}
	}
	
	public double getScreenCropHeight(Object dir) {
		if(dir == CubeOrientation.DIR_X) {
			return m_ScreenCropZ;
		} else if(dir == CubeOrientation.DIR_Y) {
			return m_ScreenCropZ;
		} else if(dir == CubeOrientation.DIR_Z) {
			return m_ScreenCropY;
		} else {
			return -1;
		}
	}
	
	public void cropAreaChanged(boolean notSynchronized) {
	    // Only notifies listeners; the stored crop values are not changed here.
	    fireSliceChangeEvent(SliceChangeEvent.CROP_AREA_CHANGE, notSynchronized); // crop area changed
	}

	/**
	 * Set one of the sliceviews to a specific slice and sync. with others
	 * @param slice
	 * @param moduleKey
	 * @param hasFatControlFocus
	 */
	public void sliceChange(double slice, String moduleKey, boolean hasFatControlFocus) {
		
		// The given key is set first, then each key Constant3D reports as synchronized. Every
		// accepted key fires its own FOCUS_CHANGE event.
		setSlice(slice, moduleKey, hasFatControlFocus);

		// sync other moduleKeys belonging to the same class type
		String[] syncedModuleKeys = Constant3D.getSynchronizedKeys(moduleKey);
		if(syncedModuleKeys != null){
			for(String modKey : syncedModuleKeys){
				setSlice(slice, modKey, hasFatControlFocus);
			}
		}
	}
	
	private void setSlice(double slice, String moduleKey, boolean hasFatControlFocus){
		
		// The bounds are inclusive: with a size of 256, slices 0 through 256 are accepted.
		// Out-of-range values return with no event. getDataRange throws for keys outside its
		// twelve, before any view is created.
		if(slice < 0 || slice > getDataRange(moduleKey)){
			return;
		}
		SliceView sliceView = m_SliceViews.get(moduleKey);
		if(sliceView == null){
			sliceView = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey, sliceView);
		}
		sliceView.setSlice(slice);
		
		// sync crosses within orientation panel
		// when new image section is chosen
		if (Constant3D.axialOfThisModule(moduleKey, moduleKey)) {
			
			// Moving an axial slice moves the Z crosshair on every orientation; coronal and
			// sagittal slices move Y and X below.
			for(CubeOrientation orientation : m_Orientations){
				
				if(orientation != null){
					orientation.setCrossZ(slice);
				}
			}
		}
		else if (Constant3D.coronalOfThisModule(moduleKey, moduleKey)) {
			
			for(CubeOrientation orientation : m_Orientations){
				
				if(orientation != null){
					orientation.setCrossY(slice);
				}
			}
		}
		else if (Constant3D.sagittalOfThisModule(moduleKey, moduleKey)) {

			for(CubeOrientation orientation : m_Orientations){
				
				if(orientation != null){
					orientation.setCrossX(slice);
				}
			}
		}
		
		// Fired after both the view and the crosshairs are updated, so listeners see consistent
		// state.
		fireSliceChangeEvent(SliceChangeEvent.FOCUS_CHANGE, hasFatControlFocus, moduleKey); // slice positioned
	}
	
	/**
	 * The focus point's z, y and x go to the axial, coronal and sagittal keys of modKey's group.
	 * Each is range-checked separately: with a Z size of 256, focus (10,20,300) moves only Y and
	 * X.
	 */
	public void setSliceFocus(String modKey, Point3d focus){
		
		String keyAxial = Constant3D.getAxialOfThisModule(modKey);
		setSlice(focus.z, keyAxial, false);
		String keyCoronal = Constant3D.getCoronalOfThisModule(modKey);
		setSlice(focus.y, keyCoronal, false);
		String keySagittal = Constant3D.getSagittalOfThisModule(modKey);
		setSlice(focus.x, keySagittal, false);
	}
	
	/**
	 * The range is 0 to the Z size for every axis; per-axis bounds come from getDataRange.
	 */
	public int getDataRangeMin() {
		return 0;
	}
	
	public int getDataRangeMax() {
		return m_ZSize;
	}
	
	/**
	 * Explorer keys and their compare variants (base, upper, lower) share one axis size.
	 */
	public int getDataRange(String moduleKey) {
		// returns the slice count in the direction of the given module key

		if(moduleKey.equals("X") || moduleKey.equals("CX") || 
				moduleKey.equals("CXU") || moduleKey.equals("CXL")){

			return m_XSize;
		}
		else if(moduleKey.equals("Y") || moduleKey.equals("CY") || 
				moduleKey.equals("CYU") || moduleKey.equals("CYL")){

			return m_YSize;
		}
		else if (moduleKey.equals("Z") || moduleKey.equals("CZ") ||
				moduleKey.equals("CZU") || moduleKey.equals("CZL")){

			return m_ZSize;
		}
		else {
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		}
	}

	public double getSectionWidth(String modKey) {
		throw new UnsupportedOperationException("ModuleKey " + modKey + " not supported!");
	}

	/**
	 * Throws for a key with no view, whereas getDistance and getHighlightedIndex return -1.
	 */
	public double getCurrentSlice(String modKey) {

		SliceView sliceView = m_SliceViews.get(modKey);
		if(sliceView != null){
			
			return sliceView.getSlice();
		}
		else{
			throw new UnsupportedOperationException("ModuleKey " + modKey + " not supported!");
		}
	}

	public int getSliceWidth(int f, String modKey) {
		throw new UnsupportedOperationException("ModuleKey " + modKey + " not supported!");
	}
	
	
  /**
   * adjusts the thickness of the slice view with the given module key
   * @param thickness thickness in mm
   * @param notSynchronized if true don't synchronize sections
   * @param moduleKey
   */
   public void adjustThickness(double thickness, boolean notSynchronized, String moduleKey) {
   
      // adjust thickness (in mm)
	   
      SliceView sliceView = m_SliceViews.get(moduleKey);
      // The view is created if missing, so a thickness can be stored before the view is first
      // requested.
      if(sliceView == null){
    	  
    	  sliceView = new SliceView(moduleKey);
    	  m_SliceViews.put(moduleKey, sliceView);
      }
		sliceView.setThickness(thickness);

		// Fires even when the value is unchanged; notSynchronized travels in the event's boolean
		// slot.
		fireSliceChangeEvent(SliceChangeEvent.THICKNESS_CHANGE, notSynchronized, moduleKey); // thickness changed
   }
   
   /**
    * adjusts the thickness of the slice with given index onscreen with given modulekey 
    * 
    * @param s value for the thickness
    * @param subPaneIndex current subPane to be set to thickness s
    * @param key to specify set of subpane sliceviews
    */
	public void setSubThickness(double s, int subPaneIndex, String key) {
		
		SliceView sliceView = m_SliceViews.get(key);
		if(sliceView == null){

			sliceView = new SliceView(key);
			m_SliceViews.put(key, sliceView);
		}
		// Stores a per-subpane thickness and fires no event, so listeners learn of it only through
		// a later event.
		sliceView.setSubThickness(subPaneIndex, s);
		
	}

   /**
    * adjusts the distance of the slice view with the given module key
   * @param moduleKey
   * @param distanceMM
   * @param updateSpinner
    */
	public void adjustDistance(String moduleKey, double distanceMM, boolean updateSpinner) {
		
		SliceView sliceView = m_SliceViews.get(moduleKey);
		if(sliceView == null){

			sliceView = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey, sliceView);
		}
		sliceView.setDistance(distanceMM);
		
		// updateSpinner is passed in the event's boolean slot.
		fireSliceChangeEvent(SliceChangeEvent.DISTANCE_CHANGE, updateSpinner, moduleKey); // distance changed
    }
    
	public void adjustSectionWidth(String moduleKey, double sectionWidth, boolean notSynchronized) {
		// intentionally empty
	}
    
	public void profaceProfilesChanged(boolean notSynchronized) {
		
		fireSliceChangeEvent(SliceChangeEvent.PROFACE_PROFILES_CHANGED, notSynchronized); // proface changed
	}
    
	public double getDistance(String moduleKey) {
		
		SliceView sliceView = m_SliceViews.get(moduleKey);
		// Returns -1 when the key has no view, without creating one.
		if(sliceView != null){
			
			return sliceView.getDistance();
		}
		else{
			return -1.;
		}
	}

	public double getThickness(int subPanIdx, String moduleKey) {
		SliceViewOptions sliceViewOptions = this.getSubSliceViewOptions(subPanIdx, moduleKey);
		
		// getSubSliceViewOptions already falls back to the common options when the subpane has no
		// attributes of its own.
		if (sliceViewOptions != null){
			Double thicknessDouble = sliceViewOptions.getViewAttrib(45); // thickness attribute
			// Only a finite value strictly between Double.MIN_VALUE and Double.MAX_VALUE counts,
			// so zero or a negative sub thickness falls back to the view thickness.
			if (thicknessDouble != null && !thicknessDouble.isNaN() && !thicknessDouble.isInfinite() && 
					thicknessDouble > Double.MIN_VALUE && 
					thicknessDouble < Double.MAX_VALUE){
				return thicknessDouble;
			}
		}
		// When the key has no view at all, this call throws UnsupportedOperationException.
		return getThickness(moduleKey); // default thickness is returned if there is no sub specific one
	}
	
	public double getThickness(String moduleKey) {
		
		SliceView sliceView = m_SliceViews.get(moduleKey);
		if(sliceView != null){
			
			return sliceView.getThickness();
		}
		else{
			
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		}
	}
	
	/**
	 * Retrieves the SliceView by given key (creating it if needed)
	 * and sets its highlighted slice.
	 * 
	 * @param key
	 * @param highlightedIndex
	 */
	public void setHighlightedIndex(String key, int highlightedIndex) {
		
		SliceView sliceView = m_SliceViews.get(key);
		if(sliceView == null){
			sliceView = new SliceView(key);
			m_SliceViews.put(key, sliceView);
		}

		// The event fires only when setHighlightedSlice returns true; the view is stored either
		// way.
		if(sliceView.setHighlightedSlice(highlightedIndex)){
			
			fireSliceChangeEvent(SliceChangeEvent.HIGHLIGHT_CHANGE, false); // restore highlighted slice
		}
	}
	
	/**
	 * Returns -1 when no view exists for the key.
	 */
	public int getHighlightedIndex(String key) {
		
		SliceView sliceView = m_SliceViews.get(key);
		if(sliceView != null){
			
			return sliceView.getHighlightedSlice();
		}
		else{
			return -1;
		}
	}
	
	/**
	 * 
	 * @param where SubPane index
	 */
  public void regenerate(int where) {
	  
	  // The int overload carries the subpane index in the event.
	  fireSliceChangeEvent(SliceChangeEvent.REGENERATE, where); // regenerate
	  
  }
	
	/**
	 * EventListenerList itself accepts duplicates, so the scan over the stored entries keeps a
	 * listener from being notified twice per event.
	 */
	public void addSliceChangeListener(SliceChangeListener l) {
		
		Object[] listeners = m_EventListeners.getListenerList();
		
		for(Object listener : listeners){
			
			if(listener.equals(l)){
				return;
			}
		}
		
		m_EventListeners.add(SliceChangeListener.class, l);
	}
	
	public void removeSliceChangeListener(SliceChangeListener l) {
		
		m_EventListeners.remove(SliceChangeListener.class, l);
	}
	
	/**
	 * Entries come in class/listener pairs, and walking them from the end notifies the newest
	 * listener first. Delivery is synchronous, and an exception from one listener stops delivery
	 * to the rest.
	 */
	public void fireSliceChangeEvent(int type, boolean restore) {
		
		SliceChangeEvent event = new SliceChangeEvent(this, type, restore);
		final Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SliceChangeListener.class) {
				((SliceChangeListener)listeners[i + 1]).sliceChangePerformed(event);
			}
		}
	}
	
    /**
     * Carries an int, used by callers for a grid focus panel, subpane index or control panel
     * position.
     */
    protected void fireSliceChangeEvent(int type, int gridPanelCnt) {
        
        SliceChangeEvent event = new SliceChangeEvent(this, type, gridPanelCnt);
        final Object[] listeners = m_EventListeners.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == SliceChangeListener.class) {
                ((SliceChangeListener)listeners[i + 1]).sliceChangePerformed(event);
            }
        }
    }
    
	protected void fireSliceChangeEvent(int type, int index, String moduleKey) {
		
		SliceChangeEvent event = new SliceChangeEvent(this, type, index, moduleKey);
		final Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SliceChangeListener.class) {
				((SliceChangeListener)listeners[i + 1]).sliceChangePerformed(event);
			}
		}
	}
	
	/**
	 * A null key is replaced by an empty string, so the event never carries null.
	 */
	protected void fireSliceChangeEvent(int type, String moduleKey) {
		
		if(moduleKey == null){
			moduleKey = new String();
		}
		
		SliceChangeEvent event = new SliceChangeEvent(this, type, moduleKey);
		final Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SliceChangeListener.class) {
				((SliceChangeListener)listeners[i + 1]).sliceChangePerformed(event);
			}
		}
	}
	
	protected void fireSliceChangeEvent(int type, boolean restore, String moduleKey) {
		
		if(moduleKey == null){
			moduleKey = new String();
		}
		
		SliceChangeEvent event = new SliceChangeEvent(this, type, restore, moduleKey);
		final Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SliceChangeListener.class) {
				((SliceChangeListener)listeners[i + 1]).sliceChangePerformed(event);
			}
		}
	}
	
	protected void fireSliceChangeEvent(int type, String moduleKey, int sliceViewIndex) {

	    // Prints each call to standard output before delivering the event.
	    System.out.println("fireSliceChangeEvent: " + type + " key: " + moduleKey + " pos: " + sliceViewIndex);
	    
		if(moduleKey == null){
			moduleKey = new String();
		}
		
		SliceChangeEvent event = new SliceChangeEvent(this, type, moduleKey, sliceViewIndex);
		final Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SliceChangeListener.class) {
				((SliceChangeListener)listeners[i + 1]).sliceChangePerformed(event);
			}
		}
	}

	protected void fireSliceChangeEvent(int type, boolean restore, String moduleKey, int sliceViewIndex) {

		// Also prints to standard output on every call.
		System.out.println("fireSliceChangeEvent: " + type + " key: " + moduleKey + " pos: " + sliceViewIndex);
		
		if(moduleKey == null){
			moduleKey = new String();
		}
		
		SliceChangeEvent event = new SliceChangeEvent(this, type, restore, moduleKey, sliceViewIndex);
		final Object[] listeners = m_EventListeners.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == SliceChangeListener.class) {
				((SliceChangeListener)listeners[i + 1]).sliceChangePerformed(event);
			}
		}
	}
	
	/**
	 * @return	whether panoramic autofocus is enabled
	 */
	public boolean getPanoramicAutofocus() {

		// Returns false when no view exists for the panoramic key. A null key from Constant3D
		// makes getSliceViewOptionsGroup throw.
		SliceViewOptionsGroup sliceViewOptionsGroup = getSliceViewOptionsGroup(Constant3D.getPanoramicOfThisModule(m_UIKey));
		if (sliceViewOptionsGroup == null) {			
			return false;
		}
		return sliceViewOptionsGroup.getPanoramicAutofocus();
	}
	
	public void setPanoramicAutofocus(boolean _panoramicAutofocus) {
		// Unlike the getter, this creates the panoramic view if it is missing.
		getSliceView(Constant3D.getPanoramicOfThisModule(m_UIKey)).setPanoramicAutofocus(_panoramicAutofocus);		
	}

	public void setRendMode(ArrayList<Integer> indices, String key, int _rendMode) {
		// getSliceView creates the view on demand, so setting a render mode on a new key never
		// fails for lack of a view.
		getSliceView(key).setRendMode(indices, _rendMode);
	}
	
	public void setSubRendMode(int _index, String key, int _rendMode) {		
		getSliceView(key).setSubRendMode(_index, _rendMode);
	}
	
	/**
	 * 
	 * @return RenderMode.REND_NOREND in case it is not set
	 */
	public RenderMode getRendMode(String key) {

		// Looks only at the common options of the group, not at per-subpane render modes.
		SliceViewOptionsGroup sliceViewOptionsGroup = getSliceViewOptionsGroup(key);
		if (sliceViewOptionsGroup == null) {
			return RenderMode.REND_NOREND;
		}
		return sliceViewOptionsGroup.getSliceViewOptions().getRenderMode();
	}

	/**
	 * @return	the attributes of the subpanels which differ from the common ones
	 */
	public HashMap<Integer, Double> getSubViewAttributes(String _key, int _countPanoramicSlices) {
		// Returns null when the key has no view.
		SliceViewOptionsGroup sliceViewOptionsGroup = getSliceViewOptionsGroup(_key);		
		if (sliceViewOptionsGroup == null) {
			return null;
		}

		return sliceViewOptionsGroup.getAttribsDifferentFromCommon(_countPanoramicSlices);
	}
	
	private SliceViewOptionsGroup getSliceViewOptionsGroup(String _moduleKey) {
		
		// Rejects null up front, because Hashtable.get would otherwise throw NullPointerException.
		if (_moduleKey == null) {			
			throw new UnsupportedOperationException("Null ModuleKey not supported!");
		}
		
		// A missing view gives null without being created, unlike getSliceView.
		SliceView sliceView = m_SliceViews.get(_moduleKey);
		if(sliceView == null){
			return null;
		}
		
		return sliceView.getSliceViewOptionsGroup();
	}
	
	public SliceView createSliceView(String key){
		
		SliceView sliceView = new SliceView(key);
		// Hashtable.put replaces any view already stored under the key, so calling this directly
		// discards its slice, thickness and options.
		m_SliceViews.put(key, sliceView);
		return sliceView;
	}
	
	public SliceViewOptions getSubSliceViewOptions(int subPaneIndex, String key) {
		
		SliceViewOptionsGroup sliceViewOptionsGroup = getSliceViewOptionsGroup(key);
		if(sliceViewOptionsGroup == null){
			
			return null;
		}
		// Returns null only when the key has no view; otherwise the subpane options, or the common
		// options as fallback.
		SliceViewOptions sliceViewOptions = sliceViewOptionsGroup.getSubSliceViewOptions(subPaneIndex);
		if (sliceViewOptions == null || !sliceViewOptions.hasAttribs()) {
			// if there are no attributes set for this subPaneIndex,
			// the common attributes are taken
			return sliceViewOptionsGroup.getSliceViewOptions();
		}
		return sliceViewOptions;
	}
	
	public void adjustRend(int indexAttrib, double _value, String key, ArrayList<Integer> indices) {
		
		getSliceView(key).adjustSubRend(indices, indexAttrib, _value);

		// The event names the panoramic key of the UI key, not the key passed in.
		fireSliceChangeEvent(SliceChangeEvent.PANORAMIC_TYPE_CHANGE, Constant3D.getPanoramicOfThisModule(m_UIKey)); // rendering panel changed
	}

	public void setStoredSubViewValue(int _indexAttrib, int _index, double _value, String key) {
		
		// Stores the value without firing an event.
		getSliceView(key).setStoredSubViewValue(_indexAttrib, _index, _value);
	}
	
	public void clearSliceViewOptions(){
		
		// Only the options are cleared; the views, their slices and their thicknesses stay.
		for(SliceView view : m_SliceViews.values()){
			
			view.clearSliceViewOptions();
		}
	}
	
	/**
	 * Holds the last zoom factor and, once set, the zoom center for one module key.
	 */
	public class ZoomCache {
		
		String m_ModuleKey;
		double m_ZoomValue;
		int m_ZoomCenterX;
		int m_ZoomCenterY;
		/**
		 * Distinguishes a stored 0,0 center from no center at all; only setZoomCenter sets it, and
		 * nothing resets it.
		 */
		boolean zoomCenterSet = false;
		
		ZoomCache(String moduleKey){
			m_ModuleKey = moduleKey;
		}
		
		public void setZoomValue(double zoom){
			m_ZoomValue = zoom;
		}
		
		public double getZoomValue(){
			return m_ZoomValue;
		}
		
		public void setZoomCenter(int zoomX, int zoomY){
			m_ZoomCenterX = zoomX;
			m_ZoomCenterY = zoomY;
			zoomCenterSet = true;
		}
		
		public boolean zoomCenterSet(){
			return zoomCenterSet;
		}
		
		public int getZoomCenterX(){
			return m_ZoomCenterX;
		}
		
		public int getZoomCenterY(){
			return m_ZoomCenterY;
		}
	}
}
