package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ImplantControl;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.types.FlashlightSettings;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CTemplateImage;
import sellemex.typesg.Implant;
import sellemex.types.CImageOp;
import sellemex.types.CImplantLib;
import sellemex.typesg.Annotation;
import solmetra.types.CUser;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import sellemex.tools.ImageTools;
import java.awt.geom.Point2D;
import java.util.Locale;
import belsatec.uikit.RxDialog;
import ralradex.res.RxText;
import sellemex.typesg.ImageInfo;
import java.awt.Dialog;
import java.awt.Insets;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import java.awt.event.AdjustmentEvent;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import java.awt.event.ActionListener;
import javax.swing.JMenuItem;
import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import java.awt.geom.RectangularShape;
import sellemex.typesg.AnnotationVertex;
import java.awt.FontMetrics;
import java.awt.geom.Rectangle2D;
import cyrerex.RomexisLookAndFeel;

/**
 * Image control
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

	public static final double MIN_WEIGHT = 0.5;
	
	/**
	 * Taken from the parent frame in the constructor when a parent exists, otherwise left null; it
	 * is only passed on to the image properties dialog opened by showProperties.
	 */
	private IImagingProxy m_ImagingProxy;
	
	/**
	 * View currently painted on m_ImagePanel. With a stack loaded it is one element of
	 * m_ImageViewStack, switched by the stack scroll bar listener. cleanUp replaces it with an
	 * empty view instead of setting it to null, so later calls still find an object.
	 */
	protected ImageView m_ImageView;

	/**
	 * Every view held by this control. Index 0 is the topmost image: addImage inserts there and
	 * removeTopMostImage removes from there. setImage keeps at most one view, and setImageStack
	 * stores its images in reverse order. Filters, display flags, undo for smart pan images and
	 * cleanup are all applied across this list.
	 */
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
	
	/**
	 * Inner panel at BorderLayout.CENTER that paints the view and receives every mode listener;
	 * setMode and setOptContrastMode register on it, never on this control, while wheel listeners
	 * go on this control.
	 */
	protected ImagePanel m_ImagePanel;
	
	/**
	 * Null unless the control was built with a title panel. In the new look it can be placed in
	 * the main frame's layered pane rather than in this panel, and checkTitlePosition then keeps
	 * it aligned with this control's top edge.
	 */
	protected TitlePanel m_TitlePanel;
	
	/**
	 * Holds the previous and next study image buttons; createToolbarPanel hides it and
	 * toggleMaximize shows it only while the control is maximized.
	 */
	private JPanel m_PrevNextPanel;
	
	/**
	 * Color swatch and width field for the annotation being edited. It is shown when an annotation
	 * is started or selected and hidden by setDefaultMode, by leaving selection mode and by
	 * clicking empty space.
	 */
	private JPanel m_AnnotationPanel;

	/**
	 * Shows the annotation width; the annotation itself stores the width multiplied by 100, so 1.5
	 * in this field is an annotation size of 150.
	 */
	private RxTextField m_AnnotationWidth;

	/**
	 * Swatch whose background mirrors the edited annotation's color; pressing it opens a
	 * QuickColorChooser and applies the choice.
	 */
	private JPanel m_AnnotationColor;

	/**
	 * Annotation that the color swatch and width field write into. While null, edits in those
	 * controls change nothing.
	 */
	private CAnnotation m_AnnotationSelection;
	
	/**
	 * Panel built from the title buttons. Its preferred width is reserved on the right when
	 * TitlePanel shortens the title text.
	 */
	private JPanel m_ToolBarPanel;
	
	private JToolBar m_ToolBar;
	
	/**
	 * Vertical image processing toolbar filled by createIpToolbarButtons.
	 */
	private JToolBar m_IpToolBar;
	
	/**
	 * Wrapper of the processing toolbar, shown and hidden by setIpToolBarVisible. Its visibility
	 * also decides whether finishing or closing an adjustment re-enables the stack scroll bar.
	 */
	private JPanel m_IpToolBarPanel;
	
	/**
	 * East container holding the stack scroll bar and, outside the new look, the processing
	 * toolbar panel.
	 */
	private JPanel m_EastPanel;
	
	/**
	 * Popup menu
	 */
	protected JPopupMenu m_PopupMenu;

	/**
	 * Height of the processing toolbar panel read just after it is built. componentResized enables
	 * the show-toolbar button only while this value is positive and the control is shorter than
	 * it.
	 */
	private int m_IpToolBarHeight;

	private JButton m_ButtonMaximize;
	private JButton m_ButtonRestore;
	/**
	 * Processing toolbar visibility recorded when the control is maximized; restoring resets it to
	 * false.
	 */
	private boolean m_IpToolBarVisibleBeforeMax;
	/**
	 * Flipped by toggleMaximize and decides whether its next call maximizes or restores.
	 */
	private boolean m_Maximized;
	protected JButton m_ButtonUndo;
	protected JButton m_ButtonRedo;
	private JButton m_ButtonShowIpToolBar;
	private JButton m_ButtonClose;
	protected JButton m_ButtonProperties;
	protected JButton m_UnsharpButton;
	protected JToggleButton m_ButtonPseudoColors;
	protected JToggleButton m_ButtonOptimizeContrast;
	protected JButton m_ButtonRotate;
	protected JButton m_ButtonCopyToClipboard;
	
	/**
	 * Title buttons that should only work while an image is shown; enableButtons switches them
	 * together and unselectAllButtons walks them. The close button and the smile design buttons
	 * are not in this list, so they stay enabled without an image.
	 */
	private LinkedList<AbstractButton> m_Buttons;
	
	/**
	 * The single open adjustment-style dialog: levels, contrast, histogram, unsharp mask, local
	 * contrast, ceph filter, flashlight setup, line profile or overview. Overview dialogs are also
	 * kept in m_OverviewDlg, and setDefaultMode, acceptAdjustment and closeAdjustmentDlg skip them
	 * so the overview survives mode changes.
	 */
	private AdjustmentDlg m_AdjustmentDlg;
	
	public OverviewDlg m_OverviewDlg;
	
	public ImageOpHistoryDlg m_ImageOpHistoryDlg;
	
	/**
	 * Fixed by the constructor; when false no title panel, toolbars, stack scroll bar or built-in
	 * popup menu exist, and clicks are forwarded to the parent frame instead.
	 */
	public boolean m_ShowTitlePanel;

	/**
	 * Kept on the control so the setting survives switching views; setImageView copies this and
	 * m_PaintImageDate into every view it binds.
	 */
	private boolean m_PaintSelection;
	
	private boolean m_PaintImageDate;
	
	/**
	 * Is polygonal measuring active
	 */
	private boolean m_PolyMeasure;
	
	/**
	 * Mouse position
	 */
	private int m_X, m_Y;
	
	/**
	 * Grid position of this control inside the parent frame, reported by getRow and getCol.
	 */
	private int m_Row;
	private int m_Col;
	
	/**
	 * Reference to parent image frame
	 */
	public MultiImageFrame m_Parent;
	

	/**
	 * Owner window for every dialog this control opens.
	 */
	protected Frame m_ParentFrame;
	
	/**
	 * Mouse and motion listener of the active mode on m_ImagePanel, or null in default mode;
	 * removeCurrentListener detaches it and setMode replaces it.
	 */
	private ImgListener m_CurrentListener;
	
	/**
	 * Mode listeners are created on first use and then reused, so the same instance can be found
	 * among the panel's listeners and removed again.
	 */
	private ZoomInListener m_ZoomInListener;
	
	private ZoomOutListener m_ZoomOutListener;
	
	private PanListener m_PanListener;
	
	private MagnifierListener m_MagnListener;
	
	private FlashlightListener m_FlashListener;
	
	/**
	 * Side in pixels of the magnifier or flashlight square. Entering either mode sets it from the
	 * control size, and FlashMouseWheelListener grows or shrinks it.
	 */
	private int m_SubImgSize = 10;
	
	private DrawListener m_DrawListener;

	private ROIListener m_ROIListener;
	
	private ImplantAddListener m_ImplantAddListener;
	
	private CalibrationListener m_CalibrationListener;
	
	private AnnotationListener m_AnnotationListener;
	
	private AdjustmentListener m_AdjustmentListener;
	
	private CephFilterListener m_CephFilterListener;

	private ProfileListener m_ProfileListener;
	
	/**
	 * Undo and redo engine for image operations; it calls back undoDone, redoDone and
	 * revertToOriginalDone because the constructor registers this control as its listener.
	 */
	private UndoController m_UndoController;
	
	/**
	 * Wheel listeners stay null when not registered. removeAllMouseWheelListeners removes and
	 * nulls all three, so the mode setters that need one re-create and register it after
	 * setDefaultMode.
	 */
	private ZoomMouseWheelListener m_ZoomMouseWheelListener;
	
	private FlashMouseWheelListener m_FlashMouseWheelListener;
	
	private StackMouseWheelListener m_StackMouseWheelListener;
	
	private OptContrastListener m_OptContrastListener;
	
	/**
	 * Filter settings shared with FlashlightSetupDlg; a single right click in flashlight mode
	 * cycles its filter type.
	 */
	private FlashlightSettings m_FlashSettings;
	
	/**
	 * Whole decoded image scaled by the current zoom factor, rebuilt by calculateFlashBuffer when
	 * the flashlight starts and when the stack position changes.
	 */
	private BufferedImage m_FlashBufferBig;
	
	private BufferedImage m_FlashBufSmall;
	
	private BufferedImage m_FlashBufColor;
	
	/**
	 * Default unsharp mask radius and amount; the quick unsharp button's tooltip shows them as (3,
	 * 1.3) until a dialog accepts other values.
	 */
	protected static final int SHARPEN_FILTER_RADIUS = 3;
	
	protected static final double SHARPEN_FILTER_AMOUNT = 1.3;
	
	/**
	 * Radius and amount last accepted from the unsharp mask dialog; applyUnsharpMaskFilter reuses
	 * them for the one-click filter.
	 */
	private int m_nSharpenFilterRadius = SHARPEN_FILTER_RADIUS;
	
	private double m_SharpenFilterAmount = SHARPEN_FILTER_AMOUNT;
	
	/**
	 * Magnifier display variant in the range 0 to 4, advanced modulo 5 by a single right click and
	 * passed to the view when painting.
	 */
	private int m_MaginifierMode;
	
	/**
	 * Cursors are static, loaded once on first use and shared by every control.
	 */
	private static Cursor m_ZoomInCursor;
	
	private static Cursor m_ZoomOutCursor;
	
	private static Cursor m_MagnifierCursor;
	
	private static Cursor m_DrawingCursor;
	
	private static final Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
	
	private static Cursor m_AdjustmentCursor;
	
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
	
	/**
	 * Set whenever the zoom may have changed; ImagePanel.paintComponent then pushes the zoom
	 * factor to the title label and clears the flag.
	 */
	private boolean m_ZoomFactorChanged;
	
	/**
	 * While false the processing toolbar actions return at once; setDefaultMode sets it back to
	 * true.
	 */
	protected boolean m_AllowIPoperations = true;
	
	/**
	 * Set by processing toolbar actions. After an adjustment finishes, refreshMainFrameMode asks
	 * the parent to refresh its buttons and clears it; while set, setROIMode,
	 * setAnnotationSelectionMode and setAdjustROIs keep the current annotation selection.
	 */
	protected boolean m_RefreshMainFrame = false;
	
	/**
	 * Its value runs from 1 to the stack size, and value v shows m_ImageViewStack index v-1. It is
	 * disabled during brightness adjustment and for smart pan images while the processing toolbar
	 * is open.
	 */
	private JScrollBar m_StackScrollBar;
	
	/**
	 * Shared by all controls: the color and width last chosen for a type 53 annotation are applied
	 * to the next one DrawListener starts. A width of -1 means no width has been stored.
	 */
	private static Color m_SketchColor = null;
	private static double m_SketchWidth = -1;
	
	/**
	 * Stack index of the view on screen, or -1 before any stack position is set;
	 * isShowingTopmostImage treats both -1 and 0 as the top.
	 */
	private int m_StackIndex = -1;

	/**
	 * Source of implant mode and model events; setActionController registers this control and
	 * cleanUp unregisters it.
	 */
	private ImplantActionController m_ActionController;

	/**
	 * Supplies implant geometry bytes by file name; without it update2DImplants returns before
	 * touching the shapes.
	 */
	private STLSplitter m_STLSplitter;

	/**
	 * Last properties dialog opened; while it is visible, deleteSelected removes selected text in
	 * the dialog instead of annotations in the image.
	 */
	private ImgPropertiesDlg m_PropertiesDlg;

	/**
	 * Receives overlay paint and mouse callbacks; getSmileDesignImage returns null without it, and
	 * paintControls and mousePressedControls skip it when null.
	 */
	private ImageControlHandler m_ImageControlHandler;
	
	private final static Color BORDER_COLOR = LAFConstants.BACKGROUND;
	
	private final static Color TITLE_BACKGROUND_COLOR = UITools.DEFAULT_BACKGROUND_COLOR;
	private final static Color TITLE_READONLY_BACKGROUND_COLOR = Color.LIGHT_GRAY;
	/**
	 * Set from the constructor; it swaps toolbar buttons, makes setMode detach the old listener
	 * itself, keeps a zoom wheel listener in default mode and adds overlay painting.
	 */
	public boolean SMILEDESIGN;
	/**
	 * Gradient end colors used by paint() for the border and by TitlePanel for its background,
	 * recomputed by setBorder from read-only and selection state.
	 */
	Color m_BorderColorBrighter = Color.LIGHT_GRAY;
	Color m_BorderColorDimmer = Color.DARK_GRAY;
	/**
	 * Processing buttons exposed through getIpToolbarButtons and passed to the toolbar registry;
	 * the history button is added to the toolbar but not to this list.
	 */
	public LinkedList<AbstractButton> m_IpToolbarButtons;
	// indicates that an annotation has been dragged
	private volatile boolean m_AnnotationDragged=false;
	/**
	 * Both are created on first activation and afterwards re-registered instead of rebuilt.
	 */
	private PickColorListener m_PickColorListener;
	private CloneBrushListener m_CloneBrushListener;
	
	/**
	 * Builds a control without smile design behaviour.
	 */
	public ImageControl(Frame parent, MultiImageFrame frame, boolean hasBorder, boolean showTitlePanel, int row, int col) {
		this(parent, frame, hasBorder, showTitlePanel, row, col, false);
	}

	
	
	/**
	 * Builds the control: undo controller, optional toolbars and popup menu, image panel, optional
	 * title panel, border and resize listeners. row and col only record the grid position.
	 */
	public ImageControl(Frame parent, MultiImageFrame frame, boolean hasBorder, boolean showTitlePanel, int row, int col, boolean smileDesign) {
		
		this.SMILEDESIGN = smileDesign;
		
		m_ImageView = null;
		
		m_ParentFrame = parent;
		
		m_Parent = frame;
		
		// Without a parent frame the imaging proxy stays null.
		if(m_Parent!=null)
			m_ImagingProxy = m_Parent.getImagingProxy();
		
		m_Row = row;
		
		m_Col = col;
		
		m_ShowTitlePanel = showTitlePanel;
		
		setLayout(new BorderLayout());
		
		// The undo controller reports undo, redo and revert completion back to this control.
		m_UndoController = new UndoController();
		m_UndoController.addListener(this);
		
		// Toolbars and the popup menu are built before the title panel, so TitlePanel.create_GUI
		// finds m_ToolBar ready and does not create a second one.
		if (m_ShowTitlePanel) {			
			//Tool panel
			createToolbarPanel();
			createIpToolbar();
			createPopupMenu();
		}
		
		m_ImagePanel = new ImagePanel();
		m_ImagePanel.setBackground(new Color(RxSettings.getGN(200, 0xFF37373C)));
		
		// In black mode both panels are transparent so the rounded clip painted in paint() shows
		// the parent behind them.
		if (FadeBoxPanel.m_BlackMode) {
			m_ImagePanel.setOpaque(false);
			setOpaque(false);
		}
		
		if (m_ShowTitlePanel) {
			m_TitlePanel = new TitlePanel();
			m_TitlePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			// In the new look the title panel is added to the main frame's layered pane one layer
			// below the palette layer and later positioned over this control by
			// checkTitlePosition; in black mode it is a normal north child instead. If the parent,
			// its app or the main frame is missing it is added nowhere and only a log line is
			// printed.
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
				if(m_Parent==null) System.out.println("ImageControl:m_Parent is null");
				else if(m_Parent.m_App==null) System.out.println("ImageControl:m_Parent.m_App is null");
				else if(m_Parent.m_App.getMainFrame()==null) System.out.println("ImageControl:m_Parent.m_App.getMainFrame is null");
				else{
					if (!FadeBoxPanel.m_BlackMode) {
						m_Parent.m_App.getMainFrame().getLayeredPane().add(m_TitlePanel, JLayeredPane.PALETTE_LAYER.intValue() - 1);
					} else {
						add(m_TitlePanel, BorderLayout.NORTH);
					}
				}
			}
			else{
				add(m_TitlePanel, BorderLayout.NORTH);
			}
			// Hidden until setImageView binds a view with an image or a template; buttons stay
			// disabled until then.
			m_TitlePanel.setVisible(false);
			enableButtons(false);
		}
		
		add(m_ImagePanel, BorderLayout.CENTER);
		
		
		// With a border requested, setBorder() only computes the gradient colors and clears the
		// Swing border, since paint() draws the rounded frame itself; otherwise a one-pixel empty
		// border on the bottom and right separates grid cells.
		if (hasBorder){
			setBorder();
		}
		else{			
			setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 1));
		}
		
		
		addComponentListener(new ImageCtrlAdapter());
		
		// Outside the new look the overview dialog follows this control's visibility in the
		// component hierarchy, appearing when it is showing and hiding when it is not.
		if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
		addHierarchyListener(new HierarchyListener() {
			
			public void hierarchyChanged(HierarchyEvent e) {
				if (ImageControl.this.isShowing()) {
					if (m_OverviewDlg != null && !m_OverviewDlg.isShowing()) {
						m_OverviewDlg.setVisible(true);
					}
				}
				else {
					if (m_OverviewDlg != null && m_OverviewDlg.isShowing()) {
						m_OverviewDlg.setVisible(false);
					}
				}
			}
		});
		}
		
		m_FlashSettings = new FlashlightSettings();
		
		
		// Without a title panel this control has no modes of its own for clicks, so each click is
		// converted and passed to the mouse listeners of the parent frame's main panel (relative
		// to that panel's grandparent and shifted up by 35 pixels) and of the parent's image
		// panel.
		if(!showTitlePanel){
			// forward clicks to the listeners of the parent frame's panels
			m_ImagePanel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if(m_Parent!=null && m_Parent.m_MainPanel.getParent()!=null && m_Parent.m_MainPanel.getParent().getParent()!=null){
						for(MouseListener ML:m_Parent.m_MainPanel.getMouseListeners()){
							System.out.println("M1Listener:"+ML+":POINT:"+e.getPoint());
							MouseEvent me2 = SwingUtilities.convertMouseEvent(ImageControl.this.m_ImagePanel,e,ImageControl.this.m_Parent.m_MainPanel.getParent().getParent());
							System.out.println("NEWPOINT:"+me2.getPoint()+":"+ImageControl.this.m_ImagePanel.getLocationOnScreen()+":"+ImageControl.this.m_Parent.m_MainPanel.getParent().getParent().getLocationOnScreen());
							me2.translatePoint(0, -35);
							ML.mouseClicked(me2);
						}
					}
					if(m_Parent!=null && m_Parent.m_ImagePanel!=null){
						for(MouseListener ML:m_Parent.m_ImagePanel.getMouseListeners()){
							System.out.println("M2Listener:"+ML+":POINT:"+e.getPoint());
							MouseEvent me2 = SwingUtilities.convertMouseEvent(ImageControl.this.m_ImagePanel,e,ImageControl.this.m_Parent.m_ImagePanel);
							System.out.println("NEWPOINT:"+me2.getPoint()+":"+ImageControl.this.m_ImagePanel.getLocationOnScreen()+":"+ImageControl.this.m_Parent.m_ImagePanel.getLocationOnScreen());
							ML.mouseClicked(me2);
						}
					}
				}
			});
		}
		// These overwrite the settings-based background chosen above, and the setBackground
		// override also colors the image panel; setImageView picks a settings color again once a
		// view is bound.
		m_ImagePanel.setBackground(Color.BLACK);
		setBackground(Color.BLACK);
		
		// In the new look the floating title panel is repositioned whenever this control is
		// resized or moved.
		if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
			this.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					checkTitlePosition();

				}
				public void componentMoved(ComponentEvent e) {
					checkTitlePosition();

				}

			});
		}
	
	}

	
	/**
	 * Places the title panel over the top edge of this control in the main frame's layered pane.
	 */
	private void checkTitlePosition(){
			
		// Sizes the title to this control's width and the title's preferred height and places it
		// at this control's origin converted into the main frame's layered pane. It depends on
		// m_Parent, its app and its main frame being present.
		if(m_TitlePanel!=null){
			Dimension dim = new Dimension(this.getWidth(),m_TitlePanel.getPreferredSize().height);
			Point p = SwingUtilities.convertPoint(this, 0,0,m_Parent.m_App.getMainFrame().getLayeredPane());
			m_TitlePanel.setBounds(p.x,p.y,dim.width,dim.height);
			m_TitlePanel.setSize(dim);
			m_TitlePanel.setMaximumSize(dim);
			m_TitlePanel.setMinimumSize(dim);
			m_TitlePanel.invalidate();
			m_TitlePanel.revalidate();
			m_TitlePanel.validate();
		}
	}
	
	/**
	 * Gray gradient by default, black as the bright end for read-only images, and background to
	 * dark blue when selected; selection is tested last so it wins over read-only.
	 */
	public void setBorder() {
		m_BorderColorBrighter = Color.LIGHT_GRAY;
		m_BorderColorDimmer = Color.DARK_GRAY;
		if(m_ImageView!=null)
		if(m_ImageView.getCImage()!=null && m_ImageView.getCImage().isReadOnly()){
			m_BorderColorBrighter = Color.BLACK;
		}
		 if (m_ImageView!=null && m_ImageView.isSelected()) {
			 m_BorderColorBrighter = BORDER_COLOR;
			 m_BorderColorDimmer = LAFConstants.DARK_BLUE;
		 }
		
		// The Swing border is removed because paint() draws the rounded border with these colors;
		// the title background follows the bright color.
		setBorder(null);
		 if(m_TitlePanel!=null)
		 m_TitlePanel.setBackground(m_BorderColorBrighter);
	}
	
	
	
	@Override
	public void paint(Graphics g) {
		
		// In black mode everything, children included, is clipped to a rounded rectangle with the
		// FadeBoxPanel arc, and the original clip is restored before returning.
		Graphics2D g2 = (Graphics2D) g;
		Shape clip = null;
		if (FadeBoxPanel.m_BlackMode) {
			clip = g2.getClip();
			Area area = new Area(clip);
			Area area2 = new Area(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), FadeBoxPanel.m_BoxBorderArc, FadeBoxPanel.m_BoxBorderArc));
			area.intersect(area2);
			g2.setClip(area);
		}
		super.paint(g);
		// Without a title panel, or in black mode, no border stroke is drawn.
		if (!m_ShowTitlePanel) {
			if (FadeBoxPanel.m_BlackMode) {
				g2.setClip(clip);
			}
			return;
		}
		
		if (FadeBoxPanel.m_BlackMode) {
			g2.setClip(clip);
			return;
		}
		
		// A 4-pixel rounded border at 85% opacity, with a horizontal gradient from the bright to
		// the dim border color; composite and paint are restored afterwards.
		Composite oldComposite = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		final Paint old = g2.getPaint();
		g2.setPaint(new GradientPaint(0.f, 0.f,	m_BorderColorBrighter, getWidth(), 0f, m_BorderColorDimmer));	
		g2.setStroke(new BasicStroke(4.f));
		g2.drawRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
		g2.setPaint(old);
		g2.setComposite(oldComposite);
		
		
		
		// A second blue vertical gradient stroke is drawn 2 pixels outside the bounds with a
		// slightly larger arc.
		Color c = LAFConstants.DARK_BLUE;
		g2.setPaint(new GradientPaint(0f, 0f, new Color(51, 104, 146), 0f, getHeight(), new Color(71, 127, 174)));
		g2.setStroke(new BasicStroke(4.f));
		g2.drawRoundRect(-2, -2, getWidth() + 4, getHeight() + 4, 18, 18);
	}
	
	
	/**
	 * Only event id 1 switched on starts implant adding mode with the controller's current implant
	 * library; every other event is ignored.
	 */
	public void actionModeChangePerformed(ActionStateChangeEvent evt) {
		int id = evt.getID();
		boolean ascending = evt.on();
		
		if (id == 1) {
			if (ascending) {
				ImplantActionController source = (ImplantActionController) evt.getSource();
				setImplantAddingMode(source.getCurrentImplantLib());
			}
		}
		
	}

	
	/**
	 * Model event id 1 from an ImplantControl refreshes that control's current implant in this
	 * image.
	 */
	public void modelChangePerformed(ModelChangeEvent evt) {
		if(evt.getID()==1)
			updateImplant(((ImplantControl) evt.getSource()).getCurrentImplant());
	}
	
	/**
	 * Exposed so other code can drive the same undo controller this control listens to.
	 */
	public UndoController getUndoController() {
		return m_UndoController;
	}
	
	
	/**
	 * Draw listener for calibration lines. A right click or double click with a positive measured
	 * length asks for the real length through addCalibration, then discards the drawn line; other
	 * releases extend the line as a normal DrawListener does.
	 */
	private final class CalibrationListener extends DrawListener {

		private CalibrationListener() {
			super();
		}

		public void mouseReleased(MouseEvent e) {

			if (SwingUtilities.isRightMouseButton(e) || e.getClickCount()==2) {
				double len = m_ImageView.getCalibrationLenght();
				if (len > 0) {
					addCalibration(len);;
					m_ImageView.resetAnnotation();
					m_InAnnotation = false;
				}
			}
			else {
				super.mouseReleased(e);
				repaint();
			}
		}
	}
	
	/**
	 * Flash light mouse wheel listener 
	 */
	private final class FlashMouseWheelListener implements MouseWheelListener {

		/**
		 * @param e
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {

			// Each wheel event changes the square by scroll amount times rotation times 5 pixels,
			// then clamps it to at most the smaller control dimension and at least 80; the lower
			// bound is applied last, so it wins on controls under 80 pixels. Example: size 120,
			// scroll amount 3, one notch down gives 135.
			int maxSize = Math.max(0, Math.min(getWidth(), getHeight()));
			m_SubImgSize += e.getScrollAmount() * e.getWheelRotation() * 5;
			int maxS = (int) (maxSize * (1.0));
			if (m_SubImgSize >= maxS) {
				m_SubImgSize = maxS;
			}
			if (m_SubImgSize < 80) {
				m_SubImgSize = 80;
			}
			// Repaints without rebuilding the screen image, because only the overlay square
			// changed.
			repaintFrame(false);
			updateOverview();
		}

	}

	
	/**
	 * (Online-)Magnifier listener
	 */
	private final class MagnifierListener extends ImgListener {

		/**
		 * @param e
		 */
		public void mouseEntered(MouseEvent e) {

		}

		/**
		 * Setting both coordinates to -1 hides the magnifier, since ImagePanel paints it only for
		 * positive coordinates.
		 */
		public void mouseExited(MouseEvent e) {

			if (m_ImageView != null) {
				m_X = m_Y = -1;
				repaintFrame(false);
			}
		}

		/**
		 * @param e
		 */
		public void mouseMoved(MouseEvent e) {

			// The magnifier follows the pointer; ImagePanel reads m_X and m_Y on the next paint.
			if (m_ImageView != null) {
				m_X = e.getX();
				m_Y = e.getY();
				repaintFrame(false);
			}
		}

		/**
		 * @param e
		 */
		public void mouseReleased(MouseEvent e) {

			// A single right click steps through the five magnifier variants, wrapping from 4 back
			// to 0.
			if (SwingUtilities.isRightMouseButton(e) && e.getClickCount()==1) {
				m_MaginifierMode = (m_MaginifierMode + 1) % 5;
				repaintFrame(false);
			}
		}

	}


	/**
	 * Stack mouse wheel listener 
	 */
	private final class StackMouseWheelListener implements MouseWheelListener {

		/**
		 * @param e
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {

			// The wheel is ignored without a scroll bar or while it is disabled, for example
			// during a brightness adjustment.
			if (m_StackScrollBar == null || !m_StackScrollBar.isEnabled()) {
				return;
			}
			// Moves exactly one image per wheel event regardless of rotation size; JScrollBar
			// clamps to its range, and setValue fires the adjustment listener that swaps the view.
			m_StackScrollBar.setValue(m_StackScrollBar.getValue() + (e.getWheelRotation() > 0 ? 1 : -1));
		}

	}

	
	/**
	 * Zoom out listener
	 */
	private final class ZoomOutListener extends ImgListener {

		/**
		 * @param e
		 */
		public void mouseClicked(MouseEvent e) {

			if (m_ImageView == null) {
				return;
			}
			
			// Left click uses zoom type 2 and any other button type 1, the reverse of
			// ZoomInListener, so the right button zooms the other way.
			int c = SwingUtilities.isLeftMouseButton(e) ? 2 : 1;
			// Repaints, refreshes the overview and flags the zoom label only when zoom reports a
			// change.
			if (m_ImageView.zoom(e.getX(), e.getY(), c)) {
				repaintFrame();
				updateOverview();
				m_ZoomFactorChanged = true;
			}
		}

	}

	/**
	 * Zoom in listener
	 */
	private final class ZoomInListener extends ImgListener {

		/**
		 * @param e
		 */
		public void mouseClicked(MouseEvent e) {

			if (m_ImageView == null) {
				return;
			}
			
			// Left click uses zoom type 1 and other buttons type 2, matching the wheel listener
			// where type 1 is wheel up.
			int c = SwingUtilities.isLeftMouseButton(e) ? 1 : 2;
			if (m_ImageView.zoom(e.getX(), e.getY(), c)) {
				repaintFrame();
				updateOverview();
				m_ZoomFactorChanged = true;
			}
		}

	}

	
	/**
	 * Image panel component listener
	 */
	private class ImageCtrlAdapter extends ComponentAdapter {

		/**
		 * @param e
		 */
		public void componentResized(ComponentEvent e) {
		
			// The show-toolbar button is enabled only while the control is shorter than the
			// processing toolbar.
			if (m_IpToolBarHeight > 0 && m_ButtonShowIpToolBar != null) {
				int h = getHeight();
				m_ButtonShowIpToolBar.setEnabled(h < m_IpToolBarHeight);
			}
			
			// An open non-overview adjustment is accepted and closed before the view is resized.
			acceptAdjustment();
			
			resizeContents();
			
			repaintFrame();
			
			// Remaining dialogs and the floating title are moved to the new corners.
			frameMoved();
		}
		
		public void componentMoved(ComponentEvent e) {
			
			frameMoved();
		}
		
	}
	
	
	/**
	 * Registers for both mode and model events; controller must be non-null. cleanUp removes both
	 * registrations.
	 */
	public void setActionController(ImplantActionController controller){
		m_ActionController = controller;
		
		m_ActionController.addModeChangeListener(this);
		m_ActionController.addModelChangeListener(this);
	}
    
    
    /**
     * Needed for implant geometry; until it is set, update2DImplants leaves the view's implant
     * shapes unchanged.
     */
    public void setSTLSplitter(STLSplitter spl){
    	m_STLSplitter = spl;
    }
    
    /**
     * The overview dialog is hidden whatever b is; the hierarchy listener or frameMoved shows it
     * again later.
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (m_OverviewDlg != null) {
            m_OverviewDlg.setVisible(false);
        }
    }
    
    /**
     * Also colors the image panel; the null check covers calls made before the image panel exists,
     * such as those during the superclass constructor's look-and-feel setup.
     */
    public void setBackground(Color c) {
        super.setBackground(c);
        if (m_ImagePanel != null) {
            m_ImagePanel.setBackground(c);
        }
    }
    
    public JPanel getImagePanel() {
        return m_ImagePanel;
    }
    
    public void resetCursor() {
        if (m_ImagePanel != null) {
            m_ImagePanel.setCursor(null);
        }
    }
    
    /**
     * Stored on the control so setImageView can copy it into views bound later.
     */
    public void setPaintSelection(boolean b) {
        m_PaintSelection = b;
        if (m_ImageView != null) {
            m_ImageView.setPaintSelection(m_PaintSelection);
        }
    }
    
    public void showCloseButton(boolean b) {
        if (m_ButtonClose != null) {
            m_ButtonClose.setVisible(b);
        }
    }    
    
    public void setPaintImageDate(boolean b) {
        m_PaintImageDate = b;
        if (m_ImageView != null) {
            m_ImageView.setPaintImageDate(m_PaintImageDate);
        }
    }
    
    public void setPolyMeasure(boolean b) {
        m_PolyMeasure = b;
    }
    
    /**
     * Nothing is shown without a menu or a decoded image. With a title panel the y coordinate is
     * moved up by its height before the menu is shown on the image panel.
     */
    public void showPopup(int x, int y) {
        if ((m_PopupMenu == null) || 
            (m_ImageView == null) ||
            (m_ImageView.getViewImage() == null)) {
            return;
        }
        if (m_ShowTitlePanel) {
            y -= m_TitlePanel.getHeight();
        }
        m_PopupMenu.show(m_ImagePanel, x, y);        
    }
    
    /**
     * Binds a view and forces its zoom to be recomputed to fit.
     */
    private void setImageView(ImageView imageView) {
        setImageView(imageView, true);
    }
    /**
     * Copies the control-wide paint settings into the view, chooses background and title colors
     * from the image, shows or hides the title and enables buttons according to whether an image
     * is decoded, then rebuilds the title text, border and screen image. A null view detaches the
     * undo controller and clears the title.
     */
    private void setImageView(ImageView imageView, boolean forceScaleRecalculation) {
        m_ImageView = imageView;
        if (m_ImageView != null) {
            m_ImageView.setParent(m_ImagePanel);
            m_ImageView.setPaintSelection(m_PaintSelection);
            m_ImageView.setPaintImageDate(m_PaintImageDate);
            m_ImagePanel.setBackground(new Color(RxSettings.getGN(200, -13158596)));
            // The undo controller gets this view's image, or every stack image for smart pan
            // images.
            setUndoControllerImages();

            CDecodedImage image = m_ImageView.getViewImage();
            if (image != null) {
                // Photos use a separate background setting from other image types.
                if(image.getImageType() == CImage.TYPE_PHOTO) {
                    m_ImagePanel.setBackground(new Color(RxSettings.getGN(201, -13158596)));
                }
                // Read-only coloring of title and toolbar applies only outside the new look, where
                // TitlePanel paints a plain background.
                if (image.getCImage().isReadOnly()) {
                    if (m_ShowTitlePanel && !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                        m_TitlePanel.setBackground(TITLE_READONLY_BACKGROUND_COLOR);
                        m_ToolBar.setBackground(TITLE_READONLY_BACKGROUND_COLOR);
                    }
                } else if (m_ShowTitlePanel && !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                    m_TitlePanel.setBackground(TITLE_BACKGROUND_COLOR);
                    m_ToolBar.setBackground(TITLE_BACKGROUND_COLOR);
                }
                
                // With forceScaleRecalculation the view is zoomed to fit and rescaled now;
                // setImage passes false when the caller wants the current zoom kept.
                if (forceScaleRecalculation) {
                    m_ImageView.zoomToFit();
                    m_ImageView.resized(true);    
                }
                
                if (m_ShowTitlePanel) {
                    if (isShowing()) {
                        m_TitlePanel.setVisible(true);
                    }
                    // The title follows this control in and out of the hierarchy: shown and
                    // repositioned when an ancestor is added, hidden when it is removed.
                    addAncestorListener(new AncestorListener() {
                        public void ancestorAdded(AncestorEvent event) {
                            m_TitlePanel.setVisible(true);
                            checkTitlePosition();
                        }
                        
                        public void ancestorRemoved(AncestorEvent event) {
                            m_TitlePanel.setVisible(false);
                        }
                        
                        public void ancestorMoved(AncestorEvent event) {
                        }
                    });
                    
                    enableButtons(true);
                    updateUndoRedoStatus();
                }                
            } else {
                m_ImageView.setForceScaleRecalculation();
                if (m_ImageView.getCTemplateImage() == null) {
                    if (m_ShowTitlePanel) {
                        m_TitlePanel.setVisible(false);
                    }
                } else {
                
                    if (m_ShowTitlePanel) {
                        if (isShowing()) {
                            m_TitlePanel.setVisible(true);
                        }
                        addAncestorListener(new AncestorListener() {
                            public void ancestorAdded(AncestorEvent event) {
                                m_TitlePanel.setVisible(true);
                                checkTitlePosition();
                            }
                        
                            public void ancestorRemoved(AncestorEvent event) {
                                m_TitlePanel.setVisible(false);
                            }
                        
                            public void ancestorMoved(AncestorEvent event) {
                            }
                        });
                    }
                }
                enableButtons(false);
            }
            
            // Title text is the image title with its comment, and for resliced snapshots the slice
            // thickness and distance are appended.
            if (m_ShowTitlePanel) {
                String text = m_ImageView.getImageTitle();
                StringBuilder add = new StringBuilder(m_ImageView.getImageComment() != null ? m_ImageView.getImageComment() : "");
                if (image != null) {
                    String snapshotinfo = getSnapshotInfo(image);
                    add.append(snapshotinfo);
                }
                m_TitlePanel.setImageTitle(text, m_ImageView.getImageEval(), add.toString(), m_ImageView.isMirrored());
            }
        } else {
            m_UndoController.setViewImage(null);
            if (m_ShowTitlePanel) {
                m_TitlePanel.setImageTitle(null, null, null, false);
                m_TitlePanel.setVisible(false);
            }
            enableButtons(false);
        }
                    
        // Zoom label refresh, border recompute and repaint run in every case, including a null
        // view.
        m_ZoomFactorChanged = true;
        setBorder();
        repaintFrame();
    }
    
    /**
     * Returns an empty string unless the image carries a reslicer instance UID. Thickness and
     * distance are each appended only when not -1, formatted with at least two integer digits and
     * one decimal; example: thickness 2.5 appends ", " then the thickness label, a space, "02.5"
     * and the millimetre label.
     */
    private String getSnapshotInfo(CDecodedImage image) {
		CImage cimage = image.getCImage();
		StringBuilder b = new StringBuilder();

		DecimalFormat df = new DecimalFormat("00.0");
		
		if (cimage == null || cimage.getStringAttrib(CImage.AT_RESLICER_INSTANCE_UID) == null)
			return "";
		else {
            if (cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS) != -1) {
    			double d = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
    			b.append(", "); //$NON-NLS-1$
    			b.append(ResImg.L_SLICE_THICKNESS);
    			b.append(" ");
                b.append(df.format(d));
    			b.append(ResImg.L_SLICE_UNIT_MM);
            }

            if (cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE) != -1) {
    			double d = cimage.getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
    			b.append(", "); //$NON-NLS-1$
    			b.append(ResImg.L_SLICE_DISTANCE);
    			b.append(" ");
                b.append(df.format(d));
                b.append(ResImg.L_SLICE_UNIT_MM);
            }			
		}
		return b.toString();
	}
    
    /**
     * For smart pan images the undo controller receives every view image in the stack, so undo and
     * revert act on all slices together; otherwise only the current image. With no view it
     * receives null, and with a view but no decoded image an empty list.
     */
    private void setUndoControllerImages() {
        ArrayList<CDecodedImage> imageList = null;
        if (m_ImageView != null) {
            imageList = new ArrayList<CDecodedImage>();
            CDecodedImage cdi = m_ImageView.getViewImage();
            if (cdi != null) {
                if (cdi.getCImage().isSmartPanImage()) {
                    if (m_ImageViewStack != null) {
                        Iterator<ImageView> iterator = m_ImageViewStack.iterator();
                        while (iterator.hasNext()) {
                            ImageView iv = iterator.next();
                            imageList.add(iv.getViewImage());
                        }
                    }
                } else {
                    imageList.add(cdi);
                }
            }
        }
        
        m_UndoController.setViewImage(imageList);
    }    
    
    public void removeTopMostImage(boolean showAnnotations) {
        // Index 0 is the topmost image. Dropping from two images to one hides the stack scroll bar
        // and resets it with -1; with three or more, the bar stays and moves to position 1.
        if (m_ImageViewStack != null && m_ImageViewStack.size() > 1) {
            if (m_ImageViewStack.size() == 2) {
                ImageView iv = m_ImageViewStack.get(0);
                m_ImageViewStack.remove(iv);
            
                // Passing -1 resets only the range to the one remaining view without changing the
                // value.
                updateStackSBLimitsAndValue(-1);
                setStackScrollBarVisible(false);
                
                setImageView(m_ImageViewStack.get(0));
                m_ImageView.setForceScaleRecalculation();
            } else {
                m_ImageViewStack.remove(0);
            
                // The scroll bar is set to 1, the new top image, after index 0 was removed.
                updateStackSBLimitsAndValue(1);
                setStackScrollBarVisible(true);
                setImageView(m_ImageViewStack.get(0));
                m_ImageView.setForceScaleRecalculation();
            }            
        } else {
        	// With one view or none the stack is emptied and the control is cleared through
        	// setImage with a null image.
        	if(m_ImageViewStack != null && m_ImageViewStack.size() == 1)
        	{        		
        		m_ImageViewStack.remove(0);
        	}
            setImage(null, showAnnotations);
        }        
    }
    
    /**
     * Pushes a new view at index 0 that shares the template of the current top view, shows it and
     * moves the scroll bar to 1, the top. An empty stack falls back to setImage, which keeps a
     * single view.
     */
    public void addImage(CDecodedImage image, boolean showAnnotations) {
        
        if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
            CTemplateImage cti = m_ImageViewStack.get(0).getCTemplateImage();
            ImageView imageView = new ImageView(cti);
            imageView.setViewImage(image);
            imageView.setShowAnnotationsMode(showAnnotations);
            imageView.setShowMeasurementsMode(showAnnotations);
            m_ImageViewStack.add(0, imageView);
            
            setImageView(imageView);
            m_ImageView.setForceScaleRecalculation();
            
            updateStackSBLimitsAndValue(1);
            setStackScrollBarVisible(true);
            update2DImplants(-1);
        } else {
            setImage(image, showAnnotations);
        }        
    }
    
	/**
	 * Same as the three-argument form with the view zoomed to fit.
	 */
	public void setImage(CDecodedImage image, boolean showAnnotations){
		setImage(image, showAnnotations, true);
	}
	
    /**
     * Replaces the stack with at most one view showing image, reusing the current view object when
     * there is one. A null image clears the control and lets the parent detach the previous image.
     */
    public void setImage(CDecodedImage image, boolean showAnnotations, boolean fitToImage) {
        // Nothing changes while the current template slot is void.
        if (isVoid()) {
            return;
        }
        
        CDecodedImage oldImage = null;
        
        // When clearing, the outgoing image is remembered so the parent can detach it at the end,
        // and any open adjustment dialog is cancelled first.
        if (image == null) {
            if (m_ImageView != null && m_ImageView.getViewImage() != null) {
                System.out.println("ImageControl:setImage:detaching image:"+m_ImageView.getViewImage().getImageID()); //$NON-NLS-1$
                oldImage = m_ImageView.getViewImage();
            }
            if (m_AdjustmentDlg != null) {
                m_AdjustmentDlg.onCancel();
            }
        }
        m_ImageViewStack.clear();
        // An existing view is reused, keeping its template and settings; a new one is created only
        // when none exists yet.
        if (m_ImageView != null) {
            m_ImageView.setViewImage(image);
            if (m_ShowTitlePanel && isShowing()) {
                m_TitlePanel.setVisible(true);
            }
            checkTitlePosition();
        } else {
            m_ImageView = new ImageView(image);
        }
        setImageView(m_ImageView, fitToImage);
        
        // A null image leaves the stack empty even though m_ImageView stays bound.
        if (image != null) {
            m_ImageViewStack.add(m_ImageView);
        }
        m_ImageView.setShowAnnotationsMode(showAnnotations);
        m_ImageView.setShowMeasurementsMode(showAnnotations);
        
        // Value -1 keeps the scroll bar position and only resets its range to the new stack size.
        updateStackSBLimitsAndValue(-1);
        setStackScrollBarVisible(false);
        update2DImplants(-1);
        
        // Detaching runs last, after this control no longer shows the old image.
        if (oldImage != null) {
            m_Parent.detachImage(oldImage, this);
        }
    }
    
    /**
     * Rebuilds the 2D implant shapes of the current image from its non-deleted implants, sized
     * with the image's calibration scale and the view's image dimensions, and marks the implant
     * whose id equals currentlyActiveImplantId as activated; callers pass -1 when none should be.
     * Returns early without a view, image or STL splitter.
     */
    private void update2DImplants(int currentlyActiveImplantId) {
    	
		if (m_ImageView != null) {
			CImage cimage = m_ImageView.getCImage();
			if (cimage != null) {
				
				if(m_STLSplitter == null)
					return;
					
				LinkedList<CImplant> implants = cimage.getImplants();

				Vector<ImplantShape2D> shapes = new Vector<ImplantShape2D>();

				// Calibration scale is passed to every shape so implant sizes match image pixels.
				double scale = cimage.getCalibScale();

				if (implants != null) {
					Iterator<CImplant> iterator = implants.iterator();

					while (iterator.hasNext()) {
						CImplant current = iterator.next();
						if (!current.isDeleted()) {
							ImplantShape2D shape = new ImplantShape2D(current,
									scale);
							shape.setDataDimensions(m_ImageView.getImageWidth(),
									m_ImageView.getImageHeight());
							// Only the matching implant is activated, which the view uses for
							// editing and deletion.
							if (current.getImplantId() == currentlyActiveImplantId) {
								shape.setActivated(true);
							}
							Implant impl = current.getImplant();
							String fileName = current.getImplant().getSourceFile();
							if (fileName != null) {					
								try {
									// If the geometry bytes cannot be loaded an error message is
									// shown and the loop stops, so later implants get no shape,
									// while shapes built so far are still handed to the view
									// below.
									byte[] bytes = m_STLSplitter.getVoxelBytes(fileName);
									shape.setVoxelBytes(bytes);
								} catch (Exception e) {
									JOptionPane.showMessageDialog(this,
											"Geometry corresponding "
													+ impl.getManufacturer() + " implant "
													+ impl.getProductLine() + " - "
													+ impl.getModel() + " is missing",
											ResImg.L_IMPLANT_LIBRARY,
											JOptionPane.ERROR_MESSAGE);
									break;
								}
							}

							shapes.add(shape);
						}					
					}
				}
				m_ImageView.updateImplants(shapes);
			}
		}
	}
    
    /**
     * Adds the implant to the image, rebuilds the shapes, switches implant adding off in the
     * controller and repaints; does nothing without a view image.
     */
    public void addImplant(CImplant implant){
    	if (m_ImageView != null) {
			CImage cimage = m_ImageView.getCImage();

			if (cimage != null) {
				cimage.addImplant(implant);
				try {
					update2DImplants(-1);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this,
							"Geometry corresponding this implant is missing",
							ResImg.L_IMPLANT_LIBRARY,
							JOptionPane.ERROR_MESSAGE);
				}
				if (m_ActionController != null)
					m_ActionController.setImplantAdding(false);
				m_ImagePanel.repaint();
			}
		}
    }
    
    /**
     * Shapes are rebuilt, with this implant active, only when the image reports that it updated
     * the implant.
     */
    public void updateImplant(CImplant implant) {
		if (m_ImageView != null) {
			CImage cimage = m_ImageView.getCImage();
			if (cimage != null && implant != null) {
				if(cimage.updateImplant(implant)){
					update2DImplants(implant.getImplantId());
					m_ImagePanel.repaint();
				}				
			}
		}
	}

    /**
     * Replaces the stack with one view per image. The loop runs backwards, so images.get(0) ends
     * up last in m_ImageViewStack. The starting view index is the first image's stored stack
     * position when it lies in range, otherwise the middle; example: 5 images without a stored
     * position start at index 2 with scroll bar value 3.
     */
    public void setImageStack(ArrayList<CDecodedImage> images, boolean showAnnotations) {
        if (images == null || isVoid()) {
            return;
        }
        
        int masterStackIndex = images.size() / 2;
        if (!images.isEmpty()) {
            // The stored position is read only from the first image and used directly as a view
            // stack index.
            int storedIndex = images.get(0).getCImage().getIntAttrib(CImage.AT_SMARTPAN_STACK_POSITION);
            if (storedIndex >= 0 && storedIndex < images.size()) {
                masterStackIndex = storedIndex;
            }
        }
        
        m_ImageViewStack.clear();
        for (int i = images.size() - 1; i >= 0; i--) {
            ImageView imageView = new ImageView(images.get(i));
            imageView.setShowAnnotationsMode(showAnnotations);
            imageView.setShowMeasurementsMode(showAnnotations);
            m_ImageViewStack.add(imageView);
            
        }
        
        setImageView(m_ImageViewStack.get(masterStackIndex));
        updateStackSBLimitsAndValue(masterStackIndex + 1);
        setStackScrollBarVisible(true);
        update2DImplants(-1);
    }
    
    /** Updates stack according to the study images of templateImage. */
    public void setCTemplateImage(CTemplateImage templateImage, boolean showAnnotations) {        
        // Without study images the template alone forms the view; the existing stack is
        // cleared here.
        if (templateImage.getCStudyImages() == null ||
            templateImage.getCStudyImages().size() <= 0) {
            m_ImageViewStack.clear();
            setStackScrollBarVisible(false);
            setImageView(new ImageView(templateImage));
            if(m_ImageView != null){
				m_ImageView.setShowAnnotationsMode(showAnnotations);
				m_ImageView.setShowMeasurementsMode(showAnnotations);
				update2DImplants(-1);
			}
        } else {
            // One view per study image, all sharing the template; views whose study image is not
            // decoded yet stay empty.
            int stackSize = templateImage.getCStudyImages().size();
            int masterStackIndex = 0;
            m_ImageViewStack.clear();
            for (int i = 0; i < stackSize; i++) {
                ImageView imageView = new ImageView(templateImage);
                imageView.setShowAnnotationsMode(showAnnotations);
                imageView.setShowMeasurementsMode(showAnnotations);
                if (templateImage.getCStudyImages() != null) {
                    if(templateImage.getCStudyImages().get(i).getCDecodedImage() != null)
                        imageView.setViewImage(templateImage.getCStudyImages().get(i).getCDecodedImage());
                }
                m_ImageViewStack.add(imageView);
            }
            
            // Only smart pan stacks start at the stored position or the middle; every other stack
            // starts at index 0.
            if (stackSize > 0) {
                CDecodedImage decodedImage = null;

                masterStackIndex = 0;

                decodedImage = templateImage.getCStudyImages().get(0).getCDecodedImage();
                if (decodedImage != null) {
                    CImage cimage = decodedImage.getCImage();
                    if (cimage != null && cimage.isSmartPanImage()) {
                        masterStackIndex = stackSize / 2;
                        int storedIndex = cimage.getIntAttrib(CImage.AT_SMARTPAN_STACK_POSITION);
                        System.out.println("ImageControl:setCTemplateImage:setting stored stack position:"+storedIndex);
                        if (storedIndex >= 0 && storedIndex < stackSize) {
                            masterStackIndex = storedIndex;
                        }
                    }
                }
            }            
            setImageView(m_ImageViewStack.get(masterStackIndex));
            updateStackSBLimitsAndValue(masterStackIndex + 1);
            // The scroll bar is shown only for two or more images, while its range is updated for
            // any size.
            if (stackSize > 1) {
                setStackScrollBarVisible(true);
            }
            update2DImplants(-1);
        }
    }    
    
    public int getRow() {
        return m_Row;
    }
    
    public int getCol() {
        return m_Col;
    }    
    
    public ImageView getImageView() {
        return m_ImageView;
    }

    /**
     * More than one view counts as a stack.
     */
    public boolean isStackedControl() {
        return (m_ImageViewStack != null && m_ImageViewStack.size() > 1);
    }    
    
    public ArrayList<ImageView> getImageViewStack() {
        return m_ImageViewStack;
    }
    
    /**
     * Both -1 (no position set) and 0 count as the top image.
     */
    public boolean isShowingTopmostImage() {
        return (m_StackIndex <= 0);
    }
    
    /**
     * Delegates to the view; without one it returns 0.5, the middle weight.
     */
    public double getImageWeightX(LinkedList<CDecodedImage> imageList) {
        
        if (m_ImageView != null) {
            return m_ImageView.getImageWeightX(imageList);
        }
        return 0.5;
    }
    
    public double getImageWeightY(LinkedList<CDecodedImage> imageList) {
        
        if (m_ImageView != null) {
            return m_ImageView.getImageWeightY(imageList);
        }
        return 0.5;
    }
    
    public boolean hasImage() {
        return m_ImageView != null && m_ImageView.getViewImage() != null;
    }
    
    /**
     * With checkNotVoid a void template does not count as an image.
     */
    public boolean hasTemplateImage(boolean checkNotVoid) {
        boolean hasImage = false;
        if (m_ImageView != null) {
            CTemplateImage ti = m_ImageView.getCTemplateImage();
            if (ti != null) {
                if (!checkNotVoid || !ti.isVoid()) {
                    hasImage = true;
                }
            }
        }
        return hasImage;
    }
    
    /**
     * False when there is no view or no template.
     */
    public boolean isVoid() {
        boolean isVoid = false;
        if (m_ImageView != null) {
            CTemplateImage ti = m_ImageView.getCTemplateImage();
            if (ti != null) {
                isVoid = ti.isVoid();
            }
        }
        return isVoid;
    }
    
    /**
     * Template image type, or 0 without a view or template.
     */
    public int getImageType() {
        int type = 0;
        if (m_ImageView != null) {
            CTemplateImage ti = m_ImageView.getCTemplateImage();
            if (ti != null) {
                type = ti.getImageType();
            }
        }
        return type;
    }    
    
    /**
     * Rescales only when pixels are decoded, but always flags the zoom label for refresh.
     */
    public void resizeContents() {
        if (m_ImageView != null) {
            if (m_ImageView.getViewImage() != null) {
                if (m_ImageView.getViewImage().getImage() != null) {
                    m_ImageView.resized(false);
                }                
            }
        }
        m_ZoomFactorChanged = true;
    }
    
    /**
     * The handler is told the view's resulting zoom factor, not the requested scale.
     */
    public void setImageScale(double scale) {
        if (m_ImageView != null) {
        	
            m_ImageView.setImageScale(scale);
            m_ZoomFactorChanged = true;
            
            if(m_ImageControlHandler != null){
            	m_ImageControlHandler.setImageVewScale(m_ImageView.getZoomFactor());
            }
        }
    }
    
    public void cleanUp() {
        cleanUp(true);
    }
    
    /**
     * Teardown in a fixed order: accept the open adjustment, unregister from the controller, drop
     * type 53 annotations from all stack images, close the overview and history dialogs, remove
     * the floating title, hide the processing toolbar, clean every view, then bind an empty view
     * so later calls still find m_ImageView non-null. removeTitlePanel false keeps the floating
     * title in the layered pane.
     */
    public void cleanUp(boolean removeTitlePanel) {
        
        acceptAdjustment();
    	
        if (m_ActionController != null) {
			m_ActionController.removeModeChangeListener(this);
			m_ActionController.removeModelChangeListener(this);		
		}
        
        // Type 53 annotations, the kind DrawListener styles with the shared sketch settings, are
        // removed from the image data itself.
        removeAnnosOfType(53);
        
        if (m_OverviewDlg != null) {
            m_OverviewDlg.onOK();
            m_OverviewDlg = null;
        }
        
        closeOpHistoryDlg();
        if (m_TitlePanel != null && removeTitlePanel) {
            if (!FadeBoxPanel.m_BlackMode) {
                // Removal from the layered pane applies outside black mode, matching where the
                // constructor placed the title in the new look.
                m_Parent.m_App.getMainFrame().getLayeredPane().remove(m_TitlePanel);
            }
        }        
        setIpToolBarVisible(false);
        
        if (m_ImageViewStack != null) {
            Iterator<ImageView> iterator = m_ImageViewStack.iterator(); 
            while (iterator.hasNext()) {
                ImageView iv = iterator.next();
                if (iv != null) {
                    iv.cleanup();
                }
            }
        }
        
        // Fresh empty view replaces the old one instead of null.
        m_ImageView = new ImageView((CDecodedImage)null);
        m_ImageView.cleanup();
        
        m_UndoController.setViewImage(null);
    }    

	
	/**
	 * Shows or hides the non-overview adjustment dialog. In the new look nothing else changes;
	 * otherwise the overview follows too, and hiding also closes the history dialog.
	 */
	public void setAdjustVisible( boolean bSet ) 	
	{
		if( m_AdjustmentDlg != null && ! (m_AdjustmentDlg instanceof OverviewDlg) )
				m_AdjustmentDlg.setVisible( bSet ); 
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) return;
		if( m_OverviewDlg != null )
			m_OverviewDlg.setVisible( bSet ); 
		if( ! bSet )
		{
			if( m_ImageOpHistoryDlg != null )
				closeOpHistoryDlg();
		}
	}
	
	/**
	 * Moves dialogs to their corners of this control: adjustment dialog top-right (1), history
	 * dialog top-left below the title (0), overview bottom-left (3). In the new look only the
	 * adjustment dialog and the floating title are repositioned.
	 */
	public void frameMoved()
	{
		if( m_AdjustmentDlg != null && ! (m_AdjustmentDlg instanceof OverviewDlg) )
			moveAdjustmentDialog( 1, m_AdjustmentDlg );
		if( RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) 
		{
			checkTitlePosition();
			return;
		}
		if( m_ImageOpHistoryDlg != null )
			moveAdjustmentDialog( 0, m_ImageOpHistoryDlg );
		if( m_OverviewDlg != null ) 
		{
		
			// The overview is hidden while the view is under 100 pixels tall and shown again once
			// it is taller.
			if ( m_ImageView.getViewSize().height < 100 )  
			{
				if (m_OverviewDlg.isVisible()) 
				{
					m_OverviewDlg.setVisible( false );
				}
			}
			else 
			{
				if (!m_OverviewDlg.isVisible())
					m_OverviewDlg.setVisible( true );
			}
				

			moveAdjustmentDialog( 3, m_OverviewDlg );
			// Repaint is queued on the event thread so it runs after the move has been processed.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run() 
				{
					if( m_OverviewDlg != null )
						m_OverviewDlg.repaint();
				}
			});
		}
	}
	
	/**
	 * Selection lives in the view; without one nothing toggles.
	 */
	public void toggleSelection()		
	{
		if( m_ImageView != null )
			m_ImageView.toggleSelection();
	}
	
	public boolean isSelected()	
	{
		if( m_ImageView != null )
			return m_ImageView.isSelected();
		return false;
	}

	/**
	 * Border colors depend on selection, so they are recomputed before repainting.
	 */
	public void setSelected( boolean bSet ) 
	{
		if( m_ImageView != null )
			m_ImageView.setSelected( bSet );
		setBorder();
		repaint();	   
	}


	/**
	 * setMode first returns to default mode, which removes every wheel listener, so the zoom wheel
	 * listener is re-created here unless smile design default mode already added one.
	 */
	public void setZoomInMode( boolean modeEnabled ) 
	{
		if( m_ZoomInListener == null ) m_ZoomInListener = new ZoomInListener();
	   	if( m_ZoomInCursor == null ) m_ZoomInCursor = ResImg.getCursor( "c_zoom_in.gif" );
	   	setMode( m_ZoomInListener, m_ZoomInCursor, modeEnabled, true );
	   	if( m_ZoomMouseWheelListener == null ) 
	   	{
	   		m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
	   		addMouseWheelListener( m_ZoomMouseWheelListener );
	   	}
	}

	/**
	 * Same pattern as zoom in, with the opposite click mapping in ZoomOutListener.
	 */
	public void setZoomOutMode( boolean modeEnabled ) 
	{
		if( m_ZoomOutListener == null ) m_ZoomOutListener = new ZoomOutListener();
	   	if( m_ZoomOutCursor == null ) m_ZoomOutCursor = ResImg.getCursor( "c_zoom_out.gif" );
	   	setMode( m_ZoomOutListener, m_ZoomOutCursor, modeEnabled, true );
	   	if( m_ZoomMouseWheelListener == null ) 
	   	{
	   		m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
	   		addMouseWheelListener( m_ZoomMouseWheelListener );
	   	}
	}

	/**
	 * Pan uses the default cursor; the wheel still zooms.
	 */
	public void setPanMode( boolean modeEnabled ) 
	{
		if( m_PanListener == null ) m_PanListener = new PanListener();
	   	setMode( m_PanListener, null, modeEnabled, true );
	   	if( m_ZoomMouseWheelListener == null ) 
	   	{
	   		m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
	   		addMouseWheelListener( m_ZoomMouseWheelListener );
	   	}
	}

	/**
	 * The square starts at a third of the smaller control dimension, example 600x450 gives 150,
	 * and the flash wheel listener resizes it afterwards within its bounds.
	 */
	public void setMagnifierMode( boolean modeEnabled ) 
	{
		if( m_MagnListener == null ) m_MagnListener = new MagnifierListener();
	   	m_SubImgSize = Math.min(getWidth(),getHeight())/3;
	   	if( m_MagnifierCursor == null ) m_MagnifierCursor = ResImg.getCursor( "c_blank.gif" );
	   	setMode( m_MagnListener, m_MagnifierCursor, modeEnabled, true );
	   	if( m_FlashMouseWheelListener == null )
	   	{
	   		m_FlashMouseWheelListener = new FlashMouseWheelListener();
	   		addMouseWheelListener( m_FlashMouseWheelListener );
	   	}
		} 
	
	/**
	 * Entering a draw mode turns annotation display on for the whole stack, and measurement
	 * display too when the type is a measurement.
	 */
	public void setDrawMode(int type, boolean modeEnabled) 
	{
		if( m_DrawListener == null ) m_DrawListener = new DrawListener();
		m_DrawListener.setAnnotationType(type);
	   	if( m_DrawingCursor == null ) m_DrawingCursor = ResImg.getCursor( "c_draw.gif" );
	   	setMode(m_DrawListener, m_DrawingCursor, modeEnabled, true);
	   	if( modeEnabled )
	   	{
	   		setShowAnnotationsMode( true );
	   		if( CAnnotation.isMeasurement( type ) )
	   			setShowMeasurementsMode( true );
	   	}
	   	
	}												
		
	
	/**
	 * ROI drawing uses annotation type 9. The ROI state is reset on entry unless a toolbar action
	 * requested a main frame refresh.
	 */
	public void setROIMode( boolean modeEnabled ) 
	{
		if( m_ROIListener == null ) m_ROIListener = new ROIListener();
		m_ROIListener.setAnnotationType(9);
	   	if( m_DrawingCursor == null ) m_DrawingCursor = ResImg.getCursor( "c_draw.gif" );
	   	setMode( m_ROIListener, m_DrawingCursor, modeEnabled, true );
	   	if( modeEnabled && !m_RefreshMainFrame ) m_ROIListener.resetListener();
	}
	
	/**
	 * Always enables the mode, with the draw cursor loaded by an earlier draw mode, and turns
	 * annotation display on.
	 */
	public void setImplantAddingMode(CImplantLib implantType)
	{
		if( m_ImplantAddListener == null) m_ImplantAddListener = new ImplantAddListener();
		m_ImplantAddListener.setImplantType(implantType);
		setMode( m_ImplantAddListener, m_DrawingCursor, true, true);
		setShowAnnotationsMode( true );
	}
	
	/**
	 * Leaving the mode clears annotation selection and hides the editors unless a main frame
	 * refresh is pending. Entering it adds the stack wheel listener, so the wheel pages through
	 * the stack in this mode.
	 */
	public void setAnnotationSelectionMode( boolean modeEnabled ) 
	{
		if( m_AnnotationListener == null ) m_AnnotationListener = new AnnotationListener();
	   	setMode( m_AnnotationListener, m_SelectionCursor, modeEnabled, true );
	   	if( !modeEnabled && !m_RefreshMainFrame && m_ImageView != null ) 
	   	{
	   		m_ImageView.deselectAnnotations();
	   		m_AnnotationPanel.setVisible( false );
	   		m_AnnotationSelection = null;
	   	}
	   	if( modeEnabled && m_StackMouseWheelListener == null )
	   	{
	   		m_StackMouseWheelListener = new StackMouseWheelListener();
	   		addMouseWheelListener( m_StackMouseWheelListener );
	   	}
	}
	
	/**
	 * Bypasses setMode: it drops the current mode listener, removes any earlier registration of
	 * the contrast listener so it is never added twice, then registers it and selects the toggle
	 * when bSet. bSetMode only appears in the log line.
	 */
	public void setOptContrastMode(boolean bSet, boolean bSetMode)
	{
		System.out.println("setOptContrastMode bSet:" +bSet+"  bSetMode: "+bSetMode );
		
		removeCurrentListener();
		
		m_ImagePanel.removeMouseListener( m_OptContrastListener );
		m_ImagePanel.removeMouseMotionListener( m_OptContrastListener );
		
		if( m_OptContrastListener == null )
			m_OptContrastListener = new OptContrastListener();
		
		if (bSet)
		{
			
			if (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected(true);

			m_ImagePanel.addMouseListener( m_OptContrastListener );
			m_ImagePanel.addMouseMotionListener( m_OptContrastListener );
			m_CurrentListener = m_OptContrastListener;
		}
		else
		{
			if (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected(false);
			
			m_CurrentListener = null;
		}
	}
	

	/**
	 * Removes all annotations of the given type from every stack image. Matches are collected
	 * first and removed afterwards, so the list is not changed while it is being iterated.
	 */
	public void removeAnnosOfType(int AnnoType) {
		if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
			for (ImageView tmpImageView : m_ImageViewStack) {
				if (tmpImageView != null) {
					CDecodedImage tmpImage = tmpImageView.getViewImage();
					if (tmpImage != null) {
						LinkedList<CAnnotation> lRemovableAnno = new LinkedList<CAnnotation>();
						LinkedList<CAnnotation> lAnnotations = tmpImage.getCImage().getCAnnotations();
						if (lAnnotations != null) {
							for (CAnnotation anno : lAnnotations) {
								if (anno.getType() == AnnoType)
									lRemovableAnno.add(anno);
							}
							for (CAnnotation anno : lRemovableAnno) {
								lAnnotations.remove(anno);
							}
							lRemovableAnno.clear();
						}
					}
				}
			}
		}
	}

	
	/**
	 * Counts annotations in the current image that are selected and have status 1.
	 */
	public int getSelectedAnnoCount()
	{
		int iSelCount = 0;
	
		if( m_ImageView != null )
		{
			CDecodedImage decodedImage = m_ImageView.getViewImage();
			if( decodedImage != null )
			{
				LinkedList<CAnnotation> annos = decodedImage.getCImage().getCAnnotations();
				if( annos != null )
				{
					for( CAnnotation anno : annos )
						if( anno.isSelected() && anno.getStatus() == 1 )
							iSelCount++;
				}
			}
		}
		return iSelCount;
	}

	/**
	 * Deletion is blocked while an adjustment dialog is showing.
	 */
	public boolean isOKtoDeleteAnnotations()
	{
		if( m_AdjustmentDlg != null && m_AdjustmentDlg.isShowing() ) return false;
		return true;
	}
	
	/**
	 * With a visible properties dialog the delete key acts on its selected text instead of the
	 * image annotations.
	 */
	public void deleteSelected( CUser user )
	{
		if( m_PropertiesDlg != null && m_PropertiesDlg.isVisible() )
			m_PropertiesDlg.deleteSelectedText();
		else
			deleteSelectedAnnotations( user );
	}

	/**
	 * Marks every selected annotation with status 3, zero update date and time and the user's id
	 * when given, instead of removing it. Image operations linked by annotation id to deleted type
	 * 9 annotations get the same marks and the image is regenerated. Finally activated implants
	 * are deleted and the shapes rebuilt.
	 */
	public void deleteSelectedAnnotations( CUser user )
	{
		if( isOKtoDeleteAnnotations() == false ) return;
		if( m_ImageView != null )
		{
			CDecodedImage decodedImage = m_ImageView.getViewImage();
			if( decodedImage != null )
			{
				ArrayList<Integer> annNumToLink = new ArrayList<Integer>();
				CImage cImage = decodedImage.getCImage();
				LinkedList<CAnnotation> annos = cImage.getCAnnotations();
				if( annos != null )
				{
					for( CAnnotation anno : annos )
						if( anno.isSelected() )
						{
							Annotation annotation = anno.getAnnotation();
							annotation.setStatus( 3 );
							annotation.setUpdatedDate( 0 );
							annotation.setUpdatedTime( 0 );
							if( user != null )
								annotation.setUpdatedBy( user.getPersonID() );
							anno.resetShapes();
							
							// Type 9 ids are collected because image operations refer to them by
							// annotation number.
							if( anno.getType() == 9 )
							{
								annNumToLink.add( annotation.getAnnotationID() );
							}
						}
				}
				
				// image operations bound to a deleted ROI are deleted as well
				LinkedList<CImageOp> lImageOps = cImage.getImageOps();
				if (lImageOps != null) {
					for (Integer annNum: annNumToLink) {

						// An id of 0 is never matched against image operations.
						if (annNum == 0) continue;
						for (CImageOp imgOp : lImageOps) {
							if ((imgOp.getStatus() != 3)
								&& (annNum == imgOp.getAnnotationNumber())) {
								imgOp.setStatus(3);
								imgOp.setUpdatedDate( 0 );
								imgOp.setUpdatedTime( 0 );
								if( user != null )
									imgOp.setUpdatedBy( user.getPersonID() );
							}
						}
					}
					// Regeneration runs when any type 9 annotation was among the deleted ones.
					if (annNumToLink.size() > 0) {
						decodedImage.regenerateImage();
						m_ImageView.resetDisplayImage();
						repaintFrame();
					}
				}
			
				// ROI drawing state is reset because its selected ROI may have just been deleted.
				if( m_ROIListener != null ) m_ROIListener.resetListener();
		
				if( m_ImageView.deleteActivatedImplants() )
				{
					update2DImplants( -1 );
					repaintFrame();
				}
			}
		}
	}
	
	public boolean activeImplants()
	{
		if( m_ImageView != null )
			return m_ImageView.activeImplants();
		return false;
	}

	/**
	 * Applies to every view in the stack; hiding also returns to default mode, ending any drawing
	 * mode.
	 */
	public void setShowAnnotationsMode( boolean enable ) 
	{
		if( m_ImageViewStack != null )
		{
			for( ImageView imv : m_ImageViewStack )
				imv.setShowAnnotationsMode( enable );
			if( ! enable )
				setDefaultMode();
		}
	}
	
	public void setShowMeasurementsMode( boolean enable ) 
	{
		if( m_ImageViewStack != null )
		{
			for( ImageView imv : m_ImageViewStack )
				imv.setShowMeasurementsMode( enable );
			if( ! enable )
				setDefaultMode();
		}
	}
	
	/**
	 * Calibration lines use annotation type 50, which DrawListener keeps open until a right click
	 * or double click.
	 */
	public void setCalibrationMode( boolean modeEnabled ) 
	{
		if( m_CalibrationListener == null ) m_CalibrationListener = new CalibrationListener();
		m_CalibrationListener.setAnnotationType(50);
	   	if( m_DrawingCursor == null ) m_DrawingCursor = ResImg.getCursor( "c_draw.gif" );
	   	setMode( m_CalibrationListener, m_DrawingCursor, modeEnabled, true );
	}

	
	/**
	 * Angle measuring uses type 21, which DrawListener finishes once three vertices exist.
	 */
	public void setMeasureAngleMode( boolean modeEnabled ) 
	{
		setDrawMode(21, modeEnabled);
	}
	
	/**
	 * Length measuring needs a positive calibration scale; without an image or scale the control
	 * falls back to default mode, after getCalibScale has shown its warning when the scale is
	 * negative.
	 */
	public void setMeasureLengthMode( boolean modeEnabled )	
	{
		CDecodedImage decodedImage = getViewImage();
		if( decodedImage != null && getCalibScale( decodedImage, true) > 0.0 )
			setDrawMode(20, modeEnabled);			
		else
			setDefaultMode();
	}
	
	/**
	 * Always resets the mode first, so disabling just returns. Only 8- or 16-bit images are
	 * accepted; the profile line is drawn as type 52 with the adjust cursor.
	 */
	public void setMeasureProfileMode( boolean modeEnabled ) 
	{
		if( m_ImageView == null ) return;
		setDefaultMode();
		if( ! modeEnabled ) return;
		
		if( m_ImageView.getDisplayImage() == null || m_ImageView.getViewImage() == null ||
				m_ImageView.getViewImage().getImage() == null )
				return;
		int iBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		if( iBitsPerPixel !=8 && iBitsPerPixel != 16 )
		{
			JOptionPane.showMessageDialog( this, ResImg.MSG_GRAYSCALE_ONLY , ResImg.TIP_MEASURE_PROFILE, JOptionPane.WARNING_MESSAGE );
			return;
		}
		m_ImageView.deselectAnnotations();
		if( m_ProfileListener == null ) m_ProfileListener = new ProfileListener();
		m_ProfileListener.setAnnotationType(52);
	   	setMode( m_ProfileListener, ResImg.getCursor( "c_adjust.gif" ), modeEnabled, true );
	}

	
	/**
	 * Opens the histogram as the adjustment dialog at the top-right. setAdjustMode is called with
	 * false, so no drag listener is installed and only the adjust cursor changes.
	 */
	public void setShowHistogramMode( boolean modeEnabled ) 
	{
		if( m_ImageView == null ) return;
		setDefaultMode();
		if( ! modeEnabled ) return;
		
		if( m_ImageView.getDisplayImage() == null || m_ImageView.getViewImage() == null ||
				m_ImageView.getViewImage().getImage() == null )
				return;
		int iBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		if( iBitsPerPixel != 8 && iBitsPerPixel != 16 )
		{
			JOptionPane.showMessageDialog( this, ResImg.MSG_GRAYSCALE_ONLY , ResImg.TIP_MEASURE_HISTOGRAM, JOptionPane.WARNING_MESSAGE );
			return;
		}	
		m_AdjustmentDlg = new HistogramDlg( m_ParentFrame, null, this, 
				m_ImageView.getViewImage().getImage(), m_ImageView, getActiveROI(), false );
		setAdjustMode( 1, false );
	}
	
	/**
	 * Any existing overview is closed first, and a clicked button also resets the mode. The
	 * overview is stored both as the adjustment dialog and as m_OverviewDlg, placed bottom-left,
	 * keeping the existing adjustment listener.
	 */
	public void setShowOverviewMode( boolean modeEnabled, AbstractButton clickedButton ) 
	{
		if( m_ImageView == null ) return;
		if( clickedButton != null ) setDefaultMode();
		if( m_OverviewDlg != null )
		{
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
		if( ! modeEnabled ) return;		
		if( m_ImageView.getDisplayImage() == null ) return;
		
		m_AdjustmentDlg = new OverviewDlg(  m_ParentFrame, m_Parent, clickedButton, this, 
				m_ImageView );
		m_OverviewDlg = (OverviewDlg)m_AdjustmentDlg;
		setAdjustMode( 3, true );
	}

    /**
     * The square starts at a third of the smaller image area dimension, the control size minus the
     * view offset on each side, clamped at 0. Example: 800x600 control, offset (100,50):
     * min(600,500)/3 = 166.
     */
    public void setFlashlightMode(boolean enable) {
        setDefaultMode();
        if (!enable || m_ImageView == null) {
            return;
        }
        if (m_FlashListener == null) {
            m_FlashListener = new FlashlightListener();
        }
        if (m_MagnifierCursor == null) {
            m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
        }

        Point ofs = m_ImageView.getOffset();
        int minWH = Math.max(0, Math.min(
                getWidth() - 2 * ofs.x, getHeight() - 2 * ofs.y));
        m_SubImgSize = minWH / 3;

        setMode(m_FlashListener, m_MagnifierCursor, enable, true);
        //addMouseWheelListener
        if (m_FlashMouseWheelListener == null) {
            m_FlashMouseWheelListener = new FlashMouseWheelListener();
            addMouseWheelListener(m_FlashMouseWheelListener);
        }

        // The scaled copy of the image must exist before the flashlight is painted.
        calculateFlashBuffer();
    }

    /**
     * Same as flashlight mode plus a setup dialog at the top-right corner sharing m_FlashSettings;
     * the parent's adjustment panel is disabled until that dialog closes.
     */
    public void setFlashlightSetupMode(boolean enable) {
        setDefaultMode();
        if (!enable || m_ImageView == null) {
            return;
        }
        if (m_FlashListener == null) {
            m_FlashListener = new FlashlightListener();
        }
        if (m_MagnifierCursor == null) {
            m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
        }

        Point ofs = m_ImageView.getOffset();
        int minWH = Math.max(0, Math.min(
                getWidth() - 2 * ofs.x, getHeight() - 2 * ofs.y));
        m_SubImgSize = minWH / 3;

        setMode(m_FlashListener, m_MagnifierCursor, enable, true);
        //addMouseWheelListener
        if (m_FlashMouseWheelListener == null) {
            m_FlashMouseWheelListener = new FlashMouseWheelListener();
            addMouseWheelListener(m_FlashMouseWheelListener);
        }

        BufferedImage image = m_ImageView.getDisplayImage();
        calculateFlashBuffer();
        m_AdjustmentDlg = new FlashlightSetupDlg(m_ParentFrame, null, this, image, m_FlashSettings);
        moveAdjustmentDialog(1, m_AdjustmentDlg);
        m_AdjustmentDlg.setVisible(true);
        m_Parent.disableAdjustmentPanel();
        m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                m_Parent.enableAdjustmentPanel();
            }
        });

    }


    /**
     * Scales the whole decoded image by the zoom factor into m_FlashBufferBig, with nearest
     * neighbour at exactly 1 or at 0.2 and below and bilinear otherwise. Sizes round to nearest:
     * 1000 pixels at zoom 0.25 give 250. Returns false without an image.
     */
    private boolean calculateFlashBuffer() {
        if (m_ImageView == null || m_ImageView.getViewImage() == null) {
            return false;
        }
        BufferedImage imgBig = m_ImageView.getViewImage().getImage();
        double dZoomFactor = m_ImageView.getZoomFactor();
        AffineTransform transform = new AffineTransform();
        transform.setToScale(dZoomFactor, dZoomFactor);
        int optype = AffineTransformOp.TYPE_BILINEAR;
        if (dZoomFactor <= 0.2 || dZoomFactor == 1) {
            optype = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
        }
        AffineTransformOp operation = new AffineTransformOp(transform, optype);
        int bigWidth = (int) (imgBig.getWidth() * dZoomFactor + 0.5);
        int bigHeight = (int) (imgBig.getHeight() * dZoomFactor + 0.5);

        // The buffer is reallocated only when it is missing or its type or width changed; images
        // of custom type, reported as 0, get a compatible image instead.
        if (m_FlashBufferBig == null || m_FlashBufferBig.getType() != imgBig.getType()
                || m_FlashBufferBig.getWidth() != bigWidth) {
            if (imgBig.getType() > 0) {
                m_FlashBufferBig = new BufferedImage(bigWidth, bigHeight, imgBig.getType());
            } else {
                m_FlashBufferBig = ImageTools.createCompatibleImage(imgBig, bigWidth, bigHeight);
            }
        } //so it calculates only once

        //the buffer can be saved and reused if place is an issue
        m_FlashBufferBig = operation.filter(imgBig, m_FlashBufferBig);
        return true;
    }
    

    /**
     * Closes only the overview; other dialogs are handled by cleanUp and setDefaultMode.
     */
    public void close() { //clean up settings dialog
        if (m_OverviewDlg != null) {
            m_OverviewDlg.onOK();
            m_OverviewDlg = null;
        }
    }
    
    /**
     * Common reset used before entering most modes. A global adjustment is accepted and a local
     * one cancelled, the overview refreshed, the current listener and every wheel listener
     * removed, IP operations allowed again, the cursor cleared and annotation editing state reset.
     * Optimize contrast mode is entered again if the image still has it on, so it survives mode
     * switches.
     */
    public void setDefaultMode() {
        if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) {
            if (m_AdjustmentDlg.isGlobalAdjustment()) {
                m_AdjustmentDlg.onOK();
            } else {
                m_AdjustmentDlg.onCancel();
            }
        }
        
        if (m_OverviewDlg != null && m_OverviewDlg.isVisible()) {
            m_OverviewDlg.refreshImage();
            m_OverviewDlg.repaint();
        }

        removeCurrentListener();
        removeAllMouseWheelListeners();
        m_AllowIPoperations = true;
        
        m_CurrentListener = null;
        m_ImagePanel.setCursor(null);
        
        // continue optimize contrast mode if already set
        if (m_ImageView != null && m_ImageView.getViewImage() != null &&
                m_ImageView.getViewImage().isOptimizeContrast()) {
            setOptContrastMode(true, false);          //refresh
        }

        if (m_ImageView != null) {
            m_ImageView.deselectAnnotationsWithException(9); //measure point has to be instantiated w/o selection
            m_ImageView.resetAnnotation();
            if (m_AnnotationPanel != null) {
                m_AnnotationPanel.setVisible(false);
            }
            m_AnnotationSelection = null;

            m_ImageView.removeImplantCursorShape();
            repaint();
        }

        // set zoom listener only for SMILEDESIGN
        if (SMILEDESIGN && m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
            addMouseWheelListener(m_ZoomMouseWheelListener);
        }
    }

    /**
     * Detaches the current mode listener. When that was pan or annotation mode, the parent's
     * matching toggle button is deselected so it does not stay pressed. m_CurrentListener itself
     * is left for the caller to clear or replace.
     */
    private void removeCurrentListener() {
        if (m_CurrentListener != null) {
            m_ImagePanel.removeMouseListener(m_CurrentListener);
            m_ImagePanel.removeMouseMotionListener(m_CurrentListener);

            if (m_CurrentListener == m_PanListener) { //just in case
                System.out.println("ImageControl:setDefaultMode:pan mode removed as current listener");
                AbstractButton b = m_Parent.getPanModeButton();
                if (b != null) {
                    b.setSelected(false);
                }
            } else if (m_CurrentListener == m_AnnotationListener) {
                System.out.println("ImageControl:setDefaultMode:anno mode removed as current listener");
                AbstractButton b = m_Parent.getAnnoModeButton();
                if (b != null) {
                    b.setSelected(false);
                }
            }
        }
    }

    /**
     * Nulling the fields lets the mode setters re-create and register fresh listeners later.
     */
    private void removeAllMouseWheelListeners() {
        if (m_StackMouseWheelListener != null) {
            removeMouseWheelListener(m_StackMouseWheelListener);
            m_StackMouseWheelListener = null;
        }
        if (m_FlashMouseWheelListener != null) {
            removeMouseWheelListener(m_FlashMouseWheelListener);
            m_FlashMouseWheelListener = null;
        }
        if (m_ZoomMouseWheelListener != null) {
            removeMouseWheelListener(m_ZoomMouseWheelListener);
            m_ZoomMouseWheelListener = null;
        }
    }

    /**
     * Only a visible history dialog is closed and forgotten.
     */
    private void closeOpHistoryDlg() {
        if (m_ImageOpHistoryDlg != null && m_ImageOpHistoryDlg.isVisible()) {
            m_ImageOpHistoryDlg.close();
            m_ImageOpHistoryDlg = null;
        }
    }

    /**
     * The parent decides which study image to show; true asks for the previous one.
     */
    public void prevStudyImage() {
        m_Parent.maximizePrevNextCtrl(this, true);
    }

    public void nextStudyImage() {
        m_Parent.maximizePrevNextCtrl(this, false);
    }

    /**
     * A zoom ends a local adjustment by cancelling it and a global one by accepting it, then
     * repaints, refreshes the overview and flags the zoom label.
     */
    private void resetAfterZoom() {
        // continue adjustment if already set
        if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) {
            if (m_AdjustmentDlg.isGlobalAdjustment()) {
                m_AdjustmentDlg.onOK();
            } else {
                m_AdjustmentDlg.onCancel();
            }
        }
        repaintFrame();
        // refresh overview
        updateOverview();
        m_ZoomFactorChanged = true;
    }

    public void zoomToFit() {
        if (m_ImageView != null) {
            m_ImageView.setZoomToFit(false);//so user can change the mode
            m_ImageView.zoomToFit();
            resetAfterZoom();
        }
    }
    
    public void zoomActual() {
        if (m_ImageView != null) {
            m_ImageView.zoom(-1, -1, ImageView.TYPE_ZOOM_ACTUAL);
            resetAfterZoom();
        }
    }
    
    /**
     * Zooms about the centre of the image panel, taken from its bounds in this control's
     * coordinates so the panel's offset is included.
     */
    public void zoomOnce(int nZoomType) {
        if (m_ImageView != null) {
            Rectangle bounds = m_ImagePanel.getBounds();
            m_ImageView.zoom(
                bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, nZoomType);
            resetAfterZoom();
        }
    }
    
    public void zoomInOnce() {
        zoomOnce(ImageView.TYPE_ZOOM_IN);
    }
    
    public void zoomOutOnce() {
        zoomOnce(ImageView.TYPE_ZOOM_OUT);
    }

    /**
     * Null without a view.
     */
    private CDecodedImage getViewImage() {

        CDecodedImage dImage = null;
        if (m_ImageView != null) {
            dImage = m_ImageView.getViewImage();
        }
        return dImage;
    }

    /**
     * Prefers the scale stored by addCalibration; a negative stored value falls back to the
     * image's own calibration, and a negative result there shows a warning when showMsg is true.
     * The returned value can be negative.
     */
    private double getCalibScale(CDecodedImage image, boolean showMsg) {
        // global calibration from image?
        CImage cImage = image.getCImage();
        double dScale = cImage.getDoubleAttrib(CImage.AT_CALIBRATED_SCALE);
        
        if (dScale < 0) {
            dScale = cImage.getCalibScale();
            if (dScale < 0 && showMsg) {
                JOptionPane.showMessageDialog (
                    this, "Warning: the image has not been calibrated for length measurements.\n" +
                    "Measurements may be inaccurate.");
            }
        }
        return dScale;
    }

    /**
     * Disabling installs no listener and clears the cursor. With setDefault the previous mode is
     * torn down first; in smile design the old listener is also removed here. The new listener is
     * added only if the panel does not already hold it, so re-entering a mode never doubles its
     * events.
     */
    private void setMode(ImgListener newListener, Cursor cursor,
            boolean enable, boolean setDefault) {
        if (!enable) {
            newListener = null;
            cursor = null;
        }
        if (setDefault) {
            setDefaultMode();
        }
        if (SMILEDESIGN && m_CurrentListener != null) {
            m_ImagePanel.removeMouseListener(m_CurrentListener);
            m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
        }
        m_CurrentListener = newListener;
        boolean containsML = false;
        MouseListener ml[] = m_ImagePanel.getMouseListeners();
        for (MouseListener listener : ml) {
            if (listener == newListener) {
                containsML = true;
            }
        }
        if (containsML == false) { //check not to add it twice
            m_ImagePanel.addMouseListener(m_CurrentListener);
        }
        boolean containsMML = false;
        MouseMotionListener mml[] = m_ImagePanel.getMouseMotionListeners();
        for (MouseMotionListener listener : mml) {
            if (listener == newListener) {
                containsMML = true;
            }
        }
        if (containsMML == false) {
            m_ImagePanel.addMouseMotionListener(m_CurrentListener);
        }
        m_ImagePanel.setCursor(cursor);
    }

    /**
     * Places and shows the dialog, then installs AdjustmentListener so left drags become dialog
     * steps; with useOldListener false the listener is dropped and only the cursor changes. In the
     * new look outside smile design no listener is created here and wheel listeners stay;
     * otherwise wheel listeners are removed. setMode is called without setDefault because
     * setDefaultMode would close the dialog just shown. The parent's adjustment panel stays
     * disabled until the dialog window closes.
     */
    public void setAdjustMode(int position, boolean useOldListener) {

        moveAdjustmentDialog(position, m_AdjustmentDlg);
        m_AdjustmentDlg.setVisible(true);
        boolean removeWheels = false;
        if (!SMILEDESIGN && RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
        } else {
            // set adjustment listener if not set already
            if (m_AdjustmentListener == null) {
                m_AdjustmentListener = new AdjustmentListener();
            }
            // must remove wheel listeners
            removeWheels = true;
        }

        if (m_AdjustmentCursor == null) {
            m_AdjustmentCursor = ResImg.getCursor("c_adjust.gif");
        }

        if (!useOldListener) {
            m_AdjustmentListener = null;
        }

        // set mode without calling default mode
        setMode(m_AdjustmentListener, m_AdjustmentCursor, true, false);
        m_Parent.disableAdjustmentPanel();

        // remove wheel listeners
        if (removeWheels) {
            removeAllMouseWheelListeners();
        }
        m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                m_Parent.enableAdjustmentPanel();
            }
        });

    }

    /**
     * Like setAdjustMode without touching listeners or cursor, because setCephFilterMode installs
     * its own listener first.
     */
    public void setCephAdjustMode(int position) {
        moveAdjustmentDialog(position, m_AdjustmentDlg);
        m_AdjustmentDlg.setVisible(true);
        m_Parent.disableAdjustmentPanel();
        m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                m_Parent.enableAdjustmentPanel();
            }
        });
    }

    // Adjust levels:      Image|Adjustment|Adjust levels
    public void setAdjustLevelsMode(boolean enable) {
        // Accepts 8-, 16- or 24-bit display images; the current pseudocolor state is passed to the
        // dialog. setAdjustMode with false installs no drag listener.
        if (m_ImageView == null) {
            return;
        }
        setDefaultMode();
        if (!enable) {
            return;
        }

        BufferedImage image = m_ImageView.getDisplayImage();
        if (image == null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
            return;
        }

        int bitDepth = ImageTools.getBitDepth(image);
        if (bitDepth != 8 &&
                bitDepth != 16 &&
                bitDepth != 24) {
            JOptionPane.showMessageDialog(this,
                    ResImg.E_UNSUPPORTED_BIT_DEPTH + ": " + String.valueOf(bitDepth),
                    ResImg.L_ADJUST_LEVELS, JOptionPane.WARNING_MESSAGE);
            return;
        }

        boolean isPseudoColor = m_ImageView.getViewImage().isPseudoColored();

        // create dialog in non-modal state
        m_AdjustmentDlg = new LevelsDlg(
                m_ParentFrame, null, this,
                m_ImageView.getViewImage().getImage(), m_ImageView,
                getActiveROI(), isPseudoColor);
        setAdjustMode(1, false);
    }

    // Image operation history  
    protected void setImageOpHistoryMode(boolean enable) {
        // Shows the history dialog top-left below the title; disabling does nothing here, the
        // history button closes it through the dialog itself.
        if (m_ImageView == null) {
            return;
        }
        if (!enable) {
            return;
        }

        CDecodedImage dImage = m_ImageView.getViewImage();
        m_ImageOpHistoryDlg = new ImageOpHistoryDlg(m_ParentFrame, dImage, m_UndoController);
        if (m_ImageOpHistoryDlg != null) {
            moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
        }
        m_ImageOpHistoryDlg.setVisible(true);
    }

    // Adjust Contrast or Brightness:  
    // Image|Adjustment|Adjust contrast, brightness
    public void setAdjustContrastBrightnessMode(boolean enable, boolean isContrast) {
        // Contrast and brightness share one dialog, chosen by isContrast, and setAdjustMode with
        // true keeps the drag listener so dragging on the image changes the values.
        if (m_ImageView == null) {
            return;
        }
        setDefaultMode();
        if (!enable) {
            return;
        }
        BufferedImage bImage = m_ImageView.getDisplayImage();
        if (bImage == null) {
            return;
        }

        if (!isContrast && m_StackScrollBar != null) { //only disable brightness scroll when changing brightness
            m_StackScrollBar.setEnabled(false);
        }
        // create dialog in non-modal state
        m_AdjustmentDlg = new ContrastBrightnessDlg(
                m_ParentFrame, null, isContrast, this,
                bImage, m_ImageView, getActiveROI(), false);

        setAdjustMode(1, true);
    }

    // Adjust contrast local filter from context menu
    public void setAdjustLocalContrast(ActionEvent e) {
        // The grayscale check uses the original bits per pixel, not the display depth, which
        // pseudocolor changes. The filter works on the processed image: a 16-bit original without
        // one gets a copy stored on the image for reuse, other depths use the current display
        // image without storing it.
        if (m_ImageView == null) {
            return;
        }
        int bpp = m_ImageView.getViewImage().getBitsPerPixel(); //does not change when color added or removed
        int depth = ImageTools.getBitDepth(m_ImageView.getDisplayImage()); //DISPLAY is changed when pseudocolor mode added
        System.out.println("BPP:" + bpp + ":DEPTH:" + depth);
        if (bpp != 8 && bpp != 16) {//original must be grayscale
            JOptionPane.showMessageDialog(this, ResImg.MSG_GRAYSCALE_ONLY,
                    ResImg.L_LOCAL_CONTRAST_FILTER, JOptionPane.WARNING_MESSAGE);
            return;
        }

        System.out.println("ImageControl:setAdjustLocalContrast:depth:" + depth);

        setDefaultMode();

        // create dialog in non-modal state
        BufferedImage pimg = m_ImageView.getViewImage().getProcessedImage();
        if (pimg == null) {//create from scratch
            int bits = ImageTools.getBitDepth(m_ImageView.getViewImage().getOrigImage());
            if (bits == 16) {
                pimg = ImageTools.createCompatibleImage(m_ImageView.getViewImage().getOrigImage());
                ImageTools.copyImageData(m_ImageView.getViewImage().getOrigImage(), pimg, bits);
                m_ImageView.getViewImage().setProcessedImage(pimg);//reuse this buffer
            } else {
                pimg = m_ImageView.getViewImage().getDisplayImage(false);//this pointer cannot be saved
            }
            if (pimg == null) {
                return;
            }
        }
        m_AdjustmentDlg = new LocalContrastDlg(
                m_ParentFrame, (Component) e.getSource(), this,
                pimg, m_ImageView, getActiveROI());
        setAdjustMode(1, true);
    }

    /**
     * Print crop is drawn as type 51 in annotation mode; disabling returns to default mode and
     * hides the crop. autoCropButtonPressed is not read.
     */
    public void setAdjustPrintCrop(boolean enable, boolean autoCropButtonPressed) {
        if (m_ImageView == null) {
            return;
        }
        if (!enable) {
            setDefaultMode();
            // print crop is drawn in annotation mode only
            m_ImageView.setShowPrintCrop(false);
        } else {
            // print crop is drawn in annotation mode only
            setShowAnnotationsMode(true);
            m_ImageView.setShowPrintCrop(true);
            setDrawMode(51, enable);
        }
    }

    /**
     * Both directions clear the annotation selection unless a main frame refresh is pending;
     * enabling shows annotations and enters ROI drawing.
     */
    public void setAdjustROIs(boolean enable) {
        if (m_ImageView == null) {
            return;
        }

        if (!enable) {
            if (!m_RefreshMainFrame) {
                m_ImageView.deselectAnnotations();
            }
            setDefaultMode();
            // print crop is drawn in annotation mode only
            m_ImageView.setShowPrintCrop(false);
        } else {
            if (!m_RefreshMainFrame) {
                m_ImageView.deselectAnnotations();
            }
            setShowAnnotationsMode(true);
            setROIMode(enable);
        }
    }

    // Ceph filter:  Image|Adjustment|Ceph filter
    public void setCephFilterMode() {
        // Only image type 2 is accepted, as the message says ceph images only, and only 8- or
        // 16-bit originals. The ceph listener drags annotations horizontally and passes release
        // positions to the dialog.
        if (m_ImageView == null) {
            return;
        }
        if (m_ImageView.getImageType() != 2) {
            JOptionPane.showMessageDialog(this,
                    "Function is only for cephalometric images",
                    ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
            return;
        }
        ImageTools.getBitDepth(m_ImageView.getDisplayImage());
        int bpp = m_ImageView.getViewImage().getBitsPerPixel(); //does not change when color added or removed

        if (bpp != 8 && bpp != 16) {//original must be grayscale
            JOptionPane.showMessageDialog(this, ResImg.MSG_GRAYSCALE_ONLY,
                    ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (m_CephFilterListener == null) {
            m_CephFilterListener = new CephFilterListener();//create only once
        }
        setMode(m_CephFilterListener, m_HandCursor, true, true);
        // create dialog in non-modal state
        m_AdjustmentDlg = new CephFilterDlg(m_ParentFrame, null, this, m_ImageView);
        setCephAdjustMode(1);
    }

    // Unsharp mask:      Image|Adjustment|Unsharp mask
    public void setAdjustUnsharpMaskMode(ActionEvent e) {
        // The source component of the event is passed to the dialog; setAdjustMode with true keeps
        // the drag listener.
        if (m_ImageView == null) {
            return;
        }
        setDefaultMode();
        BufferedImage image = m_ImageView.getDisplayImage();
        if (image == null) {
            return;
        }

        // create dialog in non-modal state
        m_AdjustmentDlg = new UnsharpMaskDlg(m_ParentFrame, (Component) e.getSource(), this, image, m_ImageView, getActiveROI());
        setAdjustMode(1, true);
    }

  	/**
  	 * Corner codes: 0 top-left below the title, 1 top-right, 2 bottom-right, 3 bottom-left; other
  	 * codes move the dialog to screen (0,0). Placement uses the dialog's preferred size. Example:
  	 * control at screen (100,200), 800 wide, dialog 300 wide, corner 1 gives (600,200). If the
  	 * control is not on screen the location lookup throws and the dialog stays where it is.
  	 */
  	private void moveAdjustmentDialog(int nCorner, RxDialog dlg) {
  		if (dlg != null) {
  			Dimension dim = dlg.getPreferredSize(); 
  			int x = 0, y = 0;
  			Point locOnScreen = null;
  			try {
  	  			locOnScreen = getLocationOnScreen();
			} catch (Exception e) {
				return;
			}
  			Rectangle rect = getBounds();
  			int nOffset = 0;
  			if (m_TitlePanel != null)
  				nOffset = m_TitlePanel.getHeight();
  			if (nCorner == 0) {
  				x = locOnScreen.x;
  				y = locOnScreen.y + nOffset;
  			}
  			if (nCorner == 1) {
  				x = locOnScreen.x + rect.width - dim.width;
  				y = locOnScreen.y;
  			}
  			if (nCorner == 2) {
  				x = locOnScreen.x + rect.width - dim.width;
  				y = locOnScreen.y + rect.height - dim.height;
  			}
  			if (nCorner == 3) {
  				x = locOnScreen.x;
  				y = locOnScreen.y + rect.height - dim.height;
  			}
  			dlg.setLocation(x, y);
  		}
  	}
  	
	/**
	 * Non-overview dialogs are accepted and forgotten; the overview is left open.
	 */
	private void acceptAdjustment() {
		if (m_AdjustmentDlg != null && ! (m_AdjustmentDlg instanceof OverviewDlg) ) {
			m_AdjustmentDlg.onOK();
			m_AdjustmentDlg = null;
		}
	}

	/**
	 * Records the dialog's operation on the current image, then for smart pan stacks adds a clone
	 * to every other smart pan image so all slices stay in sync, copying the pseudocolor table
	 * with levels operations. Accepted unsharp mask parameters are remembered for the quick button
	 * and its tooltip. Without an image the operation is dropped and only adjustmentDone runs.
	 */
	@Override
	public void adjustmentAccepted(CImageOp op) {
		if (m_ImageView == null || m_ImageView.getViewImage() == null) {
			adjustmentDone();
			return;	
		}
		
		// Add image operation to the history
		CDecodedImage active_image = m_ImageView.getViewImage();
		active_image.addImageOp(op, true);		// true - combine the resulting operation
			
		if (m_ImageViewStack != null && active_image != null && active_image.getCImage() != null && active_image.getCImage().isSmartPanImage()) {
			// smartpan stack - the op was already added to the active image. Add the same op to all the remaining 
			// smartpan images of the stack so that views are in sync. 
			// Set pseudocolor info also.
			for (ImageView iv: m_ImageViewStack) {
				CDecodedImage dec_img = iv.getViewImage();
				if (dec_img != null && dec_img != active_image && dec_img.getCImage().isSmartPanImage()) {
					// Add pseudo colors to all smartpan images
					if (op.getOperationCode() == CImageOp.OP_LEVELS) {
						Color[] colors = active_image.getCImage().getPseudoColors();
						Point2D[] points = active_image.getCImage().getPseudoPoints();
						if (colors != null && points != null) {
							dec_img.getCImage().setPseudoColors(colors);
							dec_img.getCImage().setPseudoPoints(points);
						}
					}
					dec_img.addImageOp(op.cloneImageOp(), false);			// false - do not combine op
				}
			}
		}
	
		if (op.getOperationCode() == CImageOp.OP_UNSHARP_MASK) {
			// save unsharp mask filter parameters for next time
			m_nSharpenFilterRadius = (int) op.getFilterRadius();
			// The next one-click unsharp mask uses these values, and the tooltip lists them.
			m_SharpenFilterAmount = op.getFilterAmount();
			String tip = ResImg.TIP_PROCESS_UNSHARP_MASK + " (";
			tip += String.valueOf(m_nSharpenFilterRadius);
			tip += ",  " + String.valueOf(m_SharpenFilterAmount) + ")";
			if (m_UnsharpButton != null)
				m_UnsharpButton.setToolTipText(tip);
		}

		adjustmentDone();
	}
	
	/**
	 * Nothing is recorded; the shared cleanup still resets display images and the mode.
	 */
	@Override
	public void adjustmentRejected() {
		adjustmentDone();
	}
	
	/**
	 * Global adjustments are accepted and local ones cancelled. The scroll bar is re-enabled only
	 * while the processing toolbar is hidden or absent.
	 */
	public void closeAdjustmentDlg() {
		if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) { 
			if (m_AdjustmentDlg.isGlobalAdjustment())
				m_AdjustmentDlg.onOK();		// close and accept settings
			else
				m_AdjustmentDlg.onCancel();	// close and reject settings  
			m_AdjustmentDlg = null;
		}
		if ((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) || m_IpToolBarPanel == null) {
			// enable scrollbars only if toolbar is closed
			if (m_StackScrollBar != null)
				m_StackScrollBar.setEnabled(true);
		}
	}
	
	/**
	 * Shared tail of every adjustment and one-shot filter: drops cached display images of all
	 * stack views and their images so the new operation shows, disposes the dialog, returns to
	 * default mode, updates the history dialog, undo and redo buttons and the parent, re-enables
	 * the scroll bar when the processing toolbar is hidden, and notifies the undo controller
	 * through redoUpdate.
	 */
	private void adjustmentDone() {
		if (m_ImageViewStack != null && ! m_ImageViewStack.isEmpty()) {
			for(ImageView iv : m_ImageViewStack) {
				if (iv.getViewImage() != null)
					iv.getViewImage().resetDisplayImage();
				iv.resetDisplayImage();
			}
		}
		repaintFrame();
		if (m_AdjustmentDlg != null) 
			m_AdjustmentDlg.dispose();
		m_AdjustmentDlg = null;
		setDefaultMode(); 
		if (m_ImageOpHistoryDlg != null)			// update the image op history dialog if it is open
			m_ImageOpHistoryDlg.update(); 
		updateUndoRedoStatus();
		refreshMainFrameMode();	
		if ((m_IpToolBarPanel != null && !m_IpToolBarPanel.isVisible()) || m_IpToolBarPanel == null) {
			// enable scrollbars only if toolbar is closed
			if (m_StackScrollBar != null)
				m_StackScrollBar.setEnabled(true);
		}
		m_UndoController.redoUpdate(this);
	}
	
	/**
	 * Returns the first selected type 9 annotation with status 1. If that one reaches outside the
	 * image, null is returned at once rather than searching further.
	 */
	private CAnnotation getActiveROI() {
		if (m_ImageView != null) {
			// check if have a selected ROI annotation and return it
			CDecodedImage dec_img = m_ImageView.getViewImage();
			if (dec_img != null) {
				LinkedList<CAnnotation> list = dec_img.getCImage().getCAnnotations();
				if (list != null) {
					for (CAnnotation ca : list) {
						if (ca.getType() == 9 && ca.isSelected() && ca.getStatus() == 1) {
							// a ROI that is not fully inside the image is not used
							if (ca != null && ca.getAnnotation() != null && !isROIInsideImage(ca.getAnnotation().getX1(), ca.getAnnotation().getY1(),  ca.getAnnotation().getX2(), ca.getAnnotation().getY2()))
								return null;
							else
								return ca;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Coordinates are image pixels and each must lie in [0, width) and [0, height); example: in a
	 * 1000x800 image x2 = 1000 is outside. Without a view image width and height stay -1, so every
	 * ROI counts as outside.
	 */
	private boolean isROIInsideImage(int image_x1, int image_y1, int image_x2, int image_y2) {
		int width = -1;
		int height = -1;
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			width = m_ImageView.getViewImage().getWidth();
			height = m_ImageView.getViewImage().getHeight();			
		}
		if (image_x1 < 0 || image_y1 < 0 || image_x2 < 0 || image_y2 < 0)
			return false;
		if (image_x1 >= width || image_y1 >= height || image_x2 >= width || image_y2 >= height)
			return false;	
		return true;
	}
	
	/**
	 * Each stack image gets its own lowpass operation on the active ROI, combined with the
	 * previous one, and adjustmentDone runs after each image.
	 */
	public void applyLowpassFilter() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null && iv.getViewImage() != null) {
					CDecodedImage dec_img = iv.getViewImage();
					dec_img.addImageOp(new CImageOp(CImageOp.OP_LOWPASS, getActiveROI()), true);		// true - combine the resulting operation					
				    // finish operation immediately
					adjustmentDone();
				}
			}
		}
	}

	/**
	 * Median operations are never combined, so each application stays a separate undo step.
	 */
	public void applyMedianFilter() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null && iv.getViewImage() != null) {
					CDecodedImage dec_img = iv.getViewImage();
				    CImageOp op = new CImageOp(CImageOp.OP_MEDIAN, getActiveROI());
					dec_img.addImageOp(op, false);			// false - do not combine op
				    // finish operation immediately
				    adjustmentDone();
				}
			}
		}
	}
	
	/**
	 * Inversion is added as a separate operation per stack image, limited to the active ROI when
	 * one is selected.
	 */
	public void invert() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null && iv.getViewImage() != null) {
					CDecodedImage dec_img = iv.getViewImage();
				    CImageOp op = new CImageOp(CImageOp.OP_INVERT, getActiveROI());
					dec_img.addImageOp(op, false);				// false - do not combine op
				    // finish operation immediately
					adjustmentDone();
				}
			}
		}
	}

	/**
	 * Uses the last accepted radius and amount, 3 and 1.3 until the dialog changes them.
	 */
	public void applyUnsharpMaskFilter() {
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv != null && iv.getViewImage() != null) {
					CDecodedImage dec_img = iv.getViewImage();
				    CImageOp op = new CImageOp(CImageOp.OP_UNSHARP_MASK, getActiveROI());
			        op.setFilterRadius(m_nSharpenFilterRadius);
			        op.setFilterAmount(m_SharpenFilterAmount);
					dec_img.addImageOp(op, true);			// true - combine the resulting operation
				    // finish operation immediately
					adjustmentDone();
				}
			}
		}
	}
	
	/**
	 * Sets the flag on every stack image; switching off also drops cached display images of the
	 * current one. The contrast click listener follows the flag.
	 */
	public void optimizeContrast(boolean yes) {
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;
		
		if (m_ImageViewStack != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv.getViewImage() != null)
					iv.getViewImage().setOptimizeContrast(yes);
			}
		}
			
		if (!yes) {
			m_ImageView.getViewImage().resetDisplayImage();
			m_ImageView.resetDisplayImage();
		}
			
		setOptContrastMode(yes, true); 
		repaintFrame(true);
	}
	
	/**
	 * The point is in image pixels and becomes every view's reference point; the screen image is
	 * then rebuilt.
	 */
	public void optimizeContrastUpdateRefPoint(Point refPoint) {
		if (m_ImageViewStack != null && refPoint != null) {
			for (ImageView iv: m_ImageViewStack) {
				if (iv.getViewImage() != null)
					iv.setOptimizeContrastLastPoint(refPoint);
			}
		}
		repaintFrame(true);
	}

	/**
	 * Turning pseudocolors on for RGB images is refused with a warning; otherwise every stack
	 * image follows the flag.
	 */
	public void showPseudocolors(boolean yes) {
		if (yes && m_ImageView != null && m_ImageView.isRGBImage()) {
			// pseudo color display for RGB images is not supported
			String msg = ResImg.MSG_GRAYSCALE_ONLY;
			String title = ResImg.TIP_PSEUDOCOLORS;
			JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			boolean needReset = yes != m_ImageView.getViewImage().isPseudoColored();		
			if (m_ImageViewStack != null) {
				for (ImageView iv: m_ImageViewStack) {
					if (iv.getViewImage() != null)
						iv.getViewImage().setPseudoColored(yes);
				}
			}
		}
		repaintFrame(true);
	}
	
	@Override
	public void revertToOriginalDone() {
		CDecodedImage dec_img = m_ImageView.getViewImage();
		if (dec_img != null) {
			if (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected(false);
			if (m_ButtonPseudoColors != null)
				m_ButtonPseudoColors.setSelected(false);
			dec_img.setModifiedFlag();
			repaintFrame();  
			m_ImageView.resetDisplayImage();
			updateUndoRedoStatus();
			repaint();
		}
		refreshMainFrameMode();	
	}
	
	/**
	 * Refreshes the undo controller's image list first so a revert on a smart pan image covers the
	 * whole stack.
	 */
	public void revertToOriginal() {
		CDecodedImage dec_img = null;
		if (m_ImageView != null) {
			dec_img = m_ImageView.getViewImage();
		}
		else
			return;

		setUndoControllerImages();
		m_UndoController.revertToOriginal();
	}
	
	/**
	 * These popup actions are handed to the parent only while an image is shown.
	 */
	private void assignPhoto() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
			m_Parent.assignPhoto(this);
	}
	
	private void moveImage() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null && m_ParentFrame != null)
			m_Parent.moveImage(this);
	}
	
	private void deleteImage() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
			m_Parent.deleteImage(this);
	}
	
	private void inactivateImage() {
		if (m_Parent != null && m_ImageView != null && m_ImageView.getViewImage() != null)
			m_Parent.inactivateImage(this);
	}

	/**
	 * Undo changes pixels, so the cached display image is dropped before repainting.
	 */
	@Override
	public void undoDone() {
		if (m_ImageView != null) {
			m_ImageView.resetDisplayImage();
			updateUndoRedoStatus();
			repaint();
		}
	}
	
	@Override
	public void redoDone() {
		if (m_ImageView != null) {
			m_ImageView.resetDisplayImage();
			updateUndoRedoStatus();
			repaint();
		}
	}
	
	/**
	 * Refreshes the undo controller's image list first so undo on a smart pan image applies to
	 * every slice.
	 */
	public void editUndo() {
		CDecodedImage dec_img = null;
		if (m_ImageView != null) {
			dec_img = m_ImageView.getViewImage();
		}
		else
			return;

		setUndoControllerImages();
		
		m_UndoController.undo();
	}
	
	public void editRedo() {
		CDecodedImage dec_img = null;
		if (m_ImageView != null) {
			dec_img = m_ImageView.getViewImage();
		}
		else
			return;

		setUndoControllerImages();
		
		m_UndoController.redo();
	}
	
	/**
	 * Hides the processing toolbar, resets the mode and closes the history dialog before the
	 * parent removes this control with its current image; close then disposes the overview.
	 */
	private void closeImage() {
		CDecodedImage activeDecodedImg = null;
		
		// hide the image processing toolbar
		setIpToolBarVisible(false);
		// no current mode (PAN, ROI_CIRCLE etc..)
		setDefaultMode();	
		closeOpHistoryDlg();
		if (m_ImageView != null)
			activeDecodedImg = m_ImageView.getViewImage();
		m_Parent.removeImageCtrl(this, activeDecodedImg);
		close();
	}

	/**
	 * With auto the parent must first agree to maximize or restore this control, otherwise nothing
	 * changes. Maximizing records the toolbar state, shows the previous/next buttons, swaps in
	 * restore icons and zooms to fit; restoring swaps back and hides the buttons. Needs the title
	 * toolbar to exist.
	 */
	public void toggleMaximize(boolean auto) {
		if (m_Parent != null && auto)				// maximize/restore single clicked image
			if (!m_Parent.maximizeImageCtrl(this))	// maximize/restore the image 
				return;
		
		if (! m_Maximized) {
			m_IpToolBarVisibleBeforeMax = m_IpToolBarPanel.isVisible();
			// maximize
			m_Maximized = true;
			m_PrevNextPanel.setVisible(true);
			m_ButtonMaximize.setIcon(ResImg.loadIcon("i_image_restore_16.png"));
			m_ButtonMaximize.setRolloverIcon(ResImg.loadIcon("i_image_restore_16_h.png"));
			m_ButtonMaximize.setSelectedIcon(ResImg.loadIcon("i_image_restore_16_s.png"));
			m_ImageView.zoomToFit();
			m_ImageView.resized(true);		// maximized to fit
		}
		else {
			// restore
			m_Maximized = false;
			m_PrevNextPanel.setVisible(false);
			m_ButtonMaximize.setIcon(ResImg.loadIcon("i_image_maximize_16.png"));
			m_ButtonMaximize.setRolloverIcon(ResImg.loadIcon("i_image_maximize_16_h.png"));
			m_ButtonMaximize.setSelectedIcon(ResImg.loadIcon("i_image_maximize_16_s.png"));
			m_IpToolBarVisibleBeforeMax = false;
		}
	}
	
	/**
	 * Opens the alignment dialog modally with the current alignment and on OK applies the new
	 * values to every view in the stack.
	 */
	private void setAlignments() {
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;

		int alignX = m_ImageView.getAlignmentX();
		int alignY = m_ImageView.getAlignmentY();
		AlignmentDlg dlg = new AlignmentDlg(m_ParentFrame, this, alignX, alignY);
		dlg.setVisible(true);
		
		if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
			alignX = dlg.getAlignX();
			alignY = dlg.getAlignY();
		
			if (m_ImageViewStack != null) {
				for (ImageView iv: m_ImageViewStack) {
					if (iv != null) {
						iv.setAlignmentX(alignX);
						iv.setAlignmentY(alignY);
						// the view aligns the image only from a zero offset, which resized(true) sets
						iv.resized(true);
					}
				}
			}
			
			repaintFrame();
		}
	}
	
	/**
	 * -1 opens the dialog on its default tab.
	 */
	private void showProperties() {
		showProperties(-1);
	}
	
	/**
	 * Single images, and non smart pan images in study mode, open the dialog for one image;
	 * otherwise for the whole stack with the current image's index. After OK on a dirty image,
	 * changed rotation or mirroring regenerates every listed image, a changed image type resets
	 * the display, the title is rebuilt and the parent updates each image; weights are recomputed
	 * only when geometry or type changed.
	 */
	protected void showProperties(int tabIndex) {
		ArrayList<CDecodedImage> stackImages = new ArrayList<CDecodedImage>();
		
		// check image is loaded
		if (m_ImageViewStack == null || m_ImageViewStack.isEmpty())
			return;
		if (m_ImageView == null || m_ImageView.getViewImage() == null)
			return;
		
		CDecodedImage dec_img = m_ImageView.getViewImage();
				
		// remember current rotation angle and mirror so we can keep track of whether to refresh the view for all ImageViews 
		ImageInfo info = dec_img.getCImage().getImageInfo();
		int oldRotAngle = info.getRotationAngle();
		int oldMirror = info.getIsMirrored();
		int oldImageType = info.getImageType();
		
		CUser user = null;
		if (m_Parent != null)
			user = m_Parent.getUser();
			
		if (m_ImageViewStack.size() == 1 || (m_Parent.isInStudyMode() && !dec_img.getCImage().isSmartPanImage())) {
			stackImages.add(dec_img);
			m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, user, dec_img);
		}
		else {
			for (ImageView iv: m_ImageViewStack) {
				CDecodedImage dimg = iv.getViewImage();
				if (dimg != null)
					stackImages.add(dimg);
			}
			int nIndex = stackImages.indexOf(dec_img);
			m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, user, stackImages, nIndex);
		}

		// Only positive indexes select a tab; 0 and -1 leave the dialog's default.
		if (tabIndex > 0)
			m_PropertiesDlg.setActiveTab(tabIndex);		// make the requested tab active immediately 
		m_PropertiesDlg.setVisible(true);

		// apply the changes made in the dialog
		if (m_PropertiesDlg.getReturnValue() == JOptionPane.OK_OPTION) {
			boolean refresh = false;
			if (dec_img.getCImage().isDirty() && m_Parent != null) {
				if (info.getRotationAngle() != oldRotAngle || info.getIsMirrored() != oldMirror) {
					m_ImageView.resetDisplayImage();
					for (CDecodedImage di: stackImages) {
						di.setModifiedFlag();
						di.regenerateImage();
					}
					refresh = true;
				}
				if (oldImageType != dec_img.getImageType()) {
					m_ImageView.resetDisplayImage();
					refresh = true;
				}
				
				// update title panel 
				String imgTitle = m_ImageView.getImageTitle();
				if (m_ShowTitlePanel)
					m_TitlePanel.setImageTitle(imgTitle, m_ImageView.getImageEval(), m_ImageView.getImageComment(), m_ImageView .isMirrored());

				for (CDecodedImage di : stackImages)
					m_Parent.updateImage(di, false); 
				
				if (refresh) {
					// reposition all images if rotation, mirroring or image type changed
					m_Parent.setWeights();
					this.repaint();
				}
			}
		}
		
		stackImages.clear();
		stackImages = null;
	}
	
	/**
	 * Only inside the image, and only non-empty text creates an annotation; cancelling returns
	 * null and does nothing.
	 */
	private void addTextAnnotation(int x, int y) {
		if (m_ImageView.pointInImage(x, y)) {
			String txt = JOptionPane.showInputDialog(this, null, "Text Annotation", JOptionPane.PLAIN_MESSAGE);
			if (txt != null && txt.length() > 0) {
				m_ImageView.addTextAnnotation(x, y, txt);
				repaintFrame();
			}
		}
	}
	
	/**
	 * The prompt starts with the current text; cancelled, empty or unchanged input leaves the
	 * annotation as it is.
	 */
	private void editTextAnnotation(CAnnotation cAnnotation)
	{
		String text= "";
		Object valueO = null;
		valueO = JOptionPane.showInputDialog(this, null, "Edit Text Annotation", JOptionPane.PLAIN_MESSAGE, null, null, cAnnotation.getText());
		if(valueO != null) {
			text = (String) valueO;
		}
		else {
			text = null;
		}
		if (text != null && text.length() > 0 && !text.equals(cAnnotation.getText())) {
			cAnnotation.setText(text);
			repaintFrame();
		}
	}
	
	/**
	 * The line spans the image at the clicked height; clicks outside the image are ignored.
	 */
	private void addHorizLineAnnotation(int x, int y) {
		if (m_ImageView.pointInImage(x, y)) {
			m_ImageView.addHorizLineAnnotation(y);
			repaintFrame();
		}
	}
	
	private void addVertLineAnnotation(int x, int y) {
		if (m_ImageView.pointInImage(x, y)) {
			m_ImageView.addVertLineAnnotation(x);
			repaintFrame();
		}
	}
	
	/**
	 * Stores millimetres per pixel: a line of 250 pixels entered as 25 mm stores 0.1. Invalid
	 * input shows an error and asks again; cancel leaves the calibration unchanged. getCalibScale
	 * reads this stored value first.
	 */
	private void addCalibration(double length) {
		// length is specified by user in the image in pixels.
		CImage image;
		CDecodedImage viewImage;
		String message = ResImg.L_LENGTH_IN_PIXELS;
		message = message + String.format(Locale.US,"%.0f", length) + "\n";
		message = message + ResImg.L_LENGTH_IN_MM + " ";
		
		if (m_ImageView != null && (viewImage = m_ImageView.getViewImage()) != null) {
			image = viewImage.getCImage();
			String title = ResImg.T_REFERENCE_LENGTH;
			double in = -1.0;
			while (true) {
				String answer = JOptionPane.showInputDialog(this, message, title, JOptionPane.PLAIN_MESSAGE);
				if (answer != null) {
					// check if answer is valid and re-ask if not
					try {
						in = (double) new Double(answer);
						in = in / length;
						image.replaceAttribute(CImage.AT_CALIBRATED_SCALE, in);
						setDefaultMode();
					}
					catch (Throwable t) {
						JOptionPane.showMessageDialog(this, RxText.E_INVALID_INPUT, title, JOptionPane.ERROR_MESSAGE);
						continue;
					}
					break; 
				}
				else {
					// user pressed CANCEL
					return;
				}
			}
			
			repaint();
		}
	}
	
	/**
	 * Without a title toolbar there are no buttons and nothing happens.
	 */
	private void enableButtons(boolean enable) {
		if (m_Buttons != null) {
			for (AbstractButton b : m_Buttons)
				b.setEnabled(enable);
		}
	}

	/**
	 * Builds the title toolbar from left to right: glue, annotation editors, previous/next panel,
	 * then the button strip registered with the toolbar registry. Buttons in m_Buttons follow
	 * image availability, while allButtons decides what is shown. Smile design gets snapshot and
	 * rotate buttons instead of properties, diagnose, maximize and close.
	 */
	protected void createToolbarPanel() {
		m_ToolBar = new JToolBar(javax.swing.SwingConstants.HORIZONTAL);
		m_ToolBar.setAlignmentX(0);
		m_ToolBar.setAlignmentY(0);
		m_ToolBar.setLayout(new BoxLayout(m_ToolBar, javax.swing.BoxLayout.X_AXIS));
		m_ToolBar.setFloatable(false);
		m_ToolBar.setRollover(true);
		m_ToolBar.setBorderPainted(false);

		m_Buttons = new LinkedList<AbstractButton>();
		JButton button = null;

		AbstractAction prevAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				prevStudyImage();
			}
		};
		JButton bPrevIm = UITools.createButton(prevAction, ResImg
				.loadIcon("i_prev_study_image_16.png"), ResImg
				.loadIcon("i_prev_study_image_16_h.png"), ResImg
				.loadIcon("i_prev_study_image_16_s.png"),
				ResImg.L_PREV_STUDY_IMAGE, new Dimension(16, 16));

		AbstractAction nextAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				nextStudyImage();
			}
		};
		JButton bNextIm = UITools.createButton(nextAction, ResImg
				.loadIcon("i_next_study_image_16.png"), ResImg
				.loadIcon("i_next_study_image_16_h.png"), ResImg
				.loadIcon("i_next_study_image_16_s.png"),
				ResImg.L_NEXT_STUDY_IMAGE, new Dimension(16, 16));

		m_PrevNextPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PrevNextPanel.setOpaque(false);
		bPrevIm.setOpaque(false);
		bNextIm.setOpaque(false);

		m_PrevNextPanel.add(bPrevIm);
		m_PrevNextPanel.add(bNextIm);
		m_PrevNextPanel.add(Box.createHorizontalStrut(8));

		m_AnnotationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AnnotationPanel.setOpaque(false);

		m_AnnotationColor = new JPanel();
		m_AnnotationColor.setSize(new Dimension(18, 18));
		m_AnnotationColor.setBackground(Color.RED);
		Border b1 = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);
		Border b2 = BorderFactory.createLineBorder(Color.white, 1);
		b1 = BorderFactory.createCompoundBorder(b1, b2);
		m_AnnotationColor.setBorder(b1);
		JLabel label = new JLabel(ResBase.L_IMAGE_TOOLBAR_COLOR + ":");
		label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() / 1.2f));
		// Pressing opens the quick chooser; the chosen color goes to the swatch and the selected
		// annotation, and for type 53 also becomes the shared sketch color.
		m_AnnotationColor.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				QuickColorChooser qCC = new QuickColorChooser(new Dialog(
						m_ParentFrame), m_AnnotationColor, Color.RED, false);
				Color selectedColor = qCC.getColor();
				m_AnnotationColor.setBackground(selectedColor);
				if (m_AnnotationSelection != null) {
					m_AnnotationSelection.setColor(selectedColor);
					if (m_AnnotationSelection.getType() == 53)
						m_SketchColor = new Color(selectedColor.getRGB());
				}
				repaintFrame();
			}
		});

		m_AnnotationPanel.add(label);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(m_AnnotationColor);
		m_AnnotationPanel.add(Box.createHorizontalStrut(4));
		// Starts at 12.0 with one decimal; the increment panel steps it by 0.1.
		m_AnnotationWidth = new RxTextField(4, 5);
		m_AnnotationWidth.setDoubleValue(12.0f);
		m_AnnotationWidth.setNumberOfDecimals(1);

		LayoutTools.setComponentSize(m_AnnotationWidth, 40, 18);
		m_AnnotationWidth.getDocument().addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
			}

			// Only insertions update the annotation. A width in range is stored times 100, so 2.5
			// becomes 250; type 2 annotations rebuild their shapes and type 53 stores the shared
			// sketch width.
			public void insertUpdate(DocumentEvent e) {
				if (m_AnnotationSelection == null)
					return;
				// Out-of-range values are corrected later on the event thread, because a Swing
				// document cannot be changed from inside its own listener.
				Double width = m_AnnotationWidth.getDoubleValue();
				// Accepted width range is 0.1 .. 50.0, values outside are clamped
				if ((width >= 0.1) && (width <= 50.0)) {
					m_AnnotationSelection.getAnnotation().setAnnotationSize(
							(int) (width * 100.0f));
					if (m_AnnotationSelection.getType() == 2)
						m_AnnotationSelection.resetShapes();
					else if (m_AnnotationSelection.getType() == 53)
							m_SketchWidth = width.doubleValue();
					repaintFrame();
				} else if (width < 0.1) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_AnnotationWidth.setDoubleValue(0.1);
						}
					});
				}
				if (width > 50.0f) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_AnnotationWidth.setDoubleValue(50.0f);
						}
					});
				}
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		JLabel label2 = new JLabel(ResBase.L_IMAGE_TOOLBAR_WIDTH + ":");
		label2.setFont(label2.getFont().deriveFont(label2.getFont().getSize2D() / 1.2f));
		JPanel annWidthPanel = new JPanel();
		annWidthPanel.setLayout(new BoxLayout(annWidthPanel,
				BoxLayout.Y_AXIS));
		annWidthPanel.setOpaque(false);
		annWidthPanel.add(m_AnnotationWidth);
		m_AnnotationPanel.add(label2);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(annWidthPanel);

		IncrementPanel panel = new IncrementPanel(m_AnnotationWidth, 0.1,
				true);
		m_AnnotationPanel.add(panel);
		m_AnnotationPanel.add(Box.createHorizontalStrut(8));

		m_ToolBar.add(Box.createHorizontalGlue());
		m_ToolBar.add(m_AnnotationPanel);
		m_ToolBar.add(m_PrevNextPanel);

		LinkedList<AbstractButton> allButtons = new LinkedList<AbstractButton>();

		// Snapshot button only in SmileDesign mode
		if (SMILEDESIGN) {
			// The snapshot button copies the smile design rendering to the clipboard.
			AbstractAction clipboardAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					copyToClipboardSmileDesign();
				}
			};
			m_ButtonCopyToClipboard = UITools.createButton(clipboardAction,
					ResImg.loadIcon("i_snapshot_16_h.png"), ResImg
							.loadIcon("i_snapshot_16_h.png"), ResImg
							.loadIcon("i_snapshot_16_s.png"),
					ResImg.L_SNAPSHOT_TO_CLIPBOARD, new Dimension(16, 16));
			allButtons.add(m_ButtonCopyToClipboard);
		}
		AbstractAction ztAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomActual();
			}
		};
		button = UITools.createButton(ztAction, ResImg
				.loadIcon("i_image_onetoone_16.png"), ResImg
				.loadIcon("i_image_onetoone_16_h.png"), ResImg
				.loadIcon("i_image_onetoone_16_s.png"), ResImg.L_ZOOM_ACTUAL,
				new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		AbstractAction ztfAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomToFit();
			}
		};
		button = UITools.createButton(ztfAction, ResImg
				.loadIcon("i_zoom_to_fit_16.png"), ResImg
				.loadIcon("i_zoom_to_fit_16_h.png"), ResImg
				.loadIcon("i_zoom_to_fit_16_s.png"), ResImg.L_ZOOM_TO_FIT,
				new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		AbstractAction zinAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomInOnce();
			}
		};
		button = UITools.createButton(zinAction, ResImg
				.loadIcon("i_zoom_in_16.png"), ResImg
				.loadIcon("i_zoom_in_16_h.png"), ResImg
				.loadIcon("i_zoom_in_16_s.png"), ResImg.L_ZOOM_IN, new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		AbstractAction zoutAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomOutOnce();
			}
		};
		button = UITools.createButton(zoutAction, ResImg
				.loadIcon("i_zoom_out_16.png"), ResImg
				.loadIcon("i_zoom_out_16_h.png"), ResImg
				.loadIcon("i_zoom_out_16_s.png"), ResImg.L_ZOOM_OUT, new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		// Properties, diagnose, toolbar, maximize, restore and close buttons exist only outside
		// smile design.
		if (SMILEDESIGN != true) {
			AbstractAction pAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					showProperties();
				}
			};
			m_ButtonProperties = UITools.createButton(pAction, ResImg
					.loadIcon("i_image_properties_16.png"), ResImg
					.loadIcon("i_image_properties_16_h.png"), ResImg
					.loadIcon("i_image_properties_16_s.png"),
					ResImg.TIP_IMAGE_PROPERTIES, new Dimension(16, 16));
			m_Buttons.add(m_ButtonProperties);
			allButtons.add(m_ButtonProperties);

			AbstractAction diagAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					showProperties(1);
				}
			};
			m_ButtonProperties = UITools.createButton(diagAction, ResImg
					.loadIcon("i_image_diagnose_16.png"), ResImg
					.loadIcon("i_image_diagnose_16_h.png"), ResImg
					.loadIcon("i_image_diagnose_16_s.png"),
					ResImg.TIP_IMAGE_DIAGNOSE, new Dimension(16, 16));
			m_Buttons.add(m_ButtonProperties);
			allButtons.add(m_ButtonProperties);

			AbstractAction ipAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					setIpToolBarVisible(!m_IpToolBarPanel.isVisible());
				}
			};
			m_ButtonShowIpToolBar = UITools.createButton(ipAction, ResImg
					.loadIcon("i_show_ip_toolbar_16.png"), ResImg
					.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg
					.loadIcon("i_show_ip_toolbar_16_s.png"),
					ResImg.TIP_SHOW_IP_TOOLBAR, new Dimension(16, 16));
			// The show-toolbar button is shown only in viewer mode.
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
				m_Buttons.add(m_ButtonShowIpToolBar);
				allButtons.add(m_ButtonShowIpToolBar);
			}

			AbstractAction maxAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					toggleMaximize(true);
				}
			};
			m_ButtonMaximize = UITools.createButton(maxAction, ResImg
					.loadIcon("i_image_maximize_16.png"), ResImg
					.loadIcon("i_image_maximize_16_h.png"), ResImg
					.loadIcon("i_image_maximize_16_s.png"),
					ResImg.TIP_IMAGE_MAXIMIZE, new Dimension(16, 16));
			m_Buttons.add(m_ButtonMaximize);
			allButtons.add(m_ButtonMaximize);

			m_Maximized = false;

			AbstractAction restAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					toggleMaximize(true);
				}
			};
			m_ButtonRestore = UITools.createButton(restAction, ResImg
					.loadIcon("i_image_restore_16.png"), ResImg
					.loadIcon("i_image_restore_16_h.png"), ResImg
					.loadIcon("i_image_restore_16_s.png"),
					ResImg.TIP_IMAGE_RESTORE, new Dimension(16, 16));
			// The restore button stays hidden and is not shown in the strip; the maximize button
			// swaps its own icons instead.
			m_ButtonRestore.setVisible(false);
			m_Buttons.add(m_ButtonRestore);

			AbstractAction clAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					closeImage();
				}
			};
			m_ButtonClose = UITools.createButton(clAction, ResImg
					.loadIcon("i_image_close_16.png"), ResImg
					.loadIcon("i_image_close_16_h.png"), ResImg
					.loadIcon("i_image_close_16_s.png"), ResImg.TIP_IMAGE_CLOSE,
					new Dimension(16, 16));
			// Close is in allButtons but not m_Buttons, so it stays enabled when no image is
			// shown.
			allButtons.add(m_ButtonClose);
		}

		if (SMILEDESIGN == true) {
			AbstractAction rotate = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					rotateImage();
				}
			};

			m_ButtonRotate = UITools.createButton(rotate,
					ResImg.loadIcon("i_rotate_16.png"),
					ResImg.loadIcon("i_rotate_16_h.png"),
					ResImg.loadIcon("i_rotate_16_s.png"),
					"Rotate image 90 degrees", new Dimension(16, 16));
			allButtons.add(m_ButtonRotate);
		}

		JPanel titlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		titlePanel.setOpaque(false);
		RomexisToolBar.registerMainToolBar(titlePanel,
				RomexisToolBar.TOOLBAR_2DIMAGING_TITLE,
				ResBase.L_TOOLBAR_2DIMAGING_TITLE);

		m_ToolBarPanel = RomexisToolBar.createToolBarPanel("TITLE", allButtons, -1,
				RomexisToolBar.TOOLBAR_2DIMAGING_TITLE, 1);
		titlePanel.add(m_ToolBarPanel);
		m_ToolBar.add(titlePanel);

		m_ToolBar.setMargin(new Insets(0, 0, 0, 0));
		m_ToolBar.setBorder(null);
		// Height is fixed at 20 pixels and width at the minimum measured before these limits were
		// set.
		Dimension ds = m_ToolBar.getMinimumSize();
		m_ToolBar.setMinimumSize(new Dimension(20, 20));
		m_ToolBar.setMaximumSize(new Dimension(ds.width, 20));
		m_ToolBar.setPreferredSize(new Dimension(ds.width, 20));
		m_AnnotationPanel.setVisible(false);
		m_PrevNextPanel.setVisible(false);
	}

	/**
	 * Advances the stored rotation 0, 90, 180, 270 and back to 0; any other angle is written back
	 * unchanged. The image is regenerated, the scaled view rebuilt and the overview refreshed.
	 */
	protected void rotateImage() {
		System.out.println("Rotate Image ");

		CDecodedImage decodedImage = m_ImageView != null ? m_ImageView
				.getViewImage() : null;
		if (decodedImage == null)
			return;

		// Get image rotation information and rotate image by 90 degrees
		int currentAngle = decodedImage.getImageInfo().getRotationAngle();
		switch (currentAngle) {
		case 0:
			currentAngle = 90;
			break;
		case 90:
			currentAngle = 180;
			break;
		case 180:
			currentAngle = 270;
			break;
		case 270:
			currentAngle = 0;
			break;
		}
		decodedImage.getImageInfo().setRotationAngle(currentAngle);

		// Generate new image
		decodedImage.regenerateImage();
		m_ImageView.makeScaledImage(true);
		if (m_OverviewDlg != null) {
			m_OverviewDlg.refreshImage();
		}
		repaint();
	}

	public LinkedList<AbstractButton> getIpToolbarButtons() {
		return m_IpToolbarButtons;
	}

  /** creates and populates the IP toolbar panel */
  private void createIpToolbar() {
    // Builds the processing toolbar, its wrapper panel and the stack scroll bar with its listener,
    // and places them in the east panel.
    m_IpToolBar = new JToolBar(SwingConstants.VERTICAL);
    m_IpToolBar.setAlignmentX(0.0f);
    m_IpToolBar.setAlignmentY(0.0f);
    m_IpToolBar.setLayout(new BoxLayout(m_IpToolBar, BoxLayout.Y_AXIS));
    m_IpToolBar.setFloatable(false);
    m_IpToolBar.setRollover(true);
    createIpToolbarButtons(m_IpToolBar);
    m_IpToolBar.setMargin(new java.awt.Insets(0, 0, 0, 0));

    m_IpToolBarPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    RomexisToolBar.registerMainToolBar(m_IpToolBarPanel, RomexisToolBar.TOOLBAR_2DIMAGING_PROCESSING,
        ResBase.L_TOOLBAR_2DIMAGING_PROCESSING);
    m_IpToolBarPanel.add(RomexisToolBar.createToolBarPanel("IP", m_IpToolbarButtons, BoxLayout.Y_AXIS,
        RomexisToolBar.TOOLBAR_2DIMAGING_PROCESSING, 1));

    m_IpToolBarHeight = m_IpToolBarPanel.getHeight();
    setIpToolBarVisible(false);

    // -- create scrollbar
    this.m_StackScrollBar = new JScrollBar(JScrollBar.VERTICAL, 5, 0, 1, 9);

    this.m_StackScrollBar.setPreferredSize(new Dimension(15, 9999));
    // Scroll value v shows stack index v-1. The previous view's zoom, fit flags and offset are
    // copied to every view so paging keeps the same framing. It also writes the position into
    // smart pan images, rebuilds implants and the flashlight buffer, removes type 52 profile
    // lines, hides a line profile dialog, reopens a visible histogram for the new image and
    // selects this control.
    java.awt.event.AdjustmentListener stackListener = new java.awt.event.AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent e) {
        m_StackIndex = e.getValue() - 1; // reduce by one

        updateStackPositionToImages(m_StackIndex);

        // The position is stored in the images before the empty check.
        if (m_ImageViewStack == null || m_ImageViewStack.isEmpty())
          return;

        double oldZoom = m_ImageView.getZoomFactor();
        boolean bZoomToFit = m_ImageView.getZoomToFit();
        boolean bZoomToFitWidth = m_ImageView.getZoomToFitWidth();
        Point offset = m_ImageView.getOffset();
        JComponent parent = m_ImageView.getParent();

        m_ImageView = m_ImageViewStack.get(m_StackIndex);
        m_ImageView.resetDisplayImage();
        update2DImplants(-1);

        for (ImageView v : m_ImageViewStack) {
          v.setImageScale(oldZoom); // reset old zoom
          v.setZoomToFit(bZoomToFit);
          v.setZoomToFitWidth(bZoomToFitWidth);
          v.setOffset(offset);
          v.resetAnnotation();
        }

        if (parent != null)
          m_ImageView.setParent(parent);

        if (m_FlashListener != null)
          calculateFlashBuffer();

        removeAnnosOfType(52);

        if (m_AdjustmentDlg != null) {
          if (m_AdjustmentDlg instanceof LineProfileDlg)
            m_AdjustmentDlg.setVisible(false);
          else if (m_AdjustmentDlg instanceof HistogramDlg) {
            if (m_AdjustmentDlg.isVisible()) {
              setShowHistogramMode(true);
            }
          }
        }

        m_ImageView.setSelected(true);
        m_Parent.setSelectedCtrl(ImageControl.this);

        repaintFrame();
      }
    };

    this.m_StackScrollBar.addAdjustmentListener(stackListener);
    this.m_StackScrollBar.setVisible(false);

    // add scrollbar and ip toolbar panel to east container:
    m_EastPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    // In the new look the east panel holds only the scroll bar, below a 24-pixel strut; the
    // processing toolbar panel is not added there.
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
      JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      panel.setBackground(Color.BLACK);

      this.m_EastPanel.setBackground(Color.BLACK);
      panel.setOpaque(false);

      panel.add(Box.createVerticalStrut(24));
      panel.add(this.m_StackScrollBar);

      this.m_EastPanel.add(panel);
    } else {
      this.m_EastPanel.add(this.m_StackScrollBar);
      this.m_EastPanel.add(this.m_IpToolBarPanel);
    }

    this.add(this.m_EastPanel, BorderLayout.EAST);
  }

  /**
   * Returns the buttons added to toolbar. Outside viewer mode six buttons are added and the method
   * returns early; viewer mode adds the full set. Actions other than the two toggles and the
   * history button return while IP operations are blocked and set m_RefreshMainFrame so the parent
   * refreshes once the operation ends.
   */
  protected LinkedList<AbstractButton> createIpToolbarButtons(JToolBar toolbar) {
    LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
    ImageIcon localContrastIcon;
    m_IpToolbarButtons = new LinkedList<AbstractButton>();
    ImageIcon localContrastHIcon;
    ImageIcon localContrastSIcon;
    ImageIcon medianIcon;
    ImageIcon medianHIcon;
    ImageIcon medianSIcon;
    ImageIcon contrastOptIcon;
    ImageIcon contrastOptSIcon;
    ImageIcon invertIcon;
    ImageIcon invertHIcon;
    ImageIcon invertSIcon;
    ImageIcon cephFilterIcon;
    ImageIcon cephFilterHIcon;
    ImageIcon cephFilterSIcon;
    ImageIcon levelIcon;
    ImageIcon levelHIcon;
    ImageIcon levelSIcon;
    ImageIcon contrastIcon;
    ImageIcon contrastHIcon;
    ImageIcon contrastSIcon;
    ImageIcon unsharpMaskIcon;
    ImageIcon unsharpMaskHIcon;
    ImageIcon unsharpMaskSIcon;
    ImageIcon lowpassIcon;
    ImageIcon lowpassHIcon;
    ImageIcon lowpassSIcon;
    ImageIcon pseudoColorIcon;
    ImageIcon pseudoColorSIcon;
    ImageIcon imageOpsIcon;
    ImageIcon imageOpsHIcon;
    ImageIcon imageOpsSIcon;
    ImageIcon revertToOriginalIcon;
    ImageIcon revertToOriginalHIcon;
    ImageIcon revertToOriginalSIcon;
    ImageIcon undoIcon;
    ImageIcon undoHIcon;
    ImageIcon undoSIcon;
    ImageIcon redoIcon;
    ImageIcon redoHIcon;
    ImageIcon redoSIcon;

    // viewer mode decides which icons and buttons are used
    boolean viewerMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

    // Viewer mode and the normal mode use different default icons for the same actions.
    localContrastIcon = ResImg.loadIcon(viewerMode ? "i_local_contrast_20.png" : "i_clarify_8.png");
    localContrastHIcon = ResImg.loadIcon("i_local_contrast_20_h.png");
    localContrastSIcon = ResImg.loadIcon("i_local_contrast_20_s.png");
    JButton localContrast = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustLocalContrast(e);
      }
    }, localContrastIcon, localContrastHIcon, localContrastSIcon, ResImg.TIP_LOCAL_CONTRAST, true);

    medianIcon = ResImg.loadIcon(viewerMode ? "i_process_median_20.png" : "i_noise_reduction_8.png");
    medianHIcon = ResImg.loadIcon("i_process_median_20_h.png");
    medianSIcon = ResImg.loadIcon("i_process_median_20_s.png");
    JButton median = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        applyMedianFilter();
      }
    }, medianIcon, medianHIcon, medianSIcon, ResImg.TIP_PROCESS_MEDIAN, true);

    contrastOptIcon = ResImg.loadIcon(viewerMode ? "i_process_opt_contrast_20.png" : "i_optimize_contrast_8.png");
    contrastOptSIcon = ResImg.loadIcon("i_process_opt_contrast_16_s.gif");
    m_ButtonOptimizeContrast = UITools.createToggleButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        boolean selected = ((AbstractButton) e.getSource()).getModel().isSelected();
        optimizeContrast(selected);
      }
    }, contrastOptIcon, contrastOptSIcon, ResImg.TIP_PROCESS_OPT_CONTRAST, true);

    invertIcon = ResImg.loadIcon(viewerMode ? "i_process_invert_20.png" : "i_invert_8.png");
    invertHIcon = ResImg.loadIcon("i_process_invert_20_h.png");
    invertSIcon = ResImg.loadIcon("i_process_invert_20_s.png");
    JButton invert = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        invert();
      }
    }, invertIcon, invertHIcon, invertSIcon, ResImg.TIP_PROCESS_INVERT, true);

    unsharpMaskIcon = ResImg.loadIcon(viewerMode ? "i_adjust_unsharp_mask_20.png" : "i_adv_sharpen_8.png");
    unsharpMaskHIcon = ResImg.loadIcon("i_adjust_unsharp_mask_20_h.png");
    unsharpMaskSIcon = ResImg.loadIcon("i_adjust_unsharp_mask_20_s.png");
    JButton unsharpMask = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustUnsharpMaskMode(e);
      }
    }, unsharpMaskIcon, unsharpMaskHIcon, unsharpMaskSIcon, ResImg.TIP_ADJUST_UNSHARP_MASK, true);

    cephFilterIcon = ResImg.loadIcon(viewerMode ? "i_process_ceph_20.png" : "i_ceph_filter_8.png");
    cephFilterHIcon = ResImg.loadIcon("i_process_ceph_20_h.png");
    cephFilterSIcon = ResImg.loadIcon("i_process_ceph_20_s.png");
    JButton cephFilter = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setCephFilterMode();
      }
    }, cephFilterIcon, cephFilterHIcon, cephFilterSIcon, ResImg.TIP_PROCESS_CEPH_FILTER, true);

    // Normal mode stops after these six buttons.
    if (!viewerMode) {
      toolbar.add(localContrast);
      buttonList.add(localContrast);
      m_IpToolbarButtons.add(localContrast);
      toolbar.add(median);
      buttonList.add(median);
      m_IpToolbarButtons.add(median);
      toolbar.add(m_ButtonOptimizeContrast);
      buttonList.add(m_ButtonOptimizeContrast);
      m_IpToolbarButtons.add(m_ButtonOptimizeContrast);
      toolbar.add(invert);
      buttonList.add(invert);
      m_IpToolbarButtons.add(invert);
      toolbar.add(unsharpMask);
      buttonList.add(unsharpMask);
      m_IpToolbarButtons.add(unsharpMask);
      toolbar.add(cephFilter);
      buttonList.add(cephFilter);
      m_IpToolbarButtons.add(cephFilter);
      return buttonList;
    }

    levelIcon = ResImg.loadIcon("i_adjust_levels_20.png");
    levelHIcon = ResImg.loadIcon("i_adjust_levels_20_h.png");
    levelSIcon = ResImg.loadIcon("i_adjust_levels_20_s.png");
    JButton levels = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustLevelsMode(true);
      }
    }, levelIcon, levelHIcon, levelSIcon, ResImg.L_ADJUST_LEVELS, true);

    contrastIcon = ResImg.loadIcon("i_adjust_contrast_20.png");
    contrastHIcon = ResImg.loadIcon("i_adjust_contrast_20_h.png");
    contrastSIcon = ResImg.loadIcon("i_adjust_contrast_20_s.png");
    JButton contrastBrightness = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        setAdjustContrastBrightnessMode(true, true);
      }
    }, contrastIcon, contrastHIcon, contrastSIcon, ResImg.L_ADJUST_CONTRAST, true);

    AbstractAction unsharpMaskAction = new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        applyUnsharpMaskFilter();
      }
    };

    // Tooltip shows the default radius and amount; adjustmentAccepted rewrites it after an unsharp
    // mask dialog.
    String unsharpTip = ResImg.TIP_PROCESS_UNSHARP_MASK + " (" + 3 + ",  "
        + 1.3 + ")";
    unsharpMaskIcon = ResImg.loadIcon("i_process_unsharp_mask_20.png");
    unsharpMaskHIcon = ResImg.loadIcon("i_process_unsharp_mask_20_h.png");
    unsharpMaskSIcon = ResImg.loadIcon("i_process_unsharp_mask_20_s.png");
    m_UnsharpButton = UITools.createButton(unsharpMaskAction, unsharpMaskIcon, unsharpMaskHIcon, unsharpMaskSIcon, unsharpTip, true);

    lowpassIcon = ResImg.loadIcon("i_process_lowpass_20.png");
    lowpassHIcon = ResImg.loadIcon("i_process_lowpass_20_h.png");
    lowpassSIcon = ResImg.loadIcon("i_process_lowpass_20_s.png");
    JButton lowpass = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        applyLowpassFilter();
      }
    }, lowpassIcon, lowpassHIcon, lowpassSIcon, ResImg.TIP_PROCESS_LOWPASS, true);

    pseudoColorIcon = ResImg.loadIcon("i_process_pseudo_20.png");
    pseudoColorSIcon = ResImg.loadIcon("i_process_pseudo_20_s.png");
    m_ButtonPseudoColors = UITools.createToggleButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        boolean selected = ((AbstractButton) e.getSource()).getModel().isSelected();
        showPseudocolors(selected);
      }
    }, pseudoColorIcon, pseudoColorSIcon, ResImg.TIP_PSEUDOCOLORS, true);

    imageOpsIcon = ResImg.loadIcon("i_image_ops_20.png");
    imageOpsHIcon = ResImg.loadIcon("i_image_ops_20_h.png");
    imageOpsSIcon = ResImg.loadIcon("i_image_ops_20_s.png");
    JButton imageOps = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Toggles the history dialog; closing goes through setImageOpHistoryMode with false.
        int visible = 0;
        if (m_ImageOpHistoryDlg != null && m_ImageOpHistoryDlg.isVisible())
          visible = 1;

        setImageOpHistoryMode((visible == 1) ? false : true);
      }
    }, imageOpsIcon, imageOpsHIcon, imageOpsSIcon, ResImg.TIP_IMAGE_OPS, true);

    revertToOriginalIcon = ResImg.loadIcon("i_revert_to_original_20.png");
    revertToOriginalHIcon = ResImg.loadIcon("i_revert_to_original_20_h.png");
    revertToOriginalSIcon = ResImg.loadIcon("i_revert_to_original_20_s.png");
    JButton revertToOriginal = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        revertToOriginal();
      }
    }, revertToOriginalIcon, revertToOriginalHIcon, revertToOriginalSIcon, ResImg.TIP_REVERT_TO_ORIGINAL, true);

    undoIcon = ResImg.loadIcon("i_edit_undo_20.png");
    undoHIcon = ResImg.loadIcon("i_edit_undo_20_h.png");
    undoSIcon = ResImg.loadIcon("i_edit_undo_20_s.png");
    m_ButtonUndo = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        editUndo();
      }
    }, undoIcon, undoHIcon, undoSIcon, ResImg.TIP_EDIT_UNDO, true);

    redoIcon = ResImg.loadIcon("i_edit_redo_20.png");
    redoHIcon = ResImg.loadIcon("i_edit_redo_20_h.png");
    redoSIcon = ResImg.loadIcon("i_edit_redo_20_s.png");
    m_ButtonRedo = UITools.createButton(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (!m_AllowIPoperations)
          return;

        m_RefreshMainFrame = true;

        editRedo();
      }
    }, redoIcon, redoHIcon, redoSIcon, ResImg.TIP_EDIT_REDO, true);

    toolbar.add(localContrast);
    buttonList.add(localContrast);
    m_IpToolbarButtons.add(localContrast);
    toolbar.add(m_ButtonOptimizeContrast);
    buttonList.add(m_ButtonOptimizeContrast);
    m_IpToolbarButtons.add(m_ButtonOptimizeContrast);
    toolbar.add(levels);
    buttonList.add(levels);
    m_IpToolbarButtons.add(levels);
    toolbar.add(contrastBrightness);
    buttonList.add(contrastBrightness);
    m_IpToolbarButtons.add(contrastBrightness);
    toolbar.add(unsharpMask);
    buttonList.add(unsharpMask);
    m_IpToolbarButtons.add(unsharpMask);
    toolbar.add(m_UnsharpButton);
    buttonList.add(m_UnsharpButton);
    m_IpToolbarButtons.add(m_UnsharpButton);
    toolbar.add(lowpass);
    buttonList.add(lowpass);
    m_IpToolbarButtons.add(lowpass);
    toolbar.add(median);
    buttonList.add(median);
    m_IpToolbarButtons.add(median);
    toolbar.add(invert);
    buttonList.add(invert);
    m_IpToolbarButtons.add(invert);
    toolbar.add(m_ButtonPseudoColors);
    buttonList.add(m_ButtonPseudoColors);
    m_IpToolbarButtons.add(m_ButtonPseudoColors);
    toolbar.add(cephFilter);
    buttonList.add(cephFilter);
    m_IpToolbarButtons.add(cephFilter);
    toolbar.add(Box.createRigidArea(new Dimension(0, 6)));
    toolbar.add(imageOps);
    buttonList.add(imageOps);
    toolbar.add(revertToOriginal);
    buttonList.add(revertToOriginal);
    m_IpToolbarButtons.add(revertToOriginal);
    toolbar.add(m_ButtonUndo);
    buttonList.add(m_ButtonUndo);
    m_IpToolbarButtons.add(m_ButtonUndo);
    toolbar.add(m_ButtonRedo);
    buttonList.add(m_ButtonRedo);
    m_IpToolbarButtons.add(m_ButtonRedo);

    return buttonList;
  }

  /**
   * Writes the index into attribute 172 of every smart pan image in the stack.
   */
  private void updateStackPositionToImages(int stackIndex) {
    if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
      for (ImageView v : m_ImageViewStack) {
        if (v != null && v.getCImage() != null && v.getCImage().isSmartPanImage()) {
          v.getCImage().replaceAttribute(172, stackIndex);
        }
      }
    }
  }

  /**
   * Listeners are removed while the range and value change so setValue does not trigger a view
   * switch, then re-added. The range becomes 1 to the stack size; values outside it are ignored,
   * so -1 only updates the range. m_StackIndex follows an accepted value.
   */
  private void updateStackSBLimitsAndValue(int value) {
    if (this.m_StackScrollBar != null && this.m_ImageViewStack != null) {
      java.awt.event.AdjustmentListener[] listener = this.m_StackScrollBar.getAdjustmentListeners();

      for (int j = 0; j < listener.length; j++) {
        this.m_StackScrollBar.removeAdjustmentListener(listener[j]);
      }

      this.m_StackScrollBar.setMinimum(1);
      this.m_StackScrollBar.setMaximum(this.m_ImageViewStack.size());

      if (value > 0 && value <= this.m_ImageViewStack.size()) {
        this.m_StackScrollBar.setValue(value);
        this.m_StackIndex = value - 1;
      }

      for (int j = 0; j < listener.length; j++) {
        this.m_StackScrollBar.addAdjustmentListener(listener[j]);
      }
    }
  }

  /**
   * Asks the parent frame to refresh its button mode, if a refresh was requested.
   */
  private void refreshMainFrameMode() {
    // The flag is cleared whether or not the parent was asked.
    if (m_RefreshMainFrame && m_Parent != null)
      m_Parent.refreshButtonMode(this);

    m_RefreshMainFrame = false;
  }

  /**
   * Sets the popup menu of this control.
   * 
   * @param popupMenu the popup menu
   */
  public void setPopupMenu(JPopupMenu popupMenu) {
    // Replaces the popup shown by showPopup, including on controls built without a title panel.
    m_PopupMenu = popupMenu;
  }

	

	
	protected void createPopupMenu()
	{
		// Properties and alignments first, then copy, move and assign photo, each separated, then
		// inactivate after two separators.
		m_PopupMenu = new JPopupMenu();

		//
		// Image Properties
		//

		AbstractAction  showPropertiesAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				showProperties();
			}
		};

		JMenuItem menuitem = new JMenuItem(ResImg.TIP_IMAGE_PROPERTIES);
		menuitem.addActionListener(showPropertiesAction);

		m_PopupMenu.add(menuitem);

		//
		// Image Alignments
		//

		AbstractAction  setAlignmentsAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				setAlignments();
			}
		};

		menuitem = new JMenuItem(ResImg.L_ALIGNMENTS);
		menuitem.addActionListener(setAlignmentsAction);

		m_PopupMenu.add(menuitem);

		//
		// Copy to Clipboard
		//

		AbstractAction copyImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyToClipboard();
			}
		};

		JMenuItem copyItem = new JMenuItem (ResImg.L_COPY_TO_CLIPBOARD);
		copyItem.addActionListener(copyImageAction);

		m_PopupMenu.addSeparator();
		m_PopupMenu.add(copyItem);

		//
		// Move Image
		//

		AbstractAction moveImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				moveImage();
			}
		};

		JMenuItem moveItem = new JMenuItem (ResImg.L_MOVE_IMAGE);
		moveItem.addActionListener(moveImageAction);

		m_PopupMenu.addSeparator();
		m_PopupMenu.add(moveItem);

		//
		// Assign Photo
		//

		AbstractAction assignPhotoAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				assignPhoto();
			}
		};

		JMenuItem assignPhotoItem = new JMenuItem (ResImg.L_ASSIGN_PHOTO);
		assignPhotoItem.addActionListener(assignPhotoAction);


		m_PopupMenu.addSeparator();
		m_PopupMenu.add(assignPhotoItem);

		//
		// Separator
		//
		m_PopupMenu.addSeparator();

		//
		// Inactivate Image
		//
		m_PopupMenu.addSeparator();

		AbstractAction inactivateImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				inactivateImage();
			}
		};

		ImageIcon icon = ResImg.loadIcon("icon_delete.png");
		JMenuItem inactivateItem = new JMenuItem (RxText.L_INACTIVATE,icon);
		inactivateItem.addActionListener(inactivateImageAction);
		m_PopupMenu.add(inactivateItem);


		//
		// Separator
		//
		m_PopupMenu.addSeparator();

		//
		// Delete Image (the item is created but not added to the menu)
		//

		AbstractAction deleteImageAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteImage();
			}
		};

		JMenuItem deleteImageItem = new JMenuItem (RxText.L_DELETE,icon);
		deleteImageItem.addActionListener(deleteImageAction);
	}

	
	/**
	 * 8-bit screen images are converted to ARGB and images deeper than 16 bits copied to a
	 * compatible image; other depths up to 16 bits are not copied. The view then paints onto the
	 * copy before it is placed on the clipboard.
	 */
	public void copyToClipboard()
	{
		if   (m_ImageView != null && m_ImageView.getScreenImage() != null)
		{
			BufferedImage image = m_ImageView.getScreenImage();
			BufferedImage image2 = null;
			int bits = ImageTools.getBitDepth(image);

			if   (bits == 8)
			{
				image2 = new BufferedImage (image.getWidth(),
						image.getHeight(),BufferedImage.TYPE_INT_ARGB);		// set it the same size fo the original image

				ImageTools.convertBW8toColor ( image,image2);
			}
			else if   (bits <= 16)
				return;
			else
			{
				image2 = ImageTools.createCompatibleImage(image);
				ImageTools.copyImageData( image,image2, bits);
			}

			Graphics2D g = image2.createGraphics();

			m_ImageView.paintImage(g, null, true,true);

			if   (image2 != null)
				new ClipBoardProcessor(image2);
		}
	}
	
	/**
	 * Renders the current image at scale 1 into an RGB image sized like the processed (or display)
	 * image, lets the handler paint its overlays with the on-screen zoom, then crops to the part
	 * visible on screen by dividing offset and view size by the zoom and clipping to the image.
	 * Example: zoom 2, offset (-200,-100), view 800x600 gives a 400x300 crop from (100,50).
	 */
	public BufferedImage getSmileDesignImage ( )
	{
		ImageControl imageControl = this;
		ImageView imageView = imageControl.getImageView();
		
		if (imageView==null || imageView.getViewImage() == null || m_ImageControlHandler == null) return null;
		
		CDecodedImage orgCDecodedImage = imageControl.getImageView().getViewImage();
		CDecodedImage cDecodedImage = new CDecodedImage(orgCDecodedImage.getCImage());
		
		BufferedImage imageResult = orgCDecodedImage.getProcessedImage();
		if (imageResult == null) imageResult = orgCDecodedImage.getDisplayImage(true);
		
		Rectangle rcControl = new Rectangle(0,0, imageResult.getWidth(), imageResult.getHeight());
		BufferedImage image = new BufferedImage(imageResult.getWidth(), imageResult.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2D = image.createGraphics();
		ImageView imageViewSave = new ImageView(orgCDecodedImage);
		Rectangle rcImageContainerSave = imageView.getViewSize();
		Point ptOffSetSave = imageView.getOffset();
		double scaleFactorSave = getZoomFactor();

		g2D.setClip(0, 0, imageResult.getWidth(), imageResult.getHeight());
		IImageControlPaintListener.ImageControlPaintData data = new IImageControlPaintListener.ImageControlPaintData(g2D, rcControl, 1.0);
		
		imageViewSave.setShowAnnotationsMode(imageView.getShowAnnotationsMode());
		imageViewSave.setShowMeasurementsMode(imageView.getShowMeasurementsMode());
		imageViewSave.setImageScale(1.0);
		imageViewSave.setIsPrinting(false);
		imageViewSave.paintImage(g2D, null,true); 
		data.scale = imageView.getZoomFactor();
		
		m_ImageControlHandler.imageContolPaint(data);
        g2D.dispose();
        
        int x = 0;
        int y = 0;
        int width;
        int height;
        
        if (ptOffSetSave.x < 0)
        {
        	x = (int)(-ptOffSetSave.x / scaleFactorSave);
        }
        if (ptOffSetSave.y < 0)
        {
        	y = (int)(-ptOffSetSave.y / scaleFactorSave);
        }
        
        width = (int)(rcImageContainerSave.width / scaleFactorSave);
        height = (int)(rcImageContainerSave.height / scaleFactorSave);
        
        if (x + width > imageResult.getWidth())
        {
        	width = imageResult.getWidth() - x;
        }
        if (y + height > imageResult.getHeight())
        {
        	height = imageResult.getHeight() - y;
        }
        
        BufferedImage image2 = image.getSubimage(x, y, width, height);
        
        cDecodedImage.setImage(image2);
        cDecodedImage.setDisplayImage(image2);
        cDecodedImage.setProcessedImage(image2);
        return cDecodedImage.getDisplayImage(false);
	}
	
	/**
	 * Nothing is copied when there is no image or handler.
	 */
	public void copyToClipboardSmileDesign()
	{
		BufferedImage bInage = getSmileDesignImage();
		if (bInage != null)
			new ClipBoardProcessor(bInage);
	}
	
	/**
	 * Same depth rules as copyToClipboard, returning null for other depths up to 16 bits; then the
	 * whole control is painted onto the copy and returned.
	 */
	public BufferedImage getSnapshot()
	{
		BufferedImage image2 = null;
		
		if   (m_ImageView != null && m_ImageView.getScreenImage() != null)
		{
			BufferedImage image = m_ImageView.getScreenImage();
			int bits = ImageTools.getBitDepth(image);
			
			if   (bits == 8)
			{
				image2 = new BufferedImage (image.getWidth(),
						image.getHeight(),BufferedImage.TYPE_INT_ARGB);		// set it the same size fo the original image
			
				ImageTools.convertBW8toColor ( image,image2);
			}
			else if   (bits > 16)
			{    
				image2 = ImageTools.createCompatibleImage(image);     
				ImageTools.copyImageData( image,image2, bits);
			}
			
			if   (image2 != null)
			{
				Graphics2D g = image2.createGraphics();
				paint(g);
				g.dispose();
			}
			
		}
		
		return image2;
	}

	/**
	 * Buttons are updated only with a title panel. When optimize contrast is on, having nothing
	 * left to undo switches it off through updateOpState. A visible overview is refreshed in every
	 * case.
	 */
	private void updateUndoRedoStatus()
	{
		if   (m_ImageView != null)
		{
			CDecodedImage image;

			if   (m_ShowTitlePanel && (image = m_ImageView.getViewImage()) != null)
			{
				CImageOp undoIP = image.getLastUndoable();
				CImageOp redoIP = image.getLastRedoable();

				updateUndoRedoStatus (m_ButtonUndo, undoIP, ResImg.TIP_EDIT_UNDO);
				updateUndoRedoStatus (m_ButtonRedo, redoIP, ResImg.TIP_EDIT_REDO);

				if   (image.isOptimizeContrast())
				{
					updateOpState (undoIP == null);
				}		
			}
		}

		if   (m_OverviewDlg != null && m_OverviewDlg.isVisible())
		{
			m_OverviewDlg.refreshImage();
			m_OverviewDlg.repaint();
		}
	}

	/**
	 * With nothing to undo or redo the button is disabled with its plain tooltip; otherwise the
	 * tooltip names the operation by code, for example code 2 appends the adjust levels label and
	 * unknown codes append nothing.
	 */
	private void updateUndoRedoStatus (JButton rxbUndoRedo,CImageOp imImageOperation,String buttonToolTip)
	{
		if   (rxbUndoRedo == null)
			return;

		rxbUndoRedo.setEnabled (imImageOperation != null);

		if   (imImageOperation == null)
		{
			rxbUndoRedo.setToolTipText (buttonToolTip);

			return;
		}

		String   strOperation;
		int      iOpCode = imImageOperation.getOperationCode();

		if   (iOpCode == 2)
			strOperation = ResImg.L_ADJUST_LEVELS;
		else if   (iOpCode == 1)
			strOperation = ResImg.L_ADJUST_CONTRAST;
		else if   (iOpCode == 4)
			strOperation = ResImg.TIP_PROCESS_INVERT;
		else if   (iOpCode == 6)
			strOperation = ResImg.TIP_PROCESS_LOWPASS;
		else if   (iOpCode == 9)
			strOperation = ResImg.TIP_PROCESS_UNSHARP_MASK;
		else if   (iOpCode == 8)
			strOperation = ResImg.TIP_PROCESS_MEDIAN;
		else if   (iOpCode == 10)
			strOperation = ResImg.TIP_PROCESS_OPT_CONTRAST;
		else if   (iOpCode == 12)
			strOperation = ResImg.TIP_PROCESS_CEPH_FILTER;
		else if   (iOpCode == 13)
			strOperation = ResImg.TIP_LOCAL_CONTRAST;
		else
			strOperation = "";

		rxbUndoRedo.setToolTipText ((buttonToolTip + " " + strOperation));
	}

	/**
	 * With no undoable operation left, optimize contrast and pseudocolors are switched off and
	 * their toggles released; otherwise the contrast listener follows the image's flag.
	 */
	private void updateOpState (boolean bNoUndoable)
	{
		if   (bNoUndoable)
		{
			m_ImageView.setOptimizeContrastLastPoint (null);

			if   (m_ButtonOptimizeContrast != null)
				m_ButtonOptimizeContrast.setSelected (false);
			if   (m_ButtonPseudoColors != null)
				m_ButtonPseudoColors.setSelected (false);

			optimizeContrast (false);
			setOptContrastMode (false,false);
			showPseudocolors (false);
		}
		else
		{
			CDecodedImage image = m_ImageView.getViewImage();

			if   (image != null)
				setOptContrastMode (image.isOptimizeContrast(),true);
		}
	}

	@Override
	public void repaintFrame()
	{
		repaintFrame(true);
	}
	
	/**
	 * bRefreshImage rebuilds the screen image first; false is enough when only an overlay moved.
	 * With a parent the whole frame repaints, otherwise just this control.
	 */
	public void repaintFrame(boolean bRefreshImage)
	{
		if   (bRefreshImage && m_ImageView != null)
			m_ImageView.updateScreenImage();

		if   (m_Parent != null)
		{
			m_Parent.repaintFrame();
		}
		else
			repaint();
	}

	/**
	 * Repaint is queued on the event thread so the overview draws the finished view state.
	 */
	private void updateOverview()
	{
		if   (m_OverviewDlg != null)
			SwingUtilities.invokeLater (
					new Runnable()
					{
						public void run()
						{
							m_OverviewDlg.getInnerPanel().repaint();
						}
					}
					);
	}

	public void setImageControlHandler ( ImageControlHandler imageControlHandler)
	{
		m_ImageControlHandler = imageControlHandler;
	}

	/**
	 * Always reports the event as processed, whether or not a handler exists.
	 */
	public boolean mousePressedControls(MouseEvent e)
	{
		boolean bProcessed = true;

		if   (m_ImageView!= null && m_ImageControlHandler != null)
		{
			m_ImageControlHandler.processMouseEvent(e);
		}

		return(bProcessed);
	}

	/**
	 * Transforms the graphics by the view offset and zoom so the handler paints in image
	 * coordinates, then restores transform, composite and clip.
	 */
	public void paintControls(Graphics2D g, Rectangle rcControl)
	{
		if   (m_ImageView != null && m_Parent != null && m_ImageControlHandler != null)
		{
			g.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			Shape shpClip1 = g.getClip();	
			IImageControlPaintListener.ImageControlPaintData data;
            Rectangle rcImageContainer = m_ImageView.getScreenImageSize();
            double scaleFactor = getZoomFactor();
            scaleFactor = getZoomFactor();
			Point ptOffSet = m_ImageView.getOffset();
            int moveX = m_X - ptOffSet.x;
            int moveY = m_Y - ptOffSet.y;

            getBounds().intersection(m_Parent.getMainPanel().getBounds()); 
            AffineTransform transform = g.getTransform();
            Composite comp = g.getComposite();
            
            AffineTransform at = AffineTransform.getTranslateInstance(ptOffSet.x, ptOffSet.y);
            at.scale( scaleFactor, scaleFactor);
            g.transform(at);
            
            {
                data = new IImageControlPaintListener.ImageControlPaintData(g, rcImageContainer, scaleFactor);
            }

            m_ImageControlHandler.imageContolPaint(data);
          
            g.setComposite(comp);
            g.setTransform(transform);
            g.setClip(shpClip1);
		}
	}

	public void setRefreshMainFrame (boolean bRefreshMainFrame)
	{
		m_RefreshMainFrame = bRefreshMainFrame;
	}

	public void setAllowIPoperations (boolean bAllow)
	{
		m_AllowIPoperations = bAllow;
	}

	public boolean getAllowIPoperations()
	{
		return(m_AllowIPoperations);
	}

	/**
	 * Showing the toolbar disables and hides the scroll bar for smart pan images; hiding
	 * re-enables it and shows it for stacks of two or more. Every view is then resized without
	 * resetting its zoom, and the control relaid out.
	 */
	public void setIpToolBarVisible(boolean bVisible)
	{
		if   (m_ShowTitlePanel)
			m_IpToolBarPanel.setVisible(bVisible);

		if   (m_StackScrollBar != null)
		{
			if   (bVisible)
			{
				try {
					if   (m_ImageView != null
							&& m_ImageView.getViewImage() != null
							&& m_ImageView.getViewImage().getCImage().isSmartPanImage())	// smart pan
					{
						m_StackScrollBar.setEnabled(false);
						m_StackScrollBar.setVisible(false);
					}
				}
				catch (Exception e)		{ ; }
			}
			else	
			{
				m_StackScrollBar.setEnabled(true);

				if   (m_ImageViewStack != null && m_ImageViewStack.size() > 1)
					m_StackScrollBar.setVisible(true);
			}
		}

		if   (m_ImageViewStack != null && !m_ImageViewStack.isEmpty())
		{
			Iterator<ImageView> iter = m_ImageViewStack.iterator();
			ImageView orgImageView;

			while (iter.hasNext())
				(orgImageView = iter.next()).resized(true,false);
		}
		else  if   (m_ImageView != null)
			m_ImageView.resized(true,false);

		revalidate();
		repaintFrame();
	}

	/**
	 * Every view is resized afterwards so the image uses the width the scroll bar frees or takes.
	 */
	public void setStackScrollBarVisible (boolean bVisible)
	{
		if   (m_StackScrollBar != null)
			m_StackScrollBar.setVisible(bVisible);

		if   (m_ImageViewStack != null && !m_ImageViewStack.isEmpty())
		{
			Iterator<ImageView> iter = m_ImageViewStack.iterator();
			ImageView orgImageView;

			while (iter.hasNext())
				(orgImageView = iter.next()).resized(true,false);
		}
		else  if   (m_ImageView != null)
			m_ImageView.resized(true,false);

		revalidate();
		repaintFrame();
	}

	/**
	 * 1.0 without a view.
	 */
	public double getZoomFactor()
	{	
		double dFactor = 1.0;
		
		if   (m_ImageView != null)
			dFactor = m_ImageView.getZoomFactor();

		return(dFactor);
	}
	


	/**
	 * Clicking each selected button runs its action, so its mode is switched off the normal way.
	 */
	public void unselectAllButtons()
	{
		for (AbstractButton button : m_Buttons)
		{
			if   (button.isSelected())
			{
				System.out.println ("ImageControl::unselectAllButtons: " + button.getText());
				button.doClick();
			}
		}
	}

	/**
	 * First activation builds the listener with the current view, draw cursor and handler; later
	 * activations only call register on it.
	 */
	public void onPickColorMode (boolean bOn,ActionListener listener)
	{
		if   (bOn)
		{
			if   (m_PickColorListener == null)
			{
				System.out.println ("PickColor created, on");
				m_PickColorListener = new PickColorListener(m_ImagePanel,m_ImageView,m_DrawingCursor,m_ImageControlHandler);
				m_PickColorListener.setListener (listener);
			}
			else
			{
				System.out.println ("PickColor on");
				m_PickColorListener.register();
			}
		}
		else if   (m_PickColorListener != null)
		{
			System.out.println ("PickColor off");
			m_PickColorListener.unregister();
		}
	}

	/**
	 * Later activations re-register with the current view and handler, and the action listener is
	 * set on every activation.
	 */
	public void onCloneBrushMode (boolean bOn,ActionListener listener)
	{
		if   (bOn)
		{
			if   (m_CloneBrushListener == null)
			{
				System.out.println ("CloneBrush created, on");
				m_CloneBrushListener = new CloneBrushListener(m_ImagePanel,m_ImageView,m_DrawingCursor, m_ImageControlHandler);
			}
			else
			{
				System.out.println ("CloneBrush on");
				m_CloneBrushListener.register(m_ImageView, m_ImageControlHandler);
			}
			
			m_CloneBrushListener.setListener (listener);
		}
		else if   (m_CloneBrushListener != null)
		{
			System.out.println ("CloneBrush off");
			m_CloneBrushListener.unregister();
		}
	}
	
	/**
	 * Left click inside the image sets the contrast reference point in image pixels: click
	 * (300,200), offset (100,50), zoom 0.5 gives (400,300). The cursor shows whether the pointer
	 * is over the image.
	 */
	private final class OptContrastListener extends ImgListener
	{
		/**
		 * Last known inside or outside state, so the cursor changes only when the pointer crosses
		 * the image edge.
		 */
		private boolean bStateInImage = false;
		
		@Override
		public void mouseEntered(MouseEvent e)
		{
		  Point point = e.getPoint();
            if   (m_ImagePanel != null) 
        	{ 
          	  if   (m_ImageView.pointInImage(point.x, point.y))
          	  {
          		 m_ImagePanel.setCursor(m_SelectionCursor);
          	  }
        	}
            else
            {                		
            	m_ImagePanel.setCursor(null);
            }
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
            Point point = e.getPoint();

            m_ImagePanel.setCursor(null);
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
			if   (SwingUtilities.isLeftMouseButton (e))
			{			
				Point point = e.getPoint();
				if  (m_ImageView  != null) 
            	{ 
              	  if   (m_ImageView.pointInImage(point.x, point.y))
              	  {
              		  
              		Point ptOffset = m_ImageView.getOffset();
        			Point pt1 = new Point (point.x-ptOffset.x,point.y-ptOffset.y);
        			
        			pt1.x = (int)((double)pt1.x / m_ImageView.getZoomFactor());
                    pt1.y = (int)((double)pt1.y / m_ImageView.getZoomFactor());
                    
              		m_ImagePanel.setCursor(m_SelectionCursor);
              		
              		optimizeContrastUpdateRefPoint(pt1);
              	  }
              	  else
              	  {
              		m_ImagePanel.setCursor(null);
              	  }
            	}
                else
                {                		
                	System.out.printf("OptContrastListener mouseClicked - m_ImageView is null");
                } 				
			}
		}

		@Override
		public void mouseMoved(MouseEvent e)
		{
			if  (m_ImageView  != null)
			{
				Point point = e.getPoint();
				boolean bNewStateInImage = m_ImageView.pointInImage(point.x, point.y);
				 
				if   (bStateInImage != bNewStateInImage)			// state has changed - leaving image or returning inside image
				{
					if   ((bStateInImage = bNewStateInImage))
					{
						System.out.printf("OptContrastListener  mouseMoved inside (%d, %d):\n",e.getX(),e.getY());
						m_ImagePanel.setCursor(m_SelectionCursor);
					}
					else
					{
						System.out.printf("OptContrastListener  mouseMoved outside (%d, %d):\n",e.getX(),e.getY());
						m_ImagePanel.setCursor(null);
					}
				}
			}
		}
	}

	/**
	 * Turns left drags into dialog steps. Movement is scaled so a drag of half the control height
	 * equals 50 units, with upward movement positive: height 400 and a 40-pixel drag right sends
	 * 40 * 0.25 = 10. The anchor moves only after a non-zero step, so slow drags add up instead of
	 * being lost to truncation.
	 */
	private final class AdjustmentListener extends ImgListener {

		private final Point m_ScrollAnchor = new Point(0, 0);
		private double m_ScaleX;
		private double m_ScaleY;

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				m_ScrollAnchor.x = ev.getX();
				m_ScrollAnchor.y = ev.getY();
				m_ImageView.startScroll();
				m_ScaleX = 100.0 / 2 / (ImageControl.this.getHeight() / 2.0);
				m_ScaleY = 100.0 / 2 / (ImageControl.this.getHeight() / 2.0);
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			m_AnnotationDragged = false;
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (SwingUtilities.isLeftMouseButton(ev) && m_ImageView != null && m_AdjustmentDlg != null) {
				int changeX = ev.getX() - m_ScrollAnchor.x;
				int changeY = m_ScrollAnchor.y - ev.getY();

				changeX = (int) (changeX * m_ScaleX);
				changeY = (int) (changeY * m_ScaleY);

				if (changeX != 0 || changeY != 0) {
					m_AdjustmentDlg.mouseDragged(changeX, changeY);
					m_ScrollAnchor.x = ev.getX();
					m_ScrollAnchor.y = ev.getY();
				}
				m_AnnotationDragged = true;
			}
		}
	}

	/**
	 * Selection mode: selects and drags annotations or single vertices, selects and moves
	 * implants, edits text on double click, shows the editors for a selected annotation, and hands
	 * right clicks to the parent's move listener.
	 */
	private final class AnnotationListener extends ImgListener {

		private final Point m_Anchor = new Point(-1, -1);
		private CAnnotation m_SelectedAnnotation = null;
		private AnnotationVertex m_SelectedVertex = null;
		private boolean m_Dragged = false;
		private boolean m_ShowRightClickMenu = true;

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				if (!m_ImageView.getShowAnnotationsMode()) {
					return;
				}
			}

			m_ShowRightClickMenu = true;


			// A right press while annotations are selected only clears the selection and
			// suppresses the menu on the following release.
			if (m_ImageView != null && getSelectedAnnoCount() > 0 && SwingUtilities.isRightMouseButton(ev)) {
				m_ImageView.deselectAnnotations();
				m_ShowRightClickMenu = false;
				return;
			}

			if (m_Parent != null && m_Parent.getMoveListener() != null && SwingUtilities.isRightMouseButton(ev)) {
				// Coordinates are converted for the parent by adding this control's and its
				// parent's positions and the toolbar height.
				int x = ev.getX() + ImageControl.this.getBounds().x + ImageControl.this.getParent().getBounds().x;
				int y = ev.getY()
							+ ImageControl.this.getBounds().y
							+ ImageControl.this.getParent().getBounds().y
							+ m_ToolBar.getHeight();
				MouseEvent e = new MouseEvent(
						(Component) ev.getSource(),
						ev.getID(),
						ev.getWhen(),
						ev.getModifiers(),
						x,
						y,
						1,
						true);
				m_Parent.getMoveListener().mousePressed(e);

				return;
			}
			
			if (m_ImageView != null) {
				int x = ev.getX();
				int y = ev.getY();
				m_SelectedVertex = null;
				m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
				
				// A type 9 annotation is selected on its own
				if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==9){
					// A picked type 9 annotation becomes the only selection.
					m_ImageView.deselectAnnotations();
    			m_SelectedAnnotation.setSelected(true);
				}
				
				// Type 51 annotations cannot be selected
				if(m_SelectedAnnotation!=null && m_SelectedAnnotation.getType()==51){
					m_SelectedAnnotation = null;
				}
				
				if (m_SelectedAnnotation != null) {
					m_Anchor.x = x;
					m_Anchor.y = y;
					m_ImagePanel.setCursor(m_HandCursor);
					Point offset = m_ImageView.getOffset();
					if (offset != null) {
						// A vertex found at the press point, in view coordinates, makes the drag
						// move that vertex.
						m_SelectedVertex = m_SelectedAnnotation.getVertexAt(x - offset.x, y - offset.y);
					}
				} else {
					// Clicking empty space hides the editors and tries to pick an implant, passing
					// it to the controller.
					m_AnnotationPanel.setVisible(false);
					m_AnnotationSelection = null;
					m_Anchor.x = -1;
					m_Anchor.y = -1;
					m_ImageView.selectImplant(ev.getPoint());
					if (m_ActionController != null) {
						m_ActionController.setCurrentImplant(m_ImageView.getImplant());
					}
					repaintFrame();
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (m_ImageView != null && !m_ImageView.getShowAnnotationsMode()) {
				return;
			}
			if (m_SelectedAnnotation != null) {
				m_Dragged = true;
			}
			if (m_SelectedAnnotation != null && m_Dragged) {
				m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, ev.getX(), ev.getY());
				m_Anchor.x = ev.getX();
				m_Anchor.y = ev.getY();
				repaintFrame();
				m_AnnotationDragged = true;
			}
			// A selected implant follows the pointer in the same drag.
			if (m_ImageView != null && m_ImageView.implantSelected()) {
				m_ImageView.moveImplant(ev.getPoint());
				m_AnnotationDragged = true;
				repaintFrame();
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (m_Parent != null && m_Parent.getMoveListener() != null && SwingUtilities.isRightMouseButton(ev) && m_ShowRightClickMenu) {
				int x = ev.getX() + ImageControl.this.getBounds().x + ImageControl.this.getParent().getBounds().x;
				int y = ev.getY()
							+ ImageControl.this.getBounds().y
							+ ImageControl.this.getParent().getBounds().y
							+ m_ToolBar.getHeight();
				MouseEvent e = new MouseEvent(
						(Component) ev.getSource(),
						ev.getID(),
						ev.getWhen(),
						ev.getModifiers(),
						x,
						y,
						1,
						true);
				m_Parent.getMoveListener().mousePressed(e);
				return;
			}
			if (m_SelectedAnnotation != null && m_Dragged) {
				if (m_ImageView != null) {
					m_ImageView.moveAnnotation(m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, ev.getX(), ev.getY());
					// Type 9 annotations are linked to image operations by id, so the image is
					// regenerated after one moves.
					if (m_SelectedAnnotation.getType() == 9) {
						CDecodedImage displayImage = m_ImageView.getViewImage();
						if (displayImage != null) {
							displayImage.regenerateImage();
						}
						m_ImageView.resetDisplayImage();;
					}
				}
				repaintFrame();
			}
			m_SelectedAnnotation = null;
			m_ImagePanel.setCursor(m_SelectionCursor);
			m_Dragged = false;

			// An edited implant sends its new geometry to the controller; otherwise the picked
			// implant becomes current.
			if (m_ImageView != null && m_ImageView.implantSelected()) {
				if (m_ImageView.implantEdited()) {
					if (m_ActionController != null) {
						m_ActionController.updateCurrentImplant(m_ImageView.getImplant().getImplant());
					}
				} else {
					if (m_ActionController != null) {
						m_ActionController.setCurrentImplant(m_ImageView.getImplant());
					}
				}
			}
		}

		@Override
		public void mouseClicked(MouseEvent ev) {
			m_AnnotationDragged = false;
			if (m_ImageView != null) {
				if (!m_ImageView.getShowAnnotationsMode()) {
					return;
				}
			}
			if (m_ImageView != null) {
				// A double click tries the first selection test and then the second, and opens
				// text editing for type 11.
				if (ev.getClickCount() == 2) {
					int x = ev.getX();
					int y = ev.getY();
					m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, true);
					if (m_SelectedAnnotation == null) {
						m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, false);
					}
					if (m_SelectedAnnotation != null && m_SelectedAnnotation.getType() == 11) {
						editTextAnnotation(m_SelectedAnnotation);
					}
				} else {
					// A single click on a selected annotation shows its width (size divided by
					// 100, at least 0.01) and color, white when none is stored.
					if (m_SelectedAnnotation == null) {
						CAnnotation selection = m_ImageView.selectAnnotation(ev.getX(), ev.getY(), false);
						if (selection != null) {
							if (selection != null && selection.getType() == 9) {
								m_ImageView.deselectAnnotations(9);
								selection.setSelected(true);
							} else if (selection.isSelected()) {
								m_AnnotationSelection = selection;
								m_AnnotationPanel.setVisible(true);
								m_ToolBarPanel.invalidate();
								double size = selection.getAnnotation().getAnnotationSize();
								if (size < 1.0) {
									size = 1.0;
								}
								m_AnnotationWidth.setDoubleValue(size / 100.0);
								Color c = selection.getColor();
								if (c == null) {
									c = Color.WHITE;
								}
								m_AnnotationColor.setBackground(c);
							} else {
								m_AnnotationPanel.setVisible(false);
								m_AnnotationSelection = null;
							}
						} else {
							m_ImageView.deselectAnnotations(9);
							m_AnnotationPanel.setVisible(false);
							m_AnnotationSelection = null;
						}
						repaintFrame();
					}
				}
			}
			m_SelectedAnnotation = null;
			m_ImagePanel.setCursor(m_SelectionCursor);
		}
	}

	/**
	 * Shows an implant outline at the pointer and creates an implant from the chosen library entry
	 * on each press.
	 */
	private class ImplantAddListener extends ImgListener {

		private int m_AnnotationType;
		protected boolean m_InAnnotation;
		private CImplantLib m_ImplantLib;

		public void setImplantType(CImplantLib implantLibEntry) {
			this.m_ImplantLib = implantLibEntry;
		}
		private RectangularShape m_ImplantShape;
		private final Point m_Anchor = new Point(-1, -1);
		private CAnnotation m_SelectedAnnotation = null;
		private AnnotationVertex m_SelectedVertex = null;
		private boolean m_Dragged = false;
		private int m_MousePressedX = -1;
		private int m_MousePressedY = -1;
		private boolean m_DoubleClicked = false;

		@Override
		public void mouseExited(MouseEvent ev) {
			if (m_ImageView != null) {
				m_ImageView.removeImplantCursorShape();
				m_ImagePanel.setCursor(m_SelectionCursor);
				m_ImagePanel.repaint();
			}
		}

		@Override
		public void mouseMoved(MouseEvent ev) {
			if (m_ImageView != null) {
				m_ImagePanel.setCursor(null);
				m_ImageView.setImplantCursorShape(ev.getPoint(), m_ImplantLib);
				m_ImagePanel.repaint();
			}
		}

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				// The id is the current time truncated to int. The implant starts vertical: the
				// apical point lies the library length divided by the calibration scale below the
				// occlusal point; length 10 with scale 0.1 gives 100 pixels. Positions are the
				// mouse position minus offset divided by zoom.
				Implant implant = new Implant();
				implant.setImplantID((int) System.currentTimeMillis());
				implant.setImageID(m_ImageView.getCImage().getImageID());
				implant.setName("");
				implant.setModel(m_ImplantLib.getModel());
				implant.setProductLine(m_ImplantLib.getProductLine());
				implant.setManufacturer(m_ImplantLib.getManufacturer());
				implant.setColor(m_ImplantLib.getColor().getRGB());
				implant.setCollarLength(m_ImplantLib.getCollarLength());
				implant.setOcclusalDiam(m_ImplantLib.getOcclusalDiameter());
				implant.setApicalDiam(m_ImplantLib.getApicalDiameter());
				implant.setDisplayDiam(m_ImplantLib.getDisplayDiameter());
				implant.setImplantLibID(m_ImplantLib.getExternalId());
				implant.setSourceFile(m_ImplantLib.getSourceFile());
				double implantLengthPix = m_ImplantLib.getLength();
				implant.setImplantLength(implantLengthPix);
				implantLengthPix = implantLengthPix / m_ImageView.getCImage().getCalibScale();
				Point offset = m_ImageView.getOffset();
				m_ImageView.getImageScale();
				double scale = m_ImageView.getZoomFactor();
				double x = (ev.getX() - offset.x) / scale;
				double y = (ev.getY() - offset.y) / scale;
				implant.setOcclusalX(x);
				implant.setOcclusalY(y);
				implant.setApicalX(x);
				implant.setApicalY(y + implantLengthPix);
				implant.setVisibility(2);
				CImplant cImplant = new CImplant(implant);
				addImplant(cImplant);
			}
		}
	}

	/**
	 * Moves annotations only horizontally: x follows the mouse while y stays at the anchor. Each
	 * release also sends its position to the adjustment dialog.
	 */
	private class CephFilterListener extends ImgListener {

		private final Point m_Anchor = new Point(-1, -1);
		private CAnnotation m_SelectedAnnotation = null;
		private boolean m_Dragged = false;

		@Override
		public void mousePressed(MouseEvent ev) {
			if (m_ImageView != null) {
				int x = ev.getX();
				int y = ev.getY();
				m_SelectedAnnotation = m_ImageView.selectAnnotation(x, y, false);
				if (m_SelectedAnnotation != null) {
					m_Anchor.x = x;
					m_Anchor.y = y;
				} else {
					m_Anchor.x = -1;
					m_Anchor.y = -1;
				}
				m_ImageView.deselectAnnotations();
			}
		}

		@Override
		public void mouseDragged(MouseEvent ev) {
			if (m_SelectedAnnotation != null) {
				m_Dragged = true;
			}
			if (m_SelectedAnnotation != null && m_Anchor.x > 0
					&& m_Anchor.y > 0 && m_Dragged) {
				m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y,
						ev.getX(), m_Anchor.y);
				m_Anchor.x = ev.getX();
				m_Anchor.y = m_Anchor.y;
				repaintFrame();
			}
		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			if (m_AdjustmentDlg != null) {
				m_AdjustmentDlg.mouseDragged(ev.getX(), ev.getY());
			}
			if (m_SelectedAnnotation != null && m_Anchor.x > 0
					&& m_Anchor.y > 0 && m_Dragged) {
				m_ImageView.moveAnnotation(m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y,
						ev.getX(), m_Anchor.y);
				repaintFrame();
			}
			m_SelectedAnnotation = null;
			m_Dragged = false;
		}

		@Override
		public void mouseClicked(MouseEvent ev) {
		}
	}

  /** flashlight listener */
  private final class FlashlightListener extends ImgListener {

    /**
    * mouseReleased: a single right click switches to the next filter type
    */
    @Override
    public void mouseReleased(MouseEvent e) {
        // Six filter types, wrapping from 5 to 0; an open setup dialog rebuilds its controls to
        // match.
        if (SwingUtilities.isRightMouseButton(e) && (e.getClickCount() == 1)) {
            m_FlashSettings.setFilterType((m_FlashSettings.getFilterType() + 1) % 6);

            if (m_AdjustmentDlg != null && m_AdjustmentDlg instanceof FlashlightSetupDlg) {
                m_AdjustmentDlg.create_GUI();
                repaintFrame(false);
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
    * mouseExited: hides the flashlight
    */
    @Override
    public void mouseExited(MouseEvent e)
    {
        if (m_ImageView != null)
        {
            // Setting both to -1 hides the flashlight square on the next paint.
            m_X = m_Y = -1;
            repaintFrame(false);
        }
    }

    /**
    * mouseMoved: follows the mouse position
    */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        if (m_ImageView != null)
        {
            m_X = e.getX();
            m_Y = e.getY();
            repaintFrame(false);
        }
    }
  } // class FlashlightListener

  /** Draw-Listener: */
  private class DrawListener extends ImgListener
  {
    /**
     * Types 11, 31 and 41 are placed by a single press; other types start on press, grow by
     * dragging or by vertices on clicks, and finish on release according to their type.
     */
    private int m_AnnotationType;

    /**
     * True between starting an annotation and finishing it; setAnnotationType resets it.
     */
    protected boolean m_InAnnotation;

    private final Point      m_Anchor              = new Point(-1,-1);
    private       CAnnotation m_SelectedAnnotation = null;
    private       AnnotationVertex m_SelectedVertex  = null;
    private       boolean    m_Dragged             = false;

    private int      m_MousePressedX = -1;
    private int      m_MousePressedY = -1;
    private boolean  m_DoubleClicked = false;

    public void setAnnotationType( int p_Type)
    {
      m_AnnotationType = p_Type;
      m_InAnnotation   = false;
    }

    @Override
    public void mousePressed(MouseEvent p_Event)
      {
        if ( m_ImageView != null )
          {
            // A double press is flagged so the drag that follows does nothing.
            if ( p_Event.getClickCount() > 1 )
            {
              m_DoubleClicked = true;
            }
            else
             {
               m_DoubleClicked = false ;
            }

            int x = p_Event.getX();
            int y = p_Event.getY();

            m_MousePressedX = x;
            m_MousePressedY = y;

            m_SelectedVertex = null;

            // A press on an existing annotation selects it for moving instead of starting a new
            // one.
            m_SelectedAnnotation = m_ImageView.selectAnnotation( x, y, true);

            if ( m_SelectedAnnotation != null )
              {
                m_Anchor.x = x;
                m_Anchor.y = y;

                m_ImagePanel.setCursor( m_HandCursor);

                Point offset=m_ImageView.getOffset();

                if (offset!=null)
                {
                  m_SelectedVertex=m_SelectedAnnotation.getVertexAt(x-offset.x,y-offset.y);
                }
              }
            else
              {
                m_Anchor.x = -1;
                m_Anchor.y = -1;

                if ( m_AnnotationType == 11)
                  {
                    addTextAnnotation( x, y);
                  }
                else if ( m_AnnotationType == 31)
                  {
                    addHorizLineAnnotation( x, y);
                  }
                else if ( m_AnnotationType == 41)
                  {
                    addVertLineAnnotation( x, y);
                  }
                else 
                  {
                    if (!m_InAnnotation)
                    {   
                        // right click or double click ends the selection
                        if ( SwingUtilities.isRightMouseButton( p_Event) || ( p_Event.getClickCount() == 2))
                        {
                            // A right click or double click on empty space outside a drawing
                            // clears the selection and editors.
                            m_ImageView.deselectAnnotations();
              
                            m_AnnotationPanel.setVisible( false);
              
                            m_AnnotationSelection = null;
              
                            repaintFrame();
              
                            return;
                        }
              
                        // The new annotation becomes the target of the color and width editors.
                        m_ImageView.startAnnotation( x, y, m_AnnotationType);
              
                        m_InAnnotation = true;
              
                        CAnnotation annotation = m_ImageView.getAnnotation();
              
                        if ( annotation != null )
                        {
                            m_AnnotationSelection = annotation;
                            if (m_AnnotationPanel != null)
                            {
                                m_AnnotationPanel.setVisible( true);
                                m_ToolBarPanel.invalidate();
                            }

                            //--- stored color and line width for sketching ---
                            if ( m_AnnotationType == 53)
                            {
                                // Shared sketch color and width carry over to the next type 53
                                // annotation; the width is used only within 0.1 to 50, the
                                // editor's range.
                                if (m_SketchColor!=null)
                                {
                                  m_AnnotationSelection.setColor( m_SketchColor);
                                }
                                if ( m_SketchWidth>=0.1 && m_SketchWidth<=50)
                                {
                                    m_AnnotationSelection.getAnnotation().setAnnotationSize((int)(m_SketchWidth*100.0));
                                }
                            }

                            // Size shown divided by 100 and at least 0.01.
                            double width = annotation.getAnnotation().getAnnotationSize();
                            if ( width < 1) width = 1;

                            if (m_AnnotationWidth != null) m_AnnotationWidth.setDoubleValue(width/100.0);

                            //--- update color panel ---
                            Color color = annotation.getColor();
                            if ( color == null) color = Color.WHITE;

                            if (m_AnnotationColor != null) m_AnnotationColor.setBackground( color);
                        }

                    }
                  }
              }

          }
      }

    @Override
    public void mouseDragged(MouseEvent p_Event)
      {
        m_AnnotationDragged = false;

        if ((!SwingUtilities.isLeftMouseButton( p_Event)) || (m_ImageView == null))
        {
            return;
        }
        // No dragging after a double press.
        if (m_DoubleClicked == true)
        {
            return;
        }

        if ( m_SelectedAnnotation != null)
        {
            m_Dragged = true;

            m_ImageView.moveAnnotation( m_SelectedAnnotation, m_SelectedVertex, m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

            m_Anchor.x = p_Event.getX();
            m_Anchor.y = p_Event.getY();

            m_AnnotationDragged = true;

            repaintFrame();
        }
        else {
            // Sketches add a vertex per drag event, forming a freehand path; other types are
            // resized by dragAnnotation, with shift passed on.
            if ( m_AnnotationType == 53)
            {
                m_ImageView.addVertex( p_Event.getX(), p_Event.getY());
                m_AnnotationDragged = true;
                repaintFrame();
            }
            else if ( m_ImageView.dragAnnotation( p_Event.getX(), p_Event.getY(), p_Event.isShiftDown()))
            {
                m_AnnotationDragged = true;

                repaintFrame();
            }
        }
      }

    @Override
    public void mouseReleased(MouseEvent p_Event)
      {
        m_AnnotationDragged = false;

        // Moving ends at the release point; type 9 annotations regenerate the image as in
        // selection mode.
        if ( ( m_SelectedAnnotation != null) && ( m_Anchor.x > 0) && ( m_Anchor.y > 0) && m_Dragged)
          {
            if (m_ImageView != null)
              {
                m_ImageView.moveAnnotation( m_SelectedAnnotation, m_SelectedVertex,
                                            m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

                 if ( m_SelectedAnnotation.getType() == 9)
                   {
                     CDecodedImage viewImage = m_ImageView.getViewImage();
                     
                     if ( viewImage != null)
                       {
                         viewImage.regenerateImage();
                       }

                     m_ImageView.resetDisplayImage();
                   }
              }

            repaintFrame();
          }

        m_SelectedAnnotation = null;

        m_ImagePanel.setCursor( m_SelectionCursor);

        m_Dragged = false;

        // A calibration line (50) stays open until a right click or double click ends it.
        boolean finish = m_AnnotationType != 50;

        // Single left clicks on vertex types add a vertex and keep the annotation open; right
        // click or double click finishes it.
        if ( m_ImageView != null)
        {
            if ( m_InAnnotation)
            {
                if ( CAnnotation.canHaveVertices( m_AnnotationType))
                {
                    int clickCount = p_Event.getClickCount();

                    if (SwingUtilities.isRightMouseButton( p_Event)
                          || ( clickCount >= 2))
                    {
                        finish = true;
                    }
                    else
                    {
                        // a single left click adds a vertex and keeps the annotation open
                        if ( ( p_Event.getX() != m_MousePressedX)
                          || ( p_Event.getY() != m_MousePressedY))
                        {
                            m_ImageView.addVertex( p_Event.getX(), p_Event.getY());
                        }
                        finish = false;
                    }
                }
                // Length measuring without polygon mode finishes at two vertices, angle measuring
                // at three, overriding the click-based decision above.
                if ( ( m_AnnotationType == 20) && !m_PolyMeasure)
                {
                  int vertexCount = m_ImageView.getVertexCount();
                  System.out.println("ImageControl:mouseReleased:vertexCount:"+vertexCount);
                  finish = vertexCount >= 2;
                }
                if ( ( m_AnnotationType == 21))
                {
                  finish = m_ImageView.getVertexCount() >= 3;
                }
                // Finishing clears m_InAnnotation so the next press starts a new annotation.
                if ( finish)
                {
                  m_ImageView.finishAnnotation(p_Event.getX(),p_Event.getY(),p_Event.isShiftDown());

                  m_InAnnotation = false;

                  repaintFrame();
                }
            }
        }

      }
  } // class DrawListener

  /**
   * One drag from press to release draws a type 52 line; the profile is sampled from the line's
   * start to the release point in image pixels and shown in a LineProfileDlg at the top-right.
   */
  private class ProfileListener extends ImgListener
  {
    private int m_AnnotationType;

    protected boolean m_InAnnotation;

    private final Point m_Anchor              = new Point(-1,-1);
    private       CAnnotation m_SelectedAnnotation = null;
    private       boolean    m_Dragged             = false;

    public void setAnnotationType( int p_Type)
    {
      m_AnnotationType = p_Type;
      m_InAnnotation   = false;
    }

    @Override
    public void mousePressed(MouseEvent p_Event)
    {
        if ( m_ImageView != null)
          {
            int x = p_Event.getX();
            int y = p_Event.getY();

            // already existing annotation ?
            m_SelectedAnnotation = m_ImageView.selectAnnotation( x, y, true);

            m_Anchor.x = -1;
            m_Anchor.y = -1;

            // only start if not already in annotation
            if ( !m_InAnnotation)
                {
                    m_ImageView.startAnnotation( x, y, m_AnnotationType);
                    m_InAnnotation = true;

                    CAnnotation annotation = m_ImageView.getAnnotation();
                    // If the started annotation is not type 52 the editors are left unchanged.
                    if ( annotation != null && annotation.getType() != 52) return;

                    m_AnnotationSelection = annotation;

                    if (annotation != null && annotation.getAnnotation()!=null)
                    {
                        double width = annotation.getAnnotation().getAnnotationSize();

                        if ( width < 1) width = 1;

                        m_AnnotationWidth.setDoubleValue(width/100.0);

                        //--- update color panel ---
                        Color color = annotation.getColor();
                        if ( color == null) color = Color.WHITE;

                        m_AnnotationColor.setBackground( color);
                    }

                } // if not yet in annotation
          }
    }

    @Override
    public void mouseDragged(MouseEvent p_Event)
    {
        m_AnnotationDragged = false;

        if ((!SwingUtilities.isLeftMouseButton( p_Event)) || (m_ImageView == null))
        {
            return;
        }

        if ( m_SelectedAnnotation != null)
          {
            m_Dragged = true;

            if ( ( m_Anchor.x > 0) && ( m_Anchor.y > 0) && m_Dragged)
              {

                m_ImageView.moveAnnotation( m_SelectedAnnotation, null, m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

                m_Anchor.x = p_Event.getX();
                m_Anchor.y = p_Event.getY();

                m_AnnotationDragged=true;

                repaintFrame();
              }
          }
        else
          {
            if ( m_ImageView.dragAnnotation( p_Event.getX(), p_Event.getY(), p_Event.isShiftDown()))
            {
                m_AnnotationDragged=true;

                repaintFrame();
            }
          }
    }

    @Override
    public void mouseReleased(MouseEvent p_Event)
    {
        m_AnnotationDragged=false;

        if ( m_ImageView != null && m_InAnnotation)
          {
            m_InAnnotation = false;

            repaintFrame();
          }

        // A previous dialog is disposed before a new profile is made.
        if (m_AdjustmentDlg!=null)
        {
            m_AdjustmentDlg.dispose();
        }

        CAnnotation annotation = m_ImageView.getAnnotation();
        if (annotation==null) return;
        if (annotation.getType()!=52) return;

        Point off = m_ImageView.getOffset();
        double factor = m_ImageView.getZoomFactor();

        // start point in image coordinates, end point from the mouse position
        int x1 = annotation.getX1( 1.0);
        int y1 = annotation.getY1( 1.0);

        // Release position converted to image pixels: release at (420,260), offset (20,60), zoom 2
        // gives (200,100).
        int x2 = (int)( (p_Event.getX() - off.x) / factor);
        int y2 = (int)( (p_Event.getY() - off.y) / factor);

        // A zero-length line gives no profile.
        if ((x1==x2) && (y1==y2))
        {
                return;
        }

        BufferedImage img = ImageTools.getProfileFromImage( m_ImageView.getViewImage().getImage(), x1, y1, x2, y2);

        if ( img == null) return;

        m_AdjustmentDlg = new LineProfileDlg( m_ParentFrame, null, ImageControl.this, img, m_ImageView,getActiveROI(), false);

        moveAdjustmentDialog( 1, m_AdjustmentDlg);

        m_AdjustmentDlg.setVisible( true);

    }

  } // class ProfileListener

  /**
   * Draws type 9 ROIs and moves a selected one; ROI drawing is refused with a warning on smart pan
   * stacks.
   */
  private class ROIListener extends ImgListener
  {
    private final Point m_Anchor              = new Point(-1,-1);

    private int         m_AnnotationType;

    protected boolean   m_InAnnotation;

    private CAnnotation m_SelectedROI  = null;

    private boolean     m_Dragged      = false;

    public void setAnnotationType(int p_Type)
      {
        m_AnnotationType = p_Type;
        m_InAnnotation   = false;
      }

    @Override
    public void mousePressed(MouseEvent p_Event)
      {
        if ( (m_ImageView != null) && !m_ImageView.getShowAnnotationsMode()) return;

        if ( m_AnnotationType == 9)
          {
            if ( isStackedControl())
              {
                if (m_ImageView.getViewImage() != null)
                {
                  if (m_ImageView.getViewImage().getCImage().isSmartPanImage())
                    {
                      JOptionPane.showMessageDialog(ImageControl.this, ResImg.T_ROI_NOT_WORKING_WITH_STACKS, ResImg.L_ROI, JOptionPane.WARNING_MESSAGE);

                      return;
                    }
                }
            }
        }

        if (m_ImageView != null)
          {
            int x = p_Event.getX();
            int y = p_Event.getY();

            // A new ROI starts only when none is in progress or selected; earlier type 9
            // selections are cleared, and the new ROI is colored blue with an id from the parent.
            if ( ! m_InAnnotation && ( m_SelectedROI == null))
              {
                m_ImageView.startAnnotation( x, y, m_AnnotationType);

                m_ImageView.deselectAnnotations( 9);

                CAnnotation annotation= m_ImageView.getAnnotation();

                if ( annotation != null && m_Parent != null)
                  {
                    annotation.setColor( Color.BLUE);
                    annotation.getAnnotation().setAnnotationID( m_Parent.getROI_ID());
                  }
                m_InAnnotation = true;
              }

            m_Anchor.x = x;
            m_Anchor.y = y;
          }
      }

    @Override
    public void mouseDragged(MouseEvent p_Event)
      {
        m_AnnotationDragged = false;

        if ( (m_ImageView != null) && !m_ImageView.getShowAnnotationsMode()) return;

        m_Dragged = true;

        // With a selected ROI, dragging moves it instead of drawing.
        if ( m_SelectedROI != null)
          {
            if ( ( m_Anchor.x > 0) && ( m_Anchor.y > 0) )
              {
                m_ImagePanel.setCursor( m_HandCursor);

                m_ImageView.moveAnnotation( m_SelectedROI, null, m_Anchor.x, m_Anchor.y, p_Event.getX(), p_Event.getY());

                m_Anchor.x = p_Event.getX();
                m_Anchor.y = p_Event.getY();

                m_AnnotationDragged=true;
                repaintFrame();
              }
          }
        else
          {
            if ( SwingUtilities.isLeftMouseButton(p_Event) && (m_ImageView != null) && m_ImageView.dragAnnotation( p_Event.getX(), p_Event.getY()))
            {
                m_AnnotationDragged=true;
                repaintFrame();
            }
          }
      }

    @Override
    public void mouseReleased(MouseEvent p_Event)
      {
        m_AnnotationDragged=false;

        // A drag that drew a new ROI finishes it and keeps it selected, so the next drag moves it.
        if ( m_Dragged && (m_SelectedROI == null) && (m_ImageView != null) && m_InAnnotation)
          {
            boolean finish=true;

            CAnnotation annotation = m_ImageView.getAnnotation();

            if ( annotation != null)
              {
                m_SelectedROI = annotation;
                m_SelectedROI.setSelected( true);
              }
            
            if (finish)
              {
                m_ImageView.finishAnnotation( p_Event.getX(), p_Event.getY());
                m_InAnnotation = false;
              }
          }

        // rebuild the displayed image once the ROI is complete
        if ( ! m_InAnnotation)
          {
            CDecodedImage viewImage = m_ImageView.getViewImage();

            if ( viewImage != null)
              {
                viewImage.regenerateImage();
              }

            m_ImageView.resetDisplayImage();
          }

        m_ImagePanel.setCursor( m_SelectionCursor);

        repaintFrame();

        m_Dragged = false;
      }

    /**
     * A click resets drawing state; clicking a type 9 annotation selects it for moving, anything
     * else clears the selection.
     */
    @Override
    public void mouseClicked(MouseEvent p_Event)
      {
        CAnnotation annotation = m_ImageView.selectAnnotation( p_Event.getX(),p_Event.getY(),false);

        m_InAnnotation = false;

        m_ImageView.resetAnnotation();
        m_ImageView.deselectAnnotations();

        if ( annotation == null)
          {
            m_SelectedROI = null;
            repaintFrame();
          }
          else if ( annotation.getType() != 9)
                 {
                   annotation.setSelected( false);
                   repaintFrame();
                 }
                 else
                 {
                   annotation.setSelected( true);
                   m_SelectedROI = annotation;
                   repaintFrame();
                 }
      }

      /**
       * Forgets the selected ROI and any drawing in progress, so the next press starts a new ROI.
       */
      public void resetListener ()
      {
        m_SelectedROI = null;
        m_InAnnotation = false;
        m_ImageView.resetAnnotation();
      }
  } // class ROIListener

    /**
     * Left drag scrolls the view; middle or right drag adjusts contrast through the parent. A
     * popup trigger on release opens the menu unless that press adjusted contrast.
     */
    protected final class PanListener
        extends ImgListener {
        private final Point m_ScrollAnchor = new Point(0, 0);
        /**
         * Set by a middle or right drag so the release does not open the popup menu.
         */
        boolean adjustContrast = false;

        public PanListener() {
        }

        @Override
        public void mousePressed(final MouseEvent e_) {
            if (m_ImageView != null) {
                m_ImagePanel.setCursor(m_HandCursor);

                this.m_ScrollAnchor.x = e_.getX();
                this.m_ScrollAnchor.y = e_.getY();

                m_ImageView.startScroll();
            }
            adjustContrast = false;
        }

        @Override
        public void mouseReleased(final MouseEvent e_) {
            m_ImagePanel.setCursor(null);

            // Image overview listeners of the parent hear of the right click with screen
            // coordinates before the menu opens.
            if (e_.isPopupTrigger() && !adjustContrast) {
                if (m_Parent.m_ImgOverviewListener != null) {
                    final Point screenLocation = e_.getComponent().getLocationOnScreen();
                    m_Parent.m_ImgOverviewListener.imageRightClicked(m_ImageView
                        .getViewImage(), e_.getX() + screenLocation.x, e_.getY() + screenLocation.y);
                }
                ImageControl.this.showPopup(e_.getX(), e_.getY());
            }
            adjustContrast = false;
        }

        @Override
        public void mouseDragged(final MouseEvent e_) {
            if (SwingUtilities.isLeftMouseButton(e_) && (m_ImageView != null)) {
                final int x = e_.getX() - this.m_ScrollAnchor.x, y = e_.getY() - this.m_ScrollAnchor.y;

                m_ImageView.scroll(x, y);
                repaintFrame(false);
                if (m_OverviewDlg != null) {
                    m_OverviewDlg.getInnerPanel().repaint();
                }

                this.m_ScrollAnchor.x = e_.getX();
                this.m_ScrollAnchor.y = e_.getY();
            } if ((SwingUtilities.isMiddleMouseButton(e_) || SwingUtilities.isRightMouseButton(e_)) && (m_ImageView != null)) {
                final int x = e_.getX() - this.m_ScrollAnchor.x, y = e_.getY() - this.m_ScrollAnchor.y;
                m_Parent.adjustContrast(x, y);
                this.m_ScrollAnchor.x = e_.getX();
                this.m_ScrollAnchor.y = e_.getY();
                adjustContrast = true;
            }
        }

        @Override
        public void mouseClicked(final MouseEvent e_) {
            if (e_.isPopupTrigger()) {
                ImageControl.this.showPopup(e_.getX(), e_.getY());
            }
            // Clicking an unselected image deselects every control of the parent and selects this
            // one.
            if (m_ImageView != null) {
                if (!m_ImageView.isSelected()) {
                    // Deselect all image views of the parent
                    if (m_Parent != null) {
                        for (ImageControl ctrl : m_Parent.m_ImageControls) {
                            if (ctrl.getImageView() != null) {
                                ctrl.getImageView().setSelected(false);
                                ctrl.setBorder();
                                ctrl.repaint();
                            }
                        }
                    }

                    // Select this image view
                    if ((m_ImageView != null) && !m_ImageView.isSelected()) {
                        m_ImageView.setSelected(true);
                        ImageControl.this.setBorder();
                        ImageControl.this.repaint();
                    }
                    m_Parent.setSelectedCtrl(ImageControl.this);

                }
            }
        }

    }

    /**
     * Shift plus wheel pages the stack one image per event; otherwise wheel down zooms with type 2
     * and up with type 1 at the pointer.
     */
    protected final class ZoomMouseWheelListener
        implements MouseWheelListener {

        public ZoomMouseWheelListener() {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e_) {
            if (e_.isShiftDown()) {
                if (m_StackScrollBar != null && m_StackScrollBar.isEnabled()) {
                    int value = m_StackScrollBar.getValue();
                    value += e_.getWheelRotation() > 0 ? 1 : -1;

                    m_StackScrollBar.setValue(value);
                }
            } else {
                int quality = (e_.getWheelRotation() > 0) ? 2 : 1;

                if (m_ImageView != null) {
                    if (m_ImageView.zoom(e_.getX(), e_.getY(), quality)) {
                        // The view has changed: repaint the frame and the overview
                        if(SMILEDESIGN && FadeBoxPanel.m_BlackMode){
                          // No repaint in black mode of the smile design
                            } else {
                              repaintFrame();
                              updateOverview();
                            }
                        m_ZoomFactorChanged = true;
                    }
                }
            }
        }
    }

    /****************** begin of protected class TitlePanel ******************/

    /**
     * Title panel that contains the toolbar and the title
     */
    protected class TitlePanel
        extends JPanel {
        /**
         * Inserted after the zoom label for mirrored images.
         */
        private static final String MIRRORED_TAG = "  <=> ";
        private String              m_Label;
        private String              m_LabelZoom;
        private String              m_Title;
        private String              m_Eval;
        private String              m_Comment;
        private boolean             m_Mirrored = false;

        /** If image is part of a stack this holds its position in the stack (current + / + stack size) */
        private String              m_StackPosition;

        /** Prefix label shown for smart pan images */
        private String              m_SmartPanStr = "SmartPan";

        /** Indicates whether current image is a smart pan image */
        private boolean             m_IsSmartPan;

        /** Prefix of the title bar: the smart pan label and/or the stack position. */
        private String              m_Prefix;

        /**
         * Creates an instance of TitlePanel
         */
        private TitlePanel() {
            create_GUI();
        }

        public void setStackImageTitle(String smartPanStr_) {
            m_SmartPanStr = smartPanStr_;
        }
        
        /**
         * Set smart pan flag
         * @param isStack_ If <code>true</code> set smart pan (stack image) flag.
         */
        private void setIsSmartPan(boolean isStack_) {
            m_IsSmartPan = isStack_;
            makeTitle();
        }

        /**
         * Unassign stack position string
         */
        private void resetStackPositionStr() {
            m_StackPosition = null;
            makeTitle();
        }

        /**
         * Set stack position in the stacked images array
         * @param posIdx position of the image in the stacked images array
         * @param stackSize size of the stacked images array
         */
        private void setStackPosition(int posIdx, int stackSize) {
            m_StackPosition = Integer.toString(posIdx) + "/" + Integer.toString(stackSize);
            makeTitle();
        }

        /**
         * Below 100% one decimal is shown except at exactly 50% and 25%: 0.333 gives 33.3%, 0.5
         * gives 50%, 2.0 gives 200%. Without a view the zoom label is cleared and the title
         * disappears.
         */
        private void setZoomFactor(final double zoom_) {
            if (m_ImageView != null) {
                final int percentage = (int) (zoom_ * 100);

                if (percentage < 100 && percentage != 50 && percentage != 25) {
                    m_LabelZoom = String.format(Locale.US, "%.1f%%", zoom_ * 100);
                } else {
                    m_LabelZoom = String.format(Locale.US, "%.0f%%", zoom_ * 100);
                }
            } else {
                m_LabelZoom = null;
            }
            makeTitle();
        }

        private void setImageTitle(final String label_, final String eval_, final String comment_,
            final boolean isMirrored_) {
            m_Label = label_;
            m_Mirrored = isMirrored_;
            if (eval_ != null) {
                m_Eval = eval_;
            } else {
                m_Eval = "";
            }
            if (comment_ != null) {
                m_Comment = comment_;
            } else {
                m_Comment = "";
            }

            makeTitle();
        }

        /**
         * A title needs both a label and a zoom label. Layout: optional prefix, label, three
         * spaces, zoom, mirror tag, evaluation, comment. With label Pan, zoom 50%, stack position
         * 2/5 and smart pan it begins with "SmartPan 2/5  Pan   50%".
         */
        private void makeTitle() {
            if ((m_Label != null) && (m_LabelZoom != null)) {
                final String mirrorStr = m_Mirrored ? MIRRORED_TAG : " ";
                m_Title = m_Label + "   " + m_LabelZoom + " " + mirrorStr + m_Eval + " " + m_Comment;
                m_Prefix = null;

                if (m_StackPosition != null) {
                    m_Prefix = m_StackPosition + "  ";
                }
                if (m_IsSmartPan && m_SmartPanStr != null) {
                    if (m_Prefix != null) {
                        m_Prefix = m_SmartPanStr + " " + m_Prefix;
                    } else {
                        m_Prefix = m_SmartPanStr + " ";
                    }
                }

                if (m_Prefix != null) {
                    m_Title = m_Prefix + m_Title;
                }
            } else {
                m_Title = null;
            }
        }

        /**
         * Reuses m_ToolBar when it already exists, otherwise builds it here.
         */
        private void create_GUI() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setAlignmentX(JPanel.LEFT_ALIGNMENT);
            setAlignmentY(JPanel.TOP_ALIGNMENT);

            add(Box.createHorizontalGlue());

            if (m_ToolBar == null) {
                createToolbarPanel();
            }

            add(m_ToolBar);

            m_ToolBar.setOpaque(false);
            
            if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                setBackground(Color.BLACK);
                setOpaque(false);                
            } else {
                setBackground(TITLE_BACKGROUND_COLOR);
            }

            if(FadeBoxPanel.m_BlackMode){
                setOpaque(false);
            }
        }

        @Override
        public void paintComponent(final Graphics g_) {
            // In black mode the blurred image, or else the screen image shifted down by this
            // panel's height, is drawn behind the title first.
            if(FadeBoxPanel.m_BlackMode && m_ImageView != null && m_ImageView.getScreenImage()!= null){
             int x_offset = m_ImageView.getOffset().x;
             int y_offset = m_ImageView.getOffset().y;
            if(m_ImageView.getBlurredImage()!= null){
                int height_blur;
              if(UITools.isInSmallYMode()){
                 height_blur = -43;
                 } else {
                  height_blur = -63;
                 }
                g_.drawImage(m_ImageView.getBlurredImage(), -10, height_blur, null); 
                } else {
                  g_.drawImage(m_ImageView.getScreenImage(), x_offset, y_offset + this.getHeight(), null); 
                } 
              }
            super.paintComponent(g_);

            final int width = getWidth();
            final int height = getHeight();

            final Graphics2D g2 = (Graphics2D) g_;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Color col1 = m_BorderColorBrighter;
            Color trans = Color.GRAY;

            Color col2 = m_BorderColorDimmer;

            // A selected view uses the midpoint color of background and dark blue for both
            // gradient ends.
            if( m_ImageView.isSelected() ) {
                Color start = LAFConstants.BACKGROUND;
                Color end = LAFConstants.DARK_BLUE;
                col1 = new Color((start.getRed() + end.getRed()) / 2, (start.getGreen() + end.getGreen()) / 2,
                    (start.getBlue() + end.getBlue()) / 2);
                col2 = col1;
            }

            final GradientPaint gp = new GradientPaint(0, 0, col1, width, 0, col2);

            // Black mode fills the bar at 50% opacity; the new look does the same inside a rounded
            // rectangle when the clip covers the whole panel.
            if(FadeBoxPanel.m_BlackMode){
                Composite comp = g2.getComposite();
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                Paint paint = g2.getPaint();
                g2.setPaint(gp);
                g2.fillRect(0, 0, width, height);
                g2.setPaint(paint);
                g2.setComposite(comp);
                                
            } else if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
            {
                Shape shape = g2.getClip();

                RoundRectangle2D.Float roundRect = new RoundRectangle2D.Float(1.0f, 1.0f, width-2, 100.f, 16.0f, 16.0f);
                Rectangle2D.Float rect = new Rectangle2D.Float(0.0f, 0.0f, width, height);
                if (shape != null && shape.contains(rect))
                {                    
                    g2.setClip(roundRect);
                    Composite comp = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                    Paint paint = g2.getPaint();
                    g2.setPaint(gp);
                    g2.fillRect(0, 0, width, height);
                    g2.setPaint(paint);
                    g2.setClip(shape);
                    g2.setComposite(comp);
                } else
                {
                    Composite comp = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                    Paint paint = g2.getPaint();
                    g2.setPaint(gp);
                    g2.fillRect(0, 0, width, height);
                    g2.setPaint(paint);
                    g2.setComposite(comp);
                }
            }

            if (m_ImageView.isSelected()) {
                g2.setColor(Color.WHITE);
            } else {
                if ((m_ImageView.getCImage() != null) && m_ImageView.getCImage().isReadOnly()) {
                    g2.setColor(Color.GRAY);
                } else {
                    g2.setColor(Color.BLACK);
                }
            }

            // Outside the new look the text is white whatever the state.
            if( !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) {
                g2.setColor( Color.WHITE );
            }

            final Rectangle bounds = getBounds();

            if (m_Title != null) {
                g_.setFont(RomexisLookAndFeel.getFont());

                final FontMetrics metrics = g_.getFontMetrics();
                String str = new String(m_Title);
                final int strWidth = metrics.stringWidth(str);

                final int panelWidth = getWidth();

                int widthToolBarPanel = (m_ToolBarPanel != null) ? (m_ToolBarPanel.getPreferredSize().width + 4) : 4;
                int widthAnnotationPanel = (m_AnnotationPanel.isVisible()) ? m_AnnotationPanel.getPreferredSize().width : 0;

                // Shorten the title until it fits beside the toolbar and annotation panels
                if ((strWidth + widthToolBarPanel + widthAnnotationPanel + 4) > panelWidth) {
                    // Characters are cut from the end one at a time; if nothing fits, painting
                    // stops without text.
                    int sLen = 2;
                    do {
                        sLen = str.length();
                        str = str.substring(0, sLen - 1);
                    } while ((metrics.stringWidth(str) + widthToolBarPanel + widthAnnotationPanel + 4) >= panelWidth && sLen > 1);

                    if (sLen <= 1) {
                        return;
                    }
                }

                final int hDelta = metrics.getHeight();
                // Text is centred vertically with a 4-pixel lift from the baseline.
                int vertXPos = (bounds.height - hDelta) / 2;

                if (vertXPos < 0) {
                    vertXPos = 0;
                }
                    ((Graphics2D) g_).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel
                        .getTextAntialias());

                    g_.drawString(str, 4, bounds.height - vertXPos - 4);
                    if (m_Prefix != null) { // Draw the prefix over the title in white
                        Color oldColor = g_.getColor();

                        g_.setColor(Color.WHITE);

                        g_.drawString(m_Prefix, 4, bounds.height - vertXPos - 4);

                        g_.setColor(oldColor);
                    }
                }
            }
        }
        /** ****************** end of protected class TitlePanel ****************** */

        /** ************* begin of protected class ImagePanel ****************** */
        protected class ImagePanel
            extends JPanel {
            /**
             * Paints the smile design background, the view, the magnifier while that mode is
             * active with the pointer inside, then updates the title's zoom and stack labels and
             * finally the overlay controls in smile design.
             */
            @Override
            public void paintComponent(final Graphics graphics_) {
                super.paintComponent(graphics_);

                final Rectangle bounds = getBounds();

                if(SMILEDESIGN){
                  graphics_.setColor(Color.DARK_GRAY);
                  if(FadeBoxPanel.m_BlackMode){
                      Composite comp = ((Graphics2D)graphics_).getComposite();
                      ((Graphics2D)graphics_).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                      graphics_.fillRect(bounds.x, bounds.y-24, bounds.width, bounds.height+24);
                      ((Graphics2D)graphics_).setComposite(comp);                      
                      } else  {
                      graphics_.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                      }
                }

                if (m_ImageView != null) {
                    Graphics myGraphics = graphics_.create();

                    m_ImageView.paintImage((Graphics2D) myGraphics, null, true);

                    // Paint the magnifier path
                    if ((m_CurrentListener == m_MagnListener) && (ImageControl.this.m_X > 0) && (ImageControl.this.m_Y > 0)) {
                        m_ImageView.paintMagnifiedSubImage(myGraphics, ImageControl.this.m_X, ImageControl.this.m_Y,
                            m_SubImgSize, m_MaginifierMode);
                    }
                  }

                // The zoom label is updated once per change and the flag cleared.
                if (m_ZoomFactorChanged) {
                    double zoom = 0;

                    if (m_ImageView != null) {
                        zoom = m_ImageView.getZoomFactor();
                    }
                    if (m_ShowTitlePanel) {
                        m_TitlePanel.setZoomFactor(zoom);
                    }
                }
                m_ZoomFactorChanged = false;

                // Resliced stacks count from the top, index 0 showing as 1; other stacks count
                // from the bottom, so index 0 of 5 shows 5/5. m_StackIndex is clamped first, so -1
                // shows as the top.
                if ((m_ImageViewStack != null) && m_ShowTitlePanel) {
                    if (m_ImageViewStack.size() > 1) {
                        // Info about index of image sub displayed.
                        if (m_ImageView.getViewImage() != null && m_ImageView.getViewImage().getCImage().isResliceStackImage()) {
                            int stackIdx = Math.min(Math.max(m_StackIndex, 0), m_ImageViewStack.size() - 1); // avoid negative numbers

                            m_TitlePanel.setStackPosition(stackIdx + 1, m_ImageViewStack.size());
                        } else {
                            int stackIdx = Math.min(Math.max(m_StackIndex, 0), m_ImageViewStack.size() - 1); // avoid negative numbers
                            m_TitlePanel.setStackPosition(m_ImageViewStack.size() - stackIdx, m_ImageViewStack
                                .size()); // other stacks are counted from the end
                        }
                    } else {
                        // No stack: no number
                        m_TitlePanel.resetStackPositionStr();
                    }

                    if (m_ImageView != null && m_ImageView.getViewImage() != null) {
                        m_TitlePanel.setIsSmartPan(m_ImageView.getViewImage().getCImage().isSmartPanImage());
                    }
                }

                if(SMILEDESIGN){
                       paintControls((Graphics2D) graphics_, bounds);
                }
            }
        }
}
