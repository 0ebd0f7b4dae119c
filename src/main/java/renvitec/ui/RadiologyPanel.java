/*
 * Abstract Swing base for radiology view panels. It builds the shared pieces: a findings column
 * with toolbar buttons and a case-history pane, tooth graphics with selection controls, and
 * captioned rounded frames. Subclasses supply the overall layout through createGUI and the button
 * set through createToolbarButtons. The constructor stores the record and module ID, fetches the
 * shared controller and then runs createGUI, so subclass building code runs inside the base
 * constructor. createAndRegisterPanes must run before createFindingsPanel. enableUI switches the
 * free-text button and the fading tooth graphics together, and free-text clicks go to the
 * controller.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.ui.GradientJPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;

import sytavio.model.Mouth;
import sytavio.radiology.IRadiologyView;
import sytavio.radiology.RadiologyController;
import sytavio.ui.ConfigurableRootPane;
import sytavio.ui.DentalRecord;
import sytavio.ui.SelectionControlPanel;
import sytavio.view.View;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;

public abstract class RadiologyPanel extends GradientJPanel implements IRadiologyView {
	protected DentalRecord m_DR;
	protected JButton m_addFreeText;
	protected ConfigurableRootPane m_menuRootPane;
	protected ConfigurableRootPane m_caseHistoryPane;
	/**
	 * Stays null until createToothGraphics runs; enableUI checks it, so subclasses without tooth
	 * graphics still work.
	 */
	protected FadingToothGraphicsPanel m_fadePanel;
	/**
	 * Shared instance from RadiologyController.getInstance(); panes, views and free-text requests
	 * all go through it.
	 */
	protected RadiologyController m_controller;
	
	
	/**
	 * Module IDs given to the constructor; createAndRegisterPanes maps them to the controller's
	 * pane IDs.
	 */
	public final static int MODULE_2D = 1;
	public final static int MODULE_3D = 2;
	
	/**
	 * Fixed height in pixels of the caption strip built by getLabelPanel.
	 */
	protected final static int LABEL_HEIGHT = 18;
	protected final static int BTN_BORDER_WIDTH = 4;
	
	protected int m_moduleID;
	
	
	/**
	 * createGUI runs inside this constructor, before subclass field initializers. A subclass field
	 * assigned in createGUI must therefore have no initializer, or the initializer overwrites it
	 * afterwards.
	 */
	protected RadiologyPanel(final DentalRecord record, int moduleID) {
		super(new Color(222, 228, 241), true, false);

		m_DR = record;
		m_moduleID = moduleID;

		m_controller = RadiologyController.getInstance();

		// An exception from createGUI is logged with all thread stack traces and not rethrown, so
		// construction finishes with a possibly partly built panel.
		try {
			createGUI();

		} catch (Exception e) {
			RxLogWriter.writeLogMsg("RadiologyPanel: createGUI: ", e);
			RxLogWriter.writeAllStackTraces();
		}
	}
	
	
	protected abstract void createGUI();

	
	/**
	 * Creates and returns the findings panel
	 */
	protected JPanel createFindingsPanel() {
		JPanel findingsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		try {
			findingsPanel.setBackground(LAFConstants.TAB_BLUE);
			findingsPanel.setOpaque(false);
	
			JPanel findingsPanel_north = createToolbarButtonPanel();
			findingsPanel_north.setOpaque(false);
			
	        findingsPanel.add(findingsPanel_north);
	        // m_caseHistoryPane must already exist here, so createAndRegisterPanes has to be
	        // called first; on failure the error is logged and the panel is still returned.
	        findingsPanel.add(m_caseHistoryPane);

		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("RadiologyPanel: createFindingsPanel: ", ex);
	    	ex.printStackTrace();
		}
		
		return findingsPanel;
	}
	
	
	/**
	 * Registers the case-history and menu panes under IDs derived from the module. MODULE_2D gives
	 * 1 and 0, and MODULE_3D gives 3 and 2. Any other ID keeps the defaults 1 and 0, the same as
	 * 2D.
	 */
	protected void createAndRegisterPanes(int moduleID) {
		// Create the *case history* panel
		m_caseHistoryPane = new ConfigurableRootPane();
		// Convert the module ID (MODULE_2D, ...) into the panel ID
		int caseHistoryPanelID = 1; // Init for catching undefined module ID
		if (moduleID == RadiologyPanel.MODULE_2D) {
			caseHistoryPanelID = 1;
			
		} else if (moduleID == RadiologyPanel.MODULE_3D) {
			caseHistoryPanelID = 3;
		}
		m_controller.registerRootPane(caseHistoryPanelID, m_caseHistoryPane);

		// Create the *menu* panel
		m_menuRootPane = new ConfigurableRootPane();
		// Convert the module ID (MODULE_2D, ...) into the panel ID
		int menuPanelID = 0; // Init for catching undefined module ID
		if (moduleID == RadiologyPanel.MODULE_2D) {
			menuPanelID = 0;

		} else if (moduleID == RadiologyPanel.MODULE_3D) {
			menuPanelID = 2;
		}
		m_controller.registerRootPane(menuPanelID, m_menuRootPane);
	}
	
	
	/**
	 * Puts the caption strip on top and the panel below it, inside a 1 px empty border on the
	 * left, right and bottom. The whole is wrapped in a 10 px-radius, 1.5 px rounded line with a
	 * 1/2/2/1 px outer margin.
	 */
	protected JPanel wrapIntoBorderPanel(JPanel panel, String label) {
		final Color borderColor = new Color(162, 178, 212);
		JPanel borderPanel;
		
		GradientJPanel panelBack = new GradientJPanel(new Color(222, 228, 241), true, false);
		panelBack.setLayout(new BoxLayout(panelBack, BoxLayout.Y_AXIS));
		panelBack.setAlignmentX(Component.LEFT_ALIGNMENT);
		panelBack.setAlignmentY(Component.TOP_ALIGNMENT);
		panelBack.setBackground(borderColor);
		panelBack.setOpaque(false);
		
		// add the wrapped panel
		panelBack.add(panel);
		
		JPanel findingsContentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		findingsContentPanel.setOpaque(false);
		findingsContentPanel.setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 1));
		
		JPanel labelBackgroundPanel = getLabelPanel(label, panel);
		
		findingsContentPanel.add(panelBack);
		
		borderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		borderPanel.setBackground(borderColor);
		borderPanel.setOpaque(false);
		borderPanel.add(labelBackgroundPanel);
		borderPanel.add(findingsContentPanel);
		RoundedBorder rb = RoundedBorder.createRoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
		borderPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 2, 2, 1), rb));
		
		return borderPanel;
	}
	
	
	/**
	 * Width is recomputed from panelToMatchWidth on every size query rather than set once.
	 * Example: a wrapped panel preferring 610 px gives a 612 x 18 strip.
	 */
	private JPanel getLabelPanel(String label, final JPanel panelToMatchWidth) {
		JPanel labelBackgroundPanel;
		JLabel groupLabel;
		Color colorTabBlue = LAFConstants.DARK_BLUE;
		
		labelBackgroundPanel = new GradientJPanel() {
			@Override
			public Dimension getPreferredSize() {
				// Match the width of the given panel (+2 to compensate one pixel on each side for the surrounding panel)
				return new Dimension(panelToMatchWidth.getPreferredSize().width + 2, LABEL_HEIGHT);
			}
			
			@Override
			public Dimension getMaximumSize() {
				// Match the width of the given panel (+2 to compensate one pixel on each side for the surrounding panel)
				return new Dimension(panelToMatchWidth.getMaximumSize().width + 2, LABEL_HEIGHT);
			}
		};
		labelBackgroundPanel.setLayout(new BoxLayout(labelBackgroundPanel, BoxLayout.X_AXIS));
		labelBackgroundPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		labelBackgroundPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		labelBackgroundPanel.setBorder(BorderFactory.createEmptyBorder(1, 0, 2, 0));
		
		// Need same background color here else gradient panel colors the
		// label background
		groupLabel = new JLabel(label) {
			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D)g; 
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

				g.setColor(getForeground());
				Font font = getFont();
				String text = getText();
				if ((text == null) || (text.length() == 0))
					return;
				g.drawString(text, 0, font.getSize());
			}
		};
		groupLabel.setBackground(colorTabBlue);
		labelBackgroundPanel.setBackground(colorTabBlue);
		groupLabel.setForeground(Color.WHITE);
		
		groupLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));
		// End struts plus the glue keep the caption left-aligned with 8 px margins while the strip
		// stretches.
		labelBackgroundPanel.add(Box.createHorizontalStrut(8));
		labelBackgroundPanel.add(groupLabel);
		labelBackgroundPanel.add(Box.createHorizontalGlue());
		labelBackgroundPanel.add(Box.createHorizontalStrut(8));
		return labelBackgroundPanel;
	}


	/**
	 * Creates and returns the tooth graphics panel for the given dental record
	 */
	protected JPanel createToothGraphics(DentalRecord dr) {
		JLabel label;
		
		Mouth model = dr.getModel();
		View view = new View(model);
		m_fadePanel = new FadingToothGraphicsPanel(dr, view, model);
		m_fadePanel.setBackground(LAFConstants.TAB_BLUE);
		m_fadePanel.setOpaque(false);
		m_fadePanel.setDrawOffsetY(-60);
		m_fadePanel.showToolTipImages(false);
		m_fadePanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
		// The fade panel is fixed at 606 x 293 px, and this width also sizes the surrounding panel
		// below.
		int panelWidth = 606;
		LayoutTools.setComponentSize(m_fadePanel, panelWidth, 293);

		// Create surrounding panel
		JPanel panelSurrounding = new JPanel();
		panelSurrounding.setOpaque(false);
		panelSurrounding.setLayout(new BoxLayout(panelSurrounding, BoxLayout.Y_AXIS));
		panelSurrounding.setAlignmentY(Component.TOP_ALIGNMENT);
		panelSurrounding.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		panelSurrounding.add(Box.createVerticalStrut(6));
		
		// Show the selection panel
		JPanel selectionControlPanel = new SelectionControlPanel(dr, model, false);
		selectionControlPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		selectionControlPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		selectionControlPanel.setOpaque(false);
		panelSurrounding.add(selectionControlPanel);

		// A one-space label serves as a one-text-line spacer between the selection controls and
		// the tooth graphics.
		label = new JLabel(" ");
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setAlignmentY(Component.TOP_ALIGNMENT);
		panelSurrounding.add(label);
		
		m_fadePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_fadePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		panelSurrounding.add(m_fadePanel);
		
		int border = 2;
		int panelHeight = 290;
		panelSurrounding.setBorder(BorderFactory.createEmptyBorder(0, border, 0, border));
		// Panel border 
		panelWidth += 2*border;
		Dimension d = new Dimension(panelWidth, panelHeight); 
		panelSurrounding.setMaximumSize(d);
		panelSurrounding.setPreferredSize(d);
		
		return panelSurrounding;
	}


	/**
	 * Creates and returns a panel containing the toolbar buttons
	 */
	private JPanel createToolbarButtonPanel() {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 1, 3));
		panel.setOpaque(false);

		// The subclass hook may assign subclass fields; when reached from createGUI, this happens
		// during base construction.
		AbstractButton[] buttons = createToolbarButtons();
		LayoutTools.makeSameSize(buttons, (short)2);
		for (AbstractButton button : buttons) {
			panel.add(button);	
			// Every button, including the last, is followed by a 6 px gap.
			panel.add(Box.createHorizontalStrut(6));
		}
		
		return panel;
	}
	

	/**
	 * Creates and returns the toolbar buttons
	 */
	protected abstract AbstractButton[] createToolbarButtons();


	/**
	 * Stores the button in m_addFreeText, which enableUI dereferences, so it must be created
	 * before enableUI is first called. It starts disabled.
	 */
	protected JButton createFreeTextButton() {
		m_addFreeText = new JButton(ResImg.L_ADD_FREE_TEXT);		
		m_addFreeText.setBorder(BorderFactory.createEmptyBorder(BTN_BORDER_WIDTH, BTN_BORDER_WIDTH, BTN_BORDER_WIDTH, BTN_BORDER_WIDTH));
		m_addFreeText.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onAddFreeText();
			}
		});
		m_addFreeText.setEnabled(false);
		
		return m_addFreeText;
	}


	private void onAddFreeText() {
		if (m_controller != null)
			m_controller.addFreeText();
	}
	
	
	protected void enableUI(boolean enabled) {
		// Enable the free text button and fade out the tooth graphics
		if (enabled) {
			m_addFreeText.setEnabled(true);
			
			if (m_fadePanel != null)
				m_fadePanel.fadeOut();

		// Disable the free text button and fade in the tooth graphics
		} else {
			m_addFreeText.setEnabled(false);
			
			if (m_fadePanel != null)
				m_fadePanel.fadeIn();
		}
	}
	
	
	/**
	 * The description becomes the action's tooltip, and the selected icon also serves as the
	 * pressed icon. setText(null) drops the action name so only the icon shows.
	 */
	private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String shortDescription, boolean isToggable) {
		AbstractButton btn;

		if (shortDescription != null) 
			action.putValue(Action.SHORT_DESCRIPTION, shortDescription);

		if (isToggable)
			btn = new javax.swing.JToggleButton(action);
		else
			btn = new javax.swing.JButton(action);

		if (icon != null)
			btn.setIcon(icon);

		if (selectedIcon != null) {
			btn.setSelectedIcon(selectedIcon);
			btn.setPressedIcon(selectedIcon);
		}

		if (rolloverIcon != null)
			btn.setRolloverIcon(rolloverIcon);

		btn.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		btn.setHorizontalAlignment(SwingConstants.CENTER);
		btn.setText(null);

		// Determine the button size
		Image img = icon.getImage();
		// Size comes from the icon image and is set as current, minimum, preferred and maximum
		// size, so layouts keep the button at exactly that size.
		int iconWidth = img.getWidth(null);
		int iconHeight = img.getHeight(null);
		Dimension buttonSize = new Dimension(iconWidth, iconHeight);
		btn.setSize(buttonSize);
		btn.setMinimumSize(buttonSize);
		btn.setPreferredSize(buttonSize);
		btn.setMaximumSize(buttonSize);
		btn.setOpaque(false);

		return btn;
	}

}
