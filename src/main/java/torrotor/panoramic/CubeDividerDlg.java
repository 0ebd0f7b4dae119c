/*
 * A modal dialog that shows one or two images scaled side by side and lets the user choose a top
 * and a bottom bound with two vertical sliders. Rows outside the chosen band are grayed over the
 * images. setImage must run before the dialog is used, since it sets the slider maximum, the seed
 * bounds and the image height that paint and both listeners scale by. OK passes the bounds to the
 * controller's setDataRange under the stored UI key, and then both OK and cancel reset the state
 * and dispose the dialog.
 */
package torrotor.panoramic;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

/**
 * m_MinY and m_MaxY are bounds in slice units from 0 to m_CubeMax, the count less one.
 * m_RelativeCubeMax is the scaled image height in pixels that those units map onto.
 */
public class CubeDividerDlg extends RxDialog {
	JPanel m_ImagePanel = new JPanel();
	JSlider m_UpperSlider = new JSlider();
	JSlider m_LowerSlider = new JSlider();

	private JLabel m_UpperValueLb;
	private JLabel m_LowerValueLb;
	private BufferedImage m_Image1;
	private BufferedImage m_Image2;
	protected ActionController m_Controller;
	private int m_MinY;
	private int m_MaxY;
	private int m_RelativeCubeMax;
	private int m_CubeMax;
	String m_UIKey;
	private ChangeListener m_UpperSliderListener;
	private ChangeListener m_LowerSliderListener;

	public CubeDividerDlg(Frame owner, ActionController controller, String uiKey) {
		super(owner, ResImg3D.L_DATA_RANGE, true, true);

		m_Controller = controller;
		m_UIKey = uiKey;

		createGUI();
	}

	private void createGUI() {
		JPanel sliderPanel;
		ImageIcon sliderIcon;
		JLabel sliderIconLabel;

		getContentPane().add(PanelFactory.createFillerY());

		JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JPanel sliderPane = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_ImagePanel = new JPanel() {
			public void paint(Graphics g) {
				super.paint(g);

				int m_width1 = 0;
				int m_width2 = 0;
				// Converts slice bounds to pixel rows. For example, with m_MinY 25, an image 300
				// pixels high and m_CubeMax 100, uptoY is 25 * 300 / 100 = 75.
				int uptoY = m_MinY * m_RelativeCubeMax / m_CubeMax;
				int bottomY = m_MaxY * m_RelativeCubeMax / m_CubeMax;

				Graphics2D g2d = (Graphics2D) g;

				if (m_Image1 != null) {
					m_width1 = m_Image1.getWidth();
					g.drawImage(m_Image1, 0, 0, null);

					if (m_Image2 != null) {
						m_width2 = m_Image2.getWidth();
						// The second image sits 10 pixels right of the first, the same gap that
						// setImage reserves when it scales.
						g.drawImage(m_Image2, m_width1 + 10, 0, null);
					}
					// The old composite is fetched here, but the shown code never puts it back.
					Composite oldCOmp = g2d.getComposite();
					g2d.setComposite(AlphaComposite.getInstance(
							AlphaComposite.SRC_OVER, 0.5f));

					// Gray out the areas outside the selected range
					g2d.setColor(Color.GRAY);
					g2d.fillRect(0, 0, m_width1, uptoY);
					// Filling from bottomY with the full image height overshoots the image, which
					// only spills onto the panel below it.
					g2d.fillRect(0, bottomY, m_width1, m_Image1.getHeight());

					if (m_Image2 != null) {
						g2d.fillRect(m_width1 + 10, 0, m_width2, uptoY);
						g2d.fillRect(m_width1 + 10, bottomY, m_width2,
								m_Image2.getHeight());
					}
				}
			}
		};

		m_ImagePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ImagePanel.setAlignmentY(Component.TOP_ALIGNMENT);

		m_ImagePanel.setMinimumSize(new Dimension(450, 300));
		m_ImagePanel.setPreferredSize(new Dimension(450, 300));
		m_ImagePanel.setMaximumSize(new Dimension(450, 300));
		m_ImagePanel.setSize(new Dimension(450, 300));

		m_ImagePanel.setBackground(Color.BLACK);
		m_ImagePanel.setBorder(BorderFactory.createEtchedBorder());

		sliderPane.add(m_ImagePanel);

		mainPanel.add(sliderPane);

		sliderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_UpperValueLb = new JLabel("0");
		m_UpperValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
		sliderIcon = ResImg.loadIcon("d_threshold_down.png");
		sliderIconLabel = new JLabel(sliderIcon);
		sliderIconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize(m_UpperSlider, 60, 100);

		m_UpperSlider = new JSlider(SwingConstants.VERTICAL, 0, 500, 0);

		// Inverting puts the minimum at the top, so this value grows downward like image rows and
		// can be stored directly as m_MinY.
		m_UpperSlider.setInverted(true);
		m_UpperSlider.setMaximumSize(new Dimension(20, 300));
		m_UpperSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_UpperSlider.setAlignmentY(Component.TOP_ALIGNMENT);

		m_UpperSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				int value = m_UpperSlider.getValue();

				m_MinY = value;
				m_UpperValueLb.setText("" + m_MinY + "");

				// If the top bound passes the bottom one, the lower slider is moved to m_CubeMax -
				// value. Its listener then sets m_MaxY to value, so the bottom bound is dragged
				// down to meet the top.
				if (m_MaxY < m_MinY)
					m_LowerSlider.setValue(m_CubeMax - value);

				// OK is enabled only when the band spans more than 3 slices. For example, bounds
				// 10 and 14 enable it, while 10 and 13 do not.
				if ((m_MaxY - m_MinY) > 3)
					m_ButtonOK.setEnabled(true);
				else
					m_ButtonOK.setEnabled(false);

				repaint();
			}
		};

		m_UpperSlider.addChangeListener(m_UpperSliderListener);
		sliderPanel.add(m_UpperValueLb);
		sliderPanel.add(m_UpperSlider);
		sliderPanel.add(sliderIconLabel);
		mainPanel.add(sliderPanel);

		sliderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_LowerValueLb = new JLabel("0");
		m_LowerValueLb.setAlignmentX(Component.CENTER_ALIGNMENT);
		sliderIcon = ResImg.loadIcon("d_threshold_up.png");
		sliderIconLabel = new JLabel(sliderIcon);
		sliderIconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

		LayoutTools.setComponentSize(m_LowerSlider, 60, 100);

		m_LowerSlider = new JSlider(SwingConstants.VERTICAL, 0, 500, 0);

		// This slider is not inverted, so its value counts slices up from the bottom.
		m_LowerSlider.setMaximumSize(new Dimension(20, 300));
		m_LowerSlider.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_LowerSlider.setAlignmentY(Component.TOP_ALIGNMENT);

		m_LowerSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				int value = m_LowerSlider.getValue();

				// Turns the count from the bottom into a row bound. For example, with m_CubeMax
				// 100 and the slider at 20, m_MaxY is 80.
				m_MaxY = m_CubeMax - value;
				m_LowerValueLb.setText("" + m_MaxY + "");

				// Pulls the top bound up to the bottom one when they cross, keeping m_MinY no
				// greater than m_MaxY.
				if (m_MaxY < m_MinY)
					m_UpperSlider.setValue(m_MaxY);

				if ((m_MaxY - m_MinY) > 3)
					m_ButtonOK.setEnabled(true);
				else
					m_ButtonOK.setEnabled(false);

				repaint();
			}
		};

		m_LowerSlider.addChangeListener(m_LowerSliderListener);
		sliderPanel.add(m_LowerValueLb);
		sliderPanel.add(m_LowerSlider);
		sliderPanel.add(sliderIconLabel);
		mainPanel.add(sliderPanel);

		add(mainPanel);

		addOkCancelPanel();

		pack();
	}

	public void setImage(BufferedImage image1, BufferedImage image2,
			int cubeTotal, int cubeMin, int cubeMax) {
		double scale;
		int width;
		int height = 0;
		AffineTransform at;
		AffineTransformOp scale1;

		if (image1 != null) {
			width = image1.getWidth();

			if (image2 != null) {
				width += image2.getWidth();
			}

			// Picks the smaller of the two ratios so the images, plus the 10 pixel gap, fit 450 by
			// 300. For example, two 400-wide images 200 high give min(450/810, 300/200), about
			// 0.556. Only image1's height is used, so the second image is assumed to be no taller.
			scale = Math.min(450.0 / (width + 10), 300.0 / image1.getHeight());

			at = new AffineTransform();
			at.scale(scale, scale);
			scale1 = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
			m_Image1 = scale1.filter(image1, null);

			if (image2 != null) {
				m_Image2 = scale1.filter(image2, null);
				width = m_Image1.getWidth() + m_Image2.getWidth() + 10;
			} else {
				width = m_Image1.getWidth();
			}

			height = m_Image1.getHeight();

			m_ImagePanel.setMinimumSize(new Dimension(width, height));
			m_ImagePanel.setPreferredSize(new Dimension(width, height));
			m_ImagePanel.setMaximumSize(new Dimension(width, height));
			m_ImagePanel.setSize(new Dimension(width, height));
		} else if (image2 != null) {
			// With only the second image given, it is scaled and kept as m_Image1, so paint draws
			// it in the first position.
			scale = Math.min(450.0 / (image2.getWidth() + 10), 300.0 / image2
					.getHeight());

			at = new AffineTransform();
			at.scale(scale, scale);
			scale1 = new AffineTransformOp(at,
					AffineTransformOp.TYPE_BILINEAR);
			m_Image1 = scale1.filter(image2, null);

			width = m_Image1.getWidth();
			height = m_Image1.getHeight();

			m_ImagePanel.setMinimumSize(new Dimension(width, height));
			m_ImagePanel.setPreferredSize(new Dimension(width, height));
			m_ImagePanel.setMaximumSize(new Dimension(width, height));
			m_ImagePanel.setSize(new Dimension(width, height));
		}

		// height stays 0 when both images are null.
		m_RelativeCubeMax = height;
		m_CubeMax = cubeTotal - 1;

		m_MinY = cubeMin;
		m_MaxY = cubeMax;

		// Detach the listeners so setting the initial values does not trigger them
		m_UpperSlider.removeChangeListener(m_UpperSliderListener);
		m_LowerSlider.removeChangeListener(m_LowerSliderListener);

		// The maximum is raised before the values are set, because JSlider clamps a value to its
		// current range.
		m_UpperSlider.setMaximum(cubeTotal - 1);
		m_LowerSlider.setMaximum(cubeTotal - 1);

		m_UpperSlider.setValue(m_MinY);
		// The lower slider stores the distance from the bottom, so the bottom bound is mirrored
		// here.
		m_LowerSlider.setValue(m_CubeMax - m_MaxY);

		m_UpperSlider.addChangeListener(m_UpperSliderListener);
		m_LowerSlider.addChangeListener(m_LowerSliderListener);

		m_UpperValueLb.setText("" + m_MinY + "");
		m_LowerValueLb.setText("" + m_MaxY + "");

		m_ButtonOK.setEnabled(true);
	}

	@Override
	protected void onOK() {
		// Hands the chosen bounds to the controller before the reset below overwrites them.
		m_Controller.setDataRange(m_UIKey, m_MinY, m_MaxY);

		// These calls may fire the listeners, but no event comes when a slider already reads 0.
		// The explicit assignments after them make sure the reset holds in either case.
		m_UpperSlider.setValue(0);
		m_LowerSlider.setValue(0);
		m_MinY = 0;
		m_MaxY = m_CubeMax;
		m_ButtonOK.setEnabled(true);

		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	@Override
	protected void onCancel() {
		// Performs the same reset as onOK without passing a range to the controller.
		m_UpperSlider.setValue(0);
		m_LowerSlider.setValue(0);
		m_MinY = 0;
		m_MaxY = m_CubeMax;
		m_ButtonOK.setEnabled(true);

		dispose();
	}

}
