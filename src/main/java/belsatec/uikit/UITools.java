package belsatec.uikit;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupOp;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FileChooserUI;

import org.apache.commons.io.IOUtils;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.borders.RomexisShadowPopupFactory;

import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.tools.ImageTools;

import sun.awt.image.ToolkitImage;

public class UITools {
	private UITools() {
	}

	public static final int 	NOT_SELECTED = -1;
	public static final Color 	DEFAULT_BACKGROUND_COLOR = LAFConstants.BACKGROUND;
	public static final Color 	DARK_BLUE = LAFConstants.DARK_BLUE;
	public static final Color 	DEFAULT_JPANEL_GRAY = new Color (238,238,230);
	public static final Cursor 	DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor 	WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	public static final Cursor 	MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
	private static LookAndFeel 	m_RomexisLaf = null;
	private static Dimension	m_ScreenSize = null;
	private static boolean 		m_SmallXMode = false;
	private static boolean 		m_SmallYMode = false;
	private static boolean 		m_isMac = false;
	private static boolean		m_NoFades = false;
	private static boolean      m_isSmileDesignStandalone = false;

	
	public static int DEFAULT_BUTTONS_PER_ROW = 8;
	
	private static GraphicsEnvironment ge = GraphicsEnvironment.
	getLocalGraphicsEnvironment();
	
	public static void setSmallXMode(boolean mode){
		m_SmallXMode = mode;
	}
	
	public static void setSmallYMode(boolean mode){
		m_SmallYMode = mode;
	}
	
	public static boolean isInSmallXMode(){
		return m_SmallXMode;
	}

	public static boolean isInSmallYMode(){
		return m_SmallYMode;
	}

	public static void setIsMac(boolean val){
		m_isMac = val;
	}
	
	public static boolean isMac(){
		return m_isMac;
	}
	
	public static void setIsSmileDesignStandalone(boolean val){
		m_isSmileDesignStandalone = val;
	}
	
	public static boolean isSmileDesignStandalone(){
		return m_isSmileDesignStandalone;
	}
	
	public static void setNoFades(boolean val){
		m_NoFades = val;
	}
	
	public static boolean isNoFades(){
		return m_NoFades;
	}
	public static void setSystemLookAndFeel (){
		@SuppressWarnings("unused")
		LookAndFeel lf = UIManager.getLookAndFeel();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e){
			System.out.println("Failed to set system LookAndFeel");
		}
	}
	
	public static void setRomexisLookAndFeel (){
		try {
			if (m_RomexisLaf == null){
				m_RomexisLaf = new RomexisLookAndFeel();
			}
			UIManager.setLookAndFeel(m_RomexisLaf);
			
			//Install ToolTips
			RomexisShadowPopupFactory.install();
		}
		catch (Exception e){
			System.out.println("Failed to set Romexis LookAndFeel");
		}
	}

	/**
	 * Falls back to the default screen when the index is past the devices; a negative index is not
	 * checked.
	 */
	public static GraphicsDevice getCurrentGraphicsDevice (int n) {
		GraphicsDevice[] gs = 
			ge.getScreenDevices();

		if ((gs == null) || (n >= gs.length) )
			return (ge.getDefaultScreenDevice());
		else
			return (gs[n]);
	}
	
	public static GraphicsDevice getCurrentGraphicsDevice () {
		return (getCurrentGraphicsDevice (RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR).intValue()));
	}
	
	
	
	public static GraphicsConfiguration getCurrentGraphicsConfiguration (){
		int nDevice = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR).intValue();
		
		GraphicsDevice[] gs = 
			ge.getScreenDevices();

		if ((gs == null) || (nDevice >= gs.length) )
			return (ge.getDefaultScreenDevice().getDefaultConfiguration());
		else
			return (gs[nDevice].getDefaultConfiguration());
	}

	/**
	 * Returns the actual usable screensize for the desired monitor
	 * @return the usable screen size in pixel
	 */
	public static Dimension getUsableScreenSize (Window frame){
		// Monitor index from the properties; screen insets such as taskbars are subtracted. The
		// frame argument is not used.
		int nDevice = RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR).intValue();
		
		GraphicsDevice[] gs = 
			ge.getScreenDevices();

		
		if ((gs == null) || (nDevice >= gs.length) ){
			Rectangle r= ge.getMaximumWindowBounds();
			return new Dimension(r.width, r.height);
		}
		else {
			GraphicsConfiguration gc= gs[nDevice].getDefaultConfiguration();
			Rectangle r = gc.getBounds();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			r.width -= (insets.left + insets.right);
			r.height -= (insets.top + insets.bottom);
			return new Dimension(r.width, r.height);
		}
	}
		
	
	
	static WeakHashMap<Image, Image> m_Negatives = new WeakHashMap<Image, Image>(); 
	public static ImageIcon getNegative(ImageIcon ic){
		Image i = getNegative(ic.getImage());
		return new ImageIcon(i);
	}
	
	public static Image getNegative (Image i){
		// Negatives are cached weakly by source image, so an entry goes away once the source image
		// is no longer reachable. The image must already be loaded, or the size is -1.
		Image negative = m_Negatives.get(i);
		
		if (negative == null){
			BufferedImage image = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
			image.createGraphics().drawImage (i, 0, 0, null);
			
			byte[] negativeTable = new byte[256];
			for (int c=0; c<256; c++){
				negativeTable[c] = (byte)(255 - c);
			}
			ByteLookupTable negativeLookup = 
				new ByteLookupTable(0, negativeTable);
			// With offset 0 one table is used for every band, alpha included, so transparency is
			// inverted too.
			new LookupOp(negativeLookup, null).filter(image, image);
			
			m_Negatives.put(i, image);
			return image;
		}
		else {
			return negative;
		}
	}
	
	public static ImageIcon[] createButtonGraphics (String fileName){
		return (createButtonGraphics (ResApp.loadIcon(fileName)));
	}
	
	/**
	 * Returns {normal, selected, rollover}, each 50x50: the icon scaled, the icon on a dark blue
	 * rounded square, and the icon under a half transparent light gray round rect.
	 */
	public static ImageIcon[] createButtonGraphics (ImageIcon icon){
		BufferedImage biIcon = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = biIcon.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(icon.getImage(), 0, 0, 50, 50, null);
		g.dispose();
				
		//Create and draw selected graphic
		BufferedImage biSelected = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gSel = biSelected.createGraphics();
		gSel.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gSel.setColor(LAFConstants.DARK_BLUE);
		gSel.fillRoundRect(0, 0, 50, 50, 16, 16);
		gSel.drawImage(biIcon, 0, 0, null);		
		gSel.dispose();
		
		//Create and draw rollover graphic
		BufferedImage biRollover = new BufferedImage(50, 50, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gRoll = biRollover.createGraphics();
		gRoll.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		gRoll.drawImage(biIcon, 0, 0, null);
		gRoll.setColor(Color.LIGHT_GRAY);
		gRoll.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		gRoll.fillRoundRect(0, 0, 50, 50, 16, 16);	
		gRoll.dispose();
	
		ImageIcon retval[] = {new ImageIcon(biIcon),  
			                  new ImageIcon(biSelected),
			                  new ImageIcon(biRollover)};
		return retval;
	}
	
	/**
	 * Calculate the best dimension for a frame on "any" screensize
	 * 
	 * @param frame or null if screensize not synchronized with screen on which to open window
	 * @return the adjusted Screensize
	 */
	public static Dimension getScreenSize (Window frame) {
		// Once m_ScreenSize is set it is returned for every frame; nothing shown here sets it.
		if (m_ScreenSize != null) 
			return m_ScreenSize;
		
		//Default
		int usedWidth = 1280;
		int usedHeight = 1024;

		//Try to find a smart sollution

		//Do this only if frame is set
		if (frame == null || frame.getWidth() == 0) {			
			//Default
			Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
			return new Dimension(rect.width, rect.height);
		}

		//Frame is set
		boolean isVisible;
		Point framePos = frame.getLocation();

		//Get frame Position - handles Web-Start Multiscreen capable
		if (frame.isVisible()) {
			isVisible = frame.isVisible();
			if (!frame.isVisible()){
				frame.setVisible(true);
			}
			framePos = frame.getLocationOnScreen();
			if (!isVisible){
				frame.setVisible(false);
			}
		} 	

		//Get frame Rectangle
		Dimension frameDim = new Dimension (frame.getWidth(), frame.getHeight());		
		Rectangle frameRect = new Rectangle(framePos, frameDim);
		Rectangle screenRect;

		//Screen 
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();

		//Query Configuration for Multiscreen Environment
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] screenDevs = env.getScreenDevices();  

		//Check each screen for intersection
		boolean hit = false;
		for (int i = 0; i< screenDevs.length; i++){
			screenRect = screenDevs[i].getDefaultConfiguration().getBounds();
			//Check visible Rect
			Rectangle intersection = screenRect.intersection(frameRect);
			// A screen counts only if the frame overlaps it by more than 16 pixels in both
			// directions; the first such screen wins, otherwise 1280x1024 is returned.
			hit |= intersection.getWidth() > 16 && intersection.getHeight() > 16;			
			if (hit){ 
				usedWidth = screenRect.width;
				usedHeight = screenRect.height;
				break;
			}
		}	

		//Found a matching one
		return new Dimension(usedWidth, usedHeight);
	}
	
	/**
	 * Return the index of the selected radio button
	 * @param rb - radio button array to indicate a button not belonging to the array must have a value of null
	 * @return the index within the array if found -1 if not
	 */
	public static int getSelectedRadioButton (JRadioButton[] rb) {
		for (int i=0; i<rb.length; i++){
			if (rb[i] != null && rb[i].isSelected())
				return i;
		}
		return NOT_SELECTED;
	}
	
	/**
	 * Selects a button (if correct index is given) and deselects all others
	 * @param rb
	 * @param index
	 */
	public static void selectButton (AbstractButton[] rb, int index) {
		for (int i=0; i<rb.length; i++){
			rb[i].setSelected(i==index);
		}
	}
	
	public static int getSelectedComboBoxCode (JComboBox cb, int[] codes) {
		int nSelection = cb.getSelectedIndex();
		if (nSelection >= 0 && nSelection < codes.length)
				return (codes[nSelection]);

		return NOT_SELECTED;
	}
	
	public static double getSelectedComboBoxCode (JComboBox cb, double[] codes) {
		int nSelection = cb.getSelectedIndex();
		if (nSelection >= 0 && nSelection < codes.length)
				return (codes[nSelection]);

		// NOT_SELECTED is returned here as -1.0.
		return NOT_SELECTED;
	}
	
	public static String getSelectedComboBoxCode (JComboBox cb, String[] codes) {
		int nSelection = cb.getSelectedIndex();
		if (nSelection >= 0 && nSelection < codes.length)
			return (codes[nSelection]);

		return null;
	}
	
	public static void setComboBoxSelection(JComboBox cb, int[] codes, int code) {
		int nSelection = -1;
		// The first matching code wins; with no match -1 is passed, which clears the combo
		// selection.
		for (int i=0; nSelection<0 && i<codes.length; i++){
			if (code == codes[i]){ 
				nSelection = i;
			}
		}
		cb.setSelectedIndex (nSelection);
	}
	
	public static void setComboBoxSelection(JComboBox cb, double[] codes, double code) {
		int nSelection = -1;
		for (int i=0; nSelection<0 && i<codes.length; i++){
			// Doubles are compared with a tolerance of 0.00001 to absorb rounding.
			if (Math.abs(code - codes[i]) < 0.00001){ 
				nSelection = i;
			}
		}
		cb.setSelectedIndex (nSelection);
	}
	
	public static void setComboBoxSelection(JComboBox cb, String[] codes, String code) {
		int nSelection = -1;
		if (code != null){
			for (int i=0; nSelection<0 && i<codes.length; i++){
				if (code.equals(codes[i]))
					nSelection = i;
			}
		}
		cb.setSelectedIndex (nSelection);
	}
	
	/**
	 * Creates an array of checkboxes - if compact is set the insets (margins) are set to zero to save space
	 * @param cbs label strings for the buttons
	 * @param compact true if insets should be shrinked to zero
	 * @return
	 */
	public static JCheckBox[] createCheckBoxes (String[] cbs, boolean compact) {
		JCheckBox[] boxes = new JCheckBox[cbs.length];
		
		for (int i=0; i<cbs.length; i++){
			boxes[i] = new JCheckBox (cbs[i]);
			if (compact){
				Insets insets = boxes[i].getMargin();
				
				insets.bottom = 0;
				insets.top = 0;
				
				boxes[i].setMargin(insets);
			}
		}
		return boxes;
	}
	/**
	 * Returns the text for a given code
	 * @param code
	 * @param codes
	 * @param texts
	 * @return
	 */
	public static String getTextForCode (String code, String[] codes, String[] texts) {
		String retval = null;
		// The last matching code wins; null when nothing matches. A null entry in codes throws.
		for (int i=0; i<codes.length; i++){
			if (codes[i].equals(code)){
				retval = texts[i];
			}
		}
		return retval;
	}
	
	/**
	 * 
	 * @param c the component on which the frame shall be centered
	 * @param frame the frame itself
	 */
	public static void centerOnComponent (Component c, Window frame) {
		Dimension frameSize = frame.getSize();
		frame.setLocation (
				(c.getWidth() - frameSize.width)/2 + c.getLocationOnScreen().x,
				(c.getHeight() - frameSize.height)/2 + c.getLocationOnScreen().y);
	}
	
	
	/**
	 * Centers the frame on the screen
	 * @param frame the frame itself
	 */
	public static void centerOnScreen (Window frame) {
		Dimension screenDim = getScreenSize(null);
		Dimension frameSize = frame.getSize();
		frame.setLocation (
				(int)(screenDim.getWidth()-frameSize.width)/2,
				(int)(screenDim.getHeight()-frameSize.height)/2);
	}
	
	/**
	 * builds an basic button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip. 
	 * 
	 * @param action
	 * @param displayIcon Icon for the real display as of the Java conventions should be small do not confuse with the SmallIcon "tag" of the action commands
	 * @param toolTip
	 * @return
	 */
	public static JButton addButton (Action action, Icon displayIcon, String toolTip, boolean fixedSize, JComponent pane){
		JButton retval = createButton(action, displayIcon, toolTip, fixedSize);
		pane.add (retval);
		return retval;
	}
	
	/**
	 * constructs an basic button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip. 
	 * 
	 * @param action
	 * @param displayIcon Icon for the real display as of the Java conventions should be small do not confuse with the SmallIcon "tag" of the action commands
	 * @param toolTip
	 * @param fixedSize enforce fixed size according to icon if set to true
	 * @return
	 */
	public static JButton createButton (Action action, Icon displayIcon, String toolTip, boolean fixedSize){
		Dimension d = null;
		if (fixedSize){
			int w = displayIcon.getIconWidth();
			int h = displayIcon.getIconHeight();
			// Fixed size adds 2 pixels to the icon in each direction; toggle buttons use the exact
			// icon size.
			d = new Dimension (w+2, h+2);
		}
		return createButton (action, displayIcon, toolTip, d);
	}
	
	/**
	 * constructs an basic button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip. 
	 * 
	 * @param action
	 * @param displayIcon Icon for the real display as of the Java conventions should be small do not confuse with the SmallIcon "tag" of the action commands
	 * @param rollOver
	 * @param pressed
	 * @param toolTip
	 * @param fixedSize enforce fixed size according to icon if set to true
	 * @return
	 */
	public static JButton createButton (Action action, Icon displayIcon, Icon rollOver, Icon pressed, String toolTip, boolean fixedSize){
		Dimension d = null;
		if (fixedSize){
			// The fixed size is taken from the pressed icon, which therefore must not be null when
			// fixedSize is true.
			int w = pressed.getIconWidth();
			int h = pressed.getIconHeight();
			d = new Dimension (w+2, h+2);
		}
		return createButton (action, displayIcon, rollOver, pressed, toolTip, d);
	}
	
	/**
	 * constructs an basic button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip. 
	 * 
	 * @param action
	 * @param displayIcon Icon for the real display as of the Java conventions should be small do not confuse with the SmallIcon "tag" of the action commands
	 * @param toolTip
	 * @param d fixed size of the button or null
	 * @return
	 */
	public static JButton createButton (Action action, Icon displayIcon, String toolTip, Dimension d){
		return createButton (action, displayIcon, null, null, toolTip, d);
	}
	

	/**
	 * constructs an basic button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip. 
	 * 
	 * @param action
	 * @param displayIcon Icon for the real display as of the Java conventions should be small do not confuse with the SmallIcon "tag" of the action commands
	 * @param rollOver
	 * @param pressed
	 * @param toolTip
	 * @param d fixed size of the button or null
	 * @return
	 */
	public static JButton createButton (Action action, Icon displayIcon, Icon rollOver, Icon pressed, String toolTip, Dimension d){
		JButton retval = null;
		
		if (action != null) {
			// The icon and tooltip are written into the Action, so every other control sharing
			// this action changes too.
			action.putValue(Action.SMALL_ICON, displayIcon);
			action.putValue(Action.SHORT_DESCRIPTION, toolTip);
			retval = new JButton(action);
		} else 	{
			retval = new JButton(displayIcon);
			retval.setToolTipText(toolTip);
		}
		if (pressed != null) { 
			retval.setSelectedIcon(pressed);
			retval.setPressedIcon(pressed);
			retval.setRolloverSelectedIcon(pressed);
		}
		if (rollOver != null){
			retval.setRolloverIcon(rollOver);
		}
		
		retval.setAlignmentX (Component.LEFT_ALIGNMENT);
		retval.setAlignmentY (Component.TOP_ALIGNMENT);
		/*
		 * Adjust Sizes of Button
		 */
		if (d != null){
			retval.setMinimumSize(new Dimension (d));
			retval.setMaximumSize(new Dimension (d));
			retval.setPreferredSize(new Dimension (d));
			retval.setSize(new Dimension (d));
			
			// Fixed size buttons are flagged for the look and feel to paint plain.
			retval.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		}
		return retval;
	}
	
	

	/**
	 * builds an basic toggle button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip.
	 * 
	 * The toolButon itself
	 * 
	 * @param action
	 * @param toolTip
	 * @return
	 */
	public static JToggleButton addToggleButton (Action action, Icon displayDeselected, Icon displaySelected, String toolTip, boolean fixedSize, JComponent pane){
		JToggleButton retval = createToggleButton (action, displayDeselected, displaySelected, toolTip, fixedSize);
	
		pane.add (retval);
		return retval;
	}
	
	/**
	 * constructs an basic toggle button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip.
	 * 
	 * The toolButon itself
	 * 
	 * @param action
	 * @param toolTip
	 * @param fixedSize enforce fixed size according to icon if set to true
	 * @return
	 */
	public static JToggleButton createToggleButton (Action action, Icon displayDeselected, Icon displaySelected, String toolTip, boolean fixedSize){
		Dimension d = null;
		if (fixedSize){
			int w = displayDeselected.getIconWidth();
			int h = displayDeselected.getIconHeight();
			d = new Dimension (w, h);
		}
		return createToggleButton (action, displayDeselected, displaySelected, toolTip, d);
	}
	
	/**
	 * constructs an basic toggle button. It is configured by the passed action. This includes the
	 * set "SmallIcon" to set the default icon and optional the "ShortDescription" for the tooltip.
	 * 
	 * The toolButon itself
	 * 
	 * @param action
	 * @param toolTip
	 * @param d fixed size of the button or null
	 * @return
	 */
	public static JToggleButton createToggleButton (Action action, Icon displayDeselected, Icon displaySelected, String toolTip, Dimension d){
		// Unlike createButton the action is required here; null throws.
		action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		JToggleButton retval = new JToggleButton(action);
		
		retval.setAlignmentX (Component.LEFT_ALIGNMENT);
		retval.setAlignmentY (Component.TOP_ALIGNMENT);
		
		/*
		 * Set Icons 
		 */
		retval.setIcon(displayDeselected);
		retval.setSelectedIcon(displaySelected);
		retval.setPressedIcon(displaySelected);
		retval.setRolloverIcon(displaySelected);
		retval.setRolloverSelectedIcon(displaySelected);

		/*
		 * Adjust Sizes of Button
		 */
		if (d != null){
			retval.setMinimumSize(new Dimension (d));
			retval.setMaximumSize(new Dimension (d));
			retval.setPreferredSize(new Dimension (d));
		}
		return retval;
	}
	
	
	/**
	 * Searches for the first enabled tab in a Pane starting from the last one
	 * The pane will be set visible if a tab is found - otherwise an invisible pane is assumed
	 * 
	 * @param pane
	 */
	public static void selectFirstEnabled(JTabbedPane pane) {
		pane.setVisible(true);
		int nTabs = pane.getTabCount();
		
		boolean found = false;
		// Scanning from the last tab backwards leaves the lowest enabled index selected.
		for (int i=nTabs-1; i>=0; i--){
			if (pane.isEnabledAt(i)) {
				pane.setSelectedIndex(i);
				found = true;
			}
		}
		//Turn non enabled panes invisible
		if (!found) pane.setVisible(false);
	}
	/**
	 * Simple button generator by providing a button LinkedList
	 * @param panel
	 * @param btns
	 * @param buttonsPerRow
	 * @return the last row panel
	 */
	public static JPanel addButtonsToPanel (JPanel panel, LinkedList<AbstractButton> btns, int buttonsPerRow) {
		JPanel retval = null;
		Iterator<AbstractButton> it = btns.iterator();
		AbstractButton rb;
			
		int n = 1;
		while (it.hasNext()){
			rb = it.next();
					
			// A new horizontal row panel starts every buttonsPerRow buttons; an empty list returns
			// null.
			if (n == 1){
				retval = PanelFactory.createEmptyPanel (BoxLayout.X_AXIS);
				retval.setOpaque(false);
				panel.add (retval);
			}
					
			retval.add (rb);
					
			if (n >= buttonsPerRow){
				n = 1;
			}else {
				n++;
			}
		}
		return retval;
	}
	
	
	static Hashtable<JComponent, Boolean> m_Added = new Hashtable<JComponent, Boolean>();
	/**
	 * Every move, resize or hierarchy change of the parent queues a re-layout on the event thread,
	 * so the panel follows the parent after layout has settled.
	 */
	public static void initScrollerPanel (final JComponent parent, final Window frame, final JPanel p, final int location) {
		parent.addHierarchyBoundsListener(new HierarchyBoundsListener(){
			public void ancestorMoved(HierarchyEvent e) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run (){
						resizeScrollerPanel(parent, frame, p, location);
					}
				});
			}
			

			public void ancestorResized(HierarchyEvent e) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run (){
						resizeScrollerPanel(parent, frame, p, location);
					}
				});
			}
		});
		
		parent.addHierarchyListener(new HierarchyListener(){
			public void hierarchyChanged(HierarchyEvent e) {
				SwingUtilities.invokeLater(new Runnable(){
					public void run (){
						resizeScrollerPanel(parent, frame, p, location);
					}
				});
			}
		});
	}
	
	private static volatile int looper = 0;
	/**
	 * Layered panes keep the panel in m_Added so it is added or removed only once; a parent
	 * hidden, or smaller than 21x31, hides and detaches the panel.
	 */
	public static void resizeScrollerPanel (JComponent parent, Window frame, JPanel p, int location) {
		Boolean isAdded = m_Added.get(p);
		if (isAdded == null)
			isAdded = Boolean.FALSE;
		
		Dimension parentSize = parent.getSize();
		
		if (!parent.isShowing() || parentSize.width <= 20 || parentSize.height <= 30){
			p.setVisible(false);
			
			//Remove from LayeredPane if it is already added
			if (isAdded){
				JLayeredPane layeredPane = null;
				if (frame instanceof JFrame)
					layeredPane = ((JFrame) frame).getLayeredPane();
				
				if (frame instanceof JDialog)
					layeredPane = ((JDialog) frame).getLayeredPane();
				
				if (layeredPane != null)
					layeredPane.remove(p);
				
				m_Added.put (p, Boolean.FALSE);
			}
			return;
		}
		
		if (!isAdded){ 
			JLayeredPane layeredPane = null;
			if (frame instanceof JFrame)
				layeredPane = ((JFrame) frame).getLayeredPane();
			
			if (frame instanceof JDialog)
				layeredPane = ((JDialog) frame).getLayeredPane();
			
			if (layeredPane != null)
				layeredPane.add(p, JLayeredPane.PALETTE_LAYER);
			
			m_Added.put (p, Boolean.TRUE);
		}
		
		p.setVisible(true);
		//Retry once later if parent or frame is not yet showing
		if (!parent.isShowing() || !frame.isShowing()){
			System.out.println(
					"UITools:resizeScrollerPanel:parent:"+parent.isShowing()+
					":frame:"+frame.isShowing()+":looper:"+looper);
			if (looper < 1){
				SwingUtilities.invokeLater(new Runnable(){
					public void run (){
						resizeScrollerPanel(parent, frame, p, location);
					}
				});
			}
			looper = 1;
			return;
		}	
		
		looper = 0;
		
		Point loc = parent.getLocationOnScreen();
		Point frameLoc = frame.getLocationOnScreen();
		Insets insets = frame.getInsets();
		// TOP places a 22 pixel high strip across the top of the parent; any other value places a
		// 22 pixel wide strip 25 pixels in from the right edge. Positions are in layered pane
		// coordinates, that is screen offset minus the frame position and insets.
		switch (location){
			case SwingConstants.TOP:
				p.setLocation (loc.x-frameLoc.x -insets.left, loc.y-frameLoc.y -insets.top);
				p.setSize(new Dimension (parent.getWidth(), 22));
				break; 
			default:
				p.setLocation(loc.x-frameLoc.x -insets.left + parent.getWidth() - 25,
						loc.y-frameLoc.y -insets.top);
				p.setSize(new Dimension (22, parent.getHeight()));
				break;
		}
	}
	
	public static File[] openFileChooser (Frame frame, final RxFileFilter filter, 
			File dir, String title, String approveButtonText, boolean multiSelection, boolean openDialog,
			boolean showPreview, boolean showDirsOnly, boolean showFilesAndDirsFilter){
		return openFileChooser(frame, filter,  dir,  title,  approveButtonText,  multiSelection,  openDialog,
				 showPreview,  showDirsOnly,  showFilesAndDirsFilter, false) ;
	}
	
	public static File[] openFileChooser (Frame frame, final RxFileFilter filter, 
				File dir, String title, String approveButtonText, boolean multiSelection, boolean openDialog,
				boolean showPreview, boolean showDirsOnly, boolean showFilesAndDirsFilter, boolean preferNativeDialog){
		return openFileChooser(frame, filter, dir, title, approveButtonText, multiSelection, openDialog,
				 showPreview, showDirsOnly, showFilesAndDirsFilter, preferNativeDialog, -1);
	}
	
	public static File[] openFileChooser (Frame frame, final RxFileFilter filter, 
			File dir, String title, String approveButtonText, boolean multiSelection, boolean openDialog,
			boolean showPreview, boolean showDirsOnly, boolean showFilesAndDirsFilter, boolean preferNativeDialog, int fileSelectionMode){
		return openFileChooser(frame, filter, dir, title, approveButtonText, multiSelection, openDialog,
				 showPreview, showDirsOnly, showFilesAndDirsFilter, preferNativeDialog, fileSelectionMode, null);
	}

	public static File[] openFileChooser (Frame frame, final RxFileFilter filter, 
			File dir, String title, String approveButtonText, boolean multiSelection, boolean openDialog,
			boolean showPreview, boolean showDirsOnly, boolean showFilesAndDirsFilter, boolean preferNativeDialog, int fileSelectionMode, String selectedFileName){
		return openFileChooser (frame,  filter, 
			 dir,  title,  approveButtonText,  multiSelection,  openDialog,
			showPreview,  showDirsOnly,  showFilesAndDirsFilter,  preferNativeDialog,  fileSelectionMode,  selectedFileName,  false);
	}
	
	/**
	 * Opens a filechooser
	 * 
	 * @param frame
	 * @param filter
	 * @param dir
	 * @param title
	 * @param approveButtonText
	 * @param multiSelection
	 * @param openDialog
	 * @param showPreview
	 * @param showDirsOnly
	 * @param showFilesAndDirsFilter
	 * @param preferNativeDialog use the native file dialog unless forceSwing is set
	 * @param fileSelectionMode
	 * @param selectedFileName
	 * @param forceSwing always use the Swing file chooser
	 * @return an array with the selected files - null if nothing is selected
	 */
	public static File[] openFileChooser (final Frame frame, final RxFileFilter filter, 
			File dir, String title, String approveButtonText, boolean multiSelection, boolean openDialog,
			boolean showPreview, boolean showDirsOnly, boolean showFilesAndDirsFilter, boolean preferNativeDialog, int fileSelectionMode, String selectedFileName, boolean forceSwing){
		File[] retval = null;
		// Global setting 206 with default 1 turns on the native dialog; the Swing chooser is used
		// only when both this setting and preferNativeDialog are off, or when forceSwing is set.
		boolean useNativeDialog = RxSettings.getGN(206, 1) == 1;
		
		if ((!useNativeDialog && !preferNativeDialog) || forceSwing){
			// The Swing chooser is shown in the system look and feel; the Romexis look and feel is
			// restored as soon as the dialog closes.
			setSystemLookAndFeel();
			
			JFileChooser chooser = null;
			if (dir != null){
				chooser = new JFileChooser (dir);		
			} else {
				chooser = new JFileChooser();
			}
			if (selectedFileName != null){
				FileChooserUI ui = chooser.getUI();
				try {
					// The file name is set by reflection because setFileName exists only on some
					// chooser UI classes; if it is missing the name is skipped and the trace
					// printed.
					Method m = ui.getClass().getMethod("setFileName", String.class);
					m.invoke(ui, selectedFileName);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
			
			chooser.setAcceptAllFileFilterUsed(showFilesAndDirsFilter);
			chooser.setFileFilter(filter);
			chooser.setMultiSelectionEnabled(multiSelection);
			chooser.setDialogType(openDialog ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
			
			if (showDirsOnly) {
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			} else if (fileSelectionMode > -1){
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			}
			
			if (approveButtonText != null)
				chooser.setApproveButtonText (approveButtonText);
			
			if (title != null)
				chooser.setDialogTitle (title);

			class ImagePreview extends JPanel implements PropertyChangeListener{
				File file;
				BufferedImage preview;
				boolean loading;
				int offx;
				int offy;
				JPanel previewPanel;
				JPanel infoPanel;
				JLabel name, size, type;
				
				public ImagePreview (JFileChooser chooser) {
					setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
					
					previewPanel = new JPanel(){
						public void paintComponent (Graphics g) {
							super.paintComponent(g);
							
							Insets l = getInsets();
							if (preview != null) {
								g.drawImage(preview, l.left + offx, l.top + offy, null);
							}
						}
					};
					
					Dimension d = new Dimension(200, 180);
					previewPanel.setMaximumSize(d);
					previewPanel.setPreferredSize(d);
					previewPanel.setMinimumSize(d);
					previewPanel.setSize(d);
					previewPanel.setLayout(new BoxLayout(previewPanel, BoxLayout.Y_AXIS));
					previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_PREVIEW));
					
					infoPanel = new JPanel();
					infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
	 				
					name = new JLabel(" ");
					size = new JLabel(" ");
					type = new JLabel(" ");

					infoPanel.add(name);
					infoPanel.add(size);
					infoPanel.add(type);
					infoPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_IMAGE_INFORMATION));
					
					Dimension d2 = infoPanel.getPreferredSize();
					d2.width = 200;
					
					infoPanel.setMaximumSize(d2);
					infoPanel.setPreferredSize(d2);
					infoPanel.setMinimumSize(d2);
					infoPanel.setSize(d2);
					
					add(previewPanel);
					add(infoPanel);
					
					chooser.addPropertyChangeListener(this);
				}
				public void propertyChange (PropertyChangeEvent e) {
					String prop = e.getPropertyName();
					if ("directoryChanged".equals(prop)) {
						file = null;
						return;
					}
					if ("SelectedFileChangedProperty".equals (prop)) {
						File newFile = (File)e.getNewValue();
						
						//deselection
						if (newFile == null) {
							return;
						}
						
						// Choosing the same file again does not reload the preview; a directory
						// change clears the remembered file so it is loaded anew.
						if (newFile.equals(file))
							return;
						
						file = newFile;
						
						// Decoding runs on its own thread so the dialog stays responsive;
						// loadImage then updates labels and the border from that thread.
						Thread t = new Thread(new Runnable() {
							public void run() {
								loadImage();
							}
						});
						loading = true;
						previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_LOADING_PREVIEW));
						t.start();
						repaint();
					}
				}

				private synchronized void loadImage () {
					File file = this.file;
					if (file == null) {
						loading = false;
						previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_PREVIEW));
						return;
					}
					Image i = null;
					int bpp = -1;
					
					try{
						if (file.getName().toLowerCase().endsWith("jpg")) {
							//JPEGs are loaded through the toolkit first, ImageIO is the fallback
							i = new ImageIcon (file.getAbsolutePath()).getImage();
								
							// ImageIcon returns a ToolkitImage here; a null BufferedImage from it
							// means the toolkit has no decoded pixels, so the file is read again
							// through ImageIO.
							if (i instanceof ToolkitImage) {
								BufferedImage bi = ((ToolkitImage)i).getBufferedImage();
								if (bi != null) {
									bpp = ImageTools.getBitDepth(bi);
								} else {
									i = javax.imageio.ImageIO.read (file);
								}
							}
						} else {
							i = javax.imageio.ImageIO.read (file);
						}
					} catch (IOException e){
						loading = false;
						preview = null;
						name.setText("");
						size.setText("");
						type.setText("");
						
						previewPanel.setBorder(BorderFactory.createTitledBorder("Error:"+e));
						return;
					}
					
					loading = false;
					if (i == null){
						preview = null;
						name.setText("");
						size.setText("");
						type.setText("");
						
						previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_NO_PREVIEW_AVAILABLE));
						return;
					}
					
					Insets insets = previewPanel.getInsets();
					int w = previewPanel.getWidth() - insets.left - insets.right;
					int h = previewPanel.getHeight() - insets.top - insets.bottom;
					
					int imgWidth = i.getWidth(null);
					int imgHeight = i.getHeight(null);
					
					offx = offy = 0;
					
					// The longer side is scaled to the panel. Example: a 400x200 image in a
					// 188x150 area becomes 188x94 and is moved down by (150-94)/2 = 28 pixels.
					if (imgWidth >= imgHeight) {
						imgHeight *= ((double)w/(double)imgWidth);
						imgWidth = w;
						
						offy = (h-imgHeight)/2;
						if (offy < 0)
							offy = 0;
					} 
					
					// After the first branch the width equals the panel width, so this only runs
					// for images that were taller than wide on entry, or when the scaled height
					// still exceeds the width.
					if (imgWidth < imgHeight) {
						imgWidth *= ((double)h/(double)imgHeight);
						imgHeight = h;
						
						offx = (w-imgWidth)/2;
						if (offx < 0)
							offx = 0;
					}
					
					if (i instanceof BufferedImage) {
						bpp = ImageTools.getBitDepth((BufferedImage)i);
					}
					
					String iioAttrs = "?";
					
					FileInputStream fis = null;
					ImageInputStream iis = null;
					try {
						fis = new FileInputStream(file);
						iis = ImageIO.createImageInputStream(new BufferedInputStream (fis));
						Iterator iter = ImageIO.getImageReaders(iis);
						// When several readers match, the format name of the last one wins; "?"
						// stays when none match or the stream cannot be opened.
						while (iter.hasNext()) {
							ImageReader r = (ImageReader)iter.next();
							iioAttrs = r.getFormatName();
						}
					} catch (IOException ioex) {
					
					} finally {
						IOUtils.closeQuietly(iis, fis);
					}
					
					name.setText(file.getName());
					// The size is rounded up to whole kilobytes, so a 1025 byte file shows as 2 KB
					// and an empty file as 0 KB.
					size.setText(i.getWidth(null)+" x " +i.getHeight(null) + ", " + ((file.length()+1023)/1024) + " KB");
					type.setText(bpp+" bit "+iioAttrs);
					
					preview = new BufferedImage (w, h, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = preview.createGraphics();
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					
					// 16 bit images are reduced to 8 bit before drawing; if that fails the
					// original image is drawn as it is.
					if (bpp == 16 && i instanceof BufferedImage) {
						try{
							i = ImageTools.scale16to8((BufferedImage)i);
						} catch (Exception e) {
							
						}
					}
					
					g.drawImage(i, 0, 0, imgWidth, imgHeight, null);
					g.dispose();
					
					previewPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMPORT_PREVIEW));
					repaint();
				}
			}
			
			if (showPreview){
				chooser.setAccessory(new ImagePreview (chooser));
			}
			
			// showOpenDialog is used for save dialogs too; the dialog type set above still decides
			// the open or save behaviour.
			int choice = chooser.showOpenDialog (frame);
			
			setRomexisLookAndFeel ();
			
			// Only CANCEL_OPTION gives null; on error or close the selection is still read and can
			// be an array holding null.
			if (choice == JFileChooser.CANCEL_OPTION) {
				retval = null;
			} 
			else if (multiSelection){
				retval = chooser.getSelectedFiles();
				System.out.println("UITools:openFileChooser:multiselection:"+retval.length);
			} 
			else {
				File file = chooser.getSelectedFile();
				// In directory mode with nothing picked, the directory being viewed counts as the
				// selection.
				if (file == null && showDirsOnly){
					file = chooser.getCurrentDirectory();
				}
				retval = new File[1];
				retval[0] = file;
				System.out.println("UITools:openFileChooser:singleselection:"+retval.length);
			}
		}else {	
			if (title == null)
				title = RxDialog.m_DialogTitle;
			
			// This system property makes the native dialog pick folders on macOS and is reset on
			// every call.
			System.setProperty("apple.awt.fileDialogForDirectories", showDirsOnly ? "true":"false");
			FileDialog chooser = new FileDialog (frame, title, openDialog ? FileDialog.LOAD: FileDialog.SAVE);
			
			if (multiSelection){
				try{
					// setMultipleMode and getFiles are called by reflection so the code also runs
					// on Java versions without them; on failure it falls back to single selection.
					Method m = Class.forName("java.awt.FileDialog").getMethod("setMultipleMode", new Class[]{boolean.class});
					m.invoke (chooser, new Boolean[] {true});
				} catch(Throwable t) {
					multiSelection = false;
				}
			}
			
			if (filter != null){
				chooser.setFilenameFilter(new FilenameFilter(){
					public boolean accept(File arg0, String arg1) {
						if (showFilesAndDirsFilter) {
							return true;
						} else {
							String path = arg0.getAbsolutePath();
							
							// The directory path and name are joined without a separator, so the
							// filter sees the name right after the last directory name.
							return (filter.accept(new File(path + arg1)));
						}
					}
				});
			}
			
			if (dir != null)
				chooser.setDirectory(dir.getAbsolutePath());
			
			if (selectedFileName != null){
				chooser.setFile(selectedFileName);
			}
			
			chooser.setVisible(true);

			if (multiSelection) {
				try{
					Method m = Class.forName("java.awt.FileDialog").getMethod("getFiles", new Class[]{});
					retval = ((File[])m.invoke (chooser, new Object[] {}));
				} catch(Throwable t) {
					t.printStackTrace(System.out);
				}
			} else {
				// When getFile() is null the joined path holds the text "null", which is why the
				// null check below decides the result.
				String path = chooser.getDirectory() + chooser.getFile();
				if (chooser.getFile() == null){
					retval = null;
				} else {
					retval = new File[1];
					retval[0] = new File(path);
				}
			}
		}
		return retval;
	}
}
