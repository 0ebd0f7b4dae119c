/*
 * A tooth graphics panel that paints a translucent rounded bar with a hint text over its own
 * content and animates how opaque it is. fade starts a background thread that moves m_curAlpha by
 * 2 about every 66 ms toward 40 or 0 and asks for repaints on the event thread. A call made while
 * a fade is running only changes its direction. paint draws the bar at m_curAlpha percent opacity
 * and the text at four times that, capped at full opacity.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

import sytavio.model.Mouth;
import sytavio.ui.DentalRecord;
import sytavio.ui.ToothGraphicsPanel;
import sytavio.view.View;

/*
 * Tooth graphics panel that fades a translucent overlay with a hint text in and out.
 */
public class FadingToothGraphicsPanel extends ToothGraphicsPanel {
	
	/**
	 * The alpha values are percentages; paint divides them by 100.
	 */
	final static int 	MAX_ALPHA = 40;
	final static int 	MIN_ALPHA = 0;
	final static int    STEP_SIZE = 2;
	final static int    FPS		  = 15;
	
	Color 				m_color;
	String 				m_text;
	JComponent			m_glass;
	
	/**
	 * Shared between the calling thread and the animation thread; it tells fade whether a thread
	 * is already running.
	 */
	boolean 			m_fadeActive = false;
	boolean				m_fadeIn = true;
	int					m_curAlpha = MIN_ALPHA;
	
	public FadingToothGraphicsPanel(DentalRecord dentalRecord, View view, Mouth mouth){
		super(dentalRecord, view, mouth);
		m_color = Color.DARK_GRAY;
		m_text = ResImg.SELECT_SINGLE_IMG;
	}
	
	public void fadeIn(){
		fade(true);
	}
	
	public void fadeOut(){
		fade(false);
	}
	
	/**
	 * Synchronized so that two calls cannot both start a thread. If a fade is running, only the
	 * direction changes, and the loop picks it up on its next step.
	 */
	synchronized public void fade(boolean fadeIn){
		
		if (m_fadeActive){
			m_fadeIn = fadeIn;
		}
		else
		{
			m_fadeIn = fadeIn;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					
					//Show
					if (m_fadeIn){
						if (m_glass != null)
						m_glass.setVisible(true);
					}
						
					boolean hideAtEnd = false;
					try{
						while (true){
							
							// 1.0 / 15 * 1000 gives 66.67, which is cast to a 66 ms sleep.
							Thread.currentThread().sleep((long) (1.0 / FPS * 1000.0 ));
							if (m_fadeIn){
								m_curAlpha += STEP_SIZE;
								if (m_curAlpha > MAX_ALPHA){
									m_curAlpha = MAX_ALPHA;
								}
							}
							else {
								m_curAlpha -= STEP_SIZE;
								if (m_curAlpha < MIN_ALPHA){
									m_curAlpha = MIN_ALPHA;
								}
							}
							repaintMe();
							// The loop ends at either bound. A fade in from 0 takes 20 steps to
							// reach 40, about 1.3 seconds. hideAtEnd is set only when the fade
							// ends at 0.
							if (m_curAlpha >= MAX_ALPHA || m_curAlpha <= MIN_ALPHA)
							{
								hideAtEnd = m_curAlpha <= MIN_ALPHA;
								break;
							}
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
					
						
					//Hide
						
					if (hideAtEnd && m_glass != null) m_glass.setVisible(false);
					m_fadeActive = false;
				
				}
			});
			thread.start();
			// Set after the thread starts; the thread clears it when it finishes.
			m_fadeActive = true;
		}
	};
	
	/**
	 * The repaint is posted to the event thread because the animation runs on its own thread.
	 */
	private void repaintMe(){
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				FadingToothGraphicsPanel.this.repaint();
				
			}
		});
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.setComposite(
				AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_curAlpha / 100.0f )
				);
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g2d.setColor(m_color);
		int x = 20;
		// The bar starts at the vertical middle, is 60 px tall and is inset 20 px on each side.
		int y = this.getHeight() / 2;
		int w = this.getWidth()-40;
		int h = 60;
		int round = 30;
		
		//Round rectangle:
		g2d.fillRoundRect(x, y, w, h, round, round);
		
		// At alpha 0 the text is skipped entirely.
		if (!(m_curAlpha <= MIN_ALPHA) && m_text != null){
			//Write text on the panel:
			
			Font font = new Font("Verdana", Font.PLAIN, 30);
			g2d.setFont(font);
			FontMetrics fm = g2d.getFontMetrics();
			int tw = fm.stringWidth(m_text);
			// Centres the text horizontally. The baseline sits one font height below the bar's top
			// edge.
			int tx = (int) ( (double)(this.getWidth() / 2) - (double)(tw / 2) );
			int topAlign = fm.getHeight();
			
			//Make a shadow:
			g2d.setColor(Color.BLACK);
			// The shadow is offset by 1 px and drawn with the bar's composite, before the text
			// alpha is raised.
			g2d.drawString(m_text, tx + 1, y + 1 + topAlign);
			
			// For example, m_curAlpha 20 gives a bar alpha of 0.2 and a text alpha of 0.8. The
			// text reaches 1.0 at m_curAlpha 25, and at 40 the value 1.6 is capped to 1.0.
			float textAlpha = (4.0f * m_curAlpha / 100.0f);
			textAlpha = (textAlpha > 1.0f) ? 1.0f : textAlpha;
			
			g2d.setComposite(
					AlphaComposite.getInstance(AlphaComposite.SRC_OVER, textAlpha  )
					);
			
			g2d.setColor(Color.WHITE);
			g2d.drawString(m_text, tx, y + topAlign);
		}
	}
	
}
