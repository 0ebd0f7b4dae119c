package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.waitFor;
import static belsatec.client.RxClientFixture.openNewPatient;


import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.imodule.IRxModule;

import sytavio.menus.DentalRecordServices;
import sytavio.ui.DentalRecord;
import sytavio.ui.InputDialog;

import evronia.iclient.IDentalRecordServices;

import solmetra.types.CPatient;

/**
 * The full client's dental record on a patient, against the server stand-in: a free text note
 * entered in the record's history is stored, and read back when the patient is opened again.
 */
public class DentalRecordTest {

	@Test
	public void dentalRecordSavesANoteAndReadsItBack() throws Exception {
		RxApplication app = loggedIn();
		CPatient patient = openNewPatient("Record" + System.nanoTime());
		DentalRecord dr = ((DentalRecordServices) app.getServiceProvider(IDentalRecordServices.class)).getDentalRecord();
		JToggleButton record = find(app.getMainFrame(), JToggleButton.class,
				b -> IRxModule.CMD_RECORD.equals(b.getActionCommand()));
		assertTrue(record.isEnabled(), "the dental record button is not enabled on a patient");
		onEDT(() -> record.doClick());

		// the history's popup entry opens the note's dialog; the note is typed and confirmed
		JMenuItem freeText = find(dr.getCaseHistoryPanel().getPopupMenu(), JMenuItem.class,
				i -> "Enter A Free Text Note".equals(i.getText()));
		SwingUtilities.invokeLater(() -> freeText.doClick());
		InputDialog dialog = showing(InputDialog.class);
		assertNotNull(dialog, "the note's dialog does not open");
		String text = "Sensitive to cold " + System.nanoTime();
		onEDT(() -> find(dialog, JTextArea.class, a -> true).setText(text));
		onEDT(() -> dialog.getRootPane().getDefaultButton().doClick());

		// opened again, the record reads the note back from the server
		onEDT(() -> app.closePatient());
		onEDT(() -> app.setActivePatient(patient));
		assertTrue(waitFor(() -> dr.getDentalNotesMgr().getDentalNotes().stream().anyMatch(n -> text.equals(n.getInputText()))),
				"the note is not read back");
	}
}
