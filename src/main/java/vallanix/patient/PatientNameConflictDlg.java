package vallanix.patient;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Dialog to solve collision when asked patient ID already exists in other patient.
 *
 */
public class PatientNameConflictDlg extends RxDialog {

    /**
     * These values index m_SolutionButtons. They are in a different order from
     * PatientIdConflictDlg.
     */
    private static final int SOL_USE_EXISTING = 0;
    private static final int SOL_NEW_ID = 1;

    /**
     * Proxy to access resource server.
     */
    private IResourceProxy m_ResourceProxy;

    /**
     * Patient asked to use (already exists in the database).
     */
    private Person m_SavedPatient;

    /**
     * Conflicting patient being saved.
     */
    private Person m_ConflictingPatient;

    /**
     * Patient to use. If user chooses solution that results adding a new
     * patient to the database, stores the patient saved to the database.
     */
    private Person m_SolvedPatient;

    /**
     * Text fields
     */
    private RxTextField m_PersonIdField_1;
    private RxTextField m_FirstNameField;
    private RxTextField m_LastNameField;
    private RxTextField m_DateOfBirthField;

    private RxTextField m_PersonIdField_2;
    private RxTextField m_NewPersonIdField;

    /**
     * Sized for exactly the two SOL_ indices above.
     */
    private JRadioButton[] m_SolutionButtons = new JRadioButton[2];

    public PatientNameConflictDlg(Frame parent, JComponent relTo, 
                                  IResourceProxy proxy, Person savedPatient, 
                                  Person conflictingPatient) {
        super(parent, ResResource.T_PATIENT_ID_MISMATCH, true, true);
        m_ResourceProxy = proxy;
        m_SavedPatient = savedPatient;
        m_ConflictingPatient = conflictingPatient;
        create_GUI();

        if (relTo != null)
            setLocationRelativeTo(relTo);
    }

    /**
     * Null after cancel, or while no solution has succeeded.
     */
    public Person getSolvedPatient() {
        return m_SolvedPatient;
    }

    /**
     * @see RxDialog#getHelpCode()
     */
    protected int getHelpCode() {
        return 102;
    }

    private void create_GUI() {
        // Create text fields
        m_PersonIdField_1 = new RxTextField(20);
        m_FirstNameField = new RxTextField(32);
        m_LastNameField = new RxTextField(32);
        m_DateOfBirthField = new RxTextField(20);

        m_PersonIdField_2 = new RxTextField(20);
        m_NewPersonIdField = new RxTextField(20);

        // Set non-editable
        m_PersonIdField_2.setEditable(false);
        m_PersonIdField_2.setFocusable(false);
        m_PersonIdField_2.setText(m_ConflictingPatient.getExternalID());

        // Show information of the already existing patient and add to the dialog
        JPanel panel_1 = createPersonPanel(m_PersonIdField_1,
                                           m_FirstNameField,
                                           m_LastNameField,
                                           m_DateOfBirthField,
                                           m_SavedPatient, true);
        panel_1.setBorder(BorderFactory.createTitledBorder(
            ResResource.L_PATIENT_INFO_IN_DATABASE));

        add(panel_1);
        add(PanelFactory.createFillerY());

        // Show solution alternatives and add panel
        JPanel solutionPanel = createSolutionPanel();
        add(solutionPanel);
        add(PanelFactory.createFillerY());

        // Show the conflicting and the new patient ID and add to the dialog
        String[] labels = { ResResource.L_CONFLICTING + ResourceLabels.L_PersonID,
                            ResResource.L_NEW + ResourceLabels.L_PersonID };
        JComponent[] comps = {m_PersonIdField_2, m_NewPersonIdField};
        JPanel panel_2 = PanelFactory.createInputPanel(labels, comps, null);
        panel_2.setBorder(BorderFactory.createTitledBorder(ResResource.L_CONFLICTING_ID));
        add(panel_2);

        // Make panels same size
        LayoutTools.makeSameSize(new JComponent[]{panel_1, panel_2, solutionPanel}, 
                                 (short) 1);

        // Set help text
        String text = ResResource.MSG_MISMATCH_HELP;

        // The help text is set only when it has more than one non-blank character, so empty or
        // one-character resources are ignored.
        if ((text != null) && (text.trim().length() > 1))
            setHelpText(text);

        // The OK/Cancel row is added before pack() so the packed size includes it.
        addOkCancelPanel();
        pack();
    }

    /**
     * Create panel to show information of a person.
     *
     * @return person panel
     */
    private JPanel createPersonPanel(JTextField personIdField,
                                     JTextField firstNameField, 
                                     JTextField lastNameField, 
                                     JTextField dateOfBirthField, 
                                     Person patient, 
                                     boolean readOnlyPersonID) {

        String[] labels = { ResourceLabels.L_PersonID,
                            ResourceLabels.L_FirstName,
                            ResourceLabels.L_LastName,
                            ResourceLabels.L_DateOfBirth };

        JComponent[] comps = { personIdField,
                               firstNameField,
                               lastNameField,
                               dateOfBirthField };

        // Set values for the text fields
        personIdField.setText(patient.getExternalID());
        firstNameField.setText(patient.getFirstName());
        lastNameField.setText(patient.getLastName());

        int dateOfBirth = patient.getDateOfBirth();

        // A birth date of 1000 or less leaves the field empty.
        if (dateOfBirth > 1000)
            dateOfBirthField.setText(RxTimeTools.formatDate(dateOfBirth));

        // Set editable/non-editable
        if (readOnlyPersonID) {
            personIdField.setEditable(false);
            personIdField.setFocusable(false);
        }

        firstNameField.setEditable(false);
        firstNameField.setFocusable(false);

        lastNameField.setEditable(false);
        lastNameField.setFocusable(false);

        dateOfBirthField.setEditable(false);
        dateOfBirthField.setFocusable(false);

        return PanelFactory.createInputPanel(labels, comps, null);
    }

    /**
     * Creates a panel to display possible solutions to the conflict.
     */
    private JPanel createSolutionPanel() {
        String title = ResResource.L_SOLUTION;

        m_SolutionButtons[SOL_USE_EXISTING] = new JRadioButton(
            ResResource.L_USE_EXISTING_PATIENT_ID);

        m_SolutionButtons[SOL_NEW_ID] = new JRadioButton(
            ResResource.L_CREATE_NEW_PATIENT_WITH_NEW_ID);

        // Select the default solution
        m_SolutionButtons[SOL_USE_EXISTING].setSelected(true);

        return PanelFactory.createRadioButtonPanel(title, m_SolutionButtons);
    }

    /**
     * Solves the conflict depending on what solution user has chosen and
     * closes the dialog.
     */
    protected void onOK() {
        int result = UITools.getSelectedRadioButton(m_SolutionButtons);
        boolean ok_clicked = false;

        // Every selection other than SOL_NEW_ID uses the saved patient.
        if (result == SOL_NEW_ID)
            ok_clicked = solveWithNewID();
        else {
            // Use existing patient in the database
            m_SolvedPatient = m_SavedPatient;
            ok_clicked = true;
        }

        if (ok_clicked == true)
            dispose();
    }

    /**
     * Cancels the conflict solving and closes the dialog.
     */
    protected void onCancel() {
        dispose();
    }

    /**
     * When user chooses to create a new patient, uses the new patient ID
     * entered and saves the patient to the database.
     *
     * @return true if a new patient is added or an existing one is chosen,
     *         false otherwise
     */
    private boolean solveWithNewID() {
        String id_1 = m_PersonIdField_1.getText();
        String id_2 = m_NewPersonIdField.getText();

        // Validate new ID
        if ((id_2 == null) || (id_2.length() < 2) || (id_2.equals(id_1))) {
            JOptionPane.showMessageDialog(this,
                                          ResResource.MSG_NEW_PATIENT_ID_REQUIRED,
                                          null,
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // Check whether person with given ID already exists
        try {
            LinkedList persons = ResTools.findPersonByExtID(m_ResourceProxy, id_2, null);

            if ((persons != null) && (persons.isEmpty() == false)) {
                // Patient with given ID exists, do not create a new one
                if (persons.size() > 1) {
                    String title = ResResource.T_PERSON_EXISTS;
                    JOptionPane.showMessageDialog(this,
                                                  ResResource.E_PERSON_EXISTS,
                                                  title,
                                                  JOptionPane.WARNING_MESSAGE);
                    return false;
                }

                Person existingPatient = (Person)persons.getFirst();

                // Reuse is offered only on a name and birth date match. A No reply, or no match,
                // rejects this ID because it is already in use.
                if (ResTools.matchesByNameAndBirthDate(m_ConflictingPatient,
                                                       existingPatient)) {
                    int reply = JOptionPane.showConfirmDialog(this,
                                                              ResResource.MSG_USE_EXISTING_PERSON,
                                                              null,
                                                              JOptionPane.YES_NO_CANCEL_OPTION,
                                                              JOptionPane.QUESTION_MESSAGE);

                    if (reply == JOptionPane.CANCEL_OPTION)
                        return false;

                    if (reply == JOptionPane.YES_OPTION) {
                        // Use existing person
                        m_SolvedPatient = existingPatient;
                        return true;
                    }
                }

                JOptionPane.showMessageDialog(this,
                                              ResResource.E_PERSON_EXISTS,
                                              ResResource.T_PERSON_EXISTS,
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
        } catch (Throwable t) {
            RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, t);
            JOptionPane.showMessageDialog(this,
                                          ResResource.E_FIND_PATIENT + "\n" + t.getMessage(),
                                          RxText.T_ERR_DB,
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Create new patient based on conflicting patient with a new ID

        Person patientToSave = new Person(m_ConflictingPatient);
        patientToSave.setExternalID(id_2);

        // Fill language id if not set
        if (patientToSave.getLanguageID() == null)
            patientToSave.setLanguageID(RxSettings.getGS(60, " "));

        CPatient newPatient = new CPatient(patientToSave, null);

        try {
            // The solved patient is the record returned by the server.
            m_SolvedPatient = m_ResourceProxy.insertCPatient(newPatient).getPerson();
            return true;
        } catch (Throwable t) {
            RxLogWriter.writeLogMsg(ResResource.E_INSERT_PATIENT, t);
            JOptionPane.showMessageDialog(this,
                                          ResResource.E_INSERT_PATIENT + "\n" + t.getMessage(),
                                          RxText.T_ERR_DB,
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
