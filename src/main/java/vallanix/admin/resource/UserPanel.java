/*
 * Shows the user list in a table with buttons to add, edit, inactivate and refresh users; a left
 * double-click on a row also opens the edit dialog. The group list is fetched once in the
 * constructor and handed to the table model, while the user list is loaded on the first
 * setVisible(true) and replaced on refresh. Handlers index m_CUsers by table row, so the list
 * order must match the row order. m_CUser is set only in setVisible(true), so inactivation relies
 * on the panel having been shown first.
 */
package vallanix.admin.resource;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.iadmin.AdmTools;
import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CUser;
import solmetra.typesg.User;

//=========================================================================
//	Main panel for user administration.
 
public class UserPanel extends RxPanel
{
	//	GUI components
	private RxTable			m_userTable;		//	Table
	
	//	Data
	private LinkedList<CUser> 	m_CUsers;		//	Users list
	/**
	 * Captured again on each setVisible(true); inactivation uses it as the updater's person id and
	 * to stop users from inactivating their own account.
	 */
	private CUser				m_CUser;		//	Current user
	/**
	 * Loaded once at construction; onRefresh reloads users but not groups.
	 */
	private LinkedList<CGroup> 	m_CGroups;		//	CGroups list
	private IRxApplication 		m_App;			//	Application
	private Frame				m_ParentFrame;	//	Parent frame
	private IResourceProxy 		m_ResourceProxy;
	/**
	 * Constructor. Create UI components.
	 */
	public UserPanel (final Frame parentFrame, final IRxApplication app, IResourceProxy resourceProxy)
	{
		super (1, null);
		
		m_ParentFrame = parentFrame;
		m_App = app;
		m_ResourceProxy = resourceProxy;
		// Must run before create_GUI, because the table model is built from this list.
		m_CGroups = AdmTools.getCGroups(m_ParentFrame,resourceProxy);
		create_GUI();
	}
	
	/**
	 * Create GUI.
	 */
	private void create_GUI()
	{
		//	Create table
		TableModelUser tableModel = new TableModelUser (m_CGroups);
		m_userTable = new RxTable (tableModel);
		m_userTable.addMouseListener (new MouseAdapter () {
			@Override
			public void mouseClicked (final MouseEvent e)	{
				// Only a left-button double-click with a row selected triggers an edit, the same
				// path as the Update button.
				if (SwingUtilities.isLeftMouseButton (e) && e.getClickCount() > 1
					&& m_userTable.getSelectedRow() >= 0)	{
					onUpdateUser();
				}
			}});
		// Multiple selection lets Inactivate act on several rows, while Update acts on one row.
		m_userTable.getSelectionModel().setSelectionMode (ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JScrollPane scrollPanel = new JScrollPane ();
		scrollPanel.getViewport ().setBackground (m_userTable.getBackground ());
		scrollPanel.getViewport ().add (m_userTable);
		add (scrollPanel);
		
		add (PanelFactory.createFillerY ());
		add (PanelFactory.createFillerY ());

		//	Button panel
		addButtonPanel ();
		add (PanelFactory.createFillerY ());
	}
	
	/**
	 * Add button panel.
	 */
	protected void addButtonPanel ()
	{
		//	Buttons
		AbstractAction actionAdd = new AbstractAction (RxText.L_ADD)	{
			@Override
			public void actionPerformed (final ActionEvent ev)	{
				onAddUser();
			}};
		AbstractAction actionUpdate = new AbstractAction (RxText.L_UPDATE)	{
			@Override
			public void actionPerformed (final ActionEvent ev)	{
				onUpdateUser();
			}};
		AbstractAction actionInactivate = new AbstractAction (RxText.L_INACTIVATE)	{
			@Override
			public void actionPerformed (final ActionEvent ev)	{
				onInactivate();
			}};
		AbstractAction actionRefresh = new AbstractAction (RxText.L_REFRESH)	{
			@Override
			public void actionPerformed (final ActionEvent ev)	{
				onRefresh();
			}};

		JButton button1 = new JButton (actionAdd);
		JButton button2 = new JButton (actionUpdate);
		final JButton button3 = new JButton (actionInactivate);
		final JButton button4 = new JButton (actionRefresh);

		//	Button state listener
		m_userTable.getSelectionModel().addListSelectionListener (new ListSelectionListener ()	{
			@Override
			public void valueChanged (final ListSelectionEvent e)	{
				// Update (button2) is enabled only for exactly one selected row, and Inactivate
				// (button3) for one or more; with 3 rows selected, Update is off and Inactivate is
				// on. Both buttons stay enabled until the first selection change, which is why
				// each handler checks the selection again.
				int selectedCount = m_userTable.getSelectedRowCount();
				if (selectedCount < 1)	{
					button2.setEnabled (false);
					button3.setEnabled (false);
				}
				else if (selectedCount == 1)	{
					button2.setEnabled (true);
					button3.setEnabled (true);
				}
				else	{
					button2.setEnabled (false);
					button3.setEnabled (true);
				}
			}});

		JComponent[] buttons = new JComponent[] {button1, button2, null, button3, button4};
		button1.setRolloverEnabled(false);
		button2.setRolloverEnabled(false);
		button3.setRolloverEnabled(false);
		
		add (PanelFactory.createButtonPanel (buttons));
	}
	
	/**
	 * Get CUsers.
	 */
	private void getCUsers ()
	{
		// If getUserList returns null, m_CUsers stays null and the next setVisible(true) tries
		// again.
		if (m_CUsers == null)	{
			m_CUsers = m_App.getUserList (true);
			if (m_CUsers != null)
				m_userTable.setTableData (m_CUsers);
		}
	}
	
	/**
	 * Set visible.
	 */
    @Override
	public void setVisible (final boolean b)
    {
    	super.setVisible (b);
		if (b)	{
			if (m_CUsers == null)
				getCUsers ();

			m_CUser = m_App.getCurrentUser ();
		}
    }
	
	/**
	 * Cancel event implementation.
	 * Default: empty
	 */
	@Override
	protected void onCancel ()
	{
	}
	
	/**
	 * OK event implementation.
	 * Default: empty
	 */
	@Override
	protected void onOK ()
	{
	}

	/**
	 * Add user.
	 */
	private void onAddUser()
	{
		//	Show user dialog
		UserAdmDlg userDlg = new UserAdmDlg (m_ParentFrame, null, m_ResourceProxy, m_App);
		// The return value is read right after setVisible(true), so this relies on the dialog
		// blocking until it is closed.
		userDlg.setVisible (true);
				
		//	Add user: get CUser
		if (userDlg.getReturnValue() == RxDialog.IDOK)	{
			CUser cUser = userDlg.getCUser ();
			if (cUser != null)	{
				//	Add to table model
				m_userTable.addRow (cUser);
			}
		}
	}
	
	/**
	 * Update user.
	 */
	private void onUpdateUser()
	{
		CUser cUser = null;
		String title = AdmText.L_UPDATE_USER;
		// getSelectedRow returns -1 when nothing is selected and the first selected index when
		// several rows are selected.
		int row = m_userTable.getSelectedRow();
		
		if (row >= 0 && m_CUsers != null)	{
            // The view row is used directly as a list index, which holds only while the table rows
            // keep the order of m_CUsers.
            cUser = m_CUsers.get(row);
            
    		//	Check authorizations
    		if (cUser.getUser().getUserID() == CUser.UID_ADMINISTRATOR && !m_App.getCurrentUser().hasPermission(CUser.PERM_ALL))	{
    			// Editing the administrator account requires the current user to hold PERM_ALL;
    			// otherwise a warning is shown and no dialog opens.
    			JOptionPane.showMessageDialog (this, AdmText.M_UPDATE_ADM_USER,
    										   title, JOptionPane.WARNING_MESSAGE);
    			return;
    		}
    		
    		//	Show user dialog
    		UserAdmDlg userDlg = new UserAdmDlg (m_ParentFrame, cUser, m_ResourceProxy, m_App);
    		userDlg.setVisible (true);

    		//	Update user; get CUser
    		if (userDlg.getReturnValue() == RxDialog.IDOK)	{
    			CUser tmpUser = userDlg.getCUser ();

    			if (tmpUser != null)	{
    				tmpUser.resetGroupNames();
    				// The model row at the same index is replaced with the edited user, and
    				// onTableChanged then redraws the table.
    				m_userTable.getTableModel().editDataAt(row,tmpUser);
    				
    				//	Update table
    				m_userTable.onTableChanged();
    			}
    		}
		}
		else	{
			//	User was not selected, show message
			JOptionPane.showMessageDialog (this, AdmText.M_USER_NOT_SELECTED,
										   title, JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Inactivate selected users.
	 */
	private void onInactivate()
	{
		CUser cUser;
		String title = RxText.L_INACTIVATE;
		// Stays true when one bulk confirmation covers several rows; it is set false for a single
		// row, which then gets its own confirmation naming the user inside the loop.
		boolean confirmAll = true;

		//	Check selection
		if (m_userTable.getSelectedRowCount() < 1)	{
			//	User was not selected, show message
			JOptionPane.showMessageDialog (this, AdmText.M_USER_NOT_SELECTED,
										   title, JOptionPane.WARNING_MESSAGE);
			return;
		}

		//	Confirm operation
		if (m_userTable.getSelectedRowCount() > 1)	{
			// The prompt is built from the inactivate label, the selected count and the users
			// text, so with 3 rows it asks once for all 3.
			if (JOptionPane.showConfirmDialog (this, RxText.L_INACTIVATE + "  "
											   + m_userTable.getSelectedRowCount() + " "
											   + AdmText.TAB_USERS + "?",
											   title, JOptionPane.YES_NO_OPTION,
											   JOptionPane.QUESTION_MESSAGE)
												!= JOptionPane.YES_OPTION)	{
				return;
			}
		}
		else { confirmAll = false; }
		
		//	Check authorization
		for (int row : m_userTable.getSelectedRows())	{
			// Each selected user is checked and sent to the server before the next one is looked
			// at. Any early return ends the whole loop, and rows leave the table only after the
			// loop completes.
			cUser = null;
			if (row < 0 || m_CUsers == null)
				return;

            cUser = m_CUsers.get(row);
			if (cUser == null)	{
				JOptionPane.showMessageDialog (this, AdmText.M_USER_NOT_SELECTED,
											   title, JOptionPane.WARNING_MESSAGE);
				return;
			}
			
			int userId = cUser.getUser().getUserID();
			// The administrator and default accounts are refused, and the rest of the selection is
			// not processed.
			if (userId == CUser.UID_ADMINISTRATOR || userId == CUser.UID_DEFAULT_USER)	{
				//	Do not inactivate the administrator user - show dialog
				JOptionPane.showMessageDialog (this, AdmText.M_UPDATE_ADM_USER,
				title, JOptionPane.WARNING_MESSAGE);
				return;
			}
			//	Check for current user
	        if (cUser.getUser().getUserID() == m_CUser.getUser().getUserID())	{
				// Accounts are matched by user id, so the logged-in user's own row is refused.
				JOptionPane.showMessageDialog (this, AdmText.M_INACTIVATE_CURRENT_USER,
											   title, JOptionPane.WARNING_MESSAGE);
				return;
	        }
	        if (!confirmAll)	{
				if (JOptionPane.showConfirmDialog (this,
													RxText.L_INACTIVATE + "  "
													+ cUser.getUser().getUsername() + "  "
													+ cUser.getName() + "?",
													title, JOptionPane.YES_NO_OPTION,
													JOptionPane.QUESTION_MESSAGE)
													!= JOptionPane.YES_OPTION)	{
					return;
				}
			}

			//	Set status and user id to current user
			CUser cUserSrc = new CUser (null, new User (cUser.getUser()), null, null);
	        // cUserSrc is built from the record before the setters below run and serves as the
	        // source for updateUser. cUserDst wraps the same User object that cUser holds, so the
	        // list entry itself is changed.
	        User user = cUser.getUser();
			user.setStatus (5);
			user.setUpdatedBy (m_CUser.getPersonID());
			user.setUpdatedDate (0);
			user.setUpdatedTime (0);
			CUser cUserDst = new CUser (null, user, null, null);
			
			//	Update user
			try	{
				// On any exception the failure is logged and shown, and the method returns without
				// touching the remaining users or the table.
				m_ResourceProxy.updateUser (cUserSrc, cUserDst);
			}
			catch (Exception e)	{
				e.printStackTrace ();
				String msg =  AdmText.M_INACTIVATE_FAILED + "\n" + e;
				RxLogWriter.writeLogMsg (msg, true);
				JOptionPane.showMessageDialog (this, (Object) (AdmText.M_INACTIVATE_FAILED
														+ "\n\n" + e.getMessage()),
														RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		//	Remove inactivated users from table
		LinkedList<CUser> removeObject = new LinkedList<CUser>();
		// Objects are collected first and then removed, because removing by index would shift
		// later rows; removing row 2 first would turn row 5 into row 4.
		for (int row : m_userTable.getSelectedRows())	{
			CUser cuser = m_CUsers.get(row);
			removeObject.add(cuser);
		}
		for(CUser user: removeObject) {
			m_userTable.removeRow(user);
			m_CUsers.remove(user);
		}
	}
	
	/*
	 * Refresh table.
	 */
	private void onRefresh()
	{
		// The list is replaced without checking the result; if it is null, the table keeps its old
		// rows while Update and Inactivate find no list, until a later load succeeds.
		m_CUsers = m_App.getUserList (true);
		if (m_CUsers != null)
			m_userTable.setTableData (m_CUsers);
	}

}
