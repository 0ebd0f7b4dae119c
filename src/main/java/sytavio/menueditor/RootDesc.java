/*
 * Top of the clinical content document: it owns six subtrees (medical history, menus, UI,
 * precondition rules, clinical conditions and selection rules). It exposes them under the same
 * indexes 0 to 5, both as XML elements and as tree children. readFromStream parses the input with
 * the listed classes, then newPostReadProcessing initialises the clinical condition root and hands
 * this root to the menu root. readXMLAttributes upgrades older format versions step by step,
 * creating rule roots that older files lack. A separate old* path builds fresh menu and UI roots
 * from the inherited children and copies four special menu IDs into static fields.
 */
package sytavio.menueditor;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;

import org.xml.sax.Attributes;

import sytavio.enums.NoteTypeType;
import sytavio.menus.DentalMenuItem;
import sytavio.ui.DentalRecord;

public class RootDesc extends TabDesc implements Serializable
{
  private static final long serialVersionUID = 2L;
  private static final String XML_NAME = "clinical-content";

  private DentalMenuItem m_OralStatusUpdateMenu;
  private DentalMenuItem m_BridgeAdhesiveMenu;
  private DentalMenuItem m_BridgeConventionalMenu;
  private DentalMenuItem m_PerioUpdateMenu;

  private MedHistRootDesc m_MedHistRoot;
  private MenuRoot m_MenuRoot;
  private UIRoot m_UIRoot;
  private SelectionRoot m_SelectionRuleRoot;
  private PrecondtionRoot m_PreconditionRuleRoot;
  private ClinicalConditionRoot m_ClinicalConditionRoot;

  private String m_FileFormatVersion, m_FileContentVersion;

  private Hashtable<Integer, ButtonDesc> m_ButtonDesc;

  /**
   * These are static, so the last RootDesc run through oldPostReadProcess sets them for every
   * caller. They read 0 until that has happened.
   */
  private static int m_OralStatusUpdateMenuID, m_BridgeAdhesiveMenuID, m_BridgeConventionalMenuID, m_PerioUpdateMenuID;

  public RootDesc()
  {
  }

  public static RootDesc readFromStream(InputStream in)
  {
    // Every descriptor type that can appear under this root is passed to the reader. The result is
    // cast to RootDesc, so anything else at the top of the stream throws ClassCastException.
    RootDesc root = (RootDesc) XMLInputStream.readFromStream(
      in,
      UIRoot.class,
      MenuRoot.class,
      RootDesc.class,
      ButtonDesc.class,
      ColumnDesc.class,
      SeparatorDesc.class,
      TabDesc.class,
      PopupDesc.class,
      DentalMenuItem.class,
      MedHistCategoryDesc.class,
      MedHistItemDesc.class,
      MedHistRootDesc.class,
      ClinicalConditionRoot.class,
      ClinicalConditionCategory.class,
      ClinicalConditionDesc.class,
      PrecondtionRoot.class,
      PreconditionCategory.class,
      PreconditionDesc.class,
      PreconditionSpecifier.class,
      SelectionRoot.class,
      SelectionCategory.class,
      SelectionDesc.class,
      SelectionSpecifier.class);

    // Runs only after the reader returns, when addXMLElement has stored whatever subtrees the file
    // held. A file without a menu subtree leaves m_MenuRoot null, and newPostReadProcessing then
    // throws NullPointerException.
    root.newPostReadProcessing();

    return root;
  }

  public void newPostReadProcessing()
  {
    m_ClinicalConditionRoot.init();
    m_MenuRoot.newPostReadProcessing(this);
  }

  public void postReadProcessing(RootDesc root)
  {
    m_UIRoot.postReadProcessing(root);
  }

  public void preWriteProcessing(RootDesc root)
  {
    m_UIRoot.preWriteProcessing(root);
  }

  ///////////////////////////////////////////////////////////////////////////
  // XMLInterface stuff
  //

  public void writeXMLAttributes(XMLOutputStream out)
  {
    // Both versions default to "1.0" when they were never read, so a newly built root writes 1.0
    // version strings.
    if (m_FileFormatVersion == null)
      m_FileFormatVersion = "1.0";
    if (m_FileContentVersion == null)
      m_FileContentVersion = "1.0";

    out.writeAttribute("format_version", m_FileFormatVersion);
    out.writeAttribute("content_version", m_FileContentVersion);
  }

  public void readXMLAttributes(Attributes attrs)
  {
    m_FileFormatVersion = attrs.getValue("format_version");
    m_FileContentVersion = attrs.getValue("content_version");

    if (m_FileFormatVersion == null)
      m_FileFormatVersion = "1.0";
    if (m_FileContentVersion == null)
      m_FileContentVersion = "1.0";

    // If the file is an older version first convert it to the current version.
    if (m_FileFormatVersion.equals("1.0"))
    {
      m_FileFormatVersion = "1.1";
      m_ClinicalConditionRoot = new ClinicalConditionRoot();
      m_PreconditionRuleRoot = new PrecondtionRoot();
    }

    if (m_FileFormatVersion.equals("1.1"))
    {
      m_FileFormatVersion = "1.2";

      if (m_SelectionRuleRoot == null)
        m_SelectionRuleRoot = new SelectionRoot();
    }
  }

  public XMLInterface getXMLElement(int id)
  {
    // These ids must match addXMLElement and getChildAt: 0 medical history, 1 menus, 2 UI, 3
    // preconditions, 4 clinical conditions, 5 selections.
    if (id == 0)
      return m_MedHistRoot;
    if (id == 1)
      return m_MenuRoot;
    if (id == 2)
      return m_UIRoot;
    if (id == 3)
      return m_PreconditionRuleRoot;
    if (id == 4)
      return m_ClinicalConditionRoot;
    if (id == 5)
      return m_SelectionRuleRoot;

    return null;
  }

  public void addXMLElement(int id, XMLInterface val)
  {
    // Unknown ids change nothing. A val whose type does not fit its slot throws
    // ClassCastException.
    if (id == 0)
      m_MedHistRoot = (MedHistRootDesc) val;
    if (id == 1)
      m_MenuRoot = (MenuRoot) val;
    if (id == 2)
      m_UIRoot = (UIRoot) val;
    if (id == 3)
      m_PreconditionRuleRoot = (PrecondtionRoot) val;
    if (id == 4)
      m_ClinicalConditionRoot = (ClinicalConditionRoot) val;
    if (id == 5)
      m_SelectionRuleRoot = (SelectionRoot) val;
  }

  ///////////////////////////////////////////////////////////////////////////
  // DragableNode stuff
  //

  public boolean canInsert(Object obj)
  {
    return false;
  }

  public int getChildCount()
  {
    // Always six, even when some subtrees are null, so getChildAt can return null for an index
    // inside this count.
    return 6;
  }

  public DragableNode getChildAt(DragableTree tree, int index)
  {
    if (index == 0)
      return m_MedHistRoot;
    if (index == 1)
      return m_MenuRoot;
    if (index == 2)
      return m_UIRoot;
    if (index == 3)
      return m_PreconditionRuleRoot;
    if (index == 4)
      return m_ClinicalConditionRoot;
    if (index == 5)
      return m_SelectionRuleRoot;

    return null;
  }

  public ButtonDesc getButtonDesc(int id)
  {
    // m_ButtonDesc is created only by addButtonDesc, so lookups before any button is added throw
    // NullPointerException. An unknown id returns null.
    return m_ButtonDesc.get(new Integer(id));
  }

  public ButtonDesc getButtonDescByNoteType(NoteTypeType type)
  {
    ButtonDesc result = null;

    // Scans every button and keeps the last match, so when several buttons share a note type the
    // result depends on Hashtable iteration order. The result is null when none match.
    Iterator<ButtonDesc> it = m_ButtonDesc.values().iterator();

    while (it.hasNext())
    {
      ButtonDesc buttonDesc = it.next();

      // Identity comparison: only the same NoteTypeType instance matches, not merely an equal one.
      if(buttonDesc.getNoteType() == type)
        result = buttonDesc;
    }

    return result;
  }

  public void addButtonDesc(int id, ButtonDesc desc)
  {
    // Created lazily on the first add with room for 200 entries. A repeated id replaces the
    // earlier button.
    if (m_ButtonDesc == null)
      m_ButtonDesc = new Hashtable<Integer, ButtonDesc>(200);
    
    m_ButtonDesc.put(new Integer(id), desc);
  }

  public DentalMenuItem getMenu(int menuID)
  {
    return m_MenuRoot.getMenu(menuID);
  }

  public int getFreeID()
  {
    return m_MenuRoot.getFreeID();
  }

  public void oldSetMedHistoryRoot(MedHistRootDesc root)
  {
    // These checks run only when assertions are enabled. Otherwise a second call silently replaces
    // the root.
    assert root != null;
    assert m_MedHistRoot == null;
    m_MedHistRoot = root;
  }

  public void oldRegisterMenu(DentalMenuItem menu)
  {
    m_MenuRoot.registerMenu(menu);
  }

  public RootDesc(String title, DragableNode... child)
  {
    super(title, child);
  }

  public static int getOralStatusUpdateMenuID()
  {
    return m_OralStatusUpdateMenuID;
  }

  public static int getBridgeAdhesiveMenuID()
  {
    return m_BridgeAdhesiveMenuID;
  }

  public static int getBridgeConventionaMenuID()
  {
    return m_BridgeConventionalMenuID;
  }


  public static int getPerioUpdateMenuID()
  {
    return m_PerioUpdateMenuID;
  }

  public void remove(DragableTree tree, DragableNode node)
  {
    // The six subtrees are fixed slots, so the tree edit calls remove, add and insert always
    // throw.
    throw new RuntimeException("Remove not supported bug.");
  }

  public void add(DragableNode desc)
  {
    throw new RuntimeException("Add not supported bug.");
  }

  public void insert(DragableTree tree, DragableNode node, int pos)
  {
    throw new RuntimeException("Insert not supported bug.");
  }

  public LinkedList getMedHistList()
  {
    // Returns a new list of the medical history root's direct children in index order, or an empty
    // list when there is no such root. getChildAt is called with a null tree.
    LinkedList meds = new LinkedList();

    if (m_MedHistRoot != null)
    {
      for (int i = 0; i < m_MedHistRoot.getChildCount(); i++)
      {
        Object obj = m_MedHistRoot.getChildAt(null, i);

        meds.addLast(obj);
      }
    }
    return meds;
  }

  private MedHistRootDesc getMedicalHistoryRoor()
  {
    return m_MedHistRoot;
  }

  public void oldPostReadProcess(RootDesc root)
  {
    // Order matters here. Fresh menu and UI roots are created before the superclass processing and
    // the oldRegisterMenu calls, which need them. The four special menus are then registered, each
    // processed with its own empty list, and only after that are their IDs copied into the static
    // fields. Any of the four menus being null throws NullPointerException.
    m_MenuRoot = new MenuRoot();
    m_UIRoot = new UIRoot();

    super.oldPostReadProcess(root);

    oldRegisterMenu(m_OralStatusUpdateMenu);
    oldRegisterMenu(m_BridgeConventionalMenu);
    oldRegisterMenu(m_BridgeAdhesiveMenu);
    oldRegisterMenu(m_PerioUpdateMenu);

    m_OralStatusUpdateMenu.oldPostReadProcess(root, new LinkedList<DentalMenuItem>());
    m_BridgeConventionalMenu.oldPostReadProcess(root, new LinkedList<DentalMenuItem>());
    m_BridgeAdhesiveMenu.oldPostReadProcess(root, new LinkedList<DentalMenuItem>());
    m_PerioUpdateMenu.oldPostReadProcess(root, new LinkedList<DentalMenuItem>());

    m_OralStatusUpdateMenuID = m_OralStatusUpdateMenu.getID();
    m_BridgeConventionalMenuID = m_BridgeConventionalMenu.getID();
    m_BridgeAdhesiveMenuID = m_BridgeAdhesiveMenu.getID();
    m_PerioUpdateMenuID = m_PerioUpdateMenu.getID();

    // Register the tab descriptors with the UI root.
    for (int i = 0; i < m_Children.size(); i++)
    {
      if (m_Children.get(i) instanceof TabDesc)
      {
        TabDesc tab = (TabDesc) m_Children.get(i);

        m_UIRoot.oldRegisterTab(tab);
        // This runs inside the loop, once after each tab is registered; for example, three tab
        // children mean three calls.
        m_UIRoot.oldPostReadProcess(root);
      }
    }
  }

  public void addToExamMenu(DentalMenuItem menu)
  {
    m_OralStatusUpdateMenu.add(menu);
  }

  public void createUserInterface(DentalRecord dentalRecord, Descriptor parent, JComponent panel, boolean createUI)
  {
    // The root passes the three trailing flags as false and leaves the rest to the UI root.
    m_UIRoot.createComponent(dentalRecord, parent, panel, createUI, false, false, false);
  }
  
  public MenuRoot getMenuRoot()
  {
	  return m_MenuRoot;
  }
  
  public UIRoot getUIRoot()
  {
	  return m_UIRoot;
  }


  public ClinicalConditionRoot getClinicalConditionRoot()
  {
	  return m_ClinicalConditionRoot;
  }


  public PrecondtionRoot getPreconditionRoot()
  {
	  return m_PreconditionRuleRoot;
  }

  public SelectionRoot getSelectionRoot()
  {
	  return m_SelectionRuleRoot;
  }
}
