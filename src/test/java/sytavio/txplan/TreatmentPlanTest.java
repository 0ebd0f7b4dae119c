package sytavio.txplan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sytavio.enums.PlanStepType;

import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

/**
 * The dental record's treatment plans: a treatment's completed flag comes back from the saved plan.
 */
public class TreatmentPlanTest {

	@Test
	public void completedFlagOfASavedPlanIsReadBack() {
		TreatmentPlan plan = new TreatmentPlan();
		plan.setPlanID(7);
		PlanStepUnit completed = new PlanStepUnit();
		completed.m_StepType = PlanStepType.SET_COMPLETED;
		completed.m_Completed = 1;
		completed.m_NodeId = 42;
		LinkedList<PlanStepUnit> steps = new LinkedList<PlanStepUnit>();
		steps.add(completed);

		// a plan saves its steps as attributes and reads them back when opened again
		PlanStepUnit read = new PlanStepUnit().fromAttrs(new PlanStepUnit().toAttrs(steps, plan)).getFirst();
		assertEquals(1, read.m_Completed, "the completed flag is lost");

		// an approved plan's completion mark holds only the date, as stored by the plan panel
		PlanAttr mark = new PlanAttr();
		mark.setAttrType(300 + PlanStepType.SET_COMPLETED.intValue());
		mark.setIntValue(42);
		mark.setDoubleValue(20261214);
		LinkedList<PlanAttr> marks = new LinkedList<PlanAttr>();
		marks.add(mark);
		assertEquals(20261214, new PlanStepUnit().fromAttrs(marks).getFirst().m_CompletedDate,
				"the completion date of an approved plan is not read");
	}

}
