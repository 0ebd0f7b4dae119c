/*
 * Keeps two alert lists, medical chief concerns and dental alerts, each backed by a JTable, and
 * colors the owning tab red while either list holds an entry and blue when both are empty. The
 * constructor stores the newest instance in a static field, and every static entry point
 * (addAlert, removeAlert, clearAlertsDS, clearAlertsMS, updateChiefConcerns) forwards to it, doing
 * nothing until some instance exists. Both lists and both tables are static, so all instances
 * share them. Medical entries are reloaded from the dental record's medical history manager on
 * every show, hide, move or resize event, while callers add and remove dental entries.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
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

public class ChiefConcernTab extends JPanel implements AlertConditionListener
{
	/**
	 * Most recently constructed instance; null means no tab exists yet, and every guard below
	 * checks it before touching the static tables or the tab container.
	 */
	private static ChiefConcernTab m_AlertTab = null;
	private DentalRecord m_DRI;
	
	private static JEditorPane m_TextArea;
	private static JTabbedPane m_Container;
	private static String m_Alerts = "";
	/**
	 * Index of this panel's tab within m_Container; setTabColor colors only that tab.
	 */
	private static int m_ContainerIndex;
	
	
	private static JTable m_MedicalAlerts;
	private static JTable m_DentalAlerts;
	/**
	 * Static backing lists that TableModelM and TableModelD read on every call, so a table reports
	 * whichever list the field holds when it is queried.
	 */
	private static LinkedList<String> m_MAlerts = new LinkedList<String>();
	private static LinkedList<String> m_DAlerts = new LinkedList<String>();
	private static TableModelM dataModelM;
	private static TableModelD dataModelD;
	
	/**
	 * Appends a medical alert and installs a fresh TableModelM so the table re-reads its row
	 * count; a duplicate text becomes a second row.
	 */
	public void addAlertM(String AlertText)
	{
		if(m_AlertTab == null)
			return;
		
		m_MAlerts.add(AlertText);
		m_MedicalAlerts.setModel(new TableModelM());
		setTabColor(LAFConstants.ALERT_RED);
	}
	
	/**
	 * Static entry point for dental alerts; it forwards to addAlertD on the current instance.
	 */
	public static void addAlert(String AlertText)
	{
		if(m_AlertTab == null)
			return;
		
		m_AlertTab.addAlertD(AlertText);
	}
	
	/**
	 * Forwards to removeAlertD on the current instance and is ignored before any instance exists.
	 */
	public static void removeAlert(String AlertText)
	{
		if(m_AlertTab == null)
			return;
		
		m_AlertTab.removeAlertD(AlertText);
	}

	public void addAlertD(String AlertText)
	{
		if(m_AlertTab == null)
			return;
		
		m_DAlerts.add(AlertText);
		m_DentalAlerts.setModel(new TableModelD());
		setTabColor(LAFConstants.ALERT_RED);
	}

	/**
	 * Empties the medical list first, then the dental one; the second call sees both lists empty,
	 * so the tab ends up blue.
	 */
	public void clearAlerts()
	{
		clearAlertsM();
		clearAlertsD();
	}


	public static void clearAlertsDS()
	{
		if(m_AlertTab == null)
			return;
		
		m_AlertTab.clearAlertsD();
	}
	
	public static void clearAlertsMS()
	{
		if(m_AlertTab == null)
			return;
		
		m_AlertTab.clearAlertsM();
	}

	/**
	 * Swaps in a new empty dental list; TableModelD reads the static field, so it reports the
	 * empty list on its next query. The tab turns blue only if no medical alerts remain.
	 */
	public void clearAlertsD()
	{
		if(m_AlertTab == null)
			return;
		
		m_DAlerts = new LinkedList<String>();

		if(m_MAlerts.size() == 0)
			setTabColor(LAFConstants.TAB_BLUE);
	}


	public void clearAlertsM()
	{
		if(m_AlertTab == null)
			return;
		
		m_MAlerts = new LinkedList<String>();
		
		if(m_DAlerts.size() == 0)
			setTabColor(LAFConstants.TAB_BLUE);
	}

	/**
	 * Removes the first entry equal to alert, if any, and refreshes the dental table. The tab
	 * turns blue only once both lists are empty; with one medical and one dental alert, removing
	 * the dental one leaves the color as it was.
	 */
	public void removeAlertD(String alert)
	{
		if(m_AlertTab == null)
			return;
		
		m_DAlerts.remove(alert);
		m_DentalAlerts.setModel(new TableModelD());

		if(m_DAlerts.size() == 0 && m_MAlerts.size() == 0)
			setTabColor(LAFConstants.TAB_BLUE);
	}

	public void removeAlertM(String alert)
	{
		if(m_AlertTab == null)
			return;
		
		m_MAlerts.remove(alert);
		m_MedicalAlerts.setModel(new TableModelM());

		if(m_DAlerts.size() == 0 && m_MAlerts.size() == 0)
			setTabColor(LAFConstants.TAB_BLUE);
	}
	/**
	 * Uses the container and index passed to the constructor; every caller is reached only through
	 * an instance, so m_Container has been set.
	 */
	private static void setTabColor(Color color)
	{
		m_Container.setBackgroundAt(m_ContainerIndex, color);
	}

	public ChiefConcernTab(DentalRecord DRI, JTabbedPane container, int containerIndex)
	{
		// Registering here points the static methods at this instance; a later instance replaces
		// it and redirects them.
		m_AlertTab = this;
		m_DRI = DRI;
		m_Container = container;
		m_ContainerIndex = containerIndex;
		setOpaque(false);

		setLayout(new GridLayout(1, 1));
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		
		JPanel topPanel = new JPanel(new GridLayout(1, 1));
		topPanel.setBackground(Color.WHITE);
		
		// Rows come from the TableModelM that addAlertM, removeAlertM or updateCC installs;
		// dataModelM is not assigned anywhere in this class.
		m_MedicalAlerts  = new JTable(dataModelM);
		m_MedicalAlerts.setTableHeader(null);
		m_MedicalAlerts.setGridColor(Color.WHITE);
		m_MedicalAlerts.setBackground(Color.WHITE);
		JScrollPane alertsPane = new JScrollPane(m_MedicalAlerts);
		alertsPane.getViewport().setBackground(Color.WHITE);
		alertsPane.setColumnHeader(null);
		topPanel.add(alertsPane);
		topPanel.setBorder(BorderFactory.createTitledBorder(ResDR.L_CHIEF_CONCERNS));
		add(topPanel);
		
		JPanel bottomPanel = new JPanel(new GridLayout(1, 1));
		bottomPanel.setBackground(Color.WHITE);
		
		m_DentalAlerts = new JTable(dataModelD);
		m_DentalAlerts.setTableHeader(null);
		m_DentalAlerts.setGridColor(Color.WHITE);
		m_DentalAlerts.setBackground(Color.WHITE);
		JScrollPane DalertsPane = new JScrollPane(m_DentalAlerts);
		DalertsPane.getViewport().setBackground(Color.WHITE);
		DalertsPane.setColumnHeader(null);
		bottomPanel.add(DalertsPane);
		bottomPanel.setBorder(BorderFactory.createTitledBorder(ResDR.L_DENTAL_ALERTS));
		
		
		// Any show, hide, move or resize event calls updateCC, so the chief concerns are reloaded
		// whenever the panel appears or its layout changes.
		addComponentListener(new ComponentListener()
		{
			@Override
			public void componentHidden(ComponentEvent arg0)
			{
				updateCC();
			}

			@Override
			public void componentShown(ComponentEvent arg0)
			{
				updateCC();
			}
			
			@Override
			public void componentMoved(ComponentEvent arg0)
			{
				updateCC();
			}
			
			@Override
			public void componentResized(ComponentEvent arg0)
			{
				updateCC();
			}
		});
		
	}
	
	/**
	 * Reloads the medical list from the manager's chief concerns, then sets the tab color from
	 * both lists. If the manager is null, the list is emptied and the method returns before the
	 * table or the color is refreshed.
	 */
	private void updateCC()
	{
		m_MAlerts.clear();
		if(m_DRI.getMedicalHistoryMgr() == null)
			return;
			
		m_MAlerts.addAll(m_DRI.getMedicalHistoryMgr().getChiefConcernsAsString());
		m_MedicalAlerts.setModel(new TableModelM());

		if(m_MAlerts.size() == 0 && m_DAlerts.size() == 0)
			setTabColor(LAFConstants.TAB_BLUE);
		else
			setTabColor(LAFConstants.ALERT_RED);
	}



	/**
	 * One-column view over m_DAlerts; getValueAt ignores the column and returns the string at that
	 * row, and the header name stays hidden because the table header is removed.
	 */
	class TableModelD extends DefaultTableModel
	{
		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public int getRowCount()
		{
			return m_DAlerts.size();
		}

		@Override
		public String getColumnName(int column)
		{
			return "Dental Alert";
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			return m_DAlerts.get(row);
		}
		
	}
	/**
	 * Same layout as TableModelD, reading m_MAlerts.
	 */
	class TableModelM extends DefaultTableModel
	{
		@Override
		public int getColumnCount()
		{
			return 1;
		}

		@Override
		public int getRowCount()
		{
			return m_MAlerts.size();
		}

		@Override
		public String getColumnName(int column)
		{
			return "Medical Alert";
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			return m_MAlerts.get(row);
		}
		
	}

	/**
	 * Static hook that reloads chief concerns from outside the UI; it does nothing until a tab
	 * exists.
	 */
	public static void updateChiefConcerns()
	{
		if(m_AlertTab == null)
			return;
		
		m_AlertTab.updateCC();
	}
}
