/*
 * Builds a Swing panel with two vertical sliders, one for slice distance and one for slice
 * thickness, and keeps them in step with an ActionController in both directions. When the user
 * drags a slider or turns the mouse wheel, the integer slider value becomes millimetres (value ×
 * 0.1) and goes to adjustDistance or adjustThickness along with the module key. Incoming
 * SliceChangeEvents flow the other way: a cube change reloads the pixel size and the slider
 * minimums, and a thickness or distance change for this module repositions the matching slider.
 * During those updates each slider's own listener is detached, so the new value is not sent back
 * to the controller.
 */
package torrotor.panoramic;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.res.ResImg3D;

import ralradex.tools.StrTools;

/**
 * Component that allows user to adjust slice thickness and distance. The
 * ActionController is notified when the values are adjusted.
 */
public class SliceEditor implements SliceChangeListener {

    public static final int MODE_NORMAL = 0;

    /**
     * Shortens both sliders to 45 px, the height that small-Y mode also uses.
     */
    public static final int MODE_SMALL = 1;

    private int m_Mode = MODE_NORMAL;

    private JSlider m_DistanceSlider;

    private JSlider m_ThicknessSlider;

    private JLabel m_DistanceValueLb;

    private JLabel m_ThicknessValueLb;

    /**
     * Kept in a field so the update methods can remove and re-add this same instance.
     */
    private ChangeListener m_DistanceSliderListener;

    private ChangeListener m_ThicknessSliderListener;

    private ActionController m_Controller;

    private String m_ModuleKey;

    private boolean m_InitialVisibleState = true;

    /**
     * Shown in the labels until a CUBE_CHANGED event supplies the real value; also used as the
     * displayed value when an incoming value is clamped.
     */
    private double m_PixelSize = 0.16;

    /**
     * Last value shown, in millimetres; updateThicknessSlider skips its work when the incoming
     * value equals it.
     */
    private double m_CurrentThickness;

    private double m_CurrentDistance;

    /**
     * Lowest slider position in tenths: pixel size × 10, rounded half up, so 0.16 gives 2.
     */
    private int m_MinThickness;

    private int m_MinDistance;

    private DecimalFormat m_ValueFormat;

    /**
     * Returned by getPanel and filled once by createPanel.
     */
    private final JPanel m_BasePanel = PanelFactory
	    .createEmptyPanel(1);

    /**
     * Blue icons stay in place when createGUI matches no module colour.
     */
    private ImageIcon m_ThicknessIcon = ResImg3D
	    .loadIcon("i_edit_layer_thickness_blue.png");

    private ImageIcon m_DistIcon = ResImg3D
	    .loadIcon("i_edit_layer_distance_blue.png");

    private Timer m_ThicknessSliderListenerTimer;

    public SliceEditor(ActionController aController, String aModuleKey) {
	m_Controller = aController;
	m_ModuleKey = aModuleKey;
	createGUI();
    }

    public SliceEditor(ActionController aController, String aModuleKey,
	    int aMode) {
	// The mode must be set before createGUI, because createPanel reads it to size the sliders.
	m_Mode = aMode;
	m_Controller = aController;
	m_ModuleKey = aModuleKey;
	createGUI();
    }

    /**
     * Registers this editor for slice events under the UI key of the module, picks the icon
     * colour, then builds the panel.
     */
    public void createGUI() {

	if (m_Controller != null) {
	    m_Controller.addSliceChangeListener(Constant3D
		    .getUIKey(m_ModuleKey), this);
	}

	if (Constant3D.blueModule(m_ModuleKey)) {
	    m_ThicknessIcon = ResImg3D
		.loadIcon("i_edit_layer_thickness_blue.png");
	    m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_blue.png");
	} else if (Constant3D.greenModule(m_ModuleKey)) {
	    m_ThicknessIcon = ResImg3D
		.loadIcon("i_edit_layer_thickness_green.png");
	    m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
	} else if (Constant3D.redModule(m_ModuleKey)) {
	    m_ThicknessIcon = ResImg3D
		.loadIcon("i_edit_layer_thickness_red.png");
	    m_DistIcon = ResImg3D.loadIcon("i_edit_layer_distance_red.png");
	}

	// Gives at least two integer digits and one decimal, so 1.6 becomes "01.6". It must exist
	// before createPanel, which formats the initial labels.
	m_ValueFormat = new DecimalFormat("00.0");

	createPanel();
    }

    /**
     * Cube changes always refresh both sliders, while thickness and distance events are used only
     * when their change state is false and their key matches this editor's module key.
     */
    public void sliceChangePerformed(SliceChangeEvent aEvent) {
	int id = aEvent.getID();
	boolean bChangeState = aEvent.getChangeState();
	if (id == SliceChangeEvent.CUBE_CHANGED) {
	    SliceController sc = (SliceController) aEvent.getSource();

	    m_PixelSize = sc.getPixelSize();
	    // Example: 0.16 × 10 + 0.5 = 2.1, truncated to 2, which is 0.2 mm on the slider.
	    m_MinThickness = (int) ((m_PixelSize * 10) + 0.5);
	    m_MinDistance = (int) ((m_PixelSize * 10) + 0.5);

	    updateDistanceSlider(sc.getDistance(m_ModuleKey));
	    updateThicknessSlider(sc.getThickness(m_ModuleKey));
	} else if (id == SliceChangeEvent.THICKNESS_CHANGE) {
	    if (!bChangeState && aEvent.getKey().equals(m_ModuleKey)) {
		SliceController sc = (SliceController) aEvent.getSource();
		updateThicknessSlider(sc.getThickness(m_ModuleKey));
	    }
	} else if (id == SliceChangeEvent.DISTANCE_CHANGE) {
	    if (!bChangeState && aEvent.getKey().equals(m_ModuleKey)) {
		SliceController sc = (SliceController) aEvent.getSource();
		updateDistanceSlider(sc.getDistance(m_ModuleKey));
	    }
	}
    }

    /**
     * Converts millimetres to slider tenths with rounding half up, so 2.34 becomes 23. Values
     * below the minimum are clamped: with pixel size 0.16, a distance of 0.1 gives position 1,
     * which is raised to 2, and the label then shows the pixel size.
     */
    private void updateDistanceSlider(double distance) {
	if (m_CurrentDistance != distance) {

	    int iDistance = (int) ((distance * 10) + 0.5);

	    if (iDistance < m_MinDistance) {
		iDistance = m_MinDistance;
		distance = m_PixelSize;
	    }

	    m_CurrentDistance = distance;
	    // Without removing the listener, setMinimum and setValue would fire stateChanged and call
	    // adjustDistance, sending the controller's own value back to it.
	    m_DistanceSlider.removeChangeListener(m_DistanceSliderListener);
	    m_DistanceSlider.setMinimum(m_MinDistance);
	    m_DistanceSlider.setExtent(1);
	    m_DistanceSlider.setValue(iDistance);
	    m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat
		    .format(m_CurrentDistance)));
	    m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
	}
    }

    /**
     * Works the same way as updateDistanceSlider, but on the thickness slider, its label and its
     * minimum.
     */
    private void updateThicknessSlider(double thickness) {
	if (m_CurrentThickness != thickness) {

	    int iThickness = (int) ((thickness * 10) + 0.5);

	    if (iThickness < m_MinThickness) {
		iThickness = m_MinThickness;
		thickness = m_PixelSize;
	    }

	    m_CurrentThickness = thickness;
	    m_ThicknessSlider.removeChangeListener(m_ThicknessSliderListener);
	    m_ThicknessSlider.setMinimum(m_MinThickness);
	    m_ThicknessSlider.setExtent(1);
	    m_ThicknessSlider.setValue(iThickness);
	    m_ThicknessValueLb.setText(StrTools.getSmallString(m_ValueFormat
		    .format(m_CurrentThickness)));
	    m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);
	}
    }

    public void setInitialVisibleState(boolean aVisible) {
	m_InitialVisibleState = aVisible;
    }

    private void createPanel() {

	JPanel aPanel = PanelFactory.createEmptyPanel(1);
	aPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	aPanel.setOpaque(false);

	m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat
		.format(m_PixelSize)));
	// Positions 1 to 121 cover 0.1 to 12.1 mm, starting at 5.0 mm; the label starts from the pixel
	// size, not from the slider value.
	m_DistanceSlider = new JSlider(SwingConstants.VERTICAL, 1, 121, 50);

	JLabel distIconLb = new JLabel(m_DistIcon);

	distIconLb.setAlignmentX(Component.CENTER_ALIGNMENT);
	// Small-Y mode takes precedence over the editor mode; both give 45 px, otherwise the slider is
	// 90 px high.
	if (UITools.isInSmallYMode()) {
	    LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
	} else if (m_Mode == MODE_SMALL) {
	    LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
	} else {
	    LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);
	}
	m_DistanceSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
	m_DistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

	m_DistanceValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
	m_DistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);

	aPanel.add(m_DistanceValueLb);

	JLabel unitLb = new JLabel("mm");
	unitLb.setFont(unitLb.getFont().deriveFont(8.0f));
	unitLb.setAlignmentX(Component.CENTER_ALIGNMENT);

	aPanel.add(unitLb);

	aPanel.add(m_DistanceSlider);
	aPanel.add(distIconLb);

	m_DistanceSliderListener = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		// Every change is forwarded, including those made while dragging; getValueIsAdjusting
		// tells the controller whether the drag has finished.
		m_CurrentDistance = m_DistanceSlider.getValue() * 0.1d;
		m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat
			.format(m_CurrentDistance)));
		m_Controller.adjustDistance(m_CurrentDistance, m_DistanceSlider
			.getValueIsAdjusting(), m_ModuleKey);
	    }
	};
	m_DistanceSlider.addChangeListener(m_DistanceSliderListener);

	m_DistanceSlider.addMouseWheelListener(new MouseWheelListener() {
	    public void mouseWheelMoved(MouseWheelEvent e) {
		int val = m_DistanceSlider.getValue();
		// Scrolling down (positive rotation) lowers the value by one step of 0.1 mm, and scrolling
		// up raises it.
		if (e.getWheelRotation() > 0) {
		    val--;
		} else if (e.getWheelRotation() < 0) {
		    val++;
		}

		// Only positions 1 to 120 are accepted; a step outside that range is ignored.
		if (val > 0 && val < 121) {
		    m_CurrentDistance = val * 0.1d;
		    m_DistanceSlider.setValue(val);
		    m_DistanceValueLb.setText(StrTools.getSmallString(m_ValueFormat
			.format(m_CurrentDistance)));
		    m_Controller.adjustDistance(m_CurrentDistance, false,
			    m_ModuleKey);
		}
	    }
	});

	JPanel aThicknessPanel = PanelFactory
		.createEmptyPanel(1);
	aThicknessPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

	// The label starts at 40 × pixel size (6.4 mm with the default 0.16), and the slider covers
	// 0.1 to 5.0 mm, starting at 1.6 mm.
	m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat
		.format(m_PixelSize * 40)));
	m_ThicknessSlider = new JSlider(SwingConstants.VERTICAL, 1, 50, 16);
	JLabel thickIconLb = new JLabel(m_ThicknessIcon);
	thickIconLb.setAlignmentX(Component.CENTER_ALIGNMENT);
	if (UITools.isInSmallYMode()) {
	    LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
	} else if (m_Mode == MODE_SMALL) {
	    LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
	} else {
	    LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
	}
	m_ThicknessSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
	m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	m_ThicknessValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
	m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);

	aThicknessPanel.add(m_ThicknessValueLb);

	JLabel unitLb2 = new JLabel("mm");
	unitLb2.setFont(unitLb.getFont().deriveFont(8.0f));
	unitLb2.setAlignmentX(Component.CENTER_ALIGNMENT);

	aThicknessPanel.add(unitLb2);

	aThicknessPanel.add(m_ThicknessSlider);
	aThicknessPanel.add(thickIconLb);

	m_ThicknessSliderListener = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		m_CurrentThickness = m_ThicknessSlider.getValue() * 0.1d;
		m_ThicknessValueLb.setText(StrTools
			.getSmallString(m_ValueFormat.format(m_CurrentThickness)));
		// Unlike the distance slider, the thickness slider reports to the controller only once a
		// drag is finished, always passing false as the adjusting flag.
		if (!m_ThicknessSlider.getValueIsAdjusting()) {
		    m_Controller.adjustThickness(m_CurrentThickness, false,
			    m_ModuleKey);
		}
	    }
	};
	m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);

	m_ThicknessSlider.addMouseWheelListener(new MouseWheelListener() {
	    public void mouseWheelMoved(MouseWheelEvent e) {
		int val = m_ThicknessSlider.getValue();
		if (e.getWheelRotation() > 0) {
		    val--;
		} else if (e.getWheelRotation() < 0) {
		    val++;
		}

		// Accepts positions 1 to 50, matching the slider's range.
		if (val > 0 && val < 51) {
		    m_CurrentThickness = val * 0.1d;
		    m_ThicknessSlider.setValue(val);
		    m_ThicknessValueLb
			    .setText(StrTools.getSmallString(m_ValueFormat
				    .format(m_CurrentThickness)));
		    m_Controller.adjustThickness(m_CurrentThickness, false,
			    m_ModuleKey);
		}
	    }
	});

	// Places the distance and thickness column panels in one container.
	JPanel tempPanel = PanelFactory.createEmptyPanel(0);
	tempPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	tempPanel.add(aPanel);
	tempPanel.add(aThicknessPanel);

	m_BasePanel.add(tempPanel);
	m_BasePanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	m_BasePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	// The outer panel is 105 px high in small-Y mode and 150 px otherwise; it is 90 px wide in
	// both cases.
	if (UITools.isInSmallYMode()) {
	    LayoutTools.setComponentSize(m_BasePanel, 90, 105);
	} else {
	    LayoutTools.setComponentSize(m_BasePanel, 90, 150);
	}
    }

    /**
     * Returns the panel that createPanel filled once, so every call gives the same instance.
     */
    public JPanel getPanel() {
	return m_BasePanel;
    }
}
