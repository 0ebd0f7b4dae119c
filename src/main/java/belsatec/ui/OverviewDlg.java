package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import belsatec.res.img.ResImg;

import sellemex.tools.ImageView;

/**
 * Adjust small overview image.
 * <p>
 * This dialog shows the image that is currently shown in the big view. If it is
 * zoomed in or scrolled, a rectangle is painted.
 */
@SuppressWarnings("serial")
public final class OverviewDlg extends AdjustmentDlg {

	private static final int MAX_VALUE = 50;
	private static final int MIN_VALUE = -MAX_VALUE;
	private static final boolean USE_LUT = true;

	private int m_Width;
	private int m_Height;
	private Rectangle m_Over;

	private Point m_LastPoint = new Point(0, 0);

	private Point m_LastOffset = new Point(0, 0);

    private int m_Contrast = 0;

    private int m_Brightness = 0;

	private JSlider	  m_ContrastSlider;
	private JSlider   m_BrightnessSlider;
	private JLabel 	  m_ContrastLabel;
	private JLabel 	  m_BrightnessLabel;

	private JPanel m_OkCancelPanel;
	private JPanel m_InnerPanel;

	private ImageView m_ImageView;
	private static Cursor m_HandCursor = ResImg.getCursor("c_hand.gif");

	private MultiImageFrame m_Parent;
	private BufferedImage m_OverviewImage;

	int m_processed_width = 0;
	int m_processed_height = 0;

	volatile int m_XOffset;
	volatile int m_YOffset;

	/**
	 * @param parentDialog the owner frame
	 *        @param parentFrame  the parent frame to repaint if image is scrolled
	 * @param source the button that triggered this dialog
	 * @param adjustListener a listener that is notified when the values change
	 * @param imageView the view to manipulate
	 */
	public OverviewDlg(Frame parentDialog,
								MultiImageFrame parentFrame,
								AbstractButton source,
								IAdjustListener adjustListener,
								ImageView imageView) {
		this(parentDialog, parentFrame, source, adjustListener, imageView, 0);
	}

	/**
	 * @param parentDialog the owner frame
	 *        @param parentFrame  the parent frame to repaint if image is scrolled
	 * @param source the button that triggered this dialog
	 * @param adjustListener a listener that is notified when the values change
	 * @param imageView the view to manipulate
     * @param remMin
     *            the remanence minimum value
 	 */
	public OverviewDlg(Frame parentDialog,
				MultiImageFrame parentFrame,
				AbstractButton source,
				IAdjustListener adjustListener,
				ImageView imageView,
                int remMin) {
		super(parentDialog,
				"", // title
				source,
				adjustListener,
				imageView != null ? imageView.getDisplayImage() : null,
				USE_LUT,
				false, // remanenceNeeded
				remMin);

		m_ImageView = imageView;
		m_Parent = parentFrame;
	}

	/**
	 * Not used.
	 *
	 * @param mouseX
	 *            the initial X position
	 * @param mouseY
	 *            the intial Y position
	 */
	@Override
	public void mouseDragged(int mouseX, int mouseY) {
	}

	/**
	 * Set the overview image and process it.
	 *
	 * @param imageView the view to use
	 */
	public void setOverviewImage(ImageView imageView) {
		m_ImageView = imageView;
		if(m_ImageView != null) {
			m_ProcessedImage = m_ImageView.getDisplayImage();
		}
		refreshImage();
	}

	/**
	 * Resize the overview image.
	 */
	public void refreshImage() {

		// The overview is 102 pixels high; the width follows the aspect ratio, e.g. a 2000 by 1000
		// image gives 204 by 102.
		m_Height = 102;

		if(m_ImageView != null) {
			m_ProcessedImage = m_ImageView.getDisplayImage();
			if(m_ProcessedImage != null) {
				m_processed_width = m_ProcessedImage.getWidth();
				m_processed_height = m_ProcessedImage.getHeight();
			}
		}
		if(m_ProcessedImage != null) {
			m_Width  = (int)((double)m_ProcessedImage.getWidth() / (double)m_ProcessedImage.getHeight() * m_Height);
		}

		// Too wide for the panel: scale both sides down by the same ratio, e.g. width 300 into a
		// 206 panel also takes the height from 102 to 70.
		if(m_Width > m_PanelWidth && m_PanelWidth > 0) {
			double redFackt =  (double)m_Width / (double)m_PanelWidth;
			m_Width = m_PanelWidth;
			m_Height = (int)(m_Height / redFackt);
		}
		if(m_Width <= 0 || m_Height <= 0) {
			m_Height = 102;
			m_Width = m_PanelWidth;
		}
		// The offsets center the thumbnail in the panel; they are reset to zero when the image
		// fills the panel.
		if(m_Width < m_PanelWidth) {
			m_XOffset = (m_PanelWidth - m_Width) / 2;
		} else {
			m_XOffset = 0;
		}
		if(m_Height < 102) {
			m_YOffset = (102 - m_Height) / 2;
		} else {
			m_YOffset = 0;
		}
		// These fallbacks stop the BufferedImage constructor from throwing when the panel width is
		// still 0.
		if(m_Width <= 0) {
			m_Width = 206;
		}
		if(m_Height <= 0) {
			m_Height = 102;
		}

		m_OverviewImage = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_INT_RGB);
		// Halving in several bilinear steps avoids the aliasing of a single large downscale; the
		// loop stops once the width is no more than twice the target.
		if(m_ProcessedImage != null && m_Width < m_processed_width / 2) {
			// Halve the image repeatedly before the final scaling
			BufferedImage image = m_ProcessedImage;
			while(true) {
				final int newWidth = image.getWidth() / 2;
				final int newHeight = image.getHeight() / 2;

				BufferedImage resizedImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = resizedImage.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(image, 0, 0, newWidth, newHeight, null);
				g.dispose();
				image = resizedImage;
				if(newWidth <= m_Width * 2) {
					break;
				}
			}
			Graphics2D g = m_OverviewImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, m_Width, m_Height, Color.BLACK, null);
			g.dispose();

		} else {
			Graphics gra = m_OverviewImage.getGraphics();
			gra.drawImage(m_ProcessedImage, 0, 0, m_Width, m_Height, Color.BLACK, null);
		}

		// The processed image is released after the thumbnail is built, so the next refresh must
		// fetch it again from the view.
		m_ProcessedImage = null;
	}

	/**
	 * Create the overview panel.
	 */
	@Override
	final protected void create_GUI() {

		Container cp = getContentPane();

		m_Height = 102;

		m_Width = m_PanelWidth;
		if(m_ProcessedImage != null) {
			m_Width  = (int)((double)m_ProcessedImage.getWidth() / (double)m_ProcessedImage.getHeight() * m_Height);
			}
		m_InnerPanel = new JPanel() {
			@Override
			public void paint(Graphics gr) {
				super.paint(gr);

				if(m_ImageView == null || m_ImageView.getViewImage() == null ||
				   m_ImageView.getDisplayImage() == null)
				{
					return;
				}

				gr.setColor(new Color(0, 0, 0, 64));
				gr.fillRect(0, 0, getWidth(), getHeight());
				gr.drawImage(m_OverviewImage, m_XOffset, m_YOffset, null);

				final double factor = m_ImageView.getZoomFactor();
				final Point offset = m_ImageView.getOffset();
				final Rectangle size = m_ImageView.getViewSize();

				gr.setColor(Color.GREEN.darker());

				int overHeight = m_ImageView.getViewImage().getHeight();
				int overWidth = m_ImageView.getViewImage().getWidth();
				// The view rectangle is drawn only when the zoomed image is larger than the
				// viewport in one of its dimensions.
				if((int)(factor * overHeight) > size.height ||
					(int)(factor * overWidth) > size.width) {

					// Maps view coordinates to thumbnail pixels: the offset is divided by the zoom
					// to get image pixels, then scaled by thumbnail width over image width.
					double f = (double)m_Width / (double)overWidth;
					int x = (int)(f * (-offset.x / factor) + .5);
					int y = (int)(f * (-offset.y / factor) + .5);
					int width = (int)(f * (size.width / factor) + .5);
					int height = (int)(f * (size.height / factor) + .5);
					// m_Over is kept for hit testing by the mouse listeners and stays stale once
					// the rectangle is no longer drawn.
					m_Over = new Rectangle(x + m_XOffset, y + m_YOffset, width, height);
					gr.drawRect(x + m_XOffset, y + m_YOffset, width, height);
				}
			}
		};

		m_InnerPanel.setLayout(new BoxLayout(m_InnerPanel, BoxLayout.X_AXIS));
		m_InnerPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		m_InnerPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);

		m_InnerPanel.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				if(m_Over == null || m_Over.isEmpty()) {
					return;
				}
				// A press outside the rectangle leaves the previous drag origin, so a drag then
				// moves relative to the old point.
				if(m_Over.contains(e.getPoint())) {
					m_LastPoint = new Point(e.getPoint());
					m_LastOffset = new Point(m_ImageView.getOffset());
				}
			}
		});

		m_InnerPanel.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseMoved(MouseEvent e) {
				if(m_Over == null || m_Over.isEmpty()) {
					m_InnerPanel.setCursor(null);
					return;
				}
				if(m_Over.contains(e.getPoint())) {
					m_InnerPanel.setCursor(m_HandCursor);

				} else {
					m_InnerPanel.setCursor(null);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if(m_ImageView == null || m_ImageView.getViewImage() == null) {
					return;
				}
				// Factors between original image and overview image
				double factor = (double)m_ImageView.getViewImage().getWidth() / m_Width;
				double zFactor = m_ImageView.getZoomFactor();
				double dx = (double)e.getPoint().x - m_LastPoint.x;
				double dy = (double)e.getPoint().y - m_LastPoint.y;
				Point offset = new Point(m_LastOffset);
				// The drag is scaled back to view pixels and subtracted, so moving the rectangle
				// right scrolls the view image left.
				offset.x = (int)(offset.x - dx * factor * zFactor);
				offset.y = (int)(offset.y - dy * factor * zFactor);
				m_ImageView.setOffset(offset);
				if(m_Parent != null) {
					m_Parent.repaintFrame();
				}
				m_InnerPanel.repaint();
        		e.consume();
			}
		});

		cp.add(m_InnerPanel);

		Dimension size = new Dimension(m_Width, m_Height);

		m_InnerPanel.setMinimumSize(size);
		m_InnerPanel.setPreferredSize(size);
		m_InnerPanel.setMaximumSize(size);

		// The dialog has no frame decoration; the black line border outlines it instead.
		setUndecorated(true);
		((JComponent)cp).setBorder(BorderFactory.createLineBorder(Color.BLACK));

		refreshImage();
		pack();
	}

	/**
	 * @return the inner panel
	 */
	public JPanel getInnerPanel() {
		return m_InnerPanel;
	}

	/**
	 * Process OK button.
	 */
	@Override
	final public void onOK() {
		dispose();
		if(m_Source != null) {
			((AbstractButton)m_Source).setSelected(false);
		}
	}
}
