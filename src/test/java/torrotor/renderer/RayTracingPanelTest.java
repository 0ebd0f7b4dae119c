package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Ray casts a volume through the panel as PanoramaRenderer drives it (no module, no Java 3D).
 */
public class RayTracingPanelTest
{
    @Test
    public void brightVoxelLightsThePixelItProjectsTo()
    {
        // The voxel is at column 10, row 7 of slice 4 in a 16 voxel cube.
        int n = 16, bx = 10, by = 7, slice = 4;
        short[][] data = new short[n][n * n];
        // The only non-zero voxel; 4000 is above the threshold of 1200, the background 0 below it.
        data[slice][by * n + bx] = 4000;

        RayTracingPanel panel = new RayTracingPanel(null, null, null, false, null);
        panel.setShowJava3D(false);
        panel.m_FastRendering = false;
        panel.m_RendQual = 4;
        panel.setRendMode(0);
        panel.setThreshold(1200);
        panel.setSize(n, n);
        panel.init(data, n, n, n, n, n, n,
                new Point2D[] { new Point2D.Double(0, 10), new Point2D.Double(1, 10) },
                new Color[] { Color.BLACK, Color.WHITE });
        BufferedImage image = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        panel.paintRenderedImage(g);
        g.dispose();
        // Frees the panel's render buffers once the image is painted.
        panel.clearBuffers();

        // front view: image column = voxel x, image row = stored slice
        int lit = image.getRGB(bx, slice) & 0xFF;
        assertTrue(lit > 100, "pixel of the voxel is " + lit);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if (Math.abs(x - bx) > 1 || Math.abs(y - slice) > 1)
                    assertEquals(0, image.getRGB(x, y) & 0xFF, "pixel " + x + "," + y);
    }

    @Test
    public void releasingAnArrowKeyEndsThePreview()
    {
        RayTracingPanel panel = new RayTracingPanel(null, null, null, false, null);
        KeyEvent left = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        // The listeners are called directly, with no window or event queue.
        for (KeyListener l : panel.getKeyListeners())
            l.keyPressed(left);
        assertTrue(panel.m_FastRendering, "the arrow key does not rotate");
        KeyEvent released = new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : panel.getKeyListeners())
            l.keyReleased(released);
        assertFalse(panel.m_FastRendering, "the view stays at preview resolution");
    }

    @Test
    public void rulersKeepTheirScaleAtPreviewQuality()
    {
        // Quality 4 and 0 must give the very same pixels, rulers included.
        int[] full = paintRulers(4), preview = paintRulers(0);
        assertArrayEquals(full, preview, "the rulers change with the preview divisor");
    }

    /** Pixels of a 64 pixel view of an empty 16 mm volume with its rulers, at the given quality. */
    private static int[] paintRulers(int quality)
    {
        int n = 16, w = 64;
        RayTracingPanel panel = new RayTracingPanel(null, null, null, false, null);
        panel.setShowJava3D(false);
        panel.m_FastRendering = false;
        panel.m_RendQual = quality;
        panel.setRendMode(0);
        panel.setSize(w, w);
        panel.init(new short[n][n * n], n, n, n, n, n, n,
                new Point2D[] { new Point2D.Double(0, 10), new Point2D.Double(1, 10) },
                new Color[] { Color.BLACK, Color.WHITE });
        // Makes this paint recompute the rulers rather than reuse earlier ones.
        panel.m_NeedToUpdateRulers = true;
        BufferedImage image = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // paintComponent rather than paintRenderedImage, so the rulers are drawn too.
        panel.paintComponent(g);
        g.dispose();
        panel.clearBuffers();
        return image.getRGB(0, 0, w, w, null, 0, w);
    }
}
