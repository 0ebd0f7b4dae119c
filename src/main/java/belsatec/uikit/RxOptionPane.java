package belsatec.uikit;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import ralradex.res.RxText;

/**
 * Basierend auf JOptionPane. Fuegt Buttons eine weitere Option 'All' hinzu.
 */
public class RxOptionPane extends JOptionPane {
	public static final int RX_YES_OPTION = 0;
	public static final int RX_YES_TO_ALL_OPTION = 1;
	public static final int RX_NO_OPTION = 2;
	public static final int RX_NO_TO_ALL_OPTION = 3;
	/**
	 * Order must match the RX_*_OPTION values.
	 */
	private static final String[] buttons = { RxText.L_YES, RxText.L_YES_TO_ALL, RxText.L_NO, RxText.L_NO_TO_ALL };
	
	/**
	 * Shared by every call, so its checked state carries over from one dialog to the next.
	 */
	private static JCheckBox m_DontAskCheckbox = new JCheckBox(RxText.L_DONT_SHOW_AGAIN);

	/**
	 * Fuegt der Yes/No Variante Yes to All und No to All hinzu
	 */
	public static int showOptionDialog(Component parentComponent, Object message, String title, int messageType) {
		return JOptionPane.showOptionDialog(parentComponent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, buttons, buttons[0]);
	}

	/**
	 * Yes/No Dialog mit "Don't show again" Checkbox. Das Ergebnis wird auf die
	 * RX_*_OPTION Werte abgebildet; ist die Checkbox gewaehlt, wird YES zu
	 * YES_TO_ALL und NO zu NO_TO_ALL.
	 */
	public static int showOptionDialogWithCheckbox(Component parentComponent, Object message, String title, int messageType) {
		// No custom options, so JOptionPane returns its standard codes: 0 for yes, 1 for no, and
		// -1 when closed.
		int ret = JOptionPane.showOptionDialog(parentComponent, new Object[] { message, m_DontAskCheckbox }, title, JOptionPane.YES_NO_OPTION, messageType, null, null, null);


		// Standard Return Codes fuer YES / NO Buttons:
		// OK = 0 - YES
		// NO = 1
		// Benutzerdefinierte Return:
		// OK + all = 1
		// NO = 2
		// NO + all = 3
		
		boolean selected = m_DontAskCheckbox.isSelected();
		// A standard no (1) shares its value with RX_YES_TO_ALL_OPTION, so it becomes
		// RX_NO_TO_ALL_OPTION when checked, else RX_NO_OPTION; a closed dialog (-1) is passed
		// through.
		if((ret == RX_YES_OPTION) && selected)
			ret = RX_YES_TO_ALL_OPTION;
		else if((ret == RX_YES_TO_ALL_OPTION) && selected)
			ret = RX_NO_TO_ALL_OPTION;
		else if(ret == RX_YES_TO_ALL_OPTION)
			ret = RX_NO_OPTION;
		
        return ret;
	}
}
