package renvitec.ui;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;
import renvitec.tools.ImagePaintTools;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {

    private Frame m_Owner;

    private RxTextField m_XField;

    private RxTextField m_YField;

    private RxTextField m_WField;

    private RxTextField m_HField;

    private RxTextField m_BorderWField;

    private RxTextField m_BorderHField;

    private RxTextField m_BorderRField;

    private Device m_ClientWS;

    private CLocalSettings m_CLocalSettings;

    private IBaseProxy m_BaseProxy;

    private IImagingProxy m_ImagingProxy;

    private IDentalRecordServices m_DentalRecordServices;

    private IntraNavigatorState m_IntraNavigatorState;

    private IRxApplication m_App;

    private ImgOverviewPanel2 m_OverviewPopup;

    private ImgContext m_ImgContext;

    private MainImageFrame m_MainImageFrame;

    private FontSelectorPane ofont;

    private XRayModule m_Module;

    private CPatient m_CPatient;

    private CUser m_CUser;

    private AbstractButton m_ButtonShowOverview;

    private AbstractButton m_ButtonPrintSetup;

    private AbstractButton m_ButtonPrint;

    private AbstractButton m_ButtonSavePrint;

    private AbstractButton m_ButtonCrop;

    private AbstractButton m_ButtonAddTextBox;

    private AbstractButton m_ButtonAddToothgraphics;

    private AbstractButton m_ButtonAddPage;

    private AbstractButton m_ButtonNextPage;

    private AbstractButton m_ButtonPrevPage;

    private AbstractButton m_ButtonShowAnnotations;

    private AbstractButton m_ButtonShowMeasurements;

    private AbstractButton m_ButtonShowPages;

    private AbstractButton m_ButtonSave;

    private AbstractButton m_ButtonSelect;

    private AbstractButton m_ButtonDelete;

    private AbstractButton m_ButtonZoomIn;

    private AbstractButton m_ButtonZoomOut;

    private AbstractButton m_ButtonZoomToFit;

    private AbstractButton m_ButtonClose;

    private AbstractButton m_ButtonExport;

    /**
     * Page geometry is in millimetres. The defaults are an A4 page in landscape orientation with
     * 10 mm margins, and the header and footer are each one inch (25.4 mm) tall.
     */
    protected double m_PageWidth = 297.0;

    protected double m_PageHeight = 210.0;

    protected double m_TopMargin = 10.0;

    protected double m_BottomMargin = 10.0;

    protected double m_LeftMargin = 10.0;

    protected double m_RightMargin = 10.0;

    protected double m_HeaderHeight = 25.4;

    protected double m_FooterHeight = 25.4;

    protected boolean m_DICOMMode;

    protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();

    protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();

    protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();

    private void resizeHeaderAndFooter() {

        // The printable width between the side margins is split into three equal columns. For
        // example, (297 - 10 - 10) / 3 is about 92.33 mm per column.
        double hl = (m_PageWidth - m_LeftMargin - m_RightMargin) / 3;

        // Each of the six slots is optional. Missing ones are skipped, and the rest keep their
        // column.
        if (header1 != null) {
            header1.m_X = m_LeftMargin;
            header1.m_Y = m_TopMargin;
            header1.m_Width = hl;
            header1.m_Height = m_HeaderHeight;
        }

        if (header2 != null) {
            header2.m_X = m_LeftMargin + hl;
            header2.m_Y = m_TopMargin;
            header2.m_Width = hl;
            header2.m_Height = m_HeaderHeight;
        }

        if (header3 != null) {
            header3.m_X = m_LeftMargin + hl + hl;
            header3.m_Y = m_TopMargin;
            header3.m_Width = hl;
            header3.m_Height = m_HeaderHeight;
        }

        if (footer1 != null) {
            footer1.m_X = m_LeftMargin;
            // The footer sits directly above the bottom margin. With the defaults this is 210 - 10
            // - 25.4 = 174.6 mm from the top.
            footer1.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer1.m_Width = hl;
            footer1.m_Height = m_FooterHeight;
        }

        if (footer2 != null) {
            footer2.m_X = m_LeftMargin + hl;
            footer2.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer2.m_Width = hl;
            footer2.m_Height = m_FooterHeight;
        }
        if (footer3 != null) {
            footer3.m_X = m_LeftMargin + hl + hl;
            footer3.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer3.m_Width = hl;
            footer3.m_Height = m_FooterHeight;
        }
    }

    private JPanel m_ObjectPanel;

    private JLabel m_ObjectLabel;

    TextPositionSelection m_TextPositionPane;

    JLabel m_TextPositionLabel;

    JLabel m_NotCalibratedLabel;

    JPanel m_InnerProperties;

    LayoutObject m_Selected;

    JComboBox m_ScaleCombo;

    JCheckBox snapToEdges;

    JCheckBox snapToObjects;

    JCheckBox scaleWithBox;

    JPanel m_PagesPanel;

    ImageList m_PageThumbnails;

    JScrollPane m_PageScroll;

    protected EditorPane editorPane;

    protected EditorPane editorPane2;

    protected EditorPane editorPane3;

    AbstractAction posact;

    AbstractAction m_BorderAction;

    JSlider m_AlphaSlider;

    JLabel m_AlphaLabel;

    JPanel bgcolor;

    JPanel fgcolor;

    JTable m_ContentTable;

    JCheckBox m_SetForAll;

    JCheckBox m_ShowTextBox;

    ProgressMonitor m_ProgressMonitor;

    JScrollPane m_EditorScroll;

    ContentTablePanel m_ContentPanel;

    public LayoutObject header1;

    public LayoutObject header2;

    public LayoutObject header3;

    public LayoutObject footer1;

    public LayoutObject footer2;

    public LayoutObject footer3;

    // Places the images of the main frame onto the page, keeping their arrangement on screen.
    public void arrangeFrame(double screendpi, double dpi, int topSpace, int bottomSpace, boolean cropped) {
        // Arranges in three passes. The first finds one shrink ratio for all images. The second
        // places each painted image inside its on-screen slot and measures the bounding box of the
        // group. The third turns the slot positions into page millimetres and adds a LayoutObject
        // for each image to m_Layout.
        int rectangleCount = m_MainImageFrame.m_ImageControls.size();

        Dimension size = m_MainImageFrame.m_ImagePanel.getSize();
        Point p = m_MainImageFrame.m_ImagePanel.getLocationOnScreen();

        Rectangle rectangles[] = new Rectangle[rectangleCount];
        Rectangle viewshapes[] = new Rectangle[rectangleCount];

        double scale = 1.0;

        int tmpc = 0;
        // rectangles and viewshapes are filled only for controls that have a view image, and tmpc
        // counts only those. All three loops must filter and iterate in the same order, or a slot
        // will be read for the wrong image.
        for (ImageControl ic : m_MainImageFrame.m_ImageControls) {
            ImageView iv = ic.getImageView();
            CDecodedImage di = null;
            if (iv != null && (di = iv.getViewImage()) != null) {

                Point pt = new Point(ic.getLocationOnScreen());
                pt.x -= p.x;
                pt.y -= p.y;
                pt.x *= screendpi;

                Dimension is = new Dimension(ic.getSize());
                is.width *= screendpi;

                // Each slot is inset by 2 pixels on every side, so width and height shrink by 4.
                // The 4 is added back to the total size further down.
                pt.x += 2;
                pt.y += 2;
                is.width -= 4;
                is.height -= 4;

                rectangles[tmpc++] = new Rectangle(pt.x, pt.y, is.width, is.height);

                BufferedImage sourceImage = null;
                if (cropped) {
                    sourceImage = di.getCropImage(false);
                } else {
                    sourceImage = di.getDisplayImage(false);
                }

                double w = sourceImage.getWidth();
                double h = sourceImage.getHeight();
                double factor = -1;

                // When the image's pixel size is below dpi, the image is shrunk by pixelsize/dpi
                // before fitting, and the result is truncated to whole pixels. The shrink is
                // skipped when the factor is 0.001 or less.
                if (dpi > 0) {
                    double dpisize = di.getCImage().getPixelSize_mm();

                    if (dpisize > 0 && dpisize < dpi) {
                        factor = (double) dpisize / (double) dpi;
                        if (factor > 0.001) {
                            w = (int) (w * factor);
                            h = (int) (h * factor);
                        }
                    }
                }

                // This is the ratio that fits the image inside its slot. A zero or negative ratio,
                // for example from a slot narrower than the 4-pixel inset, is ignored.
                double tempscale = Math.min((double) is.width / (double) w, (double) is.height / (double) h);

                // scale starts at 1.0 and is only lowered, so it ends as the smallest fit ratio of
                // all images and never goes above 1.
                if (tempscale > 0 && tempscale < scale) {
                    scale = tempscale;
                }
            }
        }

        // Inverting the ratio gives an enlargement of 1 or more. The slot rectangles are
        // multiplied by it below.
        scale = 1.0 / scale;

        // Slot positions at 4095 or beyond never lower these minimums.
        int min_x = 4095;
        int min_y = 4095;

        int max_x = 0;
        int max_y = 0;

        tmpc = 0;
        for (ImageControl ic : m_MainImageFrame.m_ImageControls) {
            ImageView iv = ic.getImageView();
            CDecodedImage di = null;
            if (iv != null && (di = iv.getViewImage()) != null) {

                Rectangle r = rectangles[tmpc];

                r.x *= scale;
                r.y *= scale;
                r.width *= scale;
                r.height *= scale;

                int mx = iv.getAlignmentX();
                int my = iv.getAlignmentY();

                boolean ann = iv.getShowAnnotationsMode();
                boolean mes = iv.getShowMeasurementsMode();

                ImageView dv = new ImageView(di);

                dv.setShowAnnotationsMode(iv.getShowAnnotationsMode());
                dv.setShowMeasurementsMode(iv.getShowMeasurementsMode());

                dv.updateImplants((iv.getImplants()));

                BufferedImage imgx = ImagePaintTools.getPaintedImage(di, dv, dpi, 12, false, cropped, !m_DICOMMode, false);

                int w = imgx.getWidth();
                int h = imgx.getHeight();

                viewshapes[tmpc] = new Rectangle(0, 0, w, h);

                tmpc++;

                int mmx = 0;
                int mmy = 0;

                // alignment 1 keeps the image at the start, 2 at the end, anything else centers it
                if (r.width > w) {
                    if (mx == 1) {
                        mmx = 0;
                    } else if (mx == 2) {
                        mmx = r.width - w;
                    } else {
                        mmx = (r.width - w) / 2;
                    }
                }

                if (r.height > h) {
                    if (my == 1) {
                        mmy = 0;
                    } else if (my == 2) {
                        mmy = r.height - h;
                    } else {
                        mmy = (r.height - h) / 2;
                    }
                }

                r.x += mmx;
                r.y += mmy;

                if (r.x < min_x) {
                    min_x = r.x;
                }

                if (r.y < min_y) {
                    min_y = r.y;
                }

                int ix = r.x + imgx.getWidth();
                int iy = r.y + imgx.getHeight();

                if (ix > max_x) {
                    max_x = ix;
                }

                if (iy > max_y) {
                    max_y = iy;
                }
            }
        }

        int w = (int) (((double) size.width * screendpi) * scale);
        int h = (int) (((double) size.height) * scale);

        // These steps reduce to w = max_x - min_x and h = max_y - min_y, the extent of the images
        // alone. For example, max_x 900 and min_x 100 give w = 800.
        int max_dx = w - (max_x - min_x);
        int max_dy = h - (max_y - min_y);

        max_x = w - max_dx;
        max_y = h - max_dy;

        w = max_x;
        h = max_y;

        w += 4;
        // The vertical total also reserves topSpace and bottomSpace around the images.
        h += topSpace + bottomSpace + 4;

        double _sc1 = (m_PageWidth - m_LeftMargin - m_RightMargin) / w;
        double _sc2 = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight) / h;

        // The group is sized with the largest pixel size in the frame. _sc is the single factor
        // that fits the whole group, in millimetres, into the page area left after margins, header
        // and footer.
        double _scp = m_MainImageFrame.getMaxPixelSize_mm();

        double _sc = Math.min((m_PageWidth - m_LeftMargin - m_RightMargin) / ((double) w * _scp), (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)
                / (h * _scp));

        // Half of the leftover space on each axis centers the group. For example, a usable width
        // of 297 - 10 - 10 = 277 mm with a group 200 mm wide gives 38.5 mm on each side.
        double _x_rest = (m_PageWidth - m_LeftMargin - m_RightMargin - w * _scp * _sc) / 2.0;
        double _y_rest = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight - h * _scp * _sc) / 2.0;

        tmpc = 0;
        for (ImageControl ic : m_MainImageFrame.m_ImageControls) {
            ImageView iv = ic.getImageView();
            if (iv != null && iv.getViewImage() != null) {
                Rectangle r = rectangles[tmpc];

                // Shifting by the minimums makes the group's bounding box start at 0. topSpace
                // then pushes every image down below the reserved top space.
                r.x -= min_x;
                r.y -= min_y;

                r.y += topSpace;

                Rectangle v = viewshapes[tmpc];
                tmpc++;

                LayoutObject lo = new LayoutObject(iv.getViewImage(), this);
                m_Layout.add(lo);

                double W = v.getWidth() * _scp * _sc;
                double H = v.getHeight() * _scp * _sc;
                double _ww = w;

                Rectangle rv = null;
                if (cropped) {
                    // With cropping, the image's own crop rectangle is kept and marked as
                    // existing. Without cropping, the crop covers the whole painted view.
                    rv = lo.m_Image.getCropRectangle();
                    lo.m_ExistingCrop = true;
                } else {
                    rv = new Rectangle(0, 0, v.width, v.height);
                }

                lo.m_CropRec = new Rectangle2D.Double(rv.x, rv.y, rv.width, rv.height);

                double _rw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth();
                double _rh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight();

                lo.m_X = m_LeftMargin + _scp * r.x * _sc + _x_rest;
                lo.m_Y = _scp * r.y * _sc + m_TopMargin + m_HeaderHeight + _y_rest;

                double _scx = W / _rw;
                double _scy = H / _rh;

                // The larger of the two axis ratios is used, so the crop covers the target box on
                // both axes. On the other axis it may overshoot the box.
                lo.m_Scale = Math.max(_scx, _scy);

                // The final box size is the crop size in millimetres times the chosen scale, not W
                // and H.
                double _nw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth() * lo.m_Scale;
                double _nh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight() * lo.m_Scale;

                lo.m_Width = _nw;
                lo.m_Height = _nh;

                lo.m_ShowAnnotations = ic.getImageView().getShowAnnotationsMode();
                lo.m_ShowMeasurements = ic.getImageView().getShowMeasurementsMode();
            }
        }
    }

    Thread thumbUpdater;

    Thread updateWaiter;

    LinkedList<LayoutObject> lastlist;

    @Override
    public void onCancel() {

        // Both background threads are interrupted before clear() nulls the fields they may read.
        if (thumbUpdater != null) {
            thumbUpdater.interrupt();
        }

        if (updateWaiter != null) {
            updateWaiter.interrupt();
        }

        clear();

        dispose();
    }

    @Override
    public void onOK() {

        // This is the same shutdown as onCancel. The dialog produces no result of its own on OK.
        if (thumbUpdater != null) {
            thumbUpdater.interrupt();
        }

        if (updateWaiter != null) {
            updateWaiter.interrupt();
        }

        clear();

        dispose();
    }

    /**
     * Releases the pixel data of every listed image and drops references to panels, controls and
     * services, so the disposed dialog holds none of them. Any other holder of the same
     * CDecodedImage objects will see the image gone. After this runs m_Layout and m_MainImageFrame
     * are null, so arrangeFrame must not be called again.
     */
    private void clear() {

        for (CDecodedImage di : m_Images) {
            di.setImage(null);
        }

        // The selected object's image is detached before the selection itself is dropped.
        if (m_Selected != null) {
            m_Selected.m_Image = null;
        }

        // The content panel's table, selection and model are cut before the panel reference is
        // cleared.
        if (m_ContentPanel != null) {
            m_ContentPanel.m_ContentTable = null;
            m_ContentPanel.m_Selected = null;
            m_ContentPanel.m_TableModel = null;
        }

        lastlist = null;
        m_OverviewPopup = null;
        m_ImgContext = null;
        m_MainImageFrame = null;

        m_IntraNavigatorState = null;
        m_DentalRecordServices = null;
        m_Layout = null;
        m_Layouts = null;
        m_Selected = null;
        m_ContentPanel = null;
        m_ContentTable = null;
        m_InnerProperties = null;
        m_ShowTextBox = null;
        m_SetForAll = null;
        m_ProgressMonitor = null;
        m_ObjectPanel = null;
        m_ObjectLabel = null;
        m_TextPositionPane = null;
        m_TextPositionLabel = null;
        m_NotCalibratedLabel = null;
        m_InnerProperties = null;
        m_Selected = null;
        m_ScaleCombo = null;
        snapToEdges = null;
        snapToObjects = null;
        scaleWithBox = null;
        m_PagesPanel = null;
        m_PageThumbnails = null;
        m_PageScroll = null;
        editorPane = null;
        editorPane2 = null;
        editorPane3 = null;
        posact = null;
        m_BorderAction = null;
        m_AlphaSlider = null;
        m_AlphaLabel = null;
        bgcolor = null;
        fgcolor = null;
        m_ContentTable = null;
        m_SetForAll = null;
        m_ShowTextBox = null;
        m_ProgressMonitor = null;
        m_EditorScroll = null;
        m_ContentPanel = null;

        m_Owner = null;
        m_XField = null;
        m_YField = null;
        m_WField = null;
        m_HField = null;
        m_BorderWField = null;
        m_BorderHField = null;
        m_BorderRField = null;
        m_ClientWS = null;
        m_CLocalSettings = null;
        m_BaseProxy = null;
        m_ImagingProxy = null;
        m_DentalRecordServices = null;
        m_IntraNavigatorState = null;
        m_App = null;
        m_OverviewPopup = null;
        m_ImgContext = null;
        m_MainImageFrame = null;
        ofont = null;
        m_Module = null;
        m_CPatient = null;
        m_CUser = null;
        m_ButtonShowOverview = null;
        m_ButtonPrintSetup = null;
        m_ButtonPrint = null;
        m_ButtonSavePrint = null;
        m_ButtonCrop = null;
        m_ButtonAddTextBox = null;
        m_ButtonAddToothgraphics = null;
        m_ButtonAddPage = null;
        m_ButtonNextPage = null;
        m_ButtonPrevPage = null;
        m_ButtonShowAnnotations = null;
        m_ButtonShowMeasurements = null;
        m_ButtonShowPages = null;
        m_ButtonSave = null;
        m_ButtonSelect = null;
        m_ButtonDelete = null;
        m_ButtonZoomIn = null;
        m_ButtonZoomOut = null;
        m_ButtonZoomToFit = null;
        m_ButtonClose = null;
        m_ButtonExport = null;
    }
}
