package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JColorChooser;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;

/**
 * Dialog for choosing a colour. The chosen colour is handed to an IColorReceiver when the user
 * presses OK (or when the owner concludes the dialog while it is still open), and can also be
 * read with getColor after a modal use. The button that opened the dialog (usually a toggle
 * button that stays selected while the dialog is open) is released when the dialog closes.
 */
public class ColorChooserDlg extends RxDialog {

	/** Receives the chosen colour. */
	private IColorReceiver m_Receiver;

	/** The button that opened this dialog; may be null. */
	private AbstractButton m_Button;

	/** The colour chooser component. */
	private JColorChooser m_Chooser;

	/** The colour accepted last, null until a colour is accepted. */
	private Color m_Color;

	/**
	 * Creates a modeless colour chooser.
	 * @param owner the owner window
	 * @param receiver receives the chosen colour; may be null
	 * @param button the button that opens this dialog, released on close; may be null
	 */
	public ColorChooserDlg(Window owner, IColorReceiver receiver, AbstractButton button) {
		this(owner, receiver, button, false);
	}

	/**
	 * Creates a colour chooser.
	 * @param owner the owner window
	 * @param receiver receives the chosen colour; may be null
	 * @param button the button that opens this dialog, released on close; may be null
	 * @param modal true for a modal dialog, whose result can be read after setVisible(true)
	 */
	public ColorChooserDlg(Window owner, IColorReceiver receiver, AbstractButton button, boolean modal) {
		// The superclass receives a fixed localized title for every colour chooser.
		super(owner, ResBase.L_CHOOSE_COLOR, modal, false);
		m_Receiver = receiver;
		m_Button = button;

		Container panel = getContentPane();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		m_Chooser = new JColorChooser();
		panel.add(m_Chooser);
		addOkCancelPanel();
		pack();
		// The dialog opens at the button that opened it, or at the owner when there is no button.
		setLocationRelativeTo(button != null ? button : owner);
	}

	/**
	 * Sets the colour the chooser shows.
	 * @param color the colour; null leaves the chooser unchanged
	 */
	public void setColor(Color color) {
		// A null colour is ignored, so the chooser keeps whatever it showed before.
		if (color != null) {
			m_Chooser.setColor(color);
		}
	}

	/**
	 * Returns the colour accepted last.
	 * @return the colour, or null when none was accepted
	 */
	public Color getColor() {
		return m_Color;
	}

	/**
	 * Accepts the colour shown now: it is handed to the receiver and the opening button is
	 * released. The dialog itself stays as it is.
	 */
	public void conclude() {
		// m_Color is set before the receiver is called, so getColor returns the same colour the
		// receiver was given.
		m_Color = m_Chooser.getColor();
		// IDOK is also set when the owner calls conclude without OK being pressed.
		m_ReturnValue = IDOK;
		if (m_Receiver != null) {
			m_Receiver.setColor(m_Color);
		}
		// The button is released here as well as in onOK, so a conclude from the owner also
		// deselects a toggle button while the dialog stays open.
		releaseButton();
	}

	/**
	 * Accepts the colour and closes the dialog.
	 */
	protected void onOK() {
		conclude();
		setVisible(false);
	}

	/**
	 * Closes the dialog without handing a colour to the receiver.
	 */
	protected void onCancel() {
		// Cancel leaves m_Color alone, so getColor still returns a colour accepted earlier, if
		// any.
		m_ReturnValue = IDCANCEL;
		releaseButton();
		setVisible(false);
	}

	/**
	 * No help page.
	 * @return 0
	 */
	protected int getHelpCode() {
		return 0;
	}

	private void releaseButton() {
		if (m_Button != null) {
			m_Button.setSelected(false);
		}
	}
}
