/*
 * A modal dialog that previews one study's image layout in an inner MultiImageFrame panel; OK and
 * Cancel both just dispose it.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Frame;

import belsatec.ui.IImgOverviewListener;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxDialog;

import sellemex.types.CStudy;

public class StudyPreviewDlg extends RxDialog {

	private Frame m_Owner;
	
	private StudyPreviewPanel m_StudyPreviewPanel;
	private boolean m_SelectionEnabled = false;
	

	public StudyPreviewDlg(Frame owner, Component relativeTo, String title, CStudy study) {
		super(owner, title, true);
		m_Owner = owner;
		
		// Must run before setStudyLayout, because it creates m_StudyPreviewPanel; it also packs,
		// so the size is known when positioning.
		createGUI();
		if (relativeTo != null)
			setLocationRelativeTo(relativeTo);
		
		m_StudyPreviewPanel.setStudyLayout(study);
	}

	@Override
	protected void onCancel() {
		dispose();
	}
	
	@Override
	protected void onOK() {
		dispose();
		
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	private void createGUI() {
		m_StudyPreviewPanel = new StudyPreviewPanel(null);
		getContentPane().add(m_StudyPreviewPanel.getMainPanel());
		addOkCancelPanel();
		pack();
	}
	
	// - - - - - Panel für die Vorschau - - - - - >
	
	private class StudyPreviewPanel extends MultiImageFrame {
		
	    public StudyPreviewPanel(IImgOverviewListener overviewListener) {
	        
	        super(StudyPreviewDlg.this.m_Owner, null, null, overviewListener, null);

	        // With m_SelectionEnabled false, no selection listener is added; when one is added it
	        // goes on the enclosing dialog, not the panel.
	        if (StudyPreviewDlg.this.m_SelectionEnabled)
	            StudyPreviewDlg.this.addMouseListener(new MultiSelectionListener());
	    }
	}
	
}
