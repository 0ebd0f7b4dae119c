/*
 * Shows a non-modal dialog that lists implants in a table and keeps the table's selection in step
 * with a plan controller that reports changes through modelChangePerformed. When the controller
 * sends its implant map, the dialog copies it, rebuilds the rows through setValues and reselects
 * the current implant through activateCurrentRow. Clicks on rows go the other way: the selection
 * listener turns the row back into an implant by its position in the map and asks the
 * ActionController to activate it. Buttons open a properties dialog and delete implants or the
 * current abutment through the same ActionController.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.implant.ImplantPropertiesDlg;
import belsatec.implant.ImplantTableModel;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.implant.TableColorRenderer;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.ActionController;

import ralradex.types.RxProperties;

public final class ImplantListDlg
        extends RxDialog
        implements ModelChangeListener {

    /**
     * Owner frame as given to the constructor, which also uses it to place the dialog.
     */
    Frame m_DialogOwner;

    /**
     * Copy of the controller's implants keyed by id; table rows follow this map's enumeration
     * order, so a row index only names an implant while the map is unchanged since the last
     * setValues.
     */
    private Hashtable<Integer, ImplantModel> m_Implants = new Hashtable<>();
    /**
     * Id of the current implant, or -1 when none is current; it is compared with equals against
     * the ids the controller reports.
     */
    private Integer m_CurrentID = new Integer(-1);

    private ActionController m_Controller;

    ColorChooserDlg m_ColorDlg;
    ImplantPropertiesDlg m_ImplantPropDlg;
    /**
     * Toggle that stays selected while the properties dialog is shown; the properties dialog
     * receives it as its source.
     */
    JToggleButton m_PropButton;
    JButton m_DeleteButton;
    JButton m_DeleteAbutButton;
    ImplantTableModel m_ImplantTableModel;
    JTable m_ImplantTable;
    /**
     * Toggle that opened this dialog; onOK and onCancel deselect it so it matches the closed
     * dialog. The constructor casts the given Component, so a button of another type fails there.
     */
    JToggleButton m_Source;
    
    /**
     * Read once from the properties; when true, createPanel adds an extra button that deletes all
     * implants.
     */
    private boolean m_ImplantCheck;
    
    /**
     * Kept in a field so activateCurrentRow can detach and reattach it around a selection made in
     * code.
     */
    private ListSelectionListener m_ListListener;

    /**
     * Creates a new instance of ImplantListDlg
     * @param owner  
     * @param buttonForImplantSelection  
     * @param controller  
     * @param implantProperties  
     */
    public ImplantListDlg(Frame owner, Component buttonForImplantSelection,
            ActionController controller, ImplantPropertiesDlg implantProperties) {
        // The panel is built and packed before positioning because the fallback position uses the
        // dialog's height.
        super(owner, ResImg.L_IMPLANT_LIST, false, true);
        m_DialogOwner = owner;
        m_Source = (JToggleButton) buttonForImplantSelection;
        m_Controller = controller;
        m_ImplantPropDlg = implantProperties;
        
        m_ImplantCheck = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
        
        createPanel();

        // Centres on the owner if there is one; otherwise places the dialog at the selection
        // button's screen location, shifted down by half the dialog's height, which needs that
        // button to be showing on screen.
        if (owner != null) {
            setLocationRelativeTo(owner);
        } else if (buttonForImplantSelection != null) {
            Point pos = new Point(buttonForImplantSelection.getLocationOnScreen());
            pos.y += getHeight() / 2;
            setLocation(pos);
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // Overrides for RxDialog
    // ////////////////////////////////////////////////////////////////////////
    /**
     * getHelpCode
     *
     * @return int
     */
    @Override
    protected int getHelpCode() {
        // Fixed help code handed to the base dialog's help handling.
        return 572;
    }

    /**
     * onOK
     */
    @Override
    protected void onOK() {
        // Closing by either path clears the source toggle before disposing, so the toggle can open
        // the dialog again.
        m_Source.setSelected(false);
        dispose();
    }

    /**
     * onCancel
     */
    @Override
    protected void onCancel() {
        m_Source.setSelected(false);
        dispose();
    }

    @Override
    public void modelChangePerformed(ModelChangeEvent event) {
        // Dispatches on the event id: 2 changes only the current implant, 1 and 10 replace the
        // whole implant set, and 4 clears the selection; any other id is ignored. For ids 1, 2 and
        // 10 the source must be a PlanController.
        int id = event.getID();
        if (id == 2) {
            PlanController controller = (PlanController) event.getSource();
            int id1 = controller.getCurrentId();
            // Reselects only when the id really changed; equals boxes id1, so the ids are compared
            // by value.
            if (!m_CurrentID.equals(id1)) {
                m_CurrentID = new Integer(id1);
                activateCurrentRow();
            }
        } else if (id == 1
                || id == 10) {
            PlanController controller = (PlanController) event.getSource();
            // A fresh map is filled rather than holding the controller's own map, so later changes
            // there reach this table only with the next event.
            m_Implants = new Hashtable<>();
            m_Implants.putAll(controller.getImplants());
            m_CurrentID = new Integer(controller.getCurrentId());
            setValues();
            // Reports the current id back to the controller once the table has been rebuilt.
            m_Controller.activateImplant(m_CurrentID);
        } else if (id == 4) {
            // Clearing the selection fires the selection listener, which does nothing for an empty
            // selection.
            m_ImplantTable.clearSelection();
            m_CurrentID = new Integer(-1);
            m_DeleteAbutButton.setEnabled(false);
        }
    }

    /**
     * Finds the row of m_CurrentID by walking the keys in the order setValues used for the rows,
     * sets the abutment button for that implant, and selects the row if it is not already
     * selected. Example: with keys enumerated as 7, 3, 5 and current id 5, the loop stops with
     * selectedRow 2.
     */
    private void activateCurrentRow() {
        // With the current id at -1 or absent from the map, the selection and the abutment button
        // are left as they were.
        if (m_Implants.containsKey(m_CurrentID)) {
            int selectedRow = 0;
            Enumeration e = m_Implants.keys();
            while (e.hasMoreElements()) {
                Integer ID = (Integer) e.nextElement();
                if (m_CurrentID.equals(ID)) {
                    ImplantModel model = m_Implants.get(ID);
                    if (model.hasAbutment()) {
                        m_DeleteAbutButton.setEnabled(true);
                    } else {
                        m_DeleteAbutButton.setEnabled(false);
                    }
                    break;
                }
                selectedRow++;
            }

            // check if still selected
            int[] rows = m_ImplantTable.getSelectedRows();
            boolean found = false;
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == selectedRow) {
                    found = true;
                    break;
                }
            }

            // select the row without triggering the selection listener
            if (!found && selectedRow < m_ImplantTable.getRowCount()) {
                // Detaching the listener keeps this selection from sending activateImplant back to
                // the controller, which is the source of the id.
                m_ImplantTable.getSelectionModel().removeListSelectionListener(m_ListListener);
                m_ImplantTable.setRowSelectionInterval(selectedRow, selectedRow);
                m_ImplantTable.getSelectionModel().addListSelectionListener(m_ListListener);
            }
        }
    }

    /**
     * Fills the table with the current implants
     */
    public void setValues() {
        try {
            // Builds one row of seven cells per implant: name, color, length, display diameter,
            // model, product line and manufacturer, with null strings shown as empty.
            // activateCurrentRow and the listeners rely on this same map order to turn a row index
            // into an implant.
            int numImps = m_Implants.size();
            Object[][] implants = new Object[numImps][7];

            int i = 0;
            Enumeration e = m_Implants.elements();
            while (e.hasMoreElements()) {
                ImplantModel implant = (ImplantModel) e.nextElement();
                implants[i][0] = checkValue(implant.getName());
                implants[i][1] = implant.getColor();
                implants[i][2] = new Double(implant.getlength_mm());
                implants[i][3] = new Double(implant.getDisplayDiameter_mm());
                implants[i][4] = checkValue(implant.getModel());
                implants[i][5] = checkValue(implant.getProductLine());
                implants[i][6] = checkValue(implant.getManufacturer());
                i++;
            }
            m_ImplantTableModel.setData(implants);
            // Highlights the current implant in the rebuilt rows.
            activateCurrentRow();
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * checkValue
     *
     * @param value String
     * @return String
     */
    private String checkValue(String value) {
        // Table cells get an empty string instead of null.
        if (value == null) {
            value = "";
        }
        return value;
    }

    private void createPanel() {

        Container contentPane = getContentPane();
        final JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_ImplantTable = new JTable();

        m_ImplantTableModel = new ImplantTableModel(1);
        m_ImplantTable.setModel(m_ImplantTableModel);

        m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(350, 70));
        // Several rows may be selected so the delete button can remove several implants at once;
        // only whole rows are selectable.
        m_ImplantTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        m_ImplantTable.setColumnSelectionAllowed(false);
        m_ImplantTable.setRowSelectionAllowed(true);

        ListSelectionModel lsm = m_ImplantTable.getSelectionModel();
        m_ListListener = new ListSelectionListener() {
            
            @Override
            public void valueChanged(ListSelectionEvent listSelectionEvent) {
                // Waits for the last event of a drag, so an implant is activated once per
                // selection change.
                if (listSelectionEvent.getValueIsAdjusting()) {
                    return;
                }
                ListSelectionModel lsm = (ListSelectionModel) listSelectionEvent.getSource();
                if (!lsm.isSelectionEmpty()) {
                    // Activates the anchor row if it is among the selected rows, otherwise the
                    // first selected row. Example: rows 1 and 3 selected with anchor 2 activate
                    // row 1.
                    int selectedRow = lsm.getAnchorSelectionIndex();
                    int[] rows = m_ImplantTable.getSelectedRows();
                    boolean found = false;
                    for (int i = 0; i < rows.length; i++) {
                        if (selectedRow == rows[i]) {
                            found = true;
                        }
                    }
                    if (!found) {
                        selectedRow = rows[0];
                    }
                    ImplantModel SelectedImplant = null;
                    // Row index to implant by position in the map's values, the same order in
                    // which setValues filled the rows.
                    if (selectedRow < m_Implants.size()) {
                        SelectedImplant = (ImplantModel) m_Implants.values().toArray()[selectedRow];
                        System.out.println("ImplantListDlg activate object " + SelectedImplant.getId());
                    }
                    m_Controller.activateImplant(SelectedImplant.getId());
                }

            }
        };
        lsm.addListSelectionListener(m_ListListener);

        JScrollPane scrollPane = new JScrollPane(m_ImplantTable);

        // Cells whose column class is Color are drawn by TableColorRenderer.
        m_ImplantTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));

        panel.add(scrollPane);
        panel.add(PanelFactory.createSeparatorY());
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        m_PropButton = new JToggleButton(ResImg.L_PROPERTIES);
        m_PropButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        m_PropButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                // The properties dialog opens only when its setValues returns true; otherwise the
                // toggle is reset so it is not left selected with no dialog shown.
                if (m_ImplantPropDlg.setValues()) {
                    m_ImplantPropDlg.setSource(m_PropButton);
                    m_ImplantPropDlg.setVisible(true);
                } else {
                    m_PropButton.setSelected(false);
                }
            }
        }
        );

        buttonPanel.add(m_PropButton);
        buttonPanel.add(PanelFactory.createFillerX());

        m_DeleteButton = new JButton(ResImg.L_DELETE);
        m_DeleteButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        m_DeleteButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                // With several rows selected, each row is mapped to its implant by position in the
                // map's values and the group is deleted together; with one row the controller
                // deletes its current implant, which relies on that implant matching the selected
                // row.
                int[] rows = m_ImplantTable.getSelectedRows();
                if (rows.length > 1) {
                    Object[] ia = m_Implants.values().toArray();
                    Vector ivector = new Vector();
                    for (int i = 0; i < rows.length; i++) {
                        ivector.add((ImplantModel)ia[rows[i]]);
                    }
                    m_Controller.deleteImplants(ivector);
                } else if (rows.length > 0) {
                    m_Controller.deleteCurrentImplant();
                }

            }
        }
        );

        buttonPanel.add(m_DeleteButton);
        
        buttonPanel.add(PanelFactory.createFillerX());

        m_DeleteAbutButton = new JButton(ResImg.L_DELETE_ABUTMENT);
        m_DeleteAbutButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        m_DeleteAbutButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ev) {
                // Acts on the controller's current implant; activateCurrentRow enables this button
                // only when that implant has an abutment, and event id 4 disables it.
                m_Controller.deleteAbutmentOfCurrentImplant();
            }
        }
        );
        
        buttonPanel.add(m_DeleteAbutButton);
        buttonPanel.add(PanelFactory.createFillerX());
        
        // Buttons that makeSameSize gives one common size; the array is replaced by a four-entry
        // one when the delete-all button is shown.
        JComponent[] buttonArray = new JComponent[3];
        
        if (m_ImplantCheck) {
            buttonArray = new JComponent[4];

            buttonArray[0] = m_PropButton;
            buttonArray[1] = m_DeleteButton;
            buttonArray[2] = m_DeleteAbutButton;

            JButton deleteAllButton = new JButton("Delete all");
            deleteAllButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

            deleteAllButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    m_Controller.deleteAllImplants();
                }
            }
            );

            buttonPanel.add(deleteAllButton);
            buttonArray[3] = deleteAllButton;
        } else {
            buttonArray[0] = m_PropButton;
            buttonArray[1] = m_DeleteButton;
            buttonArray[2] = m_DeleteAbutButton;
        }

        LayoutTools.makeSameSize(buttonArray, (short) 4);
        buttonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

        panel.add(buttonPanel);

        contentPane.add(panel);
        // OK is hidden and Cancel is relabelled Close, so the dialog buttons close only through
        // onCancel.
        addOkCancelPanel();
        m_ButtonOK.setVisible(false);
        m_ButtonCancel.setText(ResImg.L_CLOSE);
        pack();
        // After a first pack, the content pane is pinned to 700 by 350 and resizing is turned off;
        // the second pack sizes the dialog around that fixed pane.
        Dimension minDim = new Dimension(700, 350);
        contentPane.setMinimumSize(minDim);
        contentPane.setMaximumSize(minDim);
        contentPane.setPreferredSize(minDim);
        contentPane.setSize(minDim);
        setResizable(false);
        pack();
    }
}
