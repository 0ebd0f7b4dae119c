/*
 * Builds a panel of image toggle buttons that drive nerve editing through an ActionController:
 * drawing on or off, deleting the current nerve, and showing the nerve properties and nerve list
 * dialogs. The editor registers with the controller under its UI key and mirrors mode changes onto
 * the draw button in actionModeChangePerformed. getPanel or getButtonList mark the editor as
 * activated, and only after that does conclude switch drawing off and deselect the mode buttons.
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
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

/**
 * NerveEditor
 */
public class NerveEditor
        implements ActionModeChangeListener {

    ActionController m_Controller;
    /**
     * Every button made with modeButton true is kept here so deselectButtons can reset it; all
     * four buttons made in createPanel are made that way.
     */
    private LinkedList<AbstractButton> m_ModeButtons = new LinkedList<AbstractButton>();
    NerveListDlg m_NerveListDlg;
    public NervePropertiesDlg m_NervePropDlg;
    Frame m_DialogOwner;
    
    private final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    /**
     * Set by getPanel and getButtonList and cleared by conclude, so conclude does its work once
     * per activation.
     */
    private boolean m_Activated = false;
    
    private JToggleButton m_DrawButton;
    private JToggleButton m_PropDlgButton;

    /**
     * Key under which this editor registered with the controller; it is also passed with each
     * setNerveDrawing call.
     */
    private String m_UIKey;

    /**
     * Buttons handed out by getButtonList and laid out in the vertical panel; the list-dialog
     * button is made in createPanel without being added here.
     */
    private LinkedList<AbstractButton> m_ButtonList;
    /**
     * Creates a new instance of NerveEditor
     * @param dialogOwner  
     * @param controller  
     * @param UIKey  
     * @param vertical  
     */
    public NerveEditor(Frame dialogOwner, ActionController controller, String UIKey, boolean vertical) {
        m_Controller = controller;
        m_DialogOwner = dialogOwner;
        m_UIKey = UIKey;
        // Registering in the constructor means mode changes reach this editor from the moment it
        // is built.
        m_Controller.addModeChangeListener(m_UIKey, this);
        createPanel(vertical);
    }

    // ////////////////////////////////////////////////////////////////////////
    // Implementation of ActionModeChangeListener
    // ////////////////////////////////////////////////////////////////////////
    /**
     * actionModeChangePerformed
     *
     * @param event ActionModeChangeEvent
     */
    @Override
    public void actionModeChangePerformed(ActionModeChangeEvent event) {
        // Only the draw button follows the controller: DRAW_NERVE sets it to the event's on state,
        // and DEFAULT_STATE or CUBE_EDITING clear it. setSelected fires no action event, so this
        // does not call back into the controller.
        int id = event.getID();
        boolean status = event.on();
        if (id == ActionModeChangeEvent.DRAW_NERVE) {
            m_DrawButton.setSelected(status);
        } else if (id == ActionModeChangeEvent.DEFAULT_STATE
                || id == ActionModeChangeEvent.CUBE_EDITING) {
            m_DrawButton.setSelected(false);
        }
    }

    /**
     * createPanel
     *
     * @param vertical boolean
     */
    private void createPanel(boolean vertical) {

        // tools
        AbstractButton button = null;

        // All buttons here are both mode buttons and toggles, so each lands in m_ModeButtons and
        // is a JToggleButton, which the casts in the actions rely on.
        boolean modeButton = true;
        boolean toggle = true;

        m_ButtonList = new LinkedList<AbstractButton>();

        // de/activate Drawing tool
        momButton_l:
        {
            m_DrawButton = (JToggleButton) createButton(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    JToggleButton sousrceButton = (JToggleButton) ev.getSource();
                    // The toggle's state after the click becomes the drawing state sent to the
                    // controller.
                    if (!sousrceButton.isSelected()) {
                        m_Controller.setNerveDrawing(m_UIKey, false);
                    } else {
                        m_Controller.setNerveDrawing(m_UIKey, true);
                    }
                }
            }, ResImg3D.loadIcon("i_draw_nerve.png"),
                    ResImg3D.loadIcon("i_draw_nerve_s.png"), ResImg3D.loadIcon("i_draw_nerve_h.png"),
                    ResImg3D.L_DRAW_NERVE, modeButton, toggle);
            m_ButtonList.add(m_DrawButton);
            
        
        }

        // delete
        delete_l:
        {
            button = createButton(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    JToggleButton button = (JToggleButton) ev.getSource();
                    // Works as a momentary button: on a click that selects it, drawing is switched
                    // off first if active, the current nerve is deleted, and the button is
                    // deselected again so the next click selects it once more.
                    if (button.isSelected()) {
                        if (m_DrawButton.isSelected()) {
                            m_DrawButton.setSelected(false);
                            m_Controller.setNerveDrawing(m_UIKey, false);
                        }
                        m_Controller.deleteCurrentNerve();
                        button.setSelected(false);
                    }
                }
            }, ResImg3D.loadIcon("i_delete_nerve.png"),
                    ResImg3D.loadIcon("i_delete_nerve_s.png"), ResImg3D.loadIcon("i_delete_nerve_h.png"),
                    ResImg3D.L_DELETE_NERVE, modeButton, toggle);
            m_ButtonList.add(button);

        }

        propDlg_l:
        {

            m_PropDlgButton = (JToggleButton) createButton(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    // The field is set to the clicked button, which is this same toggle; the
                    // dialog is refreshed, then shown or hidden to match the toggle.
                    m_PropDlgButton = (JToggleButton) ev.getSource();
                    m_NervePropDlg.setValues();
                    m_NervePropDlg.setVisible(m_PropDlgButton.isSelected());
                }
            }, ResImg3D.loadIcon("i_nerve_properties_dlg.png"),
                    ResImg3D.loadIcon("i_nerve_properties_dlg_s.png"), ResImg3D.loadIcon("i_nerve_properties_dlg_h.png"),
                    ResImg.L_PROPERTIES, modeButton, toggle);
            m_ButtonList.add(m_PropDlgButton);
            
            // The properties dialog is made once, right after its toggle, and given that toggle
            // through setSource.
            m_NervePropDlg = new NervePropertiesDlg(m_DialogOwner, m_Controller);
            m_NervePropDlg.setSource(m_PropDlgButton);
        }

        listDlg_l:
        {
            createButton(new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    JToggleButton sousrceButton = (JToggleButton) ev.getSource();
                    // m_NerveListDlg must be assigned before this button is clicked.
                    m_NerveListDlg.setValues();
                    m_NerveListDlg.setVisible(sousrceButton.isSelected());
                }
            }, ResImg3D.loadIcon("i_nerve_list.png"),
                    ResImg3D.loadIcon("i_nerve_list_s.png"), ResImg3D.loadIcon("i_nerve_list_h.png"),
                    ResImg3D.L_NERVE_LIST, modeButton, toggle);

        }

        // Only the vertical layout puts the buttons into m_ButtonPanel; otherwise getPanel returns
        // an empty panel and the buttons are reached through getButtonList.
        if (vertical) {
            int buttonCount = 6;
            UITools.addButtonsToPanel(m_ButtonPanel, m_ButtonList, UITools.DEFAULT_BUTTONS_PER_ROW);
            m_ButtonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
            m_ButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        }

    }

    /**
     * openPropertiesDlg
     */
    public void openPropertiesDlg() {
        // Selecting the toggle in code fires no action, so the dialog is filled and shown here
        // directly.
        m_PropDlgButton.setSelected(true);
        m_NervePropDlg.setValues();
        m_NervePropDlg.setVisible(true);
    }

    /**
     * getPanel
     *
     * @return JPanel
     */
    public JPanel getPanel() {
        m_Activated = true;
        return m_ButtonPanel;
    }

    public LinkedList<AbstractButton> getButtonList() {
        m_Activated = true;
        return m_ButtonList;
    }

    /**
     * conclude the actions of the editor panel, e.g. deselecting the buttons
     */
    public void conclude() {
        if (m_Activated) {
            m_Activated = false;
            // Drawing is switched off in the controller before the buttons are reset, because
            // deselecting the draw button with setSelected alone would not tell the controller.
            if (m_DrawButton.isSelected()) {
                m_Controller.setNerveDrawing(m_UIKey, false);
                m_DrawButton.setSelected(false);
            }
            deselectButtons();
        }
    }

    /**
     * deselect all actions
     */
    private void deselectButtons() {
        for (AbstractButton button : m_ModeButtons) {
            button.setSelected(false);
        }
    }

    /**
     * create button for NerveEditor
     *
     * @param action Action
     * @param iconImage ImageIcon
     * @param selImage ImageIcon
     * @param rolloverImage ImageIcon
     * @param tooltip String
     * @param modeButton boolean
     * @param toggle boolean
     * @return AbstractButton
     */
    private AbstractButton createButton(Action action, ImageIcon iconImage, ImageIcon selImage, ImageIcon rolloverImage,
            String tooltip, boolean modeButton, boolean toggle) {

        AbstractButton button;

        // The short description becomes the button's tooltip. The selected icon also serves the
        // pressed and rollover-selected states.
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        if (toggle) {
            button = new JToggleButton(action);
        } else {
            button = new JButton(action);
        }
        button.setIcon(iconImage);
        button.setSelectedIcon(selImage);
        button.setPressedIcon(selImage);
        button.setRolloverIcon(rolloverImage);
        button.setRolloverSelectedIcon(selImage);
        button.putClientProperty("CYREREX_PLAIN_BUTTON", true);

        if (modeButton) {
            m_ModeButtons.add(button);
        }

        // Minimum, preferred and maximum size are all set to the normal icon's pixel size, so
        // layouts can neither stretch nor shrink the button.
        Image image = iconImage.getImage();
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        button.setMinimumSize(new Dimension(imageWidth, imageHeight));
        button.setPreferredSize(new Dimension(imageWidth, imageHeight));
        button.setMaximumSize(new Dimension(imageWidth, imageHeight));

        return button;
    }
}
