/*
 * Panel for finding patients by image type, exposure date range and comment text, listing them in
 * a table and making the chosen one the application's active patient. Find sends the three
 * criteria to the imaging proxy, fills in providers from the application's user list, removes
 * patients the user does not own unless the user may view all patients, and shows the rest. Select
 * or a double click takes the selected row through an access-reason step before activating it.
 * setUser must be called before a Find that returns patients, because that path reads the current
 * user.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 *	Searching patients by image properties
 */
public class FindByImagePanel extends RxPanel {

	private static final Color		LIGHT_BLUE = new Color(242, 242, 255);
	private static final Color		LIGHT_GRAY = new Color(245, 245, 245);

	private JButton					m_ButtonFind;					// buttons in "Find" page
	private JButton					m_ButtonFindAssigned;
	private JButton					m_ButtonSelect;
	protected DateComboBox			m_DateFromCombo;
	protected DateComboBox			m_DateToCombo;
	protected RxTextField			m_CommentsField;
	private JRadioButton[]			m_RBImageTypes;
	/**
	 * Set from the clicked radio button's action command; stays 0, the id given to the first
	 * label, until a button is clicked.
	 */
	protected int					m_ImageType;
	/**
	 * Holds the last search result after filtering, and row i of the table is read as element i;
	 * null after a clear.
	 */
	protected AbstractList<CPatient> m_PatientList;
	private LinkedList<CUser>		m_CUsers;
	private CUser					m_CUser;
	private JPanel					m_TablePanel;
	private RxTable					m_PatientTable;
	private IFiles					m_FilesService;
	private IResourceProxy			m_ResourceProxy;				// server access
	private IImagingProxy			m_ImagingProxy;
	private IRxApplication			m_App;

	/**
	 * The proxies and files service are kept for Find and Select; the current user stays null
	 * until setUser.
	 */
	public FindByImagePanel(IRxApplication rxApplication, IResourceProxy proxy, IImagingProxy imgProxy, IFiles files) {
		super(1, null);
		setAlignmentX(LEFT_ALIGNMENT);
		m_App = rxApplication;
		m_ResourceProxy = proxy;
		m_ImagingProxy = imgProxy;
		m_FilesService = files;
		create_GUI();
		revalidate();
	}

	@Override
	public void setInitialFocus() {
		this.requestFocusInWindow();
		m_CommentsField.requestFocusInWindow();
	}

	/**
	 * Changing the user clears the results, so a list filtered with the previous user's
	 * permissions is not left on screen.
	 */
	public void setUser(CUser user) {
		m_CUser = user;
		onClear();
		this.repaint();
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) m_CUsers = null;
	}

	private void create_GUI() {
		JPanel mainPanel = PanelFactory.createEmptyPanel(0);
		mainPanel.setBackground(LAFConstants.TAB_BLUE);
		JPanel radiosPanel = createImageTypePanel();;
		mainPanel.add(radiosPanel);
		mainPanel.add(PanelFactory.createFillerX());
		JPanel dateCommentsPanel = PanelFactory.createEmptyPanel(1);
		JPanel commentsPanel = createCommentsPanel();
		JPanel datesPanel = createDateRangePanel();
		dateCommentsPanel.add(commentsPanel);
		dateCommentsPanel.add(Box.createRigidArea(new Dimension(0, 4)));
		dateCommentsPanel.add(datesPanel);
		mainPanel.add(dateCommentsPanel);
		mainPanel.add(PanelFactory.createFillerX());
		mainPanel.add(PanelFactory.createFillerX());
		JPanel buttonPanel = createButtonPanel();
		buttonPanel.setBackground(LAFConstants.TAB_BLUE);
		mainPanel.add(buttonPanel);
		add(mainPanel);
		add(PanelFactory.createFillerY());
		m_TablePanel = PanelFactory.createEmptyPanel(1);
		m_TablePanel.setCursor(null);
		/* Table col names */
		String pat1 = ResourceLabels.L_PersonID;
		String pat2 = ResourceLabels.L_LastName;
		String pat3 = ResourceLabels.L_FirstName;
		String pat4 = ResourceLabels.L_DateOfBirth;
		String[] colListPatient = { pat1, pat2, pat3, pat4, ResResource.L_AGE, ResourceLabels.L_Gender, ResResource.L_PHONE_NUMBER, ResResource.L_PROVIDER, ResResource.L_TYPE, ResResource.L_ASSIGNMENTS };
		TableModelPatient patientModel = new TableModelPatient(colListPatient, null);
		m_PatientTable = new RxTable(patientModel);
		m_PatientTable.setCursor(null);
		JScrollPane tableScrollPane = new JScrollPane();
		tableScrollPane.getViewport().setBackground(m_PatientTable.getBackground());
		tableScrollPane.getViewport().add(m_PatientTable);
		tableScrollPane.setCursor(null);
		m_TablePanel.add(tableScrollPane);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);
		setBackground(LAFConstants.TAB_BLUE);
		// A double click anywhere in the table acts like the Select button on the current
		// selection.
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) onSelect();
			}
		};
		m_PatientTable.addMouseListener(mouseAdapter);
		add(PanelFactory.createFillerY());
		add(m_TablePanel);
		// Column widths are taken from the table panel's preferred width, so this must follow
		// adding the scroll pane.
		int tableWidth = m_TablePanel.getPreferredSize().width;
		patientModel.setColumnWidths(tableWidth);
		setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
	}

	/**
	 * Both combos allow years from 1900 up to the current year and start at today's date, so the
	 * first search covers a single day.
	 */
	private JPanel createDateRangePanel() {
		int curYear = RxTimeTools.getCurrentYear();
		m_DateFromCombo = new DateComboBox(1900, curYear, true);
		m_DateToCombo = new DateComboBox(1900, curYear, true);
		JPanel panel = PanelFactory.createInputPanel(
				new String[] { ResResource.L_FROM, ResResource.L_TO },
				new JComponent[] { m_DateFromCombo, m_DateToCombo }, null);
		RxDateTime dt = RxTimeTools.getRxDateTime();
		m_DateFromCombo.setDateInt(dt.m_Date);
		m_DateToCombo.setDateInt(dt.m_Date);
		panel.setBorder(BorderFactory.createTitledBorder(ResResource.L_EXPOSURE_DATE));
		return panel;
	}

	private JPanel createImageTypePanel() {
		String[] txts = { RxText.L_ANY, RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
		// Ids line up with the labels by position; each button's action command carries its id as
		// text, which actionPerformed parses back, so the third button sets m_ImageType to 2.
		int[] ids = { 0, 1, 2, 3, 4, 5 };
		m_RBImageTypes = new JRadioButton[ids.length];
		for (int i = 0; i < ids.length; i++) {
			AbstractAction act = new AbstractAction(txts[i]) {
				@Override
				public void actionPerformed(ActionEvent e) {
					String actCmd = e.getActionCommand();
					m_ImageType = Integer.parseInt(actCmd);
					FindByImagePanel.this.repaint();
				}
			};
			act.putValue(Action.ACTION_COMMAND_KEY, Integer.toString(ids[i]));
			m_RBImageTypes[i] = new JRadioButton(act);
		}
		return  PanelFactory.createRadioButtonPanel(RxText.L_IMAGE_TYPE, m_RBImageTypes);
	}

	private JPanel createCommentsPanel() {
		m_CommentsField = new RxTextField(50);
		m_CommentsField.setMaxLength(260);
		JPanel panel = PanelFactory.createEmptyPanel(0);
		panel.add(m_CommentsField);
		panel.setBorder(BorderFactory.createTitledBorder(ResourceLabels.L_Comments));
		return panel;
	}


	public JPanel createButtonPanel() {
		AbstractAction actionFind = new AbstractAction(RxText.L_FIND) {

			@Override
			public void actionPerformed(ActionEvent e) {
				onFindPatients();
			}
		};
		m_ButtonFind = new JButton(actionFind);
		AbstractAction selectAction = new AbstractAction(RxText.L_SELECT) {

			@Override
			public void actionPerformed(ActionEvent e) {
				onSelect();
			}
		};
		m_ButtonSelect = new JButton(selectAction);
		AbstractAction actionClear = new AbstractAction(RxText.L_CLEAR) {

			@Override
			public void actionPerformed(ActionEvent e) {
				onClear();
			}
		};
		JButton btClear = new JButton(actionClear);
		JPanel p = PanelFactory.createEmptyPanel(1);
		p.add(m_ButtonFind);
		p.add(m_ButtonSelect);
		p.add(btClear);
		LayoutTools.makeSameSize(new JComponent[] { m_ButtonFind, m_ButtonSelect, btClear }, (short) 1);
		p.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));
		return p;
	}

	// select patient/study
	protected void onSelect() {
		// Select from selected patients
		CPatient cpatient = getSelectedPatient(m_ButtonSelect);
		if (cpatient == null) return;
		// check the access reason
		int person_updated_date = 0;
		int access_reason = 1;
		person_updated_date = cpatient.getPerson().getUpdatedDate();
		RxDateTime td = RxTimeTools.getRxDateTime();
		if (cpatient.getAccessReason() > 0) {
			access_reason = cpatient.getAccessReason();
		} else {
			if (person_updated_date == 0 || person_updated_date == td.m_Date) {
				access_reason = 1;
			} else
				access_reason = 5;
		}
		// check for access reason
		int sel = 0;
		// When this setting is 1, the reason comes from a dialog that is given the computed value;
		// any return other than 0 aborts without activating the patient. Otherwise the computed
		// value is stored directly.
		if (RxSettings.getGN(53, 0) == 1) {
			AccessReasonDlg dlg = new AccessReasonDlg(m_App.getMainFrame(), m_ButtonFind, access_reason);
			dlg.setVisible(true);
			sel = dlg.getReturnValue();
			if (sel == 0)
				cpatient.setAccessReason(dlg.getReason());
			else return;
		} else
			cpatient.setAccessReason(access_reason);
		// The patient is made active before the files service is told about the selection.
		m_App.setActivePatient(cpatient);
		m_FilesService.patientSelected();
	}

	/**
	 * Returns null after showing a message next to comp when there is no selected row, no list, or
	 * a null entry.
	 */
	private CPatient getSelectedPatient(Component comp) {
		int row = m_PatientTable.getSelectedRow();
		if ((row >= 0) && (m_PatientList != null)) {
			CPatient cpatient = m_PatientList.get(row);
			if (cpatient != null) return cpatient;
		}
		JOptionPane.showMessageDialog(comp, ResResource.MSG_PLEASE_SELECT_PATIENT, null, JOptionPane.PLAIN_MESSAGE);
		return null;
	}

	/**
	 * Dropping the list along with the table means Select afterwards finds no patient.
	 */
	protected void onClear() {
		if (m_PatientTable != null) {
			m_PatientList = null;
			m_PatientTable.resetTable();
		}
		clearFields();
		revalidate();
	}

	/** Find patients by image type, exposure date range and comments */
	protected void onFindPatients() {
		String comments = m_CommentsField.getText();
		int fromDate = m_DateFromCombo.getDateInt();
		int toDate = m_DateToCombo.getDateInt();
		try {
			m_PatientList = m_ImagingProxy.findPatientsByImageProperties(m_ImageType, fromDate, toDate, comments);
			// A null or empty result clears the table, so no previous results stay shown.
			if ((null == m_PatientList || m_PatientList.isEmpty()) && null != m_PatientTable)
				m_PatientTable.resetTable();
			if (null != m_PatientList) {
				if (!m_PatientList.isEmpty()) {
					if (null != m_PatientTable) {
						// The provider fill and the ownership filter work on the list just
						// returned, and that same list is kept and given to the table, so
						// getSelectedPatient indexes the rows the user sees.
						ResTools.setProvidersToPatients(m_PatientList, m_App.getUserList(false));
						if (!m_CUser.hasPermission(CUser.PERM_VIEW_ALL_PATIENTS))
							ResTools.removeNotOwned(m_CUser, m_PatientList);
						m_PatientTable.setTableData(m_PatientList);
					}
				}
			}
		} catch (Throwable ex) {
			// Any Throwable is logged and shown. If the proxy call itself throws, m_PatientList
			// keeps its previous value.
			RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, ex);
			JOptionPane.showMessageDialog(this, ResResource.E_FIND_PATIENT + "\n" + ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
	}

}
