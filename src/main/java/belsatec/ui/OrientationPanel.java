/*
 * Lets the user pick one of four orientations (0, 90, 180, 270) with radio buttons arranged around
 * a small ImageControl preview of the held TemplateImage. Clicking a button writes its angle
 * straight into that image, notifies the optional listener and repaints. The setters go the other
 * way: they change or replace the image and then select the matching button. The constructor must
 * set m_TemplateImage and m_ImageCtrl before createGUI, because createGUI reads the orientation
 * and places the preview.
 */
package belsatec.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.ResBase;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import sellemex.types.CTemplateImage;
import sellemex.typesg.TemplateImage;

/**
 * Orientation selection panel.
 * <p>
 * A visual representation of the selection.
 */
@SuppressWarnings("serial")
public class OrientationPanel extends JPanel {

	private TemplateImage m_TemplateImage;

	private final ImageControl m_ImageCtrl;

	/**
	 * Index-aligned with m_Orientations, so button i stands for angle m_Orientations[i].
	 */
	private final JRadioButton[] m_RbOrientation = new JRadioButton[4];

	private final int[] m_Orientations = {
			0,
			90,
			180,
			270
			};

	private IImageParamListener m_ImageParamListener;

	/**
	 * @param TemplateImage the dto
	 * @param IconSize the size of the image to show
	 * @param listener a listener to be notified of orientation change
	 */
	public OrientationPanel(TemplateImage TemplateImage,
							int IconSize,
			IImageParamListener listener)
	{
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setAlignmentX(JPanel.LEFT_ALIGNMENT);
        setAlignmentY(JPanel.TOP_ALIGNMENT);

        m_ImageParamListener = listener;
		m_TemplateImage = TemplateImage;
		// Without a supplied image, a default one with image type 3 is created so the preview and
		// the buttons have something to read.
		if(m_TemplateImage == null) {
			m_TemplateImage = new TemplateImage();
			m_TemplateImage.setImageType(3);
		}

		// The image that shows the current orientation
		m_ImageCtrl = new ImageControl(null, null, false, false,
									1, 1);

		m_ImageCtrl.setCTemplateImage(new CTemplateImage(m_TemplateImage), false);
		m_ImageCtrl.setBorder(null);
		LayoutTools.setComponentSize(m_ImageCtrl, IconSize, IconSize);

		createGUI();
	}

	/**
	 * Set the orientation in the image and show it.
	 *
	 * @param TemplateImage templateImage
	 */
	public void setTemplateImage(TemplateImage TemplateImage) {

		m_TemplateImage = TemplateImage;
		m_ImageCtrl.setCTemplateImage(new CTemplateImage(m_TemplateImage), false);

		// An orientation outside the four angles selects no button, and the previous selection
		// stays. setSelected does not fire the action, so the listener is not told about changes
		// made here.
		for(int i = 0; i < m_RbOrientation.length; i++) {
			if(m_TemplateImage.getOrientation() == m_Orientations[i]) {
				m_RbOrientation[i].setSelected(true);
			}
		}
	}

	/**
	 * Set the orientation of the contained image and show it.
	 *
	 * @param orientation the orientation
	 */
	public void setOrientation(int orientation) {
		// Routing through setTemplateImage refreshes both the preview and the radio selection.
		m_TemplateImage.setOrientation(orientation);
		setTemplateImage(m_TemplateImage);
	}

    /**
     * Return the current orientation.
	 * @return the current orientation
     */
    public int getOrientation() {
        return m_TemplateImage.getOrientation();
    }

	/**
	 * @param readOnly
	 *            if true, do not allow changes
	 */
	public void setReadOnly(boolean readOnly) {
		if (m_RbOrientation == null) {
			return;
		}
		for(int i = 0; i < m_RbOrientation.length; i++) {
			m_RbOrientation[i].setEnabled(!readOnly);
			m_RbOrientation[i].setFocusable(!readOnly);
		}
	}

	// ------------------------------------------------------------------------

	void createGUI() {

		ButtonGroup buttonGruppe = new ButtonGroup();

		for(int i = 0; i < m_RbOrientation.length; i++) {

			// One action per button. The angle comes back from the action command instead of the
			// loop index, so the anonymous class does not need to capture i.
			Action action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent ev) {

					int code = Integer.parseInt(ev.getActionCommand());
					m_TemplateImage.setOrientation(code);
					if(m_ImageParamListener != null) {
						m_ImageParamListener.orientationChanged(code);
					}
					repaint();
				}
			};

			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(m_Orientations[i]));

			m_RbOrientation[i] = new JRadioButton(action);
			m_RbOrientation[i].setMargin(new Insets(0, 0, 0 ,0));

			// The group keeps at most one angle selected at a time.
			buttonGruppe.add(m_RbOrientation[i]);
			if(m_TemplateImage.getOrientation() == m_Orientations[i]) {
				m_RbOrientation[i].setSelected(true);
			}
		}

		// Buttons are laid out like a compass around the preview: 90 on top, 180 on the left, 0 on
		// the right and 270 below.
		JPanel rowPan1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		rowPan1.add(Box.createHorizontalGlue());
		rowPan1.add(m_RbOrientation[1]);
		rowPan1.add(Box.createHorizontalGlue());

		JPanel rowPan2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		rowPan2.add(m_RbOrientation[2]);
		rowPan2.add(m_ImageCtrl);
		rowPan2.add(m_RbOrientation[0]);

		JPanel rowPan3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		rowPan3.add(Box.createHorizontalGlue());
		rowPan3.add(m_RbOrientation[3]);
		rowPan3.add(Box.createHorizontalGlue());

		add(rowPan1);
		add(rowPan2);
		add(rowPan3);

		setBorder(BorderFactory.createTitledBorder(ResBase.L_SENSOR_ORIENTATION));
	}
}
