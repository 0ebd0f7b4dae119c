/*
 * Shows an undecorated, fixed-size startup window with a logo, a status line, a centred licence
 * line and the version. A background thread appends a dot to the status line every 300 ms, picks
 * up new text set through setMessage, and closes the window when closeSplash has been called or
 * the given pause runs out; a mouse press closes it at once. The first paint after each text
 * change sets a flag and calls notifyAll on the window, so other threads can wait for or poll,
 * through isPainted, the repaint of new text.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.res.ResBase;
import belsatec.res.app.ResApp;

import ralradex.types.RomexisVersion;

public class RxSplashWindow extends JFrame {
	
	
	/**
	 * Volatile because setMessage writes it on the caller's thread while the splash thread reads
	 * it.
	 */
	private volatile String splashMessage = ResApp.MSG_STARTING_UP + "...                                                           ";
    private boolean m_InitDone;

    
	/**
	 * Set by the first paint after a reset; setMessage and setLicensedTo clear it again.
	 */
	private boolean paintCalled = false;
	

	final JLabel l2;
	final JLabel l3;
	/**
	 * pause is the longest time in milliseconds the loop keeps the window open; cliniccare picks
	 * which splash image is loaded.
	 */
	public RxSplashWindow(final int pause, boolean cliniccare) {
	
		super();
        setUndecorated(true);
        Container con = this;
        m_InitDone = false;
        ImageIcon icon;
        
        Color c = new Color(151,169,207);
	
        if (cliniccare)
        	icon = ResBase.loadIcon("cliniccare_splash.png");
        else
        	icon = ResBase.loadIcon("rss.png");
        
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		
		JLabel logoLabel = new JLabel(icon);
        logoLabel.setBorder(BorderFactory.createMatteBorder(9, 9, 9, 9, c));
		
        JLabel lvl = new JLabel(new RomexisVersion().toString() + "   ");
        lvl.setFont(new Font("LucidaSans", Font.BOLD, 14));
        lvl.setHorizontalAlignment(SwingConstants.RIGHT);
        lvl.setForeground(new Color(255, 255, 255));
        lvl.setBackground(c);
        
        logoLabel.setOpaque(false);
        lvl.setOpaque(false);
        Dimension d = logoLabel.getPreferredSize();
        // The version row takes the logo's preferred width with a height of 40.
        d.height = 40;
        lvl.setPreferredSize(d);
        lvl.setBorder(BorderFactory.createMatteBorder(0, 9, 9, 9, c));
        
        JPanel lpan = new JPanel();
        lpan.setLayout(new BoxLayout(lpan, BoxLayout.X_AXIS));
        lpan.setBackground(c);
        
        l2 = new JLabel(splashMessage);
        l2.setBorder(BorderFactory.createMatteBorder(0, 9, 7, 9, c));
        l2.setForeground(new Color(255, 255, 255));
        l2.setBackground(c);
        l2.setFont(new Font("LucidaSans", Font.PLAIN, 10));
        
        l2.setOpaque(false);
        
        // The status label is fixed to the icon's width, so the growing dot text does not change
        // the layout.
        Dimension dd = new Dimension(icon.getIconWidth(), l2.getPreferredSize().height);
        l2.setMinimumSize(dd);
        l2.setPreferredSize(dd);
        l2.setMaximumSize(dd);
        l2.setSize(dd);
        
        lpan.setOpaque(false);
        
        l3 = new JLabel("                                                                                 ");
        l3.setAlignmentX(0.5f);
        l3.setBorder(BorderFactory.createMatteBorder(0, 9, 7, 9, c));
        l3.setForeground(new Color(255, 255, 255));
        l3.setBackground(c);
        l3.setFont(new Font("LucidaSans", Font.BOLD, 14));
        l3.setOpaque(false);
        l3.setHorizontalAlignment(SwingConstants.CENTER);
        l3.setHorizontalTextPosition(SwingConstants.CENTER);
        
        lpan.add(Box.createHorizontalGlue());
        lpan.add(l3);
        lpan.add(Box.createHorizontalGlue());
        
        
        logoLabel.setAlignmentX(0.0f);
        con.add(logoLabel);
        
        l2.setAlignmentX(0.0f);
        con.add(l2);
        
        lpan.setAlignmentX(0.0f);
        con.add(lpan);
        
        JPanel lvlp = new JPanel();
        lvlp.setLayout(new BoxLayout(lvlp, BoxLayout.X_AXIS));
        lvlp.add(Box.createHorizontalGlue());
        lvlp.add(lvl);
        lvlp.setOpaque(false);
        lvlp.setAlignmentX(0.0f);
        con.add(lvlp);
        
        
        
        getContentPane().setBackground(c);
		Dimension size = new Dimension(492, 316);
        setMinimumSize(size);
        setPreferredSize(size);
        setMaximumSize(size);
        setSize(size);
        
        
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension labelSize = logoLabel.getPreferredSize();
        // Centres the logo label's preferred size, not the window size, on the screen.
        setLocation(screenSize.width / 2 - labelSize.width / 2, screenSize.height / 2 - labelSize.height / 2);   
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                setVisible(false);
                dispose();
            }
        });
        
        
        final Runnable closerRunner = new Runnable() {
            public void run() {
                setVisible(false);
                dispose();
            }
        };

        
        Runnable waitRunner = new Runnable() {
        	String lastmsg;
            public void run() {
            	try {
            		lastmsg = new String(splashMessage);
            		
            		// update splash every 300 millis to keep fluent
            		int splashLoopSteps = pause / 300;
            		for (int i = 0; i < splashLoopSteps; i++) {
	        			l2.setText(l2.getText() + ".");
	        			paint(con.getGraphics());
	        			// closeSplash is seen only here, after the repaint and before the sleep,
	        			// so closing can lag by up to one 300 ms step.
	        			if (m_InitDone)
	        				break;
		        		Thread.sleep(300);
		        		// New text replaces the label, dropping the dots added so far; later steps
		        		// append dots to the new text.
		        		if (!lastmsg.equals(splashMessage)) {
		        			l2.setText(splashMessage);
		        			lastmsg = new String(splashMessage);
		        		}
            		}
	                // Reached both on timeout and after closeSplash, so either path hides and
	                // disposes the window.
	                setVisible(false);
	                dispose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        setAlwaysOnTop(true);
        Thread splashThread = new Thread(waitRunner, "SplashThread");
        splashThread.setPriority(Thread.MAX_PRIORITY);
        
        
        splashThread.start();
        // Paints once right after starting the thread, which can trigger the first notifyAll.
        paint(con.getGraphics());
	}

    public void paint(Graphics g) {
        super.paint(g);
        // Only the first paint after a reset notifies; later paints leave the flag set and skip
        // the monitor.
        if (!paintCalled) {
        	paintCalled = true;
        	synchronized(this) {
        		notifyAll();
        	}
        }
    }

    /**
     * Updates the label at once rather than waiting for the splash thread, and clears the flag so
     * the next paint notifies.
     */
    public void setMessage(String msg) {
    	splashMessage = msg;
    	l2.setText(splashMessage);
    	paintCalled = false;
    }
    
    public void setLicensedTo(String t) {
    	l3.setText(ResApp.L_LICENSED_TO + ": " + t);
    	paintCalled = false;
    }
    
	/**
	 * Lets a caller poll whether the latest text change has been painted.
	 */
	public boolean isPainted() {
		return paintCalled;
	}
	
	/**
	 * Only sets the flag; the splash thread closes the window on its next step.
	 */
	public void closeSplash() {
		m_InitDone = true;
	}

}
