/*
 * Tree node for a treatment-plan tree that holds a name, note and consult text, prognosis, phase,
 * cost estimate and completion state. Its user object is a LinkedList of BaseTreeModel instances,
 * and setters that change shown values call fireNodeChanged, which notifies each of those models
 * that contains this node and refreshes its tree table. toString builds an HTML label with a
 * two-letter prefix chosen by the node's class, or by the class a NonProblem or TreatedProblem
 * remembers. Static converters map prognosis and phase strings to integers and back, and phase
 * titles vary with a plan-type id.
 */
package sytavio.txplan.datamodel;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNotesMgr;
import sytavio.txplan.TreatmentPlanPanel;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

public class Node extends DefaultMutableTreeNode implements Cloneable {
	protected String m_Name;
	/**
	 * Keeps the name exactly as passed, tags included, while m_Name holds the same text with tags
	 * removed by StrTools.stripTags.
	 */
	public String m_OrigName;
	public String m_NoteText, m_ConsultText;

	/**
	 * Separate from the DefaultMutableTreeNode parent link; equals compares this field by
	 * reference.
	 */
	public Node m_Parent;
	protected int m_ID;
	private boolean m_Problem;
	private ADentalNote m_Note;

	public String m_Prognosis = new String("");
	public String m_Phase = new String("");
	public String m_CostEstimate = new String("");
	public String m_CompletionS = new String("");
	public boolean m_Completed = false;
	/**
	 * A value of -1 in both min and max means no estimate, and prettyPrintCostEstimate then
	 * returns an empty string.
	 */
	protected int m_CostEstimateMin = -1;
	protected int m_CostEstimateMax = -1;
	public Date m_Completion = null;
	protected boolean m_Editable = true;
	public static final String PROGNOSIS_GOOD = "good";
	public static final String PROGNOSIS_FAIR = "fair";
	public static final String PROGNOSIS_GUARDED = "guarded";
	public static final String PROGNOSIS_POOR = "poor";
	public static final String PROGNOSIS_NA = "unknown";

	public static final String PHASE_ONE = "I";
	public static final String PHASE_TWO = "II";
	public static final String PHASE_THREE = "III";
	public static final String PHASE_NA = "n/a";

	public static final String PHASE_ONE_ORTHO = "I";
	public static final String PHASE_TWO_ORTHO = "II";
	public static final String PHASE_THREE_ORTHO = "Ret";
	public static final String PHASE_NA_ORTHO = "n/a";

	/**
	 * When true, setCostEstimate shows a format dialog on unparsable input; when false it returns
	 * silently.
	 */
	public static boolean showError;

	public Node() {
		this(null, "No Name", null, true);
	}

	public Node(String name) {
		this(null, name, null, true);
	}

	public Node(String name, Node parent) {
		this(null, name, parent, true);
	}

	public Node(ADentalNote note, String name) {
		this(note, name, null, true);
	}

	public Node(ADentalNote note, String name, Node parent) {
		this(note, name, parent, true);
	}

	/**
	 * The user object starts as an empty list, so fireNodeChanged and fireStructureChanged reach
	 * only models added to it later. Each construction draws a new ID from
	 * DentalNotesMgr.generateFreeGroupID.
	 */
	public Node(ADentalNote note, String name, Node parent, boolean problem) {
		this.m_Note = note;
		this.m_OrigName = new String(name);
		this.m_Name = StrTools.stripTags(name);
		this.m_Parent = parent;
		this.m_Problem = problem;
		setUserObject(new LinkedList());
		this.m_ID = DentalNotesMgr.generateFreeGroupID();
	}

	@Override
	public Object clone() {
		// super.clone gives a shallow copy; strings are then copied with new String, while the
		// note, parent, completion Date and the user-object list are shared with this node.
		// Because the list is shared, a tree model added for one node is also notified for the
		// other.
		Node clone = (Node) super.clone();
		clone.m_Note = m_Note;
		if (m_NoteText != null)
			clone.m_NoteText = new String(m_NoteText);
		if (m_ConsultText != null)
			clone.m_ConsultText = new String(m_ConsultText);
		if (m_Name != null)
			clone.m_Name = new String(m_Name);
		if (m_OrigName != null)
			clone.m_OrigName = new String(m_OrigName);
		clone.m_Parent = m_Parent;
		clone.m_Problem = m_Problem;
		clone.setUserObject(getUserObject());
		clone.m_ID = m_ID;
		clone.m_Completed = m_Completed;

		clone.m_Completion = m_Completion;
		if (m_CompletionS != null)
			clone.m_CompletionS = new String(m_CompletionS);
		if (m_CostEstimate != null)
			clone.m_CostEstimate = new String(m_CostEstimate);
		clone.m_CostEstimateMax = m_CostEstimateMax;
		clone.m_CostEstimateMin = m_CostEstimateMin;
		if (m_Phase != null)
			clone.m_Phase = new String(m_Phase);

		if (m_Prognosis != null)
			clone.m_Prognosis = new String(m_Prognosis);

		return clone;
	}

	public int getID() {
		return m_ID;
	}

	public void setID(int ID) {
		this.m_ID = ID;
	}

	@Override
	public boolean equals(Object z) {
		if (!(z instanceof Node))
			return false;

		Node q = (Node) z;

		// compare class
		if (z.getClass() != this.getClass())
			return false;

		// compare names
		if (!this.m_Name.equals(q.m_Name))
			return false;

		// compare parent by identity
		if (!(this.m_Parent == q.m_Parent))
			return false;

		// compare groups
		if ((this instanceof Option) && (z instanceof Option)) {
			Option that = (Option) this;
			Option other = (Option) z;
			if (that.getGroup() != other.getGroup())
				return false;
		}

		// compare if both are treatment
		if ((this instanceof Treatment) && (z instanceof Treatment)) {
			Treatment that = (Treatment) this;
			Treatment other = (Treatment) z;
			if (that.m_FatherID != other.m_FatherID
					|| that.m_MenuID != other.m_MenuID
					|| that.m_ID != other.m_ID)
				return false;
		}

		// compare if both are plans
		if ((this instanceof Plan) && (z instanceof Plan)) {
			Plan that = (Plan) this;
			Plan other = (Plan) z;

			if (that.m_ID != other.m_ID)
				return false;
		}

		// dont compare time or text
		// or states
		// or users args

		// compare notes
		if (this.m_Note != null && !(this.m_Note.equals(q.m_Note)))
			return false;

		return true;

	}

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * NonProblem and TreatedProblem use their remembered class, so they carry the prefix of the
	 * node type they replaced. For example, a NonProblem remembering Problem shows "EF", and if
	 * TreatmentPlanDataModel.m_ShowByDiscipline is set and m_NGFPath is non-null, that path comes
	 * before the name. Other classes show the bare name, or an "<html>" prefix when a note exists.
	 */
	public String toString(boolean returnHTML) {
		Class thisClass = this.getClass();
		if (this instanceof NonProblem)
			thisClass = ((NonProblem) this).m_OldClass;
		if (this instanceof TreatedProblem)
			thisClass = ((TreatedProblem) this).m_OldClass;

		// Text that is only whitespace counts as no note.
		boolean hasNote = m_NoteText != null && m_NoteText.trim().length() > 0;
		boolean hasConsult = m_ConsultText != null
				&& m_ConsultText.trim().length() > 0;

		String nodeName;

		if (thisClass.equals(Etiology.class))
			nodeName = "<html>" + "<b>" + "ET" + "</b> "
					+ m_Name;
		else if (thisClass.equals(Prognosis.class))
			nodeName = "<html>" + "<b>" + "PR" + "</b> "
					+ m_Name;
		else if (thisClass.equals(Diagnosis.class))
			nodeName = "<html>" + "<b>" + "DI" + "</b> "
					+ m_Name;
		else if (thisClass.equals(Problem.class)) {
			if (this instanceof NonProblem) {
				if (TreatmentPlanDataModel.m_ShowByDiscipline) {
					NonProblem np = (NonProblem) this;
					if (np.m_NGFPath != null)
						nodeName = "<html>" + "<b>" + "EF" + "</b> "
								+ np.m_NGFPath + " " + m_Name;
					else
						nodeName = "<html>" + "<b>" + "EF" + "</b> "
								+ m_Name;
				} else
					nodeName = "<html>" + "<b>" + "EF" + "</b> "
							+ m_Name;
			} else
				nodeName = "<html>" + "<b>" + "EF" + "</b> "
						+ m_Name;
		} else if (thisClass.equals(Consultation.class))
			nodeName = "<html>" + "<b>" + "CO" + "</b> "
					+ m_Name;
		else if (thisClass.equals(MedicalAlert.class))
			nodeName = "<html>" + "<b>" + "MA" + "</b> "
					+ m_Name;
		else if (thisClass.equals(ChiefConcern.class))
			nodeName = "<html>" + "<b>" + "CC" + "</b> "
					+ m_Name;
		else if (hasNote)
			nodeName = "<html>" + m_Name;
		else
			nodeName = "" + m_Name;

		// add the note text if available
		if (hasNote && returnHTML)
			return nodeName + " <b>Note:" + m_NoteText + "</b>";
		else
			return nodeName;
	}

	/**
	 * Stores the name as given, without stripping tags, and leaves m_OrigName unchanged.
	 */
	public void setName(String name) {
		m_Name = name;
		fireNodeChanged();
	}

	public void setIsProblem(boolean problem) {
		this.m_Problem = problem;
	}

	public String getName() {
		return m_Name;
	}

	public String getNoteText() {
		return m_NoteText;
	}

	public void setNoteText(String noteText) {
		m_NoteText = noteText;
	}

	/**
	 * The stored text keeps the prefix TreatmentPlanPanel.m_ConsultText; only the returned value
	 * has it removed. For example, stored text equal to that prefix plus "refer" returns "refer".
	 */
	public String getConsultText() {
		// strip the auto-inserted prefix text
		if (m_ConsultText != null && m_ConsultText.startsWith(TreatmentPlanPanel.m_ConsultText)) {
			return m_ConsultText.substring(TreatmentPlanPanel.m_ConsultText.length(), m_ConsultText.length());
		}
		else
			return m_ConsultText;
	}

	public void setConsultText(String consultText) {
		m_ConsultText = consultText;
	}

	public ADentalNote getNote() {
		return m_Note;
	}

	@Override
	public boolean isLeaf() {
		if (this instanceof Group || this instanceof Option
				|| this instanceof Plan)
			return false;
		else
			return true;
	}

	// prognosis converter
	public static int prognosisToInt(String v) {
		// Ranks good 4, fair 3, guarded 2, poor 1 and unknown 0; any other string gives -1, and a
		// null argument throws NullPointerException. intToPrognosis reverses this and returns ""
		// for values outside 0 to 4.
		if (v.equals(PROGNOSIS_GOOD))
			return 4;
		if (v.equals(PROGNOSIS_FAIR))
			return 3;
		if (v.equals(PROGNOSIS_GUARDED))
			return 2;
		if (v.equals(PROGNOSIS_POOR))
			return 1;
		if (v.equals(PROGNOSIS_NA))
			return 0;
		return -1;
	}

	public static String intToPrognosis(int value) {
		if (value == 4)
			return PROGNOSIS_GOOD;
		if (value == 3)
			return PROGNOSIS_FAIR;
		if (value == 2)
			return PROGNOSIS_GUARDED;
		if (value == 1)
			return PROGNOSIS_POOR;
		if (value == 0)
			return PROGNOSIS_NA;
		return "";
	}

	public static int phaseToInt(String v) {
		// "Ret" also maps to 3. The ortho constants for phases one and two share the general
		// strings, so "I" gives 1 and "II" gives 2 whatever the plan type.
		if (v.equals(PHASE_THREE) || v.equals(PHASE_THREE_ORTHO))
			return 3;
		if (v.equals(PHASE_TWO) || v.equals(PHASE_TWO))
			return 2;
		if (v.equals(PHASE_ONE) || v.equals(PHASE_ONE))
			return 1;
		if (v.equals(PHASE_NA) || v.equals(PHASE_NA))
			return 0;
		return -1;
	}

	public static String intToPhase(int value, int PID) {
		// PID 2 selects the ortho constants, so intToPhase(3, 2) returns "Ret" while intToPhase(3,
		// 1) returns "III". Value 2 always gives "II", and values outside 0 to 3 give "".
		if (value == 3)
			return (PID == 2) ? PHASE_THREE_ORTHO : PHASE_THREE;
		if (value == 2)
			return PHASE_TWO;
		if (value == 1)
			return (PID == 2) ? PHASE_ONE_ORTHO : PHASE_ONE;
		if (value == 0)
			return (PID == 2) ? PHASE_NA_ORTHO : PHASE_NA;
		return "";
	}

	public static String intToPhaseTitle(int value, boolean forOdontPlan,
			int PID) {
		// Titles are grouped by plan-type id: 1, 5 and 6 share one set, 2 is ortho, and 3 and 4
		// each have their own. An unknown id or a value outside 0 to 3 falls through to "".
		if (PID == 1 || PID == 5 || PID == 6) {
			if (value == 3)
				return "Phase III - Maintenance";
			if (value == 2)
				return "Phase II - Rehabilitation";
			if (value == 1)
				return "Phase I - Treatment of Diseases and Conditions";
			if (value == 0)
				return "n/a";
		}
		if (PID == 2) {// ortho
			if (value == 3)
				return "Retention";
			if (value == 2)
				return "Phase II";
			if (value == 1)
				return "Phase I";
			if (value == 0)
				return "n/a";
		}
		if (PID == 3) {
			if (value == 3)
				return "Phase III - Maintenance";
			if (value == 2)
				return "Phase II - Surgical Therapy";
			if (value == 1)
				return "Phase I - Initial Therapy";
			if (value == 0)
				return "n/a";
		}

		if (PID == 4) {
			if (value == 3)
				return "Phase III - Maintenance";
			if (value == 2)
				return "Phase II";
			if (value == 1)
				return "Phase I";
			if (value == 0)
				return "n/a";
		}

		return "";

	}

	public void setEditable(boolean editable) {
		m_Editable = editable;
	}

	public boolean isEditable() {
		return m_Editable;
	}

	/**
	 * Each canSet method returns the single m_Editable flag, so setEditable(false) disables every
	 * one of them together.
	 */
	public boolean canSetPrognosis() {
		return m_Editable;
	}

	public boolean canSetCostEstimate() {
		return m_Editable;
	}

	public boolean canSetPhase() {
		return m_Editable;
	}

	public boolean canSetCompletion() {
		return m_Editable;
	}

	public boolean canSetCompleted() {
		return m_Editable;
	}

	public Boolean getCompleted() {
		return this.m_Completed;
	}

	/**
	 * Passing true stamps the current date and time into m_CompletionS, but m_Completion is built
	 * from the date integer alone. Passing null throws NullPointerException when it is unboxed.
	 */
	public void setCompleted(Boolean completed) {
		this.m_Completed = completed;
		if (completed) {
			m_CompletionS = RxTimeTools.formatDate(RxTimeTools.getDateInt())
					+ " "
					+ RxTimeTools.formatTime(RxTimeTools.getTimeInt());
			m_Completion = RxTimeTools
					.getCalendar(RxTimeTools.getDateInt()).getTime();
		} else {
			m_CompletionS = new String("");
			m_Completion = null;
		}
		fireNodeChanged();
	}

	public void setPrognosis(String prognosis) {
		m_Prognosis = prognosis;
		fireNodeChanged();
	}

	public String getPrognosis() {
		return m_Prognosis;
	}

	public void setPhase(String phase) {
		m_Phase = phase;
		// if this is treatment and it is in the current plan, set changes sequence flag...
		if (this instanceof Treatment) {
			// For a treatment in the current plan, the sequence tree is added once to this node's
			// model list so it gets later change events, and the selected plans are reset.
			Plan current = TreatmentPlanPanel.m_DataModel.getCurrentPlan();
			if (current != null && (current.m_Treatments.contains(this))) {
				LinkedList planList = (LinkedList) getUserObject();
				if (!planList.contains(TreatmentPlanPanel.m_DataModel.getSequenceLeftTree()))
					planList.add(TreatmentPlanPanel.m_DataModel.getSequenceLeftTree());
				TreatmentPlanPanel.m_DataModel.resetSelectedPlans(true);
			}
		}
		fireNodeChanged();
	}

	public String getPhase() {
		return m_Phase;
	}

	private void showCurrencyError() {
		// The example amounts use the locale's currency format with no fraction digits.
		java.text.NumberFormat fmt = java.text.NumberFormat.getCurrencyInstance();
		fmt.setMinimumFractionDigits(0);
		TreatmentPlanDataModel.showInfo("Enter a single currency amount '" +
				fmt.format(1234L) + "' or a range of amounts '" +
				fmt.format(100L) + " - " + fmt.format(200L) + "'.", "Currency Format Error");

	}

	public void setCostEstimate(String costEstimate) {
		// A blank string clears the estimate to the no-estimate state.
		if (costEstimate.trim().length() == 0) {
			m_CostEstimate = null;
			m_CostEstimateMax = m_CostEstimateMin = -1;
			fireNodeChanged();
			return;
		}
		// get min/max in number form
		String[] parts = costEstimate.split("-");
		if (parts.length <= 0) {
			m_CostEstimate = null;
			m_CostEstimateMax = m_CostEstimateMin = -1;
			fireNodeChanged();
			return;
		}

		// The currency parser is tried first, and a ParsePosition lets it stop at trailing text.
		// Plain digits such as "250" fail that parser and are read with Long.parseLong after
		// trimming.
		java.text.NumberFormat fmt = java.text.NumberFormat.getCurrencyInstance();
		fmt.setMinimumFractionDigits(0);
		java.text.ParsePosition pos = new java.text.ParsePosition(0);
		Long value = 0L;
		// On an unparsable part the method returns early without rebuilding the text or firing a
		// change.
		Number n = fmt.parse(parts[0], pos);

		if (n != null) {
			value = n.longValue();
		} else {
			try {
				parts[0] = StrTools.trimS(parts[0]);
				value = Long.parseLong(parts[0]);
			} catch (NumberFormatException e) {
				if (showError)
					showCurrencyError();
				return;
			}
		}

		m_CostEstimateMin = value.intValue();
		if (parts.length > 1) {
			parts[1] = StrTools.ltrimS(parts[1]);
			pos.setIndex(0);
			value = 0L;
			n = fmt.parse(parts[1], pos);
			if (n != null) {
				value = n.longValue();
			} else {
				try {
					parts[1] = StrTools.trimS(parts[1]);
					value = Long.parseLong(parts[1]);
				} catch (NumberFormatException e) {
					if (Node.showError)
						showCurrencyError();
					return;
				}
			}
		}
		// A second amount that is missing or not positive makes the estimate a single value with
		// max equal to min.
		if (value != null && value.intValue() > 0) {
			m_CostEstimateMax = value.intValue();
		} else {
			m_CostEstimateMax = m_CostEstimateMin;
		}

		// Reversed ranges are swapped, so "300-100" gives min 100 and max 300, which prints as
		// "$100 - $300" in a US-dollar locale.
		if (m_CostEstimateMax < m_CostEstimateMin) {
			int v1 = m_CostEstimateMax;
			m_CostEstimateMax = m_CostEstimateMin;
			m_CostEstimateMin = v1;
		}

		fireNodeChanged();
		// The field is cleared first, because prettyPrintCostEstimate would otherwise return an
		// old "<html>" value unchanged.
		m_CostEstimate = null;
		m_CostEstimate = prettyPrintCostEstimate();
	}


	/**
	 * Fires a nodesChanged event for this node for all trees this node is on.
	 */
	public void fireNodeChanged() {
		if (getUserObject() != null) {
			LinkedList pl = (LinkedList) getUserObject();
			for (Iterator itr = pl.iterator(); itr.hasNext(); ) {
				BaseTreeModel dm = (BaseTreeModel) itr.next();
				if (dm.getPathTo(this) != null) {
					dm.fireTreeNodesChanged(dm.createEvent(this));
					if (dm.getTreeTable() != null) {
						AbstractTableModel m = (AbstractTableModel) dm.getTreeTable().getModel();
						m.fireTableDataChanged();
						dm.getTreeTable().repaint();
					}
				}
			}
		}
	}

	/**
	 * Fires a structureChanged event for this node for all trees this node is on.
	 */
	public void fireStructureChanged() {
		if (getUserObject() != null) {
			LinkedList pl = (LinkedList) getUserObject();
			for (Iterator itr = pl.iterator(); itr.hasNext(); ) {
				BaseTreeModel dm = (BaseTreeModel) itr.next();
				if (dm.getPathTo(this) != null) {
					dm.fireTreeStructureChanged(this);
					if (dm.getTreeTable() != null) {
						dm.getTreeTable().repaint();
					}
				}
			}
		}
	}

	/**
	 * A stored value starting with "<html>" is returned as is. Otherwise the range is printed only
	 * when max exceeds min, so min 100 and max 100 print as "$100" in a US-dollar locale.
	 */
	public String prettyPrintCostEstimate() {
		if (m_CostEstimate != null && m_CostEstimate.startsWith("<html>"))
			return m_CostEstimate;
		
	    if (m_CostEstimateMin < 0 && m_CostEstimateMax < 0)
	         return "";

	    java.text.NumberFormat fmt = java.text.NumberFormat.getCurrencyInstance();
	    fmt.setMinimumFractionDigits(0);
	    String pp = fmt.format(m_CostEstimateMin);
	    if (m_CostEstimateMax > m_CostEstimateMin)
	        pp = pp + " - " + fmt.format(m_CostEstimateMax);
	    return pp;
	}

	/**
	 * Returns the formatted estimate from the min and max fields rather than the raw
	 * m_CostEstimate field.
	 */
	public String getCostEstimate() {
		return prettyPrintCostEstimate();
	}


	/**
	 * m_CompletionS holds only the abbreviated month and year, and null resets it to an empty
	 * string.
	 */
	public void setCompletion(Date comp) {
		this.m_Completion = comp;
		fireNodeChanged();
		if (comp != null)
			m_CompletionS = new java.text.SimpleDateFormat("MMM yyyy").format(comp);
		else
			m_CompletionS = new String("");
	}

	public Date getCompletion() { return this.m_Completion; }
}
