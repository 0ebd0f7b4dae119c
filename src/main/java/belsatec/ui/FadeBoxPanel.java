package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RoundedBorder;
import cyrerex.LAFConstants;
import sellemex.tools.ImageView;

/**
 * The start page of a module: a title and an animated picture on the left, and on the right a
 * column of rounded boxes, one per task, each with its title, icon and help text above its
 * component; beside a box that may be maximized the other boxes stand in a row above it. A box
 * that may be maximized fills the page when its title is clicked, showing its
 * fade component (if any) in place of the normal one and its alternate box below; the back action
 * or {@link #restoreComponents()} shows all boxes again. The callers fill the public arrays
 * (titles, helps, icons, can_maximize) after construction; the boxes are built when the panel is
 * first shown. Boxes taller than the page scroll.
 */
public class FadeBoxPanel extends JPanel {

	/** The dark variant of the start pages. */
	public static boolean m_BlackMode = false;
	/** Colour of box titles and captions. */
	public static Color m_TextColor = LAFConstants.NAVIGATO_BUTTON_FONT_COLOR;
	/** Corner arc of the boxes, in pixels. */
	public static int m_BoxBorderArc = 16;
	/** Background of the tool bars next to the start pages. */
	public static Color m_ToolBarColor = LAFConstants.TAB_BLUE;
	/** Top colour of tool bar gradients. */
	public static Color m_ToolBarBGTop = LAFConstants.TAB_BLUE;
	/** Bottom colour of tool bar gradients. */
	public static Color m_ToolBarBGBottom = LAFConstants.BACKGROUND;

	/** Opacity of the box backgrounds (0..1). */
	public float m_FadePercent = 0.7f;
	/** Layout hint of the callers: the number of components per box group. */
	public int[] comps;
	/** Per box: whether clicking its title maximizes it. */
	public boolean[] can_maximize;
	/** Per box: its title. */
	public String[] titles;
	/** Per box: tooltip help of the title. */
	public String[] helps;
	/** Per box: icon beside the title. */
	public ImageIcon[] icons;
	/** A maximized box also hides the left column. */
	public boolean m_FullScreenMax = false;
	/** Title fonts grow with the panel's height. */
	public boolean m_ScaleFonts = true;
	/** The start page of the patients module: its first box (the patient list) takes the free
	 * height. */
	public boolean m_IsPatientPanel = false;
	/** The title on the left; a change shows on the next paint. */
	public String m_Title;

	private final IRxApplication m_App;
	private final JComponent[] m_Components;
	private final JComponent[] m_FadeComponents;
	private final JComponent m_LeftComponent;
	private final JComponent[] m_AlternateBoxes;

	private final JPanel m_LeftPanel = new JPanel(new BorderLayout());
	private final JPanel m_BoxPanel = new JPanel(new GridBagLayout());
	private final JLabel m_TitleLabel = new JLabel();
	private JButton m_BackButton;
	private JLabel[] m_BoxTitles = new JLabel[0];
	private boolean m_Built = false;
	private int m_Maximized = -1;

	private ImageView m_LinkedView;
	private int m_LinkMode;
	/** Per box a picture drawn behind its content (may hold nulls). */
	private BufferedImage[] m_BackgroundImages;

	/**
	 * @param app the application
	 * @param title the module's title on the left
	 * @param components the components of the boxes, null for no box
	 * @param fadeComponents per box the component shown instead when maximized (may hold nulls)
	 * @param animatedPanel the picture on the left
	 * @param alternateBoxes per box a panel shown below it when maximized (may be null)
	 */
	public FadeBoxPanel(IRxApplication app, String title, JComponent[] components, JComponent[] fadeComponents,
			AnimatedPanel animatedPanel, JPanel[] alternateBoxes) {
		this(app, title, components, fadeComponents, (JComponent) animatedPanel, alternateBoxes);
	}

	/**
	 * The variant without the application: the left column holds leftPanel.
	 */
	public FadeBoxPanel(String title, JComponent[] components, JComponent[] fadeComponents, JComponent leftPanel,
			JPanel[] alternateBoxes) {
		this(null, title, components, fadeComponents, leftPanel, alternateBoxes);
	}

	private FadeBoxPanel(IRxApplication app, String title, JComponent[] components, JComponent[] fadeComponents,
			JComponent left, JComponent[] alternateBoxes) {
		m_App = app;
		// A null array gives no boxes. The other per-box arrays are read through at() and
		// canMaximize(), so they may be null or shorter than this one.
		m_Components = components == null ? new JComponent[0] : components;
		m_FadeComponents = fadeComponents;
		m_LeftComponent = left;
		m_AlternateBoxes = alternateBoxes;
		setLayout(new BorderLayout());
		setOpaque(false);
		m_LeftPanel.setOpaque(false);
		m_BoxPanel.setOpaque(false);
		m_Title = title;
		m_TitleLabel.setText(title);
		m_TitleLabel.setForeground(m_TextColor);
		m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(Font.BOLD, 20f));
		m_TitleLabel.setBorder(BorderFactory.createEmptyBorder(16, 16, 8, 16));
		m_LeftPanel.add(m_TitleLabel, BorderLayout.NORTH);
		if (left != null) {
			m_LeftPanel.add(left, BorderLayout.CENTER);
		}
		add(m_LeftPanel, BorderLayout.WEST);
		// boxes taller than the page scroll, each keeping its height
		JScrollPane boxScroll = new JScrollPane(m_BoxPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		boxScroll.setBorder(null);
		boxScroll.setOpaque(false);
		boxScroll.getViewport().setOpaque(false);
		boxScroll.getVerticalScrollBar().setUnitIncrement(16);
		add(boxScroll, BorderLayout.CENTER);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				scaleFonts();
			}
		});
	}

	@Override
	public void addNotify() {
		super.addNotify();
		// The boxes are built once, on the first addNotify, so the public arrays that callers fill
		// after construction are taken into account. Adding the panel again does not rebuild them.
		if (!m_Built) {
			m_Built = true;
			layoutBoxes();
		}
	}

	/**
	 * Sets the action of the button that leaves a maximized box; without one the button restores
	 * the boxes.
	 */
	public void setBackAction(Action action) {
		m_BackButton = new JButton(action);
		// This listener is added besides the action itself, so the back button always restores the
		// boxes.
		m_BackButton.addActionListener((ActionEvent e) -> restoreComponents());
		// Before the first build nothing is laid out here, because addNotify will place the
		// button.
		if (m_Built) {
			layoutBoxes();
		}
	}

	/**
	 * Shows only the box of the index, with its fade component and alternate box.
	 */
	public void maximizeComponent(int index) {
		// An index outside the boxes is ignored.
		if (index < 0 || index >= m_Components.length) {
			return;
		}
		m_Maximized = index;
		layoutBoxes();
	}

	/**
	 * Shows all boxes again.
	 */
	public void restoreComponents() {
		m_Maximized = -1;
		layoutBoxes();
	}

	/**
	 * Links the image view whose picture shows, faded, behind the boxes in the dark variant; null
	 * unlinks it.
	 */
	public void setLinkedImageView(ImageView view, int mode) {
		m_LinkedView = view;
		m_LinkMode = view == null ? 0 : mode;
		repaint();
	}

	/**
	 * Sets the pictures drawn behind the boxes' contents, e.g. the patient's photo.
	 * @param images per box a picture, scaled to fit the box; null entries or null for none
	 */
	public void setBackgroundImages(BufferedImage[] images) {
		m_BackgroundImages = images;
		repaint();
	}

	/**
	 * Returns null for a null array or an index out of range.
	 */
	private static <T> T at(T[] a, int i) {
		return a != null && i >= 0 && i < a.length ? a[i] : null;
	}

	private boolean canMaximize(int i) {
		// A missing entry counts as false.
		return can_maximize != null && i < can_maximize.length && can_maximize[i];
	}

	/**
	 * Builds the column of boxes, or the one maximized box.
	 */
	private void layoutBoxes() {
		// Every call rebuilds all boxes and their title labels from scratch.
		m_BoxPanel.removeAll();
		// The left column is hidden only when m_FullScreenMax is set and a box is maximized.
		m_LeftPanel.setVisible(!(m_FullScreenMax && m_Maximized >= 0));
		m_BoxTitles = new JLabel[m_Components.length];
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1.0;
		gc.insets = new Insets(6, 6, 6, 6);
		// Beside a box that may be maximized the other boxes stand side by side in the first row,
		// and that box takes the page's width and the height they leave.
		boolean inRow = false;
		// The row layout applies only while no box is maximized.
		for (int i = 0; m_Maximized < 0 && i < m_Components.length; i++) {
			inRow |= m_Components[i] != null && canMaximize(i);
		}
		// Row 0 is kept for the side-by-side boxes, so the column starts at row 1.
		int row = inRow ? 1 : 0;
		int col = 0;
		for (int i = 0; i < m_Components.length; i++) {
			if (m_Components[i] == null || (m_Maximized >= 0 && i != m_Maximized)) {
				continue;
			}
			boolean max = i == m_Maximized;
			JComponent content = max && at(m_FadeComponents, i) != null ? at(m_FadeComponents, i) : m_Components[i];
			if (inRow && !canMaximize(i)) {
				GridBagConstraints rc = (GridBagConstraints) gc.clone();
				// Each box that cannot be maximized takes the next column of row 0; its weighty of
				// 0 keeps it at its preferred height.
				rc.gridx = col++;
				rc.gridy = 0;
				rc.gridwidth = 1;
				rc.weighty = 0.0;
				m_BoxPanel.add(createBox(i, content), rc);
				continue;
			}
			gc.gridy = row++;
			// The free height goes to the maximized box, to the column boxes in row layout, or to
			// the first box of the patient page (row has just become 1).
			gc.weighty = max || inRow || (m_IsPatientPanel && m_Maximized < 0 && row == 1) ? 1.0 : 0.0;
			m_BoxPanel.add(createBox(i, content), gc);
			JComponent alternate = at(m_AlternateBoxes, i);
			if (max && alternate != null) {
				gc.gridy = row++;
				gc.weighty = 0.0;
				m_BoxPanel.add(alternate, gc);
			}
		}
		// The back button is only shown with a maximized box. It keeps its own size at the left,
		// and fill is reset afterwards for the filler.
		if (m_Maximized >= 0 && m_BackButton != null) {
			gc.gridy = row++;
			gc.weighty = 0.0;
			gc.fill = GridBagConstraints.NONE;
			gc.anchor = GridBagConstraints.WEST;
			m_BoxPanel.add(m_BackButton, gc);
			gc.fill = GridBagConstraints.BOTH;
		}
		// the rest of the height stays empty below the boxes
		gc.gridy = row;
		// The filler takes the leftover height only when no box takes it.
		gc.weighty = m_Maximized >= 0 || m_IsPatientPanel || inRow ? 0.0 : 1.0;
		m_BoxPanel.add(new JLabel(), gc);
		// Fonts are scaled again because the title labels were just recreated at the default size.
		scaleFonts();
		revalidate();
		repaint();
	}

	private JComponent createBox(final int index, JComponent content) {
		JPanel box = new JPanel(new BorderLayout()) {
			// a box takes the page's width, not its content's (buttons hold a 9999 px strut)
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(0, super.getPreferredSize().height);
			}

			@Override
			public Dimension getMinimumSize() {
				// The minimum width is also 0, so a narrow page can still shrink the boxes.
				return new Dimension(0, super.getMinimumSize().height);
			}

			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g.create();
				// The alpha is clamped because AlphaComposite.getInstance rejects values outside
				// 0..1.
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
						Math.max(0f, Math.min(1f, m_FadePercent))));
				g2.setColor(m_BlackMode ? Color.BLACK : Color.WHITE);
				// Width and height are reduced by 1 so the rounded rectangle stays inside the box.
				g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, m_BoxBorderArc, m_BoxBorderArc);
				BufferedImage img = m_BackgroundImages != null && index < m_BackgroundImages.length
						? m_BackgroundImages[index] : null;
				if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {
					// scaled to fit inside the box, keeping its proportions, centred
					double scale = Math.min((getWidth() - 16) / (double) img.getWidth(),
							(getHeight() - 16) / (double) img.getHeight());
					if (scale > 0) {
						int w = (int) (img.getWidth() * scale);
						int h = (int) (img.getHeight() * scale);
						// The picture is drawn fully opaque, not with the box's fade.
						g2.setComposite(AlphaComposite.SrcOver);
						g2.drawImage(img, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
					}
				}
				g2.dispose();
			}
		};
		box.setOpaque(false);
		box.setBorder(BorderFactory.createCompoundBorder(
				RoundedBorder.createRoundedBorder(m_BoxBorderArc, 1.5f, LAFConstants.DARK_BLUE),
				BorderFactory.createEmptyBorder(4, 8, 8, 8)));
		String title = at(titles, index);
		if (title != null || at(icons, index) != null) {
			JLabel label = new JLabel(title, at(icons, index), JLabel.LEFT);
			label.setForeground(m_TextColor);
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			label.setToolTipText(at(helps, index));
			if (canMaximize(index)) {
				label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				label.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						// Clicking the title of the box that is already maximized restores all
						// boxes.
						if (m_Maximized == index) {
							restoreComponents();
						} else {
							maximizeComponent(index);
						}
					}
				});
			}
			// Entries stay null for boxes without a title or icon and for boxes that are not
			// shown.
			m_BoxTitles[index] = label;
			box.add(label, BorderLayout.NORTH);
		}
		box.add(content, BorderLayout.CENTER);
		return box;
	}

	/**
	 * With m_ScaleFonts the titles grow with the height: 1/40 of it, at least 12 points.
	 */
	private void scaleFonts() {
		if (!m_ScaleFonts) {
			return;
		}
		// For example, a height of 800 gives 20 points for box titles and 30 points for the page
		// title. Below a height of 480 the sizes stay at 12 and 18.
		float size = Math.max(12f, getHeight() / 40f);
		for (JLabel l : m_BoxTitles) {
			if (l != null) {
				l.setFont(l.getFont().deriveFont(size));
			}
		}
		m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(size * 1.5f));
	}

	/**
	 * In the dark variant the linked view's blurred picture lies behind the boxes.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A title set through the public m_Title is taken over here. The comparison allows a null
		// title.
		if (m_Title != null ? !m_Title.equals(m_TitleLabel.getText()) : m_TitleLabel.getText() != null) {
			m_TitleLabel.setText(m_Title);
		}
		// This runs before the children are painted, so the picture lies behind the boxes. The
		// blurred picture is preferred, the screen picture is the fallback, and either is
		// stretched over the whole panel.
		if (m_BlackMode && m_LinkedView != null && m_LinkMode > 0) {
			BufferedImage img = m_LinkedView.getBlurredImage();
			if (img == null) {
				img = m_LinkedView.getScreenImage();
			}
			if (img != null) {
				g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
			}
		}
	}
}
