package vallanix.cloud;

import java.awt.Frame;

import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import solmetra.types.CUser;

//=========================================================================
/**
 * Cloud login dialog.<br>
 * <br>
 * If m_onlyCredentialComparison is false, the dialog connects to the cloud
 * via connectCloud() and checkCloudKeys(), and is shown only when a login
 * is required and m_showLoginDlg is set.
 * <br>
 * If m_onlyCredentialComparison is true, the dialog only compares the entered
 * credentials to the active ones; the result is available via getComparisonResult().
 *
 * @see CUser
 * @see CloudConnector
 */

public class CloudLoginDlg extends RxDialog
{
	/**
	 * The application interface
	 */
	private IRxApplication 			m_App;

	/**
	 * The frame
	 */
	private Frame					m_Frame;

	/**
	 * The cloud connector
	 */
	private CloudConnector			m_CloudConnector;

	/**
	 * Indicates if a connection was successfully established
	 */
	private boolean					m_connectionOk=false; 

	/**
	 * Indicates if CloudLoginDlg shall only perform a credential comparison.<br>
	 * Use compareLoginToActiveCredentials() method to show the dialog for the comparison.
	 */
	private boolean 				m_onlyCredentialComparison = false;
	
	/**
	 * The result of the credential comparison (has value from CloudConnector)
	 * @see CloudConnector
	 */
	private int						m_comparisonResult;
	
	/**
	 * Indicate if the dialog with cloud credential input shall be shown.
	 * If set to false, the dialog will not show up when entering user credentials is needed.
	 */
	private boolean m_showLoginDlg = true;

	/**
	 * Creates a CloudLoginDlg that performs a normal connection,
	 * not only a credential comparison.
	 *
	 * @param application Appplication
	 * @param initUser Initial user to fill input fields on login dlg
	 * @param title Dialog title
	 * @param modal Modal flag
	 * @see #CloudLoginDlg(IRxApplication, CUser, String, boolean, boolean)
	 */
	public CloudLoginDlg (final IRxApplication application, CUser initUser, String title,
						  boolean modal)
	{
		this(application, initUser, title, modal, false);
	}

	/**
	 * Constructor.<br>
	 * <br>
	 *
	 * @param application Application
	 * @param initUser Initial user to fill input fields on login dlg
	 * @param title Dialog title
	 * @param modal Modal flag
	 * @param onlyCredentialComparison flag if the dialog shall only perform a comparison of entered to active credentials
	 *
	 * @see CloudLoginDlg#m_onlyCredentialComparison
	 */
	public CloudLoginDlg (final IRxApplication application, CUser initUser, String title,
						  boolean modal, boolean onlyCredentialComparison)
	{
		// The main frame is the owner of this dialog.
		super (application.getMainFrame(), title, modal, true);

		m_App = application;
		m_Frame = m_App.getMainFrame();
		m_onlyCredentialComparison = onlyCredentialComparison;

		//	Create connector
		m_CloudConnector = new CloudConnector(application, m_onlyCredentialComparison);
		
		//	Place components
		JPanel panel = (JPanel) getContentPane();
		panel.add(m_CloudConnector.getPanel());
		panel.add(PanelFactory.createFillerY(200));
		addOkCancelPanel();

		setLocationRelativeTo(m_Frame);
		// The dialog is placed before pack, and placed again before each show.
		pack();

		//	Set user
		m_CloudConnector.setUser(initUser);
	}
	
	
	/**
	 * Shows the dialog, if it is not visible yet and the login dialog is enabled.
	 */
	public void updateCloudCredentialsOrKeys()
	{
		if (!isVisible() && m_showLoginDlg)
		{
			setLocationRelativeTo(m_Frame);
			setVisible(true);
		}
	}

	/**
	 * Connects to the configured cloud using the values set on dialog.<br>
	 * If a login is required, the dialog is shown (if enabled), otherwise it is disposed.
	 *
	 * @return true if connection could be established.
	 */
	public boolean connectCloud()
	{
		// Only CONNECTED counts as connected.
		int result = m_CloudConnector.connectCloud(m_showLoginDlg);
		m_connectionOk = (result == CloudConnector.CONNECTED);
		if (result == CloudConnector.LOGIN_FAILED)
		{
			if (!isVisible() && m_showLoginDlg)
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
			}
		}
		else
		{
			dispose();
		}

		return m_connectionOk;
	}
	
	/**
	 * Checks the keys. If a login is required, the dialog is shown (if enabled),
	 * otherwise it is disposed.
	 *
	 * @return true if keys are valid.
	 */
	public boolean checkCloudKeys()
	{
		// Show the dialog when the login can be performed (KEYS_DONT_MATCH: login required, KEYS_MATCH: keys valid)
		int comparisonResult = m_CloudConnector.checkCloudKeys(m_showLoginDlg);
		// Only KEYS_MATCH is reported as success. KEYS_DONT_MATCH keeps the dialog open for a login, and every
		// other code disposes it.
		if (comparisonResult == CloudConnector.KEYS_DONT_MATCH)
		{
			if (!isVisible() && m_showLoginDlg)
			{
				setLocationRelativeTo(m_Frame);
				setVisible(true);
			}
		}
		else
		{
			dispose();
		}

		return comparisonResult == CloudConnector.KEYS_MATCH;
	}
	
	/**
	 * Shows the dialog to let the user enter credentials for the comparison.
	 *
	 * @see CloudConnector#compareLoginToActiveCredentials()
	 */
	public void compareLoginToActiveCredentials()
	{
		if (!isVisible())
		{
			// In comparison mode the dialog is hidden, not disposed, so getComparisonResult can be
			// read once it has closed.
			setVisible(true);
			setLocationRelativeTo(m_Frame);
		}
	}

	/**
	 * Returns the result of a credential comparison.<br>
	 * This method shall only be called after the dialog was closed.
	 *
	 * @return result form CloudConnector
	 *
	 * @see CloudConnector
	 */
	public int getComparisonResult()
	{
		return m_comparisonResult;
	}
	
	/**
	 * Performs the credential comparison in CloudConnector, or saves the
	 * changed cloud values and connects.
	 */
	@Override
	public void onOK ()
	{
		if (m_onlyCredentialComparison)
		{
			// In comparison mode this only records the result and hides the dialog. Nothing is
			// saved.
			m_comparisonResult = m_CloudConnector.compareLoginToActiveCredentials();
			setVisible(false);
		}
		else
		{
			m_CloudConnector.saveOrUpdateChangedCloudValues();
			// The values are saved before reconnecting so that the connection uses them. A further
			// required login keeps the dialog open.
			connectCloud();
		}

	}
	
	/**
	 * Cancel login.
	 * - If only a credential comparison is performed, the comparison result is set to 2 (cancel).
	 * - Otherwise the dialog is disposed.
	 */
	@Override
	public void onCancel ()
	{
		if (m_onlyCredentialComparison)
		{
			// A cancel in comparison mode is reported as result 2.
			m_comparisonResult = 2;
			setVisible(false);
		}
                else 
                {
                    dispose();
                }
	}

	/**
	 * Connection OK.
	 *
	 * @return true if the connection was successful.
	 */
	public boolean isConnectionOk()
	{
		return m_connectionOk;
	}
	
	/**
	 * Empty help code method - not used.
	 *
	 * @return help code
	 */
	@Override
	public int getHelpCode()
	{
		// -1 is returned because this dialog has no help code.
		return -1;
	}

	/**
	 * Sets whether the login dialog shall be shown.
	 *
	 * @param show shall the login dialog be shown or not
	 */
	public void showLoginDlg(boolean show)
	{
		m_showLoginDlg = show;
	}

	public static void main (String[] args)
	{
	}

}
