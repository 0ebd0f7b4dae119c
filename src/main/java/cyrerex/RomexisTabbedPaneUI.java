/*
 * Paints a JTabbedPane with stretched tab images for TOP, BOTTOM and LEFT placement, a gradient
 * content area whose border opens under the selected tab, and an optional popup arrow on the first
 * tab. createUI sets the shared plain and bold fonts, installDefaults records the pane's
 * background, and calculateTabWidth attaches the popup listeners once when the pane carries a
 * JPopupMenu under ROMEXIS_TABBEDPANE_CONTEXTMENU. For LEFT placement, paintTabBackground draws
 * top-style images under a rotation and records per-pane hit rectangles, offsets and transforms in
 * static maps. paintText, paintContentBorder and tabForCoordinate then read those maps, so they
 * rely on the tab backgrounds of the same pass having been painted first.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

//**********************************************************************************************

public class RomexisTabbedPaneUI extends BasicTabbedPaneUI
{
    /**
     * Client property key; a JPopupMenu stored under it on the tabbed pane widens the first tab
     * and gives it an arrow that opens that menu on click.
     */
    public final static String ROMEXIS_TABBEDPANE_CONTEXTMENU = "ROMEXIS_TABBEDPANE_CONTEXTMENU";


    /**
     * Extra width added to tab 0 on panes with a popup, making room for the arrow image that
     * paintText draws and for the text offset it applies.
     */
    private final int m_PopupOffset = 19;

    /**
     * Side slice size handed to ImageFactory.strechImage for every tab image, together with
     * m_TabHeight as the height slice.
     */
    private final int m_TabSideWidth = 9;
    private final int m_TabHeight    = 19;   // hard coded value coordinate with images

    /**
     * Value of the "TAB_LOOK" client property on a tab's component; under TOP placement it selects
     * the first-tab images for tab 0.
     */
    private static final String FIRST_LOOK    = "FIRST";

    private final static Color m_AlertRed = new Color(0xfa0a1b);
    private final static Color m_TabBlue  = new Color(0xc4cfe6);

    private final static Color m_TabBorderBlue = new Color(0x13306a);

    /**
     * Loaded once when the class loads and shared by all panes; each frame image is drawn over its
     * tinted selected or unselected image.
     */
    private final static Image m_TopTabFrame      = ImageFactory.loadImage("top_tab_frame.gif");
    private final static Image m_TopTabSelected   = ImageFactory.loadImage("top_tab_selected.gif");
    private final static Image m_TopTabUnselcted  = ImageFactory.loadImage("top_tab_unselected.gif");

    private final static Image m_TopTabFirstFrame      = ImageFactory.loadImage("top_tab_first_frame.gif");
    private final static Image m_TopTabFirstSelected   = ImageFactory.loadImage("top_tab_first_selected.gif");
    private final static Image m_TopTabFirstUnselcted  = ImageFactory.loadImage("top_tab_first_unselected.gif");


    private final static Image m_BottomTabFrame      = ImageFactory.loadImage("bottom_tab_frame.gif");
    private final static Image m_BottomTabSelected   = ImageFactory.loadImage("bottom_tab_selected.gif");
    private final static Image m_BottomTabUnselcted  = ImageFactory.loadImage("bottom_tab_unselected.gif");

    /**
     * Assigned on every createUI call, so the pane created most recently decides the fonts for all
     * instances; paintText uses the bold one for the selected tab and the plain one for the
     * others.
     */
    private static Font m_NonBoldFont;
    private static Font m_BoldFont;

    /**
     * Copied from RomexisLookAndFeel in the constructor.
     */
    private Color outerHighlight;
    private Color innerHighlight;
    private Color outerShadow;
    private Color innerShadow;

    /**
     * Per-pane state in static maps whose weak keys let a discarded pane drop its entries.
     * m_HasPopup stays null until calculateTabWidth first sees the pane with a tab and a parent,
     * then holds true or false, so the listener setup runs at most once per pane.
     */
    private static WeakHashMap<JTabbedPane, JPopupMenu> m_PopupMenus = new WeakHashMap<JTabbedPane, JPopupMenu>();
    private static WeakHashMap<JTabbedPane, Boolean> m_HasPopup = new WeakHashMap<JTabbedPane, Boolean>();

    /**
     * Background the pane had before installDefaults replaced it; paintTabBackground gives it back
     * to disabled tabs.
     */
    private Color m_OldBG;

    private AncestorListener m_InitListener;


    /**
     * Applies the look and feel's font and colors, keeps the resulting font as the plain font and
     * derives a bold font with the same name and size. The bold font is then set on the component,
     * so tab widths measured from the pane's font leave room for a bold title.
     */
    public static ComponentUI createUI(JComponent c)
    {
        RomexisLookAndFeel.setFontAndColor(c);

        m_NonBoldFont = c.getFont();

        m_BoldFont = new Font(m_NonBoldFont.getName(), Font.BOLD, m_NonBoldFont.getSize());

        c.setFont(m_BoldFont);

        return new RomexisTabbedPaneUI();
    }

    public RomexisTabbedPaneUI()
    {
        super();

        outerHighlight = RomexisLookAndFeel.getControlDisabled();
        innerHighlight = RomexisLookAndFeel.getPrimaryControlHighlight();
        outerShadow    = RomexisLookAndFeel.getControlDarkShadow();
        innerShadow    = RomexisLookAndFeel.getDesktopColor();
    }

    /**
     * The old background is read before it is replaced, so disabled tabs can return to it; only an
     * enabled pane is switched to LAFConstants.TAB_BLUE.
     */
    @Override
    public void installDefaults()
    {
        super.installDefaults();

        m_OldBG = tabPane.getBackground();

        if (tabPane.isEnabled())
            tabPane.setBackground(LAFConstants.TAB_BLUE);
    }

    /**
     * The first call that finds the pane with at least one tab and a parent does the one-time
     * popup setup. With a menu in the client property it records true, stores the menu and a new
     * PopupStorage, and adds change, mouse and motion listeners; without one it records false. The
     * width is the basic width minus 4, plus m_PopupOffset for tab 0 on a popup pane; e.g. a basic
     * width of 60 gives 56, or 75 for tab 0 with a popup.
     */
    @Override
    protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics)
    {

        final int tabCount     = tabPane.getTabCount();
        final Container parent = tabPane.getParent();

        if (tabCount > 0 && parent != null && m_HasPopup.get(tabPane) == null)
        {
            JPopupMenu popup = (JPopupMenu)tabPane.getClientProperty(ROMEXIS_TABBEDPANE_CONTEXTMENU);

            if (popup != null)
            {
                m_HasPopup.put(tabPane, true);
                m_PopupMenus.put(tabPane, popup);
                m_PopupStorage.put(tabPane, new PopupStorage());

                // The arrow counts as active only while tab 0 is selected; the flag is flipped and
                // a repaint requested only when it actually changes, which makes paintText switch
                // between the hover arrows and the down arrow.
                tabPane.addChangeListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent p_Evt)
                    {
                        PopupStorage data = m_PopupStorage.get(tabPane);

                        if (data == null)
                            return;

                        if (tabPane.getSelectedIndex() != 0)
                        {
                            if (data.m_Enabled)
                            {
                                data.m_Enabled = false;

                                tabPane.repaint();
                            }
                        }
                        else
                        {
                            if (!data.m_Enabled)
                            {
                                data.m_Enabled = true;

                                tabPane.repaint();
                            }
                        }
                    }
                });

                tabPane.addMouseListener(new MouseListener()
                {
                    public void mouseReleased(MouseEvent e)
                    {
                    }

                    public void mousePressed(MouseEvent e)
                    {
                    }

                    // Leaving the pane clears the hover flag, since mouseMoved no longer fires to
                    // clear it once the pointer is outside.
                    public void mouseExited(MouseEvent e)
                    {
                        PopupStorage data = m_PopupStorage.get(tabPane);

                        if (data == null)
                            return;

                        if (data.m_MouseOnTop)
                        {
                            data.m_MouseOnTop = false;

                            tabPane.repaint();
                        }
                    }

                    public void mouseEntered(MouseEvent e)
                    {
                    }

                    // A single click opens the stored menu only while the pointer is in the zone
                    // that mouseMoved tracks; the menu appears at x 6, y 21 in pane coordinates,
                    // just below that zone.
                    public void mouseClicked(MouseEvent e)
                    {
                        PopupStorage data = m_PopupStorage.get(tabPane);

                        if (data == null)
                            return;

                        if (e.getClickCount() == 1 && data.m_MouseOnTop)
                            m_PopupMenus.get(tabPane).show(tabPane, 6, 8 + 13);
                    }
                });

                tabPane.addMouseMotionListener(new MouseMotionListener()
                {
                    // The hover zone is the open box 6 < x < 21 and 5 < y < 20 in pane
                    // coordinates, around the arrow image drawn at (6, 5); e.g. (10, 10) is inside
                    // and (21, 10) is not. A repaint is requested only when the flag changes.
                    public void mouseMoved(MouseEvent e)
                    {
                        PopupStorage data = m_PopupStorage.get(tabPane);

                        if (data == null)
                            return;

                        if (e.getX() > 6 && e.getX() < 8 + 13 && e.getY() > 5 && e.getY() < 8 + 12)
                        {
                            if (!data.m_MouseOnTop)
                            {
                                data.m_MouseOnTop = true;

                                tabPane.repaint();
                            }
                        }
                        else
                        {
                            if (data.m_MouseOnTop)
                            {
                                data.m_MouseOnTop = false;

                                tabPane.repaint();
                            }
                        }
                    }

                    public void mouseDragged(MouseEvent e)
                    {
                    }
                });
            }
            else
                m_HasPopup.put(tabPane, false);
        }

        int width = super.calculateTabWidth(tabPlacement, tabIndex, metrics) - 4;

        if (tabIndex == 0)
        {
            Boolean hasPopup = m_HasPopup.get(tabPane);

            if (hasPopup != null && hasPopup)
                width += m_PopupOffset;
        }

        if (tabPane.getTabPlacement() == JTabbedPane.LEFT)
        {
            return width;
        }
        else
        {
            return width;
        }
    }

    /**
     * Before drawing, the tab's background is reset. Enabled tabs on an enabled pane keep
     * LAFConstants.ALERT_RED if they already have it and otherwise get TAB_BLUE; all other tabs
     * get the background saved in installDefaults. That color then tints the tab image. Any
     * placement other than TOP, BOTTOM or LEFT throws IllegalArgumentException, so RIGHT placement
     * fails here.
     */
    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelect)
    {
        if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex))
        {
            if (tabPane.getBackgroundAt(tabIndex).equals(LAFConstants.ALERT_RED))
                tabPane.setBackgroundAt(tabIndex, LAFConstants.ALERT_RED);
            else
                tabPane.setBackgroundAt(tabIndex, LAFConstants.TAB_BLUE);
        }
        else
            tabPane.setBackgroundAt(tabIndex, m_OldBG);

        switch(tabPlacement)
        {
            case JTabbedPane.LEFT:
            {
                // Left tabs are painted as rotated top tabs; their hit rectangles are collected for tabForCoordinate
                Graphics2D g2d = (Graphics2D)g;
                AffineTransform old_transform = g2d.getTransform();

                // The static old marks the Graphics object of the current pass. For later tabs of
                // that pass, the transform saved after the previous tab is restored, so each tab
                // continues along the rotated axis.
                if (tabinfo4.get(tabPane) != null && g2d == old)
                    g2d.setTransform(tabinfo4.get(tabPane));

                // A new Graphics object starts a new pass: conversion and transx are reset, transy
                // takes this tab's y, the graphics is rotated by minus 90 degrees and offset, and
                // a fresh hit list is begun.
                if (g2d != old)
                {
                    conversion = 0;
                    transx = 0;
                    transy = y;
                    g2d.rotate(-Math.PI / 2);
                    old = g2d;
                    g2d.translate(-4, 3);
                    hitrects = new LinkedList<Rectangle>();
                }

                // Each tab moves the rotated origin back by its own width. The transform taken
                // right after this step is what the next tab and paintText continue from; the next
                // translate cancels the tab's y and bottom-aligns a tab of height h in 22 pixels,
                // e.g. h 19 gives an offset of 3.
                g2d.translate(-w, 0);
                AffineTransform tab_transform = g2d.getTransform();
                g2d.translate(0, -y + (22 - h));

                Color color = tabPane.getBackgroundAt(tabIndex);

                // Top-placement images are used even here, because the rotation turns them
                // sideways; they are stretched to w by h and tinted with the tab background.
                Image tabImage = ImageFactory.strechImage(
                        isSelect ? m_TopTabSelected : m_TopTabUnselcted,
                        m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h, false,
                        color, Color.white);

                Image borderImage = ImageFactory.strechImage(
                        m_TopTabFrame,
                        m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h, false,
                        null, null);

                // Running total of the widths of the tabs painted so far in this pass.
                transx = transx + w;

                if (isSelect)
                    x += 2;

                // The tab's origin is mapped to device space. The hit rectangle swaps width and
                // height and extends w upward from that point, matching the tab after rotation.
                Point2D.Double tabPos = new Point2D.Double(x, y);
                Point2D.Double devicePos = (Point2D.Double)g2d.getTransform().transform(tabPos, null);
                Rectangle hitRect = new Rectangle((int)devicePos.getX(), (int)devicePos.getY() - w, h, w);

                // Hit rectangles are collected on every paint pass; once the last tab has been
                // painted tabinfo1 holds the fresh list for this pane.
                {
                    // For tab 0 with a nonzero device y, the device point is converted from the
                    // parent to the pane; while that does not land on y 0, the search climbs one
                    // ancestor at a time and counts the levels in conversion until it does or the
                    // top is reached.
                    if (tabIndex == 0 && hitRect.y != 0)
                    {
                        conversion = 1;
                        Container parent = tabPane.getParent();
                        Point p = SwingUtilities.convertPoint(parent, hitRect.x, hitRect.y, tabPane);

                        // climb up the hierarchy until the point maps onto the top of the tabbed pane
                        while (parent.getParent() != null && (int)p.getY() != 0)
                        {
                            parent = parent.getParent();
                            conversion++;
                            p = SwingUtilities.convertPoint(parent, hitRect.x, hitRect.y, tabPane);
                        }
                    }

                    // conversion keeps its value for the rest of the pass, so every later tab is
                    // converted from the same ancestor that was found for tab 0.
                    if (conversion > 0)
                    {
                        Point p = null;
                        Container ancestor = tabPane;

                        for (int i = 0; i < conversion; i++)
                            ancestor = ancestor.getParent();

                        if (ancestor != null)
                            p = SwingUtilities.convertPoint(ancestor, hitRect.x, hitRect.y, tabPane);

                        hitRect.x = (int)p.getX();
                        hitRect.y = (int)p.getY();
                    }

                    // The list index is the position in paint order, which tabForCoordinate
                    // returns as the tab index.
                    hitrects.add(hitRect);

                    if (tabIndex == tabPane.getTabCount() - 1)
                        tabinfo1.put(tabPane, hitrects);
                }

                // tabinfo2 gets transx plus a spacing term: 4 after tab 0, 2 times (index + 1)
                // after tab 1, and 2 times the index after later tabs. E.g. with widths 50, 40 and
                // 40, it holds 134 after tab 2; paintContentBorder reads the last value.
                if (tabIndex == 0)
                    tabinfo2.put(tabPane, transx + 4);
                if (tabIndex == 1)
                    tabinfo2.put(tabPane, transx + (tabIndex + 1) * 2);
                if (tabIndex > 1)
                    tabinfo2.put(tabPane, transx + tabIndex * 2);

                tabinfo3.put(tabPane, transy);

                g2d.drawImage(tabImage, x, y, null);
                g2d.drawImage(borderImage, x, y, null);

                // The transform is stored before the caller's transform is restored, so the next
                // tab, paintText and paintContentBorder can return to the rotated space.
                tabinfo4.put(tabPane, tab_transform);
                g2d.setTransform(old_transform);
                break;
            }

            case JTabbedPane.TOP:
            {
                Color color = tabPane.getBackgroundAt(tabIndex);

                Image tabImage;
                Image borderImage;
                // Tab 0 uses the first-tab images only when its component is marked with
                // FIRST_LOOK; all other tabs use the shared top images.
                if (tabIndex == 0 && isTabLook(tabIndex, FIRST_LOOK)) {
                    // special look for the first tab

                    tabImage = ImageFactory.strechImage(
                            isSelect ? m_TopTabFirstSelected : m_TopTabFirstUnselcted,
                            m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h, false, // <-- cropping
                            color, Color.white);

                    borderImage = ImageFactory.strechImage(
                            m_TopTabFirstFrame,
                            m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h, false, // <-- cropping
                            null, null);

                } else {
                    tabImage = ImageFactory.strechImage(
                            isSelect ? m_TopTabSelected : m_TopTabUnselcted,
                            m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h, false, // <-- cropping
                            color, Color.white);

                    borderImage = ImageFactory.strechImage(
                            m_TopTabFrame,
                            m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h, false, // <-- cropping
                            null, null);

                }

                g.drawImage(tabImage, x, y, null);
                g.drawImage(borderImage, x, y, null);
                break;
            }

            case JTabbedPane.BOTTOM:
            {
                Color color = tabPane.getBackgroundAt(tabIndex);

                // Same stretching as TOP but with the two slice arguments swapped (0,
                // m_TabHeight), matching the bottom images.
                Image tabImage = ImageFactory.strechImage(
                            isSelect ? m_BottomTabSelected : m_BottomTabUnselcted,
                            m_TabSideWidth, m_TabSideWidth, 0, m_TabHeight, w, h, false, // <-- cropping
                            color, Color.white);

                Image borderImage = ImageFactory.strechImage(
                            m_BottomTabFrame,
                            m_TabSideWidth, m_TabSideWidth, 0, m_TabHeight, w, h, false, // <-- cropping
                            null, null);

                g.drawImage(tabImage, x, y, null);
                g.drawImage(borderImage, x, y, null);

                break;
            }


            default:
                throw new IllegalArgumentException("Tab placement not supported (only TOP/BOTTOM/LEFT placement supported (yet).");
        }
    }

    /**
     * Reads the "TAB_LOOK" client property of the component shown in the tab; returns false when
     * the tab has no component or the property is absent.
     */
    private boolean isTabLook(int p_TabIndex, String p_Look) {

        JComponent tabComponent = (JComponent)tabPane.getComponentAt(p_TabIndex);
        if (tabComponent == null) {
            return false;
        }

        String tabLook = (String)tabComponent.getClientProperty("TAB_LOOK");

        return tabLook != null && tabLook.equals(p_Look);
    }

    // shared state for painting and hit testing LEFT placed tabs
    private static Graphics2D old=null;
    /**
     * Per-pass accumulators for LEFT tabs: transx sums tab widths and transy holds the first tab's
     * y; they are copied into tabinfo2 and tabinfo3.
     */
    private static Integer transx,transy;

    private static LinkedList<Rectangle> hitrects = new LinkedList<Rectangle>();
    /**
     * Per pane: tabinfo1 holds the hit rectangles of the last complete pass, tabinfo2 the offset
     * along the tab axis, tabinfo3 the first tab's y, and tabinfo4 the rotated transform after the
     * most recent tab.
     */
    private static WeakHashMap<JTabbedPane, LinkedList<Rectangle>> tabinfo1= new WeakHashMap<JTabbedPane, LinkedList<Rectangle>>();
    private static WeakHashMap<JTabbedPane, Integer> tabinfo2= new WeakHashMap<JTabbedPane, Integer>();
    private static WeakHashMap<JTabbedPane, Integer> tabinfo3= new WeakHashMap<JTabbedPane, Integer>();
    private static WeakHashMap<JTabbedPane, AffineTransform> tabinfo4= new WeakHashMap<JTabbedPane, AffineTransform>();
    /**
     * Number of ancestor levels above the pane whose coordinates match the device positions; it is
     * found on tab 0 and reused for the rest of the pass.
     */
    private static int conversion=0;

    /**
     * For LEFT placement, each tab is painted in index order within its run, which keeps the hit
     * list aligned with tab indices. Each run ends before the next run's start, or at the last tab
     * for the final run; e.g. one run of 4 tabs has tabRuns[0] = 0, next = 0, so tabs 0 to 3 are
     * painted.
     */
    @Override
    protected void paintTabArea(Graphics g, int tabPlacement,int selectedIndex)
    {
        if (tabPlacement != JTabbedPane.LEFT)
        {
            super.paintTabArea(g, tabPlacement, selectedIndex);

            return;
        }

        int tabCount   = tabPane.getTabCount();
        int firstIndex = -1;

        Rectangle iconRect = new Rectangle();
        Rectangle textRect = new Rectangle();

        for (int i=runCount-1; i >= 0; i--)
        {
            int startIndex = tabRuns[i];
            int next       = tabRuns[ i == runCount - 1 ? 0 : i + 1];
            int endIndex   = next != 0 ? next - 1 : tabCount - 1;

            for (int j=startIndex; j <= endIndex; j++)
            {
                paintTab (g, tabPlacement, rects, j, iconRect, textRect);
            }
        }
    }

    /**
     * For LEFT placement, returns the index of the first stored rectangle that contains the point,
     * or -1 when none does or no pass has finished. Each rectangle's x is set to 6 before the
     * test, and the stored rectangles keep that x afterwards.
     */
    @Override
    public int tabForCoordinate(JTabbedPane pane,int x,int y)
    {
        if (tabPane.getTabPlacement() != JTabbedPane.LEFT)
            return super.tabForCoordinate(pane, x, y);
        int i=0;
        hitrects=tabinfo1.get(pane); if (hitrects==null) return -1;
        for (Rectangle rect : hitrects)
        {
            rect.x=6;
            if (rect.contains(x,y)) {once1=true;return i;}i++;
        }once1=true;
        return -1;
    }

    /**
     * The LEFT tab strip has a fixed width of 24 pixels whatever the tab sizes are, matching the
     * 22-pixel alignment used when the tabs are painted.
     */
    @Override
    protected int calculateTabAreaWidth(int tabPlacement,int vertRunCount,int maxTabWidth)
    {
        if (tabPlacement != JTabbedPane.LEFT)
            return super.calculateTabAreaWidth(tabPlacement, vertRunCount, maxTabWidth);
        return 24;
    }

    /**
     * The frame image drawn in paintTabBackground already serves as the tab border.
     */
    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
                                        int x, int y, int w, int h, boolean isSelected )
    {

        // nothing here, just frame/background
    }

    /**
     * Fills the content area with a white-to-color gradient, using the selected tab's background
     * or gray when nothing is selected. It then draws an m_TabBorderBlue border with a gap under
     * the selected tab, plus a one-pixel shade line beside that gap. RIGHT placement only narrows
     * w and draws nothing, and the default branch serves TOP.
     */
    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement,int selectedIndex)
    {
        int tabHeight  = tabPane.getHeight();
        int width      = tabPane.getWidth();
        int height     = tabPane.getHeight();
        Insets insets  = tabPane.getInsets();
        int x        = insets.left;
        int y        = insets.top;
        int w        = width - insets.right - insets.left;
        int h        = height - insets.top - insets.bottom;

        Color color = Color.GRAY;

        if (selectedIndex >= 0)
        {
            color = tabPane.getBackgroundAt(selectedIndex);
        }

        switch (tabPlacement)
        {
            case RIGHT :
                w -= calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
                break;

            case LEFT :
            {
                // With no tabs, the pane's hit list is removed and nothing is drawn.
                if (tabPane.getTabCount()==0) { tabinfo1.remove(tabPane); return; }
                // Reads the values left by the last LEFT pass, with 0 for missing offsets, and
                // switches to the transform saved after the last tab. The translate moves back by
                // the pane height less the accumulated tab length, so x and y swap roles below, as
                // in fillRect(y, x, h, w + 2).
                hitrects     =       tabinfo1.get(tabPane);
                transx      =       tabinfo2.get(tabPane);
                if (transx==null) transx=0;
                 transy      =       tabinfo3.get(tabPane);if (transy==null) transy=0;
                Graphics2D g2d= (Graphics2D)g;
                AffineTransform old_transform= g2d.getTransform(); //get current
                g2d.setTransform(tabinfo4.get(tabPane)); //set the angled transform
                g.translate(-(height-transx-1),-6); //need to fix the offset in the frame (go down)

                x += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);

                w       -= (x- insets.top);

                GradientPaint painter = new GradientPaint(
                        0,0,Color.white, tabHeight, 0, color );
                ((Graphics2D)g).setPaint(painter);
                g.fillRect(y,x, h,w+2);

                g.setColor(m_TabBorderBlue);

                Rectangle tabRect = new Rectangle();

                if (selectedIndex >= 0)
                {
                    // The selected tab's hit rectangle is copied, and its x/y and width/height are
                    // swapped back into the rotated frame so the gap can be measured along the
                    // edge.
                    tabRect = new Rectangle(hitrects.get(selectedIndex));
                }
                int a=tabRect.x;
                tabRect.x=tabRect.y;
                tabRect.y=a;
                a=tabRect.width;
                tabRect.width=tabRect.height;
                tabRect.height=a;

                int lineStartX = tabRect.x - insets.left;
                int shift=0;
                // With more than 3 tabs, the lines move 2 pixels per extra tab, e.g. 5 tabs give a
                // shift of -4, matching the 2-pixel spacing that paintTabBackground adds per tab.
                if (tabPane.getTabCount() > 3)
                {
                    shift = -(tabPane.getTabCount() - 3) * 2;
                }
                g.drawLine(y+shift, x, y+shift, x + w+2);
                g.drawLine(y+h-1+shift, x, y+h-1+shift, x + w+2);
                g.drawLine(y, x+w +2, y+h-1, x+w+2);

                // The edge beside the tabs is drawn as two segments, leaving a gap the width of
                // the selected tab.
                g.drawLine(y+shift, x, y + h - lineStartX - tabRect.width+shift, x);
                g.drawLine(y + h - lineStartX - 1 + 4+shift, x, y + h-1, x);

                //top white shade
                g.setColor(Color.white);

                // Each white shade segment is drawn only when its end stays inside the edge, so a
                // tab at either end of the strip leaves no segment past the border.
                int shade=y + h - lineStartX - tabRect.width-1+shift;
                if (shade>=y)
                    g.drawLine(1+y, 1+x, shade, 1+x);

                shade=(y + h - lineStartX - 1 + 4)+shift;
                if (shade<=y+h-1)
                    g.drawLine(shade+1,1+x, y + h-2+shift,1+ x);

                ((Graphics2D)g).setTransform(old_transform);
                break;
            }

            default :
            {
                // Content starts below the tab area and its height shrinks by the same amount; the
                // gradient runs from white at the bottom to the tab color at the top.
                y += calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                h = h - (y - insets.top);

                GradientPaint painter = new GradientPaint(
                        0,height, Color.white, 0, 0, color );
                ((Graphics2D)g).setPaint(painter);
                g.fillRect(x,y, w,h);

                {
                    g.setColor(m_TabBorderBlue);
                }

                Rectangle tabRect = new Rectangle();

                if (selectedIndex >= 0)
                {
                    tabRect = rects[selectedIndex];
                }

                // lineStartX is the selected tab's offset from the left inset, and the top edge
                // breaks there for the tab width. E.g. inset 2, tab x 52 and width 60 give
                // lineStartX 50, with segments from 2 to 52 and from 111 to the right edge.
                int lineStartX = tabRect.x - insets.left;

                g.drawLine(x, y, x, y + h - 1);
                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

                g.drawLine(x, y, x + lineStartX, y);
                g.drawLine(x + lineStartX + tabRect.width - 1, y, x + w - 1, y);

                g.setColor(Color.white);
                // top white shade
                int shade = x + lineStartX - 1;
                // The left shade needs lineStartX of at least 1, and the right shade needs the tab
                // to end before the right border.
                if (shade >= x)
                    g.drawLine(x + 1, y + 1, shade, y + 1);
                if (x + lineStartX + tabRect.width - 1 + 1 <= x + w - 1)
                    g.drawLine(x + lineStartX + tabRect.width - 1 + 1, y + 1, x + w - 2, y + 1);

                break;
            }

            case BOTTOM :
            {
                // Tabs sit below the content, so only h shrinks. The gradient is reversed, the gap
                // is cut into the bottom edge, and the gray shade runs one pixel below that edge.
                h = h - calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
                GradientPaint painter = new GradientPaint(
                        0,height, color, 0, 0, Color.white );
                ((Graphics2D)g).setPaint(painter);
                g.fillRect(x,y, w,h);

                {
                    g.setColor(m_TabBorderBlue);
                }

                Rectangle tabRect = new Rectangle();

                if (selectedIndex >= 0)
                {
                    tabRect = rects[selectedIndex];
                }

                int lineStartX = tabRect.x - insets.left;

                g.drawLine(x, y, x, y + h - 1);
                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
                g.drawLine(x, y, x + w - 1, y);

                g.drawLine(x, y + h - 1, x + lineStartX, y + h - 1);
                g.drawLine(x + lineStartX + tabRect.width - 1, y + h - 1, x + w - 1, y + h - 1);

                g.setColor(Color.gray);

                // bottom gray shade
                int shade = x + lineStartX - 1;
                if (shade >= x)
                    g.drawLine(x + 1, y + h - 1 + 1, shade, y + h - 1 + 1);
                if (x + lineStartX + tabRect.width - 1 + 1 <= x + w - 1)
                    g.drawLine(x + lineStartX + tabRect.width - 1 + 1, y + h - 1 + 1, x + w - 2, y + h - 1 + 1);

                break;
            }
        }
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement,
                                       Rectangle[] rects, int tabIndex,
                                       Rectangle iconRect, Rectangle textRect,
                                       boolean isSelected)
    {
        // no focus indicator is drawn
    }

    private static boolean once1=false;
    private static boolean once2=false;

    /**
     * Draws the title in bold when selected and plain otherwise, using the look and feel's text
     * antialias hint. For LEFT tabs it works in the transform that paintTabBackground just stored
     * for this tab, restoring the old one at the end. HTML titles are painted through their View;
     * plain titles go through the offset and embossing logic below.
     */
    @Override
    protected void paintText(Graphics g, int tabPlacement,
                             Font font, FontMetrics metrics, int tabIndex,
                             String title, Rectangle textRect, boolean isSelected) {

        AffineTransform old=null;
        g.setFont(isSelected ? m_BoldFont : m_NonBoldFont);

        Graphics2D g2d=(Graphics2D)g;
        g2d.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RomexisLookAndFeel.getTextAntialias());

        if (tabPlacement==JTabbedPane.LEFT) {
            old = g2d.getTransform();
            g2d.setTransform(tabinfo4.get(tabPane));
            // Cancels the text's own y and aligns it to the 22-pixel tab strip one pixel higher;
            // the selected title moves a further 3 along and 2 up, following its tab drawn 2
            // pixels further along.
            g2d.translate(0,-textRect.getY() - 1 + (22-textRect.height));
            if (isSelected) g.translate(3,-2);
        }

        View v = getTextViewForTab(tabIndex);

        if (v != null)
        {
            // html
            v.paint(g2d, textRect);
        }
        else
        {
            int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);
            // plain text
            int iadd = -2;
            // Plain titles move 2 pixels left unless selected. On tab 0 of a popup pane the offset
            // is 9, which clears the arrow.
            if (isSelected)
            {
                iadd = 0;
            }



            if (m_HasPopup.get(tabPane) && tabIndex == 0) {
                iadd = 9;

                PopupStorage data = m_PopupStorage.get(tabPane);

                // While tab 0 is selected, the arrow is m_popupArrowR when hovered and
                // m_popupArrowL otherwise, drawn at (6, 5); otherwise m_popupArrowD is drawn at
                // (8, 7).
                if (data.m_Enabled)
                {
                    Image img = null;

                    if (data.m_MouseOnTop)
                        img = RomexisComboBoxUI.m_popupArrowR.getImage();
                    else
                        img = RomexisComboBoxUI.m_popupArrowL.getImage();

                    g.drawImage(img, 6, 5, null);
                }
                else
                    g.drawImage(RomexisComboBoxUI.m_popupArrowD.getImage(), 8, 7, null);
            }

            // Enabled text uses the tab's foreground. Disabled text is embossed: a brighter
            // background copy at the text position and a darker copy one pixel up and to the left.
            if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex))
            {
                g.setColor(tabPane.getForegroundAt(tabIndex));
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title,
                        mnemIndex, textRect.x + iadd, textRect.y + metrics.getAscent());
            }
            else
            {
                g.setColor(tabPane.getBackgroundAt(tabIndex).brighter());
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title,
                        mnemIndex, textRect.x + iadd, textRect.y + metrics.getAscent());

                g.setColor(tabPane.getBackgroundAt(tabIndex).darker());
                BasicGraphicsUtils.drawStringUnderlineCharAt(g, title,
                        mnemIndex, textRect.x + iadd - 1, textRect.y + metrics.getAscent() - 1);
            }

        }
        // restore old transform
        if (old!=null) g2d.setTransform(old);
    }

    /**
     * Hover and enabled flags per popup pane, created in calculateTabWidth and read by the
     * listeners and by paintText.
     */
    private static WeakHashMap<JTabbedPane, PopupStorage> m_PopupStorage = new WeakHashMap<JTabbedPane, PopupStorage>();

    /**
     * m_Enabled starts true and changes only when the selection moves to or from tab 0;
     * m_MouseOnTop follows the pointer over the arrow zone.
     */
    class PopupStorage
    {
        boolean m_MouseOnTop;
        boolean m_Enabled = true;

        public PopupStorage()
        {
        }
    }
}
//**********************************************************************************************
