/*
 * Shows the current patient's name in a fixed-size, read-only text field beside a button that
 * opens PatientInfoDlg for that patient. setPatient updates both the text and the patient the
 * button will use.
 */
package telravex.ui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.ResBase;

import solmetra.types.CPatient;

public class ViewerPatientPanel extends JPanel {
    private static int MAX_WIDTH = 300 ;
    private static int MAX_HEIGHT = 26 ;
    
    private int             m_nNameDisplayOrder ;
    private CPatient        m_patient           = null ;
    private JTextField      m_textField ;
    private JButton         m_showInfoBtn ;
    
    public ViewerPatientPanel(int nNameDisplayOrder, final Frame parent) {
        this.m_nNameDisplayOrder = nNameDisplayOrder ;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS)) ;

        m_textField = new JTextField("") ;
        m_textField.setEditable(false) ;
        // Equal minimum, preferred and maximum sizes keep BoxLayout from resizing the field away
        // from 300x26.
        Dimension dim = new Dimension(MAX_WIDTH, MAX_HEIGHT) ;
        m_textField.setMaximumSize(dim) ;
        m_textField.setPreferredSize(dim) ;
        m_textField.setMinimumSize(dim) ;

        add(m_textField) ;
        
        ImageIcon icon = ResBase.loadIcon("patient_info16.png") ;
        m_showInfoBtn = new JButton(icon) ;
        m_showInfoBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // m_patient is read at click time, so the dialog shows whichever patient
                // setPatient last set; with none it shows an empty table.
                PatientInfoDlg patinfo = new PatientInfoDlg(parent, m_patient) ;
                patinfo.setVisible(true) ;
            }
        }) ;
        add(m_showInfoBtn) ;
        
        setVisible(true) ;
    }

    public void setPatient(CPatient patient) {
        String patientName = "" ;
        // A null patient clears the field; otherwise the name is formatted using the display order
        // given to the constructor.
        if(patient != null) {
            patientName = patient.getName(m_nNameDisplayOrder) ;
        }

        m_textField.setText(patientName) ;
        this.m_patient = patient ;
    }
}
