/*
 * Builds a set of toggle buttons for the 3D view that switch implant adding and implant drawing
 * modes on and off, delete the current implant, and open the implant properties, library, crown,
 * verification and abutment dialogs. The adding and drawing handlers keep those two modes apart by
 * turning one off in the ActionController before turning the other on, and the controller reports
 * mode changes back through actionModeChangePerformed so the flags and buttons stay in step. Each
 * dialog is fetched from Img3DModule on first use and told which button opened it. getPanel,
 * getButtonList or selecting a mode marks the editor active, and conclude then tears the modes
 * down once.
 */
package torrotor.implant;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.implant.AbutmentData;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.types.RxProperties;

import sellemex.tools.IVoxelSource;

/**
 * Edit and add implants on the main 3d panel
 *
 */
public class ImplantEditor implements ActionModeChangeListener  {

	ImageController m_ImageController;
	ActionController m_Controller;
	/**
	 * Every button made with inModeGroup true lands here. Every call in createPanel passes true,
	 * so this holds all of the editor's buttons, and deselectButtons works on it.
	 */
	private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
	/**
	 * Buttons laid out in m_ButtonPanel and handed out by getButtonList.
	 */
	private LinkedList<AbstractButton> m_ButtonList;
	private ImplantLibraryDlg m_ImplantLibDlg;
	private ImplantPropertiesDlg m_ImplantPropDlg;
	private HUDlg m_HUDlg;
	private AbutmentDialog m_AbutmentDlg;
	private Img3DModule m_Img3DModule;
	Frame m_DialogOwner;
	private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	/**
	 * Local mirrors of the controller's adding and drawing modes. The button handlers clear one
	 * before setting the other, and actionModeChangePerformed overwrites them from controller
	 * events.
	 */
	private boolean m_AddingMode = false;
	private boolean m_DrawingMode = false;
	private JToggleButton m_AddingButton;
	private JToggleButton m_DrawButton;
	private JToggleButton m_PropDlgButton;
	private JToggleButton m_LibDlgButton;
	private JToggleButton m_ListDlgButton;
	private JToggleButton m_HUDlgButton;
	private JToggleButton m_CrownDlgButton;
	private JToggleButton m_AbutmentEditButton;
	/**
	 * Set by getPanel, getButtonList or selecting a mode, and cleared by conclude, so repeated
	 * conclude calls only tear down once.
	 */
	private boolean m_Activated = false;
	private String m_UIKey;
	/**
	 * When true, the crown and abutment buttons are never created, so their fields stay null and
	 * code touching them checks this flag first.
	 */
	private boolean m_IsViewer = false;

	public ImplantEditor(Frame owner, Img3DModule img3dmodule, ImageController ic, ActionController actionController, String uiKey, boolean createPanel) {
		m_ImageController = ic;
		m_Controller = actionController;
		m_UIKey = uiKey;
		m_Controller.addModeChangeListener(m_UIKey, this);
		m_DialogOwner = owner;
		// Must be read before createPanel runs, because it decides which buttons are built.
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		m_Img3DModule = img3dmodule;
		createPanel(createPanel);
	}

	/**
	 * inModeGroup and isToggle never change here, so every button is a JToggleButton in
	 * m_ModeButtons. That is what lets the handlers cast their event source to JToggleButton. With
	 * createPanel false the buttons still exist but the panel stays empty.
	 */
	private void createPanel(boolean createPanel) {
		Object source = null;
		boolean inModeGroup = true;
		boolean isToggle = true;
		m_ButtonList = new LinkedList<AbstractButton>();
		m_AddingButton = (JToggleButton) createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Turning adding on while drawing is active first switches drawing off in the
				// controller and unselects every other mode button, then enables adding.
				// Unselecting adding only turns adding off.
				JToggleButton but = (JToggleButton) e.getSource();
				if (but.isSelected()) {
					if (m_DrawingMode) {
						// deactivate drawing
						m_Controller.setImplantDrawing(m_UIKey, false);
						// setSelected changes only the selection state and does not fire the other
						// buttons' actions, so their dialogs are not re-run here.
						deselectButtons(but);
						m_DrawingMode = false;
					}
					m_Activated = true;
					m_Controller.setImplantAdding(m_UIKey, true);
					m_AddingMode = true;
				} else {
					m_Controller.setImplantAdding(m_UIKey, false);
					m_AddingMode = false;
				}
			}
		}, ResImg3D.loadIcon("i_add_implant.png"), ResImg3D.loadIcon("i_add_implant_s.png"), ResImg3D.loadIcon("i_add_implant_h.png"), ResImg3D.L_ADD_IMLANT, inModeGroup, isToggle);
		m_ButtonList.add(m_AddingButton);

		createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Acts as a one-shot button: it deletes the current implant and unselects itself
				// straight away, so it never stays pressed.
				JToggleButton but = (JToggleButton) e.getSource();
				if (but.isSelected()) {
					m_Controller.deleteCurrentImplant();
					but.setSelected(false);
				}
			}
		}, ResImg3D.loadIcon("i_delete_implant.png"), ResImg3D.loadIcon("i_delete_implant_s.png"), ResImg3D.loadIcon("i_delete_implant_h.png"), ResImg3D.L_DELETE_IMPLANT, inModeGroup, isToggle);

		m_DrawButton = (JToggleButton) createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Mirror of the adding handler: drawing and adding are never left on together by
				// these two buttons.
				JToggleButton but = (JToggleButton) e.getSource();
				if (but.isSelected()) {
					if (m_AddingMode) {
						// deactivate adding
						m_Controller.setImplantAdding(m_UIKey, false);
						deselectButtons(but);
						m_AddingMode = false;
					}
					m_Activated = true;
					m_Controller.setImplantDrawing(m_UIKey, true);
					m_DrawingMode = true;
				} else {
					m_Controller.setImplantDrawing(m_UIKey, false);
					m_DrawingMode = false;
				}
			}
		}, ResImg3D.loadIcon("i_draw_implant.png"), ResImg3D.loadIcon("i_draw_implant_s.png"), ResImg3D.loadIcon("i_draw_implant_h.png"), ResImg3D.L_DRAW_IMPLANT, inModeGroup, isToggle);

		m_ButtonList.add(m_DrawButton);

		m_PropDlgButton = (JToggleButton) createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing false makes dialog visibility follow the button, so pressing it again
				// unselects the button and hides the dialog.
				openPropertiesDlg(false);
			}
		}, ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_PROPERTIES, inModeGroup, isToggle);

		m_LibDlgButton = (JToggleButton) createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				openLibraryDlg(false);
			}
		}, ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY, inModeGroup, isToggle);
		m_ButtonList.add(m_LibDlgButton);

		m_HUDlgButton = (JToggleButton) createButton(new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				openHUDlg();
			}
		}, ResImg3D.loadIcon("i_implant_analyze.png"), ResImg3D.loadIcon("i_implant_analyze_s.png"), ResImg3D.loadIcon("i_implant_analyze_h.png"), ResImg3D.L_VERIFICATION, inModeGroup, isToggle);
		m_ButtonList.add(m_HUDlgButton);

		if (!m_IsViewer) {
			m_CrownDlgButton = (JToggleButton) createButton(new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Opens the same library dialog as the library button, but on its crown tab.
					openLibraryDlg(true);
				}
			}, ResImg.loadIcon("i_crown_dlg.png"), ResImg.loadIcon("i_crown_dlg_s.png"), ResImg.loadIcon("i_crown_dlg_h.png"), ResImg.L_CROWN_LIBRARY, inModeGroup, isToggle);
			m_ButtonList.add(m_CrownDlgButton);
		}

		if (!m_IsViewer) {
			m_AbutmentEditButton = (JToggleButton) createButton(new AbstractAction() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// The dialog is fetched once. The selection check and data loading below are
					// deferred with invokeLater onto the Swing event thread.
					if (m_AbutmentDlg == null) {
						m_AbutmentDlg = m_Img3DModule.getAbutmentDialog();
					}
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							if (m_AbutmentDlg.isImplantSelected()) {
								// implant is selected
								IVoxelSource source = m_Controller.getAbutmentVoxelSource();
								IVoxelSource vSource = source != null ? source : null;
								if (vSource != null) {
									// Only an exact AbutmentData class is loaded into the dialog.
									// Any other voxel source, including a subclass, resets it with
									// true, and a null source resets it with false.
									if (vSource.getClass() == AbutmentData.class) {
										AbutmentData data = (AbutmentData) vSource;
										m_AbutmentDlg.setAbutmentData(data);
									} else {
										m_AbutmentDlg.resetAbutment(true);
									}
								} else {
									m_AbutmentDlg.resetAbutment(false);
								}
								m_AbutmentDlg.setSource(m_AbutmentEditButton);
								// Shown when the button is selected and hidden when it is not.
								m_AbutmentDlg.setDlgVisible(m_AbutmentEditButton.isSelected());
							} else {
								// implant isn't selected
								String msg = ResImg.M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR;
								JOptionPane.showMessageDialog(m_DialogOwner, msg, ResImg.L_ABUTMENT_EDITOR, JOptionPane.INFORMATION_MESSAGE);
								// With no implant selected, the user gets an information message
								// and the button is unselected so it does not look active.
								m_AbutmentEditButton.setSelected(false);
							}
						}
					});
				}
			}, ResImg.loadIcon("i_abutment.png"), ResImg.loadIcon("i_abutment_s.png"), ResImg.loadIcon("i_abutment_h.png"), ResImg.L_ABUTMENT_EDITOR, inModeGroup, isToggle);
			m_ButtonList.add(m_AbutmentEditButton);
		}

		if (createPanel) {
			final int padding = 6;
			// Layout only happens when createPanel is true.
			UITools.addButtonsToPanel(m_ButtonPanel, m_ButtonList, UITools.DEFAULT_BUTTONS_PER_ROW);
			m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
	}

	@Override
	public void actionModeChangePerformed(ActionModeChangeEvent e) {
		// setSelected does not fire the buttons' actions, so syncing from a controller event never
		// calls back into the controller. IDs other than the four tested are ignored.
		int id = e.getID();
		boolean b = e.on();
		if (id == ActionModeChangeEvent.ADD_IMPLANT) {
			m_AddingMode = b;
			m_AddingButton.setSelected(b);
		} else if (id == ActionModeChangeEvent.DRAW_IMPLANT) {
			m_DrawingMode = b;
			m_DrawButton.setSelected(b);
		} else if (id == ActionModeChangeEvent.DEFAULT_STATE || id == ActionModeChangeEvent.CUBE_EDITING) {
			m_AddingMode = false;
			m_AddingButton.setSelected(false);
			m_DrawingMode = false;
			m_DrawButton.setSelected(false);
		}
	}

	/**
	 * A false result from setValues means no implant is selected, so the button is unselected and
	 * the dialog is left alone. A true setVisible argument shows the dialog whatever the button's
	 * state.
	 */
	public void openPropertiesDlg(boolean setVisible) {
		if (m_ImplantPropDlg == null) {
			m_ImplantPropDlg = m_Img3DModule.getImplantPropertiesDialog();
		}
		if (m_ImplantPropDlg.setValues()) {
			// implant is selected
			m_ImplantPropDlg.setSource(m_PropDlgButton);
			m_ImplantPropDlg.setVisible(setVisible || m_PropDlgButton.isSelected());
		} else {
			// implant isn't selected
			m_PropDlgButton.setSelected(false);
		}
	}

	/**
	 * One dialog serves both the library and crown buttons, and setSource records which one is
	 * current. If the dialog is already open, switching tabs unselects the other button and keeps
	 * the dialog visible rather than toggling it.
	 */
	public void openLibraryDlg(boolean openCrownLib) {
		if (m_ImplantLibDlg == null) {
			m_ImplantLibDlg = m_Img3DModule.getImplantLibraryDialog();
		}
		if (openCrownLib) {
			// opens crown library tab
			if (!m_ImplantLibDlg.isVisible()) {
				// library dialog is not visible
				m_ImplantLibDlg.setSource(m_CrownDlgButton);
				m_ImplantLibDlg.openCrownTab();
				m_ImplantLibDlg.setVisible(m_CrownDlgButton.isSelected());
				m_ImplantLibDlg.openCrownTab();
			} else {
				// library dialog is visible
				m_LibDlgButton.setSelected(false);
				m_ImplantLibDlg.openCrownTab();
				m_ImplantLibDlg.setSource(m_CrownDlgButton);
			}
		} else {
			// opens implant library tab
			if (!m_ImplantLibDlg.isVisible()) {
				// library dialog is not visible
				m_ImplantLibDlg.setSource(m_LibDlgButton);
				m_ImplantLibDlg.openLibraryTab();
				m_ImplantLibDlg.setVisible(m_LibDlgButton.isSelected());
			} else {
				// library dialog is visible
				if (!m_IsViewer) {
					m_CrownDlgButton.setSelected(false);
				}
				m_ImplantLibDlg.openLibraryTab();
				m_ImplantLibDlg.setSource(m_LibDlgButton);
			}
		}
	}

	public void openDropDown() {

	}

	public void openHUDlg() {
		if (m_HUDlg == null) {
			m_HUDlg = m_Img3DModule.getHUDlg();
		}
		// The controller's centric view mode is changed only when setValues reports a selected
		// implant, before the dialog is attached and shown to match the button.
		if (m_HUDlg.setValues()) {
			// implant is selected
			m_Controller.setCentricViewMode("C", false, false);
			m_HUDlg.setSource(m_HUDlgButton);
			m_HUDlg.setVisible(m_HUDlgButton.isSelected());
		} else {
			// implant isn't selected
			m_HUDlgButton.setSelected(false);
		}
	}

	public JPanel getPanel() {
		// Marks the editor active, so a later conclude will switch off any mode the panel's
		// buttons turned on.
		m_Activated = true;
		return m_ButtonPanel;
	}

	public LinkedList<AbstractButton> getButtonList() {
		m_Activated = true;
		return m_ButtonList;
	}

	/**
	 * Runs only once per activation. Adding and drawing modes are turned off in the controller
	 * here. m_AddingMode is not reset.
	 */
	public void conclude() {
		// The controller is told to stop only for modes the local flags show as on. Passing null
		// to deselectButtons excepts no button, so every mode button ends unselected.
		if (m_Activated) {
			m_Activated = false;
			if (m_AddingMode) {
				m_Controller.setImplantAdding(m_UIKey, false);
				m_AddingButton.setSelected(false);
			}
			if (m_DrawingMode) {
				m_Controller.setImplantDrawing(m_UIKey, false);
				m_DrawButton.setSelected(false);
				m_DrawingMode = false;
			}
			deselectButtons(null);
		}
	}

	/**
	 * Unselects every mode button except exceptThis. With null, nothing is excepted and all are
	 * cleared.
	 */
	private void deselectButtons(AbstractButton exceptThis) {
		for (AbstractButton b : m_ModeButtons) {
			if (b != exceptThis) {
				b.setSelected(false);
			}
		}
	}

	/**
	 * The tooltip goes in through the action's SHORT_DESCRIPTION. Pressed and
	 * rollover-while-selected states reuse the selected icon. Minimum, preferred and maximum sizes
	 * are all pinned to the normal icon's pixel size, so a 32 by 32 icon gives a 32 by 32 button
	 * that layouts will not stretch.
	 */
	private AbstractButton createButton(Action action, ImageIcon icn, ImageIcon sicn, ImageIcon ricn, String tooltip, boolean inModeGroup, boolean toggle) {
		int width;
		int height;
		action.putValue(Action.SHORT_DESCRIPTION, tooltip);
		AbstractButton b;
		if (toggle) {
			b = new JToggleButton(action);
		} else {
			b = new JButton(action);
		}
		b.setIcon(icn);
		b.setSelectedIcon(sicn);
		b.setPressedIcon(sicn);
		b.setRolloverIcon(ricn);
		b.setRolloverSelectedIcon(sicn);
		b.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		if (inModeGroup) {
			m_ModeButtons.add(b);
		}
		Image img = icn.getImage();
		width = img.getWidth(null);
		height = img.getHeight(null);
		b.setMinimumSize(new Dimension(width, height));
		b.setPreferredSize(new Dimension(width, height));
		b.setMaximumSize(new Dimension(width, height));
		return b;
	}
}
