/*
 * Builds the treatment plan's list of existing findings (NonProblem entries) from a dental
 * record's mouth model and its stored dental notes. parseOralStatus walks the 32 tooth sites
 * several times. Missing teeth go straight into the data model. Dentures, bridges, tooth-level
 * conditions, surface states and site custom conditions are gathered per tooth into tempList, and
 * organizeAndSubmitTempList then adds them to the data model tooth by tooth, sorted by recorded
 * date and time. Mouth-level custom conditions and periodontal update notes come last. The
 * findNote overloads share a lazily filled snapshot of notes, notea, which each parse resets;
 * built entries get negative note IDs derived from the tooth number.
 */
package sytavio.txplan;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import sytavio.enums.AbutmentType;
import sytavio.enums.ActionType;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.CariesType;
import sytavio.enums.CrownKindType;
import sytavio.enums.DefectType;
import sytavio.enums.FillingType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.OverhangType;
import sytavio.enums.PonticType;
import sytavio.enums.RootFillingType;
import sytavio.enums.RootPartState;
import sytavio.enums.SensitivityType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.CustomCondition;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.AttributeValue;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.StatusTextPane;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.DentalNote;

public class ParseOralStatus
{
  DentalRecord m_DR;
  TreatmentPlanDataModel m_DataModel;
  RootDesc m_ClinicalContent;
  /**
   * Entries built during the per-tooth pass wait here until organizeAndSubmitTempList hands them
   * to the data model; it is cleared at the start of each parse.
   */
  LinkedList<NonProblem> tempList = new LinkedList();
  /**
   * Counter raised by one each time a new bridge group starts and lowered by one (never below
   * zero) for each later tooth that has neither abutment nor pontic; its current value is stamped
   * on entries as m_BridgeInt.
   */
  int m_BridgeVal;
  /**
   * Maps the negative ID given to each cloned note to the ID of the note it was cloned from. Being
   * static, it is shared by all instances and replaced by each constructor call.
   */
  public static LinkedHashMap<Integer, Integer> m_NoteIDMap = new LinkedHashMap();
  /**
   * Snapshot of the record's notes as an array, filled on first need and set back to null at the
   * start of parseOralStatus so each parse sees the notes current at that time.
   */
  ADentalNote[] notea = null;
  
  /**
   * Caches the clinical content that addNonProblemFromStatus needs for menu labels, and discards
   * mappings left in the static ID map by earlier instances.
   */
  public ParseOralStatus(DentalRecord dr, TreatmentPlanDataModel dataModel)
  {
    this.m_DR = dr;
    this.m_DataModel = dataModel;
    m_ClinicalContent = m_DR.getClinicalContent();
    m_NoteIDMap = new LinkedHashMap();
  }
  
  /**
   * Rebuilds the data model's non-problem list. The order of the sections fixes the order of
   * entries in the data model: missing teeth first, then per-tooth entries, then mouth-level
   * conditions, then perio updates.
   */
  public void parseOralStatus()
  {
    int no = 0;
    notea = null;
    // Clearing both the data model and the pending list makes a repeated call rebuild from scratch
    // instead of appending duplicates.
    m_DataModel.m_NonProblems.clear();
    tempList.clear();
    Mouth mo = m_DR.getModel();
    LinkedHashMap customSiteCondHash = mo.getSiteCustomConditions();
    ClinicalConditionRoot clinicalCondRoot = m_DR.getClinicalContent().getClinicalConditionRoot();
    // Positions in this array matter: index 0 is handled by the missing-tooth loop, the denture
    // step reads indexes 5 to 7 (partial, overdenture, full) by position, and the per-tooth loop
    // passes each index as the termID that becomes part of the note ID. The array has 52 entries.
    ActionType[] ats = { ActionType.MISSING, ActionType.ERUPTING_PRIMARY, ActionType.ERUPTING_PERMANENT, 
      ActionType.IMPACTED, ActionType.ROOT_TIP, ActionType.DENTURE_PARTIAL, ActionType.DENTURE_OVERDENTURE, 
      ActionType.DENTURE_FULL, ActionType.FISSURE_SEALING, ActionType.IMPLANT, ActionType.SENSITIVITY_PLUS, 
      ActionType.SENSITIVITY_MINUS, ActionType.SENSITIVITY_HYPER, ActionType.POST_AND_CORE, 
      ActionType.RETENTION_PINS, ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL, 
      ActionType.ABUTMENT_CERAMIC_CONVENTIONAL, ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL, 
      ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL, ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL, 
      ActionType.PONTIC_METAL_CERAMIC, ActionType.PONTIC_FULL_CAST, ActionType.PONTIC_CERAMIC, 
      ActionType.PONTIC_RESIN_BONDED, ActionType.PONTIC_PROVISIONAL, 
      
      ActionType.TEMPORARY_BRIDGE, ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE, 
      ActionType.ABUTMENT_FULL_CAST_ADHESIVE, ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE, 
      ActionType.ABUTMENT_PROVISIONAL, ActionType.ABUTMENT_PARTIAL_VENEER, 
      ActionType.ABUTMENT_INLAY_METAL, ActionType.ABUTMENT_INLAY_CERAMIC, ActionType.ABUTMENT_ONLAY_METAL, ActionType.ABUTMENT_ONLAY_CERAMIC, 
      
      ActionType.ROOT_FRACTURE, ActionType.CROWN_FRACTURE, ActionType.CROWN_ROOT_FRACTURE, ActionType.CROWN_MISSING, ActionType.PULPITIS, ActionType.PULP_NECROSIS, 
      
      ActionType.CROWN_RESIN_COMPOSITE, ActionType.CROWN_RESIN_VENEER, 
      ActionType.CROWN_METAL_CERAMIC, ActionType.CROWN_RESIN_BONDED, 
      ActionType.CROWN_FULL_CAST, ActionType.CROWN_CERAMIC, ActionType.CROWN_TELESCOPIC, 
      ActionType.CROWN_QUARTER, ActionType.CROWN_VENEER, ActionType.CROWN_TEMPORARY, 
      ActionType.CROWN_PREFABRICATED_METAL };
    AreaType[] ats2 = { AreaType.TOOTH };
    
    // Missing-tooth pass; hasCondition treats implants, pontics and denture teeth as missing too.
    // These entries bypass tempList, so they precede all per-tooth entries.
    for (int i = 1; i <= 32; i++)
    {
      Tooth t = mo.getTooth(ToothSiteType.fromInt(i));
      ToothSiteType tst = t.toothnumber();
      ActionType at = ats[0];
      AreaType at2 = null;
      if (hasCondition(mo, t, at))
      {
        PlainSelection se = new PlainSelection();
        se.add(new SelectionEntry(t.isPrimary(), tst, new AreaSet(AreaType.TOOTH)));
        ADentalNote note = sytavio.notes.ADentalNote.createNote(m_DR, NoteTypeType.PROBLEM_FINDING, ActionType.MISSING, se, new MenuPath());
        // Missing-tooth IDs use a factor of 1000 instead of 100, e.g. tooth 14 gets -14 * 1000 -
        // 99 = -14099.
        note.getNote().setNoteID(-tst.intValue() * 1000 - 99);
        NonProblem np = new NonProblem(note, se.asString() + " missing", Problem.class);
        np.setID(note.getNoteID());
        np.m_Discipline = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_GENERAL).getNodeText();
        m_DataModel.addNonProblem(np);
        no++;
      }
    }
    m_BridgeVal = 0;
    boolean bHasPerio = false;
    // list records bridge group numbers already reported, but only its last element is compared;
    // list2 records sites already covered by a denture entry so the same run is not reported
    // again.
    LinkedList<Integer> list = new LinkedList();
    LinkedList<ToothSiteType> list2 = new LinkedList();
    for (int i = 1; i <= 32; i++)
    {
      ToothSiteType tst = ToothSiteType.fromInt(i);
      Tooth t = mo.getTooth(tst);
      ToothSiteType tsi = t.toothnumber();
      if (t.getPerio().hasPerioData()) {
        bHasPerio = true;
      }
      // Denture run: the first note found among partial, overdenture and full decides the action,
      // and method keeps its index in ats. hasCondition has no branch for the denture actions, so
      // dentures are reported only here.
      if ((t.isDenture()) && (t.getGroup() > 0) && (!list2.contains(tst)))
      {
        int method = 5;
        
        ADentalNote dn1 = findNote(ActionType.DENTURE_PARTIAL, tst);
        if (dn1 == null)
        {
          method = 6;
          dn1 = findNote(ActionType.DENTURE_OVERDENTURE, tst);
        }
        if (dn1 == null)
        {
          method = 7;
          dn1 = findNote(ActionType.DENTURE_FULL, tst);
        }
        int group = dn1 == null ? 0 : dn1.getGroup();
        if ((dn1 != null) && (group > 0))
        {
          PlainSelection se = new PlainSelection();
          // Scans forward from this tooth while each site has a note of the same action and group
          // and the same tooth group as the starting tooth; the first mismatch ends the run.
          for (int k = i; k <= 32; k++)
          {
            ToothSiteType tst2 = ToothSiteType.fromInt(k);
            Tooth t2 = mo.getTooth(tst2);
            ADentalNote dn = findNote(ats[method], tst2);
            if ((dn == null) || (dn.getGroup() != group) || 
              (t.getGroup() != t2.getGroup())) {
              break;
            }
            se.add(new SelectionEntry(t2.isPrimary(), tst2, 
              new AreaSet(AreaType.CROWN)));
            list2.add(tst2);
          }
          if (!se.isEmpty())
          {
            DentalMenuItem dmi = dn1.getDentalMenuItem();
            boolean planOnly = false;
            if (dmi != null) {
              planOnly = dmi.isPlanOnlyCustom();
            }
            if (!planOnly) {
              // termID is the denture index, e.g. a partial denture starting at tooth 4 gets -4 *
              // 100 - 5 = -405.
              no = addNonProblemFromStatus(dn1, se, method, tsi, no);
            }
          }
        }
      }
      // A tooth with neither abutment nor pontic counts the bridge counter down. A tooth that has
      // either, and carries a group number different from the last reported bridge group, starts a
      // new bridge.
      if ((t.getCrown().getAbutmentType() == AbutmentType.NONE) && 
        (t.getCrown().getPonticType() == PonticType.NONE))
      {
        if (m_BridgeVal > 0)
        {
          m_BridgeVal -= 1;
        }
      }
      else if ((t.getGroup() > 0) && 
        ((list.isEmpty()) || (list.getLast().intValue() != t.getGroup())))
      {
        // Example: teeth 3 to 5 in group 2 give, at tooth 3, list [2] and m_BridgeVal 1, with one
        // entry covering sites 3, 4 and 5. Teeth 4 and 5 then match the last group and are
        // skipped, and a plain tooth 6 brings the counter back to 0.
        list.add(new Integer(t.getGroup()));
        m_BridgeVal += 1;
        
        PlainSelection se = new PlainSelection();
        // Collects consecutive sites with the same group number; each site is marked pontic if it
        // has a pontic, else abutment if it has an abutment, else crown.
        for (int k = i; k <= 32; k++)
        {
          ToothSiteType tst2 = ToothSiteType.fromInt(k);
          Tooth t2 = mo.getTooth(tst2);
          if (t.getGroup() != t2.getGroup()) {
            break;
          }
          AreaType at = AreaType.CROWN;
          if (t2.getCrown().getAbutmentType() != AbutmentType.NONE) {
            at = AreaType.ABUTMENT;
          }
          if (t2.getCrown().getPonticType() != PonticType.NONE) {
            at = AreaType.PONTIC;
          }
          se.add(new SelectionEntry(t2.isPrimary(), tst2, new AreaSet(at)));
        }
        if (!se.isEmpty())
        {
          ADentalNote note = sytavio.notes.ADentalNote.createNote(m_DR, NoteTypeType.PROBLEM_FINDING, ActionType.NONE, se, new MenuPath());
          // Bridge entries use termID 99, e.g. a bridge starting at tooth 3 gets -399.
          note.getNote().setNoteID(-tsi.intValue() * 100 - 99);
          NonProblem np = new NonProblem(note, "FPD " + se.asString(), Problem.class);
          np.setID(note.getNoteID());
          np.m_Discipline = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_GENERAL).getNodeText();
          // Bridge entries store the counter minus one, so the first bridge in the mouth gets 0;
          // other entries store the counter unchanged.
          np.m_BridgeInt = (m_BridgeVal - 1);
          tempList.add(np);
          no++;
        }
      }
      // Surface-state entries continue the termID numbering after the 52 tooth-level actions, so
      // their IDs run from -tooth*100-52 to -tooth*100-93.
      int startIndex = ats.length;
      // Starts at 1 because MISSING was handled in the first pass. Several actions share one test
      // in hasCondition, so findNote decides which of them was actually recorded for this tooth.
      for (int j = 1; j < ats.length; j++)
      {
        ActionType at = ats[j];
        AreaType at2 = null;
        if (hasCondition(mo, t, at))
        {
          ADentalNote dn = findNote(at, tst);
          if (dn != null)
          {
            DentalMenuItem dmi = dn.getDentalMenuItem();
            boolean planOnly = false;
            if (dmi != null) {
              planOnly = dmi.isPlanOnlyCustom();
            }
            if (!planOnly)
            {
              PlainSelection se = new PlainSelection();
              at2 = null;
              // the last area of the note's selection is used
              for (SelectionEntry e : dn.getSelection())
              {
                Iterator iterator = e.getAreas().iterator();
                while (iterator.hasNext())
                {
                  AreaType at3 = (AreaType)iterator.next();
                  
                  at2 = at3;
                }
              }
              // A note whose selection has no areas falls back to the whole tooth. The new
              // selection names only this tooth, even when the note covers several teeth.
              if (at2 == null) {
                at2 = AreaType.TOOTH;
              }
              se.add(new SelectionEntry(t.isPrimary(), tsi, new AreaSet(at2)));
              
              no = addNonProblemFromStatus(dn, se, j, tsi, no);
            }
          }
        }
      }
      // Crown surfaces are checked for overhangs, caries, defects and fillings.
      AreaType[] ats3 = { AreaType.CROWN_BUCCAL, AreaType.CROWN_DISTAL, 
        AreaType.CROWN_LINGUAL, 
        AreaType.CROWN_MESIAL, 
        AreaType.CROWN_OCCLUSAL };
      
      // Root surfaces are checked for caries and fillings.
      AreaType[] ats4 = { AreaType.ROOT_SURFACE_BUCCAL, 
        AreaType.ROOT_SURFACE_DISTAL, 
        AreaType.ROOT_SURFACE_LINGUAL, 
        AreaType.ROOT_SURFACE_MESIAL };
      
      // Roots are mapped to canals through Tooth.mapArea2Canal for resection, root filling and
      // apical checks.
      AreaType[] ats5 = { AreaType.ROOT_BUCCAL, AreaType.ROOT_DISTAL, 
        AreaType.ROOT_LINGUAL, 
        AreaType.ROOT_MESIAL };
      // surface states to look for; index-aligned with ats6
      Object[] oa = { OverhangType.NONSPECIFIC, OverhangType.RESTORABLE, 
        OverhangType.MARGINAL, OverhangType.RESTORABLE, 
        
        CariesType.CARIES, CariesType.CARIES_INCIPIENT_1, 
        CariesType.CARIES_INCIPIENT_2, 
        CariesType.CARIES_SICCA, CariesType.CARIES_ARRESTED, 
        CariesType.CARIES_ENAMEL, CariesType.CARIES_DENTIN, 
        CariesType.CARIES_RESTORABLE, CariesType.CARIES_PULPAL, 
        CariesType.CARIES_ARRESTED, CariesType.CARIES_ENAMEL, 
        CariesType.CARIES_DENTIN, CariesType.CARIES_RESTORABLE, 
        CariesType.CARIES_PULPAL, 
        
        CariesType.CARIES, 
        
        null, 
        DefectType.NONSPECIFIC, DefectType.MARGINAL, 
        DefectType.PROFYLACTIC, DefectType.NONSPECIFIC, 
        
        CariesType.CARIES_INCIPIENT_1, 
        FillingType.TEMPORARY, FillingType.COMPOSITE, FillingType.GLASIONOMER, FillingType.AMALGAM, FillingType.INLAY, FillingType.ONLAY, FillingType.RESIN_COMPOSITE_INLAY, FillingType.RESIN_COMPOSITE_ONLAY, FillingType.CERAMIC_INLAY, FillingType.CERAMIC_ONLAY, FillingType.PREVENTIVE_RESIN, 
        RootFillingType.TEMPORARY, RootFillingType.FULL_ROOT_CANAL, RootFillingType.HALF_ROOT_CANAL, RootFillingType.OVER_APEX_ROOT_CANAL, 
        
        null, null };
      ActionType[] ats6 = { ActionType.ABRASION, ActionType.OVERHANG, 
        ActionType.OVERHANG_MARGINAL, 
        ActionType.OVERHANG_RESTORABLE, 
        ActionType.CARIES, ActionType.CARIES_INCIPIENT_1, 
        ActionType.CARIES_INCIPIENT_2, 
        ActionType.CARIES_SICCA, ActionType.CARIES_ARRESTED, 
        ActionType.CARIES_ENAMEL, ActionType.CARIES_DENTIN, 
        ActionType.CARIES_RESTORABLE, ActionType.CARIES_PULPAL, 
        ActionType.RECURRING_ARRESTED, ActionType.RECURRING_ENAMEL, 
        ActionType.RECURRING_DENTIN, ActionType.RECURRING_RESTORABLE, 
        ActionType.RECURRING_PULPAL, ActionType.RECURRING, ActionType.ROOT_RESECTION, 
        ActionType.DEFECT, ActionType.DEFECT_MARGINAL, ActionType.DEFECT_PROFYCLACTIC, 
        ActionType.DEFECT_RESTORABLE, ActionType.ROOT_CARIES, ActionType.FILLING_TEMPORARY, 
        ActionType.FILLING_COMPOSITE, ActionType.FILLING_GLASIONOMER, 
        ActionType.FILLING_AMALGAM, ActionType.FILLING_INLAY, 
        ActionType.FILLING_ONLAY, ActionType.FILLING_RESIN_COMPOSITE_INLAY, 
        ActionType.FILLING_RESIN_COMPOSITE_ONLAY, ActionType.FILLING_CERAMIC_INLAY, 
        ActionType.FILLING_CERAMIC_ONLAY, ActionType.FILLING_PREVENTIVE_RESIN, 
        ActionType.ROOT_FILLING_TEMPORARY, ActionType.ROOT_FILLING_FULL, 
        ActionType.ROOT_FILLING_HALF, ActionType.ROOT_FILLING_OVER_APEX, 
        ActionType.APIC_ACUTE, ActionType.APIC_CHRONIC };
      // Each index gathers every surface of this tooth whose state equals oa[j] (compared by
      // identity), and at most one entry is made per index, covering all matched surfaces. Indexes
      // 19, 40 and 41 ignore oa and test canal flags instead.
      for (int j = 0; j < oa.length; j++)
      {
        PlainSelection se = new PlainSelection();
        AreaSet as = new AreaSet();
        if ((j >= 0) && (j <= 3)) {
          for (AreaType at2s : ats3) {
            if (t.getCrownSurface(at2s).getOverhang() == oa[j]) {
              as = as.add(at2s);
            }
          }
        }
        if ((j >= 4) && (j <= 12))
        {
          for (AreaType at2s : ats3) {
            if (t.getCrownSurface(at2s).getCaries() == oa[j]) {
              as = as.add(at2s);
            }
          }
          for (AreaType at2s : ats4) {
            if (t.getRootSurface(at2s).getCaries() == oa[j]) {
              as = as.add(at2s);
            }
          }
        }
        // Recurring caries reuse the plain caries values and additionally require the surface's
        // recurring flag.
        if ((j >= 13) && (j <= 18))
        {
          for (AreaType at2s : ats3) {
            if ((t.getCrownSurface(at2s).getCaries() == oa[j]) && 
              (t.getCrownSurface(at2s).getRecurring())) {
              as = as.add(at2s);
            }
          }
          for (AreaType at2s : ats4) {
            if ((t.getRootSurface(at2s).getCaries() == oa[j]) && 
              (t.getRootSurface(at2s).getRecurring())) {
              as = as.add(at2s);
            }
          }
        }
        if (j == 19) {
          for (AreaType at2s : ats5) {
            if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at2s)].isResected()) {
              as = as.add(at2s);
            }
          }
        }
        if ((j >= 20) && (j <= 23)) {
          for (AreaType at2s : ats3) {
            if (t.getCrownSurface(at2s).getDefect() == oa[j]) {
              as = as.add(at2s);
            }
          }
        }
        // Root caries is the incipient caries value found on root surfaces only.
        if (j == 24) {
          for (AreaType at2s : ats4) {
            if (t.getRootSurface(at2s).getCaries() == oa[j]) {
              as = as.add(at2s);
            }
          }
        }
        if ((j >= 25) && (j <= 35))
        {
          for (AreaType at2s : ats3) {
            if (t.getCrownSurface(at2s).getFilling() == oa[j]) {
              as = as.add(at2s);
            }
          }
          for (AreaType at2s : ats4) {
            if (t.getRootSurface(at2s).getFilling() == oa[j]) {
              as = as.add(at2s);
            }
          }
        }
        if ((j >= 36) && (j <= 39)) {
          for (AreaType at2s : ats5) {
            if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at2s)].getRootFilling() == oa[j]) {
              as = as.add(at2s);
            }
          }
        }
        if (j == 40) {
          for (AreaType at2s : ats5) {
            if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at2s)].isAcuteApic()) {
              as = as.add(at2s);
            }
          }
        }
        if (j == 41) {
          for (AreaType at2s : ats5) {
            if (t.getRoot().getCanals()[Tooth.mapArea2Canal(at2s)].isChronicApic()) {
              as = as.add(at2s);
            }
          }
        }
        // Unlike the tooth-level loop, this step needs a menu item on the note. Example: an
        // amalgam filling (j = 28) on tooth 19 gets -1900 - (28 + 52) = -1980.
        if (!as.isEmpty())
        {
          se.add(new SelectionEntry(t.isPrimary(), tsi, as));
          
          ADentalNote dn = findNote(ats6[j], tsi);
          if ((dn != null) && (dn.getDentalMenuItem() != null) && 
            (!dn.getDentalMenuItem().isPlanOnlyCustom())) {
            no = addNonProblemFromStatus(dn, se, j + startIndex, tsi, no);
          }
        }
      }
      // Site custom conditions of this tooth. A condition that is set and shown both in the
      // non-graphical findings and in the treatment plan joins an existing item with the same
      // descriptor and equal attribute values whose selection names the same site; otherwise it
      // starts a new item.
      LinkedList<StatusTextPane.NonGraphicalStatusItem> nonGraphicalItems = new LinkedList();
      for (SelectionEntry se : (Set<SelectionEntry>)customSiteCondHash.keySet())
      {
        if (se.getToothSite() == tsi)
        {
          LinkedHashMap<String, CustomCondition> temp = (LinkedHashMap)customSiteCondHash.get(se);
          for (String cc : temp.keySet())
          {
            CustomCondition cond = temp.get(cc);
            ClinicalConditionDesc cd = clinicalCondRoot.getClinicalCondition(cc);
            if ((cond.getAttribute(AttributeType.HAS_CONDITION) == Boolean.TRUE) && 
              (cd.showInNGF()) && (cd.showInTxPlan()))
            {
              boolean bAdded = false;
              for (StatusTextPane.NonGraphicalStatusItem nngsi2 : nonGraphicalItems)
              {
                StatusTextPane.NonGraphicalStatusItem nngsi = nngsi2;
                if ((nngsi.getDescriptor() == cd) && 
                  (cond.compareLists(nngsi.getAttributeValues(), 
                  cond.getAttributeValues(null))))
                {
                  ToothSiteType site = ToothSiteType.NONE;
                  for (SelectionEntry se2 : nngsi.getSelection()) {
                    if (se2.getToothSite() != ToothSiteType.NONE) {
                      site = se2.getToothSite();
                    }
                  }
                  if ((site != ToothSiteType.NONE) && (site == se.getToothSite()))
                  {
                    nngsi.addSelectionEntry(se);
                    bAdded = true;
                    break;
                  }
                }
              }
              if (!bAdded) {
                nonGraphicalItems.add(new StatusTextPane.NonGraphicalStatusItem(cd, cond, se));
              }
            }
          }
        }
      }
      if (!nonGraphicalItems.isEmpty())
      {
        // count gives each item of this tooth its own ID, e.g. tooth 8 gets -898, then -897.
        int count = 1;
        for (StatusTextPane.NonGraphicalStatusItem item : nonGraphicalItems)
        {
          // Copies the primary-tooth flag from the mouth model onto each selection entry before
          // the texts are built from them.
          for (SelectionEntry ss : item.getSelection()) {
            if ((ss.getToothSite() != null) && 
              (ss.getToothSite() != ToothSiteType.NONE) && (
              m_DR.getModel().getTooth(ss.getToothSite()).isPrimary()))
            {
              ss.setPrimary(true);
            }
          }
          String[] texts = StatusTextPane.NonGraphicalStatusItem.finalizeTexts(
            item.getDescriptor(), item.getSelection(), item.getConditions().getFirst(), item.getAttributeValues());
          
          ADentalNote note = sytavio.notes.ADentalNote.createNote(m_DR, NoteTypeType.PROBLEM_FINDING, ActionType.NONE, item.getSelection(), new MenuPath());
          note.getNote().setNoteID(-tsi.intValue() * 100 - 99 + count);
          
          count++;
          
          // The source note supplies the free text and the discipline. A missing note is only
          // reported on the console, and never for furcation involvement.
          ADentalNote dn2 = findNote(item.getAttributeValues());
          
          NonProblem np = new NonProblem(note, texts[0], Problem.class);
          np.setID(note.getNoteID());
          if ((dn2 != null) && (dn2.getFreeTextString() != null)) {
            np.setNoteText(dn2.getFreeTextString());
          }
          if (dn2 != null)
          {
            np.m_Discipline = getDiscipline(dn2);
          }
          else if ((item.getAttributeValues().isEmpty()) || 
            (!item.getAttributeValues().getFirst().m_CustomCondition
            .equals("furcation_involvement"))) {
            System.out.println("NOTE NOT FOUND FOR:" + np);
          }
          np.m_BridgeInt = m_BridgeVal;
          
          tempList.add(np);
          no++;
        }
      }
    }
    // Must run after the per-tooth loop has filled tempList and before the mouth-level entries
    // below, so that tooth entries precede them in the data model.
    organizeAndSubmitTempList();
    

    LinkedList<StatusTextPane.NonGraphicalStatusItem> nonGraphicalItems = new LinkedList();
    LinkedHashMap toothCustomCondHash = mo.getCustomConditions();
    // Mouth-level custom conditions only need to be set and shown in the non-graphical findings;
    // the treatment plan flag is not checked here.
    for (String cc : (Set<String>)toothCustomCondHash.keySet())
    {
      CustomCondition cond = (CustomCondition)toothCustomCondHash.get(cc);
      if ((cond.getAttribute(AttributeType.HAS_CONDITION) != null) && 
        (cond.getAttribute(AttributeType.HAS_CONDITION).equals(Boolean.TRUE)))
      {
        ClinicalConditionDesc cd = clinicalCondRoot.getClinicalCondition(cc);
        StatusTextPane.NonGraphicalStatusItem item = new StatusTextPane.NonGraphicalStatusItem(cd, cond);
        if (cd.showInNGF()) {
          nonGraphicalItems.add(item);
        }
      }
    }
    if (!nonGraphicalItems.isEmpty())
    {
      for (StatusTextPane.NonGraphicalStatusItem item : nonGraphicalItems)
      {
        for (SelectionEntry ss : item.getSelection()) {
          if ((ss.getToothSite() != null) && 
            (ss.getToothSite() != ToothSiteType.NONE) && (
            m_DR.getModel().getTooth(ss.getToothSite()).isPrimary()))
          {
            ss.setPrimary(true);
          }
        }
        String[] texts = StatusTextPane.NonGraphicalStatusItem.finalizeTexts(
          item.getDescriptor(), item.getSelection(), item.getConditions().getFirst(), item.getAttributeValues());
        item.m_CText = texts[1];
        item.m_Text = texts[0];
      }
      // Texts are computed first because the items are sorted by their own ordering before IDs are
      // handed out.
      Collections.sort(nonGraphicalItems);
      int count = 1;
      for (StatusTextPane.NonGraphicalStatusItem item : nonGraphicalItems)
      {
        ADentalNote note = findNote(item.getAttributeValues().getFirst().m_CustomCondition);
        
        ADentalNote note2 = sytavio.notes.ADentalNote.createNote(m_DR, NoteTypeType.PROBLEM_FINDING, ActionType.NONE, item.getSelection(), new MenuPath());
        // IDs follow the sorted order: -3398, -3397, and so on.
        note2.getNote().setNoteID(-3399 + count);
        
        count++;
        
        NonProblem np = new NonProblem(note2, item.m_Text, Problem.class);
        np.setID(note2.getNoteID());
        if ((note != null) && (note.getFreeTextString() != null)) {
          np.setNoteText(note.getFreeTextString());
        }
        np.m_NGFPath = item.getDescriptor().getCategoryNGF();
        if (note != null)
        {
          np.m_Discipline = getDiscipline(note);
          if (np.m_Discipline != null)
          {
            // Drops the first part of the findings path when it repeats the discipline. Example:
            // discipline "Endodontics" gives the prefix "Endodonti"; path "Endodontic;Pulp" is
            // split on ";" and becomes "Pulp". A path with no further part becomes empty.
            String[] sa1 = np.m_Discipline.split(" ");
            String[] sa2 = np.m_NGFPath.indexOf(";") > 0 ? np.m_NGFPath
              .split(";") : np.m_NGFPath.split(" ");
            if ((sa1 != null) && (sa1.length > 0) && (sa2 != null) && 
              (sa2.length > 0) && 
              (sa2[0].startsWith(sa1[0].substring(0, sa1[0].length() - 2)))) {
              if (sa2[0].length() + 1 < np.m_NGFPath.length()) {
                np.m_NGFPath = np.m_NGFPath.substring(sa2[0].length() + 1, 
                  np.m_NGFPath.length());
              } else {
                np.m_NGFPath = "";
              }
            }
          }
        }
        np.m_BridgeInt = m_BridgeVal;
        
        m_DataModel.addNonProblem(np);
        no++;
      }
    }
    // Periodontal updates are listed only when at least one tooth has perio data.
    if (bHasPerio)
    {
      LinkedList<Integer> perioList = new LinkedList();
      LinkedList<ADentalNote> perioNotes = new LinkedList();
      HashMap<Integer, String> perioNotesTexts = new HashMap();
      // notea can still be null here when no findNote call ran during this parse.
      if (notea == null)
      {
        LinkedList<ADentalNote> temp = m_DR.getDentalNotesMgr().getDentalNotes();
        notea = new ADentalNote[temp.size()];
        temp.toArray(notea);
      }
      // Walks the notes from last to first. The first perio note seen for each group represents
      // it, and free texts of the same group are joined with ";" in that walk order.
      for (int i = notea.length; --i >= 0;)
      {
        ADentalNote dn = notea[i];
        if (dn != null)
        {
          if (dn.getFreeTextString() != null) {}
          if ((dn.m_HasPerio != null) && (dn.m_HasPerio.booleanValue()))
          {
            if (dn.getFreeTextString() != null)
            {
              String temp = perioNotesTexts.get(dn.getGroup());
              String s;
              if (temp != null) {
                s = temp + ";" + dn.getFreeTextString();
              } else {
                s = dn.getFreeTextString();
              }
              perioNotesTexts.put(dn.getGroup(), s);
            }
            if (!perioList.contains(dn.getGroup()))
            {
              perioList.add(Integer.valueOf(dn.getGroup()));
              perioNotes.add(dn);
            }
          }
        }
      }
      for (ADentalNote dn : perioNotes)
      {
        ADentalNote note2 = sytavio.notes.ADentalNote.createNote(m_DR, NoteTypeType.PROBLEM_FINDING, ActionType.NONE, new PlainSelection(), new MenuPath());
        // Every perio entry shares the ID -3499 and is labelled with the note's recorded date
        // followed by the perio update menu text.
        note2.getNote().setNoteID(-3499);
        
        String s = RxTimeTools.formatDate(dn.getRecordedDate()) + " " + this.m_DR
          .getClinicalContent().getMenu(MenuRoot.PERIO_UPDATE_MENU_ID)
          .getNodeText();
        
        NonProblem np = new NonProblem(note2, s, Problem.class);
        np.setID(note2.getNoteID());
        if (perioNotesTexts.get(dn.getGroup()) != null) {
          np.setNoteText(perioNotesTexts.get(dn.getGroup()));
        }
        np.m_BridgeInt = m_BridgeVal;
        np.m_Discipline = m_DR.getClinicalContent()
          .getMenu(MenuRoot.DISCIPLINE_PERIODONTIC).getNodeText();
        
        m_DataModel.addNonProblem(np);
        no++;
      }
    }
  }
  
  /**
   * For each tooth site in order, gathers the pending entries whose selection contains that site,
   * sorts them when there are several, and adds them. An entry whose selection spans several
   * teeth, such as a bridge, is passed to addNonProblem once per tooth it covers; an entry naming
   * none of the 32 sites is never added.
   */
  private void organizeAndSubmitTempList()
  {
    LinkedList<NonProblem> selected = null;
    Mouth mo = m_DR.getModel();
    for (int i = 1; i <= 32; i++)
    {
      Tooth t = mo.getTooth(ToothSiteType.fromInt(i));
      ToothSiteType tsi = t.toothnumber();
      
      selected = new LinkedList();
      Iterator<NonProblem> it = tempList.listIterator();
      while (it.hasNext())
      {
        NonProblem np = it.next();
        if (np.getNote().getSelection().contains(tsi)) {
          selected.add(np);
        }
      }
      if (selected.size() != 0) {
        if (selected.size() == 1)
        {
          m_DataModel.addNonProblem(selected.get(0));
        }
        else
        {
          compare(selected);
          
          it = selected.listIterator();
          while (it.hasNext()) {
            m_DataModel.addNonProblem(it.next());
          }
        }
      }
    }
  }
  
  /**
   * Sorts in place by recorded date, then recorded time, oldest first. Collections.sort is stable,
   * so entries with equal stamps keep their tempList order.
   */
  private void compare(LinkedList<NonProblem> list)
  {
    Collections.sort(list, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        NonProblem p1 = (NonProblem)o1;
        NonProblem p2 = (NonProblem)o2;
        int res = p1.getNote().getRecordedDate() - p2.getNote().getRecordedDate();
        if (res == 0) {
          res = p1.getNote().getRecordedTime() - p2.getNote().getRecordedTime();
        }
        return res;
      }
    });
  }
  
  /**
   * Turns a stored note into a pending entry. The clone gets a new DentalNote built from the
   * source's, so setting the ID and selection here leaves the source note object unchanged.
   * Returns the running count plus one.
   */
  private int addNonProblemFromStatus(ADentalNote dn, PlainSelection se, int termID, ToothSiteType tst, int no)
  {
    MenuPath mp = dn.getMenuPath();
    
    ADentalNote note2 = (ADentalNote)dn.clone();
    if (dn.getFreeTextString() != null) {}
    note2.setNote(new DentalNote(dn.getNote()));
    note2.setSelection(se);
    // Example: tooth 12 with termID 37 gives -1200 - 37 = -1237, and the map then links -1237 to
    // the source note's ID.
    note2.getNote().setNoteID(-tst.intValue() * 100 - termID);
    m_NoteIDMap.put(Integer.valueOf(note2.getNote().getNoteID()), Integer.valueOf(dn.getNote().getNoteID()));
    String text = "";
    // The label is built from the menu path without its last element and without the listed
    // top-level menus, followed by the note's own text, with tags stripped throughout.
    for (int k = 0; k < mp.size() - 1; k++) {
      if ((mp.getMenuIDat(k) != MenuRoot.ORAL_STATUS_UPDATE_ID) && 
        (mp.getMenuIDat(k) != MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) && 
        (mp.getMenuIDat(k) != MenuRoot.MAIN_EXAMINATION) && 
        (mp.getMenuIDat(k) != MenuRoot.MAIN_RADIOGRAPHIC) && 
        (mp.getMenuIDat(k) != MenuRoot.DISCIPLINE_GENERAL) && 
        (mp.getMenuIDat(k) != MenuRoot.MAIN_PROGRESS_NOTES) && 
        (mp.getMenuIDat(k) != MenuRoot.MAIN_DIAGNOSIS)) {
        text = text + StrTools.stripTags(mp.getMenuText(m_ClinicalContent, k)) + " ";
      }
    }
    text = text + StrTools.stripTags(note2.asString(m_ClinicalContent, true));
    
    NonProblem np = new NonProblem(note2, text, Problem.class);
    np.setID(note2.getNoteID());
    np.setNoteText(note2.getFreeTextString());
    np.setConsultText(note2.getConsultString());
    np.m_BridgeInt = m_BridgeVal;
    np.m_Discipline = getDiscipline(dn);
    
    tempList.add(np);
    no++;
    
    return no;
  }
  
  /**
   * Chooses the discipline from the note's first menu. Radiographic and progress notes name
   * themselves, examination uses its second menu, and anything else falls back to general. When
   * the menu is not found, it prints a message and returns a placeholder text.
   */
  private String getDiscipline(ADentalNote dn)
  {
    MenuPath mp = dn.getMenuPath();
    int menuID = 0;
    if (mp.getMenuIDat(0) == MenuRoot.MAIN_RADIOGRAPHIC) {
      menuID = MenuRoot.MAIN_RADIOGRAPHIC;
    } else if (mp.getMenuIDat(0) == MenuRoot.MAIN_EXAMINATION) {
      menuID = mp.getMenuIDat(1);
    } else if (mp.getMenuIDat(0) == MenuRoot.MAIN_PROGRESS_NOTES) {
      menuID = MenuRoot.MAIN_PROGRESS_NOTES;
    } else {
      menuID = MenuRoot.DISCIPLINE_GENERAL;
    }
    if (menuID != 0)
    {
      DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(menuID);
      if (dmi != null) {
        return dmi.getNodeText();
      }
    }
    System.out.println("DISCIPLINE NOT FOUND:" + mp.getMenuIDat(0) + ":" + 
      mp.getMenuIDat(1));
    return "Not Found2";
  }
  
  /**
   * Maps an action to a test on the tooth model and returns false for actions without a branch,
   * such as the denture actions. Some actions share the same test, e.g. conventional full-cast
   * abutment, metal inlay abutment and metal onlay abutment, so one tooth can satisfy several of
   * them.
   */
  private boolean hasCondition(Mouth mo, Tooth t, ActionType at)
  {
    if (at == ActionType.MISSING)
    {
      if (t.isImplant()) {
        return true;
      }
      return t.isMissingOrPonticOrDenture();
    }
    if (at == ActionType.ERUPTING_PRIMARY) {
      return (t.isErupting()) && (t.isPrimary());
    }
    if (at == ActionType.ERUPTING_PERMANENT) {
      return (t.isErupting()) && (!t.isPrimary());
    }
    if (at == ActionType.IMPACTED) {
      return t.isImpacted();
    }
    if (at == ActionType.ROOT_TIP) {
      return t.isRootTip();
    }
    if (at == ActionType.FISSURE_SEALING) {
      return t.hasFissureSealing();
    }
    if (at == ActionType.IMPLANT) {
      return t.isImplant();
    }
    if (at == ActionType.SENSITIVITY_PLUS) {
      return t.hasSensitivity(SensitivityType.PLUS);
    }
    if (at == ActionType.SENSITIVITY_MINUS) {
      return t.hasSensitivity(SensitivityType.MINUS);
    }
    if (at == ActionType.SENSITIVITY_HYPER) {
      return t.hasSensitivity(SensitivityType.HYPER);
    }
    if (at == ActionType.POST_AND_CORE) {
      return t.hasPostAndCore();
    }
    if (at == ActionType.RETENTION_PINS) {
      return t.getRetPins() > 0;
    }
    if (at == ActionType.ABUTMENT_METAL_CERAMIC_CONVENTIONAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.METAL_CERAMIC));
    }
    if (at == ActionType.ABUTMENT_CERAMIC_CONVENTIONAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.CERAMIC));
    }
    if (at == ActionType.ABUTMENT_FULL_CAST_CONVENTIONAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.FULL_CAST));
    }
    if (at == ActionType.ABUTMENT_RESIN_BONDED_CONVENTIONAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.RESIN_BONDED));
    }
    if (at == ActionType.ABUTMENT_TELESCOPIC_CONVENTIONAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.TELESCOPIC));
    }
    if (at == ActionType.PONTIC_METAL_CERAMIC) {
      return (t.getCrown().getPonticType() == PonticType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.METAL_CERAMIC));
    }
    if (at == ActionType.PONTIC_CERAMIC) {
      return (t.getCrown().getPonticType() == PonticType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.CERAMIC));
    }
    if (at == ActionType.PONTIC_FULL_CAST) {
      return (t.getCrown().getPonticType() == PonticType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.FULL_CAST));
    }
    if (at == ActionType.PONTIC_RESIN_BONDED) {
      return (t.getCrown().getPonticType() == PonticType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.RESIN_BONDED));
    }
    if (at == ActionType.PONTIC_PROVISIONAL) {
      return (t.getCrown().getPonticType() == PonticType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.TEMPORARY));
    }
    if (at == ActionType.TEMPORARY_BRIDGE) {
      // A temporary bridge is either a temporary pontic without a crown or a temporary abutment
      // with its crown present.
      return ((t.getCrown().isMissing()) && (t.isPontic()) && (t.isCrown(CrownKindType.TEMPORARY))) || (
        (!t.getCrown().isMissing()) && (t.isAbutment()) && 
        (t.isCrown(CrownKindType.TEMPORARY)));
    }
    if (at == ActionType.ABUTMENT_METAL_CERAMIC_ADHESIVE) {
      return (t.getCrown().getAbutmentType() == AbutmentType.ACID_ETCHED) && 
        (t.isCrown(CrownKindType.METAL_CERAMIC));
    }
    if (at == ActionType.ABUTMENT_FULL_CAST_ADHESIVE) {
      return (t.getCrown().getAbutmentType() == AbutmentType.ACID_ETCHED) && 
        (t.isCrown(CrownKindType.FULL_CAST));
    }
    if (at == ActionType.ABUTMENT_RESIN_BONDED_ADHESIVE) {
      return (t.getCrown().getAbutmentType() == AbutmentType.ACID_ETCHED) && 
        (t.isCrown(CrownKindType.RESIN_BONDED));
    }
    if (at == ActionType.ABUTMENT_PROVISIONAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.TEMPORARY));
    }
    if (at == ActionType.ABUTMENT_PARTIAL_VENEER) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.RESIN_VENEER));
    }
    if (at == ActionType.ABUTMENT_INLAY_METAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.FULL_CAST));
    }
    if (at == ActionType.ABUTMENT_INLAY_CERAMIC) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.CERAMIC));
    }
    if (at == ActionType.ABUTMENT_ONLAY_METAL) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.FULL_CAST));
    }
    if (at == ActionType.ABUTMENT_ONLAY_CERAMIC) {
      return (t.getCrown().getAbutmentType() == AbutmentType.CONVENTIONAL) && 
        (t.isCrown(CrownKindType.CERAMIC));
    }
    if (at == ActionType.ROOT_FRACTURE) {
      return t.hasRootFracture();
    }
    if (at == ActionType.CROWN_FRACTURE) {
      return t.hasCrownFracture();
    }
    if (at == ActionType.CROWN_ROOT_FRACTURE) {
      return (t.hasRootFracture()) && (t.hasCrownFracture());
    }
    // A missing crown counts only while the root part is in the normal state.
    if (at == ActionType.CROWN_MISSING) {
      return (t.getCrown().isMissing()) && 
        (t.getRootPart_State() == RootPartState.NORMAL);
    }
    if (at == ActionType.PULPITIS) {
      return t.hasPulpitis();
    }
    if (at == ActionType.PULP_NECROSIS) {
      return t.hasPulpNecrosis();
    }
    if (at == ActionType.CROWN_RESIN_COMPOSITE) {
      return t.isCrown(CrownKindType.RESIN_COMPOSITE);
    }
    if (at == ActionType.CROWN_RESIN_VENEER) {
      return t.isCrown(CrownKindType.RESIN_VENEER);
    }
    if (at == ActionType.CROWN_METAL_CERAMIC) {
      return t.isCrown(CrownKindType.METAL_CERAMIC);
    }
    if (at == ActionType.CROWN_RESIN_BONDED) {
      return t.isCrown(CrownKindType.RESIN_BONDED);
    }
    if (at == ActionType.CROWN_FULL_CAST) {
      return t.isCrown(CrownKindType.FULL_CAST);
    }
    if (at == ActionType.CROWN_CERAMIC) {
      return t.isCrown(CrownKindType.CERAMIC);
    }
    if (at == ActionType.CROWN_TELESCOPIC) {
      return t.isCrown(CrownKindType.TELESCOPIC);
    }
    if (at == ActionType.CROWN_QUARTER) {
      return t.isCrown(CrownKindType.QUARTER);
    }
    if (at == ActionType.CROWN_VENEER) {
      return t.isCrown(CrownKindType.VENEER);
    }
    if (at == ActionType.CROWN_TEMPORARY) {
      return t.isCrown(CrownKindType.TEMPORARY);
    }
    if (at == ActionType.CROWN_PREFABRICATED_METAL) {
      return t.isCrown(CrownKindType.PREFABRICATED_METAL);
    }
    return false;
  }
  
  /**
   * Returns the last note in the snapshot, searching from the end, that has this action, is not a
   * progress note and whose selection contains the site. A null site never matches, and null is
   * returned when nothing matches.
   */
  private ADentalNote findNote(ActionType at, ToothSiteType tst)
  {
    int n;
    ADentalNote note = null;
    if (notea == null)
    {
      LinkedList<ADentalNote> temp = m_DR.getDentalNotesMgr().getDentalNotes();
      notea = new ADentalNote[temp.size()];
      temp.toArray(notea);
    }
    n = notea.length;
    while (--n >= 0)
    {
      ADentalNote note2 = notea[n];
      if ((note2.getActionID() == at.intValue()) && 
        (note2.getNoteType() != NoteTypeType.PROGRESS_NOTE))
      {
        if (tst == null) {
          continue;
        }
        if (note2.getSelection().contains(tst))
        {
          return note2;
        }
      }
    }
    return note;
  }
  
  /**
   * Returns the last note in the snapshot whose attribute values name this custom condition, or
   * null.
   */
  private ADentalNote findNote(String conditionName)
  {
    if (conditionName == null) {
      return null;
    }
    int n;
    ADentalNote result = null;
    if (notea == null)
    {
      LinkedList<ADentalNote> temp = m_DR.getDentalNotesMgr().getDentalNotes();
      notea = new ADentalNote[temp.size()];
      temp.toArray(notea);
    }
    n = notea.length;
    while (--n >= 0)
    {
      ADentalNote note = notea[n];
      LinkedList<AttributeValue> attVals = note.getAttributeValues();
      if ((attVals != null) && (!attVals.isEmpty())) {
        for (AttributeValue av : attVals) {
          if (av.m_CustomCondition.equals(conditionName)) {
            return note;
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Tries the attribute values in list order and returns the first hit, scanning notes from the
   * end each time. For the furcation-involvement condition, any note flagged as perio matches
   * instead.
   */
  private ADentalNote findNote(LinkedList<AttributeValue> al)
  {
    if ((al == null) || (al.isEmpty())) {
      return null;
    }
    int n;
    ADentalNote note2 = null;
    if (notea == null)
    {
      LinkedList<ADentalNote> temp = m_DR.getDentalNotesMgr().getDentalNotes();
      notea = new ADentalNote[temp.size()];
      temp.toArray(notea);
    }
    for (AttributeValue av : al)
    {
      String conditionName = av.m_CustomCondition;
      n = notea.length;
      while (--n >= 0)
      {
        ADentalNote note = notea[n];
        if (note != null)
        {
          if (conditionName.equals(Mouth.m_FurcationInvolvementCC))
          {
            if ((note.m_HasPerio != null) && (note.m_HasPerio.booleanValue())) {
              return note;
            }
          }
          else
          {
            LinkedList<AttributeValue> temp = note.getAttributeValues();
            if ((temp != null) && (!temp.isEmpty())) {
              for (AttributeValue av2 : temp) {
                if (av2.m_CustomCondition.equals(conditionName)) {
                  return note;
                }
              }
            }
          }
        }
      }
    }
    return note2;
  }
}
