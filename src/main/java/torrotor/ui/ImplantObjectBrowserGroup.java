/*
 * Lists a plan's implants and their abutments in an object-browser panel, and turns clicks in that
 * panel into calls on the action controller. The panel is rebuilt from the controller's implant
 * map when model-change events arrive, but only while the generation-state flag is on. Each
 * implant row groups a label element and, when the implant has an abutment, an abutment row and an
 * abutment label. Abutment elements are keyed by the negated abutment id, so every handler can
 * tell them from implants by sign and flips the sign back before calling the controller. The
 * current implant id decides which rows are bold, and the collision flags decide which rows show
 * an alert.
 */
package torrotor.ui;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;

import javax.swing.JOptionPane;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModelChangeEvent3D;
import torrotor.implant.AbutmentModel;
import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.types.RxSettings;

import sellemex.types.CImplant;
import sellemex.types.ToothMask;

public class ImplantObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener,
		ActionModeChangeListener {

	private AbstractUI m_ParentUI;

	private String m_UIKey;

	private ActionController m_Controller;

	/**
	 * Maps implant id to model; implant rows use the same id as their element key. Each relevant
	 * event replaces the whole map with the controller's map rather than merging into it.
	 */
	private HashMap<Integer, ImplantModel> m_Implants = new HashMap<Integer, ImplantModel>();

	private ImplantPropertiesDlg m_ImplantPropDlg;

	/**
	 * Id of the implant the controller reports as current, or null when none is; rows whose key
	 * equals it are shown bold.
	 */
	private Integer m_CurrentImplantID = null;

	private boolean m_ImplantEnabled = false;

	private boolean m_CentricMode = false;

	/**
	 * Gates modelChangePerformed: it starts false, so model events are ignored until a
	 * GENERATION_STATE mode event turns it on.
	 */
	private boolean m_GenerationState = false;

	public ImplantObjectBrowserGroup(ActionController controller, AbstractUI parentUI, String moduleKey,
			int maxWidth, boolean enabled) {
		super(parentUI.getDialogOwner(), maxWidth, Color.WHITE);
		m_Controller = controller;
		m_ParentUI = parentUI;
		m_UIKey = moduleKey;
		m_ImplantEnabled = enabled;
		// Listeners are registered here, so events can reach this object as soon as it is built;
		// mode events are filtered by this module key.
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
		createPanel();
	}

	public void setCentricMode(boolean value) {
		m_CentricMode = value;
	}

	@Override
	protected void createToolPanels() {
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		// The align button appears only when the group was created with implants enabled.
		m_ToolElement.showAlignButton(m_ImplantEnabled);
		m_ToolElement.createToolPanel(ResImg3D.L_IMPLANTS);
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}

	public void updateImplants() {
		// The groups are always rebuilt from scratch, so rows for implants no longer in the map
		// disappear. Every implant row goes under the single "Implants" group key.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		if (m_Implants == null) {
			return;
		}

		String implantLabel;
		String abutmentLabel;
		String baseElGrpKey = "Implants";

		// When this setting is 1, crown model names are converted through ToothMask before
		// display; any other value leaves them unchanged.
		int notation = RxSettings.getGN(100, 0);

		Iterator<Integer> it = m_Implants.keySet().iterator();
		while (it.hasNext()) {
			Integer key = it.next();
			ImplantModel implant = m_Implants.get(key);
			Vector<ObjectSelectionElement> groupElements = new Vector<ObjectSelectionElement>();

			ObjectSelectionElement implantEl = new ObjectSelectionElement(this, m_MaxWidth);
			implantEl.showCheckBox(false);
			implantEl.showColorButton(false);

			String tt = "";
			String modifier = "";
			String valueString = "";

			// An implant that is realistic or has a manufacturer gets a product-line and model
			// label; any other implant gets the generic label. In both cases the label element
			// shows the dimensions, followed by " - name" when a name is set.
			if (implant.isRealistic() || implant.getManufacturer() != null) {
				valueString += implant.getDimensionsString();
				String name = implant.getName();
				if (name != null && !name.isEmpty()) {
					valueString += " - " + name;
				}

				String modelName = implant.getModel();

				if (implant.isCrown()) {
					modifier += ResImg.L_CROWN + " : ";
					if (notation == 1) {
						modelName = ToothMask.convertPermanentToothLabel(modelName, 0);
					}
				}

				implantLabel = modifier + implant.getProductLine() + " : " + modelName;
				tt = implant.getManufacturer() + " : " + implantLabel;
			} else {
				// Generic implant
				valueString += implant.getDimensionsString();
				String name = implant.getName();
				if (name != null && !name.isEmpty()) {
					valueString += " - " + name;
				}

				implantLabel = ResImg.L_GENERIC_IMPLANT;
				tt += implantLabel;
			}

			AbutmentModel abutment = null;

			// The label element reuses the implant key, so its properties button and checkbox act
			// on the implant itself.
			ObjectSelectionElement implantlabelEl = new ObjectSelectionElement(this, m_MaxWidth);
			implantlabelEl.showPropertiesButton(true);
			implantlabelEl.createBasicElementPanel(key, valueString, implant.getColor());
			implantlabelEl.setParentElement(implantEl);

			groupElements.add(implantlabelEl);

			boolean hasAbutment = implant.hasAbutment();
			if (hasAbutment) {
				valueString = "  ";
				modifier = "  ";
				abutment = implant.getAbutmentModel();
				// The key is negated so abutment elements never collide with implant keys, e.g.
				// abutment id 7 becomes element key -7.
				Integer abutmentKey = new Integer(-1 * abutment.getId());

				if (abutment.isRealistic()) {
					valueString += abutment.getDimensionsString();

					// Load properties
					String name = abutment.getName();
					if (name != null && !name.isEmpty()) {
						valueString += " - " + name;
					}
					abutmentLabel = modifier + abutment.getProductLine() + " : "
							+ abutment.getModel();
					tt = abutment.getManufacturer() + " : " + abutmentLabel;
				} else {
					valueString += abutment.getDimensionsString();

					// Load properties
					String name = abutment.getName();
					if (name != null && !name.isEmpty()) {
						valueString += " - " + name;
					}
					abutmentLabel = modifier + ResImg.L_GENERIC_ABUTMENT;
					tt = abutmentLabel;
				}

				ObjectSelectionElement abutmentEl = new ObjectSelectionElement(this,
						m_MaxWidth);
				abutmentEl.showCheckBox(false);
				abutmentEl.showColorButton(false);
				abutmentEl.createBasicElementPanel(abutmentKey, abutmentLabel,
						abutment.getColor());
				abutmentEl.setTooltipText(tt);
				abutmentEl.setParentElement(implantEl);
				groupElements.add(abutmentEl);

				ObjectSelectionElement abutmentlabelEl = new ObjectSelectionElement(
						this, m_MaxWidth);
				abutmentlabelEl.showPropertiesButton(true);
				abutmentlabelEl.createBasicElementPanel(abutmentKey, valueString,
						abutment.getColor());
				abutmentlabelEl.setParentElement(implantEl);
				groupElements.add(abutmentlabelEl);
			}

			// The grouped elements are set before the parent's own panel is created.
			implantEl.setGroupedElements(groupElements);

			implantEl.createBasicElementPanel(key, implantLabel, implant.getColor());
			implantEl.setTooltipText(tt);
			// Bold text is taken from the current id as it stands when this runs; event handlers
			// call updateSelectState afterwards to apply the newly read id.
			if (m_CurrentImplantID != null && m_CurrentImplantID.equals(key)) {
				implantEl.setBoldText(true);
			}
			if (implant.isImplantCollisionDetected() || implant.isNerveCollisionDetected()) {
				implantEl.setAlertState(true);
			}

			Vector<ObjectSelectionElement> elVec;
			if (m_ElementGroups.containsKey(baseElGrpKey)) {
				elVec = m_ElementGroups.get(baseElGrpKey);
			} else {
				elVec = new Vector<ObjectSelectionElement>();
				m_ElementGroups.put(baseElGrpKey, elVec);
			}
			elVec.add(implantEl);
		}
		// Refreshes the displayed elements, then lets the parent UI resize the browser to fit the
		// new row count.
		updateElements(false, false);
		m_ParentUI.updateObjectBrowserSize();
	}

	@Override
	protected void elementSelected(int ID) {
		int id = ID;
		// The sign is dropped, so an abutment element with key -7 activates id 7.
		if (id < 0) {
			id *= -1;
		}
		// Clicking the current implant again deactivates it, which makes a click act as a toggle.
		if (m_CurrentImplantID != null && m_CurrentImplantID == id) {
			m_Controller.deActivateObject();
		} else {
			// Cube edit mode is switched off before the new implant is activated.
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateImplant(id);
			// Only in centric mode and for an explorer module key is the view reoriented to the
			// newly active model.
			if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey)) {
				m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
			}
		}
	}

	@Override
	protected void elementCheckboxSelected(int ID, boolean on) {
		// Propagation happens only when checking a box, and only for implant keys: checking an
		// implant row checks all of its grouped elements, while unchecking leaves them as they
		// are.
		if (on && m_Implants.containsKey(new Integer(ID))) {
			// Select related element
			Iterator<Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Vector<ObjectSelectionElement>> entry = it.next();
				Vector<ObjectSelectionElement> elVec = entry.getValue();
				for (ObjectSelectionElement el : elVec) {
					if (ID == el.getId()) {
						for (ObjectSelectionElement subEl : el.getGroupedElements()) {
							subEl.setSelected(on);
						}
					}
				}
			}
		}
	}

	/**
	 * Only top-level rows are visited, so grouped label and abutment elements never receive bold
	 * text here.
	 */
	protected void updateSelectState() {
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups
				.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Vector<ObjectSelectionElement>> entry = it.next();
			Vector<ObjectSelectionElement> elVec = entry.getValue();
			for (ObjectSelectionElement el : elVec) {
				if (m_CurrentImplantID != null
						&& el.getId() == m_CurrentImplantID.intValue()) {
					el.setBoldText(true);
				} else {
					el.setBoldText(false);
				}
			}
		}
	}

	/**
	 * Rows whose key is not in the implant map keep their current alert state; the rest show an
	 * alert when either the implant or the nerve collision flag is set.
	 */
	protected void updateAlertState() {
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups
				.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Vector<ObjectSelectionElement>> entry = it.next();
			Vector<ObjectSelectionElement> elVec = entry.getValue();
			Iterator<ObjectSelectionElement> elS = elVec.iterator();
			while (elS.hasNext()) {
				ObjectSelectionElement el = elS.next();
				ImplantModel implant = m_Implants.get(new Integer(el.getId()));
				if (implant != null) {
					if (implant.isImplantCollisionDetected()
							|| implant.isNerveCollisionDetected()) {
						el.setAlertState(true);
					} else {
						el.setAlertState(false);
					}
				}
			}
		}
	}

	@Override
	protected void deleteSelected() {
		// Only grouped elements are scanned, so the top-level row's own checkbox does not cause a
		// deletion. A checked key of -7 deletes abutment 7, and a checked key of 7 deletes implant
		// 7.
		Vector<Integer> iVec = new Vector<Integer>();
		Vector<Integer> aVec = new Vector<Integer>();
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups
				.entrySet().iterator();
		// Collect checked implants and abutments
		while (it.hasNext()) {
			Entry<String, Vector<ObjectSelectionElement>> entry = it.next();
			Iterator<ObjectSelectionElement> elS = entry.getValue().iterator();
			while (elS.hasNext()) {
				ObjectSelectionElement el = elS.next();
				for (ObjectSelectionElement element : el.getGroupedElements()) {
					if (element.isCheckboxSelected()) {
						int id = element.getId();
						if (id < 0) {
							aVec.add(new Integer(-1 * id));
						} else {
							iVec.add(new Integer(id));
						}
					}
				}
			}
		}
		// Implants are deleted before abutments, and the tool element is unchecked after each
		// batch that is not empty.
		if (!iVec.isEmpty()) {
			m_Controller.deleteImplantsWithId(iVec);
			m_ToolElement.setSelected(false);
		}
		if (!aVec.isEmpty()) {
			m_Controller.deleteAbutmentsWithId(aVec);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void alignSelected() {
		// Collects top-level rows with any checked box, keeping positive ids only; these are
		// aligned to the current implant.
		Vector<Integer> iVec = new Vector<Integer>();
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups
				.entrySet().iterator();
		// Collect checked implants
		while (it.hasNext()) {
			Entry<String, Vector<ObjectSelectionElement>> entry = it.next();
			Iterator<ObjectSelectionElement> elS = entry.getValue().iterator();
			while (elS.hasNext()) {
				ObjectSelectionElement el = elS.next();
				if (el.isAnyCheckboxSelected()) {
					int id = el.getId();
					if (id > 0) {
						iVec.add(new Integer(id));
					}
				}
			}
		}
		// Without a checked implant or a current implant there is nothing to align to, so an
		// advice message is shown instead.
		if (!iVec.isEmpty() && m_CurrentImplantID != null) {
			if (!iVec.isEmpty()) {
				m_Controller.alignImplants(iVec, m_CurrentImplantID, false);
				m_ToolElement.setSelected(false);
			}
		} else {
			JOptionPane.showMessageDialog(m_ParentUI.getDialogOwner(),
					ResImg3D.MSG_IMPLANT_ALIGN_ADVICE,
					ResImg3D.L_IMPLANT_ALIGNMENT, JOptionPane.INFORMATION_MESSAGE);
		}
	}

	@Override
	protected void deleteElement(int ID) {
		// The sign of the key selects whether to delete an abutment or an implant, e.g. -3 deletes
		// abutment 3.
		Vector<Integer> dVec = new Vector<Integer>();
		if (ID < 0) {
			dVec.add(new Integer(-1 * ID));
			m_Controller.deleteAbutmentsWithId(dVec);
		} else {
			dVec.add(new Integer(ID));
			m_Controller.deleteImplantsWithId(dVec);
		}
	}

	@Override
	protected void elementColorChanged(int ID, Color c) {
		// The sign routes the color change in the same way, to abutments for negative keys and to
		// implants otherwise.
		Vector<Integer> vec = new Vector<Integer>();
		if (ID < 0) {
			vec.add(new Integer(-1 * ID));
			m_Controller.setAbutmentsColor(vec, c);
		} else {
			vec.add(new Integer(ID));
			m_Controller.setImplantsColor(vec, c);
		}
	}

	@Override
	protected void eyeSelected(boolean select) {
		m_Controller.showImplants(select);

	}

	@Override
	protected void colorOfSelectedChanged(Color c) {

		// Unlike deleteSelected, this checks both the top-level row and its grouped elements. An
		// implant whose row and label are both checked is therefore added twice.
		Vector<Integer> itemVector = new Vector<Integer>();
		Vector<Integer> abutmentVec = new Vector<Integer>();

		Iterator<Entry<String, Vector<ObjectSelectionElement>>> it = m_ElementGroups
				.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Vector<ObjectSelectionElement>> entry = it.next();
			Iterator<ObjectSelectionElement> elS = entry.getValue().iterator();
			while (elS.hasNext()) {
				ObjectSelectionElement el = elS.next();
				if (el.isCheckboxSelected()) {
					int id = el.getId();
					if (id < 0) {
						abutmentVec.add(new Integer(-1 * id));
					} else {
						itemVector.add(new Integer(id));
					}
				}
				for (ObjectSelectionElement element : el.getGroupedElements()) {
					if (element.isCheckboxSelected()) {
						int id = element.getId();
						if (id < 0) {
							abutmentVec.add(new Integer(-1 * id));
						} else {
							itemVector.add(new Integer(id));
						}
					}
				}
			}
		}

		if (!itemVector.isEmpty()) {
			m_Controller.setImplantsColor(itemVector, c);
			m_ToolElement.setSelected(false);
		}
		if (!abutmentVec.isEmpty()) {
			m_Controller.setAbutmentsColor(abutmentVec, c);
			m_ToolElement.setSelected(false);
		}
	}

	@Override
	protected void onElementProperties(int ID) {
		// The properties dialog is fetched once from the parent UI and reused on later calls.
		if (m_ImplantPropDlg == null) {
			m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();
		}
		// Abutment keys activate the id with its sign flipped and open tab 1; implant keys open
		// tab 0.
		if (ID < 0) {
			m_Controller.activateImplant(-1 * ID);
			m_ImplantPropDlg.setSelectedTab(1);
		} else {
			m_Controller.activateImplant(ID);
			m_ImplantPropDlg.setSelectedTab(0);
		}
		m_ImplantPropDlg.setVisible(true);
	}

	@Override
	protected void on2D(int ID) {
	}

	@Override
	protected void on3D(int ID) {
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent mce) {
		// Every branch casts the event source to PlanController, so events from any other source
		// type would fail here.
		if (!m_GenerationState) {
			return;
		}
		int eventID = mce.getID();
		switch (eventID) {
			case ModelChangeEvent.IMPLANT_MODEL_CHANGED:
				Object o = mce.getSource();
				m_Implants = ((PlanController) o).getImplants();
				// Alignment needs a reference implant and at least one other, so the button is
				// enabled only when there are two or more implants.
				m_ToolElement.setAlignButtonEnabled(m_Implants.size() > 1);
				updateImplants();
				// The current implant is read after the rebuild, and updateSelectState then moves
				// the bold text to match it.
				CImplant i = ((PlanController) o).getCurrentImplant();
				if (i == null) {
					m_CurrentImplantID = null;
				} else {
					m_CurrentImplantID = new Integer(i.getImplantId());
				}
				updateSelectState();
				break;
			// Collision changes only refresh the alert state; the rows are not rebuilt.
			case ModelChangeEvent3D.IMPLANT_COLLISION_STATE_CHANGED:
			case ModelChangeEvent3D.NERVE_COLLISION_STATE_CHANGED:
				o = mce.getSource();
				m_Implants = ((PlanController) o).getImplants();
				updateAlertState();
				break;
			// Focus changes only update the current id and the bold text.
			case ModelChangeEvent.IMPLANT_FOCUS_CHANGED:
			case ModelChangeEvent.MODEL_FOCUS_LOST:
				o = mce.getSource();
				// Update selection state of elements
				i = ((PlanController) o).getCurrentImplant();
				if (i == null) {
					m_CurrentImplantID = null;
				} else {
					m_CurrentImplantID = new Integer(i.getImplantId());
				}
				updateSelectState();
				break;
			case ModelChangeEvent3D.REGENERATE:
				// Same module key?
				String moduleKey = mce.getModuleKey();
				// Regeneration events for other modules are ignored, so each browser rebuilds only
				// for its own module key.
				if (moduleKey.equals(m_UIKey)) {
					o = mce.getSource();
					m_Implants = ((PlanController) o).getImplants();
					m_ToolElement.setAlignButtonEnabled(m_Implants.size() > 1);
					updateImplants();
					i = ((PlanController) o).getCurrentImplant();
					if (i == null) {
						m_CurrentImplantID = null;
					} else {
						m_CurrentImplantID = new Integer(i.getImplantId());
					}
					updateSelectState();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent ae) {
		// SHOW_IMPLANTS mirrors the event's on flag in the eye button, GENERATION_STATE opens or
		// closes the gate on model events, and CENTRIC_VIEW_MODE sets the mode used by
		// elementSelected.
		int type = ae.getID();
		boolean on = ae.on();

		switch (type) {
			case ActionModeChangeEvent.SHOW_IMPLANTS:
				m_ToolElement.setEyeButtonSelected(on);
				break;
			case ActionModeChangeEvent.GENERATION_STATE:
				m_GenerationState = on;
				break;
			case ActionModeChangeEvent.CENTRIC_VIEW_MODE:
				m_CentricMode = on;
				break;
			default:
				break;
		}
	}

	@Override
	public void toolDoubleClicked() {
		super.toolDoubleClicked();
		// The browser is resized after the base-class handling of the double click.
		m_ParentUI.updateObjectBrowserSize();
	}
}
