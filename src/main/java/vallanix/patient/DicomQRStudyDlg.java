/*
 * Modal dialog that shows read-only patient fields above a table of studies from a DICOM query and
 * passes the chosen study's instance UID back through slot 0 of the array the caller passed in.
 * Each table selection change writes that slot, and OK closes only once the slot holds a non-empty
 * UID; otherwise it asks for a row. The dialog never clears the slot, so a UID already in it when
 * the dialog opens also lets OK close.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;

import ralradex.res.RxText;

import valroro.types.CQRStudyEntry;

/**
 * Shows the result from DICOM Query/Retrieve request to server Displays the
 * studies related to the patient. User selects the study to retrieve
 * 
 */
public class DicomQRStudyDlg extends RxDialog {

    private String m_Name;
    private String m_BirthDate;
    private String m_ID;
    private RxTextField m_NameField;
    private RxTextField m_BirthDateField;
    private RxTextField m_IDField;
    private ArrayList<CQRStudyEntry> m_StudyList;
    private JPanel m_TablePanel;
    private RxTable m_StudyTable;
    /**
     * Shared with the caller, not copied; only index 0 is ever written.
     */
    private String m_SelectedStudyInstanceUID[]; // selected study

    public DicomQRStudyDlg(Frame parent, String name, String birthDate,
	    String personId, ArrayList<CQRStudyEntry> studylist,
	    String ret_StudyInstanceUID[]) {
	super(parent, ResResource.L_DICOM_QR + ", " + ResResource.L_STUDY_SELECTION, true, true);
	m_Name = name;
	m_BirthDate = birthDate;
	m_ID = personId;
	m_StudyList = studylist;
	m_SelectedStudyInstanceUID = ret_StudyInstanceUID;
	create_GUI();
    }

    private void create_GUI() {
	int fWidth = 20;
	m_NameField = new RxTextField(fWidth);
	m_BirthDateField = new RxTextField(fWidth);
	m_IDField = new RxTextField(fWidth);
	m_NameField.setMaxLength(50);
	m_NameField.setText(m_Name);
	m_BirthDateField.setText(m_BirthDate);
	m_IDField.setText(m_ID);
	String[] labels = { ResResource.L_NAME, ResResource.L_BIRTH_DATE, ResResource.L_PERSON_ID };
	JComponent fields[] = { m_NameField, m_BirthDateField, m_IDField };
	// All false by default, so no field gets an edit button.
	boolean[] addEditButton = new boolean[fields.length];
	for (int i = 0; i < fields.length; i++)
	    ((JTextField) fields[i]).setEditable(false);
	JPanel inputPanel = PanelFactory.createInputPanel(labels, fields, addEditButton);
	inputPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));
	m_TablePanel = PanelFactory.createEmptyPanel(1);
	m_TablePanel.setCursor(null);
	/* Table col names */
	String[] colListStudyEntry = { ResResource.L_DATE, ResResource.L_TIME, RxText.L_ACCESSION_NUMBER, ResResource.L_STUDY_INSTANCE_UID };
	TableModelQRStudy studyModel = new TableModelQRStudy(colListStudyEntry, m_StudyList);
	m_StudyTable = new RxTable(studyModel);

	// Runs on every selection change, so the UID slot always tracks the latest selected row; a
	// change that leaves no row selected shows the select-a-row message.
	m_StudyTable.getSelectionModel().addListSelectionListener(
		new ListSelectionListener() {
		    @Override
		    public void valueChanged(ListSelectionEvent evt) {
			getSelectedQREntry();
		    }
		});

	m_StudyTable.setCursor(null);
	JScrollPane scrollPane = new JScrollPane();
	scrollPane.getViewport().setBackground(m_StudyTable.getBackground());
	scrollPane.getViewport().add(m_StudyTable);
	scrollPane.setCursor(null);
	m_TablePanel.add(scrollPane);

	inputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	m_TablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	add(inputPanel);
	add(PanelFactory.createFillerY());
	add(m_TablePanel);
	addOkCancelPanel();
	pack();
	setLocationRelativeTo(this.getOwner());
    }

    /**
     * With a selected row and a list, copies that study's UID into slot 0 when the array has a
     * slot, and returns true. With no row it shows a message and returns false; with a row but no
     * list it writes nothing and returns true.
     */
    private boolean getSelectedQREntry() {
	int row = m_StudyTable.getSelectedRow();
	if ((row >= 0) && (m_StudyList != null)) {
	    CQRStudyEntry e = m_StudyList.get(row);
	    if (m_SelectedStudyInstanceUID != null && m_SelectedStudyInstanceUID.length > 0) {
		m_SelectedStudyInstanceUID[0] = e.getStudyUID();
	    }
	} else if (row < 0) {
	    JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);
	    return false;
	}
	return true;
    }

    @Override
    protected int getHelpCode() {
	return 131;
    }

    @Override
    public void onOK() {
	// Needs a non-null array with at least one slot; an empty or null UID keeps the dialog open.
	if (m_SelectedStudyInstanceUID[0] != null &&
		m_SelectedStudyInstanceUID[0].length() > 0) dispose();
	else
	    JOptionPane.showMessageDialog(this,
		    ResResource.MSG_PLEASE_SELECT_ROW,
		    null,
		    JOptionPane.PLAIN_MESSAGE);
    }
}
