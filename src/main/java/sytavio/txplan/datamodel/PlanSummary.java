/*
 * Summary row shown after a plan; building one flags the plan and makes it the parent, and only
 * the cost estimate passes through to the plan.
 */
package sytavio.txplan.datamodel;

import java.util.LinkedList;

import sytavio.txplan.TreatmentPlanPanel;

public class PlanSummary extends Node {

	Plan m_Plan;
	boolean m_IsShort;

	public PlanSummary(Plan p, boolean isShort) {
		super(p.getName());
		m_Plan = p;
		m_Plan.m_HasSummary = true;
		m_IsShort = isShort;
		m_Parent = p;
	}

	public String toString() {
		if (m_IsShort)
			return "";
		LinkedList<Object> a = new LinkedList<Object>();
		// Groups are counted by list membership, so three options spread over two groups give 2
		// out of the data model's group total.
		for (Option o : m_Plan.m_Options) {
			if (!a.contains(o.m_Group)) {
				a.add(o.m_Group);
			}
		}
		return a.size() + "/"
				+ (TreatmentPlanPanel.m_DataModel.m_Groups.size())
				+ " Groups considered";
	}

	public boolean canSetPrognosis() {
		return false;
	}

	public boolean canSetCostEstimate() {
		return false;
	}

	public boolean canSetPhase() {
		return false;
	}

	public boolean canSetCompletion() {
		return false;
	}

	public boolean canSetCompleted() {
		return false;
	}

	public void setCostEstimate(String d) {
		m_Plan.setCostEstimate(d);
	}

	public String getCostEstimate() {
		return m_Plan.getCostEstimate(null);
	}

}
