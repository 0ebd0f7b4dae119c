package belsatec.ui;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import ralradex.types.RxProperties;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {
    protected ImageView m_ImageView;         // image + annotations
    protected ImagePanel m_ImagePanel;
    private JPanel m_AnnotationPanel;
    private CAnnotation m_AnnotationSelection;
    private AdjustmentDlg m_AdjustmentDlg;
    public OverviewDlg m_OverviewDlg;
    public ImageOpHistoryDlg m_ImageOpHistoryDlg;
    public MultiImageFrame m_Parent;

    protected Frame m_ParentFrame;

    private ImgListener m_CurrentListener;
    private PanListener m_PanListener;
    private FlashlightListener m_FlashListener;
    private int m_SubImgSize = 10;//sub image size for flashlight
    private AnnotationListener m_AnnotationListener;
    private AdjustmentListener m_AdjustmentListener;
    private CephFilterListener m_CephFilterListener;

    private UndoController m_UndoController;

    private ZoomMouseWheelListener m_ZoomMouseWheelListener;
    private FlashMouseWheelListener m_FlashMouseWheelListener;
    private StackMouseWheelListener m_StackMouseWheelListener;

    private FlashlightSettings m_FlashSettings;

    private BufferedImage m_FlashBufferBig;
    private static Cursor m_MagnifierCursor;
    private static Cursor m_AdjustmentCursor;
    private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");
    
    private boolean m_ZoomFactorChanged;
    protected boolean m_AllowIPoperations = true;
    protected boolean m_RefreshMainFrame = false;

    private JScrollBar m_StackScrollBar;

    public boolean SMILEDESIGN;

    /**
     * Wheel handler active only in flashlight modes. It resizes the magnified square rather than
     * zooming.
     */
    private final class FlashMouseWheelListener implements MouseWheelListener {
        public void mouseWheelMoved(MouseWheelEvent e) {
            int minWH = Math.max(0, Math.min(
                    ImageControl.this.getWidth(),
                    ImageControl.this.getHeight()));
            // if minWH <= 80, resizing does not work because of minimum size 80x80
            ImageControl.this.m_SubImgSize = ImageControl.this.m_SubImgSize + (e.getScrollAmount() * e.getWheelRotation()) * 5;
            // Clamped above by the smaller panel side and below by 80. The lower bound is applied
            // last, so a panel smaller than 80 px still gets an 80 px square.
            int maxSize = (int) (minWH * 1.0);
            if (ImageControl.this.m_SubImgSize >= maxSize) ImageControl.this.m_SubImgSize = maxSize;
            if (ImageControl.this.m_SubImgSize < (80)) {
                ImageControl.this.m_SubImgSize = (80);
            }
            ImageControl.this.repaintFrame(false);
            ImageControl.this.updateOverview();
        }
    }

    public void setFlashlightMode(boolean enable) {
        setDefaultMode();
        if (!enable || m_ImageView == null) {
            return;
        }
        if (m_FlashListener == null) {
            m_FlashListener = new FlashlightListener();
        }
        if (m_MagnifierCursor == null) {
            m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
        }

        Point ofs = m_ImageView.getOffset();
        int minWH = Math.max(0, Math.min(
                getWidth() - 2 * ofs.x, getHeight() - 2 * ofs.y));
        // Initial square is a third of the smaller image area side, with the image offset removed
        // on both edges. For example, a 900x600 panel with offset (30,0) gives 600/3 = 200.
        m_SubImgSize = minWH / 3;

        // setDefault is true, so setMode calls setDefaultMode a second time. The wheel listener
        // must be added after this, because setDefaultMode removes all wheel listeners.
        setMode(m_FlashListener, m_MagnifierCursor, enable, true);
        //addMouseWheelListener
        if (m_FlashMouseWheelListener == null) {
            m_FlashMouseWheelListener = new FlashMouseWheelListener();
            addMouseWheelListener(m_FlashMouseWheelListener);
        }

        calculateFlashBuffer();
    }

    public void setFlashlightSetupMode(boolean enable) {
        setDefaultMode();
        if (!enable || m_ImageView == null) {
            return;
        }
        if (m_FlashListener == null) {
            m_FlashListener = new FlashlightListener();
        }
        if (m_MagnifierCursor == null) {
            m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
        }

        Point ofs = m_ImageView.getOffset();
        int minWH = Math.max(0, Math.min(
                getWidth() - 2 * ofs.x, getHeight() - 2 * ofs.y));
        m_SubImgSize = minWH / 3;

        setMode(m_FlashListener, m_MagnifierCursor, enable, true);
        //addMouseWheelListener
        if (m_FlashMouseWheelListener == null) {
            m_FlashMouseWheelListener = new FlashMouseWheelListener();
            addMouseWheelListener(m_FlashMouseWheelListener);
        }

        BufferedImage image = m_ImageView.getDisplayImage();
        calculateFlashBuffer();
        // The display image is read before the dialog is created. The window listener is attached
        // after setVisible, so enableAdjustmentPanel runs only when this dialog is closed.
        m_AdjustmentDlg = new FlashlightSetupDlg(m_ParentFrame, null, this, image, m_FlashSettings);
        moveAdjustmentDialog(1, m_AdjustmentDlg);
        m_AdjustmentDlg.setVisible(true);
        m_Parent.disableAdjustmentPanel();
        m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                m_Parent.enableAdjustmentPanel();
            }
        });

    }


    /**
     * Builds the whole view image pre-scaled to the current zoom for the flashlight. Returns false
     * without touching the buffer when there is no view or view image.
     */
    private boolean calculateFlashBuffer() {
        if (m_ImageView == null || m_ImageView.getViewImage() == null) {
            return false;
        }
        BufferedImage imgBig = m_ImageView.getViewImage().getImage();
        double dZoomFactor = m_ImageView.getZoomFactor();
        AffineTransform transform = new AffineTransform();
        transform.setToScale(dZoomFactor, dZoomFactor);
        int optype = AffineTransformOp.TYPE_BILINEAR;
        // Nearest-neighbour is used at 1:1, where interpolation gains nothing, and at zoom 0.2 or
        // below. Bilinear is used for every other zoom factor.
        if (dZoomFactor <= 0.2 || dZoomFactor == 1) {
            optype = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
        }
        AffineTransformOp operation = new AffineTransformOp(transform, optype);
        // Scaled size is rounded to nearest. For example, a 1001 px wide image at zoom 0.5 gives
        // (int)(500.5 + 0.5) = 501.
        int bigWidth = (int) (imgBig.getWidth() * dZoomFactor + 0.5);
        int bigHeight = (int) (imgBig.getHeight() * dZoomFactor + 0.5);

        // The buffer is rebuilt only when there is none yet, the source type changed, or the
        // scaled width changed. Otherwise the filter writes into the existing buffer, so repeated
        // calls at the same zoom allocate nothing.
        if (m_FlashBufferBig == null || m_FlashBufferBig.getType() != imgBig.getType()
                || m_FlashBufferBig.getWidth() != bigWidth) {
            // A type of 0 (TYPE_CUSTOM) cannot be passed to the BufferedImage constructor, so
            // custom-typed images get a compatible image from ImageTools instead.
            if (imgBig.getType() > 0) {
                m_FlashBufferBig = new BufferedImage(bigWidth, bigHeight, imgBig.getType());
            } else {
                m_FlashBufferBig = ImageTools.createCompatibleImage(imgBig, bigWidth, bigHeight);
            }
        } //so it calculates only once

        //the buffer can be saved and reused if place is an issue
        m_FlashBufferBig = operation.filter(imgBig, m_FlashBufferBig);
        return true;
    }
    

    public void close() { //clean up settings dialog
        if (m_OverviewDlg != null) {
            m_OverviewDlg.onOK();
            m_OverviewDlg = null;
        }
    }
    
    public void setDefaultMode() {
        // The overview dialog is kept open across mode changes. Any other adjustment dialog is
        // committed if its adjustment is global and cancelled otherwise.
        if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) {
            if (m_AdjustmentDlg.isGlobalAdjustment()) {
                m_AdjustmentDlg.onOK();
            } else {
                m_AdjustmentDlg.onCancel();
            }
        }
        
        if (m_OverviewDlg != null && m_OverviewDlg.isVisible()) {
            m_OverviewDlg.refreshImage();
            m_OverviewDlg.repaint();
        }

        // The mode listener and all wheel listeners are removed before the cursor is reset. Every
        // mode starts from a panel with no mode-specific input handlers.
        removeCurrentListener();
        removeAllMouseWheelListeners();
        m_AllowIPoperations = true;
        
        m_CurrentListener = null;
        m_ImagePanel.setCursor(null);
        
        // continue optimize contrast mode if already set
        if (m_ImageView != null && m_ImageView.getViewImage() != null &&
                m_ImageView.getViewImage().isOptimizeContrast()) {
            // Optimize contrast is a persistent state, not a mode, so it is reapplied after each
            // reset.
            setOptContrastMode(true, false);          //refresh
        }

        if (m_ImageView != null) {
            // Annotation type 9 stays selected during deselection.
            m_ImageView.deselectAnnotationsWithException(9); //measure point has to be instantiated w/o selection
            m_ImageView.resetAnnotation();
            if (m_AnnotationPanel != null) {
                m_AnnotationPanel.setVisible(false);
            }
            m_AnnotationSelection = null;

            m_ImageView.removeImplantCursorShape();
            repaint();
        }

        // set zoom listener only for SMILEDESIGN
        if (SMILEDESIGN && m_ZoomMouseWheelListener == null) {
            m_ZoomMouseWheelListener = new ZoomMouseWheelListener();
            addMouseWheelListener(m_ZoomMouseWheelListener);
        }
    }

    private void removeCurrentListener() {
        if (m_CurrentListener != null) {
            m_ImagePanel.removeMouseListener(m_CurrentListener);
            m_ImagePanel.removeMouseMotionListener(m_CurrentListener);

            // Pan and annotation modes have toolbar toggle buttons, which are unselected here so
            // they do not stay pressed after their listener is gone.
            if (m_CurrentListener == m_PanListener) { //just in case
                System.out.println("ImageControl:setDefaultMode:pan mode removed as current listener");
                AbstractButton b = m_Parent.getPanModeButton();
                if (b != null) {
                    b.setSelected(false);
                }
            } else if (m_CurrentListener == m_AnnotationListener) {
                System.out.println("ImageControl:setDefaultMode:anno mode removed as current listener");
                AbstractButton b = m_Parent.getAnnoModeButton();
                if (b != null) {
                    b.setSelected(false);
                }
            }
        }
    }

    /**
     * Each field is nulled after removal, so the next mode setup creates and registers a new
     * listener instead of assuming one is attached.
     */
    private void removeAllMouseWheelListeners() {
        if (m_StackMouseWheelListener != null) {
            removeMouseWheelListener(m_StackMouseWheelListener);
            m_StackMouseWheelListener = null;
        }
        if (m_FlashMouseWheelListener != null) {
            removeMouseWheelListener(m_FlashMouseWheelListener);
            m_FlashMouseWheelListener = null;
        }
        if (m_ZoomMouseWheelListener != null) {
            removeMouseWheelListener(m_ZoomMouseWheelListener);
            m_ZoomMouseWheelListener = null;
        }
    }

    private void closeOpHistoryDlg() {
        if (m_ImageOpHistoryDlg != null && m_ImageOpHistoryDlg.isVisible()) {
            m_ImageOpHistoryDlg.close();
            m_ImageOpHistoryDlg = null;
        }
    }

    public void prevStudyImage() {
        m_Parent.maximizePrevNextCtrl(this, true);
    }

    public void nextStudyImage() {
        m_Parent.maximizePrevNextCtrl(this, false);
    }

    private void resetAfterZoom() {
        // continue adjustment if already set
        if (m_AdjustmentDlg != null && !(m_AdjustmentDlg instanceof OverviewDlg)) {
            if (m_AdjustmentDlg.isGlobalAdjustment()) {
                m_AdjustmentDlg.onOK();
            } else {
                m_AdjustmentDlg.onCancel();
            }
        }
        repaintFrame();
        // refresh overview
        updateOverview();
        // Records that the zoom changed. Open non-overview adjustment dialogs are committed or
        // cancelled first, because they were built for the old zoom.
        m_ZoomFactorChanged = true;
    }

    public void zoomToFit() {
        if (m_ImageView != null) {
            // Clears the sticky zoom-to-fit flag before fitting once, so later manual zooms are
            // not overridden.
            m_ImageView.setZoomToFit(false);//so user can change the mode
            m_ImageView.zoomToFit();
            resetAfterZoom();
        }
    }
    
    public void zoomActual() {
        if (m_ImageView != null) {
            m_ImageView.zoom(-1, -1, 3);
            resetAfterZoom();
        }
    }
    
    public void zoomOnce(int nZoomType) {
        if (m_ImageView != null) {
            // Zooms around the centre of the image panel. For example, bounds (0,0,800,600) zoom
            // around (400,300).
            Rectangle bounds = m_ImagePanel.getBounds();
            m_ImageView.zoom(
                bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, nZoomType);
            resetAfterZoom();
        }
    }
    
    public void zoomInOnce() {
        zoomOnce(1);
    }
    
    public void zoomOutOnce() {
        zoomOnce(2);
    }

    private CDecodedImage getViewImage() {

        CDecodedImage dImage = null;
        if (m_ImageView != null) {
            dImage = m_ImageView.getViewImage();
        }
        return dImage;
    }

    /**
     * Prefers the per-image attribute 20 and falls back to the image's own calibration when that
     * is negative. A negative result means uncalibrated, and the warning is shown only when
     * showMsg is set.
     */
    private double getCalibScale(CDecodedImage image, boolean showMsg) {
        // global calibration from image?
        CImage cImage = image.getCImage();
        double dScale = cImage.getDoubleAttrib(20);
        
        if (dScale < 0) {
            dScale = cImage.getCalibScale();
            if (dScale < 0 && showMsg) {
                JOptionPane.showMessageDialog (
                    this, "Warning: the image has not been calibrated for length measurements.\n" +
                    "Measurements may be inaccurate.");
            }
        }
        return dScale;
    }

    /**
     * A disabled mode clears the listener and cursor. Existing mouse listeners are scanned by
     * identity, so the same listener object is never added twice. Outside SMILEDESIGN the previous
     * listener is removed only through setDefault.
     */
    private void setMode(ImgListener newListener, Cursor cursor,
            boolean enable, boolean setDefault) {
        if (!enable) {
            newListener = null;
            cursor = null;
        }
        if (setDefault) {
            setDefaultMode();
        }
        if (SMILEDESIGN && m_CurrentListener != null) {
            m_ImagePanel.removeMouseListener(m_CurrentListener);
            m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
        }
        m_CurrentListener = newListener;
        boolean containsML = false;
        MouseListener ml[] = m_ImagePanel.getMouseListeners();
        for (MouseListener listener : ml) {
            if (listener == newListener) {
                containsML = true;
            }
        }
        if (containsML == false) { //check not to add it twice
            m_ImagePanel.addMouseListener(m_CurrentListener);
        }
        boolean containsMML = false;
        MouseMotionListener mml[] = m_ImagePanel.getMouseMotionListeners();
        for (MouseMotionListener listener : mml) {
            if (listener == newListener) {
                containsMML = true;
            }
        }
        if (containsMML == false) {
            m_ImagePanel.addMouseMotionListener(m_CurrentListener);
        }
        m_ImagePanel.setCursor(cursor);
    }

    /**
     * Expects m_AdjustmentDlg to be set already. With the new look outside SMILEDESIGN, no
     * adjustment listener is created and wheel listeners are kept. In the other case, wheel
     * listeners are removed after setMode.
     */
    public void setAdjustMode(int position, boolean useOldListener) {

        moveAdjustmentDialog(position, m_AdjustmentDlg);
        m_AdjustmentDlg.setVisible(true);
        boolean removeWheels = false;
        if (!SMILEDESIGN && RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
        } else {
            // set adjustment listener if not set already
            if (m_AdjustmentListener == null) {
                m_AdjustmentListener = new AdjustmentListener();
            }
            // must remove wheel listeners
            removeWheels = true;
        }

        if (m_AdjustmentCursor == null) {
            m_AdjustmentCursor = ResImg.getCursor("c_adjust.gif");
        }

        // With useOldListener false the listener becomes null, so setMode installs no mouse
        // handler, only the cursor.
        if (!useOldListener) {
            m_AdjustmentListener = null;
        }

        // set mode without calling default mode
        setMode(m_AdjustmentListener, m_AdjustmentCursor, true, false);
        m_Parent.disableAdjustmentPanel();

        // remove wheel listeners
        if (removeWheels) {
            removeAllMouseWheelListeners();
        }
        // A new close listener is added on each call, so a dialog reused across calls would
        // re-enable the panel once per listener.
        m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                m_Parent.enableAdjustmentPanel();
            }
        });

    }

    public void setCephAdjustMode(int position) {
        moveAdjustmentDialog(position, m_AdjustmentDlg);
        m_AdjustmentDlg.setVisible(true);
        m_Parent.disableAdjustmentPanel();
        m_AdjustmentDlg.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                m_Parent.enableAdjustmentPanel();
            }
        });
    }

    // Adjust levels:      Image|Adjustment|Adjust levels
    public void setAdjustLevelsMode(boolean enable) {
        if (m_ImageView == null) {
            return;
        }
        setDefaultMode();
        if (!enable) {
            return;
        }

        BufferedImage image = m_ImageView.getDisplayImage();
        if (image == null || m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
            return;
        }

        // Levels supports only 8 and 16 bit gray and 24 bit colour display images. Any other depth
        // gets a warning and no dialog.
        int bitDepth = ImageTools.getBitDepth(image);
        if (bitDepth != 8 &&
                bitDepth != 16 &&
                bitDepth != 24) {
            JOptionPane.showMessageDialog(this,
                    ResImg.E_UNSUPPORTED_BIT_DEPTH + ": " + String.valueOf(bitDepth),
                    ResImg.L_ADJUST_LEVELS, JOptionPane.WARNING_MESSAGE);
            return;
        }

        boolean isPseudoColor = m_ImageView.getViewImage().isPseudoColored();

        // create dialog in non-modal state
        m_AdjustmentDlg = new LevelsDlg(
                m_ParentFrame, null, this,
                m_ImageView.getViewImage().getImage(), m_ImageView,
                getActiveROI(), isPseudoColor);
        setAdjustMode(1, false);
    }

    // Image operation history  
    protected void setImageOpHistoryMode(boolean enable) {
        if (m_ImageView == null) {
            return;
        }
        if (!enable) {
            return;
        }

        CDecodedImage dImage = m_ImageView.getViewImage();
        m_ImageOpHistoryDlg = new ImageOpHistoryDlg(m_ParentFrame, dImage, m_UndoController);
        if (m_ImageOpHistoryDlg != null) {
            moveAdjustmentDialog(0, m_ImageOpHistoryDlg);
        }
        m_ImageOpHistoryDlg.setVisible(true);
    }

    // Adjust Contrast or Brightness:  
    // Image|Adjustment|Adjust contrast, brightness
    public void setAdjustContrastBrightnessMode(boolean enable, boolean isContrast) {
        if (m_ImageView == null) {
            return;
        }
        setDefaultMode();
        if (!enable) {
            return;
        }
        BufferedImage bImage = m_ImageView.getDisplayImage();
        if (bImage == null) {
            return;
        }

        // The stack scroll bar is disabled only for brightness adjustment. For contrast it stays
        // as it was.
        if (!isContrast && m_StackScrollBar != null) { //only disable brightness scroll when changing brightness
            m_StackScrollBar.setEnabled(false);
        }
        // create dialog in non-modal state
        m_AdjustmentDlg = new ContrastBrightnessDlg(
                m_ParentFrame, null, isContrast, this,
                bImage, m_ImageView, getActiveROI(), false);

        setAdjustMode(1, true);
    }

    // Adjust contrast local filter from context menu
    public void setAdjustLocalContrast(ActionEvent e) {
        if (m_ImageView == null) {
            return;
        }
        // The source bit depth decides eligibility, because the display depth changes when
        // pseudocolor is applied. Only 8 and 16 bit originals pass.
        int bpp = m_ImageView.getViewImage().getBitsPerPixel(); //does not change when color added or removed
        int depth = ImageTools.getBitDepth(m_ImageView.getDisplayImage()); //DISPLAY is changed when pseudocolor mode added
        System.out.println("BPP:" + bpp + ":DEPTH:" + depth);
        if (bpp != 8 && bpp != 16) {//original must be grayscale
            JOptionPane.showMessageDialog(this, ResImg.MSG_GRAYSCALE_ONLY,
                    ResImg.L_LOCAL_CONTRAST_FILTER, JOptionPane.WARNING_MESSAGE);
            return;
        }

        System.out.println("ImageControl:setAdjustLocalContrast:depth:" + depth);

        setDefaultMode();

        // create dialog in non-modal state
        BufferedImage pimg = m_ImageView.getViewImage().getProcessedImage();
        // A 16-bit original is copied into a new processed buffer that is stored on the view image
        // for reuse. Other depths use the display image directly, which is not stored.
        if (pimg == null) {//create from scratch
            int bits = ImageTools.getBitDepth(m_ImageView.getViewImage().getOrigImage());
            if (bits == 16) {
                pimg = ImageTools.createCompatibleImage(m_ImageView.getViewImage().getOrigImage());
                ImageTools.copyImageData(m_ImageView.getViewImage().getOrigImage(), pimg, bits);
                m_ImageView.getViewImage().setProcessedImage(pimg);//reuse this buffer
            } else {
                pimg = m_ImageView.getViewImage().getDisplayImage(false);//this pointer cannot be saved
            }
            if (pimg == null) {
                return;
            }
        }
        m_AdjustmentDlg = new LocalContrastDlg(
                m_ParentFrame, (Component) e.getSource(), this,
                pimg, m_ImageView, getActiveROI());
        setAdjustMode(1, true);
    }

    public void setAdjustPrintCrop(boolean enable, boolean autoCropButtonPressed) {
        if (m_ImageView == null) {
            return;
        }
        if (!enable) {
            setDefaultMode();
            // print crop is drawn in annotation mode only
            m_ImageView.setShowPrintCrop(false);
        } else {
            // print crop is drawn in annotation mode only
            setShowAnnotationsMode(true);
            m_ImageView.setShowPrintCrop(true);
            setDrawMode(51, enable);
        }
    }

    public void setAdjustROIs(boolean enable) {
        if (m_ImageView == null) {
            return;
        }

        if (!enable) {
            // While the main frame is refreshing, the current annotation selection is left as it
            // is.
            if (!m_RefreshMainFrame) {
                m_ImageView.deselectAnnotations();
            }
            setDefaultMode();
            // print crop is drawn in annotation mode only
            m_ImageView.setShowPrintCrop(false);
        } else {
            if (!m_RefreshMainFrame) {
                m_ImageView.deselectAnnotations();
            }
            setShowAnnotationsMode(true);
            setROIMode(enable);
        }
    }

    // Ceph filter:  Image|Adjustment|Ceph filter
    public void setCephFilterMode() {
        if (m_ImageView == null) {
            return;
        }
        // Image type 2 is the only type this filter accepts.
        if (m_ImageView.getImageType() != 2) {
            JOptionPane.showMessageDialog(this,
                    "Function is only for cephalometric images",
                    ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
            return;
        }
        ImageTools.getBitDepth(m_ImageView.getDisplayImage());
        int bpp = m_ImageView.getViewImage().getBitsPerPixel(); //does not change when color added or removed

        if (bpp != 8 && bpp != 16) {//original must be grayscale
            JOptionPane.showMessageDialog(this, ResImg.MSG_GRAYSCALE_ONLY,
                    ResImg.L_CEPH_FILTER, JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (m_CephFilterListener == null) {
            m_CephFilterListener = new CephFilterListener();//create only once
        }
        // The hand-cursor listener is installed with a full default reset before the dialog opens.
        // setCephAdjustMode then only positions and shows the dialog.
        setMode(m_CephFilterListener, m_HandCursor, true, true);
        // create dialog in non-modal state
        m_AdjustmentDlg = new CephFilterDlg(m_ParentFrame, null, this, m_ImageView);
        setCephAdjustMode(1);
    }

    // Unsharp mask:      Image|Adjustment|Unsharp mask
    public void setAdjustUnsharpMaskMode(ActionEvent e) {
        if (m_ImageView == null) {
            return;
        }
        setDefaultMode();
        BufferedImage image = m_ImageView.getDisplayImage();
        if (image == null) {
            return;
        }

        // create dialog in non-modal state
        m_AdjustmentDlg = new UnsharpMaskDlg(m_ParentFrame, (Component) e.getSource(), this, image, m_ImageView, getActiveROI());
        setAdjustMode(1, true);
    }

}
