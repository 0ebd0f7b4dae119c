package renvitec.ui;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ImageBrowserPanel extends JPanel {
    /**
     * Actual mode in which the panel is displayed.
     */
    int mode = 0;

    public void resetToDefaults() {
        // When m_isDR is set, the defaults differ: default mode 10, display mode 2 and category 4.
        m_Parent.m_DefaultMode = m_Parent.m_isDR ? 10 : 0;
        mode = m_Parent.m_isDR ? 2 : 0;

        if (m_Parent.m_isDR) {
            currentcat = 4;
            m_Parent.setCategoryButtonSelected(currentcat);
        }
        m_ManPopX = 0;
        m_ManPopY = 0;
        m_Parent.m_SortMode = 1;
        m_Parent.m_ShowCats = 255;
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
        // Heights must be computed before setMode so that the new mode lays out with them.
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

    public void setCategory(int cat, int mode) {
        intramode = false;
        // The category is clamped to 0..4, which are the valid indices of the five-element
        // per-category arrays.
        if (cat < 0) {
            cat = 0;
        }
        if (cat > 4) {
            cat = 4;
        }
        currentcat = cat;
        setMode(mode);
        curCarouselImage = 0;
        // Setting the mode again on the event queue lets the layout be redone once the current
        // change has taken effect. The lambda reads the mode field at run time, not the argument
        // given here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ImageBrowserPanel.this.setMode(ImageBrowserPanel.this.mode);
            }
        });
        invalidate();
    }

    public void previous() {
        if (intramode) {
            // In intra mode the current category is taken to be 4, so stepping back lands on 3.
            currentcat = 3;
        } else {
            currentcat--;
        }
        // Wraps from the first category round to the last.
        if (currentcat < 0) {
            currentcat = 4;
        }
        // Intra mode only persists while category 4 is shown.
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

    public void next() {
        if (intramode) {
            // In intra mode, stepping forward from category 4 wraps round to 0.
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
        // All per-category arrays are recreated with five slots, one for each category index 0..4.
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
        // Both expansion arrays are reset to expanded. The expandedcats field is given a fresh
        // array, so it no longer refers to either of them.
        for (int i = 0; i < 5; i++) {
            expandedcats1[i] = true;
            expandedcats2[i] = true;
        }
        curCarouselImage = 0;
        m_DateFilter = null;
        storedPosition = null;
    }

    int thumbdesc = 36;
    int thumbedgedist = 20;
    Rectangle[] catrects = new Rectangle[5];
    Rectangle[][] imagerects = new Rectangle[5][];
    int currentcat = -1;
    int currentsel = -1;
    int[] catcurs = new int[5];
    boolean[] hasmouse = new boolean[5];
    Timer clicktimer;
    Timer fadetimer;
    boolean[] expandedcats1 = new boolean[5];
    boolean[] expandedcats2 = new boolean[5];
    boolean[] expandedcats = expandedcats1;

    Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
    Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();
    boolean showToothSites = true;
    boolean showImageDate = true;
    boolean showEvaluation = true;
    boolean showPatches = true;
    boolean showSmallHeadings = false;
    boolean showUpdateDate = true;
    boolean showComment = true;

    boolean showIntraNavigator = false;
    boolean showIntraCategories = true;
    boolean closeOnDoubleClick = true;
    boolean showZoomAnimation = true;
    boolean showProperties = true;
    boolean intramode = false;

    int currentedit = -1;
    int currenteditcat = -1;
    int m_AddCommentFadeCount = 0;
    int m_PopX;
    int m_PopY;
    public int m_ManPopX;
    public int m_ManPopY;

    JScrollPane m_ImagePanelScroll;
    ImgOverviewPanel2 m_Parent;
    int m_AllImagesHeight = 100;
    int m_CategoryGridHeight = 100;
    int m_CategoryFilmstripHeight = 100;
    int m_CategoryCarouselHeight = 100;

    private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
    int curCarouselImage = 0;
    LinkedList<Integer> m_DateFilter;

    Point storedPosition = null;

    protected void calculateDefaultHeights() {
        int h = m_ImagePanelScroll.getHeight();
        m_AllImagesHeight = h - thumbedgedist - thumbdesc - 100;
        // The height derived from the viewport is replaced by a fixed value, so only the filmstrip
        // and carousel heights follow the viewport size.
        m_AllImagesHeight = 152;
        if (m_Parent.m_isDR) {
            m_AllImagesHeight = 79;
        }

        m_CategoryGridHeight = (h - thumbedgedist * 2 - 20 - 2 * thumbdesc - 6) / 2;
        // As above, the computed grid height is replaced by a fixed value.
        m_CategoryGridHeight = 144;
        if (m_Parent.m_isDR) {
            m_CategoryGridHeight = 71;
        }

        int scrollbary = m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
        // A hidden horizontal scrollbar can report zero height, so 16 pixels are reserved for it
        // instead.
        if (!m_ImagePanelScroll.getHorizontalScrollBar().isShowing()) {
            scrollbary = 16;
        }
        // Filmstrip height fills the viewport minus the scrollbar, one caption band and an edge
        // margin on each side; with h = 400, bar 16, caption 36, margin 20 it is 400 - 16 - 36 -
        // 40 = 308.
        m_CategoryFilmstripHeight = h - scrollbary - thumbdesc - thumbedgedist * 2;
        // Carousel height is two thirds of the filmstrip height, using integer division, so 308
        // gives 205.
        m_CategoryCarouselHeight = m_CategoryFilmstripHeight * 2 / 3;
    }
}
