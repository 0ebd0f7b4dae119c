/*
 * Holds one patient's medical history for the dental record screen. A load fetches every stored
 * snapshot and its attributes through the proxy, folds the type 11 attributes up to a chosen
 * date/time point into one MedItem per condition code, fills any missing catalogue conditions and
 * works out which conditions need review. Edits collect in a pending attribute list under key 0 of
 * m_MedHistAttrs. The first edit after a load opens a new in-memory snapshot stamped with the
 * current time. saveChanges sends that snapshot and the pending list, then reloads. setPatient
 * resets the view point and reloads, and revertToChanges rebuilds the items for an older point
 * from the cached data without fetching again; alert listeners are refreshed from the items
 * flagged as alerts each time data-changed is fired.
 */
package sytavio.medicalhistory;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.MedHistAttr;
import evronia.typesg.MedHistoryEntry;
import evronia.typesg.MedicalHistory;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class MedicalHistoryMgr implements IPatientChangeListener {
    public static final int HAS_CONDITION = 1;
    public static final int DOESNT_HAVE_CONDITION = 0;

    /**
     * Every snapshot of the current patient as the proxy returned it, plus any in-memory snapshot
     * added for a new patient or by addMedHistAttr. The list is replaced on every load.
     */
    protected LinkedList<MedicalHistory> m_AllHistory = new LinkedList();

    /**
     * While true, addMedHistAttr and rmvMedHistAttr do not fire events. It is set around bulk
     * fills, and the load's catch resets it so an exception does not leave events silenced.
     */
    private boolean m_DontFire = false;

    private LinkedList<AlertConditionListener> m_AlertListeners = new LinkedList();

    private DentalRecord m_DR;
    private CUser m_CUser;
    /**
     * The snapshot the screen shows and saveChanges sends: the newest snapshot not after the
     * viewed point, or the pending in-memory snapshot once an edit has opened one.
     */
    private MedicalHistory m_MedicalHistory;
    /**
     * Attribute lists keyed by snapshot id. Key 0 holds the pending attributes of this session,
     * and it also receives the placeholder type 11 attributes made for catalogue conditions that
     * have no item.
     */
    private Hashtable<Integer, LinkedList<MedHistAttr>> m_MedHistAttrs;
    /**
     * Attributes that were sent in earlier saves. It is kept across reloads so applyReviewRule can
     * stop forcing review on "review always" conditions that were just saved. It is only added
     * to, and is cleared when a patient is set.
     */
    private LinkedList<MedHistAttr> m_LastUpdate = null;
    /**
     * One MedItem per condition code, rebuilt from scratch on each load and on each
     * revertToChanges.
     */
    private Hashtable<Integer, MedItem> m_MedItems;
    /**
     * Review flag per condition code, written by applyReviewRule and clearReviewRequired. It is
     * never cleared, but each load rewrites the entry of every catalogue condition whose item has
     * a code other than 0.
     */
    private Hashtable<Integer, Boolean> m_ReviewRequired = new Hashtable();

    /**
     * Chief concerns, kept in step with the treatment plan panel whenever the record has one.
     */
    private LinkedList<String> m_ChiefConcerns = new LinkedList();

    private IDentalRecordProxy m_Proxy;
    protected CPatient m_Patient;
    /**
     * Set by a load: true when the database held no snapshot for the patient, false otherwise.
     */
    private boolean m_NewPatient;

    protected MedicalHistoryPanel m_HistoryPanel;
    private MedHistUpdateListener m_updateListener;

    /**
     * Viewed point. Snapshots dated after it are ignored when items are built. A value of 0 tells
     * the next load to move the point to the newest stored snapshot.
     */
    protected int m_MaxDate;
    protected int m_MaxTime;
    /**
     * Timestamp of the newest snapshot. revertToChanges compares the viewed point against it to
     * decide whether an older state is on view.
     */
    protected int m_TrueMaxDate;
    protected int m_TrueMaxTime;
    protected boolean m_ViewingHistory;
    /**
     * True once an in-memory snapshot exists for unsaved edits, so that addMedHistAttr opens at
     * most one per session.
     */
    protected boolean m_PendingUpdates;

    protected IResourceProxy m_RProxy;

    /**
     * In standalone mode nothing is fetched: the patient id is 0, the history starts empty and
     * isPatientFemale answers true.
     */
    protected boolean m_Standalone;

    public DentalRecord getDR() {
        return this.m_DR;
    }

    /**
     * The concern is kept here even when the record has no treatment plan panel to forward it to.
     */
    public void addChiefConcern(String newText) {
        this.m_ChiefConcerns.add(newText);

        if (this.m_DR.getTreatmentPlanPanel2() != null) {
            this.m_DR.getTreatmentPlanPanel2().addChiefConcern(newText);
        }
    }

    public LinkedList<String> getChiefConcerns() {
        return this.m_ChiefConcerns;
    }

    public void clearChiefConcerns() {
        this.m_ChiefConcerns.clear();

        if (this.m_DR.getTreatmentPlanPanel2() != null) {
            this.m_DR.getTreatmentPlanPanel2().clearChiefConcerns();
        }
    }

    /**
     * Returns null before the first load or for an id that has no cached list, so callers must
     * check the result.
     */
    public LinkedList<MedHistAttr> getMedHistAttributes(int mhId) {
        LinkedList ll = null;
        if (this.m_MedHistAttrs != null) {
            ll = this.m_MedHistAttrs.get(Integer.valueOf(mhId));
        }
        return ll;
    }

    /**
     * Matches the argument against each attribute's group, not its type. Only snapshots at or
     * before the viewed point are searched, and the result is an empty list when there is no
     * history.
     */
    public LinkedList<MedHistAttr> getMedHistAttributesFromAllHistory(int attrType) {
        LinkedList ll = new LinkedList();

        if (this.m_AllHistory == null) {
            return ll;
        }

        Iterator iter = this.m_AllHistory.iterator();
        while (iter.hasNext()) {
            MedicalHistory mh = (MedicalHistory) iter.next();
            if (!isNewer(mh, this.m_MaxDate, this.m_MaxTime)) {

                LinkedList attrList = getMedHistAttributes(mh.getMhID());

                Iterator attrIter = attrList.iterator();
                while (attrIter.hasNext()) {
                    MedHistAttr attr = (MedHistAttr) attrIter.next();
                    if (attr.getAttrGroup() == attrType) {
                        ll.add(attr);
                    }
                }
            }
        }
        return ll;
    }

    /**
     * Apart from standalone mode or a missing patient, the answer is true only when the gender
     * string is exactly "F"; a null gender gives false.
     */
    public boolean isPatientFemale() {
        if ((this.m_Standalone) || (this.m_Patient == null)) {
            return true;
        }

        String sex = this.m_Patient.getPerson().getGender();
        if (sex != null) {
            return sex.equals("F");
        }

        return false;
    }

    public void addAlertListener(AlertConditionListener acl) {
        this.m_AlertListeners.add(acl);
    }

    public void removeAlertListener(AlertConditionListener acl) {
        this.m_AlertListeners.remove(acl);
    }

    /**
     * Each listener is cleared first and then given the full title of every item flagged as an
     * alert whose code is in the catalogue. The titles come in Hashtable iteration order, which is
     * not sorted.
     */
    private void updateAlerts() {
        Iterator iter = this.m_AlertListeners.iterator();
        while (iter.hasNext()) {
            AlertConditionListener acl = (AlertConditionListener) iter.next();
            acl.clearAlertsM();

            Iterator iter2 = this.m_MedItems.values().iterator();
            while (iter2.hasNext()) {
                MedItem mi = (MedItem) iter2.next();
                if (mi.isAlert()) {
                    MedicalHistoryItem item = MedicalHistoryCategory.getMedicalHistoryItem(mi.getConditionCode());
                    if (item != null) {
                        acl.addAlertM(item.getFullTitle());
                    }
                }
            }
        }
    }

    /**
     * Same rebuild as updateAlerts, but for one listener, for example one that has just
     * registered. It needs a finished load, because m_MedItems is null before the first one.
     */
    public void replayAlerts(AlertConditionListener acl) {
        acl.clearAlertsM();

        Iterator iter2 = this.m_MedItems.values().iterator();
        while (iter2.hasNext()) {
            MedItem mi = (MedItem) iter2.next();
            if (mi.isAlert()) {
                MedicalHistoryItem item = MedicalHistoryCategory.getMedicalHistoryItem(mi.getConditionCode());
                if (item != null) {
                    acl.addAlertM(item.getFullTitle());
                }
            }
        }
    }

    /**
     * Registers with the record for patient changes. With the viewed point at 0, the first load
     * moves the view to the newest snapshot.
     */
    public MedicalHistoryMgr(boolean standalone, DentalRecord dr, int flags) {
        this.m_DR = dr;
        this.m_DR.addPatientChangeListener(this);

        this.m_Standalone = standalone;
        this.m_MaxDate = 0;
        this.m_MaxTime = 0;

        this.m_ViewingHistory = false;
        this.m_PendingUpdates = false;
    }

    /**
     * The panel is also the update listener. This must be called before setPatient is given a
     * patient, because setPatient notifies the listener, and before setupMedicalConditions.
     */
    public JPanel createMedicalHistoryPanel(EnableListener observer) {
        this.m_HistoryPanel = new MedicalHistoryPanel(this, observer);

        this.m_updateListener = this.m_HistoryPanel;

        return this.m_HistoryPanel;
    }

    /**
     * Standalone mode loads at once here, because no setPatient call will come to start a load.
     */
    public void setupMedicalConditions(LinkedList diseaseList) {
        this.m_HistoryPanel.setUpMedicalHistoryContent(diseaseList);

        if (this.m_Standalone)
            getPatientsMedicalHistoryFromDatabase();
    }

    public void connectViaProxy(IDentalRecordProxy proxy, IResourceProxy resourceproxy) {
        this.m_Proxy = proxy;
        this.m_RProxy = resourceproxy;
    }

    public MedicalHistory getMedicalHistory() {
        return this.m_MedicalHistory;
    }

    public LinkedList<MedicalHistory> getAllHistory() {
        return this.m_AllHistory;
    }

    /**
     * Prints one line per entry to standard output, between a heading and an end marker.
     */
    private void dump(String title, Iterator iter) {
        System.out.println("MEDICAL HISTORY DB DUMP for " + title);

        while (iter.hasNext()) {
            MedHistoryEntry entry = (MedHistoryEntry) iter.next();
            System.out.print(" time " + entry.getUpdatedTime());
            System.out.print(" conditionID " + entry.getConditionCode());
            System.out.print(" conditionStatus " + entry.getConditionStatus());
            System.out.print(" isAlert " + entry.getIsAlert());
            System.out.print(" dirty " + entry.isDirty());
            System.out.println();
        }
        System.out.println("*END*");
    }

    /**
     * Load sequence: fetch the snapshots, set the viewed point if it is 0, cache each snapshot's
     * attributes, fold the type 11 attributes into items, fill in missing catalogue conditions,
     * apply the review rule to each item, then fire a data change.
     */
    private void getPatientsMedicalHistoryFromDatabase() {
        try {
            int patientID = 0;
            if (!this.m_Standalone) {
                patientID = this.m_Patient.getPersonID();
            }

            MedicalHistory mhToGet = new MedicalHistory();

            mhToGet.setPatientID(patientID);

            if (this.m_Standalone) {
                this.m_AllHistory = new LinkedList();
            } else {
                this.m_AllHistory = this.m_Proxy.selectMedicalHistory(mhToGet);
            }

            this.m_NewPatient = false;

            // The view moves only when m_MaxDate is 0, that is after setPatient or a save, so a
            // reload from cancelChanges keeps the current point. Example: stored snapshots at
            // (date 5, time 900) and (date 10, time 800) give the point (10, 800), because the
            // date is compared before the time.
            if ((this.m_MaxDate == 0) && (this.m_AllHistory.size() > 0)) {
                MedicalHistory tmpmh = this.m_AllHistory.getFirst();
                this.m_MaxDate = tmpmh.getUpdatedDate();
                this.m_MaxTime = tmpmh.getUpdatedTime();

                Iterator mhIter = this.m_AllHistory.iterator();
                while (mhIter.hasNext()) {
                    tmpmh = (MedicalHistory) mhIter.next();

                    if (isNewer(tmpmh, this.m_MaxDate, this.m_MaxTime)) {
                        this.m_MaxDate = tmpmh.getUpdatedDate();
                        this.m_MaxTime = tmpmh.getUpdatedTime();
                    }
                }

                this.m_TrueMaxDate = this.m_MaxDate;
                this.m_TrueMaxTime = this.m_MaxTime;

            }

            this.m_MedItems = new Hashtable();

            this.m_MedHistAttrs = new Hashtable();

            // The pending list starts empty on every load, so any edits that were not saved are
            // dropped here.
            LinkedList nullList = new LinkedList();
            this.m_MedHistAttrs.put(Integer.valueOf(0), nullList);

            if (this.m_AllHistory.size() > 0) {
                // Cleared so that selectNewer picks the current snapshot again from this load's
                // list alone.
                this.m_MedicalHistory = null;

                Iterator mhIter = this.m_AllHistory.iterator();
                while (mhIter.hasNext()) {
                    MedicalHistory mh = (MedicalHistory) mhIter.next();

                    int mhID = mh.getMhID();

                    // A failed fetch throws and sends the whole load to the catch block, leaving
                    // the state as far as it had been rebuilt.
                    LinkedList attrLL = getMedHistAttrs(mhID);

                    this.m_MedHistAttrs.put(Integer.valueOf(mhID), attrLL);
                }

                mhIter = this.m_AllHistory.iterator();
                while (mhIter.hasNext()) {
                    MedicalHistory mh = (MedicalHistory) mhIter.next();

                    // When an older point is on view, snapshots after it add neither items nor a
                    // current snapshot.
                    if (this.m_ViewingHistory && isNewer(mh, this.m_MaxDate, this.m_MaxTime)) {
                        continue;
                    }

                    LinkedList<MedHistAttr> attrList = this.m_MedHistAttrs.get(Integer.valueOf(mh.getMhID()));

                    if (attrList != null) {
                        Iterator attrIter = attrList.iterator();
                        while (attrIter.hasNext()) {
                            MedHistAttr attr = (MedHistAttr) attrIter.next();

                            // Only type 11 attributes produce items. The other types are cached
                            // but ignored here.
                            if (attr.getAttrType() == 11) {
                                boolean updated = true;

                                // If an item already exists for this condition and is strictly
                                // newer than this snapshot, it is kept. At an equal timestamp the
                                // later snapshot in list order replaces it.
                                MedItem medItem = this.m_MedItems.get(Integer.valueOf(attr.getAttrGroup()));
                                if (medItem != null) {
                                    if ((medItem.getUpdatedDate() > mh.getUpdatedDate()) || ((medItem.getUpdatedDate() == mh.getUpdatedDate()) && (medItem.getUpdatedTime() > mh.getUpdatedTime()))) {
                                        updated = false;
                                    }

                                }

                                // Status bit 4 marks an alert and bit 2 marks the condition as
                                // present. For example, status 6 sets both flags and status 2 sets
                                // only the condition.
                                boolean isAlert = (attr.getAttrStatus() & 0x4) == 4;

                                boolean hasCondition = (attr.getAttrStatus() & 0x2) == 2;

                                // Default review period taken from the catalogue entry, or 0 when
                                // the condition is not in the catalogue.
                                int reviewPeriod = 0;
                                if (MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()) != null) {
                                    reviewPeriod = MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()).getReviewPeriod();
                                }

                                boolean reviewAlways = false;
                                boolean hasNewAttr = false;

                                if (updated) {
                                    int reviewAttrCount = 0;

                                    // Every type 13 attribute of this condition in snapshots up to
                                    // the viewed point is counted. Each one overwrites the period
                                    // with its int value and sets hasNewAttr, and any one with
                                    // status 8 sets reviewAlways.
                                    Iterator mhIter2 = this.m_AllHistory.iterator();
                                    while (mhIter2.hasNext()) {
                                        MedicalHistory tmpmh = (MedicalHistory) mhIter2.next();
                                        if (((tmpmh.getUpdatedDate() < this.m_MaxDate) || ((tmpmh.getUpdatedDate() == this.m_MaxDate) && (tmpmh.getUpdatedTime() <= this.m_MaxTime)))) {
                                            LinkedList detailList = this.m_MedHistAttrs.get(Integer.valueOf(tmpmh.getMhID()));
                                            if (detailList != null) {
                                                Iterator detailIter = detailList.iterator();
                                                while (detailIter.hasNext()) {
                                                    MedHistAttr attr2 = (MedHistAttr) detailIter.next();

                                                    if ((attr2.getAttrType() == 13) && (attr2.getAttrGroup() == attr.getAttrGroup())) {
                                                        reviewAttrCount++;
                                                        reviewPeriod = attr2.getIntValue();

                                                        hasNewAttr = true;

                                                        if (attr2.getAttrStatus() == 8) {
                                                            reviewAlways = true;
                                                        }

                                                    }

                                                }

                                            }

                                        }

                                    }

                                    // An even count cancels out. For example, one type 13
                                    // attribute gives its own value, two return to the catalogue
                                    // default with both flags cleared, and three give the last
                                    // value seen. With an odd count reviewAlways stays set if any
                                    // of them had status 8.
                                    if ((reviewAttrCount > 0) && (reviewAttrCount % 2 == 0)) {
                                        if (MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()) != null)
                                            reviewPeriod = MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()).getReviewPeriod();
                                        else {
                                            reviewPeriod = 0;
                                        }
                                        reviewAlways = false;
                                        hasNewAttr = false;
                                    }

                                    // Items built from stored snapshots get the snapshot's
                                    // timestamp and no attribute, unlike the placeholder items
                                    // below.
                                    MedItem tmpItem = new MedItem(this, attr.getAttrGroup(), isAlert, hasCondition, mh.getUpdatedDate(), mh.getUpdatedTime(), null, reviewPeriod, reviewAlways, hasNewAttr);

                                    this.m_MedItems.put(Integer.valueOf(attr.getAttrGroup()), tmpItem);

                                }

                            }

                        }

                    }

                    // After the loop, m_MedicalHistory is the newest snapshot not after the viewed point.
                    this.m_MedicalHistory = selectNewer(mh, this.m_MedicalHistory);
                }

            } else {
                // When no history is stored, a blank snapshot stamped now becomes both the current
                // and the newest snapshot. It is marked pending, so later edits attach to it
                // without opening another.
                System.out.println("no medical history in database, adding blank new entry");
                this.m_NewPatient = true;

                MedicalHistory mh = new MedicalHistory();
                mh.setIsPregnant(0);
                mh.setDelivery(0);

                if (this.m_Patient != null) {
                    mh.setPatientID(this.m_Patient.getPersonID());
                }
                mh.setUpdatedDate(RxTimeTools.getDateInt());
                mh.setUpdatedTime(RxTimeTools.getTimeInt());

                this.m_MaxDate = mh.getUpdatedDate();
                this.m_MaxTime = mh.getUpdatedTime();
                this.m_TrueMaxDate = this.m_MaxDate;
                this.m_TrueMaxTime = this.m_MaxTime;

                this.m_AllHistory.add(mh);
                this.m_MedicalHistory = mh;
                this.m_PendingUpdates = true;
                mh.setClean();
            }

            // Every catalogue condition that has no item gets an empty type 11 attribute and a "no
            // condition" item, so the panel has an item for each condition. Events are held back
            // during this. Unless an older point is on view, addMedHistAttr may add a new pending
            // snapshot the first time it runs here.
            this.m_DontFire = true;
            Iterator iterMH = MedicalHistoryCategory.getItems().iterator();
            while (iterMH.hasNext()) {
                MedicalHistoryItem mhi = (MedicalHistoryItem) iterMH.next();

                int conditionID = mhi.getConditionCode();

                if (!this.m_MedItems.containsKey(Integer.valueOf(conditionID))) {
                    MedHistAttr attr = new MedHistAttr();
                    attr.setAttrGroup(conditionID);
                    attr.setAttrType(11);
                    attr.setClean();
                    if (this.m_ViewingHistory) {
                        this.m_MedHistAttrs.get(Integer.valueOf(0)).add(attr);
                    } else {
                        addMedHistAttr(attr);
                    }

                    // Placeholder items show the condition as absent and not an alert. They are
                    // stamped with the viewed point, carry their own placeholder attribute and
                    // take the catalogue review period.
                    MedItem item = new MedItem(this, conditionID, false, false, this.m_MaxDate, this.m_MaxTime, attr, mhi.getReviewPeriod(), false, false);

                    this.m_MedItems.put(Integer.valueOf(conditionID), item);
                }

            }

            // Events are turned back on before the review rules run, so that any listener calls
            // made by applyReviewRule go through.
            this.m_DontFire = false;
            Iterator iterItems = this.m_MedItems.values().iterator();
            while (iterItems.hasNext()) {
                MedItem item = (MedItem) iterItems.next();

                if (item.getConditionCode() == 0) {
                    continue;
                }

                Iterator iterMH2 = MedicalHistoryCategory.getItems().iterator();
                while (iterMH2.hasNext()) {
                    MedicalHistoryItem mhi = (MedicalHistoryItem) iterMH2.next();

                    int conditionID = mhi.getConditionCode();

                    if ((item.getConditionCode() != conditionID) || (!mhi.isChiefConcern())) {
                        continue;
                    }
                }

                // Items with condition code 0 skip the review rule, so no review flag is written
                // for them.
                applyReviewRule(item);
            }

            // Fires a data change, which rebuilds the alert lists of all listeners from the new
            // items.
            fireDataChanged();
        } catch (Exception sqle) {
            sqle.printStackTrace();
            RxLogWriter.writeLogMsg("MedicalHistoryMgr: getPatientsMedicalHistoryFromDatabase(): ", sqle);
            // Resets the flag in case the exception was thrown while placeholder items were being
            // filled in.
            this.m_DontFire = false;
        }
    }

    /**
     * Strictly later only: the date is compared first, then the time. For example, (10, 800)
     * against the point (10, 800) is not newer, while (10, 801) is.
     */
    private boolean isNewer(MedicalHistory mh, int maxDate, int maxTime) {
        boolean bRet = false;

        if ((mh.getUpdatedDate() > maxDate) || ((mh.getUpdatedDate() == maxDate) && (mh.getUpdatedTime() > maxTime))) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Attributes of known condition types (7–11, 13 and 1000 or above) are kept only when their
     * group is a catalogue condition. Attributes of any other type are always kept. A failed fetch
     * is logged and thrown on, so the load fails instead of taking the snapshot's conditions as
     * absent.
     */
    private LinkedList<MedHistAttr> getMedHistAttrs(int mhID) throws Exception {
        LinkedList attrList = new LinkedList();

        try {
            MedHistAttr attrToGet = new MedHistAttr();
            attrToGet.setMhID(mhID);

            attrList = this.m_Proxy.selectMedHistAttribs(attrToGet);
            // A null result from the proxy is treated as a snapshot with no attributes.
            if (attrList == null) {
                attrList = new LinkedList();
            } else {
                LinkedList tmpList = new LinkedList();

                Iterator iter = attrList.iterator();
                while (iter.hasNext()) {
                    MedHistAttr attr = (MedHistAttr) iter.next();

                    if ((attr.getAttrType() == 11) || (attr.getAttrType() == 9) || (attr.getAttrType() == 10)
                            || (attr.getAttrType() == 8) || (attr.getAttrType() == 7) || (attr.getAttrType() == 13) || (attr.getAttrType() >= 1000)) {
                        if (MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()) != null) {
                            tmpList.add(attr);
                        }
                    } else {
                        tmpList.add(attr);
                    }
                }
                attrList = tmpList;
            }
        } catch (Exception sqle) {
            RxLogWriter.writeLogMsg("MedicalHistoryMgr: getMedHistAttrs: could not read attributes for MedicalHistoryId= " + mhID, sqle);
            throw sqle;
        }

        return attrList;
    }

    /**
     * Sets the snapshot's mhID on the attribute before inserting it. The attribute the server
     * returns is the one cached, not the argument. Errors are printed and thrown on, and the cache
     * is left unchanged.
     */
    public void insertAttr(MedicalHistory mh, MedHistAttr attr) throws Exception {
        try {
            attr.setMhID(mh.getMhID());

            MedHistAttr addedAttr = this.m_Proxy.insertMedicalHistoryAttr(mh, attr);

            LinkedList attrList = this.m_MedHistAttrs.get(Integer.valueOf(mh.getMhID()));
            if (attrList == null) {
                attrList = new LinkedList();
            }
            attrList.add(addedAttr);
            this.m_MedHistAttrs.put(Integer.valueOf(mh.getMhID()), attrList);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves m_MedicalHistory with the key 0 attributes as a new record. Date, time and mhID are
     * zeroed first, presumably so the server assigns them. Setting m_MaxDate to 0 before reloading
     * makes the reload move the view to the newly saved snapshot. A failed save is thrown on.
     */
    private void updatePatientsMedicalHistoryToDatabase() throws Exception {
        try {
            // Requires a patient. The user id is 0 when no user has been set.
            int patID = this.m_Patient.getPersonID();

            int userID = 0;
            if (this.m_CUser != null) {
                userID = this.m_CUser.getUser().getPersonID();
            }

            this.m_MedicalHistory.setPatientID(patID);
            this.m_MedicalHistory.setUpdatedDate(0);
            this.m_MedicalHistory.setUpdatedTime(0);
            this.m_MedicalHistory.setMhID(0);
            this.m_MedicalHistory.setUpdatedBy(userID);

            this.m_Proxy.insertMedicalHistory(this.m_MedicalHistory, this.m_MedHistAttrs.get(Integer.valueOf(0)));
            if (this.m_LastUpdate == null) {
                this.m_LastUpdate = new LinkedList();
            }
            this.m_LastUpdate.addAll(this.m_MedHistAttrs.get(Integer.valueOf(0)));
            // Clearing the flag before the reload means a placeholder attribute added during the
            // reload opens a fresh pending snapshot instead of reusing the one just saved.
            this.m_PendingUpdates = false;

            this.m_MaxDate = 0;

            getPatientsMedicalHistoryFromDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void setUser(CUser user) {
        this.m_CUser = user;
    }

    /**
     * A null patient only drops the pending flag and keeps the previous data. A real patient
     * resets the view to the newest snapshot, forgets earlier saves, reloads and tells the panel
     * whether the patient is new.
     */
    @Override
    public void setPatient(CPatient patient) {
        this.m_Patient = patient;

        this.m_PendingUpdates = false;

        if (this.m_Patient != null) {
            this.m_MaxDate = 0;
            this.m_MaxTime = 0;
            this.m_ViewingHistory = false;
            this.m_LastUpdate = null;
            getPatientsMedicalHistoryFromDatabase();
            this.m_updateListener.patientChanged(this.m_NewPatient);
        }
    }

    /**
     * True when the current snapshot or any pending key 0 attribute reports itself dirty. With no
     * patient, the answer is always false.
     */
    public boolean isDirty() {
        if (this.m_Patient == null) {
            return false;
        }

        if (this.m_MedicalHistory.isDirty()) {
            return true;
        }

        LinkedList tmpList = this.m_MedHistAttrs.get(Integer.valueOf(0));
        if (tmpList != null) {
            Iterator iterAttr = tmpList.iterator();
            while (iterAttr.hasNext()) {
                MedHistAttr attr = (MedHistAttr) iterAttr.next();

                if (attr.isDirty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A user with permission 1 may always close. Otherwise closing is allowed only with no unsaved
     * change, or when the patient is new.
     */
    @Override
    public boolean canClose() {
        if ((this.m_DR.getCUser() != null) && (this.m_DR.getCUser().hasPermission(1))) {
            return true;
        }

        return (!isDirty()) || (isNewPatient());
    }

    /**
     * A null item is ignored. Otherwise the condition is marked as reviewed until the next
     * applyReviewRule call.
     */
    public void clearReviewRequired(MedItem mi) {
        if (mi == null) {
            return;
        }

        this.m_ReviewRequired.put(Integer.valueOf(mi.getConditionCode()), Boolean.valueOf(false));
    }

    /**
     * The condition must already have an entry, written by applyReviewRule or clearReviewRequired.
     */
    public boolean isReviewRequired(MedItem mi) {
        if ((this.m_ReviewRequired == null) || (mi == null)) {
            return false;
        }

        return this.m_ReviewRequired.get(Integer.valueOf(mi.getConditionCode())).booleanValue();
    }

    /**
     * These static helpers accept null: hasCondition then returns false, and setCondition and
     * clrCondition do nothing.
     */
    public static boolean hasCondition(MedItem mi) {
        if (mi == null) {
            return false;
        }

        return mi.hasCondition();
    }

    public static void setCondition(MedItem mi) {
        if (mi == null) {
            return;
        }

        mi.setCondition(true);
    }

    public static void clrCondition(MedItem mi) {
        if (mi == null) {
            return;
        }

        mi.setCondition(false);
    }

    /**
     * The later date wins, then the later time. On an equal timestamp mh1 is kept, so in the load
     * loop the snapshot that comes later in the list wins ties.
     */
    private static MedicalHistory selectNewer(MedicalHistory mh1, MedicalHistory mh2) {
        if (mh2 == null) {
            return mh1;
        }

        if (mh1 == null) {
            return mh2;
        }

        if (mh1.getUpdatedDate() < mh2.getUpdatedDate()) {
            return mh2;
        }

        if (mh2.getUpdatedDate() < mh1.getUpdatedDate()) {
            return mh1;
        }

        if (mh2.getUpdatedTime() > mh1.getUpdatedTime()) {
            return mh2;
        }

        return mh1;
    }

    /**
     * Same ordering as the snapshot overload, applied to single entries; ties keep ec1.
     */
    private static MedHistoryEntry selectNewer(MedHistoryEntry ec1, MedHistoryEntry ec2) {
        if (ec2 == null) {
            return ec1;
        }

        if (ec1 == null) {
            return ec2;
        }

        if (ec1.getUpdatedDate() < ec2.getUpdatedDate()) {
            return ec2;
        }

        if (ec2.getUpdatedDate() < ec1.getUpdatedDate()) {
            return ec1;
        }

        if (ec2.getUpdatedTime() > ec1.getUpdatedTime()) {
            return ec2;
        }

        return ec1;
    }

    /**
     * Builds the review column label. Conditions not in the catalogue show "   -" and a missing
     * item shows "E". The label is "review now" when the item was never updated, when the patient
     * is new and the condition is flagged for review, or when review is always required. Otherwise
     * the days left are the period minus the days since the update, never below 0.
     */
    private String getReviewInWeeks(int pk) {
        String wks = "";

        if (MedicalHistoryCategory.getMedicalHistoryItem(pk) == null) {
            wks = "   -";
            return wks;
        }

        int weeks = 0;

        MedItem item = getMedItem(pk);
        if (item == null) {
            wks = "E";
        } else {
            int reviewPeriod = item.getReviewPeriod();
            if ((item.getUpdatedDate() == 0) || ((this.m_NewPatient) && (isReviewRequired(item))) || (item.isReviewAlways())) {
                wks = ResDR.L_REVIEW_NOW;
            } else if (reviewPeriod > 0) {
                int diff = reviewPeriod - RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), item.getUpdatedDate());

                if (diff < 0) {
                    diff = 0;
                }

                // Rounded to the nearest week. For example, 10 days gives 10/7 + 0.5 = 1.93, shown
                // as 1, and 11 days gives 2.07, shown as 2. 4 to 7 days show 1, 1 to 3 days show
                // "<1" and 0 days show "review now".
                if (diff > 7) {
                    weeks = (int) ((diff / 7.0D) + 0.5D);
                    wks = "  " + weeks;
                } else if (diff <= 3) {
                    if (diff == 0) {
                        wks = ResDR.L_REVIEW_NOW;
                    } else {
                        wks = "  <1";
                    }
                } else {
                    weeks = 1;
                    wks = "  " + weeks;
                }
            } else {
                wks = "   -";
            }

        }

        return wks;
    }

    /**
     * Returns null before the first load and for a condition that has no item.
     */
    public MedItem getMedItem(int medicalID) {
        if (this.m_MedItems == null) {
            return null;
        }

        return this.m_MedItems.get(Integer.valueOf(medicalID));
    }

    /**
     * Returns null for a snapshot id that has no cached list. The key 0 list holds the pending
     * attributes.
     */
    public LinkedList<MedHistAttr> getAttrs(int mhID) {
        return this.m_MedHistAttrs.get(Integer.valueOf(mhID));
    }

    /**
     * Returns the first pending attribute of the type. If there is none, a new one is created and
     * added without firing an event, which may open a pending snapshot. The result is null only
     * before the first load.
     */
    public MedHistAttr getMedHistAttr(int attrType) {
        LinkedList attrList = this.m_MedHistAttrs.get(Integer.valueOf(0));
        if (attrList == null) {
            return null;
        }

        Iterator iter = attrList.iterator();
        while (iter.hasNext()) {
            MedHistAttr attr = (MedHistAttr) iter.next();
            if (attr.getAttrType() == attrType) {
                return attr;
            }
        }

        MedHistAttr attr = new MedHistAttr();
        attr.setAttrType(attrType);
        attr.setClean();
        this.m_DontFire = true;
        addMedHistAttr(attr);
        this.m_DontFire = false;

        return attr;
    }

    /**
     * The search skips attributes whose status is 1 and returns the first that matches both type
     * and group.
     */
    public MedHistAttr getMedHistAttr(int mhGroupID, int attrType) {
        LinkedList attrList = this.m_MedHistAttrs.get(Integer.valueOf(0));
        if (attrList == null) {
            return null;
        }

        Iterator iter = attrList.iterator();
        while (iter.hasNext()) {
            MedHistAttr attr = (MedHistAttr) iter.next();
            if ((attr.getAttrType() == attrType) && (attr.getAttrGroup() == mhGroupID) && (attr.getAttrStatus() != 1)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Matches type, reference and group, and does not look at the status.
     */
    public MedHistAttr getMedHistAttr(int mhGroupID, int attrType, int attrRef) {
        LinkedList attrList = this.m_MedHistAttrs.get(Integer.valueOf(0));
        if (attrList == null) {
            return null;
        }

        Iterator iter = attrList.iterator();
        while (iter.hasNext()) {
            MedHistAttr attr = (MedHistAttr) iter.next();
            if ((attr.getAttrType() == attrType) && (attr.getAttrReference() == attrRef) && (attr.getAttrGroup() == mhGroupID)) {
                return attr;
            }
        }
        return null;
    }

    /**
     * Rebuilds the pending list without any of the matching attributes, so duplicates are all
     * removed. Unlike adding, removing never opens a pending snapshot.
     */
    public void rmvMedHistAttr(int mhGroupID, int attrType, int attrRef) {
        LinkedList attrList = this.m_MedHistAttrs.get(Integer.valueOf(0));
        if (attrList == null) {
            return;
        }

        LinkedList tmpList = new LinkedList();

        Iterator iter = attrList.iterator();
        while (iter.hasNext()) {
            MedHistAttr attr = (MedHistAttr) iter.next();

            if ((attr.getAttrType() != attrType) || (attr.getAttrReference() != attrRef) || (attr.getAttrGroup() != mhGroupID)) {
                tmpList.add(attr);
            }
        }
        this.m_MedHistAttrs.put(Integer.valueOf(0), tmpList);

        if (!this.m_DontFire) {
            if (attrType == 13) {
                fireReviewPeriodChanged();
            } else {
                fireDataChanged();
            }
        }
    }

    /**
     * The first add after a load or save opens a new in-memory snapshot stamped now. It copies the
     * pregnancy and delivery values from the current snapshot and becomes both the current and the
     * newest snapshot, so a patient and a current snapshot must exist at that point.
     */
    public void addMedHistAttr(MedHistAttr attr) {
        if (!this.m_PendingUpdates) {
            MedicalHistory mh = new MedicalHistory();
            mh.setIsPregnant(this.m_MedicalHistory.getIsPregnant());
            mh.setDelivery(this.m_MedicalHistory.getDelivery());
            mh.setPatientID(this.m_Patient.getPersonID());
            mh.setUpdatedDate(RxTimeTools.getDateInt());
            mh.setUpdatedTime(RxTimeTools.getTimeInt());

            this.m_MaxDate = mh.getUpdatedDate();
            this.m_MaxTime = mh.getUpdatedTime();
            this.m_TrueMaxDate = this.m_MaxDate;
            this.m_TrueMaxTime = this.m_MaxTime;

            mh.setClean();
            this.m_AllHistory.add(mh);
            this.m_MedicalHistory = mh;
            this.m_PendingUpdates = true;
        }

        LinkedList attrList = this.m_MedHistAttrs.get(Integer.valueOf(0));
        if (attrList != null) {
            // An attribute already in the list, as found by contains, is moved to the end rather
            // than added twice.
            if (attrList.contains(attr)) {
                System.out.println("entry already in list!removing...");
                attrList.remove(attr);
            }
        } else {
            attrList = new LinkedList();
        }
        attrList.add(attr);

        this.m_MedHistAttrs.put(Integer.valueOf(0), attrList);

        // Type 13 changes fire the review period event; all other types fire a data change.
        if (!this.m_DontFire) {
            if (attr.getAttrType() == 13)
                fireReviewPeriodChanged();
            else
                fireDataChanged();
        }
    }

    /**
     * The reload fetches the history again and resets the pending list, so unsaved snapshots and
     * attributes are dropped. The viewed point is kept unless it is 0.
     */
    public void cancelChanges() {
        this.m_PendingUpdates = false;

        getPatientsMedicalHistoryFromDatabase();
    }

    /**
     * Copies the item's review period into its catalogue entry, then decides whether the condition
     * needs review and stores that flag along with the item. Conditions not in the catalogue are
     * left untouched.
     */
    public void applyReviewRule(MedItem mi) {
        MedicalHistoryItem mhi = MedicalHistoryCategory.getMedicalHistoryItem(mi.getConditionCode());
        if (mhi == null) {
            return;
        }

        int reviewPeriod = mi.getReviewPeriod();
        mhi.setReviewPeriod(reviewPeriod);

        boolean fRev = false;
        if ((mi.getUpdatedDate() == 0) || (this.m_NewPatient) || (mi.isReviewAlways())) {
            fRev = true;

            // A "review always" condition is not forced to review if a type 11 attribute of that
            // condition went out in an earlier save.
            if ((mi.isReviewAlways()) && (this.m_LastUpdate != null)) {
                Iterator iter = this.m_LastUpdate.iterator();
                while (iter.hasNext()) {
                    MedHistAttr attr = (MedHistAttr) iter.next();

                    if ((attr.getAttrGroup() == mi.getConditionCode()) && (attr.getAttrType() == 11))
                        fRev = false;
                }
            }
        }
        else {
            // Otherwise review is due once the days since the update reach the period. For
            // example, with a period of 30, an item updated 30 days ago needs review and one
            // updated 29 days ago does not. A pending type 13 change (hasNewAttr) also forces
            // review.
            if ((reviewPeriod > 0) && (RxTimeTools.getDateDiff(RxTimeTools.getDateInt(), mi.getUpdatedDate()) >= reviewPeriod)) {
                fRev = true;
            }

            if (mi.hasNewAttr()) {
                fRev = true;
            }

        }

        this.m_ReviewRequired.put(Integer.valueOf(mi.getConditionCode()), Boolean.valueOf(fRev));

        this.m_MedItems.put(Integer.valueOf(mi.getConditionCode()), mi);
    }

    public void saveChanges() throws Exception {
        updatePatientsMedicalHistoryToDatabase();
    }

    /**
     * Rebuilds the items for the chosen point from the cached snapshots, without fetching them
     * again. An older state counts as on view exactly when the point differs from the newest
     * snapshot. Unlike a load, it applies no review rules and leaves the new-patient flag as it
     * was.
     */
    public void revertToChanges(int maxD, int maxT) {
        this.m_MaxDate = maxD;
        this.m_MaxTime = maxT;

        if ((this.m_MaxDate == this.m_TrueMaxDate) && (this.m_MaxTime == this.m_TrueMaxTime)) {
            this.m_ViewingHistory = false;
        } else {
            this.m_ViewingHistory = true;
        }

        this.m_MedItems = new Hashtable();

        // The current snapshot stays null if no snapshot is at or before the chosen point.
        this.m_MedicalHistory = null;

        Iterator mhIter = this.m_AllHistory.iterator();
        while (mhIter.hasNext()) {
            MedicalHistory mh = (MedicalHistory) mhIter.next();

            // Only snapshots at or before the chosen point contribute items.
            if ((mh.getUpdatedDate() < this.m_MaxDate) || ((mh.getUpdatedDate() == this.m_MaxDate) && (mh.getUpdatedTime() <= this.m_MaxTime))) {
                LinkedList attrList = this.m_MedHistAttrs.get(Integer.valueOf(mh.getMhID()));

                if (attrList != null) {
                    Iterator attrIter = attrList.iterator();
                    while (attrIter.hasNext()) {
                        MedHistAttr attr = (MedHistAttr) attrIter.next();

                        if (attr.getAttrType() == 11) {
                            boolean updated = true;

                            MedItem tmpItem = this.m_MedItems.get(Integer.valueOf(attr.getAttrGroup()));
                            if (tmpItem != null) {
                                if ((tmpItem.getUpdatedDate() > mh.getUpdatedDate()) || ((tmpItem.getUpdatedDate() == mh.getUpdatedDate()) && (tmpItem.getUpdatedTime() > mh.getUpdatedTime()))) {
                                    updated = false;
                                }

                            }

                            boolean isAlert = (attr.getAttrStatus() & 0x4) == 4;

                            boolean hasCondition = (attr.getAttrStatus() & 0x2) == 2;

                            int reviewPeriod = 0;
                            int reviewAttrCount = 0;
                            boolean reviewAlways = false;
                            boolean hasNewAttr = false;

                            if (updated) {
                                if (MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()) != null) {
                                    reviewPeriod = MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()).getReviewPeriod();
                                }

                                Iterator mhIter2 = this.m_AllHistory.iterator();
                                while (mhIter2.hasNext()) {
                                    MedicalHistory tmpmh = (MedicalHistory) mhIter2.next();
                                    if (((tmpmh.getUpdatedDate() < this.m_MaxDate) || ((tmpmh.getUpdatedDate() == this.m_MaxDate) && (tmpmh.getUpdatedTime() <= this.m_MaxTime)))) {
                                        LinkedList detailList = this.m_MedHistAttrs.get(Integer.valueOf(tmpmh.getMhID()));
                                        if (detailList != null) {
                                            Iterator detailIter = detailList.iterator();
                                            while (detailIter.hasNext()) {
                                                MedHistAttr attr2 = (MedHistAttr) detailIter.next();

                                                if ((attr2.getAttrType() == 13) && (attr2.getAttrGroup() == attr.getAttrGroup())) {
                                                    reviewAttrCount++;
                                                    reviewPeriod = attr2.getIntValue();

                                                    hasNewAttr = true;

                                                    if (attr2.getAttrStatus() == 8) {
                                                        reviewAlways = true;
                                                    }

                                                }

                                            }

                                        }

                                    }

                                }

                                // Same even-count rule as in the load: matching pairs of type 13
                                // attributes cancel back to the catalogue default.
                                if ((reviewAttrCount > 0) && (reviewAttrCount % 2 == 0)) {
                                    if (MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()) != null)
                                        reviewPeriod = MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup()).getReviewPeriod();
                                    else {
                                        reviewPeriod = 0;
                                    }
                                    reviewAlways = false;
                                    hasNewAttr = false;
                                }

                            }

                            if (updated) {
                                MedItem tmp = new MedItem(this, attr.getAttrGroup(), isAlert, hasCondition, mh.getUpdatedDate(), mh.getUpdatedTime(), null, reviewPeriod, reviewAlways, hasNewAttr);

                                this.m_MedItems.put(Integer.valueOf(attr.getAttrGroup()), tmp);
                            }
                        }
                    }
                }

                this.m_MedicalHistory = selectNewer(mh, this.m_MedicalHistory);
            }
        }

        // Missing catalogue conditions get placeholder items in the same way as in the load, with
        // events held back.
        this.m_DontFire = true;
        Iterator iterMH = MedicalHistoryCategory.getItems().iterator();
        while (iterMH.hasNext()) {
            MedicalHistoryItem mhi = (MedicalHistoryItem) iterMH.next();

            int conditionID = mhi.getConditionCode();

            if (!this.m_MedItems.containsKey(Integer.valueOf(conditionID))) {
                MedHistAttr attr = new MedHistAttr();
                attr.setAttrGroup(conditionID);
                attr.setAttrType(11);
                attr.setClean();
                if (this.m_ViewingHistory) {
                    this.m_MedHistAttrs.get(Integer.valueOf(0)).add(attr);
                } else {
                    addMedHistAttr(attr);
                }

                MedItem item = new MedItem(this, conditionID, false, false, this.m_MaxDate, this.m_MaxTime, attr, mhi.getReviewPeriod(), false, false);

                this.m_MedItems.put(Integer.valueOf(conditionID), item);
            }
        }

        this.m_DontFire = false;

        // Without a patient no event is fired, so the alert listeners keep their previous
        // contents.
        if (this.m_Patient != null)
            fireDataChanged();
    }

    /**
     * A new patient always needs review. Otherwise review is needed when any stored flag is true.
     */
    public boolean reviewRequired() {
        if (this.m_NewPatient) {
            return true;
        }
        for (Boolean b : this.m_ReviewRequired.values()) {
            if (b.booleanValue()) {
                return true;
            }
        }

        return false;
    }

    public boolean isNewPatient() {
        return this.m_NewPatient;
    }

    /**
     * Any nonzero pregnancy value counts as pregnant. With no current snapshot, the answer is
     * false.
     */
    public boolean isPregnant() {
        if (this.m_MedicalHistory == null) {
            return false;
        }

        return this.m_MedicalHistory.getIsPregnant() != 0;
    }

    /**
     * Whatever the state of the panel and the listener, the alert listeners are rebuilt from the
     * current items.
     */
    public void fireDataChanged() {
        if ((this.m_HistoryPanel != null) && (this.m_updateListener != null)) {
            
        }

        updateAlerts();
    }

    public void fireReviewPeriodChanged() {
    }

    /**
     * Returns a root node with no children in every case, including when there is no history.
     */
    public DefaultMutableTreeNode getHistoryForTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();

        if (this.m_AllHistory == null) {
            return root;
        }

        return root;
    }
}
