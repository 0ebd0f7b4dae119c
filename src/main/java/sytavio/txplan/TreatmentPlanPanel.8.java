package sytavio.txplan;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;
import sytavio.enums.PlanStepType;
import sytavio.medicalhistory.AlertConditionListener;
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
import sytavio.txplan.datamodel.Visit;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

import ralradex.tools.RxTimeTools;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import solmetra.types.CPatient;

public class TreatmentPlanPanel extends JPanel implements IPatientChangeListener,
DentalNoteListener, AlertConditionListener {

	public static DentalRecord m_DR;
	private Hashtable<Integer,TreatmentPlan> m_UserCPlans = new Hashtable<Integer,TreatmentPlan>();
	private LinkedList<TreatmentPlan> m_AllPlans = new LinkedList<TreatmentPlan>();
	private LinkedList<CTreatmentPlan> m_CurrentCPlanList = new LinkedList<CTreatmentPlan>();
	private CTreatmentPlan m_TheCPlan;
	private JTabbedPane mainLevel;
	private TreatmentPlanPanel m_Panel;
	private int m_Date;
	public static TreatmentPlanDataModel m_DataModel;
	public TreeTableCellRenderer m_SourceTree;
	
	// View an existing plan
	protected boolean m_ViewMode;

	protected LinkedList<PlanStepUnit> m_PlanSteps = new LinkedList<PlanStepUnit>();

	public volatile boolean m_SavingPlan;
	LinkedList<PlanStepUnit> m_SavedPlanSteps;
	CPatient m_CPatient = null;

	/**
	 * Only leaves are converted. The copy keeps the note, name, class, editability and texts, and
	 * is added before the original is removed.
	 */
	protected void setAsNonProblem(Node node) {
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
		if(node.isLeaf())
		{
			TreatedProblem newproblem = new TreatedProblem(node.getNote(), node.getName(),
					node.getClass());
			newproblem.setEditable(node.isEditable());
			newproblem.setNoteText(node.getNoteText());
			newproblem.setConsultText(node.getConsultText());
			m_DataModel.addTreatedProblem(newproblem);
			// The parent link is cleared before the problem is removed from the model.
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
			unit.m_NoteId = problem.getNote().getNoteID();
			// Problems reloaded from an older plan keep their previous ID, so replayed steps still
			// point at the same node.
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
					// For visit steps the node ID holds the treatment's old ID, and the group ID
					// field holds its ID inside the visit. The option ID field holds the visit ID.
					unit.m_NodeId = treatment.m_OldID;
					unit.m_OptionId = visit.getID();
					unit.m_GroupId = treatment.getID(); // id at visit
					unit.m_TFatherId = (treatment.m_TParent != null) ? treatment.m_TParent
							.getID()
							: 0;
							// A negative old ID marks a treatment moved from another visit. Only
							// in that case are the selection and the old parent ID recorded, so
							// the move can be replayed.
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
		// Nothing is saved when no plan is loaded or when the plan has neither problems nor
		// groups.
		if ((m_TheCPlan == null)
				|| ((TreatmentPlanPanel.m_DataModel.m_Problems.size() < 1) && (TreatmentPlanPanel.m_DataModel.m_Groups
						.size() < 1)))
		{
			return;
		}
		String pLname = "Plan " + RxTimeTools.formatDate(m_Date);
		// createPlanSteps is run before the checks so that m_PlanSteps is current for the
		// comparison with the last save. It returns the current plan's name, or null when there is
		// none.
		String calcPLname = createPlanSteps();
		// Name priority is the stored plan title first, then the current plan's name, then "Plan"
		// plus the date. An explicit planname argument overrides all of these later.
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
			System.out
			.println("TreatmentPlanPanel:savePlan:Same number of steps:"+m_SavedPlanSteps.size()+", checking steps");
			Iterator iter1 = m_SavedPlanSteps.iterator();
			Iterator iter2 = m_PlanSteps.iterator();
			boolean theSame = true;
			// The first pair is read ahead, so the loop compares each pair before it advances. The
			// pair it ends on is checked after the loop.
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
		if (m_TheCPlan.m_Approved) {
			if (TreatmentPlanPanel.m_DataModel.getCurrentPlan() != null) {
				LinkedList<Integer> completedlist = new LinkedList<Integer>();
				Iterator iter = m_TheCPlan.m_Attrs.iterator();
				while (iter.hasNext()) {
					PlanAttr attr = (PlanAttr) iter.next();
					// Completion marks are replayed in stored order, so the last mark for a
					// treatment ID wins. A positive double value marks the treatment completed and
					// zero clears it. For example, the values 20240101 then 0 for ID 7 leave 7 out
					// of the list.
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
				iter = TreatmentPlanPanel.m_DataModel.getCurrentPlan().m_Treatments.iterator();
				while (iter.hasNext()) {
					Treatment t = (Treatment) iter.next();
					Integer key = new Integer(t.getID());
					// Only the changes since the stored marks are collected. A treatment that was
					// already marked and is still completed adds nothing, so unchanged saves add
					// no attributes.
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
					// A zero value is what clears the mark when the completion list is rebuilt.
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
					// The date integer is stored as the value, and any positive value counts as
					// completed.
					attr.setDoubleValue(RxTimeTools.getDateInt());
					attrs.add(attr);
				}
				if (!attrs.isEmpty()) {
					System.out
					.println("TreatmentPlanPanel:savePlan:adding new completion attrs:"
							+ attrs.size());
					// Completion changes are stored even for approved plans, before the edit
					// warning returns. This is the only part of an approved plan that changes
					// without copying.
					attrs = m_DR.instertPlanAttrs(attrs);
					m_TheCPlan.m_Attrs.addAll(attrs);
				}
			}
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
		if (m_ViewMode) {
			System.out
			.println("TreatmentPlanPanel:savePlan:in viewing mode");
			return;
		}
		// This flag is volatile so other threads can see that a save is running. It is set only
		// after every early return, so it is always cleared at the end.
		m_SavingPlan = true;
		// The new steps are recorded as saved before the insert. If the insert returns null,
		// identical steps are still treated as saved next time.
		m_SavedPlanSteps = m_PlanSteps; // if no changes in steps there would
		// be no changes in problems/Treatments
		long starttime = System.currentTimeMillis();
		// Each saved version is a new plan row whose reference points to the root of the chain. A
		// root has reference 0, so its own ID is used. For example, saving root 10 gives a new
		// plan with ref 10, and saving that one again also gives ref 10.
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
			LinkedList<PlanAttr> attrs = new PlanStepUnit().toAttrs(
					m_PlanSteps, realplan);
			TreatmentPlan rootplan;
			LinkedList<PlanAttr> rootattrs;
			// The root plan and its attributes follow the same rule. A root plan is its own root,
			// and a copy hands on the root it already carries.
			if (refID == 0) {
				rootplan = m_TheCPlan.m_Plan;
				rootattrs = m_TheCPlan.m_Attrs;
			} else {
				rootplan = m_TheCPlan.m_RootPlan;
				rootattrs = m_TheCPlan.m_RootAttrs;
			}
			CTreatmentPlan newCPlan = new CTreatmentPlan(realplan, attrs,
					rootplan, rootattrs);
			int oldpos = m_CurrentCPlanList.indexOf(m_TheCPlan);
			System.out.println("TreatmentPlanPanel:savePlan:oldpos:"
					+ oldpos + ":size:" + m_CurrentCPlanList.size());
			// The new version takes the old one's slot so list order stays the same. After the
			// removal the list is one shorter, so oldpos can equal size, and add(oldpos) then
			// appends.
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
			// Approval attributes are carried over to the new version with ID 0, so they are
			// inserted as new rows tied to the new plan ID instead of the old ones.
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
			// From here on m_TheCPlan is the new version, so the plan-type attribute and the
			// inserted attribute list belong to it.
			m_TheCPlan = newCPlan;
			PlanAttr attrtype = new PlanAttr();
			attrtype.setPlanID(m_TheCPlan.m_Plan.getPlanID());
			attrtype
			.setAttrType(400);
			attrtype
			.setIntValue((int) TreatmentPlanDataModel.m_PlanType);
			attrs.add(attrtype);
			// The list returned by the insert replaces the local one, and that is what the plan
			// keeps as its attributes.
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
		CTreatmentPlan newCPlan = new CTreatmentPlan(plan, m_DR
				.getPlanAttrs(plan), null, null);
		m_TheCPlan = newCPlan;
		m_CurrentCPlanList.add(newCPlan);
		mainLevel.setSelectedIndex(0);
		m_ViewMode = true;
		handleButtonAvailability();
		// A plan type above 1 is passed as the second flag, and the view is rebuilt from the
		// stored attributes in view mode.
		resetPlan(true, m_TheCPlan.m_PlanType > 1, m_TheCPlan.m_PlanType);
		parseOralStatus();
		replayPlan();
	}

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
			// Only plans with a higher ID than the current one can be newer versions. The first
			// related plan in the order getPlans returns is taken, which is not necessarily the
			// highest ID. A failed or null fetch counts as not modified.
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

	/**
	 * Two plans are related when they share a chain. Either p1 points to root p2 (p2 ref 0, p1 ref
	 * = p2 ID), or both point to the same root, or p2 points to root p1. A plan ID of 0 never
	 * matches.
	 */
	private boolean checkPlanRelation(TreatmentPlan p1, TreatmentPlan p2) {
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

}
