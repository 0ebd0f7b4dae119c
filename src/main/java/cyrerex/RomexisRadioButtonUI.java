/*
 * Paints radio buttons from a fixed set of images, picked by selected, enabled, pressed and
 * rollover state. The label follows at a fixed x offset on a vertically centred baseline. The
 * images, text and baseline are static fields shared by every instance, so values from one paint
 * carry into the next.
 */
package cyrerex;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import cyrerex.icons.Icons;

public class RomexisRadioButtonUI extends BasicRadioButtonUI
{
	/**
	 * Overwritten with the button's text at each paint.
	 */
	private static String m_String = null;
	private static Image m_PressedIcon = ImageFactory.loadImage(Icons.class, "i_radio_pressed.png");
	private static Image m_SelectedIcon = ImageFactory.loadImage(Icons.class, "i_radio_selected.png");
	private static Image m_UnSelectedIcon = ImageFactory.loadImage(Icons.class, "i_radio_unselected.png");
	private static Image m_SelectedRIcon = ImageFactory.loadImage(Icons.class, "i_radio_rollover_selected.png");
	private static Image m_UnSelectedRIcon  = ImageFactory.loadImage(Icons.class, "i_radio_rollover_unselected.png");
	private static Image m_SelectedDIcon = ImageFactory.loadImage(Icons.class, "i_radio_selected_disabled.gif");
	private static Image m_UnSelectedDIcon = ImageFactory.loadImage(Icons.class, "i_radio_unselected_disabled.gif");
	private static FontMetrics m_FontMetrics = null;
	private static int m_BaseLine = 0;
	
	
	public static ComponentUI createUI(JComponent c)
	{
		return new RomexisRadioButtonUI();
	}

	@Override
	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		// Rollover must be on for the model to report rollover, which the rollover images depend
		// on.
		b.setRolloverEnabled(true);
		RomexisLookAndFeel.setFont(b);		
	}
	
	@Override
	public void paint(Graphics g, JComponent c)
	{
		if(!(c instanceof JRadioButton))
			return;
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());																								 
		JRadioButton r = (JRadioButton)c;
		m_String = r.getText();
		if(r.isOpaque())
	   	{
		   g.setColor(r.getBackground());
		   g.fillRect(0,0,r.getWidth(),r.getHeight());
		}

		Image temp = null;
		// For a selected button the pressed state is ignored. For an unselected one, pressed wins
		// over rollover.
		if(r.isSelected())
		{
			if(r.isEnabled())
			{
				if(r.getModel().isRollover())
				{
					temp = m_SelectedRIcon;
				}
				else
				{	
					temp = m_SelectedIcon;
				}
			}
			else
			{
				temp = m_SelectedDIcon;
			}
		}
		else
		{
			if(r.isEnabled())
			{
				if(r.getModel().isPressed())
				{
					temp = m_PressedIcon;
				}
				else if(r.getModel().isRollover())
				{
					temp = m_UnSelectedRIcon;
				}
				else
				{	
					temp = m_UnSelectedIcon;
				}
			}
			else
			{
				temp = m_UnSelectedDIcon;
			}
		}

		// The image sits at x = 2, centred vertically; e.g. button height 20 and image height 13
		// give y = 3.
		g.drawImage(temp,2,0 + (r.getHeight() - temp.getHeight(null)) / 2,null);
		if(m_FontMetrics != g.getFontMetrics()) 
		{
			FontMetrics fm = g.getFontMetrics();
			// Centres the ascent in the button height, one pixel higher; e.g. ascent 12 and height
			// 20 give 12 + 4 - 1 = 15.
			m_BaseLine = fm.getAscent() + (r.getHeight() - fm.getAscent()) / 2 - 1;		    
		}
		
		if(m_String != null)
		{
			if(r.isEnabled())
			{
				g.setColor(r.getForeground());
			}
			else
			{
				// Disabled text uses a fixed grey instead of the foreground colour.
				g.setColor(new Color(171, 171, 159));
			}
			// x = 19 places the text to the right of the image.
			g.drawString(m_String,19,m_BaseLine);
		}
	}
}
