package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Locale;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.types.RxProperties;
import sellemex.tools.ImageView;

public class ImageControl
    extends JPanel
    implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

    protected ImageView         m_ImageView;
    //To support stacked images
    private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
    protected ImagePanel        m_ImagePanel;
    protected TitlePanel        m_TitlePanel;
    private JPanel              m_AnnotationPanel;
    private JPanel m_ToolBarPanel;
    private JToolBar            m_ToolBar;

    private int m_IpToolBarHeight;
    private JButton             m_ButtonShowIpToolBar;

    // Image overview variables
    public  OverviewDlg         m_OverviewDlg;

    public boolean              m_ShowTitlePanel;
    private int m_X;
    private int m_Y;

    // References
    public MultiImageFrame        m_Parent;
    private ImgListener m_CurrentListener; // Current mouse listener
    private MagnifierListener     m_MagnListener; // Mouse listener in magnification mode
    private int                   m_SubImgSize         = 10; // Size of the subimage to magnify

    private int                   m_MaginifierMode     = 0;

    private static Cursor         m_HandCursor         = ResImg.getCursor("c_hand.gif");

    private boolean               m_ZoomFactorChanged;

    private JScrollBar            m_StackScrollBar;

    // Index in the stack
    private int                   m_StackIndex         = -1;

    private static final Color    TITLE_BACKGROUND_COLOR = UITools.DEFAULT_BACKGROUND_COLOR;

    public boolean                SMILEDESIGN;

    Color m_BorderColorBrighter = Color.LIGHT_GRAY;
    Color m_BorderColorDimmer = Color.DARK_GRAY;

    protected final class PanListener
        extends ImgListener {
        private final Point m_ScrollAnchor = new Point(0, 0);
        boolean adjustContrast = false;

        public PanListener() {
        }

        @Override
        public void mousePressed(final MouseEvent e_) {
            if (m_ImageView != null) {
                m_ImagePanel.setCursor(m_HandCursor);

                this.m_ScrollAnchor.x = e_.getX();
                this.m_ScrollAnchor.y = e_.getY();

                m_ImageView.startScroll();
            }
            adjustContrast = false;
        }

        @Override
        public void mouseReleased(final MouseEvent e_) {
            m_ImagePanel.setCursor(null);

            // The popup is suppressed after a right or middle drag, because that drag adjusted
            // contrast instead of asking for a menu.
            if (e_.isPopupTrigger() && !adjustContrast) {
                if (m_Parent.m_ImgOverviewListener != null) {
                    final Point screenLocation = e_.getComponent().getLocationOnScreen();
                    m_Parent.m_ImgOverviewListener.imageRightClicked(m_ImageView
                        .getViewImage(), e_.getX() + screenLocation.x, e_.getY() + screenLocation.y);
                }
                ImageControl.this.showPopup(e_.getX(), e_.getY());
            }
            adjustContrast = false;
        }

        @Override
        public void mouseDragged(final MouseEvent e_) {
            if (SwingUtilities.isLeftMouseButton(e_) && (m_ImageView != null)) {
                // Scrolling is done relative to the previous drag position, and the anchor is then
                // moved to that position, so each event applies only its own delta.
                final int x = e_.getX() - this.m_ScrollAnchor.x, y = e_.getY() - this.m_ScrollAnchor.y;

                m_ImageView.scroll(x, y);
                repaintFrame(false);
                if (m_OverviewDlg != null) {
                    m_OverviewDlg.getInnerPanel().repaint();
                }

                this.m_ScrollAnchor.x = e_.getX();
                this.m_ScrollAnchor.y = e_.getY();
            } if ((SwingUtilities.isMiddleMouseButton(e_) || SwingUtilities.isRightMouseButton(e_)) && (m_ImageView != null)) {
                final int x = e_.getX() - this.m_ScrollAnchor.x, y = e_.getY() - this.m_ScrollAnchor.y;
                m_Parent.adjustContrast(x, y);
                this.m_ScrollAnchor.x = e_.getX();
                this.m_ScrollAnchor.y = e_.getY();
                adjustContrast = true;
            }
        }

        @Override
        public void mouseClicked(final MouseEvent e_) {
            if (e_.isPopupTrigger()) {
                ImageControl.this.showPopup(e_.getX(), e_.getY());
            }
            if (m_ImageView != null) {
                // Clicking an unselected view deselects every sibling view in the parent frame,
                // then selects this one, which keeps at most one view selected.
                if (!m_ImageView.isSelected()) {
                    // Deselect all image views of the parent
                    if (m_Parent != null) {
                        for (ImageControl ctrl : m_Parent.m_ImageControls) {
                            if (ctrl.getImageView() != null) {
                                ctrl.getImageView().setSelected(false);
                                ctrl.setBorder();
                                ctrl.repaint();
                            }
                        }
                    }

                    // Select this image view
                    if ((m_ImageView != null) && !m_ImageView.isSelected()) {
                        m_ImageView.setSelected(true);
                        ImageControl.this.setBorder();
                        ImageControl.this.repaint();
                    }
                    // This dereferences m_Parent without the null guard used just above.
                    m_Parent.setSelectedCtrl(ImageControl.this);

                }
            }
        }

    }

    private final class StackMouseWheelListener
    implements MouseWheelListener {

        @Override
        public void mouseWheelMoved(MouseWheelEvent e_) {
            if (m_StackScrollBar != null && m_StackScrollBar.isEnabled()) {
                int value = m_StackScrollBar.getValue();
                // One wheel event moves the stack by one step whatever the rotation amount. The
                // scroll bar's setValue clamps the value to its range.
                value += e_.getWheelRotation() > 0 ? 1 : -1;

                m_StackScrollBar.setValue(value);
            }
        }
    }

    protected final class ZoomMouseWheelListener
        implements MouseWheelListener {

        public ZoomMouseWheelListener() {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e_) {
            if (e_.isShiftDown()) {
                if (m_StackScrollBar != null && m_StackScrollBar.isEnabled()) {
                    int value = m_StackScrollBar.getValue();
                    value += e_.getWheelRotation() > 0 ? 1 : -1;

                    m_StackScrollBar.setValue(value);
                }
            } else {
                // Wheel down zooms with quality 2 and wheel up with quality 1. The left-click
                // zoom-in and zoom-out listeners use the same pairing.
                int quality = (e_.getWheelRotation() > 0) ? 2 : 1;

                if (m_ImageView != null) {
                    if (m_ImageView.zoom(e_.getX(), e_.getY(), quality)) {
                        // The view has changed: repaint the frame and the overview
                        if(SMILEDESIGN && FadeBoxPanel.m_BlackMode){
                          // No repaint in black mode of the smile design
                            } else {
                              repaintFrame();
                              updateOverview();
                            }
                        m_ZoomFactorChanged = true;
                    }
                }
            }
        }
    }

    private final class ZoomOutListener
        extends ImgListener {
        @Override
        public void mouseClicked(final MouseEvent e_) {
            if (m_ImageView != null) {
                int quality = SwingUtilities.isLeftMouseButton(e_) ? 2 : 1;

                if (m_ImageView.zoom(e_.getX(), e_.getY(), quality)) {
                    // The view has changed: repaint the frame and the overview
                    repaintFrame();
                    updateOverview();
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    private final class ZoomInListener
        extends ImgListener {
        @Override
        public void mouseClicked(final MouseEvent e_) {
            if (m_ImageView != null) {
                int quality = SwingUtilities.isLeftMouseButton(e_) ? 1 : 2;

                if (m_ImageView.zoom(e_.getX(), e_.getY(), quality)) {
                    // The view has changed: repaint the frame and the overview
                    repaintFrame();
                    updateOverview();
                    m_ZoomFactorChanged = true;
                }
            }
        }
    }

    private class ImageCtrlAdapter extends ComponentAdapter {
        @Override
        public void componentResized(ComponentEvent e_) {
            // The button that shows the image-processing toolbar is enabled only when the control
            // is shorter than the toolbar's height.
            if (m_IpToolBarHeight > 0 && m_ButtonShowIpToolBar != null) {
                int h = getHeight();
                m_ButtonShowIpToolBar.setEnabled(h < m_IpToolBarHeight);
            }
            // Any pending adjustment is accepted before the contents are resized and repainted,
            // and the overview is moved last.
            acceptAdjustment();
            resizeContents();
            repaintFrame();
        
            frameMoved();
        }
        
        @Override
        public void componentMoved(ComponentEvent e_) {
            frameMoved();
        }
    }

    /****************** begin of protected class TitlePanel ******************/

    /**
     * Title panel that contains the toolbar and the title
     */
    protected class TitlePanel
        extends JPanel {
        private static final String MIRRORED_TAG = "  <=> ";
        private String              m_Label;
        private String              m_LabelZoom;
        private String              m_Title;
        private String              m_Eval;
        private String              m_Comment;
        private boolean             m_Mirrored = false;

        /** If image is part of a stack this holds its position in the stack (current + / + stack size) */
        private String              m_StackPosition;

        /** Prefix label shown for smart pan images */
        private String              m_SmartPanStr = "SmartPan";

        /** Indicates whether current image is a smart pan image */
        private boolean             m_IsSmartPan;

        /** Prefix of the title bar: the smart pan label and/or the stack position. */
        private String              m_Prefix;

        /**
         * Creates an instance of TitlePanel
         */
        private TitlePanel() {
            create_GUI();
        }

        public void setStackImageTitle(String smartPanStr_) {
            m_SmartPanStr = smartPanStr_;
        }
        
        /**
         * Set smart pan flag
         * @param isStack_ If <code>true</code> set smart pan (stack image) flag.
         */
        private void setIsSmartPan(boolean isStack_) {
            m_IsSmartPan = isStack_;
            makeTitle();
        }

        /**
         * Unassign stack position string
         */
        private void resetStackPositionStr() {
            m_StackPosition = null;
            makeTitle();
        }

        /**
         * Set stack position in the stacked images array
         * @param posIdx position of the image in the stacked images array
         * @param stackSize size of the stacked images array
         */
        private void setStackPosition(int posIdx, int stackSize) {
            m_StackPosition = Integer.toString(posIdx) + "/" + Integer.toString(stackSize);
            makeTitle();
        }

        private void setZoomFactor(final double zoom_) {
            if (m_ImageView != null) {
                final int percentage = (int) (zoom_ * 100);

                // Zoom levels below 100% are shown with one decimal, except for 50% and 25%, which
                // are shown as whole numbers. For example, a zoom of 0.333 gives "33.3%", while
                // 0.5 gives "50%" and 2.0 gives "200%".
                if (percentage < 100 && percentage != 50 && percentage != 25) {
                    m_LabelZoom = String.format(Locale.US, "%.1f%%", zoom_ * 100);
                } else {
                    m_LabelZoom = String.format(Locale.US, "%.0f%%", zoom_ * 100);
                }
            } else {
                m_LabelZoom = null;
            }
            makeTitle();
        }

        private void setImageTitle(final String label_, final String eval_, final String comment_,
            final boolean isMirrored_) {
            m_Label = label_;
            m_Mirrored = isMirrored_;
            // A null evaluation or comment becomes an empty string, so "null" never appears in the
            // title.
            if (eval_ != null) {
                m_Eval = eval_;
            } else {
                m_Eval = "";
            }
            if (comment_ != null) {
                m_Comment = comment_;
            } else {
                m_Comment = "";
            }

            makeTitle();
        }

        private void makeTitle() {
            // A title is built only once both a label and a zoom label exist. Otherwise the title
            // is null and nothing is drawn. The prefix is made from the smart pan label, if any,
            // followed by the stack position, for example "SmartPan 3/5  ".
            if ((m_Label != null) && (m_LabelZoom != null)) {
                final String mirrorStr = m_Mirrored ? MIRRORED_TAG : " ";
                m_Title = m_Label + "   " + m_LabelZoom + " " + mirrorStr + m_Eval + " " + m_Comment;
                m_Prefix = null;

                if (m_StackPosition != null) {
                    m_Prefix = m_StackPosition + "  ";
                }
                if (m_IsSmartPan && m_SmartPanStr != null) {
                    if (m_Prefix != null) {
                        m_Prefix = m_SmartPanStr + " " + m_Prefix;
                    } else {
                        m_Prefix = m_SmartPanStr + " ";
                    }
                }

                if (m_Prefix != null) {
                    m_Title = m_Prefix + m_Title;
                }
            } else {
                m_Title = null;
            }
        }

        private void create_GUI() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setAlignmentX(JPanel.LEFT_ALIGNMENT);
            setAlignmentY(JPanel.TOP_ALIGNMENT);

            add(Box.createHorizontalGlue());

            // The toolbar is created lazily here if it does not exist yet, because it must be in
            // place before it is added to this panel.
            if (m_ToolBar == null) {
                createToolbarPanel();
            }

            add(m_ToolBar);

            m_ToolBar.setOpaque(false);
            
            if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                setBackground(Color.BLACK);
                setOpaque(false);                
            } else {
                setBackground(TITLE_BACKGROUND_COLOR);
            }

            // Black mode forces the panel to be transparent whatever the new-look setting says, so
            // the image painted behind it can show.
            if(FadeBoxPanel.m_BlackMode){
                setOpaque(false);
            }
        }

        @Override
        public void paintComponent(final Graphics g_) {
            // In black mode the panel paints part of the image behind itself, either the blurred
            // copy at a fixed offset that depends on small-Y mode, or the screen image shifted
            // down by the panel height, so the title bar looks see-through.
            if(FadeBoxPanel.m_BlackMode && m_ImageView != null && m_ImageView.getScreenImage()!= null){
             int x_offset = m_ImageView.getOffset().x;
             int y_offset = m_ImageView.getOffset().y;
            if(m_ImageView.getBlurredImage()!= null){
                int height_blur;
              if(UITools.isInSmallYMode()){
                 height_blur = -43;
                 } else {
                  height_blur = -63;
                 }
                g_.drawImage(m_ImageView.getBlurredImage(), -10, height_blur, null); 
                } else {
                  g_.drawImage(m_ImageView.getScreenImage(), x_offset, y_offset + this.getHeight(), null); 
                } 
              }
            super.paintComponent(g_);

            final int width = getWidth();
            final int height = getHeight();

            final Graphics2D g2 = (Graphics2D) g_;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Color col1 = m_BorderColorBrighter;
            Color trans = Color.GRAY;

            Color col2 = m_BorderColorDimmer;

            // This reads m_ImageView without a null check, so the title panel must only be painted
            // while an image view is assigned.
            if( m_ImageView.isSelected() ) {
                Color start = LAFConstants.BACKGROUND;
                Color end = LAFConstants.DARK_BLUE;
                // When selected, the gradient uses a single color: the per-channel average of the
                // background and dark blue, so both ends of the gradient match.
                col1 = new Color((start.getRed() + end.getRed()) / 2, (start.getGreen() + end.getGreen()) / 2,
                    (start.getBlue() + end.getBlue()) / 2);
                col2 = col1;
            }

            final GradientPaint gp = new GradientPaint(0, 0, col1, width, 0, col2);

            if(FadeBoxPanel.m_BlackMode){
                Composite comp = g2.getComposite();
                // The gradient is drawn at 50% alpha so the image drawn underneath shows through.
                // The composite and paint are restored afterwards so super and later painting are
                // not affected.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                Paint paint = g2.getPaint();
                g2.setPaint(gp);
                g2.fillRect(0, 0, width, height);
                g2.setPaint(paint);
                g2.setComposite(comp);
                                
            } else if(RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
            {
                Shape shape = g2.getClip();

                RoundRectangle2D.Float roundRect = new RoundRectangle2D.Float(1.0f, 1.0f, width-2, 100.f, 16.0f, 16.0f);
                Rectangle2D.Float rect = new Rectangle2D.Float(0.0f, 0.0f, width, height);
                // The fill is clipped to the rounded rectangle only when the current clip covers
                // the whole panel. A partial repaint fills the plain rectangle instead, so the
                // panel's own clip is never widened. The rounded rectangle's height of 100 only
                // has to exceed the panel height, because the clip also crops the fill to the
                // panel.
                if (shape != null && shape.contains(rect))
                {                    
                    g2.setClip(roundRect);
                    Composite comp = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                    Paint paint = g2.getPaint();
                    g2.setPaint(gp);
                    g2.fillRect(0, 0, width, height);
                    g2.setPaint(paint);
                    g2.setClip(shape);
                    g2.setComposite(comp);
                } else
                {
                    Composite comp = g2.getComposite();
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                    Paint paint = g2.getPaint();
                    g2.setPaint(gp);
                    g2.fillRect(0, 0, width, height);
                    g2.setPaint(paint);
                    g2.setComposite(comp);
                }
            }

            if (m_ImageView.isSelected()) {
                g2.setColor(Color.WHITE);
            } else {
                if ((m_ImageView.getCImage() != null) && m_ImageView.getCImage().isReadOnly()) {
                    g2.setColor(Color.GRAY);
                } else {
                    g2.setColor(Color.BLACK);
                }
            }

            if( !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) {
                g2.setColor( Color.WHITE );
            }

            final Rectangle bounds = getBounds();

            if (m_Title != null) {
                g_.setFont(RomexisLookAndFeel.getFont());

                final FontMetrics metrics = g_.getFontMetrics();
                String str = new String(m_Title);
                final int strWidth = metrics.stringWidth(str);

                final int panelWidth = getWidth();

                // The 4 pixels added here are spacing beyond the toolbar's preferred width.
                // Without a toolbar panel, only these 4 pixels are reserved.
                int widthToolBarPanel = (m_ToolBarPanel != null) ? (m_ToolBarPanel.getPreferredSize().width + 4) : 4;
                int widthAnnotationPanel = (m_AnnotationPanel.isVisible()) ? m_AnnotationPanel.getPreferredSize().width : 0;

                // Shorten the title until it fits beside the toolbar and annotation panels
                if ((strWidth + widthToolBarPanel + widthAnnotationPanel + 4) > panelWidth) {
                    // Remove one character at a time until the title fits beside the toolbar and
                    // annotation panels plus 4 pixels of margin. If only one character is left,
                    // the loop stops and nothing is drawn. This return also skips drawing the
                    // prefix.
                    int sLen = 2;
                    do {
                        sLen = str.length();
                        str = str.substring(0, sLen - 1);
                    } while ((metrics.stringWidth(str) + widthToolBarPanel + widthAnnotationPanel + 4) >= panelWidth && sLen > 1);

                    if (sLen <= 1) {
                        return;
                    }
                }

                final int hDelta = metrics.getHeight();
                int vertXPos = (bounds.height - hDelta) / 2;

                if (vertXPos < 0) {
                    vertXPos = 0;
                }
                    ((Graphics2D) g_).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel
                        .getTextAntialias());

                    g_.drawString(str, 4, bounds.height - vertXPos - 4);
                    if (m_Prefix != null) { // Draw the prefix over the title in white
                        Color oldColor = g_.getColor();

                        g_.setColor(Color.WHITE);

                        // The prefix is already part of m_Title. Drawing it again at the same
                        // origin in white makes it stand out from the rest of the title, which
                        // uses the selection or read-only color.
                        g_.drawString(m_Prefix, 4, bounds.height - vertXPos - 4);

                        g_.setColor(oldColor);
                    }
                }
            }
        }
        /** ****************** end of protected class TitlePanel ****************** */

        /** ************* begin of protected class ImagePanel ****************** */
        protected class ImagePanel
            extends JPanel {
            @Override
            public void paintComponent(final Graphics graphics_) {
                super.paintComponent(graphics_);

                final Rectangle bounds = getBounds();

                if(SMILEDESIGN){
                  graphics_.setColor(Color.DARK_GRAY);
                  // In black mode the fill is extended 24 pixels upward and drawn at half alpha,
                  // so the band behind the title panel is tinted as well.
                  if(FadeBoxPanel.m_BlackMode){
                      Composite comp = ((Graphics2D)graphics_).getComposite();
                      ((Graphics2D)graphics_).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
                      graphics_.fillRect(bounds.x, bounds.y-24, bounds.width, bounds.height+24);
                      ((Graphics2D)graphics_).setComposite(comp);                      
                      } else  {
                      graphics_.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                      }
                }

                if (m_ImageView != null) {
                    // The image is painted on a copy of the graphics context so its changes do not
                    // leak into the painting that follows.
                    Graphics myGraphics = graphics_.create();

                    m_ImageView.paintImage((Graphics2D) myGraphics, null, true);

                    // Paint the magnifier path
                    if ((m_CurrentListener == m_MagnListener) && (ImageControl.this.m_X > 0) && (ImageControl.this.m_Y > 0)) {
                        m_ImageView.paintMagnifiedSubImage(myGraphics, ImageControl.this.m_X, ImageControl.this.m_Y,
                            m_SubImgSize, m_MaginifierMode);
                    }
                  }

                if (m_ZoomFactorChanged) {
                    double zoom = 0;

                    if (m_ImageView != null) {
                        zoom = m_ImageView.getZoomFactor();
                    }
                    if (m_ShowTitlePanel) {
                        m_TitlePanel.setZoomFactor(zoom);
                    }
                }
                m_ZoomFactorChanged = false;

                if ((m_ImageViewStack != null) && m_ShowTitlePanel) {
                    if (m_ImageViewStack.size() > 1) {
                        // Info about index of image sub displayed.
                        if (m_ImageView.getViewImage().getCImage().isResliceStackImage()) {
                            // The stack index starts at -1 and may lie outside the stack, so it is
                            // clamped to 0..size-1 before it is shown. For example, with an index
                            // of -1 and a stack of 5, the value used is 0.
                            int stackIdx = Math.min(Math.max(m_StackIndex, 0), m_ImageViewStack.size() - 1); // avoid negative numbers

                            m_TitlePanel.setStackPosition(stackIdx + 1, m_ImageViewStack.size());
                        } else {
                            int stackIdx = Math.min(Math.max(m_StackIndex, 0), m_ImageViewStack.size() - 1); // avoid negative numbers
                            // Non-reslice stacks are numbered from the end, so index 0 of 5 shows
                            // as "5/5" and index 4 as "1/5". Reslice stacks count up from the
                            // front instead: index 0 shows as "1/5".
                            m_TitlePanel.setStackPosition(m_ImageViewStack.size() - stackIdx, m_ImageViewStack
                                .size()); // other stacks are counted from the end
                        }
                    } else {
                        // No stack: no number
                        m_TitlePanel.resetStackPositionStr();
                    }

                    if (m_ImageView != null && m_ImageView.getViewImage() != null) {
                        m_TitlePanel.setIsSmartPan(m_ImageView.getViewImage().getCImage().isSmartPanImage());
                    }
                }

                if(SMILEDESIGN){
                       paintControls((Graphics2D) graphics_, bounds);
                }
            }
        }

}
