/*
 * Shows a dialog with a non-editable combo box of device names and preselects the caller's choice.
 * OK records the chosen name for getSelectedDevice, while Cancel closes the dialog and leaves the
 * name that was passed in.
 */
package renvitec.cam;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.uikit.RxDialog;

public class CamSetupDlg extends RxDialog {
	
	/**
	 * Starts as the constructor's selected value, which may be null, and only onOK replaces it.
	 */
	private String         m_SelectedDevice;
	
	JComboBox          m_ComboDev;
	
	public CamSetupDlg (Frame frame,
						Component comp,
						String [] devices,
						String    selected) {
		super (frame, "Intracam Capture Setup",true, true);
		m_SelectedDevice = selected;
		createGUI (devices, selected);
		setLocationRelativeTo (frame);
	}
	
	public String getSelectedDevice () {
		return m_SelectedDevice;
	}
	
	@Override   
	protected void onOK () {
		// getSelectedIndex is -1 when the list is empty, so the previous name is kept.
		int index = m_ComboDev.getSelectedIndex ();
		if (index >= 0)
			m_SelectedDevice = (String)m_ComboDev.getItemAt (index);
		dispose ();
	}
	@Override
	protected void onCancel () {
		dispose ();
	}
	@Override
	protected int getHelpCode () {return 0;}
	
	private void createGUI (String [] devices, String selected) {
		Container C = getContentPane ();
		m_ComboDev = new JComboBox<String> (devices);
		C.add (m_ComboDev);
		m_ComboDev.setAlignmentX (Component.LEFT_ALIGNMENT);
		m_ComboDev.setEditable (false);
		// Falls back to the first entry when selected is null or not in the list;
		// an empty array leaves nothing selected.
		int ifound = 0;
		if (selected != null) {
			for (int i = 0; i < devices.length; i++) {
				if (devices [i].equals (selected)) {
					ifound = i;
					break;
				}
			}
		}
		if (devices.length > 0)
			m_ComboDev.setSelectedIndex (ifound);
		JPanel  p = createOkCancelPanel ();
        p.setBorder (BorderFactory.createEmptyBorder(2, 2, 2, 2));
		C.add (p);
		// pack runs after both the combo box and the button panel are added, so the window is
		// sized to fit them.
		pack ();
	}
}
