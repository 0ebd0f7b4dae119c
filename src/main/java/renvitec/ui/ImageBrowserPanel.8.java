package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import sellemex.types.CDecodedImage;

public class ImageBrowserPanel extends JPanel {

    int mode = 0;
    // precalculated positions of thumbs, 1st array: category, 2nd array: index, value: rectangle (relative to panel)
    java.awt.Rectangle[][] imagerects = new java.awt.Rectangle[5][];
    // current image index per category
    int[] catcurs = new int[5];
    // tuning vars
    int thumbwidth = 217, thumbheight = 152;
    int thumbdist = 31;
    int thumbdesc = 36;
    int thumbedgedist = 20;
    int catdist = 2;
    Thread scrollerthread;
    int currentcat = -1;
    public int m_ManPopX, m_ManPopY;
    String[] catnames1 = new String[]{RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL};
    String[] catnames2 = new String[]{RxText.L_INTRAORAL + " - " + RxText.L_OTHER, RxText.L_INTRAORAL + " - " + ResImg.L_PERIAPICALS, RxText.L_INTRAORAL + " - " + ResImg.L_BITEWINGS};
    String[] catnames = catnames1;
    String[] minmaxdates = new String[5];
    boolean[] empties = new boolean[5];
    boolean[] expandedcats1 = new boolean[5];
    boolean[] expandedcats2 = new boolean[5];
    boolean[] expandedcats = expandedcats1;
    int maxcats = 5;
    boolean showImageDate = true, showSmallHeadings = false, showUpdateDate = true, showComment = true;
    boolean showIntraNavigator = false;
    boolean showIntraCategories = true;
    boolean intramode = false;
    java.awt.Point storedPosition = null;
    javax.swing.JScrollPane m_ImagePanelScroll;
    javax.swing.JPanel m_IntraNavigatorPanel, m_ScrollerContainer;
    javax.swing.JSlider m_SliderScale;
    IRxApplication m_App;
    javax.swing.JLabel m_LabelCategory;
    javax.swing.JPanel m_IntraBorder;
    RxDialog m_PropertiesDialog;
    ImgOverviewPanel2 m_Parent;
    ArrayList<CDecodedImage> intraImages;
    int m_AllImagesHeight = 100, m_CategoryGridHeight = 100, m_CategoryFilmstripHeight = 100, m_CategoryCarouselHeight = 100;
    Dimension largesize = null;
    /**
     * Guards against re-entry. Revalidation, listeners and the painting inside setMode can call
     * setMode again. A nested call only logs and returns, so the outer call's layout is the one
     * that stands. Every normal exit must reset this flag, both the film-view return and the final
     * line. An exception thrown midway leaves it set, and all later calls are then ignored.
     */
    private volatile boolean inSetMode = false;
    JScrollBar m_CarouselScrollBar;
    BufferedImage scrb;
    boolean prerend = false;
    int curCarouselImage = 0;

    public void setMode(int mode) {
        if (inSetMode) {
            System.out.println("ImageBrowserPanel:setMode already called:" + mode + ":" + this.mode);
            return;
        }
        inSetMode = true;
        // kill dialog
        if (m_PropertiesDialog != null) {
            // The dialog position is kept in m_ManPopX/m_ManPopY before the dispose, so a later
            // properties dialog can reopen where the user left it.
            m_ManPopX = m_PropertiesDialog.getLocation().x;
            m_ManPopY = m_PropertiesDialog.getLocation().y;
            m_PropertiesDialog.dispose();
            m_PropertiesDialog = null;
        }
        int oldmode = this.mode;
        this.mode = mode;
        // The scroll position and carousel index are reset only when the mode really changes.
        // Calling setMode again with the same mode keeps them.
        if (this.mode != oldmode) {
            storedPosition = null;
            curCarouselImage = 0;
        }
        boolean setslider = false;
        if (this.mode == 1) {
            setslider = true;
            thumbheight = m_AllImagesHeight;
            // Thumbnails use a fixed 3:2 aspect ratio, so a height of 100 gives a width of 150.
            // Integer division truncates: a height of 101 gives 303/2 = 151.
            thumbwidth = (thumbheight * 3) / 2;
            // In the scalable modes the gap grows with the thumbnail. A width of 150 gives 150/10
            // + 10 = 25 pixels.
            thumbdist = thumbwidth / 10 + 10;
        }
        if (this.mode == 2) {
            setslider = true;
            // Intraoral images shown in grid mode use the all-images height, so they match the
            // all-images view instead of the grid size.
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
        // Hides the slider's whole container, not only the slider, so no empty slider frame stays
        // behind in filmstrip, carousel and film modes.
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
        // Outside intra grid mode, the five main categories are restored. This step must run after
        // the intra check above, so that a mode switch in either direction leaves catnames,
        // maxcats and expandedcats consistent.
        if (this.mode != 2 || !intramode) {
            expandedcats = expandedcats1;
            catnames = catnames1;
            maxcats = 5;
        }
        // recalc everything
        imagerects = new java.awt.Rectangle[maxcats][];
        ArrayList<CDecodedImage>[] pics = getPics();
        // Both arrays keep length 5 even when maxcats is 3, so catnames1-based code can index them
        // in either mode.
        minmaxdates = new String[5];
        empties = new boolean[5];
        String intradates = "";
        if (intramode) {
            // The summary is one date when every image shares a date, otherwise a range such as
            // "min - max". An empty or missing list shows "-".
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
        for (int i = 0; i < maxcats; i++) {
            // A null list and an empty list are treated the same: the category shows "-" and is
            // flagged empty.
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
        if (this.mode >= 2) {
            ArrayList<CDecodedImage> tmps = null;
            if (currentcat >= 0) {
                // In intra mode the label summarizes every intraoral image, not only the current
                // sub-category.
                tmps = intramode ? intraImages : pics[currentcat];
            } else {
                tmps = new ArrayList<CDecodedImage>();
            }
            int catcount = 0;
            // Builds a 26x26 category icon. The thumbnail is drawn into the inner 24x24 area. Then
            // the rounded edge is cleared to transparent, and a 1-pixel gradient frame is drawn on
            // top.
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
                    // Falls back to the display image when no thumbnail exists. If both are null,
                    // the icon keeps only its frame.
                    tmpimg = tmps.get(0).getDisplayImage(true);
                }
                if (tmpimg != null) {
                    // crop a centered square from the thumbnail
                    int tmpW = tmpimg.getWidth(), tmpH = tmpimg.getHeight();
                    int srcx = 0, srcy = 0;
                    int srcw = tmpW, srch = tmpH;
                    // Takes the largest centered square. For a 200x300 image, srch is 200 and srcy
                    // is (300-200)/2 = 50.
                    if (tmpW <= tmpH) {
                        srch = tmpW;
                        srcy = (tmpH - tmpW) / 2;
                    } else {
                        srcw = tmpH;
                        srcx = (tmpW - tmpH) / 2;
                    }
                    g.drawImage(tmpimg, 1, 1, 25, 25, srcx, srcy, srcx + srcw, srcy + srch, null);
                }
                java.awt.Composite comp = g.getComposite();
                // The Src composite writes the transparent color directly, instead of blending it.
                // This erases the square corners outside the rounded rectangle.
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
                String datestopants = intramode ? intradates : minmaxdates[currentcat];
                if (UITools.isInSmallXMode()) {
                    // In small mode only the start of the date range is kept. This split cuts at
                    // the first "-", so it also cuts any date text that itself contains a hyphen.
                    datestopants = datestopants.split("-")[0];
                }
                // The HTML label is never closed with tags. Swing's HTML rendering tolerates this.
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
                // The bounds check guards against an empty category whose currentcat is -1 or
                // outside the current name list.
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
        // The navigator appears in any category mode when the intraoral category is selected, or
        // in intra mode, but only if showIntraNavigator is set.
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
                // The vertical bar is always shown in the scrolling modes, so its width is
                // subtracted up front. This keeps the column count from changing when the bar
                // appears.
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
                // The carousel has no Swing scroll bar of its own, yet it reserves the height of
                // the horizontal bar. This leaves room for the floating carousel scrollbar placed
                // over the bottom edge.
                wSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
                break;
        }
        if (this.mode == 4) {
            // CAROUSEL, add the scrollbar
            int countInCategory = 0;
            if (currentcat >= 0 && pics != null && pics[currentcat] != null) {
                countInCategory = pics[currentcat].size();
            }
            // The carousel scrollbar is created once, and only while the container is on screen,
            // because positioning it needs screen coordinates. It floats in the frame's palette
            // layer, so it sits above the panel rather than inside it.
            if (m_CarouselScrollBar == null && m_ScrollerContainer.isShowing()) {
                if (countInCategory < 1) {
                    m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
                } else {
                    // sanitize curCarouselImage
                    if (curCarouselImage < 0) {
                        curCarouselImage = 0;
                    }
                    // Clamps the index into 0..count-1 so the scrollbar model accepts it. With 4
                    // images and an index of 7, the index becomes 3.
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
                // Converts screen coordinates into layered-pane coordinates and places the
                // 15-pixel bar flush with the container's bottom edge.
                m_CarouselScrollBar.setLocation(posimg.x - posframe.x - frameInsets.left, posimg.y - posframe.y + m_ScrollerContainer.getHeight() - 15 - frameInsets.top);
                m_CarouselScrollBar.setAlignmentX(JLabel.LEFT_ALIGNMENT);
                m_CarouselScrollBar.setAlignmentY(JLabel.TOP_ALIGNMENT);
                m_CarouselScrollBar.setSize(new java.awt.Dimension(wSize.width, 15));
                // The listeners below are added only when the bar is created, so each is
                // registered once. They keep the floating bar hidden whenever the container or
                // module is not showing, because the layered pane would otherwise keep painting
                // it.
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
                    public void adjustmentValueChanged(java.awt.event.AdjustmentEvent e) {
                        int tester = 0;
                        int dir = 0;
                        tester = m_CarouselScrollBar.getValue();
                        if (tester == ImageBrowserPanel.this.curCarouselImage) {
                            return;
                        }
                        // for direction
                        dir = tester - ImageBrowserPanel.this.curCarouselImage;
                        // curCarouselImage is set one step short of the target, toward the
                        // starting side. The scroller thread started with dir then animates toward
                        // the target. Any running animation is interrupted first, so that two
                        // threads never move the carousel at once.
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
                // Later calls only reposition the bar and refresh its range. The range covers the
                // current category count, and the visible amount is one image.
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
        // The scroll pane is validated right away, so the new scrollbar policies take effect
        // before the layout below.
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
            // Film view only needs the panel to fill the window. No thumbnail rectangles are
            // computed, so imagerects keeps only null slots.
            largesize = wSize;
            setPreferredSize(largesize);
            revalidate();
            inSetMode = false;
            return;
        }
        // Row height is the thumbnail plus the gap, plus room for the description. The full
        // thumbdesc is added when a comment and a date both show, and half of it when only one of
        // them shows.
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
        for (int k = 0; k < maxcats; k++) {
            // Every category is laid out in all-images mode and in intra mode. Otherwise only the
            // selected category is laid out.
            if (intramode || this.mode < 2 || k == currentcat) {
                if (pics != null && pics[k] != null) {
                    int tmpl = pics[k].size();
                    if (tmpl >= 1) /*
                     * add label room for all pictures mode
                     */ {
                        if (this.mode == 1 || intramode) {
                            // Reserves room for the category heading above each non-empty band.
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
                            // Filmstrip mode centers the single row vertically when the window is
                            // taller than a row.
                            tcury += (wSize.height - (dheight + thumbedgedist)) / 2;
                        }

                        /*
                         * expanded/collapsed
                         */
                        boolean wrapdisabled = true;
                        // only "all images" and "intra in grid" can have bands
                        if (this.mode == 1 || (this.mode == 2 && intramode)) {
                            // In banded modes, a collapsed category (expanded flag false) stays on
                            // one row, and its height is not added.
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
                            // Rounds the row count up. For 7 images in 5 columns, that is 2 rows
                            // of dheight.
                            if (tmpl % cols > 0) {
                                cury += (dheight * (tmpl / cols + 1));
                            } else {
                                cury += (dheight * (tmpl / cols));
                            }
                            // The layout never shrinks below the window, so the scroll pane always
                            // fills its viewport.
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
                            // If no position was stored, the view scrolls so that the category's
                            // current image sits at the top. This is deferred until the layout has
                            // been applied.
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
                            // Small headings pull the next band up by 2 pixels. Otherwise catdist
                            // separates the bands.
                            cury += showSmallHeadings ? -2 : catdist;
                        }
                    }
                }
            }
        }
        if (largesize == null) {
            largesize = wSize;
        }
        if (this.mode == 2) {
            // Grid mode trims 2 pixels, so a layout that exactly fills the window does not trigger
            // scrolling.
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
            // The back buffer is reallocated only when its size changes. Setting prerend while
            // calling paintComponent lets painting tell a pre-render into scrb apart from an
            // on-screen paint.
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
        // A stored scroll position wins over the auto-scroll to the current image, and it is used
        // only once.
        if (storedPosition != null) {
            m_ImagePanelScroll.getViewport().setViewPosition(storedPosition);
            storedPosition = null;
        }
        inSetMode = false;
    }

}
