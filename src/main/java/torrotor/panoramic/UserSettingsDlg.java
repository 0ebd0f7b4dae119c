/*
 * Builds a settings dialog from five tabs (general, explorer, panoramic, implant or cross-section,
 * TMJ) and moves overlay preference values between those tabs and the ImageController's stored
 * settings, using fixed integer keys. Each tab is given this dialog. The dialog offers
 * slider-building helpers and pass-through getters and setters that forward to the
 * ImageController. loadLocalSettingsValues fills the tabs after construction, and onOK writes
 * their values back, deselects the registered source buttons and disposes the dialog. A glass-pane
 * press, moving the dialog or closing the window disposes the tabs' grid dialogs and hides the
 * glass pane.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.implant.UserSettingsImplantsTab;
import torrotor.implant.UserSettingsTMJTab;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.IconSlider;

public class UserSettingsDlg extends RxDialog {
	/**
	 * Identifiers passed to IconSlider as its first argument; AXIAL_DISTANCE through
	 * CROSS_SEC_WIDTH are the ones createPlaneSliceEditorPanel assigns, so a receiver can tell
	 * which plane and measure a slider belongs to.
	 */
	public static final int AXIAL_DISTANCE = 1;
	public static final int AXIAL_THICKNESS = 2;
	public static final int SAGITTAL_DISTANCE = 3;
	public static final int SAGITTAL_THICKNESS = 4;
	public static final int CORONAL_DISTANCE = 5;
	public static final int CORONAL_THICKNESS = 6;
	public static final int PANORAMIC_DISTANCE = 7;
	public static final int PANORAMIC_THICKNESS = 8;
	public static final int CROSS_SEC_DISTANCE = 9;
	public static final int CROSS_SEC_THICKNESS = 10;
	public static final int CROSS_SEC_WIDTH = 11;
	public static final int SAFETY_AREA_IMPLANT_TO_IMPLANT = 12;
	public static final int EXTENSION_LENGTH = 13;
	public static final int EXTENSION_DIAMETER = 14;
	public static final int SAFETY_AREA_IMPLANT_TO_NERVE = 15;
	public static final int WINDOW = 16;
	public static final int LEVEL = 17;
	public static final int SHARPEN = 18;
	public static final int GRID_SIZE = 16;
	
	
	public static final int SLIDER_BUTTON_GAP = 10;
	public static final int SLIDER_PANEL_HEIGHT = 190;
	/**
	 * Fixed slider width applied by createSlider to every horizontal slider it builds.
	 */
	public static final int SLIDER_WIDTH = 190;
	
	private JTabbedPane m_TabbedPane;
	
	private JFrame m_FrameParent;
	private ActionController m_Controller;
	/**
	 * Toggle buttons registered through addSourceButton; each one is deselected when OK is pressed
	 * or the window is closed.
	 */
	private Vector <JToggleButton> m_SourceButtons = new Vector<JToggleButton>();
	private ImageController m_ImageController;	
	private UserSettingsExplorerTab m_UserSettingsExplorer;
	private UserSettingsPanoramicTab m_UserSettingsPanoramic;
	private UserSettingsImplantsTab m_UserSettingsImplant;
	private UserSettingsTMJTab m_UserSettingsTMJ;
	private UserSettingsGeneral m_UserSettingsGeneral;
	/**
	 * The dialog's glass pane cast to JPanel; it is shown through setGlassPanelVisible, and while
	 * it is visible a mouse press on it disposes the grid dialogs and hides it again.
	 */
	protected JPanel m_GlassPanel;	
	private boolean m_ImplantEnabled = false;
	
	/**
	 * The fields must be assigned before createGUI runs, because createGUI reads m_ImplantEnabled
	 * and hands the frame and controller to every tab.
	 */
	public UserSettingsDlg(JFrame frame, ActionController controller, ImageController imageController, boolean implantEnabled) {	
		super(frame, ResImg.L_DEFAULT_SETTINGS, false, true);

		m_FrameParent = frame;
		m_Controller = controller;		
		m_ImageController = imageController;
		m_ImplantEnabled = implantEnabled;
		createGUI();
	}
	
	public void addSourceButton(JToggleButton button) {
		// Vector.contains compares with equals, so registering the same button twice stores it
		// once and it is deselected once.
		if(!m_SourceButtons.contains(button)) {
			m_SourceButtons.add(button);
		}
	}
	
	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * The tabs are added in a fixed order (general, E, P, C, T), and setTabSelected relies on that
	 * order. Reordering the adds here means changing its index mapping too.
	 */
	public void createGUI() {
		m_TabbedPane = new JTabbedPane(); 
		
		// general 
		m_UserSettingsGeneral = new UserSettingsGeneral(this, m_FrameParent, m_Controller);
		m_TabbedPane.add(ResImg3D.L_GENERAL, m_UserSettingsGeneral.getPanel());
		
		// explorer tab
		m_UserSettingsExplorer = new UserSettingsExplorerTab(this, m_FrameParent, m_Controller, "E");
		m_TabbedPane.add(ResImg3D.L_EXPLORER, m_UserSettingsExplorer.getPanel());
			
		// panoramic tab
		m_UserSettingsPanoramic = new UserSettingsPanoramicTab(this, m_FrameParent, m_Controller, "P");
		m_TabbedPane.add(ResImg3D.L_PANORAMIC, m_UserSettingsPanoramic.getPanel());
		
		// cross sectional tab
		m_UserSettingsImplant = new UserSettingsImplantsTab(this, m_FrameParent, m_Controller, "C", m_ImplantEnabled);
		// The same implant tab class is used either way; only its title and the flag it receives
		// change with m_ImplantEnabled.
		m_TabbedPane.add(m_ImplantEnabled ? ResImg.L_IMPLANT : ResImg3D.L_CROSS_SECTION, m_UserSettingsImplant.getPanel());
		
		// temporo mandibular joint tab
		m_UserSettingsTMJ = new UserSettingsTMJTab(this, m_FrameParent, m_Controller, "T");
		m_TabbedPane.add(ResImg3D.L_TMJ, m_UserSettingsTMJ.getPanel());

		// layout with a single close button
		getContentPane().add(m_TabbedPane);
		// Cancel is hidden and OK is relabelled, so the dialog shows a single button.
		addOkCancelPanel();
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		pack();
		
		// glass panel
		m_GlassPanel = (JPanel)getGlassPane();
		m_GlassPanel.addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent evt){
				disposeGridDialogs();
				setGlassPanelVisible(false);
			}
		});
		
		// Only schedules the load; the tabs receive their stored values after the current event
		// finishes, not before the constructor returns.
		loadLocalSettingsValues();
		
		
		// Grid dialogs are not moved along with this dialog; they are disposed whenever it moves.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent evt) {
				disposeGridDialogs();
				setGlassPanelVisible(false);
			}			
		});
		
		// Closing through the window frame writes no overlay values, unlike onOK. It only
		// dismisses the grid dialogs, hides the glass pane and deselects the source buttons.
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				disposeGridDialogs();
				setGlassPanelVisible(false);
				unselectSourceButton();
			}
		});
	}

	/**
	 * Assumes createGUI has already built all four view tabs; the general tab has no grid dialog
	 * and is not touched.
	 */
	private void disposeGridDialogs() {
		m_UserSettingsExplorer.disposeGridDialog();
		m_UserSettingsPanoramic.disposeGridDialog();
		m_UserSettingsImplant.disposeGridDialog();
		m_UserSettingsTMJ.disposeGridDialog();
	}
	
	public void setGlassPanelVisible(boolean bVisible){
		m_GlassPanel.setVisible(bVisible);
	}
	
	
	/**
	 * Widens the content pane so the title fits. Calling pack first makes the window displayable,
	 * which lets getGraphics return a usable Graphics. For example, a title measuring 300 px gives
	 * 350; if the content pane is only 320 wide, its minimum, maximum, preferred and current sizes
	 * are all set to 350 by its minimum height.
	 */
	public void setDefaultSize() {
		pack();	
		
		Container container = getContentPane();
		String strTitle = getTitle();
		Graphics graphics = container.getGraphics();
		FontMetrics fontMetrics = graphics.getFontMetrics();
		Rectangle2D stringBounds = fontMetrics.getStringBounds(strTitle, graphics);
		int iImageWidth = (int) stringBounds.getWidth() + 50;
		
		if(iImageWidth>container.getWidth()) {
			// The resizable flag is switched on around the forced sizes and back off; the method
			// then leaves the dialog resizable in either case.
			setResizable(true);
			Dimension min = container.getMinimumSize();
			container.setMinimumSize(new Dimension(iImageWidth, min.height));
			container.setMaximumSize(new Dimension(iImageWidth, min.height));
			container.setPreferredSize(new Dimension(iImageWidth, min.height));
			container.setSize(new Dimension(iImageWidth, min.height));			
			setResizable(false);
		}			
		
		setResizable(true);
		System.out.println("size: " + getWidth() + "," + getHeight());
	}
	
	/**
	 * Maps a tab key to its index in createGUI's order: E→1, P→2, C→3, T→4. A null or unrecognised
	 * key selects the general tab at 0.
	 */
	public void setTabSelected(String key) {
		if(key == null) 
			m_TabbedPane.setSelectedIndex(0);
		else if(key.equals("E"))
			m_TabbedPane.setSelectedIndex(1);
		else if(key.equals("P"))
			m_TabbedPane.setSelectedIndex(2);
		else if(key.equals("C"))
			m_TabbedPane.setSelectedIndex(3);
		else if(key.equals("T"))
			m_TabbedPane.setSelectedIndex(4);
		else
			m_TabbedPane.setSelectedIndex(0);
	}
	
	/**
	 * Writes each tab's overlay value under the same keys that loadLocalSettingsValues reads (16,
	 * 17, 19, 49), so both methods must change together.
	 */
	@Override
	protected void onOK() {
		System.out.println("UserSettingsDlg on Ok ");
		m_ImageController.setLocalSettingValue(16, m_UserSettingsExplorer.getOverlayPrefValues());
		m_ImageController.setLocalSettingValue(17, m_UserSettingsPanoramic.getOverlayPrefValues());
		m_ImageController.setLocalSettingValue(19, m_UserSettingsImplant.getOverlayPrefValues());
		m_ImageController.setLocalSettingValue(49, m_UserSettingsTMJ.getOverlayPrefValues());
		
		unselectSourceButton();
		dispose();
	}
	
	/**
	 * Called both from onOK and from the window-closing handler, so every registered button ends
	 * up deselected whichever way the dialog is dismissed.
	 */
	private void unselectSourceButton() {
		for(JToggleButton button : m_SourceButtons) {
			button.setSelected(false);
		}
	}
	
	public Component getPanel() {
		return m_TabbedPane;
	}

	/**
	 * Runs on the event thread via invokeLater. Each overlay value falls back to the given default
	 * (87, 1599, 50175 or 255) when nothing is stored. The value under key 506 is read straight
	 * from the controller and goes only to the explorer tab, as its second argument.
	 */
	public void loadLocalSettingsValues() { 
		
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				int iExpOverlay = getLocalSettingsValue(16, 87);
				int iPanOverlay = getLocalSettingsValue(17, 1599);
				int iImpOverlay = getLocalSettingsValue(19, 50175);
				int iTmjOverlay = getLocalSettingsValue(49, 255);
				int iLut = m_ImageController.getLocalSettingsValue(506, 0);
				
				
				m_UserSettingsExplorer.setOverlayPrefValues(iExpOverlay, iLut);
				m_UserSettingsPanoramic.setOverlayPrefValues(iPanOverlay);
				m_UserSettingsImplant.setOverlayPrefValues(iImpOverlay);
				m_UserSettingsTMJ.setOverlayPrefValues(iTmjOverlay);
			}
		});
	}
	
	/**
	 * Unlike loadLocalSettingsValues, this runs at once on the caller's thread and leaves the
	 * explorer tab and the key 506 value untouched.
	 */
	public void loadSecondaryModuleLocalSettingsValues() { 
				

		int iPanOverlay = getLocalSettingsValue(17, 1599);
		int iImpOverlay = getLocalSettingsValue(19, 50175);
		int iTmjOverlay = getLocalSettingsValue(49, 255);
			
		m_UserSettingsPanoramic.setOverlayPrefValues(iPanOverlay);
		m_UserSettingsImplant.setOverlayPrefValues(iImpOverlay);
		m_UserSettingsTMJ.setOverlayPrefValues(iTmjOverlay);
	}
	
	/**
	 * The int and double overloads are chosen by the type of the default or value argument, so a
	 * caller passing 0 rather than 0.0 reaches the int version.
	 */
	public int getLocalSettingsValue(int iKey, int iDefaultValue) {
		return m_ImageController.getLocalSettingsValue(iKey, iDefaultValue);
	}
	
	public void setLocalSettingValue(int iKey, int iValue) {
		m_ImageController.setLocalSettingValue(iKey, iValue);
	}
	
	public double getLocalSettingsValue(int iKey, double dDefaultValue) {
		return m_ImageController.getLocalSettingsValue(iKey, dDefaultValue);
	}
	
	public void setLocalSettingValue(int iKey, double dValue) {
		m_ImageController.setLocalSettingValue(iKey, dValue);
	}
	
	/**
	 * Returns whatever array the controller gives for this key; nothing is copied or checked here.
	 */
	public int[] getDefaultGridSize(String strkey) {
		return m_ImageController.getDefaultGridSize(strkey);
	}
	
	public double getSafetyDistanceImplantToImplant() {
		return m_ImageController.getSafetyDistanceImplantToImplant();
	}
	
	public double getSafetyDistanceImplantToNerve() {
		return m_ImageController.getSafetyDistanceImplantToNerve();
	}
	
	public double getImplantExtensionLength() {
		return m_ImageController.getImplantExtensionLength();
	}
	
	public double getImplantExtensionDiameter() {
		return m_ImageController.getImplantExtensionDiameter();
	}
	
	public int getDefaultWindow() {
		return m_ImageController.getDefaultWindow();
	}
	
	public int getDefaultLevel() {
		return m_ImageController.getDefaultLevel();
	}
	
	/**
	 * Pairs the new window with the controller's current level, rebuilds the lookup table and then
	 * signals the change. Nothing is stored as a default here.
	 */
	public void setDefaultWindow(int iWindow) {
		int iLevel = m_ImageController.getLevelValue();
		m_ImageController.updateLookupTable(iWindow, iLevel);
		m_ImageController.lookupTableChanged();
	}
	
	/**
	 * Mirror of setDefaultWindow: the new level is combined with the controller's current window
	 * before the table is rebuilt.
	 */
	public void setDefaultLevel(int iLevel) {
		int iWindow = m_ImageController.getWindowValue();
		m_ImageController.updateLookupTable(iWindow, iLevel);
		m_ImageController.lookupTableChanged();
	}
	
	public int getDefaultSharpen() {
		return m_ImageController.getDefaultSharpen();
	}
	
	/**
	 * lookupTableChanged is called after setSharpen so that views refresh with the new sharpening.
	 */
	public void setSharpen(int iSharpen) {
		m_ImageController.setSharpen(iSharpen);
		m_ImageController.lookupTableChanged();
	}
	
	/**
	 * The keys "PAL" and "CL" are redirected to the first key Constant3D.getSynchronizedKeys
	 * returns, so the value is stored under that key. A null key throws NullPointerException at
	 * the equals call.
	 */
	public void setDefaultDistance(int distance, String key) {
		if(key.equals("PAL") || key.equals("CL")) {
			m_ImageController.setDefaultDistanceValue(Constant3D.getSynchronizedKeys(key)[0], distance);
		}
		else {
			m_ImageController.setDefaultDistanceValue(key, distance);
		}
	}
	
	/**
	 * Same key redirection as setDefaultDistance, applied to thickness.
	 */
	public void setDefaultThickness(int thickness, String key) {
		if(key.equals("PAL") || key.equals("CL")) {
			m_ImageController.setDefaultThicknessValue(Constant3D.getSynchronizedKeys(key)[0], thickness);
		}
		else {
			m_ImageController.setDefaultThicknessValue(key, thickness);
		}
	}
	
	/**
	 * Same key redirection as setDefaultDistance, applied to width.
	 */
	public void setDefaultWidth(int width, String key) {
		if(key.equals("PAL") || key.equals("CL")) {
			m_ImageController.setDefaultWidthValue(Constant3D.getSynchronizedKeys(key)[0], width);
		}
		else {
			m_ImageController.setDefaultWidthValue(key, width);
		}
	}
	
	public void setDefaultGridSize(String key, int width, int height) {
		m_ImageController.setDefaultGridSize(key, width, height);
	}

	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}
	
	public void setRotationAroundCross(boolean b) {
	}
	
	/**
	 * Builds a titled panel of vertical sliders for one plane key. Icons are chosen by the module
	 * colour test, and slider ids and ranges by the plane test. strKey must pass one of the plane
	 * checks; otherwise sliderDistance stays null and adding its panel throws
	 * NullPointerException.
	 */
	public JPanel createPlaneSliceEditorPanel(IComponentValueReceiver receiver, String strCaption, String strKey){
		JPanel jpRootPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		jpRootPanel.setBorder(BorderFactory.createTitledBorder(strCaption));
		
		Color itemBackground = null;
		itemBackground = UIManager.getColor("Panel.background");
		
		IconSlider sliderDistance=null;
		IconSlider sliderThickness=null;
		IconSlider sliderWidth=null;
		
		ImageIcon thicknessIcon = null;
		ImageIcon distanceIcon = null;
		ImageIcon widthIcon = null;
		
		// If none of the colour tests match, every icon stays null and the sliders are built
		// without icons.
		if(Constant3D.blueModule(strKey)) {
			thicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_blue.png");
			distanceIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
		}
		else if(Constant3D.greenModule(strKey)) {
			if(Constant3D.panoramicOfThisModule(strKey, strKey))
				thicknessIcon = ResImg3D.loadIcon("i_edit_pan_thickness.png");
			else
				thicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_green.png");
			if(Constant3D.crossSecOfThisModule(strKey, strKey)) {
				distanceIcon = ResImg3D.loadIcon("i_edit_sec_dist_green.png");
				widthIcon = ResImg3D.loadIcon("i_edit_sec_width_green.png");
			}
			else
				distanceIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
		}
		else if(Constant3D.redModule(strKey)) {
			thicknessIcon = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
			
			if(Constant3D.crossSecOfThisModule(strKey, strKey)) {
				distanceIcon = ResImg3D.loadIcon("i_edit_sec_dist_red.png");
				widthIcon = ResImg3D.loadIcon("i_edit_sec_width_red.png");
			}
			else
				distanceIcon = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
		}
		
		
		// The pattern prints one decimal digit followed by a literal " mm", so 12.1 is formatted
		// as "12.1 mm".
		DecimalFormat formatP1 = new DecimalFormat("0.0 mm");
		formatP1.setMultiplier(1);
		
		// Starting values come from the controller's stored defaults for strKey. The ranges are
		// 1..121 for distance and 1..50 for thickness, except for panoramic, which uses 1..120 and
		// 1..250. Each slider gets a label scale of 0.1.
		if(Constant3D.axialOfThisModule(strKey, strKey)) {
			sliderDistance = new IconSlider(AXIAL_DISTANCE, strKey, receiver, distanceIcon, 1, 121, m_ImageController.getDefaultDistanceValue(strKey));
			sliderDistance.setValueFormat(formatP1);		
			sliderDistance.setLabelValueScale(0.1);
			sliderDistance.createVerticalPanel();
			sliderThickness = new IconSlider(AXIAL_THICKNESS, strKey, receiver, thicknessIcon, 1, 50, m_ImageController.getDefaultThicknessValue(strKey));
			sliderThickness.setValueFormat(formatP1);		
			sliderThickness.setLabelValueScale(0.1);
			sliderThickness.createVerticalPanel();
		}
		else if(Constant3D.coronalOfThisModule(strKey, strKey)) {
			sliderDistance = new IconSlider(CORONAL_DISTANCE, strKey, receiver, distanceIcon, 1, 121, m_ImageController.getDefaultDistanceValue(strKey));
			sliderDistance.setValueFormat(formatP1);		
			sliderDistance.setLabelValueScale(0.1);
			sliderDistance.createVerticalPanel();
			sliderThickness = new IconSlider(CORONAL_THICKNESS, strKey, receiver, thicknessIcon, 1, 50, m_ImageController.getDefaultThicknessValue(strKey));
			sliderThickness.setValueFormat(formatP1);		
			sliderThickness.setLabelValueScale(0.1);
			sliderThickness.createVerticalPanel();
		}
		else if(Constant3D.sagittalOfThisModule(strKey, strKey)) {
			sliderDistance = new IconSlider(SAGITTAL_DISTANCE, strKey, receiver, distanceIcon, 1, 121, m_ImageController.getDefaultDistanceValue(strKey));
			sliderDistance.setValueFormat(formatP1);		
			sliderDistance.setLabelValueScale(0.1);
			sliderDistance.createVerticalPanel();
			sliderThickness = new IconSlider(SAGITTAL_THICKNESS, strKey, receiver, thicknessIcon, 1, 50, m_ImageController.getDefaultThicknessValue(strKey));
			sliderThickness.setValueFormat(formatP1);		
			sliderThickness.setLabelValueScale(0.1);
			sliderThickness.createVerticalPanel();
		}
		else if(Constant3D.panoramicOfThisModule(strKey, strKey)) {
			sliderDistance = new IconSlider(PANORAMIC_DISTANCE, strKey, receiver, distanceIcon, 1, 120, m_ImageController.getDefaultDistanceValue(strKey));
			sliderDistance.setValueFormat(formatP1);		
			sliderDistance.setLabelValueScale(0.1);
			sliderDistance.createVerticalPanel();
			sliderThickness = new IconSlider(PANORAMIC_THICKNESS, strKey, receiver, thicknessIcon, 1, 250, m_ImageController.getDefaultThicknessValue(strKey));
			sliderThickness.setValueFormat(formatP1);		
			sliderThickness.setLabelValueScale(0.1);
			sliderThickness.createVerticalPanel();
		}
		else if(Constant3D.crossSecOfThisModule(strKey, strKey)) {
			sliderDistance = new IconSlider(CROSS_SEC_DISTANCE, strKey, receiver, distanceIcon, 1, 121, m_ImageController.getDefaultDistanceValue(strKey));
			sliderDistance.setValueFormat(formatP1);		
			sliderDistance.setLabelValueScale(0.1);
			sliderDistance.createVerticalPanel();
			sliderThickness = new IconSlider(CROSS_SEC_THICKNESS, strKey, receiver, thicknessIcon, 1, 50, m_ImageController.getDefaultThicknessValue(strKey));
			sliderThickness.setValueFormat(formatP1);		
			sliderThickness.setLabelValueScale(0.1);
			sliderThickness.createVerticalPanel();
			// Only cross-section keys that are not TMJ keys get a third slider for width, with the
			// range 10..701.
			if(!Constant3D.keyOfTMJ(strKey)) {
				sliderWidth = new IconSlider(CROSS_SEC_WIDTH, strKey, receiver, widthIcon, 10, 701, m_ImageController.getDefaultWidthValue(strKey));
				sliderWidth.setValueFormat(formatP1);		
				sliderWidth.setLabelValueScale(0.1);
				sliderWidth.createVerticalPanel();
			}
		}
		
		// Sliders are laid out left to right as distance, then width if present, then thickness.
		JPanel jpContainer = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		jpContainer.setBackground(itemBackground);
		jpContainer.add(sliderDistance.getPanel());
		if(sliderWidth != null)
			jpContainer.add(sliderWidth.getPanel());
		jpContainer.add(sliderThickness.getPanel());
		
		jpContainer.setAlignmentX(Component.CENTER_ALIGNMENT);		
		jpRootPanel.add(jpContainer);
		
		return jpRootPanel;
	} 
	
	/**
	 * Uses the same 20 px leading strut as createSliderPanel, so labels line up with the sliders
	 * below them.
	 */
	public JPanel createLabelPanel(String label){
		JPanel imageProcPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);		
		imageProcPanel.add(Box.createHorizontalStrut(20));				
		imageProcPanel.add(new JLabel(label));
		
		return imageProcPanel;
	}
	
	/**
	 * Unlike the plane sliders, these get a null key and a horizontal layout fixed at
	 * SLIDER_WIDTH. The caller's id is the only thing that tells the receiver which slider
	 * changed.
	 */
	public IconSlider createSlider( IComponentValueReceiver receiver, int id, ImageIcon icon, int iDefaultValue, int min, int max, DecimalFormat formatP1, double scale, boolean bConnectedLabel){
		IconSlider slider = null;
		slider = new IconSlider(id, null, receiver, icon, min, max, iDefaultValue);
		slider.setValueFormat(formatP1);		
		slider.setLabelValueScale(scale);
		slider.setSliderWidth(SLIDER_WIDTH);
		slider.connectLabelToSlider(bConnectedLabel);
		slider.createHorizontalPanel();
		
		return slider;
	}	
	
	/**
	 * Wraps a createSlider result in an indented row; callers get only the panel, so the
	 * IconSlider itself cannot be reached afterwards.
	 */
	public JPanel createSliderPanel( IComponentValueReceiver receiver, int id, ImageIcon icon, int iDefaultValue, int min, int max, DecimalFormat formatP1, double scale, boolean bConnectedLabel){
		JPanel sliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				
		sliderPanel.add(Box.createHorizontalStrut(20));		
		IconSlider slider = createSlider(receiver, id, icon, iDefaultValue, min, max, formatP1, scale, bConnectedLabel);
		sliderPanel.add(slider.getPanel());
		
		return sliderPanel;
	}	
}
