/*
 * Presents treatment plan data as a tree whose root is the model itself, reading plans from the
 * shared TreatmentPlanDataModel on every getChild or getChildCount call. m_C chooses the layout: 0
 * lists every plan with its summary, options and treatments, while other values show only the
 * first selected plan. Problem nodes split into per-tooth GroupTooth clones, and those split into
 * per-surface GroupSurface clones. getChild, getChildCount and isLeaf must agree on the same index
 * scheme for each node type.
 */
package sytavio.txplan.datamodel;

import java.util.LinkedList;

import sytavio.enums.AreaType;
import sytavio.enums.ToothSiteType;
import sytavio.notes.ADentalNote;
import sytavio.notes.AreaSet;
import sytavio.notes.PlainSelection;

public class PlanBaseTreeModel extends BaseTreeModel {

	/**
	 * Reassigned at the start of getChild and getChildCount, so it holds m_Plans when m_C is 0 and
	 * m_SelectedPlan otherwise; isLeaf reads m_SelectedPlan directly.
	 */
	LinkedList<Plan> m_Items;
	TreatmentPlanDataModel m_TPDM;
	/**
	 * Layout selector: 0 is the all-plans view, 1 the selected-plan view with option children, and
	 * any other value the selected-plan view with phase rows.
	 */
	int m_C;

	public PlanBaseTreeModel(String title, TreatmentPlanDataModel tpdm,
			String[] columnNames, int c) {
		super(title, columnNames);
		setRoot(this);
		m_TPDM = tpdm;
		m_C = c;
	}

	public Object getChild(Object parent, int index) {
		if (m_C == 0) {
			m_Items = m_TPDM.m_Plans;
			if (parent == this) {
				// Root children alternate plan and summary, matching getChildCount's size * 2:
				// index 3 gives index / 2 = 1, so the summary of the second plan.
				if (index % 2 == 0) {
					return m_Items.get(index / 2);
				} else {
					Plan p = m_Items.get(index / 2);
					return new PlanSummary(p,
							TreatmentPlanDataModel.m_IsShort);
				}
			} else if (parent instanceof Plan) {
				// Short mode shows only the first option's problem and option helpers, the two
				// children getChildCount reports; a plan with no options falls through to the null
				// return.
				if (TreatmentPlanDataModel.m_IsShort) {
					Plan plan = (Plan) parent;
					if (plan.getOptionCount() > 0) {
						Option o = plan.getOption(0);
						if (index == 0)
							return new ProblemHelper(o);
						else
							return new OptionHelper(o);
					}
				} else {
					return ((Plan) parent).getOption(index);
				}
			} else if (parent instanceof Option) {
				if (index == 0)
					return new ProblemHelper((Option) parent);
				return new OptionHelper((Option) parent);
			} else if (parent instanceof ProblemHelper) {
				return ((ProblemHelper) parent).getChild(index);
			} else if (parent instanceof OptionHelper) {
				return ((OptionHelper) parent).getChild(index);
			} else if (parent instanceof Treatment) {
				Treatment t = (Treatment) parent;
				// A treatment's sub-treatments are resolved by the Option it belongs to, so
				// m_Parent must be an Option here.
				return ((Option) t.m_Parent).getLowTreatment(index, t);
			}
		} else {
			m_Items = m_TPDM.m_SelectedPlan;
			if (parent == this) {
				if (m_Items.size() > 0) {
					// Indices 0 and 1 are the problem and option helpers of the first selected
					// plan; getChildCount reports 3, so index 2 is the summary.
					if (index == 0)
						return new ProblemHelper(m_Items.getFirst());
					else if (index == 1)
						return new OptionHelper(m_Items.getFirst());
					else
						return new PlanSummary(m_Items.getFirst(),
								TreatmentPlanDataModel.m_IsShort);
				}
				return 0;
			} else if (parent instanceof ProblemHelper) {
				return ((ProblemHelper) parent).getChild(index);
			} else if (parent instanceof OptionHelper) {
				if (m_C == 1)
					return ((OptionHelper) parent).getChild(index);
				else {
					// Phase rows: indices 0 to 2 map to phases 1 to 3 with their titles, and index
					// 3 gathers phase 0 treatments under the default label.
					String txt = "Phase n/a";
					LinkedList<Treatment> treatments = null;
					Plan plan = m_TPDM.getCurrentPlan();
					if (index == 0) {
						txt = Node.intToPhaseTitle(1,
								TreatmentPlanDataModel.m_IsShort,
								TreatmentPlanDataModel.m_PlanType);
						treatments = m_TPDM.getPhaseTreatments(plan, 1);
					}
					if (index == 1) {
						txt = Node.intToPhaseTitle(2,
								TreatmentPlanDataModel.m_IsShort,
								TreatmentPlanDataModel.m_PlanType);
						treatments = m_TPDM.getPhaseTreatments(plan, 2);
					}
					if (index == 2) {
						txt = Node.intToPhaseTitle(3,
								TreatmentPlanDataModel.m_IsShort,
								TreatmentPlanDataModel.m_PlanType);
						treatments = m_TPDM.getPhaseTreatments(plan, 3);
					}
					if (index == 3) {
						treatments = m_TPDM.getPhaseTreatments(plan, 0);
					}
					// A phase counts as approved only when it has at least one treatment and every
					// one has m_Approved set; the prefix then marks the label.
					boolean approved = true;
					if (treatments == null || treatments.isEmpty())
						approved = false;
					else {
						for (Treatment t : treatments) {
							if (t.m_Approved == false)
								approved = false;
						}
					}
					if (approved)
						txt = "<approved>" + txt; // marks a fully approved phase
					return txt;
				}
			} else if (parent instanceof String) {
				String txt = ((String) parent);
				// Phase labels come back as parent nodes, so the ten-character "<approved>" prefix
				// is cut off before getPhase maps the title to a phase number.
				if (txt.startsWith("<approved>")) {
					txt = txt.substring(10, txt.length());
				}
				int phase = m_TPDM.getPhase(txt);
				Plan plan = m_TPDM.getCurrentPlan();
				if (plan == null)
					return null;
				LinkedList<Treatment> treatments = m_TPDM.getPhaseTreatments(
						plan, phase);
				return treatments.get(index);
			} else if (parent instanceof Treatment) {
				Treatment ts = (Treatment) parent;
				return m_Items.getFirst().getLowTreatment(index, ts);
			}
		}
		// In either view a Problem has one child per selected tooth, counted in ToothSiteType
		// order; the i-th tooth's child is a clone of the note narrowed to that tooth's areas from
		// CROWN_MESIAL up to, but not including, PONTIC.
		if (parent instanceof Problem) {
			ADentalNote finding = ((Node) parent).getNote();
			PlainSelection s = finding.getSelection();
			if (!s.isEmpty()) {
				int count = 0;
				for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t
						.next()) {
					if (s.contains(t)) {
						if (count == index) {
							ADentalNote toothFinding = (ADentalNote) finding.clone();
							PlainSelection toothSel = new PlainSelection();
							AreaSet as = new AreaSet();
							for (AreaType a = AreaType.CROWN_MESIAL; a != AreaType.PONTIC; a = (AreaType) a
									.next())
								if (s.contains(t, a)) {
									toothSel.add(false, t, a);
									as.add(a);
								}
							toothFinding.setSelection(toothSel);
							return new GroupTooth(toothFinding, toothSel.asString());
						}
						count++;
					}
				}
			}
		}
		// A GroupTooth has one child per selected tooth and area pair, indexed across all teeth in
		// order; each child is a clone narrowed to that single pair.
		if (parent instanceof GroupTooth) {
			ADentalNote finding = ((Node) parent).getNote();
			PlainSelection s = finding.getSelection();
			if (!s.isEmpty()) {
				int count = 0;
				for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t
						.next()) {
					if (s.contains(t)) {
						ADentalNote surfaceFinding = (ADentalNote) finding.clone();
						PlainSelection surfaceSel = new PlainSelection();
						AreaSet as = new AreaSet();
						for (AreaType a = AreaType.CROWN_MESIAL; a != AreaType.PONTIC; a = (AreaType) a
								.next())
							if (s.contains(t, a)) {
								if (count == index) {
									surfaceSel.add(false, t, a);
									as.add(a);
									surfaceFinding.setSelection(surfaceSel);
									return new GroupSurface(surfaceFinding, surfaceSel.asString());
								}
								count++;
							}
					}
				}
			}
		}
		System.out
				.println("PlanBaseTreeModel:getChild:" + parent.getClass().getName() + ":" + parent + ":" + index + ":" + TreatmentPlanDataModel.m_IsShort);
		return null;
	}

	/**
	 * Counts the distinct teeth in the node's selection, which is the child count of a Problem; a
	 * null note or an empty selection gives 0.
	 */
	private int getSelCount(Node parent) {
		ADentalNote n = parent.getNote();
		if (n != null) {
			PlainSelection s = n.getSelection();
			if (!s.isEmpty()) {
				int count = 0;
				for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t
						.next()) {
					if (s.contains(t)) {
						count++;
					}
				}
				return count;
			}
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Counts selected areas on the first selected tooth only, because the first loop stops at it;
	 * a GroupTooth clone holds one tooth, so this is its surface count.
	 */
	private int getSurCount(Node parent) {
		ADentalNote n = parent.getNote();
		if (n != null) {
			PlainSelection s = n.getSelection();
			if (!s.isEmpty()) {
				ToothSiteType t = ToothSiteType.FIRST;
				for (; t != ToothSiteType.END; t = (ToothSiteType) t.next()) {
					if (s.contains(t))
						break;
				}
				int count = 0;
				for (AreaType a = AreaType.CROWN_MESIAL; a != AreaType.PONTIC; a = (AreaType) a
						.next())
					if (s.contains(t, a)) {
						count++;
					}
				return count;
			}
		}
		return 0;
	}

	public int getChildCount(Object parent) {
		if (m_C == 0) {
			m_Items = m_TPDM.m_Plans;
			if (parent == this)
				return m_Items.size() * 2;
			else if (parent instanceof Plan) {
				if (TreatmentPlanDataModel.m_IsShort) {
					if (((Plan) parent).getOptionCount() > 0)
						return 2;
					return 0;
				} else {
					return ((Plan) parent).getOptionCount();
				}
			} else if (parent instanceof Option)
				return 2;
			else if (parent instanceof OptionHelper) {
				return ((OptionHelper) parent).getChildCount();
			} else if (parent instanceof ProblemHelper) {
				return ((ProblemHelper) parent).getChildCount();
			} else if (parent instanceof Treatment) {
				Treatment t = (Treatment) parent;
				if (t.m_Parent instanceof Option)
					return m_TPDM
							.getTreatmentChildCount(
									((Option) t.m_Parent).getGroup(),
									(Treatment) parent);
			}
		} else {
			m_Items = m_TPDM.m_SelectedPlan;
			if (parent == this) {
				if (m_Items.size() < 1)
					return 0;
				return 3;
			} else if (parent instanceof OptionHelper) {
				if (m_C == 1)
					return ((OptionHelper) parent).getChildCount();
				// Four phase rows, matching getChild's indices 0 to 3.
				return 4;
			} else if (parent instanceof String) {
				String txt = ((String) parent);
				if (txt.startsWith("<approved>")) {
					txt = txt.substring(10, txt.length());
				}
				int phase = m_TPDM.getPhase(txt);
				Plan plan = m_TPDM.getCurrentPlan();
				if (plan == null)
					return 0;
				LinkedList<Treatment> list = m_TPDM
						.getPhaseTreatments(plan, phase);
				return list.size();
			} else if (parent instanceof ProblemHelper) {
				return ((ProblemHelper) parent).getChildCount();
			} else if (parent instanceof Treatment) {
				Treatment t = (Treatment) parent;
				int result = 0;
				Plan p = m_Items.getFirst();
				// Counts treatments in the first selected plan whose m_TParent equals this one.
				for (Treatment tp : p.m_Treatments)
					if (tp.m_TParent != null) {
						if (tp.m_TParent.equals(t))
							result++;
					}
				return result;
			}
		}
		if (parent instanceof Problem) {
			Problem fp = (Problem) parent;
			return getSelCount(fp);
		}
		if (parent instanceof GroupTooth) {
			int count = getSurCount((GroupTooth) parent);
			// A tooth with a single surface is shown without children, the same test isLeaf
			// applies.
			if (count > 1)
				return count;
			else
				return 0;

		}
		return 0;
	}

	public Object getRoot() {
		return this;
	}

	public boolean isLeaf(Object node) {
		if (node instanceof Treatment) {
			Treatment t = (Treatment) node;
			// The all-plans view asks the data model for the child count within the option's
			// group, while the selected views look for any treatment naming this one as m_TParent.
			if (m_C == 0) {
				if (t.m_Parent instanceof Option)
					if (m_TPDM
							.getTreatmentChildCount(
									((Option) t.m_Parent).getGroup(),
									(Treatment) node) > 0)
						return false;
				return true;
			} else {
				Plan p = m_TPDM.m_SelectedPlan.getFirst();
				for (Treatment pt : p.m_Treatments) {
					if (t.equals(pt.m_TParent))
						return false;
				}
				return true;
			}
		} else if (node instanceof GroupTooth) {
			int count = getSurCount((GroupTooth) node);
			if (count > 1)
				return false;
			else
				return true;
		} else if (node instanceof Problem) {
			// A problem expands when it spans several teeth, or one tooth with several surfaces;
			// in that second case its one child is the GroupTooth.
			int count = getSelCount((Problem) node);
			if (count > 1)
				return false;
			count = getSurCount((Problem) node);
			if (count > 1)
				return false;
		}
		// The types listed here are leaves, and a Problem reaching this point has at most one
		// tooth and one surface; plans, options, helpers and phase labels are not leaves.
		return ((node instanceof Problem) || (node instanceof Diagnosis)
				|| (node instanceof Prognosis) || (node instanceof Etiology)
				|| (node instanceof PlanSummary)
				|| (node instanceof OptionDivider)
				|| (node instanceof ChiefConcern)
				|| (node instanceof MedicalAlert)
				|| (node instanceof GroupSurface) || (node instanceof Consultation));
	}

	public boolean isCellEditable(Object node, int column) {
		// Column 0 is editable for the structural node types; other columns are editable only
		// where setterMethodNames has a setter for that column.
		if (column == 0)
			return ((node instanceof Plan) || (node instanceof ProblemHelper)
					|| (node instanceof OptionHelper)
					|| (node instanceof Problem)
					|| (node instanceof GroupTooth)
					|| (node instanceof GroupSurface)
					|| (node instanceof Treatment)
					|| (node instanceof Option) || (node instanceof String));
		return setterMethodNames != null && setterMethodNames[column] != null;
	}

}
