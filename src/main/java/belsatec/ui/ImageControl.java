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

/**
 * Image control
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

	public static final double MIN_WEIGHT = 0.5;
	
	private IImagingProxy m_ImagingProxy;
	
	protected ImageView m_ImageView;

	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
	
	protected ImagePanel m_ImagePanel;
	
	protected TitlePanel m_TitlePanel;
	
	private JPanel m_PrevNextPanel;
	
	private JPanel m_AnnotationPanel;

	private RxTextField m_AnnotationWidth;

	private JPanel m_AnnotationColor;

	private CAnnotation m_AnnotationSelection;
	
	private JPanel m_ToolBarPanel;
	
	private JToolBar m_ToolBar;
	
	private JToolBar m_IpToolBar;
	
	private JPanel m_IpToolBarPanel;
	
	private JPanel m_EastPanel;
	
	/**
	 * Popup menu
	 */
	protected JPopupMenu m_PopupMenu;

	private int m_IpToolBarHeight;

	private JButton m_ButtonMaximize;
	private JButton m_ButtonRestore;
	private boolean m_IpToolBarVisibleBeforeMax;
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
	
	private LinkedList<AbstractButton> m_Buttons;
	
	private AdjustmentDlg m_AdjustmentDlg;
	
	public OverviewDlg m_OverviewDlg;
	
	public ImageOpHistoryDlg m_ImageOpHistoryDlg;
	
	public boolean m_ShowTitlePanel;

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
	
	private int m_Row;
	private int m_Col;
	
	/**
	 * Reference to parent image frame
	 */
	public MultiImageFrame m_Parent;
	

	protected Frame m_ParentFrame;
	
	private ImgListener m_CurrentListener;
	
	private ZoomInListener m_ZoomInListener;
	
	private ZoomOutListener m_ZoomOutListener;
	
	private PanListener m_PanListener;
	
	private MagnifierListener m_MagnListener;
	
	private FlashlightListener m_FlashListener;
	
	private int m_SubImgSize = 10;
	
	private DrawListener m_DrawListener;

	private ROIListener m_ROIListener;
	
	private ImplantAddListener m_ImplantAddListener;
	
	private CalibrationListener m_CalibrationListener;
	
	private AnnotationListener m_AnnotationListener;
	
	private AdjustmentListener m_AdjustmentListener;
	
	private CephFilterListener m_CephFilterListener;

	private ProfileListener m_ProfileListener;
	
	private UndoController m_UndoController;
	
	private ZoomMouseWheelListener m_ZoomMouseWheelListener;
	
	private FlashMouseWheelListener m_FlashMouseWheelListener;
	
	private StackMouseWheelListener m_StackMouseWheelListener;
	
	private OptContrastListener m_OptContrastListener;
	
	private FlashlightSettings m_FlashSettings;
	
	private BufferedImage m_FlashBufferBig;
	
	private BufferedImage m_FlashBufSmall;
	
	private BufferedImage m_FlashBufColor;
	
	protected static final int SHARPEN_FILTER_RADIUS = 3;
	
	protected static final double SHARPEN_FILTER_AMOUNT = 1.3;
	
	private int m_nSharpenFilterRadius = SHARPEN_FILTER_RADIUS;
	
	private double m_SharpenFilterAmount = SHARPEN_FILTER_AMOUNT;
	
	private int m_MaginifierMode;
	
	private static Cursor m_ZoomInCursor;
	
	private static Cursor m_ZoomOutCursor;
	
	private static Cursor m_MagnifierCursor;
	
	private static Cursor m_DrawingCursor;
	
	private static final Cursor m_SelectionCursor = ResImg.getCursor("c_select_object.gif");
	
	private static Cursor m_AdjustmentCursor;
	
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
	
	private boolean m_ZoomFactorChanged;
	
	protected boolean m_AllowIPoperations = true;
	
	protected boolean m_RefreshMainFrame = false;
	
	private JScrollBar m_StackScrollBar;
	
	private static Color m_SketchColor = null;
	private static double m_SketchWidth = -1;
	
	private int m_StackIndex = -1;

	private ImplantActionController m_ActionController;

	private STLSplitter m_STLSplitter;

	private ImgPropertiesDlg m_PropertiesDlg;

	private ImageControlHandler m_ImageControlHandler;
	
	private final static Color BORDER_COLOR = LAFConstants.BACKGROUND;
	
	private final static Color TITLE_BACKGROUND_COLOR = UITools.DEFAULT_BACKGROUND_COLOR;
	private final static Color TITLE_READONLY_BACKGROUND_COLOR = Color.LIGHT_GRAY;
	public boolean SMILEDESIGN;
	Color m_BorderColorBrighter = Color.LIGHT_GRAY;
	Color m_BorderColorDimmer = Color.DARK_GRAY;
	public LinkedList<AbstractButton> m_IpToolbarButtons;
	// indicates that an annotation has been dragged
	private volatile boolean m_AnnotationDragged=false;
	private PickColorListener m_PickColorListener;
	private CloneBrushListener m_CloneBrushListener;
	
	/**
	 * This constructor does not use the smile design layout.
	 */
	public ImageControl(Frame parent, MultiImageFrame frame, boolean hasBorder, boolean showTitlePanel, int row, int col) {
		this(parent, frame, hasBorder, showTitlePanel, row, col, false);
	}

	
	
	public ImageControl(Frame parent, MultiImageFrame frame, boolean hasBorder, boolean showTitlePanel, int row, int col, boolean smileDesign) {
		
		this.SMILEDESIGN = smileDesign;
		
		m_ImageView = null;
		
		m_ParentFrame = parent;
		
		m_Parent = frame;
		
		if(m_Parent!=null)
			m_ImagingProxy = m_Parent.getImagingProxy();
		
		m_Row = row;
		
		m_Col = col;
		
		m_ShowTitlePanel = showTitlePanel;
		
		setLayout(new BorderLayout());
		
		m_UndoController = new UndoController();
		m_UndoController.addListener(this);
		
		if (m_ShowTitlePanel) {			
			//Tool panel
			createToolbarPanel();
			createIpToolbar();
			createPopupMenu();
		}
		
		m_ImagePanel = new ImagePanel();
		m_ImagePanel.setBackground(new Color(RxSettings.getGN(200, 0xFF37373C)));
		
		if (FadeBoxPanel.m_BlackMode) {
			m_ImagePanel.setOpaque(false);
			setOpaque(false);
		}
		
		if (m_ShowTitlePanel) {
			m_TitlePanel = new TitlePanel();
			m_TitlePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
				if(m_Parent==null) System.out.println("ImageControl:m_Parent is null");
				else if(m_Parent.m_App==null) System.out.println("ImageControl:m_Parent.m_App is null");
				else if(m_Parent.m_App.getMainFrame()==null) System.out.println("ImageControl:m_Parent.m_App.getMainFrame is null");
				else{
					if (!FadeBoxPanel.m_BlackMode) {
						// In the new look the title panel goes into the main frame's layered pane,
						// one layer below the palette layer, so it floats over the image. In black
						// mode, or when the new look is off, it is placed above the image in this
						// panel instead.
						m_Parent.m_App.getMainFrame().getLayeredPane().add(m_TitlePanel, JLayeredPane.PALETTE_LAYER.intValue() - 1);
					} else {
						add(m_TitlePanel, BorderLayout.NORTH);
					}
				}
			}
			else{
				add(m_TitlePanel, BorderLayout.NORTH);
			}
			m_TitlePanel.setVisible(false);
			// The title panel and its buttons start hidden and disabled until an image is shown.
			enableButtons(false);
		}
		
		add(m_ImagePanel, BorderLayout.CENTER);
		
		
		if (hasBorder){
			setBorder();
		}
		else{			
			setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 1));
		}
		
		
		addComponentListener(new ImageCtrlAdapter());
		
		if(!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
		// Shows or hides the overview dialog together with this control, e.g. when its tab
		// changes. This is only registered when the new look is off.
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
		
		
		// Without a title panel this control passes its clicks on to the parent frame's panels, so
		// they can respond to a click on the image.
		if(!showTitlePanel){
			// forward clicks to the listeners of the parent frame's panels
			m_ImagePanel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if(m_Parent!=null && m_Parent.m_MainPanel.getParent()!=null && m_Parent.m_MainPanel.getParent().getParent()!=null){
						for(MouseListener ML:m_Parent.m_MainPanel.getMouseListeners()){
							System.out.println("M1Listener:"+ML+":POINT:"+e.getPoint());
							// Converts the click into the coordinates of the main panel's
							// grandparent. The point is then moved up by 35 pixels before it is
							// handed to each listener.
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
		// This overrides the background set above, so the control is always black.
		m_ImagePanel.setBackground(Color.BLACK);
		setBackground(Color.BLACK);
		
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
			
		if(m_TitlePanel!=null){
			// Keeps the title panel as wide as this control, at the panel's preferred height, and
			// at this control's top left corner in layered pane coordinates. It is called on every
			// resize and move of the control, because the panel is not a child of this control.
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
	
	public void setBorder() {
		m_BorderColorBrighter = Color.LIGHT_GRAY;
		m_BorderColorDimmer = Color.DARK_GRAY;
		// Read-only images get a black bright border color. Selection overrides this with the
		// look-and-feel colors. The title panel background follows the bright color.
		if(m_ImageView!=null)
		if(m_ImageView.getCImage()!=null && m_ImageView.getCImage().isReadOnly()){
			m_BorderColorBrighter = Color.BLACK;
		}
		 if (m_ImageView!=null && m_ImageView.isSelected()) {
			 m_BorderColorBrighter = BORDER_COLOR;
			 m_BorderColorDimmer = LAFConstants.DARK_BLUE;
		 }
		
		// Removes the Swing border. The border is painted in paint() instead.
		setBorder(null);
		 if(m_TitlePanel!=null)
		 m_TitlePanel.setBackground(m_BorderColorBrighter);
	}
	
	
	
	@Override
	public void paint(Graphics g) {
		
		Graphics2D g2 = (Graphics2D) g;
		// In black mode the painting is clipped to the rounded box outline. The old clip is
		// restored on both early return paths, so later painting is not clipped.
		Shape clip = null;
		if (FadeBoxPanel.m_BlackMode) {
			clip = g2.getClip();
			Area area = new Area(clip);
			Area area2 = new Area(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), FadeBoxPanel.m_BoxBorderArc, FadeBoxPanel.m_BoxBorderArc));
			area.intersect(area2);
			g2.setClip(area);
		}
		super.paint(g);
		if (!m_ShowTitlePanel) {
			if (FadeBoxPanel.m_BlackMode) {
				g2.setClip(clip);
			}
			return;
		}
		
		// In black mode no border is drawn, only the clip is restored.
		if (FadeBoxPanel.m_BlackMode) {
			g2.setClip(clip);
			return;
		}
		
		Composite oldComposite = g2.getComposite();
		// The border gradient is drawn at 85% opacity and runs left to right from the brighter to
		// the dimmer border color.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		final Paint old = g2.getPaint();
		g2.setPaint(new GradientPaint(0.f, 0.f,	m_BorderColorBrighter, getWidth(), 0f, m_BorderColorDimmer));	
		g2.setStroke(new BasicStroke(4.f));
		g2.drawRoundRect(0, 0, getWidth(), getHeight(), 16, 16);
		g2.setPaint(old);
		g2.setComposite(oldComposite);
		
		
		
		Color c = LAFConstants.DARK_BLUE;
		g2.setPaint(new GradientPaint(0f, 0f, new Color(51, 104, 146), 0f, getHeight(), new Color(71, 127, 174)));
		g2.setStroke(new BasicStroke(4.f));
		// An outer frame is drawn 2 pixels outside the bounds, so only its inner half shows. It
		// uses a fixed vertical blue gradient and ignores the selection colors.
		g2.drawRoundRect(-2, -2, getWidth() + 4, getHeight() + 4, 18, 18);
	}
	
	
	public void actionModeChangePerformed(ActionStateChangeEvent evt) {
		int id = evt.getID();
		boolean ascending = evt.on();
		
		// Event id 1 that turns the action on switches the control to implant-adding mode with the
		// controller's current implant library. Any other event is ignored.
		if (id == 1) {
			if (ascending) {
				ImplantActionController source = (ImplantActionController) evt.getSource();
				setImplantAddingMode(source.getCurrentImplantLib());
			}
		}
		
	}

	
	public void modelChangePerformed(ModelChangeEvent evt) {
		// Only model change id 1 updates the implant, using the current implant of the source
		// control.
		if(evt.getID()==1)
			updateImplant(((ImplantControl) evt.getSource()).getCurrentImplant());
	}
	
	public UndoController getUndoController() {
		return m_UndoController;
	}
	
	
	private final class CalibrationListener extends DrawListener {

		private CalibrationListener() {
			super();
		}

		public void mouseReleased(MouseEvent e) {

			// A right button release or a double click ends calibration. It is added only when the
			// measured length is positive. Any other release goes on drawing the calibration line.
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

			// Clamps the lens size after each wheel step, to at most the smaller side of this
			// control and at least 80 pixels. The floor is applied last, so it wins when the
			// control is smaller than 80, e.g. a 60x200 control still gets 80. Each step changes
			// the size by scroll amount times rotation times 5, e.g. 3 * -1 * 5 = -15.
			int maxSize = Math.max(0, Math.min(getWidth(), getHeight()));
			m_SubImgSize += e.getScrollAmount() * e.getWheelRotation() * 5;
			int maxS = (int) (maxSize * (1.0));
			if (m_SubImgSize >= maxS) {
				m_SubImgSize = maxS;
			}
			if (m_SubImgSize < 80) {
				m_SubImgSize = 80;
			}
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

		public void mouseExited(MouseEvent e) {

			if (m_ImageView != null) {
				// -1 marks the pointer as outside the panel, so the repaint can leave out the
				// magnifier.
				m_X = m_Y = -1;
				repaintFrame(false);
			}
		}

		/**
		 * @param e
		 */
		public void mouseMoved(MouseEvent e) {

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

			if (SwingUtilities.isRightMouseButton(e) && e.getClickCount()==1) {
				// Right click steps the magnifier mode through 0..4 and wraps back to 0.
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

			// Does nothing unless a stack scroll bar exists and is enabled, e.g. for single
			// images.
			if (m_StackScrollBar == null || !m_StackScrollBar.isEnabled()) {
				return;
			}
			// Moves one slice per wheel event whatever the rotation size. The scroll bar clamps
			// the value to its own range, so there are no bounds checks here.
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
			
			// Zooming out sends 2 for the left button and 1 for the others, the reverse of
			// ZoomInListener. So the right button zooms the other way in each mode.
			int c = SwingUtilities.isLeftMouseButton(e) ? 2 : 1;
			// Repaints and flags a zoom change only when the view reports that the zoom factor
			// changed, e.g. not when it is already at a limit.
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
			
			// Zooming in sends 1 for the left button and 2 for the others, the reverse of
			// ZoomOutListener.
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
		
			// The button that shows the image-processing toolbar is enabled only while this
			// control is shorter than the toolbar. It is skipped until the toolbar height is
			// known.
			if (m_IpToolBarHeight > 0 && m_ButtonShowIpToolBar != null) {
				int h = getHeight();
				m_ButtonShowIpToolBar.setEnabled(h < m_IpToolBarHeight);
			}
			
			// A pending adjustment is accepted before the contents are resized, so it applies to
			// the old layout.
			acceptAdjustment();
			
			resizeContents();
			
			repaintFrame();
			
			frameMoved();
		}
		
		public void componentMoved(ComponentEvent e) {
			
			frameMoved();
		}
		
	}
	
}
