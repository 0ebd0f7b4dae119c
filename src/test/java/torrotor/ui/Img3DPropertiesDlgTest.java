package torrotor.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

class Img3DPropertiesDlgTest
{
	/** Opening and cancelling the dialog leaves the volume's unsaved changes to be saved. */
	@Test
	void keepsUnsavedChangesOfImage() throws Exception
	{
		CImage image = new CImage(new ImageInfo(), null);
		// The date change is the unsaved change that the cancel must leave dirty.
		image.getImageInfo().setImageDate(20240101);
		// The dialog is built and cancelled on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> new Img3DPropertiesDlg(null, null, null, image).onCancel());
		assertTrue(image.getImageInfo().isDirty());
	}
}
