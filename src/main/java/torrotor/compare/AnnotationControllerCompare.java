/*
 * Adapts the annotation controller to the compare module, where two image views are shown
 * together. Most storage, creation and lookup calls first map the incoming key through
 * Constant3D.getMasterKey and then delegate to the base class, so compare views read and write the
 * annotations of their master key. ROI lookups and 2D projections return fresh empty vectors.
 * createCView3d builds a view from the first compare orientation and attaches a second one as a
 * sub-view when it exists, and change events are repeated for every synchronized key.
 */
package torrotor.compare;

import java.util.LinkedList;
import java.util.Vector;

import javax.vecmath.Point3d;

import torrotor.event.AnnotationChangeListener;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.Angle2D;
import torrotor.panoramic.AnnotationController;
import torrotor.panoramic.Length2D;
import torrotor.panoramic.ROI2D;
import torrotor.panoramic.ROI3D;
import torrotor.panoramic.Region2D;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.Text2D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;

import sellemex.types.CAnnotation;
import sellemex.types.CView3d;
import sellemex.typesg.ViewAttrib;

public class AnnotationControllerCompare extends AnnotationController {

	private CrossCubeOrientation[] m_Orientations = null;// compare module
														// needs 2
														// organized
														// views

	public AnnotationControllerCompare(ImageController imgController, SliceController sc, String instanceUniqueKey) {
		super(imgController, sc, instanceUniqueKey);
		// At least one orientation is needed here, because element 0 becomes m_Orientation, which
		// createCView3d later casts to CrossCubeOrientation.
		m_Orientations = m_ImageController.getCompareOrientations();
		m_Orientation = m_Orientations[0];
		m_SliceController = sc;
	}

	public void addAnnotationChangeListener(AnnotationChangeListener l) {
		String key = l.getModuleKey();
		// Storage is created under the master key, not the listener's own key, and only once per
		// master key, so all compare listeners tied to one master share a single set of vectors;
		// this runs before the duplicate-listener check below.
		if (Constant3D.keyOfCompare(key)) {
			String mk = Constant3D.getMasterKey(key);
			if (mk != null && !m_ModuleKeys.contains(mk)) {
				m_ModuleKeys.add(mk);
				m_LengthStorage.put(mk, new Vector<Length2D>());
				m_AngleStorage.put(mk, new Vector<Angle2D>());
				m_TextStorage.put(mk, new Vector<Text2D>());
				// ROIs
				m_2DROIStorage.put(mk, new Vector<ROI2D>());
			}
		}

		// Guard against double registration of listeners!
		Object[] eventListeners = m_EventListeners.getListenerList();
		// The listener list holds class and listener entries alternately, so equals matches l only
		// where it was added before; a match prints a notice and leaves the list unchanged.
		for (Object eventListener : eventListeners) {
			if (eventListener.equals(l)) {
				System.out
						.println("AnnotationController:addAnnotationChangeListener:already a listener:" + l.getClass().getName());
				return;
			}
		}

		m_EventListeners.add(AnnotationChangeListener.class, l);

	}

	@Override
	protected void conclude(String key) {
		// A null key is dropped here instead of being mapped and passed on.
		if (key != null) {
			// compare
			super.conclude(Constant3D.getMasterKey(key));
		}
	}

	@Override
	protected boolean convertTo2D(String key, double magnification, CAnnotation annot, String subtype) {
		return super.convertTo2D(Constant3D.getMasterKey(key), magnification, annot, subtype);
	}

	@Override
	protected Point3d[] convertTo3D(Vector<Point3d> annotVector, String key, double magnification) {
		return super.convertTo3D(annotVector, Constant3D.getMasterKey(key), magnification);
	}

	@Override
	public Length2D createNewLength(String type, int groupID, boolean persit) {
		return super.createNewLength(Constant3D.getMasterKey(type), groupID, persit);
	}

	@Override
	public Angle2D createNewAngle(String type, int groupID) {
		return super.createNewAngle(Constant3D.getMasterKey(type), groupID);
	}

	@Override
	public Text2D createNewText(String type, int groupID, int subType) {
		return super.createNewText(Constant3D.getMasterKey(type), groupID, subType);
	}

	@Override
	public Vector<Length2D> getLengths(String type, int subtypeId) {
		return super.getLengths(Constant3D.getMasterKey(type), subtypeId);
	}

	@Override
	public Vector<Angle2D> getAngles(String type, int subtypeId) {
		return super.getAngles(Constant3D.getMasterKey(type), subtypeId);
	}

	@Override
	public Vector<Text2D> getTexts(String type, int subtypeId) {
		return super.getTexts(Constant3D.getMasterKey(type), subtypeId);
	}

	@Override
	public Vector<ROI2D> getROIs(String type, int subtypeId) {
		return new Vector();
	}

	@Override
	public Vector<ROI3D> get3DROIs() {
		// not supported here
		return new Vector();
	}

	@Override
	public Vector<Region2D> get2DProjection(CubeOrientation orient, Object data, int threshold) {
		return new Vector<Region2D>();
	}

	@Override
	protected CView3d createCView3d(String type, String title, LinkedList<ViewAttrib> list) {
		CView3d view = ((CrossCubeOrientation) m_Orientation).getOrganizedView(type);

		// Adding 0.5 before the int cast rounds non-negative slice positions to the nearest index,
		// e.g. 12.6 becomes 13 and 12.4 becomes 12.
		view.setSliceX((int) (m_SliceController.getCurrentSlice("CX") + .5));
		view.setSliceY((int) (m_SliceController.getCurrentSlice("CY") + .5));
		view.setSliceZ((int) (m_SliceController.getCurrentSlice("CZ") + .5));

		// get analysis viewattributes
		LinkedList<ViewAttrib> tempList2 = view.getViewAttributes();
		// The caller's list is extended in place with the view's existing attributes and then
		// installed on the view, so the caller and the view share that list object afterwards.
		if (tempList2 != null) {
			list.addAll(tempList2);
		}
		view.setViewAttributes(list);

		int gid = m_ImageController.getCurrentGroupId();
		view.setGroupID(gid);

		// The second orientation's view gets the same rounded slices and title, a new list holding
		// only its own attributes, and the current group id, then becomes sub-view 1 of the main
		// view.
		if (m_Orientations.length > 1) {
			CView3d imageView1 = m_Orientations[1].getOrganizedView(type);

			imageView1.setSliceX((int) (m_SliceController.getCurrentSlice("CX") + .5));
			imageView1.setSliceY((int) (m_SliceController.getCurrentSlice("CY") + .5));
			imageView1.setSliceZ((int) (m_SliceController.getCurrentSlice("CZ") + .5));
			imageView1.setViewName(title);
			imageView1.setViewType(12);
			LinkedList<ViewAttrib> tempList = new LinkedList<ViewAttrib>();
			tempList2 = imageView1.getViewAttributes();
			if (tempList2 != null) {
				tempList.addAll(tempList2);
			}
			imageView1.setViewAttributes(tempList);
			gid = m_ImageController.getCurrentGroupId();
			imageView1.setGroupID(gid);
			view.setSubImageView(1, imageView1);
		}
		view.setViewName(title);
		view.setViewType(4);
		return view;
	}

	/**
	 * The base event fires for mk first, even when mk is null; only a non-null key then repeats
	 * the same change for each key Constant3D reports as synchronized with it.
	 */
	protected void fireAnnotationChangeEvent(int change, String mk) {
		super.fireAnnotationChangeEvent(change, mk);
		// special handling for compare attached modules
		String key = mk;
		if (key != null) {
			String[] others = Constant3D.getSynchronizedKeys(key);
			if (others != null) {
				for (String o : others) {
					super.fireAnnotationChangeEvent(change, o);
				}
			}
		}
	}
}
