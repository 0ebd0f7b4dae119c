package belsatec.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.j3d.Canvas3D;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.extension.Extension;

/**
 * Test support, loaded once in every test JVM (junit-platform.properties): at its end a test JVM
 * halts, and under the software GL each Java 3D frame raises an X error whose handler, entered while
 * the JVM halts, holds the X display that the halt waits for, so the JVM never ends. Before the halt
 * the event thread, which draws the off-screen 3D views, is held and the on-screen ones are stopped.
 */
public class RenderingHeldAtExit implements Extension {

	static {
		// The static block runs when the class is loaded, so the hook is registered once per JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(RenderingHeldAtExit::holdRendering));
	}

	private static void holdRendering() {
		// With no thread named "J3D-" running, Java 3D never started and there is nothing to hold.
		if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("J3D-")))
			return;
		CountDownLatch held = new CountDownLatch(1);
		// This task counts down and then waits on a latch nobody releases, so the event thread
		// draws nothing more.
		SwingUtilities.invokeLater(() -> {
			held.countDown();
			try {
				new CountDownLatch(1).await();
			} catch (InterruptedException e) {
				// the JVM halts
			}
		});
		try {
			// If the event thread is busy or stuck, the hook goes on after 20 seconds without
			// holding it.
			held.await(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// the JVM halts
		}
		// The on-screen canvases are found by walking every window's component tree.
		for (Window w : Window.getWindows())
			stopRenderers(w);
	}

	private static void stopRenderers(Container c) {
		for (Component child : c.getComponents())
			if (child instanceof Canvas3D)
				((Canvas3D) child).stopRenderer();
			else if (child instanceof Container)
				stopRenderers((Container) child);
	}
}
