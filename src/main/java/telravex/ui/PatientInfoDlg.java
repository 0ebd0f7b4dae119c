/*
 * Shows a patient's birth date, gender and external ID as rows of a two-column, read-only table in
 * a dialog that the OK action closes. The constructor stores the patient before calling createUI,
 * since fillParameters reads it while building the rows.
 */
package telravex.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import belsatec.res.ResBase;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTableModel;

import renvitec.res.ImagingLabels;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import solmetra.types.CPatient;

public class PatientInfoDlg extends RxDialog {
    RxTableModel m_tableModel ;
    CPatient m_cpatient = null ;
    
    public PatientInfoDlg(Frame parent, CPatient cpatient) {
        super(parent, ResBase.T_PATIENT_INFO, true, true);

        m_cpatient = cpatient ;
        createUI() ;
    }

    private void createUI() {
        Container cp = this.getContentPane() ;
        JPanel pnlTable = new JPanel() ;
        pnlTable.setLayout(new BorderLayout()) ;
        
        Vector<Vector<String>> data = fillParameters(m_cpatient) ;
        Vector<String> vcPLabels = new Vector<String>() ;
        vcPLabels.add(ResBase.L_PARAMETER) ;
        vcPLabels.add(ResBase.L_VALUE) ;
        // Overriding isCellEditable makes every cell read-only; the column headers come from
        // vcPLabels.
        DefaultTableModel tableModel = new DefaultTableModel(data, vcPLabels) {
            @Override
            public boolean isCellEditable(int rowIndex, int mColIndex) {
                return false ;
            }        
        } ;
        
        JTable table = new JTable(tableModel) ;
        
        JScrollPane spTable = new JScrollPane() ;
        spTable.setAutoscrolls(true) ;
        spTable.getViewport().add(table) ;
        pnlTable.add(spTable, BorderLayout.CENTER) ;
        
        // The preferred size is set before pack, so the dialog is sized around a 300x200 table
        // area.
        pnlTable.setPreferredSize(new Dimension(300, 200)) ;
        cp.add(pnlTable) ;
        addOkPanel(cp) ;
         
        pack() ;
        validate() ;
    }
    
    /**
     * Returns one two-element row of label and value per field; with no patient the list is empty
     * and the table shows only its headers.
     */
    private Vector<Vector<String>> fillParameters(CPatient cpatient) {
        Vector<Vector<String>> vcData = new Vector<Vector<String>>() ;
        
        if(m_cpatient != null) {
            Vector<String> rData = new Vector<String>() ;
            rData.add(ResResource.L_BIRTH_DATE) ;
            rData.add(cpatient.getBirthDate()) ;
            vcData.add(rData) ;
            
            rData = new Vector<String>() ;
            rData.add(ResourceLabels.L_Gender) ;
            rData.add(cpatient.getGender()) ;
            vcData.add(rData) ;
            
            rData = new Vector<String>() ;
            rData.add(ImagingLabels.L_ExternalID) ;
            rData.add(cpatient.getExternalID()) ;
            vcData.add(rData) ;
        }
        
        return vcData ;
    }
    
    protected int getHelpCode() {
        return 0 ;
    }

    /**
     * Disposes the dialog; the table is read-only, so there is nothing to apply.
     */
    protected void onOK() {
        dispose() ;
    }
}
