/*
 * Builds a settings tab for a slice viewer. It holds overlay show/hide checkboxes, a
 * rotate-around-cross option, and three plane slice editors (coronal Y, sagittal X, axial Z), each
 * with a grid-size button. Checkbox changes are folded into the bitmask m_OverlayPrefValues and
 * forwarded to the ActionController, and setOverlayPrefValues replays a saved mask back onto the
 * checkboxes and the controller. The three grid buttons share one GridSelectionDlg: a press
 * records the axis in m_CurrentModule, and the setGridSize callback reads that axis to update the
 * label, the controller and the dialog's stored defaults. Slider callbacks forward scaled values
 * and store raw defaults once dragging ends.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

public class UserSettingsExplorerTab extends ObjectSelectionGroup implements IGridSizeReceiver, IComponentValueReceiver{

    protected JPanel m_TabPanel;
    
    /**
     * One bit per checkbox id; bits 0–7 are set when the overlay is shown, bits 8–9 are stored
     * inverted, and id 10 has no bit.
     */
    private int m_OverlayPrefValues = 0;

    private ActionController m_Controller;
    private String m_UIKey;
    private Frame m_FrameParent;
    /**
     * Single dialog shared by the X, Y and Z grid buttons; which axis it serves is decided by
     * m_CurrentModule at the moment it reports back.
     */
    private GridSelectionDlg m_GridDlg;
    private UserSettingsDlg m_UserSettingsDlg;
    
	/**
	 * Axis key "X", "Y" or "Z" of the grid button that last opened the dialog; stays null until a
	 * grid button is pressed, and setGridSize relies on it being set.
	 */
	private String m_CurrentModule = null;
	private ObjectSelectionElement m_RotateAroundCrossElement;
    private JButton m_GridButtonX;
    private JButton m_GridButtonY;
    private JButton m_GridButtonZ;
    

	public UserSettingsExplorerTab(UserSettingsDlg dialog, Frame frame, ActionController ctrl, String uiKey) {
		
		super(frame, 245, null);
		
		m_UserSettingsDlg = dialog;
		m_Controller = ctrl;
		m_UIKey = uiKey;
		m_FrameParent = frame;
		
		// Runs after the fields are assigned because the layout code calls into m_UserSettingsDlg
		// and builds the grid dialog on m_FrameParent.
		createGUI();
	}

	protected int getHelpCode() {
		
		return 0;
	}

	/* (non-Javadoc)
	 * @see torrotor.ui.ObjectSelectionGroup#getColumnBackgroudColor()
	 */
	@Override
	public Color getColumnBackgroudColor() {
		
		// The column background follows the look-and-feel's standard panel color, so the element
		// list blends into the surrounding dialog.
		return UIManager.getColor("Panel.background");
	}

	public void createGUI() {

		m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		JPanel columnsPanel;

		// Must run before the settings panel is filled, since it is what creates
		// m_RotateAroundCrossElement used a few lines below.
		JPanel panel = createShowHideSettings();

		panel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OVERLAY_PREFERENCES));
		
		panel.add(Box.createRigidArea(new Dimension(0,18)));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		
		columnsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		columnsPanel.add(panel);
		
		JPanel settingsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		settingsPanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SETTINGS));

		settingsPanel.add(m_RotateAroundCrossElement.getBasePanel());
		settingsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		settingsPanel.add(Box.createVerticalGlue());
		
		columnsPanel.add(settingsPanel);
		m_TabPanel.add(columnsPanel);
		
	
		//Coronal = Y
		JPanel coronalPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, 
				ResImg3D.L_CORONAL, 
				"Y");
		
		// Created once, with this tab as the receiver of the chosen grid size and of glass-panel
		// requests.
		m_GridDlg = new GridSelectionDlg(m_FrameParent, this, null, 
				6, 4, 16);
		
		JPanel panelYGrid = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// The button label shows the stored default as first element x second element.
		int[] gridSize = m_UserSettingsDlg.getDefaultGridSize("Y");
		m_GridButtonY = new JButton(gridSize[0] + " x " + gridSize[1]);
		m_GridButtonY.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// A second click on any grid button while the dialog is open closes it and hides
				// the glass panel. Otherwise the button records its axis first, so that
				// setGridSize updates the right button, and then opens the dialog at the button's
				// screen position.
				if (m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				}
				else {
					m_CurrentModule = "Y";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton) e.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);
				}
			}
		});
		
		panelYGrid.add(m_GridButtonY);
		
		coronalPanel.add(PanelFactory.createFillerY(10));
		coronalPanel.add(panelYGrid);
		
		panelYGrid.setAlignmentX(Component.CENTER_ALIGNMENT);
		coronalPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		// Every plane panel gets the same fixed 120 by 190 size so the three columns line up.
		LayoutTools.setComponentSize(coronalPanel, 120, 190);
		
		
		//Sagittal = X
		JPanel sagittalPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, 
				ResImg3D.L_SAGITTAL, 
				"X");
	
		JPanel panelXGrid = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		gridSize = m_UserSettingsDlg.getDefaultGridSize("X");
		m_GridButtonX = new JButton(gridSize[0] + " x " + gridSize[1]);
		m_GridButtonX.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Same toggle as the coronal button, but it records axis "X".
				if (m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				}
				else {
					m_CurrentModule = "X";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton) e.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);
				}
			}
		});
		
		panelXGrid.add(m_GridButtonX);
		
		sagittalPanel.add(PanelFactory.createFillerY(10));
		sagittalPanel.add(panelXGrid);
		
		panelXGrid.setAlignmentX(Component.CENTER_ALIGNMENT);
		sagittalPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize(sagittalPanel, 120, 190);
		
		
		//Axial = Z
		JPanel axialPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, 
				ResImg3D.L_AXIAL, 
				"Z");

		JPanel panelZGrid = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		gridSize = m_UserSettingsDlg.getDefaultGridSize("Z");
		m_GridButtonZ = new JButton(gridSize[0] + " x " + gridSize[1]);
		m_GridButtonZ.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// Same toggle, recording axis "Z".
				if (m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				}
				else {
					m_CurrentModule = "Z";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton) e.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);
				}
			}
		});
		
		panelZGrid.add(m_GridButtonZ);
		
		axialPanel.add(PanelFactory.createFillerY(10));
		axialPanel.add(panelZGrid);
		
		panelZGrid.setAlignmentX(Component.CENTER_ALIGNMENT);
		axialPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize(axialPanel, 120, 190);

		
		// Panels are laid out left to right as coronal, sagittal, axial; the trailing glue takes
		// up any extra width.
		JPanel panelEditor = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		panelEditor.add(coronalPanel);
		panelEditor.add(sagittalPanel);
		panelEditor.add(axialPanel);
		panelEditor.add(Box.createHorizontalGlue());
		
		panelEditor.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		basePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));

		basePanel.add(panelEditor);
		basePanel.add(Box.createVerticalGlue());
		
		m_TabPanel.add(basePanel);
		
	}
	
	public JPanel getPanel() {
		
		return m_TabPanel;
	}
	
	/**
	 * Closes the dialog only if it is showing; unlike the button toggle, it leaves the glass panel
	 * alone.
	 */
	public void disposeGridDialog() {
		
		if (m_GridDlg.isVisible()) {
			m_GridDlg.dispose();
		}
	}

	/**
	 * Builds eight checkbox elements with ids 0–7, each checkbox-first with no color button and no
	 * panel selection. The rotate element (id 10) is configured the same way but kept out of the
	 * group, so it is placed in the settings panel instead and skipped by the loop in
	 * setOverlayPrefValues.
	 */
	private JPanel createShowHideSettings() {

		Vector<ObjectSelectionElement> elementGroup = new Vector<ObjectSelectionElement>();

		ObjectSelectionElement sel = null;

		//-- Scale
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);
		sel.createBasicElementPanel(0, 
				ResImg3D.L_RULERS, 
				Color.BLACK);

		elementGroup.add(sel);

		//-- Scale numbers
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);
		sel.createBasicElementPanel(1, 
				ResImg3D.L_VALUES, 
				Color.BLACK);
		elementGroup.add(sel);

		//Axial (Z) cursor 
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);
		sel.createBasicElementPanel(2, 
				ResImg3D.L_AXIAL_LINE, 
				Color.BLACK);
		elementGroup.add(sel);

		//Axial (Z) slices 
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);
		sel.createBasicElementPanel(
				3, 
				ResImg3D.L_SECONDARY_AXIAL_LINES, 
				Color.BLACK);
		elementGroup.add(sel);

		//Sagittal (X) cursor 
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);

		sel.createBasicElementPanel(4, 
				ResImg3D.L_SAGITTAL_LINE, 
				Color.BLACK);
		elementGroup.add(sel);

		//Sagittal (X) slices 
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);
		sel.createBasicElementPanel(
				5, 
				ResImg3D.L_SECONDARY_SAGITTAL_LINES, 
				Color.BLACK);
		elementGroup.add(sel);

		//Coronal (Y) cursor 
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);
		sel.createBasicElementPanel(6, 
				ResImg3D.L_CORONAL, 
				Color.BLACK);
		elementGroup.add(sel);
		

		//Coronal (Y) slices 
		sel = new ObjectSelectionElement(this, m_MaxWidth);
		sel.showColorButton(false);
		sel.setCheckBoxFirst(true);
		sel.allowPanelSelecting(false);
		sel.createBasicElementPanel(
				7, 
				ResImg3D.L_SECONDARY_CORONAL_LINES, 
				Color.BLACK);
		elementGroup.add(sel);

		m_RotateAroundCrossElement = new ObjectSelectionElement(this, m_MaxWidth);
		m_RotateAroundCrossElement.showColorButton(false);
		m_RotateAroundCrossElement.setCheckBoxFirst(true);
		m_RotateAroundCrossElement.allowPanelSelecting(false);
		m_RotateAroundCrossElement.createBasicElementPanel(
				10, 
				ResImg3D.L_ROTATE_AROUND_CROSS, 
				Color.BLACK);

		// The whole group is stored under one empty-string key before the inherited update and
		// sizing calls lay out the element panel.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", elementGroup);
		updateElements(false, false);
		setFullSize();
		
		return getElementPanel();
	}


	/* (non-Javadoc)
	 * @see torrotor.ui.ObjectSelectionGroup#elementCheckboxSelected(int, boolean)
	 */
	@Override
	protected void elementCheckboxSelected(int id, boolean selected) {
		
		// For ids 0–7, selecting sets the bit and deselecting clears it. For example, id 3
		// selected gives mask | 8, and deselected gives mask & (0xFFFFF ^ 8), which also drops any
		// bits above bit 19. Id 10 changes no bit and is only forwarded.
		if (id < 8) {
			
			if (selected) {
				m_OverlayPrefValues |= 1 << id;
			}
			else {
				
				// XOR
				m_OverlayPrefValues = m_OverlayPrefValues & (0xFFFFF ^ (1 << id));
			}
		}
		else if (id < 10) {
			
			// Ids 8–9 use the reverse sense: a checked box clears the bit and an unchecked box
			// sets it.
			if (selected) {
				
				// XOR
				m_OverlayPrefValues = m_OverlayPrefValues & (0xFFFFF ^ (1 << id));
			}
			else {
				m_OverlayPrefValues |= 1 << id;
			}
		}
		
		setValue(id, selected);
	}
	
	/**
	 * Maps an element id to its controller call. Ids 0 and 1 act on this tab's UI key, pairs 2/3,
	 * 4/5 and 6/7 act on axes Z, X and Y, and 10 toggles rotation. Ids 8 and 9 have no case, so
	 * nothing is sent for them.
	 */
	private void setValue(int id, boolean selected) {
		
		switch(id) {
			
			case 0:
				m_Controller.showScale(m_UIKey, selected);
				break;
			case 1:
				m_Controller.showNumbers(m_UIKey, selected);
				break;
				
			case 2:
				m_Controller.showCursor("Z", selected);
				break;
			case 3:
				m_Controller.showAllSlices("Z", selected);
				break;
			case 4:
				m_Controller.showCursor("X", selected);
				break;
			case 5:
				m_Controller.showAllSlices("X", selected);
				break;
			case 6:
				m_Controller.showCursor("Y", selected);
				break;
			case 7:
				m_Controller.showAllSlices("Y", selected);
				break;
				
			case 10:
				m_Controller.rotateAroundCross(selected);
				break;
		}
	}
	
	
	public int getOverlayPrefValues() {
		
		return m_OverlayPrefValues;
	}
	
	/**
	 * Replaces the mask and then pushes every grouped element's state to both the checkbox and the
	 * controller, so view and mask agree. For example, values 5 (binary 101) checks ids 0 and 2
	 * and unchecks ids 1 and 3–7.
	 */
	public void setOverlayPrefValues(int values, int rotateAroundCross) {
		
		m_OverlayPrefValues = values;
		
		Iterator<Map.Entry<String, Vector<ObjectSelectionElement>>> iter = m_ElementGroups.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, Vector<ObjectSelectionElement>> entry = iter.next();

			for (ObjectSelectionElement el : entry.getValue()) {
				
				int id = el.getId();

				// A bit that equals 1 << id means checked for ids below 8, and unchecked for ids
				// 8–9.
				if (id < 8) {
					
					//ids <8 = checked(true)
					boolean selected = (m_OverlayPrefValues & (1 << id)) == (1 << id);
					el.setSelected(selected);
					setValue(id, selected);
				}
				else if (id < 10) {
					
					//ids >=8 = unchecked(false)
					boolean selected = (m_OverlayPrefValues & (1 << id)) != (1 << id);
					el.setSelected(selected);
					setValue(id, selected);
				}
			}
		}
		
		// Rotation is passed separately from the mask; only the value 1 turns it on, and any other
		// value turns it off.
		boolean rotate = (rotateAroundCross == 1); //0-false, 1-true
		m_RotateAroundCrossElement.setSelected(rotate);
		setValue(10, rotate);
	}
	
	
    /* (non-Javadoc)
	 * @see torrotor.ui.ObjectSelectionGroup#colorOfSelectedChanged(java.awt.Color)
	 */
	@Override
		protected void colorOfSelectedChanged(Color color) {
		
			// EMPTY IMPLEMENTATION
		}

	/* (non-Javadoc)
	 * @see torrotor.ui.ObjectSelectionGroup#createToolPanels()
	 */
	@Override
	protected void createToolPanels() {
		
		// EMPTY IMPLEMENTATION
		
	}

	/* (non-Javadoc)
	 * @see torrotor.ui.ObjectSelectionGroup#elementSelected(int)
	 */
	@Override
	protected void elementSelected(int elementId) {
		
		// EMPTY IMPLEMENTATION
		
	}

	/* (non-Javadoc)
	 * @see torrotor.ui.ObjectSelectionGroup#elementColorChanged(int, java.awt.Color)
	 */
	@Override
	protected void elementColorChanged(int elementId, Color color) {
		
		// EMPTY IMPLEMENTATION
		
	}

	@Override
	public void setGridSize(int focusX, int focusY) {

		// A positive focusX means a size was picked. Otherwise only "Cancelled" is printed, and
		// the dialog and glass panel are left as they are.
		if (focusX > 0) {
	        
			// fx, fy and focus appear only in the log line. For example, focusX 4 and focusY 3
			// give xValue 2.0 and yValue 1.5, so fx 2, fy 1 and focus 1*4+2 = 6. With focusY 4,
			// yValue is round(2.0)-1 = 1, which gives the same focus.
			int fx = 0, fy = 0, focus = 0;
			double xValue =0, yValue =0;
	        
	        xValue = (1.0 * focusX) / 2.0;
	        if (focusY % 2 == 0) {
		        yValue = (1.0 * focusY) / 2.0;
		        yValue = Math.round(yValue) - 1;
	        }
	        else {
		        yValue = (1.0 * focusY) / 2.0;
	        }
	        fx = (int) xValue;
	        fy = (int) yValue;
	        
	        focus = (fy * focusX) + fx;
	        
			// The label is written as focusY x focusX, for example "3 x 4". An unknown axis key
			// updates no button, but the controller and the defaults below are still called.
			if (m_CurrentModule.equals("X")) {
				m_GridButtonX.setText(focusY + " x " + focusX);
			}
			else if (m_CurrentModule.equals("Y")) {
				m_GridButtonY.setText(focusY + " x " + focusX);
			}
			else if (m_CurrentModule.equals("Z")) {
				m_GridButtonZ.setText(focusY + " x " + focusX);
			}
			
			m_Controller.setGridSize(focusX, focusY, m_CurrentModule);
			m_UserSettingsDlg.setDefaultGridSize(m_CurrentModule, focusX, focusY);
	        
	        // Closes the dialog, then hides the glass panel that the grid button showed.
	        disposeGridDialog();
			m_UserSettingsDlg.setGlassPanelVisible(false);
			
	        System.out.println("Grid size " + focusX + " " + focusY + " fx " + fx + " fy " + fy + " focus " + focus + " ModuleKey: " + m_CurrentModule);		
		}
		else {
			System.out.println("Cancelled");
		}
	}

	@Override
	public void setGlassPanelVisible(boolean visible) {
	    
		// Every call hides the glass panel, whatever the argument.
		m_UserSettingsDlg.setGlassPanelVisible(false);
	}

	@Override
	public void sliderValueChanged(int sliderId, int value, boolean isSomethingBeingAdjusted, String moduleKey) {

		// Sliders report tenths, so a value of 25 reaches the controller as 2.5.
		double dValue = value * 0.1;
		// slider ids 1, 3, 5 are distances, 2, 4, 6 thicknesses
		if (sliderId == 1 ||
			sliderId == 3 ||
			sliderId == 5) {
			
			// The controller gets every intermediate value while dragging; the raw, unscaled value
			// is stored as the default only once adjustment stops. Slider ids outside 1–6 are
			// ignored.
			m_Controller.adjustDistance(dValue, isSomethingBeingAdjusted, moduleKey);
			
    		if (!isSomethingBeingAdjusted) {
    			m_UserSettingsDlg.setDefaultDistance(value, moduleKey);
    		}
		}
		else if (sliderId == 2 ||
				sliderId == 4 ||
				sliderId == 6) {
			
			m_Controller.adjustThickness(dValue, isSomethingBeingAdjusted, moduleKey);
			
			if (!isSomethingBeingAdjusted) {
				m_UserSettingsDlg.setDefaultThickness(value, moduleKey);
			}
		}

	}

}
