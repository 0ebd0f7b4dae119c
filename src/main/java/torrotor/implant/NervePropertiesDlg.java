/*
 * Edits the current nerve's name, colour and diameter, or the default values when no nerve is
 * current, and forwards each change to ActionController.updateNerve together with the other two
 * values. The dialog registers itself with the controller: events 7 and 4 reload the current
 * nerve, and event 6 also reloads pixel size and the default colour and diameter, after which
 * setValues refreshes the fields. The diameter slider works in hundredths of a millimetre, and
 * updateDiameterSlider detaches its listener so that redisplay sends nothing back. Colour picks
 * arrive through setColor from a ColorChooserDlg, and Close commits the name, closes the chooser
 * and deselects the source toggle.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

public final class NervePropertiesDlg extends RxDialog implements ModelChangeListener, IColorReceiver {

	Frame m_DialogOwner;

	/**
	 * Null means no nerve is current; the name field is then disabled and the defaults are shown.
	 */
	private SplineModel m_CurrentNerve;
	private JPanel m_NamePanel;
	private JTextField m_NameField;
	private JTextField m_ColorField;
	/**
	 * Replaced by a new slider in createPanel.
	 */
	private JSlider m_DiameterSlider = new JSlider();
	private JToggleButton m_ColorButton;
	private JLabel m_DiameterValueLb;

	private javax.swing.event.ChangeListener m_SliderListener;

	private ActionController m_Controller;

	/**
	 * Used for the initial diameter label only: 0.16 × 6 = 0.96, shown as "00.96 mm".
	 */
	private double m_PixelSize = 0.16;
	private Color m_DefaultColor;
	/**
	 * Default diameter in millimetres; it stays 0 until event 6 arrives.
	 */
	private float m_DefaultDiameter;
	/**
	 * Pads to at least two integer digits and two decimals, so 1.5 is shown as "01.50".
	 */
	private DecimalFormat m_ValueFormat;

	ColorChooserDlg m_ColorDlg;
	/**
	 * Toggle to deselect on close; it stays null until setSource is called.
	 */
	JToggleButton m_Source;

	/**
	 * Constructor
	 * @param f
	 * @param contro
	 */
	public NervePropertiesDlg(Frame f, ActionController contro) {
		super(f, ResImg3D.L_NERVE_PROPERTIES, false, true);
		m_DialogOwner = f;

		m_Controller = contro;
		m_ValueFormat = new DecimalFormat("00.00");
		createPanel();

		// Registered after createPanel, so that events always find the fields already built.
		m_Controller.addModelChangeListener(this);
		m_NameField.setText(ResImg3D.L_DEFAULT);
		m_NameField.setEnabled(false);
		if (f != null) {
			setLocationRelativeTo(f);
		}
	}

	public void setSource(JToggleButton button) {
		m_Source = button;
	}

	/**
	 * Returns Help code to be shown in the dialog
	 */
	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Overrides onOK method of the superclass as OK button has no function
	 * in this dialog. Empty implementation!
	 */
	protected void onOK() {
		// empty implementation
	}

	/**
	 * Runs on Close: concludes and disposes an open colour chooser, commits the name field when a
	 * nerve is current, deselects the source toggle and hides the dialog.
	 */
	private void updateValues() {
		if (m_ColorButton.isSelected()) {
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
		}
		if (m_CurrentNerve != null) {
			m_Controller.setName(m_NameField.getText());
		}
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		dispose();
	}

	/**
	 * Handle Cancel Action
	 */
	protected void onCancel() {
		updateValues();
		dispose();
	}

	/**
	 * Colour callback from the chooser: shows the colour, then sends it with the nerve's diameter
	 * and name, or with the default diameter and an empty name when no nerve is current.
	 */
	public void setColor(Color col) {
		m_ColorField.setBackground(col);
		float d = 0;
		String n;
		if (m_CurrentNerve != null) {
			d = m_CurrentNerve.getDiameter_mm();
			n = m_NameField.getText();
		} else {
			d = m_DefaultDiameter;
			n = "";
		}
		m_Controller.updateNerve(d, n, col);
	}

	public void modelChangePerformed(ModelChangeEvent e) {
		int id = e.getID();
		// Events 7 and 4 reload only the current nerve, while event 6 also refreshes pixel size
		// and defaults before redisplay.
		if (id == 7 || id == 4) {
			m_CurrentNerve = ((PlanController) e.getSource()).getCurrentNerve();
			setValues();
		} else if (id == 6) {
			PlanController pc = (PlanController) e.getSource();
			m_PixelSize = pc.getPixelSize();
			m_DefaultColor = pc.getDefaultNerveColor();
			m_DefaultDiameter = pc.getDefaultNerveDiameter();
			m_CurrentNerve = pc.getCurrentNerve();
			setValues();
		}
	}

	/**
	 * Displays nerve values
	 */
	public void setValues() {
		if (m_CurrentNerve == null) {
			m_NameField.setText(ResImg3D.L_DEFAULT);
			m_NameField.setEnabled(false);
			m_ColorField.setBackground(m_DefaultColor);
			// A default of 1.2 mm puts the slider at 120.
			updateDiameterSlider(m_DefaultDiameter);
		} else {
			m_NameField.setEnabled(true);
			m_NameField.setText(m_CurrentNerve.getName());
			m_ColorField.setBackground(m_CurrentNerve.getColor());
			updateDiameterSlider(m_CurrentNerve.getDiameter_mm());
		}
	}

	private void createPanel() {
		Container contentPane = getContentPane();
		// The window's close control does not dispose the dialog by itself.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		// name panel
		JLabel nameLabel = new JLabel(ResImg.L_NAME + ": ");
		nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(PanelFactory.createSeparatorY());
		m_NamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_NameField = new JTextField();
		// The name is sent to the controller when Enter is released or when the mouse leaves the
		// field.
		m_NameField.addKeyListener(new TextFieldKeyAction());
		m_NameField.addMouseListener(new TextFieldMouseAction());
		m_NamePanel.add(nameLabel);
		m_NamePanel.add(PanelFactory.createFillerX());
		m_NamePanel.add(m_NameField);
		mainPanel.add(m_NamePanel);
		mainPanel.add(PanelFactory.createSeparatorY());
		JLabel ColorLabel = new JLabel(ResImg.L_COLOR + ": ");
		m_ColorField = new JTextField();
		m_ColorField.setEditable(false);

		// color panel
		ImageIcon ii = ResImg.loadIcon("i_choose_color.png");
		ImageIcon ii_s = ResImg.loadIcon("i_choose_color_s.png");
		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(ii);
		m_ColorButton.setSelectedIcon(ii_s);
		m_ColorButton.setPressedIcon(ii_s);
		m_ColorButton.setRolloverIcon(ii_s);
		m_ColorButton.setRolloverSelectedIcon(ii_s);
		Image img = ii.getImage();
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		// The button is fixed to the icon image's size, so the layout cannot stretch it.
		m_ColorButton.setMinimumSize(new Dimension(width, height));
		m_ColorButton.setPreferredSize(new Dimension(width, height));
		m_ColorButton.setMaximumSize(new Dimension(width, height));
		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
		m_ColorButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The chooser is created on first click and then reused; it receives this dialog
				// as IColorReceiver, so picks come back through setColor.
				if (m_ColorDlg == null) {
					m_ColorDlg = new ColorChooserDlg(m_DialogOwner, NervePropertiesDlg.this, m_ColorButton);
				}
				m_ColorDlg.setVisible(true);
			}
		});
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.add(ColorLabel);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ColorField);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ColorButton);
		mainPanel.add(panel);

		// diameter panel
		JLabel diameterLabel = new JLabel(ResImg.L_DIAMETER + ": ");

		diameterLabel.setAlignmentX(0f);
		mainPanel.add(PanelFactory.createSeparatorY());
		m_DiameterValueLb = new JLabel(m_ValueFormat.format(m_PixelSize * 6.0) + " mm");
		m_DiameterValueLb.setAlignmentX(0f);
		// The range 1..500 covers 0.01 to 5.00 mm, and the start value of 100 is 1.00 mm.
		m_DiameterSlider = new JSlider(JSlider.HORIZONTAL, 1, 500, 100);
		m_DiameterSlider.setAlignmentX(0f);
		m_SliderListener = new javax.swing.event.ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				// Slider 250 gives 2.5f, shown as "02.50 mm"; an update is sent on every change,
				// including during a drag.
				float d = m_DiameterSlider.getValue() / 100f;
				m_DiameterValueLb.setText(m_ValueFormat.format(d) + " mm");
				Color c;
				String n;
				if (m_CurrentNerve != null) {
					c = m_CurrentNerve.getColor();
					n = m_NameField.getText();
				} else {
					c = m_DefaultColor;
					n = "";
				}
				// Updates the current nerve with its own colour and the typed name, or the
				// defaults with an empty name.
				m_Controller.updateNerve(d, n, c);
			}
		};
		m_DiameterSlider.addChangeListener(m_SliderListener);

		JPanel panel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel panel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel3.add(diameterLabel);
		panel3.add(PanelFactory.createFillerX());
		panel3.add(m_DiameterValueLb);
		panel2.add(panel3);
		panel2.add(PanelFactory.createSeparatorY());
		panel2.add(m_DiameterSlider);

		mainPanel.add(panel2);
		contentPane.add(mainPanel);
		// add ok and cancel buttons underneath mainPanel
		addOkCancelPanel();
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		m_ButtonOK.setVisible(false);
		pack();
		// if text length is greater than the dialog's width, resize
		String title = getTitle();
		Graphics g = contentPane.getGraphics();
		int textWidth = (int) g.getFontMetrics().getStringBounds(title, g).getWidth() + 28;
		if (textWidth > contentPane.getWidth()) {
			setResizable(true);
			Dimension dim = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(textWidth, dim.height));
			contentPane.setMaximumSize(new Dimension(textWidth, dim.height));
			contentPane.setPreferredSize(new Dimension(textWidth, dim.height));
			contentPane.setSize(new Dimension(textWidth, dim.height));
			setResizable(false);
		}
		pack();
	}

	/**
	 * Sets the slider without firing its listener. The cast truncates, so 1.237 becomes 123, and
	 * JSlider clamps to 1..500 while the label shows d unclamped.
	 */
	private void updateDiameterSlider(float d) {
		m_DiameterSlider.removeChangeListener(m_SliderListener);
			m_DiameterSlider.setValue((int)(d * 100f));
			m_DiameterValueLb.setText(m_ValueFormat.format(d) + " mm");
		m_DiameterSlider.addChangeListener(m_SliderListener);
	}

	// key pressed in the text field. If enter is pressed -> update name.
	private class TextFieldKeyAction extends KeyAdapter {

		public void keyReleased(KeyEvent e) {
			// On Enter, a changed name is sent together with the slider's diameter and the nerve's
			// colour; an unchanged name sends nothing.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (m_CurrentNerve != null) {
					String s = m_CurrentNerve.getName();
					String t = m_NameField.getText();
					if (!s.equals(t)) {
						float d = m_DiameterSlider.getValue() / 100f;
						Color c = m_CurrentNerve.getColor();
						m_Controller.updateNerve(d, t, c);
					}
				}
			}
		}
	}

	// mouse left the text field
	private class TextFieldMouseAction extends MouseAdapter {

		public void mouseExited(MouseEvent e) {
			// Leaving the field with the mouse commits a changed name in the same way as Enter.
			if (m_CurrentNerve != null) {
				String s = m_CurrentNerve.getName();
				String t = m_NameField.getText();
				if (!s.equals(t)) {
					if (s.equals(t)) return;
					float d = m_DiameterSlider.getValue() / 100f;
					Color c = m_CurrentNerve.getColor();
					m_Controller.updateNerve(d, t, c);
				}
			}
		}
	}
}
