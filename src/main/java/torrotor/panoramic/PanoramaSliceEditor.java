/*
 * Builds a Swing side panel with vertical sliders for panoramic layer distance and thickness and
 * toggle buttons for autofocus and auto-adjust, and keeps them in step with an ActionController.
 * User input flows out: slider moves are converted from tenths to millimetre values and passed to
 * the controller with the slider's adjusting flag, and button clicks switch the controller's
 * panoramic modes. Controller state flows back through sliceChangePerformed, which the constructor
 * registers under the UI key derived from the scene key. The handlers read the sliders and buttons
 * built by createPanel, so they assume it has completed.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.ui.GradientJPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.res.ResImg3D;
import torrotor.ui.SmoothSlider;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.StrTools;

public class PanoramaSliceEditor implements SliceChangeListener {
    private SmoothSlider m_DistanceSlider;
    private SmoothSlider m_ThicknessSlider;
    private JLabel m_DistanceValueLb;
    private JLabel m_ThicknessValueLb;
    private JToggleButton m_btnAutoAdjust;
    private JToggleButton m_btnAutofocus;
    private ChangeListener m_DistanceSliderListener;
    private ChangeListener m_ThicknessSliderListener;
    private ActionController m_Controller;
    private String m_ModuleKey;
    /**
     * Slice visibility restored when a thickness drag ends; set through setInitialSectionState and
     * true by default.
     */
    private boolean m_InitialVisibleState = true;
    /**
     * Last known pixel size, replaced by the controller's value in createPanel and on
     * CUBE_CHANGED; ten times it, truncated, is the thickness slider's minimum.
     */
    private double m_PixelSize = 0.16;

    /**
     * Formats readouts with at least two integer digits and one decimal, so 5 becomes "05.0".
     */
    private DecimalFormat m_ValueFormat;

    /**
     * Root container returned by getPanel; createPanel stacks header, buttons and sliders into it.
     */
    private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(1);

    public PanoramaSliceEditor(ActionController controller, String sceneKey) {
        m_Controller = controller;
        m_ModuleKey = sceneKey;

        // The listener is keyed by Constant3D.getUIKey(sceneKey), while the controller queries in
        // this class pass the scene key itself.
        if (m_Controller != null)
            m_Controller.addSliceChangeListener(Constant3D.getUIKey(sceneKey), this);

        m_ValueFormat = new DecimalFormat("00.0");
        createPanel();

    }

    /**
     * Dispatches on the event ID; every branch except the thickness change casts the source to
     * SliceControllerPan, so events with those IDs must come from that controller.
     */
    public void sliceChangePerformed(SliceChangeEvent evt) {

        if (evt.getID() == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE) {
            // System changes are applied to the sliders and buttons only when the event's change
            // state is false.
            if (!evt.getChangeState()) {
                SliceControllerPan scc = (SliceControllerPan) evt.getSource();
                updateDistanceSlider(scc.getPanoramicDistance());
                updateThicknessSlider(scc.getPanoramicThickness());
                updateButtons();
            }

        } else if (evt.getID() == SliceChangeEvent.CUBE_CHANGED) {
            SliceControllerPan scc = (SliceControllerPan) evt.getSource();
            m_PixelSize = scc.getPixelSize();

            // Ties the lowest selectable thickness to the pixel size: 0.25 gives a minimum of 2,
            // read as 0.2.
            if (m_ThicknessSlider != null)
                m_ThicknessSlider.setMinimum((int) (m_PixelSize * 10));

        } else if (evt.getID() == SliceChangeEvent.PANORAMIC_TYPE_CHANGE) {

            SliceControllerPan scc = (SliceControllerPan) evt.getSource();

            updateDistanceSlider(scc.getPanoramicDistance());
            updateThicknessSlider(scc.getPanoramicThickness());
            updateButtons();

        } else if (evt.getID() == SliceChangeEvent.PANORAMIC_THICKNESS_CHANGE) {
            // Only the auto-adjust toggle is refreshed here, and from getPanoramicAutoLevels.
            m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoLevels(m_ModuleKey));
        }
    }

    void updateDistanceSlider(double val) {

        // Sliders hold tenths, so the value is multiplied by ten and truncated: 4.37 becomes 43,
        // read back as 4.3.
        m_DistanceSlider.setValueOnly((int) (val * 10));

    }

    void updateThicknessSlider(double val) {

        m_ThicknessSlider.setValueOnly((int) (val * 10));

    }

    public void updateButtons() {

        // Both button fields must already exist, as they are read directly.
        m_btnAutofocus.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
        m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoAdjust(m_ModuleKey));

    }

    public void setInitialSectionState(boolean state) {
        // Takes effect on the next thickness release, when the listener restores slice visibility
        // to this value.
        m_InitialVisibleState = state;
    }

    public static JPanel getLabelPanel(String title) {

        // Header strip showing the title in white bold 11-point text on the dark blue header
        // colour.
        JPanel jp = new GradientJPanel(null, false, false);
        jp.setAlignmentX(Component.LEFT_ALIGNMENT);

        Color headerColor = LAFConstants.DARK_BLUE;
        JLabel label = new JLabel(title);
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setBackground(headerColor);
        jp.setBackground(headerColor);

        label.setForeground(Color.WHITE);
        label.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));

        jp.add(label);
        return jp;
    }

    private void createPanel() {
        /*************************************************************************************
         * Distance Panel
         **************************************************************************************/

        JPanel distanchepanel = PanelFactory.createEmptyPanel(1);
        distanchepanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        distanchepanel.setOpaque(false);

        // Initial readout matches the slider's start value of 50 tenths.
        m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(5)));

        // Range 0 to 120 tenths, i.e. 0.0 to 12.0, starting at 5.0.
        m_DistanceSlider = new SmoothSlider(SwingConstants.VERTICAL, 0, 120, 50);
        m_DistanceSlider.setLabel(m_DistanceValueLb);
        m_DistanceSlider.setLabelScale(0.1);
        ImageIcon dsIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");

        JLabel label = new JLabel(dsIcon);
        label.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Small-Y mode halves the slider height from 90 to 45.
        if (UITools.isInSmallYMode())
            LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
        else
            LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);

        m_DistanceSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_DistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_DistanceValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_DistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);
        distanchepanel.add(m_DistanceValueLb);

        JLabel mm = new JLabel("mm");

        Font f1 = mm.getFont();
        f1 = f1.deriveFont(8.0f);
        mm.setFont(f1);
        mm.setAlignmentX(Component.CENTER_ALIGNMENT);
        distanchepanel.add(mm);

        distanchepanel.add(m_DistanceSlider);
        distanchepanel.add(label);

        m_DistanceSliderListener = new javax.swing.event.ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // Converts tenths back to millimetres, e.g. 73 gives 7.3; the adjusting flag
                // passed along separates an ongoing drag from the final value.
                double distance = 0.1 * m_DistanceSlider.getValue();

                m_Controller.adjustDistance(distance, m_DistanceSlider.getValueIsAdjusting(), m_ModuleKey);
            }
        };
        m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
        m_DistanceSlider.setLabel(m_DistanceValueLb);
        m_DistanceSlider.setLabelScale(0.1);

        /*************************************************************************************
         * Thickness Panel
         **************************************************************************************/

        JPanel thicknessPanel = PanelFactory.createEmptyPanel(1);
        thicknessPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Fetched before the slider is built because it sets the slider's lower bound.
        m_PixelSize = m_Controller.getPixelSize(m_ModuleKey);

        // Initial readout matches the slider's start value of 100 tenths.
        m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(10)));

        // Spans ten times the pixel size up to 250 tenths (25.0), starting at 10.0; a pixel size
        // of 0.16 gives a minimum of 1, i.e. 0.1.
        m_ThicknessSlider = new SmoothSlider(SwingConstants.VERTICAL, (int) (m_PixelSize * 10), 250, 100);
        m_ThicknessSlider.setLabel(m_ThicknessValueLb);
        m_ThicknessSlider.setLabelScale(0.1);
        ImageIcon dsIcon2 = ResImg3D.loadIcon("i_edit_pan_thickness.png");

        JLabel label2 = new JLabel(dsIcon2);
        label2.setAlignmentX(Component.CENTER_ALIGNMENT);
        if (UITools.isInSmallYMode())
            LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
        else
            LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);

        m_ThicknessSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        m_ThicknessValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);
        thicknessPanel.add(m_ThicknessValueLb);

        JLabel mm2 = new JLabel("mm");
        // Reuses the 8-point font derived for the distance unit label.
        mm2.setFont(f1);
        mm2.setAlignmentX(Component.CENTER_ALIGNMENT);
        thicknessPanel.add(mm2);

        thicknessPanel.add(m_ThicknessSlider);
        thicknessPanel.add(label2);

        m_ThicknessSliderListener = new javax.swing.event.ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                double thickness = 0.1 * m_ThicknessSlider.getValue();

                // Every slice is shown while thickness changes; only once the slider is released
                // is visibility reset to m_InitialVisibleState.
                m_Controller.showAllSlices(m_ModuleKey, true);

                m_Controller.adjustPanoramaThickness(thickness, m_ThicknessSlider.getValueIsAdjusting(), m_ModuleKey);

                if (!m_ThicknessSlider.getValueIsAdjusting()) {
                    m_Controller.showAllSlices(m_ModuleKey, m_InitialVisibleState);
                }

            }
        };
        m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);

        /*************************************************************************************
         * Sliders Panel
         **************************************************************************************/
        JPanel slidersPanel = PanelFactory.createEmptyPanel(0);
        slidersPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        slidersPanel.add(distanchepanel);
        slidersPanel.add(thicknessPanel);

        /*************************************************************************************
         * Buttons Panel
         **************************************************************************************/
        JPanel buttonsPanel = PanelFactory.createEmptyPanel(0);
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        buttonsPanel.setOpaque(false);

        // Switching autofocus on also forces auto-adjust on, both the button and the controller
        // flag; autofocus mode itself is enabled by a one-shot 100 ms Swing timer, so it runs on
        // the event thread after this handler returns. Switching it off clears auto-adjust and
        // autofocus at once. m_btnAutoAdjust is assigned further down this method and is only read
        // when the button is clicked.
        Action asAction = new AbstractAction() {

            public void actionPerformed(ActionEvent evt) {
                JToggleButton sour = (JToggleButton) evt.getSource();
                if (sour.isSelected()) {
                    m_btnAutoAdjust.setSelected(true);
                    m_Controller.setPanoramicAutoAdjust(m_ModuleKey, true);

                    Timer timerC = new Timer(100, new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            m_Controller.setPanoramicAutofocusMode(Constant3D.getUIKey(m_ModuleKey), true);
                        }
                    });
                    timerC.setRepeats(false);
                    timerC.start();
                } else {
                    m_btnAutoAdjust.setSelected(false);
                    m_Controller.setPanoramicAutoAdjust(m_ModuleKey, false);
                    m_Controller.setPanoramicAutofocusMode(Constant3D.getUIKey(m_ModuleKey), false);
                }
            }
        };
        // The cast holds because the last createButton argument is true, which yields a
        // JToggleButton.
        m_btnAutofocus = (JToggleButton) createButton(asAction, ResImg3D.loadIcon("i_autofocus_pan_curve.png"),
                ResImg3D.loadIcon("i_autofocus_pan_curve_s.png"), ResImg3D.loadIcon("i_autofocus_pan_curve_h.png"), "Panoramic Autofocus", false, true);

        m_btnAutofocus.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
        buttonsPanel.add(m_btnAutofocus);

        buttonsPanel.add(PanelFactory.createFillerX(12));

        // Forwards the new auto-adjust selection to the controller without touching the autofocus
        // toggle.
        Action aaAction = new AbstractAction() {

            public void actionPerformed(ActionEvent evt) {
                JToggleButton sour = (JToggleButton) evt.getSource();

                m_Controller.adjustPanoramicAutoAdjust(m_ModuleKey, sour.isSelected());
            }
        };

        m_btnAutoAdjust = (JToggleButton) createButton(aaAction, ResImg3D.loadIcon("i_autoadjust_pan_curve.png"),
                ResImg3D.loadIcon("i_autoadjust_pan_curve_s.png"), ResImg3D.loadIcon("i_autoadjust_pan_curve_h.png"), "Panoramic Autoadjust", false, true);
        // Initial state comes from getPanoramicAutoLevels, the same source the thickness-change
        // event uses.
        m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoLevels(m_ModuleKey));

        buttonsPanel.add(m_btnAutoAdjust);

        JPanel lp = getLabelPanel(ResImg3D.L_PANORAMIC);
        lp.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonsPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        slidersPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // Vertical order is header, gap of 2, buttons, gap of 8, sliders.
        m_BasePanel.add(lp);
        m_BasePanel.add(PanelFactory.createFillerY(2));
        m_BasePanel.add(buttonsPanel);
        m_BasePanel.add(PanelFactory.createFillerY(8));
        m_BasePanel.add(slidersPanel);

        m_BasePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

        // Small-Y mode shrinks the panel height from 220 to 175.
        if (UITools.isInSmallYMode())
            LayoutTools.setComponentSize(m_BasePanel, 100, 175);
        else
            LayoutTools.setComponentSize(m_BasePanel, 100, 220);

    }

    public JPanel getPanel() {

        return m_BasePanel;
    }

    /**
     * Creates a toggle button when iSetB is true, otherwise a plain button, wired to the action
     * whose tooltip becomes text. ii2 serves as selected and pressed icon, ii3 as rollover icon in
     * both states, and minimum, preferred and maximum size are all fixed to ii1's image size so
     * layouts cannot stretch the button.
     */
    private AbstractButton createButton(Action action, ImageIcon ii1, ImageIcon ii2, ImageIcon ii3, String text, boolean modeClick, boolean iSetB) {
        AbstractButton b = null;

        action.putValue(Action.SHORT_DESCRIPTION, text);

        if (iSetB) {
            b = new JToggleButton(action);
        } else
            b = new JButton(action);

        b.setIcon(ii1);
        b.setSelectedIcon(ii2);
        b.setPressedIcon(ii2);
        b.setRolloverIcon(ii3);
        b.setRolloverSelectedIcon(ii3);
        b.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);

        Image im = ii1.getImage();
        int w = im.getWidth(null);
        int h = im.getHeight(null);
        Dimension sz = new Dimension(w, h);

        b.setMinimumSize(sz);
        b.setPreferredSize(sz);
        b.setMaximumSize(sz);
        b.setOpaque(false);

        return b;

    }

}
