/*
 * Builds a Swing panel that queries a DICOM modality worklist and resolves the chosen entry to a
 * local patient record. The query is built from the patient, DICOM and procedure fields and sent
 * through the server-side DICOM proxy or a local DcmWorklistScu, and the results fill the table.
 * When a row is picked (double-click or Select), the user confirms it. The entry's patient is then
 * matched against local records: first by external ID, then by name and birth date, using conflict
 * dialogs where needed. The final step inserts, undeletes, reactivates or updates the patient
 * before handing the entry to the application and the files service. The worklist AE in m_CDicomAe
 * is looked up by init on first display or chosen through onSelectAe, and both querying and
 * selection read its attributes.
 */
package vallanix.patient;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import belsatec.imodule.IRxApplication;
import belsatec.tools.DbTools;
import belsatec.ui.DicomAeSelectionDlg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import valroro.iserver.IDicomProxy;
import valroro.service.DcmWorklistScu;
import valroro.types.CWorklistEntry;
import valroro.types.DcmConstants;
import valroro.types.IDicomResponseLogger;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

import solmetra.iclient.IFiles;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Device;
import solmetra.typesg.Person;

public final class WorklistPanel extends RxPanel
{
	/**
	 * Configuration of the worklist AE. It is null until init finds one or onSelectAe sets one.
	 * Its attributes pick the query route (server or local), the calling AE title and the preset
	 * modality.
	 */
	private CDicomAe m_CDicomAe;  //scp config

	private IFiles m_FilesService;
	private IRxApplication m_App;
	private CLocalSettings m_CLocalSettings;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy; //access for AE info (from imag.proxy)
	private IDicomProxy m_DicomProxy; //make query via SC
	private Device m_ClientWorkstation;

	private JPanel m_TablePanel;
	/**
	 * Results of the last query. It is null before any query, after onClear, and after a query
	 * that returned null. The selected table row index is used directly as an index into this
	 * list, so rows must stay in list order.
	 */
	AbstractList<CWorklistEntry> m_Worklist;
	protected RxTable m_WorklistTable;

	/**
	 * Kept as a field because the conflict dialogs receive it as their anchor component.
	 */
	private AbstractButton m_ButtonSelectWLEntry;

	private RxTextField m_PersonIdField;
	private RxTextField m_FirstNameField;
	private RxTextField m_LastNameField;
	private DateComboBox m_DateOfBirthCombo;

	private JTextField m_RemoteAeField;
	private JTextField m_CallingAeField;
	/**
	 * Unlike the remote and calling AE fields, this field is editable, and its text is saved to
	 * local setting 405 whenever it loses focus.
	 */
	protected JTextField m_ScheduledAeField;

	private JTextField m_AccessionNumberField;
	/**
	 * Index 0 of this combo is treated as no modality filter by onMakeWorklistQuery.
	 */
	protected JComboBox m_ModalityCombo;

	protected DateComboBox m_StartDateFromCombo;
	protected DateComboBox m_StartDateToCombo;

	/**
	 * Set only once an AE is available, so init keeps retrying the lookup on every show until one
	 * is found.
	 */
	boolean m_InitDone = false;

	/**
	 * Constructor for WorklistPanel.
	 *
	 * @param aRxApplication
	 */
	public WorklistPanel(
		IRxApplication aRxApplication,
		IResourceProxy aResourceProxy,
		IImagingProxy aImagingProxy,
		IDicomProxy aDicomProxy,
		IFiles aFilesService)
	{
		// Stacks the query area, a filler and the result table vertically.
		super(BoxLayout.Y_AXIS, null);
		setAlignmentX(LEFT_ALIGNMENT);

		m_App = aRxApplication;
		m_ResourceProxy = aResourceProxy;
		m_ImagingProxy = aImagingProxy; //for AE fill/select
		m_DicomProxy = aDicomProxy; //for make query
		m_FilesService = aFilesService;

		m_CLocalSettings = m_App.getLocalSettings();
		m_ClientWorkstation = m_App.getClientWorkstation();

		try
		{
			// The GUI must exist first, because the calling and scheduled AE fields filled below
			// are created inside it. An exception here or in the settings lookup is only logged,
			// which can leave the panel partly built.
			create_GUI();

			String lsCallingAeTitle =
				m_CLocalSettings.getDefaultClientAeTitle(
					m_ClientWorkstation.getDeviceID());

			m_CallingAeField.setText(lsCallingAeTitle);

			// local setting 405: scheduled AE title
			String lsScheduledAeTitle =
				CLocalSettings.getStringVal(405, lsCallingAeTitle);

			// The calling AE title is passed to setting 405 as the fallback value.
			m_ScheduledAeField.setText(lsScheduledAeTitle);

			// Writes the field on every focus loss, even when the text did not change. Errors are
			// only printed, so the panel keeps working if the save fails.
			m_ScheduledAeField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent event)
				{
				}
				@Override
				public void focusLost(FocusEvent event)
				{
					System.out.println(
						"WorklistPanel:ScheduledAeField:focusLost:update local setting");

					// The setting records the current user as updater and is stored for setting
					// 405 under this workstation's device ID.
					LocalSetting localSetting = new LocalSetting();
					localSetting.setUpdatedBy(m_App.getCurrentUser().getPersonID());
					localSetting.setStringValue(m_ScheduledAeField.getText());

					try
					{
						DbTools.updateSetting(
							m_App.getBaseProxy(),
							m_App.getLocalSettings(),
							405,
							m_App.getClientWorkstation().getDeviceID(),
							localSetting);
					}
					catch (Throwable ex)
					{
						ex.printStackTrace(System.out);
					}
				}
			});
		}
		catch (Exception ex)
		{
			RxLogWriter.writeLogMsg("WorklistPanel: failed to create gui: ", ex);
		}
	}

	private void create_GUI()
	{
		JPanel lQueryPanel;
		JPanel lButtonPanel;

		// The three titled input groups sit side by side, with the button column at the right end
		// of the same row.
		lQueryPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		JPanel lPatientPanel = createPersonInputPanel();

		lPatientPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_PATIENT));
		lQueryPanel.add(lPatientPanel);

		JPanel lDicomPanel = createDicomInputPanel();

		lDicomPanel.setBorder(BorderFactory.createTitledBorder(ResResource.L_DICOM));
		lQueryPanel.add(lDicomPanel);

		JPanel lProcedurePanel = createProcedureInputPanel();

		lProcedurePanel.setBorder(
			BorderFactory.createTitledBorder(ResResource.L_PROCEDURE));
		lQueryPanel.add(lProcedurePanel);

		LayoutTools.makeSameSize(
			new JComponent[] { lPatientPanel, lDicomPanel, lProcedurePanel },
			(short) 2);

		lButtonPanel = createButtonPanel();
		lButtonPanel.setBackground(LAFConstants.TAB_BLUE);

		lQueryPanel.add(lButtonPanel);

		add(lQueryPanel);
		lQueryPanel.setBackground(LAFConstants.TAB_BLUE);

		m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);

		// These labels are handed to TableModelWorklist with no data. Rows arrive later through
		// setTableData in onMakeWorklistQuery.
		String[] columns =
			{
				ResourceLabels.L_PersonID,
				ResourceLabels.L_LastName,
				ResourceLabels.L_FirstName,
				ResourceLabels.L_DateOfBirth,
				ResResource.L_AGE,
				ResourceLabels.L_Gender,
				RxText.L_MODALITY,
				ResResource.L_PROVIDER,
				RxText.L_DESCRIPTION,
				RxText.L_ACCESSION_NUMBER };

		TableModelWorklist worklistTableModel =
			new TableModelWorklist(columns, null);

		m_WorklistTable = new RxTable(worklistTableModel);
		m_WorklistTable.setCursor(null);

		JScrollPane spL = new JScrollPane();
		spL.getViewport().setBackground(m_WorklistTable.getBackground());
		spL.getViewport().add(m_WorklistTable);
		spL.setCursor(null);
		m_TablePanel.add(spL);
		m_TablePanel.setBackground(LAFConstants.TAB_BLUE);

		setBackground(LAFConstants.TAB_BLUE);

		// worklist table
		MouseAdapter mouseAd = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					onSelectWorklistEntry();
			}
		};

		m_WorklistTable.addMouseListener(mouseAd);

		add(PanelFactory.createFillerY());
		add(m_TablePanel);
		// Column widths are derived from the table panel's preferred width, so this runs after the
		// scroll pane has been added.
		worklistTableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
	}

	private JPanel createPersonInputPanel()
	{
		String[] lTopLabels =
			{
				ResourceLabels.L_PersonID,
				ResourceLabels.L_FirstName,
				ResourceLabels.L_LastName,
				ResourceLabels.L_DateOfBirth };

		JComponent[] lTopFields = new JComponent[4];

		int lNameFieldSizeX = 32;
		int lTextFieldSizeX = 32;

		// In small-X mode the name fields shrink from 32 to 21 columns; the person ID field stays
		// at 20.
		if (m_App.isInSmallXMode())
		{
			lNameFieldSizeX = 21;
			lTextFieldSizeX = 21;
		}

		m_PersonIdField = new RxTextField(20);

		int lGender = 0;
		lGender = RxSettings.getGN(50, 1);

		m_FirstNameField = new RxTextField(lTextFieldSizeX, lGender);
		m_LastNameField = new RxTextField(lNameFieldSizeX, lGender);
		// Birth years range from 1900 to the current year.
		m_DateOfBirthCombo = new DateComboBox(1900, RxTimeTools.getCurrentYear(), true);

		lTopFields[0] = m_PersonIdField;
		lTopFields[1] = m_FirstNameField;
		lTopFields[2] = m_LastNameField;
		lTopFields[3] = m_DateOfBirthCombo;

		// Labels and fields are parallel arrays, so each label belongs to the field at the same
		// index.
		return PanelFactory.createInputPanel(lTopLabels, lTopFields, null);
	}

	private JPanel createDicomInputPanel()
	{
		m_RemoteAeField = new RxTextField(16);
		m_CallingAeField = new RxTextField(16);
		m_ScheduledAeField = new RxTextField(16);
		m_AccessionNumberField = new RxTextField(16);

		// The remote and calling AE fields are read-only and skipped by focus traversal. Only init
		// and onSelectAe change them, and the remote AE is chosen through the "..." button.
		m_RemoteAeField.setEditable(false);
		m_RemoteAeField.setFocusable(false);

		m_CallingAeField.setEditable(false);
		m_CallingAeField.setFocusable(false);

		// init and onSelectAe pass this same array to UITools.setComboBoxSelection, so the AE's
		// preset modality is matched against exactly these items.
		String[] lModalities = DcmConstants.QUERY_MODALITIES;
		m_ModalityCombo = new JComboBox(lModalities);

		AbstractAction lSelectRemoteAeAction =
			new AbstractAction("...")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onSelectAe();
				}
			};

		JButton lSelectAeBtn = new JButton(lSelectRemoteAeAction);

		JPanel lPanelRemoteAe = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		lPanelRemoteAe.add(m_RemoteAeField);
		lPanelRemoteAe.add(PanelFactory.createFillerX());
		lPanelRemoteAe.add(lSelectAeBtn);

		String[] lLabels =
			{
				ResResource.L_WORKLIST_AE_TITLE,
				ResResource.L_CALLING_AE_TITLE,
				ResResource.L_SCHEDULED_AE_TITLE,
				RxText.L_ACCESSION_NUMBER,
				RxText.L_MODALITY
			};

		// The order must match lLabels. The remote AE row is a sub-panel holding the field and its
		// selection button.
		JComponent[] lFields =
			{
				lPanelRemoteAe,
				m_CallingAeField,
				m_ScheduledAeField,
				m_AccessionNumberField,
				m_ModalityCombo };

		return PanelFactory.createInputPanel(lLabels, lFields, null);
	}

	private JPanel createProcedureInputPanel()
	{
		JPanel lProcedurePanel = null;

		int lFromYear = 2006;
		int lToYear = RxTimeTools.getCurrentYear();
		// The "from" combo offers years 2006 through the current year, while the "to" combo offers
		// only the current year.
		m_StartDateFromCombo = new DateComboBox(lFromYear, lToYear, true);
		m_StartDateToCombo = new DateComboBox(lToYear, lToYear, true);

		String[] lLabels = { ResResource.L_START_DATE_FROM, ResResource.L_START_DATE_TO };

		JComponent[] lFields = { m_StartDateFromCombo, m_StartDateToCombo };

		lProcedurePanel = PanelFactory.createInputPanel(lLabels, lFields, null);

		// the "to" date starts at today
		RxDateTime lRxTime = RxTimeTools.getRxDateTime();
		// Only the "to" date gets an initial value; the "from" date is left at the combo's own
		// default.
		m_StartDateToCombo.setDateInt(lRxTime.m_Date);

		return lProcedurePanel;
	}

	/**
	 * The three buttons map to query, select and clear, and are given a common size.
	 */
	public JPanel createButtonPanel()
	{
		// create buttons
		AbstractAction getWorklistAction =
			new AbstractAction(RxText.L_FIND)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onMakeWorklistQuery();
				}
			};
		JButton getWorklistBtn = new JButton(getWorklistAction);

		AbstractAction selectWLEntryAction =
			new AbstractAction(RxText.L_SELECT)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onSelectWorklistEntry();
				}
			};

		// Kept as a field so the conflict dialogs in onSelectWorklistEntry can be anchored to it.
		m_ButtonSelectWLEntry = new JButton(selectWLEntryAction);

		AbstractAction clearAction =
			new AbstractAction(RxText.L_CLEAR)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					onClear();
				}
			};
		JButton clearBtn = new JButton(clearAction);

		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonPanel.add(getWorklistBtn);
		buttonPanel.add(m_ButtonSelectWLEntry);
		buttonPanel.add(clearBtn);

		LayoutTools.makeSameSize(
			new JComponent[] { getWorklistBtn, m_ButtonSelectWLEntry, clearBtn },
			(short) 1);

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 0));

		return buttonPanel;
	}

	/**
	 * On first activation, looks up the worklist AE and fills the remote AE,
	 * calling AE and modality fields from it.
	 */
	public void init(boolean aNoUI)
	{
		// After the first success, later calls from setVisible do nothing.
		if (m_InitDone)
			return;

		if (m_CDicomAe == null)
		{
			// If the lookup returns null, the method returns before m_InitDone is set, so the next
			// time the panel is shown it tries again. An AE already set by onSelectAe skips the
			// lookup entirely.
			m_CDicomAe =
				DbTools.getDicomAE(
					m_ImagingProxy,
					this,
					172,
					"DICOM Worklist",
					aNoUI);

			if (m_CDicomAe == null)
				return;

			m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());

			// attribute 300: worklist query goes through the server
			if (m_CDicomAe.getIntAttrib(CDicomAe.ATW_VIA_SERVER) > 0)
			{
				// setting 174: calling AE title for server side queries
				String lsPropertyCallingAeTitle =
					RxSettings.getGS(
						174,
						"ROMEXIS_SCU");

				// Only the server route overrides the calling AE. Otherwise the field keeps the
				// workstation default written by the constructor.
				m_CallingAeField.setText(lsPropertyCallingAeTitle);
			}

			// attribute 302: modality preset for this AE
			String lsPropertyModalityForDicomAe =
				m_CDicomAe.getStringAttrib(CDicomAe.ATW_DEFAULT_MODALITY);

			// Without a preset modality, the combo keeps its current selection.
			if (lsPropertyModalityForDicomAe != null)
			{
				if (m_ModalityCombo != null)
				{
					UITools.setComboBoxSelection(
						m_ModalityCombo,
						DcmConstants.QUERY_MODALITIES,
						lsPropertyModalityForDicomAe);
				}
			}
		}

		m_InitDone = true;
	}

	/**
	 * @see javax.swing.JComponent#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean aVisible)
	{
		// Each time the panel is shown, init runs without UI; m_InitDone makes repeat calls cheap.
		super.setVisible(aVisible);

		if (aVisible)
			init(true);
	}

	private CWorklistEntry getSelectedWorklistEntry()
	{
		CWorklistEntry lEntry = null;

		// Returns null when no row is selected, no worklist is loaded, the user declines, or the
		// entry is null. For example, with Doe/Jane on the selected row the question ends in "Doe,
		// Jane?". If either name is null, no name is shown.
		int lRow = m_WorklistTable.getSelectedRow();
		if (lRow >= 0 && m_Worklist != null)
		{
			lEntry = m_Worklist.get(lRow);
			String lTmp = "";
			if (lEntry != null
				&& lEntry.getCPatient() != null
				&& lEntry.getCPatient().getLastName() != null
				&& lEntry.getCPatient().getFirstName() != null)
			{
				lTmp = lEntry.getCPatient().getLastName() + ", ";
				lTmp += lEntry.getCPatient().getFirstName();
			}

			int lReturn =
				JOptionPane.showConfirmDialog(
					this,
					ResResource.MSG_PATIENT_CONFIRMATION + " " + lTmp + "?",
					RxText.T_CONFIRMATION,
					JOptionPane.YES_NO_OPTION);

			// Answering No or closing the dialog returns null without a further message.
			if (lReturn != JOptionPane.YES_OPTION)
			{
				return null;
			}

			if (lEntry != null)
			{
				return lEntry;
			}
		}

		// Reached when no row is selected or no worklist is loaded, and also for a null entry
		// after the user confirmed.
		JOptionPane.showMessageDialog(this, ResResource.MSG_PLEASE_SELECT_ROW, null, JOptionPane.PLAIN_MESSAGE);

		return null;
	}

	/**
	 * A null aPerson means no local match: the worklist person is inserted as a new patient.
	 * Otherwise aPerson is looked up locally and restored or updated as needed. In every success
	 * case the entry's CPatient is replaced before the application is notified.
	 */
	private void setSelectedWLEntry(CWorklistEntry aEntry, Person aPerson)
	{
		Person lPerson = aPerson;
		CPatient lCPatientNew = null;

		if (lPerson == null)
		{
			lPerson = aEntry.getPerson();
			// Before insertion, a missing language defaults to setting 60 (fallback " ") and a
			// missing first name to an empty string.
			if (lPerson.getLanguageID() == null)
			{
				lPerson.setLanguageID(RxSettings.getGS(60, " "));
			}

			if (lPerson.getFirstName() == null)
				lPerson.setFirstName(""); //must not be null!

			CPatient lCPatient = new CPatient(lPerson, null);

			try
			{
				// The inserted patient replaces the entry's query patient. On failure, the error
				// is shown and the application is not notified.
				aEntry.setCPatient(m_ResourceProxy.insertCPatient(lCPatient));
			}
			catch (Throwable ex)
			{
				RxLogWriter.writeLogMsg(ResResource.E_INSERT_PATIENT, ex);
				JOptionPane.showMessageDialog(
					this,
					ResResource.E_INSERT_PATIENT + "\n" + ex.getMessage(),
					RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		else
		//cpatient is selected by search
		{
			ArrayList lCPatientItems = null;
			try
			{
				lCPatientItems = m_ResourceProxy.selectCPatient(lPerson,
						true, // aFetchCPatientAllAttributes
						null); // aFilter
			}
			catch (Throwable ex)
			{
				RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, ex);
				JOptionPane.showMessageDialog(
					this,
					ResResource.E_FIND_PATIENT + "\n" + ex.getMessage(),
					RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			// When the lookup returns several patients, only the first is used.
			if (lCPatientItems != null && !lCPatientItems.isEmpty())
			{
				lCPatientNew = (CPatient) lCPatientItems.get(0);
				aEntry.setCPatient(lCPatientNew);
			} // lCPatientItems
			else
				//if patient is simply deleted, userPerson must be updated !
				if (ResTools.isPatientDeleted(
					m_ResourceProxy,
					lPerson.getPersonID()))
				{
					ResTools.undeletePatient(
						m_ResourceProxy,
						lPerson.getPersonID(),
						m_App.getCurrentUser().getPersonID());

					aEntry.setCPatient(new CPatient(lPerson, null));
				}
				else
					if (ResTools.isPatientInactivated(
						m_ResourceProxy,
						lPerson.getPersonID()))
					{
						ResTools.reactivatePatient(
							m_ResourceProxy,
							lPerson.getPersonID(),
							m_App.getCurrentUser().getPersonID());

						aEntry.setCPatient(new CPatient(lPerson, null));
					}
					else
					{
						CPatient lCNewPatient = new CPatient(lPerson, null);
						lCNewPatient.setAttrib(CPerson.AT_PERSON_TYPE, 1);

						try
						{
							aEntry.setCPatient(m_ResourceProxy.updateCPatient(new CPatient(lPerson, null), lCNewPatient));
						}
						catch (Throwable ex)
						{
							RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, ex);
							JOptionPane.showMessageDialog(
								this,
								ResResource.E_FIND_PATIENT + "\n" + ex.getMessage(),
								RxText.T_ERR_DB,
								JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
			
		}

		// Reached only when the patient step succeeded. The application receives the entry before
		// the files service is told a patient was selected.
		m_App.setWorklistEntry(aEntry);
		m_FilesService.patientSelected();

	}

	public void onSelectWorklistEntry()
	{
		CWorklistEntry lCWorklistEntry = getSelectedWorklistEntry();
		if (lCWorklistEntry == null)
			return;

		// This person holds the worklist data and drives every lookup below.
		Person lQueryPerson = lCWorklistEntry.getCPatient().getPerson();

		Person pPerson = null;

		// ------------------------------
		// 1 check if patientID from WorklistEntry matches

		LinkedList lResultsByExtID = null;
		try
		{
			// Step 1: look for local persons sharing the worklist external ID.
			lResultsByExtID =
				ResTools.findPersonByExtID(
					m_ResourceProxy,
					lQueryPerson.getExternalID(),
					null);
		}
		catch (Throwable ex)
		{
			RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, ex);
			JOptionPane.showMessageDialog(
				this,
				ResResource.E_FIND_PATIENT + "\n" + ex.getMessage(),
				RxText.T_ERR_DB,
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (lResultsByExtID != null)
		{
			// If the best match also agrees on name and birth date, it is selected at once. If it
			// disagrees, it remains the conflict candidate. With no best match, the first ID
			// result becomes the candidate.
			pPerson = ResTools.findBestMatch(lQueryPerson, lResultsByExtID);

			if (pPerson != null)
			{
				if (ResTools.matchesByNameAndBirthDate(lQueryPerson, pPerson))
				{
					// if match: set this patient as current patient
					setSelectedWLEntry(lCWorklistEntry, pPerson);
					return;
				}
			}
			else
			{
				pPerson = (Person) lResultsByExtID.getFirst();
			}

		}

		// ------------------------------
		// 3 found by ID but name or birth date does not match

		if (pPerson != null)
		{
			// attribute 301: update the local patient automatically
			if (m_CDicomAe.getIntAttrib(CDicomAe.ATW_HIDE_ID_CONFLICT_DLG) > 0)
			{
				// Copying the local IDs into the worklist person makes the update target the
				// existing record. A missing language is taken from the local record.
				lQueryPerson.setExternalID(pPerson.getExternalID());
				lQueryPerson.setPersonID(pPerson.getPersonID());
				if (lQueryPerson.getLanguageID() == null)
					lQueryPerson.setLanguageID(pPerson.getLanguageID());

				CPatient lCPatientOldPerson = new CPatient(pPerson, null);
				CPatient lCPatientNewPerson = new CPatient(lQueryPerson, null);
				Person lPersonUpdated = null;

				try
				{
					// The updated person then goes through the lookup branch of
					// setSelectedWLEntry.
					CPatient lCPatientNew =
						m_ResourceProxy.updateCPatient(
							lCPatientOldPerson,
							lCPatientNewPerson);

					lPersonUpdated = lCPatientNew.getPerson();
				}
				catch (Throwable ex)
				{
					RxLogWriter.writeLogMsg(ResResource.E_UPDATE_PATIENT, ex);
					JOptionPane.showMessageDialog(
						this,
						ResResource.E_UPDATE_PATIENT + "\n" + ex.getMessage(),
						RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
					return;
				}

				// If the update failed, the error is shown and no patient is selected.
				setSelectedWLEntry(lCWorklistEntry, lPersonUpdated);
			}
			else
			{
				// The dialog is modal, so getReturnValue is read only after it closes. Any choice
				// other than 0 leaves no patient selected.
				PatientIdConflictDlg lPatientIdConflictDlg =
					new PatientIdConflictDlg(
						m_App.getMainFrame(),
						m_ButtonSelectWLEntry,
						m_ResourceProxy,
						pPerson,
						lQueryPerson);

				lPatientIdConflictDlg.setVisible(true); // modal!

				final int lChoice = lPatientIdConflictDlg.getReturnValue();
				if (lChoice == 0) // (OK)
				{
					lQueryPerson = lPatientIdConflictDlg.getSolvedPatient();
					setSelectedWLEntry(lCWorklistEntry, lQueryPerson);
				}
			}

			// Returning here keeps steps 4 and 5 from running once an ID candidate existed.
			return;

		}

		// ------------------------------
		// 4 no ID match, but maybe a name and dateOfBirth match in local db

		LinkedList lResultsByLastNameFirstNameDateOfBirth = null;
		try
		{
			// Step 4 runs only when no person with the external ID was found.
			lResultsByLastNameFirstNameDateOfBirth =
				ResTools.findPersonByNameAndBirthDate(
					m_ResourceProxy,
					lQueryPerson);
		}
		catch (Throwable ex)
		{
			RxLogWriter.writeLogMsg(ResResource.E_FIND_PATIENT, ex);
			JOptionPane.showMessageDialog(
				this,
				ResResource.E_FIND_PATIENT + "\n" + ex.getMessage(),
				RxText.T_ERR_DB,
				JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (lResultsByLastNameFirstNameDateOfBirth != null)
		{
			// Only the first name-and-birth-date match is offered to the user in the conflict
			// dialog.
			Person lPersonByLastNameFirstNameDateOfBirth =
				(Person) lResultsByLastNameFirstNameDateOfBirth.getFirst();

			PatientNameConflictDlg lPatientConflictDlg =
				new PatientNameConflictDlg(
					m_App.getMainFrame(),
					m_ButtonSelectWLEntry,
					m_ResourceProxy,
					lPersonByLastNameFirstNameDateOfBirth,
					lQueryPerson);

			lPatientConflictDlg.setVisible(true); // modal!

			final int lChoice = lPatientConflictDlg.getReturnValue();
			if (lChoice == 0) // (OK)
			{
				lQueryPerson = lPatientConflictDlg.getSolvedPatient();
				setSelectedWLEntry(lCWorklistEntry, lQueryPerson);
			}
			return;
		}

		// ------------------------------
		// 5 no match: insert the worklist patient

		setSelectedWLEntry(lCWorklistEntry, null);
		return;

	}

	protected void onClear()
	{
		// Clearing the list makes getSelectedWorklistEntry report no selection, even if a row
		// index were still selected.
		m_Worklist = null;
		m_WorklistTable.resetTable();
		revalidate();
	}

	public void onSelectAe()
	{
		boolean lModal = true;

		DicomAeSelectionDlg lDicomAeSelectionDlg =
			new DicomAeSelectionDlg(
				m_App.getMainFrame(),
				this,
				ResResource.MSG_SELECT_WORKLIST,
				m_ImagingProxy, //CDiomAE objects
				null,
				m_CDicomAe);

		// The dialog is modal, so the return value below is read only after it closes.
		lDicomAeSelectionDlg.setVisible(lModal);

		// The AE is replaced only when the dialog returns IDOK with a selection. Cancelling leaves
		// the current AE and fields unchanged.
		if (lDicomAeSelectionDlg.getReturnValue() == RxDialog.IDOK)
		{
			CDicomAe lSelectedAe = lDicomAeSelectionDlg.getSelectedAe();
			if (lSelectedAe != null)
			{
				m_CDicomAe = lSelectedAe;

				//init panel, fill remote AE, prefill calling ae
				m_RemoteAeField.setText(m_CDicomAe.getAe().getAeTitle());

				if (m_CDicomAe.getIntAttrib(CDicomAe.ATW_VIA_SERVER) > 0)
				{
					String lsPropertyCallingAeTitle =
						RxSettings.getGS(
							174,
							"ROMEXIS_SCU");

					m_CallingAeField.setText(lsPropertyCallingAeTitle);
				}
				else
				{
					// Unlike init, a local-route AE resets the calling AE to the workstation
					// default. This undoes a server title left behind by a previously selected AE.
					String lsCallingAeTitle =
						m_CLocalSettings.getDefaultClientAeTitle(
							m_ClientWorkstation.getDeviceID());

					m_CallingAeField.setText(lsCallingAeTitle);
				}

				String lsPropertyModalityForDicomAe =
					m_CDicomAe.getStringAttrib(CDicomAe.ATW_DEFAULT_MODALITY);

				if (lsPropertyModalityForDicomAe != null)
				{
					if (m_ModalityCombo != null)
					{
						UITools.setComboBoxSelection(
							m_ModalityCombo,
							DcmConstants.QUERY_MODALITIES,
							lsPropertyModalityForDicomAe);
					}
				}
			}
		}
	}

	protected void onMakeWorklistQuery()
	{

		DcmWorklistScu lDicomService = new DcmWorklistScu();

		// initialize patient object
		Person lPatient = new Person();

		String lsFirstName = m_FirstNameField.getText();
		String lsLastName = m_LastNameField.getText();

		// The condition is false only when both names are non-null and empty, and then no names
		// are set. Otherwise a blank name becomes "*". For example, first "" and last "Smith"
		// yields first "*" and last "Smith".
		if (lsFirstName == null || lsFirstName.length() != 0
			|| lsLastName == null || lsLastName.length() != 0)
		{
			if (lsFirstName != null && lsFirstName.length() > 0)
				lPatient.setFirstName(lsFirstName);
			else
				lPatient.setFirstName("*");

			if (lsLastName != null && lsLastName.length() > 0)
				lPatient.setLastName(lsLastName);
			else
				lPatient.setLastName("*");
		}

		int liDob = m_DateOfBirthCombo.getDateInt();

		// Only values above 1000 are applied, so lower values leave the birth date out of the
		// query.
		if (liDob > 1000)
			lPatient.setDateOfBirth(liDob);

		// setting 52: 0 searches by external ID, 1 by other ID
		int lIdSearchMode = RxSettings.getGN(52, 0);

		String lsId = m_PersonIdField.getText();
		if (lsId != null && lsId.length() > 0)
		{

			if (lIdSearchMode == 0)
			{
				lPatient.setExternalID(lsId);
			}
			else if (lIdSearchMode == 1)
			{
				lPatient.setOtherID(lsId);
			}
		}

		CPatient lCPatient = new CPatient(lPatient, null);

		// initialize worklist object
		CWorklistEntry lWorklist = new CWorklistEntry();
		lWorklist.setCPatient(lCPatient);
		lWorklist.setScheduledStationAeTitle(m_ScheduledAeField.getText());
		lWorklist.setAccessionNumber(m_AccessionNumberField.getText());

		int lSelIdx = m_ModalityCombo.getSelectedIndex();
		// Index 0 adds no modality filter; any other index uses the combo item text.
		if (lSelIdx > 0)
			lWorklist.setModality((String) m_ModalityCombo.getItemAt(lSelIdx));

		// The "to" date is stored as the entry's start date, while the "from" date is passed
		// separately to both query routes.
		int liStartDateFrom = m_StartDateFromCombo.getDateInt();
		int liStartDateTo = m_StartDateToCombo.getDateInt();
		if (liStartDateTo > 1000)
			lWorklist.setStartDate(liStartDateTo);

		String lsCallingAe = m_CallingAeField.getText();

		try
		{
			LinkedList lItems = null;
			IDicomResponseLogger lDicomResponseLogger = null;
			// The server route requires a proxy, an AE and a positive via-server attribute.
			// Otherwise the local SCU queries with the calling AE from the field.
			if (m_DicomProxy != null
				&& m_CDicomAe != null
				&& m_CDicomAe.getIntAttrib(CDicomAe.ATW_VIA_SERVER) > 0)
			{
				lItems =
					m_DicomProxy.doWorklistQuery(
						m_CDicomAe,
						liStartDateFrom,
						lWorklist,
						lDicomResponseLogger);
			}
			else
			{
				lItems =
					lDicomService.makeWorklistQuery(
						m_CDicomAe,
						lsCallingAe,
						liStartDateFrom,
						lWorklist);
			}

			// An empty result only informs the user; it still replaces the previous results below.
			if (lItems == null || lItems.isEmpty())
			{
				JOptionPane.showMessageDialog(
					this, // Parent window,
					"Try a different set of query parameters.", // Message
					"Worklist query returned no results",
					JOptionPane.INFORMATION_MESSAGE);
			}

			// Replaces the previous results. A null result also resets the table.
			m_Worklist = lItems;
			m_WorklistTable.setTableData(m_Worklist);

			if (m_Worklist == null)
			{
				m_WorklistTable.resetTable();
			}
		}
		catch (Throwable ex)
		{
			// On failure, the previous m_Worklist and table contents are kept, and the exception
			// message is shown to the user.
			ex.printStackTrace(System.out);
			RxLogWriter.writeLogMsg(ResResource.E_WORKLIST_QUERY, true);
			RxLogWriter.writeLogMsg(ex.toString(), false);
			JOptionPane.showMessageDialog(
				this,
				ex.getMessage(),
				ResResource.E_WORKLIST_QUERY,
				JOptionPane.ERROR_MESSAGE);
		}
	}

}
