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
 * Dialog to solve a patient ID conflict between a patient saved in the
 * database and a new patient being saved.
 *
 */
public class PatientIdConflictDlg extends RxDialog {

    /**
     * These values index m_SolutionButtons and are compared with the selection in onOK. The array
     * order, the button creation and the dispatch must stay in step.
     */
    private static final int SOL_NEW_ID = 0;
    private static final int SOL_UPDATE_SAVED = 1;
    private static final int SOL_USE_EXISTING = 2;

    /**
     * Proxy to access resource server.
     */
    private IResourceProxy m_ResourceProxy;

    /**
     * The first patient i.e. the one that was saved when conflict occured.
     */
    private Person m_SavedPatient;

    /**
     * The second patient i.e. a new one being saved at client.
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
    private RxTextField m_FirstNameField_1;
    private RxTextField m_LastNameField_1;
    private RxTextField m_DateOfBirthField_1;

    private RxTextField m_PersonIdField_2;
    private RxTextField m_FirstNameField_2;
    private RxTextField m_LastNameField_2;
    private RxTextField m_DateOfBirthField_2;

    /**
     * Sized for exactly the three SOL_ indices above.
     */
    private JRadioButton[] m_SolutionButtons = new JRadioButton[3];

    public PatientIdConflictDlg(Frame parent, 
                                JComponent relTo, 
                                IResourceProxy proxy, 
                                Person savedPatient, 
                                Person conflictingPatient) {

        super(parent, ResResource.T_PATIENT_ID_CONFLICT, true, true);
        m_ResourceProxy = proxy;
        m_SavedPatient = savedPatient;
        m_ConflictingPatient = conflictingPatient;
        create_GUI();

        if (relTo != null)
            setLocationRelativeTo(relTo);
    }

    /**
     * Returns null after cancel, or while no solution has succeeded. It is set only on a
     * successful path, just before the dialog closes.
     */
    public Person getSolvedPatient() {
        return m_SolvedPatient;
    }

    /**
     * The order of add() calls is the vertical layout: saved patient, solutions, then the
     * conflicting patient.
     */
    private void create_GUI() {
        // Create text fields
        m_PersonIdField_1 = new RxTextField(20);
        m_FirstNameField_1 = new RxTextField(32);
        m_LastNameField_1 = new RxTextField(32);
        m_DateOfBirthField_1 = new RxTextField(20);

        m_PersonIdField_2 = new RxTextField(20);
        m_FirstNameField_2 = new RxTextField(32);
        m_LastNameField_2 = new RxTextField(32);
        m_DateOfBirthField_2 = new RxTextField(20);

        // Show information of the first patient and add to the dialog
        JPanel panel_1 = createPersonPanel(m_PersonIdField_1,
                                           m_FirstNameField_1,
                                           m_LastNameField_1,
                                           m_DateOfBirthField_1,
                                           m_SavedPatient, true);
        panel_1.setBorder(BorderFactory.createTitledBorder(
            ResResource.L_PATIENT_INFO_IN_DATABASE));

        // The saved patient panel is built with a read-only ID. The conflicting panel below keeps
        // its ID editable because solveWithNewID reads the new ID from it.
        add(panel_1);
        add(PanelFactory.createFillerY());

        // Show solution alternatives and add panel
        JPanel solutionPanel = createSolutionPanel();
        add(solutionPanel);
        add(PanelFactory.createFillerY());

        // Show information of the second patient and add to the dialog
        JPanel panel_2 = createPersonPanel(m_PersonIdField_2,
                                           m_FirstNameField_2,
                                           m_LastNameField_2,
                                           m_DateOfBirthField_2,
                                           m_ConflictingPatient, false);
        panel_2.setBorder(
            BorderFactory.createTitledBorder(ResResource.L_CONFLICTING_PATIENT));

        add(panel_2);

        // Make panels same size
        LayoutTools.makeSameSize(
            new JComponent[]{panel_1, panel_2, solutionPanel}, 
            (short) 1);

        // The OK/Cancel row is added before pack() so the packed size includes it.
        addOkCancelPanel();
        pack();
    }

    /**
     * Creates a panel to show information of a person.
     *
     * @return person panel
     */
    private JPanel createPersonPanel(JTextField personIdField,
                                     JTextField firstNameField, 
                                     JTextField lastNameField, 
                                     JTextField dateOfBirthField, 
                                     Person patient, 
                                     boolean readOnlyPersonID) {
        String[] labels = {ResourceLabels.L_PersonID, 
                           ResourceLabels.L_FirstName,
                           ResourceLabels.L_LastName,
                           ResourceLabels.L_DateOfBirth};

        JComponent[] comps = {personIdField,
                              firstNameField,
                              lastNameField,
                              dateOfBirthField};

        // Set values for the text fields
        personIdField.setText(patient.getExternalID());
        firstNameField.setText(patient.getFirstName());
        lastNameField.setText(patient.getLastName());

        int dateOfBirth = patient.getDateOfBirth();

        // A birth date of 1000 or less leaves the field empty instead of formatting it.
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

        m_SolutionButtons[SOL_NEW_ID] = new JRadioButton(
            ResResource.L_GIVE_NEW_PATIENT_ID);

        m_SolutionButtons[SOL_UPDATE_SAVED] = new JRadioButton(
            ResResource.L_UPDATE_DATABASE_WITH_NEW_PATIENT_INFO);

        m_SolutionButtons[SOL_USE_EXISTING] = new JRadioButton(
            ResResource.L_USE_EXISTING_PATIENT);

        // Select the default solution
        m_SolutionButtons[SOL_UPDATE_SAVED].setSelected(true);

        return PanelFactory.createRadioButtonPanel(title, m_SolutionButtons);
    }

    /**
     * Solves the conflict depending on what solution user has chosen and
     * closes the dialog.
     */
    protected void onOK() {
        int result = UITools.getSelectedRadioButton(m_SolutionButtons);
        boolean ok_clicked = false;

        // Any index other than SOL_NEW_ID or SOL_UPDATE_SAVED falls to the else branch and uses
        // the saved patient.
        if (result == SOL_NEW_ID)
            ok_clicked = solveWithNewID();
        else if (result == SOL_UPDATE_SAVED)
            ok_clicked = updateExistingPatient();
        else {
            // Use existing patient in the database
            m_SolvedPatient = m_SavedPatient;
            ok_clicked = true;
        }

        if (ok_clicked == true)
            dispose();
    }

    /**
     * Cancels the conflict solving and close the dialog.
     */
    protected void onCancel() {
        dispose();
    }

    /**
     * @see RxDialog#getHelpCode()
     */
    protected int getHelpCode() {
        return 101;
    }

    /**
     * When user chooses to create a new patient, uses the patient ID entered
     * for the conflicting patient and saves the patient to the database.
     *
     * @return true if a new patient is added or an existing one is chosen,
     *         false if user cancels the operation, the new ID is invalid
     *         or saving fails
     */
    private boolean solveWithNewID() {
        String id_1 = m_PersonIdField_1.getText();
        String id_2 = m_PersonIdField_2.getText();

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
            // A null or empty result means no one holds the ID, so the new patient is inserted
            // below.
            LinkedList persons = ResTools.findPersonByExtID(m_ResourceProxy, 
                                                            id_2, 
                                                            null);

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

                // Let user specify the patient to use. A No reply, or no match, rejects this ID
                // because it is already in use.
                if (ResTools.matchesByNameAndBirthDate(m_ConflictingPatient,
                                                       existingPatient)) {
                    int reply =
                        JOptionPane.showConfirmDialog(this,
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
        } catch (Throwable e) {
            RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, e);
            JOptionPane.showMessageDialog(this,
                                          ResResource.E_FIND_PATIENT + "\n" + e.getMessage(),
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

        // Add patient to the database.
        try {
            // The result comes from the server's inserted record rather than patientToSave.
            m_SolvedPatient = m_ResourceProxy.insertCPatient(newPatient).getPerson();
            return true;
        } catch (Throwable e) {
            RxLogWriter.writeLogMsg(ResResource.E_INSERT_PATIENT, e);
            JOptionPane.showMessageDialog(this,
                                          ResResource.E_INSERT_PATIENT + "\n" + e.getMessage(),
                                          RxText.T_ERR_DB,
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Updates patient saved in the database with the new values, the fields
     * of the new created patient are updated to be same as the existing.
     *
     * @return true if the patient was updated successfully
     */
    private boolean updateExistingPatient() {
        // Set ID fields to be same so that the existing patient can be updated
        m_ConflictingPatient.setExternalID(m_SavedPatient.getExternalID());
        m_ConflictingPatient.setPersonID(m_SavedPatient.getPersonID());

        // Set language id if not set
        if (m_ConflictingPatient.getLanguageID() == null)
            m_ConflictingPatient.setLanguageID(m_SavedPatient.getLanguageID());

        CPatient oldPatient = new CPatient(m_SavedPatient, null);
        CPatient newPatient = new CPatient(m_ConflictingPatient, null);

        // Update patient in the database

        try {
            // The returned record becomes the solved patient.
            m_SolvedPatient = 
                m_ResourceProxy.updateCPatient(oldPatient, newPatient).getPerson();
            return true;
        } catch (Throwable e) {
            RxLogWriter.writeLogMsg(ResResource.E_UPDATE_PATIENT, e);
            JOptionPane.showMessageDialog(this,
                                          ResResource.E_UPDATE_PATIENT + "\n" + e.getMessage(),
                                          RxText.T_ERR_DB,
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
}
