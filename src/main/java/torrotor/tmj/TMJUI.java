/*
 * Builds and drives a Swing workspace of five scrollable slice panels bound to the module keys
 * "PAR", "CR", "PAL", "CL" and "TA", an optional 3D renderer, and a column of collapsible control
 * groups, all laid out in nested split panes. The constructor builds the panes and registers this
 * UI, its panels and its editor with the ActionController and ImageController. setSizes must run
 * once the module has a real size: it computes the divider limits and only then attaches the
 * property listeners that react to divider moves. Maximize and restore requests from the
 * controller save the divider locations, push dividers to their limits, and later put them back,
 * while setScrollBarVisibleState and setPrintablePanels read the same limits to decide which
 * panels are on screen. Views are saved as ViewAttrib lists keyed by numeric ids and module keys,
 * and setView reads the same ids back.
 */
package torrotor.tmj;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Vector3d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.AnnotationChangeListener;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.implant.PlanController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.Model2D;
import torrotor.panoramic.ScrollPanel;
import torrotor.panoramic.SliceView;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractSlicePanel;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.SliceViewOptions;

import vallanix.tools.LoginDialog;

import cyrerex.LAFConstants;

import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.View3d;
import sellemex.typesg.ViewAttrib;

public class TMJUI extends AbstractUI implements ActionModeChangeListener, ModuleChangeListener {

    /**
     * Divider limits and saved locations for this pane are kept in m_MinLeftLocation,
     * m_MaxLeftLocation and m_PrevLeftLocation; the maximize helpers compare the live divider
     * location against those limits with exact equality.
     */
    private JSplitPane m_LeftPanel;	// left cross panel, middle panel
    private JSplitPane m_MiddlePanel;   // AS, RENDERER
    private JSplitPane m_LeftCrossPanel;    // PAR , R
    private JSplitPane m_RightCrossPanel;   // PAL, L
    /**
     * Each ScrollPanel is bound to one module key in createGUI: AS to "TA", SSPAL to "PAL", SSL to
     * "CL", SSPAR to "PAR" and SSR to "CR". getVisiblePanelPositions, the maximize handling and
     * the print setup pick a panel by that key.
     */
    private ScrollPanel m_PanelAS;
    private ScrollPanel m_PanelSSPAL;
    private ScrollPanel m_PanelSSL;
    private ScrollPanel m_PanelSSPAR;
    private ScrollPanel m_PanelSSR;
    /**
     * Built by createRendPanel only when a renderer panel exists; moduleChangePerformed adds the
     * renderer to it when this UI becomes the selected module and removes it otherwise.
     */
    private JPanel m_PanelR;

    /**
     * These listeners are created in createGUI but attached to their split panes only in setSizes,
     * so divider moves made before the first sizing trigger no button or scroll bar updates.
     */
    private PropertyChangeListener m_MiddlePanelListener;
    private PropertyChangeListener m_LeftPanelListener;
    private PropertyChangeListener m_CenterPanelListener;
    private PropertyChangeListener m_LeftCrossPanelListener;
    private PropertyChangeListener m_RightCrossPanelListener;
    /**
     * Limits are filled in by setDividerLocations from the center pane's current size; every
     * minimum is 0 and every maximum is the pane's width or height less the divider size. Before
     * that call they keep the int default 0.
     */
    private int m_MinLeftLocation;
    private int m_MaxLeftLocation;
    private int m_MinMiddleLocation;
    private int m_MaxMiddleLocation;
    private int m_MinLeftCrossLocation;
    private int m_MaxLeftCrossLocation;
    private int m_MinRightCrossLocation;
    private int m_MaxRightCrossLocation;
    /**
     * Locations saved before a maximize so that RESTORE and restoreRenderer can put the dividers
     * back. RESTORE replaces a saved value that sits at either limit with a fraction of the center
     * pane size.
     */
    private int m_PrevLeftLocation;
    private int m_PrevMiddleLocation;
    private int m_PrevLeftCrossLocation;
    private int m_PrevRightCrossLocation;

    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

    /**
     * Created in createGUI and registered for mode changes; its lock mode is written as attribute
     * 26 by getViewAttributes, and conclude is called on every module change.
     */
    private TMJPAEditor m_TMJEditor;

    /**
     * Empty panels on either side of the center pane; createGUI adds them left and right of it in
     * the horizontal BoxLayout.
     */
    private JPanel m_BufferPanelLeft;
    private JPanel m_BufferPanelRight;
    private JPanel m_TMJPanel;
    private JPanel m_TMJLabelPanel;

    private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    boolean cycle = false;

    /**
     * The panel FIFO is created before createGUI because createGUI registers the control groups in
     * it with addElement; the panoramic orientations come from the image controller and go to the
     * superclass.
     */
    public TMJUI(JFrame ownerFrame, boolean rendererEnabled, RendererPanelRT renderer, Img3DModule module, ImageController imageController, ActionController controller, PlanController planController) {
        super(ownerFrame, imageController.getPanoramicOrientations(), rendererEnabled, renderer, module, imageController, controller, planController);

        m_PanelFiFo = new PanelFiFo();

        createGUI();
    }

    /**
     * Key under which this UI registers every listener with the controller and tags its own view
     * attributes; updateViews also accepts annotation views whose key starts with "T".
     */
    public String getUIKey() {
        return "T";
    }

    /**
     * Collects the attributes that describe the current workspace for one view id: data range (ids
     * 2 and 3), sharpen (22) only when nonzero, lock mode (26) as 1 or 0, optional renderer
     * settings, one block per side whose end points exist, and finally the per-panel sub
     * attributes of all five keys. setView reads the same ids back.
     */
    public LinkedList<ViewAttrib> getViewAttributes(int viewID, final boolean withRenderer) {
        LinkedList views = new LinkedList<ViewAttrib>();

        views.add(createViewAttrib(viewID, 2, getUIKey(), m_Controller.getDataRangeMin(getUIKey())));
        views.add(createViewAttrib(viewID, 3, getUIKey(), m_Controller.getDataRangeMax(getUIKey())));
        // A sharpen of 0 is left out; setView starts from 0 and only overrides it when attribute
        // 22 exists, so the round trip still yields 0.
        if (m_ImageController.getSharpen() != 0)
            views.add(createViewAttrib(viewID, 22, getUIKey(), m_ImageController.getSharpen()));
        views.add(createViewAttrib(viewID, 26, getUIKey(), m_TMJEditor.getLockMode() ? 1 : 0));

        // STORE_VIEW in imageChangePerformed passes false, so the stored workspace view carries no
        // renderer settings; the renderer values are read only when a renderer panel is present.
        if (withRenderer && m_RendererPanel != null) {
            views.add(createViewAttrib(viewID, 13, getUIKey(),
                    m_ImageController.getRendBrightness()));
            views.add(createViewAttrib(viewID, 14, getUIKey(),
                    m_ImageController.getRendContrast()));
            views.add(createViewAttrib(viewID, 12, getUIKey(),
                    m_ImageController.getRendThreshold(0)));
            views.add(createViewAttrib(viewID, 11, getUIKey(),
                    m_ImageController.getRendTransparency(0)));
            views.add(createViewAttrib(viewID, 27, getUIKey(),
                    m_ImageController.getRendMode()));
            views.add(createViewAttrib(viewID, 15, getUIKey(),
                    m_ImageController.getRendRotation()));
            views.add(createViewAttrib(viewID, 16, getUIKey(),
                    m_ImageController.getRendTilt()));
            views.add(createViewAttrib(viewID, 17, getUIKey(),
                    m_ImageController.getRendScale()));
            // The cut value and then the three translation components follow; the translation is
            // tagged with the module key "CC" rather than getUIKey(), and setView reads ids 19 to
            // 21 without a module key.
            double value = m_ImageController.getRendCut();
            views.add(createViewAttrib(viewID, 18, getUIKey(), value));
            Vector3d trans = m_ImageController.getRendTranslation();
            views.add(createViewAttrib(viewID, 19, "CC", trans.x));
            views.add(createViewAttrib(viewID, 20, "CC", trans.y));
            views.add(createViewAttrib(viewID, 21, "CC", trans.z));
        }

        // A null result skips the whole right-side block, so no "PAR" or "CR" attributes are
        // written. If neither side is written, setView later treats the view as having no end
        // points and falls back to lock mode on and default grids.
        double[] paEndPoints = m_Controller.getPAEndPoints("PAR");
        if (paEndPoints != null) {
            String paString;
            SliceView sv = m_Controller.getPanelGrid("PAR");
            SliceView sv2 = m_Controller.getPanelGrid("CR");
            // The four end point values are formatted and joined with colons; if the formatter
            // yields 1.5, 2, 3 and 4, the string is "1.5:2:3:4". setView splits it on ":" and
            // parses each part with Double.valueOf, so the formatter's output must stay parseable
            // that way.
            paString = m_DecimalFormat.format(paEndPoints[0]) + ":" + m_DecimalFormat.format(paEndPoints[1]) + ":" +
                    m_DecimalFormat.format(paEndPoints[2]) + ":" + m_DecimalFormat.format(paEndPoints[3]);
            views.add(createViewAttrib(viewID, 10, "PAR", paString));
            // Thickness, distance and section width pass through the decimal format and back to
            // double, so they are stored rounded to the formatter's precision.
            views.add(createViewAttrib(viewID, 4, "PAR",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("PAR"))).doubleValue()));
            views.add(createViewAttrib(viewID, 5, "PAR",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("PAR"))).doubleValue()));
            // The slice is rounded by adding 0.5 and truncating: 12.5 becomes 13 and 12.49 becomes
            // 12 (for non-negative slices).
            views.add(createViewAttrib(viewID, 8, "PAR",
                    (int) (m_Controller.getCurrentSlice("PAR") + 0.5)));
            // Total panel count and row count of the grid; setView divides the first by the
            // second, so 6 panels in 2 rows are restored as setGridSize(3, 2).
            views.add(createViewAttrib(viewID, 6, "PAR",
                    sv.getGridPanelCnt()));
            views.add(createViewAttrib(viewID, 7, "PAR",
                    sv.getGridRowCnt()));
            // The crossing module "CR" gets its own section width, thickness, distance, slice and
            // grid attributes from its own SliceView, fetched above with getPanelGrid("CR").
            views.add(createViewAttrib(viewID, 9, "CR",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CR"))).doubleValue()));
            views.add(createViewAttrib(viewID, 4, "CR",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CR"))).doubleValue()));
            views.add(createViewAttrib(viewID, 5, "CR",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CR"))).doubleValue()));
            views.add(createViewAttrib(viewID, 8, "CR",
                    (int) (m_Controller.getCurrentSlice("CR") + 0.5)));
            views.add(createViewAttrib(viewID, 6, "CR",
                    sv2.getGridPanelCnt()));
            views.add(createViewAttrib(viewID, 7, "CR",
                    sv2.getGridRowCnt()));
        }

        // Same layout for the other side: the "PAL" end points gate the "PAL" and "CL" attributes,
        // with the same ids as the right-side block.
        paEndPoints = m_Controller.getPAEndPoints("PAL");
        if (paEndPoints != null) {
            String paString;
            SliceView sv = m_Controller.getPanelGrid("PAL");
            SliceView sv2 = m_Controller.getPanelGrid("CL");
            paString = m_DecimalFormat.format(paEndPoints[0]) + ":" + m_DecimalFormat.format(paEndPoints[1]) + ":" +
                    m_DecimalFormat.format(paEndPoints[2]) + ":" + m_DecimalFormat.format(paEndPoints[3]);
            views.add(createViewAttrib(viewID, 10, "PAL", paString));
            views.add(createViewAttrib(viewID, 4, "PAL",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("PAL"))).doubleValue()));
            views.add(createViewAttrib(viewID, 5, "PAL",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("PAL"))).doubleValue()));
            views.add(createViewAttrib(viewID, 8, "PAL",
                    (int) (m_Controller.getCurrentSlice("PAL") + 0.5)));
            views.add(createViewAttrib(viewID, 6, "PAL",
                    sv.getGridPanelCnt()));
            views.add(createViewAttrib(viewID, 7, "PAL",
                    sv.getGridRowCnt()));
            views.add(createViewAttrib(viewID, 9, "CL",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getSectionWidth("CL"))).doubleValue()));
            views.add(createViewAttrib(viewID, 4, "CL",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getThickness("CL"))).doubleValue()));
            views.add(createViewAttrib(viewID, 5, "CL",
                    Double.valueOf(m_DecimalFormat.format(m_Controller.getDistance("CL"))).doubleValue()));
            views.add(createViewAttrib(viewID, 8, "CL",
                    (int) (m_Controller.getCurrentSlice("CL") + 0.5)));
            views.add(createViewAttrib(viewID, 6, "CL",
                    sv2.getGridPanelCnt()));
            views.add(createViewAttrib(viewID, 7, "CL",
                    sv2.getGridRowCnt()));
        }

        // Sub attributes are appended for all five module keys whether or not their end points
        // exist.
        views.addAll(getViewSubAttributes(viewID, new String[]{"PAR", "PAL",
                "TA", "CR", "CL"}));
        return views;
    }

    /**
     * Reads, for every option id in SLICEVIEWOPTS, the attributes stored under it and hands each
     * to the controller. The view type is the attribute's view position minus 1000, so a position
     * of 1003 becomes view type 3; the value is always read as a double.
     */
    private void setViewSubAttributes(CView3d view) {
        for (int opt : SliceViewOptions.SLICEVIEWOPTS) {
            LinkedList<ViewAttrib> attribList = view.getViewAttributeList(opt);
            for (ViewAttrib va : attribList) {
                String moduleKey = va.getModuleKey();
                double opt2 = va.getDoubleValue();
                int viewType = va.getViewPosition() - 1000;
                m_Controller.setStoredSubViewValue(viewType, opt, opt2, moduleKey);
            }
        }
    }


    /**
     * Returns the visible positions of the panel bound to the key; an unknown key returns the
     * empty list created at the start rather than null.
     */
    protected ArrayList<Integer> getVisiblePanelPositions(String moduleKey) {
        ArrayList<Integer> panelPos = new ArrayList<Integer>();

        if (moduleKey.equals("TA")) {
            panelPos = m_PanelAS.getVisiblePanelPositions();
        } else if (moduleKey.equals("PAR")) {
            panelPos = m_PanelSSPAR.getVisiblePanelPositions();
        } else if (moduleKey.equals("PAL")) {
            panelPos = m_PanelSSPAL.getVisiblePanelPositions();
        } else if (moduleKey.equals("CL")) {
            panelPos = m_PanelSSL.getVisiblePanelPositions();
        } else if (moduleKey.equals("CR")) {
            panelPos = m_PanelSSR.getVisiblePanelPositions();
        }

        return panelPos;
    }

    /**
     * Builds the whole layout and control column. Ordering matters in places: the scroll panels
     * must exist before the split panes that hold them, and the split pane listeners are only
     * created here and attached later in setSizes.
     */
    private void createGUI() {

        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Registers this UI under "T" for the DEFAULT_STATE, MAXIMIZE and RESTORE events handled
        // in actionModeChangePerformed.
        m_Controller.addModeChangeListener(getUIKey(), (ActionModeChangeListener) this);

        //****************************************************
        //panels which display cut-faces of the cube
        m_PanelSSPAL = new ScrollPanel(this, m_ImageController, m_Controller, "PAL");
        // The "PAL"/"CL" pair and the "PAR"/"CR" pair are built the same way; each pair is stacked
        // vertically in its own split pane below.
        m_PanelSSL = new ScrollPanel(this, m_ImageController, m_Controller, "CL");
        m_PanelSSPAR = new ScrollPanel(this, m_ImageController, m_Controller, "PAR");
        m_PanelSSR = new ScrollPanel(this, m_ImageController, m_Controller, "CR");

        // m_RightCrossPanel holds "PAL" on top and "CL" below, and is placed to the right of the
        // center divider; m_LeftCrossPanel holds "PAR" over "CR" on the left.
        m_RightCrossPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_PanelSSPAL, m_PanelSSL);
        // Zero minimum sizes let the divider travel all the way to 0 and to the pane's full
        // extent, so one child can be collapsed completely; the maximize checks depend on dividers
        // reaching those exact limits.
        m_RightCrossPanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
        m_RightCrossPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
        m_RightCrossPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
        m_RightCrossPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
        m_RightCrossPanel.setOneTouchExpandable(true);
        m_RightCrossPanel.setDividerSize(m_DividerSize);

        m_LeftCrossPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_PanelSSPAR, m_PanelSSR);
        m_LeftCrossPanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
        m_LeftCrossPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
        m_LeftCrossPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
        m_LeftCrossPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
        m_LeftCrossPanel.setOneTouchExpandable(true);
        m_LeftCrossPanel.setDividerSize(m_DividerSize);

        //panel which displays horizontal slices of the cube-image
        m_PanelAS = new ScrollPanel(this, m_ImageController, m_Controller, "TA");
        // Only the "TA" panel is registered here as a slice change listener under "T".
        m_Controller.addSliceChangeListener(getUIKey(), m_PanelAS);

        //****************************************************
        //panels which are arranged at the center of this UI
        if (m_RendereringEnabled) {
            // The Java3D class is probed by name; if loading it throws anything, the renderer's
            // listener registrations are skipped and the error is printed, but m_RendererPanel
            // itself is untouched, so the layout below still branches only on whether it is null.
            try {
                Class.forName("javax.media.j3d.Canvas3D");
                m_Controller.addSliceChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addModeChangeListener(getUIKey(), m_RendererPanel);
                m_Controller.addAnnotationChangeListener(getUIKey(), m_RendererPanel);
                m_ImageController.addImageChangeListener(m_RendererPanel);
            } catch (Throwable e) {
                System.out.println("Java3D Init Error");
                e.printStackTrace(System.out);
            }
        }

        if (m_RendererPanel != null) {
            // These two actions are handed to the renderer in moduleChangePerformed so that its
            // own maximize and restore buttons call back into this UI.
            m_ActionRestore = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    restoreRenderer();
                }
            };
            m_ActionMaxR = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    maximizeRenderer();
                }
            };
            m_PanelR = createRendPanel(false);
            // With a renderer, the middle split stacks the "TA" panel above the renderer
            // container, and the left split then holds the left cross pane and this middle split.
            m_MiddlePanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_PanelAS, m_PanelR);
            m_MiddlePanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
            m_MiddlePanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
            m_MiddlePanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
            m_MiddlePanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
            m_MiddlePanel.setOneTouchExpandable(true);
            m_MiddlePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_MiddlePanel.setDividerSize(m_DividerSize);

            m_LeftPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LeftCrossPanel, m_MiddlePanel);
            m_LeftPanel.getLeftComponent().setMaximumSize(new Dimension(0, 0));
            m_LeftPanel.getLeftComponent().setMinimumSize(new Dimension(0, 0));
            m_LeftPanel.getRightComponent().setMaximumSize(new Dimension(0, 0));
            m_LeftPanel.getRightComponent().setMinimumSize(new Dimension(0, 0));
            m_LeftPanel.setOneTouchExpandable(true);
            m_LeftPanel.setDividerSize(m_DividerSize);

            // Runs on every property change of the middle split, not only divider moves. When the
            // divider is within 50 pixels of the maximum it snaps to the maximum, hiding the
            // renderer, and deselects the show-renderer button; for a maximum of 700, a location
            // of 660 is snapped to 700. The snap fires this listener again, but then the location
            // equals the maximum and no further set happens.
            m_MiddlePanelListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    m_RendererPanel.setIsMaximized(false);
                    m_IsMaximized = false;
                    if (m_MiddlePanel.getDividerLocation() > m_MaxMiddleLocation - 50) {
                        if (m_MiddlePanel.getDividerLocation() != m_MaxMiddleLocation) {
                            m_MiddlePanel.setDividerLocation(m_MaxMiddleLocation);
                        }
                        m_ShowRendButton.setSelected(false);
                        // When the renderer is collapsed and the other dividers also sit at their
                        // limits, the "TA" panel's maximize button is shown as pressed.
                        if (axialIsMaximized()) {
                            m_PanelAS.setMaximizeButtonState(true);
                        }

                    } else if (rendIsMaximized()) {
                        m_RendererPanel.setIsMaximized(true);
                        m_IsMaximized = true;
                    }
                    setScrollBarVisibleState();
                }
            };

        } else {
            // Without a renderer the left split holds the "TA" panel directly and m_MiddlePanel
            // stays null, which is why later code checks m_RendererPanel before touching the
            // middle split.
            m_LeftPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LeftCrossPanel, m_PanelAS);
        }

        //****************************************************
        //center panel
        m_CenterPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_LeftPanel, m_RightCrossPanel);
        // Clears both left-side maximize buttons first, then presses at most one: "PAR" when the
        // left split and left cross split are both at their maxima, "CR" when the left cross split
        // is at its minimum instead.
        m_LeftCrossPanelListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                m_PanelSSPAR.setMaximizeButtonState(false);
                m_PanelSSR.setMaximizeButtonState(false);

                if (rightPAIsMaximized()) {
                    m_PanelSSPAR.setMaximizeButtonState(true);
                } else if (rightCrossIsMaximized()) {
                    m_PanelSSR.setMaximizeButtonState(true);
                }
            }
        };

        // Mirror of the left cross listener for "PAL" and "CL", based on the center divider being
        // at its minimum; this one also refreshes the scroll bars.
        m_RightCrossPanelListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                m_PanelSSPAL.setMaximizeButtonState(false);
                m_PanelSSL.setMaximizeButtonState(false);

                if (leftPAIsMaximized()) {
                    m_PanelSSPAL.setMaximizeButtonState(true);
                } else if (leftCrossIsMaximized()) {
                    m_PanelSSL.setMaximizeButtonState(true);
                }
                setScrollBarVisibleState();
            }
        };

        // Presses a maximize button only when the left divider sits exactly at its maximum or
        // minimum, using the same helper checks as the cross listeners, and then refreshes the
        // scroll bars.
        m_LeftPanelListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (m_LeftPanel.getDividerLocation() == m_MaxLeftLocation) {
                    if (rightPAIsMaximized()) {
                        m_PanelSSPAR.setMaximizeButtonState(true);
                    } else if (rightCrossIsMaximized()) {
                        m_PanelSSR.setMaximizeButtonState(true);
                    }
                } else if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation) {
                    if (rightPAIsMaximized()) {
                        m_PanelSSPAL.setMaximizeButtonState(true);
                    } else if (rightCrossIsMaximized()) {
                        m_PanelSSL.setMaximizeButtonState(true);
                    }
                }
                setScrollBarVisibleState();
            }
        };

        // Clears all four cross panel buttons and the renderer's maximized state, then presses one
        // again depending on which edge the center or left divider sits at: the minimum edge tests
        // the "PAL"/"CL" pane, the maximum edge tests the "PAR"/"CR" pane.
        m_CenterPanelListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                m_PanelSSPAL.setMaximizeButtonState(false);
                m_PanelSSL.setMaximizeButtonState(false);
                m_PanelSSPAR.setMaximizeButtonState(false);
                m_PanelSSR.setMaximizeButtonState(false);
                if (m_RendererPanel != null)
                    m_RendererPanel.setIsMaximized(false);
                m_IsMaximized = false;
                if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation ||
                        m_LeftPanel.getDividerLocation() == m_MinLeftLocation) {

                    if (leftPAIsMaximized())
                        m_PanelSSPAL.setMaximizeButtonState(true);
                    else if (leftCrossIsMaximized())
                        m_PanelSSL.setMaximizeButtonState(true);
                } else if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation ||
                        m_LeftPanel.getDividerLocation() == m_MaxLeftLocation) {

                    if (rightPAIsMaximized())
                        m_PanelSSPAR.setMaximizeButtonState(true);
                    else if (rightCrossIsMaximized())
                        m_PanelSSR.setMaximizeButtonState(true);
                }
                setScrollBarVisibleState();
            }
        };
        // Background, one-touch arrows and divider size are applied to the center split, which
        // holds the left split on the left and the "PAL"/"CL" pane on the right.
        m_CenterPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_CenterPanel.setOneTouchExpandable(true);
        m_CenterPanel.setDividerSize(m_DividerSize);

        //****************************************************
        //buffer panels on the left and right of this UI to allow space between the menu-bars and the center panel
        m_BufferPanelLeft = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Both buffer panels use the same background colour as the rest of the workspace.
        m_BufferPanelLeft.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_BufferPanelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_BufferPanelRight.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // The horizontal BoxLayout places children left to right: left buffer, center split, right
        // buffer, then the control column added further down.
        add(m_BufferPanelLeft);
        add(m_CenterPanel);
        add(m_BufferPanelRight);

        //****************************************************
        //control panel
        m_ControlPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // The width is fixed to m_ControlPanelWidth; the height of 9999 is large enough that
        // BoxLayout never limits the column vertically.
        m_ControlPanel.setMaximumSize(new Dimension(m_ControlPanelWidth, 9999));
        m_ControlPanel.setPreferredSize(new Dimension(m_ControlPanelWidth, 9999));

        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        // The rounded border sits inside an empty border of 4 pixels on the left and 3 on the
        // right, leaving a gap between the column and its neighbours.
        RoundedBorder rb = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
        Border emptyB = BorderFactory.createEmptyBorder(0, 4, 0, 3);
        Border b = BorderFactory.createCompoundBorder(emptyB, rb);
        m_ControlPanel.setBorder(b);


        m_ControlPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        add(m_ControlPanel);

        //****************************************************
        // adjust panel
        m_AdjustPanel = createAdjustPanel();
        // Each control group follows the same pattern: a clickable label, the content panel, and a
        // FIFO entry whose index the label's mouse handler opens or closes.
        m_AdjustLabelPanel = getExpandLabelPanel(ResImg3D.L_ADJUST, true/*firstAddedPanel*/);

        // A click closes the group when it is visible and opens it only when an image is
        // available, so with no image the groups stay closed; the object browser is resized after
        // either change.
        m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (m_AdjustPanel.isVisible())
                    m_PanelFiFo.close(0);
                else if (m_ImageController.imageAvailable()) {
                    m_PanelFiFo.open(0);
                }
                updateObjectBrowserSize();
            }
        });

        // Index 0 is the adjust group; the same index is used in the label handler above and in
        // openDefaultPanels.
        m_PanelFiFo.addElement(0, m_AdjustPanel, m_AdjustLabelPanel, 18, false);

        // Label, 8-pixel gap, content, 10-pixel gap; the annotation, TMJ and rendering groups
        // repeat this spacing.
        m_ControlPanel.add(m_AdjustLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AdjustPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        //****************************************************
        // annotation panel
        m_AnnotationsPanel = createAnnotationToolPanel();
        // Annotation tools use index 1 in the panel FIFO, with the same open and close rules as
        // the adjust group.
        m_ToolsLabelPanel = getExpandLabelPanel(ResImg.L_ANNOTATION, true/*firstAddedPanel*/);

        m_ToolsLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (m_AnnotationsPanel.isVisible())
                    m_PanelFiFo.close(1);
                else if (m_ImageController.imageAvailable()) {
                    m_PanelFiFo.open(1);
                }
                updateObjectBrowserSize();
            }
        });
        m_PanelFiFo.addElement(1, m_AnnotationsPanel, m_ToolsLabelPanel, 18, false);
        m_ControlPanel.add(m_ToolsLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_AnnotationsPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));

        //****************************************************
        //TMJ panel
        m_TMJEditor = new TMJPAEditor(m_Controller);
        // The editor is registered under "T" for the same mode change events as this UI.
        m_Controller.addModeChangeListener(getUIKey(), (ActionModeChangeListener) m_TMJEditor);
        m_TMJPanel = m_TMJEditor.getPanel();

        // The TMJ panel starts hidden; it becomes visible when the FIFO opens index 2.
        m_TMJPanel.setVisible(false);

        m_TMJLabelPanel = getExpandLabelPanel(ResImg3D.L_TMJ, true/*firstAddedPanel*/);

        m_TMJLabelPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (m_TMJPanel.isVisible())
                    m_PanelFiFo.close(2);
                else if (m_ImageController.imageAvailable()) {
                    m_PanelFiFo.open(2);
                }
                updateObjectBrowserSize();
            }
        });

        m_PanelFiFo.addElement(2, m_TMJPanel, m_TMJLabelPanel, 18, false);

        m_ControlPanel.add(m_TMJLabelPanel);
        m_ControlPanel.add(Box.createVerticalStrut(8));
        m_ControlPanel.add(m_TMJPanel);
        m_ControlPanel.add(Box.createVerticalStrut(10));
        //****************************************************
        // Rendering panel
        if (m_RendererPanel != null) {
            // The rendering control group exists only with a renderer panel and uses FIFO index 3,
            // which RESTORE and onShowRenderer also open.
            m_RendLabelPanel = getExpandLabelPanel(ResImg3D.L_3D_RENDERING, true/*firstAddedPanel*/);
            m_RendPanel = createRendCntlPanel(false);
            m_RendSettingsSelectionPanel = createRendSettingsSelectionCombo();
            // The settings selection combo is inserted at position 0 with a 2-pixel strut at
            // position 1, so it sits above the controls built by createRendCntlPanel.
            m_RendPanel.add(m_RendSettingsSelectionPanel, 0);
            m_RendPanel.add(Box.createVerticalStrut(2), 1);

            m_RendLabelPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (m_RendPanel.isVisible())
                        m_PanelFiFo.close(3);
                    else if (m_ImageController.imageAvailable()) {
                        m_PanelFiFo.open(3);
                    }
                    updateObjectBrowserSize();
                }
            });

            // Hidden until the FIFO opens index 3.
            m_RendPanel.setVisible(false);
            m_PanelFiFo.addElement(3, m_RendPanel, m_RendLabelPanel, 18, false);

            m_ControlPanel.add(m_RendLabelPanel);
            m_ControlPanel.add(Box.createVerticalStrut(8));
            m_ControlPanel.add(m_RendPanel);
            m_ControlPanel.add(Box.createVerticalStrut(10));
        }

        //****************************************************
        // ObjectBrowser grid
        addObjectBrowserGroup(4);

        //****************************************************
        // set default values only for this panel
        this.m_WindowSliderChangeListener = new ChangeListener() {
            // Reads the new window from the slider label, pairs it with the controller's current
            // level, rebuilds the lookup table and announces the change; the level listener below
            // does the same with the roles swapped.
            public void stateChanged(ChangeEvent e) {
                int levelValue;
                int resultWindow;

                resultWindow = updateWindowLabel();
                levelValue = m_ImageController.getLevelValue();
                m_ImageController.updateLookupTable(resultWindow, levelValue);
                m_ImageController.lookupTableChanged();
            }
        };
        m_WindowSlider.addChangeListener(m_WindowSliderChangeListener);

        m_LevelSliderChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int resultLevel;
                int windowValue;

                resultLevel = updateLevelLabel();
                windowValue = m_ImageController.getWindowValue();
                m_ImageController.updateLookupTable(windowValue, resultLevel);
                m_ImageController.lookupTableChanged();
            }
        };
        m_LevelSlider.addChangeListener(m_LevelSliderChangeListener);

        // The sharpen value from the label goes straight to the image controller, followed by the
        // same change notification as the window and level sliders.
        m_SharpenSliderChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int sharpen = updateSharpenLabel();
                m_ImageController.setSharpen(sharpen);
                m_ImageController.lookupTableChanged();
            }
        };
        m_SharpenSlider.addChangeListener(m_SharpenSliderChangeListener);


        // Slider values are the controller's window and level divided by 16, the same scale
        // imageChangePerformed uses; a default window of 4000 sets the slider to 250.
        this.setWindow(m_ImageController.getDefaultWindow() / 16);
        this.setLevel(m_ImageController.getDefaultLevel() / 16);
        this.setSharpen(m_ImageController.getDefaultSharpen());

        // The FIFO is limited to the module's maximum height; setSizes repeats this whenever the
        // workspace is resized.
        int maxHeight = m_Img3DModule.getMaxSize().height;
        m_PanelFiFo.setMaxSize(maxHeight);
        m_Controller.setZoomMode(getUIKey(), true);
    }

    /**
     * opens the default control panels
     */
    public void openDefaultPanels() {
        // Opens the groups in descending order, from index 4, which createGUI passed to
        // addObjectBrowserGroup, down to the adjust group at index 0.
        m_PanelFiFo.open(4);
        m_PanelFiFo.open(3);
        m_PanelFiFo.open(2);
        m_PanelFiFo.open(1);
        m_PanelFiFo.open(0);
    }

    /**
     * return to default view
     */
    public void resetView() {
        // prevent resetView from Generation from the ImageController
        m_Controller.setGenerationState(getUIKey(), false);
        // Every orientation access in this class uses index 0. Generation is turned off above so
        // the steps below do not regenerate views one by one, and it is turned back on at the end
        // only if this UI is selected.
        m_Orientations[0].resetView(true);
        m_Orientations[0].cubeTurned(true);
        m_ImageController.setDefaultLevels();
        // Combo index 2 corresponds to a thickness of 3, since THICKNESS_CHANGE maps a thickness t
        // to index t - 1.
        m_ComboResample.setSelectedIndex(2);

        // Renderer crop, default render values, sliders and view operations are reset only when a
        // renderer panel exists.
        if (m_RendererPanel != null) {
            m_RendererPanel.resetCropRawImage();
            m_ImageController.setDefaultRendValues(0);
            updateRendSliderValues();
            updateRendValues();
            m_RendererPanel.updateViewOperations();
        }

        m_Controller.setDefaultView(getUIKey());

        // Lock mode is switched on; setView may later switch it off again from attribute 26.
        m_Controller.setTMJLockMode(true, m_Selected);

        // Default thickness, distance and grid size are applied to the "TA", "PAR" and "CR" keys
        // only.
        setDefaultThicknessValues("TA");
        setDefaultThicknessValues("PAR");
        setDefaultThicknessValues("CR");
        setDefaultDistanceValues("PAR");
        setDefaultDistanceValues("CR");

        setDefaultGridSize("PAR");
        setDefaultGridSize("CR");

        m_Controller.setZoomMode(getUIKey(), true);
        m_Controller.showOverlay(getUIKey(), true);
        m_ButtonShowOLns.setSelected(true);
        m_ButtonZoom.setSelected(true);

        //re-activate 3dviews updates
        m_Controller.setGenerationState(getUIKey(), m_Selected);

        // Cube edit mode is turned off both on the toggle button and in the controller, with a
        // divider location of 0.
        m_EditCubeButton.setSelected(false);
        m_Controller.setCubeEditMode(getUIKey(), false /*state*/, 0 /*dividerLocation*/);
    }

    public Model2D getCurrentModel2D() {
        return m_CurrentModel2D;
    }

    public void deleteCurrentModel2D() {
        // Nothing happens unless a current model exists and its viewType() is true; the view is
        // looked up under "T" by the model's annotation number.
        if (m_CurrentModel2D != null && m_CurrentModel2D.viewType()) {

            CView3d cv3d = m_Controller.getView(getUIKey(), m_CurrentModel2D.getAnnotationNumber());

            deleteView(cv3d);
        }
    }

    /**
     * Applies a stored view to the workspace. Types 6, 1 and 7 restore the whole layout, type 4
     * restores one module named in the view name, and the "TA" slice is set afterwards for every
     * type. Any exception inside the switch is printed and, for type 4 only, reported in a dialog.
     * Generation is turned back on only when isSCVInvocation is true.
     */
    public void setView(int index, CView3d view, boolean isSCVInvocation, boolean arrangeLookupTable) {

        // A view with no attributes is ignored entirely, including the generation state.
        if (view.getViewAttributes().size() == 0) {
            return;
        }
        View3d view3d = view.getView3d();

        // prevent resetView from Generation from the ImageController
        m_Controller.setGenerationState(getUIKey(), false);
        m_Orientations[0].setView(view);
        m_Orientations[0].cubeTurned(true);
        int viewType = Integer.valueOf(view3d.getViewType());
        // Type 4 views leave the lookup table alone; for the other types the gamma is applied only
        // when positive.
        if (viewType != 4) {
            // lookup table values are taken from the view for non-annotation views only
            double gammaValue = view3d.getViewGamma();
            if (gammaValue > 0)
                m_ImageController.setGammaValue(view3d.getViewGamma());
            int vlevel = view3d.getViewLevel();
            int vwindow = view3d.getViewWindow();
            ViewAttrib va;
            int vSharpenValue = 0;
            va = view.getViewAttribute(22, getUIKey());
            if (va != null)
                vSharpenValue = va.getIntValue();

            // The table is rebuilt from level ± window / 2 with integer division: level 1000 and
            // window 400 give 800 to 1200, and window 401 gives the same range. It runs only when
            // the caller asks for it and both values are non-negative.
            if (arrangeLookupTable && vlevel >= 0 && vwindow >= 0) {
                m_ImageController.updateLookupTable(vlevel - vwindow / 2, vlevel + vwindow / 2, gammaValue);
                m_ImageController.setSharpen(vSharpenValue);
                m_ImageController.lookupTableChanged();

            } else if (arrangeLookupTable) {
                System.out.println("VoxelCubeUI:setView:View has bad level and window values");
            }
        }

        try {
            switch (viewType) {
                case 6:
                case 1:
                case 7:

                    // Renderer settings are read only for type 1 views that carry attribute 13 and
                    // only when a renderer exists. Ids 14 to 21 are then read without null checks,
                    // so a missing one throws into the catch below, leaving the settings applied
                    // so far in place.
                    ViewAttrib va = view.getViewAttribute(13);
                    if (viewType == 1 && m_RendererPanel != null && va != null) {
                        int vBrightnessValue = va.getIntValue();
                        m_ImageController.setRendBrightness(vBrightnessValue);
                        int vContrastValue = view.getViewAttribute(14).getIntValue();
                        m_ImageController.setRendContrast(vContrastValue);
                        int vThresholdValue = view.getViewAttribute(12).getIntValue();
                        m_ImageController.setRendThreshold(0, vThresholdValue);
                        int vTransparencyValue = view.getViewAttribute(11).getIntValue();
                        m_ImageController.setRendTransparency(0, vTransparencyValue);

                        // The render mode falls back to 2 when attribute 27 is absent.
                        ViewAttrib attrib = view.getViewAttribute(27);
                        int mode = 2;
                        if (attrib != null) {
                            mode = attrib.getIntValue();
                        }
                        m_ImageController.setRendMode(mode);
                        double vRotationValue = view.getViewAttribute(15).getDoubleValue();
                        m_ImageController.setRendRotation(vRotationValue);
                        double vTiltValue = view.getViewAttribute(16).getDoubleValue();
                        m_ImageController.setRendTilt(vTiltValue);
                        double vScaleValue = view.getViewAttribute(17).getDoubleValue();
                        m_ImageController.setRendScale(vScaleValue);
                        double vCutValue = view.getViewAttribute(18).getDoubleValue();
                        m_ImageController.setRendCut(vCutValue);
                        Vector3d vector = new Vector3d();
                        vector.x = view.getViewAttribute(19).getDoubleValue();
                        vector.y = view.getViewAttribute(20).getDoubleValue();
                        vector.z = view.getViewAttribute(21).getDoubleValue();
                        m_ImageController.setRendTranslation(vector);
                    }

                    // The renderer's sliders and view operations are refreshed for all three
                    // types, even when no render settings were read above.
                    if (m_RendererPanel != null) {
                        updateRendSliderValues();
                        updateRendValues();
                        m_RendererPanel.updateViewOperations();
                    }
                    ViewAttrib va2 = view.getViewAttribute(26);
                    if (va2 != null) {
                        boolean isEaualized = va2.getIntValue() == 1;
                        m_Controller.setTMJLockMode(isEaualized, m_Selected);
                    } else {
                        // old views have no density balance attribute
                        m_Controller.setTMJLockMode(false, m_Selected);
                    }
                    // Stays true only if neither "PAR" nor "PAL" carries attribute 10; in that
                    // case lock mode is switched on and default grids are set for "PAR" and "CR".
                    boolean isOldVersion = true;
                    ViewAttrib va3 = view.getViewAttribute(10, "PAR");
                    if (va3 != null) {
                        isOldVersion = false;
                        // The end point string must split into four parts that Double.valueOf
                        // accepts; "1.5:2:3:4" sets the "R" line to 1.5, 2, 3, 4. Fewer parts
                        // throw into the catch below.
                        String[] pa = va3.getStringValue().split(":");
                        m_Controller.setNewPA(Double.valueOf(pa[0]).doubleValue(),
                                Double.valueOf(pa[1]).doubleValue(),
                                Double.valueOf(pa[2]).doubleValue(),
                                Double.valueOf(pa[3]).doubleValue(), "R");

                        // Attributes 2 and 3 are read without a module key, so both side blocks
                        // apply the same data range.
                        int vLevelMin = view.getViewAttribute(2).getIntValue();
                        int vLevelMax = view.getViewAttribute(3).getIntValue();
                        m_Controller.setDataRange(getUIKey(), vLevelMin, vLevelMax);

                        // Order for each side: distance and thickness of the PA module, its grid,
                        // then section width, distance and thickness of the crossing module, then
                        // the crossing slice before the PA slice, and the crossing grid last.
                        ViewAttrib dis = view.getViewAttribute(5, "PAR");
                        m_Controller.adjustDistance(dis.getDoubleValue(), false, "PAR");
                        ViewAttrib thick = view.getViewAttribute(4, "PAR");
                        m_Controller.adjustThickness(thick.getDoubleValue(), false, "PAR");
                        int totalPanels = view.getViewAttribute(6, m_PanelSSPAR.getModuleKey()).getIntValue();
                        int rowCount = view.getViewAttribute(7, m_PanelSSPAR.getModuleKey()).getIntValue();
                        // The first grid argument is total / rows, e.g. 6 panels in 2 rows give
                        // setGridSize(3, 2); a row count of 0 throws an ArithmeticException that
                        // the catch below handles.
                        m_PanelSSPAR.setGridSize(totalPanels / rowCount, rowCount);

                        ViewAttrib secWidth = view.getViewAttribute(9, "CR");
                        m_Controller.adjustSectionWidth("CR", secWidth.getDoubleValue(), false);
                        ViewAttrib dis1 = view.getViewAttribute(5, "CR");
                        m_Controller.adjustDistance(dis1.getDoubleValue(), false, "CR");
                        ViewAttrib thick2 = view.getViewAttribute(4, "CR");
                        m_Controller.adjustThickness(thick2.getDoubleValue(), false, "CR");

                        ViewAttrib slice1 = view.getViewAttribute(8, "CR");
                        m_Controller.sliceChange("CR", slice1.getIntValue(), false);
                        ViewAttrib slice2 = view.getViewAttribute(8, "PAR");
                        m_Controller.sliceChange("PAR", slice2.getIntValue(), false);
                        int totalPanels2 = view.getViewAttribute(6, m_PanelSSR.getModuleKey()).getIntValue();
                        int rowCount2 = view.getViewAttribute(7, m_PanelSSR.getModuleKey()).getIntValue();
                        m_PanelSSR.setGridSize(totalPanels2 / rowCount2, rowCount2);
                    }

                    // Same sequence for "PAL" and "CL", setting the "L" line; a view may carry
                    // either side, both or neither.
                    va3 = view.getViewAttribute(10, "PAL");
                    if (va3 != null) {
                        isOldVersion = false;
                        String[] pa = va3.getStringValue().split(":");
                        m_Controller.setNewPA(Double.valueOf(pa[0]).doubleValue(),
                                Double.valueOf(pa[1]).doubleValue(),
                                Double.valueOf(pa[2]).doubleValue(),
                                Double.valueOf(pa[3]).doubleValue(), "L");

                        int vLevelMin = view.getViewAttribute(2).getIntValue();
                        int vLevelMax = view.getViewAttribute(3).getIntValue();
                        m_Controller.setDataRange(getUIKey(), vLevelMin, vLevelMax);

                        ViewAttrib dis = view.getViewAttribute(5, "PAL");
                        m_Controller.adjustDistance(dis.getDoubleValue(), false, "PAL");
                        ViewAttrib thick = view.getViewAttribute(4, "PAL");
                        m_Controller.adjustThickness(thick.getDoubleValue(), false, "PAL");
                        int totalPanels = view.getViewAttribute(6, m_PanelSSPAL.getModuleKey()).getIntValue();
                        int rowCount = view.getViewAttribute(7, m_PanelSSPAL.getModuleKey()).getIntValue();
                        m_PanelSSPAL.setGridSize(totalPanels / rowCount, rowCount);

                        ViewAttrib secWidth = view.getViewAttribute(9, "CL");
                        m_Controller.adjustSectionWidth("CL", secWidth.getDoubleValue(), false);
                        ViewAttrib dis2 = view.getViewAttribute(5, "CL");
                        m_Controller.adjustDistance(dis2.getDoubleValue(), false, "CL");
                        ViewAttrib thick2 = view.getViewAttribute(4, "CL");
                        m_Controller.adjustThickness(thick2.getDoubleValue(), false, "CL");

                        ViewAttrib slice1 = view.getViewAttribute(8, "CL");
                        m_Controller.sliceChange("CL", slice1.getIntValue(), false);
                        ViewAttrib slice2 = view.getViewAttribute(8, "PAL");
                        m_Controller.sliceChange("PAL", slice2.getIntValue(), false);
                        int totalPanels2 = view.getViewAttribute(6, m_PanelSSL.getModuleKey()).getIntValue();
                        int rowCount2 = view.getViewAttribute(7, m_PanelSSL.getModuleKey()).getIntValue();
                        m_PanelSSL.setGridSize(totalPanels2 / rowCount2, rowCount2);
                    }
                    if (isOldVersion) {
                        m_Controller.setTMJLockMode(true, m_Selected);
                        setDefaultGridSize("PAR");
                        setDefaultGridSize("CR");
                    }
                    // Sub attributes are applied after all per-module values, so they take effect
                    // on top of them.
                    setViewSubAttributes(view);

                    break;

                case 4:
                    // The view name is expected as "number:key:label"; the key is the second part,
                    // and a name without a colon throws into the catch, which shows the
                    // deprecated-view dialog for type 4.
                    String model2DName = view3d.getViewName().split(":")[1];
                    ViewAttrib va4 = view.getViewAttribute(26);
                    if (va4 != null) {
                        boolean isEaualized1 = va4.getIntValue() == 1;
                        m_Controller.setTMJLockMode(isEaualized1, m_Selected);
                    } else {
                        // old views have no density balance attribute
                        m_Controller.setTMJLockMode(false, m_Selected);
                    }
                    // Only keys ending in "R" or "L" restore end points, grids, distance,
                    // thickness and data range; a "TA" view skips this block and only sets slices.
                    if (model2DName.endsWith("R") || model2DName.endsWith("L")) {
                        if (model2DName.equals("PAR")) {
                            String[] pa = view.getViewAttribute(10, "PAR").getStringValue().split(":");
                            m_Controller.setNewPA(Double.valueOf(pa[0]).doubleValue(),
                                    Double.valueOf(pa[1]).doubleValue(),
                                    Double.valueOf(pa[2]).doubleValue(),
                                    Double.valueOf(pa[3]).doubleValue(), "R");

                            ViewAttrib secWidth = view.getViewAttribute(9, "CR");
                            m_Controller.adjustSectionWidth("CR", secWidth.getDoubleValue(), false);
                            int totalPanels2 = view.getViewAttribute(6, m_PanelSSPAR.getModuleKey()).getIntValue();
                            int rowCount2 = view.getViewAttribute(7, m_PanelSSPAR.getModuleKey()).getIntValue();
                            m_PanelSSPAR.setGridSize(totalPanels2 / rowCount2, rowCount2);

                        } else if (model2DName.equals("PAL")) {
                            String[] pa = view.getViewAttribute(10, "PAL").getStringValue().split(":");
                            m_Controller.setNewPA(Double.valueOf(pa[0]).doubleValue(),
                                    Double.valueOf(pa[1]).doubleValue(),
                                    Double.valueOf(pa[2]).doubleValue(),
                                    Double.valueOf(pa[3]).doubleValue(), "L");

                            ViewAttrib secWidth = view.getViewAttribute(9, "CL");
                            m_Controller.adjustSectionWidth("CL", secWidth.getDoubleValue(), false);
                            int totalPanels2 = view.getViewAttribute(6, m_PanelSSPAL.getModuleKey()).getIntValue();
                            int rowCount2 = view.getViewAttribute(7, m_PanelSSPAL.getModuleKey()).getIntValue();
                            m_PanelSSPAL.setGridSize(totalPanels2 / rowCount2, rowCount2);

                        } else if (model2DName.equals("CR")) {
                            // A "CR" view takes its line from the "PAR" end points and a "CL" view
                            // from the "PAL" ones, so one attribute 10 serves both modules of a
                            // side.
                            String[] pa = view.getViewAttribute(10, "PAR").getStringValue().split(":");
                            m_Controller.setNewPA(Double.valueOf(pa[0]).doubleValue(),
                                    Double.valueOf(pa[1]).doubleValue(),
                                    Double.valueOf(pa[2]).doubleValue(),
                                    Double.valueOf(pa[3]).doubleValue(), "R");

                            ViewAttrib secWidth = view.getViewAttribute(9, "CR");
                            m_Controller.adjustSectionWidth("CR", secWidth.getDoubleValue(), false);
                            int totalPanels2 = view.getViewAttribute(6, m_PanelSSR.getModuleKey()).getIntValue();
                            int rowCount2 = view.getViewAttribute(7, m_PanelSSR.getModuleKey()).getIntValue();
                            m_PanelSSR.setGridSize(totalPanels2 / rowCount2, rowCount2);

                        } else if (model2DName.equals("CL")) {
                            String[] pa = view.getViewAttribute(10, "PAL").getStringValue().split(":");
                            m_Controller.setNewPA(Double.valueOf(pa[0]).doubleValue(),
                                    Double.valueOf(pa[1]).doubleValue(),
                                    Double.valueOf(pa[2]).doubleValue(),
                                    Double.valueOf(pa[3]).doubleValue(), "L");

                            ViewAttrib secWidth = view.getViewAttribute(9, "CL");
                            m_Controller.adjustSectionWidth("CL", secWidth.getDoubleValue(), false);
                            int totalPanels2 = view.getViewAttribute(6, m_PanelSSL.getModuleKey()).getIntValue();
                            int rowCount2 = view.getViewAttribute(7, m_PanelSSL.getModuleKey()).getIntValue();
                            m_PanelSSL.setGridSize(totalPanels2 / rowCount2, rowCount2);

                        }
                        // Distance and thickness are read under the view's own module key, so a
                        // "CL" view restores "CL" values only.
                        ViewAttrib dis = view.getViewAttribute(5, model2DName);
                        m_Controller.adjustDistance(dis.getDoubleValue(), false, model2DName);
                        ViewAttrib thick = view.getViewAttribute(4, model2DName);
                        m_Controller.adjustThickness(thick.getDoubleValue(), false, model2DName);
                        int vLevelMin = view.getViewAttribute(2).getIntValue();
                        int vLevelMax = view.getViewAttribute(3).getIntValue();
                        m_Controller.setDataRange(getUIKey(), vLevelMin, vLevelMax);
                    }

                    // Slice X goes to the crossing module of the view's key via
                    // Constant3D.getCrossingTMJKey and slice Y to the key itself; negative slices
                    // and "TA" views skip both.
                    if (view3d.getSliceX() >= 0 && model2DName != null) {
                        if (!model2DName.equals("TA"))
                            m_Controller.sliceChange(Constant3D.getCrossingTMJKey(model2DName),
                                    view3d.getSliceX(), false);
                    }
                    if (view3d.getSliceY() >= 0 && model2DName != null) {
                        if (!model2DName.equals("TA"))
                            m_Controller.sliceChange(model2DName, view3d.getSliceY(), false);
                    }
                    break;
            }
            // The "TA" slice is set for every view type, but only if the switch above completed
            // without an exception.
            if (view3d.getSliceZ() >= 0) {
                m_Controller.sliceChange("TA", view3d.getSliceZ(), false);
            }
        } catch (Exception vce) {
            // The failure is printed with the view name and id; the workspace keeps whatever was
            // applied before the exception.
            System.out.println("VIEW " + view3d.getViewName() + " id " + view3d.getViewID());
            vce.printStackTrace(System.out);
            if (viewType == 4) {
                JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_DEPRECATED_VIEW, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
            }
        }

        // re-activate 3dviews updates
        if (isSCVInvocation) {
            // setStoredValues passes false here, so its caller is responsible for turning
            // generation back on.
            m_Controller.setGenerationState(getUIKey(), m_Selected);
        }
    }

    public ActionController getController() {
        return m_Controller;
    }

    public void addAnnotationListener(AnnotationChangeListener acl) {
        // A null listener is ignored instead of being registered.
        if (acl != null) {
            m_Controller.addAnnotationChangeListener(getUIKey(), acl);
        }
    }

    /**
     * Handles controller mode events after the superclass. DEFAULT_STATE clears the cube edit
     * toggle, MAXIMIZE saves the divider locations and drives the dividers so the named panel
     * fills the center pane, and RESTORE brings all panels back. Each setDividerLocation fires the
     * split pane listeners once setSizes has attached them.
     */
    public void actionModeChangePerformed(ActionModeChangeEvent amce) {
        super.actionModeChangePerformed(amce);
        int id = amce.getID();

        amce.on();
        if (id == ActionModeChangeEvent.DEFAULT_STATE) {
            m_PrevCubeEditMode = false;

            m_EditCubeButton.setSelected(m_PrevCubeEditMode);
        } else if (id == ActionModeChangeEvent.MAXIMIZE) {
            String moduleKey = amce.getModuleKey();

            // For "TA": center to its maximum collapses the "PAL"/"CL" pane, left to its minimum
            // collapses the "PAR"/"CR" pane, and with a renderer the middle divider at its maximum
            // collapses the renderer.
            if (moduleKey.equals("TA")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
                // The middle split exists only when a renderer panel exists.
                if (m_MiddlePanel != null)
                    m_PrevMiddleLocation = m_MiddlePanel.getDividerLocation();

                m_PanelSSPAL.setScrollBarVisible(false);
                m_PanelSSL.setScrollBarVisible(false);
                m_PanelSSPAR.setScrollBarVisible(false);
                m_PanelSSR.setScrollBarVisible(false);
                if (m_RendererPanel != null) {
                    m_RendererPanel.setVisible(false);
                    m_MiddlePanel.setDividerLocation(m_MaxMiddleLocation);
                    m_MiddlePanel.validate();
                }
                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_CenterPanel.validate();
                m_LeftPanel.setDividerLocation(m_MinLeftLocation);
                m_LeftPanel.validate();
            } else if (moduleKey.equals("PAR")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
                m_PrevLeftCrossLocation = m_LeftCrossPanel.getDividerLocation();

                m_PanelSSPAL.setScrollBarVisible(false);
                m_PanelSSL.setScrollBarVisible(false);
                m_PanelSSR.setScrollBarVisible(false);
                m_PanelAS.setScrollBarVisible(false);
                if (m_RendererPanel != null)
                    m_RendererPanel.setVisible(false);
                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_CenterPanel.validate();
                m_LeftPanel.setDividerLocation(m_MaxLeftLocation);
                m_LeftPanel.validate();
                m_LeftCrossPanel.setDividerLocation(m_MaxLeftCrossLocation);
                m_LeftCrossPanel.validate();
            } else if (moduleKey.equals("CR")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
                m_PrevLeftCrossLocation = m_LeftCrossPanel.getDividerLocation();

                m_PanelSSPAL.setScrollBarVisible(false);
                m_PanelSSL.setScrollBarVisible(false);
                m_PanelSSPAR.setScrollBarVisible(false);
                m_PanelAS.setScrollBarVisible(false);
                if (m_RendererPanel != null)
                    m_RendererPanel.setVisible(false);
                m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
                m_CenterPanel.validate();
                m_LeftPanel.setDividerLocation(m_MaxLeftLocation);
                m_LeftPanel.validate();
                m_LeftCrossPanel.setDividerLocation(m_MinLeftCrossLocation);
                m_LeftCrossPanel.validate();
            } else if (moduleKey.equals("PAL")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevRightCrossLocation = m_RightCrossPanel.getDividerLocation();

                m_PanelSSL.setScrollBarVisible(false);
                m_PanelSSPAR.setScrollBarVisible(false);
                m_PanelSSR.setScrollBarVisible(false);
                m_PanelAS.setScrollBarVisible(false);
                if (m_RendererPanel != null)
                    m_RendererPanel.setVisible(false);
                m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                m_CenterPanel.validate();
                m_RightCrossPanel.setDividerLocation(m_MaxRightCrossLocation);
                m_RightCrossPanel.validate();
            } else if (moduleKey.equals("CL")) {
                m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
                m_PrevRightCrossLocation = m_RightCrossPanel.getDividerLocation();

                m_PanelSSPAL.setScrollBarVisible(false);
                m_PanelSSPAR.setScrollBarVisible(false);
                m_PanelSSR.setScrollBarVisible(false);
                m_PanelAS.setScrollBarVisible(false);
                if (m_RendererPanel != null)
                    m_RendererPanel.setVisible(false);
                m_CenterPanel.setDividerLocation(m_MinCenterLocation);
                m_CenterPanel.validate();
                m_RightCrossPanel.setDividerLocation(m_MinRightCrossLocation);
                m_RightCrossPanel.validate();
            }
        } else if (id == ActionModeChangeEvent.RESTORE) {
            // Every maximize button is released and every scroll bar shown before the dividers
            // move back.
            m_IsMaximized = false;

            m_PanelSSPAR.setMaximizeButtonState(false);
            m_PanelSSR.setMaximizeButtonState(false);
            m_PanelSSPAL.setMaximizeButtonState(false);
            m_PanelSSL.setMaximizeButtonState(false);
            m_PanelAS.setMaximizeButtonState(false);

            m_PanelSSPAL.setScrollBarVisible(true);
            m_PanelSSL.setScrollBarVisible(true);
            m_PanelSSPAR.setScrollBarVisible(true);
            m_PanelSSR.setScrollBarVisible(true);
            m_PanelAS.setScrollBarVisible(true);

            // A saved location that sits at either limit would restore a collapsed state, so it is
            // replaced by a default: with a center pane 750 high, both cross dividers go to 300
            // (750 / 2.5).
            if (m_PrevLeftCrossLocation == m_MaxLeftCrossLocation ||
                    m_PrevLeftCrossLocation == m_MinLeftCrossLocation)
                m_PrevLeftCrossLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_LeftCrossPanel.setDividerLocation(m_PrevLeftCrossLocation);
            m_LeftCrossPanel.validate();

            if (m_PrevRightCrossLocation == m_MaxRightCrossLocation ||
                    m_PrevRightCrossLocation == m_MinRightCrossLocation)
                m_PrevRightCrossLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_RightCrossPanel.setDividerLocation(m_PrevRightCrossLocation);
            m_RightCrossPanel.validate();

            // The same fallback for the horizontal dividers: with a center pane 900 wide, the
            // center divider goes to 600 and the left divider to 300.
            if (m_PrevCenterLocation == m_MaxCenterLocation ||
                    m_PrevCenterLocation == m_MinCenterLocation)
                m_PrevCenterLocation = 2 * m_CenterPanel.getWidth() / 3;
            m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            m_CenterPanel.validate();

            if (m_PrevLeftLocation == m_MaxLeftLocation ||
                    m_PrevLeftLocation == m_MinLeftLocation)
                m_PrevLeftLocation = m_CenterPanel.getWidth() / 3;
            m_LeftPanel.setDividerLocation(m_PrevLeftLocation);
            m_LeftPanel.validate();
            // With a renderer, it is shown again, its control group opened, and the middle divider
            // restored, falling back to half the center pane height.
            if (m_RendererPanel != null) {
                m_RendererPanel.setVisible(true);
                m_PanelFiFo.open(3);
                if (m_PrevMiddleLocation == m_MaxMiddleLocation ||
                        m_PrevMiddleLocation == m_MinMiddleLocation)
                    m_PrevMiddleLocation = m_CenterPanel.getHeight() / 2;
                m_MiddlePanel.setDividerLocation(m_PrevMiddleLocation);
                m_MiddlePanel.validate();
            }
        }
    }

    /**
     * On every module change the TMJ editor is concluded, the edit state reset and the current
     * model cleared, whatever module became active. When this UI is the new module, generation is
     * enabled only if an image is available, and setSizes runs on the first visit only.
     */
    public void moduleChangePerformed(ModuleChangeEvent mce) {
        int id = mce.getID();

        mce.on();
        if (id == ModuleChangeEvent.MODULE_CHANGED) {
            m_TMJEditor.conclude();
            m_Controller.setDefaultEditState(getUIKey());
            m_CurrentModel2D = null;
            String moduleKey = mce.getModuleKey();
            if (m_RendereringEnabled) {
                // With rendering enabled the renderer is added to the renderer container with this
                // UI's maximize and restore actions; when another module becomes active it is
                // removed again with its actions.
                if (getUIKey().equals(moduleKey)) {
                    m_PanelR.add(m_RendererPanel);
                    m_RendererPanel.addMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_RendLightDirButton.setSelected(m_RendererPanel.getLightDirection());
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                    m_Controller.moduleVisible(getUIKey());
                    if (m_FirstVisit) {
                        setSizes();
                        m_FirstVisit = false;
                    }
                    // The canvas size, buttons, sliders and plane visibility are refreshed after
                    // the renderer is re-added, so it shows this UI's state.
                    resetRendererSize();
                    updateRendButtonStates();
                    updateRendSliderValues();
                    updateRenderingPlaneVisibility();
                    m_ProfaceObjGrp.updateProfaceButtonStates();
                    if (m_RendThresholdSlider != null)
                        m_RendThresholdSlider.requestFocus();
                } else {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false);
                    m_RendererPanel.removeMaximizeButton(m_ActionMaxR, m_ActionRestore);
                    m_PanelR.remove(m_RendererPanel);
                }
            } else {
                if (getUIKey().equals(moduleKey)) {
                    m_Selected = true;
                    m_Controller.setGenerationState(getUIKey(), m_ImageController.imageAvailable());
                    if (m_FirstVisit) {
                        setSizes();
                        m_FirstVisit = false;
                    }
                } else {
                    m_Selected = false;
                    m_Controller.setGenerationState(getUIKey(), false);
                }
            }
        }
    }

    /**
     * Dispatches image events. STORE_VIEW saves the current workspace and divider locations,
     * CLEAR_IMAGE resets cube 0, OPEN_IMAGE and INIT_DONE rebuild the workspace for the new image,
     * and LOOKUP_TABLE_CHANGED and THICKNESS_CHANGE sync the controls with the controller.
     */
    public void imageChangePerformed(ImageChangeEvent ice) {
        int id = ice.getID();


        if (id == ImageChangeEvent.VIEWS_CHANGED) {
            this.setCurrentModel2D(null);
            updateViews();
        } else if (id == ImageChangeEvent.STORE_VIEW) {

            CView3d vh;
            // The stored view is named ":T" and typed 6, the type setStoredValues looks for.
            // Generated attributes come first and any attributes already on the view are appended
            // after them; the view is stored at index 0 as type 6.
            vh = m_Orientations[0].getView(this);
            vh.setViewName(":" + getUIKey());
            vh.setViewType(6);
            LinkedList viewAttributeList = getViewAttributes(vh.getViewID(), false);
            LinkedList userAttribs = vh.getViewAttributes();
            if (userAttribs != null)
                viewAttributeList.addAll(userAttribs);
            vh.setViewAttributes(viewAttributeList);
            m_ImageController.addVoxelCubeView(0, vh, 6);

            //set split pane dividerlocation
            int dividerLocation;
            // Divider locations go into local settings 500 (center), 502 (middle), 501 (left), 504
            // (right cross) and 503 (left cross); setSizes reads these keys back. A location of -1
            // is not stored.
            dividerLocation = m_CenterPanel.getDividerLocation();
            if (dividerLocation > -1) {
                m_ImageController.setLocalSettingValue(500, dividerLocation);
            }

            if (m_RendererPanel != null) {
                dividerLocation = m_MiddlePanel.getDividerLocation();
                if (dividerLocation > -1) {
                    m_ImageController.setLocalSettingValue(502, dividerLocation);
                }
            }

            dividerLocation = m_LeftPanel.getDividerLocation();
            if (dividerLocation > -1) {
                m_ImageController.setLocalSettingValue(501, dividerLocation);
            }

            dividerLocation = m_RightCrossPanel.getDividerLocation();
            if (dividerLocation > -1) {
                m_ImageController.setLocalSettingValue(504, dividerLocation);
            }

            dividerLocation = m_LeftCrossPanel.getDividerLocation();
            if (dividerLocation > -1) {
                m_ImageController.setLocalSettingValue(503, dividerLocation);
            }

        } else if (id == ImageChangeEvent.CLEAR_IMAGE) {

            int imgID = ice.getCubeId();
            // Only cube id 0 clears the proface elements, closes all control groups and clears the
            // controller's data; other ids are ignored.
            if (imgID == 0) {
                m_ImageController.clearProfaceElements();
                m_ProfaceObjGrp.updateProfaces(null);
                this.closeAllPanels();
                m_Controller.clearData(getUIKey(), imgID);
            }

        } else if (id == ImageChangeEvent.OPEN_IMAGE
                || id == ImageChangeEvent.INIT_DONE) {          // available images have changed

            // Slider values use the same division by 16 as createGUI before setImageVisible
            // rebuilds the workspace.
            int windowRaw = m_ImageController.getWindowValue() / 16;
            int levelRaw = m_ImageController.getLevelValue() / 16;

            setWindow(windowRaw);
            setLevel(levelRaw);
            setSharpen(m_ImageController.getSharpen());
            setImageVisible();

            if (m_RendererPanel != null) {
                updateRendButtonStates();
            }
        } else if (id == ImageChangeEvent.LOOKUP_TABLE_CHANGED) {      // lookup table has changed

            // Only the sliders are updated and the controller notified; the lookup table itself
            // has already changed.
            int window = m_ImageController.getWindowValue() / 16;
            int level = m_ImageController.getLevelValue() / 16;
            setWindow(window);
            setLevel(level);
            setSharpen(m_ImageController.getSharpen());
            m_Controller.lookupTableChanged(getUIKey());
        } else if (id == ImageChangeEvent.THICKNESS_CHANGE) {
            // The combo index is the thickness minus 1, so a thickness of 3 selects index 2.
            // Nothing happens when that index is already selected or equals the last item's index.
            // The listener is removed around setSelectedIndex so the programmatic change does not
            // fire the resampling action, and the controller receives the thickness again as index
            // + 1.
            int thickness = m_ImageController.getThickness() - 1;

            if (thickness != m_ComboResample.getSelectedIndex() && thickness != m_ComboResample.getItemCount() - 1) {
                m_ComboResample.removeActionListener(m_ResamplingAction);
                m_ComboResample.setSelectedIndex(thickness);
                m_ComboResample.addActionListener(m_ResamplingAction);
                m_Controller.setThicknessInVoxels(getUIKey(), thickness + 1);
            }
        } else if (id == ImageChangeEvent.RESET_CURSOR) {
            // Clears the cursor on this UI and all five slice panels; a null cursor makes each
            // component use its parent's cursor.
            resetCursor();
        }
    }

    private void resetRendererSize() {
        // A maximized renderer gets a square canvas 8 pixels less than the center pane height,
        // e.g. 792 by 792 for a height of 800. Otherwise the width and height are each reduced by
        // a saved location and a 30-pixel margin, and the renderer is shown.
        if (m_IsMaximized) {
            int rendPanelSize = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(rendPanelSize, rendPanelSize));
            m_RendererPanel.setIsMaximized(true);
        } else {
            int rendXSize = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
            int rendYSize = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
            m_RendererPanel.setCanvasSize(new Dimension(rendXSize, rendYSize));
            m_RendererPanel.setVisible(true);
            m_RendererPanel.setIsMaximized(false);
        }
    }

    private void restoreRenderer() {
        // With no saved locations yet, defaults come from the center pane size: for 1400 by 800,
        // center 320 (800 / 2.5), upper 700 and lower 1000 (1400 / 1.4).
        if (m_PrevCenterLocation < 0) {
            m_PrevCenterLocation = (int) (m_CenterPanel.getHeight() / 2.5);
            m_PrevUpperLocation = m_CenterPanel.getWidth() / 2;
            m_PrevLowerLocation = (int) (m_CenterPanel.getWidth() / 1.4);
        }

        m_IsMaximized = false;
        // Continuing the example: width 1400 - 1000 - 30 = 370 and height 800 - 320 - 30 = 450, so
        // the square canvas is 370 by 370.
        int rendXSize = m_CenterPanel.getWidth() - m_PrevLowerLocation - 30;
        int rendYSize = m_CenterPanel.getHeight() - m_PrevCenterLocation - 30;
        // square canvas limited by the smaller side
        if (rendXSize > rendYSize)
            rendXSize = rendYSize;
        m_RendererPanel.setCanvasSize(new Dimension(rendXSize, rendXSize));

        m_PanelSSPAL.setScrollBarVisible(true);
        m_PanelSSL.setScrollBarVisible(true);
        m_PanelSSPAR.setScrollBarVisible(true);
        m_PanelSSR.setScrollBarVisible(true);
        // All five dividers go back to their saved locations, each followed by validate so the new
        // layout takes effect immediately.
        m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
        m_CenterPanel.validate();
        m_MiddlePanel.setDividerLocation(m_PrevMiddleLocation);
        m_MiddlePanel.validate();
        m_LeftPanel.setDividerLocation(m_PrevLeftLocation);
        m_LeftPanel.validate();
        m_LeftCrossPanel.setDividerLocation(m_PrevLeftCrossLocation);
        m_LeftCrossPanel.validate();
        m_RightCrossPanel.setDividerLocation(m_PrevRightCrossLocation);
        m_RightCrossPanel.validate();
        m_RendererPanel.setIsMaximized(false);
    }

    private void maximizeRenderer() {
        // Does nothing if the renderer is already maximized. Otherwise it saves three locations,
        // then center to its maximum, left to its minimum and middle to its minimum leave only the
        // renderer visible, with a square canvas 8 pixels less than the pane height.
        if (!m_IsMaximized) {
            m_IsMaximized = true;
            m_PrevCenterLocation = m_CenterPanel.getDividerLocation();
            m_PrevLeftLocation = m_LeftPanel.getDividerLocation();
            m_PrevMiddleLocation = m_MiddlePanel.getDividerLocation();
            m_CenterPanel.setDividerLocation(m_MaxCenterLocation);
            m_CenterPanel.validate();
            m_LeftPanel.setDividerLocation(m_MinLeftLocation);
            m_LeftPanel.validate();
            m_MiddlePanel.setDividerLocation(m_MinMiddleLocation);
            m_MiddlePanel.validate();
            m_RendererPanel.setIsMaximized(true);
            int rendererSize = m_CenterPanel.getHeight() - 8;
            m_RendererPanel.setCanvasSize(new Dimension(rendererSize, rendererSize));
            m_ShowRendButton.setSelected(true);
        }
    }

    /**
     * sets the sizes of the center panel and the divider locations of the split panes
     */
    public void setSizes() {
        // The center pane gets the module's maximum size less the control column, e.g. 1600 by 900
        // with a 250-pixel column gives 1350 by 900.
        Dimension paneDimension = m_Img3DModule.getMaxSize();
        int heightParent = paneDimension.height;
        int maxWidth = paneDimension.width - m_ControlPanelWidth;
        Dimension moduleDimension = new Dimension(maxWidth, heightParent);
        m_CenterPanel.setPreferredSize(moduleDimension);
        m_CenterPanel.setMaximumSize(moduleDimension);
        if (m_PanelFiFo != null) {
            m_PanelFiFo.setMaxSize(heightParent);
            updateObjectBrowserSize();
        }


        // A zero height means the module has no size yet, so divider setup and listener attachment
        // are skipped and happen on a later call.
        if (heightParent > 0) {

            // Default saved locations for a 1350 by 900 pane: center 900, left 450, middle 675,
            // both cross dividers 360.
            if (m_PrevCenterLocation < 0) {
                m_PrevCenterLocation = 2 * maxWidth / 3;
                m_PrevLeftLocation = maxWidth / 3;
                m_PrevMiddleLocation = maxWidth / 2;
                m_PrevLeftCrossLocation = (int) (heightParent / 2.5);
                m_PrevRightCrossLocation = (int) (heightParent / 2.5);
            }

            // Limits are computed before any divider is placed, because the comparisons below and
            // in the listeners use them.
            setDividerLocations();

            // Each pane gets its divider from local settings, the keys STORE_VIEW writes, falling
            // back to the defaults; its last divider location is set from the saved value, and
            // only then is its listener attached, so the initial placement fires no listener.
            int rightCrossLocation = m_ImageController.getLocalSettingsValue(503, (int) (heightParent / 2.5));
            m_LeftCrossPanel.setDividerLocation(rightCrossLocation);
            m_LeftCrossPanel.setLastDividerLocation(m_PrevLeftCrossLocation);
            m_LeftCrossPanel.addPropertyChangeListener(m_LeftCrossPanelListener);

            int leftCrossLocation = m_ImageController.getLocalSettingsValue(504, (int) (heightParent / 2.5));
            m_RightCrossPanel.setDividerLocation(leftCrossLocation);
            m_RightCrossPanel.setLastDividerLocation(m_PrevRightCrossLocation);
            m_RightCrossPanel.addPropertyChangeListener(m_RightCrossPanelListener);

            int leftLocation = m_ImageController.getLocalSettingsValue(501, maxWidth / 3);
            m_LeftPanel.setDividerLocation(leftLocation);
            m_LeftPanel.setLastDividerLocation(m_PrevLeftLocation);
            m_LeftPanel.addPropertyChangeListener(m_LeftPanelListener);

            int centerLocation = m_ImageController.getLocalSettingsValue(500, 2 * maxWidth / 3);
            // A stored center location equal to the maximum deselects the show-renderer button.
            if (centerLocation == m_MaxCenterLocation) {
                m_ShowRendButton.setSelected(false);
            }
            m_CenterPanel.setDividerLocation(centerLocation);
            m_CenterPanel.setLastDividerLocation(m_PrevCenterLocation);
            m_CenterPanel.addPropertyChangeListener(m_CenterPanelListener);
            if (m_RendererPanel != null) {
                // The stored middle location at its maximum means the renderer was collapsed, so
                // the show button is deselected; if the left and middle dividers are both at their
                // minima the renderer is treated as maximized.
                int upperLocation = m_ImageController.getLocalSettingsValue(502, heightParent / 2);
                if (upperLocation == m_MaxMiddleLocation)
                    m_ShowRendButton.setSelected(false);
                m_MiddlePanel.setDividerLocation(upperLocation);
                m_MiddlePanel.setLastDividerLocation(m_PrevMiddleLocation);
                m_MiddlePanel.addPropertyChangeListener(m_MiddlePanelListener);
                if (rendIsMaximized()) {
                    m_IsMaximized = true;
                    m_RendererPanel.setIsMaximized(true);
                    m_ShowRendButton.setSelected(true);
                }
            } else {
                if (centerLocation == m_MinCenterLocation) {
                }
            }
            validate();
        }
    }

    private void resetCursor() {
        this.setCursor(null);
        m_PanelSSPAR.setCursor(null);
        m_PanelSSPAL.setCursor(null);
        m_PanelAS.setCursor(null);
        m_PanelSSR.setCursor(null);
        m_PanelSSL.setCursor(null);
    }

    public void setStoredValues() {
        LinkedList iViews;
        CView3d tempV;
        boolean resetDefault = true;

        // Applies the first stored view of type 6, the workspace view written by STORE_VIEW,
        // without touching the lookup table and without re-enabling generation; with no such view
        // the workspace is reset to defaults.
        iViews = m_ImageController.getViews(true);
        if (iViews != null) {
            for (Iterator i = iViews.iterator(); i.hasNext();) {
                tempV = (CView3d) i.next();
                if (tempV.getViewType() == 6) {
                    setView(0, tempV, false, false);
                    resetDefault = false;
                    break;
                }
            }
        }
        if (resetDefault)
            resetView();
    }

    public CImage getCurrentImage() {
        return m_ImageController.getCImage();
    }

    /**
     * Rebuilds the workspace for the current image: resampling values, sizes, data reset, stored
     * view, browsers and default groups, in that order, while generation is off. Proface elements
     * are created when missing or empty, whether or not an image is available.
     */
    protected void setImageVisible() {
        if (m_ImageController.imageAvailable()) {
            // prevent resetView from Generation from the ImageController
            m_Controller.setGenerationState(getUIKey(), false);
            double imagePixelSize = m_ImageController.getCImage().getPixelSize_mm();
            if (imagePixelSize > 0) {
                int currentThickness = m_ImageController.getThickness() - 1;
                // A changed pixel size is stored and passed with true to setResamplingValues; an
                // unchanged one passes false. A non-positive pixel size skips resampling entirely.
                if (imagePixelSize != m_PixelSize) {
                    m_PixelSize = imagePixelSize;
                    setResamplingValues(currentThickness, true);
                } else {
                    setResamplingValues(currentThickness, false);
                }
            }
            setSizes();
            // clear old data and set new slider values
            m_Controller.resetData(getUIKey());
            setStoredValues();
            // call this before re-activating the 3dviews updates
            updateViews();
            // open the default control panels
            openDefaultPanels();
            // re-activate 3dviews updates
            m_Controller.setGenerationState(getUIKey(), m_Selected);
        }

        //update profaces
        if (m_ImageController.getProfaceElements() == null || m_ImageController.getProfaceElements().size() == 0) {
            m_ImageController.createProfaceElements();
        }
        m_ProfaceObjGrp.updateProfaces(m_ImageController.getProfaceElements());
    }

    public void setDefaultEditState() {
        m_Controller.setDefaultEditState(getUIKey());
    }

    /**
     * Update the attached 3D-Views after change of slice-settings or annotations
     */
    public void updateViews() {
        // Matches annotation views (type 4) to annotations, keeping at most one view per
        // annotation number, and collects type 1 views whose key passes Constant3D.keyOfTMJ. The
        // results go to the controller and both object browser groups. Returns at once when no
        // image is loaded.
        CImage cImage = m_ImageController.getCImage();
        if (cImage == null) {
            return;
        }
        CAnnotation cann2;
        LinkedList<CAnnotation> annotationList = cImage.getActiveCAnnotations();
        Hashtable<CView3d, CAnnotation> listOfNotDeletedAnnotationViews = new Hashtable<CView3d, CAnnotation>();
        LinkedList<CView3d> list3DViews = cImage.getActive3DViews();
        Vector<CView3d> tmjVector = new Vector<CView3d>();

        String uiKey;
        for (CView3d cView3d : list3DViews) {

            if (cView3d.getViewType() == 4) {
                if (annotationList != null) {
                    cann2 = null;
                    boolean isNewView = true;
                    int viewID = cView3d.getViewID();
                    String viewname = cView3d.getViewName();
                    String[] vArray = viewname.split(":");
                    // Names must have at least three colon parts, "number:key:label"; others are
                    // only logged. Keys must start with "T" or end in "R" or "L". A non-numeric
                    // first part throws from Integer.parseInt, which this method does not catch.
                    if (vArray.length > 2) {
                        uiKey = vArray[1];
                        if (!uiKey.startsWith("T")
                                && !uiKey.endsWith("R")
                                && !uiKey.endsWith("L"))
                            continue;
                        int annoNr = Integer.parseInt(vArray[0]);
                        // in the first run the view is associated with the annotation
                        // that carries the same view ID
                        if (viewID != 0) {
                            for (CAnnotation cAnno : annotationList) {
                                int viewID2 = cAnno.getAnnotation().getViewID();
                                if (viewID2 != 0) {
                                    if (viewID == viewID2) {
                                        cann2 = cAnno;
                                        break;
                                    }
                                }
                            }
                        }
                        // in the second run use the anno of the same nr that is not deleted
                        if (cann2 == null) {
                            for (CAnnotation cAnno : annotationList) {
                                if (cAnno.getAnnotationNumber() == annoNr
                                        && cAnno.getStatus() != 3) {
                                    // check if the annotation and cannotationView have the same
                                    // updated date
                                    if (cAnno.getAnnotation().getUpdatedDate() == cView3d.getView3d().getUpdatedDate())
                                        cann2 = cAnno;
                                    else
                                        cView3d.setStatus(3);
                                    break;
                                }
                            }
                        }

                        // If another view already holds an annotation with this number, neither
                        // view is kept: the old one is removed, both views get status 3 and the
                        // annotation is marked deleted. With views A and B both mapping to
                        // annotation 5, A is added, then B removes A, and no view remains for 5.
                        if (cann2 != null) {
                            // check if this cann2 was already
                            // associated with another annotation view before.
                            // If yes substitute this assignment
                            int annotationNumber = cann2.getAnnotationNumber();
                            isNewView = true;
                            CView3d oldViewOfSameAnno = null;
                            for (CView3d view3D : listOfNotDeletedAnnotationViews.keySet()) {
                                int oldAnnoNr = (listOfNotDeletedAnnotationViews.get(view3D)).getAnnotationNumber();
                                if (oldAnnoNr == annotationNumber) {
                                    // an annotation with this ID has already been selected for this 3D-view
                                    isNewView = false;
                                    oldViewOfSameAnno = view3D;
                                    break;
                                }
                            }
                            if (isNewView) {
                                // add this association
                                listOfNotDeletedAnnotationViews.put(cView3d, cann2);
                            }
                            // remove the old association and mark both views and the annotation deleted
                            if (oldViewOfSameAnno != null) {
                                listOfNotDeletedAnnotationViews.remove(oldViewOfSameAnno);
                                oldViewOfSameAnno.setStatus(3);
                                cann2.setDeleted();
                                cView3d.setStatus(3);
                            }
                        }
                    } else {
                        System.out.println("VoxelCubeUI:setCImage:malformed annotation view name:" + cView3d.getViewName());
                    }
                }
            } else if (cView3d.getViewType() == 1) {
                String vName = cView3d.getViewName();
                String[] mArray = vName.split(":");
                // User views are kept when the key after the first colon is accepted by
                // Constant3D.keyOfTMJ.
                if (mArray.length > 1 && Constant3D.keyOfTMJ(mArray[1]) )
                    tmjVector.add(cView3d);
            }
        }
        // The map of surviving annotation views goes to the controller under "T" and to the
        // annotation browser; the collected user views go to the view browser.
        m_Controller.setAnnotations(getUIKey(), listOfNotDeletedAnnotationViews);
        m_AnnotationObjBGrp.updateAnnotations(listOfNotDeletedAnnotationViews);
        m_ViewObjBGrp.updateViews(tmjVector);
        updateObjectBrowserSize();
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    public SlicePanel getPanel(Object panelKey) {
        return null;
    }

    /**
     * return the current slice of one of the orientations
     *
     * @param key one of DIR_X,DIR_Y,DIR_Z
     */
    public int getSlice(Object key) {
        // Keys are compared by identity with the three CubeOrientation constants; DIR_Z returns
        // the "TA" panel's slice and any other object throws IllegalArgumentException.
        if (key == CubeOrientation.DIR_X) {
            return 0;
        } else if (key == CubeOrientation.DIR_Y) {
            return 0;
        } else if (key == CubeOrientation.DIR_Z) {
            return m_PanelAS.getSlice();
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int getHelpCode() {
        return 580;
    }

    protected JPanel createAdjustPanel() {
        // Stacks the thickness combo, an 8-pixel gap, the sliders, a 14-pixel gap and the centred
        // button row.
        JPanel adjPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        adjPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        adjPanel.setAlignmentX(0.5f);
        adjPanel.add(createThicknessComboPanel());
        adjPanel.add(Box.createRigidArea(new Dimension(0, 8)));

        adjPanel.add(createAdjustPanelSliders());
        adjPanel.add(Box.createRigidArea(new Dimension(0, 14)));

        JPanel buttonPanel = createAdjustButtonPanel();
        adjPanel.add(buttonPanel);
        buttonPanel.setAlignmentX(0.5f);
        return adjPanel;
    }

    protected void updateRenderingPlaneVisibility() {
        // The renderer shows each plane according to its toggle, and the combined XYZ toggle is
        // selected only when all three are selected.
        m_RendererPanel.onShowTMJPlanes(m_ButtonXPlane.isSelected(), m_ButtonYPlane.isSelected(), m_ButtonZPlane.isSelected());
        m_ButtonXYZPlane.setSelected(m_ButtonXPlane.isSelected() && m_ButtonYPlane.isSelected() && m_ButtonZPlane.isSelected());
    }

    /**
     * Needs an image in at least one of the "PAR" and "PAL" panels; otherwise it shows a message
     * and deselects the toggle that fired the event. Both panels are cast to SectionalTMJPanel, so
     * another panel type would throw a ClassCastException.
     */
    protected void onCubeDividerDialog(final ActionEvent e) {
        AbstractSlicePanel pr = m_PanelSSPAR.getPanel();
        AbstractSlicePanel pl = m_PanelSSPAL.getPanel();
        final boolean validPr = ((SectionalTMJPanel) pr).imageAvailable();
        final boolean validPl = ((SectionalTMJPanel) pl).imageAvailable();


        if (!validPr && !validPl) {
            JOptionPane.showMessageDialog(m_DialogOwner, ResImg3D.MSG_CREATE_PA_LINES_FIRST, null, JOptionPane.INFORMATION_MESSAGE);
            ((JToggleButton) e.getSource()).setSelected(false);
        } else {
            // Full-size images are taken on the calling thread before the dialog thread starts; a
            // side without an image passes null.
            final BufferedImage fullSizeImgPAR = validPr ? ((SectionalTMJPanel) pr).getFullSizeImage() : null;
            final BufferedImage fullSizeImgPAL = validPl ? ((SectionalTMJPanel) pl).getFullSizeImage() : null;
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    // The loop returns once the dialog has been shown and closed; an exception is
                    // printed and the dialog is set up and shown again. The range button is
                    // deselected for every exit code.
                    while (true) {
                        try {
                            JToggleButton btn;
                            btn = (JToggleButton) (e.getSource());
                            m_CubeDividerDlg.setImage(fullSizeImgPAR, fullSizeImgPAL,
                                    m_ImageController.getSizeZ(),
                                    m_Controller.getDataRangeMin(getUIKey()),
                                    m_Controller.getDataRangeMax(getUIKey()));
                            LoginDialog.centerOnComponent(TMJUI.this, m_CubeDividerDlg);
                            m_CubeDividerDlg.setVisible(true);
                            int exitCode = m_CubeDividerDlg.getReturnValue();

                            if (exitCode == JOptionPane.OK_OPTION) {
                                m_CubeRangeDlgButton.setSelected(false);
                            } else {
                                m_CubeRangeDlgButton.setSelected(false);
                            }
                            return;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
            // The dialog thread runs one priority step below the caller but never below 1:
            // priority 5 gives 4, and priority 2 gives 1.
            int priority = Thread.currentThread().getPriority() - 1;
            if (priority > 1)
                thread.setPriority(priority);
            else
                thread.setPriority(1);

            thread.start();
        }
    }

    /**
     * Fills a popup menu with view items grouped as user views, "TA" views, right views and left
     * views, in that order, with a separator before each non-empty group after the first. In
     * delete mode items delete their view and their names are collected for a delete-all item;
     * otherwise items apply the view through setView.
     */
    public void setViews(LinkedList<CView3d> views, JPopupMenu menu, boolean isDeleteMode) {

        String text = null;
        String panelKey = null;
        boolean applyToModel2D = false;
        String uiKey = null;
        Hashtable<String, Vector<JRadioButtonMenuItem>> sortedMenuitems = new Hashtable<String, Vector<JRadioButtonMenuItem>>();

        for (final CView3d view3d : views) {
            applyToModel2D = false;
            int viewType = view3d.getViewType();
            if (viewType == 4) {
                // Type 4 names are read as "number:key:label"; "3:CL:note" becomes the item "3
                // Left: note" in the "L" group, and "TA" keys use the axial label.
                String[] viewInfo = view3d.getViewName().split(":");
                uiKey = viewInfo[1];
                if (uiKey.equals("TA")) {
                    panelKey = uiKey;
                    text = viewInfo[0] + " " + ResImg3D.L_AXIAL + ": " + viewInfo[2];
                    applyToModel2D = true;
                } else if (uiKey.endsWith("L")) {
                    panelKey = "L";
                    text = viewInfo[0] + " Left: " + viewInfo[2];
                    applyToModel2D = true;
                } else if (uiKey.endsWith("R")) {
                    panelKey = "R";
                    text = viewInfo[0] + " Right: " + viewInfo[2];

                    applyToModel2D = true;
                }
            } else if (viewType == 1) {
                // A type 1 view is listed only when the part after its first colon equals "T"; its
                // text is the part before the colon.
                panelKey = "user";
                String vName = view3d.getViewName();
                String[] mArray = vName.split(":");
                if (mArray.length > 1) {
                    if (mArray[1].equals(getUIKey())) {
                        applyToModel2D = true;
                        text = mArray[0];
                    }
                }
            }
            if (applyToModel2D) {
                AbstractAction action;
                if (isDeleteMode) {
                    m_DeleteAllCollection.add(view3d.getViewName());
                    action = new AbstractAction(text) {
                        public void actionPerformed(ActionEvent e) {
                            deleteView(view3d);
                        }
                    };
                } else {
                    action = new AbstractAction(text) {
                        public void actionPerformed(ActionEvent e) {
                            setView(0, view3d, true, true);
                        }
                    };
                }
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
                // Items are grouped in a Hashtable by panel key, each group keeping the order in
                // which its views were found.
                if (panelKey != null) {
                    Vector<JRadioButtonMenuItem> itemVec;
                    if (!sortedMenuitems.containsKey(panelKey)) {       // construct Vector
                        itemVec = new Vector<JRadioButtonMenuItem>();
                        sortedMenuitems.put(panelKey, itemVec);
                    } else {
                        itemVec = sortedMenuitems.get(panelKey);
                    }
                    itemVec.add(item);
                }
            }
        }
        // check what kind of views were found and write them in the result-menu
        // first : user defined views remember if separator has to be added.
        boolean addSeparator = false;
        panelKey = "user";

        if (sortedMenuitems.containsKey(panelKey)) {
            Vector<JRadioButtonMenuItem> vector = sortedMenuitems.get(panelKey);
            for (JRadioButtonMenuItem menuItem : vector) {
                menu.add(menuItem);
            }
            addSeparator = true;
        }
        panelKey = "TA";
        // second: TA views are added
        if (sortedMenuitems.containsKey(panelKey)) {
            if (addSeparator)
                menu.addSeparator();
            Vector<JRadioButtonMenuItem> vector = sortedMenuitems.get(panelKey);
            for (JRadioButtonMenuItem menuItem : vector) {
                menu.add(menuItem);
            }
            addSeparator = true;
        }
        // third: R views are added
        panelKey = "R";
        if (sortedMenuitems.containsKey(panelKey)) {
            if (addSeparator)
                menu.addSeparator();
            Vector<JRadioButtonMenuItem> vector = sortedMenuitems.get(panelKey);
            for (JRadioButtonMenuItem menuItem : vector) {
                menu.add(menuItem);
            }
            addSeparator = true;
        }
        // fourth: L views are added
        panelKey = "L";
        if (sortedMenuitems.containsKey(panelKey)) {
            if (addSeparator)
                menu.addSeparator();
            Vector<JRadioButtonMenuItem> vector = sortedMenuitems.get(panelKey);
            for (JRadioButtonMenuItem menuItem : vector) {
                menu.add(menuItem);
            }
            addSeparator = true;
        }

        // The delete-all item is added only in delete mode and only when the collection holds at
        // least one name.
        if (isDeleteMode && m_DeleteAllCollection.size() > 0) {
            addDeleteAllMenuItem(menu);
        }
    }

    protected void onShowRenderer(boolean state) {
        // Showing restores the center divider when the "TA"/renderer side is collapsed, replaces a
        // collapsed saved middle location with half the pane height, and opens the rendering
        // group. Hiding saves the middle location, collapses the renderer, clears its maximized
        // state and closes the group.
        if (state) {
            if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation)
                m_CenterPanel.setDividerLocation(m_PrevCenterLocation);
            if (m_PrevMiddleLocation == m_MaxMiddleLocation)
                m_PrevMiddleLocation = m_CenterPanel.getHeight() / 2;
            m_MiddlePanel.setDividerLocation(m_PrevMiddleLocation);
            m_PanelFiFo.open(3);
            m_RendPanel.setVisible(true);
            m_RendererPanel.setVisible(true);
        } else {
            m_PrevMiddleLocation = m_MiddlePanel.getDividerLocation();
            m_MiddlePanel.setDividerLocation(m_MaxMiddleLocation);
            if (rendIsMaximized()) {
                m_RendererPanel.setIsMaximized(false);
                m_IsMaximized = false;
            }
            m_PanelFiFo.close(3);
            m_RendPanel.setVisible(false);
        }
    }

    protected void setDividerLocations() {
        // Limits come from the center pane's current size. With a width of 1350, a height of 900
        // and a divider size of 8: center maximum 1342, left maximum 1334, cross and middle maxima
        // 892.
        m_MinCenterLocation = 0;
        m_MaxCenterLocation = m_CenterPanel.getWidth() - m_DividerSize;

        m_MinLeftLocation = 0;
        m_MaxLeftLocation = m_CenterPanel.getWidth() - 2 * m_DividerSize;

        // the cross panels are split by height
        m_MinLeftCrossLocation = 0;
        m_MaxLeftCrossLocation = m_CenterPanel.getHeight() - m_DividerSize;
        m_MinRightCrossLocation = 0;
        m_MaxRightCrossLocation = m_CenterPanel.getHeight() - m_DividerSize;


        // Middle limits are set only with rendering enabled; otherwise they keep their previous
        // values.
        if (m_RendereringEnabled) {
            m_MinMiddleLocation = 0;
            m_MaxMiddleLocation = m_CenterPanel.getHeight() - m_DividerSize;
        }
    }

    private boolean axialIsMaximized() {
        // True when both cross panes are collapsed; with rendering enabled the renderer must also
        // be collapsed.
        if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation &&
                m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
            if (m_RendereringEnabled) {
                if (m_MiddlePanel.getDividerLocation() == m_MaxMiddleLocation) {
                    System.out.println("axialIsMaximized()");
                    return true;
                } else
                    return false;
            }
            return true;
        }
        return false;
    }

    private boolean rendIsMaximized() {
        // True when the left cross pane and the "TA" panel are both collapsed; the center divider
        // is not checked.
        if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation &&
                m_MiddlePanel.getDividerLocation() == m_MinMiddleLocation) {
            System.out.println("rendIsMaximized()");
            return true;
        }
        return false;
    }

    private boolean rightPAIsMaximized() {
        // True when the "PAR" panel fills the left split: the left divider at its maximum and the
        // left cross divider at its maximum, collapsing "CR".
        if (m_LeftPanel.getDividerLocation() == m_MaxLeftLocation &&
                m_LeftCrossPanel.getDividerLocation() == m_MaxLeftCrossLocation) {
            System.out.println("rightPAIsMaximized()");
            return true;
        }
        return false;
    }

    private boolean rightCrossIsMaximized() {
        // As above, but with the left cross divider at its minimum, so "CR" fills the pane.
        if (m_LeftPanel.getDividerLocation() == m_MaxLeftLocation &&
                m_LeftCrossPanel.getDividerLocation() == m_MinLeftCrossLocation) {
            System.out.println("rightCrossIsMaximized()");
            return true;
        }
        return false;
    }

    private boolean leftPAIsMaximized() {
        // True when the center divider is at its minimum and the right cross divider at its
        // maximum, leaving only "PAL".
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
                m_RightCrossPanel.getDividerLocation() == m_MaxRightCrossLocation) {
            System.out.println("leftPAIsMaximized()");
            return true;
        }
        return false;
    }

    private boolean leftCrossIsMaximized() {
        // Same with the right cross divider at its minimum, leaving only "CL".
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation &&
                m_RightCrossPanel.getDividerLocation() == m_MinRightCrossLocation) {
            System.out.println("leftCrossIsMaximized()");
            return true;
        }
        return false;
    }

    private void setScrollBarVisibleState() {
        // All scroll bars are shown first so that a panel that reappears regains its scroll bar;
        // the checks below then hide them again for every panel collapsed by a divider at a limit.
        m_PanelSSPAL.setScrollBarVisible(true);
        m_PanelSSL.setScrollBarVisible(true);
        m_PanelSSPAR.setScrollBarVisible(true);
        m_PanelSSR.setScrollBarVisible(true);
        m_PanelAS.setScrollBarVisible(true);
        if (m_RendererPanel != null)
            m_RendererPanel.setVisible(true);
        // The center divider at 0 collapses the left split, hiding "PAR", "CR", "TA" and the
        // renderer.
        if (m_CenterPanel.getDividerLocation() == m_MinCenterLocation) {
            m_PanelSSPAR.setScrollBarVisible(false);
            m_PanelSSR.setScrollBarVisible(false);
            m_PanelAS.setScrollBarVisible(false);
            if (m_RendererPanel != null)
                m_RendererPanel.setVisible(false);
        }
        if (m_LeftPanel.getDividerLocation() == m_MinLeftLocation) {
            m_PanelSSPAR.setScrollBarVisible(false);
            m_PanelSSR.setScrollBarVisible(false);
        }


        // The center divider at its maximum collapses the "PAL"/"CL" pane; a right cross divider
        // at 0 collapses "PAL", and one at its maximum collapses "CL".
        if (m_CenterPanel.getDividerLocation() == m_MaxCenterLocation) {
            m_PanelSSPAL.setScrollBarVisible(false);
            m_PanelSSL.setScrollBarVisible(false);
        }
        if (m_RightCrossPanel.getDividerLocation() == m_MinRightCrossLocation) {
            m_PanelSSPAL.setScrollBarVisible(false);
        }


        if (m_LeftCrossPanel.getDividerLocation() == m_MinLeftCrossLocation) {
            m_PanelSSPAR.setScrollBarVisible(false);
        }

        if (m_RightCrossPanel.getDividerLocation() == m_MaxRightCrossLocation) {
            m_PanelSSL.setScrollBarVisible(false);
        }
        if (m_LeftCrossPanel.getDividerLocation() == m_MaxLeftCrossLocation) {
            m_PanelSSR.setScrollBarVisible(false);
        }
    }

    protected void setPrintablePanels() {
        // Registers a print group for each panel currently on screen, judged by the same divider
        // limits; the "TA" group always uses one row.
        m_ViewSaveDlg.setActionController(m_Controller);
        if (!m_PanelSSPAR.panelsCleared() && m_LeftPanel.getDividerLocation() != m_MinLeftLocation) {
            if (m_LeftCrossPanel.getDividerLocation() != m_MinLeftCrossLocation) {
                m_ViewSaveDlg.addPanelGroup(m_PanelSSPAR.getVisiblePanels(), m_PanelSSPAR.getRowCnt(), true, false, false, false);
            }
            if (m_LeftCrossPanel.getDividerLocation() != m_MaxLeftCrossLocation) {
                m_ViewSaveDlg.addPanelGroup(m_PanelSSR.getVisiblePanels(), m_PanelSSR.getRowCnt(), false, false, false, false);
            }
        }
        // "PAL" and "CL" also require the center divider to be more than m_DividerSize + 2 pixels
        // past the left divider: with a divider size of 8 the difference must exceed 10.
        if (!m_PanelSSPAL.panelsCleared() && m_LeftPanel.getDividerLocation() != m_MaxLeftLocation &&
                m_CenterPanel.getDividerLocation() != m_MinCenterLocation &&
                m_CenterPanel.getDividerLocation() - m_LeftPanel.getDividerLocation() > m_DividerSize + 2) {
            if (m_RightCrossPanel.getDividerLocation() != m_MinRightCrossLocation) {
                m_ViewSaveDlg.addPanelGroup(m_PanelSSPAL.getVisiblePanels(), m_PanelSSPAL.getRowCnt(), true, false, false, false);
            }
            if (m_RightCrossPanel.getDividerLocation() != m_MaxRightCrossLocation) {
                m_ViewSaveDlg.addPanelGroup(m_PanelSSL.getVisiblePanels(), m_PanelSSL.getRowCnt(), false, false, false, false);
            }
        }
        if (m_CenterPanel.getDividerLocation() != m_MaxCenterLocation) {
            // "TA" is printed unless the renderer fills the middle split, and the renderer is
            // printed unless it is collapsed; both need the center divider below its maximum.
            if (m_RendererPanel == null || (m_RendererPanel != null && (m_MiddlePanel.getDividerLocation() != m_MinMiddleLocation))) {
                m_ViewSaveDlg.addPanelGroup(m_PanelAS.getVisiblePanels(), 1, true, false, false, false);
            }


            if (m_RendererPanel != null && (m_MiddlePanel.getDividerLocation() != m_MaxMiddleLocation)) {
                IPrintablePanel[] rendererArray = {
                        m_RendererPanel
                };
                m_ViewSaveDlg.addPanelGroup(rendererArray, 1, false, false, true, false);
            }
        }
        // The dialog is set up only after all panel groups have been added.
        m_ViewSaveDlg.setupDialog();
    }

}
