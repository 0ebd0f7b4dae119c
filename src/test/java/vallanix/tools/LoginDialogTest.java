package vallanix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.client.RxClientFixture;
import ralradex.types.RxSettings;

/**
 * The login dialog without a password field: with AD logon set (global setting 21) it gives the
 * typed user name, and where a card swipe is required it refuses typed text after a deleted card
 * prefix.
 */
class LoginDialogTest
{
	@Test
	void userNameWithAdLogonAndNoPasswordField() throws Exception
	{
		// Setting 21 turns AD logon on; finally sets it back to 0 so other tests see it off.
		RxSettings.replaceGN(21, 1);
		try {
			String[] name = new String[1];
			// The dialog is built, filled and read on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				LoginDialog dialog = new LoginDialog(null, null, false, false, "Login", "Error", false, false);
				userNameField(dialog.getContentPane()).setText("tester");
				dialog.onOK();
				name[0] = dialog.getUsername();
				dialog.dispose();
			});
			assertEquals("tester", name[0]);
		} finally {
			RxSettings.replaceGN(21, 0);
		}
	}

	@Test
	void typedTextAfterADeletedCardPrefixIsRefused() throws Exception
	{
		LoginDialog[] dialog = new LoginDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new LoginDialog(null, null, false, false, "Login", "Error", false, true);
			JTextField field = userNameField(dialog[0].getContentPane());
			// Typing "%" and then deleting it leaves a card prefix that was begun and then
			// removed.
			field.setText("%");
			field.setText("");
		});
		// invokeLater, because the refusal is modal and would block invokeAndWait until it was
		// closed.
		SwingUtilities.invokeLater(() -> userNameField(dialog[0].getContentPane()).setText("t"));
		JOptionPane refusal = null;
		// Polls for up to 10 s for a dialog holding a message pane.
		for (long end = System.currentTimeMillis() + 10000; refusal == null && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && refusal == null) {
					refusal = RxClientFixture.find((JDialog) w, JOptionPane.class, p -> true);
					if (refusal != null)
						SwingUtilities.invokeAndWait(() -> w.dispose());
				}
			}
		}
		assertNotNull(refusal, "typed text is taken where a card swipe is required");
		SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
	}

	private static JTextField userNameField(Container c)
	{
		return RxClientFixture.find(c, JTextField.class, f -> true);
	}
}
