/*
 * Holds one clinical progress note and mirrors it as a DentalNote row plus a list of
 * DentalNoteAttr rows keyed by integer attribute codes. A note can be built from a menu selection,
 * a perio chart, an imaging action or stored database rows. The factory methods and the full
 * constructor fill the fields, then createProxyObjects and addDentalNoteAttrs encode them as
 * attributes; the database constructor decodes the same codes back. Mutators record a single Dirty
 * state and queue new, changed or removed attributes, and updateDatabase flushes them by that
 * state and returns to CLEAN. The plugIn methods fill bracket tags such as [r], [n] and [,] in
 * menu text to render the note, and the perio methods copy measurements onto a Tooth through a
 * DentalRecord shared statically by all instances.
 */
package sytavio.notes;

import java.awt.Frame;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AttributeType;
import sytavio.enums.LociType;
import sytavio.enums.MeasurementType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.materials.AMaterial;
import sytavio.materials.MaterialsMgr;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;
import sytavio.ui.Units;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.DRConstants;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;

/**
 * The ProgressNote holds all the information coming from menu options that is
 * aggregated / cloned for storage
 */
public class ADentalNote implements Serializable, Cloneable {

    /**
     * Turned on by the mere presence of the DEBUG_NOTES_WRITE system property, whatever its value.
     * When on, construction and database writes print trace lines to standard output.
     */
    private static boolean DEBUG_WRITE = System.getProperty("DEBUG_NOTES_WRITE") != null;
    static final long serialVersionUID = 1L;

    /**
     * Pending persistence state. Each mutator sets one value, and updateDatabase picks its write
     * path from it. Only one state is held, so the last mutator called decides which path the next
     * updateDatabase takes.
     */
    public enum Dirty {
        CLEAN,
        INSERT,
        APPROVAL_CHANGED,
        DELETE,
        ALERT,
        IMAGE_LINK_CHANGED,
        ERGO_LINK_CHANGED,
        EVALUATION,
        NO_LONGER_APPLIES,
        SELECTION_CHANGED
    };

    /**
     * Prints the name of the current state to standard output, with one test per enum value.
     */
    private void printDirty () {
        if (m_Dirty == Dirty.CLEAN) {
            System.out.println ("CLEAN");
        }
        if (m_Dirty == Dirty.INSERT) {
            System.out.println ("INSERT");
        }
        if (m_Dirty == Dirty.APPROVAL_CHANGED) {
            System.out.println ("APPROVAL_CHANGED");
        }
        if (m_Dirty == Dirty.DELETE) {
            System.out.println ("DELETE");
        }
        if (m_Dirty == Dirty.ALERT) {
            System.out.println ("ALERT");
        }
        if (m_Dirty == Dirty.IMAGE_LINK_CHANGED) {
            System.out.println ("IMAGE_LINK_CHANGED");
        }
        if (m_Dirty == Dirty.ERGO_LINK_CHANGED) {
            System.out.println ("ERGO_LINK_CHANGED");
        }
        if (m_Dirty == Dirty.EVALUATION) {
            System.out.println ("EVALUATION");
        }
        if (m_Dirty == Dirty.NO_LONGER_APPLIES) {
            System.out.println ("NO_LONGER_APPLIES");
        }
        if (m_Dirty == Dirty.SELECTION_CHANGED) {
            System.out.println ("SELECTION_CHANGED");
        }
    }

    /**
     * Reports pending changes for every state except CLEAN and INSERT, so a freshly built note
     * that is still waiting for its first insert answers false.
     */
    public boolean getDirty () {
        if (m_Dirty == Dirty.APPROVAL_CHANGED
                || m_Dirty == Dirty.DELETE
                || m_Dirty == Dirty.ALERT
                || m_Dirty == Dirty.IMAGE_LINK_CHANGED
                || m_Dirty == Dirty.ERGO_LINK_CHANGED
                || m_Dirty == Dirty.NO_LONGER_APPLIES
                || m_Dirty == Dirty.EVALUATION
                || m_Dirty == Dirty.SELECTION_CHANGED) {
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Overrides the pending state directly. Unlike the specific mutators, it queues no attribute
     * change, so updateDatabase only writes what the queues already hold for the chosen path.
     */
    public void setDirty (Dirty dirty) {
        m_Dirty = dirty;
    }

    /**
     * Creates the dental note from menu selection data
     */
    public static ADentalNote createMenuNote (
            DentalRecord DR,
            int imagePlanID,
            String templateName,
            NoteTypeType noteType,
            ActionType actionType,
            AMaterial material,
            String lot,
            NumericInputType inputType,
            double inputDoubleValue,
            String inputStringValue,
            LinkedList<AttributeValue> attributes,
            PlainSelection selection,
            MenuPath menuPath,
            int imageID,
            String imageRefString,
            boolean requiresApproval,
            boolean diagnostic,
            int studyID,
            String studyRef,
            int viewID) {

        // Menu notes are never auto-approved here, so approval follows requiresApproval alone, and
        // no Perio is attached.
        return new ADentalNote (
                DR, imagePlanID, templateName, noteType, actionType, material, lot,
                inputType, inputDoubleValue, inputStringValue, attributes,
                selection, menuPath, imageID, imageRefString, null, requiresApproval, diagnostic, false,
                studyID, studyRef, viewID);
    }

    public static ADentalNote createPerioNote (
            DentalRecord DR,
            PlainSelection selection,
            MenuPath menuPath,
            Perio perio) {

        // Perio notes always require approval and carry PERIO_MEASUREMENT. The constructor encodes
        // the measurements as attributes through addPerioAttributes.
        return new ADentalNote (
                DR, 0, null, NoteTypeType.NONE, ActionType.PERIO_MEASUREMENT, null, null,
                NumericInputType.NONE, 0.0, null, null,
                selection, menuPath, 0, null, perio, true, false, false);
    }

    public static ADentalNote createImagingNote (
            DentalRecord DR,
            NoteTypeType noteType,
            MenuPath menuPath,
            int imageID,
            String imageRefString) {

        // The empty input string is dropped by addAttribute, so no type-6 attribute is written.
        // The empty PlainSelection yields no selection attributes. Imaging notes always start as
        // REQUIRES_APPROVAL.
        return new ADentalNote (
                DR, 0, null, noteType, ActionType.NONE, null, null,
                NumericInputType.NONE, 0.0, "",
                null, new PlainSelection(), menuPath, imageID, imageRefString, null,
                true, false, false);
    }

    public static ADentalNote createNote (DentalRecord DR, NoteTypeType noteType, ActionType actionType,
            PlainSelection selection, MenuPath path) {
        // Bare note with no approval requirement, material, input, image or perio data.
        return new ADentalNote(
                DR, 0, null, noteType, actionType, null, null, NumericInputType.NONE, 0.0, null, null,
                selection, path, 0, null, null, false, false, false);
    }

    public static ADentalNote createNote (
            DentalRecord DR, NoteTypeType noteType, ActionType actionType,
            PlainSelection selection, MenuPath path, boolean comment,
            String stringvalue) {
        // The comment flag is passed in the requiresApproval position, so comment notes start as
        // REQUIRES_APPROVAL and all others as NONE_REQUIRED; stringvalue becomes the note's input
        // text.
        return new ADentalNote(
                DR, 0, null, noteType, actionType, null, null, NumericInputType.NONE, 0.0, stringvalue, null,
                selection, path, 0, null, null, comment, false, false);
    }

    public ADentalNote (DentalRecord DR,
            int imagePlanID,
            String templateName,
            NoteTypeType noteType,
            ActionType actionType,
            AMaterial material,
            String lot,
            NumericInputType inputType,
            double inputDoubleValue,
            String inputStringValue,
            LinkedList<AttributeValue> attributes,
            PlainSelection selection,
            MenuPath menuPath,
            int imageID,
            String imageRefString,
            Perio perio,
            boolean requiresApproval,
            boolean diagnostic,
            boolean autoApproved) {
        // Delegates with study id 0, study reference null and view id 0. addAttribute skips all
        // three, so notes built this way store no study or view attributes.
        this (DR, imagePlanID, templateName, noteType, actionType, material, lot,
                inputType, inputDoubleValue, inputStringValue, attributes, selection, menuPath, imageID, imageRefString,
                perio, requiresApproval, diagnostic, autoApproved, 0, null, 0);
    }

    /**
     * Appends one approval entry across four parallel lists, creating each list on first use.
     * Index i of the date, time, approver-id and name lists together describes the i-th approval,
     * so all four must grow together; getToolTip indexes the date and time lists by positions in
     * m_AName. Entries accumulate and are never replaced.
     */
    public void addApprovedDateTimeByName (int date, int time, int by, String name) {
        if (m_ApprovedDate == null) {
            m_ApprovedDate = new ArrayList<>();
        }
        m_ApprovedDate.add(date);
        if (m_ApprovedTime == null) {
            m_ApprovedTime = new ArrayList<>();
        }
        m_ApprovedTime.add(time);
        if (m_ApprovedByID == null) {
            m_ApprovedByID = new ArrayList<>();
        }
        m_ApprovedByID.add(by);
        if (m_AName == null) {
            m_AName = new ArrayList();
        }
        m_AName.add(new String (name));
    }


    /**
     * Creates the dental note from menu selection data
     */
    private ADentalNote (DentalRecord DR,
            int imagePlanID,
            String templateName,
            NoteTypeType noteType,
            ActionType actionType,
            AMaterial material,
            String lot,
            NumericInputType inputType,
            double inputDoubleValue,
            String inputStringValue,
            LinkedList<AttributeValue> attributes,
            PlainSelection selection,
            MenuPath menuPath,
            int imageID,
            String imageRefString,
            Perio perio,
            boolean requiresApproval,
            boolean imageIsDiognostic,
            boolean autoApproved,
            int studyID,
            String studyRef,
            int viewID) {

        // m_DR is static, so constructing any note repoints the record used by every instance,
        // including the static getPlainString.
        m_DR = DR;

        // Record date and time come from the server clock through the DentalRecord. Approval
        // entries made through setApproved use the same source.
        RxDateTime serverTime = DR.getServerTime ();
        m_Time = serverTime.m_Time;
        m_Date = serverTime.m_Date;

        // The recorder name is looked up through the notes manager when the current user has a
        // positive person id. It is empty for other ids and stays null when there is no current
        // user.
        if ( DR == null || DR.getCUser() == null ) {
        } else if ( DR.getCUser().getPersonID() > 0 ) {
            m_RName = DR.getDentalNotesMgr ().getName (DR.getCUser().getPersonID() );
        } else {
            m_RName = new String ("");
        }

        // A null type is replaced by NONE because addDentalNoteAttrs calls intValue on it.
        if (noteType == null) {
            noteType = NoteTypeType.NONE;
        }
        m_NoteType = noteType;
        m_GroupID = DR.getDentalNotesMgr().getGroupID();
        m_TreatmentPlanID = DR.getCurrentTreatmentPlanID();
        m_ImagePlanID = imagePlanID;
        m_ImageIsDiagnostic = imageIsDiognostic;
        m_AccessReasonCode = 0;

        // The access reason comes from the current patient. Without a patient it stays 0 unless
        // the record is in stand-alone mode; a 0 reason is skipped when attribute 1 is written.
        if ( DR != null ) {
            if ( DR.getCPatient() != null ) {
                m_AccessReasonCode = DR.getCPatient().getAccessReason();
            } else {
                if (m_DR.inStandAloneMode()) {
                    m_AccessReasonCode = 5;// treatment in progress / offline
                }
            }
        }

        m_ActionID = actionType.intValue();

        // Material id 0 means no material, and addAttribute skips zero ints, so no type-2
        // attribute is stored for it.
        if (material == null) {
            m_MaterialID = 0;
        } else {
            m_MaterialID = material.getMaterialID();
        }

        m_MaterialLot = lot;
        m_InputType = inputType;
        m_InputDoubleValue = inputDoubleValue;
        m_InputStringValue = inputStringValue;

        m_ImageID = imageID;
        m_ImageRefString = imageRefString;

        m_StudyID = studyID;
        m_StudyRefString = studyRef;

        m_ViewID = viewID;

        // A null list leaves the field's initial empty list in place, so addDentalNoteAttrs and
        // plugInAttributes always iterate a list.
        if (attributes != null) {
            m_Attributes = attributes;
        }

        m_Selection = selection;
        // The same null replacement applies to the selection, which addSelectionAttributes and
        // getToolTip iterate unconditionally.
        if (m_Selection == null) {
            m_Selection = new PlainSelection();
        }

        m_MenuPath = menuPath;

        // requiresApproval takes precedence over autoApproved. An auto-approved note records one
        // approval immediately, by the current user (0 without one) under the recorder name, using
        // RxTimeTools' date and time rather than the server time used for m_Date.
        if (requiresApproval) {
            m_ApprovalStatus = ApprovalStatus.REQUIRES_APPROVAL;
        } else if (autoApproved) {
            m_ApprovalStatus = ApprovalStatus.APPROVED;
            addApprovedDateTimeByName (
                    RxTimeTools.getDateInt (), RxTimeTools.getTimeInt(),
                    (DR.getCUser() != null ? DR.getCUser().getPersonID() : 0), m_RName);
        } else {
            m_ApprovalStatus = ApprovalStatus.NONE_REQUIRED;
        }

        m_TemplateName = templateName;

        // The proxy DentalNote and the attribute list are only built when both a user and a
        // patient exist. Otherwise m_DentalNote and m_DentalNoteAttrs stay null, and later
        // addAttribute calls only feed m_NewDentalNoteAttrs.
        if ( DR.getCUser() != null && DR.getCPatient() != null ) {
            createProxyObjects (DR.getCUser().getPersonID (), DR.getCPatient().getPersonID());
        }
        // Perio attributes are added after the proxies, so they join m_DentalNoteAttrs and the
        // hash whenever those were created.
        if (perio != null) {// add perio attributes
            addPerioAttributes (perio);
        }
        // This is set last because addDentalNoteAttrs calls setEvaluation, which leaves
        // EVALUATION. INSERT makes the next updateDatabase insert the whole note with all its
        // attributes.
        m_Dirty = Dirty.INSERT;
    }

    /**
     * The DentalSession is shared through the notes manager: the first note of a session creates
     * and registers it, and later notes reuse the registered one. The DentalNote is filled from
     * fields that must already be set (plan, group, action, date, time, approval status), so this
     * runs near the end of construction. It finishes by encoding every attribute.
     */
    private void createProxyObjects (int userID, int personID) {

        if (m_DentalSession == null) {
            if (m_DR.getDentalNotesMgr ().getSession () == null) {
                if (DEBUG_WRITE) {
                    System.out.println ("new DentalSession()");
                }
                m_DentalSession = new DentalSession ();
                // Reads the current patient, which the constructor only guarantees when it calls
                // this method.
                m_DentalSession.setReasonForCall (m_DR.getCPatient().getAccessReason ());

                m_DentalSession.setPatientID (personID);
                m_DentalSession.setUpdatedBy (userID);
                String sLanguage = m_DR.getCPatient ().getPerson ().getLanguageID ();
                // Falls back to the language of the current locale when the patient's person
                // record has none.
                if (sLanguage == null) {
                    sLanguage = RxRes.getLocale ().getLanguage ();
                }
                m_DentalSession.setLanguageID (sLanguage);
                m_DentalSession.setRoomID (m_DR.getApp ().getClientWorkstation ().getRoomID ());
                m_DR.getDentalNotesMgr ().setSession (m_DentalSession);
            } else {
                m_DentalSession = m_DR.getDentalNotesMgr ().getSession ();
            }
        }

        if (m_DentalNote == null) {
            if (DEBUG_WRITE) {
                System.out.println ("new m_DentalNote()");
            }
            m_DentalNote = new DentalNote ();
            m_DentalNote.setPlanID (m_TreatmentPlanID);
            m_DentalNote.setNoteGroupID (m_GroupID);
            m_DentalNote.setActionID (m_ActionID);
            m_DentalNote.setRecordDate (m_Date);
            m_DentalNote.setRecordTime (m_Time);
            m_DentalNote.setRecordedBy (userID);
            m_DentalNote.setUpdatedBy (userID);
            m_DentalNote.setApprovalStatus (m_ApprovalStatus.intValue ());
        }

        addDentalNoteAttrs ();
    }


    /**
     * Encodes the note into attribute rows, and does so only while the list is null, so a second
     * call does nothing unless updateSelectionAttributes nulls the list first. Codes used: 200+i
     * menu ids, 1 access reason, 250+n custom conditions, 2 material, 11 lot, 4 input type, 8
     * image, 10 image ref, 19 study, 20 study ref, 9 image plan, 22 view, 13 diagnostic, 14 alert,
     * 15/16 links, 17 evaluation, 5 number, 6 text, 12 note type, 100+site selection.
     */
    private void addDentalNoteAttrs () {

        if (m_DentalNoteAttrs == null) {

            if (DEBUG_WRITE) { System.out.println ("new m_DentalNoteAttrs()"); }
            m_DentalNoteAttrs = new LinkedList<DentalNoteAttr> ();
            m_DentalNoteAttrHash = new Hashtable<Integer, DentalNoteAttr> ();
            // Menu ids go to 200, 201 and so on, in path order. The database constructor stops
            // reading at the first code whose value is 0, so the path must stay contiguous, and a
            // menu id of 0 would end the path on reload.
            for (int i = 0; i < m_MenuPath.size (); i++) {
                addAttribute (200 + i, m_MenuPath.getMenuIDat (i));// menu ids
            }
            addAttribute (1, m_AccessReasonCode);
            if (m_Attributes != null) {

                // Custom conditions are stored as "condition;type;value" strings at 250, 251 and
                // so on. Entries with any null part are skipped without taking a slot, so
                // positions stay contiguous for the reader, which stops at the first gap.
                int iPos = 0;
                for (AttributeValue attTo: m_Attributes) {
                    if (attTo.m_CustomCondition == null
                            || attTo.m_AttributeType == null
                            || attTo.m_AttributeValue == null) {
                        continue;
                    }
                    String s = attTo.m_CustomCondition + ";"
                            + attTo.m_AttributeType.asString () + ";"
                            + attTo.m_AttributeValue.toString ();
                    addAttribute (250 + iPos, s);// custom conditions
                    iPos++;
                    if (DEBUG_WRITE) { System.out.println ("DEBUG: addAttribute " + attTo.m_AttributeType + " " + s); }
                }
            }
            addAttribute (2, m_MaterialID);
            addAttribute (11, m_MaterialLot);
            addAttribute (4, m_InputType.intValue ());
            addAttribute (8, m_ImageID);
            addAttribute (10, m_ImageRefString);
            addAttribute (19, m_StudyID);
            addAttribute (20, m_StudyRefString);
            addAttribute (9, m_ImagePlanID);
            addAttribute (22, m_ViewID);
            addAttribute (13, m_ImageIsDiagnostic ? 1 : 0);
            addAttribute (14, m_IsAlert ? 1 : 0);
            // Each link attribute is written only when its list holds at least one entry.
            addImageLinksAttribute (m_ImageLinkIds, m_ImageLinks);
            addErgoLinksAttribute (m_ErgoLinkIds, m_ErgoLinks);
            // This always writes type 17, because the hash was just rebuilt and lacks 17, even
            // when the grade is -1 and the free text is null. It also sets m_Dirty to EVALUATION,
            // which callers then override with INSERT.
            setEvaluation (m_FreeEvaluation, m_GradeEvaluation);
            addAttribute (5, m_InputDoubleValue);
            // long input strings are split into chunks over additional attributes
            Integer q = 259;
            // Example: a 600-character text stores characters 0–259 in type 6. chunks = 600/259 =
            // 2, so the first additional code gets 259–518 and the second 518–600. At exactly 259
            // characters the single chunk 259–259 is empty and addAttribute drops it. Chunks
            // beyond the additional-code table are not stored. The 259 chunk size stays under
            // addAttribute's 260-character cut.
            if (m_InputStringValue != null && m_InputStringValue.length () >= q ) {
                addAttribute (6, m_InputStringValue.substring(0,q));
                Integer len = m_InputStringValue.length ();
                Integer chunks = len / q;
                if ( chunks > DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS.length ) {
                    chunks = DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS.length;
                }
                Integer chunkStart = 0;
                Integer chunkEnd;
                for ( int iChunk = 0; iChunk < chunks; iChunk++ ) {
                    chunkStart += q;
                    if ( chunkStart + q > len) {
                        chunkEnd = len;
                    } else {
                        chunkEnd = chunkStart + q;
                    }
                    addAttribute (DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS[iChunk], m_InputStringValue.substring (chunkStart, chunkEnd));
                }
            } else {
                addAttribute (6, m_InputStringValue);
            }
            addAttribute (12, m_NoteType.intValue ());
            addSelectionAttributes (m_DentalNoteAttrs);
        }
    }

    /**
     * Writes one attribute per selection entry under code 100 plus the tooth site. The int value
     * is the area bit set, with bit 31 set for a primary entry. The string value is "mucosal:exo",
     * written only when either part is non-null. Rows go into the given list and the hash, but not
     * into m_NewDentalNoteAttrs.
     */
    private void addSelectionAttributes (LinkedList<DentalNoteAttr> list) {
        for (SelectionEntry entry : m_Selection) {
            DentalNoteAttr attr;
            attr = new DentalNoteAttr ();
            attr.setAttrType (100 + entry.getToothSite ().intValue ());
            attr.setIntValue (entry.getAreas ().asInt () | (entry.isPrimary () ? (1 << 31) : 0));
            String mucosal = entry.getMucosalAreas ().asByteString ();
            String exo = entry.getExtraoralAreas ().asByteString ();
            if ( mucosal != null || exo != null ) {
                attr.setStringValue (mucosal + ":" + exo);
            }
            if (DEBUG_WRITE) {
                System.out.println ("m_DentalNoteAttrs.add()");
            }
            list.add (attr);
            m_DentalNoteAttrHash.put (attr.getAttrType(), attr);
        }
    }

    /**
     * Rebuilds every attribute from the current fields, with a fresh new-attribute queue and a
     * fresh hash, then sets INSERT. The next updateDatabase therefore sends the note through the
     * insert path with the full rebuilt list.
     */
    public void updateSelectionAttributes () {
        m_DentalNoteAttrs = null;
        m_NewDentalNoteAttrs = new LinkedList<> ();
        addDentalNoteAttrs ();// reset proxy attrs attached to database
        m_Dirty = Dirty.INSERT;
    }

    /**
     * Rebuilds the code lookup from the list. With duplicate codes, the one later in the list
     * wins.
     */
    private void createAttrHash () {
        m_DentalNoteAttrHash = new Hashtable<> ();
        for (DentalNoteAttr attr : m_DentalNoteAttrs) {
            m_DentalNoteAttrHash.put (attr.getAttrType (), attr);
        }
    }

    public ADentalNote (DentalRecord DR,
            DentalSession session,              // from database
            DentalNote note,                    // from database
            LinkedList<DentalNoteAttr> attrs,   // from database
            String rName,
            String aName,
            int aDate,
            int aTime,
            int aBy ) 
    {
        // Rebuilds a note from stored rows. The hash must be filled first, because every
        // getDentalNoteAttr read below goes through it. Each code written by addDentalNoteAttrs is
        // decoded back, the approval history gets one entry only when aBy is positive, and the
        // note ends CLEAN because it matches the database.
        m_DR = DR;
        m_DentalSession = session;
        m_DentalNote = note;
        m_DentalNoteAttrs = attrs;
        createAttrHash ();
        m_TreatmentPlanID = m_DentalNote.getPlanID ();
        m_GroupID = m_DentalNote.getNoteGroupID ();

        m_Date = m_DentalNote.getRecordDate ();
        m_Time = m_DentalNote.getRecordTime ();
        // Rows without a record date fall back to the updated date and time.
        if (m_Date == 0) {
            m_Date = m_DentalNote.getUpdatedDate ();
            m_Time = m_DentalNote.getUpdatedTime ();
        }
        m_ActionID = m_DentalNote.getActionID ();

        // create menu path, copy links for later use in note attrs table

        m_MenuPath = new MenuPath ();
        int iMpIndex;
        int iMenuID;

        m_RName = rName;
        if ( aBy > 0 ) {
            addApprovedDateTimeByName (aDate, aTime, aBy, aName);
        }
        // Reads codes 200, 201 and so on until the first one that is missing or 0, rebuilding the
        // menu path in order.
        for (iMpIndex = 0;
                (iMenuID = getDentalNoteAttrInt (200 + iMpIndex)) != 0;
                iMpIndex++ ) {
            m_MenuPath.addToMenuPath (iMenuID);
        }
        m_ApprovalStatus = ApprovalStatus.fromInt (m_DentalNote.getApprovalStatus ());
        m_AccessReasonCode = getDentalNoteAttrInt (1);

        // Custom conditions
        int iPos = 0;
        int iCOff = 250;
        AttributeType type;
        DentalNoteAttr attr;
        String s, sa[];
        Class cls;
        Object parm;
        // Custom conditions are read from 250 upward until the first gap. Each string is split on
        // ";" into condition, type name and value text, and the value is built by calling the
        // String constructor of the type's class. A failure logs the text and stack trace and
        // skips that entry, but the loop continues with the next code.
        attr = getDentalNoteAttr (iCOff);
        while (attr != null) {
            try {
                if (attr != null && attr.getStringValue () != null ) {
                    s = attr.getStringValue ();
                    sa = s.split (";");
                    type = AttributeType.fromString (sa [1]);
                    cls = AttributeType.getClass (type);
                    parm = cls.getConstructor (String.class).newInstance (sa [2]);
                    // The value is replaced by the shared Boolean constants because
                    // plugInAttributes tests value == Boolean.TRUE by identity; a Boolean created
                    // through its constructor would fail that test.
                    if (parm instanceof Boolean) {
                        if ((Boolean) parm) {
                            parm = Boolean.TRUE;
                        } else {
                            parm = Boolean.FALSE;
                        }
                    }
                    AttributeValue aTo = new AttributeValue (sa[0], type, parm);
                    m_Attributes.add (aTo);
                }
            } catch (Exception ex) {
                System.out.println ("ADentalNote:ADentalNote:attr parse failed:" + attr.getStringValue ());
                ex.printStackTrace ();
                System.out.println (ex);
                for (StackTraceElement el : ex.getStackTrace ()) {
                    System.out.println (el);
                }
            }
            iPos++;
            attr = getDentalNoteAttr (iCOff + iPos);
        }
        // done Custom Conditions

        LinkedList<ImageInfo> images = null;
        // The patient image list is only fetched outside stand-alone mode. Without it, image
        // references keep their stored text and image links are not decoded.
        if (!m_DR.inStandAloneMode()) {
            images = m_DR.m_Module.getPatientImages ();
        }

        m_MaterialID = getDentalNoteAttrInt (2);
        m_MaterialLot = getDentalNoteAttrString (11);
        m_InputType = NumericInputType.fromInt (getDentalNoteAttrInt (4));
        m_InputDoubleValue = getDentalNoteAttrDouble (5);
        m_InputStringValue = getDentalNoteAttrString (6);
        Integer qq;
        // Appends the additional text chunks in table order until the first missing one, reversing
        // the split made in addDentalNoteAttrs.
        for (int iq = 0; iq < DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS.length; iq++) {
            qq = DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS[iq];
            s = getDentalNoteAttrString (qq);
            if (s == null) {
                break;
            }
            m_InputStringValue += s;
        }

        m_ImageID = getDentalNoteAttrInt (8);
        m_ImageRefString = getDentalNoteAttrString (10);
        m_StudyID = getDentalNoteAttrInt (19);
        m_StudyRefString = getDentalNoteAttrString (20);
        m_ViewID = getDentalNoteAttrInt (22);
        // refresh the image reference from the patient's images
        if (m_ImageRefString != null && images != null ) {
            // The stored reference is replaced by one freshly formed from the matching patient
            // image; the first image with the same id wins.
            for (ImageInfo ii : images) {
                if (ii.getImageID () == m_ImageID ) {
                    m_ImageRefString = MenuViewItem.formImageRefString (ii);
                    break;
                }
            }
        }

        m_ImagePlanID = getDentalNoteAttrInt (9);
        m_NoteType = NoteTypeType.fromInt (getDentalNoteAttrInt (12));
        m_ImageIsDiagnostic = getDentalNoteAttrInt (13) != 0;

        m_IsAlert = getDentalNoteAttrInt (14) != 0;

        m_NoLongerAppliesRef = getDentalNoteAttrInt (18);

        s = getDentalNoteAttrString (15);// format: id_ref,id_ref
        m_ImageLinks = new LinkedList<String> ();
        m_ImageLinkIds = new LinkedList<Integer> ();
        // Each "id_ref" item is split on "_"; items with fewer than two parts are skipped. The id
        // is kept, and the text becomes the current image reference when a patient image with that
        // id exists, otherwise the stored part after the first underscore.
        if (s != null && images != null) {
            String[] s1 = s.split (",");
            for (String sImg : s1) {
                String[] s2 = sImg.split ("\\_");
                if (s2.length < 2) {
                    continue;
                }
                int iImgID = Integer.parseInt (s2[0]);
                m_ImageLinkIds.add (iImgID);
                s = s2[1];
                for (ImageInfo ii : images) {
                    if (ii.getImageID () == iImgID) {
                        s = MenuViewItem.formImageRefString (ii);
                        break;
                    }
                }
                m_ImageLinks.add (s);
            }
        }
        s = getDentalNoteAttrString (16);// format: id_ref,id_ref
        m_ErgoLinks = new LinkedList<String> ();
        m_ErgoLinkIds = new LinkedList<Long> ();
        // Ergo links use the same "id_ref" format, with long ids, and are decoded whether or not
        // patient images were loaded.
        if (s != null) {
            String[] s1 = s.split (",");
            for (String sErg : s1) {
                String[] s2 = sErg.split ("\\_");
                m_ErgoLinkIds.add (Long.parseLong (s2[0]));
                m_ErgoLinks.add (s2[1]);
            }
        }
        m_Selection = new PlainSelection ();
        // A single pass picks up the evaluation (code 17) and rebuilds the selection from codes
        // 100–132. Bit 31 gives the primary flag, the low 31 bits give the area set, and the
        // string value is parsed both as mucosal and as extraoral areas.
        for (DentalNoteAttr at : m_DentalNoteAttrs) {
            int iType = at.getAttrType ();
            if (iType == 17) {// evaluation
                m_FreeEvaluation = at.getStringValue ();
                m_GradeEvaluation = at.getIntValue ();
            }
            if (iType < 100
                    || iType > 132) {// not a selection attribute
                continue;
            }
            int iInt;
            iInt = at.getIntValue ();
            boolean primary = (iInt & (1 << 31)) != 0;
            iInt &= (1 << 31) - 1;
            ToothSiteType site = ToothSiteType.fromInt (iType - 100);
            AreaSet areas = new AreaSet (iInt);
            MucosalAreaSet mucosal = new MucosalAreaSet (at.getStringValue ());
            ExtraoralAreaSet exo = new ExtraoralAreaSet (at.getStringValue ());

            SelectionEntry entry = new SelectionEntry (
                    primary, site, areas, mucosal, exo);
            m_Selection.add (entry);
        }

        // When a plan is referenced it is fetched from the imaging services. Its current image
        // count becomes m_ImagingPlanUsed, the baseline for checkIfImagingPlanUsed. With a
        // template, the name gets a "remaining/size" suffix: template name T with 3 free of 4
        // gives "T3/4".
        if (m_ImagePlanID != 0) {

            ImagingPlan plan = new ImagingPlan ();
            plan.setPlanID (m_ImagePlanID);
            m_ImagingPlan = m_DR.getImaginServices ().selectImagingPlans (
                    m_DR.getMainFrame (), plan).getFirst ();
            m_ImagingPlanUsed = m_ImagingPlan.getImageCount ();

            int iTemplateID = m_ImagingPlan.getPlan ().getTemplateID (); 
            if ( iTemplateID != 0 ) {
                m_TemplateName = m_DR.getDRImaginServices ().getTemplateName (iTemplateID);

                int iTemplateSize = m_DR.getDRImaginServices ().getTemplateImageCount (iTemplateID);
                int iRemaining = m_ImagingPlan.getFreeCount (0);
                m_TemplateName +=  Integer.toString (iRemaining) + "/" + Integer.toString (iTemplateSize);
            }
        }

        // The note now mirrors the database, so nothing is pending.
        m_Dirty = Dirty.CLEAN;
    }

    public String getImageLinksString () {
        if ((m_ImageLinks != null && m_ImageLinks.size () >= 1)
                || (m_ErgoLinks != null && m_ErgoLinks.size () >= 1)
                || (m_ConsultLinkStrings != null && m_ConsultLinkStrings.size () >= 1)
                || (m_FreeTextLinkStrings != null && m_FreeTextLinkStrings.size () >= 1)) {

            String s = "";
            int iCount = 0;
            // The index starts at 1 when the note has a material, image or study, otherwise at 0.
            // Example: an image id plus one consult and one image link gives CLINK;1 and ILINK;2.
            if (m_MaterialID > 0 || m_ImageID > 0 || m_StudyID > 0) {
                iCount = 1;
            }

            for (String s2 : m_ConsultLinkStrings) {
                s += StrTools.getLinkString (s2, "http://CLINK;" + iCount) + ",";
                iCount ++;
            }
            for (String s2 : m_FreeTextLinkStrings) {
                s += StrTools.getLinkString (s2, "http://FLINK;" + iCount) + ",";
                iCount ++;
            }
            for (String s2 : m_ImageLinks) {
                s += StrTools.getLinkString (s2, "http://ILINK;" + iCount) + ",";
                iCount ++;
            }
            for (String s2 : m_ErgoLinks) {
                s += StrTools.getLinkString (s2, "http://ELINK;" + iCount) + ",";
                iCount ++;
            }
            // Drops the trailing comma left by the last appended link.
            return s.substring (0, s.length () - 1);
        } else {
            return null;
        }
    }

    public LinkedList<String> getImageLinks () {
        return m_ImageLinks;
    }

    public LinkedList<Integer> getImageLinkIds () {
        return m_ImageLinkIds;
    }

    public LinkedList<String> getErgoLinks () {

        return m_ErgoLinks;
    }

    public LinkedList<Long> getErgoLinkIds () {
        return m_ErgoLinkIds;
    }

    public LinkedList<Integer> getConsultRefs () {

        return m_ConsultRef;
    }

    /**
     * A note already referenced (by note id) is ignored. Otherwise the id and a display string,
     * made of the consult text prefix plus the recorded date and time, are appended, so the two
     * lists grow together.
     */
    public void addConsultRef (ADentalNote note) {
        if (m_ConsultRef.contains (new Integer (note.getNoteID ()))) {
            return;
        }
        m_ConsultRef.add (new Integer (note.getNoteID ()));
        m_ConsultLinkStrings.add (new String (TreatmentPlanPanel.m_ConsultText
                + RxTimeTools.formatDate (note.getRecordedDate())
                + " " + RxTimeTools.formatTime (note.getRecordedTime())));
    }

    public LinkedList<String> getConsultLinks () {
        return m_ConsultLinkStrings;
    }

    public LinkedList<Integer> getFreeTextRefs () {
        return m_FreeTextRef;
    }

    /**
     * Same deduplication and paired lists as addConsultRef, using the free-text prefix.
     */
    public void addFreeTextRef (ADentalNote note) {
        if (m_FreeTextRef.contains (new Integer (note.getNoteID ()))) {
            return;
        }
        m_FreeTextRef.add (new Integer (note.getNoteID ()));
        m_FreeTextLinkStrings.add (new String (TreatmentPlanPanel.m_NoteText
                + RxTimeTools.formatDate (note.getRecordedDate ())
                + " " + RxTimeTools.formatTime (note.getRecordedTime ())));
    }

    public LinkedList<String> getFreeTextLinks () {
        return m_FreeTextLinkStrings;
    }

    public String getConsultString () {
        return m_ConsultString;
    }

    /**
     * The first call stores the consult text prefix plus s; later calls append "; " plus s without
     * repeating the prefix.
     */
    public void setConsult (String s) {
        if ( m_ConsultString == null ) {
            m_ConsultString = new String (TreatmentPlanPanel.m_ConsultText + s);
        } else {
            m_ConsultString += "; " + s;
        }
    }

    public String getFreeTextString () {
        return m_FreeTextString;
    }

    /**
     * Free text is stored without a prefix; later calls append "; " plus s.
     */
    public void setFreeText (String s) {
        if ( m_FreeTextString == null ) {
            m_FreeTextString = s;
        } else {
            m_FreeTextString += "; " + s;
        }
    }

    public int getNoLongerAppliesRef () {

        return m_NoLongerAppliesRef;
    }

    public boolean getNoLongerApplies () {

        return m_NoLongerApplies;
    }

    public void clearNoLongerApplies () {
        m_NoLongerApplies = false;
    }

    public void clearConsults () {
        m_ConsultLinkStrings.clear ();
        m_ConsultRef.clear ();
        m_ConsultString = null;
    }
    public void clearFreeTexts () {
        m_FreeTextLinkStrings.clear ();
        m_FreeTextRef.clear ();
        m_FreeTextString = null;
    }

    /**
     * The dirty state only moves from CLEAN, so a pending INSERT or other change is kept, and the
     * flag then travels with that write.
     */
    public void setNoLongerApplies (boolean noLongerApplies, boolean croot) {

        m_NoLongerApplies = noLongerApplies;
        if (m_Dirty == Dirty.CLEAN) {
            m_Dirty = Dirty.NO_LONGER_APPLIES;
        }
    }

    /**
     * Stores the referenced note id. When attributes exist, the type-18 row is changed in place
     * and queued as changed, or created and queued as new; removing before adding keeps each row
     * queued once. updateDatabase flushes both queues on its link/evaluation path. The dirty state
     * is left as it is.
     */
    public void setNoLongerAppliesRef (int noLongerAppliesRef) {

        m_NoLongerAppliesRef = noLongerAppliesRef;
        if (m_DentalNoteAttrs == null) {
            return;
        }

        DentalNoteAttr a = m_DentalNoteAttrHash.get (18);
        if (a != null) {
            a.setIntValue (noLongerAppliesRef);
            if (m_ChangedDentalNoteAttrs.contains (a)) {
                m_ChangedDentalNoteAttrs.remove (a);
            }
            m_ChangedDentalNoteAttrs.add (a);
        } else {
            DentalNoteAttr attr = new DentalNoteAttr ();
            attr.setAttrType (18);
            attr.setIntValue (noLongerAppliesRef);

            m_DentalNoteAttrs.add (attr);
            m_DentalNoteAttrHash.put (18, attr);
            
            if (m_NewDentalNoteAttrs.contains (attr)) {
                m_NewDentalNoteAttrs.remove (attr);
            }
            m_NewDentalNoteAttrs.add (attr);
        }
    }

    /**
     * A simple presentation of the note formatted correctly with [..] codes.
     */
    public String generateText (int iAtOrBeforePos) {

        // Formats the text of the menu item at the given path position without tooth-range
        // substitution; a negative position means the last item. A missing path gives the
        // missing-text constant, and an unknown menu id gives that constant followed by the id.
        String s = ResDR.T_CC_MISSING;
        MenuPath mp = getMenuPath ();
        if (mp != null && mp.size () > 0) {
            if (iAtOrBeforePos < 0) {
                iAtOrBeforePos = mp.size () - 1;
            }
            DentalMenuItem item = m_DR.getClinicalContent ().getMenu (mp.getMenuIDat (iAtOrBeforePos));
            if (item != null) {
                s = getFormattedDescription (item.getDescription (), false);
            } else {
                s += "" + mp.getMenuIDat (iAtOrBeforePos);
            }
        }
        return s;
    }

    /**
     * Builds an HTML table: the label, or the note text with [r] filled and links appended. Rows
     * follow for creation, each approval, imaging plan expiry, evaluation and no-longer-applies.
     */
    public String getToolTip (String label) {
        String s;
        String sa;
        s = "<html><body><table><tr><td>";
        if (label != null) {
            s += label;
        } else {
            s += plugInTootRange (generateText (-1), m_Selection.asString ());
            sa = getImageLinksString ();
            if (sa != null) {
                s += " (" + sa + ")";
            }
        }
        s += "</table><table><tr><th><div style=\"text-align:left\">Created<td>" + RxTimeTools.formatDate (getRecordedDate ())
                    + "<td>" + RxTimeTools.formatTime (getRecordedTime())
                    + "<td>" + getRecordedName ();
        if ( m_AName != null && ! m_AName.isEmpty()) {
            for (int i = 0; i < m_AName.size(); i++ ) {
                s += "<tr><th><div style=\"text-align:left\">Approved<td>" + RxTimeTools.formatDate (m_ApprovedDate.get(i))
                        + "<td>" + RxTimeTools.formatTime (m_ApprovedTime.get(i))
                        + "<td>" + m_AName.get(i);
            }
        }
        // The plan counts as expired when its date is before today, or is today with an earlier
        // time; otherwise the row reads "Expires".
        if (m_ImagingPlan != null && m_ImagingPlan.getPlan ().getExpiryDate () > 0) {
            int iExpDate = m_ImagingPlan.getPlan ().getExpiryDate ();
            int iExpTime = m_ImagingPlan.getPlan ().getExpiryTime ();
            String sExprd = "Expires";// may have already expired
            if ( iExpDate < RxTimeTools.getDateInt () ) {
                sExprd = "Expired";
            } else if ( iExpDate == RxTimeTools.getDateInt () && iExpTime < RxTimeTools.getTimeInt() ) {
                sExprd = "Expired";
            }
            s += "<tr><th><div style=\"text-align:left\">" + sExprd + "<td>" + RxTimeTools.formatDate (iExpDate)
                    + "<td>" + RxTimeTools.formatTime (iExpTime) + "<td>" + " ";
        }
        // A grade of -1 means no grade. The grade label comes from the settings key 311 plus the
        // grade.
        if (m_GradeEvaluation >= 0 || m_FreeEvaluation != null) {
            String sFree = "";
            if (m_FreeEvaluation != null) {
                sFree = m_FreeEvaluation;
            }
            String sGrade = "";
            if (m_GradeEvaluation >= 0) {
                sGrade = RxSettings.getGS (311 + m_GradeEvaluation, "");
            }
            s += "<tr><th><div style=\"text-align:left\">Graded<td>" + sGrade + "<td>" + sFree;
        }
        if ( getNoLongerApplies () ) {
            s += "<tr><th><div style=\"text-align:left\">No Longer Applies" + "<td>" + RxTimeTools.formatDate (getNoLongerAppliesDate ())
                    + "<td>" + RxTimeTools.formatTime (getNoLongerAppliesTime())
                    + "<td>" + getNoLongerAppliesName ()
                    + "<td> " + getNoLongerAppliesReason ();
        }
        s += "</table></body></html>";

        return s;
    }

    /**
     * Static, so it resolves menu text through the shared m_DR. Joins the tag-stripped text of
     * every path level except the last, then appends the fully formatted, stripped note text for
     * the final level.
     */
    public static String getPlainString (ADentalNote note) {
        String s;
        s = "";
        MenuPath mpath = note.getMenuPath ();
        String root;
        for (int iPos = 0; iPos < mpath.size () - 1; iPos++) {
            root = mpath.getMenuText (m_DR.getClinicalContent (), iPos);
            root = StrTools.stripTags (root).trim ();
            s += root + " ";// stripped of highlighting
        }
        s += StrTools.stripTags (note.asString (m_DR.getClinicalContent (), true)).trim ();
        return s;
    }

    /**
     * Toggles an image link: it is removed when its id is already linked and appended otherwise.
     * Both ways, the type-15 row is removed (queued for deletion) and rebuilt from the lists
     * (queued as new), so updateDatabase deletes the old row and inserts a replacement.
     */
    public void addImage (CImage img) {

        m_Dirty = Dirty.IMAGE_LINK_CHANGED;
        if (m_ImageLinkIds.contains (new Integer (img.getImageID ()))) {
            m_ImageLinkIds.remove (new Integer (img.getImageID ()));
            m_ImageLinks.remove (MenuViewItem.formImageRefString (img));

            removeDentalNoteAttr (15);
            addImageLinksAttribute (m_ImageLinkIds, m_ImageLinks);
        } else {
            m_ImageLinkIds.add (img.getImageID ());
            m_ImageLinks.add (MenuViewItem.formImageRefString (img));

            removeDentalNoteAttr (15);
            addImageLinksAttribute (m_ImageLinkIds, m_ImageLinks);
        }
    }

    /**
     * Same toggle for ergo links. The display name is derived only from the time, so the same time
     * always gives the same name, which lets remove find it. The seconds part is the third element
     * of the time array, zero-padded to two digits.
     */
    public void addErgo (long time) {

        m_Dirty = Dirty.ERGO_LINK_CHANGED;
        int[] aTime = RxTimeTools.timeArrFromLong (time);
        String sEname = "ergo " + RxTimeTools.formatDateTime (time, " ") + ":" +
                String.format ("%1$02d", aTime[2]);
        if (m_ErgoLinkIds.contains (new Long (time))) {
            m_ErgoLinkIds.remove (new Long (time));
            m_ErgoLinks.remove (sEname);

            removeDentalNoteAttr (16);
            addErgoLinksAttribute (m_ErgoLinkIds, m_ErgoLinks);
        } else {
            m_ErgoLinkIds.add (time);
            m_ErgoLinks.add (sEname);

            removeDentalNoteAttr (16);
            addErgoLinksAttribute (m_ErgoLinkIds, m_ErgoLinks);
        }
    }

    public int getGradeEvaluation () {
        return m_GradeEvaluation;
    }

    public String getFreeEvaluation () {
        return m_FreeEvaluation;
    }

    public void setEvaluation (String freeEvaluation, int gradeEvaluation) {

        // Sets EVALUATION unconditionally. Before attributes exist only the fields change, and
        // addDentalNoteAttrs writes them later. A null free text leaves any existing string value
        // of code 17 unchanged.
        m_Dirty = Dirty.EVALUATION;
        m_FreeEvaluation = freeEvaluation;
        m_GradeEvaluation = gradeEvaluation;
        if (m_DentalNoteAttrs == null) {
            return;
        }

        DentalNoteAttr a = m_DentalNoteAttrHash.get (17);
        if (a != null) {
            if (freeEvaluation != null) {
                a.setStringValue (freeEvaluation);
            }
            a.setIntValue (gradeEvaluation);
            if (m_ChangedDentalNoteAttrs.contains (a)) {
                m_ChangedDentalNoteAttrs.remove (a);
            }
            m_ChangedDentalNoteAttrs.add (a);
        } else {
            DentalNoteAttr attr = new DentalNoteAttr ();
            attr.setAttrType (17);
            if (freeEvaluation != null) {
                attr.setStringValue (freeEvaluation);
            }
            attr.setIntValue (gradeEvaluation);

            m_DentalNoteAttrs.add (attr);
            m_DentalNoteAttrHash.put (17, attr);
            
            if (m_NewDentalNoteAttrs.contains (attr)) {
                m_NewDentalNoteAttrs.remove (attr);
            }
            m_NewDentalNoteAttrs.add (attr);
        }
    }

    public CImagingPlan getImagingPlan () {
        return m_ImagingPlan;
    }

    public void setImagingPlan (CImagingPlan plan) {
        m_ImagingPlan = plan;
    }

    /**
     * True once the plan's image count differs from the count captured when it was loaded or last
     * approved.
     */
    public boolean checkIfImagingPlanUsed () {
        if (m_ImagingPlan == null) {
            return (false);
        }
        if (m_ImagingPlan.getImageCount () != m_ImagingPlanUsed) {
            return (true);
        }
        return (false);
    }

    /**
     * Only an approved note with a plan can expire. Expiry resets it to REQUIRES_APPROVAL through
     * setApproved, attributed to the most recent approver, which adds a history entry and sets
     * APPROVAL_CHANGED; at least one approval must be recorded.
     */
    public boolean checkIfImageApprovalExpired (DentalRecord DR, int date, int time) {

        if (m_ImagingPlan == null) {
            return (false);
        }
        if (m_ApprovalStatus != ApprovalStatus.APPROVED) {
            return (false);
        }
        // Date and time are compared separately: a later expiry date returns false first, and only
        // then does a later expiry time return false.
        if (m_ImagingPlan.getPlan().getExpiryDate () > date ) {
            return (false);
        }
        if (m_ImagingPlan.getPlan().getExpiryTime () > time ) {
            return (false);
        }
        setApproved (DR, ApprovalStatus.REQUIRES_APPROVAL,
                m_ApprovedByID.get (m_ApprovedByID.size () - 1));
        return (true);
    }

    public void updateDatabase (DentalRecord DR) throws Exception {

        // Stand-alone mode writes nothing. A pending delete replaces the proxy with a fresh
        // status-3 note so hasBeenDeleted reports true, and the state returns to CLEAN.
        if (DR.inStandAloneMode()) {
            if (m_Dirty == Dirty.DELETE) {
                m_DentalNote = new DentalNote ();
                m_DentalNote.setStatus (3);// deleted
            }
            m_Dirty = Dirty.CLEAN;
            return;
        }

        // Each branch below skips remote calls when the proxy is null but still updates local
        // state. The branches are exclusive, because only one Dirty value is pending.
        IDentalRecordProxy proxy = DR.getDentalRecordProxy ();
        IImagingServices imaginServices = DR.getImaginServices ();
        Frame mainFrame = DR.getMainFrame ();

        // ***********************************************************************************************
        if ( m_Dirty == Dirty.INSERT ) {
            if (DEBUG_WRITE) {
                System.out.println ("insertDentalNote");
            }
            if (proxy != null) {
                // Sends the session, note and full attribute list in one insert and keeps the
                // returned note, whose id later attribute writes use. The new-attribute queue is
                // cleared because those rows were part of the insert.
                m_DentalNote = proxy.insertDentalNote (
                        m_DentalSession, m_DentalNote, m_DentalNoteAttrs);
                m_NewDentalNoteAttrs.clear ();
            }
        }

        // ***********************************************************************************************
        if (m_Dirty == Dirty.APPROVAL_CHANGED) {// approved imaging plans get a new expiry

            if (DEBUG_WRITE) {
                System.out.println ("updateDentalNote");
            }
            // Updates compare an unchanged copy with an edited one. The updater is the latest
            // approver, so at least one approval entry must exist.
            DentalNote existing = m_DentalNote;
            DentalNote edited = new DentalNote (existing);
            edited.setUpdatedBy (m_ApprovedByID.get (m_ApprovedByID.size () - 1));
            edited.setApprovalStatus (m_ApprovalStatus.intValue ());
            if (proxy != null) {
                m_DentalNote = proxy.updateDentalNote (existing, edited);
                // Approved imaging plans get a new expiry. Days and hours come from settings 301
                // and 302 (defaults 1 and 0), and hours are scaled by 10000000 into the time int.
                // Example: server time 200000000 plus 6 hours (60000000) gives 260000000, so
                // iDayAdj is 1, days become 2 and the time becomes 20000000.
                if ( m_ImagePlanID > 0 && m_ApprovalStatus == ApprovalStatus.APPROVED ) {

                    ImagingPlan plan = new ImagingPlan ();
                    plan.setPlanID (m_ImagePlanID);
                    CImagingPlan cip = imaginServices.selectImagingPlans (
                            mainFrame, plan).getFirst ();

                    CImagingPlan newCIP = CImagingPlan.cloneCPlan(cip);

                    RxDateTime svrdt = DR.getServerTime ();
                    int iDays = RxSettings.getGN (301, 1);// expiry days
                    int iAddHours = RxSettings.getGN (302, 0);// expiry hours
                    iAddHours *= 10000000;
                    int iTime = svrdt.m_Time + iAddHours;
                    if (iTime > 240000000) {
                        int iDayAdj = (svrdt.m_Time + iAddHours) / 240000000;
                        iDays += iDayAdj;
                        iTime -= iDayAdj * 24 * 10000000;
                    }
                    // The expiry date is taken from RxTimeTools.getDateInt with the negated day
                    // count; the log line that follows prints both dates for comparison.
                    int iAdj = RxTimeTools.getDateInt (-iDays);
                    int iNow = RxTimeTools.getDateInt ();
                    System.out.println ("ADentalNote:updateDatabase:date now:" + iNow
                            + ":exp date:" + iAdj
                            + ":days:" + iDays
                            + ":time now:" + svrdt.m_Time
                            + ":exp time:" + iTime
                            + ":hours:" + iAddHours);
                    newCIP.getPlan ().setExpiryDate (iAdj);
                    newCIP.getPlan ().setExpiryTime (iTime);
                    // The stored plan returned by the update replaces the local one, and its image
                    // count becomes the new baseline for checkIfImagingPlanUsed.
                    m_ImagingPlan = imaginServices.updateImagingPlan (mainFrame, cip, newCIP);
                    m_ImagingPlanUsed = m_ImagingPlan.getImageCount();
                }
            }
            // The study and the image each receive the abbreviation of the final menu node for the
            // new approval status.
            if (m_StudyID != 0) {
                DR.getDRImaginServices ().setStudyEvaluationAbbrevation (
                        m_StudyID,
                        m_MenuPath.getFinalNode (DR.getClinicalContent ()).getAbbreviation (m_ApprovalStatus));
            }
            if (m_ImageID != 0) {
                DR.getDRImaginServices ().setImageEvaluationAbbrevation (
                        m_ImageID,
                        m_MenuPath.getFinalNode (DR.getClinicalContent ()).getAbbreviation (m_ApprovalStatus));
            }
        }

        // ***********************************************************************************************
        if (m_Dirty == Dirty.SELECTION_CHANGED) {
            // The note row is touched with the current user as updater, or the fixed id 2 without
            // one. Then every selection row (codes 100–132) is sent as deleted, the other rows
            // become the new list, and fresh rows for the current selection are inserted under
            // this note id before the hash is rebuilt.
            DentalNote existing = m_DentalNote;
            DentalNote edited = new DentalNote (existing);

            int iDoctor = 2;
            if (DR.getCUser () != null) {
                iDoctor = DR.getCUser ().getPersonID ();
            }

            edited.setUpdatedBy (iDoctor);
            if (proxy != null) {
                m_DentalNote = proxy.updateDentalNote (existing, edited);
            }

            // selection changed, remove old selection attributes, then add new ones

            LinkedList<DentalNoteAttr> attrs = new LinkedList ();// all non selection atts
            for (DentalNoteAttr exist : m_DentalNoteAttrs ) {
                if ( exist.getAttrType () >= 100
                        && exist.getAttrType () <= 132 ) {
                    DentalNoteAttr edit = new DentalNoteAttr (exist);
                    // The live row gets status 3 while the copy keeps the old state. The call
                    // passes the copy first, matching the old-then-new order of the other update
                    // calls.
                    exist.setStatus (3);// deleted
                    if (proxy != null) {
                        proxy.updateDentalNoteAttr (edit, exist);// delete existing attrs
                    }
                } else {
                    attrs.add (exist);// non selection attr
                }
            }
            m_DentalNoteAttrs = attrs;
            LinkedList<DentalNoteAttr> selAtts = new LinkedList ();
            addSelectionAttributes (selAtts);// new selection atts
            for (DentalNoteAttr newAtt : selAtts) {// insert the new selection atts
                newAtt.setNoteID (getNoteID ());
                if (proxy != null) {
                    proxy.insertDentalNoteAttr (newAtt);
                }
            }
            m_DentalNoteAttrs.addAll (selAtts);// selection atts combined with non-selection atts
            createAttrHash ();
        }

        // ***********************************************************************************************
        if (m_Dirty == Dirty.IMAGE_LINK_CHANGED || m_Dirty == Dirty.ERGO_LINK_CHANGED
                || m_Dirty == Dirty.EVALUATION
                || m_Dirty == Dirty.NO_LONGER_APPLIES
                || m_Dirty == Dirty.ALERT ) {

            // New rows get this note's id and are inserted. A returned row is added locally only
            // when its code is absent from the hash; rebuilt link rows qualify because
            // removeDentalNoteAttr already took the old row out.
            for (DentalNoteAttr n : m_NewDentalNoteAttrs) {
                // image link and ergo link
                n.setNoteID (getNoteID ());
                if (proxy != null) {
                    DentalNoteAttr a = proxy.insertDentalNoteAttr (n);
                    boolean fnd = false;
                    for (DentalNoteAttr b : m_DentalNoteAttrs) {
                        if (a.getAttrType () == b.getAttrType ()) {
                            fnd = true;
                            break;
                        }
                    }
                    if (m_DentalNoteAttrHash.get (a.getAttrType ()) == null) {
                        m_DentalNoteAttrs.add (a);
                        m_DentalNoteAttrHash.put (a.getAttrType (), a);
                    }
                }
            }
            m_NewDentalNoteAttrs.clear ();

            // Changed rows, from evaluation and no-longer-applies edits, are sent together with
            // the row held under the same code in the hash.
            for (DentalNoteAttr n : m_ChangedDentalNoteAttrs) {// eval and noLongerAppliesRef

                DentalNoteAttr o = m_DentalNoteAttrHash.get (n.getAttrType ());
                if (proxy != null && o != null) {
                    proxy.updateDentalNoteAttr (o, n);
                }
            }
            m_ChangedDentalNoteAttrs.clear ();

            // Removed rows are sent as deleted by pairing a copy of the old state with the live
            // row set to status 3.
            for (DentalNoteAttr n : m_RemovedDentalNoteAttrs) {// image link or ergo link
                DentalNoteAttr o = new DentalNoteAttr (n);
                n.setStatus (3);// deleted
                if (proxy != null) {
                    proxy.updateDentalNoteAttr (o, n);
                }
            }
            m_RemovedDentalNoteAttrs.clear ();
        }

        // ***********************************************************************************************
        if (m_Dirty == Dirty.DELETE) {
            if (DEBUG_WRITE) {
                System.out.println ("updateDentalNote");
            }
            // The proxy is replaced by a status-3 copy, and then by the stored result when online,
            // so hasBeenDeleted reports true afterwards.
            DentalNote existing = m_DentalNote;
            m_DentalNote = new DentalNote (existing);
            m_DentalNote.setStatus (3);// deleted
            if (proxy != null) {
                m_DentalNote = proxy.updateDentalNote (existing, m_DentalNote);
            }
        }

        // ***********************************************************************************************
        if (m_Dirty == Dirty.INSERT || m_Dirty == Dirty.SELECTION_CHANGED) {
            // Newly inserted or reselected notes are expanded in the status text panel.
            DR.getStatusTextPanel ().expandNoteNode (this);
        }

        // done, but don't repeat anything
        m_Dirty = Dirty.CLEAN;
    }


    public int getImagePlanID () {
        return (m_ImagePlanID);
    }

    /**
     * A note counts as deleted only when its proxy exists and has status 3.
     */
    public boolean hasBeenDeleted () {
        if (m_DentalNote == null) {
            return (false);
        }
        if (m_DentalNote.getStatus () == 3) {// deleted
            return (true);
        } else {
            return (false);
        }
    }

    public LinkedList<DentalNoteAttr> getDentalNoteAttrs () {
        return (m_DentalNoteAttrs);
    }

    /**
     * Returns null when no row has this code.
     */
    public DentalNoteAttr getDentalNoteAttr (int iAttrType) {
        return (m_DentalNoteAttrHash.get (iAttrType));
    }

    /**
     * @param iAttrType
     * @return Int value of the attribute or 0 if not found
     */
    public int getDentalNoteAttrInt (int iAttrType) {
        int io = 0;
        DentalNoteAttr da = m_DentalNoteAttrHash.get (iAttrType);
        if (da == null) {
            return (0);
        }
        io = da.getIntValue();
        return (io);
    }

    /**
     * @param iAttrType
     * @return Int value of the attribute or -1 if not found
     */
    public int getDentalNoteAttrInt2 (int iAttrType) {
        // Returning -1 for a missing code lets the perio methods tell an absent code from one
        // stored as 0, which getDentalNoteAttrInt cannot.
        DentalNoteAttr da = m_DentalNoteAttrHash.get (iAttrType);
        if (da == null) {
            return ( -1);
        }
        return (da.getIntValue());
    }

    /**
     * @param iAttrType
     * @return Double value of the attribute or 0 if not found
     */
    public double getDentalNoteAttrDouble (int iAttrType) {
        double d = 0.0;
        DentalNoteAttr da = m_DentalNoteAttrHash.get (iAttrType);
        if (da == null) {
            return (0.0);
        }
        d = da.getDoubleValue();
        return (d);
    }

    /**
     * @param iAttrType
     * @return String value of the attribute or null if not found
     */
    private String getDentalNoteAttrString (int iAttrType) {
        DentalNoteAttr da = m_DentalNoteAttrHash.get (iAttrType);
        if (da == null) {
            return (null);
        }
        return (da.getStringValue());
    }

    /**
     * Removes the row from the list and the hash and queues it for a deletion write; a missing
     * code does nothing.
     */
    private void removeDentalNoteAttr (int iAttrType) {
        DentalNoteAttr removed = m_DentalNoteAttrHash.get (iAttrType);
        if (removed == null) {
            return;
        }
        m_DentalNoteAttrs.remove (removed);
        m_DentalNoteAttrHash.remove (iAttrType);
        m_RemovedDentalNoteAttrs.add (removed);
    }

    /**
     * Zips ids with link texts into "id_ref,id_ref", so both lists must have the same length and
     * order. Example: ids 7 and 9 with texts A and B give "7_A,9_B". Empty lists give an empty
     * string, and nothing is written.
     */
    private void addImageLinksAttribute (
            LinkedList<Integer> imgIds,
            LinkedList<String> imgLinks) {

        String s = "";        
        if (imgIds.size () > 0) {

            Iterator iNum = imgIds.iterator ();
            
            for (String sImg : imgLinks) {
                int iImg = (Integer) iNum.next ();
                s += iImg + "_" + sImg + ",";
            }
            s = s.substring (0, s.length () - 1);// remove trailing
        }
        if (s.length () > 1) {
            addAttribute (15, s);
        }
    }

    /**
     * Same zipping as the image links, with long ergo ids, written under code 16.
     */
    private void addErgoLinksAttribute (
            LinkedList<Long> ergoIds,
            LinkedList<String> ergoLinks) {
        String s = "";
        if (ergoIds.size () > 0) {
            Iterator iNum = ergoIds.iterator ();
            for (String a : ergoLinks) {
                Long l = (Long) iNum.next ();
                s += l + "_" + a + ",";
            }
            s = s.substring (0, s.length () - 1);// remove last ,
        }
        if (s.length () > 1) {
            addAttribute (16, s);
        }
    }

    /**
     * With ignore0, a 0 value writes nothing, and readers get 0 for a missing code, so a stored 0
     * and an absent code look the same. The row joins the list and hash when the list exists, and
     * the new queue when the queue exists. A repeated code leaves both rows in the list, with the
     * hash pointing to the newer one.
     */
    private void addAttribute (int iAttr, int iValue, boolean ignore0) {
        if (ignore0 && iValue == 0) {
            return;
        }

        DentalNoteAttr attr = new DentalNoteAttr ();
        attr.setAttrType (iAttr);
        attr.setIntValue (iValue);// 0 mean no value
        if (m_DentalNoteAttrs != null) {
            m_DentalNoteAttrs.add (attr);
            m_DentalNoteAttrHash.put (attr.getAttrType(), attr);
        }
        if (m_NewDentalNoteAttrs != null) {// image links
            m_NewDentalNoteAttrs.add (attr);
        }
    }

    private void addAttribute (int iAttr, int iValue) {
        addAttribute (iAttr,  iValue, true);
    }

    /**
     * Same rules as the int form, for double values; a 0.0 value is skipped when ignore0 is set.
     */
    private void addAttribute (int iAttr, double dValue, boolean ignore0) {
        if (ignore0 && dValue == 0.0) {
            return;
        }

        DentalNoteAttr attr = new DentalNoteAttr ();
        attr.setAttrType (iAttr);
        attr.setDoubleValue (dValue);// 0 mean no value

        if (m_DentalNoteAttrs != null) {
            m_DentalNoteAttrs.add (attr);
            m_DentalNoteAttrHash.put (attr.getAttrType(), attr);
        }
        if (m_NewDentalNoteAttrs != null) {// image links
            m_NewDentalNoteAttrs.add (attr);
        }
    }

    private void addAttribute (int iAttr, double dValue) {
        addAttribute (iAttr,  dValue, true);
    }

    /**
     * With ignoreNull, null or empty text writes nothing. Text of 260 characters or more is cut to
     * its first 260.
     */
    private void addAttribute (int iAttr, String sValue, boolean ignoreNull) {

        if (ignoreNull && (sValue == null || sValue.length () == 0)) {
            return;
        }

        DentalNoteAttr attr = new DentalNoteAttr ();
        attr.setAttrType (iAttr);
        if (sValue.length () >= 260 ) {
            attr.setStringValue (sValue.substring(0, 260) );// truncate long strings
        } else {
            attr.setStringValue (sValue);
        }

        if (m_DentalNoteAttrs != null) {
            m_DentalNoteAttrs.add (attr);
            m_DentalNoteAttrHash.put (attr.getAttrType(), attr);
        }
        if (m_NewDentalNoteAttrs != null) {
            m_NewDentalNoteAttrs.add (attr);
        }
    }

    private void addAttribute (int iAttr, String sValue) {
        addAttribute (iAttr,  sValue, true);
    }

    public int getValueAsInt () {
        // Truncates toward zero, so 2.7 gives 2.
        return (int) m_InputDoubleValue;
    }

    public double getValueAsDouble () {
        return m_InputDoubleValue;
    }

    public int getTreamentPlanID () {

        return m_TreatmentPlanID;
    }

    /**
     * Object.clone is shallow, so the clone shares every list, the selection, the menu path and
     * the proxies with the original.
     */
    public Object clone () {
        Object o = null;
        try {
            o = super.clone ();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace ();
        }
        return (o);
    }

    // Accessors follow

    public PlainSelection getSelection () {

        // Hands out the selection's clone rather than the field itself.
        return (PlainSelection) m_Selection.clone ();
    }

    /**
     * These setters only change fields, without a dirty state or attribute update. The values
     * reach the attributes only when addDentalNoteAttrs runs, at construction or through
     * updateSelectionAttributes.
     */
    public void setNumericInput (NumericInputType type, double inputValue) {

        m_InputType = type;
        m_InputDoubleValue = inputValue;
    }

    public void setInputText (String inputText) {

        m_InputStringValue = inputText;
    }

    public void setMaterial (AMaterial material, String lot) {

        m_MaterialID = (material == null ? 0 : material.getMaterialID());
        m_MaterialLot = lot;
    }

    public void setSelection (PlainSelection selection) {

        // Only replaces the field. changeSelection also marks SELECTION_CHANGED so that
        // updateDatabase rewrites the selection rows.
        m_Selection = selection;
    }

    public void changeSelection (PlainSelection selection) {

        m_Selection = selection;
        m_Dirty = Dirty.SELECTION_CHANGED;
    }

    public static String getToothRangeString (PlainSelection selection) {
        return (selection == null ? "?" : selection.asString ());
    }

    public LociType getLociType () {

        return (LociType.NONE);
    }

    public String getMaterialLot () {

        return m_MaterialLot;
    }

    public int getGroup () {
        return m_GroupID;
    }

    public int getActionID () {
        return m_ActionID;
    }

    public int getPatientID () {
        // Needs the session, which exists only when construction had both a user and a patient, or
        // when loaded from the database.
        return (m_DentalSession.getPatientID ());
    }

    public int getMaterialID () {
        return m_MaterialID;
    }

    public String getInputText () {

        return m_InputStringValue;
    }

    public NumericInputType getInputType () {

        return m_InputType;
    }

    public DentalMenuItem getDentalMenuItem () {
        // Resolves the last menu id of the path through the shared record's clinical content.
        // Returns null for a missing or empty path.
        if (m_MenuPath != null) {
            int size = m_MenuPath.size ();
            if (size == 0) {
                return (null);
            }
            int menuID = m_MenuPath.getMenuIDat (size - 1);
            return (m_DR.getClinicalContent ().getMenu (menuID));
        }
        return (null);
    }

    public static String plugin (String string, String tag, String inserted) {
        // Replaces the first occurrence of the tag. Non-empty text gets a leading space unless the
        // tag starts the string, and a trailing space unless the tag ends it; "[r]decay" with "11"
        // gives "11 decay". Empty text removes the tag without adding spaces.
        int pos = string.indexOf (tag);
        if (pos < 0) {
            return (string);
        }

        if (inserted.length () > 0) {

            // For "[,]", one whitespace character before the tag is replaced as well, so "A [,]B"
            // with "," becomes "A,B", and no spaces are added.
            if (tag.equals ("[,]") && pos > 0 ) {
                if (Character.isWhitespace (string.charAt (pos - 1))) {// OK but not great in certain situations...
                    string = string.substring (0, pos - 1) + inserted + string.substring (pos + tag.length ());
                } else {
                    string = string.substring (0, pos) + inserted + string.substring (pos + tag.length ());
                }
                return string;
            }

            if (pos > 0) {
                inserted = " " + inserted;
            }

            if (pos < string.length () - tag.length ()) {
                inserted = inserted + " ";
            }
        }

        string = string.substring (0, pos)
                + inserted
                + string.substring (pos + tag.length ());

        return string;
    }

    public static String pluginReverse (String strXin, String sToken, String sStrOut) {

        // Works like plugin but on the last occurrence. A null replacement returns the text
        // unchanged.
        if (sStrOut == null) {
            return strXin;// null out, no text
        }
        int pos = strXin.lastIndexOf (sToken);
        if (pos == -1) {
            return strXin;
        }

        if (sStrOut.length () > 0) {

            if (sToken.equals ("[,]") && pos > 0) {
                if (Character.isWhitespace (strXin.charAt (pos - 1))) {// OK but not great in certain situations...
                    strXin = strXin.substring (0, pos - 1) + sStrOut + strXin.substring (pos + sToken.length ());
                } else {
                    strXin = strXin.substring (0, pos) + sStrOut + strXin.substring (pos + sToken.length ());
                }
                return strXin;
            }

            if (pos > 0) {
                sStrOut = " " + sStrOut;
            }

            if (pos < strXin.length () - sToken.length ()) {
                sStrOut = sStrOut + " ";
            }
        }

        strXin = strXin.substring (0, pos)
                + sStrOut
                + strXin.substring (pos + sToken.length ());

        return (strXin);
    }

    public static String plugInTootRange (String string, String toothRange) {
        return (plugin (string, "[r]", toothRange));
    }

    public static String plugInMucosalArea (String string, String mucosal) {
        return (plugin (string, "[m]", mucosal));
    }

    private String plugInMaterialNameAndAmount (String structText) {
        return (plugInMaterialNameAndAMount (structText, m_MaterialID, m_InputDoubleValue));
    }

    public static String plugInMaterialNameAndAMount (
        String structText,
        int materialID,
        double inputDouble) {

        // A material id below 1 clears [a]. A known material fills [av] with the total volume when
        // the amount is positive, then fills [a] with its name in link markup. An unknown material
        // clears [a] and leaves [av] as it is.
        if (materialID < 1) {
            return (plugin (structText, "[a]", ""));
        }

        String materialName = "";
        AMaterial material = MaterialsMgr.getAMaterial (materialID);
        if (material != null) {
            materialName = "(<a>" + material.getName () + "</a>)";
            if (inputDouble > 0) {
                structText = plugin (structText, "[av]", getTotalVolume (material, inputDouble));
            }
        }

        return (plugin (structText, "[a]", materialName));
    }

    private static String getTotalVolume (AMaterial material, double iprc) {
        // Multiplies the integer part of the amount by the material's unit volume; 2.7 with a unit
        // volume of 5 gives "10".
        return Integer.toString (((int) iprc) * material.getUnitVolume ());
    }

    private String plugInNumericValue (String structText) {
        return (plugInNumericValue (structText, m_InputType, m_InputDoubleValue));
    }

    public static String plugInNumericValue (String structText, NumericInputType inputType, double inputValue) {
        String s = "???";

        NumericInputType optionInputType = inputType;
        // INTEGER and PIECES print the truncated value, so 3.0 shows "3". Other types use
        // Double.toString, so 1.5 shows "1.5". The unit name follows after a space when Units
        // knows one.
        if (optionInputType == NumericInputType.INTEGER
                || optionInputType == NumericInputType.PIECES) {
            s = Integer.toString ((int) inputValue);
        } else {
            s = Double.toString (inputValue);
        }
        String units = Units.getUnitName (optionInputType);
        if (units != null) {
            s = s + " " + units;
        }
        structText = plugin (structText, "[n]", s);
        return (structText);
    }

    public static String plugInAttributes (String structText, LinkedList<AttributeValue> attributes) {

        String fixed = "";
        AttributeType type;
        Object value;
        String tag, sa;

        // Per attribute: HAS_CONDITION contributes nothing, and CUSTOM only contributes string
        // values. Other types give their plugin text for TRUE, a number for Double or Integer
        // values, and the text for String values, where "Undefined Clinical Condition" becomes
        // empty. Each call fills only one tag occurrence, so repeated tags are filled in list
        // order.
        for (AttributeValue av : attributes) {
            type = av.m_AttributeType;
            value = av.m_AttributeValue;

            tag = AttributeType.getTag (type);

            sa = null;
            if (type != AttributeType.HAS_CONDITION) {
                if (type != AttributeType.CUSTOM) {
                    if (value == Boolean.TRUE) {
                        sa = AttributeType.getPluginText (type);
                    } if (value instanceof Double) {
                        sa = Double.toString ((Double) value);
                    }
                    if (value instanceof Integer) {
                        sa = Integer.toString ((Integer) value);
                    }
                }
                if (value instanceof String) {
                    sa = (String) value;
                    if ( sa.equals ("Undefined Clinical Condition") ) {
                        sa = "";
                    }
                }
            }

            if (sa != null) {

                // Surface types are collected into a single comma-joined list, which is placed at
                // the LINGUAL tag after the loop.
                if (type == AttributeType.LINGUAL
                        || type == AttributeType.DISTAL
                        || type == AttributeType.OCCLUSAL
                        || type == AttributeType.MESIAL
                        || type == AttributeType.BUCCAL) {
                    if (fixed.length () > 0) {
                        fixed += ",";
                    }
                    fixed += sa;// all the surface markers into 1 statement
                    continue;
                }

                // Measurement-like types all fill the [n] tag instead of their own tag.
                if (type == AttributeType.DECIMAL
                        || type == AttributeType.HEIGHT
                        || type == AttributeType.INTEGER
                        || type == AttributeType.LENGTH
                        || type == AttributeType.SIZE
                        || type == AttributeType.WIDTH) {
                    structText = plugin (structText, "[n]", sa);
                    continue;
                }

                structText = plugin (structText, tag, sa);
            }
        }

        structText = plugin (structText, AttributeType.getTag (AttributeType.LINGUAL), fixed);

        // Every "[-]" becomes "-". Then every remaining attribute tag, from FIRST up to END, is
        // removed so unfilled tags never show.
        while (structText.indexOf ("[-]") >= 0 ) {
            structText = plugin (structText, "[-]", "-");
        }

        for (AttributeType at = AttributeType.FIRST; at != AttributeType.END; at = (AttributeType) at.next ()) {
            tag = AttributeType.getTag (at);
            while (structText.indexOf (tag) >= 0) {
                structText = plugin (structText, tag, "");
            }
        }

        return (structText);
    }

    public String plugInInputText (String structText) {
        return (plugInInputText (structText, m_InputStringValue));
    }

    public static String plugInInputText (String structText, String inputText) {
        // Non-empty input text is shown in single quotes; empty or null input clears [t].
        String s = "";
        if (inputText != null && inputText.length () > 0) {
            s = "'" + inputText + "'";
        }
        return (plugin (structText, "[t]", s));
    }

    private String plugInImageInfo (String structText) {
        // The study reference is preferred over the image reference, and [i] is cleared when
        // neither exists.
        String s = "";
        if (m_StudyRefString != null) {
            s = "(<a>" + m_StudyRefString + "</a>)";
        } else if (m_ImageRefString != null) {
            s = "(<a>" + m_ImageRefString + "</a>)";
        }
        return (plugin (structText, "[i]", s));
    }


    private String plugInNoLongerAppliesRef (String structText) {

        String s = "";
        // The default reference of -1 skips this. Otherwise the referenced note's text is looked
        // up once among the manager's notes and cached; a placeholder naming the id is cached when
        // no note matches.
        if (m_NoLongerAppliesRef > 0) {
            if ( m_NoLongerAppliesRefString == null ) {

                ADentalNote aNote;
                for (Iterator i = m_DR.getDentalNotesMgr ().getNotes ().iterator (); i.hasNext ();) {
                    aNote = (ADentalNote) i.next ();
                    if ( aNote.getNoteID () == m_NoLongerAppliesRef ) {
                        m_NoLongerAppliesRefString = aNote.asString(m_DR.getClinicalContent(), true);
                        break;
                    }
                }
            }
            if ( m_NoLongerAppliesRefString == null ) {
                m_NoLongerAppliesRefString = "<note id "+ m_NoLongerAppliesRef + " no longer exists>";
            }
            s = "(<a>" + m_NoLongerAppliesRefString + "</a>)";
        }
        return (plugin (structText, "[dn]", s));
    }

    public String getNoLongerAppliesRefString () {
        return m_NoLongerAppliesRefString;
    }

    public String getAccessReason () {
        String s; 
        // Maps stored reason codes to display text; code 5 is also the constructor's stand-alone
        // default, and unknown codes give a placeholder.
        switch (m_AccessReasonCode) {
        case 1:
            s = "new patient exam";
            break;
        case 2:
            s = "urgent condition";
            break;
        case 3:
            s = "recall exam";
            break;
        case 4:
            s = "treatment re-evaluation";
            break;
        case 5:
            s = "treatment in progress";
            break;
        case 20:
            s = "update/no visit";
            break;
        case 30:
            s = "office work";
            break;
        default:
            s = "?access reason?";
        }
        return (s);
    }

    public String plugInImagingPlan (String structText) {
        String s ="";
        // [iu] gets the plan's used image count and [in] its planned count. Without a plan, they
        // get 0 and the integer part of the numeric input.
        if (m_ImagingPlan != null) {
            int iImages = m_ImagingPlan.getPlanImageCount ();
            structText = plugin (structText, "[iu]", Integer.toString (m_ImagingPlan.getImageCount ()));
            structText = plugin (structText, "[in]", Integer.toString (iImages));
        } else {
            structText = plugin (structText, "[iu]", Integer.toString (0));
            structText = plugin (structText, "[in]", Integer.toString ((int) m_InputDoubleValue));
        }
        return (structText);
    }


    public String plugInTemplateName (String structText) {
        String s = "";
        // The template name is wrapped in parentheses; with no name, [tn] is cleared.
        if (m_TemplateName != null) {
            s = "(" + m_TemplateName + ")";
        }
        return (plugin (structText, "[tn]", s));
    }

    public String plugInMinus (String structText) {
        return (plugin (structText, "[-]", "-"));
    }

    public static String plugInComma (String structText) {
        // Replaces "[,]" tags from the last backward, one per recursive call: a tag with text
        // after it becomes ",", and a trailing one is dropped. Example: "A [,] B [,]" first
        // becomes "A [,] B ", then "A, B ".
        int pos = structText.lastIndexOf ("[,]");
        String rv = "";
        if (pos >= 0) {
            if (structText.trim ().length () > pos + "[,]".length ()) {
                rv = plugInComma (pluginReverse (structText, "[,]", ","));
            } else {                
                rv = plugInComma (pluginReverse (structText, "[,]", ""));
            }
            return (rv);
        }
        return (structText);
    }

    public String plugInParent (String string) {
        // Fills [parent] with the parent text of the final menu node, or clears it when that node
        // is missing.
        if (m_MenuPath == null || m_MenuPath.isEmpty()) {
            return string;
        }
        DentalMenuItem item = m_MenuPath.getFinalNode (m_DR.getClinicalContent ());
        String ptn = "";
        if (item != null) {
            ptn = item.getParentText ();
        }
        return plugin (string, "[parent]", ptn);
    }

    public String getFormattedDescription (String structText, boolean mangleText) {

        // An empty path returns a fixed problem message. With mangleText, both [r] and [m] are
        // filled with the selection's tooth-range string.
        if (m_MenuPath == null || m_MenuPath.isEmpty()) {
            return "Dental Note Problem, menupath is empty";
        }
        if (mangleText) {
            structText = plugInTootRange (structText, getToothRangeString (m_Selection));
            structText = plugInMucosalArea (structText, getToothRangeString (m_Selection));
        }
        structText = plugInParent (structText);// *** IMPORTANT ORDER ANY TEXT INSERTED FOLLOWING COULD CONTAIN TAG STRINGS
        // The attribute step ends by clearing every leftover attribute tag. Text inserted before
        // it is therefore subject to that clearing, while text inserted by later steps is not.
        structText = plugInAttributes (structText, m_Attributes);
        structText = plugInMaterialNameAndAmount (structText);// *** IMPORTANT ORDER
        structText = plugInNumericValue (structText);
        structText = plugInInputText (structText);// *** IMPORTANT ORDER
        structText = plugInImageInfo (structText);
        structText = plugInTemplateName (structText);
        structText = plugInNoLongerAppliesRef (structText);
        structText = plugInMinus (structText);
        structText = plugInComma (structText);
        structText = plugInImagingPlan (structText);
        return (structText);
    }

    public boolean canDisplayToothRange (RootDesc rootDesc, int atOrBeforePos) {
        // True when the menu text at the given position contains [r]; a negative position gives
        // false.
        if (atOrBeforePos < 0 ) {
            return false;
        }

        String description = m_MenuPath.getMenuText (rootDesc, atOrBeforePos);
        if (description.contains ("[r]")) {
            return true;
        }

        return (false);
    }

    public String asString (RootDesc rootDesc, boolean mangleText) {
        // Formats the text of the final menu node, which is how other notes and getPlainString
        // render this note.
        String description = m_MenuPath.getFinalNodeText (rootDesc);
        return (getFormattedDescription (description, mangleText));
    }

    public MenuPath getMenuPath () {

        return m_MenuPath;
    }

    public String toString () {

        return ("ProgressNote(,action=" + m_ActionID
                + ",artifact=" + m_MaterialID
                + ",group=" + m_GroupID
                + ",menus=" + m_MenuPath
                + ")");
    }

    public ApprovalStatus getApprovalState () {

        return (m_ApprovalStatus);
    }

    public void setApproved (DentalRecord DR, ApprovalStatus eApprovalStatus, int iWho) {

        // Sets APPROVAL_CHANGED so that updateDatabase writes the status and, for approved imaging
        // plans, a new expiry. Appends a history entry with server date and time and the name
        // resolved through the notes manager.
        m_ApprovalStatus = eApprovalStatus;
        m_Dirty = Dirty.APPROVAL_CHANGED;
        RxDateTime svrdt = DR.getServerTime ();
        int iDate = svrdt.m_Date;
        int iTime = svrdt.m_Time;
        addApprovedDateTimeByName (iDate, iTime, iWho, DR.getDentalNotesMgr ().getName (iWho));
    }

    public void setApproved2 (DentalRecord DR, ApprovalStatus eApprovalStatus, int iWho) {

        // Unlike setApproved, this writes the status, updater and server date and time straight
        // into the proxy without setting a dirty state, so it needs an existing DentalNote and
        // persists only through a later write of that note.
        m_ApprovalStatus = eApprovalStatus;
        RxDateTime svrdt = DR.getServerTime ();
        int iDate = svrdt.m_Date;
        int iTime = svrdt.m_Time;
        addApprovedDateTimeByName (iDate, iTime, iWho, DR.getDentalNotesMgr ().getName (iWho));
        m_DentalNote.setApprovalStatus (m_ApprovalStatus.intValue ());
        m_DentalNote.setUpdatedBy (iWho);
        m_DentalNote.setUpdatedDate (svrdt.m_Date);
        m_DentalNote.setUpdatedTime (svrdt.m_Time);
    }

    public void setDeleted () {

        if (m_ApprovalStatus != ApprovalStatus.APPROVED) {
        }
        // Marks the note for the deletion path of the next updateDatabase.
        m_Dirty = Dirty.DELETE;
    }

    public static int perioLocKindToAttributeType (PerioKindType kind, PerioLocType loc) {

        // Packs kind and location into one code. Example: kind 1 and location 3 give 2000 + 64 + 3
        // = 2067, and the inverse methods recover location 3 through % 64 and kind 1 through / 64.
        // This holds only while location values stay below 64.
        return (2000 + kind.intValue () * 64 + loc.intValue ());
    }

    private PerioLocType perioLocFromAttributeType (int attrType) {

        return (PerioLocType.fromInt ((attrType - 2000) % 64));
    }

    private PerioKindType perioKindFromAttributeType (int attrType) {

        return (PerioKindType.fromInt ((attrType - 2000) / 64));
    }

    private void addPerioAttributes (Perio perio) {

        if (DEBUG_WRITE) {
            System.out.println ("addPerioAttributes()");
        }
        // Codes 1000–1003 hold mobility, sub- and supra-gingival flags and attached gingiva; zero
        // values are skipped as usual.
        addAttribute (
                1003,
                perio.getAttachedGingiva ());
        addAttribute (
                1000,
                perio.getMobility ());
        addAttribute (
                1001,
                (perio.hasSubGingeval () ? 1 : 0));
        addAttribute (
                1002,
                (perio.hasSupraGingeval () ? 1 : 0));

        PerioKindType kind;
        PerioLocType loc;
        int i;
        // Only measurements above 0 are written, so absent and zero measurements both read back as
        // 0 and are marked missing by getDentalNoteAttrInt2.
        for (kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next ()) {
            for (loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next ()) {

                i = perio.getMeasurement (kind, loc);
                if (i > 0) {
                    if (DEBUG_WRITE) {
                        System.out.println ("addAttribute() "
                                + ADentalNote.perioLocKindToAttributeType (kind, loc)
                                + " " + i);
                    }
                    addAttribute (
                            ADentalNote.perioLocKindToAttributeType (kind, loc),
                            i);
                }
            }
        }
    }
    /**
     * Static, so every note shares the record most recently passed to any constructor.
     */
    private static DentalRecord m_DR;
    private int m_AccessReasonCode;
    private int m_TreatmentPlanID;
    private int m_GroupID;
    private int m_Date;
    private int m_Time;
    private int m_ActionID;
    private int m_MaterialID;
    private String m_MaterialLot;
    private int m_ImageID;
    private int m_ViewID = 0;
    private boolean m_ImageIsDiagnostic;
    private String m_ImageRefString;
    private int m_StudyID;
    private String m_StudyRefString;
    private NumericInputType m_InputType = NumericInputType.NONE;
    private double m_InputDoubleValue;
    private String m_InputStringValue;
    private LinkedList<AttributeValue> m_Attributes = new LinkedList ();
    private PlainSelection m_Selection = new PlainSelection ();
    private MenuPath m_MenuPath = new MenuPath ();
    private ApprovalStatus m_ApprovalStatus = ApprovalStatus.REQUIRES_APPROVAL;
    private int m_ImagePlanID;
    /**
     * Public, so callers read and replace the plan directly.
     */
    public CImagingPlan m_ImagingPlan;
    /**
     * The image count captured when the plan was loaded or last approved; checkIfImagingPlanUsed
     * compares against it.
     */
    public int m_ImagingPlanUsed;
    private NoteTypeType m_NoteType;
    private String m_TemplateName;
    private int m_ImagePlanExpiryTime;
    /**
     * Transient fields are not serialized. After Java deserialization they are null, because field
     * initializers do not run again.
     */
    private transient DentalSession m_DentalSession;
    private transient DentalNote m_DentalNote;
    private transient Hashtable<Integer, DentalNoteAttr> m_DentalNoteAttrHash =
            new Hashtable<> ();
    private transient LinkedList<DentalNoteAttr> m_DentalNoteAttrs;
    /**
     * Rows created since the last write, flushed as inserts.
     */
    private transient LinkedList<DentalNoteAttr> m_NewDentalNoteAttrs = new LinkedList<> ();
    /**
     * Existing rows edited in place, flushed as updates.
     */
    private transient LinkedList<DentalNoteAttr> m_ChangedDentalNoteAttrs =
            new LinkedList<> ();
    /**
     * Rows taken out of the list, flushed as status-3 updates.
     */
    private transient LinkedList<DentalNoteAttr> m_RemovedDentalNoteAttrs =
            new LinkedList<> ();
    private Dirty m_Dirty = Dirty.CLEAN;
    private int m_NoLongerAppliesByID;
    private String m_RName;
    /**
     * Parallel approval history lists, kept in step by addApprovedDateTimeByName.
     */
    protected ArrayList<String> m_AName;
    private ArrayList<Integer> m_ApprovedByID;
    protected ArrayList<Integer> m_ApprovedDate;
    protected ArrayList<Integer> m_ApprovedTime;
    private String m_NLAName;
    private String m_NLAReason;
    private int m_NoLongerAppliesDate;
    private int m_NoLongerAppliesTime;
    private boolean m_IsAlert;
    private LinkedList<String> m_ImageLinks = new LinkedList<> ();
    private LinkedList<Integer> m_ImageLinkIds = new LinkedList<> ();
    private LinkedList<String> m_ErgoLinks = new LinkedList<> ();
    private LinkedList<Long> m_ErgoLinkIds = new LinkedList<> ();
    private String m_FreeEvaluation;
    /**
     * -1 means no grade has been given.
     */
    private int m_GradeEvaluation = -1;
    /**
     * -1 means this note refers to no other note; plugInNoLongerAppliesRef only resolves positive
     * ids.
     */
    private int m_NoLongerAppliesRef = -1;// no reference to note no longer applies
    private String m_NoLongerAppliesRefString;
    private boolean m_NoLongerApplies = false;
    // consult notes referenced from this note
    private LinkedList<Integer> m_ConsultRef = new LinkedList<> ();
    private String m_ConsultString = null;
    private LinkedList<String> m_ConsultLinkStrings = new LinkedList<> ();
    private LinkedList<Integer> m_FreeTextRef = new LinkedList<> ();
    private String m_FreeTextString = null;
    private LinkedList<String> m_FreeTextLinkStrings = new LinkedList<> ();

    public Boolean m_HasPerio = null;

    /**
     * Group id of the note last applied by applyPerioMeasurements, shared by every note.
     */
    static int m_LastPerioGroup = -1;

    public boolean[] applyPerioMeasurements (Tooth tooth) {

        // When the group differs from the previous call, the model's two-, four- and six-point
        // measurements are all cleared first, so the first note of a new group starts a fresh
        // chart.
        if (m_LastPerioGroup != getGroup()) {
            // new stripe of perio measurement
            m_DR.getModel ().clearPerioMeasurements (MeasurementType.TWO_POINT);
            m_DR.getModel ().clearPerioMeasurements (MeasurementType.FOUR_POINT);
            m_DR.getModel ().clearPerioMeasurements (MeasurementType.SIX_POINT);
        }
        m_LastPerioGroup = getGroup();

        // Copies the summary values and every kind/location measurement onto the tooth, using 0
        // for missing codes. Returns, per location, true when any kind has a stored code there.
        Perio perio = tooth.getPerio ();
        perio.setAttachedGingiva (
                getDentalNoteAttrInt (1003));
        perio.setMobility (
                getDentalNoteAttrInt (1000));
        perio.setSubGingeval (
                getDentalNoteAttrInt (1001) != 0);
        perio.setSupraGingeval (
                getDentalNoteAttrInt (1002) != 0);

        PerioKindType kind;
        PerioLocType loc;
        int i;
        for (kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next ()) {
            for (loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next ()) {

                i = getDentalNoteAttrInt (perioLocKindToAttributeType (kind, loc));
                perio.setMeasurement (kind, loc, i);
            }
        }

        // now check for missing values (presumably when range > 1 tooth) so we don't lose old measurement
        boolean[] bb = new boolean [PerioLocType.size];

        for (kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next ()) {
            for (loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next ()) {

                i = getDentalNoteAttrInt2 (perioLocKindToAttributeType (kind, loc));
                // A return of -1 marks a missing code, so only stored locations are flagged.
                if (i >= 0) {
                    bb[loc.intValue ()] = true;
                }
            }
        }
        return bb;
    }

    // delta measurements for the perio
    public boolean[] applyPerioDeltaMeasurements (Tooth tooth, boolean start) {

        // Decodes the same measurement codes into the start or end delta slots depending on the
        // flag, without the group-based clearing.
        Perio perio = tooth.getPerio ();
        PerioKindType kind;
        PerioLocType loc;
        int i;
        for (kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next ()) {
            for (loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next ()) {

                i = getDentalNoteAttrInt (perioLocKindToAttributeType (kind, loc));
                if (start) {
                    perio.setDeltaStartMeasurement (kind, loc, i);
                } else {
                    perio.setDeltaEndMeasurement (kind, loc, i);
                }
            }
        }

        // now check for missing values (presumably when range > 1 tooth) so we don't lose old measurement
        boolean[] bb = new boolean [PerioLocType.size];
        // Flags locations the same way applyPerioMeasurements does, so the caller can tell which
        // locations this note supplied.
        for (kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType) kind.next ()) {
            for (loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType) loc.next ()) {

                i = getDentalNoteAttrInt2 (perioLocKindToAttributeType (kind, loc));
                if (i >= 0) {
                    bb[loc.intValue ()] = true;
                }
            }
        }
        return bb;
    }

    public int getRecordedDate () {
        return (m_Date);
    }
    public int getRecordedTime () {
        return (m_Time);
    }
    public ArrayList<Integer> getApprovedDates () {
        return m_ApprovedDate;
    }
    public ArrayList<Integer> getApprovedTimes () {
        return m_ApprovedTime;
    }
    public ArrayList<Integer> getApprovedBys () {
        return m_ApprovedByID;
    }
    public int getApprovedBy () {
        // Returns the first recorded approver, while updateDatabase and
        // checkIfImageApprovalExpired use the most recent one.
        if (m_ApprovedByID != null && ! m_ApprovedByID.isEmpty()) {
            return m_ApprovedByID.get (0);
        } else {
            return 0;
        }
    }
    public int getApprovedDate () {
        // Returns the first recorded approval date, or 0 when there is none.
        if (m_ApprovedDate != null && ! m_ApprovedDate.isEmpty()) {
            return (m_ApprovedDate.get (0));
        } else {
            return 0;
        }
    }
    public int getNoLongerAppliesDate() {
        return m_NoLongerAppliesDate;
    }
    public int getNoLongerAppliesTime() {
        return m_NoLongerAppliesTime;
    }
    public void setNoLongerAppliesDate(int m_NoLongerAppliesDate) {
        this.m_NoLongerAppliesDate = m_NoLongerAppliesDate;
    }
    public void setNoLongerAppliesTime(int m_NoLongerAppliesTime) {
        this.m_NoLongerAppliesTime = m_NoLongerAppliesTime;
    }
    public long getRecordedDateTime () {
        // Combines the stored date and time ints into one long through RxTimeTools, suitable for
        // ordering notes.
        return (RxTimeTools.dateTimeToLong (m_Date, m_Time));
    }
    public int getImageID () {
        return (m_ImageID);
    }
    public String getImageRefString () {
        return (m_ImageRefString);
    }
    public int getStudyID () {
        return (m_StudyID);
    }
    public int getView3dID () {
        return (m_ViewID);
    }
    public String getStudyRefString () {
        return (m_StudyRefString);
    }
    public DentalNote getNote () {
        return (m_DentalNote);
    }
    public ArrayList<String> getApprovedName () {
        // Returns null rather than an empty list when no approval was recorded.
        if (m_AName != null && ! m_AName.isEmpty()) {
            return (m_AName);
        } else {
            return null;
        }
    }
    public int getNoLongerAppliesBy() {
        return m_NoLongerAppliesByID;
    }
    public String getNoLongerAppliesName() {
        return m_NLAName;
    }
    public String getNoLongerAppliesReason() {
        return m_NLAReason;
    }
    public void setNoLongerAppliesBy(int m_NoLongerAppliesBy) {
        this.m_NoLongerAppliesByID = m_NoLongerAppliesBy;
    }
    public void setNoLongerAppliesName(String m_NLAName) {
        this.m_NLAName = m_NLAName;
    }
    public void setNoLongerAppliesReason(String m_NLAReason) {
        this.m_NLAReason = m_NLAReason;
    }
    public String getRecordedName () {
        return (m_RName);
    }
    public void setNote (DentalNote note) {
       m_DentalNote = note;
    }
    public int getNoteID () {
        // Returns -1 until a proxy exists, which is the case for notes built without a user and
        // patient.
        if (m_DentalNote != null) {
            return (m_DentalNote.getNoteID ());
        } else {
            return -1;
        }
    }
    public NoteTypeType getNoteType () {
        return (m_NoteType);
    }
    public boolean isDiagnostic () {
        return (m_ImageIsDiagnostic);
    }
    public boolean isAlert () {
        return (m_IsAlert);
    }
    public void setIsAlert (boolean alert) {
        // Turning the alert on writes code 14 with value 1 as a new row; turning it off removes
        // the row, queued for deletion. Both set ALERT, and an unchanged flag leaves the dirty
        // state alone.
        if (m_IsAlert && !alert) {
            removeDentalNoteAttr (14);
            m_Dirty = Dirty.ALERT;
        }
        if (!m_IsAlert && alert) {
            addAttribute (14, 1);
            m_Dirty = Dirty.ALERT;
        }
        m_IsAlert = alert;
    }
     public Object getCustomConditionAttributeValue (String cc, AttributeType at) {
         AttributeValue aTo;
         // Returns the first entry matching both condition name and type, or null when none
         // matches.
         for (Iterator i = m_Attributes.iterator (); i.hasNext ();) {
             aTo = (AttributeValue) i.next ();
             if (aTo.m_CustomCondition.equals (cc) && aTo.m_AttributeType.equals (at)) {
                 return aTo.m_AttributeValue;
             }
         }
         return null;
     }
     public LinkedList<AttributeValue> getAttributeValues () {
         return (m_Attributes);
     }
     public void setAttributeValues (LinkedList<AttributeValue> lto) {
         // Replaces the list used for rendering right away. Stored attributes change only when
         // addDentalNoteAttrs rebuilds them.
         m_Attributes = lto;
     }
}
