package sytavio.txplan;
import java.awt.Component;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.enums.ActionType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.RootDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.MedicalAlert;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;
import sytavio.ui.ProgressMenuView;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends javax.swing.JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener 
{
    /**
     * Source of the patient's plans and plan attributes
     */
    public static DentalRecord m_DR;
    /**
     * true, if we want to save the changes to the patient on leaving or changing patient
     */
    private boolean m_Dirty=false;

    private static JTabbedPane m_TabPane;
    private static Component m_PxTab; //Problems, Goals, Benefits
    private static Component m_PlanTab; //Tx Planning and Tx Plans
    private static Component m_HLPlanTab; //Prioritize planning and high level plans
    private static Component m_SchedulingTab;
    //showing the CPlans that are in DB
    private Hashtable<Integer, TreatmentPlan> m_UserCPlans=new Hashtable<Integer, TreatmentPlan>(); //keeps dr's plans, only for the loaded pat
    private LinkedList<TreatmentPlan>  m_AllPlans=new LinkedList<TreatmentPlan>();
    /**
     * latest plan is also kept separately
     */
    private LinkedList<CTreatmentPlan> m_CurrentCPlanList=new LinkedList<CTreatmentPlan>();
    private CTreatmentPlan m_TheCPlan; //latest plan

    private AbstractAction m_PlanListApprovePlan;
    private AbstractAction m_PlanListDeletePlan;
    private AbstractAction m_PlanListRenamePlan;
    private AbstractAction m_PlanListRevertPlan;
    private javax.swing.JTable m_PlanListTable;
    private javax.swing.JScrollPane m_PlanListScrollPane;
    private javax.swing.JTabbedPane mainLevel;
    private TreatmentPlanPanel m_Panel;
    private javax.swing.JPanel m_PlanList;
    private javax.swing.JPanel problemListPage;
    private javax.swing.JPanel problemsPage;
    private javax.swing.JPanel optionsPage;
    private javax.swing.JPanel plansPage;
    private javax.swing.JPanel shortPlansPage;

    private int m_Date;
    private int m_Time;
    private int m_GroupNameSeed=0;
    public RootDesc m_ClinicalContent;
    public static TreatmentPlanDataModel m_DataModel;
    private DefaultMutableTreeNode m_ExamFindingsNode; //from doing examination
    protected TreeTableCellRenderer m_PListTree;
    public TreeTableCellRenderer m_PSourceTree;
    public TreeTableCellRenderer m_SourceTree;
    public TreeTableCellRenderer m_ShortSourceTree;
    protected TreeTableCellRenderer m_GroupingTree;
    private TreeTableCellRenderer m_GroupsTree;
    protected TreeTableCellRenderer m_OptionsTree;
    protected TreeTableCellRenderer m_OptionalizingTree;
    protected TreeTableCellRenderer m_PlanningTree;
    protected TreeTableCellRenderer m_LongPlanningTree;
    protected TreeTableCellRenderer m_ShortPlanningTree;
    public TreeTableCellRenderer m_DetailSelectedPlanTree;
    public TreeTableCellRenderer m_SelectedPlanTree;
    public TreeTableCellRenderer m_SequenceLeftTree;
    public TreeTableCellRenderer m_SequenceRightTree;
    private JTreeTable m_SourceTreeTable;
    private JTreeTable m_GroupingTreeTable;
    private JTreeTable m_GroupsTreeTable;
    private JTreeTable m_OptionsTreeTable;
    private JTreeTable m_OptionalizingTreeTable;
    protected JTreeTable m_PlanningTreeTable;
    protected JTreeTable m_ShortPlanningTreeTable;
    private JTreeTable m_DetailSelectedPlanTreeTable;
    private JTreeTable m_SelectedPlanTreeTable;
    protected JTreeTable m_SequenceRightTreeTable;
    private JTreeTable m_SequenceLeftTreeTable;
    private DefaultMutableTreeNode m_SourceRoot;
    private DefaultMutableTreeNode m_GroupintRoot;
    private DefaultMutableTreeNode m_GroupsRoot;
    private DefaultMutableTreeNode m_PlanningRoot;
    private DefaultMutableTreeNode m_OptionsRoot;
    private DefaultMutableTreeNode m_PlansRoot;

    private Action m_Problem; //mark selected Tx as problem

    private Action m_NoProblem; //mark selected problems as Tx
    private Action m_GroupingPanelAdd; //take selection from Problema and place into same grp
    private Action m_GroupingPanelRename;
    private Action m_GroupingPanelDel;
    private Action m_OptionalizingPanelSetPrognosis;
    private Action m_OptionalizingPanelSetPrice;
    private Action m_OptionalizingPanelSetPhase;
    private Action m_OptionalizingPanelAdd; //mark grp as option
    private Action m_OptionalizingPanelDel; //unmark option as grp
    private Action m_PlanningPanelSelect;
    private Action m_PlanningPanelAdd; //add selected grp to open plan
    private Action m_PlanningPanelDel; //unplan grp as planned
    private Action m_PlanningPanelPrint;
    private Action m_SequenceAdd;
    private Action m_SequenceDel;
    private Action m_TreatmentToVisit; //Mark treatments as to be handled in the selected visit
    private Action m_FindSite;
    private Action m_ProblemToGroup;
    private Action m_ProblemToPlan;
    private Action m_AllProblemsToPlan;
    private Action m_OptionToPlan;
    private Action m_PlanSetEstimate;
    private Action m_PlanSetPrognosis;
    private Action m_PlanSetPhase;
    private Action m_ShortPlanSetPhase;
    private Action m_PlanSetCompletion;
    private Action m_ApprovePhase;
    private Action m_VisitSetDate;
    private Action m_PlanDel;
    private Action m_ScheduledTreatmentDel;
    private Action m_ShowDetail;
    /**
     * Registry to ease enable and disable for GUI inits
     */
    private LinkedList<Action> actionList=new LinkedList<Action>();
    /**
     * Action list after inits
     */
    private LinkedList<Action> initiallyEnabledActions=new LinkedList<Action>();

    private JPanel m_SelectedPlanPage;
    private JPanel m_DetailSelectedPlanPage;
    private JPanel m_SequenceSelectedPlanPage;
    private javax.swing.JButton m_ViewPlan;
    private JButton m_EditPlan;
    /**
     * the treatment is read only, explode only for printing
     */
    protected boolean m_ViewMode;
    protected LinkedList<PlanStepUnit> m_PlanSteps=new LinkedList<PlanStepUnit>();
    /**
     * State variable for the saving mechanism
     */
    public volatile boolean m_SavingPlan;
    private  int m_LastTab=-1;
    private  int m_CurTab=-2;
    /**
     * Old plan type consists of Tx-Groups-Plans, new type Dx-Txs-Plans 
     */
    public static final boolean NEWTXPLAN=true;
    public static  String m_ConsultText="Consult:";
    public static String m_NoteText="Note:";

    private boolean m_NonGroupedCanceled=false;
    private boolean m_OpeningMenu=false;
    private JCheckBox m_ShowDetailCheckBox;
    private JCheckBox m_ShowByDisciplineCheckBox;
    private javax.swing.JComboBox m_CurrentPlanTypeComboBox;
    /**
     * Set by menu user actions, reset by repaint. We need immediate update when user views Create Plan.
     */
    private boolean m_ReplayNeeded=false;
    /**
     * For creating dental notes from selected planned steps
     */
    LinkedList<PlanStepUnit> m_SavedPlanSteps;
    javax.swing.JSplitPane problemListSplit;
    javax.swing.JSplitPane problemsSplit;
    javax.swing.JSplitPane optionsSplit;
    javax.swing.JSplitPane plansSplit;
    javax.swing.JSplitPane shortPlansSplit;
    javax.swing.JSplitPane sequenceSplit;
    /**
     * Most of the time we are tracking the active patient. If set to something , then we are not tracking and fix the 
     * patient.This is to be used in twin mode.
     */
    CPatient m_CPatient=null;
    /**
     * We use thie variable to transfer what-where content from track changes select area event to event handler
     */
    public Treatment m_WhatWhereTreatment;
    ProgressMenuView previous=null;
    /** The treatment we may want to detail in the detail view */
    Treatment m_DetailingParent=null;
    private Component[] m_NonPlanTabs=null;
    private String[] m_NonPlanTabNames=null;
    @Override
    public void clearAlerts()
    {
            clearAlertsM();
    }

    @Override
    public void clearAlertsD() {

    }
    @Override
    public void addAlertD(String input)
    {
        
    }
    @Override
    public void addAlertM(String input)
    {
        //fake a note for matching in between new and old medical alert type; fake as if a CHIEF_CONCERN note
        
        ADentalNote aNote= new ADentalNote(
                                        m_DR,
                                        0, //opApplicaId = 0
                                        null,  //noteScope,
                                        NoteTypeType.CHIEF_CONCERN,
                                        ActionType.NONE, //action,
                                        null, //sourceScope,
                                        null, //ProblemDrones,
                                        NumericInputType.NONE,//inputType,
                                        0,   //whatv,
                                        null, //colUsed,
                                        null, //colAssol,
                                        new PlainSelection(), //plainSelection,
                                        new MenuPath(),//menuPath,
                                        0, //selectedMenuTabIndex,
                                        null, //menuDescDrone,
                                        null, //optionDrone,
                                        false, //menuPersistent
                                        false, //editsPasted
                                        false); //asImage

        // Gives the fake note a negative id that depends on how many alerts exist, so it is kept
        // apart from stored note ids. With 2 alerts the id is -(2*10000+1) = -20001. Removing
        // alerts brings the count back down, so later ids can repeat earlier ones.
        aNote.getNote().setNoteID( -(m_DataModel.m_MedicalAlerts.size()*10000 +1));
        MedicalAlert alert= new MedicalAlert( aNote, input);
        m_DataModel.addAlert(alert);    }

    @Override
    public void clearAlertsM()
    {
        m_DataModel.clearAlerts();
    }


    @Override
    public void removeAlertD( String input)
    {

    }

    @Override
    public void removeAlertM( String input)
    {
        MedicalAlert alert= new MedicalAlert(  input);

        m_DataModel.m_MedicalAlerts.remove(alert);
    }

    @Override
    public void setPatient( CPatient patient)
    {
        System.out.println( "TreatmentPlanPanel:setPatient:"+patient);
        // In stand-alone mode, patient changes are ignored completely, and any loaded plan stays
        // as it is.
        if(m_DR.inStandAloneMode()) 
        {
            return;
        }
        
        // Waits for a save still in progress before it swaps the patient. The loop polls every 100
        // ms and stops after 100 tries, about 10 seconds, and then carries on even if the save has
        // not finished. Interrupts are swallowed, and the loop keeps polling.
        if( m_SavingPlan)
        {
            System.out.println( "TreatmentPlanPanel:setPatient:waiting...");
            int ii=0;
            do
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
                ii++;
            }
            while(m_SavingPlan && ii<100);
        }
        if(patient==null)
        {
            System.out.println( "TreatmentPlanPanel:setPatient:NULL");
            // The plan is saved and the view reset while the old plan fields are still set. They
            // are cleared only afterwards, so the order matters.
            savePlan(false,null, false);
            resetPlan(false, false, 1);
            m_CPatient=null;
            m_TheCPlan=null;
            m_AllPlans=new LinkedList<TreatmentPlan>();
            m_CurrentCPlanList=new LinkedList<CTreatmentPlan>();
            m_UserCPlans=new Hashtable<Integer, TreatmentPlan>();
            
            return;
        }
        m_CPatient=patient;
        
        long nt=System.nanoTime();
        m_AllPlans=m_DR.getPlans();
        System.out.println( "TreatmentPlanPanel:setPatient:read plans:"+(float)((System.nanoTime()-nt)/1000000.0)+" ms");
        m_CurrentCPlanList=new LinkedList<CTreatmentPlan>();
        // Collects the attributes read for plans whose links were resolved, keyed by plan id. Only
        // plans that had attributes are added.
        Hashtable<Integer, LinkedList<PlanAttr> > purusha=new Hashtable<Integer, LinkedList<PlanAttr> >();
        m_UserCPlans=new Hashtable<Integer, TreatmentPlan>();
        if(m_AllPlans!=null && m_AllPlans.size()>0)
        { //see if to be linked
            nt=System.nanoTime();
            for( TreatmentPlan aPlan:m_AllPlans)
            {
                // Plan ids are the keys, so a duplicate id would replace the earlier plan in this
                // lookup.
                m_UserCPlans.put( aPlan.getPlanID(), aPlan);
                int linkRef=0;
                // Only plans with a negative planRef are resolved. A plan with no 401 attribute
                // gets linkRef 0 and turns into a root, so this runs once per plan and is skipped
                // on later loads.
                if( aPlan.getPlanRef()<0) //a <0 planRef is un-established
                {
                    LinkedList<PlanAttr> planAttrs=m_DR.getPlanAttrs(aPlan);
                    //forward loop to establish links
                    if( planAttrs!=null && !planAttrs.isEmpty())
                    {
                        for( PlanAttr attr:planAttrs)
                        {
                            // When several link attributes exist, the last one in list order sets
                            // linkRef.
                            if( attr.getAttrType()==401) //plan link attribute
                            {
                                linkRef=attr.getIntValue();

                            //now established
                            }
                        }
                        //remember it
                        purusha.put(aPlan.getPlanID(), planAttrs);
                    }
                    // Saves the resolved link so the next load can skip the attribute lookup. The
                    // false flag is passed through to updateTreatmentPlan unchanged.
                    aPlan.setPlanRef(linkRef); //-id not-established else rootid>0 or root>=0 established
                    m_DR.updateTreatmentPlan(aPlan, false);//only if needed
                }
            }
            System.out.println( "TreatmentPlanPanel:setPatient:read plan attrs:"+(float)((System.nanoTime()-nt)/1000000.0)+" ms");

            //collect the root plans (there can be more than 1)
            LinkedList<TreatmentPlan> roots=new LinkedList<TreatmentPlan>();
            for( TreatmentPlan plan:m_AllPlans)
            {
                // A planRef of 0 marks a root. There can be more than one root, and each one gives
                // a separate current plan.
                if( plan.getPlanRef()==0)
                {
                    roots.add(plan);
                }
            }
            System.out.println( "TreatmentPlanPanel:setPatient:plan roots:"+roots.size());
            LinkedList<TreatmentPlan> lastScions=new LinkedList<TreatmentPlan>();
            for( TreatmentPlan plan:roots)
            {
                int ikka=plan.getPlanID();
                TreatmentPlan treeFor=null;
                // Scans all plans and keeps the last one whose planRef is this root's id, so with
                // several linked plans the one latest in m_AllPlans order wins. Only plans linked
                // straight to the root are looked at, not chains through other plans.
                for( TreatmentPlan plan1:m_AllPlans)
                {
                    if( plan1.getPlanRef()==ikka)
                    {
                        treeFor=plan1;
                    }
                }
                if( treeFor==null) //there is a single plan
                {
                    lastScions.add(plan);
                }
                else  //last plan linked to this root
                {
                    lastScions.add(treeFor);
                }
            }

            for( TreatmentPlan plan:lastScions)
            {
                //attrs for the root plan
                LinkedList<PlanAttr> rootAttrs=new LinkedList<PlanAttr>();
                
                // Root attributes are read only for linked plans. A lone root plan gets an empty
                // list here and null as its root plan.
                if( plan.getPlanRef()>0)
                {
                    rootAttrs=m_DR.getPlanAttrs(m_UserCPlans.get( plan.getPlanRef()));
                }
                m_CurrentCPlanList.add(new CTreatmentPlan(plan, m_DR.getPlanAttrs(plan),
                        plan.getPlanRef()==0?null:m_UserCPlans.get( plan.getPlanRef()),
                        rootAttrs));
            }
            // The list is non-empty here: every root, planRef 0, adds one entry, and a non-empty
            // plan list whose refs are all non-zero would leave it empty, so getLast() would throw
            // NoSuchElementException. The last entry is taken as the current plan, so list order
            // follows m_AllPlans order.
            m_TheCPlan= m_CurrentCPlanList.getLast(); //latest
            // An approved latest plan opens read only.
            m_ViewMode=m_TheCPlan.m_Approved;
            handleButtonAvailability();
            // The second argument is true for plan types above 1. The third passes the type itself
            // through.
            resetPlan(true, m_TheCPlan.m_PlanType>1,m_TheCPlan.m_PlanType);
            m_ReplayNeeded = true;

            //get the planSteps
            createPlanSteps();
            //remember the loaded plan steps
            m_SavedPlanSteps=m_PlanSteps;

        }
        else
        {
            // A patient with no plans gets the same cleared state as the null patient, but without
            // the save. m_CPatient stays set to the new patient.
            resetPlan(false, false,1);
            m_TheCPlan=null;
            m_AllPlans=new LinkedList<TreatmentPlan>();
            m_CurrentCPlanList=new LinkedList<CTreatmentPlan>();
            m_UserCPlans=new Hashtable<Integer, TreatmentPlan>();
        }
    }

    
}
