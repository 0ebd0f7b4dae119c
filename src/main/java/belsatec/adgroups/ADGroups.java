package belsatec.adgroups;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.EventListenerList;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;

import solmetra.types.CADGroup;

/** 
 * ADGroups is a component to hold the table for ad groups.
 * The user can click a cell from the grid to select an ad group.
 * 
 */
public class ADGroups
{

  /**
   * Listeners to AD changes.
   */
  protected EventListenerList m_EventListeners = new EventListenerList();

  
  /**
   * The AD GROUPS table panel.
   */
  JPanel m_TablePanel = null;
  
  /**
   * The AD GROUPS table.
   */
  RxTable m_ADTable = null;
  
  /**
   * LSTN to mouse stuff in the AD table
   */
  MouseListener m_TableListener;
  
  
  /**
   * Dimension of the text area.
   */
  private Dimension m_TextAreaSize = new Dimension(100, 50);

  /**
   * Dimension of the table area.
   */
  private Dimension m_TableSize = new Dimension(100, 80);
  
  /**
   * Name of the AD entry that the user chose
   */
  private String   m_ADName = "";

  /**
   * Name of the OU entry that the user chose
   */
  private String   m_OUUnit = "";
  
  /**
   * Map holding the last chosen AD name and OU unit by key.
   */
  Map<String, String> m_tableMap = new HashMap<String, String>();
  
 

  /**
   * ADGroups constructor.
   * 
   * @param tableSize
   *          Dimension
   * @param caseNotesSize
   *          Dimension
   */
  public ADGroups(
    Dimension tableSize,
    Dimension caseNotesSize)
  {
    m_TableSize = tableSize;
    m_TextAreaSize = caseNotesSize;
  }
  
  /**
   * @return the m_ADName
   */
  public String getADName()
  {
    return m_ADName;
  }
  
  /**
   * @return the m_OUUnit
   */
  public String getOUUnit()
  {
    return m_OUUnit;
  }


  /**
   * Create the Panel of the AD groups widget
   * 
   * @return JPanel
   */
  public JPanel createTablePanel()
  {
    // create top panel
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    
    // create the table panel
    m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    m_TablePanel.setCursor(null);
    
    // create the table data model
    String[][] data=
    {
      {"AD Group",            "1"},
      {"Organization Unit",  "1"},
    };
    TableModelLDAPGroup model = new TableModelLDAPGroup(data, null);

    // create the table
    m_ADTable = new RxTable(model);
    m_ADTable.setCursor(null);
    m_ADTable.setPreferredScrollableViewportSize(m_TableSize);
	JScrollPane sp = new JScrollPane();
	sp.getViewport().setBackground(m_ADTable.getBackground());
    sp.getViewport().add(m_ADTable);
    sp.setPreferredSize(m_TableSize);
    sp.setCursor(null);
    m_TablePanel.add(sp);
    
    // The listener reads the selected row at click time, so clicks off a row or on an empty table
    // give row -1 to the model.
    m_TableListener = new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        int selRow = m_ADTable.getSelectedRow();
        RxTableModel tModel = m_ADTable.getTableModel();
        // Column 0 holds the AD group name and column 1 the OU name, matching the order of the
        // header rows above.
        m_ADName = (String)tModel.getValueAt(selRow, 0);//AD Name
        m_OUUnit = (String)tModel.getValueAt(selRow, 1);//OU Unit
        
        // The map keeps only the latest choice, since each click overwrites both keys.
        m_tableMap.put("ADName", m_ADName);
        m_tableMap.put("OUUnit", m_OUUnit);
        
        System.out.println("(DEBUG) FIRE EVENT: " + "ADName= " + m_ADName + "  OUUnit= " + m_OUUnit);
        // notify listeners
        fireADChangeEvent(ADChangeEvent.CASE_SELECTED);
      }
    };
    
    m_ADTable.addMouseListener(m_TableListener);
    
    panel.add(m_TablePanel);
    // Column widths are set after the table panel is added, using the panel's preferred width.
    model.setColumnWidths(m_TablePanel.getPreferredSize().width);
    
    return panel;
  }

  /**
   * Add an AD change listener.
   *
   * @param l	The AD change listener instance.
   */
  public void addADChangeListener(IADChangeListener l)
  {
    // check against duplicate registration
    Object[] list = m_EventListeners.getListenerList();
    // The listener list holds class and listener entries in turn, so this compares l against both
    // kinds of entry.
    for (int i = 0; i < list.length; i++)
    {
      if (list[i].equals(l))
      {
        System.out.println("Accounts:IADChangeListener:already a listener:" + l.getClass().getName());
        // A duplicate registration is ignored, so each listener is notified at most once per
        // event.
        return;
      }
    }

    // add new one
    m_EventListeners.add(IADChangeListener.class, l);
  }

  /**
   * Remove an AD change listener.
   *
   * @param l	The AD change listener instance.
   */
  public void removeADChangeListener(IADChangeListener l)
  {
    m_EventListeners.remove(IADChangeListener.class, l);
  }

  /**
   * Fire an AD event to each registered AD change listener.
   *
   * @param ID	The AD change event id.
   */
  protected void fireADChangeEvent(int ID)
  {
    try
    {
      // One event object is shared by all listeners of this firing.
      ADChangeEvent e = new ADChangeEvent(this, ID);
      Object[] list = m_EventListeners.getListenerList();
      // Process the listeners last to first, notifying those that are interested in this event
      for (int i = list.length - 2; i >= 0; i -= 2)
      {
        if (list[i] == IADChangeListener.class)
        {
          ((IADChangeListener) list[i + 1]).ADChangeActionPerformed(e);
        }
      }
    } catch (Throwable tt)
    {
      // Any error from a listener ends the loop, so listeners after it are not notified.
      tt.printStackTrace(System.out);
    }
  }


  /**
   * Initialize the AD groups table
   * 
   * @param caseList
   *          LinkedList of CADGroup
   */
  public void setCases(LinkedList<CADGroup> caseList)
  {
    // The mouse listener is detached while the data is replaced and reattached afterwards, so the
    // refresh cannot trigger a selection event.
    this.m_ADTable.removeMouseListener(this.m_TableListener);
    this.m_ADTable.setTableData(caseList);
    this.m_ADTable.onTableChanged();
    this.m_ADTable.addMouseListener(this.m_TableListener);
  }


} // end class
