/*
 * Provides a transparent panel whose size comes from a square rigid filler and whose m_HeiluFrame
 * counter, for subclasses to paint from, swings between 0 and m_MaxFrames on a Swing timer while
 * the panel is visible. Showing the panel starts the timer; hiding it stops and discards it.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.Timer;

import belsatec.uikit.UITools;

/**
 * Panel with a frame counter that swings back and forth while visible.
 */
public class AnimatedPanel extends JPanel {

	int m_MaxFrames = 1;

	Timer m_HeiluTimer;
	
	protected int m_HeiluFrame = 0;
	boolean m_HeiluDir = true;
	
	public float m_FadePercent = 0.7f;
	
	Component filler;
	
	public int offset_x = 45;
	public int offset_y = 35;
	
	public AnimatedPanel(int frames) {
		
		m_MaxFrames = frames;
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		setOpaque(false);
		
		filler = Box.createRigidArea(new Dimension(135, 135));
		add(filler);

		if (UITools.isInSmallYMode()) {
			offset_x = 39;
			offset_y = 29;
		}
		
		// Checked after the small-Y offsets, so black mode overrides them with 20,20.
		if (FadeBoxPanel.m_BlackMode) {
			offset_x = 20;
			offset_y = 20;
		}
		
	} // AnimatedPanel()
	
	public void setFillerSize(int s) {
		Dimension d = new Dimension(s, s);
		filler.setMinimumSize(d);
		filler.setPreferredSize(d);
		filler.setMaximumSize(d);	
		revalidate();
	}

	public void setVisible(boolean vis) {
		super.setVisible(vis);
		
		if (vis) {
			// A timer is made only for more than one frame and only if none is running; each new
			// showing restarts from frame 0.
			if (m_HeiluTimer == null && m_MaxFrames > 1) {
				m_HeiluFrame = 0;
				// first tick after a long delay, then animate quickly
				m_HeiluTimer = new Timer(10000, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						m_HeiluTimer.setDelay(40);
						
						if (m_HeiluDir) m_HeiluFrame ++;
						else m_HeiluFrame --;
 						
						// Overshoot is clamped and reversed: with 3 frames the count runs
						// 0,1,2,3,3,2,1,0,0,1, so each end is held for two ticks.
						if (m_HeiluFrame > m_MaxFrames) {
							m_HeiluDir = false;
							m_HeiluFrame = m_MaxFrames;
						}
						if (m_HeiluFrame < 0) {
							m_HeiluDir = true;
							m_HeiluFrame = 0;
						}
						
						if (isShowing()) repaint();

					}
				});
				m_HeiluTimer.start();
			}
		} else {
			if (m_HeiluTimer != null) {
				m_HeiluTimer.stop();
				m_HeiluTimer = null;
			}
		}
	}


	
}
