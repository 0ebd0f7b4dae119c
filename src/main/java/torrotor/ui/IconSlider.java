/*
 * Builds a panel that pairs a JSlider with a value label and an optional icon, either stacked
 * vertically or laid out in a row. Each slider change is reported to an IComponentValueReceiver,
 * tagged with a slider id and module key. The setters are read when createVerticalPanel or
 * createHorizontalPanel runs, so they only take effect if called first. The slider accessors need
 * one of those calls to have built the slider. The label shows the slider value times a scale
 * unless label tracking is switched off, in which case setLabelValue fills it.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

/**
 * Class for creating icon + slider components
 */
public class IconSlider {

	private JSlider m_Slider;
	private JLabel m_ValueLb;
	private ChangeListener m_SliderListener;
	private String m_ModuleKey;

	private int m_MinSliderValue;
	private int m_MaxSliderValue;
	/**
	 * Starts at the constructor value, then holds the last value the listener saw while the label
	 * was connected.
	 */
	private int m_CurrentSliderValue;
	
	/**
	 * May carry a unit after a space; only createVerticalPanel splits it off into its own label.
	 */
	private DecimalFormat m_ValueFormat = new DecimalFormat("0");
	private JPanel m_BasePanel;
	private ImageIcon m_Icon;
	private Color m_BackgroudColor = UIManager.getColor("Panel.background");
	private IComponentValueReceiver m_Receiver;
	private int m_SliderId;
	
	/**
	 * Length along the slider's axis: its height when vertical and its width when horizontal.
	 */
	private int m_SliderWidth = 60;
	
	// sets scale for slider value when drawing on label
	private double m_LabelValueScale = 1.0;

	//control label setting
	private boolean m_ConnectLabelToSlider = true;
	
	/**
	 * Constructor
	 */
	public IconSlider(int sliderId, String moduleKey, IComponentValueReceiver receiver, 
					  ImageIcon icon, int minValue, int maxValue, int currentValue) {

		m_Icon = icon;
		m_MinSliderValue = minValue;
		m_MaxSliderValue = maxValue;
		m_CurrentSliderValue = currentValue;
		m_SliderId = sliderId;//set identifier if several sliders are used
		m_ModuleKey = moduleKey;
		m_Receiver = receiver;
	}
	
	/**
	 * Set background color
	 * @param color
	 */
	public void setBackgroud(Color color) {
		m_BackgroudColor = color;
	}
	
	/**
	 * Set slider length
	 * @param length
	 */
	public void setSliderWidth(int length) {
		m_SliderWidth = length;
	}
	
	public void setValueFormat(DecimalFormat format) {
		m_ValueFormat = format;
	}
	
	public void setLabelValueScale(double scale) {
		m_LabelValueScale = scale;
	}
	
	public void connectLabelToSlider(boolean val) {
		m_ConnectLabelToSlider = val;
	}
		
	/**
	 * Creates vertical panel
	 */
	public void createVerticalPanel() {
		
		String unit = null;
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	
		// check if unit is defined in value format ("0 mm")
		String[] t = m_ValueFormat.toPattern().split("[ ]+");
		// For the pattern "0 mm" the split gives ["0", "mm"], so the label formats with "0" and
		// "mm" goes on a separate smaller label beneath it.
		if(t.length > 1) {
			m_ValueFormat = new DecimalFormat(t[0]);
			unit = t[1];
		}
		m_BasePanel.setBackground(m_BackgroudColor);
		m_BasePanel.setOpaque(false);
		// set initial label
		m_ValueLb = new JLabel(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));

		m_Slider = new JSlider(JSlider.VERTICAL, m_MinSliderValue, m_MaxSliderValue, m_CurrentSliderValue);
		// In small Y mode the slider height is fixed at 45, whatever the configured width.
		if(UITools.isInSmallYMode()) {
			LayoutTools.setComponentSize(m_Slider, 20, 45);
		}
		else {
			LayoutTools.setComponentSize(m_Slider, 20, m_SliderWidth);
		}
		m_Slider.setAlignmentX(0.5f);
		m_Slider.setBackground(m_BackgroudColor);

		m_ValueLb.setAlignmentX(0.5f);
		m_ValueLb.setHorizontalAlignment(JLabel.CENTER);
		m_BasePanel.add(m_ValueLb);
		
		// create unit label
		if(unit != null) {
			JLabel unitLb = new JLabel(unit);
			unitLb.setFont(PanelFactory.m_SmallFont);
			unitLb.setAlignmentX(0.5f);
			m_BasePanel.add(unitLb);
		}
		
		m_BasePanel.add(m_Slider);
		
		if(m_Icon != null)  {
			JLabel sIcon = new JLabel(m_Icon);
			sIcon.setAlignmentX(0.5f);
			m_BasePanel.add(sIcon);
		}

		m_SliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// When disconnected, neither the label nor m_CurrentSliderValue follows the
				// slider.
				if(m_ConnectLabelToSlider) {
					m_CurrentSliderValue = m_Slider.getValue();
					m_ValueLb.setText(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
				}
				// The receiver is always called, with the raw unscaled value and the adjusting
				// flag, so it can tell a drag in progress from its end.
				m_Receiver.sliderValueChanged(m_SliderId, m_Slider.getValue(), m_Slider.getValueIsAdjusting(), m_ModuleKey);
			}
		};
		
		m_Slider.addChangeListener(m_SliderListener);

		m_BasePanel.setAlignmentX(0.5f);
		// The panel leaves 60 pixels beyond the slider length for the value, unit and icon labels.
		LayoutTools.setComponentSize(m_BasePanel, 50, m_SliderWidth+60);
	}
	
	/**
	 * Creates horizontal panel
	 */
	public void createHorizontalPanel() {
		
		m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_BasePanel.setBackground(m_BackgroudColor);
		m_BasePanel.setOpaque(false);
		
		// No unit split is done here, so a pattern with a unit formats it as a suffix in the same
		// label.
		m_ValueLb = new JLabel(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));

		m_Slider = new JSlider(JSlider.HORIZONTAL, m_MinSliderValue, m_MaxSliderValue, m_CurrentSliderValue);
		LayoutTools.setComponentSize(m_Slider, m_SliderWidth, 20);
		
		m_Slider.setAlignmentY(0.5f);
		m_Slider.setAlignmentX(0.5f);
		m_Slider.setBackground(m_BackgroudColor);

		m_ValueLb.setAlignmentY(0.5f);
		m_ValueLb.setVerticalAlignment(JLabel.CENTER);
		
		if(m_Icon != null) {
			JLabel sIcon = new JLabel(m_Icon);
			sIcon.setAlignmentY(0.5f);
			m_BasePanel.add(sIcon);
			m_BasePanel.add(Box.createHorizontalStrut(4));
		}
		
		m_BasePanel.add(m_Slider);
		m_BasePanel.add(Box.createHorizontalStrut(4));
		m_BasePanel.add(m_ValueLb);

		m_SliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(m_ConnectLabelToSlider) {
					m_CurrentSliderValue = m_Slider.getValue();
					m_ValueLb.setText(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
				}
				m_Receiver.sliderValueChanged(m_SliderId, m_Slider.getValue(), m_Slider.getValueIsAdjusting(), m_ModuleKey);
			}
		};
		
		m_Slider.addChangeListener(m_SliderListener);

		m_BasePanel.setAlignmentY(0.5f);
		// 60 pixels are added to the slider length to fit the icon, struts and value label.
		LayoutTools.setComponentSize(m_BasePanel, m_SliderWidth+60, 25);
	}

	/**
	 * Sets value to unconnected label
	 */
	public void setLabelValue(int value) {
		// Formats the given value without the label scale; if the label is still connected, the
		// next slider change overwrites it.
		m_ValueLb.setText(m_ValueFormat.format(value));
	}
	
	/**
	 * Gets slider value
	 * @return
	 */
	public int getSliderValue() {
		return m_Slider.getValue();
	}

	/**
	 * Add new slider change listener
	 * @param listener
	 */
	public void addSliderChangeListener(ChangeListener listener) {
		// Extra listeners run alongside the internal one that updates the label and notifies the
		// receiver.
		m_Slider.addChangeListener(listener);
	}

	public void removeSliderChangeListener(ChangeListener listener) {
		m_Slider.removeChangeListener(listener);
	}
	
	/**
	 * Gets panel 
	 * @return
	 */
	public JPanel getPanel() {
		return m_BasePanel;
	}
	
	/**
	 * Set slider inverted or not
	 * @param invert
	 */
	public void setInverted(boolean invert) {
		// Inversion is applied to the already built slider, so a panel must be created before this
		// is called.
		m_Slider.setInverted(invert);
	}
	
}
