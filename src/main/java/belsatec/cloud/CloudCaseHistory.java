/*
 * Builds a Swing view of cases sent to the cloud and keeps it up to date: a table, a read-only
 * detail text area, and Retry and Delete buttons. The constructor builds the table panel, then
 * registers this object with the cloud services on a background thread. Events 3, 5 and 7 then
 * arrive through cloudChangeActionPerformed. Each one reloads the table from the services'
 * sent-case list off the Swing thread, then sorts and repaints on the event dispatch thread.
 * getCaseHistoryBasePanel must be called after construction to add the text area and buttons,
 * because the selection listener and event 7 use them. Internal status codes 33 and 35 decide
 * which buttons are enabled.
 */
package belsatec.cloud;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.HttpURLConnection;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTableCloud;
import belsatec.uikit.RxTableModelCloud;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;

public class CloudCaseHistory implements CloudChangeListener {

    /**
     * Source of sent-case data and target of the delete and retry calls; set once in the
     * constructor.
     */
    CloudServicesProxyFacade m_CloudServices;
    JPanel m_TablePanel = null;
    JPanel m_ImagesPanel = null;
    RxTableCloud m_HistoryTable = null;
    /**
     * Created only in getCaseHistoryBasePanel. The table selection listener writes the selected
     * case's description here.
     */
    JTextArea m_HistoryDetailTextArea;
    JPanel m_caseHistoryBasePanel;
    
    private JButton m_DeleteButton;
    private JButton m_RetryButton;
    
    /**
     * These defaults are replaced by the constructor arguments before any panel is built.
     */
    private Dimension m_TextAreaSize = new Dimension(100, 50);
    private Dimension m_TableSize = new Dimension(100, 80);
    
    /**
     * Model column that holds the case file name, read by getSelectedFileName and
     * updateInternalStatusForCase. The selection listener reads the case object from column 1
     * instead.
     */
    int CASE_NAME_INDEX = 7;
    
    public CloudCaseHistory(Dimension tableDim, Dimension textareaDim, CloudServicesProxyFacade cloudServices) {
            
        m_TableSize = tableDim;
        m_TextAreaSize = textareaDim;
        m_CloudServices = cloudServices;
        

        // Must run before the registration thread starts, so that m_HistoryTable exists when the
        // first event handler uses it.
        createCaseHistoryPanel();
        
        // Registration runs on its own thread, so the constructor does not wait for the listener
        // to be attached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                m_CloudServices.addCaselistWorker(CloudCaseHistory.this);
            }
        }).start();

    }
    
    public String getSelectedFileName() {
        
        String name = null;
        
        // getSelectedRow returns -1 when no row is selected, which leaves the result null.
        int iSelectedRow = m_HistoryTable.getSelectedRow();
        if (iSelectedRow > -1) {
            name = (String)m_HistoryTable.getTableModel().getValueAt(iSelectedRow, CASE_NAME_INDEX);
        }
        return name;
    }
    
    @Override
    public void cloudChangeActionPerformed(final CloudChangeEvent event) {

        // Runs on whatever thread delivers the event. The table data is replaced on a new thread,
        // and the sort and repaint are posted to the event dispatch thread.
        int eventID = event.getId();

        if (eventID == 3) {
            System.out.println("cloudChangeActionPerformed: CLOUD_SENT_LIST_AVAILABLE");
            new Thread() {
                @Override
                public void run() {
                    // Only event 3 parses the whole sent list before reading it. Events 5 and 7
                    // read the list as it already stands, and event 7 first parses its single
                    // case.
                    m_CloudServices.parseSentCases();
                    m_HistoryTable.setTableData(m_CloudServices.getSentCasesList());
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            m_HistoryTable.getTableModel().sortData();
                            m_HistoryTable.getTableModel().fireTableDataChanged();
                        }
                    });
                }
            }.start();
        } else if (eventID == 5) {
            System.out.println("cloudChangeActionPerformed: CLOUD_ADDED_CASE_TO_SENT_LIST");

            new Thread() {
                @Override
                public void run() {
                    m_HistoryTable.setTableData(m_CloudServices.getSentCasesList());
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            m_HistoryTable.getTableModel().sortData();
                            m_HistoryTable.getTableModel().fireTableDataChanged();
                        }
                    });
                }
            }.start();
            
        } else if (eventID == 7) {
            System.out.println("cloudChangeActionPerformed: UPDATED_CASE_TO_SENT_LIST");
            
            // Case name from the event.
            String name = event.getStringValue();
            
            // A null result gets exactly one retry after 100 ms. If the second lookup is also
            // null, the name is only printed to standard output.
            CCloudCaseBase object = m_CloudServices.getSentCaseListServerObj(name);
            if (object == null) {
                RxLogWriter.writeLogMsg("Was not able to retrieve object (possibly due to Unmarshalling exp). Retrying once more...");
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {
                     e.printStackTrace(System.out);
                }
                object = m_CloudServices.getSentCaseListServerObj(name);
            }
            if (object != null) {
                // parseSentCase returns true for a new case and false when an existing entry was
                // updated. Only updates are checked for the importing status below.
                final boolean addedNew = m_CloudServices.parseSentCase(object);
                
                new Thread() {
                    @Override
                    public void run() {
                        m_HistoryTable.setTableData(m_CloudServices.getSentCasesList());
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                m_HistoryTable.getTableModel().sortData();
                                m_HistoryTable.getTableModel().fireTableDataChanged();
                            }
                        });
                    }
                }.start();

                if (!addedNew) {
                    // It was an update -> check the status and disable removal if now it
                    // is being imported (33).
                    if (object.getInternalStatus() == 33) {
                        // This only disables the button. The next selection change enables it
                        // again unless the selected case is still at 33.
                        m_DeleteButton.setEnabled(false);
                    }
                }
            }
            else {
                System.out.println("Sent cases list object was null: " + name);
            }
        }
        else {
            // Any id other than 3, 5 and 7 is only printed.
            System.out.println("cloudChangeActionPerformed: Unknown event id: " + eventID);
        }
    }
    
    /**
     * Finds the first row whose name column matches caseName, ignoring case. A row that throws
     * while being read is skipped. If no row matches, nothing happens. Otherwise one cell is
     * marked changed so the table re-renders it from the model's current data.
     */
    public void updateInternalStatusForCase(String caseName, int newValue) {
        
        int iRow = -1;

        RxTableModelCloud model = m_HistoryTable.getTableModel();    

        for (int i = 0; i < model.getRowCount(); i++) {

            try {
                String sRowFile = (String)model.getValueAt(i, CASE_NAME_INDEX);
                if (sRowFile != null && caseName.equalsIgnoreCase(sRowFile)) {

                    iRow = i;
                    break;
                }
            }
            catch(Exception e) {
                System.out.println("Error fetching row: " + e.getMessage());
                e.printStackTrace(System.out);
            }
        }

        if (iRow >= 0) {
        
            System.out.println("Forcing update to sent row " + iRow + " status: " + newValue);
            // Force refresh by specifying that the data in the cell has changed
            int iColumn = 1;// Automatic graphics update.
            // Column 1 is the column that holds the case object itself.
            m_HistoryTable.getTableModel().fireTableCellUpdated(iRow, iColumn);
        }
    }
    
    
    /**
     * Appends the detail area and the button row to the panel built by createCaseHistoryPanel and
     * returns that panel. Each call appends a new set of components and overwrites
     * m_HistoryDetailTextArea, m_DeleteButton and m_RetryButton.
     */
    public JPanel getCaseHistoryBasePanel(Dimension dimension) {
      
        JPanel textAreaPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JScrollPane textAreaScroll = new JScrollPane();
        m_HistoryDetailTextArea = new JTextArea(10,50);
        if (dimension != null) {
          textAreaScroll.setPreferredSize(dimension);
          textAreaScroll.setMinimumSize(dimension);
          textAreaScroll.setMaximumSize(dimension);
          textAreaScroll.setSize(dimension);
        }
        m_HistoryDetailTextArea.setEditable(false);
                    
        textAreaScroll.getViewport().add(m_HistoryDetailTextArea);
        // This replaces any preferred size set from dimension above, so only dimension's minimum,
        // maximum and current size stay in effect.
        textAreaScroll.setPreferredSize(m_TextAreaSize);
        textAreaPanel.add(textAreaScroll);
        m_caseHistoryBasePanel.add(PanelFactory.createSeparatorY());
        m_caseHistoryBasePanel.add(textAreaPanel);

        m_DeleteButton = new JButton(ResImg.L_DELETE);
        // Starts disabled. The selection listener enables it for any selected case whose status is
        // not 33.
        m_DeleteButton.setEnabled(false);
        m_DeleteButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                // The confirmation dialog runs on the event dispatch thread; only the delete
                // request runs on a new thread.
                final String filename = getSelectedFileName();
                if (filename != null) {
                    int input = JOptionPane.showConfirmDialog(null,
                            RxText.T_CONFIRM_DELETE + "?",
                            ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);

                    // JOptionPane.OK_OPTION and YES_OPTION are both 0, so answering Yes passes
                    // this check.
                    if (input == JOptionPane.OK_OPTION) {
                        new Thread() {
                            @Override
                            public void run() {

                                try {
                                    // Only HTTP 200 counts as success. Any other code is shown in
                                    // an error dialog with the number in parentheses; for example,
                                    // a 404 result shows 404 there.
                                    int httpResult = m_CloudServices.deleteFile(filename);
                                    if(httpResult == HttpURLConnection.HTTP_OK)
                                    {
                                        RxLogWriter.writeLogMsg("Deleted successfully\n");
                                    }
                                    else
                                    {
                                        JOptionPane.showMessageDialog(null,	RxText.E_DELETE_FAILED
                                                +" (" + RxText.E_ERROR + " " + Integer.toString(httpResult) + ")"
                                                , ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace(System.out);
                                }
                            }
                        }.start();
                    }
                }
            }
        }); 
 
        m_RetryButton = new JButton(ResBase.L_RETRY_UPLOAD);
        m_RetryButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {

                String filename = getSelectedFileName();

                if (filename != null) {
                    final CCloudCase caseOnline = m_CloudServices.getSentCaseListObj(filename);
                    // The status is read on the event dispatch thread before the new thread
                    // starts, and the check for 35 is made inside that thread.
                    final Integer istatus = caseOnline.getInternalStatus();
                    new Thread() {
                        @Override
                        public void run() {
                            // Status 35: upload failed, no automatic retry.
                            if (istatus == 35) {
                            	// The button is turned off before the retry starts. Selecting a
                            	// case that is still at 35 turns it on again.
                            	m_RetryButton.setEnabled(false);
                            	m_CloudServices.retryUploadManual(caseOnline, (long)1000);
                            }
                        }
                    }.start();
                }
            }
        }); 
        // Starts disabled until a case at status 35 is selected.
        m_RetryButton.setEnabled(false);
        
        JPanel deletePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The glue pushes Retry and Delete to the right edge, with a filler of 10 before each
        // button.
        deletePanel.add(Box.createHorizontalGlue());
        deletePanel.add(PanelFactory.createFillerX(10));
        deletePanel.add(m_RetryButton);
        deletePanel.add(PanelFactory.createFillerX(10));
        deletePanel.add(m_DeleteButton);
        m_caseHistoryBasePanel.add(PanelFactory.createFillerY());
        m_caseHistoryBasePanel.add(deletePanel);
        m_caseHistoryBasePanel.add(PanelFactory.createFillerY());
        return m_caseHistoryBasePanel;
    }

    
    /**
     * Builds only the table part and stores it in m_caseHistoryBasePanel, which
     * getCaseHistoryBasePanel later extends.
     */
    public void createCaseHistoryPanel() {
        
        JPanel historyBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TablePanel.setCursor(null);
                
        // The model starts with no data. Rows come from the background load below and from later
        // events.
        TableModelCloudCase tmResults = new TableModelCloudCase(CloudServicesProxyFacade.sentCasesColumnHeaders, null);
        m_HistoryTable = new RxTableCloud(tmResults);
        // This first load runs on its own thread and posts no sort or repaint, unlike the event
        // handlers. The table may therefore show as empty until a later event or repaint.
        new Thread() {
        	@Override
        	public void run(){
        		m_HistoryTable.setTableData(m_CloudServices.getSentCasesList());
        	}
        }.start();
        
        m_HistoryTable.setCursor(null);
        m_HistoryTable.setPreferredScrollableViewportSize(m_TableSize);
                
        // Draw progress bars in progress column 
        m_HistoryTable.getColumn(ResImg.L_CloudCaseStatus).setCellRenderer(new ProgressCellRenderer());
        
        // The table is shown inside the viewport of a scroll pane.
        JScrollPane scrollPaneTable = new JScrollPane();
        // Giving the viewport the table's background makes the empty area below the last row match
        // the rows.
        scrollPaneTable.getViewport().setBackground(m_HistoryTable.getBackground()); 
        scrollPaneTable.getViewport().add(m_HistoryTable);
        scrollPaneTable.setPreferredSize(m_TableSize);
        scrollPaneTable.setCursor(null);
        
        m_TablePanel.add(scrollPaneTable);
        
        m_HistoryTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent lse) {

                int caseIndex = m_HistoryTable.getSelectedRow();
                // Deselection also fires this listener, with -1 as the selected row, and is
                // ignored.
                if (caseIndex < 0) return;
                
                // This column contains all the case data objects.
                int objectIndex = 1;
                // Column 1 returns the CCloudCase object itself, not a display value.
                CCloudCase caseData = (CCloudCase)m_HistoryTable.getValueAt(caseIndex, objectIndex);
                
                String text = caseData.getDecDescription();
                int status = caseData.getFileStatus();

                int interRetryStatus = caseData.getInternalStatus();
                System.out.println("status:"+status+" internalStatus"+interRetryStatus);
               
                // enable retry only when status is failed no retry (35)
                if (interRetryStatus == 35) {
                	m_RetryButton.setEnabled(true);
                }
                else {
                	m_RetryButton.setEnabled(false);
                }
               
                // Disable delete button when status is importing (33).
                if (interRetryStatus == 33) {
                    m_DeleteButton.setEnabled(false);
                }
                else {
                    m_DeleteButton.setEnabled(true);
                }
                // m_HistoryDetailTextArea is created by getCaseHistoryBasePanel, which must have
                // run before a row is selected.
                m_HistoryDetailTextArea.setText(text);
            }
        });

        historyBasePanel.add(m_TablePanel);

        // Fit the column widths to the table panel.
        m_HistoryTable.getTableModel().setColumnWidths(m_TablePanel.getPreferredSize().width);
        
        m_caseHistoryBasePanel = historyBasePanel;
    }
}
