/*
 * Shows registered applications in a clickable Swing table and reports selections to listeners.
 * createAccountsPanel builds the table and click handler and must run before setAccounts, which
 * dereferences the table field. setAccounts turns each PracticeInfoXML and its nested address into
 * a CAppInfo row. A click copies model columns 0 to 3 and the row index into fields and into
 * m_tableMap, then fires REGAPP_SELECTED, so listeners can read the getters during the event.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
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

public class AppInfos {
	/**
	 * Holds listeners as class/listener pairs; only DDXChangeListener.class entries are added and
	 * fired here.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList() ;
	private	ArrayList<CAppInfo> 	m_appinfoList = new ArrayList<CAppInfo>();
	
	JPanel			m_TablePanel 		= null;
	RxTable 	m_AppsTable	=	null;
	
	/**
	 * Kept so setAccounts can detach and re-attach this same handler.
	 */
	MouseListener		m_TableListener ;
	private Dimension  	 	m_TextAreaSize=new Dimension(600,150);
	private Dimension  	 	m_TableSize=new Dimension(600,180);
	
	/**
	 * Mirrors the last click under the keys parentID, tabIndex, appRole, regName and appName;
	 * tabIndex holds the row number as text, for example row 3 becomes "3".
	 */
	Map<String,String> m_tableMap = new HashMap<String,String>();
	
	/**
	 * Stays -1 until the first click sets it to the selected row.
	 */
	private int			m_tableIndex =-1;
	private String			m_app_id 	 ="";
	private String			m_appRole 	 ="";
	private String			m_regName 	 ="";
	private String			m_labName 	 ="";

	
	public int getTabIndex(){
		return m_tableIndex ;
	}
	
	public String getAppID(){
		return m_app_id ;
	}
	public String getAppRole(){
		return m_appRole ;
	}
	
	public String getRegName(){
		return m_regName ;
	}
	
	public String getLabName(){
		return m_labName ;
	}
 	/**
 	 * Both sizes replace the field defaults; the table size becomes the viewport and scroll pane
 	 * preferred size in createAccountsPanel.
 	 */
 	public AppInfos(Dimension tableDim, Dimension TextAreaDim) {
		super();

		m_TableSize=tableDim;
		m_TextAreaSize=TextAreaDim;
	}
	
	public JPanel createAccountsPanel(){
		
		JPanel allPanel 			= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    m_TablePanel 				= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		
		// Column order matters: the click handler reads indexes 0 to 3 as id, role, registered
		// name and the name it stores as the lab name.
		String[][] app_column_map={
				{ResImg.L_DDXAccountId, "1"},
				{ResImg.L_DDXAccountRole, "1"},
				{ResImg.L_DDXAppRegName, "1"},
				{ResImg.L_DDXAccountName, "1"},
				{ResImg.L_DDXAccountAddress, "1"},
				{ResImg.L_DDXAccountZipcode, "1"},
				{ResImg.L_DDXAccountCity, "1"},
				{ResImg.L_DDXAccountState, "1"},
				{ResImg.L_DDXAccountCountry, "1"},
				{ResImg.L_DDXAccountEmail, "1"}
		
				};
				
		TableModelAppInfo appTableModel =new TableModelAppInfo(app_column_map, null);
		m_AppsTable = new RxTable(appTableModel);
		m_AppsTable.setCursor(null);
		m_AppsTable.setPreferredScrollableViewportSize(m_TableSize);
		
		JScrollPane sp1=new JScrollPane();
	    sp1.getViewport().setBackground(m_AppsTable.getBackground());
		sp1.getViewport().add(m_AppsTable);
		sp1.setPreferredSize(m_TableSize);
		sp1.setCursor(null);
	
		m_TablePanel.add(sp1);

		m_TableListener=new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				int i=m_AppsTable.getSelectedRow();
				RxTableModel dtm=m_AppsTable.getTableModel() ;
				m_app_id = (String)dtm.getValueAt(i, 0) ;
				m_appRole = (String)dtm.getValueAt(i, 1) ;
				m_regName=(String)dtm.getValueAt(i, 2) ;
				m_labName=(String)dtm.getValueAt(i, 3) ;
				m_tableIndex=i ;
				m_tableMap.put("parentID", m_app_id);
				m_tableMap.put("tabIndex", Integer.toString(m_tableIndex));
				m_tableMap.put("appRole", m_appRole);
				m_tableMap.put("regName", m_regName);
				m_tableMap.put("appName", m_labName);
				
				System.out.println("(DEBUG) FIRE EVENT: REGAPP_SELECTED Index="+m_tableIndex +" AppID="+m_app_id +" appRole= "+m_appRole +" Reg Name="+m_regName +" Lab Name: "+m_labName);
				// Registered app selected
				fireDDXChangeEvent(DDXChangeEvent.REGAPP_SELECTED);
			}
		} ;
		m_AppsTable.addMouseListener(m_TableListener);
		allPanel.add(m_TablePanel);
		// Called after the scroll pane is added, so the panel's preferred width used for the
		// columns includes it.
		appTableModel.setColumnWidths(m_TablePanel.getPreferredSize().width);
		return allPanel;
	}
	
	
	

	/*
	 * Must not overwrite this with subclass. Just add new listeners.
	 */
	protected void fireDDXChangeEvent(int id){
		try {
			DDXChangeEvent e = new DDXChangeEvent(this, id);
			// Guaranteed to return a non-null array
			Object[] listeners = m_EventListeners.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				// Pairs are stored as class then listener, so i walks the class slots from the
				// last pair back; the listener added last is notified first.
				if (listeners[i] == DDXChangeListener.class) {
					((DDXChangeListener) listeners[i + 1]).ddxChangeActionPerformed(e);
				}
			}
		}	catch(Throwable e){
				// Any Throwable from a listener ends the loop, skipping the remaining listeners,
				// and is printed instead of reaching the click handler.
				e.printStackTrace(System.out);
		}
	}

	public void setAccounts(ArrayList<PracticeInfoXML> practiceinfo) {
		
		// The click listener is detached while the data is replaced and re-attached at the end, so
		// it stays registered once across repeated calls.
		m_AppsTable.removeMouseListener(m_TableListener);
		CAppInfo cai = null;
		m_appinfoList = new ArrayList<CAppInfo>();
		// A null list throws NullPointerException at this loop.
		for ( PracticeInfoXML a : practiceinfo) {

			cai = new CAppInfo();
			cai.setId(a.getParentID());
			cai.setReg_name(a.getRegName());
			cai.setRole(a.getRole());
			// The nested address is dereferenced without a null check, so an entry without one
			// throws NullPointerException on the next line.
			PracticeAddressXML addr = a.getAddress();
			cai.setName(addr.getName());
			cai.setAddress(addr.getAddress());
			cai.setCity(addr.getCity());
			cai.setCountry(addr.getCountry());
			cai.setState(addr.getState());
			cai.setTelephone(addr.getTelephone());
			cai.setZipcode(addr.getZipcode());
			m_appinfoList.add(cai);
		}
		// An empty list is only logged; the table still receives it as its data.
		if ( m_appinfoList.isEmpty()) {
			System.out.println(" app info list empty!!!");
		}
			
			m_AppsTable.setTableData(m_appinfoList);
			m_AppsTable.onTableChanged();
			m_AppsTable.addMouseListener(m_TableListener);
					
	}


	public void addDDXChangeListener(DDXChangeListener listener) {

		// Only add if not already there
		Object[] inList=m_EventListeners.getListenerList() ;
		// getListenerList interleaves class objects and listeners, so each element is compared
		// with equals; a match logs and returns without adding a second copy.
		for(Object obj : inList){
			if( obj.equals(listener) ){
				System.out.println(
						"Accounts:DDXChangeListener:already a listener:"
						+listener.getClass().getName())
						;
				return ;
			}
		}
		m_EventListeners.add(DDXChangeListener.class, listener);
	}

	/**
	 * Removes the listener from the DDXChangeListener.class entries, the same ones
	 * addDDXChangeListener fills.
	 */
	public void removeCloudChangeListener(DDXChangeListener listener) {
		m_EventListeners.remove(DDXChangeListener.class, listener);
	}
	
}
