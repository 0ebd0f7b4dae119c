/*
 * Lays out and paints a patient's images by category in five display modes: category tiles (0),
 * all images under collapsible headings (1), a one-category grid (2), a filmstrip (3) and a
 * carousel (4). setImages and filterImages fill the per-category lists. setMode turns those lists,
 * the mode and the display flags into per-image rectangles and a preferred size, so it has to run
 * after any list or option change. paintComponent and the mouse and wheel listeners both work from
 * those rectangles. Timers and short-lived threads animate scrolling, fades, the zoom-to-open
 * effect and the carousel, which resamples an off-screen rendering that setMode prepares.
 */
package renvitec.ui;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import sellemex.iclient.IImagingServices;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.BoxLayout;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import cyrerex.RomexisLookAndFeel;
import sellemex.typesg.ImageAttrib;
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.AbstractAction;
import javax.swing.JLayeredPane;
import ralradex.types.RxProperties;
import sellemex.tools.ImageTools;
import java.awt.Color;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import belsatec.res.ResBase;
import belsatec.ui.ImgPropertiesDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import ralradex.tools.RxTimeTools;
import java.awt.BasicStroke;
import java.awt.GradientPaint;
import java.awt.Paint;
import solmetra.types.CUser;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.DataBufferInt;
import ralradex.types.RxSettings;
import sellemex.types.ToothMask;

@SuppressWarnings("serial")
public class ImageBrowserPanel extends JPanel {

    /**
     * As the code uses it, 0 draws one square tile per shown category, 1 stacks every category
     * under a heading, 2 is a grid of the current category (or of the three intraoral sub-lists in
     * intramode), 3 is a single horizontal row and 4 is the carousel. setMode picks scroll
     * policies and thumbnail sizes from this value.
     */
    int mode = 0; /* 0 = grid, 1 = filmstrip(one cat), 2 = carousel(one cat) */

    // Per category stuff
    Rectangle[] catrects = new Rectangle[5];
    /**
     * One array of thumbnail rectangles per category, in panel coordinates, rebuilt by setMode. An
     * entry stays null for a category that is empty or not laid out in the current mode, and every
     * hit test and paint loop skips null entries.
     */
    Rectangle[][] imagerects = new Rectangle[5][];
    /**
     * Replaced with a new table on every carousel paint and filled with the on-screen rectangle of
     * each drawn image, keyed by its index. Click handling and the zoom animation read it. Images
     * whose tile falls outside the viewport get no entry.
     */
    Hashtable<Integer, Rectangle> carouselrects; /* number, rect */
    /**
     * Set from the horizontal mouse position over a tile in mode 0 and by a single-click selection
     * in the other modes. setMode reads it to scroll the current image into view in grid modes,
     * and paintComponent clamps it when a list has shrunk.
     */
    int catcurs[] = new int[5]; /*
								 * index of current-current in
								 * category
								 */
    int catcurspre[] = new int[5]; /*
									 * index of preview-current in
									 * category
									 */
    int catcurscroll = -1; /* category for which the current has been scrolled */
    /**
     * Per category, whether the pointer is over its mode 0 tile. Click handling and the zoom
     * animation use the first true entry as the hovered category.
     */
    boolean hasmouse[] = new boolean[5];

    // Graphics stuff
    int thumbwidth = 217;
    /**
     * Start values only: setMode replaces thumbwidth, thumbheight and thumbdist for modes 1 to 4.
     * For example, a grid height of 144 gives width 216 and gap 31.
     */
    int thumbheight = 152;
    int thumbdist = 31;
    /**
     * Height of the text band under a thumbnail. Layout, hit testing and painting add all of it
     * when a comment and at least one date line are shown, and half of it (18) when only one of
     * the two is shown.
     */
    int thumbdesc = 36;
    /**
     * Margin between the panel edge and the first thumbnail. The wheel handler also subtracts it
     * when it aligns a row to the top of the viewport.
     */
    int thumbedgedist = 20;
    /**
     * Vertical gap added after each category block in mode 1 and in intramode; with small headings
     * -2 is used instead.
     */
    int catdist = 2;

    /**
     * Started by a single click in mode 0 with the desktop multi-click interval, or 200 ms if the
     * toolkit reports none. A double click stops it before it fires, so only a lone click switches
     * to the grid.
     */
    Timer clicktimer; /*
					 * timer to handle delays from multi-clicks - a second click
					 * obviates the first
					 */
    Timer fadetimer; /* fade in and out for preview */
    /**
     * Non-null while a wheel scroll animation runs. The wheel handler ignores events until the
     * timer clears this field after its tenth step.
     */
    Timer scrolltimer; /* for scrolling the current in view */
    /**
     * Drives the mode 0 cross-fade between two thumbnails by counting catcurscroll up. The timer
     * nulls it when done, and mouseMoved stops it when the pointer enters a tile afresh.
     */
    Timer catscrolltimer; /* for smooth category scrolling */
    /**
     * Thread that decays jello toward zero during a carousel slide. startScrollerThread interrupts
     * and joins a running one, and the thread clears this field itself when the slide ends.
     */
    @SuppressWarnings("unused")
    Thread scrollerthread;

    /**
     * Index into getPics() of the category shown in modes 2 to 4, or the last hovered tile in mode
     * 0. It is -1 until createImageLists picks the first non-empty category, and in intramode it
     * indexes the three intraoral sub-lists.
     */
    int currentcat = -1;
    /**
     * Image index of the last single-click selection in currentcat. A following double click opens
     * this image.
     */
    int currentsel = -1;
    /**
     * currentedit and currenteditcat name the image under the pointer, or the carousel centre
     * image. They drive the hover frame, the add-comment hint, the properties dialog and the View
     * menu item.
     */
    int currentedit = -1;
    int currenteditcat = -1;
    /**
     * Steps of the add-comment hint fade. It is reset to 0 on each newly hovered image and counted
     * up to 11 by fadetimer.
     */
    int m_AddCommentFadeCount = 0;
    /**
     * Last position chosen for the comment editor popup or the properties dialog.
     * getToolTipLocation returns it.
     */
    int m_PopX, m_PopY;
    /**
     * Properties dialog location remembered whenever the dialog closes. The value 0,0 means none,
     * and the dialog is then placed by the viewport instead.
     */
    public int m_ManPopX, m_ManPopY;

    // Category names
    String[] catnames1 = { RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC,
			RxText.L_PHOTO, RxText.L_INTRAORAL }, catnames2 = {
			RxText.L_INTRAORAL + " - " + RxText.L_OTHER,
			RxText.L_INTRAORAL + " - " + ResImg.L_PERIAPICALS,
			RxText.L_INTRAORAL + " - " + ResImg.L_BITEWINGS }, catnames = catnames1;

    // Settings
    String[] minmaxdates = new String[5];
    /**
     * Per category, true when its list was null or empty at the last setMode. Such categories also
     * get "-" in minmaxdates, and mode 0 tiles then show the no-images text instead of a count.
     */
    boolean[] empties = new boolean[5];
    /**
     * expandedcats1 serves the five main categories and expandedcats2 the three intraoral
     * sub-lists. setMode points expandedcats at the matching set, so a header click flips the
     * right flag and each set keeps its state across intramode switches.
     */
    boolean[] expandedcats1 = new boolean[5], expandedcats2 = new boolean[5], expandedcats = expandedcats1;
    /**
     * Set by mouseMoved while the pointer is over a category heading thumbnail. paintComponent
     * then draws a light highlight ring there.
     */
    boolean[] oncatheader = new boolean[5];
    /**
     * Number of categories in use: 5 normally and 3 in intramode. It bounds every category loop,
     * so it must match the length of the array getPics() returns.
     */
    int maxcats = 5;

    // image caches
    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    /**
     * hashCode of the source thumbnail each thumbcache entry was scaled from. A different hash
     * means the image object behind the id changed, and the scaled copy is rebuilt.
     */
    Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();
    /**
     * 55x55 heading thumbnails of each category's first image in mode 1 and intramode. They are
     * checked against m_CatThumbHashCache the same way as thumbcache.
     */
    Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();
    // holds all images for the current category (mode 1 and 2)
    Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();

    // Header and overview panes
    ImageIcon m_Expanded = ResResource.loadIcon("i_mv_expanded.gif");
    ImageIcon m_NotExpanded = ResResource.loadIcon("i_mv_not_expanded.gif");

    // Intra navigator pane
    int intranavwidth = 400;
    // Properties
    boolean showToothSites = true;
    /**
     * Display flags toggled from the options menu, each change followed by setMode. The date and
     * comment flags change the height of the band under each row, and showSmallHeadings shrinks
     * headings from 100 to 40 pixels.
     */
    boolean showImageDate = true;
    boolean showEvaluation = true;
    boolean showPatches = true;
    boolean showSmallHeadings = false;
    boolean showUpdateDate = true;
    boolean showComment = true;
    boolean showIntraNavigator = false; // bottom image categories & sizeslider
    boolean showIntraCategories = true; // categories
    /**
     * Read by onDoubleClick to hide the overview after opening an image. When it is false, the
     * zoom animation's target leaves 245 pixels free at the bottom of the frame.
     */
    boolean closeOnDoubleClick = true;
    boolean showZoomAnimation = true;
    /**
     * Whether hovering an image shows the floating properties dialog. The menu item flips it, and
     * cancelling the dialog clears it.
     */
    boolean showProperties = true;

    // Other settings
    boolean intramode = false;
    /**
     * Viewport position saved by onDoubleClick. The next setMode restores and clears it, and while
     * it is set the automatic scroll to the current image is skipped; a mode change discards it.
     */
    Point storedPosition = null;
    // Controls
    JScrollPane m_ImagePanelScroll;
    JPanel m_IntraNavigatorPanel;
    /**
     * Container whose bottom edge the carousel scroll bar is aligned to. The bar lives in the
     * frame's layered pane, not inside this container.
     */
    JPanel m_ScrollerContainer;
    /**
     * Thumbnail scale slider. setMode enables and shows its parent only in modes 1 and 2, and
     * Ctrl+wheel moves it by one unit per notch.
     */
    JSlider m_SliderScale;

    IRxApplication m_App;
    IImgOverviewListener m_ImgOverviewListener;

    JLabel m_LabelCategory;
    JPanel m_IntraBorder;

    /**
     * Half of its height is the block scroll increment.
     */
    Dimension m_MinimumSize;

    AbstractButton m_ButtonGrid;
	ImgContext m_ImgContext;

	RxDialog m_PropertiesDialog;
	JLabel m_PropertiesLabel;
	JLabel m_PropertiesLabel1;
	JLabel m_PropertiesLabel2;
	JLabel m_PropertiesLabel3;
	JPanel m_PropertiesPanel;
	JPanel m_FileInfoPanel;
	JPanel m_XRayPropertiesPanel;
	/**
	 * Owning overview panel. It holds the sort mode, the shown-category bitmask, the default view
	 * code, the DR and print-editor flags and the category buttons.
	 */
	ImgOverviewPanel2 m_Parent;

	/**
	 * Per-category lists rebuilt by createImageLists and exposed in category order by getPics.
	 * panImages and cbctImages hold only the middle image of each stack; the full stacks are kept
	 * in panImagesStacked and m_cbctImagesStacked.
	 */
	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> otherImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;
	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;

    // for scrollable (stacked) view
    int m_AllImagesHeight = 100;
    /**
     * Thumbnail heights per mode, set by calculateDefaultHeights. m_AllImagesHeight also serves
     * the intraoral grid in intramode.
     */
    int m_CategoryGridHeight = 100;
    int m_CategoryFilmstripHeight = 100;
    int m_CategoryCarouselHeight = 100;

    // Zoomer
    JPanel m_ZoomerPanel = null;
    /**
     * Alpha for the zoom panel, where 1 draws it opaque. closeZoomer lowers it in two steps of
     * 0.5.
     */
    float m_ZoomAlpha = 1f;

    /**
     * interruptcounter counts carousel steps requested while a slide thread is still alive.
     * interrupting blocks new steps while that thread is being interrupted and joined.
     */
    int interruptcounter = 0;
    volatile boolean interrupting = false;

    /**
     * Cache for the 61x65 properties dialog icon, keyed by image id. m_ImageIconHashCache keeps
     * the source thumbnail hash used to decide when an icon is stale.
     */
    private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
    private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

    /**
     * Content size computed by setMode and returned by getPreferredSize. It is null until the
     * first layout, and paintComponent then draws only the background; setMode may assign the
     * working size object itself here.
     */
    Dimension largesize = null;
    /**
     * Guards setMode against being re-entered. A call made while one is running is dropped with a
     * log line, so the outer call's state wins.
     */
    private volatile boolean inSetMode = false;

    // for carousel
    JScrollBar m_CarouselScrollBar;
    JScrollBar oldcsb;

    /**
     * One scratch image per carousel worker, indexed by worker number. It is reused while the tile
     * size stays the same.
     */
    BufferedImage[] bfr; /* preview buffer */

    /**
     * Full-size rendering of the flat carousel row, made by setMode with prerend set. The carousel
     * workers sample its int pixels directly.
     */
    BufferedImage scrb;
    /**
     * True only while paintComponent draws into scrb. It selects the flat layout branch, frames
     * every image and leaves out the hover colouring and the add-comment hint.
     */
    boolean prerend = false;
    /**
     * Set by startScrollerThread from the step direction. When the centre tile is drawn, it
     * decides which side of that tile is the short one.
     */
    boolean cardir = false; /* carousel direction, true = left to right */

	/* preview vars */
	volatile boolean paintDone = true;

    /**
     * Index of the carousel's centre image. It is clamped to the list by setMode when the carousel
     * scroll bar is created.
     */
    int curCarouselImage = 0; /* can be changed from outside (grid) */
    int prevCarouselImage = 0; /* used for jello-bouncing */
    /**
     * Fractional slide offset, set to ±0.95 at each carousel step and decayed to 0 by the scroller
     * thread. paintComponent subtracts it from every image's offset, so the tiles glide into their
     * new slots.
     */
    double jello = 0;

    /**
     * Computed once from the start values: 152 + 31 + 36 = 219.
     */
    int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;

	/**
	 * Each element is either an image or a stack from ImgOverviewPanel2.stackSmartPanImages.
	 * Double-click and the View item look up the same index here as in panImages.
	 */
	ArrayList<Object> panImagesStacked = new ArrayList<Object>();
	private ArrayList<Object> m_cbctImagesStacked = new ArrayList<Object>();

	/**
	 * Dates last passed to filterImages. setImages reapplies them to new images, and reset clears
	 * them.
	 */
	LinkedList<Integer> m_DateFilter;

	public boolean closeOnDoubleClick() {
		return closeOnDoubleClick;
	}

	
	/**
	 * Builds a new right-click menu on each call and shows it at (xpos, ypos) in owner. Every item
	 * reflects the current state when built, and its listener writes the new value back to this
	 * panel or the parent, then re-runs setMode or a parent setter. View and properties items
	 * appear only when hasSelection is set and the mode is not 0, and they are enabled only while
	 * an image is under the pointer.
	 */
	protected void showBrowserOptions(Component owner, final int xpos,	final int ypos, boolean hasSelection) {
		JPopupMenu pop = new JPopupMenu();		
		
		// SORT Options ////////////////////////////////////////
		JMenu sortmenu = new JMenu(ResImg.L_BROWSER_SORT);
		final JRadioButtonMenuItem sort0 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_0);
		final JRadioButtonMenuItem sort1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_1);
		final JRadioButtonMenuItem sort2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_2);
		final JRadioButtonMenuItem sort3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_3);
		sortmenu.add(sort0);
		sortmenu.add(sort1);
		sortmenu.add(sort2);
		sortmenu.add(sort3);
		
		// The radio items are not grouped, so clicking an already-selected one fires too and
		// clears it. The isSelected checks let only a click that turns an item on change the sort
		// mode.
		if (m_Parent.m_SortMode == 0) sort0.setSelected(true);
		if (m_Parent.m_SortMode == 1) sort1.setSelected(true);
		if (m_Parent.m_SortMode == 2) sort2.setSelected(true);
		if (m_Parent.m_SortMode == 3) sort3.setSelected(true);
		
		sort0.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {if(sort0.isSelected())m_Parent.setSortMode(0);		}		});
		sort1.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(sort1.isSelected())m_Parent.setSortMode(1);		}		});
		sort2.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(sort2.isSelected())m_Parent.setSortMode(2);		}		});
		sort3.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(sort3.isSelected())m_Parent.setSortMode(3);		}		});
		// SORT Options ENd ////////////////////////////////////////
		
		// Categories
		JMenu catMenu = new JMenu("Categories");		
		final JCheckBoxMenuItem catShowPan = new JCheckBoxMenuItem(catnames1[0]);
		final JCheckBoxMenuItem catShowExt = new JCheckBoxMenuItem(catnames1[1]);
		final JCheckBoxMenuItem catShowCeph = new JCheckBoxMenuItem(catnames1[2]);
		final JCheckBoxMenuItem catShowPhoto = new JCheckBoxMenuItem(catnames1[3]);
		final JCheckBoxMenuItem catShowIntra = new JCheckBoxMenuItem(catnames1[4]);
		catMenu.add(catShowPan);
		catMenu.add(catShowExt);
		catMenu.add(catShowCeph);
		catMenu.add(catShowPhoto);
		catMenu.add(catShowIntra);		
		
		// one bit per category
		if( (m_Parent.m_ShowCats & 1) > 0) catShowPan.setSelected(true); 
		if( (m_Parent.m_ShowCats & 2) > 0) catShowExt.setSelected(true);
		if( (m_Parent.m_ShowCats & 4) > 0) catShowCeph.setSelected(true); 
		if( (m_Parent.m_ShowCats & 8) > 0) catShowPhoto.setSelected(true);
		if( (m_Parent.m_ShowCats & 0x10) > 0) catShowIntra.setSelected(true);
		
		System.out.println("TEST:"+( m_Parent.m_ShowCats & 1 ));
		
		// Rebuilds the whole bitmask from all five boxes on any change. For example, only
		// panoramic and intraoral checked gives 1 | 0x10 = 17.
		ActionListener catActionListener = new ActionListener() {  
			public void actionPerformed(ActionEvent e)  {  
				int newcats = 0;
				if(catShowPan.isSelected() ) newcats |= 1;
				if(catShowExt.isSelected() ) newcats |= 2;
				if(catShowCeph.isSelected() ) newcats|= 4;
				if(catShowPhoto.isSelected() ) newcats |= 8;
				if(catShowIntra.isSelected() ) newcats |= 0x10;
				
				m_Parent.setShowCats(newcats);				
			}  };  
		catShowPan.addActionListener(catActionListener);
		catShowExt.addActionListener(catActionListener);
		catShowCeph.addActionListener(catActionListener);
		catShowPhoto.addActionListener(catActionListener);
		catShowIntra.addActionListener(catActionListener);
		
		// Default View
		JMenu defaultViewMenu = new JMenu(ResImg.L_BROWSER_DEFAULT_VIEW);
		final JRadioButtonMenuItem viewCategories = new JRadioButtonMenuItem(ResImg.L_BROWSER_CATEGORIES);
		final JRadioButtonMenuItem viewCategoriesTable = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
		final JRadioButtonMenuItem viewAllImages = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES);
		final JRadioButtonMenuItem viewFirstGrid = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_GRID);
		final JRadioButtonMenuItem viewFirstFilmstrip = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_FILMSTRIP);
		final JRadioButtonMenuItem viewFirstCarousel = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_CAROUSEL);
		final JMenu gridWithCategory = new JMenu(ResImg.L_BROWSER_GRID_WITH_CATEGORY);
		final JRadioButtonMenuItem gridPanorama = new JRadioButtonMenuItem(catnames1[0]);
		final JRadioButtonMenuItem gridExtraoral = new JRadioButtonMenuItem(catnames1[1]);
		final JRadioButtonMenuItem gridCeph = new JRadioButtonMenuItem(catnames1[2]);
		final JRadioButtonMenuItem gridPhoto = new JRadioButtonMenuItem(catnames1[3]);
		final JRadioButtonMenuItem gridIntra = new JRadioButtonMenuItem(catnames1[4]);
		
		gridWithCategory.add(gridPanorama);
		gridWithCategory.add(gridExtraoral);
		gridWithCategory.add(gridCeph);
		gridWithCategory.add(gridPhoto);
		gridWithCategory.add(gridIntra);
		
		
		// Marks the item matching the parent's default view code: 0 to 5 are the six view choices,
		// and 6 to 10 are the grid with a fixed category, in category order.
		switch (m_Parent.m_DefaultMode){	case 0:	viewCategories.setSelected(true);break;	case 1:	viewCategoriesTable.setSelected(true);	break;	
		case 2:	viewAllImages.setSelected(true);		break;	case 3:	viewFirstGrid.setSelected(true);		break;
		case 4:	viewFirstFilmstrip.setSelected(true);break;	case 5:	viewFirstCarousel.setSelected(true);	break;
		case 6:	gridPanorama.setSelected(true);			break;	case 7:	gridExtraoral.setSelected(true);		break;
		case 8:	gridCeph.setSelected(true);				break;	case 9:	gridPhoto.setSelected(true);			break;
		case 10:gridIntra.setSelected(true);			break;	}
		
		viewCategories.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(viewCategories.isSelected())m_Parent.m_DefaultMode = 0;		}		});
		viewCategoriesTable.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {if(viewCategoriesTable.isSelected())m_Parent.m_DefaultMode = 1;		}		});
		viewAllImages.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(viewAllImages.isSelected())m_Parent.m_DefaultMode = 2;		}		});
		viewFirstGrid.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(viewFirstGrid.isSelected())m_Parent.m_DefaultMode = 3;		}		});
		viewFirstFilmstrip.addActionListener(new ActionListener() {		public void actionPerformed(ActionEvent e) {if(viewFirstFilmstrip.isSelected())m_Parent.m_DefaultMode = 4;		}		});
		viewFirstCarousel.addActionListener(new ActionListener() {		public void actionPerformed(ActionEvent e) {if(viewFirstCarousel.isSelected())m_Parent.m_DefaultMode = 5;		}		});
		gridPanorama.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(gridPanorama.isSelected())m_Parent.m_DefaultMode = 6;		}		});
		gridExtraoral.addActionListener(new ActionListener() {			public void actionPerformed(ActionEvent e) {if(gridExtraoral.isSelected())m_Parent.m_DefaultMode = 7;		}		});
		gridCeph.addActionListener(new ActionListener() {				public void actionPerformed(ActionEvent e) {if(gridCeph.isSelected())m_Parent.m_DefaultMode = 8;		}		});
		gridPhoto.addActionListener(new ActionListener() {				public void actionPerformed(ActionEvent e) {if(gridPhoto.isSelected())m_Parent.m_DefaultMode = 9;		}		});
		gridIntra.addActionListener(new ActionListener() {				public void actionPerformed(ActionEvent e) {if(gridIntra.isSelected())m_Parent.m_DefaultMode = 10;		}		});				
		
		defaultViewMenu.add(viewCategories);
		defaultViewMenu.add(viewCategoriesTable);
		defaultViewMenu.add(viewAllImages);
		defaultViewMenu.add(viewFirstGrid);
		// In DR mode the filmstrip and carousel defaults are left out of the menu.
		if(! m_Parent.m_isDR ) {
			defaultViewMenu.add(viewFirstFilmstrip);
			defaultViewMenu.add(viewFirstCarousel);
		}
		defaultViewMenu.add(gridWithCategory);
		
		// Options
		JMenu optionsMenu = new JMenu(ResImg.L_BROWSER_OPTIONS);
		JMenu showInfo = new JMenu(ResImg.L_BROWSER_SHOW);
		final JCheckBoxMenuItem showDate = new JCheckBoxMenuItem(ResImg.L_BROWSER_EXPOSURE_DATE);
		final JCheckBoxMenuItem showUpdated = new JCheckBoxMenuItem(ResImg.L_BROWSER_UPDATED_DATE);
		final JCheckBoxMenuItem showComment = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_COMMENT);
		final JCheckBoxMenuItem showToothSites = new JCheckBoxMenuItem(ResImg.L_BROWSER_TOOTH_SITES);
		final JCheckBoxMenuItem showIntraNav = new JCheckBoxMenuItem(ResImg.L_BROWSER_INTRAORAL_NAVIGATOR);
		final JCheckBoxMenuItem showIntraCats = new JCheckBoxMenuItem(ResImg.L_BROWSER_DIVIDE_INTRAORAL);
		final JCheckBoxMenuItem closeOnDoubleClick = new JCheckBoxMenuItem(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
		final JCheckBoxMenuItem showEvaluation = new JCheckBoxMenuItem(ResImg.L_BROWSER_EVALUATION);
		final JCheckBoxMenuItem showPathes = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_TAGS);
		final JCheckBoxMenuItem smallHeadings = new JCheckBoxMenuItem(ResImg.L_BROWSER_SMALL_HEADINGS);
		final JCheckBoxMenuItem showZoomAnimation = new JCheckBoxMenuItem(ResImg.L_BROWSER_SHOW_ZOOM);
		showInfo.add(showDate);
		showInfo.add(showUpdated);
		showInfo.add(showComment);
		showInfo.add(showToothSites);
		showInfo.add(showEvaluation);
		showInfo.add(showIntraNav);
		showInfo.add(showPathes);
		optionsMenu.add(showInfo);
		
		optionsMenu.add(showIntraCats);
		optionsMenu.add(smallHeadings);
		// closeOnDoubleClick and the zoom animation toggles are offered only outside DR mode.
		if(!m_Parent.m_isDR) {
			optionsMenu.add(closeOnDoubleClick);
			optionsMenu.add(showZoomAnimation);
		}
		
		
		// The check boxes take their state from the panel's flags; the local names shadow the
		// fields, hence the ImageBrowserPanel.this qualifiers.
		showDate.setSelected(showImageDate);
		showUpdated.setSelected(showUpdateDate);
		showComment.setSelected(ImageBrowserPanel.this.showComment);
		showToothSites.setSelected(ImageBrowserPanel.this.showToothSites);
		showIntraNav.setSelected(showIntraNavigator);
		showIntraCats.setSelected(showIntraCategories);
		closeOnDoubleClick.setSelected(ImageBrowserPanel.this.closeOnDoubleClick);
		showEvaluation.setSelected(ImageBrowserPanel.this.showEvaluation);
		showPathes.setSelected(showPatches);
		smallHeadings.setSelected(showSmallHeadings);
		showZoomAnimation.setSelected(ImageBrowserPanel.this.showZoomAnimation);
		
		showDate.addActionListener(new ActionListener() {	
			public void actionPerformed(ActionEvent e) {
				showImageDate = ((JCheckBoxMenuItem)e.getSource()).isSelected();
				// setMode re-lays out the rows because the text band height under thumbnails
				// depends on the date and comment flags.
				setMode(mode);
			}
		});
		
		showUpdated.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {showUpdateDate = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showComment.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showComment = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showToothSites.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showToothSites = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showIntraNav.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showIntraNavigator = ((JCheckBoxMenuItem)e.getSource()).isSelected();
				setMode(mode);
					// The navigator's width is subtracted from the layout width, so setMode runs
					// again after pending events, once the panel's visibility change has been laid
					// out.
					SwingUtilities.invokeLater(new Runnable(){public void run() {	setMode(mode);		}});
				invalidate();
			}
		});
		
		showIntraCats.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {showIntraCategories = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		closeOnDoubleClick.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.closeOnDoubleClick = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showEvaluation.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showEvaluation = ((JCheckBoxMenuItem)e.getSource()).isSelected();
		setMode(mode);		}		});
		
		showPathes.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showPatches = ((JCheckBoxMenuItem)e.getSource()).isSelected();		setMode(mode);		}		});
		
		smallHeadings.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showSmallHeadings = ((JCheckBoxMenuItem)e.getSource()).isSelected();		setMode(mode);		}		});
		
		showZoomAnimation.addActionListener(new ActionListener() {	public void actionPerformed(ActionEvent e) {ImageBrowserPanel.this.showZoomAnimation = ((JCheckBoxMenuItem)e.getSource()).isSelected();		setMode(mode);		}		});
		
		
		// Opens the image under the pointer. A panoramic image uses its stacked entry at the same
		// index when one exists; DR mode goes through the imaging service, otherwise the
		// listener's imageDblClicked is called. Afterwards the image's scaled thumbnails are
		// evicted so they are rebuilt, and any exception is swallowed.
		final JMenuItem view = new JMenuItem(m_Parent.m_isDR?"View in 2D Imaging Module":ResImg.L_BROWSER_VIEW);
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					CDecodedImage currentimg = getPics()[currenteditcat].get(currentedit);
					Integer Imgid = new Integer(currentimg.getImageID());
					if (m_ImgOverviewListener!=null && currentimg!=null){
						if (currentimg.getImageType()==CImage.TYPE_PAN){			    			
							if (currentedit<panImagesStacked.size()){		    			
								if (m_Parent.m_isDR){
									((IImagingServices)m_App.getServiceProvider(IImagingServices.class)).setSelectedWithImage((CDecodedImage)panImagesStacked.get(currentedit), true);
								} else {
									m_ImgOverviewListener.imageDblClicked(panImagesStacked.get(currentedit));
								}
							} else {
								if (m_Parent.m_isDR){
									((IImagingServices)m_App.getServiceProvider(IImagingServices.class)).setSelectedWithImage(currentimg, true);
								} else {
									m_ImgOverviewListener.imageDblClicked(currentimg);
								}
							}
						} else {
							if (m_Parent.m_isDR){
								((IImagingServices)m_App.getServiceProvider(IImagingServices.class)).setSelectedWithImage(currentimg, true);
							} else {
								m_ImgOverviewListener.imageDblClicked(currentimg);
							}
						}
						// Eviction is posted after pending events, so it runs after the open call
						// has returned.
						SwingUtilities.invokeLater(new Runnable(){public void run() {
							try {
								thumbcache.remove(Imgid);
								catmodecache.remove(Imgid);
							} catch (Exception el) {
							}
						}});
						onDoubleClick();
					} 					
				} catch (Exception e2) {}
			}
		});
		
		
		// Toggles hover properties. Turning them off records the dialog position in m_ManPopX/Y
		// before disposing it, so the next dialog reopens there.
		final JMenuItem properties = new JMenuItem(showProperties?ResImg.L_BROWSER_HIDE_PROPERTIES:ResImg.L_BROWSER_SHOW_PROPERTIES);
		properties.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showProperties = !showProperties;
				if (!showProperties){			// close it..
					if (m_PropertiesDialog!=null){
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog.dispose();
						m_PropertiesDialog = null;
					}
				}
			}
		});
		
		// View and properties act on currentedit/currenteditcat, so they are enabled only while
		// both are valid.
		if (currentedit>=0 && currenteditcat>=0) {
			view.setEnabled(true);
			properties.setEnabled(true);
		} else {
			view.setEnabled(false);
			properties.setEnabled(false);
		}
		if (hasSelection && mode != 0) {  
			pop.add(view);
			pop.add(properties);			
			pop.addSeparator();			
		}
		pop.add(defaultViewMenu);
		
		pop.addSeparator();
		pop.add(optionsMenu);		
		pop.addSeparator();
		pop.add(catMenu);
		pop.addSeparator();
		pop.add(sortmenu);
		pop.addSeparator();
		// Reset is always offered, whatever the mode or selection.
		final JMenuItem resetToDefault = new JMenuItem(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
		resetToDefault.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {resetToDefaults();}});
		pop.add(resetToDefault);
		
		
		pop.show(owner, xpos, ypos);
	}

    /**
     * Restores every option to its default, which differs in DR mode (grid of the intraoral
     * category, small headings, no comments, patches or properties). It then recomputes thumbnail
     * heights and lays out again. m_ShowCats 31 sets all five category bits, and the parent
     * setters push sort mode, categories and toggle buttons to the rest of the UI.
     */
    public void resetToDefaults() {
        m_Parent.m_DefaultMode = m_Parent.m_isDR ? 10 : 0;
        mode = m_Parent.m_isDR ? 2 : 0;

        if (m_Parent.m_isDR) {
            currentcat = 4;
            m_Parent.setCategoryButtonSelected(currentcat);
        }
        m_ManPopX = 0;
        m_ManPopY = 0;
        m_Parent.m_SortMode = 1;
        m_Parent.m_ShowCats = 31;
        showToothSites = true;
        showImageDate = true;
        showEvaluation = true;
        showUpdateDate = true;
        showComment = !m_Parent.m_isDR;
        showSmallHeadings = m_Parent.m_isDR;
        showPatches = !m_Parent.m_isDR;
        showIntraNavigator = false;
        showIntraCategories = true;
        closeOnDoubleClick = true;
        showZoomAnimation = true;
        showProperties = !m_Parent.m_isDR;
        calculateDefaultHeights();

        setMode(mode);
        m_Parent.setSortMode(m_Parent.m_SortMode);
        m_Parent.setShowCats(m_Parent.m_ShowCats);
        m_Parent.setModeToggleButtons();
        storedPosition = null;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Clamps cat to 0..4, so 7 becomes 4, and clears intramode so that setMode can re-enter it for
     * category 4 in grid mode. The second setMode after pending events lays out again with the
     * container sizes current by then.
     */
    public void setCategory(int cat, int mode) {
        intramode = false;
        if (cat < 0) {
            cat = 0;
        }
        if (cat > 4) {
            cat = 4;
        }
        currentcat = cat;
        setMode(mode);
        curCarouselImage = 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ImageBrowserPanel.this.setMode(ImageBrowserPanel.this.mode);
            }
        });
        invalidate();
    }

    /**
     * Steps to the previous main category, wrapping 0 to 4. From intramode it goes to 3, because
     * currentcat there indexes an intraoral sub-list, not the main categories.
     */
    public void previous() {
        if (intramode) {
            currentcat = 3;
        } else {
            currentcat--;
        }
        if (currentcat < 0) {
            currentcat = 4;
        }
        // Any category other than the intraoral one leaves intramode.
        if (currentcat != 4) {
            intramode = false;
        }
        setMode(mode);
        curCarouselImage = 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setMode(mode);
            }
        });
        invalidate();
    }

    /**
     * Steps to the next main category, wrapping 4 to 0. From intramode it goes to 0, since the
     * intraoral category is the last one.
     */
    public void next() {
        if (intramode) {
            currentcat = 0;
        } else {
            currentcat++;
        }
        if (currentcat > 4) {
            currentcat = 0;
        }
        if (currentcat != 4) {
            intramode = false;
        }
        setMode(mode);
        curCarouselImage = 0;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setMode(mode);
            }
        });
        invalidate();
    }

    /**
     * Clears per-patient state: layout arrays, hover and selection indices, timer references and
     * the image caches, with both expand sets reopened. The display mode comes from the parent's
     * default view as mapped below. expandedcats gets a fresh array until the next setMode points
     * it back at one of the two sets.
     */
    public void reset() {
        // map the parent's default mode to the panel's display mode
        switch (m_Parent.m_DefaultMode) {
            case 0:
            case 1:
                mode = 0;
                break;
            case 2:
                mode = 1;
                break;
            case 3:
                mode = 2;
                break;
            case 4:
                mode = 3;
                break;
            case 5:
                mode = 4;
                break;
            default:
                mode = 2;
                break;
        }
        catrects = new Rectangle[5];
        imagerects = new Rectangle[5][];
        catcurs = new int[5];
        hasmouse = new boolean[5];
        clicktimer = null;
        fadetimer = null;
        currentcat = -1;
        currentsel = -1;
        currentedit = -1;
        currenteditcat = -1;
        m_AddCommentFadeCount = 0;
        m_PopX = 0;
        m_PopY = 0;
        thumbcache = new Hashtable<Integer, BufferedImage>();
        catthumbcache = new Hashtable<Integer, BufferedImage>();
        catmodecache = new Hashtable<Integer, BufferedImage>();
        m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
        expandedcats = new boolean[5];
        for (int i = 0; i < 5; i++) {
            expandedcats1[i] = true;
            expandedcats2[i] = true;
        }
        curCarouselImage = 0;
        m_DateFilter = null;
        storedPosition = null;
    }

    /**
     * Gives fixed heights for modes 1 and 2 (152 and 144, or 79 and 71 in DR mode) and derives the
     * filmstrip height from the viewport. For example, a 600-pixel viewport with its horizontal
     * bar hidden gives 600 - 16 - 36 - 40 = 508, and the carousel two thirds of that, 338. It
     * reads live component sizes, so it needs the scroll pane laid out.
     */
    protected void calculateDefaultHeights() {
        int h = m_ImagePanelScroll.getHeight();
        m_AllImagesHeight = h - thumbedgedist - thumbdesc - 100;
        m_AllImagesHeight = 152;
        if (m_Parent.m_isDR) {
            m_AllImagesHeight = 79;
        }

        m_CategoryGridHeight = (h - thumbedgedist * 2 - 20 - 2 * thumbdesc - 6) / 2;
        m_CategoryGridHeight = 144;
        if (m_Parent.m_isDR) {
            m_CategoryGridHeight = 71;
        }

        // A hidden bar reports no usable height, so 16 pixels are reserved for it.
        int scrollbary = m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
        if (!m_ImagePanelScroll.getHorizontalScrollBar().isShowing()) {
            scrollbary = 16;
        }
        m_CategoryFilmstripHeight = h - scrollbary - thumbdesc - thumbedgedist * 2;
        m_CategoryCarouselHeight = m_CategoryFilmstripHeight * 2 / 3;
    }

    /**
     * Stores the shared components supplied by the owner and installs the wheel, motion and click
     * listeners. No images are loaded here, so setImages and setMode must follow before anything
     * but the background is painted.
     */
    public ImageBrowserPanel(IRxApplication app, IImgOverviewListener imgOverviewListener, JPanel intraNavigatorPanel,
                             JScrollPane imagePanelScroll, JSlider sliderScale, JLabel labelCategory, JPanel intraBorder,
                             Dimension minimumSize, AbstractButton buttonGrid, JPanel scrollerContainer,
                             ImgOverviewPanel2 caller) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentX(Component.LEFT_ALIGNMENT);
        setAlignmentY(Component.TOP_ALIGNMENT);

        m_App = app;
        m_ImgOverviewListener = imgOverviewListener;
        m_IntraNavigatorPanel = intraNavigatorPanel;
        m_ImagePanelScroll = imagePanelScroll;
        m_SliderScale = sliderScale;
        m_LabelCategory = labelCategory;
        m_IntraBorder = intraBorder;
        m_MinimumSize = minimumSize;
        m_ButtonGrid = buttonGrid;
        m_ScrollerContainer = scrollerContainer;
        m_Parent = caller;
        addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Category tiles have no scrolling.
                if (mode == 0) {
                    return;
                }
                if (scrolltimer != null) {
                    return;// a scroll animation is still running
                }
                // Positive rotation means scrolling down or right. With Ctrl held, the scale
                // slider moves the opposite way, one unit per notch.
                int c = e.getWheelRotation();
                if (e.isControlDown()) {
                    m_SliderScale.setValue(m_SliderScale.getValue() + -c);
                    return;
                }
                // Each wheel event steps the carousel one image, and the scroll bar is kept in
                // step.
                if (mode == 4) {
                    startScrollerThread(c);
                    if (m_CarouselScrollBar != null) {
                        m_CarouselScrollBar.setValue(curCarouselImage);
                    }
                    return;
                }

                // cp becomes the target position, while cp2 keeps the start for the comparisons
                // and the animation.
                final Point cp = m_ImagePanelScroll.getViewport().getViewPosition();
                Point cp2 = new Point(cp);
                final Dimension vsize = m_ImagePanelScroll.getViewport().getExtentSize();

                // Looks for the next alignment stop. Scrolling down breaks at the first heading or
                // row whose top, less the margin, lies below the current position. Scrolling up
                // overwrites cp with every stop above it, so the last one, the nearest, wins. The
                // filmstrip does the same along x.
                if (mode >= 1) {
                    outer:
                    for (int i = 0; i < maxcats; i++) {
                        if (imagerects[i] == null) {
                            continue;
                        }
                        if (!intramode) {
                            if (mode >= 2) {
                                if (i != currentcat) {
                                    continue;
                                }
                            }
                        }

                        // A heading counts as a stop at its top, which is the first row minus the
                        // heading height (100, or 40 with small headings).
                        if (mode == 1 || intramode) {
                            // first look at heading.
                            int dest = imagerects[i][0].y - (showSmallHeadings ? 40 : 100);
                            if (c > 0) {
                                if (dest > cp.y) {
                                    cp.y = dest;
                                    break outer;
                                }
                            } else {
                                if (dest < cp2.y) {
                                    cp.y = dest;
                                }
                            }
                        }
                        // Collapsed categories offer no row stops.
                        boolean go = true;
                        if (mode == 1 || (mode == 2 && intramode)) {
                            go = expandedcats[i];
                        }
                        if (go) for (Rectangle r : imagerects[i]) {
                            if (mode == 3) {
                                if (c > 0) {
                                    if (r.x - thumbedgedist > cp.x) {
                                        cp.x = r.x - thumbedgedist;
                                        break outer;
                                    }
                                } else {
                                    if (r.x - thumbedgedist < cp2.x) {
                                        cp.x = r.x - thumbedgedist;
                                    }
                                }
                            } else {
                                if (c > 0) {
                                    if (r.y - thumbedgedist > cp.y) {
                                        cp.y = r.y - thumbedgedist;
                                        break outer;
                                    }
                                } else {
                                    if (r.y - thumbedgedist < cp2.y) {
                                        cp.y = r.y - thumbedgedist;
                                    }
                                }
                            }
                        }
                    }
                }
                // Keeps the target inside the content. For example, content 2000 tall with a 600
                // viewport limits y to 1400.
                if (cp.y < 0) cp.y = 0;
                if (cp.y > largesize.height - vsize.height) cp.y = largesize.height - vsize.height;
                if (cp.x < 0) cp.x = 0;
                if (cp.x > largesize.width - vsize.width) cp.x = largesize.width - vsize.width;
                final Point from = new Point(cp2);
                final Point to = new Point(cp);
                // Animates from cp2 to cp in ten 10 ms steps, a tenth of the distance each: from y
                // 0 to 500 the steps land on 50, 100 and so on up to 500. The sleeps after steps 7
                // and 8 run on the event thread and slow the end of the move. After step 10 the
                // timer stops and clears scrolltimer, so the next wheel event is accepted.
                scrolltimer = new Timer(10, new ActionListener() {
                    double jello = 1.0;

                    public void actionPerformed(ActionEvent e) {
                        int px = (int) ((((10 - jello) * from.x + jello * to.x) / 10.0));
                        int py = (int) ((((10 - jello) * from.y + jello * to.y) / 10.0));

                        m_ImagePanelScroll.getViewport().setViewPosition(new Point(px, py));
                        jello += 1.0;
                        if (jello == 8.0) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e1) {
                            }
                        }
                        if (jello == 9.0) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e1) {
                            }
                        }
                        if (jello > 10.0) {
                            scrolltimer.stop();
                            scrolltimer = null;
                        }
                    }
                });
                scrolltimer.start();
            }
        });
        addMouseMotionListener(new MouseMotionListener() {
            public void mouseDragged(MouseEvent e) {
            }

            public void mouseMoved(MouseEvent e) {
                ArrayList<CDecodedImage>[] pics = getPics();
                if (mode == 0) {
                    if (catrects == null) {
                        return;
                    }
                    for (int i = 0; i < maxcats; i++) {
                        if (catrects[i] == null) {
                            continue;
                        }
                        if (catrects[i].contains(e.getPoint())) {
                            // Maps the pointer's x within the tile linearly onto the image list
                            // and rounds. A 192-wide tile with 5 images and the pointer 96 in
                            // gives 96/192·4 + 0.5 = 2.5, so index 2. The clamps cover the right
                            // edge and bring an empty list to 0.
                            int is = (int) (((double) (e.getPoint().x - catrects[i].x) / catrects[i].width * (pics[i].size() - 1)) + 0.5);
                            if (is >= pics[i].size()) {
                                is = pics[i].size() - 1;
                            }
                            if (is < 0) {
                                is = 0;
                            }
                            // On a change, catcurspre keeps the old index, and a 20 ms timer
                            // counts catcurscroll up to 10, so paintComponent cross-fades from old
                            // to new over about 200 ms. When the pointer has only just entered the
                            // tile, no animation runs and both indices name the new image.
                            if (is != catcurs[i] || !hasmouse[i]) {
                                catcurspre[i] = catcurs[i];
                                catcurs[i] = is;
                                catcurscroll = 0;
                                if (hasmouse[i]) {
                                    if (catscrolltimer != null) {
                                        catscrolltimer.stop();
                                    }
                                    catscrolltimer = new Timer(20, new ActionListener() {

                                        public void actionPerformed(ActionEvent e) {
                                            catcurscroll++;
                                            if (catcurscroll >= 10) {
                                                catcurscroll = -1;
                                                catscrolltimer.stop();
                                                catscrolltimer = null;
                                            }
                                            repaint();
                                        }
                                    });
                                    catscrolltimer.start();
                                } else {
                                    if (catscrolltimer != null) {
                                        catcurscroll = -1;
                                        catscrolltimer.stop();
                                        catscrolltimer = null;
                                    }
                                    catcurspre[i] = is;
                                }
                                repaint();
                            }
                            hasmouse[i] = true;
                        } else {
                            // Repaints only on leaving, to remove the hover ring.
                            if (hasmouse[i]) {
                                repaint();
                            }
                            hasmouse[i] = false;
                        }
                    }
                } else {
                    // find the image under the mouse
                    int ns = -1;
                    int nc = -1;
                    if (mode == 4) {
                        ns = curCarouselImage;
                        nc = currentcat;
                    } else {
                        outer:
                        for (int i = 0; i < maxcats; i++) {
                            if (!intramode) {
                                if (mode >= 2) {
                                    if (i != currentcat) {
                                        continue;
                                    }
                                }
                            }

                            if (imagerects[i] == null) {
                                continue;
                            }
                            int j = 0;
                            Rectangle r = null;
                            // Heading hit box, placed where paintComponent draws the heading
                            // thumbnail or, with small headings, the arrow.
                            if (showSmallHeadings)
                                r = new Rectangle(12, imagerects[i][0].y - 50 + 12, 56, 26);
                            else
                                r = new Rectangle(18, imagerects[i][0].y - 100 + 12, 56, 56);
                            if (r.contains(e.getPoint()))
                                oncatheader[i] = true;
                            else
                                oncatheader[i] = false;
                            // Collapsed categories are not hit-tested for images.
                            if (mode == 1 || (mode == 2 && intramode)) {
                                if (!expandedcats[i]) {
                                    continue;
                                }
                            }
                            for (Rectangle r1 : imagerects[i]) {
                                // The hit area includes the text band under the thumbnail.
                                Rectangle r2 = new Rectangle(r1);
                                r2.height += thumbdesc;
                                if (r2.contains(e.getPoint())) {
                                    ns = j;
                                    nc = i;
                                    break outer;
                                }
                                j++;
                            }
                        }
                    }

                    // With no image under the pointer, the hover indices keep their values; only a
                    // running hint fade is stopped and reset before repainting.
                    if (pics == null || nc < 0 || nc >= pics.length || pics[nc] == null || ns < 0 || ns >= pics[nc].size()) {
                        if (fadetimer != null) {
                            m_AddCommentFadeCount = 0;
                            fadetimer.stop();
                        }
                        repaint();
                        return;
                    }
                    // A newly hovered image restarts the add-comment hint fade from the background
                    // colour.
                    if (currentedit != ns || currenteditcat != nc) {
                        if (fadetimer != null) {
                            fadetimer.stop();
                        }
                        currentedit = ns;
                        m_AddCommentFadeCount = 0;
                        currenteditcat = nc;

                        // Steps every 50 ms and stops once the count passes 10, so the fade takes
                        // 11 steps, about 0.55 s.
                        fadetimer = new Timer(50, new ActionListener() {

                            public void actionPerformed(ActionEvent e) {
                                m_AddCommentFadeCount++;
                                repaint();
                                if (m_AddCommentFadeCount > 10) {
                                    if (fadetimer != null)
                                        fadetimer.stop();
                                    fadetimer = null;
                                }
                            }
                        });
                        fadetimer.setRepeats(true);
                        fadetimer.start();

                    }
                    // Runs on every move over an image; the deferred call refreshes the properties
                    // dialog for it.
                    setPropertiesWindow(ns, nc);
                }
            }
        });
        addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                // Depending on the platform, isPopupTrigger is reported on press or on release, so
                // all three mouse handlers check it.
                if (e.isPopupTrigger()) {
                    e.consume();
                    showBrowserOptions(ImageBrowserPanel.this, e.getX(), e.getY(), true);
                } else if (SwingUtilities.isRightMouseButton(e)) return;
                else {
                    if (mode == 0) {
                        // Second click in mode 0: cancels the pending switch to grid mode and
                        // zooms into the hovered category's current image.
                        if (e.getClickCount() == 2) {
                            if (clicktimer != null) {
                                clicktimer.stop();
                            }
                            int x = -1;
                            for (int i = 0; i < maxcats; i++) {
                                if (hasmouse[i]) {
                                    x = i;
                                    break;
                                }
                            }
                            if (x >= 0 && catcurs != null && x < catcurs.length) {
                                ArrayList<CDecodedImage>[] pics = getPics();
                                if (x < pics.length && x < catcurs.length && catcurs[x] < pics[x].size()) {
                                    CDecodedImage cdimage = pics[x].get(catcurs[x]);
                                    if (m_ImgOverviewListener != null && cdimage != null) {
                                        doubleZoomer(cdimage, catcurs[x], x, null);
                                    }
                                }
                            }
                        }
                        // Everything after this point handles only the first click of a sequence.
                        if (e.getClickCount() != 1) {
                            return;
                        }
                        int x = -1;
                        for (int i = 0; i < maxcats; i++) {
                            if (hasmouse[i]) {
                                x = i;
                                break;
                            }
                        }
                        if (x < 0) {
                            return;
                        }
                        currentcat = x;
                        Integer interval = (Integer) (Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"));
                        if (interval == null) {
                            interval = 200;
                        }
                        // Fires once after the multi-click interval, selects the grid toggle and
                        // category button, and shows the clicked category as a grid.
                        clicktimer = new Timer(interval, new ActionListener() {

                            public void actionPerformed(ActionEvent e) {
                                m_ButtonGrid.setSelected(true);
                                m_Parent.setCategoryButtonSelected(currentcat);
                                setMode(2);
                            }
                        });
                        clicktimer.setRepeats(false);
                        clicktimer.start();
                    } else {
                        if (imagerects == null) {
                            return;
                        }
                        if (currentcat < 0) {
                            return;
                        }

                        ArrayList<CDecodedImage>[] pics = getPics();

                        // The first click of a double click has already toggled the selection and
                        // set currentsel, so the image opened is the one that first click chose;
                        // in the carousel it is the centre image.
                        if (e.getClickCount() == 2) {
                            if (mode == 4)
                                currentsel = curCarouselImage;
                            if (currentsel >= 0 && currentsel < pics[currentcat].size()) {
                                CDecodedImage cdimage = pics[currentcat].get(currentsel);
                                Integer I = new Integer(cdimage.getImageID());
                                if (m_ImgOverviewListener != null && cdimage != null) {
                                    doubleZoomer2(cdimage, I, currentsel);
                                }
                            }
                        }

                        if (e.getClickCount() != 1) {
                            return;
                        }

                        int ns = -1;
                        int nc = -1;
                        int ncom = -1;
                        Rectangle comr = null;
                        // Height of the band below each thumbnail, by the same rule setMode uses:
                        // 36 with a comment and a date shown, 18 with only one of them.
                        int d = 0;
                        if (showComment && (showImageDate || showUpdateDate)) {
                            d += thumbdesc;
                        }
                        if (showComment && !showImageDate && !showUpdateDate) {
                            d += (thumbdesc / 2);
                        }
                        if (!showComment && (showImageDate || showUpdateDate)) {
                            d += (thumbdesc / 2);
                        }
                        // Sets ns for a click on a thumbnail, ncom for a click on its text band,
                        // and nh for a click on a heading thumbnail; the first hit ends the
                        // search.
                        if (mode != 4) {
                            int nh = -1;
                            outer:
                            for (int i = 0; i < maxcats; i++) {
                                if (!intramode) {
                                    if (mode >= 2) {
                                        if (i != currentcat) {
                                            continue;
                                        }
                                    }
                                }
                                if (imagerects[i] == null) {
                                    continue;
                                }
                                int j = 0;
                                Rectangle r = null;
                                if (showSmallHeadings)
                                    r = new Rectangle(12, imagerects[i][0].y - 50 + 12, 56, 26);
                                else
                                    r = new Rectangle(18, imagerects[i][0].y - 100 + 12, 56, 56);
                                if (r.contains(e.getPoint())) {
                                    nh = i;
                                }
                                boolean go = true;
                                if (mode == 1 || (mode == 2 && intramode)) {
                                    go = expandedcats[i];
                                }
                                if (go) for (Rectangle r1 : imagerects[i]) {
                                    // The comment band sits directly under the thumbnail, as wide
                                    // as it and d high.
                                    comr = new Rectangle(r1.x, r1.y + r1.height, r1.width, d);
                                    if (r1.contains(e.getPoint())) {
                                        ns = j;
                                        nc = i;
                                        break outer;
                                    }
                                    if (comr.contains(e.getPoint())) {
                                        ncom = j;
                                        nc = i;
                                        break outer;
                                    }
                                    j++;
                                }
                            }
                            // A heading click flips the category between expanded and collapsed
                            // and lays out again.
                            if (nh >= 0) {
                                expandedcats[nh] = !expandedcats[nh];
                                setMode(mode);
                            }
                        } else {
                            // A click on a side tile jumps to one image short of it and lets
                            // startScrollerThread animate the last step. For example, with the
                            // centre at 5, clicking 8 sets centre 7 and previous 6 and then slides
                            // to 8; clicking 2 sets centre 3 and previous 4 and slides to 2.
                            if (carouselrects != null) {
                                for (Integer I : carouselrects.keySet()) {
                                    if (I == null) continue;
                                    Rectangle r = carouselrects.get(I);
                                    int i = I.intValue();
                                    if (r != null && r.contains(e.getPoint())) {
                                        int dir = 1;
                                        if (curCarouselImage != i) {
                                            if (curCarouselImage > i) {
                                                dir = -1;
                                                curCarouselImage = i + 1;
                                                prevCarouselImage = i + 2;
                                            } else {
                                                dir = 1;
                                                curCarouselImage = i - 1;
                                                prevCarouselImage = i - 2;
                                            }
                                            if (m_CarouselScrollBar != null) {
                                                m_CarouselScrollBar.setValue(i);
                                            }
                                            startScrollerThread(dir);
                                            return;
                                        }
                                    }
                                    // Carousel comment band, 9 pixels below the thumbnail height
                                    // inside the drawn tile.
                                    comr = new Rectangle(r.x, r.y + thumbheight + 9, r.width, d);
                                    if (comr.contains(e.getPoint())) {
                                        ncom = I.intValue();
                                        nc = currentcat;
                                        break;
                                    }
                                }
                            }
                            // In the carousel, any click that is not on a comment band selects the
                            // centre image.
                            if (ncom < 0)
                                ns = curCarouselImage;
                            nc = currentcat;
                        }
                        // Toggles the image's selection, makes it current and notifies the
                        // listener. In the carousel the selection frame is baked into scrb, so
                        // setMode renders it again.
                        if (ns >= 0 && pics != null && pics[nc] != null && ns < pics[nc].size()) {
                            currentsel = ns;
                            CDecodedImage cdimage = pics[nc].get(currentsel);
                            cdimage.toggleSelection();
                            catcurs[nc] = ns;
                            currentcat = nc;
                            m_ImgOverviewListener.selectionChanged();
                            repaint();
                            if (mode == 4)
                                setMode(mode);
                        }
                        // The comment editor opens only for a click on a text band while comments
                        // are shown.
                        if (ncom < 0 || !showComment) return;

                        final Rectangle popr = new Rectangle(comr);
                        final int finalCat = nc;
                        final int finalComment = ncom;
                        // Builds the editor after pending events, as a borderless popup holding
                        // one centred text field preset to the stored comment.
                        SwingUtilities.invokeLater(new Runnable() {

                            // Set by Escape, so closing the popup skips the save.
                            volatile boolean pop_canceled = false;

                            public void run() {
                                final CDecodedImage cdimage = pics[finalCat].get(finalComment);
                                final JPopupMenu pop = new JPopupMenu();
                                pop.setLayout(new BoxLayout(pop, BoxLayout.X_AXIS));
                                pop.setBorderPainted(false);
                                final JTextField jt1 = new JTextField(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
                                final JTextField jt = jt1;
                                final JPopupMenu finalPop = pop;
                                jt1.setBorder(null);
                                jt1.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                                jt1.setHorizontalAlignment(SwingConstants.CENTER);
                                pop.add(jt1);
                                // Saves the field text when called while the popup is still
                                // showing, either from any property change of the field or from
                                // the popup closing. Blank text becomes null. Nothing is sent when
                                // there is no stored comment and the text is blank, or when the
                                // text equals the stored value. Otherwise the old attribute copy
                                // and the new one go to updateImageAttrib, and a failure leaves
                                // the local comment unchanged. Called with the popup hidden, it
                                // only asks focus back for the field.
                                final PropertyChangeListener mpl = new PropertyChangeListener() {

                                    public void propertyChange(PropertyChangeEvent evt) {
                                        if (finalPop.isShowing()) {
                                            System.out.println("P:" + evt.getPropertyName() + ":" + evt.getNewValue());
                                            String tx = jt.getText();
                                            if (tx.trim().length() < 1) tx = null;

                                            ImageAttrib aIM = cdimage.getCImage().getAttrib(CImage.AT_IMAGE_COMMENTS);
                                            String oldsval = aIM == null ? null : aIM.getStringValue() == null ? null : new String(aIM.getStringValue());
                                            System.out.println("OLDSVAL:" + oldsval);

                                            // Works on a copy, so the image's own attribute object
                                            // is not changed before the server call.
                                            if (aIM != null) aIM = new ImageAttrib(aIM);
                                            if (aIM != null && aIM.getStringValue() != null) aIM.setStringValue(new String(aIM.getStringValue()));

                                            ImageAttrib A = null;
                                            // An attribute missing or with an id below 1 is
                                            // treated as new and inserted; otherwise the existing
                                            // one is updated.
                                            if (aIM == null || aIM.getAttribID() < 1) {
                                                System.out.println("ImageBrowserPanel:insert new comment attrib:" + tx);
                                                aIM = null;
                                                A = new ImageAttrib();
                                                A.setAttribType(CImage.AT_IMAGE_COMMENTS);
                                                A.setImageID(cdimage.getCImage().getImageID());
                                                if (tx == null) {
                                                    System.out.println("ImageBrowserPanel:no need to insert new null attrib:" + tx);
                                                    repaint();
                                                    return;
                                                }
                                            } else {
                                                System.out.println("ImageBrowserPanel:update comment attrib:" + tx);
                                                A = new ImageAttrib(aIM);
                                                if (oldsval != null && oldsval.equals(tx)) {
                                                    System.out.println("ImageBrowserPanel:no need to update duplicate attrib:" + tx);
                                                    repaint();
                                                    return;
                                                }
                                            }
                                            A.setStringValue(tx);
                                            A.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                                            try {
                                                A = m_App.getImagingProxy().updateImageAttrib(aIM, A);
                                                cdimage.getCImage().replaceAttribute(A);
                                            } catch (Exception e) {
                                                System.out.println("ImageBrowserPanel:error updating comment attrib");
                                                e.printStackTrace(System.out);
                                                repaint();
                                                return;
                                            }
                                            // This runs only when the proxy call succeeded, so the
                                            // local image shows the typed text only once the
                                            // server stored it.
                                            cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS, tx);
                                            // The carousel samples scrb, so it is rendered again
                                            // for the new comment to appear.
                                            if (mode == 4) {
                                                Graphics g = scrb.getGraphics();
                                                g.setClip(0, 0, (int) largesize.getWidth(), (int) largesize.getHeight());
                                                prerend = true;
                                                paintComponent(g);
                                                prerend = false;
                                                g.dispose();
                                            }

                                            repaint();
                                        } else {
                                            SwingUtilities.invokeLater(new Runnable() {

                                                public void run() {
                                                    jt.requestFocus(true);
                                                }
                                            });
                                        }
                                    }
                                };
                                jt1.addPropertyChangeListener(mpl);
                                jt1.requestFocus();

                                // Enter hides the popup, and the popup listener then saves.
                                jt1.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent ev) {
                                        finalPop.setVisible(false);
                                    }
                                });
                                jt1.addKeyListener(new KeyAdapter() {
                                    public void keyPressed(KeyEvent e) {
                                        // Escape restores the stored text, marks the edit
                                        // cancelled and closes without saving.
                                        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                            jt.setText(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
                                            pop_canceled = true;
                                            finalPop.setVisible(false);
                                            repaint();
                                        }
                                    }
                                });
                                pop.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
                                    public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                                    }

                                    // Closing saves unless Escape was pressed; the call happens
                                    // before the popup is gone, so the isShowing check inside
                                    // still passes.
                                    public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
                                        System.out.println("popupMenuWillBecomeInvisible:" + e);
                                        if (pop_canceled) {// escape pressed inside comment editor
                                        } else {
                                            mpl.propertyChange(new PropertyChangeEvent(finalPop, "Update", null, null));
                                        }
                                    }

                                    public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
                                        System.out.println("popupMenuCanceled:" + e);

                                    }
                                });

                                // Places the field at the bottom of the comment band, as wide as
                                // the thumbnail. For a band at y 300 with height 36 and a 20-pixel
                                // field, m_PopY = 300 + 36 - 20 + 1 = 317. In the carousel the
                                // field is 13 narrower and shifted 6 right.
                                m_PopX = popr.x + 1;
                                m_PopY = popr.y + popr.height - jt.getPreferredSize().height + 1;
                                popr.height = jt.getPreferredSize().height;
                                if (mode == 4)
                                    popr.width -= 13;
                                jt.setMinimumSize(new Dimension(popr.width, popr.height));
                                jt.setPreferredSize(new Dimension(popr.width, popr.height));
                                jt.setMaximumSize(new Dimension(popr.width, popr.height));
                                jt.setSize(new Dimension(popr.width, popr.height));
                                pop.show(ImageBrowserPanel.this, m_PopX + (mode == 4 ? 6 : 0), m_PopY);
                            }
                        });
                    }
                }

            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    e.consume();
                    showBrowserOptions(ImageBrowserPanel.this, e.getX(), e.getY(), true);
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    e.consume();
                    showBrowserOptions(ImageBrowserPanel.this, e.getX(), e.getY(), true);
                }
            }
        });
    }
	
	/**
	 * Passes the hovered index currentedit as the stack index and index as the position of the
	 * animation's start rectangle.
	 */
	private void doubleZoomer2(final CDecodedImage cdimage, final Integer id, final int index)
	{
		final int fsel=currentedit;
		
		doubleZoomer(cdimage, fsel, index, id);
	}
	
	/**
	 * Opens cdimage, optionally with a zoom animation from its on-screen rectangle to most of the
	 * main frame. fsel picks the entry in the stacked panoramic or CBCT list, index picks the
	 * start rectangle in modes 1 to 3, and id, when given, names the cache entries dropped after
	 * opening. Without the new look, or in print-editor or DR mode, it opens at once with no
	 * preparation step.
	 */
	private void doubleZoomer(final CDecodedImage cdimage, final int fsel, final int index, final Integer id)
	{
		final boolean isNewLook = RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK);

		if(isNewLook==false||m_Parent.m_isPrintEditor||m_Parent.m_isDR)
		{
			if(cdimage.getImageType()==CImage.TYPE_PAN)
			{
				doubleClickImageStack(panImagesStacked,fsel,cdimage);
			}
			else if(cdimage.getImageType()==CImage.TYPE_CBCT)
			{
				doubleClickImageStack(m_cbctImagesStacked,fsel,cdimage);
			}
			else
			{
				m_ImgOverviewListener.imageDblClicked(cdimage);
			}
			onDoubleClick();
			return;
		}
		
		// Preparation runs on its own thread, at the same time as the animation or the deferred
		// open.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(cdimage.getImageType()==CImage.TYPE_PAN)
				{
					if(fsel >= 0 && fsel < panImagesStacked.size())
						m_ImgOverviewListener.prepareImageDblClicked(panImagesStacked.get(fsel));
					else
						m_ImgOverviewListener.prepareImageDblClicked(cdimage);
				}
				else
				{
					m_ImgOverviewListener.prepareImageDblClicked(cdimage);
				}
			}
		}).start();
		
		// Without the animation the image is opened after pending events, and its scaled
		// thumbnails are evicted after that.
		if(!showZoomAnimation)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					if(cdimage.getImageType()==CImage.TYPE_PAN)
					{
						doubleClickImageStack(panImagesStacked,fsel,cdimage);
					}
					else if(cdimage.getImageType()==CImage.TYPE_CBCT)
					{
						doubleClickImageStack(m_cbctImagesStacked , fsel , cdimage);
					}
					else
					{
						m_ImgOverviewListener.imageDblClicked(cdimage);
					}
					onDoubleClick();
					if(id!=null)
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									thumbcache.remove(id);
									catmodecache.remove(id);
								}
								catch(Exception e)
								{
								}
							}
						});
				}
			});
			return;
		}
		
		// Start rectangle: the centre tile's drawn rectangle in the carousel, the hovered tile in
		// mode 0 (the loop stops at the first hovered category), otherwise the thumbnail at index
		// in the current category.
		Rectangle rec;
		int hit;
		
		// find original position
		if(mode==4)
		{
			rec=carouselrects.get(curCarouselImage);
		}
		else if(mode==0)
		{
			for(hit=0; hit<hasmouse.length; hit++)
				if(hasmouse[hit])
					break;
			rec=catrects[hit];
		}
		else
		{
			rec=imagerects[currentcat][index];
		}
		
		// Converted to main frame coordinates, because the zoom panel lives in the frame's layered
		// pane.
		final Rectangle rec2=SwingUtilities.convertRectangle(this, rec, m_App.getMainFrame());
		
		
		// Uses the full decoded image when present, otherwise the thumbnail.
		BufferedImage image=cdimage.getImage()==null?cdimage.getImageThumbnail():cdimage.getImage();
		
		// Target area: the frame size less 298 in width and 20 in height, and another 245 in
		// height when the overview stays open. A 1600x1000 frame gives 1302x980.
		final Rectangle mainrec = new Rectangle(0,0,m_App.getMainFrame().getWidth(), m_App.getMainFrame().getHeight());
		if(!closeOnDoubleClick)
		{
			mainrec.height -= 50+195;
		}
		mainrec.width-=278;
		mainrec.width-=20;
		mainrec.height-=20;
		
		// The image is copied to ARGB and scaled once to the target size, so each animation frame
		// only draws it.
		final BufferedImage zumba=new BufferedImage(image.getWidth(), image.getHeight(),  BufferedImage.TYPE_INT_ARGB);
		Graphics2D d=zumba.createGraphics();
		d.drawImage(image,0,0,null);
		
		d.dispose();
		
		
		final BufferedImage zoomed_zumba=new BufferedImage(mainrec.width, mainrec.height, BufferedImage.TYPE_INT_ARGB);
		ImageTools.bilinearScale(zoomed_zumba,zumba,8);	
				
		m_ZoomerPanel=null;
		m_ZoomAlpha=1f;
		
		// Ten ticks of 10 ms, each enlarging the panel by a tenth of the way; count is the tick
		// number from 1 to 10.
		Timer t=new Timer(10,new AbstractAction()
		{
			int count=0;
			
			@Override
			public void actionPerformed(ActionEvent e)
			{
				count++;
				
				if(m_ZoomerPanel==null)
				{
					m_ZoomerPanel=new JPanel()
					{
						@Override
						public void paintComponent(Graphics g)
						{
							super.paintComponent(g);
							
							((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
							
							if(zoomed_zumba!=null)
							{
								int cw,ch;
								
								ch=getHeight();
								cw=getWidth();
								
								int iw=zumba.getWidth();
								int ih=zumba.getHeight();
								
								int px=0,py=0,pw=iw,ph=ih;
								
								int faktor;
								
								int ox,oy,ow,oh;
								
								// Fits the image inside the panel while keeping its aspect.
								// Portrait images fill the height, and landscape images fill the
								// width unless that makes them too tall. For a 400x300 image in an
								// 800x500 panel: width 801 would give height 601 > 501, so the
								// height becomes 501, the width 668, and x is (800 - 668)/2 = 66.
								if(iw<=ih)
								{
									int comph=ch+1;
									ow=(int)(iw*(((double)comph)/ih)+0.5);
									oh=comph;
									ox=(cw-ow)/2;
									oy=0;
								}
								else
								{
									int compw=cw+1;
									ow=compw;
									oh=(int)(ih*(((double)compw)/iw)+0.5);
									if(oh>ch+1)
									{
										int comph=ch+1;
										ow=(int)(iw*(((double)comph)/ih)+0.5);
										oh=comph;
										ox=(cw-ow)/2;
										oy=0;
									}
									else
									{									
										ox=0;
										oy=(ch-oh)/2;
									}
								}
								
								int ccount=count;
								
								if(count>5)
									ccount=11-count;
								
								faktor=ccount; // 05 - 01
								
								float falpha=faktor/5f;
								
								// The alpha is applied only below 1, that is, once closeZoomer has
								// started fading.
								if(m_ZoomAlpha>=0&&m_ZoomAlpha<1f)
								{
								    ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_ZoomAlpha));
								}
								
								g.drawImage(zoomed_zumba,ox,oy,ow,oh,null);
								
							}
						}
					};
					
					// Added on the popup layer above the frame content; it stays there until
					// closeZoomer removes it.
					m_ZoomerPanel.setBounds(rec2);
					m_ZoomerPanel.setOpaque(false);
					m_App.getMainFrame().getLayeredPane().add(m_ZoomerPanel, JLayeredPane.POPUP_LAYER);
				}
				
				int x,y,w,h;
				
				// Interpolates the bounds: x and y shrink toward 0 by a tenth per tick, while
				// width and height grow toward the target. The drift of (1.4, 3.4)·count then ends
				// the panel at (14, 34). For rec2.x 500 at tick 5: 500 - 250 + 7 = 257.
				x=rec2.x-(int)(rec2.x/10d*count);
				y=rec2.y-(int)(rec2.y/10d*count);
				w=rec2.width+(int)((mainrec.width-rec2.width)/10d*count);
				h=rec2.height+(int)((mainrec.height-rec2.height)/10d*count);
				
				x=x+(int)(1.4*count);
				y=y+(int)(3.4*count);
				
				m_ZoomerPanel.setBounds(x,y,w,h);
									
				m_ZoomerPanel.repaint();
				
				// After the tenth tick the timer stops and the image is opened and evicted on the
				// event thread.
				if(count>=10)
				{
					((Timer)e.getSource()).stop(); 
					
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
						{
							if(cdimage.getImageType()==CImage.TYPE_PAN)
							{
								doubleClickImageStack(panImagesStacked,fsel,cdimage);
							}
							else if(cdimage.getImageType()==CImage.TYPE_CBCT)
							{
								doubleClickImageStack(m_cbctImagesStacked,fsel,cdimage);
							}
							else
							{
								m_ImgOverviewListener.imageDblClicked(cdimage);
							}
							onDoubleClick();
							if(id!=null)
								SwingUtilities.invokeLater(new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											thumbcache.remove(id);
											catmodecache.remove(id);
										}
										catch(Exception e)
										{
										}
									}
								});
						}
					});
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * Fades the zoom panel out in two halves, alpha 0.5 then 0, from a background thread. Each
	 * step is painted synchronously through invokeAndWait, then the panel is hidden and removed on
	 * the event thread. It returns at once when no zoom panel is showing.
	 */
	public void closeZoomer()
	{
		if(m_ZoomerPanel==null||!m_ZoomerPanel.isShowing()) return;
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final Rectangle bounds=new Rectangle(new Point(0, 0),m_ZoomerPanel.getSize());
					for(int i=0;i<2;i++)
					{
						m_ZoomAlpha-=0.5f;
						if(m_ZoomAlpha<0)
						{
							m_ZoomAlpha=0;
							break;
						}
						SwingUtilities.invokeAndWait(new Runnable()
						{
							@Override
							public void run()
							{
								m_ZoomerPanel.paintImmediately(bounds);
							}
						});
					}
				}
				catch(Exception e)
				{
				}
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						m_ZoomerPanel.setVisible(false);
						m_App.getMainFrame().getLayeredPane().remove(m_ZoomerPanel);
					}
				});
			}
		}).start();			
	}

	/**
	 * Opens the stacked entry at fsel when the index lies inside the list, otherwise the image
	 * itself.
	 */
	private void doubleClickImageStack(ArrayList<Object> list, int fsel, CDecodedImage cdimage)
	{
		if(fsel >= 0 && fsel < list.size())
			m_ImgOverviewListener.imageDblClicked(list.get(fsel));
		else
			m_ImgOverviewListener.imageDblClicked(cdimage);
	}

	/**
	 * When closing on double click is enabled, keeps the view position for the next setMode to
	 * restore, hides the carousel bar (it floats in the layered pane) and asks the listener to
	 * hide the overview.
	 */
	public void onDoubleClick()
	{
		if(closeOnDoubleClick)
		{
			// store, which image was visible
			storedPosition = m_ImagePanelScroll.getViewport().getViewPosition();
			if (m_CarouselScrollBar != null) m_CarouselScrollBar.setVisible(false);
			m_ImgOverviewListener.showOverview(false);
		}
	}
	/**
	 * Defers the dialog update to a later event-thread turn by way of a minimum-priority thread,
	 * so mouse-move handling returns before the dialog is built.
	 */
	private void setPropertiesWindow(final int sel, final int cat)
	{
		Thread thr=new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						setPropertiesWindow(sel, cat, true);	
					}
				});
			}
		});

		thr.setPriority(Thread.MIN_PRIORITY);
		thr.start();
	}

	/* =========================================================================================================================
	 * Show or update the image properties dialog for an image of the browser
	 *  @param index index of the image in its category
	 *  @param cat category index
	 *  @param firstclick unused
	 * =========================================================================================================================*/
    private void setPropertiesWindow(int index, int cat, boolean firstclick)
    {
    	if( !showProperties )
    		return;
    	
		ArrayList<CDecodedImage>[] pics=getPics();
    	if( index >= pics[cat].size() )
    		return;
    	
    	CDecodedImage pic=pics[cat].get(index);
		
		// Operator lookup falls back from the image info to the operator attribute and then to the
		// last updater; any id below 1 counts as missing.
		int op = pic.getImageInfo().getOperatorID();
		if( op < 1 )
		{
			op = pic.getCImage().getIntAttrib(CImage.AT_OPERATOR_ID);
			if( op < 1 )
			{
				op = pic.getImageInfo().getUpdatedBy();
			}
		}
		
		int dateu = pic.getCImage().getUpdatedDate();
		int timeu = pic.getCImage().getUpdatedTime();
		int operu = pic.getCImage().getUpdatedBy();
		
		// The image source code indexes this table, where 0 shows a blank; codes past its end
		// leave the source empty.
		String[] sources = new String[] { " ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA, ResBase.L_IMPORTED, ResBase.L_CR_SCANNER, ResBase.L_TWAIN, ResBase.L_DICOM, "ProFace", "Ceph Module" };
		String source = "";
		if( pic.getImageInfo().getImageSource() < sources.length )
			source = sources[pic.getImageInfo().getImageSource()];
		
		String date = RxTimeTools.formatDate( pic.getImageInfo().getImageDate() );
		String time = RxTimeTools.formatTime( pic.getImageInfo().getImageTime() );
		String dateS = RxTimeTools.formatDate( dateu );
		String timeS = RxTimeTools.formatTime( timeu );
		
		String category = "";
		if( cat < catnames.length )
			category =  catnames[cat];
		
		String propertyName = "";
		
	    String[] labels = { ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL, RxText.L_WIDTH, RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT };
	    String[] values = new String[labels.length];
		values[0] = "" + pic.getImageInfo().getPixelSize();
		int w = pic.getCImage().getIntAttrib(CImage.AT_WIDTH);
		int h = pic.getCImage().getIntAttrib(CImage.AT_HEIGHT);
		// For a thumbnail-only image, the bit depth comes from the image info and the size from
		// attributes ("-" when 0 or less); otherwise they come from the decoded image.
		if( pic.getCImage().isThumbnail() )
		{
			values[1] = "" + pic.getImageInfo().getBitDepth();
			values[2] = "" + (w > 0 ? Integer.valueOf(w) : "-");
			values[3] = "" + (h > 0 ? Integer.valueOf(h) : "-");
		}
		else
		{
			values[1] = "" + pic.getBitsPerPixel();
			values[2] = "" + pic.getWidth();
			values[3] = "" + pic.getHeight();
		}
		values[4] = "" + pic.getImageInfo().getImageFormat();

	    // Fresh key/value rows are built on each call. They go into a new dialog, or replace the
	    // old rows in an open one.
	    JLabel[] keys = new JLabel[values.length];
	    JLabel[] vals = new JLabel[values.length];
	    JPanel propPanel = new JPanel();
	    propPanel.setLayout(new BoxLayout(propPanel, BoxLayout.Y_AXIS));
		propPanel.setOpaque(false);
	    for (int i = 0; i < values.length; i++) {
	    	keys[i] = new JLabel(labels[i]);	
	    	vals[i] = new JLabel(values[i]);	
		    PanelFactory.setDockedLookAndFeel(keys[i]);
		    PanelFactory.setDockedLookAndFeel(vals[i]);
	    	keys[i].setForeground(Color.GRAY);
	    	vals[i].setForeground(Color.GRAY);
	        JPanel p = new JPanel();
	        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	        p.setOpaque(false);
	        p.add(keys[i]);
	        p.add(Box.createHorizontalStrut(8));
	        p.add(vals[i]);
	        propPanel.add(p);
	        propPanel.add(Box.createVerticalStrut(2));
	    }
	    LayoutTools.makeSameSize(keys, (short) 1);
	    LayoutTools.makeSameSize(vals, (short) 1);
		
	    String[] xRayLabels = { ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE, ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP };
	    String[] xRayVals = ImgPropertiesDlg.getXRayParms(pic.getCImage());

	    JLabel[] xRayKeys = new JLabel[xRayVals.length];
	    JLabel[] xRayVal = new JLabel[xRayVals.length];
	    JPanel xRayPanel = new JPanel();
	    xRayPanel.setLayout(new BoxLayout(xRayPanel, BoxLayout.Y_AXIS));
	    xRayPanel.setOpaque(false);
	    // The loop reads five entries, so getXRayParms has to return at least five values.
	    for (int i = 0; i < 5; i++) 
	    {
	    	xRayKeys[i] = new JLabel(xRayLabels[i]);	
	    	xRayVal[i] = new JLabel(xRayVals[i]);	
		    PanelFactory.setDockedLookAndFeel(xRayKeys[i]);
		    PanelFactory.setDockedLookAndFeel(xRayVal[i]);
	    	xRayKeys[i].setForeground(Color.GRAY);
	    	xRayVal[i].setForeground(Color.GRAY);
	        JPanel p = new JPanel();
	        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	        p.setOpaque(false);
	        p.add(xRayKeys[i]);
	        p.add(Box.createHorizontalStrut(8));
	        p.add(xRayVal[i]);
	        xRayPanel.add(p);
	        xRayPanel.add(Box.createVerticalStrut(2));
	    }
	    LayoutTools.makeSameSize(xRayKeys, (short) 1);
	    LayoutTools.makeSameSize(xRayVal, (short) 1);
	    
		// skip images scrolled out above the viewport
	    if( imagerects == null || imagerects[cat] == null || index >= imagerects[cat].length )
	    	;
	    else 
			if( m_ImagePanelScroll.getViewport().getViewPosition().y <= imagerects[cat][index].y + imagerects[cat][index].height )
				;
			else
				return;
	    	
		// headingOnBuild is used when the dialog is built and headingOnUpdate when it is updated;
		// both currently hold the same text.
		String headingOnBuild = category + " " + ResImg.L_BROWSER_COUNT_IMAGE + ", " + source;
		String headingOnUpdate = category + " " + ResImg.L_BROWSER_COUNT_IMAGE + ", " + source;
		String exposureText = date + " " + time + " " + getPersonName(op);
		String lastUpdatedText = dateu != 0 ?  dateS + " " + timeS + " " + getPersonName(operu) : "";
		
		// new Dimension() has height 0, so wY is -40: the default spot is 40 pixels above the
		// viewport's top-left. If that lies above the main frame, it is moved down by the gap plus
		// 80.
		int wY = - new Dimension().height - 40;
		m_PopX = m_ImagePanelScroll.getViewport().getViewPosition().x;
		m_PopY = m_ImagePanelScroll.getViewport().getViewPosition().y + wY;
		Point pos = new Point(m_PopX, m_PopY);
		SwingUtilities.convertPointToScreen(pos, this);
		
		Point m = m_App.getMainFrame().getLocationOnScreen(); 
		if( pos.y < m.y )
		{
			int diff = m.y - pos.y;
			m_PopY += diff + 40 + 40;
			pos.y += diff + 40 + 40;
		}
		
		if (showProperties) 
		{
			boolean init = false;
			// First call builds the dialog. OK and Cancel both save its location, and Cancel also
			// turns hover properties off.
			if (m_PropertiesDialog == null)
			{
				init = true;
				m_PropertiesDialog = new RxDialog(m_App.getMainFrame(), ResBase.L_IMAGE_PROPERTIES, false, false, true){
			    	@Override
					protected int getHelpCode()
					{
				    	return 520;
					}
					@Override
					public void onOK()
					{
						m_PopX = getLocationOnScreen().x;
						m_PopY = getLocationOnScreen().y;
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;
						dispose();
					}
					public void onCancel()
					{
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;
						showProperties = false;
						dispose();
					}
				};
				// Not focusable, so the dialog never takes focus while hover updates it.
				m_PropertiesDialog.setResizable(false);
				m_PropertiesDialog.setFocusable(false);
				m_PropertiesDialog.setFocusableWindowState(false);
				
				JPanel panel = new JPanel();
				panel.setOpaque(false);
				panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
				panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				panel.setAlignmentX(LEFT_ALIGNMENT);
				panel.setAlignmentY(TOP_ALIGNMENT);
				m_PropertiesDialog.m_OutermostPanel.add(panel);

				JPanel panelText = new JPanel();
				panelText.setOpaque(false);
				panelText.setLayout(new BoxLayout(panelText, BoxLayout.Y_AXIS));
				panelText.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

				JPanel pp1 = new JPanel();
				pp1.setOpaque(false);
				pp1.setLayout(new BoxLayout(pp1, BoxLayout.X_AXIS));
				
				m_PropertiesLabel = new JLabel();
				m_PropertiesLabel.setOpaque(false);
				m_PropertiesLabel.setForeground(Color.WHITE);
				
				JPanel imgPanel = new JPanel();
				imgPanel.setOpaque(false);
				imgPanel.setLayout(new BoxLayout(imgPanel, BoxLayout.Y_AXIS));
				imgPanel.add(m_PropertiesLabel);
				imgPanel.add(Box.createVerticalGlue());
				panel.add(imgPanel);
				panel.add(Box.createHorizontalStrut(8));
				
				panel.add(panelText);

				m_PropertiesLabel1 = new JLabel(headingOnBuild);
				m_PropertiesLabel1.setOpaque(false);
				m_PropertiesLabel1.setForeground(Color.GRAY);
				m_PropertiesLabel1.setFont(m_PropertiesLabel1.getFont().deriveFont(Font.BOLD));
				pp1.add(m_PropertiesLabel1);
				
				pp1.add(Box.createHorizontalGlue());
				panelText.add(pp1);
				
				JPanel pp2 = new JPanel();
				pp2.setOpaque(false);
				pp2.setLayout(new BoxLayout(pp2, BoxLayout.X_AXIS));
				
				JLabel label1 = new JLabel(ResBase.L_EXPOSURE_DATE);
				label1.setFont(label1.getFont().deriveFont(Font.BOLD));
				label1.setOpaque(false);
				label1.setForeground(Color.WHITE);
				m_PropertiesLabel2 = new JLabel(exposureText);
				m_PropertiesLabel2.setOpaque(false);
				m_PropertiesLabel2.setForeground(Color.GRAY);
				m_PropertiesLabel2.setFont(m_PropertiesLabel2.getFont().deriveFont(Font.BOLD));
				pp2.add(label1);
				pp2.add(Box.createHorizontalStrut(8));
				pp2.add(m_PropertiesLabel2);
				
				pp2.add(Box.createHorizontalGlue());
				panelText.add(Box.createVerticalStrut(8));
				panelText.add(pp2);
				panelText.add(Box.createVerticalStrut(2));

				JPanel pp3 = new JPanel();
				pp3.setOpaque(false);
				pp3.setLayout(new BoxLayout(pp3, BoxLayout.X_AXIS));
				
				JLabel label2 = new JLabel(ResImg.L_BROWSER_LAST_UPDATED);
				label2.setFont(label2.getFont().deriveFont(Font.BOLD));
				label2.setOpaque(false);
				label2.setForeground(Color.WHITE);
				m_PropertiesLabel3 = new JLabel(lastUpdatedText);
				m_PropertiesLabel3.setOpaque(false);
				m_PropertiesLabel3.setForeground(Color.GRAY);
				m_PropertiesLabel3.setFont(m_PropertiesLabel3.getFont().deriveFont(Font.BOLD));
				pp3.add(label2);
				pp3.add(Box.createHorizontalStrut(8));
				pp3.add(m_PropertiesLabel3);
				
				pp3.add(Box.createHorizontalGlue());
				JComponent[] cps = new JComponent[] {label1, label2};
			    LayoutTools.makeSameSize(cps, (short) 1);
				panelText.add(pp3);

				m_PropertiesPanel = new JPanel();
				m_PropertiesPanel.setOpaque(false);
				m_PropertiesPanel.setLayout(new BoxLayout(m_PropertiesPanel, BoxLayout.X_AXIS));
				panelText.add(Box.createVerticalStrut(8));
				panelText.add(m_PropertiesPanel);

				m_FileInfoPanel = new JPanel();
				m_FileInfoPanel.setOpaque(false);
				m_FileInfoPanel.setLayout(new BoxLayout(m_FileInfoPanel, BoxLayout.Y_AXIS));

				m_XRayPropertiesPanel = new JPanel();
				m_XRayPropertiesPanel.setOpaque(false);
				m_XRayPropertiesPanel.setLayout(new BoxLayout(m_XRayPropertiesPanel, BoxLayout.Y_AXIS));
		
				m_PropertiesPanel.add(m_FileInfoPanel);
				m_PropertiesPanel.add(Box.createHorizontalStrut(8));
				m_PropertiesPanel.add(m_XRayPropertiesPanel);
				m_PropertiesPanel.add(Box.createHorizontalGlue());

				JLabel label3 = new JLabel(ResBase.L_FILE_INFO);
				label3.setOpaque(false);
				label3.setForeground(Color.WHITE);
				label3.setFont(label3.getFont().deriveFont(Font.BOLD));

				JPanel p1 = new JPanel();
				p1.setOpaque(false);
				p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
				
				p1.add(label3);
				p1.add(Box.createHorizontalGlue());
				m_FileInfoPanel.add(p1);

				m_FileInfoPanel.add(Box.createVerticalStrut(2));
				// propPanel ends up as child 2 of m_FileInfoPanel (header row, strut, panel). The
				// update branch swaps exactly that child, and xRayPanel is in the same position in
				// m_XRayPropertiesPanel, so this add order must stay.
				m_FileInfoPanel.add(propPanel);

				JLabel label4 = new JLabel(ResBase.L_XRAY_PARAMETERS);
				label4.setOpaque(false);
				label4.setForeground(Color.WHITE);
				label4.setFont(label3.getFont().deriveFont(Font.BOLD));
				JPanel p2 = new JPanel();
				p2.setOpaque(false);
				p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
				
				p2.add(label4);
				p2.add(Box.createHorizontalGlue());
				m_XRayPropertiesPanel.add(p2);
				
				m_XRayPropertiesPanel.add(Box.createVerticalStrut(2));
				m_XRayPropertiesPanel.add(xRayPanel);

				ImageIcon img = getIconImage(pic);
				m_PropertiesLabel.setIcon(img);
				m_PropertiesLabel.setVerticalTextPosition(JLabel.TOP);
				m_PropertiesLabel.setIconTextGap(8);
				
				m_PropertiesDialog.pack();
				
				// Close the dialog once the panel's hierarchy changes, remembering its position
				this.addHierarchyListener(new HierarchyListener(){
					public void hierarchyChanged(HierarchyEvent arg0)
					{
						if( m_PropertiesDialog != null )
						{
							m_ManPopX = m_PropertiesDialog.getLocation().x;
							m_ManPopY = m_PropertiesDialog.getLocation().y;
							SwingUtilities.invokeLater(new Runnable(){
								public void run()
								{
									if( m_PropertiesDialog != null )
									{
										m_PropertiesDialog.dispose();
										m_PropertiesDialog = null;
									}
								}});
						}
						// One-shot: the listener removes itself after the first hierarchy change
						// it sees.
						ImageBrowserPanel.this.removeHierarchyListener( this );
					}});
			}
			else
			{
				// An open dialog is refreshed in place: texts, icon and the two row panels are
				// replaced, then it is packed again.
				m_PropertiesLabel1.setText(headingOnUpdate);
				m_PropertiesLabel2.setText(exposureText);
				m_PropertiesLabel3.setText(lastUpdatedText);
				ImageIcon img = getIconImage(pic);
				m_PropertiesLabel.setIcon(img);
				m_FileInfoPanel.remove(2);
				m_FileInfoPanel.add(propPanel);
				m_XRayPropertiesPanel.remove(2);
				m_XRayPropertiesPanel.add(xRayPanel);
				m_PropertiesDialog.pack();
			}
			
			// Position is set only for a new dialog: the remembered manual spot if any, otherwise
			// 40 above the computed point.
			if (init)
			{
				if( m_ManPopX == 0 && m_ManPopY == 0 )
					m_PropertiesDialog.setLocation(pos.x, pos.y - 40);
				else
					m_PropertiesDialog.setLocation(m_ManPopX, m_ManPopY);
			}
			if( !m_PropertiesDialog.isVisible() )
				m_PropertiesDialog.setVisible(true);
		}
    }
	/**
	 * Moves the carousel one image in the direction of prevamount's sign and starts a thread that
	 * decays jello to 0, so the tiles slide. A step past either end is dropped. While an earlier
	 * slide thread is alive, the first five requests are dropped and the sixth interrupts and
	 * joins it.
	 */
	private void startScrollerThread( int prevamount )
	{
		if( imagerects[currentcat] == null )
			return;

		if( interrupting )
			return;

		int dircurimg = curCarouselImage;

		int calcimg = curCarouselImage;

		if( prevamount > 0 )
		{
			calcimg++;
			cardir = true;
		}
		else
		{
			calcimg--;
			cardir = false;

		}

		// Clamps to the category's range; if the clamp leaves the index unchanged, there is
		// nothing to animate.
		if( calcimg < 0 )
			calcimg = 0;
		if( calcimg > imagerects[currentcat].length - 1 )
			calcimg = imagerects[currentcat].length - 1;

		if( dircurimg == calcimg )
			return;


		if( scrollerthread != null && scrollerthread.isAlive() )
		{
			interruptcounter++;
			if( interruptcounter <= 5 )
				return;
			interrupting = true;

			try{
				scrollerthread.interrupt();
				scrollerthread.join();
			}catch( Throwable th ){ }
		}
		interruptcounter = 0;

		// The hover indices follow the new centre, and its properties are shown after pending
		// events.
		prevCarouselImage = dircurimg;
		curCarouselImage = calcimg;
		currentedit = curCarouselImage;
		currenteditcat = currentcat;

		SwingUtilities.invokeLater( new Runnable()
		{
			@Override
			public void run()
			{
				setPropertiesWindow( curCarouselImage,currentcat );
			}
		} );


		// Calculate splooj movement:
		if( prevCarouselImage < curCarouselImage )
			jello = -0.95;
		else
			jello = 0.95;

		// Each 20 ms tick moves jello toward 0 by 0.075 while it is farther than 0.1 away, then by
		// 0.025. From ±0.95 that takes about fourteen ticks. A repaint is requested only after the
		// previous carousel paint has set paintDone, so slow paints skip frames instead of
		// queueing them.
		scrollerthread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while( true )
					{
						// Calculate new splooj movement:
						if( prevCarouselImage < curCarouselImage )
						{
							if( jello < -0.1 )
								jello += 0.075;
							else
								jello += 0.025;

							if( jello >= 0 )
							{
								jello = 0;
								repaint();
								scrollerthread = null;
								return;
							}
						}
						else
						{
							if( jello > 0.1 )
								jello -= 0.075;
							else
								jello -= 0.025;

							if( jello <= 0 )
							{
								jello = 0;
								repaint();
								scrollerthread = null;
								return;
							}
						}

						if( paintDone )
						{
							repaint();
							paintDone = false;
						}

						try
						{
							Thread.sleep( 20 );
						}
						catch ( Exception e )
						{
							return;
						}
					}
				}
				catch( Throwable ex )
				{

				}
			}
		} );
		repaint();
		scrollerthread.start();
		interrupting = false;
	}

	/**
	 * Returns a 61x65 rounded icon of the image, cached per id and rebuilt when the source
	 * thumbnail's hash changes. The centred square is cut from the source with a 4-pixel inset:
	 * for a 200x150 thumbnail, source x runs from 29 to 171 and y from 4 to 146.
	 */
	private ImageIcon getIconImage(CDecodedImage image)
	{
		ImageIcon icon = m_ImageIconCache.get(image.getImageID());
		if (icon != null)
		{
			Integer hashCode = m_ImageIconHashCache.get(image.getImageID());
			BufferedImage bufImage = image.getImageThumbnail();
			if (bufImage == null) bufImage = image.getDisplayImage(true);
			if (hashCode.equals(bufImage.hashCode()))
				return icon;
		}

		BufferedImage bufImage = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bufImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		g2.translate(0, 4);

		BufferedImage image2 = image.getImageThumbnail();
		if (image2 == null) image2 = image.getDisplayImage(true);
		int iw = image2.getWidth();
		int ih = image2.getHeight();
		int CX = 0, CY = 0, CW = iw, CH = ih;
		if (iw > ih)
		{
			CX = (iw - ih) / 2;
			CW = ih;
		}
		else
		{
			CY = (ih - iw) / 2;
			CH = iw;
		}
		g2.drawImage(image2, 5, 5, 55, 55, CX+4, CY+4, CX+CW-4, CY+CH-4, null);

		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(3));
		g2.drawRoundRect(3, 3, 54, 54, 20, 20);

		g2.setStroke(new BasicStroke(3));
		GradientPaint p = new GradientPaint(2, 0, new Color(255, 255, 255, 64), 2, 40, new Color(128, 128, 128, 64));
		Paint pp = g2.getPaint();
		g2.setPaint(p);
		g2.drawRoundRect(4, 4, 52, 52, 16, 16);
		g2.setPaint(pp);

		g2.dispose();


		ImageIcon ico = new ImageIcon(bufImage);

		m_ImageIconCache.put(new Integer(image.getImageID()), ico);
		m_ImageIconHashCache.put(new Integer(image.getImageID()), image2.hashCode());

		return ico;
	}


	/**
	 * Returns a new array in category order each call: panoramic, CBCT, ceph, photo, intraoral
	 * (with others appended) normally, or others, periapical, bitewing in intramode. Entries may
	 * be null before setImages.
	 */
	public ArrayList<CDecodedImage>[] getPics()
	{
		ArrayList<CDecodedImage> picturearray[] = null;
		if( intramode )
		{
			picturearray = new ArrayList[3];
			picturearray[0] = intraOtherImages;
			picturearray[1] = intraPeriapicalImages;
			picturearray[2] = intraBitewingImages;
		}
		else
		{
			picturearray = new ArrayList[5];
			picturearray[0] = panImages;
			picturearray[1] = cbctImages;
			picturearray[2] = cephImages;
			picturearray[3] = photoImages;
			picturearray[4] = intraImages;
		}
		return picturearray;
	}

	/**
	 * Returns "" for id 0, the user's name when the list holds that id, and the id as text
	 * otherwise.
	 */
	public String getPersonName( int persid )
	{
		if( persid == 0 ) return "";
		for( CUser user:m_App.getUserList( false ) )
			if( user.getPersonID()==persid ) return user.getName();
		return "" + persid;
	}

	@Override
	public Point getToolTipLocation( MouseEvent m )
	{
		return new Point( m_PopX, m_PopY );
	}

    /**
     * Lays out the panel for mode. It sets thumbnail sizes, intramode, scroll bar policies, the
     * category label, the navigator and carousel scroll bar, then computes every thumbnail
     * rectangle and the preferred size. In carousel mode it also renders the flat row into scrb.
     * Any open properties dialog is closed first, and its location is kept.
     */
    public void setMode(int mode) {
        if (inSetMode) {
            System.out.println("ImageBrowserPanel:setMode already called:" + mode + ":" + this.mode);
            return;
        }
        inSetMode = true;
        // kill dialog
        if (m_PropertiesDialog != null) {
            m_ManPopX = m_PropertiesDialog.getLocation().x;
            m_ManPopY = m_PropertiesDialog.getLocation().y;
            m_PropertiesDialog.dispose();
            m_PropertiesDialog = null;
        }
        // A real mode change drops the saved view position and starts the carousel at its first
        // image.
        int oldmode = this.mode;
        this.mode = mode;
        if (this.mode != oldmode) {
            storedPosition = null;
            curCarouselImage = 0;
        }
        boolean setslider = false;
        // Thumbnails keep a 3:2 ratio, and the gap is a tenth of the width plus 10. For example,
        // mode 1 at height 152 gives width 228 and gap 32.
        if (this.mode == 1) {
            setslider = true;
            thumbheight = m_AllImagesHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = thumbwidth / 10 + 10;
        }
        if (this.mode == 2) {
            setslider = true;
            if (showIntraCategories && (intramode || currentcat == 4)) {
                thumbheight = m_AllImagesHeight;
            } else {
                thumbheight = m_CategoryGridHeight;
            }
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = thumbwidth / 10 + 10;
        }
        if (this.mode == 3) {
            thumbheight = m_CategoryFilmstripHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = 20;
        }
        if (this.mode == 4) {
            thumbheight = m_CategoryCarouselHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = 20;
        }
        // the scaling slider is only available in the all images and grid modes
        m_SliderScale.setEnabled(setslider);
        m_SliderScale.getParent().setVisible(setslider);
        // intra mode check
        if (showIntraCategories && !intramode && this.mode == 2 && currentcat == 4) {
            intramode = true;
            currentcat = 0;
            catnames = catnames2;
            maxcats = 3;
            expandedcats = expandedcats2;
        } else if (this.mode != 2 || !showIntraCategories) {
            intramode = false;
        }
        // Outside intramode, the main names, expand flags and five-category bound apply again.
        if (this.mode != 2 || !intramode) {
            expandedcats = expandedcats1;
            catnames = catnames1;
            maxcats = 5;
        }
        // recalc everything
        imagerects = new java.awt.Rectangle[maxcats][];
        ArrayList<CDecodedImage>[] pics = getPics();
        minmaxdates = new String[5];
        empties = new boolean[5];
        String intradates = "";
        // The intraoral date range covers the whole intraoral list, including the other images
        // appended to it.
        if (intramode) {
            if (intraImages != null && !intraImages.isEmpty()) {
                int minintra, maxintra;
                int length = intraImages.size();
                minintra = intraImages.get(0).getImageInfo().getImageDate();
                maxintra = intraImages.get(0).getImageInfo().getImageDate();
                for (int i = 1; i < length; i++) {
                    int iDate = intraImages.get(i).getImageInfo().getImageDate();
                    if (iDate < minintra) {
                        minintra = iDate;
                    }
                    if (iDate > maxintra) {
                        maxintra = iDate;
                    }
                }
                if (minintra == maxintra) {
                    intradates = RxTimeTools.formatDate(minintra);
                } else {
                    intradates = RxTimeTools.formatDate(minintra) + " - " + RxTimeTools.formatDate(maxintra);
                }
            } else {
                intradates = new String("-");
            }
        }
        // Date range per category, shown as one date when first and last are equal, otherwise
        // "first - last".
        for (int i = 0; i < maxcats; i++) {
            if (pics[i] == null || pics[i].isEmpty()) {
                minmaxdates[i] = new String("-");
                empties[i] = true;
                continue;
            }
            int min, max;
            int length = pics[i].size();
            min = pics[i].get(0).getImageInfo().getImageDate();
            max = pics[i].get(0).getImageInfo().getImageDate();
            for (int j = 1; j < length; j++) {
                int iDate = pics[i].get(j).getImageInfo().getImageDate();
                if (iDate < min) {
                    min = iDate;
                }
                if (iDate > max) {
                    max = iDate;
                }
            }
            if (min == max) {
                minmaxdates[i] = RxTimeTools.formatDate(min);
            } else {
                minmaxdates[i] = RxTimeTools.formatDate(min) + " - " + RxTimeTools.formatDate(max);
            }
        }
        // Builds the category label for modes 2 to 4: a 26x26 icon cut from the first image's
        // centred square, the name, the date range and the image count.
        if (this.mode >= 2) {
            ArrayList<CDecodedImage> tmps = null;
            if (currentcat >= 0) {
                tmps = intramode ? intraImages : pics[currentcat];
            } else {
                tmps = new ArrayList<CDecodedImage>();
            }
            int catcount = 0;
            java.awt.Image img = new java.awt.image.BufferedImage(26, 26, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = (java.awt.Graphics2D) img.getGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (tmps != null && tmps.size() > 0) {
                int tmpslength;
                tmpslength = tmps.size();
                catcount = tmpslength;
                java.awt.image.BufferedImage tmpimg = tmps.get(0).getImageThumbnail();
                if (tmpimg == null) {
                    tmpimg = tmps.get(0).getDisplayImage(true);
                }
                if (tmpimg != null) {
                    // crop a centered square from the thumbnail
                    int tmpW = tmpimg.getWidth(), tmpH = tmpimg.getHeight();
                    int srcx = 0, srcy = 0;
                    int srcw = tmpW, srch = tmpH;
                    if (tmpW <= tmpH) {
                        srch = tmpW;
                        srcy = (tmpH - tmpW) / 2;
                    } else {
                        srcw = tmpH;
                        srcx = (tmpW - tmpH) / 2;
                    }
                    g.drawImage(tmpimg, 1, 1, 25, 25, srcx, srcy, srcx + srcw, srcy + srch, null);
                }
                // Drawing with the Src composite and a transparent colour clears a 2-pixel rounded
                // band, which cuts the icon's corners round.
                java.awt.Composite comp = g.getComposite();
                g.setComposite(java.awt.AlphaComposite.Src);
                g.setColor(new java.awt.Color(0, 0, 0, 0));
                g.setStroke(new java.awt.BasicStroke(2));
                g.drawRoundRect(-1, -1, 26 + 1, 26 + 1, 10, 10);
                g.setComposite(comp);
                java.awt.GradientPaint grad = new java.awt.GradientPaint(0, 21, new java.awt.Color(0, 0, 0, 200), 0, 25, new java.awt.Color(255, 255, 255, 200));
                java.awt.Paint paint = g.getPaint();
                g.setPaint(grad);
                g.setStroke(new java.awt.BasicStroke(1));
                g.drawRoundRect(0, 0, 25, 25, 10, 10);
                g.setPaint(paint);
                javax.swing.ImageIcon icon = new javax.swing.ImageIcon(img);
                if (m_Parent.m_isDR) {
                    m_LabelCategory.setIcon(null);
                } else {
                    m_LabelCategory.setIcon(icon);
                }
                // In small mode only the part before the first "-" of the date range is kept.
                String datestopants = intramode ? intradates : minmaxdates[currentcat];
                if (UITools.isInSmallXMode()) {
                    datestopants = datestopants.split("-")[0];
                }
                m_LabelCategory.setText("<html>" + (intramode ? catnames1[4] : catnames[currentcat])
                        + "<br>"
                        + "<small>"
                        + ((m_Parent.m_isDR) ? ("") : (datestopants + ", "))
                        + catcount
                        + " "
                        + (catcount > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE));
            } else {
                m_LabelCategory.setIcon(null);
                String categoryname = "";
                if (currentcat >= 0 && currentcat < catnames.length) {
                    categoryname = intramode ? catnames1[4] : catnames[currentcat];
                }
                m_LabelCategory.setText("<html>"
                        + categoryname
                        + "<br>"
                        + "<small>"
                        + ResImg.L_BROWSER_NO_IMAGES);
            }
            m_LabelCategory.setIconTextGap(8);
            if (m_Parent.m_CatButtons) {
                m_LabelCategory.setVisible(false);
            } else {
                m_LabelCategory.setVisible(true);
            }
        } else {
            m_LabelCategory.setIcon(null);
            m_LabelCategory.setText("<html>&nbsp<br><small>&nbsp");
        }
        // set intra navigator state
        boolean showintranav = false;
        m_IntraBorder.isVisible();
        // The intraoral navigator shows only in modes 2 to 4 on the intraoral category, or in
        // intramode, and only when the option is on.
        if ((this.mode >= 2 && (showIntraNavigator && currentcat == 4))
                || intramode && showIntraNavigator
                ) {
            m_IntraNavigatorPanel.setVisible(true);
            m_IntraBorder.setVisible(true);
            showintranav = true;
        } else {
            m_IntraBorder.setVisible(false);
            m_IntraNavigatorPanel.setVisible(false);
        }
        Dimension wSize;

        // use the size of the surrounding container, or the viewport's preferred size if it has none yet
        wSize = m_ImagePanelScroll.getParent().getParent().getSize();
        // Width for layout is the grandparent's width less the date panel and 6 pixels. Before
        // that container has a size, the viewport's preferred size is used.
        wSize.width -= ImgOverviewPanel2.m_DatePanelWidth + 6;
        if (wSize.width <= 0 || wSize.height <= 0) {
            wSize = m_ImagePanelScroll.getViewport().getPreferredSize();
        }
        if (showintranav) {
            wSize.width -= m_IntraNavigatorPanel.getPreferredSize().width;
        }
        // set scrollbar policies
        switch (this.mode) {
            case 0:
                // FILM VIEW
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                wSize.height -= 8;
                break;
            case 1:
                // ALL PICTURES
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                wSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth();
                break;
            case 2:
                // GRID
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                wSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth();
                break;
            case 3:
                // FILMSTRIP
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                wSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
                break;
            case 4:
                // CAROUSEL
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                wSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
                break;
        }
        if (this.mode == 4) {
            // CAROUSEL, add the scrollbar
            int countInCategory = 0;
            if (currentcat >= 0 && pics != null && pics[currentcat] != null) {
                countInCategory = pics[currentcat].size();
            }
            // The bar is created once, and only while the container is on screen. It has extent 1
            // and maximum count, so its values run from 0 to count - 1, and it sits 15 pixels high
            // at the container's bottom in the frame's palette layer.
            if (m_CarouselScrollBar == null && m_ScrollerContainer.isShowing()) {
                if (countInCategory < 1) {
                    m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
                } else {
                    // sanitize curCarouselImage
                    if (curCarouselImage < 0) {
                        curCarouselImage = 0;
                    }
                    if (curCarouselImage + 1 > countInCategory) {
                        curCarouselImage = countInCategory - 1;
                    }
                    m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, curCarouselImage, 1, 0, countInCategory);
                }
                m_CarouselScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
                m_CarouselScrollBar.setBackground(Color.BLACK);
                m_App.getMainFrame().getLayeredPane().add(m_CarouselScrollBar, javax.swing.JLayeredPane.PALETTE_LAYER);
                // position the scrollbar
                java.awt.Point posimg = m_ScrollerContainer.getLocationOnScreen();
                java.awt.Point posframe = m_App.getMainFrame().getLocationOnScreen();
                java.awt.Insets frameInsets = m_App.getMainFrame().getInsets();
                m_CarouselScrollBar.setLocation(posimg.x - posframe.x - frameInsets.left, posimg.y - posframe.y + m_ScrollerContainer.getHeight() - 15 - frameInsets.top);
                m_CarouselScrollBar.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                m_CarouselScrollBar.setAlignmentY(JLabel.TOP_ALIGNMENT);
                m_CarouselScrollBar.setSize(new java.awt.Dimension(wSize.width, 15));
                // These listeners keep the floating bar visible only while its container is on
                // screen and the panel is in carousel mode.
                m_ScrollerContainer.addHierarchyListener(new java.awt.event.HierarchyListener() {
                    public void hierarchyChanged(final java.awt.event.HierarchyEvent evt) {
                        java.awt.EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // show the scrollbar only while the container is on screen and in carousel mode
                                if (!ImageBrowserPanel.this.m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(false);
                                } else if (ImageBrowserPanel.this.mode == 4 && m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(true);
                                }
                            }
                        });
                    }
                });
                XRayModule.m_Instance.addComponentListener(new java.awt.event.ComponentAdapter() {
                    @Override
                    public void componentShown(java.awt.event.ComponentEvent e) {
                        if (ImageBrowserPanel.this.m_ScrollerContainer == null) {
                            return;
                        }
                        if (!ImageBrowserPanel.this.m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        } else if (ImageBrowserPanel.this.mode == 4 && m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(true);
                        }
                    }

                    @Override
                    public void componentHidden(java.awt.event.ComponentEvent e) {
                        if (ImageBrowserPanel.this.m_ScrollerContainer == null) {
                            return;
                        }
                        if (!ImageBrowserPanel.this.m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        } else if (ImageBrowserPanel.this.mode == 4 && m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(true);
                        }
                    }
                });
                m_ScrollerContainer.addComponentListener(new java.awt.event.ComponentAdapter() {
                    @Override
                    public void componentShown(java.awt.event.ComponentEvent e) {
                        if (ImageBrowserPanel.this.mode == 4) {
                            if (m_CarouselScrollBar != null) {
                                m_CarouselScrollBar.setVisible(true);
                            }
                        } else if (m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        }
                    }

                    @Override
                    public void componentHidden(java.awt.event.ComponentEvent e) {
                        if (m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        }
                    }
                });
                // add the listener
                m_CarouselScrollBar.addAdjustmentListener(new java.awt.event.AdjustmentListener() {
                    // Sets the centre one step short of the new value, so startScrollerThread
                    // animates the last step. For example, dragging from 2 to 6 sets the centre to
                    // 5 and slides 5 to 6.
                    public void adjustmentValueChanged(java.awt.event.AdjustmentEvent e) {
                        int tester = 0;
                        int dir = 0;
                        tester = m_CarouselScrollBar.getValue();
                        if (tester == ImageBrowserPanel.this.curCarouselImage) {
                            return;
                        }
                        // for direction
                        dir = tester - ImageBrowserPanel.this.curCarouselImage;
                        ImageBrowserPanel.this.curCarouselImage = dir > 0 ? tester - 1 : tester + 1;
                        if (ImageBrowserPanel.this.scrollerthread != null) {
                            try {
                                ImageBrowserPanel.this.scrollerthread.interrupt();
                            } catch (Throwable me) {
                            }
                            ImageBrowserPanel.this.scrollerthread = null;
                        }
                        ImageBrowserPanel.this.startScrollerThread(dir);
                    }
                });
            } else if (m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null) {
                java.awt.Point posimg = m_ScrollerContainer.getLocationOnScreen();
                java.awt.Point posframe = m_App.getMainFrame().getLocationOnScreen();
                java.awt.Insets frameInsets = m_App.getMainFrame().getInsets();
                m_CarouselScrollBar.setLocation(posimg.x - posframe.x - frameInsets.left, posimg.y - posframe.y + m_ScrollerContainer.getHeight() - 15 - frameInsets.top);
                m_CarouselScrollBar.setSize(new java.awt.Dimension(wSize.width, 15));
                m_CarouselScrollBar.getModel().setRangeProperties(curCarouselImage, 1, 0, countInCategory, false);
            }
            // show the scrollbar if showing
            if (isShowing() && m_CarouselScrollBar != null) {
                m_CarouselScrollBar.setVisible(true);
            }
        } else {
            if (m_CarouselScrollBar != null) {
                m_CarouselScrollBar.setVisible(false);
            }
            m_ImagePanelScroll.getHorizontalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
            m_ImagePanelScroll.getHorizontalScrollBar().setBackground(Color.GRAY);
        }
        m_ImagePanelScroll.revalidate();
        m_ImagePanelScroll.invalidate();
        m_ImagePanelScroll.validate();
        /*
         * layout
         */
        int curx = 0, cury = 0;
        // cols w/o edges
        int cols = (wSize.width - (thumbedgedist * 2) + thumbdist) / (thumbwidth + thumbdist);
        if (cols < 1) {
            cols = 1;
        }
        // in film view, we don't do anything else..
        if (this.mode == 0) {
            // Mode 0 needs no rectangles; paintComponent computes its tiles from the size alone.
            largesize = wSize;
            setPreferredSize(largesize);
            revalidate();
            inSetMode = false;
            return;
        }
        // Row pitch: thumbnail height, gap and text band. For example, 144 + 31 + 36 = 211 with a
        // comment and a date shown.
        int dheight = thumbheight + thumbdist;

        if (showComment && (showImageDate || showUpdateDate)) {
            dheight += thumbdesc;
        }
        if (showComment && !showImageDate && !showUpdateDate) {
            dheight += thumbdesc / 2;
        }
        if (!showComment && (showImageDate || showUpdateDate)) {
            dheight += thumbdesc / 2;
        }
        // Lays out every category in modes 0 and 1 and in intramode, otherwise only the current
        // one; categories with no images get no rectangles.
        for (int k = 0; k < maxcats; k++) {
            if (intramode || this.mode < 2 || k == currentcat) {
                if (pics != null && pics[k] != null) {
                    int tmpl = pics[k].size();
                    if (tmpl >= 1) /*
                     * add label room for all pictures mode
                     */ {
                        // Mode 1 and intramode reserve room for the heading above each category's
                        // rows.
                        if (this.mode == 1 || intramode) {
                            cury += showSmallHeadings ? 40 : 100;
                        }
                        /*
                         * 1st separate block line for category mode
                         */
                        if (this.mode >= 2 && !intramode) {
                            cury += thumbedgedist;
                            curx += thumbedgedist;
                        }
                        int tcury = cury;
                        /*
                         * film strip mode: vertical centering
                         */
                        if (this.mode == 3 && wSize.height > dheight + thumbedgedist) {
                            tcury += (wSize.height - (dheight + thumbedgedist)) / 2;
                        }

                        /*
                         * expanded/collapsed
                         */
                        boolean wrapdisabled = true;
                        // only "all images" and "intra in grid" can have bands
                        if (this.mode == 1 || (this.mode == 2 && intramode)) {
                            wrapdisabled = expandedcats[k];
                        }
                        /*
                         * single row, or wrapped into several rows
                         */
                        if (this.mode == 3 || this.mode == 4 || (tmpl <= cols) || !wrapdisabled) {
                            if (wrapdisabled) {
                                cury += dheight;
                            }
                            if (this.mode == 3) {
                                curx += (thumbwidth + thumbdist) * tmpl;
                            }
                            if (this.mode == 4) {
                                curx += (thumbwidth + thumbdist) * tmpl;
                            }
                            largesize = wSize;
                            if (cury > largesize.height) {
                                largesize.height = cury;
                            }
                            if (curx > largesize.width) {
                                largesize.width = curx;
                            }
                        } // expand dimension
                        else {
                            // Wrapped layout takes as many rows as needed. For example, 10 images
                            // in 4 columns take 3 rows, adding 3·211 = 633.
                            if (tmpl % cols > 0) {
                                cury += (dheight * (tmpl / cols + 1));
                            } else {
                                cury += (dheight * (tmpl / cols));
                            }
                            largesize = new Dimension(wSize.width, cury);
                            if (largesize.width < wSize.width) {
                                largesize = new Dimension(wSize.width, largesize.height);
                            }
                            if (largesize.height < wSize.height) {
                                largesize = new Dimension(largesize.width, wSize.height);
                            }
                        }
                        imagerects[k] = new java.awt.Rectangle[tmpl];
                        int xstart = thumbedgedist;
                        int rowcount = 0;
                        // After each image, x moves by width plus gap. Once a row holds cols
                        // images, x returns to the margin and y moves down one row; filmstrip and
                        // carousel never wrap.
                        for (int loopback = 0; loopback < tmpl; loopback++) {
                            java.awt.Rectangle tmprc = new java.awt.Rectangle(xstart, tcury, thumbwidth, thumbheight);
                            xstart += thumbwidth + thumbdist;
                            /*
                             * wrapping
                             */
                            boolean wrapwrapxx = this.mode == 3 || this.mode == 4 ? false : rowcount >= (cols - 1);
                            if (wrapwrapxx) {
                                xstart = thumbedgedist;
                                rowcount = -1;
                                if (wrapdisabled) {
                                    tcury += dheight;
                                }
                            }
                            imagerects[k][loopback] = tmprc;
                            // In single-category modes, the view scrolls to the row of the
                            // category's current image after pending events, unless a saved
                            // position is going to be restored.
                            if ((this.mode >= 2 && !intramode) && (storedPosition == null)) {
                                if (loopback == catcurs[currentcat]) {
                                    final int scrtoy = tmprc.y - thumbedgedist;
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            m_ImagePanelScroll.getViewport().setViewPosition(new Point(0, scrtoy));
                                            revalidate();
                                        }
                                    });
                                }
                            }
                            rowcount++;
                        }
                        if (this.mode == 1 || intramode) {
                            cury += showSmallHeadings ? -2 : catdist;
                        }
                    }
                }
            }
        }
        // With nothing laid out, the visible size is used.
        if (largesize == null) {
            largesize = wSize;
        }
        if (this.mode == 2) {
            largesize.setSize(largesize.width, largesize.height - 2);
        }
        setPreferredSize(largesize);
        if (m_ImagePanelScroll != null) {
            if (m_ImagePanelScroll.getViewport() != null) {
                m_ImagePanelScroll.getViewport().setViewSize(largesize);
            }
            m_ImagePanelScroll.revalidate();
        }
        // prerender the carousel into the back buffer
        if (this.mode == 4) {
            // The buffer is reused while the content size stays the same. createImage returns null
            // for a panel that is not displayable, and a plain ARGB image is used then.
            if (scrb == null || scrb.getWidth() != (int) largesize.getWidth() || scrb.getHeight() != (int) largesize.getHeight()) {
                scrb = (BufferedImage) createImage((int) largesize.getWidth(), (int) largesize.getHeight());
                if (scrb == null) {
                    scrb = new BufferedImage((int) largesize.getWidth(), (int) largesize.getHeight(), BufferedImage.TYPE_INT_ARGB);
                }
            }
            if (scrb != null) {
                java.awt.Graphics g = scrb.getGraphics();
                g.setClip(0, 0, (int) largesize.getWidth(), (int) largesize.getHeight());
                prerend = true;
                paintComponent(g);
                prerend = false;
                g.dispose();
            }
            m_IntraNavigatorPanel.setBackground(Color.BLACK);
            m_IntraNavigatorPanel.getParent().setBackground(Color.BLACK);
        } else {
            m_IntraNavigatorPanel.setBackground(this.getBackground());
            m_IntraNavigatorPanel.getParent().setBackground(this.getBackground());
        }
        this.repaint();
        if (storedPosition != null) {
            m_ImagePanelScroll.getViewport().setViewPosition(storedPosition);
            storedPosition = null;
        }
        inSetMode = false;
    }

	public int getScrollableUnitIncrement(Rectangle arg0, int arg1,
			int arg2) {
		return 20;
	}
	
	 @Override
	  public Dimension getPreferredSize(){
	    if(largesize == null){
	      return new Dimension(999,999);
	    }
	    return largesize;
	  }
		public Dimension getPreferredScrollableViewportSize() {
			return this.getPreferredSize();
		}
		
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}
		
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
		
		public int getScrollableBlockIncrement(Rectangle arg0, int arg1,
				int arg2) {
			return m_MinimumSize.height / 2;
		}

  /**
   * Rebuilds all category lists from the context and reapplies a stored date filter. Layout is
   * left to the following setMode, or to the one inside filterImages.
   */
  public void setImages(ImgContext imgContext) {
    m_ImgContext = imgContext;
    createImageLists();
    if (m_DateFilter != null)
      filterImages(m_DateFilter);
  }


	/**
	 * Fills each list from the context. Panoramic and CBCT images are grouped into stacks and
	 * reduced to each stack's middle image. Intraoral images are split by placement into bitewing
	 * and periapical. When no category is chosen yet, the first non-empty one is picked.
	 */
	private void createImageLists() {
        panImages = new ArrayList<CDecodedImage>();
        panImages.addAll(m_ImgContext.getImages(1));
        
        panImagesStacked = new ArrayList<Object>();
    	ArrayList<CDecodedImage> panmiddle = new ArrayList<CDecodedImage>();
    	ImgOverviewPanel2.stackSmartPanImages(panImages, panImagesStacked);
        ImgOverviewPanel2.getListWithOnlyStackMiddle(panImagesStacked, panmiddle);
        panImages = panmiddle;
    	
        cbctImages = new ArrayList<CDecodedImage>();
        cbctImages.addAll(m_ImgContext.getImages(5));

        m_cbctImagesStacked = new ArrayList<>();
        ArrayList<CDecodedImage> cbctmiddle = new ArrayList<>();
    	ImgOverviewPanel2.stackReslicerSlices(cbctImages, m_cbctImagesStacked);
    	ImgOverviewPanel2.getListWithOnlyStackMiddle(m_cbctImagesStacked, cbctmiddle);

    	cbctImages = cbctmiddle;



		intraImages = new ArrayList<CDecodedImage>();
		intraImages.addAll(m_ImgContext.getImages(3));

		otherImages = new ArrayList<CDecodedImage>();
		otherImages.addAll(m_ImgContext.getImages(7));

		cephImages = new ArrayList<CDecodedImage>();
		cephImages.addAll(m_ImgContext.getImages(2));

		photoImages = new ArrayList<CDecodedImage>();
		photoImages.addAll(m_ImgContext.getImages(4));
		
        
    	// copy other images
    	if(otherImages != null) {
    		// A copy, so the other images can also be appended to intraImages below without
    		// affecting the other-images sub-list.
    		intraOtherImages =   (ArrayList<CDecodedImage>) otherImages.clone();
    	} else {
    		intraOtherImages =   new ArrayList<CDecodedImage>();    		
    	}
    	
    	// split intra images into periapical and bitewing
		intraPeriapicalImages = new ArrayList<CDecodedImage>();
     	intraBitewingImages = new ArrayList<CDecodedImage>();
     	
    	if(intraImages != null) {
    		for(CDecodedImage sImg: intraImages) {
    			// Placement value 3 goes to the bitewing list; every other value goes to
    			// periapicals.
    			if(sImg.getCImage().getImagePlacement() == 3) {
    				intraBitewingImages.add(sImg);
    			} else {
    				intraPeriapicalImages.add(sImg);
    			}
        	}
    	}
    	
    	// add other into intraimages list
        if(intraImages != null && otherImages != null) {
          intraImages.addAll(otherImages);
        }
		
		// pick the first category that has images
		if(currentcat==-1) {
			if(!panImages.isEmpty()) {
				currentcat = 0;
			} else if(!cbctImages.isEmpty()) {
				currentcat = 1;
			} else if(!cephImages.isEmpty()) {
				currentcat = 2;
			} else if(!photoImages.isEmpty()) {
				currentcat = 3;
			} else if(!intraImages.isEmpty()) {
				currentcat = 4;
			}
		}
	}
	
	
	
	/**
	 * Replaces the intraoral lists with the navigator's filtered images and splits them by
	 * placement as createImageLists does. Both other-images lists are emptied, then the panel is
	 * laid out again.
	 */
	public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> filtered) {
        intraImages = new ArrayList<CDecodedImage>();
        intraImages.addAll(filtered);
        intraPeriapicalImages = new ArrayList<CDecodedImage>();
        intraBitewingImages = new ArrayList<CDecodedImage>();
		otherImages = new ArrayList<CDecodedImage>();
        intraOtherImages = new ArrayList<CDecodedImage>();

        if(intraImages != null) {
    		for(CDecodedImage sImg: intraImages) {
    			if(sImg.getCImage().getImagePlacement() == 3) {
    				intraBitewingImages.add(sImg);
    			} else {
    				intraPeriapicalImages.add(sImg);
    			}
        	}
    	}

    	setMode(mode);

	}
	
	/**
	 * Filters images based on date
	 * @param dates List of selected dates 
	 */
	public void filterImages(LinkedList<Integer> dates) {
      // Starts from fresh lists, so successive filters do not compound. An image stays only if its
      // image date is in dates, so an empty list removes every image.
      createImageLists();
		ArrayList<CDecodedImage>[] filters = (ArrayList<CDecodedImage>[]) new ArrayList[] { panImages,
				cbctImages, cephImages, photoImages, intraImages, intraOtherImages,
				intraPeriapicalImages, intraBitewingImages };
		
		// iterate over filters
		for (int i = 0; i < filters.length; i++) {
			// initialize list of images to be removed
			ArrayList<CDecodedImage> toRemove = new ArrayList<CDecodedImage>();
			
			// continue if no images or empty list of images
			if (filters[i] == null || filters[i].isEmpty())
				continue;
			
			// check for all images in list if their date fits 
			// the date criteria of the filter
			for (CDecodedImage j : filters[i]) {
				if (!dates.contains(new Integer(j.getImageInfo().getImageDate())))
					toRemove.add(j);
			}
			
			// remove all irrelevant items from list
			for (int j = 0; j < toRemove.size(); j++) {
				filters[i].remove(toRemove.get(j));
			}
		}
		
		// The rectangle arrays are dropped so no stale rectangles survive; setMode then rebuilds
		// them for the filtered lists.
		imagerects = new Rectangle[5][];
    	setMode(mode);
    	this.m_DateFilter = dates;
    	
	}
	
/**
 * Paints in one of three ways: carousel tiles resampled from scrb by worker threads (mode 4, not
 * prerendering), category tiles (mode 0), or headings and thumbnails at the setMode rectangles
 * (modes 1 to 3, and mode 4 while prerendering into scrb). Before setMode has produced largesize,
 * or when the context holds no images, only the background is drawn.
 */
@Override
public void paintComponent(Graphics graphics) {
		
		super.paintComponent(graphics);
		
		Graphics2D g2d;
		g2d = (Graphics2D) graphics;
	       
		if (largesize == null) {
			super.paintComponent(graphics);
			return;
		}
		
		int width = largesize.width;
		int height = largesize.height;
		
		if ((m_ImgContext == null) || (m_ImgContext.getImageCount() == 0)) {
			if (mode == 4) {
				g2d.setColor(Color.BLACK);
				g2d.fillRect(0,  0, getWidth(), getHeight());
			} else {
				g2d.setColor(getBackground());
				g2d.fillRect(0,  0, getWidth(), getHeight());
			}
			return;
		}
		
		if (mode == 4) {
			g2d.setColor(Color.BLACK);
			g2d.fillRect(0,  0, width, height+30);
		} else {
			g2d.setColor(getBackground());
			g2d.fillRect(0,  0, width, height+30);
		}
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		getSize();
		
		ArrayList<CDecodedImage>[] pics = getPics();

		// extra height below each thumbnail for the date and comment lines
		int extr = 0;
		if (showComment && (showImageDate || showUpdateDate))
			extr = thumbdesc;
		if (showComment && !showImageDate && !showUpdateDate)
			extr = thumbdesc / 2;
		if (!showComment && (showImageDate || showUpdateDate))
			extr = thumbdesc / 2;
			
// On-screen carousel: every tile is resampled from the prerendered scrb, none from the images
// themselves.
if (!prerend && mode == 4) {
	
	if (imagerects[currentcat] == null) {
		paintDone = true;
		return;
	}

	m_ImagePanelScroll.getViewport().getViewPosition();
	int vpwidth = m_ImagePanelScroll.getViewport().getExtentSize().width;
	int vpheight = m_ImagePanelScroll.getViewport().getExtentSize().height;
	
	// Two workers draw the left and right neighbours at the same time onto separate Graphics
	// copies, each with its own scratch buffer in bfr.
	int workers = 2;
	if (bfr == null)
		bfr = new BufferedImage[workers];
	
	// Draws the carousel tiles whose indices it is given, each as a tilted copy with a fading
	// reflection below, and records each tile's rectangle in carouselrects.
	class Worker implements Runnable {
		int thumbdescoff;
		Graphics g;

		int thread;
		int[] picstopaint;

		int rendered = 0;
		
		public Worker(int thread, int[] picstopaint, Graphics g, int thumbdescoff) {
			super();
			this.thumbdescoff = thumbdescoff;
			this.g = g;
			this.thread = thread;
			this.picstopaint = picstopaint;
		}
		
		public void run() {

			System.nanoTime();
			
			try {
				
				for (int i : picstopaint) {

					if ((imagerects != null) 
							&& (imagerects[currentcat] != null) && (i >= 0) && (i < imagerects[currentcat].length)) {

						// The source area is the thumbnail grown by 8 pixels on every side, plus
						// the text band below it.
						Rectangle r = new Rectangle(imagerects[currentcat][i]);
						
						r.x -= 8;
						r.y -= 8;
						r.width += 16;
						r.height += 16 + thumbdescoff;
						
						int off = i - curCarouselImage;
						int xpos = vpwidth / 2 + ((r.width + thumbdist) * off) - (r.width/2);
						
						// scal sets how strongly tiles bunch toward the centre. A 200 high
						// thumbnail with a 36 band gives r.height 252 and scal 12.6.
						double scal = r.getHeight() * 0.05;

						// distance from the centre position, signed
						double off2 = (i - curCarouselImage - jello);
						boolean isneg = off2 < 0;
						double newpos;
						
						// Within three places of the centre, the position is pulled slightly
						// inward. At offset 1 with scal 12.6: 1 - 1/12.6 - 1/75.6 ≈ 0.908 tile
						// widths from the centre.
						if (off2 < 3 && off2 > -3) {
							double off3 = off2 / 6 / scal;
							if (off3 < 0) 
								off3 *= -1;
							double p1 = off2 * off2 / scal;
							if (isneg) {
								newpos = off2 + p1 + off3;
							} else {
								newpos = off2 - p1 - off3;
							}
							xpos = (int) (vpwidth / 2.0 + (r.width * newpos) - (r.width / 2.0) + 0.5);
						} else {
							// Beyond three places, tiles stack from the edge at offset 3 -
							// 9.5/scal, r.height/2.5 pixels apart.
							double past = isneg ? off2 + 3 : off2 - 3;
							double off3 = 0.5/scal;
							if (off3 < 0) 
								off3 *= -1;
							double p1 = 9 / scal;
							double edge = isneg ? -3 + p1 + off3 : 3 - p1 - off3;
							newpos = edge + past * (r.height / 2000.0);
							xpos = (int) (vpwidth / 2.0 + (r.width * edge) 
									+ (past * r.height / 2.5) - (r.width / 2.0) + 0.5);
						}
						
						// Tiles wholly outside the viewport are skipped before any pixel work.
						if (((xpos + r.width) < 0) || (xpos > vpwidth))
							continue;

						// The scratch buffer is half as tall again as the tile, leaving room for
						// the reflection.
						if ((bfr[thread] == null) || (bfr[thread].getWidth() != r.width) || (bfr[thread].getHeight() != r.height * 3 / 2)) { // extra room below for the reflection
							bfr[thread] = new BufferedImage(r.width, r.height * 3 / 2, BufferedImage.TYPE_INT_ARGB);
						}
						BufferedImage bfr2 = bfr[thread];

						// Works on the raw int pixel arrays of both images, which requires scrb
						// and bfr to have int-backed rasters.
						int[] srcpix = ((DataBufferInt) scrb.getRaster().getDataBuffer()).getData();
						int[] dstpix = ((DataBufferInt) bfr2.getRaster().getDataBuffer()).getData();
						
						int pw = r.width; // pixel width
						int phh = r.height; // pixel height

						int srcwidth = scrb.getWidth();

						double pwi = pw;
						double phhi = phh;
						
						// off3 is the distance from the centre, capped at 3. It sets the tilt (10
						// pixels shorter per place on the short edge), the shrink and the
						// darkening.
						double off3 = newpos;
						if (off3 < 0)
							off3 *= -1;
						if (off3 > 3)
							off3 = 3;
						
						// column heights shrink linearly towards one side to give a tilted look
						double shortside = phh - (off3 * 10);
						// Per-column change in height, so column heights run linearly between full
						// height and shortside across the tile.
						double iah2 = (phhi - shortside) / pwi;
						double iah = phhi; // height of the current column
	
						// Tiles right of the centre, and the centre tile during a forward step,
						// start with the short column and grow; the others shrink toward their
						// right edge.
						int startv = 0;
						if (off > 0) {
							startv = 1;
						}
						if ((off == 0) && cardir) {
							startv = 1;
						}
						if (startv == 1) {
							iah = shortside;
							iah2 = -iah2;
						}
						
						// Far tiles are darkened. opacfac is 1 up to one place away, then 0.8 at
						// two places and 0.6 at three.
						double opacfac = 1;

						if (off3 > 0.1) {
							opacfac = 1.2 - (off3 * 0.2);
							if (opacfac < 0)
								continue;
							if (opacfac > 1)
								opacfac = 1;
						}
						
						// opacfac never exceeds 1, so the reflection always starts at 0.5.
						double op2 = opacfac - 0.5;
						if (op2 < 0.5)
							op2 = 0.5;
						
						// Each column is squeezed into iah rows, filled from the bottom up. A
						// 252-pixel column drawn 232 high reads the source in steps of about 1.086
						// rows.
						for (int x = 0; x < pw; x++) {

							// calc step
							double step = phh / iah;
							double srcy = phh;
							int ydst = phh;
							double opac = op2;
							int yrefl = (int) (srcy + 1.5);
							int srcx = r.x + x;
							
							while (srcy >= 0) {
	
								int intsrcy = (int) srcy;
								double weigh = srcy - intsrcy;
								double weighi = 1 - weigh;
								
								if (opacfac < 1) {
									weigh *= opacfac;
									weighi *= opacfac;
								}
								
								// Blends the source pixel with the one above it by the fractional
								// part of srcy, and scales both by opacfac on darkened tiles.
								int pidx = ((r.y + intsrcy) * srcwidth) + srcx;
								int pinf = srcpix[pidx]; 
								int pinfu = srcpix[pidx - srcwidth];
	
								double red = (weigh * ((pinf & 0xff0000) >> 16))
										      + (weighi * ((pinfu & 0xff0000) >> 16));
								
								double green = (weigh * ((pinf & 0xff00) >> 8))
										      + (weighi * ((pinfu & 0xff00) >> 8));
	
								double blue = (weigh * ((pinf & 0xff) >> 0))
										      + (weighi * ((pinfu & 0xff) >> 0));

								int didx = (ydst * pw) + x;
								if ((didx >= 0) && (didx < dstpix.length))
									dstpix[didx] = 0xff000000 | ((int) red << 16)
										      | ((int) green << 8)
										      | ((int) blue);
	
								// the reflection fades towards its lower edge
								if (opac > 0) {
									// The reflection is written downward from the tile's bottom,
									// 0.004 fainter per row, so it fades out after 125 rows.
									double red2 = opac * red; 
									double green2 = opac * green; 
									double blue2 = opac * blue;
									opac -= 0.004;
									
									int ridx = (yrefl * pw) + x;
									if ((ridx >= 0) && (ridx < dstpix.length))
										dstpix[ridx] = 0xff000000 | ((int) red2 << 16)
							      | ((int) green2 << 8)
							      | ((int) blue2);
								}
								
								srcy -= step;
								ydst--;
								yrefl++;
							}
							
							// clear the space above the column
							for (; ydst >= 0; ydst--) {
								int didx = (ydst * pw) + x;
								if (didx >= 0 && didx < dstpix.length)
									dstpix[didx] = 0;
							}
							
							// Moves this column's height one step toward the other edge.
							iah -= iah2;
						}
						
						// Far tiles are drawn smaller. At one place away, the width and height
						// lose 40 pixels and the tile drops (40)/6 = 6 pixels; the minimum size is
						// 40x60.
						int width2mod = r.width - (int) (off3 * 40);
						if (width2mod < 40)
							width2mod = 40;
						int xoff2mod = (r.width - width2mod) / 2;
						
						int height2mod = r.height * 3 / 2 - (int) (off3 * 40);
						if (height2mod < 60)
							height2mod = 60;
						int yoff2mod = (r.height * 3/2 - height2mod) / 6;
						
						Rectangle r2 = new Rectangle();
						r2.x = xpos + xoff2mod;
						r2.y = vpheight/2 - r.height/2 + yoff2mod;
						r2.width = width2mod;
						r2.height = height2mod;

						// The rectangle is recorded before the fade test, so a tile that fades out
						// completely can still be clicked.
						carouselrects.put(i, r2);

						// fade out images far from the centre
						Composite savcomp = ((Graphics2D) g).getComposite();

						// Past four places, tiles fade: at 6 the alpha is 1 - 2/8 = 0.75, and
						// below 0.05 (about 11.6 places) the tile is not drawn.
						if (off2 < -4 || off2 > 4) {
							float offopac = (float) off2;

							if (offopac < 0)
								offopac *= -1;
							
							float opac1 = 1 - ((offopac-4) / 8);
							
							if (opac1 < 0.05)
								continue;
							
							((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opac1));
						}

						g.drawImage(bfr[thread], r2.x, r2.y, r2.width, r2.height, null);
						
						rendered += 1;
						
						((Graphics2D) g).setComposite(savcomp);
						
						} 
					}
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}
		
		// The first worker takes the indices left of the centre in ascending order, the second
		// those right of it in descending order. Within each side, nearer tiles are therefore
		// drawn last, on top.
		Worker[] theWorkers = new Worker[workers];
		Thread[] threads = new Thread[workers];
		
		int maxsize = imagerects[currentcat].length;
		
		carouselrects = new Hashtable<Integer, Rectangle>();
		
		int dist = vpwidth / (new Rectangle(imagerects[currentcat][0])).width / 2 + 6;
		int starter = 0, ender = maxsize;
		
		int step = dist;

		
		if (ender >= starter) {
			// the first worker paints the images left of the current one, the second those to the right
			for (int u = 0; u < workers; u++) {
				int[] wi = new int[ender - starter];
				int cur = 0;
				if (u == 0) {
					for (int ul = starter; (ul < ender) && (ul < curCarouselImage); ul++) {
						if (ul == curCarouselImage)
							continue;
						wi[cur++] = ul;
						starter++;
					}
				} else { // right
					for (int ul = ender-1; (ul >= starter) && (ul > curCarouselImage); ul--) {
						if (ul == curCarouselImage)
							continue;
						wi[cur++] = ul;
					}
				}
				int[] wi2 = new int[cur];
				for (int ul = 0; ul < cur; ul++)
					wi2[ul] = wi[ul];
				theWorkers[u] = new Worker(u, wi2, graphics.create(), extr);
				threads[u] = new Thread(theWorkers[u]);
				threads[u].start();
				// After the left pass, starter equals the centre index. The bound is then widened
				// to the list end, so the right worker covers every index after the centre.
				ender = starter + step;
				if (u == workers-2 && ender < maxsize) {
					ender = maxsize;
				}
			}
			
			try {
				for (int u = 0; u < workers; u++) {
					threads[u].join();	
				}
				
				// the current image is painted last, on top of the others
				int[] wi = new int[1];
				// The centre tile is drawn alone after both workers have finished, so it lies
				// above all the others.
				wi[0] = curCarouselImage;
				Worker wo = new Worker(0, wi, graphics.create(), extr);
				Thread t = new Thread(wo);
				t.start();
				t.join();
				
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		
		// Signals the scroller thread that it may request the next frame.
		paintDone  = true;
		
	} else {

		if (mode == 0) { 
		    
		    // Counts the shown categories, one bit each in the parent's bitmask, to centre the row
		    // of tiles.
		    int count = 0;
		    if ((m_Parent.m_ShowCats & 1) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 2) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 4) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 8) > 0)
		    	count += 1;
		    if ((m_Parent.m_ShowCats & 16) > 0)
		    	count += 1;

		    // Tile gap: 20 in DR mode, otherwise 40.
		    int off = m_Parent.m_isDR?20:40;
		    
		    // Tile size fits five tiles and six gaps in the width, capped by the height. For
		    // 1200x400 with gap 40: (1200 - 240)/5 = 192, below the cap of 320.
		    int sz = (width - 6 * off) / 5;
		    if (sz > height - (off*2))
		    	sz = height - (off*2); 

			// Left start centres the shown tiles. With five tiles of 192 in 1200 it is 40; with
			// three it is (1120 - 656)/2 + 40 = 272.
			int z = (width - 2 * off - (count * sz + (count - 1) * off)) / 2 + off;
			int z2 = (height - sz) / 2 -20;
			
			Rectangle sele = null;
			int curc = -1;
			
			for (int i = 0; i < 5; i++) {

				if ((m_Parent.m_ShowCats & (1 << i)) == 0)
					continue;

				curc++;
				// Tiles are placed only for shown categories, so positions close up when some are
				// hidden.
				catrects[i] = new Rectangle(z + curc * sz  + curc*off, z2, sz, sz);
				
				Rectangle sel = new Rectangle(z + curc * sz  + curc*off - 6, z2 - 6, sz + 12, sz + 12);
				
				// An empty category is drawn only as a black rounded frame.
				if (pics[i] == null || pics[i].isEmpty()) {
					g2d.setColor(Color.BLACK);
					g2d.setStroke(new BasicStroke(5));
					g2d.drawRoundRect(z + curc * sz  + curc*off - 4, z2 - 4, sz + 8, sz + 8, 30, 30);
				} else {
					// Clamps the tile indices after a list has shrunk since they were set.
					if (catcurs[i] >= pics[i].size()) {
						catcurs[i] = pics[i].size() - 1;
					}
					if (catcurspre[i] >= pics[i].size()) {
						catcurspre[i] = pics[i].size() - 1;
					}
					
					// During the slide, the previous image is drawn first and the new one faded
					// over it.
					int picindex = (catcurscroll >= 0) && (hasmouse[i])?catcurspre[i]:catcurs[i];
					
					BufferedImage cdpa = pics[i].get(picindex).getImageThumbnail();
					if (cdpa == null) {
						cdpa = pics[i].get(catcurs[i]).getDisplayImage(true);
					}
					
					if (cdpa != null) {
						
						int offsetinc = 0;
						
						if ((catcurscroll >= 0) && (hasmouse[i])) {
							int offs = (sel.height+10)/10;
							if (catcurs[i] > catcurspre[i]) {
								offsetinc = -(offs * catcurscroll);
							} else
								offsetinc = offs * catcurscroll;
						}
						if (hasmouse[i]) {
						}
						cdpa = pics[i].get(picindex).getImageThumbnail();
						if (cdpa == null)
							cdpa = pics[i].get(picindex).getDisplayImage(true);
						if (cdpa != null) {
							int dxoff;
							int dyoff;
							int qw =  cdpa.getWidth();
							int qh = cdpa.getHeight();
	
							// crop to the centred square
							int qw2 =  qw;
							int qh2 = qh;
							
							// Crops the centred square of the thumbnail to fill the square tile.
							if (qw <= qh) {
								dxoff = 0;
								qh2 = qw;
								dyoff = (qh - qw) / 2;
							} else {
								dyoff = 0;
								qw2 = qh;
								dxoff = (qw - qh) / 2;
							}
							
							g2d.drawImage(cdpa, sel.x, sel.y, sel.x + sel.width+1, sel.y + sel.height+1, dxoff, dyoff, dxoff + qw2, dyoff + qh2, null);
							drawPatches(new Rectangle(z + curc * sz  + curc*off - 10 + 10, z2 - 10+10, sz + 20, sz + 20), g2d, pics[i].get(picindex));
								
							// The new image is faded in at 0.1 alpha per animation step.
							if ((catcurscroll > 0) && (hasmouse[i])) {
								Composite sav = g2d.getComposite();
								g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f*catcurscroll));
								BufferedImage thumb2 = pics[i].get(catcurs[i]).getImageThumbnail();
								if (thumb2 == null) 
									thumb2 = pics[i].get(catcurs[i]).getDisplayImage(true);
								
								if (thumb2 != null) {
									int dxoff3;
									int dyoff3;
									int qw3 =  thumb2.getWidth();
									int qh3 = thumb2.getHeight();
			
									int qw4 =  qw3;
									int qh4 = qh3;
									
									if (qw3 <= qh3) {
										dxoff3 = 0;
										qh4 = qw3;
										dyoff3 = (qh3 - qw3) / 2;
									} else {
										dyoff3 = 0;
										qw4 = qh3;
										dxoff3 = (qw3 - qh3) / 2;
									}
									g2d.drawImage(thumb2, sel.x, sel.y, sel.x + sel.width+1, sel.y + sel.height+1, dxoff3, dyoff3, dxoff3 + qw4, dyoff3 + qh4, null);
									drawPatches(new Rectangle(z + curc * sz  + curc*off - 10 + 10, z2 - 10+10, sz + 20, sz + 20), g2d, pics[i].get(catcurs[i]));

								}
							g2d.setComposite(sav);
							}
						}
						// A background-coloured ring rounds off the tile's edges.
						if (hasmouse[i]) {
							g2d.setColor(getBackground());
							g2d.setStroke(new BasicStroke(8));
							g2d.drawRoundRect(z + curc * sz  + curc*off - 10, z2 - 10, sz + 20, sz + 20, 34, 34);
							sele = new Rectangle(z + curc * sz + curc*off - 10, z2 - 10, sz + 20, sz + 20);
						} else {
							g2d.setColor(getBackground());
							g2d.setStroke(new BasicStroke(8));
							g2d.drawRoundRect(z + curc * sz  + curc*off - 10, z2 - 10, sz + 20, sz + 20, 34, 34);							
						}
						g2d.setStroke(new BasicStroke(3));

						GradientPaint sh = new GradientPaint(z + curc * sz + curc*off, z2, new Color(255,255,255, 64), z + curc * sz + curc*off, z2 + sz/2, new Color(0,0,0, 64));
						
						Paint tmppain = g2d.getPaint();
						g2d.setPaint(sh);
						
						g2d.drawRoundRect(z + curc * sz  + curc*off - 6, z2 - 6, sz + 12, sz + 12, 30, 30);
						
						g2d.setPaint(tmppain);
					}
				}

				// Translucent band under each tile for the name, the count and the date range.
				g2d.setColor(new Color(0, 0, 0, 64));
				g2d.fillRoundRect(sel.x, sel.y+sel.height+11, sel.width+1, 38, 28, 28);
				

				g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));
				FontMetrics fm = g2d.getFontMetrics();
				int off2 = fm.stringWidth(catnames[i]);
				
				g2d.setColor(Color.BLACK);
				g2d.drawString(catnames[i], z + curc * sz  + curc*off + (sz - off2) / 2 + 1, z2 + sz + 31+1);
				g2d.setColor(Color.WHITE);
				g2d.drawString(catnames[i], z + curc * sz  + curc*off + (sz - off2) / 2, z2 + sz + 31);

				g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
				g2d.setColor(Color.LIGHT_GRAY);
				
				if (empties[i]) {
					String str = ResImg.L_BROWSER_NO_IMAGES;
					FontMetrics fm3 = g2d.getFontMetrics();
					int off3 = fm3.stringWidth(str);
					g2d.drawString(str, z + curc * sz  + curc*off + (sz - off3) / 2, z2 + sz + 50);
				}
				else {
					String str = "" + pics[i].size();
					FontMetrics fm2 = g2d.getFontMetrics();
					int off2mod = fm2.stringWidth(str);
					g2d.drawString(str, z + curc * sz  + curc*off + sz - off2mod - 10, z2 + sz + 50);

					// The full date range is shown when it fits beside the count, otherwise only
					// its first date.
					if (g2d.getFontMetrics().stringWidth(minmaxdates[i]) + off2mod + 24 < sz)
					g2d.drawString(minmaxdates[i], z + curc * sz  + curc*off + 10, z2 + sz + 50);
					else {
						String[] dates = minmaxdates[i].split("-"); 
						g2d.drawString(dates[0], z + curc * sz  + curc*off + 10, z2 + sz + 50);
					}
				}
			}
			// The hover ring is drawn after all tiles, so neighbours cannot cover it.
			if (sele != null) {
				g2d.setColor(new Color(196, 207, 230));
				g2d.setStroke(new BasicStroke(5));
				g2d.drawRoundRect(sele.x, sele.y, sele.width, sele.height, 34, 34);
			}
		}
		
		// Modes 1 to 3, plus mode 4 while prerendering into scrb.
		if (mode >= 1) {

			for (int i = 0; i < maxcats; i++) {
				// outside intramode only the current category is shown from mode 2 on
				if (!intramode && (mode >= 2) && (i != currentcat))
					continue;
				
				if (pics[i].isEmpty()) continue;
				
				if (imagerects[i] == null)
					continue;
				
				boolean expanded = true;
				if ((mode == 1) || ((mode == 2) && intramode))
					expanded = expandedcats[i];
				
				// Heading band above each category in mode 1 and intramode. y is the first row's
				// top minus 108, or minus 47 with small headings, and the band is 80 pixels high
				// (22 small).
				if ((mode ==  1) || intramode) {
					int  y = imagerects[i][0].y - 100 - 8;
					
					if (showSmallHeadings) {
						y += 61;
					}
					
					Color globc = getBackground();
					// The band is the background lightened by 10 per channel. A channel that would
					// pass 255 is set to 245 instead, so 250 gives 245.
					int red = globc.getRed() + 10;
					if (red > 255)
						red = 245;
					int green = globc.getGreen() + 10;
					if (green > 255)
						green = 245;
					int blue = globc.getBlue() + 10;
					if (blue > 255)
						blue = 245; 
					Color c = new Color(red, green ,blue);
					
					g2d.setColor(c);
					
					if (showSmallHeadings)
						g2d.fillRect(0, y + 7, getWidth(), 22);
					else
						g2d.fillRect(0, y + 8, getWidth(), 80);
					
					Color globc2 = getBackground();
					g2d.setColor(new Color(globc2.getRed() - 10, globc2.getGreen() - 10, globc2.getBlue() - 10));
					
					g2d.setStroke(new BasicStroke(1));

					BufferedImage rndr = pics[i].get(0).getImageThumbnail();
					if (rndr == null) {
						rndr = pics[i].get(0).getDisplayImage(true);
					}
	
					if (rndr != null) {

						if (!showSmallHeadings) {
							
						int xoffd;
						int yoffd;
						int qw =  rndr.getWidth();
						int qh = rndr.getHeight();
						int qw2 = qw;
						int qh2 = qh;

						if (qw <= qh) {
							xoffd = 0;
							qh2 = qw;
							yoffd = (qh - qw) / 2; 
						} else {
							yoffd = 0;
							qw2 = qh;
							xoffd = (qw - qh) / 2; 
						}
						
						// The heading thumbnail is the first image's centred square scaled to
						// 55x55, cached per id and rebuilt when the source hash changes.
						BufferedImage catthumb = catthumbcache.get(pics[i].get(0).getImageID());
						
						// drop the cached header thumbnail when its source image changed
						if (catthumb != null && (!m_CatThumbHashCache.get(pics[i].get(0).getImageID()).equals(rndr.hashCode())))
							catthumb = null;
						
						if (catthumb == null) {
							catthumb = (BufferedImage) createImage(55, 55);
							Graphics2D gr2d = catthumb.createGraphics();
							gr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							gr2d.drawImage(rndr, 0, 0, 55, 55, xoffd, yoffd, xoffd + qw2, yoffd + qh2, null);
	
							gr2d.dispose();
							
							catthumbcache.put(new Integer(pics[i].get(0).getImageID()), catthumb);
							m_CatThumbHashCache.put(new Integer(pics[i].get(0).getImageID()), rndr.hashCode());
						}

						g2d.drawImage(catthumb, 18, 19+y, null);							
						
						g2d.setColor(c);
						g2d.setStroke(new BasicStroke(8));
						g2d.drawRoundRect(16, 17+y, 60, 60, 20, 20);						
						
						// Hovered headings get two faint white rings.
						if (oncatheader[i]) {
							g2d.setColor(new Color(255, 255, 255, 20));
							g2d.setStroke(new BasicStroke(6));
							g2d.drawRoundRect(16, 17+y, 60, 60, 20, 20);						
							g2d.setColor(new Color(255, 255, 255, 40));
							g2d.setStroke(new BasicStroke(4));
							g2d.drawRoundRect(17, 17+1+y, 60-2, 60-2, 20, 20);						
						}
						
						g2d.setStroke(new BasicStroke(3));

						Paint tmppain = g2d.getPaint();
						// Expanded and collapsed headings swap the direction of the gradient
						// frame, so the button looks pressed or raised.
						if (expanded) {
							g2d.setColor(new Color(0,0,0, 20));
							g2d.fillRoundRect(22, 23+y, 48, 48, 16, 16);
							GradientPaint sh = new GradientPaint(20, y + 21, new Color(0,0,0, 86), 20 + 52, y + 21 + 52, new Color(255,255,255, 86));
							g2d.setPaint(sh);
							g2d.drawRoundRect(20, 21+y, 52, 52, 16, 16);
						} else {
							g2d.setColor(new Color(255, 255, 255, 20));
							g2d.fillRoundRect(22, 23+y, 48, 48, 16, 16);
							GradientPaint sh = new GradientPaint(20, y + 21, new Color(255,255,255, 86), 20 + 52, y + 21 + 52, new Color(0,0,0, 86));
							g2d.setPaint(sh);
							g2d.drawRoundRect(20, 21+y, 52, 52, 16, 16);							
						}
						g2d.setPaint(tmppain);

						} else {
	
							// small expand/collapse arrow
							int sy = 15 + y - 3;
							int ph = 10;
							
							Polygon p;
							if (expanded)
								p = new Polygon(new int[] { 11, 21, 16, 11 }, new int[] { sy, sy, sy + ph, sy }, 4);
							else
								p = new Polygon(new int[] { 11, 21, 11, 11 }, new int[] { sy, sy + ph/2, sy+ph, sy }, 4);
							
							g2d.setColor(Color.BLACK);
							g2d.fill(p);
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.setStroke(new BasicStroke(1));
							g2d.draw(p);
						}
						
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));
						g2d.setColor(Color.BLACK);
						g2d.drawString(catnames[i], showSmallHeadings?30:91, (showSmallHeadings?25:45)+1+y - 3);
						g2d.setColor(Color.WHITE);
						g2d.drawString(catnames[i], showSmallHeadings?30:90, (showSmallHeadings?25:45)+y - 3);
						
						FontMetrics fm = g2d.getFontMetrics();
						int off2 = fm.stringWidth(catnames[i]);
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
						g2d.setColor(Color.LIGHT_GRAY);
						String tempstr = "" +  pics[i].size();
						
						g2d.drawString(minmaxdates[i] + ", " + tempstr + " " + (pics[i].size()>1?ResImg.L_BROWSER_COUNT_IMAGES:ResImg.L_BROWSER_COUNT_IMAGE), showSmallHeadings?off2+40:90, (showSmallHeadings?25:65) + y - 3);
					} 
					
					// Collapsed categories show only their heading.
					if (!expanded || (imagerects == null) || (imagerects[i] == null))
						continue;
				}

				int num = 0;
				
				g2d.setStroke(new BasicStroke(5));

				for (Rectangle r : imagerects[i]) {

					if (r == null)
						break;

					if (UITools.isMac()) {
						float fontSize = RomexisLookAndFeel.getFont().getSize2D();
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fontSize - 1.0f));
					} else {
						g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
					}

					if (pics[i].size() <= num)
						break;

					CDecodedImage cdpa = pics[i].get(num);
	
					Color globc2 = getBackground();
					// Card behind each thumbnail: background plus 10 per channel, with selected
					// images tinted +5, +7, +9 instead.
					int red = cdpa.isSelected() ? globc2.getRed() + 5 : globc2.getRed() + 10;
					int green = cdpa.isSelected() ? globc2.getGreen() + 7 : globc2.getGreen() + 10;
					int blue = cdpa.isSelected() ? globc2.getBlue() + 9 : globc2.getBlue() + 10;
					if (red > 255)
						red = 255;
					if (green > 255)
						green = 255;
					if (blue > 255)
						blue = 255; 
					
					g2d.setColor(new Color(red, green ,blue));
					
					g2d.fillRoundRect(r.x - 4, r.y - 4, r.width + 8 , r.height + extr + 8, 10, 10);

					BufferedImage thumb = cdpa.getImageThumbnail();
					if (thumb == null)
						thumb = cdpa.getDisplayImage(true);
					
					if (thumb == null) {
						num++;
						continue;
					}
					
					int qw = thumb.getWidth();
					int qh = thumb.getHeight();
					
					int nqw;
					int nqh;
					int noffx, noffy;
					// Fits the thumbnail inside its rectangle, centred. A 300x200 thumbnail in
					// 216x144 gives width 217 and height 145, which is allowed since the limit is
					// height + 1, and it is drawn at the top.
					if (qw <= qh) { 
						// resize into vertical
						nqh = r.height + 1;
						nqw = (int) (qw * ((double) nqh / qh) + 0.5);
						noffy = 0; noffx = (r.width - nqw) / 2;
					} else {
						// resize into horizontal
						nqw = r.width + 1;
						nqh = (int) (qh * ((double) nqw / qw) + 0.5);
						
						if (nqh > r.height + 1) {
							nqh = r.height + 1;
							nqw = (int) (qw * ((double) nqh / qh) + 0.5);
							noffy = 0; noffx = (r.width - nqw) / 2;
						} else {
							noffx = 0; noffy = (r.height - nqh) / 2;
						}
					}

					// The scaled copy is rebuilt when its size no longer matches or the source
					// thumbnail's hash has changed.
					BufferedImage bim = thumbcache.get(cdpa.getImageID());
					if ((bim != null) && !m_ThumbHashCache.get(cdpa.getImageID()).equals(thumb.hashCode()))
						bim = null;
					
					if (((bim == null) || (bim.getWidth() != nqw) || (bim.getHeight() != nqh)) && nqw > 0 && nqh > 0) {
						bim = (BufferedImage) createImage(nqw, nqh);
						Graphics2D gr2d = bim.createGraphics();
						gr2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						gr2d.drawImage(thumb, 0, 0, nqw, nqh, null);
						gr2d.dispose();
						
						thumbcache.put(new Integer(cdpa.getImageID()), bim);
						m_ThumbHashCache.put(new Integer(cdpa.getImageID()), thumb.hashCode());
					}

					g2d.drawImage(bim, r.x + noffx, r.y + noffy, null);

					drawPatches(r, g2d, cdpa);
					
					g2d.setStroke(new BasicStroke(5));
					
					// Selected images get a blue-grey frame, brighter while hovered. Unselected
					// ones get a grey frame only while hovered, or always during prerendering.
					if (cdpa.isSelected()) {

						if (prerend || (num != currentedit) || (i != currenteditcat))
							g2d.setColor(new Color(196, 207, 230));
						else
							g2d.setColor(new Color(244, 255, 255));

						g2d.drawRoundRect(r.x - 6, r.y - 6, r.width + 12, r.height + extr + 12, 10, 10);
					} else {
						g2d.setColor(Color.GRAY);
						
						if (prerend || ((num == currentedit) && (i == currenteditcat)))
							g2d.drawRoundRect(r.x-6, r.y-6, r.width+12, r.height+extr+12, 10, 10);
					}

					String txt2 = cdpa.getImageDateTime();

					int extraoff = 0;
					if (showUpdateDate || showImageDate)
						extraoff += 16;
						
					g2d.setColor(Color.LIGHT_GRAY);
					
					String str = cdpa.getCImage().getUpdatedDateTime();
					if ((str != null) &&(str.trim().length() < 1))
						str = null;

					FontMetrics fm2 = g2d.getFontMetrics();
					int off2mod = fm2.stringWidth(txt2);
					
					// Exposure date left and update date right when both fit the width; otherwise
					// only the exposure date, centred.
					if ((str != null) && showUpdateDate) {
						if (showImageDate) {
							int off2modl = fm2.stringWidth(str);
							
							if (off2modl + off2mod < r.width) {
								g2d.drawString(txt2, r.x, r.y + r.height + 16);
								g2d.drawString(str, r.x+r.width - off2modl, r.y + r.height + 16);
							} else {
								int xo2 = (r.width - off2mod) / 2;
								g2d.drawString(txt2, r.x + xo2, r.y + r.height + 16);
							}
						} else {
							int off2mod2 = fm2.stringWidth(str);
							int xo2 = (r.width - off2mod2) / 2;
							g2d.drawString(str, r.x + xo2, r.y + r.height + 16);
						}
					} else if (showImageDate){
						int xo2 = (r.width - off2mod) / 2;
						g2d.drawString(txt2, r.x + xo2, r.y + r.height + 16);
					}

					// Evaluation text on a half-transparent badge at the thumbnail's top-left.
					if (showEvaluation) {
						String evStr = cdpa.getEvaluationText();
						if (evStr != null && evStr.trim().length() > 0) {
							fm2.stringWidth(evStr);
							Rectangle2D q = fm2.getStringBounds(evStr, g2d);
							
							Composite savc = g2d.getComposite();
							g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
							g2d.setColor(Color.DARK_GRAY);
							g2d.fillRoundRect(r.x-3, r.y-2-1, (int) q.getWidth() + 6, (int) q.getHeight() + 1, 10, 10);
							g2d.setComposite(savc);
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.drawString(evStr, r.x, r.y + 9);
						}
					}
					// Tooth sites from the image's tooth mask, on a matching badge at the
					// top-right.
					if (showToothSites) {
						int fubar = cdpa.getCImage().getImageInfo().getToothMask();
						
						ToothMask imagecontent = new ToothMask(fubar);
						String evStr = imagecontent.makeQuadString(RxSettings.getGN(100, 0));

						if (evStr != null && evStr.trim().length() > 0) {
							int evw = fm2.stringWidth(evStr);
							Rectangle2D q = fm2.getStringBounds(evStr, g2d);
							
							Composite savc = g2d.getComposite();
							g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
							g2d.setColor(Color.DARK_GRAY);
							g2d.fillRoundRect(r.x - 3 + r.width - evw, r.y-2-1, (int) q.getWidth() + 6, (int) q.getHeight() + 1, 10, 10);
							g2d.setComposite(savc);
							g2d.setColor(Color.LIGHT_GRAY);
							g2d.drawString(evStr, r.x + r.width - evw, r.y + 9);
						}
					}
					
					// comment
					String pl = cdpa.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
					
					g2d.setColor(Color.WHITE);
					
					if (showComment) {
						
						if (pl != null) {
							g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
							
							FontMetrics fm3 = g2d.getFontMetrics();
							int off3 = fm3.stringWidth(pl);
							int xo3 = (r.width - off3) / 2;
							
							// A comment narrower than the thumbnail is centred. A wider one starts
							// at the left edge and is clipped to the thumbnail's column, and only
							// when the current clip reaches that area.
							if (xo3 >=0)
								g2d.drawString(pl, r.x + xo3, r.y + r.height + 18 + extraoff);
							else {
								// too wide: left-align and clip to the thumbnail column
								int xo32 = 0;
								
								Shape ss = g2d.getClip();
								Rectangle roi = new Rectangle(r.x, r.y, r.width, r.height + 22 + extraoff);
								
								if ((ss != null) && ss.intersects(roi)) {
									g2d.setClip(roi);
									g2d.drawString(pl, r.x + xo32, r.y + r.height + 18 + extraoff);
									g2d.setClip(ss);
								}
							}
							
							} else if (!prerend && (num == currentedit) && (i == currenteditcat)) {
								// Uncommented hovered images get an add-comment hint that fades
								// from the card colour toward white as m_AddCommentFadeCount
								// rises.
								g2d.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
								
								String addCommentText = ResImg.L_BROWSER_ADD_COMMENT;
								
								Color glob = getBackground();
								int red2 = glob.getRed() + 10;
								if (red2 > 255)
									red2 = 245;
								int green2 = glob.getGreen() + 10;
								if (green2 > 255)
									green2= 245;
								int blue2 = glob.getBlue() + 10;
								if (blue2 > 255)
									blue2 = 245; 
								Color c2 = new Color(red2, green2 ,blue2);
								
								// fade the hint from the background colour towards white
								int mixcount = 10 - m_AddCommentFadeCount;
								// Mix of the two colours in tenths. At count 5 with card red 70:
								// (5·70 + 5·255)/10 = 162.
								Color c3 = Color.WHITE;
								
								int colr = (mixcount * c2.getRed() + (m_AddCommentFadeCount * c3.getRed())) / 10;
								int colg = (mixcount * c2.getGreen() + (m_AddCommentFadeCount * c3.getGreen())) / 10;
								int colb = (mixcount * c2.getBlue() + (m_AddCommentFadeCount * c3.getBlue())) / 10;
								
								// On the last fade tick the count is 11 and the mix weight -1.
								// With card red 70 that gives (-70 + 2805)/10 = 273, which is
								// clamped to 255.
								if (colr > 255)
									colr = 255;
								if (colg > 255)
									colg = 255;
								if (colb > 255)
									colb = 255;
								
								g2d.setColor(new Color(colr, colg, colb));
								
								FontMetrics fm4 = g2d.getFontMetrics();
								int off3 = fm4.stringWidth(addCommentText);
								int xo3 = (r.width - off3) / 2;
								
								g2d.drawString(addCommentText, r.x + xo3, r.y + r.height + 18 + extraoff);
							}
					}
					
					num++;
				}
				
			}
		}

		if (mode == 2) {
		}

		if (mode == 3) {
		}

	}
	
	}

    // Draws the small status badges (stack, archived, in study, diagnosis, sub-type marker)
    // stacked vertically in the top left corner of the given area.
    private void drawPatches(Rectangle rect, Graphics2D graphics2D, CDecodedImage cDecodedImage)
    {
        if ( !showPatches )
            return;

        // Each badge is a 20-pixel circle, and flowDraw moves the next one 24 pixels down, so all
        // five badges together take 5·24 = 120 pixels.
        int flowDraw = 24;
        int y = rect.y + 2;
        int x = rect.x + 2;

        graphics2D.setStroke(new BasicStroke(2f));

        if ( cDecodedImage.getShowStackFigure() )
        {
            graphics2D.setColor(new Color(128, 128, 128, 148));
            graphics2D.fillOval(x, y, 20, 20);
                            
            graphics2D.setColor(new Color(0, 0, 0, 148));
            graphics2D.drawOval(x, y, 20, 20);

            // draw stack figure
            graphics2D.drawLine(x + 5, y + 6, x + 5 + 10, y + 6);
            graphics2D.drawLine(x + 5, y + 6 + 4, x + 5 + 10, y + 6 + 4);
            graphics2D.drawLine(x + 5, y + 6 + 8, x + 5 + 10, y + 6 + 8);
            y += flowDraw;
        }

        // draw archived mark (circular shape)
        if ( cDecodedImage.isArchived() )
        {
            int drawSize = 20;
            graphics2D.setColor(new Color(128, 128, 128, 148));
            graphics2D.fillOval(x, y, drawSize, drawSize);
                            
            graphics2D.setColor(new Color(0, 0, 0, 148));
            graphics2D.drawOval(x, y, drawSize, drawSize);

            graphics2D.drawLine(x + 5, y + 8, x + 5, y + 5 + 7);
            graphics2D.drawLine(x + 5 + 10, y + 8, x + 5 + 10, y + 5 + 7);

            graphics2D.drawOval(x + 5, y + 4, 10, 4);
            graphics2D.drawOval(x + 5, y + 2 + 10, 10, 4);

            y += flowDraw;
        }

        // draw image is in study (rectangular shape)
        if ( cDecodedImage.getIsInStudy() )
        {
            int drawSize = 20;
            graphics2D.setColor(new Color(128, 128, 128, 148));
            graphics2D.fillOval(x, y, drawSize, drawSize);
                            
            graphics2D.setColor(new Color(0, 0, 0, 148));
            graphics2D.drawOval(x, y, drawSize, drawSize);

            graphics2D.drawRect( x + 5, y + 5, 4, 4 );
            graphics2D.drawRect( x + 5 + 6, y + 5, 4, 4 );
            graphics2D.drawRect( x + 5, y + 6 + 5, 4, 4 );
            graphics2D.drawRect( x + 5 + 6, y + 6 + 5, 4, 4 );

            y += flowDraw;
        }

        // draw diagnosis mark
        if ( cDecodedImage.getCImage().getDiagnose() != null &&
                cDecodedImage.getCImage().getDiagnose().trim().length() > 0 )
        {
            {
                int drawSize = 20;
                graphics2D.setColor(new Color(128, 128, 128, 148));
                graphics2D.fillOval(x, y, drawSize, drawSize);

                graphics2D.setColor(new Color(0, 0, 0, 148));
                graphics2D.drawOval(x, y, drawSize, drawSize);

                Font font = graphics2D.getFont();

                graphics2D.setFont( RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f) );
                graphics2D.setColor(new Color(0, 0, 0, 80));
                graphics2D.drawString("AB", x + 3, y + 14);
                graphics2D.drawString("AB", x + 3 + 1, y + 14);

                graphics2D.setFont(font);

                y += flowDraw;
            }
        }

        // draw T tag for image sub-type 120
        if ( cDecodedImage.getCImage().getImageSubType() == CImage.IST_CEPH_TRACING )
        {
            {
                int drawSize = 20;
                graphics2D.setColor(new Color(128, 128, 128, 148));
                graphics2D.fillOval(x, y, drawSize, drawSize);

                graphics2D.setColor(new Color(0, 0, 0, 148));
                graphics2D.drawOval(x, y, drawSize, drawSize);

                Font font = graphics2D.getFont();

                graphics2D.setFont( RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f) );
                graphics2D.setColor(new Color(0, 0, 0, 80));
                graphics2D.drawString("T", x + 7, y + 14);
                graphics2D.drawString("T", x + 7 + 1, y + 14);

                graphics2D.setFont(font);

                y += flowDraw;
            }
        }

    }
} /* class ImageBrowserPanel */
