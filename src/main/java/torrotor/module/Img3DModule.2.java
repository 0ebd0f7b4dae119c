package torrotor.module;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import belsatec.cloud.ICloudSteward;
import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.implant.AbutmentDialog;
import belsatec.implant.ImplantLibrary;
import belsatec.implant.ImplantLibraryDlg;
import belsatec.implant.ImplantPropertiesDlg;
import belsatec.uikit.RxPanel;
import torrotor.implant.HUDlg;
import torrotor.implant.ImplantModel;
import torrotor.implant.PlanController;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.UserSettingsDlg;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.AbstractUI;
import torrotor.ui.VoxelCubeUI;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel
		implements IRxImagingModule, IImageLoadListener, I3DImagingServices,ICloudSteward{

	/***
	 * Current patient
	 */
	public CPatient  					m_CPatient;
	protected CUser   					m_CUser;
	/**
	 * Enabled only while a patient is set; setPatient skips null entries.
	 */
	protected LinkedList<AbstractButton> m_Buttons = new LinkedList<AbstractButton>();
	
	protected boolean					m_SectionalEnabled = false;
	protected boolean					m_ImplantEnabled = false;
	protected boolean					m_TMJEnabled = true;
	protected boolean					m_SurfaceScanEnabled = true;
	protected boolean					m_CompareEnabled = false;
	protected boolean                   m_ProFaceEnabled = false;
	protected boolean                   m_JawTrackingEnabled = false;
	
	/**
	 * Card positions passed to setIndex; 0 is the volume list and 1 the explorer, as the popup
	 * menu uses.
	 */
	protected int						m_PanoramicIndex = 2;
	protected int  						m_SectionIndex = 3;
	protected int  						m_TMJIndex = 4;
	protected int  						m_CompareIndex = 5;
	protected int  						m_SurfaceScanIndex = 6;
	protected int 						m_JawTrackingIndex = 7;
	
	public boolean                      m_RenderingEnabled = false;
	
	public AbstractUI                   m_CurrentUI;
	ActionController					m_ActionController;
	public ImageController 				m_ImageController;
	public VoxelCubeUI					m_VoxelCubeUI;
	public SurfaceScanUI				m_SurfaceScanUI;
	private PlanController				m_PlanController;
	private JawTrackingController      m_JawTrackingController;
	private ImplantLibrary    			m_ImplantLibrary;
	private Boolean						m_IsViewer =  false;
	private UserSettingsDlg 			m_UserSettingsDlg;
	private ImplantLibraryDlg 			m_ImplantLibraryDlg;
	private ImplantPropertiesDlg 		m_ImplantPropertiesDlg;
	private AbutmentDialog 				m_AbutmentDlg;
	private HUDlg						m_HUDlg;
	
	private LeapGestureMonitorUI 	m_LeapGestureMonitorUI = null;
	
	public boolean						m_CBCTInitDone = false;
	public boolean                      m_SurfaceScanInitDone = false;
	
	public UserSettingsDlg getUserSettingsDialog()
	{
		if(m_UserSettingsDlg == null)
		{
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_ImplantEnabled);
			// The dialog is assigned before these calls, so their null checks do not build a
			// second one.
			loadLocalSettings();
			loadSecondaryModuleLocalSettings();
		}
		return m_UserSettingsDlg;
	}
	
	public ImplantPropertiesDlg getImplantPropertiesDialog()
	{
		if(m_ImplantPropertiesDlg == null)
		{
			// Both dialogs must exist first because the properties dialog constructor takes them.
			getImplantLibraryDialog();
			getAbutmentDialog();
			m_ImplantPropertiesDlg = new ImplantPropertiesDlg(m_App.getMainFrame(), m_ActionController, m_ImplantLibraryDlg, m_AbutmentDlg, m_ImplantEnabled, m_ImplantEnabled);
			m_ImplantPropertiesDlg.setCurrentImplant(m_PlanController.getCurrentImplant());
		}
		return m_ImplantPropertiesDlg;
	}
	public ImplantLibraryDlg getImplantLibraryDialog()
	{
		if(m_ImplantLibraryDlg == null)
		{
			m_ImplantLibraryDlg = new ImplantLibraryDlg(m_App.getMainFrame(), m_ActionController, true, m_RenderingEnabled, !m_IsViewer, false);
			m_ImplantLibraryDlg.populateLibraries(m_ImplantLibrary);
			m_ImplantLibraryDlg.setCurrentImplant(m_PlanController.getCurrentImplant());
			// Listeners are registered once only, since this block runs only while the dialog is
			// still null.
			m_ActionController.addLibraryChangeListener(m_ImplantLibraryDlg);
			m_ActionController.addModelChangeListener(m_ImplantLibraryDlg);
		}
		return m_ImplantLibraryDlg;
	}
	public AbutmentDialog getAbutmentDialog()
	{
		if(m_AbutmentDlg == null)
		{
			m_AbutmentDlg = new AbutmentDialog(m_App.getMainFrame(), m_ActionController, m_RenderingEnabled);
			m_AbutmentDlg.setCurrentImplant(m_PlanController.getCurrentImplant());
		}
		return m_AbutmentDlg;
	}
	
	public HUDlg getHUDlg() {
		if(m_HUDlg == null)
		{
			m_HUDlg = new HUDlg(m_App.getMainFrame(), m_ImageController, m_ActionController);
			ImplantModel model = m_PlanController.getCurrentImplantModel();
			
			// Crown models are not passed to the dialog; it then falls back to the current surface
			// overlay model.
			if(model != null && model.isCrown())
				model = null;
			SurfaceOverlayModel surfaceModel = m_PlanController.getCurrentSurfaceOverlayModel();
			m_HUDlg.setCurrentModel(model != null? model : surfaceModel);
			m_HUDlg.setCurrentNerves(m_PlanController.getNerves());
			m_HUDlg.updateBrowseButtonState(m_PlanController.getOverlayModels());
		}
		return m_HUDlg;
	}
	
	public void loadLocalSettings()
	{
		// Creates the dialog on demand, so the null check below always passes.
		if(m_UserSettingsDlg == null)
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_ImplantEnabled);
		
		if(m_UserSettingsDlg != null)
			m_UserSettingsDlg.loadLocalSettingsValues();
	}
	
	public void loadSecondaryModuleLocalSettings()
	{
		if(m_UserSettingsDlg == null)
			m_UserSettingsDlg = new UserSettingsDlg(m_App.getMainFrame(), m_ActionController, m_ImageController, m_ImplantEnabled);
		
		if(m_UserSettingsDlg != null)
			m_UserSettingsDlg.loadSecondaryModuleLocalSettingsValues();
	}
	
	public IImagingProxy	m_ImagingProxy;
	public IRxApplication	m_App;
	public CWorklistEntry   m_WorklistEntry;
	private LaunchTarget   m_LaunchTarget;
	
	private JPanel			m_MainPanel;
	private MyCardLayout	m_MainCardLayout;
	protected JTabbedPane 	m_TabbedPane;
	
	@Override
	public void setSelected()
	{
		m_LaunchTarget = null;
		setInitialFocus();
	}
	
	@Override
	public boolean canClose() {
		// The deviation map is switched off before any check, so it stays off even when closing is
		// then refused.
		if(m_SurfaceScanInitDone && m_CurrentUI == m_SurfaceScanUI)
			m_SurfaceScanUI.turnOffDeviationMap();
		if(m_VoxelCubeUI == null)
			return true;
		// With a jaw tracking controller, closing is refused during segmentation and otherwise
		// left to the current view; without one, only the voxel cube's busy state decides.
		if(m_JawTrackingController != null)
		{
			if(m_JawTrackingController.isSegmenting())
				return false;

			return m_CurrentUI.canChangeModule();
		}
		else
			return !m_VoxelCubeUI.isBusy();
	}
	
	@Override
	public boolean needsPatient() {
		return true;
	}

	@Override
	public void setPatient(CPatient cPatient)
	{
		// The old look selects the first tab; the new look clears the status text and shows the
		// volume card.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK))
		{
			if (m_TabbedPane == null)
				return;
			if (m_TabbedPane.getTabCount() < 1)
				return;
			try
			{
				m_TabbedPane.setSelectedIndex(0);
			}
			catch (Exception e)
			{
				e.printStackTrace(System.out);
			}
		}
		else
		{
			// Until the panels exist the method returns here, so neither the patient field nor the
			// image list is updated.
			if (m_MainPanel == null)
				return;
			if(m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setText("");
			m_MainCardLayout.show(m_MainPanel, "VOLS");
		}
	
		// Cleared before the patient is stored; setWorklistEntry relies on this order and assigns
		// its entry only after setPatient returns.
		m_WorklistEntry = null;
		// The name is misleading: this is true whenever any patient was set before, even the same
		// one, so the collection below runs on every non-null reassignment.
		boolean bPatientChanged = this.m_CPatient != null;
		this.m_CPatient = cPatient;
		boolean bOn = this.m_CPatient != null;
		for (AbstractButton jButton : m_Buttons)
		{
			if (jButton != null)
			{
				jButton.setEnabled(bOn);
			}
		}
		// Always forces a reload, both when clearing and when loading the list.
		boolean bForce = true;
		if (!bOn)
		{
			System.out.println("Img3DModule:setPatient");
			setImageList(null, false, bForce);
		}
		else
		{
			updateImageList(bForce);
			if (bPatientChanged)
				System.gc();
		}
	
		return;
	}
	
	@Override
	public void setWorklistEntry(CWorklistEntry cwe) {
		setPatient(cwe.getCPatient());
		// Must come after setPatient, which resets m_WorklistEntry to null.
		this.m_WorklistEntry = cwe;
	}
	
	public boolean isModuleOrFeatureLicensed(int intModule) {
		return m_App.isModuleOrFeatureLicensed(intModule);
	}
	
	@Override
	public JComponent getMainPanel() {
		return this;
	}
	
	public double getPixelSize() {
		return m_ImageController.getPixelSizeMM();
	}
	
	@Override
	public void updateImageList(boolean forceReload) {
		
		// The same query object is reused for the surface scan lookup below, so the patient ID
		// carries over and only type and subtype change.
		ImageInfo imageinfo_query = new ImageInfo();
		// Requires a current patient; setPatient calls this only when one is set.
		imageinfo_query.setPatientID(m_CPatient.getPersonID());
		imageinfo_query.setImageType(5);
		imageinfo_query.setImageSubType(1);
		LinkedList<ImageInfo> imageinfos = null;
		try {
			imageinfos = m_ImagingProxy.getImageInfos(imageinfo_query);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			System.out.println("Img3DModule:updateImageList:" + t);
			StackTraceElement elements[] = t.getStackTrace();
			for (StackTraceElement stack : elements) {
				System.out.println(stack);
			}
			JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		if(m_SurfaceScanEnabled)
		{
			try
			{
				imageinfo_query.setImageType(8);
				imageinfo_query.setImageSubType(0);
				LinkedList<ImageInfo> imageinfos_scan = m_ImagingProxy.getImageInfos(imageinfo_query);
				// The scan results are merged into the volume list, then the whole list is
				// re-sorted so both kinds interleave by ID.
				imageinfos.addAll(imageinfos_scan);
				// newest image (highest id) first
				Collections.sort(imageinfos,  new Comparator()
				{                       
					@Override
					public int compare( Object o1, Object o2 )
					{
						ImageInfo i1 = (ImageInfo)o1;
						ImageInfo i2 = (ImageInfo)o2;
						
						if(i1.getImageID() < i2.getImageID())
						{
							return 1;
						}
						else if(i1.getImageID() > i2.getImageID())
						{
							return -1;
						}
						else
							return 0;
					}
				});
			} catch (Throwable t) {
				t.printStackTrace(System.out);
				System.out.println("Img3DModule:updateImageList:" + t);
				StackTraceElement elements[] = t.getStackTrace();
				for (StackTraceElement stack : elements) {
					System.out.println(stack);
				}
				JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_FAILED_GET_IMAGES, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			}
		}
		setImageList(imageinfos, true, forceReload);
	}
	
	/**
	 * Keeps every image whose subtype is not 110 and empties the list passed in, so callers must
	 * use the returned list.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> imageinfos) {
		LinkedList<ImageInfo> proface_images = new LinkedList<ImageInfo>();
		for(ImageInfo pf : imageinfos) {
			if(pf.getImageSubType() != 110) {
				proface_images.add(pf);
			}
		}
		imageinfos.clear();
		return proface_images;
	}
	
	@Override
	public void setUser(CUser cUser) {
		this.m_CUser = cUser;
	}

	@Override
	public CUser getCUser() {
		return m_CUser;
	}

	public ImageController getImageController() {
		return m_ImageController;
	}
	
	public VoxelCubeUI getVoxelCubeUI()
	{
		if(m_VoxelCubeUI != null)
		{
			return m_VoxelCubeUI;
		}
		return null;
	}
	
	JLabel m_GlobalStatusLabel = null;
	
	private LeapMotionControl m_LeapMotionControl;
	
	@Override
	public IAdminModule getAdminModule() {
		return null;
	}
	
	@Override
	public void frameMoved()
	{
	}
	
	@Override
	public void startLeap(boolean currentSliceCheck)
	{
		// Only the first call initializes, so currentSliceCheck is ignored while a control already
		// exists.
		if(m_LeapMotionControl == null)
		{
			m_LeapMotionControl = new LeapMotionControl();
			LeapMotionModuleHandler handler = new LeapMotionModuleHandler(this);
			m_LeapMotionControl.setHandler(handler);
			m_LeapMotionControl.init(currentSliceCheck);
			m_LeapGestureMonitorUI = new LeapGestureMonitorUI(m_App, m_LeapMotionControl);
		}
	}
	
	@Override
	public void stopLeap()
	{
		if(m_LeapMotionControl != null)
		{
			m_LeapMotionControl.disconnect();
			m_LeapMotionControl = null;
		}
	}
	
	@Override
	public void showLeapMonitor()
	{
		// The monitor exists only after startLeap has run and before closeLeapMonitor clears it.
		m_LeapGestureMonitorUI.showLeapPopUp();
	}
	
	@Override
	public void closeLeapMonitor()
	{
		if(m_LeapGestureMonitorUI != null)
		{
			m_LeapGestureMonitorUI.closeDialog();
			m_LeapGestureMonitorUI = null;
		}
	}
	
	public void selectJawTrackingModule() {
		setSelectedCard(m_JawTrackingIndex);
	}
	
	JButton m_ModuleLabel;
	
	public void setSelectedCard(int intIndex)
	{
		if (m_MainCardLayout == null)
			return;
		// Before the CBCT panels are built, the request is handed to initCBCTPanels and the module
		// label is not created.
		if(!m_CBCTInitDone)
		{
			initCBCTPanels(intIndex, false);
			return;			
		}
		
		// The label is built once and placed on a layer of the main frame's layered pane at a
		// fixed position, above the module content.
		if(m_ModuleLabel == null)
		{
			m_ModuleLabel = new JButton("Volumes", ResResource.loadIcon("volumes_list_24.png"));
			m_ModuleLabel.putClientProperty("CYREREX_PLAIN_BUTTON",true);
			m_ModuleLabel.setIconTextGap(8);
			m_ModuleLabel.setOpaque(false);
			
		
			m_ModuleLabel.setForeground(Color.WHITE);
			m_ModuleLabel.setHorizontalAlignment(SwingConstants.LEFT);
			m_ModuleLabel.setFont(m_ModuleLabel.getFont().deriveFont(Font.BOLD, 16f));
			m_App.getMainFrame().getLayeredPane().add(m_ModuleLabel, new Integer(702));

			Dimension d = m_ModuleLabel.getPreferredSize();
			m_ModuleLabel.setBounds(70, 1, 140, d.height);
			
			m_ModuleLabel.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					// With no volume loaded, the menu offers only volumes and surface, and only
					// when a surface scan is loaded; otherwise the click does nothing.
					if(m_ImageController.getCImage() == null)
					{
						if(m_SurfaceScanUI != null && m_SurfaceScanUI.getCurrentScan() != null)
						{
							JPopupMenu p = new JPopupMenu();
							JMenuItem mi;
							mi = new JMenuItem(ResImg3D.L_VOLUMES, ResResource.loadIcon("volumes_list_16x.png"));
							mi.addActionListener(new ActionListener()
							{
								@Override
								public void actionPerformed(ActionEvent arg0)
								{
									setIndex(0);
								}
							});
							p.add(mi);

							mi = new JMenuItem(m_ProFaceEnabled?ResImg3D.L_PROFACE:ResImg3D.L_SURFACE, ResResource.loadIcon("proface_16x.png"));
							mi.addActionListener(new ActionListener()
							{
								@Override
								public void actionPerformed(ActionEvent arg0)
								{
									setIndex(m_SurfaceScanIndex);
								}
							});
							p.add(mi);

							p.show(m_ModuleLabel, 0, m_ModuleLabel.getPreferredSize().height);
						}
						return;
					}
					JPopupMenu p = new JPopupMenu();
					JMenuItem mi;
					mi = new JMenuItem(ResImg3D.L_VOLUMES, ResResource.loadIcon("volumes_list_16x.png"));
					mi.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							setIndex(0);
						}
					});
					p.add(mi);

					mi = new JMenuItem(ResImg3D.L_EXPLORER, ResResource.loadIcon("explore_16x.png"));
					mi.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							setIndex(1);
						}
					});
					p.add(mi);

					mi = new JMenuItem(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)?ResImg3D.L_CURVED_REF:ResImg3D.L_PANORAMIC, ResResource.loadIcon("panoramic_16x.png"));
					mi.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent arg0)
						{
							// Menu items read the index fields when clicked, so they follow any
							// change to those fields.
							setIndex(m_PanoramicIndex);
						}
					});
					p.add(mi);

					// One entry serves both modes; the implant label wins when both flags are set.
					if(m_SectionalEnabled || m_ImplantEnabled)
					{
						mi = new JMenuItem(m_ImplantEnabled?ResImg3D.L_IMPLANTS:ResImg3D.L_CROSS_SECTION, ResResource.loadIcon("implant_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_SectionIndex);
							}
						});
						p.add(mi);
					}
					if(m_TMJEnabled)
					{
						mi = new JMenuItem(ResImg3D.L_TMJ, ResResource.loadIcon("tmj_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_TMJIndex);
							}
						});
						p.add(mi);
					}
					if(m_CompareEnabled)
					{
						mi = new JMenuItem(ResImg3D.L_SUPERIMPOSE, ResResource.loadIcon("superimpose_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_CompareIndex);
							}
						});
						p.add(mi);
					}
					if(m_SurfaceScanEnabled)
					{
						mi = new JMenuItem(m_ProFaceEnabled?ResImg3D.L_PROFACE:ResImg3D.L_SURFACE, ResResource.loadIcon("proface_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_SurfaceScanIndex);
							}
						});
						p.add(mi);
					}
					if(m_JawTrackingEnabled)
					{
						mi = new JMenuItem("Jaw Motion", ResResource.loadIcon("jawtracking_16x.png"));
						mi.addActionListener(new ActionListener()
						{
							@Override
							public void actionPerformed(ActionEvent arg0)
							{
								setIndex(m_JawTrackingIndex);
							}
						});
						p.add(mi);
					}
					
					p.show(m_ModuleLabel, 0, m_ModuleLabel.getPreferredSize().height);
				}
			});
		}
		setIndex(intIndex);
	}
}
