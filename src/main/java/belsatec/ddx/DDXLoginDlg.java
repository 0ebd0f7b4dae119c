/*
 * Dialog that shows a DDXConnector panel for one user. The constructor builds the connector, adds
 * its panel and the OK/Cancel buttons, then loads the user into the fields. OK saves any changed
 * values and closes; Cancel closes without saving.
 */
package belsatec.ddx;

import java.awt.Frame;

import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import solmetra.types.CUser;

/**
 * Dialog for editing a user's DDX connection settings.
 */

public class DDXLoginDlg extends RxDialog {

    private IRxApplication m_App;
    private Frame          m_Frame;
    private DDXConnector    m_CloudConnector;
    private int 			m_comparisonResult;
    private boolean			m_showLoginDlg = true;

    /**
     * Passes false for the extra showDlg flag.
     */
    public DDXLoginDlg(IRxApplication app, CUser cuser, String title, boolean modal){
    	this(app,cuser,title,modal,false);
    }
    public DDXLoginDlg(IRxApplication app, CUser cuser, String title, boolean modal, boolean showDlg) {
        super(app.getMainFrame(), title, modal, true);

        m_App = app;
        m_Frame = m_App.getMainFrame();
        m_CloudConnector = new DDXConnector(app);

        JPanel basePanel = (JPanel)getContentPane();
        basePanel.add(m_CloudConnector.getPanel());
        basePanel.add(PanelFactory.createFillerY(200));

        addOkCancelPanel();
        setLocationRelativeTo(m_Frame);
        pack();
        // Loading must wait until the connector exists, since its fields are created in its
        // constructor.
        m_CloudConnector.setUser(cuser);
    }

    public int getComparisonResult(){
    	return m_comparisonResult;
    }
    
    
    @Override
    public void onOK() {
     	// The save runs first. A storage failure shows its own error dialog, and this dialog
     	// closes either way.
     	m_CloudConnector.saveOrUpdateChangedCloudValues();
        dispose();
    }

    @Override
    public void onCancel() {
        dispose();
    }

    @Override
    public int getHelpCode() {
        return -1;
    }
    
    public void showLoginDlg(boolean show){
    	m_showLoginDlg = show;    	
    }

    public static void main(String[] args) {

    }
}
