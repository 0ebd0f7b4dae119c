package cyrerex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import belsatec.uikit.UITools;

/**
 * The look and feel installs through UITools and its delegates take over the components.
 */
class LookAndFeelTest {

	@Test
	void installsThroughUIToolsAndDelegatesComponents() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			UITools.setRomexisLookAndFeel();
			assertInstanceOf(RomexisLookAndFeel.class, UIManager.getLookAndFeel());
			assertInstanceOf(RomexisButtonUI.class, new JButton("OK").getUI());
			assertInstanceOf(RomexisTreeUI.class, new JTree().getUI());
			assertInstanceOf(RomexisScrollPaneUI.class, new JScrollPane().getUI());
			assertInstanceOf(RomexisPopupMenuUI.class, new JPopupMenu().getUI());
		});
	}

	/** A dialog background only a few rows high is blurred in every band, not left as it was. */
	@Test
	void blurImageBlursAShortImage() {
		BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 40; x += 2) {
				image.setRGB(x, y, 0xffffff);
			}
		}
		RomexisLAFUtil.blurImage(image, 5, 5, 0);
		for (int y = 0; y < 20; y++) {
			int blue = image.getRGB(20, y) & 0xff;
			assertTrue(blue > 50 && blue < 200, "row " + y + ": " + blue);
		}
	}

	/** A spinner stopped before its first tick ticks once more and then stops. */
	@Test
	void busyIndicatorStoppedBeforeItsFirstTickStops() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			int[] ticks = new int[1];
			BusyIndicator busy = new BusyIndicator();
			busy.addPropertyChangeListener("tick", e -> ticks[0]++);
			busy.start();
			busy.stop();
			for (int i = 0; i < 20; i++)
				busy.actionPerformed(null);
			assertEquals(1, ticks[0]);
		});
	}

	/** A spinner started again after its run has ended repaints once per tick. */
	@Test
	void busyIndicatorStartedAgainRepaintsOncePerTick() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			int[] paints = new int[1];
			BusyIndicator busy = new BusyIndicator() {
				@Override
				public void paintImmediately(int x, int y, int w, int h) {
					paints[0]++;
				}
			};
			busy.start();
			busy.stop();
			busy.actionPerformed(null);
			busy.start();
			paints[0] = 0;
			busy.actionPerformed(null);
			assertEquals(1, paints[0]);
		});
	}

	/** A spinner started again while it fades out keeps running. */
	@Test
	void busyIndicatorStartedAgainWhileFadingOutKeepsRunning() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			int[] ticks = new int[1];
			BusyIndicator busy = new BusyIndicator();
			busy.addPropertyChangeListener("tick", e -> ticks[0]++);
			busy.start();
			for (int i = 0; i < 5; i++)
				busy.actionPerformed(null);
			busy.stop();
			busy.start();
			for (int i = 0; i < 30; i++)
				busy.actionPerformed(null);
			assertEquals(35, ticks[0]);
		});
	}

	/** A button of any width, here 100 pixels, gets the border image as its frame. */
	@Test
	void buttonOfAnyWidthGetsItsBorder() throws Exception {
		Image border = RomexisButtonUI.m_BorderE;
		BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D rg = red.createGraphics();
		rg.setColor(Color.RED);
		rg.fillRect(0, 0, 16, 16);
		rg.dispose();
		RomexisButtonUI.m_BorderE = red;
		try {
			SwingUtilities.invokeAndWait(() -> {
				JButton button = new JButton("OK");
				RomexisButtonUI ui = new RomexisButtonUI();
				button.setUI(ui);
				button.setSize(100, 26);
				BufferedImage image = new BufferedImage(100, 26, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				ui.paint(g, button);
				g.dispose();
				assertEquals(Color.RED.getRGB(), image.getRGB(50, 0));
			});
		} finally {
			RomexisButtonUI.m_BorderE = border;
		}
	}
}
