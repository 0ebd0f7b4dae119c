package belsatec.uikit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Frame;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * A black dialog with a large title, as the 3D module's dialogs are: shown, it takes the keyboard,
 * also where windows cannot be made translucent, and its button row keeps Cancel.
 */
class RxDialogTest {

	@Test
	void blackDialogTakesTheKeyboardAndKeepsCancel() throws Exception {
		RxDialog[] dlg = new RxDialog[1];
		onEDT(() -> {
			dlg[0] = new RxDialog((Frame) null, "Black", false, true, true) {
				// The test presses no button, so the hooks do nothing.
				protected void onOK() {
				}

				protected int getHelpCode() {
					return 0;
				}
			};
			// Cancel exists only through this panel, so it must be added before packing.
			dlg[0].getContentPane().add(dlg[0].createOkCancelPanel());
			dlg[0].pack();
			dlg[0].setVisible(true);
		});
		try {
			// The state is polled because focus may settle only after the window shows.
			assertEquals(Boolean.TRUE, waitFor(() -> dlg[0].getFocusableWindowState()), "the dialog takes no keyboard input");
			assertNotNull(find(dlg[0].getContentPane(), JButton.class, b -> b == dlg[0].m_ButtonCancel), "the dialog has no Cancel button");
		} finally {
			// The dialog is disposed in finally, so a failed assertion does not leave it open.
			onEDT(dlg[0]::dispose);
		}
	}

}
