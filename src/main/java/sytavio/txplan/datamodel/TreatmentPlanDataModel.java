/*
 * Holds the data behind a multi-step dental treatment-planning screen and the Swing tree models
 * that display it. The data is a set of lists: alerts, problems, diagnoses, groups, plans, the
 * current plan and visits. Mutator methods change a list first, then fire insert, remove or change
 * events on each BaseTreeModel that shows the item, and append that model to the item's
 * user-object list, which records the models the node appears in. Most models are anonymous
 * BaseTreeModel subclasses whose getChild and getChildCount read the lists live, so events must be
 * built from list states the trees can still reach. setCurrentPlan builds the current plan from a
 * chosen plan, and resetSelectedPlans then rebuilds the current-plan and sequence models around
 * it. The static fields m_Parent, m_IsShort and m_PlanType are set by the constructor and read by
 * every instance and by the static helpers.
 */
package sytavio.txplan.datamodel;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.event.TreeModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import sytavio.enums.AreaType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.txplan.TreeTableModel;

/**
 * The constructor writes the panel, the short-mode flag and the plan type into static fields, so
 * creating a second instance changes them for the first one as well.
 */
public
class TreatmentPlanDataModel
{

  /**
   *  Method getGroupCount. Number of groups
   */
  public int
  getGroupCount()
  {
    return this.m_Groups.size();
  }

  /**
   *  Method getPlanCount. Number of plans
   */
  public int
  getPlanCount()
  {
    return this.m_Plans.size();
  }

  /**
   *  Method getVisitCount. Number of visits
   */
  public int
  getVisitCount()
  {
    return this.m_Visits.size();
  }


  /**
   * Shows a modal information dialog over the static m_Parent panel with a single Close button.
   * The index the dialog returns is discarded.
   */
  public static
  void
  showInfo(String message,String title)
  {
    JOptionPane.showOptionDialog(TreatmentPlanDataModel.m_Parent,
                                 message,
                                 title,
                                 JOptionPane.YES_NO_OPTION,
                                 JOptionPane.INFORMATION_MESSAGE,
                                 null,new String[]
                                 {
                                 "Close"},
                                 new Integer(0));
  }

  /**
   * The current plan is the head of m_SelectedPlan, which setCurrentPlan replaces with a new list
   * holding one plan. Returns null when no plan has been selected.
   */
  public
  Plan
  getCurrentPlan()
  {
    if(this.m_SelectedPlan.size()>0)
    {
      return this.m_SelectedPlan.getFirst();
    }
    else
      return null;
  }

  /**
   * The interactive form: it confirms any replacement with the user and shows the completion
   * notice afterwards.
   */
  public
  void
  setCurrentPlan(Plan plan)
  {
    this.setCurrentPlan(plan,true);
  }

  /**
   * With answer true, every replacement is confirmed through a dialog and a notice is shown at the
   * end. With answer false, no dialog appears and any existing selection is replaced silently.
   * Either way the chosen plan is turned into a flat treatment list, stored as the only entry of
   * m_SelectedPlan, and the selected-plan and sequence models are rebuilt through
   * resetSelectedPlans.
   */
  public
  void
  setCurrentPlan(Plan plan,boolean answer)
  {
    // Reselecting the plan that is already current asks for a refresh. After Refresh, the old
    // entry is dropped and removal events are fired, so the plan is rebuilt below from the plan
    // passed in.
    if(this.m_SelectedPlan.contains(plan)&&(answer))
    {

      final String msg="<html><br><b>WARNING: Reselecting this plan as the Current Plan"+" will clear all entries in "+(this.m_IsShort?"Step 3. Sequence/Schedule!":"Steps 5. Detailing and 6. Sequence/Schedule!")+"</b><br><br>"+"Do you want to refresh the current Selected Plan with this one?";
      final String title="This Plan is already the Selected Plan";

      // Option 0 is Refresh and 1 is Cancel. Closing the dialog yields a negative value, so every
      // result except Refresh cancels.
      final int switchIndex=JOptionPane.showOptionDialog(TreatmentPlanDataModel.m_Parent,
                                                         msg,
                                                         title,
                                                         JOptionPane.YES_NO_OPTION,
                                                         JOptionPane.QUESTION_MESSAGE,
                                                         null,
                                                         new String[]
                                                         {
                                                         "Refresh",
                                                         "Cancel"},
                                                         new Integer(1));

      if(switchIndex!=0)
        return;


      final Plan oldPlan=this.m_SelectedPlan.getFirst();
      // Clearing here empties m_SelectedPlan, so the Replace prompt below is skipped for this same
      // plan.
      this.m_SelectedPlan.clear();

      // The removal event is fired only when getPathTo finds the old plan in that model. A null
      // path means nothing is fired there.
      if(this.m_DetailSelectedPlanTree.getPathTo(oldPlan)!=null)
      {
        TreeModelEvent event=this.m_DetailSelectedPlanTree.createEvent(oldPlan);
        this.m_DetailSelectedPlanTree.fireTreeNodesRemoved(event);
      }

      if(this.m_SelectedPlanTree.getPathTo(oldPlan)!=null)
      {
        TreeModelEvent event=this.m_SelectedPlanTree.createEvent(oldPlan);
        this.m_SelectedPlanTree.fireTreeNodesRemoved(event);
      }
    }

    // A different plan is already current. The user is asked before it is replaced, and the old
    // plan is then removed from both selected-plan trees.
    if(this.m_SelectedPlan.size()>0)
    {
      final String msg="<html><br><b>WARNING: Replacing an already selected Current Plan"+" will clear all entries in "+(this.m_IsShort?"Step 3. Sequence/Schedule!":"Steps 5. Detailing and 6. Sequence/Schedule!")+"</b><br><br>Do you want to replace the current Selected Plan with this one?";
      final String title="Replace Selected Plan";

      // Because && short-circuits, the dialog runs only when answer is true. Any result other than
      // 0 (Replace) returns with nothing changed.
      if((answer)&&(JOptionPane.showOptionDialog(TreatmentPlanDataModel.m_Parent,
                                                 msg,
                                                 title,
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 null,
                                                 new String[]
                                                 {
                                                 "Replace",
                                                 "Cancel"},
                                                 new Integer(1))!=0))
        return;

      if(this.m_DetailSelectedPlanTree.getPathTo(this.m_SelectedPlan.getFirst())!=null)
      {
        TreeModelEvent event=this.m_DetailSelectedPlanTree.createEvent(this.m_SelectedPlan.getFirst());
        this.m_DetailSelectedPlanTree.fireTreeNodesRemoved(event);
      }

      if(this.m_SelectedPlanTree.getPathTo(this.m_SelectedPlan.getFirst())!=null)
      {
        TreeModelEvent event=this.m_SelectedPlanTree.createEvent(this.m_SelectedPlan.getFirst());
        this.m_SelectedPlanTree.fireTreeNodesRemoved(event);
      }
    }

    // m_SelectedPlan is assigned a new list instead of being cleared, then receives exactly one
    // plan below.
    this.m_SelectedPlan=new LinkedList();
    Plan selPlan=null;

    // In short mode the passed plan object itself becomes current, not a copy. Its m_Treatments
    // becomes all option treatments joined in option order. For example, options A=[t1,t2] and
    // B=[t3] give [t1,t2,t3]. The same plan is also stored as m_SelectedShortPlan.
    if(TreatmentPlanDataModel.m_IsShort)
    {
      selPlan=plan;
      LinkedList newTxs=new LinkedList();


      for(Iterator it1=selPlan.m_Options.iterator();it1.hasNext();)
      {
        Option opt=(Option)it1.next();
        newTxs.addAll(opt.m_Treatments);
      }
      selPlan.m_Treatments=newTxs;

      this.m_SelectedShortPlan=selPlan;
    }
    else
    {
      // In full mode a clone of the plan is made current. The clone is flagged as having a summary
      // and its cost estimate is blanked before its treatments are copied.
      selPlan=(Plan)plan.clone();
      selPlan.m_HasSummary=true;

      System.out.println("SetCurrentPlan:nulling costestimate:"+selPlan.m_CostEstimate);
      selPlan.m_CostEstimate="";
      {

        // Each option's treatments are cloned with a blank cost estimate and collected into one
        // list for the whole plan.
        LinkedList newTxs=new LinkedList();

        for(Iterator it1=selPlan.m_Options.iterator();it1.hasNext();)
        {
          Option opt=(Option)it1.next();

          for(Iterator it2=opt.m_Treatments.iterator();it2.hasNext();)
          {
            Treatment tx=(Treatment)it2.next();
            Treatment newTx=(Treatment)tx.clone();
            newTx.setCostEstimate("");
            newTxs.add(newTx);
          }

          // The second pass re-links parents. For each original treatment that has a parent, the
          // clone carrying the parent's ID becomes the TParent of the clone carrying the child's
          // ID. Matching compares IDs, so it must run before the IDs are renewed below.
          for(Iterator it2=opt.m_Treatments.iterator();it2.hasNext();)
          {
            Treatment tx=(Treatment)it2.next();

            if(tx.m_TParent!=null)
            {
              Treatment newParent=null;

              for(Iterator it3=newTxs.iterator();it3.hasNext();)
              {
                Treatment newTx=(Treatment)it3.next();

                // Example: an original child with ID 9 whose parent has ID 7. The clone with ID 7
                // is found, then the clone with ID 9 gets it as TParent. If no clone carries ID 7,
                // the child's clone is left as it is.
                if(newTx.getID()==tx.m_TParent.getID())
                {
                  newParent=newTx;
                  break;
                }
              }

              if(newParent!=null)
               for(Iterator it3=newTxs.iterator();it3.hasNext();)
               {
                 Treatment newTx=(Treatment)it3.next();

                 if(newTx.getID()==tx.getID())
                 {

                   newTx.m_TParent=newParent;
                   break;
                 }
               }
            }
          }

          // This loop sits inside the option loop and walks the whole accumulated list. Clones
          // from earlier options therefore get a new ID again on every later option, not just
          // once.
          for(Iterator it2=newTxs.iterator();it2.hasNext();)
          {
            Treatment tx=(Treatment)it2.next();
            // Each clone's ID is replaced with a value from DentalNotesMgr.generateFreeGroupID().
            tx.m_ID=DentalNotesMgr.generateFreeGroupID();
          }
        }

        selPlan.m_Treatments=newTxs;
      }
    }

    // Both selected-plan models are appended to the plan's user-object list, the list each node
    // keeps of the models that show it.
    this.m_SelectedPlan.add(selPlan);

    ((LinkedList)selPlan.getUserObject()).add(this.m_DetailSelectedPlanTree);
    ((LinkedList)selPlan.getUserObject()).add(this.m_SelectedPlanTree);

    {
      // Insert events are fired in the detail tree for fresh ProblemHelper and OptionHelper rows
      // wrapping the new plan. This happens before that model is replaced by resetSelectedPlans.
      TreeModelEvent event=this.m_DetailSelectedPlanTree.createEvent(new ProblemHelper(selPlan));
      this.m_DetailSelectedPlanTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_DetailSelectedPlanTree.createEvent(new OptionHelper(selPlan));
      this.m_DetailSelectedPlanTree.fireTreeNodesInserted(event);
    }

    // With false, resetSelectedPlans replaces the detail, current-plan and both sequence models,
    // so each of them reads the new selection.
    this.resetSelectedPlans(false);

    // The notice names the next tab, which differs between short mode (step 3) and full mode (step
    // 5).
    if(answer)
    {
      if(!TreatmentPlanDataModel.m_IsShort)
        TreatmentPlanDataModel.showInfo("<html>This Plan was selected as the Current Plan.<br>"+"It can be further detailed at the "+"'Step 5. Detailing Selected Plan' tab.",
                                        plan.getName()+" Selected");
      else
        TreatmentPlanDataModel.showInfo("<html>This Plan was selected as the Current Plan.<br>"+"Enter Phases for all Treatments before advancing to the "+"'Step 3. Sequence/Schedule' tab.",
                                        plan.getName()+" Selected");
    }
  }

  /**
   * The models are rebuilt rather than patched. Each new model is set on the panel's matching
   * view, receives the JTreeTable of the model it replaces, is expanded when the panel is visible,
   * and then fires a table data change. Without a current plan nothing happens. With recreate
   * true, the existing detail model is kept and only the current-plan and sequence models are
   * rebuilt.
   */
  public
  void
  resetSelectedPlans(boolean recreate)
  {
    if(this.m_SelectedPlan.isEmpty())
      return;

    Plan selPlan=this.m_SelectedPlan.getFirst();

    if(!recreate)
    {
      // The old model's JTreeTable is captured before the field is reassigned, so the new model
      // can be attached to the same table.
      final JTreeTable oldTable=this.m_DetailSelectedPlanTree.getTreeTable();
      // This uses the same titles and mode argument as the detail model built in the constructor.
      // Sorting is enabled only on this model.
      this.m_DetailSelectedPlanTree=new PlanBaseTreeModel("5.Detail",this,new String[]
                                                          {
                                                          "Name",
                                                          "Prognosis",
                                                          "Cost Estimate",
                                                          "Phase"},1);

      m_Parent.m_DetailSelectedPlanTree.setModel(this.m_DetailSelectedPlanTree);
      this.m_DetailSelectedPlanTree.setTreeTable(oldTable);
      this.m_DetailSelectedPlanTree.setCanSort(true);


      // The tree is expanded only when the panel is visible. The table data change below runs
      // either way.
      if(m_Parent.isVisible())
        TreatmentPlanPanel.expandTree(this.m_DetailSelectedPlanTree.getTreeTable().getTree());

      ((AbstractTableModel)this.m_DetailSelectedPlanTree.getTreeTable().getModel()).fireTableDataChanged();
    }

    // The current-plan model adds Completion Date and Completed columns and is never sortable.
    final JTreeTable oldTable=this.m_SelectedPlanTree.getTreeTable();
    this.m_SelectedPlanTree=new PlanBaseTreeModel("Current",this,new String[]
                                                  {
                                                  "Name",
                                                  "Prognosis",
                                                  "Cost Estimate",
                                                  "Phase",
                                                  "Completion Date",
                                                  "Completed"},2);


    m_Parent.m_SelectedPlanTree.setModel(this.m_SelectedPlanTree);
    this.m_SelectedPlanTree.setTreeTable(oldTable);
    this.m_SelectedPlanTree.setCanSort(false);


    if(m_Parent.isVisible())
      TreatmentPlanPanel.expandTree(this.m_SelectedPlanTree.getTreeTable().getTree());

    ((AbstractTableModel)this.m_SelectedPlanTree.getTreeTable().getModel()).fireTableDataChanged();



    // Both sequence models are rebuilt by the same factory methods the constructor uses, and each
    // inherits its predecessor's table.
    final JTreeTable oldLeftTable=this.m_SequenceLeftTree.getTreeTable();
    this.createSequenceLeftModel();
    m_Parent.m_SequenceLeftTree.setModel(this.m_SequenceLeftTree);
    this.m_SequenceLeftTree.setTreeTable(oldLeftTable);
    this.m_SequenceLeftTree.setCanSort(false);

    final JTreeTable oldRightTable=this.m_SequenceRightTree.getTreeTable();
    this.createSequenceRightModel();
    m_Parent.m_SequenceRightTree.setModel(this.m_SequenceRightTree);
    this.m_SequenceRightTree.setTreeTable(oldRightTable);
    this.m_SequenceRightTree.setCanSort(false);

    if(m_Parent.isVisible())
      TreatmentPlanPanel.expandTree(this.m_SequenceLeftTree.getTreeTable().getTree());

    if(m_Parent.isVisible())
      TreatmentPlanPanel.expandTree(this.m_SequenceRightTree.getTreeTable().getTree());

    ((AbstractTableModel)this.m_SequenceLeftTree.getTreeTable().getModel()).fireTableDataChanged();
    ((AbstractTableModel)this.m_SequenceRightTree.getTreeTable().getModel()).fireTableDataChanged();
  }


  /**
   * Returns null for a visit already in m_Visits, as judged by Visit equality. Otherwise the visit
   * is appended, the right sequence model is recorded in its user-object list, and an insertion is
   * fired.
   */
  public
  Visit
  addVisit(Visit visit)
  {
    if(this.m_Visits.contains(visit))
    {
      return null;
    }

    this.m_Visits.add(visit);

    {
      TreeModelEvent event=this.m_SequenceRightTree.createEvent(visit);
      ((LinkedList)visit.getUserObject()).add(this.m_SequenceRightTree);
      this.m_SequenceRightTree.fireTreeNodesInserted(event);
    }

    // The table refresh is skipped while the right sequence model has no JTreeTable attached.
    if(this.m_SequenceRightTree.getTreeTable()!=null)
      ((AbstractTableModel)this.m_SequenceRightTree.getTreeTable().getModel()).fireTableDataChanged();

    return visit;
  }







  public
  void
  removeVisit(Visit visit)
  {
    {
      // createEvent runs before the visit leaves m_Visits, while the root's getChild can still
      // reach it.
      TreeModelEvent event=this.m_SequenceRightTree.createEvent(visit);
      this.m_Visits.remove(visit);
      this.m_SequenceRightTree.fireTreeNodesRemoved(event);
      // The remaining visits are renumbered from 1 in list order. Removing the second of three
      // visits leaves "Visit 1" and "Visit 2".
      int aIndex=1;


      for(Iterator it=this.m_Visits.iterator();it.hasNext();)
      {
        Visit avisit=(Visit)it.next();
        avisit.setName("Visit "+aIndex);
        aIndex++;
      }
      if(this.m_SequenceRightTree.getTreeTable()!=null)
        ((AbstractTableModel)this.m_SequenceRightTree.getTreeTable().getModel()).fireTableDataChanged();
    }
  }

  /**
   * visit.add returns null when the visit already holds the treatment. That case returns null,
   * with a dialog only when showMessages is true. The right sequence model must already have a
   * table, because it is expanded and refreshed without a null check.
   */
  public
  Treatment
  addToVisit(Visit visit,Treatment tx,boolean showMessages)
  {
    final Treatment newTx=visit.add(tx);

    if(newTx==null)
    {
      if(showMessages)
        this.showInfo("This Visit already includes this Treatment.","Error Adding Treatment");

      return null;
    }


    ((LinkedList)newTx.getUserObject()).add(this.m_SequenceRightTree);
    // A whole-structure change is fired instead of a single insertion, followed by a full expand
    // of the tree.
    this.m_SequenceRightTree.fireTreeStructureChanged(this.m_SequenceRightTree);

    TreatmentPlanPanel.expandTree(this.m_SequenceRightTree.getTreeTable().getTree());
    ((AbstractTableModel)this.m_SequenceRightTree.getTreeTable().getModel()).fireTableDataChanged();
    return newTx;
  }

  /**
   * Renames every visit "Visit 1", "Visit 2" and so on in list order, then redraws the right
   * sequence tree as a whole.
   */
  public
  void
  refreshVisits()
  {
    int vIndex=1;


    for(Iterator it=this.m_Visits.iterator();it.hasNext();)
    {
      Visit avisit=(Visit)it.next();
      avisit.setName("Visit "+vIndex);
      vIndex++;
    }

    this.m_SequenceRightTree.fireTreeStructureChanged(this.m_SequenceRightTree);
    TreatmentPlanPanel.expandTree(this.m_SequenceRightTree.getTreeTable().getTree());
    ((AbstractTableModel)this.m_SequenceRightTree.getTreeTable().getModel()).fireTableDataChanged();
  }

  /**
   * Only the first visit that contains the treatment loses it. When no visit contains it, nothing
   * else happens.
   */
  public
  void
  removeFromVisit(Treatment tx)
  {
    Treatment removedTx=null;


    for(Iterator it=this.m_Visits.iterator();it.hasNext();)
    {
      Visit visit=(Visit)it.next();

      if(visit.m_Treatments.contains(tx))
      {
        visit.remove(tx);
        removedTx=tx;
        break;
      }
    }

    if(removedTx==null)
      return;

    // recreate is true, so the detail model is kept and only the current-plan and sequence models
    // are rebuilt.
    this.resetSelectedPlans(true);
  }

  /**
   * A plan already in m_Plans is ignored. In short mode with setForShort, a group and an option
   * named after the plan are created, selected, and the option is added to the plan without
   * dialogs. For a plan named "Plan A" they are "Plan AG1" and "Plan AOA". The planning tree then
   * gets the plan row and a PlanSummary row.
   */
  public
  void
  addPlan(Plan plan,boolean setForShort)
  {
    if(this.m_Plans.contains(plan))
      return;

    this.m_Plans.add(plan);

    if(this.m_IsShort)
    {
      if(setForShort)
      {
        // addGroup returns null for a duplicate group, which skips option creation. It also calls
        // the panel's selectGroup.
        Group newGrp=this.addGroup(new Group(plan.getName()+"G1"));

        if(newGrp!=null)
        {
          this.setSelectedGroup(newGrp);
          Option newOption=this.addOption(new Option(plan.getName()+"OA"));

          if(newOption!=null)
          {
            this.setSelectedOption(newOption);
            this.addToPlan(plan,newOption,false);
          }
        }
      }

      // In short mode the new plan becomes the short plan, and its first option and that option's
      // group become the selection.
      this.setSelectedShortPlan(plan);
    }

    {
      TreeModelEvent event=this.m_PlanningTree.createEvent(plan);
      ((LinkedList)plan.getUserObject()).add(this.m_PlanningTree);
      this.m_PlanningTree.fireTreeNodesInserted(event);
    }

    {
      // The PlanSummary row is a new object per call, built with the current mode flag.
      TreeModelEvent event=this.m_PlanningTree.createEvent(new PlanSummary(plan,this.m_IsShort));
      this.m_PlanningTree.fireTreeNodesInserted(event);
    }


    ((AbstractTableModel)this.m_PlanningTree.getTreeTable().getModel()).fireTableDataChanged();
  }

  /**
   * A short plan also loses the group of its first option, which is the group addPlan created for
   * it. m_PlanningTree is then replaced by a model built with the constructor's settings.
   */
  public
  void
  removePlan(Plan plan)
  {

    this.m_Plans.remove(plan);

    if(plan.m_IsShort)
      this.removeGroup(plan.getOption(0).getGroup());



    this.m_PlanningTree=new PlanBaseTreeModel("4.Plans",this,new String[]
                                              {
                                              "Name",
                                              "Prognosis",
                                              "Cost Estimate",
                                              "Phase"},0);
  }

  public
  Option
  addToPlan(Plan plan,Option newOption)
  {
    return this.addToPlan(plan,newOption,true);
  }

  /**
   * plan.add returns null when the option is already in the plan. In short mode the option is
   * added but no tree event is fired. In full mode, every treatment and the option record the
   * planning model, and insertions follow for the option, its two helper rows and each problem of
   * the option's group.
   */
  public
  Option
  addToPlan(Plan plan,Option newOption,boolean showMessages)
  {
    Option targetOption=null;


    targetOption=plan.add(newOption);

    if(targetOption==null)
    {
      if(showMessages)
        this.showInfo("This Plan already includes this Option.","Error Adding Option");

      return null;
    }

    if(!this.m_IsShort)
    {
      int txCount=targetOption.getTreatmentCount();

      for(int txIndex=0;txIndex<txCount;txIndex++)
      {
        Treatment tx=targetOption.getTreatment(txIndex);
        ((LinkedList)tx.getUserObject()).add(this.m_PlanningTree);
      }

      ((LinkedList)targetOption.getUserObject()).add(this.m_PlanningTree);

      // Each insertion has its own try block with an empty catch, so a failure in one does not
      // stop the others.
      try
      {
        TreeModelEvent event=this.m_PlanningTree.createEvent(targetOption);
        this.m_PlanningTree.fireTreeNodesInserted(event);
      }
      catch(Exception e)
      {}

      try
      {
        TreeModelEvent event=this.m_PlanningTree.createEvent(new ProblemHelper(targetOption));
        this.m_PlanningTree.fireTreeNodesInserted(event);
      }
      catch(Exception e)
      {}

      try
      {
        TreeModelEvent event=this.m_PlanningTree.createEvent(new OptionHelper(targetOption));
        this.m_PlanningTree.fireTreeNodesInserted(event);
      }
      catch(Exception e)
      {}

      // Problems are inserted from the option's group, so the plan shows the problems next to the
      // option that treats them.
      try
      {
        for(Iterator it1=targetOption.m_Group.m_Problems.iterator();it1.hasNext();)
        {
          Node node=(Node)it1.next();
          TreeModelEvent event=this.m_PlanningTree.createEvent(node);
          this.m_PlanningTree.fireTreeNodesInserted(event);
        }
      }
      catch(Exception e)
      {}

      ((AbstractTableModel)this.m_PlanningTree.getTreeTable().getModel()).fireTableDataChanged();
    }

    return targetOption;
  }

  /**
   * The owning plan is found through the planning tree's getParent. The event is built while the
   * option is still in the plan, and it is fired only when plan.remove reports success.
   */
  public
  void
  removeFromPlan(Option option)
  {
    {
      TreeModelEvent event=this.m_PlanningTree.createEvent(option);
      Plan plan=(Plan)this.m_PlanningTree.getParent(option);

      if(plan.remove(option))
        this.m_PlanningTree.fireTreeNodesRemoved(event);
    }

    ((AbstractTableModel)this.m_PlanningTree.getTreeTable().getModel()).fireTableDataChanged();
  }

  private
  void
  notifyOfEmptySelection()
  {
    this.showInfo("Select one of the Treatment option groups to add planned treatments.","No Treatment Option Selected");
  }

  /**
   * The current plan's flat list is rebuilt by ID, with tx placed directly before aboveTx.
   * Example: [a,b,c,d] with d moved above b gives [a,d,b,c]. At b, d is added and then b, and the
   * old d entry is skipped.
   */
  public
  boolean
  moveDetailTreatment(Treatment tx,Treatment aboveTx)
  {

    if((!this.m_SelectedPlan.isEmpty()))
    {
      Plan selPlan=this.m_SelectedPlan.getFirst();
      LinkedList newTxs=new LinkedList();

      for(Iterator it2=selPlan.m_Treatments.iterator();it2.hasNext();)
      {
        Treatment testTx=(Treatment)it2.next();

        if(testTx.getID()==aboveTx.getID())
          newTxs.add(tx);

        if(testTx.getID()!=tx.getID())
          newTxs.add(testTx);
      }

      selPlan.m_Treatments=newTxs;

      // Both sort caches are cleared so sorted views read the new order. Both trees are then
      // redrawn and expanded.
      this.m_DetailSelectedPlanTree.clearSortCache();
      this.m_SelectedPlanTree.clearSortCache();
      this.m_DetailSelectedPlanTree.fireTreeStructureChanged(this.m_DetailSelectedPlanTree);
      TreatmentPlanPanel.expandTree(this.m_DetailSelectedPlanTree.getTreeTable().getTree());
      this.m_SelectedPlanTree.fireTreeStructureChanged(this.m_SelectedPlanTree);
      TreatmentPlanPanel.expandTree(this.m_SelectedPlanTree.getTreeTable().getTree());
    }

    // Returns true in every case, including when there is no current plan.
    return true;
  }

  /**
   * Reorders treatments within one option. It returns false when the two treatments have different
   * parents.
   */
  public
  boolean
  moveTreatment(Treatment tx,Treatment aboveTx)
  {

    if(tx.m_Parent!=aboveTx.m_Parent)
      return false;

    Option targetOption=(Option)tx.m_Parent;

    LinkedList newTxs=new LinkedList();
    // tx normally lands directly before aboveTx. When aboveTx is the option's last treatment, tx
    // goes after it. Example: in [a,b,c], moving a above c gives [b,c,a], and moving c above a
    // gives [c,a,b].
    Treatment lastTx=targetOption.m_Treatments.getLast();

    for(Iterator it2=targetOption.m_Treatments.iterator();it2.hasNext();)
    {
      Treatment testTx=(Treatment)it2.next();

      if(testTx==aboveTx)
      {
        if(testTx==lastTx)
        {

          newTxs.add(aboveTx);
          newTxs.add(tx);
        }
        else
        {

          newTxs.add(tx);
          newTxs.add(aboveTx);
        }
      }
      else
      {
        if(testTx!=tx)
        {
          newTxs.add(testTx);
        }
      }
    }

    // The option's list is replaced, then the option and all three option and plan trees are
    // redrawn.
    targetOption.m_Treatments=newTxs;

    targetOption.fireStructureChanged();

    this.m_OptionalizingTree.fireTreeStructureChanged(this.m_OptionalizingTree);
    TreatmentPlanPanel.expandTree(this.m_OptionalizingTree.getTreeTable().getTree());

    this.m_OptionsTree.fireTreeStructureChanged(this.m_OptionsTree);
    TreatmentPlanPanel.expandTree(this.m_OptionsTree.getTreeTable().getTree());

    this.m_PlanningTree.fireTreeStructureChanged(this.m_PlanningTree);
    TreatmentPlanPanel.expandTree(this.m_PlanningTree.getTreeTable().getTree());

    return true;
  }

  /**
   * Adds a copy of tx to the short plan in short mode, or to the current plan otherwise. Returns
   * null when that plan is null. After appending, every selected-plan and sequence model is
   * rebuilt, and the copy records three of them.
   */
  public
  Treatment
  addDetailTreatment(Treatment tx,boolean clearSubtree,Treatment aboveTx)
  {

    final Plan patPlan=this.m_IsShort?this.m_SelectedShortPlan:this.getCurrentPlan();
    Plan targetPlan=null;
    targetPlan=patPlan;

    // The copy takes name, selection, menu and father IDs, and clearSubtree from the constructor.
    // The other fields are assigned one by one below.
    final Treatment newTx=new Treatment(tx.m_Name,tx.m_Selection,tx.m_MenuID,tx.m_FatherID,clearSubtree);
    if(tx.m_OrigName!=null)
      newTx.m_OrigName=new String(tx.m_OrigName);

    newTx.setNoteText(tx.getNoteText());
    newTx.setConsultText(tx.getConsultText());
    newTx.m_TParent=tx.m_TParent;
    newTx.m_InputDoubleValue=tx.m_InputDoubleValue;
    newTx.m_InputStringValue=tx.m_InputStringValue;
    newTx.m_InputType=tx.m_InputType;
    newTx.m_MaterialID=tx.m_MaterialID;
    newTx.m_MaterialLot=tx.m_MaterialLot;
    newTx.m_CreatedDate=tx.m_CreatedDate;
    newTx.m_CreatedTime=tx.m_CreatedTime;
    newTx.m_CreatedBy=tx.m_CreatedBy;

    if(targetPlan==null)
      return null;

    // A copy with a father ID but no TParent is attached to the first plan treatment whose menu ID
    // equals that father ID. That treatment becomes both its TParent and its m_Parent.
    if(newTx.m_FatherID!=0)
     if(newTx.m_TParent==null)
     {

       for(Iterator it2=targetPlan.m_Treatments.iterator();it2.hasNext();)
       {
        Treatment testTx=(Treatment)it2.next();

        if((testTx!=null)&&(testTx.m_MenuID==newTx.m_FatherID))
        {

          newTx.m_TParent=testTx;
          newTx.m_Parent=testTx;
          break;
        }
      }
     }

    // A copy that is still without a parent starts in phase 0 for the current plan type.
    if(newTx.m_TParent==null)
      newTx.setPhase(Node.intToPhase(0,TreatmentPlanDataModel.m_PlanType));

    // When the detail model holds a sorted order for the plan, that order replaces the plan's list
    // before the copy is appended. The copy therefore ends up after the order the model last
    // produced.
    if(this.m_DetailSelectedPlanTree.getSortCache(targetPlan)!=null)
    {

      targetPlan.m_Treatments=this.m_DetailSelectedPlanTree.getSortCache(targetPlan);
    }

    this.m_DetailSelectedPlanTree.clearSortCache();
    targetPlan.m_Treatments.add(newTx);

    // resetSelectedPlans(false) installs new models. The registrations below therefore record the
    // freshly built ones.
    this.resetSelectedPlans(false);

    ((LinkedList)newTx.getUserObject()).add(this.m_SelectedPlanTree);
    ((LinkedList)newTx.getUserObject()).add(this.m_DetailSelectedPlanTree);
    ((LinkedList)newTx.getUserObject()).add(this.m_SequenceLeftTree);

    return newTx;
  }

  /**
   * Needs a selected option; otherwise the user is told and null is returned. Option.add receives
   * m_SelectedTreatment as its second argument and returns null on refusal. Each view that can
   * reach the new treatment then gets an insertion.
   */
  public
  Treatment
  addTreatment(Treatment tx,Treatment aboveTx)
  {
    if(this.m_SelectedOption==null)
    {
      this.notifyOfEmptySelection();
      return null;
    }

    Treatment newTx=this.m_SelectedOption.add(tx,this.m_SelectedTreatment);

    if(newTx==null)
      return null;


    // The insertion fires once for each option of the selected group equal to the selected option.
    // It requires the optionalizing tree to reach the treatment.
    if(this.m_SelectedGroup!=null)
     for(Iterator it=this.m_SelectedGroup.m_Options.iterator();it.hasNext();)
     {
       Option testOption=(Option)it.next();

       if(testOption.equals(this.m_SelectedOption))
        if(this.m_OptionalizingTree.getPathTo(newTx)!=null)
        {
          TreeModelEvent event=this.m_OptionalizingTree.createEvent(newTx);
          ((LinkedList)newTx.getUserObject()).add(this.m_OptionalizingTree);
          this.m_OptionalizingTree.fireTreeNodesInserted(event);
          ((AbstractTableModel)this.m_OptionalizingTree.getTreeTable().getModel()).fireTableDataChanged();
        }
     }


    if(this.m_OptionsTree.getPathTo(newTx)!=null)
    {
      TreeModelEvent event=this.m_OptionsTree.createEvent(newTx);
      ((LinkedList)newTx.getUserObject()).add(this.m_OptionsTree);
      this.m_OptionsTree.fireTreeNodesInserted(event);
      ((AbstractTableModel)this.m_OptionsTree.getTreeTable().getModel()).fireTableDataChanged();
    }






    // For every plan holding an option with the same name and an equal group as the treatment's
    // option, an insertion is fired in the planning tree. Plans are matched by name and group, not
    // by identity.
    for(Iterator it=this.m_Plans.iterator();it.hasNext();)
    {

      Plan testPlan=(Plan)it.next();

      Option tgtOption=(Option)newTx.m_Parent;

      for(Iterator it1=testPlan.m_Options.iterator();it1.hasNext();)
      {
        Option testOption=(Option)it1.next();

        if((testOption.getName().equals(tgtOption.getName()))&&(testOption.getGroup().equals(tgtOption.getGroup())))
        {

          if(this.m_PlanningTree.getPathTo(newTx)!=null)
          {
            final TreeModelEvent event=this.m_PlanningTree.createEvent(newTx);
            ((LinkedList)newTx.getUserObject()).add(this.m_PlanningTree);
            this.m_PlanningTree.fireTreeNodesInserted(event);
            ((AbstractTableModel)this.m_PlanningTree.getTreeTable().getModel()).fireTableDataChanged();
          }
          else
            System.out.println("added treatment not found in m_PlanningTree");
        }
      }
    }






    // The current plan keeps its own flat m_Treatments. The treatment is appended there and both
    // selected-plan models are recorded and notified.
    for(Iterator it=this.m_SelectedPlan.iterator();it.hasNext();)
    {

      Plan testPlan=(Plan)it.next();

      Option tgtOption=(Option)newTx.m_Parent;

      for(Iterator it1=testPlan.m_Options.iterator();it1.hasNext();)
      {
        Option testOption=(Option)it1.next();

        if((testOption.getName().equals(tgtOption.getName()))&&(testOption.getGroup().equals(tgtOption.getGroup())))
        {
          // The treatment object itself is appended here, not a copy as in addDetailTreatment.
          testPlan.m_Treatments.add(newTx);
          ((LinkedList)newTx.getUserObject()).add(this.m_SelectedPlanTree);
          ((LinkedList)newTx.getUserObject()).add(this.m_DetailSelectedPlanTree);

          if(this.m_SelectedPlanTree.getPathTo(newTx)!=null)
          {
            final TreeModelEvent event=this.m_SelectedPlanTree.createEvent(newTx);
            this.m_SelectedPlanTree.fireTreeNodesInserted(event);
          }

          if(this.m_DetailSelectedPlanTree.getPathTo(newTx)!=null)
          {
            final TreeModelEvent event=this.m_DetailSelectedPlanTree.createEvent(newTx);
            this.m_DetailSelectedPlanTree.fireTreeNodesInserted(event);
          }

          ((AbstractTableModel)this.m_DetailSelectedPlanTree.getTreeTable().getModel()).fireTableDataChanged();
          ((AbstractTableModel)this.m_SelectedPlanTree.getTreeTable().getModel()).fireTableDataChanged();
        }
      }
    }

    return newTx;
  }


  /**
   * Collects all descendants depth-first, linked through m_TParent by identity, and sets each
   * one's m_Level to its depth starting at pIndex. Example: a with children b and c, and b with
   * child d. Called with (a, all, 0), it returns [b,d,c] with levels 0, 1, 0. TParent links must
   * not form a cycle.
   */
  public static
  LinkedList<Treatment>
  getTreatmentChildren(Treatment parentTx,LinkedList<Treatment> allTxs,int pIndex)
  {
    LinkedList children=new LinkedList();

    for(Iterator it=allTxs.iterator();it.hasNext();)
    {
      Treatment childTx=(Treatment)it.next();

      if(childTx.m_TParent==parentTx)
      {

          childTx.m_Level=pIndex;
          children.add(childTx);
          children.addAll(getTreatmentChildren(childTx,allTxs,pIndex+1));
      }
    }

    return children;
  }

  /**
   * Climbs m_TParent links that stay inside allTxs and returns the topmost ancestor. Example:
   * d→b→a gives a. It returns currentTx itself when its parent is null or not in allTxs.
   */
  public static
  Treatment
  getTreatmentParent(Treatment currentTx,LinkedList<Treatment> allTxs)
  {

    for(Iterator it=allTxs.iterator();it.hasNext();)
    {
      Treatment childTx=(Treatment)it.next();

      if(currentTx.m_TParent==childTx)
      {

        if(childTx.m_TParent==null)
          return childTx;

        else
          return getTreatmentParent(childTx,allTxs);
      }
    }

    return currentTx;
  }

  /**
   * Removes tx and every descendant from its option. Each is removed from the optionalizing,
   * options and planning trees before it leaves the option, so the events are built while the node
   * is still reachable.
   */
  public
  void
  removeTreatment(Treatment tx)
  {
    final Option targetOption=(Option)tx.m_Parent;

    LinkedList nodesToDelete=getTreatmentChildren(tx,targetOption.m_Treatments,0);
    tx.m_Level=0;
    nodesToDelete.add(tx);
    // Sorts by descending m_Level, so deeper nodes are removed before their ancestors.
    class TCComparator
      implements Comparator
    {
      public int
      compare(Object tx,Object tx1)
      {
        return((Treatment)tx1).m_Level-((Treatment)tx).m_Level;
      }

    }


    // Collections.sort is stable. Example: [b(0), d(1), tx(0)] becomes [d, b, tx], so tx, which
    // was added last at level 0, is removed last.
    Collections.sort(nodesToDelete,new TCComparator());


    for(Iterator itNodes=nodesToDelete.iterator();itNodes.hasNext();)
    {
      Treatment nodeToDelete=(Treatment)itNodes.next();



      // An optionalizing event fires only when the target option belongs to the selected group,
      // because only that group's options are shown there.
      if(this.m_SelectedGroup!=null)
       for(Iterator it=this.m_SelectedGroup.m_Options.iterator();it.hasNext();)
       {
         Option testOption=(Option)it.next();

         if(testOption.equals(targetOption))
         {
           TreeModelEvent event=this.m_OptionalizingTree.createEvent(nodeToDelete);
           this.m_OptionalizingTree.fireTreeNodesRemoved(event);
         }
       }



      TreeModelEvent event=this.m_OptionsTree.createEvent(nodeToDelete);
      this.m_OptionsTree.fireTreeNodesRemoved(event);





      // The planning tree gets one removal per plan option that matches the target option by name
      // and group.
      for(Iterator it=this.m_Plans.iterator();it.hasNext();)
      {
        Plan plan=(Plan)it.next();

        for(Iterator it1=plan.m_Options.iterator();it1.hasNext();)
        {
          Option plannedOption=(Option)it1.next();

          if((plannedOption.getName().equals(targetOption.getName()))&&(plannedOption.getGroup().equals(targetOption.getGroup())))
          {
            TreeModelEvent event1=this.m_PlanningTree.createEvent(nodeToDelete);
            this.m_PlanningTree.fireTreeNodesRemoved(event1);
          }
        }
      }

      ((Option)tx.m_Parent).remove(nodeToDelete);
    }
  }





  /**
   * Removes tx and its descendants from the current plan's flat list, then rebuilds the
   * selected-plan and sequence models. A current plan must exist.
   */
  public
  void
  removeDetailTreatment(Treatment tx)
  {

    Plan targetPlan=this.getCurrentPlan();



    LinkedList nodesToDelete=getTreatmentChildren(tx,targetPlan.m_Treatments,0);

    tx.m_Level=0;
    nodesToDelete.add(tx);


    class TCComparator
      implements Comparator
    {
      public int
      compare(Object tx,Object tx1)
      {
        return((Treatment)tx1).m_Level-((Treatment)tx).m_Level;
      }

    }


    // The same deepest-first ordering is used as in removeTreatment.
    Collections.sort(nodesToDelete,new TCComparator());



    // Only nodes equal to an entry of the plan list are kept. A node matching several entries is
    // added once per match, and removeAll drops every occurrence regardless.
    LinkedList actuallydelete=new LinkedList();

    for(Iterator itNodes=nodesToDelete.iterator();itNodes.hasNext();)
    {
      Treatment nodeToDelete=(Treatment)itNodes.next();

      for(Iterator it1=targetPlan.m_Treatments.iterator();it1.hasNext();)
      {
        Treatment canddate=(Treatment)it1.next();

        if(canddate.equals(nodeToDelete))
          actuallydelete.add(nodeToDelete);
      }
    }

    // When nothing matches, the method returns before any model is rebuilt.
    if(actuallydelete.isEmpty())
      return;

    System.out.println("TreatmentPlanDataModel:removeDetailTreatment:found treatments to delete:"+actuallydelete.size());
    targetPlan.m_Treatments.removeAll(actuallydelete);

    this.resetSelectedPlans(false);
  }

  /**
   * Needs a selected group, otherwise the user is told and null is returned. group.add returns
   * null for a duplicate option. The new option is registered and inserted in both option trees,
   * then the group's row in the groups view is marked changed.
   */
  public
  Option
  addOption(Option opt)
  {

    if(this.m_SelectedGroup==null)
    {
      this.notifyOfEmptySelection();
      return null;
    }

    Option newOption=this.m_SelectedGroup.add(opt);

    if(newOption==null)
      return null;

    TreeModelEvent event=this.m_OptionalizingTree.createEvent(newOption);
    ((LinkedList)newOption.getUserObject()).add(this.m_OptionalizingTree);
    TreeModelEvent event1=this.m_OptionsTree.createEvent(newOption);
    ((LinkedList)newOption.getUserObject()).add(this.m_OptionsTree);

    this.m_OptionalizingTree.fireTreeNodesInserted(event);
    this.m_OptionsTree.fireTreeNodesInserted(event1);

    TreeModelEvent event2=this.m_GroupsView.createEvent(this.m_SelectedGroup);
    this.m_GroupsView.fireTreeNodesChanged(event2);
    ((AbstractTableModel)this.m_OptionalizingTree.getTreeTable().getModel()).fireTableDataChanged();
    ((AbstractTableModel)this.m_OptionsTree.getTreeTable().getModel()).fireTableDataChanged();



    return newOption;
  }

  /**
   * Removes the option from m_SelectedGroup, so opt must belong to the currently selected group.
   * The removal events are fired before the group drops the option.
   */
  public
  void
  removeOption(Option opt)
  {
    TreeModelEvent event=this.m_OptionalizingTree.createEvent(opt);
    TreeModelEvent event1=this.m_OptionsTree.createEvent(opt);

    this.m_OptionalizingTree.fireTreeNodesRemoved(event);
    this.m_OptionsTree.fireTreeNodesRemoved(event1);

    // The groups view row of the group is marked changed after its option list shrinks.
    this.m_SelectedGroup.remove(opt);

    TreeModelEvent event2=this.m_GroupsView.createEvent(this.m_SelectedGroup);
    this.m_GroupsView.fireTreeNodesChanged(event2);
  }

  /**
   * Removes the node from the problems tree when the tree can reach it, then from every list whose
   * type it matches. Each instanceof test is independent of the others. Only the Problem and
   * TreatedProblem cases refresh their category row.
   */
  public
  void
  removeProblem(Node problem)
  {


    if(this.m_ProblemsTree.getPathTo(problem)!=null)
    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(problem);
      this.m_ProblemsTree.fireTreeNodesRemoved(event);
    }

    // The category row is found as the root's child at the fixed index, which equals
    // m_Categories[PROBLEMS_INDEX].
    if(problem instanceof Problem)
    {
      this.m_Problems.remove(problem);
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.PROBLEMS_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }

    if(problem instanceof Diagnosis)
    {
      this.m_Diagnoses.remove(problem);
    }

    if(problem instanceof Prognosis)
    {
      this.m_Prognoses.remove(problem);
    }

    if(problem instanceof Etiology)
    {
      this.m_Etiologies.remove(problem);
    }

    if(problem instanceof Consultation)
    {
      this.m_Consultations.remove(problem);
    }

    if(problem instanceof ChiefConcern)
    {
      this.m_ChiefConcerns.remove(problem);
    }

    if(problem instanceof TreatedProblem)
    {
      this.m_TreatedProblems.remove(problem);
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.TREATED_PROBLEMS_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }
  }

  public
  void
  clearProblems()
  {

    if(this.m_Problems.size()>0)
    {
      // The event is built from an array snapshot before the list is emptied.
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_Problems.toArray());
      this.m_Problems.clear();
      this.m_ProblemsTree.fireTreeNodesRemoved(event);
    }
  }

  /**
   * Besides the non-problems, this also empties diagnoses, consultations, the diagnosis category
   * list, and the static date lists that every instance shares. Both affected trees are then
   * redrawn from the root.
   */
  public
  void
  clearNonProblems()
  {

    if(this.m_NonProblems.size()>0)
    {
      this.m_NonProblems.clear();
    }
    this.m_Diagnoses.clear();

    this.m_Consultations.clear();

    if(m_DiagnosesCategories!=null)
      m_DiagnosesCategories.clear();

    // m_Dates and m_DateCounts are static, so clearing them affects every instance.
    this.m_Dates.clear();
    this.m_DateCounts.clear();

    this.m_PListTree.fireTreeStructureChanged(this.m_PListTree.getRoot());

    this.m_ProblemsTree.fireTreeStructureChanged(this.m_ProblemsTree.getRoot());
  }

  public
  void
  clearChiefConcerns()
  {

    if(this.m_ChiefConcerns.size()>0)
    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_ChiefConcerns.toArray());
      this.m_ChiefConcerns.clear();
      this.m_ProblemsTree.fireTreeNodesRemoved(event);




      // After the concerns are removed, their category row is marked changed.
      TreeModelEvent event1=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.CHIEF_CONCERN_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event1);
    }
  }

  /**
   * Works like clearChiefConcerns, for the medical alerts category.
   */
  public
  void
  clearAlerts()
  {

    if(this.m_MedicalAlerts.size()>0)
    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_MedicalAlerts.toArray());
      this.m_MedicalAlerts.clear();
      this.m_ProblemsTree.fireTreeNodesRemoved(event);




      TreeModelEvent event1=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.MEDICAL_ALERTS_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event1);
    }
  }

  /**
   * Duplicates are ignored. The alert is inserted under its category, which is then marked
   * changed. Unlike addProblem, no model is recorded in the alert's user-object list.
   */
  public
  void
  addAlert(MedicalAlert alert)
  {

    if(this.m_MedicalAlerts.contains(alert))
      return;

    this.m_MedicalAlerts.add(alert);


    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(alert);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.MEDICAL_ALERTS_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }
  }

  /**
   * Returns null for a duplicate. Otherwise the problem is inserted under its category, which is
   * refreshed. The problem records the problems, grouping and groups-view models.
   */
  public
  Problem
  addProblem(Problem problem)
  {

    if(this.m_Problems.contains(problem))
      return null;

    this.m_Problems.add(problem);


    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(problem);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.PROBLEMS_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }

    ((LinkedList)problem.getUserObject()).add(this.m_ProblemsTree);
    ((LinkedList)problem.getUserObject()).add(this.m_GroupingTree);
    ((LinkedList)problem.getUserObject()).add(this.m_GroupsView);

    return problem;
  }

  /**
   * The by-discipline and menu-path models read m_PListDisciplines or the prebuilt node tree, and
   * only resetPListTree fills those. The insertion therefore fires only when getPathTo already
   * finds the entry.
   */
  public
  void
  addNonProblem(NonProblem problem)
  {

    if(this.m_NonProblems.contains(problem))
      return;

    this.m_NonProblems.add(problem);

      if(this.m_PListTree.getPathTo(problem)!=null)
      {
      TreeModelEvent event=this.m_PListTree.createEvent(problem);
      this.m_PListTree.fireTreeNodesInserted(event);
      }


    ((LinkedList)problem.getUserObject()).add(this.m_PListTree);
  }

  /**
   * Duplicates are ignored. The entry is inserted and its category row refreshed. No model is
   * recorded in its user-object list.
   */
  public
  void
  addTreatedProblem(TreatedProblem tdProblem)
  {

    if(this.m_TreatedProblems.contains(tdProblem))
      return;

    this.m_TreatedProblems.add(tdProblem);


    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(tdProblem);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.TREATED_PROBLEMS_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }
  }

  /**
   * Returns null for a duplicate. The category comes from the note's menu path. A negative menu ID
   * at position 1 is looked up in the panel's clinical content, and its text names the category.
   * Other IDs and unknown menus fall under m_NonClassified.
   */
  public
  Diagnosis
  addDiagnosis(Diagnosis diagnosis)
  {

    if(this.m_Diagnoses.contains(diagnosis))
      return null;

    String catName=null;
    MenuPath nodePath=diagnosis.getNote().getMenuPath();
    int catID=nodePath.getMenuIDat(1);
    DentalMenuItem catMenu=null;

    if(catID<0)
    {
      catMenu=this.m_Parent.m_DR.getClinicalContent().getMenu(catID);

      if(catMenu!=null)
        catName=catMenu.getNodeText();
    }

    if(catMenu==null)
      catName=this.m_NonClassified;




    this.m_Diagnoses.add(diagnosis);

    // m_DiagnosesCategories is null until getDiagnosesCategories first runs. That run reads
    // m_Diagnoses, which already holds the new diagnosis, so its category is already listed and
    // the insertion below is skipped on that first call.
    if(this.m_DiagnosesCategories==null)
      this.getDiagnosesCategories();

    // A category seen for the first time is inserted and its path is expanded in the panel's three
    // source trees.
    if((catName!=null)&&(!this.m_DiagnosesCategories.contains(catName)))
    {
      this.m_DiagnosesCategories.add(catName);


        {
          TreeModelEvent event=this.m_ProblemsTree.createEvent(catName);
          this.m_ProblemsTree.fireTreeNodesInserted(event);
        }

        final TreePath cPath=new TreePath(this.m_ProblemsTree.getPathTo(catName));

        m_Parent.m_PSourceTree.expandPath(cPath);
        m_Parent.m_SourceTree.expandPath(cPath);
        m_Parent.m_ShortSourceTree.expandPath(cPath);
    }

    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(diagnosis);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    {
      // The Diagnoses header is marked changed so its child count is read again.
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_Categories[TreatmentPlanDataModel.DIAGNOSES_INDEX]);
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }

    ((LinkedList)diagnosis.getUserObject()).add(this.m_ProblemsTree);
    return diagnosis;
  }

  /**
   * Follows the addProblem pattern for prognoses. It returns null for a duplicate and records only
   * the problems model.
   */
  public
  Prognosis
  addPrognosis(Prognosis prognosis)
  {

    if(this.m_Prognoses.contains(prognosis))
      return null;

    this.m_Prognoses.add(prognosis);


    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(prognosis);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_Categories[TreatmentPlanDataModel.PROGNOSES_INDEX]);
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }

    ((LinkedList)prognosis.getUserObject()).add(this.m_ProblemsTree);
    return prognosis;
  }

  /**
   * Follows the addPrognosis pattern for etiologies.
   */
  public
  Etiology
  addEtiology(Etiology etiology)
  {

    if(this.m_Etiologies.contains(etiology))
      return null;

    this.m_Etiologies.add(etiology);


    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(etiology);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_Categories[TreatmentPlanDataModel.ETIOLOGIES_INDEX]);
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }

    ((LinkedList)etiology.getUserObject()).add(this.m_ProblemsTree);
    return etiology;
  }

  /**
   * Follows the addPrognosis pattern. The category row is found by index under the root.
   */
  public
  ChiefConcern
  addChiefConcern(ChiefConcern concern)
  {

    if(this.m_ChiefConcerns.contains(concern))
      return null;

    this.m_ChiefConcerns.add(concern);


    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(concern);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(this.m_ProblemsTree.getChild(this.m_ProblemsTree.getRoot(),TreatmentPlanDataModel.CHIEF_CONCERN_INDEX));
      this.m_ProblemsTree.fireTreeNodesChanged(event);
    }

    ((LinkedList)concern.getUserObject()).add(this.m_ProblemsTree);
    return concern;
  }

  /**
   * Inserts the consultation without refreshing its category row. It returns null for a duplicate.
   */
  public
  Consultation
  addConsultation(Consultation consultation)
  {

    if(this.m_Consultations.contains(consultation))
      return null;

    this.m_Consultations.add(consultation);


    {
      TreeModelEvent event=this.m_ProblemsTree.createEvent(consultation);
      this.m_ProblemsTree.fireTreeNodesInserted(event);
    }

    ((LinkedList)consultation.getUserObject()).add(this.m_ProblemsTree);
    return consultation;
  }

  /**
   * Returns null for a duplicate. A new group is inserted in the grouping tree, the groups view
   * and the options tree, and then selected through the panel.
   */
  public
  Group
  addGroup(Group group)
  {

    if(this.m_Groups.contains(group))
      return null;

    this.m_Groups.add(group);


    {
      TreeModelEvent event=this.m_GroupingTree.createEvent(group);
      ((LinkedList)group.getUserObject()).add(this.m_GroupingTree);
      this.m_GroupingTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_GroupsView.createEvent(group);
      ((LinkedList)group.getUserObject()).add(this.m_GroupsView);
      this.m_GroupsView.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_OptionsTree.createEvent(group);
      ((LinkedList)group.getUserObject()).add(this.m_OptionsTree);
      this.m_OptionsTree.fireTreeNodesInserted(event);
    }


    {
      // In the options tree each group is followed by a divider row. The group at list position i
      // occupies rows 2i and 2i+1.
      TreeModelEvent event=this.m_OptionsTree.createEvent(new OptionDivider(group));
      this.m_OptionsTree.fireTreeNodesInserted(event);
    }

    ((LinkedList)group.getUserObject()).add(this.m_GroupingTree);
    ((LinkedList)group.getUserObject()).add(this.m_GroupsView);
    ((LinkedList)group.getUserObject()).add(this.m_OptionsTree);

    this.m_Parent.selectGroup(group);

    return group;
  }

  /**
   * The three events are built while the group is still in m_Groups, then fired after removal.
   */
  public
  void
  removeGroup(Group group)
  {
    TreeModelEvent event=this.m_GroupingTree.createEvent(group);
    TreeModelEvent event1=this.m_GroupsView.createEvent(group);
    TreeModelEvent event2=this.m_OptionsTree.createEvent(group);

    this.m_Groups.remove(group);

    this.m_GroupingTree.fireTreeNodesRemoved(event);
    this.m_GroupsView.fireTreeNodesRemoved(event1);
    this.m_OptionsTree.fireTreeNodesRemoved(event2);
  }

  /**
   * group.add returns null when the problem is already grouped. The grouping tree and the groups
   * view always get an insertion. The plan trees get one only where getPathTo reaches the problem.
   */
  public
  Node
  addToGroup(Group group,Node problem)
  {
    Node newProblem=group.add(problem);

    if(newProblem==null)
      return null;

    {
      TreeModelEvent event=this.m_GroupingTree.createEvent(newProblem);
      ((LinkedList)newProblem.getUserObject()).add(this.m_GroupingTree);
      this.m_GroupingTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_GroupsView.createEvent(newProblem);
      ((LinkedList)newProblem.getUserObject()).add(this.m_GroupsView);
      this.m_GroupsView.fireTreeNodesInserted(event);
    }


    if(this.m_PlanningTree.getPathTo(newProblem)!=null)
    {
      TreeModelEvent event=this.m_PlanningTree.createEvent(newProblem);
      ((LinkedList)newProblem.getUserObject()).add(this.m_PlanningTree);
      this.m_PlanningTree.fireTreeNodesInserted(event);
    }


    if(this.m_DetailSelectedPlanTree.getPathTo(newProblem)!=null)
    {
      TreeModelEvent event=this.m_DetailSelectedPlanTree.createEvent(newProblem);
      ((LinkedList)newProblem.getUserObject()).add(this.m_DetailSelectedPlanTree);
      this.m_DetailSelectedPlanTree.fireTreeNodesInserted(event);
    }


    if(this.m_SelectedPlanTree.getPathTo(newProblem)!=null)
    {
      TreeModelEvent event=this.m_SelectedPlanTree.createEvent(newProblem);
      ((LinkedList)newProblem.getUserObject()).add(this.m_SelectedPlanTree);
      this.m_SelectedPlanTree.fireTreeNodesInserted(event);
    }





    return newProblem;
  }

  /**
   * Java picks this overload when the static type is Diagnosis. It updates only the grouping tree
   * and the groups view.
   */
  public
  Node
  addToGroup(Group group,Diagnosis diagnosis)
  {
    Node newProblem=group.add(diagnosis);

    if(newProblem==null)
      return null;

    {
      TreeModelEvent event=this.m_GroupingTree.createEvent(newProblem);
      ((LinkedList)newProblem.getUserObject()).add(this.m_GroupingTree);
      this.m_GroupingTree.fireTreeNodesInserted(event);
    }

    {
      TreeModelEvent event=this.m_GroupsView.createEvent(newProblem);
      ((LinkedList)newProblem.getUserObject()).add(this.m_GroupsView);
      this.m_GroupsView.fireTreeNodesInserted(event);
    }

    return newProblem;
  }

  /**
   * Only the planning tree is notified. The event is built before the group drops the problem.
   */
  public
  void
  removeFromGroup(Group group,Node problem)
  {
     {
      TreeModelEvent event=this.m_PlanningTree.createEvent(problem);
      group.remove(problem);
      this.m_PlanningTree.fireTreeNodesRemoved(event);
    }
  }

  /**
   * The owning group is found through the grouping tree's getParent, and both events are built
   * before the problem leaves the group.
   */
  public
  void
  removeFromGroup(Node problem)
  {
    Group pGroup=(Group)this.m_GroupingTree.getParent(problem);

    {
      TreeModelEvent event=this.m_GroupingTree.createEvent(problem);
      TreeModelEvent event1=this.m_GroupsView.createEvent(problem);
      pGroup.remove(problem);
      this.m_GroupingTree.fireTreeNodesRemoved(event);
      this.m_GroupsView.fireTreeNodesRemoved(event1);
    }
  }

  public
  void
  removeFromGroup(Diagnosis diagnosis)
  {
    Group pGroup=(Group)this.m_GroupingTree.getParent(diagnosis);

    {
      TreeModelEvent event=this.m_GroupingTree.createEvent(diagnosis);
      TreeModelEvent event1=this.m_GroupsView.createEvent(diagnosis);
      pGroup.remove(diagnosis);
      this.m_GroupingTree.fireTreeNodesRemoved(event);
      this.m_GroupsView.fireTreeNodesRemoved(event1);
    }
  }



  public
  Option
  getSelectedOption()
  {
    return this.m_SelectedOption;
  }

  public
  void
  setSelectedOption(Option option)
  {
    this.m_SelectedOption=option;
  }

  /**
   * Selects the plan's first option and that option's group directly, bypassing setSelectedGroup,
   * so no tree is refreshed here. A plan with null or empty options leaves the selection
   * unchanged.
   */
  public
  void
  setSelectedShortPlan(Plan plan)
  {
    this.m_SelectedShortPlan=plan;

    if((this.m_SelectedShortPlan.m_Options!=null)&&(!this.m_SelectedShortPlan.m_Options.isEmpty()))
    {
      this.m_SelectedOption=this.m_SelectedShortPlan.m_Options.getFirst();
      this.m_SelectedGroup=this.m_SelectedOption.getGroup();
    }
  }

  public
  Group
  getSelectedGroup()
  {
    return this.m_SelectedGroup;
  }

  /**
   * Acts only when the group differs from the current one, and then the group must not be null.
   * The optionalizing tree lists the selected group's options, so it is redrawn. The selected
   * option becomes the group's first option, or null when the group has none.
   */
  public
  void
  setSelectedGroup(Group group)
  {

    if(this.m_SelectedGroup!=group)
    {
      this.m_SelectedGroup=group;

      // The root is redrawn before the option changes. A listener reading the selected option
      // during this event sees the previous value.
      this.m_OptionalizingTree.fireTreeStructureChanged(this.m_OptionalizingTree.getRoot());

      this.m_SelectedOption=null;

      if(this.m_SelectedGroup.getOptionCount()>0)
        this.setSelectedOption(this.m_SelectedGroup.getOption(0));
    }
  }

  /**
   * Returns the shared static array itself. The problems tree compares node objects with these
   * exact String instances.
   */
  public static final String[] getCategories()
  {
    return m_Categories;
  }

/************************************************************************
 * Data
 ************************************************************************/

  private BaseTreeModel m_OptionalizingTree;

  /**
   * resetPListTree reassigns this field to a different layout depending on m_ShowByDiscipline.
   */
  private BaseTreeModel m_PListTree;

  private BaseTreeModel m_ProblemsTree;

  private BaseTreeModel m_GroupingTree;

  private BaseTreeModel m_GroupsView;

  private BaseTreeModel m_OptionsTree;

  private BaseTreeModel m_PlanningTree;

  /**
   * The selected-plan, detail and sequence models are reassigned by resetSelectedPlans. Callers
   * should read them through the accessors each time.
   */
  private BaseTreeModel m_SelectedPlanTree;

  private BaseTreeModel m_SequenceRightTree;

  private BaseTreeModel m_SequenceLeftTree;

  private BaseTreeModel m_DetailSelectedPlanTree;


  /**
   * The optionalizing tree's root children are this group's options. The tree is empty while the
   * field is null.
   */
  private Group m_SelectedGroup;
  public Option m_SelectedOption;

  /**
   * addTreatment passes this to Option.add as its second argument.
   */
  private Treatment m_SelectedTreatment;

  public Plan m_SelectedShortPlan;

  /**
   * Read by the left sequence tree's isLeaf. When false, only schedulable children make a
   * treatment expandable.
   */
  private boolean m_ShowDetail=true;

  /**
   * Selects how resetPListTree lays out non-problems: by discipline, or by menu path.
   */
  public static boolean m_ShowByDiscipline=true;


  public LinkedList<MedicalAlert> m_MedicalAlerts=new LinkedList<MedicalAlert>();

  public LinkedList<Problem> m_Problems=new LinkedList<Problem>();
  public LinkedList<Diagnosis> m_Diagnoses=new LinkedList<Diagnosis>();
  public LinkedList<Prognosis> m_Prognoses=new LinkedList<Prognosis>();
  public LinkedList<Etiology> m_Etiologies=new LinkedList<Etiology>();
  public LinkedList<ChiefConcern> m_ChiefConcerns=new LinkedList<ChiefConcern>();
  public LinkedList<Consultation> m_Consultations=new LinkedList<Consultation>();
  public LinkedList<NonProblem> m_NonProblems=new LinkedList<NonProblem>();
  public LinkedList<Node> m_TreatedProblems=new LinkedList<Node>();

  public LinkedList<Group> m_Groups=new LinkedList<Group>();
  public LinkedList<Plan> m_Plans=new LinkedList<Plan>();
  /**
   * Holds the current plan at its head. setCurrentPlan replaces the list with one holding a single
   * plan.
   */
  public LinkedList<Plan> m_SelectedPlan=new LinkedList<Plan>();
  public LinkedList<Visit> m_Visits=new LinkedList<Visit>();

 /**
  * The order matches the *_INDEX constants. The problems tree returns m_Categories[i] as the
  * root's i-th child.
  */
 static final String m_Categories[]=
 {
 "Medical Alerts",
 "Chief Concerns",
 "Problem List",
 "Consultations",
 "Diagnoses",
 "Prognoses of Conditions",
 "Etiological Factors",
 "Treated Problems"};

  /**
   * These are static, so every instance shares them, and clearNonProblems clears them.
   */
  public static final LinkedList<String> m_Dates=new LinkedList<String>();
  public static final LinkedList<Integer> m_DateCounts=new LinkedList<Integer>();

  /**
   * Each constant is both an index into m_Categories and the child position of that category under
   * the problems tree root.
   */
  public static final int MEDICAL_ALERTS_INDEX=0;
  public static final int CHIEF_CONCERN_INDEX=1;
  public static final int PROBLEMS_INDEX=2;
  public static final int CONSULTATIONS_INDEX=3;
  public static final int DIAGNOSES_INDEX=4;
  public static final int PROGNOSES_INDEX=5;
  public static final int ETIOLOGIES_INDEX=6;
  public static final int TREATED_PROBLEMS_INDEX=7;



  /**
   * Used by the menu-path layout. m_PListSubSize counts non-problems without a path, and
   * m_PListSize adds the top-level path nodes.
   */
  int
    m_PListSize,
    m_PListSubSize;
  LinkedList<String> m_PListCats;
  /**
   * Maps each discipline name to its non-problems in the by-discipline layout.
   */
  public Hashtable<String,LinkedList<NonProblem>> m_PListDisciplines;
  DefaultMutableTreeNode m_TreeRoot;
  DefaultTreeModel m_TreeModel;
  /**
   * Non-problems without m_NGFPath, listed in order above the path tree.
   */
  LinkedList<NonProblem> m_PListPruned;
  public static String m_NonClassified="Non Classified";
  /**
   * Null until getDiagnosesCategories first runs, which then fills it with category names in
   * first-seen order.
   */
  LinkedList<String> m_DiagnosesCategories;
  /**
   * Static, so it is shared by all instances and the static helpers.
   */
  public static TreatmentPlanPanel m_Parent;
  public static boolean m_IsShort;
  public static int m_PlanType;

  /**
   * Builds a new m_PListTree from m_NonProblems in one of two layouts. By discipline, the root
   * lists discipline names with their non-problems below. Otherwise, path-less entries come first,
   * followed by a tree built from each entry's m_NGFPath.
   */
  public
  void
  resetPListTree()
  {

    if(m_ShowByDiscipline)
    {
      this.m_PListCats=new LinkedList<String>();
      this.m_PListDisciplines=new Hashtable<String,LinkedList<NonProblem>>();


      for(Iterator it=this.m_NonProblems.iterator();it.hasNext();)
      {
        NonProblem problem=(NonProblem)it.next();
        // A null or blank discipline falls under m_NonClassified. Disciplines appear in the order
        // they are first met.
        String disciplineName=this.m_NonClassified;

        if((problem.m_Discipline!=null)&&(problem.m_Discipline.trim().length()>0))
          disciplineName=problem.m_Discipline;

        if(!this.m_PListCats.contains(disciplineName))
        {
          this.m_PListCats.add(disciplineName);
          LinkedList discNNPs=new LinkedList();
          discNNPs.add(problem);
          this.m_PListDisciplines.put(disciplineName,discNNPs);
        }
        else
        {
          LinkedList discNNPs=this.m_PListDisciplines.get(disciplineName);
          discNNPs.add(problem);
          this.m_PListDisciplines.put(disciplineName,discNNPs);
        }
      }



      // The root's children are discipline names and each name's children are its non-problems.
      // getChild on a name missing from the table would throw.
      this.m_PListTree=new BaseTreeModel("1.Source",new String[]
                                         {
                                         "Name",}){
            public Object getChild(Object parent,int index)
            {
              if(parent==this)
                return m_PListCats.get(index);

              else if(parent instanceof String)
              {
                String category=(String)parent;
                return m_PListDisciplines.get(category).get(index);
              }
              else
                return null;
            }

            /**
             * Returns the Count of the specified Node
             **/
            public int getChildCount(
              Object parent)
            {
              if(parent==this)
                return m_PListCats.size();

              else if(parent instanceof String)
              {
                String category=(String)parent;
                return m_PListDisciplines.get(category).size();
              }
              else
                return 0;
            }

            /**
             * Returns the Root of this Model
             **/
            public Object getRoot()
            {
              return this;
            }

            /**
             * Checks whether the Symbol is a Leaf or not
             **/
            public boolean isLeaf(Object node)
            {
              return node instanceof NonProblem;
            }
          };

    }
    else
    {
      // The menu-path layout resets the counters and builds a DefaultTreeModel whose leaf nodes
      // wrap the non-problems.
      this.m_PListSubSize=0;
      this.m_PListCats=new LinkedList<String>();
      this.m_TreeRoot=new DefaultMutableTreeNode("Root");
      this.m_TreeModel=new DefaultTreeModel(this.m_TreeRoot,true);
      final LinkedList menuPaths=new LinkedList();


      final Hashtable menuLevels=new Hashtable();

      this.m_PListPruned=new LinkedList();


      for(Iterator it=this.m_NonProblems.iterator();it.hasNext();)
      {
        NonProblem problem=(NonProblem)it.next();

        if(problem.m_NGFPath==null)
        {
          this.m_PListSubSize++;
          m_PListPruned.add(problem);
        }
        else
       {
         // The path is split on ';', and each growing prefix is a key into menuLevels, so shared
         // prefixes reuse one node. Example: "A;B" and "A;C" give node A with children B and C,
         // and each entry becomes a leaf under B or C.
         final String menuStr=problem.m_NGFPath;
         final String py[]=menuStr.split(";");
         String partial="";
         DefaultMutableTreeNode parentNode=this.m_TreeRoot;


         for(int pyIndex=0;pyIndex<py.length;pyIndex++)
         {
           final String pySegment=py[pyIndex];

           if(partial.length()>0)
             partial+=(";"+pySegment);
           else
             partial+=pySegment;

           if(!menuPaths.contains(partial))
           {
             menuPaths.add(partial);
             final DefaultMutableTreeNode pyNode=new DefaultMutableTreeNode(pySegment,true);
             m_TreeModel.insertNodeInto(pyNode,parentNode,parentNode.getChildCount());
             parentNode=pyNode;
             menuLevels.put(partial,parentNode);
           }
           else
           {
             parentNode=(DefaultMutableTreeNode)menuLevels.get(partial);
           }
         }

        final DefaultMutableTreeNode childNode=new DefaultMutableTreeNode(problem,false);
        m_TreeModel.insertNodeInto(childNode,parentNode,parentNode.getChildCount());
       }

      }

      // Root rows are the path-less entries plus the top-level path nodes. Two path-less entries
      // and top-level nodes A and X give 4 rows.
      this.m_PListSize=this.m_PListSubSize+this.m_TreeRoot.getChildCount();

      this.m_PListTree=new BaseTreeModel("1.Source",new String[]
                                         {
                                         "Name",}){
            // Indices below m_PListSubSize pick path-less entries, and the rest shift into
            // m_TreeRoot's children. With 2 path-less entries, index 3 returns root child 1.
            public Object getChild(Object parent,int index)
            {
              if(parent==this)
              {
                if(index<m_PListSubSize)
                {
                  return m_PListPruned.get(index);
                }
                else
                {
                  index-=m_PListSubSize;
                  return m_TreeRoot.getChildAt(index);
                }
              }

              else if(parent instanceof DefaultMutableTreeNode)
              {
                DefaultMutableTreeNode pNode=(DefaultMutableTreeNode)parent;
                DefaultMutableTreeNode pChild=(DefaultMutableTreeNode)pNode.getChildAt(index);

                // Leaf nodes are unwrapped so the NonProblem itself is returned and isLeaf
                // recognizes it. Path segments are returned as DefaultMutableTreeNode.
                if((pChild.getUserObject()!=null)&&(pChild.getUserObject() instanceof NonProblem))
                  return pChild.getUserObject();
                else
                  return pChild;
              }
              else
                return null;
            }

            /**
             * Returns the Count of the specified Node
             **/
            public int getChildCount(
              Object parent)
            {
              if(parent==this)
              {
                return m_PListSize;
              }

              else if(parent instanceof DefaultMutableTreeNode)
              {
                DefaultMutableTreeNode pNode=(DefaultMutableTreeNode)parent;
                return pNode.getChildCount();
              }
              else
                return 0;
            }

            /**
             * Returns the Root of this Model
             **/
            public Object getRoot()
            {
              return this;
            }

            /**
             * Checks whether the Symbol is a Leaf or not
             **/
            public boolean isLeaf(Object node)
            {
              return node instanceof NonProblem;
            }
          };
    }
  }



  /************************************************************************
   * Constructor
   ************************************************************************/

  public
    TreatmentPlanDataModel(TreatmentPlanPanel parent,boolean isShort,int pType)
  {
    // These fields are static even though they are assigned through this.
    this.m_Parent=parent;
    this.m_IsShort=isShort;
    this.m_PlanType=pType;

    // The non-problem model is built first, then the problems, grouping, groups-view, options,
    // plan and sequence models.
    this.resetPListTree();

    /**
    * TreeModel for Problems Tree
    **/
    this.m_ProblemsTree=new BaseTreeModel("1.PList",new String[]
                                          {
                                          "Name",}){
          // Category headers are matched by identity with the m_Categories strings. Under
          // Diagnoses, the category rows come from the Hashtable key set, so their order follows
          // the Hashtable rather than m_DiagnosesCategories. Any other String is treated as a
          // diagnosis category and yields its diagnoses.
          public Object getChild(Object parent,int index)
          {
            if(parent==this)
              return m_Categories[index];

            else if(parent==m_Categories[MEDICAL_ALERTS_INDEX])
              return m_MedicalAlerts.get(index);

            else if(parent==m_Categories[CHIEF_CONCERN_INDEX])
              return m_ChiefConcerns.get(index);

            else if(parent==m_Categories[PROBLEMS_INDEX])
              return m_Problems.get(index);

            else if(parent==m_Categories[CONSULTATIONS_INDEX])
              return m_Consultations.get(index);

            else if(parent==m_Categories[DIAGNOSES_INDEX])
              return getDiagnosesCategories().keySet().toArray()[index];

            else if(parent==m_Categories[PROGNOSES_INDEX])
              return m_Prognoses.get(index);

            else if(parent==m_Categories[ETIOLOGIES_INDEX])
              return m_Etiologies.get(index);

            else if(parent==m_Categories[TREATED_PROBLEMS_INDEX])
              return m_TreatedProblems.get(index);

            else if(parent instanceof String)
            {
              String diagnosesCat=(String)parent;
              LinkedList diagCatList=(LinkedList)getDiagnosesCategories().get(diagnosesCat);

              if(diagCatList!=null)
              {
                return diagCatList.get(index);
              }
            }

            return null;
          }

          /**
           * Returns the Count of the specified Node
           **/
          public int getChildCount(
            Object parent)
          {
            // getDiagnosesCategories rebuilds the category table from m_Diagnoses on every call
            // made here.
            if(parent==this)
              return m_Categories.length;

            else if(parent==m_Categories[MEDICAL_ALERTS_INDEX])
              return m_MedicalAlerts.size();

            else if(parent==m_Categories[CHIEF_CONCERN_INDEX])
              return m_ChiefConcerns.size();

            else if(parent==m_Categories[PROBLEMS_INDEX])
              return m_Problems.size();

            else if(parent==m_Categories[CONSULTATIONS_INDEX])
              return m_Consultations.size();

            else if(parent==m_Categories[DIAGNOSES_INDEX])
              return getDiagnosesCategories().keySet().size();

            else if(parent==m_Categories[PROGNOSES_INDEX])
              return m_Prognoses.size();

            else if(parent==m_Categories[ETIOLOGIES_INDEX])
              return m_Etiologies.size();

            else if(parent==m_Categories[TREATED_PROBLEMS_INDEX])
              return m_TreatedProblems.size();

            else if(parent instanceof String)
            {
              String diagnosesCat=(String)parent;
              LinkedList diagCatList=getDiagnosesCategories().get(diagnosesCat);

              if(diagCatList!=null)
              {
                return diagCatList.size();
              }
            }

            return 0;
          }

          /**
           * Returns the Root of this Model
           **/
          public Object getRoot()
          {
            return this;
          }

          /**
           * Checks whether the Symbol is a Leaf or not
           **/
          public boolean isLeaf(Object node)
          {
            return(node instanceof MedicalAlert)||
                  (node instanceof Problem)||
                  (node instanceof Diagnosis)||
                  (node instanceof Prognosis)||
                  (node instanceof Etiology)||
                  (node instanceof Consultation)||
                  (node instanceof ChiefConcern)||
                  (node instanceof MedicalAlert)||
                  (node instanceof TreatedProblem)||
                  (node instanceof NonProblem);
          }
        };

    /**
    * TreeModel for the Grouping Tree
    **/
    this.m_GroupingTree=new BaseTreeModel("2.Groups",new String[]
                                          {
                                          "Name",}){
          /**
           * Returns the Child at the specified Index of the Node
           **/
          public Object getChild(
            Object parent,int index)
          {
            // The root lists the groups, and each group lists its problems through getProblem.
            if(parent==this)
              return m_Groups.get(index);

            else if(parent instanceof Group)
            {
              return((Group)parent).getProblem(index);
            }
            else
              return null;
          }

          /**
           * Returns the Count of the specified Node
           **/
          public int getChildCount(Object parent)
          {
            int count=0;

            if(parent==this)
              count=m_Groups.size();


            if(parent instanceof Group)
              count=((Group)parent).getProblemCount();

            return count;
          }

          /**
           * Returns the Root of this Model
           **/
          public Object getRoot()
          {
            return this;
          }

          /**
           * Checks whether the Symbol is a Leaf or not
           **/
          public boolean isLeaf(Object node)
          {
            // Leaf state is taken from the node's own isLeaf.
            if(node instanceof Node)
              return((Node)node).isLeaf();

            return false;
          }
        };

    /**
    * TreeModel for the Groups View
    **/
    this.m_GroupsView=new BaseTreeModel("3.Groups",new String[]
                                        {
                                        "Name",}){
          /**
           * Returns the Child at the specified Index of the Node
           **/
          public Object getChild(
            Object parent,int index)
          {
            // Below the problems, a node that Node.isLeaf reports as a leaf (not GroupTooth or
            // GroupSurface) expands into one GroupTooth per selected tooth. A GroupTooth expands
            // into one GroupSurface per selected area. These rows are new objects built on every
            // call.
            if(parent==this)
            {
              return m_Groups.get(index);
            }
            else if(parent instanceof Group)
            {
              return((Group)parent).getProblem(index);
            }
            else if(((Node)parent).isLeaf()&&
                    !(parent instanceof GroupTooth)&&
                    !(parent instanceof GroupSurface))
            {
              final ADentalNote pNode=((Node)parent).getNote();
              final PlainSelection pSel=pNode.getSelection();

              if(!pSel.isEmpty())
              {
                int selTeethCount=0;

                // Teeth are visited from ToothSiteType.FIRST up to but not including END. The
                // index-th selected tooth becomes the child row.
                for(ToothSiteType tstype=ToothSiteType.FIRST;tstype!=ToothSiteType.END;
                    tstype=(ToothSiteType)tstype.next())
                {
                  if(pSel.contains(tstype))
                  {
                    if(selTeethCount==index)
                    {
                      final ADentalNote newNote=(ADentalNote)pNode.clone();
                      final PlainSelection newSel=new PlainSelection();
                      final AreaSet aSet=new AreaSet();

                      // Areas run from CROWN_MESIAL up to but not including PONTIC. Only areas
                      // selected on this tooth are copied into the clone's selection.
                      for(AreaType atype=AreaType.CROWN_MESIAL;atype!=AreaType.PONTIC;
                          atype=(AreaType)atype.next())
                      {
                        if(pSel.contains(tstype,atype))
                        {
                          newSel.add(false,tstype,atype);
                          aSet.add(atype);
                        }
                      }

                      newNote.setSelection(newSel);
                      return new GroupTooth(newNote,newSel.asString());
                    }

                    selTeethCount++;
                  }
                }
              }
            }

            // The GroupTooth's selection holds the single tooth copied above. The index-th
            // selected area of it becomes a GroupSurface.
            if(parent instanceof GroupTooth)
            {
              final ADentalNote pNode=((Node)parent).getNote();
              final PlainSelection pSel=pNode.getSelection();

              if(!pSel.isEmpty())
              {
                int selSurfacesCount=0;

                for(ToothSiteType tstype=ToothSiteType.FIRST;tstype!=ToothSiteType.END;
                    tstype=(ToothSiteType)tstype.next())
                {
                  if(pSel.contains(tstype))
                  {
                    final ADentalNote newNote=(ADentalNote)pNode.clone();
                    final PlainSelection newSel=new PlainSelection();
                    final AreaSet aSet=new AreaSet();

                    for(AreaType atype=AreaType.CROWN_MESIAL;atype!=AreaType.PONTIC;
                        atype=(AreaType)atype.next())
                    {
                      if(pSel.contains(tstype,atype))
                      {
                        if(selSurfacesCount==index)
                        {
                          newSel.add(false,tstype,atype);
                          aSet.add(atype);
                          newNote.setSelection(newSel);
                          return new GroupSurface(newNote,newSel.asString());
                        }
                        else
                          selSurfacesCount++;
                      }
                    }
                  }
                }
              }
            }

            return null;
          }

          // Returns the number of selected teeth on the node's note, and 0 for consultations or
          // nodes without a note.
          private
            int
            getSelCount(Node pNode)
          {
            final ADentalNote pNote=pNode.getNote();

            if(pNode instanceof Consultation)
            {

              return 0;
            }

            if(pNote!=null)
            {
              final PlainSelection pSel=pNote.getSelection();

              if(!pSel.isEmpty())
              {
                int selTeethCount=0;

                for(ToothSiteType tstype=ToothSiteType.FIRST;tstype!=ToothSiteType.END;
                    tstype=(ToothSiteType)tstype.next())
                {
                  if(pSel.contains(tstype))
                  {
                    selTeethCount++;
                  }
                }

                return selTeethCount;
              }
            }

            return 0;
          }

          // Counts the selected areas of the first selected tooth only.
          private
            int
            getSurCount(Node pNode)
          {
            final ADentalNote pNote=pNode.getNote();

            if(pNote!=null)
            {
              final PlainSelection pSel=pNote.getSelection();

              if(!pSel.isEmpty())
              {
                int selSurCount=0;

                ToothSiteType tSeked=ToothSiteType.FIRST;

                for(;tSeked!=ToothSiteType.END;
                   tSeked=(ToothSiteType)tSeked.next()) if(pSel.contains(tSeked))
                    break;

                for(AreaType atype=AreaType.CROWN_MESIAL;atype!=AreaType.PONTIC;
                    atype=(AreaType)atype.next())
                {
                  if(pSel.contains(tSeked,atype))
                  {
                    selSurCount++;
                  }
                }

                return selSurCount;
              }
            }

            return 0;
          }

          /**
           * Returns the Count of the specified Node
           **/
          public int
            getChildCount(
              Object parent)
          {
            // Example: a problem selecting one tooth with three areas reports 1 child. That
            // GroupTooth reports 3 surface children. A GroupTooth with one area reports 0.
            if(parent==null)
              return 0;

            else if(parent==this)
            {
              return m_Groups.size();
            }
            else if(parent instanceof Group)
            {
              return((Group)parent).getProblemCount();
            }
            else if((((Node)parent)!=null)&&((!((Node)parent).isLeaf())||
                                             ((((Node)parent) instanceof GroupTooth)||
                                              (((Node)parent) instanceof GroupSurface))))
            {
              if(parent instanceof GroupTooth)
              {
                int surCount=getSurCount((Node)parent);

                if(surCount>1)
                  return surCount;
              }
              else
                return 0;
            }
            else
            {
              return getSelCount((Node)parent);
            }

            return 0;
          }

          /**
           * Returns the Root of this Model
           **/
          public
            Object
            getRoot()
          {
            return this;
          }

          /**
           * Checks whether the Symbol is a Leaf or not
           **/
          public
            boolean
            isLeaf(Object node)
          {
            // A node stays expandable when it covers more than one tooth or more than one area.
            // Otherwise the listed node types are leaves.
            if(node instanceof Group)
              return false;

            else
            {
              if(node instanceof GroupTooth)
              {
                if(getSurCount((Node)node)>1)
                  return false;
                else
                  return true;
              }
              else if(node instanceof Node)
              {
                if(getSelCount((Node)node)>1)
                  return false;
                else if(getSurCount((Node)node)>1)
                  return false;
              }

              return(node instanceof Problem)||
                    (node instanceof Diagnosis)||
                    (node instanceof Prognosis)||
                    (node instanceof Etiology)||
                    (node instanceof Consultation)||
                    (node instanceof ChiefConcern)||
                    (node instanceof MedicalAlert)||
                    (node instanceof GroupTooth)||
                    (node instanceof GroupSurface);
            }
          }
        };

    /**
    * TreeModel for the Options Tree
    **/
    this.m_OptionalizingTree=new BaseTreeModel("3.Options",new String[]
                                               {
                                               "Name",
                                               "Prognosis",
                                               "Cost Estimate",}){
          /**
           * Returns the Child at the specified Index of the Node
           **/
          public Object getChild(Object parent,int index)
          {
            // The root's children are the selected group's options. Options list getHighTreatment
            // rows, and treatments list getLowTreatment rows of their own option.
            if((parent==this)&&(m_SelectedGroup!=null))
              return m_SelectedGroup.getOption(index);
            else if(parent instanceof Option)
            {
              return((Option)parent).getHighTreatment(index);
            }
            else if(parent instanceof Treatment)
            {
              final Treatment ptxTemp=(Treatment)parent;
              return((Option)ptxTemp.m_Parent).getLowTreatment(index,ptxTemp);
            }
            else
              return null;
          }

          /**
           * Returns the Count of the specified Node
           **/
          public int getChildCount(
            Object parent)
          {
            if((parent==this)&&(m_SelectedGroup!=null))
            {
              return m_SelectedGroup.getOptionCount();
            }
            else if(parent instanceof Option)
              return((Option)parent).getHighTreatmentCount();

            else if(parent instanceof Treatment)
            {
              final Treatment ptxTemp=(Treatment)parent;
              // Treatment children are counted against the selected group, through
              // getTreatmentChildCount.
              return getTreatmentChildCount(m_SelectedGroup,ptxTemp);
            }
            else
              return 0;
          }

          /**
           * Returns the Root of this Model
           **/
          public Object getRoot()
          {
            return this;
          }

          /**
           * Checks whether the Symbol is a Leaf or not
           **/
          public boolean isLeaf(Object node)
          {
            // A treatment is a leaf when no group is selected or when it has no counted children.
            // Every non-treatment row is expandable.
            if(node instanceof Treatment)
            {
              if(m_SelectedGroup==null)
                return true;

              if(getTreatmentChildCount(m_SelectedGroup,(Treatment)node)>0)
                return false;
              else
                return true;
            }
            else
              return false;
          }
        };

    /**
    * TreeModel for the Options Tree
    **/
    this.m_OptionsTree=new BaseTreeModel("4.Options",new String[]
                                         {
                                         "Name",
                                         "Prognosis",
                                         "Cost Estimate",}){
          /**
           * Returns the Child at the specified Index of the Node
           **/
          public Object getChild(
            Object parent,final int localIndex)
          {
            // Root rows alternate: even index is a group, odd index the divider after it

            if((parent==this)&&
               (localIndex%2==0))
            {
              return m_Groups.get(localIndex/2);
            }
            else if((parent==this)&&
                    (localIndex%2==1))
            {
              // A new OptionDivider is built on every call. The row for index 5 is the divider of
              // m_Groups.get(2).
              return new OptionDivider(m_Groups.get(localIndex/2));
            }
            else if(parent instanceof Group)
              return((Group)parent).getOption(localIndex);

            else if(parent instanceof Option)
            {
              return((Option)parent).getHighTreatment(localIndex);
            }
            else if(parent instanceof Treatment)
            {
              final Treatment ptxTemp=(Treatment)parent;
              return((Option)ptxTemp.m_Parent).getLowTreatment(localIndex,ptxTemp);
            }
            else
              return null;
          }

          /**
           * Returns the Count of the specified Node
           **/
          public int getChildCount(
            Object parent)
          {
            // There are two root rows per group, so three groups give 6 rows.
            if(parent==this)
              return m_Groups.size()*2;

            if(parent instanceof OptionDivider)
              return 0;

            if(parent instanceof Group)
              return((Group)parent).getOptionCount();

            else if(parent instanceof Option)
              return((Option)parent).getHighTreatmentCount();

            else if(parent instanceof Treatment)
            {
              final Treatment ptxTemp=(Treatment)parent;

              // Unlike the optionalizing tree, a treatment's children here are counted in its own
              // option's group, not in the selected group.
              if(ptxTemp.m_Parent instanceof Option)
                return getTreatmentChildCount(((Option)ptxTemp.m_Parent).getGroup(),ptxTemp);
            }

            return 0;
          }

          /**
           * Returns the Root of this Model
           **/
          public Object getRoot()
          {
            return this;
          }

          /**
           * Checks whether the Symbol is a Leaf or not
           **/
          public boolean isLeaf(Object node)
          {
            if(node instanceof OptionDivider)
              return true;

            if(node instanceof Treatment)
            {
              final Treatment ptxTemp=(Treatment)node;

              if(ptxTemp.m_Parent instanceof Option)
              {
                if(getTreatmentChildCount(((Option)ptxTemp.m_Parent).getGroup(),(Treatment)node)>0)
                  return false;
                else
                  return true;
              }

              return true;

            }
            else
              return false;
          }
        };

    // The three plan models share one class and differ in title, columns and the final int
    // argument.
    this.m_PlanningTree=new PlanBaseTreeModel("4.Plans",this,new String[]
                                              {
                                              "Name",
                                              "Prognosis",
                                              "Cost Estimate",
                                              "Phase"},0);


    this.m_DetailSelectedPlanTree=new PlanBaseTreeModel("5.Detail",this,new String[]
                                                        {
                                                        "Name",
                                                        "Prognosis",
                                                        "Cost Estimate",
                                                        "Phase"},1);

    // Only the detail model allows sorting. Its sort cache is read by addDetailTreatment and
    // cleared by moveDetailTreatment.
    this.m_DetailSelectedPlanTree.setCanSort(true);

    this.m_SelectedPlanTree=new PlanBaseTreeModel("Current",this,new String[]
                                                  {
                                                  "Name",
                                                  "Prognosis",
                                                  "Cost Estimate",
                                                  "Phase",
                                                  "Completion Date",
                                                  "Completed"},2);

    this.m_SelectedPlanTree.setCanSort(false);


    // The sequence models are built last. They read getCurrentPlan and m_Visits, which are still
    // empty at this point.
    this.createSequenceLeftModel();

    this.createSequenceRightModel();
  }


  /**
   * Rebuilds the category table from m_Diagnoses on every call and stores the category names, in
   * first-seen order, in m_DiagnosesCategories. Example: diagnoses in X, in an unknown menu, and
   * in X again give [X, Non Classified], with X mapped to the first and third diagnoses.
   */
  private
  Hashtable<String,LinkedList<Diagnosis>>
  getDiagnosesCategories()
  {
    final LinkedList<String> categories=new LinkedList<String>();
    final LinkedList<Diagnosis> nonClassifiedList=new LinkedList<Diagnosis>();
    final Hashtable<String,LinkedList<Diagnosis>> diagnosesCategories=new Hashtable<String,LinkedList<Diagnosis>>();

    for(Iterator it=this.m_Diagnoses.iterator();it.hasNext();)
    {
        Diagnosis diagN=(Diagnosis)it.next();
        String catName=null;
        MenuPath nodePath=diagN.getNote().getMenuPath();
        nodePath.getMenuIDat(0);
        int catID=nodePath.getMenuIDat(1);
        DentalMenuItem catMenu=null;

        if(catID<0)
        {
          catMenu=this.m_Parent.m_DR.getClinicalContent().getMenu(catID);

          if(catMenu!=null)
          {
            catName=catMenu.getNodeText();

            if(!categories.contains(catName))
              categories.add(catName);

            LinkedList diagCatList=diagnosesCategories.get(catName);

            if(diagCatList==null)
              diagCatList=new LinkedList();

            diagCatList.add(diagN);
            diagnosesCategories.put(catName,diagCatList);
          }
        }

        if(catMenu==null)
          nonClassifiedList.add(diagN);
      }

      // m_NonClassified is appended last, and only when at least one diagnosis lacks a known
      // category.
      if(!nonClassifiedList.isEmpty())
      {
        categories.add(this.m_NonClassified);
        diagnosesCategories.put(this.m_NonClassified,nonClassifiedList);
      }

      this.m_DiagnosesCategories=categories;

      return diagnosesCategories;
  }
  /**
   * Builds the right sequence model. The root lists the visits, a visit lists its getHighTreatment
   * rows, and a treatment lists getLowTreatment rows of its own visit.
   */
  private
    void
    createSequenceRightModel()
  {
    // The arrays pair each column with a getter name, a setter name and a value class. Name has
    // only a setter, Phase only a getter, and Date both.
    this.m_SequenceRightTree=new BaseTreeModel("6.Right",new String[]
                                               {
                                               "Name",
                                               "Phase",
                                               "Date"},new String[]
                                               {
                                               null,
                                               "getPhase",
                                               "getCompletion"},new String[]
                                               {
                                               "setName",null,
                                               "setCompletion"},new Class[]
                                               {
                                               TreeTableModel.class,
                                               String.class,
                                               Date.class}){
          /**
           * Returns the Child at the specified Index of the Node
           **/
          public Object getChild(Object parent,int index)
          {
            if(parent==this)
            {
              return m_Visits.get(index);
            }
            else if(parent instanceof Visit)
            {
              Visit pvisit=(Visit)parent;

              return pvisit.getHighTreatment(index);
            }
            else if(parent instanceof Treatment)
            {
              final Treatment ptxTemp=(Treatment)parent;
              return((Visit)ptxTemp.m_Parent).getLowTreatment(index,ptxTemp);
            }
            else
              return null;
          }

          /**
           * Returns the Count of the specified Node
           **/
          public int getChildCount(
            Object parent)
          {
            if(parent==this)
            {

              return m_Visits.size();
            }
            else if(parent instanceof Visit)
            {

              final Visit pvisit=(Visit)parent;
              return pvisit.getHighTreatmentCount();
            }

            else if(parent instanceof Treatment)
            {
              // Counts treatments in the same visit whose TParent equals the parent row.
              final Treatment ptxTemp=(Treatment)parent;
              final Visit pvisit=(Visit)ptxTemp.m_Parent;
              int childCount=0;


              for(Iterator it=pvisit.m_Treatments.iterator();it.hasNext();)
              {
                Treatment atx=(Treatment)it.next();
                if(atx.m_TParent!=null)
                  if(atx.m_TParent.equals(ptxTemp))
                    childCount++;
              }

              return childCount;
            }
            else
              return 0;
          }

          /**
           * Returns the Root of this Model
           **/
          public Object getRoot()
          {
            return this;
          }

          /**
           * Checks whether the Symbol is a Leaf or not
           **/

          public boolean
            isLeaf(Object node)
          {
            // A treatment is a leaf unless some treatment in its visit names it as TParent. Visits
            // and the root are never leaves.
            if(node instanceof Treatment)
            {
              Treatment ptxTemp=(Treatment)node;
              Visit parentOpt=(Visit)ptxTemp.m_Parent;



              if(parentOpt.m_Treatments!=null)
                for(Iterator it=parentOpt.m_Treatments.iterator();it.hasNext();)
                {
                  Treatment atx=(Treatment)it.next();
                  if(ptxTemp.equals(atx.m_TParent))
                  {
                    return false;
                  }
                }

              return true;
            }
            else
              return false;
          }
        };
  }

  /**
   * The rebuild keeps the detail model, because the flag only affects the left sequence model's
   * isLeaf.
   */
  public
  void
  setShowDetail(boolean detail)
  {
    m_ShowDetail=detail;
    this.resetSelectedPlans(true);
  }

  /**
   * Flips the static layout flag for all instances, then rebuilds m_PListTree in the chosen
   * layout.
   */
  public void
    setShowByDiscipline(boolean toshow)
  {
    TreatmentPlanDataModel.m_ShowByDiscipline=toshow;
    this.resetPListTree();
  }

  /**
   * The root always has four phase rows: the titles of phases 1 to 3 from Node.intToPhaseTitle,
   * then "Phase n/a". Under each row are the current plan's treatments in that phase. A treatment
   * can also split into one generated child per selected tooth.
   */
  private
    void
    createSequenceLeftModel()
  {
    this.m_SequenceLeftTree=new BaseTreeModel("6.Left",new String[]
                                              {
                                              "Name",
                                              "Prognosis",
                                              "Cost Estimate"}){
          /**
           * Returns the Child at the specified Index of the Node
           **/
          public Object getChild(Object parent,int index)
          {

            // Root indices outside 0 to 3 fall through and return null.
            if(parent==this)
            {
              if(index==0)
                return Node.intToPhaseTitle(1,TreatmentPlanDataModel.m_IsShort,TreatmentPlanDataModel.m_PlanType);

              else if(index==1)
                return Node.intToPhaseTitle(2,TreatmentPlanDataModel.m_IsShort,TreatmentPlanDataModel.m_PlanType);

              else if(index==2)
                return Node.intToPhaseTitle(3,TreatmentPlanDataModel.m_IsShort,TreatmentPlanDataModel.m_PlanType);

              else if(index==3)
                return new String("Phase n/a");
            }

            if(parent instanceof String)
            {
              String phase=(String)parent;
              // The row title is mapped back to a number. "Phase n/a" gives 0, which also picks up
              // treatments with no phase.
              int phaseInt=getPhase(phase);

              final Plan currentPlan=getCurrentPlan();

              if(currentPlan==null)
                return null;

              LinkedList phaseTxs=getPhaseTreatments(currentPlan,phaseInt);

              return phaseTxs.get(index);
            }

            else if(parent instanceof Treatment)
            {
              final Treatment ptxTemp=(Treatment)parent;

              // Real children, found through getLowTreatment, take precedence over per-tooth
              // splitting.
              final Treatment child=getCurrentPlan().getLowTreatment(index,ptxTemp);

              if(child!=null)
                return child;

              // A childless treatment covering several teeth is split per tooth. The split is
              // skipped when its topmost Treatment ancestor's menu targets TOOTH_RANGE.
              if(getSelCount(ptxTemp)>1)
              {
                int txIndex=0;

                // position of the treatment in the plan, by identity
                for(Iterator it=getCurrentPlan().m_Treatments.iterator();it.hasNext()&&((Treatment)it.next()!=ptxTemp);)
                  txIndex++;

                final PlainSelection pSel=ptxTemp.getSelection();

                if(!pSel.isEmpty())
                {
                  int selTeethCount=0;

                  Treatment ptxTemp1=null;

                  // This loop climbs m_TParent links to the topmost Treatment ancestor. A
                  // treatment with no parent is its own top.
                  for(ptxTemp1=ptxTemp;ptxTemp1.m_TParent!=null;)
                  {
                    if(ptxTemp1.m_TParent instanceof Treatment)
                      ptxTemp1=ptxTemp1.m_TParent;
                    else
                      break;
                  }

                  boolean noSplit=false;
                  final DentalMenuItem pMenu=TreatmentPlanDataModel.this.m_Parent.m_ClinicalContent.getMenu(ptxTemp1.getMenuID());

                  if((pMenu!=null)&&
                     (pMenu.getTarget()==TargetType.TOOTH_RANGE))
                  {
                    System.out.println("TreatmentPlanDataModel:SequenceLeftModel:Range Parent:"+pMenu.toString()+":no split");
                    noSplit=true;
                  }

                  // Each selected tooth becomes one child row, as getSelCount counts them. The
                  // index-th tooth is returned with its areas in CROWN_MESIAL..PONTIC (PONTIC
                  // excluded).
                  if(!noSplit)
                    for(ToothSiteType tstype=ToothSiteType.FIRST;tstype!=ToothSiteType.END;
                        tstype=(ToothSiteType)tstype.next())
                    {
                      if(pSel.contains(tstype))
                      {
                        final PlainSelection newSel=new PlainSelection();
                        final AreaSet aSet=new AreaSet();

                        if(selTeethCount==index)
                        {
                          for(AreaType atype=AreaType.CROWN_MESIAL;atype!=AreaType.PONTIC;
                              atype=(AreaType)atype.next())
                          {
                            if(pSel.contains(tstype,atype))
                            {
                              // Each copied area is tagged with whether the panel model's tooth is
                              // primary.
                              newSel.add(TreatmentPlanPanel.m_DR.getModel().getTooth(tstype).isPrimary(),tstype,atype);
                              aSet.add(atype);
                            }
                          }

                          // The generated child is a new Treatment built on every call. It copies
                          // the parent's fields, and its TParent is the parent's TParent, not the
                          // parent itself.
                          final Treatment newTx=new Treatment(ptxTemp.getName(),newSel,ptxTemp.getMenuID(),ptxTemp.getFatherID());
                          newTx.m_TParent=ptxTemp.m_TParent;
                          newTx.m_OrigName=ptxTemp.m_OrigName;
                          newTx.setPhase(ptxTemp.getPhase());
                          newTx.m_InputDoubleValue=ptxTemp.m_InputDoubleValue;
                          newTx.m_InputStringValue=ptxTemp.m_InputStringValue;
                          newTx.m_InputType=ptxTemp.m_InputType;
                          newTx.m_MaterialID=ptxTemp.m_MaterialID;
                          newTx.m_MaterialLot=ptxTemp.m_MaterialLot;
                          newTx.m_CreatedDate=ptxTemp.m_CreatedDate;
                          newTx.m_CreatedTime=ptxTemp.m_CreatedTime;
                          newTx.m_CreatedBy=ptxTemp.m_CreatedBy;
                          // Example: the treatment at plan position 2 and tooth index 1 get ID
                          // -(3)*100000-1 = -300001. IDs differ for each (position, tooth) pair
                          // while the index stays below 100000.
                          newTx.setID(-(txIndex+1)*100000-index);
                          return newTx;
                        }

                        selTeethCount++;
                      }
                    }
                }
              }
            }

            return null;
          }

          /**
           * Returns the Count of the specified Node
           **/
          public
            int
            getChildCount(Object parent)
          {
            // The root always reports four phase rows, matching getChild.
            if(parent==this)
            {
              return 4;
            }
            else if(parent==null)
              return 0;

            else if(parent instanceof String)
            {
              String phase=(String)parent;
              int phaseInt=getPhase(phase);

              final Plan currentPlan=getCurrentPlan();

              if(currentPlan==null)
                return 0;

              LinkedList phaseTxs=getPhaseTreatments(currentPlan,phaseInt);

              return phaseTxs.size();
            }

            else if(parent instanceof Treatment)
            {
              // The current plan must exist here. Children are counted as treatments whose TParent
              // equals this row.
              final Treatment ptxTemp=(Treatment)parent;
              final Plan currentPlan=getCurrentPlan();
              int childCount=0;


              for(Iterator it=currentPlan.m_Treatments.iterator();it.hasNext();)
              {
                Treatment atx=(Treatment)it.next();
                if(atx.m_TParent!=null)
                  if(atx.m_TParent.equals(ptxTemp))
                    childCount++;
              }


              // With no real children, the count becomes the number of selected teeth when that is
              // above 1 and no TOOTH_RANGE ancestor blocks the split. This matches getChild.
              if(childCount==0)
              {
                int pSelCount=getSelCount(ptxTemp);

                if(pSelCount>1)
                {
                  Treatment ptxTemp1=null;

                  for(ptxTemp1=ptxTemp;ptxTemp1.m_TParent!=null;)
                  {
                    if(ptxTemp1.m_TParent instanceof Treatment)
                      ptxTemp1=ptxTemp1.m_TParent;
                    else
                      break;
                  }

                  boolean noSplit=false;
                  final DentalMenuItem pMenu=TreatmentPlanDataModel.this.m_Parent.m_ClinicalContent.getMenu(ptxTemp1.getMenuID());

                  if((pMenu!=null)&&
                     (pMenu.getTarget()==TargetType.TOOTH_RANGE))
                  {
                    System.out.println("TreatmentPlanDataModel:SequenceLeftModel:Range Parent:"+pMenu.toString()+":no split");
                    noSplit=true;
                  }

                  if(!noSplit)
                    return pSelCount;
                }
              }

              return childCount;
            }

            else
              return 0;
          }

          /**
           * Returns the Root of this Model
           **/
          public Object getRoot()
          {
            return this;
          }

          /**
           * Checks whether the Symbol is a Leaf or not
           **/
          public boolean isLeaf(Object node)
          {
            if(node instanceof Treatment)
            {
              Plan currentPlan=getCurrentPlan();

              if(currentPlan!=null)
              {
                Treatment ptxTemp=(Treatment)node;

                if(currentPlan.m_Treatments!=null)
                {
                  boolean hasChild=false;

                  for(Iterator it=currentPlan.m_Treatments.iterator();it.hasNext();)
                  {
                    Treatment atx=(Treatment)it.next();

                    // When m_ShowDetail is false, a child counts only if it, or the parent it
                    // points to through m_TParent, is schedulable.
                    if(ptxTemp.equals(atx.m_TParent))
                    {
                      if(m_ShowDetail)
                      {
                        hasChild=true;
                        break;
                      }
                      else
                      {

                        if(atx.m_Schedulable)
                        {
                          hasChild=true;
                          break;
                        }
                        else
                         if(atx.m_TParent!=null)
                         {
                           if(atx.m_TParent.m_Schedulable)
                           {
                             hasChild=true;
                             break;
                           }
                         }

                      }
                    }
                  }

                  // Multi-tooth treatments without counted children are checked for the range
                  // menu. Here the climb starts at the direct parent, and a treatment without a
                  // parent skips the menu check.
                  if((!hasChild)&&(getSelCount(ptxTemp)>1))
                  {
                    Treatment ptxTemp1=ptxTemp.m_TParent;

                    if(ptxTemp1!=null)
                    {
                      while(true)
                      {
                        if(ptxTemp1.m_TParent!=null)
                          if(ptxTemp1.m_TParent instanceof Treatment)
                            ptxTemp1=ptxTemp1.m_TParent;
                          else
                            break;
                        else
                          break;
                      }

                      final DentalMenuItem pMenu=TreatmentPlanDataModel.this.m_Parent.m_ClinicalContent.getMenu(ptxTemp1.getMenuID());

                      if((pMenu!=null)&&(pMenu.getTarget()==TargetType.TOOTH_RANGE))
                      {
                        System.out.println("TreatmentPlanDataModel:SequenceLeftModel:Range Parent:"+pMenu.toString()+":no split");
                        hasChild=true;
                      }
                    }

                    // A multi-tooth treatment with no range ancestor is expandable so its
                    // per-tooth rows appear.
                    if(!hasChild)
                    {

                      return false;
                    }

                    else
                      return true;
                  }

                  return !hasChild;
                }
              }

              // Without a current plan every treatment is a leaf. Phase rows and the root are
              // never leaves.
              return true;
            }
            else
              return false;
          }
        };
  }

  /**
   * Counts the selected teeth in ToothSiteType order. Returns 0 for a null or empty selection.
   */
  public
  static
  int
  getSelCount(Treatment ptx)
  {
    final PlainSelection pSel=ptx.getSelection();

    if((pSel!=null)&&(!pSel.isEmpty()))
    {
      int selTeethCount=0;

      for(ToothSiteType tstype=ToothSiteType.FIRST;tstype!=ToothSiteType.END;
          tstype=(ToothSiteType)tstype.next())
      {
        if(pSel.contains(tstype))
        {
           selTeethCount++;
        }
      }

      return selTeethCount;
    }
    else
      return 0;
  }

  /**
   * Maps a phase title to its number. "Phase I" or any title starting with "Phase I " gives 1.
   * "Phase II" or a "Phase II " prefix gives 2. A "Phase III" or "Retention" prefix gives 3.
   * Everything else gives 0. "Phase III x" is not taken as 1 because its eighth character is 'I',
   * not a space. A null name throws.
   */
  public
  static
  int
  getPhase(String phaseName)
  {
   if((!phaseName.startsWith("Phase I "))&&(!phaseName.equals("Phase I")))
   {
     if((phaseName.startsWith("Phase II "))||(phaseName.equals("Phase II")))
       return 2;

     else
     if((phaseName.startsWith("Phase III"))||(phaseName.startsWith("Retention")))
       return 3;

     else
       return 0;

   }
   else
     return 1;
  }

  /**
   * Keeps treatments whose phase string equals Node.intToPhase for the requested number under the
   * current plan type. Treatments with a null phase count as phase 0, and numbers outside 0 to 3
   * give an empty list.
   */
  public
  static
  LinkedList<Treatment>
  getPhaseTreatments(Plan plan,int phase)
  {
    LinkedList phaseTxs=new LinkedList();

    for(Iterator it=plan.m_Treatments.iterator();it.hasNext();)
    {
      Treatment currentTx=(Treatment)it.next();

      if(currentTx.getPhase()!=null)
      {
       if((phase==0)&&
          (currentTx.getPhase().equals(Node.intToPhase(0,m_PlanType))))
        phaseTxs.add(currentTx);

       if((phase==1)&&
          (currentTx.getPhase().equals(Node.intToPhase(1,m_PlanType))))
         phaseTxs.add(currentTx);

       if((phase==2)&&
          (currentTx.getPhase().equals(Node.intToPhase(2,m_PlanType))))
         phaseTxs.add(currentTx);

       if((phase==3)&&
          (currentTx.getPhase().equals(Node.intToPhase(3,m_PlanType))))
         phaseTxs.add(currentTx);
      }
      else
      {
        if(phase==0)
          phaseTxs.add(currentTx);
      }
    }

    return phaseTxs;
  }
  /************************************************************************
   * Useful Methods
   ************************************************************************/

  static
    int
    getTreatmentChildCount(Group group,Treatment parentTx)
  {
    if((group==null)||
       (parentTx==null)||
       (parentTx.m_Parent==null))
      return 0;

    int childCount=0;

    if(group.getOptionCount()>0)
    {

      for(int j=0;j<group.getOptionCount();j++)
       if((group.getOption(j)!=null)&&
          (group.getOption(j).m_ID==parentTx.m_Parent.m_ID))
       {
         for(int k=0;k<group.getOption(j).getTreatmentCount();k++)
          if(parentTx==group.getOption(j).getTreatment(k))
          {
            // Example: a parent with menu ID 40 and two treatments having father ID 40 and this
            // parent as TParent gives 2. A treatment with father ID 40 but a different TParent is
            // not counted.
            int k_MenuID=group.getOption(j).getTreatment(k).m_MenuID;

            for(int l=0;l<group.getOption(j).getTreatmentCount();l++)
            {
              if((group.getOption(j).getTreatment(l).m_FatherID==k_MenuID)&&
                 (group.getOption(j).getTreatment(l).m_TParent==group.getOption(j).getTreatment(k)))
                childCount++;
            }

          return childCount;
          }
       }
    }

    return childCount;
  }
  /************************************************************************
   * Access Methods
   ************************************************************************/

  /**
   * Returns the PListView TreeModel
   ***/
  public TreeModel getPListView()
  {
    // Each accessor returns the model currently in its field. resetSelectedPlans, removePlan and
    // resetPListTree assign new model objects, so a reference taken earlier keeps the replaced
    // model.
    return this.m_PListTree;
  }

  /**
   * Returns the ProblemsView TreeModel
   ***/
  public TreeModel getProblemsView()
  {
    return this.m_ProblemsTree;
  }

  /**
   * Returns the GroupingView TreeModel
   ***/
  public TreeModel getGroupingView()
  {
    return this.m_GroupingTree;
  }

  /**
   * Returns the GroupsView TreeModel
   ***/
  public TreeModel getGroupsView()
  {
    return this.m_GroupsView;
  }

  /**
   * Returns the OptionsTree TreeModel
   ***/
  public TreeModel getOptionsTree()
  {
    return this.m_OptionsTree;
  }

  /**
   * Returns the OptionalizingView TreeModel
   ***/
  public TreeModel getOptionalizingView()
  {
    return this.m_OptionalizingTree;
  }

  /**
   * Returns the PlanningView TreeModel
   ***/
  public TreeModel getPlanningTree()
  {
    return this.m_PlanningTree;
  }

  /**
   * Returns the DetailSelectedPlanView TreeModel
   ***/
  public TreeModel getDetailSelectedPlanTree()
  {
    return this.m_DetailSelectedPlanTree;
  }

  /**
   * Returns the SelectedPlanView TreeModel
   ***/
  public TreeModel getSelectedPlanTree()
  {
    return this.m_SelectedPlanTree;
  }

  /**
   * Returns the SequenceLeftTree TreeModel
   ***/
  public TreeModel getSequenceLeftTree()
  {
    return this.m_SequenceLeftTree;
  }

  /**
   * Returns the SequenceRightTree TreeModel
   ***/
  public TreeModel getSequenceRightTree()
  {
    return this.m_SequenceRightTree;
  }
}
