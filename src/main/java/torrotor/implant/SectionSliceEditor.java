/*
 * Builds a panel of three vertical sliders that edit section distance, section width and slab
 * thickness for one module key, and keeps them in step with a slice controller in both directions.
 * Each slider holds its value in tenths, so a slider position of 50 stands for 5.0 in its
 * millimetre label. User moves, by drag or mouse wheel, go out to the ActionController.
 * SliceChangeEvents from the controller side come back in through the update methods, which detach
 * the slider's listener while setting it so the value is not sent back out. A CUBE_CHANGED event
 * sets the limits used by those methods; until one arrives the limit fields stay zero.
 */
package torrotor.implant;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SliceController;
import torrotor.panoramic.SliceControllerPan;
import torrotor.res.ResImg3D;

import ralradex.tools.StrTools;

public class SectionSliceEditor implements SliceChangeListener {
	private JSlider m_SecDistanceSlider;
	private JSlider m_SecWidthSlider;
	private JSlider m_ThicknessSlider;
	private JLabel m_ThicknessValueLb;
	private JLabel m_SecDistanceValueLb;
	private JLabel m_SecWidthValueLb;
	private ChangeListener m_SecDistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;
	private ChangeListener m_WidthSliderListener;
	private ActionController m_Controller;
	/**
	 * Section draw state that the width listener restores once a width drag ends.
	 */
	private boolean m_InitialSectionState = true;
	/**
	 * Millimetres per pixel, taken from the controller on CUBE_CHANGED; it is also the value a
	 * too-small distance or thickness is raised to.
	 */
	private double m_PixelSize = 0.16d;
	/**
	 * Pattern "00.0" gives at least two integer digits and one fraction digit, so 5.0 shows as
	 * "05.0" and 16 as "16.0".
	 */
	private DecimalFormat m_ValueFormat;
	private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	private String m_ModuleKey;
	private double m_Sqrt2 = Math.sqrt(2);
	/**
	 * Limits in slider units (tenths of a millimetre), all derived from m_PixelSize in
	 * sliceChangePerformed.
	 */
	private int m_MinWidth, m_MaxWidth, m_MinThickness, m_MinDistance;
	/**
	 * Last values shown, in millimetres; the update methods compare against them to skip repeated
	 * events.
	 */
	private double m_CurrentThickness, m_CurrentDistance, m_CurrentWidth; 

	public SectionSliceEditor(ActionController controller, String moduleKey) {
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		m_ValueFormat = new DecimalFormat("00.0");
		createPanel();
	}

	/**
	 * {@inheritDoc}
	 */
	public void sliceChangePerformed(SliceChangeEvent e) {
		// Events for other module keys are ignored for thickness and distance, but
		// SECTIONAL_SYSTEM_CHANGE reads this module's values whatever key it carries.
		int id = e.getID();
		boolean adjusting = e.getChangeState();
		
		if (id == SliceChangeEvent.CUBE_CHANGED) {
			SliceControllerPan control = (SliceControllerPan) e.getSource();
			m_PixelSize = control.getPixelSize();
			// With pixel size 0.16, 0.16*100+0.5 = 16.5 truncates to 16, so the width slider
			// cannot go below 1.6 mm, which is ten pixels.
			m_MinWidth = (int) (m_PixelSize * 100 + 0.5d);
			// Width can reach the data range times the square root of two in pixels, converted to
			// tenths of a millimetre; for a range of 500 and pixel size 0.16 this gives 1131.
			m_MaxWidth = (int) (m_PixelSize * control.getDataRangeMax() * Math.sqrt(2) * 10 + 0.5d);
			// With pixel size 0.16, 1.6+0.5 truncates to 2, so thickness and distance bottom out
			// at 0.2 mm, about one pixel.
			m_MinThickness = (int) (m_PixelSize * 10 + 0.5d);
			m_MinDistance = (int) (m_PixelSize * 10 + 0.5d);			
		}
		else if (id == SliceChangeEvent.SECTIONAL_SYSTEM_CHANGE) {
			// Updates arriving while the controller still marks the change as adjusting are
			// skipped; only the settled values reach the sliders.
			if( !adjusting ) {
				SliceControllerPan control = (SliceControllerPan) e.getSource();
				double distance = control.getDistance(m_ModuleKey);
				updateDistanceSlider(distance);
	
				double width = control.getSectionWidth(m_ModuleKey);
				updateWidthSlider(width);
				
				double thickness = control.getThickness(m_ModuleKey);
				updateThicknessSlider(thickness);
			}
		}
		else if (id == SliceChangeEvent.THICKNESS_CHANGE) {
			if (!adjusting 
				&& e.getKey().equals(m_ModuleKey)) {
				SliceController control = (SliceController) e.getSource();
				double thickness = control.getThickness(m_ModuleKey);
				updateThicknessSlider(thickness);
			}
		}
		else if (id == SliceChangeEvent.DISTANCE_CHANGE) {
			if (!adjusting 
				&& e.getKey().equals(m_ModuleKey)) {
				SliceController control = (SliceController) e.getSource();
				double distance = control.getDistance(m_ModuleKey);
				updateDistanceSlider(distance);
			}
		}
	}

	private void updateDistanceSlider(double newDistance) {
		if( m_CurrentDistance != newDistance ) {
			// Converts millimetres to slider tenths with rounding half up; 1.23 gives 12.3+0.5 =
			// 12.8, which truncates to 12.
			int value = (int) (newDistance * 10 + 0.5d);

			if (value < m_MinDistance) {
				value = m_MinDistance;
				// When clamped, the stored value becomes one pixel size rather than the rounded
				// slider value, so the label may differ slightly from the slider position.
				newDistance = m_PixelSize;
			}

			m_CurrentDistance = newDistance;

			// The listener is removed while the slider is set so that setValue does not call
			// adjustDistance and echo the controller's own value back to it.
			m_SecDistanceSlider.removeChangeListener(m_SecDistanceSliderListener);
			m_SecDistanceSlider.setMinimum(m_MinDistance);
			m_SecDistanceSlider.setValue(value);
			// The update is applied only when the value differs from the last one shown, so a
			// repeated event leaves the slider untouched.
			m_SecDistanceSlider.setExtent(1);
			m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
			m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
		}
	}

	private void updateThicknessSlider(double newThickness ) {
		if( m_CurrentThickness != newThickness ) {
			// Same tenths conversion as the distance slider; 0.9 mm becomes 9.
			int value = (int) (newThickness * 10 + 0.5d);
	
			if (value < m_MinThickness) {
				value = m_MinThickness;
				newThickness = m_PixelSize;
			}
			
			m_CurrentThickness = newThickness;
	
			// Detached for the same reason as the distance slider: a programmatic set must not
			// call adjustThickness.
			m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
			m_ThicknessSlider.setMinimum(m_MinThickness);
			m_ThicknessSlider.setValue(value);
			m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
			m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		}
	}			

	private void updateWidthSlider(double newWidth) {
		if( m_CurrentWidth != newWidth ) {
			// Same tenths conversion; 16.0 mm becomes 160.
			int value = (int) (newWidth * 10 + 0.5d);
	
			if (value < m_MinWidth) {
				value = m_MinWidth;
				// m_MinWidth is pixel size times 100 in tenths, so the matching millimetre value
				// is pixel size times 10.
				newWidth = m_PixelSize * 10;
			}
			
			m_CurrentWidth = newWidth;
	
			m_SecWidthSlider.removeChangeListener(m_WidthSliderListener);
			// The range is reset on each update so it follows the latest CUBE_CHANGED limits
			// before the value is set.
			m_SecWidthSlider.setMinimum(m_MinWidth);
			m_SecWidthSlider.setMaximum(m_MaxWidth);
			m_SecWidthSlider.setValue(value);
			m_SecWidthSlider.setExtent(1);
			m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
			m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
		}
	}

	/**
	 * Sets the section draw state restored after the section width has been adjusted.
	 * 
	 * @param state the section draw state
	 */
	public void setInitialSectionState(boolean state) {
		// The stored state is only read by the width listener when a drag ends, so a change here
		// takes effect on the next width adjustment.
		if (m_InitialSectionState != state) {
			m_InitialSectionState = state;
		}
	}

	private void createPanel() {
		// distance slider/label container
		JPanel distancePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		distancePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		distancePanel.setOpaque(false);

		// Label to show the distance value
		m_SecDistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize)));

		// Range 1 to 121 in tenths, starting at 5.0 mm; the range minimum is replaced by
		// m_MinDistance once a distance update arrives.
		m_SecDistanceSlider = new JSlider(SwingConstants.VERTICAL, 1, 121, 50);
		ImageIcon sliderImg = ResImg3D.loadIcon("i_edit_sec_dist_red.png");

		JLabel sliderImgLabel = new JLabel(sliderImg);
		sliderImgLabel.setAlignmentX(0.5f);

		if (UITools.isInSmallYMode()) {
			LayoutTools.setComponentSize(m_SecDistanceSlider, 20, 45);
		} else {
			LayoutTools.setComponentSize(m_SecDistanceSlider, 20, 90);
		}

		m_SecDistanceSlider.setAlignmentX(0.5f);
		m_SecDistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_SecDistanceValueLb.setAlignmentX(0.5f);
		m_SecDistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		distancePanel.add(m_SecDistanceValueLb);

		JLabel unitLabel = new JLabel("mm");
		unitLabel.setFont(unitLabel.getFont().deriveFont((float) 8));
		unitLabel.setAlignmentX(0.5f);
		distancePanel.add(unitLabel);

		distancePanel.add(m_SecDistanceSlider);
		distancePanel.add(sliderImgLabel);

		// Listeners
		m_SecDistanceSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Sends every position, including those during a drag, and passes the adjusting
				// flag so the controller can tell them apart.
				m_CurrentDistance = 0.1d * m_SecDistanceSlider.getValue();
				m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));

				if (m_Controller != null) {
					m_Controller.adjustDistance(m_CurrentDistance, m_SecDistanceSlider.getValueIsAdjusting(), m_ModuleKey);
				}
			}
		};
		m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
		m_SecDistanceSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				int value = m_SecDistanceSlider.getValue();

				// A positive rotation, scrolling toward the user, lowers the value by one tenth
				// and a negative one raises it.
				if (e.getWheelRotation() > 0) {
					value--;
				} else if (e.getWheelRotation() < 0) {
					value++;
				}

				// Bounds are fixed at 1 to 120 tenths and do not follow m_MinDistance.
				if (value > 0 && value < 121) {
					m_CurrentDistance = 0.1d * value;
					// The change listener stays attached here, so setValue also runs it before
					// this handler makes its own adjustDistance call.
					m_SecDistanceSlider.setValue(value);
					m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
					m_Controller.adjustDistance(m_CurrentDistance, false, m_ModuleKey);
				}
			}
		});

		// slab thickness slider/label container
		JPanel thicknessPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		thicknessPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize * 40)));
		// Range 1 to 50 tenths, that is up to 5.0 mm, starting at 0.9 mm.
		m_ThicknessSlider = new JSlider(SwingConstants.VERTICAL, 1, 50, 9);
		sliderImg = ResImg3D.loadIcon("i_edit_layer_thickness_red.png");
		sliderImgLabel = new JLabel(sliderImg);
		sliderImgLabel.setAlignmentX(0.5f);

		if (UITools.isInSmallYMode()) {
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
		} else {
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
		}

		m_ThicknessSlider.setAlignmentX(0.5f);
		m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ThicknessValueLb.setAlignmentX(0.5f);
		m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		thicknessPanel.add(m_ThicknessValueLb);

		unitLabel = new JLabel("mm");
		unitLabel.setFont(unitLabel.getFont().deriveFont((float) 8));
		unitLabel.setAlignmentX(0.5f);
		thicknessPanel.add(unitLabel);

		thicknessPanel.add(m_ThicknessSlider);
		thicknessPanel.add(sliderImgLabel);

		// Listeners
		m_ThicknessSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				double value = 0.1d * m_ThicknessSlider.getValue();
				m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(value)));

				// Thickness is sent to the controller only when the drag is released; during a
				// drag only the label changes.
				if (!m_ThicknessSlider.getValueIsAdjusting()) {
					m_Controller.adjustThickness(value, false, m_ModuleKey);
				}
			}
		};
		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				int value = m_ThicknessSlider.getValue();

				if (e.getWheelRotation() > 0) {
					value--;
				} else if (e.getWheelRotation() < 0) {
					value++;
				}

				// Bounds are fixed at 1 to 50 tenths, the slider's initial range, and do not
				// follow m_MinThickness.
				if (value > 0 && value < 51) {
					int pos = value;
					m_CurrentThickness = 0.1d * pos;
					m_ThicknessSlider.setValue(pos);
					m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
					m_Controller.adjustThickness(m_CurrentThickness, false, m_ModuleKey);
				}
			}
		});

		// section width slider/label container
		JPanel widthPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		widthPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_SecWidthValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(16)));
		// Range 1 to 701 tenths, starting at 16.0 mm, which matches the initial label;
		// updateWidthSlider later replaces both limits.
		m_SecWidthSlider = new JSlider(SwingConstants.VERTICAL, 1, 701, 160);
		sliderImg = ResImg3D.loadIcon("i_edit_sec_width_red.png");
		sliderImgLabel = new JLabel(sliderImg);
		sliderImgLabel.setAlignmentX(0.5f);

		if (UITools.isInSmallYMode()) {
			LayoutTools.setComponentSize(m_SecWidthSlider, 20, 45);
		} else {
			LayoutTools.setComponentSize(m_SecWidthSlider, 20, 90);
		}

		m_SecWidthSlider.setAlignmentX(0.5f);
		m_SecWidthSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_SecWidthValueLb.setAlignmentX(0.5f);
		m_SecWidthValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		widthPanel.add(m_SecWidthValueLb);

		unitLabel = new JLabel("mm");
		unitLabel.setFont(unitLabel.getFont().deriveFont((float) 8));
		unitLabel.setAlignmentX(0.5f);
		widthPanel.add(unitLabel);

		widthPanel.add(m_SecWidthSlider);
		widthPanel.add(sliderImgLabel);

		// Listeners
		m_WidthSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				double value = 0.1d * m_SecWidthSlider.getValue();
				m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(value)));

				if (m_Controller != null) {
					// show all sections while the width is adjusted
					m_Controller.showAllSections(m_ModuleKey, true);
					// Forwards each drag position with the adjusting flag, so the section width
					// follows the drag live.
					m_Controller.adjustSectionWidth(m_ModuleKey, value, m_SecWidthSlider.getValueIsAdjusting());

					// On release the draw state set through setInitialSectionState replaces the
					// show-all state used during the drag.
					if (!m_SecWidthSlider.getValueIsAdjusting()) {
						// restore default section draw state
						m_Controller.showAllSections(m_ModuleKey, m_InitialSectionState);
					}
				}
			}
		};
		m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
		m_SecWidthSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				int value = m_SecWidthSlider.getValue();

				if (e.getWheelRotation() > 0) {
					value--;
				} else if (e.getWheelRotation() < 0) {
					value++;
				}

				// Bounds are fixed at 1 to 700 tenths and do not follow m_MinWidth or m_MaxWidth.
				if (value > 0 && value < 701) {
					m_CurrentWidth = 0.1d * value;
					m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
					// set updated value back to slider
					m_SecWidthSlider.setValue(value);

					if (m_Controller != null) {
						// The width listener runs on setValue above and toggles the section draw
						// state; this call then sends the width once more as settled.
						m_Controller.adjustSectionWidth(m_ModuleKey, m_CurrentWidth, false);
					}
				}
			}
		});

		// add the 3 panels to the editors base panel
		JPanel sliderPanels = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sliderPanels.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// Order left to right is distance, width, thickness.
		sliderPanels.add(distancePanel);
		sliderPanels.add(widthPanel);
		sliderPanels.add(thicknessPanel);

		m_BasePanel.add(sliderPanels);
		m_BasePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BasePanel.setAlignmentX(0.5f);

		if (UITools.isInSmallYMode()) {
			// A shorter base panel in small-Y mode matches the halved slider heights set above.
			LayoutTools.setComponentSize(m_BasePanel, 150, 105);
		} else {
			LayoutTools.setComponentSize(m_BasePanel, 150, 150);
		}

	}

	/**
	 * The panel is built once in the constructor; each call returns that same panel.
	 */
	public JPanel getPanel() {
		return m_BasePanel;
	}
}
