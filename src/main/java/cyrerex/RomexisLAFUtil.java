/*
 * Static helpers for the dark "docked" styling of Swing components, plus screen measurement, a
 * multithreaded box blur and small spacer widgets. The docked path starts at
 * setDockedLookAndFeel(JPanel), which walks a panel's children and recurses into nested panels. It
 * hands each component to the JComponent overload or to createRoundShadedBorder for colours, fonts
 * and rounded borders. blurImage works in place on an int-backed image: it gives each processor
 * one band of rows and joins all threads before repacking the pixels. The other methods stand
 * alone; the only shared state is the m_ScreenSize field that getScreenSize reads.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import belsatec.uikit.RoundedBorder;

public class RomexisLAFUtil
{

	private static Dimension m_ScreenSize;

	/**
	 * Returns the size of the first screen device whose bounds overlap the parent window by more
	 * than 16 pixels in both width and height, or 1280x1024 if none does. With no parent, or a
	 * zero-width one, it returns the default screen device's size. A non-null m_ScreenSize is
	 * returned before any of this.
	 */
	public static Dimension getScreenSize(Window parent)
	{
		if (m_ScreenSize != null)
			return m_ScreenSize;

		int iScreenWidth = 1280;
		int iScreenHeight = 1024;
		if ((parent != null) && (parent.getWidth()!= 0))
		{
			Point pntLoc = parent.getLocation();
			// getLocationOnScreen is used only for a visible window; otherwise the plain
			// getLocation value is kept.
			if (parent.isVisible())
			{
				boolean wasTransparent = parent.isVisible();
				if (!wasTransparent)
					parent.setVisible(true);
				pntLoc = parent.getLocationOnScreen();
				if (!wasTransparent)
					parent.setVisible(false);
			}
			Dimension dim = new Dimension(parent.getWidth(), parent.getHeight());
			Rectangle rc = new Rectangle(pntLoc, dim);
			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension scDim = kit.getScreenSize();
			GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice[] devices = env.getScreenDevices();
			boolean flagCommonRectFound = false;
			Rectangle deviceScreenRect = null;
			for (int i = 0; i < devices.length; i++)
			{
				Rectangle screenRect = devices[i].getDefaultConfiguration().getBounds();
				Rectangle commonRect = screenRect.intersection(rc);
				// Example: a window with only 10 pixels on the first monitor skips it, since the
				// overlap must exceed 16 in both directions. The flag is never reset, so the loop
				// stops at the first match.
				flagCommonRectFound |= commonRect.getWidth() > 16 && commonRect.getHeight() > 16;
				if (flagCommonRectFound)
				{
					iScreenWidth = screenRect.width;
					iScreenHeight = screenRect.height;
					break;
				}
			}
			return new Dimension(iScreenWidth, iScreenHeight);
		}

		Rectangle screenRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration().getBounds();

		return new Dimension(screenRect.width, screenRect.height);
	}

	/**
	 * Blurs the red, green and blue channels with a separable box blur repeated iterations times,
	 * then repacks the pixels with alpha 255 into the image's own buffer and returns the same
	 * image. The raster must be backed by DataBufferInt, otherwise the cast throws
	 * ClassCastException. When iBrightnessPercent is positive, each channel is divided by it.
	 */
	public static BufferedImage blurImage(BufferedImage image, final int radius, final int iterations, int iBrightnessPercent)
	{

		long start = System.nanoTime();
		final int w = image.getWidth();
		final int h = image.getHeight();
		final int[] orgPixels = ((java.awt.image.DataBufferInt) image.getRaster().getDataBuffer()).getData();
		// Each channel is unpacked into its own int plane so the threads can average values
		// without masking; the source alpha is dropped.
		final int[][] mainPixels = new int[3][orgPixels.length];
		for (int p = 0; p < mainPixels[0].length; ++p)
		{
			mainPixels[0][p] = (orgPixels[p] & 0x00ff0000) >> 16;
			mainPixels[1][p] = (orgPixels[p] & 0x0000ff00) >> 8;
			mainPixels[2][p] = (orgPixels[p] & 0x000000ff) >> 0;
		}
		int threads = Runtime.getRuntime().availableProcessors();
		Thread[] blurThread = new Thread[threads];

		for (int t = 0; t < blurThread.length; ++t)
		{

			final int temp = t;
			// each band overlaps its neighbours by up to iterations * radius rows, within the image
			final int ys = (temp == 0 ? 0 : Math.max(0, h / blurThread.length * temp - iterations * radius));
			final int ye = (temp == blurThread.length - 1 ? h : Math.min(h, h / blurThread.length * (temp + 1) + iterations * radius));
			final int ss = ys * w;
			final int sl = ye * w - ss;
			final int fys = ys;
			final int fye = ye;
			// tys..tye are the rows this band owns; fys..fye add the overlap. Example with h=100,
			// 4 threads, radius 5 and iterations 2: thread 1 owns rows 25 to 50 but blurs rows 15
			// to 60, so blur spreading in from up to 10 rows away is still included.
			final int tys = (temp == 0 ? 0 : h / blurThread.length * temp);
			final int tye = (temp == blurThread.length - 1 ? h : h / blurThread.length * (temp + 1));
			final int ts = tys * w;
			final int tl = tye * w - ts;
			final int syhh = fye - fys;

			blurThread[t] = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						for (int i = 0; i < 3; ++i)
						{

							int radiusLoc = radius;
							int[] orgPixels = new int[sl];
							int[] newPixels = new int[sl];
							int radiusPlusOne = radiusLoc + 1;
							// basisB is the full window width 2r+1, and near the edges bas is
							// lowered so the sum is divided by fewer pixels. Example with r=2 at
							// x=0: rowSum starts as pixels 0 and 1, the loop adds pixel 2, and bas
							// is 3.
							int basisB = radiusLoc * 2 + 1;
							int wwl = w - radiusLoc;
							int h_r = syhh - radiusLoc;
							System.arraycopy(mainPixels[i], ss, newPixels, 0, newPixels.length);
							for (int sq_i = 0; sq_i < iterations; sq_i++)
							{

								// Horizontal pass: a running sum slides along each row, dropping
								// the pixel that leaves the window and adding the one that enters,
								// so each output costs the same whatever the radius; the results
								// go into orgPixels.
								for (int y = 0; y < syhh; ++y)
								{
									int newy = w * y;
									int noy = newy - radiusLoc - 1;
									int uoy = newy + radiusLoc;
									int rowSum = 0;

									for (int x = 0; x < radiusLoc; x++)
									{
										rowSum = rowSum + newPixels[newy + x];
									}
									for (int x = 0; x < w; ++x)
									{
										int bas = basisB;
										if (x > radiusLoc)
										{
											rowSum = rowSum - newPixels[noy + x];
										}
										else
										{
											bas = radiusPlusOne + x;
										}

										if (x < wwl)
										{
											rowSum = rowSum + newPixels[uoy + x];
										}
										else
										{
											bas = basisB - (x - wwl);
										}

										orgPixels[newy + x] = (short) (rowSum / bas);
									}
								}
								// The vertical pass reads the horizontal result and writes back
								// into newPixels, so the next iteration starts from the blurred
								// values.
								for (int x = 0; x < w; ++x)
								{
									int rowSum = 0;

									for (int y = 0; y < radiusLoc; y++)
									{
										rowSum = rowSum + orgPixels[y * w + x];
									}
									for (int y = 0; y < syhh; ++y)
									{
										int bas = basisB;
										if (y > radiusLoc)
										{
											rowSum = rowSum - orgPixels[(y - radiusLoc - 1) * w + x];
										}
										else
										{
											bas = radiusPlusOne + y;
										}

										if (y < h_r)
										{
											rowSum = rowSum + orgPixels[(y + radiusLoc) * w + x];
										}
										else
										{
											bas = basisB - (y - h_r);
										}

										newPixels[y * w + x] = (short) (rowSum / bas);
									}
								}
							}
							// Skips the overlap rows at the top of the band and copies only the
							// rows the band owns.
							System.arraycopy(newPixels, (tys - fys) * w, mainPixels[i], ts, tl);
						}
						return;
					}
					catch (Throwable th)
					{
						return;
					}
				}
			});
			blurThread[t].start();
		}
		// Every band writes its owned rows into the shared channel planes, so all threads must
		// finish before repacking.
		for (int t = 0; t < blurThread.length; ++t)
		{
			try
			{
				blurThread[t].join();
			}
			catch (Throwable ex)
			{
			}
		}

		if (iBrightnessPercent > 0)
		{
			for (int p = 0; p < mainPixels[0].length; ++p)
			{
				// Example with iBrightnessPercent=2: a channel value of 200 becomes 100. Green
				// then gets 10 added and blue 20 before packing, which tints the darkened image
				// toward blue.
				int r = mainPixels[0][p] / iBrightnessPercent;
				int g = mainPixels[1][p] / iBrightnessPercent;
				int b = mainPixels[2][p] / iBrightnessPercent;
				int a = 255;

				orgPixels[p] = a << 24 | r << 16 | g + 10 << 8 | b + 20;
			}
		}
		else
		{
			for (int p = 0; p < mainPixels[0].length; ++p)
			{
				int r = mainPixels[0][p];
				int g = mainPixels[1][p];
				int b = mainPixels[2][p];
				int a = 255;

				orgPixels[p] = a << 24 | r << 16 | g << 8 | b;
			}
		}
		return image;
	}

	public static void createRoundShadedBorder(JComponent textField)
	{
		createRoundShadedBorder(textField, false);
	}

	/**
	 * Applies the docked styling, then wraps the component in a 1-pixel empty margin around a
	 * rounded light-gray and dark-gray outline, with 4 pixels of horizontal padding inside. The
	 * corner radius is 8, or 16 on Mac or when large is true.
	 */
	public static void createRoundShadedBorder(JComponent textField, boolean large)
	{
		setDockedLookAndFeel(textField);
		Border bHorizontalShift = BorderFactory.createEmptyBorder(0, 4, 0, 4);// top, left, bottom, right

		int r = 8;
		if (RomexisLookAndFeel.m_IsMac || large)
			r = 16;

		Border bShadowWithHShift = BorderFactory
				.createCompoundBorder(RoundedBorder.createRoundedBorder(r, 1.0f, Color.LIGHT_GRAY, Color.DARK_GRAY),
					bHorizontalShift);
		textField.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1), bShadowWithHShift));

		// The white caret stays visible against the dark docked background.
		if (textField instanceof JTextField)
			((JTextField) textField).setCaretColor(Color.WHITE);

		// Marks the component with the CYREREX_PLAIN_BUTTON client property.
		textField.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
	}

	/**
	 * Styles the panel's direct children and recurses into nested JPanels. Text fields get a dark
	 * background, a white caret and a rounded border, and combo boxes get bold black text on
	 * beige. Every other JComponent gets the docked colours and is made non-opaque; radio buttons
	 * also get white bold text one point below the default font size and a 4-pixel left inset.
	 */
	public static void setDockedLookAndFeel(JPanel panel)
	{
		int numComp = panel.getComponentCount();

		for (int i = 0; i < numComp; ++i)
		{
			Component comp = panel.getComponent(i);
			if (comp instanceof JTextField)
			{
				((JTextField) comp).setBackground(Color.DARK_GRAY);
				((JTextField) comp).setCaretColor(Color.WHITE);
				RomexisLAFUtil.createRoundShadedBorder((JTextField) comp);
			}
			// The else hangs on this combo check, so text fields also pass through the JComponent
			// styling below and end up non-opaque.
			if (comp instanceof JComboBox)
			{
				((JComboBox) comp).setForeground(Color.BLACK);
				((JComboBox) comp).setFont(comp.getFont().deriveFont(Font.BOLD));
				((JComboBox) comp).setBackground(new Color(213, 208, 198));
			}
			else
			{
				if (comp instanceof JComponent)
				{
					// The cast selects the JComponent overload, which styles the child itself; the
					// JPanel overload below descends into its children.
					RomexisLAFUtil.setDockedLookAndFeel((JComponent) comp);
					((JComponent) comp).setOpaque(false);
				}
				if (comp instanceof JPanel)
				{
					RomexisLAFUtil.setDockedLookAndFeel((JPanel) comp);
				}
				if (comp instanceof JComboBox)
				{
					System.out.println("-------------CALLED");
					RomexisLAFUtil.createRoundShadedBorder((JComboBox) comp);
				}
				if (comp instanceof JRadioButton)
				{
					((JRadioButton) comp).setForeground(Color.WHITE);
					((JRadioButton) comp).setOpaque(false);
					int size = RomexisLookAndFeel.getFont().getSize();
					((JRadioButton) comp).setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, size - 1));
					((JRadioButton) comp).setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
				}
			}
		}

	}

	/**
	 * Sets a dark-gray background when the component is enabled or gray when disabled, plus white
	 * bold text, and turns opacity off.
	 */
	public static void setDockedLookAndFeel(JComponent component)
	{
		if (component.isEnabled())
			component.setBackground(Color.DARK_GRAY);
		else
			component.setBackground(Color.GRAY);

		component.setForeground(Color.WHITE);
		component.setOpaque(false);
		component.setFont(component.getFont().deriveFont(Font.BOLD));
	}

	static boolean isToolBarButton(JComponent component)
	{
		return component.getParent() instanceof JToolBar;
	}

	/**
	 * Builds a one-cell panel holding a label with two 1-pixel top matte lines, a pale blue-gray
	 * over a near-white one, on the dialog bottom colour. The argument sets the label's height,
	 * not its width: the width is fixed at 10, and the GridLayout stretches the label across the
	 * panel.
	 */
	public static Container createSeparatorBar(int width)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout());
		JLabel label = new JLabel(" ");
		Dimension dim = new Dimension(10, width);
		label.setSize(dim);
		label.setMinimumSize(dim);
		label.setMaximumSize(dim);
		label.setPreferredSize(dim);
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(224, 224,
				244)), BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(254, 254, 254))));
		label.setBackground(LAFConstants.DIALOG_BOT);
		panel.setBackground(LAFConstants.DIALOG_BOT);
		panel.add(label);
		return panel;

	}

	/**
	 * Returns a blank label fixed at width by height through all four size settings, so layout
	 * managers that honour minimum, maximum or preferred size keep it at that size.
	 */
	public static JLabel createFiller(int width, int height, Color c)
	{
		JLabel label = new JLabel(" ");
		label.setBackground(c);
		Dimension dim = new Dimension(width, height);
		label.setSize(dim);
		label.setMinimumSize(dim);
		label.setMaximumSize(dim);
		label.setPreferredSize(dim);
		return label;
	}
}
