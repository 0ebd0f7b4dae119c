/*
 * Builds and drives the dental chart screen for one patient. The screen has a tooth, mucosal and
 * occlusal chart area with selection controls, a clinical content menu, a medical history tab, and
 * a lower area of history, planning and ergonomics tabs. The constructor reads settings and
 * licenses and creates the tooth model, view and notes manager. init connects the server proxies
 * and has to run before createUI, which builds the upper layout, and before addImagingComponent,
 * which builds the lower layout inside the clinical panel that createUI made. setPatient sends a
 * patient change to the registered listeners, applies permissions to the tabs, and can lock the
 * record when patient images have no interpretation. Treatment plan calls pass through to the
 * dental record proxy, and static tables turn tooth sites into FDI or ADA names.
 */
package sytavio.ui;

import static cyrerex.LAFConstants.BACKGROUND;
import static cyrerex.LAFConstants.TAB_BLUE;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;

import sytavio.auxs.AuxStuff;
import sytavio.auxs.ToothStringConstArray;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.materials.MaterialsMgr;
import sytavio.medicalhistory.EnableListener;
import sytavio.medicalhistory.MedHistManager;
import sytavio.medicalhistory.MedicalHistoryPanel;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.menus.DentalRecordServices;
import sytavio.model.Mouth;
import sytavio.module.DRModule;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNotesMgr;
import sytavio.radiology.RadiologyController;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.view.View;

import vallanix.res.ResResource;
import vallanix.tools.LoginDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.Obfuscator;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import evronia.iserver.IDentalRecordProxy;
import evronia.typesg.PlanAttr;
import evronia.typesg.TreatmentPlan;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Keeps every panel of the chart screen in fields, so createUI, addImagingComponent, the listeners
 * and the getters all work on one set of components. The public feature flags decide which tabs
 * those builders create.
 */
public class DentalRecord
{
	private ImageSelectionMockup m_ImageSelectionMockup;
    /**
     * The feature switches start true and stay true when the constructor gets no application;
     * otherwise licenses set them, and init can still turn ergonomics off.
     */
    public boolean m_HistoryMgrEnabled = true;
    public boolean m_MucosalEnabled = true;
    public boolean m_ExtraoralEnabled = true;
	public boolean m_PlanningEnabled = true;
    public boolean m_ErgoEnabled = true;
    /**
     * Both small-screen modes are copied from the application in createUI. X mode drops the side
     * history column and the clinical views notebook; Y mode moves notebook tabs to the left.
     */
    public boolean m_SmallXMode=false;
    public boolean m_SmallYMode=false;
    /**
     * This is static and shared by all instances, and every constructor run overwrites it from
     * setting 335.
     */
    public static boolean m_UnapprovedNotesWarningEnabled = true;
	public int m_HighlightMode = 3;
	public DRModule m_Module;
	private TreatmentPlanPanel m_TreatmentPlanPanel2;
	private ErgoPanel m_ErgoPanel;
	private Frame m_MainFrame;
	private LoginDialog m_ApproveDialog;
	private CUser m_CUser;
	private MedicalHistoryPanel m_MedicalHistoryPanel;
	private RadiologyController m_radController;
	private MedHistManager m_MedicalHistory;
	private JTabbedPane m_ClinicalViewsTabbedNotebook;
	private Mouth m_Model;
	private View m_View;
	public StatusTextPane m_StatusTextPane;
	private MenuPanel m_MenuPanel;
	private BridgeBuilder m_BridgeBuilder;
	private JPanel m_MainPanel;
	private IDentalRecordProxy m_DentalRecordProxy;
	private IBaseProxy m_BaseProxy;
	private IResourceProxy m_ResourceProxy;
	private DentalNotesMgr m_DentalNotesMgr;
	private CPatient m_CPatient;
	private CaseHistoryPanel m_DentalNotesPanel;
	private JPanel m_MenuButtonsPanel;
	private JPanel m_ClinicalPanelTop;
	private JPanel m_ClinicalPanel;
	private ToothGraphicsPanel m_ToothGraphics;
	private MucosalGraphicsPanel m_MucosalGraphics;
	private ExtraoralGraphicsPanel m_ExtraoralGraphics;
	private JPanel m_ToothGraphicsPanel;
	private JPanel m_MucosalGraphicsPanel;
	private JPanel m_ExtraoralGraphicsPanel;
	private JPanel m_MSelectionControlPanel;
	private boolean m_ShowRestrictionLabel;
    private boolean m_RestrictionLabelShown;
    private boolean m_RestrictionLabelEnabled = false; // RESTRICTION LABEL -> OFF
	/**
	 * These indices are compared by getHelpCode against m_ClinicalViewsTabbedNotebook, so what
	 * sits at each index depends on the order in which createUI adds tabs.
	 */
	public static final int STATUS_TAB = 0;
	public static final int TREATMENT_PLAN_TAB = 1;
	public static final int TREATMENT_TAB = 2;

    /**
     * Starts from 300 and narrows it by the selected clinical view tab. Index 0 gives 310 and
     * index 1 gives 320. Any other index keeps 300, including -1 when nothing is selected. The
     * notebook must already exist, so call this only after createUI.
     */
    public int getHelpCode()
	{
	   	      	   int helpCode = 300;
		   int selectedTabIndex = m_ClinicalViewsTabbedNotebook.getSelectedIndex();
		   if (selectedTabIndex == STATUS_TAB)
		   { helpCode = 310; }
		   else
			 if (selectedTabIndex == TREATMENT_PLAN_TAB)
			 { helpCode = 320; }
		   return helpCode;
	}


    /**
     * Ignores any index outside 0 to tab count minus one. The odontogram is always tab 0, and the
     * mucosal and occlusal charts are added only when enabled. With the mucosal chart disabled,
     * index 1 therefore selects the occlusal chart.
     */
    public void setGraphicsTabIndex(int tab)
    {
       if (tab >= m_StatusViewTabs.getTabCount() ) return;
       if (tab < 0) return;
       m_StatusViewTabs.setSelectedIndex(tab);
    }


    public JLabel getSelectionRestrictionLabel()
    {	return m_SelectionRestriction;
    }

    public void setSelectionRestrictionLabel(String r_Text)
    {   m_SelectionRestriction.setText(r_Text);
    }

    public DentalMenuItem getSelectionRestrictionItem() { return m_SelectionRestrictionItem; }
    private DentalMenuItem m_SelectionRestrictionItem;

    /**
     * A non-null item becomes the active restriction and builds the label text; null clears the
     * restriction and hides the label. After either branch, addition selection mode is left if
     * nothing holds it open.
     */
    public void setSelectionRestrictionItem(DentalMenuItem r_DMI)
    {	if (r_DMI != null)
        {	m_SelectionRestrictionItem = r_DMI;
            // The reason returned for why the item cannot run is appended to a fixed prefix. The
            // text is only stored here; showSelectionRestrictionLabel puts it on the label.
            String why_not = MenuViewItem.whyCannotExecute(this,m_SelectionRestrictionItem,true);
        	m_SelectionRestrictionText = "Selection Restricted To:"+why_not;
            // Repaints the whole odontogram panel so that the chart redraws under the new
            // restriction.
            m_ToothGraphicsPanel.repaint(0,0,
                                         m_ToothGraphicsPanel.getWidth(),
                                         m_ToothGraphicsPanel.getHeight()
                                         );
        	// Items flagged isClearInitial switch the model into addition selection mode, so that
        	// the user builds a new selection for that item.
        	if (m_SelectionRestrictionItem.isClearInitial())
		    	m_Model.activateAdditionSelectionMode();
        }
        else
        {	m_SelectionRestrictionText = null;
        	m_SelectionRestrictionItem = null;
        	hideSelectionRestrictionLabel();
        }
        // drop out of add selection mode if no ongoing restriction present
		if ((m_SelectionRestrictionItem == null || !m_SelectionRestrictionItem.isClearInitial())
        		&& m_Model.isInAdditionSelectionMode() && m_Model.getCurrentSelection().isEmpty()) // cancel addition mode
        	m_Model.restoreInitialSelection();
    }

    public boolean isShowingSelectionRestrictionLabel() { 	  return m_ShowRestrictionLabel; }

    /**
     * Returns at once while m_RestrictionLabelEnabled is false, which is its initial value.
     * Otherwise it shows the stored text on an opaque yellow label and frames the chart with a
     * 3-pixel yellow line.
     */
    public void showSelectionRestrictionLabel()
    {   if (!m_RestrictionLabelEnabled) return;
	    m_ShowRestrictionLabel = true;
   	    setSelectionRestrictionLabel(m_SelectionRestrictionText);
        m_SelectionRestriction.setBackground(Color.yellow);
        m_SelectionRestriction.setOpaque(true);
        m_ToothGraphics.setBorder(BorderFactory.createLineBorder(Color.yellow,3));

    }
    /**
     * Resets the label to a single space rather than an empty string, so the label keeps its text
     * height. The 3-pixel empty border matches the 3-pixel yellow line, so the chart does not
     * shift when the frame toggles.
     */
    public void hideSelectionRestrictionLabel()
    {  m_ShowRestrictionLabel = false;
       m_RestrictionLabelShown = false;
   	   setSelectionRestrictionLabel(" ");
       m_SelectionRestriction.setOpaque(false);
       m_ToothGraphics.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));
    }

    private JPopupMenu m_CaseHistoryPopup;
	private JLabel m_SelectionRestriction;
    private String m_SelectionRestrictionText;


	public JPopupMenu    getCaseHistoryPopup() { return m_CaseHistoryPopup; }

	public JComponent    getParentForInputDialog() { return m_MenuPanel.getMenuScroll(); }
	public TreatmentPlanPanel  getTreatmentPlanPanel2() { return m_TreatmentPlanPanel2; }
	public RootDesc  getClinicalContent() { return m_ClinicalContent; }
	public IBaseProxy getBaseProxy() { return m_BaseProxy; }

	/**
	 * Prefers the server clock. It falls back to the local clock when no base proxy is set or when
	 * the proxy call throws, so callers always get a time.
	 */
	public RxDateTime getServerTime()
	{	if (m_BaseProxy != null)
			try { return m_BaseProxy.getServerTime(); } catch (Exception e) { return RxTimeTools.getRxDateTime(); }
		return RxTimeTools.getRxDateTime();
	}

	/**
	 * The imaging service getters return null until init has supplied a module. Callers must check
	 * for null before using the result.
	 */
	public I3DImagingServices get3DImaginServices()
	{	if (m_Module==null) return null;
		return m_Module.get3DImaginServices();
	}
	public IImagingServices getImaginServices()
	{	if (m_Module==null) return null;
		return m_Module.getImaginServices();
	}
	public IDRImagingServices getDRImaginServices()
	{	if (m_Module==null) return null;
		return m_Module.getDRImaginServices();
	}

    public DentalRecordServices getDentalRecordServices()
    {
    	if
    	(m_Module==null) return null;
		return m_Module.getDentalRecordServices();
    }

    private boolean m_Standalone;
    public boolean inStandAloneMode() { return m_Standalone; }
    private static int m_TootNumberingSystem;
	public static boolean m_ShowLargePerio;
	public static boolean m_CreateApprovalNote;
	public static boolean m_CreateExportNote;
	public static boolean m_CreatePrintoutNote;
	public static boolean m_2PointEnabled;
	public static boolean m_4PointEnabled;
	public static boolean m_6PointEnabled;


	public void resetTabs()
	{
	}

	public MedHistManager getMedicalHistoryMgr() { return m_MedicalHistory; }
	public BridgeBuilder 		getBridgeBuilder() { return m_BridgeBuilder; }
	public JComponent    		getProgressNotesPanel() { return m_DentalNotesPanel.getPanel(); }

	public StatusTextPane		getStatusTextPanel() { return m_StatusTextPane; }
	public CaseHistoryPanel     getCaseHistoryPanel() { return m_DentalNotesPanel; }
	public ErgoPanel			getErgoPanel() { return m_ErgoPanel; }
	public JTabbedPane          getBottomPanel() { return m_BottomPanel; }

	public static final ToothStringConstArray m_ToothToFDIPrimary;
	public static final ToothStringConstArray m_ToothToFDI;
	private static final ToothStringConstArray m_ToothToADAPrimary;
	private static final ToothStringConstArray m_ToothToADA;

	public static final int m_UH = 450;
    public static       int m_MW = 450;
    private ContentSearchDialog m_ContentSearchDialog;
	private JTabbedPane m_BottomPanel;
	private RootDesc m_ClinicalContent;
	JTabbedPane m_StatusViewTabs;


	private MaterialInfoDialog m_MaterialInfoDialog;
	/**
	 * Fetches the clinical content bytes from the proxy, reads them through the Decrypt stream and
	 * parses a RootDesc tree. Any exception, including a null proxy, is printed and null is
	 * returned, so callers must handle a missing menu tree.
	 */
	public static RootDesc loadMenus(IDentalRecordProxy Proxy)
	{ InputStream is = null;
	   ByteArrayInputStream ba = null;
	   byte[] content = null;
	   RootDesc root = null;
	   try
	   { content = Proxy.getClinicalContent();
		 ba = new ByteArrayInputStream(content);
		 is = new Obfuscator.Decrypt(ba);
		 root = RootDesc.readFromStream(is);
					    }
		catch(Exception e)
		{ e.printStackTrace(System.out); }
		return root;
	}

	/**
	 * Horizontal glue on both sides splits the spare width evenly, which keeps the child centred
	 * in the X-axis box.
	 */
	public JPanel centerHorizontally(JComponent child)
	{   JPanel centerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    centerPanel.add(Box.createHorizontalGlue());
	    centerPanel.add(child);
	    centerPanel.add(Box.createHorizontalGlue());
		return centerPanel;
	}

	private StatusTextPane createStatusTextPane()
	{ return new StatusTextPane(this);
	}

	public LoginDialog getApproveDialog() { return m_ApproveDialog; }

	public Frame getMainFrame() { return m_MainFrame; }

	/**
	 * Pins the current, minimum, preferred and maximum sizes to one value, so BoxLayout can
	 * neither stretch nor shrink the component.
	 */
	private void sizer(JComponent jc, Dimension d)
	{	jc.setSize(d);
        jc.setMinimumSize(d);
        jc.setPreferredSize(d);
        jc.setMaximumSize(d);}

	/**
	 * Builds the upper screen: the chart tabs, the history column, the menu and search area and
	 * the clinical views notebook. It also registers note and patient listeners. The constructor
	 * and init must have run first, because this method uses the notes panel, the clinical
	 * content, the resource proxy, the module and the ergonomics flag that init can clear.
	 */
	public void createUI(Frame parentFrame)
	{ m_MainFrame = parentFrame;

		 m_MaterialInfoDialog = new MaterialInfoDialog(this);
		 // all notes notebooks need to be created
		 m_DentalNotesPanel.initGUI();

		 // Setting 7 equal to 0 turns on quick authorization; setting 12 above 0 lets the approval
		 // dialog authorize from the chart.
		 boolean isQuickAuthorization = RxSettings.getGN(7,0) == 0;
		 boolean authorizeFromChart = RxSettings.getGN(12,0)>0;

		 m_StatusTextPane = createStatusTextPane();

		 // The approval dialog is built with the resource proxy from init. setPatient later reuses
		 // this same dialog for lockout authorization.
		 m_ApproveDialog = new LoginDialog(m_MainFrame,m_ResourceProxy,true,isQuickAuthorization,
				                           sytavio.res.ResDR.L_APPROVAL,
				                           sytavio.res.ResDR.T_ERR_APPROVAL,true,
				                           authorizeFromChart,true);
		 m_ApproveDialog.setHelpText("-");

		JPanel selectionControlsPanel;

		 m_ToothGraphics = new ToothGraphicsPanel(this,m_View,m_Model);

		 m_ToothGraphics.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

		 m_ToothGraphicsPanel = new JPanel() { public void paint(Graphics g) { super.paint(g); } };
		 // Vertical stack from top to bottom: a 6-pixel gap, the selection controls, the
		 // restriction label and the tooth chart. Each of these is given X alignment 0.5, which
		 // centres it within the BoxLayout column.
		 m_ToothGraphicsPanel.setLayout(new BoxLayout(m_ToothGraphicsPanel,BoxLayout.Y_AXIS));
		 m_ToothGraphicsPanel.add(Box.createVerticalStrut(6));
		 selectionControlsPanel = new SelectionControlPanel(this,m_Model,true);

		 m_ToothGraphicsPanel.setAlignmentX(.5f);
		 selectionControlsPanel.setAlignmentX(.5f);
		 m_ToothGraphicsPanel.add(selectionControlsPanel);

		 // Starts as a single space so that the label takes up its height before any restriction
		 // text appears.
		 m_SelectionRestriction = new JLabel(" ");
		 m_SelectionRestriction.setAlignmentX(.5f);
		 m_ToothGraphicsPanel.add(m_SelectionRestriction);

		 m_ToothGraphics.setAlignmentX(.5f);
		 m_ToothGraphicsPanel.add(m_ToothGraphics);

	     m_MucosalGraphics = new MucosalGraphicsPanel(this,m_View,m_Model);

		 m_MucosalGraphicsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 m_MucosalGraphicsPanel.add(Box.createVerticalStrut(6));
		 // The mucosal and occlusal charts are built the same way, each with its own selection
		 // control panel; neither shows the restriction label.
		 m_MSelectionControlPanel = new SelectionControlPanel(this,m_Model,false);
		 m_MSelectionControlPanel.setAlignmentX(.5f);
		 m_MucosalGraphicsPanel.add(m_MSelectionControlPanel);
		 m_MucosalGraphicsPanel.add(Box.createVerticalStrut(6));
		 m_MucosalGraphicsPanel.add(m_MucosalGraphics);

	     m_ExtraoralGraphics = new ExtraoralGraphicsPanel(this,m_View,m_Model);

		 m_ExtraoralGraphicsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 m_ExtraoralGraphicsPanel.add(Box.createVerticalStrut(6));
		 // After this line the field refers to the occlusal chart's control panel; the mucosal one
		 // stays reachable only through its parent panel.
		 m_MSelectionControlPanel = new SelectionControlPanel(this,m_Model,false);
		 m_MSelectionControlPanel.setAlignmentX(.5f);
		 m_ExtraoralGraphicsPanel.add(m_MSelectionControlPanel);
		 m_ExtraoralGraphicsPanel.add(Box.createVerticalStrut(6));
		 m_ExtraoralGraphicsPanel.add(m_ExtraoralGraphics);

		 m_MenuButtonsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 m_MenuButtonsPanel.setOpaque(false);
		 System.currentTimeMillis();
		 // The clinical content tree fills the buttons panel. Its preferred size is then fixed as
		 // both minimum and maximum, so the menu keeps the width its buttons need.
		 m_ClinicalContent.createUserInterface(this,m_ClinicalContent,m_MenuButtonsPanel,false);
		 m_MenuButtonsPanel.setMinimumSize(m_MenuButtonsPanel.getPreferredSize());
		 m_MenuButtonsPanel.setMaximumSize(m_MenuButtonsPanel.getPreferredSize());
		 m_MenuPanel = new MenuPanel(this,m_MenuButtonsPanel);
		 m_MenuPanel.setOpaque(false);

		 // This static width is shared by all instances and follows the most recently built menu.
		 m_MW = (int)m_MenuButtonsPanel.getPreferredSize().getWidth();

		 // The menu panel takes the button width and the shared upper height of 450.
		 sizer(m_MenuPanel,new Dimension((int)m_MenuButtonsPanel.getPreferredSize().getWidth(),m_UH));

		 m_StatusViewTabs = new JTabbedPane();
		 m_StatusViewTabs.setBackground(TAB_BLUE);
		 m_StatusViewTabs.setOpaque(false);
		 m_StatusViewTabs.setAlignmentX(Component.LEFT_ALIGNMENT);
		 m_StatusViewTabs.setAlignmentY(Component.TOP_ALIGNMENT);
		 // Tab order is odontogram, then mucosal and occlusal only when licensed, and
		 // setGraphicsTabIndex relies on this order. The tab area has a fixed size of 613 by 450.
		 m_StatusViewTabs.addTab(ResDR.TAB_ODONTOGRAM,m_ToothGraphicsPanel);
		 if (m_MucosalEnabled) m_StatusViewTabs.addTab(ResDR.TAB_MUCOSAL_CHART,m_MucosalGraphicsPanel);
		 if (m_ExtraoralEnabled) m_StatusViewTabs.addTab(ResDR.TAB_OCCLUSAL_CHART,m_ExtraoralGraphicsPanel);
		 sizer(m_StatusViewTabs,new Dimension(613,m_UH));

		 m_ClinicalPanelTop = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 m_ClinicalPanelTop.setOpaque(false);

		 // Keeps the default normal mode when there is no module or application yet.
		 if(this.m_Module != null && this.m_Module.getApp() != null)
		 {
			 m_SmallXMode = m_Module.getApp().isInSmallXMode();
			 m_SmallYMode = m_Module.getApp().isInSmallYMode();
		 }
		 // Column that holds the status text above a tab pane for the small history. The small
		 // history stays hidden until showSmallHistory fills it.
		 m_NGFHistory = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		 m_NGFHistory.setOpaque(false);
		 m_SmallHistory = new JTabbedPane();
		 m_NGFHistory.add(m_StatusTextPane);
		 m_NGFHistory.add(m_SmallHistory);

		 m_SmallHistory.setVisible(false);

		 // Small X mode leaves out the column; glue after the chart tabs then takes up the spare
		 // width.
		 if(!m_SmallXMode)
			 m_ClinicalPanelTop.add(m_NGFHistory);

		 m_ClinicalPanelTop.add(m_StatusViewTabs);

         if(m_SmallXMode)
			 m_ClinicalPanelTop.add(Box.createHorizontalGlue());

         // The wrapper has a fixed size, and the container inside it has no layout manager. The
         // menu panel, the radiology pane and the search field are therefore placed by the
         // listeners below rather than by a layout.
         final JPanel wrapper = new JPanel();
         wrapper.setLayout(new BoxLayout(wrapper,BoxLayout.X_AXIS));
         wrapper.setOpaque(false);
         sizer(wrapper,new Dimension((int)m_MenuButtonsPanel.getPreferredSize().getWidth(),m_UH));

         final JPanel menuContainer = new JPanel();
         menuContainer.setOpaque(false);
         menuContainer.setLayout(null);
         wrapper.add(menuContainer);

         // The search dialog is created on first use and then reused. Each Enter in the field
         // copies the current text into the dialog and shows the dialog if it is hidden.
         AbstractAction actionSearch = new AbstractAction("S")
         {
			@Override public void actionPerformed(ActionEvent arg0)
			{  if (m_ContentSearchDialog == null)
			       m_ContentSearchDialog = new ContentSearchDialog(m_ClinicalContent,m_Model,m_MenuPanel);
			   m_ContentSearchDialog.setSearchString(((JTextField)m_SearchCC).getText());
			   if (!m_ContentSearchDialog.isVisible()) m_ContentSearchDialog.setVisible(true);
			   // Focus is given back to the search field on a later event, after the dialog has
			   // shown, so typing can continue in the field.
			   SwingUtilities.invokeLater(new Runnable() { public void run() { m_SearchCC.requestFocus(); } });
			}
         	 };
		 m_SearchCC = new JTextField(10);
		 ((JTextField)m_SearchCC).addActionListener(actionSearch);
		 m_SearchCC.setToolTipText("Search Clinical Content");
		 // The search field is left out in standalone mode. The listeners below still set its
		 // bounds.
		 if (!m_Standalone) menuContainer.add(m_SearchCC);

		 // The controller is created and then read back through getInstance. This root pane is
		 // registered under key 4, and addImagingComponent registers a second pane under key 5.
		 RadiologyController.createController(this,getMenuPanel(),getCaseHistoryPanel());
		 m_radController = RadiologyController.getInstance();
		 final ConfigurableRootPane radPane = new ConfigurableRootPane();
		 m_radController.registerRootPane(4,radPane);

		 menuContainer.add(radPane);

         // Once the wrapper is showing, the menu and the radiology pane each fill its whole area,
         // stacked in the same place. The search field is 90 by 22 in the top-right corner.
         // Example: with a width of 400 it starts at x 309 and ends at 399.
         m_ClinicalPanelTop.addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent arg0)
			{ if (wrapper.isShowing())
			  { Dimension dim = wrapper.getSize();
				Insets ins = wrapper.getInsets();
				m_MenuPanel.setBounds(ins.left,ins.top,dim.width,dim.height);
				radPane.setBounds(ins.left,ins.top,dim.width,dim.height);
				m_SearchCC.setBounds(dim.width-91,ins.top+0,90,22);
			  }
			}
		 	});

         // Repeats the same placement on every hide, move, resize and show, so the stacked
         // components follow the wrapper's size.
         wrapper.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e)	{ resize(); }
			public void componentMoved(ComponentEvent e)	{ resize(); }
			public void componentResized(ComponentEvent e)	{ resize(); }
			public void componentShown(ComponentEvent e)	{ resize(); }
			public void resize()
			{ if (wrapper.isShowing())
			  { Dimension dim = wrapper.getSize();
			    Insets ins = wrapper.getInsets();
			    m_MenuPanel.setBounds(ins.left,ins.top,dim.width,dim.height);
				radPane.setBounds(ins.left,ins.top,dim.width,dim.height);
				m_SearchCC.setBounds(dim.width-91,ins.top+0,90,22);
			  }
			}
         	});
         m_ClinicalPanelTop.add(wrapper);

         // A width of 9999 lets the top row stretch across the window, while its height stays
         // fixed at 450.
         Dimension topDim = new Dimension(9999,m_UH);
         m_ClinicalPanelTop.setPreferredSize(topDim);
         m_ClinicalPanelTop.setMaximumSize(topDim);

         m_ClinicalPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
         m_ClinicalPanel.setOpaque(false);
         m_ClinicalPanel.add(m_ClinicalPanelTop);

		 m_ClinicalViewsTabbedNotebook = new JTabbedPane();
		 if(m_SmallYMode)
			 m_ClinicalViewsTabbedNotebook.setTabPlacement(SwingConstants.LEFT);
		 m_ClinicalViewsTabbedNotebook.setBackground(TAB_BLUE);

		 // The enable callback looks up the clinical panel's tab, not the history panel's tab, and
		 // enables or greys it. Standalone mode always forces it enabled. It returns without
		 // effect before that tab has been added.
		 if (getMedicalHistoryMgr()!=null)
			 m_MedicalHistoryPanel = m_MedicalHistory.createMedicalHistoryPanel(new EnableListener()
			 {
				@Override public void setEnabled(boolean enable)
				{
				  if (m_Standalone) enable = true; // force
				  // find the tab position, dont assume last
				  int tab = getTabIndex(m_ClinicalViewsTabbedNotebook,m_ClinicalPanel);
				  if (tab < 0) return;
				  m_ClinicalViewsTabbedNotebook.setEnabledAt(tab,enable);
				  if (enable)
				  m_ClinicalViewsTabbedNotebook.setBackgroundAt(tab,TAB_BLUE);
				  else
				  m_ClinicalViewsTabbedNotebook.setBackgroundAt(tab,BACKGROUND);
				}
			 }
			 		);

         // Only a switch to the clinical record tab is checked. If the history has unsaved edits,
         // the user can save, continue, or cancel back to the history tab.
         if (getMedicalHistoryMgr()!=null)
         m_ClinicalViewsTabbedNotebook.getModel().addChangeListener(new ChangeListener() {
		 public void stateChanged(ChangeEvent e)
		 { int selTab = m_ClinicalViewsTabbedNotebook.getSelectedIndex();
		   int tab = getTabIndex(m_ClinicalViewsTabbedNotebook,m_ClinicalPanel);
		   if (tab < 0 || selTab != tab) return;
	       if (getMedicalHistoryMgr().isDirty())
	   	   { Object[] options = { "Save Changes","Continue Anyway", "Cancel" };
   	   	     // The three custom buttons return 0, 1 and 2, which match YES_OPTION, NO_OPTION and
   	   	     // CANCEL_OPTION. Closing the dialog returns -1 and is handled like Continue Anyway.
   	   	     int rc = JOptionPane.showOptionDialog(m_MainFrame,"Please review the changes in the Medical/Dental History Screen and Save or Revert.","You Have Unsaved Medical/Dental History Entries",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[2]);
   	   	     if (rc==JOptionPane.YES_OPTION) getMedicalHistoryMgr().commitSave();
   	   	     if (rc==JOptionPane.CANCEL_OPTION)  // go back to the history tab
   	   	     {
   	   	    	// The history tab is reselected on a later event, because this code runs inside
   	   	    	// the selection change notification.
   	   	    	SwingUtilities.invokeLater(new Runnable()
                {
                  public void run( )
                  {  int ll = getTabIndex(m_ClinicalViewsTabbedNotebook,m_MedicalHistoryPanel);
                     if (ll>=0) m_ClinicalViewsTabbedNotebook.setSelectedIndex(ll);
                  }
                  } );
   	   	     }

   	   	     return;
	   	   }}
	     }
         	  );


		 // The history manager gets the medical condition list from the clinical content, except
		 // in standalone mode.
		 if (!m_Standalone)
		 if (getMedicalHistoryMgr()!=null)
	     getMedicalHistoryMgr().setupMedicalConditions(m_ClinicalContent.getMedHistList());
	     // Small Y mode puts the clinical record tab first and the history tab second; other modes
	     // put history first.
	     if(m_SmallYMode)
			 m_ClinicalViewsTabbedNotebook.addTab(ResDR.TAB_CLINICAL_RECORD,m_ClinicalPanel);
		 if(this.m_MedicalHistoryPanel != null)
		 {
			 m_ClinicalViewsTabbedNotebook.addTab(sytavio.res.ResDR.TAB_MEDICAL_AND_DENTAL_HISTORY,m_MedicalHistoryPanel);

			 // present 'disabled' until patient selected, so user knows its
			 // availability for later selection
			 int tab = getTabIndex(m_ClinicalViewsTabbedNotebook,m_MedicalHistoryPanel);
			 if (tab >= 0)
			 {
			 	if (m_Standalone) m_ClinicalViewsTabbedNotebook.setEnabledAt(tab,true);
			     else m_ClinicalViewsTabbedNotebook.setEnabledAt(tab,false);
	 	      // but keep its color blue so it looks normal
			 	m_ClinicalViewsTabbedNotebook.setBackgroundAt(m_ClinicalViewsTabbedNotebook.getTabCount() - 1,TAB_BLUE);
			 }
		 }
		 if(!m_SmallYMode)
			 m_ClinicalViewsTabbedNotebook.addTab(ResDR.TAB_CLINICAL_RECORD,m_ClinicalPanel);

		 // Whichever tab was added last gets the blue background.
		 if (m_ClinicalViewsTabbedNotebook.getTabCount() > 0)
		 	 m_ClinicalViewsTabbedNotebook.setBackgroundAt(m_ClinicalViewsTabbedNotebook.getTabCount() - 1,TAB_BLUE);

		 // see above. gray out the background, but lets not make it invisible
		 int ll = getTabIndex(m_ClinicalViewsTabbedNotebook,m_ClinicalPanel);
		 if (ll>=0)
		 if (m_Standalone) m_ClinicalViewsTabbedNotebook.setEnabledAt(ll,true);
		 else m_ClinicalViewsTabbedNotebook.setEnabledAt(ll,false);

		 // Small X mode shows the clinical panel directly, without the notebook, so there is no
		 // history tab to switch to.
		 JPanel mainPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		 mainPanel.setBackground(TAB_BLUE);
		 if(!m_SmallXMode)
			 mainPanel.add(m_ClinicalViewsTabbedNotebook);
		 else
			 mainPanel.add(m_ClinicalPanel);

		 m_MainPanel = mainPanel;
	    // The plan panel follows patient changes and note changes. Without planning, the static
	    // helper hides the plan tabs instead.
	    if (m_PlanningEnabled)
	    {
	    m_TreatmentPlanPanel2 = new TreatmentPlanPanel(this);
	    addPatientChangeListener(m_TreatmentPlanPanel2);
	    m_DentalNotesMgr.addDentalNoteListener(m_TreatmentPlanPanel2);
	    }
	    else
	    TreatmentPlanPanel.hidePlanTabs(this);

	    // The ergonomics panel exists only when it is enabled and not in standalone mode.
	    // addImagingComponent and the note listeners test the same conditions.
	    if (m_ErgoEnabled && !m_Standalone)
	    {
	    	m_ErgoPanel = new ErgoPanel(this,getApp());
	    	addPatientChangeListener(m_ErgoPanel);
	    }

	    // Note changes reach the listeners in the order they were registered here. The mucosal and
	    // occlusal charts are added only when licensed.
	    m_DentalNotesMgr.addDentalNoteListener(m_DentalNotesPanel);
	    m_DentalNotesMgr.addDentalNoteListener(m_Model);
	    m_DentalNotesMgr.addDentalNoteListener(m_StatusTextPane);
	    if (m_MucosalEnabled)
	    m_DentalNotesMgr.addDentalNoteListener(m_MucosalGraphics);
	    if (m_ExtraoralEnabled)
	    m_DentalNotesMgr.addDentalNoteListener(m_ExtraoralGraphics);
	    if (m_ErgoEnabled && !m_Standalone) m_DentalNotesMgr.addDentalNoteListener(m_ErgoPanel);

		 // Standalone mode puts the notes panel next to an image selection mock-up at the bottom
		 // of the clinical panel, in place of real imaging.
		 if (m_Standalone)
		 { JPanel bx = AuxStuff.createHorizontalBox();
		   bx.add(m_DentalNotesPanel.getPanel());
		   m_ImageSelectionMockup = new ImageSelectionMockup(this);
		   bx.add(m_ImageSelectionMockup);
		   m_ClinicalPanel.add(bx);
		 }
	}



	/**
	 * Without a radiology controller the menu is treated as sitting in the record.
	 */
	public boolean isMenuPanelInDR()
	{   if (m_radController != null) return m_radController.isMenuPanelCurrentlyInDR();
		return true;
	}

	/**
	 * When the notes are visible, this hides them if the overview is also visible. If the overview
	 * was already hidden, it restores both panels instead.
	 */
	public void expandHorizontal()
	{   if (m_NotesVisible) expandCollapse(false);
	}

	/**
	 * When the notes are hidden, expandCollapse restores both panels whatever flag it receives.
	 */
	public void collapseHorizontal()
	{   if (!m_NotesVisible) expandCollapse(true);
	}

	/**
	 * Shows the top part again only when it is hidden, and sets the button back to its collapse-up
	 * state. A visible top part is left unchanged.
	 */
	public void collapseVertical()
	{   if (!m_ClinicalPanelTop.isVisible())
	    { m_ClinicalPanelTop.setVisible(true);
	      m_CollapseUp.setIcon(m_ExpandUp);
	      m_CollapseUp.setRolloverIcon(m_ExpandUpRollover);
	      m_CollapseUp.setToolTipText(sytavio.res.ResDR.TIP_CH_EXPAND_UP);
	    }
	}

	/**
	 * Returns true when the top part is hidden, which means the lower area has grown to fill the
	 * space.
	 */
	public boolean isVerticalExpanded() { return !m_ClinicalPanelTop.isVisible(); }

	// triggers the same action as clicking the up/down button
	public void toggleExpandCollapseVertical()
	{   m_CollapseUp.getActionListeners()[0].actionPerformed(new ActionEvent(this,0,null));
	}


	/**
	 * Exactly one of the two flags can be false. Both true means overview and notes are side by
	 * side.
	 */
	private boolean m_OverviewVisible = true;
	private boolean m_NotesVisible = true;

	/**
	 * The icons are static, so they are loaded once and shared by all instances.
	 */
	private static final ImageIcon m_ExpandLeft = ResResource.loadIcon("i_ch_expand_left.png");
	private static final ImageIcon m_ExpandRight = ResResource.loadIcon("i_ch_expand_right.png");
	private static final ImageIcon m_ExpandLeftRollover = ResResource.loadIcon("i_ch_expand_left_rollover.png");
	private static final ImageIcon m_ExpandRightRollover = ResResource.loadIcon("i_ch_expand_right_rollover.png");

	private static final ImageIcon m_ExpandUp = ResResource.loadIcon("i_ch_expand_up.png");
	private static final ImageIcon m_ExpandUpRollover = ResResource.loadIcon("i_ch_expand_up_rollover.png");
	private static final ImageIcon m_ExpandDown = ResResource.loadIcon("i_ch_expand_down.png");
	private static final ImageIcon m_ExpandDownRollover = ResResource.loadIcon("i_ch_expand_down_rollover.png");

	private JButton m_Expand;
	private JButton m_Collapse;
	private JTabbedPane m_SmallHistory;
	private JButton m_CollapseUp;
	private JButton m_CollapseDown;
	private JPanel m_OverviewPanel;
	private JPanel m_ProgressPanel;
	private AlwaysShowingPanel m_ImgPanel;
	private JPanel m_OrigImgPanel;
	private JPanel m_ShowingPanel;
	private JComponent m_SearchCC;
	/**
	 * Sizes saved before a panel is hidden, so that expandCollapse can restore them. They stay
	 * null until the first snapshot is taken.
	 */
	Dimension m_OverViewSize = null;
	Dimension m_OverViewPrefSize = null;
	Dimension m_OverViewMinSize = null;
	Dimension m_OverViewMaxSize = null;
	Dimension m_ProgNotesSize = null;
	Dimension m_ProgNotesPrefSize = null;
	Dimension m_ProgNotesMinSize = null;
	Dimension m_ProgNotesMaxSize = null;
	private JPanel m_NGFHistory;


	/**
	 * Fills the history tab and changes the right-hand part of the images panel to suit the
	 * selected bottom tab. Depending on the tab, that part shows the overview, the plan panel or
	 * the ergonomics panel.
	 */
	class AlwaysShowingPanel extends JPanel implements ChangeListener, ComponentListener
	{
	    private LinkedList<JComponent> m_Tabs;
	    private JTabbedPane m_TabPane;
	    private LinkedList<Integer> m_NormalTabs = new LinkedList<Integer>();

	    /**
	     * Null entries in tabs are skipped, so the list holds only panels that exist. normalTabs
	     * lists the tab indices that show their own component and hide this panel.
	     */
	    public AlwaysShowingPanel(JTabbedPane m_TabPane, JComponent[] tabs, int normalTabs[] )
		{	m_Tabs = new LinkedList<JComponent>();
	    	this.m_TabPane = m_TabPane;
	    	for (JComponent tab : tabs) if (tab != null) m_Tabs.add(tab);
			if (normalTabs != null)
			for (Integer i : normalTabs) m_NormalTabs.add(i);
		}

	    @Override
	    public void paintComponent(Graphics g) { super.paintComponent(g); }

	    /**
	     * The tabbed pane shows only the selected tab's component by calling setVisible. Making
	     * this a no-op keeps the panel from being hidden, and stateChanged controls its visibility
	     * through super.setVisible.
	     */
	    @Override
	    public void setVisible(boolean aFlag) { }

	    /**
	     * Only the last component of the images panel is ever swapped, so addImagingComponent must
	     * add the overview last. A swap keeps the current collapse state through
	     * m_OverviewVisible.
	     */
	    public void stateChanged(ChangeEvent cEvent)
	    { JTabbedPane tabPane = (JTabbedPane)cEvent.getSource();
	       // The history tab brings the overview back if a plan or ergonomics panel was swapped
	       // in.
	       if (tabPane.getSelectedIndex() == 0)
	      { super.setVisible(true);
	        int componentCount = m_OrigImgPanel.getComponentCount();
	        if (componentCount >0)
	        if (m_OrigImgPanel.getComponent(componentCount-1) == m_ProgressPanel)
	        { m_OrigImgPanel.remove(m_ProgressPanel);
	          m_OrigImgPanel.add(m_OverviewPanel);
	          if (!m_OverviewVisible) m_OverviewPanel.setVisible(false);
	          else m_OverviewPanel.setVisible(true);
	          m_ShowingPanel = m_OverviewPanel;
	        }
	      }
	       else
	       if (this.m_NormalTabs.contains(tabPane.getSelectedIndex()))
	    	 super.setVisible(false);
	       else
	       { JPanel invisibleTabPane = null;
	         JPanel thisActiveTab = null;
	        // The placeholder tabs choose what to show. With one panel it is always that panel;
	        // index 3 picks the second panel; any other index picks the first. Example: planning
	        // and ergonomics enabled gives tabs 0 to 3. Tab 2 shows the plan and tab 3 shows
	        // ergonomics.
	        if (m_Tabs.size() < 2)	thisActiveTab = (JPanel)m_Tabs.get(0);
	        else
	        if (tabPane.getSelectedIndex() ==3) // if ErgoPanel is seleted, set it thisActiveTab
	        {
	        thisActiveTab = (JPanel)m_Tabs.get(1);
	        invisibleTabPane = (JPanel) m_Tabs.get(0); // otherwise m_ProgressPanel is in focus
	        } else
	        { thisActiveTab = (JPanel)m_Tabs.get(0);
	          invisibleTabPane = (JPanel) m_Tabs.get(1);
	        }
	        m_ProgressPanel = thisActiveTab;
	        super.setVisible(true);
	        // Swaps the new panel in when the overview or the other tab panel is currently last.
	        // If the wanted panel is already last, nothing changes.
	        int componentCount = m_OrigImgPanel.getComponentCount();
	        if (componentCount >0)
		     { if (m_OrigImgPanel.getComponent(componentCount-1) == m_OverviewPanel)
		       { m_OrigImgPanel.remove(m_OverviewPanel);
		         m_OrigImgPanel.add(m_ProgressPanel);
		         if (!m_OverviewVisible) m_ProgressPanel.setVisible(false);
		         else m_ProgressPanel.setVisible(true);
		         m_ShowingPanel = m_ProgressPanel;
		       }
		         if (m_OrigImgPanel.getComponent(componentCount-1) == invisibleTabPane)
		       	{
		          m_OrigImgPanel.remove(invisibleTabPane);
		          m_OrigImgPanel.add(m_ProgressPanel);
		          if (!m_OverviewVisible) m_ProgressPanel.setVisible(false);
		          else m_ProgressPanel.setVisible(true);
		          m_ShowingPanel = m_ProgressPanel;
		       }
	        }
	       }
	   	 }

		/**
		 * Matches the panel's size to the selected tab's component whenever the tab pane resizes,
		 * then lays it out again.
		 */
		public void componentResized(ComponentEvent cEvent)
		{JTabbedPane tabPane = (JTabbedPane)cEvent.getSource();
		  setSize(tabPane.getComponentAt(tabPane.getSelectedIndex()).getSize());
		  validate();
		}

		public void componentMoved(ComponentEvent e) { }
		public void componentShown(ComponentEvent e) { }
		public void componentHidden(ComponentEvent e) { }
	}

	/**
	 * Saves the notes panel's four sizes and returns them in the order current, preferred,
	 * minimum, maximum.
	 */
	public Dimension[] updateProgNotesSizeVariables()
	{ m_ProgNotesSize =  getProgressNotesPanel().getSize();
	  m_ProgNotesPrefSize =  getProgressNotesPanel().getPreferredSize();
	  m_ProgNotesMinSize =  getProgressNotesPanel().getMinimumSize();
	  m_ProgNotesMaxSize =  getProgressNotesPanel().getMaximumSize();
	  return new Dimension[] {  m_ProgNotesSize, m_ProgNotesPrefSize, m_ProgNotesMinSize, m_ProgNotesMaxSize};
	  }

	/**
	 * With both panels showing, collapse true hides the overview so the notes widen. Collapse
	 * false hides the notes and moves the history into the small history tab. With one panel
	 * already hidden, both are restored whatever the argument.
	 */
	private void expandCollapse(final boolean collapse)
	{ if (m_OverviewVisible && m_NotesVisible)
     { if (m_OverviewPanel.getSize().getWidth()>10)
       { m_OverViewSize = m_OverviewPanel.getSize();
         m_OverViewPrefSize = m_OverviewPanel.getPreferredSize();
         m_OverViewMinSize = m_OverviewPanel.getMinimumSize();
         m_OverViewMaxSize = m_OverviewPanel.getMaximumSize();
         updateProgNotesSizeVariables();
       }
      // Example: an overview 300 wide and notes 500 wide give a limit of 800 by 9999. The
      // remaining panel can then take the whole shared width.
      Dimension m_MaxSize = new Dimension(m_OverViewSize.width+m_ProgNotesSize.width,9999);
	  if (collapse)
	  {	getProgressNotesPanel().setMaximumSize(m_MaxSize);
	    m_OverviewVisible = false;
	    m_ShowingPanel.setVisible(false);
	    m_Expand.setToolTipText(sytavio.res.ResDR.TIP_CH_COLLAPSE);
		m_Expand.setIcon(m_ExpandLeft);
		m_Expand.setRolloverIcon(m_ExpandLeftRollover);
		m_Collapse.setVisible(false);
		m_DentalNotesPanel.setToExpandedState(true);
		getProgressNotesPanel().doLayout();
		m_ImgPanel.repaint();
		}
		else
		{
		 m_ShowingPanel.setMaximumSize(m_MaxSize);
		 m_OverviewVisible = true;
		 m_NotesVisible = false;
	     m_DentalNotesPanel.setToExpandedState(false);
	     getProgressNotesPanel().setVisible(false);
	     showSmallHistory(m_DentalNotesPanel); // Small version of the history
	     m_Expand.setToolTipText(sytavio.res.ResDR.TIP_CH_EXPAND);
		 m_Expand.setIcon(m_ExpandRight);
		 m_Expand.setRolloverIcon(m_ExpandRightRollover);
		 m_Collapse.setVisible(false);
		 m_ShowingPanel.doLayout();
		 m_ImgPanel.repaint();
		}
        	// The notes panel and the overview's parent are invalidated so that the next layout
        	// pass picks up the new size limits.
        	getProgressNotesPanel().invalidate();
            if (m_OverviewPanel!=null && m_OverviewPanel.getParent()!=null) // possibly if not init'd yet
            m_OverviewPanel.getParent().invalidate();
     }
     else if (!m_OverviewVisible || !m_NotesVisible) // just an extra check, not really necessary
     {  m_OverviewVisible = true;
        m_NotesVisible = true;
        m_ShowingPanel.setVisible(true);
        m_DentalNotesPanel.setToExpandedState(false);
        getProgressNotesPanel().setVisible(true);
        hideSmallHistory(m_DentalNotesPanel); // Small version of the history
        m_Expand.setToolTipText(sytavio.res.ResDR.TIP_CH_EXPAND);
   	    m_Expand.setIcon(m_ExpandRight);
   	    m_Expand.setRolloverIcon(m_ExpandRightRollover);
        m_Collapse.setVisible(true);
   	    m_Collapse.setToolTipText(sytavio.res.ResDR.TIP_CH_COLLAPSE);
   	    m_Collapse.setIcon(m_ExpandLeft);
   	    m_Collapse.setRolloverIcon(m_ExpandLeftRollover);

      	getProgressNotesPanel().setSize(m_ProgNotesSize);
      	getProgressNotesPanel().setPreferredSize(m_ProgNotesPrefSize);
      	getProgressNotesPanel().setMinimumSize(m_ProgNotesMinSize);
      	getProgressNotesPanel().setMaximumSize(m_ProgNotesMaxSize);
   	    m_ShowingPanel.doLayout();
    	m_ShowingPanel.repaint();
    	m_ImgPanel.doLayout();
    	m_ImgPanel.repaint();
     }
   	}


	/* Procedure to show small version of the History */
	public void showSmallHistory(CaseHistoryPanel caseHistoryPanel)
	{	 if(m_SmallXMode) return;
		// Does nothing in small X mode, where the history column is missing. The small history
		// gets half the status text height, so a 400-pixel pane gives 200.
		Dimension d = this.m_StatusTextPane.getSize();
		// The scroll pane is taken out of the notes panel before it becomes a tab, because a Swing
		// component can have only one parent.
		if(caseHistoryPanel.getPanel().getComponent(0) instanceof JScrollPane)
		{
			caseHistoryPanel.getPanel().remove(0);
		}

		m_SmallHistory.addTab(ResDR.TAB_HISTORY,caseHistoryPanel.getScrollPanel());
		m_SmallHistory.setVisible(true);
		d.height/=2;
		m_SmallHistory.setMinimumSize(d);
		m_SmallHistory.setPreferredSize(d);
	}

	public void hideSmallHistory(CaseHistoryPanel caseHistoryPanel)
	{
		if(m_SmallXMode) return;
		// Removes the tab only while the small history is showing, then puts the scroll pane back
		// at index 0 if the notes panel lacks it. This reverses showSmallHistory.
		if(this.m_SmallHistory != null && this.m_SmallHistory.isShowing())
		{
			this.m_SmallHistory.setVisible(false);
			this.m_SmallHistory.removeTabAt(0);
			this.m_NGFHistory.revalidate();
		}
		if(!(caseHistoryPanel.getPanel().getComponent(0) instanceof JScrollPane))
			caseHistoryPanel.getPanel().add(caseHistoryPanel.getScrollPanel(),0);
	}


	/**
	 * Builds the lower screen inside the clinical panel created by createUI. The lower screen has
	 * a history tab, planning and progress tabs when licensed, and an ergonomics tab. Call this
	 * after createUI, because it uses the plan panel, the ergonomics panel, the radiology
	 * controller and the notes popup.
	 */
	public void addImagingComponent(JComponent origImgs,JComponent overview)
	{
	  JPanel bottomPanel_Parent = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	  bottomPanel_Parent.setOpaque(false);
   	  bottomPanel_Parent.setPreferredSize(new Dimension(9999,9999));
  	  bottomPanel_Parent.setMaximumSize(new Dimension(9999,9999));
  	  m_ClinicalPanel.add(bottomPanel_Parent);

	  m_BottomPanel = new JTabbedPane();
   	  final JPanel wrapper = new JPanel();
   	  wrapper.setLayout(new BoxLayout(wrapper,BoxLayout.X_AXIS));
   	  wrapper.setOpaque(false);
  	  bottomPanel_Parent.add(wrapper);
  	  // Stores the notes popup menu as a client property on the bottom tab pane.
  	  m_BottomPanel.putClientProperty("ROMEXIS_TABBEDPANE_CONTEXTMENU",m_DentalNotesPanel.getPopupMenu());
  	  if(m_SmallYMode)
  		  m_BottomPanel.setTabPlacement(SwingConstants.LEFT);
  	  m_BottomPanel.setOpaque(false);

  	  // Without planning, the ergonomics panel goes in slot 0. A null ergonomics panel is dropped
  	  // by the AlwaysShowingPanel constructor. Tab 1 is marked normal only when planning adds its
  	  // own tab there.
  	  JComponent[] tabPanels = new JComponent[2];
  	  int iLength = 0;
	    if (m_PlanningEnabled)
		{tabPanels[0] = (JComponent)m_TreatmentPlanPanel2.getSelectedPlanPanel();
		 iLength++;
		}
		if (m_ErgoEnabled)
			tabPanels[iLength] = m_ErgoPanel;
		else
			tabPanels[iLength] = null;

  	  m_ImgPanel = new AlwaysShowingPanel(m_BottomPanel,tabPanels,
  			  iLength>0 ? new int[] { 1 } : null);

  	  m_ImgPanel.setOpaque(false);
  	  m_ImgPanel.setLayout(new BoxLayout(m_ImgPanel,BoxLayout.X_AXIS));
  	  m_ImgPanel.setAlignmentY(Component.TOP_ALIGNMENT);
  	  m_OrigImgPanel = (JPanel)origImgs;
  	  m_OrigImgPanel.setOpaque(false);
  	  m_OrigImgPanel.setAlignmentY(Component.TOP_ALIGNMENT);
  	  m_ImgPanel.add(m_OrigImgPanel);

  	  m_OverviewPanel = (JPanel)overview;
  	  m_OverviewPanel.setAlignmentY(Component.TOP_ALIGNMENT);
  	  // The same panel listens for tab selection and for resizes, which keeps its content and size
  	  // in step with the tab pane.
  	  m_BottomPanel.addChangeListener(m_ImgPanel);
  	  m_BottomPanel.addComponentListener(m_ImgPanel);

  	  m_BottomPanel.setAlignmentX(0f);
      m_BottomPanel.setAlignmentY(Component.TOP_ALIGNMENT);
      m_BottomPanel.addTab(ResDR.TAB_HISTORY,m_ImgPanel);
      m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_HISTORY),TAB_BLUE);


      // Planning adds tab 1, which is the plan itself, and tab 2, an empty placeholder that
      // AlwaysShowingPanel fills with the plan panel. The plan content is shown only while tab 1
      // is selected.
      if (m_PlanningEnabled)
      {
      m_BottomPanel.addTab(ResDR.TAB_PLANNING,m_TreatmentPlanPanel2);
      m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_PLANNING),TAB_BLUE);
      m_ProgressPanel = m_TreatmentPlanPanel2.getSelectedPlanPanel();
      m_BottomPanel.addTab(ResDR.TAB_PROGRESS,new JLabel(" ")); // merely serves as a place holder
      m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_PROGRESS),TAB_BLUE);
      m_BottomPanel.getModel().addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent gListener)
      {if (m_BottomPanel.getSelectedIndex() == 1) // if clicked on Planning tab

      m_TreatmentPlanPanel2.showPlanContent(true); // show the Plan Content Panel

      else
      {
      m_TreatmentPlanPanel2.showPlanContent(false); // hide the Plan Content Panel
      }

      } }
 	  );
      }
      // A placeholder at index 3 when planning is enabled; AlwaysShowingPanel then swaps the
      // ergonomics panel in for it.
      if (m_ErgoEnabled && !m_Standalone)
      {
      m_BottomPanel.addTab(ResDR.TAB_ERGO,new JLabel(" ")); // merely serves as a place holder
      m_BottomPanel.setBackgroundAt(m_BottomPanel.indexOfTab(ResDR.TAB_ERGO),TAB_BLUE);
      }

  	 // A narrow column, 12 pixels wide and up to 9999 tall, holds the expand and collapse buttons
  	 // between the image panes and the overview.
  	 JPanel radPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
  	 radPanel.setOpaque(false);

	// Expand collapses the overview, while Collapse hides the notes. expandCollapse restores both
	// when either one is already hidden.
	AbstractAction actionExpand = new AbstractAction()
	{ public void actionPerformed( ActionEvent ev ) { expandCollapse(true); }
	};
    AbstractAction actionCollapse = new AbstractAction()
	{ public void actionPerformed( ActionEvent ev ) { expandCollapse(false); }
	};
	m_Expand = new JButton(actionExpand);
	m_Expand.setToolTipText(sytavio.res.ResDR.TIP_CH_EXPAND);
	m_Expand.setIcon(m_ExpandRight);
	m_Expand.setRolloverEnabled(true);
	m_Expand.setRolloverIcon(m_ExpandRightRollover);
	m_Expand.putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
	m_Expand.setOpaque(false);

	final Dimension m_MaxSize = new Dimension(12,9999);
	Dimension m_ButtonSize = new Dimension(12,m_ExpandLeft.getIconHeight());
	m_Expand.setSize(m_ButtonSize);
	m_Expand.setPreferredSize(m_ButtonSize);
	m_Expand.setMinimumSize(m_ButtonSize);
	m_Expand.setMaximumSize(m_ButtonSize);
	radPanel.add(m_Expand);

	m_Collapse = new JButton(actionCollapse);
	m_Collapse.setToolTipText(sytavio.res.ResDR.TIP_CH_COLLAPSE);
	m_Collapse.setIcon(m_ExpandLeft);
	m_Collapse.setRolloverEnabled(true);
	m_Collapse.setRolloverIcon(m_ExpandLeftRollover);
	m_Collapse.putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
	m_Collapse.setOpaque(false);
	m_Collapse.setSize(m_ButtonSize);
	m_Collapse.setPreferredSize(m_ButtonSize);
	m_Collapse.setMinimumSize(m_ButtonSize);
	m_Collapse.setMaximumSize(m_ButtonSize);

	// Toggles the top part of the screen and swaps the icon and tooltip to match the state.
	AbstractAction actionCollapseUp = new AbstractAction()
    { public void actionPerformed( ActionEvent ev )
    { if (m_ClinicalPanelTop.isVisible())
     { m_ClinicalPanelTop.setVisible(false);
       m_CollapseUp.setIcon(m_ExpandDown);
       m_CollapseUp.setRolloverIcon(m_ExpandDownRollover);
       m_CollapseUp.setToolTipText(sytavio.res.ResDR.TIP_CH_COLLAPSE_DOWN);
     }
     else
     { m_ClinicalPanelTop.setVisible(true);
       m_CollapseUp.setIcon(m_ExpandUp);
       m_CollapseUp.setRolloverIcon(m_ExpandUpRollover);
       m_CollapseUp.setToolTipText(sytavio.res.ResDR.TIP_CH_EXPAND_UP);
     }
    }
	};
    m_CollapseUp = new JButton(actionCollapseUp);
    m_CollapseUp.setToolTipText(sytavio.res.ResDR.TIP_CH_EXPAND_UP);
    m_CollapseUp.setIcon(m_ExpandUp);
    m_CollapseUp.setRolloverEnabled(true);
    m_CollapseUp.setRolloverIcon(m_ExpandUpRollover);
    m_CollapseUp.putClientProperty("CYREREX_PLAIN_BUTTON","TRUE");
    m_CollapseUp.setOpaque(false);
    m_CollapseUp.setSize(m_ButtonSize);
    m_CollapseUp.setPreferredSize(m_ButtonSize);
    m_CollapseUp.setMinimumSize(m_ButtonSize);
    m_CollapseUp.setMaximumSize(m_ButtonSize);

    // A container without layout lets the collapse-up button sit over the tab strip.
    JPanel caseHistoryContainer = new JPanel();
    caseHistoryContainer.setOpaque(false);
    caseHistoryContainer.setLayout(null);
    wrapper.add(caseHistoryContainer);
    if (!m_SmallYMode) caseHistoryContainer.add(m_CollapseUp);
    caseHistoryContainer.add(m_BottomPanel);


    // The bottom tabs fill the wrapper, and the 15-by-15 collapse-up button sits 16 pixels in from
    // the right edge and 5 pixels down. Example: at a width of 800 it spans x 784 to 799. In small
    // Y mode the button sits in the narrow column instead.
    wrapper.addHierarchyListener(new HierarchyListener() {
	public void hierarchyChanged(HierarchyEvent arg0)
	{
		if (wrapper.isShowing())
	  { Dimension dim = wrapper.getSize();
		Insets ins = wrapper.getInsets();
		m_BottomPanel.setBounds(ins.left,ins.top,dim.width,dim.height);
		if (!m_SmallYMode) m_CollapseUp.setBounds(dim.width-16,ins.top+5,15,15);
	  }
	}
 	});

    wrapper.addComponentListener(new ComponentListener() {
	public void componentHidden(ComponentEvent e)	{ resize(); }
	public void componentMoved(ComponentEvent e)	{ resize(); }
	public void componentResized(ComponentEvent e)	{ resize(); }
	public void componentShown(ComponentEvent e)	{ resize(); }
	public void resize()
	{
		if (wrapper.isShowing())
	  { Dimension dim = wrapper.getSize();
	    Insets ins = wrapper.getInsets();
	    m_BottomPanel.setBounds(ins.left,ins.top,dim.width,dim.height);
	    if (!m_SmallYMode)
	    m_CollapseUp.setBounds(dim.width-16,ins.top+5,15,15);

	  }
	}
});


	radPanel.setSize(m_MaxSize);
	radPanel.setMaximumSize(m_MaxSize);
	radPanel.setPreferredSize(m_MaxSize);
	radPanel.add(m_Expand);
	radPanel.add(m_Collapse);
    if (m_SmallYMode) radPanel.add(m_CollapseUp);

	// The second radiology pane is registered under key 5 and is added only when a controller
	// exists.
	ConfigurableRootPane radPane = new ConfigurableRootPane();
	if (m_radController != null)
	{  m_radController.registerRootPane(5,radPane);
	   m_OrigImgPanel.add(radPane);
	}

	// The overview must be the last component, because AlwaysShowingPanel swaps only the last one.
	m_OrigImgPanel.add(radPanel);
	m_OrigImgPanel.add(m_OverviewPanel);

	m_ShowingPanel = m_OverviewPanel;
  }

	public MenuPanel getMenuPanel() { return m_MenuPanel; }
	public JComponent getMainPanel() { return m_MainPanel; }
	public JComponent getTreatmentPlanPanel() { return null; }
	public JComponent getToothHistoryPanel() { return null; }

	/**
	 * Reads global display settings into static fields, builds the model, view, notes panel and
	 * notes manager, and applies licenses. Proxies are not connected until init.
	 */
	public DentalRecord(boolean standalone,RootDesc desc,IRxApplication app)
	{ m_ClinicalContent = desc;

	  try
	  {m_TootNumberingSystem = RxSettings.getGN(100,0);
	   m_ShowLargePerio = RxSettings.getGN(333,0)!=0;
	   m_CreateApprovalNote = RxSettings.getGN(334,0)!=0;
	   m_CreateExportNote = RxSettings.getGN(336,1)!=0;
	   m_CreatePrintoutNote = RxSettings.getGN(337,1)!=0;
	   m_2PointEnabled = RxSettings.getGN(338,1)!=0;
	   m_4PointEnabled = RxSettings.getGN(339,1)!=0;
	   m_6PointEnabled = RxSettings.getGN(340,1)!=0;
	   m_UnapprovedNotesWarningEnabled = RxSettings.getGN(335,0)!=0;
	  }
	  catch(RuntimeException x) { x.printStackTrace(System.out);
	    			   m_TootNumberingSystem = 1;
	  			 }

	  m_Standalone = standalone;
	  // Standalone mode forces numbering system 0, large perio and menu guidance, whatever the
	  // settings say.
	  if (m_Standalone)
		{ m_TootNumberingSystem = 0;
	  	  m_ShowLargePerio = true;
	  	  ProgressMenuView.m_ShowMenuGuidance = true;
	  	}

	  // the actual object instances
	  m_Model = new Mouth(this);
	  // Model and view refer to each other. The notes panel is the first patient change listener,
	  // so it hears of a new patient first.
	  m_View = new View(m_Model);
	  m_Model.setView(m_View);
	  m_DentalNotesPanel = new CaseHistoryPanel(false,m_Model,this);
	  addPatientChangeListener(m_DentalNotesPanel);

	  m_DentalNotesMgr = new DentalNotesMgr(standalone,this);


	  // then the base settings
	  if (app != null)
	  {   if (app.isModuleOrFeatureLicensed(25))
	  	  {  m_HistoryMgrEnabled = false;
	  		 // When feature 25 is licensed, history, mucosal, occlusal and planning are all turned
	  		 // off. Otherwise features 13, 15, 16 and 14 each decide one of them.
	  		 m_MucosalEnabled = false;
	  		 m_ExtraoralEnabled = false;
	  		 m_PlanningEnabled = false;
	  	  }
	  	  else
		  {  m_HistoryMgrEnabled = app.isModuleOrFeatureLicensed(13);
		  	 m_MucosalEnabled = app.isModuleOrFeatureLicensed(15);
		  	 m_ExtraoralEnabled = app.isModuleOrFeatureLicensed(16);
		  	 m_PlanningEnabled = app.isModuleOrFeatureLicensed(14);
		  }
	  }

	  // derivative settings
	  if (m_HistoryMgrEnabled) m_MedicalHistory = new MedHistManager(this,standalone);
	}

	private TreatmentPlan m_treatmentPlan;
	private int m_TreatmentPlanID = 0;
	public int getTreatmentPlanID() { return m_TreatmentPlanID; }

    /**
     * Stores the module and the proxies, then connects the history manager when there is one, the
     * notes manager and the materials manager. A false esup turns ergonomics off before createUI
     * reads the flag.
     */
    public void init(DRModule drm_Module,IBaseProxy m_BaseProxy,IDentalRecordProxy dProxy,IResourceProxy resProxy,boolean esup)
	{
	  m_Module = drm_Module;
	  this.m_BaseProxy = m_BaseProxy;
	  m_DentalRecordProxy = dProxy;
	  m_ResourceProxy = resProxy;
	  if (m_MedicalHistory != null)
	  m_MedicalHistory.connectViaProxy(m_DentalRecordProxy,m_ResourceProxy);
	  m_DentalNotesMgr.connectViaProxy(m_DentalRecordProxy,m_ResourceProxy);
	  MaterialsMgr.connectViaProxy(m_DentalRecordProxy);
	  if (!esup) m_ErgoEnabled = false;
	 }

	public IRxApplication getApp() { if (m_Module != null) return m_Module.getApp(); return null; }
	public Mouth getModel() { return m_Model; }

	/**
	 * Standalone mode clears the mock-up. Otherwise the request goes to the imaging services,
	 * which stay null until init supplies a module.
	 */
	public void clearImageSelection()
	{  if (m_ImageSelectionMockup != null) { m_ImageSelectionMockup.clearSelection(); return; }
		getDRImaginServices().clearImageSelection();
	}

	public void creatTreatmentPlanState(int defaultTeethState) { }

	/**
	 * Asks the proxy for all plans of the current patient and sorts them by plan ID in ascending
	 * order. A patient must be set. Any proxy failure is printed and returns null.
	 */
	public LinkedList<TreatmentPlan>  getPlans()
	{   TreatmentPlan treatmentPlan = new TreatmentPlan();
	    LinkedList<TreatmentPlan> treatmentPlans;

	    treatmentPlan.setPatientID(m_CPatient.getPerson().getPersonID());
	    try { treatmentPlans =m_DentalRecordProxy.selectTreatmentPlans(treatmentPlan);
  		      class PlanComparator implements Comparator<TreatmentPlan>
  			  { public int compare(TreatmentPlan t0,TreatmentPlan t1)
  				{ return t0.getPlanID()-t1.getPlanID(); }
  			  }

  			  Collections.sort(treatmentPlans,new PlanComparator());
  			  return treatmentPlans;
  			}
  		  catch (Exception x) { x.printStackTrace(System.out);}
  		  return null;
	}

	public LinkedList<TreatmentPlan>  getPlanHistory(TreatmentPlan pln)
	{   TreatmentPlan tPlan = new TreatmentPlan();
	    LinkedList<TreatmentPlan> treatmentPlans;
	    // A plan with reference 0 has no history, so it is returned alone in a new list without
	    // calling the server.
	    if (pln.getPlanRef() == 0)
	    { treatmentPlans = new LinkedList<TreatmentPlan>();
	      treatmentPlans.add(pln);
	      return treatmentPlans;
	    }
	    tPlan.setPlanRef(pln.getPlanRef());
	    // Otherwise every plan that shares the reference is fetched and sorted by plan ID, with
	    // null on failure.
	    try { treatmentPlans =m_DentalRecordProxy.selectTreatmentPlans(tPlan);
  		      class PlanComparator implements Comparator<TreatmentPlan>
  			  { public int compare(TreatmentPlan t0,TreatmentPlan t1)
  				{ return t0.getPlanID()-t1.getPlanID(); }
  			  }
  			  Collections.sort(treatmentPlans,new PlanComparator());
  			  return treatmentPlans;
  			}
  		  catch (Exception x) { x.printStackTrace(System.out);}
  		  return null;
	}

	/**
	 * Fetches the attributes of one plan, sorted by attribute ID in ascending order, or returns
	 * null on any failure.
	 */
	public LinkedList<PlanAttr>  getPlanAttrs(TreatmentPlan pln)
	{   PlanAttr pAttr = new PlanAttr();
	    LinkedList<PlanAttr> planAttrs;
	    pAttr.setPlanID(pln.getPlanID());
	    try { planAttrs =m_DentalRecordProxy.selectPlanAttrs(pAttr);
  		      class AttrComparator implements Comparator<PlanAttr>
  			  { public int compare(PlanAttr t0,PlanAttr t1)
  				{ return t0.getAttrID() - t1.getAttrID(); }
  			  }

  			  Collections.sort(planAttrs,new AttrComparator());
  			  return planAttrs;
  			}
  		  catch (Exception x) { x.printStackTrace(System.out);}
  		  return null;
	}

	/**
	 * Inserts the attributes in order and returns the stored copies. Every ID is reset to 0 before
	 * insertion. If an insert fails, the list holds only those stored before the failure.
	 */
	public LinkedList<PlanAttr> instertPlanAttrs(LinkedList<PlanAttr> pAttrs)
	{
	  LinkedList<PlanAttr> planAttrs = new LinkedList<PlanAttr>();
	  try
	  {  PlanAttr lastAttr = null;
		 for (PlanAttr pAttr:pAttrs)
	 	 { // attribute types in this range refer to the previously inserted attribute
	 	   // Types 100 to 132 point back to the last plain attribute, whose stored ID goes into
	 	   // their double value. Example: plain A stored as 57, then types 105 and 110, gives both
	 	   // the value 57. Each linked entry needs a plain one before it in the list.
	 	   if (pAttr.getAttrType()>= 100 && pAttr.getAttrType() <=132)
	 	   { pAttr.setDoubleValue(lastAttr.getAttrID());
	 	     pAttr.setAttrID(0);
	 	     planAttrs.add(m_DentalRecordProxy.insertPlanAttr(pAttr));
	 	   }
	 	   else
	 	   { pAttr.setAttrID(0);
	 	     lastAttr = m_DentalRecordProxy.insertPlanAttr(pAttr);
	 	     planAttrs.add(lastAttr);
	 	   }
	 	 }
	 	}
	 	catch (Exception x)
	 	{ x.printStackTrace(System.out); }
	 	return planAttrs;
   	}


	/**
	 * Fills in the updating user, the patient, the local date and time, the reference and the
	 * title. The inserted plan is returned and also kept as the current plan. Errors are printed
	 * and shown in a dialog, and null is returned.
	 */
	public TreatmentPlan createTreatmentPlan(String title,int patID,int ref)
	{
  	  TreatmentPlan tPlan = new TreatmentPlan();
  	  try
  	  { tPlan.setUpdatedBy(getCUser().getPersonID());
  	    tPlan.setPatientID(patID);
  	    RxDateTime dt = RxTimeTools.getRxDateTime();
  	    tPlan.setUpdatedDate(dt.m_Date);
  	    tPlan.setUpdatedTime(dt.m_Time);
  	    tPlan.setPlanRef(ref);
  	    tPlan.setPlanTitle(title);
  	    System.out.println("DentalRecord:createTreatmentPlan:"+title);
  	    m_treatmentPlan =  m_DentalRecordProxy.insertTreatmentPlan(tPlan);
  	    return m_treatmentPlan;
  	  }
  	  catch(Exception x)
  	  { x.printStackTrace(System.out);
  	    JOptionPane.showMessageDialog(null,"createTreatmentPlan error\n"+x.getMessage(),"Romexis",JOptionPane.ERROR_MESSAGE);
  	  }
  	  return null;
	}

	/**
	 * Sends the plan together with a copy whose status is 3, so the proxy records the change
	 * rather than removing the row.
	 */
	public void deleteTreatmentPlan(TreatmentPlan treatmentPlan)// Only change status to deleted
	{
	    TreatmentPlan newPlan = new TreatmentPlan(treatmentPlan);
	    newPlan.setStatus(3);
	    try
  	    { newPlan.setUpdatedBy(getCUser().getPersonID());
  	      RxDateTime dt = RxTimeTools.getRxDateTime();
  	      treatmentPlan.setUpdatedDate(dt.m_Date);
  	      treatmentPlan.setUpdatedTime(dt.m_Time);

  	      System.out.println("DentalRecord:deleteTreatmentPlan:"+treatmentPlan.getPlanTitle());
  	      m_treatmentPlan = m_DentalRecordProxy.updateTreatmentPlan(treatmentPlan,newPlan);
      }
  	 catch(Exception x)
  	  { x.printStackTrace(System.out);
  	    JOptionPane.showMessageDialog(null,"deleteTreatmentPlan error\n"+x.getMessage(),"Romexis",JOptionPane.ERROR_MESSAGE);
  	  }
	}

	/**
	 * The update receives the original plan and a copy of it. The current user is written as the
	 * updater only when the plan is selected.
	 */
	public void updateTreatmentPlan(TreatmentPlan treatmentPlan,boolean selected)
	{

		  TreatmentPlan newPlan = new TreatmentPlan(treatmentPlan);
	    try
  	    { if (selected)  newPlan.setUpdatedBy(getCUser().getPersonID());

  	      System.out.println("DentalRecord:updateTreatmentPlan:"+treatmentPlan.getPlanTitle()+":planid:"+treatmentPlan.getPlanID()+":planref:"+treatmentPlan.getPlanRef());
  	      m_treatmentPlan = m_DentalRecordProxy.updateTreatmentPlan(treatmentPlan,newPlan);
  	    }
  	  catch(Exception x)
  	  { x.printStackTrace(System.out);
  	    JOptionPane.showMessageDialog(null,"updateTreatmentPlan error\n"+x.getMessage(),"Romexis",JOptionPane.ERROR_MESSAGE);
  	  }
	}


	/**
	 * Saves the open plan and detaches it from the patient, then closes pending history edits,
	 * notes and perio entry before the screen goes away.
	 */
	public void doExit()
	{
	  // if the plan panel is currently is saving plan, need to wait until its done
	  if (getTreatmentPlanPanel2() != null)
	  {
	  // Waits in 100-ms steps for at most 100 checks, about 10 seconds, for a plan save already in
	  // progress, then saves again regardless.
	  if (getTreatmentPlanPanel2().m_SavingPlan)
	  {  System.out.println("DentalRecord:doExit:waiting...");
		 int ll = 0;
	  	 do{try { Thread.sleep(100); } catch(InterruptedException ee) {}} while(getTreatmentPlanPanel2().m_SavingPlan && ++ll < 100);
	  	}
	  getTreatmentPlanPanel2().savePlan(false,null,false);
	  getTreatmentPlanPanel2().setPatient(null);
	  }
	  // commit changes of medical history
	  if(this.m_MedicalHistoryPanel != null)
		  m_MedicalHistoryPanel.stopAllEditing();
	  // Unsaved history is saved without asking here; canClose is where the user is given a
	  // choice.
	  if (getMedicalHistoryMgr()!=null)
	  if (getMedicalHistoryMgr().isDirty()) getMedicalHistoryMgr().commitSave();
	  if (getDentalNotesMgr() != null) getDentalNotesMgr().updateDatabase();

	  {PerioButtonsPanel pb = getMenuPanel().getPerioButtonsPanel();
	   // The perio entry is closed and saved only when its start buttons are not active.
	   if (!pb.m_StartButtons) // if no restart, no save
	   getMenuPanel().getPerioButtonsPanel().closeAndCommit();}
	}

	/**
	 * Each patient change listener can veto in registration order, and the first false stops the
	 * check. After that the user is asked about unsaved history.
	 */
	public boolean canClose()
	{ Iterator<IPatientChangeListener> it = m_PatientChangeListeners.iterator();
      while (it.hasNext())
      { if (!it.next().canClose()) return false; }
	  return promptSaveHistory();
	}
	/**
	 * Finishes any open cell edits first so they count as unsaved changes. Returns true when there
	 * is nothing to save, when the user saves, or when the user continues or closes the dialog.
	 */
	private boolean promptSaveHistory()
	{
	  // stop editing cells
	  if(this.m_MedicalHistoryPanel != null)
		  m_MedicalHistoryPanel.stopAllEditing();
 	  if (getMedicalHistoryMgr()!=null) // ATTENTION, MEDICAL HISTORY MANAGER COULD BE NULL
	  if (getMedicalHistoryMgr().isDirty())
	  { Object[] options = { "Save Changes", "Continue Anyway", "Cancel" };
			   int rc = JOptionPane.showOptionDialog
			   			 (m_MainFrame,"Please review the changes in the Medical/Dental History Screen and Save or Revert.",
			   					   "You Have Unsaved Medical/Dental History Entries",
			   					   JOptionPane.YES_NO_CANCEL_OPTION,
			   					   JOptionPane.QUESTION_MESSAGE,
			   					   null,options, options[2]);
			   if (rc==JOptionPane.YES_OPTION) { getMedicalHistoryMgr().commitSave(); return true; }
			   if (rc==JOptionPane.CANCEL_OPTION) return false;
		  }
		return true;
	}

	/**
	 * Compares each tab's component by identity and returns -1 when the component is not a tab of
	 * the pane.
	 */
	private int getTabIndex(JTabbedPane tab,Component comp)
	{ for (int ll = 0;ll < tab.getTabCount();ll++)
	  if (tab.getComponentAt(ll)==comp) return ll;
	  return -1;
	}

	public CUser getUser() { return m_CUser; }

	/**
	 * Passes the user to the history manager. Permission 1 decides whether the notes panel offers
	 * the unapprove item; a null user leaves that item unchanged.
	 */
	public void setUser(CUser user)
	{ m_CUser = user;
      if (m_MedicalHistory!=null) m_MedicalHistory.setUser(m_CUser);
      if (m_DentalNotesPanel != null)
      if (m_CUser != null)
      m_DentalNotesPanel.showUnApproveItem(m_CUser.hasPermission(1));
	}

    /**
     * Applies tab permissions, resets the menus, and tells every listener about the new patient.
     * For a real patient outside standalone mode, it can then lock the record. A null patient
     * clears the tooth model and the plan notes first.
     */
    public void setPatient(CPatient patient)
   	{
      CaseHistoryTreeCellRenderer.clearCache(); // get rid of cached images
   	  if (patient==null) { m_Model.clear();   // clear the tooth model
   	  					   if (m_TreatmentPlanPanel2 != null)
   	  					   m_TreatmentPlanPanel2.clearNotes();
       					 }

   	  // Permissions 61 and 62 are tested only when a user is set; with no user, both tabs end up
   	  // disabled.
   	  boolean hviewer=m_CUser != null?m_CUser.hasPermission(61):false;
      boolean heditor=m_CUser != null?m_CUser.hasPermission(62):false;
   	  // The history tab is enabled with either permission and greyed when the user has neither.
   	  if (m_MedicalHistory != null && !m_Standalone)
	  {  int ll = getTabIndex(m_ClinicalViewsTabbedNotebook,m_MedicalHistoryPanel);
	  	 if (ll>=0)
	  	 {
	  	  // depends on permissions, deactivates the whole history tab if appropriate
		  m_ClinicalViewsTabbedNotebook.setEnabledAt(ll,(hviewer || heditor));
		  if (!hviewer && !heditor) m_ClinicalViewsTabbedNotebook.setBackgroundAt(ll,BACKGROUND);
		  else m_ClinicalViewsTabbedNotebook.setBackgroundAt(ll,TAB_BLUE);
	  	 }

	  }
   	 if (!m_Standalone)
   	 {
   	  int ll = getTabIndex(m_ClinicalViewsTabbedNotebook,m_ClinicalPanel);
   	  if (ll>=0)
	  {
       m_ClinicalViewsTabbedNotebook.setEnabledAt(ll,(hviewer || heditor));
   	  }

   	}

      // The first child of the buttons panel must be a tab pane. Its tabs follow permission 62
      // alone, and the first one is selected.
      m_MenuPanel.deactivateAllMenus(); // deactivate the top-layer access
      if(m_MenuButtonsPanel.getComponents().length > 0)
      {
	      JTabbedPane tab = (JTabbedPane)m_MenuButtonsPanel.getComponents()[0];
	      for (int ll = 0;ll<tab.getTabCount();ll++) tab.setEnabledAt(ll,heditor);
		  tab.setSelectedIndex(0);
      }

      //reset to the medical history after each patient change
      if(m_MedicalHistory != null)
      	m_ClinicalViewsTabbedNotebook.setSelectedComponent(this.m_MedicalHistoryPanel);

      m_CPatient = patient;
      	{Iterator<IPatientChangeListener> it = m_PatientChangeListeners.iterator();
         // Each listener runs inside its own try, so one failing listener does not stop the rest
         // from getting the patient.
         while (it.hasNext())
    	 try					{ IPatientChangeListener listener = it.next();
    				  			  listener.setPatient(m_CPatient);
    				  			}
         catch (Exception x)	{ x.printStackTrace(System.out); }
      	}
      if (m_CPatient == null || m_Standalone) return;

      // check for non-interpreted images inside up/low time range and lock the record
      // if no authorization to access
      {int read_only_after = RxSettings.getGN(341,-1); // greater than x
       int read_only_to = RxSettings.getGN(342,999999999); // less than x
       int read_only_delay = RxSettings.getGN(343,0);

       // Setting 341 above 0 turns the check on. An image is checked when its age in days lies
       // strictly between settings 341 and 342. Example: with 30 and 365, a 40-day-old image is
       // checked and a 30-day-old one is not.
       if (read_only_after > 0)
       { System.out.println("DentalRecord:setPatient:check for image interpretation:"+read_only_after+":"+read_only_to);
       	 LinkedList<ImageInfo> iis = m_Module.getPatientImages();

       	 Iterator<ImageInfo> it = iis.iterator();
       	 while (it.hasNext())
       	 { ImageInfo ii = it.next();
       	   // Image types 4, 5, 7, 8 and 9 are never checked.
       	   if (ii.getImageType() == 5) continue;
       	   if (ii.getImageType() == 4) continue;
       	   if (ii.getImageType() == 7) continue;
       	   if (ii.getImageType() == 9) continue;
       	   if (ii.getImageType() == 8) continue;

       	   int days_since = RxTimeTools.getDateDiff(ii.getImageDate(),RxTimeTools.getDateInt());
       	   if (days_since > read_only_after && days_since < read_only_to)
       	   { // this image needs an interpretation

       	   	 int interpreted = 0; // assume not

       	   	 Iterator<ADentalNote> nit = m_DentalNotesMgr.getDentalNotes().iterator();
       	   	 while (nit.hasNext())
       	   	 { ADentalNote adn = nit.next();
       	   	   boolean in_context = false; // assume image ref not applicable
       	   	   // A note is about the image when its study contains the image, or when the note has
       	   	   // no study and names the image directly.
       	   	   if (adn.getStudyID() != 0)
       	   	   in_context = MenuViewItem.foundInStudies(ii.getImageID(),adn.getStudyID(),
       	   			   								m_Module.getImaginServices().getStudies());
       	   	   else if (adn.getImageID() == ii.getImageID())
       	   		in_context = true;

       	   	   // A note counts only if its menu path still resolves in the current clinical
       	   	   // content. It then needs to be a radiological finding, or an approved,
       	   	   // non-diagnostic image evaluation that still applies.
       	   	   if (in_context)
       	   	   { DentalMenuItem mroot = adn.getMenuPath().getFinalNode(m_ClinicalContent);
        		 if (mroot != null)
        		 {
    		 		 if (adn.getNoteType()== NoteTypeType.RADIOLOGICAL_FINDING)
    		 		 { interpreted = 1; break; }

        		 	 // an approved, non-diagnostic image evaluation that still applies counts as interpretation
        		 	 if (adn.getApprovalState() == ApprovalStatus.APPROVED)
        		 	 if (adn.getNoteType() == NoteTypeType.IMAGE_EVALUATION)
        		 	 if (adn.isDiagnostic() == false)
        		 	 if (adn.getNoLongerApplies() == false)
        		 	 { interpreted = 1; break; }
        		 }
       	   	   }
       	   	 } // end of note iterator

          // without interpretation, require authorization or close the record
          if (interpreted == 0 && !m_CUser.hasPermission(54)
       			   && !m_CUser.hasPermission(1)
       			   && !m_CUser.hasPermission(172))
          {  int read_only_delayed = 0; // assume not
             // A positive delay skips the lockout while the most recent unlock note is younger
             // than the delay. Example: delay 7 and an unlock 3 days ago skip it, and checking
             // moves on to the next image.
             if (read_only_delay > 0)
             { int min_days_since_open_note = 9999999;

               Iterator<ADentalNote> mit = m_DentalNotesMgr.getDentalNotes().iterator();
               while (mit.hasNext())
               { ADentalNote adn = mit.next();
                 // did we swipe open yet?
                 if (adn.getNoteType() == NoteTypeType.LOCKOUT_OPEN)
                 { int days_since_open = RxTimeTools.getDateDiff(adn.getRecordedDate(),RxTimeTools.getDateInt());
                   if (days_since_open < min_days_since_open_note)
                   	   min_days_since_open_note = days_since_open;
                 }
               }

               if (min_days_since_open_note < read_only_delay)
               { System.out.println("DentalRecord:setPatient:record swiped open since:"+min_days_since_open_note+":"+read_only_delay);
                 read_only_delayed = 1;
               }
             }

             // The approval dialog asks for someone with permission 54 or 1. When granted, the
             // method returns at once, so the remaining images are not checked in this call.
             if (read_only_delayed == 0)
             {
             String image_refs = MenuViewItem.formImageRefString(ii);
             String help = "<html>This Patient Record has been locked out due to Uninterpreted patient images: "+image_refs;

             getApproveDialog().setTitle("Patient Record Locked Out");
             getApproveDialog().setHelpText(help+"<br>Authorize Access To Patient Record.");

             getApproveDialog().pack();
             CUser override = getApproveDialog().getApproval(m_MainFrame, false);
             // if authorized, record the opening
             if (override != null)
             if (override.hasPermission(54) || override.hasPermission(1))
             { System.out.println("DentalRecord:setPatient:authorization to access granted");

               // write the 'unlock' note only when the delay is enabled
               if (read_only_delay > 0)
               {
               	 // When the delay is enabled, an unlock note is written from the authorize-open
               	 // template, with the approver's name as input text, which starts the delay
               	 // period.
               	 DentalMenuItem m_TemplateMenuItem = m_ClinicalContent.getMenu(sytavio.menueditor.MenuRoot.AUTHORIZE_OPEN_MENU_ID);
               	 MenuViewItem MV = new MenuViewItem(this,"",m_TemplateMenuItem);
               	 m_MenuPanel.setNoteType(NoteTypeType.LOCKOUT_OPEN);
               	 MV.setInputText(DentalNotesMgr.getName(override.getPersonID()));
               	 MV.generateDentalNote(this,m_Model.getCurrentSelection(),override.getPersonID(),0,false,false);
               }

               return;
             } // end of authorization check

             // Without authorization the patient is closed on a later event, so that setPatient
             // and its listeners finish before the application drops the patient.
             SwingUtilities.invokeLater(new Runnable()
             {
              public void run()
               { m_Module.getApp().closePatient();
                 m_Module.getApp().setActivePatient(null);
               }
             });
             return;
             } // end of delay check
          }
       	   }
       	 } // end of iterator loop

       }
      }
   	}

	/**
	 * The images go to the radiology controller under the key "record".
	 */
	public void setImageSelection(LinkedList<CImage> imageSelection)
	{   m_radController.setSelectedImages("record",imageSelection); }

    public CPatient getCPatient() { return m_CPatient; }
    public CUser getCUser() { return m_CUser; }

	/**
	 * Listeners are notified in the order they were added, and a listener can be added more than
	 * once.
	 */
	public void addPatientChangeListener(IPatientChangeListener l) { m_PatientChangeListeners.add(l); }
    private LinkedList m_PatientChangeListeners  = new LinkedList();

    public DentalNotesMgr getDentalNotesMgr() { return m_DentalNotesMgr; }
    public int getCurrentTreatmentPlanID() { return m_TreatmentPlanID; }

	public void setCurrentTreatmetPlanID(int ref)
	{
		if (ref != m_TreatmentPlanID) m_TreatmentPlanID = ref;
    }

    public ToothGraphicsPanel getToothGraphicsPanel() { return m_ToothGraphics; }
    public JPanel getOdontogramPanel() { return m_ToothGraphicsPanel; }
    public JPanel getMenuButtonsPanel() { return m_MenuButtonsPanel; }
    public void showMaterialInfoDialog(ADentalNote n) { m_MaterialInfoDialog.showDialog(n); }

    /**
     * Assumes planning is enabled, since tab 1 is the planning tab only in that case.
     */
    public void showTxPlanTab()
    { m_BottomPanel.setSelectedIndex(1);
      m_TreatmentPlanPanel2.showTab(0);
    }

	public IDentalRecordProxy getDentalRecordProxy() { return m_DentalRecordProxy; }
	public IResourceProxy getResourceProxy() { return m_ResourceProxy; }

	/**
	 * The static numbering system chooses the table: 1 gives ADA, 0 gives FDI, and any other value
	 * gives "?". Each table is split into primary and permanent teeth.
	 */
	public static String toothName(ToothSiteType toothSite,boolean primary)
	{  if (m_TootNumberingSystem == 1)
		return (primary ? m_ToothToADAPrimary : m_ToothToADA).get(toothSite);
	   else if (m_TootNumberingSystem == 0)
	    return (primary ? m_ToothToFDIPrimary : m_ToothToFDI).get(toothSite);
	   else
	     return "?";
	}

// P R I M A R Y
	static
	{	m_ToothToFDIPrimary = new ToothStringConstArray(
			new String[][] {
							{ "51","52","53","54","55","56","57","58" },
					        { "61","62","63","64","65","66","67","68" },
					        { "71","72","73","74","75","76","77","78" },
					        { "81","82","83","84","85","86","87","88" }
						   });
		// Each table has four rows of eight names, which ToothStringConstArray looks up by
		// ToothSiteType.
		m_ToothToFDI = new ToothStringConstArray(
			new String[][] {
							{ "11","12","13","14","15","16","17","18" },
					        { "21","22","23","24","25","26","27","28" },
					        { "31","32","33","34","35","36","37","38" },
					        { "41","42","43","44","45","46","47","48" }
						   });
	    // Each primary ADA row has five letters followed by "?" for the three positions that have
	    // no name.
	    m_ToothToADAPrimary = new ToothStringConstArray(
	    	new String[][] {
	     					{ "E","D","C","B","A","?","?","?" },
	     					{ "F","G","H","I","J","?","?","?" },
	     					{ "O","N","M","L","K","?","?","?" },
	     					{ "P","Q","R","S","T","?","?","?" }
	     				   });

		m_ToothToADA = new ToothStringConstArray(
			new String[][] {
							{ "8","7","6","5","4","3","2","1" },
					        { "9","10","11","12","13","14","15","16" },
					        { "24","23","22","21","20","19","18","17" },
					        { "25","26","27","28","29","30","31","32" }
						   });
	}

}
