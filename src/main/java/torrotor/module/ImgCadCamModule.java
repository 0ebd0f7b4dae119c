/*
 * Provides the CAD/CAM module panel: a tree table of the current patient's cases, with their STL
 * models and order attachments as children, plus button groups that start scan or design sessions,
 * import models and export case files in several ways. initModule must run before createUI,
 * because createUI reads m_App and the license flags that initModule sets; setPatient then calls
 * updateCaseList, which rebuilds the tree on a background thread from the imaging proxy. Every
 * launch path creates a CadCamLauncher, registers it in m_runningLaunchers, reserves licenses
 * through checkCadcamLicense and hands control to the launcher; canClose and isBusyOnBackground
 * read that list. Exports read the selected tree node, work out which attachment kinds exist, and
 * write files under the m_export* flags. A listener on the connected dental unit forwards unit
 * events as text commands over a local socket.
 */
package torrotor.module;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.imodule.RxAppListenerAdapter;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.CommandLine;
import belsatec.ui.CadCamAnimatedPanel;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import sytavio.txplan.DynamicTreeTableModel;
import sytavio.txplan.JTreeTable;
import sytavio.txplan.TreeTableCellRenderer;
import sytavio.txplan.TreeTableModel;

import renvitec.res.ImagingLabels;
import renvitec.ui.SendToiPhoneDlg;

import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanSelectionDlg;
import torrotor.ui.CadCamLauncher;
import torrotor.ui.CadCamOrderForm;
import torrotor.ui.VolumePreview;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import sellemex.cadcam.BridgeIndicator;
import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.ShadeCharacter;
import sellemex.cadcam.Tooth;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.tools.BeanXmlCheck;
import sellemex.tools.RxMeshTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImportModel;
import sellemex.types.ProFaceImageReader;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceParams;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class ImgCadCamModule extends javax.swing.JPanel implements ICadCamServices, IRxModule {

    /**
     * Top-level container built at the end of createUI. It takes parallel arrays of section
     * components, titles, help texts and icons, so their lengths have to agree with the number of
     * sections chosen there.
     */
    FadeBoxPanel m_FadePanel;
    final int STL_SELECT_PREP = 1;
    final int STL_SELECT_OPPOSING = 2;

    /**
     * initModule sets these from features 32 (design) and 31 (scan). createUI reads them to decide
     * which buttons and sections exist, so they must be set before createUI runs.
     */
    boolean m_scanLicensed = false;
    boolean m_designLicensed = false;
    /**
     * True while this module holds a license returned by m_App.getLicense in checkCadcamLicense;
     * releaseLicenses clears them. Every new CadCamLauncher receives their current values, and
     * setLicenses passes them again after the check.
     */
    boolean m_scanLicReserved = false;
    boolean m_designLicReserved = false;

    /**
     * Read from global setting 56 in initModule. A value above zero makes the 3D model export
     * write into a subfolder named after the patient.
     */
    int m_usePatientName = 0;

    
    CUser m_CUser;
    IRxApplication m_App;
    JPanel m_VolumePanel;
    Img3DModule m_3DModule;
    ImageIcon m_CADLogo;
    BufferedImage m_ScaledBG;
    private CPatient m_patient;
    /**
     * The six paths below are filled by StlSelectionDlg: either an absolute file chosen on disk,
     * or a temporary file name for a scan picked from the imaging system, which onOK writes to
     * disk.
     */
    private String m_prepStlPath;
    private String m_opposingStlPath;
    private String m_crownStlPath;
    private String m_crownPtsPath;
    private String m_copingStlPath;
    private String m_copingPtsPath;
    
    /**
     * Set to true only by StlSelectionDlg.onOK. The browse launch methods read it right after the
     * dialog returns and reset it to false afterwards, so a cancelled dialog never starts a
     * launcher.
     */
    private boolean m_okToLaunch = false;
    /**
     * Start folder of the file chooser in StlSelectionDlg; each successful pick replaces it with
     * the parent folder of the chosen file.
     */
    File m_prevStlBrowsePath = new File("C:\\");
    /**
     * Start folder of the export chooser in getExportPathSelection; exportCaseFilesToDir replaces
     * it with each export target folder.
     */
    File m_modelExportDir = new File("C:\\");
    
    // For PlanScan Control - Communication
    private int m_PlanScanCmdPort = 0;
    /**
     * Unit whose events PlanScanControlListener receives. It is replaced when the application
     * reports a new connected unit and cleared when the connection is lost.
     */
    private LocalUnit m_listenedUnit;
    /**
     * Shared by all PlanScanControlListener instances and by closePlanScanCmdConnector; the launch
     * paths close it before handing control to a launcher.
     */
    private Socket m_PlanScanCmdSocket;
    
    /**
     * Scans picked from the imaging system in StlSelectionDlg, each with a temporary target file.
     * onOK writes them, deleteTempExportedSTLs removes the files, and each browse launch starts
     * with a new empty list.
     */
    private ArrayList <ExportableStl> m_exportableSTLs;

    /**
     * The three name arrays are parallel by index: column i is titled columnNames[i], and
     * DynamicTreeTableModel reads and writes it through the getter and setter at the same index on
     * each CadCamCaseTreeNode. Reordering one array without the others shifts column content.
     */
    final String[] columnNames = {ResBase.L_CASE_NAME,
                                  ImagingLabels.L_ImageDate,
                                  ResImg.L_BROWSER_LAST_UPDATED,
                                  ResBase.L_ARRAY_SIZE,
                                  ResBase.L_COMMENTS
    };
    final String[] setterMethodNames = {"setImageName",
        "setImageDate",
        "setLastUpdated",
        "setArraySize",
        "setComments"
    };

    final String[] getterMethodNames = {"getImageName",
        "getImageDate",
        "getLastUpdated",
        "getArraySize",
        "getComments"
    };

    /**
     * The first column type is TreeTableModel.class, which makes that column the tree column; the
     * rest are plain text columns.
     */
    final Class[] classes = {TreeTableModel.class, String.class, String.class, String.class, String.class};
    DefaultMutableTreeNode m_root;
    DynamicTreeTableModel m_dttm;
    TreeTableCellRenderer m_ttcr;
    JTreeTable m_jtt;
    JScrollPane m_scroll;
    JPopupMenu m_popupMenu;
    JMenuItem m_openMenuItem;
    JMenuItem m_openDesignOnlyMenuItem;
    JMenuItem m_inactivateItem;
    JMenuItem m_editOrderItem;
    JMenuItem m_viewOrderItem;

    /**
     * Ids carried by ExportAction and dispatched in onExport. The edit-order menu item calls
     * onExport(5), which equals EXPORT_ACTION_ORDER.
     */
    public static final int EXPORT_ACTION_3D_MODEL = 1;
    public static final int EXPORT_ACTION_CLOUD = 2;
    public static final int EXPORT_ACTION_IPHONE = 3;
    public static final int EXPORT_ACTION_DDX = 4;
    public static final int EXPORT_ACTION_ORDER = 5;
    public static final int EXPORT_ACTION_PREMIUM_LAUNCH = 6;
    public static final int EXPORT_ACTION_ORTHO_LAUNCH = 7;
    
    /**
     * Modes for StlSelectionDlg: two STL rows for prep and opposing, or four rows for crown and
     * coping, each as STL plus PTS.
     */
    static final int STL_SELECT_MODE_PREP_OPPOSING = 0;
    static final int STL_SELECT_MODE_MILL_COPING = 1;

    // Properties for directly written attachments exported by standard export
    private boolean m_exportSTLs = true;
    private boolean m_exportPLYs = true;
    private boolean m_exportPTSs = true;
    private boolean m_export3OXZ = true;
    private boolean m_exportSummaryXML = true;
    private boolean m_exportOrderPDF = true;

    /**
     * Launchers currently in progress. addLauncherProcess and endLauncherProcess keep it up to
     * date, and canClose, isBusyOnBackground and the launch guards read the phases of its entries.
     */
    ArrayList<CadCamLauncher> m_runningLaunchers = new ArrayList<CadCamLauncher>();

    /**
     * Ignores null and launchers already listed (matched by contains, that is, equals), logging
     * both cases so a repeated registration cannot create a duplicate entry.
     */
    public void addLauncherProcess(CadCamLauncher launcher)
    {
        if(launcher != null)
        {
            if(!m_runningLaunchers.contains(launcher))
                m_runningLaunchers.add(launcher);
            else
                RxLogWriter.writeLogMsg("addLauncherProcess(): launcher was in list already");
        }
        else
            RxLogWriter.writeLogMsg("addLauncherProcess(): launcher was empty");
    }

    /**
     * Returns true only when the launcher was listed and remove succeeded. A null or unknown
     * launcher is logged and yields false, with the list unchanged.
     */
    public boolean endLauncherProcess(CadCamLauncher launcher)
    {
        boolean exists = false;
        if(launcher != null && m_runningLaunchers.contains(launcher))
        {
            synchronized (m_runningLaunchers) 
            {
                RxLogWriter.writeLogMsg("endImportProcess(): ending...");
                exists=m_runningLaunchers.remove(launcher);
            }
        }
        else
        {
            RxLogWriter.writeLogMsg("endImportProcess(): launcher was not found in list");
        }
        return exists;
    }

    /**
     * Matches launchers whose scan id equals _scanId, ignoring case; a null or empty id or an
     * empty list returns false. With the flag off, any match returns true, which tells the caller
     * that the case is already open. With the flag on, a match in the open, saving, waiting-move
     * or moving phase sets true, while a match in STL or zip import is marked reopened and sets
     * false. Later matches overwrite earlier ones: two launchers for "A", the first saving and the
     * second in STL import, give true and then false, so the result is false.
     */
    public boolean isLauncherInProcess(String _scanId, boolean markReopenTrueIfCurrentlySaving)
    {
        boolean importing = false;
        if(!m_runningLaunchers.isEmpty() && _scanId != null && !_scanId.isEmpty())
        {
            for(CadCamLauncher cadcamLauncher : m_runningLaunchers)
            {
                String loc_scanId = cadcamLauncher.getScanId();
                if(loc_scanId != null && loc_scanId.equalsIgnoreCase(_scanId))
                {
                    RxLogWriter.writeLogMsg("isLauncherInProcess(): scan import still in progress: " + _scanId);
                    if(markReopenTrueIfCurrentlySaving)
                    {
                        if(cadcamLauncher.isInOpenPhase() || cadcamLauncher.isInSavingPhase() || cadcamLauncher.isWaitingMovePhase() || cadcamLauncher.isInMovingPhase())
                        {
                            importing=true; //Set true so that app will ask user not to close 
                        }
                        else if(cadcamLauncher.isInStlImportPhase() || cadcamLauncher.isInZipImportPhase())
                        {
                            cadcamLauncher.setIsReopened();
                            importing=false; //Ignore that case is currently saved, for case is "at hand"
                        }
                    }
                    else //Always importing if found - Used for checking if same case is already open 
                    {
                        importing=true;
                    }
                }
            }
        }
        return importing;
    }

    /**
     * When TRUE - cancel app closing (save attachments) - Otherwise always allow app/legacy module to be closed without saving
     */
    public boolean isLauncherOpenOrSaving()
    {
        boolean importing = false;
        if(!m_runningLaunchers.isEmpty())
        {
            for(CadCamLauncher cadcamLauncher : m_runningLaunchers)
            {
                String _scanId = cadcamLauncher.getScanId();
                if(cadcamLauncher.isInInitPhase() || cadcamLauncher.isInOpenPhase() || cadcamLauncher.isInSavingPhase())
                {
                    RxLogWriter.writeLogMsg("isLauncherOpenOrSaving(): scan import in progress: " + _scanId);
                    importing=true;
                }
            }
        }
        return importing;
    }

    /**
     * Returns true if a launcher for the given case is moving or importing STL/zip files
     */
    public boolean isAnotherLauncherForSameCaseInImportPhase(String _case_Id)
    {
        boolean working = false;
        for(final CadCamLauncher tempLauncher : m_runningLaunchers)
        {
            String tmp_scanId = tempLauncher.getScanId();
            if (tmp_scanId != null && tmp_scanId.equalsIgnoreCase(_case_Id))
            {
                RxLogWriter.writeLogMsg("isAnotherLauncherForSameCaseInImportPhase(): scan launcher in progress: " + _case_Id);
                if (tempLauncher.isInMovingPhase() || tempLauncher.isInStlImportPhase() || tempLauncher.isInZipImportPhase())
                {
                    working = true;
                    break;
                }
            }
        }
        return working;
    }
    
    /**
     * Same search as above without the zip-import phase. onExport stores the result as
     * savingInProgress, which blocks the 3D model, phone, premium and ortho actions while model
     * files are still being stored.
     */
    public boolean isLauncherForCaseWaitingStlImport(String _case_Id)
    {
        boolean working = false;
        for(final CadCamLauncher tempLauncher : m_runningLaunchers)
        {
            String tmp_scanId = tempLauncher.getScanId();
            if (tmp_scanId != null && tmp_scanId.equalsIgnoreCase(_case_Id))
            {
                RxLogWriter.writeLogMsg("isAnotherLauncherForSameCaseInImportPhase(): scan launcher in progress: " + _case_Id);
                if (tempLauncher.isInMovingPhase() || tempLauncher.isInStlImportPhase())
                {
                    working = true;
                    break;
                }
            }
        }
        return working;
    }

    /**
     * Checks the same three phases as isAnotherLauncherForSameCaseInImportPhase. onExport uses it
     * to hold back cloud and DDX export until the whole case, including zip content, has been
     * stored.
     */
    @Override
    public boolean isLauncherForCaseWaitingZipImport(String _case_Id)
    {
        boolean working = false;
        for(final CadCamLauncher tempLauncher : m_runningLaunchers)
        {
            String tmp_scanId = tempLauncher.getScanId();
            if (tmp_scanId != null && tmp_scanId.equalsIgnoreCase(_case_Id))
            {
                RxLogWriter.writeLogMsg("isAnotherLauncherForSameCaseInImportPhase(): scan launcher in progress: " + _case_Id);
                if (tempLauncher.isInMovingPhase() || tempLauncher.isInStlImportPhase() || tempLauncher.isInZipImportPhase())
                {
                    working = true;
                    break;
                }
            }
        }
        return working;
    }

    /**
     * Searches the top-level case nodes by image ID and returns the STL list stored by
     * updateCaseList through setStlChildCimages. It returns null when no case matches, and it
     * relies on every root child being a CadCamCaseTreeNode.
     */
    public ArrayList<CImage> getCurrentCaseSTLs(int _caseID)
    {
        int caseAmount = m_root.getChildCount();
        for (int i = 0; i < caseAmount; i++)
        {
            CadCamCaseTreeNode caseTree = (CadCamCaseTreeNode) m_root.getChildAt(i);
            if(caseTree.getCImage().getImageID() == _caseID)
            {
                return caseTree.getStlChildCimages();
            }
        }
        return null;
    }

    
    /**
     * Refuses to close while any launcher is in the init, open or saving phase; launchers that are
     * only moving or importing files do not block closing.
     */
    @Override
    public boolean canClose() {
        boolean busy = isLauncherOpenOrSaving();
        System.out.println("process running:"+busy);
        return !busy;
    }

    @Override
    public boolean createUIDone()
    {
        return m_CreateUIDone;
    }
    /**
     * Set as the last step of createUI, so it reports true only after every section and listener
     * has been built.
     */
    boolean m_CreateUIDone = false;

    /**
     * Builds the tree table with its popup menu and mouse handling, then the scan, import and
     * export button groups chosen from the license flags and local settings, wraps them in a
     * FadeBoxPanel and finally attaches the unit command listener. It needs m_App and the license
     * flags from initModule.
     */
    @Override
    public void createUI() {
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        m_VolumePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_root = new DefaultMutableTreeNode("Root");
        // The root is never reported as a leaf, so the table shows it as expandable even with no
        // cases. Other nodes count as leaves only when they have no children and do not allow
        // children, so a case node without STLs (allowsChildren true) still shows as a folder.
        m_dttm = new DynamicTreeTableModel(m_root, columnNames, getterMethodNames, setterMethodNames, classes) {
            @Override
            public boolean isLeaf(Object aNode) {
                if (aNode == getRoot()) {
                    return false;
                }
                return super.isLeaf(aNode) && !((TreeNode) aNode).getAllowsChildren();
            }
        };

        // The renderer is the tree drawn inside the table. Its selection paths are what every
        // handler in this class uses to find the selected node, and setTreeTable links the model
        // back to the table.
        m_ttcr = new TreeTableCellRenderer(m_dttm);
        m_jtt = new JTreeTable(m_ttcr);
        m_dttm.setTreeTable(m_jtt);
        m_scroll = new JScrollPane(m_jtt);

        /**Popup menu for the case list*/
        m_popupMenu = new JPopupMenu();
        m_openMenuItem = new JMenuItem(ResImg3D.L_OPEN);
        m_openMenuItem.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent event) {
                openSelectedCaseOrSTL(false);
            }
        });
        m_popupMenu.add(m_openMenuItem);

        m_openDesignOnlyMenuItem = new JMenuItem(ResImg3D.L_OPEN_DESIGN_ONLY);
        m_openDesignOnlyMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                openSelectedCaseOrSTL(true);
            }
        });
        m_popupMenu.add(m_openDesignOnlyMenuItem);

        m_inactivateItem = new JMenuItem(ResImg3D.L_INACTIVATE);
        m_inactivateItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {


                // The 3D module performs the deletions, so it is created or brought up to date
                // with the current patient first.
                ensure3DModuleInited();
                CadCamCaseTreeNode selectedNode = null;
                // The loop keeps only the last path, so with several rows selected just one node
                // is acted on; the same pattern appears in every selection handler here.
                TreePath[] paths = m_ttcr.getSelectionPaths();
                if (paths != null && paths.length > 0) {
                    for (TreePath path : paths) {
                        selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                    }
                }
                // Node types come from updateCaseList: 2 is an STL, 1 a case, 4 an order. An order
                // first loses its subtype 141 children, the PDFs that saveCadCamOrder stores, and
                // then the order image itself.
                if (selectedNode != null && selectedNode.getNodeType() == 2) {
                    CImage im = selectedNode.getCImage();
                    System.out.println("Inactivate stl image with id: " + im.getImageID());
                    m_3DModule.deleteImage(im);
                } else if (selectedNode != null && selectedNode.getNodeType() == 1) {
                    CImage im = selectedNode.getCImage();
                    m_3DModule.deleteImage(im);
                } else if (selectedNode != null && selectedNode.getNodeType() == 4) {
                    CImage caseimg = selectedNode.getCImage();
                    ArrayList<CImage> pdfcimages = null;
                    try {
                        pdfcimages = fetchChildBinaryCImagesBySubtype(caseimg, 141);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (pdfcimages != null && !pdfcimages.isEmpty()) {
                        for (CImage pdfImage : pdfcimages) {
                            m_3DModule.deleteImage(pdfImage);

                        }

                    }
                    
                    m_3DModule.deleteImage(caseimg);
                } 
                else 
                {
                    System.out.println("FAILED to inactivate selected Case node. Selected node NULL or NODE_TYPE not specified?");
                }
                // Reloads the tree from the imaging proxy so that the removed rows disappear.
                updateCaseList();

            }
        });
        m_popupMenu.add(m_inactivateItem);

        m_viewOrderItem = new JMenuItem(ResImg3D.L_VIEW_ORDER_PDF);
        m_viewOrderItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                CadCamCaseTreeNode selectedNode = null;
                TreePath[] paths = m_ttcr.getSelectionPaths();
                if (paths != null && paths.length > 0) {
                    for (TreePath path : paths) {
                        selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                    }
                }

                viewOrderPdf(selectedNode);
            }
        });
        m_popupMenu.add(m_viewOrderItem);

        m_editOrderItem = new JMenuItem(ResImg3D.L_EDIT_ORDER_FORM);
        m_editOrderItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {

                // 5 is EXPORT_ACTION_ORDER, which opens the order form for the selected order
                // node.
                onExport(5);

            }
        });
        m_popupMenu.add(m_editOrderItem);


        m_jtt.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent event) {
                System.out.println("mouse press..");
                // Content height is the row height plus margin, times the row count. With 20 px
                // rows, a 1 px margin and 3 rows that gives 63, so a press at y = 80 falls below
                // the last row and clears the selection.
                int h = m_jtt.getRowHeight() + m_jtt.getRowMargin();
                int allRows = h * m_jtt.getRowCount();
                if (event.getY() > allRows) {
                    System.out.println("Deselection...");
                    //Deselect all rows 
                    TreePath[] toRemove = m_ttcr.getSelectionPaths();
                    if (toRemove != null && toRemove.length > 0) {
                        m_ttcr.removeSelectionPaths(toRemove);
                    }
                }
                if (SwingUtilities.isLeftMouseButton(event)) {

                    // A double click on an order node opens its PDF. Any other node goes to
                    // onOpenRestoration, which climbs from an STL to its parent case.
                    if (m_ttcr.getSelectionCount() > 0 && event.getClickCount() > 1) {
                        CadCamCaseTreeNode selectedNode = null;
                        TreePath[] paths = m_ttcr.getSelectionPaths();
                        if (paths != null && paths.length > 0) {
                            for (TreePath path : paths) {
                                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                            }
                        }
                        if (selectedNode != null && selectedNode.getNodeType() == 4) {
                            viewOrderPdf(selectedNode);
                        } else {
                            onOpenRestoration(false);
                        }
                    } else if (m_ttcr.getSelectionCount() > 0 && event.getClickCount() == 1) {
                    }
                } else if (SwingUtilities.isRightMouseButton(event)) {
                    // A right click first selects the row under the pointer, so the menu acts on
                    // that row. The menu is shown only if a selection results.
                    Point point = event.getPoint();
                    int currentRow = m_jtt.rowAtPoint(point);
                    m_jtt.getSelectionModel().setSelectionInterval(currentRow, currentRow);
                    CadCamCaseTreeNode selectedNode = null;
                    TreePath[] paths = m_ttcr.getSelectionPaths();
                    updateMenuItems();
                    if (paths != null && paths.length > 0) {



                        m_popupMenu.pack();
                        m_popupMenu.validate();
                        m_popupMenu.show(event.getComponent(),
                                event.getX(), event.getY());
                    } else {
                        System.out.println("No selection, don't show popup menu");
                        m_popupMenu.setVisible(false);
                    }

                }
            }
        });
        m_VolumePanel.add(m_scroll);
        // The ID branches mirror the order of the label arrays built below, whose index is passed
        // to each PseudoButtonPanel: with both licenses 0 is scan and design, 1 is scan only and 2
        // is settings; with scan only 0 is scan only and 1 is settings; without a scan license 0
        // is settings. Changing one order means changing the other.
        AbstractAction scanAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {



                if (m_scanLicensed) {

                    if (m_designLicensed)
                    {
                        if (event.getID() == 0)
                        {
                            onLaunchCadCam(false);
                        }
                        if (event.getID() == 1)
                        {
                            onLaunchCadCam(true);
                        }
                        if (event.getID() == 2)
                        {
                            onLaunchCadCamSettings();
                        }
                        if (event.getID() == 3)
                        {
                        }
                    }
                    else if( m_designLicensed == false){
                        if (event.getID() == 0) {
                            onLaunchCadCam(true);
                        }                        if (event.getID() == 1) {
                            onLaunchCadCamSettings();
                        }
                        if (event.getID() == 2) {
                        }

                    }


                } else {
                    
                    
                    
                    if (event.getID() == 0) {
                            onLaunchCadCamSettings();
                        }
                        if (event.getID() == 1) {
                        }
                }

            }
        };
        JPanel scanPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        scanPanel.setOpaque(false);
        String labels[] = new String[]{};
        String tips[] = new String[]{};
        Icon icons[] = new Icon[]{
        };

        // Labels, tips and icons are parallel arrays and must have equal lengths. Every branch
        // yields at least the settings entry, which the pb1[0] size lookup below depends on.
        if (m_scanLicensed) {

            if (m_designLicensed)
            {
                labels = new String[]{ResImg3D.L_SCAN_AND_DESIGN, ResImg3D.L_SCAN_ONLY, 
                    ResImg3D.L_SETTINGS};
                tips = new String[]{ResImg3D.TIP_SCAN_AND_DESIGN, ResImg3D.TIP_SCAN_ONLY, 
                    ResImg3D.TIP_SETTINGS};
                icons = new Icon[]{
                    ResImg3D.loadIcon("i_plancad_newscan.png"),
                    ResImg3D.loadIcon("i_plancad_newscan_only.png"),
                    ResImg3D.loadIcon("i_plancad_settings.png")};
            }
            else if(m_designLicensed == false)
            {
                labels = new String[]{ResImg3D.L_SCAN_ONLY, 
                    ResImg3D.L_SETTINGS};
                tips = new String[]{ResImg3D.TIP_SCAN_ONLY, 
                    ResImg3D.TIP_SETTINGS};
                icons = new Icon[]{
                    ResImg3D.loadIcon("i_plancad_newscan_only.png"),
                    ResImg3D.loadIcon("i_plancad_settings.png")};
            }
        } else
        {
            labels = new String[]{ResImg3D.L_SETTINGS};
            tips = new String[]{ResImg3D.TIP_SETTINGS};
            icons = new Icon[]{
                ResImg3D.loadIcon("i_plancad_settings.png")};
        }
        // progressPanels supplies only the loop count. Setting the width to 9999 as the maximum
        // lets the vertical BoxLayout stretch each button across its column while keeping the
        // preferred height.
        JPanel progressPanels[] = new JPanel[labels.length];
        PseudoButtonPanel pb1[] = new PseudoButtonPanel[labels.length];
        int pidx = 0;
        for (JPanel p : progressPanels) {
            pb1[pidx] = new PseudoButtonPanel(null, pidx, scanAction, icons[pidx], labels[pidx], tips[pidx]);
            pidx++;
        }
        Dimension buttonSize = pb1[0].getPreferredSize();
        buttonSize.width = 9999;
        for (PseudoButtonPanel p : pb1) {
            p.setMaximumSize(buttonSize);
        }
        for (PseudoButtonPanel p : pb1) {
            scanPanel.add(p);
        }

        //IMPORT PANEL 
        JPanel importPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        importPanel.setOpaque(false);
        
        m_App.getLocalSettings();
        
        // Setting 420 equal to 1 adds a second import button, and the import action then maps ID 1
        // to onLaunchImport3M.
        boolean show3Mimport = (CLocalSettings.getIntVal(420, 0)== 1); //Show 3M import if setting is on
        
        // ID 0 is the file-browse import; ID 1 has an action only when the second import button
        // exists.
        AbstractAction importAction = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent event) {



                if (event.getID() == 0)
                {
                    onLaunchBrowseSTLs();
                }

                if(show3Mimport)
                {
                    if (event.getID() == 1)
                    {
                        System.out.println("Launch with 3M import...");
                        onLaunchImport3M();
                    }
                    if (event.getID() == 2)
                    {
                    }
                }
                else
                {
                    if (event.getID() == 1) {
                    }
                }


            }
        };

        String importLabels[] = new String[]{
        };
        String importTips[] = new String[]{
        };
        Icon importIcons[] = new Icon[]{
        };

        // Import buttons exist only with the design license. Without it the arrays stay empty and
        // the import section is left out of centerComps below.
        if (m_designLicensed) 
        {
           
           

            if(show3Mimport)
            {
                importLabels = new String[]{ResImg3D.L_3D_MODEL_IMPORT, ResImg3D.L_3M_MODEL_IMPORT};
                importTips = new String[]{ResImg3D.TIP_3D_MODEL_IMPORT, ResImg3D.TIP_3M_MODEL_IMPORT};
                importIcons = new Icon[]{ResImg.loadIcon("icon_import_proface.png"),
                           ResImg.loadIcon("icon_import_proface.png")};
            }
            else
            {
                importLabels = new String[]{
                            ResImg3D.L_3D_MODEL_IMPORT
                };
                importTips = new String[]{
                   ResImg3D.TIP_3D_MODEL_IMPORT                    
                };
                importIcons = new Icon[]{
                            ResImg.loadIcon("icon_import_proface.png")};

            }




        }
        JPanel importPanels[] = new JPanel[importLabels.length];
        PseudoButtonPanel importPButtons[] = new PseudoButtonPanel[importLabels.length];
        int importIndx = 0;
        for (JPanel p : importPanels) {
            importPButtons[importIndx] = new PseudoButtonPanel(null, importIndx, importAction, importIcons[importIndx], importLabels[importIndx], importTips[importIndx]);
            importIndx++;
        }
        // The sizing is taken from the first scan button, so buttons in every section share one
        // height.
        Dimension importDim = pb1[0].getPreferredSize();
        importDim.width = 9999;
        for (PseudoButtonPanel p : importPButtons) 
        {
            p.setMaximumSize(importDim);
        }

        for (PseudoButtonPanel p : importPButtons) 
        {
            importPanel.add(p);
        }

        
        
            JPanel exportPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            exportPanel.setOpaque(false);

            // Unlike the scan buttons, each export button carries its own ExportAction id, so the
            // order of the adds below sets only where a button appears, not what it does.
            ArrayList<String> convertedLabels = new ArrayList<String>();
            ArrayList<String> convertedTips = new ArrayList<String>();
            ArrayList<Icon> convertedIcons = new ArrayList<Icon>();
            ArrayList<AbstractAction> convertedActions = new ArrayList<AbstractAction>();

            convertedLabels.add(ResImg3D.L_3D_MODEL_EXPORT);
            convertedTips.add(ResImg3D.TIP_3D_MODEL_EXPORT);
            convertedIcons.add(ResImg.loadIcon("icon_export.png"));
            convertedActions.add(new ExportAction(EXPORT_ACTION_3D_MODEL));

            m_App.getLocalSettings();
            // Setting 407 defaults to 1, so cloud export shows unless the setting is explicitly
            // turned off.
            boolean useCloud = (CLocalSettings.getIntVal(407, 1) == 1);
            if (useCloud) {
                convertedLabels.add(ResImg3D.L_RX_CLOUD_EXPORT);
                convertedTips.add(ResImg3D.TIP_EXPORT_TO_CLOUD);
                convertedIcons.add(ResImg.loadIcon("i_cloud_export.png"));
                convertedActions.add(new ExportAction(EXPORT_ACTION_CLOUD));
            }

            m_App.getLocalSettings();
            boolean useIPhone = (CLocalSettings.getIntVal(403) == 1);
            if(useIPhone)
            {
                convertedLabels.add(ResImg3D.L_EXPORT_TO_IPHONE);
                convertedTips.add(ResImg3D.TIP_EXPORT_TO_IPHONE);
                convertedIcons.add(ResImg.loadIcon("i_send_iphone.png"));
                convertedActions.add(new ExportAction(EXPORT_ACTION_IPHONE));
            }

            m_App.getLocalSettings();
            //Show DDX export only when enabled in settings and the DDX exporter is not licensed
            boolean useDditch = (CLocalSettings.getIntVal(406, 0) == 1 && !m_App.isModuleOrFeatureLicensed(51));
            boolean showLabOrder = true;
            if(useDditch)
            {
                convertedLabels.add(ResImg.L_TB_H_DDX_EXPORT);
                convertedTips.add(ResImg3D.TIP_EXPORT_TO_DDX);
                convertedIcons.add(ResImg.loadIcon("i_ddx_export.png"));
                convertedActions.add(new ExportAction(EXPORT_ACTION_DDX));
            }
            
            if(showLabOrder)
            {
                convertedLabels.add(ResImg3D.L_CREATE_LAB_ORDER);
                convertedTips.add(ResImg3D.TIP_CREATE_LAB_ORDER);
                convertedIcons.add(ResImg.loadIcon("icon_export.png"));
                convertedActions.add(new ExportAction(EXPORT_ACTION_ORDER));
            }
            
            //PlanCAD Premium launch
            m_App.getLocalSettings();
            // Settings 408 and 417 add the two external launch buttons; both default to hidden.
            boolean isPremLaunch = (CLocalSettings.getIntVal(408, 0) == 1); //Show PlanCAD Premium launch if setting is on
            if(isPremLaunch)
            {
                convertedLabels.add(ResImg3D.L_LAUNCH_PRESET_PREMIUM);
                convertedTips.add(ResImg3D.TIP_LAUNCH_PRESET_PREMIUM);
                convertedIcons.add(ResImg.loadIcon("icon_plancad_premium.png"));
                convertedActions.add(new ExportAction(EXPORT_ACTION_PREMIUM_LAUNCH));
            }
            
            m_App.getLocalSettings();
            boolean isOsLaunch = (CLocalSettings.getIntVal(417, 0) == 1);

            if(isOsLaunch)
            {
                convertedLabels.add(ResImg3D.L_LAUNCH_PRESET_MAESTRO);
                convertedTips.add(ResImg3D.TIP_LAUNCH_TO_ORTHOSTUDIO);
                convertedIcons.add(ResApp.loadIcon("i_quick_launch_maestro.png"));
                convertedActions.add(new ExportAction(EXPORT_ACTION_ORTHO_LAUNCH));
            }
            
            // The list always holds at least the 3D model and lab order entries, so toArray gets
            // an array that is too small and allocates one of the exact size.
            String[] exportLabels = convertedLabels.toArray(new String[1]);
            String[] exportTips = convertedTips.toArray(new String[1]);
            Icon[] exportIcons = convertedIcons.toArray(new Icon[1]);
            AbstractAction[] exportActions = convertedActions.toArray(new AbstractAction[1]);

            JPanel exportPanels[] = new JPanel[exportLabels.length];
            PseudoButtonPanel exportPbuts[] = new PseudoButtonPanel[exportLabels.length];
            int exportButIndx = 0;
            for (JPanel p : exportPanels) {
                exportPbuts[exportButIndx] = new PseudoButtonPanel(null, exportButIndx, exportActions[exportButIndx], exportIcons[exportButIndx], exportLabels[exportButIndx], exportTips[exportButIndx]);
                exportButIndx++;
            }
            buttonSize = pb1[0].getPreferredSize();
            buttonSize.width = 9999;
            for (PseudoButtonPanel p : exportPbuts) {
                p.setMaximumSize(buttonSize);
            }
            for (PseudoButtonPanel p : exportPbuts) {
                exportPanel.add(p);
            }

            Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
            m_VolumePanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, RoundedBorder.createRoundedBorder(16, 6.0f, LAFConstants.TAB_BLUE, LAFConstants.TAB_BLUE)));
            m_VolumePanel.setBackground(LAFConstants.TAB_BLUE);

            // Component arrays are per section: four sections with the design license (scan,
            // import, export, case list) and three without. The titles and icons arrays below
            // follow the same counts.
            JComponent centerComps[] = new JComponent[]{};
            JComponent leftComps[] = new JComponent[]{};

            if(m_designLicensed)
            {
                centerComps = new JComponent[]{scanPanel, importPanel, exportPanel, m_VolumePanel};
                leftComps = new JComponent[]{null, null, null, m_VolumePanel};
            }
            else
            {
                centerComps = new JComponent[]{scanPanel, exportPanel, m_VolumePanel};
                leftComps = new JComponent[]{null, null, m_VolumePanel};
            }

            
            CadCamAnimatedPanel leftPanel = new CadCamAnimatedPanel(BoxLayout.Y_AXIS);

            // Buttons for the case-list section: open restoration, or open scan only without the
            // design license, plus open design only when design is licensed.
            JPanel openRestorationButPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            openRestorationButPanel.setOpaque(false);
            String openRestLabel = ResImg3D.L_OPEN_RESTORATION;
            if (!m_designLicensed) {
                openRestLabel = ResImg3D.L_OPEN_SCAN_ONLY;
            }
            AbstractAction openACtion = new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    onOpenRestoration(false);
                }
            };

            PseudoButtonPanel openRestorationButton = new PseudoButtonPanel(null, 0,
                                                                            openACtion, ResImg3D.loadIcon("i_plancad_continue.png"),
                                                                             openRestLabel,
                                                                            ResImg3D.TIP_OPEN_RESTORATION,
                                                                            false);
            openRestorationButPanel.add(Box.createHorizontalStrut(8));
            openRestorationButPanel.add(openRestorationButton);
            
            if (m_designLicensed) {
                AbstractAction openDesignOnlyACtion = new AbstractAction() {

                        @Override
                        public void actionPerformed(ActionEvent event) {
                            onOpenRestoration(true);
                        }
                    };

                    PseudoButtonPanel openDesignOnlyRestorationButton = new PseudoButtonPanel(null, 0,
                                                                                              openDesignOnlyACtion, ResImg3D.loadIcon("i_plancad_continue.png"),
                                                                                                                               ResImg3D.L_OPEN_DESIGN_ONLY,
                                                                                              ResImg3D.TIP_OPEN_DESIGN_ONLY,
                                                                                              false);
                    openRestorationButPanel.add(Box.createHorizontalStrut(8));
                    openRestorationButPanel.add(openDesignOnlyRestorationButton);
            }


            // noPanels becomes 8 only when scan is licensed without design; every other
            // combination keeps 6, and no branch produces 7. rightComps has four entries for 6 and
            // three for 8.
            int noPanels = 6;
            if (m_designLicensed) {
                if (m_scanLicensed) {
                    noPanels = 6;
                } else {
                    noPanels = 6;
                }
            } else {
                if (m_scanLicensed) {
                    noPanels = 8;
                }
            }

            JPanel rightComps[] = null;

            if (noPanels == 6) {
                rightComps = new JPanel[]{null, null, null, openRestorationButPanel};
            }
            if (noPanels == 7) {
                rightComps = new JPanel[]{null, null, openRestorationButPanel};
            }
            if (noPanels == 8) {
                rightComps = new JPanel[]{null, null, openRestorationButPanel};
            }

            m_FadePanel = new FadeBoxPanel(ResApp.T_CADCAM, centerComps, leftComps, leftPanel, rightComps);
            m_FadePanel.m_ScaleFonts = false;
            m_FadePanel.m_FadePercent = 0.7f;
            m_FadePanel.comps = new int[]{noPanels, 1};
            m_FadePanel.can_maximize = new boolean[]{false, false, false, true};
            if (m_designLicensed) {
                m_FadePanel.titles = new String[]{ResImg3D.TIP_NEW_RESTORATIONS, ResImg3D.TIP_IMPORT_3D_MODELS, ResImg3D.TIP_EXPORT_3D_MODELS, ResImg3D.TIP_PATIENTS_CASES};
            } else {
                m_FadePanel.titles = new String[]{ResImg3D.TIP_NEW_RESTORATIONS, ResImg3D.TIP_EXPORT_3D_MODELS, ResImg3D.TIP_PATIENTS_CASES};
            }

            m_FadePanel.helps = new String[]{null, null, null, ResImg3D.TIP_CONTINUE_WORKING};
            if (m_designLicensed) {
                m_FadePanel.icons = new ImageIcon[]{ResResource.loadIcon("new_xray_plus.png"), ResResource.loadIcon("import_images.png"), ResResource.loadIcon("export_images.png"), ResResource.loadIcon("browse_images.png")};
            } else {
                m_FadePanel.icons = new ImageIcon[]{ResResource.loadIcon("new_xray.png"), ResResource.loadIcon("export_images.png"), ResResource.loadIcon("browse_images.png")};
            }

            add(m_FadePanel);
        // Read after the UI is built; getPrinter checks this port each time it is asked for a
        // connection.
        this.m_PlanScanCmdPort = CLocalSettings.getIntVal(550);
        // Listens to the unit connected at startup. The application listener below adds a new
        // PlanScanControlListener for each unit connected later.
        m_listenedUnit = m_App.getConnectedUnit();
	if (m_listenedUnit != null) {
            RxLogWriter.writeLogMsg("CAD/CAM module connected to dental unit " + m_listenedUnit.getUnitName());
            m_listenedUnit.addEventListener(new PlanScanControlListener());
	}
        m_App.addAppListener(new RxAppListenerAdapter() {
            @Override
            public void dentalUnitConnected(LocalUnit newConnectedUnit) {
                if (newConnectedUnit != null)
                {
                    m_listenedUnit = newConnectedUnit;
                    RxLogWriter.writeLogMsg("CAD/CAM module connected to dental unit " + m_listenedUnit.getUnitName());
                    m_listenedUnit.addEventListener(new PlanScanControlListener());
                }
            }

        });
        m_CreateUIDone = true;
    }

    /**
     * Resets the defaults (open and inactivate visible, order items hidden) and then sets texts
     * and visibility for the selected node type. Open design only is shown for cases only when
     * design is licensed and hidden for STLs and orders.
     */
    private void updateMenuItems()
    {
        CadCamCaseTreeNode selectedNode = null;
        TreePath[] paths = m_ttcr.getSelectionPaths();
        if (paths != null && paths.length > 0)
        {
            for (TreePath path : paths)
            {
                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
            }

            m_openMenuItem.setVisible(true);
            m_inactivateItem.setVisible(true);
            m_viewOrderItem.setVisible(false);
            m_editOrderItem.setVisible(false);

            System.out.println("node: " + selectedNode.getNodeType());

            if(selectedNode != null && selectedNode.getNodeType() == 2)
            {
               m_openMenuItem.setText(ResImg3D.L_VIEW_STL);
               m_openDesignOnlyMenuItem.setVisible(false);
               m_inactivateItem.setText(ResImg3D.L_INACTIVATE_STL);
               System.out.println("node: STL");
            }
            else if(selectedNode != null && selectedNode.getNodeType() == 1)
            {
                if(m_designLicensed)
                    m_openMenuItem.setText(ResImg3D.L_OPEN_RESTORATION);
                else
                    m_openMenuItem.setText(ResImg3D.L_OPEN_SCAN_ONLY);
               m_openDesignOnlyMenuItem.setVisible(m_designLicensed);
               m_inactivateItem.setText(ResImg3D.L_INACTIVATE_RESTORATION);
               System.out.println("node: CASE");
            }
            else if(selectedNode != null && selectedNode.getNodeType() == 4)
            {
               m_openMenuItem.setVisible(false);
               m_openDesignOnlyMenuItem.setVisible(false);
               m_inactivateItem.setVisible(true);
               m_inactivateItem.setText(ResImg3D.L_INACTIVATE_ORDER);
               m_viewOrderItem.setVisible(true);
               m_editOrderItem.setVisible(true);
               System.out.println("node: ORDER");
            }
            else
            {
                m_openMenuItem.setText(ResImg3D.L_OPEN);
                m_inactivateItem.setText(ResImg3D.L_INACTIVATE);
                System.out.println("FAILED to open selected Case node. Selected node NULL or NODE_TYPE not specified?");
            }
            System.out.println("node: " + selectedNode.getNodeType() + " menus set");
        }
    }

    /**
     * Writes each PDF attached to the selected order to the temp folder as "<order name>.pdf" and
     * opens it with the desktop viewer. Non-order nodes are ignored.
     */
    private void viewOrderPdf(CadCamCaseTreeNode selectedNode)
    {
        if (selectedNode != null && selectedNode.getNodeType() == 4)
        {
            CadCamOrder orderObj = selectedNode.getCadCamOrderObj();
            Integer ordNum = selectedNode.getOrderObjectOrdNum();
            String orderName = orderObj.getOrderName();

            /**
             * Check if the output file is in use:
             */
            String outPath = FileTools.getTempDir() + orderName + ".pdf";
            File outFile = new File(outPath);
            // If a viewer still holds the previous copy, the user is told and nothing is written.
            if (outFile.exists() && outFile.isFile() && isFileLocked(outFile))
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                                              "Cannot open file for viewing. Make sure that the file is not currently in use", ResApp.T_CADCAM,
                                              JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            CImage mainWithAttachments = selectedNode.getCImage();
            try {
                
                /**
                 * Retrieve all pdfs of the order
                 */
                ArrayList<CImage> pdfcimages = fetchChildBinaryCImagesBySubtype(mainWithAttachments, 141);
                // Every PDF of the order goes to the same path, so when there are several, each
                // write replaces the file opened just before.
                for(CImage pdfImage : pdfcimages)
                {
                    byte bytes[] = fetchRelatedCImageBinaryData(pdfImage);
                    if (bytes != null && bytes.length > 0)
                    {
                        FileTools.writeByteArr(outPath, bytes, false);
                        if (outFile.exists())
                        {
                            // The canonical path has the platform's separators, which both the
                            // desktop call and the shell fallback need.
                            outPath = outFile.getCanonicalPath(); //returns path with correct slashes (/ or \ for WIN)
                            System.out.println("CAD/CAM module: attachment/pdf:calling desktop:" + outPath);


                            if(outFile.exists())
                            {
                                try
                                {
                                    //Attempt to open pdf file viewer
                                    Desktop.getDesktop().open(new File(outPath));                                            
                                }
                                catch (Exception e)
                                {
                                    try
                                    {
                                        // In the shell fallback the quoted "view" fills the
                                        // window-title slot of start, so the quoted path is
                                        // treated as the file to open rather than as a title.
                                        String cmd = "cmd /c start \"view\" \"" + outPath + "\"";                                                    
                                        System.out.println(cmd);
                                        Runtime.getRuntime().exec(cmd);
                                    } catch (Exception e1)
                                    {
                                    }
                                }
                            }
                        }
                        System.out.println("CAD/CAM module: attachment/pdf:return from desktop");
                    }
                    else
                    {
                        System.out.println("No pdf binary data found from selected main object");
                    }
                }
            } catch (IOException e)
            {
                e.printStackTrace(System.out);
            } catch (Exception e)
            {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Reports a file as locked when it cannot be opened for writing. Opening a FileOutputStream
     * without append truncates an existing file to zero length.
     */
    private boolean isFileLocked(File file)
    {
        FileOutputStream fs = null;
        boolean locked = false;
        try
        {
            fs = new FileOutputStream(file);
        } catch (IOException e)
        {
            locked = true;
        }
        finally
        {
            if (fs != null)
            {
               try
               {
                  fs.close();
                  fs = null;
                }
               catch (IOException ex)
               {
                  ex.printStackTrace(System.out);
                }
          }
        }
        return locked;
    }

    /**
     * Loads the attachment record by ID with status 1 and type 9 and then fetches its original
     * bytes. It returns null when the byte fetch throws; failures loading the record propagate to
     * the caller.
     */
    private byte[] fetchRelatedCImageBinaryData(CImage imgToCheck) throws RemoteException, Exception {
        byte[] arr = null;
        CImage mainWithAttachments = null;
        ImageInfo info = new ImageInfo();
        info.setStatus(1);
        info.setImageType(9);
        info.setImageID(imgToCheck.getImageID());//pdf CImage
        mainWithAttachments = m_App.getImagingProxy().getCImage(info, false, false);
        try {
            arr = m_App.getImagingProxy().getOrigImageData(mainWithAttachments);
        } catch (Exception exc) {
            exc.printStackTrace(System.out);
        }
        return arr;
    }

    /**
     * Finds attachments bound to a parent by querying attribute 625, which
     * saveOrderFileAsBinaryImage writes with the parent's image ID. Each hit is loaded as type 9
     * and kept only if its subtype matches, so one parent's order files (140) and PDFs (141) can
     * be told apart. It returns an empty list when nothing is bound.
     */
    private ArrayList<CImage> fetchChildBinaryCImagesBySubtype(CImage nonBinaryMain, int subType) throws RemoteException, Exception
    {
        ArrayList<CImage> attachments = new ArrayList<CImage>();
        ImageAttrib attribQuery = new ImageAttrib();
        attribQuery.setStatus(1);
        attribQuery.setAttribType(625);
        attribQuery.setIntValue(nonBinaryMain.getImageID());
        LinkedList<ImageAttrib> attribs = m_App.getImagingProxy().selectImageAttrib(attribQuery);
        if (attribs != null && attribs.size() > 0)
        {
            for (ImageAttrib att : attribs)
            {
                ImageInfo info = new ImageInfo();
                info.setStatus(1);
                info.setImageType(9);
                info.setImageSubType(subType);
                info.setImageID(att.getImageID());//pdf CImage
                CImage attatchmentImage = m_App.getImagingProxy().getCImage(info, false, false);
                if(attatchmentImage != null && attatchmentImage.getImageSubType() == subType)
                {
                     attachments.add(attatchmentImage);
                }
            }
        }
        return attachments;
    }

    /**
     * Only prints a message; it does not start any process.
     */
    private void onLaunchCadCamScanBody()
    {
        System.out.println("ScanBody design launch not implemented");
    }

    /**Port for PlanScan direct commands*/
    public int getPlanScanCmdPort() {
        return m_PlanScanCmdPort;
    }

    /**
     * Close command connection safely
     */
    private void closePlanScanCmdConnector() {
        try {
            if (m_PlanScanCmdSocket != null) {
                m_PlanScanCmdSocket.close();
                m_PlanScanCmdSocket = null;
                RxLogWriter.writeLogMsg("CAD/CAM Module: Successfully closed PlanScan Control connection");
            }
        } catch (IOException e) {
            RxLogWriter.writeLogMsg("CAD/CAM Module: Error on closing PlanScan Control connection", e);
        }
    }
    
    // For PlanScan Control - Listener
    class PlanScanControlListener implements ILocalUnitEventListener {

        /**
         * Connect timeout in milliseconds.
         */
        final int TIMEOUT = 2000;

        PrintWriter m_stringWriter;

        public PlanScanControlListener() {
            // Creating a listener sets the module-wide socket field to null, so the next
            // getPrinter call connects afresh.
            m_PlanScanCmdSocket = null;
            m_stringWriter = null;
        }

        /**
         * Returns null when no port is configured. It reuses the writer while the socket exists,
         * reports connected and has a writer; otherwise it connects to localhost on the port
         * within TIMEOUT and wraps the stream in an auto-flushing PrintWriter. A failed connect is
         * logged and yields null, so that command is dropped.
         */
        private synchronized PrintWriter getPrinter() {
            if (m_PlanScanCmdPort <= 0) {
                return null;
            } else if (m_PlanScanCmdSocket != null && m_PlanScanCmdSocket.isConnected() && m_stringWriter != null) {
                return m_stringWriter;
            }
            try {
                m_PlanScanCmdSocket = new Socket();
                m_PlanScanCmdSocket.connect(new InetSocketAddress("localhost", m_PlanScanCmdPort), TIMEOUT);
                m_stringWriter = new PrintWriter(m_PlanScanCmdSocket.getOutputStream(), true);
                RxLogWriter.writeLogMsg("CAD/CAM Module: Successfully opened PlanScan Control connection");
                return m_stringWriter;
            } catch (IOException e) {
                RxLogWriter.writeLogMsg("CAD/CAM Module: Could not open PlanScan Control connection : Port: " + m_PlanScanCmdPort, e);
                return null;
            }
        }

        /**
         * Activation opens the connection eagerly and deactivation closes it. The four scan events
         * map to command strings that are sent after the switch, reconnecting if needed; for
         * example a toggle event writes the line "cmd=togglescan". Other event types leave the
         * command empty and send nothing.
         */
        @Override
        public void eventReceived(LocalUnitEvent event) {
            LocalUnitEvent.Types type = event.getType();
            String command = "";
            switch (type) {
                case PLANSCAN_ACTIVATED:
                    getPrinter();
                    break;
                case PLANSCAN_DEACTIVATED:
                    closePlanScanCmdConnector();
                    break;
                case PLANSCAN_TOGGLE_SCAN:
                    command = "cmd=togglescan";
                    break;
                case PLANSCAN_CREATE_MODEL:
                    command = "cmd=createmodel";
                    break;
                case PLANSCAN_STATUS_UP:
                    command = "cmd=statusup";
                    break;
                case PLANSCAN_STATUS_DOWN:
                    command = "cmd=statusdown";
                    break;
                case CONNECTION_LOST:
                    // Detaches from the unit so no more events arrive. m_listenedUnit stays null
                    // until the application reports a newly connected unit.
                    if (m_listenedUnit != null)
                        m_listenedUnit.removeEventListener(this);
                    m_listenedUnit = null;
                    try {
                        if (m_stringWriter != null)
                        {
                            m_stringWriter.close();
                            m_stringWriter = null;
                        }
                        
                        closePlanScanCmdConnector();							
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("CAD/CAM Module: Exception while closing connection for PlanScan messages", e);
                    }
                    RxLogWriter.writeLogMsg("CAD/CAM Module:Connection to dental unit lost", true);
                    break;

            }

            if (!command.equals("")) {
                PrintWriter printer = getPrinter();
                if (printer != null) {
                    printer.println(command);
                    printer.flush();
                    RxLogWriter.writeLogMsg("CAD/CAM Module: Sending DentalUnitEvent through PlanScan Control : " + type.toString());
                }
            }
        }

    }

    /**
     * Button action that remembers one export id, so dispatch does not depend on where the button
     * sits in the export section.
     */
    class ExportAction extends AbstractAction {

        int exportActionId = 0;

        public ExportAction(int actionid) {
            exportActionId = actionid;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            onExport(exportActionId);
        }
    }

    /**
     * Collects what the selection offers, refuses actions while the case is being stored, and then
     * runs the export given by actionId. An STL node contributes itself and its parent case. A
     * case node contributes all its STLs, the first PDF of each order and attachment flags read
     * from its attributes. An order node contributes its parent case, the order image and object
     * and its first PDF.
     */
    private void onExport(int actionId) {
        int licDaysLeft_scan = m_App.getModuleOrFeatureExpirationDays(31);
        int licDaysLeft_design = m_App.getModuleOrFeatureExpirationDays(32);
        // Blocked only when both scan and design licenses have run out and feature 57 is licensed:
        // scan at 0 days, design at -5 and feature 57 present stops here, while the same days
        // without feature 57 continue.
        if ((licDaysLeft_scan < 1) && (licDaysLeft_design < 1) && m_App.isModuleOrFeatureLicensed(57)) {
            JOptionPane.showMessageDialog(this,
                    ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, "This function is currently not available due to expired license(s)",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        boolean exportPly = false;
        boolean exportPts = false;
        boolean export3Oxz = false;
        boolean exportSummaryXml = false;
        boolean exportOrderFile = false;
        ArrayList<CImage> pdfcimages = new ArrayList<CImage>();
        CImage caseOrFolderMainImage = null;
        CImage attachmentMainOrderImage = null;
        CImage pdfAttachmentImage = null;
        CadCamCaseTreeNode selectedNode = null;
        TreePath[] paths = m_ttcr.getSelectionPaths();
        ArrayList<ExportableStl> sTLs = new ArrayList<ExportableStl>();
        CadCamOrder orderObj = null; //IF attachment/pdf export is triggered from "open in Order Form editor" 
        if (paths != null && paths.length > 0) {
            //Get current selected node:
            for (TreePath path : paths) {
                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
            }
            //If selected row is a Restoration STL = Only one row
            if (selectedNode != null && selectedNode.getNodeType() == 2) {
                CImage stlImage = selectedNode.getCImage();
                if (stlImage != null) {
                    sTLs.add(new ExportableStl(stlImage, null));
                    // Attribute 1121 marks a PLY attachment; exportCaseFilesToDir later writes
                    // binary subtype 1121 as the .ply file.
                    if(!exportPly && stlImage.getAttrib(1121) != null)
                        exportPly = true;
                }
                // updateCaseList adds STL nodes directly under their case node, so the parent
                // carries the case image.
                caseOrFolderMainImage = ((CadCamCaseTreeNode)  selectedNode.getParent()).getCImage();
            } 
            else if (selectedNode != null && selectedNode.getNodeType() == 1)
            {
                //Also case top row included
                caseOrFolderMainImage = selectedNode.getCImage();
                for (int i = 0; i < selectedNode.getChildCount(); i++) {
                    //Find all STLs for the case
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectedNode.getChildAt(i);
                    CadCamCaseTreeNode stlNode = (CadCamCaseTreeNode) node;
                    if (stlNode.getNodeType() == 2) {
                        CImage stlImage = stlNode.getCImage();
                        if (stlImage != null) {
                            sTLs.add(new ExportableStl(stlImage, null));
                            if(!exportPly && stlImage.getAttrib(1121) != null)
                                exportPly = true;
                        }
                    }
                    // List the first pdf of each order:
                    else if (stlNode.getNodeType() == 4)
                    {
                        CImage pdfAttachmentNode = stlNode.getCImage();
                        ArrayList<CImage> pdfcimagesForMain = null;
                        try {
                            // Only the first PDF of each order is exported.
                            pdfcimagesForMain = fetchChildBinaryCImagesBySubtype(pdfAttachmentNode, 141);
                            if (pdfcimagesForMain != null && pdfcimagesForMain.isEmpty() == false)
                                pdfcimages.add(pdfcimagesForMain.get(0));
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    }
                }
                if(caseOrFolderMainImage != null)
                {
                    //Determine case attachment export based on content
                    ImageAttrib caseAttrib = caseOrFolderMainImage.getAttrib(1200);
                    if (caseAttrib != null && caseAttrib.getIntValue() >= 0)
                        exportPts = true;
                    caseAttrib = caseOrFolderMainImage.getAttrib(1102);
                    
                    if (caseAttrib != null && caseAttrib.getIntValue() > 0)
                        exportSummaryXml = true;

                    caseAttrib = caseOrFolderMainImage.getAttrib(1105);
                    if (caseAttrib != null && caseAttrib.getIntValue() > 0)
                        export3Oxz = true;
                    
                    // A 1122 attachment sets exportOrderFile, which, like export3Oxz, turns on the
                    // 3oxz filter in the export chooser.
                    if(caseOrFolderMainImage.getAttrib(1122) != null)
                        exportOrderFile = true;
                }
            } else if (selectedNode != null && selectedNode.getNodeType() == 4)
            {
                caseOrFolderMainImage = ((CadCamCaseTreeNode)  selectedNode.getParent()).getCImage();
                attachmentMainOrderImage = selectedNode.getCImage();
                orderObj = selectedNode.getCadCamOrderObj();
                ArrayList<CImage> pdfcimagesForMain = null;
                try {
                    pdfcimagesForMain = fetchChildBinaryCImagesBySubtype(attachmentMainOrderImage, 141);
                    if(pdfcimagesForMain != null && pdfcimagesForMain.isEmpty() == false )
                        pdfcimages.add(pdfcimagesForMain.get(0));
                } catch (Exception e)
                {
                    e.printStackTrace(System.out);
                }
            }
        }

        //Determine in advance if a saving process is active for the case:
        boolean savingInProgress = false;
        boolean savingZipFilesInProgress = false;
        if(caseOrFolderMainImage != null)
        {
            // Attribute 1103 is the string compared against each launcher's scan id.
            String caseId = caseOrFolderMainImage.getStringAttrib(1103);
            savingInProgress = isLauncherForCaseWaitingStlImport(caseId);
            savingZipFilesInProgress = isLauncherForCaseWaitingZipImport(caseId);
        }
        
        // Equality operators group from the left, so this reads (actionId == 4) == false: every
        // action except DDX stops here when nothing usable is selected.
        if (actionId == EXPORT_ACTION_DDX == false)
        {
            /**Check that something has been selected*/
            if (caseOrFolderMainImage == null && (sTLs == null || sTLs.size() < 1) && orderObj == null) {
                RxLogWriter.writeLogMsg("No rows were selected in CAD/CAM Case/STL list for export.");
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.L_NO_STLS_SELECTED_EXPORT, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
        // Refused when feature 51 is licensed or the case's model files are still being stored;
        // otherwise the user picks a writable folder and exportCaseFilesToDir writes the chosen
        // kinds, into a patient subfolder when m_usePatientName is above zero.
        if (actionId == EXPORT_ACTION_3D_MODEL) {
            boolean useAutoExport = m_App.isModuleOrFeatureLicensed(51);
            boolean showControls = true;
            if (useAutoExport)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                showControls = false;
            }
            if(showControls && savingInProgress)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), "Model files saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                showControls = false;
            }
            if (showControls)
            {
                //Select single dir for all the attachments
                File dirSelect = getExportPathSelection(sTLs, exportPly, exportPts, exportSummaryXml, export3Oxz, exportOrderFile, pdfcimages != null && !pdfcimages.isEmpty());
                if(dirSelect != null)
                {
                    if(dirSelect.canWrite())
                    {
                        exportCaseFilesToDir(sTLs, caseOrFolderMainImage, dirSelect, m_usePatientName > 0, pdfcimages);
                    }
                    else
                    {
                        JOptionPane.showMessageDialog(m_App.getMainFrame(),
                                "No write permission in selected folder. Please select another folder.", 
                                ResImg3D.MSG_WARNING,
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                    
                }
            }
        }
        if (actionId == EXPORT_ACTION_CLOUD) 
        {
            // Cloud export waits for the zip-import phase as well, because it sends whole case
            // content.
            if(savingZipFilesInProgress) //No export allowed before the case is fully saved
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), "Saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            ArrayList<Integer> stlCImageList = new ArrayList<Integer>();
            for (ExportableStl stl : sTLs) {
                stlCImageList.add(stl.getImageId());
            }
            if ( caseOrFolderMainImage == null && (stlCImageList == null || stlCImageList.size() <= 0))
            {
                //No object to export
                RxLogWriter.writeLogMsg("Found NO STLs for cloud export.");
            } else
            {
                ensure3DModuleInited();//Init the 3D module if needed
                RxLogWriter.writeLogMsg("Found " + stlCImageList.size() + " STLs for cloud export.");
                // For an order node the case image is withheld, so only that order's PDF and an
                // empty STL list are sent.
                boolean orderOnly = selectedNode.getNodeType() == 4;
                m_3DModule.onCloudExport(true, (orderOnly?null:caseOrFolderMainImage), stlCImageList, pdfcimages);
            }
        }
        if (actionId == EXPORT_ACTION_IPHONE) {
            
            if(savingInProgress)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), "Model files saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            // Only the first STL is sent. Its preview comes from the stored thumbnail, or, when
            // that cannot be decoded, from a placeholder icon chosen by attribute 1100.
            if (sTLs != null && sTLs.size() > 0) {
                CDecodedImage image = null;
                BufferedImage preview = null;
                int selectedID = sTLs.get(0).getImageId();
                // ExportableStl reports 0 when it has no image, so this also catches a missing
                // image.
                if (selectedID < 1)
                {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                ImageInfo info = new ImageInfo();
                info.setImageID(selectedID);
                CImage cimg = null;
                try {
                    cimg = m_App.getImagingProxy().getCImage(info, false, true);
                    if (cimg.getSurfaceScanImage()== null) {
                        //Reload with surface scan data if missing
                        cimg = m_App.getImagingProxy().getCImage(info, true, false);
                    }
                    image = new CDecodedImage(cimg);
                    // ImageIO.read returns null for bytes it has no reader for, which leads to the
                    // placeholder branch below.
                    preview = ImageIO.read(new ByteArrayInputStream(cimg.getArrImage()));
                } catch (Exception ex) {
                    RxLogWriter.writeLogMsg("Image or thumbnail load failed: " + ex.getMessage());
                }
                //Run export overlay
                SendToiPhoneDlg dlgApp = null;
                // Attribute 1100 values 5, 6, 4, 3 and 1 pick the matching VolumePreview icon, any
                // other value the restoration icon, and a missing attribute the generic STL icon;
                // the icon is copied into an ARGB image of its size.
                if (preview == null && cimg != null) {
                    System.out.println("Img3DModule:onSendToiPhone:No preview image");
                    ImageIcon imgReplace = null;
                    ImageAttrib postop = cimg.getAttrib(1100);
                    if (postop != null) {
                        int newPos = postop.getIntValue();
                        if (newPos == 5) {
                            imgReplace = VolumePreview.m_CadCamPreop;
                        } else if (newPos == 6) {
                            imgReplace = VolumePreview.m_CadCamPrep;
                        } else if (newPos == 4) {
                            imgReplace = VolumePreview.m_CadCamOpposing;
                        } else if (newPos == 3) {
                            imgReplace = VolumePreview.m_CadCamBuccal;
                        } else if (newPos == 1) {
                            imgReplace = VolumePreview.m_CadCamBite;
                        } else {
                            imgReplace = VolumePreview.m_CadCamRestoration;
                        }
                    } else {
                        imgReplace = VolumePreview.m_STLImage;
                    }
                    preview = new BufferedImage(imgReplace.getIconWidth(), imgReplace.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2d = preview.createGraphics();
                    g2d.drawImage(imgReplace.getImage(), 0, 0, null);
                    g2d.dispose();
                }
                dlgApp = new SendToiPhoneDlg(m_App, m_App.getMainFrame(), image, preview, m_App.getLocalSettings(), m_patient);
                dlgApp.setVisible(true);
            }
        }
        // Has the same feature 51 refusal as the 3D model export and waits for zip import. It
        // skips the empty-selection check, so it can start with no STLs and no case.
        if (actionId == EXPORT_ACTION_DDX)
        {
            boolean useAutoExport = m_App.isModuleOrFeatureLicensed(51);
            boolean showControls = true;
            if (useAutoExport)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_NO_PLANCAD_STL_EXPORT, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                showControls = false;
            }
            
            if(showControls && savingZipFilesInProgress)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), "Saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                showControls = false;
            }
            
            if (showControls)
            {
                ArrayList<Integer> stlCImageList = new ArrayList<Integer>();
                for (ExportableStl stl : sTLs) {
                    stlCImageList.add(stl.getImageId());
                }
                ensure3DModuleInited(); //Init the 3D module if needed
                RxLogWriter.writeLogMsg("Found " + stlCImageList.size() + " STLs for DDX export.");
                m_3DModule.beginDDXExport(true, stlCImageList, caseOrFolderMainImage, this);
            }
        }
        
        // An order node supplies its image, object and first PDF, so the form edits that order.
        // For a case or STL selection these stay null and the form receives only the case image.
        if(actionId == EXPORT_ACTION_ORDER)
        {
            System.out.println("Open order form dlg");
            ArrayList<CImage> pdfImages = null;
            try {
                try {
                    /**
                     * Use the first pdf attachment of the selected order
                     */
                    if(attachmentMainOrderImage !=null)
                    {
                        pdfImages = fetchChildBinaryCImagesBySubtype(attachmentMainOrderImage, 141);
                    }
                } catch (RemoteException ex) {
                    ex.printStackTrace(System.out);
                }
                if(pdfImages != null && pdfImages.size() > 0)
                    pdfAttachmentImage = pdfImages.get(0);
                
                CadCamOrderForm form = new CadCamOrderForm( m_App.getMainFrame(), this, m_App.getImagingProxy(), m_App.getBaseProxy(), 
                                                            caseOrFolderMainImage, 
                                                            attachmentMainOrderImage, pdfAttachmentImage,
                                                            false, true, orderObj, 
                                                            m_patient, m_App.getCurrentUser());
                form.setVisible(true);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

        // On macOS the warning is shown but the launch still proceeds.
        if(actionId == EXPORT_ACTION_PREMIUM_LAUNCH)
        {
            
            if(savingInProgress)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), "Model files saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            if (RxTools.isMacOS()) {
                JOptionPane.showMessageDialog(m_3DModule, ResImg3D.MSG_FEATURE_NOT_IN_MAC_OS, ResApp.T_CADCAM, JOptionPane.WARNING_MESSAGE);
            }
            
            launchPlanCadPremium(sTLs, caseOrFolderMainImage);
        }
        
        if(actionId == EXPORT_ACTION_ORTHO_LAUNCH)
        {
            if(savingInProgress)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(), "Model files saving in progress for the selected case. Please try again in a moment.", ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            if (RxTools.isMacOS()) {
                JOptionPane.showMessageDialog(m_3DModule, ResImg3D.MSG_FEATURE_NOT_IN_MAC_OS, ResApp.T_CADCAM, JOptionPane.WARNING_MESSAGE);
            }
            
            onLaunchOrthoStudio(sTLs);
        }
    }

    /**
     * Finds the launch target by its fixed name, reads the export folder and STL option from its
     * command line, exports the case into that folder and then runs the target's executable and
     * waits for it to exit. Without a matching target the user is asked to configure one.
     */
    private void launchPlanCadPremium(ArrayList<ExportableStl> sTLs, CImage caseImage)
    {
        String dirPath = "C:\\planmeca-export\\";
        File exportDir = null;
        LinkedList<String> cmds = new LinkedList<String>();
        LaunchTarget premiumLaunchTarget = null;
        for(LaunchTarget target : DbTools.getLaunchTargets(m_App.getBaseProxy(), 0))
        {
            if ("PRESET_PLANCAD_PREMIUM".equals(target.getName()))
            {
                premiumLaunchTarget = target;
                break;
            }
        }

        if(premiumLaunchTarget != null)
        {
            try
            {
                long start = new Date().getTime();
                // ProcessBuilder keeps the list it is given without copying it, so the executable
                // path appended to cmds just before start is what runs. The options parsed below
                // steer the export here; they are not passed to the process.
                ProcessBuilder builder = new ProcessBuilder(cmds);
                File log = new File("log");
                builder.redirectErrorStream(true);
                // The child's error stream is merged into its output and both are discarded.
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);

                String cmd = premiumLaunchTarget.getCommandLine();
                Scanner scanner = new Scanner(cmd);
                // A token is either a double-quoted run or a run of non-space characters. For
                // -dir=D:\out -export_stls the folder becomes D:\out and STL export is turned on;
                // without a -dir token, C:\planmeca-export\ is used.
                Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
                boolean exportStls = false;
                String param = null;
                while( (param=scanner.findInLine(pattern)) != null)
                {
                    System.out.println("Param: " + param);
                    if(param.toLowerCase().contains("-dir"))
                    {
                        String[] values = param.split("=");
                        if(values != null && values.length>1)
                            dirPath =values[1];
                    }
                    else if(param.toLowerCase().contains("-export_stls"))
                    {
                        exportStls = true;
                    }
                }
                exportDir = new File(dirPath);
                if(exportDir.isDirectory() == false)
                    exportDir.mkdirs();
               
                // Fixed selection for this launch: STLs as the command line asks, PLY, PTS and
                // summary XML on, 3oxz and order PDFs off, with a patient-named subfolder.
                m_exportSTLs = exportStls;
                m_exportPLYs = true;
                m_exportPTSs = true;
                m_export3OXZ = false;
                m_exportSummaryXML = true;
                m_exportOrderPDF = false;
                exportCaseFilesToDir(sTLs, caseImage, exportDir, true, null);
                
                String path = premiumLaunchTarget.getPath();
                // Surrounding quotes are stripped so the File is built from a plain path; the
                // working directory is the executable's folder.
                if (path.startsWith("\"")) {
                    path = path.substring(1, path.length());
                }
                if (path.endsWith("\"")) {
                    path = path.substring(0, path.length() - 1);
                }
                builder.directory(new File(path).getParentFile());
                cmds.add(path);

                Process process = builder.start();
                System.out.println("WAITING:" + process);
                // waitFor blocks the calling thread until the program exits. Exit code 3 within
                // 1500 ms of the start is reported as a failed launch.
                int exitCode = process.waitFor();
                long end = new Date().getTime();
                long time = end - start;
                if (exitCode == 3 && time < 1500) {
                    System.out.println("PlanCAD Premium launch failed: " + exitCode);
                }
                
            } catch (InterruptedException e)
            {
                e.printStackTrace(System.out);
            } catch (Exception e)
            {
                e.printStackTrace(System.out);
            }
        }
        else
        {
            System.out.println("Please determine launch target for PRESET_PLANCAD_PREMIUM");
            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.MSG_DETERMINE_LAUNCH_TARGET+" 'PRESET_PLANCAD_PREMIUM'", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
        }
        
        
    }
    /**
     * Export complete case/[folder of STLs] with all attachments
     * @param sTLs STLs to export
     * @param mainCase case image holding the attachments
     * @param dirSelect target directory
     * @param addPatientName export into a patient named sub folder
     * @param pdfAttachments order pdfs to export
     */
    private void exportCaseFilesToDir(ArrayList<ExportableStl> sTLs, CImage mainCase, File dirSelect, boolean addPatientName, ArrayList<CImage> pdfAttachments)
    {
        if (dirSelect != null)
        {
            if (dirSelect != null && !dirSelect.exists() || !dirSelect.isDirectory())
            {
                dirSelect.mkdirs();
            }
            // The next export chooser opens in this folder.
            m_modelExportDir = dirSelect; //Update working dir to new dir

            if (dirSelect.isDirectory())
            {
                // The subfolder is LASTNAME_FIRSTNAME in upper case, for example DOE_JANE; a
                // missing last name gives _JANE, and it is skipped when both names are missing.
                if(addPatientName)
                {
                    String folderPrefix = "";
                    if(m_patient.getLastName() != null)
                        folderPrefix = folderPrefix + m_patient.getLastName().toUpperCase().trim();
                    if(m_patient.getFirstName() != null)
                        folderPrefix = folderPrefix + "_" + m_patient.getFirstName().toUpperCase().trim();
                    if(folderPrefix != null && folderPrefix.length() > 0)
                    {
                        String patf = dirSelect.getAbsolutePath() + FileTools.getFileSeparator() + folderPrefix;
                        dirSelect = new File(patf);
                        if(dirSelect.exists() == false || dirSelect.isDirectory() == false)
                            dirSelect.mkdirs();
                    }
                }
                
                if (sTLs != null)
                {
                    for (ExportableStl stl : sTLs)
                    {
                        File outputFile;
                        File outputPlyFile;
                        CImage cim = stl.getCimage();
                        String folderPrefix = "";

                        // The STL and PLY share one base name: attribute 2, or "<image
                        // id>(STL_export<date-time>)" when that is missing. Each extension is made
                        // unique on its own, so prep.stl can pair with prep (2).ply.
                        String filename = cim.getStringAttrib(2);
                        String ext = ".stl";
                        String pext = ".ply";
                        if (filename != null)
                        {
                            folderPrefix = folderPrefix + dirSelect + FileTools.getFileSeparator() + filename ;
                        } else
                        {
                            folderPrefix = folderPrefix + dirSelect + FileTools.getFileSeparator() + cim.getImageID() + "(STL_export" + RxTimeTools.getDateTimeString() + ")" ;
                        }
                        outputFile = checkForIdenticalFilenames(folderPrefix, ext);
                        outputPlyFile = checkForIdenticalFilenames(folderPrefix, pext);
                        // exportExportableStl writes to the file stored on the ExportableStl, so
                        // it has to be set first.
                        stl.setExportFile(outputFile);
                        
                        if(m_exportSTLs)
                        {
                            exportExportableStl(stl);
                        }
                        
                        if(m_exportPLYs)
                        {
                            exportBinAttachmentForCimage(cim, outputPlyFile, 1121);
                        }
                    }
                }
                
                if (m_exportPTSs && mainCase != null)
                {
                    //Determine PTS count:
                    int ptsAmount = mainCase.getIntAttrib(1200);
                    // Attribute 1200 gives the count; margin i is binary subtype 1201 + i, named
                    // from string attribute 1251 + i. A count of 2 writes subtypes 1201 and 1202
                    // under the names in 1251 and 1252.
                    String ptsFilename= ".pts";
                    String folderPrefix;
                    for (int i = 0; i < ptsAmount; i++)
                    {
                        int attrTypeId = 1201 + i;
                        folderPrefix = "";


                        String storedFileName = mainCase.getStringAttrib(1251 + i);
                        storedFileName = CadCamLauncher.getFilenameBase(storedFileName);
                        folderPrefix = folderPrefix + dirSelect + FileTools.getFileSeparator() + storedFileName;

                        File outPfile = checkForIdenticalFilenames(folderPrefix, ptsFilename);
                        exportBinAttachmentForCimage(mainCase, outPfile, attrTypeId);
                    }
                }

                if (m_export3OXZ && mainCase != null)
                {
                    String ext = ".3oxz";
                    String ext2 = ".xml";

                    ImageAttrib order3oxzAttachment = mainCase.getAttrib(1122);
                    String outFolder = dirSelect.getAbsolutePath();
                    //Create dir if needed
                    if(m_exportSummaryXML)
                    {
                        // When the main summary XML is also written, the 3oxz and its summary go
                        // into a fixed subfolder so the two .xml files do not meet in one folder.
                        outFolder = dirSelect + FileTools.getFileSeparator() + "export_3Shape";
                        File expDir = new File(outFolder);
                        if(expDir.exists() == false)
                        {
                            expDir.mkdirs();
                        }
                    }

                    //Export 3oxz if present, as order.3oxz
                    if(order3oxzAttachment != null)
                    {
                        // The order file name is fixed as "order", passed through the same
                        // base-name helper as the other names.
                        String stableFilename = "order.3oxz";
                        stableFilename = CadCamLauncher.getFilenameBase(stableFilename);
                        File output3OXZ = checkForIdenticalFilenames(outFolder + FileTools.getFileSeparator() + stableFilename, ext);
                        exportBinAttachmentForCimage(mainCase, output3OXZ, 1122);
                    }
                    
                    // Save shape summary (info .xml):
                    exportSummaryFile(mainCase, outFolder, 1105, ext2);
                    
                }

                // Summary image ID from attribute 1102, written to the top export folder.
                if (m_exportSummaryXML && mainCase != null) {
                    String ext2 = ".xml";
                    // Save summary
                    exportSummaryFile(mainCase, dirSelect.getAbsolutePath(), 1102, ext2);
                }

                if (m_exportOrderPDF && pdfAttachments != null)
                {
                    String ext = ".pdf";
                    for(CImage orderP: pdfAttachments)
                    {
                        // Save PDF order
                        exportTypeBinaryCImage(dirSelect.getAbsolutePath(), ext, orderP.getImageInfo(), "order.pdf");
                    }
                }
            }
        }
    }

    /**
     * Export the attachment whose image id is stored in the given attribute of the case
     * @param caseImage case image
     * @param folderToCreate target folder
     * @param attribType attribute holding the attachment image id
     * @param fileType file extension
     */
    private void exportSummaryFile(CImage caseImage, String folderToCreate, int attribType, String fileType)
    {
        int summaryImageID = caseImage.getIntAttrib(attribType);
        if (summaryImageID > 0)
        {
            ImageInfo info = new ImageInfo();
            info.setImageID(summaryImageID);
            LinkedList<ImageInfo> infos = new LinkedList();
            try {
                infos = m_App.getImagingProxy().getImageInfos(info);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if(infos != null && infos.size() > 0)
            {
                //Save last found summary:
                exportTypeBinaryCImage(folderToCreate,
                        fileType, infos.getLast(),
                        "summary.xml");
            }
        }
    }

    
    /**
     * Write the binary content of an attachment image into the given folder
     * @param folderToCreate target folder
     * @param fileType file extension
     * @param attachmentImgInfo attachment image info
     * @param simpleNameToUse file name used when the attachment has no stored name
     */
    private void exportTypeBinaryCImage(String folderToCreate, String fileType, ImageInfo attachmentImgInfo, String simpleNameToUse)
    {
        CImage summaryImage = null;

        try {
            summaryImage = m_App.getImagingProxy().getCImage(attachmentImgInfo, false, false);
        } 
        catch (Exception e) 
        {
          e.printStackTrace(System.out);
        }

        if(summaryImage != null)
        {
            /**
             * Real filename:
             */
            String nameToUse = summaryImage.getStringAttrib(623); //Original filename of the attachment
            if(nameToUse == null || nameToUse.length() < 1)
                nameToUse = simpleNameToUse; 
            nameToUse = CadCamLauncher.getFilenameBase(nameToUse);
            String outFolder = folderToCreate + FileTools.getFileSeparator() + nameToUse;
            
            File outFile = checkForIdenticalFilenames(outFolder, fileType);
            
            byte bytes[] = null;
            try {
                bytes = m_App.getImagingProxy().getOrigImageData(summaryImage);
            }
            catch (Exception exc) 
            {
              exc.printStackTrace(System.out);
             }
            if(bytes != null && bytes.length > 0)
            {
                try
                {
                   FileTools.writeByteArr(outFile.getAbsolutePath(), bytes, false);
                }
                catch (Exception ex)
                {
                    RxLogWriter.writeLogMsg("Failed to export attachment file " + ex.getMessage());
                }
            }
            else
                RxLogWriter.writeLogMsg("Attachment content was missing " + summaryImage.getImageID());
        }

    }
    /**
     * Return Directory File where batch export should be done
     */
    private File getExportPathSelection(ArrayList<ExportableStl> list, boolean hasPlys, boolean hasPtsForStls, boolean hasExportXml, boolean has3oXZ, boolean hasXmlOrder, boolean hasPdf)
    {
        File ret = null;
        try
        {
            //export feature filter:
            m_exportSTLs = false;
            m_exportPLYs = false;
            m_exportPTSs = false;
            m_export3OXZ = false;
            m_exportSummaryXML = false;
            m_exportOrderPDF = false;

            ArrayList<String> allowedFileTypes = new ArrayList<String>();
            if(list.size() > 0)
            {
                allowedFileTypes.add("stl");
                m_exportSTLs = true;
            }

            if(hasPlys)
            {
                allowedFileTypes.add("ply");
                m_exportPLYs = true;
            }
            
            if(hasPtsForStls)
            {
                allowedFileTypes.add("pts");
                m_exportPTSs = true;
            }

            if(hasXmlOrder || has3oXZ)
            {
                allowedFileTypes.add("3oxz");
                m_export3OXZ = true;
            }

            if(hasExportXml)
            {
                allowedFileTypes.add("xml");
                m_exportSummaryXML = true;
            }
            
            if(hasPdf)
            {
                allowedFileTypes.add("pdf");
                m_exportOrderPDF = true;
            }

            String[] arr = allowedFileTypes.toArray(new String[allowedFileTypes.size()]);
            RxFileFilter newStlFilter = new RxFileFilter(arr, ResBase.L_ALL_MODEL_FILES);
            RxFileFilter stlOnlyFilter = new RxFileFilter(new String[]{"stl"}, "STL files");
            RxFileFilter threeOxzFilter = new RxFileFilter(new String[]{"3oxz"}, "3Shape export");
            // Filter shown only when summary XML exists together with PLY or PTS content; choosing
            // it exports just those three kinds.
            RxFileFilter msStlsFilter = new RxFileFilter(new String[]{"ply","pts","xml"}, "PlanCAD Premium export");
            RxFileFilter pdfFilter = new RxFileFilter(new String[]{"pdf"}, "Order Form(s) export");

            UITools.setSystemLookAndFeel();
            JFileChooser fc = new JFileChooser(m_modelExportDir);
            fc.setApproveButtonText(RxText.L_SELECT);
            fc.setDialogTitle(ResImg3D.L_FOLDER_TO_EXPORT_STLS);

            fc.addChoosableFileFilter(newStlFilter);
            if(list.size() > 0)
                fc.addChoosableFileFilter(stlOnlyFilter);
            if(hasXmlOrder || has3oXZ)
                fc.addChoosableFileFilter(threeOxzFilter);

            if(hasExportXml && (hasPlys || hasPtsForStls))
                fc.addChoosableFileFilter(msStlsFilter);

            if(hasPdf)
                fc.addChoosableFileFilter(pdfFilter);

            // Without an accept-all filter, every filter choice maps to a defined set of export
            // flags.
            fc.setAcceptAllFileFilterUsed(false);
            fc.setFileFilter(newStlFilter);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setMultiSelectionEnabled(false);
            fc.setDialogType(JFileChooser.SAVE_DIALOG);
            // Runs when the user switches filters and rebuilds the flags from the new filter's
            // extensions by substring test; picking "STL files", for example, leaves only
            // m_exportSTLs true.
            fc.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent pce) {

                    //Change export mode
                    m_exportSTLs = false;
                    m_exportPLYs = false;
                    m_exportPTSs = false;
                    m_export3OXZ = false;
                    m_exportSummaryXML = false;
                    m_exportOrderPDF = false;

                    RxFileFilter newFilter = (RxFileFilter) pce.getNewValue();
                    for (String fi : newFilter.getFilterExtensions())
                    {
                        if (fi.contains("stl"))
                        {
                            m_exportSTLs = true;
                        }
                        if (fi.contains("ply"))
                        {
                            m_exportPLYs = true;
                        }
                        if (fi.contains("pts"))
                        {
                            m_exportPTSs = true;
                        }
                        if (fi.contains("3oxz"))
                        {
                            m_export3OXZ = true;
                        }
                        if (fi.contains("xml")) 
                        {
                            m_exportSummaryXML = true;
                        }
                        if (fi.contains("pdf")) 
                        {
                            m_exportOrderPDF = true;
                        }
                    }
                }
            });
            fc.showDialog(this, ResImg.L_EXPORT);
            
            ret = fc.getSelectedFile();
        } catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        finally
        {
            UITools.setRomexisLookAndFeel();
        }
        return ret;

    }

    /**
     * Return next available filename, by adding a number in parentheses to the end of the filename
     * @param folderPrefix path and filename without extension
     * @param ext file extension
     */
    private File checkForIdenticalFilenames(String folderPrefix, String ext) {

        File ret = new File(folderPrefix + ext);
        int i = 2;
        while (ret.isFile()) {
            File get = new File(folderPrefix + " (" + i + ")" + ext);
            i++;
            ret = get;
        }
        return ret;
    }

    /**
     * Fetches the binary of the given subtype for the image. If nothing comes back no file is
     * written; fetch and write errors are printed.
     */
    private void exportBinAttachmentForCimage(CImage cImage, File exportFile, int imageSubType) {
        byte[] drawingBytes = null;

        try {
            drawingBytes = m_App.getImagingProxy().getImageSpecificBinaryFile(cImage, imageSubType);

        } catch (RemoteException ex) {
            ex.printStackTrace(System.out);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }

        if (drawingBytes != null) {
            try {
                RxLogWriter.writeLogMsg("Exporting bin attachment " + imageSubType + " to " + exportFile);
                FileTools.writeByteArr(exportFile.getAbsolutePath(), drawingBytes, false);
                
            } 
            catch (IOException e)
            {
                e.printStackTrace(System.out);
               
            }
        }
    }

    /**
     * An STL opens in the 3D module when feature 1 is licensed and a case opens as a restoration.
     * Order nodes end in the log message, as the popup hides Open for them.
     */
    private void openSelectedCaseOrSTL(boolean designOnly)
    {
        CadCamCaseTreeNode selectedNode = null;
        TreePath[] paths = m_ttcr.getSelectionPaths();
        if (paths != null && paths.length > 0)
        {
            for (TreePath path : paths)
            {
                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
            }
        }
        if (selectedNode != null && selectedNode.getNodeType() == 2)
        {
            if (m_App.isModuleOrFeatureLicensed(1))
            {
                ensure3DModuleInited();
                CImage im = selectedNode.getCImage();
                System.out.println("View stl image with id: " + im.getImageID());
                m_3DModule.setSelectedWithImage(im.getImageID());
            }
            else
            {
                JOptionPane.showMessageDialog(this, ResImg3D.TIP_3D_MODULE_NOT_LICENSED, ResImg3D.L_3D_MODULE_NOT_LICENSED, JOptionPane.WARNING_MESSAGE);
            }
        }
        else if (selectedNode != null && selectedNode.getNodeType() == 1)
        {
            onOpenRestoration(designOnly);
        }
        else
        {
            System.out.println("FAILED to open selected Case node. Selected node NULL or NODE_TYPE not specified?");
        }
    }

    /**
     * Deletes the temporary files of scans picked in StlSelectionDlg, logging any that cannot be
     * removed, and starts a new empty list.
     */
    public void deleteTempExportedSTLs()
    {
        if (m_exportableSTLs != null)
        {
            for (ExportableStl stl : m_exportableSTLs)
            {
                File exportFile = stl.getExportFile();
                if (exportFile != null && exportFile.isFile() && !exportFile.delete())
                {
                    RxLogWriter.writeLogMsg("FAILED to delete temporary STL file " + exportFile.getName());
                }
            }
            m_exportableSTLs = new ArrayList<ExportableStl>();
        }
    }

   
    
    /**
     * Dialog for selecting the STL and PTS files to import
     */
    class StlSelectionDlg extends RxDialog {

        /**
         * Crown and coping are each used for two rows and are told apart by file type.
         */
        static final int SELECT_PREP = 1;
        static final int SELECT_OPPOSING = 2;
        static final int SELECT_CROWN = 3;
        static final int SELECT_COPING = 4;
        final String FILE_TYPE_STL = "stl";
        final String FILE_TYPE_MARGIN = "pts";
        JPanel m_dlgBasePanel;

        int selectionMode = 0;

        public StlSelectionDlg(Frame parent, String title, int selectionMode) {
            super(parent, title, true, true);
            this.selectionMode = selectionMode;
            getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
            greateGUI();

            setLocationRelativeTo(parent);

        }

        /**
         * Builds the rows for the selection mode, with Done disabled until enableOkIfPossible
         * finds a complete set.
         */
        private void greateGUI() {
            JPanel comboContrainer;
            m_dlgBasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            comboContrainer = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            if (selectionMode == STL_SELECT_MODE_PREP_OPPOSING) {
                JPanel prepPanel = createStlImportPanel(SELECT_PREP, ResImg3D.L_PREP, FILE_TYPE_STL);
                JPanel opposingPanel = createStlImportPanel(SELECT_OPPOSING, ResImg3D.L_OPPOSING, FILE_TYPE_STL);
                comboContrainer.add(prepPanel);
                comboContrainer.add(Box.createVerticalStrut(6));
                comboContrainer.add(opposingPanel);
            } else if (selectionMode == STL_SELECT_MODE_MILL_COPING) {
                JPanel crownPanel = createStlImportPanel(SELECT_CROWN, ResImg3D.L_CROWN, FILE_TYPE_STL);
                JPanel crownMarginPanel = createStlImportPanel(SELECT_CROWN, ResImg3D.L_CROWN, FILE_TYPE_MARGIN);
                JPanel copingPanel = createStlImportPanel(SELECT_COPING, ResImg3D.L_COPING, FILE_TYPE_STL);
                JPanel copingMarginPanel = createStlImportPanel(SELECT_COPING, ResImg3D.L_COPING, FILE_TYPE_MARGIN);
                comboContrainer.add(crownPanel);
                comboContrainer.add(Box.createVerticalStrut(6));
                comboContrainer.add(crownMarginPanel);
                comboContrainer.add(Box.createVerticalStrut(6));
                comboContrainer.add(copingPanel);
                comboContrainer.add(Box.createVerticalStrut(6));
                comboContrainer.add(copingMarginPanel);
            }
            
            add(m_dlgBasePanel);
            m_dlgBasePanel.setVisible(true);
            m_dlgBasePanel.add(comboContrainer);
            m_dlgBasePanel.setVisible(true);
            addOkCancelPanel();
            m_ButtonOK.setText(RxText.L_DONE);
            m_ButtonOK.setEnabled(false);
            pack();
            validate();

        }

        /**
         * Enable Done button if required content has been selected
         */
        private void enableOkIfPossible() {

            if (m_ButtonOK != null) {
                if (m_prepStlPath != null && !m_prepStlPath.isEmpty() && m_opposingStlPath != null && !m_opposingStlPath.isEmpty()) {
                    m_ButtonOK.setEnabled(true);

                } else if (m_crownStlPath != null && !m_crownStlPath.isEmpty()
                           && m_crownPtsPath != null && !m_crownPtsPath.isEmpty()
                           && m_copingStlPath != null && !m_copingStlPath.isEmpty()
                           && m_copingPtsPath != null && !m_copingPtsPath.isEmpty()) {
                    m_ButtonOK.setEnabled(true);

                }
            }

        }

        /**
         * One row: a read-only field with the chosen name, a Browse button for a file on disk and,
         * for STL rows, a Select button for a scan already stored for the patient. Either button
         * writes the module path field chosen by targetId and fileType and then rechecks Done.
         */
        private JPanel createStlImportPanel(final int targetId, String id, final String fileType) {
            JPanel contentContainer = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            final JTextField field = new JTextField(ResImg3D.MSG_BROWSE_OR_SELECT + " '" + id + "' " + fileType.toUpperCase(), 30);
            field.setEnabled(false);
            field.setDisabledTextColor(Color.DARK_GRAY);
            int h = field.getPreferredSize().height;
            field.setMinimumSize(new Dimension(330, h));
            field.setPreferredSize(new Dimension(330, h));
            field.setMaximumSize(new Dimension(330, h));
            field.setSize(new Dimension(330, h));


            JButton imProgressButton1 = new JButton(RxText.L_BROWSE + "...");
            imProgressButton1.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                                                                
                    RxFileFilter fileFilter = new RxFileFilter(new String[]{fileType});
                    File[] folders = null;
                    try {
                        // Starts at the last browsed folder; if the chooser throws it is opened
                        // again at C:\.
                        File fr = m_prevStlBrowsePath;
                        folders = UITools.openFileChooser(m_App.getMainFrame(), fileFilter, fr, RxText.L_SELECT + " " + id + " " + fileType.toUpperCase(), RxText.L_OPEN, false, true, false, false, true);
                    } catch (Exception e) {
                        System.out.println("File browser error: " + e.getMessage());
                        File fr = new File("C:\\");
                        folders = UITools.openFileChooser(m_App.getMainFrame(), fileFilter, fr, RxText.L_SELECT + " " + id + " " + fileType.toUpperCase(), RxText.L_OPEN, false, true, false, false, true);
                    }

                    if (folders != null && folders.length > 0) {
                        //Save selected folder as new "base dir" for dialog if browsing is used
                        m_prevStlBrowsePath = folders[0].getParentFile();
                        String fullPath = folders[0].getAbsolutePath();
                        if (fullPath != null) {
                            field.setText(folders[0].getName());
                        }

                        if (targetId == SELECT_PREP) {
                            m_prepStlPath = fullPath;
                        }
                        if (targetId == SELECT_OPPOSING)
                        {
                            m_opposingStlPath = fullPath;
                        }
                        if (targetId == SELECT_CROWN)
                        {
                            if(fileType.equals(FILE_TYPE_STL))
                                m_crownStlPath = fullPath;
                            else if(fileType.equals(FILE_TYPE_MARGIN))
                                m_crownPtsPath = fullPath;
                        }
                        if (targetId == SELECT_COPING) 
                        {
                            if(fileType.equals(FILE_TYPE_STL))
                                m_copingStlPath = fullPath;
                            else if(fileType.equals(FILE_TYPE_MARGIN))
                                m_copingPtsPath = fullPath;
                        }
                        
                    }
                    enableOkIfPossible();
                }
            });
            JButton imProgressButton2 = new JButton(RxText.L_SELECT + "...");
            imProgressButton2.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    SurfaceScanSelectionDlg dlg = new SurfaceScanSelectionDlg(null, m_App.getImagingProxy(), m_patient, true, true);
                    dlg.setPreferredSize(new Dimension(400, 400));
                    dlg.setMinimumSize(new Dimension(400, 400));
                    dlg.setLocationRelativeTo(StlSelectionDlg.this);
                    dlg.setVisible(true);
                    
                    if (dlg.getReturnValue() == JOptionPane.OK_OPTION) {
                        CImage selectedCimage = dlg.getSelectedImage();
                        if (selectedCimage != null) {
                            try {
                                selectedCimage = m_App.getImagingProxy().getCImage(selectedCimage.getImageInfo(), false, false);                                //Check filename from attribute
                                String containingName = null;
                                ImageAttrib name_a = selectedCimage.getAttrib(2);
                                if (name_a != null && name_a.getStringValue() != null) {
                                    containingName = name_a.getStringValue();
                                }

                                String accName = "";
                                if (containingName != null) {
                                    // A stored scan gets a temp file name made unique by
                                    // System.nanoTime, such as "<temp>123456789_prep.stl"; it is
                                    // written only when onOK runs.
                                    accName = FileTools.getTempDir() + System.nanoTime() + "_" + containingName + "." + fileType;
                                } else {
                                    accName = FileTools.getTempDir() + System.nanoTime() + "_" + id + "." + fileType;
                                }
                                File uniqueName = new File(accName);
                                if (uniqueName != null) {
                                    m_exportableSTLs.add(new ExportableStl(selectedCimage, uniqueName));
                                    field.setText(uniqueName.getName());

                                    if (targetId == SELECT_PREP) {
                                        m_prepStlPath = accName;
                                    }
                                    if (targetId == SELECT_OPPOSING) {
                                        m_opposingStlPath = accName;
                                    }
                                    if (targetId == SELECT_CROWN)
                                    {
                                        if(fileType.equals(FILE_TYPE_STL))
                                            m_crownStlPath = accName;
                                        else if(fileType.equals(FILE_TYPE_MARGIN))
                                            m_crownPtsPath = accName;
                                    }
                                    if (targetId == SELECT_COPING) 
                                    {
                                        if(fileType.equals(FILE_TYPE_STL))
                                            m_copingStlPath = accName;
                                        else if(fileType.equals(FILE_TYPE_MARGIN))
                                            m_copingPtsPath = accName;
                                    }
                                    
                                }
                                enableOkIfPossible();
                            } catch (Exception e) {
                                e.printStackTrace(System.out);
                            }
                        }
                    }
                }
            });

            int buttw = 80;
            int buth = imProgressButton1.getPreferredSize().height;
            Dimension butd = new Dimension(buttw, buth);

            imProgressButton1.setMinimumSize(butd);
            imProgressButton1.setPreferredSize(butd);
            imProgressButton1.setMaximumSize(butd);
            imProgressButton1.setSize(butd);

            imProgressButton2.setMinimumSize(butd);
            imProgressButton2.setPreferredSize(butd);
            imProgressButton2.setMaximumSize(butd);
            imProgressButton2.setSize(butd);

            contentContainer.add(field);
            contentContainer.add(imProgressButton1);
            if(fileType.equals(FILE_TYPE_STL))
                contentContainer.add(imProgressButton2);
            else
                contentContainer.add(PanelFactory.createFillerX(80));
            
            contentContainer.setVisible(true);
            return contentContainer;

        }

        /**
         * Writes every queued stored scan to its temp file and then allows the launch. An
         * exception escaping the loop leaves m_okToLaunch false, and the dialog closes either way.
         */
        @Override
        protected void onOK() {
            try {
                for (ExportableStl stl : m_exportableSTLs)
                {
                    exportExportableStl(stl);
                }
                m_okToLaunch = true;
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            dispose();
        }

        @Override
        protected int getHelpCode() {
            return 0;
        }
    }

    /**
     * Write the surface scan of the given STL image, with its disabled triangles applied, to its export file
     * @param stlToExport STL image and target file
     */
    public void exportExportableStl(ExportableStl stlToExport)
    {
        RxLogWriter.writeLogMsg("CAD/CAM, exporting stl: " + stlToExport.getExportFile().getPath());
        CImage cim = stlToExport.getCimage();
        CImage cutCImage = null;
        boolean saveWithSurfaceScan = true;
        boolean saveWithThumbnail = false;
        try
        {
            cutCImage = m_App.getImagingProxy().getCImage(cim.getImageInfo(), saveWithSurfaceScan, saveWithThumbnail);
            SurfaceParams params = new SurfaceParams();
            params.setImageID(cutCImage.getImageID());
            params.setName("");
            
            ImportModel importModel = new ProFaceImageReader(cutCImage.getSurfaceScanImage()).getImportModel();
            importModel.getShape3D();

            if (importModel instanceof ImportModel) {
                // The disabled-triangle array decoded from the stored bytes is sized to the
                // model's current array, or 0 when it has none.
                int arrSize = 0;
                if (importModel.getDisabledTriangleArray() != null) {
                    arrSize = importModel.getDisabledTriangleArray().length;
                }

                byte[] disabledTriangleBytes = null;

                try {
                    //Clear the model while fetching the binary data parameter
                    Object modelRef = cutCImage.getSurfaceModel();
                    // The image goes to the proxy without its surface model for this call; the
                    // model is set back right after the fetch.
                    cutCImage.setSurfaceModel(null);
                    disabledTriangleBytes = m_App.getImagingProxy().getImageSpecificBinaryFile(cutCImage, 300);
                    cutCImage.setSurfaceModel(modelRef);
                    if (disabledTriangleBytes != null) {
                        boolean[] arr = ProFaceImageReader.getDisabledTriangleArray(arrSize, disabledTriangleBytes);
                        if (arr != null) {
                            importModel.setDisabledTriangleArray(arr);
                            importModel.getShape3D();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("SurfaceScanUI:setCImage() - Failed to load disabled triangle array  - " + e.getMessage(), true);
                }
            }
            
            Point3d[] mesh = importModel.getMesh();
            Point3f[] nodes = importModel.getNodes();
            int[] indices = importModel.getIndices();

            RxMeshTools.writeSTL(nodes, mesh, indices, stlToExport.getExportFile());
            
            
        } catch (RemoteException ex) {
            ex.printStackTrace(System.out);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Stores the order file as subtype 140 bound to the case, and then the PDF as subtype 141
     * bound to the order image. That order is required because the PDF binding uses the ID
     * returned by the first save. Either result stays as passed in when its file is missing.
     */
    @Override
    public CImage[] saveCadCamOrder(CImage caseImage, CImage orderImage, CImage pdfImage, File pdfFile, File orderFile)
    {
        if (orderFile != null && orderFile.exists())
        {
            orderImage = saveOrderFileAsBinaryImage(caseImage, orderImage, m_patient, orderFile, ResImg3D.MSG_LAB_ORDER, 140);
        }
        if (pdfFile != null && pdfFile.exists())
        {
            pdfImage = saveOrderFileAsBinaryImage(orderImage, pdfImage, m_patient, pdfFile, ResImg3D.MSG_LAB_ORDER + " PDF", 141);
        }
        return new CImage[]{orderImage, pdfImage};
    }

    /**
     * Store the file as a binary attachment image bound to the parent image, or update the existing attachment
     */
    private CImage saveOrderFileAsBinaryImage(CImage parentImage, CImage attachmentImage, CPatient patient, File file, String title, int subType)
    {
        byte[] bytes = null;
        try
        {
            if (file.isFile())
            {
                bytes = FileTools.readAsBytes(file);
            }
        } catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        if (bytes != null && bytes.length > 0)
        {
            try
            {
                boolean isNew = false;
                if (attachmentImage == null)
                {
                    ImageInfo newInfo = new ImageInfo();
                    newInfo.setImageType(9);
                    newInfo.setImageSubType(subType);
                    attachmentImage = new CImage(newInfo, bytes);
                    isNew = true;
                }
                ImageInfo imageInfo = attachmentImage.getImageInfo();
                imageInfo.setPatientID(patient.getPersonID());
                // The image date and time come from the file's modification time, and the updated
                // date and time are cleared to 0.
                long lastModified = file.lastModified();
                Calendar modified = Calendar.getInstance();
                modified.setTimeInMillis(lastModified);
                int dateInt = RxTimeTools.getDateInt(modified);
                int timeInt = RxTimeTools.getTimeInt(modified);
                imageInfo.setImageDate(dateInt);
                imageInfo.setImageTime(timeInt);
                imageInfo.setUpdatedDate(0);
                imageInfo.setUpdatedTime(0);
                imageInfo.setImageSize(bytes != null ? bytes.length : 0);
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
                // The format is the text after the last dot, so order.xml gives "xml" and a name
                // with no dot gives "-".
                String format = dotIndex >= 0 ? fileName.substring(dotIndex + 1) : "-";
                imageInfo.setImageFormat(format);
                imageInfo.setOperatorID(m_3DModule.m_App.getCurrentUser().getPersonID());
                attachmentImage.replaceAttribute(2, title);
                attachmentImage.replaceAttribute(624, format);
                attachmentImage.replaceAttribute(623, file.getName());
                if (parentImage != null)
                {
                    ImageAttrib bindAttrib = new ImageAttrib();
                    bindAttrib.setAttribType(625);
                    bindAttrib.setIntValue(parentImage.getImageID());
                    attachmentImage.replaceAttribute(bindAttrib);
                }
                attachmentImage.replaceAttribute(23, m_3DModule.m_App.getCurrentUser().getPersonID());
                // A new image is inserted with its bytes; an existing one gets its binary and then
                // its record updated.
                if (isNew)
                {
                    attachmentImage = m_3DModule.m_ImagingProxy.insertImage(patient, null, attachmentImage, bytes,
                            m_3DModule.m_App.getClientWorkstation().getDeviceID(), false);
                }
                else
                {
                    attachmentImage = m_3DModule.m_ImagingProxy.updateExistingImage(attachmentImage, bytes, null);
                    attachmentImage = m_3DModule.m_ImagingProxy.updateImage(attachmentImage);
                }
            } catch (Exception e)
            {
                e.printStackTrace(System.out);
                // the order form tells the user that the order was not saved
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return attachmentImage;
    }

    /**
     * Pairs a model image with the file it should be written to; the file can be set later by the
     * export code.
     */
    class ExportableStl 
    {

        File exportFile;
        CImage cimage;

        public ExportableStl(CImage cimage, File exportFile) {
            this.cimage = cimage;
            this.exportFile = exportFile;
        }

        public File getExportFile() {
            return exportFile;
        }

        public void setExportFile(File exportFile) {
            this.exportFile = exportFile;
        }

        public CImage getCimage() {
            return cimage;
        }
        
        public int getImageId() {
            if(cimage != null)
                return cimage.getImageID();
            return 0;
        }
    }

    /**
     * Rebuilds the tree on a background thread. It loads the patient's cases (type 9, subtype 130)
     * and STLs (type 8, subtype 0), groups the STLs under the case named by their attribute 625,
     * adds each case's orders decoded from subtype 140 attachments, and then refreshes the table
     * on the event thread. Nothing happens without a patient.
     */
    @Override
    public void updateCaseList() 
    {
        Thread openTr = new Thread() 
        {
            @Override
            public void run() 
            {
                LinkedList<ImageInfo> caseInfos = new LinkedList<ImageInfo>();
                LinkedList<ImageInfo> stlInfos = new LinkedList<ImageInfo>();

                ImageInfo caseQueryImageInfo = new ImageInfo();
                caseQueryImageInfo.setPatientID(m_patient.getPersonID());
                caseQueryImageInfo.setImageType(9);
                caseQueryImageInfo.setImageSubType(130);
                try {
                    caseInfos = m_App.getImagingProxy().getImageInfos(caseQueryImageInfo);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // On macOS the thread pauses 200 ms after each query.
                if (RxTools.isMacOS())
                {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) 
                    {
                        ex.printStackTrace(System.out);
                    }
                }
                //Same patient, STL images
                caseQueryImageInfo.setImageType(8);
                caseQueryImageInfo.setImageSubType(0);

                try {
                    stlInfos = m_App.getImagingProxy().getImageInfos(caseQueryImageInfo);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (RxTools.isMacOS())
                {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ex) 
                    {
                        ex.printStackTrace(System.out);
                    }
                }


                /**Prepare STL hashtable based on binded ID*/
                HashMap<Integer, ArrayList<CImage>> binded = new HashMap<Integer, ArrayList<CImage>>(); //ParentID / List of STLs table

                // Every case gets an empty list first, so an STL is kept only when its link names
                // a known case; unlinked STLs and those pointing to other images are dropped.
                for (ImageInfo alinfo : caseInfos)
                {
                    binded.put(alinfo.getImageID(), new ArrayList<CImage>()); //Init all binded stl lists for  cases..
                }

                for (ImageInfo stlInfo : stlInfos)
                {
                    CImage stlImage = null;
                    try
                    {
                        stlImage = m_App.getImagingProxy().getCImage(stlInfo, false, false);
                    } catch (RemoteException ex)
                    {
                        ex.printStackTrace();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    if (stlImage != null)
                    {
                        ImageAttrib idLink = stlImage.getAttrib(625);// Get bound case ID and find if any case by that ID exists
                        if (idLink != null) {
                            //Safeguard that entry exists first
                            int bid = idLink.getIntValue();
                            if (binded.containsKey(bid)) {
                                binded.get(bid).add(stlImage);
                            }
                        }
                    }
                }

                // The old nodes and selection are cleared here on the background thread before the
                // new nodes are added; the table is redrawn only later through invokeLater.
                m_root.removeAllChildren();

                TreePath[] toRemove = m_ttcr.getSelectionPaths();
                if (toRemove != null && toRemove.length > 0) {
                    m_ttcr.removeSelectionPaths(toRemove);
                }

                for (ImageInfo cadcamindo : caseInfos)
                {
                    CImage cimageFull = null;

                    try
                    {
                        cimageFull = m_App.getImagingProxy().getCImage(cadcamindo, false, false);
                    } catch (RemoteException ex)
                    {
                        ex.printStackTrace();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    if(cimageFull != null)
                    {
                        // The case label is attribute 1101, or the image ID when that is missing;
                        // STL labels use attribute 2 the same way.
                        String titleStr = cimageFull.getStringAttrib(1101);
                        if(titleStr == null || titleStr.isEmpty())
                            titleStr = Integer.toString(cimageFull.getImageID());
                        CadCamCaseTreeNode caseNode = new CadCamCaseTreeNode(titleStr, cimageFull, 1);
                        if(binded.containsKey(cimageFull.getImageID()))
                        {
                            ArrayList<CImage> aList = binded.get(cimageFull.getImageID());
                            for(CImage bc : aList)
                            {
                                String migratedName = bc.getStringAttrib(2);
                                if(migratedName == null || migratedName.isEmpty())
                                {
                                    migratedName = Integer.toString(bc.getImageID());
                                }
                                CadCamCaseTreeNode stlNode = new CadCamCaseTreeNode(migratedName, bc, 2);
                                caseNode.add(stlNode);
                            }
                            caseNode.setStlChildCimages(aList);
                        }
                        /**Add the orders of the case*/
                        try 
                        {
                            // Orders whose XML does not decode to a CadCamOrder get no node.
                            ArrayList<CImage> pdfcimages = fetchChildBinaryCImagesBySubtype(cimageFull, 140);
                            for(CImage order : pdfcimages)
                            {
                                byte[] arr = fetchRelatedCImageBinaryData(order);
                                CadCamOrder populated = populateOrderObjFromXml(arr);
                               if (populated != null)
                                {
                                    CadCamCaseTreeNode orderNode = new CadCamCaseTreeNode(populated.getOrderName(), order, 4);
                                    orderNode.addOrderObject(0, populated);
                                    caseNode.add(orderNode);
                                }
                            }
                            
                        }
                        catch (RemoteException exc) 
                        {
                            exc.printStackTrace(System.out);
                        }
                        catch (Exception exc) 
                        {
                            exc.printStackTrace(System.out);
                        }

                        m_root.add(caseNode);
                    }
                }

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        m_jtt.updateUI();
                    }
                });

            }
        };

        if (m_patient != null) {
            openTr.start();
        }

    }

    /**
     * Decode an order object from XML bytes
     * @param arr XML content
     * @return order or null
     */
    public CadCamOrder populateOrderObjFromXml(byte[] arr)
    {
        CadCamOrder newObj = null;
        if (arr != null && arr.length != 0 && BeanXmlCheck.isAllowed(arr, CadCamOrder.class, ArrayList.class, HashMap.class,
                GregorianCalendar.class, Date.class, OrderRestoration.class, Tooth.class, Indication.class, OrderImplant.class,
                BridgeIndicator.class, Material.class, Shade.class, ShadeCharacter.class, JTextField.class, Color.class))
        {
            ByteArrayInputStream inStream = new ByteArrayInputStream(arr);
            XMLDecoder decoder = null;
            try
            {
                decoder = new XMLDecoder(new BufferedInputStream(inStream));
                try
                {

                    Object o = decoder.readObject();
                    //Add first object in casefile
                    if (o != null && o.getClass().equals(CadCamOrder.class))
                    {
                        newObj = (CadCamOrder) o;
                    }
                } catch (ArrayIndexOutOfBoundsException ex)
                {
                    System.out.println("No more objects in case XML: " + ex.getMessage());
                }
            } catch (NoSuchElementException e)
            {
                RxLogWriter.writeLogMsg("NoSuchElementException, propably due to xml read or decryption error");
            } catch (Exception e)
            {
                RxLogWriter.writeLogMsg("ERROR populating order obj content");
                e.printStackTrace(System.out);
            } finally
            {
                try
                {
                    if (decoder != null)
                    {
                        decoder.close();
                    }
                    if (inStream != null)
                    {
                        inStream.close();
                    }
                } catch (IOException ex1)
                {
                    ex1.printStackTrace(System.out);
                }
            }
        }
        return newObj;

    }
    
    /**
     * Tree node for one row: type 1 is a case, 2 an STL and 4 an order, as updateCaseList builds
     * them. Only case nodes allow children. The getters supply the table columns named in
     * getterMethodNames.
     */
    public class CadCamCaseTreeNode extends DefaultMutableTreeNode
    {
        CImage cimage;  //For case and STL
        int nodeType = 0;
        ArrayList<CImage> stlChildCimages; //Content list for direct inactivation etc
        /**Order tree node*/
        int attachmentOrderNum; //IF ORDER NODE
        CadCamOrder cadCamOrder; //IF ORDER NODE

        public CadCamCaseTreeNode(Object userObject, CImage cimg, int nodeType)
        {
            super(userObject);
            this.cimage = cimg;
            this.nodeType = nodeType;
            if (nodeType == 1)
            {
                setAllowsChildren(true);
            } else
            {
                setAllowsChildren(false);
            }
        }

        public CImage getCImage() 
        {
            if (cimage != null) 
            {
                return cimage;
            }
            return null;
        }

        /**
         * A case uses attribute 1101 and an STL attribute 2; any other type, or a missing value,
         * falls back to the image ID, so an unnamed STL with ID 57 shows "57".
         */
        public String getImageName() 
        {
            String ret = "";
            if (nodeType == 1) 
            {
                ret = cimage.getStringAttrib(1101);
            }
            else if(nodeType == 2)
            {
                ret= cimage.getStringAttrib(2);
            }
            
            if(ret == null || ret.isEmpty()) 
                ret =Integer.toString(cimage.getImageID());
            
            return ret;
        }

        public String getImageDate() 
        {
            String dateStr = "-";
            if (cimage != null)
            {
                dateStr = cimage.getImageDateTime();
            }
            return dateStr;
        }

        public String getLastUpdated() {
            String dateStr = "-";
            if (cimage != null) {
                dateStr = cimage.getUpdatedDateTime();
            }
            return dateStr;
        }

        /**
         * Both attributes 600 and 601 must be positive: 640 and 480 give "640 × 480", anything
         * else gives "-".
         */
        public String getArraySize() {
           
            int xSize = cimage.getIntAttrib(600);
            int ySize = cimage.getIntAttrib(601);
            if (xSize > 0 && ySize > 0) {
                return xSize + " \u00D7 " + ySize;
            }
            return "-";
        }

        /**
         * Reads attribute 2, the same attribute that names STL rows.
         */
        public String getComments() 
        {
            ImageAttrib commentAttrib = cimage.getAttrib(2);
            if (commentAttrib != null) {
                return commentAttrib.getStringValue();
            }
            return "-";
        }

        public void setNodeType(int nodeType) 
        {
            this.nodeType = nodeType;
        }

        public int getNodeType() 
        {
            return nodeType;
        }

        public void setStlChildCimages(ArrayList<CImage> stlChildCimages) 
        {
            this.stlChildCimages = stlChildCimages;
        }

        public ArrayList<CImage> getStlChildCimages() 
        {
            return stlChildCimages;
        }
        
        /**
         * updateCaseList always passes 0 as the order number.
         */
        public void addOrderObject(Integer ordNum, CadCamOrder order) 
        {
            this.attachmentOrderNum = ordNum;
            this.cadCamOrder = order;
        }

        public CadCamOrder getCadCamOrderObj() 
        {
            return cadCamOrder;
        }

        public Integer getOrderObjectOrdNum() 
        {
            return attachmentOrderNum;
        }

    }

    /**
     * Hands the 3D module a list of the given STL children plus its CT images and then reloads the
     * tree.
     */
    @Override
    public void addToCaseList(CImage _toAdd, LinkedList<CImage> _stlChildren) {
        
        ensure3DModuleInited();
        LinkedList<ImageInfo> reloadList = new LinkedList<ImageInfo>();
        
        for( CImage add : _stlChildren) {
            ImageInfo newInfo = new ImageInfo(add.getImageInfo());
            reloadList.add(newInfo);

        }
       
        if(m_3DModule.m_CTImages != null)
            reloadList.addAll(m_3DModule.m_CTImages);
        m_3DModule.setImageList(reloadList, false, true);
        updateCaseList();
                
    }

    @Override
    public void exitModule() {
    }

    @Override
    public void frameMoved() {
    }

    @Override
    public IAdminModule getAdminModule() {
        return null;
    }

    @Override
    public int getHelpCode() {
        return 0;
    }

    @Override
    public JComponent getMainPanel() {
        return this;
    }

    /**
     * Overrides Component.getName, so the panel's component name is this fixed text.
     */
    @Override
    public String getName() 
    {
        return "CAD/CAM";
    }

    @Override
    public int[] getVersion() {
        return new int[]{0, 0, 0, 1};
    }

    /**
     * Must run before createUI: it sets m_App, registers this module as the CAD/CAM service, takes
     * the 3D module from the service provider and reads the license flags and patient-folder
     * setting.
     */
    @Override
    public void initModule(IRxApplication app) throws Exception {
        m_App = app;
        m_App.registerService(ICadCamServices.class, this);
        m_3DModule = (Img3DModule) app.getServiceProvider(I3DImagingServices.class);
        m_designLicensed = m_App.isModuleOrFeatureLicensed(32);
        m_scanLicensed = m_App.isModuleOrFeatureLicensed(31);
        m_usePatientName = RxSettings.getGN(56, 0);
    }

    @Override
    public void loadServices() {
    }

    @Override
    public boolean needsPatient() {
        return true;
    }

    /**
     * Each patient change reloads the case tree.
     */
    @Override
    public void setPatient(CPatient patient) {
        m_patient = patient;
        updateCaseList();
    }

    @Override
    public void setSelected() {
    }

    @Override
    public void setUser(CUser user) {
        m_CUser = user;
    }

    /**
     * When the module exists, setting 12 equals 1 and feature 1 is licensed, it returns true
     * without touching the module. Otherwise it creates the module if needed (initModule,
     * loadServices, createUI, in that order) and passes it the current patient and user. It
     * returns false only if that setup throws.
     */
    private boolean ensure3DModuleInited() 
    {
        boolean ret = false;
        boolean privilegeOk = (CLocalSettings.getIntVal(12) == 1);
        boolean licensed = m_App.isModuleOrFeatureLicensed(1);
        if (m_3DModule != null && privilegeOk && licensed)
        {
            ret = true;
        }
        else
        {
            try
            {
                if (m_3DModule == null)
                {
                    m_3DModule = new Img3DModule();
                    m_3DModule.initModule(m_App);
                    m_3DModule.loadServices();
                    m_3DModule.createUI();
                }
                m_3DModule.setPatient(m_patient);
                m_3DModule.setUser(m_CUser);
                ret = true;
            } catch (Exception e)
            {
                e.printStackTrace(System.out);
            }
        }
        return ret;
    }

    /**
     * An STL selection climbs to its case. An order node returns the order image itself.
     */
    @Override
    public CImage getSelectedCaseImage() 
    {
        CImage selectedCimage = null;
        CadCamCaseTreeNode selectedNode = null;
        TreePath[] paths = m_ttcr.getSelectionPaths();
        if (paths != null && paths.length > 0) 
        {
            for (TreePath path : paths) 
            {
                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                if (selectedNode.getNodeType() == 2) 
                {
                    selectedNode = (CadCamCaseTreeNode) selectedNode.getParent();
                }
            }
            if (selectedNode != null)
            {
                selectedCimage = selectedNode.getCImage();
                RxLogWriter.writeLogMsg("Selected CadCam case for export with image id: " + selectedCimage.getImageID());
                
            }
        }
        return selectedCimage;
    }

    /**
     * Applies the same expiry gate as onExport, refuses while another session is open or saving,
     * shows the selection dialog and, if Done was pressed, starts the launcher on the event thread
     * after a 150 ms pause. A cancelled dialog or a failed license check unregisters the launcher.
     */
    private void onLaunchBrowseSTLs()
    {
        int licDaysLeft_scan = m_App.getModuleOrFeatureExpirationDays(31);
        int licDaysLeft_design = m_App.getModuleOrFeatureExpirationDays(32);
        if ((licDaysLeft_scan < 1) && (licDaysLeft_design < 1) && m_App.isModuleOrFeatureLicensed(57) )
        {
            JOptionPane.showMessageDialog(this,
                    ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, "This function is currently not available due to expired license(s)",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ensure3DModuleInited();
        final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
        if (isLauncherOpenOrSaving())
        {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        
        addLauncherProcess(m_cadcamLauncher);
        
        // Resetting to "" makes the non-null test below pass even when nothing was picked, so
        // m_okToLaunch decides; it can only be true after Done, which needs both paths.
        m_prepStlPath = "";
        m_opposingStlPath = "";
        m_exportableSTLs = new ArrayList<ExportableStl>();
        m_okToLaunch = false;

        new StlSelectionDlg(m_App.getMainFrame(), ResImg3D.L_SELECT_STLS, STL_SELECT_MODE_PREP_OPPOSING).setVisible(true);
        Thread browseThread = new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                try 
                {
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                SwingUtilities.invokeLater(new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        // Design must be reserved and scan is requested but optional. The command
                        // socket is closed before the launcher takes over.
                        if (checkCadcamLicense(true, false, true, true))
                        {
                            closePlanScanCmdConnector();
                            m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
                            m_cadcamLauncher.onRunCadCam(m_prepStlPath, m_opposingStlPath);
                        } 
                        else 
                        {
                            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
                            endLauncherProcess(m_cadcamLauncher);
                        }
                    }
                });
            }
        });
        if (m_prepStlPath != null && m_opposingStlPath != null && m_okToLaunch) 
        {
            browseThread.start();
        }
        else
        {
            endLauncherProcess(m_cadcamLauncher);
        }
        m_okToLaunch = false;
    }
    
    /**
     * Run launcher with 3M import
     */
    private void onLaunchImport3M() {
        ensure3DModuleInited();
        final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
        if (isLauncherOpenOrSaving())
        {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        addLauncherProcess(m_cadcamLauncher);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    //Slight delay for blocking
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (checkCadcamLicense(true, false, true, true)) {

                            m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
                            m_cadcamLauncher.onRunCadCamImport3M();
                        } else {
                            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
                            endLauncherProcess(m_cadcamLauncher);
                        }
                    }
                });
            }
        }).start();


    }
    
    /**
     * Run launcher with selected STLs AND PTS - Crown and Coping required
     */
    private void onLaunchImportMillCoping()
    {
        int licDaysLeft_scan = m_App.getModuleOrFeatureExpirationDays(31);
        int licDaysLeft_design = m_App.getModuleOrFeatureExpirationDays(32);
        if ((licDaysLeft_scan < 1) && (licDaysLeft_design < 1) && m_App.isModuleOrFeatureLicensed(57) )
        {
            JOptionPane.showMessageDialog(this,
                    ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, "This function is currently not available due to expired license(s)",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ensure3DModuleInited();
        final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
        if (isLauncherOpenOrSaving())
        {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        addLauncherProcess(m_cadcamLauncher);
        
        m_prepStlPath = "";
        m_opposingStlPath = "";
        m_exportableSTLs = new ArrayList<ExportableStl>();
        m_okToLaunch = false;

        new StlSelectionDlg(m_App.getMainFrame(), ResImg3D.L_SELECT_STLS, STL_SELECT_MODE_MILL_COPING).setVisible(true);
        Thread browseThread = new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
                try 
                {
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (checkCadcamLicense(true, false, true, true))
                        {
                            closePlanScanCmdConnector();
                            m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
                            m_cadcamLauncher.onRunCadCam(m_crownStlPath, m_crownPtsPath, m_copingStlPath, m_copingPtsPath);
                        }
                        else 
                        {
                            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
                            endLauncherProcess(m_cadcamLauncher);
                        }
                    }
                });
            }
        });
        if (m_crownStlPath != null && m_crownPtsPath != null && m_copingStlPath != null && m_copingPtsPath != null && m_okToLaunch)
        {
            browseThread.start();
        }
        else
            endLauncherProcess(m_cadcamLauncher);
        m_okToLaunch = false;
    }

    /**
     * Scan only requires a scan license and does not request design; the full launch requires scan
     * and also asks for design without requiring it.
     */
    private void onLaunchCadCam(final boolean scansOnly) {
        ensure3DModuleInited();
        final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
        if (isLauncherOpenOrSaving())
        {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        addLauncherProcess(m_cadcamLauncher);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    //Slight delay for blocking
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        boolean ensured = false;
                        if (scansOnly) {
                            ensured = checkCadcamLicense(true, true, false, false);
                        } else 
                        {
                             ensured = checkCadcamLicense(true, true, true, false);
                        }
                        if (ensured) 
                        {
                            m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
                            m_cadcamLauncher.onRunCadCam();
                        } else 
                        {
                            JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
                            endLauncherProcess(m_cadcamLauncher);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the settings session without any license check.
     */
    private void onLaunchCadCamSettings() {
        ensure3DModuleInited();
        final CadCamLauncher m_cadcamLauncher = new CadCamLauncher(this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
        if (isLauncherOpenOrSaving())
        {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        addLauncherProcess(m_cadcamLauncher);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    //Slight delay for blocking
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        m_cadcamLauncher.setLicenses(m_designLicReserved, m_scanLicReserved);
                        m_cadcamLauncher.onRunSettings();
                    }
                });
            }
        }).start();
    }

    /**
     * The selection is read on the event thread. Design only requires the design license and does
     * not request scan. The normal open requests both and requires neither, so it proceeds when at
     * least one is reserved.
     */
    private void onOpenRestoration(final boolean designOnly) {
        ensure3DModuleInited();
        final CadCamLauncher launcher = new CadCamLauncher(this, m_3DModule, m_App.getBaseProxy(), m_patient, m_designLicReserved, m_scanLicReserved);
        if (isLauncherOpenOrSaving())
        {
            RxLogWriter.writeLogMsg("CAD/CAM process already running, not able to start another process.");
            return;
        }
        addLauncherProcess(launcher);
        new Thread(new Runnable() {

            @Override
            public void run() {

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        
                        CadCamCaseTreeNode selectedNode = null;
                        TreePath[] paths = m_ttcr.getSelectionPaths();
                        if (paths != null && paths.length > 0) 
                        {
                            for (TreePath path : paths) 
                            {

                                selectedNode = (CadCamCaseTreeNode) path.getLastPathComponent();
                                if (selectedNode.getNodeType() == 2)
                                {
                                    selectedNode = (CadCamCaseTreeNode) selectedNode.getParent();
                                }
                            }
                            if (selectedNode != null) {
                                //Update top case
                                CImage cimage = selectedNode.getCImage();
                                RxLogWriter.writeLogMsg("Opening CadCam case with image id: " + cimage.getImageID());
                                            
                                boolean ensured = false;
                                if(designOnly)
                                     ensured = checkCadcamLicense(false, false, true, true);
                                else
                                    ensured = checkCadcamLicense(true, false, true, false);
                                if (ensured)
                                {
                                    launcher.setLicenses(m_designLicReserved, m_scanLicReserved);
                                    launcher.onOpenRestoration(cimage, selectedNode.getStlChildCimages());
                                }
                                else
                                {
                                    JOptionPane.showMessageDialog(m_3DModule, ResImg3D.L_NO_LICENSES, ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
                                    endLauncherProcess(launcher);
                                }
                            } else 
                            {
                                RxLogWriter.writeLogMsg("Cannot open selected Cad Cam case (No case selected).");
                                endLauncherProcess(launcher);
                            }
                        } else 
                        {
                            endLauncherProcess(launcher);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reserve the requested CAD/CAM licenses and check that the required ones were reserved
     * @param lookLic request a scan license
     * @param validateScanLic scan license is required
     * @param lookDesign request a design license
     * @param validateDesignLic design license is required
     * @return true if the launch can continue
     */
    private boolean checkCadcamLicense(boolean lookLic, boolean validateScanLic, boolean lookDesign, boolean validateDesignLic) {
        boolean returnValue = false;
        boolean scanOk = false;
        boolean designOk = false;
        boolean scanOnlyServiceLicensed = m_App.isModuleOrFeatureLicensed(57);
        String msg = "";
        String msg2 = "";

        int licDaysLeft_scan = m_App.getModuleOrFeatureExpirationDays(31);
        if (m_scanLicensed) {
            System.out.println("Img3DModule:onLaunchPlanScan:license days:" + licDaysLeft_scan);
            scanOk = true;
            if (licDaysLeft_scan <= 0) {
                msg = ResImg3D.MSG_SCAN_LIC_EXPIRED;
                scanOk = false;
                if (scanOnlyServiceLicensed)
                {
                    scanOk = true;
                }
            } else if (licDaysLeft_scan <= 30) {
                msg2 += ResImg3D.MSG_SCAN_LIC_DAYS_LEFT + " " + licDaysLeft_scan;
            }
        }
        
        int licDaysLeft_design = m_App.getModuleOrFeatureExpirationDays(32);
        if (m_designLicensed) {
            System.out.println("Img3DModule:onLaunchPlanCad:license days:" + licDaysLeft_design);
            designOk = true;
            if (licDaysLeft_design <= 0) {
                if (msg.isEmpty()) {
                    msg = ResImg3D.MSG_DESIGN_LIC_EXPIRED;
                } else {
                    msg = ResImg3D.MSG_SCAN_AND_DESIGN_LIC_EXPIRED;
                }
                designOk = false;
                if (scanOnlyServiceLicensed) {
                    designOk = true;
                }
            } else if (licDaysLeft_design <= 30) {
                if (msg2.length() > 0) {
                    msg2 += "<br />" + ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + licDaysLeft_design;
                } else {
                    msg2 = ResImg3D.MSG_DESIGN_LIC_DAYS_LEFT + " " + licDaysLeft_design;
                }
            }
        }

        if (!msg.isEmpty()) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, msg, JOptionPane.ERROR_MESSAGE);
        }
        if (!msg2.isEmpty()) {
            JOptionPane.showMessageDialog(this, ResImg3D.MSG_CONTACT_DEALER_FOR_LICENSE, "<html>" + msg2 + "</html>", JOptionPane.WARNING_MESSAGE);
        }

        // With scan at 20 days and design at 0 without feature 57, the user sees an expiry error
        // and a 20-day warning, and only scan can be reserved here.
        if (lookLic && scanOk) {
            m_scanLicReserved = m_App.getLicense(31);
        }
        if (lookDesign && designOk) {
            m_designLicReserved = m_App.getLicense(32);
        }

        // When neither is required, the check succeeds if either license is reserved, or if none
        // was even requested.
        if (validateScanLic && validateDesignLic) {
            if (m_scanLicReserved && m_designLicReserved) {
                returnValue = true;
            }
        } else if (validateScanLic) {
            if (m_scanLicReserved) {
                returnValue = true;
            }
        } else if (validateDesignLic) {
            if (m_designLicReserved) {
                returnValue = true;
            }
        } else if (!validateScanLic && !validateDesignLic) {
            if (!m_scanLicReserved && !m_designLicReserved) {
                if (!lookLic && !lookDesign) {
                    returnValue = true;
                } else {
                    returnValue = false;
                }
            } else {
                returnValue = true;
            }
        } else {
            returnValue = false;
            releaseLicenses();
        }
        RxLogWriter.writeLogMsg("scanRequested:" + lookLic + "; scanRequired:" + validateScanLic + "; scanReserved:" + m_scanLicReserved + "; scanOk:" + scanOk + "; designRequested:" + lookDesign + "; designRequired:" + validateDesignLic + "; designReserved:" + m_designLicReserved + "; designOk:" + designOk + "; okToLaunch:" + returnValue);

        return returnValue;
    }

    /**
     * Returns each license this module holds and clears its flag, so a later check asks the
     * application again.
     */
    public void releaseLicenses()
    {
        if(m_scanLicReserved)
        {
            m_App.releaseLicense(31);
            m_scanLicReserved = false;
        }        
        if(m_designLicReserved)
        {
            m_App.releaseLicense(32);
            m_designLicReserved = false;
        }

    }

    /**
     * On a background thread it finds the fixed-name launch target, writes the STLs into the temp
     * folder, formats the target's command line with the patient, folder and files and runs it. A
     * missing target, an export failure or a launch failure is reported in a dialog.
     */
    private void onLaunchOrthoStudio(final ArrayList<ExportableStl> stlsToExport)
    {
        new Thread(new Runnable() {

            @Override
            public void run() {

                LaunchTarget appTarget = null;
                String name0 = "PRESET_ORTHOSTUDIO";
                if (name0 != null) {
                    for (LaunchTarget target : DbTools.getLaunchTargets(m_App.getBaseProxy(), 0)) {
                        if (name0.equals(target.getName())) {
                            appTarget = target;
                            break;
                        }
                    }
                }

                if (appTarget == null) {
                    JOptionPane.showMessageDialog(ImgCadCamModule.this,
                            ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED,
                            ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
                    return;
                }


                boolean includeId = false;
                // The low byte of the module ID changes the layout: 7 puts the image ID in the
                // file prefix, and 6 writes into a temp subfolder named after the first image ID
                // with an "<id>_" prefix.
                if ((appTarget.getModuleID() & 0xFF) == 7) {
                    includeId = true;
                }
                int testID = 0;// actual stl
                if (stlsToExport.size() > 0) {
                    testID = stlsToExport.get(0).getImageId();
                }
                m_App.getLocalSettings();
                int actionValue = CLocalSettings.getIntVal(10, 1);
                if (actionValue < 1) {
                    actionValue = 1;
                } else if (actionValue > 3) {
                    actionValue = 3;
                }
                boolean settingsUseTaltalorFolder = true;
                if ((appTarget.getModuleID() & 0xFF) == 6) {
                    settingsUseTaltalorFolder = false;
                }
                String filePrefix = "";
                String destPath;
                if (!settingsUseTaltalorFolder) {
                    //Export into an image id named sub folder of the temp dir
                    File destPathFile = new File(FileTools.getTempDir() + Integer.toString(testID));
                    if (!destPathFile.exists()) {
                        destPathFile.mkdir();
                    }
                    destPath = FileTools.getTempDir() + Integer.toString(testID) + FileTools.getFileSeparator();
                    filePrefix = Integer.toString(testID) + "_";
                } else {
                    destPath = FileTools.getTempDir();
                    if (includeId) {
                        filePrefix = Integer.toString(testID);
                    }
                }
                LinkedList<String> writtenFiles = new LinkedList<String>();
                try {
                    System.out.println("Img3DModule:onLaunchApp:exporting data");
                    String basePath = destPath + FileTools.getFileSeparator() + filePrefix;

                    int stlQuantity = stlsToExport.size();
                    // One STL is written under the base path. With several, only those whose name
                    // contains prep or opposing are written, numbered _1, _2 and so on.
                    if (stlQuantity == 1) {
                        ExportableStl toExport = stlsToExport.get(0);
                        toExport.getCimage().getStringAttrib(2);
                        File uniqueName = checkForIdenticalFilenames(basePath, ".stl");
                        toExport.setExportFile(uniqueName);
                        exportExportableStl(toExport);
                        writtenFiles.add(0, uniqueName.getAbsolutePath());
                    } else if (stlQuantity > 1) {
                        //Only prep and opposing models are passed, prep first
                        int numi = 1;
                        for (ExportableStl toExport : stlsToExport) {
                            String filenamePrefix = toExport.getCimage().getStringAttrib(2);
                            String ext = ".stl";
                            if (!filenamePrefix.toLowerCase().contains("prep")
                                    && !filenamePrefix.toLowerCase().contains("opposing")) {
                                continue;
                            }
                            File uniqueName = checkForIdenticalFilenames(basePath + "_" + numi, ext);
                            toExport.setExportFile(uniqueName);
                            exportExportableStl(toExport);
                            if (filenamePrefix.toLowerCase().contains("prep")) {
                                // Prep goes to the front and opposing to index min(1, size).
                                // Exporting opposing and then prep gives [opposing] and then
                                // [prep, opposing].
                                writtenFiles.add(0, uniqueName.getAbsolutePath());
                            } else if (filenamePrefix.toLowerCase().contains("opposing")) {
                                writtenFiles.add(Math.min(1, writtenFiles.size()), uniqueName.getAbsolutePath());
                            }
                            numi++;
                        }
                    }
                    System.out.println("Img3DModule:onLaunchApp:export finished");
                    System.runFinalization();
                    System.gc();
                    setCursor(null);
                } catch (Throwable e) {
                    setCursor(null);
                    String errorText = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
                    RxLogWriter.writeLogMsg(errorText, e);
                    errorText += "\n";
                    errorText += e.getMessage();
                    JOptionPane.showMessageDialog(ImgCadCamModule.this,
                            errorText,
                            ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (writtenFiles == null || writtenFiles.size() < 1) {
                    System.out.println("Exception in Ortho launch: No STLs exported!");
                }

                String targetPathArgument = "";
                if (!settingsUseTaltalorFolder) {
                    targetPathArgument = FileTools.getTempDir() + Integer.toString(testID) + FileTools.getFileSeparator();
                } else {
                    targetPathArgument = destPath + filePrefix;
                }

                // Runtime.exec(String) splits the string on whitespace, so the executable path and
                // each argument have to be free of unquoted spaces as they arrive here.
                String result = CommandLine.formatCommandLine(appTarget.getCommandLine(), m_patient, targetPathArgument, writtenFiles);
                Runtime runtime = Runtime.getRuntime();
                try {
                    result = appTarget.getPath() + " " + result;
                    RxLogWriter.writeLogMsg("Launching: " + result);
                    runtime.exec(result);
                } catch (Throwable e) {
                    String errorText = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED + " " + appTarget.getName() + "\n";
                    errorText += appTarget.getPath() + "\n";
                    errorText += "Command Line: " + result + "\n";
                    RxLogWriter.writeLogMsg(errorText, e);
                    errorText += e.getMessage();
                    JOptionPane.showMessageDialog(ImgCadCamModule.this,
                            errorText,
                            ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
                }
            }
        }).start();


    }

    /**
     * Check if launcher processes are still running on background
     * @return message to show, or null if not busy
     */
    @Override
    public String isBusyOnBackground() 
    {
        boolean checkBackground = m_runningLaunchers != null && m_runningLaunchers.size() > 0;
        String msg=null;
        if(checkBackground)
        {
            System.out.println("isBusyOnBackground(): launchers running: " + m_runningLaunchers.size());
            msg = "CAD/CAM case saving is still in progress. Please wait few moments and try again.";
        }
        return msg;
    }

    /**
     * Shows a grey hint while the field is empty and unfocused. Because getText reports "" while
     * the hint shows, callers never read the hint, and the empty tests in the focus handlers pass.
     */
    class HintTextField extends RxTextField implements FocusListener 
    {

        private final String hint;
        private boolean showingHint;
        private Color defaultColor;

        public HintTextField(final int columns, final String hint) 
        {
            super(columns);
            this.hint = hint;
            this.showingHint = true;
            defaultColor = super.getForeground();
            // showingHint is already true, so getText returns "" and this call puts the hint in
            // place at construction.
            focusLost(null);
            super.addFocusListener(this);
        }

        @Override
        public void focusGained(FocusEvent e) 
        {
            if(this.getText().isEmpty()) 
            {
                super.setText("");
                super.setForeground(defaultColor);
                showingHint = false;
            }
        }
        @Override
        public void focusLost(FocusEvent e) 
        {
            if(this.getText().isEmpty()) 
            {
                super.setText(hint);
                super.setForeground(Color.GRAY);
                showingHint = true;
            }
        }
        @Override
        public String getText() {
            return showingHint ? "" : super.getText();
        }
    }
    
    /**
     * Export the 3Shape attachments of a case
     * @param caseCimage case image
     * @param dirSelect target directory
     */
    private void export3ShapeFilesToDir(CImage caseCimage, File dirSelect)
    {
        m_export3OXZ = true;
        m_exportSummaryXML = false;
        exportCaseFilesToDir(null, caseCimage, dirSelect, false, null);
    }

    /**
     * Request export of 3oxz and shape xml from module 
     * @param caseCImage case image
     * @param folderToCreate target directory
     */
    @Override
    public void get3ShapeFiles(CImage caseCImage, File folderToCreate) 
    {
        export3ShapeFilesToDir(caseCImage, folderToCreate);
    }
}
