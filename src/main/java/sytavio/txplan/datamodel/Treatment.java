/*
 * Treatment node in a plan, holding its selection, menu ids, approval record and an optional
 * parent treatment that forms a chain of sub-treatments. Approval locks the cost, phase and
 * prognosis settings. Only approved top-level treatments can be marked completed, and phase and
 * prognosis can be set only on unapproved top-level ones; every one of these settings also
 * requires m_Editable.
 */
package sytavio.txplan.datamodel;

import java.util.LinkedList;

import sytavio.enums.NumericInputType;
import sytavio.menueditor.ButtonDesc;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.PlainSelection;
import sytavio.ui.ProgressMenuView;

import ralradex.tools.RxTimeTools;

public class Treatment extends Node {

	PlainSelection m_Selection;
	public int m_MenuID;
	public int m_FatherID;
	public int m_OldID;
	public int m_Level;
	public boolean m_Schedulable;
	public boolean m_Approved;
	public int m_ApprovedBy;
	public int m_ApprovedDate;
	public int m_ApprovedTime;
	public int m_CreatedBy;
	public int m_CreatedDate;
	public int m_CreatedTime;
	public String m_Approvals;
	public String m_PrettyPrint;
	public NumericInputType m_InputType;
	public double m_InputDoubleValue;
	public String m_InputStringValue;
	public int m_MaterialID;
	public String m_MaterialLot;
	public ProgressMenuView m_PMV;
	/**
	 * Null marks a top-level treatment; PlanBaseTreeModel finds sub-treatments by matching this
	 * field.
	 */
	public Treatment m_TParent;
	public Treatment m_OldTParent;

	public ButtonDesc m_ButtonDesc;

	public Treatment(String name, PlainSelection s, int menuid, int menuidmom,
			boolean schedulable) {
		super(name);
		m_Selection = s;
		m_MenuID = menuid;
		m_FatherID = menuidmom;
		m_Schedulable = schedulable;
	}

	public Treatment(String name, PlainSelection s, int menuid, int menuidmom) {
		this(name, s, menuid, menuidmom, false);
	}

	public Object clone() {
		Treatment t = (Treatment) super.clone();
		// The copy gets its selection from the selection's own clone rather than the shared
		// reference, and keeps both menu ids.
		t.m_Selection = (PlainSelection) m_Selection.clone();
		t.m_MenuID = m_MenuID;
		t.m_FatherID = m_FatherID;
		return t;
	}

	public void addApproval(int uid, int date, int time) {
		m_Approved = true;
		m_ApprovedDate = date;
		m_ApprovedTime = time;
		m_ApprovedBy = uid;
		String s = RxTimeTools.formatDate(date) + " "
				+ RxTimeTools.formatTime(time) + " "
				+ DentalNotesMgr.getName(uid);
		// Approvals accumulate as comma-separated entries of date, time and name, while the
		// single-value fields hold only the latest approval.
		if (m_Approvals != null && m_Approvals.length() > 0)
			m_Approvals += ", " + s;
		else
			m_Approvals = s;
	}

	public PlainSelection getSelection() {
		return m_Selection;
	}

	public void setSelection(PlainSelection s) {
		m_Selection = s;
	}

	public int getMenuID() {
		return m_MenuID;
	}

	public int getFatherID() {
		return m_FatherID;
	}

	public boolean canSetCostEstimate() {
		if (m_Approved)
			return false;
		return m_Editable;
	}

	public boolean canSetCompleted() {
		if (m_TParent == null && m_Approved)
			return m_Editable;
		else
			return false;
	}

	public boolean canSetCompletion() {
		return false;
	}

	public boolean canSetPhase() {
		if (m_Approved)
			return false;
		if (m_Editable) {
			if (m_TParent == null)
				return true;
			else
				return false;
		}
		return false;
	}

	public boolean canSetPrognosis() {
		if (m_Approved)
			return false;
		if (m_Editable) {
			if (m_TParent == null)
				return true;
			else
				return false;
		}
		return false;
	}

	/**
	 * A sub-treatment reports the phase of its top-level treatment;
	 * getParentPhase walks the chain to its end and returns that treatment's m_Phase.
	 */
	public String getPhase() {
		if (m_TParent != null)
			return getParentPhase(m_TParent);
		return m_Phase;
	}

	public String getParentPhase(Treatment treatment) {
		if (treatment.m_TParent != null)
			return getParentPhase(treatment.m_TParent);
		return treatment.m_Phase;
	}

	public String getParentPhase(LinkedList<Treatment> list) {

		// A non-blank phase of its own wins; otherwise the phase comes from the parent that
		// TreatmentPlanDataModel finds in the list, one level up rather than the whole chain.
		if (m_Phase != null && m_Phase.trim().length() > 0)
			return m_Phase;

		Treatment parentTreatment = TreatmentPlanDataModel
				.getTreatmentParent(this, list);

		return parentTreatment.m_Phase;
	}
}
