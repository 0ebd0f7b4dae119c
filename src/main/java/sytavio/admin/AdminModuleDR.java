/*
 * Builds the administration module that shows a single tab holding a materials management panel,
 * and gates that tab by a user permission. createUI must run before setUser, because setUser works
 * on the tab at IDX_MATERIALS and on m_MaterialsPanel, and neither exists until createUI adds
 * them. getHelpCode reads which tab is selected on the shared m_TabbedPane.
 */
package sytavio.admin;

import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import belsatec.iadmin.IAdminModule;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import sytavio.ui.MaterialsManagementPanel;

import evronia.iserver.IDentalRecordProxy;

import solmetra.types.CUser;

public class AdminModuleDR implements IAdminModule
{
    private IDentalRecordProxy m_DentalRecordProxy;
    private Frame m_ParentFrame;
    private final JPanel m_MainPanel = PanelFactory.createEmptyPanel(1);
    private final JTabbedPane m_TabbedPane = new JTabbedPane();
    
    private JPanel m_MaterialsPanel;
    private static final int IDX_MATERIALS = 0;

    public AdminModuleDR(IDentalRecordProxy _proxy, Frame _ParentFrame)
    {
        m_DentalRecordProxy = _proxy;
        m_ParentFrame = _ParentFrame;
    }
    
    @Override
    public String getTitle()
    {
        return "Dental Record"; 
    }

    @Override
    public int getHelpCode()
    {
        int _helpcode = 900;
        // getSelectedIndex returns -1 when no tab is selected or none exists yet; in that case the
        // base code 900 is kept.
        int index = m_TabbedPane.getSelectedIndex();
        if (index>=0)
        {
            // Matches by tab title, so the code 930 is only returned while the tab added in
            // createUI under this title is selected.
            if (m_TabbedPane.getTitleAt(index).equals(AdmText.L_TAB_MATERIALS))
            {
                _helpcode = 930;
            }
        }
        return _helpcode;
    }

    @Override
    public void setUser(CUser _user)
    {
        // A null user is treated as lacking the permission, so the tab is disabled and its panel
        // hidden.
        boolean _admin = _user != null ? _user.hasPermission(30) : false;

        // IDX_MATERIALS is 0, which is the only tab createUI adds; calling this before createUI
        // fails because that tab does not exist yet.
        m_TabbedPane.setEnabledAt(IDX_MATERIALS, _admin);
        m_MaterialsPanel.setVisible(_admin);
        // After disabling, this moves the selection to an enabled tab so a disabled one does not
        // stay selected.
        UITools.selectFirstEnabled(m_TabbedPane);
    }

    @Override
    public void createUI()
    {
        m_MaterialsPanel = new MaterialsManagementPanel(m_ParentFrame,m_DentalRecordProxy);
        m_TabbedPane.addTab(AdmText.L_TAB_MATERIALS, m_MaterialsPanel);

        m_MainPanel.add(m_TabbedPane);
    }

    @Override
    public JComponent getMainPanel()
    {
        return m_MainPanel;
    }

}
