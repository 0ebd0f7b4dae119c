package belsatec.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static belsatec.client.RxClientFixture.find;
import static belsatec.client.RxClientFixture.loggedIn;
import static belsatec.client.RxClientFixture.onEDT;
import static belsatec.client.RxClientFixture.showing;
import static belsatec.client.RxClientFixture.openNewPatient;
import static belsatec.client.RxClientFixture.waitFor;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.res.img.ResImg;
import belsatec.ui.PseudoButtonPanel;

import renvitec.module.SmileDesignModule;

import sellemex.iclient.ISmileDesignServices;
import sellemex.types.CDecodedImage;

import solmetra.types.CPatient;

/**
 * The smile design module against the server stand-in: a colour photo of the patient imported
 * with the module's own import is stored on the server, and the module opened again on the
 * patient shows it.
 */
public class SmileDesignModuleTest {

	@Test
	public void opensOnThePatientsPhoto() throws Exception {
		RxApplication app = loggedIn();
		// The nano time gives each run a patient name of its own.
		CPatient patient = openNewPatient("Smile" + System.nanoTime());
		SmileDesignModule smile = (SmileDesignModule) app.getServiceProvider(ISmileDesignServices.class);
		onEDT(() -> app.selectModule(smile, false));
		assertSame(smile, app.getCurrentModule());

		// the photo: red left half, blue right half
		BufferedImage photo = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		// Two colour halves, so a mirrored or swapped image fails the checks at the end, which a
		// single colour would pass.
		for (int y = 0; y < photo.getHeight(); y++)
			for (int x = 0; x < photo.getWidth(); x++)
				photo.setRGB(x, y, (x < photo.getWidth() / 2 ? Color.RED : Color.BLUE).getRGB());
		File file = new File(Files.createTempDirectory("photo").toFile(), "smile.png");
		ImageIO.write(photo, "png", file);

		// the import button, and the photo picked in its file dialog
		PseudoButtonPanel button = find(smile.getMainPanel(), PseudoButtonPanel.class,
				b -> ResImg.L_IMPORT.equals(b.m_TitleLabel.getText()));
		assertNotNull(button, "the module has no import");
		// The click is queued, not run, because the import holds the event thread in the file
		// dialog's modal loop.
		click(button);
		FileDialog dialog = showing(FileDialog.class);
		assertNotNull(dialog, "the import asks for no file");
		// the file is picked once the dialog waits for it, as the user sees it: hidden before its modal
		// loop has begun, the dialog leaves the event thread in that loop and the import never goes on
		assertTrue(waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getName().startsWith("AWT-EventQueue")
				&& Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().equals("java.awt.WaitDispatchSupport")))), "the dialog does not wait");
		dialog.setDirectory(file.getParent() + File.separator);
		dialog.setFile(file.getName());
		// Hiding the dialog ends its modal show as the user's OK would, and the import then reads
		// the directory and file set above.
		dialog.setVisible(false);
		CDecodedImage imported = waitFor(() -> viewed(smile));
		assertNotNull(imported, "the imported photo is not shown");
		// Kept so the check after reopening accepts only this photo, not whatever image the module
		// shows first.
		int imageID = imported.getImageID();

		// the patient opened again: the module lists the photo read back from the server, and
		// the user's click on it shows it
		onEDT(() -> app.closePatient());
		onEDT(() -> app.setActivePatient(patient));
		onEDT(() -> app.selectModule(smile, false));
		// A showing button with a date label is taken as a listed photo; the import button is
		// matched by its title instead.
		PseudoButtonPanel listed = waitFor(() -> find(smile.getMainPanel(), PseudoButtonPanel.class,
				b -> b.m_DateLabel != null && b.isShowing()));
		assertNotNull(listed, "the photo is not listed again");
		click(listed);
		CDecodedImage shown = waitFor(() -> {
			CDecodedImage v = viewed(smile);
			return (v != null && v.getImageID() == imageID) ? v : null;
		});
		assertNotNull(shown, "the photo is not shown again");
		BufferedImage image = shown.getImage();
		// The alpha bits are forced on because Color.getRGB always carries full alpha; x 10 and
		// width minus 10 keep each sample well away from the seam.
		assertEquals(Color.RED.getRGB(), image.getRGB(10, image.getHeight() / 2) | 0xff000000);
		assertEquals(Color.BLUE.getRGB(), image.getRGB(image.getWidth() - 10, image.getHeight() / 2) | 0xff000000);
	}

	/** A click on the button's left edge, later on the event thread (the import waits in a dialog). */
	private static void click(PseudoButtonPanel button) {
		// Dispatched at 5, 5 with button 1 and a click count of 1; no press or release comes
		// before it.
		SwingUtilities.invokeLater(() -> button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
	}

	/** The image the module shows, or null. */
	private static CDecodedImage viewed(SmileDesignModule smile) {
		// A one element array, since the lambda cannot assign a local variable.
		CDecodedImage[] viewed = new CDecodedImage[1];
		try {
			onEDT(() -> {
				LinkedList<CDecodedImage> images = smile.getViewedImages();
				viewed[0] = (images != null && !images.isEmpty()) ? images.getFirst() : null;
			});
		} catch (Exception e) {
			// nothing shown yet
		}
		// Null also when the event thread call failed, so waitFor keeps polling.
		return viewed[0];
	}
}
