package torrotor.viewer;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.util.Map;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.sun.j3d.utils.geometry.ColorCube;
import com.sun.j3d.utils.universe.SimpleUniverse;

/**
 * The viewer's OpenGL check (-ogltest): prints what Java 3D reports about the renderer and the
 * canvas, and shows a turned colour cube in a window, so one can see that 3D rendering works.
 */
public class OpenGLTest {

	/**
	 * Prints the renderer properties and opens the test window.
	 */
	public void StartOGLTest() {
		System.out.println("OpenGLTest: Java 3D properties:");
		// These properties are printed on the calling thread, before any canvas exists.
		for (Object e : VirtualUniverse.getProperties().entrySet()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
			System.out.println("  " + entry.getKey() + " = " + entry.getValue());
		}
		// The canvas and the window are built on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
				Canvas3D canvas = new Canvas3D(config);
				System.out.println("OpenGLTest: canvas properties:");
				for (Object e : canvas.queryProperties().entrySet()) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
					System.out.println("  " + entry.getKey() + " = " + entry.getValue());
				}
				SimpleUniverse universe = new SimpleUniverse(canvas);
				// The nominal view moves the viewer back so that objects near the origin are in
				// sight.
				universe.getViewingPlatform().setNominalViewingTransform();
				BranchGroup scene = new BranchGroup();
				Transform3D turn = new Transform3D();
				turn.rotY(Math.PI / 6);
				Transform3D tilt = new Transform3D();
				tilt.rotX(Math.PI / 8);
				// turn becomes turn times tilt, so points are tilted 22.5 degrees about X first
				// and then turned 30 degrees about Y.
				turn.mul(tilt);
				TransformGroup tg = new TransformGroup(turn);
				// A scale of 0.4 gives a cube from -0.4 to 0.4 on each axis.
				tg.addChild(new ColorCube(0.4));
				scene.addChild(tg);
				universe.addBranchGraph(scene);

				JFrame frame = new JFrame("OpenGL test");
				// Closing the test window ends the whole JVM.
				frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				frame.getContentPane().add(canvas, BorderLayout.CENTER);
				frame.setSize(400, 400);
				frame.setVisible(true);
			}
		});
	}
}
