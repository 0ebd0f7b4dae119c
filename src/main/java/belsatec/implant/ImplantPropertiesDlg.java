/*
 * Shows and edits the properties of the currently selected implant-like object (implant, crown,
 * surface scan or segmented tooth) and of its optional abutment, in a tabbed dialog. A
 * model-change notification or a direct setValues call picks one of several per-type panels, fills
 * it from the object and makes it the only visible one; the second tab is present only while an
 * abutment exists. Edits to comment, color and, for cylinder implants, length and diameter flow
 * back through updateValues, which reads the visible panel into a copy and hands it to the
 * controller. An optional slider rotates the implant around its axis, and per-panel buttons open a
 * shared color chooser, an implant library and an abutment editor.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.tools.IVoxelSource;
import sellemex.types.CImplant;
import sellemex.types.ToothMask;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * Each refresh records which panel is showing in m_ImplantType and m_AbutmentType. Every later
 * read, color update and write-back dispatches on those two codes, so setValues must run before
 * the user can edit. The dialog registers itself with the controller as a model-change listener,
 * and it receives chosen colors back from the color chooser through setColor.
 */
public final class ImplantPropertiesDlg extends RxDialog implements ModelChangeListener, IColorReceiver 
{
	// implant types

	private static final int		CYLINDER_IMPLANT			= 1;
	private static final int		REALISTIC_IMPLANT			= 2;
	private static final int		GENERATED_ABUTMENT			= 3;
	private static final int		REALISTIC_ABUTMENT			= 4;
	private static final int		CROWN						= 5;
	private static final int		IOSCAN						= 6;
    private static final int        REALISTIC_IMPLANT_OLD       = 7;
    private static final int        SEGMENTED_TOOTH             = 8;

    /**
     * Code of the implant panel last shown by setValues: one of CYLINDER_IMPLANT,
     * REALISTIC_IMPLANT, REALISTIC_IMPLANT_OLD, CROWN, IOSCAN or SEGMENTED_TOOTH. It stays 0 until
     * the first refresh. updateValues and setColor use it to pick which PropertiesPanel to read or
     * recolor.
     */
    private int						m_ImplantType;
	/**
	 * Either REALISTIC_ABUTMENT or GENERATED_ABUTMENT once setValues has seen an abutment. It
	 * keeps its old value while no abutment exists, and updateValues then ignores it because it
	 * checks m_CurrentAbutment first.
	 */
	private int						m_AbutmentType;

	/**
	 * Parent for the color chooser and the error message boxes; may be null.
	 */
	Frame							m_DialogOwner;
	/**
	 * Object whose values are displayed; set by modelChangePerformed or setCurrentImplant and read
	 * directly by every PropertiesPanel through the enclosing instance.
	 */
	protected CImplant				m_CurrentImplant;
	/**
	 * Abutment of m_CurrentImplant, or null. The abutment setters and getAbutmentInputValues read
	 * it directly, so it must be non-null before they run.
	 */
	protected Abutment	 			m_CurrentAbutment;

	/**
	 * Receives all write-backs, rotations and abutment deletions. It may be null, as in main, in
	 * which case no model-change listener is registered.
	 */
	private IImplantActionController m_Controller;
	/**
	 * Single color chooser, created on the first click of any panel's color button and reused by
	 * all panels afterwards.
	 */
	private ColorChooserDlg 		m_ColorDlg;
	/**
	 * Toggle button that opened this dialog, if one was supplied through setSource; closing the
	 * dialog deselects it.
	 */
	private JToggleButton 			m_Source;
	/**
	 * Companion dialogs opened from the panels' button column; a null abutment dialog hides the
	 * editor button.
	 */
	private ImplantLibraryDlg		m_ImplantLibDlg;
	private AbutmentDialog			m_AbutmentDlg;

	/**
	 * Shows the slider value with a degree sign; it is updated both by the user's slider moves and
	 * by setValues.
	 */
	private JLabel 					m_RotDegreeLabel;
	private JSlider 				m_RotationSlider;
	/**
	 * Kept in a field so that setValues can detach it while moving the slider programmatically.
	 */
	private ChangeListener 			m_SliderListener;
	/**
	 * When false, the slider, its label and m_SliderPanel are never created and stay null, so
	 * every use of them is guarded by this flag.
	 */
	private boolean 				m_ShowRotationSlider = true;

	/**
	 * Holds all five implant panels side by side; setValues keeps exactly one of them visible.
	 */
	private JPanel 					m_ImplantPanel;
	/**
	 * Content of the second tab, holding the realistic and the generated abutment panels;
	 * setValues adds or removes the tab, not the panel.
	 */
	private JPanel 					m_AbutmentPanel;

	private JPanel 					m_RealisticImplantPanel;
    private JPanel 				    m_RealisticImplantPanelOldValues;
	private JPanel 					m_CylinderImplantPanel;
	private JPanel 					m_CrownPanel;
	private JPanel 					m_IOScanPanel;

	private JPanel 					m_RealisticAbutmentPanel;
	private JPanel 					m_GeneratedAbutmentPanel;
	
	/**
	 * One PropertiesPanel per display variant. Each one owns its own text fields, which are filled
	 * by the single create method called for it in createGUI, so its setters and getters must
	 * match that method.
	 */
	private PropertiesPanel			m_RealisticAbutmentProp;
	private PropertiesPanel			m_GeneratedAbutmentProp;
	private PropertiesPanel			m_RealisticImplantProp;
    private PropertiesPanel			m_RealisticImplantPropOldValues;
	private PropertiesPanel			m_CylinderImplantProp;
	private PropertiesPanel			m_CrownProp;
	private PropertiesPanel			m_IOScanProp;

	/**
	 * Routes the next setColor call: the implant panels' color buttons set it to true, the
	 * abutment panels' buttons set it to false.
	 */
	private boolean					m_ImpColorAction = false;

	private JLabel 					m_ImpHeaderLabel;

	/**
	 * Visible and enabled only while the current implant has an abutment.
	 */
	private JButton 				m_ButtonDeleteAbut;

	/**
	 * Tab 0 is the object's page, retitled per type; tab 1 is the abutment page when present.
	 */
	private JTabbedPane 			m_TabbedPanel;
	private JPanel 					m_SliderPanel;

	/**
	 * Read from the application properties; in viewer mode createButtonPanel leaves out the
	 * abutment editor button.
	 */
	private boolean					m_IsViewer = false;

	private boolean					m_ShowLibraryButtons = false;
	
	/**
	 * Shared by every comment field, so that pressing ENTER in the field or leaving it with the
	 * mouse writes the comment back.
	 */
	private TextFieldKeyAction		m_KeyAdapter;
	private TextFieldMouseAction	m_MouseAdapter;
	
	/**
	 * Order matters here. m_IsViewer and the two listeners must exist before createGUI, because
	 * the panel create methods attach the listeners and createButtonPanel reads m_IsViewer. Every
	 * PropertiesPanel must also be constructed first, since createGUI calls their create methods.
	 * The crown panel never gets an abutment editor button, and the surface scan panel gets
	 * neither button. Model-change registration happens last and only when a controller exists.
	 */
	public ImplantPropertiesDlg(Frame i_OwnerDlg, IImplantActionController i_Controller, 
			ImplantLibraryDlg i_ImplantLibDlg, AbutmentDialog i_AbutmentDlg, boolean i_ShowRotSlider, boolean i_ShowLibButtons)
	{
		super(i_OwnerDlg, ResImg.L_PROPERTIES, false, true);
		UITools.setRomexisLookAndFeel();

		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);

		m_DialogOwner = i_OwnerDlg;
		m_Controller = i_Controller;
		m_ImplantLibDlg = i_ImplantLibDlg;
		m_AbutmentDlg = i_AbutmentDlg;
		m_ShowRotationSlider = i_ShowRotSlider;

		m_ShowLibraryButtons = i_ShowLibButtons;
		
		m_KeyAdapter = new TextFieldKeyAction();
		m_MouseAdapter = new TextFieldMouseAction();

		m_RealisticImplantProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
	    m_RealisticImplantPropOldValues = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
		m_CylinderImplantProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
		m_CrownProp = new PropertiesPanel(m_ShowLibraryButtons, false);
		m_IOScanProp = new PropertiesPanel(false, false);
		
		m_RealisticAbutmentProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
		m_GeneratedAbutmentProp = new PropertiesPanel(m_ShowLibraryButtons, m_ShowLibraryButtons);
		
		createGUI();
		// Positions the dialog relative to its owner only when an owner is given.
		if (i_OwnerDlg != null)
			setLocationRelativeTo(i_OwnerDlg);

		if (m_Controller != null)
			m_Controller.addModelChangeListener(this);

	}

	/**
	 * Fixed help code handed to the base dialog.
	 */
	@Override
	protected int getHelpCode() {
		return 573;
	}
	
	/**
	 * Writes the user's edits back to the model. If an abutment exists, the abutment panel
	 * matching m_AbutmentType is read; otherwise null is passed. The implant panel matching
	 * m_ImplantType is then read and sent to the controller. Realistic, old realistic and cylinder
	 * implants are updated together with the abutment, while crowns and the remaining types use
	 * the one-argument update and never pass it. Nothing happens while no implant is current; a
	 * non-null controller is required otherwise.
	 */
	private void updateValues()
	{
		Abutment a = null;
		if (m_CurrentAbutment != null)
		{
			if (m_AbutmentType == REALISTIC_ABUTMENT)
				a = m_RealisticAbutmentProp.getAbutmentInputValues();
			else
				a = m_GeneratedAbutmentProp.getAbutmentInputValues();
		}
		
		if (m_CurrentImplant != null)
		{
			Implant imp = null;
			if (m_ImplantType == REALISTIC_IMPLANT)
			{
				imp = m_RealisticImplantProp.getImplantInputValues();
				m_Controller.updateCurrentImplant(imp, a);
			}
			else if (m_ImplantType == REALISTIC_IMPLANT_OLD)
            {
                imp = m_RealisticImplantPropOldValues.getImplantInputValues();
                m_Controller.updateCurrentImplant(imp, a);
            }
			else if (m_ImplantType == CYLINDER_IMPLANT)
			{
				// This can come back null after an empty-field message, or as a partly updated
				// copy after a parse or range error; either result is passed on unchanged.
				imp = m_CylinderImplantProp.getCylinderImplantInputValues();
				m_Controller.updateCurrentImplant(imp, a);
			}
			else if (m_ImplantType == CROWN)
			{
				imp = m_CrownProp.getImplantInputValues();
				m_Controller.updateCurrentImplant(imp);
			}
			else
			{
				// IOSCAN, SEGMENTED_TOOTH and the initial code 0 all land here and read
				// m_IOScanProp.
				imp = m_IOScanProp.getImplantInputValues();
				m_Controller.updateCurrentImplant(imp);
			}
		}
	}
	
	/**
	 * Nothing to do, because createGUI hides the OK button; edits are written back by the key,
	 * mouse and color handlers and on close.
	 */
	@Override
	protected void onOK() 
	{
	}

	/**
	 * Closes the dialog, whose Cancel button is labelled Close. updateValues runs first, so a
	 * comment typed without pressing ENTER or leaving the field is still saved. Each panel's color
	 * toggle is then released, the owning toggle button is deselected and the dialog is disposed.
	 */
	@Override
	protected void onCancel() 
	{
		updateValues();
		m_RealisticImplantProp.onClose();
        m_RealisticImplantPropOldValues.onClose();
		m_CylinderImplantProp.onClose();
		m_CrownProp.onClose();
		m_IOScanProp.onClose();
		m_RealisticAbutmentProp.onClose();
		m_GeneratedAbutmentProp.onClose();

		if(m_Source != null)
			m_Source.setSelected(false);
		dispose();
	}

	/**
	 * Callback from the color chooser. m_ImpColorAction chooses between the implant panel for
	 * m_ImplantType and the abutment panel for m_AbutmentType. The color becomes that panel's
	 * swatch background, and updateValues then reads the background into the model. Example: after
	 * a click on an abutment panel's button the flag is false, so with m_AbutmentType set to
	 * REALISTIC_ABUTMENT the realistic abutment panel is recolored and written back.
	 */
	public void setColor(Color i_Color)
	{
		if(m_ImpColorAction)
		{
			if (m_ImplantType == REALISTIC_IMPLANT)
				m_RealisticImplantProp.setColor(i_Color);
            else if (m_ImplantType == REALISTIC_IMPLANT_OLD)
                m_RealisticImplantPropOldValues.setColor(i_Color);
            else if (m_ImplantType == CYLINDER_IMPLANT)
				m_CylinderImplantProp.setColor(i_Color);
            else if (m_ImplantType == CROWN)
				m_CrownProp.setColor(i_Color);
            else if ((m_ImplantType == IOSCAN) || (m_ImplantType == SEGMENTED_TOOTH))
				m_IOScanProp.setColor(i_Color);
		}
        else
        {
            if        (m_AbutmentType == REALISTIC_ABUTMENT)
                m_RealisticAbutmentProp.setColor(i_Color);
            else if (m_AbutmentType == GENERATED_ABUTMENT)
                m_GeneratedAbutmentProp.setColor(i_Color);
        }
		updateValues();
	}

	/**
	 * Stores the toggle button to deselect when the dialog closes.
	 */
	public void setSource(JToggleButton i_Source) 
	{
		m_Source = i_Source;
	}


	/**
	 * Refreshes on event ids 1, 2 and 4 only; all other ids are ignored. The event source must be
	 * an IImplantStateNotifier, which supplies the current implant and, through it, its abutment.
	 * If no implant is current while the dialog is visible, onCancel closes it with nothing left
	 * to write back. If the dialog is hidden, setValues just returns false without touching the
	 * panels.
	 */
	public void modelChangePerformed(ModelChangeEvent aEvent)
	{
		int id = aEvent.getID();
		if (	id == 2 	||
				id == 4 ||
				id == 1	)
		{
			// display the values of the current implant
			IImplantStateNotifier anotifier =  (IImplantStateNotifier) aEvent.getSource();
			m_CurrentImplant = anotifier.getCurrentImplant();
			// Cleared first so that an abutment from the previous implant is never shown or
			// written back.
			m_CurrentAbutment = null;
			if (m_CurrentImplant != null)
			{
				if (m_CurrentImplant.hasAbutment())
					m_CurrentAbutment = m_CurrentImplant.getAbutment();
			}
			if (m_CurrentImplant == null && isVisible())
			{
				// no current implant => close the dialog
				onCancel();
			}
			else
				setValues();
		}
	}

	
	/**
	 * Only stores the implant. The panels are not refreshed until setValues is called, and the
	 * abutment field keeps its old value.
	 */
	public void setCurrentImplant( CImplant i_CurrentImplant ) 
	{
		m_CurrentImplant = i_CurrentImplant;
	}

	/*********************************************************
	 * boolean setValues()
	 * 
	 * displays the values of the current implant
	 * @return if an implant is currently selected
	 *********************************************************/
	public boolean setValues()
	{
		// Returns false without changing any panel when no implant is current.
		boolean isvalid = false;
		if (m_CurrentImplant != null)
		{
			isvalid = true;
			Implant imp = m_CurrentImplant.getImplant();

			// The checks run in this order, so an object flagged both as crown and as surface scan
			// is shown as a crown. Surface scans and segmented teeth share the m_IOScanProp panel
			// and differ only in tab title and type code.
			if (m_CurrentImplant.isCrown())
			{
				m_TabbedPanel.setTitleAt(0, ResImg.L_CROWN);
				m_ImplantType = CROWN;
				m_CrownProp.setSimpleValues(imp, true, m_ImplantType);

				m_RealisticImplantPanel.setVisible(false);
                m_RealisticImplantPanelOldValues.setVisible(false);
				m_CylinderImplantPanel.setVisible(false);
				m_CrownPanel.setVisible(true);
				m_IOScanPanel.setVisible(false);
			}
			else if (m_CurrentImplant.isSurfaceScan())
			{
				m_TabbedPanel.setTitleAt(0, ResImg.L_SURFACE_SCAN);
				m_ImplantType = IOSCAN;
				m_IOScanProp.setSimpleValues(imp, false, m_ImplantType);

				m_RealisticImplantPanel.setVisible(false);
                m_RealisticImplantPanelOldValues.setVisible(false);
				m_CylinderImplantPanel.setVisible(false);
				m_CrownPanel.setVisible(false);
				m_IOScanPanel.setVisible(true);
			}
			else if (m_CurrentImplant.isSegmentedTooth())
			{
				m_TabbedPanel.setTitleAt(0, ResImg.L_SEGMENTED_TOOTH);
				m_ImplantType = SEGMENTED_TOOTH;
				// SEGMENTED_TOOTH makes setSimpleValues apply the same tooth-label conversion as
				// for crowns.
				m_IOScanProp.setSimpleValues(imp, false, m_ImplantType);

				m_RealisticImplantPanel.setVisible(false);
                m_RealisticImplantPanelOldValues.setVisible(false);
				m_CylinderImplantPanel.setVisible(false);
				m_CrownPanel.setVisible(false);
				m_IOScanPanel.setVisible(true);
			}
			else
			{
				m_TabbedPanel.setTitleAt(0, ResImg.L_IMPLANT);
				if (m_CurrentImplant.isRealistic())
				{
                    boolean isOldValue = true;
					// A positive catalog length selects the full realistic panel. A length of zero
					// or below falls back to the simple panel with manufacturer, length and
					// diameter. Example: a catalog length of 11.5 gives REALISTIC_IMPLANT, and 0
					// gives REALISTIC_IMPLANT_OLD.
					if (m_CurrentImplant.getCatalogLength() > 0)	
                    {
						m_RealisticImplantProp.setRealisticImplantValues(imp);
						m_ImplantType = REALISTIC_IMPLANT;
                        isOldValue = false;
                    }
                    else
                    {
                        m_ImplantType = REALISTIC_IMPLANT_OLD;
                        m_RealisticImplantPropOldValues.setSimpleValues( imp, true, m_ImplantType );
                    }
                    
					// Exactly one of the two realistic panels is shown, driven by the same flag.
					m_RealisticImplantPanel.setVisible(!isOldValue);
                    m_RealisticImplantPanelOldValues.setVisible(isOldValue);
					m_CylinderImplantPanel.setVisible(false);
					m_CrownPanel.setVisible(false);
					m_IOScanPanel.setVisible(false);
				}
				else
				{
					// Non-realistic implants that are not crowns, scans or teeth are shown as
					// cylinders with editable length and diameter.
					m_ImplantType = CYLINDER_IMPLANT;
					m_CylinderImplantProp.setSimpleValues( imp, false, m_ImplantType );

					m_RealisticImplantPanel.setVisible(false);
                    m_RealisticImplantPanelOldValues.setVisible(false);
					m_CylinderImplantPanel.setVisible(true);
					m_CrownPanel.setVisible(false);
					m_IOScanPanel.setVisible(false);
				}
			}

			if (m_ShowRotationSlider)
			{
				m_SliderPanel.setVisible(true);
				// adjust the rotation slider
				double drot = imp.getRotation();
				// Converts radians to whole degrees by truncation; for example, Math.PI/2 gives 90
				// and 0.01 rad gives 0. A value already equal to the slider position is left
				// alone.
				int irot = (int) (180.0 * drot / Math.PI);
				if (irot != m_RotationSlider.getValue())
				{
					// The listener is removed while the value is set, so the programmatic move
					// does not call axisRotateImplant and send the rotation back to the
					// controller. For the same reason the label has to be updated here by hand.
					m_RotationSlider.removeChangeListener(m_SliderListener);
					m_RotationSlider.setValue(irot);
					m_RotDegreeLabel.setText(String.valueOf(irot) + " \u00b0");
					m_RotationSlider.addChangeListener(m_SliderListener);
				}
			}

			if (m_CurrentAbutment != null)
			{
				// is there already a tab for the abutment?
				m_ButtonDeleteAbut.setVisible(true);
				m_ButtonDeleteAbut.setEnabled(true);

				// createGUI adds both tabs, so the count is 2 after construction and 1 after a
				// refresh without an abutment. The abutment tab is re-added only when missing, and
				// a hidden dialog is reset to the first tab so that it opens on the object's page.
				int ntabs = m_TabbedPanel.getTabCount();
				if (ntabs == 1)
					m_TabbedPanel.add(ResImg.L_ABUTMENT, m_AbutmentPanel);
				else
				{
					if (!isVisible())
						m_TabbedPanel.setSelectedIndex(0);
				}
				// The abutment kind follows the manufacturer. A non-null manufacturer selects the
				// realistic panel with catalog data. A null manufacturer selects the generated
				// panel, which shows a fixed undefined-model text and an extension length.
				isvalid = true;

					// display the abutment values
				if (m_CurrentAbutment.getManufacturer() != null)
				{
					// realistic abutment => display the values 
					m_RealisticAbutmentProp.setRealisticAbutmentValues();
					m_AbutmentType = REALISTIC_ABUTMENT;
					m_GeneratedAbutmentPanel.setVisible(false);
					m_RealisticAbutmentPanel.setVisible(true);
				}
				else
				{
					// generated abutment => display the values 
					m_GeneratedAbutmentProp.setGeneratedAbutmentValues();
					m_AbutmentType = GENERATED_ABUTMENT;
					m_RealisticAbutmentPanel.setVisible(false);
					m_GeneratedAbutmentPanel.setVisible(true);
				}
				// The dialog is not resizable, so pack is what resizes it to fit the newly visible
				// panels and tab set.
				pack();
				validate();
			}
			else
			{
				m_ButtonDeleteAbut.setVisible(false);
				int ntabs = m_TabbedPanel.getTabCount();
				// Removes the abutment tab, which is at index 1 whenever it exists.
				if (ntabs == 2)
					m_TabbedPanel.remove(1);
				pack();
				validate();
			}
		}
		return isvalid;
	}

	/*********************************************************
	 * void setSelectedTab( int i_Tab )
	 *
	 * opens the specified tab
	 *********************************************************/
	public void setSelectedTab( int i_Tab ) {
		// Indexes at or beyond the tab count are ignored; for example, 1 is ignored while there is
		// no abutment tab.
		if (m_TabbedPanel.getTabCount() > i_Tab)
			m_TabbedPanel.setSelectedIndex(i_Tab);
	}

	/**
	 * Builds the tabs, the optional rotation slider and the button row once; which panels are
	 * visible is left to setValues. DO_NOTHING_ON_CLOSE keeps the window frame's close control
	 * from disposing the dialog directly.
	 */
	private void createGUI() 
	{
		Container contentPane = getContentPane();
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		m_TabbedPanel =  new JTabbedPane();
		
		JPanel dlgpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		m_ImplantPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_AbutmentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		// Each PropertiesPanel builds exactly one panel here, which fixes the fields its setters
		// and getters later use. The boolean pairs choose the manufacturer rows and whether length
		// and diameter are editable, so only the cylinder panel accepts dimension input.
		m_RealisticImplantPanel = m_RealisticImplantProp.createRealisticImplantPanel();
        m_RealisticImplantPanelOldValues = m_RealisticImplantPropOldValues.createSimplePanel(true, false);
		m_CylinderImplantPanel = m_CylinderImplantProp.createSimplePanel(false, true);
		m_CrownPanel = m_CrownProp.createSimplePanel(true, false);
		m_IOScanPanel = m_IOScanProp.createSimplePanel(false, false);
		m_ImplantPanel.add(m_RealisticImplantPanel);
        m_ImplantPanel.add(m_RealisticImplantPanelOldValues);
		m_ImplantPanel.add(m_CylinderImplantPanel);
		m_ImplantPanel.add(m_CrownPanel);
		m_ImplantPanel.add(m_IOScanPanel);
		
		m_RealisticAbutmentPanel = m_RealisticAbutmentProp.createRealisticAbutmentPanel();
		m_GeneratedAbutmentPanel = m_GeneratedAbutmentProp.createGeneratedAbutmentPanel();
		m_AbutmentPanel.add(m_RealisticAbutmentPanel);
		m_AbutmentPanel.add(m_GeneratedAbutmentPanel);

		m_TabbedPanel.addTab(ResImg.L_IMPLANT, m_ImplantPanel);
		// Both tabs are present initially; setValues removes the abutment tab when there is no
		// abutment.
		m_TabbedPanel.add(ResImg.L_ABUTMENT, m_AbutmentPanel);
		dlgpanel.add(m_TabbedPanel);
		m_TabbedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		dlgpanel.add(PanelFactory.createSeparatorY());

		if (m_ShowRotationSlider)
		{
			m_RotDegreeLabel = new JLabel("0 \u00b0");
			m_RotDegreeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			// The range is 0 to 360 degrees, starting at 0; setValues moves the slider to the
			// implant's rotation.
			m_RotationSlider = new JSlider(JSlider.HORIZONTAL, 0, 360, 0);
			m_RotationSlider.setAlignmentX(Component.LEFT_ALIGNMENT);

			// Each slider move shows the degree value and sends it to the controller in radians;
			// for example, 45 becomes about 0.785. getValueIsAdjusting tells the controller
			// whether the user is still dragging.
			m_SliderListener = new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent i_Event) 
				{
					int irot = m_RotationSlider.getValue();
					m_RotDegreeLabel.setText(String.valueOf(irot) + " \u00b0");

					double drot = (irot * Math.PI / 180);
					m_Controller.axisRotateImplant(drot, false, m_RotationSlider.getValueIsAdjusting());
				}
			};
			m_RotationSlider.addChangeListener(m_SliderListener);

			m_SliderPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

			// create panel for the slider
			JLabel rotlabel = new JLabel(ResBase.L_ROTATION_ANGLE + ":");
			m_SliderPanel.add(rotlabel );
			rotlabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			m_SliderPanel.add(PanelFactory.createFillerX(10));
			m_SliderPanel.add(m_RotationSlider);
			m_RotationSlider.setAlignmentX(Component.LEFT_ALIGNMENT);
			m_SliderPanel.add(PanelFactory.createFillerX(10));
			m_SliderPanel.add(m_RotDegreeLabel);
			m_RotDegreeLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
			m_SliderPanel.add(Box.createHorizontalGlue());

			dlgpanel.add(PanelFactory.createSeparatorY());
			dlgpanel.add(m_SliderPanel);
			m_SliderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			dlgpanel.add(PanelFactory.createSeparatorY());
		}
		contentPane.add(dlgpanel);

		// Deletion is delegated to the controller. The button stays disabled until setValues finds
		// an abutment.
		AbstractAction dabutact = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent i_Event)
			{
				m_Controller.deleteAbutmentOfCurrentImplant();
			}
		};

		m_ButtonDeleteAbut= new JButton(dabutact);
		m_ButtonDeleteAbut.setText(ResImg.L_DELETE_ABUTMENT);
		m_ButtonDeleteAbut.setEnabled(false);
		addCustomButtonsPanel(new JButton[] {m_ButtonDeleteAbut});

		// The base dialog's Cancel button serves as Close, and OK is hidden.
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		m_ButtonOK.setVisible(false);
		
		setResizable(false);
		pack();
	}

	/**
	 * Builds the dialog with no controller, library or abutment dialog, and shows its content pane
	 * inside a plain frame that exits the application when closed.
	 */
	private static void createAndShowGUI() 
	{
		JFrame 					frame;
		ImplantPropertiesDlg 	implantDlg;
		
		frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		implantDlg = new ImplantPropertiesDlg( frame, null, null, null, true, true);
		frame.getContentPane().add(implantDlg.getContentPane());
		
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Runs createAndShowGUI on the Swing event thread.
	 */
	public static void main(String[] args) 
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() {
				createAndShowGUI();
			}
		});
	}
	
	/**
	 * The form for one display variant: a label/field grid, a color swatch with a chooser button,
	 * and an optional button column for the library and the abutment editor. As an inner class it
	 * reads the outer dialog's current implant, abutment, controller and listeners directly.
	 * Fields that the chosen create method does not create stay null.
	 */
	private class PropertiesPanel
	{
		/**
		 * US symbols force a dot as the decimal separator whatever the default locale; for
		 * example, 4.1 is shown as 4.10 mm. getCylinderImplantInputValues strips the unit when
		 * reading back and also accepts a comma.
		 */
		private DecimalFormat 		TwoDigitFormatMillim = new DecimalFormat( "0.00 mm", new DecimalFormatSymbols( Locale.US ) );
		private DecimalFormat 		TwoDigitFormat = new DecimalFormat( "0.00", new DecimalFormatSymbols( Locale.US ) );
			
		private JTextField 			m_ManufacturerField;
		private JTextField 			m_ProductLineField;
		private JTextField 			m_ModelField;
		private RxTextField 		m_CatalogDiamField;
		private RxTextField 		m_CatalogLenField;
		private JTextField 			m_PlatformDiamField;
		private RxTextField 		m_ApicalDiamField;
		private RxTextField 		m_OcclusalDiamField;
		private RxTextField 		m_TotalLenField;
		private RxTextField 		m_CollarHeightField;
		private RxTextField 		m_IntraOssLenField;
		private RxTextField 		m_IntraOssDiamField;
		private RxTextField 		m_ExtensionAngleField;
		private RxTextField 		m_ExtensionHeightField;
		private RxTextField 		m_ExtensionLenghtField;
		private JToggleButton 		m_ColorButton;
		private JTextField 			m_CommentField;
		private RxTextField 		m_ColorField;
		private RxTextField 		m_DiameterField;
		private RxTextField 		m_LengthField;
		
		/**
		 * Passed to the library dialog as its source toggle when the library is opened.
		 */
		private JToggleButton 		m_ButtonMatch;
		private JToggleButton		m_AbutmentEditButton;
		
		/**
		 * Set at construction and read only in createButtonPanel.
		 */
		private boolean				m_ShowImplantLibrary = false;
		private boolean				m_ShowAbutmentEditor = false;
		
		public PropertiesPanel(boolean i_ShowImplantLibrary, boolean i_ShowAbutmentEditor)
		{
			m_ShowImplantLibrary = i_ShowImplantLibrary;
			m_ShowAbutmentEditor = i_ShowAbutmentEditor;
		}
		
		/****************************************************************
		 * createRealisticImplantPanel()
		 * 
		 * read-only panel for a realistic implant, only the comment is editable
		 ****************************************************************/
		public JPanel createRealisticImplantPanel()
		{
			JPanel 				panel;
			JPanel 				attribPanel;
			JPanel 				buttonPanel;
			JPanel 				createControlPanel;
			int 				fwidth = 15;
			// Labels and controls are parallel arrays for PanelFactory.createInputPanel. The empty
			// label is paired with a blank JLabel to form a spacer row after the model row.
			String[] 			labels = 
			{
				ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE, ResImg.L_MODEL, "",
				ResImg.L_CATALOG_DIAMETER, ResImg.L_CATALOG_LENGTH, ResImg.L_PLATFORM,
				ResImg.L_APICAL_DIAMETER, ResImg.L_OCCLUSAL_DIAMETER, ResImg.L_TOTAL_LENGTH,
				ResImg.L_COLLAR_HEIGHT, ResImg.L_INTRA_OSSEOUS_DIAMETER, ResImg.L_INTRA_OSSEOUS_LENGTH,
				ResImg.L_EXTENSION_ANGLE, ResBase.L_COMMENT, ResImg.L_COLOR
			};

			//-------------------------------
			// manufacturer & model
			//-------------------------------
			m_ManufacturerField = new JTextField(fwidth+1);	
			m_ProductLineField = new JTextField(fwidth+1);
			m_ModelField = new JTextField( fwidth+1 );	
			m_ManufacturerField.setHorizontalAlignment( SwingConstants.LEFT );
			m_ProductLineField.setHorizontalAlignment( SwingConstants.LEFT );
			m_ModelField.setHorizontalAlignment( SwingConstants.LEFT );

		     //-------------------------------
		      // dimensions, dimensions & platformdim,  angle
		      //-------------------------------
		      m_CatalogDiamField = new RxTextField( fwidth );
		      m_CatalogLenField = new RxTextField( fwidth );
		      m_PlatformDiamField = new JTextField( fwidth+1 );
		      m_ApicalDiamField = new RxTextField( fwidth );
		      m_OcclusalDiamField = new RxTextField( fwidth );
		      m_TotalLenField = new RxTextField( fwidth );
		      m_CollarHeightField = new RxTextField( fwidth );
		      m_IntraOssLenField = new RxTextField( fwidth );
		      m_IntraOssDiamField = new RxTextField( fwidth );
		      m_ExtensionAngleField = new RxTextField( fwidth );
		      
		      m_CommentField = new JTextField(fwidth+1);
		      m_CommentField.addKeyListener(m_KeyAdapter);
		      m_CommentField.addMouseListener(m_MouseAdapter);

			//-------------------------------
			// implant color
			//-------------------------------
			m_ColorField = new RxTextField( fwidth );
			m_ColorField.setEditable( false );

			ImageIcon colIcon = ResImg.loadIcon("i_choose_color.png");
			ImageIcon colIconS = ResImg.loadIcon("i_choose_color_s.png");

			m_ColorButton = new JToggleButton();
			m_ColorButton.setIcon( colIcon );
			m_ColorButton.setSelectedIcon( colIconS );
			m_ColorButton.setPressedIcon( colIconS );
			m_ColorButton.setRolloverIcon( colIconS );
			m_ColorButton.setRolloverSelectedIcon ( colIconS );

			// The button is pinned to the icon's own pixel size, so the box layout neither
			// stretches nor shrinks it.
			Image img = colIcon.getImage();
			int w = img.getWidth(null);
			int h = img.getHeight(null);
			m_ColorButton.setMinimumSize(new Dimension(w, h));
			m_ColorButton.setPreferredSize(new Dimension(w, h));
			m_ColorButton.setMaximumSize(new Dimension(w, h));

			m_ColorButton.setToolTipText( ResImg.L_CHOOSE_COLOR );

			m_ColorButton.setAlignmentX( Component.RIGHT_ALIGNMENT  );

			// Marks the coming color as an implant color, then shows the shared chooser, creating
			// it on first use with this panel's button.
			m_ColorButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aEvent)
				{
					m_ImpColorAction = true;
					JToggleButton button  = (JToggleButton) aEvent.getSource();
					if (m_ColorDlg == null)
						m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantPropertiesDlg.this, m_ColorButton);

					m_ColorDlg.setVisible(true);
				} 
			});
				
			//-------------------------------
			dlgpanel: 
			{
				JComponent[] controls = new JComponent[]
				{
					m_ManufacturerField, m_ProductLineField, m_ModelField, new JLabel(), 
					m_CatalogDiamField, m_CatalogLenField, m_PlatformDiamField,
					m_ApicalDiamField, m_OcclusalDiamField, m_TotalLenField,
					m_CollarHeightField, m_IntraOssDiamField, m_IntraOssLenField, 
					m_ExtensionAngleField, m_CommentField, m_ColorField
				};
				// Every JTextField among the controls is made read-only, and then the comment
				// field alone is re-enabled, so the comment is the only text the user can type
				// here.
				for (JComponent c : controls)
				{
					if (c instanceof JTextField)
						((JTextField) c).setEditable(false);
				}
				m_CommentField.setEditable(true);
				
				//-------------------------------
				// create attribute panel
				//-------------------------------
				panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				
				attribPanel = PanelFactory.createInputPanel(labels, controls, null);
				panel.add(attribPanel);
				attribPanel.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				// color button
				panel.add(m_ColorButton);
				m_ColorButton.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				//-------------------------------
				// create control panel (left part of the main panel)
				//-------------------------------
				createControlPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
				createControlPanel.add( panel );
				createControlPanel.setAlignmentY( Component.TOP_ALIGNMENT );

				//-------------------------------
				// button panel (right part of the main panel)
				//-------------------------------
				buttonPanel = createButtonPanel(true);

				// create the result panel and add the panels
				panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				// The result has the form on the left and the button column on the right.
				// createButtonPanel(true) leaves the library on its default page, whereas the
				// abutment panels pass false so that it opens on the abutment tab.
				panel.add( createControlPanel );
				panel.add( buttonPanel );
			}
			return panel;
		}

		/*********************************************************
		 * createSimplePanel( boolean i_ShowManufacturer, boolean i_IsEditable )
		 *
		 * panel with model, length, diameter, comment and color;
		 * length and diameter are editable if i_IsEditable is set
		 *********************************************************/
		private JPanel createSimplePanel(boolean i_ShowManufacturer, boolean i_IsEditable) 
		{
			JPanel panel;
			JPanel panel2;
			JPanel panel3;
			JPanel buttonPanel;
			JPanel controlPanel;
			int	fwidth = 15;
			JComponent[] controls;
			String[] labels;

			//-------------------------------
			// manufacturer & model
			//-------------------------------
			m_ManufacturerField = new JTextField(fwidth+1);	
			m_ProductLineField = new JTextField(fwidth+1);
			m_ModelField = new JTextField( fwidth+1 );	
			m_ManufacturerField.setHorizontalAlignment( SwingConstants.LEFT );
			m_ProductLineField.setHorizontalAlignment( SwingConstants.LEFT );
			m_ModelField.setHorizontalAlignment( SwingConstants.LEFT );

			//-------------------------------
			// dimensions
			//-------------------------------
			m_LengthField = new RxTextField( fwidth );
			m_DiameterField = new RxTextField( fwidth );
			
			m_CommentField = new JTextField(fwidth+1);
			m_CommentField.addKeyListener(m_KeyAdapter);
			m_CommentField.addMouseListener(m_MouseAdapter);

			//-------------------------------
			// implant color
			//-------------------------------
			m_ColorField = new RxTextField( fwidth );
			// Manufacturer, product line and model are always read-only. The fields exist even
			// when the short layout leaves manufacturer and product line out.
			m_ManufacturerField.setEditable( false );
			m_ProductLineField.setEditable( false );
			m_ModelField.setEditable( false );
			
			// Only the cylinder panel passes true. getCylinderImplantInputValues applies typed
			// length and diameter only when these fields are editable.
			if(i_IsEditable)
			{
				m_LengthField.setEditable(true);
				m_DiameterField.setEditable(true);
			}
			else
			{
				m_LengthField.setEditable(false);
				m_DiameterField.setEditable(false);
			}
			
			m_ColorField.setEditable( false );
			

			ImageIcon colIcon = ResImg.loadIcon("i_choose_color.png");
				ImageIcon colIconS = ResImg.loadIcon("i_choose_color_s.png");

			m_ColorButton = new JToggleButton();
			m_ColorButton.setIcon( colIcon );
			m_ColorButton.setSelectedIcon( colIconS );
			m_ColorButton.setPressedIcon( colIconS );
			m_ColorButton.setRolloverIcon( colIconS );
			m_ColorButton.setRolloverSelectedIcon ( colIconS );

			Image img = colIcon.getImage();
			int w = img.getWidth(null);
			int h = img.getHeight(null);
			m_ColorButton.setMinimumSize(new Dimension(w, h));
			m_ColorButton.setPreferredSize(new Dimension(w, h));
			m_ColorButton.setMaximumSize(new Dimension(w, h));

			m_ColorButton.setToolTipText( ResImg.L_CHOOSE_COLOR );

			m_ColorButton.setAlignmentX( Component.RIGHT_ALIGNMENT );

			m_ColorButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent aEvent)
				{
					// As in the realistic implant panel, the chosen color goes to the implant
					// panel of the current type.
					m_ImpColorAction = true;
					JToggleButton button  = (JToggleButton) aEvent.getSource();
					if (m_ColorDlg == null)
						m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantPropertiesDlg.this, m_ColorButton);

					m_ColorDlg.setVisible(true);
				}
			});

			//-------------------------------
			dlgpanel: 
			{
				
				//-------------------------------
				// create attribute panel
				//-------------------------------
				panel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				// With i_ShowManufacturer the grid has eight rows, starting with manufacturer and
				// product line; without it the grid has six rows, starting with the model.
				if ( i_ShowManufacturer )
				{
				      labels = new String[]
				      {
				          ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE, ResImg.L_MODEL, "",
				          ResImg.L_LENGTH, ResImg.L_DIAMETER, ResBase.L_COMMENT, ResImg.L_COLOR
				      };
		            controls = new JComponent[]
		            {
		                m_ManufacturerField, m_ProductLineField, m_ModelField, new JLabel(), 
		                m_LengthField, m_DiameterField, m_CommentField, m_ColorField
		            };
		            panel3 = PanelFactory.createInputPanel(labels, controls, null);
				}
				else
				{
	                 labels = new String[]
	                      {
	                          ResImg.L_MODEL, "",
	                          ResImg.L_LENGTH, ResImg.L_DIAMETER, ResBase.L_COMMENT, ResImg.L_COLOR
	                      };
			            controls = new JComponent[]
			            {
			            		m_ModelField, new JLabel(), 
			                m_LengthField, m_DiameterField, m_CommentField, m_ColorField
			            };
		            	panel3 = PanelFactory.createInputPanel(labels, controls, null);
				}
				panel2.add( panel3 );
				panel3.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				// color button
				panel2.add( m_ColorButton );
				m_ColorButton.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				//-------------------------------
				// create control panel (left part of the main panel)
				//-------------------------------
				controlPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
				controlPanel.add( panel2 );
				controlPanel.setAlignmentY( Component.TOP_ALIGNMENT );

				//-------------------------------
				// button panel (right part of the main panel)
				//-------------------------------
				buttonPanel = createButtonPanel(true);

				// create the result panel and add the panels
				panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				panel.add( controlPanel );
				panel.add( buttonPanel );	
			}
			
			return panel;
		}
		
		/****************************************************************
		 * createRealisticAbutmentPanel()
		 * 
		 * read-only panel for a realistic abutment, only the comment is editable
		 ****************************************************************/
		public JPanel createRealisticAbutmentPanel()
		{
			JPanel 				panel;
			JPanel 				attribPanel;
			JPanel 				buttonPanel;
			JPanel 				createControlPanel;
			int 				fwidth = 15;
			String[] 			labels = 
			{
				ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE, ResImg.L_MODEL, "",
				ResImg.L_PLATFORM_DIAMETER, ResImg.L_COLLAR_HEIGHT, ResImg.L_EXTENSION_HEIGHT,
				ResImg.L_EXTENSION_ANGLE, ResBase.L_COMMENT, ResImg.L_COLOR
			};

			//-------------------------------
			// manufacturer & model
			//-------------------------------
			m_ManufacturerField = new JTextField(fwidth+1);	
			m_ProductLineField = new JTextField(fwidth+1);
			m_ModelField = new JTextField( fwidth+1 );

			//-------------------------------
			// dimensions, dimensions & platformdim,  angle
			//-------------------------------
			m_PlatformDiamField = new RxTextField( fwidth );
			m_CollarHeightField = new RxTextField( fwidth );
			m_ExtensionHeightField = new RxTextField( fwidth );
			m_ExtensionAngleField = new RxTextField( fwidth );
			
			m_CommentField = new JTextField(fwidth+1);
			m_CommentField.addKeyListener(m_KeyAdapter);
			m_CommentField.addMouseListener(m_MouseAdapter);

			//-------------------------------
			// implant color
			//-------------------------------
			m_ColorField = new RxTextField( fwidth );
			m_ColorField.setEditable( false );

			ImageIcon colIcon = ResImg.loadIcon("i_choose_color.png");
			ImageIcon colIconS = ResImg.loadIcon("i_choose_color_s.png");

			m_ColorButton = new JToggleButton();
			m_ColorButton.setIcon( colIcon );
			m_ColorButton.setSelectedIcon( colIconS );
			m_ColorButton.setPressedIcon( colIconS );
			m_ColorButton.setRolloverIcon( colIconS );
			m_ColorButton.setRolloverSelectedIcon ( colIconS );

			Image img = colIcon.getImage();
			int w = img.getWidth(null);
			int h = img.getHeight(null);
			m_ColorButton.setMinimumSize(new Dimension(w, h));
			m_ColorButton.setPreferredSize(new Dimension(w, h));
			m_ColorButton.setMaximumSize(new Dimension(w, h));

			m_ColorButton.setToolTipText( ResImg.L_CHOOSE_COLOR );

			m_ColorButton.setAlignmentX( Component.RIGHT_ALIGNMENT  );

			m_ColorButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aEvent)
				{
					// Clears m_ImpColorAction, so setColor sends the chosen color to the abutment
					// panel of the current abutment type.
					m_ImpColorAction = false;
					JToggleButton button  = (JToggleButton) aEvent.getSource();
					if (m_ColorDlg == null)
						m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantPropertiesDlg.this, m_ColorButton);

					m_ColorDlg.setVisible(true);
				} 
			});

			//-------------------------------
			dlgpanel: 
			{
				JComponent[] controls = new JComponent[]
			  	{
					m_ManufacturerField, m_ProductLineField, m_ModelField, new JLabel(), 
					m_PlatformDiamField, m_CollarHeightField, m_ExtensionHeightField,
					m_ExtensionAngleField, m_CommentField, m_ColorField
			  	};
				// As for implants, only the comment stays editable.
				for (JComponent c : controls)
				{
					if (c instanceof JTextField)
						((JTextField) c).setEditable(false);
				}
				m_CommentField.setEditable(true);
				
				//-------------------------------
				// create attribute panel
				//-------------------------------
				panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				
				attribPanel = PanelFactory.createInputPanel(labels, controls, null);
				panel.add(attribPanel);
				attribPanel.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				// color button
				panel.add(m_ColorButton);
				m_ColorButton.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				//-------------------------------
				// create control panel (left part of the main panel)
				//-------------------------------
				createControlPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
				createControlPanel.add( panel );
				createControlPanel.setAlignmentY( Component.TOP_ALIGNMENT );

				//-------------------------------
				// button panel (right part of the main panel)
				//-------------------------------
				buttonPanel = createButtonPanel(false);

				// create the result panel and add the panels
				panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				panel.add( createControlPanel );
				panel.add( buttonPanel );
			}

			return panel;
		}
		
		/****************************************************************
		 * createGeneratedAbutmentPanel()
		 * 
		 * read-only panel for a generated abutment, only the comment is editable
		 ****************************************************************/
		public JPanel createGeneratedAbutmentPanel()
		{
			JPanel 				panel;
			JPanel 				attribPanel;
			JPanel 				buttonPanel;
			JPanel 				createControlPanel;
			int 				fwidth = 15;
			// Compared with the realistic abutment there are no manufacturer or product line rows,
			// but there is an extension length row.
			String[] 			labels = 
			{
				ResImg.L_MODEL, "",
				ResImg.L_PLATFORM_DIAMETER, ResImg.L_COLLAR_HEIGHT, ResImg.L_EXTENSION_HEIGHT,
				ResImg.L_EXTENSION_LENGTH, ResImg.L_EXTENSION_ANGLE, ResBase.L_COMMENT, ResImg.L_COLOR
			};

			//-------------------------------
			// model
			//-------------------------------
			m_ModelField = new JTextField( fwidth+1 );
			//-------------------------------
			// dimensions, dimensions & platformdim,  angle
			//-------------------------------
			m_PlatformDiamField = new RxTextField( fwidth );
			m_CollarHeightField = new RxTextField( fwidth );
			m_ExtensionHeightField = new RxTextField( fwidth );
			m_ExtensionLenghtField = new RxTextField( fwidth );
			m_ExtensionAngleField = new RxTextField( fwidth );
			
			m_CommentField = new JTextField(fwidth+1);
			m_CommentField.addKeyListener(m_KeyAdapter);
			m_CommentField.addMouseListener(m_MouseAdapter);

			//-------------------------------
			// implant color
			//-------------------------------
			m_ColorField = new RxTextField( fwidth );
			m_ColorField.setEditable( false );

			ImageIcon colIcon = ResImg.loadIcon("i_choose_color.png");
			ImageIcon colIconS = ResImg.loadIcon("i_choose_color_s.png");

			m_ColorButton = new JToggleButton();
			m_ColorButton.setIcon( colIcon );
			m_ColorButton.setSelectedIcon( colIconS );
			m_ColorButton.setPressedIcon( colIconS );
			m_ColorButton.setRolloverIcon( colIconS );
			m_ColorButton.setRolloverSelectedIcon ( colIconS );

			Image img = colIcon.getImage();
			int w = img.getWidth(null);
			int h = img.getHeight(null);
			m_ColorButton.setMinimumSize(new Dimension(w, h));
			m_ColorButton.setPreferredSize(new Dimension(w, h));
			m_ColorButton.setMaximumSize(new Dimension(w, h));

			m_ColorButton.setToolTipText( ResImg.L_CHOOSE_COLOR );

			m_ColorButton.setAlignmentX( Component.RIGHT_ALIGNMENT  );

			m_ColorButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent aEvent)
				{
					// Clears m_ImpColorAction, so the chosen color is routed to the abutment
					// panel.
					m_ImpColorAction = false;
					JToggleButton button  = (JToggleButton) aEvent.getSource();
					if (m_ColorDlg == null)
						m_ColorDlg = new ColorChooserDlg(m_DialogOwner, ImplantPropertiesDlg.this, m_ColorButton);

					m_ColorDlg.setVisible(true);
				} 
			});


			//-------------------------------
			dlgpanel: 
			{
				JComponent[] controls = new JComponent[]
			  	{
					m_ModelField, new JLabel(), 
					m_PlatformDiamField, m_CollarHeightField, m_ExtensionHeightField,
					m_ExtensionLenghtField, m_ExtensionAngleField, m_CommentField, m_ColorField
			  	};
				for (JComponent c : controls)
				{
					if (c instanceof JTextField)
						((JTextField) c).setEditable(false);
				}
				m_CommentField.setEditable(true);
				
				//-------------------------------
				// create attribute panel
				//-------------------------------
				panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				
				attribPanel = PanelFactory.createInputPanel(labels, controls, null);
				panel.add(attribPanel);
				attribPanel.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				// color button
				panel.add(m_ColorButton);
				m_ColorButton.setAlignmentY( Component.BOTTOM_ALIGNMENT );

				//-------------------------------
				// create control panel (left part of the main panel)
				//-------------------------------
				createControlPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
				createControlPanel.add( panel );
				createControlPanel.setAlignmentY( Component.TOP_ALIGNMENT );

				//-------------------------------
				// button panel (right part of the main panel)
				//-------------------------------
				buttonPanel = createButtonPanel(false);

				// create the result panel and add the panels
				panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				panel.add( createControlPanel );
				panel.add( buttonPanel );
			}

			return panel;
		}
				
		/****************************************************************
		 * getCylinderImplantInputValues()
		 * 
		 * reads the user input into a copy of the current implant
		 ****************************************************************/ 
		public Implant getCylinderImplantInputValues()
		{
			// Returns null after a missing-values message when either dimension field is empty.
			Implant rimplant = null;
			
			String errorvalue = null;
			try
			{
				String name = m_CommentField.getText().trim();
				String lenstr = m_LengthField.getText().trim();
				String diamstr = m_DiameterField.getText().trim();
				if (!lenstr.equals("") && !diamstr.equals("")) 
				{
					// Works on a copy made from the current implant; the model changes only when
					// updateValues passes this copy to the controller.
					Implant implant = m_CurrentImplant.getImplant();
					rimplant = new Implant( implant );
	
					//  get the new implant length
					errorvalue = lenstr.replace(",", ".");
					errorvalue = errorvalue.replace("mm", "").trim();
					double disdval = Double.parseDouble(errorvalue);
					if (m_LengthField.isEditable())
					{
						// The length must be above 0 and at most 30. An out-of-range value is
						// raised as NumberFormatException so that it shares the same error
						// message. When the field is read-only the value is still parsed but not
						// applied.
						if ((disdval <= 0) || (disdval > 30))
							throw new NumberFormatException();
						rimplant.setImplantLength(disdval);
					}
	
					//  get the new implant diameter
					errorvalue = diamstr.replace(",", ".");
					errorvalue = errorvalue.replace("mm", "").trim();
					double diamval = Double.parseDouble(errorvalue);
					if (m_DiameterField.isEditable())
					{
						// The diameter must be above 0 and at most 15, and it is stored as
						// occlusal, apical and display diameter alike.
						if ((diamval <= 0) || (diamval > 15))
							throw new NumberFormatException();
						rimplant.setOcclusalDiam(diamval);
						rimplant.setApicalDiam(diamval);
						rimplant.setDisplayDiam(diamval);
					}
					rimplant.setName(name);
					// The color field's background holds the current color, as set by setColor or
					// by the value setters.
					Color color = m_ColorField.getBackground();
					rimplant.setColor(color.getRGB());
				}
				else
				{
					JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_VALUES_MISSING, ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
				}
			}
			catch (NumberFormatException e)
			{
				// On failure the message shows the cleaned text, and the method returns the copy
				// as far as it got. For example, a valid length of 12.5 with a diameter of "abc"
				// yields a copy with the new length and the old diameter, name and color.
				JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_INVALID_INPUT + ": " + errorvalue  + "!", 
						ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
			}
				
			return rimplant;
		}
		
		
		/*********************************************************
		 * Abutment getAbutmentInputValues()
		 *
		 * reads the comment and color into a copy of the current abutment
		 *********************************************************/ 
		public Abutment getAbutmentInputValues()
		{
			// Only comment and color are taken from the form; everything else is copied from
			// m_CurrentAbutment, which must be non-null.
			String comment = m_CommentField.getText().trim();
			int rgb = m_ColorField.getBackground().getRGB();
			
			Abutment newabut = new Abutment(m_CurrentAbutment);
			newabut.setName(comment);
			newabut.setColor(rgb);
			return newabut;
		}

	   
		/*********************************************************
		 * Implant getImplantInputValues()
		 *
		 * reads the comment and color into a copy of the current implant
		 *********************************************************/ 
		public Implant getImplantInputValues()
		{
			// Builds a copy of the current implant carrying the trimmed comment and the swatch
			// color; m_CurrentImplant must be non-null.
			String comment = m_CommentField.getText().trim();
			int rgb = m_ColorField.getBackground().getRGB();
			
			Implant newimp = new Implant(m_CurrentImplant.getImplant());
			newimp.setName(comment);
			newimp.setColor(rgb);
			return newimp;
		}
		
		/**
		 * Fills the read-only catalog fields. Any negative dimension is shown as N/A; for example,
		 * a catalog diameter of -1 gives N/A and 4.1 gives 4.10 mm. The platform is a text value,
		 * shown as N/A when null, and the extension angle is formatted without a unit. Tooltips
		 * repeat manufacturer, product line and model so that long names can still be read in
		 * full.
		 */
		public void setRealisticImplantValues(Implant m_Implant)
		{
			m_ManufacturerField.setText(m_Implant.getManufacturer());
			m_ProductLineField.setText(m_Implant.getProductLine());
			m_ModelField.setText(m_Implant.getModel());
			m_ManufacturerField.setToolTipText(m_Implant.getManufacturer());
			m_ProductLineField.setToolTipText(m_Implant.getProductLine());
			m_ModelField.setToolTipText(m_Implant.getModel());
			double cdiam = m_Implant.getCatalogDiam();
			if (cdiam < 0)
				m_CatalogDiamField.setText("N/A");
			else
				m_CatalogDiamField.setText(TwoDigitFormatMillim.format(cdiam));

			double clen = m_Implant.getCatalogLength();
			if (clen < 0)
				m_CatalogLenField.setText("N/A");
			else
				m_CatalogLenField.setText(TwoDigitFormatMillim.format(clen));

			if (m_Implant.getPlatformDiam() == null)
				m_PlatformDiamField.setText("N/A");
			else
				m_PlatformDiamField.setText(m_Implant.getPlatformDiam());

			double apical = m_Implant.getApicalDiam();
			if (apical < 0)
				m_ApicalDiamField.setText("N/A");
			else
				m_ApicalDiamField.setText(TwoDigitFormatMillim.format(apical));

			double occl = m_Implant.getOcclusalDiam();
			if (occl < 0)
				m_OcclusalDiamField.setText("N/A");
			else
				m_OcclusalDiamField.setText(TwoDigitFormatMillim.format(occl));

			double toldom = m_Implant.getTotalLength();
			if (toldom < 0)
				m_TotalLenField.setText("N/A");
			else
				m_TotalLenField.setText(TwoDigitFormatMillim.format(toldom));

			double imphoehe = m_Implant.getCollarLength();
			if (imphoehe < 0)
				m_CollarHeightField.setText("N/A");
			else
				m_CollarHeightField.setText(TwoDigitFormatMillim.format(imphoehe));

			double intraosslen = m_Implant.getIntraOssLength();
			if (intraosslen < 0)
				m_IntraOssLenField.setText("N/A");
			else
				m_IntraOssLenField.setText(TwoDigitFormatMillim.format(intraosslen));

			double intraossdiam = m_Implant.getIntraOssDiam();
			if (intraossdiam < 0)
				m_IntraOssDiamField.setText("N/A");
			else
				m_IntraOssDiamField.setText(TwoDigitFormatMillim.format(intraossdiam));

			double rampwinkel = m_Implant.getExtensionAngle();
			if (rampwinkel < 0)
				m_ExtensionAngleField.setText("N/A");
			else
				m_ExtensionAngleField.setText(TwoDigitFormat.format(rampwinkel));

				// the name and the color attribute have no 'error values' => just display the values
			m_CommentField.setText(m_Implant.getName());
			m_ColorField.setBackground(new Color(m_Implant.getColor()));
		}
		
		

		/**
		 * Fills a panel made by createSimplePanel. The manufacturer and product line fields are
		 * written only when i_ShowManufacturer is true, and i_Type decides the model text.
		 */
		private void setSimpleValues(Implant i_Implant, boolean i_ShowManufacturer, int i_Type) 
		{
			String model;
			
			if (i_ShowManufacturer)
			{
				m_ManufacturerField.setText(i_Implant.getManufacturer());
				m_ProductLineField.setText(i_Implant.getProductLine());
				m_ManufacturerField.setToolTipText(i_Implant.getManufacturer());
				m_ProductLineField.setToolTipText(i_Implant.getProductLine());
			}

			model = null;
			// Cylinders show a fixed generic-implant label instead of their model. Crowns and
			// segmented teeth pass their model through ToothMask.convertPermanentToothLabel when
			// RxSettings.getGN(100, 0) returns 1. All other types show the model unchanged.
			if (i_Type == CYLINDER_IMPLANT)
				model = ResImg.L_GENERIC_IMPLANT;
			else
			{
				if(i_Type == CROWN || i_Type == SEGMENTED_TOOTH)
				{
					model = i_Implant.getModel();
					if(RxSettings.getGN(100, 0) == 1)
					{
						model = ToothMask.convertPermanentToothLabel(model, 0);
					}
				}
				else
					model = i_Implant.getModel();
				
			}

			m_ModelField.setText(model);
			m_CommentField.setText(i_Implant.getName());
			m_ColorField.setBackground(new Color(i_Implant.getColor()));
			// Length and display diameter are formatted to two decimals with mm; for example, 10
			// gives 10.00 mm, which getCylinderImplantInputValues can parse back.
			m_LengthField.setText(TwoDigitFormatMillim.format(i_Implant.getImplantLength()));
			m_DiameterField.setText(TwoDigitFormatMillim.format(i_Implant.getDisplayDiam()));
		}
		
		/**
		 * Reads the enclosing dialog's m_CurrentAbutment, so setValues sets that field before
		 * calling this. Unlike the implant setter, no value here is replaced by N/A.
		 */
		private void setRealisticAbutmentValues()
		{
			m_ManufacturerField.setText(m_CurrentAbutment.getManufacturer());
			m_ProductLineField.setText(m_CurrentAbutment.getProductLine());
			m_ModelField.setText(m_CurrentAbutment.getModel());
				
			m_PlatformDiamField.setText(TwoDigitFormatMillim.format(m_CurrentAbutment.getPlatformDiam()));
			m_CollarHeightField.setText(TwoDigitFormatMillim.format(m_CurrentAbutment.getCollarLength()));
			m_ExtensionHeightField.setText(TwoDigitFormatMillim.format(m_CurrentAbutment.getExtensionHeight()));
			m_ExtensionAngleField.setText(TwoDigitFormat.format(m_CurrentAbutment.getExtensionAngle()));
			m_CommentField.setText(m_CurrentAbutment.getName());
			m_ColorField.setBackground(new Color(m_CurrentAbutment.getColor()));
		}	
		
		/**
		 * Generated abutments have no manufacturer, so the model field shows a fixed
		 * undefined-model text.
		 */
		private void setGeneratedAbutmentValues()
		{
			m_ModelField.setText(ResImg.MSG_MODEL_UNDEFINED);
			m_PlatformDiamField.setText(TwoDigitFormatMillim.format(m_CurrentAbutment.getPlatformDiam()));
			m_CollarHeightField.setText(TwoDigitFormatMillim.format(m_CurrentAbutment.getCollarLength()));
			m_ExtensionHeightField.setText(TwoDigitFormatMillim.format(m_CurrentAbutment.getExtensionHeight()));
			m_ExtensionLenghtField.setText(TwoDigitFormatMillim.format(m_CurrentAbutment.getExtensionLength()));
			m_ExtensionAngleField.setText(TwoDigitFormat.format(m_CurrentAbutment.getExtensionAngle()));
			m_CommentField.setText(m_CurrentAbutment.getName());
			m_ColorField.setBackground(new Color(m_CurrentAbutment.getColor()));
		}		
		/**
		 * Only changes the swatch; the caller runs updateValues to store the color.
		 */
		public void setColor(Color i_Color) 
		{
			m_ColorField.setBackground(i_Color);
		}	

		/**
		 * Builds the right-hand column. It holds a library toggle when the panel was created with
		 * library buttons, and an abutment editor toggle only outside viewer mode, when enabled
		 * for this panel and when an abutment dialog was supplied. i_ForImplant is captured by the
		 * library action to decide whether onMatch opens the abutment tab.
		 */
		private JPanel createButtonPanel( boolean i_ForImplant ) 
		{
			JPanel panel;
			
			panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
			if (m_ShowImplantLibrary)
			{
				AbstractAction matchAction = new AbstractAction() {
					
					public void actionPerformed(ActionEvent e)
					{
						onMatch(i_ForImplant);
					}
				};
				m_ButtonMatch = new JToggleButton(matchAction);
				m_ButtonMatch.setText(ResImg.L_LIBRARY);
				// ButtonFactory supplies the toggle that is shown, with normal, selected and hover
				// icons and the match tooltip.
				m_ButtonMatch = (JToggleButton) ButtonFactory.createButton(matchAction, 
						ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), 
						ResImg.loadIcon("i_implant_library_h.png"), ResImg.MSG_MATCH_IMPLANT_TYPE_FROM_LIB, true, "match");
				
				panel.add( m_ButtonMatch );
				panel.setAlignmentY( Component.TOP_ALIGNMENT );
			}
			if(!m_IsViewer && m_ShowAbutmentEditor && m_AbutmentDlg != null)
			{
				m_AbutmentEditButton = (JToggleButton)ButtonFactory.createButton(new AbstractAction() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						onAbutmentDlg();
					}
				}, 
						ResImg.loadIcon("i_abutment.png"), ResImg.loadIcon("i_abutment_s.png"), ResImg.loadIcon("i_abutment_h.png"),
						ResImg.L_ABUTMENT_EDITOR, true, "abutment editor");
				panel.add(m_AbutmentEditButton);
			}
			return panel;
		}

		/**
		 * Shows the implant library with this panel's match button as source, opens the library's
		 * abutment tab when called from an abutment panel, and then writes the current edits back
		 * through updateValues.
		 */
		private void onMatch(boolean i_ForImplant) 
		{
			m_ImplantLibDlg.setSource(m_ButtonMatch);
			m_ImplantLibDlg.setVisible(true);
			if (i_ForImplant == false)
				m_ImplantLibDlg.openAbutmentTab();
			updateValues();
		}
		/**
		 * Runs later on the event thread via invokeLater. With an implant selected, the editor
		 * receives the controller's voxel source as abutment data, or is reset and told whether
		 * any source exists. The editor's visibility then follows the toggle. Without a selected
		 * implant, the toggle is simply switched off.
		 */
		private void onAbutmentDlg() 
		{
			SwingUtilities.invokeLater(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(m_AbutmentDlg.isImplantSelected())
					{
						IVoxelSource source = m_Controller.getAbutmentVoxelSource();
						AbutmentData abut = null;
						if (source != null)
						{
							// The getClass comparison means only an exact AbutmentData instance is
							// reused; any other source causes a reset.
							if (source.getClass() == AbutmentData.class)
								abut = (AbutmentData) source;
						}
						if (abut != null)
						{
							m_AbutmentDlg.setAbutmentData(abut);
						}
						else
							m_AbutmentDlg.resetAbutment(source != null);
						m_AbutmentDlg.setSource(m_AbutmentEditButton);
						m_AbutmentDlg.setDlgVisible(m_AbutmentEditButton.isSelected());
					}else
					{
						m_AbutmentEditButton.setSelected(false);
					}
					
				}
			});
		}
		/**
		 * Releases this panel's color toggle when the dialog closes.
		 */
		public void onClose() 
		{
			m_ColorButton.setSelected(false);
		}
		/**
		 * Acts only while this panel's color toggle is selected: it lets the shared chooser
		 * conclude, disposes it and releases the toggle. It assumes m_ColorDlg already exists.
		 */
		public void concludeColorAction() 
		{
			if (m_ColorButton.isSelected())
			{
				m_ColorDlg.conclude();
				m_ColorDlg.dispose();
				m_ColorButton.setSelected(false);
			}
		}
	}
	
	/**
	 * Writes back on ENTER only when the field text differs from the current implant's name. The
	 * same listener is attached to the abutment comment fields, which are also compared with the
	 * implant's name.
	 */
	private class TextFieldKeyAction extends KeyAdapter
	{
		// updates the implant when ENTER is pressed and the text differs from the implant name
		public void keyReleased(KeyEvent e) 
		{
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				if(m_CurrentImplant != null)
				{
					// The comparison is exact, so trailing spaces count as a difference even
					// though updateValues trims them.
					if (!m_CurrentImplant.getImplant().getName().equals(((JTextField)e.getSource()).getText()))
					{
						updateValues();
					}
				}
			}
		}
	}
	
	/**
	 * Applies the same rule on mouse exit, so a comment is saved when the pointer leaves the field
	 * without ENTER being pressed.
	 */
	private class TextFieldMouseAction extends MouseAdapter
	{
		// updates the implant when the mouse leaves the field and the text differs from the implant name
		public void mouseExited(MouseEvent e)
		{
			if(m_CurrentImplant != null)
			{
				if (!m_CurrentImplant.getImplant().getName().equals(((JTextField)e.getSource()).getText()))
				{
					updateValues();
				}
			}
		}
	}
}
