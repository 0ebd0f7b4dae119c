/*
 * A modal dialog that places a panel supplied by the caller under a title and help text, with only
 * the OK button visible. OK just disposes the dialog, so the caller reads the chosen options from
 * its own panel afterwards.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

/**
 * Dialog to show additional export options.
 */
public class DicomDirExportOptionDlg extends RxDialog {
	
	JPanel 	 m_OptionPanel 	= null;
	JCheckBox m_UseProcessedImgCB = null;
	
	/**
	 * The panel must be stored before createGUI runs, because createGUI adds m_OptionPanel to the
	 * layout.
	 */
	public DicomDirExportOptionDlg(Frame parent, String title, JPanel additionalOptionsPanel){
		super (parent, title, true, true);
		
		m_OptionPanel = additionalOptionsPanel;
		createGUI();
	}
	
	@Override
	protected int getHelpCode(){
		return 0;
	}
	
	public void createGUI(){
		
		super.setBodyTitle(ResImg.L_EXPORT_DICOMDIR + " " + ResImg.L_ADDITIONAL_OPTIONS);
		setHelpText(ResImg.L_CHOOSE_OPTIONS + ":");
		
		this.getContentPane();
		
		BorderLayout layout = new BorderLayout();
		JPanel outer = new JPanel();
		outer.setLayout(layout);
		outer.add(m_OptionPanel, BorderLayout.CENTER);
		
		add(outer);
		
		addOkCancelPanel(); 
		
		final int width = 250;
		final int height = 200;
		
		// This runs after addOkCancelPanel. Hiding Cancel leaves OK as the only button, and
		// onCancel does nothing.
		m_ButtonCancel.setVisible(false);
		
		// The dialog's size comes from pack, which fits it to the options panel's preferred size.
		pack();
		setLocationRelativeTo(getOwner());
	}

	@Override
	protected void onOK() {
		
		dispose();
		
	}

	@Override
	protected void onCancel() {
	}
	
}
