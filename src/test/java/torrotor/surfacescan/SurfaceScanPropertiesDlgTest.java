package torrotor.surfacescan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

class SurfaceScanPropertiesDlgTest
{
	/** Opening and cancelling the dialog leaves the image's unsaved changes to be saved. */
	@Test
	void keepsUnsavedChangesOfImage() throws Exception
	{
		ImageInfo info = new ImageInfo();
		info.setImageType(CImage.TYPE_SURFACE_SCAN);
		CImage image = new CImage(info, null);
		// The date change is the unsaved change that the cancel must leave dirty.
		image.getImageInfo().setImageDate(20240101);
		// The dialog is built and cancelled on the event dispatch thread.
		SwingUtilities.invokeAndWait(() -> new SurfaceScanPropertiesDlg(null, null, null, image).onCancel());
		assertTrue(image.getImageInfo().isDirty());
	}
}
