/*
 * Shows two read-only one-column tables of alert strings, medical above dental. While either list
 * holds an entry, its tab in the surrounding tabbed pane is red, and it turns blue once both are
 * empty. The lists, tables, container and tab position are static, so every instance shares them.
 * The static entry points forward to the most recently constructed instance, and before any
 * instance exists every mutator returns at once. Each add or remove installs a fresh table model,
 * which reads the current list directly on every call.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import sytavio.medicalhistory.AlertConditionListener;
import sytavio.res.ResDR;

import cyrerex.LAFConstants;
import cyrerex.datatips.DataTipManager;

public class AlertTab extends JPanel implements AlertConditionListener
{
	/**
	 * Set by the constructor to the newest instance; the null check at the top of each mutator
	 * uses it to ignore calls made before any panel exists.
	 */
	private static AlertTab m_AlertTab;
	
	
	private DentalRecord m_DRI;
	private static JEditorPane m_TextArea;	
	private static JTabbedPane m_Container;
	private static String m_Alerts = "";
	private static int m_ContainerIndex;
	private static JTable m_MedicalAlerts;	
	private static JTable m_DentalAlerts;
	/**
	 * Backing lists for the two tables; the inner models read them on every call, so a newly
	 * installed model always reflects their current contents.
	 */
	private static LinkedList<String> m_MAlerts = new LinkedList<String>();
	private static LinkedList<String> m_DAlerts = new LinkedList<String>();
	private static TableModelM dataModelM;
	private static TableModelD dataModelD;
	
	public void addAlertM ( String alert ){
		if ( m_AlertTab == null ) return;
		m_MAlerts.add(alert);
		// Installing a new model makes the table query row count and values again from the updated
		// list.
		m_MedicalAlerts.setModel(new TableModelM());
		setTabColor(LAFConstants.ALERT_RED);
	}//addAlertM
	/**
	 * Static hooks for callers without a reference to the panel; both act only on the dental list
	 * of the newest instance.
	 */
	public static void addAlert ( String alert ){
		if ( m_AlertTab == null ) return;
		m_AlertTab.addAlertD(alert);
		
	}//addAlert
	public static void removeAlert ( String alert ){
		if ( m_AlertTab == null ) return;
		m_AlertTab.removeAlertD(alert);
	}//removeAlert
	public void addAlertD ( String alert ){
		if ( m_AlertTab == null ) return;
		m_DAlerts.add(alert);
		m_DentalAlerts.setModel(new TableModelD());
		setTabColor(LAFConstants.ALERT_RED);
	}//addAlertD
	public void clearAlerts (){
		clearAlertsM();
		clearAlertsD();
	}//clearAlerts
	public static void clearAlertsDS (){
		if ( m_AlertTab == null ) return;
		m_AlertTab.clearAlertsD();
	}//clearAlertsDS
	public static void clearAlertsMS (){
		if ( m_AlertTab == null ) return;
		m_AlertTab.clearAlertsM();
	}//clearAlertsMS
	public void clearAlertsD (){
		if ( m_AlertTab == null ) return;
		m_DAlerts = new LinkedList<String>();
		// The tab goes blue only when the other list is also empty, e.g. clearing dental alerts
		// while one medical alert remains keeps the tab red.
		if (m_MAlerts.size() == 0 )
			setTabColor(LAFConstants.TAB_BLUE);		
	}//clearAlertsD
	public void clearAlertsM (){
		if ( m_AlertTab == null ) return;
		m_MAlerts = new LinkedList<String>();		
		if (m_DAlerts.size() == 0 )
			setTabColor(LAFConstants.TAB_BLUE);				
	}//clearAlertsM
	public void removeAlertD ( String alert ){
		if ( m_AlertTab == null ) return;
		m_DAlerts.remove(alert);
		m_DentalAlerts.setModel(new TableModelD());
		if (m_DAlerts.size() == 0 && m_MAlerts.size() == 0 )
			setTabColor(LAFConstants.TAB_BLUE);

	}//removeAlertD
	public void removeAlertM ( String alert ){
		if ( m_AlertTab == null ) return;
		m_MAlerts.remove(alert);
		m_MedicalAlerts.setModel(new TableModelM());
		if (m_DAlerts.size() == 0 && m_MAlerts.size() == 0 )
			setTabColor(LAFConstants.TAB_BLUE);
	}//removeAlertM
	private static void setTabColor ( Color color ){
		// Colors the tab at the position given to the constructor, so the index must match where
		// this panel sits in the container.
		m_Container.setBackgroundAt(m_ContainerIndex,color);
	}//setTabColor
	public AlertTab ( DentalRecord dri, StatusTextPane container, int index ){
		super();			
		m_AlertTab = this;
		m_DRI = dri;
		// StatusTextPane is stored in the JTabbedPane field, so setTabColor addresses the pane
		// that holds this panel.
		m_Container = container;
		m_ContainerIndex = index;
		setOpaque ( false );
		setLayout(new GridLayout( 2 , 1 ));
		setAlignmentX ( Component.LEFT_ALIGNMENT );
		setAlignmentY ( Component.TOP_ALIGNMENT );

		JPanel tp = new JPanel ( new GridLayout( 1, 1 ));
		tp.setBackground ( Color.WHITE );
		m_MedicalAlerts = new JTable ( dataModelM);
		DataTipManager.get().register(m_MedicalAlerts);
		m_MedicalAlerts.setTableHeader(null);	
		m_MedicalAlerts.setGridColor(Color.WHITE);		
		m_MedicalAlerts.setBackground(Color.WHITE);
		JScrollPane scrollpane = new JScrollPane(m_MedicalAlerts);		
		scrollpane.getViewport().setBackground(Color.WHITE);			
		scrollpane.setColumnHeader ( null );
		tp.add ( scrollpane );

		tp.setBorder ( BorderFactory.createTitledBorder (ResDR.L_MEDICAL_ALERTS) );
		add ( tp );
		JPanel tp2 = new JPanel ( new GridLayout( 1, 1 ));
		tp2.setBackground ( Color.WHITE );
		m_DentalAlerts = new JTable ( dataModelD);
		DataTipManager.get().register(m_DentalAlerts);
		m_DentalAlerts.setTableHeader(null);

		m_DentalAlerts.setGridColor(Color.WHITE);		
		m_DentalAlerts.setBackground(Color.WHITE);
		JScrollPane scrollpane2 = new JScrollPane(m_DentalAlerts);		
		scrollpane2.getViewport().setBackground(Color.WHITE);		
		scrollpane2.setColumnHeader ( null );
		tp2.add ( scrollpane2 );

		tp2.setBorder ( BorderFactory.createTitledBorder (ResDR.L_DENTAL_ALERTS) );
		add ( tp2 );
		// Registration is skipped when the record has no medical history manager; alerts then
		// arrive only through the direct and static calls.
		if ( m_DRI.getMedicalHistoryMgr() != null )
			m_DRI.getMedicalHistoryMgr().addAlertListener(this);
	}//AlertTab
	
	
	class TableModelD extends DefaultTableModel
	{
		public int getColumnCount(){return 1;}
		public int getRowCount(){ return m_DAlerts.size(); }
		public String getColumnName(int columnIndex)
		{					
			return "Dental Alert";
		}
		public Object getValueAt(int row, int column)
		{				
			// Checking the row against the list size returns null for a row past the end instead
			// of throwing.
			if (( m_DAlerts != null) && ( row < m_DAlerts.size()))
				return m_DAlerts.get ( row);				
			else return null;
		}//getValueAt
		public boolean isCellEditable(int row, int column) { return false;}
		
	}//class TableModelD
	class TableModelM extends DefaultTableModel
	{
		public int getColumnCount(){return 1;}
		public int getRowCount(){ return m_MAlerts.size(); }
		public String getColumnName(int columnIndex)
		{					
			return "Medical Alert";
		}
		public Object getValueAt(int row, int column)
		{				
			if (( m_MAlerts != null) && ( row < m_MAlerts.size()))
				return m_MAlerts.get ( row);				
			else return null;
		}//getValueAt
		public boolean isCellEditable(int row, int column) { return false;}
		
	}//class TableModelM

}//class AlertTab
