/*
 * Shows a small dialog whose single read-only text field reports the progress of sending a file.
 * As a progress listener, it recolours and rewrites that field for each stage code it receives. It
 * disposes itself when the ended stage arrives. The constructor fills the label and field arrays
 * that the listener method later indexes.
 */
package belsatec.ddx;

import java.awt.Color;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

public class ProgressDlg extends RxDialog implements IProgressChangeListener {

	/**
	 * Parallel arrays: the label and the field for one row share an index below NUM_U_FIELDS.
	 */
	private String[]				m_labelString;
	private JTextField[]			m_progressField;
	private static final int		IDXU_LABEL_PROGRESS	= 0;
	private static final int		NUM_U_FIELDS		= 1;

	/**
	 * The content pane receives the status panel, a vertical filler and the OK/Cancel buttons in
	 * that order, and pack then sizes the dialog to fit them.
	 */
	public ProgressDlg(IRxApplication app, Frame parent, String title, boolean modal, Object user) {

		super(parent, title, modal);
		JPanel p = (JPanel) getContentPane();

		p.add(createPanel());
		p.add(PanelFactory.createFillerY(200));
		addOkCancelPanel();
		pack();
	}

	private JPanel createPanel() {

		JPanel p = PanelFactory.createEmptyPanel(NUM_U_FIELDS);
		m_labelString = new String[NUM_U_FIELDS];
		m_progressField = new JTextField[NUM_U_FIELDS];

		m_labelString[IDXU_LABEL_PROGRESS] = "Prosess status:";
		m_progressField[IDXU_LABEL_PROGRESS] = new RxTextField(40);
		m_progressField[IDXU_LABEL_PROGRESS].setEditable(false);
		m_progressField[IDXU_LABEL_PROGRESS].setText("No status");
		boolean[] req = new boolean[] { true, false };

		JPanel inputPane = PanelFactory.createInputPanel(m_labelString, m_progressField, null);

		JPanel pVert = PanelFactory.createEmptyPanel(NUM_U_FIELDS);
		pVert.add(inputPane);
		pVert.add(PanelFactory.createFillerY());

		return pVert;
	}

	protected void onOK() {
	}

	protected int getHelpCode() {
		return 0;
	}

	/**
	 * A code matching none of the four constants, such as 5, leaves the field's colour and text
	 * unchanged.
	 */
	public void progressChangeActionPerformed(ProgressChangeEvent e) {

		int id = e.getId();
		if (id == ProgressChangeEvent.STARTED) {
			m_progressField[IDXU_LABEL_PROGRESS].setBackground(Color.GREEN);
			m_progressField[IDXU_LABEL_PROGRESS].setText("Started sending file...");
		} else if (id == ProgressChangeEvent.RUNNING) {
			m_progressField[IDXU_LABEL_PROGRESS].setBackground(Color.RED);
			m_progressField[IDXU_LABEL_PROGRESS].setText("...sending file...");
		} else if (id == ProgressChangeEvent.STILL_RUNNING) {
			m_progressField[IDXU_LABEL_PROGRESS].setBackground(Color.YELLOW);
			m_progressField[IDXU_LABEL_PROGRESS].setText("...still sending");
		} else if (id == ProgressChangeEvent.ENDED) {
			System.out.println("Thread ENDED");
			m_progressField[IDXU_LABEL_PROGRESS].setBackground(Color.GREEN);
			m_progressField[IDXU_LABEL_PROGRESS].setText("File Sent OK");
			// Closing comes after the final text and colour are set, so the window shuts as soon
			// as the send is reported done.
			dispose();
		}

	}

}
