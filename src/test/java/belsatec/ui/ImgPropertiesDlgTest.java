package belsatec.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

class ImgPropertiesDlgTest
{
	/** Opening and cancelling the dialog leaves the image's unsaved changes to be saved. */
	@Test
	void keepsUnsavedChangesOfImage() throws Exception
	{
		CImage image = new CImage(new ImageInfo(), null, new LinkedList<ImageAttrib>());
		// Setting the date makes an unsaved change before the dialog opens.
		image.getImageInfo().setImageDate(20240101);
		CDecodedImage decoded = new CDecodedImage(image);
		decoded.setImage(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY));
		// The dialog is built and cancelled on the event thread; invokeAndWait returns only after
		// cancel has run.
		SwingUtilities.invokeAndWait(() -> new ImgPropertiesDlg(null, null, null, null, decoded).onCancel());
		// Cancel must not clear the change made before the dialog.
		assertTrue(image.getImageInfo().isDirty());
	}
}
