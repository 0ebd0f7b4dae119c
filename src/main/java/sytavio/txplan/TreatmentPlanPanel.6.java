package sytavio.txplan;

import java.awt.Color;
import java.awt.Component;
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
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.res.ResDR;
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
import sytavio.txplan.datamodel.OptionDivider;
import sytavio.txplan.datamodel.OptionHelper;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.PlanBaseTreeModel;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Prognosis;
import sytavio.txplan.datamodel.TreatedProblem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import cyrerex.LAFConstants;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;
import solmetra.types.CUser;

// Treatment plan screen: step tabs, their tree and table panels, toolbar actions,
// selection listeners and the cell renderers of each tree.
public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener {
	/**
	 * Static, so every TreatmentPlanPanel shares one DentalRecord; it must be set before initGUI
	 * runs, because initGUI reads menus, the medical history manager and clinical content from it.
	 */
	public  static DentalRecord m_DR;
	/**
	 * Static handles on the host tab pane and its tabs; initGUI fills them by matching tab titles,
	 * so they point at the last panel initialised.
	 */
	private static JTabbedPane m_TabPane;
	private static Component m_PxTab;
	private static Component m_PlanTab;
	private static Component m_HLPlanTab;
	private static Component m_SchedulingTab;

	/**
	 * Keyed by plan ID; the delete action removes entries by TreatmentPlan.getPlanID().
	 */
	private Hashtable<Integer,TreatmentPlan> m_UserCPlans = new Hashtable<Integer,TreatmentPlan>();
	/**
	 * Every TreatmentPlan loaded or created here; deleting a plan with a plan reference removes
	 * every entry that shares that reference.
	 */
	private LinkedList<TreatmentPlan> m_AllPlans = new LinkedList<TreatmentPlan>();
	/**
	 * Row i of m_PlanListTable is read as element i of this list, so both must stay in the same
	 * order.
	 */
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList = new LinkedList<CTreatmentPlan>();
	/**
	 * The plan now open for view or edit; null after the last plan is deleted, and the hierarchy
	 * listener skips saving while it is null.
	 */
	private CTreatmentPlan m_TheCPlan;
	
	private AbstractAction m_PlanListApprovePlan;
	private AbstractAction m_PlanListDeletePlan;
	private AbstractAction m_PlanListRenamePlan;
	private AbstractAction m_PlanListRevertPlan;

	private JTable m_PlanListTable;
	private JScrollPane m_PlanListScrollPane;
	
	private JTabbedPane mainLevel;
	private TreatmentPlanPanel m_Panel;
	private JPanel m_PlanList;
	private JPanel problemListPage;
	private JPanel problemsPage;
	private JPanel optionsPage;
	private JPanel plansPage;
	private JPanel shortPlansPage;
	/**
	 * Date and time captured once in initGUI; "Start New Plan" names new plans from m_Date, so a
	 * panel left open keeps its start date.
	 */
	private int m_Date;
	private int m_Time;
	public RootDesc m_ClinicalContent;

	//data
	public static TreatmentPlanDataModel m_DataModel;

	//Trees
	protected TreeTableCellRenderer m_PListTree;
	/**
	 * m_PSourceTree, m_SourceTree and m_ShortSourceTree are three views of the same problems
	 * model, so a change made through one shows in all three after a repaint.
	 */
	public TreeTableCellRenderer m_PSourceTree;
	public TreeTableCellRenderer m_SourceTree;
	public TreeTableCellRenderer m_ShortSourceTree;
	protected TreeTableCellRenderer m_GroupingTree;
	private TreeTableCellRenderer m_GroupsTree;
	protected TreeTableCellRenderer m_OptionsTree;
	protected TreeTableCellRenderer m_OptionalizingTree;
	/**
	 * Points at either m_LongPlanningTree or m_ShortPlanningTree; plan delete switches it on
	 * m_DataModel.m_IsShort, and every planning action works through this alias.
	 */
	protected TreeTableCellRenderer m_PlanningTree;

	protected TreeTableCellRenderer m_LongPlanningTree;
	protected TreeTableCellRenderer m_ShortPlanningTree;

	public TreeTableCellRenderer m_DetailSelectedPlanTree;
	public TreeTableCellRenderer m_SelectedPlanTree;
	public TreeTableCellRenderer m_SequenceLeftTree;
	public TreeTableCellRenderer m_SequenceRightTree;

	private JTreeTable m_OptionsTreeTable;
	private JTreeTable m_OptionalizingTreeTable;
	protected JTreeTable m_PlanningTreeTable;
	protected JTreeTable m_ShortPlanningTreeTable;
	private JTreeTable m_DetailSelectedPlanTreeTable;
	private JTreeTable m_SelectedPlanTreeTable;
	protected JTreeTable m_SequenceRightTreeTable;
	private JTreeTable m_SequenceLeftTreeTable;

	//roots
	private DefaultMutableTreeNode m_SourceRoot;
	/**
	 * Spelled as it stands; referenced by this name elsewhere.
	 */
	private DefaultMutableTreeNode m_GroupintRoot;
	private DefaultMutableTreeNode m_GroupsRoot;
	private DefaultMutableTreeNode m_PlanningRoot;
	private DefaultMutableTreeNode m_OptionsRoot;
	private DefaultMutableTreeNode m_PlansRoot;
	
		// Problem Groups Trees
		private Action m_Problem;
		private Action m_NoProblem;
		private Action m_GroupingPanelAdd;
		private Action m_GroupingPanelRename;
		private Action m_GroupingPanelDel;

		// Optionalizing Trees
		private Action m_OptionalizingPanelSetPrognosis;
		private Action m_OptionalizingPanelSetPrice;
		private Action m_OptionalizingPanelSetPhase;
		private Action m_OptionalizingPanelAdd;
		private Action m_OptionalizingPanelDel;

		// Planning Trees
		private Action m_PlanningPanelSelect;
		private Action m_PlanningPanelAdd;
		private Action m_PlanningPanelDel;
		private Action m_PlanningPanelPrint;
		
		// Sequencing Trees
		private Action m_SequenceAdd;
		private Action m_SequenceDel;
		private Action m_TreatmentToVisit;

		private Action m_FindSite;
		
		//Table Inserters
		private Action m_ProblemToGroup;
		private Action m_ProblemToPlan;
		private Action m_AllProblemsToPlan;

		private Action m_OptionToPlan;

		// Popup Actions
		private Action m_PlanSetEstimate;
		private Action m_PlanSetPrognosis;
		private Action m_PlanSetPhase;
		private Action m_ShortPlanSetPhase;
		private Action m_PlanSetCompletion;
		private Action m_ApprovePhase;
		private Action m_VisitSetDate;

		// Delete Actions
		private Action m_PlanDel;
		private Action m_ScheduledTreatmentDel;
		
		/**
		 * Every toolbar action is collected here; initiallyEnabledActions lists the few that stay
		 * enabled before any selection.
		 */
		private LinkedList<Action> actionList = new LinkedList<Action>();
		private LinkedList<Action> initiallyEnabledActions = new LinkedList<Action>();

	//Side Panels
	private JPanel m_SelectedPlanPage;
	private JPanel m_DetailSelectedPlanPage;
	private JPanel m_SequenceSelectedPlanPage;
	
	//bottom layer buttons
	private JButton m_ViewPlan;
	private JButton m_EditPlan;
	
	//view mode
	protected boolean m_ViewMode;
	
	//plan steps
	protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>(); 
	
	/**
	 * Volatile because the tab-change save thread polls it while the Swing thread sets it around
	 * plan creation.
	 */
	public volatile boolean m_SavingPlan;
	
	/**
	 * Builds the whole treatment plan screen. The order matters: the data model and trees must
	 * exist before the actions that close over them, the actions before the TreePanels that turn
	 * them into buttons, and the panels before the renderers that take their scroll panes.
	 */
	private void initGUI() {
		m_DR.getMedicalHistoryMgr().addAlertListener(this);
		
		JPanel mbp = m_DR.getMenuButtonsPanel();
		// The host's first menu component is taken as the tab pane; if there are no components,
		// every m_*Tab stays null and the removals below are skipped.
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
		// Both plan tabs go only when both are present; if just one is present, it stays.
		if (i_HLPlanTab >= 0 && i_PlanTab >= 0) {
			// The plan tab's index is used after the HL tab's index is taken; if the plan tab sits
			// before the HL tab, removing it first shifts the HL tab down and i_HLPlanTab no
			// longer points at it.
			m_TabPane.remove(i_PlanTab);
			m_TabPane.remove(i_HLPlanTab);
		}

        DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.CONSULTATION_MENU_ID);
        if (dmi!=null) {
        	// The menu label may carry markup; tags are stripped and a trailing colon is added so
        	// renderers can write the label straight before the consult text.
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
        // Every callback is empty, so this listener has no effect.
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
		
		// Short and long planning trees share one planning model; only the tree table attached to
		// it changes with the plan kind.
		m_ShortPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		m_LongPlanningTree = new TreeTableCellRenderer(m_DataModel.getPlanningTree());
		
		m_DetailSelectedPlanTree = new TreeTableCellRenderer(m_DataModel.getDetailSelectedPlanTree());
		m_SelectedPlanTree= new TreeTableCellRenderer(m_DataModel.getSelectedPlanTree());
		m_SequenceLeftTree = new TreeTableCellRenderer(m_DataModel.getSequenceLeftTree());
		m_SequenceRightTree = new TreeTableCellRenderer(m_DataModel.getSequenceRightTree());
		
		// Long layout by default; plan delete re-points this alias when the model is short.
		m_PlanningTree = m_LongPlanningTree;
		
		//Editable Trees
		m_GroupingTree.setEditable(true);
	
	 	//DND
		new TreatmentPlanTransferHandler(this, m_PListTree,TransferHandler.COPY_OR_MOVE, "PListTree");
		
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
            	// A non-leaf row gets the default text editor, which is how Rename Group edits a
            	// group name.
            	if (!l) return super.getTreeCellEditorComponent(t,v,sel,e,l,i);
                return renderer.getTreeCellRendererComponent(t, v, sel, e, l, i, true);
            }
        }
		m_GroupingTree.setCellEditor(new MyTreeCellEditor(m_GroupingTree, (DefaultTreeCellRenderer)m_GroupingTree.getCellRenderer()));
		
		m_GroupingTree.setShowsRootHandles(true);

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
				// With no selected group there is no target, so the action does nothing and gives
				// no message.
				if (m_DataModel.getSelectedGroup() == null)
					return;
				TreePath A[] = m_SourceTree.getSelectionPaths();
				if (A == null)
					return;
				// Several source items can be added in one go; null paths and non-Node values are
				// skipped.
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
				// Unlike m_ProblemToGroup, there is no null check here; the action is only enabled
				// once a selection exists.
				TreePath A[] = m_ShortSourceTree.getSelectionPaths();
				// Holds the node returned by the last successful add; only that one is revealed
				// afterwards.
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
					// Path to the parent of the added node; the node itself is appended inside the
					// runnable.
					final TreePath treePath = new TreePath(((BaseTreeModel) m_PlanningTree.getModel()).getPathTo(no));
					// Deferred so the planning tree has processed the model change before it
					// expands, scrolls and selects the new row.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (treePath!=null) {
								m_PlanningTree.expandPath(treePath);
								Object[] objects = treePath.getPath();
								// The child path is the parent path plus the added node; e.g.
								// [root, plan] becomes [root, plan, node], and the row of that
								// path is what gets selected.
								Object[] objects2 = new Object[objects.length+1]; 
								for (int i=0;i<objects.length;i++) 
									objects2[i] = objects[i];
								objects2[objects.length] = na;
								TreePath treePath2 = new TreePath(objects2);
								m_PlanningTree.scrollPathToVisible(treePath2);
								int tr = m_PlanningTree.getRowForPath(treePath2);
								// The short tree table is scrolled and selected by the same row as
								// m_PlanningTree, so the two are assumed to show the same rows.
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
				if (m_DataModel.getSelectedGroup() == null) return;
				// Adds every problem at once; addNodeToSelectedGroup is passed true here, as in
				// the single-item actions.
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
				// Both trees must have a selection; the action is only enabled when the planning
				// tree selects a Plan and the options tree an Option.
				Object theOpt = m_OptionsTree.getSelectionPath().getLastPathComponent();
				Object thePlan = m_PlanningTree.getSelectionPath().getLastPathComponent();
				// The selected row is read before the model changes, then set again afterwards,
				// because adding to the plan can clear the table selection.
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

		// Initial states; the selection listeners below enable these again when a suitable pair is
		// selected.
		m_ProblemToGroup.setEnabled(false);
		m_ProblemToPlan.setEnabled(false);
		// Always available, since it needs no selection; it still returns early when no group is
		// selected.
		m_AllProblemsToPlan.setEnabled(true);
		m_OptionToPlan.setEnabled(false);
		
		m_Problem = new AbstractAction("Add To Problem List") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				TreePath A[] = m_PListTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v != null) {
						// NonProblem and TreatedProblem are both promoted; a node of both types
						// would be passed twice.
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
				TreePath A[] = m_PSourceTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					// Only Problem nodes are demoted; other categories in this tree are left as
					// they are.
					if (v != null && (v instanceof Problem)) {
							setAsNonProblem((Node) v);
					}
				}
				// All four problem views share the model, so each is repainted.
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

				// Numbering starts one past the group count and steps up to the first free name;
				// e.g. with "Group 1" and "Group 2" existing plus a renamed one, the count is 3,
				// "Group 3" is free, and that is used.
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
				// Selects the last row, assuming addGroup appends the new group at the end of the
				// grouping tree.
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
					// Editing starts for each selected path in turn; a tree edits one path at a
					// time, so the last one stays open.
					m_GroupingTree.startEditingAtPath(p);
				}
			}
		};
		m_GroupingPanelRename.setEnabled(false);
		actionList.add(m_GroupingPanelRename);

		m_GroupingPanelDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// getSelectionPaths is not checked for null; the action is enabled only while the
				// selection count is at least 1.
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
					// Deleting a group also drops its pending ADD_NEW_GROUP step, matched by node
					// ID, so a later replay does not create it again. Only the first match is
					// removed.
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
				// Column 1 of the optionalizing table holds prognosis, 2 the cost estimate, and 3
				// the phase; the other editColumn calls use the same numbering.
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
				Group g = m_DataModel.getSelectedGroup();
				// Options belong to a group, so nothing is created until one is selected.
				if (g == null) {
					JOptionPane
							.showOptionDialog(m_Panel, "To create a new Tretment Option select the Problem Group to associate it with.",
									"Select A Problem Group", JOptionPane.YES_NO_OPTION,
									JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Close" }, 0);
					return;
				}
				String s = "Option ";
				int optioncount = m_DataModel.getSelectedGroup().getOptionCount();
				boolean exists = true;
				// Option letters start after the current count; e.g. with 2 options, idx is 3 and
				// (char)(3 + 64) is 'C', so "Option C" is tried first, then D, and so on.
				int idx = optioncount + 1;
				String cc = "";
				// option names are lettered A, B, C, ...
				do {
					exists = false;
					// Past 26 options, the letter runs on into the characters after 'Z'.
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
				// Assumes addOption appends the new option as the last row of the optionalizing
				// table.
				m_OptionalizingTreeTable.setRowSelectionInterval(m_OptionalizingTreeTable.getRowCount() - 1, m_OptionalizingTreeTable.getRowCount() - 1);
				m_OptionalizingTreeTable.scrollRectToVisible(m_OptionalizingTreeTable.getCellRect(m_OptionalizingTreeTable.getRowCount() - 1, 0, true));
				// Closes the open detailing dialog, since its option may have changed.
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
				// Removing an option, or a top-level treatment (m_TParent null), closes the
				// detailing dialog; removing a child treatment leaves it open.
				if (v instanceof Option) {
					m_DataModel.removeOption((Option) v);
					if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
				}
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
				// A plan cannot be switched in view mode, once the open plan is approved, or once
				// any treatment of the current plan is approved.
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
						// Plan types start at 1 while combo indices start at 0, hence the minus
						// one.
						m_CurrentPlanTypeComboBox.setSelectedIndex(m_DataModel.m_PlanType-1);
						return;
					}
				}
				// Reached whenever the selection is not a Plan, including when nothing is
				// selected.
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
				// Same first-free-name search as for groups: starts at count + 1 and steps up past
				// names already taken.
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

				// Plan type 2 also pulls every problem into the new plan and expands the plan and
				// its child at index 1; this is skipped when no group is selected.
				if (m_DataModel.m_PlanType == 2) {
					if (m_DataModel.getSelectedGroup() == null)
						return;
					for (Problem pr : m_DataModel.m_Problems) {
						if (pr!=null && pr instanceof Node) {
								addNodeToSelectedGroup((Node) pr, false);
						}
					}
					m_ShortSourceTree.repaint();
					// The new plan is taken as the last element of m_Plans, assuming addPlan
					// appends.
					p = m_DataModel.m_Plans.getLast();
					BaseTreeModel treeModel = (BaseTreeModel)m_PlanningTree.getModel();
					if (treeModel.getPathTo(p)!=null) {
						TreePath path = new TreePath(treeModel.getPathTo(p));
						if (path!=null) m_PlanningTree.expandPath(path);
						// Index 1 assumes the new plan has at least two children in this model.
						Object child = treeModel.getChild(p,1);
						TreePath pathto = new TreePath(treeModel.getPathTo(child));
						if (pathto!=null) m_PlanningTree.expandPath(pathto);						
					}
				}
				
				// The second-last row is selected because each new plan ends with one child row;
				// with fewer than two rows, setRowSelectionInterval throws.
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
				// Prints every plan with its visits, while the list-tab Print prints only the
				// current plan.
				PrintPlan pp = new PrintPlan(m_TheCPlan.m_Plan,m_DataModel.m_Plans, m_DataModel.m_Visits, m_DetailSelectedPlanTreeTable, m_DR,m_TheCPlan.m_PlanApproversS);
				pp.print();
			}
		};

		m_PlanningPanelDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// getSelectionPaths is not null-checked; the action is enabled only while the
				// planning tree has a selection.
				for (TreePath p : m_PlanningTree.getSelectionPaths()) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v instanceof Plan) {
						int ok = JOptionPane.showConfirmDialog(TreatmentPlanPanel.this,"<html>Are You sure you want to delete this plan?<br>You will lose all information entered into the plan.","Delete "+((Plan)v).getName(), JOptionPane.OK_CANCEL_OPTION);
						// Cancelling stops the whole loop, so later selected paths are left
						// untouched.
						if (ok==JOptionPane.CANCEL_OPTION) return;
						m_DataModel.removePlan((Plan) v);
						// After a plan is removed, both planning trees are given the model again
						// and the right table is reattached, so the rows line up with the new plan
						// list.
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
					// Short plans hold problems directly, so removing a problem-type node here
					// takes it out of its group.
					if (m_DataModel.m_IsShort) {
						if ((v instanceof Problem) || (v instanceof Diagnosis) || (v instanceof Consultation) || (v instanceof ChiefConcern) 
								|| (v instanceof MedicalAlert) || (v instanceof Prognosis) || (v instanceof Etiology)) {
							Node nv = (Node)v;
							for (Group pg : m_DataModel.m_Groups) {
								for (Node n : pg.m_Problems) {
									if (v.equals(n)) {
										m_DataModel.removeFromGroup(pg, nv);
										// Only the first match inside each group is removed; the
										// outer loop still visits every group.
										break;
									}
								}
							}
						}
					}
					if ((v instanceof Option)) {
						m_DataModel.removeFromPlan((Option)v);
					}
					if ((v instanceof Treatment)) {
						// An approved treatment stops the whole loop, so selected paths after it
						// are not processed either.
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
				// Paths are not null-checked; the action is enabled only after an approved
				// treatment is selected.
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
		// The short planning table has no prognosis or estimate columns to set, only phase (column
		// 3).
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
				// Column 2 of the appointments table holds the visit date.
				editColumn(m_SequenceRightTreeTable, m_SequenceRightTree, 2);
			}
		};
		actionList.add(m_VisitSetDate);
		m_VisitSetDate.setEnabled(false);

		// detailed plan actions
		m_PlanDel = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent ev) {
				boolean closeDialog = false;
				TreePath[] p = m_DetailSelectedPlanTree.getSelectionPaths();
				// getSelectionPaths is not null-checked here; the action is enabled only while a
				// Treatment is selected.
				for (TreePath tp:p) {
					Object v = (tp != null ? tp.getLastPathComponent() : null);
					if ((v instanceof Option)) {
						m_DataModel.removeFromPlan((Option)v);
					}
					if ((v instanceof Treatment)) {
						// An approved treatment, or a child whose parent is approved, ends the
						// whole action, so later selections are kept.
						if (((Treatment)v).m_Approved)
							return;
						else {
							// Only removing a top-level treatment closes the detailing dialog;
							// this runs once, after the loop.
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
				// Visits follow the same first-free-name rule as plans and groups.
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
				// Assumes the new visit is appended as the last row.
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
				TreePath A[] = m_SequenceRightTree.getSelectionPaths();
				if (A == null)
					return;
				for (TreePath p : A) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					if (v instanceof Visit) {
						m_DataModel.removeVisit((Visit) v);
					}
					// Treatments are removed only from the visit; they stay in the plan. Approved
					// ones, or children of approved ones, stop the action.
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
				// The target visit is the first selected Visit, or else the visit holding a
				// selected treatment.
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
							// A selected treatment is matched to its visit, but the loop goes on,
							// so a Visit selected later still wins.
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
							// The selected row is saved before the add, which rebuilds the rows,
							// and restored afterwards. If the row no longer exists, the exception
							// is ignored.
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
							// Removed from the detail plan itself, not just from a visit, so the
							// detailing dialog is closed afterwards.
							m_DataModel.removeDetailTreatment((Treatment)o);
						}
					}
				}
				if (previous!=null) previous.getCloseAction().actionPerformed(new ActionEvent(previous,0,null));
			}
		};
		m_ScheduledTreatmentDel.setEnabled(false);
		actionList.add(m_ScheduledTreatmentDel);

		// approval actions
		m_ApprovePhase= new AbstractAction("Approve Phase") {
			@Override
			public void actionPerformed(ActionEvent e) {
				TreePath p = m_SelectedPlanTree.getSelectionPath();
				Object o = p!=null ? p.getLastPathComponent() : null;
				String phasetitle = null;
				int phase = -1;
				// Phase rows in this tree are plain String titles; an approved phase title carries
				// the "<approved>" prefix, which is stripped before matching.
				if (o instanceof String) phasetitle = new String((String)o);
				// Throws if the selection is not a String; the action is only enabled when a
				// String row is selected.
				if (phasetitle.startsWith("<approved>")) phasetitle = phasetitle.substring(10,phasetitle.length());
				if (Node.intToPhaseTitle(1, m_DataModel.m_IsShort,m_DataModel.m_PlanType).equals(phasetitle)) phase = 1;
				if (Node.intToPhaseTitle(2, m_DataModel.m_IsShort,m_DataModel.m_PlanType).equals(phasetitle)) phase = 2;
				if (Node.intToPhaseTitle(3, m_DataModel.m_IsShort,m_DataModel.m_PlanType).equals(phasetitle)) phase = 3;
				// Phase 0 is the unphased group; the approvers switch has no case for it.
				if ("Phase n/a".equals(phasetitle)) phase = 0;
				if (phase<0) {
					return;
				}
				LinkedList<Treatment> list = m_DataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(), phase);
				if (list.isEmpty()) {
					JOptionPane.showMessageDialog(m_Panel, null, "Phase Does Not Contain Any Treatments", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				((Treatment)list.getFirst()).getID();
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan Phase");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for "+phasetitle);
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel, false);
				// Permission 100 is what this screen requires to approve, here and in Approve
				// Plan.
				if (user !=null && user.hasPermission(100)) {
					LinkedList<CTreatmentPlan.ApprovalInfo> approvers = null;
					switch(phase) {
					case 1: approvers = m_TheCPlan.m_Phase1Approvers; break;
					case 2: approvers = m_TheCPlan.m_Phase2Approvers; break;
					case 3: approvers = m_TheCPlan.m_Phase3Approvers; break;
					}
					// approvers stays null for phase 0, so approving "Phase n/a" fails here.
					for(CTreatmentPlan.ApprovalInfo info:approvers) {
							// A second approval by the same person is allowed after confirmation;
							// the loop stops at the first earlier approval by that person.
							if (info.m_ApprovedBy == user.getPersonID()) {
								int resp = JOptionPane.showConfirmDialog(m_Panel,"<html>Do you want to add another Approval by the same person?", "Phase Already Approved By "+m_DR.getDentalNotesMgr().getName(user.getPersonID()), JOptionPane.OK_CANCEL_OPTION);
								if (resp == JOptionPane.CANCEL_OPTION)
									return;
								break;							
							}						
					}
					// One ADD_APPROVAL attribute per treatment, stored as type 300 + step value,
					// with the int value holding the treatment ID and the string holding
					// "date;time;personID".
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
					// Only the attributes returned by the insert are added to the in-memory plan,
					// so both stay in step.
					LinkedList<PlanAttr> newAttrs = m_DR.instertPlanAttrs(attrs);
					m_TheCPlan.m_Attrs.addAll(newAttrs);
					m_SelectedPlanTreeTable.repaint();
				}
				else {
					// A cancelled dialog (user null) just returns; a user without rights sees an
					// error.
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
		final HelpShower hsh0 = new HelpShower(help0);

		HelpText help1 = new HelpText( "Step 1. Creating The Problem List", new String[] {
			"Add Findings from the left to the Problem List on the right","either with the <i>Add To Problem List</i> button or by dragging and dropping."
		});
		final HelpShower hsh1 = new HelpShower(help1);
		AbstractAction act1 = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				// Opening help by hand detaches the HelpShower, so it no longer pops up on every
				// show of its page.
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
		
		// Changes the detail view only; the model is expected to refresh its trees.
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
				// The problem-list model is rebuilt for the new view, so the tree gets it again
				// and is re-expanded.
				m_PListTree.setModel(m_DataModel.getPListView());
				m_PListTree.repaint();
				expandPListTree(m_PListTree);
			}
		};

		// problem list panel
		problemListPage = new JPanel();
		problemListPage.setAlignmentX(LEFT_ALIGNMENT);
		problemListPage.setLayout(new BoxLayout(problemListPage, BoxLayout.X_AXIS));

		TreePanel problemListPanel = new TreePanel(m_PListTree, "Exam Findings",
				new Action[] { m_Problem });
		JPanel bp = problemListPanel.getButtonPanel();
		m_ShowByDisciplineCheckBox = new JCheckBox(sbdaction);
		// Index 1 places the checkbox after the first button in the panel.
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
					@Override
					public void componentShown(ComponentEvent e) {
						if (m_ViewMode) return;
						boolean allgrouped = true;
						LinkedList<Node> lst = new LinkedList<Node>();
						for( Problem p:m_DataModel.m_Problems) {
							boolean match = false;
							for (Group pg:m_DataModel.m_Groups) {
								for(Node n:pg.m_Problems) {
									// Problems are matched to grouped problems by equal notes;
									// consultations and chief concerns, below, are matched against
									// any grouped node.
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
						// Asks only when arriving from Step 2 (tab 2) on an unapproved plan that
						// is on screen.
						if (m_LastTab==2 && 
								mainLevel.isShowing() && 
								!m_TheCPlan.m_Approved) {
							Object[] options = {"Continue",
							"Show"};
							String msg = "<html><br>The Following Problem List entries are not grouped yet:<br><br>";
							int c = 0;
							for(Node n:lst) {
								String s = n.toString();
								// Strips the html wrapper so each entry can be embedded in one
								// html message; the text is cut at 100 characters.
								if (s.toLowerCase().startsWith("<html>")) s = s.substring(6,s.length());
								if (s.toLowerCase().endsWith("</html>")) s = s.substring(0,s.length()-7);
								if (s.length()>100) s = s.substring(0,100)+"...";
								msg+=s+"<br>";
								c++;
								// At most 16 entries are listed; e.g. with 20 entries, 16 are
								// shown and "...4 more ..." follows.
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
							// "Show" sends the user back to Step 2 and turns on yellow
							// highlighting of ungrouped items in the source renderer.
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
		TreePanel groupsPanel = new TreePanel(m_GroupsTree, "Problem Groups", new Action[] {});
		optionsSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		optionsSplit.add(groupsPanel);
		m_OptionalizingTreeTable = new JTreeTable(m_OptionalizingTree);
		TreePanel optionalizingPanel = new TreePanel(m_OptionalizingTreeTable, "Treatment Options", new Action[] {
				m_OptionalizingPanelSetPrognosis, m_OptionalizingPanelSetPrice, null, m_OptionalizingPanelAdd,
				m_OptionalizingPanelDel, null, m_FindSite, act3 });

		TreatmentPlanTransferHandler t6 = new TreatmentPlanTransferHandler(this, m_OptionalizingTreeTable, TransferHandler.COPY_OR_MOVE, "OptionalizingTree");
		m_OptionalizingTreeTable.setTransferHandler(t6);
		((BaseTreeModel) m_DataModel.getOptionalizingView()).setTreeTable(m_OptionalizingTreeTable);
		
		optionsSplit.add(optionalizingPanel);
		optionsPage.add(optionsSplit);

		// plans Panel
		plansPage = new JPanel();
		hsh4.setParent(plansPage);
		plansPage.addComponentListener(hsh4);
		plansPage.setAlignmentX(LEFT_ALIGNMENT);
		plansPage.setLayout(new BoxLayout(plansPage, BoxLayout.X_AXIS));
		m_OptionsTreeTable = new JTreeTable(m_OptionsTree);
		TreePanel optionsPanel = new TreePanel(m_OptionsTreeTable, "Treatment Options", new Action[] { m_OptionToPlan });
		
		TreatmentPlanTransferHandler t7 = new TreatmentPlanTransferHandler(this, m_OptionsTreeTable, TransferHandler.COPY_OR_MOVE, "OptionsTree");
		m_OptionsTreeTable.setTransferHandler(t7);
		((BaseTreeModel) m_DataModel.getOptionsTree()).setTreeTable(m_OptionsTreeTable);

		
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
		// The same HelpShower is re-parented to the short plans page, so its parent is now that
		// page, not plansPage.
		hsh4.setParent(shortPlansPage);
		shortPlansPage.addComponentListener(hsh4);
		shortPlansPage.setAlignmentX(LEFT_ALIGNMENT);
		shortPlansPage.setLayout(new BoxLayout(shortPlansPage, BoxLayout.X_AXIS));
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
				if (m_ViewMode) return;
				TreePath[] A = m_GroupingTree.getSelectionPaths();
				if (A != null) {
					for (TreePath p : A) {
						Object v = p.getLastPathComponent();
						if (v instanceof Group) {
							m_GroupingPanelRename.setEnabled(true);
							selectGroup((Group) v);
							// Add To Group is enabled only while a problem is selected in a source
							// tree, which is when m_NoProblem is enabled.
							if (m_NoProblem.isEnabled())
								m_ProblemToGroup.setEnabled(true);
						} else {
							m_GroupingPanelRename.setEnabled(false);
						}
					}
				}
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
				TreePath p = m_GroupsTree.getSelectionPath();
				if (p!=null) {
					Object v = (p != null ? p.getLastPathComponent() : null);
					// The selected row, or its nearest Group ancestor, becomes the selected group,
					// so picking an option or treatment selects its group.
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
				// Reads both trees, since either selection can complete the Plan and Option pair
				// this action needs.
				TreePath p1 = m_PlanningTree.getSelectionPath();
				TreePath p2 = m_OptionsTree.getSelectionPath();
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
				if (m_ViewMode) return;
				TreePath p1 = m_PlanningTree.getSelectionPath();
				TreePath p2 = m_OptionsTree.getSelectionPath();
				m_PlanningPanelDel.setEnabled(p1!=null);
				if (p1!=null && p2!=null && 
						(p1.getLastPathComponent() instanceof Plan) &&
						(p2.getLastPathComponent() instanceof Option))
					m_OptionToPlan.setEnabled(true);
				else m_OptionToPlan.setEnabled(false);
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
					// In short mode the selected plan is also the one that problems are added to.
					if (m_DataModel.m_IsShort) m_DataModel.setSelectedShortPlan((Plan) p1.getLastPathComponent());
				}
				m_PlanningPanelSelect.setEnabled(ok);
				if (p1!=null && (p1.getLastPathComponent() instanceof Treatment)) {
					Treatment t = (Treatment) p1.getLastPathComponent();
					// Phase is set only on top-level treatments; the flag is not cleared for child
					// treatments, only when a non-treatment is selected.
					if (t.m_TParent==null) m_ShortPlanSetPhase.setEnabled(true);
					if (m_DataModel.m_IsShort) setupDetailing(t, true, false, false);
					else setupDetailing(t, true, true, false);
				}
				else {
					m_ShortPlanSetPhase.setEnabled(false);
					if (p1!=null && p1.getLastPathComponent() instanceof Node) {
						ADentalNote note0 = ((Node) p1.getLastPathComponent()).getNote();
						if (note0!=null) {
							m_DR.getModel().setSelection(note0.getSelection());
						}
					}
				}
				// After the selection settles, every plan row is refreshed, so per-plan labels
				// that depend on the selection repaint.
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
							// Problems can be added to a group only when exactly one group is
							// selected.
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
							// Same rule for short plans: exactly one selected planning row is
							// required.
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

		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		mainLevel = new JTabbedPane() {
		};

		mainLevel.getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int index = mainLevel.getSelectedIndex();
				// Ignores reselection of the same tab; m_LastTab keeps the previous tab for the
				// Step 3 ungrouped check.
				if (index != m_CurTab) {
					m_LastTab = m_CurTab;
					if (m_LastTab==1 && index > 1 && !m_ViewMode && m_TheCPlan!=null) {
						if (!m_TheCPlan.m_Approved)
							TreatmentPlanDataModel.showInfo("Check that all relevant Diagnoses have been entered\n"
								+"before proceeding to Step 2 or further.", "Check Diagnoses");
					}
					m_CurTab = index;
					// Short plans have fewer steps, so plan content shows on tabs 2–3 instead of
					// 3–6.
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
					// Saves in the background when moving to a step. It waits up to 100 × 100 ms =
					// 10 s for a running save, then saves even if that one is still busy.
					if (index!=0) {
						// save in the background, waiting up to 10 s for a running save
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
							savePlan(true,null,false); 
							resetPlanListTable();
							}}).start();
					}		
					else {
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						savePlan(true,null,false); 
						resetPlanListTable();
						m_Panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}		
				}
			}
		});
		// Any hierarchy change, such as the panel being added or removed, saves the open plan.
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
		
		m_PlanList = new JPanel();
		m_PlanList.setLayout(new BoxLayout(m_PlanList,BoxLayout.Y_AXIS));
		JPanel buttonPanel = new JPanel();
		
		buttonPanel.setBackground(LAFConstants.TAB_BLUE);
		buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
		
		AbstractAction viewPlan = new AbstractAction("Edit") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// One action serves both View and Edit; only a click from m_EditPlan opens edit
				// mode.
				m_ViewMode = true;
				if (e.getSource() == m_EditPlan) {
					System.out.println("TreatmentPlanPanel:EditPlan:EDIT MODE");
					m_ViewMode = false;
				}
				int i = m_PlanListTable.getSelectedRow();
				if (i<0) return;
				// The table row is read as an index into m_CurrentCPlanList.
				CTreatmentPlan plan = m_CurrentCPlanList.get(i);
				if (!m_ViewMode && plan.m_Approved) {
					TreatmentPlanDataModel.showInfo("Select one of the unapproved Plans in the Plan List to edit.", 
						"Select An Unapproved Plan To Edit");
					return;
				}
				System.out.println("Editing version saved on:"+RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate())
							+" "+RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()));
				m_TheCPlan = plan;
				// Plan types above 1 are the detail kind, so resetPlan gets true for them.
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
				// A plan that is approved or partly accepted cannot be deleted.
				if (plan.m_Approved || partiallyAccepted(plan)) {
					TreatmentPlanDataModel.showInfo("Select one of the unapproved Plans in the Plan List to delete.",
							"An Approved Plan Can Not Be Deleted");
					return;
				}
				int ok = JOptionPane.showConfirmDialog(m_Panel,"Deleting a plan is irreversible.","Delete Plan "+plan.m_Plan.getPlanTitle()+"?", JOptionPane.OK_CANCEL_OPTION);
				if (ok==JOptionPane.CANCEL_OPTION) return;
				int cn = 0;
				LinkedList<TreatmentPlan> removeList = new LinkedList<TreatmentPlan>();
				// A plan with a positive plan reference has saved versions; every plan whose ID or
				// reference equals that reference is deleted.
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
				// If the open plan was deleted, the last remaining plan is opened, in view mode
				// when approved; with none left, an empty type-1 plan is shown.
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

		// Index i is plan type i + 1; the same order is used in m_CurrentPlanTypeComboBox.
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
				// (-1), which equals CANCEL_OPTION only by name; -1 is caught by the first test
				// and 1 by the second.
				if (ok==JOptionPane.CANCEL_OPTION || ok==JOptionPane.NO_OPTION) return;
				
				m_ViewMode = false;
				int pt = 1;
				boolean DetailProject = false;
				if (m_PlanTypes.getSelectedIndex()==1) { DetailProject = true; pt = 2; }
				if (m_PlanTypes.getSelectedIndex()==2) { DetailProject = true; pt = 3; }
				if (m_PlanTypes.getSelectedIndex()==3) { DetailProject = true; pt = 4; }
				if (m_PlanTypes.getSelectedIndex()==4) { DetailProject = true; pt = 5; }
				if (m_PlanTypes.getSelectedIndex()==5) { DetailProject = true; pt = 6; }
				resetPlan(true,DetailProject,pt);

				m_PlanSteps = new LinkedList<PlanStepUnit>();			
				String saveName = "Plan "+RxTimeTools.formatDate(m_Date);
				// Set while the plan is created, so the background save on the tab change waits
				// for it.
				m_SavingPlan = true;
				m_SavedPlanSteps = m_PlanSteps;
				TreatmentPlan np = m_DR.createTreatmentPlan(saveName, m_CPatient.getPerson().getPersonID(), 0);
				if (np !=null) {
					m_AllPlans.add(np);
					PlanStepUnit snge = new PlanStepUnit();
					// The plan steps were just emptied, so this builds only the base attributes;
					// the plan type follows as attribute 400.
					LinkedList<PlanAttr> attrs = snge.toAttrs(m_PlanSteps,np);
					CTreatmentPlan cp = new CTreatmentPlan(np,attrs,null,null); 
					m_TheCPlan = cp;
					m_CurrentCPlanList.add(cp);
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
				m_SavingPlan = false;
				resetPlanListTable();
				expandAll();
				mainLevel.setSelectedIndex(1);
				handleButtonAvailability();
			}
		};

		final AbstractAction help = new AbstractAction("?") {
			public void actionPerformed(ActionEvent e) {
				Component c = (Component)e.getSource();
				// The help button sits two levels below the page that is shown.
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

		// Created and disabled, never added anywhere.
		new AbstractAction("Print Consent Form") {
			public void actionPerformed(ActionEvent e) {}
		}.setEnabled(false);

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
				if (ok==JOptionPane.CANCEL_OPTION || ok==JOptionPane.NO_OPTION) return;

				// The same plan is passed as source and target of the copy; revert passes a
				// history version as the second.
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
				if ((out != null) && (out instanceof String)) {
					String s = ((String) out);
					if ((s != null && s.trim().length()>0)) {
						// An unchanged name or a blank name does nothing.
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
				LinkedList<TreatmentPlan> pl = m_DR.getPlanHistory(plan.m_Plan);
				if (pl.size()>0) {
					// One slot fewer than the history, since the open version is left out; if it
					// is not in the history, the last entry overflows the arrays.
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
							// The chosen label is mapped back to its plan ID by position in
							// choices.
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
				// Only the open plan can be approved, since approval reads the live data model.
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
				// Up to 11 unphased treatments are listed before "...".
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
				int okCncl = JOptionPane.YES_OPTION;
				if (hasNonPhasedTreatments)
				okCncl = JOptionPane.showConfirmDialog(m_Panel,"The Current Plan Contains the following Non-Phased Treatments:\n\n"
						+nphmsg+"\nAre You sure you want to Approve this Plan?","Plan Contains Non-Phased Treatments",JOptionPane.YES_NO_OPTION);
				// Closing the dialog returns CLOSED_OPTION, not NO_OPTION, so it goes on to
				// approval.
				if (okCncl==JOptionPane.NO_OPTION) return;
				
				//check for phase 1 treatments
				LinkedList<Treatment> p1t = m_DataModel.getPhaseTreatments(m_DataModel.getCurrentPlan(),1);
				m_DR.getApproveDialog().setTitle("Approve Treatment Plan");
				m_DR.getApproveDialog().setHelpText("<html>Authorize Approval for this Treatment Plan:"+
						RxTimeTools.formatDate(plan0.m_Plan.getUpdatedDate())+" "+plan0.m_Plan.getPlanTitle()+".<br>Only <b>"
						+(p1t.isEmpty()?"Phase Two":"Phase One" )+"</b> Treatments included will be approved at this time."
						);
				CUser user = m_DR.getApproveDialog().getApproval(m_Panel,false);
				if (user !=null && user.hasPermission(100)) {
					if (plan0.isApprovedBy(user.getPersonID())) {
						JOptionPane.showMessageDialog(m_Panel, null,"Plan Already Approved By "+m_DR.getDentalNotesMgr().getName(user.getPersonID()), JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					LinkedList<PlanAttr> attrs = new LinkedList<PlanAttr>();
					int phasenum = 1;
					// Approves phase 1 treatments, or phase 2 when the plan has no phase 1
					// treatments; other phases are left for Approve Phase.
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
					a.setPlanID(m_TheCPlan.m_Plan.getPlanID());
					a.setAttrType(300 + PlanStepType.SET_APPROVED.intValue());
					a.setIntValue(RxTimeTools.getDateInt());
					a.setDoubleValue(RxTimeTools.getTimeInt());
					a.setStringValue(user.getPersonID()+"");
					attrs.add(a);
					LinkedList<PlanAttr> newAttrs = m_DR.instertPlanAttrs(attrs);
					m_TheCPlan.m_Attrs.addAll(newAttrs);
					// Recorded as plan approver (phase 0) and as approver of the approved phase.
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
		m_ViewPlan = new JButton(viewPlan);
		m_ViewPlan.setText("View");
		buttonPanel.add(m_ViewPlan);
		buttonPanel.add(Box.createRigidArea(d1));
		// Both buttons share viewPlan; actionPerformed tells them apart by the event source.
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
		pref = buttonPanel.getPreferredSize();
		// Height is fixed to one button height and width is allowed to grow, so the bar does not
		// take over vertical space.
		buttonPanel.setPreferredSize(new Dimension(pref.width, b.getPreferredSize().height));
		buttonPanel.setMaximumSize(new Dimension(9999, b.getPreferredSize().height));
		
		m_PlanList.add(buttonPanel);
		JPanel tp = new JPanel(new GridLayout());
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
		m_SelectedPlanTreeTable = new JTreeTable(m_SelectedPlanTree){
			@Override
			public String getToolTipText(MouseEvent event) {
				int row1 = m_SelectedPlanTreeTable.rowAtPoint(event.getPoint());			
				TreePath path = m_SelectedPlanTree.getPathForRow(row1);
				if (path==null) return null;
				Object type = path.getLastPathComponent();
				if (type!=null && (type instanceof Treatment)) {
					Treatment t = (Treatment) type;
					// Tooltip with the treatment summary, creation info and, once approved, the
					// approvals.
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
				// Combo index t is plan type t + 1; choosing the type already loaded does nothing.
				int t = m_CurrentPlanTypeComboBox.getSelectedIndex();
				if (m_DataModel.m_PlanType-1 == t) {
					System.out.println("TreatmentPlanPanel:m_CurrentPlanTypeComboBox:current plan type already selected:"+t);
					return;
				}
				// index of the current plan of each plan type in m_CurrentCPlanList
				int ps = 0;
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
				if (planIdx<0) {
					JOptionPane.showMessageDialog(SwingUtilities.getRootPane(m_Panel),
							"Choose another plan type or create a new plan of this type.",
							"No Current Plan of Selected Type found",JOptionPane.ERROR_MESSAGE);
					// Setting the index to the same value leaves the combo showing the type the
					// user picked, although no plan was loaded.
					m_CurrentPlanTypeComboBox.setSelectedIndex(t);
					return;
				}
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
					if (ok==JOptionPane.CANCEL_OPTION || ok==JOptionPane.NO_OPTION) return;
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
		m_ShowDetailCheckBox = new JCheckBox(sdaction);
		bp.add(m_ShowDetailCheckBox,1);
		m_ShowDetailCheckBox.setSelected(true);
				
		m_SequenceLeftTreeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// The table and the tree both allow several disjoint rows, so several treatments can be
		// added to a visit at once.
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
		
		mainLevel.addTab("List of Treatment Plans", m_PlanList);
		mainLevel.addTab("Step 1. Problem List/Diagnoses",problemListPage);

		mainLevel.addTab("Step 2. Grouping Problems", problemsPage);
		
		mainLevel.addTab("Step 3. Options/Cost Ranges", optionsPage);
		
		mainLevel.addTab("Step 4. Alternative Plans", plansPage);

		mainLevel.addTab("Step 5. Detailing Selected Plan", m_DetailSelectedPlanPage);
		mainLevel.addTab("Step 6. Sequence/Schedule", m_SequenceSelectedPlanPage);

		Color BG = LAFConstants.TAB_BLUE;
		// Only the first five tabs get the blue background; Steps 5 and 6 keep the default.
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
		
		// The divider is set to half only on the first resize, when the real width is known.
		problemListSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				((JSplitPane) problemListSplit).setDividerLocation(0.5);
				// This calls removeComponentListener on the panel, not on the split pane, so the
				// listener stays on the split.
				removeComponentListener(this);
			}
		});
		
		problemsSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				((JSplitPane) problemsSplit).setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		optionsSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				((JSplitPane) optionsSplit).setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		plansSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				((JSplitPane) plansSplit).setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});
		shortPlansSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				((JSplitPane) shortPlansSplit).setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});

		sequenceSplit.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				((JSplitPane) sequenceSplit).setDividerLocation(0.5);
				removeComponentListener(this);
			}
		});

		hsh0.setParent(m_PlanList);
		m_PlanList.addComponentListener(hsh0);
      
		TreeSelectionListener detailTsl = new TreeSelectionListener() {      
			@Override
			public void valueChanged(TreeSelectionEvent e) {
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
				m_PlanDel.setEnabled(ok);
				// Edit actions on a plan row depend on what that node allows; in view mode this
				// listener returns early.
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
					if (t.m_TParent != null ) {
						System.out.println("TreatmentPlanPanel:m_SelectedPlanTree selection listener:child treatment");
						return;
					}
					if (!t.m_Approved) {
						// Unapproved treatments open detailing only for users with permission 1 or
						// 171.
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
					// String rows are phase titles, the only rows Approve Phase accepts.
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
		// Wrap width allowance: both child indents, two expander icon widths and 15 px of slack.
		int width = ui.getRightChildIndent() + ui.getLeftChildIndent()	+ 2 * ui.getCollapsedIcon().getIconWidth()+15;
				m_PListTree.setCellRenderer(new MultiLineCellRenderer(problemListPanel.getScrollPane(),width) {
					@Override
					public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
													boolean leaf, int row, boolean hasFocus) {
						if (value instanceof String) {
							String tl = (String)value;
							// Discipline headings show their item count; the heading must be a key
							// in m_PListDisciplines.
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
								  String s = l.getText();
								  // Assumes the label text is longer than 15 characters; 3 spaces
								  // per bridge level are inserted after its first 15 characters.
								  s=s.substring(0,15);
								  for (int i=0;i<np.m_BridgeInt*3;i++) s+="&nbsp ";
								  s+=l.getText().substring(15);
								  l.setText(s);
							}
							}
							if (n.getConsultText() != null && n.getConsultText().trim().length() > 0)
								l.setText(l.getText() + " <b>" + m_ConsultText + n.getConsultText() + "</b>");
							if (n.getNoteText() != null && n.getNoteText().trim().length() > 0)
								l.setText(l.getText() + " <b>" + m_NoteText + n.getNoteText() + "</b>");
							// A finding already promoted to a problem, matched by m_OldId, gets
							// the selected-problem icon.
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
						if (value instanceof String) {
							String tl = null;
							int c = 0;
							boolean hasItems = false;
							String[] categories = m_DataModel.getCategories();
							// Headings are matched by identity with the category strings, so the
							// model must pass the same instances.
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
								// Inserts the highlight after the first 6 characters, the length
								// of "<html>", so the node text is expected to start with that
								// tag.
								value = txt.substring(0,6)+s+txt.substring(6,txt.length())+"</font>"+cmnt;
							}
							}
						}
						}
						}
						// cmnt is appended again here, so a highlighted row shows its comments
						// twice.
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
						// Returns the renderer itself, which super has configured.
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
					// Dividers draw as a top rule with 10 px of space above and no icon.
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
				m_ShortPlanningTree.setCellRenderer(new PlanTreeCellRenderer(shortPlanningPanel.getScrollPane(),width));
				m_LongPlanningTree.setCellRenderer(new PlanTreeCellRenderer(planningPanel.getScrollPane(),width));
				m_SelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(selectedPlanPanel.getScrollPane(),width));
				m_DetailSelectedPlanTree.setCellRenderer(new PlanTreeCellRenderer(detailPlanPanel.getScrollPane(),width));
				// This renderer sizes against optionsPanel's scroll pane, not the sequence
				// panel's.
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
				// Expanded last, once every renderer is set.
				expandAll();
	}
}
