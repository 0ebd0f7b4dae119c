package sytavio.txplan;
import java.awt.Component;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener,
                                                                DentalNoteListener, AlertConditionListener
{

    public static DentalRecord m_DR;
    private static JTabbedPane m_TabPane;
    private static Component m_PxTab;
    private static Component m_PlanTab;
    private static Component m_HLPlanTab;
    private static Component m_SchedulingTab;
    public static TreatmentPlanDataModel m_DataModel;

    protected TreeTableCellRenderer m_PListTree;
    public TreeTableCellRenderer m_PSourceTree;
    public TreeTableCellRenderer m_SourceTree;
    public TreeTableCellRenderer m_ShortSourceTree;

    protected TreeTableCellRenderer m_GroupingTree;
    private TreeTableCellRenderer m_GroupsTree;
    protected TreeTableCellRenderer m_OptionsTree, m_OptionalizingTree;
    protected TreeTableCellRenderer m_PlanningTree;
    public TreeTableCellRenderer m_DetailSelectedPlanTree;
    public TreeTableCellRenderer m_SelectedPlanTree;
    public TreeTableCellRenderer m_SequenceLeftTree;
    public TreeTableCellRenderer m_SequenceRightTree;

    public static void expandConcernsTree(DNDTree tree)
    {
        // getRowCount() is re-read on every pass, so rows revealed by expanding a node are visited
        // later in the same loop and their children can expand too.
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            TreePath path = tree.getPathForRow(row);

            // When not Treatment Plan (Disease Type treatment plan)
            // Dont Expand problems
            Object node = path.getLastPathComponent();
            // Plan types above 1 are discipline plans. Their String grouping rows only open for
            // the chosen discipline, while other String rows open freely.
            if (TreatmentPlanDataModel.m_PlanType > 1 &&
                node instanceof String)
            {
                // At depth 3, only the diagnosis heading that matches the plan type (2 ortho, 3
                // perio, 4 endo) is expanded. Other headings at this depth stay closed.
                if (path.getPathCount() == 3) // (1)"Problem List" (2)REs / orth / pero / endo (3)Conditions
                {
                    DentalMenuItem disciplineMI = null;
                    if (TreatmentPlanDataModel.m_PlanType == 2)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ORTHODONTIC);
                    if (TreatmentPlanDataModel.m_PlanType == 3)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_PERIODONTIC);
                    if (TreatmentPlanDataModel.m_PlanType == 4)
                        disciplineMI = m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ENDODONTIC);
                    // Any other plan type leaves disciplineMI null, so nothing at this depth is
                    // expanded.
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
                // Problem and ProblemHelper nodes are never expanded here, so their children stay
                // hidden. Every other node is opened.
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

    public static void expandPListTree(DNDTree tree)
    {
        for (int row = 0; row < tree.getRowCount(); row++)
        {
            TreePath path = tree.getPathForRow(row);

            // When not Treatment Plan (Disease Type treatment plan)
            // Dont Expand problems
            Object node = path.getLastPathComponent();
            // Same scheme as expandConcernsTree, but disciplines sit at depth 2 directly under
            // "Problem List", and the DISCIPLINE_ menu roots are matched instead of DIAGNOSIS_.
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
                    // For plan type 4 the radiographic discipline row is expanded as well as the
                    // endodontic one. For types 2 and 3 disciplineMI is unchanged, so this repeats
                    // the match above.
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
        // The call to super must come first, because expandAll returns early while the panel is
        // not visible.
        super.setVisible(visible);
        expandAll();
    }

    public void expandAll()
    {
        // Trees are only expanded on a visible panel. Showing the panel again re-runs the
        // expansion.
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

        // m_DR is static and shared with the static expand and hide methods, so the newest panel
        // or hidePlanTabs call replaces it for all of them.
        m_DR = dentalRecord;

        // The GUI is only built when a medical history manager exists and the record is not in
        // stand-alone mode. Otherwise the panel stays empty and the tree fields stay null.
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
                // A failure in initGUI is only printed with its stack trace. Construction still
                // finishes with whatever part of the GUI was built.
                System.out.println("TreatmentPlanPanel:initGUI:"+e);
                StackTraceElement[] el = e.getStackTrace();

                for (StackTraceElement s : el)
                {
                    System.out.println(s);
                }
            }
        }
    }

    public static void hidePlanTabs(DentalRecord dentalRecord)
    {

        m_DR = dentalRecord;

        // The first component of the menu buttons panel is taken to be the JTabbedPane. With no
        // components, m_TabPane and the tab fields keep the values from an earlier call.
        JPanel menuButtonsPanel = m_DR.getMenuButtonsPanel();
        if (menuButtonsPanel.getComponents().length > 0)
        {
            m_TabPane = (JTabbedPane) menuButtonsPanel.getComponents()[0];
            // Tabs are found by title. If a title repeats, the last match wins.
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

        // The scheduling tab is removed whenever it is still in the pane, independent of the plan
        // tabs.
        if (sidx >= 0)
            m_TabPane.remove(sidx);

        int hidx = -1, lidx = -1;

        if (m_HLPlanTab != null)
            hidx = m_TabPane.indexOfComponent(m_HLPlanTab);

        if (m_PlanTab != null)
            lidx = m_TabPane.indexOfComponent(m_PlanTab);

        // The two plan tabs are only removed as a pair. If either one is missing from the pane,
        // both remain.
        if (hidx >= 0 && lidx >= 0)
        {
            m_TabPane.remove(lidx);
            m_TabPane.remove(hidx);
        }
    }

}
