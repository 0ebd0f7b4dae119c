package sytavio.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;

import java.util.Enumeration;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

import belsatec.client.RxApplication;
import belsatec.imodule.IRxModule;

import evronia.iclient.IDentalRecordServices;
import evronia.typesg.DentalNoteAttr;

import solmetra.types.CPatient;

import sytavio.menus.DentalRecordServices;
import sytavio.ui.CaseHistoryTreeNode;
import sytavio.ui.DentalRecord;
import sytavio.ui.InputDialog;

/**
 * A note of the full client's dental record, saved against the server stand-in and then changed
 * from the record's history.
 */
public class DentalNoteSaveTest {

	@Test
	public void highlightingASavedNoteStoresEachAttributeOnce() throws Exception {
		RxApplication app = loggedIn();
		// The nanoTime suffix gives each run its own patient, so earlier notes and attributes
		// never mix in.
		CPatient patient = openNewPatient("Highlight" + System.nanoTime());
		DentalRecord dr = ((DentalRecordServices) app.getServiceProvider(IDentalRecordServices.class)).getDentalRecord();
		JToggleButton record = find(app.getMainFrame(), JToggleButton.class,
				b -> IRxModule.CMD_RECORD.equals(b.getActionCommand()));
		// Opens the dental record view before its panels are used.
		onEDT(() -> record.doClick());

		// a free text note entered in the history is saved
		JMenuItem freeText = find(dr.getCaseHistoryPanel().getPopupMenu(), JMenuItem.class,
				i -> "Enter A Free Text Note".equals(i.getText()));
		// Uses invokeLater because the note's dialog is modal and would block the event thread.
		// showing waits for the dialog to appear.
		SwingUtilities.invokeLater(() -> freeText.doClick());
		InputDialog dialog = showing(InputDialog.class);
		assertNotNull(dialog, "the note's dialog does not open");
		// The unique text tells this note apart from every other note of the patient.
		String text = "Allergic to latex " + System.nanoTime();
		onEDT(() -> find(dialog, JTextArea.class, a -> true).setText(text));
		onEDT(() -> dialog.getRootPane().getDefaultButton().doClick());
		ADentalNote note = waitFor(() -> dr.getDentalNotesMgr().getDentalNotes().stream()
				.filter(n -> text.equals(n.getInputText()) && n.getNoteID() != 0).findFirst().orElse(null));
		assertNotNull(note, "the note is not saved");

		// the user selects the note in the history tree and highlights it from the popup
		JTree tree = find(dr.getCaseHistoryPanel().getPanel(), JTree.class, t -> true);
		onEDT(() -> {
			Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
			while (nodes.hasMoreElements()) {
				Object node = nodes.nextElement();
				// Compared by identity: the tree node must hold this very note object.
				if (node instanceof CaseHistoryTreeNode && ((CaseHistoryTreeNode) node).m_Note == note)
					tree.setSelectionPath(new TreePath(((CaseHistoryTreeNode) node).getPath()));
			}
		});
		JMenuItem highlight = find(dr.getCaseHistoryPanel().getPopupMenu(), JMenuItem.class,
				i -> "Highlight".equals(i.getText()));
		// Highlight acts on the note selected in the tree above.
		onEDT(() -> highlight.doClick());
		assertTrue(note.isAlert(), "the note is not highlighted");

		// the server holds the note's attributes once each, the alert added
		Map<Integer, Long> perType = dr.getDentalRecordProxy().selectDentalNoteAttrs(patient.getPersonID()).stream()
				.filter(a -> a.getNoteID() == note.getNoteID())
				.collect(Collectors.groupingBy(DentalNoteAttr::getAttrType, Collectors.counting()));
		// The attributes are read back through the record's proxy, not from the note in memory, so
		// a second write shows up. Type 14 is the one the message calls the alert.
		assertEquals(Long.valueOf(1), perType.get(14), "the alert is not stored once");
		// Every other attribute type must also appear once. A save that wrote all attributes again
		// would double them.
		assertTrue(perType.values().stream().allMatch(c -> c == 1), "attributes stored twice: " + perType);
	}
}
