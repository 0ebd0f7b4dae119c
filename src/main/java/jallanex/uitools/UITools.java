/*
 * Static Swing helpers shared across screens: colour and cursor constants, look-and-feel switching
 * and two small-mode flags. They also find the size of the screen a window is on and map the
 * selection of radio buttons and combo boxes to and from parallel code arrays. Further helpers
 * build icon buttons and toggle buttons with fixed sizes, pick a tab and lay buttons out in rows.
 * The class holds no per-call state beyond the static look-and-feel, screen-size cache and mode
 * flags.
 */
package jallanex.uitools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class UITools {

    /**
     * Matches the -1 returned by getSelectedRadioButton and the int combo lookup when nothing is
     * selected.
     */
    public static final int NOT_SELECTED = -1;
    
	public static final Color DEFAULT_BACKGROUND_COLOR = new Color(0x97, 0xA9, 0xCF);
	public static final Color DARK_BLUE = new Color(0x5A, 0x75, 0xBC);
	public static final Color DEFAULT_JPANEL_GRAY = new Color(238, 238, 230);

    public static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    public static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);


    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private UITools() {
    }
	private static LookAndFeel m_RomexisLaf;

	private static Dimension m_ScreenSize;

	/**
	 * Only stored and returned by the accessors below.
	 */
	private static boolean m_SmallXMode = false;
	private static boolean m_SmallYMode = false;

	public static void setSmallXMode(boolean val) {
		m_SmallXMode = val;
	}

	public static void setSmallYMode(boolean val) {
		m_SmallYMode = val;
	}

	public static boolean isInSmallXMode() {
		return m_SmallXMode;
	}

	public static boolean isInSmallYMode() {
		return m_SmallYMode;
	}

	/**
	 * On failure the current look and feel stays in place and only a console message is printed.
	 */
	public static void setSystemLookAndFeel() {
		UIManager.getLookAndFeel();


		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
			System.out.println("Failed to set system LookAndFeel");
		}
		
	}

	/**
	 * Any exception from UIManager is printed, not rethrown.
	 */
	public static void setRomexisLookAndFeel() {
		try {
			if(m_RomexisLaf == null) {
			}
			UIManager.setLookAndFeel(m_RomexisLaf);
		}
		catch (Exception e) {
			System.out.println("Failed to set Romexis LookAndFeel");
		}
	}

	
	/**
	 * Finds the bounds of the first screen device that overlaps the window by more than 16 pixels
	 * in both directions, else 1280x1024; e.g. an 800x600 window at (1300,100) misses a 1280x1024
	 * screen at the origin but overlaps a 1920x1080 screen at x=1280, so 1920x1080 is returned.
	 */
	public static Dimension getScreenSize(Window frame) 
		{
		if(m_ScreenSize != null)
			{
			return m_ScreenSize;
			}
		
		int width = 1280;
		int height = 1024;
		
	    // A missing or unsized window falls back to the default screen's bounds.
	    if(frame == null || frame.getWidth() == 0)
	    	{
	        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	        Rectangle r = ge.getDefaultScreenDevice( ).getDefaultConfiguration( ).getBounds();
	        return new Dimension(r.width, r.height);
	    	}

		
		
	    Point l = frame.getLocation();
	    if (frame.isVisible())
	    	{
	        boolean visible = frame.isVisible();
	        if (!frame.isVisible())
	        	{
	            frame.setVisible(true);
	        	}
	        
	        l = frame.getLocationOnScreen();
	        if (!visible)
	        	{
	            frame.setVisible(false);
	        	}
	    	}
		
	    Dimension s = new Dimension(frame.getWidth(), frame.getHeight());
	    Rectangle w = new Rectangle(l, s);
	    
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenDim = tk.getScreenSize();
	    
	    
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
				
		boolean ok = false;
		Rectangle r = null;
	    
		for (int j = 0; j < gs.length; j++)
			{ 
			GraphicsDevice gd = gs[j];
			r = gd.getDefaultConfiguration().getBounds();

			Rectangle i = r.intersection(w);
			ok |= i.getWidth() > 16 && i.getHeight() > 16;
			if (ok) 
				{
	            width = r.width;
	            height = r.height;
	            break;
				}
			}

		return new Dimension(width, height);
		}
	
	
	/**
	 * Skips null entries and returns the index of the first selected button, or -1.
	 */
	public static int getSelectedRadioButton(JRadioButton[] buttons)
		{
		for(int n = 0; n < buttons.length; n++)
			{
			if(buttons[n] != null)
				{
				if(buttons[n].isSelected())return n;
				}
			}
		return -1;
		}

	/**
	 * Any index outside the array, such as -1, deselects every button.
	 */
	public static void selectButton(AbstractButton[] buttons, int nSelected)
		{
		for(int n = 0; n < buttons.length; n++)
			{
			buttons[n].setSelected((n==nSelected));
			}
		}

	/**
	 * The codes array runs parallel to the combo items; a missing selection or an index past the
	 * codes gives -1.
	 */
	public static int getSelectedComboBoxCode(JComboBox cbox, int[] codes)
		{
		int index = cbox.getSelectedIndex();
		if( (index >= 0) && (index < codes.length) )
			{
			return codes[index];
			}
		
		return -1;
		}

	public static double getSelectedComboBoxCode(JComboBox cbox, double[] codes)
		{
		int index = cbox.getSelectedIndex();
		if( (index >= 0) && (index < codes.length) )
			{
			return codes[index];
			}
		
		return -1.0;
		}

	public static String getSelectedComboBoxCode(JComboBox cbox, String[] codes)
		{
		int index = cbox.getSelectedIndex();
		if( (index >= 0) && (index < codes.length) )
			{
			return codes[index];
			}
		
		return null;
		}

	/**
	 * The loop stops at the first match; no match passes -1, which clears the selection.
	 */
	public static void setComboBoxSelection(JComboBox cbox, int[] codes, int selectedCode)
		{
		int nIndex = -1;
		for(int n = 0; (nIndex < 0) && (n < codes.length); n++)
			{
			if(selectedCode == codes[n])
				{
				nIndex = n;
				}
			}

		cbox.setSelectedIndex(nIndex);
		}

	public static void setComboBoxSelection(JComboBox cbox, double[] codes, double selectedCode)
		{
		int nIndex = -1;
		for(int n = 0; (nIndex < 0) && (n < codes.length); n++)
			{
			// The tolerance lets values off by rounding match, e.g. 0.1+0.2 selects a code of 0.3.
			if(Math.abs(selectedCode-codes[n]) < 0.00001)
				{
				nIndex = n;
				}
			}

		cbox.setSelectedIndex(nIndex);
		}

	public static void setComboBoxSelection(JComboBox cbox, String[] codes, String selectedCode)
		{
		int nIndex = -1;
		// A null code clears the selection.
		if(selectedCode != null)
			{
			for(int n = 0; (nIndex < 0) && (n < codes.length); n++)
				{
				if(selectedCode.equals(codes[n]))
					{
					nIndex = n;
					}
				}
			}

		cbox.setSelectedIndex(nIndex);
		}

	public static JCheckBox[] createCheckBoxes(String[] labels, boolean bMinMargin)
		{
		JCheckBox[] boxes = new JCheckBox[labels.length];
		for(int n = 0; n < labels.length; n++)
			{
			boxes[n] = new JCheckBox(labels[n]);
			if(bMinMargin)
				{
				// Zeroes only the top and bottom margins so the boxes stack tightly.
				Insets insets = boxes[n].getMargin();
				insets.bottom = 0;
				insets.top = 0;
				boxes[n].setMargin(insets);
				}
			}

		return boxes;
		}

	public static String getTextForCode(String code, String[] codes, String[] values)
		{
		String text = null;
		// There is no break, so with duplicate codes the last match's value is returned; null when
		// none match.
		for(int n = 0; n < codes.length; n++)
			{
			if(codes[n].equals(code))
				{
				text = values[n];
				}
			}

		return text;
		}

	/**
	 * Centres the window over c's on-screen area: c at (100,200) sized 400x300 and a 200x100
	 * window gives (200,300); c must be showing for getLocationOnScreen.
	 */
	public static void centerOnComponent(Component c, Window window)
		{
		Dimension wnddim = window.getSize();
		int x = ((c.getWidth() - wnddim.width)/2) + c.getLocationOnScreen().x;
		int y = ((c.getHeight() - wnddim.height)/2) + c.getLocationOnScreen().y;
		window.setLocation(x,y);
		}

	public static JButton addButton(Action action, Icon icon, String toolTip, boolean sizeByIcon, JComponent parent)
		{
		JButton button = createButton(action, icon, toolTip, sizeByIcon);
		parent.add(button);
		return button;
		}
	
	/**
	 * Sized by the icon plus 2 pixels each way, e.g. 24x24 gives a 26x26 button.
	 */
	public static JButton createButton(Action action, Icon icon, String toolTip, boolean sizeByIcon)
		{
		Dimension d = null;
		
		if(sizeByIcon)
			{
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			d = new Dimension(w+2, h+2);
			}
		
		return createButton(action, icon, toolTip, d);
		}

	/**
	 * Size here comes from the selected icon, which must be non-null when sizeByIcon is true.
	 */
	public static JButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon selectedIcon, String toolTip, boolean sizeByIcon)
		{
		Dimension d = null;
		
		if(sizeByIcon)
			{
			int w = selectedIcon.getIconWidth();
			int h = selectedIcon.getIconHeight();
			d = new Dimension(w+2, h+2);
			}
		
		return createButton(action, icon, rolloverIcon, selectedIcon, toolTip, d);
		}
	
	public static JButton createButton(Action action, Icon icon, String toolTip, Dimension size)
		{
		return createButton(action, icon, null, null, toolTip, size);
		}
		
	public static JButton createButton(Action action, Icon icon, Icon rolloverIcon, Icon selectedIcon, String toolTip, Dimension size)
		{
		JButton button = null;
		
		if(action != null)
			{
			// Icon and tooltip are written into the shared Action, so other components built from
			// it see them too.
			action.putValue(javax.swing.Action.SMALL_ICON, icon);
			action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
			button = new JButton(action);
			}
		else
			{
			button = new JButton(icon);
			button.setToolTipText(toolTip);
			}
		
		if(selectedIcon != null)
			{
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);

			button.setRolloverSelectedIcon(selectedIcon);
			}
		
		if(rolloverIcon != null)
			{
			button.setRolloverIcon(rolloverIcon);
			}

		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setAlignmentY(Component.TOP_ALIGNMENT);

		
		// Equal minimum, maximum and preferred sizes fix the button to size in any layout.
		if(size != null)
			{
			button.setMinimumSize(new Dimension(size));
			button.setMaximumSize(new Dimension(size));
			button.setPreferredSize(new Dimension(size));
			button.setSize(new Dimension(size));
			}
		
		return button;
		}

	public static JToggleButton addToggleButton(Action action, Icon icon, Icon selectedIcon, String toolTip, boolean sizeByIcon, JComponent parent)
		{
		JToggleButton button = createToggleButton(action, icon, selectedIcon, toolTip, sizeByIcon);
		parent.add(button);
		return button;
		}

	/**
	 * Unlike createButton, no 2-pixel padding is added.
	 */
	public static JToggleButton createToggleButton(Action action, Icon icon, Icon selectedIcon, String toolTip, boolean sizeByIcon)
		{
		Dimension d = null;
		
		if(sizeByIcon)
			{
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			d = new Dimension(w, h);
			}
		
		return createToggleButton(action, icon, selectedIcon, toolTip, d);
		}

	public static JToggleButton createToggleButton(Action action, Icon icon, Icon selectedIcon, String toolTip, Dimension size)
		{
		// Requires a non-null action.
		action.putValue(javax.swing.Action.SHORT_DESCRIPTION, toolTip);
		JToggleButton button = new JToggleButton(action);

		button.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setAlignmentY(Component.TOP_ALIGNMENT);


		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);

		// The selected icon also serves as the rollover icon, so hovering shows the selected look.
		button.setRolloverIcon(selectedIcon);
		button.setRolloverSelectedIcon(selectedIcon);

		
		if(size != null)
			{
			button.setMinimumSize(new Dimension(size));
			button.setMaximumSize(new Dimension(size));
			button.setPreferredSize(new Dimension(size));
			}
		
		return button;
		}
		
	
	public static void selectFirstEnabled(JTabbedPane tabbedPane)
		{
		tabbedPane.setVisible(true);
		int count = tabbedPane.getTabCount();
		
		boolean selected = false;
		// Scanning from the end means the last assignment is the lowest enabled index, so the
		// first enabled tab ends up selected.
		for(int n = count-1; n >=0; n--)
			{
			if(tabbedPane.isEnabledAt(n))
				{
				tabbedPane.setSelectedIndex(n);
				selected = true;
				}
			}
		
		// All disabled
		if(!selected)
			{
			tabbedPane.setVisible(false);
			}
		}
	
	/**
	 * Puts the buttons into transparent sub-panels of buttonsPerRow each, e.g. 5 buttons at 2 per
	 * row give sub-panels of 2, 2 and 1; a value of 1 or less gives one button per sub-panel.
	 */
	public static void addButtonsToPanel(JPanel panel, LinkedList<AbstractButton> buttons, int buttonsPerRow)
		{
		int idx = 1;
		JPanel bpanel = null;
		for(AbstractButton button : buttons)
			{
			if(idx == 1)
				{
				bpanel = new JPanel();
				bpanel.setOpaque(false);
				panel.add(bpanel);
				}
			
			bpanel.add(button);
			
			if(idx < buttonsPerRow)
				{
				idx++;
				}
			else
				{
				idx = 1;
				}
			}
		
		}
	
	}
