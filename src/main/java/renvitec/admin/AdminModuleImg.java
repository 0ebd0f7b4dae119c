/*
 * Builds the imaging section of the admin screen as a tab pane inside a vertical main panel,
 * holding a study template tab only when feature 20 is licensed and always a DICOM settings tab.
 * createUI must run before setUser, since setUser changes tab state only when tabs exist. setUser
 * enables or disables the tabs according to whether the user may manage templates. getHelpCode
 * reads the selected tab's title to choose a help code.
 */
package renvitec.admin;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;

import sellemex.iserver.IImagingProxy;

import solmetra.types.CUser;

public class AdminModuleImg implements IAdminModule {

	private IRxApplication m_App;
	private JTabbedPane m_TabbedPane;
	private StudyTemplatePanel m_StudyTemplatePanel;
	private DicomSettingsPanel m_DicomSettingsPanel;	
	private Frame m_ParentFrame;
	private IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	/**
	 * Index 0 is the template tab because createUI adds it before the DICOM tab, and only when
	 * feature 20 is licensed.
	 */
	private static final int IDX_TEMPLATE = 0;
	/**
	 * Created empty here and filled only in createUI, so getMainPanel returns a panel with no
	 * content until createUI has run.
	 */
	private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	

	public AdminModuleImg(Frame parentFrame, IRxApplication app,
			IBaseProxy baseProxy, IImagingProxy imagingProxy) {
		m_TabbedPane = new JTabbedPane();
		m_ParentFrame = parentFrame;
		m_App = app;
		m_ImagingProxy = imagingProxy;
		m_BaseProxy = baseProxy;
	}

	@Override
	public String getTitle() {
		return ResImg.L_IMAGING;
	}

	@Override
	public int getHelpCode() {
		// 900 is kept when no tab is selected (index -1) or when the selected title matches
		// neither tab. The templates tab gives 940 and the DICOM tab gives 941.
		int code = 900;
		int selectedIndex = m_TabbedPane.getSelectedIndex();
		if ( selectedIndex >= 0 )
		{
			String title = m_TabbedPane.getTitleAt(selectedIndex);
			if ( title.equals( ResImg.L_TEMPLATES ) )
			{
				code = 940;
			}
			else if ( title.equals( AdmText.DICOM ) )
			{
				code = 941;
			}
		}
		return code;
	}

	@Override
	public void setUser(CUser user) {
		// A null user counts as having no permission, so both tabs end up disabled.
		boolean v = user != null ? user.hasPermission(CUser.PERM_MANAGE_TEMPLATES) : false;
		if ( m_App.isModuleOrFeatureLicensed(20) )
		{
			if ( m_TabbedPane.getTabCount() > 0 )
				m_TabbedPane.setEnabledAt(IDX_TEMPLATE, v);
			if ( m_StudyTemplatePanel != null )
				m_StudyTemplatePanel.setVisible(v);
		}
		
		// The DICOM tab is found by component rather than a fixed index, because it is at index 1
		// when the template tab exists and at index 0 when it does not. It uses the same template
		// permission flag.
		if ( m_TabbedPane.getTabCount() > 0 )
			m_TabbedPane.setEnabledAt(m_TabbedPane.indexOfComponent(m_DicomSettingsPanel), v);
		UITools.selectFirstEnabled( m_TabbedPane );
	}

	@Override
	public void createUI()
	{			
		if ( m_App.isModuleOrFeatureLicensed(20) )
		{			
			{
				m_StudyTemplatePanel = new StudyTemplatePanel(m_ParentFrame, m_App, m_ImagingProxy);
				// Templates are loaded before the panel is added as a tab.
				m_StudyTemplatePanel.loadTemplates();
				m_TabbedPane.addTab( ResImg.L_TEMPLATES , m_StudyTemplatePanel );
			}
		}
		// DICOM
		m_DicomSettingsPanel = new DicomSettingsPanel(m_ParentFrame, m_BaseProxy, m_ImagingProxy, m_App.getDicomProxy(), m_App.getLocalSettings(), m_App.getClientWorkstation());
		// Added whether or not feature 20 is licensed, so it is always the last tab.
		m_TabbedPane.addTab( AdmText.DICOM , m_DicomSettingsPanel);
		m_MainPanel.add(m_TabbedPane );
		}

	@Override
	public JComponent getMainPanel() {
		 return m_MainPanel;
	}
}
