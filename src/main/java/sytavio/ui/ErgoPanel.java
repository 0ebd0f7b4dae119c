package sytavio.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

import romexis_client_clinic.monitoring.GraphPanel;
import romexis_client_clinic.monitoring.IErgoGraphListener;

import sytavio.enums.ApprovalStatus;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.DentalNotesMgr;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import romexis_lib_clinic.iclient.IClinic;
import romexis_lib_clinic.iserver.IClinicProxy;
import romexis_lib_clinic.types.CDevice;
import romexis_lib_clinic.types.ErgoEvent;

import solmetra.types.CPatient;
import solmetra.types.CSessionData;
import solmetra.types.CUser;
import solmetra.typesg.Clinic;

/**
 * The View of the Ergometer Tab once activated in the Case History Side of the DentalRecord.
 */
public class ErgoPanel extends JPanel implements IPatientChangeListener, DentalNoteListener, IErgoGraphListener {
	private static final long serialVersionUID = -7285042042499846265L;
	private DentalRecord	m_DR;
	private IRxApplication	m_App;
	private CPatient		m_CurrentPatient;
	private CUser 			m_CurrentUser;
	
	private LinkedList<Clinic>		m_Clinics;
	private LinkedList<solmetra.typesg.Device>		m_Devices;
	private LinkedList<CDevice>		m_CDevices = new LinkedList<CDevice>();
	
	private JComboBox				m_UnitSelection;
	private JComboBox				m_ProviderSelection;
	private JComboBox				m_DateSelection;
	private JCheckBox				m_Linear;
	private JTextArea				m_Messages;
	private JScrollPane				m_MsgScroll;
	private JButton					m_GotoDeviceMonitoring;
	private JButton					m_LinkNote;
	private JButton					m_ZoomPlus;
	private JButton					m_ZoomMinus;
	private JButton					m_ZoomReset;
	private CDevice					m_CDevice;
	private GraphPanel				m_GraphPanel;
	private JToggleButton			m_Freeze;
	private JButton					m_ZoomIn;
	private JButton					m_ZoomOut;
	private JButton					m_Now;
	private JScrollPane				m_Scroll;
	
	
	private Hashtable<Long,ADentalNote>	m_Links = new Hashtable<Long,ADentalNote>(); 
	
	private Timer			m_UpdateTimer;
	private int				m_CurrentDate;
	Hashtable<Integer,String> m_Providers = new Hashtable<Integer,String>();
	private int 			m_SelectedProvider = -1;
	private long			m_LastUpdate = 0L;
	private LinkedList<ErgoEvent>	m_MEvents = new LinkedList<ErgoEvent>();
	ItemListener			m_DateSelectionListener;
	ItemListener			m_ProviderSelectionListener;
	ItemListener			m_UnitSelectionListener;
	
	/**
	 * @param DR		Parent DentalRecord or NULL
	 * @param App		the application
	 */
	public ErgoPanel(DentalRecord DR, IRxApplication App) {
		m_App = App;
		m_DR = DR;
		// In stand-alone mode the panel is left empty and all fields stay null. Any later call
		// that touches the combos or the graph would fail.
		if (null != m_DR && m_DR.inStandAloneMode()) {
			/* no option for ergo in scanner station */
			return;
		}
		
		this.setAlignmentY(TOP_ALIGNMENT);
		this.setAlignmentX(LEFT_ALIGNMENT);
		this.setOpaque(false);		/* to match DentalRecord color */

		/* use a vertical box/linear layout */
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel optionsPanel = new JPanel();
		optionsPanel.setOpaque(false);
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
		
		JPanel gPanel = new JPanel();
		gPanel.setLayout(new BoxLayout(gPanel, BoxLayout.X_AXIS));

		m_GraphPanel = new GraphPanel();
		gPanel.add(m_GraphPanel);
		
		m_UnitSelection = new JComboBox();
		m_UnitSelection.setEnabled(false);		/* can't switch dental units in real time */
		optionsPanel.add(new JLabel("Unit"));
		optionsPanel.add(Box.createHorizontalStrut(2));
		optionsPanel.add(m_UnitSelection);
		optionsPanel.add(Box.createHorizontalStrut(4));
		
		m_ProviderSelection = new JComboBox();
		optionsPanel.add(new JLabel("Provider"));
		optionsPanel.add(Box.createHorizontalStrut(2));
		optionsPanel.add(m_ProviderSelection);
		optionsPanel.add(Box.createHorizontalStrut(4));

		m_DateSelection = new JComboBox();
		optionsPanel.add(new JLabel("Date"));
		optionsPanel.add(Box.createHorizontalStrut(2));
		optionsPanel.add(m_DateSelection);
		optionsPanel.add(Box.createHorizontalStrut(4));

		m_Linear = new JCheckBox("Linear Timeline", true);
		m_Linear.setEnabled(false);			/* can't edit this choice */
		optionsPanel.add(m_Linear);
		
		m_Freeze = new JToggleButton("Freeze");
		m_Freeze.setToolTipText("Disable AutoScrolling");
		m_Freeze.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (m_Freeze.isSelected()) {
					m_GraphPanel.setFreeze(true);
					m_Freeze.setToolTipText("Enable AutoScrolling");
				}
				else {
					m_GraphPanel.setFreeze(false);
					m_Freeze.setToolTipText("Disable AutoScrolling");
				}
			}
		});
		optionsPanel.add(Box.createHorizontalStrut(2));
		optionsPanel.add(m_Freeze);
		// A null DentalRecord means the panel is embedded elsewhere and only shows data passed
		// through setData.
		if (null == m_DR) {
			/* only permit freeze when a dental record supplies the data */
			m_Freeze.setVisible(false);
		}

		m_ZoomIn = new JButton(ResBase.loadIcon("i_zoom_in_once_16.gif"));
		m_ZoomIn.setToolTipText("Zoom Graph In");
		optionsPanel.add(Box.createHorizontalStrut(2));
		optionsPanel.add(m_ZoomIn);
		m_ZoomIn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_GraphPanel.zoomInOut(false);
			}
		});
		
		m_ZoomOut = new JButton(ResBase.loadIcon("i_zoom_out_once_16.gif"));
		m_ZoomOut.setToolTipText("Zoom Graph Out");
		optionsPanel.add(Box.createHorizontalStrut(2));
		optionsPanel.add(m_ZoomOut);
		m_ZoomOut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				m_GraphPanel.zoomInOut(true);
			}
		});
		// The graph starts positioned at the current date and time.
		m_GraphPanel.setPos(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());
		
		m_LinkNote = new JButton("Link");
		m_LinkNote.setToolTipText("Link/UnLink a Case History Note to This Point in Timeline");
		m_LinkNote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				linkNote();
			}
		});
		optionsPanel.add(Box.createHorizontalStrut(4));
		optionsPanel.add(m_LinkNote);
		if (null == m_DR) {
			/* without a dental record there is no case history to link */
			m_LinkNote.setVisible(false);
		}
		
		
		m_GotoDeviceMonitoring = new JButton("Device Monitoring");
		m_GotoDeviceMonitoring.setToolTipText("Goto Clinic View/Device Monitoring");
		m_GotoDeviceMonitoring.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				IClinic iClinic = (IClinic) m_App.getServiceProvider(IClinic.class);
				if (null != iClinic && null != m_CDevice) {
					iClinic.monitorDevice(m_CDevice);
				}
			}
		});
		optionsPanel.add(Box.createHorizontalStrut(4));
		optionsPanel.add(m_GotoDeviceMonitoring);
		if (null == m_DR) {
			/* only offer device monitoring when a dental record is present */
			m_GotoDeviceMonitoring.setVisible(false);
		}		
		
		/* limit the size of the horizontal panel to its calculated width  */
		optionsPanel.setPreferredSize(new Dimension((int)optionsPanel.getPreferredSize().getWidth(), 24));
		optionsPanel.setMaximumSize(new Dimension(9999, 24));
		if (null != DR) {
			add(optionsPanel);
		}
		
		// Height is the option bar's preferred height minus the bar (24) and the message strip
		// (42). With a 24 px bar this gives 24 - 24 - 42 = -42.
		gPanel.setPreferredSize(
				new Dimension(
						(int)optionsPanel.getPreferredSize().getWidth(), 
						(int)optionsPanel.getPreferredSize().getHeight() - 24 - 42
				)
		);
				
		m_Messages = new JTextArea("Dental Unit Messages");
		m_MsgScroll = new JScrollPane(m_Messages);
		m_MsgScroll.setMaximumSize(new Dimension(9999, 42));
		m_MsgScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		add(gPanel);
		
 		try {
			m_Clinics = App.getResourceProxy().selectClinics(null);
			m_Devices = App.getResourceProxy().getDevices(null);
		} catch (Exception e1) {
			e1.printStackTrace();
			m_Devices = new LinkedList<solmetra.typesg.Device>();
			JOptionPane.showMessageDialog(this, e1.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
		}
		
		/* fill the unit selection and the devices list with dental units (device type 2) */
		for (solmetra.typesg.Device device : m_Devices) {
			// Type 2 devices are dental units. Each entry has a matching CDevice at the same
			// position, which switchUnit looks up by name.
			if (device.getDeviceType() == 2) {
				m_UnitSelection.addItem(new String(device.getDeviceName()));
				CDevice cdeviceObj = new CDevice(device);
				m_CDevices.add(cdeviceObj);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see sytavio.notes.DentalNoteListener#addNote(sytavio.notes.ADentalNote)
	 */
	@Override
	public void addNote(ADentalNote n) {
		// Each link timestamp of the note is registered. A later note with the same timestamp
		// replaces the earlier one.
		if (n.getErgoLinkIds().size() > 0) {
			for (Long ts : n.getErgoLinkIds() ) {
				m_Links.put(ts, n);
			}
			updateGraphLinks();
		}
	}

	/* (non-Javadoc)
	 * @see sytavio.notes.DentalNoteListener#addedLastNote()
	 */
	@Override
	public void addedLastNote() {
		repaint();
	}

	/* (non-Javadoc)
	 * @see sytavio.notes.DentalNoteListener#receivesNoLongerAppliesNotes()
	 */
	@Override
	public boolean receivesNoLongerAppliesNotes() {
		return false;
	}

	/* (non-Javadoc)
	 * @see sytavio.notes.DentalNoteListener#clearNotes()
	 */
	@Override
	public void clearNotes() {
		// A new table is assigned rather than cleared, which drops all markers at once.
		m_Links = new Hashtable<Long,ADentalNote>();
		updateGraphLinks();
	}

	/* (non-Javadoc)
	 * @see sytavio.ui.IPatientChangeListener#canClose()
	 */
	@Override
	public boolean canClose() {
		return true;
	}

	/* (non-Javadoc)
	 * @see sytavio.ui.IPatientChangeListener#setPatient(solmetra.types.CPatient)
	 */
	@Override
	public void setPatient(CPatient pat) {
		if (null != pat) {
			m_CurrentPatient = pat;
			if (null != m_DR) {
				m_CurrentUser = m_DR.getCUser();
			}
			initErgo();
		} else {
			// With no patient the panel stops polling, but it keeps its last display.
			if (null != m_UpdateTimer) {
				m_UpdateTimer.stop();
			}
		}		
	}

	/**
	 * Select the case history note linked to the clicked timestamp
	 * @param timestamp		Long value consisting DateInt+TimeInt
	 */
	public void dentalNoteClicked(long timestamp) {
		if (null == m_DR) {
			return;
		}
		ADentalNote n = m_Links.get(timestamp);
		if (null == n) {
			/* cannot find note, so  ignore */
		} else {
			m_DR.getCaseHistoryPanel().selectNote(n);
		}
	}

	/**
	 * Set the ergo data for the given unit, user and patient
	 * @param sUnit				unit
	 * @param user				user
	 * @param chosenPatient		patient
	 */
	public void setData(String sUnit, CUser user, CPatient chosenPatient) {
		m_CurrentUser = user;
		m_CurrentPatient = chosenPatient;
		switchUnit(sUnit);		/* load selected unit */
		// This selects the last date, which initErgo has already set up as today. m_CurrentDate is
		// set to today right after, so the forced changeDate reloads today.
		m_DateSelection.setSelectedIndex(m_DateSelection.getItemCount()-1);		/* set current date */
		m_CurrentDate = RxTimeTools.getDateInt();
		changeDate(true);		/* load from db */

		// The timer is reused if it exists, so repeated calls do not stack several pollers.
		if (null != m_UpdateTimer) {
			m_UpdateTimer.start();	/* start */
		} else {
			AbstractAction actUpdate = new AbstractAction() {
				private static final long serialVersionUID = 748424502643423329L;

				@Override
				public void actionPerformed(ActionEvent e) {
					updateErgoView(false);
				}
			};
			// The timer polls once a second. Swing timers fire on the event thread, so the server
			// fetch runs there too.
			m_UpdateTimer = new Timer(1000, actUpdate);		/* create */
			m_UpdateTimer.start();	/* start */
		}
	}

	/**
	 * Set Sub Panel Freeze state
	 * @param value
	 */
	public void setFreeze(boolean value) {
		m_Freeze.setSelected(value);
		m_GraphPanel.setFreeze(value);
	}

	/**
	 * Set the ergo data in non-patient mode
	 * @param sUnit			unit
	 * @param sStaff		staff
	 * @param uid			user id
	 * @param datenum		Datenum we are displaying
	 * @param list			LinkedList of event items
	 */
	public void setData(String sUnit, String sStaff, int uid, int datenum, LinkedList<ErgoEvent> list) {
		
		m_ProviderSelection.removeAllItems();
		m_ProviderSelection.addItem(sStaff);
		
		m_UnitSelection.removeAllItems();
		m_UnitSelection.addItem(sUnit);
		switchUnit(sUnit);		/* load selected unit */
		
		m_DateSelection.removeAllItems();
		String sDate = RxTimeTools.formatDate(datenum);
		m_DateSelection.addItem(sDate);
		m_CurrentDate = datenum;
		if (null != m_UpdateTimer) {
			/* stop the auto-refresh. we are showing a static list */
			m_UpdateTimer.stop();
		}
		
		/* now force graph update and display once done here */
		m_Freeze.setSelected(true);
		m_Freeze.setEnabled(false);
		m_GraphPanel.setFreeze(true);
		m_MEvents.clear();
		m_MEvents.addAll(list);
		// The caller's list is copied into m_MEvents, so the caller keeps its own list.
		m_GraphPanel.update(m_MEvents);
		repaint();
	}

	/**
	 * Clear all the fields and restore when finished.
	 */
	public void clearData() {
		m_ProviderSelection.removeAllItems();
		m_UnitSelection.removeAllItems();
		m_DateSelection.removeAllItems();
		if (null != m_UpdateTimer) {
			/* stop the auto-refresh. we are showing a static list */
			m_UpdateTimer.stop();
		}
		
		// Clearing leaves the panel frozen and locked, ready for the next static setData.
		m_Freeze.setSelected(true);
		m_Freeze.setEnabled(false);
		m_GraphPanel.setFreeze(true);
		m_MEvents.clear();
		m_GraphPanel.update(m_MEvents);
		repaint();
	}
	
	/**
	 * @param timestamp		Long value consisting DateInt+TimeInt
	 */
	public void setErgoSelected(long timestamp) {
		/* extract date from timestamp */
		int date = (int) (timestamp >> 32);
		String sDate = RxTimeTools.formatDate(date);
		Set<Long> s = m_Links.keySet();
		boolean found = false;
		m_GraphPanel.resetClickedTimestamp();	/* reset the timestamp */
		// Only timestamps already linked to a note are followed. An unknown timestamp ends in the
		// 'not found' dialog.
		for (Long ts : s) {
			if (ts.longValue() == timestamp) {		/* found matching time stamp ... */
				/* find the matching date entry ... */
				int date_count = m_DateSelection.getItemCount();
				for (int n=0; n<date_count; n++) {
					String s_item = (String) m_DateSelection.getItemAt(n);
					if (s_item.equals(sDate)) {
						/* make sure the full bottom panel is displayed with ergo tab active */
						if (null != m_DR) {
							int bp_index = m_DR.getBottomPanel().getSelectedIndex();
							int tab_index = m_DR.getBottomPanel().indexOfTab("Ergo");
							// Reselecting the tab that is already active is skipped, because
							// switching tabs clears the graph's marker.
							if (bp_index != tab_index) {
								/* only change if necessary as it will remove the marker */
								m_DR.getBottomPanel().setSelectedIndex(tab_index);		/* activate it */
							}
						}
						
						m_DateSelection.setSelectedIndex(n);
						changeDate(false);
						// The graph is scrolled only when the chosen date actually loaded events.
						if (!m_MEvents.isEmpty()) {
							/* find the true matching record */
							m_Freeze.setSelected(true);
							m_GraphPanel.scrollToTime(timestamp, true);
						}
						found = true;
						break;
					}
				}
				break;
			}
		}
		this.repaint();
		if (!found) {
			JOptionPane.showMessageDialog(this, "Ergo Data Not Found For Date " + sDate, "Unable To Follow Ergo Link", JOptionPane.ERROR_MESSAGE);
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);		/* this calls the component painting routine */
	}

	
	/**
	 * Link the selected note
	 */
	private void linkNote() {
		if (null == m_DR) {
			return;
		}
		LinkedList<ADentalNote> list = m_DR.getCaseHistoryPanel().getSelectedNotes(true);
		boolean changed_notes = false;
		
		if (list.isEmpty()) {
			/* nothing to link */
			JOptionPane.showMessageDialog(this, "Select the Case Notes to Link Here.", "Unable To Link Case Notes", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		long clickedTimestamp = m_GraphPanel.getClickedTimestamp();
		// A click timestamp of 0 or less means no point is selected. In that case Link removes
		// every ergo link from the chosen notes instead of adding one.
		if (clickedTimestamp <= 0) {				/* unlink all links */
			for (ADentalNote note : list) {
				// Approved notes are locked and never change their links.
				if (note.getApprovalState() == ApprovalStatus.APPROVED ) {
					continue;		/* don't use locked notes */
				}
				if (null != note.getErgoLinkIds() && !note.getErgoLinkIds().isEmpty()) {
					String[] options = new String[2];
					options[0] = "Remove";
					options[1] = "Cancel";
					int v = JOptionPane.showOptionDialog(this, "This Case Note has " + note.getErgoLinkIds().size() + " Ergo Links.  Do you want to remove the links?", 
							"Remove Ergo Link", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
					// Index 1 is "Cancel" in the options array. Closing the dialog returns -1,
					// which also skips removal.
					if (v != 0) {
						/* skip unlinking */
						continue;
					}
				}
				// The note's link collection is iterated while addErgo is called on it. If addErgo
				// changes that collection in place, the loop may fail.
				for (Long linkts : note.getErgoLinkIds()) {
					m_Links.remove(linkts);
					// addErgo is called for a timestamp the note already holds, the same call that
					// linkNote's second dialog offers for removing an existing link. Reading it as
					// a toggle is an assumption, since the note class is not shown.
					note.addErgo(linkts);
					changed_notes = true;
				}
			}
			if (changed_notes) {
				m_DR.getDentalNotesMgr().updateDatabase();
				/* update graph links and repaint notes */
				updateGraphLinks();
				m_DR.getCaseHistoryPanel().getPanel().repaint();
			}
			this.repaint();
			return;		/* nothing more to do here */
		}
		for (ADentalNote note : list) {
			/* assign link to timestamp */
			if (note.getApprovalState() == ApprovalStatus.APPROVED ) {
				continue;		/* don't use locked notes */
			}
			if (null != note.getErgoLinkIds() && note.getErgoLinkIds().contains(clickedTimestamp)) {
				/* present option to cancel this link */
				String[] options = new String[2];
				options[0] = "Remove";
				options[1] = "Cancel";
				int v = JOptionPane.showOptionDialog(this, "This Ergo Data Point (" + RxTimeTools.formatDateTime(clickedTimestamp, " ") + 
						") is already Linked to this Case Note.  Do you want to remove the link?", "Remove Image Link", JOptionPane.YES_NO_OPTION, 
						JOptionPane.QUESTION_MESSAGE, null, options , options[1]);
				if (v == 1) {
					/* skip re-linking */
					continue;
				}
			}
			// A timestamp maps to only one note in m_Links, so linking a second note to the same
			// point replaces the first note in the graph markers.
			m_Links.put(clickedTimestamp, note);
			note.addErgo(clickedTimestamp);		/* add a link to the original data point */
			changed_notes = true;
		}
		if (changed_notes) {
			m_DR.getDentalNotesMgr().updateDatabase();

			/* update graph links and repaint notes */
			updateGraphLinks();
			m_DR.getCaseHistoryPanel().getPanel().repaint();
		}
		// The click is cleared after linking, so the next Link press without a new click unlinks
		// instead.
		m_GraphPanel.resetClickedTimestamp();	/* reset the timestamp */
		this.repaint();
	}
	
	/**
	 * Update the GraphPanel with the list of Links
	 * for marking notes with toolTips
	 */
	private void updateGraphLinks() {
		// The hashtable is rebuilt from m_Links on every call and handed to the graph whole.
		if (null == m_Links) {
			return;
		}
		Hashtable<Long,String> hash = new Hashtable<Long,String>();
		Set<Long> links = m_Links.keySet();
		for (Long lts : links) {
			ADentalNote lnote = m_Links.get(lts);
			// A marker without a note gets an empty tooltip string.
			String s_tt = "";
			if (null != lnote) {
				s_tt = lnote.getToolTip(null);
			}
			hash.put(lts, s_tt);
		}
		m_GraphPanel.setDentalNoteLinks(hash);
	}

	/**
	 * Change the current device to the unit selected
	 */
	private void switchUnit(String sUnit) {
		CDevice dev = null;
		for (CDevice dev_list : m_CDevices) {
			if (sUnit.equals(dev_list.getDeviceName())) {
				dev = dev_list;		/* set this current device */
				break;
			}
		}
		// A name with no matching device leaves m_CDevice null, and the Device Monitoring button
		// then does nothing.
		m_CDevice = dev;	/* set new current device */
	}

	/**
	 * Initialize the Ergometer Tab for the patient
	 */
	private void initErgo() {
		
		if (null != m_CurrentUser) {
			m_SelectedProvider = m_CurrentUser.getPersonID();
		}
				
		m_ProviderSelection.removeAllItems();
		m_Providers.clear();
		
		// Listeners are detached while the combos are refilled, so removeAllItems and addItem do
		// not trigger changeDate or provider reloads part-way through. They are re-attached at the
		// end.
		if (null != m_DateSelectionListener) {
			m_DateSelection.removeItemListener(m_DateSelectionListener);
		}
		
		if (null != m_ProviderSelectionListener) {
			m_ProviderSelection.removeItemListener(m_ProviderSelectionListener);
		}
		
		if (null != m_UnitSelectionListener) {
			m_UnitSelection.removeItemListener(m_UnitSelectionListener);
		}
		
		/* get all ongoing sessions */
		CSessionData session = null;
		LinkedList<CSessionData> sessions = null;
		try {
			sessions = m_App.getResourceProxy().getSessions();
		} catch (Exception e) {
		}
		
		if (null != sessions) {
			for (CSessionData s : sessions) {
				// The session whose user matches the current user is used to find the room, and
				// then the dental unit in that room.
				if (null != s.m_CUser && null != m_CurrentUser) {
					if (m_CurrentUser.getPersonID() == s.m_CUser.getPersonID()) {
						session = s;
						break;
					}
				}
			}
		}
		
		/* find session with userid and select the dental unit in its room */
		if (null != session && null != session.m_ClientPC) {
			for (solmetra.typesg.Device dev : m_Devices) {
				// Device type 2 marks a dental unit, the same filter the constructor uses.
				if (dev.getDeviceType() == 2) {
					if (dev.getRoomID() == session.m_ClientPC.getRoomID()) {
						m_UnitSelection.setSelectedItem(dev.getDeviceName());
						break;
					}
				}
			}
		}
		else {
			System.out.println("ErgoPanel:Current Session Not Found!" );
		}
		
		/* initialize clinic selection and units/devices */
		switchUnit((String) m_UnitSelection.getSelectedItem());
		
		/* now load the days that we have data for */
		LinkedList<Integer> list = null;
		try {
			list = ((IClinicProxy) m_App.getClinicProxy()).getErgoEventDates(m_CurrentPatient.getPersonID());
		} catch (Exception e) {
		}
		
		m_DateSelection.removeAllItems();
		m_CurrentDate = RxTimeTools.getDateInt();
		String now = RxTimeTools.formatDate(m_CurrentDate);		/* show current day */
		if (null != list) {
			// The date list is assumed to be ascending, so only the last entry is compared with
			// today. This avoids adding today twice.
			String s_last = "";
			for (Integer date : list) {
				s_last = RxTimeTools.formatDate(date.intValue());
				m_DateSelection.addItem(s_last);
			}
			if (!s_last.equals(now)) {
				m_DateSelection.addItem(now);	/* add 'now' last, if not already present */
			}
		} else {
			/* just put in current day */
			m_DateSelection.addItem(now);
		}
		
		// The newest date, normally today, is selected. This happens before the item listeners are
		// re-added, so the listeners do not fire during setup.
		m_DateSelection.setSelectedIndex(m_DateSelection.getItemCount()-1);
		changeDate(true);		/* load from db */

		if (null != m_DR && null != m_DR.getCUser()) {
			/* provider switching needs permission 1, or both permissions 54 and 61 */
			if (m_DR.getCUser().hasPermission(1) ||
					(m_DR.getCUser().hasPermission(54) &&
							m_DR.getCUser().hasPermission(61))) {
				m_ProviderSelection.setEnabled(true);		/* allow changing user/provider */
			} else {
				/* ordinary users only get one doctor */
				m_ProviderSelection.setEnabled(false);		/* soft lock */
			}
		} else {
			/* no dental record, so lock the selections */
			m_ProviderSelection.setEnabled(false);		/* soft lock */
			m_DateSelection.setEnabled(false);
		}

		AbstractAction actUpdate = new AbstractAction() {
			private static final long serialVersionUID = 1685205231762437164L;

			@Override
			public void actionPerformed(ActionEvent e) {
				updateErgoView(false);
			}
		};
		
		// Any earlier timer is stopped here before being replaced.
		if (null != m_UpdateTimer) {
			m_UpdateTimer.stop();
		}
		m_UpdateTimer = new Timer(1000, actUpdate);		/* create */
		m_UpdateTimer.start();	/* start */
		
		/* create changed state listeners */
		
		if (null == m_DateSelectionListener) {
			m_DateSelectionListener = new ItemListener() {
				/* (non-Javadoc)
				 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						changeDate(false);
					}
				}
			};
		}
		
		if (null == m_ProviderSelectionListener) {
			m_ProviderSelectionListener = new ItemListener() {
				/* (non-Javadoc)
				 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String sname = (String) m_ProviderSelection.getSelectedItem();
						Set<Integer> staff = m_Providers.keySet();
						for (Integer id : staff) {
							// Providers are matched by display name. If two ids share a name,
							// whichever the hashtable yields first wins.
							if (m_Providers.get(id).equals(sname)) {
								/* set this as the new selected provider */
								m_SelectedProvider = id.intValue();
								/* clear the events and re-get them */
								m_MEvents.clear();
								// Resetting the cursor together with clearing the events makes the
								// next fetch reload the whole day for the new provider.
								m_LastUpdate = 0L;
								updateErgoView(true);		/* force update and display changes */
								break;
							}
						}
					}
				}
			};
		}
		
		if (null == m_UnitSelectionListener) {
			m_UnitSelectionListener = new ItemListener() {
				/* (non-Javadoc)
				 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
				 */
				@Override
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						String sUnit = (String) e.getItem();
						// The listener acts only when the item being selected is the combo's
						// current selection.
						if (m_UnitSelection.getSelectedItem().equals(sUnit)) {
							switchUnit(sUnit);
						}
					}
				}
			};
		}
		
		m_DateSelection.addItemListener(m_DateSelectionListener);
		m_ProviderSelection.addItemListener(m_ProviderSelectionListener);
		m_UnitSelection.addItemListener(m_UnitSelectionListener);

		
	}
	
	/**
	 * Change to the date currently selected in the combo box
	 * @param force		boolean value set true to force refresh from server
	 */
	private void changeDate(boolean force) {
		int sel = m_DateSelection.getSelectedIndex();
		
		LinkedList<Integer> list = null;
		try {
			list = ((IClinicProxy) m_App.getClinicProxy()).getErgoEventDates(m_CurrentPatient.getPersonID());
		} catch (Exception e) {
		}
		if (null != list) {
			// With nothing selected, the last date from the server is used, and these dates are
			// taken as sorted in ascending order. On an empty list this gives -1. The sel >=
			// list.size() test is false then, so list.get(-1) is reached unless force
			// short-circuits first.
			if (sel < 0) {
				sel = list.size()-1;	/* get last date */
			}
			// A reload happens when the selection index is past the server's date list, when the
			// selected date differs from m_CurrentDate, or when forced. An index past the end is
			// the 'now' entry that initErgo appended. In that case m_CurrentDate keeps today's
			// value.
			if (sel >= list.size() || m_CurrentDate != list.get(sel).intValue() || force) {
				m_LastUpdate = 0L;		/* reset the last update timestamp */
				if (sel < list.size()) {
					m_CurrentDate = list.get(sel).intValue();
				}
				/* put up a progress monitor */
				String msg = "Fetching Ergo Data for date " + RxTimeTools.formatDate(m_CurrentDate) + " from the Server";
				ProgressMonitor progressMonitor = new ProgressMonitor(this, msg, null, 0, 100);
				progressMonitor.setProgress(0);
				// Past dates are static, so the graph is held frozen and the Freeze toggle is
				// locked until today is selected again.
				if (m_CurrentDate != RxTimeTools.getDateInt()) {
					/* disable GUI freeze and put into freeze mode */
					/* this will be re-enabled at next refresh after current date selected */
					m_Freeze.setSelected(true);
					m_Freeze.setEnabled(false);
					m_GraphPanel.setFreeze(true);
					m_Freeze.setToolTipText("Disabled for dates other than today.");
				} else {
					/* re-enable graphpanel freeze option */
					m_Freeze.setSelected(false);
					m_Freeze.setEnabled(true);
					m_GraphPanel.setFreeze(false);
					m_Freeze.setToolTipText("Disable AutoScrolling");
				}
				m_MEvents.clear();
				updateErgoView(true);		/* force update and display changes */

				/* while here also update the list of providers stored for the 
				 * date we are viewing, as well as the current date */
				
				LinkedList<Integer> provlist = null;
				// The upper 32 bits of m_LastUpdate hold the date that was just loaded.
				// updateErgoView has just set this cursor, so providers are looked up for that
				// same day.
				int lastDate = (int) (m_LastUpdate >> 32);
				try {
					provlist = ((IClinicProxy) m_App.getClinicProxy()).getErgoEventProviders(m_CurrentPatient.getPersonID(), lastDate);
				} catch (Exception e) {
					System.out.println("getErgoEventProviders:" + e);
				}
				if (null != provlist ) {
					for (Integer pers : provlist) {
						if (null == m_Providers.get(pers)) {
							/* need to add this person to the list */
							String sname = "" + pers;
							if (m_DR != null) {
								sname = DentalNotesMgr.getName(pers);
							}
							m_Providers.put(pers, sname);		/* update the cached list */
							m_ProviderSelection.addItem(sname);	/* add to gui provider selection */
						}
					}
				}
				
				if (null != m_DR) {
					/* now add the current user if not already in list */
					int uid = m_DR.getCUser().getPersonID();
					String sname = m_Providers.get(uid);
					if (null == sname) {
						sname = DentalNotesMgr.getName(uid);
						m_Providers.put(uid, sname);		/* update the cached list */
						m_ProviderSelection.addItem(sname);	/* add to gui provider selection */
					}
					
					// When provider switching is locked, the combo is forced to the logged-in
					// user, so only their events are shown.
					if (!m_ProviderSelection.isEnabled()) {
						/* select the current user when provider switching is locked */
						sname = DentalNotesMgr.getName(uid);
						m_ProviderSelection.setSelectedItem(sname);
					}
				}
				
				
				/* repaint display */
				this.repaint();
				progressMonitor.setProgress(100);
			}
		}
	}
	
	/**
	 * Update the Ergometer Tab
	 * @param force		Boolean value set true to force update/redraw
	 */
	private void updateErgoView(boolean force) {
		// Timer ticks skip all work while the panel is not on screen. A forced call from a date or
		// provider change still fetches.
		if (!this.isShowing() && !force) {
			return;		/* nothing to do, no screen update */
		}
		
		/* load the events starting from the last update time,
		 * or from the start of the current date if nothing is loaded yet
		 */
		LinkedList<ErgoEvent> list = new LinkedList<ErgoEvent>();

		// Timestamps pack the date int into the upper 32 bits and the time int into the lower 32,
		// so a date's first instant is date << 32. The cast to long must happen before the shift,
		// or the int would overflow.
		long dbd_0 = (long) m_CurrentDate << 32;	/* start timestamp of the current date */
		if (null != m_CurrentPatient) {
			try {
				int doc_id = m_SelectedProvider;
				int pat_id = m_CurrentPatient.getPersonID();
				/* note: we need all the data points for the ergo tab,
				 * but if updating as events come in we need only add the most recent */
				if (m_MEvents.isEmpty() && m_LastUpdate <= 0L) {
					list = ((IClinicProxy) m_App.getClinicProxy()).getErgoEvents(null, doc_id, pat_id, dbd_0, -1L);
				} else {
					list = ((IClinicProxy) m_App.getClinicProxy()).getErgoEvents(null, doc_id, pat_id, m_LastUpdate, -1L);
				}
			} catch (Exception e) {
				System.out.println("ErgoPanel:updateErgoView:Exception fetching ErgoEvents:" + e);
				e.printStackTrace(System.out);
			}
		}
			
		m_MEvents.addAll(list);
		/* stop polling once a connection loss event is seen */
		
		for (ErgoEvent e : list) {
			if (e.isConnectionLostEvent()) {
				/* disable update timer */
				if (null != m_UpdateTimer) {
					m_UpdateTimer.stop();
				}
				break;		/* no need to look further */
			}
		}
		
		// With the linear timeline checked, the graph is redrawn every tick even without new
		// events, so the time axis keeps advancing.
		if (!list.isEmpty() || m_Linear.isSelected()) {

			if (!m_Freeze.isSelected()) {
				/* keep scrolled to current time if not doing static marking of view
				 * note that this will interfere if we are trying to view more current
				 * information which might not be common
				 */
				m_GraphPanel.setPos(RxTimeTools.getDateInt(), RxTimeTools.getTimeInt());				
			}
			
			m_GraphPanel.update(m_MEvents);
		}

		if (m_MEvents.isEmpty()) {
			// When nothing has loaded, the cursor becomes the start of the current date rather
			// than staying 0. Later ticks still take the full-day query, because that branch
			// checks m_LastUpdate <= 0 only together with an empty m_MEvents.
			if (m_LastUpdate <= 0L) {
				/* setup useable zero timestamp if no data yet available */
				m_LastUpdate = (long) m_CurrentDate << 32;
			}
		} else {
			// Polling resumes from the newest event's timestamp. This relies on the server
			// returning events in time order, since getLast() is taken as the most recent.
			m_LastUpdate = m_MEvents.getLast().m_DateTime;		/* update the last update ts */
		}
	}

}
