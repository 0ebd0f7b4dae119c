/*
 * Models one node in a tree of clinical menu entries, each wrapping a DentalMenuItem, and decides
 * whether that entry may be used for the current tooth, surface and image selection of a
 * DentalRecord. The static checks build up in layers: countEntries scores one AcceptType rule, two
 * stack-evaluated expressions handle custom preconditions and selection restrictions, and
 * canExecute combines them all. updateEnableStatus applies canExecute down the tree to set each
 * node's enabled flag, and whyCanExecute and whyCannotExecute turn the same rules into tooltip or
 * HTML text. A click in itemClicked either expands or collapses a node with children, or, for a
 * leaf, gathers input, builds an optional imaging plan and calls generateDentalNote. Notes can be
 * held as provisional on a node and committed to the DentalNotesMgr later, and a disabled leaf in
 * progress-note mode starts a what-where step whose pending note the next click commits.
 */
package sytavio.ui;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.auxs.Funcs;
import sytavio.enums.AcceptType;
import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.AttributeValueType;
import sytavio.enums.ConditionLocationType;
import sytavio.enums.CrownPartState;
import sytavio.enums.EnumeratedType;
import sytavio.enums.FillingType;
import sytavio.enums.LociType;
import sytavio.enums.LogicOperationType;
import sytavio.enums.MaskType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.RootFillingType;
import sytavio.enums.RootPartState;
import sytavio.enums.SelectionGroupType;
import sytavio.enums.SelectionItemType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.enums.XrayImageType;
import sytavio.materials.AMaterial;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.PreconditionDesc;
import sytavio.menueditor.PreconditionSpecifier;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.SelectionDesc;
import sytavio.menueditor.SelectionSpecifier;
import sytavio.menus.DentalMenuItem;
import sytavio.model.CustomCondition;
import sytavio.model.Mouth;
import sytavio.model.Surface;
import sytavio.model.Tooth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.radiology.RadiologyController;

import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;

public class MenuViewItem
{
  /**
   * Owning record, set by every constructor; it supplies the mouth model, notes manager, panels
   * and imaging services used by the instance methods, and getClinicalContent falls back to an
   * empty RootDesc when it is null.
   */
  private DentalRecord           m_DR;
  /**
   * Parent node, null for a root built by the first constructor and possibly null with the third.
   * Provisional notes held on the parent are committed by a child's click, and collapsing or
   * cancelling moves focus back to it.
   */
  private MenuViewItem           m_Father;
  /**
   * Child nodes in display order; the child constructors append themselves, so getChildAt and the
   * numbering in addjustNumbers follow construction order.
   */
  private LinkedList             m_Children          = new LinkedList();
  private DentalMenuItem         m_DentalMenuItem;
  /**
   * Children created with oneFromMany set are registered here as well; uncheckMutuallyExclusive on
   * any of them clears the whole group, and belongsToGroup tests membership.
   */
  private LinkedList             m_OneOfManyGrouping = new LinkedList();
  private boolean                m_IsExpanded        = false;
  private boolean                m_IsChecked         = false;
  private String                 m_Description;
  private boolean                m_Enabled;
  private AMaterial              m_Material;
  private String                 m_MaterialLot;
  /**
   * Numeric input from the dialog. getImagingPlan uses its whole-number part as the image count,
   * and itemClicked replaces 0.0 with the menu item's x-ray image count before the note is built.
   */
  private double                 m_InputValue;
  private String                 m_InputText         = "";
  public File                    m_Attach;
  private boolean                m_Alert;
  /**
   * Kind of input recorded with the note; setNumericInput and setMAFInput set it together with its
   * value, while getInputType reads the menu item's configured type instead of this field.
   */
  private NumericInputType       m_InputType         = NumericInputType.NONE;
  private MenuPath               m_MenuPath;
  private LociType               m_LociType          = LociType.NONE;
  /**
   * Imaging plan built on a leaf click; generateDentalNote stores it through the imaging services,
   * replaces it with the returned plan and puts its plan ID into each note.
   */
  private CImagingPlan           m_CImagingPlan;
  /**
   * Images selected in the model when the note is made; generateDentalNote sets it to null when
   * they make up a complete study and keeps the list as a backup for the evaluation abbreviation
   * update.
   */
  private LinkedList<CImage>     m_Images;
  /**
   * Study that the selected images complete, or null; reset at the start of every
   * generateDentalNote call.
   */
  private CStudy                m_Study;
  private boolean                m_hasBeenExpanded;
  private boolean                m_isExtendedItem;
  private String                 m_IntegerPart;
  private String                 m_DecimalPart;
  private LinkedList<AttributeValue> m_AttributeValues = new LinkedList();
  /**
   * Case history open count saved when the node expands; on collapse, a different count triggers a
   * replay of the notes into the case history panel.
   */
  private int                    m_OpenCount;
  private int                    m_BlinkCount;
  private boolean                m_InPlanTab         = false;
  /**
   * View that last expanded this node in progress-note mode; it is assigned in itemClicked.
   */
  ProgressMenuView               m_CurrentTreeView;

  /**
   * Note made when a node with children expands in progress-note mode; it stays out of the notes
   * manager until a child's note or a what-where click commits it, and collapsing the node drops
   * it.
   */
  ADentalNote                    m_Provisional;
  /**
   * Pending note of a disabled leaf that waits for the what-where selection; the next click
   * refreshes its selection attributes and commits it.
   */
  ADentalNote                    m_ProvisionalWW;

  /**
   * Screen position of the last leaf click, stored even when the input dialog is cancelled.
   */
  public int                     m_PopupX;
  public int                     m_PopupY;

  public LinkedList<AttributeValue> getAttributeValues()
  {
    return m_AttributeValues;
  }

  public double getInputValue()
  {
    return m_InputValue;
  }

  public String getInputText()
  {
    return m_InputText;
  }

  /**
   * Returns 0 when no material has been set.
   */
  public int getMaterialID()
  {
    if (m_Material != null)
      return m_Material.getMaterialID();
    return 0;
  }

  public String getMaterialLot()
  {
    return m_MaterialLot;
  }

  /**
   * Keeps the given list itself, so later changes made through the caller's reference show up in
   * notes generated from this node.
   */
  public void setAttributes(LinkedList<AttributeValue> attributes)
  {
    m_AttributeValues = attributes;
  }

  public int getBlinkCount()
  {
    return m_BlinkCount;
  }

  public void setBlinkCount(int blinkCount)
  {
    m_BlinkCount = blinkCount;
  }

  public void decreaseBlinkCount()
  {
    m_BlinkCount--;
  }

  public void setLoci(LociType loci)
  {
    m_LociType = loci;
  }

  public void setNumericInput(NumericInputType type, double value)
  {
    m_InputType = type;
    m_InputValue = value;
  }

  public void setMAFInput(NumericInputType type, String text)
  {
    m_InputType = type;
    m_InputText = text;
  }

  public void setInputText(String inputText)
  {
    m_InputText = inputText;
  }

  public void setAlert(boolean alertState)
  {
    m_Alert = alertState;
  }

  public void setMaterial(AMaterial material, String materiallot)
  {
    m_Material = material;
    m_MaterialLot = materiallot;
  }

  /**
   * Reads the type configured on the DentalMenuItem, not m_InputType as set by setNumericInput or
   * setMAFInput.
   */
  public NumericInputType getInputType()
  {
    return m_DentalMenuItem.getInputType();
  }

  /**
   * Looks up a study by ID in the given list and reports whether it holds the image. A study with
   * the right ID but without the image does not end the search, so a later study with the same ID
   * can still match. A null list gives false.
   */
  static boolean foundInStudies(int imageID, int studyID, ArrayList<CStudy> studies)
  {
    if (studies == null) return false;
    Iterator studies_it = studies.iterator();
    while (studies_it.hasNext())
    {
      CStudy c_study = (CStudy)studies_it.next();
      if (c_study.getStudy().getStudyID() == studyID)
      {
        if (c_study.findImageByID(imageID) == null) continue;
        return true;
      }
    }
    return false;
  }

  /**
   * Scores the selection against one AcceptType rule, and callers treat any result above 0 as a
   * pass. Some rules return a 0 or 1 flag, others count matching teeth or areas, so the number is
   * comparable only within one rule. Rules are tested in sequence. A rule whose loop finds nothing
   * drops through the remaining tests, none of which match, and the final return gives 0. Rules
   * with no block here, and IN_TREATMENT_PLAN, also give 0.
   */
  public static int countEntries(DentalRecord dr, PlainSelection currentSelection, AcceptType checkFor)
  {
    Mouth model = dr.getModel();
    int ret = 0;
    Iterator selection_it;
    if (checkFor == AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED)
    {
      // No selected images means the rule fails outright rather than passing vacuously.
      if (model.getImageSelection().size() < 1) return 0;

      // Counts selected images that have at least one qualifying note; the rule passes only when
      // every selected image qualifies. For example, two images with a qualifying note for just
      // one of them give nFound 1, not 2, so the result is 0.
      int nFound = 0;
      Iterator user_selection_it = model.getImageSelection().iterator();
      while (user_selection_it.hasNext())
      {
        CImage c_image = (CImage)user_selection_it.next();

        int image_id = c_image.getImageID();
        boolean found = false;
        Iterator notes_it = dr.getDentalNotesMgr().getNotes().iterator();
        while (notes_it.hasNext())
        {
          ADentalNote db_note = (ADentalNote)notes_it.next();
          // A note tied to a study covers the image when that study contains it; otherwise the
          // note must carry the image's own ID. found is recomputed for every note.
          if (db_note.getStudyID() != 0)
          {
            if (foundInStudies(image_id, db_note.getStudyID(), dr.getImaginServices().getStudies()))
            {
              found = true;
            }
            else
            {
              found = false;
            }
          }
          else if (db_note.getImageID() == image_id)
          {
            found = true;
          }
          else
          {
            found = false;
          }
          // A qualifying note is approved, an image evaluation, marked diagnostic and still
          // applying. The inner loop stops at the first one, so each image adds at most 1.
          if ((db_note.getApprovalState() == ApprovalStatus.APPROVED) &&
                  found && ((db_note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) && db_note.isDiagnostic()) && !db_note.getNoLongerApplies())
          {
            nFound++;
            break;
          }
        }
      }
      if (nFound == model.getImageSelection().size()) ret = 1;
      return ret;
    }
    // Same per-image matching as above, without the approval requirement.
    if (checkFor == AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED)
    {
      if (model.getImageSelection().size() < 1) return 0;

      int nFound = 0;
      Iterator user_selection_it = model.getImageSelection().iterator();
      while (user_selection_it.hasNext())
      {
        CImage c_image = (CImage)user_selection_it.next();

        int image_id = c_image.getImageID();
        boolean found = false;
        Iterator notes_it = dr.getDentalNotesMgr().getNotes().iterator();
        while (notes_it.hasNext())
        {
          ADentalNote db_note = (ADentalNote)notes_it.next();
          if (db_note.getStudyID() != 0)
          {
            if (foundInStudies(image_id, db_note.getStudyID(), dr.getImaginServices().getStudies()))
            {
              found = true;
            }
            else
            {
              found = false;
            }
          }
          else if (db_note.getImageID() == image_id)
          {
            found = true;
          }
          else
          {
            found = false;
          }
          if (((db_note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) && found) && db_note.isDiagnostic() && !db_note.getNoLongerApplies())
          {
            nFound++;
            break;
          }
        }
      }
      if (nFound == model.getImageSelection().size()) ret = 1;
      return ret;
    }
    // Same per-image matching again, requiring approval but not the diagnostic mark.
    if (checkFor == AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED)
    {
      if (model.getImageSelection().size() < 1) return 0;

      int nFound = 0;
      Iterator user_selection_it = model.getImageSelection().iterator();
      while (user_selection_it.hasNext())
      {
        CImage c_image = (CImage)user_selection_it.next();

        int image_id = c_image.getImageID();
        boolean found = false;
        Iterator notes_it = dr.getDentalNotesMgr().getNotes().iterator();
        while (notes_it.hasNext())
        {
          ADentalNote db_note = (ADentalNote)notes_it.next();
          if (db_note.getStudyID() != 0)
          {
            if (foundInStudies(image_id, db_note.getStudyID(), dr.getImaginServices().getStudies()))
              found = true;
            else
            {
              found = false;
            }

          }
          else if (db_note.getImageID() == image_id)
            found = true;
          else
          {
            found = false;
          }
          if ((db_note.getApprovalState() == ApprovalStatus.APPROVED) && found && (db_note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) && !db_note.getNoLongerApplies())
          {
            nFound++;
            break;
          }
        }
      }
      if (nFound == model.getImageSelection().size()) ret = 1;
      return ret;
    }
    // Passes as soon as one selected area, on a tooth the model returns, has a filling other than
    // NONE; entries whose tooth comes back null are skipped.
    if (checkFor == AcceptType.RESTORED_SURFACE_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry entries = (SelectionEntry)selection_it.next();

        Iterator areas_it = entries.getAreas().iterator();
        while (areas_it.hasNext())
        {
          AreaType surface = (AreaType)areas_it.next();
          Tooth tooth = model.getTooth(entries.getToothSite());
          if ((tooth == null) || (tooth.getFilling(surface) == FillingType.NONE)) continue;
          ret = 1;
          return ret;
        }
      }
      return ret;
    }
    // Mirror of the previous rule: passes on the first selected area whose filling is NONE.
    if (checkFor == AcceptType.NON_RESTORED_SURFACE_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry entries = (SelectionEntry)selection_it.next();

        Iterator areas_it = entries.getAreas().iterator();
        while (areas_it.hasNext())
        {
          AreaType surface = (AreaType)areas_it.next();
          Tooth tooth = model.getTooth(entries.getToothSite());
          if ((tooth == null) || (tooth.getFilling(surface) != FillingType.NONE)) continue;
          ret = 1;
          return ret;
        }
      }
      return ret;
    }
    // Applies only outside addition-selection mode: every current entry's tooth must be in the
    // initial selection, and an empty current selection fails.
    if (checkFor == AcceptType.INITIAL_SELECTION)
    {
      if (model.isInAdditionSelectionMode()) return 0;

      PlainSelection is = model.getInitialSelection();
      Iterator it = currentSelection.iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        if (is.contains(entry.getToothSite()) == false)
        {
          return 0;
        }
      }
      if (!currentSelection.isEmpty()) return 1;
      return 0;
    }
    // In addition-selection mode this passes when the model's current selection, not the
    // currentSelection argument, is non-empty; otherwise control continues through the later tests
    // and ends at 0.
    if (checkFor == AcceptType.RESELECTED)
    {
      if (!model.isInAdditionSelectionMode()) return 0;

      if (!model.getCurrentSelection().isEmpty()) return 1;
    }
    // Same subset test as INITIAL_SELECTION, but it requires addition-selection mode instead of
    // excluding it.
    if (checkFor == AcceptType.RESELECTED_SAME_TEETH)
    {
      if (!model.isInAdditionSelectionMode()) return 0;

      PlainSelection is = model.getInitialSelection();
      Iterator it = currentSelection.iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        if (is.contains(entry.getToothSite()) == false)
        {
          return 0;
        }
      }
      if (!currentSelection.isEmpty()) return 1;
      return 0;
    }
    // Marks the quadrants of the initial selection in a four-slot array indexed by quadrant minus
    // 1, then requires every current entry to fall in a marked quadrant. Mouth.getQuadrant must
    // return 1 to 4 for each entry, or the index falls outside the array.
    if (checkFor == AcceptType.RESELECTED_SAME_QUADRANT)
    {
      if (!model.isInAdditionSelectionMode()) return 0;

      PlainSelection is = model.getInitialSelection();
      boolean[] quads = new boolean[4];
      Iterator it = is.iterator();
      while (it.hasNext())
        quads[(Mouth.getQuadrant(((SelectionEntry)it.next()).getToothSite()) - 1)] = true;
      it = currentSelection.iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        if (quads[(Mouth.getQuadrant(entry.getToothSite()) - 1)] == false)
        {
          return 0;
        }
      }
      if (!currentSelection.isEmpty()) ret = 1;
      return ret;
    }
    // The jaw index is (quadrant - 1) / 2, so quadrants 1 and 2 map to 0 and quadrants 3 and 4 map
    // to 1; for example, quadrant 3 gives 2 / 2 = 1. Every current entry must share a jaw with
    // some initially selected tooth.
    if (checkFor == AcceptType.RESELECTED_SAME_JAW)
    {
      if (!model.isInAdditionSelectionMode()) return 0;
      PlainSelection is = model.getInitialSelection();
      boolean[] jaws = new boolean[2];
      Iterator it = is.iterator();
      while (it.hasNext())
      {
        jaws[((Mouth.getQuadrant(((SelectionEntry)it.next()).getToothSite()) - 1) / 2)] = true;
      }
      it = currentSelection.iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        if (jaws[((Mouth.getQuadrant(entry.getToothSite()) - 1) / 2)] == false)
        {
          return 0;
        }
      }
      if (!currentSelection.isEmpty()) ret = 1;
      return ret;
    }
    // Exactly one image must be selected; two or more fail here, unlike
    // ONE_OR_MORE_IMAGES_SELECTED.
    if (checkFor == AcceptType.IMAGE_SELECTED)
    {
      if (model.getImageSelection().size() == 1) ret = 1;
      return ret;
    }
    if (checkFor == AcceptType.MUCOSAL_SELECTED)
    {
      if (currentSelection.containsMucosal()) ret = 1;
      return ret;
    }
    if (checkFor == AcceptType.EXTRAORAL_SELECTED)
    {
      if (currentSelection.containsExtraoral()) ret = 1;
      return ret;
    }
    if (checkFor == AcceptType.ONE_OR_MORE_IMAGES_SELECTED)
    {
      if (model.getImageSelection().size() >= 1) ret = 1;
      return ret;
    }
    if (checkFor == AcceptType.ALWAYS)
    {
      ret = 1;
      return ret;
    }
    // Any entry with a crown, root-surface or soft-tissue area on the buccal side passes. The next
    // three rules repeat this for distal, lingual and mesial, and the occlusal rule checks only
    // the crown area.
    if (checkFor == AcceptType.BUCCAL_SURFACE_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();
        if ((!sentr.getAreas().contains(AreaType.CROWN_BUCCAL)) && (!sentr.getAreas().contains(AreaType.ROOT_SURFACE_BUCCAL)) &&
                (!sentr.getAreas().contains(AreaType.SOFT_TISSUE_BUCCAL))) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.DISTAL_SURFACE_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();
        if ((!sentr.getAreas().contains(AreaType.CROWN_DISTAL)) && (!sentr.getAreas().contains(AreaType.ROOT_SURFACE_DISTAL)) &&
                (!sentr.getAreas().contains(AreaType.SOFT_TISSUE_DISTAL))) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.LINGUAL_SURFACE_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();
        if ((!sentr.getAreas().contains(AreaType.CROWN_LINGUAL)) && (!sentr.getAreas().contains(AreaType.ROOT_SURFACE_LINGUAL)) &&
                (!sentr.getAreas().contains(AreaType.SOFT_TISSUE_LINGUAL))) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.MESIAL_SURFACE_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();
        if ((!sentr.getAreas().contains(AreaType.CROWN_MESIAL)) && (!sentr.getAreas().contains(AreaType.ROOT_SURFACE_MESIAL)) &&
                (!sentr.getAreas().contains(AreaType.SOFT_TISSUE_MESIAL))) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.OCCLUSAL_SURFACE_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();
        if (!sentr.getAreas().contains(AreaType.CROWN_OCCLUSAL)) continue;
        ret = 1;
        return ret;
      }
    }
    // By these two tests the upper jaw is quadrant 1 or 2 and the lower jaw is quadrant 3 or 4;
    // one entry in the jaw is enough.
    if (checkFor == AcceptType.UPPER_JAW)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();
        if (Mouth.getQuadrant(sentr.getToothSite()) > 2) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.LOWER_JAW)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();
        if (Mouth.getQuadrant(sentr.getToothSite()) < 3) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.SOMETHING_SELECTED)
    {
      // Walks every tooth site from FIRST up to, but excluding, END; a tooth passes when the
      // selection has any surface bits on it.
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        ret = 1;
        return ret;
      }
    }
    // Counts teeth whose root part is an implant and whose selected surfaces include the ROOT
    // area; the impacted, erupting and missing root rules below count the same way for their own
    // state.
    if (checkFor == AcceptType.IMPLANT_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.IMPLANT) continue;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT))
          continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.ROOT_TIP_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.ROOT_TIP) continue;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT))
          continue;
        ret++;
      }
      return ret;
    }
    // Counts teeth with at least one root-surface area selected, as judged by Funcs.inRootSurface.
    if (checkFor == AcceptType.ROOT_SURFACE_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (!Funcs.inRootSurface(currentSelection.getSurfacesOnTooth(tooth))) continue;
        ret++;
      }
      return ret;
    }
    // Counts teeth that have the root selected, either as the ROOT area or through ROOT_MASK bits,
    // and exactly one root canal left in the model.
    if (checkFor == AcceptType.SINGLE_ROOT_CANAL_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if ((!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT)) &&
                (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.ROOT_MASK))) continue;
        if (model.countRootCanalsLeft(tooth) != 1) continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.NOTHING_SELECTED)
    {
      if (currentSelection.isEmpty()) ret++;
      return ret;
    }
    // Once any tooth has root bits selected, the whole selection is scanned, and the first area on
    // any entry with a root filling other than NONE passes. The scan does not depend on which
    // tooth triggered it, so it gives the same answer for every such tooth.
    if (checkFor == AcceptType.ROOT_FILLING_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.ROOT_MASK))
          continue;
        selection_it = currentSelection.iterator();
        while (selection_it.hasNext())
        {
          SelectionEntry sentr = (SelectionEntry)selection_it.next();

          Iterator areas_it = sentr.getAreas().iterator();
          while (areas_it.hasNext())
          {
            AreaType area = (AreaType)areas_it.next();
            Tooth current_tooth = model.getTooth(sentr.getToothSite());
            if (current_tooth.getRootFilling(area) == RootFillingType.NONE) continue;
            ret = 1;
            return ret;
          }
        }

      }
    }
    // Mirror of the previous rule: passes on the first selected area whose root filling is NONE.
    if (checkFor == AcceptType.ROOT_WITHOUT_FILLING_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.ROOT_MASK))
          continue;
        selection_it = currentSelection.iterator();
        while (selection_it.hasNext())
        {
          SelectionEntry sentr = (SelectionEntry)selection_it.next();

          Iterator areas_it = sentr.getAreas().iterator();
          while (areas_it.hasNext())
          {
            AreaType area = (AreaType)areas_it.next();
            Tooth current_tooth = model.getTooth(sentr.getToothSite());
            if (current_tooth.getRootFilling(area) != RootFillingType.NONE) continue;
            ret = 1;
            return ret;
          }
        }

      }
    }
    // Counts teeth with the root selected, either through ROOT_MASK bits or through the ROOT area.
    if (checkFor == AcceptType.ROOT_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if ((!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.ROOT_MASK)) &&
                (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT))) continue;
        ret++;
      }

      return ret;
    }
    if (checkFor == AcceptType.IMPACTED_ROOT_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.IMPACTED) continue;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT))
          continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.ERUPTING_ROOT_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.ERUPTING) continue;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT))
          continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.MISSING_ROOT_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.MISSING) continue;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT))
          continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.NORMAL_ROOT_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.NORMAL) continue;
        if (currentSelection.contains(tooth, AreaType.ROOT)) ret++;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.ROOT_MASK))
          continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.NORMAL_CROWN_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.NORMAL) continue;
        if (currentSelection.contains(tooth, AreaType.CROWN)) ret++;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.CROWN_MASK))
          continue;
        ret++;
      }
      return ret;
    }
    // Counts selected PONTIC areas across all entries rather than teeth; the ABUTMENT rule below
    // does the same for abutment areas.
    if (checkFor == AcceptType.PONTIC_SELECTED)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();

        Iterator entries_it = sentr.getAreas().iterator();
        while (entries_it.hasNext())
        {
          AreaType area = (AreaType)entries_it.next();
          if (area != AreaType.PONTIC) continue;
          ret++;
        }
      }
      return ret;
    }
    if (checkFor == AcceptType.ABUTMENT)
    {
      selection_it = currentSelection.iterator();
      while (selection_it.hasNext())
      {
        SelectionEntry sentr = (SelectionEntry)selection_it.next();

        Iterator entries_it = sentr.getAreas().iterator();
        while (entries_it.hasNext())
        {
          AreaType area = (AreaType)entries_it.next();
          if (area != AreaType.ABUTMENT) continue;
          ret++;
        }
      }
      return ret;
    }
    // Counts selected teeth whose crown part is anything but MISSING.
    if (checkFor == AcceptType.TOOTH_WITHOUT_MISSING_CROWN_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        if (model.getTooth(tooth).getCrownPart_State() == CrownPartState.MISSING) continue;
        ret++;
      }
      return ret;
    }
    // Counts selected teeth that combine an implant root with a pontic crown; the next rule
    // requires an abutment crown instead.
    if (checkFor == AcceptType.IMPLANT_WITH_PONTIC_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.IMPLANT) continue;
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.PONTIC) continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.IMPLANT_WITH_ABUTMENT_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.IMPLANT) continue;
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.ABUTMENT) continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.TOOTH_WITH_MISSING_CROWN_AND_PILLAR_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.CROWN))
          continue;
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.MISSING) continue;
        if ((model.getTooth(tooth).getRootPart_State() != RootPartState.NORMAL) &&
                (model.getTooth(tooth).getRootPart_State() != RootPartState.IMPLANT)) continue;
        ret++;
      }
      return ret;
    }
    // Counts teeth with the crown area selected and a missing crown, provided the root is anything
    // but an implant.
    if (checkFor == AcceptType.MISSING_CROWN_WITH_NO_PILLAR)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.CROWN))
          continue;
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.MISSING) continue;
        if (model.getTooth(tooth).getRootPart_State() == RootPartState.IMPLANT) continue;
        ret++;
      }
      return ret;
    }
    // First requires, through a recursive call, at least one selected tooth with a missing crown.
    // It then counts teeth whose root is missing and whose root or crown area is selected. The
    // recursion ends because TOOH_WITH_MISSING_CROWN_SELECTED is handled by its own loop below.
    if (checkFor == AcceptType.MISSING_TOOTH_SELECTED)
    {
      if (countEntries(dr, currentSelection, AcceptType.TOOH_WITH_MISSING_CROWN_SELECTED) > 0)
      {
        for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
        {
          if (model.getTooth(tooth).getRootPart_State() != RootPartState.MISSING) continue;
          if ((!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.ROOT)) &&
                  (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), AreaType.CROWN))) continue;
          ret++;
        }
      }
      return ret;
    }
    if (checkFor == AcceptType.TOOTH_WITH_ARTIFICIAL_CROWN_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.ARTIFICIAL) continue;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.CROWN_MASK))
          continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.DENTURE_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.DENTURE) continue;
        if (!Funcs.checkMask(currentSelection.getSurfacesOnTooth(tooth), MaskType.CROWN_MASK))
          continue;
        ret++;
      }
      return ret;
    }
    if (checkFor == AcceptType.TOOH_WITH_MISSING_CROWN_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (model.getTooth(tooth).getCrownPart_State() != CrownPartState.MISSING) continue;
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        ret++;
      }
      return ret;
    }
    // Counts teeth whose selected surface value equals the sum of their expected root areas. Three
    // roots expect buccal, distal and mesial. Two roots expect buccal and lingual in quadrants 1
    // and 2, but distal and mesial in quadrants 3 and 4. One root expects buccal alone.
    if (checkFor == AcceptType.ALL_ROOTS_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        int rootsExpected = 0;
        int nRoots = Mouth.numberOfRoots(tooth);
        int quadrant = Mouth.getQuadrant(tooth);
        if (nRoots == 3) rootsExpected = AreaType.ROOT_BUCCAL.intValue() + AreaType.ROOT_DISTAL.intValue() + AreaType.ROOT_MESIAL.intValue();
        if ((nRoots == 2) && ((quadrant == 1) || (quadrant == 2))) rootsExpected = AreaType.ROOT_BUCCAL.intValue() + AreaType.ROOT_LINGUAL.intValue();
        if ((nRoots == 2) && ((quadrant == 3) || (quadrant == 4))) rootsExpected = AreaType.ROOT_DISTAL.intValue() + AreaType.ROOT_MESIAL.intValue();
        if (nRoots == 1) rootsExpected = AreaType.ROOT_BUCCAL.intValue();
        if (currentSelection.getSurfacesOnTooth(tooth) != rootsExpected) continue;
        ret++;
      }

      return ret;
    }
    // Passes on the first selected tooth whose site Tooth.canBePrim rejects; the next rule passes
    // on the first selected tooth it accepts.
    if (checkFor == AcceptType.NOT_VALID_PRIMARY_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        if (Tooth.canBePrim(tooth)) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.VALID_PRIMARY_TOOTH_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        if (!Tooth.canBePrim(tooth)) continue;
        ret = 1;
        return ret;
      }
    }
    if (checkFor == AcceptType.ERUPTING_TOOTH_SELECTED)
    {
      for (ToothSiteType tooth = ToothSiteType.FIRST; tooth != ToothSiteType.END; tooth = (ToothSiteType)tooth.next())
      {
        if (currentSelection.getSurfacesOnTooth(tooth) <= 0) continue;
        if (model.getTooth(tooth).getRootPart_State() != RootPartState.ERUPTING) continue;
        ret++;
      }
      return ret;
    }
    // This method returns 0 for this rule.
    if (checkFor == AcceptType.IN_TREATMENT_PLAN)
    {
      return ret;
    }
    return ret;
  }

  // The precondition expression is evaluated on a stack: ENTER pushes a result, AND/OR combine it with the top.
  private static boolean customPreconditionAllows(DentalRecord dr, PlainSelection currentSelection, DentalMenuItem currentItem)
  {
    // An empty precondition name allows the item. The named PreconditionDesc lists specifiers, and
    // each one reads one attribute of one custom clinical condition and compares it with the
    // specifier's value, where SET and CLEAR become Boolean true and false.
    String preCondition = currentItem.getCustomPreconditon();
    if (preCondition.length() == 0) { return true;
    }
    LinkedList stack = new LinkedList();

    ClinicalConditionRoot ccroot = dr.getClinicalContent().getClinicalConditionRoot();

    Mouth model = dr.getModel();

    PreconditionDesc precondition_desc = dr.getClinicalContent().getPreconditionRoot().getPrecondition(preCondition);

    if (precondition_desc != null)
    {
      Iterator it = precondition_desc.getExpression().iterator();
      while (it.hasNext())
      {
        PreconditionSpecifier pc_spec = (PreconditionSpecifier)it.next();
        AttributeType attribute = pc_spec.getAttribute();
        String condition_name = pc_spec.getClinicalCondition();
        Object value = pc_spec.getAttributeValueType();
        if (value == AttributeValueType.SET) value = Boolean.valueOf(true);
        if (value == AttributeValueType.CLEAR) value = Boolean.valueOf(false);
        ClinicalConditionDesc cond_desc = ccroot.getClinicalCondition(condition_name);
        // A condition name missing from the clinical content allows the item at once, whatever the
        // rest of the expression says.
        if (cond_desc == null)
        {
          System.out.println("MenuViewItem:customPreconditionAllows:" + "PreC:" + preCondition + ":CustomCondition:" + condition_name + ":" + "description not found in CC");

          return true;
        }
        ConditionLocationType location = cond_desc.getLocation();
        LogicOperationType logic = pc_spec.getLogicOperation();
        boolean result = false;
        // For tooth conditions the result is true only if every selected entry with a tooth in the
        // model matches. The first such entry seeds true through firstSelection, and each entry
        // ANDs in its own comparison. With entry A matching and entry B not, result goes true,
        // true, then false; with no usable entries it stays false.
        if ((location == ConditionLocationType.TOOTH) || (location == ConditionLocationType.TOOTH_IR))
        {
          boolean firstSelection = true;
          result = false;
          Iterator sel_it = currentSelection.iterator();
          while (sel_it.hasNext())
          {
            SelectionEntry sentr = (SelectionEntry)sel_it.next();
            ToothSiteType ts = sentr.getToothSite();
            if (ts == null) continue;
            Tooth tooth = model.getTooth(ts);
            if (tooth == null) continue;
            CustomCondition cc = tooth.getCustomConditions().get(condition_name);
            Object tooth_val = cc == null ? null : cc.getAttribute(attribute);
            result |= firstSelection;
            result &= value == tooth_val;
            firstSelection = false;
          }
        }
        // For mouth conditions an unset attribute counts as false, so a CLEAR specifier matches a
        // condition that was never recorded; in the tooth branch a missing value stays null
        // instead.
        if (location == ConditionLocationType.MOUTH)
        {
          CustomCondition cc = model.getCustomConditions().get(condition_name);
          Object model_val = cc == null ? null : cc.getAttribute(attribute);
          if (model_val == null) model_val = Boolean.valueOf(false);
          result = value == model_val;
        }
        // Operators fold into the top of the stack: for ENTER a, OR b, AND c the stack holds a,
        // then a|b, then (a|b)&c. An AND or OR with nothing to fold into is logged and skipped.
        if (logic == LogicOperationType.ENTER) stack.addLast(Boolean.valueOf(result));
        if (logic == LogicOperationType.AND)
        {
          if (stack.isEmpty()) System.out.println("precondition '" + preCondition + "' expression stack underflow on AND," + " clinical condition '" + condition_name + "' " + "atribute " + attribute); else stack.addLast(Boolean.valueOf(((Boolean)stack.removeLast()).booleanValue() & result)); }
        if (logic != LogicOperationType.OR) continue;
        if (stack.isEmpty()) System.out.println("precondition '" + preCondition + "' expression stack underflow on OR," + " clinical condition '" + condition_name + "' " + "atribute " + attribute); else { stack.addLast(Boolean.valueOf(((Boolean)stack.removeLast()).booleanValue() | result)); }
      }
    }
    // An empty stack, which includes a name with no PreconditionDesc, denies the item. Extra
    // entries left after the top is taken are only logged, and the last pushed value decides.
    if (stack.isEmpty())
    {
      System.out.println("precondition '" + preCondition + "' expression stack underflow");
      return false;
    }
    boolean ret = ((Boolean)stack.removeLast()).booleanValue();

    if (!stack.isEmpty())
    {
      System.out.println("precondition '" + preCondition + "' expression incomplete");
    }
    return ret;
  }

  /**
   * Evaluates the named selection restriction with the same stack scheme as the precondition, but
   * each specifier tests the current selection. The group decides whether the specifier applies at
   * all, and the entity and attribute say what is compared with the list of allowed values. A null
   * or empty restriction name allows the item, and strict affects only SUBSET_OF_INIT_SELECTION.
   */
  public static boolean customSelectionRestrictionAllows(DentalRecord dr, PlainSelection currentSelection, DentalMenuItem currentItem, boolean strict)
  {
    String selRestriction = currentItem.getCustomSelection();
    if ((selRestriction == null) || (selRestriction.length() == 0)) { return true;
    }
    LinkedList stack = new LinkedList();

    ClinicalConditionRoot ccroot = dr.getClinicalContent().getClinicalConditionRoot();

    Mouth model = dr.getModel();

    SelectionDesc selection_desc = dr.getClinicalContent().getSelectionRoot().getSelection(selRestriction);

    if (selection_desc != null)
    {
      Iterator it = selection_desc.getExpression().iterator();
      while (it.hasNext())
      {
        SelectionSpecifier pc_spec = (SelectionSpecifier)it.next();

        String attribute = pc_spec.getAttribute();
        // Values are split on semicolons; for example, "1;2;>0" gives three alternatives for
        // checkNumber.
        String[] attributeValues = pc_spec.getAttributeValues().split(";");
        SelectionGroupType group = pc_spec.getSelectionGroupType();
        SelectionItemType entity = pc_spec.getSelectionItemType();
        LogicOperationType logic = pc_spec.getLogicOperation();
        boolean groupApplies = false;

        // groupApplies starts false, so a group type not handled below makes the specifier
        // contribute false.
        if (group == SelectionGroupType.ANY) groupApplies = true;
        // Applies when there is no initial selection yet or when the user is not adding to one;
        // RESELECTION is the opposite case for a non-empty initial selection.
        if (group == SelectionGroupType.INITIAL_SELECTION)
        {
          if (model.getInitialSelection().isEmpty()) groupApplies = true;
          else if (!model.isInAdditionSelectionMode()) groupApplies = true;
        }
        if (group == SelectionGroupType.RESELECTION)
        {
          if (model.getInitialSelection().isEmpty()) groupApplies = true;
          else if (model.isInAdditionSelectionMode()) groupApplies = true;
        }
        // With an empty initial selection the group applies. If exactly one initial entry has a
        // tooth site other than NONE and strict is off, the current selection only has to stay
        // within the initial one. Otherwise the current selection must be non-empty, in
        // addition-selection mode and within the initial one.
        if (group == SelectionGroupType.SUBSET_OF_INIT_SELECTION)
        {
          PlainSelection is = model.getInitialSelection();
          if (is.isEmpty())
          {
            groupApplies = true;
          }
          else
          {
            int nInit = 0;
            Iterator sel_it = is.iterator();
            while (sel_it.hasNext())
            {
              SelectionEntry sentr = (SelectionEntry)sel_it.next();
              if (sentr.getToothSite() != ToothSiteType.NONE) nInit++;
            }
            if ((nInit == 1) && (!currentSelection.isEmpty()) && (!strict))
            {
              groupApplies = true;
              sel_it = currentSelection.iterator();
              while (sel_it.hasNext())
              {
                SelectionEntry sentr = (SelectionEntry)sel_it.next();
                if (is.contains(sentr.getToothSite()) == false)
                {
                  groupApplies = false;
                  break;
                }
              }
            }
            else if ((!currentSelection.isEmpty()) && (model.isInAdditionSelectionMode()))
            {
              groupApplies = true;
              sel_it = currentSelection.iterator();
              while (sel_it.hasNext())
              {
                SelectionEntry sentr = (SelectionEntry)sel_it.next();
                if (is.contains(sentr.getToothSite()) == false)
                {
                  groupApplies = false;
                  break;
                }
              }
            }
          }
        }
        // Like the previous group but without the one-tooth relaxation: a non-empty initial
        // selection requires addition-selection mode and a current selection lying within it.
        if (group == SelectionGroupType.SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS)
        {
          PlainSelection is = model.getInitialSelection();
          if (is.isEmpty())
          {
            groupApplies = true;
          }
          else if ((!currentSelection.isEmpty()) && (model.isInAdditionSelectionMode()))
          {
            groupApplies = true;
            Iterator sel_it = currentSelection.iterator();
            while (sel_it.hasNext())
            {
              SelectionEntry sentr = (SelectionEntry)sel_it.next();
              if (is.contains(sentr.getToothSite()) == false)
              {
                groupApplies = false;
                break;
              }
            }
          }
        }
        // Applies when the initial selection is empty. Otherwise, in addition-selection mode,
        // every current entry must lie in a jaw, computed as (quadrant - 1) / 2, that the initial
        // selection also touches.
        if (group == SelectionGroupType.SAME_JAW_AS_INIT_SELECTION)
        {
          PlainSelection is = model.getInitialSelection();
          if (is.isEmpty())
          {
            groupApplies = true;
          }
          else
          {
            int nInit = 0;
            Iterator sel_it = is.iterator();
            while (sel_it.hasNext())
            {
              SelectionEntry sentr = (SelectionEntry)sel_it.next();
              if (sentr.getToothSite() != ToothSiteType.NONE) nInit++;
            }
            if ((!currentSelection.isEmpty()) && (model.isInAdditionSelectionMode()))
            {
              boolean[] jaws = new boolean[2];
              sel_it = is.iterator();
              while (sel_it.hasNext())
              {
                jaws[((Mouth.getQuadrant(((SelectionEntry)sel_it.next()).getToothSite()) - 1) / 2)] = true;
              }
              groupApplies = true;
              sel_it = currentSelection.iterator();
              while (sel_it.hasNext())
              {
                SelectionEntry sentr = (SelectionEntry)sel_it.next();
                if (jaws[((Mouth.getQuadrant(sentr.getToothSite()) - 1) / 2)]) continue;
                groupApplies = false;
                break;
              }
            }
          }
        }
        // Quadrant version of the jaw group above, with one slot per quadrant.
        if (group == SelectionGroupType.SAME_QUAD_AS_INIT_SELECTION)
        {
          PlainSelection is = model.getInitialSelection();
          if (is.isEmpty())
          {
            groupApplies = true;
          }
          else
          {
            int nInit = 0;
            Iterator sel_it = is.iterator();
            while (sel_it.hasNext())
            {
              SelectionEntry sentr = (SelectionEntry)sel_it.next();
              if (sentr.getToothSite() != ToothSiteType.NONE) nInit++;
            }
            if ((!currentSelection.isEmpty()) && (model.isInAdditionSelectionMode()))
            {
              boolean[] quads = new boolean[4];
              sel_it = is.iterator();
              while (sel_it.hasNext())
              {
                quads[(Mouth.getQuadrant(((SelectionEntry)sel_it.next()).getToothSite()) - 1)] = true;
              }
              groupApplies = true;
              sel_it = currentSelection.iterator();
              while (sel_it.hasNext())
              {
                SelectionEntry sentr = (SelectionEntry)sel_it.next();
                if (quads[(Mouth.getQuadrant(sentr.getToothSite()) - 1)]) continue;
                groupApplies = false;
                break;
              }
            }
          }
        }

        // attributeValueMatches is what this specifier contributes and stays false when the group
        // does not apply; nApplicableItems collects counts for the "No of Items" attribute.
        boolean attributeValueMatches = false;
        int nApplicableItems = 0;
        if (groupApplies)
        {
          // Non-image entities walk the selection entry by entry. Each attribute test overwrites
          // attributeValueMatches with the result for the current entry rather than accumulating
          // it, and entries for which no test runs leave the previous value in place.
          if (entity != SelectionItemType.IMAGE)
          {
            Iterator sel_it = currentSelection.iterator();
            while (sel_it.hasNext())
            {
              SelectionEntry sentr = (SelectionEntry)sel_it.next();
              ToothSiteType ts = sentr.getToothSite();
              Tooth tooth = null;
              if (ts != null) tooth = model.getTooth(ts);
              if (tooth != null)
              {
                // Boolean tooth attributes compare with TRUE or FALSE, Sensitivity compares by its
                // enum string, and Number of Roots compares the count of root canals left. "No of
                // Items" counts one per entry with a tooth.
                if (entity == SelectionItemType.TOOTH)
                {
                  if (attribute.equals("No of Items")) nApplicableItems++;
                  if (attribute.equals("Fissure Sealing")) attributeValueMatches = checkBoolean(tooth.hasFissureSealing(), attributeValues);
                  if (attribute.equals("Erupting")) attributeValueMatches = checkBoolean(tooth.isErupting(), attributeValues);
                  if (attribute.equals("Impacted")) attributeValueMatches = checkBoolean(tooth.isImpacted(), attributeValues);
                  if (attribute.equals("Primary")) attributeValueMatches = checkBoolean(tooth.isPrimary(), attributeValues);
                  if (attribute.equals("Root Tip")) attributeValueMatches = checkBoolean(tooth.isRootTip(), attributeValues);
                  if (attribute.equals("Mesial Drift")) attributeValueMatches = checkBoolean(tooth.isMesialDrift(), attributeValues);
                  if (attribute.equals("Root Fracture")) attributeValueMatches = checkBoolean(tooth.hasRootFracture(), attributeValues);
                  if (attribute.equals("Crown Fracture")) attributeValueMatches = checkBoolean(tooth.hasCrownFracture(), attributeValues);
                  if (attribute.equals("Sensitivity")) attributeValueMatches = checkEnum(tooth.getSensitivity(), attributeValues);
                  if (attribute.equals("Number of Roots")) attributeValueMatches = checkNumber(tooth.rootCanalsLeft(), attributeValues);
                }
                // Crown attributes read the tooth's crown object, and each entry with a tooth
                // counts once for "No of Items".
                if (entity == SelectionItemType.CROWN)
                {
                  if (attribute.equals("No of Items")) nApplicableItems++;
                  if (attribute.equals("Type")) attributeValueMatches = checkEnum(tooth.getCrown().getCrownType(), attributeValues);
                  if (attribute.equals("Kind")) attributeValueMatches = checkEnum(tooth.getCrown().getCrownKind(), attributeValues);
                  if (attribute.equals("Abutment")) attributeValueMatches = checkEnum(tooth.getCrown().getAbutmentType(), attributeValues);
                  if (attribute.equals("Pontic")) attributeValueMatches = checkEnum(tooth.getCrown().getPonticType(), attributeValues);
                  if (attribute.equals("Missing")) attributeValueMatches = checkBoolean(tooth.getCrown().isMissing(), attributeValues);
                  if (attribute.equals("Defect")) attributeValueMatches = checkBoolean(tooth.getCrown().isDefect(), attributeValues);
                }
                // Crown-surface specifiers look only at entries whose area mask lies in the crown.
                // "No of Items" counts each of the five crown surfaces present, so an entry with
                // buccal and occlusal adds 2.
                if ((entity == SelectionItemType.CROWN_SURFACE) && (Funcs.inCrown(sentr.getAreas().asInt())))
                {
                  if (attribute.equals("No of Items"))
                  {
                    AreaSet areas = sentr.getAreas();
                    if (areas.contains(AreaType.CROWN_BUCCAL)) nApplicableItems++;
                    if (areas.contains(AreaType.CROWN_DISTAL)) nApplicableItems++;
                    if (areas.contains(AreaType.CROWN_LINGUAL)) nApplicableItems++;
                    if (areas.contains(AreaType.CROWN_MESIAL)) nApplicableItems++;
                    if (areas.contains(AreaType.CROWN_OCCLUSAL)) { nApplicableItems++;
                    }
                  }
                  // Location passes when any selected area's enum string is among the values, and
                  // the loop stops at the first hit; the same test recurs for root-surface,
                  // soft-tissue and root-canal entries.
                  if (attribute.equals("Location"))
                  {
                    Boolean areaValueMatches = null;
                    Iterator it3 = sentr.getAreas().iterator();
                    while (it3.hasNext())
                    {
                      AreaType area = (AreaType)it3.next();
                      areaValueMatches = checkEnum(area, attributeValues);
                      if (areaValueMatches.booleanValue()) break;
                    }
                    if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) attributeValueMatches = true;
                  }
                }
                if ((entity == SelectionItemType.ROOT_CARIES_SURFACE) && (Funcs.inRootSurface(sentr.getAreas().asInt())))
                {
                  if (attribute.equals("No of Items"))
                  {
                    AreaSet areas = sentr.getAreas();
                    if (areas.contains(AreaType.ROOT_SURFACE_BUCCAL)) nApplicableItems++;
                    if (areas.contains(AreaType.ROOT_SURFACE_DISTAL)) nApplicableItems++;
                    if (areas.contains(AreaType.ROOT_SURFACE_LINGUAL)) nApplicableItems++;
                    if (areas.contains(AreaType.ROOT_SURFACE_MESIAL)) { nApplicableItems++;
                    }
                  }
                  if (attribute.equals("Location"))
                  {
                    Boolean areaValueMatches = null;
                    Iterator it3 = sentr.getAreas().iterator();
                    while (it3.hasNext())
                    {
                      AreaType area = (AreaType)it3.next();
                      areaValueMatches = checkEnum(area, attributeValues);
                      if (areaValueMatches.booleanValue()) break;
                    }
                    if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) attributeValueMatches = true;
                  }
                }
                if ((entity == SelectionItemType.SOFT_TISSUE) && (Funcs.inSoftTissue(sentr.getAreas().asInt())))
                {
                  if (attribute.equals("No of Items"))
                  {
                    AreaSet areas = sentr.getAreas();
                    if (areas.contains(AreaType.SOFT_TISSUE_BUCCAL)) nApplicableItems++;
                    if (areas.contains(AreaType.SOFT_TISSUE_DISTAL)) nApplicableItems++;
                    if (areas.contains(AreaType.SOFT_TISSUE_LINGUAL)) nApplicableItems++;
                    if (areas.contains(AreaType.SOFT_TISSUE_MESIAL)) { nApplicableItems++;
                    }
                  }
                  if (attribute.equals("Location"))
                  {
                    Boolean areaValueMatches = null;
                    Iterator it3 = sentr.getAreas().iterator();
                    while (it3.hasNext())
                    {
                      AreaType area = (AreaType)it3.next();
                      areaValueMatches = checkEnum(area, attributeValues);
                      if (areaValueMatches.booleanValue()) break;
                    }
                    if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) attributeValueMatches = true;
                  }
                }
                // For crown and root-surface entries, each area is looked up as a crown or root
                // surface on the tooth, and areas that are neither are skipped. The first surface
                // whose filling, defect, overhang, caries or spot value is listed makes the entry
                // match.
                if (((entity == SelectionItemType.CROWN_SURFACE) && (Funcs.inCrown(sentr.getAreas().asInt()))) ||
                        ((entity == SelectionItemType.ROOT_CARIES_SURFACE) && (Funcs.inRootSurface(sentr.getAreas().asInt()))))
                {
                  Boolean areaValueMatches = null;
                  Iterator it3 = sentr.getAreas().iterator();
                  while (it3.hasNext())
                  {
                    AreaType area = (AreaType)it3.next();
                    Surface surface = null;
                    if (Funcs.inCrown(area)) surface = tooth.getCrownSurface(area);
                    if (Funcs.inRootSurface(area)) surface = tooth.getRootSurface(area);
                    if (surface == null) continue;
                    if (attribute.equals("Filling")) areaValueMatches = checkEnum(surface.getFilling(), attributeValues);
                    if (attribute.equals("Defect")) areaValueMatches = checkEnum(surface.getDefect(), attributeValues);
                    if (attribute.equals("Overhang")) areaValueMatches = checkEnum(surface.getOverhang(), attributeValues);
                    if (attribute.equals("Caries")) areaValueMatches = checkEnum(surface.getCaries(), attributeValues);
                    if (attribute.equals("Spot")) areaValueMatches = checkBoolean(surface.getSpot(), attributeValues);
                    if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) break;
                  }
                  if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) attributeValueMatches = true;
                }
                if (entity == SelectionItemType.ROOT)
                {
                  if (attribute.equals("Missing")) attributeValueMatches = checkBoolean(tooth.isRootMissing(), attributeValues);
                  if (attribute.equals("Pulpitis")) attributeValueMatches = checkBoolean(tooth.hasPulpitis(), attributeValues);
                  if (attribute.equals("Pulp Necrosis")) attributeValueMatches = checkBoolean(tooth.hasPulpNecrosis(), attributeValues);
                  if (attribute.equals("Post And Core")) attributeValueMatches = checkBoolean(tooth.hasPostAndCore(), attributeValues);
                  if (attribute.equals("Implant")) attributeValueMatches = checkBoolean(tooth.isImplant(), attributeValues);
                }
                // Root-canal entries need apex areas. They count the four root areas for "No of
                // Items", and they test resection, apical findings and root filling per area,
                // matching on the first listed value.
                if ((entity == SelectionItemType.ROOT_CANAL) && (Funcs.inApex(sentr.getAreas().asInt())))
                {
                  if (attribute.equals("No of Items"))
                  {
                    AreaSet areas = sentr.getAreas();
                    if (areas.contains(AreaType.ROOT_BUCCAL)) nApplicableItems++;
                    if (areas.contains(AreaType.ROOT_DISTAL)) nApplicableItems++;
                    if (areas.contains(AreaType.ROOT_LINGUAL)) nApplicableItems++;
                    if (areas.contains(AreaType.ROOT_MESIAL)) { nApplicableItems++;
                    }
                  }
                  if (attribute.equals("Location"))
                  {
                    Boolean areaValueMatches = null;
                    Iterator it3 = sentr.getAreas().iterator();
                    while (it3.hasNext())
                    {
                      AreaType area = (AreaType)it3.next();
                      areaValueMatches = checkEnum(area, attributeValues);
                      if (areaValueMatches.booleanValue()) break;
                    }
                    if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) attributeValueMatches = true;
                  }
                  Boolean areaValueMatches = null;
                  Iterator it3 = sentr.getAreas().iterator();
                  while (it3.hasNext())
                  {
                    AreaType area = (AreaType)it3.next();
                    if (attribute.equals("Resected")) areaValueMatches = checkBoolean(tooth.isRootResected(area), attributeValues);
                    if (attribute.equals("Acute Apic")) areaValueMatches = checkBoolean(tooth.hasAcuteApic(area), attributeValues);
                    if (attribute.equals("Chronic Apic")) areaValueMatches = checkBoolean(tooth.hasChronicApic(area), attributeValues);
                    if (attribute.equals("Filling")) areaValueMatches = checkEnum(tooth.getRootFilling(area), attributeValues);
                    if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) break;
                  }
                  if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) attributeValueMatches = true;
                }
                int nFound = 0;
              }
              // Mucosal and extraoral areas are counted by set cardinality, whether or not the
              // entry has a tooth; for example, an entry with three mucosal areas adds 3.
              if ((entity == SelectionItemType.INTRAORAL) && (!sentr.getMucosalAreas().isEmpty()) &&
                      (attribute.equals("No of Items"))) nApplicableItems += sentr.getMucosalAreas().getSet().cardinality();
              if ((entity == SelectionItemType.EXTRAORAL) && (!sentr.getExtraoralAreas().isEmpty()) &&
                      (attribute.equals("No of Items"))) nApplicableItems += sentr.getExtraoralAreas().getSet().cardinality();
              // Attribute checks stop at the first entry that does not match; counting goes over all entries.
              if ((!attribute.equals("No of Items")) && (!attributeValueMatches)) break;
            }
            // Counts are compared only after every entry is seen, so "No of Items" with value "2"
            // needs exactly two items across the whole selection.
            if (attribute.equals("No of Items")) attributeValueMatches = checkNumber(nApplicableItems, attributeValues);
          }
          else
          {
            // Image entities use the model's image selection instead of the tooth selection; with
            // no images selected, every image attribute stays false.
            nApplicableItems += model.getImageSelection().size();

            if (model.getImageSelection().size() > 0)
            {
              if (attribute.equals("No of Items")) attributeValueMatches = checkNumber(nApplicableItems, attributeValues);
              if (attribute.equals("Type"))
              {
                Boolean areaValueMatches = null;
                Iterator img_it = model.getImageSelection().iterator();
                while (img_it.hasNext())
                {
                  CImage crntImage = (CImage)img_it.next();
                  XrayImageType xtype = null;
                  // The stored image type code is mapped onto XrayImageType by this fixed table;
                  // codes outside it leave xtype null, and that image is skipped. One listed type
                  // among the selected images is enough.
                  if (crntImage.getImageType() == 3) xtype = XrayImageType.INTRAORAL;
                  if (crntImage.getImageType() == 1) xtype = XrayImageType.PANORAMIC;
                  if (crntImage.getImageType() == 2) xtype = XrayImageType.CEPHALOMETRIC;
                  if (crntImage.getImageType() == 5) xtype = XrayImageType.CBVT;
                  if (xtype != null) areaValueMatches = checkEnum(xtype, attributeValues);
                  if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) break;
                }
                if ((areaValueMatches != null) && (areaValueMatches.booleanValue())) attributeValueMatches = true;
              }
              // Evaluation status is read only for the first selected image. A note that still
              // applies, covers the image directly or through its study, and is an image
              // evaluation sets Evaluated; Adequate also needs the diagnostic mark, and Approved
              // needs an approved state. The attribute values are not consulted for these three.
              if ((attribute.equals("Evaluated")) || (attribute.equals("Adequate")) || (attribute.equals("Approved")))
              {
                int image_id = model.getImageSelection().get(0).getImageID();
                Iterator notes_it = dr.getDentalNotesMgr().getNotes().iterator();
                while (notes_it.hasNext())
                {
                  ADentalNote db_note = (ADentalNote)notes_it.next();
                  if (db_note.getNoLongerApplies()) continue;
                  boolean match = false;
                  if (db_note.getStudyID() != 0)
                  {
                    if (foundInStudies(image_id, db_note.getStudyID(), dr.getImaginServices().getStudies()))
                      match = true;
                    else
                      match = false;
                  }
                  else if (db_note.getImageID() == image_id)
                    match = true;
                  else
                  {
                    match = false;
                  }
                  if ((!match) || (db_note.getNoteType() != NoteTypeType.IMAGE_EVALUATION)) continue;
                  if (attribute.equals("Evaluated"))
                  {
                    attributeValueMatches = true;
                  }
                  else if (attribute.equals("Adequate"))
                  {
                    if (db_note.isDiagnostic())
                    {
                      attributeValueMatches = true;
                    }
                  } else {
                    if (!attribute.equals("Approved")) continue;
                    if (db_note.getApprovalState() != ApprovalStatus.APPROVED) continue;
                    attributeValueMatches = true;
                  }
                  if (attributeValueMatches) break;
                }
              }
            }
          }
        }
        // Same stack folding as in customPreconditionAllows, with this specifier's match as the
        // operand.
        if (logic == LogicOperationType.ENTER)
        {
          stack.addLast(Boolean.valueOf(attributeValueMatches));
        }
        if (logic == LogicOperationType.AND)
        {
          if (stack.isEmpty())
            System.out.println("selection '" + selRestriction + "' expression stack underflow on AND," + " attribute " + attribute);
          else
            stack.addLast(Boolean.valueOf(((Boolean)stack.removeLast()).booleanValue() & attributeValueMatches)); } if (logic != LogicOperationType.OR) continue;
        if (stack.isEmpty())
          System.out.println("selection '" + selRestriction + "' expression stack underflow on OR," + " attribute " + attribute);
        else { stack.addLast(Boolean.valueOf(((Boolean)stack.removeLast()).booleanValue() | attributeValueMatches)); }
      }
    }
    // An empty stack, as with an unknown restriction name, denies the item; leftover entries are
    // only logged.
    if (stack.isEmpty())
    {
      System.out.println("selection '" + selRestriction + "' expression stack underflow");
      return false;
    }
    boolean ret = ((Boolean)stack.removeLast()).booleanValue();

    if (!stack.isEmpty())
    {
      System.out.println("selection '" + selRestriction + "' expression incomplete");
    }
    return ret;
  }

  /**
   * Matches n against the allowed values as text, with ">0" as a wildcard for any positive count.
   * For example, n = 3 passes with {"1", ">0"} but fails with {"1", "2"}, and n = 0 never passes
   * ">0". An empty list fails.
   */
  private static boolean checkNumber(int n, String[] values)
  {
    String sn = "" + n;
    int i = 0; for (int len = values.length; i < len; i++)
      if (values[i].equals(sn))
        return true; else if ((values[i].equals(">0")) && (n > 0))
        return true;
    return false;
  }

  /**
   * Values must be spelled exactly TRUE or FALSE in upper case; other spellings never match.
   */
  private static boolean checkBoolean(boolean b, String[] values)
  {
    String bb = "FALSE";
    if (b) bb = "TRUE";
    for (String v : values)
    {
      if (v.equals(bb)) return true;
    }
    return false;
  }

  /**
   * Compares the enum's asString text with each value exactly; n must not be null.
   */
  private static boolean checkEnum(EnumeratedType n, String[] values)
  {
    String nn = n.asString();
    for (String v : values)
    {
      if (v.equals(nn)) return true;
    }
    return false;
  }

  public void setInPlanTab(boolean inPlanTab)
  {
    m_InPlanTab = inPlanTab;
  }

  public boolean isInPlanTab()
  {
    return m_InPlanTab;
  }

  /**
   * In the plan tab, only the menu item's two selection flags count: one requires a non-empty
   * selection, the other an empty one, and everything else is allowed. Outside the plan tab the
   * checks run in order, and any failing one returns false: no reject rule may score above 0, the
   * custom selection restriction and precondition must allow, and then the accept rules must pass.
   * Without an accept collection the result is false.
   */
  public static boolean canExecute(DentalRecord dr, PlainSelection currentSelection, DentalMenuItem dmi, boolean inPlanTab, boolean strict)
  {
    if (inPlanTab)
    {
      if ((dmi.m_RequiresTxSelection) && (currentSelection.isEmpty()))
        return false;
      if ((dmi.m_DisabledWTxSelection) && (!currentSelection.isEmpty())) {
        return false;
      }
      return true;
    }
    else
    {
      Mouth model = dr.getModel();
      if (dmi.getRejectCollection() != null)
      {
        Iterator it = dmi.getRejectCollection().iterator();
        while (it.hasNext())
          if (countEntries(dr, currentSelection, (AcceptType)it.next()) > 0) return false;
      }
      if (!customSelectionRestrictionAllows(dr, currentSelection, dmi, strict)) { return false;
      }
      if (!customPreconditionAllows(dr, currentSelection, dmi)) { return false;
      }
      if (dmi.getAcceptCollection() != null)
      {
        // Image rules and selection rules are tracked separately; one satisfied rule of a present kind is enough.
        boolean atLeastOneAllTrue = false;
        boolean atLeastOneSomeTrue = false;
        boolean atLeastOneAllFound = false;
        boolean atLeastOneSomeFound = false;
        // Exclusive rules test each selected area on its own: a one-area selection is built per
        // area, and every accept rule must pass for it, so one unsuitable area disables the item.
        // An empty selection skips this step.
        if (dmi.isExclusiveRules())
        {
          Iterator it1 = currentSelection.iterator();
          while (it1.hasNext())
          {
            SelectionEntry entry = (SelectionEntry)it1.next();
            Iterator it2 = entry.getAreas().iterator();
            while (it2.hasNext())
            {
              AreaType area = (AreaType)it2.next();
              PlainSelection selection = new PlainSelection();
              selection.add(entry.isPrimary(), entry.getToothSite(), area);
              Iterator it3 = dmi.getAcceptCollection().iterator();
              while (it3.hasNext())
              {
                AcceptType testType = (AcceptType)it3.next();
                boolean ret1 = countEntries(dr, selection, testType) > 0;
                if (!ret1) return false;
              }
            }
          }
        }
        Iterator it = dmi.getAcceptCollection().iterator();
        while (it.hasNext())
        {
          AcceptType testType = (AcceptType)it.next();
          boolean ret = countEntries(dr, currentSelection, testType) > 0;
          if ((testType == AcceptType.IMAGE_SELECTED) ||
                  (testType == AcceptType.ONE_OR_MORE_IMAGES_SELECTED) ||
                  (testType == AcceptType.APPROVED_EVALUATED_IMAGE_SELECTED) ||
                  (testType == AcceptType.APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED) ||
                  (testType == AcceptType.EVALUATED_DIAGNOSTIC_IMAGE_SELECTED))
          {
            atLeastOneSomeFound = true;
            if (ret) atLeastOneSomeTrue = true;
          }
          else
          {
            atLeastOneAllFound = true;
            if (ret) atLeastOneAllTrue = true;
          }
        }
        // Taken together, the three tests return true when at least one accept rule of either kind
        // passed. For example, accept rules {IMAGE_SELECTED, ROOT_SELECTED} with only a root
        // selected find the selection kind true, so the item is enabled. An empty accept
        // collection passes none of them.
        if ((atLeastOneSomeTrue) && (atLeastOneAllTrue)) return true;
        if ((atLeastOneAllFound) && (atLeastOneAllTrue)) return true;
        if ((atLeastOneSomeFound) && (atLeastOneSomeTrue)) return true;
      }
    }
    return false;
  }

  public static String whyCannotExecute(DentalRecord dr, DentalMenuItem dmi, boolean tooltip)
  {
    // Builds the reason an item is disabled, either as comma-joined tooltip text or as an HTML
    // table. It recomputes the relevant selection for the item and lists, in order: reject rules
    // that scored above 0, the tooltip text of the custom selection restriction, the tooltip text
    // of the precondition, and then every accept rule's acceptWhat text. In HTML mode the first
    // part found returns at once, so only one reason is shown.
    PlainSelection currentSelection = getRelevantSelection(dr.getModel(), dmi);
    String str = "";
    if (dmi.getRejectCollection() != null)
    {
      Iterator it = dmi.getRejectCollection().iterator();
      while (it.hasNext())
      {
        AcceptType testType = (AcceptType)it.next();
        if (countEntries(dr, currentSelection, testType) > 0)
        {
          if (tooltip)
            str = str + currentSelection.acceptWhat(testType) + ",";
          else
            str = str + "<tr><td>- " + currentSelection.acceptWhat(testType) + "</tr>";
        }
      }
      if (str.length() > 0)
      {
        if (tooltip) str = str.substring(0, str.length() - 1);
        // Tooltip example with acceptWhat texts X and Y for two matching reject rules: "X,Y," is
        // trimmed to "X,Y", opened as "NOT(X,Y" and closed to "NOT(X,Y)".
        str = tooltip ? "NOT(" + str : "<table><tr><td>Disabled because you have selected</tr>" + str;
        if (!tooltip) return str + "</body></html>";
        str = str + ")";
      }
    }
    // Uses the non-strict form of the restriction, as updateEnableStatus does; nothing is added
    // when the restriction has no description.
    if (!customSelectionRestrictionAllows(dr, currentSelection, dmi, false))
    {
      SelectionDesc desc = dr.getClinicalContent().getSelectionRoot().getSelection(dmi.getCustomSelection());

      if (desc != null)
      {
        if (!tooltip) {
          return "<table><tr><td>Disabled because you have <b>NOT</b> selected</tr>" + str + "<tr><td>- " + desc.getTooltipText() + "</tr>" + "</body></html>";
        }
        str = str + (str.length() > 0 ? "," : "") + desc.getTooltipText();
      }
    }

    if (!customPreconditionAllows(dr, currentSelection, dmi))
    {
      PreconditionDesc desc = dr.getClinicalContent().getPreconditionRoot().getPrecondition(dmi.getCustomPreconditon());

      if (desc != null)
      {
        if (!tooltip) {
          return "<table><tr><td>Disabled because you have <b>NOT</b> selected</tr>" + str + "<tr><td>- " + desc.getTooltipText() + "</tr>" + "</body></html>";
        }
        str = str + (str.length() > 0 ? "," : "") + desc.getTooltipText();
      }
    }

    if (dmi.getAcceptCollection() != null)
    {
      AcceptType someValue = null;
      // Tooltip mode opens a bracket after any earlier text, lists all accept rules rather than
      // only the failing ones, and cuts the trailing comma. With "NOT(X)" already present and
      // rules A and B, the result is "NOT(X),(A,B)". HTML mode starts from an empty string here.
      str = tooltip ? str + (str.length() > 0 ? ",(" : "(") : "";
      Iterator it = dmi.getAcceptCollection().iterator();
      while (it.hasNext())
      {
        AcceptType acceptType = (AcceptType)it.next();
        if (someValue == null) someValue = acceptType;
        if (tooltip)
          str = str + currentSelection.acceptWhat(acceptType) + ",";
        else
          str = str + "<tr><td>- " + currentSelection.acceptWhat(acceptType) + "</tr>";
      }
      if (someValue != null)
      {
        String targetDesc = str.substring(0, str.length() - 1);
        if (tooltip) return targetDesc + ")";
        return "<table><tr><td>Disabled because you have <b>NOT</b> selected</tr>" + targetDesc + "</body></html>";
      }
    }
    return str;
  }

  public static String whyCanExecute(DentalRecord dr, DentalMenuItem dmi, boolean tooltip)
  {
    // Describes what an item's selection is restricted to, from the same pieces as
    // whyCannotExecute but without the custom selection restriction and without returning early;
    // reject rules are shown as NOT entries. HTML output is collected in rslt under one "Selection
    // Restricted To" header, created by whichever part comes first.
    PlainSelection currentSelection = getRelevantSelection(dr.getModel(), dmi);
    String str = "";
    String rslt = "";
    boolean found = false;
    if (dmi.getRejectCollection() != null)
    {
      Iterator it = dmi.getRejectCollection().iterator();
      while (it.hasNext())
      {
        AcceptType testType = (AcceptType)it.next();
        if (countEntries(dr, currentSelection, testType) > 0)
        {
          if (tooltip)
            str = str + currentSelection.acceptWhat(testType) + ",";
          else
            str = str + "<tr><td>- NOT " + currentSelection.acceptWhat(testType) + "</tr>";
        }
      }
      if (str.length() > 0)
      {
        if (tooltip) str = str.substring(0, str.length() - 1);
        found = true;
        rslt = tooltip ? "NOT(" + str : "<table><tr><td>Selection Restricted To</tr>" + str;
        // Tooltip text continues in str while rslt keeps the HTML form; in tooltip mode with
        // accept rules, the method returns from the accept block below.
        if (tooltip) str = rslt + ")";
      }
    }
    if (!customPreconditionAllows(dr, currentSelection, dmi))
    {
      PreconditionDesc desc = dr.getClinicalContent().getPreconditionRoot().getPrecondition(dmi.getCustomPreconditon());

      if (desc != null)
      {
        if (tooltip)
        {
          str = str + (str.length() > 0 ? "," : "") + desc.getTooltipText();
        }
        else
        {
          if (!found)
          {
            found = true;
            rslt = "<table><tr><td>Selection Restricted To</tr>";
          }
          rslt = rslt + "<tr><td>- " + desc.getTooltipText() + "</tr>";
        }
      }
    }
    if (dmi.getAcceptCollection() != null)
    {
      AcceptType someValue = null;
      str = tooltip ? str + (str.length() > 0 ? ",(" : "(") : "";
      Iterator it = dmi.getAcceptCollection().iterator();
      while (it.hasNext())
      {
        AcceptType acceptType = (AcceptType)it.next();
        if (someValue == null) someValue = acceptType;
        if (tooltip)
          str = str + currentSelection.acceptWhat(acceptType) + ",";
        else
          str = str + "<tr><td>- " + currentSelection.acceptWhat(acceptType) + "</tr>";
      }
      if (someValue != null)
      {
        String rest = str.substring(0, str.length() - 1);
        if (tooltip) return rest + ")";
        if (!found)
        {
          found = true;
          rslt = "<table><tr><td>Selection Restricted To</tr>";
        }
        rslt = rslt + rest;
      }
    }
    rslt = rslt + "</body></html>";
    return rslt;
  }

  /**
   * Derives the selection an item acts on from the model's current selection. Pontic and abutment
   * targets keep only entries holding that area, re-added as non-primary entries for the tooth's
   * number with just that area. Actions on primary or permanent teeth set the primary flag on
   * every entry, and finally adjustSelection fits the selection to the item's target. For example,
   * a pontic item with entries on two teeth, only one of them holding PONTIC, yields a one-entry
   * selection.
   */
  public static PlainSelection getRelevantSelection(Mouth model, DentalMenuItem dmi)
  {
    PlainSelection currentSelection = model.getCurrentSelection();

    if (dmi.getTarget() == TargetType.PONTIC)
    {
      currentSelection = new PlainSelection();
      Iterator it = model.getCurrentSelection().iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        Tooth tooth = model.getTooth(entry.getToothSite());
        if (entry.getAreas().contains(AreaType.PONTIC))
        {
          currentSelection.add(false, tooth.toothnumber(), AreaType.PONTIC);
        }
      }
    }
    if (dmi.getTarget() == TargetType.ABUTMENT)
    {
      currentSelection = new PlainSelection();
      Iterator it = model.getCurrentSelection().iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        Tooth tooth = model.getTooth(entry.getToothSite());
        if (entry.getAreas().contains(AreaType.ABUTMENT))
        {
          currentSelection.add(false, tooth.toothnumber(), AreaType.ABUTMENT);
        }
      }
    }
    if ((dmi.getActionType() == ActionType.EXISTS_PRIMARY) || (dmi.getActionType() == ActionType.ERUPTING_PRIMARY))
    {
      Iterator it = currentSelection.iterator();
      while (it.hasNext())
      {
        SelectionEntry sentry = (SelectionEntry)it.next();
        sentry.setPrimary(true);
      }
    }
    if ((dmi.getActionType() == ActionType.EXISTS_PERMANENT) || (dmi.getActionType() == ActionType.ERUPTING_PERMANENT))
    {
      Iterator it = currentSelection.iterator();
      while (it.hasNext())
      {
        SelectionEntry sentry = (SelectionEntry)it.next();
        sentry.setPrimary(false);
      }
    }
    currentSelection = currentSelection.adjustSelection(dmi.getTarget());
    return currentSelection;
  }

  /**
   * Gives the selection left in the model after an item's note is made: an abutment target keeps
   * only the pontic areas and a pontic target keeps only the abutment areas, each re-added as a
   * non-primary entry. Other targets return the current selection unchanged.
   */
  public static PlainSelection filterRelevantSelection(Mouth model, DentalMenuItem dmi)
  {
    PlainSelection currentSelection = model.getCurrentSelection();
    if (dmi.getTarget() == TargetType.ABUTMENT)
    {
      currentSelection = new PlainSelection();
      Iterator it = model.getCurrentSelection().iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        Tooth tooth = model.getTooth(entry.getToothSite());
        if (entry.getAreas().contains(AreaType.PONTIC))
        {
          currentSelection.add(false, tooth.toothnumber(), AreaType.PONTIC);
        }
      }
    }
    if (dmi.getTarget() == TargetType.PONTIC)
    {
      currentSelection = new PlainSelection();
      Iterator it = model.getCurrentSelection().iterator();
      while (it.hasNext())
      {
        SelectionEntry entry = (SelectionEntry)it.next();
        Tooth tooth = model.getTooth(entry.getToothSite());
        if (entry.getAreas().contains(AreaType.ABUTMENT))
        {
          currentSelection.add(false, tooth.toothnumber(), AreaType.ABUTMENT);
        }
      }
    }
    return currentSelection;
  }

  /**
   * A leaf reports its own check mark; a node with children ignores its own flag and returns true
   * when any leaf below it is checked.
   */
  public boolean hasCheckedChildren()
  {
    if (m_Children.isEmpty())
      return m_IsChecked;
    Iterator it = m_Children.listIterator();
    while (it.hasNext())
    {
      MenuViewItem treeitem = (MenuViewItem)it.next();
      if (treeitem.hasCheckedChildren()) return true;
    }
    return false;
  }

  /**
   * Marks as checked this node and every descendant whose menu item has the same ID; nothing is
   * unchecked here.
   */
  public void checkItem(DentalMenuItem item)
  {
    if (m_DentalMenuItem.getID() == item.getID()) setChecked(true);
    Iterator it = m_Children.listIterator();
    while (it.hasNext())
    {
      MenuViewItem treeitem = (MenuViewItem)it.next();
      treeitem.checkItem(item);
    }
  }

  /**
   * Reference text for a note about a study: the formatted study date and the template
   * description, or six spaces in place of the date when the study ID is 0.
   */
  public static String formStudyRefString(CStudy cus)
  {
    Study study = cus.getStudy();
    CTemplate ct = cus.getCTemplate();
    String ref;
    if (study.getStudyID() == 0)
    {
      ref = "      " + ct.getDescription();
    }
    else
    {
      String cd = RxTimeTools.formatDate(study.getStudyDate());
      ref = cd + "  " + ct.getDescription();
    }
    return ref;
  }

  /**
   * Reference text for a note about one image: a short label chosen by the numeric image type, or
   * the image's format string for code 9, followed by the date and the time with seconds. Unlisted
   * codes get no label, so the text starts with the date.
   */
  public static String formImageRefString(CImage cimg)
  {
    String refTyp = "";
    switch (cimg.getImageInfo().getImageType())
    {
      case 1:
        refTyp = "pan ";
        break;
      case 2:
        refTyp = "ceph ";
        break;
      case 3:
        refTyp = "intra ";
        break;
      case 4:
        refTyp = "photo ";
        break;
      case 5:
        refTyp = "cbct ";
        break;
      case 9:
        refTyp = cimg.getImageInfo().getImageFormat() + " ";
        break;
      default:
        break;
    }
    String cd = RxTimeTools.formatDate(cimg.getImageInfo().getImageDate());
    String ct = RxTimeTools.formatTimeWithSecs(cimg.getImageInfo().getImageTime());
    return refTyp + cd + " " + ct;
  }

  /**
   * Same text as the CImage overload, built directly from an ImageInfo.
   */
  public static String formImageRefString(ImageInfo imageInfo)
  {
    String refTyp = "";
    switch (imageInfo.getImageType())
    {
      case 1:
        refTyp = "pan ";
        break;
      case 2:
        refTyp = "ceph ";
        break;
      case 3:
        refTyp = "intra ";
        break;
      case 4:
        refTyp = "photo ";
        break;
      case 5:
        refTyp = "cbct ";
        break;
      case 9:
        refTyp = imageInfo.getImageFormat() + " ";
        break;
      default:
        break;
    }
    String cd = RxTimeTools.formatDate(imageInfo.getImageDate());
    String ct = RxTimeTools.formatTimeWithSecs(imageInfo.getImageTime());
    return refTyp + cd + " " + ct;
  }

  /**
   * Refreshes m_Images from the model's image selection.
   */
  public void updateImageSelection()
  {
    m_Images = m_DR.getModel().getImageSelection();
  }

  public void generateDentalNote(DentalRecord dr, PlainSelection selection, int noteApprovalCode, int replacesNoteID, boolean provisional, boolean isWhatWherePending)
  {
    // Creates one or more notes for this node and either stores them in the notes manager or holds
    // them as provisional. With provisional false they are added, and the database is updated once
    // at the end. With provisional true, the last note is kept in m_Provisional, or in
    // m_ProvisionalWW when isWhatWherePending, and shown in the case history panel. A positive
    // noteApprovalCode approves each note, and a positive replacesNoteID links it to the note it
    // supersedes.
    DentalNotesMgr notes = dr.getDentalNotesMgr();

    // The parent's held note is committed before a final note or a what-where note, so it lands
    // ahead of this node's notes; a plain provisional call leaves it held.
    if ((m_Father != null) && (m_Father.m_Provisional != null) && (
            (!provisional) ||
            (isWhatWherePending)))
    {
      notes.addNote(m_Father.m_Provisional);
      notes.updateDatabase();
      m_Father.m_Provisional = null;
    }
    String planInfo = null;
    // Outside stand-alone mode the pending imaging plan is titled and saved. The title goes
    // through ADentalNote.plugin first with the [n] marker and the whole-number input value, then
    // with the [tn] marker and planInfo in brackets. planInfo is the template name, then
    // getFreeCount(0), a slash and the template's image count, for example "T 3/4".
    if ((m_CImagingPlan != null) && (!dr.inStandAloneMode()))
    {
      String planName = ADentalNote.plugin(m_CImagingPlan.getPlanTitle(),
              "[n]",
              Integer.toString((int)m_InputValue));
      int templateID = m_CImagingPlan.getPlan().getTemplateID();

      String templateName = m_DR.getDRImaginServices().getTemplateName(templateID);
      int templateImages = m_DR.getDRImaginServices().getTemplateImageCount(templateID);

      int nRemaining = m_CImagingPlan.getFreeCount(0);

      planInfo = templateName + " " + Integer.toString(nRemaining) + "/" + Integer.toString(templateImages);

      planName = ADentalNote.plugin(planName, "[tn]", new StringBuilder().append("(").append(planInfo).append(")").toString());
      m_CImagingPlan.getPlan().setPlanTitle(planName);
      m_CImagingPlan.getPlan().setPatientID(dr.getCPatient().getPersonID());
      m_CImagingPlan.getPlan().setUpdatedBy(dr.getCUser().getPersonID());

      // The plan returned by insertImagingPlan replaces the held one, so the plan ID written into
      // the notes is the one the imaging services return.
      m_CImagingPlan = dr.getImaginServices().insertImagingPlan(dr.getMainFrame(), m_CImagingPlan);
    }

    int set_no = 1;

    // Retake, evaluation and finding notes are made once per selected image; every other note type
    // makes a single note even when several images are selected.
    if (((dr.getMenuPanel().getNoteType() == NoteTypeType.IMAGE_RETAKE) ||
            (dr.getMenuPanel().getNoteType() == NoteTypeType.IMAGE_EVALUATION) ||
            (dr.getMenuPanel().getNoteType() == NoteTypeType.RADIOLOGICAL_FINDING)) &&
            (m_Images != null) && (m_Images.size() > 0))
    {
      set_no = m_Images.size();
    }

    // If the selected images make up a complete study, the note refers to that study instead.
    m_Study = null;
    LinkedList image_backup = null;
    if ((m_Images != null) && (m_Images.size() > 0))
    {
      ArrayList studies = null;
      if (dr.getImaginServices() != null) {
        studies = dr.getImaginServices().getStudies();
      }
      if (studies != null)
      {
        // A study qualifies when it has at least one template image with a topmost study image and
        // each such image is in the user's selection; template images without one are ignored. The
        // first qualifying study is used.
        Iterator studies_it = studies.iterator();
        do { if (!studies_it.hasNext()) break;
          CStudy cs = (CStudy)studies_it.next();
          LinkedList templateImages = cs.getCTemplateImages();
          boolean found_all_set_images = false;
          boolean found_all_template_images = false;
          if (templateImages != null)
          {
            found_all_template_images = true;

            Iterator images_it = templateImages.iterator();
            while (images_it.hasNext())
            {
              CTemplateImage cti = (CTemplateImage)images_it.next();
              CStudyImage csi = cti.getTopmostStudyImage();
              if (csi == null) continue;
              found_all_set_images = true;
              boolean found_match = false;
              Iterator user_selection_it = m_Images.iterator();
              while (user_selection_it.hasNext())
              {
                CImage user_selection_img = (CImage)user_selection_it.next();
                if (csi.getStudyImage().getImageID() != user_selection_img.getImageID()) continue;
                found_match = true;
                break;
              }
              if (!found_match)
              {
                found_all_template_images = false;
                break;
              }
            }
          }
          // On a match the image list moves to image_backup, so the notes carry the study instead
          // of single images; evaluation and finding notes then collapse to one note for the
          // study.
          if ((!found_all_template_images) || (!found_all_set_images)) continue;
          image_backup = m_Images;
          m_Images = null;
          m_Study = cs;
          if ((dr.getMenuPanel().getNoteType() == NoteTypeType.IMAGE_EVALUATION) || (dr.getMenuPanel().getNoteType() == NoteTypeType.RADIOLOGICAL_FINDING))
            set_no = 1;
          break;
        }
        while (studies_it.hasNext());
      }
    }
    // Each pass builds one note. For an image pass, set_cnt picks the image, so set_no must not
    // exceed the list size; with the study substituted, m_Images is null and the note carries only
    // the study reference.
    for (int set_cnt = 0; set_cnt < set_no; set_cnt++)
    {
      int plan_id = m_CImagingPlan != null ? m_CImagingPlan.getPlan().getPlanID() : 0;
      int template_id = m_CImagingPlan != null ? m_CImagingPlan.getPlan().getTemplateID() : 0;
      int image_id = 0;
      int study_id = 0;
      String ref = null;
      String study_ref = null;
      if ((m_Images != null) && (m_Images.size() > 0))
      {
        CImage cimg = m_Images.get(set_cnt);

        ref = formImageRefString(cimg);

        image_id = cimg.getImageID();
      }
      if (m_Study != null)
      {
        study_ref = formStudyRefString(m_Study);

        study_id = m_Study.getStudy().getStudyID();
      }
      // A view ID is requested from the radiology controller when one exists; otherwise 0 is
      // passed.
      int viewID = 0;
      RadiologyController rc = RadiologyController.getInstance();
      if (rc != null) viewID = rc.createViewID("radiology");
      ADentalNote note = ADentalNote.createMenuNote(m_DR,
              plan_id,
              planInfo, dr.getMenuPanel().getNoteType(), getMenuItem().getActionType(),
              m_Material,
              m_MaterialLot,
              m_InputType,
              m_InputValue,
              m_InputText, m_AttributeValues,
              selection, m_MenuPath,
              image_id, ref, getMenuItem().requiresApproval(), getMenuItem().getMarksImageAsDiagnostic(),
              study_id, study_ref, viewID);

      // Approval and replacement each mark the note dirty for insertion after changing it.
      if (noteApprovalCode > 0)
      {
        note.setApproved2(m_DR, ApprovalStatus.APPROVED, noteApprovalCode);

        note.setDirty(ADentalNote.Dirty.INSERT);
      }
      if (replacesNoteID > 0)
      {
        note.setNoLongerAppliesRef(replacesNoteID);

        note.setDirty(ADentalNote.Dirty.INSERT);
      }
      // An evaluation of a single image writes the abbreviation of the note's final menu node,
      // chosen by approval state, to the imaging and record services when they are present.
      if ((note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) && (note.getImageID() != 0))
      {
        String abbrevStr = note.getMenuPath().getFinalNode(dr.getClinicalContent()).getAbbreviation(note.getApprovalState());
        if (dr.getDRImaginServices() != null)
          dr.getDRImaginServices().setImageEvaluationAbbrevation(note.getImageID(), abbrevStr);

        if (dr.getDentalRecordServices() != null) dr.getDentalRecordServices().updateEvaluation(note.getImageID(), abbrevStr);
      }
      // For an evaluation of a whole study, the same abbreviation goes to every image of the
      // original selection held in image_backup.
      if ((note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) && (note.getStudyID() != 0))
      {
        String abbrevStr = note.getMenuPath().getFinalNode(dr.getClinicalContent()).getAbbreviation(note.getApprovalState());

        Iterator images_it = image_backup.iterator();
        while (images_it.hasNext())
        {
          CImage cimg = (CImage)images_it.next();
          if (dr.getDRImaginServices() != null)
            dr.getDRImaginServices().setImageEvaluationAbbrevation(cimg.getImageID(), abbrevStr);

          if (dr.getDentalRecordServices() != null) dr.getDentalRecordServices().updateEvaluation(cimg.getImageID(), abbrevStr);
        }
      }
      // Final notes also keep a link to the imaging plan. Provisional notes overwrite the held
      // slot on each pass, so with several passes only the last one stays held.
      if (!provisional)
      {
        note.m_ImagingPlan = m_CImagingPlan;
        notes.addNote(note);
      }
      else
      {
        if (isWhatWherePending) m_ProvisionalWW = note; else
          m_Provisional = note;
      }
    }
    // Provisional notes reach only the case history panel here; they enter the notes manager when
    // itemClicked or a child's generateDentalNote commits them.
    if (!provisional)
    {
      notes.updateDatabase();
    }
    else
    {
      if ((m_Provisional != null) && (!isWhatWherePending))
      {
        m_DR.getCaseHistoryPanel().addNote(m_Provisional);
        m_DR.getCaseHistoryPanel().addedLastNote();
      }
      if ((m_ProvisionalWW != null) && (isWhatWherePending))
      {
        m_DR.getCaseHistoryPanel().addNote(m_ProvisionalWW);
        m_DR.getCaseHistoryPanel().addedLastNote();
      }
    }
  }

  public MenuViewItem getFather() {
    return m_Father;
  }

  public DentalMenuItem getMenuItem()
  {
    return m_DentalMenuItem;
  }

  private CImagingPlan getImagingPlan(ProgressMenuView treeView)
  {
    // Builds the imaging plan for x-ray and retake items, and returns null in stand-alone mode or
    // for other items. Study items ask the imaging services for a template and discard a result
    // whose template ID is not positive; other items get one PlanImage per requested image.
    if (m_DR.inStandAloneMode()) return null;
    XrayImageType imageType = getImageType();
    if ((!getMenuItem().isXrayEnabler()) && (!getMenuItem().isRetakeEnabler())) return null;
    if (imageType == XrayImageType.STUDY)
    {
      CImagingPlan cplan = m_DR.getImaginServices().requestTemplate(m_DR.getMainFrame(), treeView);

      if ((cplan != null) && (cplan.getPlan().getTemplateID() <= 0)) cplan = null;
      if (cplan != null) cplan.getPlan().setPlanTitle(getMenuItem().getDescription());
      return cplan;
    }
    ImagingPlan plan = new ImagingPlan();
    LinkedList images = new LinkedList();
    // The image count comes from the input value and falls back to the menu item's count when that
    // is 0. A retake with images selected uses one plan image per selected image instead, so input
    // 4 with two images selected gives 2.
    int imgcount = (int)m_InputValue;
    if (imgcount == 0) imgcount = getMenuItem().getXrayImageCount();
    LinkedList selectedImages = m_DR.getModel().getImageSelection();
    if ((selectedImages != null) && (!selectedImages.isEmpty()) && (getMenuItem().isRetakeEnabler())) {
      imgcount = selectedImages.size();
    }
    for (int i = 0; i < imgcount; i++)
    {
      CImage image = null;
      if ((selectedImages != null) && (!selectedImages.isEmpty()) && (getMenuItem().isRetakeEnabler()))
        image = (CImage)selectedImages.get(i);
      PlanImage planImg = new PlanImage();
      // New images take their type from the item's x-ray type through the fixed code table, or 0
      // when it is unlisted, and a tooth mask with bit intValue - 1 set for each selected site;
      // for example, sites 1 and 3 give binary 101, which is 5. Java uses only the low five bits
      // of an int shift count, so the mask keeps sites 1 to 32 distinct.
      if (image == null)
      {
        int typ = 0;
        if (imageType == XrayImageType.INTRAORAL) typ = 3;
        if (imageType == XrayImageType.PANORAMIC) typ = 1;
        if (imageType == XrayImageType.CEPHALOMETRIC) typ = 2;
        if (imageType == XrayImageType.CBVT) typ = 5;
        planImg.setImageType(typ);

        int mask = 0;
        Iterator it = m_DR.getModel().getSelection().iterator();
        while (it.hasNext())
        {
          SelectionEntry sentr = (SelectionEntry)it.next();
          mask |= 1 << sentr.getToothSite().intValue() - 1;
        }
        planImg.setToothMask(mask);

        plan.setPlanTitle(getMenuItem().getDescription());
      }
      else
      {
        planImg.setImageType(image.getImageInfo().getImageType());

        planImg.setRetakeOfImageID(image.getImageID());

        planImg.setToothMask(image.getImageInfo().getToothMask());
        plan.setPlanTitle("retake");
      }
      images.add(planImg);
    }
    return new CImagingPlan(plan, images);
  }

  public ProgressMenuView getCurrentTreeView()
  {
    return m_CurrentTreeView;
  }

  public void itemClicked(ProgressMenuView view, int x, int y)
  {
    // Handles a click on this node in the given view. A pending what-where step is finished first.
    // Then a node with children that is enabled or expanded toggles, and any other node is treated
    // as a leaf that produces a note, a treatment option or a new what-where step.
    DentalMenuItem dentalMenuItem = getMenuItem();
    // While a menu has focus, a click outside its branch beeps, resets the blink count and does
    // nothing else.
    if ((view.getFocusedMenu() != null) && (!isFocused(view)))
    {
      Toolkit.getDefaultToolkit().beep();
      m_BlinkCount = 0;
      return;
    }
    // Ending what-where mode commits the parent's held note, then commits the pending what-where
    // note of the node that started the step after refreshing that note's selection attributes,
    // and then restores the selection state.
    if (m_DR.getModel().isInWhatWhereMode())
    {
      if ((m_Father != null) && (m_Father.m_Provisional != null))
      {
        m_DR.getDentalNotesMgr().addNote(m_Father.m_Provisional);
        m_DR.getDentalNotesMgr().updateDatabase();
        m_Father.m_Provisional = null;
      }

      MenuViewItem prevWhatWhereItem = m_DR.getModel().getCurrentMenuViewItem();
      if ((prevWhatWhereItem != null) && (prevWhatWhereItem.m_ProvisionalWW != null))
      {
        prevWhatWhereItem.m_ProvisionalWW.updateSelectionAttributes();
        m_DR.getDentalNotesMgr().addNote(prevWhatWhereItem.m_ProvisionalWW);
        m_DR.getDentalNotesMgr().updateDatabase();
        prevWhatWhereItem.m_ProvisionalWW = null;
        m_DR.getModel().setCurrentMenuViewItem(null);
      }
      m_DR.getModel().setWhatWhereMode(false);

      m_DR.getMenuPanel().getCloseButton().setEnabled(true);
      m_DR.getTreatmentPlanPanel2().m_WhatWhereTreatment = null;

      // Clicking a node other than the one that started the step lets a modify-initial item take
      // the current selection as the new initial selection.
      if ((!equals(prevWhatWhereItem)) && (dentalMenuItem.isModifyInitial())) {
        m_DR.getModel().setInitialSelection(m_DR.getModel().getCurrentSelection());
      }
      m_DR.getModel().restoreInitialSelection();
      m_DR.getModel().setSelection(filterRelevantSelection(m_DR.getModel(), getMenuItem()));

      NoteTypeType noteType = m_DR.getMenuPanel().getNoteType();
      if ((noteType == NoteTypeType.IMAGE_EVALUATION) || (noteType == NoteTypeType.IMAGE_RETAKE))
        m_DR.clearImageSelection();
      // Clicking the same node again closes the step without a new note: focus returns to the
      // parent, and addition selection resumes.
      if (equals(prevWhatWhereItem))
      {
        System.out.println("what where still clicked");
        view.focusOnMenu(m_Father);
        m_DR.setSelectionRestrictionItem(null);

        m_DR.getModel().setAdditionSelectionMode(true);
        m_DR.getModel().restoreInitialSelection();
        return;
      }
    }
    if (((isEnabled()) && (hasChildren())) ||
            ((isExpanded()) && (hasChildren())))
    {
      // Collapsing drops the held provisional note without committing it, and replays the notes
      // into the case history panel when its open count changed after expanding.
      if (isExpanded())
      {
        setExpanded(false);

        view.focusOnMenu(m_Father);
        m_DR.setSelectionRestrictionItem(null);
        m_Provisional = null;

        if (m_DR.getCaseHistoryPanel().getOpenCount() != m_OpenCount)
        {
          m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
        }
      }
      else
      {
        // Expanding in progress-note mode outside the plan tab records a provisional note for this
        // node right away, from a copy of the current selection adjusted to the item's target, so
        // its children's notes can commit it first later.
        m_OpenCount = m_DR.getCaseHistoryPanel().getOpenCount();
        if (m_DR.getMenuPanel().getNoteType() == NoteTypeType.PROGRESS_NOTE)
        {
          m_CurrentTreeView = view;
          if (!view.inPlanTab()) {
            PlainSelection is = (PlainSelection)m_DR.getModel().getCurrentSelection().clone();
            generateDentalNote(m_DR, is.adjustSelection(this.m_DentalMenuItem.getTarget()), 0, 0, true, false);
          }
        }

        if (dentalMenuItem.isModifyInitial())
        {
          m_DR.getModel().setInitialSelection(m_DR.getModel().getCurrentSelection());
          m_DR.getModel().restoreInitialSelection();
        }
        setExpanded(true);

        view.focusOnMenu(this);
        // In the plan tab, the expansion is reported as a treatment option with the parent's menu
        // ID and a copy of the relevant selection.
        if ((view.inPlanTab()) && (!m_DR.inStandAloneMode()) &&
                (m_Father != null) && (m_Father.getMenuItem() != null))
        {
          m_DR.getTreatmentPlanPanel2().updateTreatmentOption(view, m_Father.getMenuItem().getID(), dentalMenuItem.getID(), (PlainSelection)getRelevantSelection(m_DR.getModel(), dentalMenuItem).clone(), false);
        }
      }
    }
    else
    {
      // For a leaf, a disabled item is clickable only in progress-note mode, where it starts a
      // what-where step; an enabled item first asks for input at the click position, and a
      // cancelled dialog restores the selection and returns.
      if ((m_DR.getMenuPanel().getNoteType() != NoteTypeType.PROGRESS_NOTE) && (!isEnabled())) return;

      boolean ok = true;

      if (isEnabled())
      {
        ok = InputDialog.getInput(m_DR,
                m_DR.getParentForInputDialog(),
                this,
                x,
                y,
                m_DR.isMenuPanelInDR() ? false : true);
      }
      m_PopupX = x;
      m_PopupY = y;
      if (!ok)
      {
        view.focusOnMenu(m_Father);
        m_DR.setSelectionRestrictionItem(null);
        m_DR.getModel().restoreInitialSelection();

        return;
      }
      // A study item whose template request gave no plan ends the click without a note; an x-ray
      // or retake item with no input value records the menu item's image count in pieces.
      m_CImagingPlan = getImagingPlan(view);
      if ((getMenuItem().isXrayEnabler()) || (getMenuItem().isRetakeEnabler()))
      {
        if ((getImageType() == XrayImageType.STUDY) && (m_CImagingPlan == null))
        {
          return;
        }
        if (m_InputValue == 0.0D)
        {
          m_InputValue = getMenuItem().getXrayImageCount();
          m_InputType = NumericInputType.PIECES;
        }
      }

      m_Images = m_DR.getModel().getImageSelection();

      // In the plan tab, a pontic or abutment target is switched to TOOTH while
      // getRelevantSelection runs, so the whole selection is kept rather than only those areas,
      // and the target is then restored.
      TargetType tt = null;
      if (m_InPlanTab)
      {
        tt = m_DentalMenuItem.getTarget();
        if ((tt == TargetType.ABUTMENT) || (tt == TargetType.PONTIC))
        {
          m_DentalMenuItem.setTarget(TargetType.TOOTH);
        }
      }
      PlainSelection selection = getRelevantSelection(m_DR.getModel(), getMenuItem());

      if (tt != null) m_DentalMenuItem.setTarget(tt);
      if ((view.inPlanTab()) && (!m_DR.inStandAloneMode()))
      {
        int fatherID = 0;
        if ((m_Father != null) && (m_Father.getMenuItem() != null)) {
          fatherID = m_Father.getMenuItem().getID();
        }
        boolean problemEntry = (m_DR.getMenuPanel().getNoteType() == NoteTypeType.PROGRESS_NOTE) && (!isEnabled());

        m_DR.getTreatmentPlanPanel2().updateTreatmentOption(view, fatherID, dentalMenuItem.getID(), selection, problemEntry);
      }
      else
      {
        // A disabled item makes a provisional what-where note with an empty selection; an enabled
        // item makes a final note from the relevant selection.
        generateDentalNote(m_DR, isEnabled() ? selection : new PlainSelection(), 0, 0, !isEnabled(), !isEnabled());
      }

      // After an enabled leaf, the selection returns to the initial selection and then to the
      // filtered remainder, and image selections are cleared for evaluation and retake notes. A
      // disabled leaf in progress-note mode clears the selection, enters what-where mode with this
      // node remembered, and disables the close button until the step is finished.
      if (isEnabled())
      {
        if (dentalMenuItem.isModifyInitial()) {
          m_DR.getModel().setInitialSelection(m_DR.getModel().getCurrentSelection());
        }
        m_DR.getModel().restoreInitialSelection();

        m_DR.getModel().setSelection(filterRelevantSelection(m_DR.getModel(), getMenuItem()));

        NoteTypeType noteType = m_DR.getMenuPanel().getNoteType();
        if ((noteType == NoteTypeType.IMAGE_EVALUATION) || (noteType == NoteTypeType.IMAGE_RETAKE))
          m_DR.clearImageSelection();
      } else {
        if (m_DR.getMenuPanel().getNoteType() != NoteTypeType.PROGRESS_NOTE) return;
        m_DR.getModel().clearSelection();
        m_DR.getModel().setWhatWhereMode(true);
        m_DR.getModel().setCurrentMenuViewItem(this);

        m_DR.getMenuPanel().getCloseButton().setEnabled(false);

        return;
      }
    }
  }

  /**
   * Collapses each ancestor in turn up to the root and focuses each one on the way, so the root
   * ends up focused.
   */
  private void unexpandParents(ProgressMenuView view, MenuViewItem parent)
  {
    if (parent == null) return;
    parent.setExpanded(false);
    view.focusOnMenu(parent);
    unexpandParents(view, parent.m_Father);
  }

  /**
   * Clears the check mark of every node in the parent's one-of-many group, this one included; the
   * parent must be set, which the first constructor does not do.
   */
  public void uncheckMutuallyExclusive()
  {
    if (m_Father.m_OneOfManyGrouping != null)
    {
      Iterator it = m_Father.m_OneOfManyGrouping.listIterator();
      while (it.hasNext())
      {
        MenuViewItem treeitem = (MenuViewItem)it.next();
        treeitem.setChecked(false);
      }
    }
  }

  /**
   * Throws NoSuchElementException when there are no children, as LinkedList.getFirst does.
   */
  public MenuViewItem getFirstChild()
  {
    return (MenuViewItem)m_Children.getFirst();
  }

  public LinkedList getChildren() {
    return m_Children;
  }

  /**
   * Collapsing cascades to all descendants, while expanding affects only this node.
   */
  public void setExpanded(boolean a_Flag)
  {
    m_IsExpanded = a_Flag;
    if ((!a_Flag) && (m_Children != null))
    {
      Iterator it = m_Children.listIterator();
      while (it.hasNext())
      {
        MenuViewItem treeitem = (MenuViewItem)it.next();
        treeitem.setExpanded(false);
      }
    }
  }

  public boolean isExpanded()
  {
    return m_IsExpanded;
  }

  /**
   * True only when the parent is expanded, so a root is never inside an expanded menu.
   */
  public boolean inExpandedMenu()
  {
    if (m_Father != null)
      return m_Father.isExpanded();
    return false;
  }

  public boolean hasChildren()
  {
    return m_Children.size() > 0;
  }

  public boolean isEnabled()
  {
    return m_Enabled;
  }

  /**
   * True when this node or any ancestor is the view's focused menu, meaning the node lies inside
   * the focused branch.
   */
  public boolean isFocused(ProgressMenuView view)
  {
    for (MenuViewItem treeItem = this; treeItem != null; treeItem = treeItem.m_Father)
    {
      if (treeItem == view.getFocusedMenu()) return true;
    }
    return false;
  }

  /**
   * Searches the whole subtree, not only the direct children.
   */
  public boolean hasExpandedChildren()
  {
    if (m_Children.size() == 0) return false;
    ListIterator it = m_Children.listIterator();
    while (it.hasNext())
    {
      MenuViewItem treeItem = (MenuViewItem)it.next();
      if (treeItem.isExpanded()) return true;
      if (treeItem.hasExpandedChildren()) return true;
    }
    return false;
  }

  public boolean isChecked()
  {
    return m_IsChecked;
  }

  public void setChecked(boolean a_Flag)
  {
    m_IsChecked = a_Flag;
  }

  /**
   * Root constructor: it sets no parent and creates a new MenuPath from the menu item's ID.
   */
  public MenuViewItem(DentalRecord dr, String description, DentalMenuItem dmi)
  {
    this.m_DR = dr;
    this.m_Description = description;
    this.m_DentalMenuItem = dmi;
    this.m_MenuPath = new MenuPath(dmi.getID());
  }

  /**
   * Child constructor for a variant of the parent's entry. It works on a clone of the parent's
   * menu item marked as non-original and shares the parent's MenuPath object. It also appends
   * itself to the parent's children and, with oneFromMany set, to the parent's group. parent must
   * not be null.
   */
  public MenuViewItem(DentalRecord dr, MenuViewItem parent, String description, boolean oneFromMany)
  {
    this.m_DR = dr;
    this.m_BlinkCount = 0;
    this.m_Father = parent;
    this.m_Father.m_Children.add(this);
    this.m_Description = description;
    this.m_IntegerPart = "";
    this.m_MenuPath = parent.m_MenuPath;
    this.m_DentalMenuItem = ((DentalMenuItem)parent.getMenuItem().clone());
    this.m_DentalMenuItem.markAsNonOriginalItem();
    if (oneFromMany)
      this.m_Father.m_OneOfManyGrouping.add(this);
  }

  /**
   * Returns the text before the first dot, appending ".0" first when there is none: "3.25" gives
   * "3" and "7" gives "7".
   */
  private String pullIntegetPart(String description) {
    int dotIdx = description.indexOf(".");
    if (dotIdx < 0)
    {
      description = description + ".0";
      dotIdx = description.indexOf(".");
    }
    return description.substring(0, dotIdx);
  }

  /**
   * Returns the text after the first dot, with the same ".0" fallback: "3.25" gives "25" and "7"
   * gives "0".
   */
  private String pullDecimalPart(String description)
  {
    int dotIdx = description.indexOf(".");
    if (dotIdx < 0)
    {
      description = description + ".0";
      dotIdx = description.indexOf(".");
    }
    return description.substring(dotIdx + 1);
  }

  public void addjustNumbers(MenuViewItem parent, int idx) {
    // Numbers this node from its position idx among the parent's children. A child grouped with
    // the previous one keeps the previous integer part and raises the decimal part by 1. An
    // ungrouped child raises the integer part, and its decimal part starts at 1 when the next
    // child is grouped with it and at 0 otherwise. Flags false, true, false give 1.1, 1.2 and 2.0.
    // Children must be numbered in ascending order, because the previous child's parts are parsed
    // as integers.
    if (idx == 0)
    {
      m_IntegerPart = "1";
      if ((idx < parent.getChildCount() - 1) &&
              (parent.getChildAt(idx + 1).getMenuItem().getGroupWithPrevious()))
        m_DecimalPart = "1";
      else {
        m_DecimalPart = "0";
      }
    }
    else {
      MenuViewItem treeItem = parent.getChildAt(idx - 1);
      if (m_DentalMenuItem.getGroupWithPrevious())
      {
        m_IntegerPart = treeItem.getIntegerPart();
        m_DecimalPart = Integer.toString(Integer.parseInt(treeItem.getDecimalPart()) + 1);
      }
      else
      {
        m_IntegerPart = Integer.toString(Integer.parseInt(treeItem.getIntegerPart()) + 1);

        if ((idx < parent.getChildCount() - 1) &&
                (parent.getChildAt(idx + 1).getMenuItem().getGroupWithPrevious()))
          m_DecimalPart = "1";
        else
          m_DecimalPart = "0";
      }
    }
  }

  public int getChildCount()
  {
    return m_Children.size();
  }

  /**
   * Constructor for a node built from its own menu item and path; a null parent makes a root
   * without registering it anywhere.
   */
  public MenuViewItem(DentalRecord dr, MenuViewItem parent, DentalMenuItem dmi, MenuPath menuPath)
  {
    this.m_DR = dr;
    this.m_BlinkCount = 0;
    this.m_Father = parent;
    if (this.m_Father != null)
      this.m_Father.m_Children.add(this);
    this.m_DentalMenuItem = dmi;
    this.m_Description = dmi.getDescription();
    this.m_MenuPath = menuPath;
  }

  public String getIntegerPart() {
    return m_IntegerPart;
  }

  public String getDecimalPart() {
    return m_DecimalPart;
  }

  public String toStriGng() {
    return getDescription(m_DR);
  }

  public String getDescription(DentalRecord dr) { return m_Description; }

  public boolean belongsToGroup(MenuViewItem treeItem)
  {
    return m_OneOfManyGrouping.contains(treeItem);
  }

  /**
   * Prints the subtree to standard output, indenting three spaces per level and adding 2 levels
   * per generation, with [X] before checked nodes.
   */
  public void dump(int level) {
    for (int cnt = 0; cnt < level; cnt++)
      System.out.print("   ");
    if (m_IsChecked) System.out.print("[X]");
    System.out.print(m_MenuPath.toString() + " TreeItem(desc='" + m_Description + "')");

    System.out.println();
    Iterator it = m_Children.listIterator();
    while (it.hasNext())
    {
      MenuViewItem treeitem = (MenuViewItem)it.next();

      treeitem.dump(level + 2);
    }
  }

  public void setEnabled(boolean enabledState) {
    m_Enabled = enabledState;
  }

  public void updateEnableStatus(DentalRecord dr, MenuViewItem treeItem)
  {
    // Sets the enabled flag of treeItem and every node below it from canExecute in non-strict
    // mode, using this node's plan-tab flag for the whole subtree. In what-where mode the initial
    // selection is judged with addition selection switched off, which also lets a clear-initial
    // item be judged against an empty selection. The model's addition mode is restored afterwards.
    if (treeItem == null) { return;
    }
    Mouth model = dr.getModel();
    DentalMenuItem dentalMenuItem = treeItem.getMenuItem();
    PlainSelection currentSelection = getRelevantSelection(model, dentalMenuItem);
    boolean addSelection = model.isInAdditionSelectionMode();
    if (model.isInWhatWhereMode())
    {
      currentSelection = model.getInitialSelection();
      model.setAdditionSelectionMode(false);
    }
    if ((dentalMenuItem.isClearInitial()) && (!model.isInAdditionSelectionMode())) {
      currentSelection = new PlainSelection();
    }
    boolean enable = canExecute(dr, currentSelection, dentalMenuItem, m_InPlanTab, false);
    treeItem.setEnabled(enable);
    model.setAdditionSelectionMode(addSelection);

    Iterator it = treeItem.getChildren().listIterator();
    while (it.hasNext())
    {
      MenuViewItem child = (MenuViewItem)it.next();
      updateEnableStatus(dr, child);
    }
  }

  public void setIsExtendedItem()
  {
    m_isExtendedItem = true;
  }

  public boolean isExtendedItem()
  {
    return m_isExtendedItem;
  }

  public void setHasBeenExtended(boolean flag)
  {
    m_hasBeenExpanded = flag;
  }

  public boolean hasBeenExtended()
  {
    return m_hasBeenExpanded;
  }

  public XrayImageType getImageType() {
    return this.m_DentalMenuItem.getXrayImageType();
  }

  public MenuViewItem getChildAt(int idx)
  {
    return (MenuViewItem)m_Children.get(idx);
  }

  /**
   * Falls back to an empty RootDesc when no record is attached.
   */
  public RootDesc getClinicalContent()
  {
    if (m_DR == null) return new RootDesc();
    return m_DR.getClinicalContent();
  }
}
