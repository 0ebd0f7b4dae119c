/*
 * Builds a general settings tab with two titled panels: a column of twelve colour rows for
 * annotation and measurement tools, and three sliders for the default window, level and sharpen.
 * Each row's starting colour is read from the dialog's local settings by a numeric key.
 * elementColorChanged sends a changed colour to the controller and writes it back under the same
 * key. Slider events arrive through sliderValueChanged, which tells the sliders apart by the id
 * each was created with and stores the value.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.res.img.ResImg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;
import torrotor.ui.IconSlider;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

/*
 * The Class UserSettingsGeneral.
 */
public class UserSettingsGeneral extends ObjectSelectionGroup implements
		IComponentValueReceiver {

	protected JPanel m_TabPanel;
	private int m_OverlayPrefValues = 0;
	private ActionController m_Controller;
	private String m_UIKey = "E";
	private UserSettingsDlg m_UserSettingsDlg;
	/**
	 * Scale between slider positions and stored values, and also the base of the slider ids: 16 is
	 * window, 17 is level and 18 is sharpen. A slider range of 0 to 255 therefore covers stored
	 * values from 0 to 4080.
	 */
	private final int SLIDER_SCALE = 16;
	private IconSlider m_WindowSlider;
	private IconSlider m_LevelSlider;

	/**
	 * Rows in the order they are built, so the list index equals the element index given to
	 * createBasicElementPanel and received by elementColorChanged.
	 */
	private Vector<ObjectSelectionElement> m_Elements;
	

	public UserSettingsGeneral(UserSettingsDlg aDlg, Frame aFrame,
			ActionController aController) {
	    super(aFrame, 230, null);
		// Both fields are assigned before createGUI because both panel builders read from the
		// dialog, and later colour changes go to the controller.
		m_UserSettingsDlg = aDlg;
		m_Controller = aController;
		
		createGUI();
	}

    @Override
    public Color getColumnBackgroudColor() {
        // Uses the look-and-feel panel background so the colour column matches the surrounding
        // Swing panels.
        return UIManager.getColor("Panel.background");
    }

    /**
     * Selecting a row needs no action in this tab; only colour changes are handled, in
     * elementColorChanged.
     */
    protected void elementSelected(int aElementIndex) {
        
    }

    protected int getHelpCode() {
        return 0;
    }
    
    protected void colorOfSelectedChanged(Color aColor) {
        
    }
    
    /**
     * No tool panels are built; the tab holds only the colour column and the adjustment sliders
     * that createGUI adds.
     */
    @Override
    protected void createToolPanels() {
        
    }
    
	/**
	 * Builds both panels and stacks them in m_TabPanel, which getPanel returns; the adjustment
	 * panel is fixed at 300 by 140.
	 */
	public void createGUI() {
		m_TabPanel = PanelFactory.createEmptyPanel(0);

		JPanel colorPanel = createColorSelection();

		colorPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_DEFAULT_COLORS));
		JPanel adjustPanel = createImageAdjustPanel();
		adjustPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_IMAGE_ADJUSTMENTS));
		LayoutTools.setComponentSize(adjustPanel, 300, 140);

		m_TabPanel.add(colorPanel);
		m_TabPanel.add(adjustPanel);
	}

	public JPanel getPanel() {
		return m_TabPanel;
	}

	private JPanel createImageAdjustPanel() {
		JPanel adjustPanel = PanelFactory.createEmptyPanel(1);
		DecimalFormat icf = new DecimalFormat("0");
		icf.setMultiplier(1);

		// The stored default is divided by 16 with integer division to get the slider position, so
		// a stored window of 2000 gives position 125, and 2010 also gives 125, losing the
		// remainder.
		int wLevel = m_UserSettingsDlg.getDefaultWindow() / SLIDER_SCALE;
		final ImageIcon windowIcon = ResImg.loadIcon("d_contrast.png");
		JPanel panel = PanelFactory.createEmptyPanel(0);
		panel.add(Box.createHorizontalStrut(20));
		// The id SLIDER_SCALE passed here is what sliderValueChanged compares aId against;
		// positions 0 to 255 times 16 span 0 to 4080.
		m_WindowSlider = m_UserSettingsDlg.createSlider(this, SLIDER_SCALE, windowIcon, wLevel, 0,
				255, icf, 1, false);

		panel.add(m_WindowSlider.getPanel());
		LayoutTools.setComponentSize(panel, 270, 24);
		adjustPanel.add(panel);

		adjustPanel.add(Box.createVerticalStrut(8));
		int lLevel = m_UserSettingsDlg.getDefaultLevel() / SLIDER_SCALE;
		final ImageIcon levelIcon = ResImg.loadIcon("d_brightness.png");
		panel = PanelFactory.createEmptyPanel(0);
		panel.add(Box.createHorizontalStrut(20));
		m_LevelSlider = m_UserSettingsDlg.createSlider(this,
				SLIDER_SCALE + 1, levelIcon, lLevel, 0, 255, icf, 1, false);

		panel.add(m_LevelSlider.getPanel());
		LayoutTools.setComponentSize(panel, 270, 24);
		adjustPanel.add(panel);
		adjustPanel.add(Box.createVerticalStrut(8));
		// Both sliders are inverted, and then their labels are refreshed; the update calls must
		// come after both sliders exist because they read m_WindowSlider and m_LevelSlider.
		m_WindowSlider.setInverted(true);
		m_LevelSlider.setInverted(true);
		updateWindowLabel();
		updateLevelLabel();

		// Sharpen is stored unscaled, so the saved value is used directly as the slider position
		// in the range -10 to 10.
		int sLevel = m_UserSettingsDlg.getDefaultSharpen();
		final ImageIcon sharpenIcon = ResImg.loadIcon("d_transparency.png");
		// Unlike window and level, the sharpen slider comes back as a finished panel and keeps no
		// field; its events are recognised only by id 18.
		JPanel sliderP = m_UserSettingsDlg.createSliderPanel(this, SLIDER_SCALE + 2, sharpenIcon, sLevel, -10, 10, icf, 1, true);
		LayoutTools.setComponentSize(sliderP, 270, 24);
		adjustPanel.add(sliderP);
		adjustPanel.add(Box.createVerticalStrut(8));
		return adjustPanel;
	}

	private JPanel createColorSelection() {
		// Red is the fallback passed for every row except the implant row, which passes blue.
		int red = Color.RED.getRGB();
		
		m_Elements = new Vector<ObjectSelectionElement>();
		// Each row is built the same way: no checkbox, the superclass width m_MaxWidth, and a
		// colour from the settings key that elementColorChanged writes for the same index. The
		// keys are not in index order, for example the square row uses 527 and the ellipse row
		// 526.
		ObjectSelectionElement element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		Color color = new Color(m_UserSettingsDlg.getLocalSettingsValue(520, red));
		element.createBasicElementPanel(0, ResImg.L_LENGTH, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(522, red));
		element.createBasicElementPanel(1, ResImg.L_HORIZONTAL_LENGTH, color);
		m_Elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(521, red));
		element.createBasicElementPanel(2, ResImg.L_VERTICAL_LENGTH, color);
		m_Elements.add(element);
		
		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(523, red));
		element.createBasicElementPanel(3, ResImg3D.L_ANGLE, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(524, red));
		element.createBasicElementPanel(4, ResImg.L_TEXT, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(525, red));
		element.createBasicElementPanel(5, ResImg.L_ARROW, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(527, red));
		element.createBasicElementPanel(6, ResImg.L_SQUARE, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(526, red));
		element.createBasicElementPanel(7, ResImg.L_ELLIPSE, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(529, red));
		element.createBasicElementPanel(8, ResImg.L_CUBE, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
		element.showCheckBox(false);
		color = new Color(m_UserSettingsDlg.getLocalSettingsValue(528, red));
		element.createBasicElementPanel(9, ResImg.L_ELLIPSOID, color);
		m_Elements.add(element);

		element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(511, red));
        element.createBasicElementPanel(10, ResImg3D.L_NERVE, color);
        m_Elements.add(element);

        element = new ObjectSelectionElement(this, m_MaxWidth);
        element.showCheckBox(false);
        color = new Color(m_UserSettingsDlg.getLocalSettingsValue(512, Color.BLUE.getRGB()));
        element.createBasicElementPanel(11, ResImg.L_IMPLANT, color);
        m_Elements.add(element);
		
		// The single row list is registered as the group's only entry before updateElements and
		// setFullSize run, and the element panel is fetched last.
		m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
		m_ElementGroups.put("", m_Elements);
		
		updateElements(false, false);
		
		setFullSize();		
		
		return getElementPanel();
	}

	@Override
	protected void elementColorChanged(int aElementIndex, Color aColor) {
		switch (aElementIndex) {
		case 0:
			// The length color also applies to the horizontal and vertical lengths
			m_Controller.setDefaultColor(aColor, Model2D.LENGTH);
			// Keeps rows 1 and 2 in step with row 0 on screen and saves all three keys, while the
			// controller receives only the LENGTH default here.
			m_Elements.get(1).setElementColor(aColor);
			m_Elements.get(2).setElementColor(aColor);
			m_UserSettingsDlg.setLocalSettingValue(520, aColor.getRGB());
			m_UserSettingsDlg.setLocalSettingValue(522, aColor.getRGB());
			m_UserSettingsDlg.setLocalSettingValue(521, aColor.getRGB());
			break;
		case 1:
			m_Controller.setDefaultHorizontalLengthColor(aColor);
			m_UserSettingsDlg.setLocalSettingValue(522, aColor.getRGB());
			break;
		case 2:
			m_Controller.setDefaultVerticalLengthColor(aColor);
			m_UserSettingsDlg.setLocalSettingValue(521, aColor.getRGB());
			break;
		case 3:
		    m_Controller.setDefaultColor(aColor, Model2D.ANGLE);
			m_UserSettingsDlg.setLocalSettingValue(523, aColor.getRGB());
			break;
		case 4:
			m_Controller.setDefaultColor(aColor, Model2D.TEXT);
			m_UserSettingsDlg.setLocalSettingValue(524, aColor.getRGB());
			break;
		case 5:
			m_Controller.setDefaultColor(aColor, Model2D.ARROW);
			m_UserSettingsDlg.setLocalSettingValue(525, aColor.getRGB());
			break;
		case 6:
			m_Controller.setDefaultColor(aColor, Model2D.SQUARE_ROI);
			m_UserSettingsDlg.setLocalSettingValue(527, aColor.getRGB());
			break;
		case 7:
		    m_Controller.setDefaultColor(aColor, Model2D.CIRCLE_ROI);
			m_UserSettingsDlg.setLocalSettingValue(526, aColor.getRGB());
			break;
		case 8:
            m_Controller.setDefaultColor(aColor, Model2D.CUBE_ROI);
            m_UserSettingsDlg.setLocalSettingValue(529, aColor.getRGB());
            break;
		case 9:
            m_Controller.setDefaultColor(aColor, Model2D.SPHERE_ROI);
            m_UserSettingsDlg.setLocalSettingValue(528, aColor.getRGB());
            break;
		case 10:
		    m_Controller.setDefaultNerveColor(aColor);
            m_UserSettingsDlg.setLocalSettingValue(511, aColor.getRGB());
            break;
		case 11:
            m_Controller.setDefaultImplantColor(aColor);
            m_UserSettingsDlg.setLocalSettingValue(512, aColor.getRGB());
            break;
		}
	}

	@Override
	public void sliderValueChanged(int aId, int aValue, boolean isAdjusting, String aSource) {
		// Window and level positions are multiplied by 16 before saving, so position 100 saves
		// 1600; both are saved on every event, including during a drag.
		if (aId == SLIDER_SCALE) {
			updateWindowLabel();
			m_UserSettingsDlg.setLocalSettingValue(381, aValue * SLIDER_SCALE);
		} else if (aId == SLIDER_SCALE + 1) {
			updateLevelLabel();
			m_UserSettingsDlg.setLocalSettingValue(382, aValue * SLIDER_SCALE);
		} else if (aId == SLIDER_SCALE + 2) {
			// Sharpen is applied on every event but saved only once isAdjusting is false, that is,
			// when the drag ends.
			m_UserSettingsDlg.setSharpen(aValue);
			if (!isAdjusting)
				m_UserSettingsDlg.setLocalSettingValue(383, aValue);			
		}
	}

	/**
	 * Reads the slider position, scales it and passes it to the dialog as the default window. The
	 * label shows 4080 minus the scaled value, so position 100 stores 1600 and shows 2480, and
	 * position 255 shows 0.
	 */
	protected int updateWindowLabel() {
		int level = m_WindowSlider.getSliderValue() * SLIDER_SCALE;
		m_WindowSlider.setLabelValue(4080 - level);
		m_UserSettingsDlg.setDefaultWindow(level);
		return level;
	}

	/**
	 * Same mapping as updateWindowLabel, applied to the level slider: position 0 stores 0 and
	 * shows 4080.
	 */
	protected int updateLevelLabel() {
		int level = m_LevelSlider.getSliderValue() * SLIDER_SCALE;
		m_LevelSlider.setLabelValue(4080 - level);
		m_UserSettingsDlg.setDefaultLevel(level);
		return level;
	}

}
