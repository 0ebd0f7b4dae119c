package sytavio.txplan;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

public class TreatmentPlanPanel
    extends JPanel
    implements IPatientChangeListener, DentalNoteListener, AlertConditionListener {

  /**
   * The dental record
   */
  public static DentalRecord m_DR;
  private static JTabbedPane m_TabPane;
  private static Component m_PxTab;
  private static Component m_PlanTab;
  private static Component m_HLPlanTab;
  private static Component m_SchedulingTab;
  private JTabbedPane mainLevel;

  public static TreatmentPlanDataModel m_DataModel;

  public TreeTableCellRenderer m_SourceTree;
  protected TreeTableCellRenderer m_GroupingTree;
  private TreeTableCellRenderer m_GroupsTree;
  protected TreeTableCellRenderer m_OptionsTree;
  protected TreeTableCellRenderer m_OptionalizingTree;
  protected TreeTableCellRenderer m_PlanningTree;
  public TreeTableCellRenderer m_DetailSelectedPlanTree;
  public TreeTableCellRenderer m_SelectedPlanTree;

  private JTreeTable m_OptionsTreeTable;
  private JTreeTable m_OptionalizingTreeTable;
  private Action m_OptionalizingPanelAdd;
  private LinkedList< Action > actionList = new LinkedList< Action >();
  private LinkedList< Action > initiallyEnabledActions = new LinkedList< Action >();

  protected boolean m_ViewMode;
  protected LinkedList< PlanStepUnit > m_PlanSteps = new LinkedList< PlanStepUnit >();

  private boolean m_OpeningMenu  = false;
  ProgressMenuView previous = null;
  Treatment m_DetailingParent = null;

  // tabs saved while the plan content is shown
  private Component[] m_NonPlanTabs = null;
  private String[] m_NonPlanTabNames = null;

  // adds a note as plan step to the current plan fragment, call with every fragment that has a note
  void addNoteSetEditable(Node n) {
    n.setEditable(!m_ViewMode);
    if (n.m_NoteText != null && n.m_NoteText.trim().length() > 0) {
      PlanStepUnit note = new PlanStepUnit();
      note.m_StepType = PlanStepType.ADD_NOTE;
      note.m_NoteText = n.getNoteText();
      // A Problem records its note under m_OldId instead of its current ID.
      int nodeid = n.getID();
      if (n instanceof Problem)
        nodeid = ((Problem)n).m_OldId;
      note.m_NodeId = nodeid;
      m_PlanSteps.add(note);
    }
  }

  // adds free text and material data to the content plan fragment
  void addInput(Treatment t) {
    if (t.m_InputStringValue != null && t.m_InputStringValue.length() > 0) {
      PlanStepUnit input = new PlanStepUnit();
      input.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
      input.m_InputStringValue = t.m_InputStringValue;
      input.m_NodeId = t.getID();
      m_PlanSteps.add(input);
    }

    // One info step covers both the amount and the material, added when either is positive; a zero
    // or negative amount with no material adds nothing.
    if (t.m_InputDoubleValue > 0 || t.m_MaterialID > 0) {
      PlanStepUnit input = new PlanStepUnit();
      input.m_StepType = PlanStepType.ADD_INPUT_INFO;
      input.m_InputDoubleValue = t.m_InputDoubleValue;
      input.m_InputType = t.m_InputType;
      input.m_MaterialID = t.m_MaterialID;
      input.m_MaterialLot = t.m_MaterialLot;
      input.m_NodeId = t.getID();
      m_PlanSteps.add(input);
    }
  }

  // adds approval to the content part of the plan fragment
  void addApproval(Treatment t) {
    if (t.m_Approved) {
      PlanStepUnit panel = new PlanStepUnit();
      panel.m_StepType = PlanStepType.ADD_APPROVAL;
      panel.m_NodeId = t.getID();
      panel.m_ApprovedBy = t.m_ApprovedBy;
      panel.m_ApprovedDate = t.m_ApprovedDate;
      panel.m_ApprovedTime = t.m_ApprovedTime;
      m_PlanSteps.add(panel);
    }
  }

  // adds any set commands/data to content part of plan fragments
  void addSets(Node node) {
    // getCostEstimate is trimmed without a null check, so this method expects a non-null estimate
    // from every node.
    if (node.getCostEstimate().trim().length() > 0) {
      PlanStepUnit panel = new PlanStepUnit();
      panel.m_StepType = PlanStepType.SET_PRICE;
      panel.m_Price = node.getCostEstimate();
      panel.m_NodeId = node.getID();
      m_PlanSteps.add(panel);
    }

    if (node.m_Prognosis != null && node.m_Prognosis.trim().length() > 0) {
      PlanStepUnit panel = new PlanStepUnit();
      panel.m_StepType = PlanStepType.SET_PROGNOSIS;
      panel.m_Prognosis = node.m_Prognosis;
      panel.m_NodeId = node.getID();
      m_PlanSteps.add(panel);
    }

    if (node.m_Phase != null && node.m_Phase.trim().length() > 0) {
      PlanStepUnit panel = new PlanStepUnit();
      panel.m_StepType = PlanStepType.SET_PHASE;
      panel.m_Phase = node.m_Phase;
      panel.m_NodeId = node.getID();
      m_PlanSteps.add(panel);
    }

    // A completion step is added whenever the completion text is set, but carries an empty date
    // when getCompletion returns null.
    if (node.m_CompletionS != null && node.m_CompletionS.trim().length() > 0) {
      PlanStepUnit panel = new PlanStepUnit();
      panel.m_StepType = PlanStepType.SET_COMPLETION;
      // DateFormat.getDateInstance uses the default locale, so the stored completion text depends
      // on the machine's locale.
      if (node.getCompletion() != null) {
        DateFormat df = DateFormat.getDateInstance();
        panel.m_Completion = df.format(node.getCompletion());
      } else {
        panel.m_Completion = "";
      }
      panel.m_NodeId = node.getID();
      m_PlanSteps.add(panel);
    }

    if (node.m_Completed) {
      PlanStepUnit panel = new PlanStepUnit();
      panel.m_StepType = PlanStepType.SET_COMPLETED;
      panel.m_Completed = 1;
      panel.m_NodeId = node.getID();
      m_PlanSteps.add(panel);
    }
  }

  // notify selected option changes
  // all affected tree models need to be updated, so this is centralized to reduce all that code
  void setSelectedOption(Option selectedOption) {

    Option old = m_DataModel.getSelectedOption();
    // selectedOption must not be null; selecting the already selected option returns without
    // firing events.
    if (selectedOption.equals(old))
      return;
    m_DataModel.setSelectedOption(selectedOption);

    // notify models
    BaseTreeModel source = (BaseTreeModel)m_OptionsTree.getModel();
    BaseTreeModel grouping = (BaseTreeModel)m_OptionalizingTree.getModel();

    // The old option is refreshed only in trees that still contain it, so its selected look is
    // cleared.
    if (old != null) {
      if (source.getPathTo(old) != null) {
        source.fireTreeNodesChanged(source.createEvent(old));
      }
      if (grouping.getPathTo(old) != null) {
        grouping.fireTreeNodesChanged(source.createEvent(old));
      }
    }

    source.fireTreeNodesChanged(source.createEvent(m_DataModel.getSelectedOption()));
    grouping.fireTreeNodesChanged(grouping.createEvent(m_DataModel.getSelectedOption()));

    m_OptionsTreeTable.invalidate();
    m_OptionsTreeTable.repaint();

    m_OptionalizingTreeTable.invalidate();
    m_OptionalizingTreeTable.repaint();
  }

  // shows detailing based on the treatment's menu id
  void setupDetailing(final Treatment t, boolean planview, boolean highlevel, boolean scheduling) {
    // In view mode plan detailing does nothing, but the patient tab path below still runs.
    if (planview && m_ViewMode)
      return;
    if (t.m_Parent != null) {
      if (t.m_Parent instanceof Option)
        setSelectedOption((Option)t.m_Parent);
    }

    Component target = null;
    if (planview) {
      if (scheduling)
        target = m_SchedulingTab;
      else if (highlevel)
        target = m_HLPlanTab;
      else
        target = m_PlanTab;
    } else {
      target = m_PxTab;
    }

    if (target != null) {
      // select the target tab
      if (!planview) {
        // The patient tab may be missing while showPlanContent has reduced the pane to a plan tab,
        // so it is only selected when present.
        if ( m_TabPane.indexOfComponent(target)>=0 )
          m_TabPane.setSelectedComponent(target);
      }

      // The menu work is deferred to the event queue so the tab switch above takes effect before
      // the menu is built.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          DentalMenuItem menu = m_DR.getClinicalContent().getMenu(t.m_MenuID);

          ButtonDesc autobd = m_DR.getClinicalContent().getButtonDesc(t.m_MenuID);
          int subTID = t.m_MenuID;
          // set up menu path if any
          if (t.m_TParent != null) {
            Treatment tParent = t.m_TParent;
            // iterate from the childmost to the topmost treatment
            do {
              subTID = tParent.m_MenuID;
              menu = m_DR.getClinicalContent().getMenu(tParent.m_MenuID);
              autobd = m_DR.getClinicalContent().getButtonDesc(subTID);
              tParent = tParent.m_TParent;
            } while (tParent != null);
          }

          // close the previously opened menu
          if (previous!=null){
          previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
          }

          // The selected option is saved here and restored at the end because selecting the
          // treatment's menu and path can change it; the caller's earlier setSelectedOption must
          // survive the detailing.
          Option old = m_DataModel.getSelectedOption();
          if (t.getSelection() != null)
            m_DR.getModel().setSelection(t.getSelection());
          m_DetailingParent = t;
          while (m_DetailingParent.m_TParent != null)
            m_DetailingParent = m_DetailingParent.m_TParent;
          
          if (autobd != null) {
            try {
              // m_OpeningMenu is true only while the menu is being activated; if activateMenu
              // throws, the catch leaves it true.
              m_OpeningMenu = true;
              previous = m_DR.getMenuPanel().activateMenu(autobd.getNoteType(),
                  autobd.getButtonType(),
                  autobd.getPrefix1(),
                  autobd.getPrefix2(),
                  menu,
                  0,
                  planview, highlevel, !planview, scheduling, true);
              m_DR.getModel().setCurrentMenu(previous);

              // Each opened detailing menu gets a fresh note group ID, so notes written from it
              // are kept apart from earlier groups.
              m_DR.getDentalNotesMgr().setGroupID(DentalNotesMgr.generateFreeGroupID());
              m_OpeningMenu = false;
            } catch (Exception excp) {
              excp.printStackTrace(System.out);
              System.out.println(
                  "TreatmentPlanPanel:setupDetailing:autoexecute menu");
            }
          }
          if (t.m_TParent != null) {
            MenuPath submenu = new MenuPath();
            submenu.addToMenuPath(t.m_MenuID);
            Treatment tParent = t.m_TParent;
            do {
              submenu.addToMenuPath(tParent.m_MenuID);
              tParent = tParent.m_TParent;
            } while (tParent != null);
            int len = submenu.size();
            MenuPath alreadyInstalled =new MenuPath();
            // The last entry of submenu is the topmost treatment's menu, which activateMenu
            // already opened, so expansion starts one level below at len - 2 and walks down to the
            // child at index 0.
            int MenuIDtoFind = submenu.getMenuIDat(len-1);
            MenuViewItem treeTop =previous == null? null:previous.getTreeTopItem();
            if (treeTop != null && treeTop.getChildren()!=null) {
              // expand the menu items along the path, from the top down
              for (int i = len - 2; i >= 0; i--) {
                int ID = submenu.getMenuIDat(i);
                // Each level searches only the children of the item matched at the level above; if
                // no child matches an ID, treeTop stays put and the next ID is searched at the
                // same level.
                for(MenuViewItem searchingItem : (LinkedList<MenuViewItem>) treeTop.getChildren()){
                  if(searchingItem.getMenuItem().getID()== ID){
                    if (!searchingItem.isExpanded())
                    {
                      searchingItem.setExpanded(true);
                    }
                    previous.focusOnMenu(searchingItem);
                    previous.recalcHeight();
                    previous.scrollToInMenu();
                    treeTop = searchingItem;
                  }
                }
                alreadyInstalled.addToMenuPath(ID);
                MenuIDtoFind = ID;
              }
            }
          }
          m_DataModel.setSelectedOption(old);            
        }
      });
    }
  }

  // edits the appropriate fields in tree table depending on consumer and selection
  // consumer is the tree, column the column to open the edit field in
  void editColumn(JTreeTable consumer, TreeTableCellRenderer selectionprovider, int column) {
    if (m_ViewMode)
      return;
    TreePath[] paths = selectionprovider.getSelectionPaths();
    if (paths != null) {
      for (int i = 0; i < paths.length; i++) {
        TreePath p = paths[i];
        if (p.getLastPathComponent() instanceof Treatment
            || p.getLastPathComponent() instanceof Plan
            || p.getLastPathComponent() instanceof Option
            || p.getLastPathComponent() instanceof Visit) {
          consumer.editCellAt(selectionprovider.getRowForPath(p), column);
          consumer.requestFocus();
        }
      }
    }
  }

  // adds a Node to a group
  // params: node = node to add, should_expand=true to expand the tree path to this group
  // @return the node that has been added, might be a different object than the param node
  Node addNodeToSelectedGroup(Node n, boolean should_expand) {
    BaseTreeModel model = (BaseTreeModel)m_GroupingTree.getModel();
    Node add = null;
    // A Diagnosis goes through the group's Diagnosis overload, which may return a different node
    // than the one passed; callers should use the returned node.
    if (n instanceof Diagnosis)
      add = m_DataModel.getSelectedGroup().add( (Diagnosis) n);
    else if (n instanceof Node)
      add = m_DataModel.getSelectedGroup().add(n);

    if (add != null) {
      // update grouping tree
      TreePath path = null;
      // Each of the five trees is told of the insert only when it shows the added node, since the
      // trees display different parts of the model.
      if (model.getPathTo(add) != null) {
        path = new TreePath(model.getPathTo(add));
        if (path != null) {
          model.fireTreeNodesInserted(model.createEvent(add));
          if (should_expand)
            m_GroupingTree.expandPath(path);
        }
      }

      // update groups tree
      model = (BaseTreeModel)m_GroupsTree.getModel();
      if (model.getPathTo(add) != null) {
        path = new TreePath(model.getPathTo(add));
        if (path != null) {
          model.fireTreeNodesInserted(model.createEvent(add));
          if (should_expand)
            m_GroupsTree.expandPath(path);
        }
      }

      // update plan tree
      model = (BaseTreeModel)m_PlanningTree.getModel();
      if (model.getPathTo(add) != null) {
        path = new TreePath(model.getPathTo(add));
        if (path != null) {
          model.fireTreeNodesInserted(model.createEvent(add));
          if (should_expand)
            m_PlanningTree.expandPath(path);
        }
      }

      // update plan tree
      model = (BaseTreeModel)m_DetailSelectedPlanTree.getModel();
      if (model.getPathTo(add) != null) {
        path = new TreePath(model.getPathTo(add));
        if (path != null) {
          model.fireTreeNodesInserted(model.createEvent(add));
          if (should_expand)
            m_DetailSelectedPlanTree.expandPath(path);
        }
      }

      // update plan tree
      model = (BaseTreeModel)m_SelectedPlanTree.getModel();
      if (model.getPathTo(add) != null) {
        path = new TreePath(model.getPathTo(add));
        if (path != null) {
          model.fireTreeNodesInserted(model.createEvent(add));
          if (should_expand)
            m_SelectedPlanTree.expandPath(path);
        }
      }

      // repaint source node
      m_SourceTree.repaint();
    }
    return add;
  }

  /**
   * If the plan has been opened, call with open=true, else with open=false.
   * When opened on a plan tab, the tab pane only shows the matching plan tab;
   * when closed, the saved tabs are restored.
   * @param open boolean
   */
  public void showPlanContent(boolean open) {
    if (open) {
      // Which main tab indexes count as plan views depends on the short layout: 2 and 3 when
      // short, 3 to 6 otherwise; the same mapping is used in inSchedulingTab.
      if ((!TreatmentPlanDataModel.m_IsShort
              && (mainLevel.getSelectedIndex() == 3
                  || mainLevel.getSelectedIndex() == 4
                  || mainLevel.getSelectedIndex() == 5
                  || mainLevel.getSelectedIndex() == 6))
          || (TreatmentPlanDataModel.m_IsShort
              && (mainLevel.getSelectedIndex() == 2
                  || mainLevel.getSelectedIndex() == 3))) {
        // remember the non-plan tabs once
        if (m_NonPlanTabs == null) {
          int count = m_TabPane.getTabCount();
          m_NonPlanTabs = new Component[count];
          m_NonPlanTabNames = new String[count];
          for (int i = 0; i < count; i++) {
            m_NonPlanTabs[i] = m_TabPane.getComponentAt(i);
            m_NonPlanTabNames[i] = m_TabPane.getTitleAt(i);
          }
        }
        m_TabPane.removeAll();
        if (TreatmentPlanDataModel.m_IsShort) {
          if (mainLevel.getSelectedIndex() == 3)
            m_TabPane.addTab(TabDesc.m_SchedulingTabName, m_SchedulingTab);
          else
            m_TabPane.addTab(TabDesc.m_LLTxTabName, m_PlanTab);
        } else {
          if (mainLevel.getSelectedIndex() == 3
              ||mainLevel.getSelectedIndex() == 4  )
            m_TabPane.addTab(TabDesc.m_LLTxTabName, m_HLPlanTab);
          else if (mainLevel.getSelectedIndex() == 6)
            m_TabPane.addTab(TabDesc.m_SchedulingTabName, m_SchedulingTab);
          else
            m_TabPane.addTab(TabDesc.m_LLTxTabName, m_PlanTab);
        }
      }
    }else {
      // Closing before any plan open leaves the pane untouched because no snapshot exists.
      if (m_NonPlanTabs != null) {
        m_TabPane.removeAll();
        int count = m_NonPlanTabs.length;
        for (int i = 0; i < count; i++) {
          m_TabPane.addTab(m_NonPlanTabNames[i], m_NonPlanTabs[i]);
        }
      }

    }
    // All menus are closed on every call, open or close, so no menu stays bound to a tab that was
    // just removed.
    m_DR.getMenuPanel().deactivateAllMenus();
  }

  /**
   * switches the table to see this group in the group quadrant
   * @param aGroup Group
   */
  public void selectGroup(Group aGroup) {
    if (m_ViewMode)
      return;
    m_DataModel.setSelectedGroup(aGroup);
    expandTree(m_OptionalizingTree);

    // show panel groups
    m_OptionalizingPanelAdd.setEnabled(true);
    String name = "Options for " + m_DataModel.getSelectedGroup().getName();
    TreeTableModelAdapter adapter = (TreeTableModelAdapter)
        m_OptionalizingTreeTable.getModel();
    adapter.setColumnName(0, name);
    m_OptionalizingTreeTable.getTableHeader().resizeAndRepaint();
    m_OptionalizingTreeTable.repaint();

    m_GroupingTree.invalidate();
    m_GroupingTree.repaint();

    m_GroupsTree.invalidate();
    m_GroupsTree.repaint();
  }

  /**
   * Shows a Tab in the main tabbed pane.
   * @param index int
   */
  public void showTab(int index) {
    mainLevel.setSelectedIndex(index);
  }
  /**
   * Scheduling is main tab 3 in the short layout and 6 in the full one.
   */
  public boolean inSchedulingTab(){
    return (mainLevel.getSelectedIndex() == 3 && TreatmentPlanDataModel.m_IsShort)||
           (mainLevel.getSelectedIndex() == 6 && !TreatmentPlanDataModel.m_IsShort);
  }
  /**
   * Every registered action is disabled first, then only the initially enabled ones are
   * re-enabled, and only outside view mode.
   */
  private void handleButtonAvailability() {
    Iterator< Action > actions = actionList.iterator();
    while (actions.hasNext())
    {
      Action actioonInList = actions.next();
       actioonInList.setEnabled(false);
    }

    actions = initiallyEnabledActions.iterator();
    while (actions.hasNext())
    {
      Action actionInEnabledList = actions.next();
       actionInEnabledList.setEnabled(!m_ViewMode);
    }
  }

}
