/*
 * Shows a settings dialog for surface fitting. Two sliders set the required overlap percentage
 * (50–100, starting at 95) and the maximum iteration count (50–999, starting at 500), and a
 * checkbox turns on faster matching. The constructor builds the whole interface, so the getters
 * and setters work right after construction. One shared listener copies each slider's value into
 * the label beside it. OK only hides the dialog, so callers read the chosen values after it
 * closes.
 */
package torrotor.surfacescan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class FittingSettingsDlg extends RxDialog {

    JSlider m_OverlapSlider;
    JLabel  m_OverlapValueLb;
    JSlider m_IterationsSlider;
    JLabel  m_IterationsValueLb;
    JCheckBox m_UseEverySecondPntChxBox;

    /** Slider listener */
    ChangeListener m_SliderListener;

    public FittingSettingsDlg(Frame parent) {
        super(parent, ResImg3D.L_FIT_SETTINGS, true, true);
        createGUI();
    }

    protected void createGUI() {
        Container contentPane = getContentPane();



        JPanel vpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // Overlap slider
        int MINOVR = 50, MAXOVR = 100, INITOVR = 95;
        m_OverlapSlider = new JSlider(JSlider.HORIZONTAL, MINOVR, MAXOVR, INITOVR);
        m_OverlapValueLb = new JLabel(String.valueOf(INITOVR));
        vpanel.add(createSliderPanel(ResImg3D.L_REQUIRED_OVERLAP_BETWEEN_OBJECTS, "%", m_OverlapSlider, m_OverlapValueLb));

        vpanel.add(PanelFactory.createFillerY());

        // Maximum iterations slider
        int MINITR = 50, MAXITR = 999, INITITR = 500;
        m_IterationsSlider = new JSlider(JSlider.HORIZONTAL, MINITR, MAXITR, INITITR);
        m_IterationsValueLb = new JLabel(String.valueOf(INITITR));
        vpanel.add(createSliderPanel(ResImg3D.L_MAXIMUM_ITERATIONS, "", m_IterationsSlider, m_IterationsValueLb));

        vpanel.add(PanelFactory.createFillerY());

        m_SliderListener = new  ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

            	// The same listener serves both sliders, so the event source decides which label
            	// to refresh. Overlap is shown as a double (95 becomes "95.0" after a move, though
            	// it starts as "95"), while iterations stay an integer.
            	if (e.getSource() != null && e.getSource() == m_OverlapSlider) {
                    double val = (double)m_OverlapSlider.getValue();
                    m_OverlapValueLb.setText(String.valueOf(val));
                } else if (e.getSource() != null && e.getSource() == m_IterationsSlider) {
                    int val = m_IterationsSlider.getValue();
                    m_IterationsValueLb.setText(String.valueOf(val));
                }
            }
        };

        m_OverlapSlider.addChangeListener(m_SliderListener);
        m_IterationsSlider.addChangeListener(m_SliderListener);

        // Advanced
        m_UseEverySecondPntChxBox = new JCheckBox(ResImg3D.L_USE_FASTER_MATCHING);
        m_UseEverySecondPntChxBox.setSelected(false);

        vpanel.add(PanelFactory.createFillerY());

        vpanel.add(m_UseEverySecondPntChxBox);


        contentPane.add(vpanel);

        addOkCancelPanel();

        // The first pack gives the content pane a real width to compare against and makes it
        // displayable, so getGraphics can return a context for measuring the title.
        pack();
        // Widen the dialog so that the whole title fits
        String title = getTitle();
        Graphics g = contentPane.getGraphics();
        FontMetrics fm = g.getFontMetrics();
        // Adds a 90-pixel margin to the measured title. For example, a 300-pixel title asks for
        // 390, and the pane is widened only if it is narrower than that.
        int titleWidth = (int)fm.getStringBounds(title, g).getWidth() + 90;
        if (titleWidth > contentPane.getWidth() )
        {
            this.setResizable(true);
            Dimension d = contentPane.getMinimumSize();

            contentPane.setMinimumSize(new Dimension(titleWidth, d.height));
            contentPane.setMaximumSize(new Dimension(titleWidth, d.height));
            contentPane.setPreferredSize(new Dimension(titleWidth, d.height));
            contentPane.setSize(new Dimension(titleWidth, d.height));
            this.setResizable(false);
        }

        // The dialog has a single close action: cancel is hidden and OK is relabelled as close.
        m_ButtonCancel.setVisible(false);
        m_ButtonOK.setText(ResImg.L_CLOSE);

        // The second pack applies the widened preferred size before the dialog is centred on
        // screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Stacks a header row above the slider: caption, glue that pushes the value label to the
     * right, then the unit. The unit label is skipped for null or empty units, as with iterations.
     */
    private JPanel createSliderPanel(String labelString, String unitMeasure, JSlider slider, JLabel valueLb) {
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        valueLb.setAlignmentX(Component.LEFT_ALIGNMENT);
        slider.setAlignmentX(Component.LEFT_ALIGNMENT);


        // Show label and current value
        JPanel hpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        hpanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        hpanel.add(new JLabel(labelString));
        hpanel.add(Box.createHorizontalGlue());
        hpanel.add(valueLb);
        if (unitMeasure != null && !unitMeasure.equals(""))
            hpanel.add(new JLabel(" "+unitMeasure));
        panel.add(hpanel);

        // Add sliders
        panel.add(slider);

        return panel;

    }

    /**
     * Overlap between objects in range 0.0 to 1.0
     * @return overlap as a fraction
     */
    public double getOverlap() {
        // The slider stores whole percent, so 95 becomes 0.95. Given the slider bounds, the result
        // lies between 0.5 and 1.0.
        return (double)m_OverlapSlider.getValue() / 100.0;
    }

    /**
     * Overlap between objects in range 0 to 100
     * @param overlap overlap in percent
     */
    public void setOverlap(int overlap) {
        // The slider model clamps values outside 50–100. The change fires the shared listener, so
        // the label follows.
        m_OverlapSlider.setValue(overlap);
    }

    public int getMaxIterations() {
        return m_IterationsSlider.getValue();
    }

    public void setMaxIterations(int maxIterations)  {
        m_IterationsSlider.setValue(maxIterations);
    }

    public boolean getUseEverySecondPnt() {
        return m_UseEverySecondPntChxBox.isSelected();
    }

    @Override
    public void onOK() {
        // Hides rather than disposes, so the same dialog can be shown again with its values kept.
        setVisible(false);
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
}
