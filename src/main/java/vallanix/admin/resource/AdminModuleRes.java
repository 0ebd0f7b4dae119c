/*
 * Builds the resource administration module as a tabbed panel with a groups tab and a users tab,
 * and enables both tabs according to the current user's permission. createUI creates the two
 * panels. setUser may be called earlier; the user is then kept in m_InitUser and applied once
 * createUI finishes. getHelpCode picks a help ID from the selected tab's title.
 */
package vallanix.admin.resource;

import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CUser;

public class AdminModuleRes implements IAdminModule {

    private IResourceProxy m_ResourceProxy;
    private IRxApplication m_App;
    private Frame m_ParentFrame;
    private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    private final JTabbedPane m_TabbedPane = new JTabbedPane();
    private UserPanel m_UsersPanel;
    private GroupPanel m_GroupPanel;
	private	JPanel	m_ClinicPanel;
    /**
     * These tab indexes match the order of the addTab calls in createUI; changing that order
     * requires changing these values.
     */
    private static final int IDX_GROUP = 0;
    private static final int IDX_USERS = 1;
	private	static final int IDX_CLINIC = 2;
    volatile boolean m_UIInitDone = false;
    CUser m_InitUser = null;

    public AdminModuleRes(Frame parent, IRxApplication app, IResourceProxy resource_provider) {
        m_ParentFrame = parent;
        m_App = app;
        m_ResourceProxy = resource_provider;
    }

    @Override
    public String getTitle() {
        return AdmText.T_RESOURCE;
    }

    @Override
    public int getHelpCode() {
        // Returns 900 when no tab is selected or the title matches neither tab, 910 for the groups
        // tab and 912 for the users tab.
        int help_id = 900;
        int idx = m_TabbedPane.getSelectedIndex();
        if (idx >= 0) {
            String title = m_TabbedPane.getTitleAt(idx);

            if (title.equals(AdmText.TAB_GROUPS)) {
                help_id = 910;
            } else if (title.equals(AdmText.TAB_USERS)) {
                help_id = 912;
            }
        }
        return help_id;
    }

    @Override
    public void setUser(CUser user) {
        if (!m_UIInitDone) {
            m_InitUser = user;
            return;
        }
        // A null user, or one without PERM_MANAGE_USERS, disables and hides both tabs. The first
        // enabled tab is then selected.
        boolean enable = (user != null ? user.hasPermission(CUser.PERM_MANAGE_USERS) : false);
        m_TabbedPane.setEnabledAt(IDX_GROUP, enable);
        m_GroupPanel.setVisible(enable);
        m_TabbedPane.setEnabledAt(IDX_USERS, enable);
        m_UsersPanel.setVisible(enable);
        UITools.selectFirstEnabled(m_TabbedPane);
    }

    @Override
    public void createUI() {
        m_UsersPanel = new UserPanel(m_ParentFrame, m_App, m_ResourceProxy);
        m_GroupPanel = new GroupPanel(m_ParentFrame, m_ResourceProxy, m_App.isInClinicCareMode());
        m_TabbedPane.addTab(AdmText.TAB_GROUPS, m_GroupPanel);
        m_TabbedPane.addTab(AdmText.TAB_USERS,  m_UsersPanel);
        m_MainPanel.add(m_TabbedPane);
        // The flag is set before the stored user is applied, so the call below takes the full path
        // instead of storing the user again.
        m_UIInitDone = true;
        if (m_InitUser != null) {
            setUser(m_InitUser);
        }
    }

    @Override
    public JComponent getMainPanel() {
        return m_MainPanel;
    }
}
