package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.inDialog;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;
import static belsatec.client.RxClientFixture.openNewPatient;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxModule;
import belsatec.uikit.RxTextField;

import sytavio.enums.NoteTypeType;
import sytavio.menus.DentalRecordServices;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;
import sytavio.ui.InputDialog;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;

import evronia.iclient.IDentalRecordServices;

import solmetra.types.CPatient;

/**
 * The full client's dental record on a patient, against the server stand-in: a free text note
 * entered in the record's history is stored, and read back when the patient is opened again; a
 * finding recorded from the menus of the stand-in's default clinical content is read back as a
 * finding; a medical history saved on the record's history page is read back; a treatment plan
 * started on the planning page is listed again after a new login.
 */
public class DentalRecordTest {

	@Test
	public void dentalRecordSavesANoteAndReadsItBack() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Record" + System.nanoTime());
		DentalRecord dr = openRecord(app);

		// the history's popup entry opens the note's dialog; the note is typed and confirmed
		JMenuItem freeText = find(dr.getCaseHistoryPanel().getPopupMenu(), JMenuItem.class,
				i -> "Enter A Free Text Note".equals(i.getText()));
		// Queued rather than run through onEDT, so the test thread can go on to find and fill the
		// note's dialog while the click is still opening it.
		SwingUtilities.invokeLater(() -> freeText.doClick());
		InputDialog dialog = showing(InputDialog.class);
		assertNotNull(dialog, "the note's dialog does not open");
		String text = "Sensitive to cold " + System.nanoTime();
		// The dialog's first text area takes the note.
		onEDT(() -> find(dialog, JTextArea.class, a -> true).setText(text));
		// The dialog's default button confirms it.
		onEDT(() -> dialog.getRootPane().getDefaultButton().doClick());

		// opened again, the record reads the note back from the server
		openAgain(app, patient);
		// The nanoTime in the text keeps a note from another test or run from matching.
		assertTrue(waitFor(() -> dr.getDentalNotesMgr().getDentalNotes().stream().anyMatch(n -> text.equals(n.getInputText()))),
				"the note is not read back");
	}

	@Test
	public void findingFromTheDefaultContentsMenuIsReadBack() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Finding" + System.nanoTime());
		DentalRecord dr = openRecord(app);

		// the content's "Caries" button opens its menu, whose item the user clicks
		AbstractButton caries = find(dr.getMenuButtonsPanel(), AbstractButton.class,
				b -> b.getText() != null && b.getText().contains(">Caries<"));
		assertNotNull(caries, "the default content offers no caries button");
		// The button lies in a tab page; its tabs are selected first so the menu it opens is
		// showing, which the lookup below requires.
		onEDT(() -> showTab(caries));
		onEDT(() -> caries.doClick());
		ProgressMenuView menu = waitFor(() -> find(app.getMainFrame(), ProgressMenuView.class, v -> v.isShowing() && v.getHeight() > 0));
		assertNotNull(menu, "the caries button opens no menu");
		MenuViewItem item = clickItem(menu, "caries");
		assertNotNull(item, "the caries menu has no item to click");

		// opened again, the record reads the finding back from the server
		openAgain(app, patient);
		// A note is compared through its menu path's final node in the record's clinical content,
		// by ID, against the clicked item.
		assertTrue(waitFor(() -> dr.getDentalNotesMgr().getDentalNotes().stream().anyMatch(n -> n.getNoteType() == NoteTypeType.FINDING
				&& n.getMenuPath().getFinalNode(dr.getClinicalContent()).getID() == item.getMenuItem().getID())),
				"the caries finding is not read back");
	}

	@Test
	public void medicalHistorySavedIsReadBack() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("History" + System.nanoTime());
		openRecord(app);

		// the heart rate is typed on the history page and saved as the user leaves the field
		JLabel label = find(app.getMainFrame(), JLabel.class, l -> ResDR.L_HEART_RATE.equals(l.getText()));
		assertNotNull(label, "the record shows no medical history page");
		// The field is the first RxTextField sharing the label's container, so label and field
		// must stay in one container.
		RxTextField heartRate = find(label.getParent(), RxTextField.class, f -> true);
		onEDT(() -> showTab(heartRate));
		onEDT(() -> {
			heartRate.setText("72");
			// The listeners are called directly instead of moving real focus, so the save runs
			// without a focused window.
			FocusEvent left = new FocusEvent(heartRate, FocusEvent.FOCUS_LOST);
			for (FocusListener l : heartRate.getFocusListeners())
				l.focusLost(left);
		});

		// opened again, the page shows the value read back from the server
		onEDT(() -> app.closePatient());
		// Cleared while no patient is open, so a later "72" can only come from the server's read.
		onEDT(() -> heartRate.setText(""));
		onEDT(() -> app.setActivePatient(patient));
		// Yields the text only once it is "72" and null until then, so a timeout fails on null.
		assertEquals("72", waitFor(() -> "72".equals(heartRate.getText()) ? heartRate.getText() : null),
				"the heart rate is not read back");
	}

	@Test
	public void treatmentPlanStartedIsListedAfterANewLogin() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Plan" + System.nanoTime());
		DentalRecord dr = openRecord(app);

		// the planning page's "Start New Plan", confirmed with "Start"
		JButton start = find(dr.getTreatmentPlanPanel2(), JButton.class, b -> "Start New Plan".equals(b.getText()));
		assertNotNull(start, "the record shows no planning page");
		onEDT(() -> showTab(start));
		// Queued because the click asks for the new plan in a dialog that the test then looks for.
		SwingUtilities.invokeLater(() -> start.doClick());
		JButton confirm = inDialog(JButton.class, b -> "Start".equals(b.getText()));
		assertNotNull(confirm, "the new plan is not asked for");
		SwingUtilities.invokeLater(() -> confirm.doClick());

		// after a new login the patient's plan list shows it again
		onEDT(() -> app.logout());
		loggedIn();
		onEDT(() -> app.setActivePatient(patient));
		// Searches the same record's panel as before the logout, so the test relies on the client
		// keeping that record across logins.
		JTable plans = find(dr.getTreatmentPlanPanel2(), JTable.class, t -> t.getColumnCount() > 0 && "Plan Name".equals(t.getColumnName(0)));
		// Exactly one row: the patient is new and one plan was started.
		assertTrue(waitFor(() -> plans.getRowCount() == 1 && String.valueOf(plans.getValueAt(0, 0)).contains("Plan ")),
				"the started plan is not listed after a new login");
	}

	/**
	 * Enters the dental record module on the open patient, as its toolbar button does, and returns
	 * the record.
	 */
	static DentalRecord openRecord(RxApplication app) throws Exception {
		DentalRecord dr = ((DentalRecordServices) app.getServiceProvider(IDentalRecordServices.class)).getDentalRecord();
		JToggleButton record = find(app.getMainFrame(), JToggleButton.class,
				b -> IRxModule.CMD_RECORD.equals(b.getActionCommand()));
		// The record button is enabled only when a patient is open.
		assertTrue(record.isEnabled(), "the dental record button is not enabled on a patient");
		onEDT(() -> record.doClick());
		return dr;
	}

	/**
	 * Closes the patient and opens it again, so the record reads it from the server anew.
	 */
	private static void openAgain(RxApplication app, CPatient patient) throws Exception {
		onEDT(() -> app.closePatient());
		onEDT(() -> app.setActivePatient(patient));
	}

	/**
	 * Selects the tabs the component lies in, as the user brings a page to the front.
	 */
	private static void showTab(Component c) {
		// c trails p by one level, so each JTabbedPane on the way up gets its own direct child
		// selected. Nested tabs are selected innermost first.
		for (Container p = c.getParent(); p != null; c = p, p = p.getParent()) {
			if (p instanceof JTabbedPane)
				((JTabbedPane) p).setSelectedComponent(c);
		}
	}

	/**
	 * Moves the mouse down the menu until it rests on an item whose text starts with the text, and
	 * clicks it, as the user does. Returns the item, or null if there is none.
	 */
	static MenuViewItem clickItem(ProgressMenuView menu, String text) throws Exception {
		// The menu is entered first, as the mouse would do, before any move over it.
		onEDT(() -> menu.dispatchEvent(mouse(menu, MouseEvent.MOUSE_ENTERED, 1)));
		// Steps of 4 px from y = 1, at x = 40. A 100 px menu gives 25 positions and up to about
		// 3.75 s of resting.
		for (int y = 1; y < menu.getHeight(); y += 4) {
			int at = y;
			onEDT(() -> menu.dispatchEvent(mouse(menu, MouseEvent.MOUSE_MOVED, at)));
			// the menu takes the item under the mouse once it rests there
			Thread.sleep(150);
			MenuViewItem item = menu.getItemUnderMouse();
			// Positions without a menu item are passed over. The match is a case-sensitive prefix
			// of the item's description.
			if (item != null && item.getMenuItem() != null && item.getMenuItem().getDescription().startsWith(text)) {
				onEDT(() -> {
					// Press and release at the last move's point, so the item acted on is the one
					// just checked.
					menu.dispatchEvent(mouse(menu, MouseEvent.MOUSE_PRESSED, at));
					menu.dispatchEvent(mouse(menu, MouseEvent.MOUSE_RELEASED, at));
				});
				return item;
			}
		}
		return null;
	}

	private static MouseEvent mouse(Component c, int id, int y) {
		return new MouseEvent(c, id, System.currentTimeMillis(), 0, 40, y, 1, false, MouseEvent.BUTTON1);
	}
}
