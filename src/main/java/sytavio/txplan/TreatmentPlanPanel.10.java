package sytavio.txplan;
import java.util.LinkedList;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.table.AbstractTableModel;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxTimeTools;

import evronia.typesg.PlanAttr;

/**
 * Main treatment plan panel
 */
public class TreatmentPlanPanel extends JPanel
		implements IPatientChangeListener, DentalNoteListener, AlertConditionListener
{

	/**
	 * Row order of the table; row indices stored in PlanTableModel index into this list, so the
	 * model must be rebuilt whenever the list changes.
	 */
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList = new LinkedList<CTreatmentPlan>();
	private CTreatmentPlan m_TheCPlan;

	/*
	 * ############################################################################
	 * ## Table model that populates the Plan Table
	 * ############################################################################
	 */
	class PlanTableModel extends AbstractTableModel
	{
		/**
		 * Row index of the plan marked current for each plan type, or -1 when none is; computed
		 * once in the constructor.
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
			for (CTreatmentPlan plan : m_CurrentCPlanList)
			{
				boolean foundcurrentplan = false;
				for (PlanAttr attr : plan.m_Attrs)
				{
					// The attribute type for the current marker is the SET_AS_CURRENT step value
					// offset by 300.
					if (attr.getAttrType() == PlanStepType.SET_AS_CURRENT.intValue() +
							300)
					{
						foundcurrentplan = true;
						break;
					}
				}
				// If several plans of one type carry the marker, the later row wins. Types 0 and 1
				// share generalplan; other types are not tracked.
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
		 * Icon choice: expanded when the row is the open plan, collapsed otherwise; approved plans
		 * always get the approved variant, and unapproved current plans get the requires-approval
		 * variant.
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
			// Only columns 0 to 4 are shown, so the case 5 branches in getColumnName and
			// getValueAt are not reached by the table.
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

		/**
		 * Returns null for negative rows and unapproved plans, which suppresses the tooltip.
		 * Approver rows are added only for non-blank approver strings.
		 */
		public String getToolTipText(int row)
		{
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
			// Rows past the end of the list yield an empty cell instead of an index exception.
			if ((m_CurrentCPlanList.size() - 1) < rowIndex)
				return "";

			CTreatmentPlan plan = m_CurrentCPlanList.get(rowIndex);
			javax.swing.Icon icon = getIcon(rowIndex);
			boolean isempty = false;
			// getIcon never returns m_EmptyIcon, so isempty stays false here.
			if (icon == CaseHistoryPanel.m_EmptyIcon)
				isempty = true;

			switch (columnIndex)
			{
				case 0:
					{
						if (isempty == true)
							return "- Updated";

						String title = "<html>";
						// Current plans are shown in bold; the tags rely on Swing's HTML rendering
						// for labels starting with "<html>".
						if ((rowIndex == generalplan) || (rowIndex == orthoplan) || (rowIndex == perioplan) || (rowIndex == endoplan) || (rowIndex == generalshortplan))
							title += "<b>";

						title += plan.m_Plan.getPlanTitle();
						// Expanded icons are only returned for the open plan, so this marks the
						// plan equal to m_TheCPlan.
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
					// Type 6 has a label here but no current-plan slot in the constructor.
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
					// Without a root plan, the plan's own last update stands in for its creation
					// info.
					if (plan.m_RootPlan == null)
						return RxTimeTools.formatDate(plan.m_Plan.getUpdatedDate()) + " " +
								RxTimeTools.formatTime(plan.m_Plan.getUpdatedTime()) + " " +
								DentalNotesMgr.getName(plan.m_Plan.getUpdatedBy());
					return RxTimeTools.formatDate(plan.m_RootPlan.getUpdatedDate()) + " " +
							RxTimeTools.formatTime(plan.m_RootPlan.getUpdatedTime()) + " " +
							DentalNotesMgr.getName(plan.m_RootPlan.getUpdatedBy());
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
