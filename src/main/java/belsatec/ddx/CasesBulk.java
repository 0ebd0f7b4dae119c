/*
 * Shows bulk cases in a scrollable table and reports which row the user clicked. createCasesPanel
 * builds the panel, table model and click listener, so it must run before clearTable, repaint or
 * setCases. setCases turns each CaseXMLBulk into a CCaseBulk row and looks up the lab name in the
 * list given to setAccountList. A click stores the row's case id, patient name and lab id, then
 * fires REGAPP_CASE_SELECTED. Listeners read these values back through the getters.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

public class CasesBulk {
	
	//table
	protected EventListenerList m_EventListeners = new EventListenerList();
	private Dimension m_TextAreaSize = new Dimension(1000, 200);
	private Dimension m_TableSize = new Dimension(1000, 200);
	JPanel m_TablePanel = null;
	RxTable m_CaseTable = null;
	MouseListener m_TableListener;
	/**
	 * Stays null until setAccountList is called; while null, every lab name lookup yields an empty
	 * string.
	 */
	private ArrayList<PracticeInfoXML> m_accountList = null;
	
	
	//data
	private ArrayList<CCaseBulk> m_caseList = new ArrayList<CCaseBulk>();
	private TableModelCasesBulk m_tableModel = null;
	private String m_caseID = "";
	/**
	 * Starts at -1 and takes the selected row on each click.
	 */
	private int m_tableIndex = -1;
	private String m_labId = "";
	private String m_patientName = "";
	
	public CasesBulk(Dimension tableSize, Dimension textAreSize) {
		m_TableSize = tableSize;
		m_TextAreaSize = textAreSize;
	}
	
	public String getCaseID() {
		return m_caseID;
	}
	
	public int getSelectedTableIndex() {
		return m_tableIndex;
	}
	
	public String getLabid() {
		return m_labId;
	}
	
	public String getPatientName() {
		return m_patientName;
	}
	
	public JPanel createCasesPanel() {
	    JPanel casesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    
	    
	    m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);	
	    m_TablePanel.setCursor(null);
	    // Each entry pairs a header label with a flag string for TableModelCasesBulk. This order
	    // fixes the indexes the click handler reads: 0 for case id, 1 for patient name, 6 for lab
	    // id.
	    String[][] cols = {
    		{ResImg.L_DDXCaseId, "1"},
    		{ResImg.L_DDXCasePatientName, "1"},
    		{ResImg.L_DDXCasePatientAppointmentDate, "1"},
        	{ResImg.L_DDXCaseAddDate, "1"},        	
        	{ResImg.L_DDXCaseUpdateDate, "1"},	
        	{ResImg.L_DDXCaseLabName, "1"},
    		{ResImg.L_DDXCaseLabId, "1"},
    		{ResImg.L_DDXCaseFileNums, "0"}
	    };
	    m_tableModel = new TableModelCasesBulk(cols, null);
	    m_CaseTable = new RxTable(m_tableModel);
	    m_CaseTable.setCursor(null);
	    m_CaseTable.setPreferredScrollableViewportSize(m_TableSize);
	    JScrollPane myScrollPane = new JScrollPane();
	    myScrollPane.getViewport().setBackground(m_CaseTable.getBackground());
	    myScrollPane.getViewport().add(m_CaseTable);
	    myScrollPane.setPreferredSize(m_TableSize);
	    myScrollPane.setCursor(null);
	    m_TablePanel.add(myScrollPane);
	    m_TableListener = new MouseAdapter() {
	    	public void mouseClicked(MouseEvent e) {
	    		// The index and the three values are stored before the event fires, so a listener
	    		// calling the getters sees the clicked row.
	    		int row = m_CaseTable.getSelectedRow();
	    		m_tableIndex = row;
	    		RxTableModel c = m_CaseTable.getTableModel();
	    		m_caseID = (String) c.getValueAt(row, 0);
	    		m_labId = (String) c.getValueAt(row, 6);
	    		m_patientName = (String) c.getValueAt(row, 1);
	    		System.out.println("(DEBUG) FIRE EVENT: CasesBulk: caseID= " +m_caseID+" Patient Name=" +m_patientName);
	    		fireDDXChangeEvent(DDXChangeEvent.REGAPP_CASE_SELECTED);
	    	}
	    };
	    m_CaseTable.addMouseListener(m_TableListener);
	    casesPanel.add(m_TablePanel);
	    // Runs after the scroll pane is added, so the preferred width passed to the model includes
	    // the table view.
	    m_tableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
	    
		return casesPanel;
	}

	
	public void clearTable() {
		m_tableModel.resetData();
		System.out.println("(DEBUG)CasesBulk: tablemodel cleared!");
	}
	
	public void repaint() {
		m_CaseTable.onTableChanged();
	}
	
	public void setCases(ArrayList<CaseXMLBulk> caseList) {
		CCaseBulk tmpCase = null;

		// The click listener is detached while the rows are replaced and attached again only after
		// onTableChanged.
		m_CaseTable.removeMouseListener(m_TableListener);
		tmpCase = null;
		// A new list is built on every call, so the earlier rows are replaced, not appended to.
		m_caseList = new ArrayList<CCaseBulk>();	    
    	Iterator<CaseXMLBulk> i1 = caseList.iterator();
    	while(i1.hasNext()) {
    		CaseXMLBulk tmpXML = i1.next();
    		tmpCase = new CCaseBulk();
    		tmpCase.setCase_id(tmpXML.getId());
    		tmpCase.setPatient_name(tmpXML.getPatientName());
    		tmpCase.setAppointment_date(tmpXML.getPatient_appointment_date());

    		tmpCase.setAdd_date(tmpXML.getAdd_date());
    		tmpCase.setUpdate_date(tmpXML.getUpdate_date());
    		
    		// getLab_id must not return null here. If it is empty, for a practice-only case, the
    		// practice id is used both as the lab id and as the key for the name lookup.
    		if(!tmpXML.getLab_id().isEmpty()) {
    			tmpCase.setLab_name(getAccountName(tmpXML.getLab_id()));
        		tmpCase.setLab_id(tmpXML.getLab_id());
    		}else {
    			// no lab: the practice takes its place
    			tmpCase.setLab_id(tmpXML.getPractice_id());
    			tmpCase.setLab_name(getAccountName(tmpXML.getPractice_id()));
    		}
    		
    		m_caseList.add(tmpCase);
    	}
    	
    	m_CaseTable.setTableData(m_caseList);
    	m_CaseTable.onTableChanged();
    	m_CaseTable.addMouseListener(m_TableListener);
	}
	
	public void addDDXChangeListener(DDXChangeListener listener) {
		// getListenerList alternates class and listener entries, and each entry is compared with
		// equals. An already registered listener is logged and not added a second time.
		Object listeners[] = m_EventListeners.getListenerList();
		for (Object l : listeners) {
		  if (l.equals(listener)) {
		    System.out.println("Accounts:DDXChangeListener:already a listener:" +
		                                      listener.getClass().getName());
		    return;
		  }
		}
		m_EventListeners.add(DDXChangeListener.class, listener);
    }

	public void removeCloudChangeListener(DDXChangeListener listener) {
		m_EventListeners.remove(DDXChangeListener.class, listener);
    }

	
	/**
	 * The int argument becomes the event id, for example REGAPP_CASE_SELECTED.
	 */
	protected void fireDDXChangeEvent(int accId) {
		try {
    		DDXChangeEvent changeEvent = new DDXChangeEvent(this, accId);
	   		Object[] listeners = m_EventListeners.getListenerList();
	   		// Steps back two entries at a time: index i holds the class and i+1 the listener, so
	   		// the most recently added listener is called first.
	   		for (int i = listeners.length - 2; i >= 0; i -= 2) {
	 			if(listeners[i] == DDXChangeListener.class) {
	 				((DDXChangeListener)listeners[i+1]).ddxChangeActionPerformed(changeEvent);
	 			}
	   		}
   		} catch(Throwable th) {
   			th.printStackTrace(System.out);
    	}
	}
	
	private String getAccountName(String labID) {
		String name = "";
		if(m_accountList == null) {
			System.out.println("CasesBulk(): Account list null!");
			return name;
		}
		for(PracticeInfoXML tmpAcc: m_accountList) {
			PracticeAddressXML tmpAddressXML = tmpAcc.getAddress();
			// Matching uses contains on the address id, and the first account that matches
			// supplies the name. A null id never matches and gives an empty string.
			if(labID != null && tmpAddressXML.getId().contains(labID)) {
				name = tmpAddressXML.getName();
				break;
			}
		}
		
		return name;
	}

	public void setAccountList(ArrayList<PracticeInfoXML> list) {
		this.m_accountList = list;
	}
	
}
