/*
 * Shows accounts in a clickable Swing table and reports selections to listeners.
 * createAccountsPanel builds the table and its click handler and must run before setAccounts,
 * which dereferences the table field. setAccounts converts each AccountXML into a CAccount row and
 * replaces the table data. A click stores values from model columns 2 and 1 of the selected row in
 * the fields behind getSelectedAccountName and getSelectedSubDomain, then fires ACC_SELECTED to
 * each registered DDXChangeListener, so listeners can read those getters during the event.
 */
package belsatec.ddx;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

public class Accounts {

	/**
	 * Holds listeners as class/listener pairs; only DDXChangeListener.class entries are added and
	 * fired here.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList() ;
	/**
	 * Replaced by a new list on each setAccounts call and handed to the table as its data.
	 */
	private	ArrayList<CAccount> 	m_accountList = new ArrayList<CAccount>();
	
	JPanel			m_TablePanel 		= null;
	RxTable 	m_AccountTable	=	null;
	
	/**
	 * The single click handler instance, kept so setAccounts can remove and re-add exactly this
	 * listener.
	 */
	MouseListener		m_TableListener ;
	private Dimension  	 	m_TextAreaSize=new Dimension(100,50);
	private Dimension  	 	m_TableSize=new Dimension(100,80);
	/**
	 * Set only by the click handler, before the selection event fires.
	 */
	private String			  	m_accountName="";
    private String			  	m_subDomain="";

    public String getSelectedAccountName(){
    	return m_accountName ;
    }
    
    public String getSelectedSubDomain(){
    	return m_subDomain ;
    }
    
 	/**
 	 * Both sizes replace the field defaults; the table size becomes the viewport and scroll pane
 	 * preferred size in createAccountsPanel.
 	 */
 	public Accounts(Dimension tableDim, Dimension TextAreaDim) {
		super();

		m_TableSize=tableDim;
		m_TextAreaSize=TextAreaDim;
	}
	
	public JPanel createAccountsPanel(){
		
		JPanel allPanel 			= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    m_TablePanel 				= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_TablePanel.setCursor(null);
		
		// Ten columns in this order; the click handler reads model columns by index, so reordering
		// rows here changes which values it stores.
		String[][] role_column_map={
				{ResImg.L_DDXAccountRole, "1"},
				{ResImg.L_DDXAccountId, "1"},
				{ResImg.L_DDXAccountName, "1"},
				{ResImg.L_DDXAccountAddress, "1"},
				{ResImg.L_DDXAccountZipcode, "1"},
				{ResImg.L_DDXAccountCity, "1"},
				{ResImg.L_DDXAccountState, "1"},
				{ResImg.L_DDXAccountCountry, "1"},
				{ResImg.L_DDXAccountEmail, "1"},
				{ResImg.L_DDXAccountPractice_status, "1"},
				};
				
		TableModelDDXAccount atm =new TableModelDDXAccount(role_column_map, null);
		m_AccountTable  =new RxTable(atm);
		m_AccountTable.setCursor(null);
		m_AccountTable.setPreferredScrollableViewportSize(m_TableSize);
		
		JScrollPane sp1=new JScrollPane();
	    sp1.getViewport().setBackground(m_AccountTable.getBackground());
		sp1.getViewport().add(m_AccountTable);
		sp1.setPreferredSize(m_TableSize);
		sp1.setCursor(null);
	
		m_TablePanel.add(sp1);

		m_TableListener=new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				int i=m_AccountTable.getSelectedRow();
				RxTableModel dtm=m_AccountTable.getTableModel() ;
				// Column 2 becomes the account name and column 1 the subdomain value.
				m_accountName=(String)dtm.getValueAt(i, 2) ;
				m_subDomain=(String)dtm.getValueAt(i, 1) ;
				// Account selected
				fireDDXChangeEvent(DDXChangeEvent.ACC_SELECTED);
			}
		} ;
		m_AccountTable.addMouseListener(m_TableListener);
		allPanel.add(m_TablePanel);
		// Runs after the scroll pane is added, so the panel's preferred width used for the columns
		// includes it.
		atm.setColumnWidths(m_TablePanel.getPreferredSize().width);
		return allPanel;
	}
	
	public void addDDXChangeListener(DDXChangeListener listener) {

		// Only add if not already there
		Object[] inList=m_EventListeners.getListenerList() ;
		// getListenerList interleaves class objects and listeners, so each element, class entries
		// included, is compared with equals; a match logs and returns without adding a second
		// copy.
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
				// last pair back and the listener at i+1 is notified; the listener added last is
				// called first.
				if (listeners[i] == DDXChangeListener.class) {
					((DDXChangeListener) listeners[i + 1]).ddxChangeActionPerformed(e);
				}
			}
		}	catch(Throwable e){
				// Any Throwable from a listener ends the loop, so the remaining listeners are
				// skipped, and it is printed instead of reaching the click handler.
				e.printStackTrace(System.out);
		}
	}

	public void setAccounts(ArrayList<AccountXML> accounts) {
		
		// The click listener is detached while the data is replaced and re-attached at the end, so
		// it stays registered once across repeated calls.
		m_AccountTable.removeMouseListener(m_TableListener);
		CAccount ci = null;
		m_accountList = new ArrayList<CAccount>();
		// Only these thirteen fields are copied; other AccountXML values are not carried into the
		// rows. A null list throws NullPointerException here.
		for ( AccountXML a : accounts) {
			ci = new CAccount();
			ci.setAddress(a.getAddress());
			ci.setCity(a.getCity());
			ci.setCountry(a.getCountry());
			ci.setEmail(a.getEmail());
			ci.setId(a.getId());
			ci.setName(a.getName());
			ci.setRole(a.getRole());
			ci.setState(a.getState());
			ci.setSubdomain(a.getSubdomain());
			ci.setTelephone(a.getTelephone());
			ci.setTimezone(a.getTimezone());
			ci.setZipcode(a.getZipcode());
			ci.setPractice_status(a.getPractice_status());
			
			
			m_accountList.add(ci);
		}
		// An empty list is only logged; the table still receives it as its data.
		if ( m_accountList.isEmpty()) {
			System.out.println("(DEBUG) case list empty!!!");
		}
			
			m_AccountTable.setTableData(m_accountList);
			m_AccountTable.onTableChanged();
			m_AccountTable.addMouseListener(m_TableListener);
					
	}

}
