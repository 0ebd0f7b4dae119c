package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The dialog's standalone preview opens without a controller. */
public class JawTrackingDlgTest
{
	@Test
	public void previewShowsItsFrame() throws Exception
	{
		JawTrackingDlg.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> {});
		boolean shown = false;
		for (Frame f : Frame.getFrames()) {
			shown |= f.isShowing();
			f.dispose();
		}
		assertTrue(shown);
	}
}
