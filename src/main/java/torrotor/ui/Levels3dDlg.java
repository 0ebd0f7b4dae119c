/*
 * Builds and runs an undecorated levels dialog for volume data: it counts the image controller's
 * samples into a 4096-bin histogram, draws it, and lets the user set low, high and gamma, with
 * optional pseudo-color gradient controls. The constructor computes the histogram, cumulative
 * fractions and min/max bins, then lays out the panels. setInitValues must run before the first
 * setVisible, which calls updateValues once to turn the fields into a lookup table. Depending on
 * docolors, results go either to the image controller's 2D window/level table or to the static
 * AbstractUI renderer, and onCancel puts back the values saved by setInitValues.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.ui.EMFit;
import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

import vallanix.tools.LoginDialog;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;

/**
 * The histogram arrays, text fields, docolors, m_Scale, m_ResHisto3d and instance come from
 * LevelsDlg; docolors, m_Scale, m_ResHisto3d and instance must be static there, since the static
 * updateResultHistogram methods read them.
 */
public class Levels3dDlg extends LevelsDlg {

	AbstractUI m_CubeUI;

	ImageController m_ImageController;

	/**
	 * Static, so the dialog most recently built with a non-null cube UI sets the renderer that
	 * every instance and the static histogram update talk to.
	 */
	static AbstractUI m_AbstactUI;
	protected JToggleButton m_Source;

	/**
	 * Makes setVisible call updateValues only on the first show, so reopening the dialog does not
	 * recompute the table.
	 */
	boolean first = true;

	public Levels3dDlg(Frame parent, ImageController icontrol, AbstractUI cocu,
			boolean dosetcolors, JToggleButton source) {
		super(parent, ResImg3D.L_ADJUST_LEVELS, null);
		m_ImageController = icontrol;
		m_Source = source;
		setUndecorated(true);

		docolors = dosetcolors;
		// With no image the dialog gets no content and m_CubeUI stays null; setVisible then never
		// shows it.
		if (!m_ImageController.imageAvailable())
			return;
		m_CubeUI = cocu;
		if (cocu instanceof AbstractUI) {
			m_AbstactUI = cocu;
		}
		JPanel sp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		sp.setPreferredSize(new Dimension(m_Width + 2, m_Height));
		sp.setBackground(Color.WHITE);
		sp.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		short[][] data = m_ImageController.getData();
		int wdata = data.length;
		int wdata2 = 0;

		int n = 0;
		for (int j = 0; j < 4096; j++)
			m_Histo[j] = 0.0;

		int imgID = m_ImageController.getCImage().getImageID();

		// Any sample below 0 is counted in bin 0 and any above the last index in the top bin, so
		// out-of-range values cannot index past m_Histo.
		for (int j = wdata; --j > 0;) {
			if (data[j] != null) {
				wdata2 += data[j].length;
				for (int i = data[j].length; --i > 0;) {
					n = data[j][i];
					if (n < 0)
						n = 0;
					if (n > m_Histo.length - 1) // cap overflow
						n = m_Histo.length - 1;
					m_Histo[n]++;
				}
			}
		}

		// just used for last dataset. Else keep old data
		if (imgID != 0)
			m_LastImageID = imgID;

		// m_LogHisto holds the square root of each count, which flattens tall peaks for display;
		// bin 0 is left out of it.
		m_PlotLUTable[0] = 0;
		for (int i = 1; i < 4096; i++) {
			m_PlotLUTable[i] = i;
			if (m_Histo[i] > 0)
				m_LogHisto[i] = Math.sqrt(m_Histo[i]);
			else
				m_LogHisto[i] = 0;
		}
		maxhisto = 1;
		minhisto = 1;
		maxhistoval = m_Histo[1];
		minhistoval = m_Histo[1];

		// nn is the sample total minus the background bin, so m_Cumulative[i] is the share of
		// non-background samples in bins 1..i. Example: 1000 samples with 200 in bin 0 gives nn =
		// 800; if bins 1..10 hold 80, m_Cumulative[10] = 0.1.
		double nn = wdata2 - m_Histo[0]; // subtract weight value
		// of background
		double cumulative = 0.0;
		double ns = 0.0;
		// Min and max are searched from bin 1 on, so the background bin never becomes the peak;
		// because of the else-if, a bin that lowers the minimum is not also tested as a new
		// maximum.
		for (int i = 1; i < 4096; i++) {
			double h = m_Histo[i];
			ns += h;
			cumulative += (h / nn);
			m_Cumulative[i] = cumulative;
			if (h < minhistoval) {
				minhistoval = h;
				minhisto = i;
			} else if (h > maxhistoval) {
				maxhistoval = h;
				maxhisto = i;
			}
		}

		double statp = ns / nn;
		maxlogval = Math.sqrt(maxhistoval);

		ArrayList<Integer> slist = new ArrayList<Integer>();
		for (int i = 1; i < 4096; i++)
			slist.add(new Integer(i));
		Collections.sort(slist, new Comparator() {
			public int compare(Object o1, Object o2) {
				Integer a = (Integer) o1;
				Integer b = (Integer) o2;
				return (int) (m_Histo[b.intValue()] - m_Histo[a.intValue()]);
			}
		});
		HistoPanel hp = new HistoPanel(m_LogHisto, true);
		sp.add(hp);
		JPanel psp = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		psp.add(sp);

		JPanel psp2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		final JLabel scalelabel = new JLabel("" + hp.getScale());

		// Each of the three scale buttons changes the histogram panel's scale and then shows the
		// new value in scalelabel.
		Action actionUp = new AbstractAction("\u2191") {
			public void actionPerformed(ActionEvent e) {
				hp.scaleUp();
				scalelabel.setText("" + hp.getScale());

			}
		};
		Action actionSct = new AbstractAction("1:1") {
			public void actionPerformed(ActionEvent e) {
				hp.setScale(1);
				scalelabel.setText("" + hp.getScale());

			}
		};
		Action actionDown = new AbstractAction("\u2193") {
			public void actionPerformed(ActionEvent e) {
				hp.scaleDown();
				scalelabel.setText("" + hp.getScale());

			}

		};
		JButton bup = new JButton(actionUp);
		bup.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel
				.getFontSize()));
		bup.setAlignmentY(Component.TOP_ALIGNMENT);
		psp2.add(bup);
		psp2.add(Box.createHorizontalStrut(4));
		JButton b1 = new JButton(actionSct);
		b1.setAlignmentY(Component.TOP_ALIGNMENT);
		psp2.add(b1);
		psp2.add(Box.createHorizontalStrut(4));
		JButton b2 = new JButton(actionDown);
		b2.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel
				.getFontSize()));
		b2.setAlignmentY(Component.TOP_ALIGNMENT);
		psp2.add(b2);

		JPanel sp3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sp3.add(new JLabel("0"));
		sp3.add(Box.createHorizontalGlue());
		sp3.add(new JLabel(ResImg3D.L_INPUT_VALUES));
		sp3.add(Box.createHorizontalGlue());
		sp3.add(new JLabel("4095"));

		add(sp3);

		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		if (docolors)
			add(m_ColorPanel);

		add(psp);
		JPanel pnl = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_LowTF = new RxTextField(4, 4);
		m_LowTF.setText("0");
		m_LowTF.setHorizontalAlignment(JTextField.CENTER);
		m_GammaTF = new RxTextField(4, 5);
		m_GammaTF.setText("1.0");
		m_GammaTF.setHorizontalAlignment(JTextField.CENTER);
		m_HighTF = new RxTextField(4, 4);
		m_HighTF.setText("4095");
		m_HighTF.setHorizontalAlignment(JTextField.CENTER);

		pnl.add(m_LowTF);
		pnl.add(Box.createHorizontalGlue());

		pnl.add(m_GammaLabel);
		pnl.add(m_GammaTF);
		pnl.add(Box.createRigidArea(
				new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));

		pnl.add(Box.createHorizontalGlue());
		pnl.add(m_HighTF);

		add(pnl);
		if (docolors) {

			// The background count is zeroed only while EMFit is constructed, so the fit is set up
			// without bin 0, and is then restored for the percentages and cumulative values.
			double bk = m_Histo[0];
			m_Histo[0] = 0d;
			int it = 4095;
			final EMFit pvem = new EMFit(m_Histo, hp, m_Width, m_Height, it);
			m_Histo[0] = bk;
			Action actionFit = new AbstractAction("F") {
				public void actionPerformed(ActionEvent e) {
					pvem.StartEM();

				}

			};

			gp = new GradientPanel(parent);
			gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));

			fitbutton = new JButton(actionFit);

			fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);
			fitbutton.setToolTipText(ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA);
			// The gradient panel and the color row are sized from the fit button's preferred
			// height, so the gradient strip lines up with the buttons beside it.
			Dimension bdim = fitbutton.getPreferredSize();
			gp.setMinimumSize(
					new Dimension(m_Width - bdim.height / 2, bdim.height));
			gp.setPreferredSize(
					new Dimension(m_Width - bdim.height / 2, bdim.height));
			gp.setMaximumSize(
					new Dimension(m_Width - bdim.height / 2, bdim.height));
			createGradientMenu(bdim.height / 2, bdim.height);

			gp.setAlignmentY(Component.TOP_ALIGNMENT);

			m_GradientButton.setAlignmentY(Component.TOP_ALIGNMENT);
			m_GradientButton.setAlignmentX(Component.LEFT_ALIGNMENT);

			m_ColorPanel.add(gp);
			m_ColorPanel.add(m_GradientButton);
			m_ColorPanel.setMinimumSize(new Dimension(m_Width, bdim.height));
			m_ColorPanel.setPreferredSize(new Dimension(m_Width, bdim.height));
			m_ColorPanel.setMaximumSize(new Dimension(m_Width, bdim.height));
			Action actionReset = new AbstractAction("R") {
				public void actionPerformed(ActionEvent e) {
					gp.reset();
					gp.repaint();
				}
			};
			resetbutton = new JButton(actionReset);

			resetbutton.setToolTipText(ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT);
			resetbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			resetbutton.setAlignmentY(Component.TOP_ALIGNMENT);

			fitbutton.setAlignmentX(Component.LEFT_ALIGNMENT);
			fitbutton.setAlignmentY(Component.TOP_ALIGNMENT);

		}
		JPanel pnl2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		lowpct = new RxTextField(5, 5);
		lowpct.setAlignmentY(Component.TOP_ALIGNMENT);
		highpct = new RxTextField(5, 5);
		highpct.setAlignmentY(Component.TOP_ALIGNMENT);
		lowpct.setText("0.01");
		lowpct.setHorizontalAlignment(JTextField.CENTER);
		highpct.setText("0.01");
		highpct.setHorizontalAlignment(JTextField.CENTER);
		pnl2.add(lowpct);
		JLabel label1 = new JLabel("%");
		label1.setAlignmentY(Component.TOP_ALIGNMENT);
		label1.setVerticalAlignment(SwingConstants.CENTER);

		pnl2.add(label1);
		if (docolors) {
			// add colors
			pnl2.add(Box.createHorizontalGlue());

			pnl2.add(fitbutton);
		}
		pnl2.add(Box.createHorizontalGlue());
		pnl2.add(psp2);

		if (docolors) {
			pnl2.add(Box.createHorizontalGlue());
			pnl2.add(resetbutton);
		}
		pnl2.add(Box.createHorizontalGlue());

		JLabel label2 = new JLabel("%");
		label2.setAlignmentY(Component.TOP_ALIGNMENT);
		label2.setVerticalAlignment(SwingConstants.CENTER);

		pnl2.add(label2);
		pnl2.add(highpct);
		add(pnl2);

		// drag the undecorated dialog by its header row
		addMouseMotionListener(new MouseMotionAdapter() {
			// orig is the pointer's screen position and loca the dialog location, both taken when
			// the pointer moves over the header row sp3; a drag that starts elsewhere leaves orig
			// null and is ignored.
			Point orig = null;
			Point loca = null;

			public void mouseMoved(MouseEvent e) {

				if (sp3.getBounds().contains(e.getPoint())) {
					Point p = new Point(e.getPoint());
					SwingUtilities.convertPointToScreen(p, e.getComponent());
					orig = p;
					loca = getLocation();
				} else {
					orig = null;
				}

			}
			public void mouseDragged(MouseEvent e) {

				final Point curp = new Point(e.getPoint());
				SwingUtilities.convertPointToScreen(curp, e.getComponent());

				if (orig != null) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							// The dialog moves by the pointer's offset since the grab. Example:
							// orig (500,300), loca (400,200), pointer now at (520,310) gives
							// location (420,210). The location is kept in m_LocationX/Y so the
							// next dialog can open at the same spot.
							m_LocationX = loca.x - (orig.x - curp.x);
							m_LocationY = loca.y - (orig.y - curp.y);
							setLocation(m_LocationX, m_LocationY);
						}

					});
				}

			}
		});

		// The OK/Cancel row has to be added before pack so that it counts toward the dialog size.
		addOkCancelPanel();

		pack();

		if (docolors)
			if (m_ImageController.imageAvailable()) {

				m_Points = new Point2D[4];
				m_Colors = new Color[4];
				Point2D points[] = m_ImageController.getCImage()
						.getPseudoPoints();
				Color colors[] = m_ImageController.getCImage().getPseudoColors();
				// If the image has no pseudo points or colors the 3D defaults are used; the values
				// are then saved as the cancel state and sent to the renderer at once.
				if (points == null)
					m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
				else
					m_Points = points;
				if (colors == null)
					m_Colors = PseudoColors.getDefaultPseudoColors();
				else
					m_Colors = colors;
				saveOldGradientValues();
				updateColorsToRenderer();
			}

		// A negative m_LocationX means the dialog has never been dragged, so it is centered on the
		// parent.
		if (m_LocationX < 0)
			LoginDialog.centerOnComponent(parent, this);
		else
			setLocation(m_LocationX, m_LocationY);
	}

	/**
	 * Reads level, window and gamma from the image controller for 2D mode, or level, window, gamma
	 * and threshold from the renderer for colors, and keeps them as the values onCancel restores.
	 * Example: level 2000, window 1000 gives low 1500 and high 2500.
	 */
	public void setInitValues(boolean docolors2) {
		docolors = docolors2;
		int newLevel = 0, newWindow = 0;

		if (!docolors) {
			m_Gamma = m_ImageController.getGammaValue();
			newLevel = m_ImageController.getLevelValue();
			newWindow = m_ImageController.getWindowValue();
		} else {
			// Without a renderer the color mode has nothing to read, so low, high and the saved
			// values stay as they were.
			if (m_AbstactUI == null)
				return;
			m_Threshold = m_AbstactUI.getRendThreshold();
			m_Gamma = m_AbstactUI.getRendGamma();
			newLevel = m_AbstactUI.getRendBrightness();
			newWindow = m_AbstactUI.getRendContrast();
			// Save old points and colors
			m_OldPoints = m_ImageController.getCImage().getPseudoPoints();
			m_OldColors = m_ImageController.getCImage().getPseudoColors();
		}
		m_OldThreshold = (int) m_Threshold;
		m_OldGamma = m_Gamma;
		m_OldLevel = newLevel;
		m_OldWindow = newWindow;
		m_Low = newLevel - newWindow / 2;
		m_High = newLevel + newWindow / 2;
		// The old low/high are saved before clamping, so cancel restores exactly what was there,
		// even when it lay outside 0..4095.
		m_OldLow = (int) m_Low;
		m_OldHigh = (int) m_High;
		// Clamping keeps low in 0..4094 and high above low and at most 4095, which keeps the
		// indexes into m_Cumulative in range.
		if (m_Low < 0.0)
			m_Low = 0.0;
		if (m_Low > 4094.0)
			m_Low = 4094.0;
		if (m_High < m_Low)
			m_High = m_Low + 1.0;

		if (m_High > 4095.0)
			m_High = 4095.0;

	}

	/**
	 * The image always gets the current points and colors; the renderer gets a color table built
	 * from them only when a renderer is set.
	 */
	public void updateColorsToRenderer() {
		if (m_ImageController.imageAvailable()) {
			m_ImageController.getCImage().setPseudoPoints(m_Points);
			m_ImageController.getCImage().setPseudoColors(m_Colors);
		}
		if (m_AbstactUI != null) {
			Lut.calculatePseudoLUT(m_ColorLookup, m_Points, m_Colors);
			m_AbstactUI.m_RendererPanel.setColorLookupTable(m_ColorLookup);
			m_AbstactUI.m_RendererPanel.update();
		}
	}

	public void updateValues() {

		m_LowTF.setText(Integer.toString((int) m_Low));
		m_HighTF.setText(Integer.toString((int) m_High));

		String s = String.format(Locale.US, "%.2f", m_Gamma);
		m_GammaTF.setText(s);

		// The low field shows the share of samples at or below low and the high field the share
		// above high. Example: m_Cumulative[1500] = 0.25 gives "25.00".
		s = String.format(Locale.US, "%.2f", m_Cumulative[(int) m_Low] * 100);
		lowpct.setText(s);
		s = String.format(Locale.US, "%.2f",
				(1f - m_Cumulative[(int) m_High]) * 100);
		highpct.setText(s);

		// compute new LUT from new low/high/gamma values
		try {
			Lut.calcLut16(new ShortLookupTable(0, m_NewLUTable16), true,
					(int) m_Low, (int) m_High, m_Gamma, 4095);
			// After calcLut16 each entry is read as an unsigned 0..4095 output for the plot, then
			// divided by 16 for the 8-bit table, so 4095 becomes 255.
			for (int i = 0; i < m_NewLUTable16.length; i++) {
				m_PlotLUTable[i] = m_NewLUTable16[i] & 0xffff;
				m_NewLUTable16[i] /= 16; // scale 0..4095 down to 0..255
			}

			// Low 1500 and high 2500 give contrast 1000 and brightness 2000, the window/level form
			// the controller and renderer take.
			int contrast = (int) m_High - (int) m_Low;
			int brightness = (int) m_Low + contrast / 2;
			if (!docolors) {
				m_ImageController.setGammaValue(m_Gamma);
				m_ImageController.updateLookupTable(contrast, brightness);
				m_ImageController.lookupTableChanged();
			} else {
				m_AbstactUI.setRendGamma(m_Gamma);
				m_AbstactUI.setRendBrightness(brightness);
				m_AbstactUI.setRendContrast(contrast);
				m_AbstactUI.setRendThreshold((int) m_Threshold);
				m_AbstactUI.updateRendSliderValues();
			}
			double[] histogram = new double[256];

			// In 2D mode the result histogram counts the low byte of every int pixel in the three
			// slice images; a panel whose lookup throws, or that is null or has no image, is
			// skipped.
			if (!docolors) {
				Object dirs[] = { CubeOrientation.DIR_X,
						CubeOrientation.DIR_Y, CubeOrientation.DIR_Z };

				for (int d = 0; d < dirs.length; d++) {
					SlicePanel panel = null;
					try {
						panel = m_CubeUI.getPanel(dirs[d]);
					} catch (Exception e) {
					}
					if (panel == null)
						continue;
					BufferedImage imgs = panel.m_Image;
					if (imgs == null)
						continue;
					Raster wr = imgs.getData();
					DataBuffer dB = wr.getDataBuffer();
					if (dB instanceof DataBufferInt) {
						DataBufferInt dT = (DataBufferInt) dB;
						int[] dp = dT.getData();
						for (int i = 0; i < dT.getData().length; i++)
							histogram[dp[i] & 0xff]++;

					}
				}
				updateResultHistogram(histogram);

			}

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	protected void updateGradient() {
	}

	/**
	 * For the renderer's result histogram; if the renderer returns null, an all-zero histogram is
	 * normalized instead, and the current instance is repainted.
	 */
	public static void updateResultHistogram() {
		if (m_AbstactUI != null && docolors) {
			double[] histogram = new double[256];

			int[] h = m_AbstactUI.m_RendererPanel.getResultHistogram();
			if (h != null) {
				for (int i = 0; i < 256; i++)
					histogram[i] = h[i];
			}

			updateResultHistogram(histogram);
			if (instance != null)
				instance.repaint();
		}
	}

	/**
	 * With m_Scale set each bin becomes its square root first. The peak is taken from bins 1..255
	 * only, and every bin is divided by it and capped at 1.0, so a large background bin 0 is shown
	 * as full height.
	 */
	private static void updateResultHistogram(double[] histogram) {
		if (m_Scale) {
			for (int j = 0; j < 256; j++)
				histogram[j] = Math.sqrt(histogram[j]);
		}
		double mhistogramval = histogram[1];
		double histogramval1 = histogram[1];
		for (int i = 2; i < 256; i++) { // skip 0 background

			if (histogram[i] > mhistogramval) {
				mhistogramval = histogram[i];
			}
		}
		for (int i = 0; i < 256; i++) { // normiere auf 1.0
			float h = (float) histogram[i] / (float) mhistogramval;

			if (h > 1.0f)
				h = 1.0f;
			m_ResHisto3d[i] = h;
		}

	}

	/**
	 * Without an image the dialog is never shown, whatever vis is.
	 */
	public void setVisible(boolean vis) {
		if (!m_ImageController.imageAvailable())
			return;
		if (first) {
			first = false;
			updateValues();
		}
		super.setVisible(vis);
	}

	/**
	 * The values already applied by updateValues are kept; OK only releases the toggle button that
	 * opened the dialog and closes.
	 */
	public void onOK() {
		updateGradient();
		if (m_Source != null)
			m_Source.setSelected(false);
		dispose();
	}

	/**
	 * In color mode the gradient is reset to its saved points and colors and repainted before
	 * those go to the renderer, and only when the panel has graphics. Then the saved gamma,
	 * low/high or level/window/threshold go back to the controller or the renderer.
	 */
	public void onCancel() {
		if (docolors) {
			setOldGradientValuesBack();
			updateGradient();
			if (gp != null) {
				if (gp.getGraphics() != null) {
					gp.paint(gp.getGraphics());
					updateColorsToRenderer();
				}
			}
		}
		if (m_Source != null)
			m_Source.setSelected(false);
		dispose();
		if (!docolors) {
			if (m_ImageController.imageAvailable()) {

				m_ImageController.setGammaValue(m_OldGamma);
				m_ImageController.updateLookupTable(m_OldLow, m_OldHigh,
						m_OldGamma);
				m_ImageController.lookupTableChanged();
			}
		} else {
			if (m_AbstactUI != null) {
				m_AbstactUI.setRendGamma(m_OldGamma);
				m_AbstactUI.setRendBrightness(m_OldLevel);
				m_AbstactUI.setRendContrast(m_OldWindow);
				m_AbstactUI.setRendThreshold(m_OldThreshold);
				m_AbstactUI.updateRendSliderValues();
			}

		}

	}

	/**
	 * Sets the gradient to the default color set whose index matches the clicked menu item,
	 * together with the default 2D points, then repaints and pushes them to the renderer.
	 */
	public class MenuItemListener extends AbstractAction {

		public void actionPerformed(ActionEvent e) {
			int ii = 0;
			JMenuItem mi = (JMenuItem) e.getSource();
			// If no item among the first m_Sets matches, index 0 is used; if several match, the
			// last one wins.
			for (int i = 0; i < m_Sets; i++) {
				if (m_MenuItems[i].equals(mi)) {
					ii = i;
				}
			}
			m_Colors = PseudoColors.getDefaultPseudoColors(ii);
			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			gp.repaint();
			updateColorsToRenderer();

		}
	}

}
