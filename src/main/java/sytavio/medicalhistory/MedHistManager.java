/*
 * Keeps one patient's medical-history records in memory, answers questions about them, and writes
 * new entries back through the dental-record proxy. Records are loaded when a patient is set, then
 * kept in two lists. One list is in load order and the other is sorted so that its head is the
 * newest record. From these, per-condition attribute lists and review periods are cached and
 * rebuilt whenever the view cutoff moves. Any date/time cutoff hides newer records from every
 * query, which is how past states are browsed. Each edit becomes a new record that is stamped,
 * queued, committed at once, merged into the caches, and reported to the panel and alert
 * listeners.
 */
package sytavio.medicalhistory;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.notes.DentalNotesMgr;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import vallanix.tools.GlobalStatusText;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedicalHistory;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Acts as the patient-change listener of its DentalRecord. It also drives a single
 * MedicalHistoryPanel through m_updateListener, which createMedicalHistoryPanel must set before a
 * patient is set, a save is committed or an approval is made, because those paths call it without
 * a null check.
 */
public class MedHistManager implements IPatientChangeListener {

    private IDentalRecordProxy m_DrProxy;
    private IResourceProxy m_ResourceProxy;
    /**
     * When true, no database is used: loading only empties all structures, and the patient counts
     * as new and as female.
     */
    private boolean m_Standalone;
    private DentalRecord m_DR;
    private CUser m_CUser;
    private CPatient m_Patient;
    /**
     * True when loading found no records for the patient; canClose lets a new patient close even
     * with queued records.
     */
    private boolean m_NewPatient;
    private LinkedList<AlertConditionListener> m_AlertListeners = new LinkedList<AlertConditionListener>();
    private MedHistUpdateListener m_updateListener;
    /**
     * Every loaded or inserted record in arrival order, with new inserts appended at the end. The
     * tree, overstrike, and per-condition queries scan this list.
     */
    private LinkedList<CMedicalHistory> m_AllHistory = new LinkedList<CMedicalHistory>();
    /**
     * Same records as m_AllHistory, but the code treats the head as the most recent record.
     * Loading sorts it with the tools comparator, and inserts are pushed to the front, so
     * latest-value lookups take the first visible match.
     */
    private LinkedList<CMedicalHistory> m_AllHistorySorted = new LinkedList<CMedicalHistory>();
    /**
     * Attributes grouped by their attribute group, which holds the condition code, built only from
     * records visible at the current view cutoff. replayCaches rebuilds it and updateDataLists
     * extends it after each insert.
     */
    private Hashtable<Integer, LinkedList<MedHistAttr>> m_AttrsPerConditionCode = new Hashtable<Integer, LinkedList<MedHistAttr>>();
    /**
     * Lazily filled by getReviewPeriod. It is cleared wholesale by replayCaches, and per condition
     * when an inserted record touches that condition.
     */
    private Hashtable<Integer, ReviewPeriod> m_ReviewPeriodPerConditionCode = new Hashtable<Integer, ReviewPeriod>();
    /**
     * Records waiting to be inserted; isDirty reports true only while this list is non-empty.
     */
    private LinkedList<CMedicalHistory> m_saveQueue = new LinkedList<CMedicalHistory>();
    /**
     * The status string currently posted to GlobalStatusText, remembered so that the same string
     * can be removed later.
     */
    private String m_GlobalHistoryText = null;
    /**
     * View cutoff date and time. While m_viewHistory is true, records newer than this pair are
     * ignored by every query.
     */
    private int m_curViewDate = 0;
    private int m_curViewTime = 0;
    /**
     * Timestamp of the newest known record, used by setDateTimeToCurrent to jump back to the
     * present.
     */
    private int m_trueMaxDate = 0;
    private int m_trueMaxTime = 0;
    private boolean m_viewHistory = false;

    public MedHistManager(DentalRecord dr, boolean standalone) {
        m_DR = dr;
        m_DR.addPatientChangeListener(this);
        m_Standalone = standalone;
    }

    public boolean isStandAlone() {
        return m_Standalone;
    }

    public void connectViaProxy(IDentalRecordProxy drProxy, IResourceProxy resourceProxy) {
        m_DrProxy = drProxy;
        m_ResourceProxy = resourceProxy;
    }

    public void setUser(CUser user) {
        m_CUser = user;
    }

    public CUser getUser() {
        return m_CUser;
    }

    @Override
    public void setPatient(CPatient patient) {
        // The history flag is cleared before loading, so that replayCaches inside the load builds
        // unfiltered caches. The status text is also removed before any new one is posted.
        m_Patient = patient;
        m_viewHistory = false;
        updateGlobalStatusText(true);
        if (m_Patient != null) {
            // Loading returns true when the patient has no records at all.
            m_NewPatient = getPatientsMedicalHistoryFromDatabase();
            updateAlerts();
            m_updateListener.patientChanged(m_NewPatient);
        } else {
            // With no patient, only the timestamps are reset to zero; the loaded lists and caches
            // are left as they were.
            updateTimestamps(null);
        }
    }

    public CPatient getPatient() {
        return m_Patient;
    }

    @Override
    public boolean canClose() {
        // A user holding permission 1 may always close. Otherwise, closing needs an empty save
        // queue or a patient with no prior history.
        if (m_DR.getCUser() != null && m_DR.getCUser().hasPermission(1)) {
            return true;
        } else {
            return !isDirty() || isNewPatient();
        }
    }

    public MedicalHistoryPanel createMedicalHistoryPanel(EnableListener
            enableListener) {
        MedicalHistoryPanel medicalHistoryPanel = new MedicalHistoryPanel
                (this, enableListener);
        m_updateListener = medicalHistoryPanel;
        return medicalHistoryPanel;
    }

    public DentalRecord getDR() {
        return m_DR;
    }

    public DentalNotesMgr getDentalNotesMgr() {
        DentalNotesMgr drMgr = null;
        if (m_DR != null) {
            drMgr = m_DR.getDentalNotesMgr();
        }
        return drMgr;
    }

    public int getCurViewDate() {
        return m_curViewDate;
    }

    public int getCurViewTime() {
        return m_curViewTime;
    }

    public boolean isViewingHistory() {
        return m_viewHistory;
    }

    /**
     * Always withdraws the previously posted status first. A new status is posted only when remove
     * is false and a past view is active. Otherwise the field is nulled so that the next call has
     * nothing to remove.
     */
    private void updateGlobalStatusText(boolean remove) {
        if (m_GlobalHistoryText != null) {
            GlobalStatusText.removeStatus(m_GlobalHistoryText);
        }
        if (!remove && isViewingHistory()) {
            int viewTime = getCurViewTime();
            m_GlobalHistoryText = ResDR.L_VIEWING_HISTORY + " " + RxTimeTools
                    .formatDate(getCurViewDate());
            // The time part is added only for a positive time, so a view set with time 0 shows
            // just the date.
            if (viewTime > 0) {
                m_GlobalHistoryText += " " + RxTimeTools.formatTime(viewTime);
            }
            GlobalStatusText.setStatus(m_GlobalHistoryText, -1, true);
        } else {
            m_GlobalHistoryText = null;
        }
    }

    /**
     * Because addToSaveQueue commits at once and commitSave replaces the queue, this is true only
     * between queuing and commit.
     */
    public boolean isDirty() {
        boolean isDirty = false;
        if (m_saveQueue.size() > 0) {
            isDirty = true;
        }
        return isDirty;
    }

    /**
     * The panel content is built first. In standalone mode, loading then resets every structure to
     * empty.
     */
    public void setupMedicalConditions(LinkedList specialCases) {
        m_updateListener.setUpMedicalHistoryContent(specialCases);
        if (m_Standalone == true) {
            getPatientsMedicalHistoryFromDatabase();
        }
    }

    /**
     * Moves the cutoff back to the newest record's timestamp. The cutoff is rebuilt and alerts and
     * listeners are refreshed in the same order as setViewDateTime, but the history status text is
     * removed instead of posted.
     */
    public void setDateTimeToCurrent() {
        m_curViewDate = m_trueMaxDate;
        m_curViewTime = m_trueMaxTime;
        m_viewHistory = false;
        replayCaches();
        updateAlerts();
        updateGlobalStatusText(true);
        if (m_updateListener != null) {
            m_updateListener.viewDateTimeChanged();
        }
    }

    /**
     * Does nothing if the pair is unchanged. Otherwise the caches must be rebuilt before alerts
     * and the panel are refreshed, because both read m_AttrsPerConditionCode. For example, cutoff
     * (5, 800) hides a record stamped (5, 900) and keeps one stamped (4, 2359).
     */
    public void setViewDateTime(int date, int time) {
        if (date != m_curViewDate || time != m_curViewTime) {
            m_curViewDate = date;
            m_curViewTime = time;
            m_viewHistory = true;
            replayCaches();
            updateAlerts();
            updateGlobalStatusText(false);
            if (m_updateListener != null) {
                m_updateListener.viewDateTimeChanged();
            }
        }
    }

    /**
     * The else branch covers both standalone mode and having no patient. So the result is true in
     * either case and false only for a loaded patient whose gender is null or not "F".
     */
    public boolean isPatientFemale() {
        if (m_Standalone == false && m_Patient != null) {
            String gender = m_Patient.getPerson().getGender();
            if (gender != null) {
                return gender.equals("F");
            }
        } else {
            return true;
        }
        return false;
    }

    public boolean isNewPatient() {
        return m_NewPatient;
    }

    public void addAlertListener(AlertConditionListener listener) {
        m_AlertListeners.add(listener);
    }

    public void removeAlertListener(AlertConditionListener listener) {
        m_AlertListeners.remove(listener);
    }

    /**
     * Each registered listener is cleared and refilled from the current per-condition cache.
     */
    private void updateAlerts() {
        for (AlertConditionListener curListener : m_AlertListeners) {
            replayAlerts(curListener);
        }
    }

    /**
     * For each catalogue item, the newest type-11 attribute of its condition decides whether the
     * item's title is listed as an alert. If anything throws, the error is logged and the listener
     * keeps only the alerts added so far.
     */
    public void replayAlerts(AlertConditionListener listener) {
        try {
            listener.clearAlertsM();
            for (MedicalHistoryItem curItem : MedicalHistoryCategory.getItems()) {
                if (curItem == null) {
                    continue;
                }
                int conditionCode = curItem.getConditionCode();
                LinkedList<MedHistAttr> list = getAttrsForCondition(conditionCode);
                if (list != null && list.size() > 0) {
                    // This call sorts the cached list for the condition in place, which reorders
                    // m_AttrsPerConditionCode's list as a side effect.
                    MedHistAttr attr = getLatestInstaceOfAttribute(11, list);
                    if (attr != null && MedHistTools.isAlertOn(attr)) {
                        listener.addAlertM(curItem.getFullTitle());
                    }
                }
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MedHistManager: replayAlerts: ", e);
        }
    }

    /**
     * Builds a three-level tree of saved records: update date, then updater, then entries. The
     * records are sorted ascending by date, then updater id, then time, so each date's records for
     * one person arrive together. For example, (d1,p7), (d1,p7), (d1,p9), (d2,p7) yields d1 with
     * children p7 and p9, and d2 with child p7.
     */
    public DefaultMutableTreeNode getHistoryForTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        if (m_AllHistory == null) {
            return root;
        }
        // Works on a copy so that the load-order list is not reordered.
        LinkedList<CMedicalHistory> list = new LinkedList<CMedicalHistory>(m_AllHistory);
        Collections.sort(list, new java.util.Comparator() {
            @Override
            public int compare(Object ob1, Object ob2) {
                int res = 0;
                CMedicalHistory a = (CMedicalHistory) ob1;
                CMedicalHistory b = (CMedicalHistory) ob2;
                res = a.getUpdatedDate() - b.getUpdatedDate();
                if (res == 0) {
                    res = a.getUpdatedBy() - b.getUpdatedBy();
                    if (res == 0) {
                        res = a.getUpdatedTime() - b.getUpdatedTime();
                    }
                }
                return res;
            }
        });
        UpdateHistoryTreeNode dateNode = null;
        UpdateHistoryTreeNode personNode = null;

        for (CMedicalHistory curHx : list) {
            // only show saved items in history tree
            if (curHx.getMhId() <= 0) {
                continue;
            }
            if (dateNode == null) {
                int dbDate = curHx.getUpdatedDate();
                dateNode = new UpdateHistoryTreeNode(dbDate);
                root.add(dateNode);
                personNode = newPersonNode(curHx);
                dateNode.add(personNode);
            } else {
                // A new date starts both a new date node and a new person node, even when the
                // updater is unchanged.
                if (curHx.getUpdatedDate() != dateNode.getDate()) {
                    int dbDate = curHx.getUpdatedDate();
                    dateNode = new UpdateHistoryTreeNode(dbDate);
                    root.add(dateNode);
                    personNode = newPersonNode(curHx);
                    dateNode.add(personNode);
                } else {
                    // Sorting puts each person's records within a date next to each other, so
                    // comparing with the last person node is enough to detect a change.
                    if (curHx.getUpdatedBy() != personNode.getPersonId()) {
                        personNode = newPersonNode(curHx);
                        dateNode.add(personNode);
                    } else {
                        // Later records of the same person on the same date are merged into an
                        // existing child that covers the same attribute category when one exists.
                        // Categories 0 and 6 are never used for matching, and category 5 is
                        // matched by condition code instead of by category. Without a match, the
                        // record becomes a sibling leaf.
                        UpdateHistoryTreeNode supportContainer = null;
                        LinkedList<Integer> categoryList = MedHistTools
                                .getAllContainedAttrCategories(curHx);
                        for (Integer curCat : categoryList) {
                            int cat = curCat.intValue();
                            if (cat == 0 || cat == 6) {
                                continue;
                            }
                            if (cat == 5) {
                                LinkedList<Integer> conditions = MedHistTools.getAllContainedConditions(curHx);
                                for (Integer curC : conditions) {
                                    int c = curC.intValue();
                                    supportContainer = personNode.getContainerNodeForCondition(c);
                                    if (supportContainer != null) {
                                        break;
                                    }
                                }
                            } else {
                                supportContainer = personNode.getContainerNodeForCategory(cat);
                            }
                            if (supportContainer != null) {
                                break;
                            }
                        }
                        UpdateHistoryTreeNode node = new UpdateHistoryTreeNode(curHx);
                        if (supportContainer != null) {
                            supportContainer.compose(node);
                        } else {
                            personNode.add(node);
                        }
                    }
                }
            }
        }
        return root;
    }

    /**
     * The returned person node already holds the record as its first leaf, so callers must not add
     * the record again.
     */
    private UpdateHistoryTreeNode newPersonNode(CMedicalHistory curHx) {
        int personId = curHx.getUpdatedBy();
        getDentalNotesMgr();
        String name = DentalNotesMgr.getName(personId);
        UpdateHistoryTreeNode personNode = new UpdateHistoryTreeNode(personId, name);
        personNode.add(new UpdateHistoryTreeNode(curHx));
        return personNode;
    }

    /**
     * Chief concerns are type-7 note attributes stored under condition code 0.
     */
    public LinkedList<OverstrickableAttribute> getChiefConcerns() {
        LinkedList<OverstrickableAttribute> lignes = getOverstrickableAttributes
                (7, 0);
        Collections.sort(lignes, MedHistTools.getOverstrickableAttrComparator
                ());
        return lignes;
    }

    /**
     * The sort flag lets getAllNotes skip per-condition sorting and sort the merged list once.
     */
    private LinkedList<OverstrickableAttribute> getNotes(int conditionCode,
            boolean sort) {
        LinkedList<OverstrickableAttribute> list = getOverstrickableAttributes(7, conditionCode);
        if (sort) {
            Collections.sort(list, MedHistTools.getOverstrickableAttrComparator());
        }
        return list;
    }

    public LinkedList<OverstrickableAttribute> getNotes(int conditionCode) {
        return getNotes(conditionCode, true);
    }

    /**
     * Skips chief-concern items and leaves out overstruck notes, so only current notes across all
     * conditions are returned, sorted once at the end.
     */
    public LinkedList<OverstrickableAttribute> getAllNotes() {
        LinkedList<OverstrickableAttribute> list = new LinkedList<OverstrickableAttribute>();
        LinkedList curList;
        for (MedicalHistoryItem curItem : MedicalHistoryCategory.getItems()) {
            if (curItem.isChiefConcern()) {
                continue;
            }
            int conditionCode = curItem.getConditionCode();
            curList = getNotes(conditionCode, false);
            for (OverstrickableAttribute curAttr : (LinkedList<OverstrickableAttribute>) curList) {
                if (!curAttr.isOverStricken()) {
                    list.add(curAttr);
                }
            }
        }
        Collections.sort(list, MedHistTools.getOverstrickableAttrComparator
                ());
        return list;
    }

    /**
     * Collects attributes of one type in one condition group from the visible records, and folds
     * each original with its follow-ups into one OverstrickableAttribute. The output order follows
     * Hashtable key iteration, which is unspecified, so callers sort it. On any exception, the
     * error is logged and the chains built so far are returned.
     */
    private LinkedList<OverstrickableAttribute> getOverstrickableAttributes
            (int type, int conditionCode) {
        LinkedList<OverstrickableAttribute> list = new LinkedList<OverstrickableAttribute>();
        try {
            LinkedList<CMedicalHistory> cmhList = getCMedicalHistoriesContainingAttrsOfType(type);
            LinkedList<AttrWrapper> wrapperList = new LinkedList<AttrWrapper>();
            for (CMedicalHistory curCHM : cmhList) {
                LinkedList<MedHistAttr> listM = curCHM.getAttributesOfType(type);
                if (listM != null) {
                    for (MedHistAttr curMHA : listM) {
                        if (curMHA.getAttrGroup() == conditionCode) {
                            wrapperList.add(new AttrWrapper(curMHA, curCHM));
                        }
                    }
                }
            }

            // sort attributes by ID
            Collections.sort(wrapperList, new java.util.Comparator() {
                public int compare(Object ob1, Object ob2) {
                    return ((AttrWrapper) ob1).m_attr.getAttrID() - ((AttrWrapper) ob2).m_attr.getAttrID();
                }
            });
            ListIterator<AttrWrapper> listIt = wrapperList.listIterator();
            int attrID = 0;
            int reference = 0;
            Hashtable<Integer, LinkedList<AttrWrapper>> attrListIDs = new
                    Hashtable<Integer, LinkedList<AttrWrapper>>();
            while (listIt.hasNext()) {
                AttrWrapper curW = listIt.next();
                MedHistAttr curA = curW.m_attr;
                attrID = curA.getAttrID();
                reference = curA.getAttrReference();
                // A follow-up joins the chain keyed by its referenced ID, and only root IDs are
                // keys. A follow-up that points at another follow-up, or at a root that is hidden
                // or absent, is logged and dropped. For example, 10, 12 (referencing 10), and 15
                // (referencing 10) form the chain [10, 12, 15].
                if (reference > 0) {
                    LinkedList<AttrWrapper> parentList = attrListIDs.get(reference);
                    if (parentList != null) {
                        parentList.add(curW);
                        attrListIDs.put(reference, parentList);
                    } else {
                        RxLogWriter.writeLogMsg("MedHistManager: getOverstrickableAttributes: INTERNAL ERROR: cant find reference: " + reference + " for attribute ID: " + attrID);
                    }
                } else {
                    LinkedList<AttrWrapper> parentList = new LinkedList<AttrWrapper>();
                    parentList.add(curW);
                    attrListIDs.put(attrID, parentList);
                }
            }

            for (int rootRef : attrListIDs.keySet()) {
                LinkedList<AttrWrapper> curList = attrListIDs.get(rootRef);

                int listElems = curList.size();
                OverstrickableAttribute overstricken = null;
                if (listElems > 0) {
                    // The chain head is the root. Its record supplies the timestamp, the updater,
                    // and any type-14 approval attached to that record.
                    AttrWrapper w = curList.getFirst();
                    MedHistAttr curAttr = w.m_attr;
                    CMedicalHistory cmh = w.m_cmh;
                    overstricken = new OverstrickableAttribute(curAttr,
                            cmh.getUpdatedDate(), cmh.getUpdatedTime(), cmh.getUpdatedBy());

                    //approvals
                    MedHistAttr approval = cmh.getAttrOfType(14);
                    if (approval != null) {
                        overstricken.addApproval(approval);
                    }

                    if (listElems > 1) {
                        for (int i = 1; i < listElems; i++) {
                            w = curList.get(i);
                            curAttr = w.m_attr;
                            // A remove attribute anywhere in the chain discards the whole entry,
                            // including follow-ups already added. For example, [10, 12, 15] with
                            // 15 a remove yields nothing.
                            if (MedHistTools.isRemoveAttribute(curAttr)) {
                                overstricken = null;
                                break;
                            }
                            cmh = w.m_cmh;
                            overstricken.addReferenceAttribute(curAttr,
                                    cmh.getUpdatedDate(), cmh.getUpdatedTime(), cmh.getUpdatedBy());
                            approval = cmh.getAttrOfType(14);
                            if (approval != null) {
                                overstricken.addApproval(approval);
                            }
                        }
                    }
                }
                if (overstricken != null) {
                    list.add(overstricken);
                }
            }

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MedHistManager: " +
                    "getOverstrickableAttributes: error while creating " +
                    "getOverstrickableAttributes of type: " + type, e);
        }
        return list;
    }

    public LinkedList<String> getChiefConcernsAsString() {
        LinkedList<String> concerns = new LinkedList<String>();
        LinkedList<OverstrickableAttribute> list = getChiefConcerns();
        for (OverstrickableAttribute curAttr : list) {
            if (!curAttr.isOverStricken()) {
                concerns.add(curAttr.getStringValue());
            }
        }
        return concerns;
    }

    /**
     * Iterates every catalogue item, including chief-concern items, and keeps only medications
     * that are not overstruck.
     */
    public LinkedList<MedicationSummary> getMedicationHistory() {
        LinkedList<MedicationSummary> medications = new LinkedList<MedicationSummary>();
        LinkedList<MedicationSummary> specificList;
        LinkedList<MedicalHistoryItem> list = MedicalHistoryCategory.getItems();
        if (list != null) {
            for (MedicalHistoryItem curItem : list) {
                specificList = getMedication(curItem.getConditionCode());
                for (MedicationSummary med : specificList) {
                    if (!med.isOverStricken()) {
                        medications.add(med);
                    }
                }

            }
        }
        return medications;
    }

    /**
     * Merges three attribute kinds for one condition into summaries: type 8 for the medication
     * type, 10 for the dose, and 9 for the actual value. Entries sharing a summary id fill
     * different slots of the same summary. The result comes from Hashtable values, so its order is
     * unspecified.
     */
    public LinkedList<MedicationSummary> getMedication(int conditionCode) {
        LinkedList<MedicationSummary> meds = new LinkedList<MedicationSummary>();
        try {
            LinkedList<OverstrickableAttribute> typeList = getOverstrickableAttributes(8, conditionCode);
            LinkedList<OverstrickableAttribute> doseList = getOverstrickableAttributes(10, conditionCode);
            LinkedList<OverstrickableAttribute> actualList = getOverstrickableAttributes(9, conditionCode);

            Hashtable<Long, MedicationSummary> summaryList = new Hashtable<Long, MedicationSummary>();
            addAttrsToMedicationEntries(8, conditionCode, typeList, summaryList);
            addAttrsToMedicationEntries(10, conditionCode, doseList, summaryList);
            addAttrsToMedicationEntries(9, conditionCode, actualList, summaryList);

            meds.addAll(summaryList.values());

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MedHistManager: getMedication: " +
                    "condition code: " + conditionCode, e);
        }
        return meds;
    }

    private void addAttrsToMedicationEntries(int attrType, int conditionCode,
            LinkedList<OverstrickableAttribute> list, Hashtable<Long, MedicationSummary> summaryList) {
        long msId = 0;
        MedicationSummary summary = null;
        for (OverstrickableAttribute curAttr : list) {
            // The summary key normally comes from the record that first held the attribute. A
            // positive integer value on the original attribute replaces that record id. For
            // example, a dose first saved in record 52 with value 40 is keyed by 40.
            int mhId = curAttr.getOriginalMhId();
            MedHistAttr oa = curAttr.getOriginalAttribute();
            if (oa != null) {
                int ref = oa.getIntValue();
                if (ref > 0) {
                    mhId = ref;
                }
            }
            msId = MedHistTools.createMedicationSummaryId(mhId, curAttr.getAttrType());
            summary = summaryList.get(msId);
            if (summary == null) {
                summary = new MedicationSummary(conditionCode, msId);
            }
            if (attrType == 8) {
                summary.setTypeAttr(curAttr);
            } else if (attrType == 10) {
                summary.setDoseAttr(curAttr);
            } else if (attrType == 9) {
                summary.setActualAttr(curAttr);
            }
            // Re-putting an existing summary is harmless, and it is needed the first time to
            // register a newly created one.
            summaryList.put(msId, summary);
        }
    }

    /**
     * True when no visible record holds any attribute for the condition, including when the group
     * is missing from the cache.
     */
    public boolean isConditionNeverReviewed(int conditionCode) {
        boolean neverReviewed = true;
        LinkedList<MedHistAttr> curList = m_AttrsPerConditionCode.get(conditionCode);
        if (curList != null && curList.size() > 0) {
            neverReviewed = false;
        }
        return neverReviewed;
    }

    /**
     * Starts from the catalogue item's default period and applies the newest type-13 attribute.
     * Overstrike clears the override. Otherwise review-always marks the period as overridden, and
     * otherwise the override flag applies with its day count taken from the integer value. The
     * last evaluation date is the newest update date among all records touching the condition;
     * this scan does not apply the view cutoff. If anything throws, the error is logged and
     * whatever was built is returned uncached.
     */
    public ReviewPeriod getReviewPeriod(int conditionCode) {
        ReviewPeriod period = null;
        try {
            period = m_ReviewPeriodPerConditionCode.get(conditionCode);
            if (period != null) {
                return period;
            }
            MedicalHistoryItem curItem = MedicalHistoryCategory.getMedicalHistoryItem(conditionCode);
            period = MedHistTools.newReviewPeriod(conditionCode, curItem.getReviewPeriod());
            LinkedList<MedHistAttr> list = getAttrsForCondition(conditionCode);
            if (list != null && list.size() != 0) {
                int lastEvaluation = getLatestUpdateDate(conditionCode);
                period.setLastEvaluationDate(lastEvaluation);
                MedHistAttr attr = getLatestInstaceOfAttribute(13, list);
                if (attr != null) {
                    if (MedHistTools.isOverstrikeOn(attr)) {
                        period.setIsOverridden(false);
                    } else {
                        boolean reviewAlways = MedHistTools.isReviewAlwaysOn(attr);
                        period.setReviewAlways(reviewAlways);
                        if (reviewAlways) {
                            period.setIsOverridden(true);
                        } else {
                            boolean overrideOn = MedHistTools.isReviewOverrideOn(attr);
                            period.setIsOverridden(overrideOn);
                            if (overrideOn) {
                                period.setOverridePeriod(attr.getIntValue());
                            }
                        }
                    }
                }
            }

            if (period != null) {
                m_ReviewPeriodPerConditionCode.put(conditionCode, period);
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MedHistManager: getReviewPeriod: " +
                    "error with conditioncode: " + conditionCode, e);
        }
        return period;
    }

    /**
     * Chief-concern items are never checked, and the scan stops at the first item that needs
     * review.
     */
    public boolean hasUnreviewedConditions() {
        boolean hasUnreviewed = false;
        MedicalHistoryItem curItem;
        int conditionCode = 0;
        LinkedList<MedicalHistoryItem> list = MedicalHistoryCategory.getItems();
        if (list != null) {
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                curItem = (MedicalHistoryItem) iter.next();
                if (curItem.isChiefConcern()) {
                    continue;
                }
                conditionCode = curItem.getConditionCode();
                if (isReviewRequired(conditionCode)) {
                    hasUnreviewed = true;
                    break;
                }
            }
        }
        return hasUnreviewed;
    }

    /**
     * A condition with no attributes always needs review, whatever its period says.
     */
    public boolean isReviewRequired(int conditionCode) {
        boolean neverReviewed = isConditionNeverReviewed(conditionCode);
        boolean isPeriodOver = false;
        ReviewPeriod period = getReviewPeriod(conditionCode);
        if (period != null) {
            isPeriodOver = period.isReviewRequiredNow();
        }
        return (neverReviewed || isPeriodOver);
    }

    /**
     * Returns the whole record, not the attribute. Because the sorted list is newest first, the
     * first visible record carrying the type is the current value at the cutoff.
     */
    private CMedicalHistory getLatestInstaceOfAttrValue(int type) {
        CMedicalHistory cmh = null;
        for (CMedicalHistory curHx : m_AllHistorySorted) {
            if (isViewingHistory() && isNewer(curHx, m_curViewDate, m_curViewTime)) {
                continue;
            }
            if (curHx.getAttributeCount() > 0 && curHx.getAttrOfType(type) != null) {
                cmh = curHx;
                break;
            }
        }
        return cmh;
    }

    /**
     * Sorts the given list in place with the tools comparator and takes the first entry of the
     * type. This yields the latest entry only if that comparator orders newest first.
     */
    private MedHistAttr getLatestInstaceOfAttribute(int type,
            LinkedList<MedHistAttr> list) {
        MedHistAttr latest = null;
        Collections.sort(list, MedHistTools.getMedHistAttrComparator(false));
        for (MedHistAttr curAttr : list) {
            if (curAttr.getAttrType() == type) {
                latest = curAttr;
                break;
            }
        }
        return latest;
    }

    /**
     * Returns 0 when no record holds attributes for the condition.
     */
    private int getLatestUpdateDate(int conditionCode) {
        int latestUpdateDate = 0;
        for (CMedicalHistory curHx : m_AllHistorySorted) {
            if (curHx.containAttributesForCondition(conditionCode)) {
                if (curHx.getUpdatedDate() > latestUpdateDate) {
                    latestUpdateDate = curHx.getUpdatedDate();
                }
            }
        }
        return latestUpdateDate;
    }

    /**
     * The head of the sorted list that passes the cutoff, or null when every record is newer or
     * none exist.
     */
    private CMedicalHistory getLatestCMedicalHistory() {
        CMedicalHistory cmh = null;
        for (CMedicalHistory curHx : m_AllHistorySorted) {
            if (isViewingHistory() && isNewer(curHx, m_curViewDate, m_curViewTime)) {
                continue;
            }
            cmh = curHx;
            break;
        }
        return cmh;
    }

    public CMedicalHistory getVitalSign(int type) {
        return getLatestInstaceOfAttrValue(type);

    }

    public String getDoctorContact() {
        // Type 6 holds the doctor contact; the result is an empty string when no visible record
        // has it.
        CMedicalHistory cmh = getLatestInstaceOfAttrValue(6);
        String attrValue = "";
        if (cmh != null) {
            MedHistAttr attr = cmh.getAttrOfType(6);
            if (attr != null) {
                attrValue = attr.getStringValue();
            }
        }
        return attrValue;
    }

    /**
     * Reads the pregnancy flag of the newest visible record, whatever attributes that record
     * carries.
     */
    public boolean isPregnant() {
        boolean isPregnant = false;
        CMedicalHistory cmh = getLatestCMedicalHistory();
        if (cmh != null) {
            MedicalHistory mh = cmh.getMedicalHistory();
            if (mh.getIsPregnant() > 0) {
                isPregnant = true;
            }
        }
        return isPregnant;
    }

    public String getDeliveryDate() {
        CMedicalHistory cmh = getLatestInstaceOfAttrValue(12);
        String attrValue = "";
        if (cmh != null) {
            MedHistAttr attr = cmh.getAttrOfType(12);
            if (attr != null) {
                attrValue = attr.getStringValue();
            }
        }
        // The stored type-12 string may itself be null, so this maps it to an empty string as
        // well.
        if (attrValue == null) {
            attrValue = "";
        }
        return attrValue;
    }

    /**
     * The newest type-11 attribute of the group decides the result; no attributes means false.
     */
    public boolean hasCondition(int conditionCode) {
        LinkedList<MedHistAttr> list = getAttrsForCondition(conditionCode);
        if (list == null || list.size() == 0) {
            return false;
        }
        boolean hasCondition = false;
        MedHistAttr conditionAttr = getLatestInstaceOfAttribute(
                11, list);
        if (conditionAttr != null) {
            hasCondition = MedHistTools.isConditionOn(conditionAttr);
        }
        return hasCondition;
    }

    public boolean isAlertCondition(int conditionCode) {
        LinkedList<MedHistAttr> list = getAttrsForCondition(conditionCode);
        if (list == null || list.size() == 0) {
            return false;
        }
        boolean isAlert = false;
        MedHistAttr conditionAttr = getLatestInstaceOfAttribute(
                11, list);
        if (conditionAttr != null) {
            isAlert = MedHistTools.isAlertOn(conditionAttr);
        }
        return isAlert;
    }

    /**
     * Returns true when the patient has no records, which is also the result in standalone mode.
     * Patient id 0 is queried when no patient is set. m_DrProxy must already be set by
     * connectViaProxy, otherwise the call throws and is handled like a failed query.
     */
    private boolean getPatientsMedicalHistoryFromDatabase() {
        if (m_Standalone == true) {
            createStandAloneData();
            return true;
        }
        int patientId = 0;
        if (m_Patient != null) {
            patientId = m_Patient.getPersonID();
        }
        MedicalHistory inserted = new MedicalHistory();
        inserted.setPatientID(patientId);
        try {
            m_AllHistory = m_DrProxy.selectCMedicalHistories(inserted);
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MedHistManager: " +
                    "getPatientsMedicalHistoryFromDatabase: exception while " +
                    "quering DB. ", e);
            m_AllHistory = null;
        }
        // A failed query leaves no list, and a null result is replaced with an empty list here.
        if (m_AllHistory == null) {
            m_AllHistory = new LinkedList<CMedicalHistory>();
        }
        m_AllHistorySorted = new LinkedList<CMedicalHistory>(m_AllHistory);
        Collections.sort(m_AllHistorySorted, MedHistTools.getCMedicalHistoryComparator());
        CMedicalHistory lastCHM = null;
        if (m_AllHistorySorted.size() > 0) {
            lastCHM = m_AllHistorySorted.getFirst();
        }
        // The sorted head is the newest record, so its timestamp becomes both the true maximum and
        // the current cutoff.
        updateTimestamps(lastCHM);
        replayCaches();
        return (m_AllHistory.size() > 0 ? false : true);
    }

    /**
     * A null record resets everything to zero. After an insert, the new record's timestamp becomes
     * the current cutoff.
     */
    private void updateTimestamps(CMedicalHistory lastCHM) {
        if (lastCHM == null) {
            m_trueMaxDate = 0;
            m_trueMaxTime = 0;
            m_curViewDate = 0;
            m_curViewTime = 0;
        } else {
            m_trueMaxDate = lastCHM.getUpdatedDate();
            m_trueMaxTime = lastCHM.getUpdatedTime();
            m_curViewDate = m_trueMaxDate;
            m_curViewTime = m_trueMaxTime;
        }
    }

    /**
     * Grouping keeps the order of the input list. Records with no attributes, and those past the
     * cutoff during a past view, are skipped.
     */
    private Hashtable<Integer, LinkedList<MedHistAttr>> createConditionCodeCategories(
            LinkedList<CMedicalHistory> list) {
        Hashtable<Integer, LinkedList<MedHistAttr>> hashtable = new
                Hashtable<Integer, LinkedList<MedHistAttr>>();
        for (CMedicalHistory curHx : list) {
            if (curHx.getAttributeCount() == 0) {
                continue;
            }
            if (isViewingHistory() && isNewer(curHx, m_curViewDate, m_curViewTime)) {
                continue;
            }
            for (MedHistAttr attr : curHx.getAttributes()) {
                int conditionCode = attr.getAttrGroup();
                LinkedList<MedHistAttr> tmp = hashtable.get(conditionCode);
                if (tmp == null) {
                    tmp = new LinkedList<MedHistAttr>();
                }
                tmp.add(attr);
                hashtable.put(conditionCode, tmp);
            }
        }
        return hashtable;
    }

    private LinkedList<MedHistAttr> getAttrsForCondition(int conditionCode) {
        return m_AttrsPerConditionCode.get(conditionCode);
    }

    private LinkedList<CMedicalHistory> getCMedicalHistoriesContainingAttrsOfType(
            int type) {
        LinkedList<CMedicalHistory> list = new LinkedList<CMedicalHistory>();
        for (CMedicalHistory curHx : m_AllHistory) {
            // The same cutoff rule as the other queries, so overstrike chains reflect the chosen
            // point in time.
            if (isViewingHistory() && isNewer(curHx, m_curViewDate, m_curViewTime)) {
                continue;
            }
            if (curHx.containAttributesOfType(type) == true) {
                list.add(curHx);
            }
        }
        return list;
    }

    private void createStandAloneData() {
        m_AllHistory = new LinkedList<CMedicalHistory>();
        m_AllHistorySorted = new LinkedList<CMedicalHistory>();
        m_AttrsPerConditionCode = new Hashtable<Integer, LinkedList<MedHistAttr>>();
        m_ReviewPeriodPerConditionCode = new Hashtable<Integer, ReviewPeriod>();
    }

    /**
     * Review periods depend on the attribute lists, so both are dropped together and rebuilt on
     * demand at the current cutoff.
     */
    private void replayCaches() {
        m_ReviewPeriodPerConditionCode = new Hashtable<Integer, ReviewPeriod>();
        m_AttrsPerConditionCode = createConditionCodeCategories(m_AllHistory);
    }

    /**
     * Compares the date first and uses the time only on the same date. For example, against (5,
     * 800), (5, 900) is newer, (5, 800) is not, and (6, 0) is newer.
     */
    private boolean isNewer(CMedicalHistory history, int date, int time) {
        boolean isNewer = false;
        if (history.getUpdatedDate() > date || (history.getUpdatedDate() == date && history.getUpdatedTime() > time)) {
            isNewer = true;
        }
        return isNewer;
    }

    /**
     * Builds an HTML table row of the entry's date, time, and updater name. If anything throws,
     * the error is logged and null is returned.
     */
    public String createAttribToolTip(CMedicalHistory curHx) {
        String s = null;
        try {
            int date = curHx.getUpdatedDate();
            int time = curHx.getUpdatedTime();

            getDentalNotesMgr();
            String name = DentalNotesMgr.getName(curHx.getUpdatedBy());

            s = "<html>" + "<body><table>" + "<tr>" + "<th>" +
                    "<div style=\"text-align:left\">" + "Entered" + "</div>" + "<td>" + RxTimeTools.formatDate(date) + "<td>" +
                    RxTimeTools.formatTime(time) + "<td>" + name + "</tr>" + "</table>" + "</html>";
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("MedHistManager: createAttribToolTip: ", e);
        }
        return s;
    }

    /**
     * Each edit becomes its own one-attribute record, built with the current pregnancy flag, and
     * is saved immediately.
     */
    public void updateSimpleAttributeValue(int type, String newValue) {
        MedHistAttr attr = MedHistTools.newAttribute(type);
        attr.setStringValue(newValue);
        CMedicalHistory cmh = MedHistTools.newCMedicalHistory(attr, isPregnant());
        addToSaveQueue(cmh);
    }

    /**
     * Neither flag set still saves a type-11 attribute without the statuses applied: status 4 when
     * the condition is present and status 2 when it is an alert. The newest such attribute is what
     * hasCondition and isAlertCondition read.
     */
    public void updateConditionState(int conditionCode, boolean hasCondition, boolean isAlert) {
        MedHistAttr attr = MedHistTools.newAttribute(11, conditionCode);
        if (hasCondition) {
            MedHistTools.updateAttrStatus(attr, 4);
        }
        if (isAlert) {
            MedHistTools.updateAttrStatus(attr, 2);
        }
        CMedicalHistory cmh = MedHistTools.newCMedicalHistory(attr, isPregnant
                ());
        addToSaveQueue(cmh);
    }

    public void updatePregnantState(boolean isPregnantStatus, String deliveryDateComment) {
        MedHistAttr attr = MedHistTools.newAttribute(12);
        attr.setStringValue(deliveryDateComment);
        // The caller's flag is passed here instead of isPregnant(), so this record sets the state
        // that isPregnant later reads.
        CMedicalHistory cmh = MedHistTools.newCMedicalHistory(attr, isPregnantStatus);
        addToSaveQueue(cmh);
    }

    /**
     * Saves at most one type-13 attribute, chosen by the first change found. A change in override
     * wins over a change in review-always, which wins over a new positive day count. For example,
     * turning override on without review-always and with 30 days gives status 32 and value 30. If
     * nothing changed, nothing is saved.
     */
    public void updateReviewPeriod(ReviewPeriod period, boolean isOverridden, boolean reviewAlways,
            int overridePeriodInDays) {
        LinkedList<MedHistAttr> list = new LinkedList<MedHistAttr>();
        int conditionCode = period.getConditionCode();
        boolean wasOverridden = period.getIsOverridden();
        boolean wasReviewAlways = period.getReviewAlways();
        int oldOverridePeriod = period.getOverridePeriodInDays();
        if (wasOverridden != isOverridden) {
            MedHistAttr attr = MedHistTools.newAttribute(13, conditionCode);
            if (isOverridden) {
                if (reviewAlways) {
                    MedHistTools.updateAttrStatus(attr, 8);
                } else {
                    MedHistTools.updateAttrStatus(attr, 32);
                    attr.setIntValue(overridePeriodInDays);
                }
            } else {
                MedHistTools.updateAttrStatus(attr, 1);
            }
            list.add(attr);
        } else if (wasReviewAlways != reviewAlways) {
            MedHistAttr attr = MedHistTools.newAttribute(13, conditionCode);
            if (reviewAlways) {
                MedHistTools.updateAttrStatus(attr, 8);
            } else {
                MedHistTools.updateAttrStatus(attr, 32);
                attr.setIntValue(overridePeriodInDays);
            }
            list.add(attr);
        } else if (overridePeriodInDays != oldOverridePeriod && overridePeriodInDays > 0) {
            MedHistAttr attr = MedHistTools.newAttribute(13, conditionCode);
            attr.setIntValue(overridePeriodInDays);
            list.add(attr);
        }
        if (list.size() > 0) {
            CMedicalHistory cmh = MedHistTools.newCMedicalHistory(list, isPregnant());
            addToSaveQueue(cmh);
        }
    }

    /**
     * Does nothing without a user. Each saved record gets a type-14 approval in which the integer
     * holds the approver's id, the double holds personId, and the reference and group fields hold
     * the current date and time. Records with a negative id are logged and skipped. The panel is
     * told once, only if at least one insert succeeded.
     */
    public void approve(LinkedList<CMedicalHistory> cmhList, CUser user, int personId, String commentAttr) {
        if (user == null) {
            return;
        }
        boolean approvalInserted = false;
        for (CMedicalHistory curCMH : cmhList) {
            if (curCMH.getMhId() < 0) {
                RxLogWriter.writeLogMsg("MedHistManager: approve: Internal error: trying to approve unsaved MedicalHistory!");
                continue;
            }
            MedHistAttr approvedAttr = MedHistTools.newAttribute(14);
            approvedAttr.setMhID(curCMH.getMhId());
            approvedAttr.setIntValue(user.getPersonID());
            approvedAttr.setDoubleValue(personId);
            approvedAttr.setStringValue(commentAttr);
            approvedAttr.setAttrReference(RxTimeTools.getDateInt());
            approvedAttr.setAttrGroup(RxTimeTools.getTimeInt());
            if (insertApprovalAttr(curCMH, approvedAttr)) {
                approvalInserted = true;
            }
        }
        if (approvalInserted) {
            m_updateListener.approvalsUpdated();
        }
    }

    public void addToSaveQueue(CMedicalHistory cmh) {
        // Edits are ignored while a past view is shown.
        if (isViewingHistory()) {
            return;
        }
        MedicalHistory mh = cmh.getMedicalHistory();
        int personId = 0;
        if (m_CUser != null) {
            personId = m_CUser.getPersonID();
        }
        // The updater and patient ids default to 0 when no user or patient is set.
        mh.setUpdatedBy(personId);
        int patientId = 0;
        if (m_Patient != null) {
            patientId = m_Patient.getPersonID();
        }
        mh.setPatientID(patientId);
        m_saveQueue.add(cmh);
        commitSave();
    }

    /**
     * Each record is removed before its insert, so a failed insert is dropped, not retried.
     * Inserted records carrying condition-item attributes refresh alerts when they include type 11
     * and then notify the item view. All other inserted records notify the general view.
     */
    public void commitSave() {
        CMedicalHistory cmh;
        for (ListIterator<CMedicalHistory> l = m_saveQueue.listIterator(); l.hasNext();) {
            cmh = l.next();
            l.remove();
            if (insertCMedicalHistory(cmh)) {
                if (cmh.containConditionItemAttributes()) {
                    if (cmh.containAttributesOfType(11)) {
                        updateAlerts();
                    }
                    m_updateListener.itemDataChanged();
                } else {
                    m_updateListener.generalDataChanged();
                }
            }
        }
        m_saveQueue = new LinkedList<CMedicalHistory>();
    }

    private boolean insertApprovalAttr(CMedicalHistory curCMH,
            MedHistAttr attr) {
        boolean success = false;
        MedHistAttr inserted;
        try {
            attr.setMhID(curCMH.getMhId());
            // On success, the returned attribute is attached to the record in memory only; the
            // per-condition cache is not touched.
            inserted = m_DrProxy.insertMedicalHistoryAttr(curCMH.getMedicalHistory(), attr);
            if (inserted != null) {
                curCMH.addAttribute(inserted);
                success = true;
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg(
                    "MedHistManager: insertApprovalAttr: ", e);
        }
        return success;
    }

    private boolean insertCMedicalHistory(CMedicalHistory toInsert) {
        boolean success = false;
        CMedicalHistory inserted;
        try {
            // The returned record, not the one passed in, is merged into the lists. An exception
            // thrown during that merge is logged and reported as a failed insert.
            inserted = m_DrProxy.insertCMedicalHistory(toInsert);
            if (inserted != null) {
                updateDataLists(inserted);
                success = true;
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg(
                    "MedHistManager: insertCMedicalHistory: ", e);
        }
        return success;
    }

    /**
     * Keeps the caches in step without a full reload. The record goes to the end of the load-order
     * list and to the head of the sorted list, becomes the new current timestamp, and adds its
     * attributes to their groups. Cached review periods are dropped for every condition it
     * touches.
     */
    private void updateDataLists(CMedicalHistory newCMH) throws Exception {
        m_AllHistory.addLast(newCMH);
        m_AllHistorySorted.addFirst(newCMH);
        updateTimestamps(newCMH);
        if (newCMH.getAttributeCount() > 0) {
            for (MedHistAttr attr : newCMH.getAttributes()) {
                int conditionCode = attr.getAttrGroup();
                LinkedList<MedHistAttr> tmp = m_AttrsPerConditionCode
                        .get(conditionCode);
                if (tmp == null) {
                    tmp = new LinkedList<MedHistAttr>();
                }
                tmp.add(attr);
                m_AttrsPerConditionCode.put(conditionCode, tmp);
            }
        }
        if (newCMH.containConditionItemAttributes()) {
            for (MedicalHistoryItem curItem : MedicalHistoryCategory.getItems()) {
                if (curItem == null) {
                    continue;
                }
                int conditionCode = curItem.getConditionCode();
                if (newCMH.containAttributesForCondition(conditionCode)) {
                    m_ReviewPeriodPerConditionCode.remove(Integer.valueOf(conditionCode));
                }
            }
        }
    }

    /**
     * Pairs an attribute with the record that holds it, so that chain building can read that
     * record's timestamp, updater, and approval.
     */
    private class AttrWrapper {

        CMedicalHistory m_cmh;
        MedHistAttr m_attr;

        AttrWrapper(MedHistAttr attr, CMedicalHistory cmh) {
            m_attr = attr;
            m_cmh = cmh;
        }
    }
}
