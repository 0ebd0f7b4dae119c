package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ModelChangeEvent3D;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import sellemex.types.CAnnotation;
import sellemex.types.CSurfaceOverlay;

/**
 * Object browser group of the jaw segmentation: rows for the upper and lower jaw meshes and for
 * the upper and lower marker sets, each with an eye and a colour button. The rows follow the jaw
 * tracking controller's model events (22 jaws, 23 markers, 26 visibility); the tool row's eye
 * shows or hides them all.
 */
public class JawObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener {

	private static final String JAWS_KEY = "Jaws";
	private static final String MARKERS_KEY = "Markers";

	private AbstractUI m_ParentUI;
	private ActionController m_Controller;
	/** Ids of the rows that stand for marker sets (the others are jaws). */
	private Vector<Integer> m_MarkerIds = new Vector<Integer>();

	/**
	 * @param controller action controller of the module
	 * @param parentUI UI the group is shown in
	 * @param uiKey key of that UI
	 * @param maxWidth width of the rows
	 */
	public JawObjectBrowserGroup(ActionController controller, AbstractUI parentUI, String uiKey, int maxWidth) {
		super(parentUI.getDialogOwner(), maxWidth, Color.WHITE);
		m_Controller = controller;
		m_ParentUI = parentUI;
		m_UIKey = uiKey;
		m_Controller.addJawTrackingModelChangeListener(this);
	}

	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showColorButton(false);
		m_ToolElement.showCheckBox(false);
		m_ToolElement.createToolPanel(ResImg3D.L_JAW_SEGMENTATION);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Rebuilds the rows from the controller's jaws and markers.
	 */
	public void updateJaws(JawTrackingController jtc) {
		// A new map drops every old row. Groups are added only when they have rows, so a missing
		// jaw or marker set leaves no empty heading.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		// Cleared with the rows, so ids of marker sets that are gone no longer route actions to
		// the marker setters.
		m_MarkerIds.clear();
		Vector<ObjectSelectionElement> jaws = new Vector<ObjectSelectionElement>();
		addJaw(jaws, jtc.getUpperJawOverlay(), "Upper jaw");
		addJaw(jaws, jtc.getLowerJawOverlay(), "Lower jaw");
		if (!jaws.isEmpty())
			m_ElementGroups.put(JAWS_KEY, jaws);
		Vector<ObjectSelectionElement> markers = new Vector<ObjectSelectionElement>();
		// Marker rows need the branch, and the annotation is still checked for null in addMarkers.
		if (jtc.getUpperMarkerBranch() != null)
			addMarkers(markers, jtc.getUpperMarkersAnnotation(), "Upper jaw markers");
		if (jtc.getLowerMarkerBranch() != null)
			addMarkers(markers, jtc.getLowerMarkersAnnotation(), "Lower jaw markers");
		if (!markers.isEmpty())
			m_ElementGroups.put(MARKERS_KEY, markers);
		updateElements(false, false);
		// The number of rows may have changed, so the browser is resized.
		m_ParentUI.updateObjectBrowserSize();
	}

	private ObjectSelectionElement createRow(Vector<ObjectSelectionElement> rows, int id, String name, Color color, boolean visible) {
		ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showEyeButton(true);
		element.showCheckBox(false);
		// Rows cannot be selected, which is why elementSelected does nothing.
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(id, name, color);
		element.setEyeButtonSelected(visible);
		rows.add(element);
		return element;
	}

	private void addJaw(Vector<ObjectSelectionElement> rows, CSurfaceOverlay jaw, String name) {
		if (jaw != null)
			createRow(rows, jaw.getId(), name, jaw.getColor(), jaw.isVisible());
	}

	private void addMarkers(Vector<ObjectSelectionElement> rows, CAnnotation markers, String name) {
		if (markers != null) {
			// The id is recorded so that eye and colour actions on this row go to the marker
			// setters. A jaw whose id equals a marker set's id is treated as a marker set too.
			m_MarkerIds.add(Integer.valueOf(markers.getIdentifierId()));
			createRow(rows, markers.getIdentifierId(), name, markers.getColor(), markers.isVisible());
		}
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent e) {
		int id = e.getID();
		// Events from any other source carry no JawTrackingController to read the jaws from, so
		// they are ignored.
		if ((id == ModelChangeEvent3D.JAW_SEGMENTATION_MESHES_CHANGED || id == ModelChangeEvent3D.JAW_SEGMENTATION_MARKERS_CHANGED || id == ModelChangeEvent3D.JAW_SEGMENTATION_VISIBILITY_CHANGED) && e.getSource() instanceof JawTrackingController)
			updateJaws((JawTrackingController) e.getSource());
	}

	@Override
	protected void eyeSelected(int id, boolean selected) {
		if (m_MarkerIds.contains(Integer.valueOf(id)))
			m_Controller.setJawMarkerVisibility(id, selected);
		else
			m_Controller.setJawSegmentionVisibility(id, selected);
	}

	@Override
	protected void eyeSelected(boolean selected) {
		// id 0 stands for both jaws and both marker sets
		m_Controller.setJawSegmentionVisibility(0, selected);
		m_Controller.setJawMarkerVisibility(0, selected);
	}

	@Override
	protected void elementColorChanged(int id, Color color) {
		if (m_MarkerIds.contains(Integer.valueOf(id)))
			m_Controller.setJawMarkerColor(id, color);
		else
			m_Controller.setJawSegmentationColor(id, color);
	}

	@Override
	protected void elementSelected(int id) {
	}

	/**
	 * The tool row has no colour button, so nothing calls for recolouring the checked rows.
	 */
	@Override
	protected void colorOfSelectedChanged(Color color) {
	}

	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
		// Resized after the tool row's double click, as after a rebuild.
		m_ParentUI.updateObjectBrowserSize();
	}
}
