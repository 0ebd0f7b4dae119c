/*
 * Guides the user through aligning a second volume of the same patient with the reference volume,
 * then adds it as the compare image. The left view renders the chosen compare volume and the right
 * view renders image 0 of the ImageController. The view buttons and threshold sliders drive both
 * ray-tracing panels, while nextStep, the back button and setChildMask move a shared hint step
 * that decides which landmark helpers are shown. openImage must load a volume first, because it
 * fills the image info that addVolume later reads from the database. onOK either imports with an
 * identity transform or, on a worker thread, builds a rigid transform from three landmarks picked
 * in each view; every finishing path calls clear before dispose.
 */
package torrotor.compare;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.BitSet;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;

import sellemex.tools.PseudoColors;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageInfo;

/**
 * The transform and mask setters pick a view by comparing their invoker string with the name given
 * to init, where "Volume Import Left" means the compare view.
 */
public class ImportCompareVolumeDialog
        extends RxDialog {

    /**
     * View direction buttons
     */
    private JToggleButton m_ButtonVFront, m_ButtonVBack, m_ButtonVLeft, m_ButtonVRight;
    /**
     * Listeners for the view buttons
     */
    private ActionListener m_FrontVListener, m_BackVListener, m_RightVListener, m_LeftVListener;
    /**
     * Renderers for the reference and the compared volume
     */
    private CompareVolumeRenderer m_Renderer, m_CompareRenderer;
    /**
     * Needed for DB access
     */
    private Img3DModule m_Module;
    /**
     * The name of the imported volume
     */
    private JTextField m_NameField;
    /**
     * The hint to be shown
     */
    private JTextField m_HintField;
    /**
     * The hint level
     */
    private int m_HintStep = 0;
    /**
     * For no match import
     */
    private JCheckBox m_ImportAsIs;
    /**
     * Slot 0 holds the reference image that feeds the right view, and slot 1 receives the imported
     * volume through addVolume.
     */
    ImageController m_ImageController;
    /**
     * The parent needed to paint result
     */
    CompareUI m_UI;
    /**
     * a thread used to match two volumes
     */
    Thread m_VolumeMatch;
    /**
     * Set by openImage when a volume is picked and read by addVolume to load that volume again
     * from the database; it stays null until a selection succeeds.
     */
    private ImageInfo m_SelectedImageInfo = null;
    /**
     * The import steps
     */
    private String[] m_StepHints = {ResImg3D.L_VOLUME_IMPORT_STEP0, ResImg3D.L_VOLUME_IMPORT_STEP1,
            ResImg3D.L_VOLUME_IMPORT_STEP2, ResImg3D.L_VOLUME_IMPORT_STEP3, ResImg3D.L_VOLUME_IMPORT_STEP4,
            ResImg3D.L_VOLUME_IMPORT_STEP5, ResImg3D.L_VOLUME_IMPORT_STEP6, ResImg3D.L_VOLUME_IMPORT_BACK_DONE};
    /**
     * The 3D renderer
     */
    private RendererPanelRT m_RenderingPanel;
    /**
     * Render panels of the two import views
     */
    public static RendererPanelRT m_RendPanel;
    /**
     * Both panels are static, so each new dialog overwrites them, and the transform and mask
     * setters act on the panels of the most recently constructed dialog.
     */
    public static RendererPanelRT m_CompareRendPanel;
    private static SimpleUniverse m_Universe;
    /**
     * Created anew on each onOK call and closed on each path that leaves onOK or its worker
     * thread.
     */
    ProgressMonitor m_ProgressMonitor;
    double m_Progress, m_ProgressStep;
    Thread m_STLMatch;
    /**
     * The three sizes
     */
    int m_XSize, m_YSize, m_ZSize;
    /**
     * The valid cloud count
     */
    int m_CloudCount = 15000;
    /**
     * The point cloud
     */
    Point4d m_PointCloud[][];
    /**
     * The transformed point cloud
     */
    Point3d m_TPointCloud[][][];
    /**
     * Variables used for rotation, and the axis of rotation
     */
    double m_RotCenterX, m_RotCenterY, m_RotCenterZ;
    double m_Positions[][];
    /**
     * The starting vertices needed to be stored
     */
    Point3f[] vertices;
    /**
     * The indices
     */
    int[] indices;

    /**
     * Only shows the hint text for the given index and leaves m_HintStep untouched, so a caller
     * that moves back must update the counter itself, as the back button does. Indexes outside 0
     * to 7 are ignored and the text stays as it was.
     */
    public void setStep(int hint) {
        if (hint >= 0 && hint < m_StepHints.length)
            m_HintField.setText(m_StepHints[hint]);
    }

    /**
     * Returns the current hint step, which starts at 0 and never exceeds the number of hints, 8.
     */
    public int getStep() {
        return m_HintStep;
    }

    /**
     * Advances the hint step and caps it at the number of hints, so with eight hints it stops at 8
     * and the last hint shown stays on screen.
     */
    public void nextStep() {
        m_HintStep++;
        if (m_HintStep < m_StepHints.length)
            m_HintField.setText(m_StepHints[m_HintStep]);
        else
            m_HintStep = m_StepHints.length;

        // Ball creation on both ray-tracing panels is switched on from step 1, so landmark picking
        // only starts after the first advance.
        if (m_HintStep >= 1) {
            m_Renderer.m_RayTracingPanel.m_CreateBalls = true;
            m_CompareRenderer.m_RayTracingPanel.m_CreateBalls = true;
        } else {
            m_Renderer.m_RayTracingPanel.m_CreateBalls = false;
            m_CompareRenderer.m_RayTracingPanel.m_CreateBalls = false;
        }
        // The OK button is enabled from step 6 here; a loaded compare volume and m_ImportAsIs
        // enable it earlier.
        if (m_HintStep >= 6)
            m_ButtonOK.setEnabled(true);
    }

    /**
     * Builds both renderers first, because changeView and the slider listeners below reach into
     * their ray-tracing panels, then lays out the views, the direction and threshold column, the
     * name and hint row and the OK panel.
     */
    public ImportCompareVolumeDialog(
            Img3DModule module, RendererPanelRT inPanel, CompareUI inUI, ImageController inCtl, Frame parent,
            String title, boolean modal) {
        super(parent, title, modal, true);
        m_Module = module;
        m_UI = inUI;
        m_ImageController = inCtl;

        m_RenderingPanel = inPanel;

        //set up the engine for the big 3D view
        m_CompareRenderer = new CompareVolumeRenderer(this);
        // The left view gets no image here; openImage loads the selected volume into it later.
        m_CompareRenderer.init(m_Module, m_ImageController, this, "Volume Import Left");
        m_CompareRendPanel = m_CompareRenderer.getRendPanel();
        m_Renderer = new CompareVolumeRenderer(this);
        m_Renderer.init(m_Module, m_ImageController, this, "Volume Import Right");
        m_RendPanel = m_Renderer.getRendPanel();
        JPanel pnCompare = new JPanel();
        pnCompare.setLayout(new BorderLayout());
        pnCompare.setAlignmentY(Component.TOP_ALIGNMENT);
        pnCompare.setBackground(java.awt.Color.BLACK);
        pnCompare.add(m_Renderer.m_RayTracingPanel, BorderLayout.CENTER);
        // The right view shows the reference, image 0 of the controller, with no scale factor and
        // no progress monitor.
        m_Renderer.setCImage(m_ImageController.getCImage(0), null, null);
        JPanel pnRenderPanel = new JPanel();
        pnRenderPanel.setLayout(new BoxLayout(pnRenderPanel, BoxLayout.X_AXIS));
        pnRenderPanel.add(m_CompareRenderer.m_RayTracingPanel);
        pnRenderPanel.add(Box.createHorizontalStrut(16));
        pnRenderPanel.add(pnCompare);
        //set the initial view direction
        changeView(2);

        //create view buttons to make orienting the two volumes easier
        m_ButtonVFront = (JToggleButton) CompareUI.createButton(ResImg3D.loadIcon("i_view_front.png"),
                ResImg3D.loadIcon("i_view_front_s.png"), ResImg3D.loadIcon("i_view_front_h.png"), null,
                true);
        // Each view button maps to a changeView code: front 3 (pan -90 degrees), back 1 (90), left
        // 0 (0) and right 2 (180).
        m_FrontVListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                changeView(3);
            }
        };
        m_ButtonVFront.addActionListener(m_FrontVListener);
        m_ButtonVBack = (JToggleButton) CompareUI.createButton(ResImg3D.loadIcon("i_view_back.png"),
                ResImg3D.loadIcon("i_view_back_s.png"), ResImg3D.loadIcon("i_view_back_h.png"), null,
                true);
        m_BackVListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                changeView(1);
            }
        };
        m_ButtonVBack.addActionListener(m_BackVListener);
        m_ButtonVLeft = (JToggleButton) CompareUI.createButton(ResImg3D.loadIcon("i_view_left.png"),
                ResImg3D.loadIcon("i_view_left_s.png"), ResImg3D.loadIcon("i_view_left_h.png"), null,
                true);
        m_ButtonVLeft.setAlignmentY(Component.TOP_ALIGNMENT);
        m_LeftVListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                changeView(0);
            }
        };
        m_ButtonVLeft.addActionListener(m_LeftVListener);
        m_ButtonVRight = (JToggleButton) CompareUI.createButton(ResImg3D.loadIcon("i_view_right.png"),
                ResImg3D.loadIcon("i_view_right_s.png"),
                ResImg3D.loadIcon("i_view_right_h.png"), null, true);
        m_ButtonVRight.setAlignmentY(Component.TOP_ALIGNMENT);
        m_RightVListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                changeView(2);
            }
        };
        m_ButtonVRight.addActionListener(m_RightVListener);

        m_ButtonVFront.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ButtonVBack.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ButtonVLeft.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ButtonVRight.setAlignmentX(Component.CENTER_ALIGNMENT);
        JPanel pnLabels = new JPanel();
        pnLabels.setLayout(new BoxLayout(pnLabels, BoxLayout.Y_AXIS));
        pnLabels.setAlignmentY(Component.TOP_ALIGNMENT);
        JLabel lb = new JLabel(ResImg3D.L_CEPH_DIRECTION);
        lb.setAlignmentX(Component.CENTER_ALIGNMENT);
        pnLabels.add(lb);
        pnLabels.add(Box.createVerticalStrut(4));
        pnLabels.add(m_ButtonVFront);
        pnLabels.add(m_ButtonVBack);
        pnLabels.add(m_ButtonVLeft);
        pnLabels.add(m_ButtonVRight);
        // The button group keeps exactly one direction selected, and right is preselected to match
        // the initial changeView(2) call.
        ButtonGroup bgr = new ButtonGroup();
        bgr.add(m_ButtonVFront);
        bgr.add(m_ButtonVBack);
        bgr.add(m_ButtonVLeft);
        bgr.add(m_ButtonVRight);
        m_ButtonVRight.setSelected(true);
        pnRenderPanel.add(Box.createHorizontalStrut(4));
        pnRenderPanel.add(pnLabels);
        //create sliders to allow changing the threshold in 3D mode:
        JSlider slThresh = new JSlider(SwingConstants.VERTICAL, 1, 4095, 1500);
        final JLabel threshLabel = new JLabel("1500");

        threshLabel.setPreferredSize(new Dimension(threshLabel.getMinimumSize()));
        threshLabel.setMaximumSize(new Dimension(threshLabel.getMinimumSize()));

        threshLabel.setFont(PanelFactory.m_SmallFont);
        // Slider 1 ranges from 1 to 4095, starts at 1500 and drives the right, reference view:
        // each change updates the label, sets the threshold and forces a new trace before
        // repainting.
        slThresh.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int theshVal = slThresh.getValue();
                threshLabel.setText(Integer.toString(theshVal));
                m_Renderer.m_RayTracingPanel.setThreshold(theshVal);
                m_Renderer.m_RayTracingPanel.m_NeedToTrace = true;
                m_Renderer.m_RayTracingPanel.repaint();
            }
        });
        ImageIcon bgIcon = ResImg.loadIcon("d_threshold_up.png");

        JPanel pnTresh = PanelFactory.createSliderPanel(bgIcon, slThresh, threshLabel, false, 80, 80);
        pnTresh.setOpaque(false);
        pnTresh.setAlignmentX(Component.CENTER_ALIGNMENT);

        lb = new JLabel(" Threshold 1");
        lb.setAlignmentX(Component.CENTER_ALIGNMENT);
        JSlider slThresh2 = new JSlider(SwingConstants.VERTICAL, 1, 4095, 1500);
        final JLabel threshLabel2 = new JLabel("1500");

        threshLabel2.setPreferredSize(new Dimension(threshLabel2.getMinimumSize()));
        threshLabel2.setMaximumSize(new Dimension(threshLabel2.getMinimumSize()));
        threshLabel2.setFont(PanelFactory.m_SmallFont);
        // Slider 2 drives the left, compare view and skips the update when that view has no
        // ray-tracing panel.
        slThresh2.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int theshVal = slThresh2.getValue();
                threshLabel2.setText(Integer.toString(theshVal));
                if (m_CompareRenderer.m_RayTracingPanel != null) {
                    m_CompareRenderer.m_RayTracingPanel.setThreshold(theshVal);
                    m_CompareRenderer.m_RayTracingPanel.m_NeedToTrace = true;
                    m_CompareRenderer.m_RayTracingPanel.repaint();
                }
            }
        });
        JPanel pnTresh2 = PanelFactory.createSliderPanel(bgIcon, slThresh2, threshLabel2, false, 80, 80);
        pnTresh2.setOpaque(false);
        pnTresh2.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel lb2 = new JLabel(" Threshold 2");
        lb2.setAlignmentX(Component.CENTER_ALIGNMENT);
        JPanel pnLabels2 = new JPanel();
        pnLabels2.setLayout(new BoxLayout(pnLabels2, BoxLayout.Y_AXIS));
        pnLabels2.setAlignmentX(Component.CENTER_ALIGNMENT);

        // lb is reused here as the caption of the first threshold slider, after serving as the
        // direction caption above.
        pnLabels2.add(lb);
        pnLabels2.add(pnTresh);
        pnLabels2.add(Box.createVerticalStrut(16));
        pnLabels2.add(lb2);
        pnLabels2.add(pnTresh2);
        pnLabels.add(pnLabels2);
        pnLabels.add(Box.createVerticalGlue());

        JPanel pnSouth = new JPanel();
        pnSouth.setLayout(new BoxLayout(pnSouth, BoxLayout.X_AXIS));
        // The right view is fixed at 450 by 450 pixels through maximum, preferred and current
        // size.
        Dimension dimBigCanvas = new Dimension(450, 450);
        pnCompare.setMaximumSize(dimBigCanvas);
        pnCompare.setPreferredSize(dimBigCanvas);
        pnCompare.setSize(dimBigCanvas);
        pnCompare.add(pnSouth, BorderLayout.SOUTH);

        JPanel pnMain = new JPanel();
        pnMain.setLayout(new BoxLayout(pnMain, BoxLayout.Y_AXIS));
        pnMain.add(Box.createVerticalStrut(8));
        //GENERAL ROW
        JPanel pnGeneral = new JPanel();
        pnGeneral.setLayout(new BoxLayout(pnGeneral, BoxLayout.X_AXIS));
        m_NameField = new JTextField("Volume", 30);
        //Name
        int m_ContainerHeight = m_NameField.getPreferredSize().height;
        m_NameField.setMinimumSize(new Dimension(330, m_ContainerHeight));
        m_NameField.setPreferredSize(new Dimension(330, m_ContainerHeight));
        m_NameField.setMaximumSize(new Dimension(330, m_ContainerHeight));
        m_NameField.setSize(new Dimension(330, m_ContainerHeight));
        JButton browseButton = new JButton(RxText.L_SELECT + "...");

        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openImage();
            }
        });
        // The browse button is fixed at 80 pixels wide and opens the volume selection through
        // openImage.
        int btnWidth = 80;
        m_ContainerHeight = browseButton.getPreferredSize().height;

        Dimension dimBtn = new Dimension(btnWidth, m_ContainerHeight);
        browseButton.setMinimumSize(dimBtn);
        browseButton.setPreferredSize(dimBtn);
        browseButton.setMaximumSize(dimBtn);
        browseButton.setSize(dimBtn);

        pnGeneral.add(m_NameField);
        pnGeneral.add(browseButton);
        //HINT ROW
        m_HintField = new JTextField(m_StepHints[0]);
        m_HintField.setEditable(false);
        //HINT
        int m_ContainerHeight2 = m_HintField.getPreferredSize().height;
        m_HintField.setMinimumSize(new Dimension(420, m_ContainerHeight2));
        m_HintField.setPreferredSize(new Dimension(420, m_ContainerHeight2));
        m_HintField.setMaximumSize(new Dimension(420, m_ContainerHeight2));
        m_HintField.setSize(new Dimension(420, m_ContainerHeight2));

        pnGeneral.add(Box.createHorizontalStrut(16));
        pnGeneral.add(m_HintField);
        JButton btnBack = new JButton("\u2190");
        btnBack.setFont(new Font("SansSerif", Font.BOLD, 18));

        // The back arrow button is 30 pixels wide and as tall as the hint field.
        dimBtn = new Dimension(30, m_ContainerHeight2);
        btnBack.setMinimumSize(dimBtn);
        btnBack.setPreferredSize(dimBtn);
        btnBack.setMaximumSize(dimBtn);
        btnBack.setSize(dimBtn);
        btnBack.setToolTipText(ResImg3D.TIP_STLIMPORT_GO_BACK);
        btnBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Going back is only allowed above step 1, so step 1 is the earliest it returns
                // to. An odd step undoes the last ball in the right, reference view, and an even
                // step undoes it in the left, compare view; for example, at step 4 the left view
                // loses its last ball and the step becomes 3.
                if (m_HintStep > 1) {
                    if (m_HintStep % 2 == 1) {
                        m_Renderer.m_RayTracingPanel.revertBall();
                        m_Renderer.m_RayTracingPanel.m_NeedToTrace = true;
                        m_Renderer.m_RayTracingPanel.repaint();
                    } else {
                        m_CompareRenderer.m_RayTracingPanel.revertBall();
                        m_CompareRenderer.m_RayTracingPanel.m_NeedToTrace = true;
                        m_CompareRenderer.m_RayTracingPanel.repaint();
                    }
                    m_HintStep--;
                    setStep(m_HintStep);
                }
            }
        });
        pnGeneral.add(btnBack);
        // A strut as wide as the direction column keeps the top row aligned with the views below
        // it.
        pnGeneral.add(Box.createHorizontalStrut(pnLabels.getPreferredSize().width));
        pnMain.add(pnGeneral);
        pnMain.add(Box.createVerticalStrut(4));
        pnMain.add(pnRenderPanel);

        add(pnMain);
        //create the OK/Cancel buttons
        setHelpText(ResImg3D.TIP_VOLUME_IMPORT);

        // addOkCancelPanel supplies m_ButtonOK, so the OK button can only be configured after this
        // call.
        JPanel pnButtons = addOkCancelPanel();
        m_ButtonOK.setText(RxText.L_DONE);

        // OK starts out disabled; it is enabled once a compare volume has loaded.
        m_ButtonOK.setEnabled(false);
        pnButtons.getComponentCount();

        m_ImportAsIs = new JCheckBox(ResImg3D.L_VOLUME_IMPORT_IMPORT_WITHOUT_MATCHING);
        m_ImportAsIs.setAlignmentX(JCheckBox.LEFT_ALIGNMENT);
        m_ImportAsIs.setOpaque(false);
        m_ImportAsIs.setSelected(false);
        m_ImportAsIs.setEnabled(false);
        // The checkbox goes first in the button panel; the 16-pixel strut is then inserted at
        // index 5, counted after that insertion.
        pnButtons.add(m_ImportAsIs, 0);
        pnButtons.add(Box.createHorizontalStrut(16), 5);
        m_ImportAsIs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ticking the checkbox enables OK at once; unticking disables it again unless the
                // step has reached 6, so at step 4 OK becomes disabled even if openImage had
                // enabled it.
                if (m_ImportAsIs.isSelected())
                    m_ButtonOK.setEnabled(true);
                else {
                    if (m_HintStep >= 6)
                        m_ButtonOK.setEnabled(true);
                    else
                        m_ButtonOK.setEnabled(false);
                }
            }
        });
        // Queued on the event thread so it runs after the constructor returns; it turns on
        // perspective in the right view and forces a trace.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                m_Renderer.m_RayTracingPanel.showPerspective(true);
                m_Renderer.m_RayTracingPanel.m_NeedToTrace = true;
                m_Renderer.m_RayTracingPanel.repaint();
            }

        });
        pack();
    }

    /**
     * Applies the switch mask and the sphere transform in the view named by invoker: "Volume
     * Import Left" selects the compare panel and any other string the reference panel. invoker
     * must not be null, because equals is called on it.
     */
    public void setSphereTransform(Transform3D tfx, BitSet mask, String invoker) {
        if (invoker.equals("Volume Import Left")) {
            m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(mask);
            m_CompareRendPanel.getCubeRenderer().m_SphereTransformGroup.setTransform(tfx);
        } else {
            m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(mask);
            m_RendPanel.getCubeRenderer().m_SphereTransformGroup.setTransform(tfx);
        }
    }

    /**
     * Same view choice as setSphereTransform, but moves the cylinder transform group.
     */
    public void setCylinderTransform(Transform3D tfx, BitSet mask, String invoker) {
        if (invoker.equals("Volume Import Left")) {
            m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(mask);
            m_CompareRendPanel.getCubeRenderer().m_CylinderTransformGroup.setTransform(tfx);
        } else {
            m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(mask);
            m_RendPanel.getCubeRenderer().m_CylinderTransformGroup.setTransform(tfx);
        }
    }

    /**
     * Same view choice as setSphereTransform, but moves the box transform group.
     */
    public void setBoxTransform(Transform3D tfx, BitSet mask, String invoker) {
        if (invoker.equals("Volume Import Left")) {
            m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(mask);
            m_CompareRendPanel.getCubeRenderer().m_BoxTransformGroup.setTransform(tfx);
        } else {
            m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(mask);
            m_RendPanel.getCubeRenderer().m_BoxTransformGroup.setTransform(tfx);
        }
    }

    /**
     * Picks a three-bit mask from the current step: up to step 3 all children are off, steps 4 and
     * 5 show child 0, and steps 6 and 7 show children 0 and 1. Step 8, which nextStep can reach,
     * matches no branch and leaves the switch as it was.
     */
    public void setChildMask(String invoker) {
        int step = getStep();

        System.out.println("STEP:" + step);
        if (step <= 3) {
            //all off
            BitSet bs = new BitSet(3);

            bs.set(0, false);
            bs.set(1, false);
            bs.set(2, false);
            if (invoker.equals("Volume Import Left"))
                m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(bs);
            else
                m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(bs);
        } else if (step <= 5) {
            BitSet bs = new BitSet(3);

            bs.set(0, true);
            bs.set(1, false);
            bs.set(2, false);
            if (invoker.equals("Volume Import Left"))
                m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(bs);
            else
                m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(bs);
        } else if (step <= 7) {
            BitSet bs = new BitSet(3);

            bs.set(0, true);
            bs.set(1, true);
            bs.set(2, false);
            if (invoker.equals("Volume Import Left"))
                m_CompareRendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(bs);
            else
                m_RendPanel.getCubeRenderer().m_STLImportSwitch.setChildMask(bs);
        }
    }

    /**
     * Selects the volume to compare and loads it into the left import view
     */
    private void openImage() {

        //show the image selection dialog
        VolumeSelectionDlg dlg = new VolumeSelectionDlg(null, m_Module,
                m_ImageController.getClosedImagesOfThisPatient());

        // The selection dialog lists the closed images of this patient, and a return value of 0 is
        // taken as a confirmed selection.
        dlg.setPreferredSize(new Dimension(400, 400));
        dlg.setMinimumSize(new Dimension(400, 400));
        dlg.setVisible(true);

        if (dlg.getReturnValue() == 0) {
            CImage selectedImage = dlg.getSelectedImage();
            int iImageID = selectedImage.getImageID();
            m_SelectedImageInfo = selectedImage.getImageInfo();
            CImageGroup group = m_ImageController.getCommonImageGroup(iImageID);

            // onCancel also reverts the landmark balls and calls clear, so the dialog cannot be
            // used after this branch.
            if (group != null) {
                //the selected image is already aligned with the main image
                m_UI.onAlreadyFitted(group);
                //cancel importing since we don't really need to
                onCancel();
            } else {
                //if images are not related, then...
                String imageDateTime = selectedImage.getImageDateTime();
                //do rescalation if necessary and compare the selected image to the main image
                if (selectedImage != null) {
                    // The monitor pops up at once and is passed to setCImage for the rescaling of
                    // the compare volume.
                    ProgressMonitor pm = new ProgressMonitor(this, "Rescaling volume", ResImg.L_PLEASE_WAIT + "...", 0,
                            100);
                    pm.setMillisToDecideToPopup(0);
                    pm.setMillisToPopup(0);
                    pm.setProgress(1);
                    // The scale factor is the selected pixel size over the reference pixel size;
                    // for example, 0.4 mm over 0.2 mm gives 2.0.
                    double scaleFactor = selectedImage.getPixelSize_mm() / m_Renderer.getCImage().getPixelSize_mm();
                    m_CompareRenderer.setCImage(selectedImage, scaleFactor, pm);
                    // Only a volume that actually loaded fills the name with its date and time and
                    // unlocks import-as-is and OK.
                    if (m_CompareRenderer.m_CImage != null) {
                        m_NameField.setText(imageDateTime); // from CImage
                        m_ImportAsIs.setEnabled(true);
                        m_ButtonOK.setEnabled(true);
                    }
                    if (pm != null)
                        pm.close();

                }
            }
        }
    }

    /**
     * Releases both renderers; the worker-thread loop only logs threads that are still alive, and
     * any exception there is swallowed. Afterwards m_Renderer, m_CompareRenderer and m_Module are
     * null, so clear must be the last call that touches them; onOK and onCancel call it just
     * before closing.
     */
    public void clear() {
        try {
            Thread[] threadsWorking = m_Renderer.m_RayTracingPanel.getWorkerThreads();

            for (Thread currThread : threadsWorking) {
                if (currThread.isAlive())
                    System.out.println("ImportCompareVolumeDialog:clear:stopping worker threads");
            }
        } catch (Exception ex) {
        }
        // Each panel's buffers are cleared before its reference is dropped and its renderer
        // destroyed.
        m_Renderer.m_RayTracingPanel.clearBuffers();
        m_Renderer.m_RayTracingPanel = null;
        m_Renderer.destroy();
        m_Renderer = null;
        m_CompareRenderer.m_RayTracingPanel.clearBuffers();
        m_CompareRenderer.m_RayTracingPanel = null;
        m_CompareRenderer.destroy();
        m_CompareRenderer = null;
        m_Module = null;
    }

    /**
     * Sets the same pan on both views and resets tilt and roll to zero; for example, view 2 gives
     * 180 degrees, converted to pi radians. An unknown code keeps pan at 0, the same as view 0.
     */
    public void changeView(int view) {

        double tilt = 0, pan = 0, roll = 0;

        switch (view) {

            case 0:
                pan = 0;
                break;
            case 1:
                pan = 90.;
                break;
            case 2:
                pan = 180.;
                break;
            case 3:
                pan = -90.;
                break;
        }
        pan *= Math.PI / 180.;
        tilt *= Math.PI / 180.;
        roll *= Math.PI / 180.;
        //set rotation angles in the renderers
        if (m_Renderer.m_RayTracingPanel != null) {
            m_Renderer.m_RayTracingPanel.setPan(pan);
            m_Renderer.m_RayTracingPanel.setTilt(0);
            m_Renderer.m_RayTracingPanel.setRoll(0);
            m_Renderer.m_RayTracingPanel.m_NeedToTrace = true;
        }
        if (m_CompareRenderer.m_RayTracingPanel != null) {
            m_CompareRenderer.m_RayTracingPanel.setPan(pan);
            m_CompareRenderer.m_RayTracingPanel.setTilt(0);
            m_CompareRenderer.m_RayTracingPanel.setRoll(0);
            m_CompareRenderer.m_RayTracingPanel.m_NeedToTrace = true;
        }
        if (m_Renderer.m_RayTracingPanel != null)
            m_Renderer.m_RayTracingPanel.repaint();
        if (m_CompareRenderer.m_RayTracingPanel != null)
            m_CompareRenderer.m_RayTracingPanel.repaint();
    }

    /**
     * Replaces the lookup table of the right, reference view only, and flags a surface redraw
     * instead of a new trace.
     */
    public void setLookupTable(short[] lut) {
        m_Renderer.m_RayTracingPanel.m_LUT = lut;
        m_Renderer.m_RayTracingPanel.m_NeedToTrace = false;
        m_Renderer.m_RayTracingPanel.m_NeedToDrawSurface = true;
        m_Renderer.m_RayTracingPanel.repaint();
    }

    protected int getHelpCode() {
        return 0;
    }

    /**
     * Import-as-is runs on the calling thread with an identity transform, while matching runs on
     * m_VolumeMatch, so the landmark math and the import happen off the calling thread. Both paths
     * end with clear and dispose unless the user chooses retry.
     */
    protected void onOK() {
        m_ProgressMonitor = new ProgressMonitor(this, "Importing Volume", ResImg.L_PLEASE_WAIT + "...",
                0, 100);
        System.out.println("ImportCompareVolumeDialog:onOK:fine tuning match...                                  ");
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);
        // Three revertBall calls per view remove the three landmark balls before the volume is
        // added.
        if (m_ImportAsIs.isSelected()) {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_Renderer.m_RayTracingPanel.revertBall(); // remove landmark points
            m_Renderer.m_RayTracingPanel.revertBall();
            m_Renderer.m_RayTracingPanel.revertBall();
            m_CompareRenderer.m_RayTracingPanel.revertBall();
            m_CompareRenderer.m_RayTracingPanel.revertBall();
            m_CompareRenderer.m_RayTracingPanel.revertBall();
            Matrix4d tfxMatrix = new Matrix4d();
            tfxMatrix.setIdentity();
            addVolume(tfxMatrix);
            if (m_ProgressMonitor != null) {
                m_ProgressMonitor.close();
            }
            clear();
            dispose();
        } else {
            m_VolumeMatch = new Thread(new Runnable() {
                public void run() {
                    ImportCompareVolumeDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                    //convert points where the user clicked to a matrix
                    Runtime.getRuntime().availableProcessors();

                    // The lists are named by renderer: left holds the reference landmarks of
                    // m_Renderer and right the compare landmarks of m_CompareRenderer. Each list
                    // must hold exactly three points.
                    LinkedList<double[]> left = m_Renderer.m_RayTracingPanel.m_BallBackupsCoordsVolumeImport;
                    LinkedList<double[]> right = m_CompareRenderer.m_RayTracingPanel.m_BallBackupsCoordsVolumeImport;

                    if ((left == null) || (right == null) || (left.size() != 3) || (right.size() != 3)) {
                        String[] operations = { ResImg3D.L_VOLUME_IMPORT_IMPORT_WITHOUT_MATCHING,
                                ResImg3D.L_VOLUME_IMPORT_INVALID_RETRY };
                        // Option 0 imports without matching and option 1 retries; closing the
                        // dialog returns -1, which is not 1, so that also imports with the
                        // identity transform.
                        int n = JOptionPane.showOptionDialog(ImportCompareVolumeDialog.this, null, // message
                                ResImg3D.L_VOLUME_IMPORT_INVALID_LANDMARKS, JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, operations, operations[0]);

                        m_Renderer.m_RayTracingPanel.revertBall(); // remove landmark points
                        m_Renderer.m_RayTracingPanel.revertBall();
                        m_Renderer.m_RayTracingPanel.revertBall();
                        m_CompareRenderer.m_RayTracingPanel.revertBall();
                        m_CompareRenderer.m_RayTracingPanel.revertBall();
                        m_CompareRenderer.m_RayTracingPanel.revertBall();
                        //retry
                        if (n == 1) {
                            // Retry returns before clear, so the dialog stays open, but the balls
                            // were already removed above and have to be placed again.
                            ImportCompareVolumeDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            if (m_ProgressMonitor != null) {
                                m_ProgressMonitor.close();
                            }
                            return;
                        }
                        //we will import anyway
                        ImportCompareVolumeDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        Matrix4d tfxMatrix = new Matrix4d();
                        tfxMatrix.setIdentity();
                        m_ProgressMonitor.setProgress(30);
                        addVolume(tfxMatrix);
                        m_ProgressMonitor.setProgress(90);

                        if (m_ProgressMonitor != null) {
                            m_ProgressMonitor.close();
                        }
                        clear();
                        dispose();
                        return;
                    }

                    // The three landmark coordinates of each list are copied into points: l for
                    // the reference and r for the compare volume.
                    m_ProgressMonitor.setProgress(10);
                    Point3d[] l = new Point3d[3];
                    Point3d[] r = new Point3d[3];

                    l[0] = new Point3d();
                    l[0].x = left.get(0)[0];
                    l[0].y = left.get(0)[1];
                    l[0].z = left.get(0)[2];
                    l[1] = new Point3d();
                    l[1].x = left.get(1)[0];
                    l[1].y = left.get(1)[1];
                    l[1].z = left.get(1)[2];
                    l[2] = new Point3d();
                    l[2].x = left.get(2)[0];
                    l[2].y = left.get(2)[1];
                    l[2].z = left.get(2)[2];
                    r[0] = new Point3d();
                    r[0].x = right.get(0)[0];
                    r[0].y = right.get(0)[1];
                    r[0].z = right.get(0)[2];
                    r[1] = new Point3d();
                    r[1].x = right.get(1)[0];
                    r[1].y = right.get(1)[1];
                    r[1].z = right.get(1)[2];
                    r[2] = new Point3d();
                    r[2].x = right.get(2)[0];
                    r[2].y = right.get(2)[1];
                    r[2].z = right.get(2)[2];

                    // Builds a right-handed orthonormal frame from the compare points: X is the
                    // unit vector from r0 to r1, Y is r2 minus r0 with its X part removed and then
                    // normalised, and Z is X cross Y.
                    Vector3d relAxisY = new Vector3d();
                    Vector3d relAxisX = new Vector3d();

                    relAxisX.sub(r[1], r[0]);
                    relAxisX.normalize();
                    Vector3d relAxisZ = new Vector3d();

                    // relAxisY first holds r2 minus r0 only to get its weight along X, then
                    // becomes that projection, and then relAxisZ minus it, the part perpendicular
                    // to X; relAxisZ is overwritten with the cross product only afterwards.
                    relAxisY.sub(r[2], r[0]);
                    double relWeight = relAxisY.dot(relAxisX);

                    relAxisZ.sub(r[2], r[0]);
                    relAxisY.scale(relWeight, relAxisX);
                    relAxisY.sub(relAxisZ, relAxisY);
                    relAxisY.normalize();
                    relAxisZ.cross(relAxisX, relAxisY);

                    Matrix3d relTfx = new Matrix3d();

                    // With the axes as columns, relTfx rotates the standard axes onto the compare
                    // frame.
                    relTfx.setColumn(0, relAxisX);
                    relTfx.setColumn(1, relAxisY);
                    relTfx.setColumn(2, relAxisZ);

                    Vector3d relAxisYL = new Vector3d();
                    Vector3d relAxisXL = new Vector3d();

                    // The same frame construction is repeated on the reference points l.
                    relAxisXL.sub(l[1], l[0]);
                    relAxisXL.normalize();

                    Vector3d relAxisZL = new Vector3d();

                    relAxisYL.sub(l[2], l[0]);
                    double relWeightL = relAxisYL.dot(relAxisXL);

                    relAxisZL.sub(l[2], l[0]);
                    relAxisYL.scale(relWeightL, relAxisXL);
                    relAxisYL.sub(relAxisZL, relAxisYL);
                    relAxisYL.normalize();
                    relAxisZL.cross(relAxisXL, relAxisYL);

                    Matrix3d relTfxL = new Matrix3d();

                    relTfxL.setColumn(0, relAxisXL);
                    relTfxL.setColumn(1, relAxisYL);
                    relTfxL.setColumn(2, relAxisZL);

                    // For an orthonormal frame the transpose is the inverse, so m3, relTfxL times
                    // that inverse, is a pure rotation taking the compare frame onto the reference
                    // frame.
                    Matrix3d iRelTfx = new Matrix3d(relTfx);

                    iRelTfx.transpose();

                    Matrix3d m3 = new Matrix3d();

                    m3.mul(relTfxL, iRelTfx);

                    // The translation is the mean of l_i minus m3 times r_i over the three
                    // landmarks, which spreads any mismatch evenly. For example, if each compare
                    // point is its reference point moved by (5, 0, 0), both frames agree, m3 is
                    // the identity and the mean translation is (-5, 0, 0).
                    Vector3d transl0 = new Vector3d();
                    Vector3d transl1 = new Vector3d();
                    Vector3d transl2 = new Vector3d();
                    Point3d Tp0 = new Point3d(r[0]);

                    m3.transform(Tp0);
                    transl0.sub(l[0], Tp0);
                    Point3d Tp1 = new Point3d(r[1]);

                    m3.transform(Tp1);
                    transl1.sub(l[1], Tp1);
                    Point3d Tp2 = new Point3d(r[2]);

                    m3.transform(Tp2);
                    transl2.sub(l[2], Tp2);
                    transl0.x = (transl0.x + transl1.x + transl2.x) / 3.;
                    transl0.y = (transl0.y + transl1.y + transl2.y) / 3.;
                    transl0.z = (transl0.z + transl1.z + transl2.z) / 3.;

                    m_ProgressMonitor.setProgress(30);
                    // vm4dTT combines m3 and the mean translation in homogeneous form, so it maps
                    // compare points onto reference points.
                    Matrix4d vm4dTT = new Matrix4d();

                    vm4dTT.setIdentity();
                    vm4dTT.set(m3);
                    vm4dTT.setColumn(3, new Vector4d(transl0.x, transl0.y, transl0.z, 1));
                    Tp0 = new Point3d(r[0]);
                    vm4dTT.transform(Tp0);
                    System.out.println("p1l:" + r[0] + ":p1r:" + l[0] + ":Tp1l:" + Tp0);
                    // The residual is the summed distance between each reference landmark and its
                    // mapped compare landmark; in the shifted example above it is 0.
                    double yisLength = (l[0].distance(Tp0));

                    Tp1 = new Point3d(r[1]);
                    vm4dTT.transform(Tp1);
                    System.out.println("p2l:" + r[1] + ":p2r:" + l[1] + ":Tp2l:" + Tp1);
                    yisLength += l[1].distance(Tp1);
                    Tp2 = new Point3d(r[2]);
                    vm4dTT.transform(Tp2);
                    System.out.println("p3l:" + r[2] + ":p3r:" + l[2] + ":Tp3l:" + Tp2);
                    yisLength += l[2].distance(Tp2);
                    System.out.println("DISTANCE:" + yisLength);
                    // A residual over 10, in landmark coordinate units, prompts the user. Option 0
                    // uses the match anyway, and only option 1 returns, which leaves the balls in
                    // place because they are only removed further down.
                    if (yisLength > 10) {
                        Object[] options = { ResImg3D.L_STLIMPORT_INVALID_USE_ANYWAY,
                                ResImg3D.L_STLIMPORT_INVALID_RETRY };
                        int n = JOptionPane.showOptionDialog(ImportCompareVolumeDialog.this,
                                ResImg3D.MSG_STLIMPORT_INVALID_LANDMARKS, ResImg3D.L_STLIMPORT_INVALID_LANDMARKS,
                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
                                options[0]);

                        System.out.println("SELECTION:" + n);
                        if (n == 1) {
                            ImportCompareVolumeDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            if (m_ProgressMonitor != null) {
                                m_ProgressMonitor.close();
                            }

                            return;
                        }
                    }
                    m_ProgressMonitor.setProgress(50);
                    m_Renderer.m_RayTracingPanel.revertBall(); // remove landmark points
                    m_Renderer.m_RayTracingPanel.revertBall();
                    m_Renderer.m_RayTracingPanel.revertBall();
                    m_CompareRenderer.m_RayTracingPanel.revertBall();
                    m_CompareRenderer.m_RayTracingPanel.revertBall();
                    m_CompareRenderer.m_RayTracingPanel.revertBall();

                    // The matrix is rebuilt and inverted, so the stored transform maps reference
                    // coordinates onto the compare volume; in the shifted example its translation
                    // becomes (5, 0, 0).
                    vm4dTT.setIdentity();
                    vm4dTT.set(m3);
                    vm4dTT.setColumn(3, new Vector4d(transl0.x, transl0.y, transl0.z, 1));
                    vm4dTT.invert();
                    m_ProgressMonitor.setProgress(70);
                    addVolume(vm4dTT);
                    m_ProgressMonitor.setProgress(90);

                    ImportCompareVolumeDialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    if (m_ProgressMonitor != null) {
                        m_ProgressMonitor.close();
                    }
                    clear();
                    dispose();
                }
            });
            // start returns at once, so onOK does not wait for the match or the import.
            m_VolumeMatch.start();
        }
    }

    /**
     * Replaces whatever occupies slot 1 with the selected volume, read fresh from the database,
     * then rescales and opens it and stores tfx as its compare transform before the view is reset.
     * openImage must have set m_SelectedImageInfo before this runs.
     */
    private void addVolume(Matrix4d tfx) {
        //remove the existing compare image if any
        m_ImageController.removeImageFromCurrentGroup(m_ImageController.getImageID(1));
        m_ImageController.setCImage(null, 1);
        //capture some garbage collection
        m_ImageController.clearImage(1);

        CImage openedImage = m_Module.readImageFromDB(m_SelectedImageInfo, false);
        // Uses the same ratio as openImage, here against image 0 of the controller, and scaleData
        // runs only when the ratio is not exactly 1.
        double scaleFactor = openedImage.getPixelSize_mm() / m_ImageController.getCImage(0).getPixelSize_mm();

        m_ImageController.setCImage(openedImage, 1);
        //do we have to scale
        if (scaleFactor != 1) {
            m_ImageController.scaleData(scaleFactor, 1);
        }

        //initialize pseudo colors for compare volume
        m_ImageController.setComparePseudoColors(PseudoColors.getDefaultPseudoColors(1));
        m_ImageController.setComparePseudoPoints(PseudoColors.getDefaultPseudoPointsFor3D());
        //init needed variables for volume image
        m_ImageController.openImage(1);
        // The transform goes to compare orientation 1 after openImage(1) has run for the new
        // volume.
        m_ImageController.getCompareOrientations()[1].setCompareTfx(tfx);

        m_UI.resetView();
    }

    /**
     * Removes the three landmark balls in each view, releases the renderers through clear and then
     * closes through the superclass. openImage also reaches this path when the picked image is
     * already aligned.
     */
    public void onCancel() {
        m_Renderer.m_RayTracingPanel.revertBall(); // remove landmark points
        m_Renderer.m_RayTracingPanel.revertBall();
        m_Renderer.m_RayTracingPanel.revertBall();
        m_CompareRenderer.m_RayTracingPanel.revertBall();
        m_CompareRenderer.m_RayTracingPanel.revertBall();
        m_CompareRenderer.m_RayTracingPanel.revertBall();
        clear();
        super.onCancel();
    }

}
