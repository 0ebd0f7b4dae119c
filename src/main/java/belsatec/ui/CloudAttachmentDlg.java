/*
 * Shows a dialog with a table of attachment images. The user can open one selected attachment in
 * the desktop's default program, or forward the selected rows to a CloudSenderDlg. The constructor
 * builds the whole fixed-size layout, but the table starts empty until setAttachments supplies
 * rows. setParentDialog must be called before "Add to list" is pressed, otherwise the selection is
 * collected and dropped. openAttachment fetches an attachment's original bytes through the imaging
 * proxy, writes them to a temporary file and opens that file. If opening fails it falls back to a
 * Windows shell command.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import cyrerex.ImageFactory;

import ralradex.tools.FileTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class CloudAttachmentDlg extends RxDialog {

    /**
     * Supplies the current user for permission checks and the imaging proxy used to fetch
     * attachment bytes.
     */
    private IRxApplication   m_App;

    /**
     * Shared text area; permission refusals are appended here as well as printed to the console.
     */
    JTextArea                  m_log;
    
    /**
     * Receives the rows chosen with "Add to list"; while it is null the chosen rows are discarded.
     */
    private CloudSenderDlg           m_parentDialog;
    
    /**
     * Column headers handed to the table model when the table is built.
     */
    private String[]           m_AttachmentsTableHeaders;
    private DefaultTableModel  m_AttachmentsTableModel;

    private JPanel             m_BasePanel;
    private RxTable            m_AttachmentsTable;
    private JPanel             m_AttachmentsPanel;

    private JButton            m_ViewAttachment;
    private JButton            m_AddAttachments;
    private JButton            m_Cancel;
    private ListSelectionListener   m_AttachmentTableSelectionListener;
    private String              m_cloudCasePath; 
    
    
    /**
     * Default size; the width is replaced by the constructor argument, while the height stays 300.
     */
    private int m_dlgWidth = 600;
    private int m_dlgHeigth = 300;
    
    /**
     * Preferred size for both the table viewport and its scroll pane.
     */
    private Dimension m_TableSize = new Dimension(100, 80);
    private Dimension m_DialogSize = new Dimension(m_dlgWidth, m_dlgHeigth);
    
    
    /**
     * The title, owner and modality go to the base dialog. The headers and width must be stored
     * before createGUI runs, because building the panels reads them.
     */
    public CloudAttachmentDlg(Frame owner, String s, boolean modal, IRxApplication app, JTextArea _log, 
                                  String[] attachmentsTableHeaders, int _dlgWidth) { 
        
        super(owner, s, modal);
        
        this.m_App = app;
        this.m_log = _log;
        this.m_dlgWidth =  _dlgWidth;
        // The field initializer built m_DialogSize from the default width of 600. It is rebuilt
        // here so the base panel, sized in createBasePanel, uses the width passed in.
        this.m_DialogSize = new Dimension(m_dlgWidth, m_dlgHeigth);
        
        m_AttachmentsTableHeaders = attachmentsTableHeaders;
        
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));                
        // create components
        createGUI();
        // Called after createGUI has packed the dialog, so the final size is known when centring
        // on screen.
        setLocationRelativeTo(null);
    }

    public void setCasePath ( String _casePath ){
        this.m_cloudCasePath = _casePath;
    }
    
    
    /**
     * The base panel is added before pack(), so the dialog takes its size from the panel's fixed
     * preferred size.
     */
    private void createGUI() {
        createBasePanel();
        getContentPane().add(m_BasePanel);
        pack();
        validate();
    }

    /**
     * Pins the base panel's minimum, maximum and preferred size to m_DialogSize, so BoxLayout
     * cannot stretch or shrink it.
     */
    private void createBasePanel() {
        m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));
        // fix the base panel to the dialog size
        m_BasePanel.setMinimumSize(m_DialogSize);
        m_BasePanel.setMaximumSize(m_DialogSize);
        m_BasePanel.setPreferredSize(m_DialogSize);
        m_BasePanel.setSize(m_DialogSize);

        m_AttachmentsPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_AttachmentsPanel.setCursor(null);
        String[][] attachmentsTableData = new String[0][6];
        // The model is created with null data; rows arrive later through setAttachments.
        TableModelImages  m_AttachmentsTableModel = new TableModelImages(m_AttachmentsTableHeaders, null);
        m_AttachmentsTable = new RxTable(m_AttachmentsTableModel);
        m_AttachmentsTable.setCursor(null);
        m_AttachmentsTable.setPreferredScrollableViewportSize(m_TableSize);
        m_AttachmentsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Column 0 is expected to hold CDecodedImage values. Any other value keeps the default
        // renderer's text and styling.
        m_AttachmentsTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (comp instanceof JLabel && value instanceof CDecodedImage) {
                    ImageIcon icon = null;
                    if (((CDecodedImage)value).getCImage().getIntAttrib(CImage.AT_ATTACHMENT_APPROVAL) > 0) {
                        icon = ImageFactory.loadIcon("tree_leaf.png");
                    } else {
                        icon = ImageFactory.loadIcon("tree_leaf.png");                        
                    }
                    ((JLabel) comp).setIcon(icon);
                    
                    // The label comes from the original-name attribute, with the directory and
                    // extension cut off. With a "/" separator, "/tmp/scan.pdf" becomes "scan.pdf"
                    // and then "scan". Because both checks need a position above 1, a separator or
                    // dot at index 0 or 1 is left alone: "a.b" and ".pdf" stay unchanged. A
                    // missing name shows as "<unknown>".
                    String filenameVal = ((CDecodedImage)value).getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME);
                    if (filenameVal == null) {
                        filenameVal = "<unknown>";
                    } else {
                        // keep only the file name, without directory and extension
                        int pos = filenameVal.lastIndexOf(FileTools.getFileSeparator());
                        if (pos > 1) {
                            filenameVal = filenameVal.substring(pos + 1, filenameVal.length());
                        }
                        
                        pos = filenameVal.lastIndexOf(".");
                        if (pos > 1) {
                            filenameVal = filenameVal.substring(0, pos);
                        }
                    }
                    ((JLabel) comp).setText(" " + filenameVal);
                    
                    // The shared table styling is applied after the icon and text are set, so
                    // selection and focus appearance match other RxTable cells.
                    RxTable.setLabelStyle(table, (JLabel) comp, isSelected, hasFocus, row, column, false);
                }
                return comp;
            }
        });
        
        // "View" is enabled only when exactly one row is selected; no selection or several
        // selected rows disable it.
        m_AttachmentTableSelectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (m_AttachmentsTable.getSelectedRowCount() == 1) {
                    m_ViewAttachment.setEnabled(true);
                } else {
                    m_ViewAttachment.setEnabled(false);
                }
            }
        };
        m_AttachmentsTable.getSelectionModel().addListSelectionListener(m_AttachmentTableSelectionListener);

        JScrollPane attTableScroller = new JScrollPane();
        attTableScroller.getViewport().setBackground(m_AttachmentsTable.getBackground());
        attTableScroller.getViewport().add(m_AttachmentsTable);
        attTableScroller.setPreferredSize(m_TableSize);
        attTableScroller.setCursor(null); // reset cursor
        m_AttachmentsPanel.add(attTableScroller);

        m_ViewAttachment = new JButton("View");
        m_ViewAttachment.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Without this permission, opening is refused: a message goes to the console and
                // the log, and nothing is fetched.
                if (!m_App.getCurrentUser().hasPermission(73)) {
                    System.out.println("User had no rights to export image objects.");
                    m_log.append("User had no rights to export image objects.\n");
                    return;
                }
                m_App.getCurrentUser();
                if (m_AttachmentsTable.getSelectedRowCount() < 1) {
                    return;
                }
                int[] selected = m_AttachmentsTable.getSelectedRows();
                for (Integer rowno : selected) {
                    // The selected view row index is used directly as the index into the model's
                    // data list.
                    CDecodedImage curToExport = (CDecodedImage) ((TableModelImages) m_AttachmentsTable.getModel()).getData().get(rowno.intValue());
                    openAttachment(m_App.getImagingProxy(), curToExport);
                }
            }
        });
        m_ViewAttachment.setEnabled(false);
        
        m_AddAttachments = new JButton("Add to list");
        m_AddAttachments.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (!m_App.getCurrentUser().hasPermission(73)) {
                    System.out.println("User had no permission to export attachment (image) objects.");
                    m_log.append("User had no permission to export attachment (image) objects.\n");
                    return;
                }
                m_App.getCurrentUser();
                // The selection is read and collected on a separate thread. If nothing is
                // selected, or no parent dialog is set, nothing is forwarded.
                Thread attchThread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        if (m_AttachmentsTable.getSelectedRowCount() < 1) return;
                        ArrayList<CDecodedImage> list_toUpload = new ArrayList<CDecodedImage>();
                        
                        int[] selected = m_AttachmentsTable.getSelectedRows();
                        for (Integer rowno : selected) {
                            CDecodedImage curToExport = (CDecodedImage) ((TableModelImages) m_AttachmentsTable.getModel()).getData().get(rowno.intValue());
                            list_toUpload.add(curToExport);
                        }
                        if (list_toUpload.size() > 0 && m_parentDialog != null ){
                            m_parentDialog.addSelectedAttachments( list_toUpload);    
                        }
                    }
                });
                attchThread.start();
                // The dialog closes right after the thread starts, without waiting for the
                // forwarding to finish.
                onCancel();
            }
        });

        m_Cancel = new JButton("Cancel");
        m_Cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onCancel();
            }
        });

        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(m_ViewAttachment);
        buttonPanel.add(PanelFactory.createFillerX(10));
        buttonPanel.add(m_AddAttachments);
        buttonPanel.add(PanelFactory.createFillerX(10));
        buttonPanel.add(m_Cancel);

        m_AttachmentsPanel.add(PanelFactory.createFillerY(10));
        m_AttachmentsPanel.add(buttonPanel);
        m_AttachmentsPanel.add(PanelFactory.createSeparatorY());

        m_BasePanel.add(m_AttachmentsPanel);
    }

    /**
     * A null image does nothing. A failed fetch prints the stack trace and leaves imgdata null,
     * which leads to the "no transferimage data" message instead of opening anything.
     */
    public static void openAttachment(IImagingProxy io, CDecodedImage curToExport) {
        if (curToExport != null) {
            byte[] imgdata = null;
            try {
                
                imgdata = io.getOrigImageData(curToExport.getCImage());
            } catch (Exception e1) {
                e1.printStackTrace(System.out);
            }

            if (imgdata != null) {
                // keep only the file name, without directory
                String filenameVal = baseFileName(curToExport.getCImage().getStringAttrib(CImage.AT_ATTACHMENT_ORIG_NAME));
                // The current time in milliseconds keeps repeated opens of the same name apart.
                // For example, "scan.pdf" gives a file name such as "rx_temp_12345_scan.pdf" under
                // the temp directory. An empty base name still yields a unique file.
                String tmpFilePath = FileTools.getTempDir() + "rx_temp_" + System.currentTimeMillis() + "_" + filenameVal;
                try {
                    FileTools.writeByteArr(tmpFilePath, imgdata, false);
                    System.out.println("ImgOverviewPanel:attachment:calling desktop:" + tmpFilePath);
                    // The desktop is asked to open the file only if the write produced it. Any
                    // exception from writing or opening falls through to the rundll32 command,
                    // which hands the same path to the Windows file-protocol handler.
                    if (new File(tmpFilePath).exists()) {
                        Desktop.getDesktop().open(new File(tmpFilePath));
                    }
                    System.out.println("ImgOverviewPanel:attachment:return from desktop");
                } catch (Exception de1) {
                    de1.printStackTrace(System.out);
                    try {
                        String[] cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", tmpFilePath };
                        System.out.println(String.join(" ", cmd));
                        Runtime.getRuntime().exec(cmd);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            } else {
                System.out.println("ImgOverviewPanel:attachment:no transferimage data from server");
            }
        }
    }
    
    /**
     * Cuts at the last separator of either style, so "a\\b/c.pdf" becomes "c.pdf". A name with no
     * separator is returned unchanged, and null becomes an empty string. Unlike the table label,
     * the extension is kept, so the temp file still has a type the desktop can match.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return "";
        }
        int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return pos >= 0 ? name.substring(pos + 1) : name;
    }

    /**
     * Replaces the model's rows and notifies the table so it redraws. The table exists once the
     * constructor has finished, so the null check only matters if this is called during
     * construction.
     */
    public void setAttachments (ArrayList<CDecodedImage> images){
            if (m_AttachmentsTable != null) { 
                ((TableModelImages)m_AttachmentsTable.getModel()).setData(images); 
                ((TableModelImages)m_AttachmentsTable.getModel()).fireTableDataChanged();
            }
    }

    
    /**
     * Closing, cancelling and "Add to list" all end here and release the dialog.
     */
    @Override
    protected void onCancel() {
        dispose();
    }

    @Override
    protected void onOK() {
        
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    /**
     * Sets the dialog that "Add to list" forwards its selected attachments to.
     */
    public void setParentDialog( CloudSenderDlg _parentDialog)
    {
        this.m_parentDialog = _parentDialog;
    }
    
    

}
