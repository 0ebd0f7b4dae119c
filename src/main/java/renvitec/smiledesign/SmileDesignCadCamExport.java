/*
 * Shows a copy of the project's teeth holder in a borderless, screen-sized window with a
 * transparent background that stays on top, plus a small always-on-top dialog with a transparency
 * slider and a lock toggle. create() turns a shared property flag on and then builds both windows
 * in createGUI(), which must run before any handler because the frames, the teeth holder copy and
 * its controller are all created there. Mouse input on the overlay component goes to the
 * TeethHolderController, and painting draws the teeth holder and then the controller. Slider
 * changes pass through onTransparency, and closing either window runs onCloseCadCamExport, which
 * disposes the main frame and turns the flag off.
 */
package renvitec.smiledesign;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.uikit.PanelFactory;

import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.ui.PanelFiFo;

import cyrerex.LAFConstants;

import ralradex.types.RxProperties;

import sellemex.tools.ImageView;

public class SmileDesignCadCamExport 
{
	/**
	 * Supplies the ImageControl and the project whose shell holds the original teeth holder that
	 * is read and copied in createGUI.
	 */
	private final SmileDesignUI m_UI;

	private ControllerPanel m_Controller;
	private TeethHolderPanel m_TeethHolderPanel;
	private MainFrame m_MainFrame;
	
	/**
	 * Pixel size of the default screen's current display mode; it fixes the overlay component's
	 * size and places the dialog at half the screen height.
	 */
	private final Dimension screenSize;
	private TeethHolder m_TeethHolder;
	private TeethHolderController m_TeethHolderController;
	
	// get latest transparency value from TeethHolder
	protected int m_Transparency = 100;
	/**
	 * Kept in a field so the slider's listener stays reachable; it is attached in
	 * createControllerPanel.
	 */
	private ChangeListener m_TransparencySliderListener;
	
	/**
	 * Updated only from the lock toggle's action: true after the toggle is switched to selected
	 * (unlocked), false after it is switched off.
	 */
	protected boolean m_EnableDrag         = false;

	private final ImageControl  imageControl; // view
	private final ImageView  imageView; // view
	/**
	 * Screen bounds of the image from the ImageView, read once in createGUI; the controller draws
	 * into these bounds, while the teeth holder draws into the panel's own bounds.
	 */
	private Rectangle        m_ViewBounds;
	
	public SmileDesignCadCamExport(SmileDesignUI model)
	{
		this.m_UI = model;
				
		//get display size
		GraphicsDevice gd = null;
		// Uses the default screen device, so a 1920x1080 display mode gives a screenSize of
		// 1920x1080.
		gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();		
		int width = gd.getDisplayMode().getWidth();
		int height = gd.getDisplayMode().getHeight();
		
	    System.out.println("SmileDesign CadCamExport framesize: " + width + "," + height);
	    
		imageControl	= this.m_UI.getImageControl();		
		imageView		= imageControl.getImageView();
	    
		screenSize = new Dimension(width, height);
		
		imageControl.getSize();
	}
	
	/**
	 * Order matters: the main frame must exist before the dialog, which uses it as its owner, and
	 * the holder copy must exist before the controller that wraps it.
	 */
	public void createGUI() 
	{
		// init main frame
		{
		    m_MainFrame = new MainFrame();		
			m_MainFrame.setLayout(null);
			// Centres the screen-sized frame; its location is read again below to place the teeth
			// holder.
			m_MainFrame.setLocationRelativeTo(null);
			m_MainFrame.getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);

			m_MainFrame.setExtendedState(JFrame.ICONIFIED);
			// Fixed to false, so the frame ends in the NORMAL state instead of maximized; the
			// frame has already sized itself to the screen.
			final boolean full = false;
			m_MainFrame.setExtendedState( full ? JFrame.MAXIMIZED_BOTH : JFrame.NORMAL);
		}
		
		// init controller
		{
			// ControllerPanel's constructor passes m_MainFrame as the dialog owner, so it has to
			// be created after the frame.
			m_Controller = new ControllerPanel();		
			m_Controller.setAlwaysOnTop(true);			
		}
		
		// init TeethHolderPanel
		{
			m_TeethHolderPanel = new TeethHolderPanel();
			m_TeethHolderPanel.setVisible(true);
			m_TeethHolderPanel.putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
			// Minimum, maximum and current size all match the screen; under the frame's null
			// layout, this explicit size is the only size the component gets.
			m_TeethHolderPanel.setSize(screenSize);
			m_TeethHolderPanel.setMinimumSize(screenSize);  
			m_TeethHolderPanel.setMaximumSize(screenSize);	
		}
				
		// Read from the project's teeth holder; it is applied to the copy and to the controller
		// only when it is positive.
		double caliberMm = m_UI.m_Project.getShell().getTeethHolder().getCaliber();

		// setup teethholder
		{
			m_TeethHolder = m_UI.m_Project.getShell().getTeethHolder().copy(); // create copy of teethholder
			// Configures the copy for display only: outlines, no annotations, no empty boxes and
			// no tooth editing.
			m_TeethHolder.setVisible(true);
			m_TeethHolder.setOutlineStyle(true);
			m_TeethHolder.setAnnotations(false);	
			m_TeethHolder.setShowEmptyBoxes(false);	
			m_TeethHolder.setToothEditEnabled(false);

			// center of the main frame
			Point point = m_MainFrame.getLocation(); 
			// Frame location plus half its size; a frame at (0,0) sized 1920x1080 puts the holder
			// at (960,540).
			point.x += (m_MainFrame.getWidth()/2); 
			point.y += (m_MainFrame.getHeight()/2);
			
			m_TeethHolder.setLocation(point);
			
			// clear smile area
			m_TeethHolder.setSmileArea(null);
			
			m_TeethHolder.m_forcemac = true;

			// apply caliber
			if (caliberMm > 0) {
				m_TeethHolder.setCaliber(caliberMm);
			}
		}
				
		// setup TeethHolder Controller
		{
			
			m_TeethHolderController = new TeethHolderController(m_TeethHolderPanel, m_TeethHolder);
						
			if (caliberMm > 0) {			
				m_TeethHolderController.setCaliber(caliberMm);
			}
						
			m_TeethHolderController.setCadCamMode();
			m_TeethHolder.setContoller(m_TeethHolderController);	
		}
	
		// calculate paint region in SwingCoordinates
		m_Transparency = m_TeethHolder.getTransparency();
		// Read after the transparency so both come from the freshly set up holder and view before
		// the dialog shows them.
		m_ViewBounds = imageView.getScreenImageSize(); 		
		
		// setup controller
		{
			// Left screen edge at half the height, for example y = 540 on a 1080-pixel screen.
			m_Controller.setLocation(0, (int)(screenSize.getHeight() / 2));
			m_Controller.setVisible(true);
			// The dialog was built while m_Transparency still held its default of 100. Setting the
			// slider here fires its listener when the value changes, which writes the same value
			// back through onTransparency.
			m_Controller.setTransparencyLabelValue(m_Transparency);
		}
		
		// add to MainFrame
		{
			// Under the null layout the panel keeps its default location (0,0) and the screen size
			// it was given, so it covers the whole frame.
			m_MainFrame.add(m_TeethHolderPanel);
			m_MainFrame.setVisible(true);	
			
			// enter CAD/CAM mode
			m_TeethHolderController.setCadCamMode();
		}
	
	}
	
	/**
	 * The property is set before any window exists; close() turns it off again.
	 */
	public void create() 
	{

		// sync with register
		RxProperties.setProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON, true);

		createGUI();
	}

	/**
	 * Stores the value so that unlocking the silhouette can restore it, applies it to the holder
	 * copy and repaints the frame with its child panel.
	 */
	protected void onTransparency(int v) 
	{
		m_Transparency = v;

		// set new transparency
		m_TeethHolder.setTransparency(v);
		
		m_MainFrame.repaint();
	}
		
	/**
	 * The null check covers a close request before createGUI has created the dialog.
	 */
	public void onCloseCadCamExport() 
	{
		
		if (m_Controller != null) {
			m_Controller.close();
		}
	}

	
	// ==================================================================================================
		
	final class ControllerPanel extends JDialog {
		private static final long serialVersionUID = 1L;
		final int CONTROLPANEL_WIDTH = 150;
		final int CONTROLPANEL_HEIGHT = 240;
		/**
		 * Fixed size of 150x240, used as current, minimum, maximum and preferred size.
		 */
		final Dimension DIM = new Dimension(CONTROLPANEL_WIDTH, CONTROLPANEL_HEIGHT);
		private final MouseAdapter m_ControlPanelMouseListener;
		private JPanel m_LabelPanel;
		private JLabel m_TransparencyValueLabel;
		private JSlider m_SliderTransparency;
		
		public ControllerPanel() {
			super(SmileDesignCadCamExport.this.m_MainFrame);
			// Created before createControllerPanel because that method attaches this listener to
			// the icon panel.
			m_ControlPanelMouseListener = createControlPanelMouseListener();
			
			setBackground(LAFConstants.BACKGROUND);
			// Keeps the title bar, whose close button triggers the windowClosing handler below.
			setUndecorated(false);
			setSize(DIM);
			setMaximumSize(DIM);
			setMinimumSize(DIM);
			setPreferredSize(DIM);
			add(createControllerPanel());
			setAlwaysOnTop(true);
			setResizable(false);
			setTitle("Romexis");
			
			// close export when the dialog is closed
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					onCloseCadCamExport();
				}
			});
		}

		 /**
		  * "%2d" pads to two characters, so 5 becomes " 5%" and 100 becomes "100%". Setting the
		  * slider also triggers its change listener when the value differs.
		  */
		 public void setTransparencyLabelValue(int value) {
				String result = String.format("%2d", value) + '%'; 
				m_TransparencyValueLabel.setText(result);
				m_SliderTransparency.setValue(value);
		    }
		
		public JPanel createControllerPanel()
		{
			// Transparency Slider
			// value: 0 .. 100 -> silhoutte .. teethholder is completely drawn
			m_SliderTransparency = new JSlider();
			m_SliderTransparency.setMaximum(100);
			m_SliderTransparency.setMinimum(0);
			m_SliderTransparency.setMajorTickSpacing(25);
			m_SliderTransparency.setMinorTickSpacing(5);
			// At construction time this is still the field default of 100, because createGUI
			// builds the dialog before reading the holder's transparency.
			m_SliderTransparency.setValue(m_Transparency);
			m_SliderTransparency.setBackground(LAFConstants.BACKGROUND);
			
			// A placeholder, replaced by setTransparencyLabelValue during createGUI.
			m_TransparencyValueLabel = new JLabel(" 0 %"); 
		    m_TransparencySliderListener = new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Deferred to the event queue; the slider value is read again when the task
					// runs, so it reflects the latest position rather than the one in the event.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							onTransparency(m_SliderTransparency.getValue());
					        String valueStr = String.format("%2d", m_SliderTransparency.getValue()) + '%'; 
							m_TransparencyValueLabel.setText(valueStr);
						}
					});
				}
				    	
	    	};
		    
	    	m_SliderTransparency.addChangeListener(m_TransparencySliderListener);
			
	    	// Lock/Unlock
		    final JToggleButton tbEdit = new JToggleButton();
		    // Starts selected, which shows the unlock icon; m_EnableDrag stays false until the
		    // first click.
		    tbEdit.setSelected(true);			
		    tbEdit.setIcon(ResImg.loadIcon("i_lockbar-short.png")); // default
		    tbEdit.setRolloverIcon(ResBase.loadIcon("i_lockbar_h-short.png")); // rollover
			tbEdit.setSelectedIcon(ResImg.loadIcon("i_unlockbar-short.png")); // selected
			tbEdit.setRolloverSelectedIcon(ResBase.loadIcon("i_unlockbar_h-short.png")); // rollover selected
			tbEdit.setToolTipText(ResImg.TIP_LOCK_SILHOUETTE);
			tbEdit.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			tbEdit.setOpaque(false);
		    tbEdit.addActionListener(new ActionListener() {												
					@Override
					public void actionPerformed(ActionEvent e) {
						// Unlocked restores the last slider transparency and turns on annotations
						// and controller selection. Locked drops the transparency to 0, which the
						// slider comment calls silhouette, and locks the controller.
						// m_Transparency is left unchanged, so unlocking brings the slider value
						// back.
						m_EnableDrag = tbEdit.isSelected();
						if (m_EnableDrag) {
							m_TeethHolder.setTransparency(m_Transparency);
							m_TeethHolder.setAnnotations(true);
							m_TeethHolderController.setSelected(true);
							m_TeethHolderController.setLocked(false);
						}
						else {
							m_TeethHolder.setTransparency(0);
							m_TeethHolder.setAnnotations(false);
							m_TeethHolderController.setSelected(false);	
							m_TeethHolderController.setLocked(true);			
						}
						m_MainFrame.repaint();
						m_TeethHolderPanel.repaint();
					}				
				});

		    	ImageIcon icon = ResImg.loadIcon("SmileDesign_favicon_96x96.png");
		    	JLabel label = new JLabel(icon);
		    	m_LabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		    	m_LabelPanel.setBackground(Color.WHITE);
		    	m_LabelPanel.setOpaque(true);
		    	m_LabelPanel.add(Box.createHorizontalGlue());
		    	m_LabelPanel.add(label);
		    	m_LabelPanel.add(Box.createHorizontalGlue());

		    	// the icon panel serves as drag handle for the dialog
		    	m_LabelPanel.addMouseListener(m_ControlPanelMouseListener);
		    	m_LabelPanel.addMouseMotionListener(m_ControlPanelMouseListener);
		    	
			// Row with the slider icon, the slider and its percentage label, padded by 5 pixels on
			// each side.
			JPanel marginPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);				
				marginPanel.setOpaque(false);
				marginPanel.add(Box.createHorizontalStrut(5));
				marginPanel.add(new JLabel(ResImg.loadIcon("remote-transparency-slider_1.png")));
				marginPanel.add(m_SliderTransparency);
				marginPanel.add(m_TransparencyValueLabel);
				marginPanel.add(Box.createHorizontalStrut(5));

			// Lock/Unlock Panel				
			JPanel lockPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);				
			lockPanel.setOpaque(false);
			lockPanel.add(Box.createHorizontalGlue());
			lockPanel.add(new JLabel(ResImg.loadIcon("i_unlock_silhuette.png")));
			lockPanel.add(tbEdit);
			lockPanel.add(new JLabel(ResImg.loadIcon("i_lock_silhuette.png")));
			lockPanel.add(Box.createHorizontalGlue());

			// Stacks the logo drag handle, the lock caption and toggle row, then the transparency
			// caption and slider row.
			final JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			mainPanel.setBackground(LAFConstants.BACKGROUND);
			mainPanel.add(m_LabelPanel);
			JPanel labelPanel1 = PanelFiFo.getLabelPanel(ResImg.L_LOCK_SILHOUETTE, true, CONTROLPANEL_WIDTH, false); 
			labelPanel1.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			mainPanel.add(labelPanel1);
			mainPanel.add(Box.createVerticalStrut(2));				
				mainPanel.add(lockPanel);					
			JPanel labelPanel2 = PanelFiFo.getLabelPanel(ResImg.L_TRANSPARENCY, true, CONTROLPANEL_WIDTH, false); 
			labelPanel2.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			mainPanel.add(labelPanel2);
			mainPanel.add(Box.createVerticalStrut(2));
				mainPanel.add(marginPanel);	

			return mainPanel;
		}
		
		// saved origin point (screen) and dialog location at drag start
		Point orig = null;
		Point loca = null;
		
		/**
		 * mouseMoved records the pointer's screen position and the dialog location while the
		 * pointer is over the icon panel, and mouseDragged moves the dialog by the pointer's
		 * offset from that point.
		 */
		public MouseAdapter createControlPanelMouseListener() {
			return new MouseAdapter() {

				@Override
				public void mouseMoved(MouseEvent e) {
					// Outside the icon panel, orig is cleared, so a following drag does not move
					// the dialog.
					if (m_LabelPanel.getBounds().contains(e.getPoint())) {
						Point pp = new Point(e.getPoint());
						SwingUtilities.convertPointToScreen(pp, ControllerPanel.this);
						orig = pp;
						loca = getLocation();
					} else {
						orig = null;
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					e.getSource();
					e.getPoint();
					Point p = new Point(e.getPoint());
					SwingUtilities.convertPointToScreen(p, ControllerPanel.this);
					Point drag = p;
					int dx = 0;
					int dy = 0;
					if (orig != null) {
						// Example: orig (100,50), drag (130,70) and loca (0,540) give mdx=-30 and
						// mdy=-20, so the dialog moves to (30,560).
						int mdx = orig.x - drag.x;
						int mdy = orig.y - drag.y;

						dx = loca.x - mdx;
						dy = loca.y - mdy;

						setLocation(dx, dy);
					}

				}

			};
		}

		/**
		 * Reached through onCloseCadCamExport when either window is closed; it disposes the
		 * overlay frame and turns the property flag off.
		 */
		public void close()
		{
			m_MainFrame.dispose();
			
			RxProperties.setProperty(RxProperties.KEY_B_SMILEDESIGN_CADCAM_EXPORT_ON, false);
		}
		
	}
	
	// ============================================================================================
	
	final class TeethHolderPanel extends JComponent { 
		private static final long serialVersionUID = 1L;
		private MouseAdapter m_MouseListener;
		
		int nLocX = 0;
		int nLocY = 0;
		
		public TeethHolderPanel() {
			createMouseListener();
		}	
		
		Point orig = null;
		Point loca = null;

		/**
		 * One adapter serves as both the button and the motion listener; every event goes to the
		 * controller in panel coordinates, followed by a repaint.
		 */
		private void createMouseListener()
		{
			m_MouseListener = new MouseAdapter() {			
				@Override
				public void mouseDragged(MouseEvent e) {	
					m_TeethHolderController.mouseDragged(e);
					TeethHolderPanel.this.repaint();
				}
		    	
				@Override
				public void mousePressed(MouseEvent e) {
					m_TeethHolderController.mousePressed(e);
					TeethHolderPanel.this.repaint();
				}		
		    	
				@Override
				public void mouseReleased(MouseEvent e) {
					m_TeethHolderController.mouseReleased(e);
					TeethHolderPanel.this.repaint();
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					m_TeethHolderController.mouseClicked(e);
					TeethHolderPanel.this.repaint();
				}
		    };
		    	        
		    addMouseListener(m_MouseListener);
		    addMouseMotionListener(m_MouseListener);		    
		}
	    
		@Override
		public void paintComponent(final Graphics g) {		  
		    super.paintComponent(g);
					   
		    final Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					
			// clear to a fully transparent background
			g2.setComposite(AlphaComposite.Clear);
			// Clear sets the pixels to fully transparent rather than painting a colour, so the
			// frame's transparent background shows through where nothing is drawn.
			g2.fillRect(0,0, getWidth(),getHeight());
			// Restored so the drawing that follows blends normally.
			g2.setComposite(AlphaComposite.SrcOver);
		    
			// Scale of 1, so the holder and the controller draw at screen pixel size.
			final double xpaintFactor = 1;
			
			// draw internal image data if found
			if (m_TeethHolder != null) {

				m_TeethHolder.draw(g2, getBounds(), xpaintFactor);
			
				// annotations & controller only if TeethHolder available
				if (m_TeethHolderController != null) {
					// Drawn after the holder so that its output lies on top.
					m_TeethHolderController.draw(g2, m_ViewBounds, xpaintFactor);
				}
			} 
		} 
	}

	// ============================================================================================

	final class MainFrame extends JFrame {
		private static final long serialVersionUID = 1L;

		/**
		 * Reads the default screen's display mode again so the frame covers the whole screen
		 * independently of the outer class.
		 */
		public MainFrame() {
			//get DisplayMode
			GraphicsDevice gd = null;
			gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			int width = gd.getDisplayMode().getWidth();
			int height = gd.getDisplayMode().getHeight();
			Dimension dim = new Dimension(width, height);
			
			setLayout(null);
			// Always on top and without decorations, so the overlay has no title bar and stays
			// above other windows.
			setAlwaysOnTop(true);
			setUndecorated(true);
			setBackground(new Color(0, 0, 0, 0)); // transparent background
			setSize(dim);
			setMinimumSize(dim);
			setMaximumSize(dim);
			setResizable(false);
			setLayout(null);
			
			// close export when the frame is closed
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent we) {
					// Same close path as the dialog, so closing the overlay also turns off the
					// property flag.
					onCloseCadCamExport();
				}
			});		
		}
	}
}
