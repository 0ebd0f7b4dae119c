package sytavio.txplan;
import java.awt.Component;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import sytavio.enums.ActionType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel implements
        IPatientChangeListener,
        DentalNoteListener,
        AlertConditionListener {

    public static DentalRecord m_DR;
    private boolean m_Dirty = false;
    public RootDesc m_ClinicalContent;
    public static TreatmentPlanDataModel m_DataModel;
    protected TreeTableCellRenderer m_PListTree;
    public TreeTableCellRenderer m_PSourceTree;
    public TreeTableCellRenderer m_SourceTree;
    public TreeTableCellRenderer m_ShortSourceTree;
    CPatient m_CPatient = null;
    private boolean m_ReplayNeeded = false;
    public volatile boolean m_SavingPlan;

    /**
     * Waits for a running save to finish, saves the plan and tells whether the panel can be closed.
     */
    @Override
    public boolean canClose() {
        if (m_SavingPlan) {
            System.out.println("TreatmentPlanPanel:canClose:waiting...");
            int attempts = 0;
            // Polls every 100 ms for at most 100 attempts, so close waits about ten seconds for a
            // running save; after that it saves anyway even if the flag is still set. Interrupts
            // are swallowed and do not shorten the wait.
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                attempts++;
            } while ((m_SavingPlan) && (attempts < 100));
        }
        savePlan(false, null, false);
        // The panel can close only if the save above cleared the dirty flag; a failed save keeps
        // it open.
        return !m_Dirty;
    }

    @Override
    public void addedLastNote() {
        if ((m_DR.inStandAloneMode()) || (m_CPatient == null)) {
            return;
        }
        
        // Deferred to the Swing event thread because it rebuilds trees and tables; user and
        // patient are checked again there since they may have changed before the task runs.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (m_DR.getCUser() == null) {
                    return;
                }
                if (m_DR.getCPatient() == null) {
                    return;
                }
                parseOralStatus();
                if (m_ReplayNeeded) {

                    // Cleared before replaying so a later note does not replay the plan a second
                    // time.
                    m_ReplayNeeded = false;
                    replayPlan();
                    m_DR.getMedicalHistoryMgr().replayAlerts(TreatmentPlanPanel.this);
                    resetPlanListTable();
                }

                // Trees are expanded only while the panel is shown; a hidden panel keeps its
                // collapsed models.
                if (isVisible()) {
                    expandPListTree(m_PListTree);
                    expandConcernsTree(m_PSourceTree);
                    expandConcernsTree(m_SourceTree);
                    expandConcernsTree(m_ShortSourceTree);
                }
            }
        });
    }
    private JTable m_PlanListTable;

    private void resetPlanListTable() {
        if (m_PlanListTable == null) {
            return;
        }
        // The table is rebuilt first, so the icon renderer must be set again on the new column
        // model each time.
        createPlanListTable();
        m_PlanListTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (comp instanceof JLabel) {
                    JLabel lab = (JLabel) comp;
                    // The icon comes from the model by view row, which assumes the table is
                    // neither sorted nor filtered.
                    lab.setIcon(((PlanTableModel) table.getModel()).getIcon(row));
                    return lab;
                } else {
                    return comp;
                }
            }
        });
        m_PlanListTable.repaint();
    }

    public void parseOralStatus() {
        new ParseOralStatus(m_DR, m_DataModel).parseOralStatus();
        // The plan list tree is rebuilt from the freshly parsed oral status and handed to the tree
        // as a new model.
        m_DataModel.resetPListTree();
        m_PListTree.setModel(m_DataModel.getPListView());
        if (isVisible()) {
            expandPListTree(m_PListTree);
        }
        m_PListTree.repaint();
    }

    @Override
    public boolean receivesNoLongerAppliesNotes() {
        return false;
    }

    @Override
    public void addNote(ADentalNote note) {
        if ((m_DR.inStandAloneMode()) || (m_CPatient == null)) {
            return;
        }
        // Skip exam approval messages
        if ((note.getDentalMenuItem() != null) && (note.getDentalMenuItem().getID() == sytavio.menueditor.MenuRoot.APPROVAL_MENU_ID)) {
            return;
        }
        MenuPath mp = note.getMenuPath();
        String headerStr = RxTimeTools.formatDate(note.getRecordedDate()) + " ";
        // The last menu path entry is left out here; the note text itself is appended after the
        // loop.
        for (int i = 0; i < mp.size() - 1; i++) {
            // Category and top-level menu levels are skipped so the header keeps only the specific
            // choices, e.g. date, tooth and finding rather than "Diagnosis General".
            if (mp.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID || mp.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.MAIN_EXAMINATION) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.MAIN_RADIOGRAPHIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DISCIPLINE_GENERAL) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_GENERAL) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ENDODONTIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ORTHODONTIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_PERIODONTIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.MAIN_DIAGNOSIS) {
                continue;
            }
            // Each kept level adds its text without markup plus a trailing space.
            headerStr = headerStr + StrTools.stripTags(mp.getMenuText(m_ClinicalContent, i)) + " ";
        }
        String content = headerStr + StrTools.stripTags(note.asString(m_ClinicalContent, true));
        // Radiological diagnoses are filed together with ordinary diagnoses; note types not listed
        // below are ignored.
        if ((note.getNoteType() == NoteTypeType.DIAGNOSES) || (note.getNoteType() == NoteTypeType.RADIOLOGICAL_DIAGNOSES)) {
            Diagnosis d = new Diagnosis(note, content);
            m_DataModel.addDiagnosis(d);
        }
        if (note.getNoteType() == NoteTypeType.CHIEF_CONCERN) {
            ChiefConcern cc = new ChiefConcern(note, content);
            m_DataModel.addChiefConcern(cc);
        }
        if (note.getNoteType() == NoteTypeType.CONSULTATION) {
            Consultation c = new Consultation(note, content);
            m_DataModel.addConsultation(c);
        }
        if (note.getNoteType() == NoteTypeType.PROGNOSES) {
            Prognosis c = new Prognosis(note, content);
            m_DataModel.addPrognosis(c);
        }
        if (note.getNoteType() == NoteTypeType.ETIOLOGIES) {
            Etiology c = new Etiology(note, content);
            m_DataModel.addEtiology(c);
        }
    }

    public void clearChiefConcerns() {
        if (m_DR.inStandAloneMode()) {
            return;
        }
        m_DataModel.clearChiefConcerns();
    }

    /**
     * Add chief concern as string unless one with the same name is already present.
     *
     * @param note
     */
    public void addChiefConcern(String note) {
        // Concerns are matched by exact, case-sensitive name, so a repeated string adds nothing.
        for (ChiefConcern cc : m_DataModel.m_ChiefConcerns) {
            if (cc.getName().equals(note)) {
                return;
            }
        }
        ADentalNote anote = new ADentalNote(
                m_DR,
                0,
                null,
                NoteTypeType.CHIEF_CONCERN,
                ActionType.NONE,
                null,
                null,
                NumericInputType.NONE,
                0.0,
                null,
                null,
                new PlainSelection(),
                new MenuPath(),
                0,
                null,
                null,
                false,
                false,
                false
        );
        // Without an inner note record no ID can be given, so the concern is dropped.
        if (anote.getNote() == null) {
            return;
        }
        // Give arbitrary, but negative id.
        anote.getNote().setNoteID(-m_DataModel.m_ChiefConcerns.size() - 1);
        ChiefConcern cc = new ChiefConcern(anote, note);
        m_DataModel.addChiefConcern(cc);
    }

    @Override
    public void clearNotes() {
        if ((m_DR.inStandAloneMode()) || (m_CPatient == null)) {
            return;
        }
        if (m_DataModel != null) {
            // Problems are kept; the other note-derived entries are cleared and rebuilt as notes
            // arrive again.
            m_DataModel.clearNonProblems();
        }
        // Chief concerns from the medical history are re-added at once because they come from
        // there, not from notes.
        if ((m_DR != null)
                && (m_DR.getMedicalHistoryMgr() != null)
                && (m_DR.getCUser() != null)
                && (m_DR.getCPatient() != null)) {
            for (String s : m_DR.getMedicalHistoryMgr().getChiefConcernsAsString()) {
                addChiefConcern(s);
            }
        }
    }

    public TreatmentPlanDataModel getDataModel() {
        return m_DataModel;
    }

    /**
     * Add treatment option.
     *
     * @param bd
     * @param m_PMV
     * @param buttonLabelNo
     * @param pSel
     */
    public void addTreatmentOption(ButtonDesc bd, ProgressMenuView m_PMV, int buttonLabelNo, PlainSelection pSel) {
        if (m_DR.inStandAloneMode()) {
            return;
        }
        // Built with offset 0 and the final flag false; the button description is attached only
        // when a treatment results.
        Treatment t = updateTreatmentOption(m_PMV, 0, buttonLabelNo, pSel, false);
        if (t != null) {
            t.m_ButtonDesc = bd;
        }
    }
}
