/*
 * Builds the panoramic tab of the user settings dialog and turns its choices into calls on the
 * ActionController. createGUI stacks two titled sections: a column of overlay checkboxes, and
 * three slice editor panels (sagittal "PS", axial "PA", panoramic "PP"), each with a grid-size
 * button that opens a GridSelectionDlg. Checkbox clicks come back through elementCheckboxSelected,
 * which updates the m_OverlayPrefValues bitmask and forwards the choice to setValue. The grid
 * dialog calls back setGridSize, and the slice panels call back sliderValueChanged. The module key
 * stored when a grid button is pressed tells setGridSize which button and module to update.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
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

public class UserSettingsPanoramicTab extends ObjectSelectionGroup implements IGridSizeReceiver, IComponentValueReceiver   {
	protected JPanel m_TabPanel;
	
	/**
	 * Bitmask of overlay visibility where bit n (value 1 << n) belongs to element id n. Starts at
	 * 0 and is read with the inverted sense for ids 6, 7, 8, 12 and 13, as the checks below show.
	 */
	private int m_OverlayPrefValues = 0;
	private ActionController m_Controller;
	private String m_UIKey;
	private Frame m_FrameParent;
	private UserSettingsDlg m_UserSettingsDlg;
	private GridSelectionDlg m_PlaneGridDlg;
	private GridSelectionDlg m_PanoramicGridDlg;
	/**
	 * Null until a grid button is first pressed. setGridSize calls equals on it, so a grid size
	 * callback must follow a button press.
	 */
	private String m_CurrentModule = null;
	private JButton m_GridButtonS;
	private JButton m_GridButtonA;
	private JButton m_GridButtonP;

	
	/**
	 * Builds the whole GUI here, so dlg_ must already be able to create slice editor panels and
	 * return default grid sizes for "PS", "PA" and "PP".
	 */
	public UserSettingsPanoramicTab(UserSettingsDlg dlg_, Frame frmParent_, ActionController ctrl_,String uiKey_) {
		super( frmParent_ , 245 , null);
		m_UserSettingsDlg = dlg_;
		m_Controller = ctrl_;
		m_UIKey = uiKey_;
		m_FrameParent =  frmParent_;
		createGUI();
	}
	
	

	@Override
	public Color getColumnBackgroudColor() {
		return UIManager.getColor("Panel.background");
	}
	
	protected int getHelpCode() {
		return 0;
	}
	
	public void createGUI() {
		
		
		m_TabPanel = PanelFactory.createEmptyPanel( 0 );
		
		
		JPanel pnlOverlays = createShowHideSettings(true);
		pnlOverlays.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OVERLAY_PREFERENCES));
		pnlOverlays.add(Box.createVerticalGlue());

		m_TabPanel.add(pnlOverlays);
		
		// Passes this tab as the receiver, so slider changes from the panel arrive in
		// sliderValueChanged tagged with "PS".
		JPanel pnlS = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_SAGITTAL, "PS");
		
		// The sagittal and axial buttons both toggle this one dialog, and m_CurrentModule tells
		// setGridSize which of them opened it.
		m_PlaneGridDlg = new GridSelectionDlg(m_FrameParent,this, null, 4,4,16 );
		JPanel pnlSGrid = PanelFactory.createEmptyPanel( 0 );
		int [] size_ = m_UserSettingsDlg.getDefaultGridSize("PS");
		m_GridButtonS = new JButton(size_[0]+" x "+size_[1]);
		// Pressing the button again while the dialog is open closes it and hides the glass panel.
		// Otherwise the glass panel is shown and the dialog opens at the button's screen position.
		m_GridButtonS.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_PlaneGridDlg.isVisible()) {
					m_PlaneGridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				} else {
					// Set before the dialog is shown, so the later setGridSize callback is applied
					// to the sagittal module.
					m_CurrentModule = "PS";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_PlaneGridDlg.setLocation(((JButton)(e.getSource())).getLocationOnScreen());
					m_PlaneGridDlg.setVisible(true);
				} 
			}
		});
		pnlSGrid.add(m_GridButtonS);
		pnlS.add(PanelFactory.createFillerY(10));
		pnlS.add(pnlSGrid);
		pnlSGrid.setAlignmentX( JLabel.CENTER_ALIGNMENT );
		pnlS.setAlignmentX( JLabel.CENTER_ALIGNMENT );


		LayoutTools.setComponentSize(pnlS, 120, 190);
		JPanel pnlA = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_AXIAL, "PA");
		JPanel pnlAGrid = PanelFactory.createEmptyPanel( 0 );
		int [] sizeA = m_UserSettingsDlg.getDefaultGridSize("PA");
		m_GridButtonA = new JButton(sizeA[0]+" x "+sizeA[1]);
		m_GridButtonA.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_PlaneGridDlg.isVisible()) {
					m_PlaneGridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				} else {
					m_CurrentModule = "PA";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_PlaneGridDlg.setLocation(((JButton)(e.getSource())).getLocationOnScreen());
					m_PlaneGridDlg.setVisible(true);
				} 
			}
		});
		pnlAGrid.add(m_GridButtonA);
		pnlA.add(PanelFactory.createFillerY(10));
		pnlA.add(pnlAGrid);
		pnlAGrid.setAlignmentX( JLabel.CENTER_ALIGNMENT );
		pnlA.setAlignmentX( JLabel.CENTER_ALIGNMENT );
		
		LayoutTools.setComponentSize(pnlA, 120, 190);
		JPanel pnlP = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_PANORAMIC, "PP");


		// The panoramic module has its own dialog, so its open state is separate from the one
		// shared by sagittal and axial.
		m_PanoramicGridDlg = new GridSelectionDlg(m_FrameParent,this, null, 4,3,16 );
		JPanel pnlPGrid = PanelFactory.createEmptyPanel( 0 );
		int [] sizeP = m_UserSettingsDlg.getDefaultGridSize("PP");
		m_GridButtonP = new JButton(sizeP[0]+" x "+sizeP[1]);
		m_GridButtonP.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if (m_PanoramicGridDlg.isVisible()) {
					m_PanoramicGridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				} else {
					m_CurrentModule = "PP";
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_PanoramicGridDlg.setLocation(((JButton)(e.getSource())).getLocationOnScreen());
					m_PanoramicGridDlg.setVisible(true);
				} 
			}
		});
		pnlPGrid.add(m_GridButtonP);
		pnlP.add(PanelFactory.createFillerY(10));
		pnlP.add(pnlPGrid);
		pnlPGrid.setAlignmentX( JLabel.CENTER_ALIGNMENT );
		pnlP.setAlignmentX( JLabel.CENTER_ALIGNMENT );

	
		LayoutTools.setComponentSize(pnlP, 120, 190);
		JPanel pnlSettings = PanelFactory.createEmptyPanel( 1 );
		pnlSettings.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));
		JPanel pnlSettingsLine = PanelFactory.createEmptyPanel( 0 );
		pnlSettingsLine.add(pnlS);
		pnlSettingsLine.add(pnlA);
		pnlSettingsLine.add(pnlP);
		pnlSettingsLine.add(Box.createHorizontalGlue());
		pnlSettingsLine.setAlignmentX( JLabel.CENTER_ALIGNMENT );

		pnlSettings.add(pnlSettingsLine);
		pnlSettings.add(Box.createVerticalGlue());
		m_TabPanel.add(pnlSettings);		
	}
	

	public JPanel getPanel() {
		return m_TabPanel;
	}
	
	/**
	 * Only disposes a dialog that is visible. It leaves the glass panel alone, so the caller must
	 * hide it.
	 */
	public void disposeGridDialog() {
		if (m_PlaneGridDlg.isVisible()) {
			m_PlaneGridDlg.dispose();
		}
		if (m_PanoramicGridDlg.isVisible()) {
			m_PanoramicGridDlg.dispose();
		}

	}
	
	/**
	 * Creates one checkbox element per overlay, with no colour button and no panel selection. The
	 * id given to createBasicElementPanel is the bit index in m_OverlayPrefValues and the case in
	 * setValue. Ids 0 to 11 are created here, in display order rather than id order.
	 */
	private JPanel createShowHideSettings(boolean allowSelect_) {
		Vector<ObjectSelectionElement>  elements_ = new Vector<ObjectSelectionElement>();

		ObjectSelectionElement el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(0,ResImg3D.L_RULERS, Color.BLACK);
		elements_.add(el);
		
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(11,ResImg3D.L_RULER_IN_MILLIMETERS, Color.BLACK);
		elements_.add(el);


		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(1,ResImg3D.L_VALUES, Color.BLACK);
		elements_.add(el);
		
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(2,ResImg3D.L_AXIAL_LINE, Color.BLACK);
		elements_.add(el);
		
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(6,ResImg3D.L_SECONDARY_AXIAL_LINES, Color.BLACK);
		elements_.add(el);
		
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(3,ResImg3D.L_SAGITTAL_LINE, Color.BLACK);
		elements_.add(el);
		
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(7,ResImg3D.L_SECONDARY_SAGITTAL_LINES, Color.BLACK);
		elements_.add(el);
	
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(4,ResImg3D.L_PANORAMIC_LINE, Color.BLACK);
		elements_.add(el);

		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(8,ResImg3D.L_SECONDARY_PANORAMIC_LINES, Color.BLACK);
		elements_.add(el);

		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(5,ResImg3D.L_PANORAMIC_CONTOUR, Color.BLACK);
		elements_.add(el);
		
		// autofocus
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(9,ResImg3D.L_PANORAMIC_AUTOFOCUS, Color.BLACK);
		elements_.add(el);
		
		// autofocus layers
		el = new ObjectSelectionElement(this, m_MaxWidth);
		el.showColorButton(false);
		el.setCheckBoxFirst(true);
		el.allowPanelSelecting(false);
		el.createBasicElementPanel(10,ResImg3D.L_PANORAMIC_AUTOFOCUS_LAYERS, Color.BLACK);
		elements_.add(el);


		
		// Replaces any earlier groups with a single group under the key "", and
		// setOverlayPrefValues later walks these elements.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", elements_ );
		updateElements(false, false);
		setFullSize();
		return getElementPanel();
	}
	
 	
	@Override
	protected void elementCheckboxSelected(int elementId, boolean selected) {
		// secondary line overlays are stored inverted: a set bit means hidden
		if (elementId==6 || elementId==7 || elementId==8 || elementId==12 || elementId==13) {
			if (selected) {
				// The mask clears the element's bit and also drops any bits from 20 upward. For id
				// 6 selected, bit 64 is cleared, meaning shown. For id 6 deselected, bit 64 is
				// set, meaning hidden.
				m_OverlayPrefValues = m_OverlayPrefValues & (0xfffff ^ (1 << elementId)) ;
			} else {
				m_OverlayPrefValues = m_OverlayPrefValues | (1 << elementId);
			}
		} else {
			if (selected) {
				// Normal sense. Selecting id 0 sets bit 1, and selecting id 11 sets bit 2048.
				m_OverlayPrefValues = m_OverlayPrefValues | (1 << elementId);
			} else {
				m_OverlayPrefValues = m_OverlayPrefValues & (0xfffff ^ (1 << elementId)) ;
			}
		}
		// The controller is updated with the checkbox state itself, not the stored bit, so the
		// inverted ids still receive true for shown.
		setValue(elementId, selected);
	}
	
	private void setValue(int id_, boolean show_) {
		// Ids without a case, such as 12 and 13, change only the bitmask and call nothing on the
		// controller.
		switch(id_) {
		case 0:
			m_Controller.showScale(m_UIKey, show_);
			break;
		case 1:
			m_Controller.showNumbers(m_UIKey, show_);
			break;
		case 2:
			m_Controller.showAxialCursor(m_UIKey, show_);
			break;
		case 3:
			m_Controller.showSagittalCursor(m_UIKey, show_);
			break;
		case 4:
			m_Controller.showPanoramicCursor(m_UIKey, show_);
			break;
		case 5:
			m_Controller.showPanoramicContour(m_UIKey, show_);
			break;
		case 6:
			// Secondary-line ids 6, 7 and 8 target fixed module keys "PA", "PS" and "PP" instead
			// of m_UIKey.
			m_Controller.showAllSlices("PA", show_);
			break;
		case 7:
			m_Controller.showAllSlices("PS", show_);
			break;
		case 8:
			m_Controller.showAllSlices("PP", show_);
			break;
		case 9:
			m_Controller.showPanoramicAutofocus(m_UIKey, show_);
			break;
		case 10:
			m_Controller.showPanoramicAutofocusLayers(m_UIKey, show_);
			break;
		case 11:
			m_Controller.showRulersInMillimeters(m_UIKey, show_);
			break;
		}
	}



	
	public int getOverlayPrefValues() {
		return m_OverlayPrefValues;
	}
	

	/**
	 * Applies a stored mask by setting each checkbox and pushing the state to the controller. With
	 * a mask of 0, the secondary lines (6, 7, 8) come out shown and every other overlay hidden.
	 * With 64, id 6 is hidden.
	 */
	public void setOverlayPrefValues(int overlayPrefValues_) {
		m_OverlayPrefValues = overlayPrefValues_;
		Set <Entry<String, Vector<ObjectSelectionElement>>> entrySet = m_ElementGroups.entrySet();
		Iterator<Entry<String, Vector<ObjectSelectionElement>>> iterator = entrySet.iterator();

		while(iterator.hasNext()) {
			Entry<String, Vector<ObjectSelectionElement>> entry = iterator.next();
			Vector<ObjectSelectionElement> vec = entry.getValue();
			Iterator<ObjectSelectionElement>  vecIterator = vec.iterator();
			while( vecIterator.hasNext()) {
				ObjectSelectionElement el = vecIterator.next();
				boolean show_;
				int elId = el.getId();
				if (elId==6 || elId==7 || elId==8 || elId==12 || elId==13) {
					// Shown only when the bit is clear. For id 7 and a mask of 0, ~0 & 128 equals
					// 128, so show_ is true.
					show_ = ((~m_OverlayPrefValues & 1 << elId) == 1 << elId);
					el.setSelected(show_);
				} else {
					show_ = (( m_OverlayPrefValues & 1 << elId) == 1 << elId);
					el.setSelected(show_);
				}
				setValue(elId, show_);
			}
		}
	}

	@Override
	protected void createToolPanels() {
		
	}

	@Override
	protected void elementSelected(int id) {
	}

	@Override
	protected void colorOfSelectedChanged(Color color) {
		
	}

	@Override
	protected void elementColorChanged(int id, Color color) {
		
	}

	
	
	@Override
	public void setGridSize(int numCol, int numRow) {
		// A non-positive column count is the dialog's cancel signal. Nothing is changed then, and
		// the glass panel stays as it was.
		if (numCol>0) {
			int fy = 0;
			// Finds a centre cell. For 4 rows and 3 columns, fy = 4/2 - 1 = 1 and fx = 1, so focus
			// = 1*3 + 1 = 4. For 3 rows, fy = 1. The focus value is only printed.
			if ((numRow%2)==0) {
				fy = (int) (1.0*numRow/2)-1;
			} else {
				fy = (int) (1.0*numRow/2);
			}
			int fx = (int) (1.0*numCol/2);
			int focus = fy*numCol+fx;
			if (m_CurrentModule.equals("PS")){
				m_GridButtonS.setText(numRow+" x "+numCol);
			} else if (m_CurrentModule.equals("PA")){
				m_GridButtonA.setText(numRow+" x "+numCol);
			} else if (m_CurrentModule.equals("PP")){
				m_GridButtonP.setText(numRow+" x "+numCol);
			}
			int [] size_ = new int[]{numCol, numRow};
			// The size goes to the live views and also becomes the module's stored default, before
			// any open dialog is closed.
			m_Controller.setGridSize(numCol, numRow, m_CurrentModule);
			m_UserSettingsDlg.setDefaultGridSize(m_CurrentModule, numCol, numRow);
			disposeGridDialog();
			m_UserSettingsDlg.setGlassPanelVisible(false);
			System.out.println("Grid size "+numCol+" "+numRow+" fx "+fx+" fy "+fy+" focus "+focus+" ModuleKey: "+m_CurrentModule);
		} else {
			System.out.println("Cancelled");
		}
	}

	@Override
	public void setGlassPanelVisible(boolean isVisible) {
		m_UserSettingsDlg.setGlassPanelVisible(false);
	}

	@Override
	public void sliderValueChanged(int componentId, int value_, boolean isAdjusting, String moduleKey) {
		// The slider's integer is taken as tenths. A value of 25 gives 2.5 to the controller,
		// while the stored default keeps the raw 25. Defaults are saved only once dragging ends
		// (isAdjusting false), and the live view updates on every step. Unlisted component ids are
		// ignored.
		double d_ = 0.1*value_;
		switch (componentId) {
		case 1:
		case 3:
		case 7:
			m_Controller.adjustDistance(d_, isAdjusting, moduleKey);
			if (!isAdjusting) {
				m_UserSettingsDlg.setDefaultDistance(value_, moduleKey);
			}
			break;
		case 2:
		case 4:
			m_Controller.adjustThickness(d_, isAdjusting, moduleKey);
			if (!isAdjusting) {
				m_UserSettingsDlg.setDefaultThickness(value_, moduleKey);
			}
			break;
		case 8:
			m_Controller.adjustPanoramaThickness(d_, isAdjusting, moduleKey);
			if (!isAdjusting) {
				m_UserSettingsDlg.setDefaultThickness(value_, moduleKey);
			}
			break;
		}
	}
	
}
