package sytavio.txplan;
import java.util.LinkedList;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.FeeGuide;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxTimeTools;

@SuppressWarnings("serial")
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener,DentalNoteListener,AlertConditionListener{
	public static DentalRecord m_DR							= null;
	
	public RootDesc m_ClinicalContent					    = null;
	public static TreatmentPlanDataModel m_DataModel		= null;
	private int m_CurTab									= -2;
	private boolean m_OpeningMenu							= false;
	
	//set in case we want to add an option to a specific plan without having to navigate through the menu
	//as long as this is != null the what/where has to be the one selected
	//this must be notified after all different trees are updated
	public Treatment m_WhatWhereTreatment					= null;
	
	//Detailview Vars
	Treatment m_DetailingParent 							= null;
	
	
	//////////////////////////////UPDATE UI///////////////////////////////

	public Treatment updateTreatmentOption(ProgressMenuView m_PMV,int pMenuID,int pID,PlainSelection pSelection,boolean pWhatWhere) {
		// Does nothing while a menu is being opened or in stand-alone mode; callers get null in
		// those cases.
		if(m_OpeningMenu||m_DR.inStandAloneMode())return null;
		DentalMenuItem currentItem = m_ClinicalContent.getMenu(pID);
		
		//if we already selected a what/where
		//use that again... so I do not have to navigate through the menu again...
		if(pWhatWhere&&(m_WhatWhereTreatment != null)){
			m_WhatWhereTreatment.setSelection(pSelection);
			MenuViewItem mvi = null;
			if(m_PMV != null){
				if(m_PMV.getItemUnderMouse() != null)mvi = m_PMV.getItemUnderMouse();
				else if(m_PMV.getTreeTopItem() != null)mvi = m_PMV.getTreeTopItem();
			}
			if(mvi != null){
				m_WhatWhereTreatment.m_InputDoubleValue = mvi.getInputValue();
				m_WhatWhereTreatment.m_InputType = mvi.getInputType();
				m_WhatWhereTreatment.m_InputStringValue = mvi.getInputText();
				m_WhatWhereTreatment.m_MaterialID = mvi.getMaterialID();
				m_WhatWhereTreatment.m_MaterialLot = mvi.getMaterialLot();
			}


			if(m_CurTab == 3 || m_CurTab == 4){
				// A fee rule of length 0 or 1 counts as no rule. When a rule gives no usable
				// range, the row is marked with a red MISSING label instead of an estimate.
				if(!TreatmentPlanDataModel.m_IsShort && currentItem.getFeeRule().length()>1){
					String estimate = FeeGuide.getCostRange(currentItem.getFeeRule(),pSelection);
					if(estimate != null && estimate.trim().length()>=1)m_WhatWhereTreatment.setCostEstimate(estimate);
					else{
						m_WhatWhereTreatment.m_CostEstimate = "<html><font color=red>MISSING</font></html>";
					}
				}
			}
			LinkedList<BaseTreeModel> lCurModelList = new LinkedList<BaseTreeModel>();
			lCurModelList.add((BaseTreeModel)m_DataModel.getOptionalizingView());
			lCurModelList.add((BaseTreeModel)m_DataModel.getOptionsTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getPlanningTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getSelectedPlanTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getDetailSelectedPlanTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getSequenceLeftTree());

			for(BaseTreeModel curTreeModel : lCurModelList){
				// Only the trees that currently contain the treatment are refreshed; the others
				// are left alone.
				if(curTreeModel.getPathTo(m_WhatWhereTreatment) != null){
					curTreeModel.fireTreeNodesChanged(curTreeModel.createEvent(m_WhatWhereTreatment));	
					((AbstractTableModel)curTreeModel.getTreeTable().getModel()).fireTableDataChanged();
					Object[] curParentPath = curTreeModel.getPathTo(m_WhatWhereTreatment); 
					if(curParentPath != null){
						// getPathTo returns the path to the node's parent, so the node is appended
						// here to build the full path for expanding and scrolling.
						Object[] curTotalPath = new Object[curParentPath.length+1];
						for(int i = 0;i<curParentPath.length;i++){
							curTotalPath[i] = curParentPath[i];
						}
						curTotalPath[curParentPath.length] = m_WhatWhereTreatment;

						TreePath lTreePath=new TreePath(curTotalPath);
						if(lTreePath!=null) {
							curTreeModel.getTreeTable().getTree().expandPath(lTreePath);
							curTreeModel.getTreeTable().scrollRectToVisible(curTreeModel.getTreeTable().getCellRect(curTreeModel.getTreeTable().getTree().getRowForPath(lTreePath), 0, true));
						}
					}
				}
			}
			return m_WhatWhereTreatment;
		}
		// A pending what/where treatment is dropped whenever a fresh treatment is created; it is
		// set again below only if pWhatWhere is true.
		m_WhatWhereTreatment = null;
		String txDesc = currentItem.getDescription();
		if(currentItem.getTxDescription() != null && currentItem.getTxDescription().length()>0) txDesc = currentItem.getTxDescription();
		Treatment nTX = new Treatment(txDesc,pSelection,pID,pMenuID);
		MenuViewItem mvi = null;
		if(m_PMV != null){
			if(m_PMV.getItemUnderMouse() != null)mvi = m_PMV.getItemUnderMouse();
			else if(m_PMV.getTreeTopItem() != null)mvi = m_PMV.getTreeTopItem();
		}
		if(mvi != null){
			nTX.m_InputDoubleValue = mvi.getInputValue();
			nTX.m_InputType = mvi.getInputType();
			nTX.m_InputStringValue = mvi.getInputText();
			nTX.m_MaterialID = mvi.getMaterialID();
			nTX.m_MaterialLot = mvi.getMaterialLot();
		}
		//set creating info
		nTX.m_CreatedDate = RxTimeTools.getDateInt();
		nTX.m_CreatedTime = RxTimeTools.getTimeInt();
		nTX.m_CreatedBy = m_DR.getCUser().getPersonID();
		
		Treatment createdTreatment = null;
		// Tab 5 adds to the detail view without the flag passed on tab 6; tab 6, and tab 3 in
		// short mode, pass true. Any tab not handled below creates nothing and returns null.
		if(m_CurTab == 5){
			if(m_DetailingParent != null && pMenuID > 0){
				LinkedList<Treatment> cParents = null;
				// In short mode the selected short plan is the target, otherwise the current plan.
				Plan selPlan = TreatmentPlanDataModel.m_IsShort?m_DataModel.m_SelectedShortPlan:m_DataModel.getCurrentPlan();
				Treatment searchTP = null;
				Treatment curParent = null;
				nTX.m_TParent = m_DetailingParent;
				// The detailing parent itself is put at the head of the candidate list, so a click
				// on the same menu entry attaches the new treatment directly to it.
				cParents = TreatmentPlanDataModel.getTreatmentChildren(m_DetailingParent, selPlan.m_Treatments, m_DetailingParent.m_Level);
				cParents.add(0, m_DetailingParent);
				boolean foundive = false;
				
				for(Treatment parents :  cParents){
					if(parents.getMenuID() == pMenuID){
						foundive = true;
						nTX.m_TParent = parents;
						break;
					}
				}
				if(!foundive){
					// Only the item under the mouse is used here, not the tree top item, so a
					// chain of parents is rebuilt only when the menu was reached by pointing at an
					// item.
					MenuViewItem curItem = m_PMV.getItemUnderMouse(); 
					if(curItem != null && curItem.getFather() != null){
						LinkedList<MenuViewItem> toAdd =  new LinkedList<>();
						// Walks up the menu hierarchy from the item under the mouse until it
						// reaches a father that already exists as a treatment under the detailing
						// parent, or the menu root; every father passed on the way is queued for
						// creation.
						while(true){
							MenuViewItem father = curItem.getFather();
							boolean NoMoreAdd = false;
							for(Treatment parents : cParents){
								if(parents.getMenuID() == father.getMenuItem().getID()){
									NoMoreAdd = true;
									searchTP = parents;
									break;
								}
							}
							curItem = father;
							if(!NoMoreAdd)toAdd.add(father);
							if(NoMoreAdd || curItem.getFather() == null)break;
						}
						System.out.println("found "+toAdd.size()+" parents to add");
						curParent = searchTP;
						// If no ancestor was found under the detailing parent, the missing chain
						// hangs directly off the detailing parent.
						if(curParent == null)curParent = m_DetailingParent;
						// toAdd holds fathers from nearest to furthest, so taking from the end
						// creates the outermost missing parent first; each created treatment
						// becomes the parent of the next one, and the last one becomes the parent
						// of nTX.
						while(!toAdd.isEmpty()){
							MenuViewItem curAdd = toAdd.getLast();
							toAdd.remove(curAdd);
							DentalMenuItem currentAddItem = curAdd.getMenuItem();
							int curMenuID = curAdd.getMenuItem().getID();
							int curParentMenuID = curAdd.getFather()!=null?curAdd.getFather().getMenuItem().getID():0;
							String toTXDesc = currentAddItem.getDescription();
							if(currentAddItem.getTxDescription() != null && currentAddItem.getTxDescription().length()>0) toTXDesc = currentAddItem.getTxDescription();
							Treatment ntxx = new Treatment(toTXDesc,pSelection,curMenuID,curParentMenuID);
							ntxx.m_TParent = curParent;
							ntxx.m_CreatedDate = RxTimeTools.getDateInt();
							ntxx.m_CreatedTime = RxTimeTools.getTimeInt();
							ntxx.m_CreatedBy = m_DR.getCUser().getPersonID();
							curParent = m_DataModel.addDetailTreatment(ntxx,false,m_DetailingParent);
						}
					}
					nTX.m_TParent = curParent;
				}
			}
			createdTreatment = m_DataModel.addDetailTreatment(nTX,false,m_DetailingParent);
		}
		else if(m_CurTab == 6 || (TreatmentPlanDataModel.m_IsShort && m_CurTab == 3)){
			if(m_DetailingParent != null && pMenuID > 0){
				LinkedList<Treatment> cParents = null;
				Plan selPlan = TreatmentPlanDataModel.m_IsShort?m_DataModel.m_SelectedShortPlan:m_DataModel.getCurrentPlan();
				Treatment searchTP = null;
				Treatment curParent = null;
				nTX.m_TParent = m_DetailingParent;
				cParents = TreatmentPlanDataModel.getTreatmentChildren(m_DetailingParent, selPlan.m_Treatments, m_DetailingParent.m_Level);
				cParents.add(0, m_DetailingParent);
				boolean foundive = false;
				
				for(Treatment parents :  cParents){
					if(parents.getMenuID() == pMenuID){
						foundive = true;
						nTX.m_TParent = parents;
						break;
					}
				}
				if(!foundive){
					System.out.println("adding parents first...");
					MenuViewItem curItem = m_PMV.getItemUnderMouse(); 
					if(curItem != null && curItem.getFather() != null){
						LinkedList<MenuViewItem> toAdd =  new LinkedList<>();
						while(true){
							MenuViewItem father = curItem.getFather();
							boolean NoMoreAdd = false;
							for(Treatment parents : cParents){
								if(parents.getMenuID() == father.getMenuItem().getID()){
									NoMoreAdd = true;
									searchTP = parents;
									break;
								}
							}
							curItem = father;
							if(!NoMoreAdd)toAdd.add(father);
							if(NoMoreAdd || curItem.getFather() == null)break;
						}
						System.out.println("found "+toAdd.size()+" parents to add");
						curParent = searchTP;
						if(curParent == null)curParent = m_DetailingParent;
						while(!toAdd.isEmpty()){
							MenuViewItem curAdd = toAdd.getLast();
							toAdd.remove(curAdd);
							DentalMenuItem currentAddItem = curAdd.getMenuItem();
							int curMenuID = curAdd.getMenuItem().getID();
							int curParentMenuID = curAdd.getFather()!=null?curAdd.getFather().getMenuItem().getID():0;
							String toTXDesc = currentAddItem.getDescription();
							if(currentAddItem.getTxDescription() != null && currentAddItem.getTxDescription().length()>0) toTXDesc = currentAddItem.getTxDescription();
							Treatment ntxx = new Treatment(toTXDesc,pSelection,curMenuID,curParentMenuID);
							ntxx.m_TParent = curParent;
							ntxx.m_CreatedDate = RxTimeTools.getDateInt();
							ntxx.m_CreatedTime = RxTimeTools.getTimeInt();
							ntxx.m_CreatedBy = m_DR.getCUser().getPersonID();
							curParent = m_DataModel.addDetailTreatment(ntxx,true,m_DetailingParent);
						}
					}
					nTX.m_TParent = curParent;
				}
			}
			createdTreatment = m_DataModel.addDetailTreatment(nTX,true,m_DetailingParent);
		}
		else if(m_CurTab == 3 || m_CurTab == 4 || (TreatmentPlanDataModel.m_IsShort && m_CurTab == 2)){
			Treatment curParent = null;
			// Parents are only searched when an option is selected; otherwise the treatment is
			// added with no parent set here.
			if(m_DetailingParent != null && pMenuID > 0 && m_DataModel.m_SelectedOption != null){
				LinkedList<Treatment> cParents = TreatmentPlanDataModel.getTreatmentChildren(m_DetailingParent, m_DataModel.m_SelectedOption.m_Treatments, m_DetailingParent.m_Level);
				cParents.add(0, m_DetailingParent);
				boolean foundive = false;

				for(Treatment parents :  cParents){
					if(parents.getMenuID() == pMenuID){
						foundive = true;
						nTX.m_TParent = parents;
						break;
					}
				}
				if(!foundive){
					System.out.println("adding parents first...");
					MenuViewItem curItem = m_PMV.getItemUnderMouse(); 
					if(curItem != null && curItem.getFather() != null){
						LinkedList<MenuViewItem> toAdd =  new LinkedList<>();
						while(true){
							MenuViewItem father = curItem.getFather();
							boolean NoMoreAdd = false;
							for(Treatment parents : cParents){
								if(parents.getMenuID() == father.getMenuItem().getID()){
									NoMoreAdd = true;
									// Unlike the detail tabs, there is no fallback to the
									// detailing parent here: if no ancestor matches, curParent
									// stays null and the first created parent gets no m_TParent.
									curParent = parents;
									break;
								}
							}
							curItem = father;
							if(!NoMoreAdd)toAdd.add(father);
							if(NoMoreAdd || curItem.getFather() == null)break;
						}
						while(!toAdd.isEmpty()){
							MenuViewItem curAdd = toAdd.getLast();
							toAdd.remove(curAdd);
							DentalMenuItem currentAddItem = curAdd.getMenuItem();
							DentalMenuItem currentFatherItem = curAdd.getFather()==null?null:curAdd.getFather().getMenuItem();
							String toTXDesc = currentAddItem.getDescription();
							if(currentAddItem.getTxDescription() != null && currentAddItem.getTxDescription().length()>0) toTXDesc = currentAddItem.getTxDescription();
							// currentAddItem has already been dereferenced above, so this check
							// can never see a null and only guards the Treatment creation.
							if(currentAddItem != null){
								Treatment ntxx = new Treatment(toTXDesc,pSelection,currentAddItem.getID(),currentFatherItem==null?0:currentFatherItem.getID());
								ntxx.m_TParent = curParent;
								ntxx.m_CreatedDate = RxTimeTools.getDateInt();
								ntxx.m_CreatedTime = RxTimeTools.getTimeInt();
								ntxx.m_CreatedBy = m_DR.getCUser().getPersonID();
								curParent = m_DataModel.addTreatment(ntxx,m_DetailingParent);
							}
						}
					}
					nTX.m_TParent = curParent;
				}
			}
			createdTreatment = m_DataModel.addTreatment(nTX,m_DetailingParent);
		}else return null;
		if(createdTreatment == null)return null;
		// A menu ID of 0 marks a top-level entry; the created treatment becomes the new detailing
		// parent that later sub-entries attach to.
		if(pMenuID == 0)m_DetailingParent = createdTreatment;
		//set if we were using what/where or not
		if(pWhatWhere)m_WhatWhereTreatment = createdTreatment;
		else m_WhatWhereTreatment = null;
		//FeeGuide
		if(m_CurTab == 3 || m_CurTab == 4){
			if(!TreatmentPlanDataModel.m_IsShort && currentItem.getFeeRule().length()>1){
				String estimate = FeeGuide.getCostRange(currentItem.getFeeRule(),pSelection);
				if(estimate != null && estimate.trim().length()>0){
					Treatment subtotal = createdTreatment.m_TParent;
					// Setting a real estimate on a leaf clears every ancestor's estimate, so that
					// parent rows are not shown with a stale subtotal.
					while(subtotal != null){
						subtotal.setCostEstimate("");
						subtotal = subtotal.m_TParent;
					}
					createdTreatment.setCostEstimate(estimate);
				}else {
					createdTreatment.m_CostEstimate = "<html><font color=red>MISSING</font></html>";
				}
			}
		}
		
		//If we got a pmv then we add it to the treatment...
		createdTreatment.m_PMV = m_PMV;

		//////////////////UPDATE ALL LISTS/////////////////////////
		LinkedList<BaseTreeModel> lCurModelList = new LinkedList<BaseTreeModel>();
		lCurModelList.add((BaseTreeModel)m_DataModel.getOptionalizingView());
		lCurModelList.add((BaseTreeModel)m_DataModel.getOptionsTree());
		lCurModelList.add((BaseTreeModel)m_DataModel.getPlanningTree());
		lCurModelList.add((BaseTreeModel)m_DataModel.getSelectedPlanTree());
		lCurModelList.add((BaseTreeModel)m_DataModel.getDetailSelectedPlanTree());
		lCurModelList.add((BaseTreeModel)m_DataModel.getSequenceLeftTree());

		for(BaseTreeModel curTreeModel : lCurModelList){
			if(curTreeModel.getPathTo(createdTreatment) != null){
				curTreeModel.fireTreeNodesChanged(curTreeModel.createEvent(createdTreatment));	
				((AbstractTableModel)curTreeModel.getTreeTable().getModel()).fireTableDataChanged();
				Object[] curParentPath = curTreeModel.getPathTo(createdTreatment); 
				if(curParentPath != null){
					Object[] curTotalPath = new Object[curParentPath.length+1];
					for(int i = 0;i<curParentPath.length;i++){
						curTotalPath[i] = curParentPath[i];
					}
					curTotalPath[curParentPath.length] = createdTreatment;

					// The parent path is expanded so the new child becomes visible, and the view
					// scrolls to the row of the child itself.
					TreePath lTreePath=new TreePath(curParentPath);
					TreePath lTreePathChild=new TreePath(curTotalPath);
					if(lTreePath!=null) {
						curTreeModel.getTreeTable().getTree().expandPath(lTreePath);
					}
					if(lTreePathChild!=null) {
						curTreeModel.getTreeTable().scrollRectToVisible(curTreeModel.getTreeTable().getCellRect(curTreeModel.getTreeTable().getTree().getRowForPath(lTreePathChild), 0, true));
					}
				}
			}
		}
		return createdTreatment;
	}
	
	
	/**
	 * Expands every visible row except problem rows, so problems stay collapsed. getRowCount is
	 * read on each pass, so rows revealed by an expansion are also visited. A failure on one row
	 * is printed and the loop moves on to the next row.
	 */
	public static void expandTree(DNDTree pTree){
		for (int i=0;i<pTree.getRowCount();i++){ 
			Object objectUnder=pTree.getPathForRow(i).getLastPathComponent();
			if(objectUnder instanceof Problem || objectUnder instanceof ProblemHelper)continue;
			try{
			pTree.expandRow(i);
			}catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

}
