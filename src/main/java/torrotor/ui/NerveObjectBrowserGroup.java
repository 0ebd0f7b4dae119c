package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.PlanController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

/**
 * Object browser group listing the nerves of the plan: a row per nerve with its name, diameter and
 * colour. Clicking a row activates the nerve; the tool row shows or hides all nerves, deletes or
 * recolours the checked ones. The list follows the plan controller's model events.
 */
public class NerveObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener {

	private AbstractUI m_ParentUI;
	private ActionController m_Controller;
	private HashMap<Integer, SplineModel> m_Nerves;
	/**
	 * Id of the nerve shown in bold; null while no nerve has focus.
	 */
	private Integer m_CurrentId = null;

	/**
	 * @param controller action controller of the module
	 * @param parentUI UI the group is shown in
	 * @param uiKey key of that UI
	 * @param maxWidth width of the rows
	 */
	public NerveObjectBrowserGroup(ActionController controller, AbstractUI parentUI, String uiKey, int maxWidth) {
		super(parentUI.getDialogOwner(), maxWidth, Color.WHITE);
		m_Controller = controller;
		m_ParentUI = parentUI;
		m_UIKey = uiKey;
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}

	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		m_ToolElement.createToolPanel(ResImg3D.L_NERVES);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	/**
	 * Rebuilds the rows from the nerve map; null clears them.
	 */
	public void updateNerves(HashMap<Integer, SplineModel> nerves) {
		m_Nerves = nerves;
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		// A null or empty map leaves no group, so every row disappears.
		if (m_Nerves != null && !m_Nerves.isEmpty()) {
			Vector<ObjectSelectionElement> elements = new Vector<ObjectSelectionElement>();
			// Rows come in the HashMap's iteration order, which need not follow the ids.
			for (SplineModel nerve : m_Nerves.values()) {
				ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
				element.showDeleteButton(true);
				element.showPropertiesButton(true);
				String name = nerve.getName();
				// A blank name falls back to the nerve label and id, e.g. " 3" appended for id 3.
				if (name == null || name.trim().length() == 0)
					name = ResImg3D.L_NERVE + " " + nerve.getId();
				element.setTooltipText(name + " (" + nerve.getDiameter_mm() + " mm)");
				element.createBasicElementPanel(nerve.getId(), name, nerve.getColor());
				elements.add(element);
			}
			m_ElementGroups.put(ResImg3D.L_NERVES, elements);
		}
		updateElements(true, false);
		// The rows are new, so the bold state is applied again.
		updateSelectState();
		m_ParentUI.updateObjectBrowserSize();
	}

	/**
	 * Shows the current nerve's row in bold.
	 */
	protected void updateSelectState() {
		for (Vector<ObjectSelectionElement> elements : m_ElementGroups.values()) {
			for (ObjectSelectionElement element : elements)
				element.setBoldText(m_CurrentId != null && element.getId() == m_CurrentId.intValue());
		}
	}

	private Vector<Integer> getCheckedIds() {
		Vector<Integer> ids = new Vector<Integer>();
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			for (ObjectSelectionElement element : entry.getValue()) {
				if (element.isCheckboxSelected())
					ids.add(Integer.valueOf(element.getId()));
			}
		}
		return ids;
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent e) {
		// Only the plan controller can supply the nerves and the current id read below.
		if (!(e.getSource() instanceof PlanController))
			return;
		PlanController plan = (PlanController) e.getSource();
		int id = e.getID();
		if (id == ModelChangeEvent3D.NERVE_MODEL_CHANGED) {
			updateNerves(plan.getNerves());
		} else if (id == ModelChangeEvent3D.NERVE_FOCUS_CHANGED) {
			// A focus change only moves the bold text; the rows are not rebuilt.
			m_CurrentId = Integer.valueOf(plan.getCurrentId());
			updateSelectState();
		} else if (id == ModelChangeEvent.MODEL_FOCUS_LOST) {
			m_CurrentId = null;
			updateSelectState();
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent event) {
		// Keeps the tool row's eye in step when nerves are shown or hidden elsewhere.
		if (event.getID() == ActionModeChangeEvent.SHOW_NERVES)
			m_ToolElement.setEyeButtonSelected(event.on());
	}

	@Override
	protected void elementSelected(int id) {
		m_Controller.activateNerve(id);
	}

	@Override
	protected void onElementProperties(int id) {
		// openNerveDialog receives no id, so the nerve is activated first.
		m_Controller.activateNerve(id);
		m_Controller.openNerveDialog(m_UIKey);
	}

	@Override
	protected void deleteElement(int id) {
		m_Controller.deleteNerve(id);
	}

	@Override
	protected void deleteSelected() {
		Vector<Integer> ids = getCheckedIds();
		// Nothing is deleted when no row is checked, but the tool checkbox is still cleared.
		if (!ids.isEmpty())
			m_Controller.deleteNerves(ids);
		m_ToolElement.setSelected(false);
	}

	@Override
	protected void eyeSelected(boolean selected) {
		m_Controller.showNerves(selected);
	}

	@Override
	protected void elementColorChanged(int id, Color color) {
		Vector<Integer> ids = new Vector<Integer>();
		ids.add(Integer.valueOf(id));
		// A single row's colour goes through the list setter with one id.
		m_Controller.setNervesColor(ids, color);
	}

	@Override
	protected void colorOfSelectedChanged(Color color) {
		Vector<Integer> ids = getCheckedIds();
		if (!ids.isEmpty())
			m_Controller.setNervesColor(ids, color);
		m_ToolElement.setSelected(false);
	}

	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
		m_ParentUI.updateObjectBrowserSize();
	}
}
