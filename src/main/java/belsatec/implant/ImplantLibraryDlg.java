/*
 * Swing dialog for browsing implant, abutment and crown libraries, searching implants by size, and
 * passing the chosen entry to an IImplantActionController. populateLibraries or
 * modelChangePerformed loads the maps m_ProdLnByManufacImp and m_TableValuesImp (and their
 * abutment twins), and the trees are rebuilt from them. Selecting a product-line leaf fills the
 * table for the key "manufacturer|productLine". Selecting a row sets m_CurrentImplantLib or
 * m_CurrentAbutmentLib and updates the single shared preview renderer. adjustMainButtonState
 * recomputes the Add and Replace buttons from the current tab and selections. onOK, onAddImplant
 * and onAddAllImplants call the controller and then close(), which destroys the renderer, clears
 * all state and disposes the dialog.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisSplitPaneUI;

import ralradex.types.RxProperties;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * Non-modal dialog that also listens for model changes. m_ButtonOK, m_ButtonCancel and
 * addOkCancelPanel are not declared here and come from RxDialog. onOK, onCancel and getHelpCode
 * below fill in that base dialog's behaviour.
 */
public class ImplantLibraryDlg extends RxDialog implements ModelChangeListener
{
	//tabs
	private int m_ImplantTabIndex		= 0;
	/**
	 * The implant tab is added first, so its index stays 0. The other three indices are assigned
	 * in createGUI and set to -1 when that tab is not created, so comparisons against the selected
	 * index never match a missing tab.
	 */
	private int m_AbutmentTabIndex;
	private int m_CrownTabIndex;
	private int m_SearchTabIndex;
	
	
	private int m_Usage									= 1;
	//implants tab
	public DynamicTree m_DynamicTreeImp;
	//abutments tab
	public DynamicTree m_DynamicTreeAbut;
	private JTable m_ImplantTable;
	private JTable m_SearchTable;
	private JTable m_AbutmentTable;
	private ImplantTableModel m_ImplantTableModel;
	private ImplantTableModel m_SearchTableModel;
	private ImplantTableModel m_AbutmentTableModel;
	/**
	 * Maps a key of the form "manufacturer|productLine" to that product line's entries.
	 * populateImplantLibrary and populateAbutmentLibrary replace the whole map, and until then it
	 * is empty, so every lookup returns null.
	 */
	private HashMap<String,Vector<CImplantLib>> m_TableValuesImp = new HashMap<String, Vector<CImplantLib>>();
	private HashMap<String,Vector<CAbutmentLib>> m_TableValuesAbut = new HashMap<String, Vector<CAbutmentLib>>();
	
	/**
	 * Maps a manufacturer name to its product-line names. It stays null until a library is
	 * populated, and the trees, the manufacturer combo and onSearch all enumerate it.
	 */
	private Hashtable<String,Vector<String>> m_ProdLnByManufacImp;
	private Hashtable<String,Vector<String>> m_ProdLnByManufacAbut ;
	
	/**
	 * Buttons laid out in order under each tab. A null entry in the two library lists becomes a
	 * 20-pixel gap rather than a button.
	 */
	private LinkedList<AbstractButton> m_LibraryButtonsImp	= new LinkedList<AbstractButton>();
	private LinkedList<AbstractButton> m_LibraryButtonsAbut	= new LinkedList<AbstractButton>();
	private LinkedList<AbstractButton> m_SearchButtons		= new LinkedList<AbstractButton>();
	
	
	private JToggleButton        m_ButtonNew;
	private JButton              m_ButtonDeleteImp;
	private JToggleButton        m_ButtonCopyImp;
	private JButton 			 m_ButtonAsDefaultLImp;
	private JButton 			 m_ButtonAdd;
	private JToggleButton        m_ButtonPropertiesImp;
	private JToggleButton        m_ButtonPropertiesAbut;
	private JButton 			 m_ButtonAsDefaultS;
	private JButton 			 m_ButtonAddAllLImp;
	
	/**
	 * Read from a property in the constructor. When true, layouts widen by m_WidthExtension, the
	 * implant table shows its widest column set, and the Add all button is shown.
	 */
	private boolean m_ImplantTesting;
	private int m_WidthExtension = 0;
	
	/**
	 * Mirrors the Show all values checkbox. setImplantTableValues reads it to choose between the
	 * 12-column and 4-column layouts outside testing mode.
	 */
	private boolean m_ShowAllImplantTableValues = false;
	
	private Frame m_DialogOwner;
	
	
	/**
	 * Editor dialogs, each built with the toggle button that opens it. The cylinder and realistic
	 * property dialogs share m_ButtonPropertiesImp.
	 */
	private ImplantLibElementDlg m_CylinderImplantPropDlg;
	private ImplantLibElementDlg m_RealisticImplantPropDlg;
	private ImplantLibElementDlg m_AbutmentPropDlg;
	private ImplantLibElementDlg m_ImplantAddDlg;
	private ImplantLibElementDlg m_ImplantCopyDlg;
	
	/**
	 * Library entry picked in the implant table or the search table, whichever was used last. The
	 * tab listener resets it on every tab switch, and onOK, onDefaultSet and onAddImplant all act
	 * on it.
	 */
	private CImplantLib m_CurrentImplantLib;
	private CAbutmentLib m_CurrentAbutmentLib;
	private CImplantLib m_SelectedCrown;
	
	/**
	 * Implant currently in the plan, set through setCurrentImplant. m_CurrentAbutment is only
	 * filled when abutments are enabled and that implant has one.
	 */
	private CImplant m_CurrentImplant;
	private Abutment m_CurrentAbutment;
	
	/**
	 * Backing lists whose order matches the table rows. The table listeners map a selected row
	 * back to an entry through these lists.
	 */
	private Vector<CImplantLib> m_CurrentImplantTable;
	private Vector<CAbutmentLib> m_CurrentAbutmentTable;
	private Vector<CImplantLib> m_CurrentSearchTable;
	
	/**
	 * Kept as fields so that populateImplantTree and populateAbutmentTree can detach them while
	 * the trees are rebuilt.
	 */
	private TreeSelectionListener m_TreeListenerImp;
	private TreeSelectionListener m_TreeListenerAbut;
	
	private JTabbedPane m_TabbedPanel;
	private ChangeListener m_TabbListener;
	private JComboBox m_ManuCombo;
	private JComboBox m_ProdLnCombo;
	private JTextField m_MinLengthField;
	private JTextField m_MaxLengthField;
	private JTextField m_MinDiameterField;
	private JTextField m_MaxDiameterField;
	private JScrollPane m_ImplantTableScrollPane;
	
	private ActionListener m_ManuActionListener;
	
	/**
	 * Toggle button that opened this dialog. close() deselects it.
	 */
	private JToggleButton m_Source;
	private IImplantActionController m_Controller;
	private String m_CurrentManufacturerImp;
	private String m_CurrentManufacturerAbut;
	
	private ImplantModelRenderer m_ImplantRenderer;
	/**
	 * True once m_ImplantRenderer.init has run. close() resets it after destroy(), so the next
	 * setVisible initialises the renderer again.
	 */
	private boolean m_Rendinitdone = false;
	private boolean m_DefaultEnabled = false;
	/**
	 * Set to true by the tab listener when it moves the renderer into a host panel. setVisible
	 * only adds the renderer to m_RendBaseImp while this is false.
	 */
	private boolean m_RenderingEnabled = false;
	private boolean m_AbutmentsEnabled = false;
	
	private ImplantCrownPanel m_ImplantCrownPanel;
	
	/**
	 * Two host panels for the one renderer component. Only one of them holds it at a time, and tab
	 * switches move it between them.
	 */
	private JPanel m_RendBaseImp;
	private JPanel m_RendBaseAbut;
	private boolean m_IsViewer = false;
	private boolean m_Lib2D = false;
	private boolean m_RendererSet = false;
	
	/**
	 * Small plain font for the disclaimer label under the tabs.
	 */
	private Font m_DisclaimerFont;
	

	/**
	 * Stores every flag before calling createGUI, because the panel builders read
	 * m_WidthExtension, m_RenderingEnabled, m_AbutmentsEnabled and m_IsViewer. The renderer exists
	 * only when rendering is enabled, so every renderer call below is guarded by that flag.
	 */
	public ImplantLibraryDlg(Frame owner, IImplantActionController controller, boolean defaultEnabled, boolean renderingEnabled, boolean abutmentsEnabled, boolean is2D) 
	{
		super(owner, ResImg.L_IMPLANT_LIBRARY, false, true);
		
		m_DisclaimerFont = new Font(RomexisLookAndFeel.getFontName(), Font.PLAIN, 10);
		
		m_DialogOwner = owner;
		m_Controller = controller;
		m_DefaultEnabled = defaultEnabled;
		m_AbutmentsEnabled = abutmentsEnabled;
		m_RenderingEnabled = renderingEnabled;
		m_Lib2D = is2D;
		if (m_RenderingEnabled) {
			m_ImplantRenderer = new ImplantModelRenderer(m_Controller.getDatabaseController());
		}
		// In testing mode every fixed layout width grows by 600 pixels to fit the extra columns.
		m_ImplantTesting = RxProperties.getBoolProperty(RxProperties.KEY_B_IMPLANT_TESTING);
		if (m_ImplantTesting) {
			m_WidthExtension = 600;
		}
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		createGUI();	
		
		// The dialog is centred only when it has an owner. A null owner leaves the default
		// placement.
		if (owner != null)
		{ // center of parent
			setLocationRelativeTo(owner);
		} 
	}
	
	/**
	 * Builds the tabs in a fixed order and records their indices, installs the tab-switch
	 * listener, adds the disclaimer and the Add/Replace/Close buttons, then pins the dialog size.
	 */
	private void createGUI() 
	{
		m_TabbedPanel = new JTabbedPane();
		m_TabbedPanel.setBackground(LAFConstants.TAB_BLUE);
		m_TabbedPanel.setOpaque(false);
		
		m_TabbedPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_TabbedPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		m_TabbedPanel.addTab(" " + ResImg.L_IMPLANT_LIBRARY+ " ", createImplantLibPanel());
		// A viewer gets only the implant and search tabs, so search is index 1. Otherwise the
		// optional abutment tab shifts crown and search up by one: abutments enabled gives 1, 2,
		// 3; disabled gives -1, 1, 2.
		if (!m_IsViewer) 
		{
			if (m_AbutmentsEnabled) {
				m_TabbedPanel.addTab(" "+ResImg.L_ABUTMENT_LIBRARY, createAbutmentLibPanel());
				m_AbutmentTabIndex = 1;
				m_CrownTabIndex = 2;
				m_SearchTabIndex = 3;
			}
			else {
				m_AbutmentTabIndex = -1;
				m_CrownTabIndex = 1;
				m_SearchTabIndex = 2;
			}
			m_TabbedPanel.addTab(" "+ResImg.L_CROWN_LIBRARY, createCrownPanel());
		}
		else {
			m_AbutmentTabIndex = -1;
			m_CrownTabIndex = -1;
			m_SearchTabIndex = 1;
		}
		
		m_TabbedPanel.addTab(" "+ResImg.L_IMPLANT_LIB_SEARCH+" ", createLibrarySearchPanel());
		
		
		// Runs on every tab switch. It clears the search fields, tree selections and both current
		// library entries, then moves the renderer to the host panel of the newly selected tab. It
		// reopens the plan's implant or abutment entry and refreshes the buttons.
		m_TabbListener = new ChangeListener() 
		{
              public void stateChanged(ChangeEvent e) 
              {
            	  int index = m_TabbedPanel.getSelectedIndex();
            	  clearValues();
            	  m_CurrentImplantLib = null;
            	  m_CurrentAbutmentLib = null;
            	  
            	  // The renderer is only moved when abutments are enabled. Without the abutment
            	  // tab it stays in m_RendBaseImp.
            	  if (m_AbutmentsEnabled) {
					if (index == m_ImplantTabIndex) 
					{
						if (m_RenderingEnabled) {
							// The component-count check keeps the renderer from being re-added on
							// repeated switches. Removing it from the other panel first means it
							// has only one parent.
							if (m_RendBaseImp.getComponentCount() == 0)
							{
								m_RendBaseAbut.remove(m_ImplantRenderer);
				            	m_RendBaseImp.add( m_ImplantRenderer);
				            	m_RendererSet = true;
							}
						}
					}
					else if (index == m_AbutmentTabIndex) 
					{
						if (m_RenderingEnabled) {
							if (m_RendBaseAbut.getComponentCount() == 0)
							{
								m_RendBaseImp.remove(m_ImplantRenderer);
				            	m_RendBaseAbut.add( m_ImplantRenderer);
				            	m_RendererSet = true;
							}
						}
						openCurrentAbutmentLib();
					}
					else if (index == m_CrownTabIndex || index == m_SearchTabIndex) {
						// On the crown or search tab no preview is shown, so the renderer is taken
						// out of the implant panel and m_RendererSet is cleared.
						if (m_RenderingEnabled) {
	            	     m_RendBaseImp.remove(m_ImplantRenderer);
	            	     m_RendererSet = false;
	            	  }
					}
            	  }
            	  
            	  // Index 0 is the implant tab, so switching there reselects the plan's implant in
            	  // the tree and table.
            	  if (index == 0)
            	  {
            		  openCurrentImplantLib();
            	  }
            	  
            	  adjustMainButtonState();
            	  
              }
		};
		
		m_TabbedPanel.addChangeListener(m_TabbListener);
		
		// sizer pins minimum, preferred, maximum and current size to 900 plus the width extension
		// by 450, so the layout cannot stretch the tabs.
		Dimension d = new Dimension(900 + m_WidthExtension, 450);
		sizer(m_TabbedPanel, d);

		Container contentPane = getContentPane();
		contentPane.add(m_TabbedPanel);
		JLabel disclaimer = new JLabel(ResImg.MSG_IMPLANT_LIBRARY_DISCLAIMER);
		disclaimer.setFont(m_DisclaimerFont);
		contentPane.add(disclaimer);
		
		
		// Shared Add button. adjustMainButtonState relabels it Attach on the abutment tab, and
		// onAddImplant decides what to add from the selected tab.
		Action actionAdd = new AbstractAction() {
	            public void actionPerformed(ActionEvent e) {
	              ImplantLibraryDlg.this.onAddImplant();
	            }
	          };

		actionAdd.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_ADD_IMPLANT_OF_TYPE);
		m_ButtonAdd = new JButton(actionAdd);
		m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
		m_ButtonAdd.setEnabled(false);
		
		m_SearchButtons.add(m_ButtonAdd);
		
		JPanel okCancelPanel = addOkCancelPanel();
		
		// Inserts Add at child position 2 of the base dialog's button panel, next to OK and
		// Cancel.
		okCancelPanel.add(m_ButtonAdd, 2);
		
		// The inherited OK button acts as Replace and starts disabled, so nothing can be replaced
		// before a selection exists.
		m_ButtonOK.setText(ResImg.L_REPLACE);
		m_ButtonOK.setEnabled(false);
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		
		okCancelPanel.revalidate();
		
		// The first pack gives m_TabbedPanel its real width. The content pane is then pinned to
		// that width by 600, and the second pack applies that size. Resizing is turned off so the
		// fixed layout holds.
		pack();
		
		Dimension dd = new Dimension(m_TabbedPanel.getWidth(), 600);
		contentPane.setMinimumSize(	dd);
		contentPane.setMaximumSize(	dd);
		contentPane.setPreferredSize(	dd);
		contentPane.setSize(			dd);
		
		setResizable(false);
		pack();
	}
	
	/**
	 * Builds the implant tab: a header row, the manufacturer/product tree and the implant table in
	 * a split pane, an optional preview panel on the right, and the button row with the Show all
	 * values checkbox.
	 */
	private JPanel createImplantLibPanel()
	{
		JPanel mainImplantPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		//header labels
		JPanel aPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		Component rigid = Box.createRigidArea(new Dimension(10, 40));
		aPanel.add(rigid);
		
		JLabel labelImplant =  new JLabel(ResImg.L_MANUFACTURER+" - "+ResImg.L_PRODUCT);
		Font f = labelImplant.getFont().deriveFont(Font.BOLD, 12f);
		labelImplant.setFont(f);
		labelImplant.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel labelImplant2 =  new JLabel(ResImg.L_IMPLANT);
		labelImplant2.setFont(f);
		labelImplant2.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel labelImplant3 =  new JLabel(ResImg.L_PREVIEW);
		labelImplant3.setFont(f);
		labelImplant3.setAlignmentY(Component.TOP_ALIGNMENT);
		
		aPanel.add(labelImplant);
		// The gaps of 80 and 450 plus the extension place the three headers roughly over the tree,
		// the table and the preview.
		aPanel.add(Box.createRigidArea(new Dimension(80, 0)));
		aPanel.add(labelImplant2);
		aPanel.add(Box.createRigidArea(new Dimension(450 + m_WidthExtension, 0)));
		aPanel.add(labelImplant3);
		
		mainImplantPanel.add(aPanel);
		
		m_DynamicTreeImp = new DynamicTree();
		// The root is hidden, so manufacturers appear as top-level nodes and product lines as
		// their leaves.
		m_DynamicTreeImp.tree.expandRow(0);
		m_DynamicTreeImp.tree.setRootVisible(false);
		
		// A null selection disables Delete, Copy and Add all and forgets the manufacturer. A leaf
		// is a product line: its parent and name form the table key, so manufacturer "X" with
		// product line "Y" gives "X|Y". A non-leaf is a manufacturer: the table is emptied and the
		// name is kept for onAddAllImplants.
		m_TreeListenerImp = new TreeSelectionListener() 
		{
            public void valueChanged(TreeSelectionEvent e) 
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                            m_DynamicTreeImp.tree.getLastSelectedPathComponent();

                if (node == null) 
                {
                	m_ButtonDeleteImp.setEnabled(false);
                	m_ButtonCopyImp.setEnabled(false);
                	m_CurrentManufacturerImp = null;
                	m_ButtonAddAllLImp.setEnabled(false);
                    return;
                }
                
                else 
                {
                	m_ButtonDeleteImp.setEnabled(true);
                	m_ButtonCopyImp.setEnabled(true);
                }
                
                if (node.isLeaf())
                {
                	String keyString = node.getParent().toString() + "|" + node.toString();
                	System.out.println("value changed: " + node.toString() + " " + node.getParent().toString());
                	setImplantTableValues(keyString);
                	// More than 17 rows is treated as needing a vertical scroll bar, so
                	// resizeColumns keeps 15 pixels free for it. The viewport is then set to the
                	// summed column width.
                	boolean scrollPane = m_CurrentImplantTable != null && m_CurrentImplantTable.size() > 17;
                	int totalTableWidth = resizeColumns(494 + m_WidthExtension, m_ImplantTable, scrollPane);
                	m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(totalTableWidth, 150));
                	m_ButtonAddAllLImp.setEnabled(true);
                }
                else
                {
                	setImplantTableValues(null);
                	m_CurrentManufacturerImp = node.toString();
                	System.out.println(m_CurrentManufacturerImp);
                	m_ButtonAddAllLImp.setEnabled(true);
                }
                
            }
		};
		
		m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
		
		JScrollPane qwe = new JScrollPane(m_DynamicTreeImp);
		
		m_ImplantTable = new JTable();
		
		// Testing mode always uses the full column list. Otherwise the table starts with the
		// minimal list, matching the unchecked Show all values box.
		if (m_ImplantTesting) {
			m_ImplantTableModel = new ImplantTableModel(ImplantTableModel.IMPLANT_LIB_LIST_ALL);
		} else {
			m_ImplantTableModel = new ImplantTableModel(ImplantTableModel.IMPLANT_LIB_LIST_MIN);
		}
		m_ImplantTable.setModel(m_ImplantTableModel);
		
		// With a row sorter the view row order can differ from m_CurrentImplantTable. For that
		// reason the listener below matches the model name instead of the row index, and onDelete
		// converts view indices to model indices.
		m_ImplantTable.setAutoCreateRowSorter(true);

		m_ImplantTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_ImplantTable.setColumnSelectionAllowed(false);
		m_ImplantTable.setAutoCreateColumnsFromModel(true);
		m_ImplantTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_ImplantTable.getTableHeader().setReorderingAllowed(false);
		m_ImplantTable.setRowSelectionAllowed(true);
		m_ImplantTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		m_ImplantTable.setDefaultRenderer(Double.class, new TableDoubleRenderer(true));
		m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(500 + m_WidthExtension, 150));
		((DefaultTableCellRenderer)m_ImplantTable.getDefaultRenderer(String.class)).setHorizontalAlignment(DefaultTableCellRenderer.LEFT);   
		
		// Keeps m_CurrentImplantLib, the Properties and Set default buttons, and the preview in
		// step with the table selection.
		m_ImplantTable.getSelectionModel().addListSelectionListener(
			      new ListSelectionListener()
			      {
			        public void valueChanged(ListSelectionEvent e)
			        {
			          // Intermediate events during a drag are ignored, so the work runs once per
			          // finished selection.
			          if (e.getValueIsAdjusting())
			          {
			            return;
			          }
			          
			          ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			          if (lsm.isSelectionEmpty())
			          {
			            m_ButtonPropertiesImp.setEnabled(false);
			            m_ButtonAsDefaultLImp.setEnabled(false);
			            m_CurrentImplantLib = null;
			            if (m_RenderingEnabled) {
			              m_ImplantRenderer.clear();
			            }
			          }
			          else
			          {
			            m_ButtonPropertiesImp.setEnabled(true);
			            // With multiple selection the anchor is the most recently clicked row.
			            // Column 0 holds the model name, as filled by setImplantTableValues.
			            int selectedRow = lsm.getAnchorSelectionIndex();
			            String modelName = (String)m_ImplantTable.getValueAt(selectedRow, 0);
			            m_CurrentImplantLib = null;
			            // Linear search by model name, where the first match wins. If no entry
			            // matches, m_CurrentImplantLib stays null and the preview is cleared
			            // below.
			            for (CImplantLib impLib : m_CurrentImplantTable)
			            {
			              if (impLib.getModel().equals(modelName))
			              {
			                m_CurrentImplantLib = impLib;
			                break;
			              }
			            }
			            // Only entries with a positive external id can be made the default.
			            if ((m_CurrentImplantLib != null) && (m_CurrentImplantLib.getExternalId() > 0))
			            {
			              m_ButtonAsDefaultLImp.setEnabled(true);
			            }
			            else
			            {
			              m_ButtonAsDefaultLImp.setEnabled(false);
			            }
			            if (m_RenderingEnabled)
			            {
			              if (m_CurrentImplantLib == null)
			              {
			                m_ImplantRenderer.clear();
			              }
			              else
			              {
			                m_ImplantRenderer.updateImplant(m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), m_CurrentImplantLib.getLength());
			              }
			            }
			          }
			          adjustMainButtonState();
			        }
			      });
			    
		
		m_ImplantTableScrollPane = new JScrollPane(m_ImplantTable);
		
		
		// The shared split-pane UI flag m_Black is saved and cleared while these split panes are
		// created, then restored, so other split panes keep the original value.
		boolean wasBlack = RomexisSplitPaneUI.m_Black;
		RomexisSplitPaneUI.m_Black = false;
		
		// The left side is the tree, 220 pixels wide. The split is disabled so the user cannot
		// drag the divider.
		JSplitPane p = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, qwe, m_ImplantTableScrollPane);
		p.setOneTouchExpandable(true);
		p.setEnabled(false);
		p.setDividerLocation(220);
		p.setDividerSize(3);
		p.setPreferredSize(new Dimension(720 + m_WidthExtension, 450));
		p.setBorder(null);
		
		
		
		// With rendering, the table split is nested in a second split whose right side is the
		// black preview host at 720 plus the width extension. Outside this branch no preview panel
		// exists.
		if (m_RenderingEnabled) {
		     
	         this.m_RendBaseImp = new JPanel();
	         this.m_RendBaseImp.setBackground(Color.BLACK);
	         JSplitPane r = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, p, this.m_RendBaseImp);
	         r.setOneTouchExpandable(false);
	         r.setEnabled(false);
	         r.getRightComponent().setMaximumSize(new Dimension(0, 0));
	         r.getRightComponent().setMinimumSize(new Dimension(0, 0));
	         int dix = 720 + m_WidthExtension;
	         r.setDividerLocation(dix);
	         r.setDividerSize(3);
	         
	         r.setPreferredSize(new Dimension(900 + m_WidthExtension, 450));
	         r.setBorder(null);
	         
	         mainImplantPanel.add(r);
	      } 
		else {
			mainImplantPanel.add(p);
	      }
		
	      RomexisSplitPaneUI.m_Black = wasBlack;
		//buttons
		JPanel libButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// Fills m_LibraryButtonsImp, which must happen before the loop below lays those buttons
		// out.
		createImplantLibraryButtons();
		
		JCheckBox checkBox = new JCheckBox(ResImg.L_SHOW_ALL_VALUES);
		checkBox.setSelected(false);
		checkBox.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent ie) 
			{
				showAllImplantTableValues(((JCheckBox) ie.getSource()).isSelected());
			}
		});
		
		// A 220-pixel spacer matches the tree width, so the buttons start under the table.
		Component spring = Box.createRigidArea(new Dimension(220, 60));
		libButtonPanel.add(spring);
		for (AbstractButton b : m_LibraryButtonsImp) 
		{
		    // a null entry marks a gap between button groups
		    if(null == b) 
		    {
		    	libButtonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		    }
			  else 
			  {
				  libButtonPanel.add(b);
			  }
		}
		libButtonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		libButtonPanel.add(checkBox);
		mainImplantPanel.add(libButtonPanel);
		
		// Sizes the columns while the table is still empty, so only header widths and the
		// per-column minimum count.
		resizeColumns(494 + m_WidthExtension, m_ImplantTable, false);
		
		return mainImplantPanel;
	}
	
	/**
	 * Sets each column to the widest of the header text plus 5, any non-Color cell text plus 5,
	 * and an even share of the available width, and returns the sum. Example: 494 with a scroll
	 * bar gives 479, and with four columns the minimum is 119. A header 40 wide gives 45, and a
	 * cell 130 wide gives 135, so that column gets 135. Color cells are skipped. Text is measured
	 * in the bold look-and-feel font through the owner frame's graphics.
	 */
	private int resizeColumns(int preferredWidth, JTable table, boolean vertScrollBarVisible) 
	{
		  // leave room for the vertical scroll bar
		  if (vertScrollBarVisible)
		  {
		    preferredWidth -= 15;
		  }
		  DefaultTableColumnModel colModel = (DefaultTableColumnModel)table.getColumnModel();
		  int totalWidth = 0;
		  int numberOfColumns = table.getColumnCount();
		  int numberOfRows = table.getRowCount();
		  int minimumColumnWidth = preferredWidth / numberOfColumns;
		  FontMetrics fm = m_DialogOwner.getGraphics().getFontMetrics(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		  for (int col = 0; col < numberOfColumns; col++)
		  {
		    TableColumn column = colModel.getColumn(col);
		    
		    String headerValue = column.getHeaderValue().toString();
		    
		    int headerWidth = fm.stringWidth(headerValue);
		    
		    headerWidth += 5;
		    int maximumCellWidth = Math.max(headerWidth, minimumColumnWidth);
		    for (int row = 0; row < numberOfRows; row++)
		    {
		      Object cell = table.getValueAt(row, col);
		      if (!(cell instanceof Color))
		      {
		        if (cell != null)
		        {
		          int cellWidth = fm.stringWidth(cell.toString());
		          cellWidth += 5;
		          maximumCellWidth = Math.max(maximumCellWidth, cellWidth);
		        }
		      }
		    }
		    totalWidth += maximumCellWidth;
		    column.setPreferredWidth(maximumCellWidth);
		    column.setWidth(maximumCellWidth);
		  }
		  return totalWidth;
		}
	
	/**
	 * Acts only when the checkbox state really changes. It swaps in a new table model with the
	 * matching column set, refills it from the selected leaf, and reselects the previously
	 * selected entry by external id. It then refreshes the preview and resizes the columns.
	 */
	private void showAllImplantTableValues(boolean show) 
	{
		
		
		if (m_ShowAllImplantTableValues != show)
		{
		m_ShowAllImplantTableValues = show;
		
		
		// Captured before the table is rebuilt, so that the old entry can be found again
		// afterwards.
		CImplantLib lastLib = m_CurrentImplantLib;
		
		if (m_ShowAllImplantTableValues)
		{
			// Testing mode keeps the full column set whether the box is checked or not.
			if (m_ImplantTesting)
			{
				m_ImplantTableModel = new ImplantTableModel(ImplantTableModel.IMPLANT_LIB_LIST_ALL);
			}
			else
			{
				m_ImplantTableModel = new ImplantTableModel(ImplantTableModel.IMPLANT_LIB_LIST);
			}
			m_ImplantTable.setModel(m_ImplantTableModel);
		}
		else
		{
			m_ImplantTableModel = new ImplantTableModel(ImplantTableModel.IMPLANT_LIB_LIST_MIN);
			m_ImplantTable.setModel(m_ImplantTableModel);
		}
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                m_DynamicTreeImp.tree.getLastSelectedPathComponent();
		
		// The table is refilled only for a selected product-line leaf. With a manufacturer or no
		// node selected it stays empty.
		if (node !=null && node.isLeaf())
		{
			setImplantTableValues(node.getParent().toString() + "|" + node.toString());
		}
		
		if (lastLib != null)
		{
			int id = lastLib.getExternalId();
			
			if (m_CurrentImplantTable != null)
			{
				// Looks up the old entry by external id. When it is found, its index in
				// m_CurrentImplantTable becomes the selection, and the renderer is initialised
				// once if needed before the preview is updated.
				for (int i = 0; i < m_CurrentImplantTable.size(); i++)
				{
					if (m_CurrentImplantTable.get(i).getExternalId() == id)
					{
						m_ImplantTable.getSelectionModel().setSelectionInterval(i, i);
				    	this.m_CurrentImplantLib = m_CurrentImplantTable.get(i);
				    	if (m_RenderingEnabled) {
				    		if (!m_Rendinitdone) {
				    			m_ImplantRenderer.init(m_Lib2D);
				            	m_Rendinitdone = true;
				    		}
				    		if (this.m_CurrentImplantLib != null) {
				    			m_ImplantRenderer.updateImplant(this.m_CurrentImplantLib.getSourceFile(), this.m_CurrentImplantLib.getColor(), m_CurrentImplantLib.getLength());
				    		}
                        }
				    	break;
					}
				}
			}
		}
		// Uses the same more-than-17-rows scroll bar rule as the tree listener.
		boolean scrollPane = m_CurrentImplantTable != null && m_CurrentImplantTable.size() > 17;
		int tableWidth = resizeColumns(494 + m_WidthExtension, m_ImplantTable, scrollPane);
		m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(tableWidth, 150));
		}
	}

	/**
	 * Builds the abutment tab with the same layout as the implant tab. The differences are the
	 * abutment table model, no row sorter, no Show all values checkbox and a single Properties
	 * button. Its table listener previews an entry by abutment length.
	 */
	private JPanel createAbutmentLibPanel()
	{
		JPanel mainAbutmentPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		//header labels
		JPanel aPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		Component rigid = Box.createRigidArea(new Dimension(10, 40));
		aPanel.add(rigid);
		
		JLabel labelImplant =  new JLabel(ResImg.L_MANUFACTURER+" - "+ResImg.L_PRODUCT);
		Font f = labelImplant.getFont().deriveFont(Font.BOLD, 12f);
		labelImplant.setFont(f);
		labelImplant.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel labelImplant2 =  new JLabel(ResImg.L_ABUTMENT);
		labelImplant2.setFont(f);
		labelImplant2.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel labelImplant3 =  new JLabel(ResImg.L_PREVIEW);
		labelImplant3.setFont(f);
		labelImplant3.setAlignmentY(Component.TOP_ALIGNMENT);
		
		System.out.println(
				"  * manu " + labelImplant.getMaximumSize().getWidth() +
				" implant " + labelImplant2.getMaximumSize().getWidth() +
				" preview " + labelImplant3.getMaximumSize().getWidth());
		
		aPanel.add(labelImplant);
		aPanel.add(Box.createRigidArea(new Dimension(80, 0)));
		aPanel.add(labelImplant2);
		aPanel.add(Box.createRigidArea(new Dimension(450 + m_WidthExtension, 0)));
		aPanel.add(labelImplant3);
		
		mainAbutmentPanel.add(aPanel);
		
		
		m_DynamicTreeAbut = new DynamicTree();
		m_DynamicTreeAbut.tree.expandRow(0);
		m_DynamicTreeAbut.tree.setRootVisible(false);
		
		// Same leaf and manufacturer handling as the implant tree, except that a null selection
		// only forgets the manufacturer, and the table is sized without a scroll bar allowance.
		m_TreeListenerAbut = new TreeSelectionListener() 
		{
            public void valueChanged(TreeSelectionEvent e) 
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                            m_DynamicTreeAbut.tree.getLastSelectedPathComponent();

                if (node == null) 
                {
                	m_CurrentManufacturerAbut = null;
                    return;
                }
                if (node.isLeaf())
                {
                	String keyString = node.getParent().toString() + "|" + node.toString();
                	System.out.println("value changed: " + node.toString() + " " + node.getParent().toString());
                	setAbutmentTableValues(keyString);
                	int totalTableWidth = resizeColumns(494 + m_WidthExtension, m_AbutmentTable, false);
                	m_AbutmentTable.setPreferredScrollableViewportSize(new Dimension(totalTableWidth, 150));
                }
                else
                {
                	setAbutmentTableValues(null);
                	m_CurrentManufacturerAbut = node.toString();
                	System.out.println(m_CurrentManufacturerAbut);
                }
                
            }
		};
		
		m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
		
		JScrollPane qwe = new JScrollPane(m_DynamicTreeAbut);
		
		m_AbutmentTable = new JTable();
		m_AbutmentTableModel = new ImplantTableModel(ImplantTableModel.ABUTMENT_LIB_LIST);
		
		m_AbutmentTable.setModel(m_AbutmentTableModel);
		m_AbutmentTable.setPreferredScrollableViewportSize(new Dimension(350 + m_WidthExtension, 150));
		m_AbutmentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_AbutmentTable.setColumnSelectionAllowed(false);
		m_AbutmentTable.getTableHeader().setReorderingAllowed(false);
		m_AbutmentTable.setRowSelectionAllowed(true);
		m_AbutmentTable.setAutoCreateColumnsFromModel(true);
		m_AbutmentTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		m_AbutmentTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		m_AbutmentTable.getSelectionModel().addListSelectionListener(
		      new ListSelectionListener()
		      {
		        public void valueChanged(ListSelectionEvent e)
		        {
		          if (e.getValueIsAdjusting())
		          {
		            return;
		          }
		          ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		          if (lsm.isSelectionEmpty())
		          {
		            m_ButtonPropertiesAbut.setEnabled(false);
		            m_CurrentAbutmentLib = null;
		            if (m_RenderingEnabled) {
		              m_ImplantRenderer.clear();
		            }
		          }
		          else
		          {
		            m_ButtonPropertiesAbut.setEnabled(true);
		            m_ButtonAdd.setEnabled(true);
		            int selectedRow = lsm.getAnchorSelectionIndex();
		            // Rows are matched back to m_CurrentAbutmentTable by the model name in column
		            // 0, and the first equal name wins.
		            String modelName = (String)m_AbutmentTable.getValueAt(selectedRow, 0);
		            
		            m_CurrentAbutmentLib = null;
		            for (CAbutmentLib impLib : m_CurrentAbutmentTable)
		            {
		              if (impLib.getModel().equals(modelName))
		              {
		                m_CurrentAbutmentLib = impLib;
		                break;
		              }
		            }
		            
		            if (m_RenderingEnabled)
		            {
		              if (m_CurrentAbutmentLib == null)
		              {
		                m_ImplantRenderer.clear();
		              }
		              else
		              {
		                // Abutments are previewed with their abutment length rather than an
		                // implant length.
		                m_ImplantRenderer.updateImplant(m_CurrentAbutmentLib.getSourceFile(), m_CurrentAbutmentLib.getColor(), m_CurrentAbutmentLib.getAbutmentLength());
		              }
		            }
		          }
		          adjustMainButtonState();
		        }
		      });
		
		JScrollPane qwe2 = new JScrollPane(m_AbutmentTable);
		
		
		// Same save, clear and restore of the split-pane flag as on the implant tab.
		boolean wasBlack = RomexisSplitPaneUI.m_Black;
		RomexisSplitPaneUI.m_Black = false;
		
		
		JSplitPane p1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, qwe, qwe2);
		p1.setOneTouchExpandable(false);
		p1.setEnabled(false);
		p1.setDividerLocation(220);
		p1.setDividerSize(3);
		p1.setPreferredSize(new Dimension(740 + m_WidthExtension, 450));
		
		
		p1.setBorder(null);
		
		
		if (m_RenderingEnabled) {
		     
			  m_RendBaseAbut = new JPanel();
			  m_RendBaseAbut.setBackground(Color.BLACK);
	         JSplitPane r1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, p1, m_RendBaseAbut);
	         r1.setOneTouchExpandable(false);
	         r1.setEnabled(false);
	         r1.getRightComponent().setMaximumSize(new Dimension(0, 0));
	         r1.getRightComponent().setMinimumSize(new Dimension(0, 0));
	         int dix = 720 + m_WidthExtension;
	         r1.setDividerLocation(dix);
	         r1.setDividerSize(3);
	         
	         r1.setPreferredSize(new Dimension(900 + m_WidthExtension, 450));
	         r1.setBorder(null);
	         
	         mainAbutmentPanel.add(r1);
	      } 
		else {
			mainAbutmentPanel.add(p1);
	      }
		
	      RomexisSplitPaneUI.m_Black = wasBlack;
		//buttons
		JPanel libButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The abutment button list holds only the Properties button.
		createAbutmentLibraryButtons();
		Component spring = Box.createRigidArea(new Dimension(220, 60));
		libButtonPanel.add(spring);
		for (AbstractButton b : m_LibraryButtonsAbut) 
		{
		    if(null == b) 
		    {
		    	libButtonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		    }
			  else libButtonPanel.add(b);
		}
		
		mainAbutmentPanel.add(libButtonPanel);
		
		resizeColumns(494 + m_WidthExtension, m_AbutmentTable, false);
		
		return mainAbutmentPanel;
	}
	
	/**
	 * Builds the crown tab: an 80-pixel top filler above the centred panel from ImplantCrownPanel,
	 * which receives this dialog in its constructor.
	 */
	private JPanel createCrownPanel() 
	{
		JPanel crownPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		crownPanel.setPreferredSize(new Dimension(700, 350));
		
	    m_ImplantCrownPanel = new ImplantCrownPanel(this);
	      

	    JPanel crownPanel1 = m_ImplantCrownPanel.createPanel();
	    crownPanel1.setAlignmentX(0.5F);
	      
	    crownPanel.add(PanelFactory.createFillerY(80));
	    crownPanel.add(crownPanel1);

	    return crownPanel;
	}
	
	/**
	 * Builds the search tab: input fields on the left and the result table on the right. Both
	 * combos start with an Any item at index 0, which onManuAction and onSearch treat as no
	 * filter.
	 */
	private JPanel createLibrarySearchPanel()
	{
		JPanel searchMainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		JPanel aPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		Component rigid = Box.createRigidArea(new Dimension(10, 40));
		aPanel.add(rigid);
		
		JLabel labelSearch =  new JLabel(ResImg.L_SEARCH_OPTIONS);
		Font f = labelSearch.getFont().deriveFont(Font.BOLD, 12f);
		labelSearch.setFont(f);
		labelSearch.setAlignmentY(Component.TOP_ALIGNMENT);
		JLabel labelResult = new JLabel(ResImg.L_SEARCH_RESULT);
		labelResult.setFont(f);
		labelResult.setAlignmentY(Component.TOP_ALIGNMENT);
		
		aPanel.add(labelSearch);
		aPanel.add(Box.createRigidArea(new Dimension(120 , 0)));
		aPanel.add(labelResult);
		
		searchMainPanel.add(aPanel);
		JPanel searchPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		searchPanel.add(Box.createRigidArea(new Dimension(0 , 20)));
		
				
		JPanel manuPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel label =  new JLabel(ResImg.L_MANUFACTURER+":");
        manuPanel.add(label);
        manuPanel.add(Box.createHorizontalGlue());
        searchPanel.add(manuPanel);
		
        m_ManuCombo = new JComboBox();
        m_ManuCombo.addItem(ResImg.L_ANY);
        
        // Created here but only attached in updateManufacturerCombo, so the combo triggers no
        // product-line refresh until a library has been loaded.
        m_ManuActionListener = new ActionListener()
        {
          public void actionPerformed( ActionEvent e)
          {
            onManuAction();
          }
        };
        
        
        searchPanel.add(m_ManuCombo);
        searchPanel.add(PanelFactory.createSeparatorY());
		
		JPanel prodLnPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel prodLabel =  new JLabel(ResImg.L_PRODUCT+":");
		prodLnPanel.add(prodLabel);
		prodLnPanel.add(Box.createHorizontalGlue());
		searchPanel.add(prodLnPanel);
		m_ProdLnCombo = new JComboBox();
		m_ProdLnCombo.addItem(ResImg.L_ANY);
		
		searchPanel.add(m_ProdLnCombo);
		searchPanel.add(PanelFactory.createSeparatorY());
		
		JPanel spanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel label1 = new JLabel(ResImg.L_LENGTH_MIN_MAX);
		
		spanel.add(label1);
		spanel.add(Box.createHorizontalGlue());
		searchPanel.add(spanel);
		
		JPanel spanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MinLengthField = new JTextField();
		m_MaxLengthField = new JTextField();
		
		JLabel midlabel = new JLabel("-");
		
		spanel1.add(PanelFactory.createFillerX());
		spanel1.add(m_MinLengthField);
		spanel1.add(PanelFactory.createFillerX());
		spanel1.add(midlabel);
		spanel1.add(PanelFactory.createFillerX());
		spanel1.add(m_MaxLengthField);
		spanel1.add(PanelFactory.createFillerX());
		
		spanel1.setAlignmentX(0.5F);
		searchPanel.add(spanel1);
		searchPanel.add(PanelFactory.createSeparatorY());
		
		JPanel dpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel labeld = new JLabel(ResImg.L_DIAM_MIN_MAX);
		dpanel.add(labeld);
		dpanel.add(Box.createHorizontalGlue());
		searchPanel.add(dpanel);
		
		JPanel dpanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		
		m_MinDiameterField = new JTextField();
		m_MaxDiameterField = new JTextField();
		
		JLabel midlabel1 = new JLabel("-");
		
		dpanel1.add(PanelFactory.createFillerX());
		dpanel1.add(m_MinDiameterField);
		dpanel1.add(PanelFactory.createFillerX());
		dpanel1.add(midlabel1);
		dpanel1.add(PanelFactory.createFillerX());
		dpanel1.add(m_MaxDiameterField);
		dpanel1.add(PanelFactory.createFillerX());
		
		dpanel1.setAlignmentX(0.5F);
		searchPanel.add(dpanel1);
		
		searchPanel.add(PanelFactory.createSeparatorY());
		
		JPanel butpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton search = new JButton(ResImg.L_SEARCH);
		search.addActionListener(new ActionListener()
		{
			   public void actionPerformed(ActionEvent actionEvent)
			   {
				   onSearch();
			   }
		});
		butpanel.add(search);
		JButton clear = new JButton(ResImg.L_CLEAR);
		clear.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent actionEvent)
           {
        	   clearValues();
           }
        });
		butpanel.add(clear);
		
		searchPanel.add(butpanel);
		
		searchPanel.add(Box.createRigidArea(new Dimension(0, 50)));
		
		// Single selection and no row sorter, so a row index is also the index into
		// m_CurrentSearchTable.
		m_SearchTable = new JTable();
		m_SearchTableModel = new ImplantTableModel(ImplantTableModel.IMPLANT_LIB_SEARCH);
		m_SearchTable.setModel(m_SearchTableModel);
		m_SearchTable.setPreferredScrollableViewportSize(new Dimension(500, 150));
		m_SearchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_SearchTable.setColumnSelectionAllowed(false);
		m_SearchTable.getTableHeader().setReorderingAllowed(false);
		m_SearchTable.setRowSelectionAllowed(true);
		m_SearchTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		
		m_SearchTable.getSelectionModel().addListSelectionListener(
			      new ListSelectionListener()
			      {
			        public void valueChanged(ListSelectionEvent e)
			        {
			          if (e.getValueIsAdjusting())
			          {
			            return;
			          }
			          ListSelectionModel lsm = (ListSelectionModel)e.getSource();
			          if (!lsm.isSelectionEmpty())
			          {
			            //enable buttons
			            m_ButtonAdd.setEnabled(true);
			            // search() appends to m_CurrentSearchTable in the same order as the result
			            // rows, so the selected row number picks the matching entry directly.
			            int selectedRow = lsm.getMinSelectionIndex();
			            
			            m_CurrentImplantLib = m_CurrentSearchTable.get(selectedRow);
			            
			            if ((m_CurrentImplantLib != null) && (m_CurrentImplantLib.getExternalId() > 0))
			            {
			            	m_ButtonAsDefaultS.setEnabled(true);
			            }
			            else
			            {
			            	m_ButtonAsDefaultS.setEnabled(false);
			            }
			            
			          }
			          else
			          {
			        	m_ButtonAsDefaultS.setEnabled(false);
			            
			            m_CurrentImplantLib = null;
			          }
			          adjustMainButtonState();
			        }
			      });
		
		JScrollPane qwe2 = new JScrollPane(m_SearchTable);
		
		// The split-pane flag is cleared only while p2 is built and is restored right after.
		boolean wasBlack = RomexisSplitPaneUI.m_Black;
		RomexisSplitPaneUI.m_Black = false;
		JSplitPane p2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, searchPanel, qwe2);
		RomexisSplitPaneUI.m_Black = wasBlack;
		p2.setOneTouchExpandable(false);
		p2.setEnabled(false);
		p2.setDividerLocation(200);
		p2.setDividerSize(3);
		p2.setPreferredSize(new Dimension(800, 450));
		
		searchMainPanel.add(p2);
		
		JPanel libButtonPanel1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		createLibSearchButtons();
		
		// A 450-pixel spacer pushes the search tab's buttons to the right.
		Component spring1 = Box.createRigidArea(new Dimension(450, 60));
		libButtonPanel1.add(spring1);
		for (AbstractButton b : m_SearchButtons) 
		{
			libButtonPanel1.add(b);
		}
		searchMainPanel.add(libButtonPanel1);
		
		return searchMainPanel;
		
	}
	
	/**
	 * Detaches the listener while refilling, so removeAllItems and addItem do not trigger
	 * onManuAction. Manufacturers follow the Hashtable's enumeration order and are not sorted like
	 * the trees.
	 */
	private void updateManufacturerCombo()
	{
		m_ManuCombo.removeActionListener(m_ManuActionListener);
		m_ManuCombo.removeAllItems();
		m_ManuCombo.addItem(ResImg.L_ANY);
		Enumeration en = m_ProdLnByManufacImp.keys();
		while (en.hasMoreElements())
		{
			String manu = (String)en.nextElement();
			m_ManuCombo.addItem(manu);
		}
		m_ManuCombo.addActionListener(m_ManuActionListener);
	}
	
	/**
	 * Setting all four sizes to the same value stops the box layouts from stretching or shrinking
	 * the component.
	 */
	private void sizer(JComponent comp, Dimension size) 
	{
	    comp.setSize(size);
	    comp.setMinimumSize(size);
	    comp.setPreferredSize(size);
	    comp.setMaximumSize(size);
	  }
	
	/**
	 * Returns the content pane. createAndShowGUI places it into a plain frame.
	 */
	public Container getSplitPane() 
	{
	    return getContentPane();
	}
	
	
	/**
	 * Fills m_LibraryButtonsImp in display order: New, Copy, Properties, Delete, a null gap, then
	 * Set default when defaults are enabled, then Add all in testing mode only. Each editor dialog
	 * is created here together with the button that opens it.
	 */
	private void createImplantLibraryButtons() 
	{
		Action actionNew = new AbstractAction() {
            
			public void actionPerformed(ActionEvent e) {
                ImplantLibraryDlg.this.onNewImplant();
              }
            };

	    actionNew.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_NEW_IMPLANT_TO_LIB);
	    m_ButtonNew = new JToggleButton(actionNew);
	    m_ButtonNew.setText(ResImg.L_NEW);
	    m_ImplantAddDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonNew, ImplantLibElementDlg.ADD);
	      
	    m_LibraryButtonsImp.add(m_ButtonNew);
	    
	    Action actionCopy = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
              ImplantLibraryDlg.this.onCopyImplant();
            }
          };

          actionCopy.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_COPY_OF_IMPLANT);
          m_ButtonCopyImp = new JToggleButton(actionCopy);
          m_ButtonCopyImp.setText(ResImg.L_COPY);
          m_ButtonCopyImp.setEnabled(false);
          // Copy starts disabled, and the tree listener enables it once any node is selected.
          m_ImplantCopyDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonCopyImp, ImplantLibElementDlg.COPY);
	      
	      m_LibraryButtonsImp.add(m_ButtonCopyImp);
	    
	    Action actionProperties = new AbstractAction()
	    {
		        public void actionPerformed(ActionEvent e) {
		          ImplantLibraryDlg.this.onImplantProperties();
		        }
		      };

	    actionProperties.putValue(Action.SHORT_DESCRIPTION, ResImg.L_IMPLANT_PROPERTIES);
	    m_ButtonPropertiesImp = new JToggleButton(actionProperties);
	    m_ButtonPropertiesImp.setText(ResImg.L_PROPERTIES);
	    m_ButtonPropertiesImp.setEnabled(false);
	    m_CylinderImplantPropDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonPropertiesImp, ImplantLibElementDlg.PROPERTIES_CYLINDER);
	    
	      
	    // Both property dialogs are bound to the same toggle button. onImplantProperties picks one
	    // by whether the entry is external.
	    m_RealisticImplantPropDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonPropertiesImp, ImplantLibElementDlg.PROPERTIES_REALISTIC);
	    
	      
	    m_LibraryButtonsImp.add(m_ButtonPropertiesImp);
	    
	    Action actionDelete = new AbstractAction() 
	    {
	            public void actionPerformed(ActionEvent e) {
	              ImplantLibraryDlg.this.onDelete();
	            }
	          };

	    actionDelete.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_DELETE_IMPLANT_FROM_LIB);
	    m_ButtonDeleteImp = new JButton(actionDelete);
	    m_ButtonDeleteImp.setText(ResImg.L_DELETE);
	    m_ButtonDeleteImp.setEnabled(false);
	      
	    m_LibraryButtonsImp.add(m_ButtonDeleteImp);
	    // A null entry makes the layout loop insert a gap before the default-related buttons.
	    m_LibraryButtonsImp.add(null);
	    
	    Action actionDefault = new AbstractAction() 
	    {
	            public void actionPerformed(ActionEvent e) {
	              ImplantLibraryDlg.this.onDefaultSet();
	            }
	          };
          
	    actionDefault.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
	    m_ButtonAsDefaultLImp = new JButton(actionDefault);
	    m_ButtonAsDefaultLImp.setText(ResImg.L_SET_DEFAULT);
	    m_ButtonAsDefaultLImp.setEnabled(false);
	    // The button is always created, because the table listener enables and disables it, but it
	    // is only laid out when defaults are enabled.
	    if (m_DefaultEnabled) {
	    	m_LibraryButtonsImp.add(m_ButtonAsDefaultLImp);
	    }
	    
	    Action actionAddAll = new AbstractAction() 
	    {
            public void actionPerformed(ActionEvent e) {
              ImplantLibraryDlg.this.onAddAllImplants();
            }
          };
          
          actionAddAll.putValue(Action.SHORT_DESCRIPTION, "Adds all of selected product group.");
          m_ButtonAddAllLImp = new JButton(actionAddAll);
          m_ButtonAddAllLImp.setText("Add all");
          m_ButtonAddAllLImp.setEnabled(false);
          
          if (m_ImplantTesting) {
        	  m_LibraryButtonsImp.add(m_ButtonAddAllLImp);
          }
          
	    
	}
	
	/**
	 * The abutment tab gets only a Properties button, which opens m_AbutmentPropDlg and is enabled
	 * by the abutment table listener.
	 */
	private void createAbutmentLibraryButtons() 
	{
	    Action actionProperties = new AbstractAction() 
	    {
	    	public void actionPerformed(ActionEvent e) 
	    	{
	    		ImplantLibraryDlg.this.onAbutmentProperties();
	        }
	      };

	    actionProperties.putValue(Action.SHORT_DESCRIPTION, ResImg.L_ABUTMENT_PROPERTIES);
	    m_ButtonPropertiesAbut = new JToggleButton(actionProperties);
	    m_ButtonPropertiesAbut.setText(ResImg.L_PROPERTIES);
	    m_ButtonPropertiesAbut.setEnabled(false);
	    
	    m_AbutmentPropDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonPropertiesAbut, ImplantLibElementDlg.PROPERTIES_ABUTMENT);
	    
	    m_LibraryButtonsAbut.add(m_ButtonPropertiesAbut);
	      
	}
	
	/**
	 * The search tab's own Set default button, shown only when defaults are enabled, and also
	 * handled by onDefaultSet.
	 */
	private void createLibSearchButtons() 
	{ 
	    Action actionDefault = new AbstractAction() 
	    {
	            public void actionPerformed(ActionEvent e) 
	            {
	              ImplantLibraryDlg.this.onDefaultSet();
	            }
	          };
	    
	    actionDefault.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
	    m_ButtonAsDefaultS = new JButton(actionDefault);
	    m_ButtonAsDefaultS.setText(ResImg.L_SET_DEFAULT);
	    m_ButtonAsDefaultS.setEnabled(false);
	    
	    if (m_DefaultEnabled) {
	    	m_SearchButtons.add(m_ButtonAsDefaultS);
	    }

	}
	
	/**
	 * A null crown shows an error and leaves the button state untouched. A real crown is stored
	 * for onAddImplant and onOK, and the buttons are recomputed.
	 */
	public void setSelectedCrown(CImplantLib implant) 
	{
		this.m_SelectedCrown = implant;
	    if (this.m_SelectedCrown == null) 
	    {
	    	JOptionPane.showMessageDialog(null, ResBase.L_CROWN_FILES_MISSING, ResBase.L_FAILURE, JOptionPane.ERROR_MESSAGE);
	    }
	    else
	    {
	    	adjustMainButtonState();
	    }  
	}
	
	/**
	 * Reselects the plan's implant: it switches to the implant tab, selects the
	 * manufacturer/product node, and selects the table row whose external id equals the implant's
	 * library id, updating the preview. Switching tabs fires the tab listener, which clears values
	 * and calls this method once more. That nested call finds the tab already selected and does
	 * not recurse again.
	 */
	private void openCurrentImplantLib()
	{
		if (m_CurrentImplant != null && m_DynamicTreeImp != null) 
		{
				Implant implant = m_CurrentImplant.getImplant();
				if (implant.getManufacturer() != null) 
				{
					String manu = implant.getManufacturer();
					openLibraryTab();
					String prodLn = implant.getProductLine();
					if (manu != null && prodLn != null) 
					{
						DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(manu, prodLn);
						m_DynamicTreeImp.setNodeSelected(node);
					}
					int libid = implant.getImplantLibID();
					
					// m_CurrentImplantTable is set by the tree selection listener. If it is still
					// null, no row is selected.
					if (m_CurrentImplantTable != null) {
					
					for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
					{
						if (m_CurrentImplantTable.get(i).getExternalId() == libid) {
							m_ImplantTable.getSelectionModel().setSelectionInterval(i, i);
							m_CurrentImplantLib = m_CurrentImplantTable.get(i);
							
							if (m_RenderingEnabled) {
								if (!m_Rendinitdone) {
					                 m_ImplantRenderer.init(m_Lib2D);
					                 m_Rendinitdone = true;
								}
								
								if (m_CurrentImplantLib != null) {
					                 m_ImplantRenderer.updateImplant(m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), m_CurrentImplantLib.getLength());
								}
					         }
							
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Abutment counterpart of openCurrentImplantLib. It matches the row whose external id equals
	 * the plan abutment's library id and previews it by abutment length.
	 */
	private void openCurrentAbutmentLib()
	{
		if (m_CurrentAbutment != null && m_CurrentAbutment.getManufacturer() != null) 
		{
			String manu = m_CurrentAbutment.getManufacturer();
			openAbutmentTab();
			String prodLn = m_CurrentAbutment.getProductLine();
			if (manu != null && prodLn != null) 
			{
				DefaultMutableTreeNode node = m_DynamicTreeAbut.locateNode(manu, prodLn);
				m_DynamicTreeAbut.setNodeSelected(node);
			}
			int libid = m_CurrentAbutment.getAbutmentLibID();
			
			if (m_CurrentAbutmentTable != null)
			{
			for (int i = 0; i < m_CurrentAbutmentTable.size(); i++) 
			{
				if (m_CurrentAbutmentTable.get(i).getExternalId() == libid) {
					m_AbutmentTable.getSelectionModel().setSelectionInterval(i, i);
					m_CurrentAbutmentLib = m_CurrentAbutmentTable.get(i);
					
					if (m_RenderingEnabled) {
						if (!m_Rendinitdone) {
			                 m_ImplantRenderer.init(m_Lib2D);
			                 m_Rendinitdone = true;
						}
						
						if (m_CurrentAbutmentLib != null) {
			                 m_ImplantRenderer.updateImplant(m_CurrentAbutmentLib.getSourceFile(), m_CurrentAbutmentLib.getColor(), m_CurrentAbutmentLib.getAbutmentLength());
						}
			         }
					
					break;
				}
			}
			}
		}
	}
	
	/**
	 * Reached from the Properties button, which the table listener enables only while rows are
	 * selected. External entries open the realistic dialog, and all others open the cylinder
	 * dialog.
	 */
	private void onImplantProperties() 
	{
		
		if (m_CurrentImplantLib.external()) {
			m_RealisticImplantPropDlg.setRealisticValues(m_CurrentImplantLib);
			m_RealisticImplantPropDlg.setVisible(true);
		} else {
			m_CylinderImplantPropDlg.setCylinderValues(null, m_CurrentImplantLib);
			m_CylinderImplantPropDlg.setVisible(true);
		}	
	}
	
	private void onAbutmentProperties() 
	{	
		
		m_AbutmentPropDlg.setAbutmentValues(m_CurrentAbutmentLib);
		m_AbutmentPropDlg.setVisible(true);
	}
	
	/**
	 * Opens the add dialog with the manufacturer/product-line map and no template entry.
	 */
	private void onNewImplant() 
	{	
	      m_ImplantAddDlg.setCylinderValues(m_ProdLnByManufacImp, null);
	      
		m_ImplantAddDlg.setVisible(true);
		
	}
	
	/**
	 * With no table selection, a zero-sized blue template is built from the selected tree node: a
	 * leaf supplies both manufacturer and product line, a manufacturer node only the manufacturer.
	 * If no node is selected, nothing opens. An external entry is copied directly with library id
	 * 0 and saved at once, so its toggle button is released here. Any other entry opens the copy
	 * dialog with that entry as template.
	 */
	private void onCopyImplant() 
	{	
		if (m_CurrentImplantLib == null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)
	                m_DynamicTreeImp.tree.getLastSelectedPathComponent();
	       
	       if (node != null) {
	    	   CImplantLib implant = new CImplantLib(0.0, 0.0, 0.0, 0.0, Color.BLUE);
	   		
	    	   if (node.isLeaf()) {
	    		   implant.setManufacturer(node.getParent().toString());
	    		   implant.setProductLine(node.toString());
	    	   }
	    	   
	    	   else {
	    		   implant.setManufacturer(node.toString());
	    	   }
	    	m_ImplantCopyDlg.setCylinderValues(m_ProdLnByManufacImp, implant);
			m_ImplantCopyDlg.setVisible(true);
	        }
		}
		else if (m_CurrentImplantLib.external()) {
			CImplantLib implCopy = new CImplantLib(m_CurrentImplantLib.getImplantLib());
			implCopy.getImplantLib().setImplantLibID(0);
			
			createNewImplant(implCopy);
			m_ButtonCopyImp.setSelected(false);
		}
		else {
			m_ImplantCopyDlg.setCylinderValues(m_ProdLnByManufacImp, m_CurrentImplantLib);
			m_ImplantCopyDlg.setVisible(true);
		}
	}
	
	/**
	 * Both Set default buttons end here. They act on m_CurrentImplantLib, which either the implant
	 * table or the search table set last.
	 */
	private void onDefaultSet() 
	{	
		
		m_Controller.setDefaultImplant(m_CurrentImplantLib);
	}
	
	/**
	 * On the crown tab the selected crown is added, if there is one. On the abutment tab the entry
	 * is attached as a new abutment when the plan implant has none, and otherwise matched to the
	 * existing abutment. Any other tab adds m_CurrentImplantLib. The dialog closes in every case.
	 */
	private void onAddImplant() 
	{
		int index = m_TabbedPanel.getSelectedIndex();
		
		if (index == m_CrownTabIndex) 
		{
			if (m_SelectedCrown != null) {
				m_Controller.setImplantAdding(m_SelectedCrown);

			}

		}
		else if (index == m_AbutmentTabIndex) 
		{
			if (m_CurrentAbutment == null) 
			{
				m_Controller.addAbutment(m_CurrentAbutmentLib);
			}
			else if (m_CurrentAbutmentLib != null) 
			{
				m_Controller.matchCurrentAbutment(m_CurrentAbutmentLib);

			}
		}
		else {
			m_Controller.setImplantAdding(m_CurrentImplantLib);
		}
		close();
	}
	
	/**
	 * With a product line selected, its whole table is sent. With only a manufacturer selected,
	 * every vector whose key starts with that name is merged, so manufacturer "X" collects "X|Y"
	 * and "X|Z". With neither, nothing is sent, and the dialog still closes.
	 */
	private void onAddAllImplants()
	{
		if (m_CurrentImplantTable == null) {
			if (m_CurrentManufacturerImp != null) {
				Vector<CImplantLib> implantTable = new Vector<CImplantLib>();
				Iterator<String> it = m_TableValuesImp.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					if (key.startsWith(m_CurrentManufacturerImp)) {
						implantTable.addAll(m_TableValuesImp.get(key));
					}
				}
				m_Controller.addAllImplants(implantTable);
			}
		}
		else {
			m_Controller.addAllImplants(m_CurrentImplantTable);
		}
		close();
	}
	
	/**
	 * With no table rows selected, the selected tree node is deleted with all its contents after
	 * confirmation. A child of the root is a manufacturer, so no product line is passed; otherwise
	 * both parent and node names are passed. With rows selected, each chosen entry is deleted
	 * separately. Failures are printed and do not stop the remaining deletions.
	 */
	private void onDelete() 
	{
		int selectedRows[] = m_ImplantTable.getSelectedRows();
		
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                                m_DynamicTreeImp.tree.getLastSelectedPathComponent();
		
		if (selectedRows.length == 0) 
		{
			
			if (node != null) 
			{
				if (JOptionPane.showConfirmDialog(null, ResImg.MSG_DELETE_FOLDER+" "+
					node.toString()+" "+ResImg.MSG_AND_ALL_ITS_CONTENTS, ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					MutableTreeNode aNode = (MutableTreeNode) node.getParent();
					if (aNode != null) 
					{	
						try 
						{
							if (aNode.equals(m_DynamicTreeImp.rootNode)) 
							{
								m_Controller.deleteLibraryImplants(node.toString(), null);
							}
							else 
							{
								m_Controller.deleteLibraryImplants(aNode.toString(), node.toString());
							}
						}
						catch (Exception e)
						{
							e.printStackTrace(System.out);
						}
						setImplantTableValues(null);
					}
				}
				
			}
		}
		else 
		{
			if (JOptionPane.showConfirmDialog(null, ResImg.MSG_DELETE_IMPLANT_FROM_LIB, ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				String keyString = node.getParent().toString() + "|" + node.toString();
				Vector<CImplantLib> implVect = m_TableValuesImp.get(keyString);
				for (int i = 0; i < selectedRows.length; i++) 
				{ 
					// selected rows are view indices; the vector is in model order
					CImplantLib implant = implVect.get(m_ImplantTable.convertRowIndexToModel(selectedRows[i]));
					
					try {
						m_Controller.deleteLibraryImplant(implant);
					}
					catch (Exception e) {
						e.printStackTrace(System.out);
					}
				}
				
				System.out.println("node "+node.getParent());
				// The node is located again by name and reselected, and the table is rebuilt from
				// its key so that deleted rows disappear.
				DefaultMutableTreeNode node1 = m_DynamicTreeImp.locateNode(node.getParent().toString(), node.toString());
				m_DynamicTreeImp.setNodeSelected(node1);
				keyString = node1.getParent().toString() + "|" + node1.toString();
				setImplantTableValues(keyString);
				
			}
		}
	}
	
	/**
	 * Index 0 is Any, which leaves only Any in the product combo. Any other manufacturer refills
	 * the product combo with Any followed by that manufacturer's product lines in stored order.
	 */
	private void onManuAction()
	{
		if (m_ManuCombo.getSelectedIndex() != 0) 
		{
			String manu = (String)m_ManuCombo.getSelectedItem();
			Vector<String> prodLines = m_ProdLnByManufacImp.get(manu);
			m_ProdLnCombo.removeAllItems();
			m_ProdLnCombo.addItem(ResImg.L_ANY);
			for (int i = 0; i < prodLines.size(); i++)
			{
				String prodLine = prodLines.get(i); 
				m_ProdLnCombo.addItem(prodLine);
			}
		}
		else
		{
			m_ProdLnCombo.removeAllItems();
			m_ProdLnCombo.addItem(ResImg.L_ANY);
		}
	}
	
	/**
	 * Resets the search inputs and results, collapses and empties both library views, drops the
	 * crown selection and disables Add and Replace. m_CurrentImplantLib and m_CurrentAbutmentLib
	 * are not touched here. The renderer is cleared only after it has been initialised.
	 */
	private void clearValues()
	{
		m_ManuCombo.setSelectedIndex(0);
		m_ProdLnCombo.setSelectedIndex(0);
		m_MinLengthField.setText("");
		m_MaxLengthField.setText("");
		m_MinDiameterField.setText("");
		m_MaxDiameterField.setText("");
		
		m_SearchTableModel.setData((Object[][])null);
		
		m_DynamicTreeImp.collapseAll();
		setImplantTableValues(null);
	    // Crown and abutment views exist only outside viewer mode, and the abutment view only when
	    // abutments are enabled, so those calls are guarded the same way.
	    if (!m_IsViewer) 
	    {
	    	if (m_AbutmentsEnabled) {
	    		m_DynamicTreeAbut.collapseAll();
	    		setAbutmentTableValues(null);
	    	} 
	    	m_ImplantCrownPanel.clearSelection();
	    	m_SelectedCrown = null;
	    }
		
		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
		if (m_RenderingEnabled && m_Rendinitdone) {
			m_ImplantRenderer.clear();
		}
	}
	
	/**
	 * Each empty bound stays at -1, which search() reads as no limit. Commas become dots, so "4,5"
	 * parses as 4.5. tempString keeps the last field being parsed, so the error message shows the
	 * text that failed.
	 */
	private void onSearch()
	{
		double minLength = -1d;
		double maxLength = -1d;
		double minDiam = -1d;
		double maxDiam = -1d;
		String tempString = null;
		
		try
		{
			String minLengthString = m_MinLengthField.getText();
			String maxLengthString = m_MaxLengthField.getText();
			String minDiamString = m_MinDiameterField.getText();
			String maxDiamString = m_MaxDiameterField.getText();
			
			if (!minLengthString.trim().equals("")) 
			{
				tempString = minLengthString;
				minLength = Double.valueOf(minLengthString.replaceAll(",", "."));
			}
			
			if (!maxLengthString.trim().equals("")) 
			{
				tempString = maxLengthString;
				maxLength = Double.valueOf(maxLengthString.replaceAll(",", "."));
			}
			
			if (!minDiamString.trim().equals("")) 
			{
				tempString = minDiamString;
				minDiam = Double.valueOf(minDiamString.replaceAll(",", "."));
			}
			
			if (!maxDiamString.trim().equals("")) 
			{
				tempString = maxDiamString;
				maxDiam = Double.valueOf(maxDiamString.replaceAll(",", "."));
			}
			
		}
		catch (NumberFormatException exc)
		{
			JOptionPane.showMessageDialog(null, ResImg.MSG_INVALID_INPUT+": "+tempString+"!", ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
		}
		
		// Index 0 of either combo is Any and becomes null, which means the filter is not applied.
		String manu = null;
		String prodLn = null;
		if (m_ManuCombo.getSelectedIndex() != 0) 
		{
			manu = (String)m_ManuCombo.getSelectedItem();
		}
		if (m_ProdLnCombo.getSelectedIndex() != 0)
		{
			prodLn = (String)m_ProdLnCombo.getSelectedItem();
		}
		// m_CurrentSearchTable is rebuilt through search() in step with vect, so that row i of the
		// results is entry i.
		Vector<Object[]> vect = new Vector<Object[]>();
		m_CurrentSearchTable = new Vector<CImplantLib>();
		// A manufacturer and product line search one key. A manufacturer alone searches each of
		// its product lines. With no manufacturer, every manufacturer and product-line pair is
		// searched, and the product combo is ignored.
		if (manu != null) 
		{
			if (prodLn != null) 
			{
				vect.addAll(search(manu, prodLn, minLength, maxLength, minDiam, maxDiam));
			}
			else 
			{
				Vector<String> prodVect = m_ProdLnByManufacImp.get(manu);
				for (int i = 0; i < prodVect.size(); i++) 
				{
					String product = prodVect.get(i);
					vect.addAll(search(manu, product, minLength, maxLength, minDiam, maxDiam));
				}
			}
			
		}
		else 
		{	
			Enumeration en = m_ProdLnByManufacImp.keys();
			while (en.hasMoreElements())
			{
				String aManu = (String)en.nextElement();
				Vector<String> prodVect = m_ProdLnByManufacImp.get(aManu);
				for (int i = 0; i < prodVect.size(); i++) 
				{
					String product = prodVect.get(i);
					vect.addAll(search(aManu, product, minLength, maxLength, minDiam, maxDiam));
				}
			}
		}
		
		if (vect.size() == 0 )
		{
			m_SearchTableModel.setData((Object[][])null);
			JOptionPane.showMessageDialog(null, "", ResImg.MSG_EMPTY_SEARCH_RESULT
   				, JOptionPane.INFORMATION_MESSAGE);
		}
		else
		{
			// Copies the six-column rows built by search() into the array form the table model
			// takes.
			Object returnedData[][] = new Object[vect.size()][6];
			for (int i = 0; i < vect.size(); i++) 
			{
				Object[] temp = vect.get(i);
				returnedData[i] = temp;
			}
			m_SearchTableModel.setData(returnedData);
		}
		
	}
	
	/**
	 * Keeps the entries under "manu|prodLn" whose length and display diameter lie inside every
	 * bound that is not -1. Example: min length 10 and max diameter 4.5 keep an entry of length
	 * 11.5 and diameter 4.0 but drop one of length 8. Rows show catalog values, with "N/A" for
	 * negatives. Each kept entry is also appended to m_CurrentSearchTable.
	 */
	private Vector<Object[]> search(String manu, String prodLn, 
			double minLength, double maxLength, double minDiam, double maxDiam) 
	{
		Vector<Object[]> returnValue = new Vector<Object[]>();
		
		String key = manu+"|"+prodLn;
		Vector<CImplantLib> vect = m_TableValuesImp.get(key);
		
		boolean lengthOK = true;
		
		for (int i = 0; i < vect.size(); i++) 
		{
			CImplantLib implant = vect.get(i);
			
			double length = implant.getLength();
			double diameter = implant.getDisplayDiameter();
			
			if (minLength != -1d && length < minLength) 
			{
				lengthOK = false;
			} 
			
			if (maxLength != -1d && length > maxLength) 
			{
				lengthOK = false;
			} 
			
			if (minDiam != -1d && diameter < minDiam) 
			{
				lengthOK = false;
			} 
			
			if (maxDiam != -1d && diameter > maxDiam) 
			{
				lengthOK = false;
			} 
			
			if (lengthOK) 
			{
				Object[] tempValues = new Object[6];
				tempValues[0] = implant.getModel();
				tempValues[1] = implant.getCatalogDiameter() < 0 ? "N/A" : String.valueOf(implant.getCatalogDiameter());
				tempValues[2] = implant.getCatalogLength() < 0 ? "N/A" : String.valueOf(implant.getCatalogLength());
				tempValues[3] = implant.getColor();
				tempValues[4] = implant.getProductLine();
				tempValues[5] = implant.getManufacturer();
				returnValue.add(tempValues);
				m_CurrentSearchTable.add(implant);
			}
			// Reset for each entry so that one rejected entry does not reject the next.
			lengthOK = true;
		}
		
		return returnValue;
	}
	
	/**
	 * Saves the entry through the controller, printing any failure, and makes it current. It then
	 * selects its tree node when one exists and rebuilds the table from its
	 * "manufacturer|productLine" key.
	 */
	public void createNewImplant(CImplantLib implantLib) 
	{
		try {
			m_Controller.addLibraryImplant(implantLib);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		m_CurrentImplantLib = implantLib;
		
		String manu =implantLib.getManufacturer();
		String prodLn = implantLib.getProductLine();
		String keyString = manu+"|"+prodLn;
		
		
		DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(manu, prodLn);
		if (node != null)
			m_DynamicTreeImp.setNodeSelected(node);
		
		System.out.println("set table values "+keyString);
		setImplantTableValues(keyString);
	}
	
	/**
	 * Saves changes through the controller, then reselects the entry's product line and rebuilds
	 * the implant table from that key.
	 */
	public void updateImplant(CImplantLib implantLib) 
	{
		try {
			m_Controller.updateLibraryImplant(implantLib);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		m_CurrentImplantLib = implantLib;
		String manu = m_CurrentImplantLib.getManufacturer();
		String prodLn = m_CurrentImplantLib.getProductLine();
		
		
		
		DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(manu, prodLn);
		m_DynamicTreeImp.setNodeSelected(node);
		
		setImplantTableValues(manu+"|"+prodLn);
		
	}
	
	/**
	 * Abutment counterpart of updateImplant, working on the abutment tree and table.
	 */
	public void updateAbutment(CAbutmentLib abutmentLib) 
	{
		try {
			m_Controller.updateLibraryAbutment(abutmentLib);
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
		m_CurrentAbutmentLib = abutmentLib;
		String manu = m_CurrentAbutmentLib.getManufacturer();
		String prodLn = m_CurrentAbutmentLib.getProductLine();
		
		
		
		DefaultMutableTreeNode node = m_DynamicTreeAbut.locateNode(manu, prodLn);
		m_DynamicTreeAbut.setNodeSelected(node);
		
		setAbutmentTableValues(manu+"|"+prodLn);
		
	}
	/**
	 * Selecting a tab fires the tab listener, so these calls also clear values and reposition the
	 * renderer.
	 */
	public void openCrownTab() 
	{
		m_TabbedPanel.setSelectedIndex(m_CrownTabIndex);
	}
	
	public void openLibraryTab() 
	{
		m_TabbedPanel.setSelectedIndex(m_ImplantTabIndex);
	}
	
	public void openAbutmentTab() 
	{
		m_TabbedPanel.setSelectedIndex(m_AbutmentTabIndex);
	}
	
	/**
	 * ID 3 reloads the implant library and ID 5 the abutment library, both from an ImplantLibrary
	 * source. IDs 1, 2 and 4 read the current implant from an IImplantStateNotifier source. Other
	 * IDs are ignored. A source of another type fails at the cast.
	 */
	public void modelChangePerformed(ModelChangeEvent mce) 
	{
	    int eventId = mce.getID();
	    if (eventId == 3) {
	    	populateImplantLibrary((ImplantLibrary)mce.getSource());
	    } else if (eventId == 5) {
	        populateAbutmentLibrary((ImplantLibrary)mce.getSource());
	    } else if ((eventId == 2) || (eventId == 4) || (eventId == 1)) {
	    	setCurrentImplant(((IImplantStateNotifier)mce.getSource()).getCurrentImplant());
	    }
	}
	
	/**
	 * Loads both libraries from one source. The abutment half does nothing unless abutments are
	 * enabled.
	 */
	public void populateLibraries(ImplantLibrary impActionController)
	{
		populateImplantLibrary(impActionController);
		populateAbutmentLibrary(impActionController);
	}
	
	/**
	 * A null source is ignored. Otherwise both implant maps are replaced, crowns are passed on
	 * outside viewer mode where the crown panel exists, and the manufacturer combo and implant
	 * tree are rebuilt from the new maps.
	 */
	private void populateImplantLibrary(ImplantLibrary impActionController) {
		
		if (impActionController == null) {
			return;
		}
		
		m_ProdLnByManufacImp = impActionController.getImplantProdLinesByManufacturer();
		m_TableValuesImp = impActionController.getImplants();
	    if (!m_IsViewer) {
	    	m_ImplantCrownPanel.setCrowns(impActionController.getCrowns());
	    }
	    updateManufacturerCombo();
	    
		populateImplantTree();
	}
	
	
	/**
	 * Abutment data is only taken when abutments are enabled, because the abutment tree exists
	 * only then.
	 */
	private void populateAbutmentLibrary(ImplantLibrary impActionController) {
		
		if (impActionController == null) {
			return;
		}
		
		if (m_AbutmentsEnabled) {
		
		m_ProdLnByManufacAbut = impActionController.getAbutmentProdLinesByManufacturer();
		m_TableValuesAbut = impActionController.getAbutments();
	    
	    populateAbutmentTree();
		}
	}
	
	/**
	 * Every call resets the plan abutment, then takes it from the implant when one is present and
	 * abutments are enabled.
	 */
	public void setCurrentImplant(CImplant implant)
	{
		m_CurrentImplant = implant;
		m_CurrentAbutment = null;
		if (m_CurrentImplant != null && m_AbutmentsEnabled && m_CurrentImplant.hasAbutment()) {
			m_CurrentAbutment = m_CurrentImplant.getAbutment();
		}
		
	    adjustMainButtonState();
	}
	
	/**
	 * Rebuilds the implant tree with manufacturers sorted and product lines in stored order. The
	 * listener is detached first so that clearing and adding nodes does not refill the table, and
	 * it is reattached at the end.
	 */
	public void populateImplantTree() 
	{
	    m_DynamicTreeImp.tree.removeTreeSelectionListener(m_TreeListenerImp);
	    m_DynamicTreeImp.clear();
	    m_DynamicTreeImp.tree.expandRow(0);
	    m_DynamicTreeImp.tree.setRootVisible(false);
	    Vector<String> sortedVector = new Vector<String>();
	        
	    Enumeration en = m_ProdLnByManufacImp.keys();
	    int i;
	    Iterator<String> it;
	    while (en.hasMoreElements())
	    {
	    	String manu = (String)en.nextElement();

	        if (sortedVector.isEmpty())
	        	sortedVector.add(manu);
	        else
	        {
	        	// Insertion sort: i counts the leading entries that compare less than or equal to
	        	// manu, and manu is inserted there. With [B, D] and C, B counts and D stops the
	        	// scan, giving [B, C, D]. compareTo is case-sensitive, so uppercase names sort
	        	// before lowercase ones.
	        	i = 0;
	        	it = sortedVector.iterator();
	        	while (it.hasNext() && it.next().compareTo(manu) <= 0)
	        		i++;

	            sortedVector.add(i, manu);
	        }
	    }
	        
	        //add manufacturers to tree
	    Iterator<String> sortedIt = sortedVector.iterator();
	    
	    while (sortedIt.hasNext())
	    {
	    	String manu = sortedIt.next();
	        
	        DefaultMutableTreeNode mainMenu = m_DynamicTreeImp.addObject(manu);
	            
	        Vector<String> prodVect = m_ProdLnByManufacImp.get(manu);
	        for (i = 0; i < prodVect.size(); i++)
	        {
	        	String prod = prodVect.get(i);
	            m_DynamicTreeImp.addObject(mainMenu, prod);
	        }
	    }
	    
	    m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
	}
	
	/**
	 * Same rebuild as populateImplantTree, applied to the abutment tree and abutment maps.
	 */
	public void populateAbutmentTree() 
	{
		m_DynamicTreeAbut.tree.removeTreeSelectionListener(m_TreeListenerAbut);
		m_DynamicTreeAbut.clear();
		m_DynamicTreeAbut.tree.expandRow(0);
	    m_DynamicTreeAbut.tree.setRootVisible(false);
	    Vector<String> sortedVector = new Vector<String>();
	        
	    Enumeration en = m_ProdLnByManufacAbut.keys();
	    int i;
	    Iterator<String> it;
	    while (en.hasMoreElements())
	    {
	    	String manu = (String)en.nextElement();

	        if (sortedVector.isEmpty())
	        	sortedVector.add(manu);
	        else
	        {
	        	i = 0;
	        	it = sortedVector.iterator();
	        	while (it.hasNext() && it.next().compareTo(manu) <= 0)
	        		i++;

	            sortedVector.add(i, manu);
	        }
	    }
	        
	        //add manufacturers to tree
	    Iterator<String> sortedIt = sortedVector.iterator();
	    
	    while (sortedIt.hasNext())
	    {
	    	String manu = sortedIt.next();
	        
	        DefaultMutableTreeNode mainMenu = m_DynamicTreeAbut.addObject(manu);
	            
	        Vector<String> prodVect = m_ProdLnByManufacAbut.get(manu);
	        for (i = 0; i < prodVect.size(); i++)
	        {
	        	String prod = prodVect.get(i);
	            m_DynamicTreeAbut.addObject(mainMenu, prod);
	        }
	    }
	    
	    m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
	}
	
	
	
	/**
	 * A null key empties the table and forgets the current list. Otherwise the list for the key is
	 * sorted and written into the table with 16, 12 or 4 columns, depending on testing mode and
	 * Show all values.
	 */
	public void setImplantTableValues(String keyString) 
	{
		if (keyString == null)
		{
			m_ImplantTableModel.setData((Object[][])null);
			m_CurrentImplantTable = null;
		}
		else 
		{
		
			try
			{
				// An unknown key gives null here. Sorting is then skipped and the table is
				// cleared below.
				m_CurrentImplantTable = m_TableValuesImp.get(keyString);
				
				// order by occlusal diameter, then by length
				if (m_CurrentImplantTable != null)
				{
					// Sorts by occlusal diameter, then by length. (4.0, 10), (3.5, 13) and (4.0,
					// 8) become (3.5, 13), (4.0, 8), (4.0, 10). The sort works in place, so the
					// vector stored in m_TableValuesImp is reordered too.
					Collections.sort(m_CurrentImplantTable, new Comparator<CImplantLib>() {
					
						public int compare(CImplantLib lib1, CImplantLib lib2) {
							double occDiam1 = lib1.getOcclusalDiameter();
							double occDiam2 = lib2.getOcclusalDiameter();
						
							if (occDiam1 == occDiam2) {
								double length1 = lib1.getLength();
								double length2 = lib2.getLength();
								if (length1 < length2) {
									return -1;
								}
								else if (length1 > length2) {
									return 1;
								}
								else {
									return 0;
								}
							} 
							else if (occDiam1 < occDiam2) {
								return -1;
							}
							return 1;
						}
					
					});
				}
				
				if (m_CurrentImplantTable != null) 
				{
					// Testing mode appends pivot height, length, display diameter and implant type
					// to the twelve production columns.
					if (m_ImplantTesting) {
						Object[][] entries = new Object[m_CurrentImplantTable.size()][16];
					for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
					{
						CImplantLib imp = m_CurrentImplantTable.get(i);
						
						entries[i][0] = imp.getModel();
						
						entries[i][1] = new Double(imp.getCatalogDiameter());
						entries[i][2] = new Double(imp.getCatalogLength());
						entries[i][3] = imp.getColor();
						entries[i][4] = imp.getPlatformDiameter();
						entries[i][5] = new Double(imp.getApicalDiameter());
						entries[i][6] = new Double(imp.getOcclusalDiameter());
						entries[i][7] = new Double(imp.getTotalLength());
						entries[i][8] = new Double(imp.getCollarLength());
						entries[i][9] = new Double(imp.getIntraOsseousDiameter());
						entries[i][10] = new Double(imp.getIntraOsseousLength());
						
						entries[i][11] = new Double(imp.getExtensionAngle());
						entries[i][12] = new Double(imp.getPivotHeight());
						entries[i][13] = new Double(imp.getLength());
						entries[i][14] = new Double(imp.getDisplayDiameter());
						entries[i][15] = new Integer(imp.getImplantType());
						
					}
					
					m_ImplantTableModel.setData(entries);
					}
					else { //production mode
						if (m_ShowAllImplantTableValues) {
							Object[][] entries = new Object[m_CurrentImplantTable.size()][12];
							for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
							{
								CImplantLib imp = m_CurrentImplantTable.get(i);
								
								entries[i][0] = imp.getModel();
								
								entries[i][1] = new Double(imp.getCatalogDiameter());
								entries[i][2] = new Double(imp.getCatalogLength());
								entries[i][3] = imp.getColor();
								entries[i][4] = imp.getPlatformDiameter();
								entries[i][5] = new Double(imp.getApicalDiameter());
								entries[i][6] = new Double(imp.getOcclusalDiameter());
								entries[i][7] = new Double(imp.getTotalLength());
								entries[i][8] = new Double(imp.getCollarLength());
								entries[i][9] = new Double(imp.getIntraOsseousDiameter());
								entries[i][10] = new Double(imp.getIntraOsseousLength());
								entries[i][11] = new Double(imp.getExtensionAngle());
								
							}
							
							m_ImplantTableModel.setData(entries);
	
						}
						else {
							// The minimal layout shows model, catalog diameter, catalog length and
							// colour.
							Object[][] entries = new Object[m_CurrentImplantTable.size()][4];
						
							for (int i = 0; i < m_CurrentImplantTable.size(); i++) 
							{
								CImplantLib imp = m_CurrentImplantTable.get(i);
								entries[i][0] = imp.getModel();
								entries[i][1] = new Double(imp.getCatalogDiameter());
								entries[i][2] = new Double(imp.getCatalogLength());
								entries[i][3] = imp.getColor();
							}
							
							m_ImplantTableModel.setData(entries);
						}
					}
				}
				else
				{
					m_ImplantTableModel.setData((Object[][])null);
				}
			}
			catch (Exception e)
			{
				// A failure here is only printed, so the table keeps whatever data it had before.
				e.printStackTrace(System.out);
			}
		}
	}
	
	
	
	/**
	 * Fills the abutment table with seven columns in stored order, with no sorting. A null key or
	 * an unknown key empties it.
	 */
	public void setAbutmentTableValues(String keyString) 
	{
		if (keyString == null)
		{
			m_AbutmentTableModel.setData((Object[][])null);
			m_CurrentAbutmentTable = null;
		}
		else 
		{
		
			try
			{
				m_CurrentAbutmentTable = m_TableValuesAbut.get(keyString);
				if (m_CurrentAbutmentTable != null) 
				{
				Object[][] abutmentEntries1 = new Object[m_CurrentAbutmentTable.size()][7];
				for (int i = 0; i < m_CurrentAbutmentTable.size(); i++) 
				{
					CAbutmentLib abutLib = m_CurrentAbutmentTable.get(i); 
					abutmentEntries1[i][0] = abutLib.getModel();
					abutmentEntries1[i][1] = abutLib.getColor();
					abutmentEntries1[i][2] = new Double(abutLib.getPlatformDiameter());
					abutmentEntries1[i][3] = new Double(abutLib.getCollarLength());
					abutmentEntries1[i][4] = new Double(abutLib.getExtensionHeight());
					abutmentEntries1[i][5] = new Double(abutLib.getExtensionAngle());
					abutmentEntries1[i][6] = abutLib.getConnection();
				}
				m_AbutmentTableModel.setData(abutmentEntries1);
				}
				else
				{
					m_AbutmentTableModel.setData((Object[][])null);
				}
			}
			catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}
	
	
	
	/**
	 * Replace only acts when the plan has a current implant, and it matches it to the selected
	 * library entry and/or the selected crown. Tab switches clear both selections, so normally
	 * only the one chosen on the current tab is set. The dialog then closes.
	 */
	protected void onOK() 
	{
		if (m_CurrentImplant != null) {
			if (m_CurrentImplantLib != null) 
			{
				m_Controller.matchCurrentImplant(m_CurrentImplantLib);
			}
			if (m_SelectedCrown != null) {
				m_Controller.matchCurrentImplant(m_SelectedCrown);
			}
			
		}
		
		close();
	}
	
	protected int getHelpCode() {
		return 571; 
	}
	
	protected void onCancel() 
	{
		close();
	}
	
	/**
	 * Releases the opener's toggle button and destroys the renderer. Because m_Rendinitdone is
	 * cleared before clearValues runs, clearValues skips its renderer call. The dialog is disposed
	 * last.
	 */
	private void close() {
		
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		
		
		
		if (m_ImplantRenderer != null) {
			m_ImplantRenderer.destroy();
			m_Rendinitdone = false;
		}
		clearValues();
		
		dispose();
		
	}
	
	public void setSource(JToggleButton source) 
	{
		m_Source = source;
	}
	
	/**
	 * Before showing, moves to the tab matching the plan implant: the crown tab for a crown,
	 * otherwise the implant tab with its library entry selected. It initialises the renderer on
	 * first use and puts it into the implant panel unless the tab listener has already placed it.
	 * The buttons are refreshed and the base class shows or hides the window.
	 */
	public void setVisible(boolean visible) {
		

		if (m_CurrentImplant != null) {
			if (m_CurrentImplant.isCrown()) {
				openCrownTab();
			} else {
				openCurrentImplantLib();
				openLibraryTab();
			}
		}

		if (m_RenderingEnabled) {
			if (!m_Rendinitdone) {
				m_ImplantRenderer.init(m_Lib2D);
				m_Rendinitdone = true;
			}
			
			if (m_TabbedPanel.getSelectedIndex() == m_ImplantTabIndex) {
				if (!m_RendererSet) {
					try {
						
						m_RendBaseImp.add(m_ImplantRenderer);
					} catch (Throwable e) {
						e.printStackTrace(System.out);
					}	
				}
			} 
		}
		adjustMainButtonState();
		
		
		super.setVisible(visible);
	}
	
	/**
	 * Disables Add and Replace, then enables them per tab. Implant or search tab: Add needs a
	 * selected entry, and Replace also needs a plan implant that is neither a surface scan nor a
	 * crown. Abutment tab: Replace is hidden, Add reads Attach and needs an abutment entry plus
	 * such a plan implant. Crown tab: Add needs a selected crown, and Replace also needs the plan
	 * implant to be a crown.
	 */
	private void adjustMainButtonState() {
		
		int tabIndex = m_TabbedPanel.getSelectedIndex();
		
		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
		
		// Example: on the implant tab with an entry selected while the plan implant is a crown,
		// Add is enabled but Replace stays disabled.
		if (tabIndex == m_ImplantTabIndex || tabIndex == m_SearchTabIndex) {
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_CurrentImplantLib != null) {
				m_ButtonAdd.setEnabled(true);
			    if (m_CurrentImplant != null && (!m_CurrentImplant.isSurfaceScan() && !m_CurrentImplant.isCrown())) {
			    	m_ButtonOK.setEnabled(true);
			    }
			}
		} else if (tabIndex == m_AbutmentTabIndex) {
			m_ButtonOK.setVisible(false);
			m_ButtonAdd.setText(ResImg.L_ATTACH);
			if (m_CurrentAbutmentLib != null) {
			    if (m_CurrentImplant != null && !m_CurrentImplant.isSurfaceScan() && !m_CurrentImplant.isCrown()) {
			    	m_ButtonAdd.setEnabled(true);
			    }
			}
		} else if (tabIndex == m_CrownTabIndex) {
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if (m_SelectedCrown != null) {
			    m_ButtonAdd.setEnabled(true);
			    if (m_CurrentImplant != null && m_CurrentImplant.isCrown()) {
				    m_ButtonOK.setEnabled(true);
			    }
			}
		}
		
	}
	
	/**
     * Create the GUI and show it. Invoked on the
     * event-dispatching thread.
     */
    private static void createAndShowGUI() 
    {
        //Create and set up the window.
        JFrame frame = new JFrame();
        // Closing this test frame ends the whole application.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Create and set up the content pane.
        ImplantLibraryDlg newContentPane = new ImplantLibraryDlg(frame, null, true, true, true, false);
        // The dialog is not shown itself. Its content pane is placed into the frame instead.
        frame.getContentPane().add(newContentPane.getSplitPane());
        
        //Display the window.
        frame.pack();
        frame.setVisible(true);
    }
	
	/**
	 * Builds the test window on the event-dispatch thread, as Swing requires.
	 */
	public static void main(String[] args) 
	{
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() {
                createAndShowGUI();
            }
        });
    }
	

}
