/*
 * Holds one step of a treatment plan edit and converts lists of such steps to and from flat
 * PlanAttr records for storage. toAttrs writes one attr per known step type, numbered 300 plus the
 * step type number, and packs the step's fields into that attr's int, double and string slots by a
 * layout chosen per type. After each written step attr, toAttrs adds one attr per selection entry,
 * numbered 100 plus the tooth site number. fromAttrs reads such a list back: attrs numbered 301 to
 * 398 are decoded as steps, and each unit gets the selection attrs whose double value equals its
 * attr ID. The slot layout for a type in toAttrs must match the one read in fromAttrs, and neither
 * method reads the fields of the instance it is called on.
 */
package sytavio.txplan;

import java.util.LinkedList;

import sytavio.enums.NumericInputType;
import sytavio.enums.PlanStepType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.AreaSet;
import sytavio.notes.ExtraoralAreaSet;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

public class PlanStepUnit {
    /**
     * Selects which slots toAttrs fills and fromAttrs reads; equals compares it with != so two
     * units match only when both hold the same reference.
     */
    PlanStepType m_StepType;
    String m_Name;
    String m_NoteText;
    int    m_NoteId;
    int    m_GroupId;
    /**
     * Tooth sites and areas picked for this step; written as separate attrs after the step attr
     * and not compared by equals.
     */
    PlainSelection m_Selection;
    int    m_OptionId;
    int    m_MenuId;
    int    m_FatherId;

    int    m_PlanId; // this is the ID of the plan.
    int    m_NodeId; // this is the ID of a group or subgroup or visit or treatment
    /**
     * Fourth colon-separated ID in the string slot of the add-treatment step types.
     */
    int    m_TFatherId;

    String  m_Prognosis;
    String  m_Price;
    String  m_Phase;
    String  m_Completion;
    /**
     * Completion flag, written by SET_COMPLETED as a decimal string and parsed back only when that
     * string is non-empty.
     */
    int     m_Completed;
    /**
     * Read by fromAttrs from the double slot of a SET_COMPLETED attr.
     */
    int     m_CompletedDate;
    /**
     * Approval date, time and user: ADD_APPROVAL packs all three into one semicolon string, while
     * SET_APPROVED spreads them over the int, double and string slots.
     */
    int     m_ApprovedDate;
    int     m_ApprovedTime;
    int     m_ApprovedBy;
    /**
     * Creation stamp, copied into the attr's updated date, time and by on write and copied back
     * from them on read.
     */
    int     m_CreatedDate;
    int     m_CreatedTime;
    int     m_CreatedBy;

    /**
     * Only used by ADD_INPUT_INFO; an ID of zero or less means no material is written, and the lot
     * is then dropped as well.
     */
    public int m_MaterialID;
    public String m_MaterialLot;

    /**
     * Numeric input kind and values of ADD_INPUT_INFO; the string value is the free text of
     * ADD_INPUT_FREE_TEXT1.
     */
    public NumericInputType m_InputType;
    public double           m_InputDoubleValue;
    public String           m_InputStringValue;


    /**
     * Compares type, IDs, approval, completed flag and the text fields; selection, option, menu,
     * creation stamp, completed date, input values and material are ignored, so units differing
     * only in those count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof PlanStepUnit) {
            PlanStepUnit psuObject = (PlanStepUnit)obj;
            if (m_StepType != psuObject.m_StepType ) {
                return false;
            }
            if (m_NoteId != psuObject.m_NoteId) {
                return false;
            }
            if (m_NodeId != psuObject.m_NodeId) {
                return false;
            }
            if (m_GroupId != psuObject.m_GroupId) {
                return false;
            }
            if (m_PlanId != psuObject.m_PlanId) {
                return false;
            }
            if (m_FatherId != psuObject.m_FatherId) {
                return false;
            }
            if (m_TFatherId != psuObject.m_TFatherId) {
                return false;
            }
            if (m_ApprovedDate != psuObject.m_ApprovedDate) {
                return false;
            }
            if (m_ApprovedTime != psuObject.m_ApprovedTime) {
                return false;
            }
            if (m_ApprovedBy != psuObject.m_ApprovedBy) {
                return false;
            }
            if (m_Completed != psuObject.m_Completed) {
                return false;
            }
            // Two nulls count as equal; null against non-null, or non-null against null through
            // String.equals, counts as different, and the same pattern repeats for each text field
            // below.
            if (m_NoteText == null && psuObject.m_NoteText != null) {
                return false;
            }
            if (m_NoteText != null && !m_NoteText.equals(psuObject.m_NoteText) ) {
                return false;
            }

            if (m_Name == null && psuObject.m_Name != null) {
                return false;
            }
            if (m_Name != null && !m_Name.equals(psuObject.m_Name) ) {
                return false;
            }

            if (m_Prognosis == null && psuObject.m_Prognosis != null) {
                return false;
            }
            if (m_Prognosis != null && !m_Prognosis.equals(psuObject.m_Prognosis) ) {
                return false;
            }

            if (m_Price == null && psuObject.m_Price != null) {
                return false;
            }
            if (m_Price != null && !m_Price.equals(psuObject.m_Price) ) {
                return false;
            }
            if (m_Phase == null && psuObject.m_Phase != null) {
                return false;
            }
            if (m_Phase != null && !m_Phase.equals(psuObject.m_Phase) ) {
                return false;
            }
            if (m_Completion == null && psuObject.m_Completion != null) {
                return false;
            }
            if (m_Completion != null && !m_Completion.equals(psuObject.m_Completion) ) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Builds type:name:node:note:group, for example the type's asString text followed by
        // ":Crown:12:0:3"; a null type prints as "null".
        String string = "";
        string += ((m_StepType != null) ? m_StepType.asString() : "null") + ":" +
                   m_Name + ":" + m_NodeId + ":"+ m_NoteId + ":" + m_GroupId;
        return string;
    }

    /**
     * Encodes the steps of psuLocal, in order, into attrs stamped with the given plan's ID; a step
     * with a null step type throws a NullPointerException when its type number is read.
     */
    public LinkedList<PlanAttr> toAttrs(LinkedList<PlanStepUnit> psuLocal, TreatmentPlan tpTreatmentPlan) {
        LinkedList<PlanAttr> paAttributes = new LinkedList<>();
        for (PlanStepUnit step : psuLocal) {
            PlanAttr paAttribute = new PlanAttr();
            // Step type number plus 300, so type 7 becomes attr type 307; fromAttrs subtracts 300
            // and only accepts 301 to 398.
            paAttribute.setAttrType(100 + 200 + step.m_StepType.intValue());
            paAttribute.setPlanID(tpTreatmentPlan.getPlanID());
            paAttribute.setUpdatedBy(step.m_CreatedBy);
            paAttribute.setUpdatedDate(step.m_CreatedDate);
            paAttribute.setUpdatedTime(step.m_CreatedTime);
            // Set for step types with no layout below, so such steps write nothing.
            boolean drop = false;
            if (step.m_StepType == PlanStepType.SET_AS_PROBLEM) {
                // note ID is put in int value
                paAttribute.setIntValue     (step.m_NoteId);
                // node ID is put in double value
                paAttribute.setDoubleValue  (step.m_NodeId);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_NOTE) {
                // the master NodeID is put in intValue
                paAttribute.setIntValue     (step.m_NodeId);
                paAttribute.setStringValue  (step.m_NoteText);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_APPROVAL) {
                // the master NodeID is put in intValue
                paAttribute.setIntValue     (step.m_NodeId);
                // Date, time and user joined by semicolons, for example 5, 930 and 42 give
                // "5;930;42", which fromAttrs splits back in that order.
                String approval = step.m_ApprovedDate + ";" + step.m_ApprovedTime + ";" + step.m_ApprovedBy;
                paAttribute.setStringValue  (approval);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_NEW_GROUP) {
                // the master NodeID is put in intValue
                paAttribute.setIntValue     (step.m_NodeId);
                paAttribute.setStringValue  (step.m_Name);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_NEW_VISIT) {
                // the master NodeID is put in intValue
                paAttribute.setIntValue     (step.m_NodeId);
                paAttribute.setStringValue  (step.m_Name);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1) {
                // the master NodeID is put in intValue
                paAttribute.setIntValue     (step.m_NodeId);
                // text too long for one attr is split into a second attr of the following step type
                if (step.m_InputStringValue != null && step.m_InputStringValue.length() >= 259) {
                    // A text of 600 characters keeps its first 259 here and passes 341 on; one of
                    // exactly 259 characters passes on an empty rest.
                    String first  = step.m_InputStringValue.substring(0, 259);
                    String second = step.m_InputStringValue.substring(259, step.m_InputStringValue.length());
                    paAttribute.setStringValue  (first);

                    PlanAttr second_attr = new PlanAttr();
                    // The overflow attr gets the type number one above this step's, which
                    // fromAttrs looks up as ADD_INPUT_FREE_TEXT2; it carries no updated date, time
                    // or user.
                    second_attr.setAttrType(step.m_StepType.intValue() + 300 + 1);
                    second_attr.setPlanID(tpTreatmentPlan.getPlanID());
                    second_attr.setIntValue     (step.m_NodeId);
                    // Only 259 more characters are kept, so at most 518 characters of input text
                    // are stored: of the 600 above, the last 82 are not written.
                    if (second.length() >= 259) {
                        second = second.substring(0, 259);
                    }
                    second_attr.setStringValue  (second);
                    // Added before the step's own attr, which is appended further down, so the
                    // overflow attr sits directly before it; fromAttrs matches the pair by that
                    // position.
                    paAttributes.add(second_attr);
                } else {
                    paAttribute.setStringValue  (step.m_InputStringValue);
                }
            }
            else
            if (step.m_StepType == PlanStepType.ADD_INPUT_INFO) {
                // the master NodeID is put in intValue
                paAttribute.setIntValue     (step.m_NodeId);
                paAttribute.setDoubleValue  (step.m_InputDoubleValue);
                // Input type number, then the material ID and lot when present, for example type
                // 2, material 17 and lot A5 give "2;17;A5", while a material ID of 0 gives just
                // "2".
                String string = "" + step.m_InputType.intValue();
                if (step.m_MaterialID > 0) {
                    string += ";" + step.m_MaterialID;
                    if (step.m_MaterialLot != null) {
                        string += ";" + step.m_MaterialLot;
                    }
                }
                paAttribute.setStringValue (string);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP) {
                // the problem ID is put in stringValue, the group ID in intValue
                paAttribute.setStringValue     ("" + step.m_NoteId);
                paAttribute.setIntValue        (step.m_GroupId);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_NEW_OPTION) {
                paAttribute.setStringValue     (step.m_Name);
                paAttribute.setIntValue        (step.m_NodeId);
                // The group ID travels in the double slot and fromAttrs casts it back to int.
                paAttribute.setDoubleValue     (step.m_GroupId);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION
                    ||
                    step.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT
                    ||
                    step.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT) {

                paAttribute.setIntValue        (step.m_OptionId);
                paAttribute.setDoubleValue     (step.m_MenuId);
                // Four IDs joined by colons, for example father 4, node 12, group 0 and TFather 9
                // give "4:12:0:9".
                paAttribute.setStringValue     ("" + step.m_FatherId + ":" + step.m_NodeId + ":" + step.m_GroupId + ":" + step.m_TFatherId);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_NEW_PLAN) {
                paAttribute.setIntValue        (step.m_NodeId);
                paAttribute.setStringValue     (step.m_Name);
            }
            else
            if (step.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN) {
                paAttribute.setStringValue     (step.m_Name);
                // Unlike most types, the node ID goes in the double slot here because the int slot
                // holds the plan ID.
                paAttribute.setDoubleValue     (step.m_NodeId);
                paAttribute.setIntValue        (step.m_PlanId);
            }
            else
            if (step.m_StepType == PlanStepType.SET_PROGNOSIS) {
                paAttribute.setStringValue     (step.m_Prognosis);
                paAttribute.setIntValue        (step.m_NodeId);
            }
            else
            if (step.m_StepType == PlanStepType.SET_PRICE) {
                paAttribute.setStringValue     (step.m_Price);
                paAttribute.setIntValue        (step.m_NodeId);
            }
            else
            if (step.m_StepType == PlanStepType.SET_PHASE) {
                paAttribute.setStringValue     (step.m_Phase);
                paAttribute.setIntValue        (step.m_NodeId);
            }
            else
            if (step.m_StepType == PlanStepType.SET_COMPLETION) {
                paAttribute.setStringValue     (step.m_Completion);
                paAttribute.setIntValue        (step.m_NodeId);
            }
            else
            if (step.m_StepType == PlanStepType.SET_COMPLETED) {
                // This writes the completed flag, which fromAttrs reads back from the string
                // value; the double value, read into the completed date, is left unset here.
                paAttribute.setStringValue     ("" + step.m_Completed);
                paAttribute.setIntValue        (step.m_NodeId);
            }
            else
            if (step.m_StepType == PlanStepType.SET_APPROVED) {
                // The approving user goes in the string slot, the date in the int slot and the
                // time in the double slot.
                paAttribute.setStringValue     ("" + step.m_ApprovedBy);
                paAttribute.setIntValue        (step.m_ApprovedDate);
                paAttribute.setDoubleValue     (step.m_ApprovedTime);
            }
            else
            if (step.m_StepType == PlanStepType.SET_AS_CURRENT) {
                paAttribute.setStringValue     (step.m_Name);
                paAttribute.setIntValue        (step.m_PlanId);
            }
            else {
                drop = true;
            }

            // Applies to every written type: any string slot of 259 characters or more is cut to
            // its first 259 characters.
            if (paAttribute.getStringValue() != null &&
                paAttribute.getStringValue().length() >= 259) {
                String temp = paAttribute.getStringValue().substring(0, 259);
                paAttribute.setStringValue     (temp);
            }

            if (!drop) {
                paAttributes.add(paAttribute);
                // The step's selection attrs follow directly after its own attr, one per entry;
                // dropped steps get none.
                if (step.m_Selection != null && !step.m_Selection.isEmpty()) {
                    for (SelectionEntry entry : step.m_Selection) {
                        PlanAttr selAttribute = new PlanAttr();
                        selAttribute.setPlanID(tpTreatmentPlan.getPlanID());
                        // Attr type is 100 plus the tooth site number, so fromAttrs accepts site
                        // numbers 0 to 32.
                        selAttribute.setAttrType(100 + entry.getToothSite().intValue());
                        // Integer.MIN_VALUE sets only bit 31, so a primary entry with area mask 5
                        // gives -2147483643; area bits must stay in the low 31 bits for fromAttrs
                        // to tell them apart.
                        int isPrimary = entry.isPrimary() ? Integer.MIN_VALUE : 0;
                        selAttribute.setIntValue        (entry.getAreas().asInt() | isPrimary);
                        String mucosals     = entry.getMucosalAreas().asByteString();
                        String extraOrals   = entry.getExtraoralAreas().asByteString();
                        // The two byte strings are joined by a colon, and if only one side is null
                        // it appears as the text null; with both null the string slot stays unset.
                        if (mucosals != null || extraOrals != null) {
                            selAttribute.setStringValue     (mucosals + ":" + extraOrals);
                        }

                        if (selAttribute.getStringValue() != null &&
                            selAttribute.getStringValue().length() >= 259) {
                            String temp = selAttribute.getStringValue().substring(0, 259);
                            selAttribute.setStringValue     (temp);
                        }
                        paAttributes.add(selAttribute);
                    }
                }
            }
        }
        return paAttributes;
    }

    /**
     * Decodes a list of attrs into plan steps and attaches each unit's selection; the slot for
     * each type mirrors toAttrs.
     */
    public LinkedList<PlanStepUnit> fromAttrs(LinkedList<PlanAttr> attrs) {
        LinkedList<PlanStepUnit> planSteps = new LinkedList<>();
        for (PlanAttr attr : attrs) {
            PlanStepUnit psuStepUnit = new PlanStepUnit();
            int attrType = attr.getAttrType();
             // Only 301 to 398 are step attrs; 300 and 399 fall through to the unknown branch
             // unless they are in the selection range.
             if (attrType > 300 && attrType < 399) {
                // Attr type 307 gives step type number 7, the reverse of the 300 offset added in
                // toAttrs.
                psuStepUnit.m_StepType = PlanStepType.fromInt(PlanStepType.class, attrType - 300);
                psuStepUnit.m_CreatedDate = attr.getUpdatedDate();
                psuStepUnit.m_CreatedTime = attr.getUpdatedTime();
                psuStepUnit.m_CreatedBy   = attr.getUpdatedBy();

                if (psuStepUnit.m_StepType == PlanStepType.SET_AS_PROBLEM) {
                    // the note ID is in int value
                    psuStepUnit.m_NoteId    = attr.getIntValue();
                    // node ID is in the double
                    psuStepUnit.m_NodeId    = (int)attr.getDoubleValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_NEW_GROUP) {
                    // group name is put in stringValue
                    psuStepUnit.m_Name      = attr.getStringValue();
                    // the NodeID is put in intValue
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_NEW_VISIT) {
                    // visit name is put in stringValue
                    psuStepUnit.m_Name      = attr.getStringValue();
                    // the NodeID is put in intValue
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_NOTE) {
                    // note is put in stringValue
                    psuStepUnit.m_NoteText  = attr.getStringValue();
                    // the NodeID is put in intValue
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1) {
                    // input text is put in stringValue
                    psuStepUnit.m_InputStringValue  = attr.getStringValue();
                    // the NodeID is put in intValue
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                    // Looks for the overflow attr written by toAttrs for this text: the attr of the
                    // same node directly before it, so at most 259 extra characters come back. If
                    // the overflow attr carries a null string, "null" is appended.
                    for (PlanAttr second_attr : attrs) {
                        int second_attrType = second_attr.getAttrType();
                        if (second_attrType > 300 && second_attrType < 399) {
                            PlanStepType stepType = PlanStepType.fromInt(PlanStepType.class, second_attrType - 300);
                            if (stepType == PlanStepType.ADD_INPUT_FREE_TEXT2) {
                                if (second_attr.getIntValue() == psuStepUnit.m_NodeId
                                        && attrs.indexOf(second_attr) + 1 == attrs.indexOf(attr)) {
                                    psuStepUnit.m_InputStringValue += second_attr.getStringValue();
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                 if (psuStepUnit.m_StepType == PlanStepType.ADD_INPUT_INFO) {
                    // the NodeID is put in intValue
                    psuStepUnit.m_NodeId            = attr.getIntValue();
                    psuStepUnit.m_InputDoubleValue  = attr.getDoubleValue();
                    String inputTypeStr             = attr.getStringValue();
                    if (inputTypeStr != null) {
                        // The string is split on semicolons and each part is parsed in turn; a
                        // parse failure is swallowed, so parts before it are kept and later fields
                        // keep their defaults.
                        try {
                            // "2;17;A5" gives input type 2, material 17 and lot A5; a lot
                            // containing a semicolon is cut at it, so "2;17;A5;B" keeps only A5.
                            String[] parts = inputTypeStr.split(";");
                            if (parts.length > 0) {
                                psuStepUnit.m_InputType = NumericInputType.fromInt(Integer.parseInt(parts[0]));
                            }
                            if (parts.length > 1) {
                                psuStepUnit.m_MaterialID = Integer.parseInt(parts[1]);
                            }
                            if (parts.length > 2) {
                                psuStepUnit.m_MaterialLot = parts[2];
                            }
                        } catch (Exception e) {

                        }
                    }
                 }
                 else
                 if (psuStepUnit.m_StepType == PlanStepType.ADD_APPROVAL) {
                    // the NodeID is put in intValue
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                    String approval = attr.getStringValue();
                    // A null string throws here; fewer than three parts leave date, time and user
                    // at zero.
                    String[] parts = approval.split(";");
                    if (parts != null && parts.length > 2) {
                        // If the time part fails to parse, the date is already set while time and
                        // user stay zero.
                        try {
                            psuStepUnit.m_ApprovedDate  = Integer.parseInt(parts[0]);
                            psuStepUnit.m_ApprovedTime  = Integer.parseInt(parts[1]);
                            psuStepUnit.m_ApprovedBy    = Integer.parseInt(parts[2]);
                        } catch (Exception e) {

                        }
                    }
                 }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP) {
                    // the problem ID is put in StringValue
                    psuStepUnit.m_NoteId        = Integer.parseInt(attr.getStringValue());
                    // the group ID is put in the intValue
                    psuStepUnit.m_GroupId       = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_NEW_OPTION) {
                    // option name is put in stringValue
                    psuStepUnit.m_Name      = attr.getStringValue();
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                    // The group ID comes back from the double slot, matching ADD_NEW_OPTION in
                    // toAttrs.
                    psuStepUnit.m_GroupId   = (int)attr.getDoubleValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION
                        ||
                        psuStepUnit.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT
                        ||
                        psuStepUnit.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT) {

                    psuStepUnit.m_OptionId  = attr.getIntValue();
                    psuStepUnit.m_MenuId    = (int)attr.getDoubleValue();
                    String combString       = attr.getStringValue();
                    // "4:12:0:9" gives father 4, node 12, group 0 and TFather 9; missing trailing
                    // parts leave those IDs at zero, and a non-numeric part throws
                    // NumberFormatException out of fromAttrs.
                    String[] IDs            = combString.split(":");
                    if (IDs != null) {
                        if (IDs.length > 0)
                            psuStepUnit.m_FatherId  = Integer.parseInt(IDs[0]);
                        if (IDs.length > 1)
                            psuStepUnit.m_NodeId    = Integer.parseInt(IDs[1]);
                        if (IDs.length > 2)
                            psuStepUnit.m_GroupId   = Integer.parseInt(IDs[2]);
                        if (IDs.length > 3)
                            psuStepUnit.m_TFatherId = Integer.parseInt(IDs[3]);
                    }
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_NEW_PLAN) {
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                    psuStepUnit.m_Name      = attr.getStringValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN) {
                    psuStepUnit.m_Name      = attr.getStringValue();
                    // The node ID is read from the double slot because the int slot carries the
                    // plan ID.
                    psuStepUnit.m_NodeId    = (int)attr.getDoubleValue();
                    psuStepUnit.m_PlanId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.SET_PROGNOSIS) {
                    psuStepUnit.m_Prognosis = attr.getStringValue();
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.SET_PRICE) {
                    psuStepUnit.m_Price     = attr.getStringValue();
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.SET_PHASE) {
                    psuStepUnit.m_Phase     = attr.getStringValue();
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.SET_COMPLETION) {
                    psuStepUnit.m_Completion= attr.getStringValue();
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.SET_COMPLETED) {
                    // The completed date comes from the double slot, which toAttrs does not fill
                    // for this type.
                    psuStepUnit.m_CompletedDate  = (int)attr.getDoubleValue();
                    // completion marks of an approved plan carry only the date, no flag
                    if (attr.getStringValue() != null && attr.getStringValue().length() > 0)
                        psuStepUnit.m_Completed  = Integer.parseInt(attr.getStringValue());
                    psuStepUnit.m_NodeId    = attr.getIntValue();
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.SET_APPROVED) {
                    psuStepUnit.m_ApprovedDate = attr.getIntValue();
                    psuStepUnit.m_ApprovedTime = (int)attr.getDoubleValue();
                    // Integer.parseInt is not guarded here, so a null or non-numeric string slot
                    // throws NumberFormatException out of fromAttrs.
                    psuStepUnit.m_ApprovedBy = Integer.parseInt(attr.getStringValue());
                }
                else
                if (psuStepUnit.m_StepType == PlanStepType.SET_AS_CURRENT) {
                    psuStepUnit.m_Name      = attr.getStringValue();
                    psuStepUnit.m_PlanId    = attr.getIntValue();
                }
            } else if (attrType >= 100 && attrType <= 132) {
                // This is a selection attr; selection attrs are collected below.
            } else {
                // Attr types outside both ranges are only reported on standard output; the unit
                // built for them still has a null step type.
                System.out.println("PlanStepUnit:fromAttrs:unknown plan attr:" + attrType);
            }
            // Each unit gets a fresh selection, even units built from selection or unknown attrs,
            // so m_Selection is never null after this method.
            psuStepUnit.m_Selection = new PlainSelection();
            // Scans the whole list for every attr, so the work grows with the square of the list
            // length.
            for (PlanAttr selAttr : attrs) {
                int selAttrType = selAttr.getAttrType();
                // A selection attr names its owner by carrying the owner's attr ID in its double
                // slot.
                int selAttrID   = (int)selAttr.getDoubleValue();
                if (selAttrType >= 100 && selAttrType <= 132 && selAttrID == attr.getAttrID()) {
                    // this is a selection part.
                    int iSiteID     = selAttr.getIntValue();
                    // Bit 31 is the primary flag and the rest is the area mask: -2147483643 gives
                    // primary true and mask 5.
                    boolean primary = (iSiteID & Integer.MIN_VALUE) != 0;
                    iSiteID         = iSiteID & Integer.MAX_VALUE;
                    // Subtracts the 100 offset, so attr type 112 gives tooth site number 12.
                    ToothSiteType site = ToothSiteType.fromInt(selAttrType - 100);
                    AreaSet           area = new AreaSet(iSiteID);
                    // Both area sets are built from the whole string slot, which toAttrs writes as
                    // the mucosal and extraoral byte strings joined by a colon.
                    MucosalAreaSet    mucA = new MucosalAreaSet(selAttr.getStringValue());
                    ExtraoralAreaSet  extA = new ExtraoralAreaSet(selAttr.getStringValue());
                    SelectionEntry entry = new SelectionEntry(primary, site, area,mucA, extA);
                    psuStepUnit.m_Selection.add(entry);
                }
            }
            // Each input attr yields exactly one unit, so the result has as many entries as the
            // input, including units for selection, overflow and unknown attrs.
            planSteps.add(psuStepUnit);
        }
        return planSteps;
    }

}
