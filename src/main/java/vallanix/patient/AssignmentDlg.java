package vallanix.patient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import belsatec.iadmin.AdmTools;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import vallanix.tools.ResTools;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;
import solmetra.typesg.Group;
import solmetra.typesg.GroupMembership;

/**
 * Implements a dialog to assign a provider (clinician) to a patient. 
 */
public final class AssignmentDlg extends RxDialog
{
	// /* Codes */
	public static final int                RESULT_CANCEL = -1;
	public static final int                RESULT_OK = 0;

	/** List of the results to be presented to the user so he/she can pick one */ 
	protected final LinkedList <CPerson>    m_Providers = new LinkedList <CPerson> ();
	/** All the users of the system */
	private final LinkedList <CUser>        m_CUsers;
	/** The current user */
	private final CUser                     m_CUser;	
	/** List of effective Groups  to choose from, the user will choose one GroupID */
	private LinkedList <Group>              m_Groups;
	/** The patient to assign a new provider */
	private CPatient                        m_CPatient;
	/** Whether the provider is assigned as the primary provider */
	private boolean                         m_IsPrimary;
	/** The provider search results table */
	protected  RxTable                       m_ProviderTable;
	/** Expiry date of the provider */
	protected DateComboBox                 m_ComboEndDate;
	/** User can choose in which group of providers to search for */
	private JComboBox                      m_ComboGroup;

	protected JTextField                   m_GroupSeed;

	protected JCheckBox                    m_IncludeProvider;
	/** The assignment created in the database */
	private Assignment                     m_Assignment;
	/** Handle to the Resource DB */ 
	private IResourceProxy                  m_ResourceProxy;
	private boolean                        m_MultiSelect;

	private int                            m_Result = RESULT_OK;

	/** Simple constructor */
	public AssignmentDlg
	(Frame owner, JComponent coordinates, IResourceProxy resourceProxy,
	 CPatient person, boolean isPrimary, LinkedList<CUser> cusers, CUser cuser, String title, boolean multiSelect)
	{
		super(owner, title, true, true);
		m_MultiSelect = multiSelect;
		// WARNING!  Below GUI build MUST follow after init of resource proxy
		m_ResourceProxy    = resourceProxy;
		m_CPatient         = person;
		m_IsPrimary        = isPrimary;
		// Needs m_ResourceProxy, which is set just above; on a database error it shows a message
		// and leaves m_Groups null.
		m_Groups           = getGroups();
		m_CUsers           = cusers;
		m_CUser            = cuser;
		
		create_GUI();
        resizeDlg(coordinates, 800, getHeight());
		if (coordinates != null) setLocationRelativeTo(coordinates);
		// fill in the providers for the 1st group
		m_ComboGroup.setSelectedIndex(0);
	}

	protected int getHelpCode()
	{
		return 113;
	}

	protected void onOK()
	{
		String msg;
		m_Result = RESULT_OK;
		
		if (m_MultiSelect)
		{
			// In multi-select mode the seed plus "000" is checked as a patient ID, and OK is
			// refused if such a patient exists, e.g. "0000" becomes "0000000". No assignment is
			// created on this path.
			String patientID = m_GroupSeed.getText()+"000";
			System.out.println("AssignmentDlg:onOK:checking existance of patient id:"+patientID);
			LinkedList x = ResTools.findPersonByID(m_ResourceProxy, patientID);
			if (x != null && !x.isEmpty())
			{
				msg = ResResource.MSG_ASSIGNMENT_PATIENT_EXISTS;
				JOptionPane.showMessageDialog(this, msg, ResResource.L_ASSIGNMENT_PATIENT_EXISTS, JOptionPane.ERROR_MESSAGE);
				return;
			}
			dispose();
			return;
		}
		
		int selectedRow = m_ProviderTable.getSelectedRow();
		// Nothing selected keeps the dialog open without any message.
		if (selectedRow < 0 || m_Providers == null)
		{
			// The user pressed return without selecting a row.
			return;
		}
		
		// Row indexes map straight onto m_Providers, because the table is filled from that same
		// list.
		CPerson provider = m_Providers.get(selectedRow);
		if (provider != null)
		{
			// ///////////////////////////////////
			// Check parameters
			// ///////////////////////////////////
			String providerName = provider.getName(RxSettings.getGN(51, 0));
			// Check if the patient-doctor relationship already exists
			if (m_CPatient.isAssignedTo(provider.getPersonID()) == true)
			{
				msg = ResResource.E_ALREADY_ASSIGNED + "  " + providerName;
				JOptionPane.showMessageDialog(this,msg, getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
			// /////////////////////////////////////////////////////////
			// See if the patient and user are assigned to each other
			// /////////////////////////////////////////////////////////
			if (isAssigned(m_CPatient.getPersonID(), provider, providerName) == true)
			{
				return;
			}
			try
			{
				// /////////////////////////////////
				// Create the Assignment on the database first
				// /////////////////////////////////
				setAssignment(provider);
			}
			catch (Exception ex)
			{
				msg = ResResource.E_CREATE_ASSIGNMENT + "\n" + ex;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				RxLogWriter.writeLogMsg(msg, true);
				return;
			}
		}
		dispose();
	}

	protected void onCancel()
	{
		m_Result = RESULT_CANCEL;
		dispose();
	}
	
	public int getResult()
	{
		return m_Result;
	}

	// //////////////////////////////////////////////////////////////
	//  S U P P L E M E N T A R Y    M E T H O D S 
	// //////////////////////////////////////////////////////////////

	/**
	 * Checks if the <code>CPatient</code> and the <code>CPerson</code>
	 * are already assigned in the database.
	 * @param patientID The ID of the <code>CPatient</code> to be checked
	 * @param provider The <code>CPerson</code> to be checked
	 * @param providerName Provider name
	 * @return returns <b>true</b> if an assignment exists, in case of error,
	 * or if it exists in the database, returns <b>false</b> otherwise
	 */
	private boolean isAssigned(int patientID, CPerson provider, String providerName)
	{
		Assignment assignment = new Assignment();
		assignment.setPatientID(patientID);
		assignment.setProviderID(provider.getPersonID());
		
		LinkedList list = null;
		String msg;
		
		try
		{
			list = m_ResourceProxy.selectAssignments(assignment);
		}
		catch(Throwable t)
		{
			msg = ResResource.E_FIND_ASSIGNMENT + "\n" + t;
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg(msg, true);
			// Returning true on failure makes onOK stop instead of creating a possibly duplicate
			// assignment.
			return true;
		}
		
		if (list != null && list.isEmpty() == false)
		{
			msg = ResResource.E_ALREADY_ASSIGNED + "  " + providerName;
			JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.WARNING_MESSAGE);
			
			// Add the patient assignment to this provider
			int id = provider.getPersonID();
			for (CUser user : m_CUsers)
			{
				if (user.getPersonID() == id)
				{
					// Brings the local user list and the patient in step with the assignment
					// already stored, even though the user is warned it already exists.
					user.addAssignment((Assignment)list.getFirst());
					break;
				}
			}
			
			if (m_CPatient.getProvider() == null)
				m_CPatient.setProvider(provider);
			else
				m_CPatient.addSecondaryProvider(provider);
			return true;
		}
		return false;
	}

	/**
	 * Prepares and sends an Assignment insert transaction to the MRDB 
	 * @param provider CPerson Category Provider
	 * @throws Exception Reflects a failure to accomplish the task in the database
	 */
	private void setAssignment(CPerson provider) throws Exception
	{
		Assignment assignment = new Assignment();
		if (m_IsPrimary)
		{
			CPerson oldProvider = m_CPatient.getProvider();
			if (oldProvider != null)
			{
				// Set old PA to inactive
				try
				{
					Assignment query = new Assignment();
					query.setPatientID(m_CPatient.getPersonID());
					query.setProviderID(oldProvider.getPersonID());
						
					LinkedList list = m_ResourceProxy.selectAssignments(query);
					
					// Only retires the old primary assignment when exactly one row matches; zero
					// or several rows leave the old rows active while the new primary is still
					// inserted.
					if (list != null && list.size() == 1)
					{
						Assignment source = (Assignment)list.getFirst();						
						Assignment to = new Assignment(source);
						// Status 3 is written onto a copy, and updateAssignment gets both the old
						// row and the new values.
						to.setStatus(3);
						to.setUpdatedBy(m_CUser.getPersonID());
						
						m_ResourceProxy.updateAssignment(source, to);
					}
				}
				catch(Exception x)
				{
					// Any failure here aborts before the new assignment is inserted, so no second
					// primary is created.
					throw new Exception(ResResource.E_UPDATE_ASSIGNMENT + "\n" + x);
				}
			}
			assignment.setIsPrimary(1);
		}

		assignment.setProviderID(provider.getPersonID());
		assignment.setPatientID(m_CPatient.getPersonID());
		assignment.setEndDate(m_ComboEndDate.getDateInt());
		assignment.setUpdatedBy(m_CUser.getPersonID());
		
		// The row is inserted before the in-memory patient and users are updated; if the insert
		// throws, the local state stays unchanged.
		m_Assignment = m_ResourceProxy.insertAssignment(assignment);
		
		if (m_IsPrimary)
			m_CPatient.setProvider(provider);
		else
			m_CPatient.addSecondaryProvider(provider);
		// Find which user in the users list corresponds to the provider to be assigned
		int id = provider.getPersonID();
		for (CUser user : m_CUsers)
		{
			if (user.getPersonID() == id)
			{
				user.addAssignment(m_Assignment);
				break;
			}
		}
		
		// m_CUser may be a different object from the matching entry in m_CUsers, so the logged-in
		// user is updated on its own.
		if (m_CUser.getPersonID() == id)
		{
			// The assignment is to the same user who logged in
			m_CUser.addAssignment(m_Assignment);
		}

	}
	
	/**
	 * This method is responsible for building the Graphical User Interface
	 */
	private void create_GUI()
	{
		String tmpLabels[];
		JComponent tmpComps[];
		JPanel panel;
		JScrollPane scrollPane;

		Container panel2 = getContentPane();
		// /////////////////////////////
		// Provider search panel
		// ///////////////////////////
		m_ComboGroup      = new JComboBox(AdmTools.getGroupNames());
		m_ComboGroup.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent evt){providerGroupSelected();}});
		int year = RxTimeTools.getCurrentYear();
		m_ComboEndDate    = new DateComboBox(year, year+6, true);
		tmpLabels         = new String[]{ResResource.L_ASSIGNMENT_PROVIDERS_BY_GROUP, ResResource.L_ASSIGNMENT_EXPIRY_DATE};
		tmpComps          = new JComponent[]{m_ComboGroup, m_ComboEndDate};
		panel             = PanelFactory.createInputPanel(tmpLabels, tmpComps, null);
		panel.add(PanelFactory.createFillerY());
		if (m_MultiSelect)
		{
			JPanel multiPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			JPanel seedPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				JLabel lbl = new JLabel(ResResource.L_SEED_FOR_VIRTUAL_PATIENT);
				m_GroupSeed = new JTextField("0000");
				m_GroupSeed.setMaximumSize(new Dimension(999, (int)m_ComboGroup.getPreferredSize().getHeight()));
				seedPanel.add(lbl);
				seedPanel.add(PanelFactory.createFillerX());
				seedPanel.add(m_GroupSeed);
			m_IncludeProvider = new JCheckBox(ResResource.L_INCLUDE_PROVIDER_NAME); 
			multiPanel.add(seedPanel);
			multiPanel.add(m_IncludeProvider);
			panel.add(multiPanel);
		}
		panel.add(PanelFactory.createFillerY());
		m_ComboEndDate.setMaximumSize(new Dimension(m_ComboEndDate.getPreferredSize()));
		m_ComboGroup.setMaximumSize(new Dimension(150, (int)m_ComboGroup.getPreferredSize().getHeight()));
		panel2.add(panel);
		// /////////////////////////
		// Provider list
		// //////////////////////////
		String[] columnNames = new String[]
		{
			ResourceLabels.L_PersonID, ResourceLabels.L_Title,
			ResourceLabels.L_LastName, ResourceLabels.L_FirstName,
			ResResource.L_PHONE_NUMBER
		};
		
		TableModelPerson model = new TableModelPerson(columnNames, m_Providers);
		m_ProviderTable = new RxTable(model);
		if (m_MultiSelect)
		{
			m_ProviderTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		}
		scrollPane = new JScrollPane();
		scrollPane.getViewport().setBackground(m_ProviderTable.getBackground());
		scrollPane.getViewport().add(m_ProviderTable);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		// /////////////////////////////
		// Fill in layout
		// //////////////////////////////
		panel2.add(scrollPane);
		// /////////////////////////////////
		addOkCancelPanel();
		pack();
	}

	private void providerGroupSelected ()
	{
		int groupID = getGroupID();
		m_Providers.clear();
		// Fill the providers by group
		for (CUser user : m_CUsers)
		{
			if (user.isProvider() && user.getGroupMemberships() != null)
			{
				for (GroupMembership gm : user.getGroupMemberships())
				{
					// A user is added once for each membership in the group, so duplicate
					// memberships would list the same provider twice.
					if (gm.getGroupID() == groupID)
					{
						m_Providers.add(user.getCPerson());
					}
				}
			}
		}
		m_ProviderTable.setTableData(m_Providers);
	}

	private int getGroupID()
	{
		String groupname = (String)m_ComboGroup.getSelectedItem();
		// groups could not be read from the database
		if (m_Groups == null) return 0;
		for (Group group: m_Groups )
		{
			if (group.getGroupName().equals(groupname))
			{
				return group.getGroupID(); 
			}
		}
		return 0;
	}
	
	/**
	 * @return List of Groups
	 */
	private LinkedList<Group> getGroups()
	{
		String msg;
		try
		{
			return m_ResourceProxy.selectGroup(new Group());
		}
		catch(Exception ex)
		{
			msg = ResResource.E_GET_GROUPS + "\n" + ex;
			RxLogWriter.writeLogMsg(msg, true);
			JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}
}
