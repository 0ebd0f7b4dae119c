/*
 * Modal dialog that lists DICOM application entities, one "title, host, port" line each, and
 * returns the chosen one through getSelectedAe. AeListModel reads m_CAEs directly. After each add,
 * edit or delete, a fresh model is installed instead of firing change events. When the dialog has
 * an imaging proxy and is not read-only, Add, Edit and Delete buttons open DicomEditAeDlg or send
 * a deletion to the imaging proxy. Otherwise it shows only OK and Cancel. OK keeps the dialog open
 * until a row is selected, and Cancel clears the selection.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

import solmetra.typesg.Device;

public class DicomAeSelectionDlg extends RxDialog 
{
	private IImagingProxy m_ImagingProxy;
	private IDicomProxy m_DicomProxy;
	private CDicomAe m_SelectedAe;
	/**
	 * When a list is passed in, the same object is kept, so add, edit and delete also change the
	 * caller's list.
	 */
	private ArrayList<CDicomAe> m_CAEs;

	private JList m_AeList;
	private JButton m_ButtonAdd;
	private JButton m_ButtonEdit;
	private JButton m_ButtonDelete;

	private CLocalSettings m_CLocalSettings;
	private Device m_ClientWorkstation;

	private static final int WIDTH = 500;
	private static final int HEIGHT = 300;

		/*
		===============================================================
			Ctors
		===============================================================
		*/

	public DicomAeSelectionDlg(Frame owner, Component posComp,
		    			String title, IImagingProxy imapgingProxy, 
		    			ArrayList<CDicomAe> aes, CDicomAe initialAe
	)
	{
		// Read-only variant: there is no DICOM proxy, so only OK and Cancel are offered.
		super(owner, title, true);
		
		init(posComp, imapgingProxy, null, aes, initialAe, true, null, null);
	}

	public DicomAeSelectionDlg(Frame owner, Component posComp, String title, 
			IImagingProxy apiUser, 
			IDicomProxy api, 
			ArrayList<CDicomAe> aes, 
			CDicomAe initialAe, 
			CLocalSettings cLocalSettings, 
			Device clientWorkStation
	)
	{
		super(owner, title, true);
		
		init(posComp, apiUser, api, aes, initialAe, false, cLocalSettings, clientWorkStation);
	}

	protected void init(
			Component posComp, 
			IImagingProxy apiUser, 
			IDicomProxy api, 
			ArrayList<CDicomAe> aes, 
			CDicomAe initialAe,
			boolean bReadOnly,
			CLocalSettings cLocalSettings, 
			Device clientWorkStation
	) 
	{
		// With no list given, entries are loaded through the imaging proxy; if that fails m_CAEs
		// stays null and the list shows empty.
		if (aes != null)
			m_CAEs = aes;
		
		m_ImagingProxy = apiUser;
		m_DicomProxy = api;

		if (m_CAEs == null)
			getAeList();
		
		m_CLocalSettings = cLocalSettings;
		m_ClientWorkstation = clientWorkStation;
		
		create_GUI(posComp, bReadOnly);

		// Preselection matches by AE ID, not by object identity; an ID that is not in the list
		// leaves nothing selected.
		if (initialAe != null) {
			if (m_CAEs != null && m_CAEs.size() > 0) {
				int iInd = getAeIndex(initialAe);
				
				if (iInd >= 0)
					m_AeList.setSelectedIndex(iInd);
			}
		}
	} 


	public CDicomAe getSelectedAe()
	{
		return m_SelectedAe;
	}


		/*
		===============================================================
			Event handlers
		===============================================================
		*/

	protected void onCancel()
	{
		m_SelectedAe = null;
		dispose();
	}


	/**
	 * With no row selected, m_SelectedAe becomes null and the dialog stays open.
	 */
	protected void onOK()
	{
		m_SelectedAe = getSelectedFromList();
		if (m_SelectedAe != null)
			dispose();
	}


	protected int getHelpCode()
	{
		return 10;
	}


	protected void onAdd()
	{
		String title = "New DICOM Application Entity (AE)";
		DicomEditAeDlg dlg = new DicomEditAeDlg(this, m_ButtonAdd,
						title, m_ImagingProxy, m_DicomProxy, m_CAEs, 
						null, m_CLocalSettings, m_ClientWorkstation);
		dlg.setVisible(true);
		// A return value of IDOK means the edit dialog was accepted. The list model is rebuilt
		// instead of firing events, and the appended entry, the last index, is selected.
		if (dlg.getReturnValue() == IDOK) {
			CDicomAe newAe = dlg.getEditedAe();
			if (newAe != null) {
				m_CAEs.add(newAe);
				m_AeList.setModel(new AeListModel());
				// The new entry was appended, so it sits at size minus one; for example a list of
				// 3 grows to 4 and index 3 is selected.
				int inx = m_CAEs.size();
				m_AeList.setSelectedIndex(inx-1);
			}
		}
	}


	protected void onEdit()
	{
		CDicomAe selAe = getSelectedFromList();
		if (selAe != null) {
			String title = "Edit DICOM Application Entity (AE)";
			DicomEditAeDlg dlg = new DicomEditAeDlg(this, m_ButtonAdd,
					title, m_ImagingProxy, m_DicomProxy, m_CAEs,
					selAe, m_CLocalSettings, m_ClientWorkstation);
			dlg.setVisible(true);
			if (dlg.getReturnValue() == IDOK) {
				CDicomAe newAe = dlg.getEditedAe();
				if (newAe != null) {
					// The edited entry replaces the one at the selected index, and the same row is
					// reselected after the model is swapped.
					int inx = m_AeList.getSelectedIndex();
					m_CAEs.set(inx, newAe);
					m_AeList.setModel(new AeListModel());
					m_AeList.setSelectedIndex(inx);
				}
			}
		}
	}


	protected void onDelete()
	{
		CDicomAe selAe = getSelectedFromList();
		if (selAe != null) {
			// An AE whose ID equals any of the four configured default IDs is refused with a
			// warning before any confirmation.
			int selId = selAe.getAeID();
			int localAe = RxSettings.getGN(170, -1);
			int netwAe = RxSettings.getGN(172, -1);
			int recentAe = RxSettings.getGN(173,-1);
			int commitAe = RxSettings.getGN(171, -1);
			if (selId == localAe || selId == netwAe || selId == recentAe 
					 || selId == commitAe) {
				JOptionPane.showMessageDialog(this,
					"Default Application Entity (AE) can't be deleted",
					   getTitle(), JOptionPane.WARNING_MESSAGE);
				
				return;
			}
			
			String aet = selAe.getAe().getAeTitle();

			int ret = JOptionPane.showConfirmDialog(this,
						"Delete Application Entity (AE)?",
						aet, JOptionPane.YES_NO_OPTION);

			if (ret == JOptionPane.YES_OPTION) {
				// The server receives the unchanged entry together with a clone marked deleted;
				// the local list and model change only if that call does not throw.
				CDicomAe oldAE = CDicomAe.cloneAe(selAe);
				oldAE.markDeleted();
				try {
					m_ImagingProxy.updateDicomAe(selAe, oldAE);
					m_CAEs.remove(selAe);
					m_AeList.setModel(new AeListModel());
				}
				catch (Throwable ex) {
					String msg = "Failed to delete DICOM " +
								 "Application Entity (AE)\n" + ex;
					JOptionPane.showMessageDialog(this, msg,
							aet, JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	}


	private CDicomAe getSelectedFromList()
	{
		// With no selection the index is -1 and null is returned.
		int inx = m_AeList.getSelectedIndex();
		
		CDicomAe ae = null;
		
		if (inx >= 0)
			ae = m_CAEs.get(inx);
		
		return ae;
	}


	private void create_GUI(Component posComp, boolean bReadOnly)
	{
		AeListModel  model = new AeListModel();
		m_AeList = new JList(model);

		JScrollPane sPane = new JScrollPane();
		sPane.getViewport().add(m_AeList);
		sPane.setAlignmentY(0.0f);
		sPane.setAlignmentX(0.0f);
		LayoutTools.setComponentSize(sPane, WIDTH, HEIGHT);

		Container cp = getContentPane();
		cp.add(sPane);

		// Edit buttons appear only when there is an imaging proxy and the dialog is not read-only.
		if (m_ImagingProxy != null && bReadOnly == false) {
			createOkCancelButtons();

			AbstractAction addAction = new AbstractAction(RxText.L_ADD) {
				public void actionPerformed(ActionEvent ev) {
					onAdd();
				}
			};
			m_ButtonAdd = new JButton(addAction);

			AbstractAction editAction = new AbstractAction(RxText.L_EDIT) {
				public void actionPerformed(ActionEvent ev) {
					onEdit();
				}
			};
			m_ButtonEdit = new JButton(editAction);

			AbstractAction deleteAction = new AbstractAction(RxText.L_DELETE) {
				public void actionPerformed(ActionEvent ev) {
					onDelete();
				}
			};
			m_ButtonDelete = new JButton(deleteAction);

			cp.add(PanelFactory.createButtonPanel(
					new JComponent[] {
							m_ButtonAdd, m_ButtonEdit, m_ButtonDelete, 
							null, null, null, m_ButtonOK, 
							m_ButtonCancel 
					}));
		} else {
			addOkCancelPanel();
		}

		pack();
		setLocationRelativeTo(posComp);
	}

	/**
	 * Reads m_CAEs on each call, so replacing the model is enough to show changes; the two helper
	 * methods fire single-index events.
	 */
	private class AeListModel extends AbstractListModel
	{
		public AeListModel()
		{
			super();
		}
		
		public Object getElementAt(int inx)
		{
			if (m_CAEs == null)
				return null;

			CDicomAe cae = m_CAEs.get(inx);
			DicomAe ae = cae.getAe();
			String s = ae.getAeTitle() + ",  " + ae.getHostName() +
				   ",  " + ae.getPortNumber();
			
			return s;
		}


		public int getSize()
		{
			if (m_CAEs == null)
				return 0;
			
			return m_CAEs.size();
		}


		public void elementAdded(int inx)
		{
			fireIntervalAdded(this, inx, inx);
		}


		public void elementChanged(int inx)
		{
			fireContentsChanged(this, inx, inx);
		}
	}

	/**
	 * On failure the error is logged and shown to the user, and m_CAEs keeps its previous value.
	 */
	private void getAeList()
	{
		try {
			m_CAEs = m_ImagingProxy.selectDicomAes();
		} catch (Throwable ex) {
			String ttl = RxText.T_ERR_DB;
			String msg = "Failed to get AE's from database\n";
			RxLogWriter.writeLogMsg(msg, true);
			RxLogWriter.writeLogMsg(ex.toString(), false);
			JOptionPane.showMessageDialog(this, msg + ex.getMessage(), ttl,
						JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * Returns the index of the first entry with the same AE ID, or -1 when none matches.
	 */
	private int getAeIndex(CDicomAe ae)
	{
		int aeId = ae.getAeID();

		for (int i = 0; i < m_CAEs.size(); i++) {
			CDicomAe ca = m_CAEs.get(i);
			if (ca.getAeID() == aeId)
				return i;
		}
		return -1;
	}
}
