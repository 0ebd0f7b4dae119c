/*
 * Modal dialog that lists a patient's provider assignments and lets a user holding PERM_ALL either
 * mark one as deleted on the server or switch it between primary and secondary. Each action reads
 * the selected table row as an index into the assignment list, sends the change through the
 * resource proxy, and keeps the in-memory patient's primary provider and secondary list in step.
 * On success the dialog closes; on a server failure the error is logged and shown and the dialog
 * stays open.
 */
package vallanix.patient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CAssignment;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;

public final class AssignmentViewDlg extends RxDialog {

	private CPatient				m_CPatient;
	/**
	 * Backs the table row for row: a selected row number is used directly as an index into this
	 * list.
	 */
	private ArrayList<CAssignment>	m_CAssignments;
	private JPanel					m_TablePanel;
	private RxTable					m_ProviderTable;
	private Assignment				m_Assignment;
	private IResourceProxy			m_ResourceProxy;			// server access
	private CUser					m_CUser;

	/**
	 * The title reads the patient's name, so cPatient must be non-null; after the GUI is built,
	 * the width is set to 750 while keeping the packed height.
	 */
	public AssignmentViewDlg(Frame parent, JComponent relativeTo, IResourceProxy resourceProxy, CPatient cPatient, ArrayList<CAssignment> assignments, CUser user) {
		super(parent, ResResource.L_ASSIGNMENTS_FOR_PATIENT + " " + cPatient.getName(0), true, true);
		m_ResourceProxy = resourceProxy;
		m_CPatient = cPatient;
		m_CAssignments = assignments;
		m_CPatient.getProvider();
		m_CUser = user;
		create_GUI();
		resizeDlg(relativeTo, 750, getHeight());
		m_ButtonOK.setText(RxText.L_CLOSE);
		if (relativeTo != null) setLocationRelativeTo(relativeTo);
	}

	/**
	 * OK (relabelled as close) and Cancel both just close, because each action has already sent
	 * its change to the server.
	 */
	@Override
	protected void onOK() {
		dispose();
	}

	@Override
	protected void onCancel() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 112;
	}

	/**
	 * Does nothing without a selection or list. The server update comes first, and the patient is
	 * changed only if it succeeds: a primary row leaves the patient with no provider, and a
	 * secondary row drops that provider from the secondary list.
	 */
	private void onRemoveAssignment() {
		int row = m_ProviderTable.getSelectedRow();
		if ((row < 0) || (m_CAssignments == null)) return;
		CAssignment assignment = m_CAssignments.get(row);
		if (!markAssignmentDeleted(assignment)) return;
		boolean isPrimary = (assignment.getIsPrimary() == 1);
		if (isPrimary) m_CPatient.setProvider(null);
		else m_CPatient.removeSecondaryProvider(assignment.getProvider());
		dispose();
	}

	/**
	 * If the row is secondary and another provider holds primary, the user must confirm, the old
	 * primary assignment is marked deleted, and this provider becomes primary. Otherwise a
	 * secondary becomes primary, or a primary moves to the secondary list and leaves no primary.
	 * The patient is changed before the server call, so every failure path puts it back.
	 */
	private void onToggleAssignment() {
		int row = m_ProviderTable.getSelectedRow();
		if ((row < 0) || (m_CAssignments == null)) return;
		CAssignment assignment = m_CAssignments.get(row);
		CAssignment oldPrimary = getOldPrimary(assignment);
		boolean isPrimary = (assignment.getIsPrimary() == 1);
		// Kept so both failure paths can restore the previous primary.
		CPerson oldProvider = m_CPatient.getProvider();
		if (oldPrimary != null) {
			// Only "Yes" (index 0) accepts; "No" or closing the prompt cancels.
			if (!replacePromtAccepted()) return;
			m_CPatient.setProvider(assignment.getProvider());
			m_CPatient.removeSecondaryProvider(assignment.getProvider());
			// If deleting the old primary fails, the changes above are undone and nothing is sent
			// for the selected row.
			if (!markAssignmentDeleted(oldPrimary)) {
				m_CPatient.setProvider(oldProvider);
				m_CPatient.addSecondaryProvider(assignment.getProvider());
				return;
			}
		} else {
			if (!isPrimary) {
				m_CPatient.setProvider(assignment.getProvider());
				m_CPatient.removeSecondaryProvider(assignment.getProvider());
			} else {
				if (isPrimary) {
					m_CPatient.setProvider(null);
					m_CPatient.addSecondaryProvider(assignment.getProvider());
				}
			}
		}
		// Example: a row with isPrimary 1 is sent with 0, and a row with 0 is sent with 1; the
		// server gets the old record and a copy with the flag flipped.
		Assignment newAssignment = new Assignment(assignment);
		newAssignment.setIsPrimary(!isPrimary ? 1 : 0);
		try {
			m_ResourceProxy.updateAssignment(assignment, newAssignment);
		} catch (Exception ex) {
			// A failure is shown, the patient gets back the providers it had and the dialog stays.
			String msg = ResResource.E_UPDATE_ASSIGNMENT + "\n" + ex;
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			m_CPatient.setProvider(oldProvider);
			// A former primary had been added to the secondaries, so it is taken out again; a
			// former secondary had been removed, so it is added back.
			if (isPrimary) m_CPatient.removeSecondaryProvider(assignment.getProvider());
			else m_CPatient.addSecondaryProvider(assignment.getProvider());
			return;
		}
		dispose();
	}

	private boolean replacePromtAccepted() {
		Object[] options = { "Yes", "No" };
		// With custom options, the result is the clicked option's index, or a negative value when
		// the prompt is closed.
		int res = JOptionPane.showOptionDialog(this, null, "Replace primary?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		if (res != 0) return false;
		return true;
	}

	/**
	 * Returns false after logging and showing the error, so callers either leave the patient
	 * untouched or roll it back.
	 */
	private boolean markAssignmentDeleted(CAssignment assignment) {
		Assignment newAssignment = new Assignment(assignment);
		// status 3 marks the assignment as deleted
		newAssignment.setStatus(3);
		try {
			m_ResourceProxy.updateAssignment(assignment, newAssignment);
		} catch (Exception ex) {
			String msg = ResResource.E_UPDATE_ASSIGNMENT + "\n" + ex;
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Returns the first assignment in list order that is primary for a different provider, or null
	 * when the given row is already primary or no other provider is primary. Both callers check
	 * that the list is non-null first.
	 */
	private CAssignment getOldPrimary(CAssignment assignment) {
		if (assignment.getIsPrimary() == 1) return null;
		for (CAssignment a : m_CAssignments) {
			if (a.getIsPrimary() == 1 && assignment.getProviderID() != a.getProviderID()) return a;
		}
		return null;
	}

	private void create_GUI() {
		Container cp = this.getContentPane();
		String[] colNamesProvider = { ResourceLabels.L_IsPrimary, ResourceLabels.L_PersonID, ResourceLabels.L_Title, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResResource.L_PHONE_NUMBER, ResourceLabels.L_EndDate };
		TableModelCAssignment providerModel = new TableModelCAssignment(colNamesProvider, m_CAssignments);
		m_ProviderTable = new RxTable(providerModel);
		JScrollPane tableScrollPane = new JScrollPane();
		tableScrollPane.getViewport().setBackground(m_ProviderTable.getBackground());
		tableScrollPane.getViewport().add(m_ProviderTable);
		tableScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		cp.add(tableScrollPane);
		AbstractAction addAct = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onRemoveAssignment();
			}
		};
		// Both buttons are enabled only for users with PERM_ALL; m_CUser must be non-null here.
		addAct.setEnabled(m_CUser.hasPermission(CUser.PERM_ALL));
		JButton buttonRemove = new JButton(addAct);
		buttonRemove.setText("Remove assignment");
		AbstractAction saveAct = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				onToggleAssignment();
			}

		};
		saveAct.setEnabled(m_CUser.hasPermission(CUser.PERM_ALL));
		JButton buttonChange = new JButton(saveAct);
		buttonChange.setText("Toggle primary/secondary");
		addCustomButtonsPanel(new JButton[] { buttonRemove, buttonChange });
		// Cancel is hidden, so the close button and the window controls are the only ways out.
		m_ButtonCancel.setVisible(false);
		pack();
	}

}
