/*
 * Shows help text in a popup menu that holds no real menu items. It has a header row with an
 * enlarged title and a help icon, a blank spacer, and an indented vertical panel where each help
 * line is added as an HTML label. When built from HelpText, every help string is added in order.
 * show places the popup near the bottom-right corner of a component, but only while that component
 * is on screen.
 */
package sytavio.txplan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import sytavio.res.ResDR;

public class HelpPopup extends JPopupMenu
	{
	String m_Title;
	ImageIcon m_HelpIcon = ResDR.loadIcon("i_help_small.png");
	JPanel m_TextPanel;
	
	public HelpPopup(HelpText hlp)
		{
		this(hlp.m_Title);
		for(String s : hlp.m_Help)
			add(s);
		}
	
	public HelpPopup(String title)
		{
		super(title);
		m_Title = title;
		// The vertical BoxLayout stacks the header, the spacer and the text panel.
		super.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setBackground(Color.WHITE);
		
		JLabel l = new JLabel(m_Title);
		Font f = l.getFont();
		// The title font is 1.5 times the default size; for example, 12 becomes 18.
		l.setFont(f.deriveFont((float)((float)f.getSize()*1.5)));
		l.setForeground(new Color(55,100,130));
		l.setAlignmentX(2.0F);
		l.setOpaque(false);
		JPanel cP = new JPanel();
		cP.setOpaque(false);
		cP.setAlignmentX(LEFT_ALIGNMENT);
		cP.setBackground(Color.WHITE);
		cP.setLayout(new BoxLayout(cP, BoxLayout.X_AXIS));
		cP.add(l);
		cP.add(Box.createRigidArea(new Dimension(10, 0)));
		cP.add(Box.createHorizontalGlue());
		l = new JLabel(m_HelpIcon);
		l.setOpaque(false);
		l.setAlignmentX(2.0F);
		cP.add(l);
		super.add(cP);
		super.add(new JLabel(" "));
		
		
		JPanel jp = new JPanel(new BorderLayout());
		jp.setOpaque(false);
		jp.setBackground(Color.WHITE);
		jp.setAlignmentX(LEFT_ALIGNMENT);
		jp.add(new JLabel("  "), BorderLayout.WEST);
		m_TextPanel = new JPanel();
		m_TextPanel.setOpaque(false);
		m_TextPanel.setBackground(Color.WHITE);
		m_TextPanel.setLayout(new BoxLayout(m_TextPanel, BoxLayout.Y_AXIS));
		m_TextPanel.setAlignmentX(LEFT_ALIGNMENT);
		jp.add(m_TextPanel, BorderLayout.CENTER);			
		super.add(jp);
		}
	
	/**
	 * Overrides JPopupMenu.add(String) so each help line becomes a label in the text panel; the
	 * returned JMenuItem is never placed in the popup. The "<html>" prefix lets the label render
	 * markup and wrap lines.
	 */
	public JMenuItem add(String s)
		{
		JLabel l = new JLabel("<html>"+s, SwingConstants.LEFT);
		l.setAlignmentX(LEFT_ALIGNMENT);
		m_TextPanel.add(l);
		return new JMenuItem(s);
		}
	
	
	public Insets getInsets()
		{
		Insets i = super.getInsets();
		// Adds 10 pixels of padding on every side.
		return new Insets(i.top+10, i.left+10, i.bottom+10, i.right+10);
		}
	
	/**
	 * shows popup if source component is showing
	 */
	public boolean show(Component c)
		{
		if (c.isShowing())
			{
			// Example: for a 400x300 component and a 200x120 popup, the popup opens at
			// x=400-200-8=192 and y=300-120-32=148, relative to the component.
			int y = c.getHeight() - (int) (this.getPreferredSize().getHeight()) - 32;
  		
			super.show(c, c.getWidth() - (int) this.getPreferredSize().getWidth() - 8, y);			
			return true;
			}
		return false;
		}
	}
