/*
 * Routes annotation requests to one AnnotationController per UI key. Callers pass a data or module
 * key, which getCorrectController normalises with Constant3D.getUIKey and looks up before
 * forwarding the call. A controller must be registered through addAnnotationController before any
 * forwarding call for its key, or the lookup throws UnsupportedOperationException. Colour defaults
 * are pushed to every registered controller, while the free-region and new-3D-region calls always
 * go to the controller found for the key "E". The controller map is the only state, and
 * getControllers hands it out directly.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;

import torrotor.event.AnnotationChangeListener;
import torrotor.module.Constant3D;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;

public class AnnotationFactory {
	
	/**
	 * Keyed by normalised UI key, so data keys that normalise to the same UI key share one
	 * controller. Registering again under such a key replaces the earlier controller, as
	 * HashMap.put does.
	 */
	HashMap<String,AnnotationController> m_AnnotationControllers = new HashMap<String,AnnotationController>();
	
	
	public void addAnnotationController(String dataKey,AnnotationController controller) {
		// Normalising here matches the lookup in getCorrectController; without it, a raw key that
		// differs from its UI key would be stored under a key that lookups never use.
		dataKey = Constant3D.getUIKey(dataKey);
		m_AnnotationControllers.put(dataKey, controller);
	}
	
	/**
	 * Returns the live map rather than a copy, so anything added or removed through it changes
	 * routing for every forwarding method.
	 */
	public HashMap<String,AnnotationController> getControllers() {
		return m_AnnotationControllers;
	}
	
	public void conclude(String dataKey) {
		getCorrectController(dataKey).conclude();
	}
	
	public void resetData(String dataKey) {
		// This check uses the normalised key, so an unregistered key is skipped instead of reset.
		if (m_AnnotationControllers.containsKey(Constant3D.getUIKey(dataKey))) {
			getCorrectController(dataKey).resetData();
		}
	}
	
	public void setAnnotations(String dataKey,Hashtable<CView3d,CAnnotation> viewMap) {
		getCorrectController(dataKey).setAnnotations(viewMap);
	}
	
	
	public CView3d getView(String dataKey,int viewType) {
		return getCorrectController(dataKey).getView(viewType);
	}
	
	public Length2D createNewLength(String dataKey,String moduleKey,int slice,boolean plain) {
		return getCorrectController(dataKey).createNewLength(moduleKey,slice,plain);
	}
	
	public Angle2D createNewAngle(String dataKey,String moduleKey,int slice) {
		return getCorrectController(dataKey).createNewAngle(moduleKey,slice);
	}
	
	public Text2D createNewText(String dataKey,String moduleKey,int slice,int type) {
		return getCorrectController(dataKey).createNewText(moduleKey,slice,type);
	}
	
	public ROI2D createNew2DROI(String dataKey,String moduleKey,int slice,int roiType) {
		return getCorrectController(dataKey).createNew2DROI(moduleKey,slice,roiType);
	}
	
	public void activateAnnotation(String dataKey,int vid) {
		getCorrectController(dataKey).activateAnnotation(vid);
	}
	
	public void deActivateAnnotation(String dataKey) {
		getCorrectController(dataKey).deActivateAnnotation();
	}
	
	public void setDefaultHorizontalLengthColor(Color _c) {
		// HashMap iteration order is unspecified, so controllers receive the colour in no fixed
		// order; with no controllers registered nothing happens.
		for (AnnotationController controller : m_AnnotationControllers.values()) {
			controller.setDefaultHorizontalLengthColor(_c);
		}
	}
	
	public void setDefaultVerticalLengthColor(Color _c) {
		for (AnnotationController controller : m_AnnotationControllers.values()) {
			controller.setDefaultVerticalLengthColor(_c);
		}
	}
	
	public void setDefaultColor(Color _c,int _a) {
		for (AnnotationController controller : m_AnnotationControllers.values()) {
			controller.setDefaultColor(_c, _a);
		}
	}
	
	public void storeLength(String dataKey) {
		getCorrectController(dataKey).storeLength();
	}
	
	public void storeAngle(String dataKey) {
		getCorrectController(dataKey).storeAngle();
	}
	
	public void storeROI(String dataKey) {
		getCorrectController(dataKey).storeROI();
	}
	
	public void store3DROI(String dataKey) {
		// Unlike the other store calls, this one also passes the raw, unnormalised dataKey on to
		// the controller.
		getCorrectController(dataKey).store3DROI(dataKey);
	}
	
	/**
	 * The parameter is named moduleKey but is resolved exactly like a data key, through getUIKey.
	 */
	public void storeText(String moduleKey) {
		getCorrectController(moduleKey).storeText();
	}
	
	public void updateLength(String dataKey,Length2D length) {
		getCorrectController(dataKey).updateLength(length);
	}
	
	public void updateAngle(String dataKey,Angle2D angle) {
		getCorrectController(dataKey).updateAngle(angle);
	}
	
	public void updateText(String dataKey,Text2D text) {
		getCorrectController(dataKey).updateText(text);
	}
	
	public void updateROI(String dataKey,ROI2D roi) {
		getCorrectController(dataKey).updateROI(roi);
	}
	
	public void update3DROI(String dataKey,ROI3D roi) {
		getCorrectController(dataKey).update3DROI(roi);

	}

	
	public void redo3DROI(String dataKey,ROI3D roi) {
		getCorrectController(dataKey).redoRegion(roi);
	}
	
	public void repaintROI3D(String dataKey) {
		getCorrectController(dataKey).repaintROI3D();
	}
	
	public void setCurrentRegionROI(String dataKey,int currentRegionIndex) {
		getCorrectController(dataKey).setCurrentRegionROI(currentRegionIndex);
	}
	
	public void setDefaultColorValues(String dataKey) {
		getCorrectController(dataKey).setDefaultColorValues();
	}
	
	public FreeROI2D createNewFreeRegionPlane(String _MName,int _VCode) {
		// The fixed key "E" is normalised like any other key; if no controller is registered under
		// its UI key, this and the other "E" calls throw.
		return getCorrectController("E").createNewFreeRegionPlane(_MName, _VCode);
	}
	
	public void deleteFreeRegionPlane(Integer _PlaneIndex) {
		getCorrectController("E").deleteFreeRegionPlane(_PlaneIndex);
	}
	
	public FreeROI2D getFreeRegionPlane(String moduleKey,int currentView) {
		return getCorrectController("E").getFreeRegionPlane(moduleKey, currentView);
	}
	
	public void abortFreeRegionGrow() {
		getCorrectController("E").abortFreeRegionGrow();
	}
	
	public void storeFreeRegionPlane() {
		getCorrectController("E").storeFreeRegionPlane();
	}
	
	public void growCurrentFreeRegion() {
		getCorrectController("E").growCurrentFreeRegion();
	}
	
	public void createNew3DROI(int shapeCode) {
		getCorrectController("E").createNew3DROI(shapeCode);
	}
	
	public void growRegion(ROI3D _aROI) {
		getCorrectController("E").growRegion(_aROI);
	}
	
	public void regenerate(String dataKey) {
		getCorrectController(dataKey).regenerate();
	}
	
	public void addAnnotationChangeListener(String dataKey,AnnotationChangeListener listener) {
		getCorrectController(dataKey).addAnnotationChangeListener(listener);
	}
	
	public void removeAnnotationChangeListener(String dataKey,AnnotationChangeListener listener) {
		getCorrectController(dataKey).removeAnnotationChangeListener(listener);
	}
	
	
	public AnnotationController getCorrectController(String dataKey) {
		dataKey = Constant3D.getUIKey(dataKey);
		AnnotationController controller = m_AnnotationControllers.get(dataKey);
		// Fails fast instead of returning null, so every forwarding method throws for an
		// unregistered key; resetData is the only caller that checks for the key first.
		if (controller == null) {
			throw new UnsupportedOperationException("AnnotationController for UI " + dataKey + " does not exists!");
		}
		return controller;
	}

	
}
