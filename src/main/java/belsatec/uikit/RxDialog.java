package belsatec.uikit;

import java.awt.AWTException;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.text.JTextComponent;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.RxHelp;

import cyrerex.LAFConstants;
import cyrerex.RomexisLAFUtil;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;

/**
 * The Class RxDialog.
 */
public abstract class RxDialog extends JDialog {
	
	/** The Constant IDCANCEL. */
	public static final int IDCANCEL = 2;
	
	/** The Constant IDOTHER. */
	public static final int IDOTHER = 3;
	
	/** The Constant ROMEXIS_TITLE. */
	public static final String ROMEXIS_TITLE = "Taltalor Romexis";
	
	/** The Constant CLINIC_CARE_TITLE. */
	public static final String CLINIC_CARE_TITLE = "Taltalor Romexis Clinic Edition";
	
	/** The Constant VIEWER_TITLE. */
	public static final String VIEWER_TITLE = "Taltalor Romexis Viewer";
	
	/** The Constant CALIB_APP_TITLE. */
	public static final String CALIB_APP_TITLE = "Taltalor Device Tool";
	
	/** The Constant DEFAULT_TITLE. */
	public static final String DEFAULT_TITLE = ROMEXIS_TITLE;
	
	/** The Constant TITLEBAR_HEIGHT. */
	protected static final int TITLEBAR_HEIGHT = 30;
	
	/** The m help enabled. */
	private static boolean m_HelpEnabled = true;
	
	/** The m is dirty. */
	protected boolean m_bIsDirty = false;
	
	/** The m fields. */
	protected JComponent[] m_Fields = null;
	
	/** The m button ok. */
	protected JButton m_ButtonOK;
	
	/** The m button cancel. */
	protected JButton m_ButtonCancel;
	
	/** The m button help. */
	protected JButton m_ButtonHelp;
	
	/** The m help text. */
	private String m_HelpText;
	
	/** The m title. */
	private String m_Title;
	
	/** The m help panel. */
	private JPanel m_HelpPanel;
	
	/** The m help label. */
	private JLabel m_HelpLabel;
	
	/** The m title label. */
	protected JLabel m_TitleLabel;
	
	/** The m large title. */
	private boolean m_LargeTitle;
	
	/** The m is black. */
	private boolean m_IsBlack;
	
	/** The m focusable. */
	private boolean m_Focusable;
	
	/** The m transparency supported. */
	private boolean m_TransparencySupported;
	
	/** The m shape supported. */
	private boolean m_ShapeSupported;
	
	/** The m add title panel. */
	private boolean m_AddTitlePanel = true;
	
	/** The m screen background. */
	private BufferedImage m_ScreenBackground;
	
	/** The m outermost panel. */
	public JPanel m_OutermostPanel;
	
	/** The m title panel. */
	public JPanel m_TitlePanel;
	
	/** The m close button. */
	public JButton m_CloseButton;
	
	/** The m custom buttons. */
	private JComponent[] m_CustomButtons;
	
	/** The m close listener. */
	protected RxAdapter m_CloseListener;
	
	/** The m deviation panel. */
	public JPanel m_DeviationPanel;
	
	/** The m button panel. */
	protected JPanel m_ButtonPanel;
	
	/** The m transparency. */
	public float m_Transparency = 0.85F;
	
	/** The n loc x. */
	int nLocX = 0;
	
	/** The n loc y. */
	int nLocY = 0;
	
	/** The orig. */
	Point orig = null;
	
	/** The loca. */
	Point loca = null;

	/**
	 * Sets the focusable.
	 * By default all sub dialogs are focusable. To make them non-focusable, set this false.
	 * 
	 * @param flag the new focusable
	 */
	public void setFocusable(boolean flag) {
		m_Focusable = flag;
	}
	
	/**
	 * Inits the dlg.
	 *
	 * @param parent the parent
	 * @param title the title
	 */
	private void initDlg(Container parent, String title) {
		
		m_Focusable = true;
		
		m_Title = title;
		// Most constructors pass the shared static m_DialogTitle to the window, and the title
		// argument ends up only in m_Title and the in-dialog labels.
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		setLocationRelativeTo(parent);
		setResizable(false);
		m_CloseListener = new RxAdapter();
		addWindowListener(m_CloseListener);
		// IDCANCEL is 2, the same value as WindowConstants.DISPOSE_ON_CLOSE, so closing disposes
		// the window; RxAdapter also records IDCANCEL and calls onCancel.
		setDefaultCloseOperation(IDCANCEL);
		
		if (!m_IsBlack) {
			setUndecorated(false);
		}
		
		if (m_IsBlack) {
		
			getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
			// The black dialog starts non-focusable; focus is given back at the end of the
			// fade-in, or on show when there is no fade, and only when m_Focusable is still true.
			setFocusableWindowState(false);
			setUndecorated(true);
			setBackground(Color.BLACK);
			getContentPane().setBackground(Color.BLACK);
			// dragging the undecorated dialog moves it
			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// The press point and window position are recorded on every move inside the
					// panel, because dragging relies on them being captured before the button goes
					// down; outside the panel orig is cleared, so the drag is ignored.
					if (m_OutermostPanel.getBounds().contains(e.getPoint())) {
						Point p = new Point(e.getPoint());
						SwingUtilities.convertPointToScreen(p, m_OutermostPanel);
						orig = p;
						loca = RxDialog.this.getLocation();
					} else {
						orig = null;
					}

				}

				public void mouseDragged(MouseEvent e) {
					Point p = new Point(e.getPoint());
					SwingUtilities.convertPointToScreen(p, m_OutermostPanel);
					final Point curp = p;
					if(orig==null) {
						return;
					}
					SwingUtilities.invokeLater(new Runnable(){
						public void run() {
							// orig is checked again because a later mouseMoved outside the panel
							// may clear it before this queued task runs.
							if(orig!=null){
								// New location = start location minus the mouse movement. Example:
								// loca (100,100), orig (150,120), cursor now (170,125) gives
								// (120,105).
								nLocX = loca.x - (orig.x-curp.x);
								nLocY = loca.y - (orig.y-curp.y);
								RxDialog.this.setLocation(nLocX, nLocY);
							}
						}
					});
				}
			});
			// Both flags start false and become true only if the calls below succeed, so a
			// window that cannot be translucent or shaped falls back to the painted-background
			// path in m_OutermostPanel.paint and setVisible.
			m_ShapeSupported = false;
			m_TransparencySupported = false;
			try {
				// Opacity is set to 0 first so the window stays invisible until the componentShown
				// listener fades it in; m_TransparencySupported is set only after this call
				// returns without throwing.
				setOpacity(0f);
				 m_TransparencySupported = true;
				 
					// The window may still have zero size here, so this first shape can be empty;
					// the componentResized listener reapplies the 15x15 rounded shape once the
					// real size is known.
					RoundRectangle2D.Float shape = new RoundRectangle2D.Float( 0, 0, getWidth(), getHeight(), 15, 15 );
	                setShape(shape);
	                 m_ShapeSupported = true;
			} catch (Throwable e) {
				// no translucent or shaped windows here.
			}
			
			
			if (m_ShapeSupported) {
				addComponentListener(new ComponentAdapter() {
				     public void componentResized(ComponentEvent e) {
				    	 Method None = null;
				    	 Shape shape = new RoundRectangle2D.Float( 0, 0, getWidth(), getHeight(), 15, 15 );
				         try {
				 			RxDialog.this.setShape(shape);
				         } catch (Throwable e2) {
				        	 // No shaped windows here.
				         }
				     }
				 });
			}
			
			if (m_TransparencySupported) {
				addComponentListener(new ComponentAdapter() {
				     public void componentShown(ComponentEvent e) {
				         try {
				            // Fades in from 0.1 in steps of 0.15 (0.1, 0.25, 0.4, ...), 10 ms
				            // apart, while the value stays at or below m_Transparency; with the
				            // default 0.85 that is at most six steps. This runs on the event
				            // thread, so the dialog does not repaint in between.
				            for (float i=.1f;i<= RxDialog.this.m_Transparency; i+=.15f)
				            {
				                RxDialog.this.setTransparency(i);
				                Thread.sleep(10);
				            }
				            // The stepped loop never lands exactly on 1.0, so a fully opaque
				            // target is set explicitly.
				            if ( RxDialog.this.m_Transparency == 1.0)
				                RxDialog.this.setTransparency(1.0f);
				            
				            if (m_Focusable) {
				            	setFocusableWindowState(true);
				            }
				         } catch(Exception ex){}
				     }
				 });
			}
			
			
			// Without real window shape or opacity, the captured screen image is drawn behind the
			// dialog, and it must be redrawn at the new offset whenever the dialog moves.
			if (!m_TransparencySupported || !m_ShapeSupported) {
				addComponentListener(new ComponentAdapter() {
					public void componentMoved(ComponentEvent e) {
						repaint();
					}
				});
			}
			
			m_OutermostPanel = new JPanel() {
				public void paint(Graphics g) {
					
					Graphics2D g2 = (Graphics2D)g;
					
					int w = 0;
					int h = 0;
					Point p = null;
					// Draws the part of the captured screen that lies under the dialog, taken at
					// its current screen location, so the rounded corners appear to show the
					// desktop behind.
					if((!m_ShapeSupported || !m_TransparencySupported) && m_ScreenBackground != null) {
						// paint the captured screen behind the dialog
						w = RxDialog.this.getWidth();
						h = RxDialog.this.getHeight();
						p = RxDialog.this.getLocationOnScreen();
						g.drawImage(m_ScreenBackground, 0, 0, w, h, p.x, p.y, p.x + w, p.y + h, null);
					}

					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g.setColor(new Color(25,25,40));
					g.fillRoundRect(0, 0, getWidth(), getHeight(), 16, 16);

					this.paintBorder(g);
					this.paintChildren(g);
					
					// Without window opacity, translucency is faked by drawing the captured screen
					// again at 15% alpha over the dialog. w, h and p are set only when the first
					// block ran; both blocks need m_ScreenBackground and no transparency support.
					if (!m_TransparencySupported) {
						if (m_ScreenBackground != null && m_Transparency!= 1.0) {
							Composite comp = ((Graphics2D) g).getComposite();
							Shape savedclip = g2.getClip();
							g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.15f));
							g2.setClip(new RoundRectangle2D.Float( 0, 0, RxDialog.this.getWidth(), RxDialog.this.getHeight(), 19, 19));
							g.drawImage(m_ScreenBackground, 0, 0, w, h, p.x, p.y, p.x + w, p.y + h, null);
							g2.setClip(savedclip);
					        ((Graphics2D) g).setComposite(comp);
						}
					}
				}
			};
			
			m_OutermostPanel.setLayout(new BoxLayout(m_OutermostPanel, BoxLayout.Y_AXIS));
			m_OutermostPanel.setAlignmentX(LEFT_ALIGNMENT);
			m_OutermostPanel.setAlignmentY(TOP_ALIGNMENT);
			m_OutermostPanel.setOpaque(true);
			getContentPane().add(m_OutermostPanel);
			
			Color ballPanelColor = new Color(25,25,40);
			m_OutermostPanel.setBackground(ballPanelColor);
			m_OutermostPanel.setBorder(RoundedBorder.createRoundedBorder(16, 1.0f, new Color(155,155,170)));
		} 
		

		if (m_IsBlack && m_AddTitlePanel) {
			m_TitlePanel = new JPanel() {
				public void paintComponent(Graphics g) {
					((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					Color titlePanelColor = new Color(15,15,30);
					g.setColor(titlePanelColor);
					// The height goes 30 pixels past the panel's bottom so only the top corners
					// are drawn rounded; the clip hides the rounded lower edge.
					g.fillRoundRect(1, 1, m_TitlePanel.getWidth() - 2, m_TitlePanel.getHeight() + 30, 16, 16);

					super.paintComponent(g);
				}
			};
			Color lineColor = new Color(59,59,74);
			m_TitlePanel.setLayout(new BoxLayout(m_TitlePanel, BoxLayout.X_AXIS));
			m_TitlePanel.setAlignmentX(LEFT_ALIGNMENT);
			m_TitlePanel.setAlignmentY(TOP_ALIGNMENT);
			m_TitlePanel.setBackground(Color.BLACK);
			m_TitlePanel.setOpaque(false);
			
			m_TitlePanel.add(Box.createHorizontalGlue());
        	Border emptyBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
        	MatteBorder matteBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, lineColor);
        	m_TitlePanel.setBorder(BorderFactory.createCompoundBorder(matteBorder, emptyBorder));
        	
			JLabel titleLabel = new JLabel(title);
			Font font = RomexisLookAndFeel.getFont();
			int style = Font.BOLD;
			titleLabel.setFont(font.deriveFont(style));
			titleLabel.setOpaque(false);
			titleLabel.setForeground(Color.LIGHT_GRAY);
			m_TitlePanel.add(titleLabel);
			
			m_TitlePanel.add(Box.createHorizontalGlue());
					

			Icon img = ResImg.loadIcon("i_image_close_16.png");
			m_CloseButton = new JButton(img);
			m_CloseButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			m_CloseButton.setRolloverIcon(ResImg.loadIcon("i_image_close_16_h.png"));
			m_CloseButton.setRolloverSelectedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
			m_CloseButton.setSelectedIcon(ResImg.loadIcon("i_image_close_16_s.png"));
			m_CloseButton.setPressedIcon(ResImg.loadIcon("i_image_close_16_s.png"));

			m_CloseButton.setOpaque(false);

			Dimension size = new Dimension(img.getIconWidth(), img.getIconHeight());
			m_CloseButton.setMinimumSize(size);
			m_CloseButton.setPreferredSize(size);
			m_CloseButton.setMaximumSize(size);
			m_CloseButton.setSize(size);
			m_CloseButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					onCancel();
				}
			});
			m_TitlePanel.add(m_CloseButton);				
			
			m_OutermostPanel.add(m_TitlePanel);
		}
		
		
		if (m_IsBlack) {
			JPanel helpPanel = new JPanel();
			helpPanel.setAlignmentX(LEFT_ALIGNMENT);
			helpPanel.setAlignmentY(TOP_ALIGNMENT);
			helpPanel.setLayout(new BoxLayout(helpPanel, BoxLayout.X_AXIS));


			helpPanel.setOpaque(false);
			helpPanel.setBorder(BorderFactory.createEmptyBorder(8,8,2,8));
		
			m_HelpLabel = new JLabel();
			
			m_OutermostPanel.add(helpPanel);
			
			helpPanel.add(m_HelpLabel);
			PanelFactory.setDockedLookAndFeel(m_HelpLabel);
			if (m_HelpText != null) {
				m_HelpLabel.setText(m_HelpText);
			}
			else {
				helpPanel.setVisible(false);
			}
			
			m_HelpPanel = helpPanel;
		}
	}
	
	private void initDlg(Container parent) {

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		setLocationRelativeTo(parent);
		setResizable(false);
		m_CloseListener = new RxAdapter();
		addWindowListener(m_CloseListener);
		// This form is undecorated and closing does nothing by default; content goes into
		// m_DeviationPanel on a transparent content pane.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
		setFocusableWindowState(false);
		setUndecorated(true);
	
		JPanel pain = (JPanel) getContentPane();
		pain.setOpaque(false);
		
		m_DeviationPanel = new JPanel();
		m_DeviationPanel.setLayout(new BoxLayout(m_DeviationPanel, BoxLayout.Y_AXIS));
		m_DeviationPanel.setAlignmentX(LEFT_ALIGNMENT);
		m_DeviationPanel.setAlignmentY(TOP_ALIGNMENT);
		
		pain.add(m_DeviationPanel);
		
	}

	public void setTransparency(float transparency)
    {
		try { 
		setOpacity(transparency);
		} catch (Exception ex) {}
    }
	
	/**
	 * The Class RxAdapter.
	 */
	public class RxAdapter extends WindowAdapter {
		
		RxAdapter() {
		}
		
		/*
		 * (non-Javadoc)
		 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
		 */
		public void windowClosing(WindowEvent e) {
			// A window close counts as cancel, the same as the Cancel button and the black
			// title-bar close button.
			m_ReturnValue = IDCANCEL;
			onCancel();
		}
	}
	
	/**
	 * Instantiates a new rx dialog.
	 */
	public RxDialog() {
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 */
	public RxDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		m_LargeTitle = false;
		initDlg(parent, title);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 */
	public RxDialog(Dialog parent, String title, boolean modal) {
		super(parent, title, modal);
		m_LargeTitle = false;
		initDlg(parent, title);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 * @param largetitle the largetitle
	 */
	public RxDialog(Frame parent, String title, boolean modal, boolean largetitle) {
		super(parent, m_DialogTitle, modal);
		m_LargeTitle = largetitle;
		initDlg(parent, title);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 * @param largetitle the largetitle
	 * @param isBlack the is black
	 */
	public RxDialog(Frame parent, String title, boolean modal, boolean largetitle, boolean isBlack) {
		super(parent, m_DialogTitle, modal);
		m_LargeTitle = largetitle;
		m_IsBlack = isBlack;
		initDlg(parent, title);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 * @param largetitle the largetitle
	 * @param isBlack the is black
	 */
	public RxDialog(Window parent, String title, boolean modal, boolean largetitle, boolean isBlack) {
		// A boolean modal flag maps to application-wide modality, or to modeless when false.
		super(parent, m_DialogTitle, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		m_LargeTitle = largetitle;
		m_IsBlack = isBlack;
		initDlg(parent, title);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param modal the modal
	 * @param isBlack the is black
	 * @param addTitlePanel the add title panel
	 */
	public RxDialog(Frame parent, boolean modal, boolean isBlack, boolean addTitlePanel) {
		super(parent, m_DialogTitle, modal);
		m_IsBlack = isBlack;
		m_AddTitlePanel = addTitlePanel;
		// No title is given here, so the black title label is created with null text.
		initDlg(parent, null);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 * @param largetitle the largetitle
	 */
	public RxDialog(Dialog parent, String title, boolean modal, boolean largetitle) {
		super(parent, m_DialogTitle, modal);
		m_LargeTitle = largetitle;
		initDlg(parent, title);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modal the modal
	 * @param largetitle the largetitle
	 * @param isBlack the is black
	 */
	public RxDialog(Dialog parent, String title, boolean modal, boolean largetitle, boolean isBlack) {
		super(parent, m_DialogTitle, modal);
		m_LargeTitle = largetitle;
		m_IsBlack = isBlack;
		initDlg(parent, title);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param modal the modal
	 * @param flag the flag
	 */
	public RxDialog(Frame parent, boolean modal, boolean flag) {
		super(parent, m_DialogTitle, modal);
		initDlg(parent);
	}
	
	/**
	 * Instantiates a new rx dialog.
	 *
	 * @param parent the parent
	 * @param title the title
	 * @param modality the modality
	 * @param largetitle the largetitle
	 */
	public RxDialog(Window parent, String title, boolean modality, boolean largetitle) {
		super(parent, DEFAULT_TITLE, modality ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		m_LargeTitle = largetitle;
		initDlg(parent, title);
	}

	/** The m dialog title. */
	public static String m_DialogTitle = ROMEXIS_TITLE;
	
	/**
	 * Sets the dialog title to romexis.
	 */
	public static void setDialogTitleToRomexis() {
		m_DialogTitle = ROMEXIS_TITLE;
	}
	
	/**
	 * Sets the dialog title to clinic care.
	 */
	public static void setDialogTitleToClinicCare() {
		m_DialogTitle = CLINIC_CARE_TITLE;
	}

	/**
	 * Sets the dialog title to calib app.
	 */
	public static void setDialogTitleToCalibApp(){
		m_DialogTitle = CALIB_APP_TITLE;
	}
	
	/**
	 * Sets the dialog title to viewer.
	 */
	public static void setDialogTitleToViewer() {
		m_DialogTitle = VIEWER_TITLE;
	}

	/**
	 * Sets the help enabled.
	 *
	 * @param enabled the new help enabled
	 */
	public static void setHelpEnabled(boolean enabled) {
		m_HelpEnabled = enabled;
	}

	/**
	 * Sets the dialog title.
	 *
	 * @param dialogTitle the new dialog title
	 */
	public void setDialogTitle(String dialogTitle) {
		// m_DialogTitle is static, so this also changes the window title used by every dialog
		// constructed afterwards.
		m_DialogTitle = dialogTitle;
		super.setTitle(m_DialogTitle);
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.Dialog#setTitle(java.lang.String)
	 */
	public void setTitle(String title) {
		// Once the large-title label exists, the window title stays at the shared product title
		// and the given text goes only to the label.
		if (m_TitleLabel != null){
			super.setTitle(m_DialogTitle);
		} else {
			super.setTitle(title);
		}
		m_Title = title;
		if (m_TitleLabel != null) {
			m_TitleLabel.setText(m_Title);
		}
	}

	/**
	 * Sets the body title.
	 *
	 * @param title the new body title
	 */
	public void setBodyTitle(String title) {
		m_Title = title;
		if (m_TitleLabel != null) {
			m_TitleLabel.setText(m_Title);
		}
	}
	
	/** The Constant IDOK. */
	public static final int IDOK = 0;
	
	/** The m return value. */
	protected int m_ReturnValue = IDOK;
	
	/**
	 * Disable close.
	 */
	public void disableClose() {
		
		// Removing the listener and doing nothing on close means the window X neither disposes nor
		// changes m_ReturnValue. enableClose reverses both steps.
		removeWindowListener(m_CloseListener);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	
	/**
	 * Enable close.
	 */
	public void enableClose() {
		
		addWindowListener(m_CloseListener);
		setDefaultCloseOperation(IDCANCEL);
	}
	
	/**
	 * Gets the return value.
	 *
	 * @return the return value
	 */
	final public int getReturnValue() {
		return m_ReturnValue;
	}

	/**
	 * Sets the help text.
	 *
	 * @param helpText the new help text
	 */
	public void setHelpText(String helpText) {
		m_HelpText = helpText;
		if (m_HelpLabel != null) {
			// In the black layout the help panel starts hidden when there is no text; it is shown
			// on the first non-null text and never hidden again here.
			if (helpText != null && m_HelpPanel != null) {
				m_HelpPanel.setVisible(true);
			}
			m_HelpLabel.setText(m_HelpText);
		}
	}

	/**
	 * Resize with owner.
	 *
	 * @param owner the owner
	 * @param left the left
	 * @param right the right
	 * @return the rectangle
	 */
	final public Rectangle resizeWithOwner(Frame owner, int left, int right) {
	
		// left and right act as minimum width and height. Example: owner 800x600 with insets of 4
		// on each side: grow(-13,-13) gives 774x574; left=1000 adds 226, split as 113 per side,
		// giving width 1000.
		Rectangle rc = new Rectangle(owner.getBounds());
		Insets insets = getInsets();
		int minFrameMarginX = 5;
		int minFrameMarginY = 5;
		
		rc.grow(-(insets.left + insets.right + minFrameMarginX), 
						-(insets.top + insets.bottom + minFrameMarginY));
		
		int deltaX = left - rc.width;
		if (deltaX < 0) deltaX = 0;
		int deltaY = right - rc.height;
		if (deltaY < 0) deltaY = 0;
		if (deltaX > 0 || deltaY > 0)
			rc.grow(deltaX/2, deltaY/2);
		
		setBounds(rc);
		// The computed size is kept and the position is then centred on the owner, so only the
		// width and height of rc carry over.
		setLocationRelativeTo(owner);
		
		return new Rectangle(rc);
	}
	
	/**
	 * Resize dlg.
	 *
	 * @param parent the parent
	 * @param width the width
	 * @param height the height
	 */
	final public void resizeDlg(Component parent, int width, int height) {
	
		Rectangle rc = new Rectangle(getBounds());
		rc.width = width;
		rc.height = height;
		setBounds(rc);
   		if (parent != null) 
   			setLocationRelativeTo(parent);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Base services
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Checks if is dirty.
	 *
	 * @return true, if is dirty
	 */
	public boolean isDirty() {
		if (m_Fields != null) {
			// The dirty flag is sticky: once any RxTextField reports dirty, or a subclass sets it,
			// later calls return true without checking the fields again. Entries that are null or
			// not RxTextField are skipped.
			for (int i=0; i<m_Fields.length && !m_bIsDirty; i++) {
				if (m_Fields[i] != null && 
					m_Fields[i] instanceof RxTextField &&
					((RxTextField)m_Fields[i]).isDirty())
					m_bIsDirty = true;
			}
		}
		return m_bIsDirty;
	}

	/**
	 * Clear fields.
	 */
	public void clearFields() {
		if (m_Fields != null) {
			for (int i=0; i<m_Fields.length; i++) {
				if (m_Fields[i] != null) {
					if (m_Fields[i] instanceof JTextComponent)
						((JTextComponent)m_Fields[i]).setText("");
					else if (m_Fields[i] instanceof JComboBox)
						((JComboBox)m_Fields[i]).setSelectedIndex(-1);
					else if (m_Fields[i] instanceof DateComboBox)
						((DateComboBox)m_Fields[i]).setDateInt(0);
				}
			}
		}
	}

	/**
	 * Sets the visible.
	 *
	 * @param b the new visible
	 */
	public void setVisible(boolean b) {
		
		// The screen is captured only once per dialog, before its first show, and only when the
		// painted fallback is needed. Later shows reuse that image even if the desktop has
		// changed.
		if (m_IsBlack && (!m_TransparencySupported || !m_ShapeSupported) && m_ScreenBackground == null) {
			Robot robot = null;
			try {
				m_ScreenBackground = new Robot().createScreenCapture(new Rectangle(UITools.getScreenSize(this)));
			} catch (AWTException e1) {
			}
		} else if (m_IsBlack) {
			// With real opacity the window is made invisible before showing, so the componentShown
			// fade starts from nothing.
			setTransparency(0);
		}
		
		if (m_IsBlack && !m_TransparencySupported && m_Focusable) {
			setFocusableWindowState(true);
		}
		
		super.setVisible(b);
	}

	/**
	 * On ok.
	 */
	protected abstract void onOK();

	/**
	 * Gets the help code.
	 *
	 * @return the help code
	 */
	protected abstract int getHelpCode();

	/**
	 * On cancel.
	 */
	protected void onCancel() {
		
		m_ReturnValue = IDCANCEL;
		// Subclasses that override onCancel must set the return value and dispose themselves, or
		// the dialog stays open.
		dispose();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// OK - Cancel
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Adds the ok cancel panel.
	 *
	 * @return the j panel
	 */
	final protected JPanel addOkCancelPanel() {
		
		return addOkCancelPanel(m_IsBlack ? m_OutermostPanel :getContentPane());
	}

	/**
	 * Adds the custom buttons panel.
	 *
	 * @param customButtons the custom buttons
	 * @return the j panel
	 */
	final protected JPanel addCustomButtonsPanel(JButton[] customButtons) {
		m_CustomButtons = customButtons;
		return addOkCancelPanel(m_IsBlack? m_OutermostPanel :getContentPane());
	}
	
	/**
	 * Adds the ok cancel panel.
	 *
	 * @param parent the parent
	 * @return the j panel
	 */
	final protected JPanel addOkCancelPanel(Container parent) {

		JPanel okCancelPanel = createOkCancelPanel();
		return addPanel(okCancelPanel, parent);
	}

	/**
	 * Adds the ok panel.
	 *
	 * @param parent the parent
	 * @return the j panel
	 */
	final protected JPanel addOkPanel(Container parent) {

		JPanel okPanel = createOkPanel();
		return addPanel(okPanel, parent);
	}

	/**
	 * Adds the panel.
	 *
	 * @param panel the panel
	 * @param parent the parent
	 * @return the j panel
	 */
	final protected JPanel addPanel(JPanel panel, Container parent) {

		if (!m_LargeTitle) {
			parent.add(panel);
		} else {

			parent.add(createNewLookOkCancelPanel(panel, parent));

		}
		return panel;
	}

	/**
	 * Creates the new look ok cancel panel.
	 *
	 * @param panel the panel
	 * @param parent the parent
	 * @return the j panel
	 */
	protected JPanel createNewLookOkCancelPanel(JPanel panel, Container parent) {
		/* Bottom part */

		panel.setBackground(LAFConstants.DIALOG_BOT);

		JPanel paddingPanel = new JPanel();

		JLabel b_left = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
		JLabel b_bot = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);
		JLabel b_right = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_BOT);

		paddingPanel.setLayout(new BorderLayout());

		JPanel paddingHelperPanel = new JPanel();
		paddingHelperPanel.setBackground(LAFConstants.DIALOG_BOT);
		paddingHelperPanel.setLayout(new BoxLayout(paddingHelperPanel,
				BoxLayout.X_AXIS));
		paddingHelperPanel.add(b_left);
		paddingHelperPanel.add(panel);
		paddingHelperPanel.add(b_right);

		paddingPanel.add(paddingHelperPanel, BorderLayout.CENTER);

		paddingPanel.add(b_bot, BorderLayout.SOUTH);

		paddingPanel.setBackground(LAFConstants.DIALOG_BOT);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.setBackground(LAFConstants.DIALOG_BOT);
		bottomPanel.add(RomexisLAFUtil.createSeparatorBar(5), BorderLayout.NORTH);
		bottomPanel.add(paddingPanel, BorderLayout.CENTER);

		bottomPanel.setAlignmentX(LEFT_ALIGNMENT);
		bottomPanel.setAlignmentY(TOP_ALIGNMENT);

		/* Top part */

		// next we create middlePanel from the current content of the parent
		JPanel middlePanel = new JPanel();
		middlePanel.setLayout(new BoxLayout(middlePanel, BoxLayout.Y_AXIS));

		// The count is read before the loop and index 0 is always removed, so every existing child
		// of parent moves into middlePanel in its original order. The button panel is not yet in
		// parent at this point, so it is not moved.
		int comps = parent.getComponentCount();
		for (int i = 0; i < comps; i++) {
			Component next = parent.getComponent(0);
			parent.remove(next);

			middlePanel.add(next);

		}
		middlePanel.doLayout();

		// create topLeftPan for filling in left side cells
		JPanel topLeftPan = new JPanel(new BorderLayout());

		JLabel t_top = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
		JLabel t_right = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
		JLabel t_bot = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);
		JLabel t_left = RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP);

		topLeftPan.add(t_top, BorderLayout.NORTH);
		topLeftPan.add(t_right, BorderLayout.EAST);
		topLeftPan.add(t_bot, BorderLayout.SOUTH);
		topLeftPan.add(t_left, BorderLayout.WEST);

		JPanel topRightPanel = new JPanel(new BorderLayout());

		// Re-creating m_TitleLabel here lets setTitle and setBodyTitle update it afterwards. The
		// help label is replaced too, and the help text is shown only if it was set before this
		// call.
		m_TitleLabel = new JLabel(m_Title);
		Font font = m_TitleLabel.getFont();
		float fontSize = font.getSize();

		m_TitleLabel.setFont(font.deriveFont((float) (fontSize * 1.5)));
		m_TitleLabel.setForeground(new Color(55, 100, 130));

		JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.Y_AXIS));
		titlePanel.add(m_TitleLabel);
		titlePanel.add(RomexisLAFUtil.createFiller(16, 16, LAFConstants.DIALOG_TOP),
				BorderLayout.CENTER);

		// create help text label

		m_HelpLabel = new JLabel();

		if (m_HelpText != null) {
			m_HelpLabel.setText(m_HelpText);
			titlePanel.add(m_HelpLabel);
			t_bot = RomexisLAFUtil.createFiller(8, 8, LAFConstants.DIALOG_TOP);
			titlePanel.add(t_bot);
		}

		// next we create another panel for mid-column, to get some free space
		// left of middlePanel
		JPanel midColumnPanel = new JPanel(new BorderLayout());

		t_left = RomexisLAFUtil.createFiller(8, 8, LAFConstants.DIALOG_TOP);
		midColumnPanel.add(t_left, BorderLayout.WEST);
		midColumnPanel.add(middlePanel, BorderLayout.CENTER);

		topRightPanel.add(titlePanel, BorderLayout.NORTH);
		topRightPanel.add(midColumnPanel, BorderLayout.CENTER);

		topLeftPan.add(topRightPanel, BorderLayout.CENTER);

		JPanel dialogPanel = new JPanel(new BorderLayout());
		dialogPanel.add(topLeftPan, BorderLayout.CENTER);
		dialogPanel.add(bottomPanel, BorderLayout.SOUTH);

		return dialogPanel;
	}
	
	/**
	 * Creates the vertical ok cancel panel.
	 *
	 * @return the j panel
	 */
	final protected JPanel createVerticalOkCancelPanel() {

		createOkCancelButtons();
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		panel.add(m_ButtonOK);
		panel.add(PanelFactory.createFillerY());
		panel.add(m_ButtonCancel);
		return panel;
	}

	/**
	 * Creates the ok cancel panel.
	 *
	 * @return the j panel
	 */
	protected JPanel createOkCancelPanel() {

		JComponent comps[] = createOkCancelButtons();

		LayoutTools.checkMinWidth(comps);
		JPanel panel;
		// The help button row is used only when help is globally enabled and the subclass gives a
		// non-zero help code; the button itself is hidden when that code has no configured help.
		if (m_HelpEnabled && getHelpCode() != 0) {
			panel = createButtonPanelWithHelp(comps);
		} else {
			panel = PanelFactory.createButtonPanel(comps);
			if (m_LargeTitle) {

				// The button panel's last component is dropped and glue is put first, which
				// right-aligns the buttons. This assumes PanelFactory.createButtonPanel puts
				// removable filler last.
				panel.remove(panel.getComponentCount() - 1);
				panel.add(Box.createHorizontalGlue(), 0);
			}
		}
		
		m_ButtonPanel = panel;
		
		if (m_IsBlack) {
			PanelFactory.setDockedLookAndFeel(panel);
			
			for (int i=0; i < comps.length; i++) {
				PanelFactory.createRoundShadedBorder(comps[i]);
				comps[i].putClientProperty("CYREREX_PLAIN_BUTTON", true);
			}
			
			// The same right-align step runs for black dialogs. It is skipped when m_LargeTitle
			// holds, since that layout has no trailing filler left to remove.
			if (!m_LargeTitle) {
				panel.remove(panel.getComponentCount() - 1);
				panel.add(Box.createHorizontalGlue(), 0);
			}
		}
		return panel;
	}

	/**
	 * Creates the button panel with help.
	 *
	 * @param comps the comps
	 * @return the j panel
	 */
	protected JPanel createButtonPanelWithHelp(JComponent[] comps) {
		
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		Dimension sm = new Dimension(2, 0);
		Dimension big = new Dimension(12, 0);
		
		LayoutTools.makeSameSize(comps, (short) 4);

		m_ButtonHelp = createHelpButton();
		boolean bHelpConfigured = RxHelp.isHelpCodeConfigured(getHelpCode());
		m_ButtonHelp.setVisible(bHelpConfigured);
		
		panel.add(m_ButtonHelp);
		panel.add(Box.createHorizontalGlue());

		for (int i=0; i<comps.length; i++) {
			if (comps[i] != null) {
				panel.add(comps[i]);
				comps[i].setAlignmentX(Component.LEFT_ALIGNMENT);

				// A null entry is a group separator that becomes a 12-pixel gap. Real buttons are
				// followed by a 2-pixel gap, except the last.
				if (i<comps.length-1)
					panel.add(Box.createRigidArea(sm));
			} else
				panel.add(Box.createRigidArea(big));
		}

		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// add some space to the end
		if (!m_LargeTitle) {
			panel.add(Box.createHorizontalGlue());
		}
		
		return panel;
	}

	/**
	 * Creates the ok panel.
	 *
	 * @return the j panel
	 */
	final protected JPanel createOkPanel() {
		
		JComponent comps[] = createOkButton();
		LayoutTools.checkMinWidth(comps);
		return PanelFactory.createButtonPanel(comps);
	}

	/**
	 * Creates the ok button.
	 *
	 * @return the j component[]
	 */
	protected JComponent[] createOkButton() {
		AbstractAction actionOK = new AbstractAction(RxText.L_OK) {
			public void actionPerformed(ActionEvent evt) {
				// OK resets the return value to IDOK before onOK, so an earlier cancel value does
				// not remain.
				m_ReturnValue = IDOK;
				onOK();
			}
		};

		m_ButtonOK = new JButton(actionOK);
		return new JComponent[] { m_ButtonOK };
	}

	/**
	 * Creates the help button.
	 *
	 * @return the j button
	 */
	protected JButton createHelpButton() {

		Icon ico = ResBase.loadIcon("i_help_small16.png");
		JButton button = new JButton(ico);
		ActionListener onHelpProc = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RxHelp.launchHelp(getHelpCode());
			}
		};
		button.addActionListener(onHelpProc);
		return button;
	}
	
	/**
	 * Creates the ok cancel buttons.
	 *
	 * @return the j component[]
	 */
	protected JComponent[] createOkCancelButtons() {

		// This also sets m_ButtonOK, which is used below; its returned array is not needed.
		createOkButton();
		AbstractAction actionC = new AbstractAction(RxText.L_CANCEL) {
			public void actionPerformed(ActionEvent evt) {
				m_ReturnValue = IDCANCEL;
				onCancel();
			}
		};
		m_ButtonCancel = new JButton(actionC);
		
		JComponent[] comps2 = new JComponent[]{m_ButtonOK, m_ButtonCancel};
		
		// Custom buttons come from addCustomButtonsPanel and must be set before the panel is
		// built.
		if (m_CustomButtons != null) {
			comps2 = addCustomButtons();
		}
		
		LayoutTools.makeSameSize(comps2, (short) 4);

		return comps2;
	}

	private JComponent[] addCustomButtons() {
		// Custom buttons go first, then OK and Cancel, which stay last in that order.
		JComponent[] allButtons = new JComponent[m_CustomButtons.length + 2]; // +2 for the "OK" and "Cancel" buttons
		for (int i = 0; i < m_CustomButtons.length; i++) {
			allButtons[i] = m_CustomButtons[i];
		}
		allButtons[m_CustomButtons.length] = m_ButtonOK;
		allButtons[m_CustomButtons.length + 1] = m_ButtonCancel;
		
		return allButtons;
	}
}
