/*
 * A modal dialog in which the user picks one tooth on a clickable tooth map, then an indication, a
 * material and a shade (or shade characteristics), building one OrderRestoration that is added to
 * a CadCamOrder or saved back into an existing one. openDialogWithRestoration resets the tooth
 * states and rebuilds the selection panels for add or edit mode. Clicks on the inner ToothMapView
 * call back setSelectedTooth, and each later button press unlocks the next panel, with OK enabled
 * only at the end. Bridge indications also let the user link adjacent bridge indicator points held
 * in bridgePointsList, some of which are the same objects stored in saved restorations. Edits go
 * to a working copy until OK copies or adds it. A polling thread shows a small popup describing
 * the tooth under a resting mouse pointer.
 */
package torrotor.ui;


import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;

import torrotor.res.ResImg3D;

import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.cadcam.BridgeIndicator;
import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.CadCamOrderDefinitions;
import sellemex.cadcam.IOrderMainview;
import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.Tooth;
import sellemex.iserver.IImagingProxy;

/**
 * The dialog passes itself as the IToothSelector to ToothMapView and to each Tooth, so map clicks
 * come back through setSelectedTooth and repaintToothArea.
 */
@SuppressWarnings("serial")
public class CadCamOrderFormAddRes extends RxDialog implements IToothSelector
{	
	/**
	 * m_selectionsPanel holds the tooth map panel plus m_innerSelectionsPanel; only the inner
	 * panel is replaced each time the dialog is opened.
	 */
	JPanel m_basePanel;
	JPanel m_selectionsPanel;
	JPanel m_innerSelectionsPanel;

	TitledGridBagPanel m_DescriptionPanel;
	JTextArea m_description;
	
	RxPanel m_ToothSelectionPanel;
	ToothMapView m_toothMapView;
	JPanel m_toothSelectionPanel;	
	TitledGridBagPanel m_indicationSelectionPanel;
	TitledGridBagPanel m_materialSelectionPanel;
	TitledGridBagPanel m_shadeSelectionPanel;
	
	/**
	 * Fixed pixel sizes; the constructor pins the content pane to m_dialogDims, so pack() always
	 * yields 1325 x 870.
	 */
	Dimension m_dialogDims = new Dimension(1325, 870);	
	Dimension m_descriptionPanelDims = new Dimension(1245, 120);	
	Dimension m_selectionPanelDims = new Dimension(300, 570);	
	Dimension m_tootoSelPanelDims = new Dimension(300, 550);
	Dimension m_TextAreaSize = new Dimension(1180, 70);
	Dimension m_CharButtonDim = new Dimension(200, 34);
	Dimension m_IndicationButtonDim = new Dimension(210, 36);
	Dimension m_MaterialButtonDim = new Dimension(210, 36);
	Dimension m_ShadeButtonDim = new Dimension(68, 23);
	
	/**
	 * m_currentRestoration is the working copy every button edits; m_originalRestoration is the
	 * restoration passed in for editing, or null when adding. OK copies the first into the second,
	 * or adds the first to the order when there is no original.
	 */
	OrderRestoration m_currentRestoration;
	OrderRestoration m_originalRestoration;
	CadCamOrder m_Order;
	
	/**
	 * When true, pressing on the map selects a tooth or bridge point for dragging and can print
	 * the current positions; the constructor turns it on only in the development environment.
	 */
	boolean m_editTeethViewMode = false;
	IOrderMainview m_mainOrderDialog; 	
	
	/**
	 * indications and defMaterials are list views of the static arrays, so their selection flags
	 * and bound buttons live on objects shared by every instance of this dialog. defShades maps
	 * each Shade to its {column, row} grid position in the shade panel.
	 */
	List<Indication> indications;
	List<Material> defMaterials;
	HashMap<Shade, Integer[]> defShades;	
	/**
	 * Keyed by tooth number; filled by ToothMapView.createToothMap and updated with the order's
	 * own Tooth objects when the dialog is opened.
	 */
	HashMap<Integer, Tooth> toothMap;
	ArrayList<BridgeIndicator> bridgePointsList;
	
	/**
	 * True while an existing restoration is being edited; checkToothSelection ignores tooth clicks
	 * in that mode, so the tooth cannot be changed.
	 */
	boolean m_editExistingMode;
	JButton m_charButton;
	boolean m_devEnv = false;

	static final String ADD_RESTORATION_TITLE = ResImg3D.L_ADD_RESTORATION_TO_ORDER;
	static final String EDIT_RESTORATION_TITLE = ResImg3D.L_EDIT_RESTORATION;
	
	IImagingProxy m_ImagingProxy;
	Frame m_owner;
	
	/**
	 * Shared by all dialogs; material buttons copy the chosen entry into the restoration rather
	 * than storing the shared object.
	 */
	public static Material[] defaultMaterials = new Material[] {
		new Material(ResImg3D.L_NP_METAL),
		new Material(ResImg3D.L_P_METAL),
		new Material(ResImg3D.L_CERAMICS),
		new Material(ResImg3D.L_COMPOSITES)		
	};	
	/**
	 * Entries are matched by id in setSelectedIndication, and the order here is the row order of
	 * the indication buttons.
	 */
	public static  Indication[] defaultIndications = new Indication[] {
		new Indication(1, ResImg3D.L_CROWN,           new Color(160,   0, 170), "i_crown.png"),
		new Indication(2, ResImg3D.L_COPING,          new Color(200, 130, 210), "i_coping.png"),
		new Indication(3, ResImg3D.L_INLAY_ONLAY,     new Color(50,  90,  20 ), "i_inlay-onlay.png"),
		new Indication(4, ResImg3D.L_VENEER,          new Color(40,  130, 150), "i_veneer.png"),
		new Indication(5, ResImg3D.L_PONTIC,          new Color(180, 80,  80 ), "i_pontic.png"),
		new Indication(6, ResImg3D.L_TEMPORARY,       new Color(240, 130, 60 ), "i_temporary.png"),
		new Indication(7, ResImg3D.L_ABUTMENT,        new Color(0  , 90,  170), "i_abutment.png", false, true),
		new Indication(8, ResImg3D.L_3D_PRINTED_MODEL,new Color(110, 160, 250), "i_33d.png"),
		new Indication(9, ResImg3D.L_BRIDGE,          new Color(40, 190,  70 ), "i_bridge.png", true, false)
	};	
	/**
	 * The panel background tells the user which step is currently usable: white panels accept
	 * input, grey ones are waiting for an earlier step.
	 */
	static final Color PANEL_AVAILABLE_COLOR = Color.WHITE;
	static final Color PANEL_UNAVAILABLE_COLOR = Color.LIGHT_GRAY;
	
	// for tooltip windows - referenced later on timer listener
	int m_mouseX;
	/**
	 * Written by the Swing mouseMoved handler and read by the popup timer thread, which has no
	 * MouseEvent of its own.
	 */
	int m_mouseY;
	int m_mouseXOnScreen;
	int m_mouseYOnScreen;

	
    /**
     * Fields are assigned before createGUI because the GUI builds its buttons from indications,
     * defMaterials and defShades, and the ToothMapView constructor reads m_Order and fills
     * toothMap.
     */
    public CadCamOrderFormAddRes(Frame owner, IOrderMainview mainOrderDialog, IImagingProxy imagingProxy, CadCamOrder currentOrder)
    {
    	// title goes here
        super(owner, ADD_RESTORATION_TITLE, true, true);

        m_owner = owner;
        m_devEnv = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
        m_editTeethViewMode = m_devEnv;
        
        m_mainOrderDialog = mainOrderDialog;
		m_Order = currentOrder;
		m_ImagingProxy = imagingProxy;
		indications = Arrays.asList(defaultIndications);
		defMaterials = Arrays.asList(defaultMaterials);
		defShades = CadCamOrderDefinitions.defShades;
		toothMap = new HashMap<Integer, Tooth>();
		
		createGUI();
		
		// Minimum, maximum, current and preferred sizes are all set so pack() cannot grow or
		// shrink the content pane.
		this.getContentPane().setMinimumSize(m_dialogDims);
	    this.getContentPane().setMaximumSize(m_dialogDims);
	    this.getContentPane().setSize(m_dialogDims);
	    this.getContentPane().setPreferredSize(m_dialogDims);
	    
	    pack();
	    validate();
	    
	    setLocationRelativeTo(owner);
    }
   
   
	
    /**
     * Convenience overload that opens the dialog visible.
     */
    public void openDialogWithRestoration(OrderRestoration restoration)
    {
    	openDialogWithRestoration(restoration, true);
    }	
    	
    /**
     * Must be called before each showing: a null restoration selects add mode, a non-null one
     * selects edit mode on a copy. It resets tooth states, bridge points, shade objects, selection
     * panels and button states in a fixed order.
     */
    public void openDialogWithRestoration(OrderRestoration restoration, boolean visible)
    {
    	if(restoration != null)
    	{
    		m_originalRestoration = restoration;
    		// Working on a copy lets Cancel leave the original untouched; setClean resets the
    		// dirty flag so the Cancel handler's isDirty check sees only edits made in this
    		// dialog.
    		m_currentRestoration = new OrderRestoration(restoration);
    		m_currentRestoration.setClean();
    	}
    	else
    	{
    		m_originalRestoration = null;
    		m_currentRestoration = null;
    	}
    	
    	Tooth prevSelection = null;
    	Indication restIndic = null;
    	if(m_currentRestoration != null)
    	{
	    	prevSelection = m_currentRestoration.getSelectedTooth();
	    	restIndic = m_currentRestoration.getSelectedIndication();
	    	// Edit mode expects the restoration to carry both a selected tooth and an indication,
	    	// since both are read for the title without a null check.
	    	setTitle(EDIT_RESTORATION_TITLE + " - "+ResImg3D.L_TOOTH+" "+prevSelection.getToothNumberInCurrentSystem() + " - " + restIndic.getIndicationName());
    	}
    	else
    	{
    		setTitle(ADD_RESTORATION_TITLE);
    	}
    	
    	// set available/unavailable
    	Iterator<Tooth> iter = toothMap.values().iterator();
    	while( iter.hasNext() )
    	{
    		Tooth currentTooth = iter.next();
    		int id = currentTooth.getToothNumber();
    		if(prevSelection != null && prevSelection.getToothNumber() == id)
    		{
    			toothMap.put(id, prevSelection);
    			prevSelection.setState(2);
    		}
    		else
    		{
    			boolean hasRestoration = m_Order.containsTooth(id);
    			
    			if(hasRestoration)
    			{
    				// If the order reports the tooth but returns no Tooth object, the map entry
    				// and its previous state are left unchanged.
    				Tooth temp = m_Order.getToothWithRestoration(id, true);
    				if(temp != null)
    				{
    					toothMap.put(id, temp);
    					temp.setState(3);
    				}
    			}
    			else
    			{
    				currentTooth.setState(1);
    			}
    		}
    	}
    	
    	// Bridge points must be rebuilt before the repaint so the map reflects links saved in the
    	// order since the last opening.
    	createBridgePointsList();
    	repaintToothArea();
 
    	indications = Arrays.asList(defaultIndications);
    	defMaterials = Arrays.asList(defaultMaterials);
    	// Fresh Shade objects are created from name and colour for each opening, so buttons bound
    	// in createSelectionPanels below belong to this opening's shade objects.
    	HashMap<Shade, Integer[]> newShadeMap = new HashMap<Shade, Integer[]>();
    	HashMap<Shade,Integer[]> defShades = CadCamOrderDefinitions.defShades;
    	for(Shade key : defShades.keySet())
    	{
    		Integer[] values = defShades.get(key);
    		Shade s = new Shade(key.getName(), key.getShadeColor());
    		newShadeMap.put(s, values);
    	}  
    	this.defShades = newShadeMap;
    	
    	// Rebuilding the panels binds a new button to every indication, material and shade via
    	// setButton; it has to happen before the selection and enable calls below, which act on
    	// those bindings.
    	m_selectionsPanel.remove(m_innerSelectionsPanel);
    	m_innerSelectionsPanel = createSelectionPanels();
    	m_selectionsPanel.add(m_innerSelectionsPanel);
    	
    	
    	if(m_currentRestoration != null)
    	{ 
	    	m_description.setText(m_currentRestoration.getDescription());
	    	// indication
	    	Indication indic = m_currentRestoration.getSelectedIndication();
			if(indic != null)
			{
				setSelectedIndication(indic);	
				// The order matters: disabling materials clears every material flag,
				// setSelectedMaterial then re-selects the saved one and clears all shade flags,
				// and setSelectedShade finally re-selects the saved shade. Reversing these steps
				// would lose the later selections.
				setAllMaterialsEnabled(false);				
				if(indic.isBridge())
				{
					// For a saved bridge, this marks the unlinked neighbours of its linked
					// indicators as available so the bridge can be extended.
					enableBridgeIndicators();
				}
			}
			Material mat = m_currentRestoration.getSelectedMaterial();
			if(mat != null)
			{
				setSelectedMaterial(mat);
			}
			Shade shade = m_currentRestoration.getSelectedShade();
			if(shade != null)
			{
				setSelectedShade(shade);
			}
    	}
		else
		{
			// The setSelected calls with null change nothing; old selection flags are cleared by
			// the disable calls in the add-mode branch below.
			m_description.setText("");
			setSelectedIndication(null);
			setSelectedMaterial(null);
			setSelectedShade(null);
		}
		
		if(m_currentRestoration != null)
		{
			// In edit mode every panel is open and OK is enabled at once; indication buttons are
			// limited to the same bridge or non-bridge kind as the saved indication.
			m_editExistingMode = true;
			m_ButtonOK.setText(ResImg3D.L_SAVE);
			m_ButtonOK.setEnabled(true);			
			setAllIndicationsEnabled(true,restIndic != null ? restIndic.isBridge() : false);
			setAllMaterialsEnabled(true);
			setAllShadesEnabled(true);
			m_indicationSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
			m_materialSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
			m_shadeSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
		}
		else
		{
			m_editExistingMode = false;
			m_ButtonOK.setText(ResImg3D.L_ADD);
			m_ButtonOK.setEnabled(false);
			setAllIndicationsEnabled(false,false);
			setAllMaterialsEnabled(false);
			setAllShadesEnabled(false);
			m_indicationSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
			m_materialSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
			m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
		}
		// Focus goes to the map so its focus listener can stop the popup timer when the focus
		// leaves it.
		m_toothMapView.grabFocus();
		m_toothMapView.requestFocus();
		// Packing again lays out the replaced selection panels.
		this.pack();
		this.setVisible(visible);
    }
    
    /**
     * Step after a tooth is picked: indications become usable while materials, shades and OK are
     * disabled and their selections cleared. With enable false the indication buttons stay
     * disabled even though the panel turns white.
     */
    public void enableIndications(boolean enable, boolean isBridge)
    {
    	setAllIndicationsEnabled(enable, isBridge);
    	setAllMaterialsEnabled(false);
		setAllShadesEnabled(false);
		m_ButtonOK.setEnabled(false);
		m_indicationSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
		m_materialSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
		m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
    }
    
    /**
     * Step after an indication: materials open, shades are cleared and OK waits.
     */
    public void enableMaterials()
    {
    	setAllMaterialsEnabled(true);
		setAllShadesEnabled(false);		
		m_ButtonOK.setEnabled(false);
		m_materialSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
		m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
    }
    
    /**
     * Step after a material: shades open, but OK stays disabled until a shade is clicked or
     * characteristics are entered.
     */
    public void enableShades()
    {
    	setAllShadesEnabled(true);		
		m_ButtonOK.setEnabled(false);
		m_shadeSelectionPanel.setColor(PANEL_AVAILABLE_COLOR);
    }
    
	/**
	 * Marks the list entry with the same id as selected and all others as not selected. Example:
	 * an indication with id 5 selects only the pontic entry. A null argument leaves every flag
	 * unchanged.
	 */
	public void setSelectedIndication(Indication indic)
	{
		if(indic != null)
		{
			Iterator<Indication> indicIter = indications.iterator();
			while(indicIter.hasNext())
			{
				Indication currIndic = indicIter.next();
				boolean sel = false;
				if(indic != null && currIndic.getIndicationId() == indic.getIndicationId())
				{
					currIndic.setSelected(true);
				}
				else
				{
					currIndic.setSelected(sel);
				}
			}
		}
	}
	
	/**
	 * Matches by name ignoring case. Every call, including one with null, ends by disabling the
	 * shade buttons and clearing every shade flag, because a new material needs a new shade.
	 */
	public void setSelectedMaterial(Material mat)
	{
		if(mat != null)
		{
			Iterator<Material> iter = defMaterials.iterator();
			while(iter.hasNext())
			{
				Material currMat = iter.next();
				boolean sel = false;
				if(mat != null && currMat.getName().equalsIgnoreCase(mat.getName()))
				{
					currMat.setSelected(true);
				}
				else
				{
					currMat.setSelected(sel);
				}
			}
		}
		
		setAllShadesEnabled(false);
	}
	
	/**
	 * Matches shade keys by name ignoring case; a null argument leaves every flag unchanged.
	 */
	public void setSelectedShade(Shade shade)
	{
		if(shade != null)
		{
			Iterator<Shade> iter = defShades.keySet().iterator();
			while(iter.hasNext())
			{
				Shade currShade = iter.next();
				boolean sel = false;
				if(shade != null && currShade.getName().equalsIgnoreCase(shade.getName()))
				{
					currShade.setSelected(true);
				}
				else
				{
					currShade.setSelected(sel);
				}
			}
		}
	}
	
	
    /**
     * Lays out the selection row at grid rows 0 to 2 and the description panel at row 3, then
     * wires the OK and Cancel buttons after addOkCancelPanel.
     */
    private void createGUI()
    {          
    	//
    	// set layout
    	//

        m_basePanel = PanelFactory.createEmptyPanel(1);        
        m_basePanel.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        // main panel center stuff
        c.fill = GridBagConstraints.HORIZONTAL;
        // A 25 pixel top gap above the selection row; the same constraints are reused for the
        // description row with only gridy changed.
        c.insets = new Insets(25, 0, 0, 0);
        c.weightx = 0.5;
        c.gridwidth = 5;
        c.gridx = 0;
        c.gridheight = 3;
        c.gridy = 0;
        
        m_selectionsPanel = PanelFactory.createEmptyPanel(0);
        m_toothSelectionPanel = createToothSelectionPanel();
        m_selectionsPanel.add(PanelFactory.createFillerX(15));
        m_selectionsPanel.add(m_toothSelectionPanel);
        m_innerSelectionsPanel = createSelectionPanels();
        m_selectionsPanel.add(m_innerSelectionsPanel);
        
        m_basePanel.add(m_selectionsPanel, c);
        
        TitledGridBagPanel desc = createDescriptionPanel();
        JPanel descriptionSel = PanelFactory.createEmptyPanel(0);
        descriptionSel.add(PanelFactory.createFillerX(15));
        descriptionSel.add(desc);
        descriptionSel.add(PanelFactory.createFillerX(15));
        
        c.gridy = 3;
        m_basePanel.add(descriptionSel,c);
        
        this.getContentPane().add(m_basePanel);
        addOkCancelPanel();
        
        
        //
        // button actions
        //              
        m_ButtonCancel.setAction(new AbstractAction()
        {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The description is copied into the working copy first so that text edits alone
				// count as a change for isDirty.
				if(m_currentRestoration != null)
				{
					// check if modified
					m_currentRestoration.setDescription(m_description.getText());
					if(m_currentRestoration.isDirty())
					{
						m_currentRestoration.setDescription(m_description.getText());
						// ask for confirmation
						String[] buttons = { ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL };
						// The two custom buttons replace the standard options, so rc is 0 for
						// discard, 1 for cancel and -1 when the option dialog is closed.
						int rc = JOptionPane.showOptionDialog(m_owner, ResImg.M_CLOSE_AND_DISCARD + "?", ResApp.T_CADCAM, 
								JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, buttons, buttons[0]);

						// ok here, do nothing and drop out
						if(rc != 0)
						{
							// Any answer other than discard keeps this dialog open with the edits
							// intact.
							return;
						}
					
						dispose();
					}
					else
					{
						dispose();
					}
				}
				else
				{
					dispose();
				}
			}
		});
        
        // Button texts are set after setAction, because setAction configures the button from the
        // action, whose name is unset.
        m_ButtonCancel.setText(ResImg.L_CANCEL);
        m_ButtonOK.setText(ResImg3D.L_ADD);
        m_ButtonOK.addActionListener(new ActionListener()
        {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// With no tooth chosen there is no working copy, so OK does nothing and the dialog
				// stays open.
				if(m_currentRestoration != null)
				{
					m_currentRestoration.setDescription(m_description.getText());

					if(m_originalRestoration != null)
					{
						// copy modification to original
						m_originalRestoration.copyValues(m_currentRestoration);
					}
					else
					{
						m_Order.addRestoration(m_currentRestoration);
					}
					
					// The main view refreshes its list before the dialog closes, in both add and
					// edit mode.
					m_mainOrderDialog.updateRestorationList(); 
					dispose();
				}
			}        	
        });
    }   
    

    // Create an image of the tooth map area
    public Image generateToothAreaImage()
    {
    	Image img = null;
    	
    	if(m_toothMapView != null)
    	{
    		int w = m_toothMapView.getWidth();
			int h = m_toothMapView.getHeight();
    		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);			    		
    		Graphics g = bi.createGraphics();
    		m_toothMapView.print(g);  // this will draw the map on 'image'
    		g.dispose();
    		img = bi;
    	}
    	
    	return img;
    }
    
    /**
     * Also reassigns the three titled panel fields, so after reopening the fields refer to the new
     * panels; 15 pixel fillers separate the three columns.
     */
    private JPanel createSelectionPanels()
    {
    	JPanel selectionsPanel = PanelFactory.createEmptyPanel(0);
    	m_indicationSelectionPanel = createIndicationSelectionPanel();        
        selectionsPanel.add(PanelFactory.createFillerX(15));
        selectionsPanel.add(m_indicationSelectionPanel);
        
        m_materialSelectionPanel = createMaterialSelectionPanel();
        selectionsPanel.add(PanelFactory.createFillerX(15));
        selectionsPanel.add(m_materialSelectionPanel);
        
        m_shadeSelectionPanel = createShadeSelectionPanel();
        selectionsPanel.add(PanelFactory.createFillerX(15));
        selectionsPanel.add(m_shadeSelectionPanel);
        selectionsPanel.add(PanelFactory.createFillerX(15));
        
        return selectionsPanel;
    }
    
    /**
     * The description area wraps at word boundaries inside a fixed 1180 x 70 scroll pane, which
     * never scrolls horizontally and scrolls vertically only when the text overflows.
     */
    private TitledGridBagPanel createDescriptionPanel()
    {
    	m_DescriptionPanel = new TitledGridBagPanel(m_descriptionPanelDims, ResImg3D.L_DESCRIPTION);    	
    	m_DescriptionPanel.setColor(PANEL_AVAILABLE_COLOR);
    	
    	// selectable panel (inside of titled panel)
        JPanel selectionPanelGridbag = m_DescriptionPanel.getSelectionPanelGridbag();
        
        GridBagConstraints c = new GridBagConstraints();
    	c.fill = GridBagConstraints.VERTICAL;	
    	c.weightx = 0.5;
    	c.ipady = 5;	
    	c.gridwidth = 1;    		
		c.gridx = 0;
    	c.gridy = 1;
    	c.insets = new Insets(10,10,15,0);
    	
    	JScrollPane areaScrollPane = new JScrollPane();    	
    	m_description = new JTextArea(1,1);
    	m_description.setLineWrap(true);
    	m_description.setWrapStyleWord(true);    	
    	areaScrollPane.getViewport().add(m_description);
    	areaScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    	areaScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    	
    	areaScrollPane.setPreferredSize(m_TextAreaSize);
    	areaScrollPane.setMinimumSize(m_TextAreaSize);
    	areaScrollPane.setMaximumSize(m_TextAreaSize);
    	areaScrollPane.setSize(m_TextAreaSize);
    	    	    	
    	selectionPanelGridbag.add(areaScrollPane, c);
    	
    	return m_DescriptionPanel;
    }
    
    /**
     * Constructing the ToothMapView here fills toothMap, so the tooth map exists once createGUI
     * has run.
     */
    private JPanel createToothSelectionPanel()
    {
    	m_toothSelectionPanel = PanelFactory.createEmptyPanel(1);
    	m_toothSelectionPanel.setMinimumSize(m_selectionPanelDims);
    	m_toothSelectionPanel.setMaximumSize(m_selectionPanelDims);
    	m_toothSelectionPanel.setSize(m_selectionPanelDims);
    	m_toothSelectionPanel.setPreferredSize(m_selectionPanelDims);
    	
    	JPanel titlePanel = PanelFactory.createEmptyPanel(0);
    	JLabel label = new JLabel(ResImg3D.L_TOOTH_SELECTION);
    	label.setForeground(CadCamOrderForm.ORDERFORM_LABEL_COLOR);    	    	
    	titlePanel.setBackground(PANEL_AVAILABLE_COLOR);
    	titlePanel.add(PanelFactory.createFillerX(10));
    	titlePanel.add(label);
    	
    	m_toothSelectionPanel.add(PanelFactory.createFillerY(5));
    	m_toothSelectionPanel.add(titlePanel);
    	
    	JPanel selectionPanelGridbag = PanelFactory.createEmptyPanel(1);
    	selectionPanelGridbag.setLayout(new GridBagLayout());        
    	
    	m_toothSelectionPanel.setBackground(PANEL_AVAILABLE_COLOR);
    	selectionPanelGridbag.setBackground(PANEL_AVAILABLE_COLOR);    	
    	
        GridBagConstraints c = new GridBagConstraints();
    	c.fill = GridBagConstraints.VERTICAL;	
    	c.weightx = 0.5;
    	c.ipady = 5;	
    	c.gridwidth = 1;    		
		c.gridx = 0;
    	c.gridy = 0;
    	c.insets = new Insets(0, 10, 0, 0);
    	    	
    	m_toothMapView = new ToothMapView(this);
    	m_toothMapView.setMinimumSize(m_tootoSelPanelDims);
    	m_toothMapView.setMaximumSize(m_tootoSelPanelDims);
    	m_toothMapView.setSize(m_tootoSelPanelDims);
    	m_toothMapView.setPreferredSize(m_tootoSelPanelDims);    
    	
    	c.gridy = 2;
    	c.gridheight = 10;
    	selectionPanelGridbag.add(m_toothMapView, c);    	
    	    	    	
    	m_toothSelectionPanel.add(selectionPanelGridbag);
    	
    	return m_toothSelectionPanel;
    }
    
    
    /**
     * One toggle button per indication, in list order from grid row 1; a filler at row 20 keeps
     * the buttons at the top. Any exception is printed and the possibly partly filled panel is
     * still returned.
     */
    private TitledGridBagPanel createIndicationSelectionPanel()
    {
    	try
        {
    		m_indicationSelectionPanel = new TitledGridBagPanel(m_selectionPanelDims, ResImg3D.L_INDICATION);
    		m_indicationSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
    		    		
            JPanel selectionPanelGridbag = m_indicationSelectionPanel.getSelectionPanelGridbag();
            
            GridBagConstraints c = new GridBagConstraints();
        	c.fill = GridBagConstraints.VERTICAL;	
        	c.weightx = 0.5;
        	c.ipady = 5;	
        	c.gridwidth = 1;    		
    		c.gridx = 0;    		
    		c.gridy = 0;
    		c.insets = new Insets(0, 10, 2, 0);
    		c.gridheight = 1;        	
    		
    		int rowcount = 0;    		
    		Iterator<Indication> indicIter = indications.iterator();
    		while(indicIter.hasNext())
    		{
    			final Indication indication = indicIter.next();
    			final JToggleButton indicButton = new JToggleButton(indication.getIndicationName());    			
    			indicButton.addActionListener(new ActionListener()
    			{
					@Override
					public void actionPerformed(ActionEvent ev)
					{
						// Clicks before any tooth is chosen are ignored, because
						// m_currentRestoration is set only by setSelectedTooth or by opening in
						// edit mode.
						if(m_currentRestoration != null)
						{
							// Bridge points left over from other unsaved selections are cleared
							// before the indication may change.
							deselectUnsavedBridgePoints(null);
							hideUnlinkedBridgePoints();
							
							// check if previously selected 
							Indication restinInd = m_currentRestoration.getSelectedIndication();
							
							Indication selectedIndic = null;
							// Re-clicking the stored indication keeps the stored object, so its
							// linked bridge indicators survive; any other choice stores a fresh
							// copy, so the shared static entry never goes into the restoration,
							// and clears the material selection.
							if(restinInd != null && restinInd.getIndicationId() == indication.getIndicationId())
							{
								selectedIndic = restinInd;
								setSelectedIndication(indication); // lets it be as it has been, but make it selected
							}
							else
							{
								selectedIndic = new Indication(indication);
								// set as selected and continue
								m_currentRestoration.setSelectedIndication(selectedIndic);
								setSelectedIndication(indication); 
								setAllMaterialsEnabled(false);
							}
							if(indication.isBridge())
							{
								enableBridgeIndicators();
							}
							if(indication.isCanHaveImplant())
							{
								// Opens the implant dialog for the copy held by the restoration,
								// not for the shared list entry.
								selectImplant(selectedIndic);
							}
							//check if material selected
							boolean matSelected = false;
							Iterator<Material> matIter = defMaterials.iterator();
							while(matIter.hasNext())
							{
								Material currMat = matIter.next();
								if(currMat.isSelected())
								{
									matSelected = true;
									break;
								}
							}
							
							if(!matSelected)
							{
								enableMaterials();
							}
							repaintToothArea();
						}	
					}
    			});  			
    			indicButton.setPreferredSize(m_IndicationButtonDim);
    			
    			Font f = indicButton.getFont();
    	        // Same font and style at size 15.
    	        Font newf = new Font(f.getName(), f.getStyle(), 15); // make bigger
    	        indicButton.setFont(newf);
    			
    			indicButton.setIcon(ResImg3D.loadIcon(indication.getIndicationIconName()));
    	        indicButton.setHorizontalAlignment(SwingConstants.LEFT);
    	        PanelFactory.createBlueFlatButton(indicButton, indication.getIndicationColor(), 12);
    	        
    	        indication.setButton(indicButton);    	        
    			c.gridy = 1+rowcount;
    			
    			selectionPanelGridbag.add(indicButton, c);
    			++rowcount;
    		}
    		
    		c.gridy = 20;
    		selectionPanelGridbag.add(PanelFactory.createFillerY(110), c);    		    		    		
        } catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
    	
    	return m_indicationSelectionPanel;
    }
    
    /**
     * Loads the library implant list through the imaging proxy when one is set, otherwise passes
     * null, and opens the implant dialog for the current tooth. Needs m_currentRestoration to be
     * set; a remote or other failure is printed and the dialog is not shown.
     */
    private void selectImplant(Indication selectedIndic)
    {
    	try
    	{
    		LinkedList implants = null;
    		if(m_ImagingProxy != null)
        	{
    			implants = m_ImagingProxy.getLibraryImplants();
        	}
    		
    		Tooth currentTooth = m_currentRestoration.getSelectedTooth();
    		CadCamOrderFormImplant dlg = new CadCamOrderFormImplant(this, currentTooth, selectedIndic, implants);
    		dlg.setVisible(true);
    	} catch (RemoteException re)
        {
            re.printStackTrace(System.out);
        } catch(Exception ex)
        {
        	ex.printStackTrace(System.out);
        }
    	
    }
    
    /**
     * Needs m_currentRestoration to be set. If the bridge already has linked indicators, only
     * their unlinked next neighbours become available. Otherwise every unlinked indicator touching
     * the selected tooth becomes available and every other unlinked one unavailable.
     */
    private void enableBridgeIndicators()
    {
    	Tooth currentTooth = m_currentRestoration.getSelectedTooth();
    	Indication currIndic = m_currentRestoration.getSelectedIndication();
    	if(currIndic!=null && currIndic.isBridge())
    	{
    		List<BridgeIndicator> currIndIndicators = currIndic.getSelectedBridgeIndicators();
			if(currIndIndicators != null && !currIndIndicators.isEmpty())
			{
				Iterator<BridgeIndicator> iter = currIndIndicators.iterator();
				while(iter.hasNext())
				{
					BridgeIndicator indic = iter.next();
					List<BridgeIndicator> nextAvail = getNextBridgeIndicators(indic, false, true);
					Iterator<BridgeIndicator> nextAvailIter = nextAvail.iterator();
					while(nextAvailIter.hasNext())
					{
						BridgeIndicator nextB = nextAvailIter.next();
						if(!nextB.isLinked())
						{
							nextB.setAvailable(true);
						}
					}
				}
			}
			else
			{
				// else simply set all related as available
				int selectedToothNr = currentTooth.getToothNumber(); 
				Iterator<BridgeIndicator> iter = bridgePointsList.iterator();
				while(iter.hasNext())
				{
					BridgeIndicator candidate = iter.next();
					if(candidate.isLinked()) continue;
					
					if(candidate.getTooth1Id() == selectedToothNr || candidate.getTooth2Id() == selectedToothNr)
					{
						candidate.setAvailable(true);					
					}
					else
					{
						candidate.setAvailable(false);
					}
				}
			}
    	}
    }
    
    // return next indicator(s) since last one may be linked and get more than one
    private List<BridgeIndicator> getNextBridgeIndicators(BridgeIndicator currentInd, boolean includeLinked, boolean excludeIfOnlyOneLeft) 
    {    	
    	List<BridgeIndicator> nextIndicators = new ArrayList<BridgeIndicator>();
    	Iterator<BridgeIndicator> iter = bridgePointsList.iterator();
    	while(iter.hasNext())
    	{
    		boolean found = false;
    		BridgeIndicator candidate = iter.next();
    		if(candidate == currentInd) continue;
    		
    		if(candidate.getTooth1Id() == currentInd.getTooth2Id() || candidate.getTooth2Id() == currentInd.getTooth1Id())
    		{
    			found = true;
    			// With includeLinked false, linked neighbours are skipped.
    			if(!includeLinked && candidate.isLinked())
    			{
    				found = false;
    			}
    			
    			if(found)
    			{
	    			if(excludeIfOnlyOneLeft)
	    			{
	        			// The look-ahead includes currentInd itself, so a size of 1 means
	        			// currentInd is the candidate's only neighbour and the candidate ends the
	        			// chain.
	        			List<BridgeIndicator> nextCandidates = getNextBridgeIndicators(candidate, true, false);
	    				if(nextCandidates.size() == 1)
	    				{
	    					nextIndicators.add(candidate);
	    					continue;
	    				}
	    				else
	    				{
	    					// Otherwise the candidate is added once per unlinked neighbour beyond
	    					// it other than currentInd, so it may be added more than once or not
	    					// at all. Example: for (12,13) with (13,14) and (14,15) in the list,
	    					// (13,14) is added only if (14,15) is unlinked.
	    					Iterator<BridgeIndicator> nextCandIter = nextCandidates.iterator();
	    					while(nextCandIter.hasNext())
	    					{
	    						BridgeIndicator nextCand = nextCandIter.next();
	    						if(nextCand != currentInd && !nextCand.isLinked())
	    						{
	    							nextIndicators.add(candidate);
	    						}
	    					}
	    				}  					
	    			}
	    			else
	    			{
	    				nextIndicators.add(candidate);
	    			}
    			}
    		}
    	}
    	
    	return nextIndicators;
    }

    /**
     * Returns a w x h ARGB image: a solid rectangle of col, or, when isInvisible is true, an image
     * with nothing drawn, which keeps its initial fully transparent pixels.
     */
    private BufferedImage createColorIcon(Color col, int w, int h, boolean isInvisible)
    {
    	final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);        
        final Graphics2D g = image.createGraphics();
        if (isInvisible) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0f));
            g.setColor(new Color(0, 0, 0, 0));
        } else
        {
        	g.setPaint(col);
        	g.fillRect(0, 0, image.getWidth(), image.getHeight());
        }
        return image;
    }
    
    /**
     * One toggle per material from grid row 1, anchored north; with the four default materials a
     * 325 pixel filler at row 6 fills the space below them.
     */
    private TitledGridBagPanel createMaterialSelectionPanel()
    {
    	m_materialSelectionPanel = new TitledGridBagPanel(m_selectionPanelDims, ResImg3D.L_MATERIAL);
    	m_materialSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
    	
        JPanel selectionPanelGridbag = m_materialSelectionPanel.getSelectionPanelGridbag();
        
        GridBagConstraints c = new GridBagConstraints();
    	c.fill = GridBagConstraints.VERTICAL;	
    	c.weightx = 0.5;
    	c.ipady = 5;	
    	c.gridwidth = 1;    		
		c.gridx = 0;    		
		c.gridy = 0; 
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(0, 10, 2, 0);
		c.gridheight = 1;
		
		int rowcount = 0;    	
		Iterator<Material> matIterator = defMaterials.iterator();
    	while(matIterator.hasNext())
    	{
    		final Material mat = matIterator.next();
    		JToggleButton matButton = new JToggleButton(mat.getName());
    		matButton.addActionListener(new ActionListener()
    		{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if(m_currentRestoration != null)
					{
						// A copy of the shared material is stored in the restoration;
						// setSelectedMaterial clears shade selections before enableShades reopens
						// them.
						Material newMat = new Material(mat);
						m_currentRestoration.setSelectedMaterial(newMat);
						setSelectedMaterial(mat);	
						enableShades();
					}					
				}  			
    		});
    		
    		matButton.setPreferredSize(m_MaterialButtonDim);

    		mat.setButton(matButton);
			
			Font f = matButton.getFont();
	        Font newf = new Font(f.getName(), f.getStyle(), 15); // make bigger
	        matButton.setFont(newf);
			
			PanelFactory.createBlueFlatButton(matButton, null);			
			c.gridy = 1+rowcount;
											
			selectionPanelGridbag.add(matButton, c);
			++rowcount;
			
    	}
    	
    	// add space ....
    	c.gridy = 6;
    	selectionPanelGridbag.add(PanelFactory.createFillerY(325), c);
    	
    	return m_materialSelectionPanel;
    }
    
    /**
     * Shade buttons are placed at the {column, row} stored for each shade, offset from grid cell
     * (0,0), so the arbitrary HashMap key order does not affect the layout. Example: a shade
     * mapped to {2,3} lands in column 2, row 3.
     */
    private TitledGridBagPanel createShadeSelectionPanel()
    {
    	m_shadeSelectionPanel = new TitledGridBagPanel(m_selectionPanelDims, ResImg3D.L_SHADES_N_CHARACTER);
    	m_shadeSelectionPanel.setColor(PANEL_UNAVAILABLE_COLOR);
    	
        JPanel selectionPanelGridbag = m_shadeSelectionPanel.getSelectionPanelGridbag();
        
        GridBagConstraints c = new GridBagConstraints();
    	c.fill = GridBagConstraints.VERTICAL;	
    	c.weightx = 0.1;
    	c.ipady = 5;	
    	c.gridwidth = 1;    		
		c.gridx = 0;    		
		c.gridy = 0;
		c.insets = new Insets(0, 0, 0, 5);
		c.gridheight = 1;
		
		int initialX = c.gridx;   		
		int initialY = c.gridy;
		
		Iterator<Shade> shadeIterator = defShades.keySet().iterator();
    	while(shadeIterator.hasNext())
    	{
    		final Shade shade = shadeIterator.next();
    		JToggleButton shadeButton = new JToggleButton(shade.getName());
    		// Choosing a shade is the last required step, so it enables OK.
    		shadeButton.addActionListener(new ActionListener()
    		{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if(m_currentRestoration != null)
					{
						Shade newShade = new Shade(shade);
						m_currentRestoration.setSelectedShade(newShade);
						setSelectedShade(shade);	
						m_ButtonOK.setEnabled(true);
					}
				}  			
    		});
    		
    		try 
            {  
    			// Shade buttons get a 5 x 5 transparent icon; a failure is only printed and the
    			// button is still added.
    			shadeButton.setIcon(new ImageIcon( createColorIcon(shade.getShadeColor(), 5, 5, true) ));
            } catch (Exception ex) 
            {  
            	System.out.println("ERROR: Failed to populate button icon "+ex.getMessage());
            }
    		
    		shadeButton.setHorizontalAlignment(SwingConstants.LEFT);
    		shadeButton.setPreferredSize(m_ShadeButtonDim);

    		shade.setButton(shadeButton);
    		
			PanelFactory.createBlueFlatButton(shadeButton, shade.getShadeColor(), 18);
			shadeButton.setMargin(new Insets(0,0,0,0));
			
			Integer[] gridXY = defShades.get(shade);
			c.gridx = initialX + gridXY[0];
			c.gridy = initialY + gridXY[1];
			// Only column 0 gets a 5 pixel left inset, so the grid starts slightly in from the
			// panel edge.
			if(c.gridx == 0)
			{
				c.insets = new Insets(0, 5, 0, 5);
			}
			else
			{
				c.insets = new Insets(0, 0, 0, 5);
			}
										
			selectionPanelGridbag.add(shadeButton, c);
    	}
    	
    	// add space ....
    	c.gridx = 0;
    	c.gridy = 5;
    	c.gridwidth = 4;
    	selectionPanelGridbag.add(PanelFactory.createFillerY(10), c);
    	
    	c.gridx = 0;
    	c.gridy = 16;
    	c.gridwidth = 4;
    	selectionPanelGridbag.add(PanelFactory.createFillerY(25), c);
    	
    	// char button in frame    	
    	m_charButton = new JButton(ResImg3D.L_CHARACTER);
    	m_charButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				viewCharDialog();
			}  			
		});   	
    	PanelFactory.createBlueFlatButton(m_charButton, null);
    	m_charButton.setPreferredSize(m_CharButtonDim);
    	m_charButton.setSize(m_CharButtonDim);
    	m_charButton.setMinimumSize(m_CharButtonDim);
    	m_charButton.setMaximumSize(m_CharButtonDim);
    	
    	c.gridy = 17;
    	c.gridx = 0;
    	selectionPanelGridbag.add(m_charButton, c);
    	
    	return m_shadeSelectionPanel;
    }
    
    /**
     * Opens the character dialog for the working copy, labelled with the tooth number in the
     * current numbering system. When it returns and the restoration holds at least one shade
     * characteristic, OK is enabled, so characteristics alone can complete the restoration without
     * a shade.
     */
    void viewCharDialog()
    {
    	if(m_currentRestoration != null)
    	{
    		Tooth tooth = m_currentRestoration.getSelectedTooth();
    		CadCamOrderFormCharacter dlg = new CadCamOrderFormCharacter(this, m_currentRestoration, tooth.getToothNumberInCurrentSystem());
    		dlg.setVisible(true);
    		
    		HashMap<?, ?> characs = m_currentRestoration.getShadeCharacteristics();	
    		if(characs!= null && !characs.isEmpty())
    		{
    			m_ButtonOK.setEnabled(true);
    		}
    	}
    }
    
    /**
     * Reads an image from a URL and returns null when reading fails.
     */
    private BufferedImage loadIcon(URL iconUri)
    {
        BufferedImage icon = null;

        try
        {
        	icon = ImageIO.read(iconUri);
        } catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return icon;
    }
    
    /**
     * Left empty: the OK behaviour lives in the action listener added in createGUI.
     */
    @Override
    protected void onOK()
    {
    }

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	 /**
	  * A button is enabled only when enabled is true and its own bridge flag equals isBridge.
	  * Example: enabled true, isBridge false enables every non-bridge indication and disables the
	  * bridge one. Every disabled indication is also deselected.
	  */
	 void setAllIndicationsEnabled(boolean enabled, boolean isBridge)
	 {
		Iterator<Indication> iter = indications.iterator();
		while(iter.hasNext())
		{
			Indication ind = iter.next();		
			boolean indicEnabled = ind.isBridge();				
			boolean enable = enabled && ((!indicEnabled && !isBridge) || (indicEnabled && isBridge));			
			ind.setButtonEnabled(enable);				
			if(!enable) ind.setSelected(false);
		}
	 }
	 
 	 /**
 	  * Disabling also clears every material flag; enabling leaves the flags as they are.
 	  */
 	 void setAllMaterialsEnabled(boolean enabled)
	 {
		 Iterator<Material> iter2 = defMaterials.iterator();
		 while(iter2.hasNext())
		 {
			 Material mat = iter2.next();				
			 mat.setButtonEnabled(enabled);

			if(!enabled) mat.setSelected(false);
		 }
	 }
	 
	 /**
	  * The character button follows the shade buttons, so it can be used only once a material is
	  * chosen or in edit mode.
	  */
	 void setAllShadesEnabled(boolean enabled)
	 {
		 Iterator<Shade> iter3 = defShades.keySet().iterator();
		 while(iter3.hasNext())
		 {
			 Shade shade = iter3.next();			
			 shade.setButtonEnabled(enabled);
			if(!enabled) shade.setSelected(false);
		 }
		 m_charButton.setEnabled(enabled);
	 }
	 
	 /**
	  * For every tooth in state 2 other than except, finds its indication (the working copy's if
	  * it is the current tooth, else the order's) and, for a bridge, removes each available or
	  * linked indicator from that indication and resets it. When except is given, those other
	  * teeth also return to state 1; with null their states stay as they are.
	  */
	 public void deselectUnsavedBridgePoints(Tooth except)
	 {
		// find previously selected teeth and remove their unsaved bridge indicators
		Iterator<Tooth> prevSelIter = toothMap.values().iterator();
		while(prevSelIter.hasNext())
		{			
			Tooth prevSelTooth = prevSelIter.next();
			// only selected teeth that are not already saved
			if(prevSelTooth.getState() != 3 && prevSelTooth.getState() == 2)
			{
				if(except == null || (except != null && except.getToothNumber() != prevSelTooth.getToothNumber()))
				{
					Indication matchInd = null;
					// check if restoration exists for unsaved
					Tooth currentTooth = m_currentRestoration != null ? m_currentRestoration.getSelectedTooth() : null;
					if(currentTooth != null && currentTooth.getToothNumber() == prevSelTooth.getToothNumber())
					{
						matchInd = m_currentRestoration.getSelectedIndication();
					}
					else
					{
						OrderRestoration rest = m_Order.getRestoration(prevSelTooth.getToothNumber(), false);
						if(rest != null)
						{
							matchInd = rest.getSelectedIndication();
						}
					}
					
					if(matchInd != null && matchInd.isBridge())
					{
						List<BridgeIndicator> indicators = matchInd.getSelectedBridgeIndicators();
						if(indicators!=null)
						{
							Iterator<BridgeIndicator> iter = indicators.iterator();
							
							while(iter.hasNext())
							{
								BridgeIndicator s = iter.next();
								if(s.isAvailable() || s.isLinked())
								{								
									if(matchInd != null) 
									{
										// Removing from the indication's list and resetting the
										// flags also changes the map, because bridgePointsList can
										// hold the very same indicator objects.
										iter.remove();
									}
									
									s.setLinked(false);
									s.setAvailable(false);							
									
								}
							}	
						}
					}
					
					if(except != null)
					{
						if(except.getToothNumber() != prevSelTooth.getToothNumber())
						{
							prevSelTooth.setState(1);
						}	
					}
				}
			}
		}
		repaintToothArea();
	 }
	 
	 
	 // hide unlinked bridge inds
	 public void hideUnlinkedBridgePoints()
	 {
		Iterator<BridgeIndicator> iter = bridgePointsList.iterator(); // now hide all those that are unlinked
		while(iter.hasNext())
		{
			BridgeIndicator s = iter.next();
			if(s.isAvailable() && !s.isLinked())
				s.setAvailable(false);
		}
	 }
	 
	 // based predefined list, generate locations for indicators for actual circle
	 public void createBridgePointsList()
	 {
		 // Make new bridgeLocationList with existing (saved) selections
		 bridgePointsList = new ArrayList<BridgeIndicator>();

		 // all available
		 Iterator<BridgeIndicator> defIter =  CadCamOrderDefinitions.BridgeIndicatorLocationMap.iterator();
		 while(defIter.hasNext())
		 {
			 BridgeIndicator def = defIter.next();
			 
			 int toothId1 = def.getTooth1Id();
			 int toothId2 = def.getTooth2Id();
			 System.out.println("creating bridge point for teeth: "+toothId1+", "+toothId2);
			 BridgeIndicator bi = new BridgeIndicator(def);
			 //check for found in saved restorations
			 if(m_Order.getRestorations() != null && m_Order.getRestorations().size() >0)
			 {
				 Iterator<OrderRestoration> restIter = m_Order.getRestorations().iterator();
				 while(restIter.hasNext())
				 {
					 OrderRestoration rest = restIter.next();
					 Indication rIndication = rest.getSelectedIndication();
					 if(rIndication != null && rIndication.isBridge())
					 {
						 List<BridgeIndicator> selectedIndicators = rIndication.getSelectedBridgeIndicators();
						 if(selectedIndicators != null)
						 {
							 for(BridgeIndicator bIndic : selectedIndicators)
							 {
								 if(bIndic.getTooth1Id() == toothId1 && bIndic.getTooth2Id() == toothId2)
								 {
									 bi = bIndic;
								 }
							 }
						 }
					 }
				 }
			 }
			 bridgePointsList.add(bi);
		 }
	 }
	 
	 
	 
	 /**
	  * Opens only a small frame with a label; it does not create this dialog.
	  */
	 public static void main(String[] args)
	 {
		 
		JFrame frame = new JFrame();		
		frame.setLayout(new GridBagLayout());
		
		JLabel label2 = new JLabel();
		label2.setText("mouse cursor stopped x");
		frame.add(label2);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		 
	 }

	/**
	 * Called when a tooth is clicked and expects a non-null tooth. Each call starts a new empty
	 * restoration, dropping any unsaved choices for a previous tooth. isBridge is true when the
	 * clicked tooth already has a saved restoration, which limits the indication buttons to the
	 * bridge kind.
	 */
	@Override
	public void setSelectedTooth(Tooth tooth, boolean isBridge)
	{		
		System.out.println("setting tooth selected:"+tooth.getToothNumberInCurrentSystem());
		m_currentRestoration = new OrderRestoration();
		m_currentRestoration.setSelectedTooth(tooth);
		if(tooth != null)
		{
			setTitle(ADD_RESTORATION_TITLE + " - "+ResImg3D.L_TOOTH+" "+tooth.getToothNumberInCurrentSystem());
		}

		// Disabling first clears every indication flag; if the tooth already belongs to a bridge
		// restoration, the buttons then stay disabled.
		setAllIndicationsEnabled(false,isBridge);
    	m_toothMapView.grabFocus();
    	m_toothMapView.requestFocus();
    	
    	OrderRestoration bridgeRestoration = m_Order.getBridgeRestoration(tooth.getToothNumber());
    	if(bridgeRestoration == null)
    	{
    		enableIndications(true,isBridge);
    	}
    	else
    	{
    		enableIndications(false,false);
    	}
	}


	/**
	 * Part of the IToothSelector callbacks, used by the tooth and bridge logic after state
	 * changes.
	 */
	@Override
	public void repaintToothArea()
	{
		m_toothMapView.repaint();		
	}

	/**
	 * Part of IToothSelector; area selection has no effect in this dialog.
	 */
	@Override
	public void setSelectedToothArea(int selectedArea)
	{
	}
	
	/**
	 * The class that responsible for the whole tooth map 
	 *
	 */
	class ToothMapView extends JPanel 
	{		
		IToothSelector parent;
		ToothOverviewPupupTimer popupTimer; // timer for tooltip (tooth and restoration)

        /**
         * Offset of the press point inside the grabbed tooth, so dragging keeps the same grab
         * point under the cursor.
         */
        int insideX = 0;
        int insideY = 0;
		
		/**
		 * Index of the tooth grabbed in edit-teeth mode, or -1 for none.
		 */
		int selectedTooth = 0;
		BridgeIndicator selectedBridgeInd = null;
		
		public ToothMapView(IToothSelector parent)
		{
			super.setBackground(PANEL_AVAILABLE_COLOR);
			this.parent = parent;
			addFocusListener(new FocusListener()
			{
				@Override
				public void focusLost(FocusEvent e)
				{
					// Losing focus stops the popup thread the same way leaving the view does.
					if(popupTimer != null)
					{
						popupTimer.stopTimer();
						popupTimer = null;
					}
				}
				
				@Override
				public void focusGained(FocusEvent e)
				{
				}
			});
			
			addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					System.out.println("mousePressed");
					
		        	// check location over
		        	int x = e.getX();
		        	int y = e.getY();		        	
					System.out.println("x:"+x+ " y:"+y);

		        	// Tooth selection runs first: a tooth click replaces m_currentRestoration, and
		        	// the bridge point check then works against the new restoration.
		        	checkToothSelection(e.getX(), e.getY());
		        	checkBridgePointSelection(e.getX(), e.getY());
		        	
		        	if(m_editTeethViewMode)
		        	{
		        		selectedTooth = -1; // none selected
		        		Iterator<Integer> indexIter = CadCamOrderDefinitions.ToothLocationMap.keySet().iterator();
		        		while(indexIter.hasNext())
		        		{
		        			Integer toothIndex = indexIter.next();
		        			Tooth currentTooth = toothMap.get(toothIndex.intValue());	        			
		        			if (currentTooth.isClickedArea(x, y)) 
		        			{
		        				insideX = x - currentTooth.getX();
		        				insideY = y - currentTooth.getY();
		        				selectedTooth = toothIndex;
		        				break;
		        			}		        			
		        		} 
		        		
		        		selectedBridgeInd = null;
		        		Iterator<BridgeIndicator> bridgeIter = bridgePointsList.iterator();
		        		while(bridgeIter.hasNext())
		        		{
		        			BridgeIndicator currentPoint = bridgeIter.next();	        			
		        			if (currentPoint.isClickedArea(x, y)) 
		        			{
		        				selectedBridgeInd = currentPoint;	        				
		        				System.out.println("Bridge point: "+ selectedBridgeInd.toString());
		        				break;
		        			}		        			
		        		}	
		        		
		        		// nothing selected
		        		if(selectedTooth < 0 && selectedBridgeInd == null)
		        		{
		        			indexIter = CadCamOrderDefinitions.ToothLocationMap.keySet().iterator();
			        		while(indexIter.hasNext())
			        		{
			        			Integer toothIndex = indexIter.next();
			        			Tooth currentTooth = toothMap.get(toothIndex.intValue());	        			
				        		System.out.println("toothLocationMap.put("+currentTooth.getToothNumber()+", new Integer[]{"+currentTooth.getX()+", "+currentTooth.getY()+"} );");			        			
			        		}
		        		
				        	bridgeIter = bridgePointsList.iterator();
			        		while(bridgeIter.hasNext())
			        		{
			        			BridgeIndicator currentPoint = bridgeIter.next();
			        			System.out.println("BridgeIndicatorLocationMap.add( new BridgeIndicator("+currentPoint.getTooth1Id()+","+currentPoint.getTooth2Id()+", "+currentPoint.getMapX()+","+currentPoint.getMapY()+") );");
			        		}
			        		
		        		}
		        		
		        		return;
		        	}	
				}
				
				@Override
				public void mouseReleased(MouseEvent e)
				{
				}
				
				@Override
				public void mouseEntered(MouseEvent e)
				{
					// Each entry starts a new timer thread; mouseExited or focus loss stops it and
					// drops the reference.
					popupTimer = new ToothOverviewPupupTimer(ToothMapView.this);
					popupTimer.resetTimer();
					popupTimer.start(); // run						
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					// kill timer
					if(popupTimer != null)
					{
						popupTimer.stopTimer();
						popupTimer = null;
					}			
				}
				
			});
			addMouseMotionListener(new MouseMotionAdapter()
			{
				@Override
		        public void mouseMoved(MouseEvent e) 
		        {
					// Each move stores the position for the timer thread and restarts the rest
					// period, which also hides any visible popup.
					m_mouseX = e.getX();
					m_mouseY = e.getY();
		            m_mouseXOnScreen = e.getXOnScreen();
		            m_mouseYOnScreen = e.getYOnScreen();
		            if(popupTimer != null)
		            {
		            	popupTimer.resetTimer();
		            }
		        }
				
				@Override
				public void mouseDragged(MouseEvent e)
				{
					// Dragging moves the tooth only while the pointer stays inside its area,
					// keeping the grab offset. Example: pressed at (120,80) on a tooth at (100,70)
					// gives offset (20,10); dragging to (125,84) moves the tooth to (105,74).
					if(m_editTeethViewMode && selectedTooth >=0)
					{
						int x = e.getX();
			        	int y = e.getY();			
			        	
			        	Tooth currentTooth = toothMap.get(selectedTooth);			        	
						if(currentTooth.isClickedArea(x, y))
						{
							if(currentTooth != null && insideX != 0 && insideX != 0)
							{
								// reposition						
								currentTooth.setX(x - insideX);
								currentTooth.setY(y - insideY);									
								
								repaintToothArea();						
							}						
						}
					}
					
					if(m_editTeethViewMode && selectedBridgeInd != null)
					{
						int x = e.getX();
			        	int y = e.getY();			
			        	if(selectedBridgeInd.isClickedArea(x, y))
			        	{
			        		// The indicator's centre follows the pointer directly, with no grab
			        		// offset.
			        		selectedBridgeInd.setMapX(x);
							selectedBridgeInd.setMapY(y);
							repaintToothArea();
			        	}
					}
					
				}
			});
			
			// Runs after the listeners are installed and fills the outer toothMap.
			createToothMap();
		}

		/**
		 * Creates a Tooth for each positive index whose location has two non-negative coordinates.
		 * When the order already has a Tooth with a restoration there, that object is reused with
		 * this selector as parent, so saved state is shared. Every tooth gets the numbering system
		 * from settings and white and grey icons loaded by index at size 70.
		 */
		public void createToothMap()
		{
			// iterate teeth
			Iterator<Integer> indexIter = CadCamOrderDefinitions.ToothLocationMap.keySet().iterator();
    		while(indexIter.hasNext())
    		{
    			Integer toothIndex = indexIter.next();
    			
    			// referencing packaged icon images
    			// create tooth obj from these
    			
    			if(toothIndex >0)
    			{
        			Integer[] locXY = CadCamOrderDefinitions.ToothLocationMap.get(toothIndex);
    	            
	    			if(locXY.length == 2 && locXY[0] >= 0 && locXY[1] >= 0) // if location defined, tooth not forbidden
	    			{
	    				// new tooth icon:			
		    			Tooth toothObj = new Tooth( this.parent, toothIndex, locXY[0], locXY[1] );
		    			
		    			// see if this tooth has a restoration
		    			Tooth altTooth = m_Order.getToothWithRestoration(toothIndex, true);
		    			if(altTooth != null)
		    			{
		    				// reset parent
		    				altTooth.resetParent(this.parent);    				
		    				toothObj = altTooth;
		    			}
		    			toothObj.resetToothNumberingSystem(RxSettings.getGN(100, 0));
		    			// load icons
		    			Class classTarget = ResImg.class;
		    			toothObj.loadIcons(
		    					classTarget.getResource("tooth_white_" + toothIndex + ".png"),
			    				classTarget.getResource("tooth_grey_inside_" + toothIndex + ".png"),
			    				null,
			    				null,
			    				70);
		    			
		    			toothMap.put(toothIndex,toothObj);
	    			}
    			}
    		}
		}

		public void checkToothSelection(int x, int y)
		{
			// before selection modifications, check maybe we want to select a restoration 
			boolean isBridge = m_currentRestoration != null && m_currentRestoration.getSelectedIndication() != null && m_currentRestoration.getSelectedIndication().isBridge();

			if(!m_editExistingMode)
			{
				boolean isSelectionFound = false;
				Tooth prevSelection = null;
				Iterator<Tooth> iter = toothMap.values().iterator();
				while(iter.hasNext())
		    	{
		    		Tooth currentTooth = iter.next();				    		
		    		// Only the first tooth under the pointer is used, even where tooth areas
		    		// overlap.
		    		if (currentTooth.isClickedArea(x, y) && !isSelectionFound) 
		    		{						  			
		    			
		    			// A tooth with a saved restoration keeps state 3 and is offered only
		    			// bridge indications; any other tooth becomes the selected one (state 2).
		    			if(currentTooth.getState() == 3)
		    			{
		    				// show restoration as selected tooth but don't edit
		    				setSelectedTooth(currentTooth, true);
		    			}
		    			else
		    			{
		    				currentTooth.setState(2);
			    			setSelectedTooth(currentTooth, false);
		    			}
		    			
		    			isSelectionFound = true;
		    			prevSelection = currentTooth;
		    			break;
		    		}
		    	}				
				// a click outside the teeth keeps the points of a bridge being edited
				if(prevSelection != null || !isBridge)
				{
					deselectUnsavedBridgePoints(prevSelection); 
			    	hideUnlinkedBridgePoints();	    	
				}				
			}
		}
		
		/**
		 * Toggles the first indicator under the pointer. A linked one is unlinked only if it
		 * belongs to the current indication and ends the linked chain; an available one is linked,
		 * added to the indication, and its next neighbours are offered.
		 */
		public void checkBridgePointSelection(int x, int y)
		{
			Tooth currentTooth = m_currentRestoration != null ? m_currentRestoration.getSelectedTooth() : null;
			Indication indic = m_currentRestoration != null ? m_currentRestoration.getSelectedIndication() : null;
			int curTeeth = -1;
			if(currentTooth != null) 
			{
				curTeeth = currentTooth.getToothNumber();
			}
			// TODO allow edit of indicator on saved bridge repair also!?
			Iterator<BridgeIndicator> iter = bridgePointsList.iterator();
			while(iter.hasNext())
			{
				BridgeIndicator currentPoint = iter.next();

    			if (currentPoint.isClickedArea(x, y)) 
    			{
    				if(currentPoint.isLinked())
    				{
    					// unlink
    					boolean removed = false;
    					List<BridgeIndicator> indicators = indic != null ? indic.getSelectedBridgeIndicators() : null;
    					if(indicators != null) 
						{
	    					Iterator<BridgeIndicator> indIter = indicators.iterator();
	    					while(indIter.hasNext())
	    					{
	    						BridgeIndicator ind = indIter.next();
	    						if(ind.getTooth1Id() == currentPoint.getTooth1Id() && ind.getTooth2Id() == currentPoint.getTooth2Id())
	    						{
	    							removed = true;
	    						}    						
	    					}	    				
	    					if(removed)
	    					{
	    						List<BridgeIndicator> nextIndicators = getNextBridgeIndicators(currentPoint, true, false);	    	    			
	    		    			boolean unlinkable = false;
	    		    			// Unlinking is allowed at a chain end (fewer than two neighbours)
	    		    			// or when some neighbour is unlinked. Example: with (12,13),
	    		    			// (13,14) and (14,15) all linked, clicking (13,14) changes nothing
	    		    			// because both neighbours are linked, while clicking (12,13)
	    		    			// unlinks it because its only neighbour is (13,14).
	    		    			if(nextIndicators.size() < 2)
	    		    			{
	    		    				unlinkable = true;	    		    				
	    		    			}
	    		    			else
	    		    			{
	    		    				Iterator<BridgeIndicator> iter2 = nextIndicators.iterator();
	    		    				while(iter2.hasNext())
	    		    				{
	    		    					BridgeIndicator nextToUnlink = iter2.next();
	    		    					if(!nextToUnlink.isLinked())
	    		    					{
	    		    						unlinkable = true;
	    		    					}	    		    					
	    		    				}
	    		    			}
	    		    			
	    		    			if(unlinkable)
	    		    			{
	    		    				if(indic != null)
		    		    			{
	    		    					indic.removeBridgeIndicator(currentPoint);
		    		    			}
	    		    				currentPoint.setLinked(false);
	    		    				
	    		    				// hide any unsaved selectable available - except with current tooth
				    		    	Iterator<BridgeIndicator> nextIter3 = nextIndicators.iterator();
					    			while(nextIter3.hasNext())
					    			{
					    				BridgeIndicator indic3 = nextIter3.next();
					    				if(!indic3.isLinked() && !(indic3.getTooth1Id() == curTeeth || indic3.getTooth2Id() == curTeeth))
					    				{
					    					indic3.setAvailable(false);
					    				}
					    			}
		    		    		}
	    					}
    					}	
    				}
    				else if(currentPoint.isAvailable())
    				{
    					// else link
    					currentPoint.setLinked(true);
    					// The link state is set even with no indication; only the indication's
    					// list update depends on it.
    					if(indic != null)
		    			{
		    				indic.addBridgeIndicator(currentPoint);
		    			}
    					
    					int idT = currentPoint.getTooth1Id();
    					int idT2 = currentPoint.getTooth2Id();
    					// get next (not linked) indicators
    					List<BridgeIndicator> nextIndicators = getNextBridgeIndicators(currentPoint, false, true);
    					Iterator<BridgeIndicator> iter2 = nextIndicators.iterator();
    					while(iter2.hasNext())
    					{
    						BridgeIndicator next = iter2.next();
    						    						
    						// go to next level to see if after those there are further avail .. or not.. if not do not show
    						List<BridgeIndicator> nextis2 = getNextBridgeIndicators(next, false, true);
    						int availFound = 0;
    						Iterator<BridgeIndicator> iter3 = nextis2.iterator();
    						while(iter3.hasNext())
    						{
    							BridgeIndicator next2 = iter3.next();
    							if(next2.isLinked())
    							{
    								availFound++;
    							}
    						}
    						
    						if(availFound == 0)
    						{
    							next.setAvailable(true);
    						}
    					}
    				}
    				
    				repaintToothArea();
    				break;
    			}
			}
		}
		
		/**
		 * Draws in layers: first the tooth of the working copy in its indication colour, then
		 * saved non-bridge restorations, then every remaining tooth with its base icon plus the
		 * icon for its state, then the bridge indicators. drawnTeeth makes sure each tooth is
		 * drawn only once, so the working copy's colour wins over a saved restoration for the same
		 * tooth.
		 */
		@Override
		public void paint(Graphics g)
		{
			// List structure is kept on restoration level, therefore looping through restorations instead of teeth

			Graphics2D g2d = (Graphics2D)g;			
			super.paint(g2d);
			
			ArrayList<Integer> drawnTeeth = new ArrayList<Integer>();

			// first add values currently being edited
			if(m_currentRestoration != null)
			{
				Indication currIndic = m_currentRestoration.getSelectedIndication();
				Tooth tooth = m_currentRestoration.getSelectedTooth();
				if(currIndic != null && !currIndic.isBridge() && tooth != null && !drawnTeeth.contains(tooth.getToothNumber()))
				{					
					Image iconByColor = tooth.generateIconByColor(currIndic.getIndicationColor());		
					g.drawImage(iconByColor, tooth.getX(), tooth.getY(), null);
					drawnTeeth.add(tooth.getToothNumber());
				}
			}
			
			// then saved restorations
			Iterator<OrderRestoration> iter = m_Order.getRestorations().iterator();
			while(iter.hasNext())
			{
				OrderRestoration rest = iter.next();
				Indication indic = rest.getSelectedIndication();
				Tooth tooth = rest.getSelectedTooth();
				
				if(indic != null && !indic.isBridge() && tooth != null && !drawnTeeth.contains(tooth.getToothNumber()))
				{					
					Image iconByColor = tooth.generateIconByColor(indic.getIndicationColor());		
					g.drawImage(iconByColor, tooth.getX(), tooth.getY(), null);
					drawnTeeth.add(tooth.getToothNumber());
				}			
			}			
			
	    	Iterator<Tooth> iter2 = toothMap.values().iterator();		    	
			while(iter2.hasNext())
	    	{
	    		Tooth currentTooth = iter2.next();	    		
	    		// A state 3 tooth not drawn by a restoration above gets only its base icon.
	    		if(drawnTeeth.contains(currentTooth.getToothNumber())) continue;
	    		
	    		// first default icon
	    		g.drawImage(currentTooth.getPseudoIcon(), currentTooth.getX(), currentTooth.getY(), null);	    		

	    		if(currentTooth.getState() == 1)
	    		{
	    			g.drawImage(currentTooth.getToothIcon(), currentTooth.getX(), currentTooth.getY(), null);
	    			drawnTeeth.add(currentTooth.getToothNumber());
		    			
	    		} 
	    		else if( currentTooth.getState() == 2)
	    		{
	    			// draw current/selected in orange
	    			g.drawImage(currentTooth.getOrangeIcon(), currentTooth.getX(), currentTooth.getY(), null);
	    			drawnTeeth.add(currentTooth.getToothNumber());
	    		} 
	    		else if( currentTooth.getState() == 3)
	    		{
	    			
	    		}
	    	}
			
			// A fixed black line from x 15 to 255 at y 260 is drawn across the map.
			g.setColor(Color.BLACK);
			g.drawLine(15, 260, 255, 260);
			
			int radius = 7;
			Iterator<BridgeIndicator> iter3 = bridgePointsList.iterator();
			while(iter3.hasNext())
			{				
				BridgeIndicator bi = iter3.next();							
				g.setColor(Color.GRAY);
				// In the development environment every indicator shows a grey outline so positions
				// can be seen; otherwise only indicators with an indication colour are drawn, as
				// filled circles of radius 7.
				if(m_devEnv) 	g.drawOval(bi.getMapX()-radius, bi.getMapY()-radius, 2*radius, 2*radius);				
				
				Color indColor = bi.getIndicationColor();
				if(indColor != null)
				{	
					g.drawOval(bi.getMapX()-radius, bi.getMapY()-radius, 2*radius, 2*radius);
					g.setColor(indColor);
					g.fillOval(bi.getMapX()-radius, bi.getMapY()-radius, 2*radius, 2*radius);
				}		
			}
			
			g2d.dispose();
		}		
	}

	/**
	 * Multi-functional class responsible for calculation exceeding static time delay, when mouse stops at pixel location
	 *
	 */
	class ToothOverviewPupupTimer extends Thread
	{
		/**
		 * Used both as the poll interval and as the rest period the pointer must exceed.
		 */
		long POPUP_DELAY = 50;
		JWindow m_toothPopupWindow;
		Dimension toothPopupWindowSize = new Dimension(80,40);// w, h
		Dimension restorationPopupWindowSize = new Dimension(199,70);// w, h
		
		JLabel infoLabel = new JLabel();
		JLabel info2Label = new JLabel();
		JLabel restoration1Label = new JLabel();
		JLabel restoration2Label = new JLabel();
		
		JPanel restorationInfoPanel;
		JPanel toothInfoPanel;
		
		long startTime;
		boolean running = true;
		boolean waiting = false;
		
		ToothMapView toothMapView;
		
		public ToothOverviewPupupTimer(ToothMapView toothMapView)
		{
			this.toothMapView = toothMapView;
			
			m_toothPopupWindow = new JWindow();
			m_toothPopupWindow.setLayout(new GridBagLayout());
			m_toothPopupWindow.getContentPane().setBackground(Color.cyan);			
			m_toothPopupWindow.setOpacity(0.92f);	
						
			toothInfoPanel = PanelFactory.createEmptyPanel(1);
			toothInfoPanel.setBackground(Color.cyan);
			toothInfoPanel.add(infoLabel);
			m_toothPopupWindow.add(toothInfoPanel);	
			
			restorationInfoPanel = PanelFactory.createEmptyPanel(1);
			restorationInfoPanel.setBackground(Color.cyan);
		
			// add to restoration panel
			restorationInfoPanel.add(info2Label);
			restorationInfoPanel.add(restoration1Label);
			restorationInfoPanel.add(restoration2Label);
			
			m_toothPopupWindow.setPreferredSize(toothPopupWindowSize);
			m_toothPopupWindow.setMinimumSize(toothPopupWindowSize);
			m_toothPopupWindow.setMaximumSize(toothPopupWindowSize);
			m_toothPopupWindow.setSize(toothPopupWindowSize);
			

			// Excluding the window from modality keeps the modal dialog from blocking the popup.
			m_toothPopupWindow.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
			m_toothPopupWindow.pack();	
		    m_toothPopupWindow.validate();
		    m_toothPopupWindow.setLocationRelativeTo(toothMapView);
		}
	
		public void run()
		{
			while(running)
			{
				try
				{ 			
					sleep(POPUP_DELAY);
										
					if(running && waiting)
					{
						// The rest must exceed 50 ms strictly, so a popup appears one or two ticks
						// after the last mouse move: a check at exactly 50 ms waits for the next
						// tick.
						long elapsed = new Date().getTime() - startTime;
						if(elapsed > POPUP_DELAY)
						{					
							Iterator<Integer> indexIter = CadCamOrderDefinitions.ToothLocationMap.keySet().iterator();
				    		while(indexIter.hasNext())
				    		{
				    			Integer toothIndex = indexIter.next();
				    			Tooth currentTooth = toothMap.get(toothIndex.intValue());				    			

				    			if(currentTooth.isClickedArea(m_mouseX, m_mouseY))
				    			{
				    				System.out.println("mouse cursor stopped x:"+m_mouseX+" y:"+m_mouseY);
				    				waiting = false;						
				        			
				        			// write tooth name and restoration below
				        			if(m_toothPopupWindow != null)
				        			{
				        				m_toothPopupWindow.setVisible(false);
				        			}
				        			
				        			// The tooth's own restoration and a bridge restoration
				        			// covering it are looked up separately and fill the two
				        			// restoration lines.
				        			OrderRestoration restoration = m_Order.getRestoration(toothIndex, true);
				        			OrderRestoration bridgeRestoration = m_Order.getBridgeRestoration(toothIndex);
				        			
				        			infoLabel.setText("Tooth "+currentTooth.getToothNumberInCurrentSystem());
				        			info2Label.setText("Tooth "+currentTooth.getToothNumberInCurrentSystem());
				        			
				        			if(restoration != null)
				        			{
				        				Indication indic = restoration.getSelectedIndication();
				        				Material mat = restoration.getSelectedMaterial();
				        				Shade shade = restoration.getSelectedShade();
				        				
				        				// put on panel
				        				String shadeString = shade != null ? " - " + shade.getName() : "";
				        				// A restoration needs both an indication and a material
				        				// for this text; the shade part is optional.
				        				String text = indic.getIndicationName() + " - " + mat.getName() + shadeString;
				        				restoration1Label.setText(text);
				        			}
				        			else
				        			{
				        				restoration1Label.setText("");
				        			}
				        			
				        			if(bridgeRestoration != null)
				        			{
				        				Indication bridgeIndic = bridgeRestoration.getSelectedIndication();
				        				Material bridgeMat = bridgeRestoration.getSelectedMaterial();
				        				Shade bridgeShade = bridgeRestoration.getSelectedShade();
				        				
				        				// put on panel
				        				String shadeString = bridgeShade != null ? " - " + bridgeShade.getName() : "";
				        				String textB = bridgeIndic.getIndicationName() + " - " + bridgeMat.getName() + shadeString;
				        				
				        				restoration2Label.setText(textB);
				        			}
				        			else
				        			{
				        				restoration2Label.setText("");
				        			}
				        			
				        			// don't set restoration pane
				        			if(restoration == null && bridgeRestoration == null)
				        			{
				        				m_toothPopupWindow.add(toothInfoPanel);	
						        		m_toothPopupWindow.remove(restorationInfoPanel);						        		
						        		
						        		m_toothPopupWindow.setPreferredSize(toothPopupWindowSize);
										m_toothPopupWindow.setMinimumSize(toothPopupWindowSize);
										m_toothPopupWindow.setMaximumSize(toothPopupWindowSize);
										m_toothPopupWindow.setSize(toothPopupWindowSize);
										m_toothPopupWindow.pack();
										m_toothPopupWindow.validate();
										
						        		
						        		// set location relative to cursor (subtract middle)					        		
						        		m_toothPopupWindow.setLocation(
						        				(int)(m_mouseXOnScreen-(toothPopupWindowSize.getWidth()/2.0d)),
						        				(int)(m_mouseYOnScreen-toothPopupWindowSize.getHeight()-15.0d));
						        			
				        			}
				        			else
				        			{				    				
				        				m_toothPopupWindow.remove(toothInfoPanel);
				        				m_toothPopupWindow.add(restorationInfoPanel);
				        				
				        				m_toothPopupWindow.setPreferredSize(restorationPopupWindowSize);
										m_toothPopupWindow.setMinimumSize(restorationPopupWindowSize);
										m_toothPopupWindow.setMaximumSize(restorationPopupWindowSize);
										m_toothPopupWindow.setSize(restorationPopupWindowSize);
										m_toothPopupWindow.pack();
										m_toothPopupWindow.validate();
				        				
				        				// set location relative to cursor (subtract middle)				        				
						        		m_toothPopupWindow.setLocation(
						        				(int)(m_mouseXOnScreen-(restorationPopupWindowSize.getWidth()/2.0d)),
						        				(int)(m_mouseYOnScreen-restorationPopupWindowSize.getHeight()-15.0d));
						        		
				        			}			        			
				        			
				        			m_toothPopupWindow.setVisible(true);
				        			m_toothPopupWindow.toFront();
				        			break;
				    			}			    			
				    		}
						}
					}					
				}  catch (InterruptedException e)
		        {
		           System.out.println("mouse motion delay fail: "+e.getMessage());		           
		        }  catch (Exception e)
		        {
		           System.out.println("mouse motion popup fail: "+e.getMessage());		           
		        }
			}			
		}
		
		
		/**
		 * Hides the popup, records the rest start time and arms the next check; called on creation
		 * and on every mouse move.
		 */
		public void resetTimer()
		{
			if(m_toothPopupWindow != null)
			{
				m_toothPopupWindow.setVisible(false);
			}
			
			startTime = new Date().getTime();
			waiting = true;
		}
		
		/**
		 * Callers also drop their reference, so the next mouseEntered builds a new thread and
		 * window.
		 */
		public void stopTimer()
		{
			// Ends the polling loop after its current sleep and disposes its popup window.
			running = false;
			waiting = false;
			if(m_toothPopupWindow != null)
			{
				m_toothPopupWindow.dispose();
			}
		}
	}
	
}
