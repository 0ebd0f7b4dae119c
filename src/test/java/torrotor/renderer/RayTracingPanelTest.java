package torrotor.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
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
        int n = 16, bx = 10, by = 7, slice = 4;
        short[][] data = new short[n][n * n];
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
        panel.clearBuffers();

        // front view: image column = voxel x, image row = stored slice
        int lit = image.getRGB(bx, slice) & 0xFF;
        assertTrue(lit > 100, "pixel of the voxel is " + lit);
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                if (Math.abs(x - bx) > 1 || Math.abs(y - slice) > 1)
                    assertEquals(0, image.getRGB(x, y) & 0xFF, "pixel " + x + "," + y);
    }
}
