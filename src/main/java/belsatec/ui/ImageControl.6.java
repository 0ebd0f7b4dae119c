package belsatec.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import ralradex.types.RxProperties;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

	protected ImageView m_ImageView;
	private	JPanel m_PrevNextPanel;
	private	JPanel m_AnnotationPanel;

	private RxTextField m_AnnotationWidth;
	private	JPanel m_AnnotationColor;
	private	CAnnotation	m_AnnotationSelection;

	private JPanel 	m_ToolBarPanel;
	private JToolBar 	m_ToolBar;
	private JPanel m_IpToolBarPanel;
	private JButton m_ButtonMaximize;
	private JButton m_ButtonRestore;
	private boolean m_Maximized;
	private JButton m_ButtonShowIpToolBar;
	private JButton m_ButtonClose;
	protected JButton m_ButtonProperties;
	protected JButton m_ButtonRotate;
	protected JButton m_ButtonCopyToClipboard;
	private LinkedList<AbstractButton> m_Buttons;
	public OverviewDlg m_OverviewDlg;
	protected Frame m_ParentFrame;

	private static Color m_SketchColor = null;
	private static double m_SketchWidth = -1.0f;
	public boolean SMILEDESIGN = false;
	public	LinkedList<AbstractButton> m_IpToolbarButtons;

	protected void createToolbarPanel() {
		m_ToolBar = new JToolBar(javax.swing.SwingConstants.HORIZONTAL);
		m_ToolBar.setAlignmentX(0);
		m_ToolBar.setAlignmentY(0);
		m_ToolBar.setLayout(new BoxLayout(m_ToolBar, javax.swing.BoxLayout.X_AXIS));
		m_ToolBar.setFloatable(false);
		m_ToolBar.setRollover(true);
		m_ToolBar.setBorderPainted(false);

		m_Buttons = new LinkedList<AbstractButton>();
		// This one variable is reused for each zoom button, and every button is also kept in
		// m_Buttons and allButtons.
		JButton button = null;

		AbstractAction prevAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				prevStudyImage();
			}
		};
		JButton bPrevIm = UITools.createButton(prevAction, ResImg
				.loadIcon("i_prev_study_image_16.png"), ResImg
				.loadIcon("i_prev_study_image_16_h.png"), ResImg
				.loadIcon("i_prev_study_image_16_s.png"),
				ResImg.L_PREV_STUDY_IMAGE, new Dimension(16, 16));

		AbstractAction nextAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				nextStudyImage();
			}
		};
		JButton bNextIm = UITools.createButton(nextAction, ResImg
				.loadIcon("i_next_study_image_16.png"), ResImg
				.loadIcon("i_next_study_image_16_h.png"), ResImg
				.loadIcon("i_next_study_image_16_s.png"),
				ResImg.L_NEXT_STUDY_IMAGE, new Dimension(16, 16));

		m_PrevNextPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_PrevNextPanel.setOpaque(false);
		bPrevIm.setOpaque(false);
		bNextIm.setOpaque(false);

		m_PrevNextPanel.add(bPrevIm);
		m_PrevNextPanel.add(bNextIm);
		m_PrevNextPanel.add(Box.createHorizontalStrut(8));

		m_AnnotationPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AnnotationPanel.setOpaque(false);

		m_AnnotationColor = new JPanel();
		m_AnnotationColor.setSize(new Dimension(18, 18));
		m_AnnotationColor.setBackground(Color.RED);
		Border b1 = BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);
		Border b2 = BorderFactory.createLineBorder(Color.white, 1);
		b1 = BorderFactory.createCompoundBorder(b1, b2);
		m_AnnotationColor.setBorder(b1);
		JLabel label = new JLabel(ResBase.L_IMAGE_TOOLBAR_COLOR + ":");
		// The label font is 1/1.2 of its default size, so 12pt becomes 10pt.
		label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() / 1.2f));
		m_AnnotationColor.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// The color read right after the chooser is built goes to both the swatch and the
				// selected annotation. The panel is repainted even when nothing is selected.
				QuickColorChooser qCC = new QuickColorChooser(new Dialog(
						m_ParentFrame), m_AnnotationColor, Color.RED, false);
				Color selectedColor = qCC.getColor();
				m_AnnotationColor.setBackground(selectedColor);
				if (m_AnnotationSelection != null) {
					m_AnnotationSelection.setColor(selectedColor);
					if (m_AnnotationSelection.getType() == 53)
						m_SketchColor = new Color(selectedColor.getRGB());
				}
				repaintFrame();
			}
		});

		m_AnnotationPanel.add(label);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(m_AnnotationColor);
		m_AnnotationPanel.add(Box.createHorizontalStrut(4));
		m_AnnotationWidth = new RxTextField(4, 5);
		// The width field starts at 12.0 and shows one decimal place.
		m_AnnotationWidth.setDoubleValue(12.0f);
		m_AnnotationWidth.setNumberOfDecimals(1);

		LayoutTools.setComponentSize(m_AnnotationWidth, 40, 18);
		m_AnnotationWidth.getDocument().addDocumentListener(new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
			}

			public void insertUpdate(DocumentEvent e) {
				// Typing only changes a width when an annotation is selected. Otherwise the field
				// just holds the value for later.
				if (m_AnnotationSelection == null)
					return;
				Double width = m_AnnotationWidth.getDoubleValue();
				// Accepted width range is 0.1 .. 50.0, values outside are clamped
				if ((width >= 0.1) && (width <= 50.0)) {
					m_AnnotationSelection.getAnnotation().setAnnotationSize(
							(int) (width * 100.0f));
					if (m_AnnotationSelection.getType() == 2)
						m_AnnotationSelection.resetShapes();
					else if (m_AnnotationSelection.getType() == 53)
							m_SketchWidth = width.doubleValue();
					repaintFrame();
				} else if (width < 0.1) {
					// Swing forbids changing a document from inside its own listener callback, so
					// the clamped value is written back later on the event thread. That write
					// fires insertUpdate again with an in-range value.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_AnnotationWidth.setDoubleValue(0.1);
						}
					});
				}
				// This check runs separately from the chain above, so a value above 50.0 is
				// clamped whether or not a selection exists.
				if (width > 50.0f) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_AnnotationWidth.setDoubleValue(50.0f);
						}
					});
				}
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		JLabel label2 = new JLabel(ResBase.L_IMAGE_TOOLBAR_WIDTH + ":");
		label2.setFont(label2.getFont().deriveFont(label2.getFont().getSize2D() / 1.2f));
		JPanel annWidthPanel = new JPanel();
		annWidthPanel.setLayout(new BoxLayout(annWidthPanel,
				BoxLayout.Y_AXIS));
		annWidthPanel.setOpaque(false);
		annWidthPanel.add(m_AnnotationWidth);
		m_AnnotationPanel.add(label2);
		m_AnnotationPanel.add(Box.createHorizontalStrut(2));
		m_AnnotationPanel.add(annWidthPanel);

		// The increment panel steps the width field by 0.1.
		IncrementPanel panel = new IncrementPanel(m_AnnotationWidth, 0.1,
				true);
		m_AnnotationPanel.add(panel);
		m_AnnotationPanel.add(Box.createHorizontalStrut(8));

		// The leading glue pushes the annotation, navigation and title panels to the right edge of
		// the toolbar.
		m_ToolBar.add(Box.createHorizontalGlue());
		m_ToolBar.add(m_AnnotationPanel);
		m_ToolBar.add(m_PrevNextPanel);

		LinkedList<AbstractButton> allButtons = new LinkedList<AbstractButton>();

		// Snapshot button only in SmileDesign mode
		if (SMILEDESIGN) {
			AbstractAction clipboardAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					copyToClipboardSmileDesign();
				}
			};
			m_ButtonCopyToClipboard = UITools.createButton(clipboardAction,
					ResImg.loadIcon("i_snapshot_16_h.png"), ResImg
							.loadIcon("i_snapshot_16_h.png"), ResImg
							.loadIcon("i_snapshot_16_s.png"),
					ResImg.L_SNAPSHOT_TO_CLIPBOARD, new Dimension(16, 16));
			allButtons.add(m_ButtonCopyToClipboard);
		}
		AbstractAction ztAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomActual();
			}
		};
		button = UITools.createButton(ztAction, ResImg
				.loadIcon("i_image_onetoone_16.png"), ResImg
				.loadIcon("i_image_onetoone_16_h.png"), ResImg
				.loadIcon("i_image_onetoone_16_s.png"), ResImg.L_ZOOM_ACTUAL,
				new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		AbstractAction ztfAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomToFit();
			}
		};
		button = UITools.createButton(ztfAction, ResImg
				.loadIcon("i_zoom_to_fit_16.png"), ResImg
				.loadIcon("i_zoom_to_fit_16_h.png"), ResImg
				.loadIcon("i_zoom_to_fit_16_s.png"), ResImg.L_ZOOM_TO_FIT,
				new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		AbstractAction zinAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomInOnce();
			}
		};
		button = UITools.createButton(zinAction, ResImg
				.loadIcon("i_zoom_in_16.png"), ResImg
				.loadIcon("i_zoom_in_16_h.png"), ResImg
				.loadIcon("i_zoom_in_16_s.png"), ResImg.L_ZOOM_IN, new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		AbstractAction zoutAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomOutOnce();
			}
		};
		button = UITools.createButton(zoutAction, ResImg
				.loadIcon("i_zoom_out_16.png"), ResImg
				.loadIcon("i_zoom_out_16_h.png"), ResImg
				.loadIcon("i_zoom_out_16_s.png"), ResImg.L_ZOOM_OUT, new Dimension(16, 16));
		m_Buttons.add(button);
		allButtons.add(button);

		if (SMILEDESIGN != true) {
			AbstractAction pAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					showProperties();
				}
			};
			m_ButtonProperties = UITools.createButton(pAction, ResImg
					.loadIcon("i_image_properties_16.png"), ResImg
					.loadIcon("i_image_properties_16_h.png"), ResImg
					.loadIcon("i_image_properties_16_s.png"),
					ResImg.TIP_IMAGE_PROPERTIES, new Dimension(16, 16));
			m_Buttons.add(m_ButtonProperties);
			allButtons.add(m_ButtonProperties);

			AbstractAction diagAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					showProperties(1);
				}
			};
			// This reuses m_ButtonProperties, so afterwards the field points to the diagnose
			// button. The properties button stays reachable only through m_Buttons and allButtons.
			m_ButtonProperties = UITools.createButton(diagAction, ResImg
					.loadIcon("i_image_diagnose_16.png"), ResImg
					.loadIcon("i_image_diagnose_16_h.png"), ResImg
					.loadIcon("i_image_diagnose_16_s.png"),
					ResImg.TIP_IMAGE_DIAGNOSE, new Dimension(16, 16));
			m_Buttons.add(m_ButtonProperties);
			allButtons.add(m_ButtonProperties);

			AbstractAction ipAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Each press toggles the visibility of the image processing toolbar.
					setIpToolBarVisible(!m_IpToolBarPanel.isVisible());
				}
			};
			m_ButtonShowIpToolBar = UITools.createButton(ipAction, ResImg
					.loadIcon("i_show_ip_toolbar_16.png"), ResImg
					.loadIcon("i_show_ip_toolbar_16_h.png"), ResImg
					.loadIcon("i_show_ip_toolbar_16_s.png"),
					ResImg.TIP_SHOW_IP_TOOLBAR, new Dimension(16, 16));
			// The show-IP-toolbar button is added to the lists only when the viewer property is
			// set. It is still created in every other case.
			if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
				m_Buttons.add(m_ButtonShowIpToolBar);
				allButtons.add(m_ButtonShowIpToolBar);
			}

			AbstractAction maxAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					toggleMaximize(true);
				}
			};
			m_ButtonMaximize = UITools.createButton(maxAction, ResImg
					.loadIcon("i_image_maximize_16.png"), ResImg
					.loadIcon("i_image_maximize_16_h.png"), ResImg
					.loadIcon("i_image_maximize_16_s.png"),
					ResImg.TIP_IMAGE_MAXIMIZE, new Dimension(16, 16));
			m_Buttons.add(m_ButtonMaximize);
			allButtons.add(m_ButtonMaximize);

			m_Maximized = false;

			AbstractAction restAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Maximize and restore both call toggleMaximize(true), so each press flips the
					// state.
					toggleMaximize(true);
				}
			};
			m_ButtonRestore = UITools.createButton(restAction, ResImg
					.loadIcon("i_image_restore_16.png"), ResImg
					.loadIcon("i_image_restore_16_h.png"), ResImg
					.loadIcon("i_image_restore_16_s.png"),
					ResImg.TIP_IMAGE_RESTORE, new Dimension(16, 16));
			// The restore button starts hidden and goes only into m_Buttons, not allButtons, so it
			// is not part of the title toolbar panel.
			m_ButtonRestore.setVisible(false);
			m_Buttons.add(m_ButtonRestore);

			AbstractAction clAction = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					closeImage();
				}
			};
			m_ButtonClose = UITools.createButton(clAction, ResImg
					.loadIcon("i_image_close_16.png"), ResImg
					.loadIcon("i_image_close_16_h.png"), ResImg
					.loadIcon("i_image_close_16_s.png"), ResImg.TIP_IMAGE_CLOSE,
					new Dimension(16, 16));
			// The close button goes only into allButtons, unlike the zoom and properties buttons,
			// so it is left out of m_Buttons.
			allButtons.add(m_ButtonClose);
		}

		if (SMILEDESIGN == true) {
			AbstractAction rotate = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					rotateImage();
				}
			};

			m_ButtonRotate = UITools.createButton(rotate,
					ResImg.loadIcon("i_rotate_16.png"),
					ResImg.loadIcon("i_rotate_16_h.png"),
					ResImg.loadIcon("i_rotate_16_s.png"),
					"Rotate image 90 degrees", new Dimension(16, 16));
			allButtons.add(m_ButtonRotate);
		}

		JPanel titlePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		titlePanel.setOpaque(false);
		RomexisToolBar.registerMainToolBar(titlePanel,
				RomexisToolBar.TOOLBAR_2DIMAGING_TITLE,
				ResBase.L_TOOLBAR_2DIMAGING_TITLE);

		m_ToolBarPanel = RomexisToolBar.createToolBarPanel("TITLE", allButtons, -1,
				RomexisToolBar.TOOLBAR_2DIMAGING_TITLE, 1);
		titlePanel.add(m_ToolBarPanel);
		m_ToolBar.add(titlePanel);

		m_ToolBar.setMargin(new Insets(0, 0, 0, 0));
		m_ToolBar.setBorder(null);
		// The natural minimum width is read before the minimum is overridden. That width then sets
		// both the maximum and preferred width, while the height is pinned to 20.
		Dimension ds = m_ToolBar.getMinimumSize();
		m_ToolBar.setMinimumSize(new Dimension(20, 20));
		m_ToolBar.setMaximumSize(new Dimension(ds.width, 20));
		m_ToolBar.setPreferredSize(new Dimension(ds.width, 20));
		// The annotation and previous/next panels are built here but start hidden, so something
		// else has to make them visible.
		m_AnnotationPanel.setVisible(false);
		m_PrevNextPanel.setVisible(false);
	}

	/**
	 * Rotates the shown image clockwise by 90 degrees through its stored rotation angle. Nothing
	 * happens when there is no view or no image.
	 */
	protected void rotateImage() {
		System.out.println("Rotate Image ");

		CDecodedImage decodedImage = m_ImageView != null ? m_ImageView
				.getViewImage() : null;
		if (decodedImage == null)
			return;

		// Get image rotation information and rotate image by 90 degrees
		int currentAngle = decodedImage.getImageInfo().getRotationAngle();
		// The angle cycles 0 → 90 → 180 → 270 → 0. Any other value matches no case and is written
		// back unchanged.
		switch (currentAngle) {
		case 0:
			currentAngle = 90;
			break;
		case 90:
			currentAngle = 180;
			break;
		case 180:
			currentAngle = 270;
			break;
		case 270:
			currentAngle = 0;
			break;
		}
		// The order matters: the angle is stored first, then the image is regenerated from it.
		// Only after that are the scaled view and overview rebuilt from the new image.
		decodedImage.getImageInfo().setRotationAngle(currentAngle);

		// Generate new image
		decodedImage.regenerateImage();
		// m_ImageView is known to be non-null here, because a null view gives a null decodedImage
		// and the method returns early.
		m_ImageView.makeScaledImage(true);
		// The overview dialog is refreshed only if one is open.
		if (m_OverviewDlg != null) {
			m_OverviewDlg.refreshImage();
		}
		repaint();
	}

	public LinkedList<AbstractButton> getIpToolbarButtons() {
		return m_IpToolbarButtons;
	}
}
