/*
 * Sets up Java 3D on one screen and stores the canvases in static fields shared by every user of
 * the class. These are a main on-screen canvas that can capture frames, several further on-screen
 * canvases, an off-screen canvas, and a SimpleUniverse on the main canvas. init must run, and
 * return true, before those fields are used, since they start as null. Any failure is printed,
 * reported in an error dialog and turned into false.
 */
package belsatec.uikit;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.GraphicsContext3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Raster;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JOptionPane;
import javax.vecmath.Point3f;

public class RenderInit {
    public static SimpleUniverse u = null;

    static public Canvas3D offScreenCanvas3D = null;
    static public Canvas3D canvas = null;

    public static Canvas3D canvas_stl=null;
    public static SimpleUniverse u_stl = null;

    public static Canvas3D canvas_imp2D = null;
    public static Canvas3D canvas_imp3D = null;
    public static Canvas3D canvas_abutmentDlg = null;
    public static Canvas3D canvas_ceph = null;


    public RenderInit() {
    }

    /**
     * Canvas that grabs one frame after a buffer swap whenever captureFrame is set.
     */
    class CapturingCanvas3D extends Canvas3D {
        public CapturingCanvas3D(GraphicsConfiguration graphicsConfiguration,
                                 boolean offScreen) {
            super(graphicsConfiguration, offScreen);
        }

        public boolean captureFrame;
        private int postSwapCount_=0;
        public BufferedImage capture;
        /**
         * Java 3D calls postSwap after each swap. The flag is cleared after reading, so each
         * request yields one 512x512 RGB image in capture.
         */
        public void postSwap() {
            if (captureFrame) {

                System.out.println("Writing JPEG");
                GraphicsContext3D ctx = getGraphicsContext3D();

                Raster raster =
                    new Raster(new Point3f(-1.0f, -1.0f, -1.0f), Raster.RASTER_COLOR,
                               0, 0, /* size */ 512, 512,
                               new ImageComponent2D(ImageComponent.FORMAT_RGB,
                                                    new BufferedImage(512, 512,
                        BufferedImage.TYPE_INT_RGB)), null /* position */);

                ctx.readRaster(raster);
                capture = raster.getImage().getImage();

                captureFrame = false;
                postSwapCount_++;
            }
        }
    }

    public boolean init(int screenNum) {
        try {

            // Throws into the catch below when the Java 3D classes cannot be loaded.
            Class c = Class.forName("javax.media.j3d.Canvas3D");
            // Each on-screen canvas gets its own best configuration among those of the device
            // chosen by screenNum.
            GraphicsConfiguration config = new GraphicsConfigTemplate3D().getBestConfiguration(UITools.getCurrentGraphicsDevice(screenNum).getConfigurations());

            // Only the main canvas is a CapturingCanvas3D, so frame capture works on that canvas
            // alone.
            canvas = new CapturingCanvas3D(config, false);

            GraphicsConfiguration config_stl = new GraphicsConfigTemplate3D().getBestConfiguration(UITools.getCurrentGraphicsDevice(screenNum).getConfigurations());
            canvas_stl = new Canvas3D(config_stl);

            GraphicsConfiguration config_imp2D = new GraphicsConfigTemplate3D().getBestConfiguration(UITools.getCurrentGraphicsDevice(screenNum).getConfigurations());
            canvas_imp2D = new Canvas3D(config_imp2D);

            GraphicsConfiguration config_imp3D = new GraphicsConfigTemplate3D().getBestConfiguration(UITools.getCurrentGraphicsDevice(screenNum).getConfigurations());
            canvas_imp3D = new Canvas3D(config_imp3D);

            GraphicsConfiguration config_abutmentDlg = new GraphicsConfigTemplate3D().getBestConfiguration(UITools.getCurrentGraphicsDevice(screenNum).getConfigurations());
            canvas_abutmentDlg = new Canvas3D(config_abutmentDlg);
            GraphicsConfiguration config_ceph = new GraphicsConfigTemplate3D().getBestConfiguration(UITools.getCurrentGraphicsDevice(screenNum).getConfigurations());
            canvas_ceph = new Canvas3D(config_ceph);

            // The off-screen canvas needs no double buffer and is configured from the default
            // screen device, not from screenNum.
            GraphicsConfigTemplate3D template3D = new GraphicsConfigTemplate3D();
            template3D.setDoubleBuffer(GraphicsConfigTemplate3D.UNNECESSARY);
            GraphicsConfiguration config2 = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template3D);
            offScreenCanvas3D = new Canvas3D(config2, true);

            // The shared universe renders into the main canvas.
            u = new SimpleUniverse(canvas);
            VirtualUniverse m_vu = new VirtualUniverse();
            Map m = VirtualUniverse.getProperties();
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace(System.out);
            JOptionPane.showMessageDialog(null,
                                          "Error Initializing 3D Rendering - 3D Rendering Disabled\n" + ex.getMessage(),
                                          "Imaging Suite", JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    /**
     * Prints the title, one key : value line per map entry, then a blank line.
     */
    private static void print(Map m, String title) {
        System.out.println(title);
        for (Map.Entry e : (Set<Map.Entry>) m.entrySet()) {
            System.out.println("" + e.getKey() + " : " + e.getValue());
        }
        System.out.println();
    }
}
