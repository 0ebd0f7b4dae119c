/*
 * Implements a levels dialog that histograms the source image, or the crop under a region of
 * interest, and lets the user drag low, gamma and high markers over that histogram. Construction
 * with an image runs initArrays, which sets the bit depth, statistics, histogram and identity
 * tables, and then initGUI, which builds panels that read those values. The shared fields m_Low,
 * m_High and m_Gamma are written by HistoPanel drags, updateValues(int,int,double,int) and
 * setValues. Each marker change runs updateValues, which applies the levels operation, pushes the
 * processed image to the view, notifies listeners and re-histograms the displayed result for the
 * overlay. With colors enabled, a gradient strip with draggable stops and a preset popup drives
 * pseudo-coloring through updateColorsToRenderer.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.LookupOp;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.Lut;
import sellemex.tools.PseudoColors;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

public class LevelsDlg extends AdjustmentDlg {
	/**
	 * Raw pixel counts indexed by gray level; its length equals m_MaxGray once AllocateArrays has
	 * run.
	 */
	protected double m_Histo[];
	/**
	 * Plotted heights: the square root of each count, or the raw count when "Linear scale" is
	 * checked. HistoPanel keeps the array reference it was built with.
	 */
	protected double m_LogHisto[];
	protected int m_HistoSorted[];
	protected int m_Histo8[] = new int[256];
	/**
	 * Running fraction of pixels at or below each level, counted from level 1 and excluding pixels
	 * at level 0.
	 */
	protected double m_Cumulative[];
	/**
	 * Level indices of the smallest and largest count, searched from level 1 upward.
	 */
	protected int maxhisto, minhisto;
	protected double maxhistoval, minhistoval;
	/**
	 * Largest plotted height, using the same transform as m_LogHisto, so the tallest bar fills the
	 * panel at yscale 1.
	 */
	protected double maxlogval;
	/**
	 * Tables handed to CDecodedImage.doLevelsOp; m_PlotLUTable is also drawn as the blue transfer
	 * curve and used to place gradient stops.
	 */
	protected byte m_NewLUTable8[];
	protected short m_NewLUTable16[];
	protected int m_PlotLUTable[];
	protected int m_LinearLUTable[];
	/**
	 * Histogram of the displayed image, 256 bins normalized to 0..1, drawn as the result overlay.
	 */
	protected float[] m_ResultHisto = new float[256];
	/**
	 * Static alternative used by drawResultHistogram only when m_Is2D is false.
	 */
	protected static float[] m_ResHisto3d = new float[256];
	protected static boolean m_Scale = true;
	// Levels calculation parameters
	private boolean m_ResetDone = false;
	/**
	 * Levels parameters in source gray units; m_Sharpen is passed on as the filter amount, and a
	 * gamma drag keeps m_Gamma between 0.1 and 9.99.
	 */
	protected double m_Sharpen = 0;
	protected double m_Low = 0;
	protected double m_High = 4095;
	protected double m_Gamma = 1.0;
	protected double m_Threshold = 0.0;
	/**
	 * Values captured by initArrays before m_Low and m_High are reset to the full range.
	 */
	protected double m_OldGamma;
	protected int m_OldThreshold, m_OldLevel, m_OldWindow;
	protected int m_OldLow, m_OldHigh;
	/**
	 * A negative X means no stored position, and initGUI then centers the dialog on its owner.
	 */
	protected static int m_LocationX = -1;
	protected static int m_LocationY = -1;
	// Color plot specific
	protected Color[] m_Colors;
	/**
	 * Gradient stop positions, with X as a fraction 0..1 of the gradient width; m_Colors holds the
	 * color for each stop at the same index.
	 */
	protected Point2D[] m_Points;
	/**
	 * Snapshot of the stops and colors that onCancel restores.
	 */
	protected Color[] m_OldColors;
	protected Point2D[] m_OldPoints;
	protected RxTextField m_LowTF;
	protected JTextField m_GammaTF;
	protected RxTextField m_HighTF;
	protected JTextField lowpct, highpct;
	/**
	 * Static, so the main constructor's setting applies to every instance; it adds the color panel
	 * and enables the threshold handle.
	 */
	protected static boolean docolors = false;
	public int m_Width = 512;
	public int m_Height = 256;
	/**
	 * Last dialog registered by the constructors that set it; they only print a message if one is
	 * already there.
	 */
	public static LevelsDlg instance = null;
	protected static int m_LastImageID = -1;
	public int m_ColorLookup[] = new int[256];
	protected JButton fitbutton;
	protected JButton resetbutton;
	protected JPanel m_ColorPanel;
	public GradientPanel gp;
	/**
	 * Set to true by initArrays; it halves the gradient height and selects m_ResultHisto for
	 * drawing.
	 */
	protected boolean m_Is2D = false;
	protected ImageView m_ImageView;
	/**
	 * Holds the packed three-byte pixels when a color image is histogrammed through the non-INT
	 * path.
	 */
	protected byte[] m_OrigByteBuffer;
	/**
	 * Bit depth taken from the view image; initArrays lowers 16 to 12 when no pixel exceeds 4095.
	 */
	protected int m_nBitsPerPixel;
	/**
	 * Number of gray levels, 2 to the power of the bit depth, or 256 for color images.
	 */
	protected int m_MaxGray;
	/**
	 * Compact mode: no zoom buttons, value fields, label row or expandable panel; it also skips
	 * the standard deviation and, for color images, full statistics.
	 */
	protected boolean m_AdjustMode = false;
	protected JPopupMenu m_Popup;
	protected GradientMenuItem[] m_MenuItems;
	protected int m_Sets = 0;
	protected final ImageIcon m_GammaIcon = ResImg.loadIcon("icon_gamma.png");
	protected final JLabel m_GammaLabel = new JLabel(m_GammaIcon);
	protected JButton m_GradientButton;
	protected static final ImageIcon m_ExpandDown = ResImg.loadIcon("i_expand_down.png");
	protected static final ImageIcon m_ExpandDownH = ResImg.loadIcon("i_expand_down_h.png");
	protected static final ImageIcon m_CollapseUp = ResImg.loadIcon("i_expand_up.png");
	protected static final ImageIcon m_CollapseUpH = ResImg.loadIcon("i_expand_up_h.png");
	public static final ImageIcon m_ArrowDown = ResImg.loadIcon("i_arrow_down.png");
	public static final ImageIcon m_ArrowDownH = ResImg.loadIcon("i_arrow_down_h.png");
	protected final JButton m_ExpandButton = new JButton(m_ExpandDown);
	protected JCheckBox m_OverlayChkBox;
	protected JCheckBox m_LinearChkBox;
	protected JPanel m_ExtraPanel;
	protected CAnnotation m_ROI;
	protected Frame m_Owner;
	/**
	 * The image actually histogrammed, either the whole original or the ROI crop;
	 * calculatePlotHisto reads its size.
	 */
	protected BufferedImage m_BufImgHisto;
	protected int m_Min;
	protected int m_Max;
	protected double m_Average;
	protected double m_StdDev;
	JPanel okCancelPanel;
	JPanel m_MinMaxPanel;
	HistoPanel m_HistoPanel;
	JPanel m_ValPanel;
	/**
	 * Makes only the first setVisible call run updateValues.
	 */
	boolean first = true;

	/**
	 * Builds a dialog with no image. It allocates 4096-level tables so that code reading them
	 * finds arrays, but it never runs init.
	 */
	public LevelsDlg(Frame f, String title, Component location) {
		super(f, title, location, null, null, false);

		m_MaxGray = 4096;
		AllocateArrays(m_MaxGray);
		if (instance != null) {
			System.out.println("LevelsDlg:Another dialog instance already opened");
		}
		instance = this;
	}

	protected void init() {
		// initArrays must come first: initGUI reads m_LogHisto, m_MaxGray and the statistics it
		// produces.
		initArrays();
		initGUI();
	}

	public LevelsDlg(Frame f, Component location, IAdjustListener adjustListener, BufferedImage img, ImageView view,
			CAnnotation roi, boolean docolor) {
		this(f, location, adjustListener, img, view, roi, docolor, false);
	}

	public LevelsDlg(Frame f, Component location, IAdjustListener adjustListener, BufferedImage img, ImageView view,
			CAnnotation roi, boolean docolor, boolean adjust) {
		// The docolor flag is stored in a static field, so it also changes behavior for other
		// instances.
		super(f, "Adjust Levels", location, adjustListener, null, false);
		if (instance != null) {
			System.out.println("LevelsDlg:Another dialog instance already opened");
		}
		m_Owner = f;
		m_OrigImage = img;
		m_ImageView = view;
		m_ROI = roi;
		LevelsDlg.docolors = docolor;
		m_AdjustMode = adjust;
		init();
	}

	public LevelsDlg() {
		m_MaxGray = 4096;
		AllocateArrays(m_MaxGray);
		if (instance != null) {
			System.out.println("LevelsDlg:Another dialog instance already opened");
		}
		instance = this;
	}

	/**
	 * Replaces both images with copies; if either argument is null, nothing changes. The
	 * original's bit depth is stored in m_BitDepth.
	 */
	public void setImages(BufferedImage originalImg, BufferedImage processedImg) {
		if (originalImg == null || processedImg == null)
			return;
		m_BitDepth = ImageTools.getBitDepth(originalImg);
		m_OrigImage = ImageTools.copyImageData(originalImg, null, m_BitDepth);

		m_ProcessedImage = ImageTools.copyImageData(processedImg, null,
				ImageTools.getBitDepth(processedImg));
	}

	@Override
	public void addNotify() {
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		// Once the dialog leaves the display hierarchy, clear drops its references to the owner,
		// view, ROI and buffers.
		super.removeNotify();
		clear();
	}

	@Override
	public void clear() {
		super.clear();
		m_Owner = null;
		m_ImageView = null;
		m_ROI = null;
		m_BufImgHisto = null;
		m_HistoPanel = null;
		m_OrigByteBuffer = null;
	}

	/**
	 * Restores the full range, gamma 1 and the default 2D gradient, then reruns initArrays, which
	 * recomputes the statistics and histogram. m_HistoPanel must already exist, so initGUI has to
	 * have run.
	 */
	public void reset() {
		m_Low = 0;
		m_High = m_MaxGray - 1;
		m_Gamma = 1.0;
		m_Sharpen = 0;
		m_Colors = PseudoColors.getDefaultPseudoColorsFor2D();
		m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
		if (gp != null)
			gp.repaint();
		initArrays();
		m_ResetDone = true;
		m_ResetDone = false;
		this.invalidate();
		this.repaint();
		m_HistoPanel.repaint();
	}

	/**
	 * Prepares the processed-image copy, the bit depth, statistics and the histogram of the
	 * original or ROI. It then resizes every table to the gray range and resets low and high to 0
	 * and m_MaxGray - 1.
	 */
	protected void initArrays() {
		int i, width, height, val;
		int total_pixels, k;
		short tmp2[] = null;
		m_Is2D = true;
		m_OrigByteBuffer = null;

		m_Width = 256;
		m_Height = 90;

		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_nBitsPerPixel = m_ImageView.getViewImage().getBitsPerPixel();
		}

		if (m_OrigImage != null) {
			// Copy original image for processing
			m_ProcessedImage = ImageTools.createCompatibleImage(m_OrigImage);
			ImageTools.copyImageData(m_OrigImage, m_ProcessedImage, m_nBitsPerPixel);

			// A 16-bit image whose maximum is at most 4095 is treated as 12-bit, so it gets 4096
			// bins instead of 65536; for example, a maximum of 3000 gives 4096 levels.
			if (m_nBitsPerPixel == 16) {
				tmp2 = ImageTools.getContiguousArray16(m_OrigImage);
				int result[] = ImageStatistics.getMinMax16(tmp2);
				if (result[1] <= 4095) // Possible 12-bit
					m_nBitsPerPixel = 12;
			}
		}
		// The lookup table and op are created only on first use. Statistics come from the cropped
		// ROI, with the crop re-read rather than the whole-image buffer reused.
		if (m_ROI != null) {
			if (m_LookupTable == null || m_LookupOp == null) {
				m_LookupTable = Lut.createLookupTable(m_nBitsPerPixel);
				m_LookupOp = new LookupOp(m_LookupTable, null);
			}

			// calculate statistics for ROI image
			calculateStatistics(ImageTools.cropImage(m_OrigImage, m_ROI.getAnnotation().getX1(),
					m_ROI.getAnnotation().getY1(), m_ROI.getAnnotation().getX2(), m_ROI.getAnnotation().getY2(), true),
					null);
		} else {

			// Color images in adjust mode get their min, max and average from the histogram pass
			// below instead.
			if ((m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) && m_AdjustMode) {
				System.out.println("LevelsDlg:initArrays:skip full statistics for color images in adjust mode");
				// don't use full statistics for color images in adjust mode
			} else {
				calculateStatistics(m_OrigImage, tmp2);
			}

		}

		// Color images are reduced to their largest channel, so 256 levels are enough.
		if (m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) {
			m_MaxGray = (int) Math.pow(2, 8);
		} else {
			m_MaxGray = (int) Math.pow(2, m_nBitsPerPixel);
		}

		// Every table is replaced here, which discards earlier contents; the histogram is rebuilt
		// below.
		AllocateArrays(m_MaxGray);

		width = 0;
		height = 0;
		if (m_OrigImage != null) {
			width = m_OrigImage.getWidth();
			height = m_OrigImage.getHeight();
		}

		// Defaults to the whole image; a ROI replaces it with the crop just below.
		m_BufImgHisto = m_OrigImage;
		total_pixels = width * height;
		for (i = 0; i < m_MaxGray; i++)
			m_Histo[i] = 0.0;

		// Old values are snapshotted first, then low and high span the full range of the new
		// depth, for example 0..4095 for 12-bit.
		m_OldThreshold = (int) m_Threshold;
		m_OldGamma = m_Gamma;
		m_Low = 0;
		m_High = m_MaxGray - 1;
		m_OldLow = (int) m_Low;
		m_OldHigh = (int) m_High;

		if (m_OrigImage != null) {

			// The pixel count becomes the ROI width times height, so the loops below read only the
			// cropped buffer's pixels.
			if (m_ROI != null) {
				int x1 = m_ROI.getAnnotation().getX1();
				int y1 = m_ROI.getAnnotation().getY1();
				int w = m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1();
				int h1 = m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1();
				int x2 = x1 + w;
				int y2 = y1 + h1;

				total_pixels = w * h1;
				m_BufImgHisto = ImageTools.cropImage(m_OrigImage, x1, y1, x2, y2, true);

			}
			// Each byte is masked to 0..255 before counting, so a signed byte such as -1 counts as
			// level 255.
			if (m_nBitsPerPixel == 8) {
				byte tmp[] = ImageTools.getContiguousArray8(m_BufImgHisto);
				for (i = 0; i < total_pixels; i++) {
					val = tmp[i] & 0xff;
					m_Histo[val] += 1;
				}
			} else if (m_nBitsPerPixel == 12 || m_nBitsPerPixel == 16) {
				short[] tmp = null;
				// Reuses the 16-bit buffer fetched for the 12-bit check. That buffer covers the
				// whole image, so it is only reused when no ROI crop was taken.
				if (tmp2 != null && m_ROI == null)
					tmp = tmp2;
				else
					tmp = ImageTools.getContiguousArray16(m_BufImgHisto);
				// Masking to 0..65535 keeps values unsigned; for 12-bit images every value is at
				// most 4095 and fits the 4096 bins.
				for (i = 0; i < total_pixels; i++) {
					val = tmp[i] & 0xffff;
					m_Histo[val] += 1;

				}
			} else if (m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) {

				int max;
				int gray;
				int k2 = 0;
				int min = 999;
				max = -999;
				if (m_BufImgHisto.getType() == BufferedImage.TYPE_INT_RGB
						|| m_BufImgHisto.getType() == BufferedImage.TYPE_INT_ARGB)
				{
					System.out.println("LevelsDlg:initArrays:calc small statistics for color images in adjust mode1");
					byte[] tmp22 = ImageTools
							.databufferIntToByte(m_BufImgHisto.getRaster().getDataBuffer());
					// k is the pixel count, three bytes per pixel, and is used for the average.
					k = tmp22.length / 3;

					for (i = 0; i < tmp22.length; i += 3) {
						int ro = tmp22[i] & 0xff;
						int go = tmp22[i + 1] & 0xff;
						int bo = tmp22[i + 2] & 0xff;
						if (ro > go && ro > bo) {
							gray = ro;
						} else if (go > bo) {
							gray = go;
						} else {
							gray = bo;
						}
						m_Histo[gray] += 1;
						k2 += gray;
						if (gray > max) {
							max = gray;
						}
						if (gray < min) {
							min = gray;
						}

					}
				} else {
					System.out
							.println("LevelsDlg:initArrays:calc small statistics for color images in adjust mode2");
					byte[] tmp24 = ImageTools.getContiguousArray24(m_BufImgHisto);
					m_OrigByteBuffer = tmp24;

					k = tmp24.length / 3;
					for (i = 0; i < k; i++) {
						gray = Math.max(Math.max(tmp24[3 * i] & 0xff, tmp24[3 * i + 1] & 0xff), tmp24[3 * i + 2] & 0xff);
						m_Histo[gray] += 1;
						k2 += gray;
						if (gray > max) {
							max = gray;
						}
						if (gray < min) {
							min = gray;
						}

					}
				}
				// In adjust mode these histogram-pass values become the statistics, replacing what
				// calculateStatistics may have set.
				if (m_AdjustMode) {
					m_Min = min;
					m_Max = max;
					m_Average = (double) k2 / (double) k;
				}
			}

		}

		// Identity tables, where level n maps to n, serve until doLevelsOp overwrites them.
		m_PlotLUTable[0] = 0;
		m_LinearLUTable[0] = 0;
		for (int n = 1; n < m_MaxGray; n++) {
			m_PlotLUTable[n] = n;
			m_LinearLUTable[n] = n;

		}
		calculatePlotHisto();
	}

	/**
	 * Builds the undecorated layout from top to bottom: the level label row, the optional color
	 * strip, the histogram, the low/gamma/high fields, a collapsible extras panel and the
	 * OK/Cancel row. Dragging inside the label row moves the window.
	 */
	private void initGUI() {
		setUndecorated(true);
		JPanel imagePanel, paintPanel;
		JLabel tmpLabel;

		paintPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		paintPanel.setPreferredSize(new Dimension(m_Width + 2, m_Height));
		paintPanel.setBackground(Color.WHITE);
		paintPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		this.getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		// The panel receives the current m_LogHisto reference and shows its draggable controls.
		m_HistoPanel = new HistoPanel(m_LogHisto, true);
		paintPanel.add(m_HistoPanel);

		imagePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		imagePanel.add(paintPanel);

		// create an extra panel
		m_ExtraPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// panel for zoom buttons
		JPanel zoomPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// add zoom buttons
		if (!m_AdjustMode) {

			// Shows the histogram's vertical scale factor; each button below changes it and
			// refreshes this label.
			final JLabel scalelabel = new JLabel(m_HistoPanel.getScale() + "");
			JButton button;
			// Multiplies the vertical scale by 1.2, making bars taller.
			AbstractAction upAction = new AbstractAction("\u2191") {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_HistoPanel.scaleUp();
					scalelabel.setText(m_HistoPanel.getScale() + "");
				}
			};
			AbstractAction resetScaleAction = new AbstractAction("1:1") {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_HistoPanel.setScale(1);
					scalelabel.setText(m_HistoPanel.getScale() + "");
				}
			};
			AbstractAction downAction = new AbstractAction("\u2193") {
				@Override
				public void actionPerformed(ActionEvent e) {
					m_HistoPanel.scaleDown();
					scalelabel.setText(m_HistoPanel.getScale() + "");
				}
			};

			button = new JButton(upAction);
			button.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
			button.setAlignmentY(0.0f);
			zoomPanel.add(button);
			zoomPanel.add(Box.createHorizontalStrut(4));

			button = new JButton(resetScaleAction);
			button.setAlignmentY(0.0f);
			zoomPanel.add(button);
			zoomPanel.add(Box.createHorizontalStrut(4));

			button = new JButton(downAction);
			button.setFont(new Font("Sans Serif", Font.PLAIN, RomexisLookAndFeel.getFontSize()));
			button.setAlignmentY(0.0f);
			zoomPanel.add(button);

			// Index panel
			m_MinMaxPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_MinMaxPanel.add(new JLabel("0"));
			m_MinMaxPanel.add(Box.createHorizontalGlue());
			m_MinMaxPanel.add(new JLabel("Levels"));
			m_MinMaxPanel.add(Box.createHorizontalGlue());
			m_MinMaxPanel.add(new JLabel(String.valueOf(m_MaxGray - 1)));
			this.add(m_MinMaxPanel);
		}

		// add a panel where gradient will be placed
		m_ColorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		if (docolors) {
			this.add(m_ColorPanel);
		}
		this.add(imagePanel);

		if (!m_AdjustMode) {
			// The low, gamma and high fields are filled from the fields by updateValues and
			// setValues, with gamma printed to two decimals.
			m_ValPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_LowTF = new RxTextField(4, 4);
			m_LowTF.setMaxLength(6);
			m_LowTF.setText("0");
			m_LowTF.setHorizontalAlignment(SwingConstants.CENTER);
			m_GammaTF = new RxTextField(4, 5);
			m_GammaTF.setText("1.0");
			m_GammaTF.setHorizontalAlignment(SwingConstants.CENTER);
			m_HighTF = new RxTextField(4, 4);
			m_HighTF.setMaxLength(6);
			m_HighTF.setText(String.valueOf(m_MaxGray - 1));
			m_HighTF.setHorizontalAlignment(SwingConstants.CENTER);

			m_ValPanel.add(m_LowTF);
			m_ValPanel.add(Box.createHorizontalGlue());
			m_ValPanel.add(m_GammaLabel);
			m_ValPanel.add(m_GammaTF);
			m_ValPanel.add(Box.createRigidArea(new Dimension(m_GammaIcon.getImage().getWidth(null), 0)));
			m_ValPanel.add(Box.createHorizontalGlue());
			m_ValPanel.add(m_HighTF);
			this.add(m_ValPanel);
		}

		final EMFit pvem;
		double tmph0 = m_Histo[0];
		m_Histo[0] = 0.0;
		pvem = null;
		m_Histo[0] = tmph0;
		// The strip's height is the fit button's height, halved for 2D. Its width leaves room for
		// the square arrow button, so a 26-pixel button gives h = 13 and, with m_Width 256, a
		// strip of 243 by 13.
		if (docolors) {
			gp = new GradientPanel(m_Owner);
			gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
			m_ColorPanel.setAlignmentX(0.0f);
			AbstractAction fitAction = new AbstractAction("F") {
				@Override
				public void actionPerformed(ActionEvent e) {
					pvem.StartEM();
				}
			};
			fitbutton = new JButton(fitAction);
			fitbutton.setAlignmentX(0.0f);
			fitbutton.setAlignmentY(0.0f);
			fitbutton.setToolTipText("Fit Color Range To Data");
			int h = fitbutton.getPreferredSize().height;

			if (m_Is2D)
				h /= 2;
			gp.setMinimumSize(new Dimension(m_Width - h, h));
			gp.setPreferredSize(new Dimension(m_Width - h, h));
			gp.setMaximumSize(new Dimension(m_Width - h, h));
			// gp must already exist, because createGradientMenu also sets its alignment.
			createGradientMenu(h, h);
			gp.setAlignmentY(0.0f);
			m_GradientButton.setAlignmentY(0.0f);
			m_ColorPanel.add(gp);
			m_ColorPanel.add(m_GradientButton);
			AbstractAction resetAction = new AbstractAction("R") {
				@Override
				public void actionPerformed(ActionEvent e) {
					gp.reset();
					gp.repaint();

				}
			};
			resetbutton = new JButton(resetAction);
			resetbutton.setToolTipText("Reset Color Range To Default");
			resetbutton.setAlignmentX(0.0f);
			resetbutton.setAlignmentY(0.0f);
			fitbutton.setAlignmentX(0.0f);
			fitbutton.setAlignmentY(0.0f);

		}

		if (!m_AdjustMode) {
			// various panels will be placed to this panel
			JPanel reslPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			lowpct = new RxTextField(4, 5);
			lowpct.setAlignmentY(0.0f);
			highpct = new RxTextField(4, 5);
			highpct.setAlignmentY(0.0f);
			lowpct.setText("0.01");
			lowpct.setHorizontalAlignment(SwingConstants.CENTER);
			highpct.setText("0.01");
			highpct.setHorizontalAlignment(SwingConstants.CENTER);
			tmpLabel = new JLabel("%");
			tmpLabel.setAlignmentY(0.0f);
			tmpLabel.setVerticalAlignment(SwingConstants.CENTER);
			// Matches the reset button's width on the left so the zoom buttons stay roughly
			// centered.
			if (docolors) {
				// add a rigid area so that the Zoom buttons are located
				// approximately under the text fields
				reslPanel.add(Box.createRigidArea(new Dimension((int) resetbutton.getPreferredSize().getWidth(), 0)));
			}
			reslPanel.add(Box.createHorizontalGlue());
			reslPanel.add(zoomPanel);
			reslPanel.add(Box.createHorizontalGlue());
			if (docolors) {
				reslPanel.add(resetbutton);
			}

			tmpLabel = new JLabel("%");
			tmpLabel.setAlignmentY(0.0f);
			tmpLabel.setVerticalAlignment(SwingConstants.CENTER);

			// add this panel to final panel
			this.add(reslPanel);

			// create a panel for checkboxes
			JPanel chkPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			m_OverlayChkBox = new JCheckBox("Overlay result histogram");
			m_LinearChkBox = new JCheckBox("Linear scale");

			// Toggling either box recomputes the plotted histogram, reruns the levels pass and
			// result histogram, and invalidates HistoPanel's cached plot, which paint would
			// otherwise reuse.
			AbstractAction myAction = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					calculatePlotHisto();
					updateValues();
					m_HistoPanel.updateGraphics();
				}
			};

			m_OverlayChkBox.addActionListener(myAction);
			m_LinearChkBox.addActionListener(myAction);
			JLabel minLabel = new JLabel(ResBase.L_MIN);
			JLabel maxLabel = new JLabel(ResBase.L_MAX);
			JLabel avgLabel = new JLabel(ResBase.L_AVERAGE);
			JLabel stdLabel = new JLabel(ResBase.L_STD_DEV);
			// The statistics labels capture m_Min, m_Max, m_Average and m_StdDev once, at build
			// time.
			JLabel minValue = new JLabel(String.valueOf(m_Min));
			JLabel maxValue = new JLabel(String.valueOf(m_Max));
			// Rounding mode 0 rounds away from zero at two decimals, so 12.341 is shown as 12.35.
			JLabel avgValue = new JLabel(String.valueOf((new BigDecimal(m_Average)).setScale(2, 0).doubleValue()));
			JLabel stdValue = new JLabel(String.valueOf((new BigDecimal(m_StdDev)).setScale(2, 0).doubleValue()));
			// Two rows of four cells: minimum and average in the first row, maximum and standard
			// deviation in the second, each label followed by its value.
			GridLayout layout = new GridLayout(2, 4, 10, 5);

			JPanel statsPanel = new JPanel(layout);
			statsPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
			statsPanel.setAlignmentX(0.0f);
			statsPanel.setAlignmentY(0.0f);

			statsPanel.add(minLabel);
			statsPanel.add(minValue);
			statsPanel.add(avgLabel);
			statsPanel.add(avgValue);
			statsPanel.add(maxLabel);
			statsPanel.add(maxValue);
			statsPanel.add(stdLabel);
			statsPanel.add(stdValue);

			minValue.setHorizontalAlignment(SwingConstants.RIGHT);
			maxValue.setHorizontalAlignment(SwingConstants.RIGHT);
			avgValue.setHorizontalAlignment(SwingConstants.RIGHT);
			stdValue.setHorizontalAlignment(SwingConstants.RIGHT);

			// add checkboxes
			chkPanel.add(m_OverlayChkBox);
			chkPanel.add(Box.createHorizontalGlue());
			chkPanel.add(m_LinearChkBox);

			// add extra panels to extra panel
			m_ExtraPanel.add(reslPanel);
			m_ExtraPanel.add(chkPanel);
			m_ExtraPanel.add(statsPanel);
			m_ExtraPanel.setVisible(false);

			this.add(m_ExtraPanel);
			// toggles the extra panel
			AbstractAction expandAction = new AbstractAction() {
				public void actionPerformed(ActionEvent evt) {
					if (m_ExtraPanel.isVisible()) {
						m_ExtraPanel.setVisible(false);
						m_ExpandButton.setIcon(m_ExpandDown);
						m_ExpandButton.setRolloverIcon(m_ExpandDownH);
						m_ExpandButton.setToolTipText("");
						pack();
					} else {
						m_ExtraPanel.setVisible(true);
						m_ExpandButton.setIcon(m_CollapseUp);
						m_ExpandButton.setRolloverIcon(m_CollapseUpH);
						m_ExpandButton.setToolTipText("");
						pack();
					}
				}
			};
			m_ExpandButton.addActionListener(expandAction);
			m_ExpandButton.setIcon(m_ExpandDown);
			m_ExpandButton.setRolloverIcon(m_ExpandDownH);
			m_ExpandButton.setPreferredSize(
					new Dimension(m_ExpandDownH.getImage().getWidth(null), m_ExpandDownH.getImage().getHeight(null)));
		}

		// mouseMoved records the screen start point and the window location only while the pointer
		// is over the label row, and otherwise clears the start point; dragging then moves the
		// window by the offset.
		addMouseMotionListener(new MouseMotionAdapter() {
			int nLocX = 0;
			int nLocY = 0;
			Point orig = null;
			Point loca = null;

			@Override
			public void mouseMoved(MouseEvent e) {

				if (m_MinMaxPanel != null) {
					if (m_MinMaxPanel.getBounds().contains(e.getPoint())) {

						Point p = new Point(e.getPoint());
						SwingUtilities.convertPointToScreen(p, e.getComponent());
						orig = p; // start point

						loca = getLocation();
					} else {
						orig = null;
					}
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				Point p = new Point(e.getPoint());
				SwingUtilities.convertPointToScreen(p, e.getComponent());
				final Point curp = p; // end point
				if (orig != null)
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {

							// move dialog by the drag offset
							nLocX = (loca.x - (orig.x - curp.x));
							nLocY = (loca.y - (orig.y - curp.y));
							setLocation(nLocX, nLocY);
						}
					});
			}

		});

		okCancelPanel = addOkCancelPanel();
		// The expand button goes first in the OK/Cancel row, and an equal-width strut at the end
		// balances it.
		okCancelPanel.add(m_ExpandButton, 0);
		okCancelPanel.add(Box.createRigidArea(new Dimension(m_ExpandDown.getImage().getWidth(null), 0)));

		pack();

		if (docolors) {
			// init histogram points
			m_Points = new Point2D[4];
			m_Colors = new Color[4];
			Point2D[] points = null;
			Color[] colors = null;

			if (points == null) {
				m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			} else {
				m_Points = points;
			}
			if (colors == null) {
				m_Colors = PseudoColors.getDefaultPseudoColorsFor2D();
			} else {
				m_Colors = colors;
			}

			saveOldGradientValues();

		}

		if (m_LocationX < 0)
			UITools.centerOnComponent(m_Owner, this);
		else
			this.setLocation(m_LocationX, m_LocationY);
	}

	/**
	 * Leaves only the histogram and extras visible; the null checks cover adjust mode, where the
	 * label and value rows are never created.
	 */
	public void hideLowerButtons() {
		okCancelPanel.setVisible(false);
		if (m_MinMaxPanel != null) {
			m_MinMaxPanel.setVisible(false);
		}

		if (m_ValPanel != null) {
			m_ValPanel.setVisible(false);
		}
	}

	@Override
	public void create_GUI() {
	}

	@Override
	public void mouseDragged(int x, int y) {
	}

	/**
	 * Builds the preset popup. A horizontal gray ramp, m_Width by hh, is rendered through each
	 * default color set, and each result becomes a menu item's picture.
	 */
	protected void createGradientMenu(int h, int hh) {
		m_GradientButton = new JButton();
		m_GradientButton.setPreferredSize(new Dimension(h, hh));
		m_GradientButton.setMinimumSize(new Dimension(h, hh));
		m_GradientButton.setMaximumSize(new Dimension(h, hh));
		m_GradientButton.setIcon(m_ArrowDown);
		m_GradientButton.setRolloverIcon(m_ArrowDownH);
		m_GradientButton.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				// The popup opens just below the color strip.
				m_Popup.show(m_ColorPanel, 0, m_ColorPanel.getHeight());
			}
		});

		gp.setAlignmentY(0.0f);
		m_GradientButton.setAlignmentY(0.0f);

		// Create Popup Menu
		m_Popup = new JPopupMenu();
		byte data[] = new byte[m_Width * hh];
		for (int i = 0; i < hh; i++) {
			for (int j = 0; j < m_Width; j++) {
				// The ramp value is j / (m_Width / 256); with m_Width 256 each column j holds j,
				// and with 512 each value spans two columns.
				data[(i * m_Width) + j] = (byte) (j / (m_Width / 256));
			}
		}
		BufferedImage grayImg = ImageTools.createGrayscaleImage(m_Width, hh, data);
		m_Sets = PseudoColors.getNumOfDefaultSets();
		BufferedImage menuImg[] = new BufferedImage[m_Sets];
		m_MenuItems = new GradientMenuItem[m_Sets];
		MenuItemListener mil = new MenuItemListener();
		for (int i = 0; i < m_Sets; i++) {
			menuImg[i] = new BufferedImage(m_Width, hh, BufferedImage.TYPE_INT_ARGB);
			PseudoColors.getPseudoImage(grayImg, menuImg[i], PseudoColors.getDefaultPseudoPointsFor2D(),
					PseudoColors.getDefaultPseudoColors(i));
			m_MenuItems[i] = new GradientMenuItem(menuImg[i]);
			m_MenuItems[i].setPreferredSize(new Dimension(m_Width - 6, 14));
			m_MenuItems[i].addActionListener(mil);
			m_Popup.add(m_MenuItems[i]);
		}
	}

	/**
	 * Derives the plotted heights, cumulative fractions, extremes and plot maximum, all excluding
	 * level 0. The cumulative divisor is the histogrammed pixel count minus the level-0 count. For
	 * example, 100 pixels with 20 at level 0 give 80, and 8 pixels at level 1 give a cumulative
	 * 0.1. The square root compresses counts 10000 and 100 to heights 100 and 10.
	 */
	protected void calculatePlotHisto() {
		int i;

		for (i = 1; i < m_MaxGray; i++) {
			if (m_Histo[i] > 0.0)
				if ((m_LinearChkBox != null && m_LinearChkBox.isSelected()))
					m_LogHisto[i] = m_Histo[i];
				else
					m_LogHisto[i] = Math.sqrt(m_Histo[i]);
			else
				m_LogHisto[i] = 0.0;
		}

		if (m_Histo.length < 2) {
			return;
		}
		maxhisto = 1;
		minhisto = 1;
		maxhistoval = minhistoval = m_Histo[1];
		double total_len = (double) (m_BufImgHisto.getWidth() * m_BufImgHisto.getHeight());
		total_len -= m_Histo[0];
		double current_sum = 0.0;
		double total_sum = 0.0;
		for (i = 1; i < m_MaxGray; i++) {
			double v = m_Histo[i];
			total_sum += v;
			v /= total_len;
			current_sum += v;
			m_Cumulative[i] = current_sum;
			// Because this is else-if, a level that sets a new minimum is not tested for a new
			// maximum in the same step; both start from level 1's count.
			if (m_Histo[i] < minhistoval) {
				minhistoval = m_Histo[i];
				minhisto = i;
			} else if (m_Histo[i] > maxhistoval) {
				maxhistoval = m_Histo[i];
				maxhisto = i;
			}
		}
		if ((m_LinearChkBox != null && m_LinearChkBox.isSelected()))
			maxlogval = maxhistoval;
		else
			maxlogval = Math.sqrt(maxhistoval);
	}

	/**
	 * Replaces every per-level table with a zeroed array of the same length len.
	 */
	protected void AllocateArrays(int len) {
		m_Histo = new double[len];
		m_LogHisto = new double[len];
		m_HistoSorted = new int[len];
		m_Cumulative = new double[len];
		m_NewLUTable8 = new byte[len];
		m_NewLUTable16 = new short[len];
		m_PlotLUTable = new int[len];
		m_LinearLUTable = new int[len];
	}

	/**
	 * Returns low, high, the level count and the filter index, all truncated to int.
	 */
	public int[] getRange() {
		int[] range = { (int) this.m_Low, (int) this.m_High, m_MaxGray, (int) m_Sharpen };
		return range;
	}

	public double getGamma() {
		return this.m_Gamma;
	}

	/**
	 * Stores new parameters and runs the levels pass with m_AdjustListeners set to null for the
	 * call, so this update is not broadcast as adjustmentAccepted; the list is restored afterward.
	 * m_HistoPanel must exist.
	 */
	public void updateValues(int low, int high, double gamma, int filterIdx) {

		m_Low = low;
		m_High = high;
		m_Gamma = gamma;
		this.m_Sharpen = filterIdx;
		LinkedList<IAdjustListener> listeners = m_AdjustListeners;
		m_AdjustListeners = null;
		this.updateValues();
		m_AdjustListeners = listeners;
		this.invalidate();
		this.repaint();
		m_HistoPanel.repaint();

	}

	/**
	 * Only stores the values and refreshes the fields and panel; it neither runs the levels pass
	 * nor notifies anyone. Locale.US keeps a period, so 1.5 prints as "1.50".
	 */
	public void setValues(int low, int high, double g, int filterIdx) {
		m_Low = low;
		m_High = high;
		m_Gamma = g;
		m_Sharpen = filterIdx;
		if ((m_LowTF != null) && (m_HighTF != null) && (m_GammaTF != null)) {

			m_LowTF.setText(Integer.toString((int) m_Low));
			m_HighTF.setText(Integer.toString((int) m_High));
			String s = String.format(java.util.Locale.US, "%.2f", m_Gamma);
			m_GammaTF.setText(s);
		}
		this.invalidate();
		this.repaint();
		if (m_HistoPanel != null) {
			m_HistoPanel.repaint();
		}
	}

	/**
	 * Main update path. It syncs the fields, runs doLevelsOp into m_ProcessedImage, gives the view
	 * that image, repaints through the single listener, sends each registered listener a levels
	 * op, then histograms the displayed image into 256 bins for the overlay. It does nothing
	 * without both an original image and a view.
	 */
	public void updateValues() {
		if (m_OrigImage == null || m_ImageView == null)
			return;

		int total_pixels;
		total_pixels = m_OrigImage.getWidth() * m_OrigImage.getHeight();

		if ((m_LowTF != null) && (m_HighTF != null) && (m_GammaTF != null)) {
			m_LowTF.setText(Integer.toString((int) m_Low));
			m_HighTF.setText(Integer.toString((int) m_High));
			String s = String.format(java.util.Locale.US, "%.2f", m_Gamma);
			m_GammaTF.setText(s);
		}

		CDecodedImage.doLevelsOp(m_nBitsPerPixel, m_ROI, m_LookupTable, m_LookupOp, m_Low, m_High, m_Gamma, m_Sharpen,
				m_OrigImage, m_ProcessedImage, m_PlotLUTable, m_LinearLUTable, m_NewLUTable8, m_NewLUTable16,
				m_MaxGray);

		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_ImageView.getViewImage().setProcessedImage(m_ProcessedImage);
		}

		if (m_AdjustListener != null) {
			if (m_ImageView != null) {
				if (m_ImageView.getViewImage() != null) {
					m_ImageView.getViewImage().resetDisplayImage();
				}
				m_ImageView.resetDisplayImage();
			}
			m_AdjustListener.repaintFrame();
		}

		if (!m_ResetDone) {
			if (m_AdjustListeners != null && !m_AdjustListeners.isEmpty()) {
				for (IAdjustListener listener : m_AdjustListeners) {
					// Each listener gets its own CImageOp carrying low, high, gamma and filter
					// amount.
					CImageOp rop = new CImageOp(CImageOp.OP_LEVELS, m_ROI);
					rop.setMinVal((int) m_Low);
					rop.setMaxVal((int) m_High);
					rop.setGamma(m_Gamma);
					rop.setFilterAmount(m_Sharpen);
					listener.adjustmentAccepted(rop);
				}
			}
		}
		m_ResetDone = false;
		byte[] tmp2 = null;
		BufferedImage bi = null;
		// ROI corners are in image coordinates and are scaled by the view zoom with +0.5 rounding;
		// for example, X1 = 11 at zoom 1.5 gives 16.5 + 0.5, so 17.
		if (m_ROI != null) {
			double zoom = m_ImageView.getZoomFactor();
			int xx = (int) ((m_ROI.getAnnotation().getX1() * zoom) + 0.5);
			int yy = (int) ((m_ROI.getAnnotation().getY1() * zoom) + 0.5);

			int ww = (int) (((m_ROI.getAnnotation().getX2() - m_ROI.getAnnotation().getX1()) * zoom) + 0.5);
			int hh = (int) (((m_ROI.getAnnotation().getY2() - m_ROI.getAnnotation().getY1()) * zoom) + 0.5);

			int x2 = xx + ww;
			int y2 = yy + hh;
			bi = ImageTools.cropImage(m_ImageView.getDisplayImage(), xx, yy, x2, y2, true);

		} else {
			bi = m_ImageView.getDisplayImage();
		}
		if (bi != null) {
			int i, val;
			int display_pixels = bi.getWidth() * bi.getHeight();
			double[] t = new double[256];

			if (m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) {
				// Packed int pixels are read directly: red from bits 16-23, green from 8-15 and
				// blue from 0-7, with gray again the largest channel.
				if (bi.getType() == BufferedImage.TYPE_INT_RGB || bi.getType() == BufferedImage.TYPE_INT_ARGB) {
					System.out.println("LevelsDlg:updateValues:calc histo for color images in adjust mode1");
					int[] tmp22 = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
					int gray, ro, go, bo;
					for (i = 0; i < tmp22.length; i++) {
						gray = 0;
						val = tmp22[i];
						ro = ((val & 0xff0000) >> 16);
						go = (((val & 0x00ff00) >> 8));
						bo = ((val & 0x0000ff));
						if (ro > go && ro > bo) {
							gray = ro;
						} else if (go > bo) {
							gray = go;
						} else {
							gray = bo;
						}
						t[gray] += 1;
					}
				} else {
					byte[] tmp2b = ImageTools.getContiguousArray24(bi);
					int k = tmp2b.length / 3;
					for (i = 0; i < k; i++) {
						int gray = Math.max(Math.max(tmp2b[3 * i] & 0xff, tmp2b[3 * i + 1]
								& 0xff), tmp2b[3 * i + 2] & 0xff);
						t[gray] += 1;
					}
				}

			} else {
				// Non-color sources are histogrammed from the 8-bit display image, so the result
				// histogram always has 256 bins whatever the source depth.
				tmp2 = ImageTools.getContiguousArray8(bi);
				for (i = 0; i < display_pixels; i++) {
					val = tmp2[i];
					val &= 0xff;
					++t[val];
				}
			}
			updateResultHistogram(t);
		} else {
			System.out.println("LevelsDlg:updateValues:display image is null!");
		}

	}

	/**
	 * Computes min, max, mean and population standard deviation, dividing by N, of the image or
	 * ROI crop. For 8-bit values 2, 4 and 6 the mean is 4 and the deviation is sqrt(8/3), about
	 * 1.63. In adjust mode the second pass is skipped and m_StdDev becomes 0.
	 */
	protected void calculateStatistics(BufferedImage bi, short[] shortBuff) {
		int j;
		long sum = 0;
		// The starting minimum of 255 covers 8-bit and max-channel values; the 16-bit branch
		// starts its own minimum at 65535.
		int maxValue = 0, minValue = 255, value = 0;
		int k;
		double length = 0;
		double mse = 0; // standard deviation
		byte[] tmp;
		if (m_nBitsPerPixel == 8) {
			tmp = ImageTools.getContiguousArray8(bi);
			length = tmp.length;
			for (j = 0; j < tmp.length; j++) {
				value = tmp[j] & 0xff;
				sum += value;
				if (value > maxValue)
					maxValue = value;
				if (value < minValue)
					minValue = value;
			}
			m_Min = minValue;
			m_Max = maxValue;
			m_Average = (double) sum / length;
			if (!m_AdjustMode) {
				for (j = 0; j < tmp.length; j++) {
					value = tmp[j] & 0xff;
					mse += (value - m_Average) * (value - m_Average);
				}
				mse = Math.sqrt(mse / length);
			}
		} else if (m_nBitsPerPixel == 12 || m_nBitsPerPixel == 16) {
			int minVal = 65535; // max unsigned short
			int valInt;
			short[] tmp2;
			// A whole-image buffer already fetched by initArrays is reused; ROI calls pass null so
			// that the crop is read.
			if (shortBuff != null)
				tmp2 = shortBuff;
			else
				tmp2 = ImageTools.getContiguousArray16(bi);
			length = tmp2.length;
			for (j = 0; j < length; j++) {
				valInt = tmp2[j] & 0xffff;
				sum += valInt;
				if (valInt > maxValue)
					maxValue = valInt;
				if (valInt < minVal)
					minVal = valInt;
			}
			m_Min = minVal;
			m_Max = maxValue;
			m_Average = (double) sum / length;
			if (!m_AdjustMode) {
				for (j = 0; j < length; j++) {
					valInt = tmp2[j] & 0xffff;
					mse += (valInt - m_Average) * (valInt - m_Average);
				}
				mse = Math.sqrt(mse / length);
			}
		} else if (m_nBitsPerPixel == 24 || m_nBitsPerPixel == 32) {

			tmp = ImageTools.getContiguousArray24(bi);
			k = tmp.length / 3;
			int red, green, blue;
			for (j = 0; j < k; j++) {
				red = tmp[3 * j] & 0xff;
				green = tmp[3 * j + 1] & 0xff;
				blue = tmp[3 * j + 2] & 0xff;
				// Uses the same largest-channel gray as the histogram, so the statistics match the
				// plotted data.
				value = Math.max(Math.max(red, green), blue);
				sum += value;
				if (value > maxValue)
					maxValue = value;
				if (value < minValue)
					minValue = value;
			}
			m_Min = minValue;
			m_Max = maxValue;
			m_Average = (double) sum / (double) k;
			if (!m_AdjustMode) {
				for (j = 0; j < k; j++) {
					value = Math.max(Math.max(tmp[3 * j] & 0xff, tmp[3 * j + 1] & 0xff), tmp[3 * j + 2] & 0xff);
					mse += (value - m_Average) * (value - m_Average);
				}
				mse = Math.sqrt(mse / (double) (k));
			}
		}
		m_StdDev = mse;
	}

	/**
	 * Deep-copies the current stops and colors. The snapshot arrays are sized from the first call
	 * and reused afterward; m_Points and m_Colors must be non-null.
	 */
	protected void saveOldGradientValues() {
		if (m_OldPoints == null) {
			m_OldPoints = new Point2D[m_Points.length];
		}
		if (m_OldColors == null) {
			m_OldColors = new Color[m_Colors.length];
		}
		for (int i = 0; i < m_Points.length; i++) {
			m_OldPoints[i] = new Point2D.Double(m_Points[i].getX(), m_Points[i].getY());
		}
		for (int i = 0; i < m_Colors.length; i++) {
			m_OldColors[i] = new Color(m_Colors[i].getRGB());
		}
	}

	/**
	 * Copies the snapshot back element by element into the current arrays, so the current arrays
	 * must not be longer than the snapshot. It returns without change if any array is null.
	 */
	protected void setOldGradientValuesBack() {
		if (m_OldPoints == null)
			return;
		if (m_OldColors == null)
			return;
		if (m_Points == null)
			return;
		if (m_Colors == null)
			return;
		for (int i = 0; i < m_Points.length; i++) {
			m_Points[i] = new Point2D.Double(m_OldPoints[i].getX(), m_OldPoints[i].getY());
		}
		for (int i = 0; i < m_Colors.length; i++) {
			m_Colors[i] = new Color(m_OldColors[i].getRGB());
		}
	}

	/**
	 * Hands the current colors and stops to the view's image, refreshes its screen image and
	 * repaints the frame through the listener.
	 */
	public void updateColorsToRenderer() {
		if (m_ImageView != null && m_ImageView.getCImage() != null) {
			m_ImageView.getCImage().setPseudoColors(m_Colors);
			m_ImageView.getCImage().setPseudoPoints(m_Points);
			m_ImageView.updateScreenImage();
		}

		if (m_AdjustListener != null) {
			m_AdjustListener.repaintFrame();
		}
	}

	public static void updateResultHistogram() {
	}

	/**
	 * Turns display-image counts into 0..1 heights, modifying histo in place. The square root is
	 * applied only when the linear box exists and is unchecked. The maximum is taken over bins
	 * 1..255, so a large bin 0 does not flatten the rest; for example, bin 0 at 500 with a maximum
	 * of 100 elsewhere is clamped to 1.
	 */
	private void updateResultHistogram(double[] histo) {
		int i;

		if (m_LinearChkBox != null && !m_LinearChkBox.isSelected()) {
			for (i = 0; i < 256; i++) {
				histo[i] = Math.sqrt(histo[i]);
			}
		}

		double tmp = 0;
		double logmax = histo[1];
		double logmin = histo[1];
		for (i = 2; i < 256; i++) {
			if (histo[i] > logmax) {
				logmax = histo[i];
			}
		}
		for (i = 0; i < 256; i++) {
			tmp = (float) histo[i] / (float) logmax;
			if (tmp > 1.f)
				tmp = 1.f;
			m_ResultHisto[i] = (float) tmp;
		}

	}

	@Override
	public void setVisible(boolean visible) {
		// The first call, even setVisible(false), runs the levels pass once so the view and
		// overlay are filled before showing.
		if (first) {
			first = false;
			this.updateValues();
		}

		super.setVisible(visible);

	}

	/**
	 * Puts the original image back as the view image's processed image and reports a levels op
	 * with low, high and gamma to the single listener before disposing.
	 */
	@Override
	public void onOK() {
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
		}

		if (m_AdjustListener != null) {
			CImageOp rop = new CImageOp(CImageOp.OP_LEVELS, m_ROI);
			rop.setMinVal((int) m_Low);
			rop.setMaxVal((int) m_High);
			rop.setGamma(m_Gamma);

			m_AdjustListener.adjustmentAccepted(rop);
		}

		dispose();
	}

	/**
	 * Restores and republishes the gradient snapshot, puts the original back into the view image
	 * and reports a rejection before disposing.
	 */
	@Override
	public void onCancel() {
		setOldGradientValuesBack();
		updateColorsToRenderer();
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			m_ImageView.getViewImage().setProcessedImage(m_OrigImage);
		}
		if (m_AdjustListener != null) {
			m_AdjustListener.adjustmentRejected();
		}

		dispose();
	}

	/**
	 * Draws the preset's gradient image over the normal menu item at its top-left corner.
	 */
	public class GradientMenuItem extends JMenuItem {
		private BufferedImage m_Image;

		public GradientMenuItem(BufferedImage image) {
			m_Image = image;
		}

		@Override
		protected final void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.drawImage(m_Image, 0, 0, null);
		}
	}

	/**
	 * Draws the source histogram into a cached image, then on every paint adds the result overlay
	 * and the adjustment lines. m_Dragging is -1 for none, 0 for low, 1 for gamma, 2 for high and
	 * 3 for threshold.
	 */
	public class HistoPanel extends JPanel {
		double m_Histogram[];
		double m_MaxVal;

		Point m_DragInit = null;
		int m_Dragging = -1;

		public HistoPanel(double histo[], boolean showControls) {
			m_Histogram = histo;
			m_ShowControls = showControls;
			m_PaintBufferCurrent = false;

			setBackground(Color.WHITE);
			// The width is still zero before layout, so these start near zero; drawAdjustmentLines
			// sets the real positions on the first paint.
			m_GammaLine = getWidth() / 2 - 1;
			m_HighLine = getWidth() - 1;

			if (m_ShowControls) {
				addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent m) {
						// A press within five pixels of a line selects it for dragging.
						checkPoint(m.getPoint());
					}

					@Override
					public void mouseReleased(MouseEvent m) {
						m_DragInit = null;
						m_Dragging = -1;
						repaint();
					}
				});

				addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent m) {
						checkPoint(m.getPoint());
						if (m_DragInit == null) {
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						} else {
							setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
						}
					}

					@Override
					public void mouseDragged(MouseEvent m) {
						Point p = m.getPoint();
						Dimension dim = getSize();
						if (m_Dragging == 0) {
							// Pixel x maps linearly to a level. For example, a 256-pixel panel
							// with 4096 levels maps x = 64 to 1024, which is then kept at least
							// one below high and inside the range.
							m_Low = (double) m_MaxGray / (dim.getWidth()) * ((double) p.x);

							if (m_Low > m_High - 1) {
								m_Low = m_High - 1;
							}

							if (m_Low < 0) {
								m_Low = 0;
							}

							if (m_Low > m_MaxGray - 1) {
								m_Low = m_MaxGray - 1;
							}
							repaint();
							// Every drag step reruns the full levels pass, so the image updates
							// live.
							updateValues();
						}

						if (m_Dragging == 1) {
							// The left half maps 10 down to 1 and the right half 1 down to 0.1.
							// With width 256, x = 64 gives 5.5, x = 128 gives 1.0 and x = 192
							// gives 0.55.
							if (p.x < dim.getWidth() / 2.0) {
								m_Gamma = 10.0 - 9.0 / (dim.getWidth() / 2.0) * ((double) p.x);
							} else {
								m_Gamma = 1.0 - 0.9 / (dim.getWidth() / 2.0) * ((double) p.x - dim.getWidth() / 2.0);
							}
							if (m_Gamma < 0.100) {
								m_Gamma = 0.100;
							}
							if (m_Gamma > 9.99) {
								m_Gamma = 9.99;
							}
							repaint();
							updateValues();
						}

						if (m_Dragging == 2) {
							// Mirrors the low handle: high stays at least one above low and within
							// the range.
							m_High = (double) m_MaxGray / (dim.getWidth()) * ((double) p.x);
							if (m_High < 0) {
								m_High = 0;
							}
							if (m_High < m_Low + 1) {
								m_High = m_Low + 1;
							}
							if (m_High > m_MaxGray - 1) {
								m_High = m_MaxGray - 1;
							}
							repaint();
							updateValues();
						}

						if (m_Dragging == 3) {
							m_Threshold = (double) m_MaxGray / (dim.getWidth()) * ((double) p.x);
							if (m_Threshold < 0) {
								m_Threshold = 0;
							}
							if (m_Threshold > m_MaxGray - 1) {
								m_Threshold = m_MaxGray - 1;
							}
							repaint();
							updateValues();
						}
					}
				});
			}
		}

		public GradientPanel getGradientPanel() {
			return gp;
		}

		/**
		 * Tests low, gamma, high and then threshold; the first line within five pixels wins, so a
		 * low line overlapping gamma is picked as low. The threshold is tested only when colors
		 * are enabled.
		 */
		private void checkPoint(Point p) {
			m_DragInit = null;
			m_Dragging = -1;
			if (p.x > m_LowLine - 5 && p.x < m_LowLine + 5) {
				m_DragInit = p;
				m_Dragging = 0;
			} else if (p.x > m_GammaLine - 5 && p.x < m_GammaLine + 5) {
				m_DragInit = p;
				m_Dragging = 1;
			} else if (p.x > m_HighLine - 5 && p.x < m_HighLine + 5) {
				m_DragInit = p;
				m_Dragging = 2;
			} else if (LevelsDlg.docolors && p.x > m_ThresholdLine - 5 && p.x < m_ThresholdLine + 5) {
				m_DragInit = p;
				m_Dragging = 3;
			}
		}

		double yscale = 1.0;

		public void scaleUp() {
			m_PaintBufferCurrent = false;
			yscale *= 1.2;
			repaint();
		}

		public void scaleDown() {
			m_PaintBufferCurrent = false;
			yscale /= 1.2;
			repaint();
		}

		public double getScale() {
			return yscale;
		}

		public void setScale(double scale) {
			m_PaintBufferCurrent = false;
			yscale = scale;
			repaint();
		}

		/**
		 * Forces paint to rebuild the cached histogram image.
		 */
		public void updateGraphics() {
			m_PaintBufferCurrent = false;
			repaint();
		}

		public BufferedImage getBuffer() {
			return m_Buffer;
		}

		/**
		 * Installs an external image as the cached background and marks it current, so paint draws
		 * it instead of rebuilding.
		 */
		public void setPaintBuffer(BufferedImage bi) {
			m_PaintBuffer = bi;
			m_PaintBufferCurrent = true;
			repaint();
		}

		BufferedImage m_Buffer = null;
		BufferedImage m_PaintBuffer = null;
		boolean m_PaintBufferCurrent = false;
		boolean m_ShowControls = true;
		int m_LowLine = 0;
		int m_HighLine = 511;
		int m_GammaLine = 255;
		int m_ThresholdLine = 127;

		/**
		 * While the cache is current, only the cached image, overlay and lines are drawn.
		 * Otherwise the histogram is re-rendered: grid lines, then one vertical bar per level of
		 * height m_Histogram[i] * yd. The buffers are created at the first paint with the panel's
		 * size and then reused.
		 */
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (m_PaintBufferCurrent) {
				g.drawImage(m_PaintBuffer, 0, 0, null);
				drawResultHistogram(g);
				if (m_ShowControls == true) {
					drawAdjustmentLines(g);
				}
				return;
			}
			Dimension dim = getSize();
			if (m_Buffer == null)
				m_Buffer = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
			if (m_PaintBuffer == null)
				m_PaintBuffer = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2 = m_Buffer.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, dim.width, dim.height);

			g2.setColor(Color.LIGHT_GRAY);
			g2.setStroke(new BasicStroke(0.5f));
			double x_interval = dim.getWidth() / 10.0;
			double x1 = 0.0;
			double y1 = 0;
			double x2 = 0.0;
			double y2 = dim.getHeight();
			// Nine vertical grid lines at each tenth of the width.
			for (int i = 0; i < 9; i++) {
				x1 = x1 + x_interval;
				x2 = x2 + x_interval;
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}
			x1 = 0.;
			y1 = 0.;
			x2 = dim.getWidth();
			y2 = 0.;
			double y_interval = 0;
			if (m_Is2D) {
				y_interval = dim.getHeight() / 50.0;
			} else {
				y_interval = dim.getHeight() / 100.0;
			}
			// In linear mode the height gets four equal divisions.
			if (m_LinearChkBox != null && m_LinearChkBox.isSelected()) {
				int divisions = 4;
				y_interval = dim.getHeight() / (double) (divisions);
				for (int i = 0; i < divisions; i++) {
					g2.draw(new Line2D.Double(x1, i * y_interval, x2, i * y_interval));
				}
			} else
				for (int i = 0; i < 90; i++) {
					y1 = y1 + y_interval;
					y2 = y2 + y_interval;
					if (y1 > dim.getHeight())
						break; // draw only small horizontal lines for 2D images
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
					y_interval *= y_interval;
				}

			// For example, height 90 with maxlogval 100 gives yd 0.9, so a level with a plotted
			// height of 50 draws a 45-pixel bar at yscale 1.
			double yd = dim.getHeight() / maxlogval;
			yd *= yscale;
			// With 256 pixels and 4096 levels, bars are about 0.0625 pixels apart, so many levels
			// share one pixel column.
			double xd = dim.getWidth() / (m_MaxGray - 1);
			x1 = 0;
			y1 = dim.getHeight();
			x2 = 0;
			y2 = 0;
			g2.setColor(Color.BLACK);

			Composite comp = g2.getComposite();
			float alpha = 0.40f;
			// Deep images overlap many bars per column, so they use a lighter 0.4 alpha; 8-bit
			// uses 0.9.
			if (m_nBitsPerPixel == 8) {
				alpha = 0.90f;
			}
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

			for (int i = 1; i < m_MaxGray; i++) {
				x1 = x1 + xd;
				x2 = x2 + xd;
				y2 = dim.getHeight() - m_Histogram[i] * yd;
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}

			g2.setComposite(comp);
			g2.dispose();
			// The finished plot is copied into m_PaintBuffer and marked current, so repaints
			// during drags skip the redraw.
			m_PaintBuffer.getGraphics().drawImage(m_Buffer, 0, 0, null);
			g.drawImage(m_PaintBuffer, 0, 0, null);
			m_PaintBufferCurrent = true;
			drawResultHistogram(g);
			if (m_ShowControls) {
				drawAdjustmentLines(g);
			}
		}

		/**
		 * Draws the 0..1 result histogram scaled to the panel height: vertical bars at 0.55 alpha
		 * when "Overlay" is checked, otherwise a polyline through every bin.
		 */
		private void drawResultHistogram(Graphics g) {
			Dimension dim = getSize();
			Graphics2D g2 = (Graphics2D) g;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int i;
			double zero;
			zero = 0.;
			double x1 = 0;
			double y1 = dim.getHeight() - 1.;
			double x2 = 0;
			double y2 = 0;

			float[] rhist = m_ResHisto3d;
			if (m_Is2D) {
				rhist = m_ResultHisto;
			}
			if (m_OverlayChkBox != null && m_OverlayChkBox.isSelected()) {
				double xd = dim.getWidth() / (m_ResultHisto.length - 1);
				x1 = 0.;
				y1 = dim.getHeight();
				x2 = 0.;
				y2 = 0.;
				double yd = dim.getHeight();
				zero = 0.;

				g2.setColor(Color.CYAN.darker());
				Composite comp = g2.getComposite();
				g2.setStroke(new BasicStroke(1.0f));
				float alpha = 0.55f;

				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

				for (i = 1; i < m_ResultHisto.length; i++) {
					x1 = x1 + xd;
					x2 = x2 + xd;
					y2 = dim.getHeight() - (rhist[i] * yd);
					g2.draw(new Line2D.Double(x1, y1, x2, y2));
				}

				g2.setComposite(comp);
			} else {
				g2.setStroke(new BasicStroke(1f));

				GeneralPath path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, m_ResultHisto.length);
				path.moveTo(0, (float) (dim.getHeight() - dim.getHeight() * rhist[0]));

				float xd = (float) dim.getWidth() / m_ResultHisto.length;

				for (i = 0; i < m_ResultHisto.length; i++) {
					path.lineTo(i * xd, (float) (dim.getHeight() - dim.getHeight() * rhist[i]));
				}

				g2.setColor(Color.CYAN.darker());
				g2.draw(path);
			}
		}

		/**
		 * Draws the blue transfer curve from m_PlotLUTable, then the gamma, low and high lines.
		 * Their pixel positions are saved in the m_*Line fields that checkPoint hit-tests against.
		 */
		private void drawAdjustmentLines(Graphics g) {
			Dimension dim = getSize();
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			double x1, x2, y1, y2;
			g2.setStroke(new BasicStroke(0.25f));
			g2.setColor(Color.BLUE);
			double yd = dim.getHeight() / m_MaxGray;
			double xd = dim.getWidth() / m_MaxGray;
			x1 = 0.0;
			y1 = dim.getHeight() - 1.0;
			x2 = 0.0;
			y2 = 0.0;
			for (int i = 0; i < m_MaxGray; i++) {

				x2 = x1;
				y2 = y1;
				x1 = xd * (double) (i);
				y1 = (dim.getHeight() - 1.0) - yd * m_PlotLUTable[i];
				// Outputs above the top are clamped to y = 0.
				if (y1 < 0) {
					y1 = 0;
				}
				g2.draw(new Line2D.Double(x1, y1, x2, y2));
			}

			g2.setStroke(new BasicStroke(2.0f));
			g2.setColor(Color.GREEN);

			double x = 0.;
			if (m_Gamma >= 1.0) {
				// This inverts the drag mapping: with width 257, gamma 5.5 gives 128 - 128 / 9 *
				// 4.5, which is 64.
				x = (dim.getWidth() - 1.) / 2.0 - ((dim.getWidth() - 1.) / 2.0 / 9.0) * (m_Gamma - 1.0);
			} else {
				x = (dim.getWidth() - 1.) / 2.0 + ((dim.getWidth() - 1.) / 2.0 / 0.9) * (1.0 - m_Gamma);
			}
			y1 = 0.;
			x2 = x;
			y2 = dim.getHeight();
			g2.draw(new Line2D.Double(x, y1, x2, y2));
			if (m_Dragging == 1)
				this.paintString(g2, dim, x, y1, x2, y2, String.format(java.util.Locale.US, "%.2f", m_Gamma));
			m_GammaLine = (int) x;

			g2.setColor(Color.RED);
			double xx = m_Low;
			if (xx < 0)
				xx = 0;
			// Low is clamped at zero and high at m_MaxGray - 1 before being scaled to pixels.
			x = ((dim.getWidth() - 1.) / (m_MaxGray - 1)) * xx;
			x2 = x;
			g2.draw(new Line2D.Double(x, y1, x2, y2));
			if (m_Dragging == 0)
				this.paintString(g2, dim, x, y1, x2, y2, Integer.toString((int) m_Low));
			m_LowLine = (int) x;

			xx = m_High;
			if (xx > m_MaxGray - 1) {
				xx = m_MaxGray - 1;
			}
			x = ((dim.getWidth() - 1.) / (double) (m_MaxGray - 1)) * xx;
			x2 = x;
			g2.draw(new Line2D.Double(x, y1, x2, y2));
			if (m_Dragging == 2)
				this.paintString(g2, dim, x, y1, x2, y2, Integer.toString((int) m_High));
			m_HighLine = (int) x;

			// The threshold line is drawn only with colors enabled and m_Is2D false.
			if (docolors && !m_Is2D) {
				g2.setColor(Color.BLACK);
				x = ((dim.getWidth() - 1.) / (m_MaxGray - 1)) * m_Threshold;
				x2 = x;
				g2.draw(new Line2D.Double(x, y1, x2, y2));
				if (m_Dragging == 3)
					this.paintString(g2, dim, x, y1, x2, y2, Integer.toString((int) m_Threshold));
				m_ThresholdLine = (int) x;
			}
		}

		/**
		 * Draws the value in a translucent rounded box just right of the line, shifted left if it
		 * would pass the right edge, and vertically centered. The composite is restored afterward.
		 */
		private void paintString(Graphics2D g2, Dimension dim, double x, double y, double x2, double y2, String str) {
			Composite comp = g2.getComposite();
			float alpha = 0.70f;
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			FontMetrics fm = g2.getFontMetrics();
			Rectangle2D stringbb = fm.getStringBounds(str, g2);
			g2.setFont(g2.getFont().deriveFont(java.awt.Font.BOLD));
			int ns = g2.getFont().getSize();
			Color c = g2.getColor();
			g2.setColor(Color.LIGHT_GRAY.brighter());
			int xx = ((int) x) - 2 + 6;
			int ww = ((int) stringbb.getWidth()) + 4;
			if (xx + ww > dim.getWidth()) {
				xx -= (xx + ww) - ((int) dim.getWidth());
			}
			int yy = ((int) ((y + y2) / 2.)) - ns / 2 - 2;
			int ww2 = ((int) stringbb.getHeight()) + 4;
			g2.fillRoundRect(xx, yy, ww, ww2, 16, 16);
			g2.setColor(c);
			g2.drawRoundRect(xx, yy, ww, ww2, 16, 16);
			g2.setColor(Color.DARK_GRAY);
			g2.drawString(str, xx + 2, (int) ((y + y2) / 2.) + ns / 2);
			g2.setComposite(comp);
		}
	}

	/**
	 * Gradient strip with one square handle per stop. A double-click on a handle opens a color
	 * chooser for that stop, and a drag moves the stop. Every mouse release pushes the gradient to
	 * the renderer.
	 */
	public class GradientPanel extends JPanel implements IColorReceiver {
		Point m_DragInit = null;
		int m_Dragging = -1;
		int m_ColorAdjust = -1;
		ColorChooserDlg dlg = null;

		Point2D m_P1 = new Point2D.Double(0., 0.);
		Point2D m_P2 = new Point2D.Double(0., 0.);

		public GradientPanel(final Frame mainApp) {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent m) {
					if (m.getClickCount() > 1) {
						checkPoint(m.getPoint());
						if (m_DragInit != null) {
							m_ColorAdjust = m_Dragging;
							// The chooser is built once, under a wait cursor, and reused; its
							// return value is read right after setVisible returns.
							if (dlg == null) {
								LevelsDlg.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
								dlg = new ColorChooserDlg(mainApp, GradientPanel.this, null);
								LevelsDlg.this.setCursor(Cursor.getDefaultCursor());
							}
							dlg.setColor(m_Colors[m_ColorAdjust]);
							dlg.setVisible(true);

							if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
								Color c = dlg.getColor();
								if (c != null) {
									m_Colors[m_ColorAdjust] = c;
									repaint();
								}
							}
						}
					}
				}

				@Override
				public void mouseReleased(MouseEvent m) {
					updateColorsToRenderer();
				}
			});

			addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent m) {
					checkPoint(m.getPoint());
					if (m_DragInit == null) {
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					} else {
						setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					}
				}

				@Override
				public void mouseDragged(MouseEvent m) {
					Point p = m.getPoint();
					Dimension dim = GradientPanel.this.getSize();

					// x is clamped to the panel and kept at least 11 pixels from the neighboring
					// stops. For example, with width 243 and the previous stop at 0.2 (48.6 px),
					// any x up to 58.6 becomes 48 + 11 = 59; the result is stored as x / width.
					if (m_Dragging >= 0) {
						int x = p.x;
						if (x < 0)
							x = 0;
						if (x >= GradientPanel.this.getWidth()) {
							x = GradientPanel.this.getWidth() - 1;
						}
						if (m_Dragging > 0 && x <= (m_Points[m_Dragging - 1]).getX()
								* (double) GradientPanel.this.getWidth() + 10.) {
							x = (int) ((m_Points[m_Dragging - 1]).getX() * (double) GradientPanel.this.getWidth())
									+ 11;
						}
						if (m_Dragging < m_Points.length - 1 && x >= (m_Points[m_Dragging + 1]).getX()
								* (double) GradientPanel.this.getWidth() - 10.) {
							x = (int) ((m_Points[m_Dragging + 1]).getX() * (double) GradientPanel.this.getWidth())
									- 11;
						}

						m_Points[m_Dragging].setLocation((double) x / (double) GradientPanel.this.getWidth(),
								m_Points[m_Dragging].getY());
						GradientPanel.this.repaint();
					}
				}
			});
		}

		/**
		 * Places the stops from sorted values: the second smallest, the third, the midpoint of the
		 * third and fourth, and the fourth. Each is mapped through m_PlotLUTable to a pixel and
		 * stored as a fraction; at least four values are required. For example, {900, 100, 2000,
		 * 3000} gives 900, 2000, 2500 and 3000.
		 */
		public void setPoints(double[] invhist) {
			ArrayList<Double> al = new ArrayList<Double>();
			for (int i = 0; i < invhist.length; i++) {
				al.add(invhist[i]);
			}
			Collections.<Double> sort(al);
			int[] hi = new int[invhist.length];
			for (int i = 0; i < invhist.length; i++) {
				hi[i] = al.get(i).intValue();
			}
			int[] hist = new int[invhist.length];
			hist[0] = hi[1];
			hist[1] = hi[2];
			hist[2] = (hi[2] + hi[3]) / 2;
			hist[3] = hi[3];
			int h;
			for (int i = 0; i < invhist.length; i++) {
				h = hist[i];
				if (h < 0)
					h = 0;
				if (h > m_MaxGray - 1)
					h = m_MaxGray - 1;
				int x = (int) (m_PlotLUTable[h] * ((double) this.getWidth() / (double) m_MaxGray));
				if (x < 0)
					x = 0;
				if (x > this.getWidth() - 1) {
					x = this.getWidth() - 1;
				}
				m_Points[i].setLocation(((double) x) / this.getWidth(), m_Points[i].getY());

			}
			this.repaint();
		}

		public void updateRenderer() {
			updateColorsToRenderer();
		}

		/**
		 * Callback from the chooser. It updates the adjusted stop's color, makes the first stop's
		 * color the background, repaints immediately and republishes the gradient.
		 */
		@Override
		public void setColor(Color c) {
			if (m_ColorAdjust < 0)
				return;

			m_Colors[m_ColorAdjust] = c;
			if (m_ColorAdjust == 0)
				GradientPanel.this.setBackground(c);
			if (GradientPanel.this.getGraphics() != null) {
				this.paint(GradientPanel.this.getGraphics());
			}
			updateColorsToRenderer();
		}

		/**
		 * Every stop is tested, so when handles overlap, the last stop within five pixels wins.
		 */
		private void checkPoint(Point p) {
			m_DragInit = null;
			m_Dragging = -1;

			for (int i = 0; i < m_Points.length; i++) {
				if (p.x > (m_Points[i]).getX() * (double) GradientPanel.this.getWidth() - 5.
						&& p.x < (m_Points[i]).getX() * (double) GradientPanel.this.getWidth() + 5.) {
					m_DragInit = p;
					m_Dragging = i;
				}
			}
		}

		/**
		 * Installs default colors with the default 2D stops, repaints immediately and republishes
		 * the gradient.
		 */
		public void reset() {
			m_Colors = PseudoColors.getDefaultPseudoColors();
			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
			this.setBackground(m_Colors[0]);
			if (GradientPanel.this.getGraphics() != null) {
				this.paint(GradientPanel.this.getGraphics());
			}
			updateColorsToRenderer();
		}

		/**
		 * Fills with the first color, then paints a gradient between each pair of adjacent stops.
		 * A rectangle's width is stop i+1's pixel x, so it reaches at least that stop, and the
		 * next segment paints over the excess. The last segment runs to the right edge. Each
		 * handle is a square half the strip's height with black and white outlines.
		 */
		@Override
		public void paint(Graphics g) {
			super.paint(g);

			Graphics2D g2 = (Graphics2D) g;
			int count = m_Colors.length;
			BufferedImage bi = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = bi.createGraphics();
			g2d.setPaint(m_Colors[0]);
			g2d.fillRect(0, 0, this.getWidth(), this.getHeight());

			for (int i = 0; i < count - 1; i++) {
				m_P1.setLocation(((m_Points[i]).getX() * this.getWidth()), (m_Points[i]).getY());
				m_P2.setLocation(((m_Points[i + 1]).getX() * this.getWidth()), (m_Points[i]).getY());
				GradientPaint gp = new GradientPaint(m_P1, m_Colors[i], m_P2, m_Colors[i + 1]);
				int tmp = (int) m_P2.getX();
				if (i == count - 2) {
					tmp = this.getWidth() - (int) m_P1.getX();
				}
				g2d.setPaint(gp);
				g2d.fill(new Rectangle((int) m_P1.getX(), 0, tmp, this.getHeight()));
			}
			g2d.dispose();
			g2.drawImage(bi, 0, 0, null);

			for (int i = 0; i < count; i++) {
				g2.setPaint(m_Colors[i]);
				int h = this.getHeight() / 2;
				Rectangle r = new Rectangle((int) (m_Points[i].getX() * this.getWidth()) - (h / 2), 1, h,
						this.getHeight() - 3);
				g2.fill(r);
				g2.setPaint(Color.BLACK);
				g2.draw(r);
				r.setBounds(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
				g2.setPaint(Color.WHITE);
				g2.draw(r);
			}
		}
	}

	/**
	 * Finds the clicked preset by comparing the event source with each item, falling back to index
	 * 0. It loads that preset's colors with the default stops, switches pseudo-coloring off only
	 * for the index reported by getNumOfDefault2DSet, and republishes the gradient.
	 */
	public class MenuItemListener extends AbstractAction {
		public MenuItemListener() {
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int index = 0;
			JMenuItem item = (JMenuItem) e.getSource();
			for (int i = 0; i < m_Sets; i++) {
				if (m_MenuItems[i].equals(item)) {
					index = i;
				}
			}
			m_Colors = PseudoColors.getDefaultPseudoColors(index);
			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();

			if (m_ImageView != null) {
				if (m_ImageView.getCImage() != null) {
					if (index == PseudoColors.getNumOfDefault2DSet()) {
						m_ImageView.getViewImage().setPseudoColored(false);
					} else {
						m_ImageView.getViewImage().setPseudoColored(true);
					}
				}
			}
			gp.repaint();
			updateColorsToRenderer();
		}
	}
}
