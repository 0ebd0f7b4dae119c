package torrotor.surfacescan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;

import org.junit.jupiter.api.Test;

import com.sun.j3d.utils.universe.SimpleUniverse;

/**
 * The surface view's canvas in its region of interest mode.
 */
public class PMCanvas3DTest
{
	@Test
	public void quickshotClickDoesNotTrim()
	{
		PMCanvas3D canvas = new PMCanvas3D(SimpleUniverse.getPreferredConfiguration(), false);
		canvas.setSize(200, 200);
		canvas.setGUIMode(PMCanvas3D.GUIMode.ROI);
		canvas.setROIType(PMCanvas3D.ROIType.TRIM_PAINTBRUSH);
		// Counts calls of the trim action; any call fails the test.
		AtomicInteger trims = new AtomicInteger();
		canvas.setTrimAction(new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				trims.incrementAndGet();
			}
		});

		// a click on the quickshot icon in the upper right corner
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			canvas.processMouseEvent(new MouseEvent(canvas, id, 0, InputEvent.BUTTON1_DOWN_MASK, 190, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(0, trims.get(), "the quickshot click trims the surface");
	}
}
