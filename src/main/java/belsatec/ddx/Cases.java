/*
 * Builds and feeds two Swing tables, one listing cases and one listing a case's files, and
 * notifies registered DDXChangeListeners when a row in either is clicked. CaseXML and CaseFileXML
 * lists are copied into CCase and CCaseFile rows. Lab ids are shown as account names taken from
 * the list given to setAccounts, and a click maps the name back to an id. createCasesPanel and
 * createCaseInfoPanel must run before setCases and setCaseFiles, and setAccounts before setCases,
 * for names to resolve.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

public class Cases  {
	
	/**
	 * Holds the listener class and the listener as alternating pairs, which fireDDXChangeEvent
	 * walks two entries at a time.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	
	private ArrayList<CCase>m_caseList=new ArrayList<CCase>();
	private ArrayList<CAccount>m_accountList=new ArrayList<CAccount>();
	private ArrayList<CCaseFile>m_caseFileList=new ArrayList<CCaseFile>();
	
	JPanel m_TablePanel=null;
	JPanel m_TableInfoPanel=null;
	RxTable m_CaseTable=null;
	RxTable m_CaseFilesTable=null;
	MouseListener m_TableListener;
	MouseListener m_TableFileListener;

	
	private Dimension m_TextAreaSize = new Dimension(100, 80);
	private Dimension m_TableSize = new Dimension(100, 80);
	
	/**
	 * These fields hold the values of the last clicked row and stay empty until the first click;
	 * loading new data into a table does not clear them.
	 */
	private String m_caseID="";
	private String m_labID="";
	private String m_practiceID="";
	private String m_patientName="";
	private String m_patientID="";
	private String m_caseStatus="";
	private String m_updateDate="";
	private String m_cancelDate="";
	private String m_caseFileName="";
	private String m_caseFileOriginator="";
	
	/**
	 * Rewritten on each case click under the keys caseID, labID, patientID, practiceID,
	 * patientName, updDate and cancelDate; file clicks leave it alone.
	 */
	Map<String, String> m_tableMap=new HashMap<String, String>();
	
	public Cases(Dimension tableSize, Dimension areaSize){
		
		m_TableSize=tableSize;
		m_TextAreaSize = areaSize;
	}
	
	public String getCaseID(){
		return m_caseID;
	}
	
	public String getCaseStatus(){
		return m_caseStatus;
	}
	
	public String getPatientID(){
		return m_patientID;
	}
	
	public String getPatientName(){
		return m_patientName;
	}
	
	public String getLabID(){
		return m_labID;
	}
	
	public String getPracticeID(){
		return m_practiceID;
	}
	
	public String getUpdateDate(){
		return m_updateDate;
	}
	
	public String getCancelDate(){
		return m_cancelDate;
	}
	
	public String getCaseFileOriginator(){
		return m_caseFileOriginator;
	}
	
	public String getCaseFileName(){
		return m_caseFileName;
	}
	
	/**
	 * Returns the live map, so a caller holding it sees every later click.
	 */
	public  Map<String, String> getTableMap(){
		return m_tableMap;
	}
	
	/**
	 * Does nothing before createCasesPanel has built the table, and leaves the values from the
	 * last click in place.
	 */
	public void DeselectCaseSelection() {
		 if (m_CaseTable!=null) {
			 m_CaseTable.clearSelection();
		 }
	}
	
	public JPanel createCasesPanel(){
		
		JPanel casePanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);	
		
		m_TablePanel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TablePanel.setCursor(null);
		
		// The click listener reads cells by position, so this order fixes what lands in each
		// field: column 7 is the patient external id, 8 the practice id and 9 the patient name.
		String[][] columns = new String[][]{
	            {ResImg.L_DDXCaseId,"1"},
	            {ResImg.L_DDXCaseStatus,"1"},
	            {ResImg.L_DDXCaseLabId,"1"},
	            {ResImg.L_DDXCaseAddDate,"1"},
	            {ResImg.L_DDXCaseUpdateDate,"1"},
	            {ResImg.L_DDXCaseCancelledDate,"1"},
        		{ResImg.L_DDXCaseCancelledBy,"1"},
        		{ResImg.L_DDXCasePatientExternalId,"1"},
	            {ResImg.L_DDXCasePracticeId,"1"},
	            {ResImg.L_DDXCasePatientName,"1"}
	            };
		
		TableModelDDXCase tmddxc = new TableModelDDXCase(columns, null);
        m_CaseTable = new RxTable(tmddxc);
        m_CaseTable.setCursor(null);
        m_CaseTable.setPreferredScrollableViewportSize(m_TableSize);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getViewport().setBackground(m_CaseTable.getBackground());
        scrollPane.getViewport().add(m_CaseTable);
        scrollPane.setPreferredSize(m_TableSize);
        scrollPane.setCursor(null);
        m_TablePanel.add(scrollPane);  
       
        
        m_TableListener=new MouseListener(){
			@Override
			public void mouseClicked(MouseEvent arg0) {
				int rowIndex=m_CaseTable.getSelectedRow();
				RxTableModel tableModel=m_CaseTable.getTableModel();
				m_caseID=(String) tableModel.getValueAt(rowIndex, 0);
				m_caseStatus=(String) tableModel.getValueAt(rowIndex, 1);
				// Column 2 holds the account name that setCases put in place of the lab id, so
				// getAccountID turns it back into an id; an account with id 17 named North Lab
				// shows North Lab and yields 17 here.
				String accountName=(String) tableModel.getValueAt(rowIndex, 2);
				m_labID=getAccountID(accountName);
				m_patientID=(String) tableModel.getValueAt(rowIndex, 7);
				m_practiceID=(String) tableModel.getValueAt(rowIndex, 8);
				m_patientName=(String) tableModel.getValueAt(rowIndex, 9);
				m_updateDate=(String) tableModel.getValueAt(rowIndex, 4);
				m_cancelDate=(String) tableModel.getValueAt(rowIndex, 5);
				m_tableMap.put("caseID", m_caseID);
				m_tableMap.put("labID", m_labID);
				m_tableMap.put("patientID", m_patientID);
				m_tableMap.put("practiceID", m_practiceID);
				m_tableMap.put("patientName", m_patientName);
				m_tableMap.put("updDate", m_updateDate);
				m_tableMap.put("cancelDate", m_cancelDate);
				
				// Fired only after the fields and the map are updated, so listeners reading the
				// getters see the clicked row.
				fireDDXChangeEvent(DDXChangeEvent.CASE_SELECTED);
			}
			@Override
			public void mouseEntered(MouseEvent arg0) {}
			@Override
			public void mouseExited(MouseEvent arg0) {}
			@Override
			public void mousePressed(MouseEvent arg0) {}
			@Override
			public void mouseReleased(MouseEvent arg0) {}	
        };
        m_CaseTable.addMouseListener(m_TableListener);
        
        casePanel.add(m_TablePanel);
        tmddxc.setColumnWidths(m_TablePanel.getPreferredSize().width);
	
		return casePanel;
	}
	
	public JPanel createCaseInfoPanel(){
		JPanel casePanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);	
		
		m_TableInfoPanel= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TableInfoPanel.setCursor(null);
		
		String[][] columns = new String[][]{
	            {"Image Name","1"},
	            {"Created","1"},
	            {"Mime Type","1"},
	            {"Originator","1"},
	            {"Originator Name","1"}	
	            };
		
		TableModelDDXCaseFile tmddxc = new TableModelDDXCaseFile(columns, null);
		m_CaseFilesTable = new RxTable(tmddxc);
		m_CaseFilesTable.setCursor(null);
		m_CaseFilesTable.setPreferredScrollableViewportSize(m_TableSize);
		
		m_TableFileListener=new MouseListener(){

			@Override
			public void mouseClicked(MouseEvent arg0) {
				int rowIndex=m_CaseFilesTable.getSelectedRow();
				RxTableModel tableModel=m_CaseFilesTable.getTableModel();
				// Only the image name in column 0 and the originator in column 3 are kept; the
				// other columns are shown but not stored.
				m_caseFileName=(String) tableModel.getValueAt(rowIndex, 0);
				m_caseFileOriginator=(String) tableModel.getValueAt(rowIndex, 3);

				// Sent with id 301 rather than CASE_SELECTED, so listeners can tell a file click
				// from a case click.
				fireDDXChangeEvent(301);
			}

			@Override
			public void mouseEntered(MouseEvent e) {}

			@Override
			public void mouseExited(MouseEvent e) {}

			@Override
			public void mousePressed(MouseEvent e) {}

			@Override
			public void mouseReleased(MouseEvent e) {}	
		};
		
		m_CaseFilesTable.addMouseListener(m_TableFileListener);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.getViewport().setBackground(m_CaseFilesTable.getBackground());
		scrollPane.getViewport().add(m_CaseFilesTable);
		scrollPane.setPreferredSize(m_TableSize);
		scrollPane.setCursor(null);
		m_TableInfoPanel.add(scrollPane); 
		
		casePanel.add(m_TableInfoPanel);
		return casePanel;
	}
	
	public void addDDXChangeListener(DDXChangeListener l){	
		// The raw array mixes class objects and listeners, so equals checks every entry; a
		// listener already present is reported on standard output and not added twice.
		Object[] listener= m_EventListeners.getListenerList();
		for(Object iter:listener){
			if (iter.equals(l)){
				System.out.println("Accounts:DDXChangeListener:already a listener:"+l.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(DDXChangeListener.class, l);
	}

	public void removeCloudChangeListener(DDXChangeListener l){
		m_EventListeners.remove(DDXChangeListener.class, l);
	}

	/**
	 * Walks the pairs from the end, so the most recently added listener is called first. Because
	 * the try surrounds the whole loop, a Throwable from one listener is printed and the listeners
	 * after it are not called.
	 */
	protected void fireDDXChangeEvent(int id){
		try{
			DDXChangeEvent ce = new DDXChangeEvent(this,id);
			Object[] listeners = m_EventListeners.getListenerList();
			for(int i=listeners.length-2;i>=0;i-=2){
				if (listeners[i]==DDXChangeListener.class){
					((DDXChangeListener)listeners[i+1]).ddxChangeActionPerformed(ce);
				}
			}
		}catch (Throwable th){
			th.printStackTrace(System.out);
		}
	}

	/**
	 * Replaces the account list rather than adding to it, and accounts must not be null. Rows
	 * already in the table keep the names they were built with until setCases runs again.
	 */
	public void setAccounts(ArrayList<AccountXML> accounts) {
		
		CAccount pl=null;
		m_accountList=new ArrayList<CAccount>();
		for (AccountXML accountxml:accounts){
			pl=new CAccount();
			pl.setName(accountxml.getName());
		    pl.setId(accountxml.getId());
		    m_accountList.add(pl);
		}
	}

	/**
	 * Returns the name of the first account whose id contains the given id, or an empty string if
	 * none does; as a substring test, id 1 matches an account with id 12 if that account comes
	 * first.
	 */
	private String getAccountName(String id){
		String name="";
		for (CAccount ac:m_accountList){
			if (ac.getId().contains(id)){
				name=ac.getName();
				break;
			}
		}
		
		return name;
	}	

	/**
	 * An empty name never matches and yields an empty id; otherwise the first account whose name
	 * contains the given name wins.
	 */
	private String getAccountID(String name){
		String id="";
		for (CAccount ac:m_accountList){
			if (!name.isEmpty() && ac.getName().contains(name)){
				id=ac.getId();
				break;
			}
		}
		
		return id;
	}	

	public void setCases(ArrayList<CaseXML> cases) {
		
		// The click listener is removed while the rows are replaced and added back afterwards, so
		// clicks during the refresh fire nothing; m_CaseTable must already exist from
		// createCasesPanel.
		m_CaseTable.removeMouseListener(m_TableListener);
		CCase ddxc=null;
		m_caseList=new ArrayList<CCase>();
		for (CaseXML xml:cases){
			ddxc=new CCase();
			ddxc.setCase_id(xml.getCase_id());
			ddxc.setStatus(xml.getStatus());
			ddxc.setLab_id(getAccountName(xml.getLab_id()));
		    ddxc.setAdd_date(xml.getAdd_date());
		    ddxc.setUpdate_date(xml.getUpdate_date());
		    ddxc.setCancelled_date(xml.getCancelled_date());
		    ddxc.setCancelled_by(xml.getCancelled_by());
		    ddxc.setPatient_external_id(xml.getPatient_external_id());
		    ddxc.setPractice_id(xml.getPractice_id());
		    ddxc.setPatient_name(xml.getPatient_name());
		    
		    m_caseList.add(ddxc);
		}
		
		m_CaseTable.setTableData(m_caseList);
		m_CaseTable.onTableChanged();
		m_CaseTable.addMouseListener(m_TableListener);
	}

	public void setCaseFiles(ArrayList<CaseFileXML> files) {
		
		CCaseFile ddxcf = null;
		m_caseFileList = new ArrayList<CCaseFile>();
		// A null list leaves the table empty rather than failing; the table itself must already
		// exist from createCaseInfoPanel.
		if (files!=null) {
			for (CaseFileXML xml : files) {
				ddxcf = new CCaseFile();
				ddxcf.setImage_name(xml.getImage_name());
				ddxcf.setImage_created(xml.getImage_created());
				ddxcf.setImage_mime(xml.getImage_mime());
				ddxcf.setImage_originator(xml.getImage_originator());
				ddxcf.setImage_originator_name(xml.getImage_originator_name());
				m_caseFileList.add(ddxcf);
			}
		}
		
		m_CaseFilesTable.setTableData(m_caseFileList);
		m_CaseFilesTable.onTableChanged();
	}
}
