/*
 * Provides a non-modal Swing dialog that holds the settings for growing a 3D region annotation,
 * and applies them through an ActionController. The constructor registers the dialog for
 * annotation events under its module key and defers widget building to the event thread. Each
 * event picks the current ROI3D. setCurrentROI then either loads that ROI's stored settings into
 * the widgets (redo mode, for cube or sphere region ROIs) or writes the widget settings into a new
 * ROI. The checkboxes and radio buttons keep one shared bitmask, m_FilterOptions, in step with
 * what the user clicks, and the preset combo applies bundled settings. The Redo button pushes
 * changed values to the ROI and asks the controller to regrow it, then a background thread waits
 * for the renderer's region map to change and refreshes the area labels.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.GradientPanel;
import belsatec.ui.IColorReceiver;
import belsatec.ui.IGradientUpdate;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.event.AnnotationChangeEvent;
import torrotor.event.AnnotationChangeListener;
import torrotor.renderer.RegionShape;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.borders.RomexisBorderUtilities;

import sellemex.tools.PseudoColors;

/**
 * Dialog with parameters regarding region growing
 */
public final class RegionGrowDlg extends RxDialog implements IColorReceiver, IGradientUpdate,AnnotationChangeListener {

    /**
     * The owner (parent) frame.
     */
    Frame m_DialogOwner;
    private JComboBox m_PresetCombo;
    private JTextField m_ColorField;    
    private JSlider m_ThresholdSlider;
    private JSlider m_LocalThresholdSlider;
    private JToggleButton m_ColorButton;
    
    private JLabel m_MinArea;
    private JLabel m_MaxArea;
    private JLabel m_ThresholdValueLb;
    private JLabel m_LocalThresholdValueLb;
    
    private JCheckBox m_CheckPreSmoothData;
    private JCheckBox m_CheckLower;
    private JCheckBox m_CheckHigher;
    private JCheckBox m_CheckPreSmoothResult;
    private JCheckBox m_CheckUseLocal;   

    private ChangeListener m_SliderListener;
    private ChangeListener m_LSliderListener;
    
    private ActionController m_Controller;

    private double m_PixelSize = 0.160;
    JRadioButton m_SolidColor;
    JRadioButton m_AreaColor;
    /**
     * Static, so every dialog instance shares and overwrites the same palette; the gradient panel
     * setup and setCurrentROI both replace it.
     */
    public static Color[] m_Colors=PseudoColors.getDefaultPseudoColors();
    public static Point2D[] m_Points=PseudoColors.getDefaultPseudoPointsFor2D();
    
    
    private ColorChooserDlg m_ColorDlg;
    private JPanel m_ColorPanel;
    private GradientPanel m_GradientPanel;
    /**
     * The reference to the source button in the main panel
     * from which the dialog is called.
     */
    private JToggleButton m_Source;

    private JButton m_DeleteButton;
    private JButton m_RedoButton;
    /**
     * Pre-defined options
     */
    private String[] m_Presets = {
            "",
            ResImg3D.L_BONE,
            ResImg3D.L_SOFT_TISSUE,
            ResImg3D.L_AIR_CAVITY,
            ResImg3D.L_ROOT_CAVITY
    };

    private ROI3D m_CurrentROI = null;
    /**
     * Bitmask of grow options: 0x01 pre-smooth data, 0x02 include lower than seed, 0x04 include
     * higher than seed, 0x08 post-smooth result, 0x10 use local threshold, 0x20 colour by area.
     * Bits 16 and up hold a colour-set index plus one, where 0 means no predefined set.
     */
    private int m_FilterOptions =1;
    /**
     * True when the current ROI is already grown (cube or sphere region type), which enables the
     * Delete and Redo buttons.
     */
    private boolean m_RedoMode = false;
    /**
     * Set while adjustPreset selects a combo entry, so the combo listener does not re-apply that
     * preset over values just loaded from a ROI.
     */
    private boolean m_AdjustingPreset = false;
    private Color m_DefaultColor = Color.CYAN.darker().darker();
    private AbstractUI m_UI;

    /**
     * @param owner    the owner Frame
     * @param source   the source button in the main panel from which the dialog is called
     * @param controller the controller receiving the region growing actions
     * @param ui       the UI holding the rendering panel
     */
    public RegionGrowDlg(
            Frame owner,
            Component source,
            ActionController controller,
            AbstractUI ui) {

        // The dialog's title comes from the region-growing label.
        super(owner, ResImg3D.L_REGION_GROWING, false, true, true);
        setHelpText(ResImg3D.TIP_REGION_GROWING);
         m_DialogOwner = owner;
        // The source component must be a JToggleButton, or this cast throws ClassCastException.
        m_Source = (JToggleButton) source;
        m_Controller = controller;
        m_UI=ui;

        // Widgets are created only inside this deferred task, so every method that touches them
        // relies on it having run first. setDefaultValues is called last because it writes into
        // those widgets.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                createPanel();
                m_PresetCombo.setEnabled(true);
                if (m_DialogOwner != null) {
                    setLocationRelativeTo(m_DialogOwner);
                } else {
                    if (m_Source != null) {
                        // Without an owner frame, the dialog is placed at the source button's
                        // screen position, moved down by half the dialog's height.
                        Point p = new Point(m_Source.getLocationOnScreen());
                        p.y += getHeight() / 2;
                        setLocation(p);
                    }
                }
                setDefaultValues();
            }
        });
        // Registration happens at once, before the deferred panel is built.
        m_Controller.addAnnotationChangeListener(getModuleKey(),this);
    }

    /**
     * The same key is used to register for events, to filter them in annotationChangePerformed and
     * to deactivate annotations in onCancel.
     */
    public String getModuleKey(){
        return "E";
    }
    public void annotationChangePerformed(AnnotationChangeEvent e){
        AnnotationController ctrl=(AnnotationController)e.getSource();
        String key=e.getModuleKey();
        int id=e.getID();
        // Only viewpoint or model changes for this dialog's module key are handled. An activated
        // ROI3D becomes the current ROI; any other annotation, or none, passes null, which closes
        // the dialog.
        if((id==AnnotationChangeEvent.VIEWPOINT_CHANGED || id==AnnotationChangeEvent.MODEL_CHANGED) && key.equals(getModuleKey())){
            Model2D a2=ctrl.getActivatedAnnotation();
            if(a2!=null && a2.isROI3D()){
                setCurrentROI((ROI3D)a2);
            }else {
                setCurrentROI(null);
            }
        }
    }

    /**
     * Sets the currently selected roi
     *
     * @param roi a ROI3D object
     */
    public void setCurrentROI(ROI3D roi) {
        m_CurrentROI = roi;

        // A null ROI ends region-grow mode (only while the dialog is shown), turns redo off,
        // disables the source button and disposes the dialog.
        if (roi == null) {
            if (isVisible()) {
                m_Controller.setRegionGrowMode(false);
            }
            setRedoMode(false);
            adjustSourceButtonState(false);
            dispose();
            return;
        }else{
            adjustSourceButtonState(true);
        }

        m_RedoMode = (roi.getType() == Model2D.CUBE_REGION_ROI ||
                     roi.getType() == Model2D.SPHERE_REGION_ROI );

        if (m_RedoMode) {
            m_DeleteButton.setEnabled(true);
            m_RedoButton.setEnabled(true);

            int fOpts = roi.getFilterOptions();
            m_FilterOptions = fOpts;
            int gval = roi.getGlobalThreshold();
            int lval = roi.getLocalThreshold();
            setColor(roi.getRegionColor());

            updaterThresholdSlider(gval);
            updaterLocalThresholdSlider(lval);
            // Calling setSelected does not fire the checkboxes' action listeners, so
            // m_FilterOptions was copied from fOpts above rather than rebuilt from these boxes.
            m_CheckPreSmoothData.setSelected((fOpts & 0x0001) == 0x001);
            m_CheckLower.setSelected((fOpts & 0x0002) == 0x002);
            m_CheckHigher.setSelected((fOpts & 0x0004) == 0x004);
            m_CheckPreSmoothResult.setSelected((fOpts & 0x0008) == 0x008);
            m_CheckUseLocal.setSelected((fOpts & 0x0010) == 0x010);
            m_AreaColor.setSelected((fOpts & 0x0020)==0x020);
            // Bits 16–23 hold a colour set plus one. For example, fOpts 0x040003 gives c = 4,
            // which selects set 3 and checks pre-smooth data and include lower.
            int c=(fOpts& 0xFF0000)>>16;
            if(c>0){
                c=c-1;
                System.out.println("RegionGrowDlg:setCurrentROI:m_RedoMode:using set:"+c);
                m_Colors=PseudoColors.getDefaultPseudoColors(c);
                m_Points=PseudoColors.getDefaultPseudoPointsFor2D();
                m_GradientPanel.setColors(m_Colors);
            }
            // Picks the combo entry that matches the loaded values, or the blank entry when
            // nothing matches.
            adjustPreset();

        } else {
            m_DeleteButton.setEnabled(false);
            m_RedoButton.setEnabled(false);

            // A ROI that has not been grown yet takes the dialog's current settings, so the first
            // grow uses what the user sees.
            m_CurrentROI.setGlobalThreshold(m_ThresholdSlider.getValue());
            m_CurrentROI.setLocalThreshold(m_LocalThresholdSlider.getValue());
            m_CurrentROI.setFilterOptions(m_FilterOptions);
            m_CurrentROI.setRegionColor(m_ColorField.getBackground());
        }
        updateAreaValues();
    }

    private void adjustSourceButtonState(boolean mode){
        if(mode){
           m_Source.setEnabled(true);
           m_Source.setToolTipText(ResImg3D.L_REGION_GROWING);
        }else{
            m_Source.setEnabled(false);
            m_Source.setToolTipText(ResImg3D.TIP_REGION_GROW_BUTTON);
            m_Source.setSelected(false);
        }
    }
    private void updateAreaValues(){
         // With no ROI, the labels show placeholder bounds of 0 and 1000 mm².
         if (m_CurrentROI == null) {
            m_MinArea.setText(String.format("min %.0f mm\u00B2",0.0f));
            m_MaxArea.setText(String.format("max %.0f mm\u00B2",1000.0f));
            return;
        }
        RendererPanelRT renderer=m_UI.getRenderingPanel();
        if(renderer!=null){
            // The renderer keys its regions by annotation number. The min and max areas are
            // printed rounded to whole mm².
            RegionShape r = renderer.getCubeRenderer().getRegions().get(m_CurrentROI.getAnnotationNumber());
            if(r!=null){
                m_MinArea.setText(String.format("min %.0f mm\u00B2",r.getMinArea()));
                m_MaxArea.setText(String.format("max %.0f mm\u00B2",r.getMaxArea()));
            }else{
                // When no region is found, the renderer's keys are printed next to the ROI's id
                // and annotation number for diagnosis.
                for(Integer i : m_UI.getRenderingPanel().getCubeRenderer().getRegions().keySet()){
                    System.out.println("ID:"+i+":"+m_CurrentROI.getId()+":"+m_CurrentROI.getAnnotationNumber());
                }
            }
        }


       repaint();
    }

    private void setDefaultValues(){
        // These values equal preset index 3 (mask 0x0003, global 300, local 70, dark cyan), so the
        // combo selection below agrees with the widgets.
        m_FilterOptions = 0x003;
        updaterThresholdSlider(300);
        updaterLocalThresholdSlider(70);
        m_CheckPreSmoothData.setSelected(true);
        m_CheckLower.setSelected(true);
        m_CheckHigher.setSelected(false);
        m_CheckPreSmoothResult.setSelected(false);
        m_CheckUseLocal.setSelected(false);
        m_PresetCombo.setSelectedIndex(3);
        m_ColorField.setBackground(Color.CYAN.darker().darker());
    }

    private void adjustPresetOptions() {
        // Index 0 is the blank entry and changes nothing. Each other preset writes the mask
        // directly, because setSelected on the checkboxes does not run their listeners. The mask
        // always matches the boxes it checks: for example, 0x001A = 0x02 | 0x08 | 0x10 gives
        // include lower, post-smooth and use local. A preset mask also clears the area-colour bit
        // and the colour-set bits, which fits the solid-colour choice each one makes.
        int index = m_PresetCombo.getSelectedIndex();

        if(index==1) {
            m_FilterOptions = 0x0004;
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(90);
            m_CheckPreSmoothData.setSelected(false);
            m_CheckLower.setSelected(false);
            m_CheckHigher.setSelected(true);
            m_CheckPreSmoothResult.setSelected(false);
            m_CheckUseLocal.setSelected(false);
            m_ColorField.setBackground(new Color(255, 153, 0));
            m_SolidColor.setSelected(true);
        }else if (index==2){
            m_FilterOptions = 0x0001;
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(80);
            m_CheckPreSmoothData.setSelected(true);
            m_CheckLower.setSelected(false);
            m_CheckHigher.setSelected(false);
            m_CheckPreSmoothResult.setSelected(false);
            m_CheckUseLocal.setSelected(false);
            m_ColorField.setBackground(new Color(204, 0, 51));
            m_SolidColor.setSelected(true);
        }else if (index==3){
            m_FilterOptions = 0x0003;
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(70);
            m_CheckPreSmoothData.setSelected(true);
            m_CheckLower.setSelected(true);
            m_CheckHigher.setSelected(false);
            m_CheckPreSmoothResult.setSelected(false);
            m_CheckUseLocal.setSelected(false);
            m_ColorField.setBackground(Color.CYAN.darker().darker());
            m_SolidColor.setSelected(true);
        }else if (index==4){
            m_FilterOptions = 0x001A;
            updaterThresholdSlider(300);
            updaterLocalThresholdSlider(60);
            m_CheckPreSmoothData.setSelected(false);
            m_CheckLower.setSelected(true);
            m_CheckHigher.setSelected(false);
            m_CheckPreSmoothResult.setSelected(true);
            m_CheckUseLocal.setSelected(true);
            m_ColorField.setBackground(new Color(255, 51, 255));
            m_SolidColor.setSelected(true);
        }
    }

    private void adjustPreset(){
        int index = m_PresetCombo.getSelectedIndex();
        // Maps the mask and thresholds back to a preset index. Mask 0x0003 with global threshold
        // 300 gives index 3, while the same mask with 250 gives 0. Only index 4 also requires
        // local threshold 60. Any colour-set or area-colour bits make the mask unequal to every
        // preset, which yields the blank entry.
        m_AdjustingPreset = true;
        if(m_FilterOptions==0x0004){
            if(m_ThresholdSlider.getValue()==300){
                m_PresetCombo.setSelectedIndex(1);
            }else{
                m_PresetCombo.setSelectedIndex(0);
            }
        }else if(m_FilterOptions==0x0001){
            if(m_ThresholdSlider.getValue()==300){
                m_PresetCombo.setSelectedIndex(2);
            }else{
                m_PresetCombo.setSelectedIndex(0);
            }
        }else if(m_FilterOptions==0x0003){
            if(m_ThresholdSlider.getValue()==300){
                m_PresetCombo.setSelectedIndex(3);
            }else{
                m_PresetCombo.setSelectedIndex(0);
            }
        }else if(m_FilterOptions==0x001A){
            if(m_ThresholdSlider.getValue()==300 && m_LocalThresholdSlider.getValue()==60){
                m_PresetCombo.setSelectedIndex(4);
            }else{
                m_PresetCombo.setSelectedIndex(0);
            }
        }else{
            m_PresetCombo.setSelectedIndex(0);
        }
        m_AdjustingPreset = false;

    }
    protected int getHelpCode(){
      return 0;
    }


    /**
     * Determines what to do when the OK button is pressed.
     */
    protected void onOK() {
        // An open colour chooser is concluded and closed first, and its toggle is released, before
        // the colour field is read.
        if(m_ColorButton.isSelected()){
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }
        Color c = m_ColorField.getBackground();
        boolean change = false;
        // Only values that differ from the ROI are written. A regrow is requested only when at
        // least one differed, with a wait cursor shown while the controller call runs.
        if (m_RedoMode) {
            if (!(m_CurrentROI.getRegionColor().equals(c))) {
                m_CurrentROI.setRegionColor(c);
                change=true;
            }
            int g = m_ThresholdSlider.getValue();
            if (m_CurrentROI.getGlobalThreshold() != g) {
                m_CurrentROI.setGlobalThreshold(g);
                change=true;
            }
            int l = m_LocalThresholdSlider.getValue();
            if (m_CurrentROI.getLocalThreshold() != l) {
                m_CurrentROI.setLocalThreshold(l);
                change=true;
            }
            if (m_CurrentROI.getFilterOptions() != m_FilterOptions) {
                m_CurrentROI.setFilterOptions(m_FilterOptions);
                change=true;
            }
            
            if(change) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                m_Controller.redo3DROI(m_UI.getUIKey(), m_CurrentROI);
                setCursor(Cursor.getDefaultCursor());                
            }
        }
        updateAreaValues();
        
        // Snapshot of the renderer's regions, compared against later by element equality to detect
        // that the regrow has produced new region data.
        Object[] oldRegions=m_UI.getRenderingPanel().getCubeRenderer().getRegions().values().toArray();
        System.out.println("COLLECTION SIZE:"+oldRegions.length);
        if(oldRegions.length>0){
            System.out.println("COLLE[0]:"+oldRegions[0]);
        }
        // Poll the renderer until the regions change, then refresh the area values
        new Thread(new Runnable(){
            public void run(){
                int i=0;
                while(true){
                    try{
                        Thread.sleep(100);
                    }catch(InterruptedException e){
                        
                    }
                        Object[] newRegions=m_UI.getRenderingPanel().getCubeRenderer().getRegions().values().toArray();

                        if(i==0){
                            System.out.println("COLLECTION SIZE:"+newRegions.length);
                            if(newRegions.length>0){
                                System.out.println("COLLE[0]:"+newRegions[0]);
                            }
                        }

                        if(!Arrays.equals(oldRegions, newRegions)){
                            System.out.println("DIFFERENT");
                            break;
                        }
                    i++;
                    if(i>=20){
                        break;
                    }
                }
                
               
                SwingUtilities.invokeLater(new Runnable(){
                    public void run(){
                         updateAreaValues();
                         if(m_CurrentROI!=null){
                            m_Controller.update3DROI(m_UI.getUIKey(), m_CurrentROI);
                         }
                    }
                });
             }
        }).start();
    }

    /**
     * Reached only through the Delete button, which is enabled only in redo mode, when a current
     * ROI is set. The annotation is removed by its annotation number, then grow mode ends and the
     * dialog closes.
     */
    private void onDelete(){
        if(m_ColorButton.isSelected()){
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }
        m_Controller.deleteAnnotation(m_UI.getUIKey(),this.m_CurrentROI.getAnnotationNumber());
        m_Source.setSelected(false);
    
        m_Controller.setRegionGrowMode(false);
        dispose();
    }

    /**
     * Determines what to do when the Cancel button is pressed.
     */
    protected void onCancel() {
        // Wired to the Close button. It clears the controller's current region ROI with -1, ends
        // grow mode and deactivates this module's annotation before disposing.
        if(m_ColorButton.isSelected()){
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }
        m_Source.setSelected(false);
        m_DeleteButton.setEnabled(false);
        m_RedoButton.setEnabled(false);
        m_Controller.setCurrentRegionROI(m_UI.getUIKey(),-1);

        m_Controller.setRegionGrowMode(false);
        m_Controller.deActivateAnnotation(getModuleKey());
        dispose();
    }

    /**
     * Only the colour field changes here. The ROI receives the colour later, in onOK or when a new
     * ROI is set.
     */
    public void setColor(Color c) {
        m_ColorField.setBackground(c);
    }

    /**
     * Delete and Redo are enabled together only in redo mode.
     */
    public void setRedoMode(boolean mode) {
        m_RedoMode = mode;
        if (m_RedoMode) {
            m_DeleteButton.setEnabled(true);
            m_RedoButton.setEnabled(true);
        } else {
            m_DeleteButton.setEnabled(false);
            m_RedoButton.setEnabled(false);
        }
    }

    public boolean redoMode(){
        return m_RedoMode;
    }

    /**
     * Builds two stacks. panel1 holds the presets, the global threshold, the colour choices and
     * the advanced-options toggle. panel2 holds the option checkboxes and the local threshold, and
     * starts hidden.
     */
    private void createPanel() {
        final Dimension d2 = new Dimension(8, 20);

        //This panel contains separate parts
        JPanel panels = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panels.setOpaque(false);

        // The window's close control does nothing, so the dialog is closed through its buttons.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        JPanel panel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel1.setOpaque(false);
        JPanel panel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel2.setOpaque(false);

        JLabel presetLabel = new JLabel(ResImg.L_PRESETS + ": ");
        presetLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel1.add(PanelFactory.createSeparatorY());

        JPanel presetPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_PresetCombo = new JComboBox(m_Presets);
        // User selections apply the preset. Selections made inside adjustPreset are skipped
        // through the m_AdjustingPreset flag.
        m_PresetCombo.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (!m_AdjustingPreset) {
                    adjustPresetOptions();
                }
            }
        });        
        presetPanel.add(presetLabel);
        presetPanel.add(PanelFactory.createFillerX());
        presetPanel.add(m_PresetCombo);

        panel1.add(presetPanel);

        panel1.add(Box.createRigidArea(d2));
        panel1.add(createGlobalThresholdPanel());

        panel2.add(createCheckBoxPanel());
        panel2.add(PanelFactory.createSeparatorY());
        panel2.add(createLocalThresholdPanel());

        panel2.add(Box.createRigidArea(d2));

         panels.add(panel1);
        // createColorPanel creates m_ColorField and m_ColorPanel, so it must run before those
        // fields are used further down.
        JPanel cp =createColorPanel();
        panel1.add(Box.createRigidArea(d2));
        panel1.add(cp);
        panel1.add(Box.createRigidArea(d2));

        panels.add(panel2);
        m_OutermostPanel.add(panels);
        panels.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));

        AbstractAction deleteAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onDelete();
            }
        };

        ImageIcon filterIcon = ResImg.loadIcon("i_expand_down_white.png");
        final JButton filterButton = new JButton(filterIcon);

        filterButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
        filterButton.setOpaque(false);

        JLabel filterLabel = new JLabel(ResImg3D.L_ADVANCED_OPTIONS);
        filterLabel.setOpaque(false);

        JPanel filterPanelLabel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        filterPanelLabel.setOpaque(false);
        filterPanelLabel.add(Box.createHorizontalGlue());
        filterPanelLabel.add(filterLabel);
        filterPanelLabel.add(filterButton);

        panel1.add(filterPanelLabel);

        filterButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Shows or hides the advanced options and calls pack so the dialog resizes to fit.
                if (panel2.isVisible()){
                    filterButton.setIcon(ResImg.loadIcon("i_expand_down_white.png"));
                    panel2.setVisible(false);
                    pack();
                } else {
                    filterButton.setIcon(ResImg.loadIcon("i_expand_up_white.png"));
                    panel2.setVisible(true);
                    pack();
                }
            }
        });

        PanelFactory.setDockedLookAndFeel(panel1);
        PanelFactory.setDockedLookAndFeel(panel2);
        m_ColorField.setOpaque(true);

        panel2.setVisible(false);

        JPanel southPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        southPanel.setOpaque(false);
        // Create buttons
        JButton redoButton = new JButton(ResImg3D.L_REDO);
        redoButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(redoButton);

        JButton deleteButton = new JButton(deleteAction);
        deleteButton.setText(ResImg.L_DELETE);
        deleteButton.setEnabled(false);
        deleteButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(deleteButton);

        JButton okButton = new JButton(ResImg.L_CLOSE);
        okButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(okButton);

        redoButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
        deleteButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
        okButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);

        southPanel.add(Box.createHorizontalGlue());
        southPanel.add(redoButton);
        southPanel.add(Box.createHorizontalStrut(4));
        southPanel.add(deleteButton);
        southPanel.add(Box.createHorizontalStrut(4));
        southPanel.add(okButton);
        southPanel.add(Box.createHorizontalStrut(8));

        // The Delete and Redo buttons are stored in fields so setCurrentROI and setRedoMode can
        // enable them. Redo runs onOK, and the Close button runs onCancel.
        m_DeleteButton = deleteButton;
        m_RedoButton = redoButton;        
        m_RedoButton.setEnabled(false);
        
        m_RedoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        okButton.addActionListener(
            new ActionListener() {
              public void actionPerformed(ActionEvent ae) {
                onCancel();
              }
        });
        LayoutTools.makeSameSize(new JComponent[]{redoButton,deleteButton,okButton},(short) 1);

        m_OutermostPanel.add(Box.createVerticalStrut(4));
        m_OutermostPanel.add(southPanel);
        m_OutermostPanel.add(Box.createVerticalStrut(8));

        m_ColorPanel.setOpaque(true);
        m_ColorPanel.setBackground(LAFConstants.COMPONENT_BACKGROUND);

    }

    public void setVisible(boolean vis){
        // Packing before each show sizes the dialog to its current contents, including whether the
        // advanced panel is visible.
        pack();
        super.setVisible(vis);
    }
    
    private JPanel createGlobalThresholdPanel() {
        JLabel l1 = new JLabel(ResImg3D.L_THRESHOLD + ": ");
        l1.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ThresholdValueLb = new JLabel(100 + "");
        m_ThresholdValueLb.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The global threshold ranges from 1 to 1000, starting at 100. The listener is kept in a
        // field so updaterThresholdSlider can detach it.
        m_ThresholdSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 1000, 100);
        m_ThresholdSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_SliderListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                m_ThresholdValueLb.setText(m_ThresholdSlider.getValue() + "");
            }
        };
        m_ThresholdSlider.addChangeListener(m_SliderListener);

        JPanel p1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel p2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        p2.add(l1);
        p2.add(PanelFactory.createFillerX());
        p2.add(m_ThresholdValueLb);
        p1.add(p2);
        p1.add(m_ThresholdSlider);

        return p1;
    }

    private JPanel createCheckBoxPanel() {
        m_CheckPreSmoothData = new JCheckBox(ResImg3D.L_PRESMOOTH_DATA);
        // Each checkbox sets or clears its own bit in m_FilterOptions. Only user clicks fire these
        // listeners, not programmatic setSelected calls.
        m_CheckPreSmoothData.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (m_CheckPreSmoothData.isSelected()) {
                    m_FilterOptions |= 0x0001;
                } else {
                    m_FilterOptions &= ~0x0001;
                }
            }
        });

        m_CheckLower = new JCheckBox(ResImg3D.L_INCLUDE_LOWER_THAN_SEED);
        m_CheckLower.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (m_CheckLower.isSelected()) {
                    m_FilterOptions |= 0x0002;
                } else {
                    m_FilterOptions &= ~0x0002;
                }
            }
        });

        m_CheckHigher = new JCheckBox(ResImg3D.L_INCLUDE_HIGHER_THAN_SEED);
        m_CheckHigher.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (m_CheckHigher.isSelected()) {
                    m_FilterOptions |= 0x0004;
                } else {
                    m_FilterOptions &= ~0x0004;
                }
            }
        });

        m_CheckPreSmoothResult = new JCheckBox(ResImg3D.L_POSTSMOOTH_REGION_GROW_RESULT);
        m_CheckPreSmoothResult.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (m_CheckPreSmoothResult.isSelected()) {
                    m_FilterOptions |= 0x0008;
                } else {
                    m_FilterOptions &= ~0x0008;
                }
            }
        });

        m_CheckUseLocal = new JCheckBox(ResImg3D.L_USE_LOCAL_THRESHOLD);
        m_CheckUseLocal.addActionListener(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                if (m_CheckUseLocal.isSelected()) {
                    m_FilterOptions |= 0x0010;
                } else {
                    m_FilterOptions &= ~0x0010;
                }
            }
        });       

        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.add(m_CheckPreSmoothData);
        panel.add(m_CheckLower);
        panel.add(m_CheckHigher);
        panel.add(m_CheckPreSmoothResult);
        panel.add(Box.createRigidArea(new Dimension(8, 14)));
        panel.add(m_CheckUseLocal);

        return panel;
    }

    private JPanel createLocalThresholdPanel() {
        JLabel l1 = new JLabel(ResImg3D.L_LOCAL_THRESHOLD + ": ");
        l1.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_LocalThresholdValueLb = new JLabel(50 + "");
        m_LocalThresholdValueLb.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The local threshold ranges from 1 to 100, starting at 50.
        m_LocalThresholdSlider = new JSlider(SwingConstants.HORIZONTAL, 1, 100, 50);
        m_LocalThresholdSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_LSliderListener = new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                m_LocalThresholdValueLb.setText(m_LocalThresholdSlider.getValue() + "");
            }
        };
        m_LocalThresholdSlider.addChangeListener(m_LSliderListener);

        JPanel p1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel p2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        p2.add(l1);
        p2.add(PanelFactory.createFillerX());
        p2.add(m_LocalThresholdValueLb);
        p1.add(p2);
        p1.add(m_LocalThresholdSlider);
        
        return p1;
    }

    public void updateColors(Color[] colors,Point2D[] points,int colorSet) {
        // The debug print reads colors[0] and colors[1], so the array needs at least two entries.
        System.out.println("RegionGrowDlg:updateColors:"+colors[0]+":"+colors[1]+":"+colorSet);
        m_Colors=colors;
        m_Points=points;
        if (colorSet >= 0) {
            // A predefined colour set is stored in the upper bits of the filter options
            m_FilterOptions &= 0xFFFF;
            m_FilterOptions|=((colorSet+1)<<16);
        } else {
            m_FilterOptions &= 0xFFFF;
        }
    }
    
    private JPanel createColorPanel(){
         JLabel l1 = new JLabel("Solid Color: ");

        m_ColorField = new JTextField();
        m_ColorField.setBackground(Color.CYAN.darker().darker());
        m_ColorField.setEditable(false);

        ImageIcon scissors = ResImg.loadIcon("i_choose_color.png");
        ImageIcon scissorsOn = ResImg.loadIcon("i_choose_color_s.png");
        m_ColorButton = new JToggleButton();
        m_ColorButton.setIcon(scissors);
        m_ColorButton.setSelectedIcon(scissorsOn);
        m_ColorButton.setPressedIcon(scissorsOn);
        m_ColorButton.setRolloverIcon(scissorsOn);
        m_ColorButton.setRolloverSelectedIcon(scissorsOn);

        // The chooser toggle is fixed to its icon's size.
        Image image = scissors.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_ColorButton.setMinimumSize(new Dimension(w, h));
        m_ColorButton.setPreferredSize(new Dimension(w, h));
        m_ColorButton.setMaximumSize(new Dimension(w, h));
        m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        m_ColorButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The colour chooser is created once, on first use, and reused afterwards.
                if (m_ColorDlg == null) {
                    m_ColorDlg = new ColorChooserDlg(m_DialogOwner, RegionGrowDlg.this, m_ColorButton, true);
                }
                m_ColorDlg.setVisible(true);
            }
        });

        JPanel labelPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_SolidColor=new JRadioButton(ResImg3D.L_SOLID_COLOR+":");
        m_AreaColor=new JRadioButton(ResImg3D.L_COLORED_BY_AREA+":");
        // One shared listener for both radio buttons sets bit 0x20 when colour-by-area is chosen
        // and clears it for solid colour.
        AbstractAction a=new AbstractAction(){

            public void actionPerformed(ActionEvent arg0) {
                if(m_AreaColor.isSelected()){
                    m_FilterOptions|=0x0020;
                }else{
                    m_FilterOptions&=~0x0020;
                }
            }
        };
        m_SolidColor.addActionListener(a);
        m_AreaColor.addActionListener(a);
        ButtonGroup bg=new ButtonGroup();
        bg.add(m_SolidColor);
        bg.add(m_AreaColor);
        m_SolidColor.setSelected(true);

        labelPanel.add(m_SolidColor);
        labelPanel.add(PanelFactory.createFillerX());
        labelPanel.add(m_ColorField);
        labelPanel.add(PanelFactory.createFillerX());
        labelPanel.add(m_ColorButton);

        labelPanel.setOpaque(false);
        m_ColorButton.setOpaque(false);

        JPanel labelPanel2=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel labelPanelPullDownPanelHolder=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        labelPanel2.add(m_AreaColor);
        labelPanel2.add(PanelFactory.createFillerX());
        labelPanel2.add(labelPanelPullDownPanelHolder);
        
        //Gradient panel
        m_Colors=PseudoColors.getDefaultPseudoColors(3);
        m_Points=PseudoColors.getDefaultPseudoPointsFor2D();
        m_GradientPanel=new GradientPanel(m_DialogOwner,this,m_Colors,m_Points,4095,null,null);
        m_GradientPanel.addUpdateListener(this);
        JPanel colorPanel=m_GradientPanel.getColorPanel();
        colorPanel.setAlignmentY(Component.CENTER_ALIGNMENT);
        labelPanelPullDownPanelHolder.setAlignmentY(Component.CENTER_ALIGNMENT);
        m_AreaColor.setAlignmentY(Component.CENTER_ALIGNMENT);

        JPanel rangePanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        rangePanel.setOpaque(false);
        m_MinArea=new JLabel("min 0 mm\u00B2");
        int fs=RomexisLookAndFeel.getFont().getSize();
        // The area labels use the look-and-feel font, bold and one point smaller.
        m_MinArea.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,fs-1));
        m_MaxArea=new JLabel("max 1000 mm\u00B2");
        m_MaxArea.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,fs-1));

        rangePanel.add(m_MinArea);
        rangePanel.add(Box.createHorizontalGlue());
        rangePanel.add(m_MaxArea);
        // Leaves a gap the width of the colour button at the right end of the area range row.
        rangePanel.add(Box.createHorizontalStrut(m_ColorButton.getPreferredSize().width));
      
        labelPanelPullDownPanelHolder.add(rangePanel);
        labelPanelPullDownPanelHolder.add(colorPanel);
        colorPanel.setBorder(RomexisBorderUtilities.getTextFieldBorder());
        m_ColorPanel=colorPanel;
        
        JPanel panel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        panel.add(labelPanel);
        panel.add(labelPanel2);
        panel.setOpaque(false);

        return panel;
    }
    private void updaterThresholdSlider(int value){
         // The change listener is detached during setValue and the label is written directly, so a
         // programmatic update does not run the listener. The listener is then re-added for user
         // drags.
         m_ThresholdSlider.removeChangeListener(m_SliderListener);
         m_ThresholdSlider.setValue(value);
         m_ThresholdValueLb.setText(value+"");
         m_ThresholdSlider.addChangeListener(m_SliderListener);
    }

    private void updaterLocalThresholdSlider(int value){
         // Same detach, set and reattach pattern for the local threshold slider.
         m_LocalThresholdSlider.removeChangeListener(m_LSliderListener);
         m_LocalThresholdSlider.setValue(value);
         m_LocalThresholdValueLb.setText(value+"");
         m_LocalThresholdSlider.addChangeListener(m_LSliderListener);
    }
}
