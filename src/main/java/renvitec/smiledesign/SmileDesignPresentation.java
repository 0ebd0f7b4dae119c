/*
 * Shows a full-screen, black, always-on-top window with a before image on the left and an after
 * image on the right, each scaled down to fit its half, and closes it on a key press, click or
 * window close. createGUI sizes the frame to the screen that holds the application's main window,
 * adds the two image panels, then builds a small undecorated dialog holding a rounded hint
 * balloon. Two 100 ms Swing timers share the balloon's transparency field: fade-in raises it and
 * then starts fade-out, which lowers it and disposes the dialog. onCloseWindow stops both timers
 * and disposes the dialog and the frame.
 */
package renvitec.smiledesign;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.ui.ImageControl;
import belsatec.uikit.RoundedBorder;

import sellemex.tools.ImageView;

public class SmileDesignPresentation {
	
	/**
	 * Null when built with the no-argument constructor; the code checks it before each use.
	 */
	private final SmileDesignUI m_UI;
	private JFrame m_MainFrame;
	private final ImageControl imageControl;
	private final ImageView imageView;
	private JPanel m_MainPanel;
	private JPanel m_LeftPanel;
	private JPanel m_RightPanel;
	private JDialog m_Dialog;
	/**
	 * Only ever set to a Baloon in createToolTip; the fade listeners cast it to reach its
	 * transparency field.
	 */
	private JPanel m_Tooltip;
	private Timer m_TimerFadeOut;
	private Timer m_TimerFadeIn;
	
	
	public SmileDesignPresentation(SmileDesignUI ui) {
		m_UI = ui;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		int screenWidth = gd.getDisplayMode().getWidth();
		int screenHeight = gd.getDisplayMode().getHeight();
		// Null when ui or its control is null; the image panels then get no image and paint plain
		// black.
		imageControl = (m_UI != null ? m_UI.getImageControl() : null);
		imageView = (imageControl != null ? imageControl.getImageView() : null);
	}
	
	public SmileDesignPresentation() {
		m_UI = null;
		imageView = null;
		imageControl = null;
	}
	
	
	public void createGUI() {
		m_MainFrame = new MainFrame();
		if (m_UI != null) {
		m_MainFrame.setLocationRelativeTo(m_UI.getApp().getMainFrame());
		}
		// Must follow the frame's creation, because without a UI getCurrentScreenDevice reads the
		// screen from m_MainFrame.
		Dimension scrnSize = getCurrentScreenDevice();
		final int screenWidth = (int) scrnSize.getWidth();
		final int screenHeight = (int) scrnSize.getHeight() ;
		m_MainFrame.setSize(scrnSize);
		m_MainFrame.setMinimumSize(scrnSize);
		m_MainFrame.setMaximumSize(scrnSize);
		
		final Dimension dim = new Dimension(screenWidth, screenHeight);
		
		m_MainPanel = new JPanel();
		m_MainPanel.setLayout(new BoxLayout(m_MainPanel, BoxLayout.X_AXIS));
		m_MainPanel.setSize(dim);
		m_MainPanel.setMinimumSize(dim);
		m_MainPanel.setMaximumSize(dim);
		m_MainPanel.setBackground(Color.BLACK);
		
		m_LeftPanel = new JPanel();
		m_LeftPanel.setLayout(new BoxLayout(m_LeftPanel, BoxLayout.Y_AXIS));
		m_RightPanel = new JPanel();
		m_RightPanel.setLayout(new BoxLayout(m_RightPanel, BoxLayout.Y_AXIS));
		addBeforeImage(m_LeftPanel);
		addAfterImage(m_RightPanel);
		// The main panel was given the screen size just above, so the halves come from the screen:
		// 1920x1080 gives 950x1070 per side, and the glue spreads the remainder.
		Dimension leftRightDim = new Dimension(m_MainPanel.getWidth() / 2 - 10, m_MainPanel.getHeight() - 10);
		m_LeftPanel.setPreferredSize(leftRightDim);
		m_LeftPanel.setMaximumSize(leftRightDim);
		m_LeftPanel.setSize(leftRightDim);
		m_LeftPanel.setVisible(true);
		m_LeftPanel.setBackground(Color.BLACK);
		m_RightPanel.setPreferredSize(leftRightDim);
		m_RightPanel.setMaximumSize(leftRightDim);
		m_RightPanel.setSize(leftRightDim);
		m_RightPanel.setVisible(true);
		m_RightPanel.setBackground(Color.BLACK);
		
		m_MainPanel.add(Box.createGlue());
		m_MainPanel.add(m_LeftPanel);
		m_MainPanel.add(Box.createGlue());
		m_MainPanel.add(m_RightPanel);
		m_MainPanel.add(Box.createGlue());
		m_MainFrame.add(m_MainPanel);
		
		// Runs before the timers are built because the transparency reset below casts m_Tooltip,
		// and it places the dialog using the frame width already set.
		createToolTip();
		
		m_MainFrame.pack();
		// Closing this way disposes only this view.
		m_MainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		m_MainFrame.setVisible(true);
		m_MainPanel.setVisible(true);
		
		ActionListener animeFadeIn = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
              	// Each tick adds 0.3 (0.3, 0.6, 0.9); on the fourth tick 1.2 exceeds 1, which
              	// stops fade-in and starts fade-out, and the setTransparency call after the block
              	// then stores 1.2, where fade-out begins.
              	if (m_Tooltip != null) {
              		float transparency = ((Baloon) m_Tooltip).transparency;
              		transparency += 0.300F;
              		if (transparency>1.0F) {
              			if (m_TimerFadeIn != null) {
              				m_TimerFadeIn.stop();
              			}
              			if (m_TimerFadeOut != null) {
              				((Baloon) m_Tooltip).transparency = 1.5F;
                  			m_TimerFadeOut.start();
              			}
              		}
            		((Baloon) m_Tooltip).setTransparency(transparency);
              		
              	}
            }
		};

		ActionListener animeFadeOut = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
              	// Each tick subtracts 0.05; painting clamps alpha to 1, so from 1.2 the balloon
              	// stays opaque for about four ticks, and after about 24 ticks (2.4 s) the value
              	// drops below 0.01 and the dialog is disposed and this timer stopped.
              	if (m_Tooltip != null) {
              		float transparency = ((Baloon) m_Tooltip).transparency;
              		transparency -= 0.050F;
              		if (transparency<0.01) {
              			if (m_Dialog != null) {
              				m_Dialog.dispose();
                  			if (m_TimerFadeOut != null) {
                  				m_TimerFadeOut.stop();
                  			}
              			}
              		}
            		((Baloon) m_Tooltip).setTransparency(transparency);
              	}
            }
		};
		
		((Baloon) m_Tooltip).transparency = 0.0F;
		// Both timers tick every 100 ms; fade-in is started only by the queued task below,
		// fade-out only by the fade-in listener.
		m_TimerFadeOut = new Timer(100, animeFadeOut);
		m_TimerFadeOut.setRepeats(true);
		m_TimerFadeIn = new Timer(100, animeFadeIn);
		m_TimerFadeIn.setRepeats(true);
		
		// Queued on the event thread, so the dialog appears and fading starts after this method
		// returns, when m_Dialog and both timers are set.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				m_Dialog.setVisible(true);
				m_TimerFadeIn.start();
			}
			
		});
	}
	
	/**
	 * Returns the display-mode size of the screen device holding the application's main frame, or
	 * m_MainFrame when there is no UI; if no device matches, the default screen is used. Each
	 * device is printed until the match, then the index, -1 when none matched.
	 */
	private Dimension getCurrentScreenDevice() {
        Window window=m_UI != null ? m_UI.getApp().getMainFrame()	: m_MainFrame;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();
        GraphicsDevice win_gd = window.getGraphicsConfiguration().getDevice();
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        int deviceIndex = -1;
        GraphicsDevice[] devices = gEnv.getScreenDevices();
        for (int i = 0; i < devices.length; i++) {
        	final String dev = devices[i].getIDstring()+" size : "+devices[i].getDisplayMode().getWidth()+","+ devices[i].getDisplayMode().getHeight();
        	System.out.println(dev);
            if (devices[i].equals(win_gd)) {
                deviceIndex = i;
                break;
            }
        }
        System.out.println("window is on screen"+deviceIndex);
        if (deviceIndex > -1) {
        	if (devices[deviceIndex] != null) {
        		gd = devices[deviceIndex];
        	}
        }
        int screenWidth = gd.getDisplayMode().getWidth();
		int screenHeight = gd.getDisplayMode().getHeight();
		return new Dimension(screenWidth, screenHeight);
	}
	
	
    /**
     * Hides the frame, places it on the screen of the given window and shows it again.
     */
    public void moveToScreen(Window window) {
    	m_MainFrame.setVisible(false);
        GraphicsConfiguration gc = window.getGraphicsConfiguration();
        GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = gEnv.getScreenDevices();
        for (int i = 0, ii = devices.length; i < ii; i++) {
            // Devices are matched by ID string; the throwaway frame is never shown, so
            // setLocationRelativeTo centres the main frame on that device's screen, and the anchor
            // is then disposed.
            if (devices[i].getIDstring().contentEquals(gc.getDevice().getIDstring())) {
            	JFrame f = new JFrame(devices[i].getDefaultConfiguration());
            	m_MainFrame.setLocationRelativeTo(f);
            	f.dispose();
            }
        }
        m_MainFrame.setVisible(true);
    }
	
	private void createToolTip() {
		// Non-modal and owned by the main frame, so the presentation keeps input while the hint
		// fades.
		JDialog dialog = new JDialog(m_MainFrame, false);
		m_Dialog = dialog;
		m_Dialog.setUndecorated(true);
		JPanel tooltip = new Baloon("Press any key to close");
		tooltip.setFont(tooltip.getFont().deriveFont(20F));
		Dimension dim = new Dimension(500, 100);
		m_Dialog.setPreferredSize(dim);
		m_Dialog.setSize(dim);
		m_Dialog.setMinimumSize(dim);
		m_Dialog.setMaximumSize(dim);
		// A zero-alpha window background is allowed only on an undecorated window, set above; it
		// lets the balloon draw its outline with no box around it.
		m_Dialog.setBackground(new Color(0,0,0,0));	
		BorderFactory.createCompoundBorder(
				  BorderFactory.createEmptyBorder(2,3,2,1),
				  RoundedBorder.createRoundedBorder(10, 2.0F, new Color(255,255,255,255), Color.DARK_GRAY, Color.GRAY));
		tooltip.setPreferredSize(dim);
		tooltip.setSize(dim);
		tooltip.setMinimumSize(dim);
		tooltip.setMaximumSize(dim);
		tooltip.setAlignmentX((float) 0.5);
		tooltip.setVisible(true);
		tooltip.setOpaque(true);
		tooltip.setBackground(new Color(0,0,0, 0));
		tooltip.setForeground(Color.WHITE);
		m_Tooltip = tooltip;
		m_Dialog.add(tooltip);
		m_Dialog.pack();
		// Puts the dialog 50 px in from the top right: on a 1920-wide frame x = 1920 - 500 - 50 =
		// 1370.
		m_Dialog.setLocation(m_MainFrame.getWidth() - m_Dialog.getWidth() - 50, 50);
		m_Dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onCloseWindow();
			}});
		// The dialog needs its own listeners because key and click events go to the window with
		// focus or under the pointer, which may be this dialog rather than the frame.
		m_Dialog.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				onCloseWindow();
			}});
		m_Dialog.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				onCloseWindow();
			}});
	}
	
	
	private void addAfterImage(JPanel panel) {
		BufferedImage image = null;
		if (imageView != null) {
			image = imageView.getDisplayImage();
			if (m_UI != null) {
				image = m_UI.getAfterImage();
			}
		}
		// A null image gives a panel that paints only black.
		ImagePanel imgPanel = new ImagePanel(image);
		imgPanel.setVisible(true);
		panel.add(imgPanel);
	}
	
	private void addBeforeImage(JPanel panel) {
		BufferedImage image = null;
		if (imageView != null) {
			// The before side shows the view's original image.
			image = imageView.getViewImage().getOrigImage();
		}
		ImagePanel imgPanel = new ImagePanel(image);
		imgPanel.setVisible(true);
		panel.add(imgPanel);
	}

	
	/**
	 * Creates the GUI.
	 */
	public void create() {
		createGUI();
	}
	
	/**
	 * Stops the timers before disposing so no later tick touches a disposed dialog; the null
	 * checks let it run before createGUI or more than once.
	 */
	public void onCloseWindow() {
		if (m_TimerFadeOut != null) {
			m_TimerFadeOut.stop();
		}
		if (m_TimerFadeIn != null) {
			m_TimerFadeIn.stop();
		}
		if (m_Dialog != null) {
			m_Dialog.dispose();
		}
		if (m_MainFrame!=null) {
			m_MainFrame.dispose();
		}

	}

	/**
	 * Uses the no-argument constructor, so both panels stay black and only the layout and balloon
	 * appear.
	 */
	public static void main(String[] args) {
		SmileDesignPresentation p = new SmileDesignPresentation();
		p.createGUI();
	}

	/**
	 * Sized to the default screen at construction; createGUI then resizes it to the screen found
	 * by getCurrentScreenDevice. Being an inner class, its listeners call the enclosing
	 * onCloseWindow.
	 */
	final class MainFrame extends JFrame {
		
		private static final long serialVersionUID = 1L;

		public MainFrame() {
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gd = ge.getDefaultScreenDevice();
			int screenWidth = gd.getDisplayMode().getWidth();
			int screenHeight = gd.getDisplayMode().getHeight();
			final Dimension dim = new Dimension(screenWidth, screenHeight);
			setLayout(null);
			setAlwaysOnTop(true);
			setUndecorated(true);
			setBackground(Color.BLACK);
			setSize(dim);
			setMinimumSize(dim);
			setMaximumSize(dim);
			setResizable(false);
			setLayout(null);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					onCloseWindow();
				}});
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					onCloseWindow();
				}});
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					onCloseWindow();
				}});
		}
		
		
	}
	
	/**
	 * Paints a black background and one image, centred and shrunk to fit.
	 */
	private class ImagePanel extends JPanel {
		
		private static final long serialVersionUID = 1L;
		
		private BufferedImage image;
		
		public ImagePanel(BufferedImage image) {
			this.image = image;
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int pw = getWidth();
			int ph = getHeight();
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, pw, ph);
			if (image == null) {
				return;
			}
			int iwidth = image.getWidth();
			int iheight = image.getHeight();
			// Fits the image without enlarging it: a 900x1000 panel and an 1800x1200 image give
			// scale min(0.5, 0.83) = 0.5, a 900x600 image at x 0, y 200.
			double scale = Math.min((double) pw / iwidth, (double) ph / iheight);
			if (scale > 1.0) {
				scale = 1.0;
			}
			int scaledWidth = (int) (scale * iwidth);
			int scaledHeight = (int) (scale * iheight);
			int x = (pw - scaledWidth) / 2;
			// The clamps keep the image anchored at the top left if the scaled size ever exceeds
			// the panel.
			if (x < 0) x = 0;
			int y = (ph - scaledHeight) / 2;
			if (y < 0) y = 0;
			if (image != null) {
				g.drawImage(image, x, y, scaledWidth, scaledHeight, null);
			}
		}
		
	}
	
	/**
	 * Hint balloon whose transparency the fade timers move outside 0..1; painting clamps it.
	 */
	private class Baloon extends JPanel {
		  
		  public float transparency = 1.0F;
		  public String string = "";
		  
		  public Baloon(String str) {
			  string = str;
		  }
		  
		  public void setTransparency(float transparency) {
		    this.transparency = transparency;
		    repaint();
		  }
		  
		  @Override
		  public void paintComponent(Graphics g) {
			  super.paintComponent(g);
			  Graphics2D g2 = (Graphics2D) g;
			  Composite old = g2.getComposite();
			  // make the background transparent
				g2.setBackground(new Color(0,0,0,0));
				super.paintComponent(g);
				// Clamped because AlphaComposite.getInstance rejects alpha outside 0..1.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
		        this.transparency > 1.0F ? 1.0F : this.transparency < 0.0F ? 0.0F : this.transparency));
				// Text is always drawn at 28 pt, whatever font size the component holds.
				Font f = g2.getFont().deriveFont(Font.PLAIN, 28F);
				g2.setFont(f);
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						    RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				int w = this.getWidth();
				int h = this.getHeight();
				g2.setColor(new Color(200,200,200));
				g2.setStroke(new BasicStroke(5.0f));
				// The outline is inset 10 px with a 5 px stroke so its rounded corners are not
				// clipped at the panel edge.
				g2.drawRoundRect(10, 10, w - 15, h - 15, 30, 30);
				FontMetrics fm = g2.getFontMetrics(f);
				Rectangle2D rect = fm.getStringBounds(this.string, g2);
				// Centres the text: x is half the width minus half the text width, and adding the
				// ascent to y turns the box top into a baseline.
				float textX = (float) (this.getWidth() / 2 - rect.getWidth() / 2.0);
				float textY = (float) (this.getHeight() / 2 - rect.getHeight() / 2.0 + fm.getAscent());
				//draw the String
				g2.drawString(this.string, textX, textY);
				// Restoring the composite keeps the fade alpha from reaching border and child
				// painting.
				g2.setComposite(old);
		  }
		  
		  @Override
		  public void paintBorder(Graphics g) {
		    Graphics2D g2d = (Graphics2D) g;
		    Composite old = g2d.getComposite();
		    // Draws the border with the same clamped alpha so it fades with the text.
		    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
		        this.transparency > 1.0F ? 1.0F : this.transparency < 0.0F ? 0.0F : this.transparency));
		    super.paintBorder(g);
		    g2d.setComposite(old);
		  }
	}
	
	
}
