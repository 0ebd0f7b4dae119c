/*
 * Shows user groups in a sortable table and lets an administrator add, edit or inactivate them
 * through GroupAdmDlg and IResourceProxy. The constructor builds the table, then loads the groups
 * once through AdmTools into m_CGroups, which also serves row lookups by selected index. Add,
 * update and inactivate each open a dialog or confirmation, call the server only on the confirmed
 * path, and refresh the table afterwards; the administrator group is refused for update and
 * inactivation.
 */
package vallanix.admin.resource;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import belsatec.iadmin.AdmTools;
import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CGroup;
import solmetra.types.CUser;
import solmetra.typesg.Group;

/**
 * Panel for group administration
 * 
 */
public class GroupPanel extends RxPanel {

	private RxTable m_GroupTable;
	/**
	 * Groups loaded at construction; stays null if loading returns null, in which case the table
	 * is left empty and every selection lookup reports that no group is selected.
	 */
	private LinkedList<CGroup> m_CGroups;
	private Frame m_ParentFrame;
	private IResourceProxy m_ResourceProxy;
	/**
	 * Passed unchanged to each GroupAdmDlg opened from this panel.
	 */
	private boolean m_inClinicCareMode = false;

	/**
	 * Constructor 
	 * 
	 * @param parentFrame			
	 * @param resourceProxy
	 * @param inClinicCareMode
	 */
	public GroupPanel(Frame parentFrame, IResourceProxy resourceProxy, boolean inClinicCareMode) {
		super(BoxLayout.Y_AXIS, null);
		
		m_ParentFrame = parentFrame;
		m_ResourceProxy = resourceProxy;
		m_inClinicCareMode = inClinicCareMode;
		// The table must exist before data is loaded, because setTableData is called on
		// m_GroupTable right after.
		create_GUI();

		// read all user-groups and put to table
		m_CGroups = AdmTools.getCGroups(this, m_ResourceProxy);
		if (m_CGroups != null){
			 m_GroupTable.setTableData(m_CGroups);
		}
	}

	/**
	 * Create gui
	 * 
	 */
	private void create_GUI() {
		TableModelGroup tableModel = new TableModelGroup();

		m_GroupTable = new RxTable(tableModel);
		JScrollPane jsp = new JScrollPane();
		jsp.getViewport().setBackground(m_GroupTable.getBackground());
		jsp.getViewport().add(m_GroupTable);

		// group details by doucble-click to table row
		m_GroupTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mouseevent) {
				// Only a left-button double click with a selected row opens the edit dialog;
				// single clicks just select.
				if (SwingUtilities.isLeftMouseButton(mouseevent) && mouseevent.getClickCount() > 1) {
					if (m_GroupTable.getSelectedRow() >= 0)
						onUpdateGroup();
				}
			}
		});

		//add components
		add(jsp);
		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());

		//add button panel
		addButtonPanel();
		add(PanelFactory.createFillerY());
	}

	
	/**
	 * Button panel
	 */
	protected void addButtonPanel() {
		AbstractAction addAction = new AbstractAction(RxText.L_ADD) {
			public void actionPerformed(ActionEvent e) {
				onAddGroup();
			}
		};
		AbstractAction updateAction = new AbstractAction(RxText.L_UPDATE) {
			public void actionPerformed(ActionEvent e) {
				onUpdateGroup();
			}
		};
		AbstractAction deleteAction = new AbstractAction(RxText.L_INACTIVATE) {
			public void actionPerformed(ActionEvent e) {
				onInactivateGroup();
			}
		};
		add(PanelFactory.createButtonPanel(new JComponent[] {
				new JButton(addAction), new JButton(updateAction), null,
				new JButton(deleteAction) }));
	}

	/**
	 * Get selected CGroup from Table
	 * 
	 * @return	selected CGroup or null
	*/
	private CGroup getSelectedCGroup() {
		// Maps the table's selected row index straight into m_CGroups, so it relies on row i of
		// the table and entry i of the list being the same group; a row of -1 means nothing is
		// selected and shows an error instead.
		int row = m_GroupTable.getSelectedRow();
		CGroup cGroup = null;
		if (row >= 0 && m_CGroups != null) {
			cGroup = m_CGroups.get(row);
		} else {
			String title = AdmText.L_UPDATE_GROUP;
			JOptionPane.showMessageDialog(this,
					AdmText.M_GROUP_NOT_SELECTED, title,
					JOptionPane.ERROR_MESSAGE);
		}
		return cGroup;
	}

	/**
	 * Cancel
	 */
	protected void onCancel() {
	}

	/**
	 * OK
	 */
	protected void onOK() {
	}

	/**
	 * Add Group
	 */
	private void onAddGroup() {
		// open dialog ,add group and update table
		GroupAdmDlg dlg = new GroupAdmDlg(m_ParentFrame, null, m_ResourceProxy, m_inClinicCareMode);
		dlg.setVisible(true);
		// Only an OK close with a non-null group adds a row; cancelling leaves the table
		// untouched.
		if (dlg.getReturnValue() == RxDialog.IDOK) {
			CGroup cGroup = dlg.getCGroup();
			if (cGroup != null) {
				m_GroupTable.addRow(cGroup);
			}
		}
	}

	/**
	 * Update Group
	 */
	private void onUpdateGroup() {
		CGroup cGroup = getSelectedCGroup();
		if (cGroup == null) {
			return;
		}
		String title = AdmText.L_UPDATE_GROUP;

		// cannot update the admin group
		if (cGroup.getGroup().getGroupID() == CUser.GID_ADMINISTRATOR) {
			// The administrator group is rejected before any dialog opens, so it cannot be edited
			// here.
			JOptionPane
					.showMessageDialog(this, AdmText.M_UPDATE_ADM_GROUP, title,
							JOptionPane.ERROR_MESSAGE);
			return;
		}

		// open dialog , update Group and update table
		GroupAdmDlg dlg = new GroupAdmDlg(m_ParentFrame, cGroup, m_ResourceProxy, m_inClinicCareMode);
		dlg.setVisible(true);
		if (dlg.getReturnValue() == RxDialog.IDOK
				&& dlg.getCGroup() != null) {
			// No row is replaced, so the redraw reads the same CGroup object the dialog was given.
			m_GroupTable.onTableChanged();
		}
	}

	/**
	 * Inactivate Group
	 */
	private void onInactivateGroup() {
		CGroup cGroup = getSelectedCGroup();
		if (cGroup == null) {
			return;
		}
		String title = AdmText.L_UPDATE_GROUP;

		// cannot inactivate the admin group
		if (cGroup.getGroup().getGroupID() == CUser.GID_ADMINISTRATOR) {
			JOptionPane.showMessageDialog(this,
					AdmText.M_INACTIVATE_ADM_GROUP, title,
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// check for real inactivation
		if (JOptionPane
				.showConfirmDialog(this, AdmText.Q_INACTIVATE_GROUP + "  "
						+ cGroup.getGroup().getGroupName() + "?", title,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
			return;

		// update group with inactive status
		Group oldGroup = cGroup.getGroup();
		// The status change goes on a copy, so cGroup keeps the old values and is passed to
		// updateGroup as the previous state next to the new one.
		Group newGroup = new Group(oldGroup);
		newGroup.setStatus(5);
		CGroup group = new CGroup(newGroup, null);
		try {
			m_ResourceProxy.updateGroup(cGroup, group);
			// remove inactive from first list and update table
			cGroup = getSelectedCGroup();
			m_CGroups.remove(cGroup);
			m_GroupTable.setTableData(m_CGroups);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return;
		}
	}
	
}
