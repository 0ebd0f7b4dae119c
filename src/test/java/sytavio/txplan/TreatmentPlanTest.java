package sytavio.txplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.client.RxApplication;
import belsatec.imodule.IRxModule;

import solmetra.types.CPatient;

import sytavio.enums.PlanStepType;
import sytavio.menus.DentalRecordServices;
import sytavio.ui.DentalRecord;

import evronia.iclient.IDentalRecordServices;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

/**
 * The dental record's treatment plans: a plan stays when its delete confirmation is closed with
 * the window's close button, and a treatment's completed flag comes back from the saved plan.
 */
public class TreatmentPlanTest {

	@Test
	public void closingTheDeleteConfirmationKeepsThePlan() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Keep" + System.nanoTime());
		DentalRecord dr = ((DentalRecordServices) app.getServiceProvider(IDentalRecordServices.class)).getDentalRecord();
		JToggleButton record = find(app.getMainFrame(), JToggleButton.class, b -> IRxModule.CMD_RECORD.equals(b.getActionCommand()));
		onEDT(() -> record.doClick());

		// a plan is started on the planning page, as the user does
		TreatmentPlanPanel panel = dr.getTreatmentPlanPanel2();
		JButton start = find(panel, JButton.class, b -> "Start New Plan".equals(b.getText()));
		onEDT(() -> showTab(start));
		SwingUtilities.invokeLater(() -> start.doClick());
		JButton confirm = inDialog(JButton.class, b -> "Start".equals(b.getText()));
		assertNotNull(confirm, "the new plan is not asked for");
		SwingUtilities.invokeLater(() -> confirm.doClick());
		assertEquals(Boolean.TRUE, waitFor(() -> dr.getPlans().size() == 1), "the plan is not stored");

		// opened again, the plan list shows the stored plan; it is deleted there, and the
		// confirmation closed with the window's close button
		onEDT(() -> app.closePatient());
		onEDT(() -> app.setActivePatient(patient));
		onEDT(() -> showTab(start));
		Container list = start.getParent();
		while (!(list.getParent() instanceof JTabbedPane))
			list = list.getParent();
		JTable plans = find(list, JTable.class, t -> true);
		assertEquals(1, plans.getRowCount(), "the plan is not listed");
		onEDT(() -> plans.setRowSelectionInterval(0, 0));
		JButton delete = find(start.getParent(), JButton.class, b -> "Delete".equals(b.getText()));
		SwingUtilities.invokeLater(() -> delete.doClick());
		JOptionPane question = inDialog(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("irreversible"));
		assertNotNull(question, "the delete is not asked for");
		Window dialog = SwingUtilities.getWindowAncestor(question);
		onEDT(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		onEDT(() -> {});

		assertEquals(1, dr.getPlans().size(), "the plan is deleted");
	}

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

	@Test
	public void eachFreeTextOfANodeIsReadBackWithItsOwnOverflow() {
		TreatmentPlan plan = new TreatmentPlan();
		plan.setPlanID(7);
		String first = "a".repeat(259) + "first tail";
		String second = "later short text";
		String third = "c".repeat(259) + "third tail";
		LinkedList<PlanStepUnit> steps = new LinkedList<PlanStepUnit>();
		for (String text : new String[] { first, second, third }) {
			// the treatment's free text, entered again later in the plan
			PlanStepUnit input = new PlanStepUnit();
			input.m_StepType = PlanStepType.ADD_INPUT_FREE_TEXT1;
			input.m_InputStringValue = text;
			input.m_NodeId = 42;
			steps.add(input);
		}

		LinkedList<String> read = new LinkedList<String>();
		for (PlanStepUnit step : new PlanStepUnit().fromAttrs(new PlanStepUnit().toAttrs(steps, plan)))
			if (step.m_StepType == PlanStepType.ADD_INPUT_FREE_TEXT1)
				read.add(step.m_InputStringValue);
		assertEquals(Arrays.asList(first, second, third), read, "a free text is read back with another text's overflow");
	}

	/**
	 * Selects the tabs the component lies in, as the user brings a page to the front.
	 */
	private static void showTab(Component c) {
		for (Container p = c.getParent(); p != null; c = p, p = p.getParent()) {
			if (p instanceof JTabbedPane)
				((JTabbedPane) p).setSelectedComponent(c);
		}
	}
}
