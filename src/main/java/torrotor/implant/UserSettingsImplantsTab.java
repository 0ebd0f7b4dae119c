package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.module.Constant3D;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.res.ResImg3D;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

/**
 * Default settings tab of the cross-sectional (implant) module: the overlays shown in its views,
 * the distance and thickness of its axial and cross-section slices, the cross-section grid and,
 * with implant planning enabled, the implant safety distances and the extension size.
 */
public class UserSettingsImplantsTab extends ObjectSelectionGroup implements IGridSizeReceiver, IComponentValueReceiver {

	/** Local setting keys of the implant values, as ImageController reads them. */
	private static final int KEY_SAFETY_IMPLANT = 507;
	private static final int KEY_SAFETY_NERVE = 508;
	private static final int KEY_EXTENSION_LENGTH = 509;
	private static final int KEY_EXTENSION_DIAMETER = 510;

	protected JPanel m_TabPanel;
	private int m_OverlayPrefValues = 0;
	private ActionController m_Controller;
	private Frame m_FrameParent;
	private UserSettingsDlg m_UserSettingsDlg;
	private GridSelectionDlg m_GridDlg;
	private JButton m_GridButtonC;
	private boolean m_ImplantEnabled;

	/**
	 * @param usDlg the settings dialog holding the tab
	 * @param parent owner of the grid dialog
	 * @param controller action controller of the module
	 * @param uiKey key of the cross-sectional UI
	 * @param implantEnabled true when implant planning is enabled: adds the implant settings
	 */
	public UserSettingsImplantsTab(UserSettingsDlg usDlg, Frame parent, ActionController controller, String uiKey, boolean implantEnabled) {
		super(parent, 245, null);
		m_UserSettingsDlg = usDlg;
		m_Controller = controller;
		m_UIKey = uiKey;
		m_FrameParent = parent;
		m_ImplantEnabled = implantEnabled;
		// Must run after the fields are set, since it reads the dialog, the frame and the implant
		// flag.
		createGUI();
	}

	@Override
	public Color getColumnBackgroudColor() {
		return UIManager.getColor("Panel.background");
	}

	/**
	 * Builds the tab: overlays, slice settings and, with implants enabled, the implant settings.
	 */
	public void createGUI() {
		m_TabPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel pnlShowHide = createShowHideSettings();
		pnlShowHide.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_OVERLAY_PREFERENCES));
		pnlShowHide.add(Box.createVerticalGlue());
		m_TabPanel.add(pnlShowHide);

		JPanel pnlA = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_AXIAL, Constant3D.CA);
		LayoutTools.setComponentSize(pnlA, 120, 190);

		JPanel pnlC = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_CROSS_SECTION, Constant3D.CC);
		m_GridDlg = new GridSelectionDlg(m_FrameParent, this, null, 11, 5, 16);
		int[] gridSize = m_UserSettingsDlg.getDefaultGridSize(Constant3D.CC);
		m_GridButtonC = new JButton(gridSize[0] + " x " + gridSize[1]);
		m_GridButtonC.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button toggles the grid dialog. The glass panel is shown while the dialog is
				// open and hidden when it closes, so the two stay in step.
				if (m_GridDlg.isVisible()) {
					m_GridDlg.dispose();
					m_UserSettingsDlg.setGlassPanelVisible(false);
				} else {
					m_UserSettingsDlg.setGlassPanelVisible(true);
					m_GridDlg.setLocation(((JButton) e.getSource()).getLocationOnScreen());
					m_GridDlg.setVisible(true);
				}
			}
		});
		JPanel pnlCButton = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		pnlCButton.add(m_GridButtonC);
		pnlC.add(PanelFactory.createFillerY(10));
		pnlC.add(pnlCButton);
		pnlCButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		LayoutTools.setComponentSize(pnlC, 180, 190);

		JPanel pnlSliceSettings = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		pnlSliceSettings.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_SLICE_SETTINGS));
		JPanel pnlPlaneSlices = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		pnlPlaneSlices.add(pnlA);
		pnlPlaneSlices.add(pnlC);
		pnlPlaneSlices.add(Box.createHorizontalGlue());
		pnlPlaneSlices.setAlignmentX(Component.CENTER_ALIGNMENT);
		pnlSliceSettings.add(pnlPlaneSlices);
		pnlSliceSettings.add(Box.createVerticalGlue());
		m_TabPanel.add(pnlSliceSettings);

		// The same flag adds overlay element 9 in createShowHideSettings.
		if (m_ImplantEnabled)
			m_TabPanel.add(createImplantSettings());
	}

	/**
	 * Sliders of the implant safety distances and extension, in tenths of a millimetre.
	 */
	private JPanel createImplantSettings() {
		JPanel pnl = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		pnl.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPLANT));
		DecimalFormat format = new DecimalFormat("0.0 mm");
		// Multiplier 1 keeps the format from scaling the value it is given.
		format.setMultiplier(1);
		pnl.add(m_UserSettingsDlg.createLabelPanel("Safety distance implant to implant"));
		// Slider positions are tenths of a millimetre, so a stored 1.5 mm starts the slider at 15.
		// sliderValueChanged turns a position back with 0.1 * value. The ranges are 0 to 10 mm
		// here and for the nerve distance, 0 to 50 mm for the extension length, and 0.1 to 10 mm
		// for the diameter.
		pnl.add(m_UserSettingsDlg.createSliderPanel(this, UserSettingsDlg.SAFETY_AREA_IMPLANT_TO_IMPLANT, null,
				(int) Math.round(m_UserSettingsDlg.getSafetyDistanceImplantToImplant() * 10), 0, 100, format, 0.1, true));
		pnl.add(m_UserSettingsDlg.createLabelPanel("Safety distance implant to nerve"));
		pnl.add(m_UserSettingsDlg.createSliderPanel(this, UserSettingsDlg.SAFETY_AREA_IMPLANT_TO_NERVE, null,
				(int) Math.round(m_UserSettingsDlg.getSafetyDistanceImplantToNerve() * 10), 0, 100, format, 0.1, true));
		pnl.add(m_UserSettingsDlg.createLabelPanel(ResImg.L_EXTENSION_LENGTH));
		pnl.add(m_UserSettingsDlg.createSliderPanel(this, UserSettingsDlg.EXTENSION_LENGTH, null,
				(int) Math.round(m_UserSettingsDlg.getImplantExtensionLength() * 10), 0, 500, format, 0.1, true));
		pnl.add(m_UserSettingsDlg.createLabelPanel(ResImg.L_DIAMETER));
		pnl.add(m_UserSettingsDlg.createSliderPanel(this, UserSettingsDlg.EXTENSION_DIAMETER, null,
				(int) Math.round(m_UserSettingsDlg.getImplantExtensionDiameter() * 10), 1, 100, format, 0.1, true));
		pnl.add(Box.createVerticalGlue());
		return pnl;
	}

	/**
	 * @return the tab's panel
	 */
	public JPanel getPanel() {
		return m_TabPanel;
	}

	/**
	 * Closes the grid dialog if it is showing; the glass panel is left to the caller.
	 */
	public void disposeGridDialog() {
		if (m_GridDlg.isVisible())
			m_GridDlg.dispose();
	}

	private void addOverlay(Vector<ObjectSelectionElement> items, int id, String name) {
		ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showColorButton(false);
		element.setCheckBoxFirst(true);
		element.allowPanelSelecting(false);
		element.createBasicElementPanel(id, name, Color.BLACK);
		items.add(element);
	}

	/**
	 * Each element id is the bit of m_OverlayPrefValues it is stored in and the case in setValue.
	 */
	private JPanel createShowHideSettings() {
		// The call order is the display order. Ids are bit positions and need not follow it (8
		// comes after 0). Ids must stay below 32 to fit the int mask. Changing an id changes the
		// meaning of saved preference values.
		Vector<ObjectSelectionElement> items = new Vector<ObjectSelectionElement>();
		addOverlay(items, 0, ResImg3D.L_RULERS);
		addOverlay(items, 8, ResImg3D.L_RULER_IN_MILLIMETERS);
		addOverlay(items, 1, ResImg3D.L_VALUES);
		addOverlay(items, 2, ResImg3D.L_AXIAL_LINE);
		addOverlay(items, 3, ResImg3D.L_PA_LINES);
		addOverlay(items, 4, ResImg3D.L_SECONDARY_PA_LINES);
		addOverlay(items, 5, ResImg3D.L_CROSS_SECTION_LINES);
		addOverlay(items, 6, ResImg3D.L_SECONDARY_CROSS_SECTION_LINES);
		addOverlay(items, 10, ResImg3D.L_TANGENT_CROSS_SEC);
		if (m_ImplantEnabled)
			addOverlay(items, 9, ResImg.L_EXTENSION_LENGTH);

		// A single group holds all elements.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", items);
		updateElements(false, false);
		setFullSize();
		return getElementPanel();
	}

	@Override
	protected void elementCheckboxSelected(int index, boolean selected) {
		// Sets or clears the bit of this element. Selecting id 8, for example, sets 256.
		if (selected)
			m_OverlayPrefValues |= (1 << index);
		else
			m_OverlayPrefValues &= ~(1 << index);
		setValue(index, selected);
	}

	/**
	 * Passes one overlay's state to the controller.
	 */
	private void setValue(int index, boolean selected) {
		// Ids without a case, such as 7, change only the mask.
		switch (index) {
		case 0:
			m_Controller.showScale(m_UIKey, selected);
			break;
		case 1:
			m_Controller.showNumbers(m_UIKey, selected);
			break;
		case 2:
			m_Controller.showAxialCursor(m_UIKey, selected);
			break;
		case 3:
			m_Controller.showPA(selected);
			break;
		case 4:
			m_Controller.showAllPA(selected);
			break;
		case 5:
			m_Controller.showSections(m_UIKey, selected);
			break;
		case 6:
			m_Controller.showAllSections(m_UIKey, selected);
			break;
		case 8:
			m_Controller.showRulersInMillimeters(m_UIKey, selected);
			break;
		case 9:
			m_Controller.showImplantExtension(m_UIKey, selected);
			break;
		case 10:
			m_Controller.showTangentCrossSection(m_UIKey, selected);
			break;
		}
	}

	/**
	 * @return the overlays shown, one bit per element id
	 */
	public int getOverlayPrefValues() {
		return m_OverlayPrefValues;
	}

	/**
	 * Checks the elements whose bits are set and passes every state to the controller.
	 */
	public void setOverlayPrefValues(int overlayPrefValues) {
		// Bits of elements not in the tab stay in the mask but are not applied: bit 9 is kept with
		// implants disabled. Every element's state goes to the controller, changed or not.
		m_OverlayPrefValues = overlayPrefValues;
		for (Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
			for (ObjectSelectionElement element : entry.getValue()) {
				int id = element.getId();
				boolean value = (m_OverlayPrefValues & (1 << id)) != 0;
				element.setSelected(value);
				setValue(id, value);
			}
		}
	}

	@Override
	protected void createToolPanels() {
	}

	@Override
	protected void elementSelected(int index) {
	}

	@Override
	protected void colorOfSelectedChanged(Color color) {
	}

	@Override
	protected void elementColorChanged(int index, Color newColor) {
	}

	/**
	 * The cross-section grid was chosen; x of zero or less means cancelled.
	 */
	public void setGridSize(int x, int y) {
		// On cancel nothing is stored, and the dialog and glass panel are left as they are.
		if (x > 0) {
			m_GridButtonC.setText(y + " x " + x);
			m_Controller.setGridSize(x, y, Constant3D.CC);
			m_UserSettingsDlg.setDefaultGridSize(Constant3D.CC, x, y);
			disposeGridDialog();
			m_UserSettingsDlg.setGlassPanelVisible(false);
		}
	}

	public void setGlassPanelVisible(boolean visible) {
		m_UserSettingsDlg.setGlassPanelVisible(false);
	}

	/**
	 * Slider values are tenths of a millimetre.
	 */
	public void sliderValueChanged(int id, int value, boolean valueIsAdjusting, String uiKey) {
		// For example, 25 becomes 2.5. Distance, thickness and width defaults are stored as the
		// raw slider value; the implant values are stored as millimetres.
		double dblValue = 0.1 * value;
		switch (id) {
		case UserSettingsDlg.CROSS_SEC_DISTANCE:
		case UserSettingsDlg.AXIAL_DISTANCE:
			m_Controller.adjustDistance(dblValue, valueIsAdjusting, uiKey);
			// Defaults are written only when adjusting ends; during a drag only the controller
			// gets the values.
			if (!valueIsAdjusting)
				m_UserSettingsDlg.setDefaultDistance(value, uiKey);
			break;
		case UserSettingsDlg.CROSS_SEC_THICKNESS:
		case UserSettingsDlg.AXIAL_THICKNESS:
			m_Controller.adjustThickness(dblValue, valueIsAdjusting, uiKey);
			if (!valueIsAdjusting)
				m_UserSettingsDlg.setDefaultThickness(value, uiKey);
			break;
		case UserSettingsDlg.CROSS_SEC_WIDTH:
			// The width goes to the controller divided by the pixel size: 20.0 with a pixel size
			// of 0.2 gives 100.
			m_Controller.adjustSectionWidth(uiKey, dblValue / m_UserSettingsDlg.getPixelSize(), valueIsAdjusting);
			if (!valueIsAdjusting)
				m_UserSettingsDlg.setDefaultWidth(value, uiKey);
			break;
		case UserSettingsDlg.SAFETY_AREA_IMPLANT_TO_IMPLANT:
			m_Controller.setSafetyDistanceImpToImp(dblValue, valueIsAdjusting);
			if (!valueIsAdjusting)
				m_UserSettingsDlg.setLocalSettingValue(KEY_SAFETY_IMPLANT, dblValue);
			break;
		case UserSettingsDlg.SAFETY_AREA_IMPLANT_TO_NERVE:
			m_Controller.setSafetyDistanceImpToNerve(dblValue, valueIsAdjusting);
			if (!valueIsAdjusting)
				m_UserSettingsDlg.setLocalSettingValue(KEY_SAFETY_NERVE, dblValue);
			break;
		case UserSettingsDlg.EXTENSION_LENGTH:
			m_Controller.setExtensionLength(dblValue, valueIsAdjusting);
			if (!valueIsAdjusting)
				m_UserSettingsDlg.setLocalSettingValue(KEY_EXTENSION_LENGTH, dblValue);
			break;
		case UserSettingsDlg.EXTENSION_DIAMETER:
			m_Controller.setExtensionDiameter(dblValue, valueIsAdjusting);
			if (!valueIsAdjusting)
				m_UserSettingsDlg.setLocalSettingValue(KEY_EXTENSION_DIAMETER, dblValue);
			break;
		}
	}
}
