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
import sellemex.types.ImgContext;

@SuppressWarnings("serial")
public class ImageBrowserPanel extends JPanel {

    /**
     * Other code branches on these numbers, so their meaning must not be changed without updating
     * every check.
     */
    int mode = 0; /* 0 = grid, 1 = filmstrip(one cat), 2 = carousel(one cat) */

    // Per category stuff
    Rectangle[] catrects = new Rectangle[5];
    /**
     * Indexed by category like catrects; each inner array is sized per category and stays null
     * until one is assigned.
     */
    Rectangle[][] imagerects = new Rectangle[5][];
    Hashtable<Integer, Rectangle> carouselrects; /* number, rect */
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
     * All per-category arrays here are sized 5 to match maxcats and the five entries of catnames1.
     */
    boolean hasmouse[] = new boolean[5];

    // Graphics stuff
    int thumbwidth = 217;
    int thumbheight = 152;
    int thumbdist = 31;
    int thumbdesc = 36;
    int thumbedgedist = 20;
    int catdist = 2;

    /**
     * Only the last click of a quick series is acted on.
     */
    Timer clicktimer; /*
					 * timer to handle delays from multi-clicks - a second click
					 * obviates the first
					 */
    Timer fadetimer; /* fade in and out for preview */
    Timer scrolltimer; /* for scrolling the current in view */
    Timer catscrolltimer; /* for smooth category scrolling */
    @SuppressWarnings("unused")
    Thread scrollerthread;

    /**
     * -1 means no category is current; the same holds for the other -1 fields below.
     */
    int currentcat = -1;
    int currentsel = -1;
    int currentedit = -1;
    int currenteditcat = -1;
    int m_AddCommentFadeCount = 0;
    int m_PopX, m_PopY;
    public int m_ManPopX, m_ManPopY;

    // Category names
    String[] catnames1 = { RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC,
			RxText.L_PHOTO, RxText.L_INTRAORAL }, catnames2 = {
			RxText.L_INTRAORAL + " - " + RxText.L_OTHER,
			RxText.L_INTRAORAL + " - " + ResImg.L_PERIAPICALS,
			RxText.L_INTRAORAL + " - " + ResImg.L_BITEWINGS }, catnames = catnames1;

    // Settings
    String[] minmaxdates = new String[5];
    boolean[] empties = new boolean[5];
    /**
     * expandedcats aliases expandedcats1 at start, so writes through it change that array until it
     * is pointed at expandedcats2.
     */
    boolean[] expandedcats1 = new boolean[5], expandedcats2 = new boolean[5], expandedcats = expandedcats1;
    boolean[] oncatheader = new boolean[5];
    /**
     * Must not exceed the length of the per-category arrays, which are fixed at 5.
     */
    int maxcats = 5;

    // image caches
    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    /**
     * Kept next to thumbcache under the same key, so both tables must be updated and cleared
     * together.
     */
    Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();
    Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
    /**
     * Paired with catthumbcache under the same key; update both together.
     */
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
    boolean showImageDate = true;
    boolean showEvaluation = true;
    boolean showPatches = true;
    boolean showSmallHeadings = false;
    boolean showUpdateDate = true;
    boolean showComment = true;
    boolean showIntraNavigator = false; // bottom image categories & sizeslider
    boolean showIntraCategories = true; // categories
    boolean closeOnDoubleClick = true;
    boolean showZoomAnimation = true;
    boolean showProperties = true;

    // Other settings
    boolean intramode = false;
    /**
     * Null means no position is stored.
     */
    Point storedPosition = null;
    // Controls
    JScrollPane m_ImagePanelScroll;
    JPanel m_IntraNavigatorPanel;
    JPanel m_ScrollerContainer;
    JSlider m_SliderScale;

    IRxApplication m_App;
    IImgOverviewListener m_ImgOverviewListener;

    JLabel m_LabelCategory;
    JPanel m_IntraBorder;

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
	ImgOverviewPanel2 m_Parent;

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
    int m_CategoryGridHeight = 100;
    int m_CategoryFilmstripHeight = 100;
    int m_CategoryCarouselHeight = 100;

    // Zoomer
    JPanel m_ZoomerPanel = null;
    float m_ZoomAlpha = 1f;

    int interruptcounter = 0;
    /**
     * Volatile so a flag set on one thread is seen by a thread polling it.
     */
    volatile boolean interrupting = false;

    private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
    /**
     * Paired with m_ImageIconCache under the same key; update both together.
     */
    private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

    Dimension largesize = null;
    /**
     * Volatile for the same cross-thread visibility as interrupting.
     */
    private volatile boolean inSetMode = false;

    // for carousel
    JScrollBar m_CarouselScrollBar;
    JScrollBar oldcsb;

    BufferedImage[] bfr; /* preview buffer */

    BufferedImage scrb;
    boolean prerend = false;
    boolean cardir = false; /* carousel direction, true = left to right */

	/* preview vars */
	volatile boolean paintDone = true;

    /**
     * Read as a position in the carousel, so it should stay within the current category's image
     * count.
     */
    int curCarouselImage = 0; /* can be changed from outside (grid) */
    int prevCarouselImage = 0; /* used for jello-bouncing */
    double jello = 0;

    /**
     * Scroll step for one grid row: thumbnail height plus gap plus caption, 152 + 31 + 36 = 219
     * pixels. It is computed once from the defaults, so later changes to these sizes do not update
     * it.
     */
    int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;

	ArrayList<Object> panImagesStacked = new ArrayList<Object>();
	private ArrayList<Object> m_cbctImagesStacked = new ArrayList<Object>();

	LinkedList<Integer> m_DateFilter;

	/**
	 * Reports whether a double click should close the browser.
	 */
	public boolean closeOnDoubleClick() {
		return closeOnDoubleClick;
	}

} /* class ImageBrowserPanel */
