/*
 * Paints Swing menus (JMenu) in two styles, depending on whether the parent is a JMenuBar or a
 * popup. In a menu bar an armed or selected menu gets a flat blue fill and white text. Inside a
 * popup it gets a stretched rollover image, a shaded left column 28 pixels wide with a divider
 * line, and its own arrow. installUI picks the font once the parent is known, and
 * getPreferredMenuItemSize and paintText use the same parent test to size the item and place its
 * text.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.MenuElement;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuUI;

public class RomexisMenuUI extends BasicMenuUI
{
	public static ComponentUI createUI(JComponent b) 
	{
		return new RomexisMenuUI();
	}
	
    public void installUI(final JComponent c)
    {
        super.installUI(c);
        RomexisLookAndFeel.setFont(c);
        final JMenuItem item = (JMenuItem)c;
        
        
        // The parent is not known while the UI is installed, so the font is chosen on the first
        // hierarchy change; the listener removes itself so this runs only once.
        c.addHierarchyListener(new HierarchyListener()
        {
			@Override
			public void hierarchyChanged(HierarchyEvent e) 
			{
				item.removeHierarchyListener(this);
				if(menuItem.getParent() instanceof JMenuBar) 
		        {
		        	item.setFont(item.getFont().deriveFont(Font.BOLD,11f));
		        }
		        else
		        {
		        	item.setFont(item.getFont().deriveFont(11f));
		        }
			} }
        );
        c.setBackground(new Color(255,255,255));
        
    } 	
    
	protected void installDefaults() 
	{
		super.installDefaults();
		defaultTextIconGap = 1;
	}

    
	protected Dimension getPreferredMenuItemSize(JComponent c, Icon checkIcon, Icon arrowIcon, int defaultTextIconGap) 
	{
		Dimension i = super.getPreferredMenuItemSize(c, checkIcon, arrowIcon, defaultTextIconGap);
		// Height is fixed at 22 whatever the font. For example, a submenu in a popup whose base
		// width is 100 becomes 100 + 34 + 20 = 154: the 34 leaves room for the shaded column and
		// the 20 for the arrow.
		i.height = 22;
        if((c.getParent() != null) && (c.getParent() instanceof JMenuBar)) 
        {
        	i.width += 0;
        }
        else
        {
        	i.width += 34;
        }
        
        if(c instanceof JMenu && useCheckAndArrow()) 
        {
        	i.width += 20;
        }
        	
        	
		return i;
	}

    
	public void paint(Graphics g, JComponent c) 
	{
		JMenuItem b = (JMenuItem) c;
		ButtonModel model = b.getModel();
		Container parent = menuItem.getParent();
		if (parent instanceof JMenuBar) 
		{
			if (model.isArmed() || (model.isSelected())) 
			{
				g.setColor(new Color(90, 117, 188));
				g.fillRect(0, 0, b.getWidth(), b.getHeight());
			}
		} else 
		{
			// In a popup, an item highlights when armed; a JMenu also highlights while selected,
			// so an open submenu stays highlighted.
			if (model.isArmed() || (menuItem instanceof JMenu && model.isSelected())) 
			{
				g.setColor(b.getBackground());
				g.fillRect(0, 0, b.getWidth(), b.getHeight());
				// Enabled menus use the rollover image and disabled ones the button's disabled
				// image, each stretched to the item's size.
				if(b.isEnabled())
					g.drawImage(
							ImageFactory.strechImage(RomexisMenuItemUI.m_Rollover, 4, 4, 4, 4, b.getWidth(), b.getHeight(), true, null,null), 
							0, 0, null);
				else
					g.drawImage(
							ImageFactory.strechImage(RomexisButtonUI.m_Disabled, 4, 4, 4, 4, b.getWidth(), b.getHeight(), true, null,null), 
							0, 0, null);
			}
		}
		// hide the arrow from the default painting and draw it ourselves
		Icon a = arrowIcon;
		// Clearing the inherited field makes super.paint skip the arrow; restoring it afterwards
		// keeps the field set for later sizing and painting.
		arrowIcon = null;
		super.paint(g, c);
		arrowIcon = a;
		
		if(arrowIcon != null && useCheckAndArrow()) 
		{
			// The arrow is centred vertically and moved down one pixel, 4 pixels from the right
			// edge; for example, height 22 and icon height 8 give y = 8.
			int y = (b.getHeight() - arrowIcon.getIconHeight())/2 + 1;
			arrowIcon.paintIcon(
					c, 
					g, 
					b.getWidth() - arrowIcon.getIconWidth() - 4,
					y);
		}
		
		if( parent instanceof JMenuBar)
			return;
		
		// The grey and white lines at x 28 and 29 mark the edge of the column that paintBackground
		// shades.
		int h = b.getHeight();
		g.setColor(new Color(224,224,224));
		g.drawLine(28, 0, 28, h);
		g.setColor(new Color(255,255,255));
		g.drawLine(29, 0, 29, h);
	}

	/**
	 * Returns false only for a JMenu that is a top-level menu, which gets no arrow or extra width.
	 */
	private boolean useCheckAndArrow() 
	{
		boolean b = true;
		if(menuItem instanceof JMenu)
		{
			if(((JMenu)menuItem).isTopLevelMenu())
				b= false;
		}
		return b;
	}

	protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect, String text) 
	{
		ButtonModel model = menuItem.getModel();
		FontMetrics fm = g.getFontMetrics();
		int mnemIndex = menuItem.getDisplayedMnemonicIndex();
		
		
		
		// Scans the sibling items of the popup: the first sibling with an icon ends the scan,
		// while check-box and radio items only set popupVoidIcon.
		boolean popupHasIcon = false;
		boolean popupVoidIcon = false;
		Container c = menuItem.getParent();
		if (c instanceof JPopupMenu) 
		{
			MenuElement elems[] = ((JPopupMenu) c).getSubElements();
			for (MenuElement elem : elems)
			{
				if (elem instanceof JMenuItem && ((JMenuItem) elem).getIcon() != null)
				{
					popupHasIcon = true;
					break;
				} 
				else if(elem instanceof JCheckBoxMenuItem || elem instanceof JRadioButtonMenuItem)
				{
					popupVoidIcon = true;
				}
			}

		}

		if (menuItem.getParent() != null && (menuItem.getParent() instanceof JMenuBar))  
		{
			textRect.x += 0; //top-level menu
		} 
		else 
		{
			// The text moves 70 pixels right if this menu has its own icon, 13 if a sibling has an
			// icon or is a check or radio item, and 30 otherwise.
			if (menuItem.getIcon()!=null) 
				textRect.x += 70; 
			else  
				textRect.x += popupHasIcon || popupVoidIcon ? 13 :30;
		}

		if (!model.isEnabled()) 
		{
			// *** paint the text disabled 
			if (UIManager.get("MenuItem.disabledForeground") instanceof Color) 
			{
				// With no UIManager colour set, the disabled text is drawn twice instead, a
				// brighter copy and then a darker one offset up and left by one pixel, for an
				// embossed look.
				g.setColor(UIManager.getColor("MenuItem.disabledForeground"));
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text,
						mnemIndex, textRect.x,
						textRect.y + fm.getAscent());
			} 
			else 
			{
				g.setColor(menuItem.getBackground().brighter());
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text, mnemIndex,
						textRect.x, textRect.y + fm.getAscent());
				g.setColor(menuItem.getBackground().darker());
				RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text, mnemIndex,
						textRect.x - 1, textRect.y + fm.getAscent() - 1);
			}
		} 
		else
		{
			if (model.isArmed()|| (menuItem instanceof JMenu && model.isSelected())) 
			{
				g.setColor(selectionForeground);
			}

			// Here c is the parent, so only menu-bar menus get white text, drawn over the blue
			// fill from paint.
			if ((model.isArmed() || (model.isSelected()))
					&& c instanceof JMenuBar) 
			{
				g.setColor(Color.white);
			}

			RomexisButtonUI.drawStringUnderlineCharAt(menuItem, g, text, mnemIndex,
					textRect.x, textRect.y + fm.getAscent());
		}
	}

	protected void paintBackground(Graphics g, JMenuItem menuItem,Color bgColor) 
	{
		ButtonModel model = menuItem.getModel();
		Color oldColor = g.getColor();
		int menuWidth = menuItem.getWidth();
		int menuHeight = menuItem.getHeight();
        if(menuItem.isOpaque()) 
        {
        	// When highlighted, only the colour is set and nothing is filled; the highlight comes
        	// from paint.
        	if (model.isArmed() || (menuItem instanceof JMenu && model.isSelected())) 
        	{
        		g.setColor(bgColor);
        	}
        	else
        	{
            	Color c = menuItem.getBackground();
            	g.setColor(c);
            	g.fillRect(28, 0, menuWidth -28 , menuHeight);
            	// Inside a popup, the left column is drawn 10 units darker in each channel; in a
            	// menu bar both fills use the same colour.
            	if(!(menuItem.getParent() instanceof JMenuBar))
            		g.setColor(new Color(c.getRed()-10,c.getGreen()-10,c.getBlue()-10));
            	// The 29-pixel fill overlaps the content fill by one pixel at x = 28.
            	g.fillRect(0, 0, 28+1 , menuHeight);
        	}
        	g.setColor(oldColor);
        }
        else
        {
        	if (model.isArmed() || (menuItem instanceof JMenu && model.isSelected())) 
        	{
        		g.setColor(bgColor);
        		g.setColor(oldColor);        		
        	}

        }
        	
	}

}
