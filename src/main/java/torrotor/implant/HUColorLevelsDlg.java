/*
 * Builds an undecorated levels dialog for a volume image. It takes the controller's level, window
 * and gamma, turns them into a low/high input range on a 0–4095 scale, and fills a
 * square-root-compressed histogram from the image samples. It then lays out the histogram, its
 * scale buttons and a color-gradient row. Color stops come from the HUDlg (or PseudoColors
 * defaults), are snapshotted with saveOldGradientValues, and are pushed back through
 * updateColorsToRenderer; updateValues runs on first show, OK keeps the current stops, and Cancel
 * restores the snapshot.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.image.ShortLookupTable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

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

public class HUColorLevelsDlg extends LevelsDlg {

	/**
	 * Source of the gamma, level, window, sample data and image ID read in the constructor;
	 * imageAvailable() also gates construction and showing.
	 */
	private ImageController m_ImageController;
	/**
	 * Receives the color stops through updatePseudoParameters and supplies the initial stops; it
	 * stays null if the constructor returns early.
	 */
	private HUDlg m_HUDlg;
	/**
	 * Toggle that opened the dialog; both OK and Cancel deselect it when the dialog closes.
	 */
	private AbstractButton m_Source;

	/**
	 * Default gradient stops restored by the reset action, paired by index with m_DefaultColors: x
	 * positions 0.25, 0.56, 0.69 and 0.9, each with y 10.
	 */
	private Point2D m_DefaultPoints[] = { new Point2D.Double(0.25, 10), new Point2D.Double(0.56, 10),
			new Point2D.Double(0.69, 10), new Point2D.Double(0.9, 10) };

	private Color m_DefaultColors[] = { Color.BLACK, Color.RED, Color.ORANGE, Color.YELLOW };

	/**
	 * Makes setVisible call updateValues only on the first show, after construction has set m_Low,
	 * m_High and m_Gamma.
	 */
	boolean first = true;

	public HUColorLevelsDlg(Frame f, ImageController imageController, HUDlg huDlg, AbstractButton source) {
		super(f, ResImg3D.L_ADJUST_LEVELS, null);

		m_ImageController = imageController;

		setUndecorated(true);

		docolors = true;

		// Without an image the dialog is left unbuilt; setVisible then refuses to show it, so no
		// later code meets the unset fields.
		if (!m_ImageController.imageAvailable())
			return;

		m_HUDlg = huDlg;
		m_Source = source;

		m_Gamma = m_ImageController.getGammaValue();
		int iLevel = m_ImageController.getLevelValue();
		int iWindowWidth = m_ImageController.getWindowValue();

		// The m_Old* values keep the starting state for the inherited levels logic to compare
		// against or restore.
		m_OldThreshold = (int) m_Threshold;
		m_OldGamma = m_Gamma;
		m_OldLevel = iLevel;
		m_OldWindow = iWindowWidth;

		// Window is split around the level, e.g. level 2000 and window 1000 give 1500..2500; level
		// 100 and window 400 give -100..300, which the next check clamps to 0..300.
		m_Low = iLevel - iWindowWidth / 2;
		m_High = iLevel + iWindowWidth / 2;

		if (m_Low < 0)
			m_Low = 0;

		if (m_Low > 4094)
			m_Low = 4094;

		// Keeps high above low and both inside 0..4095 so the histogram and cumulative arrays can
		// be indexed by them.
		if (m_High < m_Low)
			m_High = m_Low + 1;

		if (m_High > 4095)
			m_High = 4095;

		m_OldLow = (int) m_Low;
		m_OldHigh = (int) m_High;

		if (!docolors) {
			short redTable[] = m_ImageController.getLookupTable();
		}

		JPanel histoPanelWrap = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		histoPanelWrap.setPreferredSize(new Dimension(m_Width + 2, m_Height));

		histoPanelWrap.setBackground(Color.WHITE);
		histoPanelWrap.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		this.getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		
		short[][] data = m_ImageController.getData();
		int i, j, k, val;
		double total;
		int ImageID;

		i = data.length;
		total = 0;

		for (k = 0; k < 4096; k++) {
			m_Histo[k] = 0;
		}

		ImageID = m_ImageController.getCImage().getImageID();

		// Samples are clamped into 0..4095 before counting, so negative values land in bin 0 and
		// large values in bin 4095.
		while (--i > 0) {
			total += data[i].length;
			j = data[i].length;
			while (--j > 0) {
				val = (int) data[i][j];
				if (val < 0)
					val = 0;
				if (val > m_Histo.length - 1)
					val = m_Histo.length - 1;
				m_Histo[val]++;
			}
		}

		if (ImageID != 0)
			m_LastImageID = ImageID;

		// Bin 0 is left out of the square-root histogram and of the min/max search, which both
		// start at bin 1.
		m_PlotLUTable[0] = 0;

		for (k = 1; k < 4096; k++) {
			m_PlotLUTable[k] = k;
			if (m_Histo[k] > 0.0)
				m_LogHisto[k] = Math.sqrt(m_Histo[k]);
			else
				m_LogHisto[k] = 0.0;
		}
		maxhisto = 1;
		minhisto = 1;
		maxhistoval = m_Histo[1];
		minhistoval = m_Histo[1];
		// Samples counted in bin 0 are removed from the total, so m_Cumulative is the fraction of
		// the remaining samples at or below each bin; e.g. a total of 1000 with 200 in bin 0
		// leaves 800 as the divisor.
		total -= m_Histo[0];
		double cum = 0;
		double sum = 0;

		for (j = 1; j < 4096; j++) {
			double histoval = m_Histo[j];
			sum += histoval;
			cum += histoval / total;
			m_Cumulative[j] = cum;
			if (histoval < minhistoval) {
				minhistoval = histoval;
				minhisto = j;
			} else if (histoval > maxhistoval) {
				maxhistoval = histoval;
				maxhisto = j;
			}
		}
		double mean = sum / total;
		// Square root of the largest count, the vertical scale for the square-root histogram shown
		// by HistoPanel.
		maxlogval = Math.sqrt(maxhistoval);

		ArrayList<Integer> values = new ArrayList<Integer>();

		for (k = 1; k < 4096; k++) {
			values.add(new Integer(k));
		}

		Collections.sort(values, new Comparator() {
			public int compare(Object a, Object b) {
				Integer ai = (Integer) a;
				Integer bi = (Integer) b;
				return (int) (m_Histo[bi.intValue()] - m_Histo[ai.intValue()]);
			}
		});

		final HistoPanel histogramPanel = new HistoPanel(m_LogHisto, false);
		histoPanelWrap.add(histogramPanel);
		
		JPanel buttonWrap = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buttonWrap.add(histoPanelWrap);
		JPanel scalePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		final JLabel scalelabel = new JLabel("" + histogramPanel.getScale());

		// Each scale action changes the histogram panel's zoom and refreshes the label with the
		// new scale.
		AbstractAction aaUp = new AbstractAction("\u2191") {

			public void actionPerformed(ActionEvent e) {
				histogramPanel.scaleUp();
				scalelabel.setText("" + histogramPanel.getScale());
			}

		};

		AbstractAction aaNull = new AbstractAction("1:1") {

			public void actionPerformed(ActionEvent e) {
				histogramPanel.setScale(1);
				scalelabel.setText("" + histogramPanel.getScale());
			}

		};
		AbstractAction aaDown = new AbstractAction("\u2193") {

			public void actionPerformed(ActionEvent e) {
				histogramPanel.scaleDown();
				scalelabel.setText("" + histogramPanel.getScale());
			}

		};
		JButton cmdUp = new JButton(aaUp);
		cmdUp.setAlignmentY(0F);
		cmdUp.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
		scalePanel.add(cmdUp);
		scalePanel.add(Box.createHorizontalStrut(4));
		JButton cmdNull = new JButton(aaNull);
		cmdNull.setAlignmentY(0F);

		scalePanel.add(cmdNull);
		scalePanel.add(Box.createHorizontalStrut(4));

		JButton cmdDown = new JButton(aaDown);
		cmdDown.setAlignmentY(0F);

		scalePanel.add(cmdDown);
		cmdDown.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));

		JPanel hpLabels = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Axis end labels are the 0 and 4095 ends of the input range shifted down by 1000.
		hpLabels.add(new JLabel("-1000"));
		hpLabels.add(Box.createHorizontalGlue());

		hpLabels.add(new JLabel(ResImg3D.L_INPUT_VALUES));
		hpLabels.add(Box.createHorizontalGlue());
		hpLabels.add(new JLabel("3095"));

		add(hpLabels);
		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		if (docolors) {
			add(m_ColorPanel);
		}
		add(buttonWrap);
		JPanel tfPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		m_LowTF = new RxTextField(4, 4);
		m_LowTF.setText("0");
		m_LowTF.setHorizontalAlignment(JTextField.CENTER);

		m_GammaTF = new RxTextField(4, 5);
		m_GammaTF.setText("1.0");
		m_GammaTF.setHorizontalAlignment(JTextField.CENTER);

		m_HighTF = new RxTextField(4, 4);
		m_HighTF.setText("4095");
		m_HighTF.setHorizontalAlignment(JTextField.CENTER);

		tfPanel.add(m_LowTF);
		tfPanel.add(Box.createHorizontalGlue());
		tfPanel.add(m_GammaLabel);
		tfPanel.add(m_GammaTF);
		tfPanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
		tfPanel.add(Box.createHorizontalGlue());
		tfPanel.add(m_HighTF);

		if (docolors) {
			// Bin 0 is zeroed only while EMFit is constructed and then restored, so the fit starts
			// without the bin-0 count while this dialog keeps it.
			double tmp = m_Histo[0];
			m_Histo[0] = 0;
			final EMFit pvem = new EMFit(m_Histo, histogramPanel, m_Width, m_Height,4095);
			m_Histo[0] = tmp;
			AbstractAction aa_monte = new AbstractAction("F") {

				public void actionPerformed(ActionEvent e) {
					pvem.StartEM();
				}
			};

			gp = new GradientPanel(f);
			gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
			fitbutton = new JButton(aa_monte);
			fitbutton.setAlignmentX(0f);
			fitbutton.setAlignmentY(0f);
			fitbutton.setToolTipText(ResImg3D.MSG_FIT_COLOR_RANGE_TO_DATA);
			Dimension d = fitbutton.getPreferredSize();
			// The gradient panel takes m_Width minus half the button height, and the color row is
			// fixed to m_Width, leaving that half-height width for m_GradientButton next to it.
			gp.setMinimumSize(new Dimension(m_Width - d.height / 2, d.height));
			gp.setPreferredSize(new Dimension(m_Width - d.height / 2, d.height));
			gp.setMaximumSize(new Dimension(m_Width - d.height / 2, d.height));
			createGradientMenu(d.height / 2, d.height);
			gp.setAlignmentY(0f);
			m_GradientButton.setAlignmentY(0f);
			m_GradientButton.setAlignmentX(0f);
			m_ColorPanel.add(gp);
			m_ColorPanel.add(m_GradientButton);
			m_ColorPanel.setMinimumSize(new Dimension(m_Width, d.height));
			m_ColorPanel.setPreferredSize(new Dimension(m_Width, d.height));
			m_ColorPanel.setMaximumSize(new Dimension(m_Width, d.height));
			// Reset assigns the default arrays themselves, not new ones, then pushes them to HUDlg
			// and repaints the gradient.
			AbstractAction reset = new AbstractAction("R") {
				public void actionPerformed(ActionEvent e) {
					m_Points = m_DefaultPoints;
					m_Colors = m_DefaultColors;
					updateColorsToRenderer();
					gp.repaint();
				}
			};
			resetbutton = new JButton(reset);
			resetbutton.setToolTipText(ResImg3D.MSG_RESET_COLOR_RANGE_TO_DEFAULT);
			resetbutton.setAlignmentX(0f);
			resetbutton.setAlignmentY(0f);
			fitbutton.setAlignmentX(0f);
			fitbutton.setAlignmentY(0f);
		}

		tfPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		lowpct = new RxTextField(5, 5);
		lowpct.setAlignmentY(0f);
		highpct = new RxTextField(5, 5);
		highpct.setAlignmentY(0f);

		lowpct.setText("0.01");
		lowpct.setHorizontalAlignment(JTextField.CENTER);
		highpct.setText("0.01");
		highpct.setHorizontalAlignment(JTextField.CENTER);

		JLabel percent = new JLabel("%");
		percent.setAlignmentY(0f);
		percent.setVerticalAlignment(JLabel.CENTER);
		if (docolors)
			tfPanel.add(Box.createHorizontalGlue());

		tfPanel.add(Box.createHorizontalGlue());
		tfPanel.add(scalePanel);

		if (docolors) {
			tfPanel.add(Box.createHorizontalGlue());
		}

		tfPanel.add(Box.createHorizontalGlue());
		percent = new JLabel("%");
		percent.setAlignmentY(0f);
		percent.setVerticalAlignment(JLabel.CENTER);

		add(tfPanel);

		addOkCancelPanel();

		pack();

		// Stops taken from HUDlg are preferred; PseudoColors defaults fill in whichever array
		// HUDlg returns as null.
		if (docolors && m_ImageController.imageAvailable()) {
			m_Points = new Point2D[4];
			m_Colors = new Color[4];

			Point2D[] pseudoPoints = m_HUDlg.getPseudoPoints();
			Color[] pseudoColors = m_HUDlg.getPseudoColors();

			if (pseudoPoints == null) {
				m_Points = PseudoColors.getDefaultPseudoPointsFor3D();
			} else {
				m_Points = pseudoPoints;
			}

			if (pseudoColors == null) {
				m_Colors = PseudoColors.getDefaultPseudoColors();
			} else {
				m_Colors = pseudoColors;
			}

			// The snapshot must be taken before any change so onCancel can restore these exact
			// stops.
			saveOldGradientValues();


			updateColorsToRenderer();
		}

		// A negative stored X means no saved position, so the dialog is centered on the owner
		// frame.
		if (m_LocationX < 0) {
			LoginDialog.centerOnComponent(f, this);
		} else {
			setLocation(m_LocationX, m_LocationY);

		}

	}

	@Override
	public void updateColorsToRenderer() {
		// The true flag is passed with every update of the current stops to HUDlg.
		m_HUDlg.updatePseudoParameters(m_Points, m_Colors, true);
	}


	public void updateValues() {
		m_LowTF.setText(Integer.toString((int) m_Low));
		m_HighTF.setText(Integer.toString((int) m_High));
		String s2 = String.format(Locale.US, "%.2f", m_Gamma);
		m_GammaTF.setText(s2);
		// Percent of samples below low and above high, e.g. m_Cumulative[low] = 0.0001 gives
		// "0.01" and m_Cumulative[high] = 0.95 gives "5.00".
		s2 = String.format(Locale.US, "%.2f", m_Cumulative[(int) m_Low] * 100);
		lowpct.setText(s2);
		s2 = String.format(Locale.US, "%.2f", (1 - m_Cumulative[(int) m_High]) * 100);
		highpct.setText(s2);
		try {
			ShortLookupTable table = new ShortLookupTable(0, m_NewLUTable16);

			Lut.calcLut16(table, true, (int) m_Low, (int) m_High, m_Gamma, 4095);
			int k = 0;
			for (; k < m_NewLUTable16.length; k++) {
				// The 0xffff mask reads each entry as unsigned for the plot table before the entry
				// is divided by 16, so the plot keeps the full-range value.
				m_PlotLUTable[k] = m_NewLUTable16[k] & 0xffff;
				m_NewLUTable16[k] /= 16;
			}
			int range = (int) m_High - (int) m_Low;
			int bin1 = (int) m_Low + range / 2;

			double[] zzz = new double[256];

		} catch (Exception e) {
			// Failures while building the table are printed to standard output and the text fields
			// keep their new values.
			e.printStackTrace(System.out);
		}
	}

	protected void updateGradient() {
	}

	public static void updateResultHistogram() {
	}

	/**
	 * Optionally applies a square root, then divides each of the 256 bins by the largest of bins
	 * 1..255 and caps it at 1, e.g. 50 over a maximum of 200 stores 0.25; bin 0 is not in the
	 * maximum, so a larger bin 0 is clamped to 1.
	 */
	private static void updateResultHistogram(double[] newHisto) {
		if (m_Scale) {
			for (int i = 0; i < 256; i++)
				newHisto[i] = Math.sqrt(newHisto[i]);
		}

		double mx = newHisto[1];
		double mn = newHisto[1];
		for (int j = 2; j < 256; j++) {
			if (newHisto[j] > mx) {
				mx = newHisto[j];
			}
		}

		for (int j = 0; j < 256; j++) {
			float value = (float) newHisto[j] / (float) mx;
			if (value > 1f)
				value = 1f;
			m_ResHisto3d[j] = value;
		}
	}

	public void setVisible(boolean b) {

		// Skipping super.setVisible leaves an early-returned dialog hidden for both true and
		// false.
		if (!m_ImageController.imageAvailable())
			return;
		if (first) {
			first = false;

			updateValues();
		}
		super.setVisible(b);

	}

	/**
	 * OK keeps the current stops, since HUDlg already received them, and clears the shared
	 * instance reference after disposing.
	 */
	public void onOK() {
		m_Source.setSelected(false);
		dispose();
		instance = null;
	}

	public void onCancel() {

		// Restores the snapshot taken in the constructor; the repaint and the renderer update run
		// only when the gradient panel has a graphics context.
		if (docolors) {
			setOldGradientValuesBack();
			updateGradient();
			if (gp != null)
				if (gp.getGraphics() != null) {
					gp.paint(gp.getGraphics());
					updateColorsToRenderer();
				}
		}

		// Cancel disposes before deselecting the source, the reverse of onOK; both clear instance
		// last.
		dispose();
		m_Source.setSelected(false);
		instance = null;
	}
}
