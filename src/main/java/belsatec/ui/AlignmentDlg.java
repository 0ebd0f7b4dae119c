/*
 * Lets the user pick a horizontal and a vertical alignment code from two rows of radio buttons and
 * hands them back through getters. The constructor stores the incoming codes, builds the GUI and
 * positions the dialog. Each button's action parses its command string back into m_AlignX or
 * m_AlignY. OK and Cancel both just close the dialog, so callers read the getters afterwards.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public class AlignmentDlg extends RxDialog {
	// alignment
	private int m_AlignX;
	private int m_AlignY;
	
	/**
	 * The codes must be stored before create_GUI, which preselects the buttons matching them; with
	 * no parent the dialog is centred on the frame instead.
	 */
	public AlignmentDlg(Frame frame, Component parent, int alignX, int alignY) {
		super(frame, ResImg.L_ALIGNMENTS, true, true);
		m_AlignX = alignX;
		m_AlignY = alignY;
		create_GUI();
		if (parent != null) {
			setLocationRelativeTo(parent);
		} else {
			setLocationRelativeTo(frame);
		}
	}
	
	public int getAlignX() {
		return m_AlignX;
	}
	
	public int getAlignY() {
		return m_AlignY;
	}
	
	/**
	 * The original codes are not restored here; the getters return whatever the buttons last set.
	 */
	public void onCancel() {
		dispose();
	} // onCancel()
	
	public void onOK() {
		dispose();
	} // onOK()

	/**
	 * No help for alignment...
	 */
	protected int getHelpCode() {
		return 0;
	}
	
	private void create_GUI() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.add(createAlignmentPanelX());
		panel.add(createAlignmentPanelY());
		getContentPane().add(panel);
		getContentPane().add(Box.createRigidArea(new Dimension(0, 4)));
		addOkCancelPanel();
		pack();
	} // create_GUI()
	
	private JPanel createAlignmentPanelX() {
		final String[] strLabels = { AdmText.L_ALIGN_LEFT, AdmText.L_ALIGN_CENTER, AdmText.L_ALIGN_RIGHT };
		// left, center, right
		final int[] alignX = new int[] { 1, 0, 2 };
		// Codes follow the label order, left=1, center=0, right=2, so index 1 (center) carries
		// code 0; if the incoming m_AlignX matches none of them, no button starts selected.
		JRadioButton[] buttons = new JRadioButton[alignX.length];
		for (int i = 0; i < alignX.length; i++) {
			Action action = new AbstractAction(strLabels[i]) {
				public void actionPerformed(ActionEvent e) {
					String strActionCommand = e.getActionCommand();
					// The action command was set from alignX[i] below, so parsing it yields the
					// chosen code, e.g. "2" for right.
					m_AlignX = Integer.parseInt(strActionCommand);
					getContentPane().repaint();
				} // actionPerformed()
			};
			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(alignX[i]));
			buttons[i] = new JRadioButton(action);
			if (m_AlignX == alignX[i])
				buttons[i].setSelected(true);
		}
		return PanelFactory.createRadioButtonPanel(ResImg.L_ALIGNMENT_X, buttons);
	}
	
	private JPanel createAlignmentPanelY() {
		final String[] strLabels = { AdmText.L_ALIGN_TOP, AdmText.L_ALIGN_CENTER, AdmText.L_ALIGN_BOTTOM };
		// top, center, bottom
		final int[] alignY = new int[] { 1, 0, 2 };
		JRadioButton[] buttons = new JRadioButton[alignY.length];
		for (int i = 0; i < alignY.length; i++) {
			Action action = new AbstractAction(strLabels[i]) {
				public void actionPerformed(ActionEvent e) {
					String strActionCommand = e.getActionCommand();
					m_AlignY = Integer.parseInt(strActionCommand);
					getContentPane().repaint();
				} // actionPerformed()
			};
			action.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(alignY[i]));
			buttons[i] = new JRadioButton(action);
			if (m_AlignY == alignY[i])
				buttons[i].setSelected(true);
		}
		return PanelFactory.createRadioButtonPanel(ResImg.L_ALIGNMENT_Y, buttons);
	}
}
