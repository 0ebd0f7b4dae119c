/*
 * Builds and drives the shared control side of the 3D image module's views: window/level/sharpen
 * sliders, rendering sliders and toggle buttons, measure and annotation tools, object browser
 * groups and collapsible control sections, all forwarding user input to the image controller, the
 * action controller and the renderer panel. Subclasses supply the UI key, views, printable panels
 * and panel positions, and most base methods route their calls by getUIKey(). Programmatic slider
 * updates detach the slider's change listener first, so values read back from storage are not
 * written again. onSave2D and onQuickshot turn rendered panel images into snapshot images on a
 * worker thread kept in m_GeneratePrintImages. The nested PanelFiFo records which control sections
 * are open and collapses the earliest opened ones when their combined height exceeds the available
 * space.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IColorReceiver;
import belsatec.ui.LineProfileDlg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ImageChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.CubeDividerDlg;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.PanoramaEditor;
import torrotor.panoramic.PrintOptions;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.panoramic.ViewSaver;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendOptions;
import torrotor.renderer.RendPreset;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import sellemex.typesg.ViewAttrib;

/**
 * This is the abstract user interface class for the module. It shares the content between
 * all user interfaces used in the module.
 */
public abstract class AbstractUI extends JPanel
        implements ActionModeChangeListener, ImageChangeListener, IColorReceiver {

    /** Specifies the rendering panel. */
    protected RendererPanelRT m_RendererPanel;
    
    /** Holds if rendering is available in this module. */  
    protected boolean m_RendereringEnabled;

    // annotation tool types
    public final static int ANGLE = 1;
    /**
     * These codes are the type argument of onMeasureMode, which maps LENGTH through SHPERE to one
     * controller mode setter each; the segmentation codes below have no branch there, so passing
     * them switches no mode but still forces the overlay button on and reorders panel 1 in the
     * FIFO.
     */
    public final static int LENGTH = 2;
    public final static int POLY_LENGTH = 3;
    public final static int TEXT = 4;
    public final static int ARROW = 5;
    public final static int RECTANGLE = 6;
    public final static int ELLIPSE = 7;
    public final static int CUBE = 8;
    public final static int SHPERE = 9;
    /**
     * No method here reacts to codes 10 to 12; they share the numbering so that callers can use a
     * single integer space for all tool types.
     */
    public final static int JAW_TRACKING_MARKER_SELECTION = 10;
    public final static int JAW_TRACKING_SEGMENTATION = 11;
    public final static int LEVELSET_SEGMENTATION = 12;

    /** Holds the central panel. */
    protected JSplitPane m_CenterPanel;

    /** Holds the upper panel. */
    protected JSplitPane m_UpperPanel;

    /** Holds the lower panel. */
    protected JSplitPane m_LowerPanel;

    /** Keeps track of opened panels to close the panel that was opened first if too many are open. */
    protected PanelFiFo m_PanelFiFo;

    /** Holds the divider size. */
    protected int m_DividerSize = 10;

    /** Holds the width of the control panel. */
    protected int m_ControlPanelWidth = 280;

    /** Holds the width of the elements in the control panel. */
    protected int m_ControlElementWidth = m_ControlPanelWidth - 3;

    // ADJUST SLIDERS

    /** Specifies the slider to adjust the level. */
    protected final JSlider m_LevelSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);

    /** Specifies the slider to adjust the window. */
    protected final JSlider m_WindowSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);

    
    /** Specifies the slider to sharpen the image */
    protected final JSlider m_SharpenSlider = new JSlider(JSlider.HORIZONTAL, -10, 10, 0);
    
    /** Shows the level value. */
    protected final JLabel m_LevelLabel = new JLabel("4095");

    /** Shows the window value. */
    protected final JLabel m_WindowLabel = new JLabel("4095");
    
    /** Shows the sharpen value. */
    protected final JLabel m_SharpenLabel = new JLabel("0");

    // 3D SLIDERS

    /** Specifies the slider to adjust the brightness of the renderer. */
    protected final JSlider m_RendBrightnessSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);

    /** Specifies the slider to adjust the contrast of the renderer. */
    protected final JSlider m_RendContrastSlider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);

    /** Shows the value of the renderer brightness. */
    protected final JLabel m_RendBrightnessLabel = new JLabel("4095");

    /** Shows the value of the renderer contrast. */
    protected final JLabel m_RendContrastLabel = new JLabel("4095");

    /** Shows the value of the rendering threshold. */
    protected final JLabel m_RendThresholdLabel = new JLabel("400");

    /**
     * Second threshold label, starting at "400" like the rendering threshold label; nothing in
     * this class writes to it.
     */
    protected final JLabel m_Threshold2Label = new JLabel("400");

    /** Shows the current transparency. */
    protected final JLabel m_TransparencyLabel = new JLabel("10");

    /** Specifies the slider to adjust the threshold of the renderer. */
    protected JSlider m_RendThresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 4095, 4095);

    /**
     * Its range changes with the settings combo: 0..10 for hard tissue and panoramic settings,
     * 0..100 for soft tissue, where the value is a percent. createRendCntlPanel replaces this
     * initial instance with a new slider before any listener is attached to it.
     */
    protected JSlider m_RendTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, 6);

    /** Combo for resampling options */
    protected JComboBox m_ComboResample;
    /** Action for resampling combo */
    protected Action m_ResamplingAction;

    /** Change listener for rendering slider */
    protected ChangeListener m_RendThresholdSliderChangeListener;

    /** Change listener for rendering transparency slider */
    protected ChangeListener m_RendTransparencySliderChangeListener;

    /** Change listener for rendering brightness slider */
    protected ChangeListener m_RendBrightnessSliderChangeListener;

    /** Change listener for rendering contrast slider */
    protected ChangeListener m_RendContrastSliderChangeListener;

    // BUTTONS
    protected LinkedList<AbstractButton> m_ExclusiveButtons = new LinkedList<AbstractButton>();

    /** Holds the control panel. */
    protected JPanel m_ControlPanel;

    /** Holds the buttons for the rendering planes.*/
    protected JToggleButton m_ButtonXPlane, m_ButtonYPlane, m_ButtonZPlane, m_ButtonXYZPlane;

    /** Holds the button for enhanced depth mode. */
    protected JToggleButton m_DistanceBlurButton;

    /** Holds the button for auto levels mode. */
    protected JToggleButton m_AutoLevelsButton;

    /**
     * Toggles renderer smoothing; created in createRendButtonPanel with its initial state read
     * from the renderer.
     */
    protected JToggleButton m_SmoothingButton;

    /** Holds the button for pseudo mode. */
    protected JToggleButton m_PseudoButton;

    /** Holds the button for annoatation overlay in rendering.*/
    protected JToggleButton m_RendAnnoOverlayButton;

    /** Holds the button for perspective projection mode. */
    protected JToggleButton m_PerspectiveButton;

    /** Holds the button for box in the renderer. */
    protected JToggleButton m_ShowVBoxButton;

    /** Holds the button for rendering. */
    protected JToggleButton m_ShowRendButton;

    /** Holds the button for UserSettingsDlg*/
    protected JToggleButton m_UserSettingsDlgButton;

    /** Holds the button for the cube divider dialog. */
    protected JToggleButton m_CubeRangeDlgButton;

    /** Holds the button for the histogram dialog. (2D) */
    protected JToggleButton m_HistogramDlgButton;

    /** Holds the button for the histogram dialog for rendering. (3D) */
    protected JToggleButton m_RendHistogramDlgButton;

    /** Holds the button for showing overlays. */
    protected JToggleButton m_ShowOverlaysButton;

    /** Specifies the button for the overlay dialog. */
    protected JButton m_CreateOverlayButton;

    /** Specifies the button for the overlay dialog. */
    protected JToggleButton m_OverlayDlgButton;

    /** Holds the button for taking measurements. */
    protected JToggleButton m_ButtonMeasureLength, m_ButtonMeasureLengthPopup, m_ButtonMeasurePolyLength;

    /** Holds the button for taking measurements. */
    protected JToggleButton m_ButtonMeasureAngle;

    /** Holds the buttons for drawing annotations. */
    protected JToggleButton m_DrawTextButton, m_DrawArrowButton, m_DrawRectButton, m_DrawEllipseButton;

    /** Holds the button for tooth segmentation. */
    protected JToggleButton m_ToothSegmentationButton;

    /** Holds the buttons for drawing cubes and spheres. */
    protected JToggleButton m_DrawCubeButton, m_DrawShpereButton;

    /** Holds the button for locking the IO scan. */
    protected JToggleButton m_LockIOSButton;

    /** Holds the button to change the light direction in rendering. */
    protected JToggleButton m_RendLightDirButton;

    /** Holds the button for edit cube mode.*/
    protected JToggleButton m_EditCubeButton;

    /**
     * Enables the soft-tissue overlay by setting its enabled flag to 1 or 0; setRendTransparency
     * only writes a soft-tissue transparency while this button is selected, and
     * updateRendButtonStates re-derives its state from the overlay.
     */
    protected JToggleButton m_RendSoftTissueButton;

    /**
     * Selected exactly when the soft-tissue overlay is enabled and has type 3; selecting it sets
     * type 3 and enables the overlay, deselecting sets type 0 and leaves the enabled flag as it
     * was.
     */
    protected JToggleButton m_RendOutlineButton;

    /**
     * Opens a color chooser with this panel as receiver, so the chosen color arrives through
     * setColor; the button clears its own selection once setVisible returns.
     */
    protected JToggleButton m_RendColorButton;

    /** Holds the button for showing the overlays.*/
    protected JToggleButton m_ButtonShowOLns;

    /** Holds the button for zoom mode. */
    protected JToggleButton m_ButtonZoom;

    /** Holds the button for deleting the selected annotation. */
    protected JButton m_ButtonDeleteAnno;

    // MAIN REFERENCES
    /** Holds the Owner. */
    protected JFrame m_DialogOwner;

    /** Specifies the image controller. */
    public ImageController m_ImageController;

    /** Specifies the action controller. */
    public ActionController m_Controller;

    /** Specifies the plan controller. */
    protected PlanController m_PlanController;

    /** Specifies the main module. */
    protected Img3DModule m_Img3DModule;
    /**
     * Orientation of each view; index 0 is the main one, used by getOrientation and
     * createRadiologyView, so the array must not be empty.
     */
    protected CubeOrientation[] m_Orientations;
    /**
     * Change listeners for the three adjust sliders; setWindow, setLevel and setSharpen remove
     * them around programmatic value changes and add them back afterwards, so a null here only
     * means nothing was registered.
     */
    protected ChangeListener m_WindowSliderChangeListener;
    protected ChangeListener m_LevelSliderChangeListener;
    protected ChangeListener m_SharpenSliderChangeListener;

    // DIALOGS
    /** Specifies the View Save dialog. */
    protected ViewSaveDlg m_ViewSaveDlg;

    /** Dialog for cube divider annotations. */
    protected CubeDividerDlg m_CubeDividerDlg;

    /** Dialog for C-MPR and panoramic in floating window. */
    protected FloatingDlg m_FloatingDlg;

    /** Dialog to adjust the levels of the raw radiology view. */
    protected Levels3dDlg m_HistogramDlg;

    /** Dialog to adjust the rendering levels. */
    protected Levels3dDlg m_RendHistogramDlg;
    
    /** Holds the positions for the panels. */
    protected int m_MinCenterLocation, m_MaxCenterLocation, m_MinUpperLocation, m_MaxUpperLocation, m_MinLowerLocation, m_MaxLowerLocation;
    /**
     * Previous divider positions, where -1 marks that none was stored; m_PrevLowerLocation is left
     * at its default of 0.
     */
    protected int m_PrevCenterLocation = -1, m_PrevUpperLocation = -1, m_PrevLowerLocation;

    /** Actions for maximizing and restoring. */
    protected Action m_ActionMaxR, m_ActionRestore;

    // FORMATTING
    /** Holds the decimal format. */
    protected DecimalFormat m_DecimalFormat;

    /** Holds the two digit format. */
    protected NumberFormat m_TwoDigitFormat;

    /** Holds the expand icons. */
    protected Icon m_DownIcon, m_UpIcon;

    /** Keeps track of the first visit. */
    protected boolean m_FirstVisit = true;

    /** Keeps track of the maximized mode. */
    protected boolean m_IsMaximized = false;

    /** Keeps track of the current model. */
    protected Model2D m_CurrentModel2D = null;

    /** Holds if an object was selected and placed. */
    protected boolean m_Selected = false;

    /** Resize the panel adapter. */
    protected ResizeAdapter m_CenterPanelSizeAdapter;

    /** Specifies the profile dialog. */
    protected LineProfileDlg m_LineProfDlg;

    /** Specifies the UserSettings dialog. */
    protected UserSettingsDlg m_UserSettingsDlg;

    /** Holds the panel with the controls to adjust the slices. */
    protected JPanel m_AdjustPanel;

    /** Holds the label for the adjust mode panel. */
    protected JPanel m_AdjustLabelPanel;

    /** Holds the rendering panel. */
    protected JPanel m_RendPanel;

    /** Holds the label for the rendering panel. */
    protected JPanel m_RendLabelPanel;

    /** Holds the annotations panel. */
    protected JPanel m_AnnotationsPanel;

    /** Holds the label for the tools panel. */
    protected JPanel m_ToolsLabelPanel;

    /** Holds the labels panel. */
    protected JPanel m_AnnotationPanel;

    /** Holds the label for the labels panel. */
    protected JPanel m_AnnotationLabelPanel;

    /** Holds the object browser panel. */
    protected JPanel m_ObjectBrowserPanel;

    /** Holds the label for the object browser panel. */
    protected JPanel m_ObjectBrowserLabelPanel;

    /** Holds the view panel. */
    protected JPanel m_ViewPanel;

    /** Holds the label for the view panel. */
    protected JPanel m_ViewLabelPanel;

    /** Holds the proface panel. */
    protected JPanel m_ProfacePanel;

    /** Holds the label for the proface panel. */
    protected JPanel m_ProfaceLabelPanel;

    /** Holds the last mode for EDIT_CUBE_MODE. */
    protected boolean m_PrevCubeEditMode = false;

    /** popup for selecting render modes */
    protected JPopupMenu m_RenderModePopup;

    /** Panel for the combo box used for selecting the rendering type. */
    protected JPanel m_RendSettingsSelectionPanel;

    /** Combo Box for selecting the rendering settings used. */
    protected JComboBox m_RendSettingsSelectionCombo;

    /** Allow collection of views to be deleted together */
    protected Vector<String> m_DeleteAllCollection = new Vector<String>();

    /** Pixel size of data in mm */
    protected double m_PixelSize = 0.16;

    /**
     * Read once in the constructor from the KEY_B_IS_VIEWER property.
     */
    protected boolean m_IsViewer = false;

    // Object Browsers

    /** Browse annotations group */
    protected AnnotationObjectBrowserGroup m_AnnotationObjBGrp;

    /** Browse Views */
    protected ViewObjectBrowserGroup m_ViewObjBGrp;

    /** All ProFaces */
    protected ProfaceObjectBrowserGroup m_ProfaceObjGrp;

    /** All nerves */
    protected NerveObjectBrowserGroup m_NerveObjGrp;

    /** All Implants */
    protected ImplantObjectBrowserGroup m_ImplantObjGrp;

    /** All IO Scans */
    protected IOScanObjectBrowserGroup m_IOScanObjGrp;

    /** All Segmented Teeth */
    protected SegmentedToothObjectBrowserGroup m_SegmentedToothObjGrp;

    // panels
    protected PanoramaEditor m_PanoramaEditor;

    /**
     * Scroll model of the object browser's vertical scrollbar, captured in addObjectBrowserGroup;
     * scrollObjectBrowser moves it by five units per arrow key, so it is null until that method
     * has run.
     */
    protected BoundedRangeModel m_ObjectBrowserScrollBarModel;

    /**
     * When false, scrollObjectBrowser leaves the browser alone and returns false, letting callers
     * handle the arrow keys themselves.
     */
    protected boolean m_ObjectBrowserKeysEnabled = true;

    // statics
    protected static final String REND_HARD_TISSUE = "Hard Tissue";
    /**
     * The two tissue strings are the fixed combo items; the rendering setters and getters treat
     * any other selected string as a panoramic name, and PANEL_ALL selects every visible panoramic
     * panel of this module at once.
     */
    protected static final String REND_SOFT_TISSUE = "Soft Tissue";
    protected static final String PANEL_ALL = "All Panoramics";
    /**
     * Constant value 2, not read by any method in this class.
     */
    protected final int SHOW3D = 2;
    
    /* image-related variables */
    Vector<BufferedImage> m_PrintableImages = null;
    /**
     * Worker that turns printable images into snapshot images; volatile because the progress
     * thread polls it from another thread, and onQuickshot refuses to start a new snapshot while
     * it is still alive.
     */
    public volatile Thread m_GeneratePrintImages = null;
    private Object m_Lock = new Object();

    /**
     * Snapshot images collected by the worker: created before the worker starts and set to null
     * once they have been printed or handed to the module.
     */
    public LinkedList<CDecodedImage> m_PrintedCDimages = null;
    /** Helper array holding the print information for each printable image. */
    public Object[][] m_PrintableImageInfos = null;

    /**
     * Reentrancy guard for onMeasureMode: while a mode change is in progress, any nested
     * onMeasureMode call triggered by the controller returns at once instead of recursing.
     */
    boolean cycle = false;
    
    /**
     * Both lists feed popup menus. The first holds a String section title followed by that
     * section's buttons, repeated per section, so consumers must check each element's type; the
     * annotation list holds measure and draw buttons only.
     */
    protected LinkedList<Object> m_PopupButtonList = new LinkedList<Object>();
    protected LinkedList<Object> m_PopupAnnotationButtonList = new LinkedList<Object>();

    /**
     * Constructs the main panel for the module.
     * @param owner Frame
     * @param orientations Orientations of each view.
     * @param renderer Specifies render availability.
     * @param rendererPanel Renderer.
     * @param module Specifies the parent module.
     * @param imageController Specifies the image controller.
     * @param controller Specifies the action controller.
     * @param planController Specifies the plan controller.
     */
    public AbstractUI(JFrame owner, CubeOrientation[] orientations, boolean renderer,
            RendererPanelRT rendererPanel, Img3DModule module,
            ImageController imageController, ActionController controller,
            PlanController planController) {
        // Only references, formats, icons and the object browser groups are set up here; control
        // panels, sliders and buttons are built later by the create methods, and the renderer
        // panel may be null.
        m_DialogOwner = owner;
        m_ImageController = imageController;
        m_Controller = controller;
        m_PlanController = planController;
        m_Orientations = orientations;
        m_Img3DModule = module;
        
        m_RendereringEnabled = renderer;
        m_RendererPanel = rendererPanel;

        // Forcing '.' as decimal separator keeps formatted values parseable by Double.valueOf in
        // getViewSubAttributes in any locale; 0.1234567 formats as "0.123457" with six decimals
        // and "0.12" with two.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        m_DecimalFormat = new DecimalFormat("0.000000", symbols);
        m_TwoDigitFormat = new DecimalFormat("0.00", symbols);

        // load icons
        m_DownIcon = ResImg.loadIcon("i_expand_down_white.png");
        // PanelFiFo swaps these icons into the section headers: the down arrow for a closed
        // section and the up arrow for an open one.
        m_UpIcon = ResImg.loadIcon("i_expand_up_white.png");
        
        // Decides whether this instance runs in viewer mode; the flag is stored for subclasses and
        // not read again in this class.
        m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

        // This call reaches the abstract getUIKey while the subclass constructor has not yet run,
        // so a subclass's getUIKey must not depend on its own instance fields.
        createObjectBrowserGroups();
    }

    /**
     * Creates the seven browser groups, each with this UI's key and the control element width, 277
     * by default (panel width 280 minus 3).
     */
    protected void createObjectBrowserGroups() {
        m_AnnotationObjBGrp = new AnnotationObjectBrowserGroup(m_ImageController, m_Controller, this,
                getUIKey(), m_ControlElementWidth);

        m_ViewObjBGrp = new ViewObjectBrowserGroup(m_ImageController, this, getUIKey(), m_ControlElementWidth);

        m_ProfaceObjGrp = new ProfaceObjectBrowserGroup(m_ImageController, this,
                getUIKey(), m_ControlElementWidth);
        m_NerveObjGrp = new NerveObjectBrowserGroup(m_Controller, this,
                getUIKey(), m_ControlElementWidth);
        m_ImplantObjGrp = new ImplantObjectBrowserGroup(m_Controller, this,
                getUIKey(), m_ControlElementWidth, m_Img3DModule.isImplantModuleEnabled());
        // Explorer keys put the implant, IO scan and segmented tooth groups into centric mode; the
        // same check is repeated before each of those groups.
        if (Constant3D.keyOfExplorer(getUIKey())) {
            m_ImplantObjGrp.setCentricMode(true);
        }
        m_IOScanObjGrp = new IOScanObjectBrowserGroup(m_Controller, this,
                getUIKey(), m_ControlElementWidth);
        if (Constant3D.keyOfExplorer(getUIKey())) {
            m_IOScanObjGrp.setCentricMode(true);
        }
        m_SegmentedToothObjGrp = new SegmentedToothObjectBrowserGroup(m_Controller, this,
                getUIKey(), m_ControlElementWidth);
        if (Constant3D.keyOfExplorer(getUIKey())) {
            m_SegmentedToothObjGrp.setCentricMode(true);
        }
    }

    /**
     * gets the implant properties dialog form the 3dModule.
     */
    public ImplantPropertiesDlg getImplantPropertiesDialog () {
        return m_Img3DModule.getImplantPropertiesDialog();
    }

    /**
     * Empties every browser group; safe after construction because the constructor has created all
     * seven.
     */
    protected void clearObjectBrowserGroups() {
        m_AnnotationObjBGrp.clearElements();
        m_ViewObjBGrp.clearElements();
        m_ProfaceObjGrp.clearElements();
        m_NerveObjGrp.clearElements();
        m_ImplantObjGrp.clearElements();
        m_IOScanObjGrp.clearElements();
        m_SegmentedToothObjGrp.clearElements();
    }

    /** Returns the rendering panel. */
    public RendererPanelRT getRenderingPanel() {
        return m_RendererPanel;
    }

    /**
     * Stores the local value of the key.
     * @param key Key of the attribute.
     * @param value Value of the key.
     */
    public void setLocalSettingValue(int key, int value) {
        m_ImageController.setLocalSettingValue(key, value);
    }

    /**
     * Gets the local value of the key. If it is not available the default value is returned.
     * @param key Key of the attribute.
     * @param defaultValue Default value.
     */
    public int getLocalSettingValue(int key, int defaultValue) {
        return m_ImageController.getLocalSettingsValue(key, defaultValue);
    }

    /**
     * Applies stored lock states to the controller. Setting 505 defaults to 0 and setting 513 to
     * 1, so with nothing stored the IO scan is unlocked and the segmented teeth are locked; only
     * an exact value of 1 counts as locked.
     */
    public void updateLocalSettingsState() {
        int lockIOValue = getLocalSettingValue(505, 0);
        int lockSementedToothValue = getLocalSettingValue(513, 1);
        m_Controller.lockIOScan(lockIOValue == 1);
        m_Controller.lockSegmentedTooth(lockSementedToothValue == 1);
    }

    // =================== RESPONSES TO BUTTON TOGGLES =================== //

    /**
     * Responds to the toggling of radio buttons and toggle button which fire
     * ActionModeChangeEvents
     * @param event Specifies the event fired. ActionModeChangeEvent
     */
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // Keeps the exclusive tool buttons in step with mode changes reported by the controller,
        // using the event id to pick the case and the event's on flag for its direction.
        int id = event.getID();
        boolean selected = event.on();

        // Returning to the default state deselects every exclusive button except cube edit, whose
        // own state is left as it was.
        if (id == ActionModeChangeEvent.DEFAULT_STATE) {
            unselectOtherExclusiveButtons(m_EditCubeButton);
        } else if (id == ActionModeChangeEvent.CUBE_EDITING) {
            // Remembering the cube edit state lets panoramic editing and crop restore the cube
            // edit button when they are switched off.
            m_PrevCubeEditMode = selected;
            unselectOtherExclusiveButtons(m_EditCubeButton);
            if (m_EditCubeButton != null) {
                m_EditCubeButton.setSelected(selected);
            }
        } else if (id == ActionModeChangeEvent.EDIT_PANORAMIC || id == ActionModeChangeEvent.DRAW_PANORAMIC) {
            // Starting panoramic edit or draw clears all exclusive buttons; ending it reselects
            // cube edit only if it was on before.
            if (selected) {
                unselectOtherExclusiveButtons(null);
            } else {
                m_EditCubeButton.setSelected(m_PrevCubeEditMode);
            }
        } else if (id == ActionModeChangeEvent.DRAW_RIGHT_PA || id == ActionModeChangeEvent.DRAW_LEFT_PA) {
            // Drawing a right or left PA clears all exclusive buttons when it starts; ending it
            // leaves the buttons alone.
            if (selected) {
                unselectOtherExclusiveButtons(null);
            }
        } else if (id == ActionModeChangeEvent.CROP) {
            // Only the end of crop mode is handled; when crop starts the buttons keep their state.
            if (!selected) {
                // Turn off the rendering plane buttons and leave crop mode
                if (m_RendererPanel.getCropRawImage() != null) {
                    // These buttons are cleared only when a cropped raw image exists, matching
                    // checkRendRotationState, which refuses overlays and planes for a cropped
                    // volume.
                    m_RendAnnoOverlayButton.setSelected(false);
                    m_ButtonXPlane.setSelected(false);
                    m_ButtonYPlane.setSelected(false);
                    m_ButtonZPlane.setSelected(false);
                    m_ButtonXYZPlane.setSelected(false);
                    // Hide the overlay
                    m_RendererPanel.showAnnotationOverlay(false);
                }
                // After crop ends, cube edit is restored from the remembered state and the other
                // exclusive buttons are cleared.
                unselectOtherExclusiveButtons(m_EditCubeButton);
               m_EditCubeButton.setSelected(m_PrevCubeEditMode);
            }
        } else if (id == ActionModeChangeEvent.ADD_TEXT ||
                id == ActionModeChangeEvent.ADD_ARROW ||
                id == ActionModeChangeEvent.ADD_RECTANGLE ||
                id == ActionModeChangeEvent.ADD_ELLIPSE ||
                id == ActionModeChangeEvent.ADD_CUBE ||
                id == ActionModeChangeEvent.ADD_SHPERE ||
                id == ActionModeChangeEvent.ANGLE_MEASURING ||
                id == ActionModeChangeEvent.LENGTH_MEASURING) {
            // For annotation and measure modes only the off event clears the exclusive buttons; an
            // on event changes nothing, since the tool button's own action already deselected the
            // others.
            if (!selected) {
                unselectOtherExclusiveButtons(null);
            }
        }
    }

    /**
     * Opens a new profile dialog each time, replacing the previous reference in m_LineProfDlg.
     */
    public void showLineProfile(BufferedImage img, int x1, int y1, int x2, int y2) {

        // The profile is extracted along the segment (x1,y1)-(x2,y2); if no profile can be built
        // the method returns without showing anything.
        img = ImageTools.getProfileFromImage(img, x1, y1, x2, y2);
        if (img == null) {
            return;
        }

        // Show the line profile dialog
        Component dwindow = null;
        boolean directSource = false;

        // The dialog receives a view of the controller's current image alongside the profile
        // image.
        ImageView imageView = new ImageView(new CDecodedImage(m_ImageController.getCImage()));

        m_LineProfDlg = new LineProfileDlg(m_DialogOwner, dwindow, null, img, imageView, null, directSource);
        m_LineProfDlg.setVisible(true);
    }

    public ActionController getController() {
        return m_Controller;
    }

    /** Gets the key of this user interface. */
    public abstract String getUIKey();

    /**
     * Returns the attributes for the view. The attributes are specific for
     * each user interface.
     * @param viewID ViewID of the current view.
     * @param onlyTemporaryAttributes If true only the temporary attributes are added.
     */
    public abstract LinkedList<ViewAttrib> getViewAttributes(int viewID, boolean onlyTemporaryAttributes);

    /** Returns the panel for the view ID. */
    public abstract SlicePanel getPanel(Object ID);

    /** Returns the slice for the view ID. */
    public abstract int getSlice(Object ID);

    /** Return the help code of the current subclass. This help code is
     * set by the subclass, depending on the currently displayed
     * view type. */
    public abstract int getHelpCode();

    /** Return the current model2d.*/
    public abstract Model2D getCurrentModel2D();

    /**
     * Reloads the rendering sliders from the values stored for the selected tissue, with each
     * slider's listener detached so the reload does not write the values back to the controller.
     */
    public void onRendSettingsComboAction() {
        String newSelection = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        // A hidden combo or an empty selection leaves the sliders unchanged.
        if (!m_RendSettingsSelectionCombo.isVisible() || newSelection == null) {
            return;
        }
        
        // Reference comparison works here because the combo holds the same string constants;
        // panoramic selections match neither branch and change no sliders.
        if (newSelection == REND_SOFT_TISSUE) {
            int softThreshold = m_ImageController.getSoftTissueOverlay(0).getThreshold();
            // Threshold values
            m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
            m_RendThresholdSlider.setValue(softThreshold);
            m_RendThresholdLabel.setText(Integer.toString(softThreshold));
            m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

            // Transparency min, max, values
            m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
            // Soft-tissue transparency is a fraction, shown on a 0..100 slider: a stored 0.35
            // becomes slider value 35 and label "35".
            m_RendTransparencySlider.setMaximum(100);
            m_RendTransparencySlider.setMinimum(0);
            m_RendTransparencySlider.setValue((int) (100.0 * m_ImageController.getSoftTissueOverlay(0).getTransparency()));
            m_TransparencyLabel.setText(Integer.toString((int) (100.0 *
                    m_ImageController.getSoftTissueOverlay(0).getTransparency())));
            m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);

            // Brightness and contrast are disabled for soft tissue because setRendBrightness and
            // setRendContrast make no change in that case.
            m_RendBrightnessSlider.setEnabled(false);
            m_RendBrightnessLabel.setEnabled(false);
            m_RendContrastSlider.setEnabled(false);
            m_RendContrastLabel.setEnabled(false);
        } else if (newSelection == REND_HARD_TISSUE) {
            // Threshold, Transparency values
            m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
            // Hard tissue reads the threshold and transparency of cube 0, with transparency on the
            // 0..10 scale.
            m_RendThresholdSlider.setValue(m_ImageController.getRendThreshold(0));
            m_RendThresholdLabel.setText(Integer.toString(m_ImageController.getRendThreshold(0)));
            m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);

            m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
            // The maximum is set before the minimum and the value last, while detached, so
            // switching back from the 0..100 range fires nothing.
            m_RendTransparencySlider.setMaximum(10);
            m_RendTransparencySlider.setMinimum(0);
            m_RendTransparencySlider.setValue(m_ImageController.getRendTransparency(0));
            m_TransparencyLabel.setText(Integer.toString(m_ImageController.getRendTransparency(0)));
            m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);

            m_RendBrightnessSlider.setEnabled(true);
            m_RendBrightnessLabel.setEnabled(true);
            m_RendContrastSlider.setEnabled(true);
            m_RendContrastLabel.setEnabled(true);
        }
    }

    // =================== OBJECT BROWSER METHODS =================== //
    /** Deletes the selected annotation. */
    public void deleteCurrent() {
        // Deletes only after a yes/no confirmation, and only for view-type models or models of
        // type 2, whose prompt names a nerve; other models and a null selection do nothing.
        if (m_CurrentModel2D != null) {
            if (m_CurrentModel2D.viewType()) {
                if (JOptionPane.showConfirmDialog(this, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?",
                        RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    deleteCurrentModel2D();
                    setCurrentModel2D(null);
                }
            } else if (m_CurrentModel2D.getType() == 2) {
                // The nerve case uses its own prompt text but the same delete and clear steps as
                // the view-type case.
                if (JOptionPane.showConfirmDialog(this, ResImg.L_DELETE + " " + ResImg3D.L_NERVE + "?",
                        RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    deleteCurrentModel2D();
                    setCurrentModel2D(null);
                }
            }
        }
    }

    /**
     * key pressed event
     * @param keyCode Specifies the key code.
     */
    public void keyPressed(int keyCode) {
    }

    /**
     * Empty hook, like keyPressed; subclasses override it to react to key releases.
     */
    public void keyReleased(int keyCode) {
    }

    /** Deletes the current model2D. Each user interface specifies this method. */
    public abstract void deleteCurrentModel2D();

    /** Gets the current image.*/
    public abstract CImage getCurrentImage();

    /**
     * Deletes the view from the view object browser and all registries.
     */
    protected void deleteView(CView3d view3d) {
        // Removes the view by name from voxel cube 0 and clears the current model; a null view is
        // ignored.
        if (view3d != null) {
            m_ImageController.removeVoxelCubeView(0, view3d.getViewName());
            m_CurrentModel2D = null;
        }
    }

    /**
     * Same removal for the given cube index, but view3d must be non-null because its name is read
     * directly.
     */
    protected void deleteView(int index, CView3d view3d) {
        m_ImageController.removeVoxelCubeView(index, view3d.getViewName());
        m_CurrentModel2D = null;
    }

    /**
     * Adds the delete all menu item to a popup menu.
     * @param menu Specifies the popup menu.
     */
    protected void addDeleteAllMenuItem(JPopupMenu menu) {
        // Adds a confirmed "delete all" entry when the menu already holds more than one component;
        // it deletes the names collected in m_DeleteAllCollection.
        System.out.println("Component cnt " + menu.getComponentCount());
        // With a single entry there is nothing to delete in bulk, so the menu is left unchanged.
        if (menu.getComponentCount() > 1) {
            AbstractAction deleteAllAction = new AbstractAction(ResImg.L_DELETE_ALL) {
                public void actionPerformed(ActionEvent event) {
                    if (JOptionPane.showConfirmDialog(AbstractUI.this,
                            ResImg.L_DELETE_ALL + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // The collection is emptied after deletion so that names of removed views
                        // are not passed again by a later menu.
                        deleteViews(m_DeleteAllCollection);
                        m_DeleteAllCollection.removeAllElements();
                    }
                }
            };
            JRadioButtonMenuItem deleteAllItem = new JRadioButtonMenuItem(deleteAllAction);
            // The separator is appended at the end while the item goes in at index 1, so the item
            // follows the first existing entry rather than the separator.
            menu.addSeparator();
            menu.add(deleteAllItem, 1);
        }
    }

    /**
     * Deletes the views in views collection.
     */
    public void deleteViews(Vector<String> views) {
       // Hands the whole list of view names to the controller in one call.
       if (views.size() > 1) {
            m_ImageController.removeVoxelCubeViews(views);
        } else {
            m_ImageController.removeVoxelCubeViews(views);
        }
    }

    // ================== POPUP METHODS ======================= //

    /** Shows the popup. */
    public void showPopup(final Point point) {
        // Delegates to the module with a null source.
        m_Img3DModule.showPopup(point, null);
    }

    /** Shows the popup. */
    public void showPopup(final Point point, final Object source) {
        m_Img3DModule.showPopup(point, source);
    }

    /**
     * Unselects buttons that are mutually exclusive buttons (different edit modes).
     * @param button The button to keep in the same state.
     */
    public void unselectOtherExclusiveButtons(AbstractButton button) {
        // A null button deselects every exclusive button; otherwise the given button keeps
        // whatever state it has. setSelected fires no action events, so no controller mode is
        // switched off by this call.
        if (button == null) {
            for (AbstractButton exclusiveButton : m_ExclusiveButtons) {
                exclusiveButton.setSelected(false);
            }
        } else {
            for (AbstractButton exclusiveButton : m_ExclusiveButtons) {
                if (!exclusiveButton.equals(button)) {
                    exclusiveButton.setSelected(false);
                }
            }
        }
    }

    /** Specifies the currently selected model2D.*/
    public void setCurrentModel2D(Model2D currentModel) {
        // Keeps the annotation browser's highlight in step: null clears it, otherwise the model's
        // annotation number becomes the current id.
        m_CurrentModel2D = currentModel;
        if (m_AnnotationObjBGrp != null) {
            if (m_CurrentModel2D == null) {
                m_AnnotationObjBGrp.setCurrentId(null);
            } else {
                m_AnnotationObjBGrp.setCurrentId(new Integer(m_CurrentModel2D.getAnnotationNumber()));
            }
        }
    }

    /**
     * Builds a view from the main orientation, names it, sets view type 7, merges this UI's
     * temporary attributes with the view's own and appends attribute type 28 holding the UI key.
     * Any exception is logged and printed, and the method returns whatever view was built so far,
     * possibly null.
     */
    public CView3d createRadiologyView(String viewID) {
        CView3d view3D = null;
        try {
            
            view3D = m_Orientations[0].getView(this);
            view3D.setViewName(viewID);
            view3D.setViewType(7);
            
            // getViewAttributes must return a mutable list, because the view's attributes and the
            // UI key attribute are added into it.
            LinkedList view2DAttributes = getViewAttributes(view3D.getViewID(), true);
            LinkedList view3DAttributes = view3D.getViewAttributes();
            if (view3DAttributes != null) {
                view2DAttributes.addAll(view3DAttributes);
            }

            ViewAttrib attr = new ViewAttrib();
            attr.setViewID(view3D.getViewID());
            attr.setAttribType(28);
            attr.setStringValue(getUIKey());
            view2DAttributes.add(attr);
            view3D.setViewAttributes(view2DAttributes);

        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("AbstractUI: createRadiologyView: Exception: ", ex);
            ex.printStackTrace();
        }
        return view3D;
    }

    /**
     * The createViewAttrib overloads differ only in which value slot they fill; each sets view id,
     * module key and attribute type the same way.
     */
    public ViewAttrib createViewAttrib(int viewID, int type, String module, int value) {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(module);
        attr.setAttribType(type);
        attr.setIntValue(value);
        return attr;
    }

    public ViewAttrib createViewAttrib(int viewID, int type, String module, double value) {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(module);
        attr.setAttribType(type);
        attr.setDoubleValue(value);
        return attr;
    }

    /**
     * This overload also stores a view position; getViewSubAttributes passes panel position plus
     * 1000 here.
     */
    public ViewAttrib createViewAttrib(int viewID, int type, String module, double value, int panelKey) {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(module);
        attr.setAttribType(type);
        attr.setDoubleValue(value);
        attr.setViewPosition(panelKey);
        return attr;
    }

    public ViewAttrib createViewAttrib(int viewID, int type, String module, String value) {
        ViewAttrib attr = new ViewAttrib();
        attr.setViewID(viewID);
        attr.setModuleKey(module);
        attr.setAttribType(type);
        attr.setStringValue(value);
        return attr;
    }

    /**
     * Collects sub-attributes of every visible panel for each given key. Each map entry becomes a
     * double attribute whose position is the panel position plus 1000, so position 2 is stored as
     * 1002, and each value is rounded through the six-decimal format, so 0.1234567 is stored as
     * 0.123457.
     */
    protected LinkedList<ViewAttrib> getViewSubAttributes(int viewID, String[] keys) {
        LinkedList<ViewAttrib> attribs = new LinkedList<ViewAttrib>();
        HashMap hm;
        String key;
        ArrayList<Integer> panelPositions = null;
        int position;
        for (String key1 : keys) {
            key = key1;
            panelPositions = getVisiblePanelPositions(key);
            for (int position1 : panelPositions) {
                position = position1;
                // A null map for a position contributes nothing; map keys must be Integers and
                // values numbers the decimal format accepts, or the casts and format throw.
                hm = m_Controller.getSubViewAttributes(key, position);
                if (hm != null) {
                    for (Map.Entry subAttrib : (Set<Map.Entry>) hm.entrySet()) {
                        // sub attributes of a panel are stored with the panel position offset by 1000
                        attribs.add(createViewAttrib(viewID, ((Integer) subAttrib.getKey()).intValue(), key,
                                Double.valueOf(m_DecimalFormat.format(subAttrib.getValue())).doubleValue(), position + 1000));
                    }
                }
            }
        }
        return attribs;
    }

    /**
     * Positions of the panels currently shown for the key; used both to read sub-attributes and to
     * apply panoramic rendering changes to every visible panel.
     */
    protected abstract ArrayList<Integer> getVisiblePanelPositions(String key);

    // =================== GROUP 3 - IMAGEING SAVE AND CONVERSION ROUTINES =================== //
    public LinkedList<CDecodedImage> onSave2D(IImagingServices imagingServices,
            boolean onlyPrint, boolean dicom) {

        // Returns null on every path: results go to printing or to the module asynchronously. A
        // missing current image shows a warning and stops before any dialog opens.
        CImage image = getCurrentImage();
        if (image == null) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
                    ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
            return null;
        }

        boolean forScreenshot = false;

        // Surface-scan UIs save screenshots, which later also forces image type 4 on each
        // snapshot.
        if (this instanceof SurfaceScanUI) {
            forScreenshot = true;
        }
        
        final boolean isSurfaceScanSnapshot = forScreenshot;
        
        // The dialog is configured for printing only, non-DICOM output and screenshot mode from
        // the arguments before it is shown.
        m_ViewSaveDlg = new ViewSaveDlg(m_DialogOwner, onlyPrint, !dicom, forScreenshot, dicom);
        m_ViewSaveDlg.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());

        //options
        CLocalSettings localSettings = m_Img3DModule.m_CLocalSettings;
        // Defaults come from local settings 530 to 534, each 1 meaning on. Color defaults to on
        // for non-DICOM output and is forced off for DICOM whatever is stored.
        boolean defaultColor = (CLocalSettings.getIntVal(530, !dicom ? 1 : 0) == 1);
        if (dicom) {
            defaultColor = false;
        }
        boolean defaultScale = (CLocalSettings.getIntVal(531, 0) == 1);
        boolean defaultSingle = (CLocalSettings.getIntVal(532, 1) == 1);
        boolean defaultLargeFonts = (CLocalSettings.getIntVal(533, 0) == 1);
        boolean defaultPrintAsShown = (CLocalSettings.getIntVal(534, 0) == 1);

        m_ViewSaveDlg.setDefaultOptions(defaultColor, defaultScale, defaultSingle, defaultLargeFonts, defaultPrintAsShown);

        // Views
        setPrintablePanels();

        // Create dialog
        m_ViewSaveDlg.setVisible(true);
        // The dialog is centered on this panel after setVisible returns; the dialog's return value
        // is read right after.
        LoginDialog.centerOnComponent(this, m_ViewSaveDlg);
        // Return value 0 means the user approved; any other value only stores the options, and
        // only when "set as default" was ticked.
        if (m_ViewSaveDlg.getReturnValue() == 0) {
            // user approved
            final ProgressMonitor pm = new ProgressMonitor(this,
                    "Generating Print Images...", " ", 0, 100);
            // Zero delays make the monitor appear as soon as progress is first set, here at 10 of
            // 100.
            pm.setMillisToDecideToPopup(0);
            pm.setMillisToPopup(0);
            pm.setProgress(10);
            m_PrintedCDimages = new LinkedList<CDecodedImage>();
            m_PrintableImages = null;
            // Image generation receives the monitor; the panel infos fetched next are indexed in
            // step with these images.
            m_PrintableImages = m_ViewSaveDlg.getPrintableImages(pm);
            m_PrintableImageInfos = m_ViewSaveDlg.getPrintablePanelInfos();
            // Options are copied into final locals because the dialog reference is dropped before
            // the worker reads them.
            final boolean scaleop = m_ViewSaveDlg.largeImage();
            final boolean colorop = m_ViewSaveDlg.colorImage();
            final boolean singleop = m_ViewSaveDlg.singleImage();
            final boolean largeFontsOp = m_ViewSaveDlg.largeFonts();
            final boolean printWysiwyg = m_ViewSaveDlg.printAsShown();
            // Ticking "set as default" writes the chosen options back to settings 530 to 534 as 1
            // or 0.
            if (m_ViewSaveDlg.setAsDefault()) {
                m_ImageController.setLocalSettingValue(531,
                        scaleop ? 1 : 0);
                m_ImageController.setLocalSettingValue(530,
                        colorop ? 1 : 0);
                m_ImageController.setLocalSettingValue(532,
                        singleop ? 1 : 0);
                m_ImageController.setLocalSettingValue(533,
                        largeFontsOp ? 1 : 0);
                m_ImageController.setLocalSettingValue(534,
                        printWysiwyg ? 1 : 0);
            }
            m_ViewSaveDlg = null;

            // The worker converts each printable image into a decoded snapshot image, then either
            // prints them all or hands them to the module.
            m_GeneratePrintImages = new Thread(new Runnable() {

                public void run() {
                    int cnt = 0;
                    for (BufferedImage b : m_PrintableImages) {
                        // Each snapshot copies the source image info with id 0 and subtype 2; type
                        // 8 images and surface-scan snapshots are stored as type 4.
                        ImageInfo newInfo = new ImageInfo(image.getImageInfo());
                        newInfo.setImageID(0);
                        newInfo.setImageSubType(2);
                        if (newInfo.getImageType() == 8 || isSurfaceScanSnapshot) {
                            newInfo.setImageType(4);
                        }
                        CImage newImage = new CImage(newInfo, null);
                        // Attributes of type 20 are collected and removed from the cloned list, so
                        // the snapshot does not carry them over from the source image.
                        LinkedList imageAttrs = image.cloneAttributes();
                        LinkedList removeImageAttrs = new LinkedList();
                        if (imageAttrs != null) {
                            Iterator<ImageAttrib> it = imageAttrs.iterator();
                            ImageAttrib iattr = null;
                            while (it.hasNext()) {
                                iattr = it.next();
                                if (iattr.getAttribType() == 20) {
                                    removeImageAttrs.add(iattr);
                                }
                            }
                        }
                        if (!removeImageAttrs.isEmpty()) {
                            System.out.println("AbstractUI:onSave2D:removing calib attr from 2d snapshot:" +
                                    removeImageAttrs.size());
                            imageAttrs.removeAll(removeImageAttrs);
                        }
                        newImage.setAttributes(imageAttrs);

                        // Attribute 8 records the source image's id on the snapshot.
                        newImage.replaceAttribute(8, image.getImageInfo().getImageID());
                        double pixelSize = newInfo.getPixelSize();
                        // A missing or null info entry leaves the snapshot without panel
                        // attributes but keeps the image.
                        if (cnt < m_PrintableImageInfos.length && m_PrintableImageInfos[cnt] != null) {// > image series

                            Object[] opts = m_PrintableImageInfos[cnt];
                            // opts[0] is the panel type stored as attribute 190, opts[1] and
                            // opts[2] are doubles stored as 192 and 191, and opts[3] to opts[6],
                            // when present, are label strings stored as 195 to 198.
                            int type = (Integer) opts[0];
                            newImage.replaceAttribute(190, type);
                            newImage.replaceAttribute(192,
                                    ((Double) opts[1]).doubleValue());
                            newImage.replaceAttribute(191,
                                    ((Double) opts[2]).doubleValue());
                            
                            //add labels
                            if (opts.length > 3) {
                                newImage.replaceAttribute(195,
                                    (String) opts[3]);
                            }
                            
                            if (opts.length > 4) {
                                newImage.replaceAttribute(196,
                                    (String) opts[4]);
                            }
                            
                            if (opts.length > 5) {
                                newImage.replaceAttribute(197,
                                    (String) opts[5]);
                            }
                            
                            if (opts.length > 6) {
                                newImage.replaceAttribute(198,
                                    (String) opts[6]);
                            }
                            
                            if (opts.length > 7) {
                                // Print-as-shown with at least nine entries: when opts[8] is true
                                // the pixel size and attribute 20 become 0; otherwise the pixel
                                // size is divided by the scale in opts[7], so 160 at scale 2
                                // becomes 80.
                                if (printWysiwyg && (opts.length > 8)) {
                                    if ((Boolean) opts[8]) {
                                        pixelSize = 0;
                                        newImage.replaceAttribute(20, 0.0);
                                    } else {
                                        pixelSize = pixelSize / (Double) opts[7];
                                    }
                                }
                            }

                            // Type 13 panels set the pixel size from the ray tracer's step length
                            // times 1000, so 0.25 gives 250; a missing ray tracer is only logged.
                            if (type == 13) {

                                RayTracingPanel gl = m_Img3DModule.getRayTracingPanel();
                                if (gl != null) {
                                    int stepLen = (int) (1000 * gl.m_TraceStepLen);
                                    newInfo.setPixelSize(stepLen);
                                    System.out.println("AbstractUI:onSave2D:setting rend pixel size:" + stepLen);
                                } else {
                                    System.out.println("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                                }
                            }
                        }
                        // The large-image option halves the stored pixel size and truncates it:
                        // 161 becomes 80; otherwise 161 stays 161.
                        if (scaleop) {
                            newInfo.setPixelSize((int) (0.5 * pixelSize));
                        } else {
                            newInfo.setPixelSize((int) pixelSize);
                        }
                        newImage.setImageParams(image.getImageParams());
                        // The rendered buffer becomes the snapshot's pixel data alongside the
                        // copied image parameters.
                        CDecodedImage di = new CDecodedImage(newImage);
                        di.setImage(b);
                        m_PrintedCDimages.add(di);
                        ++cnt;
                    }// for
                    // The source list is released once every image has been converted.
                    m_PrintableImages = null;
                    // With no snapshots the monitor is closed and a warning is shown with the
                    // print or the save title, depending on onlyPrint.
                    if (m_PrintedCDimages.isEmpty()) {
                        pm.close();
                        if (onlyPrint) {
                            JOptionPane.showMessageDialog(AbstractUI.this,
                                    ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
                                    ResImg.L_DICOM_PRINT, JOptionPane.WARNING_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(AbstractUI.this,
                                    ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
                                    ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
                        }
                        return;
                    }
                    if (onlyPrint) {
                        pm.close();
                        // Printed snapshots are marked read-only and clean and get ids -1, -2, -3
                        // and so on, so each has a distinct negative id before printing.
                        int id = -1;
                        for (CDecodedImage cdi : m_PrintedCDimages) {
                            cdi.getCImage().setReadOnly(true);
                            cdi.getCImage().getImageInfo().setImageID(id);
                            cdi.getCImage().getImageInfo().setClean();
                            --id;
                        }

                        imagingServices.printCDImages(m_PrintedCDimages, dicom);
                        m_PrintedCDimages = null;
                    } else {
                        // Saving passes the color option and the monitor to the module, which
                        // closes afterwards; the list reference is then cleared.
                        m_Img3DModule.process2DImage(m_PrintedCDimages,
                                colorop, pm, true, false, false);
                        pm.close();
                        m_PrintedCDimages = null;
                    }
                }// run
            });
            m_GeneratePrintImages.start();
            // A second thread advances the monitor from 10 by 1 every 100 ms while the worker is
            // alive, at most to 99, about 8.9 seconds. It closes the monitor only when the worker
            // has ended, otherwise it leaves closing to the worker.
            new Thread(new Runnable() {

                public void run() {
                    int cnt = 10;
                    try {

                        while (true) {
                            pm.setProgress(cnt);
                            if (cnt == 99) {
                                break;
                            }
                            Thread.sleep(100);
                            ++cnt;
                            if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive()) {
                                continue;
                            } else {
                                break;
                            }
                        }
                        if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive()) {
                            return;
                        }
                        pm.close();
                    } catch (Exception ex) { 
                        return;
                    } 
                }
            }).start();

        } else if (m_ViewSaveDlg.setAsDefault()) {
            // user pressed cancel button so props are ignored unless store as default
            final boolean scaleop = m_ViewSaveDlg.largeImage();
            // Cancel path: the chosen options are stored only because "set as default" was ticked;
            // no images are generated.
            final boolean colorop = m_ViewSaveDlg.colorImage();
            final boolean singleop = m_ViewSaveDlg.singleImage();
            final boolean largeFontsOp = m_ViewSaveDlg.largeFonts();
            final boolean printWysiwyg = m_ViewSaveDlg.printAsShown();
            m_ImageController.setLocalSettingValue(531, scaleop ? 1 : 0);
            m_ImageController.setLocalSettingValue(530, colorop ? 1 : 0);
            m_ImageController.setLocalSettingValue(532, singleop ? 1 : 0);
            m_ImageController.setLocalSettingValue(533, largeFontsOp ? 1 : 0);
            m_ImageController.setLocalSettingValue(534, printWysiwyg ? 1 : 0);
        }
        return  null;
    }

    public LinkedList<CDecodedImage> onQuickshot(final IPrintablePanel[] panels, int sliceIndex,
            boolean withHeader, boolean withFooter, boolean withBorder, boolean artisanCurveAsReference, final PrintOptions printOptions) {

        // Refuses to start while a previous snapshot worker is still alive and returns null; every
        // other path returns null as well.
        if (m_GeneratePrintImages != null && m_GeneratePrintImages.isAlive()) {
            return null;
        }

        IImagingServices imagingServices = m_Img3DModule.getImagingServices();
        // Unlike onSave2D, the source is the controller's image rather than getCurrentImage.
        final CImage image = m_ImageController.getCImage();
        if (image == null) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
                    ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
            return null;
        }

        //options
        ViewSaver viewSaver = new ViewSaver();
        // The saver renders the given panels for one slice index with the header, footer and
        // border choices; no dialog is shown and no defaults are stored.
        viewSaver.setActionController(m_Controller);
        viewSaver.setDataParameters(image.getPixelSize_mm(), m_ImageController.getSizeX());
        viewSaver.setPrintOptions(printOptions);
        viewSaver.addPanelGroup(panels, sliceIndex, true, withHeader, withFooter, withBorder);

        m_PrintedCDimages = new LinkedList<CDecodedImage>();
        m_PrintableImages = null;
        m_PrintableImages = viewSaver.getPrintableImages();
        m_PrintableImageInfos = viewSaver.getPrintablePanelInfos();
        // Scale option, scale and incoherent-scale flag are read before the worker starts, since
        // the saver is not kept.
        final boolean scaleop = viewSaver.m_ScaleOption;
        final double scale = viewSaver.m_Scale;
        final boolean hasIncoherentScale = viewSaver.hasIncoherentScale();
        m_ViewSaveDlg = null;

        m_GeneratePrintImages = new Thread(new Runnable() {

            public void run() {
                int cnt = 0;
                for (BufferedImage b : m_PrintableImages) {
                    ImageInfo newInfo = new ImageInfo(image.getImageInfo());
                    newInfo.setImageID(0);
                    newInfo.setImageSubType(2);
                    CImage newImage = new CImage(newInfo, null);
                    // All attributes are cloned here, including type 20, unlike onSave2D which
                    // strips that type.
                    newImage.setAttributes(image.cloneAttributes());

                    newImage.replaceAttribute(8, image.getImageInfo().getImageID());
                    double pixelSize = newInfo.getPixelSize();
                    // Print-as-shown: an incoherent scale zeroes the pixel size and attribute 20,
                    // otherwise the pixel size is divided by the scale, 160 / 2 giving 80; the
                    // scale option then halves it again to 40.
                    if (printOptions.m_Wysiwyg) {
                        if (hasIncoherentScale) {
                            pixelSize = 0;
                            newImage.replaceAttribute(20, 0.0);
                        } else {
                            pixelSize = pixelSize / scale;
                        }
                    }
                    if (scaleop) {
                        newInfo.setPixelSize((int) (0.5 * pixelSize));
                    } else {
                        newInfo.setPixelSize((int) pixelSize);
                    }

                    // The pixel size is set before the panel infos are applied here, so a type 13
                    // step length below is the last value written.
                    if (cnt < m_PrintableImageInfos.length && m_PrintableImageInfos[cnt] != null) {// > image series
                        Object[] opts = m_PrintableImageInfos[cnt];
                        int type = (Integer) opts[0];
                        newImage.replaceAttribute(190, type);
                        newImage.replaceAttribute(192,
                                ((Double) opts[1]).doubleValue());
                        newImage.replaceAttribute(191,
                                ((Double) opts[2]).doubleValue());
                        //add labels
                        if (opts.length > 3) {
                            newImage.replaceAttribute(195,
                                    (String) opts[3]);
                        }
                        
                        if (opts.length > 4) {
                            newImage.replaceAttribute(196,
                                (String) opts[4]);
                        }
                        
                        if (opts.length > 5) {
                            newImage.replaceAttribute(197,
                                (String) opts[5]);
                        }
                        
                        if (opts.length > 6) {
                            newImage.replaceAttribute(198,
                                (String) opts[6]);
                        }
                        
                        if (type == 13) {

                            RayTracingPanel gl = m_Img3DModule.getRayTracingPanel();
                            if (gl != null) {
                                int stepLen = (int) (1000 * gl.m_TraceStepLen);
                                newInfo.setPixelSize(stepLen);
                                System.out.println("AbstractUI:onSave2D:setting rend pixel size:" + stepLen);
                            } else {
                                System.out.println("AbstractUI:onSave2D:setting failed - RayTracingPanel is null");
                            }
                        }
                    }
                    newImage.setImageParams(image.getImageParams());
                    CDecodedImage di = new CDecodedImage(newImage);
                    di.setImage(b);
                    m_PrintedCDimages.add(di);
                    ++cnt;
                }// for
                m_PrintableImages = null;
                // With no snapshots only a warning is shown; there is no monitor to close in this
                // path.
                if (m_PrintedCDimages.isEmpty()) {
                    JOptionPane.showMessageDialog(AbstractUI.this,
                            ResImg3D.MSG_IMAGE_NOT_AVAILABLE,
                            ResImg3D.L_SAVE_2D, JOptionPane.WARNING_MESSAGE);
                    return;
                }

                // Snapshots always go to the module with color on and no progress monitor.
                m_Img3DModule.process2DImage(m_PrintedCDimages,
                        true, null, false, false, false);
                m_PrintedCDimages = null;
            }// run
        });
        m_GeneratePrintImages.start();

        return null;
    }

    /** Add the panels to the 2D save list. */
    protected abstract void setPrintablePanels();

    // ==================== EVENTS =================== //
    /** Shows the cube divider dialog. */
    protected void onCubeDividerDialog(ActionEvent event) {
    }

    /** Shows the rendering window. */
    protected void onShowRenderer(final boolean on) {
    }

    // ---------------- GROP 2 -- MEASURE/ANNOT -----------
    /** Sets the current UI mode as length. */
    public void onMeasureMode(final boolean on, final int type) {
        // Maps the tool type to one controller mode setter for this UI key; unknown types change
        // no mode but still run the trailing steps.
        if (cycle) {
            return;
        }
        cycle = true;
        if (type == LENGTH) {
            m_Controller.setLengthMeasureMode(getUIKey(), on);
        } else if (type == ANGLE) {
            m_Controller.setAngleMeasureMode(getUIKey(), on);
        } else if (type == POLY_LENGTH) {
            m_Controller.setPolyLengthMeasureMode(getUIKey(), on);
        } else if (type == TEXT) {
            m_Controller.setAddTextMode(getUIKey(), on);
        } else if (type == ARROW) {
            m_Controller.setAddArrowMode(getUIKey(), on);
        } else if (type == RECTANGLE) {
            m_Controller.setAddRectangleMode(getUIKey(), on);
        } else if (type == ELLIPSE) {
            m_Controller.setAddEllipseMode(getUIKey(), on);
        } else if (type == CUBE) {
            m_Controller.setAddCubeMode(getUIKey(), on);
        } else if (type == SHPERE) {
            m_Controller.setAddSphereMode(getUIKey(), on);
        }
        // After any mode change the overlay button is forced on; setSelected fires no action, so
        // the controller's overlay state is not changed here.
        m_ButtonShowOLns.setSelected(true);
        // Only reorders the open list so section 1 becomes the last to be collapsed automatically;
        // nothing opens or closes.
        m_PanelFiFo.closeLast(1);
        cycle = false;
    }

    /** Show the UserSettings dialog.*/
    protected void onUserSettingsDialog(ActionEvent e) {
        // Selecting fetches the module's shared settings dialog, registers this button as its
        // source, selects this UI's tab and shows it centered; deselecting hides the dialog
        // fetched earlier, so it must have been shown once before.
        if (((JToggleButton) e.getSource()).isSelected()) {
            m_UserSettingsDlg = m_Img3DModule.getUserSettingsDialog();
            m_UserSettingsDlg.addSourceButton(m_UserSettingsDlgButton);
            LoginDialog.centerOnComponent(this, m_UserSettingsDlg);
            m_UserSettingsDlg.setTabSelected(getUIKey());
            m_UserSettingsDlg.setVisible(true);
        } else {
            m_UserSettingsDlg.setVisible(false);
        }
    }

    public abstract void setView(int panelIndex, CView3d view, boolean zoomedIn,
            boolean resetBrightnessContrast);

    public abstract void setViews(LinkedList<CView3d> rawViews,
            JPopupMenu viewPopupMenu, boolean maximizeWindow);

    public abstract void updateViews();

    public abstract void resetView();

    /** Sets the image visible. */
    protected abstract void setImageVisible();

    /** Sets the edit menu. */
    public abstract void setDefaultEditState();

    // ================== PANEL ADAPTERS METHODS ======================= //
    /** Hides the adjustment panel. */
    public void closeAllPanels() {
        // Collapses every registered control section and forgets their opening order.
        m_PanelFiFo.closeAll();
    }

    /**
     * Empty hook for subclasses that open sections on entry.
     */
    public void openDefaultPanels() {

    }

    /**
     * The base UI never blocks switching modules.
     */
    public boolean canChangeModule() {
        return true;
    }

    /** updates overlay source -> update member data, display, profile switches*/
    public void updateProfaceOverlay(int update, Overlay overlay, boolean visible) {
        // Update code 0 refreshes the overlay, its switches, the view operations and repaints; 1
        // refreshes the overlay and tells the controller the profiles changed; 2 and 3 only pass
        // the overlay with the second flag set to true; other codes do nothing.
        if (update == 0) {
            m_RendererPanel.updateOverlay(overlay, false);
            m_RendererPanel.updateOverlaySwitches(overlay, visible, true);
            m_RendererPanel.updateViewOperations();
            m_RendererPanel.update();
        } else if (update == 1) {
            m_RendererPanel.updateOverlay(overlay, false);
            m_Controller.profaceProfilesChanged(getUIKey(), false);
        } else if (update == 2 ||
                update == 3) {
            //pass overlay to rendererPanel
            m_RendererPanel.updateOverlay(overlay, true);
        }
    }

    /** Resize the panels. */
    public void setSizes() {
    }

    // ================== METHODS FOR COORDINATING THE COMPONENTS ======================= //
    /** Returns the main frame of the application. */
    public Frame getDialogOwner() {
        return m_DialogOwner;
    }

    /** Sets the default divider location. */
    protected void setDividerLocations() {
        // Maximum positions are the pane size minus the divider: a height of 800 with a divider of
        // 10 gives 790. The lower pane's limits are set only when rendering is enabled.
        m_MinCenterLocation = 0;
        m_MaxCenterLocation = m_CenterPanel.getHeight() - m_CenterPanel.getDividerSize();

        m_MinUpperLocation = 0;
        m_MaxUpperLocation = m_UpperPanel.getWidth() - m_UpperPanel.getDividerSize();

        if (m_RendereringEnabled) {
            m_MinLowerLocation = 0;
            m_MaxLowerLocation = m_LowerPanel.getWidth() - m_LowerPanel.getDividerSize();
        }
    }

    /**
     * Sets the window value.
     * @param value Specifies the new value.
     */
    public void setWindow(int value) {
        // Equal values are skipped; otherwise the listener is detached so the programmatic change
        // does not run it, and the label is refreshed from the new value.
        if (m_WindowSlider.getValue() != value) {
            m_WindowSlider.removeChangeListener(m_WindowSliderChangeListener);
            m_WindowSlider.setValue(value);
            updateWindowLabel();
            m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);
        }
    }

    /**
     * Sets the level value.
     * @param value Specifies the new value.
     */
    public void setLevel(int value) {
        // Same pattern as setWindow for the level slider.
        if (m_LevelSlider.getValue() != value) {
            m_LevelSlider.removeChangeListener(m_LevelSliderChangeListener);
            m_LevelSlider.setValue(value);
            updateLevelLabel();
            m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);
        }
    }

     /**
     * Sets the sharpen value.
     * @param value Specifies the new value.
     */
    public void setSharpen(int value) {
        // Same pattern for the sharpen slider, whose range is -10..10.
        if (m_SharpenSlider.getValue() != value) {
            m_SharpenSlider.removeChangeListener(m_SharpenSliderChangeListener);
            m_SharpenSlider.setValue(value);
            updateSharpenLabel();
            m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);
        }
    }

    /** Updates the window label. */
    protected int updateWindowLabel() {
        // Slider units are sixteenths and the slider is inverted, so the returned window is 16
        // times the value and the label shows 16 times the maximum minus that: value 200 returns
        // 3200 and shows 4080 - 3200 = 880.
        int window = 16 * m_WindowSlider.getValue();
        m_WindowLabel.setText(Integer.toString(16 * m_WindowSlider.getMaximum() - window));
        return window;
    }

    /** Updates the level label. */
    protected int updateLevelLabel() {
        // Same mapping for level: value 0 returns 0 and shows 4080.
        int level = 16 * m_LevelSlider.getValue();
        m_LevelLabel.setText(Integer.toString(16 * m_LevelSlider.getMaximum() - level));
        return level;
    }

    /** Updates the sharpen label. */
    protected int updateSharpenLabel() {
        // The sharpen value is shown and returned unscaled.
        int sharpen = m_SharpenSlider.getValue();
        m_SharpenLabel.setText(Integer.toString(sharpen));
        return sharpen;
    }

    /**
     * This sets default values for slice thickness for current image.
     */
    protected void setDefaultThicknessValues(String key) {
        // The default thickness is scaled by 0.1, so a stored 15 becomes 1.5, and is applied
        // without the controller's second flag.
        double cutValue = 0.1 * m_ImageController.getDefaultThicknessValue(key);
        m_Controller.adjustThickness(cutValue, false, key);
    }

    /**
     * This sets default values for slice distance for current image.
     */
    protected void setDefaultDistanceValues(String key) {
        // Same 0.1 scaling for the default slice distance.
        double cutValue = 0.1 * m_ImageController.getDefaultDistanceValue(key);
        m_Controller.adjustDistance(cutValue, false, key);
    }

    /**
     * This sets default values for the cross section width for current image.
     */
    protected void setDefaultCrossSecWidthValues(String key) {
        double cutValue = 0.1 * m_ImageController.getDefaultWidthValue(key);
        // TMJ keys convert the width into pixels: a stored 8 gives 0.8, and 0.8 / 0.16 gives 5.
        if (Constant3D.keyOfTMJ(key)) {
            cutValue = cutValue / m_PixelSize;
        }
        m_Controller.adjustSectionWidth(key, cutValue, false);
    }

    /**
     * This sets default values for the grid size.
     */
    protected void setDefaultGridSize(String key) {
        // The returned array needs at least two entries; [0] and [1] are passed as the two grid
        // dimensions.
        int[] mm = m_ImageController.getDefaultGridSize(key);
        m_Controller.setGridSize(mm[0], mm[1], key);
    }

    /**
     * Gets the lookup table.
     * @return The lookup table.
     */
    public int[] getLookupTable() {
        return m_ImageController.getRGBLookupTable();
    }

    public javax.swing.JFrame getMainFrame() {
        return m_Img3DModule.getAppFrame();
    }

    /** Gets the main orientation. */
    public CubeOrientation getOrientation() {
        // Index 0 of the orientations, the same one createRadiologyView uses.
        return m_Orientations[0];
    }

    /** Gets the main orientation. */
    public CubeOrientation[] getOrientations() {
        return m_Orientations;
    }

    /** Returns false if renderer is processing something. */
    public boolean isBusy() {
        // Reports the renderer's busy state; without a renderer it is never busy.
        if (m_RendererPanel != null) {
            return m_RendererPanel.isBusy();
        } else {
            return false;
        }
    }

    public void setRendSmoothing(boolean enabled) {
        // No-op when there is no renderer.
        if (m_RendererPanel == null) {
            return;
        }
        m_RendererPanel.setSmoothing(enabled);
    }

    /**
     * Requires a renderer; there is no null guard here, unlike setRendSmoothing.
     */
    public boolean getRendSmoothing() {
        return m_RendererPanel.getSmoothing();
    }

    /** Updates the lookup table after the renderer's lookup table is changed (window and level). */
    public void refreshLookupTable() {
        // Rebuilds the lookup table from the window and level currently stored in the controller.
        int window = m_ImageController.getWindowValue();
        int level = m_ImageController.getLevelValue();

        m_ImageController.updateLookupTable(window, level);
    }

    // ================== RENDERER CONTROL METHODS ======================= //
    /** Creates the rendering controler panel. */
    protected JPanel createRendCntlPanel(boolean updateValues) {

        // Initial transparency is 2 when a module is set and 5 otherwise, on the 0..10 scale.
        double initialTransparency = 5;
        if ( this.m_Img3DModule != null ) {
        	initialTransparency = 2;
        }

        // A new slider replaces the previous one on every call, so listeners of an earlier slider
        // do not carry over; the new listener is attached further down.
        m_RendTransparencySlider = new JSlider(JSlider.HORIZONTAL, 0, 10, (int) initialTransparency);

        JPanel transparencyPanel = PanelFactory.createSliderPanel("d_transparency.png",
                m_RendTransparencySlider, m_TransparencyLabel);
        JPanel contrastPanel = PanelFactory.createSliderPanel("d_contrast.png",
                m_RendContrastSlider, m_RendContrastLabel);
        JPanel brightnessPanel = PanelFactory.createSliderPanel("d_brightness.png",
                m_RendBrightnessSlider, m_RendBrightnessLabel);

        // Both sliders are inverted, matching the label formula 16 * max - 16 * value used by
        // their listeners.
        m_RendContrastSlider.setInverted(true);
        m_RendBrightnessSlider.setInverted(true);

        m_RendTransparencySlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_TRANSPARENCY);
        m_RendBrightnessSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_BRIGHTNESS);
        m_RendContrastSlider.setToolTipText(ResImg3D.TIP_ADJUST_3D_REND_CONTRAST);
        m_RendThresholdSlider.setToolTipText(ResImg3D.TIP_SET_3D_REND_CUTOFF);

        // Labels are pinned to the minimum size of their current text ("10", "4095"), so later
        // values do not change the row width.
        m_TransparencyLabel.setPreferredSize(new Dimension(m_TransparencyLabel.getMinimumSize()));
        m_TransparencyLabel.setMaximumSize(new Dimension(m_TransparencyLabel.getMinimumSize()));

        m_RendContrastLabel.setPreferredSize(new Dimension(m_RendContrastLabel.getMinimumSize()));
        m_RendContrastLabel.setMaximumSize(new Dimension(m_RendContrastLabel.getMinimumSize()));

        m_RendBrightnessLabel.setPreferredSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));
        m_RendBrightnessLabel.setMaximumSize(new Dimension(m_RendBrightnessLabel.getMinimumSize()));

        // set initial label values
        m_TransparencyLabel.setText(Integer.toString((int) initialTransparency));

        // Contrast and brightness rows go into this vertical box; the threshold and transparency
        // rows are appended to it further down.
        JPanel sliderDisplayPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sliderDisplayPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        sliderDisplayPanel.setOpaque(false);
        sliderDisplayPanel.setAlignmentX(JSlider.CENTER_ALIGNMENT);
        sliderDisplayPanel.add(contrastPanel);
        sliderDisplayPanel.add(Box.createRigidArea(new Dimension(0, 6)));
        sliderDisplayPanel.add(brightnessPanel);

        JPanel tmpPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        tmpPanel.setAlignmentX(JSlider.CENTER_ALIGNMENT);
        tmpPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        tmpPanel.setOpaque(false);
        tmpPanel.add(sliderDisplayPanel);

        // Reset to "4095" before the listener exists; this text also fixes the label's pinned size
        // below.
        m_RendThresholdLabel.setText("4095");
        // Shows the value and routes it through setRendThreshold, which picks hard tissue, soft
        // tissue or panoramic by the combo selection.
        m_RendThresholdSliderChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {
                int threshold = m_RendThresholdSlider.getValue();
                m_RendThresholdLabel.setText(Integer.toString(threshold));
                setRendThreshold(threshold);
            }
        };
        m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
        JPanel thresholdPanel = PanelFactory.createSliderPanel("d_threshold_up.png",
                m_RendThresholdSlider, m_RendThresholdLabel);

        m_RendThresholdLabel.setPreferredSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));
        m_RendThresholdLabel.setMaximumSize(new Dimension(m_RendThresholdLabel.getMinimumSize()));

        m_RendContrastLabel.setFont(PanelFactory.m_SmallFont);
        m_RendBrightnessLabel.setFont(PanelFactory.m_SmallFont);
        m_TransparencyLabel.setFont(PanelFactory.m_SmallFont);
        m_RendThresholdLabel.setFont(PanelFactory.m_SmallFont);

        // The threshold and transparency rows join the same box after a 6 px spacer each.
        sliderDisplayPanel.add(Box.createRigidArea(new Dimension(6, 0)));
        sliderDisplayPanel.add(thresholdPanel);

        sliderDisplayPanel.add(Box.createRigidArea(new Dimension(6, 0)));
        sliderDisplayPanel.add(transparencyPanel);

        tmpPanel.add(Box.createVerticalStrut(8));
        // The box is already in tmpPanel; adding it again moves it after the 8 px strut rather
        // than duplicating it.
        tmpPanel.add(sliderDisplayPanel);

        // Transparency is passed unscaled; setRendTransparency interprets it as tenths or percent
        // by render type.
        m_RendTransparencySliderChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {
                int transparency = m_RendTransparencySlider.getValue();
                m_TransparencyLabel.setText(Integer.toString(transparency));
                setRendTransparency(transparency);
            }
        };
        m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);

        m_RendBrightnessSliderChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {
                // Brightness is scaled by 16 before it is applied: slider 100 sends 1600 and, with
                // maximum 255, the label shows 4080 - 1600 = 2480.
                int brightness = 16 * m_RendBrightnessSlider.getValue();
                m_RendBrightnessLabel.setText(Integer.toString(16 * m_RendBrightnessSlider.getMaximum() - brightness));
                setRendBrightness(brightness);
            }
        };
        m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);

        // Contrast uses the same sixteenths mapping and label formula as brightness.
        m_RendContrastSliderChangeListener = new ChangeListener() {

            public void stateChanged(ChangeEvent changeEvent) {
                int contrast = 16 * m_RendContrastSlider.getValue();
                m_RendContrastLabel.setText(Integer.toString(16 * m_RendContrastSlider.getMaximum() - contrast));
                setRendContrast(contrast);
            }
        };
        m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);

        // With updateValues the stored values are first pushed to the renderer and then loaded
        // into the sliders without firing their listeners.
        if (updateValues) {
            updateRendValues();
            updateRendSliderValues();
        }

        JPanel buttonPanel = createRendButtonPanel();
        tmpPanel.add(Box.createVerticalStrut(8));
        tmpPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(JSlider.CENTER_ALIGNMENT);

        return tmpPanel;
    }

    /**
     * Sets the rendering threshold. The threshold is applied to the rendered image for getting the
     * surface.
     * @param threshold Threshold value.
     */
    protected void setRendThreshold(int threshold) {
        // Requires both the renderer and the settings combo. Hard tissue stores and applies the
        // threshold for cube 0; soft tissue updates the overlay; any other selection is a
        // panoramic name, with PANEL_ALL applying attribute 51 to every visible panel and a single
        // name going to adjustRendOfSelectedPanorama.
        if (m_RendererPanel == null || m_RendSettingsSelectionCombo == null) {
            return;
        }

        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        if (renderType.equals(REND_HARD_TISSUE)) {
            m_ImageController.setRendThreshold(0, threshold);
            m_RendererPanel.setThreshold(threshold, true);
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            // The soft-tissue overlay keeps its own threshold, separate from the hard-tissue one.
            m_ImageController.getSoftTissueOverlay(0).setThreshold(threshold);
            if (m_RendererPanel != null) {
                m_RendererPanel.updateOverlay(m_ImageController.getSoftTissueOverlay(0), true);
            }
        } else {
            // The panoramic key of this module is looked up from the UI key.
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderType.equals(PANEL_ALL)) {
                m_Controller.adjustPanoramaRend(panelKey, 51,
                        threshold, getVisiblePanelPositions(panelKey));
            } else {
                adjustRendOfSelectedPanorama(renderType, 51, threshold);
            }
        }
    }

    /**
     * Sets the rendering opacity.
     * @param transparency Specifies the value and depends on the rendering type.
     */
    protected void setRendTransparency(int transparency) {
        if (m_RendererPanel == null || m_RendSettingsSelectionCombo == null) {
            return;
        }

        String renderMode = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        // Hard tissue stores the 0..10 value and applies tenths, capped at 0.95: 4 gives 0.4 and
        // 10 gives 0.95.
        if (renderMode.equals(REND_HARD_TISSUE)) {
            m_ImageController.setRendTransparency(0, transparency);
            if (transparency >= 10) {
                m_RendererPanel.setTransparency(0.95d, false);
            } else {
                m_RendererPanel.setTransparency(transparency / 10d, false);
            }
            m_RendererPanel.update();
        } else if (renderMode.equals(REND_SOFT_TISSUE)) {
            // Soft tissue overlay, the slider value is in percent
            if (m_RendSoftTissueButton.isSelected()) {
                // Soft tissue converts percent to a fraction, 35 giving 0.35, and only while the
                // soft-tissue button is selected.
                m_ImageController.getSoftTissueOverlay(0).setTransparency(((double) transparency) / 100.0);
                if (m_RendererPanel != null) {
                    m_RendererPanel.updateOverlay(m_ImageController.getSoftTissueOverlay(0), true);
                }
            }
        } else {
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderMode.equals(PANEL_ALL)) {
                // Attribute 52 carries transparency for panoramic panels, using the raw slider
                // value.
                m_Controller.adjustPanoramaRend(panelKey, 52,
                        transparency, getVisiblePanelPositions(panelKey));
            } else {
                adjustRendOfSelectedPanorama(renderMode, 52, transparency);
            }
        }
    }

    /**
     * Sets the brightness for the renderer.
     * @param value Specifies the new value.
     */
    protected void setRendBrightness(int value) {
        // Hard tissue stores the brightness, applies it, reloads the controller's lookup table
        // that depends on it and repaints; soft tissue changes nothing; panoramic selections use
        // attribute 48.
        if (m_RendererPanel == null || m_RendSettingsSelectionCombo == null) {
            return;
        }

        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        if (renderType.equals(REND_HARD_TISSUE)) {
            m_ImageController.setRendBrightness(value);
            m_RendererPanel.setRendBrightness(value);
            m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
            m_RendererPanel.update();
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            // Soft tissue overlay

        } else {
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderType.equals(PANEL_ALL)) {
                m_Controller.adjustPanoramaRend(panelKey, 48,
                        value, getVisiblePanelPositions(panelKey));
            } else {
                adjustRendOfSelectedPanorama(renderType, 48, value);

            }
        }
    }

    /** Sets the Gamma.*/
    protected void setRendGamma(double value) {
        // Only hard tissue applies gamma; other selections are ignored.
        if (m_RendererPanel == null || m_RendSettingsSelectionCombo == null) {
            return;
        }

        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        if (renderType.equals(REND_HARD_TISSUE)) {
            m_ImageController.setRendGamma(value);
            m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
            m_RendererPanel.setRendGamma(value);
            m_RendererPanel.update();
        }
    }

    /** Sets the contrast.*/
    protected void setRendContrast(int value) {
        // Same routing as brightness, with attribute 49 for panoramic panels.
        if (m_RendererPanel == null || m_RendSettingsSelectionCombo == null) {
            return;
        }

        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        if (renderType.equals(REND_HARD_TISSUE)) {
            m_ImageController.setRendContrast(value);
            m_RendererPanel.setRendContrast(value);
            m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
            m_RendererPanel.update();
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            // Soft tissue overlay

        } else {
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderType.equals(PANEL_ALL)) {
                m_Controller.adjustPanoramaRend(panelKey, 49,
                        value, getVisiblePanelPositions(panelKey));
            } else {
                adjustRendOfSelectedPanorama(renderType, 49, value);
            }
        }
    }

    /** Returns the threshold value fronm the rendering settings.
     * @return Value of the threshold.
     */
    protected int getRendThreshold() {
        // Returns -1 for an empty selection or when no panoramic options exist; panoramic options
        // without attribute 51 fall back to the hard-tissue threshold of cube 0.
        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        if (renderType == null) {
            return -1;
        }        
        if (renderType.equals(REND_HARD_TISSUE)) {
            return m_ImageController.getRendThreshold(0);
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            return m_ImageController.getSoftTissueOverlay(0).getThreshold();
        } else {
            SliceViewOptions options = null;
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderType.equals(PANEL_ALL)) {
                options = m_Controller.getSubSliceViewOptions(0, panelKey);
            } else {
                options = getSliceViewOptionsOfSelectedPanorama(renderType);
            }
            if (options != null) {
                Double threshold = options.getViewAttrib(51);
                if (threshold != null) {
                    return threshold.intValue();
                }
                return m_ImageController.getRendThreshold(0);
            }
        }
        return -1;
    }

    /**
     * Returns the transparency value from the rendering settings.
     * @return Value of the transparency.
     */
    protected int getRendTransparency() {
        // Soft tissue returns the stored fraction cast to int, not the percent shown on the
        // slider; panoramic options fall back to the cube 0 transparency when attribute 52 is
        // missing.
        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        
        if (renderType == null) {
            return -1;
        }
        if (renderType.equals(REND_HARD_TISSUE)) {
            return m_ImageController.getRendTransparency(0);
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            return (int) (m_ImageController.getSoftTissueOverlay(0).getTransparency());
        } else {
            SliceViewOptions options = null;
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderType.equals(PANEL_ALL)) {
                options = m_Controller.getSubSliceViewOptions(0, panelKey);
            } else {
                options = getSliceViewOptionsOfSelectedPanorama(renderType);
            }
            if (options != null) {
                Double transparency = options.getViewAttrib(52);
                if (transparency != null) {
                    return transparency.intValue();
                }
                return m_ImageController.getRendTransparency(0);
            }
        }        
        return -1;
    }

    /**
     * Gets the brightness value from the rendering settings.
     * @return Value of the brightness.
     */
    protected int getRendBrightness() {
        // Soft tissue reports 0; panoramic options fall back to the hard-tissue brightness when
        // attribute 48 is missing.
        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        if (renderType == null) {
            return -1;
        }
        if (renderType.equals(REND_HARD_TISSUE)) {
            return m_ImageController.getRendBrightness();
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            return 0;
        } else {
            SliceViewOptions options = null;
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderType.equals(PANEL_ALL)) {
                options = m_Controller.getSubSliceViewOptions(0, panelKey);
            } else {
                options = getSliceViewOptionsOfSelectedPanorama(renderType);
            }
            if (options != null) {
                Double value = options.getViewAttrib(48);
                if (value != null) {
                    return value.intValue();
                }
                return m_ImageController.getRendBrightness();
            }
        }        
        return -1;
    }

    /**
     * Returns the contrast value from the rendering settings.
     * @return Value of the contrast.
     */
    protected int getRendContrast() {
        // Same structure as getRendBrightness with attribute 49.
        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        if (renderType == null) {
            return -1;
        }
        if (renderType.equals(REND_HARD_TISSUE)) {
            return m_ImageController.getRendContrast();
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            return 0;
        } else {
            SliceViewOptions options = null;
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
            if (renderType.equals(PANEL_ALL)) {
                options = m_Controller.getSubSliceViewOptions(0, panelKey);
            } else {
                options = getSliceViewOptionsOfSelectedPanorama(renderType);
            }
            if (options != null) {
                Double contrast = options.getViewAttrib(49);
                if (contrast != null) {
                    return contrast.intValue();
                }
                return m_ImageController.getRendContrast();
            }
        }        
        return -1;
    }

    /** Returns the value Gamma.*/
    protected double getRendGamma() {
        // Gamma is 1 for an empty selection and for panoramic selections, 0 for soft tissue, and
        // the stored value for hard tissue.
        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();
        if (renderType == null) {
            return 1f;
        }
        if (renderType.equals(REND_HARD_TISSUE)) {
            return m_ImageController.getRendGamma();
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            return 0f;
        }
        return 1f;
    }

    /**
     * Sets a value for the specified attribute for the plane.
     * @param attribType Specifies the type of the attribute.
     * @param value Specifies the value.
     */
    public void setRenderValues(int attribType, double value) {
    }

    /**
     * Sets the slider with its listener detached, then the label, so the new value is not written
     * back.
     */
    public void updateRendThresholdSlider(int value) {
        m_RendThresholdSlider.removeChangeListener(m_RendThresholdSliderChangeListener);
        m_RendThresholdSlider.setValue(value);
        m_RendThresholdSlider.addChangeListener(m_RendThresholdSliderChangeListener);
        m_RendThresholdLabel.setText(Integer.toString(value));
    }

    /**
     * Range first, then value, all detached. The label shows the given value even when the slider
     * clamps it: 50 in a 0..10 range shows "50" with the slider at 10.
     */
    public void updateRendTransparencySlider(int value, int min, int max) {
        m_RendTransparencySlider.removeChangeListener(m_RendTransparencySliderChangeListener);
        m_RendTransparencySlider.setMaximum(max);
        m_RendTransparencySlider.setMinimum(min);
        m_RendTransparencySlider.setValue(value);
        m_RendTransparencySlider.addChangeListener(m_RendTransparencySliderChangeListener);
        m_TransparencyLabel.setText(Integer.toString(value));
    }

    /**
     * Stored brightness is in sixteenths: 1600 puts the slider at 100 and, with maximum 255, the
     * label at 4080 - 1600 = 2480.
     */
    public void updateRendBrightnessSlider(int value) {
        m_RendBrightnessSlider.removeChangeListener(m_RendBrightnessSliderChangeListener);
        m_RendBrightnessSlider.setValue(value / 16);
        m_RendBrightnessSlider.addChangeListener(m_RendBrightnessSliderChangeListener);
        m_RendBrightnessLabel.setText(Integer.toString(16 * m_RendBrightnessSlider.getMaximum() - value));
    }

    /**
     * Same conversion as brightness; integer division drops remainders, so 1615 also puts the
     * slider at 100.
     */
    public void updateRendContrastSlider(int value) {
        m_RendContrastSlider.removeChangeListener(m_RendContrastSliderChangeListener);
        m_RendContrastSlider.setValue(value / 16);
        m_RendContrastSlider.addChangeListener(m_RendContrastSliderChangeListener);
        m_RendContrastLabel.setText(Integer.toString(16 * m_RendContrastSlider.getMaximum() - value));
    }

    /**
     * Updates the render button states according to the renderer settings.
     */
    protected void updateRendButtonStates() {
        // Mirrors the renderer's flags into the buttons; without a renderer nothing changes.
        if (m_RendererPanel != null) {
            m_PseudoButton.setSelected(m_RendererPanel.getShowPseudo());
            m_RendAnnoOverlayButton.setSelected(m_RendererPanel.getShowAnnotationOverlays());
            m_ShowVBoxButton.setSelected(m_RendererPanel.getShowVBox());
            m_PerspectiveButton.setSelected(m_RendererPanel.getShowPerspective());
            if (m_ImageController.getSoftTissueOverlay(0) != null) {
                // The soft-tissue button follows the overlay's enabled flag, any nonzero value
                // counting as on.
                m_RendSoftTissueButton.setSelected(m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0);
                boolean selected = false;
                // Outline is on only for an enabled overlay of type 3.
                if (m_ImageController.getSoftTissueOverlay(0).getEnabled() != 0 &&
                        m_ImageController.getSoftTissueOverlay(0).getType() == 3) {
                    selected = true;
                }
                m_RendOutlineButton.setSelected(selected);

            } else {
                // Without a soft-tissue overlay both buttons are turned off.
                m_RendSoftTissueButton.setSelected(false);
                m_RendOutlineButton.setSelected(false);
            }
        }
    }

    /**
     * Ignored when the combo is missing or disabled or the index is past the end; otherwise
     * selects it and reloads the sliders.
     */
    public void setRendSettingsComboIndex(int settingsIndex) {
        if (m_RendSettingsSelectionCombo == null){
            return ;
        }
        
        if (!m_RendSettingsSelectionCombo.isEnabled() || settingsIndex >= m_RendSettingsSelectionCombo.getItemCount()) {
            return;
        }

        m_RendSettingsSelectionCombo.setSelectedIndex(settingsIndex);
        onRendSettingsComboAction();

    }

    /** Creates the panel with the Rendering settings combo box. */
    public JPanel createRendSettingsSelectionCombo() {
        // Only the two tissue items are added, hard tissue first and selected; any other item
        // would be handled by the panoramic branches of the setters and getters.
        JComboBox rendCombo = new JComboBox();
        rendCombo.setAlignmentX(JComboBox.CENTER_ALIGNMENT);
        rendCombo.setEditable(false);
        rendCombo.addItem(REND_HARD_TISSUE);
        rendCombo.addItem(REND_SOFT_TISSUE);
        rendCombo.setSelectedIndex(0);
        // Every selection change reloads the sliders through onRendSettingsComboAction.
        rendCombo.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                onRendSettingsComboAction();
            }
        });
        rendCombo.setEnabled(true);
        // Width is the control panel width minus 30, 250 px by default, height 22.
        LayoutTools.setComponentSize(rendCombo, m_ControlPanelWidth - 30, 22);
        rendCombo.setVisible(true);
        m_RendSettingsSelectionCombo = rendCombo;

        JPanel comboPanel = new JPanel();
        comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
        comboPanel.setOpaque(false);
        // An 8 px rounded white border inside a 4/8 px margin frames the combo, whose own border
        // is removed.
        comboPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8),
                RoundedBorder.createRoundedBorder(8, 4.0f, Color.WHITE, null)));

        rendCombo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        comboPanel.add(rendCombo);

        return comboPanel;
    }

    /**
     * Loads slider values for the current selection without firing listeners; unlike
     * onRendSettingsComboAction it leaves the enabled state of brightness and contrast alone.
     */
    public void updateRendSliderValues() {
        if (m_RendSettingsSelectionCombo == null) {
            return;
        }

        String renderType = (String) m_RendSettingsSelectionCombo.getSelectedItem();

        if (renderType == null) {
            return;
        }
                
        // Hard tissue reads all four values from the controller, with transparency on 0..10.
        if (renderType.equals(REND_HARD_TISSUE)) {
            updateRendThresholdSlider(m_ImageController.getRendThreshold(0));
            updateRendTransparencySlider(m_ImageController.getRendTransparency(0), 0, 10);

            updateRendBrightnessSlider(m_ImageController.getRendBrightness());
            updateRendContrastSlider(m_ImageController.getRendContrast());
        } else if (renderType.equals(REND_SOFT_TISSUE)) {
            // soft tissue threshold values
            updateRendThresholdSlider(m_ImageController.getSoftTissueOverlay(0).getThreshold());
            // Soft tissue alpha values
            updateRendTransparencySlider((int) (100 * m_ImageController.getSoftTissueOverlay(0).getTransparency()), 0, 100);
        } else {
            // Panoramic values come from the options' attributes, otherwise from the built-in
            // preset of the options' render mode.
            SliceViewOptions options = null;
            String panelKey = null;
            panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());

            if (renderType.equals(PANEL_ALL)) {
                options = m_Controller.getSubSliceViewOptions(0, panelKey);
            }
              else {
                options = getSliceViewOptionsOfSelectedPanorama(renderType);
            }
            
            // Without options the sliders keep their current values.
            if (options != null) {
                RendPreset pr = RendOptions.getBuildInPreset(options.getRenderMode().ordinal());
                
                Double threshold = options.getViewAttrib(51);
                if (threshold != null) {
                    updateRendThresholdSlider(threshold.intValue());
                } else {
                    updateRendThresholdSlider(pr.getThreshold());
                }
                
                // Panoramic transparency always uses the 0..10 range.
                Double transparency = options.getViewAttrib(52);
                if (transparency != null) {
                    updateRendTransparencySlider(transparency.intValue(), 0, 10);
                } else {
                    updateRendTransparencySlider(pr.getTransparency(), 0, 10);

                }

                Double val = options.getViewAttrib(48);
                if (val != null) {
                    System.out.println("updateRendSliderValues val " + val);
                    updateRendBrightnessSlider(val.intValue());
                } else {
                    updateRendBrightnessSlider(pr.getBrightness());
                }
                
                Double contrast = options.getViewAttrib(49);
                if (contrast != null) {
                    updateRendContrastSlider(contrast.intValue());
                } else {
                    updateRendContrastSlider(pr.getContrast());
                }
            }
        }
    }

    /** Method for adjusting rendering values of the selected panorama (overridden by subclasses).
     * @param itemClass Name of the selected panorama.
     * @param renderValue Attribute type of the rendering value - contrast, brightness, etc.
     * @param value New value.*/
    protected void adjustRendOfSelectedPanorama(String itemClass, int renderValue, double value) {
    }

    /**
     * The base returns null, so for a single named panorama the getters return -1 and the sliders
     * keep their values unless a subclass overrides this.
     */
    protected SliceViewOptions getSliceViewOptionsOfSelectedPanorama(String viewName) {
        return null;
    }

    /**
     * Updates all rendering settings to the default values that are in the main registry.
     */
    public void updateRendValues() {
        // Pushes every stored hard-tissue setting to the renderer: threshold and transparency of
        // cube 0, brightness, contrast, gamma, lookup table and mode.
        if (m_RendererPanel != null) {
            m_RendererPanel.setThreshold(m_ImageController.getRendThreshold(0), false);
            m_RendererPanel.setRendBrightness(m_ImageController.getRendBrightness());
            m_RendererPanel.setRendContrast(m_ImageController.getRendContrast());
            m_RendererPanel.setRendGamma(m_ImageController.getRendGamma());
            // Transparency is applied as tenths, so 6 gives 0.6.
            m_RendererPanel.setTransparency(m_ImageController.getRendTransparency(0) / 10d, false);
            m_RendererPanel.setLookupTable(m_ImageController.getRendLookupTable());
            m_RendererPanel.setMode(m_ImageController.getRendMode());
        }
    }

    /**
     * Returns the rendering settings preset.
     */
    public RendPreset getRendSettingsPreset() {
       // The base UI provides no preset.
       return null;
    }

    /**
     * type is the render mode ordinal carried by the menu item; nothing happens until the popup
     * exists.
     */
    public void onRendPopupAction(int type) {
        if (m_RenderModePopup == null) {
            return;
        }

        // Autofocus additionally switches on autofocus mode before the mode itself is applied.
        if ( type == RenderMode.REND_AUTOFOCUS.ordinal() ) {
            System.out.println("PanoramicUI - onRendComboAction - REND_AUTOFOCUS");
            m_Controller.setPanoramicAutofocusMode(getUIKey(), true);
        }
        String panoramicOfThisModule = Constant3D.getPanoramicOfThisModule(getUIKey());

        // The mode applies to every visible panel of this module's panoramic key, then the popup's
        // check marks are refreshed.
        m_Controller.setPanoramicRenderingMode(panoramicOfThisModule, type, getVisiblePanelPositions(panoramicOfThisModule));
        updateRenderModePopup();
    }

    /** This makes selection of proper rend mode menuItem*/
    public void updateRenderModePopup(){
        // Checks the item whose component index equals the current mode ordinal, 0 when no options
        // exist; this depends on the popup holding only the mode items in ordinal order, as
        // createPanoramicPanel builds it.
        int selectedMode = 0;
        SliceViewOptions options = null;
        String panelKey = null;
        panelKey = Constant3D.getPanoramicOfThisModule(getUIKey());
        options = m_Controller.getSubSliceViewOptions(0, panelKey);
        if (options != null) {
            selectedMode = options.getRenderMode().ordinal();
        }
        for (int i = 0; i < m_RenderModePopup.getComponentCount(); i++){
            Component c = m_RenderModePopup.getComponent(i);
            if (c instanceof JMenuItem){
                ((JMenuItem)c).setSelected(i==selectedMode);
            }
        }
    }

    // ================ PANELS ================== //
    /**
     * Creates the control panel for the adjustment panel.
     */
    protected abstract JPanel createAdjustPanel();

    /**
     * Creates the panel containing the sliders for adjustment panoramic window and level
     */
    protected JPanel createAdjustPanelSliders() {
        // Rows for window, level and sharpen, each with icon, slider and value label.
        JPanel contrastPanel = PanelFactory.createSliderPanel("d_contrast.png",
                m_WindowSlider, m_WindowLabel);
        JPanel brightnessPanel = PanelFactory.createSliderPanel("d_brightness.png",
            m_LevelSlider, m_LevelLabel);
        JPanel sharpePanel = PanelFactory.createSliderPanel("d_transparency.png",
                m_SharpenSlider, m_SharpenLabel);

        // Window and level are inverted to match the 16 * max - value labels of updateWindowLabel
        // and updateLevelLabel.
        m_WindowSlider.setInverted(true);
        m_LevelSlider.setInverted(true);

        m_WindowLabel.setFont(PanelFactory.m_SmallFont);
        m_LevelLabel.setFont(PanelFactory.m_SmallFont);
        m_SharpenLabel.setFont(PanelFactory.m_SmallFont);

        m_WindowSlider.setToolTipText(ResImg3D.TIP_ADJUST_CONTRAST);
        m_LevelSlider.setToolTipText(ResImg3D.TIP_ADJUST_BRIGHTNESS);
        m_SharpenSlider.setToolTipText(ResImg3D.TIP_ADJUST_SHARPEN);

        JPanel sliderDisplayPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        sliderDisplayPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        sliderDisplayPanel.setAlignmentX(JSlider.CENTER_ALIGNMENT);
        sliderDisplayPanel.add(contrastPanel);
        sliderDisplayPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        sliderDisplayPanel.add(brightnessPanel);
        sliderDisplayPanel.add(Box.createRigidArea(new Dimension(0, 2)));
        sliderDisplayPanel.add(sharpePanel);

        return sliderDisplayPanel;
    }

    /**
     * Creates the buttons for the adjust panel: zoom, cube edit, overlays, histogram,
     * data range, renderer and user settings.
     */
    protected JPanel createAdjustButtonPanel() {
        // Builds the adjust buttons in a fixed order; the renderer button is always created but
        // placed in the panel only when rendering is enabled.
        final LinkedList<JToggleButton> pressList = null;
        final boolean reverse = true;
        boolean pressPermanent = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        AbstractButton button;

        button = ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                m_Controller.setZoomMode(getUIKey(), ((AbstractButton) e.getSource()).isSelected());
            }
        }, ResImg3D.loadIcon("i_zoom.png"), ResImg3D.loadIcon("i_zoom_s.png"),
                ResImg3D.loadIcon("i_zoom_h.png"), ResImg3D.TIP_ZOOM_MODE, pressPermanent, "zoom");
        m_ButtonZoom = (JToggleButton) button;
        // Zoom starts selected in the button only; the controller is not told here.
        m_ButtonZoom.setSelected(true);
        buttonList.add(button);

        // Cube edit sets the controller's cube edit mode with sub-mode 0 and clears the other
        // exclusive buttons.
        button = ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                // Sets the edit cube current mode
                m_Controller.setCubeEditMode(getUIKey(), ((AbstractButton) e.getSource()).isSelected(), 0);
                unselectOtherExclusiveButtons(m_EditCubeButton);
            }
        }, ResImg3D.loadIcon("i_edit_cube_pos.png"), ResImg3D.loadIcon("i_edit_cube_pos_s.png"),
                ResImg3D.loadIcon("i_edit_cube_pos_h.png"), ResImg3D.TIP_MOVE_ROTATE_VOLUME, pressPermanent, "m_EditCubeButton");
        // Cube edit starts selected and is the first entry in m_ExclusiveButtons.
        button.setSelected(true);
        buttonList.add(button);
        m_EditCubeButton = (JToggleButton) button;
        m_ExclusiveButtons.add(m_EditCubeButton);

        button = ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                boolean selected = ((AbstractButton) e.getSource()).isSelected();
                // Turning overlays off also clears every exclusive tool mode before the controller
                // hides the overlays.
                if (!selected) {
                    unselectOtherExclusiveButtons(null);
                }
                m_Controller.showOverlay(getUIKey(), selected);
            }
        }, ResImg3D.loadIcon("i_show_orient_lines.png"), ResImg3D.loadIcon("i_show_orient_lines_s.png"),
                ResImg3D.loadIcon("i_show_orient_lines_h.png"), ResImg3D.TIP_SHOW_ANNOS, pressPermanent, "toggle overlay");
        m_ButtonShowOLns = (JToggleButton) button;
        m_ButtonShowOLns.setSelected(true);
        buttonList.add(button);

        button = ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onHistogramDialog();
            }
        }, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_s.png"),
                ResImg.loadIcon("i_measure_histogram_h.png"), ResImg.L_TB_3DH_ADJUST_LEVELS, pressPermanent, "m_HistogramDlgButton");
        button.setSelected(false);
        m_HistogramDlgButton = (JToggleButton) button;
        buttonList.add(button);

        button = ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onCubeDividerDialog(e);
            }
        }, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?
            ResImg3D.loadIcon("i_define_cube_range2.png"):
            ResImg3D.loadIcon("i_define_cube_range.png"), RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?
            ResImg3D.loadIcon("i_define_cube_range2_s.png"):
            ResImg3D.loadIcon("i_define_cube_range_s.png"),
            RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?
            ResImg3D.loadIcon("i_define_cube_range2_h.png"):
            ResImg3D.loadIcon("i_define_cube_range_h.png"), ResImg3D.L_DATA_RANGE, pressPermanent, "m_CubeDividerDlgButton");
        buttonList.add(button);
        m_CubeRangeDlgButton = (JToggleButton) button;
        // The cube divider dialog is built here with this UI's key; the button's action goes to
        // onCubeDividerDialog, which is empty in the base.
        m_CubeDividerDlg = new CubeDividerDlg(m_DialogOwner, m_Controller, getUIKey());

        button = ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onShowRenderer(((AbstractButton) e.getSource()).isSelected());
            }
        }, RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?
            ResImg3D.loadIcon("i_3D_view2.png"):ResImg3D.loadIcon("i_3D_view.png"),
            RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?
            ResImg3D.loadIcon("i_3D_view2_s.png"):ResImg3D.loadIcon("i_3D_view_s.png"),
            RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?
            ResImg3D.loadIcon("i_3D_view2_h.png"):ResImg3D.loadIcon("i_3D_view_h.png"),
            ResImg3D.L_SHOW_HIDE_RENDERER, pressPermanent, "m_ShowRendButton");
        button.setSelected(true);
        // Leaving the button out of the list keeps it off the panel and off the popup list, while
        // m_ShowRendButton still refers to it.
        if (m_RendereringEnabled) {
            buttonList.add(button);
        }
        m_ShowRendButton = (JToggleButton) button;

        button = ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onUserSettingsDialog(e);
            }
        }, ResImg.loadIcon("i_user_settings.png"), ResImg.loadIcon("i_user_settings_s.png"),
                ResImg.loadIcon("i_user_settings_h.png"), ResImg.L_DEFAULT_SETTINGS, true, "m_UserSettingsDlgButton");

        buttonList.add(button);
        m_UserSettingsDlgButton = (JToggleButton) button;
        JPanel controlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        UITools.addButtonsToPanel(controlPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
        controlPanel.setOpaque(false);
        // The popup list gets the section title followed by exactly the buttons placed on the
        // panel.
        m_PopupButtonList.add(new String(ResImg3D.L_ADJUST));
        m_PopupButtonList.addAll(buttonList);
        return controlPanel;
    }
    
    public LinkedList getPopupButtonList(){
        return m_PopupButtonList;
    }

    public LinkedList getPopupAnnotationButtonList(){
        return m_PopupAnnotationButtonList;
    }
    
    protected LinkedList<AbstractButton> createAnnotationButtons() {
        final LinkedList<JToggleButton> pressList = null;
        final boolean reverse = true;
        boolean pressPermanent = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        AbstractButton button;

        // Length and poly-length share one slot: choosing either hides the other, so the slot
        // shows the last tool used.
        m_ButtonMeasureLength = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                onMeasureMode(source.isSelected(), LENGTH);
                m_ButtonMeasureLength.setVisible(true);
                m_ButtonMeasurePolyLength.setVisible(false);
                unselectOtherExclusiveButtons(m_ButtonMeasureLength);
            }
        }, ResImg.loadIcon("i_measure_length_lc.png"), ResImg.loadIcon("i_measure_length_lc_s.png"),
                ResImg.loadIcon("i_measure_length_lc_h.png"), ResImg3D.TIP_MEASURE_LENGTH, pressPermanent, "m_ButtonMeasureLength");
        
        buttonList.add(m_ButtonMeasureLength);
        m_ExclusiveButtons.add(m_ButtonMeasureLength);
        
        //poly length
        m_ButtonMeasurePolyLength = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                onMeasureMode(source.isSelected(), POLY_LENGTH);
                m_ButtonMeasureLength.setVisible(false);
                m_ButtonMeasurePolyLength.setVisible(true);
                unselectOtherExclusiveButtons(m_ButtonMeasurePolyLength);
            }
        }, ResImg.loadIcon("i_measure_length_polyline_lc.png"), ResImg.loadIcon("i_measure_length_polyline_lc_s.png"),
                ResImg.loadIcon("i_measure_length_polyline_lc_h.png"), ResImg.TIP_MEASURE_LENGTH_POLYLINE, pressPermanent, "m_ButtonMeasurePolyLength");
 
        buttonList.add(m_ButtonMeasurePolyLength);
        m_ExclusiveButtons.add(m_ButtonMeasurePolyLength);
        // Poly-length starts hidden, leaving plain length visible.
        m_ButtonMeasurePolyLength.setVisible(false);
        
        // Shared by both length buttons: a press held over 500 ms, or a release right and below
        // 25,25 within the button, opens a menu to switch tools.
        MouseAdapter lengthPopupAdapter = new MouseAdapter() {
           long down;
            public void mousePressed(MouseEvent me){
                down = me.getWhen();
            }
            public void mouseReleased(MouseEvent me){
                if ((me.getWhen() - down > 500) || (me.getX() > 25 &&  me.getY() > 25)){
                    JPopupMenu popupLengthMenu = new JPopupMenu();

                    JMenuItem mi = new JMenuItem(ResImg.TIP_MEASURE_LENGTH,
                            RomexisToolBar.getScaledIcon(ResImg.
                            loadIcon("i_measure_lengthl.png")));
                    mi.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The mode change is deferred until the menu's event has finished.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // setSelected fires no action, so onMeasureMode is called
                                    // explicitly afterwards.
                                    m_ButtonMeasureLength.setSelected(true);
                                    onMeasureMode(m_ButtonMeasureLength.isSelected(), LENGTH);
                                    m_ButtonMeasureLength.setVisible(true);
                                    m_ButtonMeasurePolyLength.setVisible(false);
                                    unselectOtherExclusiveButtons(m_ButtonMeasureLength);
                                }
                            });
                        }
                    });
                    JMenuItem mim = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE,
                            RomexisToolBar.getScaledIcon(ResImg.
                            loadIcon("i_measure_length_polylinel.png")));
                    mim.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    m_ButtonMeasurePolyLength.setSelected(true);
                                    onMeasureMode(m_ButtonMeasurePolyLength.isSelected(), POLY_LENGTH);
                                    m_ButtonMeasureLength.setVisible(false);
                                    m_ButtonMeasurePolyLength.setVisible(true);
                                    unselectOtherExclusiveButtons(m_ButtonMeasurePolyLength);
                                }
                            });
                        }
                    });

                    popupLengthMenu.add(mi);
                    popupLengthMenu.add(mim);

                    // The menu opens at 25,25 inside the pressed button.
                    popupLengthMenu.show((Component) me.getSource(), 25, 25);
                }
            }
        };
                
        m_ButtonMeasureLength.addMouseListener(lengthPopupAdapter);
        m_ButtonMeasurePolyLength.addMouseListener(lengthPopupAdapter);
        
        // Angle follows the same pattern: switch the mode, then clear the other exclusive buttons.
        m_ButtonMeasureAngle = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                onMeasureMode(source.isSelected(), ANGLE);
                unselectOtherExclusiveButtons(m_ButtonMeasureAngle);
            }
        }, ResImg.loadIcon("i_measure_anglel.png"), ResImg.loadIcon("i_measure_anglel_s.png"),
                ResImg.loadIcon("i_measure_anglel_h.png"), ResImg3D.TIP_MEASURE_ANGLE, pressPermanent, "m_ButtonMeasureAngle");
        buttonList.add(m_ButtonMeasureAngle);
        m_ExclusiveButtons.add(m_ButtonMeasureAngle);

        // Text is built with createTbButton and no name, unlike the other draw buttons.
        m_DrawTextButton = (JToggleButton) ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                onMeasureMode(source.isSelected(), TEXT);
                unselectOtherExclusiveButtons(m_DrawTextButton);
            }
        }, ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_h.png"), ResImg.loadIcon("i_draw_text_s.png"),
                ResImg.TIP_DRAW_TEXT, pressPermanent);
        buttonList.add(m_DrawTextButton);
        m_ExclusiveButtons.add(m_DrawTextButton);

        m_DrawArrowButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                onMeasureMode(source.isSelected(), ARROW);
                unselectOtherExclusiveButtons(m_DrawArrowButton);
            }
        }, ResImg3D.loadIcon("i_arrow_text.png"), ResImg3D.loadIcon("i_arrow_text_s.png"),
                ResImg3D.loadIcon("i_arrow_text_h.png"), ResImg.TIP_DRAW_ARROW, pressPermanent, "m_DrawArrowButton");
        buttonList.add(m_DrawArrowButton);
        m_ExclusiveButtons.add(m_DrawArrowButton);

        m_DrawRectButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                onMeasureMode(source.isSelected(), RECTANGLE);
                unselectOtherExclusiveButtons(m_DrawRectButton);
            }
        }, ResImg.loadIcon("i_draw_rectangle.png"), ResImg.loadIcon("i_draw_rectangle_s.png"),
                ResImg.loadIcon("i_draw_rectangle_h.png"), ResImg.TIP_DRAW_RECT, pressPermanent, "m_DrawRectButton");
        buttonList.add(m_DrawRectButton);
        m_ExclusiveButtons.add(m_DrawRectButton);

        m_DrawEllipseButton = (JToggleButton) ButtonFactory.createButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                onMeasureMode(source.isSelected(), ELLIPSE);
                unselectOtherExclusiveButtons(m_DrawEllipseButton);
            }
        }, ResImg.loadIcon("i_draw_ellipse.png"), ResImg.loadIcon("i_draw_ellipse_s.png"),
                ResImg.loadIcon("i_draw_ellipse_h.png"), ResImg.TIP_DRAW_ELLIPSE, pressPermanent, "m_DrawEllipseButton");
        buttonList.add(m_DrawEllipseButton);
        m_ExclusiveButtons.add(m_DrawEllipseButton);

        // Only the measure and draw buttons go into the annotation popup list; the delete button
        // added next is placed on the panel but not in that list.
        m_PopupAnnotationButtonList.addAll(buttonList);

        m_ButtonDeleteAnno = (JButton) ButtonFactory.createButton(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // Same conditions deleteCurrent checks: view-type models or type 2; anything else
                // does nothing.
                if (m_CurrentModel2D == null || !(m_CurrentModel2D.viewType() ||
                        m_CurrentModel2D.getType() == 2)) {
                    return;
                }
                deleteCurrent();
            }
        }, ResImg.loadIcon("i_delete_selected.png"), ResImg.loadIcon("i_delete_selected_s.png"),
                ResImg.loadIcon("i_delete_selected_h.png"), ResImg.L_DELETE,
                false, "DeleteAnnotation");
        buttonList.add(m_ButtonDeleteAnno);

        return buttonList;
    }

    /**
     * create combo box panel for selecting resampling option
     * @return resample panel
     */
    protected JPanel createThicknessComboPanel() {
        m_ComboResample = new JComboBox();
        // At this point m_ResamplingAction is still null, so filling the list and the -1
        // deselection below fire no thickness change.
        setResamplingValues(2, true);

        // Height is fixed at 22 while the width stays at the preferred size for the longest item.
        Dimension dim = m_ComboResample.getPreferredSize();
        dim.height = 22;
        m_ComboResample.setPreferredSize(dim);
        m_ComboResample.setMaximumSize(dim);
        m_ComboResample.setMinimumSize(dim);
        m_ComboResample.setSize(m_ComboResample.getPreferredSize());
        m_ComboResample.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
        // No thickness is shown as selected until setResamplingValues picks one.
        m_ComboResample.setSelectedIndex(-1);
        m_ComboResample.setEditable(false);

        JPanel tmpPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        tmpPanel.setAlignmentX(JComboBox.CENTER_ALIGNMENT);
        tmpPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        
        
        // Resampling Action
        m_ResamplingAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The trailing empty item is a spacer and is ignored; other indices map to voxels
                // as index + 1, so index 2 is 3 voxels, 0.480 mm at 0.16 mm.
                int val = m_ComboResample.getSelectedIndex();
                // last entry in the list can't be selected. Acts only value finder.
                if (val != m_ComboResample.getItemCount() - 1) {
                    m_ImageController.setThicknessInVoxels(val + 1);
                    m_Controller.setThicknessInVoxels(getUIKey(), val + 1);
                }
            }
        };
        // From here on, selections change the thickness in both the image controller and the
        // action controller.
        m_ComboResample.addActionListener(m_ResamplingAction);
        
        
        JPanel comboPanel = new JPanel();
        comboPanel.setLayout(new BoxLayout(comboPanel, BoxLayout.X_AXIS));
        comboPanel.setOpaque(false);
        comboPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8),
                RoundedBorder.createRoundedBorder(8, 4.0f, Color.WHITE, null)));

        m_ComboResample.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // The thickness label sits left of the framed combo with a 4 px gap.
        JLabel thickLabel = new JLabel(ResImg3D.L_THICKNESS);
        thickLabel.setMaximumSize(thickLabel.getPreferredSize());
        thickLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        thickLabel.setOpaque(false);

        comboPanel.add(m_ComboResample);

        tmpPanel.add(thickLabel);
        tmpPanel.add(Box.createHorizontalStrut(4));
        tmpPanel.add(comboPanel);

        LayoutTools.setComponentSize(tmpPanel, tmpPanel.getPreferredSize().width ,tmpPanel.getPreferredSize().height);

        return tmpPanel;
    }

    /**
     * Rebuilds the thickness list when asked or when val is past its end, then selects val with
     * the action detached so the change is not applied to the controllers.
     */
    protected void setResamplingValues(int val, boolean refresh) {
        try {
            m_ComboResample.removeActionListener(m_ResamplingAction);
            if (refresh || val >= m_ComboResample.getItemCount()) {

                m_ComboResample.removeAllItems(); // re-create values
                double value = 0d;  int cnt = 1;
                // Entries are multiples of the pixel size until one reaches 5 mm or 40 entries
                // exist: at 0.16 mm that is 0.160 to 5.120, 32 entries, formatted with three
                // decimals in the default locale.
                for (value = 0d; value < 5; cnt++) {
                    value = m_PixelSize * cnt;
                    m_ComboResample.addItem(String.format("%.3f mm ", value));
                    if (cnt >= 40) {
                        break;
                    }
                }
                // The empty entry is a spacer that the action ignores.
                m_ComboResample.addItem(""); // this acts as fixed text field for label
            }
            // A negative val selects index 2; a val past the end after rebuilding leaves the
            // selection unchanged.
            if (val < 0) {
                m_ComboResample.setSelectedIndex(2);
            } else if (val < m_ComboResample.getItemCount()) {
                m_ComboResample.setSelectedIndex(val);
            }
            // Enough rows for every item, so the list shows without scrolling.
            m_ComboResample.setMaximumRowCount(m_ComboResample.getItemCount() + 1);
            m_ComboResample.addActionListener(m_ResamplingAction);
        } catch (Exception e) {
            try {
                throw new Exception();
            } catch (Exception xe) {
                e.printStackTrace(System.out);
            }
        }
    }

    /** Creates the annotations panel. This panel contains some of
     * Romexis annotation features, including length and angle measurement.
     */
    protected JPanel createAnnotationToolPanel() {
        JPanel annotationPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        annotationPanel.setOpaque(false);
        annotationPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        annotationPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        // Building the buttons also registers them as exclusive and in the annotation popup list,
        // so this should run once per instance.
        LinkedList<AbstractButton> buttonList = createAnnotationButtons();
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        UITools.addButtonsToPanel(buttonPanel, buttonList, UITools.DEFAULT_BUTTONS_PER_ROW);
        buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        annotationPanel.add(buttonPanel);

        // Set the button panel alignment
        buttonPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        return annotationPanel;
    }

    /** Adds the object browser to the control panel.
     * @param item Index of the object browser in the panel fifo.
     * @return Always 0.
     */
    protected int addObjectBrowserGroup(final int item) {

        // Create the annotation part
        JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // Add the annotation panel to the annotation browser.
        annoPanel.add(m_AnnotationObjBGrp.getBasePanel());
        annoPanel.add(m_NerveObjGrp.getBasePanel());
        annoPanel.add(m_ImplantObjGrp.getBasePanel());
        // IO scan and segmented tooth groups are shown only with a renderer;
        // updateObjectBrowserSize adds their heights under the same condition.
        if (m_RendererPanel != null) {
            annoPanel.add(m_IOScanObjGrp.getBasePanel());
            annoPanel.add(m_SegmentedToothObjGrp.getBasePanel());
        }
        // Proface follows the views group and is also shown only with a renderer.
        annoPanel.add(m_ViewObjBGrp.getBasePanel());
        if (m_RendererPanel != null) {
            annoPanel.add(m_ProfaceObjGrp.getBasePanel());
        }

        // Create scrollpane for annotations panel
        JScrollPane annoScroll = new JScrollPane(annoPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // Set the alignment, set to not show scrollbar and remove the default border
        annoPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        // A zero-size scrollbar hides it while its model still scrolls, which scrollObjectBrowser
        // uses for arrow keys.
        annoScroll.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
        annoScroll.setBorder(null);
        annoScroll.getViewport().setBorder(null);
        annoScroll.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Create the annotations panel
        m_ObjectBrowserPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_ObjectBrowserPanel.add(annoScroll);
        m_ObjectBrowserPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_ObjectBrowserPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);

        // Create the annotations panel labels
        m_ObjectBrowserLabelPanel = getExpandLabelPanel(ResImg.L_OBJECT_BROWSER, true);
        // Clicking the header toggles the browser through the FIFO; opening requires an available
        // image and first sizes the browser to its content.
        m_ObjectBrowserLabelPanel.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                if (m_ObjectBrowserPanel.isVisible()) {
                    m_PanelFiFo.close(item);
                } else {
                    if (m_ImageController.imageAvailable()) {
                        updateObjectBrowserSize();
                        m_PanelFiFo.open(item);
                    }
                }
            }
        });


        // Registered with filler 0 as the FIFO's single resizable element, so its height is
        // excluded from the space the other sections consume.
        m_PanelFiFo.addElement(item, m_ObjectBrowserPanel, m_ObjectBrowserLabelPanel, 0, true);
        // The browser starts collapsed.
        m_ObjectBrowserPanel.setVisible(false);

        m_ControlPanel.add(m_ObjectBrowserLabelPanel);
        m_ControlPanel.add(m_ObjectBrowserPanel);

        m_ObjectBrowserScrollBarModel = annoScroll.getVerticalScrollBar().getModel();
        
        // The result is always 0.
        return 0;
    }

    /**
     * Sets the browser's height to the sum of its group heights, capped by the space the FIFO
     * leaves for the resizable section: groups totalling 500 with 320 available get 320.
     */
    public void updateObjectBrowserSize() {

        if (m_ObjectBrowserPanel == null) {
            return;
        }

        int objbH = m_AnnotationObjBGrp.getHeight() + m_ViewObjBGrp.getHeight() + m_NerveObjGrp.getHeight();

        // Renderer-only groups count only when a renderer exists, matching addObjectBrowserGroup.
        if (m_RendererPanel != null) {
           objbH += m_ProfaceObjGrp.getHeight() + m_IOScanObjGrp.getHeight() + m_SegmentedToothObjGrp.getHeight();
        }

        objbH += m_ImplantObjGrp.getHeight();

        int maxBrowserH = m_PanelFiFo.getMaxAvailableForResize();
        if (objbH > maxBrowserH) {
            LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth,
                maxBrowserH);
        }
        else {
             LayoutTools.setComponentSize(m_ObjectBrowserPanel, m_ControlElementWidth,
                  objbH);
        }
        m_ObjectBrowserPanel.revalidate();
    }

    public void setObjectBrowserKeysEnabled(boolean enabled) {
        m_ObjectBrowserKeysEnabled = enabled;
    }

    /* scroll down or up the objectbrowser via keyboard */
    public boolean scrollObjectBrowser(int keyCode) {
        // Returns true whenever the browser is visible and keys are enabled, even for keys other
        // than up and down, so callers treat the key as handled.
        if (m_ObjectBrowserPanel.isVisible() && m_ObjectBrowserKeysEnabled) {
            // Up and down move the scroll value by 5; the model keeps it within range.
            int val = m_ObjectBrowserScrollBarModel.getValue();

            if (keyCode == KeyEvent.VK_UP) {
                val -= 5;
                m_ObjectBrowserScrollBarModel.setValue(val);
            } else if (keyCode == KeyEvent.VK_DOWN) {
                val += 5;
                m_ObjectBrowserScrollBarModel.setValue(val);
            }

            return true;
        }

        return false;
    }

    /**
     * Empty hook for subclasses.
     */
    public void pressedFB(){
    }
    // ================ PANOAMIC PANEL =============== //
    /** Creates the panel for panoramic editting tools. This panel contains buttons to enable defining panoramic points,
     * select the standard curve and adjust the panoramic width.
     */
    protected JPanel createPanoramicPanel() {
        // The editor is created with "PP" for panoramic keys and "CP" otherwise, and registered
        // for mode changes of this UI key.
        m_PanoramaEditor = new PanoramaEditor(this, m_Controller, Constant3D.keyOfPanoramic(getUIKey()) ? "PP" : "CP", false);
        m_Controller.addModeChangeListener(getUIKey(), m_PanoramaEditor);
        LinkedList panoramaList = m_PanoramaEditor.getButtonList();
        // The section title depends on the medical property; the editor's buttons follow it in the
        // popup list.
        m_PopupButtonList.add(new String(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?
            ResImg3D.L_CURVED_REF :ResImg3D.L_PANORAMIC));
        m_PopupButtonList.addAll(panoramaList);
        
        //Render mode popup
        JPanel panoramicPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // A single-selection model keeps one mode item selected at a time in the popup.
        m_RenderModePopup = new JPopupMenu();
        DefaultSingleSelectionModel singleModel = new DefaultSingleSelectionModel();
        m_RenderModePopup.setSelectionModel(singleModel);

        //popup menu
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                int type;
                // The action command is the item's index, which onRendPopupAction treats as the
                // render mode ordinal.
                type = Integer.valueOf(((JMenuItem) actionEvent.getSource()).getActionCommand());
                onRendPopupAction(type);
            }
        };

        Vector icons = RenderMode.getIcons();
        String tmp[] = RenderMode.getStrings();

        // Each mode icon is redrawn at 30x30 with a 6 px margin on a 42x42 canvas, giving the
        // items a uniform size.
        for (int i = 0; i < icons.size(); i++) {
            ImageIcon icon = (ImageIcon) icons.get(i);
            BufferedImage buf = new BufferedImage(42, 42,
                  BufferedImage.TYPE_INT_ARGB_PRE);
            Graphics2D g = buf.createGraphics();
            g.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING,
                  RenderingHints.VALUE_RENDER_QUALITY));
            g.drawImage(icon.getImage(), 6, 6, 30, 30, null);
            g.dispose();
            icon = new ImageIcon(buf);
            JRadioButtonMenuItem modemi = new JRadioButtonMenuItem(tmp[i], icon);
            modemi.setActionCommand(String.valueOf(i));
            modemi.addActionListener(actionListener);
            m_RenderModePopup.add(modemi);
            // The first mode starts selected; updateRenderModePopup later syncs the selection with
            // the options.
            if (i == 0) {
                modemi.setSelected(true);
            }
        }

        // add popup button
        panoramaList.add((JButton)ButtonFactory.createButton(new AbstractAction() {
            // Opens the mode menu below the button; this button is added after the popup list was
            // copied, so it is on the panel but not in the popup list.
            public void actionPerformed(ActionEvent e) {
                JButton targetButton = (JButton) e.getSource();
                m_RenderModePopup.show(targetButton, 0, targetButton.getHeight());
            }
        }, ResImg3D.loadIcon("i_3D_view2.png"), ResImg3D.loadIcon("i_3D_view2_s.png"),
                ResImg3D.loadIcon("i_3D_view2_h.png"), ResImg3D.L_REND_MODE, false, "Panoramic rend mode"));

        UITools.addButtonsToPanel(panoramicPanel, panoramaList, UITools.DEFAULT_BUTTONS_PER_ROW);
        panoramicPanel.setOpaque(false);
        panoramicPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        panoramicPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panoramicPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);


        return panoramicPanel;
    }

    // ================ RENDERING =============== //
    /** Creates the panel for the 3D rendering buttons. */
    protected JPanel createRendButtonPanel() {
        // Builds the rendering buttons; only the histogram, pseudo and light buttons are guarded
        // for a missing renderer.
        final LinkedList<JToggleButton> pressList = null;
        final boolean reverse = true;
        boolean pressPermanent = true;
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        AbstractButton button;

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // Histogram and light are placed in the panel; the pseudo button is created and kept for
        // updateRendButtonStates but is not placed.
        if (m_RendererPanel != null) {
            button = ButtonFactory.createTbButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    onRendHistogramDialog();
                }
            }, ResImg.loadIcon("i_measure_histogram.png"), ResImg.loadIcon("i_measure_histogram_h.png"),
                    ResImg.loadIcon("i_measure_histogram_s.png"), ResImg.L_ADJUST_LEVELS, true);
            button.setSelected(false);
            m_RendHistogramDlgButton = (JToggleButton) button;
            buttonList.add(button);

            button = ButtonFactory.createTbButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    onShowPseudo(((AbstractButton) e.getSource()).isSelected());
                }
            }, ResImg3D.loadIcon("i_show_pseudo.png"), ResImg3D.loadIcon("i_show_pseudo_h.png"),
                    ResImg3D.loadIcon("i_show_pseudo_s.png"), ResImg3D.L_SHOW_PSEUDO, pressPermanent);
            button.setSelected(m_RendererPanel.getShowPseudo());
            button.setName("Pseudo");
            m_PseudoButton = (JToggleButton) button;

            button = ButtonFactory.createTbButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    m_RendererPanel.setLightDirection(((AbstractButton) e.getSource()).isSelected());
                }
            }, ResImg3D.loadIcon("i_rend_lightdirec.png"), ResImg3D.loadIcon("i_rend_lightdirec_h.png"),
            ResImg3D.loadIcon("i_rend_lightdirec_s.png"), ResImg3D.L_LIGHT_DIRECTION, pressPermanent);
            button.setSelected(m_RendererPanel.getLightDirection());
            button.setName("Light");
            m_RendLightDirButton = (JToggleButton) button;
            buttonList.add(button);
        }

        // Annotation overlay in rendering
        button = ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                // For a cropped volume the check shows a message and the toggle is undone.
                if (!checkRendRotationState()) {
                    m_RendererPanel.showAnnotationOverlay(source.isSelected());
                } else {
                    source.setSelected(false);
                }
            }
        }, ResImg3D.loadIcon("i_show_orient_lines.png"), ResImg3D.loadIcon("i_show_orient_lines_h.png"),
                ResImg3D.loadIcon("i_show_orient_lines_s.png"), ResImg3D.TIP_SHOW_ANNOS, true);
        // Without a renderer the initial state is off.
        button.setSelected(m_RendererPanel != null ? m_RendererPanel.getShowAnnotationOverlays() : false);
        button.setName("Rend Annotation overlay");
        m_RendAnnoOverlayButton = (JToggleButton) button;
        buttonList.add(m_RendAnnoOverlayButton);

        // Plane buttons refresh plane visibility and repaint, or undo the toggle for a cropped
        // volume.
        m_ButtonXPlane = (JToggleButton) ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!checkRendRotationState()) {
                    updateRenderingPlaneVisibility();
                    m_RendererPanel.update();
                }else {
                    ((AbstractButton)e.getSource()).setSelected(false);
                }
            }
        }, ResImg3D.loadIcon("i_plane_x.png"), ResImg3D.loadIcon("i_plane_x_h.png"),
                ResImg3D.loadIcon("i_plane_x_s.png"), ResImg3D.L_SHOW_SAGITTAL, true);
        m_ButtonXPlane.setSelected(false);
        // For UI key "S" the plane buttons exist but are not placed in the panel.
        if (!getUIKey().equals("S"))
            buttonList.add(m_ButtonXPlane);

        m_ButtonYPlane = (JToggleButton) ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!checkRendRotationState()) {
                    updateRenderingPlaneVisibility();
                    m_RendererPanel.update();
                }else {
                    ((AbstractButton)e.getSource()).setSelected(false);
                }
            }
        }, ResImg3D.loadIcon("i_plane_y.png"), ResImg3D.loadIcon("i_plane_y_h.png"),
                ResImg3D.loadIcon("i_plane_y_s.png"), ResImg3D.L_SHOW_CORONAL, true);
        m_ButtonYPlane.setSelected(false);
        if (!getUIKey().equals("S"))        
        buttonList.add(m_ButtonYPlane);

        m_ButtonZPlane = (JToggleButton) ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!checkRendRotationState()) {
                    updateRenderingPlaneVisibility();
                    m_RendererPanel.update();
                }else {
                    ((AbstractButton)e.getSource()).setSelected(false);
                }
            }
        }, ResImg3D.loadIcon("i_plane_z.png"), ResImg3D.loadIcon("i_plane_z_h.png"),
                ResImg3D.loadIcon("i_plane_z_s.png"), ResImg3D.L_SHOW_AXIAL, true);
        m_ButtonZPlane.setSelected(false);
        if (!getUIKey().equals("S"))        
        buttonList.add(m_ButtonZPlane);

        m_ButtonXYZPlane = (JToggleButton) ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!checkRendRotationState()) {
                    // The all-planes button copies its state to the three single-plane buttons
                    // before refreshing.
                    m_ButtonXPlane.setSelected(m_ButtonXYZPlane.isSelected());
                    m_ButtonYPlane.setSelected(m_ButtonXYZPlane.isSelected());
                    m_ButtonZPlane.setSelected(m_ButtonXYZPlane.isSelected());
                    updateRenderingPlaneVisibility();
                    m_RendererPanel.update();
                }else {
                    m_ButtonXYZPlane.setSelected(false);
                }
            }
        }, ResImg3D.loadIcon("i_plane_xyz.png"), ResImg3D.loadIcon("i_plane_xyz_h.png"),
                ResImg3D.loadIcon("i_plane_xyz_s.png"), ResImg3D.L_SHOW_ALL_PLANES, true);
        m_ButtonXYZPlane.setSelected(false);
        if (!getUIKey().equals("S"))
        buttonList.add(m_ButtonXYZPlane);

        // Show Box button
        button = ButtonFactory.createTbButton(new AbstractAction() {
            // Relies on a renderer at click time.
            public void actionPerformed(ActionEvent e) {
                m_RendererPanel.onShowVBox(((AbstractButton) e.getSource()).isSelected());
            }
        }, ResImg3D.loadIcon("i_show_vbox.png"), ResImg3D.loadIcon("i_show_vbox_h.png"),
                ResImg3D.loadIcon("i_show_vbox_s.png"), ResImg3D.L_SHOW_VBOX, true);
        button.setSelected(m_RendererPanel != null ? m_RendererPanel.getShowVBox() : false);
        button.setName("Volume boundaries");
        m_ShowVBoxButton = (JToggleButton) button;
        buttonList.add(m_ShowVBoxButton);

        // Perspective button
        button = ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                m_RendererPanel.onShowPerspective(((AbstractButton) e.getSource()).isSelected());
            }
        }, ResImg3D.loadIcon("i_show_perspective.png"), ResImg3D.loadIcon("i_show_perspective_h.png"),
                ResImg3D.loadIcon("i_show_perspective_s.png"), ResImg3D.L_SHOW_PERSPECTIVE, true);
        button.setSelected(m_RendererPanel != null ? m_RendererPanel.getShowPerspective() : false);
        button.setName("Perspective");
        m_PerspectiveButton = (JToggleButton) button;
        buttonList.add(m_PerspectiveButton);

        // Show Soft Tissue button
        button = ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Without a soft-tissue overlay the toggle changes nothing.
                Overlay soft = m_ImageController.getSoftTissueOverlay(0);
                if (soft == null) {
                    return;
                }
                // The enabled flag is 1 for selected and 0 otherwise; button states are then
                // re-derived from the overlay.
                int enabled = 0;
                if (((AbstractButton) e.getSource()).isSelected()) {
                    enabled = 1;
                }
                soft.setEnabled(enabled);
                updateRendButtonStates();
                if (m_RendererPanel != null) {
                    m_RendererPanel.updateOverlay(soft,true);
                }
            }
        }, ResImg3D.loadIcon("i_soft_tissue.png"), ResImg3D.loadIcon("i_soft_tissue_h.png"),
                ResImg3D.loadIcon("i_soft_tissue_s.png"), "Show Soft Tissue", true);
        button.setSelected(false);
        button.setName("Show Soft Tissue");
        m_RendSoftTissueButton = (JToggleButton) button;
        buttonList.add(m_RendSoftTissueButton);

        // Show Soft Tissue Outline button
        button = ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                Overlay soft = m_ImageController.getSoftTissueOverlay(0);
                if (soft == null) {
                    return;
                }

                if (((AbstractButton) e.getSource()).isSelected()) {
                    // Outline sets type 3 and enables the overlay; deselecting sets type 0 and
                    // leaves the enabled flag as it was.
                    soft.setType(3);
                    soft.setEnabled(1);
                } else {
                    soft.setType(0);
                }
                updateRendButtonStates();
                if (m_RendererPanel != null) {
                    m_RendererPanel.updateOverlay(soft,true);
                }
            }
        }, ResImg3D.loadIcon("i_soft_tissue_outline.png"), ResImg3D.loadIcon("i_soft_tissue_outline_h.png"),
                ResImg3D.loadIcon("i_soft_tissue_outline_s.png"), "Show Soft Tissue Outline", true);
        button.setSelected(false);
        button.setName("Show Soft Tissue Outline");
        m_RendOutlineButton = (JToggleButton) button;
        buttonList.add(m_RendOutlineButton);

        // Soft Tissue color button
        button = ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                ColorChooserDlg colorChooserDlg = new ColorChooserDlg(m_DialogOwner,
                        AbstractUI.this, m_RendColorButton);
                // The color arrives through setColor.
                colorChooserDlg.setVisible(true);
                ((AbstractButton) e.getSource()).setSelected(false);
            }
        }, ResImg3D.loadIcon("i_choose_color_transparent.png"),
                ResImg3D.loadIcon("i_choose_color_transparent_h.png"),
                ResImg3D.loadIcon("i_choose_color_transparent_s.png"),
                "Select Soft Tissue Color", true);
        button.setSelected(false);
        button.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        button.setName("Select Soft Tissue Color");
        m_RendColorButton = (JToggleButton) button;
        buttonList.add(m_RendColorButton);

        // Render Smoothing button
        String renderingJavaVersion = System.getProperty("j3d.rend");
            // From here the initial states are read from the renderer without a null check, so
            // this part needs a renderer.
            button = ButtonFactory.createTbButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    m_RendererPanel.setSmoothing(((AbstractButton) e.getSource()).isSelected());
                }
            }, ResImg3D.loadIcon("i_render_smooth.png"), ResImg3D.loadIcon("i_render_smooth_h.png"),
                    ResImg3D.loadIcon("i_render_smooth_s.png"), "Smoothing", pressPermanent);
            button.setSelected(m_RendererPanel.getSmoothing());
            button.setName("Smoothing");
            m_SmoothingButton = (JToggleButton) button;
            buttonList.add(m_SmoothingButton);

        // Enhanced depth button
        button = ButtonFactory.createTbButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Before changing enhanced depth, soft tissue is switched off by deselecting its
                // button and invoking its listeners by hand, since setSelected does not fire them.
                m_RendSoftTissueButton.setSelected(false);
                ActionListener[] als = m_RendSoftTissueButton.getActionListeners();
                for (ActionListener al : als) {
                    al.actionPerformed(new ActionEvent(m_RendSoftTissueButton, 0, null));
                }
                m_RendererPanel.setDistanceBlur(((AbstractButton) e.getSource()).isSelected());
            }
        }, ResImg3D.loadIcon("i_distance_blur.png"), ResImg3D.loadIcon("i_distance_blur_h.png"),
                ResImg3D.loadIcon("i_distance_blur_s.png"), "Enhanced Depth", pressPermanent);
        button.setSelected(m_RendererPanel.getDistanceBlur());
        button.setName("EnhancedDepth");
        m_DistanceBlurButton = (JToggleButton) button;
        buttonList.add(m_DistanceBlurButton);

        // Auto levels button
        button = ButtonFactory.createTbButton(new AbstractAction() {
            // Auto levels switches soft tissue off the same way before applying.
            public void actionPerformed(ActionEvent e) {
                m_RendSoftTissueButton.setSelected(false);
                ActionListener[] als = m_RendSoftTissueButton.getActionListeners();
                for (ActionListener al : als) {
                    al.actionPerformed(new ActionEvent(m_RendSoftTissueButton, 0, null));
                }
                m_RendererPanel.setAutoLevels(((AbstractButton) e.getSource()).isSelected());
            }
        }, ResImg3D.loadIcon("i_distance_blur.png"), ResImg3D.loadIcon("i_distance_blur_h.png"),
                ResImg3D.loadIcon("i_distance_blur_s.png"), "Auto Levels", pressPermanent);
        button.setSelected(m_RendererPanel.getAutoLevels());
        button.setName("AutoLevels");
        // The auto levels button is kept in a field but not placed in the panel.
        m_AutoLevelsButton = (JToggleButton) button;

        int buttonsPerRow = UITools.DEFAULT_BUTTONS_PER_ROW;
        if ( UITools.isInSmallYMode() ) {
        }
        // make panel from the buttons
        UITools.addButtonsToPanel(buttonPanel, buttonList, buttonsPerRow);
        buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        return buttonPanel;
    }

    /** Sets the color of the soft tissue overlay. Implementation of the
     * IColorReceiver interface.
     *
     * @param color The color to use for the soft tissue overlay.
     */
    public void setColor(Color color) {
        // Stores the color as a packed RGB integer and refreshes the renderer's overlay; without
        // an overlay the color is discarded.
        Overlay soft = m_ImageController.getSoftTissueOverlay(0);
        if (soft != null) {
            soft.setColor(color.getRGB());
            if (m_RendererPanel != null) {
                m_RendererPanel.updateOverlay(soft,true);
            }
        }
    }

    /**
     * Returns true, after an information message, when the renderer holds a cropped raw image;
     * callers then undo the toggle.
     */
    private boolean checkRendRotationState() {
        if(m_RendererPanel.getCropRawImage() != null) {
            JOptionPane.showMessageDialog(null,
                    "Cannot show objects in rendering for rotated and cropped volume.\nPlease reset volume first.!","",JOptionPane.INFORMATION_MESSAGE);
                    return true;
        }
        return false;
    }
    
    /** Creates the panel with the rendered image.
    *
    * @param addRenderer If true the renderer is added to the panel.
    */
    protected JPanel createRendPanel(boolean addRenderer) {
        // Requires a renderer; the panel only hosts it when addRenderer is true.
        m_RendererPanel.setBackground(Color.BLACK);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setAlignmentY(JPanel.TOP_ALIGNMENT);

        if (addRenderer) {
            panel.add(m_RendererPanel, BorderLayout.CENTER);
        }

        panel.setBackground(Color.BLACK);

        return panel;
    }

    /** Updates the three dimensional rendering planes according to buttons.*/
    protected void updateRenderingPlaneVisibility() {
    }

    /** Final cleaning. */
    public void concludeDialogs() {
        // Cancels whichever levels dialogs are still visible.
        if (m_RendHistogramDlg != null && m_RendHistogramDlg.isVisible()) {
            m_RendHistogramDlg.onCancel();
        }
        if (m_HistogramDlg != null && m_HistogramDlg.isVisible()) {
            m_HistogramDlg.onCancel();
        }
    }

    /** Shows the histogram dialog for rendering. */
    protected void onRendHistogramDialog() {
        // Created once; the raw-data levels dialog is disposed and its button cleared, so only one
        // levels dialog is shown at a time.
        if (m_RendHistogramDlg == null) {
            m_RendHistogramDlg = new Levels3dDlg(m_DialogOwner,
                    m_ImageController, this, true, m_RendHistogramDlgButton);
        }
        if (m_HistogramDlg != null && m_HistogramDlg.isShowing()) {
            m_HistogramDlg.dispose();
            m_HistogramDlgButton.setSelected(false);
        }
        if (m_RendHistogramDlg.isShowing()) {
            return;
        }

        // true asks for the rendering values.
        m_RendHistogramDlg.setInitValues(true);
        m_RendHistogramDlg.setVisible(true);
    }

    /** Shows the histogram dialog for raw data. */
    protected void onHistogramDialog() {
        // Mirror of onRendHistogramDialog for raw data, closing the rendering dialog instead.
        if (m_HistogramDlg == null) {
            m_HistogramDlg = new Levels3dDlg(m_DialogOwner,
                    m_ImageController, this, false, m_HistogramDlgButton);
        }
        if (m_RendHistogramDlg != null && m_RendHistogramDlg.isShowing()) {
            m_RendHistogramDlg.dispose();
            m_RendHistogramDlgButton.setSelected(false);
        }
        if (m_HistogramDlg.isShowing()) {
            return;
        }

        m_HistogramDlg.setInitValues(false);
        m_HistogramDlg.setVisible(true);
    }

    /** Activates pseudo mode or pseudo-color rendering.
     *
     * @param on If true pseudo colors are shown.
     */
    protected void onShowPseudo(boolean on) {
        // Builds a 256-entry pseudo-color table from the image's points and colors when colors
        // exist; otherwise the renderer keeps its previous table.
        if (m_ImageController.imageAvailable()) {
            Point2D[] points = m_ImageController.getCImage().getPseudoPoints();
            Color[] colors = m_ImageController.getCImage().getPseudoColors();
            if (colors != null) {
                int[] lut = new int[256];
                Lut.calculatePseudoLUT(lut, points, colors);

                m_RendererPanel.setColorLookupTable(lut);
            }
        }
        // The pseudo switch is applied even without an image.
        m_RendererPanel.setShowPseudo(on);
        m_RendererPanel.update();
        m_RendererPanel.updateSwitches();
    }

    /**
     * Creates the label panels for the label panels in the control panel.
     * @param text Label text.
     */
    public JPanel getLabelPanel(String text) {
        // Header with the text after an 8 px strut and glue, fixed to the control panel width and
        // its preferred height plus 4.
        Color gc0 = LAFConstants.DARK_BLUE;
        JPanel labelPanel = new GradientJPanel(null, false, false);
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        labelPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        JLabel label = new JLabel(text);

        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setBackground(gc0);
        labelPanel.setBackground(gc0);
        label.setForeground(Color.WHITE);
        label.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 14));

        labelPanel.add(Box.createHorizontalStrut(8));
        labelPanel.add(label);
        labelPanel.add(Box.createHorizontalGlue());

        Dimension dim = new Dimension(m_ControlPanelWidth,
                labelPanel.getPreferredSize().height + 4);
        labelPanel.setPreferredSize(dim);
        labelPanel.setMaximumSize(dim);
        labelPanel.setMinimumSize(dim);

        return labelPanel;
    }

    /**
     * Creates the label panels for the label panels in the control panel.
     * @param text Label text.
     * @param expanded If true the expanded icon is shown.
     */
    public JPanel getExpandLabelPanel(String text, boolean expanded) {
        // Adds a right-aligned arrow: up when expanded, down otherwise.
        JPanel labelPanel = getLabelPanel(text);

        Color gc0 = LAFConstants.DARK_BLUE;
        ImageIcon expandIcon = ResImg.loadIcon("i_expand_down_white.png");
        if (expanded) {
            expandIcon = ResImg.loadIcon("i_expand_up_white.png");
        }
        JLabel iconLabel = new JLabel(expandIcon);
        iconLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        iconLabel.setBackground(gc0);
        iconLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // The icon label ends up as child 3, after strut, text label and glue;
        // PanelFiFo.addElement reads component 3 as this label, so the order must stay.
        labelPanel.add(iconLabel);

        labelPanel.add(Box.createHorizontalStrut(8));

        return labelPanel;
    }

    /**
     * Creates the filler panel for inbetween the control panels.
     * @param height Height
     */
    protected JPanel createFillerPanel(int height) {
        JPanel fillerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The strut is 18 px high.
        fillerPanel.add(Box.createVerticalStrut(18));
        fillerPanel.setOpaque(false);
        fillerPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        fillerPanel.setAlignmentX(JPanel.CENTER_ALIGNMENT);
        return fillerPanel;
    }

    /** Sets focus on the threshold slider.*/
    protected void setFocusThresholdSlider() {
        // The field is never null after construction.
        if (m_RendThresholdSlider != null) {
            m_RendThresholdSlider.requestFocus();
        }
    }

    // ================ NESTED CLASS ======================== //
    /**
     * Listens to resize events and resizes the panels to the current window size.
     */
    protected class ResizeAdapter extends ComponentAdapter {

        public ResizeAdapter() {
            super();
        }
        /**
         * Only a visible panel reacts; setSizes is empty in the base.
         */
        public void componentResized(ComponentEvent e) {
            if (isVisible()) {
                setSizes();
            }
        }
    }
    // ============ HELPFUL METHODS =============== //

    public String getMaximizedView(){
        return new String();
    }

    // ====================== GROUP 5 - INTER PANEL MESSAGING ========================= //
    // keep track of which panels are opened in an array
    public class PanelFiFo {

        /**
         * One registered section: its panel, optional header, header arrow label, filler height,
         * index and resizable flag.
         */
        class FiFoInfo {

            /** holds the attached panel */
            Component panel;
            /** each panel needs to reserve space for the filler */
            int fillerSize;
            /** the attached panel contains a label panel allowing it to be opened and closed */
            JPanel labelPanel;
            /** this label must be updated to show expanded state */
            JLabel label;
            /** each panel gets an index number */
            int index;
            /** denotes that this panel can be resized to any size*/
            boolean resizable;
        }
        /**
         * Sections in registration order.
         */
        private ArrayList<FiFoInfo> m_FiFo;
        /**
         * Total height available to the control sections; set through setMaxSize.
         */
        private int m_MaxSize;
        /**
         * Indexes of open sections, oldest first; open collapses from the front.
         */
        private LinkedList<Integer> m_Opened;
        /**
         * Set by the first resizable section; a second one is only reported on the error stream.
         */
        private boolean m_ResizableSet = false;
        /**
         * Fixed 10 px reserved at the bottom.
         */
        private int endFiller = 10;

        public PanelFiFo() {
            m_FiFo = new ArrayList<FiFoInfo>();
            m_Opened = new LinkedList<Integer>();
        }

        public void setMaxSize(int size) {
            m_MaxSize = size;
        }

        /** Get the max available space that resizable element can use */
        public int getMaxAvailableForResize() {
            // Returns the height left for the resizable section: max 900, four 30 px headers,
            // fillers 3 x 18 and one visible 200 px section leave 900 - (10 + 200 + 120 + 54) =
            // 516.
            int totalSize = endFiller;
            for (FiFoInfo fiFoInfo : m_FiFo) {
                if (fiFoInfo.panel.isVisible() && !fiFoInfo.resizable) {
                    totalSize += fiFoInfo.panel.getPreferredSize().height;
                }
                if (fiFoInfo.labelPanel != null) {
                    totalSize += fiFoInfo.labelPanel.getPreferredSize().height;
                }
                totalSize += fiFoInfo.fillerSize;
            }
            return m_MaxSize - totalSize;
        }

        public void addElement(int index, Component panel, JPanel labelPanel, int filler, boolean resizable) {
            FiFoInfo info = new FiFoInfo();
            info.panel = panel;
            info.labelPanel = labelPanel;
            // The header's child 3 is taken as the arrow label, so header panels must come from
            // getExpandLabelPanel.
            if ( labelPanel != null ) {
                info.label = (JLabel) labelPanel.getComponent(3);
            }
            info.fillerSize = filler;
            info.index = index;
            info.resizable = resizable;
            if (resizable) {
                // A second resizable section is still registered, but getMaxAvailableForResize
                // then ignores both of their heights.
                if (m_ResizableSet) {
                    System.err.println("PanelFifo does not support more than one resizable elements!");
                }
                m_ResizableSet = true;
            }
            m_FiFo.add(info);
        }

        /**
         * Hides the first section with this index, shows the down arrow and drops it from the open
         * order; unknown indexes are ignored.
         */
        public void close(int index) {
            for (FiFoInfo fiFoInfo : m_FiFo) {
                if (fiFoInfo.index == index) {
                    fiFoInfo.panel.setVisible(false);
                    if (fiFoInfo.label != null) {
                        fiFoInfo.label.setIcon(m_DownIcon);
                    }
                    if (m_Opened.contains(new Integer(index))) {
                        m_Opened.remove(new Integer(index));
                    }
                    return;
                }
            }
        }
        
        public void closeAll(){
        	for (FiFoInfo fiFoInfo : m_FiFo) {
        		close(fiFoInfo.index);
        	}
        }
        
        public int getPanelCount(){
            if (m_FiFo == null) return 0;
            return m_FiFo.size();
            
        }

        /**
         * Shows the section, shows the up arrow and appends it to the open order if missing, then
         * collapses the oldest sections while the height is over the limit and more than one is
         * open.
         */
        public void open(int index) {
            for (FiFoInfo fiFoInfo : m_FiFo) {
                if (fiFoInfo.index == index) {
                    fiFoInfo.panel.setVisible(true);
                    if (fiFoInfo.label != null) {
                        fiFoInfo.label.setIcon(m_UpIcon);
                    }
                    if (!m_Opened.contains(new Integer(index))) {
                        m_Opened.add(new Integer(index));
                    }
                    // This estimate counts visible resizable panels, every header and every
                    // filler.
                    int totalSize = endFiller;
                    for (FiFoInfo info : m_FiFo) {
                        if ( info.resizable && info.panel.isVisible() ) {
                            totalSize += info.panel.getPreferredSize().height;
                        }
                        if (info.labelPanel != null) {
                            totalSize += info.labelPanel.getPreferredSize().height;
                        }
                        totalSize += info.fillerSize;
                    }

                    // if the panels will be too large, then close the first opened panels
                    if (totalSize > m_MaxSize && m_Opened.size() > 1) {
                        // The re-check counts visible panel heights, or the filler of hidden ones,
                        // and leaves headers out; any exception is printed and the loop stops.
                        try {
                            do {
                                // Closes the oldest open section first.
                                close(m_Opened.getFirst().intValue());
                                totalSize = 0;
                                for (FiFoInfo info : m_FiFo) {
                                    if (info.panel.isVisible()) {
                                        totalSize += info.panel.getPreferredSize().height;
                                    } else {
                                        totalSize += info.fillerSize;
                                    }
                                }
                            } while (totalSize > m_MaxSize && m_Opened.size() > 1);
                        } catch (Exception ex) {
                            ex.printStackTrace(System.out);
                        }
                    }
                    return;
                }
            }
        }

        /**
         * Moves an already-open index to the end of the open order, so it is the last one
         * collapsed; other indexes are ignored.
         */
        public void closeLast(int index) {
            Integer ind = new Integer(index);
            if (m_Opened.contains(ind)) {
                m_Opened.remove(ind);
                m_Opened.add(new Integer(index));
            }
        }
    }
}
