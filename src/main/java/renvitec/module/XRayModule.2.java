package renvitec.module;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.LocalUnit;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.GradientJPanel;
import belsatec.ui.HidingPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.XraysAnimatedPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import sytavio.radiology.RadiologyController;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import vallanix.res.ResResource;

import cyrerex.LAFConstants;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

    protected IImagingProxy m_ImagingProxy;
    private IBaseProxy m_BaseProxy;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    private LocalUnit m_listenedUnit;
    public CLocalSettings m_CLocalSettings;
    protected ImgLoader m_ImgContext;
    protected final LinkedList<AbstractButton> m_CustomTWAINButtons = new LinkedList<>();
    protected JPanel m_ToolBarPanel;
    protected JPanel m_UpperPanel;
    protected ImgOverviewPanel2 m_OverviewPanel;
    protected JPanel m_RadiologyPanel;
    protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
    protected MainImageFrame m_ImageFrame;
    private RadiologyController m_RadiologyController;
    JPanel m_Xray_Tasks;
    JPanel m_Input_Tasks;
    JPanel m_Import_Tasks;
    JPanel m_SideButtonPanel;
    boolean m_CreateUIDone = false;
    JPanel fullscreenmain;
    JPanel panelmain;
    JPanel m_MainXPanel;
    JPanel m_InnerYPanel;
    PseudoButtonPanel m_PBP_Browse = null;
    PseudoButtonPanel m_PBP_Studies = null;
    PseudoButtonPanel m_PBP_Radiology = null;
    PseudoButtonPanel m_PBP_Attachments = null;

    @Override
    public void createUI() {
        fullscreenmain = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_MainXPanel = new GradientJPanel(new Color(110, 155, 191), false, false, 0, 0, 0);
        m_MainXPanel.setBackground(new Color(66, 119, 161));
        m_MainXPanel.setLayout(new BoxLayout(m_MainXPanel, BoxLayout.X_AXIS));
        m_MainXPanel.setAlignmentX(LEFT_ALIGNMENT);
        m_MainXPanel.setAlignmentY(TOP_ALIGNMENT);
        m_InnerYPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_InnerYPanel.setOpaque(false);
        }
        m_SideButtonPanel = new GradientJPanel(new Color(222, 228, 241), false, true);
        m_SideButtonPanel.setLayout(new BoxLayout(m_SideButtonPanel, BoxLayout.Y_AXIS));
        m_SideButtonPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
        m_SideButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
        m_SideButtonPanel.setAlignmentY(TOP_ALIGNMENT);
        m_MainXPanel.add(m_InnerYPanel);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_MainXPanel.add(m_SideButtonPanel);
        }
        m_MainXPanel.setOpaque(true);
        //ToolBar
        createToolBar();
        //ImageFrame
        m_ImageFrame = new MainImageFrame(m_MainFrame, m_ImagingProxy, m_BaseProxy, this, m_App);
        //  OverviewPanel
        m_IntraNavigatorState.initState();
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
            m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, null, true, false);
        } else {
            PanelFactory.LazyJPanel llp = null;
            // Radiology is added only when feature 25 is licensed; otherwise the overview panel
            // gets a null lazy panel.
            if (m_App.isModuleOrFeatureLicensed(25)) {
                // radiology panel is built only when first shown
                llp = new PanelFactory.LazyJPanel(0) {
                    @Override
                    public void lazyInit() {
                        // When the radiology controller already exists, it is told the current
                        // module and given the loaded images and thumbnails so the new panel
                        // starts in step with the view.
                        RadiologyModule rm = createRadiologyModule();
                        m_RadiologyPanel = null;
                        if (rm != null) {
                            m_RadiologyPanel = rm.getXrayRadiologyPanel();
                            if (m_RadiologyController != null) {
                                m_RadiologyController.moduleChanged("xray");
                                m_RadiologyController.imagesLoaded(m_ImgContext);
                                m_RadiologyController.updateThumbnails(m_ImgContext);
                            }
                            this.add(m_RadiologyPanel);
                            this.revalidate();
                        }
                    }
                };
            }
            m_OverviewPanel = new ImgOverviewPanel2(m_App, m_IntraNavigatorState, this, llp, true, false);
        }
        m_ToolBarPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_SideButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_OverviewPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_MainXPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_InnerYPanel.add(m_ToolBarPanel);
        } else {
            m_OverviewPanel.setBackground(LAFConstants.DARK_BLUE);
            m_MainXPanel.setBackground(new Color(51, 105, 146));
        }
        m_InnerYPanel.add(m_ImageFrame.getMainPanel());
        fullscreenmain.add(m_MainXPanel);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            fullscreenmain.add(m_OverviewPanel);
        }
        m_UpperPanel = m_MainXPanel;
        //
        int hbig = m_OverviewPanel.getPreferredSize().height;
        int hsmall = m_OverviewPanel.getMinimumSize().height;
        Dimension sd = this.getSize();
        Dimension upd = new Dimension(sd.width, hsmall);
        Dimension lod = new Dimension(sd.width, sd.height - hsmall);
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            m_MainXPanel.setBounds(0, 0, lod.width, lod.height);
            m_OverviewPanel.setBounds(0, lod.height, upd.width, upd.height);
        } else {
            m_OverviewPanel.setPreferredSize(new Dimension(m_OverviewPanel.getMinimumSize()));
            m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(lod));
        }
        // dragging the top edge of the overview panel resizes it
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

            boolean dragon = false;
            Point dragstart = null;
            boolean notsupported = false;
            Rectangle origbounds = null;
            boolean cursor_changed = true;

            @Override
            public void eventDispatched(AWTEvent arg0) {
                if (notsupported) {
                    return;
                }
                try {
                    if (!XRayModule.this.isShowing()) {
                        return;
                    }
                    if (!m_OverviewPanel.isShowing()) {
                        return;
                    }
                    if (panelmain != null) {
                        if (panelmain.isVisible()) {
                            return;
                        }
                    }
                    if (!(arg0 instanceof MouseEvent)) {
                        return;
                    }
                    MouseEvent me = (MouseEvent) arg0;
                    if ((me.getID() == MouseEvent.MOUSE_DRAGGED) || (me.getID() == MouseEvent.MOUSE_MOVED)) {
                        m_OverviewPanel.trackMouse(me.getLocationOnScreen());
                    }
                    // Drag, enter and exit events that are not part of an active resize are
                    // ignored, so a drag that starts elsewhere never turns into a resize.
                    if (((me.getID() == MouseEvent.MOUSE_DRAGGED) || (me.getID() == MouseEvent.MOUSE_EXITED) || (me.getID() == MouseEvent.MOUSE_ENTERED)) && !dragon) {
                        return;
                    }
                    Point p = m_OverviewPanel.getLocationOnScreen();
                    boolean leftb = SwingUtilities.isLeftMouseButton(me);
                    //
                    if (((leftb) && (dragon)) || (((p.y - 5) < me.getYOnScreen()) && ((p.y + 5) > me.getYOnScreen()))) {
                        cursor_changed = true;
                        XRayModule.this.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        if (leftb) {
                            if (!dragon) {
                                dragstart = me.getLocationOnScreen();
                                origbounds = m_OverviewPanel.getBounds();
                                dragon = true;
                            }
                            Point onscr = me.getLocationOnScreen();
                            // ydelta is measured from the press point, not the previous event, so
                            // the bounds are always rebuilt from origbounds; dragging up 40 pixels
                            // moves the top up 40 and adds 40 to the height.
                            int ydelta = dragstart.y - onscr.y;
                            Rectangle resized = new Rectangle(origbounds);
                            resized.y -= ydelta;
                            resized.height += ydelta;
                            // The panel's top edge may not rise above the toolbar, and its height
                            // is capped at the module height minus the toolbar height.
                            if (resized.y < m_ToolBarPanel.getHeight()) {
                                resized.y = m_ToolBarPanel.getHeight();
                            }
                            if (resized.height > (XRayModule.this.getHeight() - m_ToolBarPanel.getHeight())) {
                                resized.height = XRayModule.this.getHeight() - m_ToolBarPanel.getHeight();
                            }
                            // The overview panel never gets shorter than 245 pixels; the missing
                            // height is added by moving the top edge up, so a height of 200
                            // becomes 245 with y lowered by 45.
                            if (resized.height < 245) {
                                int k = 245 - resized.height;
                                resized.height += k;
                                resized.y -= k;
                            }
                            // Both panels get preferred sizes so the layout splits the module
                            // height between them; the stored height is kept on the overview panel
                            // after each drag step.
                            m_OverviewPanel.setPreferredSize(new Dimension(XRayModule.this.getWidth() - 300, resized.height));
                            m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(XRayModule.this.getWidth() - 300, XRayModule.this.getHeight() - resized.height));
                            m_UpperPanel.revalidate();
                            m_OverviewPanel.revalidate();
                            m_OverviewPanel.resize();
                            m_OverviewPanel.m_StoredHeight = resized.height;
                            // Consuming the event keeps the drag from also reaching the component
                            // under the pointer.
                            me.consume();
                            return;
                        } else {
                            // A move or release inside the band without the left button ends any
                            // drag in progress.
                            dragon = false;
                            return;
                        }
                    } else {
                        // The cursor is reset only once after leaving the edge band, not on every
                        // move, because cursor_changed is cleared on the first reset.
                        if (cursor_changed) {
                            cursor_changed = false;
                            XRayModule.this.setCursor(Cursor.getDefaultCursor());
                            m_App.getMainFrame().setCursor(Cursor.getDefaultCursor());
                        }
                        dragon = false;
                        return;
                    }
                } catch (Throwable t) {
                    // Any failure disables the resize handling for good by setting notsupported,
                    // so a persistent error is logged once instead of on every mouse event.
                    t.printStackTrace(System.out);
                    notsupported = true;
                }
            }
        }, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        addComponentListener(new ModuleAdapter());
        //
        m_listenedUnit = m_App.getConnectedUnit();
        if (m_listenedUnit != null) {
            RxLogWriter.writeLogMsg("XRayModule : Connected to dental unit " + m_listenedUnit.getUnitName());
            m_listenedUnit.addEventListener(new IntracamControlListener());
        }
        m_App.addAppListener(new RxAppListenerAdapter() {
            @Override
            public void dentalUnitConnected(LocalUnit xlunit) {
                if (xlunit == null) {
                    return;
                }
                m_listenedUnit = xlunit;
                RxLogWriter.writeLogMsg("XRayModule : Connected to dental unit " + m_listenedUnit.getUnitName());
                m_listenedUnit.addEventListener(new IntracamControlListener());
            }
        });
        // Without the new look, the module shows only the classic layout and none of the task
        // panels below are built.
        if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
            add(fullscreenmain);
            return;
        }
        AbstractAction capture_act = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                System.out.println("CLICKID:" + arg0.getID());
                // The event ID is the button index given to each PseudoButtonPanel, so the order
                // of the header, help and icon arrays must match these branches.
                if (arg0.getID() == 0) {
                    onCapturePan();
                } else if (arg0.getID() == 1) {
                    onCaptureCeph();
                } else if (arg0.getID() == 2) {
                    onCaptureIntra(true, false);
                } else if (arg0.getID() == 3) {
                    onCaptureIntra(false, false);
                } else if (arg0.getID() == 4) {
                    onExposePsp((Component) arg0.getSource());
                }
            }
        };
        m_Xray_Tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_Xray_Tasks.setOpaque(false);
        String[] pb_headers = new String[]{
            ResImg.L_PANORAMIC_EXP,
            ResImg.L_CEPHALOMETRIC_EXP,
            ResImg.L_INTRA_STUDY_EXP,
            ResImg.L_INTRA_EXP,
            ResImg.L_INTRA_PSP_EXP
        };
        String[] pb_help = new String[]{
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE,
            ResImg.T_START_NEW_CAPTURE
        };
        Icon[] pb_icon = new Icon[]{
            ResImg.loadIcon("icon_xpan.png"),
            ResImg.loadIcon("icon_xceph.png"),
            ResImg.loadIcon("icon_xintra_study.png"),
            ResImg.loadIcon("icon_xintra.png"),
            ResImg.loadIcon("icon_xintra_psp.png")
        };
        JPanel[] panarr = new JPanel[pb_headers.length];
        PseudoButtonPanel[] pbparr = new PseudoButtonPanel[pb_headers.length];
        int pssk = 0;
        for (JPanel jp : panarr) {
            pbparr[pssk] = new PseudoButtonPanel(null, pssk, capture_act, pb_icon[pssk], pb_headers[pssk], pb_help[pssk]);
            pssk++;
        }
        // Every button is made as tall as the first one and may stretch to any width; 9999 stands
        // for an unbounded width in the BoxLayout.
        Dimension pfds = pbparr[0].getPreferredSize();
        pfds.width = 9999;
        for (PseudoButtonPanel arrarr : pbparr) {
            arrarr.setMaximumSize(pfds);
        }
        pssk = 0;
        for (PseudoButtonPanel prr : pbparr) {
            m_Xray_Tasks.add(prr);
        }
        // With the pro scanner on and feature 20 licensed, ID 1 is the study scan and every later
        // ID moves up by one; studysetting holds that extra offset.
        final boolean proscanner = CLocalSettings.getIntVal(308) == 1;
        final int studysetting = m_App.isModuleOrFeatureLicensed(20) ? 1 : 0;
        AbstractAction scan_act = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                System.out.println("CLICKID:" + arg0.getID());
                if (arg0.getID() == 0) {
                    onCaptureCam();
                } else if (proscanner) {
                    if ((arg0.getID() == 1) && (studysetting == 1)) {
                        onProScannerAcquire(false, true, false);
                    } else if (arg0.getID() == (1 + studysetting)) {
                        onProScannerAcquire(false, false, false);
                    } else if (arg0.getID() == (2 + studysetting)) {
                        onTwainSelectSource();
                    } else if (arg0.getID() == (3 + studysetting)) {
                        onTwainAcquire(false, false, true);
                    } else if (!m_CustomTWAINButtons.isEmpty()) {
                        int pqqs = arg0.getID() - (4 + studysetting);
                        if (pqqs < m_CustomTWAINButtons.size()) {
                            arg0.setSource(m_CustomTWAINButtons.get(pqqs));
                            for (ActionListener al : m_CustomTWAINButtons.get(pqqs).getActionListeners()) {
                                al.actionPerformed(arg0);
                            }
                        }
                    }
                } else {
                    if (arg0.getID() == 1) {
                        onTwainSelectSource();
                    } else if (arg0.getID() == 2) {
                        onTwainAcquire(false, false, true);
                    } else if (!m_CustomTWAINButtons.isEmpty()) {
                        int pqqs = arg0.getID() - 3;
                        if (pqqs < m_CustomTWAINButtons.size()) {
                            arg0.setSource(m_CustomTWAINButtons.get(pqqs));
                            for (ActionListener al : m_CustomTWAINButtons.get(pqqs).getActionListeners()) {
                                al.actionPerformed(arg0);
                            }
                        }
                    }
                }

            }
        };
        m_Input_Tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_Input_Tasks.setOpaque(false);
        String[] pb2_headers = null;
        String[] pb2_help = null;
        Icon[] pb2_icon = null;
        // The four header, help and icon variants must have the same length and order as the ID
        // mapping in scan_act.
        if (studysetting == 1) {
            pb2_headers = proscanner ? new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_PROSCANNER_STUDY,
                ResImg.L_TB_H_PROSCANNER,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            }
                    : new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_PROSCANNER,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            };
            pb2_help = proscanner ? new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.L_INTRA_PSP_EXP_STUDY,
                ResImg.L_INTRA_PSP_EXP,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            }
                    : new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.L_INTRA_PSP_EXP,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            };
            pb2_icon = proscanner ? new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            }
                    : new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            };
        } else {
            pb2_headers = proscanner ? new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_PROSCANNER,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            }
                    : new String[]{
                ResImg.L_TB_H_INTRA_CAM,
                ResImg.L_TB_H_TWAIN_SETUP,
                ResImg.L_TB_H_TWAIN_CAPTURE
            };
            pb2_help = proscanner ? new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.L_INTRA_PSP_EXP,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            }
                    : new String[]{
                ResImg.L_CAPTURE_CAM,
                ResImg.TIP_TWAIN_SOURCE,
                ResImg.TIP_TWAIN
            };
            pb2_icon = proscanner ? new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_psp_scanner.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            }
                    : new Icon[]{
                ResImg.loadIcon("icon_cam.png"),
                ResImg.loadIcon("icon_twain_source.png"),
                ResImg.loadIcon("icon_twain.png")
            };
        }
        // Custom TWAIN buttons are appended after the built-in entries, so their indexes line up
        // with the offsets used in scan_act.
        if (!m_CustomTWAINButtons.isEmpty()) {
            // append the custom TWAIN buttons after the built-in entries
            int cbtns = m_CustomTWAINButtons.size();
            int cncnt = pb2_headers.length;
            String[] comb_h = new String[cncnt + cbtns];
            String[] comb_hh = new String[cncnt + cbtns];
            Icon[] comb_ii = new Icon[cncnt + cbtns];
            for (int j = 0; j < cncnt; j++) {
                comb_h[j] = pb2_headers[j];
                comb_hh[j] = pb2_help[j];
                comb_ii[j] = pb2_icon[j];
            }
            for (AbstractButton mmb : m_CustomTWAINButtons) {
                comb_h[cncnt] = mmb.getName();
                // The help text is read from the button's Action, so each custom button needs an
                // Action set.
                comb_hh[cncnt] = (String) mmb.getAction().getValue("ShortDescription");
                comb_ii[cncnt] = mmb.getIcon();
                cncnt++;
            }
            pb2_headers = comb_h;
            pb2_help = comb_hh;
            pb2_icon = comb_ii;
        }
        //
        panarr = new JPanel[pb2_headers.length];
        pbparr = new PseudoButtonPanel[pb2_headers.length];
        pssk = 0;
        for (JPanel jp : panarr) {
            pbparr[pssk] = new PseudoButtonPanel(null, pssk, scan_act, pb2_icon[pssk], pb2_headers[pssk], pb2_help[pssk]);
            pssk++;
        }
        pfds = pbparr[0].getPreferredSize();
        pfds.width = 9999;
        for (PseudoButtonPanel arrarr : pbparr) {
            arrarr.setMaximumSize(pfds);
        }
        pssk = 0;
        for (PseudoButtonPanel prr : pbparr) {
            m_Input_Tasks.add(prr);
        }
        PseudoButtonPanel[] scanPanels = pbparr;
        //
        m_Import_Tasks = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_Import_Tasks.setOpaque(false);
        //
        AbstractAction imp_act = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                System.out.println("CLICKID:" + arg0.getID());
                if (arg0.getID() == 0) {
                    onImportImage();
                }
                if (arg0.getID() == 1) {
                    onImportDicomImage();
                }
                if (arg0.getID() == 2) {
                    onImportDicomDirImages();
                }
            }
        };
        pb_headers = new String[]{
            ResImg.L_TB_H_IMPORT_IMAGE,
            ResImg.L_TB_H_DICOM_IMPORT,
            ResImg.L_TB_H_DICOMDIR_IMPORT
        };
        pb_help = new String[]{
            ResImg.TIP_IMPORT,
            ResImg.TIP_IMPORT_DICOM,
            ResImg.TIP_IMPORT_DICOMDIR
        };
        pb_icon = new Icon[]{
            ResImg.loadIcon("icon_import.png"),
            ResImg.loadIcon("icon_import_dicom.png"),
            ResImg.loadIcon("icon_import_dicomdir.png")
        };
        panarr = new JPanel[pb_headers.length];
        pbparr = new PseudoButtonPanel[pb_headers.length];
        pssk = 0;
        for (JPanel jp : panarr) {
            pbparr[pssk] = new PseudoButtonPanel(null, pssk, imp_act, pb_icon[pssk], pb_headers[pssk], pb_help[pssk]);
            pssk++;
        }
        // import buttons take the size of the scan buttons
        pfds = scanPanels[0].getPreferredSize();
        pfds.width = 9999;
        for (PseudoButtonPanel arrarr : pbparr) {
            arrarr.setMaximumSize(pfds);
        }
        pssk = 0;
        for (PseudoButtonPanel prr : pbparr) {
            m_Import_Tasks.add(prr);
        }
        JPanel rfp = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        rfp.setBackground(LAFConstants.TAB_BLUE);
        rfp.setOpaque(false);
        if (!FadeBoxPanel.m_BlackMode) {
            rfp.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                    javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5), RoundedBorder.createRoundedBorder(16, 6.0f, LAFConstants.TAB_BLUE, LAFConstants.TAB_BLUE)));
        }
        rfp.add(m_OverviewPanel);
        JComponent[] content_cons = new JComponent[]{
            m_Xray_Tasks, m_Input_Tasks, m_Import_Tasks, rfp
        };
        m_OverviewPanel.setBackground(LAFConstants.DARK_BLUE);
        JComponent[] content_cons2 = new JComponent[]{
            null, null, null, rfp
        };
        XraysAnimatedPanel xap = new XraysAnimatedPanel(1);
        JPanel bpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        bpanel.setOpaque(false);
        // bidx counts the tab buttons added so far, so each tab's card index follows which
        // optional tabs are licensed: Browse is 0, and Attachments comes last.
        int bidx = 0;
        AbstractAction slctv = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Only the selected tab button is highlighted; the optional ones are null when
                // their feature is unlicensed, hence the null checks.
                m_PBP_Browse.setSelected(true);
                if (m_PBP_Studies != null) {
                    m_PBP_Studies.setSelected(false);
                }
                if (m_PBP_Radiology != null) {
                    m_PBP_Radiology.setSelected(false);
                }
                if (m_PBP_Attachments != null) {
                    m_PBP_Attachments.setSelected(false);
                }
                m_OverviewPanel.cardShow(0);
            }
        };
        m_PBP_Browse = new PseudoButtonPanel(null, 0, slctv, ResImg.loadIcon("icon_navigator.png"), ResImg.L_BROWSE_IMAGES, ResImg.T_BROWSE_IMAGES, false);
        bpanel.add(m_PBP_Browse);
        m_PBP_Browse.setSelected(true);
        bidx++;
        if (m_App.isModuleOrFeatureLicensed(20)) {
            final int bibi = bidx;
            AbstractAction slctv2 = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    m_PBP_Browse.setSelected(false);
                    m_PBP_Studies.setSelected(true);
                    if (m_PBP_Radiology != null) {
                        m_PBP_Radiology.setSelected(false);
                    }
                    if (m_PBP_Attachments != null) {
                        m_PBP_Attachments.setSelected(false);
                    }
                    m_OverviewPanel.cardShow(bibi);
                }
            };
            m_PBP_Studies = new PseudoButtonPanel(null, 0, slctv2, ResImg.loadIcon("icon_new_study.png"), ResImg.L_STUDIES, ResImg.T_STUDIES, false);
            bpanel.add(Box.createHorizontalStrut(8));
            bpanel.add(m_PBP_Studies);
            bidx++;
        }
        if (m_App.isModuleOrFeatureLicensed(25)) {
            final int ibckibk = bidx;
            AbstractAction slctv3 = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    m_PBP_Browse.setSelected(false);
                    if (m_PBP_Studies != null) {
                        m_PBP_Studies.setSelected(false);
                    }
                    m_PBP_Radiology.setSelected(true);
                    if (m_PBP_Attachments != null) {
                        m_PBP_Attachments.setSelected(false);
                    }
                    m_OverviewPanel.cardShow(ibckibk);
                }
            };
            m_PBP_Radiology = new PseudoButtonPanel(null, 0, slctv3, ResImg.loadIcon("i_dentalreco2.png"), ResImg.L_RADIOLOGY, ResImg.T_RADIOLOGY, false);
            bpanel.add(Box.createHorizontalStrut(8));
            bpanel.add(m_PBP_Radiology);
            bidx++;
        }
        final int ibfff = bidx;
        AbstractAction slctv4 = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                m_PBP_Browse.setSelected(false);
                if (m_PBP_Studies != null) {
                    m_PBP_Studies.setSelected(false);
                }
                if (m_PBP_Radiology != null) {
                    m_PBP_Radiology.setSelected(false);
                }
                m_PBP_Attachments.setSelected(true);
                m_OverviewPanel.cardShow(ibfff);
            }
        };
        m_PBP_Attachments = new PseudoButtonPanel(null, 0, slctv4, ResImg.loadIcon("icon_import.png"), ResBase.L_ATTACHMENTS, ResImg.T_ATTACHMENTS, false);
        bpanel.add(Box.createHorizontalStrut(8));
        bpanel.add(m_PBP_Attachments);
        // Unlicensed buttons are passed to makeSameSize as null entries.
        LayoutTools.makeSameSize(new JComponent[]{m_PBP_Browse, m_PBP_Studies, m_PBP_Radiology, m_PBP_Attachments}, (short) 1);
        JPanel[] content_cons3 = new JPanel[]{
            null, null, null, bpanel
        };
        FadeBoxPanel fadeBoxPanel = new FadeBoxPanel(m_App, ResApp.TIP_XRAY, content_cons, content_cons2, xap, content_cons3);
        fadeBoxPanel.m_FadePercent = 0.7f;
        fadeBoxPanel.comps = new int[]{4, 4, 4};
        fadeBoxPanel.can_maximize = new boolean[]{false, false, false, true};
        fadeBoxPanel.titles = new String[]{ResImg.L_CAPTURE_NEW_IMAGES, ResImg.L_SCAN_NEW_IMAGES, ResImg.L_IMPORT_IMAGES, ResImg.L_BROWSE_DATA};
        fadeBoxPanel.helps = new String[]{null, null, null, ResImg.T_BROWSE_DATA};
        fadeBoxPanel.icons = new ImageIcon[]{
            ResResource.loadIcon("new_xray.png"), ResResource.loadIcon("new_xray_plus.png"),
            ResResource.loadIcon("import_images.png"), ResResource.loadIcon("browse_images.png"),};
        this.add(fadeBoxPanel);
        this.add(fullscreenmain);
        // The task panel is shown first; while it is visible the resize listener stays inactive.
        fullscreenmain.setVisible(false);
        panelmain = fadeBoxPanel;
        m_ToolBarPanel.setOpaque(true);
        m_ToolBarPanel.setBackground(FadeBoxPanel.m_ToolBarColor);
        new HidingPanel(m_App, m_ToolBarPanel, this, RomexisToolBar.TOOLBAR_2DIMAGING_HORIZONTAL);
        // This flag is set only once the whole UI exists; in the classic layout it is never set,
        // because that path returns earlier.
        m_CreateUIDone = true;
    }

}
