package torrotor.surfacescan;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Color3f;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

/**
 * A dialog for adjusting the settings of deviation map visualization
 * This dialog is actually only a UI for adjusting the settings.
 * Actual calculations are made the classes SurfaceDeviationCalculator and SurfaceDeviationCalculatorF
 * Actual modification of the deviation map happens there.
 */
public class DeviationMapAdjustmentPanel extends RxDialog {

    private int m_Width = 512;
    private int m_Height = 256;
    /** Control variable for the type of the map */
    private boolean m_IsOcclusionMap = false;

    /** BufferedImage of the palette for BeforeAfter map */
    protected BufferedImage m_DeviationPaletteBeforeAfter;
    /** BufferedImage of the palette for Occlusion map */
    protected BufferedImage m_DeviationPaletteOcclusion;
    /** A scale consists of the color spectrum, and the mm values */
    protected BufferedImage m_DeviationScaleImage;

    /** middle slider affects the 3d model */
    private JSlider m_Slider;
    private JPanel m_SliderPanel;
    /** This panel is just for rendering the m_DeviationScaleImage image */
    private JPanel m_ColorMap;
    /** Max value of spectrum in mm, next to the slider */
    private JLabel m_ValueLabelMax;
    /** Min value of spectrum in mm, next to the slider */
    private JLabel m_ValueLabelMin;
    /** Value of 0 th measure */
    private JLabel m_ValueLabelHalf;
    /** Occlusion map button */
    private JRadioButton m_OcclusionButton;
    /** Before-after map button */
    private JRadioButton m_BeforeAfterButton;
    /** Slider listener */
    private ChangeListener m_SliderListener;

    /** Default spectrum width in mm */
    private int m_DefaultSpectrumWidth = 5;

    private Color m_BGColor;

    // Calculators that actually calculate deviation map
    private SurfaceDeviationCalculator m_Sdc;
    private SurfaceDeviationCalculatorF m_SdcF;
    private SurfaceScanUI m_UI;

    private long m_Timer;

    /**
     * Creates a DeviationMapAdjustmentPanel window.
     * @param parent parent frame
     * @param ui UI whose deviation colors are updated
     * @param sdc This class adjusts the before-after map
     * @param sdcf This class adjusts the occlusion map
     * @param c3D 3D canvas
     */
    public DeviationMapAdjustmentPanel(JFrame parent, SurfaceScanUI ui, SurfaceDeviationCalculator sdc,
    		SurfaceDeviationCalculatorF sdcf, PMCanvas3D c3D) {
       super(parent, false, true);

       m_Sdc = sdc;
       m_SdcF = sdcf;
       m_UI = ui;

       m_BGColor = new Color(
    		   (int) (Color.WHITE.getRed() * 0.8 + UITools.DARK_BLUE.getRed() * 0.2),
    		   (int) (Color.WHITE.getGreen() * 0.8 + UITools.DARK_BLUE.getGreen() * 0.2),
    		   (int) (Color.WHITE.getBlue() * 0.8 + UITools.DARK_BLUE.getBlue() * 0.2));

       m_DeviationPaletteBeforeAfter = SurfaceDeviationCalculator.getDeviationColorMap();

       m_DeviationPaletteOcclusion = SurfaceDeviationCalculatorF.getDeviationColorMap();
    }

    /**
     * Picks the map type from whether an occlusion calculator was given, so the scale image and
     * the label text in createGUI match it. Must be called once after construction and before the
     * dialog is shown, because createGUI sizes the slider and the color panel from
     * m_DeviationScaleImage.
     */
    public void init() {

    	// must be set before createGUI
    	if (m_SdcF != null)
    		m_IsOcclusionMap = true;
    	else
    		m_IsOcclusionMap = false;

    	// The scale image has to exist before createGUI runs, since its width and height fix the
    	// sizes of the slider and the palette panel.
    	if (m_IsOcclusionMap)
    		m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteOcclusion);
    	else
    		m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteBeforeAfter);

        createGUI();
    }

    private void createGUI() {
        getContentPane();

        // The slider runs from 1 to 25 and starts at m_DefaultSpectrumWidth (5). Its value is
        // passed to the calculators as the spectrum width.
        m_Slider = new JSlider(JSlider.VERTICAL, 1, 25, m_DefaultSpectrumWidth);
        m_Slider.setOpaque(false);
        // The slider is kept 10 pixels shorter than the scale image so that its travel roughly
        // lines up with the color bar.
        m_Slider.setMinimumSize(new Dimension(30,m_DeviationScaleImage.getHeight()-10));
        m_Slider.setMaximumSize(new Dimension(30,m_DeviationScaleImage.getHeight()-10));
        m_Slider.setSize(new Dimension(30,m_DeviationScaleImage.getHeight()-10));
        m_Slider.setPreferredSize(new Dimension(30,m_DeviationScaleImage.getHeight()-10));
        m_Slider.setBackground(m_BGColor);

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // These are placeholder texts that get replaced after pack(). pack() may size the label
        // column from the longer "-25.0 mm" text, so the later shorter values still fit.
        m_ValueLabelMax = new JLabel(String.valueOf(25.0) + " mm");
        m_ValueLabelMin = new JLabel(String.valueOf(-25.0) + " mm");
        m_ValueLabelHalf = new JLabel("0.0 mm");
        p.add(m_ValueLabelMax, BorderLayout.NORTH);
        p.add(m_ValueLabelHalf, BorderLayout.CENTER);
        p.add(m_ValueLabelMin, BorderLayout.SOUTH);
        p.setBackground(m_BGColor);

        m_SliderListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {

            	// Slider resize listener
            	if (e.getSource() != null && e.getSource() == m_Slider) {
            		double val = (double)m_Slider.getValue();

            		// For an occlusion map the scale is 0..val with val/2 in the middle. For a
            		// before-after map it is -val..val with 0 in the middle. Example: val 10 shows
            		// 10/5/0 or 10/0/-10.
            		if (m_IsOcclusionMap) {
            			m_ValueLabelMax.setText(String.valueOf(val) + " mm");
            			m_ValueLabelHalf.setText(String.valueOf(val/2.0) + " mm");
            			m_ValueLabelMin.setText("0 mm");
            		} else {
                		m_ValueLabelMax.setText(String.valueOf(val) + " mm");
                		m_ValueLabelHalf.setText("0 mm");
                		m_ValueLabelMin.setText(String.valueOf(-val) + " mm");
            		}

            		// m_SdcF comes first, and it also gets the map-type flag. m_Sdc is used only
            		// when there is no occlusion calculator. If both are null, only the labels
            		// change.
            		if (m_SdcF != null) {
                		Color3f[] theNewColors = m_SdcF.getDeviationColorArray(val, null,
                        		m_IsOcclusionMap);
                		m_UI.updateDeviationColors(theNewColors);
            		} else if (m_Sdc != null) {
                		Color3f[] theNewColors = m_Sdc.getDeviationColorArray(val, null);
                		m_UI.updateDeviationColors(theNewColors);
            		}
            	}
            }
        };

        m_Slider.addChangeListener(m_SliderListener);

        // Palette viewing panel
        m_ColorMap = new JPanel() {
            @Override
            public void paint(Graphics g) {
                Graphics2D g2d = (Graphics2D)g;
                // This overrides paint rather than paintComponent, so no background or border is
                // drawn and only the image shows. It reads the field each time, so a repaint picks
                // up the image that regenerateColorMap swapped in.
                g2d.drawImage(m_DeviationScaleImage,0,0,m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight(),null);
            }
        };

        m_ColorMap.setMinimumSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
        m_ColorMap.setMaximumSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
        m_ColorMap.setSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
        m_ColorMap.setPreferredSize(new Dimension(m_DeviationScaleImage.getWidth(),m_DeviationScaleImage.getHeight()));
        m_ColorMap.setBackground(m_BGColor);

        JPanel splitPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        splitPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        splitPanel.setAlignmentY(0.5f);
        splitPanel.add(m_Slider);
        splitPanel.add(Box.createHorizontalStrut(5));
        splitPanel.add(m_ColorMap);
        splitPanel.add(Box.createHorizontalStrut(10));
        splitPanel.add(p);
        splitPanel.setBackground(m_BGColor);

        // Radio buttons listeners
         m_BeforeAfterButton = new JRadioButton("Before-After Map");
         m_BeforeAfterButton.setSelected(true);
         m_BeforeAfterButton.setBackground(m_BGColor);

         m_OcclusionButton = new JRadioButton("Occlusion Map");
         m_OcclusionButton.setBackground(m_BGColor);

         ActionListener al = new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent e) {
                 // Radio buttons fire actionPerformed even when an already selected button is
                 // clicked again, so the isSelected check only confirms the state. The palette is
                 // regenerated on every click.
                 if (m_OcclusionButton.isSelected()) {
                	 m_IsOcclusionMap = true;
                	 regenerateColorMap();
                 }
             }
         };

         m_OcclusionButton.addActionListener(al);

         // Radio buttons listeners
         al = new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent e) {
                 if (m_BeforeAfterButton.isSelected()) {
                	 m_IsOcclusionMap = false;
                	 regenerateColorMap();
                 }
             }
         };

         m_BeforeAfterButton.addActionListener(al);


         ButtonGroup bg = new ButtonGroup();
         bg.add(m_BeforeAfterButton);
         bg.add(m_OcclusionButton);

        // Radio button panel
        JPanel radioButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        radioButtonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        radioButtonPanel.setAlignmentY(TOP_ALIGNMENT);
        radioButtonPanel.add(m_BeforeAfterButton);
        radioButtonPanel.add(m_OcclusionButton);
        radioButtonPanel.setBackground(m_BGColor);

        // Now add the scale panel to this window
        m_DeviationPanel.add(splitPanel);
        m_DeviationPanel.setBackground(m_BGColor);

        m_DeviationPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        // The labels are set after pack(). This ties them to the default width and to the current
        // map type, matching what the slider listener would show for the starting value.
        this.pack();

        m_ValueLabelMax.setText((String.valueOf((double)m_DefaultSpectrumWidth) + " mm"));
        m_ValueLabelMin.setText(String.valueOf((double)(-m_DefaultSpectrumWidth)) + " mm");
        m_ValueLabelHalf.setText("0.0 mm");

        // The occlusion scale starts at zero, so with the default 5 it shows 5.0 / 2.5 / 0.0 mm.
        if (m_IsOcclusionMap) {
            m_ValueLabelMax.setText((String.valueOf((double)m_DefaultSpectrumWidth) + " mm"));
    		m_ValueLabelHalf.setText(String.valueOf(((double)m_DefaultSpectrumWidth)/2.0) + " mm");
    		m_ValueLabelMin.setText("0.0 mm");
        }

    }

    /**
     * Rebuilds the scale image for the current map type, repaints it, and then runs the slider
     * listener so the 3D model colors and the labels follow the new palette at the current slider
     * value.
     */
    private void regenerateColorMap() {

    	if (m_IsOcclusionMap)
    		m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteOcclusion);
    	else
    		m_DeviationScaleImage = getDeviationScaleImage(m_DeviationPaletteBeforeAfter);

    	m_ColorMap.repaint();

    	// Update the whole 3D Object with a new color palette
    	// through the slider listener
        m_SliderListener.stateChanged(new ChangeEvent(m_Slider));
    }

    /**
     * Builds a scale image 5 px wider and 80 px taller than the palette. The palette is stretched
     * vertically between a 7 px top and bottom margin. Example: a 20x256 palette gives a 25x336
     * image, with the palette drawn over rows 7..328 and black lines at 7, 168 and 329.
     */
    private BufferedImage getDeviationScaleImage(BufferedImage palette) {
    	int imgWidth = palette.getWidth() + 5;
    	int imgHeight = palette.getHeight() + 80;
    	int offset = 7;
    	BufferedImage result = new BufferedImage(imgWidth, imgHeight,
    			BufferedImage.TYPE_4BYTE_ABGR);
    	Graphics2D g2d = (Graphics2D)result.getGraphics();

    	// The palette is drawn at its own width, which leaves a 5 px strip on the right where only
    	// the black lines extend.
    	g2d.drawImage(palette, 0, offset, palette.getWidth(), imgHeight - 2*offset,
    			null);

    	g2d.setColor(Color.BLACK);
    	// top line
    	g2d.drawLine(0, offset, palette.getWidth()+5, offset);
    	// middle line
    	g2d.drawLine(0, imgHeight / 2, palette.getWidth()+5, imgHeight / 2);
    	// bottom line
    	g2d.drawLine(0, imgHeight - offset , palette.getWidth()+5, imgHeight - offset);


    	g2d.dispose();
    	return result;
    }

    public int getDefaultSpectrumWidth() {
    	return m_DefaultSpectrumWidth;
    }

    @Override
    protected void onOK() {
        // The dialog is disposed, not just hidden, so a new instance with init() is needed to show
        // it again.
        dispose();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
}
