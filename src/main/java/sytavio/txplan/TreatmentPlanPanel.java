/*
 * Swing panel that takes a clinician through building a treatment plan for the active patient:
 * from exam findings to a problem list, problem groups, treatment options, alternative plans, a
 * detailed current plan and a visit schedule. Loading a patient reads every stored plan version,
 * links each version to its root through plan-link attributes and lists the newest version of each
 * chain; one of them becomes the open plan. Plans are stored as an ordered list of steps, not as
 * trees. createPlanSteps flattens the data model into steps, savePlan stores them as a new version
 * when they differ from the last saved list, and replayPlan rebuilds the model by running the
 * steps again. replayPlan runs after resetPlan has created a fresh model and replayed the
 * patient's notes and alerts into it through the listener methods. The model and dental record are
 * public static fields, and m_SavingPlan is polled by other threads so that saves do not overlap.
 */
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
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Iterator;
import sytavio.enums.PlanStepType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.ChiefConcern;
import sytavio.txplan.datamodel.Consultation;
import sytavio.txplan.datamodel.Diagnosis;
import sytavio.txplan.datamodel.Etiology;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.Visit;
import ralradex.tools.RxTimeTools;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.MenuRoot;
import ralradex.tools.StrTools;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;
import sytavio.menueditor.FeeGuide;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.ui.MenuViewItem;
import sytavio.menueditor.TabDesc;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;
import sytavio.notes.DentalNotesMgr;
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.PlanBaseTreeModel;
import sytavio.txplan.datamodel.TreatedProblem;
import cyrerex.LAFConstants;
import solmetra.types.CUser;
import javax.swing.Icon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import sytavio.ui.CaseHistoryPanel;
import cyrerex.datatips.DataTipManager;

/**
 * Implements three listener interfaces. IPatientChangeListener delivers setPatient.
 * DentalNoteListener delivers addNote, clearNotes and addedLastNote while notes are replayed.
 * AlertConditionListener delivers the medical alert calls. All of them feed the same static data
 * model.
 */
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

    /**
     * Static so that hidePlanTabs can set it before any panel exists; it is the first component of
     * the dental record's menu buttons panel, and showPlanContent empties and refills it while a
     * plan step is open.
     */
    private static JTabbedPane m_TabPane;
    /**
     * These four host tabs are found by matching tab titles against the TabDesc names; a tab that
     * is not found stays null, and setupDetailing then has no target to select for that mode.
     */
    private static Component m_PxTab; //Problems, Goals, Benefits
    private static Component m_PlanTab; //Tx Planning and Tx Plans
    private static Component m_HLPlanTab; //Prioritize planning and high level plans
    private static Component m_SchedulingTab;
    //showing the CPlans that are in DB
    private Hashtable<Integer, TreatmentPlan> m_UserCPlans=new Hashtable<Integer, TreatmentPlan>(); //keeps dr's plans, only for the loaded pat
    /**
     * Every stored plan row of the patient, roots and later versions alike, not only the newest
     * version of each chain.
     */
    private LinkedList<TreatmentPlan>  m_AllPlans=new LinkedList<TreatmentPlan>();
    /**
     * latest plan is also kept separately
     */
    private LinkedList<CTreatmentPlan> m_CurrentCPlanList=new LinkedList<CTreatmentPlan>();
    /**
     * The plan open in the step tabs; saving, approving, printing and the plan list highlight all
     * act on it, and a successful save replaces it with a new object for the new version.
     */
    private CTreatmentPlan m_TheCPlan; //latest plan

    /**
     * Kept so that the plan list selection listener can enable approve, delete and rename for the
     * chosen row; the revert action is kept as well, but its enabled state is never changed after
     * creation.
     */
    private AbstractAction m_PlanListApprovePlan;
    private AbstractAction m_PlanListDeletePlan;
    private AbstractAction m_PlanListRenamePlan;
    private AbstractAction m_PlanListRevertPlan;
    /**
     * Replaced by a new JTable each time createPlanListTable runs, so its tooltip code, selection
     * listener and renderer are installed there and in resetPlanListTable.
     */
    private javax.swing.JTable m_PlanListTable;
    private javax.swing.JScrollPane m_PlanListScrollPane;
    /**
     * The step tab pane; its selected index decides when the plan is saved, which host menu tab is
     * shown and where menu picks go in updateTreatmentOption.
     */
    private javax.swing.JTabbedPane mainLevel;
    /**
     * This panel, set in initGUI and used as the dialog parent and as the owner passed to each new
     * data model.
     */
    private TreatmentPlanPanel m_Panel;
    private javax.swing.JPanel m_PlanList;
    private javax.swing.JPanel problemListPage;
    private javax.swing.JPanel problemsPage;
    private javax.swing.JPanel optionsPage;
    private javax.swing.JPanel plansPage;
    private javax.swing.JPanel shortPlansPage;

    /**
     * Date and time captured when a plan is reset; m_Date also supplies the default "Plan <date>"
     * names of new and saved plans.
     */
    private int m_Date;
    private int m_Time;
    /**
     * Counts groups recreated during replay; resetPlan sets it back to zero.
     */
    private int m_GroupNameSeed=0;
    /**
     * Clinical menu content that turns menu ids into treatment names, scheduling flags and fee
     * rules.
     */
    public RootDesc m_ClinicalContent;
    /**
     * Public and static, so the model that resetPlan creates is the one every static helper and
     * every TreatmentPlanPanel.m_DataModel reference in this class reads.
     */
    public static TreatmentPlanDataModel m_DataModel;
    private DefaultMutableTreeNode m_ExamFindingsNode; //from doing examination
    /**
     * The tree renderers also serve as the tree parts of the JTreeTables built in initGUI; the
     * problem list, source and short source trees all show the same problems view model.
     */
    protected TreeTableCellRenderer m_PListTree;
    public TreeTableCellRenderer m_PSourceTree;
    public TreeTableCellRenderer m_SourceTree;
    public TreeTableCellRenderer m_ShortSourceTree;
    protected TreeTableCellRenderer m_GroupingTree;
    private TreeTableCellRenderer m_GroupsTree;
    protected TreeTableCellRenderer m_OptionsTree;
    protected TreeTableCellRenderer m_OptionalizingTree;
    /**
     * Points at either m_LongPlanningTree or m_ShortPlanningTree, depending on the layout of the
     * loaded plan, so the planning actions work on whichever tree is on screen.
     */
    protected TreeTableCellRenderer m_PlanningTree;
    protected TreeTableCellRenderer m_LongPlanningTree;
    protected TreeTableCellRenderer m_ShortPlanningTree;
    public TreeTableCellRenderer m_DetailSelectedPlanTree;
    public TreeTableCellRenderer m_SelectedPlanTree;
    public TreeTableCellRenderer m_SequenceLeftTree;
    public TreeTableCellRenderer m_SequenceRightTree;
    /**
     * Table wrappers around the renderers; resetPlan binds each of them to its view in the new
     * model so that the models can refresh and scroll their tables.
     */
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
    /**
     * Root nodes created in initGUI; the trees themselves take their models from the data model
     * instead.
     */
    private DefaultMutableTreeNode m_SourceRoot;
    private DefaultMutableTreeNode m_GroupintRoot;
    private DefaultMutableTreeNode m_GroupsRoot;
    private DefaultMutableTreeNode m_PlanningRoot;
    private DefaultMutableTreeNode m_OptionsRoot;
    private DefaultMutableTreeNode m_PlansRoot;

    /**
     * The actions are built in initGUI, and most of them are registered in actionList so that
     * handleButtonAvailability can switch them off together when another plan opens.
     */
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
    /**
     * View and Edit share one action, which tells them apart by comparing the event source with
     * m_EditPlan.
     */
    private javax.swing.JButton m_ViewPlan;
    private JButton m_EditPlan;
    /**
     * the treatment is read only, explode only for printing
     */
    protected boolean m_ViewMode;
    /**
     * Steps describing the plan in memory; createPlanSteps rebuilds them and savePlan compares
     * them with m_SavedPlanSteps to decide whether a new version is needed.
     */
    protected LinkedList<PlanStepUnit> m_PlanSteps=new LinkedList<PlanStepUnit>();
    /**
     * State variable for the saving mechanism
     */
    public volatile boolean m_SavingPlan;
    /**
     * These start at -1 and -2, so the first tab selection always counts as a change; m_CurTab
     * also decides in updateTreatmentOption which part of the plan a menu pick goes to.
     */
    private  int m_LastTab=-1;
    private  int m_CurTab=-2;
    /**
     * Old plan type consists of Tx-Groups-Plans, new type Dx-Txs-Plans 
     */
    public static final boolean NEWTXPLAN=true;
    /**
     * Labels put in front of consult and note texts by the cell renderers; initGUI replaces them
     * with the current menu node texts, stripped of tags and always ending with a colon.
     */
    public static  String m_ConsultText="Consult:";
    public static String m_NoteText="Note:";

    /**
     * Set when the user answers Show in the non-grouped problems dialog; the source tree renderer
     * then highlights ungrouped items until resetPlan clears the flag.
     */
    private boolean m_NonGroupedCanceled=false;
    /**
     * True while setupDetailing opens a menu, so updateTreatmentOption ignores menu picks fired
     * during that opening.
     */
    private boolean m_OpeningMenu=false;
    private JCheckBox m_ShowDetailCheckBox;
    private JCheckBox m_ShowByDisciplineCheckBox;
    /**
     * Lets the user switch between the plans marked current for each plan type; combo index i
     * stands for plan type i+1.
     */
    private javax.swing.JComboBox m_CurrentPlanTypeComboBox;
    /**
     * Set by menu user actions, reset by repaint. We need immediate update when user views Create Plan.
     */
    private boolean m_ReplayNeeded=false;
    /**
     * For creating dental notes from selected planned steps
     */
    LinkedList<PlanStepUnit> m_SavedPlanSteps;
    /**
     * Split panes of the step pages; their dividers are moved to the middle when they are resized.
     */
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
    /**
     * Menu view opened by the last setupDetailing call; several actions fire its close action when
     * the treatment it details is removed or replaced.
     */
    ProgressMenuView previous=null;
    /** The treatment we may want to detail in the detail view */
    Treatment m_DetailingParent=null;
    /**
     * Copies of the host tab pane's tabs and titles, taken the first time a plan step opens and
     * used to restore the host tabs when plan content closes.
     */
    private Component[] m_NonPlanTabs=null;
    private String[] m_NonPlanTabNames=null;
    @Override
    public void clearAlerts()
    {
            // Only medical alerts are kept by this panel, so the generic clear goes to the medical
            // alert clear.
            clearAlertsM();
    }

    /**
     * Dental alerts are not held by this panel, so the dental variants have no state to change.
     */
    @Override
    public void clearAlertsD() {

    }
    @Override
    public void addAlertD(String input)
    {
        
    }
    /**
     * Medical alerts are stored as MedicalAlert nodes, which carry a note, so a chief-concern note
     * with no menu path, selection or value is built only to carry the alert text.
     */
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

        // Gives each alert a negative note id derived from the number of alerts already present:
        // the first gets -1, the second -10001, the third -20001, so alerts added one after
        // another get different ids for steps that match by note id.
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

    /**
     * Builds an alert from the text alone and removes the first list element equal to it, so
     * removal depends on how MedicalAlert equality treats an alert that has no note.
     */
    @Override
    public void removeAlertM( String input)
    {
        MedicalAlert alert= new MedicalAlert(  input);

        m_DataModel.m_MedicalAlerts.remove(alert);
    }

    /**
     * Loads all plan versions of the patient, picks the newest version of each plan chain and
     * opens the last one; a null patient saves and closes the open plan instead.
     */
    @Override
    public void setPatient( CPatient patient)
    {
        System.out.println( "TreatmentPlanPanel:setPatient:"+patient);
        // In stand-alone mode the panel tracks no patient at all.
        if(m_DR.inStandAloneMode()) 
        {
            return;
        }
        
        // Waits in 100 ms steps for a save running on another thread and gives up after 100 tries,
        // about 10 s; after that it goes on even while the save is still flagged, and an
        // interruption only shortens one step.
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
            // Saving before clearing keeps unsaved edits of the outgoing patient; the collections
            // below are replaced by new empty ones rather than cleared, so holders of the old
            // lists are not affected.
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
        
        // The time needed to read the plans is measured and logged in milliseconds.
        long nt=System.nanoTime();
        m_AllPlans=m_DR.getPlans();
        System.out.println( "TreatmentPlanPanel:setPatient:read plans:"+(float)((System.nanoTime()-nt)/1000000.0)+" ms");
        m_CurrentCPlanList=new LinkedList<CTreatmentPlan>();
        // Collects, per plan id, the attributes read while establishing links for plans whose
        // reference was not yet set.
        Hashtable<Integer, LinkedList<PlanAttr> > purusha=new Hashtable<Integer, LinkedList<PlanAttr> >();
        m_UserCPlans=new Hashtable<Integer, TreatmentPlan>();
        // A null or empty plan list goes to the else branch, which resets to an empty model with
        // no open plan.
        if(m_AllPlans!=null && m_AllPlans.size()>0)
        { //see if to be linked
            nt=System.nanoTime();
            for( TreatmentPlan aPlan:m_AllPlans)
            {
                // Every plan is indexed by id before any link is fixed, so roots can be found
                // later even when they are listed after their versions.
                m_UserCPlans.put( aPlan.getPlanID(), aPlan);
                int linkRef=0;
                if( aPlan.getPlanRef()<0) //a <0 planRef is un-established
                {
                    // Only plans with an unset, negative reference have their attributes read; the
                    // last attribute of type 401 found wins, and a plan without any gets 0 and
                    // counts as a root from then on.
                    LinkedList<PlanAttr> planAttrs=m_DR.getPlanAttrs(aPlan);
                    //forward loop to establish links
                    if( planAttrs!=null && !planAttrs.isEmpty())
                    {
                        for( PlanAttr attr:planAttrs)
                        {
                            if( attr.getAttrType()==401) //plan link attribute
                            {
                                linkRef=attr.getIntValue();

                            //now established
                            }
                        }
                        //remember it
                        purusha.put(aPlan.getPlanID(), planAttrs);
                    }
                    aPlan.setPlanRef(linkRef); //-id not-established else rootid>0 or root>=0 established
                    // The established reference is written back, so later loads of the same
                    // patient skip the attribute scan for this plan.
                    m_DR.updateTreatmentPlan(aPlan, false);//only if needed
                }
            }
            System.out.println( "TreatmentPlanPanel:setPatient:read plan attrs:"+(float)((System.nanoTime()-nt)/1000000.0)+" ms");

            //collect the root plans (there can be more than 1)
            LinkedList<TreatmentPlan> roots=new LinkedList<TreatmentPlan>();
            // Roots are plans whose reference is 0; every later version points at its root's id
            // rather than at the version before it, as savePlan creates them.
            for( TreatmentPlan plan:m_AllPlans)
            {
                if( plan.getPlanRef()==0)
                {
                    roots.add(plan);
                }
            }
            System.out.println( "TreatmentPlanPanel:setPatient:plan roots:"+roots.size());
            LinkedList<TreatmentPlan> lastScions=new LinkedList<TreatmentPlan>();
            // For each root the inner scan keeps the last plan in m_AllPlans that refers to it:
            // with root 10 and versions 11 and 14 listed in that order, the chain is shown as
            // version 14, and a root without versions stands for itself.
            for( TreatmentPlan plan:roots)
            {
                int ikka=plan.getPlanID();
                TreatmentPlan treeFor=null;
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

            // Each chain becomes one CTreatmentPlan holding the version, its attributes and, for
            // non-roots, the root plan and root attributes, which the plan list uses for the
            // created-by column.
            for( TreatmentPlan plan:lastScions)
            {
                //attrs for the root plan
                LinkedList<PlanAttr> rootAttrs=new LinkedList<PlanAttr>();
                
                // For a root the root attributes stay an empty list and the root plan argument is
                // null.
                if( plan.getPlanRef()>0)
                {
                    rootAttrs=m_DR.getPlanAttrs(m_UserCPlans.get( plan.getPlanRef()));
                }
                m_CurrentCPlanList.add(new CTreatmentPlan(plan, m_DR.getPlanAttrs(plan),
                        plan.getPlanRef()==0?null:m_UserCPlans.get( plan.getPlanRef()),
                        rootAttrs));
            }
            // The last chain in the list is opened, and an approved plan opens read-only.
            m_TheCPlan= m_CurrentCPlanList.getLast(); //latest
            m_ViewMode=m_TheCPlan.m_Approved;
            handleButtonAvailability();
            // Plan types above 1 use the short step layout; with repopulate set, resetPlan also
            // replays the patient's notes and alerts into the new model.
            resetPlan(true, m_TheCPlan.m_PlanType>1,m_TheCPlan.m_PlanType);
            // The step replay waits for addedLastNote, which runs once the replayed notes have
            // arrived; the steps built right after this from the reset model only serve as a first
            // save baseline until the replay ends and replaces it.
            m_ReplayNeeded = true;

            //get the planSteps
            createPlanSteps();
            //remember the loaded plan steps
            m_SavedPlanSteps=m_PlanSteps;

        }
        else
        {
            // With no stored plans the panel gets an empty long-layout model without replayed
            // notes, and no plan is open.
            resetPlan(false, false,1);
            m_TheCPlan=null;
            m_AllPlans=new LinkedList<TreatmentPlan>();
            m_CurrentCPlanList=new LinkedList<CTreatmentPlan>();
            m_UserCPlans=new Hashtable<Integer, TreatmentPlan>();
        }
    }	
    
	/**
	 * Rebuilds the content of m_TheCPlan in the current model by converting its attributes to
	 * steps and running them in stored order. Each step finds its target through ids set by
	 * earlier steps, so groups must come before their members, options before their treatments,
	 * plans before their options and SET_AS_CURRENT before the current plan's treatments, which is
	 * the order createPlanSteps writes. Targets that cannot be found are logged and skipped.
	 * Afterwards, problems solved by fully completed options become treated problems, the views
	 * are refreshed and a fresh step list becomes the save baseline.
	 */
	private void replayPlan() {
		
		// Nothing can be replayed when no plan is open, for example after the last plan was
		// deleted.
		if(m_TheCPlan == null) {
			System.out.println("TreatementPlanPanel:replayPlan:m_TheCPlan is null");
			
			return;
		}
		
		// Node error reporting is switched off for the whole replay and switched back on after the
		// step loop.
		Node.showError = false;
		
		LinkedList m_Attrs = m_TheCPlan.m_Attrs;
		
		// The attribute list is converted into steps in stored order; they stay in m_PlanSteps
		// until the end of the replay rebuilds the list from the model.
		m_PlanSteps = new PlanStepUnit().fromAttrs(m_Attrs);
		
		// Tells the dental record which plan id is being worked on.
		m_DR.setCurrentTreatmetPlanID(m_TheCPlan.m_Plan.getPlanID());
		
		Iterator itp = m_PlanSteps.iterator();
		
		// Labelled so that the ADD_OPTION_TO_PLAN branch can jump straight to the next step after
		// its first match.
		steps:
		while(itp.hasNext()) {
			PlanStepUnit p = (PlanStepUnit) itp.next();
						
			boolean found = false;
			
			// Steps saved without creator data inherit the plan's last update user, date and time;
			// a time of 0 counts as valid, while a user or date of 0 does not.
			if(p.m_CreatedBy <= 0 || p.m_CreatedDate <= 0 || p.m_CreatedTime < 0) {
				p.m_CreatedBy = m_TheCPlan.m_Plan.getUpdatedBy();
				p.m_CreatedDate = m_TheCPlan.m_Plan.getUpdatedDate();
				p.m_CreatedTime = m_TheCPlan.m_Plan.getUpdatedTime();
			}
			
			// The stored node id is the id the finding had as a non-problem, since createPlanSteps
			// writes a problem's old id, so the matching exam finding rebuilt from this session's
			// notes is turned back into a problem.
			if(p.m_StepType == PlanStepType.SET_AS_PROBLEM) {
				
				NonProblem px = null;

				Iterator<NonProblem> npit = m_DataModel.m_NonProblems.iterator();
				
				while(npit.hasNext()) {
					NonProblem npx = npit.next();
					if(npx.getID() == p.m_NodeId) {
						px = npx;
						break;
					}
				}
				
				if(px != null) {


					px.getNote().getNote().setNoteID(p.m_NodeId);
					
					setAsProblem(px);
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Problem Note not found:" +
							p.m_NoteId + ":" + p.m_NodeId);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_APPROVAL) {
				
				// An approval goes to every treatment with the stored id in every selected plan;
				// found becomes true as soon as any of them matches.
				Iterator itsp = m_DataModel.m_SelectedPlan.iterator();
				
				while(itsp.hasNext()) {
					Plan sp  = (Plan) itsp.next();
					
					Iterator<Treatment> tit = sp.m_Treatments.iterator();
					
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.addApproval(p.m_ApprovedBy, p.m_ApprovedDate, p.m_ApprovedTime);
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Approval not found:" +
							p.m_NoteId + ":" + p.m_NodeId);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NOTE) {
								
				// A note may belong to any kind of node, so every collection is searched and every
				// node with the stored id gets the text; the same id can sit in several lists, for
				// example in a plan and in the current plan.
				Iterator gpitx = null;
				Iterator opit = null;
				Iterator split = null;
				Iterator itmit = null;
				Iterator vstit = null;
				Iterator sit5 = null;
				
				found = false;
				
				String s = null;
				
				// The text is copied; a step without text clears the note of every matching node.
				if(p.m_NoteText != null) s = new String(p.m_NoteText);
				
				for(Group g : m_DataModel.m_Groups) {
					if(g.getID() == p.m_NodeId) {
						g.m_NoteText = s;
						found = true;
					}
				}
				
				// Problems are matched on their old id, the id they were stored under, and the
				// copies of the same problem held by groups get the text as well.
				for(Problem prb : m_DataModel.m_Problems) {
					if(prb.m_OldId == p.m_NodeId) {
						prb.m_NoteText = s;
						found = true;
						
						gpitx = m_DataModel.m_Groups.iterator();
						
						while(gpitx.hasNext()) {
							Group grp = (Group) gpitx.next();
							
							Iterator ngit2 = grp.m_Problems.iterator();
							
							while(ngit2.hasNext()) {
								Node pn = (Node) ngit2.next();
								if(pn instanceof  Problem) {
									if(((Problem) pn).m_OldId == prb.m_OldId)
										pn.m_NoteText = s;
								}
							}
						}
					}
				}
				
				
				for(MedicalAlert ma : m_DataModel.m_MedicalAlerts) {
					if(ma.getID() == p.m_NodeId) {
						ma.m_NoteText = s;
						found = true;
					}
				}
				
				for(Diagnosis ds : m_DataModel.m_Diagnoses ) {
					if(ds.getID() == p.m_NodeId) {
						ds.m_NoteText = s;
						found = true;
					}
				}
				
				for(Prognosis pgn : m_DataModel.m_Prognoses) {
					if(pgn.getID() == p.m_NodeId) {
						pgn.m_NoteText = s;
						found = true;
					}
				}
				
				for(Etiology etl : m_DataModel.m_Etiologies){
					if(etl.getID() == p.m_NodeId) {
						etl.m_NoteText = s;
						found = true;
					}
				}
				
				for(ChiefConcern cc : m_DataModel.m_ChiefConcerns) {
					if(cc.getID() == p.m_NodeId) {
						cc.m_NoteText = s;
						found = true;
					}
				}
				
				for(Consultation cns : m_DataModel.m_Consultations) {
					if(cns.getID() == p.m_NodeId) {
						cns.m_NoteText = s;
						found = true;
					}
				}
				
				for(NonProblem np : m_DataModel.m_NonProblems) {
					if(np.getID() == p.m_NodeId) {
						np.m_NoteText = s;
						found = true;
					}
				}
				
				for(Node t : m_DataModel.m_TreatedProblems) {
					if(t.getID() == p.m_NodeId) {
						t.m_NoteText = s;
						found = true;
					}
				}


				
				// Plans are searched together with their own treatments, their options and each
				// option's treatments.
				sit5 = m_DataModel.m_Plans.iterator();
				while(sit5.hasNext()) {
					Plan pn = (Plan) sit5.next();
					if(pn.getID() == p.m_NodeId) {
						pn.m_NoteText = s;
						found = true;
					}
					
					itmit = pn.m_Treatments.iterator();
					while(itmit.hasNext()) {
						Treatment t = (Treatment) itmit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_NoteText = s;
							found = true;
						}
						
					}
					
					opit = pn.m_Options.iterator();
					while(opit.hasNext()) {
						Option op = (Option) opit.next();
						if(op.getID() == p.m_NodeId) {
							op.m_NoteText = s;
							found = true;
						}
						
						itmit = op.m_Treatments.iterator();
			        	while(itmit.hasNext()) {
			        		Treatment t = (Treatment) itmit.next();
			        		if(t.getID() == p.m_NodeId) {
			        			t.m_NoteText = s;
			        			found = true;
			        		}
			        		
			        	}
					}
					
				}
				
				// Selected plans are searched for the plan itself, its treatments and its options,
				// without going into the options' treatments.
				split = m_DataModel.m_SelectedPlan.iterator();
				while(split.hasNext()) {
					Plan pn = (Plan) split.next();
					if(pn.getID() == p.m_NodeId) {
						pn.m_NoteText = s;
						found = true;
					}
					
					itmit = pn.m_Treatments.iterator();
					while(itmit.hasNext()) {
						Treatment t = (Treatment) itmit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_NoteText = s;
							found = true;
						}
						
					}
					
					opit = pn.m_Options.iterator();
					while(opit.hasNext()) {
						Option op = (Option) opit.next();
						if(op.getID() == p.m_NodeId) {
							op.m_NoteText = s;
							found = true;
						}
						
					}
				}
				
				// Visits and the treatments scheduled in them are searched last.
				vstit = m_DataModel.m_Visits.iterator();
				while(vstit.hasNext()) {
					Visit vst = (Visit) vstit.next();
					if(vst.getID() == p.m_NodeId) {
						vst.m_NoteText = s;
						found = true;
					}
					
					Iterator<Treatment> tit = vst.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_NoteText = s;
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for Note not found:" +
						p.m_NoteId + ":" + p.m_NodeId + ":" + p.m_NoteText );
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1) {
				// Free-text input belongs to treatments only, which are searched in plans,
				// selected plans and visits; a step with a null value clears the stored text.
				Iterator split;
				
				found = false;
				
				String s = null;
				
				if(p.m_InputStringValue != null) s = new String(p.m_InputStringValue);
				
				Iterator<Plan> pit = m_DataModel.m_Plans.iterator();
				while(pit.hasNext()) {
					Plan pl = pit.next();
										
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputStringValue = s;
							found = true;
						}
					}
				}
				
				split = m_DataModel.m_SelectedPlan.iterator();
				while(split.hasNext()) {
					Plan pl = (Plan) split.next();
					
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputStringValue = s;
							found = true;
						}
					}
				}
				
				Iterator<Visit> vit = m_DataModel.m_Visits.iterator();
				while(vit.hasNext()) {
					Visit vst = vit.next();
					
					Iterator<Treatment> tit = vst.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputStringValue = s;
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for free text input not found:" +
							p.m_NoteId + ":" + p.m_NodeId + ":" + p.m_InputStringValue);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_INPUT_INFO) {
				
				found = false;
				
				// Numeric input, input type and material id are copied to every matching treatment
				// in plans, selected plans and visits.
				Iterator<Plan> pit = m_DataModel.m_Plans.iterator();
				while(pit.hasNext()) {
					Plan pl = pit.next();
										
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputDoubleValue = p.m_InputDoubleValue;
							t.m_InputType = p.m_InputType;
							t.m_MaterialID = p.m_MaterialID;
							// The material lot is copied only when the step has one; otherwise the
							// treatment keeps its own lot.
							if(p.m_MaterialLot != null)
								t.m_MaterialLot = new String(p.m_MaterialLot);
							found = true;
						}
					}
				}
				
				Iterator split = m_DataModel.m_SelectedPlan.iterator();
				while(split.hasNext()) {
					Plan pl = (Plan) split.next();
					
					Iterator<Treatment> tit = pl.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputDoubleValue = p.m_InputDoubleValue;
							t.m_InputType = p.m_InputType;
							t.m_MaterialID = p.m_MaterialID;
							if(p.m_MaterialLot != null)
								t.m_MaterialLot = new String(p.m_MaterialLot);
							found = true;
						}
					}
				}
				
				Iterator<Visit> vit = m_DataModel.m_Visits.iterator();
				while(vit.hasNext()) {
					Visit vst = vit.next();
					
					Iterator<Treatment> tit = vst.m_Treatments.iterator();
					while(tit.hasNext()) {
						Treatment t = tit.next();
						if(t.getID() == p.m_NodeId) {
							t.m_InputDoubleValue = p.m_InputDoubleValue;
							t.m_InputType = p.m_InputType;
							t.m_MaterialID = p.m_MaterialID;
							if(p.m_MaterialLot != null)
								t.m_MaterialLot = new String(p.m_MaterialLot);
							found = true;
						}
					}
				}
				
				if(!found) {
					System.out.println("TreatmentPlanPanel:replayPlan:Target for dialog input not found:" +
							p.m_NoteId + ":" + p.m_NodeId + ":" + p.m_InputDoubleValue);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_GROUP) {
				// The new group takes the stored id, so later ADD_PROBLEM_TO_GROUP, ADD_NEW_OPTION
				// and note steps, which refer to that id, can find it; a refused group is logged.
				Group g = m_DataModel.addGroup(new Group(p.m_Name));
				
				if(g != null) {
					g.setID(p.m_NodeId);
					m_GroupNameSeed++;
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding group:" +
							p.m_Name);
				}
				
				// The new group appears as the last grouping row, which is selected here.
				m_GroupingTree.setSelectionRow( m_GroupingTree.getRowCount() -1 );
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_VISIT) {
				// Visits keep their stored id so that ADD_TREATMENT_TO_VISIT and note steps can
				// find them.
				Visit v = m_DataModel.addVisit(new Visit(p.m_Name));
				
				if(v != null) {
					v.setID(p.m_NodeId);
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding visit:" +
							p.m_Name);
				}
				
				m_SequenceRightTree.setSelectionRow(m_SequenceRightTree.getRowCount()-1 );
			}
			else if(p.m_StepType == PlanStepType.ADD_PROBLEM_TO_GROUP) {
				
				// The group is found by its stored id; the member is then found by note id in each
				// source list, and a fresh node of the same kind bound to that group is added.
				Iterator git = m_DataModel.m_Groups.iterator();
				
				while(git.hasNext()) {
					Group g = (Group) git.next();
					if(g.getID() == p.m_GroupId) {
						
						{
							// Each list stops at its own first match, but all lists are searched,
							// so a note present in two lists yields two members.
							Iterator pit = m_DataModel.m_Problems.iterator();
							while(pit.hasNext()) {
								Problem pm = (Problem) pit.next();
								if(pm.getNote().getNoteID() == p.m_NoteId) {
									// The copy keeps the old id and the note and consult texts,
									// which note steps and the problem list icon match on.
									Problem npm = new Problem(pm.getNote(), pm.getName(), g);
									npm.m_OldId = pm.m_OldId;
									npm.setNoteText(pm.getNoteText());
									npm.setConsultText(pm.getConsultText());
									
									m_DataModel.addToGroup(g, npm);
									break;
								}
							}
						
						
							Iterator dit = m_DataModel.m_Diagnoses.iterator();
							while(dit.hasNext()) {
								Diagnosis ds = (Diagnosis) dit.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									Diagnosis nd = new Diagnosis(ds.getNote(),ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							dit = m_DataModel.m_Prognoses.iterator();
							while(dit.hasNext()) {
								Prognosis ds = (Prognosis) dit.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									Prognosis nd = new Prognosis(ds.getNote(), ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							dit = m_DataModel.m_Etiologies.iterator();
							while(dit.hasNext()) {
								Etiology ds = (Etiology) dit.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									Etiology nd = new Etiology(ds.getNote(), ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							Iterator att = m_DataModel.m_ChiefConcerns.iterator();
							while(att.hasNext()) {
								ChiefConcern ds = (ChiefConcern) att.next();
								if(ds.getNote().getNoteID() == p.m_NoteId) {
									ChiefConcern nd = new ChiefConcern(ds.getNote(), ds.getName(),g);
									m_DataModel.addToGroup(g, nd);
									break;
								}
							}
							
							Iterator mit = m_DataModel.m_MedicalAlerts.iterator();
							while(mit.hasNext()) {
								MedicalAlert ma = (MedicalAlert) mit.next();
								// Alerts without a note cannot match a note id and are passed
								// over.
								if(ma.getNote() != null)
									if(ma.getNote().getNoteID() == p.m_NoteId) {
										MedicalAlert nma = new MedicalAlert(ma.getNote(), ma.getName(),g);
										m_DataModel.addToGroup(g, nma);
										break;
									}
							}
							
							Iterator cnit = m_DataModel.m_Consultations.iterator();
							while(cnit.hasNext()) {
								Consultation cn = (Consultation) cnit.next();
								if(cn.getNote().getNoteID() == p.m_NoteId) {
									Consultation ncn = new Consultation(cn.getNote(), cn.getName(),g);
									m_DataModel.addToGroup(g, ncn);
									break;
								}
							}
						}
	
						// Once the group with the stored id is handled, no other group is checked.
						break;
					}
					
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_OPTION) {
				
				// addOption gets no group argument, so the group with the stored id is made the
				// selected group first; if none matches, the earlier selection stays and receives
				// the option.
				Option op = new Option(p.m_Name);
				Iterator git = m_DataModel.m_Groups.iterator();
				while(git.hasNext()) {
					Group g = (Group) git.next();
					if(g.getID() == p.m_GroupId) {
						m_DataModel.setSelectedGroup(g);
						break;
					}
				}
				// The stored id replaces the new option's id so that ADD_TREATMENT_TO_OPTION and
				// ADD_OPTION_TO_PLAN steps can find it; a refused option is logged.
				Option nop = m_DataModel.addOption(op);
				if(nop != null) {
					nop.setID(p.m_NodeId);
				} else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding option:" +
							p.m_Name);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_TREATMENT_TO_OPTION) {
				

				String nodeName = null;
				boolean addToShortPlan = false;
				// The name comes from the menu item, preferring its treatment description; a menu
				// id missing from the content gets the missing-item text, and the item's
				// scheduling flag decides whether the treatment is also meant for the short plan.
				DentalMenuItem dmi = m_ClinicalContent.getMenu(p.m_MenuId);

				if (dmi != null) {
					nodeName = dmi.getDescription();
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
						nodeName = dmi.getTxDescription();
					}
					addToShortPlan = dmi.m_ShowInScheduling;
				} else {
					nodeName = ResDR.T_CC_MISSING;
				}

				// The creator data stored in the step is kept, so the treatment keeps its original
				// creator and creation time rather than those of the replaying user.
				Object to = new Treatment(nodeName, p.m_Selection, p.m_MenuId, p.m_FatherId, addToShortPlan);
				((Treatment)to).m_CreatedDate = p.m_CreatedDate;
				((Treatment)to).m_CreatedTime = p.m_CreatedTime;
				((Treatment)to).m_CreatedBy = p.m_CreatedBy;

				// addTreatment gets no option argument, so the option with the stored option id,
				// searched through every group, is made the selected option first.
				Iterator optPrs = m_DataModel.m_Groups.iterator();
				while(optPrs.hasNext()){
					Group gr = (Group) optPrs.next();
					Iterator<Option> itOp = gr.m_Options.iterator();
					while(itOp.hasNext()) {
						Option op = itOp.next();
						
						if(op.getID() == p.m_OptionId) {
							
							m_DataModel.setSelectedOption(op);
							break;
						}
					}
				}
				// The returned treatment takes the stored id, so later visit, set and note steps
				// can refer to it; a refused treatment is logged.
				Treatment nt = m_DataModel.addTreatment((Treatment)to, null);

				if(nt != null) {
					nt.setID(p.m_NodeId);
				}
				else {
					System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to option:" +
							nodeName);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_TREATMENT_TO_CURRENT) {
				

				String nodeName = null;
				boolean addToShortPlan = false;
				DentalMenuItem dmi = m_ClinicalContent.getMenu(p.m_MenuId);

				if (dmi != null) {
					nodeName = dmi.getDescription();
					if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
						nodeName = dmi.getTxDescription();
					}
					addToShortPlan = dmi.m_ShowInScheduling;
				} else {
					nodeName = ResDR.T_CC_MISSING;
				}
				
				// In the short layout a treatment already in the selected short plan, or one whose
				// menu is not shown in scheduling, is skipped by the continue below.
				if(m_DataModel.m_IsShort && addToShortPlan) {
					Iterator it = m_DataModel.m_SelectedShortPlan.m_Treatments.iterator();
					while(it.hasNext()) {
						Treatment t = (Treatment) it.next();
						if(t.getID() == p.m_NodeId) {
							System.out.println("NODE:" + p.m_NodeId + ":ALREADY IN SELECTED PLAN");
							addToShortPlan = false;
							break;
						}
					}
				}
				if(m_DataModel.m_IsShort && addToShortPlan == false) continue;
				
				Treatment tFather = null;
				
				// The parent is looked up by the stored parent id in the list the treatment goes
				// into; a parent not replayed yet leaves m_TParent null.
				LinkedList<Treatment> listFather = 
						m_DataModel.m_IsShort ? 
								m_DataModel.m_SelectedShortPlan.m_Treatments :
								m_DataModel.getCurrentPlan().m_Treatments;

				Iterator itf = listFather.iterator();
				while(itf.hasNext()) {
					Treatment t = (Treatment) itf.next();
					if(t.getID() == p.m_TFatherId) {
						tFather = t;
						break;
					}
				}
				
				Treatment to = new Treatment(nodeName, p.m_Selection, p.m_MenuId, p.m_FatherId, addToShortPlan);
				to.m_TParent = tFather;
				to.m_CreatedDate = p.m_CreatedDate;
				to.m_CreatedTime = p.m_CreatedTime;
				to.m_CreatedBy = p.m_CreatedBy;

				// When the model accepts the treatment it takes the stored id; a null result is
				// passed over without a log entry.
				Treatment nt = m_DataModel.addDetailTreatment(to, addToShortPlan, null);
				if (nt != null) {
					nt.setID(p.m_NodeId);
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_TREATMENT_TO_VISIT) {
				// Without a current plan the step is dropped without a log entry.
				Plan pl = m_DataModel.getCurrentPlan();
				if(pl != null) {
					Treatment treat = null;
					Treatment tParent = null;
					Visit visit = null;
		
					// The stored node id is the treatment's id in the current plan, and the option
					// id field holds the visit id, matching how createPlanSteps writes visit
					// steps.
					Iterator it = pl.m_Treatments.iterator();
					while(it.hasNext()) {
						
						Treatment t = (Treatment) it.next();
						if(t.getID() == p.m_NodeId) {
							treat = t;
							break;
						}
					}
					
					it = m_DataModel.m_Visits.iterator();
					while(it.hasNext()) {
						Visit v = (Visit) it.next();
						if(v.getID() == p.m_OptionId) {
							visit = v;
							break;
						}
					}
					
					// A treatment missing from the plan but stored with a negative id is rebuilt
					// from the step's menu data and keeps that id; for -200003 the division gives
					// -2, so val is 2, index is -(-200003 + 200000) = 3 and count is 1.
					if(treat == null && p.m_NodeId < 0) {
						// negative node ids carry a count (in units of 100000) and an index
						int val = -(p.m_NodeId / 100000);
						int index = -(p.m_NodeId + val * 100000);
						
						int count = val-1;
						
						tParent = null;
						
						// nc counts the plan treatments ahead of the parent; count, index and nc
						// only go to the log.
						int nc = 0;
						Iterator it2 = pl.m_Treatments.iterator();
						while(it2.hasNext()) {
							Treatment tp = (Treatment) it2.next();
							if(tp.getID() == p.m_TFatherId) {
								tParent = tp;
								break;
							}
							nc++;
						}
						
						String nodeName = null;
						boolean addToShortPlan = false;
						DentalMenuItem dmi = m_ClinicalContent.getMenu(p.m_MenuId);

						if (dmi != null) {
							nodeName = dmi.getDescription();
							if (dmi.getTxDescription() != null && dmi.getTxDescription().length() > 0) {
								nodeName = dmi.getTxDescription();
							}
							addToShortPlan = dmi.m_ShowInScheduling;
						} else {
							nodeName = ResDR.T_CC_MISSING;
						}

						System.out.println("TreatmentPlanPanel:add to visit: count:" + count + ":" +
								"index:" + index + ":nc:" + nc + ":TP:" + tParent );
						
						Treatment to = new Treatment(nodeName, p.m_Selection, p.m_MenuId, p.m_FatherId, addToShortPlan);
						to.m_TParent = tParent;
						to.m_CreatedDate = p.m_CreatedDate;
						to.m_CreatedTime = p.m_CreatedTime;
						to.m_CreatedBy = p.m_CreatedBy;
						
						to.setID(p.m_NodeId);
						
						treat = to;
					}
					
					// The copy made for the visit takes the id stored in the group id field, which
					// is its id at that visit.
					if(treat != null && visit != null) {
						Treatment atv = m_DataModel.addToVisit(visit, treat, false);
						if(atv != null) {
							atv.setID(p.m_GroupId);
						}
					}
					else {
						System.out.println("TreatmentPlanPanel:replayPlan:Error adding treatment to visit:" +
								treat + ":" + visit + ":nodeid:" + p.m_NodeId + ":tfather:" + p.m_TFatherId);
					}
				}
			}
			else if(p.m_StepType == PlanStepType.ADD_NEW_PLAN) {
				
				// The plan is built with the layout and plan type of the current model.
				Plan pl = 
						new Plan(p.m_Name, m_DataModel.m_IsShort,
								m_DataModel.m_PlanType);
				
				// Setting the stored id both before and after addPlan keeps it even if adding
				// assigns a different id.
				pl.setID(p.m_NodeId);
				
				m_DataModel.addPlan(pl, false);
				pl.setID(p.m_NodeId);
			}
			else if(p.m_StepType == PlanStepType.ADD_OPTION_TO_PLAN) {
				
				// The plan and the option are both found by id; after the first match the labelled
				// continue moves on to the next step, so one step adds an option at most once.
				Iterator it = m_DataModel.m_Plans.iterator();
				while(it.hasNext()) {
					Plan pl = (Plan) it.next();
					if(pl.getID() == p.m_PlanId) {
						
						Iterator gr = m_DataModel.m_Groups.iterator();
						while(gr.hasNext()) {
							Group g = (Group) gr.next();
							Iterator ito  = g.m_Options.iterator();
							while(ito.hasNext()) {
								Option o = (Option) ito.next();
								if(o.getID() == p.m_NodeId) {
									m_DataModel.addToPlan(pl, o, false);
									continue steps;
								}
							}
						}
					}
				}
			}
			else if(p.m_StepType == PlanStepType.SET_AS_CURRENT) {
				Iterator it = m_DataModel.m_Plans.iterator();
				while(it.hasNext()) {
					Plan pl = (Plan) it.next();
					if(pl.getID() == p.m_PlanId) {
						// The stored plan becomes current; in the long layout its treatment list
						// is then emptied so that the ADD_TREATMENT_TO_CURRENT steps that follow
						// rebuild it with their stored ids.
						m_DataModel.setCurrentPlan(pl, false);
						if(!m_DataModel.m_IsShort)
							m_DataModel.getCurrentPlan().m_Treatments = new LinkedList<Treatment>();
						break;
					}
				}
			}
			else if(p.m_StepType == PlanStepType.SET_PROGNOSIS
			  ||p.m_StepType == PlanStepType.SET_PRICE
			  || p.m_StepType == PlanStepType.SET_PHASE
			  || p.m_StepType == PlanStepType.SET_COMPLETION
			  || p.m_StepType == PlanStepType.SET_COMPLETED){
				
				// Targets are searched in a fixed order, options and their treatments first, then
				// plans, current plan treatments and visits, and only the first node found is
				// changed.
				Option op = null;
				Treatment tp = null;
				Visit v = null;
				Plan pl = null;
				Node target = null;
				
				Iterator gpit = m_DataModel.m_Groups.iterator();
				while(gpit.hasNext()) {
					Group grp = (Group) gpit.next();
					Iterator opit = grp.m_Options.iterator();
					while(opit.hasNext()) {
						Option o = (Option) opit.next();
						if(o.getID() == p.m_NodeId) {
							op = o;
							target = op;
							break;
						}
						else {
							Iterator tit2 = o.m_Treatments.iterator();
							while(tit2.hasNext()) {
								Treatment t = (Treatment) tit2.next();
								if(t.getID() == p.m_NodeId) {
									tp = t;
									target = tp;
									break;
								}
							}
							if(target != null) break;
						}
					}
					if(target != null) break;
				}
				
				if(target == null) {
					Iterator plit = m_DataModel.m_Plans.iterator();
					while(plit.hasNext()) {
						Plan p2 = (Plan) plit.next();
						if(p2.getID() == p.m_NodeId) {
							pl = p2;
							target = pl;
							break;
						}
					}
				}
				
				if(target == null) {
					if(m_DataModel.getCurrentPlan() != null) {
						Iterator tpit = m_DataModel.getCurrentPlan().m_Treatments.iterator();
						while(tpit.hasNext()) {
							Treatment t2 = (Treatment) tpit.next();
							if(t2.getID() == p.m_NodeId) {
								tp = t2;
								target = tp;
								break;
							}
						}
					}
				}
				
				if(target == null) {
					Iterator vit = m_DataModel.m_Visits.iterator();
					while(vit.hasNext()) {
						Visit vp = (Visit) vit.next();
						if(vp.getID() == p.m_NodeId) {
							v = vp;
							target = v;
							break;
						}
					}
				}
				
				if(target != null) {
					if(p.m_StepType == PlanStepType.SET_PROGNOSIS) {
						target.setPrognosis(p.m_Prognosis);
					}
					else if(p.m_StepType == PlanStepType.SET_PRICE) {
						target.setCostEstimate(p.m_Price);
					}
					else if(p.m_StepType == PlanStepType.SET_PHASE) {
						target.setPhase(p.m_Phase);
					}
					else if(p.m_StepType == PlanStepType.SET_COMPLETED) {
						System.out.println("SET_COMPLETED:" + p.m_CompletedDate);
						// A completed date of zero or less clears the completed state instead of
						// setting it, unless the step carries the completed flag of a saved plan.
						if(p.m_CompletedDate > 0) {
							target.m_Completed = true;
							target.m_Completion = RxTimeTools.getCalendar(p.m_CompletedDate).getTime();
						}
						else if(p.m_Completed > 0) {
							target.m_Completed = true;
						}
						else {
							target.m_Completed = false;
							target.m_Completion = null;
						}
					}
					else if(p.m_StepType == PlanStepType.SET_COMPLETION) {
						// Read with the same default-locale date format that addSets writes with;
						// a blank value changes nothing and a value that cannot be parsed is only
						// logged.
						if(p.m_Completion != null && p.m_Completion.trim().length() > 0) {
							DateFormat df = DateFormat.getDateInstance();
							
							try {
								target.setCompletion(df.parse(p.m_Completion));
							}
							catch(ParseException ex) {
								System.out.println("TreatmentPlanPanel:invalid date string read from db:" + p.m_Completion);
							}
						}
					}
					else {
						System.out.println("TreatmentPlanPanel:nop for target:" + p + ":" + target);
					}
				}
				else {
					System.out.println("TreatmentPlanPanel:target not found for set operation:" + p);
				}
			}
			else {
				// Steps without a type are skipped silently.
				if(p.m_StepType != null) {

					System.out.println("TreatmentPlanPanel:replayPlan:na:" + p);
				}
			}
		}
		
		Node.showError = true;
		
		// An option counts as complete when none of its treatments is open, so an option without
		// treatments counts too; the problems of its group are collected once each and moved
		// afterwards, because moving removes them from the model.
		Plan currentPlan = m_DataModel.getCurrentPlan();
		if(currentPlan != null) {
			
			LinkedList<Node> npc = new LinkedList<Node>();
			
			// get treated nodes
			boolean completeOption = true;
			for(Option o : currentPlan.m_Options) {
				completeOption = true;
				for(Treatment t : o.m_Treatments) {
					if(!t.getCompleted()) {
						completeOption = false;
						break;
					}
				}
				if(completeOption) {
					for(Node pn : o.getGroup().m_Problems) {
						if(!npc.contains(pn)) npc.add(pn);
					}
				}
			}
			
			if(!npc.isEmpty()) {
				for(Node tp : npc) {
					setAsTreatedProblem(tp);
				}
			}
		}
		
		((BaseTreeModel) m_DataModel.getProblemsView()).fireTreeStructureChanged(
			((BaseTreeModel) m_DataModel.getProblemsView()).getRoot());
		
        ((BaseTreeModel) m_DataModel.getPlanningTree()).fireTreeStructureChanged(
    		((BaseTreeModel) m_DataModel.getPlanningTree()).getRoot());
        
        ((BaseTreeModel) m_DataModel.getSelectedPlanTree()).fireTreeStructureChanged(
    		((BaseTreeModel) m_DataModel.getSelectedPlanTree()).getRoot());
        
        ((BaseTreeModel) m_DataModel.getSequenceLeftTree()).fireTreeStructureChanged(
        		((BaseTreeModel) m_DataModel.getSequenceLeftTree()).getRoot());
        
        ((BaseTreeModel) m_DataModel.getSequenceRightTree()).fireTreeStructureChanged(
                ((BaseTreeModel) m_DataModel.getSequenceRightTree()).getRoot());
        
        // The five structure events above make the problems, planning, selected plan and both
        // sequence views drop their cached rows before the trees are expanded.
        expandAll();
        
        // The steps rebuilt from the replayed model become the save baseline, so a save right
        // after the replay finds nothing changed and stores no new version.
        createPlanSteps();
        m_SavedPlanSteps = m_PlanSteps;
    }

    /**
     * Waits for a running save to finish, saves the plan and tells whether the panel can be closed.
     */
    @Override
    public boolean canClose() {
        // Same wait as in setPatient, up to about 10 s, before saving without warnings.
        if (m_SavingPlan) {
            System.out.println("TreatmentPlanPanel:canClose:waiting...");
            int attempts = 0;
            do {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
                attempts++;
            } while ((m_SavingPlan) && (attempts < 100));
        }
        savePlan(false, null, false);
        return !m_Dirty;
    }

    @Override
    public void addedLastNote() {
        // Notes only matter while a patient is tracked and the record is not stand-alone.
        if ((m_DR.inStandAloneMode()) || (m_CPatient == null)) {
            return;
        }
        
        // The work is posted to the event thread, which checks user and patient again, since
        // either may be gone by the time it runs.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (m_DR.getCUser() == null) {
                    return;
                }
                if (m_DR.getCPatient() == null) {
                    return;
                }
                // Oral status is parsed into the model before any pending replay runs.
                parseOralStatus();
                // The flag set by setPatient makes the replay run once per patient load; alerts
                // are replayed again afterwards and the plan list is rebuilt so its icons match
                // the open plan.
                if (m_ReplayNeeded) {

                    m_ReplayNeeded = false;
                    replayPlan();
                    m_DR.getMedicalHistoryMgr().replayAlerts(TreatmentPlanPanel.this);
                    resetPlanListTable();
                }

                // The source trees are expanded only while the panel is visible.
                if (isVisible()) {
                    expandPListTree(m_PListTree);
                    expandConcernsTree(m_PSourceTree);
                    expandConcernsTree(m_SourceTree);
                    expandConcernsTree(m_ShortSourceTree);
                }
            }
        });
    }

    /**
     * Rebuilds the plan list table so that its new model recomputes which rows are current plans;
     * the icon renderer has to be installed again on each new table.
     */
    private void resetPlanListTable() {
        if (m_PlanListTable == null) {
            return;
        }
        createPlanListTable();
        // Column 0 shows the row's state icon, taken from the model, next to the plan name.
        m_PlanListTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (comp instanceof JLabel) {
                    JLabel lab = (JLabel) comp;
                    lab.setIcon(((PlanTableModel) table.getModel()).getIcon(row));
                    return lab;
                } else {
                    return comp;
                }
            }
        });
        m_PlanListTable.repaint();
    }

    /**
     * Parses the oral status into the model and gives the exam findings tree a fresh view,
     * expanded only when visible.
     */
    public void parseOralStatus() {
        new ParseOralStatus(m_DR, m_DataModel).parseOralStatus();
        m_DataModel.resetPListTree();
        m_PListTree.setModel(m_DataModel.getPListView());
        if (isVisible()) {
            expandPListTree(m_PListTree);
        }
        m_PListTree.repaint();
    }

    @Override
    public boolean receivesNoLongerAppliesNotes() {
        return false;
    }

    /**
     * Turns a delivered note into a source node: the recorded date and the menu path texts form a
     * header, followed by the note text, all with tags stripped; only diagnosis, radiological
     * diagnosis, chief concern, consultation, prognosis and etiology notes are kept.
     */
    @Override
    public void addNote(ADentalNote note) {
        if ((m_DR.inStandAloneMode()) || (m_CPatient == null)) {
            return;
        }
        // Skip exam approval messages
        if ((note.getDentalMenuItem() != null) && (note.getDentalMenuItem().getID() == sytavio.menueditor.MenuRoot.APPROVAL_MENU_ID)) {
            return;
        }
        MenuPath mp = note.getMenuPath();
        String headerStr = RxTimeTools.formatDate(note.getRecordedDate()) + " ";
        // The last path entry is left out and generic top-level menus are skipped, so for a path
        // of MAIN_EXAMINATION, X and Y the header is the date followed by X's text.
        for (int i = 0; i < mp.size() - 1; i++) {
            if (mp.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID || mp.getMenuIDat(i) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.MAIN_EXAMINATION) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.MAIN_RADIOGRAPHIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DISCIPLINE_GENERAL) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_GENERAL) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ENDODONTIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_ORTHODONTIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.DIAGNOSIS_PERIODONTIC) {
                continue;
            }
            if (mp.getMenuIDat(i) == MenuRoot.MAIN_DIAGNOSIS) {
                continue;
            }
            headerStr = headerStr + StrTools.stripTags(mp.getMenuText(m_ClinicalContent, i)) + " ";
        }
        String content = headerStr + StrTools.stripTags(note.asString(m_ClinicalContent, true));
        if ((note.getNoteType() == NoteTypeType.DIAGNOSES) || (note.getNoteType() == NoteTypeType.RADIOLOGICAL_DIAGNOSES)) {
            Diagnosis d = new Diagnosis(note, content);
            m_DataModel.addDiagnosis(d);
        }
        if (note.getNoteType() == NoteTypeType.CHIEF_CONCERN) {
            ChiefConcern cc = new ChiefConcern(note, content);
            m_DataModel.addChiefConcern(cc);
        }
        if (note.getNoteType() == NoteTypeType.CONSULTATION) {
            Consultation c = new Consultation(note, content);
            m_DataModel.addConsultation(c);
        }
        if (note.getNoteType() == NoteTypeType.PROGNOSES) {
            Prognosis c = new Prognosis(note, content);
            m_DataModel.addPrognosis(c);
        }
        if (note.getNoteType() == NoteTypeType.ETIOLOGIES) {
            Etiology c = new Etiology(note, content);
            m_DataModel.addEtiology(c);
        }
    }

    public void clearChiefConcerns() {
        // In stand-alone mode chief concerns are left alone.
        if (m_DR.inStandAloneMode()) {
            return;
        }
        m_DataModel.clearChiefConcerns();
    }

    /**
     * Add chief concern as string unless one with the same name is already present.
     *
     * @param note
     */
    public void addChiefConcern(String note) {
        // A concern whose name is already present is ignored, which lets clearNotes re-add all
        // concerns from the medical history without doubling them.
        for (ChiefConcern cc : m_DataModel.m_ChiefConcerns) {
            if (cc.getName().equals(note)) {
                return;
            }
        }
        // A note with no menu path, selection or value, used only to carry the concern text.
        ADentalNote anote = new ADentalNote(
                m_DR,
                0,
                null,
                NoteTypeType.CHIEF_CONCERN,
                ActionType.NONE,
                null,
                null,
                NumericInputType.NONE,
                0.0,
                null,
                null,
                new PlainSelection(),
                new MenuPath(),
                0,
                null,
                null,
                false,
                false,
                false
        );
        // If no note object could be built, nothing is added.
        if (anote.getNote() == null) {
            return;
        }
        // Give arbitrary, but negative id.
        anote.getNote().setNoteID(-m_DataModel.m_ChiefConcerns.size() - 1);
        ChiefConcern cc = new ChiefConcern(anote, note);
        m_DataModel.addChiefConcern(cc);
    }

    @Override
    public void clearNotes() {
        if ((m_DR.inStandAloneMode()) || (m_CPatient == null)) {
            return;
        }
        // Clears the exam findings, then re-adds the chief concerns recorded in the medical
        // history as text-only concerns once user and patient are known.
        if (m_DataModel != null) {
            m_DataModel.clearNonProblems();
        }
        if ((m_DR != null)
                && (m_DR.getMedicalHistoryMgr() != null)
                && (m_DR.getCUser() != null)
                && (m_DR.getCPatient() != null)) {
            for (String s : m_DR.getMedicalHistoryMgr().getChiefConcernsAsString()) {
                addChiefConcern(s);
            }
        }
    }

    public TreatmentPlanDataModel getDataModel() {
        return m_DataModel;
    }

    /**
     * Add treatment option.
     *
     * @param bd
     * @param m_PMV
     * @param buttonLabelNo
     * @param pSel
     */
    public void addTreatmentOption(ButtonDesc bd, ProgressMenuView m_PMV, int buttonLabelNo, PlainSelection pSel) {
        // In stand-alone mode no treatment is added.
        if (m_DR.inStandAloneMode()) {
            return;
        }
        // Parent menu id 0 marks the pick as top-level, so updateTreatmentOption makes the new
        // treatment the detailing parent; the button description is stored on it.
        Treatment t = updateTreatmentOption(m_PMV, 0, buttonLabelNo, pSel, false);
        if (t != null) {
            t.m_ButtonDesc = bd;
        }
    }
	
	
	//////////////////////////////UPDATE UI///////////////////////////////

	public Treatment updateTreatmentOption(ProgressMenuView m_PMV,int pMenuID,int pID,PlainSelection pSelection,boolean pWhatWhere) {
		// Turns a menu pick into a treatment and returns it, or null when nothing is done. The
		// open step tab decides the target: tab 5 adds to the detailed current plan, tab 6 or
		// short-layout tab 3 to the short plan, and tabs 3 and 4 or short-layout tab 2 to the
		// selected option; any other tab, a menu being opened or stand-alone mode does nothing. A
		// what/where pick while a treatment is remembered updates that treatment instead of making
		// a new one.
		if(m_OpeningMenu||m_DR.inStandAloneMode())return null;
		DentalMenuItem currentItem = m_ClinicalContent.getMenu(pID);
		
		//if we already selected a what/where
		//use that again... so I do not have to navigate through the menu again...
		if(pWhatWhere&&(m_WhatWhereTreatment != null)){
			// The remembered treatment takes the new site and the inputs of the menu item under
			// the mouse, or of the menu's top item when nothing is under the mouse.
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


			// Cost estimates are computed only on tabs 3 and 4 of the long layout and only for fee
			// rules longer than one character; an empty range from the fee guide shows a red
			// MISSING marker instead.
			if(m_CurTab == 3 || m_CurTab == 4){
				if(!TreatmentPlanDataModel.m_IsShort && currentItem.getFeeRule().length()>1){
					String estimate = FeeGuide.getCostRange(currentItem.getFeeRule(),pSelection);
					if(estimate != null && estimate.trim().length()>=1)m_WhatWhereTreatment.setCostEstimate(estimate);
					else{
						m_WhatWhereTreatment.m_CostEstimate = "<html><font color=red>MISSING</font></html>";
					}
				}
			}
			// Each of the six views that contains the treatment gets a change event and a table
			// refresh, and is then expanded to the treatment and scrolled to it.
			LinkedList<BaseTreeModel> lCurModelList = new LinkedList<BaseTreeModel>();
			lCurModelList.add((BaseTreeModel)m_DataModel.getOptionalizingView());
			lCurModelList.add((BaseTreeModel)m_DataModel.getOptionsTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getPlanningTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getSelectedPlanTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getDetailSelectedPlanTree());
			lCurModelList.add((BaseTreeModel)m_DataModel.getSequenceLeftTree());

			for(BaseTreeModel curTreeModel : lCurModelList){
				if(curTreeModel.getPathTo(m_WhatWhereTreatment) != null){
					curTreeModel.fireTreeNodesChanged(curTreeModel.createEvent(m_WhatWhereTreatment));	
					((AbstractTableModel)curTreeModel.getTreeTable().getModel()).fireTableDataChanged();
					// getPathTo gives the path up to the node's parent, so the node is appended to
					// form the full path.
					Object[] curParentPath = curTreeModel.getPathTo(m_WhatWhereTreatment); 
					if(curParentPath != null){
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
		// A normal pick forgets the remembered what/where treatment.
		m_WhatWhereTreatment = null;
		String txDesc = currentItem.getDescription();
		if(currentItem.getTxDescription() != null && currentItem.getTxDescription().length()>0) txDesc = currentItem.getTxDescription();
		// The new treatment's name prefers the menu item's treatment description; the inputs come
		// from the menu item under the mouse or the menu's top item.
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
		if(m_CurTab == 5){
			// A sub-menu pick (parent menu id above 0) under an existing detailing parent must
			// hang under the right ancestor. The candidates are the detailing parent and its
			// children at its level in the selected plan, with the detailing parent first, and a
			// candidate whose menu id equals the pick's parent menu id becomes the new treatment's
			// parent.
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
					// Without a match, the menu ancestors of the item under the mouse are walked
					// upward and queued until one matches a candidate or the top is reached; with
					// the path Top, A, B, item and only Top among the candidates, A and B are
					// queued and Top is where the chain starts.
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
						// Queued ancestors are created from the top down, each becoming the parent
						// of the next, and the last one becomes the parent of the picked
						// treatment; when no ancestor matched, the chain starts under the
						// detailing parent.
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
			// false means the treatment is not added to the short plan.
			createdTreatment = m_DataModel.addDetailTreatment(nTX,false,m_DetailingParent);
		}
		else if(m_CurTab == 6 || (TreatmentPlanDataModel.m_IsShort && m_CurTab == 3)){
			// Same parent search as on tab 5, but every treatment created here is added with the
			// short plan flag set.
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
			// Option treatments also need a selected option, whose treatments supply the candidate
			// parents; when no menu ancestor matches a candidate, the first ancestor created has
			// no parent.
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
			// The picked treatment is added to the selected option, with the detailing parent
			// passed along.
			createdTreatment = m_DataModel.addTreatment(nTX,m_DetailingParent);
		}else return null;
		// A treatment refused by the model ends the pick with null and no view updates.
		if(createdTreatment == null)return null;
		// A top-level pick becomes the detailing parent for the sub-menu picks that follow.
		if(pMenuID == 0)m_DetailingParent = createdTreatment;
		//set if we were using what/where or not
		if(pWhatWhere)m_WhatWhereTreatment = createdTreatment;
		else m_WhatWhereTreatment = null;
		//FeeGuide
		if(m_CurTab == 3 || m_CurTab == 4){
			if(!TreatmentPlanDataModel.m_IsShort && currentItem.getFeeRule().length()>1){
				String estimate = FeeGuide.getCostRange(currentItem.getFeeRule(),pSelection);
				if(estimate != null && estimate.trim().length()>0){
					// The estimate is kept on the new treatment only: every ancestor's estimate is
					// blanked, so in a chain Root, Mid, new both Root and Mid end up with an empty
					// estimate.
					Treatment subtotal = createdTreatment.m_TParent;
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
		// The same six views are refreshed as after a what/where update.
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

					// Here the parent path is expanded and the view scrolled to the child's row.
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
	 * Expands every row except problem rows; the row count is read again on each pass, so rows
	 * revealed by an expansion are visited later in the same loop and the whole tree opens apart
	 * from problems.
	 */
	public static void expandTree(DNDTree pTree){
		for (int i=0;i<pTree.getRowCount();i++){ 
			Object objectUnder=pTree.getPathForRow(i).getLastPathComponent();
			if(objectUnder instanceof Problem || objectUnder instanceof ProblemHelper)continue;
			// A failing expansion is printed and the loop goes on.
			try{
			pTree.expandRow(i);
			}catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

    /**
     * Same walk as expandTree for the problems views, but for discipline plan types (above 1)
     * category headers three levels deep open only when they match that discipline's diagnosis
     * menu, and problems stay closed.
     */
    public static void expandConcernsTree(DNDTree tree)
    {
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            TreePath path = tree.getPathForRow(row);

            // When not Treatment Plan (Disease Type treatment plan)
            // Dont Expand problems
            Object node = path.getLastPathComponent();
            if (TreatmentPlanDataModel.m_PlanType > 1 &&
                node instanceof String)
            {
                if (path.getPathCount() == 3) // (1)"Problem List" (2)REs / orth / pero / endo (3)Conditions
                {
                    DentalMenuItem disciplineMI = null;
                    // Types 2, 3 and 4 pick the orthodontic, periodontic and endodontic diagnosis
                    // headers; types 5 and 6 pick none, so their headers at that depth stay
                    // closed.
                    if (TreatmentPlanDataModel.m_PlanType == 2)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ORTHODONTIC);
                    if (TreatmentPlanDataModel.m_PlanType == 3)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_PERIODONTIC);
                    if (TreatmentPlanDataModel.m_PlanType == 4)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ENDODONTIC);
                    if (disciplineMI != null && ((String) node).equals(disciplineMI.getNodeText()))
                    {
                        tree.expandRow(row);
                    }
                }
                else
                {
                    tree.expandRow(row);
                }
            }
            else
            {
                if (node instanceof Problem ||
                    node instanceof ProblemHelper)
                {
                } else
                {
                    tree.expandRow(row);
                }
            }
        }
    }

    /**
     * Same as expandConcernsTree for the exam findings view, where the discipline headers sit two
     * levels deep; for the endodontic type the radiographic header opens as well.
     */
    public static void expandPListTree(DNDTree tree)
    {
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            TreePath path = tree.getPathForRow(row);

            // When not Treatment Plan (Disease Type treatment plan)
            // Dont Expand problems
            Object node = path.getLastPathComponent();
            if (TreatmentPlanDataModel.m_PlanType > 1 &&
                node instanceof String)
            {
                if (path.getPathCount() == 2) // "Problem List" (disciplines)
                {
                    DentalMenuItem disciplineMI = null;
                    if (TreatmentPlanDataModel.m_PlanType == 2)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ORTHODONTIC);
                    if (TreatmentPlanDataModel.m_PlanType == 3)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_PERIODONTIC);
                    if (TreatmentPlanDataModel.m_PlanType == 4)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ENDODONTIC);
                    if (disciplineMI != null && ((String) node).equals(disciplineMI.getNodeText()))
                    {
                        tree.expandRow(row);
                    }
                    if (path.getPathCount() == 2) // "Problem List" (disciplines)
                    {
                        // Endo list contains Endo and RE problems
                        if (TreatmentPlanDataModel.m_PlanType == 4)
                            disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.MAIN_RADIOGRAPHIC);
                        if (disciplineMI != null && ((String) node).equals(disciplineMI.getNodeText()))
                        {
                            tree.expandRow(row);
                        }
                    }
                }
                else
                {
                    tree.expandRow(row);
                }
            }
            else
            {
                if (node instanceof Problem ||
                    node instanceof ProblemHelper)
                {
                } else
                {
                    tree.expandRow(row);
                }
            }
        }
    }

    @Override
    public void setVisible(boolean visible)
    {
        // expandAll does nothing while the panel is hidden, so the trees are expanded here once it
        // becomes visible.
        super.setVisible(visible);
        expandAll();
    }

    public void expandAll()
    {
        if (!isVisible())
            return;

        expandPListTree(m_PListTree);
        expandConcernsTree(m_PSourceTree);
        expandConcernsTree(m_SourceTree);
        expandConcernsTree(m_ShortSourceTree);
        expandTree(m_GroupingTree);
        expandTree(m_GroupsTree);
        expandTree(m_OptionalizingTree);
        expandTree(m_OptionsTree);
        expandTree(m_PlanningTree);
        expandTree(m_DetailSelectedPlanTree);
        expandTree(m_SelectedPlanTree);
        expandTree(m_SequenceLeftTree);
        expandTree(m_SequenceRightTree);
    }

    public TreatmentPlanPanel(DentalRecord dentalRecord)
    {

        m_DR = dentalRecord;

        // The GUI is built only when a medical history manager exists and the record is not
        // stand-alone; otherwise the panel stays empty and most fields stay null.
        if (
                m_DR.getMedicalHistoryMgr() != null &&
                !m_DR.inStandAloneMode()
                )
        {
            try
            {
                initGUI();
            }
            catch (Exception e)
            {
                // A failure while building is printed with its stack trace and leaves the panel
                // partly built.
                System.out.println("TreatmentPlanPanel:initGUI:"+e);
                StackTraceElement[] el = e.getStackTrace();

                for (StackTraceElement s : el)
                {
                    System.out.println(s);
                }
            }
        }
    }

    /**
     * Static version of the tab hiding done at the start of initGUI, usable before any panel
     * exists: finds the host tabs by title, removes the scheduling tab, and removes both plan tabs
     * only when both are present.
     */
    public static void hidePlanTabs(DentalRecord dentalRecord)
    {

        m_DR = dentalRecord;

        JPanel menuButtonsPanel = m_DR.getMenuButtonsPanel();
        // An empty menu buttons panel leaves m_TabPane as it was.
        if (menuButtonsPanel.getComponents().length > 0)
        {
            m_TabPane = (JTabbedPane) menuButtonsPanel.getComponents()[0];
            for (int i=0; i<m_TabPane.getTabCount(); i++)
            {
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_SchedulingTabName))
                    m_SchedulingTab = m_TabPane.getComponentAt(i);
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_LLTxTabName))
                    m_PlanTab = m_TabPane.getComponentAt(i);
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_HLTxTabName))
                    m_HLPlanTab = m_TabPane.getComponentAt(i);
                if (m_TabPane.getTitleAt(i).equals(TabDesc.m_PxTabName))
                    m_PxTab = m_TabPane.getComponentAt(i);
            }
        }

        int sidx = -1;

        if (m_SchedulingTab != null)
            sidx = m_TabPane.indexOfComponent(m_SchedulingTab);

        if (sidx >= 0)
            m_TabPane.remove(sidx);

        int hidx = -1, lidx = -1;

        if (m_HLPlanTab != null)
            hidx = m_TabPane.indexOfComponent(m_HLPlanTab);

        if (m_PlanTab != null)
            lidx = m_TabPane.indexOfComponent(m_PlanTab);

        if (hidx >= 0 && lidx >= 0)
        {
            m_TabPane.remove(lidx);
            m_TabPane.remove(hidx);
        }
    }
	
	/**
	 * Builds the panel once: hooks into alerts, hides host tabs, reads labels, and creates the
	 * model, trees, actions, step pages, listeners and plan list before setting the renderers and
	 * expanding. Actions are created before the TreePanels that show them, and the tree tables
	 * before the listeners and renderers that refer to them.
	 */
	private void initGUI() {
		// From here on, medical alert changes reach addAlertM, removeAlertM and clearAlertsM.
		m_DR.getMedicalHistoryMgr().addAlertListener(this);
		
		JPanel mbp = m_DR.getMenuButtonsPanel();
		if (mbp.getComponents().length>0) {
			m_TabPane = (JTabbedPane)mbp.getComponents()[0];
			for (int i = 0; i < m_TabPane.getTabCount(); i++) {
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_SchedulingTabName))
					m_SchedulingTab = m_TabPane.getComponentAt(i);
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_LLTxTabName))
					m_PlanTab = m_TabPane.getComponentAt(i);
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_HLTxTabName))
					m_HLPlanTab = m_TabPane.getComponentAt(i);
				if (m_TabPane.getTitleAt(i).equals(TabDesc.m_PxTabName))
					m_PxTab = m_TabPane.getComponentAt(i);
			}
		}

		// delete appointment tab if visible
		int i_SchedulingTab = -1;
		// The host's scheduling and plan tabs start hidden; showPlanContent shows the matching one
		// while a plan step is open.
		if (m_SchedulingTab != null) {
			i_SchedulingTab = m_TabPane.indexOfComponent(m_SchedulingTab);
		}
		if (i_SchedulingTab >= 0)
			m_TabPane.remove(i_SchedulingTab);

		// delete both plan tabs if both are visible
		int i_HLPlanTab = -1;
		if (m_HLPlanTab != null) {
			i_HLPlanTab = m_TabPane.indexOfComponent(m_HLPlanTab);
		}
		int i_PlanTab = -1;
		if (m_PlanTab != null) {
			i_PlanTab = m_TabPane.indexOfComponent(m_PlanTab);
		}
		if (i_HLPlanTab >= 0 && i_PlanTab >= 0) {
			m_TabPane.remove(i_PlanTab);
			m_TabPane.remove(i_HLPlanTab);
		}

        // Consult and note labels take the current menu texts, so renamed menu items show up in
        // the trees.
        DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.CONSULTATION_MENU_ID);
        if (dmi!=null) {
        	String s = dmi.getNodeText();
        	m_ConsultText = StrTools.stripTags(s);
        	if (!m_ConsultText.endsWith(":")) m_ConsultText+=":";
        } else m_ConsultText = "Consult:";
        dmi = m_DR.getClinicalContent().getMenu(MenuRoot.FREE_TEXT_NOTE_MENU_ID);
        if (dmi!=null) {
        	String s = dmi.getNodeText();
        	m_NoteText = StrTools.stripTags(s);
        	if (!m_NoteText.endsWith(":")) m_NoteText+=":";
        } else m_NoteText = "Note:";
        addComponentListener(new ComponentListener() {
			@Override
			public void componentResized(ComponentEvent e) {}
			@Override
			public void componentMoved(ComponentEvent e) {}
			@Override
			public void componentShown(ComponentEvent e) {}
			@Override
			public void componentHidden(ComponentEvent e) {}});
		m_Panel = this;
		//initialize data and trees
		m_DataModel = new TreatmentPlanDataModel(m_Panel, false, 1);
		m_ClinicalContent = m_DR.getClinicalContent();

		m_Date = RxTimeTools.getDateInt();
		m_Time = RxTimeTools.getTimeInt();
		m_SourceRoot = DNDTree.createTree();
		m_GroupintRoot = DNDTree.createTree();
		m_GroupsRoot = DNDTree.createTree();
		m_PlanningRoot = DNDTree.createTree();
		m_OptionsRoot = DNDTree.createTree();
		m_PlansRoot = DNDTree.createTree();
		
		// The three problems trees share one view model, and both planning trees share the
		// planning model; only the grouping tree is editable, so groups can be renamed in place.
		m_PListTree = new TreeTableCellRenderer(m_DataModel.getPListView());
		m_PListTree.setEditable(false);
		
		m_PSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_PSourceTree.setEditable(false);
		m_SourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_SourceTree.setEditable(false);
		m_ShortSourceTree = new TreeTableCellRenderer(m_DataModel.getProblemsView());
		m_ShortSourceTree.setEditable(false);
		
		m_GroupingTree = new TreeTableCellRenderer(m_DataModel.getGroupingView());
		m_GroupsTree = new TreeTableCellRenderer(m_DataModel.getGroupsView());
		
		m_OptionalizingTree = new TreeTableCellRenderer(m_DataModel.getOptionalizingView());
		m_OptionsTree = new TreeTableCellRenderer(m_DataModel.getOptionsTree());
		
		m_ShortPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		m_LongPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		
		m_DetailSelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getDetailSelectedPlanTree());
		m_SelectedPlanTree= new TreeTableCellRenderer(m_DataModel.getSelectedPlanTree());
		m_SequenceLeftTree = new TreeTableCellRenderer(m_DataModel.getSequenceLeftTree());
		m_SequenceRightTree = new TreeTableCellRenderer(m_DataModel.getSequenceRightTree());
		
		// The long planning tree is used until a short-layout plan is loaded.
		m_PlanningTree = m_LongPlanningTree;
		
		//Editable Trees
		m_GroupingTree.setEditable(true);
	
	 	//DND
		new TreatmentPlanTransferHandler(this, m_PListTree,TransferHandler.COPY_OR_MOVE, "PListTree");
		
		// Drag and drop for the plain trees; the tree tables get their transfer handlers set
		// explicitly further down.
		new TreatmentPlanTransferHandler(this, m_PSourceTree,TransferHandler.COPY_OR_MOVE, "PSourceTree");
		new TreatmentPlanTransferHandler(this, m_ShortSourceTree,TransferHandler.COPY_OR_MOVE, "ShortSourceTree");
		new TreatmentPlanTransferHandler(this, m_SourceTree,TransferHandler.COPY_OR_MOVE, "SourceTree");
		new TreatmentPlanTransferHandler(this, m_GroupingTree,TransferHandler.COPY_OR_MOVE, "GroupingTree");

		new TreatmentPlanTransferHandler(this, m_GroupsTree,TransferHandler.COPY_OR_MOVE, "GroupsTree");

		//table cell Editor for problem groups
		class MyTreeCellEditor extends DefaultTreeCellEditor {
			DefaultTreeCellRenderer m_Renderer;
			public MyTreeCellEditor(JTree t, DefaultTreeCellRenderer r) {
				super(t, r);
				m_Renderer = r;
			}
	
            @Override
            public Component getTreeCellEditorComponent(JTree t, Object v, boolean sel, boolean e, boolean l, int i) {
            	// Only non-leaf rows such as groups get a text editor; leaf rows return the
            	// renderer component, so they show as usual but are not edited as text.
            	if (!l) return super.getTreeCellEditorComponent(t,v,sel,e,l,i);
                return renderer.getTreeCellRendererComponent(t, v, sel, e, l, i, true);
            }
        }
		m_GroupingTree.setCellEditor(new MyTreeCellEditor(m_GroupingTree, (DefaultTreeCellRenderer)m_GroupingTree.getCellRenderer()));
		
		m_GroupingTree.setShowsRootHandles(true);

		// Opens the site search over the step tabs and the current data model.
		m_FindSite = new AbstractAction(null,ResDR.loadIcon("i_ch_search_history.png")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				new SiteSearchDialog(m_DR.getMainFrame(),"Search For Site",mainLevel, m_DataModel, TreatmentPlanPanel.this).setVisible(true);
			}
		};
		m_FindSite.putValue("ShortDescription","Find Tooth Site From Treatment Plan");
		
		// Table Inserters
		m_ProblemToGroup = new AbstractAction("Add Problem To Group") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Needs a selected group; each selected node of the source tree is added to it,
				// and the trees are expanded to the new member.
				if (m_DataModel.getSelectedGroup() == null)
					return;
				TreePath A[] = m_SourceTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v != null) {
						if (v instanceof Node) {
							addNodeToSelectedGroup((Node)v, true);
						}
						m_SourceTree.repaint();
					}
				}
			}
		};
		actionList.add(m_ProblemToGroup);

		m_ProblemToPlan = new AbstractAction("Add Problem To Plan") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				if (m_DataModel.getSelectedGroup() == null)
					return;
				// Short layout: adds the selected source nodes to the selected group, then, once
				// pending events have run, expands the planning tree to the last added node and
				// selects its row in the short planning table.
				TreePath A[] = m_ShortSourceTree.getSelectionPaths();
				Node no = null;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v != null) {
						if (v instanceof Node) {
							no = addNodeToSelectedGroup((Node)v, true);
						}
						m_ShortSourceTree.repaint();
					}
				}
				if (no!=null) {
					final Node na = no;
					// getPathTo gives the path to the node's parent, and the node itself is
					// appended inside the deferred run.
					final TreePath treePath = new TreePath(((BaseTreeModel) m_PlanningTree.getModel()).getPathTo(no));
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (treePath!=null) {
								m_PlanningTree.expandPath(treePath);
								Object[] objects = treePath.getPath();
								Object[] objects2 = new Object[objects.length+1]; 
								for (int i=0;i<objects.length;i++) 
									objects2[i] = objects[i];
								objects2[objects.length] = na;
								TreePath treePath2 = new TreePath(objects2);
								m_PlanningTree.scrollPathToVisible(treePath2);
								int tr = m_PlanningTree.getRowForPath(treePath2);
								m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(tr, 0, false));
								m_ShortPlanningTreeTable.setRowSelectionInterval(tr, tr);
								m_PlanningTree.setSelectionInterval(tr, tr);
							}
						}});
				}
			}
		};
		actionList.add(m_ProblemToPlan);
		
		m_AllProblemsToPlan = new AbstractAction("Add All Problems To Plan") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Adds every problem of the model to the selected group and expands the views to
				// each one.
				if (m_DataModel.getSelectedGroup() == null) return;
				for (Problem p : m_DataModel.m_Problems) {
					if (p!=null && p instanceof Node) {
							addNodeToSelectedGroup((Node) p, true);
					}
				}
				m_ShortSourceTree.repaint();
			}
		};
		actionList.add(m_AllProblemsToPlan);
		initiallyEnabledActions.add(m_AllProblemsToPlan);
	
		
		m_OptionToPlan = new AbstractAction("Add Option To Plan") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Needs an option selected in the options tree and a plan in the planning tree;
				// the planning table's selected row is restored after the option is added.
				Object theOpt = m_OptionsTree.getSelectionPath().getLastPathComponent();
				Object thePlan = m_PlanningTree.getSelectionPath().getLastPathComponent();
				int pl = m_PlanningTreeTable.getSelectedRow();
				if ((theOpt instanceof Option) && (thePlan instanceof Plan)) {
					Option n = m_DataModel.addToPlan((Plan)thePlan, (Option)theOpt);
					if (n!=null) {
						TreePath path = new TreePath(((BaseTreeModel) m_PlanningTree.getModel()).getPathTo(n));
						m_PlanningTree.expandPath(path);
						m_PlanningTree.scrollPathToVisible(path);
					}
					if (pl>=0) m_PlanningTreeTable.setRowSelectionInterval(pl, pl);
					m_PlanningTreeTable.repaint();
				}
			}
		};
		actionList.add(m_OptionToPlan);

		// Only Add All Problems To Plan starts enabled; the others wait for a fitting selection.
		m_ProblemToGroup.setEnabled(false);
		m_ProblemToPlan.setEnabled(false);
		m_AllProblemsToPlan.setEnabled(true);
		m_OptionToPlan.setEnabled(false);
		
		m_Problem = new AbstractAction("Add To Problem List") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Exam findings and treated problems are turned back into problems of their
				// original kind.
				TreePath A[] = m_PListTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v != null) {
						if (v instanceof NonProblem) {
							setAsProblem((NonProblem) v);
						}
						if (v instanceof TreatedProblem) {
							setAsProblem((TreatedProblem) v);
						}
					}
				}
			}
		};
		actionList.add(m_Problem);
		m_Problem.setEnabled(false);
		m_NoProblem = new AbstractAction("Remove From Problem List") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Selected problems move back to the exam findings, and every tree that shows
				// sources is repainted.
				TreePath A[] = m_PSourceTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v != null && (v instanceof Problem)) {
							setAsNonProblem((Node) v);
					}
				}
				m_PListTree.repaint();
				m_PSourceTree.repaint();
				m_SourceTree.repaint();
				m_ShortSourceTree.repaint();
			}
		};
		actionList.add(m_NoProblem);
		m_NoProblem.setEnabled(false);
		// Problem Groups Actions
		m_GroupingPanelAdd = new AbstractAction("Add New Problem Group") {
			@Override
			public void actionPerformed(ActionEvent e) {

				// Finds the first unused name "Group n", starting at the group count plus one:
				// with "Group 1" and "Group 3" present the count gives 3, which is taken, so the
				// new group is "Group 4".
				int pgc = m_DataModel.m_Groups.size() + 1;

				String tag = new String("Group " + pgc);

				// find the first free group name
				do {
					boolean exists = false;
					tag = new String("Group " + pgc);
					for (Group g : m_DataModel.m_Groups) {
						if (g.getName().equals(tag))
							exists = true;
					}
					if (!exists)
						break;
					pgc++;
				} while (true);

				m_DataModel.addGroup(new Group(tag));
				// The new group is the last row, so it is selected and scrolled into view.
				m_GroupingTree.setSelectionRow(m_GroupingTree.getRowCount() - 1);
				m_GroupingTree.scrollRowToVisible(m_GroupingTree.getRowCount() - 1);
			}
		};
		actionList.add(m_GroupingPanelAdd);
		initiallyEnabledActions.add(m_GroupingPanelAdd);
		
		m_GroupingPanelRename = new AbstractAction("Rename Group") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				TreePath A[] = m_GroupingTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					// Starts editing each selected path in turn.
					m_GroupingTree.startEditingAtPath(p);
				}
			}
		};
		m_GroupingPanelRename.setEnabled(false);
		actionList.add(m_GroupingPanelRename);

		m_GroupingPanelDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Deletes selected groups and removes selected members from their group.
				for (TreePath p : m_GroupingTree.getSelectionPaths()) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v instanceof Group) {
						m_DataModel.removeGroup((Group) v);
					}
					if ((v instanceof Problem)) {
						m_DataModel.removeFromGroup((Problem) v);
					}
					if ((v instanceof Diagnosis)) {
						m_DataModel.removeFromGroup((Diagnosis) v);
					}
					if ((v instanceof Prognosis)) {
						m_DataModel.removeFromGroup((Prognosis) v);
					}
					if ((v instanceof Etiology)) {
						m_DataModel.removeFromGroup((Etiology) v);
					}
					if ((v instanceof ChiefConcern)) {
						m_DataModel.removeFromGroup((ChiefConcern) v);
					}
					if ((v instanceof MedicalAlert)) {
						m_DataModel.removeFromGroup((MedicalAlert) v);
					}
					// For a deleted group the step that created it is also dropped from
					// m_PlanSteps.
					if ((v instanceof Group)) {
						PlanStepUnit foo = null;
						for (PlanStepUnit f : m_PlanSteps) {
							if (f.m_StepType == PlanStepType.ADD_NEW_GROUP && f.m_NodeId == ((Group) v).getID()) {
								foo = f;
								break;
							}
						}
						if (foo != null)
							m_PlanSteps.remove(foo);
					}
				}
			}
		};
		m_GroupingPanelDel.setEnabled(false);
		actionList.add(m_GroupingPanelDel);

		m_OptionalizingPanelSetPrognosis = new AbstractAction("Set Prognosis") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// editColumn opens column 1 (prognosis), 2 (cost estimate) or 3 (phase) for the
				// selected rows.
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 1);
			}
		};
		actionList.add(m_OptionalizingPanelSetPrognosis);
		m_OptionalizingPanelSetPrognosis.setEnabled(false);

		m_OptionalizingPanelSetPrice = new AbstractAction("Set Cost Estimate") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 2);
			}
		};
		actionList.add(m_OptionalizingPanelSetPrice);
		m_OptionalizingPanelSetPrice.setEnabled(false);

		m_OptionalizingPanelSetPhase = new AbstractAction("Set Phase") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				editColumn(m_OptionalizingTreeTable, m_OptionalizingTree, 3);
			}
		};
		actionList.add(m_OptionalizingPanelSetPhase);
		m_OptionalizingPanelSetPhase.setEnabled(false);

		m_OptionalizingPanelAdd = new AbstractAction("Add New Option") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// An option needs a group; without a selected group a notice is shown instead.
				Group g = m_DataModel.getSelectedGroup();
				if (g == null) {
					JOptionPane
							.showOptionDialog(m_Panel, "To create a new Tretment Option select the Problem Group to associate it with.",
									"Select A Problem Group", JOptionPane.YES_NO_OPTION,
									JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Close" }, 0);
					return;
				}
				// The name is "Option " plus a letter from the option count plus one: with "Option
				// A" and "Option C" present the count is 2, C is taken, so the new option is
				// "Option D".
				String s = "Option ";
				int optioncount = m_DataModel.getSelectedGroup().getOptionCount();
				boolean exists = true;
				int idx = optioncount + 1;
				String cc = "";
				// option names are lettered A, B, C, ...
				do {
					exists = false;
					// idx + 64 maps 1 to 'A', 2 to 'B' and so on.
					Character n = new Character((char) (idx + 64));
					cc = n.toString();
					for (Option op : m_DataModel.getSelectedGroup().m_Options) {
						if (op.getName().equals(s + cc)) {
							exists = true;
							break;
						}
					}
					idx++;
				} while (exists);
				Option op = new Option(s + cc);
				m_DataModel.addOption(op);
				m_OptionalizingTree.revalidate();
				m_OptionsTree.revalidate();
				m_OptionalizingTreeTable.setRowSelectionInterval(m_OptionalizingTreeTable.getRowCount() - 1, m_OptionalizingTreeTable.getRowCount() - 1);
				m_OptionalizingTreeTable.scrollRectToVisible(m_OptionalizingTreeTable.getCellRect(m_OptionalizingTreeTable.getRowCount() - 1, 0, true));
				// Any open menu is closed, since it details another option.
				if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
			}
		};

		m_OptionalizingPanelAdd.setEnabled(false);
		actionList.add(m_OptionalizingPanelAdd);

		// Options Actions
		m_OptionalizingPanelDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				boolean closeDialog = false;
				TreePath p = m_OptionalizingTree.getSelectionPath();
				Object v = (p != null ? p.getLastPathComponent() : null);
				if (v instanceof Option) {
					m_DataModel.removeOption((Option) v);
					if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
				}
				// Removing a top-level treatment also closes the open menu, whose detailing parent
				// it may have been.
				if ((v instanceof Treatment)) {
					if (((Treatment)v).m_TParent == null) {
						closeDialog = true;
					}
					m_DataModel.removeTreatment((Treatment) v);
					if (closeDialog && previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
				}
				m_OptionalizingTreeTable.repaint();
				m_OptionsTreeTable.repaint();
			}
		};
		actionList.add(m_OptionalizingPanelDel);
		m_OptionalizingPanelDel.setEnabled(false);

		// Planning Trees Actions
		m_PlanningPanelSelect = new AbstractAction("Select As Current Plan") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The current plan cannot change in view mode, on an approved plan, or once the
				// current plan holds an approved treatment.
				if (m_ViewMode) return;
				if (m_TheCPlan.m_Approved) return;
				Plan p = m_DataModel.getCurrentPlan();
				if (p!=null && p.m_Treatments!=null) {
					for (Treatment t:p.m_Treatments) if (t.m_Approved) return;
				}
				TreePath p1 = m_PlanningTree.getSelectionPath();
				if (p1 != null) {
					Node planned = (Node) p1.getLastPathComponent();
					if (planned instanceof Plan) {
						m_DataModel.setCurrentPlan((Plan) planned);
						String s = m_DataModel.getCurrentPlan().getName();
						((TreeTableModelAdapter)m_DetailSelectedPlanTreeTable.getModel()).setColumnName(0, s);
						((TreeTableModelAdapter)m_SelectedPlanTreeTable.getModel()).setColumnName(0, s);
						// The combo shows the model's plan type; its listener returns early when
						// the type has not changed.
						m_CurrentPlanTypeComboBox.setSelectedIndex(m_DataModel.m_PlanType-1);
						return;
					}
				}
				JOptionPane.showOptionDialog(m_Panel, "Select one of the Optional Plans to Select.", "Error Selecting Plan",
						JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Close" }, 0);
			}
		};
		actionList.add(m_PlanningPanelSelect);
		m_PlanningPanelSelect.setEnabled(false);
		m_PlanningPanelAdd = new AbstractAction("Add New Plan") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				String s;
				// Next free "Plan n" name, searched like the group names.
				int pc = m_DataModel.getPlanCount() + 1;
				boolean exists = true;
				do {
					s = "Plan " + pc;
					exists = false;
					for (Plan p : m_DataModel.m_Plans) {
						if (p.getName().equals(s)) {
							exists = true;
							break;
						}
					}
					if (exists) pc++;
				} while (exists);

				Plan p = null;
				m_DataModel.addPlan(new Plan(s, m_DataModel.m_IsShort, m_DataModel.m_PlanType), true);

				// For plan type 2 every problem is added to the selected group and the new plan
				// and its second child are expanded; without a selected group the action stops
				// once the plan is added.
				if (m_DataModel.m_PlanType == 2) {
					if (m_DataModel.getSelectedGroup() == null)
						return;
					for (Problem pr : m_DataModel.m_Problems) {
						if (pr!=null && pr instanceof Node) {
								addNodeToSelectedGroup((Node) pr, false);
						}
					}
					m_ShortSourceTree.repaint();
					p = m_DataModel.m_Plans.getLast();
					BaseTreeModel treeModel = (BaseTreeModel)m_PlanningTree.getModel();
					if (treeModel.getPathTo(p)!=null) {
						TreePath path = new TreePath(treeModel.getPathTo(p));
						if (path!=null) m_PlanningTree.expandPath(path);
						Object child = treeModel.getChild(p,1);
						TreePath pathto = new TreePath(treeModel.getPathTo(child));
						if (pathto!=null) m_PlanningTree.expandPath(pathto);						
					}
				}
				
				// The second to last row is selected in both planning tables and the last row
				// scrolled into view.
				m_PlanningTreeTable.setRowSelectionInterval(m_PlanningTreeTable.getRowCount() - 2, m_PlanningTreeTable.getRowCount() - 2);
				m_PlanningTreeTable.scrollRectToVisible(m_PlanningTreeTable.getCellRect(m_PlanningTreeTable.getRowCount() - 1, 0, true));
				m_PlanningTreeTable.repaint();

				m_ShortPlanningTreeTable.setRowSelectionInterval(m_ShortPlanningTreeTable.getRowCount() - 2, m_ShortPlanningTreeTable.getRowCount() - 2);
				m_ShortPlanningTreeTable.scrollRectToVisible(m_ShortPlanningTreeTable.getCellRect(m_ShortPlanningTreeTable.getRowCount() - 1, 0, true));
				m_ShortPlanningTreeTable.repaint();
			}
		};
		actionList.add(m_PlanningPanelAdd);
		initiallyEnabledActions.add(m_PlanningPanelAdd);
		
		
		m_PlanningPanelPrint = new AbstractAction("Print") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Prints with every plan of the model, while the plan list's Print prints the
				// current plan only.
				PrintPlan pp = new PrintPlan(m_TheCPlan.m_Plan,m_DataModel.m_Plans, m_DataModel.m_Visits, m_DetailSelectedPlanTreeTable, m_DR,m_TheCPlan.m_PlanApproversS);
				pp.print();
			}
		};

		m_PlanningPanelDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Each selected plan needs a confirmation, and cancelling stops the whole
				// deletion.
				for (TreePath p : m_PlanningTree.getSelectionPaths()) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v instanceof Plan) {
						int ok = JOptionPane.showConfirmDialog(TreatmentPlanPanel.this,"<html>Are You sure you want to delete this plan?<br>You will lose all information entered into the plan.","Delete "+((Plan)v).getName(), JOptionPane.OK_CANCEL_OPTION);
						if (ok!=JOptionPane.OK_OPTION) return;
						m_DataModel.removePlan((Plan) v);
						// Both planning trees get the model's planning view again, and the one in
						// use is rebound to its table.
						m_ShortPlanningTree.setModel(m_DataModel.getPlanningTree());
						m_LongPlanningTree.setModel(m_DataModel.getPlanningTree());
						if (m_DataModel.m_IsShort) {
							m_PlanningTree = m_ShortPlanningTree;
							((BaseTreeModel)(m_DataModel.getPlanningTree())).setTreeTable(m_ShortPlanningTreeTable);
						}
						else {
							m_PlanningTree = m_LongPlanningTree;
							((BaseTreeModel)(m_DataModel.getPlanningTree())).setTreeTable(m_PlanningTreeTable);
						}
						expandTree(m_PlanningTree);
					}
					// In the short layout, problem-like nodes shown under a plan are removed from
					// every group that holds them.
					if (m_DataModel.m_IsShort) {
						if ((v instanceof Problem) || (v instanceof Diagnosis) || (v instanceof Consultation) || (v instanceof ChiefConcern) 
								|| (v instanceof MedicalAlert) || (v instanceof Prognosis) || (v instanceof Etiology)) {
							Node nv = (Node)v;
							for (Group pg : m_DataModel.m_Groups) {
								for (Node n : pg.m_Problems) {
									if (v.equals(n)) {
										m_DataModel.removeFromGroup(pg, nv);
										break;
									}
								}
							}
						}
					}
					if ((v instanceof Option)) {
						m_DataModel.removeFromPlan((Option)v);
					}
					// An approved treatment stops the whole deletion; removing a top-level one
					// closes the open menu.
					if ((v instanceof Treatment)) {
						if (((Treatment)v).m_Approved) return;
						boolean closeDialog = ((Treatment)v).m_TParent == null;
						m_DataModel.removeTreatment((Treatment) v);
						m_OptionalizingTreeTable.repaint();
						m_OptionsTreeTable.repaint();
						m_DetailSelectedPlanTreeTable.repaint();
						m_SelectedPlanTreeTable.repaint();
						if (closeDialog && previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
					}
					m_PlanningTreeTable.repaint();
					m_ShortPlanningTreeTable.repaint();
				}
			}
		};
		m_PlanningPanelDel.setEnabled(false);
		actionList.add(m_PlanningPanelDel);

		m_PlanSetCompletion = new AbstractAction("Mark Treatment As Completed") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Marks each selected treatment completed and repaints the current plan table.
				for (TreePath p : m_SelectedPlanTree.getSelectionPaths()) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if ((v instanceof Treatment)) {
						((Treatment) v).setCompleted(true);
						m_SelectedPlanTreeTable.repaint();
					}
				}
			}
		};
		m_PlanSetCompletion.setEnabled(false);
		actionList.add(m_PlanSetCompletion);

		// Selected Plan Actions
		m_PlanSetPrognosis = new AbstractAction("Set Prognosis") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Columns 1, 2 and 3 of the detailed plan hold prognosis, cost estimate and phase;
				// visits keep their date in column 2.
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 1);
			}
		};
		actionList.add(m_PlanSetPrognosis);
		m_PlanSetPrognosis.setEnabled(false);

		m_PlanSetEstimate = new AbstractAction("Set Cost Estimate") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 2);
			}
		};
		actionList.add(m_PlanSetEstimate);
		m_PlanSetEstimate.setEnabled(false);

		m_PlanSetPhase = new AbstractAction("Set Phase") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				editColumn(m_DetailSelectedPlanTreeTable, m_DetailSelectedPlanTree, 3);
			}
		};
		actionList.add(m_PlanSetPhase);
		m_PlanSetPhase.setEnabled(false);
		m_ShortPlanSetPhase = new AbstractAction("Set Phase") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				editColumn(m_ShortPlanningTreeTable, m_ShortPlanningTree, 3);
			}
		};
		actionList.add(m_ShortPlanSetPhase);
		m_ShortPlanSetPhase.setEnabled(false);

		m_VisitSetDate = new AbstractAction("Set Visit Date") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				editColumn(m_SequenceRightTreeTable, m_SequenceRightTree, 2);
			}
		};
		actionList.add(m_VisitSetDate);
		m_VisitSetDate.setEnabled(false);

		// detailed plan actions
		m_PlanDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// An approved treatment, or the child of one, stops the deletion of the rest of
				// the selection.
				boolean closeDialog = false;
				TreePath[] p = m_DetailSelectedPlanTree.getSelectionPaths();
				for (TreePath tp:p) {
					Object v = (tp != null ? tp.getLastPathComponent() : null);
					if ((v instanceof Option)) {
						m_DataModel.removeFromPlan((Option)v);
					}
					if ((v instanceof Treatment)) {
						if (((Treatment)v).m_Approved)
							return;
						else {
							if (((Treatment)v).m_TParent == null) closeDialog = true;
							else {
								if (((Treatment)v).m_TParent.m_Approved) return;
							}
						}
						m_DataModel.removeDetailTreatment((Treatment) v);
					}
					m_DetailSelectedPlanTreeTable.repaint();
					m_SelectedPlanTreeTable.repaint();
				}
				if (closeDialog && previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
			}
		};
		m_PlanDel.setEnabled(false);
		actionList.add(m_PlanDel);

		// Sequencing actions
		m_SequenceAdd = new AbstractAction("Add New Visit") {
			@Override
			public void actionPerformed(ActionEvent ev) {

				String s;
				// Next free "Visit n" name; the new visit is the last row and gets selected.
				int pc = m_DataModel.getVisitCount() + 1;
				boolean exists = true;
				do {
					s = "Visit " + pc;
					exists = false;
					for (Visit p : m_DataModel.m_Visits) {
						if (p.getName().equals(s)) {
							exists = true;
							break;
						}
					}
					if (exists)
						pc++;
				} while (exists);

				m_DataModel.addVisit(new Visit(s));
				m_SequenceRightTreeTable.setRowSelectionInterval(m_SequenceRightTreeTable.getRowCount() - 1, m_SequenceRightTreeTable.getRowCount() - 1);
				m_SequenceRightTreeTable.scrollRectToVisible(m_SequenceRightTreeTable.getCellRect(m_SequenceRightTreeTable.getRowCount() - 1, 0, true));
				m_SequenceRightTreeTable.repaint();
			}
		};
		actionList.add(m_SequenceAdd);
		initiallyEnabledActions.add(m_SequenceAdd);

		m_SequenceDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Visits are removed whole; treatments only when neither they nor their parent are
				// approved, and an approved one stops the loop.
				TreePath A[] = m_SequenceRightTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v instanceof Visit) {
						m_DataModel.removeVisit((Visit) v);
					}
					if (v instanceof Treatment) {
						if (((Treatment)v).m_Approved)
							return;
						else {
							if (((Treatment)v).m_TParent != null) {
								if (((Treatment)v).m_TParent.m_Approved) return;
							}
						}
						m_DataModel.removeFromVisit((Treatment)v);
					}
					m_SequenceRightTreeTable.repaint();
				}
			}
		};
		
		
		m_SequenceDel.setEnabled(false);
		actionList.add(m_SequenceDel);

		m_TreatmentToVisit = new AbstractAction("Add Treatment To Visit") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The target visit comes from the right-hand selection: a selected visit ends the
				// search, and a selected treatment stands for the visit that holds it.
				Visit v = null;
				TreePath A[] = m_SequenceRightTree.getSelectionPaths();
				if (A != null) {
					for (TreePath p : A) {
						Object o = (p != null ? p.getLastPathComponent() : null);
						if (o != null) {
							if (o instanceof Visit) {
								v = (Visit) o;
								break;
							}
							if (o instanceof Treatment) {
								// the visit that holds the selected treatment
								for (Visit cv:m_DataModel.m_Visits) {
									if (cv.getTreatments().contains(o)) {
										v=cv;
										break;
									}
								}
							}
						}
					}
				}
				if (v != null) {
					TreePath B[] = m_SequenceLeftTree.getSelectionPaths();
					if (B == null)
						return;
					for (TreePath q : B) {
						Object m = (q != null ? q.getLastPathComponent() : null);
						if (m != null && (m instanceof Treatment)) {
							// The right table's row selection is restored after each add; a
							// failure to restore it is ignored.
							int selectedRow = m_SequenceRightTreeTable.getSelectedRow();
							m_DataModel.addToVisit(v,(Treatment)m, true);
							if (selectedRow>=0) 
								try {
									m_SequenceRightTreeTable.setRowSelectionInterval(selectedRow, selectedRow);
								} catch (Exception e) {}
						}
					}
				}
			}
		};
		m_TreatmentToVisit.setEnabled(false);
		actionList.add(m_TreatmentToVisit);

		m_ScheduledTreatmentDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				TreePath A[] = m_SequenceLeftTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object o = (p != null ? p.getLastPathComponent() : null);
					if (o != null) {
						if (o instanceof Treatment) {
							if (((Treatment)o).m_Approved)
								return;
							else {
								if (((Treatment)o).m_TParent != null) {
									if (((Treatment)o).m_TParent.m_Approved) return;
								}
							}
							m_DataModel.removeDetailTreatment((Treatment)o);
						}
					}
				}
				// After removing the selected left-hand treatments the open menu is closed.
				if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
			}
		};
		m_ScheduledTreatmentDel.setEnabled(false);
		actionList.add(m_ScheduledTreatmentDel);

		// approval actions
		m_ApprovePhase= new AbstractAction("Approve Phase") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Works on a phase header row: an "<approved>" prefix of 10 characters is cut off,
				// and the title is compared with the titles of phases 1 to 3 and with "Phase n/a",
				// which stands for phase 0; any other row does nothing.
				TreePath p = m_SelectedPlanTree.getSelectionPath();
				Object o = p!=null ? p.getLastPathComponent() : null;
				String phasetitle = null;
				int phase = -1;
				if (o instanceof String) phasetitle = new String((String)o);
				if (phasetitle.startsWith("<approved>")) phasetitle = phasetitle.substring(10,phasetitle.length());
				if (Node.intToPhaseTitle(1, m_DataModel.m_IsShort,m_DataModel.m_PlanType).equals(phasetitle)) phase = 1;
				if (Node.intToPhaseTitle(2, m_DataModel.m_IsShort,m_DataModel.m_PlanType).equals(phasetitle)) phase = 2;
				if (Node.intToPhaseTitle(3, m_DataModel.m_IsShort,m_DataModel.m_PlanType).equals(phasetitle)) phase = 3;
				if ("Phase n/a".equals(phasetitle)) phase = 0;
				if (phase<0) {
					return;
				}
				// A phase without treatments gets a notice instead of an approval.
				LinkedList<Treatment> list = m_DataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(), phase);
				if (list.isEmpty()) {
					JOptionPane.showMessageDialog(m_Panel, null, "Phase Does Not Contain Any Treatments", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				list.getFirst().getID();
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan Phase");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for "+phasetitle);
				// Approval needs a user returned by the approve dialog who has permission 100; a
				// user without it gets an error, and a cancelled dialog does nothing.
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				if (user !=null && user.hasPermission(100)) {
					LinkedList<CTreatmentPlan.ApprovalInfo> approvers = null;
					switch(phase) {
					case 1: approvers = m_TheCPlan.m_Phase1Approvers; break;
					case 2: approvers = m_TheCPlan.m_Phase2Approvers; break;
					case 3: approvers = m_TheCPlan.m_Phase3Approvers; break;
					}
					// approvers stays null for phase 0, so there are no earlier approvals to check.
					if (approvers != null) for(CTreatmentPlan.ApprovalInfo info:approvers) {
							if (info.m_ApprovedBy == user.getPersonID()) {
								int resp = JOptionPane.showConfirmDialog(m_Panel,"<html>Do you want to add another Approval by the same person?", "Phase Already Approved By "+m_DR.getDentalNotesMgr().getName(user.getPersonID()), JOptionPane.OK_CANCEL_OPTION);
								if (resp != JOptionPane.OK_OPTION)
									return;
								break;							
							}						
					}
					// Each treatment of the phase records the approval and gets an ADD_APPROVAL
					// attribute whose text holds date, time and person separated by semicolons;
					// the inserted attributes are appended to the open plan.
					LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
					m_TheCPlan.addApprover(phase, user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
					for(Treatment t:list) {
						t.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
						PlanAttr a = new PlanAttr();
						a.setPlanID(m_TheCPlan.m_Plan.getPlanID());
						a.setAttrType(300 + PlanStepType.ADD_APPROVAL.intValue());
						a.setIntValue(t.getID());
						a.setStringValue(RxTimeTools.getDateInt()+";"+RxTimeTools.getTimeInt()+";"+user.getPersonID());
						attrs.add(a);
					}
					LinkedList<PlanAttr> newAttrs = m_DR.instertPlanAttrs(attrs);
					m_TheCPlan.m_Attrs.addAll(newAttrs);
					m_SelectedPlanTreeTable.repaint();
				}
				else {
					if (user!=null) {
						String title = "No Approve Clinical Info rights error";
						String msg = "User '" + user.getName() + "' does not have the rights necessary\n"
							+ "to approve clinical info.";
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}
		};
		m_ApprovePhase.setEnabled(false);
		actionList.add(m_ApprovePhase);


		//create help texts and actions
		HelpText help0 = new HelpText( "Editing Treatment Plans", new String[] {
				"To start a new Treatment Plan first choose the type of plan to start",
				"from the drop down box and then click the <i>Start New Plan</i> button",
				"or select a previous Plan and click the <i>Edit Plan</i> button.",
				"After this proceed to the 'Step 1. Problem List' tab."
			});
		// Each help shower is bound to its step page and listens to it; pressing "?" shows the
		// help and stops it listening to that page.
		final HelpShower hsh0 = new HelpShower(help0);

		HelpText help1 = new HelpText( "Step 1. Creating The Problem List", new String[] {
			"Add Findings from the left to the Problem List on the right","either with the <i>Add To Problem List</i> button or by dragging and dropping."
		});
		final HelpShower hsh1 = new HelpShower(help1);
		AbstractAction act1 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				hsh1.show(hsh1.getParent());
				hsh1.getParent().removeComponentListener(hsh1);
			}
		};
		act1.setEnabled(true);

		HelpText help2 = new HelpText( "Step 2. Grouping Problems", new String[] {
				"1. Add new Problem Groups with the <i>Add New Problem Group</i> button",
			"2. Add Problems from the left to the Groups on the right","   either with the <i>Add Problem To Group</i> button or by dragging and dropping."
		});
		final HelpShower hsh2 = new HelpShower(help2);
		AbstractAction act2 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				hsh2.show(hsh2.getParent());
				hsh2.getParent().removeComponentListener(hsh2);
			}
		};
		act2.setEnabled(true);
		
		HelpText help3 = new HelpText( "Step 3. Creating Options", new String[] {
				"1. Select A Problem Group from the left",
			"2. Add New Options with the <i>Add New Option</i> button",
				"3. Add Treatments to Options from the TxPlan Menu",
				"4. Set Prognoses and Estimates for Treatments",
		});
		final HelpShower hsh3 = new HelpShower(help3);
		AbstractAction act3 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				hsh3.show(hsh3.getParent());
				hsh3.getParent().removeComponentListener(hsh3);
			}
		};
		act3.setEnabled(true);
		
		HelpText help4 = new HelpText( "Step 4. Creating Alternative Plans", new String[] {
				"1. Add new Plans",
			"2. Add Options to Plans",
				"3. Select a Plan as the Current Plan",
		});
		final HelpShower hsh4 = new HelpShower(help4);
		AbstractAction act4 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				hsh4.show(hsh4.getParent());
				hsh4.getParent().removeComponentListener(hsh4);
			}
		};
		act4.setEnabled(true);
		
		HelpText help5 = new HelpText( "Step 5. Detailing Selected Plan", new String[] {
				"1. Detail Treatments",
			"2. Set Phases",
		});
		final HelpShower hsh5 = new HelpShower(help5);
		AbstractAction act5 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				hsh5.show(hsh5.getParent());
				hsh5.getParent().removeComponentListener(hsh5);
			}
		};
		act5.setEnabled(true);
		
		HelpText help6 = new HelpText( "Following The Plan", new String[] {
				"1. Select and Complete Planned Treatments",
			"2. Mark Treatment As Completed",
		});
		final HelpShower hsh6 = new HelpShower(help6);
		AbstractAction act6 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				hsh6.show(hsh6.getParent());
				hsh6.getParent().removeComponentListener(hsh6);
			}
		};
		act6.setEnabled(true);
		
		HelpText help7 = new HelpText( "Scheduling and Sequencing", new String[] {
				"1. Create New Visits",
			"2. Select Treatments from the left and drag them to Visits on the right.",
		});
		final HelpShower hsh7 = new HelpShower(help7);
		AbstractAction act7 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				hsh7.show(hsh7.getParent());
				hsh7.getParent().removeComponentListener(hsh7);
			}
		};
		act7.setEnabled(true);
		
		// Show Detail and Show By Discipline switch data model flags; the discipline switch also
		// puts a new exam findings view in the tree and expands it.
		AbstractAction sdaction = new AbstractAction("Show Detail") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				m_DataModel.setShowDetail(m_ShowDetailCheckBox.isSelected());
			}
		};
		
		AbstractAction sbdaction = new AbstractAction("Show By Discipline") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				m_DataModel.setShowByDiscipline(m_ShowByDisciplineCheckBox.isSelected());
				m_PListTree.setModel(m_DataModel.getPListView());
				m_PListTree.repaint();
				expandPListTree(m_PListTree);
			}
		};

		// problem list panel
		problemListPage = new JPanel();
		// Step 1 page: exam findings on the left, treatment concerns on the right.
		problemListPage.setAlignmentX(LEFT_ALIGNMENT);
		problemListPage.setLayout(new BoxLayout(problemListPage, BoxLayout.X_AXIS));

		TreePanel problemListPanel = new TreePanel(m_PListTree, "Exam Findings",
				new Action[] { m_Problem });
		JPanel bp = problemListPanel.getButtonPanel();
		// The discipline checkbox sits among the findings panel's buttons and starts checked, as
		// resetPlan sets it.
		m_ShowByDisciplineCheckBox = new JCheckBox(sbdaction);
		bp.add(m_ShowByDisciplineCheckBox, 1);
		m_ShowByDisciplineCheckBox.setSelected(true);
		
		problemListSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		problemListSplit.add(problemListPanel);
		TreePanel problemListSourcePanel = new TreePanel(m_PSourceTree, "Treatment Concerns", new Action[] {
				m_NoProblem, null, m_FindSite, act1 });
		problemListSplit.add(problemListSourcePanel);
		problemListPage.add(problemListSplit);
		hsh1.setParent(problemListPage);
		problemListPage.addComponentListener(hsh1);
		
		// problems page
		problemsPage = new JPanel();
		problemsPage.setAlignmentX(LEFT_ALIGNMENT);
		problemsPage.setLayout(new BoxLayout(problemsPage, BoxLayout.X_AXIS));


		// Step 2 page: treatment concerns on the left, problem groups on the right.
		TreePanel problemsSourcePanel = new TreePanel(m_SourceTree, "Treatment Concerns", new Action[] { m_ProblemToGroup });
		problemsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		problemsSplit.add(problemsSourcePanel);
		TreePanel groupingPanel = new TreePanel(m_GroupingTree, "Problem Groups",
				new Action[] { m_GroupingPanelAdd, m_GroupingPanelRename, m_GroupingPanelDel, null, m_FindSite, act2 });
		hsh2.setParent(problemsPage);
		problemsPage.addComponentListener(hsh2);

		problemsSplit.add(groupingPanel);
		problemsPage.add(problemsSplit);

		((JButton) m_Problem.getValue("button")).setToolTipText("Move this Item to the Problems List folder");
		((JButton) m_NoProblem.getValue("button")).setToolTipText("Move this Item to the Exam Findings folder");
		((JButton) m_ProblemToGroup.getValue("button")).setToolTipText("Add this Problem List Item to the selected Problem Group");

		// Optionalizing Panel

		optionsPage = new JPanel();
		hsh3.setParent(optionsPage);
		optionsPage.addComponentListener(hsh3);
		//this checks for non-grouped problem list items
		optionsPage.addComponentListener(
				new ComponentListener() {
					@Override
					public void componentResized(ComponentEvent e) {}
					@Override
					public void componentMoved(ComponentEvent e) {}
					// When step 3 is shown, the model is checked for problems, consultations and
					// chief concerns that belong to no group; each is matched against group
					// members by its note.
					@Override
					public void componentShown(ComponentEvent e) {
						if (m_ViewMode) return;
						LinkedList<Node> lst = new LinkedList<Node>();
						for( Problem p:m_DataModel.m_Problems) {
							boolean match = false;
							for (Group pg:m_DataModel.m_Groups) {
								for(Node n:pg.m_Problems) {
									if (n instanceof Problem) 
										if (p.getNote().equals(((Problem)n).getNote()))
											match = true;
								}							
							}
							if (!match)	lst.add(p);
						}
						for(Consultation c:m_DataModel.m_Consultations) {
							boolean match = false;
							for (Group pg:m_DataModel.m_Groups) {
								for(Node n:pg.m_Problems) {
										if (c.getNote().equals(n.getNote())) {
											match = true;
											break;
										}
								}
								if (match) break;
							}
							if (!match)	lst.add(c);
						}
						for(ChiefConcern p:m_DataModel.m_ChiefConcerns) {
							boolean match = false;
							for (Group pg:m_DataModel.m_Groups) {
								for(Node n:pg.m_Problems) {
									if (p.getNote().equals(n.getNote())) {
										match = true;
										break;
									}
								}
								if (match) break;
							}
							if (!match)	lst.add(p);
						}
						if (lst.isEmpty()) return;
						// The warning appears only when coming from step 2, with the step tabs on
						// screen and an unapproved plan.
						if (m_LastTab==2 && 
								mainLevel.isShowing() && 
								!m_TheCPlan.m_Approved) {
							Object[] options = {"Continue",
							"Show"};
							String msg = "<html><br>The Following Problem List entries are not grouped yet:<br><br>";
							// At most 16 entries are listed, each without its html wrapper and cut
							// to 100 characters; with 20 ungrouped entries the list ends with
							// "...4 more".
							int c = 0;
							for(Node n:lst) {
								String s = n.toString();
								if (s.toLowerCase().startsWith("<html>")) s = s.substring(6,s.length());
								if (s.toLowerCase().endsWith("</html>")) s = s.substring(0,s.length()-7);
								if (s.length()>100) s = s.substring(0,100)+"...";
								msg+=s+"<br>";
								c++;
								if (c>15) {
									msg+="..."+(lst.size()-16)+" more ...<br>";
									break;
								}
							}
							msg += "<br>Are you sure you want to continue?";
							int result = JOptionPane.showOptionDialog(
								SwingUtilities.getRootPane(m_Panel),
								msg,
								"Non Grouped Problems Found",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null,     //do not use a custom Icon
								options,  //the titles of buttons
								options[1]); //default button title
							// Show returns to step 2 and turns on the yellow highlight of
							// ungrouped items in the source tree.
							if (result==1) {
								mainLevel.setSelectedIndex(2);
								m_NonGroupedCanceled = true;
							}
						}
					}
					@Override
					public void componentHidden(ComponentEvent e) {}
				});
		optionsPage.setAlignmentX(LEFT_ALIGNMENT);
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		// Step 3 page: groups on the left, options of the selected group on the right.
		TreePanel groupsPanel = new TreePanel(m_GroupsTree, "Problem Groups", new Action[] {});
		optionsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		optionsSplit.add(groupsPanel);
		m_OptionalizingTreeTable = new JTreeTable(m_OptionalizingTree);
		TreePanel optionalizingPanel = new TreePanel(m_OptionalizingTreeTable, "Treatment Options", new Action[] {
				m_OptionalizingPanelSetPrognosis, m_OptionalizingPanelSetPrice, null, m_OptionalizingPanelAdd,
				m_OptionalizingPanelDel, null, m_FindSite, act3 });

		// The tree table gets a transfer handler and is registered with its model, so the model
		// can refresh and scroll it.
		TreatmentPlanTransferHandler t6 = new TreatmentPlanTransferHandler(this, m_OptionalizingTreeTable, TransferHandler.COPY_OR_MOVE, "OptionalizingTree");
		m_OptionalizingTreeTable.setTransferHandler(t6);
		((BaseTreeModel) m_DataModel.getOptionalizingView()).setTreeTable(m_OptionalizingTreeTable);
		
		optionsSplit.add(optionalizingPanel);
		optionsPage.add(optionsSplit);

		// plans Panel
		plansPage = new JPanel();
		// Step 4 page: options on the left, alternative plans on the right.
		hsh4.setParent(plansPage);
		plansPage.addComponentListener(hsh4);
		plansPage.setAlignmentX(LEFT_ALIGNMENT);
		plansPage.setLayout(new BoxLayout(plansPage, BoxLayout.X_AXIS));
		m_OptionsTreeTable = new JTreeTable(m_OptionsTree);
		TreePanel optionsPanel = new TreePanel(m_OptionsTreeTable, "Treatment Options", new Action[] { m_OptionToPlan });
		
		TreatmentPlanTransferHandler t7 = new TreatmentPlanTransferHandler(this, m_OptionsTreeTable, TransferHandler.COPY_OR_MOVE, "OptionsTree");
		m_OptionsTreeTable.setTransferHandler(t7);
		((BaseTreeModel) m_DataModel.getOptionsTree()).setTreeTable(m_OptionsTreeTable);

		
		// The short planning table is built here and placed on the short plans page below.
		m_ShortPlanningTreeTable = new JTreeTable(m_ShortPlanningTree);
		TreatmentPlanTransferHandler t8 = new TreatmentPlanTransferHandler(this, m_ShortPlanningTreeTable, TransferHandler.COPY_OR_MOVE, "PlanningTree");
		m_ShortPlanningTreeTable.setTransferHandler(t8);
		
		m_PlanningTreeTable = new JTreeTable(m_LongPlanningTree);
		TreePanel planningPanel = new TreePanel(m_PlanningTreeTable, "Alternative Plans", new Action[] {
					m_PlanningPanelSelect, null, m_PlanningPanelAdd, m_PlanningPanelDel, m_PlanningPanelPrint, m_FindSite, act4});
		TreatmentPlanTransferHandler t9 = new TreatmentPlanTransferHandler(this, m_PlanningTreeTable, TransferHandler.COPY_OR_MOVE, "PlanningTree");
		m_PlanningTreeTable.setTransferHandler(t9);
	    ((BaseTreeModel) m_DataModel.getPlanningTree()).setTreeTable(m_PlanningTreeTable);
		
		plansSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		plansSplit.add(optionsPanel);
		plansSplit.add(planningPanel);
		plansPage.add(plansSplit);

		// ShortPlans Panel
		shortPlansPage = new JPanel();
		// hsh4 listens to both plan pages, but its parent ends up being the short plans page.
		hsh4.setParent(shortPlansPage);
		shortPlansPage.addComponentListener(hsh4);
		shortPlansPage.setAlignmentX(LEFT_ALIGNMENT);
		shortPlansPage.setLayout(new BoxLayout(shortPlansPage, BoxLayout.X_AXIS));
		// Short step 2 page: concerns with the add actions on the left, plans with the phase
		// action on the right.
		TreePanel shortSourcePanel = new TreePanel(m_ShortSourceTree, "Treatment Concerns", new Action[] { m_AllProblemsToPlan, null, m_ProblemToPlan });
		
		TreePanel shortPlanningPanel = new TreePanel(m_ShortPlanningTreeTable, "Alternative Plans", new Action[] {
			m_ShortPlanSetPhase, m_PlanningPanelSelect, m_PlanningPanelAdd, m_PlanningPanelDel, m_PlanningPanelPrint, m_FindSite, act4});
		
		shortPlansSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		shortPlansSplit.add(shortSourcePanel);
		shortPlansSplit.add(shortPlanningPanel);

		shortPlansPage.add(shortPlansSplit);

		// Updaters
		//PList
		ModelSelectionUpdater msu1 = new ModelSelectionUpdater(m_PListTree, m_DR.getModel());
		// Each tree gets a ModelSelectionUpdater for mouse clicks and moves, built with the dental
		// record's model.
		m_PListTree.addMouseMotionListener(msu1);
		m_PListTree.addMouseListener(msu1);
		//ShortSource
		ModelSelectionUpdater msu5 = new ModelSelectionUpdater(m_ShortSourceTree, m_DR.getModel());
		m_ShortSourceTree.addMouseMotionListener(msu5);
		m_ShortSourceTree.addMouseListener(msu5); 
		//PSource
		ModelSelectionUpdater msu7 = new ModelSelectionUpdater(m_PSourceTree, m_DR.getModel());
		m_PSourceTree.addMouseMotionListener(msu7);
		m_PSourceTree.addMouseListener(msu7);
		//Source
		ModelSelectionUpdater msu3 = new ModelSelectionUpdater(m_SourceTree, m_DR.getModel());
		m_SourceTree.addMouseMotionListener(msu3);
		m_SourceTree.addMouseListener(msu3); 
		//Grouping
		ModelSelectionUpdater msu4 = new ModelSelectionUpdater(m_GroupingTree, m_DR.getModel());
		m_GroupingTree.addMouseMotionListener(msu4);
		m_GroupingTree.addMouseListener(msu4); 
		m_GroupingTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Selection listeners do nothing in view mode; a selected group enables renaming
				// and becomes the model's selected group.
				if (m_ViewMode) return;
				TreePath[] A = m_GroupingTree.getSelectionPaths();
				if (A != null) {
					for (TreePath p : A) {
						Object v = p.getLastPathComponent();
						if (v instanceof Group) {
							m_GroupingPanelRename.setEnabled(true);
							selectGroup((Group) v);
							// Add Problem To Group is enabled only while Remove From Problem List
							// is enabled, which happens when a problem is selected in a source
							// tree.
							if (m_NoProblem.isEnabled())
								m_ProblemToGroup.setEnabled(true);
						} else {
							m_GroupingPanelRename.setEnabled(false);
						}
					}
				}
				// Delete is enabled for any non-empty selection.
				int c = m_GroupingTree.getSelectionCount();
				if (c >= 1) m_GroupingPanelDel.setEnabled(true);
				else m_GroupingPanelDel.setEnabled(false);
			}
		});
		//Groups
		ModelSelectionUpdater msu5a = new ModelSelectionUpdater(m_GroupsTree, m_DR.getModel());
		m_GroupsTree.addMouseMotionListener(msu5a);
		m_GroupsTree.addMouseListener(msu5a);

		m_GroupsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				// Any row selects the group it belongs to, found by walking up its path to the
				// nearest Group.
				TreePath p = m_GroupsTree.getSelectionPath();
				if (p!=null) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					Group aliumGroup=null;
					if (p.getLastPathComponent() instanceof Group) aliumGroup = (Group) p.getLastPathComponent();
					if ((p != null) && (v != null) && (p.getParentPath() != null)) {
						TreePath parentPath = p.getParentPath();
						while (parentPath!=null && !(parentPath.getLastPathComponent() instanceof Group)) {
							parentPath = parentPath.getParentPath();
						}
						if (parentPath!=null && parentPath.getLastPathComponent() instanceof Group) {
							aliumGroup = (Group) parentPath.getLastPathComponent();
						}
					}
					if (aliumGroup != null) {
						selectGroup(aliumGroup);
					}
				}
			}
		});
		//OptionalizingTree
		ModelSelectionUpdater msu6 = new ModelSelectionUpdater(m_OptionalizingTree, m_DR.getModel());
		m_OptionalizingTree.addMouseMotionListener(msu6);
		m_OptionalizingTree.addMouseListener(msu6);
		m_OptionalizingTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p = m_OptionalizingTree.getSelectionPath();
				// Delete follows any selection, and the set actions follow what the selected node
				// allows.
				m_OptionalizingPanelDel.setEnabled(p!=null);
				if (p != null && (p.getLastPathComponent() instanceof Node)) {
					Node n = (Node) p.getLastPathComponent();
					m_OptionalizingPanelSetPrognosis.setEnabled(n.canSetPrognosis());
					m_OptionalizingPanelSetPrice.setEnabled(n.canSetCostEstimate());
					m_OptionalizingPanelSetPhase.setEnabled(n.canSetPhase());
				}
				else {
					m_OptionalizingPanelSetPrognosis.setEnabled(false);
					m_OptionalizingPanelSetPrice.setEnabled(false);
					m_OptionalizingPanelSetPhase.setEnabled(false);
				}
				Object o = (p != null ? p.getLastPathComponent() : null);
				if (o instanceof Option) {
					setSelectedOption((Option)o);
				}
				// A selected treatment opens its menu in the high-level plan view.
				if ((o instanceof Treatment)) {
					Treatment t = (Treatment) o;
					setupDetailing(t, true, true, false);
				}
			}
		});
		//OptionsTree
		m_OptionsTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p1 = m_PlanningTree.getSelectionPath();
				TreePath p2 = m_OptionsTree.getSelectionPath();
				// Add Option To Plan needs a plan selected in the planning tree and an option
				// selected in the options tree at the same time.
				if (p1!=null && p2!=null && 
						(p1.getLastPathComponent() instanceof Plan) &&
						(p2.getLastPathComponent() instanceof Option))
					m_OptionToPlan.setEnabled(true);
				else {
					m_OptionToPlan.setEnabled(false);
				}
				if (p2!=null && (p2.getLastPathComponent() instanceof Treatment)) {
					Treatment t = (Treatment) p2.getLastPathComponent();
					setupDetailing(t, true, true, false);
				}
				if (p2!=null && (p2.getLastPathComponent() instanceof Option))
					setSelectedOption((Option) p2.getLastPathComponent());
			}
		});
		//PlanningTrees
		TreeSelectionListener tsl = new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Shared by both planning trees, so either layout updates the same actions.
				if (m_ViewMode) return;
				TreePath p1 = m_PlanningTree.getSelectionPath();
				TreePath p2 = m_OptionsTree.getSelectionPath();
				m_PlanningPanelDel.setEnabled(p1!=null);
				if (p1!=null && p2!=null && 
						(p1.getLastPathComponent() instanceof Plan) &&
						(p2.getLastPathComponent() instanceof Option))
					m_OptionToPlan.setEnabled(true);
				else m_OptionToPlan.setEnabled(false);
				// In the short layout a selected problem together with a selected plan enables Add
				// Problem To Plan.
				if (m_DataModel.m_IsShort) {
					TreePath p3 = m_ShortSourceTree.getSelectionPath();
					m_PlanningPanelDel.setEnabled(p1!=null);
					if (p1!=null && p3!=null && 
							(p1.getLastPathComponent() instanceof Plan) &&
							(p3.getLastPathComponent() instanceof Problem))
						m_ProblemToPlan.setEnabled(true);
					else
						m_ProblemToPlan.setEnabled(false);
				}
				boolean ok = false;
				if (p1!=null && (p1.getLastPathComponent() instanceof Plan)) {
					ok = true;
					// A selected plan in the short layout becomes the model's selected short plan.
					if (m_DataModel.m_IsShort) m_DataModel.setSelectedShortPlan((Plan) p1.getLastPathComponent());
				}
				m_PlanningPanelSelect.setEnabled(ok);
				if (p1!=null && (p1.getLastPathComponent() instanceof Treatment)) {
					Treatment t = (Treatment) p1.getLastPathComponent();
					// Only top-level treatments can get a phase in the short planning table.
					if (t.m_TParent==null) m_ShortPlanSetPhase.setEnabled(true);
					if (m_DataModel.m_IsShort) setupDetailing(t, true, false, false);
					else setupDetailing(t, true, true, false);
				}
				else {
					m_ShortPlanSetPhase.setEnabled(false);
					// For other nodes the dental model selects the site of the node's note.
					if (p1!=null && p1.getLastPathComponent() instanceof Node) {
						ADentalNote note0 = ((Node) p1.getLastPathComponent()).getNote();
						if (note0!=null) {
							m_DR.getModel().setSelection(note0.getSelection());
						}
					}
				}
				// After the event, each plan still in the planning view gets a change event and
				// the planning table is revalidated and repainted.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (Plan p:m_DataModel.m_Plans) {
							PlanBaseTreeModel model = (PlanBaseTreeModel) m_DataModel.getPlanningTree();
							model.getPathTo(p);
							if (((PlanBaseTreeModel) m_DataModel.getPlanningTree()).getPathTo(p)!=null) {
								TreeModelEvent ev = ((PlanBaseTreeModel) m_DataModel.getPlanningTree()).createEvent(p);
								if (ev!=null) 
									((PlanBaseTreeModel) m_DataModel.getPlanningTree()).fireTreeNodesChanged(ev); 
							}
						}			
						m_PlanningTreeTable.invalidate();
						m_PlanningTreeTable.revalidate();
						m_PlanningTreeTable.repaint();
					}}
				);
			}
		};
		m_LongPlanningTree.getSelectionModel().addTreeSelectionListener(tsl);
		m_ShortPlanningTree.getSelectionModel().addTreeSelectionListener(tsl);

		//SourceTrees
		TreeSelectionListener tsl1a = new TreeSelectionListener() {
			// Exam findings selection: findings and treated problems enable Add To Problem List,
			// problems enable removal, and groups and other nodes enable neither.
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p = m_PListTree.getSelectionPath();
				if (p != null) {
					Object v = p.getLastPathComponent();
					if (v instanceof Node) {
						if (v instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
						}
						else if (v instanceof NonProblem || (v instanceof TreatedProblem)) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
						}
						else if (v instanceof Problem) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(true);
						}
						else {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
						}
					}
				}
			}
		};
		m_PListTree.getSelectionModel().addTreeSelectionListener(tsl1a);
		TreeSelectionListener tsl1b = new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p = m_PSourceTree.getSelectionPath();
				if (p != null) {
					Object v = p.getLastPathComponent();
					if (v instanceof Node) {
						if (v instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						}
						else if (v instanceof NonProblem || (v instanceof TreatedProblem)) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						}
						else {
							if (v instanceof Problem) {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(true);
							}
							else {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(false);
							}
							// Add Problem To Group also needs exactly one grouping row selected.
							if (m_GroupingTree.getSelectionCount()==1) {
								m_ProblemToGroup.setEnabled(true);
							}
							else
								m_ProblemToGroup.setEnabled(false);
						}
					}
				}
			}
		};
		m_PSourceTree.getSelectionModel().addTreeSelectionListener(tsl1b);
		TreeSelectionListener tsl2 = new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p = m_ShortSourceTree.getSelectionPath();
				if (p != null) {
					Object v = p.getLastPathComponent();
					if (v instanceof Node) {
						if (v instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToPlan.setEnabled(false);
						}
						else if (v instanceof NonProblem || (v instanceof TreatedProblem)) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
							m_ProblemToPlan.setEnabled(false);
						}
						else {
							if (v instanceof Problem) {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(true);
							}
							else {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(false);
							}
							// Add Problem To Plan also needs exactly one planning row selected.
							if (m_PlanningTree.getSelectionCount()==1) {
								m_ProblemToPlan.setEnabled(true);
							}
							else m_ProblemToPlan.setEnabled(false);
						}
					}
				}
			}
		};
		m_ShortSourceTree.getSelectionModel().addTreeSelectionListener(tsl2);
		TreeSelectionListener tsl3 = new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p = m_SourceTree.getSelectionPath();
				if (p != null) {
					Object v = p.getLastPathComponent(); 
					if (v instanceof Node) {
						if (v instanceof Group) {
							m_Problem.setEnabled(false);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						}
						else if (v instanceof NonProblem || (v instanceof TreatedProblem)) {
							m_Problem.setEnabled(true);
							m_NoProblem.setEnabled(false);
							m_ProblemToGroup.setEnabled(false);
						}
						else {
							if (v instanceof Problem) {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(true);
							}
							else {
								m_Problem.setEnabled(false);
								m_NoProblem.setEnabled(false);
							}
							if (m_GroupingTree.getSelectionCount()==1) {
								m_ProblemToGroup.setEnabled(true);
							}
							else
								m_ProblemToGroup.setEnabled(false);
						}
					}
				}
			}
		};
		m_SourceTree.getSelectionModel().addTreeSelectionListener(tsl3);
		// Adjust Pane Size
		problemsPage.setPreferredSize(new Dimension(1000, 1000));

		// The panel holds only the step tab pane, laid out horizontally.
		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		mainLevel = new JTabbedPane() {
		};

		// Tab changes track the last and current tab, swap host menus and save the open plan.
		mainLevel.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int index = mainLevel.getSelectedIndex();
				// Selecting the tab that is already current changes nothing.
				if (index != m_CurTab) {
					m_LastTab = m_CurTab;
					// Leaving step 1 for a later step on an unapproved plan reminds the user to
					// enter all diagnoses first.
					if (m_LastTab==1 && index > 1 && !m_ViewMode && m_TheCPlan!=null) {
						if (!m_TheCPlan.m_Approved)
							TreatmentPlanDataModel.showInfo("Check that all relevant Diagnoses have been entered\n"
								+"before proceeding to Step 2 or further.", "Check Diagnoses");
					}
					m_CurTab = index;
					// Plan steps are tabs 2 and 3 in the short layout and tabs 3 to 6 in the long
					// layout; they swap the host tabs to the matching plan menu.
					if (m_DataModel.m_IsShort) {
						if (index == 2  || index == 3) {
							showPlanContent(true);
						} else {
							showPlanContent(false);
						}
					} else {
						if (index == 3  || index == 4 || index == 5 || index == 6) {
							showPlanContent(true);
						} else {
							showPlanContent(false);
						}
					}
					// Waits in the background when moving to a step, up to 100 × 100 ms = 10 s for a
					// running save, then saves on the event thread even if that one is still busy.
					if (index!=0) {
						// wait in the background up to 10 s for a running save, then save on the event thread
						new Thread(new Runnable() 
						{public void run() {
							if (m_SavingPlan) {
								System.out.println("TreatmentPlanPanel:planSave:waiting...");
								int cnt = 0;
								do try {
									Thread.sleep(100);
								} catch (InterruptedException e) {}
								while (m_SavingPlan && ++cnt<100);
							}
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									savePlan(true,null,false); 
									resetPlanListTable();
								}});
							}}).start();
					}		
					else {
						// Going back to the plan list saves at once on the event thread under a
						// wait cursor, so the list shows the saved version.
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						savePlan(true,null,false); 
						resetPlanListTable();
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}		
				}
			}
		});
		// Any change to the tab pane's hierarchy, such as being added, removed or shown, saves an
		// open plan without warnings.
		mainLevel.addHierarchyListener(new HierarchyListener() { 
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				if (m_TheCPlan ==null) return;
				savePlan(false,null,false);
				resetPlanListTable();
			}
		});
		add(mainLevel);
		Dimension pref;
		
		// Plan list page: a button row above the plans table.
		m_PlanList = new JPanel();
		m_PlanList.setLayout(new BoxLayout(m_PlanList,BoxLayout.Y_AXIS));
		JPanel buttonPanel = new JPanel();
		
		buttonPanel.setBackground(LAFConstants.TAB_BLUE);
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		
		AbstractAction viewPlan = new AbstractAction("Edit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// View opens read-only; an event from the Edit button switches to edit mode.
				m_ViewMode = true;
				if (e.getSource() == m_EditPlan) {
					System.out.println("TreatmentPlanPanel:EditPlan:EDIT MODE");
					m_ViewMode = false;
				}
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				// Approved plans can only be viewed.
				if (!m_ViewMode && plan.m_Approved) {
					TreatmentPlanDataModel.showInfo("Select one of the unapproved Plans in the Plan List to edit.", 
						"Select An Unapproved Plan To Edit");
					return;
				}
				System.out.println("Editing version saved on:"+RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate())
							+" "+RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()));
				// The chosen version is opened: the model is reset, oral status parsed and the
				// steps replayed at once, and step 1 is shown.
				m_TheCPlan = plan;
				resetPlan(!m_ViewMode,m_TheCPlan.m_PlanType>1,m_TheCPlan.m_PlanType);
				parseOralStatus();
				replayPlan();
				mainLevel.setSelectedIndex(1);
				handleButtonAvailability();
			}
		};
		AbstractAction deletePlanAction = new AbstractAction("Delete") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				// Plans with any recorded approval cannot be deleted.
				if (plan.m_Approved || partiallyAccepted(plan)) {
					TreatmentPlanDataModel.showInfo("Select one of the unapproved Plans in the Plan List to delete.",
							"An Approved Plan Can Not Be Deleted");
					return;
				}
				int ok = JOptionPane.showConfirmDialog(m_Panel,"Deleting a plan is irreversible.","Delete Plan "+plan.m_Plan.getPlanTitle()+"?", JOptionPane.OK_CANCEL_OPTION);
				if (ok!=JOptionPane.OK_OPTION) return;
				int cn = 0;
				LinkedList<TreatmentPlan> removeList = new LinkedList<TreatmentPlan>();
				// For a version, the root and every version referring to the same root are
				// deleted: with root 10 and versions 11 and 14, deleting 14 removes all three; a
				// root is deleted on its own.
				if (plan.m_Plan.getPlanRef()>0) {
					// delete every version that belongs to the same plan
					for (TreatmentPlan p:m_AllPlans) {
						if ((p.getPlanID() == plan.m_Plan.getPlanRef()) ||
							(p.getPlanRef() == plan.m_Plan.getPlanRef())) {
							m_UserCPlans.remove(p.getPlanID());
							m_DR.deleteTreatmentPlan(p);
							removeList.add(p);
						}
					}
					m_AllPlans.removeAll(removeList);
				}
				else {
					m_DR.deleteTreatmentPlan(plan.m_Plan);
					m_UserCPlans.remove(plan.m_Plan.getPlanID());
					m_AllPlans.remove(plan.m_Plan);
				}
				m_CurrentCPlanList.remove(plan);
				// Deleting the open plan opens the last remaining one, or an empty model when none
				// is left.
				if (m_TheCPlan==plan) {
					if (m_CurrentCPlanList.size()>0) {
						m_TheCPlan = m_CurrentCPlanList.getLast();
						m_ViewMode = m_TheCPlan.m_Approved;
						handleButtonAvailability();
						resetPlan(true,m_TheCPlan.m_PlanType>1,m_TheCPlan.m_PlanType);
						parseOralStatus();
						replayPlan();
					}
					else {
						m_TheCPlan = null;
						resetPlan(true,false,1);
						parseOralStatus();
					}
				}
				resetPlanListTable();
			}
		};

		// Index 0 is the long six-step layout, and indexes 1 to 5 are plan types 2 to 6, which use
		// the short layout.
		final JComboBox<String> m_PlanTypes = new JComboBox<>(new String[]{"6 Step General", "3 Step Specific Ortho", "3 Step Specific Perio", "3 Step Specific Endo", "3 Step General", "4 Step General"});

		AbstractAction sp = new AbstractAction("Start New Plan") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object[] options = {"Start",
									"Cancel"};
				int ok = JOptionPane.showOptionDialog(
						SwingUtilities.getRootPane(m_Panel),
						null,
						"Start New "+m_PlanTypes.getSelectedItem()+" Plan",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,     //do not use a custom Icon
						options,  //the titles of buttons
						options[1]); //default button title
				// Pressing Cancel gives NO_OPTION (1) and closing the dialog gives CLOSED_OPTION
				// (-1); only Start (0) goes on.
				if (ok!=JOptionPane.YES_OPTION) return;
				
				m_ViewMode = false;
				int pt = 1;
				boolean DetailProject = false;
				// DetailProject becomes resetPlan's short-layout flag.
				if (m_PlanTypes.getSelectedIndex()==1) { DetailProject = true; pt = 2; }
				if (m_PlanTypes.getSelectedIndex()==2) { DetailProject = true; pt = 3; }
				if (m_PlanTypes.getSelectedIndex()==3) { DetailProject = true; pt = 4; }
				if (m_PlanTypes.getSelectedIndex()==4) { DetailProject = true; pt = 5; }
				if (m_PlanTypes.getSelectedIndex()==5) { DetailProject = true; pt = 6; }
				resetPlan(true,DetailProject,pt);

				// A new plan starts with no steps, and that empty list is its save baseline.
				m_PlanSteps = new LinkedList<PlanStepUnit>();			
				String saveName = "Plan "+RxTimeTools.formatDate(m_Date);
				// The flag makes other savers wait while the plan row is created.
				m_SavingPlan = true;
				m_SavedPlanSteps = m_PlanSteps;
				// Created as a root, with reference 0, for the patient and named after m_Date.
				TreatmentPlan np = m_DR.createTreatmentPlan(saveName, m_CPatient.getPerson().getPersonID(), 0);
				if (np !=null) {
					m_AllPlans.add(np);
					PlanStepUnit snge = new PlanStepUnit();
					LinkedList<PlanAttr> attrs = snge.toAttrs(m_PlanSteps,np);
					CTreatmentPlan cp = new CTreatmentPlan(np,attrs,null,null); 
					m_TheCPlan = cp;
					m_CurrentCPlanList.add(cp);
					// The plan type is stored as an attribute of type 400 next to the empty step
					// attributes.
					PlanAttr pa = new PlanAttr();
					pa.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					pa.setAttrType(400);
					pa.setIntValue(m_DataModel.m_PlanType);
					cp.m_PlanType = m_DataModel.m_PlanType;
					attrs.add(pa);
					m_TheCPlan.m_Attrs.addAll(m_DR.instertPlanAttrs(attrs));
				}
				else {
					System.out.println("TreatmentPlanPanel:Start New Plan:error inserting new TreatmentPlan");
				}
				// The flag drops even when the row could not be created.
				m_SavingPlan = false;
				resetPlanListTable();
				expandAll();
				mainLevel.setSelectedIndex(1);
				handleButtonAvailability();
			}
		};

		final AbstractAction help = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				// The help shows over the button's grandparent, the plan list page.
				Component c = (Component)e.getSource();
				if (c!=null) {
					c = c.getParent();
					if (c!=null) {
						c = c.getParent();
						if (c!=null) {
							hsh0.show(c);
							c.removeComponentListener(hsh0);
						}
					}
				}
			}
		};
		help.setEnabled(true);

		new AbstractAction("Print Consent Form") {
			public void actionPerformed(ActionEvent e) {}
		}.setEnabled(false);

		// Prints only the current plan; without one a notice says where to select it.
		AbstractAction printPlan = new AbstractAction("Print") {
			public void actionPerformed(ActionEvent e) {
				Plan plan = m_DataModel.getCurrentPlan();
				if (plan==null) {
					String msg = "There is no Current Plan selected.  You can select the Current Plan in Step 2 or 4.";
					String title = "No Current Plan to Print";
					TreatmentPlanDataModel.showInfo(msg, title);
					return;
				}
				PrintPlan pp = new PrintPlan(m_TheCPlan.m_Plan,plan,m_DataModel.m_Visits, 
						m_DetailSelectedPlanTreeTable,m_DR,m_TheCPlan.m_PlanApproversS);
				pp.print();
			}
		}; 		printPlan.setEnabled(true);

		AbstractAction copyPlan = new AbstractAction("Copy") {
			public void actionPerformed(ActionEvent e) {
				
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				Object[] options = {"Copy",
									"Cancel"};
				String msg = "Create a copy of the plan "+plan.m_Plan.getPlanTitle();
				int ok = JOptionPane.showOptionDialog(
						SwingUtilities.getRootPane(m_Panel),
						msg,
						"Copy Plan",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,     //do not use a custom Icon
						options,  //the titles of buttons
						options[1]); //default button title
				if (ok!=JOptionPane.YES_OPTION) return;

				// The copy is based on the selected plan itself and titled "Copy of" plus its
				// title.
				copyPlan(plan,plan,"Copy of");
				
				mainLevel.setSelectedIndex(1);
				resetPlanListTable();
				handleButtonAvailability();
			}
		}; 		copyPlan.setEnabled(true);

		AbstractAction renamePlan = new AbstractAction("Rename") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				String n = new String(plan.m_Plan.getPlanTitle());
				Object out = JOptionPane.showInputDialog(
						m_Panel,
						null,
						"Rename Plan",
						JOptionPane.QUESTION_MESSAGE,
						null,
						null,
						n
                        );
				// A blank or unchanged name does nothing; otherwise the title changes on the same
				// row, without a new version.
				if ((out != null) && (out instanceof String)) {
					String s = ((String) out);
					if ((s != null && s.trim().length()>0)) {
						if (s.equals(plan.m_Plan.getPlanTitle())) return;
						TreatmentPlan p = plan.m_Plan;
						p.setPlanTitle(s);
						m_DR.updateTreatmentPlan(p, true);
						resetPlanListTable();
					}
				}
			}
		};
		renamePlan.setEnabled(true);

		AbstractAction revertPlan = new AbstractAction("Revert") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				// Offers every version in the plan's history other than the selected one.
				LinkedList<TreatmentPlan> pl = m_DR.getPlanHistory(plan.m_Plan);
				if (pl.size()>0) {
					Object[] choices = new Object[pl.size()-1];
					Integer[] ids = new Integer[pl.size() - 1];
					int c = 0;
					for (TreatmentPlan p:pl) {
						if (p.getPlanID()!=plan.m_Plan.getPlanID()) {
							choices[c] ="Id: "+ p.getPlanID() + " " + p.getPlanTitle() + " Last saved at:" + " " 
								+ RxTimeTools.formatDate(p.getUpdatedDate()) + " " + RxTimeTools.formatTime(p.getUpdatedTime()) 
								+ " By: " + m_DR.getDentalNotesMgr().getName(p.getUpdatedBy());
							ids[c] = p.getPlanID();
							c++;
						}
					}
					if (c==0) {
						JOptionPane.showMessageDialog(m_Panel, "No old plans to revert to");
						return;
					}
					Object out = JOptionPane.showInputDialog(
							m_Panel,
							null,
							"Choose a savepoint to revert to (This will create a copy)",
							JOptionPane.WARNING_MESSAGE,
							null,
							choices,
							null
	                        );
					if ((out != null) && (out instanceof String)) {
						String s = ((String) out);
						if ((s != null && s.trim().length()>0)) {
							int id = 0;
							// The chosen text is matched back to its index to find the plan id in
							// the parallel array.
							for (int y = 0; y<choices.length;y++) {
								Object o = choices[y];
								if (o.equals(out)) {
									id = ids[y];
									break;
								}
							}
							TreatmentPlan p = null;
							for (TreatmentPlan it:pl) {
								if (it.getPlanID() == id) {
									p = it;
									break;
								}								
							}
							if (p == null) return;
							// The old version is loaded with its attributes and copied under the
							// selected plan's title with the "Reverted" prefix; the old row itself
							// is left unchanged.
							LinkedList<PlanAttr> attrs = m_DR.getPlanAttrs(p);
							CTreatmentPlan np = new CTreatmentPlan(p,attrs,null,null);
							copyPlan(plan,np,"Reverted");
							resetPlanListTable();
							handleButtonAvailability();
						}
					}
				}
			}
		};
		revertPlan.setEnabled(true);

		AbstractAction approve = new AbstractAction("Approve Plan") {
			public void actionPerformed(ActionEvent e) {
				m_ViewMode = false;
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				CTreatmentPlan plan0 = m_CurrentCPlanList.get(i);
				boolean isOpen = false;
				// Only the plan that is already open can be approved.
				isOpen = plan0.equals(m_TheCPlan);
				if (!isOpen) {
					JOptionPane.showMessageDialog(m_Panel,
							"<html>Use <i>View</i> or <i>Edit</i> to open a Plan.",
							"Only the currently Opened Plan can be approved",
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				String nphmsg = "";
				Plan cp = m_DataModel.getCurrentPlan();
				int cnt = 0;
				boolean hasNonPhasedTreatments = false;
				// Treatments of the current plan with no phase, or "n/a", are listed in a warning,
				// eleven at most followed by "...".
				for(Treatment t:cp.m_Treatments) {
					String phase = t.getPhase();
					if (phase == null || phase.equals("n/a")) {
						hasNonPhasedTreatments = true;
						nphmsg += printTreatment(t)+"\n";
						if (++cnt>10) {
							nphmsg += "...\n";
							break;
						}
					}
				}
				// Without unphased treatments the question is skipped.
				int okCncl = JOptionPane.YES_OPTION;
				if (hasNonPhasedTreatments)
				okCncl = JOptionPane.showConfirmDialog(m_Panel,"The Current Plan Contains the following Non-Phased Treatments:\n\n"
						+nphmsg+"\nAre You sure you want to Approve this Plan?","Plan Contains Non-Phased Treatments",JOptionPane.YES_NO_OPTION);
				// Closing the dialog returns CLOSED_OPTION; only Yes goes on to approval.
				if (okCncl!=JOptionPane.YES_OPTION) return;
				
				//check for phase 1 treatments
				LinkedList<Treatment> p1t = m_DataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(),1);
				// The dialog text says whether phase one or phase two will be approved.
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for this Treatment Plan:"+
						RxTimeTools.formatDate(plan0.m_Plan.getUpdatedDate())+" "+plan0.m_Plan.getPlanTitle()+".<br>Only <b>"
						+(p1t.isEmpty()?"Phase Two":"Phase One" )+"</b> Treatments included will be approved at this time."
						);
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel,false);
				if (user !=null && user.hasPermission(100)) {
					// A second plan approval by the same person is refused.
					if (plan0.isApprovedBy(user.getPersonID())) {
						JOptionPane.showMessageDialog(m_Panel, null,"Plan Already Approved By "+m_DR.getDentalNotesMgr().getName(user.getPersonID()), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
					// Only treatments of phase 1 are approved, or of phase 2 when phase 1 has
					// none; treatments without a phase are skipped.
					int phasenum = 1;
					if (p1t.isEmpty()) phasenum = 2;
					for(Treatment t:cp.m_Treatments) {
						String phase = t.getPhase();
						if (phase == null || Node.phaseToInt(phase) != phasenum) continue;
						t.addApproval(user.getPersonID(), RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
						PlanAttr a = new PlanAttr();
						a.setPlanID(m_TheCPlan.m_Plan.getPlanID());
						a.setAttrType(300 + PlanStepType.ADD_APPROVAL.intValue());
						a.setIntValue(t.getID());
						a.setStringValue(RxTimeTools.getDateInt()+";"+RxTimeTools.getTimeInt()+";"+user.getPersonID());
						attrs.add(a);
					}
					// mark the plan as approved
					PlanAttr a = new PlanAttr();
					// The plan approval attribute keeps the date as int value, the time as double
					// value and the person id as text; the person is added as approver of the
					// whole plan (phase 0) and of the approved phase.
					a.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					a.setAttrType(300 + PlanStepType.SET_APPROVED.intValue());
					a.setIntValue(RxTimeTools.getDateInt());
					a.setDoubleValue(RxTimeTools.getTimeInt());
					a.setStringValue(user.getPersonID()+"");
					attrs.add(a);
					LinkedList<PlanAttr> newAttrs = m_DR.instertPlanAttrs(attrs);
					m_TheCPlan.m_Attrs.addAll(newAttrs);
					m_TheCPlan.addApprover(0, user.getPersonID(), a.getIntValue(), (int)a.getDoubleValue());
					m_TheCPlan.addApprover(phasenum, user.getPersonID(), a.getIntValue(), (int)a.getDoubleValue());				
					resetPlanListTable();
				}
				else {
					if (user!=null) {
						String title = "No Approve Clinical Info rights error";
						String msg = "User '" + user.getName() + "' does not have the rights necessary\n"
							+ "to approve clinical info.";
						JOptionPane.showMessageDialog(m_DR.getMainFrame(), msg, title, JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
			}
		};
		// Approve stays off until the plan list selection enables it.
		approve.setEnabled(false);
		m_PlanListApprovePlan = approve;
		m_PlanListDeletePlan = deletePlanAction;
		m_PlanListRenamePlan = renamePlan;
		m_PlanListRevertPlan = revertPlan;
		
		Dimension d = new Dimension(2,0);
		Dimension d1 = new Dimension(12,0);
		
		JButton spb = new JButton(sp);

		buttonPanel.add(m_PlanTypes);
		buttonPanel.add(Box.createRigidArea(d));
		buttonPanel.add(spb);
		
		buttonPanel.add(Box.createRigidArea(d1));
		// The same action backs View and Edit; only the View button's text is changed.
		m_ViewPlan = new JButton(viewPlan);
		m_ViewPlan.setText("View");
		buttonPanel.add(m_ViewPlan);
		buttonPanel.add(Box.createRigidArea(d1));
		m_EditPlan = new JButton(viewPlan);
		buttonPanel.add(m_EditPlan);
		buttonPanel.add(Box.createRigidArea(d1));
		buttonPanel.add(new JButton(copyPlan));
		buttonPanel.add(Box.createRigidArea(d1));
		buttonPanel.add(new JButton(renamePlan));
		buttonPanel.add(Box.createRigidArea(d1));
		buttonPanel.add(new JButton(revertPlan));
		buttonPanel.add(Box.createRigidArea(d1));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(deletePlanAction));
		buttonPanel.add(Box.createRigidArea(d1));
		buttonPanel.add(new JButton(printPlan));
		buttonPanel.add(Box.createRigidArea(d1));
		buttonPanel.add(new JButton(approve));
		buttonPanel.add(Box.createRigidArea(d1));
		JButton b = new JButton(help);
		buttonPanel.add(b);
		// The button row keeps the help button's height and may grow only in width.
		pref = buttonPanel.getPreferredSize();
		buttonPanel.setPreferredSize(new Dimension(pref.width, b.getPreferredSize().height));
		buttonPanel.setMaximumSize(new Dimension(9999, b.getPreferredSize().height));
		
		m_PlanList.add(buttonPanel);
		JPanel tp = new JPanel(new GridLayout());
		// The plans table lives in this scroll pane, and createPlanListTable puts each new table
		// into it.
		m_PlanListScrollPane = new JScrollPane();
		createPlanListTable();
		tp.add(m_PlanListScrollPane);
		m_PlanList.add(tp);

		// current plan pages
		m_DetailSelectedPlanPage = new JPanel();
		hsh5.setParent(m_DetailSelectedPlanPage);
		m_DetailSelectedPlanPage.addComponentListener(hsh5);
		m_SelectedPlanPage = new JPanel();
		hsh6.setParent(m_SelectedPlanPage);
		m_SelectedPlanPage.addComponentListener(hsh6);

		m_DetailSelectedPlanPage.setLayout(new BoxLayout(m_DetailSelectedPlanPage, BoxLayout.X_AXIS));
		m_SelectedPlanPage.setLayout(new BoxLayout(m_SelectedPlanPage, BoxLayout.X_AXIS));
		// Tooltip for treatments in the current plan: its printed name, creation date, time and
		// creator, and the approvals once an approval date is set.
		m_SelectedPlanTreeTable = new JTreeTable(m_SelectedPlanTree){
			@Override
			public String getToolTipText(MouseEvent event) {
				int row1 = m_SelectedPlanTreeTable.rowAtPoint(event.getPoint());			
				TreePath path = m_SelectedPlanTree.getPathForRow(row1);
				if (path==null) return null;
				Object type = path.getLastPathComponent();
				if (type!=null && (type instanceof Treatment)) {
					Treatment t = (Treatment) type;
					String s = "<html><body><table><tr><td>"+t.m_PrettyPrint;
					s+="</table><table><tr><th><div style=\"text-align:left\">";
					s+="Created<td>"+RxTimeTools.formatDate(t.m_CreatedDate)+" "+RxTimeTools.formatTime(t.m_CreatedTime)+" "+DentalNotesMgr.getName(t.m_CreatedBy);
					if (t.m_ApprovedDate>0) 
					s+="<tr><th><div style=\"text-align:left\">Approved<td>"+t.m_Approvals;
					return s;
				}
				return null;
			}
		};		
		// Approve Phase and Mark Treatment As Completed act on this tree.
		TreePanel selectedPlanPanel = new TreePanel(m_SelectedPlanTreeTable, "Current Plan", new Action[] {
				m_ApprovePhase, m_PlanSetCompletion,null,act6});
		
		TreatmentPlanTransferHandler t10 = new TreatmentPlanTransferHandler(this, m_SelectedPlanTreeTable,TransferHandler.COPY_OR_MOVE, "SelectedPlanTree");
		m_SelectedPlanTreeTable.setTransferHandler(t10);
		((BaseTreeModel) m_DataModel.getSelectedPlanTree()).setTreeTable(m_SelectedPlanTreeTable);

		selectedPlanPanel.setAlignmentX(LEFT_ALIGNMENT);
		selectedPlanPanel.setAlignmentY(TOP_ALIGNMENT);
		
		m_SelectedPlanPage.setAlignmentX(LEFT_ALIGNMENT);
		m_SelectedPlanPage.setAlignmentY(TOP_ALIGNMENT);
		
		m_SelectedPlanPage.add(selectedPlanPanel);
		bp = selectedPlanPanel.getButtonPanel();
		ToolTipManager.sharedInstance().registerComponent(m_SelectedPlanTreeTable);
		
		// Lets the user jump to the plan marked current of another plan type.
		m_CurrentPlanTypeComboBox = new JComboBox<String>(new String[]{"6 Step General", 
				 												 "3 Step Specific Ortho",
				 												 "3 Step Specific Perio", 
				 										         "3 Step Specific Endo", 
				 										         "3 Step General",
				 										         "4 Step General"});

		bp.add(m_CurrentPlanTypeComboBox,0);		
		bp.add(Box.createHorizontalGlue(),1);

		m_CurrentPlanTypeComboBox.setSelectedIndex(0);
		m_CurrentPlanTypeComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int t = m_CurrentPlanTypeComboBox.getSelectedIndex();
				// Choosing the model's own type does nothing.
				if (m_DataModel.m_PlanType-1 == t) {
					System.out.println("TreatmentPlanPanel:m_CurrentPlanTypeComboBox:current plan type already selected:"+t);
					return;
				}
				// index of the current plan of each plan type in m_CurrentCPlanList
				int ps = 0;
				// Remembers the list position of each type's current plan; a plan counts as
				// current when it has a SET_AS_CURRENT attribute, and among several plans of one
				// type the last wins.
				int sixStepIdx = -1;
				int orthoIdx = -1;
				int perioIdx = -1;
				int endoIdx = -1;
				int threeStepIdx = -1;
				int fourStepIdx = -1;
				for (CTreatmentPlan plan:m_CurrentCPlanList) {
					boolean isCurrent = false;
					for (PlanAttr a:plan.m_Attrs) {
						if (a.getAttrType()==PlanStepType.SET_AS_CURRENT.intValue() + 300) {
							isCurrent = true; 
							break;
						}
					}
					if (isCurrent) {
						switch (plan.m_PlanType) {
							case 0:
							case 1: sixStepIdx = ps; break;
							case 2: orthoIdx = ps; break;
							case 3: perioIdx = ps; break;
							case 4: endoIdx = ps; break;
							case 5: threeStepIdx = ps; break;
							case 6: fourStepIdx = ps; break;
							default: break;
						}
					}
					ps++;
				}
				int planIdx = -1;
				switch(t) {
				case 0: planIdx = sixStepIdx; break;
				case 1: planIdx = orthoIdx; break;
				case 2: planIdx = perioIdx; break;
				case 3: planIdx = endoIdx; break;
				case 4: planIdx = threeStepIdx; break;
				case 5: planIdx = fourStepIdx; break;
				default: break;
				}
				// When no current plan of that type exists, an error is shown and nothing
				// switches.
				if (planIdx<0) {
					JOptionPane.showMessageDialog(SwingUtilities.getRootPane(m_Panel),
							"Choose another plan type or create a new plan of this type.",
							"No Current Plan of Selected Type found",JOptionPane.ERROR_MESSAGE);
					m_CurrentPlanTypeComboBox.setSelectedIndex(t);
					return;
				}
				// After confirmation the found plan is opened in edit mode and step 1 is shown.
				Object[] options = {
						"Continue",
						"Cancel"};
					int ok = JOptionPane.showOptionDialog(
							SwingUtilities.getRootPane(m_Panel),
							null,
							"Change Current Plan",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,     //do not use a custom Icon
							options,  //the titles of buttons
							options[1]); //default button title
					if (ok!=JOptionPane.YES_OPTION) return;
				m_ViewMode = false;
				m_TheCPlan = m_CurrentCPlanList.get(planIdx);
				resetPlan(true,m_TheCPlan.m_PlanType>1,m_TheCPlan.m_PlanType);
				parseOralStatus();
				replayPlan();
				mainLevel.setSelectedIndex(1);
			}});
		m_DetailSelectedPlanTreeTable = new JTreeTable(m_DetailSelectedPlanTree);
		TreePanel detailPlanPanel = new TreePanel(m_DetailSelectedPlanTreeTable, "Current Plan", new Action[] { m_PlanSetPrognosis,
				m_PlanSetEstimate, m_PlanSetPhase, null, m_PlanDel,null,m_FindSite, act5 });
		m_DetailSelectedPlanPage.add(detailPlanPanel);

		TreatmentPlanTransferHandler t11 = new TreatmentPlanTransferHandler(this, m_DetailSelectedPlanTreeTable,TransferHandler.COPY_OR_MOVE, "DetailSelectedPlanTree");
		m_DetailSelectedPlanTreeTable.setTransferHandler(t11);
		((BaseTreeModel) m_DataModel.getDetailSelectedPlanTree()).setTreeTable(m_DetailSelectedPlanTreeTable);
		
		m_SequenceSelectedPlanPage = new JPanel();
		hsh7.setParent(m_SequenceSelectedPlanPage);
		m_SequenceSelectedPlanPage.addComponentListener(hsh7);
		m_SequenceSelectedPlanPage.setAlignmentX(LEFT_ALIGNMENT);
		m_SequenceSelectedPlanPage.setLayout(new BoxLayout(m_SequenceSelectedPlanPage, BoxLayout.X_AXIS));
		m_SequenceLeftTreeTable = new JTreeTable(m_SequenceLeftTree);
		TreePanel sequenceLeftPanel = new TreePanel(m_SequenceLeftTreeTable, "Treatments", new Action[] {
				null, m_ScheduledTreatmentDel, m_TreatmentToVisit });
		TreatmentPlanTransferHandler t12 = new TreatmentPlanTransferHandler(this, m_SequenceLeftTreeTable,
				TransferHandler.COPY_OR_MOVE, "SequenceLeftTree");
		m_SequenceLeftTreeTable.setTransferHandler(t12);
		((BaseTreeModel) m_DataModel.getSequenceLeftTree()).setTreeTable(m_SequenceLeftTreeTable);
		bp = sequenceLeftPanel.getButtonPanel();		
		// Show Detail sits in the sequence treatments panel and starts checked.
		m_ShowDetailCheckBox = new JCheckBox(sdaction);
		bp.add(m_ShowDetailCheckBox,1);
		m_ShowDetailCheckBox.setSelected(true);
				
		// Several treatments can be selected at once for scheduling.
		m_SequenceLeftTreeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_SequenceLeftTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		
		m_SequenceRightTreeTable = new JTreeTable(m_SequenceRightTree);
		TreePanel sequenceRightPanel = new TreePanel(m_SequenceRightTreeTable, "Appointments", new Action[] {
				m_SequenceAdd, m_SequenceDel, null, m_VisitSetDate, null, m_FindSite, act7});
		TreatmentPlanTransferHandler t13 = new TreatmentPlanTransferHandler(this, m_SequenceRightTreeTable,
				TransferHandler.COPY_OR_MOVE, "SequenceRightTree");
		m_SequenceRightTreeTable.setTransferHandler(t13);
		((BaseTreeModel) m_DataModel.getSequenceRightTree()).setTreeTable(m_SequenceRightTreeTable);
		
		sequenceSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, sequenceLeftPanel, sequenceRightPanel);
		m_SequenceSelectedPlanPage.add(sequenceSplit);
		
		// The tabs of the long layout; resetPlan replaces all but the first for each plan.
		mainLevel.addTab("List of Treatment Plans", m_PlanList);
		mainLevel.addTab("Step 1. Problem List/Diagnoses",problemListPage);

		mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
		
		mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
		
		mainLevel.addTab("Step 4. Alternative Plans", plansPage);

		mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
		mainLevel.addTab("Step 6. Sequence/Schedule", m_SequenceSelectedPlanPage);

		// Only the first five tabs get the blue background.
		Color BG = LAFConstants.TAB_BLUE;
		mainLevel.setBackgroundAt(0, BG);
		mainLevel.setBackgroundAt(1, BG);
		mainLevel.setBackgroundAt(2, BG);
		mainLevel.setBackgroundAt(3, BG);
		mainLevel.setBackgroundAt(4, BG);
		mainLevel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {	
			}
		});
		
		// Puts the divider in the middle when the split is resized.
		problemListSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				problemListSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		
		problemsSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				problemsSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		optionsSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				optionsSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		plansSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				plansSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		shortPlansSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				shortPlansSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});

		sequenceSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				sequenceSplit.setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});

		// hsh0 listens on the plan list page.
		hsh0.setParent(m_PlanList);
		m_PlanList.addComponentListener(hsh0);
      
		TreeSelectionListener detailTsl = new TreeSelectionListener() {      
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Detailed plan selection: a treatment opens its menu in the plan view and enables
				// delete, plan items set the selected option where one applies, and other nodes
				// select their note's site.
				if (m_ViewMode) return;
				boolean ok = false;
				TreePath p = m_DetailSelectedPlanTree.getSelectionPath();
				boolean isPlanItem = false;
				if (p != null && p.getLastPathComponent() instanceof Treatment) {
					ok = true;
					Treatment t = (Treatment) p.getLastPathComponent();
					setupDetailing(t, true, false, false);
				}
				if (p!=null) {
					if (p.getLastPathComponent() instanceof Option || p.getLastPathComponent() instanceof Plan  || p.getLastPathComponent() instanceof Treatment ) {
						isPlanItem = true;
						if (p.getLastPathComponent() instanceof Treatment) {
							Treatment t = (Treatment) p.getLastPathComponent();
							if (t.m_Parent instanceof Option)
								m_DataModel.setSelectedOption((Option)t.m_Parent);
						}
					} else {
						if (p.getLastPathComponent() instanceof Node) {
							ADentalNote note0 = ((Node) p.getLastPathComponent()).getNote();
							if (note0!=null) m_DR.getModel().setSelection(note0.getSelection());
						}
					}
					if (p.getLastPathComponent() instanceof Option)
						m_DataModel.setSelectedOption((Option) p.getLastPathComponent());
					Object o = p.getLastPathComponent();
					if (o instanceof OptionHelper)
						m_DataModel.setSelectedOption(((OptionHelper)o).getOption());
				}
				// Delete is enabled only for treatments, and the set actions only for plan items
				// that allow them.
				m_PlanDel.setEnabled(ok);
				if (!isPlanItem) {
					m_PlanSetPrognosis.setEnabled(isPlanItem);
					m_PlanSetEstimate.setEnabled(isPlanItem);
					m_PlanSetPhase.setEnabled(isPlanItem);
				}
				else {
					if (p.getLastPathComponent() instanceof Node) {
						Node n = (Node)p.getLastPathComponent();
						m_PlanSetPrognosis.setEnabled(m_ViewMode?false:n.canSetPrognosis());
						m_PlanSetEstimate.setEnabled(m_ViewMode?false:n.canSetCostEstimate());
						m_PlanSetPhase.setEnabled(m_ViewMode?false:n.canSetPhase());
					}
				}
			}
		};
		m_DetailSelectedPlanTree.getSelectionModel().addTreeSelectionListener(detailTsl);

		// Add selection listener for Plan Menu selection of problems  
		m_SelectedPlanTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p = m_SelectedPlanTree.getSelectionPath();
				if (p!=null && (p.getLastPathComponent() instanceof Treatment)) {
					Treatment t = (Treatment) p.getLastPathComponent();
					// Child treatments are not opened here.
					if (t.m_TParent != null ) {
						System.out.println("TreatmentPlanPanel:m_SelectedPlanTree selection listener:child treatment");
						return;
					}
					if (!t.m_Approved) {
						// Unapproved treatments need permission 1 or 171 before their menu opens;
						// approved ones also enable Mark Treatment As Completed.
						if (!m_DR.getCUser().hasPermission(1) && !m_DR.getCUser().hasPermission(171)) return;
						System.out.println("TreatmentPlanPanel:m_SelectedPlanTree:non approved treatment with permission");
					}
					setupDetailing(t, false, false,false);
					if (t.m_Approved) {
						m_PlanSetCompletion.setEnabled(true);
					}
				}
				else {
					if (p!=null && p.getLastPathComponent() instanceof Node) {
						ADentalNote note0 = ((Node) p.getLastPathComponent()).getNote();
						if (note0!=null) m_DR.getModel().setSelection(note0.getSelection());
					}
					m_PlanSetCompletion.setEnabled(false);
					// Phase header rows, which are Strings, enable Approve Phase.
					if (p!=null && (p.getLastPathComponent() instanceof String)) m_ApprovePhase.setEnabled(true);
					else {
						m_ApprovePhase.setEnabled(false);
					}
				}
			}
		});

		m_SequenceLeftTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				boolean ok = false;
				TreePath p1 = m_SequenceLeftTree.getSelectionPath();
				TreePath p2 = m_SequenceRightTree.getSelectionPath();
				if (p1 != null) {
					// A left-hand treatment opens its menu in scheduling mode and enables delete;
					// with a visit selected on the right, it can also be added to that visit.
					if ((p1.getLastPathComponent() instanceof Treatment)) {
						ok = true;
						Treatment t = (Treatment) p1.getLastPathComponent();
						setupDetailing(t,true,false, true);
					}
				}
				m_ScheduledTreatmentDel.setEnabled(ok);
				if (p1!=null && (p1.getLastPathComponent() instanceof Treatment) 
						&& p2!=null && (p2.getLastPathComponent() instanceof Visit))
					m_TreatmentToVisit.setEnabled(true);
				else m_TreatmentToVisit.setEnabled(false);
			}
		});
		// Add selection for Schedule Treatment
		m_SequenceRightTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (m_ViewMode) return;
				TreePath p1 = m_SequenceLeftTree.getSelectionPath();
				TreePath p2 = m_SequenceRightTree.getSelectionPath();
				if (p1!=null && (p1.getLastPathComponent() instanceof Treatment) 
						&& p2!=null && (p2.getLastPathComponent() instanceof Visit))
					m_TreatmentToVisit.setEnabled(true);
				else m_TreatmentToVisit.setEnabled(false);
				{
					// Visits and treatments on the right can be deleted, but only visits can get a
					// date.
					if (p2 != null) {
						if ((p2.getLastPathComponent() instanceof Visit) || (p2.getLastPathComponent() instanceof Treatment)) 
								m_SequenceDel.setEnabled(true);
								else m_SequenceDel.setEnabled(false);
						if ((p2.getLastPathComponent() instanceof Visit))
								m_VisitSetDate.setEnabled(true);
								else m_VisitSetDate.setEnabled(false);
					}
				}
			}
		});
		
		BasicTreeUI ui = (BasicTreeUI) m_SourceTree.getUI();
		// Wrapping width for the multi-line renderers: both child indents, two collapsed icon
		// widths and 15 pixels.
		int width = ui.getRightChildIndent() + ui.getLeftChildIndent()	+ 2 * ui.getCollapsedIcon().getIconWidth()+15;
				m_PListTree.setCellRenderer(new MultiLineCellRenderer(problemListPanel.getScrollPane(),width) {
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						// Discipline header rows show their item count from m_PListDisciplines, as
						// "1 item" or "n items".
						if (value instanceof String) {
							String tl = (String)value;
							int c = m_DataModel.m_PListDisciplines.get(tl).size();
							value = tl+" ("+c+(c==1?" item)":" items)");
						}
						Component cr = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
						if (value instanceof Node) {
							if (leaf) {
							if (cr instanceof JLabel) {
							JLabel l = (JLabel)cr;
							Node n = (Node)value;
							if (n instanceof NonProblem) {
								NonProblem np = (NonProblem)n;
								// indent bridge members
								if (np.m_BridgeInt>0) {
								  // Bridge members are indented by inserting three "&nbsp " per
								  // bridge level after the first 15 characters of the label, so
								  // level 2 inserts six.
								  String s = l.getText();
								  s=s.substring(0,15);
								  for (int i=0;i<np.m_BridgeInt*3;i++) s+="&nbsp ";
								  s+=l.getText().substring(15);
								  l.setText(s);
							}
							}
							// Consult and note texts are appended in bold after their labels.
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								l.setText(l.getText() + " <b>" + m_ConsultText + n.getConsultText() + "</b>");
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								l.setText(l.getText() + " <b>" + m_NoteText + n.getNoteText() + "</b>");
							// Findings already promoted to problems, matched by old id, get the
							// selected-problem icon.
							for(Problem p:m_DataModel.m_Problems)
								if (p.m_OldId==n.getID()) {
									l.setIcon(ResDR.loadIcon("i_plan_selected_problem.png"));
									break;
								}
							}
						}
						}
						return cr;
					}
				});
				MultiLineCellRenderer mr = new MultiLineCellRenderer(problemsSourcePanel.getScrollPane(),width) {
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						// Category headers are compared by reference with the getCategories
						// entries; index 2 is shown in bold, and each known category shows its
						// count, such as "(3 items)".
						if (value instanceof String) {
							String tl = null;
							int c = 0;
							boolean hasItems = false;
							String[] categories = m_DataModel.getCategories();
							if ((String)value==categories[2]) {
									tl = "<html><b>" + (String)value + "</b>";
									hasItems = true;
							}
							else {
								tl = ((String)value);
							}
							if ((String)value==categories[0]) {
								c = m_DataModel.m_MedicalAlerts.size();
								hasItems = true;
							}
							if ((String)value==categories[1]) {
								c = m_DataModel.m_ChiefConcerns.size();
								hasItems = true;
							}
							if ((String)value==categories[2]) {
								c = m_DataModel.m_Problems.size();
								hasItems = true;
							}
							if ((String)value==categories[3]) {
								c = m_DataModel.m_Consultations.size();
								hasItems = true;
							}
							if ((String)value==categories[4]) {
								c = m_DataModel.m_Diagnoses.size();
								hasItems = true;
							}
							if ((String)value==categories[5]) {
								c = m_DataModel.m_Prognoses.size();
								hasItems = true;
							}
							if ((String)value==categories[6]) {
								c = m_DataModel.m_Etiologies.size();
								hasItems = true;
							}
							if ((String)value==categories[7]) {
								c = m_DataModel.m_TreatedProblems.size();
								hasItems = true;
							}
							if (hasItems) {
								tl+= "("; 
								tl+= (c==1?"1 item)":c+" items)");
								value = tl;
							}
						}
						String cmnt = "";
						if (value instanceof Node) {
							Node n = (Node)value;
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_ConsultText + n.getConsultText() + "</b>";
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_NoteText + n.getNoteText() + "</b>";
							if (tree.equals(m_SourceTree)) {
								if ((value instanceof Problem) || (value instanceof ChiefConcern)
										|| (value instanceof Consultation) || (value instanceof Diagnosis)
										|| (value instanceof Prognosis) || (value instanceof Etiology)) {
							// After the user chose Show in the non-grouped dialog, ungrouped items
							// of the grouping source tree get a yellow background, lighter when
							// selected, inserted after the first six characters of their text.
							boolean grouped = false;
							{
							for (Group g : m_DataModel.m_Groups) {
								for (Node n1 : g.m_Problems) {
									if (n1.getNote().equals(n.getNote())) {
										grouped = true;
										break;
									}
								}
								if (grouped)break;
							}
							// highlight ungrouped items once the user went back to grouping
							if (!grouped && m_NonGroupedCanceled) {
								String s = sel ? "<font bgcolor="+"\"#e1e773\""+">" : "<font bgcolor=\"yellow\">";
								String txt = n.toString();
								value = txt.substring(0,6)+s+txt.substring(6,txt.length())+"</font>"+cmnt;
							}
							}
						}
						}
						}
						// The node's text plus its comments is what gets rendered.
						return super.getTreeCellRendererComponent(tree, value.toString()+cmnt, sel, expanded, leaf, row, hasFocus);
					}
				};
				m_SourceTree.setCellRenderer(mr);
				m_ShortSourceTree.setCellRenderer(mr);
				m_PSourceTree.setCellRenderer(mr);

				m_GroupingTree.setCellRenderer(new MultiLineCellRenderer(groupingPanel.getScrollPane(),width) {
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						String cmnt = "";
						if (value instanceof Node) {
							Node n = (Node)value;
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_ConsultText + n.getConsultText() + "</b>";
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_NoteText + n.getNoteText() + "</b>";
						}
						// Groups show their name, bold when selected, and their member count.
						if (value instanceof Group) {
							Group grp = (Group) value;
							String cp = printGroup(grp);
							value = cp + "(" + grp.getProblemCount() + " items)";
						}
						return super.getTreeCellRendererComponent(tree, value.toString()+cmnt, sel, expanded, leaf, row, hasFocus);
					}
				});
				m_GroupsTree.setCellRenderer(new MultiLineCellRenderer(groupsPanel.getScrollPane(),width) {
					@Override
					public Dimension getPreferredSize() {
						return super.getPreferredSize();
					}

					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						String cmnt = "";
						if (value instanceof Node) {
							Node n = (Node)value;
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_ConsultText + n.getConsultText() + "</b>";
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_NoteText + n.getNoteText() + "</b>";
						}
						if (value instanceof Group) {
							Group grp = (Group) value;
							String cp = printGroup(grp);
							value = cp + "(" + grp.getOptionCount() + " options)";
						}
						// Groups in this tree show their option count instead.
						super.getTreeCellRendererComponent(tree, value.toString()+cmnt, sel, expanded, leaf, row, hasFocus);
						return this;
					}
				});
				m_OptionsTree.setCellRenderer(new MultiLineCellRenderer(optionalizingPanel.getScrollPane(),width) {
					@Override
					public Dimension getPreferredSize() {
						return super.getPreferredSize();
					}
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
					// Option dividers draw as a gap with a dark top rule, without icon or
					// background.
					if (value instanceof OptionDivider) {
							value =(value.toString());
							Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
						if (c instanceof JLabel) {
						JLabel l = (JLabel) c;
						l.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createEmptyBorder(10, 0, 0, 0),BorderFactory.createMatteBorder(1, 0, 0, 0, Color.DARK_GRAY)
							)
						);
						l.setOpaque(false);			
						l.setIcon(null);
						return l;
						}
						}
						String cmnt = "";
						if (value instanceof Node) {
							Node n = (Node)value;
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_ConsultText + n.getConsultText() + "</b>";
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_NoteText + n.getNoteText() + "</b>";
						}
						// Groups show their option count, options their printed treatments, and
						// treatments their check mark and inputs.
						if (value instanceof Group) {
							Group grp = (Group) value;
							String cp = grp.toString();
							value = cp + "(" + grp.getOptionCount() + " options)";
						}
						if (value instanceof Option) {
							Option opt = (Option) value;
							String cp = printOption(opt);
								value = cp;
						}
						if (value instanceof Treatment) {
							value = printTreatment((Treatment) value);
						}
						Component c = super.getTreeCellRendererComponent(tree, value.toString()+cmnt, sel, expanded, leaf, row, hasFocus);
						if (c instanceof JLabel) {
						((JLabel)c).setBorder(null);
						((JLabel)c).setOpaque(false);
						}
						return c;
					}
				});
				m_OptionalizingTree.setCellRenderer(new MultiLineCellRenderer(optionsPanel.getScrollPane(),width) {
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						String cmnt = "";
						if (value instanceof Node) {
							Node n = (Node)value;
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_ConsultText + n.getConsultText() + "</b>";
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_NoteText + n.getNoteText() + "</b>";
						}
						if (value instanceof Plan) {
							Plan plan = (Plan) value;
							String cp = plan.toString();
							value = cp + "(" + plan.getOptionCount() + ")";
						}
						if (value instanceof Option) {
							Option opt = (Option) value;
							String cp = printOption(opt);
							value = cp;
						}
						if (value instanceof Treatment) {
							value = printTreatment((Treatment) value);
						}
						super.getTreeCellRendererComponent(tree, value.toString()+cmnt, sel, expanded, leaf, row, hasFocus);
						return this;
					}
				});
				// The planning, current plan and detailed plan trees share the plan renderer.
				m_ShortPlanningTree.setCellRenderer(new PlanTreeCellRenderer(shortPlanningPanel.getScrollPane(),width));
				m_LongPlanningTree.setCellRenderer(new PlanTreeCellRenderer(planningPanel.getScrollPane(),width));
				m_SelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(selectedPlanPanel.getScrollPane(),width));
				m_DetailSelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(detailPlanPanel.getScrollPane(),width));
				m_SequenceRightTree.setCellRenderer(new MultiLineCellRenderer(optionsPanel.getScrollPane(),width) {
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						String cmnt = "";
						if (value instanceof Node) {
							Node n = (Node)value;
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_ConsultText + n.getConsultText() + "</b>";
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_NoteText + n.getNoteText() + "</b>";
						}
						// Selected visits are shown in bold.
						if (value instanceof Visit) {
							Visit visit = (Visit) value;
							String cp = visit.toString();
							if (sel) value = "<html><b>"+cp+ "</b>";
							else value = cp;
						}
						if (value instanceof Treatment) {
							value = printTreatment((Treatment) value);
						}
						super.getTreeCellRendererComponent(tree, value.toString()+cmnt, sel, expanded, leaf, row, hasFocus);
						return this;
					}
				});
				m_SequenceLeftTree.setCellRenderer(new MultiLineCellRenderer(optionsPanel.getScrollPane(),width) {
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						String cmnt = "";
						if (value instanceof Node) {
							Node n = (Node)value;
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_ConsultText + n.getConsultText() + "</b>";
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								cmnt = cmnt + " <b>" + m_NoteText + n.getNoteText() + "</b>";
						}
						if (value instanceof Treatment) {
							value = printTreatment((Treatment) value);
						}
						super.getTreeCellRendererComponent(tree, value.toString()+cmnt, sel, expanded, leaf, row, hasFocus);
						return this;
					}
				});
				// The trees are expanded once everything is built.
				expandAll();
	}
	/** @return true if any attribute of the plan records an added approval */
	private boolean partiallyAccepted(CTreatmentPlan p)
	{
		boolean result;

		result= false;

		// Every attribute is scanned; a single ADD_APPROVAL entry is enough.
		for(PlanAttr a: p.m_Attrs)
			if(a.getAttrType() == 300 + PlanStepType.ADD_APPROVAL.intValue())
				return true;

		return result;
	}
	private void initTreePanels()
	{
		
	}
	/**
	 * Loads base_cplan into a fresh model, clears every approval mark and stores the replayed
	 * content as a new root plan titled with the prefix and the source title, which is then opened
	 * in edit mode; Copy, Revert and the conflict path of savePlan call it with different source
	 * and base plans.
	 */
	protected void copyPlan(CTreatmentPlan source_cplan, CTreatmentPlan base_cplan, String prefix )
	{
		LinkedList<PlanAttr> new_attrs;
		CTreatmentPlan new_cplan;
		TreatmentPlan new_tplan;
		
		m_TheCPlan= base_cplan;
		
		resetPlan(true, m_TheCPlan.m_PlanType > 1 , m_TheCPlan.m_PlanType );
		parseOralStatus();
		replayPlan();
		// Edit mode, since the copy is a new, unapproved plan.
		m_ViewMode=false;
		
		//Remove the approvals from the copied treatments
		
		for(Object g : m_DataModel.m_Groups)
			for(Option o: ((Group)g).m_Options)
				for(Object t: o.m_Treatments)
					((Treatment)t).m_Approved=false;
		// Approval marks are cleared in group options, plans and selected plans, so the copy
		// starts unapproved; the approval attributes of the source are not carried over.
		for(Plan p : m_DataModel.m_Plans)
			for(Object t: p.m_Treatments)
			((Treatment)t).m_Approved=false;
		for(Plan sp : m_DataModel.m_SelectedPlan)
			for(Object t: sp.m_Treatments)
			((Treatment)t).m_Approved=false;
		
		new_tplan= new TreatmentPlan(m_TheCPlan.m_Plan);
		
		new_tplan.setUpdatedBy(m_DR.getCUser().getPersonID());
		new_tplan.setUpdatedDate(0);
		new_tplan.setUpdatedTime(0);
		new_tplan.setPlanID(0);
		new_tplan.setPlanRef(0);

			// For example "Copy of Plan 3".
			String newTitle= prefix + " " + source_cplan.m_Plan.getPlanTitle() ;
		
		// The flag is raised while the row and its attributes are created.
		m_SavingPlan= true;
		m_SavedPlanSteps= m_PlanSteps;
		// A new root, with reference 0, for the patient.
		TreatmentPlan tp= m_DR.createTreatmentPlan(newTitle, m_CPatient.getPerson().getPersonID() ,0);
        
        if (tp  != null) 
        {
        	m_AllPlans.add(tp);
        	// The copy's content is the replayed step list turned into attributes, plus the plan
        	// type attribute.
        	new_attrs= new PlanStepUnit().toAttrs(m_PlanSteps, tp);
    		new_cplan = new CTreatmentPlan(tp, new_attrs, null, null);
    		m_TheCPlan= new_cplan;
            m_CurrentCPlanList.add(new_cplan); // the new one needs to be added to the list for displays
 		PlanAttr attr= new PlanAttr();
			attr.setPlanID(m_TheCPlan.m_Plan.getPlanID());
			attr.setAttrType(400);
			attr.setIntValue(TreatmentPlanPanel.m_DataModel.m_PlanType);
			new_attrs.add(attr);
			new_cplan.m_PlanType= TreatmentPlanPanel.m_DataModel.m_PlanType;
        	// m_Attrs holds the inserted attributes as returned.
        	m_TheCPlan.m_Attrs= m_DR.instertPlanAttrs(new_attrs);
        	// The copy is loaded again from its own attributes, so its nodes take the ids stored
        	// there.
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
		// The table asks its model for tooltips, so approved plans show their approvers on hover.
		m_PlanListTable= new JTable(new PlanTableModel()){

			//Implement table cell tool tips.
			public String getToolTipText(MouseEvent e)
			{
				String tip = null;
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);

				if(rowIndex >= 0)
					tip = ((PlanTableModel)getModel()).getToolTipText(rowIndex);
				return tip;
			}
		};
		ToolTipManager.sharedInstance().registerComponent(m_PlanListTable);
		DataTipManager.get().register(m_PlanListTable);
		// One plan at a time; the selected row's icon decides the buttons: Approve for unapproved
		// current-of-type plans and approved plans, Delete and Rename for any plan that is not
		// approved.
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
						if(icon == CaseHistoryPanel.m_CollapsedReqApprIcon ||
						   icon == CaseHistoryPanel.m_ExpandedReqApprIcon ||
						   icon == CaseHistoryPanel.m_CollapsedApprovedIcon ||
							 icon == CaseHistoryPanel.m_ExpandedApprovedIcon)
							approved= true;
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
		// With "Option A" selected and treatments X and Y, the result is "<html><b>Option A</b>(X,
		// Y)"; an option without treatments shows its name alone.
		int count;
		Treatment t;
		String result, str, lb, lb2;

		result= null;
		for(count= 0; count < o.getHighTreatmentCount(); count++)
		{
			t= o.getHighTreatment(count);
			str= (result != null ? result + ", " : "");
			str += t.toString(false);
			result= str;
		}
		lb2= lb= "";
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
		// The selected group is shown in bold.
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
		// The group's text, a slash, then the option's text.
		String result;
		
		result= option.getGroup().toString() + "/";
		result += option.toString();
		return result;
	}

	/** Treatment prefixed with a green check mark if approved */
	protected static String printTreatment(Treatment t)
	{
		// Builds the display text and caches its plain form in m_PrettyPrint for the tooltip;
		// approved treatments start with a green check mark.
		String result;
		String s;
		
		result= "<html>";
		if(t.m_Approved)
			result += "<font color=green>\u2714 </font>";

		 s = t.toString();
		// The html prefix of the name is cut so the text can be embedded.
		if (s.startsWith("<html>")) {
			s = s.substring(6, s.length());
		}
		t.m_PrettyPrint =s ;
		 
		 // With inputs, a material or a site, the original name's placeholders are filled: [t]
		 // with the free text, [n] with the number and its input type, [a] with the material and
		 // [r] with the site text; without an original name the site is put in front of the name.
		 if((t.m_InputStringValue != null || t.m_InputDoubleValue > 0 || t.m_MaterialID > 0)
				 || !t.getSelection().isEmpty() )
		 {
			 if(t.m_OrigName != null)
			 {
				 String xname= new String(t.m_OrigName);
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
				 t.m_PrettyPrint= t.getSelection().asString() + " " + s;
				 }
			 }
		result += t.m_PrettyPrint;
		return result;
	}
	private String printPlan(Plan p)
	{
		String result;
		
		// For example "Plan 1(2)" for a plan with two options.
		result= p.toString() + "(" + p.getOptionCount() + ")";
		return result;
	}
	 /**
	  * Creates a new model for the given layout and plan type, rebinds every tree and table to it,
	  * resets the per-plan flags and steps, rebuilds the step tabs for the layout, optionally
	  * replays the patient's notes and alerts into it, and sets the plan type combo. Callers
	  * replay the plan's steps afterwards when they want its content.
	  */
	 private void resetPlan(boolean repopulate, boolean shortLayout, int planType)
	{
		int count;

		// A failing constructor is logged and the previous model stays in use.
		try{
			m_DataModel= new TreatmentPlanDataModel(m_Panel, shortLayout, planType);
		}catch(Exception e)
		{
			System.out.println("TreatmentPlan:"+e);
		}
		m_NonGroupedCanceled= false;
		m_ShowByDisciplineCheckBox.setSelected(true);
		m_DataModel.setShowByDiscipline(true);
		m_GroupNameSeed= 0;
		
		// Every tree gets its view from the new model, and the tables are bound to the views so
		// the models can refresh them.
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
		
		// Phase names are shown in the plan tables only for plan type 2.
		boolean phaseNamesInPlanTree= (planType == 2);
		m_ShortPlanningTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_LongPlanningTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_SelectedPlanTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_DetailSelectedPlanTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_SequenceRightTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_SequenceLeftTree.m_TreeTable.setPhaseNames(phaseNamesInPlanTree);
		m_Date= RxTimeTools.getDateInt();
		m_Time= RxTimeTools.getTimeInt();
		// The steps are emptied; callers either replay the plan or build new steps.
		m_PlanSteps= new LinkedList<PlanStepUnit>();
			    
		// Removes every tab but the first, the plan list: with seven tabs, indexes 6 down to 1 are
		// removed.
		count= mainLevel.getTabCount();
		do{
		  mainLevel.removeTabAt(--count);
		  }while(count >1);
			mainLevel.addTab("Step 1. Problem List/Diagnoses", problemListPage);
			// The short layout moves the plans split to the short page, names step 2 "Treatment
			// Options" for type 4, and only type 6 gets a detailing step before sequencing.
			if(shortLayout)
			{
				try
				{
					plansPage.remove(plansSplit);
					shortPlansPage.add(shortPlansSplit);
				}catch(Exception e){};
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
				// The long layout moves the split back and restores all six steps.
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
		// Repopulating replays the patient's notes and alerts into the new model through this
		// panel's listener methods.
		if(repopulate)
		{
    	 m_DR.getDentalNotesMgr().replayNotes(m_Panel);
    	 m_DR.getMedicalHistoryMgr().replayAlerts(m_Panel);
	    }
		// Types 5 and 6 leave the combo where it was.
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

		 // Converts back to the kind of node the finding had before.
		 type= source.getOldClass();
		 setAsProblem(source, type);
	 }
	 
	 protected void setAsProblem(TreatedProblem source)
	 {
		 Class type;
		
		 type= source.getOldClass();
		 setAsProblem(source, type);
	 }
	 /**
	  * Makes a node of the given kind from the source, copying note, name and texts, adds it to
	  * the model and removes the source; the source trees are then expanded to the new node.
	  */
	 protected void setAsProblem( Node source, Class type)
	{
		Node target= null;
		BaseTreeModel btm;
		TreePath target_path;
		String name;
		
		if(type.equals(Problem.class))
		{
			/** construct the problem from the node*/
			name = source.getName();
			// A finding's path text is put in front of the problem name.
			if (source instanceof NonProblem && ((NonProblem)source).m_NGFPath != null) {
				name =((NonProblem)source).m_NGFPath +  " " + name;
			}
			target= new Problem(source.getNote(), name);
			target.setNoteText(source.getNoteText());
			target.setConsultText(source.getConsultText());
			((Problem)target).m_OldId= source.getID();
			// The problem remembers the finding's id, which the plan steps and replay use to find
			// the finding again.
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

	protected void setAsNonProblem(Node node) {
		// Only leaf nodes move; the finding remembers the node's class so setAsProblem can restore
		// it.
		if(node.isLeaf())
		{
			NonProblem newproblem = new NonProblem(node.getNote(), node.getName(),
					node.getClass());
			newproblem.setEditable(node.isEditable());
			newproblem.setNoteText(node.getNoteText());
			newproblem.setConsultText(node.getConsultText());
			m_DataModel.addNonProblem(newproblem);
			m_DataModel.removeProblem(node);

		}
	}

	protected void setAsTreatedProblem(Node node) {
		// Same for treated problems; the parent link is cleared before removal, and the source
		// tree is expanded to the new node.
		if(node.isLeaf())
		{
			TreatedProblem newproblem = new TreatedProblem(node.getNote(), node.getName(),
					node.getClass());
			newproblem.setEditable(node.isEditable());
			newproblem.setNoteText(node.getNoteText());
			newproblem.setConsultText(node.getConsultText());
			m_DataModel.addTreatedProblem(newproblem);
			node.m_Parent = null;
			m_DataModel.removeProblem(node);
			BaseTreeModel model = (BaseTreeModel)m_SourceTree.getModel();
			// Expand node to see content
			TreePath path = new TreePath(model.getPathTo(newproblem));
			m_SourceTree.expandPath(path);

		}
	}

	/** Converts in-memory plan to steps */
	private String createPlanSteps() {
		// Builds m_PlanSteps in the order replayPlan needs and returns the current plan's name or
		// null: problems, then groups with members, options, option sets and option treatments,
		// then plans with sets and options, then the current plan with its treatments and visits,
		// and finally notes and inputs.
		String pLname = null;
		m_PlanSteps = new LinkedList<PlanStepUnit>();
		Object obj = null;
		// Problems first
		Iterator problems = m_DataModel.m_Problems.iterator();
		while (problems.hasNext()) {
			obj = problems.next();
			Node problem = (Node) obj;
			// If problem came from editing old plan then use previous id
			PlanStepUnit unit = new PlanStepUnit();
			unit.m_StepType = PlanStepType.SET_AS_PROBLEM;
			// Problems store the finding's old id as node id, which SET_AS_PROBLEM replay uses to
			// find the finding.
			unit.m_NoteId = problem.getNote().getNoteID();
			if(problem instanceof Problem)
				unit.m_NodeId = ((Problem) problem).m_OldId;
			else
				unit.m_NodeId = problem.getID();
			m_PlanSteps.add(unit);
		}
		// Create groups and their information
		Iterator groups = m_DataModel.m_Groups.iterator();
		Iterator problemsinside = null;
		Iterator options;
		Iterator treatments;
		Treatment treatment;
		while (groups.hasNext()) {
			Group group = (Group) groups.next();
			PlanStepUnit unit = new PlanStepUnit();
			// Groups come before their members and options, which refer to the group id.
			unit.m_StepType = PlanStepType.ADD_NEW_GROUP;
			unit.m_Name = group.getName();
			unit.m_NodeId = group.getID();
			m_PlanSteps.add(unit);
			problemsinside = group.m_Problems.iterator();
			while(problemsinside.hasNext())
			{
				Node prob = (Node)problemsinside.next();
				PlanStepUnit unitprob = new PlanStepUnit();
				unitprob.m_StepType = PlanStepType.ADD_PROBLEM_TO_GROUP;
				unitprob.m_GroupId = group.getID();
				unitprob.m_NoteId = prob.getNote().getNoteID();
				m_PlanSteps.add(unitprob);
			}
			options = group.m_Options.iterator();
			while (options.hasNext()) {
				Option option = (Option) options.next();
				unit = new PlanStepUnit();
				unit.m_StepType = PlanStepType.ADD_NEW_OPTION;
				unit.m_GroupId = group.getID();
				unit.m_NodeId = option.getID();
				unit.m_Name = option.getName();
				m_PlanSteps.add(unit);
				// Price, prognosis, phase and completion steps follow each option, and each
				// treatment's follow that treatment.
				addSets(option);
				treatments = option.m_Treatments.iterator();
				while (treatments.hasNext()) {
					treatment = (Treatment) treatments.next();
					unit = new PlanStepUnit();
					unit.m_StepType = PlanStepType.ADD_TREATMENT_TO_OPTION;
					unit.m_NodeId = treatment.getID();
					unit.m_OptionId = option.getID();
					unit.m_MenuId = treatment.getMenuID();
					unit.m_FatherId = treatment.getFatherID();
					unit.m_Selection = treatment.getSelection();
					// The parent id is 0 for top-level treatments.
					unit.m_TFatherId = (treatment.m_TParent != null) ? treatment.m_TParent
							.getID()
							: 0;
							unit.m_CreatedBy = treatment.m_CreatedBy;
							unit.m_CreatedDate = treatment.m_CreatedDate;
							unit.m_CreatedTime = treatment.m_CreatedTime;
							m_PlanSteps.add(unit);
							// Interpretation
							addSets(treatment);
				}
			}
		}
		Iterator plans = m_DataModel.m_Plans.iterator();
		while (plans.hasNext()) {
			Plan plan = (Plan) plans.next();
			PlanStepUnit unit = new PlanStepUnit();
			unit.m_StepType = PlanStepType.ADD_NEW_PLAN;
			unit.m_Name = plan.getName();
			unit.m_NodeId = plan.getID();
			m_PlanSteps.add(unit);
			// Plan set steps follow the plan step.
			addSets(plan);
			options = plan.m_Options.iterator();
			while (options.hasNext()) {
				Option option = (Option) options.next();
				unit = new PlanStepUnit();
				unit.m_StepType = PlanStepType.ADD_OPTION_TO_PLAN;
				unit.m_PlanId = plan.getID();
				unit.m_NodeId = option.getID();
				unit.m_Name = option.getName();
				m_PlanSteps.add(unit);
			}
		}
		// Current plan now
		if (m_DataModel.getCurrentPlan() != null) {
			Plan plan = m_DataModel.getCurrentPlan();
			treatments = plan.m_Treatments.iterator();
			pLname = plan.getName();
			PlanStepUnit unit = new PlanStepUnit();
			// SET_AS_CURRENT comes before the current plan's treatments, because replay empties
			// that list when it reaches SET_AS_CURRENT.
			unit.m_StepType = PlanStepType.SET_AS_CURRENT;
			unit.m_PlanId = plan.getID();
			unit.m_Name = pLname;
			m_PlanSteps.add(unit);
			while (treatments.hasNext()) {
				treatment = (Treatment) treatments.next();
				unit = new PlanStepUnit();
				unit.m_StepType = PlanStepType.ADD_TREATMENT_TO_CURRENT;
				unit.m_NodeId = treatment.getID();
				unit.m_OptionId = 0; // Not needed in this case
				unit.m_MenuId = treatment.getMenuID();
				unit.m_FatherId = treatment.getFatherID();
				unit.m_Selection = treatment.getSelection();
				unit.m_TFatherId = (treatment.m_TParent != null) ? treatment.m_TParent
						.getID()
						: 0;
						unit.m_CreatedBy = treatment.m_CreatedBy;
						unit.m_CreatedDate = treatment.m_CreatedDate;
						unit.m_CreatedTime = treatment.m_CreatedTime;
						m_PlanSteps.add(unit);
						// Interpretation
						addSets(treatment);
			}
			Iterator visits = m_DataModel.m_Visits.iterator();
			while (visits.hasNext()) {
				Visit visit = (Visit) visits.next();
				PlanStepUnit unitvis = new PlanStepUnit();
				// Visits come after the current plan treatments they refer to.
				unitvis.m_StepType = PlanStepType.ADD_NEW_VISIT;
				unitvis.m_Name = visit.getName();
				unitvis.m_NodeId = visit.getID();
				m_PlanSteps.add(unitvis);
				addSets(visit);
				treatments = visit.getTreatments().iterator();
				while (treatments.hasNext()) {
					treatment = (Treatment) treatments.next();
					unit = new PlanStepUnit();
					unit.m_StepType = PlanStepType.ADD_TREATMENT_TO_VISIT;
					// The node id is the treatment's id in the plan, the option id field holds the
					// visit id and the group id field the copy's id at the visit, as replay reads
					// them.
					unit.m_NodeId = treatment.m_OldID;
					unit.m_OptionId = visit.getID();
					unit.m_GroupId = treatment.getID(); // id at visit
					unit.m_TFatherId = (treatment.m_TParent != null) ? treatment.m_TParent
							.getID()
							: 0;
							// For these, the former parent's id replaces the parent id and the
							// site is stored as well.
							if(treatment.m_OldID < 0) // treatment came form another visit
							{
								if (treatment.m_OldTParent != null) {
									unit.m_TFatherId = treatment.m_OldTParent.getID();
								}
										unit.m_Selection = treatment.getSelection();
							}
							unit.m_MenuId = treatment.getMenuID();
							unit.m_FatherId = treatment.getFatherID();
							unit.m_CreatedBy = treatment.m_CreatedBy;
							unit.m_CreatedDate = treatment.m_CreatedDate;
							unit.m_CreatedTime = treatment.m_CreatedTime;
							m_PlanSteps.add(unit);
				}
			}
		}
		// Save the notes of every node into each location it appears in
		// Notes attaching to groups:
		// options can have notes too
		groups = m_DataModel.m_Groups.iterator();
		// Notes are written after all structure steps, so replay can find their targets; a node
		// shown in several places gets one note step for each place.
		while (groups.hasNext()) {
			Group group = (Group) groups.next();
			addNoteSetEditable(group);
			options = group.m_Options.iterator();
			while (options.hasNext()) {
				Option option = (Option) options.next();
				addNoteSetEditable(option);
				treatments = option.m_Treatments.iterator();
				while (treatments.hasNext()) {
					treatment = (Treatment) treatments.next();
					addNoteSetEditable(treatment);
				}
			}
		}
		// For problems
		problems = m_DataModel.m_Problems.iterator();
		while (problems.hasNext()) {
			Problem problem = (Problem) problems.next();
			addNoteSetEditable(problem);
		}
		// For medical alerts
		Iterator alerts = m_DataModel.m_MedicalAlerts.iterator();
		while (alerts.hasNext()) {
			MedicalAlert alert = (MedicalAlert) alerts.next();
			addNoteSetEditable(alert);
		}
		// For diagnoses and the other records
		Iterator schemes = m_DataModel.m_Diagnoses.iterator();
		while (schemes.hasNext()) {
			Diagnosis record = (Diagnosis) schemes.next();
			addNoteSetEditable(record);
		}
		Iterator records = m_DataModel.m_Prognoses.iterator();
		while (records.hasNext()) {
			Prognosis record = (Prognosis) records.next();
			addNoteSetEditable(record);
		}
		records = m_DataModel.m_Etiologies.iterator();
		while (records.hasNext()) {
			Etiology record = (Etiology) records.next();
			addNoteSetEditable(record);
		}
		records = m_DataModel.m_ChiefConcerns.iterator();
		while (records.hasNext()) {
			ChiefConcern record = (ChiefConcern) records.next();
			addNoteSetEditable(record);
		}
		records = m_DataModel.m_Consultations.iterator();
		while (records.hasNext()) {
			Consultation record = (Consultation) records.next();
			addNoteSetEditable(record);
		}
		records = m_DataModel.m_NonProblems.iterator();
		while (records.hasNext()) {
			NonProblem record = (NonProblem) records.next();
			addNoteSetEditable(record);
		}
		records = m_DataModel.m_TreatedProblems.iterator();
		while (records.hasNext()) {
			Node record = (Node) records.next();
			addNoteSetEditable(record);
		}
		// Now for plans
		plans = m_DataModel.m_Plans.iterator();
		// Plan treatments also get their input steps here.
		while (plans.hasNext()) {
			Plan plan = (Plan) plans.next();
			addNoteSetEditable(plan);
			treatments = plan.m_Treatments.iterator();
			while (treatments.hasNext()) {
				treatment = (Treatment) treatments.next();
				addNoteSetEditable(treatment);
				// interp
				addInput(treatment);
			}
			options = plan.m_Options.iterator();
			while (options.hasNext()) {
				Option option = (Option) options.next();
				addNoteSetEditable(option);
				problems = option.getGroup().m_Problems.iterator();
				while (problems.hasNext()) {
					Node problem = (Node) problems.next();
					addNoteSetEditable(problem);
				}
				treatments = option.m_Treatments.iterator();
				while (treatments.hasNext()) {
					treatment = (Treatment) treatments.next();
					addNoteSetEditable(treatment);
				}
			}
		}
		// Current Plan notes
		plans = m_DataModel.m_SelectedPlan.iterator();
		while (plans.hasNext()) {
			Plan plan = (Plan) plans.next();
			addNoteSetEditable(plan);
			treatments = plan.m_Treatments.iterator();
			while (treatments.hasNext()) {
				treatment = (Treatment) treatments.next();
				addNoteSetEditable(treatment);
				addInput(treatment);
			}
			options = plan.m_Options.iterator();
			while (options.hasNext()) {
				Option option = (Option) options.next();
				addNoteSetEditable(option);
			}
		}
		// notes for treatments in visits
		Iterator visits = m_DataModel.m_Visits.iterator();
		while (visits.hasNext()) {
			Visit visit = (Visit)visits.next();
			addNoteSetEditable(visit);
			treatments = visit.m_Treatments.iterator();
			while (treatments.hasNext()) {
				treatment = (Treatment) treatments.next();
				addNoteSetEditable(treatment);
				addInput(treatment);
			}
		}

		return pLname;
	}

	/** Main save plan entry
	 * 
	 * @param saveasnew - if should save this as new plan, this happens for example 
	 * when saving approved plans when we don't show editable warning
	 */
	public void savePlan(boolean showeditwarnings, String planname, boolean saveasnew) {
		// Nothing is saved without an open plan, or while the model has neither problems nor
		// groups.
		if ((m_TheCPlan == null)
				|| ((TreatmentPlanPanel.m_DataModel.m_Problems.size() < 1) && (TreatmentPlanPanel.m_DataModel.m_Groups
						.size() < 1)))
		{
			return;
		}
		// The title is the plan's own title when set, else the current plan's name, else "Plan
		// <date>".
		String pLname = "Plan " + RxTimeTools.formatDate(m_Date);
		String calcPLname = createPlanSteps();
		if (calcPLname != null && m_TheCPlan.m_Plan.getPlanTitle() == null) {
			pLname = calcPLname;
		}
		if (m_TheCPlan.m_Plan.getPlanTitle() != null) {
			pLname = m_TheCPlan.m_Plan.getPlanTitle();
		}
		// Check the steps against those saved last time, if different then save
		// if the same then return
		if (m_SavedPlanSteps != null && !m_SavedPlanSteps.isEmpty()
				&& (m_SavedPlanSteps.size() == m_PlanSteps.size())) {
			// Same-sized lists are compared pair by pair with PlanStepUnit equality, and identical
			// lists end the save; lists of different size always count as changed.
			System.out
			.println("TreatmentPlanPanel:savePlan:Same number of steps:"+m_SavedPlanSteps.size()+", checking steps");
			Iterator iter1 = m_SavedPlanSteps.iterator();
			Iterator iter2 = m_PlanSteps.iterator();
			boolean theSame = true;
			PlanStepUnit step1 = (PlanStepUnit) iter1.next();
			PlanStepUnit step2 = (PlanStepUnit) iter2.next();
			while (iter1.hasNext() && iter2.hasNext()) {
				if (!step1.equals(step2)) {
					theSame = false;
					break;
				}
				step1 = (PlanStepUnit) iter1.next();
				step2 = (PlanStepUnit) iter2.next();
			}
			// the last pair is not compared inside the loop
			if (theSame && !step1.equals(step2)) {
				theSame = false;
			}
			if (theSame) {
				System.out
				.println("TreatmentPlanPanel:savePlan:No need to save plan:steps identical");
				return;
			}
		}
		// Check if the plan has been modified in between
		if (checkIfModifiedInBetween()) {
			// A newer related version from another workstation stops this save: No opens that
			// version read-only, while Yes or closing the dialog copies the open content into a
			// new plan titled "Duplicate of".
			int res = JOptionPane.showConfirmDialog(m_Panel,
					"Do you wish to save recently modified data to a new copied duplicate plan",
					"The plan has been modified on another workstation",
					JOptionPane.YES_NO_OPTION);
			if (res == JOptionPane.NO_OPTION) {
				TreatmentPlan plan = getNewestVersionOfCurrentPlan();
				viewUpdatedVersion(plan);
			} else {
				copyPlan(m_TheCPlan, m_TheCPlan, "Duplicate of");
			}
			return;
		}
		// Approved plans keep their content; only changes in completion marks are stored, as
		// SET_COMPLETED attributes of the same plan.
		if (m_TheCPlan.m_Approved) {
			if (TreatmentPlanPanel.m_DataModel.getCurrentPlan() != null) {
				LinkedList<Integer> completedlist = new LinkedList<Integer>();
				// Reading the attributes in order, a positive double value marks a treatment
				// completed and 0 unmarks it, so the last entry per treatment wins.
				Iterator iter = m_TheCPlan.m_Attrs.iterator();
				while (iter.hasNext()) {
					PlanAttr attr = (PlanAttr) iter.next();
					if (attr.getAttrType() == 300
							+ PlanStepType.SET_COMPLETED.intValue()) {
						Integer key = new Integer(attr.getIntValue());
						if (attr.getDoubleValue() > 0.0F) {
							completedlist.add(key);
						} else {
							if (completedlist.contains(key)) {
								completedlist.remove(key);
							}
						}
					}
				}
				System.out
				.println("TreatmentPlanPanel:savePlan:previously completed steps:"
						+ completedlist.size());
				LinkedList<Integer> oncompleted = new LinkedList<Integer>();
				LinkedList<Integer> offcompleted = new LinkedList<Integer>();
				// Compared with the current plan: treatments completed since then get the date as
				// double value, treatments no longer completed get 0.
				iter = TreatmentPlanPanel.m_DataModel.getCurrentPlan().m_Treatments.iterator();
				while (iter.hasNext()) {
					Treatment t = (Treatment) iter.next();
					Integer key = new Integer(t.getID());
					if (completedlist.contains(key)) {
						if (!t.m_Completed) {
							offcompleted.add(key);
						}
					} else {
						if (t.m_Completed) {
							oncompleted.add(key);
						}
					}
				}
				PlanAttr attr;
				LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
				iter = offcompleted.iterator();
				while (iter.hasNext()) {
					attr = new PlanAttr();
					attr.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					attr.setAttrType(300
							+ PlanStepType.SET_COMPLETED.intValue());
					Integer key = (Integer) iter.next();
					attr.setIntValue(key.intValue());
					attr.setDoubleValue(0.0F); // zero
					attrs.add(attr);
				}
				iter = oncompleted.iterator();
				while (iter.hasNext()) {
					attr = new PlanAttr();
					attr.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					attr.setAttrType(300
							+ PlanStepType.SET_COMPLETED.intValue());
					Integer key = (Integer) iter.next();
					attr.setIntValue(key.intValue());
					attr.setDoubleValue(RxTimeTools.getDateInt());
					attrs.add(attr);
				}
				if (!attrs.isEmpty()) {
					System.out
					.println("TreatmentPlanPanel:savePlan:adding new completion attrs:"
							+ attrs.size());
					attrs = m_DR.instertPlanAttrs(attrs);
					m_TheCPlan.m_Attrs.addAll(attrs);
				}
			}
			// Edits of an approved plan are not stored unless saved as new; the warning shows when
			// asked, and the steps become the baseline so it does not repeat until something
			// changes.
			if (!saveasnew && !m_ViewMode) {
				if (showeditwarnings) {
					Object[] options = { "Close" };
					JOptionPane
					.showOptionDialog(
							m_Panel,
							"To edit this plan use the Copy Plan functionality in the List of Treatment Plans.",
							"Edits made to an Approved Plan are not Saved",
							JOptionPane.OK_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options,
							0);
				}
				// if no changes in steps there would be no changes in
				// problems/Treatments
				m_SavedPlanSteps = m_PlanSteps;
				System.out
				.println("TreatmentPlanPanel:savePlan:not saving approved plan changes");
				return;
			}
		}
		// View mode never saves.
		if (m_ViewMode) {
			System.out
			.println("TreatmentPlanPanel:savePlan:in viewing mode");
			return;
		}
		// Other threads wait on this flag; it drops at the end even when creating the row fails.
		m_SavingPlan = true;
		m_SavedPlanSteps = m_PlanSteps; // if no changes in steps there would
		// be no changes in problems/Treatments
		long starttime = System.currentTimeMillis();
		// Every new version refers to the root: saving root 10 gives a version with reference 10,
		// and saving version 14 of root 10 also gives reference 10.
		int refID = m_TheCPlan.m_Plan.getPlanRef();
		System.out.println("TreatmentPlanPanel:savePlan:ref:"
				+ refID);
		if(planname != null)
			pLname = planname;
		TreatmentPlan realplan = m_DR.createTreatmentPlan(pLname, m_CPatient
				.getPerson().getPersonID(), (refID == 0) ? m_TheCPlan.m_Plan
						.getPlanID()
						: refID);
		long endtime = System.currentTimeMillis();
		System.out.println("TreatmentPlanPanel:savePlan:time to insert plan:"
				+ (endtime - starttime) + " ms");
		if (realplan != null) {
			m_AllPlans.add(realplan);
			m_UserCPlans.put(realplan.getPlanID(), realplan);
			// The steps become the attributes of the new row.
			LinkedList<PlanAttr> attrs = new PlanStepUnit().toAttrs(
					m_PlanSteps, realplan);
			TreatmentPlan rootplan;
			LinkedList<PlanAttr> rootattrs;
			// The root plan and its attributes are passed to the new version for the created-by
			// column.
			if (refID == 0) {
				rootplan = m_TheCPlan.m_Plan;
				rootattrs = m_TheCPlan.m_Attrs;
			} else {
				rootplan = m_TheCPlan.m_RootPlan;
				rootattrs = m_TheCPlan.m_RootAttrs;
			}
			CTreatmentPlan newCPlan = new CTreatmentPlan(realplan, attrs,
					rootplan, rootattrs);
			// The new version takes the old one's list position, or is appended when the old one
			// is not listed.
			int oldpos = m_CurrentCPlanList.indexOf(m_TheCPlan);
			System.out.println("TreatmentPlanPanel:savePlan:oldpos:"
					+ oldpos + ":size:" + m_CurrentCPlanList.size());
			if (oldpos >= 0) {
				m_CurrentCPlanList.remove(m_TheCPlan);
				if (oldpos <= m_CurrentCPlanList.size()) {
					m_CurrentCPlanList.add(oldpos, newCPlan);
				} else {
					m_CurrentCPlanList.add(newCPlan);
				}
			} else {
				m_CurrentCPlanList.add(newCPlan);
			}
			// Approvals recorded on the old version are copied with attribute id 0 and the new
			// plan id, so they stay with the new version.
			Iterator iter = m_TheCPlan.m_Attrs.iterator();
			while (iter.hasNext()) {
				PlanAttr attr = (PlanAttr) iter.next();
				if (attr.getAttrType() == 300
						+ PlanStepType.ADD_APPROVAL.intValue()) {
					PlanAttr newattr = new PlanAttr(attr);
					newattr.setAttrID(0);
					newattr.setPlanID(newCPlan.m_Plan.getPlanID());
					attrs.add(newattr);
				}
			}
			m_TheCPlan = newCPlan;
			// The plan type attribute is added last.
			PlanAttr attrtype = new PlanAttr();
			attrtype.setPlanID(m_TheCPlan.m_Plan.getPlanID());
			attrtype
			.setAttrType(400);
			attrtype
			.setIntValue(TreatmentPlanDataModel.m_PlanType);
			attrs.add(attrtype);
			// m_Attrs keeps the inserted attributes as returned.
			attrs = m_DR.instertPlanAttrs(attrs);
			m_TheCPlan.m_Attrs = attrs;
			long attrsendtime = System.currentTimeMillis();
			System.out
			.println("TreatmentPlanPanel:savePlan:time to insert plan attrs:"
					+ (attrsendtime - endtime) + " ms");
		}
		m_SavingPlan = false;
	}

	private void viewUpdatedVersion(TreatmentPlan plan) {
		// Opens another workstation's newer version read-only, adds it to the plan list and shows
		// the list tab.
		CTreatmentPlan newCPlan = new CTreatmentPlan(plan, m_DR
				.getPlanAttrs(plan), null, null);
		m_TheCPlan = newCPlan;
		m_CurrentCPlanList.add(newCPlan);
		mainLevel.setSelectedIndex(0);
		m_ViewMode = true;
		handleButtonAvailability();
		resetPlan(true, m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
		parseOralStatus();
		replayPlan();
	}

	/**
	 * Returns the first plan in the stored list that has a higher id than the open plan and is
	 * related to it, or null, also when reading fails.
	 */
	private TreatmentPlan getNewestVersionOfCurrentPlan() {
		TreatmentPlan newestplan = null;
		LinkedList<TreatmentPlan> plans = new LinkedList<TreatmentPlan>();
		try {
			plans = m_DR.getPlans();
		} catch (Exception ex) {
			return null;
		}
		if (plans == null) {
			return null;
		}
		TreatmentPlan current = m_TheCPlan.m_Plan;
		Iterator iter = plans.iterator();
		while (iter.hasNext()) {
			TreatmentPlan plan = (TreatmentPlan) iter.next();
			if (plan.getPlanID() <= current.getPlanID()) {
				continue;
			}
			if (checkPlanRelation(plan, current)) {
				newestplan = plan;
				break;
			}
		}
		return newestplan;
	}

	private boolean checkIfModifiedInBetween() {
		TreatmentPlan plan = getNewestVersionOfCurrentPlan();
		if (plan != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean checkPlanRelation(TreatmentPlan p1, TreatmentPlan p2) {
		// Related means p1 is a version of root p2, both are versions of the same root, or p2 is a
		// version of root p1: with root 10 and versions 11 and 14, the pairs (11,10), (14,11) and
		// (10,14) are related, and a plan id of 0 never is.
		if (p1.getPlanID() == 0 || p2.getPlanID() == 0) {
			return false;
		}
		if ((p2.getPlanRef() == 0) && (p1.getPlanRef() == p2.getPlanID())) {
			return true;
		} else if ((p1.getPlanRef() > 0) && (p2.getPlanRef() == p1.getPlanRef()))
		{
			return true;
		} else if ((p1.getPlanRef() == 0) && (p2.getPlanRef() == p1.getPlanID())) {
			return true;
		} else {
			return false;
		}
	}

  // adds a note as plan step to the current plan fragment, call with every fragment that has a note
  void addNoteSetEditable(Node n) {
    // Nodes are made editable unless in view mode, as a side effect of building steps.
    n.setEditable(!m_ViewMode);
    // Blank notes write no step, and problems store their old id so replay can find them.
    if (n.m_NoteText != null && n.m_NoteText.trim().length() > 0) {
      PlanStepUnit note = new PlanStepUnit();
      note.m_StepType = PlanStepType.ADD_NOTE;
      note.m_NoteText = n.getNoteText();
      int nodeid = n.getID();
      if (n instanceof Problem)
        nodeid = ((Problem)n).m_OldId;
      note.m_NodeId = nodeid;
      m_PlanSteps.add(note);
    }
  }

  // adds free text and material data to the content plan fragment
  void addInput(Treatment t) {
    // Free text and numeric or material inputs become separate steps, each written only when
    // present.
    if (t.m_InputStringValue != null && t.m_InputStringValue.length() > 0) {
      PlanStepUnit input = new PlanStepUnit();
      input.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
      input.m_InputStringValue = t.m_InputStringValue;
      input.m_NodeId = t.getID();
      m_PlanSteps.add(input);
    }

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
    // Writes an approval step only for approved treatments.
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
    // Set steps are written only for non-blank values.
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

    if (node.m_CompletionS != null && node.m_CompletionS.trim().length() > 0) {
      PlanStepUnit panel = new PlanStepUnit();
      panel.m_StepType = PlanStepType.SET_COMPLETION;
      // Completion is written in the default locale's date format, or as an empty string when the
      // node has no date.
      if (node.getCompletion() != null) {
        DateFormat df = DateFormat.getDateInstance();
        panel.m_Completion = df.format(node.getCompletion());
      } else {
        panel.m_Completion = "";
      }
      panel.m_NodeId = node.getID();
      m_PlanSteps.add(panel);
    }

    // A completed node gets a SET_COMPLETED step that carries only the flag.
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
    // Selecting the option already selected refreshes nothing.
    if (selectedOption.equals(old))
      return;
    m_DataModel.setSelectedOption(selectedOption);

    // notify models
    BaseTreeModel source = (BaseTreeModel)m_OptionsTree.getModel();
    BaseTreeModel grouping = (BaseTreeModel)m_OptionalizingTree.getModel();

    // The rows of the old and the new option are refreshed in both trees so their bold marks
    // follow the selection.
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
    // In view mode plan menus are not opened.
    if (planview && m_ViewMode)
      return;
    if (t.m_Parent != null) {
      if (t.m_Parent instanceof Option)
        setSelectedOption((Option)t.m_Parent);
    }

    // Target tab: scheduling, high-level plan or plan tab for plan views, the problem tab
    // otherwise; only the problem tab is selected here, while plan tabs are placed by
    // showPlanContent.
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
        if ( m_TabPane.indexOfComponent(target)>=0 )
          m_TabPane.setSelectedComponent(target);
      }

      // The menu is opened after pending events have run.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          DentalMenuItem menu = m_DR.getClinicalContent().getMenu(t.m_MenuID);

          ButtonDesc autobd = m_DR.getClinicalContent().getButtonDesc(t.m_MenuID);
          // For a child treatment the menu of its topmost ancestor is opened: a treatment with
          // menu 30 under 20 under 10 opens menu 10.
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
          // The previously opened menu is closed first.
          previous.getCloseAction().actionPerformed(new ActionEvent(previous, 0, null));
          }

          Option old = m_DataModel.getSelectedOption();
          if (t.getSelection() != null)
            m_DR.getModel().setSelection(t.getSelection());
          // The topmost ancestor becomes the detailing parent, so picks in the opened menu attach
          // under it.
          m_DetailingParent = t;
          while (m_DetailingParent.m_TParent != null)
            m_DetailingParent = m_DetailingParent.m_TParent;
          
          if (autobd != null) {
            try {
              // While the menu opens, updateTreatmentOption ignores picks.
              m_OpeningMenu = true;
              previous = m_DR.getMenuPanel().activateMenu(autobd.getNoteType(),
                  autobd.getButtonType(),
                  autobd.getPrefix1(),
                  autobd.getPrefix2(),
                  menu,
                  0,
                  planview, highlevel, !planview, scheduling, true);
              m_DR.getModel().setCurrentMenu(previous);

              // Notes made from this menu get a fresh group id.
              m_DR.getDentalNotesMgr().setGroupID(DentalNotesMgr.generateFreeGroupID());
              m_OpeningMenu = false;
            } catch (Exception excp) {
              excp.printStackTrace(System.out);
              System.out.println(
                  "TreatmentPlanPanel:setupDetailing:autoexecute menu");
            }
          }
          if (t.m_TParent != null) {
            // The path runs from the treatment up to the top, [30, 20, 10] in the example above;
            // the items below the top, 20 and then 30, are expanded and focused in turn.
            MenuPath submenu = new MenuPath();
            submenu.addToMenuPath(t.m_MenuID);
            Treatment tParent = t.m_TParent;
            do {
              submenu.addToMenuPath(tParent.m_MenuID);
              tParent = tParent.m_TParent;
            } while (tParent != null);
            int len = submenu.size();
            MenuPath alreadyInstalled =new MenuPath();
            int MenuIDtoFind = submenu.getMenuIDat(len-1);
            MenuViewItem treeTop =previous == null? null:previous.getTreeTopItem();
            if (treeTop != null && treeTop.getChildren()!=null) {
              // expand the menu items along the path, from the top down
              for (int i = len - 2; i >= 0; i--) {
                int ID = submenu.getMenuIDat(i);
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
          // The option that was selected when the deferred run started is set again.
          m_DataModel.setSelectedOption(old);            
        }
      });
    }
  }

  // edits the appropriate fields in tree table depending on consumer and selection
  // consumer is the tree, column the column to open the edit field in
  void editColumn(JTreeTable consumer, TreeTableCellRenderer selectionprovider, int column) {
    // Nothing is edited in view mode; each selected plan item opens its cell in the given column
    // and takes focus.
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
    // Diagnoses use their own add overload; the group returns the added node, which may be a
    // different object, or null.
    if (n instanceof Diagnosis)
      add = m_DataModel.getSelectedGroup().add( (Diagnosis) n);
    else if (n instanceof Node)
      add = m_DataModel.getSelectedGroup().add(n);

    // Each of the five views that contains the added node gets an insert event and is expanded to
    // it when asked.
    if (add != null) {
      // update grouping tree
      TreePath path = null;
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
      // Plan content opens only on plan steps: tabs 3 to 6 in the long layout, 2 and 3 in the
      // short one.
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
          // The host tabs are saved once, and later openings reuse that copy.
          int count = m_TabPane.getTabCount();
          m_NonPlanTabs = new Component[count];
          m_NonPlanTabNames = new String[count];
          for (int i = 0; i < count; i++) {
            m_NonPlanTabs[i] = m_TabPane.getComponentAt(i);
            m_NonPlanTabNames[i] = m_TabPane.getTitleAt(i);
          }
        }
        m_TabPane.removeAll();
        // Short step 3 and long step 6 show the scheduling tab, long steps 3 and 4 the high-level
        // plan tab under the plan tab's title, and the other plan steps the plan tab.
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
      // Closing restores the saved tabs with their titles.
      if (m_NonPlanTabs != null) {
        m_TabPane.removeAll();
        int count = m_NonPlanTabs.length;
        for (int i = 0; i < count; i++) {
          m_TabPane.addTab(m_NonPlanTabNames[i], m_NonPlanTabs[i]);
        }
      }

    }
    // Menus are deactivated on every call, whether opening or closing.
    m_DR.getMenuPanel().deactivateAllMenus();
  }

  /**
   * switches the table to see this group in the group quadrant
   * @param aGroup Group
   */
  public void selectGroup(Group aGroup) {
    // In view mode the selected group stays as it is.
    if (m_ViewMode)
      return;
    m_DataModel.setSelectedGroup(aGroup);
    expandTree(m_OptionalizingTree);

    // show panel groups
    m_OptionalizingPanelAdd.setEnabled(true);
    // The options column header names the selected group.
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
  public boolean inSchedulingTab(){
    // The scheduling step is tab 3 in the short layout and tab 6 in the long one.
    return (mainLevel.getSelectedIndex() == 3 && TreatmentPlanDataModel.m_IsShort)||
           (mainLevel.getSelectedIndex() == 6 && !TreatmentPlanDataModel.m_IsShort);
  }
  private void handleButtonAvailability() {
    // Every registered action goes off; those enabled at start come back on unless in view mode.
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

	/*
	 * ############################################################################
	 * ## Table model that populates the Plan Table
	 * ############################################################################
	 */
	class PlanTableModel extends AbstractTableModel
	{
		/**
		 * List positions of the plans marked current for each type, -1 when none; they are
		 * computed once, so the table model is rebuilt whenever plans change.
		 */
		int generalplan = -1;
		int orthoplan = -1;
		int perioplan = -1;
		int endoplan = -1;
		int generalshortplan = -1;

		public PlanTableModel()
		{
			// Find which plan contains current plan attribute..
			int ctr = 0;
			// A plan is current for its type when it has a SET_AS_CURRENT attribute, and the last
			// such plan per type wins.
			for (CTreatmentPlan plan : m_CurrentCPlanList)
			{
				boolean foundcurrentplan = false;
				for (PlanAttr attr : plan.m_Attrs)
				{
					if (attr.getAttrType() == PlanStepType.SET_AS_CURRENT.intValue() +
							300)
					{
						foundcurrentplan = true;
						break;
					}
				}
				if (foundcurrentplan == true)
					switch (plan.m_PlanType)
					{
						case 0:
						case 1:
							generalplan = ctr;
							break;
						case 2:
							orthoplan = ctr;
							break;
						case 3:
							perioplan = ctr;
							break;
						case 4:
							endoplan = ctr;
							break;
						case 5:
							generalshortplan = ctr;
							break;
					}
				ctr++;
			}
		}

		/**
		 * Four icon pairs: opened or not, approved or not; unapproved current-of-type plans use
		 * the icons asking for approval.
		 */
		public javax.swing.Icon getIcon(int row)
		{
			CTreatmentPlan theplan = m_CurrentCPlanList.get(row);
			boolean approved = theplan.m_Approved;
			boolean isselected = false;

			if (theplan == m_TheCPlan)
				isselected = true;

			// Plans not marked as current use the plain icons
			if ((row != generalplan) && (row != orthoplan) &&
					(row != perioplan) && (row != endoplan) &&
					(row != generalshortplan))
			{
				if (isselected == true)
					return approved ? CaseHistoryPanel.m_ExpandedApprovedIcon :
							CaseHistoryPanel.m_ExpandedIcon;
				else
					return approved ? CaseHistoryPanel.m_CollapsedApprovedIcon :
							CaseHistoryPanel.m_CollapsedIcon;
			}

			if (isselected == true)
				return approved ? CaseHistoryPanel.m_ExpandedApprovedIcon :
						CaseHistoryPanel.m_ExpandedReqApprIcon;
			else
				return approved ? CaseHistoryPanel.m_CollapsedApprovedIcon :
						CaseHistoryPanel.m_CollapsedReqApprIcon;
		}

		@Override
		public int getColumnCount()
		{
			// Five columns: name, type, created, last updated and approvers.
			return 5;
		}

		@Override
		public int getRowCount()
		{
			return m_CurrentCPlanList.size();
		}

		@Override
		public String getColumnName(int columnIndex)
		{
			switch (columnIndex)
			{
				case 0:
					return ("Plan Name");
				case 1:
					return ("Type");
				case 2:
					return ("Created By");
				case 3:
					return ("Last Updated By");
				case 4:
					return ("Approved");
				case 5:
					return ("By");
			}
			return "";
		}

		public String getToolTipText(int row)
		{
			// Only approved plans get a tooltip, listing the plan approvers and each phase's
			// approvers that are set.
			if (row < 0)
				return null;

			CTreatmentPlan plan = m_CurrentCPlanList.get(row);
			if (plan.m_Approved == false)
				return null;

			String tip = "<html><body><table>";
			tip += "<tr><td>" + plan.m_Plan.getPlanTitle();
			tip += "</table><table>";
			if (plan.m_PlanApproversS != null && plan.m_PlanApproversS.trim().length() > 0)
				tip += "<tr><th><div style=\"text-align:left\">Approved" + "<td>" + plan.m_PlanApproversS;
			if (plan.m_Phase1ApproversS != null && plan.m_Phase1ApproversS.trim().length() > 0)
				tip += "<tr><th><div style=\"text-align:left\">Phase 1" + "<td>" + plan.m_Phase1ApproversS;
			if (plan.m_Phase2ApproversS != null && plan.m_Phase2ApproversS.trim().length() > 0)
				tip += "<tr><th><div style=\"text-align:left\">Phase 2" + "<td>" + plan.m_Phase2ApproversS;
			if (plan.m_Phase3ApproversS != null && plan.m_Phase3ApproversS.trim().length() > 0)
				tip += "<tr><th><div style=\"text-align:left\">Phase 3" + "<td>" + plan.m_Phase3ApproversS;

			return tip;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			// Rows past the end of the list give an empty string.
			if ((m_CurrentCPlanList.size() - 1) < rowIndex)
				return "";

			CTreatmentPlan plan = m_CurrentCPlanList.get(rowIndex);
			javax.swing.Icon icon = getIcon(rowIndex);
			boolean isempty = false;
			if (icon == CaseHistoryPanel.m_EmptyIcon)
				isempty = true;

			switch (columnIndex)
			{
				case 0:
					{
						if (isempty == true)
							return "- Updated";

						// Current-of-type plans are bold, and the open plan is marked "(Opened
						// Plan)".
						String title = "<html>";
						if ((rowIndex == generalplan) || (rowIndex == orthoplan) || (rowIndex == perioplan) || (rowIndex == endoplan) || (rowIndex == generalshortplan))
							title += "<b>";

						title += plan.m_Plan.getPlanTitle();
						if ((plan == m_TheCPlan) ||
								(icon == CaseHistoryPanel.m_ExpandedApprovedIcon) ||
								(icon == CaseHistoryPanel.m_ExpandedReqApprIcon) ||
								(icon == CaseHistoryPanel.m_ExpandedIcon))
							title += "</b> (Opened Plan)";
						return title;
					}

				case 1:
					if (isempty == true)
						return " ";
					int type = plan.m_PlanType;
					String title = "<html>";
					if ((rowIndex == generalplan) || (rowIndex == orthoplan) || (rowIndex == perioplan) || (rowIndex == endoplan) || (rowIndex == generalshortplan))
						title += "<b>";
					switch (type)
					{
						case 0:
						case 1:
							return title + ("General 6 Step");
						case 2:
							return title + ("Ortho");
						case 3:
							return title + ("Perio");
						case 4:
							return title + ("Endo");
						case 5:
							return title + ("General 3 Step");
						case 6:
							return title + ("General 4 Step");
					}
					// Unknown plan type falls through to the creation info
				case 2:
					// Created info comes from the root plan, the first save of the chain, or from
					// the plan itself for a root.
					if (plan.m_RootPlan == null)
						return RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate()) + " " +
								RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()) + " " +
								DentalNotesMgr.getName(plan.m_Plan.getUpdatedBy());
					return RxTimeTools.formatDate(plan.m_RootPlan.getUpdatedDate()) + " " +
							RxTimeTools.formatTime(plan.m_RootPlan.getUpdatedTime()) + " " +
							DentalNotesMgr.getName(plan.m_RootPlan.getUpdatedBy());
				// Last updated info comes from this version.
				case 3:
					return RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate()) + " " +
							RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()) + " " +
							DentalNotesMgr.getName(plan.m_Plan.getUpdatedBy());
				case 4:
					return plan.m_PlanApproversS;
				case 5:
					return plan.m_Phase1ApproversS;
			}

			return "?";
		}
	}

    
}
