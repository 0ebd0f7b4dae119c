package renvitec.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;


import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import ralradex.res.RxText;
import ralradex.tools.RxRes;

/**
 * The export dialog under a user interface language that its list of viewer languages lacks (the
 * viewer's language= argument): it offers one of its languages, and Cancel closes it.
 */
class ExportDlgTest {

	@Test
	void cancelWithUnlistedLanguageClosesTheDialog() throws Exception {
		// Greek is not among the export dialog's viewer languages.
		RxRes.setLocale("el", "");
		// Built and clicked on the event thread; a failed assertion comes back wrapped in the
		// exception from invokeAndWait, so the test still fails.
		SwingUtilities.invokeAndWait(() -> {
			ExportDlg dlg = new ExportDlg(null, null, null, null, 1);
			assertNotNull(dlg.getSelectedLanguage());
			find(dlg, AbstractButton.class, b -> RxText.L_CANCEL.equals(b.getText())).doClick();
			// A disposed dialog is no longer displayable, so this shows that Cancel disposed of
			// it.
			assertFalse(dlg.isDisplayable(), "Cancel does not close the dialog");
		});
	}
}
