/*
 * Shows three vertical sliders for a TMJ section's distance, width and layer thickness. Each
 * slider holds its value as an integer in tenths of a millimetre, shown in a small label above it.
 * A drag or mouse-wheel step turns the slider value back into millimetres and sends it to the
 * ActionController; the width is sent in pixels by dividing by the pixel size. Slice change events
 * travel the other way: CUBE_CHANGED recomputes the slider limits from the pixel size, and later
 * section events move the sliders. Those updates detach each slider's change listener while
 * setting its value, so the update is not sent back to the controller.
 */
package torrotor.tmj;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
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
import torrotor.module.Constant3D;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;

import ralradex.tools.StrTools;

public class  TMJSliceEditor implements SliceChangeListener  {
	/**
	 * Sets slider height in createPanel: MODE_SMALL gives 45-pixel sliders, the same as small-Y
	 * mode, and MODE_NORMAL gives 90 pixels.
	 */
	public static final int MODE_NORMAL=0;
	public static final int MODE_SMALL=1;
	
	private int m_Mode=MODE_NORMAL;
	
	/**
	 * Slider values are tenths of a millimetre, so a value of 50 means 5.0 mm.
	 */
	private JSlider m_SecDistanceSlider;
	private JSlider m_ThicknessSlider;
	private JSlider m_SecWidthSlider;

	private JLabel m_ThicknessValueLb,m_SecDistanceValueLb,m_SecWidthValueLb;

	/**
	 * Kept in fields so the update methods can detach and reattach them around setValue calls made
	 * from code.
	 */
	private ChangeListener m_SecDistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;
	private ChangeListener m_WidthSliderListener;


	private ActionController m_Controller;
	

	//indicate if the current section is the initial state without any meaningful initialization
	private boolean m_InitialSectionState=true;

	/**
	 * Millimetres per pixel. It is 0.16 until a CUBE_CHANGED event supplies the pixel size of the
	 * loaded data. It converts width between millimetres and pixels and sets the lower limits.
	 */
	private double m_PixelSize=0.16;

	/**
	 * Pattern with at least two integer digits and one decimal, so 6.4 is shown as 06.4.
	 */
	private DecimalFormat m_ValueFormat=new DecimalFormat("00.0");

	private final JPanel m_BasePanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	private String m_ModuleKey;
	
	/**
	 * Last values in millimetres. An incoming value equal to the stored one leaves its slider
	 * untouched.
	 */
	private double m_CurrentWidth;
	private double m_CurrentThickness;
	private double m_CurrentDistance;
	/**
	 * Limits in slider units (tenths of a millimetre). The minimums stay 0 until CUBE_CHANGED. The
	 * 701 and 121 match the slider maximums built in createPanel.
	 */
	private int m_MinWidth;
	private int m_MaxWidth=701;
	private int m_MinThickness;
	private int m_MinDistance;
	private int m_MaxDistance=121;
	
	/**
	 * Registers for slice events under the UI key derived from the module key, then builds the
	 * panel. With a null controller the sliders only update their own labels.
	 */
	public TMJSliceEditor(ActionController aController, String aModuleKey) {
		m_Controller=aController;
		if(m_Controller!=null)
			m_Controller.addSliceChangeListener(Constant3D.getUIKey(aModuleKey), this);
		
		m_ModuleKey=aModuleKey;
		
		createPanel();
	}
	/**
	 * Same as the two-argument constructor, but the mode is set first because createPanel reads it
	 * to size the sliders.
	 */
	public TMJSliceEditor(ActionController aController, String aModuleKey, int aMode) {
		m_Mode=aMode;
		m_Controller=aController;
		if(m_Controller!=null)
			m_Controller.addSliceChangeListener(Constant3D.getUIKey(aModuleKey), this);
		m_ModuleKey=aModuleKey;
		createPanel();
	}

	/**
	 * Only events whose change state is false move the sliders, so values reported while a change
	 * is still in progress are ignored.
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id=event.getID();
		boolean changeState=event.getChangeState();

		// CUBE_CHANGED only recomputes the limits. The sliders take the new minimums the next time an
		// update method runs, and only the width slider also takes a new maximum.
		if(id==SliceChangeEvent.CUBE_CHANGED){
			// slider limits derived from the pixel size of the loaded data
			SliceControllerTMJ m_SliceController = (SliceControllerTMJ)event.getSource();
			// Worked example with pixel size 0.16: minimum width is (int)(64+0.5)=64, or 6.4 mm.
			// Minimum thickness and distance are (int)(1.6+0.5)=2, or 0.2 mm. Maximum width is
			// data range times pixel size times the square root of two, in tenths, rounded.
			this.m_PixelSize=m_SliceController.getPixelSize();
			this.m_MinWidth=(int)(m_PixelSize*(double)400+0.5);
			this.m_MaxWidth=(int)(m_PixelSize*m_SliceController.getDataRangeMax()*Math.sqrt(2)*10+0.5);
			this.m_MinThickness=(int)(m_PixelSize*(double)10+0.5);
			this.m_MinDistance=(int)(m_PixelSize*(double)10+0.5);
		}else if(id==SliceChangeEvent.TMJ_SECTIONAL_SYSTEM_CHANGE||id==SliceChangeEvent.TMJ_SECTIONAL_DISTANCE_CHANGE||(id==SliceChangeEvent.THICKNESS_CHANGE&&m_ModuleKey.equals(event.getKey()))){
			if(!changeState) {
				SliceControllerTMJ m_SliceController = (SliceControllerTMJ)event.getSource();
				updateDistanceSlider(m_SliceController.getDistance(m_ModuleKey));
				updateWidthSlider((m_SliceController.getExactSectionWidth(m_ModuleKey))*m_PixelSize);
				updateThicknessSlider(m_SliceController.getThickness(m_ModuleKey));	
			}
		} else if (id==SliceChangeEvent.THICKNESS_CHANGE) {
			if (!changeState && event.getKey().equals(m_ModuleKey) ) {
				updateThicknessSlider(((SliceController) event.getSource()).getThickness(m_ModuleKey));
			}
		} else if (id==SliceChangeEvent.DISTANCE_CHANGE) {
			// Distance changes for other module keys are ignored.
			if (!changeState && event.getKey().equals(m_ModuleKey) ) {
				updateDistanceSlider(((SliceController) event.getSource()).getDistance(m_ModuleKey));
			}
		}
	}

	
	/**
	 * Rounds the distance to tenths: 4.26 mm becomes (int)(42.6+0.5)=42. Below the minimum the
	 * slider takes the minimum and the stored distance falls back to the pixel size. For example,
	 * 0.1 mm with minimum 2 becomes value 2 and distance 0.16.
	 */
	private void updateDistanceSlider(double currentDistance){
		if(this.m_CurrentDistance!=currentDistance){
			int currentValue=(int)(currentDistance*10+0.5);
			if(currentValue<m_MinDistance){
				currentValue=m_MinDistance;
				currentDistance=m_PixelSize;
			}
			
			this.m_CurrentDistance=currentDistance;		
			// Listener detached so setValue does not call the controller back with the value it
			// just reported.
			m_SecDistanceSlider.removeChangeListener(m_SecDistanceSliderListener);
			m_SecDistanceSlider.setMinimum(m_MinDistance);
			m_SecDistanceSlider.setValue(currentValue);
			m_SecDistanceSlider.setExtent(1);
			m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
			m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
		}
	}
	/**
	 * Uses the same rounding and clamping as the distance slider; the maximum stays at the 50 set
	 * in createPanel.
	 */
	private void updateThicknessSlider(double currentThickness){
		if(this.m_CurrentThickness!=currentThickness){
			int currentValue=(int)(currentThickness*10+0.5);
			if(currentValue<m_MinThickness){
				currentValue=m_MinThickness;
				currentThickness=m_PixelSize;
			}
			this.m_CurrentThickness=currentThickness;
	
			
			m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
			m_ThicknessSlider.setMinimum(m_MinThickness);
			m_ThicknessSlider.setValue(currentValue);
	
			m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
			m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		}
	}
	/**
	 * Only update that also applies the maximum computed on CUBE_CHANGED. Below the minimum the
	 * slider shows the minimum, and the stored width becomes ten pixel sizes.
	 */
	private void updateWidthSlider(double currentWidth){
		if(this.m_CurrentWidth!=currentWidth){
			int currentValue=(int)(currentWidth*10+0.5);			
			if(currentValue<m_MinWidth){
				currentValue=m_MinWidth;
				currentWidth=10.0*m_PixelSize;
			}
			this.m_CurrentWidth=currentWidth;
			
			m_SecWidthSlider.removeChangeListener(m_WidthSliderListener);
			m_SecWidthSlider.setMinimum(m_MinWidth);
			m_SecWidthSlider.setMaximum(m_MaxWidth);
			
			m_SecWidthSlider.setValue(currentValue);
			m_SecWidthSlider.setExtent(1);
	
			m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
			m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
		}
	}
	public void setInitialSectionState(boolean initialSectionState) {
		m_InitialSectionState = initialSectionState;
	}
	/**
	 * Builds three columns, each with a value label, unit label, slider and icon. Initial slider
	 * values and labels stay until the first update from an event.
	 */
	private void createPanel() {
		

		///////////////////////////////secDistance////////////////////////////
		
		JPanel distancePanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		distancePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		distancePanel.setOpaque(false);

		m_SecDistanceValueLb=new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize)));

		// Range is 1 to 121 tenths, starting at 50 (5.0 mm).
		m_SecDistanceSlider=new JSlider(SwingConstants.VERTICAL,1,m_MaxDistance,50);
		
		JLabel distanceIconLabel=null;
		// Icon colour follows Constant3D.greenModule for the module key.
		if(Constant3D.greenModule(m_ModuleKey))
			distanceIconLabel=new JLabel(ResImg3D.loadIcon("i_edit_sec_dist_green.png"));
		else
			distanceIconLabel=new JLabel(ResImg3D.loadIcon("i_edit_sec_dist_red.png"));
		
		distanceIconLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		
		// Small-Y mode forces the 45-pixel slider height whatever the mode.
		if(UITools.isInSmallYMode()){
			LayoutTools.setComponentSize(this.m_SecDistanceSlider,20,45);
		}else{
				if(m_Mode==MODE_SMALL)
					LayoutTools.setComponentSize(this.m_SecDistanceSlider, 20	, 45);
				else
					LayoutTools.setComponentSize(this.m_SecDistanceSlider, 20	, 90);
		}		

		
		m_SecDistanceSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);			

		m_SecDistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		

		m_SecDistanceValueLb.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		m_SecDistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		
		distancePanel.add(m_SecDistanceValueLb);
		
		JLabel distanceUnitLabel=new JLabel("mm");
		distanceUnitLabel.setFont(distanceUnitLabel.getFont().deriveFont(8f));;
		distanceUnitLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		distancePanel.add(distanceUnitLabel);

		

		distancePanel.add(m_SecDistanceSlider);


		distancePanel.add(distanceIconLabel);

		
		m_SecDistanceSliderListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Converts tenths back to millimetres, so 42 gives 4.2. The slider's adjusting
				// flag is passed on so the controller can tell a drag from its end.
				m_CurrentDistance=0.1*m_SecDistanceSlider.getValue();
				m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
				if(m_Controller!=null){
					m_Controller.adjustDistance(m_CurrentDistance, m_SecDistanceSlider.getValueIsAdjusting(), m_ModuleKey);
					if(m_SecDistanceSlider.getValueIsAdjusting() == false){
						m_Controller.adjustDistance(m_CurrentDistance, false, m_ModuleKey);
					}
				}
					
			}
		};
		m_SecDistanceSlider.addChangeListener(m_SecDistanceSliderListener);
		m_SecDistanceSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// One wheel notch moves one tenth of a millimetre: positive rotation lowers the
				// value and negative raises it.
				int ss = m_SecDistanceSlider.getValue();
				int rotationValue = e.getWheelRotation();
				if(rotationValue>0){
					ss--;
				}else if(rotationValue<0){
					ss++;
				}
				// Accepts the step only inside the slider range and not below the minimum
				// distance. setValue below also fires the attached change listener, which reports
				// to the controller as well.
				if (ss>0&&ss<m_MaxDistance) {
					int newValue=ss;
					if(newValue>=m_MinDistance&&newValue<=m_MaxDistance){
						m_CurrentDistance=0.1*newValue;
						m_SecDistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentDistance)));
						m_SecDistanceSlider.setValue(newValue);
						if(m_Controller!=null)
							m_Controller.adjustDistance(m_CurrentDistance, false,m_ModuleKey);
					}
				}
			}
		});
		
		
		///////////////////////////////SecThickness////////////////////////////
		JPanel thicknessPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		thicknessPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_ThicknessValueLb=new JLabel(StrTools.getSmallString(m_ValueFormat.format(m_PixelSize*40)));

		// Range is 1 to 50 tenths (0.1 to 5.0 mm), starting at 9.
		m_ThicknessSlider=new JSlider(SwingConstants.VERTICAL,1,50,9);
		
		JLabel thicknessIconLabel=null;
		if(Constant3D.greenModule(m_ModuleKey))
			thicknessIconLabel=new JLabel(ResImg3D.loadIcon("i_edit_layer_thickness_green.png"));
		else
			thicknessIconLabel=new JLabel(ResImg3D.loadIcon("i_edit_layer_thickness_red.png"));
		
		thicknessIconLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		
		if(UITools.isInSmallYMode()){
			LayoutTools.setComponentSize(this.m_ThicknessSlider,20,45);
		}else{
				if(m_Mode==MODE_SMALL)
					LayoutTools.setComponentSize(this.m_ThicknessSlider, 20	, 45);
				else
					LayoutTools.setComponentSize(this.m_ThicknessSlider, 20	, 90);
		}		

		
		m_ThicknessSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);			

		m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		

		m_ThicknessValueLb.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		
		thicknessPanel.add(m_ThicknessValueLb);
		
		JLabel thicknessUnitLabel=new JLabel("mm");
		// Font is derived from the distance unit label, giving the same 8-point size.
		thicknessUnitLabel.setFont(distanceUnitLabel.getFont().deriveFont(8f));;
		thicknessUnitLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		thicknessPanel.add(thicknessUnitLabel);

		

		thicknessPanel.add(m_ThicknessSlider);


		thicknessPanel.add(thicknessIconLabel);

		m_ThicknessSliderListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_CurrentThickness=0.1*m_ThicknessSlider.getValue();
				m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
				if(m_Controller!=null)
					m_Controller.adjustThickness(m_CurrentThickness, m_ThicknessSlider.getValueIsAdjusting(), m_ModuleKey);	
			}
		};
		
		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
		m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				int ss = m_ThicknessSlider.getValue();
				int rotationValue = e.getWheelRotation();
				if(rotationValue>0){
					ss--;
				}else if(rotationValue<0){
					ss++;
				}
				// A step must stay within 1 to 50, the slider range, and not go below the minimum
				// thickness.
				if (ss>0&&ss<51&&ss>=m_MinThickness) {
					m_CurrentThickness=0.1*ss;
					m_ThicknessSlider.setValue(ss);
					m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
					if(m_Controller!=null)
						m_Controller.adjustThickness(m_CurrentThickness, false,m_ModuleKey);
				}
			}
		});
		

		/////////////////////////////////////secWidth//////////////////////////////////////////////
		final JPanel secWidthPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		secWidthPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		m_SecWidthValueLb=new JLabel(StrTools.getSmallString(m_ValueFormat.format(16)));

		// Range is 1 to 701 tenths, starting at 160 (16.0 mm); updateWidthSlider later replaces
		// both limits.
		m_SecWidthSlider=new JSlider(SwingConstants.VERTICAL,1,m_MaxWidth,160);
		
		JLabel widthIconLabel=null;
		if(Constant3D.greenModule(m_ModuleKey))
			widthIconLabel=new JLabel(ResImg3D.loadIcon("i_edit_sec_width_green.png"));
		else
			widthIconLabel=new JLabel(ResImg3D.loadIcon("i_edit_sec_width_red.png"));
		
		widthIconLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		
		if(UITools.isInSmallYMode()){
			LayoutTools.setComponentSize(this.m_SecWidthSlider,20,45);
		}else{
				if(m_Mode==MODE_SMALL)
					LayoutTools.setComponentSize(this.m_SecWidthSlider, 20	, 45);
				else
					LayoutTools.setComponentSize(this.m_SecWidthSlider, 20	, 90);
		}		

		
		m_SecWidthSlider.setAlignmentX(JComponent.CENTER_ALIGNMENT);			

		m_SecWidthSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		

		m_SecWidthValueLb.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		m_SecWidthValueLb.setHorizontalAlignment(SwingConstants.CENTER);
		
		secWidthPanel.add(m_SecWidthValueLb);
		
		JLabel widthUnitLabel=new JLabel("mm");
		widthUnitLabel.setFont(distanceUnitLabel.getFont().deriveFont(8f));;
		widthUnitLabel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		secWidthPanel.add(widthUnitLabel);

		

		secWidthPanel.add(m_SecWidthSlider);


		secWidthPanel.add(widthIconLabel);

		m_WidthSliderListener=new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				m_CurrentWidth=0.1*m_SecWidthSlider.getValue();
				m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
				if(m_Controller!=null){
					// The controller takes width in pixels: 16.0 mm at pixel size 0.16 sends 100.
					m_Controller.adjustSectionWidth(m_ModuleKey, m_CurrentWidth/m_PixelSize, m_SecWidthSlider.getValueIsAdjusting());
				}
					
			}
		};

		m_SecWidthSlider.addChangeListener(m_WidthSliderListener);
		m_SecWidthSlider.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				int ss = m_SecWidthSlider.getValue();
				int rotationValue = e.getWheelRotation();
				if(rotationValue>0){
					ss--;
				}else if(rotationValue<0){
					ss++;
				}
				// Bounded both by the construction maximum of 701 and by the current width limits.
				if (ss>0&&ss<701) {
					int newValue=ss;
					if(newValue>=m_MinWidth&&newValue<=m_MaxWidth){
						m_CurrentWidth=0.1*newValue;
						m_SecWidthValueLb.setText(StrTools.getSmallString(m_ValueFormat.format(m_CurrentWidth)));
						m_SecWidthSlider.setValue(newValue);
						if(m_Controller!=null){
							// The controller is asked to show all slices for this module before
							// the new width is applied.
							m_Controller.showAllSlices(m_ModuleKey,true);
							m_Controller.adjustSectionWidth(m_ModuleKey, m_CurrentWidth/m_PixelSize, false);
						}
					}
				}
			}
		});

		
		
		
		// Adding order sets the columns left to right: distance, width, thickness.
		JPanel basePanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		basePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		
		basePanel.add(distancePanel);
		basePanel.add(secWidthPanel);
		basePanel.add(thicknessPanel);
		
		
		
		m_BasePanel.add(basePanel);

		m_BasePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_BasePanel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		
		
		
		// Fixed overall size, shorter in small-Y mode.
		if(UITools.isInSmallYMode()){
			LayoutTools.setComponentSize(this.m_BasePanel, 150,105);
		}else{
			LayoutTools.setComponentSize(this.m_BasePanel, 150,150);
		}	
	}
	
	
	
	/**
	 * Returns the same panel on each call; the caller places it in its own layout.
	 */
	public JPanel getPanel() {
		return m_BasePanel;
	}
}
