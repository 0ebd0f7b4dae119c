package torrotor.jawtracking;

import java.util.BitSet;
import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.ActionController;

import sellemex.typesg.AnnotationVertex;

/**
 * Holds the two Java 3D switches that show measurement shapes for the upper and lower jaw, each
 * child visible per bit of its mask.
 */
public class JTMeasurementSwitches implements ActionModeChangeListener {

	private Switch m_UpperSwitch;
	private Switch m_LowerSwitch;


	public JTMeasurementSwitches(ActionController actionController) {
		// The capabilities let children and the mask be changed after the switch is live in the
		// scene.
		m_UpperSwitch = new Switch(	Switch.CHILD_MASK,
			    new BitSet(4));
		m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_UpperSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_UpperSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);

		m_LowerSwitch = new Switch(	Switch.CHILD_MASK,
			    new BitSet(4));
		m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		m_LowerSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		m_LowerSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
}

	public Switch getUpperMeasurementSwitch() { return m_UpperSwitch; }
	public Switch getLowerMeasurementSwitch() { return m_LowerSwitch; }


	/**
	 * Removes the shape from both switches first so it is never a child of both, then marks every
	 * child of both switches visible again.
	 */
	private void addShapeToScene(BranchGroup shape, boolean isInUpperJaw){
		m_UpperSwitch.removeChild(shape);
		m_LowerSwitch.removeChild(shape);
		if (isInUpperJaw)
			m_UpperSwitch.addChild(shape);
		else
			m_LowerSwitch.addChild(shape);

		//update llist of active elements
		BitSet childMask = m_LowerSwitch.getChildMask();
		//update children mask - add the new element to the valid list (set at true)
		childMask.set(0, m_LowerSwitch.numChildren());
		//and now apply the mask to the switch
		m_LowerSwitch.setChildMask(childMask);

		//update llist of active elements
		childMask = m_UpperSwitch.getChildMask();
		//update children mask - add the new element to the valid list (set at true)
		childMask.set(0, m_UpperSwitch.numChildren());
		//and now apply the mask to the switch
		m_UpperSwitch.setChildMask(childMask);

	}

	/**
	 * Empty switches are skipped; hiding clears the whole mask, showing sets one bit per child.
	 */
	private void onShowAnnotations(boolean isSet) {
		if (m_UpperSwitch.numChildren() > 0) {
			//	the upper list of visible shape
			BitSet shape3Dmask =  m_UpperSwitch.getChildMask();
			if (isSet)
				shape3Dmask.set(0,m_UpperSwitch.numChildren());
			else
				shape3Dmask.clear();
			//and now apply the mask to the switch
			m_UpperSwitch.setChildMask(shape3Dmask);
		}
		if (m_LowerSwitch.numChildren() > 0) {
			//	the lower list of visible shape
			BitSet shape3Dmask =  m_LowerSwitch.getChildMask();
			if (isSet)
				shape3Dmask.set(0,m_LowerSwitch.numChildren());
			else
				shape3Dmask.clear();
			//and now apply the mask to the switch
			m_LowerSwitch.setChildMask(shape3Dmask);
		}

	}
	//each time an event is fired - for each listener is executed this method
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent actionModeChangeEvent) {
		int acceptedAction = actionModeChangeEvent.getID();
		boolean isSet = actionModeChangeEvent.on();
		switch(acceptedAction) {
			// Any other action id is ignored.
			case ActionModeChangeEvent.SHOW_ANNOTATIONS: // show measurements
				onShowAnnotations(isSet);
				break;
		}

	}

	public void addMeasurement(SurfaceMeasurement measurement){
		MeasurementShape3D mShape = measurement.getShape();
		//sanity check for data
		LinkedList annotationList = measurement.getCAnnotation().getVertices();
		// Unfinished shapes and measurements without vertices are not added.
		if (!mShape.isFinished() || annotationList==null)
			return;

		// A shape belongs to the upper jaw when its vertex overlay id equals the first group id;
		// the text follows the first vertex.
		boolean isUpper = ((AnnotationVertex)annotationList.getFirst()).getSurfaceOverlayID() == measurement.getGroupIds()[0];

		//add the text block which represents the distance
		addShapeToScene(mShape.m_BgText, isUpper);
		// annotation type 61 gets no line array
		boolean isCurve = measurement.getCAnnotation().getType() == 61;
		if (!isCurve)
			addShapeToScene(mShape.m_BgLineArray, true);
		//and now add each vertex from measurement
		for (int index=0; index < annotationList.size(); index++){
			AnnotationVertex vertex = (AnnotationVertex)annotationList.get(index);
			isUpper = vertex.getSurfaceOverlayID() == measurement.getGroupIds()[0];
			//add the sphere which represents the vertex
			addShapeToScene(mShape.m_BgSpheres[index], isUpper);
		}

	}

	public void removeMeasurement(SurfaceMeasurement measurement){
		MeasurementShape3D mShape = measurement.getShape();
		// Null branch groups are skipped; removing from both switches covers either jaw.
		for (BranchGroup curentSphereBG:mShape.getSphereBranchGroups()) {
			if (curentSphereBG != null) {
				m_UpperSwitch.removeChild(curentSphereBG);
				m_LowerSwitch.removeChild(curentSphereBG);
			}
		}
		if (mShape.getTextBranchGroup() != null) {
			m_UpperSwitch.removeChild(mShape.getTextBranchGroup());
			m_LowerSwitch.removeChild(mShape.getTextBranchGroup());
		}
		if (mShape.getLineArrayBranchGroup() != null) {
			m_UpperSwitch.removeChild(mShape.getLineArrayBranchGroup());
			m_LowerSwitch.removeChild(mShape.getLineArrayBranchGroup());
		}

		//update llist of active elements
		BitSet childMask = m_LowerSwitch.getChildMask();
		//update children mask - add the new element to the valid list (set at true)
		childMask.set(0, m_LowerSwitch.numChildren());
		//and now apply the mask to the switch
		m_LowerSwitch.setChildMask(childMask);

		//update llist of active elements
		childMask = m_UpperSwitch.getChildMask();
		//update children mask - add the new element to the valid list (set at true)
		childMask.set(0, m_UpperSwitch.numChildren());
		//and now apply the mask to the switch
		m_UpperSwitch.setChildMask(childMask);

	}

	/**
	 * Masks are not reset here; later additions rebuild them.
	 */
	public void removeAllMeasurements(){
		m_UpperSwitch.removeAllChildren();
		m_LowerSwitch.removeAllChildren();
	}

	/**
	 * Called after a vertex is appended: the new vertex is the last one and its sphere index is
	 * size - 1.
	 */
	public void addVertex(SurfaceMeasurement measurement){
		int pos = measurement.getCAnnotation().getVertices().size();
		AnnotationVertex vertex = measurement.getCAnnotation().getVertices().getLast();
		boolean isUpper = false ;

		// The text and line array are added only with the first vertex, so they are not added
		// twice.
		if (pos == 1) { //add the text for measurement
			isUpper = vertex.getSurfaceOverlayID() == measurement.getGroupIds()[0];
			addShapeToScene(measurement.getShape().m_BgText, isUpper);
			if (measurement.getShape().getCAnnotation().getType() != 61)
				addShapeToScene(measurement.getShape().m_BgLineArray, true);
		}

		//add the sphere which represents the new vertex
		isUpper = vertex.getSurfaceOverlayID() == measurement.getGroupIds()[0];
		addShapeToScene(measurement.getShape().m_BgSpheres[pos-1], isUpper);

	}

	/**
	 * The text group is detached before recolouring and re-added to the jaw of the first vertex
	 * afterwards.
	 */
	public void updateMeasurementColor(SurfaceMeasurement measurement, Transform3D transform3D){
		MeasurementShape3D mShape = measurement.getShape();
		if (mShape.getTextBranchGroup() != null) {
			m_UpperSwitch.removeChild(mShape.getTextBranchGroup());
			m_LowerSwitch.removeChild(mShape.getTextBranchGroup());
		}

		// identity model transform, then the given view transform
		Transform3D [] transformArray = new Transform3D[2];
		transformArray[0] = new Transform3D();
		transformArray[1] = new Transform3D(transform3D);
		mShape.updateMeasurementColor(transformArray);

		//add the curent def measurement back to the scene
		boolean isUpper = measurement.getCAnnotation().getVertices().getFirst().getSurfaceOverlayID() == measurement.getGroupIds()[0];
		addShapeToScene(mShape.m_BgText, isUpper);

	}

	public void updateMeasurementText(SurfaceMeasurement measurement){

		MeasurementShape3D mShape = measurement.getShape();
		mShape.updateMeasurementText();
	}
}
