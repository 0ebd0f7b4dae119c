/*
 * Keeps the object-browser list of intraoral scan overlays in step with the plan controller, and
 * sends user actions on that list back to it. The constructor registers the group for model and
 * action-mode events. Model events are ignored until a GENERATION_STATE mode event sets
 * m_GenerationState; after that, STL, lock and visibility changes reload the scan map and rebuild
 * the rows through setIOScans, updateIOScans and updateSelectState. Row clicks and the checkbox,
 * eye, lock, arrow, color and delete buttons each become controller calls keyed by the scan ids
 * used as row ids. The current scan id decides which row is bold.
 */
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

/**
 * IOScanObjectBrowserGroup
 * 
 * Class for showing STLs in object browser
 * 
 * 
 */
public class IOScanObjectBrowserGroup extends ObjectSelectionGroup implements ModelChangeListener, ActionModeChangeListener  {

	/**
	 * Supplies the dialog owner, the properties dialog and the local settings, and is asked to
	 * resize the browser after each rebuild.
	 */
	private AbstractUI m_ParentUI;
	
	private ActionController m_Controller;	
	/**
	 * Scan overlays keyed by id. The same ids become row ids, so every id-based callback maps back
	 * to an entry here. Model events replace the whole map with the controller's map.
	 */
	private HashMap<Integer, SurfaceOverlayModel> m_IOScans = new HashMap<Integer, SurfaceOverlayModel>();
	private CImplant m_CurrentIOScan = null;
	
	private DecimalFormat m_ValueFormat = new DecimalFormat("0.0");
	private ImplantPropertiesDlg m_ImplantPropDlg;	
	/**
	 * Id of the controller's current object; null means none, and then no row is drawn bold.
	 */
	private Integer m_CurrentIOscanID = null;
	/**
	 * Gate for modelChangePerformed: false from construction until a GENERATION_STATE mode event
	 * turns it on.
	 */
	private boolean m_GenerationState = false;
	/**
	 * Set directly or by CENTRIC_VIEW_MODE events, and read only in elementSelected to reorient
	 * explorer views.
	 */
	private boolean m_CentricMode = false;
	
	/**
	 * Constructor
	 */
	public IOScanObjectBrowserGroup(ActionController controller,
			AbstractUI parentUI, String title, int UIKey) {

		super(parentUI.getDialogOwner(), title, UIKey, Color.white);

		m_Controller = controller;
		m_ParentUI = parentUI;
		
		// Registering here means events can arrive as soon as the object exists, even before any
		// rows have been built.
		m_Controller.addModelChangeListener(this);
		m_Controller.addModeChangeListener(m_UIKey, this);
	}

	
	/**
	 * Set actions for centric mode
	 */
	public void setCentricMode(boolean centricMode) {
		m_CentricMode = centricMode;
	}
	
	/**
	 * Overridden to add delete, eye and lock buttons
	 */
	@Override
	protected void createToolPanels() {
		
		m_ToolElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_ToolElement.showDeleteButton(true);
		m_ToolElement.showEyeButton(true);
		// The group lock button is left out in jaw tracking modules, and updateIOScans skips
		// setting its state there to match.
		if (!Constant3D.keyOfJawTracking(m_UIKey)) {
			m_ToolElement.showLockButton(true);
		}
		m_ToolElement.createToolPanel(ResImg3D.L_IOSCAN);
		
		m_ToolPanel.add(m_ToolElement.getBasePanel());
		m_BasePanel.add(m_ToolPanel);
	}	

	
	
	/**
	 * Adds label and checkbox elements to object browser for STLs 
	 */
	public void updateIOScans() {

		// If a model event stored a null map, the existing rows are left as they are.
		if(m_IOScans == null)
			return;

		// tehdään tyhjä group
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		
		RxSettings.getGN(100, 0);
		
		String groupName = "IO-Scans";
		// Ends up holding the lock state of the last scan visited. HashMap order is not fixed, so
		// with mixed lock states the group lock button shows whichever scan comes last; it stays
		// false if there are no IO scans.
		boolean locked = false;
		int visibleCount = 0;
		
		Vector cef;
		if(m_ElementGroups.containsKey(groupName)) {
		
			cef = m_ElementGroups.get(groupName);
		}
		else
			cef = new Vector<Object>();
		
		SurfaceOverlayModel em;
		
		Iterator<Integer> io = m_IOScans.keySet().iterator();
		while(io.hasNext()) {
						
			Integer key = io.next();		
			em = m_IOScans.get(key);				
			// Overlays that are not IO scans get no row and do not count toward visibility or lock
			// state.
			if(!em.isIOScan()) {
				continue;
			}
			
			locked = em.isLocked();
			boolean visible = em.isVisible();
			
			ObjectSelectionElement osel = new ObjectSelectionElement(this, m_MaxWidth);
			osel.showPropertiesButton(true);
			osel.showEyeButton(true);

			if(visible)
				++visibleCount;

			// use vertical arrows for jawTracking module
			if (Constant3D.keyOfJawTracking(m_UIKey))
				osel.showVerticalArrowButton(true);
			
			// A locked row cannot be selected by clicking its panel and shows the lock as set.
			if (locked) {
				
				osel.allowPanelSelecting(false);
				osel.setLockState(true);
			}
			
			String text = "";
			String ioName = em.getName();
			// Row text is length x diameter to one decimal, plus the name if there is one; for
			// example 11.5 and 4.0 with name "Upper" gives "11.5 x 4.0 - Upper".
			text += m_ValueFormat.format(em.getlength_mm())+" x "+m_ValueFormat.format(em.getDisplayDiameter_mm());
			if(ioName != null && !ioName.isEmpty())
				text += " - "+ioName;
			
			osel.createBasicElementPanel(key, text, em.getColor());
			
			if (Constant3D.keyOfJawTracking(m_UIKey)) {
				
				// arrow selected when data position is 2
				osel.setVerticalArrowButtonSelected(em.getDataPosition() == 2);
			}
			
			osel.setEyeButtonSelected(visible);
			
			cef.add(osel);
		}
		// The group eye shows as on when at least one scan is visible; for example, one of three
		// visible still selects it.
		if(visibleCount > 0)
			m_ToolElement.setEyeButtonSelected(true);
		else
			m_ToolElement.setEyeButtonSelected(false);
		
		// no group lock selection in jaw tracking
		if (!Constant3D.keyOfJawTracking(m_UIKey)) {
			m_ToolElement.setLockButtonSelected(locked);
		}
		
		// remove if empty
		if(!cef.isEmpty())
			m_ElementGroups.put(groupName, cef);
	
		// draw gui
		updateElements(false, false);
		m_ParentUI.updateObjectBrowserSize();
	}

	
	/**
	 * Update selection
	 */
	protected void updateSelectState() {
		
		Iterator<Object> io;
		Vector sdef;
		ObjectSelectionElement e;
		
		Iterator<String> io2 = m_ElementGroups.keySet().iterator();
		while(io2.hasNext()) {
			
			String key = io2.next();
			sdef = (Vector)m_ElementGroups.get(key);

			io = sdef.iterator();
			while(io.hasNext()) {
				e = (ObjectSelectionElement)io.next();
				
				// Only the row whose id matches the current id is bold; every other row is reset,
				// so a null id clears all bolding.
				if(m_CurrentIOscanID != null && 
					(e.getId() == m_CurrentIOscanID.intValue()))
					e.setBoldText(true); 
				else
					e.setBoldText(false);
			}
		}
	}
	
	/**
	 * Selecting element sets it active
	 */
	@Override
	protected void elementSelected(int selId) {
		
		// Clicking the row that is already current deactivates it, so a second click toggles the
		// selection off.
		if(m_CurrentIOscanID != null && m_CurrentIOscanID.intValue() == selId)
			m_Controller.deActivateObject();
		else {
			//hide cube if it is shown
			m_Controller.setCubeEditMode(m_UIKey, false, 1000);
			m_Controller.activateSurfaceOverlay(selId);
			//set orientation when label is selected
			if (m_CentricMode && Constant3D.keyOfExplorer(m_UIKey))
				m_Controller.setOrientationAccordingToCurrentOverlayModel(m_UIKey, true);
		}
	}

	/**
	 * Selecting checkbox selects grouped elements
	 */
	@Override
	protected void elementCheckboxSelected(int selId, boolean selected) {
		
		// Unchecking does nothing here; checking a scan row also checks every element grouped
		// under it.
		if(selected) {
			
			if(m_IOScans.containsKey(selId)) {
				
				Iterator<String> io = m_ElementGroups.keySet().iterator();
				while(io.hasNext()) {
					
					String key = io.next();
					Vector<ObjectSelectionElement> cmp = m_ElementGroups.get(key);
					Iterator<ObjectSelectionElement> io2 = cmp.iterator();
								
					while(io2.hasNext()) {
						ObjectSelectionElement e = io2.next();
						if(selId == e.getId()) {
							
							Iterator<ObjectSelectionElement> io3 = e.getGroupedElements().iterator();
							while(io3.hasNext()) {
								e = io3.next();
								e.setSelected(selected);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Delete selected objects
	 */
	@Override
	protected void deleteSelected() {
		
		// Only top-level checked rows are collected here; grouped elements are not, unlike in
		// colorOfSelectedChanged. With nothing checked, no controller call is made.
		Vector<Integer> delItems = new Vector<Integer>();
		Iterator<String> io = m_ElementGroups.keySet().iterator();
		while(io.hasNext()) {	
			String key = io.next();
			Vector<ObjectSelectionElement> items = m_ElementGroups.get(key);
			Iterator<ObjectSelectionElement> io2 = items.iterator();
			while(io2.hasNext()) {
				ObjectSelectionElement e = io2.next();
				if(e.isCheckboxSelected()) {
					delItems.add(new Integer(e.getId()));
				}
			}
		}
		if(!delItems.isEmpty()) {
			m_Controller.deleteSTLs(delItems);
			// Clears the group tool selection once the deletion has been sent.
			m_ToolElement.setSelected(false);
		}
	}

	/**
	 * Delete id
	 */
	@Override
	protected void deleteElement(int id) {
		Vector<Integer> delItems = new Vector<Integer>();
		delItems.add(new Integer(id));
		m_Controller.deleteSTLs(delItems);
	}

	/**
	 * Sets new color for element
	 */
	@Override
	protected void elementColorChanged(int id, Color color) {
		Vector<Integer> items = new Vector<Integer>();
		items.add(new Integer(id));
		m_Controller.setSTLsColor(items, color);
	}

	/**
	 * Show stls
	 */
	@Override
	protected void eyeSelected(boolean selected) {
		// The group-level eye passes scan id 0 to the controller, while the per-scan overload
		// below passes the row's id.
		m_Controller.setIOScanVisibility(0, selected);
	}
	
	/**
	 * Show/hide selected scan
	 */
	@Override
	protected void eyeSelected(int scanID, boolean selected) {
		m_Controller.setIOScanVisibility(scanID, selected);
	}
	
	/**
	 * Set selected ioscan to top/bottom
	 */
	@Override
	protected void verticalArrowSelected(int selId, boolean selected) {
		
		// Selected maps to data position 2 and unselected to 1; updateIOScans reads position 2
		// back as a selected arrow.
		int pos = (selected ? 2 : 1);		
		m_Controller.setDataPosition(selId, pos);
	}
	
	/**
	 * Lock stl change/add 
	 */
	@Override
	protected void lockSelected(boolean selected) {
		
		// Stores the lock state as 1 or 0 in the parent's local settings before passing it to the
		// controller.
		m_ParentUI.setLocalSettingValue(505, (selected ? 1 : 0));
		m_Controller.lockIOScan(selected);
	}
	
	/**
	 * Set selected color to all selected items 
	 */
	@Override
	protected void colorOfSelectedChanged(Color color) {
		
		Vector<Integer> items = new Vector<Integer>();
		
		Vector<ObjectSelectionElement> cef;
		Iterator<String> io = m_ElementGroups.keySet().iterator();
		while(io.hasNext()) {
			
			cef = m_ElementGroups.get(io.next());
			
			// collect checked elements and their grouped elements
			Iterator<ObjectSelectionElement> io2 = cef.iterator();
			while(io2.hasNext()) {
				ObjectSelectionElement e = io2.next();
				if(e.isCheckboxSelected()) 
					items.add(new Integer(e.getId()));
	
				// Checked grouped elements are collected as well, even when their parent row is
				// not checked.
				Iterator<ObjectSelectionElement> io3 = e.getGroupedElements().iterator();
				while(io3.hasNext()) {
					e = io3.next();
					if(e.isCheckboxSelected()) 
						items.add(new Integer(e.getId()));
				}
			}
		}
		if(!items.isEmpty()) {
			m_Controller.setSTLsColor(items, color);
			m_ToolElement.setSelected(false);
		}
	}

	
	/**
	 * Show properties dialog for the element
	 */
	@Override
	protected void onElementProperties(int index) {
		// The dialog is fetched from the parent once and then reused.
		if(m_ImplantPropDlg == null)
			m_ImplantPropDlg = m_ParentUI.getImplantPropertiesDialog();
		// Activating the overlay first makes it the current object when the dialog opens.
		m_Controller.activateSurfaceOverlay(index);
		m_ImplantPropDlg.setVisible(true);
	}
	
	/*
	 * Not implemented
	 */
	@Override
	protected void on2D(int index) {
	}

	@Override
	protected void on3D(int index) {
	}
	
	/**
	 * ModelChanged from controller
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent e) {
		
		int eid = e.getID();
		
		// Every event is dropped until generation state is on, including focus events, so bolding
		// can lag until the next rebuild.
		if(!m_GenerationState) {
			return;
		}

		switch(eid) {
			case ModelChangeEvent3D.STL_IMPLANT_MODEL_CHANGED:
			case ModelChangeEvent3D.STL_LOCK_STATE_CHANGED:
			case ModelChangeEvent3D.IOSCAN_VISIBILITY_CHANGED:
	
				// The event source is assumed to be a PlanController; any other source would throw
				// ClassCastException.
				PlanController ctr = (PlanController)e.getSource();
				m_IOScans = ctr.getSTLImplants();
				m_CurrentIOScan = ctr.getCurrentSurfaceOverlay();
			
				setIOScans(m_IOScans, m_CurrentIOScan);
					
				break;
				
			// get current implant id
			case ModelChangeEvent.IMPLANT_FOCUS_CHANGED:
			case ModelChangeEvent.MODEL_FOCUS_LOST:
				ctr = (PlanController)e.getSource();
				CImplant cim = ctr.getCurrentImplant();
				if(cim == null)
					m_CurrentIOscanID = null;
				else
					m_CurrentIOscanID = new Integer(cim.getImplantId());
				
				updateSelectState();
				break;
			
			case ModelChangeEvent3D.REGENERATE:
				// Regeneration for other modules is ignored.
				if(e.getModuleKey().equals(m_UIKey)) {
					ctr = (PlanController)e.getSource();
					
					m_IOScans = ctr.getSTLImplants();
					m_CurrentIOScan = ctr.getCurrentImplant();
				
					setIOScans(m_IOScans, m_CurrentIOScan);					
				}
				break;				

		}
	}
	
	/**
	 * Set stls
	 */
	public void setIOScans(HashMap<Integer, SurfaceOverlayModel> scans, CImplant current) {

		// Alignment is enabled only when the stored map holds at least two overlays.
		m_ToolElement.setAlignButtonEnabled(m_IOScans.size() > 1 ? true : false); 

		// Rows are rebuilt before the current id is set, because updateSelectState walks the newly
		// built rows.
		updateIOScans();
		
		if(current == null)
			m_CurrentIOscanID = null;
		else
			m_CurrentIOscanID = new Integer(current.getImplantId());
		
		updateSelectState();
	}
	

	/**
	 * If action mode changes
	 */
	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent e) {

		int mode = e.getID();
		boolean on = e.on();

		// Any other mode id is ignored.
		if(mode == ActionModeChangeEvent.GENERATION_STATE)
			m_GenerationState = on;
		else if(mode == ActionModeChangeEvent.CENTRIC_VIEW_MODE)
			m_CentricMode = on;
	}

	@Override
	public void toolDoubleClicked() {
		// The parent resizes after the superclass handles the double click, so the size reflects
		// the resulting layout.
		super.toolDoubleClicked();
		
		// update layout
		m_ParentUI.updateObjectBrowserSize();
	}
	
}
