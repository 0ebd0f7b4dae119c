/*
 * A modal dialog around a StudySelectionPanel. The caller constructs it, calls fill to load
 * studies through the imaging proxy, shows it, then reads getSelectedStudy or getStudies, which
 * both delegate to the panel. OK and Cancel just dispose; the optional "Without Study" button sets
 * the return value to IDOTHER before disposing.
 */
package renvitec.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.uikit.RxDialog;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

public class StudySelectionDlg extends RxDialog {

    private Frame m_Owner;
    
    private StudySelectionPanel m_StudySelectionPanel;
    private boolean m_SelectionEnabled;
    private boolean m_AllowWithoutStudy = false;
    
    public StudySelectionDlg(Frame owner, String title, boolean selectionEnabled, boolean allowWithoutStudy) {
        
        super(owner, title, true);
        
        m_Owner = owner;
        
        m_SelectionEnabled = selectionEnabled;
        m_AllowWithoutStudy = allowWithoutStudy;
        
        // Needs m_SelectionEnabled and m_AllowWithoutStudy set first, since createGUI reads both.
        createGUI();
        
        setLocationRelativeTo(m_Owner);
    }
    
    /**
     * Passes the panel's result straight through; nothing is loaded until this is called.
     */
    public boolean fill(IImagingProxy prx, ImgContext context, boolean allStudies, boolean ownAppointments) {
        
        return m_StudySelectionPanel.fill(prx, context, allStudies, ownAppointments);
    }
    
    public CStudy getSelectedStudy() {
        
        return m_StudySelectionPanel.getSelectedStudy();
    }
    
    public ArrayList<CStudy> getStudies() {
    	return m_StudySelectionPanel.getStudies();
    }
    
	@Override
	protected void onCancel()
	{
		dispose();
	}
	
	@Override
	protected void onOK()
	{
		dispose();
	}
	
	@Override
	protected int getHelpCode()
	{
		return 0;
	}

    
    private void createGUI() {
        
        m_StudySelectionPanel = new StudySelectionPanel(m_Owner, m_SelectionEnabled, 0, null);
        getContentPane().add(m_StudySelectionPanel);
        
        JPanel buttonsPnl = addOkCancelPanel();
        // The extra button is added to the OK/Cancel button panel only when the caller allows
        // closing without a study.
        if (m_AllowWithoutStudy) {
	        AbstractAction without = new AbstractAction("Without Study") {
	            @Override
				public void actionPerformed(ActionEvent e) {
	                // close with the "without study" result
	                m_ReturnValue = IDOTHER;
	                // Disposes without going through onOK, so IDOTHER stays the result.
	                dispose();
	            }
	        };
	        buttonsPnl.add(new JButton(without));
	    }
        
        pack();
    }
}
