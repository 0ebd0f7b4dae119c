package renvitec.ui;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;

import cyrerex.RomexisLookAndFeel;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageAttrib;

@SuppressWarnings("deprecation")
public class ImageBrowserPanel extends JPanel {

    int mode = 0;

    Rectangle[] catrects = new Rectangle[5];
    Rectangle[][] imagerects = new Rectangle[5][];
    Hashtable<Integer, Rectangle> carouselrects;

    int[] catcurs = new int[5];
    int[] catcurspre = new int[5];

    int catcurscroll = -1;

    boolean[] hasmouse = new boolean[5];

    int thumbheight = 152;
    int thumbdesc = 36;
    int thumbedgedist = 20;
    Timer clicktimer;
    Timer fadetimer;
    Timer scrolltimer;
    Timer catscrolltimer;

    int currentcat = -1;
    int currentsel = -1;
    int currentedit = -1;
    int currenteditcat = -1;

    int m_AddCommentFadeCount = 0;
    int m_PopX, m_PopY;

    boolean[] expandedcats = expandedcats1;
    boolean[] oncatheader = new boolean[5];
    int maxcats = 5;
    boolean showImageDate = true;
    boolean showSmallHeadings = false;
    boolean showUpdateDate = true;
    boolean showComment = true;
    boolean intramode = false;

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
    ImgOverviewPanel2 m_Parent;

    Dimension largesize = null;

    JScrollBar m_CarouselScrollBar;

    BufferedImage scrb;
    boolean prerend = false;
    int curCarouselImage = 0;
    int prevCarouselImage = 0;
    double jello = 0.0;

    public ImageBrowserPanel(IRxApplication app, IImgOverviewListener imgOverviewListener, JPanel intraNavigatorPanel,
                             JScrollPane imagePanelScroll, JSlider sliderScale, JLabel labelCategory, JPanel intraBorder,
                             Dimension minimumSize, AbstractButton buttonGrid, JPanel scrollerContainer,
                             ImgOverviewPanel2 caller) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setAlignmentX(0.0f);
        setAlignmentY(0.0f);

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
                if (mode == 0) {
                    return;
                }
                if (scrolltimer != null) {
                    return;// a scroll animation is still running
                }
                int c = e.getWheelRotation();
                if (e.isControlDown()) {
                    // Ctrl+wheel changes the thumbnail scale slider by one step per notch,
                    // opposite in sign to the wheel rotation.
                    int i1 = m_SliderScale.getValue() + -c;
                    m_SliderScale.setValue(i1);
                    return;
                }
                if (mode == 4) {
                    startScrollerThread(c);
                    if (m_CarouselScrollBar != null) {
                        m_CarouselScrollBar.setValue(curCarouselImage);
                    }
                    return;
                }

                final Point cp = m_ImagePanelScroll.getViewport().getViewPosition();
                Point cp2 = new Point(cp);
                final Dimension vsize = m_ImagePanelScroll.getViewport().getExtentSize();

                // On a forward turn (c > 0) the view moves to the first heading or thumbnail edge
                // below or right of the current view and stops there. On a backward turn it keeps
                // overwriting with every edge above or left of the start position cp2. The last
                // one found is the edge nearest before the start. The next block then clamps the
                // result into the large-view bounds.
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
                // Clamps to 0..(content size − viewport size). largesize must already be set when
                // mode is not 0, or this throws.
                if (cp.y < 0) cp.y = 0;
                if (cp.y > largesize.height - vsize.height) cp.y = largesize.height - vsize.height;
                if (cp.x < 0) cp.x = 0;
                if (cp.x > largesize.width - vsize.width) cp.x = largesize.width - vsize.width;
                final Point from = new Point(cp2);
                final Point to = new Point(cp);
                // Eases the viewport from the old position to the target in steps of jello/10: 10%
                // per 10 ms tick, reaching 100% at jello 10. At jello 8 and 9 the event thread
                // sleeps an extra 10 and 20 ms to slow the end of the move. Timer ticks and the
                // sleeps both run on the event thread, which blocks it for those moments.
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
                        // Clearing scrolltimer re-enables wheel input, which is ignored while this
                        // field is non-null.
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
                            // Maps the pointer's horizontal position in the category strip to an
                            // image index, rounded to nearest. Example: x 75% across a strip of 5
                            // images gives 0.75·4+0.5 = 3.5, so index 3. The result is then
                            // clamped to 0..size−1.
                            int is = (int) (((double) (e.getPoint().x - catrects[i].x) / catrects[i].width * (pics[i].size() - 1)) + 0.5);
                            if (is >= pics[i].size()) {
                                is = pics[i].size() - 1;
                            }
                            if (is < 0) {
                                is = 0;
                            }
                            // A move that enters the strip jumps straight to the index with no
                            // animation (catcurspre = is). A move within the strip starts a
                            // 10-step slide from the old index, one step every 20 ms. catcurscroll
                            // −1 means no slide is running.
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
                            if (showSmallHeadings)
                                r = new Rectangle(12, imagerects[i][0].y - 50 + 12, 56, 26);
                            else
                                r = new Rectangle(18, imagerects[i][0].y - 100 + 12, 56, 56);
                            if (r.contains(e.getPoint()))
                                oncatheader[i] = true;
                            else
                                oncatheader[i] = false;
                            if (mode == 1 || (mode == 2 && intramode)) {
                                if (!expandedcats[i]) {
                                    continue;
                                }
                            }
                            for (Rectangle r1 : imagerects[i]) {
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

                    // When the pointer is over no valid image, the comment fade is reset and
                    // stopped. currentedit is left as it is, so coming back to the same image does
                    // not fade it in again.
                    if (pics == null || nc < 0 || nc >= pics.length || pics[nc] == null || ns < 0 || ns >= pics[nc].size()) {
                        if (fadetimer != null) {
                            m_AddCommentFadeCount = 0;
                            fadetimer.stop();
                        }
                        repaint();
                        return;
                    }
                    if (currentedit != ns || currenteditcat != nc) {
                        if (fadetimer != null) {
                            fadetimer.stop();
                        }
                        currentedit = ns;
                        m_AddCommentFadeCount = 0;
                        currenteditcat = nc;

                        // Fades the "add comment" hint in over about 11 ticks of 50 ms, then
                        // stops. Moving to another image restarts the count from 0.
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
                    setPropertiesWindow(ns, nc);
                }
            }
        });
        addMouseListener(new MouseListener() {

            public void mouseClicked(MouseEvent e) {
                // The popup trigger is checked in clicked, pressed and released, because platforms
                // report it on different events. Other right clicks are ignored.
                if (e.isPopupTrigger()) {
                    e.consume();
                    showBrowserOptions(ImageBrowserPanel.this, e.getX(), e.getY(), true);
                } else if (SwingUtilities.isRightMouseButton(e)) return;
                else {
                    if (mode == 0) {
                        // A double click cancels the pending single-click timer from the first
                        // click, so the strip opens the image zoom and does not switch to grid
                        // mode.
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
                        // The single-click action is delayed by the platform double-click interval
                        // (200 ms if none is reported). This gives a second click time to cancel
                        // it.
                        Integer interval = (Integer) (Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval"));
                        if (interval == null) {
                            interval = 200;
                        }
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
                        int d = 0;
                        // Height of the text area under a thumbnail: a full thumbdesc when there
                        // is a comment and a date, half of it when only one of them is shown, and
                        // 0 when neither is.
                        if (showComment && (showImageDate || showUpdateDate)) {
                            d += thumbdesc;
                        }
                        if (showComment && !showImageDate && !showUpdateDate) {
                            d += (thumbdesc / 2);
                        }
                        if (!showComment && (showImageDate || showUpdateDate)) {
                            d += (thumbdesc / 2);
                        }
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
                            // A click on a category header toggles expand or collapse, and
                            // setMode(mode) rebuilds the layout with the same mode.
                            if (nh >= 0) {
                                expandedcats[nh] = !expandedcats[nh];
                                setMode(mode);
                            }
                        } else {
                            if (carouselrects != null) {
                                for (Integer I : carouselrects.keySet()) {
                                    if (I == null) continue;
                                    Rectangle r = carouselrects.get(I);
                                    int i = I.intValue();
                                    if (r != null && r.contains(e.getPoint())) {
                                        int dir = 1;
                                        // Clicking a carousel item other than the current one
                                        // scrolls to it. The current index is first set one step
                                        // short of the target, on the side it comes from, so that
                                        // one scroller step in dir lands on i.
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
                                    comr = new Rectangle(r.x, r.y + thumbheight + 9, r.width, d);
                                    if (comr.contains(e.getPoint())) {
                                        ncom = I.intValue();
                                        nc = currentcat;
                                        break;
                                    }
                                }
                            }
                            // In the carousel, any click outside a comment strip selects the
                            // current centre image, wherever the click landed.
                            if (ncom < 0)
                                ns = curCarouselImage;
                            nc = currentcat;
                        }
                        // A single click toggles selection of the image under the pointer and
                        // makes it the category cursor. In the carousel, setMode is called again
                        // so the change is rendered into the pre-rendered view.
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
                        if (ncom < 0 || !showComment) return;

                        final Rectangle popr = new Rectangle(comr);
                        final int finalCat = nc;
                        final int finalComment = ncom;
                        SwingUtilities.invokeLater(new Runnable() {

                            volatile boolean pop_canceled = false;

                            public void run() {
                                // Runs on a later event-dispatch turn, after the click handler has
                                // returned and the selection repaint has happened. It reads
                                // pics[finalCat] at that time, so finalComment must still be a
                                // valid index into that list when this runs.
                                final CDecodedImage cdimage = pics[finalCat].get(finalComment);
                                final JPopupMenu pop = new JPopupMenu();
                                pop.setLayout(new BoxLayout(pop, BoxLayout.X_AXIS));
                                pop.setBorderPainted(false);
                                final JTextField jt1 = new JTextField(cdimage.getCImage().getStringAttrib(2));
                                final JTextField jt = jt1;
                                final JPopupMenu finalPop = pop;
                                jt1.setBorder(null);
                                jt1.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                                jt1.setHorizontalAlignment(SwingConstants.CENTER);
                                pop.add(jt1);
                                // The popup commits the comment in this listener. It runs on
                                // text-field property changes and again from
                                // popupMenuWillBecomeInvisible. While the popup is showing it
                                // saves the text; otherwise it only puts focus back on the field
                                // on a later event turn.
                                final PropertyChangeListener mpl = new PropertyChangeListener() {

                                    public void propertyChange(PropertyChangeEvent evt) {
                                        if (finalPop.isShowing()) {
                                            System.out.println("P:" + evt.getPropertyName() + ":" + evt.getNewValue());
                                            String tx = jt.getText();
                                            // Blank or whitespace-only text is stored as null, so
                                            // a cleared comment is saved as a null value and not
                                            // as an empty string.
                                            if (tx.trim().length() < 1) tx = null;

                                            ImageAttrib aIM = cdimage.getCImage().getAttrib(2);
                                            String oldsval = aIM == null ? null : aIM.getStringValue() == null ? null : new String(aIM.getStringValue());
                                            System.out.println("OLDSVAL:" + oldsval);

                                            // Both the attribute and its string are copied before
                                            // any change. aIM stays the pre-edit value that is
                                            // passed to updateImageAttrib as the old attribute,
                                            // and A is built from the copy.
                                            if (aIM != null) aIM = new ImageAttrib(aIM);
                                            if (aIM != null && aIM.getStringValue() != null) aIM.setStringValue(new String(aIM.getStringValue()));

                                            ImageAttrib A = null;
                                            // An attribute that is missing or has an ID below 1
                                            // counts as not yet stored. aIM is set to null so the
                                            // proxy receives no old attribute and inserts a new
                                            // one. A null comment is never inserted.
                                            if (aIM == null || aIM.getAttribID() < 1) {
                                                System.out.println("ImageBrowserPanel:insert new comment attrib:" + tx);
                                                aIM = null;
                                                A = new ImageAttrib();
                                                A.setAttribType(2);
                                                A.setImageID(cdimage.getCImage().getImageID());
                                                if (tx == null) {
                                                    System.out.println("ImageBrowserPanel:no need to insert new null attrib:" + tx);
                                                    repaint();
                                                    return;
                                                }
                                            } else {
                                                System.out.println("ImageBrowserPanel:update comment attrib:" + tx);
                                                A = new ImageAttrib(aIM);
                                                // Identical text is not written again. A null tx
                                                // over a non-null old value still goes on to the
                                                // update, so a comment can be cleared this way.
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
                                            }
                                            // This runs even when the proxy call threw, so the
                                            // local image shows the typed text whether or not the
                                            // server stored it.
                                            cdimage.getCImage().replaceAttribute(2, tx);
                                            // The carousel paints from the scrb back buffer. The
                                            // buffer is rendered again here, with prerend set, so
                                            // the edited comment appears without a full rebuild.
                                            // prerend must go back to false afterwards, or later
                                            // paints would keep drawing into the buffer.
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

                                jt1.addActionListener(new ActionListener() {
                                    public void actionPerformed(ActionEvent ev) {
                                        finalPop.setVisible(false);
                                    }
                                });
                                jt1.addKeyListener(new KeyAdapter() {
                                    public void keyPressed(KeyEvent e) {
                                        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                            jt.setText(cdimage.getCImage().getStringAttrib(2));
                                            pop_canceled = true;
                                            finalPop.setVisible(false);
                                            repaint();
                                        }
                                    }
                                });
                                pop.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
                                    public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
                                    }

                                    public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
                                        System.out.println("popupMenuWillBecomeInvisible:" + e);
                                        // Escape puts the stored comment back into the field and
                                        // sets this flag first. Because of that, the commit below
                                        // is skipped when the popup hides.
                                        if (pop_canceled) {// escape pressed inside comment editor
                                        } else {
                                            // Hiding the popup by any other route (Enter, a click
                                            // outside) is treated as confirming the edit, and the
                                            // commit listener is called directly.
                                            mpl.propertyChange(new PropertyChangeEvent(finalPop, "Update", null, null));
                                        }
                                    }

                                    public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
                                        System.out.println("popupMenuCanceled:" + e);

                                    }
                                });

                                // The text field is placed over the bottom of the comment strip
                                // under the thumbnail, and is one text line high. In carousel mode
                                // it is 13 px narrower and shifted 6 px right to fit inside the
                                // carousel frame.
                                m_PopX = popr.x + 1;
                                m_PopY = popr.y + popr.height - jt.getPreferredSize().height + 1;
                                popr.height = jt.getPreferredSize().height;
                                if (mode == 4)
                                    popr.width -= 13;
                                // Minimum, preferred, maximum and current size are all set because
                                // BoxLayout in the popup reads min/max and the preferred size.
                                // Setting only one of them would let the field grow or shrink.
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

}
