package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.PlanController;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.module.Constant3D;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.types.RxSettings;

import sellemex.types.CImplant;
import sellemex.types.ToothMask;

public class SegmentedToothObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener {

	private AbstractUI m_ParentUI = null;
	private ActionController m_Controller = null;
	//stl data or functions
	private HashMap<Integer, SurfaceOverlayModel> m_Implants = new HashMap <Integer, SurfaceOverlayModel>();
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.0");
	private ImplantPropertiesDlg m_ImplantPropDlg = null;
	private Integer m_CurrentImplantID = null;

	private boolean m_GenerationState = false;
	private boolean m_CentricMode = false;

	public SegmentedToothObjectBrowserGroup(ActionController controller, AbstractUI parentUI, String moduleKey, int maxWidth) {
		super(parentUI.getDialogOwner(), moduleKey, maxWidth, Color.WHITE);

		m_Controller = controller;
		m_ParentUI = parentUI;
		m_UIKey = moduleKey;

		//register as event listener
		m_Controller.addModelChangeListener((ModelChangeListener)this);
		m_Controller.addModeChangeListener(m_UIKey, (ActionModeChangeListener)this);
	}
	/*
	 * Sets whether the centric mode is active
	 */
	public void  setCentricMode(boolean centricMode) {
		m_CentricMode = centricMode;
	}
	/*
	 * Creates the middle element of this Object Browser
	 */
	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.showLockButton(true);

		m_ToolElement.createToolPanel(ResImg3D.L_SEGMENTED_TOOTH);

		m_ToolPanel.add(m_ToolElement.getBasePanel());		
		m_BasePanel.add(m_ToolPanel);
	}
	/*
	 * Update the complete panel of STL objects
	 */
	public void updateTooth() {
		if (m_Implants == null)
			return;

		// The group map is rebuilt on every call, so the containsKey check below never finds an
		// entry and each refresh starts from an empty element list.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();

		//get the numbering format
		int gn = RxSettings.getGN(100, 0);
		String modelText = "";
		String groupName = "Segmented tooth";
		boolean isLocked = false;
		int visibleElementsCount = 0;
		Vector<ObjectSelectionElement> elements;
		if (m_ElementGroups.containsKey(groupName)) {
			elements = m_ElementGroups.get(groupName);
		} else {
			elements = new Vector<ObjectSelectionElement>();
		}
		Integer surfaceId;
		SurfaceOverlayModel surface;
		ObjectSelectionElement element;
		Iterator<Integer> itr = m_Implants.keySet().iterator();

		while (itr.hasNext()) {
			surfaceId = itr.next();
			surface = m_Implants.get(surfaceId);
			if (surface.isSegmentedTooth()) {

				//check whether the stl is locked or not
				isLocked = surface.isLocked();
				boolean isVisible = surface.isVisible();

				element = new ObjectSelectionElement(this, m_MaxWidth);
				element.showPropertiesButton(true); //show information button
				element.showEyeButton(true); //show visibility button

				if (isVisible) {
					visibleElementsCount++;
				}
				if (isLocked) {
					element.allowPanelSelecting(false); //disallow selecting a panel and setting Bold for this element
					element.setLockState(true);
				}
				modelText = surface.getModel();
				// With numbering format 1 the stored tooth label is converted before display; for
				// any other format it is shown as stored.
				if (gn==1) {
					modelText = ToothMask.convertPermanentToothLabel(modelText, 0);
				}
				// Each row shows the surface name, a space, then the label, e.g. a name "Tooth"
				// and model "11" give "Tooth 11".
				modelText = surface.getName() + " " + modelText;
				element.createBasicElementPanel(surfaceId, modelText, surface.getColor());
				element.setEyeButtonSelected(isVisible);
				elements.add(element);
			}
		}

		if (visibleElementsCount > 0) {
			m_ToolElement.setEyeButtonSelected(true);
		} else {
			m_ToolElement.setEyeButtonSelected(false);
		}
		// isLocked holds the lock state of the last segmented tooth visited, and the hash map
		// gives no fixed order, so the tool lock button follows an arbitrary tooth; with no
		// segmented tooth it is false.
		m_ToolElement.setLockButtonSelected(isLocked);

		// The group is added only when it has at least one element, so an empty browser has no
		// group entry at all.
		if (!elements.isEmpty()) {
			m_ElementGroups.put(groupName, elements);
		}
		updateElements(false, false);
		m_ParentUI.updateObjectBrowserSize();
	}
	/**
	 * Shows the element of the current implant in bold text
	 */
	protected void updateSelectState() {
		Iterator<ObjectSelectionElement> itrGroup;
		ObjectSelectionElement element;
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> itrGroupedElements = m_ElementGroups.entrySet().iterator();

		while(itrGroupedElements.hasNext()) {
			itrGroup = itrGroupedElements.next().getValue().iterator(); //in this case 1 group

			while (itrGroup.hasNext()) { 
				element = itrGroup.next();

				// The ID is compared after unboxing, so a null current ID leaves every row
				// non-bold instead of throwing.
				if ((m_CurrentImplantID != null) && (element.getId() == m_CurrentImplantID.intValue())) {
					element.setBoldText(true);
				} else {
					element.setBoldText(false);
				}
			}
		}
	}
	/**
	 * Activates the selected element, or deactivates it if it is already the current one
	 */
	@Override
	protected void elementSelected(int id) {
		// Clicking the row that is already current deactivates it, so a second click on the same
		// row toggles selection off.
		if ((m_CurrentImplantID != null) && (m_CurrentImplantID.intValue() == id)) {
			m_Controller.deActivateObject();
		} else { 

			//activate the surface overlay
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateSurfaceOverlay(id);

			// The view is reoriented to the new overlay only in centric mode and only when the
			// module key belongs to an explorer view.
			if (m_CentricMode && Constant3D.keyOfExplorer (m_UIKey)) {
				m_Controller.setOrientationAccordingToCurrentOverlayModel (m_UIKey, true); //ActionController
			}
		}
	}
	/**
	 * Selects the grouped elements of a checked element
	 */
	@Override
	protected void elementCheckboxSelected(int id, boolean isCheckboxSelected) {
		// Only checking a box propagates; unchecking does not clear the grouped elements, and IDs
		// outside the current surface map are ignored.
		if ( isCheckboxSelected
				&& m_Implants.containsKey(id)) {
			Iterator<ObjectSelectionElement> itrGroupedElementsKeys;
			ObjectSelectionElement element;
			Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> itrGroupedElements = m_ElementGroups.entrySet().iterator();

			while(itrGroupedElements.hasNext()) {
				itrGroupedElementsKeys = itrGroupedElements.next().getValue().iterator(); //in this case 1 group

				while (itrGroupedElementsKeys.hasNext()) {
					element = itrGroupedElementsKeys.next();

					if (id == element.getId()) {
						Iterator<ObjectSelectionElement> elements = element.getGroupedElements().iterator();

						while (elements!=null && elements.hasNext()) {
							// The loop variable is reused for grouped elements, but the outer
							// match was already made, so the outer iteration is not affected.
							element = elements.next();
							element.setSelected(isCheckboxSelected);
						}
					}
				}
			}
		}
	}
	/**
	 * Calls when the delete button for all selected element 
	 * is pressed.
	 * 
	 */
	@Override
	protected void deleteSelected() {
		Vector<Integer> selectedElements = new Vector<Integer>();
		Iterator<ObjectSelectionElement> itrGroup;
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> itrElements = m_ElementGroups.entrySet().iterator();
		ObjectSelectionElement element;

		while(itrElements.hasNext()) {
			itrGroup = itrElements.next().getValue().iterator(); //in this case 1 group

			while (itrGroup.hasNext()) { 
				element = itrGroup.next();
				if (element.isCheckboxSelected()) {
					selectedElements.add(new Integer(element.getId()));
				}
			}
		}

		// The tool checkbox is cleared only when something was actually deleted.
		if (!selectedElements.isEmpty()) {
			m_Controller.deleteSTLs(selectedElements); //ActionController
			m_ToolElement.setSelected(false);
		}
	}
	/**
	 * Calls when the delete button for a concreted element
	 * is pressed.
	 * 
	 */
	@Override
	protected void deleteElement(int id) {
		Vector<Integer> selectedElements = new Vector<Integer>();
		selectedElements.add(new Integer(id));
		m_Controller.deleteSTLs(selectedElements);
	}
	/**
	 * Changes the color of a single element
	 */
	@Override
	protected void elementColorChanged(int id, Color color) {
		Vector<Integer> selectedSTLs = new Vector<Integer>();
		selectedSTLs.add(new Integer(id));
		m_Controller.setSTLsColor(selectedSTLs, color); //ActionController
	}
	/**
	 * toggles visibility of all STLs on/off
	 */
	@Override
	protected void eyeSelected(boolean isEyeSelected) {
		// ID 0 is passed to mean all teeth instead of one surface.
		m_Controller.setTeethVisibility (0, isEyeSelected); //ActionController
	}
	/**
	 * Calls when ObjectSelectionElement toggles visibility of the current STL
	 * on/off 
	 * 
	 * @param id
	 * @param isEyeSelected
	 */
	@Override
	protected void eyeSelected(int id, boolean isEyeSelected) {
		m_Controller.setTeethVisibility (id, isEyeSelected); //ActionController
	}
	/**
	 * toggles lock of all STLs on/off
	 */
	@Override
	protected void lockSelected(boolean isLockSelected) {
		// The lock choice is stored as 1 or 0 in local setting 513 before the controller applies
		// it, then the list is rebuilt so rows pick up the new lock state.
		m_ParentUI.setLocalSettingValue(513, isLockSelected ? 1 : 0);

		m_Controller.lockSegmentedTooth(isLockSelected);

		updateTooth();
	}
	/**
	 * changes the color of all selected elements
	 * 
	 * @param color
	 */
	@Override
	protected void colorOfSelectedChanged(Color color) {
		Vector<Integer> selectedElements = new Vector<Integer>();
		Iterator<ObjectSelectionElement> itrGroup;
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> itrElements = m_ElementGroups.entrySet().iterator();
		ObjectSelectionElement element;

		while(itrElements.hasNext()) {
			itrGroup = itrElements.next().getValue().iterator(); //in this case 1 group

			while (itrGroup.hasNext()) { 
				element = itrGroup.next();
				// Both top-level rows and their grouped sub-elements are collected, so a checked
				// element in either place gets the new color.
				if (element.isCheckboxSelected()) {
					selectedElements.add(new Integer(element.getId()));
				}
				Iterator<ObjectSelectionElement> elements = element.getGroupedElements().iterator();

				while (elements!=null && elements.hasNext()) {
					element = elements.next();

					if (element.isCheckboxSelected()) {
						selectedElements.add(new Integer(element.getId()));
					}
				}
			}
		}

		if (!selectedElements.isEmpty()) {
			m_Controller.setSTLsColor(selectedElements, color); //ActionController
			m_ToolElement.setSelected(false);
		}
	}
	/**
	 * Shows the information dialog of a selected element
	 */
	@Override
	protected void onElementProperties(int id) {
		// The properties dialog is fetched from the parent once and reused afterwards.
		if (m_ImplantPropDlg == null) {
			m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();
		}
		// The surface is activated first so the dialog opens on the element that was clicked.
		m_Controller.activateSurfaceOverlay(id);
		m_ImplantPropDlg.setVisible(true);
	}
	@Override
	protected void on2D(int id) {
	}

	@Override
	protected void on3D(int id) {
	}
	/**
	 * This function was implemented from the interface ModelChangeListener
	 * and should be called from ActionController
	 * 
	 * @param modelChangeEvent
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent modelChangeEvent) {

		// Every model change is ignored until a mode event with ID 31 turns the generation state
		// on, so before that the list keeps whatever it last built.
		if (m_GenerationState == false) {
			return;
		}

		switch (modelChangeEvent.getID()) {
		// These events replace the whole surface map, so the list is rebuilt before the current
		// implant is read and marked bold.
		case ModelChangeEvent3D.STL_IMPLANT_MODEL_CHANGED:
		case ModelChangeEvent3D.STL_LOCK_STATE_CHANGED:
		case ModelChangeEvent3D.TOOTH_VISIBILITY_CHANGED: {
			PlanController controller = (PlanController)modelChangeEvent.getSource();
			m_Implants = controller.getSTLImplants();
			// Alignment is offered only when more than one surface is present; the map can also
			// include surfaces that are not segmented teeth.
			m_ToolElement.setAlignButtonEnabled(m_Implants.size() > 1);
			updateTooth();
			CImplant implant = controller.getCurrentImplant();
			if (implant == null) {
				m_CurrentImplantID = null;
			} else {
				m_CurrentImplantID = new Integer(implant.getImplantId());
			}	
			updateSelectState( );
		}
		break;
		// These events change only the current implant, so the existing rows are kept and only
		// bold text is updated.
		case ModelChangeEvent.IMPLANT_FOCUS_CHANGED:
		case ModelChangeEvent.MODEL_FOCUS_LOST: {

			CImplant implant = ((PlanController)modelChangeEvent.getSource()).getCurrentImplant();
			if (implant == null) {
				m_CurrentImplantID = null;
			} else {
				m_CurrentImplantID = new Integer(implant.getImplantId());
			}
			updateSelectState();
		}
		break;
		case ModelChangeEvent3D.REGENERATE: {

			// This event applies only when it carries this browser's module key; events for other
			// modules are ignored.
			if (modelChangeEvent.getModuleKey().equals (m_UIKey)) {
				PlanController planController = (PlanController)modelChangeEvent.getSource();

				m_Implants = planController.getSTLImplants();//get updated the segmented Tooth and the rest
				m_ToolElement.setAlignButtonEnabled (m_Implants.size() > 1);

				updateTooth();//Important to display the new element in the list

				CImplant implant = planController.getCurrentImplant();
				if (implant == null) {
					m_CurrentImplantID = null;
				} else {
					m_CurrentImplantID = new Integer(implant.getImplantId());
				}	
				updateSelectState();
			}
		}
		}
	}
	/**
	 * This function was implemented from the interface ActionModeChangeListener
	 * and should be called from ActionController
	 * 
	 * @param event the mode change event; the generation mode and the
	 * centric session mode are handled
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		int key = event.getID();
		boolean isOn = event.on();
		switch (key) {
		// Mode 93 sets centric mode, which elementSelected uses to decide on reorientation.
		case ActionModeChangeEvent.CENTRIC_VIEW_MODE: {
			m_CentricMode = isOn;
		}
		break;
		// Mode 31 opens or closes the gate checked at the top of modelChangePerformed.
		case ActionModeChangeEvent.GENERATION_STATE: {
			m_GenerationState = isOn;
		}
		break;
		}//switch
	}//actionModeChangePerformed


	@Override
	public void toolDoubleClicked() {
		// The tool panel can change height when double-clicked, so the parent recalculates the
		// browser size afterwards.
		super.toolDoubleClicked();
		m_ParentUI.updateObjectBrowserSize();
	}
}
