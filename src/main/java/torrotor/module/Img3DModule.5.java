package torrotor.module;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.compare.CompareUI;
import torrotor.implant.PlanController;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingController;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.VoxelCubeUI;
import cyrerex.RomexisSplitPaneUI;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;

/**
 *
 * Main class for Imaging 3D base functionality
 */
public class Img3DModule
        extends RxPanel
        implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {
    /**
     * ***** Instance variables *********
     */
    public IRxApplication m_App;
    // UI Calls for imaging
    public VoxelCubeUI m_VoxelCubeUI; // Voxel cube
    public PanoramicUI m_PanoramicUI; // Panoramic
    public SectionUI m_SectionUI; //Section
    public TMJUI m_TMJUI; // TMJ

    public CompareUI m_CompareUI; // Compare

    public SurfaceScanUI m_SurfaceScanUI;

    public JawTrackingUI m_JawTrackingUI;

    private JPanel m_MainPanel; // JPanel using CardLayout
    private MyCardLayout m_MainCardLayout; // CardLayout object

    public ImageController m_ImageController;

    protected RendererPanelRT m_RendererPanel; // Rendererpanel

    protected JTabbedPane m_TabbedPane; // JTabbedPane

    public AbstractUI m_CurrentUI; // Current UI

    protected AbstractButton m_ButtonViewImage;

    public JComboBox m_ComboImageList; // JComboBox containing the imagelist

    public JPanel m_ToolBarPanel;

    // Vairables for Waitcursor
    protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    // ViewFlags
    protected boolean m_PanoramicEnabled = false; // PanoramicEnabled (Default : false)
    protected boolean m_SectionalEnabled = false; // Sectionalview (Default : false)
    protected boolean m_ImplantEnabled = false; // Implantplanning (Default : false)
    protected boolean m_TMJEnabled = true; // TMJ views (Default : true)

    protected boolean m_SurfaceScanEnabled = true; // Surface modeller.

    protected boolean m_CompareEnabled = false; // Compare views (Default : false)
    protected boolean m_JawTrackingEnabled = false;

    // Indices for tab positions
    protected int m_PanoramicIndex = 2;
    protected int m_SectionIndex = 3;
    protected int m_TMJIndex = 4;
    protected int m_CompareIndex = 5;
    protected int m_SurfaceScanIndex = 6;
    protected int m_JawTrackingIndex = 7;

    public boolean m_RenderingEnabled = false; // Rendering enabled (Default : false)

    private RadiologyDlg m_RadiologyDlg;

    private RadiologyCtrl3d m_RadiologyCtrl;

    ActionController m_ActionController;

    private PlanController m_PlanController;

    private JawTrackingController m_JawTrackingController;

    private LeapMotionControl m_LeapMotionControl;

    public boolean m_CBCTInitDone = false; // false until the panoramic and section views are initialized

    /**
     * Volatile because it is set on the calling thread and cleared on the init thread.
     */
    public volatile boolean m_CBCTInitInProgress = false; // is true while PanoramicUI and SectionUI are being initialized

    public boolean m_SurfaceScanInitDone = false; // true after SurfaceScanUI is initialized

    public boolean m_JawTrackingInitDone = false; // true after JawTrackingUI is initialized

    /**
     * Volatile because it is written by callers of initCBCTPanels and read on the event thread
     * after the init thread has finished.
     */
    public volatile int m_GoToAfterCBCTInit = 1; // after initCBCTPanels() this view will be selected

    ProgressMonitor m_InitMonitor;

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        // Drawn after super.paint, so the pointer appears on top of all child components.
        if(m_LeapMotionControl != null) {
            m_LeapMotionControl.paintPointer(g);
        }

    }

    /**
     * Create 3D Radiology dlg
     */

    protected void create3dRadiologyModule() {

        // Without this license, m_RadiologyDlg and m_RadiologyCtrl stay null and no image change
        // listener is added.
        if(! m_App.isModuleOrFeatureLicensed(25)) {
            return;
        }

        m_RadiologyDlg = new RadiologyDlg(m_App.getMainFrame(), this, m_App);
        // m_ImageController must already be created, since the controller is built from it and
        // registered on it.
        m_RadiologyCtrl = new RadiologyCtrl3d(m_ImageController, m_RadiologyDlg.getPanel());
        m_ImageController.addImageChangeListener(m_RadiologyCtrl);
    }


    private boolean initCBCTPanels(final int selectViewIndex, final boolean showprogress) {

        if(m_CBCTInitDone) {
            System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitDone == true");
            // Returns false when init is already done or in progress, and true only when a new
            // init thread was started.
            return false;
        }
        if (m_CBCTInitInProgress) {
            System.out.println("Img3DModule:initCBCTPanels:m_CBCTInitInProgress == true");

            // While an init is running, a later request with a positive index replaces the view to
            // open once init finishes. An index of 0 or less keeps the earlier target.
            if (selectViewIndex > 0) {
                m_GoToAfterCBCTInit = selectViewIndex;
            }
            return false;
        }

        // The flag is raised on the calling thread before the worker starts, so a second call
        // arriving before the worker runs still sees it. It is cleared only at the end of the
        // worker's run.
        m_CBCTInitInProgress = true; // set it here to prevent reentry

        try {
            if (showprogress) {
                m_InitMonitor = new ProgressMonitor(this, ResImg3D.MSG_INIT_PANSEC_VIEWS, null, 0, 100);
                // Zero delays make the progress dialog pop up at once instead of waiting for a
                // time estimate.
                m_InitMonitor.setMillisToDecideToPopup(0);
                m_InitMonitor.setMillisToPopup(0);
                m_InitMonitor.setProgress(1);
            }

            m_GoToAfterCBCTInit = selectViewIndex;

            Thread initThread = new Thread("InitPanAndSecThread "+RxTimeTools.getDateTimeString()) {
                public void run() {
                    System.out.println("Img3DModule:initCBCTPanels:init thread started");
                    // Held true for the whole init and reset at the end of run.
                    RomexisSplitPaneUI.m_Black = true;

                    setCursor(WAIT_CURSOR);
                    if (showprogress)m_InitMonitor.setProgress(10);
                    if (m_PanoramicEnabled) {
                        m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                        addModuleChangeListener(m_PanoramicUI);
                        m_ImageController.addImageChangeListener(m_PanoramicUI);
                        if (m_RenderingEnabled)
                            m_PanoramicUI.addAnnotationListener(m_RendererPanel);

                        // Only the view matching the requested index becomes current. The other
                        // views are built but not selected.
                        if (selectViewIndex == m_PanoramicIndex) m_CurrentUI = m_PanoramicUI;
                        // A card is added only in the card-layout variant, which is when
                        // m_MainCardLayout has been created.
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_PanoramicUI, "PANO");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(20);
                    if (m_SectionalEnabled || m_ImplantEnabled) {
                        // Built when either sectional view or implant planning is enabled.
                        // m_ImplantEnabled is passed to the SectionUI constructor.
                        m_SectionUI = new SectionUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController, m_ImplantEnabled);
                        addModuleChangeListener(m_SectionUI);
                        m_ImageController.addImageChangeListener(m_SectionUI);
                        if (m_RenderingEnabled)
                            m_SectionUI.addAnnotationListener(m_RendererPanel);

                        if (selectViewIndex == m_SectionIndex) m_CurrentUI = m_SectionUI;
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_SectionUI, "SECT");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(30);
                    if (showprogress) m_InitMonitor.setProgress(40);
                    if (m_TMJEnabled) {
                        m_TMJUI = new TMJUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                        addModuleChangeListener(m_TMJUI);
                        m_ImageController.addImageChangeListener(m_TMJUI);
                        if (selectViewIndex == m_TMJIndex) m_CurrentUI = m_TMJUI;
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_TMJUI, "TMJ");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(50);
                    if (m_CompareEnabled) {
                        m_CompareUI = new CompareUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                        addModuleChangeListener(m_CompareUI);
                        m_ImageController.addImageChangeListener(m_CompareUI);
                        if (m_RenderingEnabled) {
                            m_CompareUI.addAnnotationListener(m_RendererPanel);
                        }
                        if (selectViewIndex == m_CompareIndex) m_CurrentUI = m_CompareUI;
                        if (m_MainCardLayout != null) {
                            m_MainPanel.add(m_CompareUI, "COM");
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(60);
                    int tablen = m_TabbedPane.getTabCount();
                    // Tabs 0 and 1 are never touched here. The surface scan and jaw tracking tabs
                    // keep their content because their own init methods fill them.
                    for (int ii = 2; ii < tablen; ii++) {
                        Component currTabComp = m_TabbedPane.getComponentAt(ii);
                        if (currTabComp instanceof JPanel) {
                            JPanel tabpanel = (JPanel) currTabComp;
                            if (tabpanel.getComponentCount() > 0 && ii != m_SurfaceScanIndex && ii != m_JawTrackingIndex) {
                                try {
                                    // Drops the tab's current first child before the real view is
                                    // added. For indices 2 to 5 this runs even when that view is
                                    // disabled, which leaves the tab empty.
                                    tabpanel.remove(0);  // njega treba momentalno izbrisati
                                } catch (Exception ee) {
                                    ee.printStackTrace(System.out);
                                }
                            }
                            if (ii == m_PanoramicIndex && m_PanoramicUI != null) {
                                tabpanel.add(m_PanoramicUI);
                            }
                            if (ii == m_SectionIndex && (m_SectionalEnabled || m_ImplantEnabled) && m_SectionUI != null) {
                                tabpanel.add(m_SectionUI);
                            }
                            if (ii == m_TMJIndex && m_TMJEnabled && m_TMJUI != null) {
                                tabpanel.add(m_TMJUI);
                            }
                            if (ii == m_CompareIndex && m_CompareEnabled && m_CompareUI != null) {
                                tabpanel.add(m_CompareUI);
                            }
                        }
                    }
                    if (showprogress) m_InitMonitor.setProgress(70);
                    setCursor(DEFAULT_CURSOR); // Set the cursor back to its original shape
                    if (showprogress) m_InitMonitor.setProgress(80);
                    // The monitor's maximum is 100, so reaching 100 closes the dialog. The later
                    // 110 goes past the maximum.
                    if (showprogress) m_InitMonitor.setProgress(100);
                    // register VoxelCubeUI
                    m_ImageController.addImageChangeListener(m_VoxelCubeUI);
                    // Set before setInitDone, so any call to initCBCTPanels from this point
                    // returns false even though m_CBCTInitInProgress is still true.
                    m_CBCTInitDone = true;
                    m_ImageController.setInitDone();
                    if (showprogress) m_InitMonitor.setProgress(110);

                    // only now the view may be changed and m_ImageController may react to changes
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                                    // m_CurrentUI changes only when selectViewIndex matched one of
                                    // the built views. Otherwise the event carries the key of the
                                    // UI that was current before.
                                    fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
                                    m_TabbedPane.setSelectedIndex(m_GoToAfterCBCTInit);
                                } else {
                                    setSelectedCard(m_GoToAfterCBCTInit);
                                }
                            }
                            catch (Throwable e) {
                                e.printStackTrace(System.out);
                            }
                        }
                    });
                    // Cleared after the selection has been queued, not after it has run.
                    m_CBCTInitInProgress = false; // done
                    RomexisSplitPaneUI.m_Black = false;
                }
            };
            // Without a visible progress dialog the init runs as background work at the lowest
            // priority.
            if (!showprogress) initThread.setPriority(Thread.MIN_PRIORITY);
            initThread.start();
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }

        // returns immediately; initialisation may go on in separate threads
        return true;
    }


    private void initSurfaceScanPanel(int selectViewIndex) {

        // Default overload that also adds the panel as the "SURF" card.
        initSurfaceScanPanel(selectViewIndex, true);

    }


    private void initSurfaceScanPanel(int selectViewIndex, boolean selectCard) {

        try {


            if (m_SurfaceScanEnabled) {

                // The UI is built and registered as a listener only once. Later calls reuse it, so
                // listeners are not added twice.
                if (m_SurfaceScanUI == null) {

                    m_SurfaceScanUI = new SurfaceScanUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_PlanController);
                    addModuleChangeListener(m_SurfaceScanUI);
                    m_ImageController.addImageChangeListener(m_SurfaceScanUI);
                }

                if (selectViewIndex == m_SurfaceScanIndex) m_CurrentUI = m_SurfaceScanUI;

                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

                    Component currTabComp = m_TabbedPane.getComponentAt(m_SurfaceScanIndex);
                    if (currTabComp instanceof JPanel) {
                        JPanel tabpanel = (JPanel) currTabComp;
                        // Replaces the tab's content only if it has any. On a repeat call the
                        // first child is the surface scan UI itself, which is removed and added
                        // back.
                        if (tabpanel.getComponentCount() > 0) {
                            try {
                                tabpanel.remove(0);  // njega treba momentalno izbrisati
                                tabpanel.add(m_SurfaceScanUI);
                            } catch (Exception ee) {
                                ee.printStackTrace(System.out);
                            }

                        }
                    }
                }
            }

            if (m_MainCardLayout != null && selectCard) {
                m_MainPanel.add(m_SurfaceScanUI, "SURF");
            }

            m_SurfaceScanInitDone = true;
            m_SurfaceScanUI.openDefaultPanels();
            // A negative index initializes the panel without firing a module change or switching
            // views.
            if (selectViewIndex >= 0) {
                // m_CurrentUI must be non-null here. It is set above only when the index equals
                // m_SurfaceScanIndex.
                fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                    System.out.println("initSurfaceScanUI:index: " + selectViewIndex);
                    m_TabbedPane.setSelectedIndex(selectViewIndex);
                } else {
                    if (m_MainCardLayout != null) {
                        m_MainCardLayout.show(m_MainPanel, "SURF");
                    }
                }
            }

        }

        catch (Exception e) {

            RxLogWriter.writeLogMsg("Img3DModule: failed to init SurfaceScanPanel: " + e.getMessage());
            e.printStackTrace();

        }

    }

    private void initJawTrackingPanel(final int selectViewIndex) {

        try {


            if (m_JawTrackingEnabled) {

                // Built and registered once, and reused on later calls, as with the surface scan
                // UI.
                if (m_JawTrackingUI == null) {

                    m_JawTrackingUI = new JawTrackingUI(m_App.getMainFrame(), m_RenderingEnabled, m_RendererPanel, Img3DModule.this, m_ImageController, m_ActionController, m_JawTrackingController, m_PlanController);
                    addModuleChangeListener(m_JawTrackingUI);
                    m_ImageController.addImageChangeListener(m_JawTrackingUI);
                }

                if (selectViewIndex == m_JawTrackingIndex) m_CurrentUI = m_JawTrackingUI;

                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

                    Component currTabComp = m_TabbedPane.getComponentAt(m_JawTrackingIndex);
                    if (currTabComp instanceof JPanel) {
                        JPanel tabpanel = (JPanel) currTabComp;
                        if (tabpanel.getComponentCount() > 0) {
                            try {
                                tabpanel.remove(0);  // njega treba momentalno izbrisati
                                tabpanel.add(m_JawTrackingUI);
                            } catch (Exception ee) {
                                ee.printStackTrace(System.out);
                            }

                        }
                    }
                }
            }


            if (m_MainCardLayout != null) {
                m_MainPanel.add(m_JawTrackingUI, "JAW");
            }

            m_JawTrackingInitDone = true;

            if (selectViewIndex >= 0) {
                // Fires with m_CurrentUI's key, which is the jaw tracking UI only when
                // selectViewIndex equals m_JawTrackingIndex.
                fireModuleChangeEvent(3, m_CurrentUI.getUIKey());
                if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
                    m_TabbedPane.setSelectedIndex(selectViewIndex);
                } else {
                    if (m_MainCardLayout != null) {
                        m_MainCardLayout.show(m_MainPanel, "JAW");
                    }
                }

            }

            // initialize and openDefaultPanels are deferred to the event thread, so this method
            // returns without waiting on them. They run after the view selection above.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    m_JawTrackingUI.initialize();  // some initialization that we don't have to wait on
                    m_JawTrackingUI.openDefaultPanels();
                }
            });

        }

        catch (Exception e1) {

            RxLogWriter.writeLogMsg("Img3DModule: failed to init JawTrackingPanel: " + e1.getMessage());
            e1.printStackTrace(System.out);

        }

    }

    /**
     * Method to create combobox
     */
    private JPanel createComboPanel() {
        m_ComboImageList = new JComboBox();
        m_ComboImageList.setEditable(false);

        final AbstractAction actionViewImage = new AbstractAction(ResImg3D.L_VIEW_IMAGE) {
            public void actionPerformed(ActionEvent e) {
                onViewImage();
            }
        };
        m_ButtonViewImage = new JButton(actionViewImage);
        int bvw = m_ButtonViewImage.getPreferredSize().width;
        final AbstractAction actionProperties = new AbstractAction(ResImg.L_PROPERTIES) {
            public void actionPerformed(ActionEvent e) {
                onShowProperties();
            }
        };
        JPanel toolPanel = PanelFactory.createEmptyPanel(0);

        if (! UITools.isInSmallXMode()) {
            toolPanel.add(m_ComboImageList);
            toolPanel.add(Box.createRigidArea(new Dimension(4, 0)));
        }
        // These additions mirror the spacers added to toolPanel (4, 2 and 10). The 4 is counted
        // even in small-X mode, where its rigid area is not added.
        bvw += 4;
        toolPanel.add(m_ButtonViewImage);
        toolPanel.add(Box.createHorizontalStrut(2));
        bvw += 2;
        toolPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        bvw += 10;

        // m_ToolBarPanel must already exist, because its preferred width is taken before the combo
        // width is worked out.
        int bmw = m_ToolBarPanel.getPreferredSize().width;
        int ww = UITools.getScreenSize(m_App.getMainFrame()).width;
        // Example: screen 1920, toolbar 600, view button 100 gives bvw 116, so cbw = 1920 - 70 -
        // 600 - 116 - 26 = 1108.
        int cbw = ww - 70 - bmw - bvw - 26; // 26 sollte locker reichen für comboviewer icons + puffer links
        if (UITools.isInSmallXMode()) {
            // In small-X mode the combo is left off toolPanel, but it still gets this fixed width
            // of 88.
            cbw = 88;
        }
        int cbh = m_ComboImageList.getMinimumSize().height;
        // Preferred, minimum and maximum are all set to the same size, so the layout can neither
        // stretch nor shrink the combo.
        m_ComboImageList.setPreferredSize(new Dimension(cbw, cbh));
        m_ComboImageList.setMinimumSize(new Dimension(cbw, cbh));
        m_ComboImageList.setMaximumSize(new Dimension(cbw, cbh));
        return toolPanel;
    }

}
