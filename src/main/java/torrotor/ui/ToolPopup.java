/*
 * Shows a borderless tool dialog that holds copies of toolbar buttons in rows of three under
 * titled sections: annotation buttons, the given button list, then the UI's mixed list of section
 * titles and buttons. Each copy forwards clicks to the original's listeners and, unless the
 * original sets a do-not-close client property, closes the dialog afterwards. An application-wide
 * AWT mouse listener closes the dialog on any press, release or click outside it, and removes
 * itself once the dialog is no longer showing. Closing always goes through invokeLater, so the
 * event that triggered it is handled first.
 */
package torrotor.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

public class ToolPopup extends RxDialog
{
	/**
	 * Vertical container for every section label and button row, including rows appended later by
	 * addRowButtons.
	 */
	private JPanel buttons = null;
	
	public ToolPopup(IRxApplication imodule, LinkedList<AbstractButton> buttonList, AbstractUI ui)
	{
		super(imodule.getMainFrame(), "Tools", false, false, true);
		
		buttons = new JPanel();
		buttons.setOpaque(true);
		buttons.setBackground(LAFConstants.TAB_BLUE);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		JPanel labelPanel1 = getLabelPanel(ResImg.L_TB_V_G2);
		buttons.add(labelPanel1);
		buttons.add(Box.createVerticalStrut(4));
		
		// i counts buttons in the current row; whenever i % 3 is 0 a new horizontal row is
		// started.
		int i = 0;
		JPanel hor = null;
		
		LinkedList<AbstractButton> annotation_buttons = new LinkedList<AbstractButton>();
		annotation_buttons.addAll(ui.getPopupAnnotationButtonList());
		for (final AbstractButton b : annotation_buttons)
		{
			b.setOpaque(false);
			if (i % 3 == 0)
			{
				hor = new JPanel();
				hor.setOpaque(false);
				hor.setLayout(new BoxLayout(hor, BoxLayout.X_AXIS));
				buttons.add(hor);
			}
			// Added to the original before copyButton runs, so the copy inherits this listener;
			// after its first firing it removes itself and closes the dialog.
			b.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					b.removeActionListener(this);
					delayedClose();
				}
			});
			hor.add(copyButton(b));
			++i;
		}
		
		// Pads a short last row to three slots, e.g. four buttons leave i % 3 == 1, so the last
		// row gets one button and two 32-pixel struts.
		if (i % 3 == 1)
		{
			hor.add(Box.createHorizontalStrut(32));
			hor.add(Box.createHorizontalStrut(32));
		}
		if (i % 3 == 2)
		{
			hor.add(Box.createHorizontalStrut(32));
		}
		
		buttons.add(Box.createVerticalStrut(8));
		JPanel labelPanel2 = getLabelPanel(ResImg.L_TB_V_G1);
		buttons.add(labelPanel2);
		buttons.add(Box.createVerticalStrut(4));
		
		i = 0;
		hor = null;

		for (AbstractButton b : buttonList)
		{
			b.setOpaque(false);
			if (i % 3 == 0)
			{
				hor = new JPanel();
				hor.setOpaque(false);
				hor.setLayout(new BoxLayout(hor, BoxLayout.X_AXIS));
				buttons.add(hor);
			}
			hor.add(copyButton(b));
			++i;
		}
		
		if (i % 3 == 1)
		{
			hor.add(Box.createHorizontalStrut(32));
			hor.add(Box.createHorizontalStrut(32));
		}
		if (i % 3 == 2)
		{
			hor.add(Box.createHorizontalStrut(32));
		}
		
		LinkedList<Object> components = new LinkedList<Object>();
		components.addAll(ui.getPopupButtonList());
		
		if (ui.getPopupButtonList()!=null && !ui.getPopupButtonList().isEmpty())
		{
			i = 0;
			hor = null;
			for (Object item : components)
			{
				// A String starts a new section: the unfinished row is padded and i is reset, so
				// the next button opens a new row.
				if (item instanceof String)
				{
					String label = (String)item;
					buttons.add(Box.createVerticalStrut(8));
					JPanel labelPanel = getLabelPanel(label);
					buttons.add(labelPanel);
					buttons.add(Box.createVerticalStrut(4));
					
					if (i % 3 == 1)
					{
						hor.add(Box.createHorizontalStrut(32));
						hor.add(Box.createHorizontalStrut(32));
					}
					if (i % 3 == 2)
					{
						hor.add(Box.createHorizontalStrut(32));
					}
					
					i = 0;
					continue;
				}
				else if (item instanceof AbstractButton)
				{
					AbstractButton b = (AbstractButton)item;
					b = copyButton(b);
					// copyButton returns null for buttons that are neither JButton nor
					// JToggleButton; those are left out.
					if (b == null)
						continue;
					
					if (i % 3 == 0)
					{
						hor = new JPanel();
						hor.setOpaque(false);
						hor.setLayout(new BoxLayout(hor, BoxLayout.X_AXIS));
						buttons.add(hor);
					}
					hor.add(b);
					++i;
				}
			}
			
			if (i % 3 == 1)
			{
				hor.add(Box.createHorizontalStrut(32));
				hor.add(Box.createHorizontalStrut(32));
			}
			if (i % 3 == 2)
			{
				hor.add(Box.createHorizontalStrut(32));
			}
		}

		m_OutermostPanel.add(buttons);
		m_TitlePanel.setVisible(false);
		
		// Sizes the dialog to its rows once the title panel is hidden.
		pack();
		
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
		{
			@Override
			public void eventDispatched(AWTEvent e)
			{
				try
				{
					// The first event seen after the dialog closes removes this listener, so it
					// does not outlive the dialog.
					if (!isShowing())
					{
						Toolkit.getDefaultToolkit().removeAWTEventListener(this);
						onOK();
						return;
					}
					if (e instanceof MouseEvent)
					{
						MouseEvent me = (MouseEvent)e;
						Point p = me.getLocationOnScreen();
						getBounds();
						
						if (me.getID() == MouseEvent.MOUSE_MOVED)
						{								
						}
						else if (me.getID() == MouseEvent.MOUSE_ENTERED)
						{
						}
						else if (me.getID() == MouseEvent.MOUSE_EXITED)
						{	
						}
						
						// Close the popup on any click outside of it
						if ((me.getID() == MouseEvent.MOUSE_PRESSED || me.getID() == MouseEvent.MOUSE_RELEASED || me.getID() == MouseEvent.MOUSE_CLICKED) && !insideOfPopup(p))
						{
							delayedClose();
						}
					}
				}catch(Throwable t)
				{
				}
				
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
	}
	
	/**
	 * A point counts as inside if a component's bounds contain it, if a combo box has its
	 * drop-down open, so picking from that list does not close the dialog, or if any child
	 * contains it, found by recursion.
	 */
	public boolean 	containsPoint(Component comp, Point p)
	{
		if (comp.getBounds().contains(p))
		{
			comp.getAccessibleContext().getAccessibleName();
			return true;
		}
		if (comp instanceof JComboBox)
		{
			JComboBox combo = (JComboBox)comp;
			if (combo.isPopupVisible())
			{
				return true;
			}
		}
		if (comp instanceof Container)
		{
			Container cont = (Container)comp;
			for (Component c : cont.getComponents())
				if (containsPoint(c, p))
					return true;
		}
		return false;
	}
	
	private boolean insideOfPopup(Point p)
	{
		if (getBounds().contains(p))
			return true;
		if (containsPoint(buttons, p))
			return true;
		return false;
	}
	
	//Create copies of the given buttons for the popup
	private AbstractButton copyButton(AbstractButton button)
	{
		// JButton and JToggleButton are separate subclasses of AbstractButton, so at most one of
		// the two branches builds a copy.
		JButton b = null;
		if (button instanceof JButton)
		{
			final JButton orig = (JButton)button;
			b = new JButton();
			b.setIcon(orig.getIcon());
			b.setPressedIcon(orig.getPressedIcon());
			b.setRolloverIcon(orig.getRolloverIcon());
			b.setRolloverSelectedIcon(orig.getRolloverSelectedIcon());
			b.setSelectedIcon(orig.getSelectedIcon());
			// Closing is deferred with invokeLater, so the original's listeners still run during
			// this click before the dialog is disposed.
			if (orig.getClientProperty("Romexis.Dont.Close.Popup") == null)
			{
				b.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								onOK();
							}
						});
					}
				});
			}
			ActionListener listeners[] = orig.getActionListeners();
			for (ActionListener action : listeners)
				b.addActionListener(action);
		}
		JToggleButton tb = null;
		if (button instanceof JToggleButton)
		{
			final JToggleButton orig = (JToggleButton)button;
			tb = new JToggleButton();
			// The copy starts in the original's selection state.
			tb.setSelected(orig.isSelected());
			tb.setIcon(orig.getIcon());
			tb.setPressedIcon(orig.getPressedIcon());
			tb.setRolloverIcon(orig.getRolloverIcon());
			tb.setRolloverSelectedIcon(orig.getRolloverSelectedIcon());
			tb.setSelectedIcon(orig.getSelectedIcon());
			ActionListener listeners[] = orig.getActionListeners();
			for (ActionListener action : listeners)
				tb.addActionListener(action);
			
			if (orig.getClientProperty("Romexis.Dont.Close.Popup") == null)
			{				
				tb.addActionListener(new ActionListener()
				{	
					@Override
					public void actionPerformed(ActionEvent e)
					{
						// Copies the new toggle state back to the original, so the toolbar button
						// matches what was clicked in the dialog.
						orig.setSelected(((JToggleButton)e.getSource()).isSelected());
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								onOK();
							}
						});
					}
				});
			}
		}
		
		AbstractButton b1 = null;
		
		if (b != null)
			b1 = b;
		if (tb != null)
			b1 = tb;
		if (b1 != null)
		{
			b1.putClientProperty("CYREREX_PLAIN_BUTTON", true);
			Icon icon = b1.getIcon();
			// The copy is fixed to its icon size, a w by h icon giving a w by h button, so the
			// original must have an icon.
			int width = icon.getIconWidth();
			int height = icon.getIconHeight();
			b1.setMinimumSize(new Dimension(width, height));
			b1.setPreferredSize(new Dimension(width, height));
			b1.setMaximumSize(new Dimension(width, height));
			b1.setToolTipText(button.getToolTipText());
			b1.setOpaque(false);
			return b1;
		}
		
		return null;
	}
	
	public static JPanel getLabelPanel(String title)
	{
		JPanel labelPanel = new GradientJPanel(null, false, false);
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		
		Color c = LAFConstants.DARK_BLUE;
		
		// The title is padded with two spaces on each side; the panel is then fixed at 96 pixels
		// wide and the label's preferred height.
		JLabel l = new JLabel("  " + title + "  ");
		l.setHorizontalTextPosition(JLabel.CENTER);
		l.setBackground(c);
		labelPanel.setBackground(c);
		l.setForeground(Color.WHITE);
		l.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));
		labelPanel.add(l);
		Dimension dim = new Dimension(96, labelPanel.getPreferredSize().height);
		labelPanel.setPreferredSize(dim);
		labelPanel.setMaximumSize(dim);
		labelPanel.setMinimumSize(dim);
		
		return labelPanel;
	}
	
	/**
	 * Deferred so the dialog is not disposed while the triggering event is still being dispatched.
	 */
	private void delayedClose()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{	
				onOK();
			}
		});
	}

	@Override
	public void onOK()
	{
		dispose();
	}

	@Override
	public void onCancel()
	{
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
	
	/**
	 * Appends extra titled rows after construction: Strings become section labels, and any other
	 * item is cast to JComponent and added as it is, with no copying and no close behaviour. An
	 * empty list returns before pack.
	 */
	public void addRowButtons(LinkedList<Object> components)
	{
		if (components.isEmpty())
			return;
		
		int i = 0;
		JPanel hor = null;
		for (Object item : components)
		{
			if (item instanceof String)
			{
				String label = (String)item;
				buttons.add(Box.createVerticalStrut(4));
				JPanel labelPanel = getLabelPanel(label);
				buttons.add(labelPanel);
				buttons.add(Box.createVerticalStrut(4));
				
				if (i % 3 == 1)
				{
					hor.add(Box.createHorizontalStrut(32));
					hor.add(Box.createHorizontalStrut(32));
				}
				if (i % 3 == 2)
				{
					hor.add(Box.createHorizontalStrut(32));
				}
				
				i = 0;
			}
			else
			{
				if (i % 3 == 0)
				{
					hor = new JPanel();
					hor.setOpaque(false);
					hor.setLayout(new BoxLayout(hor, BoxLayout.X_AXIS));
					buttons.add(hor);
				}
				hor.add((JComponent)item);
				++i;
			}
		}
		
		pack();
	}
}
