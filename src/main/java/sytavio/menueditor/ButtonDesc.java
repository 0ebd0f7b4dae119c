/*
 * Defines one button in a menu editor's draggable tree. The button refers to at most one dental
 * menu item, stored only by its ID (m_MenuID), and that item is shown as the button's single
 * child. Attributes go to and from XML, with separate passes that check and register the
 * referenced menus before writing and after reading. When the UI is built, createComponent makes a
 * Swing button. Its action first applies treatment-plan approval rules to progress notes, then
 * adjusts the tooth selection for root-surface and bridge buttons, and finally opens the chosen
 * menu in the menu panel. Static m_BridgeName is shared by every instance and is set by whichever
 * bridge button runs last.
 */
package sytavio.menueditor;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.xml.sax.Attributes;

import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Treatment;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuPanel;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;
import sytavio.ui.Selection;

import solmetra.types.CUser;

/**
 * This class defines the attributes of a Button to be included on the user interface.
 * This object is on the leaf level and can only have one child, if any.
 * The children strategy is used only to simplify nested data access, and does not imply that
 * any children can have any parent.
 * </p><p>
 * Here we must make a clear distinction between a <b>Loaded Button</b> (this), and
 * a <b>Visual Button</b> which is constructed based on the current settings of this Button definition
 * that drives the creation of the UI.
 *
 */
public class ButtonDesc extends Descriptor
{
  private static final long serialVersionUID = 2L;
  /**
   * Loaded once when the class initializes and returned by getNodeIcon for every button node in
   * the editor tree.
   */
  private static Image m_Icon = ResDR.loadIcon("i_me_button.gif").getImage(); //$NON-NLS-1$
  /**
   * Written and read as the "icon" XML attribute and passed to ButtonFactory when the visual
   * button is built.
   */
  protected String m_IconFileName;

  /**
   * Chooses the special behaviour in oldPostReadProcess and in the button action (bridge,
   * abutment, pontic, root surface, perio, intra-oral or extra-oral handling).
   */
  protected SpecialButtonType m_ButtonType = SpecialButtonType.MENU_BUTTON;
  public static final String XML_NAME = "button"; //$NON-NLS-1$

  /**
   * ID of the referenced menu; 0 means none. While it is positive, getChildCount reports one child
   * and getChildAt resolves it through the tree's RootDesc.
   */
  private int m_MenuID;
  /**
   * Used instead of m_MenuID by createComponent when HighLevel is requested and this value is
   * above 0; it is written to XML only when positive.
   */
  private int m_HighLevelMenuID;
  /**
   * The two prefix menu IDs are passed unchanged to ButtonFactory and MenuPanel.activateMenu;
   * oldPostReadProcess fills them from RootDesc according to the button type.
   */
  private int m_Prefix1MenuID;
  private int m_Prefix2MenuID;
  /**
   * INHERITED makes getNoteType take the default note type of the nearest enclosing TabDesc.
   */
  private NoteTypeType m_NoteType = NoteTypeType.NONE;
  /**
   * Read from and written to the "special" attribute and forwarded to ButtonFactory.
   */
  private boolean m_Special;


  /**
   * Static, so every ButtonDesc shares it; the bridge branch of the button action overwrites it
   * with the menu's button text.
   */
  public static String m_BridgeName = ""; //$NON-NLS-1$

  public ButtonDesc()
  {
    super("New Button"); //$NON-NLS-1$
  }

  public ButtonDesc(DragableNode Prototype)
  {
    super("New Button"); //$NON-NLS-1$
  }

  public ButtonDesc(String Name)
  {
    super(Name);
  }

  /**
   * Converts the older layout, in which the menu item was held as a real child node, into the
   * ID-based layout. It copies the child's ID and registers the menu with the root. For exam,
   * abutment and pontic buttons it also fills in the prefix menu IDs from RootDesc.
   */
  public void oldPostReadProcess(RootDesc Root)
  {
    super.oldPostReadProcess(Root);

    // A missing note type is treated as INHERITED, so getNoteType falls back to the enclosing tab.
    if (m_NoteType == null)
    {
      m_NoteType = NoteTypeType.INHERITED;
    } //end if

    // Without a child menu node, all of the fields below keep the values they already had.
    if (oldGetMenu() != null)
    {
      m_MenuID = oldGetMenu().getID();
      oldGetMenu().registerMenu(Root);
      // Exam buttons are added to the root's exam menu list and get the oral status update menu as
      // prefix 1; the four abutment and pontic types also get a conventional or adhesive bridge
      // menu as prefix 2.
      if (m_ButtonType == SpecialButtonType.EXAM_BUTTON)
      {
        Root.addToExamMenu(oldGetMenu());
      }

      if (m_ButtonType == SpecialButtonType.EXAM_BUTTON)
      {
        m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
      }

      if (m_ButtonType == SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON)
      {
        m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
        m_Prefix2MenuID = RootDesc.getBridgeConventionaMenuID();
      }

      if (m_ButtonType == SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON)
      {
        m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
        m_Prefix2MenuID = RootDesc.getBridgeAdhesiveMenuID();
      }
      if (m_ButtonType == SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON)
      {
        m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
        m_Prefix2MenuID = RootDesc.getBridgeConventionaMenuID();
      }

      if (m_ButtonType == SpecialButtonType.PONTIC_ADHESIVE_BUTTON)
      {
        m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
        m_Prefix2MenuID = RootDesc.getBridgeAdhesiveMenuID();
      }
    }
  } // oldPostReadProcess

  public void preWriteProcessing(RootDesc Root)
  {
    super.preWriteProcessing(Root);
    // Only a nonzero ID is registered, since 0 means the button has no menu.
    if (m_MenuID != 0)
    {
      Root.getMenuRoot().registerMenuListItem(Root.getMenu(m_MenuID));
    }
  }

  public void postReadProcessing(RootDesc Root)
  {
    super.postReadProcessing(Root);
    // An ID that no longer resolves is reset to 0. After that, getChildAt falls back to the
    // superclass and the rest of the code no longer looks up a menu that does not exist.
    if ((m_MenuID != 0) && (Root.getMenu(m_MenuID) == null))
    {
      System.out.println("ButtonDesc:postReadProcessing:MenuID:" + m_MenuID + ":missing"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      m_MenuID = 0;
    }
  }

  /**
   * Returns the first real child node only if it is a DentalMenuItem, and null otherwise; it reads
   * the superclass children directly because this class's own getChildCount and getChildAt report
   * the ID-based menu instead.
   */
  private DentalMenuItem oldGetMenu()
  {
    if (super.getChildCount() < 1)
    {
      return null;
    }

    DragableNode Node = super.getChildAt(null, 0);

    if (!(Node instanceof DentalMenuItem))
    {
      return null;
    }

    return (DentalMenuItem) Node;
  }

  /**
   * @see XMLInterface#getXMLName()
   */
  public String getXMLName()
  {
    return XML_NAME;
  }

  /**
   * @see XMLInterface#writeXMLAttributes(XMLOutputStream)
   */
  public void writeXMLAttributes(XMLOutputStream Stream)
  {
    super.writeXMLAttributes(Stream);
    Stream.writeAttribute("icon", m_IconFileName); //$NON-NLS-1$
    Stream.writeAttribute("type", m_ButtonType.asString()); //$NON-NLS-1$
    Stream.writeAttribute("menu", m_MenuID); //$NON-NLS-1$
    // hlmenu is left out when not positive; readXMLAttributes then leaves m_HighLevelMenuID at its
    // default of 0.
    if (m_HighLevelMenuID > 0)
    {
      Stream.writeAttribute("hlmenu", m_HighLevelMenuID); //$NON-NLS-1$
    }

    Stream.writeAttribute("prefix1menu", m_Prefix1MenuID); //$NON-NLS-1$
    Stream.writeAttribute("prefix2menu", m_Prefix2MenuID); //$NON-NLS-1$

    Stream.writeAttribute("note-type", m_NoteType.asString()); //$NON-NLS-1$
    Stream.writeAttribute("special", Boolean.valueOf(m_Special)); //$NON-NLS-1$
  }

  /**
   * @see XMLInterface#readXMLAttributes(Attributes)
   */
  public void readXMLAttributes(Attributes atts)
  {
    super.readXMLAttributes(atts);
    m_IconFileName = atts.getValue("icon"); //$NON-NLS-1$
    m_ButtonType = SpecialButtonType.fromString(atts.getValue("type")); //$NON-NLS-1$
    // The menu, prefix1menu and prefix2menu attributes must be present and numeric, because
    // Integer.parseInt throws NumberFormatException on null or non-numeric text.
    m_MenuID = Integer.parseInt(atts.getValue("menu")); //$NON-NLS-1$
    String menuid = atts.getValue("hlmenu"); //$NON-NLS-1$
    if (menuid != null)
    {
      m_HighLevelMenuID = Integer.parseInt(menuid);
    }

    m_Prefix1MenuID = Integer.parseInt(atts.getValue("prefix1menu")); //$NON-NLS-1$
    m_Prefix2MenuID = Integer.parseInt(atts.getValue("prefix2menu")); //$NON-NLS-1$

    // A stored prefix ID of 1392 is replaced with MenuRoot.ORAL_STATUS_UPDATE_ID, and each of the
    // two prefixes is checked on its own.
    if (m_Prefix1MenuID == 1392)
    {
      m_Prefix1MenuID = MenuRoot.ORAL_STATUS_UPDATE_ID;
    }
    if (m_Prefix2MenuID == 1392)
    {
      m_Prefix2MenuID = MenuRoot.ORAL_STATUS_UPDATE_ID;
    }

    m_NoteType = NoteTypeType.fromString(atts.getValue("note-type")); //$NON-NLS-1$

    // The stored spelling RADIALOGICAL_DIAGNOSES is mapped to RADIOLOGICAL_DIAGNOSES; any other
    // unrecognised value that fromString turns into null becomes INHERITED just below.
    if ("RADIALOGICAL_DIAGNOSES".equals(atts.getValue("note-type"))) //$NON-NLS-1$ //$NON-NLS-2$
    {
      m_NoteType = NoteTypeType.RADIOLOGICAL_DIAGNOSES;
      System.out.println("Fixed: RADIALOGICAL_DIAGNOSES -> RADIOLOGICAL_DIAGNOSES"); //$NON-NLS-1$
    } //end if
    if (m_NoteType == null)
    {
      m_NoteType = NoteTypeType.INHERITED;
    }

    // A missing "special" attribute leaves m_Special unchanged; any value other than exactly
    // "true" sets it to false.
    String Str = atts.getValue("special"); //$NON-NLS-1$
    if (Str != null)
    {
      m_Special = "true".equals(Str); //$NON-NLS-1$
    }

  } //end readXMLAttributes

  /**
   * @see XMLInterface#getXMLElement(int)
   */
  public XMLInterface getXMLElement(int Index)
  {
    // buttons have no XML child elements
    return null;
  }

  /**
   * @see XMLInterface#addXMLElement(int, XMLInterface)
   */
  public void addXMLElement(int Index, XMLInterface Element)
  {
    // Buttons read no nested XML elements, so reaching this method is treated as an error.
    throw new RuntimeException("Should never happen."); //$NON-NLS-1$
  }

  /**
   * @see DragableNode#getNodeIcon()
   */
  public Image getNodeIcon()
  {
    return m_Icon;
  }

  /**
   * @see DragableNode#canInsert(Object)
   */
  public boolean canInsert(Object Source)
  {
    // Source may be either a Class, as when asking about a type, or an instance, whose runtime
    // class is used.
    Class Cls;

    if (!(Source instanceof Class))
    {
      Cls = Source.getClass();
    }
    else
    {
      Cls = (Class) Source;
    }


    // Class equality admits DentalMenuItem itself but not its subclasses.
    if (!Cls.equals(DentalMenuItem.class))
    {
      return false;
    }

    // A button holds at most one menu, so an insert is accepted only while no menu ID is set.
    if (m_MenuID == 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Removes from the current selection every entry that has an ABUTMENT area on a tooth that is
   * already an abutment, and keeps that tooth's group ID. The notes manager then uses this group
   * ID, so new notes join the existing bridge; when no existing abutment is hit, a fresh free
   * group ID is used.
   */
  public void checkExistingAbutments(DentalRecord UI)
  {
    int groupid = 0;
    Mouth mouth = UI.getModel();
    PlainSelection Selection = mouth.getSelection().getPlainSelection();
    PlainSelection NewSelection = new PlainSelection();

    // PHASE I: Check if any abutments is contained in the selected range

    Iterator I = Selection.iterator();
    while (I.hasNext())
    {
      SelectionEntry entry = (SelectionEntry) I.next();
      if (entry.getAreas().contains(AreaType.ABUTMENT))
      {
        // we hit a previously defined abutment, so let's drop this entry
        Tooth Tth = mouth.getTooth(entry.getToothSite());
        // If several existing abutments are selected, the group of the last one the iterator
        // reaches wins.
        if (Tth.isAbutment())
        {
          groupid = Tth.getGroup();
          continue;
        }
      }

      NewSelection.add(entry);
    }

    // The filtered selection replaces the original, so the dropped abutment teeth are no longer
    // selected.
    mouth.getSelection().setSelection(NewSelection);

    DentalNotesMgr noteMgr = UI.getDentalNotesMgr();
    if (groupid == 0)
    {
      groupid = DentalNotesMgr.generateFreeGroupID();
    }

    noteMgr.setGroupID(groupid);
  }

  /**
   * When exactly two teeth are selected, fills the gap between them by toggling the teeth in
   * between. For example, selecting site 3 and then site 7 gives FirstPos 3 and LastPos 7, and the
   * loop below toggles sites 4 through 7. Selecting 7 and then 3 toggles 3 through 6. Either way
   * sites 3 to 7 are covered.
   */
  protected void adjustRange(DentalRecord UI)
  {
    final AreaType Type = AreaType.TOOTH;
    Mouth mouth = UI.getModel();

    PlainSelection Selection = UI.getModel().getSelection().getPlainSelection();
    PlainSelection NewSelection = new PlainSelection();

    int numEntries = 0;
    ToothSiteType LastPos = null;
    ToothSiteType FirstPos = null;

    Iterator I = Selection.iterator();

    while (I.hasNext())
    {
      SelectionEntry entry = (SelectionEntry) I.next();
      numEntries++;
      if (FirstPos == null)
      {
        FirstPos = entry.getToothSite();
      }

      LastPos = entry.getToothSite();
    }

    // only a range given by exactly two selected teeth is filled in
    if (numEntries != 2)
    {
      return;
    }

    // LastPos is toggled first so that the loop below, which includes it, toggles it back. If the
    // selection is empty afterwards, no other tooth remains to anchor a range, so LastPos is
    // simply restored.
    mouth.getSelection().toggleSurface(mouth, LastPos, Type);
    if ( mouth.getSelection().isEmpty())
    {
      mouth.getSelection().toggleSurface(mouth, LastPos, Type);
    } // end if
    else
    {
      // 33 and 0 act as "not found" markers for the lowest and highest remaining site values in
      // the same quadrant pair (1–2 or 3–4) as LastPos.
      int firstLower = 33;
      int firstUpper = 0;

      Selection PreviousSel = mouth.getSelection();
      int StartingQ = Tooth.quadrantNumber(LastPos);
      I = PreviousSel.getPlainSelection().iterator();
      while (I.hasNext())
      {
        SelectionEntry entry = (SelectionEntry) I.next();
        int As = entry.getToothSite().intValue();
        int Qnum = Tooth.quadrantNumber(entry.getToothSite());

        if ((Qnum == 1) || (Qnum == 2))
        {
          if ((StartingQ == 1) || (StartingQ == 2))
          {
            if (As < firstLower)
            {
              firstLower = As;
            }

            if (As > firstUpper)
            {
              firstUpper = As;
            }
          }
        }

        if ((Qnum == 3) || (Qnum == 4))
        {
          if ((StartingQ == 3) || (StartingQ == 4))
          {
            if (As < firstLower)
            {
              firstLower = As;
            }

            if (As > firstUpper)
            {
              firstUpper = As;
            }
          }
        }
      }

      int As = LastPos.intValue();

      // Teeth are filled in only when a matching remaining tooth exists and that tooth and LastPos
      // all lie below 17 or all lie above 16; in every other case LastPos is just toggled back.
      if ((firstLower < 33) && (firstUpper > 0))
      {
        if (((firstUpper < 17) && (firstLower < 17) && (As < 17)) || ((firstUpper > 16) && (firstLower > 16) && (As > 16)))
        {
          int Start = firstLower;
          int End = firstUpper;

          if (As < Start)
          {
            Start = As;
          }

          // Start and End are shifted one step toward LastPos so that the remaining anchor tooth
          // is not toggled, while LastPos itself is. With remaining tooth 3 and As 7: Start goes
          // 3→4 and End goes 3→7. With remaining tooth 7 and As 3: Start becomes 3 and End goes
          // 7→6.
          if (As > Start)
          {
            Start++;
          }

          if (As > End)
          {
            End = As;
          }

          if (As < End)
          {
            End--;
          }

          for (int A = Start; A <= End; A++)
           {
            ToothSiteType Pos = ToothSiteType.fromInt(A);
            mouth.getSelection().toggleSurface(mouth, Pos, Type);
          }
        } // end if
        else
           {
          mouth.getSelection().toggleSurface(mouth, LastPos, Type);
        }
      } // end if
      else
         {
        mouth.getSelection().toggleSurface(mouth, LastPos, Type);
      }
    } // end else

  } // adjustRange

  /**
   * Order matters here. The range is filled first, existing abutments are then removed and the
   * group chosen, the selection is then adjusted for the bridge, and the result is finally frozen
   * as the initial selection.
   */
  protected void addjustSelectionForAbutmentsPontics(DentalRecord UI)
  {
    this.adjustRange(UI);

    this.checkExistingAbutments(UI);

    UI.getModel().getSelection().adjusfForBridge(UI.getModel());
    UI.getModel().freezeInitialSelection();
  }

  public SpecialButtonType getButtonType()
  {
    return m_ButtonType;
  }

  public int getPrefix1()
  {
    return m_Prefix1MenuID;
  }

  public void setPrefix1(int Prefix1)
  {
    m_Prefix1MenuID = Prefix1;
  }

  public int getPrefix2()
  {
    return m_Prefix2MenuID;
  }

  public void setPrefix2(int Prefix2)
  {
    m_Prefix2MenuID = Prefix2;
  }

  public int getMenuID()
  {
    return m_MenuID;
  }

  public int getHighLevelMenuID()
  {
    return m_HighLevelMenuID;
  }

  public void setMenuID(int MenuID)
  {
    m_MenuID = MenuID;
  }

  /**
   * An explicit type is returned as is. INHERITED walks up the parent chain, starting at this
   * node, to the first TabDesc whose default is not INHERITED. If no such tab is found, the result
   * is NONE.
   */
  public NoteTypeType getNoteType()
  {
    if (m_NoteType != NoteTypeType.INHERITED)
    {
      return m_NoteType;
    }

    NoteTypeType Type = null;
    Descriptor Node = this;

    while (Node != null)
    {
      if (Node instanceof TabDesc && ((TabDesc) Node).getDefaultNoteType() != NoteTypeType.INHERITED)
      {
        return ((TabDesc) Node).getDefaultNoteType();
      }

      Node = Node.getParent();
    } // end while

    if (Type != null)
    {
      return Type;
    }

    return NoteTypeType.NONE;
  }



  /**
   * Offers three choices when no approved matching treatment allows the note. It returns true only
   * after an approver with permission 100 confirms, in which case a TXPLAN_DEVIATION note is
   * recorded first. Cancel, "Go To Treatment Planning", an unapproved or failed approval, and
   * closing the dialog (CLOSED_OPTION, -1) all return false.
   */
  private boolean askDeviationPermission(DentalRecord UI, DentalMenuItem Menu)
  {
    boolean RetVal = false;

    //-----------------------------------------------------------------
    // Ok, there is no planned Txplan that matches this menu
    // For this selection but we can still allow this dental note
    // IF we get approval from an authorized user
    //-----------------------------------------------------------------

    String[] Choices = new String[]
    {
      "Request Approval", "Go To Treatment Planning", "Cancel" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    };

    int Ret = JOptionPane.showOptionDialog(
      UI.getMainPanel(),
      "No matching Approved Treatment was found in the Current Plan.\nTo continue you either need to Request Approval to proceed or to create a new Treatment Plan.",
      "Deviation From Approved Treatment Plan", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
      Choices, Choices[2]);

    if (Ret == 2)
    {
      return false; // gracefully backed out
    }

    if (Ret == 0)
    {
      // The message is the menu description with the current selection text plugged in for "[r]";
      // it is shown in the approval help text and also stored in the deviation note.
      String Message = ADentalNote.plugin(Menu.getDescription(), "[r]",
        UI.getModel().getCurrentSelection().asString());

      UI.getApproveDialog().setTitle("Approve Deviation From Treatment Plan"); //$NON-NLS-1$
      UI.getApproveDialog().setHelpText("<html>Authorize Approval for recording this Treatment:<b>" + Message); //$NON-NLS-1$
      CUser Approval = UI.getApproveDialog().getApproval(UI.getMainPanel(), false);

      if (Approval == null)
      {
        return false; // gracefully backed out
      }

      if (!Approval.hasPermission(100))
      {
        return false; // gracefully backed out
      }

      // The deviation note is recorded through the TXPLAN_DEVIATION menu under the approver's
      // person ID. The text holds the approver's name and the message, and the note is made before
      // the caller goes on to open the original menu.
      Menu = UI.getClinicalContent().getMenu(MenuRoot.TXPLAN_DEVIATION_ID);
      String DoneBy = ""; //$NON-NLS-1$
      MenuViewItem TxView = new MenuViewItem(UI, "", Menu); //$NON-NLS-1$
      DentalNotesMgr NoteMgr = UI.getDentalNotesMgr();
      DoneBy = DentalNotesMgr.getName(Approval.getPersonID());
      TxView.setInputText(DoneBy + " (" + Message + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      TxView.generateDentalNote(UI, UI.getModel().getCurrentSelection(), Approval.getPersonID(), 0, false, false);
      RetVal = true; // we didn't bail
    }

    if (Ret == 1)
    {
      // Only switches to the treatment plan tab; RetVal stays false, so the caller stops.
      UI.showTxPlanTab();
    }

    return RetVal;
  } // end askDeviationPermission

  /**
   * @see Descriptor#createComponent(DentalRecord, Descriptor, JComponent, boolean, boolean, boolean, boolean)
   */
  public void createComponent(final DentalRecord UI, Descriptor Parent, JComponent Holder, final boolean InPlanTab,
    final boolean HighLevel, boolean IsIntraOral, final boolean Scheduling)
  {
    final int Prefix1 = m_Prefix1MenuID;
    final int Prefix2 = m_Prefix2MenuID;
    // The menu is chosen once, when the component is built; the action and the registration below
    // both use this same ID and menu.
    final int ChosenID = (HighLevel && (m_HighLevelMenuID > 0)) ? m_HighLevelMenuID : m_MenuID;
    // May be null when the ID does not resolve; FallThroughID below then becomes 0.
    final DentalMenuItem Menu = UI.getClinicalContent().getMenu(ChosenID);

    AbstractAction Action = new AbstractAction()
      {

        public void actionPerformed(ActionEvent Event)
        {
          // Lock-down rules: progress notes need a matching approved treatment
          // or an approved deviation, unless the user may record all of them
          if (!UI.inStandAloneMode())
          {
            // Users with permission 171 or 1 skip the plan check, and so do menus that do not
            // require treatment and actions taken from the plan tab. Otherwise an approved
            // treatment must match, or askDeviationPermission must succeed, before the note can go
            // on.
            if (getNoteType() == NoteTypeType.PROGRESS_NOTE)
            {
              if (!UI.getCUser().hasPermission(171))
              {
                if (!UI.getCUser().hasPermission(1))
                {
                  if (Menu.isTxRequired() && !InPlanTab)
                  {
                    Plan pzl = UI.getTreatmentPlanPanel2().m_DataModel.getCurrentPlan();

                    if (pzl != null)
                    {
                      boolean AllowThis = false;
                      Iterator I = pzl.m_Treatments.iterator();

                      while (I.hasNext())
                      {
                        Treatment tx = (Treatment) I.next();

                        // A treatment matches only if it uses the same menu ID, is approved, and
                        // has a selection string equal to the current selection adjusted to the
                        // menu's target; the first match ends the search.
                        if (tx.getMenuID() == ChosenID)
                        {
                          if (tx.m_Approved)
                          {
                            PlainSelection Temp = UI.getModel().getCurrentSelection().adjustSelection(Menu.getTarget());
                            if (Temp.asString().equals(tx.getSelection().asString()))
                            {
                              System.out.println("ButtonDesc:createComponent:matching planned treatment found"); //$NON-NLS-1$
                              // this is a matching planned treatment
                              AllowThis = true;

                              break;
                            }
                          }
                        }
                      }

                      if (!AllowThis)
                      {
                        // we could not find a matching treatment therefore
                        // we need to ask the user for permission

                        if (!askDeviationPermission(UI, Menu))
                        {
                          return;
                        }
                      }
                    }
                    else
                    {
                      // there is no current Plan
                      if (!askDeviationPermission(UI, Menu))
                      {
                        return;
                      }
                    }
                  }
                  else
                  {
                    System.out.println("ButtonDesc:createComponent:Menu does not require TxPlan");
                  }
                }
                else
                {
                  System.out.println("ButtonDesc:createComponent:All progress notes allowed");
                }
              }
              else
              {
                System.out.println("ButtonDesc:createComponent:All progress notes allowed");
              }
            }
          }

          if (m_ButtonType == SpecialButtonType.ROOT_SURFACE_BUTTON)
          {
            // An empty selection makes root surfaces visible on every site and opens no menu.
            boolean selected = false;
            Mouth mouth = UI.getModel();
            Selection NewSelection = mouth.getSelection();

            if (NewSelection.isEmpty())
            {
              for (ToothSiteType Site = ToothSiteType.FIRST; Site != ToothSiteType.END; Site = (ToothSiteType) Site.next())
              {
                mouth.setShowRootSurfaces(Site, true);
              }
              return;
            }

            Iterator J = NewSelection.iterator();
            while (J.hasNext())
            {
              SelectionEntry entry = (SelectionEntry) J.next();
              ToothSiteType Site = entry.getToothSite();
              if (entry.getAreas().contains(AreaType.ROOT_SURFACE_BUCCAL) || entry.getAreas().contains(AreaType.ROOT_SURFACE_DISTAL)
                || entry.getAreas().contains(AreaType.ROOT_SURFACE_LINGUAL) || entry.getAreas().contains(AreaType.ROOT_SURFACE_MESIAL))
              {
                selected = true;
                break;
              }
            }

            // If no root-surface area is selected, the click only flips root-surface visibility on
            // the selected sites and then clears the selection. When such an area is selected, the
            // flow goes on to open the menu, and afterwards root surfaces are hidden on every
            // site.
            if (!selected)
            {
              J = NewSelection.iterator();
              while (J.hasNext())
              {
                SelectionEntry entry = (SelectionEntry) J.next();
                ToothSiteType Site = entry.getToothSite();
                mouth.setShowRootSurfaces(Site, !mouth.showRootSurfaces(Site));
              }
              NewSelection.clear();

              return;
            }
          }

          // Bridge buttons take the group ID chosen by checkExistingAbutments. All buttons other than
          // the four abutment and pontic types start a new group. Those four keep the group ID chosen
          // when the bridge was set up, so their notes join that bridge.
          if (m_ButtonType == SpecialButtonType.BRIDGE_BUTTON)
          {
            m_BridgeName = Menu.getButtonText();
            addjustSelectionForAbutmentsPontics(UI);
          }
          else
          if (m_ButtonType != SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON
            && m_ButtonType != SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON
            && m_ButtonType != SpecialButtonType.PONTIC_ADHESIVE_BUTTON
            && m_ButtonType != SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON)
          {
            UI.getDentalNotesMgr().setGroupID(0);
            UI.getDentalNotesMgr().setGroupID(UI.getDentalNotesMgr().generateFreeGroupID());
          }

          MenuPanel Panel = UI.getMenuPanel();

          if (m_ButtonType == SpecialButtonType.PERIO_BUTTON)
          {
            UI.setGraphicsTabIndex(0);
            // Perio buttons switch to graphics tab 0 and always open the perio update menu with
            // control ID 0, whatever menu the button refers to.
            DentalMenuItem PerioMenu = UI.getClinicalContent().getMenu(MenuRoot.PERIO_UPDATE_MENU_ID);

            ProgressMenuView view = Panel.activateMenu(
                getNoteType(), m_ButtonType, Prefix1, Prefix2, PerioMenu, 0, InPlanTab, HighLevel, false, Scheduling, false);
              UI.getModel().setCurrentMenu(view);
          }
          else
          {
            if (m_ButtonType == SpecialButtonType.INTRA_ORAL_BUTTON)
            {
              UI.setGraphicsTabIndex(1);
            } //end if

            if (m_ButtonType == SpecialButtonType.EXTRA_ORAL_BUTTON)
            {
              UI.setGraphicsTabIndex(2);
            } //end if

            int ControlID = 0;

            // In the plan tab the current treatment plan ID is passed as the control ID; elsewhere
            // it is 0.
            if (InPlanTab)
            {
              ControlID = UI.getCurrentTreatmentPlanID();
            }

            ProgressMenuView view;
            // The two calls differ only in the ninth argument, which is true for progress notes
            // alone.
            if (getNoteType() == NoteTypeType.PROGRESS_NOTE)
            {
              view = Panel.activateMenu(getNoteType(), m_ButtonType, Prefix1, Prefix2, Menu, ControlID, InPlanTab, HighLevel, true, Scheduling, false);
            }
            else
            {
              view = Panel.activateMenu(getNoteType(), m_ButtonType, Prefix1, Prefix2, Menu, ControlID, InPlanTab, HighLevel, false, Scheduling, false);
            }

            UI.getModel().setCurrentMenu(view);
            PopupDesc.closePopup();

            // The treatment option is added to the plan only when activateMenu actually left a
            // menu open.
            if (Panel.isMenuOpen() && InPlanTab)
            {
              UI.getTreatmentPlanPanel2().addTreatmentOption(ButtonDesc.this, view, ChosenID, UI.getModel().getCurrentSelection());
            } //end if
          }

          if (m_ButtonType == SpecialButtonType.ROOT_SURFACE_BUTTON)
          {
            Mouth mouth = UI.getModel();
            for (ToothSiteType Site = ToothSiteType.FIRST; Site != ToothSiteType.END; Site = (ToothSiteType) Site.next())
            {
              mouth.setShowRootSurfaces(Site, false);
            }
          }
        } //end actionPerformed
      }; //end Action

    // The button and the clinical content registry both use this ID; it is 0 when the chosen menu
    // does not resolve.
    int FallThroughID = Menu == null ? 0 : Menu.getID();

    Holder.add(ButtonFactory.createButton(m_Name, m_IconFileName, UI, Prefix1, FallThroughID, Action, InPlanTab,
      m_Special, HighLevel, Scheduling));

    // Registers this descriptor under the menu ID, so the clinical content can find the button
    // that opens a given menu.
    UI.getClinicalContent().addButtonDesc(FallThroughID, this);
  } // create

  public void insert(DragableTree Tree, DragableNode Node, int Index)
  {
    if (Node instanceof DentalMenuItem)
    {
      // Only the item's ID is stored; its reference count is raised so the editor tracks how many
      // buttons use it, and remove lowers it again.
      DentalMenuItem Item = (DentalMenuItem) Node;
      Item.incrementRefCount(Tree);
      m_MenuID = Item.getID();
    }
    else
    {
      super.insert(Tree, Node, Index);
    }
  }

  public void remove(DragableTree Tree, DragableNode Node)
  {
    // Removing the menu lowers its reference count and resets the ID to 0, which returns
    // getChildCount and getChildAt to the superclass children.
    if (Node instanceof DentalMenuItem)
    {
      ((DentalMenuItem) Node).decrementRefCount(Tree);
      m_MenuID = 0;
    }
    else
    {
      super.remove(Tree, Node);
    }
  }

  public int getChildCount()
  {
    // the referenced menu counts as the single child
    return m_MenuID > 0 ? 1 : super.getChildCount();
  }

  public boolean canHaveChildren()
  {
    return true;
  }

  public DragableNode getChildAt(DragableTree Tree, int Index)
  {
    if (m_MenuID > 0)
    {
      // Index is ignored while a menu ID is set. The tree root must be a RootDesc, and null is
      // returned after a console message when the ID no longer resolves.
      DentalMenuItem Menu = ((RootDesc) Tree.getRoot()).getMenu(m_MenuID);
      if (Menu == null)
      {
        System.out.println("BUG, COULD NOT GET MENU " + m_MenuID); //$NON-NLS-1$
      }
      return Menu;
    }

    return super.getChildAt(Tree, Index);
  }

  public String cannotBeDeleted(DragableTree Tree, DragableNode Node)
  {
    return null;
  }

} // end ButtonDesc class
