package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.admin.ResAdmin;
import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import belsatec.uikit.PanelFactory;

/**
 * The set-up dialog of the flashlight: shows the parameters of the flashlight's current filter
 * (gamma, or contrast and brightness; the other filters have none) and writes every change
 * straight into the flashlight settings, then asks the image control to repaint. The image
 * control switches the filter type with a right click and then calls {@link #create_GUI()} again,
 * so the dialog always shows the controls of the current type. OK keeps the settings, Cancel
 * restores those the dialog was opened with.
 */
public class FlashlightSetupDlg extends AdjustmentDlg
{
	/** Gamma slider steps per 1.0 of gamma. */
	private static final int GAMMA_SCALE = 100;
	private static final int GAMMA_MIN = 10;
	private static final int GAMMA_MAX = 500;
	/** Range of the contrast and brightness sliders. */
	private static final int MIN_VALUE = -50;
	private static final int MAX_VALUE = 50;

	private FlashlightSettings m_Settings;
	private int m_OrigFilterType;
	private double m_OrigGamma;
	private int m_OrigContrast;
	private int m_OrigBrightness;

	/**
	 * @param frame parent frame
	 * @param title title of the dialog, may be null
	 * @param imageControl the image control showing the flashlight; it repaints on each change
	 * @param img the displayed image
	 * @param settings the flashlight settings, changed in place
	 */
	public FlashlightSetupDlg(Frame frame, String title, ImageControl imageControl, BufferedImage img,
			FlashlightSettings settings)
	{
		// The superclass calls create_GUI before m_Settings is set; that first call builds nothing.
		super(frame, title, imageControl, imageControl, img, false);
		m_Settings = settings;
		// The values are kept for Cancel. They are read before the controls exist, so slider moves
		// cannot change them.
		m_OrigFilterType = settings.getFilterType();
		m_OrigGamma = settings.getGamma();
		m_OrigContrast = settings.getContrast();
		m_OrigBrightness = settings.getBrightness();
		setUndecorated(true);
		// This is the call that builds the controls, now that m_Settings is set.
		create_GUI();
	}

	/**
	 * Builds the controls of the settings' current filter type, replacing any built before.
	 */
	@Override
	protected void create_GUI()
	{
		// This guard covers the superclass's call made before m_Settings is set.
		if (m_Settings == null)
			return;

		Container cp = getContentPane();
		// The dialog is rebuilt from scratch each time the filter type changes; the old sliders
		// and their listeners go with the old children.
		cp.removeAll();
		cp.setLayout(new javax.swing.BoxLayout(cp, javax.swing.BoxLayout.Y_AXIS));

		JPanel paramPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		switch (m_Settings.getFilterType())
		{
		case FlashlightSettings.OP_GAMMA:
		{
			// A gamma of 1.0 gives slider value 100, and the slider range of 10..500 means a gamma
			// of 0.10..5.00. A stored value outside that range is clamped for the slider only; the
			// settings change only when the slider moves.
			int value = (int) Math.round(m_Settings.getGamma() * GAMMA_SCALE);
			final JSlider slider = new JSlider(SwingConstants.VERTICAL, GAMMA_MIN, GAMMA_MAX,
					Math.max(GAMMA_MIN, Math.min(GAMMA_MAX, value)));
			final JLabel label = new JLabel(formatGamma(m_Settings.getGamma()));
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// The slider is integer, so gamma changes in steps of 0.01. The label is read
					// back from the settings.
					m_Settings.setGamma((double) slider.getValue() / GAMMA_SCALE);
					label.setText(formatGamma(m_Settings.getGamma()));
					settingsChanged();
				}
			});
			paramPanel.add(createSliderPanel(ResImg.loadIcon("icon_gamma.png"), slider, label));
			break;
		}
		case FlashlightSettings.OP_C_AND_B:
		{
			final JSlider contrast = new JSlider(SwingConstants.VERTICAL, MIN_VALUE, MAX_VALUE,
					Math.max(MIN_VALUE, Math.min(MAX_VALUE, m_Settings.getContrast())));
			final JLabel contrastLabel = new JLabel(Integer.toString(contrast.getValue()));
			final JSlider brightness = new JSlider(SwingConstants.VERTICAL, MIN_VALUE, MAX_VALUE,
					Math.max(MIN_VALUE, Math.min(MAX_VALUE, m_Settings.getBrightness())));
			final JLabel brightnessLabel = new JLabel(Integer.toString(brightness.getValue()));
			ChangeListener listener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// One listener serves both sliders and writes both values on every change.
					m_Settings.setContrast(contrast.getValue());
					m_Settings.setBrightness(brightness.getValue());
					contrastLabel.setText(Integer.toString(contrast.getValue()));
					brightnessLabel.setText(Integer.toString(brightness.getValue()));
					settingsChanged();
				}
			};
			contrast.addChangeListener(listener);
			brightness.addChangeListener(listener);
			paramPanel.add(createSliderPanel(ResImg.loadIcon("d_contrast.png"), contrast, contrastLabel));
			paramPanel.add(Box.createRigidArea(new Dimension(6, 0)));
			paramPanel.add(createSliderPanel(ResImg.loadIcon("d_brightness.png"), brightness, brightnessLabel));
			break;
		}
		default:
			// Other filter types show only their name; an unknown type shows an empty label.
			JLabel name = new JLabel(getFilterName(m_Settings.getFilterType()));
			name.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			paramPanel.add(name);
			break;
		}
		paramPanel.setAlignmentX(0.5f);
		cp.add(paramPanel);

		JPanel okCancel = createVerticalOkCancelPanel();
		okCancel.setAlignmentX(0.5f);
		cp.add(okCancel);

		((JComponent) cp).setBorder(BorderFactory.createLineBorder(Color.BLACK));
		cp.validate();
		// pack resizes the dialog to the controls of the new filter type.
		pack();
	}

	/**
	 * Keeps the settings as they are and closes.
	 */
	@Override
	public void onOK()
	{
		// Every change was already written into the settings, so OK only closes the dialog.
		dispose();
	}

	/**
	 * Restores the settings the dialog was opened with, repaints and closes.
	 */
	@Override
	public void onCancel()
	{
		if (m_Settings != null) {
			// The filter type is restored too, because the image control may have switched it
			// while the dialog was open.
			m_Settings.setFilterType(m_OrigFilterType);
			m_Settings.setGamma(m_OrigGamma);
			m_Settings.setContrast(m_OrigContrast);
			m_Settings.setBrightness(m_OrigBrightness);
			// The image is repainted before closing so it shows the restored settings.
			settingsChanged();
		}
		super.onCancel();
	}

	/**
	 * Dragging on the image does not change the flashlight settings.
	 */
	@Override
	public void mouseDragged(int x, int y)
	{
	}

	private void settingsChanged()
	{
		if (m_Source instanceof ImageControl)
			((ImageControl) m_Source).repaintFrame(false);
		else if (m_AdjustListener != null)
			m_AdjustListener.repaintFrame();
	}

	private static String formatGamma(double gamma)
	{
		// Locale.US keeps a decimal point whatever the default locale is.
		return String.format(java.util.Locale.US, "%.2f", gamma);
	}

	private static String getFilterName(int filterType)
	{
		switch (filterType)
		{
		case FlashlightSettings.OP_INVERT:
			return ResImg.L_INVERT;
		case FlashlightSettings.OP_EQUALIZE:
			return ResImg.L_EQUALIZE;
		case FlashlightSettings.OP_SHARPEN:
			return ResAdmin.L_SHARPEN;
		case FlashlightSettings.OP_EMBOSS:
			return ResImg.L_EMBOSS;
		default:
			return "";
		}
	}

	private JPanel createSliderPanel(ImageIcon icon, JSlider slider, JLabel label)
	{
		JPanel p = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel iconLabel = new JLabel(icon);
		iconLabel.setAlignmentX(0.5f);
		slider.setAlignmentX(0.5f);
		label.setAlignmentX(0.5f);
		p.add(iconLabel);
		p.add(slider);
		p.add(label);
		return p;
	}
}
