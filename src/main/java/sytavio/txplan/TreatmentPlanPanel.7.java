package sytavio.txplan;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import cyrerex.datatips.DataTipManager;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel
	implements IPatientChangeListener, DentalNoteListener, AlertConditionListener
{
	public static DentalRecord m_DR;
	private LinkedList<TreatmentPlan> m_AllPlans = new LinkedList<TreatmentPlan>();
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList = new LinkedList<CTreatmentPlan>();
 	private CTreatmentPlan m_TheCPlan;

	private AbstractAction m_PlanListApprovePlan, m_PlanListDeletePlan, m_PlanListRenamePlan;
	private JTable m_PlanListTable;
	private JScrollPane m_PlanListScrollPane;
	private JTabbedPane mainLevel;
	private TreatmentPlanPanel m_Panel;
	private JPanel problemListPage;
	private JPanel problemsPage;
	private JPanel optionsPage;
	private JPanel plansPage;
	private JPanel shortPlansPage;
	private int m_Date, m_Time, m_GroupNameSeed= 0;
	public static TreatmentPlanDataModel m_DataModel;
	
	protected TreeTableCellRenderer m_PListTree;
	public TreeTableCellRenderer m_PSourceTree, m_SourceTree,m_ShortSourceTree;
	protected TreeTableCellRenderer m_GroupingTree;
	private TreeTableCellRenderer m_GroupsTree;
		protected TreeTableCellRenderer m_OptionsTree, m_OptionalizingTree;
		protected TreeTableCellRenderer m_PlanningTree, m_LongPlanningTree,
			m_ShortPlanningTree;
		public TreeTableCellRenderer m_DetailSelectedPlanTree, m_SelectedPlanTree,
			m_SequenceLeftTree, m_SequenceRightTree;
			private JTreeTable m_OptionsTreeTable,
			m_OptionalizingTreeTable;
			protected JTreeTable m_PlanningTreeTable,  m_ShortPlanningTreeTable;
			private JTreeTable m_DetailSelectedPlanTreeTable,
			m_SelectedPlanTreeTable;
			protected JTreeTable m_SequenceRightTreeTable;
			private JTreeTable m_SequenceLeftTreeTable;
			private JPanel m_SelectedPlanPage, m_DetailSelectedPlanPage, m_SequenceSelectedPlanPage;
			protected boolean m_ViewMode;
	protected LinkedList<PlanStepUnit> m_PlanSteps= new LinkedList<PlanStepUnit>();
	public volatile boolean m_SavingPlan;
	private boolean m_NonGroupedCanceled= false;

	private JCheckBox m_ShowByDisciplineCheckBox;
	
	private JComboBox m_CurrentPlanTypeComboBox;

	LinkedList<PlanStepUnit> m_SavedPlanSteps;
	JSplitPane  plansSplit, shortPlansSplit;
	  CPatient m_CPatient= null;
	/** @return true if any attribute of the plan records an added approval */
	private boolean partiallyAccepted(CTreatmentPlan p)
	{
		boolean result;

		result= false;

		for(PlanAttr a: p.m_Attrs)
			if(a.getAttrType() == 300 + PlanStepType.ADD_APPROVAL.intValue())
				return true;

		return result;
	}
	private void initTreePanels()
	{
		
	}
	protected void copyPlan(CTreatmentPlan source_cplan, CTreatmentPlan base_cplan, String prefix )
	{
		LinkedList<PlanAttr> new_attrs;
		CTreatmentPlan new_cplan;
		TreatmentPlan new_tplan;
		
		m_TheCPlan= base_cplan;
		
		// Rebuilds every view from the base plan's notes and alerts first, so the data model holds
		// the base plan's treatments before they are copied. A plan type above 1 selects the short
		// tab layout.
		resetPlan(true, m_TheCPlan.m_PlanType > 1 , m_TheCPlan.m_PlanType );
		parseOralStatus();
		replayPlan();
		m_ViewMode=false;
		
		//Remove the approvals from the copied treatments
		
		for(Object g : m_DataModel.m_Groups)
			for(Option o: ((Group)g).m_Options)
				for(Object t: o.m_Treatments)
					((Treatment)t).m_Approved=false;
		for(Plan p : m_DataModel.m_Plans)
			for(Object t: p.m_Treatments)
			((Treatment)t).m_Approved=false;
		for(Plan sp : m_DataModel.m_SelectedPlan)
			for(Object t: sp.m_Treatments)
			((Treatment)t).m_Approved=false;
		
		// The copy keeps the base plan's content but drops its identity: ID, ref and update stamp
		// are zeroed so the stored record is taken as new, and the current user is set as updater.
		new_tplan= new TreatmentPlan(m_TheCPlan.m_Plan);
		
		new_tplan.setUpdatedBy(m_DR.getCUser().getPersonID());
		new_tplan.setUpdatedDate(0);
		new_tplan.setUpdatedTime(0);
		new_tplan.setPlanID(0);
		new_tplan.setPlanRef(0);

			// The title comes from the source plan, not the base plan, so both may differ; e.g.
			// prefix "Copy" and title "Phase A" give "Copy Phase A".
			String newTitle= prefix + " " + source_cplan.m_Plan.getPlanTitle() ;
		
		// m_SavingPlan stays true for the whole create-and-replay sequence and is cleared on both
		// the success and failure paths.
		m_SavingPlan= true;
		m_SavedPlanSteps= m_PlanSteps;
		TreatmentPlan tp= m_DR.createTreatmentPlan(newTitle, m_CPatient.getPerson().getPersonID() ,0);
        
        if (tp  != null) 
        {
        	m_AllPlans.add(tp);
        	// Steps are turned into attributes against the newly created plan tp, so they take its
        	// ID rather than the base plan's.
        	new_attrs= new PlanStepUnit().toAttrs(m_PlanSteps, tp);
    		new_cplan = new CTreatmentPlan(tp, new_attrs, null, null);
    		m_TheCPlan= new_cplan;
            m_CurrentCPlanList.add(new_cplan); // the new one needs to be added to the list for displays
 		// Attribute type 400 stores the plan type as an int value, so the copy reopens with the
 		// same layout.
 		PlanAttr attr= new PlanAttr();
			attr.setPlanID(m_TheCPlan.m_Plan.getPlanID());
			attr.setAttrType(400);
			attr.setIntValue(TreatmentPlanPanel.m_DataModel.m_PlanType);
			new_attrs.add(attr);
			new_cplan.m_PlanType= TreatmentPlanPanel.m_DataModel.m_PlanType;
        	// The stored attribute list returned by instertPlanAttrs replaces the in-memory one.
        	// Added after the type attribute, so that attribute is stored with the rest.
        	m_TheCPlan.m_Attrs= m_DR.instertPlanAttrs(new_attrs);
        	// A second rebuild, now driven by the new plan, refreshes every view for it.
        	resetPlan(true, m_TheCPlan.m_PlanType > 1 , m_TheCPlan.m_PlanType );
        	parseOralStatus();
        	replayPlan();
        }
        else
        	System.out.println("TreatmentPlanPanel:Copy Plan:error inserting new TreatmentPlan");
        m_SavingPlan= false;
	}
	private void createPlanListTable()
	{
		m_PlanListTable= new JTable(new PlanTableModel()){

			//Implement table cell tool tips.
			public String getToolTipText(MouseEvent e)
			{
				String tip = null;
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);

				// rowAtPoint gives -1 outside any row, which leaves the tip null and shows none.
				if(rowIndex >= 0)
					tip = ((PlanTableModel)getModel()).getToolTipText(rowIndex);
				return tip;
			}
		};
		ToolTipManager.sharedInstance().registerComponent(m_PlanListTable);
		DataTipManager.get().register(m_PlanListTable);
		m_PlanListTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_PlanListTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					Icon icon;
					int i;
					boolean approved= false, deleteEnabled= false;

					i= m_PlanListTable.getSelectedRow();
					if(i >= 0)
					{
						icon= ((PlanTableModel)m_PlanListTable.getModel()).getIcon(i);
						// Approve is enabled for plans whose icon shows either requested or
						// granted approval, whether collapsed or expanded.
						if(icon == CaseHistoryPanel.m_CollapsedReqApprIcon ||
						   icon == CaseHistoryPanel.m_ExpandedReqApprIcon ||
						   icon == CaseHistoryPanel.m_CollapsedApprovedIcon ||
							 icon == CaseHistoryPanel.m_ExpandedApprovedIcon)
							approved= true;
						// Delete and rename are allowed for any plan that is not yet approved, and
						// not for the empty icon. With no row selected all three actions are
						// disabled.
						if(icon != CaseHistoryPanel.m_EmptyIcon && icon != CaseHistoryPanel.m_CollapsedApprovedIcon &&
							 icon != CaseHistoryPanel.m_ExpandedApprovedIcon)
							deleteEnabled= true;
					}
					m_PlanListApprovePlan.setEnabled(approved);
					m_PlanListDeletePlan.setEnabled(deleteEnabled);
					m_PlanListRenamePlan.setEnabled(deleteEnabled);
				}
			});
				m_PlanListScrollPane.setViewportView(m_PlanListTable);

	}

	/** @return optionally bolded display string for option */
	private String printOption(Option o)
	{
		int count;
		Treatment t;
		String result, str, lb, lb2;

		result= null;
		// Joins the high treatments as "a, b, c". With none, the result stays null and no
		// parenthesis is added.
		for(count= 0; count < o.getHighTreatmentCount(); count++)
		{
			t= o.getHighTreatment(count);
			str= (result != null ? result + ", " : "");
			str += t.toString(false);
			result= str;
		}
		lb2= lb= "";
		// The selected option is shown in bold; HTML markup is used because Swing labels render
		// strings starting with "<html>".
		if(o.equals(m_DataModel.getSelectedOption()))
		{
			lb= "<b>";
			lb2= "</b>";
		}
		result= "<html>" + lb + o.getName() + lb2 + (result != null ? "(" + result + ")" : "");
		return result;
	}
	/** @return optionally bolded display string for group */
	private String printGroup(Group g)
	{
		String result;
		String lb, lb2;
		
		lb2= lb= "";
		if(g.equals(m_DataModel.getSelectedGroup()))
		{
			lb= "<b>";
			lb2= "</b>";
		}
		result= "<html>" + lb + g.getName() + lb2;
		return result;
	}
	/** @return display string for option preceded by associated group title */
	private String printOptionGroup(Option option)
	{
		String result;
		
		result= option.getGroup().toString() + "/";
		result += option.toString();
		return result;
	}

	/** Treatment prefixed with a green check mark if approved */
	protected static String printTreatment(Treatment t)
	{
		String result;
		String s;
		
		result= "<html>";
		if(t.m_Approved)
			result += "<font color=green>\u2714 </font>";

		 s = t.toString();
		// The treatment's own "<html>" prefix (6 characters) is stripped because one is already
		// opened above and two would nest.
		if (s.startsWith("<html>")) {
			s = s.substring(6, s.length());
		}
		t.m_PrettyPrint =s ;
		 
		 // The original name is re-expanded only when the treatment carries an input value,
		 // material or selection; otherwise the plain text is kept.
		 if((t.m_InputStringValue != null || t.m_InputDoubleValue > 0 || t.m_MaterialID > 0)
				 || !t.getSelection().isEmpty() )
		 {
			 if(t.m_OrigName != null)
			 {
				 String xname= new String(t.m_OrigName);
				 // Each placeholder is filled only if present: [t] text input, [n] numeric value,
				 // [a] material name and amount, [r] selection.
				 if(xname.indexOf("[t]") >= 0)
					 xname= ADentalNote.plugInInputText(xname, t.m_InputStringValue);

				 if(xname.indexOf("[n]") >= 0)
					 xname= ADentalNote.plugInNumericValue(xname, t.m_InputType, t.m_InputDoubleValue);

				 if(xname.indexOf("[a]") >= 0)
					 xname= ADentalNote.plugInMaterialNameAndAMount(xname, t.m_MaterialID, 0d);

				 if(xname.indexOf("[r]") >= 0)
					 t.m_PrettyPrint= StrTools.stripTags(ADentalNote.plugin(xname, "[r]", t.getSelection().asString()));
				 else
					 t.m_PrettyPrint= StrTools.stripTags(xname);
			 }
			 else
			 {
				 // Without an original name the selection text is put in front of the plain name.
				 t.m_PrettyPrint= t.getSelection().asString() + " " + s;
				 }
			 }
		// m_PrettyPrint is always updated as a side effect, so callers may read it after this
		// call.
		result += t.m_PrettyPrint;
		return result;
	}
	private String printPlan(Plan p)
	{
		String result;
		
		result= p.toString() + "(" + p.getOptionCount() + ")";
		return result;
	}
	 private void resetPlan(boolean repopulate, boolean shortLayout, int planType)
	{
		int count;

		try{
			// If construction fails, m_DataModel keeps its previous instance and the steps below
			// run against it.
			m_DataModel= new TreatmentPlanDataModel(m_Panel, shortLayout, planType);
		}catch(Exception e)
		{
			System.out.println("TreatmentPlan:"+e);
		}
		// Per-plan state is reset so grouping and name numbering start fresh for each plan.
		m_NonGroupedCanceled= false;
		m_ShowByDisciplineCheckBox.setSelected(true);
		m_DataModel.setShowByDiscipline(true);
		m_GroupNameSeed= 0;
		
		// Several trees share one model: the problems view feeds three trees and the planning tree
		// feeds both short and long planning trees.
		m_PListTree.setModel(m_DataModel.getPListView());
		m_PSourceTree.setModel(m_DataModel.getProblemsView());
		m_ShortSourceTree.setModel(m_DataModel.getProblemsView());
		m_SourceTree.setModel(m_DataModel.getProblemsView());
		m_GroupingTree.setModel(m_DataModel.getGroupingView());
		m_GroupsTree.setModel(m_DataModel.getGroupsView());
		m_OptionalizingTree.setModel(m_DataModel.getOptionalizingView());
		m_OptionsTree.setModel(m_DataModel.getOptionsTree());
		m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
		m_LongPlanningTree.setModel(m_DataModel.getPlanningTree());
		
		m_SelectedPlanTree.setModel(m_DataModel.getSelectedPlanTree());
		m_DetailSelectedPlanTree.setModel(m_DataModel.getDetailSelectedPlanTree());
		m_SequenceLeftTree.setModel(m_DataModel.getSequenceLeftTree());
		m_SequenceRightTree.setModel(m_DataModel.getSequenceRightTree());
		
		// m_PlanningTree points at whichever planning tree fits the layout, and the planning model
		// is tied to the matching tree table.
		if(shortLayout)
		{
			m_PlanningTree= m_ShortPlanningTree;
			((BaseTreeModel)m_DataModel.getPlanningTree()).setTreeTable(m_ShortPlanningTreeTable);
		}
		else
		{
			m_PlanningTree= m_LongPlanningTree;
			((BaseTreeModel)m_DataModel.getPlanningTree()).setTreeTable(m_PlanningTreeTable);
		}
		((BaseTreeModel)m_DataModel.getOptionsTree()).setTreeTable(m_OptionsTreeTable);
		((BaseTreeModel)m_DataModel.getOptionalizingView()).setTreeTable(m_OptionalizingTreeTable);
		((BaseTreeModel)m_DataModel.getSelectedPlanTree()).setTreeTable(m_SelectedPlanTreeTable);
		((BaseTreeModel)m_DataModel.getDetailSelectedPlanTree()).setTreeTable(m_DetailSelectedPlanTreeTable);
		((BaseTreeModel)m_DataModel.getSequenceLeftTree()).setTreeTable(m_SequenceLeftTreeTable);
		((BaseTreeModel)m_DataModel.getSequenceRightTree()).setTreeTable(m_SequenceRightTreeTable);
		
		// Only plan type 2 shows phase names in the planning, selected-plan and sequence tables.
		boolean phaseNamesInPlanTree= (planType == 2);
		m_ShortPlanningTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_LongPlanningTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_SelectedPlanTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_DetailSelectedPlanTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_SequenceRightTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_SequenceLeftTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_Date= RxTimeTools.getDateInt();
		m_Time= RxTimeTools.getTimeInt();
		// Steps are cleared before replay, so replayed notes rebuild them from scratch.
		m_PlanSteps= new LinkedList<PlanStepUnit>();
			    
		// Removes tabs from the end until one remains, keeping the first tab. This needs at least
		// two tabs; with one, the loop still removes it.
		count= mainLevel.getTabCount();
		do{
		  mainLevel.removeTabAt(--count);
		  }while(count >1);
			mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
			if(shortLayout)
			{
				try
				{
					plansPage.remove(plansSplit);
					shortPlansPage.add(shortPlansSplit);
				}catch(Exception e){};
				// Plan type 4 labels step 2 as options; type 6 adds a detailing step before
				// sequencing.
				if(planType == 4)
				{
					
					mainLevel.addTab("Step 2. Treatment Options", shortPlansPage);
					
				}
					else
				{
					mainLevel.addTab("Step 2. Alternative Plans", shortPlansPage);
					
				}
				if(planType == 6)
				{
					mainLevel.addTab("Step 3. Detailing Selected Plan", m_DetailSelectedPlanPage);
					mainLevel.addTab("Step 4. Sequence/Schedule", m_SequenceSelectedPlanPage);
				}
				else
					mainLevel.addTab("Step 3. Sequence/Schedule", m_SequenceSelectedPlanPage);
			}
			else
			{
				try
				{ // remove the short layout split that may have been added
					shortPlansPage.remove(shortPlansSplit);
					plansPage.add(plansSplit);
				}catch(Exception e){};
				mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
				mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
				mainLevel.addTab("Step 4. Alternative Plans", plansPage);
				mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
				mainLevel.addTab("Step 6. Sequence/Schedule", m_SequenceSelectedPlanPage);
		}
		// Replay calls back into this panel as a note and alert listener to refill the new data
		// model.
		if(repopulate)
		{
    	 m_DR.getDentalNotesMgr().replayNotes(m_Panel);
    	 m_DR.getMedicalHistoryMgr().replayAlerts(m_Panel);
	    }
		// Plan types 0 and 1 share the first combo entry; other types outside 0-4 leave the
		// selection unchanged.
		switch(planType)
		{
		case 0:
		case 1:
			m_CurrentPlanTypeComboBox.setSelectedIndex(0);
			break;
		case 2:
			m_CurrentPlanTypeComboBox.setSelectedIndex(1);
			break;
		case 3:
			m_CurrentPlanTypeComboBox.setSelectedIndex(2);
			break;
		case 4:
			m_CurrentPlanTypeComboBox.setSelectedIndex(3);
			break;
		}
		
	}

	 public JPanel getSelectedPlanPanel()
	 {
		 return m_SelectedPlanPage;
	 }
	 
	 protected void setAsProblem( NonProblem source)
	 {
		Class type;

		 type= source.getOldClass();
		 setAsProblem(source, type);
	 }
	 
	 protected void setAsProblem(TreatedProblem source)
	 {
		 Class type;
		
		 type= source.getOldClass();
		 setAsProblem(source, type);
	 }
	 protected void setAsProblem( Node source, Class type)
	{
		Node target= null;
		BaseTreeModel btm;
		TreePath target_path;
		String name;
		
		// Only one type check can match. A type that matches none still removes the source and
		// leaves target null, so no tree is expanded.
		if(type.equals(Problem.class))
		{
			/** construct the problem from the node*/
			name = source.getName();
			// A non-problem's m_NGFPath, when set, is put in front of its name.
			if (source instanceof NonProblem && ((NonProblem)source).m_NGFPath != null) {
				name =((NonProblem)source).m_NGFPath +  " " + name;
			}
			target= new Problem(source.getNote(), name);
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			((Problem)target).m_OldId= source.getID();
			m_DataModel.addProblem((Problem)target);
		}
		if(type.equals(Diagnosis.class))
		{
			/** construct the Dx from the node*/
			target= new Diagnosis(source.getNote(), source.getName());
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			m_DataModel.addDiagnosis((Diagnosis)target);
		}
		if(type.equals(Prognosis.class))
		{
			/** construct the Prognosis from the node*/
			target= new Prognosis(source.getNote(), source.getName());
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			m_DataModel.addPrognosis((Prognosis)target);
		}
		if(type.equals(Etiology.class))
		{
			/** construct the Etiology from the node*/
			target= new Etiology(source.getNote(), source.getName());
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			m_DataModel.addEtiology((Etiology)target);
		}
		if(type.equals(ChiefConcern.class))
		{
			/** construct the ChiefConcern from the node*/
			target= new ChiefConcern(source.getNote(), source.getName());
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			m_DataModel.addChiefConcern((ChiefConcern)target);
		}
		if(type.equals(MedicalAlert.class))
		{
			/** construct the Alert from the node*/
			target= new MedicalAlert(source.getNote(), source.getName());
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			m_DataModel.addAlert((MedicalAlert)target);
		}
		if(type.equals(Consultation.class))
		{
			/** construct the Consultation from the node*/
			target= new Consultation(source.getNote(), source.getName());
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			m_DataModel.addConsultation((Consultation)target);
		}
		// remove the source node from the data model
		m_DataModel.removeProblem(source);
		
		// open the tree where the problem was moved
		if(target != null)
		{
			// The new node is shown expanded in all three problem trees that share the problems
			// view.
			btm= (BaseTreeModel)m_SourceTree.getModel();
			target_path= new TreePath(btm.getPathTo(target));
			m_SourceTree.expandPath(target_path);
			btm= (BaseTreeModel)m_PSourceTree.getModel();
			target_path= new TreePath(btm.getPathTo(target));
			m_PSourceTree.expandPath(target_path);
			btm= (BaseTreeModel)m_ShortSourceTree.getModel();
			target_path= new TreePath(btm.getPathTo(target));
			m_ShortSourceTree.expandPath(target_path);
		}
		m_PListTree.repaint();
	}

}
