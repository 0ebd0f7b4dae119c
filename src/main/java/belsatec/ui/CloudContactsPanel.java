package belsatec.ui;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.uikit.PanelFactory;

import ralradex.res.RxText;

import sellemex.cloud.CloudContact;

/**
 * The contacts tab of the cloud sender: a table of the user's cloud contacts (name, e-mail,
 * company, city). Name, company and city can be edited, which marks the contact dirty so the
 * sender saves it; a contact can be deleted, which is saved at once. With limited receivers the
 * list can only be viewed.
 */
public class CloudContactsPanel extends JPanel {

	/** Status of a deleted contact. */
	private static final int STATUS_DELETED = 3;

	private final CloudServicesProxyFacade m_CloudServices;
	private final CloudSenderDlg m_Owner;
	private final boolean m_LimitedReceivers;

	/** The contacts shown: those not deleted. */
	private final List<CloudContact> m_Contacts = new ArrayList<CloudContact>();

	private final ContactsTableModel m_Model = new ContactsTableModel();
	private final JTable m_Table = new JTable(m_Model);

	/**
	 * @param axis the BoxLayout axis of the panel
	 * @param title a title shown as border; null for none
	 * @param cloudServices the cloud services, used to save deletions
	 * @param owner the sender dialog
	 * @param limitedReceivers true when the contacts may only be viewed
	 */
	public CloudContactsPanel(int axis, String title, CloudServicesProxyFacade cloudServices, CloudSenderDlg owner,
			boolean limitedReceivers) {
		m_CloudServices = cloudServices;
		m_Owner = owner;
		m_LimitedReceivers = limitedReceivers;
		setLayout(new BoxLayout(this, axis));
		if (title != null) {
			setBorder(BorderFactory.createTitledBorder(title));
		}
		m_Table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scroll = new JScrollPane(m_Table);
		scroll.setAlignmentX(LEFT_ALIGNMENT);
		add(scroll);
		if (!limitedReceivers) {
			JButton delete = new JButton(new AbstractAction(RxText.L_DELETE) {
				public void actionPerformed(ActionEvent e) {
					deleteSelected();
				}
			});
			JPanel buttons = PanelFactory.createButtonPanel(new JComponent[] { delete });
			buttons.setAlignmentX(LEFT_ALIGNMENT);
			add(buttons);
		}
	}

	/**
	 * Shows the contacts that are not deleted.
	 * @param contactList the user's contacts
	 */
	public void setContactList(List<CloudContact> contactList) {
		m_Contacts.clear();
		if (contactList != null) {
			for (CloudContact c : contactList) {
				// Deleted contacts are left out of the table; the list passed in is not kept.
				if (c.getStatus() != STATUS_DELETED) {
					m_Contacts.add(c);
				}
			}
		}
		m_Model.fireTableDataChanged();
	}

	private void deleteSelected() {
		// This is a view index; it is converted to a model index below in case a row sorter is
		// installed.
		int row = m_Table.getSelectedRow();
		if (row < 0) {
			return;
		}
		// The row leaves the table at once, whatever the outcome of the save.
		final CloudContact c = m_Contacts.remove(m_Table.convertRowIndexToModel(row));
		// The status is set before saving so that the save below sends the deleted status.
		c.setStatus(STATUS_DELETED);
		m_Model.fireTableDataChanged();
		if (m_CloudServices != null) {
			// The save runs off the event thread; its outcome is not reported back to the table.
			new Thread(new Runnable() {
				public void run() {
					m_CloudServices.setOrUpdateContact(c.getAltName(), c.getAltEmail(), c.getAltCompany(),
							c.getAltCity(), c.getStatus());
				}
			}).start();
		} else {
			// Without cloud services, the deletion is left to the sender, which saves dirty
			// contacts.
			c.setDirty(true);
		}
	}

	private class ContactsTableModel extends AbstractTableModel {

		private final String[] m_Columns = { RxText.L_NAME, RxText.L_EMAIL, RxText.L_COMPANY, RxText.L_CITY };

		public int getRowCount() {
			return m_Contacts.size();
		}

		public int getColumnCount() {
			return m_Columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return m_Columns[column];
		}

		public Object getValueAt(int row, int column) {
			CloudContact c = m_Contacts.get(row);
			switch (column) {
			case 0:
				return c.getAltName();
			case 1:
				return c.getAltEmail();
			case 2:
				return c.getAltCompany();
			default:
				// Column 3, the city, is the last column.
				return c.getAltCity();
			}
		}

		/** The e-mail identifies the contact and stays. */
		@Override
		public boolean isCellEditable(int row, int column) {
			// With limited receivers nothing can be edited; the e-mail, column 1, never can.
			return !m_LimitedReceivers && column != 1;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			CloudContact c = m_Contacts.get(row);
			// A null value stays null and is not turned into "null".
			String s = value == null ? null : value.toString();
			if (column == 0) {
				c.setAltName(s);
			} else if (column == 2) {
				c.setAltCompany(s);
			} else if (column == 3) {
				c.setAltCity(s);
			}
			// Any edit marks the contact dirty, even when the value did not change.
			c.setDirty(true);
		}
	}
}
