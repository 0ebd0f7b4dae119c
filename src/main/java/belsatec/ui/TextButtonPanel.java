/*
 * Wraps a Swing button in a transparent vertical panel that shows the button's icon in a label
 * above a custom-painted caption of up to two centred lines, and the panel acts as the clickable
 * surface in the button's place. Listeners registered on the button keep the icon, enabled look,
 * caption colour and icon visibility in step with it. The panel's own mouse listener tracks hover
 * and press flags, which paint turns into translucent rounded highlights. On a release inside the
 * panel it toggles the button and fires its Action or action listeners itself. The tooltip is
 * rebuilt as an HTML title block with an optional grey detail row.
 */
package belsatec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.UITools;

import ralradex.tools.RxRes;
import ralradex.types.RxProperties;

public class TextButtonPanel extends JPanel
{

	/**
	 * m_MouseOn and m_MouseDown are written only by the panel's mouse listener and read by paint
	 * to pick the highlight strength.
	 */
	boolean m_MouseOn = false;
	boolean m_MouseDown = false;
	AbstractButton m_Button;
	Container m_Parent;
	/**
	 * Shows the button's icon; this panel adds only this label and the caption area, never the
	 * button itself.
	 */
	JLabel m_FakeButton;
	JLabel m_TextLabel;
	/**
	 * Set when the tooltip uses the two-part HTML layout; getToolTipLocation then anchors the tip
	 * under the panel.
	 */
	boolean m_LargeTip = false;
	
	boolean m_UseOrigIcons = false;
	
	Action m_Action;
	String m_ActionCommand;
	
	public TextButtonPanel(AbstractButton btn, Container c)
	{
		m_Button = btn;
		m_Parent = c;
		m_Action = m_Button.getAction();
		m_ActionCommand = m_Button.getActionCommand();
		
		// Stacks the icon label over the caption; the zero alignments line panels up by their left
		// and top edges inside a containing box layout.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentX(0.0f);
		setAlignmentY(0.0f);
		setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		setOpaque(false);
		btn.setOpaque(false);
	
		final JLabel la = new JLabel(btn.getIcon());
		la.setAlignmentX(0.5f);
		la.setEnabled(btn.isEnabled());
		m_FakeButton = la;
		
		la.setFocusable(true);
		setFocusable(true);
		
		// Copies the button's key listeners onto the label and the panel, both made focusable, so
		// keys pressed while either holds focus reach the same handlers; listeners added to the
		// button later are not copied.
		KeyListener kls[] = btn.getKeyListeners();
		for (KeyListener kl : kls)
		{
			m_FakeButton.addKeyListener(kl);
			addKeyListener(kl);
		}
		
		final JLabel lt = new JLabel();
		m_TextLabel = lt;
		// Mirrors any button property change onto the icon label and caption: enabled state, icon
		// and the same foreground rule used below; invalidating the parent lets its layout be
		// redone, for example after an icon of a different size.
		btn.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent arg0)
			{
				if (la.isEnabled() != btn.isEnabled())
					la.setEnabled(btn.isEnabled());
				
				repaint();
				
				if (getParent() != null)
					getParent().invalidate();
				
				if (btn.isEnabled())
				{
					if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
						lt.setForeground(new Color(30,57,128));
					else
						lt.setForeground(Color.WHITE);
				}
				else
					lt.setForeground(new Color(128,128,128));
				
				la.setIcon(btn.getIcon());
				
				
			}
		});
		// Selection and press changes in the button's model arrive as change events, and
		// repainting lets paint show a selected toggle's highlight.
		btn.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				repaint();
			}
		});
		// Only the icon label follows the button's visibility; the caption area is left visible.
		btn.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				if (!btn.isVisible())
					la.setVisible(false);
				else
					la.setVisible(true);
			}
			@Override
			public void componentHidden(ComponentEvent e)
			{
				if (!btn.isVisible())
					la.setVisible(false);
				else
					la.setVisible(true);
			}
		});
		
		// Stores this panel on the button so code holding only the button can find its panel
		// through that client property.
		btn.putClientProperty("Romexis.TextButtonPanel", this);
		
		
		add(la);
		
		// Caption source, in order: the button-title client property, then the tooltip text, then
		// a single dash. It is trimmed, so a tooltip of " Open " gives "Open", and this trimmed
		// text is what the tooltip logic compares against later.
		String text = (String)btn.getClientProperty("Romexis.ButtonTitle");
		if (text == null)
			text = btn.getToolTipText(
					
					);

		if (text == null)
			text = "-";
		
		text = text.trim();
		
		lt.setText(text);

		
		// Enabled captions are dark blue when the viewer property is set and white otherwise;
		// disabled ones are grey, the same rule the property listener applies.
		if (btn.isEnabled())
		{
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER))
				lt.setForeground(new Color(30,57,128));
			else
				lt.setForeground(Color.WHITE);
		}
		else
			lt.setForeground(new Color(128,128,128));

		
		// 11-point caption: a named plain font when RxRes allows it, otherwise the label's default
		// font resized to 11.
		if (RxRes.canUseBasicFont())
		{
			Font f1 = new Font("Segoe UI", Font.PLAIN, 11);
				
			if (f1 != null)
				lt.setFont(f1);
			else
				lt.setFont(lt.getFont().deriveFont(11.0f));
		}
		else
			lt.setFont(lt.getFont().deriveFont(11.0f));
		
		
		lt.setVerticalTextPosition(SwingConstants.CENTER);
		lt.setHorizontalTextPosition(SwingConstants.CENTER);
		
		
		FontMetrics metrics = lt.getFontMetrics(lt.getFont());
		String aaa = lt.getText();
		
		// width needed by the widest of the two text lines
		int txws = metrics.stringWidth(aaa);
		int txw = txws;
		// The panel has not been sized yet, so its width is zero here and any non-empty caption is
		// measured as two lines: the part before the first newline, or before the first space if
		// there is none, and the rest. For "Save As Copy", txw is the larger of the widths of
		// "Save" and "As Copy".
		if (txws > this.getWidth())
		{
			String[] split;
			if (aaa.indexOf("\n") >= 0)
				split = aaa.split("\n");
			else
				split = aaa.split(" ");
			
			txw = metrics.stringWidth(split[0]);
			
			// A second line is measured only when text remains after the first part and its one
			// separator character; a single word leaves txw as that word's width.
			if (aaa.length() > split[0].length() + 1)
			{
				txws = metrics.stringWidth(aaa.substring(split[0].length() + 1, aaa.length()));
				if (txws > txw)
					txw = txws;
			}
			
		}
		
		// Caption area that draws the label's text itself, so the text can break into two centred
		// lines; the label is never added and only supplies text, font and colour.
		JPanel spacer = new JPanel()
		{
			public void paint(Graphics arg0)
			{
				((Graphics2D) arg0).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				
				int mainw = getWidth();
				int mainh = getHeight();
				String text = lt.getText();
	
				arg0.setFont(lt.getFont());
				arg0.setColor(lt.getForeground());
				FontMetrics metrics = lt.getFontMetrics(lt.getFont());
				
				//the text is too wide
				int txw = metrics.stringWidth(text);
				
				// Too wide for one line: the same split as the measurement above, with the two
				// lines centred as a block two string-bound heights tall. With a height of 28 and
				// a bounds height of 14, moveY is 0 and the first baseline sits at line height
				// minus descent minus one.
				if (txw > mainw)
				{
					//first line is determined
					String[] spl;
					if (text.indexOf("\n") >= 0)
						spl = text.split("\n");
					else
						spl = text.split(" ");
					
					txw = metrics.stringWidth(spl[0]);
					
					Rectangle2D rect = metrics.getStringBounds(spl[0], arg0);
					int twwo = (int)(rect.getHeight());


					int moveX = (mainw - txw)/2;
					int moveY = (mainh - twwo*2 )/2;
					arg0.drawString(spl[0], moveX, moveY + metrics.getHeight() - metrics.getDescent() - 1);
					
					// Everything after the first separator becomes the second line, centred by its
					// own width one line height lower.
					if (text.length() > spl[0].length() + 1)
					{
						String txtRight = text.substring(spl[0].length() + 1, text.length() );
						int txwt = metrics.stringWidth( txtRight );
						arg0.drawString(txtRight, (mainw - txwt)/2, moveY + ( metrics.getHeight()*2 ) - metrics.getDescent() -2 );
					}
				}
				else
				{
	
					// Fits on one line: centred horizontally, and vertically by its string-bounds
					// height.
					Rectangle2D rect = metrics.getStringBounds(text, arg0);
					int twwo = (int)(rect.getHeight());
				
					txw = metrics.stringWidth(text);
					int moveX = (mainw - txw)/2;
					int moveY = (mainh - twwo )/2;
					
					arg0.drawString(text, moveX, moveY + metrics.getHeight() - metrics.getDescent());
				}	
			}
			
			
		};
		
		spacer.setAlignmentX(0.5f);
		
		
		// The caption area is 11 px wider than the button's preferred width, or as wide as the
		// measured text if that is more, and 4 px shorter than the button; a 32x32 button with a
		// 50 px line gets 50x28. Setting the minimum, maximum and preferred sizes alike keeps the
		// box layout from stretching or shrinking it.
		int spacerW = btn.getPreferredSize().width + 11;
		if (spacerW < txw)
			spacerW = txw;
		Dimension dim = new Dimension(spacerW, btn.getPreferredSize().height - 4);
		spacer.setMaximumSize(dim);
		spacer.setMinimumSize(dim);
		spacer.setPreferredSize(dim);
		spacer.setSize(dim);
		
		spacer.setOpaque(false);
		add(spacer);
		
		
		// An optional corner-menu mouse listener taken from the button's client property is added
		// ahead of the panel's own listener; the unset flag is read on release to decide whether a
		// toggle flips.
		final Object mousemenu_o = btn.getClientProperty("Romexis.cornerMenu"); 
		final Boolean mousemenu_unset = (Boolean)btn.getClientProperty("Romexis.cornerMenu.unset"); 
		
		if (mousemenu_o != null)
			addMouseListener((MouseListener)mousemenu_o);
		
		addMouseListener(new MouseAdapter()
		{
			public void mouseExited(MouseEvent arg0)
			{
				m_MouseOn = false;
				m_MouseDown = false;
				repaint();
				
				// The panel's listener keeps these events from reaching the container, so enter
				// and exit are passed on by hand to each mouse listener of the container given to
				// the constructor.
				MouseListener mls[] = m_Parent.getMouseListeners();
				for (MouseListener ml : mls)
					ml.mouseExited(arg0);
			}

			public void mouseEntered(MouseEvent arg0)
			{
				m_MouseOn = true;
				repaint();
				
				
				MouseListener mls[] = m_Parent.getMouseListeners();
				for (MouseListener ml : mls)
					ml.mouseEntered(arg0);
			}

			public void mouseClicked(MouseEvent arg0)
			{
				m_MouseDown = false;
				repaint();
			}

			public void mousePressed(MouseEvent e)
			{
				m_MouseDown = true;
				repaint();
			}

			public void mouseReleased(MouseEvent e)
			{
				m_MouseDown = false;
				repaint();

				// A disabled button only loses the pressed look; no click is produced.
				if (!btn.isEnabled())
				{
					return;
				}
				
				// A popup-trigger release is handed to the container's listeners as a click and
				// neither toggles nor fires the button.
				if (e.isPopupTrigger())
				{
					MouseListener mls[] = m_Parent.getMouseListeners();
					for (MouseListener ml : mls)
						ml.mouseClicked(e);
					return;
				}
				else
				{
					// Screen position of the release, falling back to converting the
					// panel-relative point if the event cannot supply it.
					Point screenCoords = new Point();
					try
					{
						screenCoords = e.getLocationOnScreen();
					}
					catch (Throwable x)
					{
						screenCoords = e.getPoint();
						SwingUtilities.convertPointToScreen(screenCoords, TextButtonPanel.this);
					}
					
					Rectangle lScreenBounds = null; 
					// The panel's on-screen bounds; getLocationOnScreen throws when the panel is
					// not showing, and the release is then dropped.
					try
					{
						lScreenBounds = new Rectangle(TextButtonPanel.this.getLocationOnScreen(), TextButtonPanel.this.getSize());
					}
					catch (Throwable x)
					{
						return;
					}
					
					// ignore releases outside this panel
					if (!lScreenBounds.contains(screenCoords))
						return;
					
					if (btn instanceof JToggleButton)
					{
						// The selection flips unless the corner-menu unset property is Boolean
						// false, in which case the selection is left as it is and only the action
						// fires.
						if (mousemenu_unset == null || (mousemenu_unset != null && mousemenu_unset == true) )
						{
							if (btn.isSelected())
								btn.setSelected(false);
							else
								btn.setSelected(true);
						}
						
						
						
						// With an Action set, only the Action is called, with the button's own
						// command; otherwise every action listener gets an event whose command is
						// "Click". Either way the event carries the mouse event's ID.
						if (btn.getAction() != null)
							btn.getAction().actionPerformed(new ActionEvent(btn, e.getID(), btn.getActionCommand()));
						else
						{
							ActionListener als[] = m_Button.getActionListeners();
							for (ActionListener al : als)
								al.actionPerformed(new ActionEvent(btn, e.getID(), "Click" ));
						}
					}
					else if (btn != null && btn.getAction() != null && la == null)
						btn.getAction().actionPerformed(new ActionEvent(btn, e.getID(), btn.getActionCommand()));
					else
					{
						ActionListener als[] = m_Button.getActionListeners();
						for (ActionListener al : als)
							al.actionPerformed(new ActionEvent(btn, e.getID(), "Click" ));
					}
				}	
			}
						
		});
		
		
		setBorder(BorderFactory.createEmptyBorder(4,  2, 4, 2));

		// Builds an HTML tooltip: a left-aligned header cell, then for a large tip a second table
		// that indents bold grey detail 20 px into a 200 px column. With a help property the
		// header is the tooltip and the help is the detail; when the caption equals the tooltip
		// the plain tooltip is used; otherwise the caption is the header and the tooltip is the
		// detail.
		String ttText = "<html><body>";
		
		String ttBase = btn.getToolTipText();
		String tis = (String)btn.getClientProperty("Romexis.ButtonHelp");
		
		ttText += "<table><tr><th><div style=\"text-align:left\">";
		
		
		if (tis != null)
		{
			ttText += ttBase + "<td></table>";
			ttText += "<table><tr><td width=20>&nbsp<td width=200><b><font color=gray>" + tis;
			m_LargeTip = true;
		}
		else if (text.equals(ttBase))
			ttText = btn.getToolTipText();
		else
		{
			ttText += text +  "<td></table>";
			ttText += "<table><tr><td width=20>&nbsp<td width=200><b><font color=gray>" + ttBase;
			m_LargeTip = true;
		}
		
		setToolTipText(ttText);
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	
	
	/**
	 * Large tips open 4 px below the panel's bottom edge at its left side; null keeps the tooltip
	 * manager's default position for plain tips.
	 */
	public Point getToolTipLocation(MouseEvent e)
	{
		if (m_LargeTip)
			return new Point(0, getHeight() + 4);
		return null;
	}
	
	
	
	/**
	 * Highlight shape: a rounded fill at alpha, then left, right and top strips at half alpha
	 * painted over it so those edges read darker, then a 2 px outline at double alpha. An alpha of
	 * 48 gives strips of 24 and an outline of 96; plain hover uses 16.
	 */
	private void drawRoundRect(Graphics2D g2, int w, int h, int alpha)
	{
		g2.setColor(new Color(0,0,0,alpha));
		g2.fillRoundRect(0, 0, w-1, h-1, 8, 8);
		g2.setColor(new Color(0,0,0,alpha/2));
		g2.fillRoundRect(0, 0, 4, h-1, 8, 8);
		g2.fillRoundRect(w - 4, 0, 4, h-1, 8, 8);
		g2.fillRoundRect(0, 0, w-1, 4, 8, 8);
			
		g2.setStroke(new BasicStroke(2.0f));
		g2.setColor(new Color(0,0,0,alpha*2));
		g2.drawRoundRect(0, 0, w-1, h-1, 8, 8);
	}
	
	/**
	 * Picks the background before the children paint: a selected, enabled toggle gets the strong
	 * highlight; otherwise a hovered, enabled panel gets the light one, or the strong one while
	 * pressed; anything else paints only its children. The highlight comes first so super.paint
	 * draws the icon and caption over it.
	 */
	public void paint(Graphics arg0)
	{
		int w = this.getWidth();
		int h = this.getHeight();
		
		if (m_Button instanceof JToggleButton && m_Button.isEnabled() && m_Button.isSelected())
		{
			if (m_UseOrigIcons)
			{
				m_Button.getSelectedIcon().paintIcon(this, arg0, m_FakeButton.getX(), m_FakeButton.getY());
			}
			else
			{
			
				int alpha = 48;
				Graphics2D g2 = (Graphics2D) arg0;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
						RenderingHints.VALUE_ANTIALIAS_ON);
				drawRoundRect(g2, w, h, alpha);
				
			
				super.paint(arg0);
			}
		}
		else if (m_MouseOn && m_Button.isEnabled())
		{
			
			if (m_UseOrigIcons)
			{
				(m_MouseDown ? m_Button.getSelectedIcon() : m_Button.getRolloverIcon()).paintIcon(this, arg0, m_FakeButton.getX(), m_FakeButton.getY());
			}
			else
			{
			
				Graphics2D g2 = (Graphics2D) arg0;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
						RenderingHints.VALUE_ANTIALIAS_ON);
				drawRoundRect(g2, w, h, (m_MouseDown ? 48 : 16));

				super.paint(arg0);
			}
		}
		else
		{

			if (m_UseOrigIcons)
			{
				m_Button.getIcon().paintIcon(this, arg0, m_FakeButton.getX(), m_FakeButton.getY());
			}
			else
			{
			
				super.paint(arg0);
			}
		}
		
	}
}
