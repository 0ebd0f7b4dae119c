/*
 * Implements drag-and-drop rules for the treatment-plan panel's trees, where one handler instance
 * serves every tree and tells them apart by comparing the target against the trees held by the
 * panel. canPerformAction runs while dragging: it picks an accept or reject rule from the target
 * tree and the dragged and hovered node types, and on acceptance it also sets that tree's
 * selection to the node that should receive the drop. executeDrop then performs the change through
 * the panel's data model. Several of its branches ignore the passed parent and read the selection
 * set during the drag, so the two methods depend on running in that order.
 */
package sytavio.txplan;

import java.awt.Point;

import javax.swing.tree.TreePath;

import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;

public class TreatmentPlanTransferHandler extends AbstractTreeTransferHandler
{
  /**
   * Panel that owns every tree, table and the data model; branches are chosen by reference
   * equality against its tree fields, and nothing is accepted while its view mode flag is set.
   */
  TreatmentPlanPanel m_TPP;
	
  /**
   * Both constructors pass the action and flavor through and store the panel; one takes the
   * renderer tree and the other the tree table.
   */
  public TreatmentPlanTransferHandler(TreatmentPlanPanel tpp,
                                      TreeTableCellRenderer tree,
                                      int action, String flavor)
  {
    super(tree, action, true, flavor);
    m_TPP = tpp;
  }
	
  public TreatmentPlanTransferHandler(TreatmentPlanPanel tpp,
                                      JTreeTable tree,
                                      int action, String flavor)
  {
    super(tree, action, true, flavor);
    m_TPP = tpp;
  }
  
	/* Defines whether the node dragged to the 
     current location is acceptable  */            
  public boolean canPerformAction(TreeTableCellRenderer target, 
                                  Object draggedNode, int action, 
                                  Point location)
  {
    // Read-only view mode rejects every drop before any selection is touched.
    if(m_TPP.m_ViewMode) return false;
    
    TreePath pathTarget = target.getPathForLocation(location.x, 
                                                    location.y);
    if(draggedNode instanceof Node)
      {
        // In the grouping tree any leaf node is accepted, and the receiving group is highlighted:
        // the hovered node itself when it is a Group, otherwise its parent path.
        if(target==m_TPP.m_GroupingTree && 
           ((Node)draggedNode).isLeaf() && pathTarget!=null)
          {
            if(pathTarget.getLastPathComponent() instanceof Group)
              {
                if(m_TPP.m_GroupingTree.getSelectionPath()!=pathTarget)
                  m_TPP.m_GroupingTree.setSelectionPath(pathTarget);
              }
            else
              {
                TreePath p1 = pathTarget.getParentPath();
                if(m_TPP.m_GroupingTree.getSelectionPath()!=p1)
                  m_TPP.m_GroupingTree.setSelectionPath(p1);
              }
            return true;
          }
        
        // Treatment onto treatment in the planning, optionalizing or options tree means a reorder,
        // allowed only between distinct siblings that share both m_TParent and m_Parent; a
        // mismatch rejects outright rather than falling through to the planning-tree rule below.
        if((target==m_TPP.m_PlanningTree || 
            target == m_TPP.m_OptionalizingTree || 
            target == m_TPP.m_OptionsTree) && 
           draggedNode instanceof Treatment && pathTarget!=null && 
           pathTarget.getLastPathComponent() instanceof Treatment)
          {
            Treatment t1 = (Treatment)draggedNode;
            Treatment t2 = (Treatment)pathTarget.getLastPathComponent();
            if(t1.m_TParent==t2.m_TParent && t1.m_Parent==t2.m_Parent && t1!=t2)
              {
                if(target.getSelectionPath()!=pathTarget)
                  target.setSelectionPath(pathTarget);
                return true;
              }
            return false;
          }

        // Any other node over the planning tree is accepted, and the nearest enclosing Plan is
        // selected so executeDrop can find it even when the drop lands on a deeper row.
        if(target==m_TPP.m_PlanningTree && 
           draggedNode instanceof Node && pathTarget!=null)
          {
            if(pathTarget.getLastPathComponent() instanceof Plan)
              {
                if(m_TPP.m_PlanningTree.getSelectionPath()!=pathTarget)
                  m_TPP.m_PlanningTree.setSelectionPath(pathTarget);
              }
            else
              {
                TreePath pp = pathTarget.getParentPath();
                // Walks up ancestors until a Plan is found; if none exists the selection is left
                // unchanged but the drop is still accepted.
                while(pp!=null && !(pp.getLastPathComponent() instanceof Plan))
                  pp = pp.getParentPath();
                if(pp!=null && m_TPP.m_PlanningTree.getSelectionPath()!=pp)
                  m_TPP.m_PlanningTree.setSelectionPath(pp);
              }
            return true;
          }
        
        if(target==m_TPP.m_DetailSelectedPlanTree && 
           draggedNode instanceof Treatment && pathTarget!=null && 
           pathTarget.getLastPathComponent() instanceof Treatment)
          {
            Treatment t1 = (Treatment)draggedNode;
            Treatment t2 = (Treatment)pathTarget.getLastPathComponent();
            boolean b = true;
            // Moves across different parents are refused only when both treatments have Treatment
            // parents and those parents differ, so treatments whose parents are not Treatments can
            // be swapped freely.
            if(t1.m_TParent instanceof Treatment && 
               t2.m_TParent instanceof Treatment && t1.m_TParent!=t2.m_TParent) 
              b = false;
            if(b && t1!=t2)
              {
                if(m_TPP.m_DetailSelectedPlanTree.getSelectionPath()!=pathTarget)
                  m_TPP.m_DetailSelectedPlanTree.setSelectionPath(pathTarget);
                return true;
              }
            return false;
          }

        if(target==m_TPP.m_SequenceRightTree && 
           draggedNode instanceof Treatment && pathTarget!=null && 
           pathTarget.getLastPathComponent() instanceof Visit)
          {
            Treatment t1 = (Treatment)draggedNode;
            // A treatment cannot be scheduled into a visit if it or its parent treatment is
            // approved.
            if(t1.m_Approved) return false;
            if(t1.m_TParent!=null  && t1.m_TParent.m_Approved)  return false;
            Visit v = (Visit)pathTarget.getLastPathComponent();
            if(m_TPP.m_SequenceRightTree.getSelectionPath()!=pathTarget)
              m_TPP.m_SequenceRightTree.setSelectionPath(pathTarget);
            return true;
          }

        // Dragging one visit onto another is always accepted here, including onto itself;
        // executeDrop rejects the self case.
        if(target==m_TPP.m_SequenceRightTree && 
           draggedNode instanceof Visit && pathTarget!=null && 
           pathTarget.getLastPathComponent() instanceof Visit)
          {
            Visit t1 = (Visit)draggedNode;
            Visit t2 = (Visit)pathTarget.getLastPathComponent();
            if(m_TPP.m_SequenceRightTree.getSelectionPath()!=pathTarget)
              m_TPP.m_SequenceRightTree.setSelectionPath(pathTarget);
            return true;
          }

        if(target==m_TPP.m_SequenceLeftTree && 
           draggedNode instanceof Treatment && pathTarget!=null && 
           pathTarget.getLastPathComponent() instanceof String)
          {
            Treatment t1 = (Treatment)draggedNode;
            // Only top-level (no m_TParent), unapproved treatments may be dropped on a phase
            // label, which is a plain String node in the left sequence tree.
            if(t1.m_TParent != null) return false;
            if(t1.m_Approved) return false;
            
            String v = (String)pathTarget.getLastPathComponent();
            if(m_TPP.m_SequenceLeftTree.getSelectionPath()!=pathTarget)
              m_TPP.m_SequenceLeftTree.setSelectionPath(pathTarget);
            return true;
          }
        
      }
     
    if((target==m_TPP.m_SourceTree || target == m_TPP.m_PSourceTree) && 
       (draggedNode instanceof Problem || 
        draggedNode instanceof NonProblem || 
        draggedNode instanceof TreatedProblem) && pathTarget!=null)
      {
        // Because && binds tighter than ||, this reads as Problem onto NonProblem or NonProblem
        // onto Problem; the parent of the hovered node is selected so the drop targets that whole
        // category.
        if(pathTarget.getLastPathComponent() instanceof NonProblem && 
           draggedNode instanceof Problem || 
           pathTarget.getLastPathComponent() instanceof Problem && 
           draggedNode instanceof NonProblem)
          {
            TreePath pp = pathTarget.getParentPath();
            if(target==m_TPP.m_PSourceTree && m_TPP.m_PSourceTree.getSelectionPath()!=pp)
              m_TPP.m_PSourceTree.setSelectionPath(pp);
            if(target==m_TPP.m_SourceTree && m_TPP.m_SourceTree.getSelectionPath()!=pp)
              m_TPP.m_SourceTree.setSelectionPath(pp);
            return true;
          }
        else
          {
            // Otherwise the hovered node's text must equal the third category name, and only
            // NonProblem or TreatedProblem may be dropped there.
            String t =pathTarget.getLastPathComponent().toString();
            if(t.equals(m_TPP.m_DataModel.getCategories()[2]) && 
               (draggedNode instanceof NonProblem || 
                draggedNode instanceof TreatedProblem))
              {
                if(target==m_TPP.m_PSourceTree && m_TPP.m_PSourceTree.getSelectionPath()!=pathTarget)
                  m_TPP.m_PSourceTree.setSelectionPath(pathTarget);
                if(target==m_TPP.m_SourceTree && m_TPP.m_SourceTree.getSelectionPath()!=pathTarget)
                  m_TPP.m_SourceTree.setSelectionPath(pathTarget);
                return true;
              }
            return false;
          }
      }
    
    // An Option dropped directly on a Plan row is accepted without changing the selection.
    if(target==m_TPP.m_PlanningTree && 
       draggedNode instanceof Option && pathTarget!=null && 
       pathTarget.getLastPathComponent() instanceof Plan) return true;
    
    return false;
    
  }
  
 
  public boolean executeDrop(TreeTableCellRenderer tree, 
                             Object draggedNode, 
                             Object newParent, 
                             int action)
  {
    // NonProblem nodes are never added to groups, even though the drag check accepts any leaf.
    if(tree==m_TPP.m_GroupingTree && (draggedNode instanceof NonProblem))
      {
        return false;
      }
    if(tree==m_TPP.m_GroupingTree && ((Node)draggedNode).isLeaf() && newParent instanceof Group)
      {
        // Each supported leaf type goes to its own addToGroup overload; a null result, or a type
        // not listed, rejects the drop.
        Node newx = null;
        if(draggedNode instanceof Problem) 
          {
            newx = m_TPP.m_DataModel.addToGroup((Group)newParent,(Problem)draggedNode);
            // Problem and Diagnosis additions also repaint the source tree so its rows redraw
            // after the model change.
            m_TPP.m_SourceTree.repaint();
          }
        if(draggedNode instanceof Diagnosis) 
          {
            newx = m_TPP.m_DataModel.addToGroup((Group)newParent,(Diagnosis)draggedNode);
            m_TPP.m_SourceTree.repaint();
          }
        if(draggedNode instanceof ChiefConcern) 
          newx = m_TPP.m_DataModel.addToGroup((Group)newParent,(ChiefConcern)draggedNode);
        if(draggedNode instanceof MedicalAlert) 
          newx = m_TPP.m_DataModel.addToGroup((Group)newParent,(MedicalAlert)draggedNode);
        if(draggedNode instanceof Consultation) 
          newx = m_TPP.m_DataModel.addToGroup((Group)newParent,(Consultation)draggedNode);
        
        if(newx!=null)
          {
            // The model's getPathTo builds the root-to-node path of the newly created node, which
            // is then revealed and expanded.
            TreePath pp = new TreePath(((BaseTreeModel)tree.getModel()).getPathTo(newx));
            tree.scrollPathToVisible(pp);
            tree.expandPath(pp);
            return true;
          }
        return false;
      }
    else if(tree==m_TPP.m_PlanningTree && draggedNode instanceof Option)
      {
        // A drop on a non-Plan row falls back to the Plan selected by canPerformAction; if that is
        // not a Plan either, nothing is added.
        if(!(newParent instanceof Plan))
          {
            TreePath pp = m_TPP.m_PlanningTree.getSelectionPath();
            if(pp!=null) newParent = pp.getLastPathComponent();
            if(!(newParent instanceof Plan)) 
              {
                System.out.println("TreatmentPlanTransferHandler:executeDrop:couldn't find parent Plan");
                return false;
              }
          }
        
        // The table's selected row index is captured before the model changes and re-applied
        // afterwards, keeping the same row index selected.
        int row = m_TPP.m_PlanningTreeTable.getSelectedRow();
        System.out.println("restoring old selection:"+row);
        Option newx = m_TPP.m_DataModel.addToPlan((Plan)newParent,(Option)draggedNode);
        if(newx!=null)
          {
            TreePath pp = new TreePath(((BaseTreeModel)tree.getModel()).getPathTo(newx));
            tree.expandPath(pp);
            tree.scrollPathToVisible(pp);
            if(row>=0) m_TPP.m_PlanningTreeTable.setRowSelectionInterval(row,row);
            tree.repaint();
            return true;
          }
        return false;
      }
    else if(tree==m_TPP.m_PlanningTree && draggedNode instanceof Node && 
            !(draggedNode instanceof Treatment && newParent instanceof Treatment))
      {
        if(!(newParent instanceof Plan))
          {
            TreePath pp = m_TPP.m_PlanningTree.getSelectionPath();
            if(pp!=null) newParent = pp.getLastPathComponent();
            if(!(newParent instanceof Plan)) 
              {
                System.out.println("TreatmentPlanTransferHandler:executeDrop:couldn't find parent Plan");
                return false;
              }
          }
        
        int row = m_TPP.m_ShortPlanningTreeTable.getSelectedRow();
        System.out.println("restoring old selection:"+row);
        // The dragged node is added to the group of the plan's first option, so this relies on the
        // plan having an option at index 0.
        Group g = ((Plan)newParent).getOption(0).getGroup();
        
        Node newx = m_TPP.m_DataModel.addToGroup(g,(Node)draggedNode);
        if(newx!=null)
          {
            TreePath pp = new TreePath(((BaseTreeModel)tree.getModel()).getPathTo(newx));
            tree.expandPath(pp);
            tree.scrollPathToVisible(pp);
            if(row>=0) m_TPP.m_ShortPlanningTreeTable.setRowSelectionInterval(row,row);
            tree.repaint();
            return true;
          }
        return false;
      }
    else if((tree==m_TPP.m_PlanningTree || 
             tree == m_TPP.m_OptionalizingTree || 
             tree == m_TPP.m_OptionsTree) && 
            draggedNode instanceof Treatment && 
            newParent!=null && newParent instanceof Treatment)
      {
        Treatment t1 = (Treatment)draggedNode;
        Treatment t2 = (Treatment)newParent;
        // Same sibling rule as in canPerformAction, checked again because the drop target may
        // differ from the last hovered row.
        if(t1.m_TParent==t2.m_TParent && 
           t1.m_Parent==t2.m_Parent && t1!=t2)
          {
            m_TPP.m_DataModel.moveTreatment(t1,t2);
            return true;
          }
        return false;
      } 
    else if(tree==m_TPP.m_DetailSelectedPlanTree && 
            draggedNode instanceof Treatment && 
            newParent!=null && newParent instanceof Treatment)
      {
        Treatment t1 = (Treatment)draggedNode;
        Treatment t2 = (Treatment)newParent;
        boolean b = true;
        // Mirrors the detail-tree check in canPerformAction before delegating the move to the data
        // model.
        if(t1.m_TParent instanceof Treatment && 
           t2.m_TParent instanceof Treatment && 
           t1.m_TParent!=t2.m_TParent) b =false;
        if(b && t1!=t2)
          {
            System.out.println("executeDrop:t1:"+t1.getName()+":t2:"+t2.getName());
            m_TPP.m_DataModel.moveDetailTreatment(t1,t2);
            return true;
          }
        return false;
      } 
    else if(tree==m_TPP.m_SequenceRightTree && 
            draggedNode instanceof Treatment && 
            newParent!=null)
      {
        // The Visit selected during the drag replaces the passed parent; if the selected node is
        // not a Visit, control drops to the final false.
        TreePath pp = m_TPP.m_SequenceRightTree.getSelectionPath();
        if(pp!=null) newParent = pp.getLastPathComponent();
        if(newParent instanceof Visit)
          {
            Treatment t1 = (Treatment)draggedNode;
            Visit v = (Visit)newParent;
            Visit tt = null;
            // Scans every visit for the treatment; if any visit already contains it, an info
            // message names that visit and nothing is added, yet true is still returned.
            for(Visit v0:m_TPP.m_DataModel.m_Visits)
              if(v0.getTreatments().contains(t1))
                {
                  tt=v0;
                  break;
                }
            if(tt!=null)
              {
                m_TPP.m_DataModel.showInfo("This Treatment is already included in " + 
                                          tt+".","Error Adding Treatment");
              }
            else
              {
                // Selected table row is preserved across addToVisit in the same way as for the
                // planning tables.
                int r = m_TPP.m_SequenceRightTreeTable.getSelectedRow();
                m_TPP.m_DataModel.addToVisit(v,t1,true);
                if(r>=0) m_TPP.m_SequenceRightTreeTable.setRowSelectionInterval(r,r);
              }
            return true;
          }
      }
    else if(tree==m_TPP.m_SequenceRightTree && 
            draggedNode instanceof Visit && 
            newParent!=null)
      {
        TreePath pp = m_TPP.m_SequenceRightTree.getSelectionPath();
        if(pp!=null) newParent = pp.getLastPathComponent();
        if(newParent instanceof Visit)
          {
            Visit v1 = (Visit)draggedNode;
            Visit v2 = (Visit)newParent;
            // Dropping a visit onto itself is rejected.
            if(v1==v2) return false;

            // x: old index of the dragged visit, y: index of the drop target after removal
            int x=0;
            int y=0;
            for(Visit v0:m_TPP.m_DataModel.m_Visits) 
              {
                if(v0==v1) break;
                else x++;
              }
            m_TPP.m_DataModel.m_Visits.remove(v1);
            for(Visit v0:m_TPP.m_DataModel.m_Visits) 
              {
                if(v0==v2) break;
                else y++;
              }
            // If the target had the dragged visit's old index, it sat directly after it, so y is
            // bumped to insert after the target and the two swap. Example: [A,B,C,D], drag B onto
            // C: x=1, after removal [A,C,D] gives y=1, bumped to 2, yielding [A,C,B,D]; drag B
            // onto D gives y=2 and [A,C,B,D] too.
            if(y==x) y++;
            // Clamps y when the bump runs past the end of the shortened list, so add never goes
            // out of range.
            if(y>m_TPP.m_DataModel.m_Visits.size()) 
              y = m_TPP.m_DataModel.m_Visits.size();
            m_TPP.m_DataModel.m_Visits.add(y,v1);
            // m_Visits is edited directly, so the model is told to refresh its visits afterwards.
            m_TPP.m_DataModel.refreshVisits();
            return true;
          }
      }
    else if(tree==m_TPP.m_SequenceLeftTree && 
            draggedNode instanceof Treatment && 
            newParent!=null)
      {
        TreePath pp = m_TPP.m_SequenceLeftTree.getSelectionPath();
        if(pp!=null) newParent = pp.getLastPathComponent();
        if(newParent instanceof String)
          {
            Treatment t1 = (Treatment)draggedNode;
            String s = (String)newParent;
            // The phase label is mapped to its index by the model, then converted with the plan
            // type into the phase value stored on the treatment.
            int i = m_TPP.m_DataModel.getPhase(s);
            t1.setPhase(Node.intToPhase(i,m_TPP.m_DataModel.m_PlanType));
            return true;
          }
      }
    else if(tree==m_TPP.m_PSourceTree)
      {
        // The target category is read from the selection that canPerformAction set; a NonProblem
        // dropped on the third category is converted with setAsProblem.
        String t =
        m_TPP.m_PSourceTree.getSelectionPath().getLastPathComponent().toString();
        if(t.equals(m_TPP.m_DataModel.getCategories()[2]) && 
           draggedNode instanceof NonProblem)
          {
            m_TPP.setAsProblem((NonProblem)draggedNode);
          }
      }
    // This is a separate if, not part of the else chain, so it is reached by any drop that has not
    // returned yet; on the source tree both NonProblem and TreatedProblem dropped on the third
    // category are converted.
    if(tree==m_TPP.m_SourceTree)
      {
        String t =m_TPP.m_SourceTree.getSelectionPath().getLastPathComponent().toString();
        if(t.equals(m_TPP.m_DataModel.getCategories()[2]) && 
           draggedNode instanceof NonProblem)
          {
            m_TPP.setAsProblem((NonProblem)draggedNode);
          }

        t =m_TPP.m_SourceTree.getSelectionPath().getLastPathComponent().toString();
        if(t.equals(m_TPP.m_DataModel.getCategories()[2]) && 
           draggedNode instanceof TreatedProblem)
          {
            m_TPP.setAsProblem((TreatedProblem)draggedNode);
          }
      }
    // Reached by every branch that did not return earlier, including after setAsProblem
    // conversions and sequence drops whose selected node had the wrong type.
    return false;
  }
  
}
