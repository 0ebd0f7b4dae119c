package belsatec.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import belsatec.client.RxClientFixture;
import belsatec.res.img.ResImg;

import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageInfo;

class CloneBrushListenerTest {

	/** Redo (button or Ctrl+Y) with nothing undone leaves the strokes on the image. */
	@Test
	void redoWithNothingUndoneKeepsTheStroke() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			img.setRGB(20, 20, 0xffffff);
			CDecodedImage d = new CDecodedImage(new ImageInfo(), null);
			d.setImage(img, false);
			JPanel panel = new JPanel();
			JFrame frame = new JFrame();
			frame.add(panel);
			frame.setSize(200, 200);
			frame.setVisible(true);
			try {
				CloneBrushListener brush = new CloneBrushListener(panel, new ImageView(d), Cursor.getDefaultCursor(), null);
				// the source at (20,20) picked with the right button, then one stroke at (60,60)
				brush.mousePressed(mouse(panel, 20, 20, MouseEvent.BUTTON3));
				brush.mouseReleased(mouse(panel, 20, 20, MouseEvent.BUTTON3));
				brush.mousePressed(mouse(panel, 60, 60, MouseEvent.BUTTON1));
				brush.mouseReleased(mouse(panel, 60, 60, MouseEvent.BUTTON1));
				assertEquals(0xffffffff, d.getImage().getRGB(60, 60));
				redoButton().doClick();
				assertEquals(0xffffffff, d.getImage().getRGB(60, 60));
			} finally {
				for (Window w : Window.getWindows())
					w.dispose();
			}
		});
	}

	/** The redo button of the brush's options dialog. */
	private static JButton redoButton() {
		for (Window w : Window.getWindows()) {
			JButton b = RxClientFixture.find(w, JButton.class, c -> ResImg.L_EDIT_REDO.equals(c.getText()));
			if (b != null && w.isShowing())
				return b;
		}
		return null;
	}

	private static MouseEvent mouse(JPanel panel, int x, int y, int button) {
		return new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0L, button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, button);
	}
}
