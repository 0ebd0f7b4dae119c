/*
 * Shows a dialog where an implant is picked through three linked dropdowns (manufacturer, product
 * line and model), plus a free-text description, and writes the choice back to an Indication. The
 * constructor first folds the flat ImplantLib list into a nested map, then builds the panels, then
 * preselects any OrderImplant the indication already holds. Item listeners chain the lists: a
 * manufacturer change refills the product lines from the map, and a product line change refills
 * the models. Pressing OK builds a new OrderImplant from the current selections and text and
 * stores it on the indication before the dialog is disposed.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import renvitec.res.ImagingLabels;

import torrotor.res.ResImg3D;

import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.Shade;
import sellemex.cadcam.Tooth;
import sellemex.typesg.ImplantLib;

/**
 * Implant selection dialog with dropdown menus for implant-wizard.
 * 
 */
public class CadCamOrderFormImplant extends RxDialog{

	/**
	 * Fixed content size; the constructor applies it as the minimum, maximum, current and
	 * preferred size of the content pane before pack.
	 */
	Dimension DIALOG_DIM = new Dimension(690,390);
	Dimension DROPDOWN_AREA_DIM = new Dimension(640, 90);
	Dimension DESCRIPTION_AREA_DIM = new Dimension(640, 150);
	Dimension DESCRIPTION_TEXT_DIM = new Dimension(590, 80);
	Dimension DROPDOWN_DIM = new Dimension(112, 25);
	
	TitledGridBagPanel m_dropdownPanel;
	TitledGridBagPanel m_descriptionPanel;
	
	/**
	 * Library entries as passed in; may be null or empty, in which case all three dropdowns are
	 * disabled and a message is printed.
	 */
	LinkedList<ImplantLib> m_implantList;
	/**
	 * Manufacturer names taken from the map keys; stays an empty array when there is no data, so
	 * the manufacturer combo can still be built.
	 */
	String[] m_manufacturers = new String[0];
	
	JComboBox m_comboManufacturer;
	JComboBox m_comboProductline;
	JComboBox m_comboModel;
	
	/**
	 * Manufacturer to product line to models, built from trimmed names; stays null if the list was
	 * null or empty. Example: entries (A,L1,M1), (A,L1,M1), (A,L2,M2) give A mapped to {L1: [M1],
	 * L2: [M2]}.
	 */
	HashMap<String, HashMap<String, ArrayList<String>>> m_manufacturerMap;
	
	JTextArea m_description;
	
	/**
	 * Receives the result; when null, the stored-selection preload is skipped and OK only disposes
	 * the dialog.
	 */
	Indication m_indication;
	
	/**
	 * Constructor
	 */
	public CadCamOrderFormImplant(JDialog dialog, Tooth tooth, Indication indication, LinkedList<ImplantLib> data){
		// The title gets a tooth suffix, with the number in the current numbering system, only
		// when a tooth is given.
		super(dialog, ResImg3D.L_IMPLANT_SELECTION + (tooth!=null ? " - "+ResImg3D.L_TOOTH+" " +tooth.getToothNumberInCurrentSystem() : ""),true,true);
		
		m_implantList = data;
		
		m_indication = indication;
		
		// Parsing must come before building the GUI, because the manufacturer combo is filled from
		// m_manufacturers when it is created.
		parseImplantLibList();
		
		greateGUI();
		
		// Without library data the lists stay disabled, although a stored selection can still be
		// shown in them below.
		if(m_manufacturerMap == null || m_manufacturerMap.isEmpty()){
			m_comboManufacturer.setEnabled(false);
			m_comboProductline.setEnabled(false);
			m_comboModel.setEnabled(false);
		}
		
		getContentPane().setMinimumSize(DIALOG_DIM);
		getContentPane().setMaximumSize(DIALOG_DIM);
		getContentPane().setSize(DIALOG_DIM);
		getContentPane().setPreferredSize(DIALOG_DIM);
		
		OrderImplant oimp = null;
		if(m_indication != null){
			oimp = m_indication.getOrderImplant();
			if(oimp != null){
				String manufacturer = oimp.getImplantManufacturer();
				String line = oimp.getImplantProductline();
				String model = oimp.getImplantModel();
				String description = oimp.getImplantDescription();
				
				// Setting the manufacturer fires its item listener, which refills the product line
				// list; the product line then refills the models. This order is required,
				// otherwise refilling the lists would drop the later selections.
				selectOrAdd(m_comboManufacturer, manufacturer);
				selectOrAdd(m_comboProductline, line);
				selectOrAdd(m_comboModel, model);
				m_description.setText(description);
			}
		}
		
		if(m_implantList == null || m_implantList.isEmpty()){
			System.out.println("Implant selection: implant list was empty");
		}
		pack();
		validate();
		
		setLocationRelativeTo(dialog);
	}
	
	/**
	 * Selects the item, and if the selection did not take because the list lacks it, appends it
	 * and selects it again. A stored value that is missing from the current library therefore
	 * still shows and is saved again on OK. A null item is only passed to setSelectedItem and is
	 * never added.
	 */
	private void selectOrAdd(JComboBox comboBox, String item){
		comboBox.setSelectedItem(item);
		if(item != null && !item.equals(comboBox.getSelectedItem())){
			comboBox.addItem(item);
			comboBox.setSelectedItem(item);
		}
	}
	/**
	 * Main method for test purposes.
	 */
	public static void main(String args[]){
		
		Tooth tooth = new Tooth(null, 1, 0,0);
		Indication indication = new Indication(1,"testPlan", Color.GRAY,"i_crown.png");
		Material material = new Material("testmetal");
		Shade shade = new Shade("harmaa", Color.GRAY);
		
		UITools.setRomexisLookAndFeel();
		
		LinkedList<ImplantLib> lines = new LinkedList<ImplantLib>();
		
		for (int i =0;i<5;i++){
			for (int j =0;j<4;j++){
				for (int k =0;k<10;k++){
					ImplantLib lib = new ImplantLib();
					lib.setManufacturer("Manufacturer "+i);
					lib.setProductLine("Prod line "+i+j);
					lib.setModel("Model "+i+j+k);
					lines.add(lib);
				}
			}
		}
		
		// Null parent and null indication, so OK saves nothing here.
		CadCamOrderFormImplant dlg = new CadCamOrderFormImplant(null, tooth, null, lines);
		dlg.setVisible(true);
	}
	
	private void greateGUI(){
		
		JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Dropdown menu panel
		m_dropdownPanel = createDropdownPanel();
		
		mainPanel.add(m_dropdownPanel);
		
		mainPanel.add(PanelFactory.createFillerY(10));
		
		// Description text panel
		m_descriptionPanel = createDescriptionPanel();
		
		mainPanel.add(m_descriptionPanel);
		
		add(mainPanel);
		
		// Relabels the OK and Cancel buttons that the OK/Cancel panel provides.
		addOkCancelPanel();
		
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonOK.setText(ResImg3D.L_DONE);
		
		m_ButtonOK.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(m_indication!=null){
					String manufacturer = (String)m_comboManufacturer.getSelectedItem();
					String productline = (String)m_comboProductline.getSelectedItem();
					String model = (String)m_comboModel.getSelectedItem();
					String description = m_description.getText();
					// Selections may be null or the blank placeholder entry; they are stored
					// unchanged.
					OrderImplant oimp = new OrderImplant(manufacturer, productline, model, description);
					m_indication.setOrderImplant(oimp);
				}
				dispose();				
			}
		});
	}
	
	/**
	 * Left empty; saving is done by the action listener added to the OK button in greateGUI.
	 */
	@Override
	protected void onOK() {
		
		
	}	
	
	@Override
	protected int getHelpCode() {
		
		return 0;
	}
		
	private TitledGridBagPanel createDropdownPanel(){
		m_dropdownPanel = new TitledGridBagPanel(DROPDOWN_AREA_DIM, ResImg3D.L_LIBRARY_IMPLANT);
		m_dropdownPanel.setColor(Color.WHITE);
		
		JPanel panel = m_dropdownPanel.getSelectionPanelGridbag();
		
		// One constraints object is reused and only gridx changes, so the three lists share row 0,
		// equal weight and a 10-pixel left inset.
		GridBagConstraints c = new GridBagConstraints();
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.ipady = 5;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(0, 10, 0, 0);
		
		m_comboManufacturer = PanelFactory.createComboBox(m_manufacturers);
		m_comboManufacturer.setSize(DROPDOWN_DIM);
		m_comboManufacturer.setPreferredSize(DROPDOWN_DIM);
		
		addManufacturerListener(m_comboManufacturer);
		
		JPanel manufacturerPanel = PanelFactory.createComboBoxPanel(ImagingLabels.L_Manufacturer, m_comboManufacturer, false, CadCamOrderForm.ORDERFORM_LABEL_COLOR);
		manufacturerPanel.add(Box.createRigidArea(new Dimension(7,0)));
		manufacturerPanel.add(m_comboManufacturer);
		manufacturerPanel.setBackground(Color.WHITE);
		
		panel.add(manufacturerPanel,c);
		
		// The product line and model lists start empty and are filled only through the item
		// listeners.
		String[] productlines = new String[0];
		
		c.gridx=1;
		
		m_comboProductline = PanelFactory.createComboBox(productlines);
		m_comboProductline.setSize(DROPDOWN_DIM);
		m_comboProductline.setPreferredSize(DROPDOWN_DIM);
		
		addProductLineListener(m_comboProductline);
		
		JPanel productlinePanel = PanelFactory.createComboBoxPanel(ImagingLabels.L_ProductLine, m_comboProductline, false, CadCamOrderForm.ORDERFORM_LABEL_COLOR);
		productlinePanel.add(Box.createRigidArea(new Dimension(7,0)));
		productlinePanel.add(m_comboProductline);
		productlinePanel.setBackground(Color.WHITE);
		
		panel.add(productlinePanel,c);
		
		c.gridx=2;
		
		m_comboModel = PanelFactory.createComboBox(productlines);
		m_comboModel.setSize(DROPDOWN_DIM);
		m_comboModel.setPreferredSize(DROPDOWN_DIM);
		
		JPanel modelPanel = PanelFactory.createComboBoxPanel(ImagingLabels.L_Model, m_comboModel, false, CadCamOrderForm.ORDERFORM_LABEL_COLOR);
		modelPanel.add(Box.createRigidArea(new Dimension(7,0)));
		modelPanel.add(m_comboModel);
		modelPanel.setBackground(Color.WHITE);
		
		panel.add(modelPanel,c);
		
		// Column 3 holds a small horizontal filler after the model list.
		c.gridx=3;
		panel.add(PanelFactory.createFillerX(5), c);
		
		
		return m_dropdownPanel;
	}
	
	private TitledGridBagPanel createDescriptionPanel(){
		m_descriptionPanel = new TitledGridBagPanel(DESCRIPTION_AREA_DIM, ResImg3D.L_DESCRIPTION);
		m_descriptionPanel.setColor(Color.WHITE);
		
		JPanel panel = m_descriptionPanel.getSelectionPanelGridbag();
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.ipady = 5;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 1;
		c.insets = new Insets(0, 10, 0, 0);
		
		JPanel textPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		textPanel.setBackground(Color.WHITE);
		
		// Create the scroll pane and add the text area to it.
		JScrollPane scrollPane = new JScrollPane();

		m_description = new JTextArea(1,1);
		
		
		scrollPane.getViewport().add(m_description);
		// The width is fixed by the scroll pane sizes below; only vertical scrolling appears, as
		// the text grows.
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		
		scrollPane.setPreferredSize(DESCRIPTION_TEXT_DIM);
		scrollPane.setMinimumSize(DESCRIPTION_TEXT_DIM);
		scrollPane.setMaximumSize(DESCRIPTION_TEXT_DIM);
		scrollPane.setSize(DESCRIPTION_TEXT_DIM);
		
		
		textPanel.add(scrollPane);
		textPanel.add(PanelFactory.createFillerX(24));

		
		panel.add(textPanel, c);
		
		
		return m_descriptionPanel;
	}
	
	/**
	 * Parse manufacturer -> product lines -> productlne items Hash map for dropdowns
	 * 
	 * 
	 */
	private void parseImplantLibList(){
		
		// The early return leaves m_manufacturerMap null and m_manufacturers empty, which the
		// constructor checks to disable the lists.
		if(m_implantList == null || m_implantList.isEmpty()){
			return;
		}
		
		for(ImplantLib implantLib : m_implantList){
			String manufacturer = implantLib.getManufacturer();
			if(manufacturer != null){
				// Trimming merges names such as " A" and "A"; null names stay null and become null
				// keys, which HashMap accepts.
				manufacturer = manufacturer.trim();
			}
			String productline = implantLib.getProductLine();
			if(productline != null){
				productline = productline.trim();
			}
			String model = implantLib.getModel();
			if(model != null){
				model = model.trim();
			}
			
			HashMap<String,ArrayList<String>> productLineMap = null;
			ArrayList<String> modelList = null;
			
			if(m_manufacturerMap==null){
				m_manufacturerMap = new HashMap<String, HashMap<String,ArrayList<String>>>();
			}
			
			if(m_manufacturerMap.containsKey(manufacturer)){
				productLineMap = m_manufacturerMap.get(manufacturer);
			}else{
				productLineMap = new HashMap<String, ArrayList<String>>();
			}
			
			if(productLineMap.containsKey(productline)){
				modelList = productLineMap.get(productline);	
			}else{
				modelList = new ArrayList<String>();
			}
			
			// A repeated manufacturer, line and model triple is skipped. The puts here are enough
			// to register every new inner map and list, because a freshly made list never contains
			// the model.
			if(!modelList.contains(model)){
				modelList.add(model);
				productLineMap.put(productline, modelList);
				m_manufacturerMap.put(manufacturer, productLineMap);
			}
		}
		
		// The array follows HashMap iteration order, so manufacturers are not shown sorted.
		if(m_manufacturerMap != null){
			int i = 0;
			m_manufacturers = new String[m_manufacturerMap.size()];
			for(String key: m_manufacturerMap.keySet()){
				m_manufacturers[i] = key;
				i++;
			}			
		}
	}
	
	/**
	 * Add item listener for the manufacturers combo box.
	 * 
	 * @param comboBox
	 */
	protected void addManufacturerListener(JComboBox comboBox) {
		// An item listener gets both a deselect and a select event per change, so the refill runs
		// twice; the result is the same each time because the refill starts by clearing.
		comboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
					System.out.println("manufacturer changed");
					tryEnableProductLines();
			}
		});
	}
	
	private void tryEnableProductLines(){
		// Clearing and adding items here fires the product line listener, which cascades into
		// tryEnableModels.
		m_comboProductline.removeAllItems();
		// A blank first entry; if a library entry had a product line that trims to "", selecting
		// the blank also lists that entry's models.
		m_comboProductline.addItem("");
		String manufacturer = (String)m_comboManufacturer.getSelectedItem();
		// A null selection or an unknown manufacturer leaves only the blank entry.
		if(m_manufacturerMap!=null && m_manufacturerMap.containsKey(manufacturer)){
			HashMap<String,ArrayList<String>> manMap = m_manufacturerMap.get(manufacturer);
			if(manMap!=null){
				String[] productLines = new String[manMap.size()];
				
				// Product lines are added in HashMap key order.
				for(String key : manMap.keySet()){
					m_comboProductline.addItem(key);
				}
			}
		}
	}
	
	/**
	 * Add item listener for the product lines combo box.
	 * 
	 * @param comboBox
	 */
	protected void addProductLineListener(JComboBox comboBox) {
		comboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
					System.out.println("product line changed");
					tryEnableModels();
			}
		});
	}
	
	private void tryEnableModels(){
		m_comboModel.removeAllItems();
		// Blank first entry, matching the product line list.
		m_comboModel.addItem("");
		String manufacturer = (String)m_comboManufacturer.getSelectedItem();
		String productline = (String)m_comboProductline.getSelectedItem();
		
		if(m_manufacturerMap!=null && m_manufacturerMap.containsKey(manufacturer)){
			HashMap<String,ArrayList<String>> manMap = m_manufacturerMap.get(manufacturer);
			if(manMap!=null && productline !=null){
				
				// Models appear in library order, since parsing appends them to an ArrayList.
				ArrayList<String> models = manMap.get(productline);
				
				if(models != null){
					for(String model : models){
						m_comboModel.addItem(model);
					}
				}
			}
		}
	}
	
	
	
}
