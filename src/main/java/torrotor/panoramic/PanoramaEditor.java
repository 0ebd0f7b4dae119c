/*
 * Builds the toolbar buttons for drawing, deleting, editing, choosing, autofitting and
 * autofocusing panoramic curves, and forwards each click to the shared ActionController. Local
 * draw and edit flags mirror the controller: the button handlers set them, and
 * actionModeChangePerformed resyncs them and the buttons from mode events. Draw and edit are kept
 * mutually exclusive, and the curve popup is rebuilt from slice events. conclude() switches off
 * whichever mode this editor turned on.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.module.Constant3D;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import ralradex.types.RxProperties;

/**
 * This Class handles the actions in making a panoramic curve on the img3d module.
 *
 */
public class PanoramaEditor implements SliceChangeListener, ActionModeChangeListener {

	/**
	 * The titled border's label depends on the medical property, which is read once when the
	 * editor is constructed.
	 */
	Border border = BorderFactory.createLineBorder(Color.WHITE, 1);
    Border m_Border = new TitledBorder(border, 
    		(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()?ResImg3D.L_CURVED_REFORMAT:ResImg3D.L_PANORAMIC));

    private JToggleButton m_DrawButton;
    private JToggleButton m_EditButton;
    private JButton m_PanoramicAutofitButton;
    private JToggleButton m_PanoramicAutofocusButton;
    private ChangeListener m_ThicknessSliderListener;
    private boolean m_InitialContourState = false;
    /**
     * Replaced by the slice controller's value on each curve or cube change event.
     */
    private double m_PixelSize = 0.16d; //have default value
    private DecimalFormat m_ValueFormat;
    private ActionController m_Controller;
    /**
     * Only buttons created with isModeButton true land here, which covers every button except
     * autofocus, and deselectButtons clears only these.
     */
    private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
    /**
     * All six buttons in creation order; getButtonList hands out copies of this list.
     */
    private LinkedList<AbstractButton> m_ButtonList = new LinkedList<AbstractButton>();

    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    /**
     * Initially taken from the controller for this module and replaced whenever a slice event
     * supplies a new list.
     */
    private LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();
    private JPopupMenu m_PanCurveList;
    /**
     * One listener shared by every curve menu item, which reads the curve id from the clicked
     * item's text.
     */
    private  ActionListener m_MenuListener;
    private boolean m_DrawingMode = false;
    private boolean m_EditMode = false;
    /**
     * Set when the panel is fetched or a mode is switched on; conclude does nothing unless it is
     * set.
     */
    private boolean m_Activated = false;
    
    private AbstractUI m_parent = null;
    private String m_ModuleKey = null;
    private boolean m_AddButtonsToPanel = false;

    /**
     * m_AddButtonsToPanel must be assigned before createPanel runs, because createPanel reads it;
     * the curve popup stays empty until the first updateMenuItems call.
     */
    public PanoramaEditor(AbstractUI parent, ActionController controller, String modulekey, boolean addButtonsToPanel) {
            m_parent = parent;
            m_Controller = controller;
            m_ModuleKey = modulekey;
            m_PanoramicCurves = m_Controller.getPanoramicCurves(m_ModuleKey);
            m_Controller.addSliceChangeListener(m_parent.getUIKey(), this);
            m_ValueFormat = new DecimalFormat("00.0");
            
            m_AddButtonsToPanel = addButtonsToPanel;
            
            createPanel();            
    }
    
        /**
         * JToggleButton.setSelected fires no ActionEvent, so resyncing the buttons here does not
         * call back into the controller; event ids other than the four handled are ignored.
         */
        @Override
    public void actionModeChangePerformed(ActionModeChangeEvent amce) {
            int mode = amce.getID();
            boolean state = amce.on();
                
            if (mode == ActionModeChangeEvent.DRAW_PANORAMIC) {
                    m_DrawButton.setSelected(state);
                    m_DrawingMode = state;
            } else if (mode == ActionModeChangeEvent.EDIT_PANORAMIC) {
                    m_EditButton.setSelected(state);
                    m_EditMode = state;
            } else {
                    // Returning to the default state or entering cube editing clears both
                    // panoramic modes.
                    if (mode == ActionModeChangeEvent.DEFAULT_STATE || 
                                    mode == ActionModeChangeEvent.CUBE_EDITING) {

                            m_DrawButton.setSelected(false);
                            m_DrawingMode = false;

                            m_EditButton.setSelected(false);
                            m_EditMode = false;
                    }
            }
    }


    @Override
    public void sliceChangePerformed(SliceChangeEvent sce) {
            int eventId = sce.getID();
            if (eventId == SliceChangeEvent.PANORAMIC_SYSTEM_CHANGE ||
                            eventId == SliceChangeEvent.CUBE_CHANGED) {
                    // For these two event ids the source must be a SliceControllerPan, otherwise
                    // the cast throws.
                    SliceControllerPan sliceController = (SliceControllerPan) sce.getSource();
                    int id = sliceController.getCurrentPanoramicCurveIndex();
                    // A negative index means there is no current curve, so pixel size, curve list
                    // and menu are all left unchanged.
                    if (id < 0) {
                            return;
                    }

                    m_PixelSize = sliceController.getPixelSize();
                    m_PanoramicCurves = sliceController.getPanoramicCurves();

                    updateMenuItems(id);
                    m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
            } else if (eventId == SliceChangeEvent.CUBE_CLEARED) {
                    int cubeId = sce.getCubeId();
                    // Only cube 0 resets the list; the popup keeps its old items until the next
                    // updateMenuItems call.
                    if (cubeId == 0) {
                            // Reset the panoramic curve list
                            m_PanoramicCurves = new LinkedList<PanoramicCurve>();
                            m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
                    }
            } else if (eventId == SliceChangeEvent.PANORAMIC_TYPE_CHANGE) {
                    m_PanoramicAutofocusButton.setSelected(m_Controller.getPanoramicAutofocus(m_ModuleKey));
            }
    }

    /**
     * Rebuilds the popup from scratch with one radio item per curve, labelled with the curve id; a
     * fresh ButtonGroup allows at most one selected item, and an id outside 0..size-1 leaves none
     * selected.
     */
    public void updateMenuItems(int id) {
            m_PanCurveList.removeAll();

            ButtonGroup group = new ButtonGroup();
            for (int i = 0; i < m_PanoramicCurves.size(); i++) {
                    JRadioButtonMenuItem item = new JRadioButtonMenuItem(m_PanoramicCurves.get(i).getId());
                    group.add(item);
                    if (i == id) {
                            item.setSelected(true);
                    }
                    m_PanCurveList.add(item);
                    item.addActionListener(m_MenuListener);
            }
    }

    /**
     * id is a popup component index, which matches the curve index because updateMenuItems adds
     * exactly one item per curve in list order; an index out of range throws.
     */
    public void setItemSelected(int id) {
        ((JRadioButtonMenuItem) m_PanCurveList.getComponent(id)).setSelected(true);
    }
    
    /**
     * Creates the buttons in the order draw, delete, edit, curve list, autofit, autofocus, and
     * that order carries through to the panel and to getButtonList.
     */
    private void createPanel() {
    	AbstractButton button = null;
		boolean isModelButton = true;
		boolean isToggleButton = true;
		
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();

		// Draw
		m_DrawButton = (JToggleButton)createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				if (button.isSelected()) {
					// Edit is switched off in the controller first and the other mode buttons are
					// cleared, so that only Draw remains selected.
					if (m_EditMode) {
						m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
						deselectButtons(button);
						m_EditMode = false;
					}

					m_Activated = true;
					m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), true);
					m_DrawingMode = true;
				} else {
					m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
					m_DrawingMode = false;
				}
			}
		}, ResImg3D.loadIcon("i_draw_pan_curve.png"), ResImg3D.loadIcon("i_draw_pan_curve_s.png"),
				ResImg3D.loadIcon("i_draw_pan_curve_h.png"), 
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()?ResImg3D.L_DRAW_CURVE : ResImg3D.L_DRAW_PANORAMIC), 
				isModelButton, isToggleButton);
		buttons.add(m_DrawButton);
		
		// Delete 
		button = createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();

				// Acts as a momentary button: it deletes the current curve and then clears its own
				// selection.
				if (button.isSelected()) {
					m_Controller.deleteCurrentPanoramic(m_ModuleKey);
					button.setSelected(false);
				}
			}
		}, ResImg3D.loadIcon("i_delete_pan_curve.png"), ResImg3D.loadIcon("i_delete_pan_curve_s.png"),
				ResImg3D.loadIcon("i_delete_pan_curve_h.png"), 
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()?ResImg3D.L_DELETE_CURRENT_CURVE : ResImg3D.L_DELETE_CURRENT_PANORAMIC), 
				isModelButton, isToggleButton);
		buttons.add(button);
		// Client property that keeps an enclosing popup open after this button is pressed.
		button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);
		
		// Edit 
		m_EditButton = (JToggleButton)createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				if (button.isSelected()) {
					// Mirror of the draw handler: drawing is switched off and its button cleared
					// before edit mode is turned on.
					if (m_DrawingMode) {
						m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
						deselectButtons(button);
						m_DrawingMode = false;
					}

					m_Activated = true;
					m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), true);
					m_EditMode = true;
				} else {
					m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
					m_EditMode = false;
				}
			}
		}, ResImg3D.loadIcon("i_edit_pan_curve.png"), ResImg3D.loadIcon("i_edit_pan_curve_s.png"),
				ResImg3D.loadIcon("i_edit_pan_curve_h.png"), 
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()?ResImg3D.L_EDIT_CURVE: ResImg3D.L_EDIT_PANORAMIC), 
				isModelButton, isToggleButton);
		buttons.add(m_EditButton);
						

		// Curve List 		
        m_PanCurveList = new JPopupMenu();
        m_MenuListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem item = (JMenuItem) e.getSource();
				// Any active mode is switched off before the chosen curve becomes current; edit is
				// checked first, and the two are not expected to be on together.
				if (m_EditMode) {
					m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
					m_EditMode = false;
				} else if (m_DrawingMode) {
					m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
					m_DrawingMode = false;
				}

				m_Controller.setCurrentPanoramicCurve(m_ModuleKey, item.getText());
			}
		};
		

		button = createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton jtb = (JToggleButton) e.getSource();
				// Opens the curve list just below the button and then clears the selection, so the
				// toggle never stays pressed.
				m_PanCurveList.show(jtb, 0, jtb.getHeight());
				jtb.setSelected(false);
			}
		}, ResImg3D.loadIcon("i_pan_curve_list.png"), ResImg3D.loadIcon("i_pan_curve_list_s.png"),
				ResImg3D.loadIcon("i_pan_curve_list_h.png"), 
				(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()?ResImg3D.L_SELECT_CURVE : ResImg3D.L_SELECT_PANORAMIC), 
				isModelButton, isToggleButton);
        buttons.add(button);
        button.putClientProperty("Romexis.Dont.Close.Popup", Boolean.TRUE);

		// Autofit
		m_PanoramicAutofitButton = (JButton)createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JButton button = (JButton) e.getSource();
				// The orientation view is reset before autofit is requested.
				m_Controller.resetOrientationView(m_ModuleKey);
				m_Controller.setPanoramicAutofitMode();
			}
		},ResImg3D.loadIcon("i_autofit_pan_curve.png") , ResImg3D.loadIcon("i_autofit_pan_curve_s.png"),
				ResImg3D.loadIcon("i_autofit_pan_curve_h.png"), "Panoramic Autofit", isModelButton, false);
		buttons.add(m_PanoramicAutofitButton);

		// Autofocus
		m_PanoramicAutofocusButton = (JToggleButton)createButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton button = (JToggleButton) e.getSource();
				// Uses the parent's UI key instead of Constant3D.getUIKey; since this is not a
				// mode button, its state is only restored from the controller on slice events.
				m_Controller.setPanoramicAutofocusMode(m_parent.getUIKey(), button.isSelected());
			}
		},ResImg3D.loadIcon("i_autofocus_pan_curve.png") ,ResImg3D.loadIcon("i_autofocus_pan_curve_s.png"),
				ResImg3D.loadIcon("i_autofocus_pan_curve_h.png"), "Panoramic Autofocus", false, isToggleButton);
		buttons.add(m_PanoramicAutofocusButton);
		
			

		// The panel is filled only on request; otherwise callers lay out the buttons themselves
		// from getButtonList.
		if (m_AddButtonsToPanel) {
			JPanel pan = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			UITools.addButtonsToPanel(pan, buttons, UITools.DEFAULT_BUTTONS_PER_ROW);
			pan.setOpaque(false);
			pan.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			m_ButtonPanel.add(Box.createVerticalStrut(2));
			m_ButtonPanel.add(pan);
			m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		m_ButtonList = buttons;
	}
	
	/**
	 * Returns a copy, so callers may change the list without affecting this editor.
	 */
	public LinkedList<AbstractButton> getButtonList() {
		LinkedList<AbstractButton> retVal = new LinkedList<AbstractButton>();
		retVal.addAll(m_ButtonList);
		return retVal;
	}
	
	public JPanel getPanel() {
		// Fetching the panel counts as activation, so a later conclude will still clear the
		// buttons even if no mode was ever turned on.
		m_Activated = true;
		return m_ButtonPanel;
	}

	public void conclude() {
		if (m_Activated) {
			m_Activated = false;
			if (m_EditMode) {
				m_Controller.setPanoramicEditMode(Constant3D.getUIKey(m_ModuleKey), false);
				m_EditMode = false;
			}
			
			if (m_DrawingMode) {
				m_Controller.setPanoramicDrawingMode(Constant3D.getUIKey(m_ModuleKey), false);
				m_DrawingMode = false;
			}
					
			// Passing null clears every mode button, because no button equals null.
			deselectButtons(null);
		}
	}

	private void deselectButtons(AbstractButton activeButton) {
		// Deselect all buttons but given button
		for (AbstractButton button : m_ModeButtons) {
			if (button != activeButton) {
				button.setSelected(false);
			}
		}
	}
	

	/**
	 * Selected and pressed states share the active icon, and the button is fixed to the normal
	 * icon's pixel size, so every size constraint equals that image.
	 */
	private AbstractButton createButton(Action a, ImageIcon normal, 
			ImageIcon active, ImageIcon rollOver, String description, boolean isModeButton, boolean isToggleButton) {
		a.putValue(Action.SHORT_DESCRIPTION, description);
		
		AbstractButton button = null;
		if (isToggleButton) {
			button = new JToggleButton(a);
		} else {
			button = new JButton(a);
		}
		
		button.setIcon(normal);
		button.setSelectedIcon(active);
		button.setPressedIcon(active);
		button.setRolloverIcon(rollOver);
		button.setRolloverSelectedIcon(rollOver);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true); //$NON-NLS-1$

		if (isModeButton) {
			m_ModeButtons.add(button);
		}
		
		Image img = normal.getImage();
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		button.setMinimumSize(new Dimension(width, height));
		button.setPreferredSize(new Dimension(width, height));
		button.setMaximumSize(new Dimension(width, height));
		button.setOpaque(false);
		
		return button;
	}
}
