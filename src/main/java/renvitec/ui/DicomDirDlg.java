package renvitec.ui;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.AttributeListTableBrowser;
import com.lansazo.dicom.AttributeTag;
import com.lansazo.dicom.CodeStringAttribute;
import com.lansazo.dicom.DecimalStringAttribute;
import com.lansazo.dicom.DicomDirectory;
import com.lansazo.dicom.DicomDirectoryRecord;
import com.lansazo.dicom.DicomDirectoryRecordFactory;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.DicomInputStream;
import com.lansazo.dicom.FileMetaInformation;
import com.lansazo.dicom.LongStringAttribute;
import com.lansazo.dicom.PersonNameAttribute;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.SequenceItem;
import com.lansazo.dicom.ShortStringAttribute;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.UniqueIdentifierAttribute;
import com.lansazo.dicom.UnsignedLongAttribute;
import com.lansazo.dicom.UnsignedShortAttribute;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.RxBurner;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;

import vallanix.patient.IPatientSelection;
import vallanix.patient.PatientSelectionDlg;
import vallanix.res.ResResource;
import vallanix.tools.ResTools;

import cyrerex.LAFConstants;
import cyrerex.datatips.DataTipManager;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.pmdicom.PMAttributeListTableModel;
import valroro.pmdicom.PMDcmTools;
import valroro.pmdicom.StorageMsgOut;
import valroro.service.DcmImage;
import valroro.types.DcmConstants;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageStatistics;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;

public class DicomDirDlg extends RxDialog implements IPatientSelection
{
    /**
     * Fill colour of the option strip along the bottom of the dialog, set in createGUI.
     */
    public final static Color BACKGROUND_COLOR = new Color(196, 207, 230);
    public final static Color BACKGROUND_COLOR_HEADER = LAFConstants.BACKGROUND;

    /**
     * Fixed in the constructor: true builds and writes a DICOMDIR from server images, false reads
     * an existing one and imports its images. Most of the UI and all of the OK handling branch on
     * it.
     */
    protected boolean m_ExportMode;
    /**
     * Set only by the viewer constructor. It locks the import options, suppresses the import
     * success message and gives stacked CT images an extra attribute before they are stored.
     */
    protected boolean m_IsInViewerMode = false;
    /**
     * When false, setDICOMPatient accepts every file at once without looking up or creating
     * patients, and the prompt and stacking check boxes are not added to the dialog.
     */
    protected boolean m_ImportPatients;

    /**
     * Tree for the current directory. updateDicomDirTree replaces it on every load and every added
     * patient, keeping the previous instance in m_OldTree so export-mode check states can be
     * copied across.
     */
    protected JTree m_Tree;
    protected JTree m_OldTree;
    /**
     * Model behind m_Tree. Its nodes are DicomDirectoryRecord instances, which is why the tree
     * walks below cast every child to that type.
     */
    protected DicomDirectory treeModel;
    /**
     * Folder that holds the loaded DICOMDIR. ReferencedFileID values are resolved against it, and
     * getReferencedFileName refuses any result that lands outside it.
     */
    protected String parentFilePath;
    /**
     * Tags hidden in the attribute table below the tree, one set per directory record type, chosen
     * by chooseExcludeList and built in createExcludeLists.
     */
    protected HashSet defaultExcludeList;
    protected HashSet patientExcludeList;
    protected HashSet studyExcludeList;
    protected HashSet seriesExcludeList;
    protected HashSet imageExcludeList;
    protected HashSet srExcludeList;
    protected JPanel m_HeaderPanel;
    protected Frame m_Owner;
    protected ImgLoader m_ImgLoader;
    protected CUser m_CUser;
    protected CPatient m_CurRxCPatient;
    protected CPatient m_CPatient;
    protected MainImageFrame m_ImageFrame;
    protected IRxApplication m_App;
    protected IImagingProxy m_ImagingProxy;
    protected IResourceProxy m_ResourceProxy;
    protected IBaseProxy m_BaseProxy;
    protected IDentalRecordServices m_DentalRecordServices;
    /**
     * AE title written into the file meta information of the generated DICOMDIR and of regenerated
     * image files.
     */
    protected String m_ClientAeTitle;
    protected IImgOverviewListener m_ImgOverviewListener;
    /**
     * Workstation ID sent along with each image inserted into the server during import.
     */
    protected int m_ClientWsID;
    protected JCheckBox m_AllowDuplicates;
    protected JCheckBox m_PromptOnExisting;
    protected JCheckBox m_StackSFCTImages;
    protected JCheckBox m_UseProcessedImage;
    protected JCheckBox m_RegenerateHeaders;
    protected JCheckBox m_SaveAnnotations;
    protected JCheckBox m_AnonymizeFile;
    protected JCheckBox m_CbExportViewer;
    protected JCheckBox m_CbExportWithViewerToISO;
    protected RxTextField m_ISOImageFileTF;
    protected JButton m_ISOBrowseButton;
    protected JCheckBox m_CbBurnWithViewer;
    protected JLabel m_selCountLabel;
    protected JScrollPane m_TreeScrollPane;
    protected JScrollPane attributeBrowserScrollPane;
    protected JSplitPane m_SplitPane;
    protected RxTextField m_DicomDirFile;
    /**
     * Number of images skipped by checkUID in one import run. It is reset in importDicomFiles and
     * reported once when the worker finishes.
     */
    protected int m_Duplicates;
    JPanel treeInnerPanel;
    /**
     * One check box per tree node, keyed by the node itself. Counts, previews, imports and exports
     * all read selection from here, so every node a recursive walk visits must have an entry, or
     * the walk fails on the lookup.
     */
    protected HashMap m_ChkBoxes;
    /**
     * Check boxes of the previous tree, kept only while updateCheckBoxes copies their states into
     * the new boxes.
     */
    protected HashMap m_OldChkBoxes;
    /**
     * Panel holding a check box and label for each node. Both the renderer and the editor return
     * this same panel, so the component that is painted is also the one that receives clicks.
     */
    protected HashMap m_ItemPanels;
    /**
     * Subset of m_ChkBoxes for PATIENT records, used by ChkBoxAction to keep at most one patient
     * checked when multiple selection is off.
     */
    protected HashMap m_PatientChkBoxes;
    protected ChkBoxAction m_ChkBoxAction;
    /**
     * Maps each ReferencedFileID written for an exported image (IMAGES, separator, then a name
     * such as PX0) to the server image and patient it came from. saveDicomImage and
     * anonymizeDirectoryFile look up entries by that key.
     */
    protected HashMap<String, ImageWrapper> m_ImageFiles;
    protected CheckRenderer m_Renderer;
    protected CheckEditor m_Editor;
    protected JButton m_AddPatientBtn;
    //Patient selection
    protected PatientSelectionDlg m_PatientDlg;
    /**
     * Directory record sequence that new records are appended to. createDicomDirHeader and
     * createExportableAttributeList reset it.
     */
    protected Attribute m_SequenceAt;
    /**
     * DICOMDIR attribute list being built for export. It is created once on the first patient
     * selection and extended by later selections.
     */
    protected AttributeList m_List;
    /**
     * Running byte offset where the next directory record will start in the written file. Each
     * appended record advances it by its encoded length plus ITEM_TAGS_OFFSET, and every offset
     * attribute is filled from it.
     */
    protected int m_Offset;
    /**
     * Numbers exported image file names across all patients, so names such as PX0, IO1 and CT2
     * stay unique within one DICOMDIR.
     */
    protected int m_ImgCount;
    /**
     * Last PATIENT, STUDY and SERIES records appended. When a sibling follows, their
     * NextDirectoryRecordOffset is patched to point at it.
     */
    protected AttributeList m_LastPatient;
    protected AttributeList m_LastStudy;
    protected AttributeList m_LastSeries;
    /**
     * Person IDs already in the export list. Selecting the same patient again skips them in both
     * passes of processPatientSelection.
     */
    protected Vector<String> m_AddedPatients = new Vector<String>();
    protected ProgressMonitor m_ProgressMonitor;
    /**
     * Progress counter that the worker bumps per handled file and the progress runnable reads.
     * After an import it is overwritten with the number of stored images, which decides whether
     * the dialog closes.
     */
    protected int m_FilesWritten;
    /**
     * Together with m_SF_CTs_Done, this counts all stacked single-frame CT work as one extra unit
     * of progress: this flag adds the unit to the total, and the other marks it complete.
     */
    protected boolean m_ContainsSF_CT = false;
    protected boolean m_SF_CTs_Done = false;
    /**
     * Set once an import has run or been refused; read by callers through isLoadFinished.
     */
    private boolean m_finished = false;
    //Import
    protected Vector<CDecodedImage> m_ImportedImages = new Vector<CDecodedImage>();
    /**
     * Image ID to source file path for every imported 3D CBCT image, rebuilt for each import and
     * exposed through getImported3dFilePaths.
     */
    protected Hashtable<Integer, String> m_Imported3DFilePaths = new Hashtable<Integer, String>();

    /**
     * Runnables posted to the event thread: one moves the progress bar, the other rebuilds the
     * thumbnail list.
     */
    protected Runnable m_PM_Runnable;
    protected Runnable m_PrevImgRunnable;
    /**
     * Thumbnail list on the right side of the dialog. Clicking a thumbnail selects the matching
     * tree row.
     */
    protected ImageList m_ImgList = new ImageList();
    protected ArrayList<CDecodedImage> m_PrevImgs = new ArrayList<CDecodedImage>();
    /**
     * True once a preview loading pass has ended. Until then, check box clicks do not rebuild the
     * thumbnail list.
     */
    protected boolean m_PrevImgsLoaded = false;
    protected ImageIcon m_NoPreviewImage;
    /**
     * Study UID to series UID to images of the patient being added. getStudies rebuilds it for
     * each patient.
     */
    protected HashMap<String, HashMap<String, Vector<StudyImage>>> m_Studies = new HashMap<String, HashMap<String, Vector<StudyImage>>>();
    /**
     * Study ID per study UID, filled by getStudies and written into STUDY records. An empty string
     * is used when an image has none.
     */
    protected HashMap<String, String> m_StudyIDs = new HashMap<String, String>();
    /**
     * SOP instance UID to preview image. Background threads write it through updatePrevImgMap, and
     * the event thread reads it when building the thumbnail list or highlighting a selection.
     */
    protected HashMap<String, CDecodedImage> m_PrevImgMap = new HashMap<String, CDecodedImage>();
    /**
     * Person IDs accepted or rejected during one import. They let each existing patient be
     * prompted about at most once, and let the remaining files of a rejected patient be skipped.
     */
    protected Vector<String> m_IncludedPatients = new Vector<String>();
    protected Vector<String> m_ExcludedPatients = new Vector<String>();
    /**
     * Series number for the next SERIES record. It restarts at 0 for each study, so the first
     * series of every study is numbered 0.
     */
    protected int m_SeriesNumber = 0;
    /**
     * Next temporary image ID for previews that have none. It counts down -1, -2, and so on, so
     * the thumbnail list gets a distinct ID per entry that cannot clash with positive server IDs.
     */
    protected int m_nPrevImgTempID = -1;
    /**
     * Last error message of an import or export, shown when the worker finishes. Null means no
     * error occurred.
     */
    protected String m_Error = null;
    private boolean m_multiplePatientsEnabled = true;
    private boolean m_allowOnlyTaltalorStorages = false;
    private String m_lastOpenedFileName = "";
    /**
     * Written on the event thread and read by the preview thread, which stops walking the tree
     * once this becomes true.
     */
    protected volatile boolean m_OKButtonPressed = false;

    public static final int WINDOW_WIDTH = 500;
    public static final int WINDOW_HEIGHT = 600;

    private static int m_LocationX = 0;
    private static int m_LocationY = 0;

    /**
     * Static, so the file chooser reopens in the last used folder across dialog instances.
     */
    private static File g_LAST_IMPORT_DIR;
    private static File g_LAST_EXPORT_DIR;

    /**
     * Help code returned by getHelpCode; the constructor sets it to one of two values depending on
     * the mode.
     */
    private int m_HelpCode = 0;

    // Size of the item and item delimitation tags around a directory record
    protected static final int ITEM_TAGS_OFFSET = 16;

    @Override
    protected int getHelpCode()
    {
        return m_HelpCode;
    }

    public boolean isLoadFinished()
    {
        return m_finished;
    }

    /**
     * Server image grouped under its study in m_Studies. Its image info identifies the image for
     * later export, and its CImage supplies the type and UIDs for the IMAGE record.
     */
    private class StudyImage
    {
        private String m_StudyInstanceUID;
        private ImageInfo m_ImageInfo;
        private CImage m_CImage;

        public StudyImage(String studyInstanceUID, ImageInfo imageInfo, CImage cImage)
        {
            m_StudyInstanceUID = studyInstanceUID;
            m_ImageInfo = imageInfo;
            m_CImage = cImage;
        }

        public String getStudyInstanceUID()
        {
            return m_StudyInstanceUID;
        }

        public ImageInfo getImageInfo()
        {
            return m_ImageInfo;
        }

        public CImage getCImage()
        {
            return m_CImage;
        }
    }

    /**
     * Links an exported file ID to its server image and patient. The anonymizing index defaults to
     * 1 and is replaced by the patient's position in the directory when anonymizing.
     */
    private class ImageWrapper
    {
        private ImageInfo m_ImageInfo;
        private CPatient m_CPatient;
        private int m_AnonymizingIndex = 1;

        public ImageWrapper(CPatient cPatient, ImageInfo imageInfo)
        {
            m_CPatient = cPatient;
            m_ImageInfo = imageInfo;
        }

        public CPatient getCPatient()
        {
            return m_CPatient;
        }

        public ImageInfo getImageInfo()
        {
            return m_ImageInfo;
        }

        public void setAnonymizingIndex(int anonymizingIndex)
        {
            m_AnonymizingIndex = anonymizingIndex;
        }

        public int getAnonymizingIndex()
        {
            return m_AnonymizingIndex;
        }
    }

    /**
     * Output holder filled by isSingleFrameCTImages. importSelectedImages clears both fields
     * before each file, so UIDs from the previous file cannot carry over.
     */
    private class UIDWrapper
    {
        public String m_SeriesInstanceUID = null;
        public String m_SOPInstanceUID    = null;
    }

    /**
     * Decoded single-frame CT or MR slice kept with its patient and source path until its series
     * is stacked or imported file by file. cleanUp drops the references afterwards.
     */
    private class CDImageWrapper
    {
        private CDecodedImage m_CDecodedImage = null;
        private CPatient m_CPatient = null;
        private String   m_Filename = null;

        public CDImageWrapper(CDecodedImage aDecodedImage,
                              CPatient aPatient,
                              String   aFilename)
        {
            m_CDecodedImage = aDecodedImage;
            m_CPatient = aPatient;
            m_Filename = aFilename;
        }

        public CDecodedImage getCDecodedImage()
        {
            return m_CDecodedImage;
        }

        public CPatient getCPatient()
        {
            return m_CPatient;
        }

        public String getFilename() { return m_Filename; }

        public void cleanUp()
        {
            m_CDecodedImage = null;
            m_CPatient = null;
            m_Filename = null;
        }
    }

    /**
     * Viewer entry point. It delegates with no loader, image frame, application, base proxy or
     * listener, with export mode off. In viewer mode it then fixes the options: duplicates
     * allowed, no prompt, stacking on, one patient at a time and the storage root check on.
     */
    public DicomDirDlg(boolean isInViewerMode,
                       Frame owner,
                       CUser cUser,
                       CPatient cPatient,
                       IImagingProxy imagingProxy,
                       IResourceProxy resourceProxy,
                       String clientAeTitle,
                       boolean importPatients)
    {
        this(owner,
             null,
             cUser,
             cPatient,
             null,
             null,
             imagingProxy,
             resourceProxy,
             null,
             null,
             null,
             clientAeTitle,
             0,
             false,
             importPatients);

        System.out.println("DicomDirDlg::DicomDirDlg() -   constructor f.ex Viewer");
        m_IsInViewerMode = isInViewerMode;
        if (isInViewerMode)
        {
            super.setBodyTitle(ResViewer.L_OPEN_DICOM_DIR);
            enableMultiplePatientSelection(false);
            allowOnlyTaltalorStorages(true);

            m_AllowDuplicates.setSelected(true);
            m_AllowDuplicates.setEnabled(false);
            m_PromptOnExisting.setSelected(false);
            m_PromptOnExisting.setEnabled(false);
            m_StackSFCTImages.setSelected(true);
            m_StackSFCTImages.setEnabled(true);
            // These boxes are only created in export mode, so in this import-only constructor the
            // null checks guard the hiding.
            if(m_CbExportViewer != null) {
                m_CbExportViewer.setSelected(false);
                m_CbExportViewer.setVisible(false);
            }
            if (m_CbExportWithViewerToISO!= null) {
                m_CbExportWithViewerToISO.setSelected(false);
                m_CbExportWithViewerToISO.setVisible(false);
            }
            if (m_CbBurnWithViewer!= null) {
                m_CbBurnWithViewer.setSelected(false);
                m_CbBurnWithViewer.setVisible(false);
            }
        }
    }


    /**
     * Stores the collaborators, picks the title, help text and help code by mode, creates the
     * shared renderer, editor and check box action, then builds the GUI. In export mode with a
     * loader and a current patient, that patient is added at once so the tree starts filled.
     * Exceptions during GUI creation are logged, and the dialog stays as built up to that point.
     */
    public DicomDirDlg(Frame owner,
                       ImgLoader imgLoader,
                       CUser cUser,
                       CPatient cPatient,
                       MainImageFrame imageFrame,
                       IRxApplication app,
                       IImagingProxy imagingProxy,
                       IResourceProxy resourceProxy,
                       IBaseProxy baseProxy,
                       IDentalRecordServices dentalRecordServices,
                       IImgOverviewListener imgOverviewListener,
                       String clientAeTitle,
                       int clientWsID,
                       boolean exportMode,
                       boolean importPatients)
    {
        super(owner, ResImg.L_IMPORT_DICOMDIR, true, true);
        setHelpText(ResImg.T_DICOMDIR_HELP_I);
        m_Owner = owner;
        m_ImgLoader = imgLoader;
        m_CUser = cUser;
        m_CurRxCPatient = cPatient;
        m_CPatient = m_CurRxCPatient;
        m_ImageFrame = imageFrame;
        m_App = app;
        m_ImagingProxy = imagingProxy;
        m_ResourceProxy = resourceProxy;
        m_BaseProxy = baseProxy;
        m_DentalRecordServices = dentalRecordServices;
        m_ImgOverviewListener = imgOverviewListener;
        m_ClientAeTitle = clientAeTitle;
        m_ClientWsID = clientWsID;
        m_ExportMode = exportMode;
        m_ImportPatients = importPatients;
        m_NoPreviewImage = ResImg.loadIcon("icon_no_preview.png");
        m_finished = false;

        // Default progress scale of 100; import and export each replace it before starting their
        // worker.
        m_PM_Runnable = createProgressMonitorRunnable(100);

        // Shared runnable posted whenever new previews arrive or the selection changes, so the
        // thumbnail list follows both.
        m_PrevImgRunnable = new Runnable()
        {
            public void run()
            {
                updatePrevImgList();
            }
        };

        if (m_ExportMode)
        {
            super.setBodyTitle(ResImg.L_EXPORT_DICOMDIR);
            setHelpText(ResImg.T_DICOMDIR_HELP_E);
            m_HelpCode = 31;
        }
        else
        {
            m_HelpCode = 30;
        }

        m_Duplicates = 0;
        m_ImgCount = 0;
        m_FilesWritten = 0;
        m_ContainsSF_CT = false;
        m_SF_CTs_Done = false;
        m_finished = false;
        m_Renderer = new CheckRenderer();
        m_Editor = new CheckEditor();
        m_ChkBoxAction = new ChkBoxAction();
        ImageListMouseListener l = new ImageListMouseListener();
        m_ImgList.addMouseListener(l);

        // The exclude sets must exist before the first tree selection shows a record's attributes.
        createExcludeLists();

        try
        {
            createGUI();
            // In export mode with a loader, the list starts with the patient open in the main
            // window, passed through the same path the add-patient button uses.
            if (m_ExportMode && m_ImgLoader != null && m_CurRxCPatient != null)
            {
                LinkedList patients = new LinkedList();
                patients.add(m_CurRxCPatient);
                processPatientSelection(patients);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:DicomDirDlg - GUI creation failed:  - " + e.getMessage(), true);
            RxLogWriter.writeAllStackTraces();
            e.printStackTrace();
        }
    }


    /**
     * Builds a runnable that sets the progress bar to the share of work done, scaled to
     * maxProgress. For example, with 10 checked leaves and stacked CT work present, the total is
     * 11; after 4 counted files, with stacking not yet finished, the fraction is 4/11 and the
     * progress is (int)(0.3636 * 100) = 36.
     */
    private Runnable createProgressMonitorRunnable(final int maxProgress)
    {
        return new Runnable()
        {
            public void run()
            {
                // The total is recounted from the check boxes on every call rather than stored
                // once.
                int selImgCount = getSelImgCount(m_Tree.getPathForRow(0));
                if (m_ContainsSF_CT)
                {
                    selImgCount++;
                }

                // With nothing checked, the bar is left unchanged instead of dividing by zero.
                if (selImgCount > 0)
                {
                    int sfct = 0;
                    if (m_SF_CTs_Done)
                    {
                        sfct = 1;
                    }

                    double filesWritten = m_FilesWritten + sfct;
                    double fraction = filesWritten / selImgCount;

                    int progress = (int) (fraction * maxProgress);

                    if (m_ProgressMonitor != null)
                    {
                        m_ProgressMonitor.setProgress(progress);
                    }
                }
            }
        };
    }

    /**
     * Sets the dicomdir-filename to the UI-element and tries to load the DicomDirectory.
     *
     * @param file path of the DICOMDIR file
     */
    public void setFileAndStartLoading(final String file)
    {
        // Import needs the file to parse as a DICOMDIR. In export mode the path is only a target,
        // so it is not read.
        if (!m_ExportMode && !isDicomDirFile(file))
        {
            JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // The storage root check is skipped in export mode and when the option is off; when it
        // runs, it reads the file a second time.
        final boolean taltalorOk = !m_allowOnlyTaltalorStorages || m_ExportMode || isTaltalorTagFound(file);

        if (taltalorOk)
        {
            m_DicomDirFile.setText(file);

            // In export mode only the target text is stored, because the tree comes from
            // processPatientSelection.
            if (!m_ExportMode)
            {
                // Clearing both patient lists lets patients from the new file be prompted about
                // again.
                m_IncludedPatients.clear();
                m_ExcludedPatients.clear();
                loadDicomDirFromFile(m_DicomDirFile.getText());
            }
        }
        else
        {
            JOptionPane.showMessageDialog(this, "Dicom Media in file: \"" + file + "\" is not a valid Taltalor Media");
        }
    }


    /**
     * Reads the file up to pixel data and tries to build a DicomDirectory from it. Any exception
     * counts as "not a DICOMDIR" and is logged. On success the stream is closed through the DICOM
     * input stream, and on failure directly through the buffered stream.
     */
    private boolean isDicomDirFile(final String file)
    {
        boolean isDicomDirFile = false;
        BufferedInputStream bis = null;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(file));
            DicomInputStream din = new DicomInputStream(bis);
            AttributeList attributeList = new AttributeList();
            attributeList.read(din, TagFromName.PixelData);
            din.close();
            new DicomDirectory(attributeList);
            isDicomDirFile = true;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("DicomDirDlg: Not a valid dicomdir-file: " + file, e);
            if (bis != null)
            {
                try
                {
                    bis.close();
                }
                catch (Exception ignore)
                {
                }
            }
        }
        return isDicomDirFile;
    }


    public void enableMultiplePatientSelection(boolean enabled)
    {
        m_multiplePatientsEnabled = enabled;
    }


    public Hashtable<Integer, String> getImported3dFilePaths()
    {
        return m_Imported3DFilePaths;
    }


    public String getLastOpenedFilename()
    {
        return m_lastOpenedFileName;
    }


    public void allowOnlyTaltalorStorages(boolean allow)
    {
        m_allowOnlyTaltalorStorages = allow;
    }


    /**
     * Parses the DICOMDIR, rebuilds the tree, then starts a background thread that loads a
     * thumbnail per image record into m_PrevImgMap and finally refreshes the list. Returns false
     * when reading the file fails or the tree update reports failure.
     */
    private boolean loadDicomDirFromFile(String file)
    {
        boolean fileOk;
        AttributeList attributeList = new AttributeList();
        try
        {
            // Set before the tree is built, because the preview thread and a later import resolve
            // every ReferencedFileID against this folder.
            parentFilePath = new File(file).getParent();
            DicomInputStream din = new DicomInputStream(new BufferedInputStream(new FileInputStream(file)));
            attributeList.read(din, TagFromName.PixelData);
            din.close();
            fileOk = updateDicomDirTree(attributeList);
            new Thread("DicomDirPreviewThread " + RxTimeTools.getDateTimeString())
            {
                public void run()
                {
                    // m_PrevImgsLoaded stays false during the walk, so check box clicks meanwhile
                    // leave the thumbnail list alone; the runnable posted at the end catches up.
                    m_PrevImgsLoaded = false;
                    fillPrevImgMap(m_Tree.getPathForRow(0));
                    m_PrevImgsLoaded = true;
                    SwingUtilities.invokeLater(m_PrevImgRunnable);
                }

            }.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            fileOk = false;
        }
        return fileOk;
    }


    /**
     * Depth-first walk over all records, checked or not, that decodes a thumbnail for each leaf
     * having both a file reference inside the folder and an instance UID, posting a list refresh
     * after each one. It runs off the event thread and stops moving to further siblings once OK is
     * pressed, so an import does not compete with preview loading.
     */
    private void fillPrevImgMap(TreePath parent)
    {
        TreeNode current = (TreeNode) parent.getLastPathComponent();
        Enumeration en = current.children();

        while (en != null && en.hasMoreElements())
        {
            TreeNode child = (TreeNode) en.nextElement();
            TreePath childPath = parent.pathByAddingChild(child);
            if (child.isLeaf())
            {
                final String referencedFileName = getReferencedFileName((DicomDirectoryRecord) child, parentFilePath);
                final String imageInstanceUID = getImageInstanceUID((DicomDirectoryRecord) child);
                if (referencedFileName != null && imageInstanceUID != null)
                {
                    CDecodedImage decodedImg = PMDcmTools.getImageThumb(referencedFileName, false);
                    if (decodedImg != null)
                    {
                        updatePrevImgMap(imageInstanceUID, decodedImg);
                        SwingUtilities.invokeLater(m_PrevImgRunnable);
                    }
                }
            }
            // Checked after the leaf is handled and before descending, so at most the current
            // leaf's thumbnail finishes after OK.
            if (m_OKButtonPressed)
            {
                break;
            }
            fillPrevImgMap(childPath);
        }
    }


    /**
     * Synchronized on the dialog, the same lock that getSelImgCount and getSelImgUIDs hold, so map
     * writes from preview threads do not interleave with those walks.
     */
    private synchronized void updatePrevImgMap(String uid, CDecodedImage cdImage)
    {
        m_PrevImgMap.put(uid, cdImage);
    }


    /**
     * Rebuilds everything that depends on the directory: a new DicomDirectory model, a check box
     * and panel for every node (the root labelled All Patients), a new JTree, and a new split pane
     * in place of the old one. The previous tree and check boxes survive only long enough for
     * updateCheckBoxes. Any exception shows the not-valid message and returns false.
     */
    private boolean updateDicomDirTree(AttributeList attributeList)
    {
        boolean ret;
        try
        {
            treeModel = new DicomDirectory(attributeList);

            m_OldChkBoxes = m_ChkBoxes;
            m_ChkBoxes = new HashMap();
            m_PatientChkBoxes = new HashMap();
            // In single-patient mode the root gets no check box, so All Patients cannot select
            // everything. The recursive walks start below the root and never look up its entry.
            JCheckBox chkBox = new JCheckBox();
            if (m_multiplePatientsEnabled)
            {
                chkBox.setSelected(true);
                chkBox.addActionListener(m_ChkBoxAction);
                m_ChkBoxes.put(((TreeNode) treeModel.getRoot()), chkBox);
            }

            m_ItemPanels = new HashMap();
            JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            JLabel l = new JLabel("All Patients");
            // Panels take the tree's background so unselected rows blend in; the editor repaints
            // the clicked panel with a dialog colour instead.
            panel.setBackground(m_Tree.getBackground());

            if (m_multiplePatientsEnabled)
            {
                panel.add(chkBox);
            }

            panel.add(l);

            m_ItemPanels.put(((TreeNode) treeModel.getRoot()), panel);

            // Must run before the JTree is created, because the renderer looks up m_ItemPanels for
            // every row it paints.
            createChkBoxes((TreeNode) treeModel.getRoot());

            m_OldTree = m_Tree;

            m_Tree = new JTree(treeModel);
            m_Tree.setEditable(true);
            m_Tree.setCellRenderer(m_Renderer);
            m_Tree.setCellEditor(m_Editor);
            m_Tree.addTreeSelectionListener(buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(
                    attributeBrowserScrollPane));
            m_Tree.setVisible(true);
            m_Tree.updateUI();
            m_Tree.repaint();
            // The root starts expanded, so the first rows are the root plus the patients. With
            // fewer than six such rows the whole tree is opened; larger directories stay
            // collapsed.
            if(m_Tree.getRowCount() > 0 && m_Tree.getRowCount() < 6) {
               expandAll(m_Tree, m_Tree.getPathForRow(1), true);
            }

            // Export mode rebuilds the tree after every added patient, and the user's earlier
            // check choices are carried over.
            if (m_ExportMode && m_OldChkBoxes != null)
            {
                updateCheckBoxes();
            }

            // In single-patient mode the first patient and everything below it start checked,
            // because the new boxes were created unchecked.
            if (! m_multiplePatientsEnabled)
            {
                selectFirstPatientBox();
            }

            updateSelImgCount();

            // The split pane is recreated around the new tree's scroll pane, while the attribute
            // browser pane is reused, so the selection listener built above still targets the
            // component on screen.
            treeInnerPanel.remove(m_SplitPane);
            treeInnerPanel.revalidate();

            m_Tree.revalidate();
            m_TreeScrollPane = new JScrollPane();
            m_TreeScrollPane.setViewportView(m_Tree);
            m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane, attributeBrowserScrollPane);
            m_SplitPane.setDividerLocation(425);
            m_SplitPane.setResizeWeight(1);
            treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);

            treeInnerPanel.revalidate();

            ret = true;
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: updateDicomDirTree: ", e);
            JOptionPane.showMessageDialog(this, ResImg.T_DICOMDIR_NOT_VALID, this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
            ret = false;
        }
        return ret;
    }


    /**
     * Calls expandRow in a loop on the live row count, so rows revealed by an expansion are
     * reached later in the same loop and the whole tree opens.
     */
    private void expandAll(JTree tree, TreePath path, boolean expand)
    {
     for (int i = 0; i < m_Tree.getRowCount(); i++)
         m_Tree.expandRow(i);
    }

    /**
     * Recursively gives every descendant of parent a check box, checked when multiple patients are
     * allowed, plus a panel with the record's text. PATIENT labels are bold, and their boxes are
     * also registered in m_PatientChkBoxes.
     */
    private void createChkBoxes(TreeNode parent)
    {

        for (int i = 0; i < parent.getChildCount(); i++)
        {
            TreeNode node = parent.getChildAt(i);
            JCheckBox chkBox = new JCheckBox();
            m_ChkBoxes.put(node, chkBox);
            chkBox.setSelected(m_multiplePatientsEnabled);
            chkBox.addActionListener(m_ChkBoxAction);
            JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            panel.setBackground(m_Tree.getBackground());
            JLabel l = new JLabel(((DicomDirectoryRecord) node).toString());

            String recordType = Attribute.getSingleStringValueOrNull(((DicomDirectoryRecord) node).getAttributeList(),
                                                                        TagFromName.DirectoryRecordType);
            if (recordType != null && recordType.equalsIgnoreCase("PATIENT"))
            {
                l.setFont(l.getFont().deriveFont(Font.BOLD));
                m_PatientChkBoxes.put(node, chkBox);
            }

            panel.add(chkBox);
            panel.add(l);
            m_ItemPanels.put(node, panel);
            createChkBoxes(parent.getChildAt(i));
        }
    }

    /**
     * Builds the root-first path of a node by walking its parents twice: once to count the depth,
     * then again to fill the array from the end. For an image record four levels below the root,
     * the array has 5 entries, with the root at index 0 and the image at index 4.
     */
    private TreePath getPathForNode(TreeNode node)
    {
        TreeNode current = node;
        int len = 0;
        while (current != null)
        {
            len++;
            current = current.getParent();
        }
       TreeNode[] decNodes = new TreeNode[len];
       current = node;
       while (current != null)
       {
           decNodes[--len] = current;
           current = current.getParent();
       }
       return new TreePath(decNodes);
    }


    /**
     * Copies the root's state and each old patient's subtree states into the rebuilt tree.
     * Patients are matched by PatientID, and their descendants by position. Patients that were not
     * in the old tree have no counterpart and keep the states given at creation.
     */
    private void updateCheckBoxes()
    {
        TreePath oldPath = m_OldTree.getPathForRow(0);
        JCheckBox oldRoot = (JCheckBox) m_OldChkBoxes.get((TreeNode) m_OldTree.getModel().getRoot());
        JCheckBox newRoot = (JCheckBox) m_ChkBoxes.get((TreeNode) m_Tree.getModel().getRoot());
        if (oldRoot != null && newRoot != null)
        {
            // Both root boxes exist only in multiple-patient mode; otherwise this copy is skipped.
            newRoot.setSelected(oldRoot.isSelected());
        }
        Enumeration children = ((TreeNode) oldPath.getLastPathComponent()).children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode node = (TreeNode) children.nextElement();
            DicomDirectoryRecord record = (DicomDirectoryRecord) node;
            TreePath oldChildPath = oldPath.pathByAddingChild(node);
            String nodePatientID = getPatientID(record);
            if (nodePatientID != null)
            {
                TreePath newChildPath = getPatientTreePathWithUID(nodePatientID);
                updateCheckBoxState(newChildPath, oldChildPath);
                JCheckBox oldChkBox = (JCheckBox) m_OldChkBoxes.get(node);
                JCheckBox newChkBox = (JCheckBox) m_ChkBoxes.get(newChildPath.getLastPathComponent());
                if (oldChkBox != null && newChkBox != null)
                {
                    newChkBox.setSelected(oldChkBox.isSelected());
                }
            }
        }
    }

    /**
     * Looks only at the root's direct children and returns the path of the first whose PatientID,
     * trimmed, equals the argument ignoring case, or null when none does.
     */
    private TreePath getPatientTreePathWithUID(String patientUID)
    {
        TreePath parent = m_Tree.getPathForRow(0);
        Enumeration children = ((TreeNode) parent.getLastPathComponent()).children();
        while (children != null && children.hasMoreElements())
        {
            TreeNode node = (TreeNode) children.nextElement();
            DicomDirectoryRecord record = (DicomDirectoryRecord) node;
            TreePath childPath = parent.pathByAddingChild(node);
            String nodePatientID = getPatientID(record);
            if (nodePatientID != null && nodePatientID.trim().equalsIgnoreCase(patientUID))
            {
                return childPath;
            }
        }
        return null;
    }

    /**
     * Walks the old and new subtrees in lockstep, pairing children by their position. This relies
     * on the new subtree having at least as many children, in the same order, as the old one.
     */
    private void updateCheckBoxState(TreePath newParent, TreePath oldParent)
    {
        TreeNode newParentNode = (TreeNode) newParent.getLastPathComponent();
        TreeNode oldParentNode = (TreeNode) oldParent.getLastPathComponent();
        Enumeration newNodeChildren = newParentNode.children();
        Enumeration oldNodeChildren = oldParentNode.children();
        while (oldNodeChildren != null && oldNodeChildren.hasMoreElements())
        {
            TreeNode oldChild = (TreeNode) oldNodeChildren.nextElement();
            TreePath oldChildPath = oldParent.pathByAddingChild(oldChild);
            TreeNode newChild = (TreeNode) newNodeChildren.nextElement();
            TreePath newChildPath = newParent.pathByAddingChild(newChild);
            JCheckBox oldChkBox = (JCheckBox) m_OldChkBoxes.get(oldChild);
            JCheckBox newChkBox = (JCheckBox) m_ChkBoxes.get(newChild);
            if (oldChkBox != null && newChkBox != null)
            {
                newChkBox.setSelected(oldChkBox.isSelected());
            }
            updateCheckBoxState(newChildPath, oldChildPath);
        }
    }


    /**
     * Returns null when the record has no attributes or no PatientID, and the empty string when
     * the attribute is present without a value. The cast assumes the attribute was parsed as a
     * LongStringAttribute.
     */
    private String getPatientID(DicomDirectoryRecord record)
    {
        AttributeList al = record.getAttributeList();
        if (al != null && al.size() > 0)
        {
            LongStringAttribute patientID = (LongStringAttribute) al.get(TagFromName.PatientID);
            if (patientID != null)
                return patientID.getSingleStringValueOrEmptyString();
        }
        return null;
    }


    /**
     * Row 1 is the first child of the visible root. This checks that patient and all of its
     * descendants, and does nothing when the tree has only the root row.
     */
    private void selectFirstPatientBox()
    {
        if (m_Tree.getRowCount() > 1)
        {
            TreePath firstPatientPath = m_Tree.getPathForRow(1);
            TreeNode node = (TreeNode) firstPatientPath.getLastPathComponent();
            JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(node);
            if (chkBox != null)
            {
                chkBox.setSelected(true);
            }
            setChildrenSelected(firstPatientPath, true);
        }
    }


    /**
     * Rebuilds the thumbnail list from the checked image records in tree order. A loaded preview
     * is used as is, after it gets a negative temporary ID if its ID is 0. Otherwise a placeholder
     * is drawn and cached under the UID, and a real preview loaded later overwrites it in the map.
     */
    private void updatePrevImgList()
    {
        Vector selImgUIDs = getSelImgUIDs(m_Tree.getPathForRow(0));

        ArrayList<CDecodedImage> selImgList = new ArrayList<CDecodedImage>();

        Iterator i = selImgUIDs.iterator();
        while (i.hasNext())
        {
            String sUID = (String)i.next();

            CDecodedImage cdImg = m_PrevImgMap.get(sUID);

            if (cdImg != null)
            {
                if (cdImg.getImageID() == 0)
                {
                    ImageInfo ii = cdImg.getCImage().getImageInfo();
                    ii.setImageID(m_nPrevImgTempID--);
                }

                selImgList.add(cdImg);
            }
            else
            {
                cdImg = createTempPreviewImage(sUID);
                cdImg.getCImage().getImageInfo().setImageID(m_nPrevImgTempID--);
                selImgList.add(cdImg);

                updatePrevImgMap(sUID, cdImg);
            }
        }

        m_ImgList.setImages(selImgList, false);
        m_ImgList.repaint();
    }


    /**
     * Builds the dialog: the file field with its browse or save button, the add-patient button in
     * export mode, the tree and attribute browser in a split pane, the thumbnail list on the
     * right, mode-specific options along the bottom, and OK and Cancel. The tree starts as an
     * invisible placeholder until updateDicomDirTree replaces it.
     */
    public void createGUI() throws DicomException
    {
        setResizable(true);
        m_ImageFiles = new HashMap();
        DefaultMutableTreeNode treeModel = new DefaultMutableTreeNode("Top");

        m_Tree = new JTree(treeModel);
        m_Tree.setVisible(false);
        JPanel treeOuterPanel = new JPanel(new BorderLayout());
        JPanel innerTreePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel inputPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // The field is narrower in export mode, where the same row also holds the add-patient
        // button.
        if (m_ExportMode)
        {
            m_DicomDirFile = new RxTextField(30);
        }
        else
        {
            m_DicomDirFile = new RxTextField(37);
        }
        m_DicomDirFile.setEditable(false);
        m_DicomDirFile.setMaxLength(256);
        JButton browseBtn;

        if (m_ExportMode)
        {
            browseBtn = new JButton(ResImg.L_SAVEAS);
        }
        else
        {
            browseBtn = new JButton(ResImg.L_BROWSE);
        }

        browseBtn.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // The chooser is shown with the system look and feel, which is switched back right
                // after it closes.
                UITools.setSystemLookAndFeel();
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setMultiSelectionEnabled(false);
                int returnValue = JFileChooser.CANCEL_OPTION;

                if (m_ExportMode)
                {
                    // Export picks a folder. Below, the DICOMDIR name is appended to it unless the
                    // viewer export is checked, in which case the folder itself is the target.
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fileChooser.setSelectedFile(new File("DICOMDIR"));

                    if (g_LAST_EXPORT_DIR != null && g_LAST_EXPORT_DIR.exists())
                    {
                        fileChooser.setCurrentDirectory(g_LAST_EXPORT_DIR);
                    }

                    returnValue = fileChooser.showSaveDialog(DicomDirDlg.this);
                }
                else
                {
                    if (g_LAST_IMPORT_DIR != null && g_LAST_IMPORT_DIR.exists())
                    {
                        fileChooser.setCurrentDirectory(g_LAST_IMPORT_DIR);
                    }

                    returnValue = fileChooser.showOpenDialog(DicomDirDlg.this);
                }

                UITools.setRomexisLookAndFeel();
                if (returnValue == JFileChooser.APPROVE_OPTION)
                {
                    String file = fileChooser.getSelectedFile().getAbsolutePath();

                    if (m_ExportMode)
                    {
                        g_LAST_EXPORT_DIR = fileChooser.getSelectedFile().getAbsoluteFile();

                        // Only reached in export mode, where m_CbExportViewer is always created.
                        if (!m_CbExportViewer.isSelected()) {
                            file += File.separator + "DICOMDIR";
                        }
                    }
                    else
                    {
                        // Remembers the folder containing the chosen file, not the file itself,
                        // for the next chooser.
                        String dirName = fileChooser.getSelectedFile().getAbsoluteFile().getParent();

                        if (dirName != null && dirName.length() > 0)
                        {
                            g_LAST_IMPORT_DIR = new File(dirName);
                        }
                    }

                    setFileAndStartLoading(file);
                }
            }
        });

        inputPanel.add(m_DicomDirFile);
        inputPanel.add(Box.createHorizontalGlue());
        inputPanel.add(browseBtn);
        if (m_ExportMode)
        {
            m_AddPatientBtn = new JButton(ResImg.L_ADD_PATIENT);
            m_AddPatientBtn.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Passes this dialog as the IPatientSelection receiver; the chosen patients
                    // arrive through processPatientSelection, which appends them to the export
                    // list.
                    m_PatientDlg = new PatientSelectionDlg(m_Owner, m_ResourceProxy, DicomDirDlg.this);
                    m_PatientDlg.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                    m_PatientDlg.setVisible(true);
                }
            });
            inputPanel.add(PanelFactory.createFillerX());
            inputPanel.add(m_AddPatientBtn);
        }
        innerTreePanel.add(inputPanel);

        m_TreeScrollPane = new JScrollPane(m_Tree);
        attributeBrowserScrollPane = new JScrollPane();
        // The attribute browser is kept short; the split pane below gives the tree most of the
        // height and all extra space.
        attributeBrowserScrollPane.setPreferredSize(new Dimension(0,58));

        JPanel outerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        treeInnerPanel = new JPanel();
        m_SplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, m_TreeScrollPane, attributeBrowserScrollPane);
        m_SplitPane.setDividerLocation(425);
        m_SplitPane.setResizeWeight(1);
        treeInnerPanel.setLayout(new BorderLayout());
        treeInnerPanel.add(m_SplitPane, BorderLayout.CENTER);
        outerPanel.add(treeInnerPanel);
        innerTreePanel.add(outerPanel);

        JPanel debugPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_AllowDuplicates = new JCheckBox(ResImg.L_DICOMDIR_ALLOW_DUPLICATES);
        m_PromptOnExisting = new JCheckBox(ResImg.L_DICOMDIR_PROMPT_ON_EXISTING);
        m_StackSFCTImages = new JCheckBox(ResImg.L_STACK_SINGLE_FRAME_CT_IMAGES);
        m_selCountLabel = new JLabel("0");
        JLabel selectedLabel = new JLabel(ResImg.L_IMGS_SELECTED);

        debugPanel.setBackground(BACKGROUND_COLOR);
        debugPanel.add(PanelFactory.createFillerX());
        if (m_ExportMode)
        {
            m_UseProcessedImage = new JCheckBox(ResImg.L_USE_PROC_IMG);
            m_RegenerateHeaders = new JCheckBox(ResImg.L_REGENERATE_DICOM_HEADERS, true);
            m_SaveAnnotations = new JCheckBox(ResImg.L_SAVE_ANNOTATIONS);
            m_AnonymizeFile = new JCheckBox(ResImg.L_ANONYMIZE_DICOM_FILE);
            // Unchecking Regenerate headers while Use processed image is off clears and disables
            // anonymize, processed image and annotations, because saveDicomImage then writes
            // stored DICOM data unchanged and those options are not applied. Checking it again
            // re-enables the three options without re-checking them.
            m_RegenerateHeaders.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    if (ae != null && ae.getSource() instanceof JCheckBox)
                    {
                        if (!((JCheckBox) ae.getSource()).isSelected() &&
                            !m_UseProcessedImage.isSelected())
                        {
                            m_AnonymizeFile.setSelected(false);
                            m_AnonymizeFile.setEnabled(false);
                            m_UseProcessedImage.setSelected(false);
                            m_UseProcessedImage.setEnabled(false);
                            m_SaveAnnotations.setSelected(false);
                            m_SaveAnnotations.setEnabled(false);
                        }
                        else
                        {
                            m_AnonymizeFile.setEnabled(true);
                            m_UseProcessedImage.setEnabled(true);
                            m_SaveAnnotations.setEnabled(true);
                        }
                    }
                }
            });
            debugPanel.add(m_UseProcessedImage);
            debugPanel.add(m_SaveAnnotations);

            buttonPanel.add(m_RegenerateHeaders);
            buttonPanel.add(m_AnonymizeFile);
            // Checking the folder viewer export clears the ISO and burn modes and strips a
            // trailing separator plus DICOMDIR from the target, so the target names a folder.
            // Unchecking it appends the separator and DICOMDIR again.
            m_CbExportViewer = new JCheckBox(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(m_CbExportViewer.isSelected()) {
                        m_CbExportWithViewerToISO.setSelected(false);
                        m_CbBurnWithViewer.setSelected(false);

                        if(m_DicomDirFile.getText().endsWith(FileTools.getFileSeparator() + "DICOMDIR")) {
                            int indx = m_DicomDirFile.getText().lastIndexOf(FileTools.getFileSeparator() + "DICOMDIR");
                            m_DicomDirFile.setText(m_DicomDirFile.getText().substring(0, indx));
                        }
                    } else {
                        m_DicomDirFile.setText(m_DicomDirFile.getText() + FileTools.getFileSeparator() + "DICOMDIR");
                    }
                }
            });
            // Checking ISO export clears the burn and folder viewer modes, so at most one viewer
            // mode is active.
            m_CbExportWithViewerToISO = new JCheckBox(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(m_CbExportWithViewerToISO.isSelected()) {
                        m_CbBurnWithViewer.setSelected(false);
                        m_CbExportViewer.setSelected(false);
                    }
                }
            });
            m_ISOImageFileTF = new RxTextField(22);
            m_ISOImageFileTF.setEditable(false);
            m_ISOImageFileTF.setMaxLength(256);
            m_ISOBrowseButton = new JButton(ResImg.L_BROWSE);
            m_ISOBrowseButton.addActionListener(new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    UITools.setSystemLookAndFeel();
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setMultiSelectionEnabled(false);
                    int returnValue = JFileChooser.CANCEL_OPTION;
                    returnValue = fileChooser.showSaveDialog(DicomDirDlg.this);
                    UITools.setRomexisLookAndFeel();
                    if (returnValue == JFileChooser.APPROVE_OPTION)
                    {
                        String file = fileChooser.getSelectedFile().getAbsoluteFile().getPath();
                        m_ISOImageFileTF.setText(file);
                    }
                }
            });
            // Any click on the burn box clears the folder viewer mode; checking it also clears the
            // ISO mode.
            m_CbBurnWithViewer = new JCheckBox(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(m_CbBurnWithViewer.isSelected()) {
                        m_CbExportWithViewerToISO.setSelected(false);
                    }
                    m_CbExportViewer.setSelected(false);
                }
            });
            m_CbExportViewer.setText(ResImg.L_EXPORT_VIEWER);
            m_CbExportWithViewerToISO.setText(ResImg.L_EXPORT_DICOMDIR_AND_VIEWER);
            m_CbBurnWithViewer.setText(ResImg.L_BURN_VIEWER);
            JPanel isoImageFileTFPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            // Without a burner, the ISO and burn choices and the ISO file row are hidden and
            // cleared, leaving the folder viewer export as the only viewer mode.
            if(!RxBurner.isBurnerAvailable()) {
                m_CbExportWithViewerToISO.setSelected(false);
                m_CbExportWithViewerToISO.setVisible(false);

                isoImageFileTFPanel.setVisible(false);

                m_CbBurnWithViewer.setSelected(false);
                m_CbBurnWithViewer.setVisible(false);
            }


            buttonPanel.add(m_CbExportViewer);
            buttonPanel.add(m_CbExportWithViewerToISO);
            isoImageFileTFPanel.add(Box.createRigidArea(new Dimension(21,1)));
            isoImageFileTFPanel.add(new JLabel(ResBase.L_FILENAME + ":"));
            isoImageFileTFPanel.add(PanelFactory.createFillerX());
            isoImageFileTFPanel.add(m_ISOImageFileTF);
            isoImageFileTFPanel.add(PanelFactory.createFillerX());
            isoImageFileTFPanel.add(PanelFactory.createFillerX());
            isoImageFileTFPanel.add(m_ISOBrowseButton);
            buttonPanel.add(isoImageFileTFPanel);
            buttonPanel.add(m_CbBurnWithViewer);
            // All export options live in a separate dialog, opened by the additional-options
            // button on the bottom strip.
            final DicomDirExportOptionDlg mOptDlg = new DicomDirExportOptionDlg(m_Owner, ResImg.L_ADDITIONAL_OPTIONS, buttonPanel);
            JButton mButton = new JButton(ResImg.L_ADDITIONAL_OPTIONS);
            mButton.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    mOptDlg.setVisible(true);
                }
            });

            debugPanel.add(Box.createHorizontalBox());
            debugPanel.add(mButton);
        }
        else
        {
            // In import mode the duplicate option is always shown; prompting and CT stacking
            // appear only when patients are imported, and both start checked.
            debugPanel.add(m_AllowDuplicates);
            if (m_ImportPatients)
            {
                m_PromptOnExisting.setSelected(true);
                debugPanel.add(m_PromptOnExisting);
                m_StackSFCTImages.setSelected(true);
                debugPanel.add(m_StackSFCTImages);
            }
        }
        debugPanel.add(Box.createHorizontalGlue());
        debugPanel.add(m_selCountLabel);
        debugPanel.add(PanelFactory.createFillerX());
        debugPanel.add(selectedLabel);
        debugPanel.add(PanelFactory.createFillerX());

        innerTreePanel.setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
        innerTreePanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
        treeOuterPanel.add(innerTreePanel, BorderLayout.CENTER);

        m_ImgList.setCellSize(150,150);

        JScrollPane sp = new JScrollPane(m_ImgList);
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        sp.setAlignmentY(Component.TOP_ALIGNMENT);
        sp.setMaximumSize(new Dimension(9999,9999));
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.getVerticalScrollBar().setBlockIncrement(100);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        sp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        treeOuterPanel.add(sp, BorderLayout.EAST);
        treeOuterPanel.add(debugPanel, BorderLayout.SOUTH);

        add(treeOuterPanel);
        treeOuterPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        // Buttons
        addOkCancelPanel();
        if (m_ExportMode)
        {
            m_ButtonOK.setText(ResImg.L_EXPORT);
        }
        else
        {
            m_ButtonOK.setText(ResImg.L_IMPORT);
        }

        // OK work is wired here because onOK is overridden to do nothing, which keeps the dialog
        // open while a worker runs.
        m_ButtonOK.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                onButtonOkPress();
            }
        });

        m_ButtonCancel.addActionListener(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                onButtonCancelPress();
            }
        });

        pack();
        setLocationRelativeTo(getOwner());

    }


    /**
     * Setting m_OKButtonPressed first stops the preview walk. Import then starts its worker.
     * Export first checks the folder target (not empty, overwrite confirmed), the ISO file name
     * (not empty, overwrite confirmed, .iso added), and that at least one image is checked, before
     * calling exportDicomDir. Every refusal returns before m_lastOpenedFileName is updated.
     */
    public void onButtonOkPress()
    {
        System.out.println("DiComDirDlg::onButtonOkPress() >");

        m_OKButtonPressed = true;
        m_ContainsSF_CT = false;
        m_finished = false;
        m_SF_CTs_Done = false;

        if (m_IncludedPatients != null)
        {
            m_IncludedPatients.clear();
        }

        if (m_ExcludedPatients != null)
        {
            m_ExcludedPatients.clear();
        }

        if (!m_ExportMode)
        {
            importDicomFiles();
        }
        else
        {
            // Folder checks apply to plain DICOMDIR export and to folder viewer export; ISO and
            // burn modes write to a temporary folder instead.
            boolean writeToViewerFolder = !m_CbBurnWithViewer.isSelected() &&
                                          !m_CbExportWithViewerToISO.isSelected();

            boolean writeViewerToISO = m_CbExportWithViewerToISO.isSelected();

            if (writeToViewerFolder)
            {
                String sFilename = m_DicomDirFile.getText();
                if (sFilename.length() == 0)
                {
                    JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_FILENAME, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                String targetExists = sFilename;
                // For a viewer export the overwrite question is about the image subfolder inside
                // the chosen folder, not the folder itself.
                if (m_CbExportViewer.isSelected())
                    targetExists += (FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER);

                if (getFileExists(targetExists))
                {
                    if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE, ResImg.L_EXPORT_DICOMDIR,
                                                      JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                    {
                        return;
                    }
                }
            }

            if (writeViewerToISO)
            {
                String sFilename = m_ISOImageFileTF.getText();
                if (sFilename.length() == 0)
                {
                    JOptionPane.showMessageDialog(this, ResImg.T_SPECIFY_ISO_IMAGE_FILENAME, ResImg.L_EXPORT_DICOMDIR,
                                                  JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                if (getFileExists(sFilename))
                {
                    if (JOptionPane.showConfirmDialog(this, RxText.Q_FILE_EXISTS_OVERWRITE, ResImg.L_EXPORT_DICOMDIR,
                                                      JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                    {
                        return;
                    }
                }

                String isoExt = ".iso";
                // The test is on the trimmed, lower-cased name: "disc" becomes "disc.iso", while
                // "DISC.ISO" is kept as typed.
                if (!(sFilename.toLowerCase().trim().endsWith(isoExt)))
                {
                    sFilename = sFilename + isoExt;
                    m_ISOImageFileTF.setText(sFilename);
                }
            }

            if (getSelImgCount(m_Tree.getPathForRow(0)) == 0)
            {
                JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, ResImg.L_EXPORT_DICOMDIR, JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            exportDicomDir();
        }

        m_lastOpenedFileName = m_DicomDirFile.getText();

        System.out.println("DiComDirDlg::onButtonOkPress() <");
    }


    private void onButtonCancelPress()
    {
        cleanUp();
        this.dispose();
    }


    /**
     * Empties the preview, import and study caches so their image data can be released when the
     * dialog is disposed. The series maps are drained entry by entry through their iterators
     * before the outer maps are cleared. Failures are logged and do not stop disposal.
     */
    private void cleanUp()
    {
        System.out.println("------------------------------- DicomDirDlg - cleanUp()  ---------------------");

        try
        {
            if (m_PrevImgMap != null)
            {
                m_PrevImgMap.clear();
            }

            System.out.println("DicomDirDlg: cleanUp():  m_ImgList.size() removeAll()");
            m_ImgList.removeAll();

            m_PrevImgs.clear();

            m_ImportedImages.clear();

            Iterator study = m_Studies.keySet().iterator();

            while (study.hasNext())
            {
                String studyUID = (String) study.next();
                HashMap series = m_Studies.get(studyUID);
                Iterator ser = series.keySet().iterator();

                while (ser.hasNext())
                {
                    String seriesUID = (String) ser.next();
                    Vector images = (Vector) series.get(seriesUID);
                    images.clear();
                    ser.remove();
                }

                series.clear();
                study.remove();
            }

            m_Studies.clear();
            m_StudyIDs.clear();

            m_PrevImgMap.clear();

            m_IncludedPatients.clear();
            m_ExcludedPatients.clear();
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: cleanUp(): ", e);
            e.printStackTrace();
        }
    }

    private boolean getFileExists(String filename)
    {
        return new File(filename).exists();
    }

    private void updateSelImgCount()
    {
        // Guards calls that arrive before the first tree exists.
        if (m_Tree == null)
        {
            return;
        }
        int count = getSelImgCount(m_Tree.getPathForRow(0));
        m_selCountLabel.setText(String.valueOf(count));
    }


    /**
     * Counts checked leaves below parent, recursively; parent itself is not counted. For example,
     * a checked patient with two series of three checked images each gives 6. Every visited node
     * must have a check box, or the lookup fails.
     */
    private synchronized int getSelImgCount(TreePath parent)
    {
        int selImgCount = 0;
        TreeNode current = (TreeNode) parent.getLastPathComponent();
        Enumeration en = current.children();

        while (en != null && en.hasMoreElements())
        {
            TreeNode child = (TreeNode) en.nextElement();
            TreePath childPath = parent.pathByAddingChild(child);
            JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(child);
            if (chkBox.isSelected() && child.isLeaf())
            {
                ++selImgCount;
            }
            selImgCount += getSelImgCount(childPath);
        }
        return selImgCount;
    }


    /**
     * Same walk as getSelImgCount, collecting the instance UIDs of checked leaves in tree order.
     * Leaves without a ReferencedSOPInstanceUIDInFile are left out, so the thumbnail list can hold
     * fewer entries than the count label shows.
     */
    private synchronized Vector<String> getSelImgUIDs(TreePath parent)
    {
        Vector<String> selImgUIDs = new Vector<String>();
        TreeNode current = (TreeNode) parent.getLastPathComponent();
        Enumeration en = current.children();
        while (en != null && en.hasMoreElements())
        {
            TreeNode child = (TreeNode) en.nextElement();
            TreePath childPath = parent.pathByAddingChild(child);
            JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(child);
            if (chkBox != null && chkBox.isSelected() && child.isLeaf() && getImageInstanceUID((DicomDirectoryRecord) child) != null)
            {
                selImgUIDs.add(getImageInstanceUID((DicomDirectoryRecord) child));
            }
            selImgUIDs.addAll(getSelImgUIDs(childPath));
        }
        return selImgUIDs;
    }

    /**
     * Returns the record's ReferencedSOPInstanceUIDInFile: the empty string when the attribute is
     * present without a value, and null when it is missing or the record has no attributes.
     */
    private String getImageInstanceUID(DicomDirectoryRecord record)
    {
        AttributeList al = record.getAttributeList();
        if (al != null && al.size() > 0)
        {
            UniqueIdentifierAttribute imageUID = (UniqueIdentifierAttribute) al.get(TagFromName.ReferencedSOPInstanceUIDInFile);
            if (imageUID != null)
                return imageUID.getSingleStringValueOrEmptyString();
        }
        return null;
    }

    /**
     * Sets every descendant of parent to the given state; the parent's own box is left to the
     * caller.
     */
    private void setChildrenSelected(TreePath parent, boolean selected)
    {
        TreeNode current = (TreeNode) parent.getLastPathComponent();
        Enumeration en = current.children();

        while (en != null && en.hasMoreElements())
        {
            TreeNode child = (TreeNode) en.nextElement();
            TreePath childPath = parent.pathByAddingChild(child);
            JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(child);
            chkBox.setSelected(selected);
            setChildrenSelected(childPath, selected);
        }
    }

    /**
     * Resets the counters, refuses an empty selection, shows a progress monitor and runs
     * importSelectedImages on a worker thread. The worker posts three runnables that run in order
     * on the event thread: disable the buttons, report and (if anything was stored) dispose, then
     * enable the buttons. When nothing was stored, the dialog stays open for another try.
     */
    protected void importDicomFiles()
    {
        m_Duplicates = 0;
        m_Error = null;
        m_ImportedImages.clear();

        if (getSelImgCount(m_Tree.getPathForRow(0)) == 0)
        {
            JOptionPane.showMessageDialog(this, ResImg.T_SELECT_AT_LEAST_ONE, this.getTitle(), JOptionPane.ERROR_MESSAGE);
            m_finished = true;
            return;
        }

        final Runnable disableBtnRunnable = new Runnable()
        {
            public void run()
            {
                if (m_ButtonOK != null)
                {
                    m_ButtonOK.setEnabled(false);
                }

                if (m_ButtonCancel != null)
                {
                    m_ButtonCancel.setEnabled(false);
                }
            }
        };

        final Runnable enableBtnRunnable = new Runnable()
        {
            public void run()
            {
                if (m_ButtonOK != null)
                {
                    m_ButtonOK.setEnabled(true);
                }

                if (m_ButtonCancel != null)
                {
                    m_ButtonCancel.setEnabled(true);
                }
            }
        };

        final Runnable updateGUIRunnable = new Runnable()
        {
            public void run()
            {
                // New images go to the main image loader, are sorted once and the overview is
                // refreshed. The loop runs over a copy, so later changes to m_ImportedImages do
                // not affect it.
                if (m_ImgLoader != null)
                {
                    if (m_ImportedImages != null)
                    {
                        Vector<CDecodedImage> importedImages = new Vector<CDecodedImage>(m_ImportedImages);
                        Iterator im = importedImages.iterator();
                        while (im.hasNext())
                        {
                            CDecodedImage cdImg = (CDecodedImage)im.next();
                            m_ImgLoader.addImage(cdImg);
                        }

                        if (importedImages.size() > 0)
                        {
                            m_ImgLoader.sortData();
                            m_ImgOverviewListener.refreshImageList(false);
                        }
                    }
                }

                // The duplicate count is only reported when duplicates were disallowed, since
                // checkUID counts nothing otherwise.
                if (!m_AllowDuplicates.isSelected() && m_Duplicates > 0)
                {
                    JOptionPane.showMessageDialog(DicomDirDlg.this, String.valueOf(m_Duplicates) + " " + ResImg.T_DICOMDIR_DUPLICATES,
                                                  DicomDirDlg.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }

                if (m_Error != null)
                {
                    JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error, DicomDirDlg.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                }

                if (m_FilesWritten > 0)
                {
                    // The success message is left out in viewer mode and whenever an error was
                    // recorded, though the dialog still closes.
                    if (!m_IsInViewerMode && (m_Error == null))
                    {
                        JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.T_DICOMDIR_IMPORT_SUCCESS, DicomDirDlg.this.getTitle(),
                                                      JOptionPane.INFORMATION_MESSAGE);
                    }

                    cleanUp();

                    DicomDirDlg.this.dispose();
                }

                if (m_ProgressMonitor != null)
                {
                    m_ProgressMonitor.close();
                }
            }
        };

        createProgressMonitor(ResImg.T_IMPORT_IMAGES);

        // A new map per import, so 3D paths from an earlier run are not reported again.
        m_Imported3DFilePaths = new Hashtable<Integer, String>();

        m_PM_Runnable = createProgressMonitorRunnable(100);

        new Thread("ImportDicomDirThread " + RxTimeTools.getDateTimeString())
        {
            public void run()
            {
                SwingUtilities.invokeLater(disableBtnRunnable);

                // The per-file progress counter is replaced here by the number of stored images,
                // which the report runnable then uses to decide whether to close.
                m_FilesWritten = importSelectedImages(m_Tree.getPathForRow(0));


                SwingUtilities.invokeLater(updateGUIRunnable);
                SwingUtilities.invokeLater(enableBtnRunnable);
            }
        }.start();
    }

    /**
     * Shows at once (zero delay) and starts at 1 so the bar is visible before the first file
     * finishes.
     */
    protected void createProgressMonitor(String sTitle)
    {
        m_ProgressMonitor = new ProgressMonitor(this, sTitle, ResImg.L_PLEASE_WAIT, 0, 100);
        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);
    }


    /**
     * Collects, in tree order, the resolved paths of checked leaves into one shared list. Leaves
     * whose reference is missing, unreadable or outside the DICOMDIR folder are dropped.
     */
    private LinkedList<String> recurseSelectedFilenames(TreePath parent, LinkedList<String> filenameList)
    {
        if (filenameList == null)
        {
            filenameList = new LinkedList<String>();
        }

        TreeNode current = (TreeNode) parent.getLastPathComponent();
        Enumeration en = current.children();

        while (en != null && en.hasMoreElements())
        {
            TreeNode child = (TreeNode) en.nextElement();
            TreePath childPath = parent.pathByAddingChild(child);
            JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(child);
            if (chkBox.isSelected() && child.isLeaf())
            {
                String referencedFileName = getReferencedFileName((DicomDirectoryRecord) child, parentFilePath);
                if (referencedFileName != null)
                {
                    filenameList.add(referencedFileName);
                }
            }
            recurseSelectedFilenames(childPath, filenameList);
        }

        return filenameList;
    }


    /**
     * Imports every checked file in two phases. First, files that are not single-frame CT or MR
     * slices with both UIDs are imported one by one, while slices are decoded and grouped by
     * series UID, dropping repeated SOP instance UIDs. Then each series with one slice is imported
     * as a file; larger series are either stacked into one multi-frame image (when the stacking
     * option is on) or imported slice by slice. Returns the number of stored images, counting each
     * stacked slice.
     */
    private int importSelectedImages(TreePath parent)
    {
        int filesWritten = 0;
        final UIDWrapper uidWrapper = new UIDWrapper();
        HashMap seriesFiles = new HashMap();
        LinkedList skippedSeries = new LinkedList();
        LinkedList filenameList = recurseSelectedFilenames(parent, null);
        boolean mfCreate = m_StackSFCTImages.isSelected();

        if ((filenameList != null) && (!filenameList.isEmpty()))
        {
            for (Iterator i = filenameList.iterator(); i.hasNext();)
            {
                String filename = (String) i.next();
                uidWrapper.m_SeriesInstanceUID = null;
                uidWrapper.m_SOPInstanceUID = null;

                // A fresh DcmImage per file: isSingleFrameCTImages loads the file into it, and for
                // files that are not slices, importImagePerFileDicom reuses that loaded data
                // instead of reading the file again.
                DcmImage dcmImg = new DcmImage(true);
                DcmImage.m_DoGarbaceCollection = false;
                if (!isSingleFrameCTImages(filename, uidWrapper, dcmImg)
                    || (uidWrapper.m_SeriesInstanceUID == null)
                    || (uidWrapper.m_SOPInstanceUID == null))
                {
                    if (importImagePerFileDicom(filename, dcmImg))
                    {
                        ++filesWritten;
                    }
                }
                else
                {
                    // A series whose patient was rejected on an earlier slice is skipped whole,
                    // without another prompt.
                    if (skippedSeries.contains(uidWrapper.m_SeriesInstanceUID))
                    {
                        continue;
                    }

                    File dcmFile = new File(filename);
                    // The slice is read again with the default DcmImage to get a decoded image for
                    // stacking.
                    DcmImage seriesDcmImg = new DcmImage();
                    seriesDcmImg.setProgressMonitor(null);
                    CDecodedImage cdImage = null;
                    try
                    {
                        seriesDcmImg.loadFile(dcmFile);
                    }
                    catch (Exception e1)
                    {
                        RxLogWriter.writeLogMsg("DicomDirDlg:importSelectedImages() - problem loading DcmImage for file "+filename, true);
                        RxLogWriter.writeStackTrace(e1);
                    }
                    cdImage = seriesDcmImg.getCDImage();

                    // The patient is checked for each slice that reaches this point; a rejection
                    // adds the series to skippedSeries, so its later slices are skipped.
                    if (!setDICOMPatient(seriesDcmImg.getPatient()))
                    {
                        skippedSeries.add(uidWrapper.m_SeriesInstanceUID);
                        continue;
                    }

                    if (cdImage != null)
                    {
                        m_ContainsSF_CT = true;

                        CDImageWrapper cdImgWrapper = new CDImageWrapper(cdImage, seriesDcmImg.getPatient(), filename);
                        if (!seriesFiles.containsKey(uidWrapper.m_SeriesInstanceUID))
                        {
                            LinkedList imageWrapper = new LinkedList();
                            imageWrapper.add(cdImgWrapper);

                            seriesFiles.put(uidWrapper.m_SeriesInstanceUID, imageWrapper);
                        }
                        else
                        {
                            LinkedList imageWrapperList = (LinkedList)seriesFiles.get(uidWrapper.m_SeriesInstanceUID);
                            if (imageWrapperList != null)
                            {
                                // Two slices with the same SOP instance UID, compared ignoring
                                // case, are kept only once per series.
                                boolean add = true;
                                Iterator wi = imageWrapperList.iterator();
                                while (wi.hasNext())
                                {
                                    CDImageWrapper listedWrapper = (CDImageWrapper)wi.next();
                                    ImageAttrib sopiu = listedWrapper.getCDecodedImage().getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                                    if (sopiu != null && sopiu.getStringValue() != null)
                                    {
                                        if (sopiu.getStringValue().equalsIgnoreCase(uidWrapper.m_SOPInstanceUID))
                                        {
                                            // already in the series
                                            add = false;
                                        }
                                    }
                                }

                                if (add)
                                {
                                    imageWrapperList.add(cdImgWrapper);
                                }
                            }
                        }
                    }
                    else
                    {
                        RxLogWriter.writeLogMsg("DicomDirDlg:importSelectedImages() - Couldn't get CDecodedImage from DcmImage object", true);
                    }
                }

                // Files skipped by a rejected series never reach this counter, so the bar can stop
                // short of the end in that case.
                m_FilesWritten++;
                SwingUtilities.invokeLater(m_PM_Runnable);
            }
        }

        // Second phase, once every file has been read and grouped.
        Iterator seriesUID = seriesFiles.keySet().iterator();
        while (seriesUID.hasNext())
        {
            String serUID = (String) seriesUID.next();
            if (serUID == null)
            {
                continue;
            }

            LinkedList decodedImages = (LinkedList) (seriesFiles.get(serUID));
            if (decodedImages != null)
            {
                if (decodedImages.size() == 1)
                {
                    CDImageWrapper imgWrapper = (CDImageWrapper) decodedImages.getFirst();
                    String filenameToImport = imgWrapper.getFilename();
                    if (filenameToImport != null)
                    {
                        // Passing null makes importImagePerFileDicom read the file afresh, since
                        // the decoded slice here came from a different DcmImage.
                        if (importImagePerFileDicom(filenameToImport, null))
                        {
                            ++filesWritten;
                        }
                    }
                }
                else
                {
                    LinkedList cDecodedImgs = new LinkedList();
                    Iterator dIt = decodedImages.iterator();

                    while (dIt.hasNext())
                    {
                        CDImageWrapper imgWrapper = (CDImageWrapper) dIt.next();
                        cDecodedImgs.add(imgWrapper.getCDecodedImage());
                    }

                    if (mfCreate)
                    {
                        System.out.println("Creating a multiframe CT image");

                        CPatient cPatient = ((CDImageWrapper) decodedImages.getFirst()).getCPatient();
                        CImage mfImage = null;
                        try
                        {
                            mfImage = ImageTools.createMFCImageFromSingleFrames(cDecodedImgs, cPatient);

                            if (m_IsInViewerMode)
                            {
                                ImageAttrib modalityAttrib = new ImageAttrib();
                                modalityAttrib.setAttribType(500);
                                modalityAttrib.setIntValue(1);
                                mfImage.replaceAttribute(modalityAttrib);
                            }
                        }
                        catch (Throwable e)
                        {
                            m_Error = e.getMessage();
                            RxLogWriter.writeLogMsg("DicomDirDlg:importSelectedImages() - MultiFrame DICOM creation failed - " + e.getMessage(), true);
                        }

                        if (mfImage != null)
                        {
                            // The display image is the middle frame: with 5 frames, (5 + 1) / 2 =
                            // 3; with 4 frames, (4 + 1) / 2 = 2.
                            CDecodedImage cdImage = new CDecodedImage(mfImage);
                            RawImage rawImage = cdImage.getCImage().getRawImage();
                            if (rawImage != null)
                            {
                                cdImage.setImage(rawImage.getFrameAsBufferedImage(
                                    ((rawImage.getNumFrames() + 1) / 2), 16));
                            }

                            // A stored stack counts as one stored file per source slice; for
                            // example, 40 slices add 40.
                            if (storeCDImageToDB(cdImage))
                            {
                                filesWritten += decodedImages.size();
                            }
                        }
                    }
                    else
                    {
                        dIt = decodedImages.iterator();
                        while(dIt.hasNext())
                        {
                            CDImageWrapper imgWrapper = (CDImageWrapper) dIt.next();
                            String filenameToImport = imgWrapper.getFilename();
                            if (importImagePerFileDicom(filenameToImport, null))
                            {
                                ++filesWritten;
                            }
                        }
                    }

                    // Drops the decoded slice images and wrapper references so memory is freed
                    // before the next series is processed.
                    for (Iterator i = cDecodedImgs.iterator(); i.hasNext(); )
                    {
                        CDecodedImage decodedImg = (CDecodedImage)i.next();
                        decodedImg.setImage(null);
                    }
                    cDecodedImgs.clear();
                }

                for (Iterator i = decodedImages.iterator(); i.hasNext(); )
                {
                    CDImageWrapper imgWrapper = (CDImageWrapper) i.next();
                    imgWrapper.cleanUp();
                }
                decodedImages.clear();
            }
        }

        // Marks the extra stacking unit complete for the progress runnable and the run as finished
        // for isLoadFinished.
        m_SF_CTs_Done = true;
        m_finished = true;

        skippedSeries.clear();
        seriesFiles.clear();
        filenameList.clear();

        return filesWritten;
    }


    /**
     * Loads the file into dcmImg and treats it as a stackable slice when it has a SliceThickness
     * and a CT or MR image storage SOP class; in that case the series and SOP instance UIDs are
     * copied into uidWrapper. A missing file, a load failure or any other SOP class returns false,
     * which sends the file down the one-by-one route.
     */
    private boolean isSingleFrameCTImages(String filename,
                                          UIDWrapper uidWrapper,
                                          DcmImage dcmImg)
    {
        DcmImage.m_ProgressMonitor = null;

        File dicomFile = new File(filename);
        AttributeList attributeList = null;

        if (dicomFile.exists())
        {
            try
            {
                dcmImg.loadFile(dicomFile);
                attributeList = dcmImg.getAttributeList();
            }
            catch (Exception e1)
            {
                return false;
            }

            String sliceThickness = Attribute.getSingleStringValueOrNull(attributeList, TagFromName.SliceThickness);
            if (sliceThickness == null)
            {
                // cannot be single frame CT if there is no slice thickness
                return false;
            }

            UniqueIdentifierAttribute uniqueIdentifier = (UniqueIdentifierAttribute)attributeList.get(TagFromName.SOPClassUID);
            if (uniqueIdentifier != null)
            {
                String sopClass = uniqueIdentifier.getSingleStringValueOrNull();

                // CT and MR image storage SOP classes
                if (sopClass != null &&
                   (sopClass.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.2") ||
                    sopClass.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.4")))
                {
                    if (uidWrapper != null)
                    {
                        UniqueIdentifierAttribute serIUID = (UniqueIdentifierAttribute)attributeList.get(TagFromName.SeriesInstanceUID);
                        if (serIUID != null)
                        {
                            uidWrapper.m_SeriesInstanceUID = serIUID.getSingleStringValueOrNull();
                        }

                        UniqueIdentifierAttribute sopIUID = (UniqueIdentifierAttribute)attributeList.get(TagFromName.SOPInstanceUID);
                        if (sopIUID != null)
                        {
                            uidWrapper.m_SOPInstanceUID = sopIUID.getSingleStringValueOrNull();
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Joins the ReferencedFileID components onto the parent folder one by one. For example, parent
     * "/media/cd" with values ["IMAGES", "IM1"] gives "/media/cd/IMAGES/IM1"; with a null parent
     * the first component starts the path.
     */
    private static String buildPathFromParentAndStringArray(String parent,
                                                            String path[])
    {
        File dicomFile = parent == null ? null : new File(parent);

        for (int i = 0; i < path.length; ++i)
        {
            dicomFile = dicomFile == null ? new File(path[i]) : new File(dicomFile, path[i]);
        }

        return dicomFile.getPath();
    }


    /**
     * Resolves the record's ReferencedFileID against the DICOMDIR folder. Returns null when the
     * attribute is missing, cannot be read, or resolves to a place outside the folder; the last
     * case is logged.
     */
    private static String getReferencedFileName(DicomDirectoryRecord record,
                                                String parent)
    {
        String referencedFileID = null;
        AttributeList attributeList = record.getAttributeList();
        if (attributeList != null)
        {
            try
            {
                Attribute attribute = attributeList.get(TagFromName.ReferencedFileID);
                if (attribute != null)
                {
                    referencedFileID = buildPathFromParentAndStringArray(parent, attribute.getStringValues());
                    if (referencedFileID != null && !isInsideFolder(parent, referencedFileID))
                    {
                        RxLogWriter.writeLogMsg("DicomDirDlg: referenced file outside of the DICOMDIR folder: " + referencedFileID, true);
                        referencedFileID = null;
                    }
                }
            }
            catch (DicomException e)
            {
            }
        }
        return referencedFileID;
    }

    /**
     * Canonicalises both paths and walks up from the file until it meets the base folder or runs
     * out of parents. For example, base "/media/cd" and components ["..", "x"] canonicalise to
     * "/media/x", whose parents "/media" and "/" never equal the base, so the result is false. An
     * IOException also gives false.
     */
    private static boolean isInsideFolder(String parent, String path)
    {
        try
        {
            File base = new File(parent == null ? "" : parent).getCanonicalFile();
            for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile())
            {
                if (f.equals(base))
                {
                    return true;
                }
            }
        }
        catch (IOException e)
        {
        }
        return false;
    }

    /**
     * On each new lead selection, shows the record's attributes minus the tag set for its type.
     * For a leaf, it also highlights the record's preview in the thumbnail list, if that preview
     * has been loaded.
     */
    protected TreeSelectionListener buildTreeSelectionListenerToDisplayAttributesOfSelectedRecord(final JScrollPane attributeBrowserScrollPane)
    {
        return new TreeSelectionListener()
        {
            public void valueChanged(TreeSelectionEvent e)
            {
                TreePath selectedPath = e.getNewLeadSelectionPath();
                if (selectedPath != null)
                {
                    Object selectedNode = selectedPath.getLastPathComponent();
                    if (selectedNode instanceof DicomDirectoryRecord)
                    {
                        DicomDirectoryRecord record = (DicomDirectoryRecord) selectedNode;
                        HashSet includeList = null;
                        HashSet excludeList = chooseExcludeList(record);
                        AttributeListTableBrowser table = new AttributeListTableBrowser(
                            new PMAttributeListTableModel(record.getAttributeList(), includeList, excludeList));
                        DataTipManager.get().register(table);
                        attributeBrowserScrollPane.setViewportView(table);
                        if (record.isLeaf())
                        {
                            String imageUID = getImageInstanceUID(record);
                            if (imageUID != null)
                            {
                                CDecodedImage cdImg = m_PrevImgMap.get(imageUID);
                                if (cdImg != null)
                                {
                                    m_ImgList.clearSelection();
                                    cdImg.setSelected(true);
                                    m_ImgList.repaint();
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Checks the media storage SOP instance UID of the DICOMDIR file and, failing that,
     * the referenced SOP instance UIDs of its image records for the Taltalor UID root.
     * Returns true if the Taltalor root is found.
     */
    private boolean isTaltalorTagFound(String dicomFile)
    {
        boolean retVal = false;
        try
        {
            AttributeList attrList = new AttributeList();
            DicomInputStream din = new DicomInputStream(new BufferedInputStream(new FileInputStream(dicomFile)));

            attrList.read(din, TagFromName.PixelData);
            din.close();

            // Only the attributes at the top of the list are scanned here; the image records
            // inside the sequence are checked next.
            Iterator it = attrList.values().iterator();
            while (it.hasNext())
            {
                Attribute attr = (Attribute) it.next();
                AttributeTag tag = attr.getTag();
                String v = Attribute.getDelimitedStringValuesOrEmptyString(attrList, tag);

                if (tag.equals(TagFromName.MediaStorageSOPInstanceUID) && v.startsWith("2.16.840.1.113669.632.10"))
                {
                    retVal = true;
                    break;
                }
            }

            if (!retVal)
            {
                // Check the images
                retVal = isTaltalorRootFoundInImages(attrList);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: isTaltalorTagFound(): ", e);
            RxLogWriter.writeAllStackTraces();
        }
        return retVal;
    }


    /**
     * Scans the IMAGE records of the directory record sequence. It returns false at the first
     * record whose referenced SOP instance UID does not start with the root, so true means that at
     * least one record had a UID and all such records matched. A list with no IMAGE UIDs gives
     * false, and exceptions are logged and keep the result found so far.
     */
    private boolean isTaltalorRootFoundInImages(AttributeList attrList)
    {
        boolean retVal = false;
        if (attrList != null)
        {
            SequenceAttribute recordSequence;

            Iterator it = attrList.values().iterator();
            try
            {
                if (it != null)
                {
                    while (it.hasNext())
                    {
                        Attribute attr = (Attribute) it.next();
                        if (attr != null &&
                            attr.getTag().equals(TagFromName.DirectoryRecordSequence))
                        {

                            recordSequence = (SequenceAttribute)attr;
                            if (recordSequence != null)
                            {
                                for(Iterator i = recordSequence.iterator(); i.hasNext(); )
                                {
                                    SequenceItem si = (SequenceItem)i.next();

                                    if (si != null)
                                    {
                                        AttributeList attrList2 = si.getAttributeList();
                                        Attribute a2 = attrList2.get(TagFromName.DirectoryRecordType);
                                        if (a2 != null)
                                        {
                                            String recordType = a2.getSingleStringValueOrEmptyString();

                                            if (recordType.trim().equalsIgnoreCase("IMAGE"))
                                            {
                                                a2 = attrList2.get(TagFromName.ReferencedSOPInstanceUIDInFile);
                                                if (a2 != null)
                                                {
                                                    String refsopins = a2.getSingleStringValueOrNull();
                                                    if (refsopins != null)
                                                    {
                                                        if (refsopins.trim().startsWith("2.16.840.1.113669.632.10"))
                                                        {
                                                            retVal = true;
                                                        }
                                                        else
                                                        {
                                                            // Not Taltalor
                                                            return false;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                RxLogWriter.writeLogMsg("DicomDirDlg: isTaltalorRootFoundInImages(): ", e);
                RxLogWriter.writeAllStackTraces();
            }
        }
        return retVal;
    }


    /**
     * Picks the hidden-tag set by DirectoryRecordType: the default set when the type is missing, a
     * per-type set for the five known types, and null for any other type.
     */
    protected HashSet chooseExcludeList(DicomDirectoryRecord record)
    {
        String direcType = Attribute.getSingleStringValueOrNull(
            record.getAttributeList(), TagFromName.DirectoryRecordType);
        HashSet excludeList = null;
        if (direcType == null)
        {
            excludeList = defaultExcludeList;
        }
        else if (direcType.equals("PATIENT"))
            excludeList = patientExcludeList;
        else if (direcType.equals("STUDY"))
            excludeList = studyExcludeList;
        else if (direcType.equals("SERIES"))
            excludeList = seriesExcludeList;
        else if (direcType.equals("IMAGE"))
            excludeList = imageExcludeList;
        else if (direcType.equals("SR DOCUMENT"))
            excludeList = srExcludeList;
        return excludeList;
    }


    /**
     * Every set starts as a copy of the same four offset, flag and type tags. The per-type sets
     * are independent copies, and as built here all five hold the same tags.
     */
    protected void createExcludeLists()
    {
        defaultExcludeList = new HashSet();
        defaultExcludeList.add(TagFromName.NextDirectoryRecordOffset);
        defaultExcludeList.add(TagFromName.RecordInUseFlag);
        defaultExcludeList.add(TagFromName.LowerLevelDirectoryOffset);
        defaultExcludeList.add(TagFromName.DirectoryRecordType);

        patientExcludeList = new HashSet(defaultExcludeList);

        studyExcludeList = new HashSet(defaultExcludeList);

        seriesExcludeList = new HashSet(defaultExcludeList);

        imageExcludeList = new HashSet(defaultExcludeList);

        srExcludeList = new HashSet(defaultExcludeList);
    }

    /**
     * Imports one file as one server image. It loads the file if no data is passed, resolves the
     * patient, and in the viewer reuses the already loaded 3D CBCT data. Otherwise it reloads the
     * file and sets the middle frame as the display image; without raw pixels, it attaches a
     * transfer image (viewer) or the file's bytes. It then stores the image and records 3D source
     * paths. Failures set m_Error and return false.
     */
    private boolean importImagePerFileDicom(String filename,
                                            DcmImage inputDcmImg)
    {
        try
        {
            File file = new File(filename);
            DcmImage dcmImg = inputDcmImg;
            if (dcmImg == null)
            {
                dcmImg = new DcmImage(true);
                dcmImg.setProgressMonitor(null);
                dcmImg.loadFile(file);
            }

            if (!setDICOMPatient(dcmImg.getPatient()))
            {
                // A patient rejected in setDICOMPatient ends this file with true and nothing
                // stored.
                return true;
            }

            Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
            boolean reuseDcmImg = false;
            boolean is3D = false;
            if (dcmImg.getCDImage() != null)
            {
                is3D = (dcmImg.getCDImage().getImageType() == CImage.TYPE_CBCT &&
                        dcmImg.getCDImage().getImageInfo().getImageSubType() == CImage.IST_3D_IMAGE);
            }

            if (isViewer && is3D)
            {
                // reuse the already loaded dcmImg
                reuseDcmImg = true;
            }

            if (!reuseDcmImg)
            {
                // The default DcmImage is used for the stored copy; the one passed in was only
                // needed for the patient and type checks.
                dcmImg = new DcmImage();
                dcmImg.setProgressMonitor(null);
                dcmImg.loadFile(file);
            }

            CDecodedImage cdImage = dcmImg.getCDImage();

            if (!reuseDcmImg)
            {
                RawImage rawImage = cdImage.getCImage().getRawImage();
                if (rawImage != null)
                {
                    cdImage.setImage(rawImage.getFrameAsBufferedImage(
                        ((rawImage.getNumFrames() + 1) / 2), 16));
                }
                else
                {
                    if (isViewer)
                    {
                        BufferedImage defaultImg = dcmImg.getImage();
                        TransferImage ti1 = new TransferImage(defaultImg);
                        cdImage.getCImage().setTransferImage(ti1);
                    }
                    else
                    {
                        //Byte image array
                        CImage cImage = cdImage.getCImage();
                        // When the decoded image has no byte array, the raw file bytes are
                        // attached, and saveImageToDB passes them on to insertImage.
                        if (cImage.getArrImage() == null)
                        {
                            byte bytes[] = FileTools.readAsBytes(file);
                            cImage.setImageArr(bytes);
                        }
                    }
                }
            }

            storeCDImageToDB(cdImage);

            // The image info is read after storing, so the 3D entry is keyed by the image ID the
            // image holds after insertion.
            ImageInfo imgInfo = cdImage.getImageInfo();
            if (imgInfo.getImageType() == CImage.TYPE_CBCT &&
                imgInfo.getImageSubType() == CImage.IST_3D_IMAGE)
            {
                int imgID = imgInfo.getImageID();
                m_Imported3DFilePaths.put(imgID, filename);
            }

            return true;
        }
        catch (FileNotFoundException fileNFEx)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:importImagePerFileDicom: File Not Found: " + filename + " - " + fileNFEx.getMessage(), true);
            m_Error = ResImg.E_DICOMDIR_FILE_NOT_FOUND + " " + filename;
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("DicomDirDlg:importImagePerFileDicom"
                                    + " - Tried to save file: " + filename + " - " + e.getMessage(), true);
            m_Error = ResImg.E_IMPORT_DICOMDIR;
            return false;
        }
    }

    /**
     * Resolves the patient for a file when patients are imported. An existing person is matched by
     * external ID, then by name and birth date; a deleted patient is restored, an inactive one is
     * reactivated, and an active one is accepted, with a per-patient prompt when that option is
     * checked. A person who does not exist is inserted. Returns false when the user rejects the
     * patient or the insert fails, and sets m_CPatient for the images that follow.
     */
    private boolean setDICOMPatient(CPatient cPatientImg)
    {
        try
        {
            if (!m_ImportPatients)
            {
                return true;
            }

            LinkedList patientList;
            CPatient cPatient;
            String patientKey = null;

            cPatient = cPatientImg;
            Person cPerson = cPatient.getPerson();
            //first check if the patient exists in the db
            if (ResTools.personExists(DicomDirDlg.this, m_ResourceProxy, cPerson, false))
            {
                // The first match from either lookup becomes the image's person, so an ambiguous
                // match takes whichever the server lists first.
                patientList = ResTools.findPersonByExtID(m_ResourceProxy, cPerson.getExternalID(), cPerson.getOtherID());
                if (patientList == null)
                {
                    patientList = ResTools.findPersonByNameAndBirthDate(m_ResourceProxy, cPerson);
                }

                if (patientList != null)
                {
                    Person sPerson = (Person) patientList.getFirst();
                    cPatient.setPerson(sPerson);
                    patientKey = String.valueOf(cPatient.getPersonID());

                    // A patient rejected once in this run is rejected again without a prompt.
                    if (m_ExcludedPatients.indexOf(patientKey) >= 0)
                    {
                        return false;
                    }

                    if (ResTools.isPatientDeleted(m_ResourceProxy, cPatient.getPersonID()))
                    {
                        // A deleted patient is restored without a prompt and added to the accepted
                        // list.
                        if (!m_IncludedPatients.contains(patientKey))
                        {
                            m_IncludedPatients.add(patientKey);
                        }
                        ResTools.undeletePatient(m_ResourceProxy, cPatient.getPersonID(), m_CUser.getPersonID());
                    }
                    else if (ResTools.isPatientInactivated(m_ResourceProxy, cPatient.getPersonID()))
                    {
                        if (!m_IncludedPatients.contains(patientKey))
                        {
                            if (m_PromptOnExisting.isSelected())
                            {
                                if (JOptionPane.showConfirmDialog(
                                    this, ResResource.L_PATIENT + " " + cPatient.getLastName() + ", " + cPatient.getFirstName() +
                                    " (" + cPatient.getExternalID() + ") " + ResImg.T_DICOMDIR_CONFIRM_IMPORT,
                                    ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                                {
                                    m_ExcludedPatients.add(patientKey);
                                    return false;
                                }
                            }
                        }
                        // The inactive patient is accepted and reactivated even when no prompt was
                        // shown.
                        if (!m_IncludedPatients.contains(patientKey))
                        {
                            m_IncludedPatients.add(patientKey);
                        }
                        ResTools.reactivatePatient(m_ResourceProxy, cPatient.getPersonID(), m_CUser.getPersonID());
                    }
                    else
                    {
                        // Without the prompt option an active patient is never added to the
                        // accepted list, so this branch runs again for each of that patient's
                        // files.
                        if (!m_IncludedPatients.contains(patientKey))
                        {
                            if (m_PromptOnExisting.isSelected())
                            {
                                if (JOptionPane.showConfirmDialog(
                                    this, ResResource.L_PATIENT + " " + cPatient.getLastName() + ", " + cPatient.getFirstName() +
                                    " (" + cPatient.getExternalID() + ") " + ResImg.T_DICOMDIR_CONFIRM_IMPORT,
                                    ResImg.L_EXPORT_DICOMDIR, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                                {
                                    m_ExcludedPatients.add(patientKey);
                                    return false;
                                }
                                m_IncludedPatients.add(patientKey);
                            }
                        }
                    }
                    // When neither lookup returns a list, m_CPatient keeps its previous value and
                    // true is returned.
                    m_CPatient = cPatient;
                }
                return true;
            }

            try
            {
                // If person's language is not specified, use the package default.
                if (cPerson.getLanguageID() == null)
                {
                    // A person without a language gets the global setting read here, or the empty
                    // string when it is unset.
                    String defaultLang = RxSettings.getGS(60, "");
                    cPerson.setLanguageID(defaultLang);
                }

                m_CPatient = m_ResourceProxy.insertCPatient(cPatient);
                String patientID = String.valueOf(m_CPatient.getPersonID());
                m_IncludedPatients.add(patientID);
                return true;
            }
            catch (Throwable e)
            {
                // The error title depends on whether a patient was already set, not on which call
                // failed.
                String title = null;
                if (m_CPatient == null)
                {
                    title = ResResource.E_INSERT_PATIENT;
                }
                else
                {
                    title = ResResource.E_UPDATE_PATIENT;
                }

                RxLogWriter.writeLogMsg(title, e);
                String msg = title + "\n" + e.getMessage();
                e.printStackTrace();
                JOptionPane.showMessageDialog(DicomDirDlg.this, msg, title, JOptionPane.ERROR_MESSAGE);
            }

            return false;
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:storeCDImageToDB"
                                    + " - Tried to setup patient for DICOMDIR - " + e.getMessage(), true);
            m_Error = ResImg.E_IMPORT_DICOMDIR;
            return false;
        }
    }

    /**
     * Stores one image only after it passes the duplicate check and the save, and collects it for
     * the image loader.
     */
    private boolean storeCDImageToDB(CDecodedImage cdImage)
    {
        CDecodedImage decodedImage = cdImage;
        if (!checkUID(decodedImage))
        {
            return false;
        }

        if (!saveImageToDB(decodedImage))
        {
            return false;
        }
        m_ImportedImages.add(decodedImage);
        return true;
    }

    /**
     * When duplicates are disallowed, asks the server for any image with the same instance UID; a
     * match increments m_Duplicates and returns false. Images without a UID pass. A server error
     * is shown to the user and skips the image.
     */
    private boolean checkUID(CDecodedImage decodedImage)
    {
        if (m_AllowDuplicates.isSelected())
        {
            return true;
        }

        try
        {
            String uid = decodedImage.getCImage().getStringAttrib(CImage.AT_IMAGE_INSTANCE_UID);
            if (uid != null && uid.length() > 0)
            {
                ImageAttrib ia = new ImageAttrib();
                ia.setAttribType(CImage.AT_IMAGE_INSTANCE_UID);
                ia.setStringValue(uid);
                LinkedList result = m_ImagingProxy.selectImageAttrib(ia);
                if (result != null && result.size() > 0)
                {
                    m_Duplicates++;
                    return false;
                }
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, ResImg.E_DICOM_CHECK + "\n" + e.getMessage(),
                                          this.getTitle(), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Fills what the server image needs from the current context: the patient when the image has
     * none, the updating user and operator, the image type, today's date and time when they are
     * zero, the bit depth of the original image, and the imported source. Only images with ID 0
     * are inserted. A negative image type rejects the image. With no patient set, nothing is sent
     * and true is returned.
     */
    private boolean saveImageToDB(CDecodedImage cdImage)
    {
        if (m_CPatient != null)
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            CImage cImage = cdImage.getCImage();
            cImage.resetShapes(); // session info not relevant
            ImageInfo imgInfo = cImage.getImageInfo();
            if (m_CPatient != null && imgInfo.getPatientID() == 0)
            {
                imgInfo.setPatientID(m_CPatient.getPerson().getPersonID());
            }

            if (m_CUser != null)
            {
                imgInfo.setUpdatedBy(m_CUser.getPersonID());
                cImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
                if (imgInfo.getOperatorID() < 1)
                {
                    imgInfo.setOperatorID(m_CUser.getPersonID());
                }
            }

            int retImageType = cdImage.getImageType();
            // The wait cursor is reset on every return path.
            if (retImageType < 0)
            {
                setCursor(Cursor.getDefaultCursor());
                return false;
            }

            imgInfo.setImageType(retImageType);
            if (imgInfo.getImageDate() == 0)
            {
                imgInfo.setImageDate(RxTimeTools.getDateInt());
            }

            if (imgInfo.getImageTime() == 0)
            {
                imgInfo.setImageTime(RxTimeTools.getTimeInt());
            }

            int orgBitDepth = ImageTools.getBitDepth(cdImage.getOrigImage());
            imgInfo.setBitDepth(orgBitDepth);
            if (imgInfo.getImageSource() == 0)
            {
                imgInfo.setImageSource(CImage.SOURCE_IMPORTED);
            }

            try
            {
                if (cdImage.getImageID() == 0)
                {
                    boolean skipDupImgCheck = false;

                    imgInfo.setUpdatedBy(m_CUser.getPersonID());
                    cdImage.getCImage().getRawImage();
                    // The raw image is dropped before upload for every type except CBCT, so only
                    // CBCT images are inserted with their raw data.
                    if (retImageType != CImage.TYPE_CBCT)
                    {
                        cdImage.getCImage().setRawImage(null);
                    }

                    CImage inserted = m_ImagingProxy.insertImage(m_CPatient, null, cImage, cImage.getArrImage(), m_ClientWsID, skipDupImgCheck);
                    CImage cImg = cdImage.getCImage();
                    // The inserted server copy is merged back into the local image, so later steps
                    // such as the 3D path map see its server values.
                    cImg.updateContents(inserted);
                    cImg.resetImageArr();
                }
            }
            catch (Throwable e)
            {
                setCursor(Cursor.getDefaultCursor());
                e.printStackTrace();
                JOptionPane.showMessageDialog(this, ResImg.E_DATABASE + " " + e.getMessage(),
                                              this.getTitle(), JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        setCursor(Cursor.getDefaultCursor());
        return true;
    }

    /**
     * Overrides onOK. Dummy method which allows dialog to stay open
     */
    @Override
    public final void onOK()
    {
    }

    /**
     * Enables or disables every button in the container and, recursively, in every nested
     * container. The Class.forName checks act as instanceof tests; any exception is logged and
     * stops the walk.
     */
    private void setContainerEnabledMode(Container container, boolean enabled)
    {
        Component[] components = container.getComponents();
        try
        {
            for (int i = 0; i < components.length; i++)
            {
                if (Class.forName("javax.swing.AbstractButton").isInstance(components[i]))
                {
                    components[i].setEnabled(enabled);
                }
                if (Class.forName("java.awt.Container").isInstance(components[i]))
                {
                    setContainerEnabledMode((Container) components[i], enabled);
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: setContainerEnabledMode: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Exports on a worker thread. The folder export writes the DICOMDIR where the user chose;
     * viewer exports put it under an image folder, either in the chosen folder or in a temporary
     * folder for ISO and burn. Images are written while the directory records are rebuilt, the
     * DICOMDIR is written after them, and then the viewer step runs. Afterwards the progress
     * monitor closes, the dialog is disposed and a success or error message is shown.
     */
    private void exportDicomDir()
    {
        final Runnable disposeExportDlg = new Runnable()
        {
            public void run()
            {
                if (m_ProgressMonitor != null)
                {
                    m_ProgressMonitor.close();
                }

                DicomDirDlg.this.dispose();

                if (m_Error != null)
                {
                    JOptionPane.showMessageDialog(DicomDirDlg.this, m_Error, ResImg.E_EXPORT_DICOMDIR,
                                                  JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.T_DICOMDIR_EXPORT_SUCCESS,
                                                  DicomDirDlg.this.getTitle(), JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };

        final boolean exportWithViewerToISO = m_CbExportWithViewerToISO.isSelected();
        final boolean burnWithViewer = m_CbBurnWithViewer.isSelected();
        final boolean exportViewer = m_CbExportViewer.isSelected();
        final boolean writeInfoFile = exportViewer || burnWithViewer || exportWithViewerToISO;

        // Checked again here because the burn box could have been checked before the burner check
        // hid it.
        if (burnWithViewer && !RxBurner.isBurnerAvailable())
        {
            JOptionPane.showMessageDialog(this, ResImg.MSG_BURN_NOT_SUPPORTED, getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // with a viewer export the image writing covers only half of the progress
        if (!burnWithViewer && !exportWithViewerToISO && !exportViewer)
        {
            m_PM_Runnable = createProgressMonitorRunnable(100);
        }
        else
        {
            m_PM_Runnable = createProgressMonitorRunnable(50);
        }

        createProgressMonitor(ResImg.T_EXPORT_IMAGES);

        new Thread("ExportDicomDirThread " + RxTimeTools.getDateTimeString())
        {
            public void run()
            {
                // ISO and burn modes stage everything in this temporary folder, which is emptied
                // before and after the export.
                String tempDir = FileTools.getTempDir() + "viewer/";
                try
                {
                    String exportDir;
                    String dicomDirFile;
                    // For example, a folder export with target "E:/out/DICOMDIR" writes images
                    // next to it in "E:/out". A viewer export to "E:/out" writes the DICOMDIR at
                    // E:/out, then the viewer image folder, then DICOMDIR/DICOMDIR.
                    if (!burnWithViewer && !exportWithViewerToISO)
                    {
                        if (exportViewer)
                        {
                            exportDir = m_DicomDirFile.getText();
                            dicomDirFile = exportDir + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER
                                           + FileTools.getFileSeparator() + "DICOMDIR" + FileTools.getFileSeparator()
                                           + "DICOMDIR";
                        }
                        else
                        {
                            dicomDirFile = m_DicomDirFile.getText();
                            exportDir = new File(dicomDirFile).getParent();
                        }
                    }
                    else
                    {
                        File tempFolder = new File(tempDir);
                        tryDeleteTempFolder(tempDir);
                        if (!tempFolder.exists())
                        {
                            tempFolder.mkdirs();
                        }
                        exportDir = tempDir;
                        dicomDirFile = exportDir + FileTools.getFileSeparator() + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER
                                       + FileTools.getFileSeparator() + "DICOMDIR" + FileTools.getFileSeparator() + "DICOMDIR";
                    }

                    System.out.println("Exporting dicomdir to: " + exportDir + " with dicomname: " + dicomDirFile);

                    // Anonymising must run before the records are rebuilt, because it sets each
                    // image's anonymizing index, which saveDicomImage then reads.
                    if (m_AnonymizeFile != null && m_AnonymizeFile.isSelected())
                    {
                        anonymizeDirectoryFile(m_List);
                    }

                    String imageDir;
                    // ReferencedFileIDs are relative to the DICOMDIR's own folder, so images go in
                    // that folder in every mode.
                    if (!burnWithViewer && !exportViewer && !exportWithViewerToISO)
                    {
                        imageDir = exportDir;
                    }
                    else
                    {
                        imageDir = new File(dicomDirFile).getParent();
                    }

                    // Writes each checked image file while rebuilding the records, so the images
                    // exist before the DICOMDIR that references them is written.
                    createExportableAttributeList(imageDir, writeInfoFile);
                    m_List.write(dicomDirFile, "1.2.840.10008.1.2.1", true, true);

                    // The viewer step continues the bar from where image writing left off: 75 to
                    // 100 for a folder export, 50 to 100 for ISO and burn.
                    if (exportViewer)
                    {
                        ExportTools.exportWithViewer(DicomDirDlg.this, exportDir, m_App, m_ProgressMonitor, 75, 100);
                    }
                    else if (exportWithViewerToISO)
                    {
                        ExportTools.exportWithViewerToISO(DicomDirDlg.this, m_ISOImageFileTF.getText().trim(), exportDir,
                                                          m_App, m_ProgressMonitor, 50, 100);
                    }
                    else if (burnWithViewer)
                    {
                        ExportTools.exportWithViewerAndBurn(DicomDirDlg.this, exportDir, m_App, m_ProgressMonitor, 50, 100);
                    }

                    SwingUtilities.invokeLater(disposeExportDlg);
                }
                catch (Exception e)
                {
                    m_Error = e.getMessage();
                    e.printStackTrace();
                    SwingUtilities.invokeLater(disposeExportDlg);
                }

                if (burnWithViewer || exportWithViewerToISO)
                {
                    tryDeleteTempFolder(tempDir);
                }
            }
        }.start();
    }

    /**
     * Replaces patient names and IDs in every record with numbered anonymous values, and shifts
     * offsets by the change in encoded length. For example, if a name took 10 padded bytes and its
     * replacement takes 14, totalShift becomes -4 and every later offset grows by 4. Each image
     * record's wrapper gets the index of the patient above it, counting from 1. Errors are stored
     * in m_Error.
     */
    private void anonymizeDirectoryFile(AttributeList attrList)
    {
        if (attrList != null)
        {
            // length change of all records so far and of the records of the current patient
            int totalShift = 0;
            int patientShift = 0;
            int patientIndex = 0;

            Iterator it = attrList.values().iterator();
            try
            {
                if (it != null)
                {
                    while (it.hasNext())
                    {
                        Attribute attr = (Attribute) it.next();
                        if (attr != null &&
                            attr.getTag().equals(TagFromName.DirectoryRecordSequence))
                        {
                            SequenceAttribute recordSequence = (SequenceAttribute) attr;
                            if (recordSequence != null)
                            {
                                for (Iterator i = recordSequence.iterator(); i.hasNext(); )
                                {
                                    SequenceItem si = (SequenceItem) i.next();

                                    if (si != null)
                                    {
                                        AttributeList itemList = si.getAttributeList();
                                        Attribute recordTypeAttr = itemList.get(TagFromName.DirectoryRecordType);
                                        if (recordTypeAttr != null)
                                        {
                                            String recordType = recordTypeAttr.getSingleStringValueOrEmptyString();
                                            if (recordType.trim().equalsIgnoreCase("PATIENT"))
                                            {
                                                // patientShift restarts at each PATIENT record so
                                                // that, at the end, it holds only the change caused
                                                // from the last patient record onward.
                                                patientShift = 0;
                                                patientIndex++;
                                            }
                                            else if (recordType.trim().equalsIgnoreCase("IMAGE"))
                                            {
                                                Attribute fileIDAttr = itemList.get(TagFromName.ReferencedFileID);
                                                if (fileIDAttr != null)
                                                {
                                                    String fileID = fileIDAttr.getSingleStringValueOrNull();
                                                    if (fileID != null)
                                                    {
                                                        // Records are visited in sequence order, so the
                                                        // index is that of the nearest patient record before
                                                        // this image.
                                                        ImageWrapper imgWrapper = m_ImageFiles.get(fileID);
                                                        if (imgWrapper != null)
                                                        {
                                                            imgWrapper.setAnonymizingIndex(patientIndex);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        Attribute nameAttr = itemList.get(TagFromName.PatientName);
                                        if (nameAttr != null)
                                        {
                                            // The shift is the old padded length minus the new
                                            // one, accumulated over all records so far and over
                                            // the current patient's records.
                                            long oldVL = nameAttr.getPaddedVL();
                                            int total = (int) (totalShift + oldVL);
                                            int patient = (int) (patientShift + oldVL);
                                            nameAttr.removeValues();
                                            nameAttr.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_NAME_PREFIX
                                                              + String.valueOf(patientIndex) + "^^^^");
                                            long newVL = nameAttr.getPaddedVL();
                                            totalShift = (int) (total - newVL);
                                            patientShift = (int) (patient - newVL);
                                        }

                                        Attribute idAttr = itemList.get(TagFromName.PatientID);
                                        if (idAttr != null)
                                        {
                                            long oldVL = idAttr.getPaddedVL();
                                            int total = (int) (totalShift + oldVL);
                                            int patient = (int) (patientShift + oldVL);
                                            idAttr.removeValues();
                                            idAttr.addValue(DcmConstants.DCM_ANONYMOUS_PATIENT_ID_PREFIX
                                                            + String.valueOf(patientIndex));
                                            long newVL = idAttr.getPaddedVL();
                                            totalShift = (int) (total - newVL);
                                            patientShift = (int) (patient - newVL);
                                        }

                                        // Both offsets point past this record, so they move by the
                                        // full shift, including this record's own change; an
                                        // offset of 0 means "none" and is left alone.
                                        Attribute nextAttr = itemList.get(TagFromName.NextDirectoryRecordOffset);
                                        if (nextAttr != null)
                                        {
                                            long offset = nextAttr.getSingleLongValueOrDefault(0L);
                                            if (offset > 0L)
                                            {
                                                long newOffset = offset - totalShift;
                                                itemList.remove(TagFromName.NextDirectoryRecordOffset);
                                                Attribute newNextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                                                newNextAttr.addValue(newOffset);
                                                itemList.put(newNextAttr);
                                            }
                                        }

                                        Attribute lowerAttr = itemList.get(TagFromName.LowerLevelDirectoryOffset);
                                        if (lowerAttr != null)
                                        {
                                            long offset = lowerAttr.getSingleLongValueOrDefault(0L);
                                            if (offset > 0L)
                                            {
                                                long newOffset = offset - totalShift;
                                                itemList.remove(TagFromName.LowerLevelDirectoryOffset);
                                                Attribute newLowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
                                                newLowerAttr.addValue(newOffset);
                                                itemList.put(newLowerAttr);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The last record is the last patient record, which starts before that patient's
                // own changes. So only the shift of earlier records applies: for example, a total
                // of 8 with 2 from the last patient moves it by 6.
                Attribute lastRecordAttr = attrList.get(TagFromName.RootDirectoryLastRecord);
                if (lastRecordAttr != null)
                {
                    long offset = lastRecordAttr.getSingleLongValueOrDefault(0L);
                    if (offset > 0L)
                    {
                        long newOffset = offset - (totalShift - patientShift);
                        attrList.remove(TagFromName.RootDirectoryLastRecord);
                        Attribute newLastRecordAttr = new UnsignedLongAttribute(TagFromName.RootDirectoryLastRecord);
                        newLastRecordAttr.addValue(newOffset);
                        attrList.put(newLastRecordAttr);
                    }
                }
            }
            catch (Exception e)
            {
                m_Error = e.getMessage();
                RxLogWriter.writeLogMsg("DicomDirDlg: anonymizeDirectoryFile: Clearing person information failed", e);
            }
        }
    }

    /**
     * Deletes the folder's contents when it exists; failures are only logged, so the export result
     * does not depend on cleanup.
     */
    private void tryDeleteTempFolder(String folderName)
    {
        try
        {
            File folder = new File(folderName);
            if (folder.exists())
            {
                FileTools.deleteAllFiles(folder);
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: Export: tryDeleteTempFolder: foldername: " + folderName, e);
        }
    }

    /**
     * Starts a fresh header, places the first record 8 bytes before the end of the header's
     * encoded length, and rebuilds the record sequence from the checked tree nodes. The new
     * sequence replaces the header's empty one only after all offsets are known. For example, with
     * a header length of L, the first record is at L - 8.
     */
    private void createExportableAttributeList(String imageDir, boolean writeInfoFile)
    {
        m_List = createDicomDirHeader();
        m_SequenceAt = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
        m_Offset = getAttributeListLength(m_List, true) - 8;
        try
        {
            Attribute firstRecord = new UnsignedLongAttribute(TagFromName.RootDirectoryFirstRecord);
            firstRecord.addValue(m_Offset);
            m_List.remove(TagFromName.RootDirectoryFirstRecord);
            m_List.put(firstRecord);
            addDicomDirItem(m_Tree.getPathForRow(0), imageDir, writeInfoFile);
            m_List.put(m_SequenceAt);
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg: createExportableAttributeList", e);
            e.printStackTrace();
        }
    }

    /**
     * Appends the checked records below parent depth-first, in file order, and fills their
     * offsets. Path counts are: root 1, patient 2, study 3, series 4, image 5. Upper levels with
     * no checked image below them are skipped; images are skipped when unchecked. Each written
     * record's next offset is set when a later sibling is written, and the last one gets 0. Image
     * files are saved as their records are added.
     */
    private void addDicomDirItem(TreePath parent, String imageDir, boolean writeInfoFile)
    {
        TreeNode prevNode = null;
        TreePath prevPath = null;
        if (parent == null)
        {
            return;
        }

        Enumeration en = ((TreeNode) parent.getLastPathComponent()).children();
        try
        {
            while (en != null && en.hasMoreElements())
            {
                // Runs after the previous sibling's whole subtree was written, so m_Offset is
                // where the next written record begins.
                if (prevNode != null)
                {
                    // the previous record is followed by the one written next
                    AttributeList prevList = ((DicomDirectoryRecord) prevNode).getAttributeList();
                    Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                    prevList.remove(TagFromName.NextDirectoryRecordOffset);
                    nextAttr.addValue(m_Offset);
                    prevList.put(nextAttr);
                    // Each patient that gets a follower moves the root's last-record pointer to
                    // that follower.
                    if (prevPath.getPathCount() == 2)
                    {
                        Attribute lastRecord = new UnsignedLongAttribute(TagFromName.RootDirectoryLastRecord);
                        lastRecord.addValue(m_Offset);
                        m_List.remove(TagFromName.RootDirectoryLastRecord);
                        m_List.put(lastRecord);
                    }
                }

                TreeNode child = (TreeNode) en.nextElement();
                TreePath childPath = parent.pathByAddingChild(child);
                if (childPath.getPathCount() < 5 && getSelImgCount(childPath) == 0)
                {
                    continue;
                }

                JCheckBox chkBox = (JCheckBox) m_ChkBoxes.get(child);
                if (childPath.getPathCount() == 5 && chkBox != null && !chkBox.isSelected())
                {
                    continue;
                }

                DicomDirectoryRecord record = (DicomDirectoryRecord) child;
                ((SequenceAttribute) m_SequenceAt).addItem(record.getAttributeList());
                // For example, a record that encodes to 80 bytes advances m_Offset by 96 once the
                // item tags are added.
                int recordLength = getAttributeListLength(record.getAttributeList(), false) + ITEM_TAGS_OFFSET;
                m_Offset += recordLength;

                // A record's children are written right after it, so its lower-level offset is the
                // new m_Offset. Swapping one unsigned long value for another keeps the length
                // measured above.
                if (child.getChildCount() > 0)
                {
                    AttributeList recordList = record.getAttributeList();
                    Attribute lowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
                    recordList.remove(TagFromName.LowerLevelDirectoryOffset);
                    lowerAttr.addValue(m_Offset);
                    recordList.put(lowerAttr);
                }

                if (childPath.getPathCount() == 5)
                {
                    CodeStringAttribute fileIDAttr = (CodeStringAttribute) record.getAttributeList()
                        .get(TagFromName.ReferencedFileID);
                    if (fileIDAttr != null)
                    {
                        saveDicomImage(fileIDAttr.getDelimitedStringValuesOrEmptyString(), imageDir, writeInfoFile);
                    }
                }

                prevNode = child;
                prevPath = childPath;
                addDicomDirItem(childPath, imageDir, writeInfoFile);
            }

            // The last written sibling ends its chain with 0.
            if (prevNode != null)
            {
                AttributeList prevList = ((DicomDirectoryRecord) prevNode).getAttributeList();
                Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                prevList.remove(TagFromName.NextDirectoryRecordOffset);
                nextAttr.addValue(0);
                prevList.put(nextAttr);
            }
        }
        catch (Exception e)
        {
            m_Error = e.getMessage();
            RxLogWriter.writeLogMsg("DicomDirDlg:addDicomDirItem - " + e.getMessage(), true);
        }
    }

    /**
     * Encodes the list into memory with the same transfer syntax as the final write, with or
     * without the file meta information as asked, and returns the byte count. Failures are logged
     * and give 0.
     */
    private int getAttributeListLength(AttributeList attrList, boolean useMeta)
    {
        int length = 0;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            attrList.write(dos, "1.2.840.10008.1.2.1", useMeta, true);
            length = dos.size();
            dos.close();
            bos.close();
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:getAttributeListLength - " + e.getMessage(), true);
        }
        return length;
    }

    /**
     * Builds the DICOMDIR header: file meta information with a generated instance UID and this
     * client's AE title, file-set ID DICOMDIR, first and last record offsets of 0 to be filled in
     * later, a consistency flag of 0, and an empty record sequence, which also becomes
     * m_SequenceAt. Returns null on DicomException.
     */
    private AttributeList createDicomDirHeader()
    {
        AttributeList header = new AttributeList();
        try
        {
            FileMetaInformation.addFileMetaInformation(header, "1.2.840.10008.1.3.10", DicomTools.generateUID(1),
                                                       "1.2.840.10008.1.2.1", m_ClientAeTitle);
            Attribute fileSetID = new CodeStringAttribute(TagFromName.FileSetID);
            fileSetID.addValue("DICOMDIR");
            header.put(fileSetID);
            Attribute firstRecord = new UnsignedLongAttribute(TagFromName.RootDirectoryFirstRecord);
            firstRecord.addValue(0);
            header.put(firstRecord);
            Attribute lastRecord = new UnsignedLongAttribute(TagFromName.RootDirectoryLastRecord);
            lastRecord.addValue(0);
            header.put(lastRecord);
            Attribute consistencyFlag = new UnsignedShortAttribute(TagFromName.FileSetConsistencyFlag);
            consistencyFlag.addValue(0);
            header.put(consistencyFlag);
            SequenceAttribute recordSequence = new SequenceAttribute(TagFromName.DirectoryRecordSequence);
            header.put(recordSequence);
            m_SequenceAt = recordSequence;
            return header;
        }
        catch (DicomException e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:createDicomDirHeader - " + e.getMessage(), true);
            return null;
        }
    }

    /**
     * Adds the chosen patients to the export list in two passes. The first counts, per patient,
     * images that can be exported (excluding surface scans and binaries) and collects messages
     * about patients with none, only in LTA, or partly in LTA. When no patient qualifies, the
     * messages are shown and nothing is added. The second pass appends PATIENT, STUDY, SERIES and
     * IMAGE records, links siblings, starts a preview thread per patient and rebuilds the tree
     * from m_List.
     */
    @Override
    public void processPatientSelection(LinkedList<CPatient> patients)
    {
        new DicomDirectoryRecordFactory();
        int patientsWithImages = 0;
        LinkedList messages = new LinkedList();
        try
        {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_ProgressMonitor = new ProgressMonitor(this, ResImg.T_EXPORT_IMAGES, ResImg.L_PLEASE_WAIT, 0, 100);
            m_ProgressMonitor.setMillisToDecideToPopup(1);
            m_ProgressMonitor.setMillisToPopup(1);
            m_ProgressMonitor.setProgress(1);
            if (m_ProgressMonitor == null)
            {
                m_ProgressMonitor.setProgress(1);
            }

            int processed = 0;
            for (CPatient patient : patients)
            {
                if (m_ProgressMonitor.isCanceled())
                {
                    System.out.println("processPatientSelection canceled!");
                    break;
                }

                if (m_ProgressMonitor != null)
                {
                    m_ProgressMonitor.setProgress((int) ((double) processed / patients.size() * 90.0 * 2.0));
                }

                // Patients already in the list are skipped in this counting pass as well.
                if (m_AddedPatients.contains(String.valueOf(patient.getPersonID())))
                {
                    continue;
                }

                processed++;
                ImageInfo info = new ImageInfo();
                info.setPatientID(patient.getPersonID());
                // For example, with 10 images in all, 8 online, and 2 surface or binary: 8 are
                // exportable in all and 6 online, so the patient counts but gets a partly-in-LTA
                // message.
                int allImages = m_ImagingProxy.getImageCount(info, true, false);
                int onlineImages = m_ImagingProxy.getImageCount(info, false, false);
                info.setImageType(CImage.TYPE_SURFACE_SCAN);
                int typeEightImages = m_ImagingProxy.getImageCount(info, false, false);
                info.setImageType(CImage.TYPE_BINARY);
                int skippedImages = typeEightImages + m_ImagingProxy.getImageCount(info, false, false);
                int exportableAll = allImages - skippedImages;
                int exportableOnline = onlineImages - skippedImages;

                if (exportableAll == 0)
                {
                    messages.add(ResResource.L_PATIENT + " " + patient.getLastName() + ", " + patient.getFirstName() + "("
                                 + String.valueOf(patient.getExternalID()) + ") " + ResImg.T_HAS_NO_IMAGES);
                    continue;
                }

                if (exportableOnline == 0)
                {
                    messages.add(ResResource.L_PATIENT + " " + patient.getLastName() + ", " + patient.getFirstName() + "("
                                 + String.valueOf(patient.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_ONLY_IN_LTA);
                    continue;
                }

                if (exportableAll - exportableOnline > 0)
                {
                    patientsWithImages++;
                    messages.add(ResResource.L_PATIENT + " " + patient.getLastName() + ", " + patient.getFirstName() + "("
                                 + String.valueOf(patient.getExternalID()) + ") " + ResImg.T_HAS_IMAGES_IN_LTA);
                    continue;
                }

                patientsWithImages++;
            }

            if (patientsWithImages == 0)
            {
                String msg = new String();
                for (Iterator i = messages.iterator(); i.hasNext(); )
                {
                    msg = msg + (String) i.next() + "\n";
                }
                JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
                return;
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:processPatientSelection - " + e.getMessage(), true);
        }

        System.out.println("processPatientSelection() -- 1");
        // The header is built only on the first selection; later selections keep appending to the
        // same list and offset.
        if (m_List == null)
        {
            m_Offset = 0;
            m_List = createDicomDirHeader();
            m_Offset = getAttributeListLength(m_List, true) - 8;
            try
            {
                Attribute firstRecord = new UnsignedLongAttribute(TagFromName.RootDirectoryFirstRecord);
                firstRecord.addValue(m_Offset);
                m_List.remove(TagFromName.RootDirectoryFirstRecord);
                m_List.put(firstRecord);
            }
            catch (DicomException e)
            {
                RxLogWriter.writeLogMsg("DicomDirDlg:processPatientSelection - " + e.getMessage(), true);
            }
        }

        try
        {
            System.out.println("processPatientSelection() -- 1");
            int processed = 0;
            for (final CPatient p : patients)
            {
                System.out.println("processPatientSelection() -- processing patient");
                if (m_ProgressMonitor != null && m_ProgressMonitor.isCanceled())
                {
                    System.out.println("processPatientSelection canceled!");
                    break;
                }

                if (m_ProgressMonitor != null)
                {
                    m_ProgressMonitor.setProgress((int) ((double) processed / patients.size() * 90.0 * 2.0));
                }

                if (m_AddedPatients.contains(String.valueOf(p.getPersonID())))
                {
                    continue;
                }

                m_Studies.clear();
                getStudies(p);
                // A patient whose images are all skipped or archived adds no records.
                if (m_Studies.isEmpty())
                {
                    continue;
                }

                // The root's last record becomes the position where this patient's record is about
                // to be written.
                Attribute lastRecord = new UnsignedLongAttribute(TagFromName.RootDirectoryLastRecord);
                lastRecord.addValue(m_Offset);
                m_List.remove(TagFromName.RootDirectoryLastRecord);
                m_List.put(lastRecord);

                if (m_LastPatient != null)
                {
                    m_LastPatient.remove(TagFromName.NextDirectoryRecordOffset);
                    Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                    nextAttr.addValue(m_Offset);
                    m_LastPatient.put(nextAttr);
                }

                m_LastPatient = addPatientRecord(p);

                // Thumbnails load on their own thread per patient, so record building does not
                // wait for image decoding.
                new Thread("DicomDirPreviewThread " + RxTimeTools.getDateTimeString())
                {
                    public void run()
                    {
                        getPreviewImages(p);
                    }
                }.start();

                Iterator study = m_Studies.keySet().iterator();
                m_LastStudy = null;
                while (study.hasNext())
                {
                    if (m_LastStudy != null)
                    {
                        m_LastStudy.remove(TagFromName.NextDirectoryRecordOffset);
                        Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                        nextAttr.addValue(m_Offset);
                        m_LastStudy.put(nextAttr);
                    }

                    String studyUID = (String) study.next();
                    HashMap series = m_Studies.get(studyUID);
                    String studyID = "";
                    if (m_StudyIDs.get(studyUID) != null)
                    {
                        studyID = m_StudyIDs.get(studyUID);
                    }

                    m_LastStudy = addStudyRecord(p, studyUID, studyID);
                    m_LastSeries = null;
                    // Series numbers restart at 0 for each study.
                    m_SeriesNumber = 0;

                    Iterator ser = series.keySet().iterator();
                    while (ser.hasNext())
                    {
                        if (m_LastSeries != null)
                        {
                            m_LastSeries.remove(TagFromName.NextDirectoryRecordOffset);
                            Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                            nextAttr.addValue(m_Offset);
                            m_LastSeries.put(nextAttr);
                        }

                        String seriesUID = (String) ser.next();
                        m_LastSeries = addSeriesRecord(p, seriesUID);
                        addImageRecords(p, (Vector<StudyImage>) series.get(seriesUID));
                    }
                }

                m_AddedPatients.add(String.valueOf(p.getPersonID()));
                processed++;
            }
        }
        catch (DicomException e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:processPatientSelection - " + e.getMessage(), true);
        }

        // The tree is rebuilt from m_List, so it shows exactly the records built so far; existing
        // check choices are carried over in export mode.
        updateDicomDirTree(m_List);
        setCursor(Cursor.getDefaultCursor());

        if (m_ProgressMonitor != null)
        {
            m_ProgressMonitor.setProgress(100);
            m_ProgressMonitor.close();
        }

        if (!messages.isEmpty())
        {
            String msg = new String();
            for (Iterator i = messages.iterator(); i.hasNext(); )
            {
                msg = msg + (String) i.next() + "\n";
            }
            JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Appends a PATIENT record, with name "last^first" and the external ID, at m_Offset, and
     * advances the offset past it. The lower-level offset is then set to the new m_Offset, where
     * the first study follows. Returns the record so a later patient can link to it, or null on
     * error.
     */
    private AttributeList addPatientRecord(CPatient patient)
    {
        AttributeList record = new AttributeList();
        try
        {
            Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
            nextAttr.addValue(0);
            record.put(nextAttr);
            Attribute inUseAttr = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            inUseAttr.addValue(65535);
            record.put(inUseAttr);
            Attribute lowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
            lowerAttr.addValue(0);
            record.put(lowerAttr);
            Attribute typeAttr = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            typeAttr.addValue("PATIENT");
            record.put(typeAttr);
            Attribute nameAttr = new PersonNameAttribute(TagFromName.PatientName);
            nameAttr.addValue(patient.getLastName() + "^" + patient.getFirstName());
            record.put(nameAttr);
            Attribute idAttr = new LongStringAttribute(TagFromName.PatientID);
            idAttr.addValue(patient.getExternalID());
            record.put(idAttr);

            ((SequenceAttribute) m_SequenceAt).addItem(record, m_Offset);
            m_Offset += getAttributeListLength(record, false) + ITEM_TAGS_OFFSET;

            record.remove(TagFromName.LowerLevelDirectoryOffset);
            Attribute newLowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
            newLowerAttr.addValue(m_Offset);
            record.put(newLowerAttr);
            return record;
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addPatientRecord - " + e.getMessage(), true);
            return null;
        }
    }

    /**
     * Same scheme as addPatientRecord for a STUDY record, with the study UID and study ID.
     */
    private AttributeList addStudyRecord(CPatient patient, String studyUID, String studyID)
    {
        AttributeList record = new AttributeList();
        try
        {
            Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
            nextAttr.addValue(0);
            record.put(nextAttr);
            Attribute inUseAttr = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            inUseAttr.addValue(65535);
            record.put(inUseAttr);
            Attribute lowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
            lowerAttr.addValue(0);
            record.put(lowerAttr);
            Attribute typeAttr = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            typeAttr.addValue("STUDY");
            record.put(typeAttr);
            Attribute studyUIDAttr = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
            studyUIDAttr.addValue(studyUID);
            record.put(studyUIDAttr);
            Attribute studyIDAttr = new ShortStringAttribute(TagFromName.StudyID);
            studyIDAttr.addValue(studyID);
            record.put(studyIDAttr);

            ((SequenceAttribute) m_SequenceAt).addItem(record, m_Offset);
            m_Offset += getAttributeListLength(record, false) + ITEM_TAGS_OFFSET;

            record.remove(TagFromName.LowerLevelDirectoryOffset);
            Attribute newLowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
            newLowerAttr.addValue(m_Offset);
            record.put(newLowerAttr);
            return record;
        }
        catch (DicomException e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addStudyRecord - " + e.getMessage(), true);
            return null;
        }
    }

    /**
     * Same scheme for a SERIES record. The modality is always DX, and the series number is taken
     * from m_SeriesNumber before it is incremented.
     */
    private AttributeList addSeriesRecord(CPatient patient, String seriesUID)
    {
        AttributeList record = new AttributeList();
        try
        {
            Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
            nextAttr.addValue(0);
            record.put(nextAttr);
            Attribute inUseAttr = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
            inUseAttr.addValue(65535);
            record.put(inUseAttr);
            Attribute lowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
            lowerAttr.addValue(0);
            record.put(lowerAttr);
            Attribute typeAttr = new CodeStringAttribute(TagFromName.DirectoryRecordType);
            typeAttr.addValue("SERIES");
            record.put(typeAttr);
            Attribute modalityAttr = new CodeStringAttribute(TagFromName.Modality);
            modalityAttr.addValue("DX");
            record.put(modalityAttr);
            Attribute seriesUIDAttr = new UniqueIdentifierAttribute(TagFromName.SeriesInstanceUID);
            seriesUIDAttr.addValue(seriesUID);
            record.put(seriesUIDAttr);
            Attribute seriesNumberAttr = new ShortStringAttribute(TagFromName.SeriesNumber);
            seriesNumberAttr.addValue(String.valueOf(m_SeriesNumber++));
            record.put(seriesNumberAttr);

            ((SequenceAttribute) m_SequenceAt).addItem(record, m_Offset);
            m_Offset += getAttributeListLength(record, false) + ITEM_TAGS_OFFSET;

            record.remove(TagFromName.LowerLevelDirectoryOffset);
            Attribute newLowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
            newLowerAttr.addValue(m_Offset);
            record.put(newLowerAttr);
            return record;
        }
        catch (DicomException e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addSeriesRecord - " + e.getMessage(), true);
            return null;
        }
    }

    /**
     * Appends one IMAGE record per image that is not archived. The file ID is IMAGES plus a type
     * prefix and the global image counter; the record carries the referenced SOP class, SOP
     * instance and transfer syntax UIDs and an instance number. Each record's next offset points
     * to the following one, and the last keeps 0. The file ID is registered in m_ImageFiles so the
     * export can find the server image.
     */
    protected void addImageRecords(CPatient patient, Vector<StudyImage> images)
    {
        new AttributeList();
        try
        {
            int instanceNumber = 0;
            for (StudyImage studyImage : images)
            {
                CImage cImage = studyImage.getCImage();
                if (cImage.isArchived())
                {
                    continue;
                }

                CDecodedImage cdImage = new CDecodedImage(cImage);
                String prefix;
                if (cdImage.getImageType() == CImage.TYPE_PAN)
                {
                    prefix = "PX";
                }
                else if (cdImage.getImageType() == CImage.TYPE_INTRA)
                {
                    prefix = "IO";
                }
                else if (cdImage.getImageType() == CImage.TYPE_PHOTO)
                {
                    prefix = "XC";
                }
                else if (cdImage.getImageType() == CImage.TYPE_CBCT)
                {
                    prefix = "CT";
                }
                else
                {
                    prefix = "DX";
                }

                String fileName = prefix + String.valueOf(m_ImgCount);
                String fileID = "IMAGES" + File.separator + fileName;
                ImageWrapper imgWrapper = new ImageWrapper(patient, studyImage.getImageInfo());
                m_ImageFiles.put(fileID, imgWrapper);

                AttributeList record = new AttributeList();
                Attribute nextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                nextAttr.addValue(0);
                record.put(nextAttr);
                Attribute inUseAttr = new UnsignedShortAttribute(TagFromName.RecordInUseFlag);
                inUseAttr.addValue(65535);
                record.put(inUseAttr);
                Attribute lowerAttr = new UnsignedLongAttribute(TagFromName.LowerLevelDirectoryOffset);
                lowerAttr.addValue(0);
                record.put(lowerAttr);
                Attribute typeAttr = new CodeStringAttribute(TagFromName.DirectoryRecordType);
                typeAttr.addValue("IMAGE");
                record.put(typeAttr);
                Attribute fileIDAttr = new CodeStringAttribute(TagFromName.ReferencedFileID);
                fileIDAttr.addValue(fileID);
                record.put(fileIDAttr);

                String[] sopClasses = null;
                AttributeList uidList = new AttributeList();
                StorageMsgOut.setSopClassUID(cImage, -1, sopClasses, uidList);
                UniqueIdentifierAttribute sopClassAttr = (UniqueIdentifierAttribute) uidList.get(TagFromName.SOPClassUID);
                Attribute refSopClassAttr = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPClassUIDInFile);
                refSopClassAttr.addValue(sopClassAttr.getSingleStringValueOrEmptyString());
                record.put(refSopClassAttr);

                StorageMsgOut.setSopInstanceUID(cImage, -1, uidList);
                UniqueIdentifierAttribute sopInstanceAttr = (UniqueIdentifierAttribute) uidList.get(TagFromName.SOPInstanceUID);
                Attribute refSopInstanceAttr = new UniqueIdentifierAttribute(TagFromName.ReferencedSOPInstanceUIDInFile);
                refSopInstanceAttr.addValue(sopInstanceAttr.getSingleStringValueOrEmptyString());
                record.put(refSopInstanceAttr);

                Attribute transferSyntaxAttr = new UniqueIdentifierAttribute(TagFromName.ReferencedTransferSyntaxUIDInFile);
                transferSyntaxAttr.addValue("1.2.840.10008.1.2.1");
                record.put(transferSyntaxAttr);

                StorageMsgOut.setSopInstanceUID(cImage, -1, record);
                Attribute instanceNumberAttr = new DecimalStringAttribute(TagFromName.InstanceNumber);
                instanceNumberAttr.addValue(instanceNumber);
                record.put(instanceNumberAttr);

                ((SequenceAttribute) m_SequenceAt).addItem(record, m_Offset);
                m_Offset += getAttributeListLength(record, false) + ITEM_TAGS_OFFSET;

                // For example, with three images the first two link to their followers and the
                // third keeps 0.
                if (instanceNumber < images.size() - 1)
                {
                    record.remove(TagFromName.NextDirectoryRecordOffset);
                    Attribute newNextAttr = new UnsignedLongAttribute(TagFromName.NextDirectoryRecordOffset);
                    newNextAttr.addValue(m_Offset);
                    record.put(newNextAttr);
                }

                instanceNumber++;
                m_ImgCount++;
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:addImageRecords - " + e.getMessage(), true);
        }
    }

    /**
     * Writes one exported image to imageDir plus its file ID. Without regenerated headers and for
     * a stored DICOM image, the server's original bytes are written as they are. Otherwise the
     * image is rebuilt into a new DICOM file with the chosen options. It then adds a case history
     * note, an info text file and a 3D value export as needed. Errors are shown or stored in
     * m_Error and return false.
     */
    private boolean saveDicomImage(String fileID, String imageDir, boolean writeInfoFile)
    {
        ImageWrapper imgWrapper = m_ImageFiles.get(fileID);
        AttributeList storageList = new AttributeList();
        if (!imageDir.endsWith("/") || !imageDir.endsWith("\\"))
        {
            imageDir = imageDir + File.separator;
        }

        String filePath = imageDir + fileID;
        if (filePath != null && filePath != "")
        {
            boolean anonymize = m_AnonymizeFile.isSelected();
            try
            {
                boolean is3D = imgWrapper.getImageInfo().getImageType() == CImage.TYPE_CBCT
                               && imgWrapper.getImageInfo().getImageSubType() == CImage.IST_3D_IMAGE;
                CDecodedImage cdImage;
                // Only stored DICOM images keep their original file; other formats are always
                // regenerated.
                if (!m_RegenerateHeaders.isSelected() && imgWrapper.getImageInfo().getImageFormat().equalsIgnoreCase("DCM"))
                {
                    // write the original DICOM file as stored on the server
                    CImage cImage = m_ImagingProxy.getCImage(imgWrapper.getImageInfo(), false, false);
                    cdImage = new CDecodedImage(cImage);
                    byte[] origImageData;
                    try
                    {
                        origImageData = m_ImagingProxy.getOrigImageData(cImage);
                    }
                    catch (Throwable e)
                    {
                        String msg = ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + e;
                        RxLogWriter.writeLogMsg(msg, false);
                        JOptionPane.showMessageDialog(this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }

                    try
                    {
                        new File(filePath).getParentFile().mkdirs();
                        FileTools.writeByteArr(filePath, origImageData, false);
                    }
                    catch (Throwable e)
                    {
                        String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + filePath + "\n" + e;
                        RxLogWriter.writeLogMsg(msg, true);
                        JOptionPane.showMessageDialog(this, msg, ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
                else
                {
                    CImage cImage = m_ImagingProxy.getCImage(imgWrapper.getImageInfo(), true, false);
                    cdImage = new CDecodedImage(cImage);
                    // 2D images are decoded and regenerated. 3D images whose raw maximum exceeds
                    // 4095, the largest 12-bit value, are cropped to 12 bits; if that fails the
                    // user is told and the export continues.
                    if (!is3D)
                    {
                        cdImage.decode(true);
                        cdImage.regenerateImage();
                    }
                    else if (cdImage.getCImage().getRawImage() != null
                             && ImageStatistics.getMinMax16A(cImage.getRawImage().getData16())[1] > 4095
                             && !CImage.cropRawImageMSBTo12bit(cImage))
                    {
                        JOptionPane.showMessageDialog(this, ResImg.E_CROP_RAWIMAGE_TO_12_BIT_FAILED,
                                                      ResImg.T_DICOM_ERROR, JOptionPane.ERROR_MESSAGE);
                        RxLogWriter.writeLogMsg("DicomDirDlg:saveDicomImage: Conversion of 15 bit 3D image to 12 bit failed.", true);
                    }

                    StorageMsgOut.makeStorageMsg(imgWrapper.getCPatient(), cdImage, m_UseProcessedImage.isSelected(), -1, -1,
                                                 null, storageList, m_SaveAnnotations.isSelected(), anonymize,
                                                 imgWrapper.getAnonymizingIndex(), false, null, null);
                    FileMetaInformation.addFileMetaInformation(storageList, "1.2.840.10008.1.2.1", m_ClientAeTitle);
                    new File(filePath).getParentFile().mkdirs();
                    storageList.write(filePath, "1.2.840.10008.1.2.1", true, true);
                }

                // A case history note is added only for images of the patient open in the main
                // window.
                if (m_DentalRecordServices != null && m_CurRxCPatient != null
                    && m_CurRxCPatient.equals(imgWrapper.getCPatient()))
                {
                    m_DentalRecordServices.insertImageExportedCaseHistoryNote(cdImage.getCImage(), m_CUser);
                }

                if (writeInfoFile)
                {
                    CPerson cPerson = m_CUser.getCPerson();
                    String format = "dcm";
                    String infoFile = filePath + ".txt";
                    ImgExporter.writeInfoFile(cdImage, format, imgWrapper.getCPatient(), cPerson, infoFile, anonymize);
                }

                if (is3D)
                {
                    TransferTools.exportCImageValues(cdImage.getCImage(), filePath + "." + "dcm",
                                                     true, true, false, false, false, true);
                }

                // Each written file moves the progress bar.
                m_FilesWritten++;
                SwingUtilities.invokeLater(m_PM_Runnable);
                return true;
            }
            catch (Exception e)
            {
                String msg = ResImg.E_SAVE_DICOM_IMAGE + " " + fileID;
                RxLogWriter.writeLogMsg("DicomDirDlg:saveDicomImage: " + msg + " - " + e.getMessage(), true);
                StackTraceElement[] stackTrace = e.getStackTrace();
                if (stackTrace != null)
                {
                    for (StackTraceElement element : stackTrace)
                    {
                        RxLogWriter.writeLogMsg("DicomDirDlg:saveDicomImage - " + element, true);
                    }
                }
                m_Error = msg;
                return false;
            }
        }
        return false;
    }

    /**
     * Groups a patient's images by study and series UID into m_Studies, skipping surface scans,
     * binaries and archived images. An image without a study UID gets a newly generated one and
     * also a new series UID, and both are saved back to the server. Because new UIDs are generated
     * per image, two images lacking a study UID end up in separate studies.
     */
    protected void getStudies(CPatient patient)
    {
        try
        {
            ImageInfo filter = new ImageInfo();
            filter.setPatientID(patient.getPersonID());
            LinkedList<ImageInfo> imageInfos = m_ImagingProxy.getImageInfos(filter);
            LinkedList<ImageInfo> skipped = new LinkedList<ImageInfo>();
            for (ImageInfo info : imageInfos)
            {
                if (info != null && (info.getImageType() == CImage.TYPE_SURFACE_SCAN || info.getImageType() == CImage.TYPE_BINARY))
                {
                    skipped.add(info);
                }
            }

            for (ImageInfo info : skipped)
            {
                imageInfos.remove(info);
            }
            skipped.clear();

            for (ImageInfo info : imageInfos)
            {
                String newStudyUID = DicomTools.generateUID(0);
                String newSeriesUID = DicomTools.generateUID(0);
                CImage cImage = m_ImagingProxy.getCImage(info, false, false);
                if (cImage != null && !cImage.isArchived())
                {
                    // attributes 4, 16 and 18 hold the study UID, series UID and study ID
                    ImageAttrib studyAttrib = cImage.getAttrib(CImage.AT_STUDY_INSTANCE_UID);
                    ImageAttrib seriesAttrib = cImage.getAttrib(CImage.AT_SERIES_INSTANCE_UID);
                    ImageAttrib studyIDAttrib = cImage.getAttrib(CImage.AT_STUDY_ID);

                    String studyUID;
                    if (studyAttrib != null && studyAttrib.getStringValue() != null)
                    {
                        studyUID = studyAttrib.getStringValue();
                    }
                    else
                    {
                        cImage.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, newStudyUID);
                        m_ImagingProxy.updateImage(cImage);
                        studyUID = newStudyUID;
                    }

                    String seriesUID;
                    // The stored series UID is used only when the study UID was not just
                    // generated.
                    if (seriesAttrib != null && seriesAttrib.getStringValue() != null && !studyUID.equalsIgnoreCase(newStudyUID))
                    {
                        seriesUID = seriesAttrib.getStringValue();
                    }
                    else
                    {
                        cImage.replaceAttribute(CImage.AT_SERIES_INSTANCE_UID, newSeriesUID);
                        m_ImagingProxy.updateImage(cImage);
                        seriesUID = newSeriesUID;
                    }

                    if (studyIDAttrib != null)
                    {
                        m_StudyIDs.put(studyUID, studyIDAttrib.getStringValue());
                    }

                    // The first image of a study creates both map levels; later images join an
                    // existing series or start a new one.
                    if (m_Studies.get(studyUID) == null)
                    {
                        HashMap<String, Vector<StudyImage>> series = new HashMap<String, Vector<StudyImage>>();
                        Vector<StudyImage> studyImages = new Vector<StudyImage>();
                        studyImages.add(new StudyImage(studyUID, info, cImage));
                        series.put(seriesUID, studyImages);
                        m_Studies.put(studyUID, series);
                        continue;
                    }

                    boolean seriesExists = false;
                    HashMap<String, Vector<StudyImage>> series = m_Studies.get(studyUID);
                    Vector<StudyImage> studyImages;
                    if (series.get(seriesUID) != null)
                    {
                        studyImages = series.get(seriesUID);
                        seriesExists = true;
                    }
                    else
                    {
                        studyImages = new Vector<StudyImage>();
                    }

                    studyImages.add(new StudyImage(studyUID, info, cImage));
                    if (!seriesExists)
                    {
                        series.put(seriesUID, studyImages);
                    }
                }
            }
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:getStudies - " + e.getMessage(), true);
        }
    }

    /**
     * Runs on a per-patient thread and loads a preview for each image except surface scans and
     * binaries. For 3D CBCT it uses the first raw frame; for others it decodes the image. Results
     * go into m_PrevImgs and into m_PrevImgMap under their instance UID; failures are logged per
     * image.
     */
    private void getPreviewImages(CPatient patient)
    {
        LinkedList<ImageInfo> imageInfos = null;
        try
        {
            m_PrevImgsLoaded = false;
            ImageInfo filter = new ImageInfo();
            filter.setPatientID(patient.getPersonID());
            imageInfos = m_ImagingProxy.getImageInfos(filter);
            LinkedList<ImageInfo> skipped = new LinkedList<ImageInfo>();
            for (ImageInfo info : imageInfos)
            {
                if (info != null && (info.getImageType() == CImage.TYPE_SURFACE_SCAN || info.getImageType() == CImage.TYPE_BINARY))
                {
                    skipped.add(info);
                }
            }

            for (ImageInfo info : skipped)
            {
                imageInfos.remove(info);
            }
            skipped.clear();
        }
        catch (Exception e)
        {
            RxLogWriter.writeLogMsg("DicomDirDlg:getPreviewImages - " + e.getMessage(), true);
        }

        if (imageInfos != null)
        {
            for (ImageInfo info : imageInfos)
            {
                try
                {
                    if (info.getImageType() == CImage.TYPE_CBCT && info.getImageSubType() == CImage.IST_3D_IMAGE)
                    {
                        CImage cImage = m_ImagingProxy.getCImage(info, false, true);
                        BufferedImage frame = cImage.getRawImage().getFrameAsBufferedImage(0, 16);
                        CDecodedImage cdImg = new CDecodedImage(cImage);
                        cdImg.setImage(frame);
                        synchronized (m_PrevImgs)
                        {
                            m_PrevImgs.add(cdImg);
                        }
                        ImageAttrib uidAttrib = cdImg.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                        if (frame != null && uidAttrib != null)
                        {
                            updatePrevImgMap(uidAttrib.getStringValue(), cdImg);
                        }
                        continue;
                    }

                    CImage cImage = m_ImagingProxy.getCImage(info, true, true);
                    CDecodedImage cdImg = new CDecodedImage(cImage);
                    cdImg.decode();
                    synchronized (m_PrevImgs)
                    {
                        m_PrevImgs.add(cdImg);
                    }
                    ImageAttrib uidAttrib = cdImg.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                    if (cdImg.getOrigImage() != null && uidAttrib != null)
                    {
                        updatePrevImgMap(uidAttrib.getStringValue(), cdImg);
                    }
                }
                catch (Exception e)
                {
                    RxLogWriter.writeLogMsg("DicomDirDlg:getPreviewImages - " + e.getMessage(), true);
                }
            }
        }

        // The list is refreshed once after all previews of this patient are loaded.
        SwingUtilities.invokeLater(m_PrevImgRunnable);
        m_PrevImgsLoaded = true;
    }

    /**
     * Builds a 150x80 placeholder preview: transparent, with the no-preview icon at the top left
     * and a white border. It carries the instance UID so clicks on it still find the tree row.
     */
    private CDecodedImage createTempPreviewImage(String imageUID)
    {
        int width = 150;
        int height = 80;
        ImageInfo info = new ImageInfo();
        CDecodedImage cdImg = new CDecodedImage(info, null);
        ImageAttrib uidAttrib = new ImageAttrib();
        uidAttrib.setAttribType(CImage.AT_IMAGE_INSTANCE_UID);
        uidAttrib.setStringValue(imageUID);
        cdImg.getCImage().replaceAttribute(uidAttrib);

        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        // The CLEAR composite makes the whole area transparent before the icon is drawn with SRC.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
        g.fill(new Rectangle2D.Float(0.0f, 0.0f, width - 1, height - 1));
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f));
        g.drawImage(m_NoPreviewImage.getImage(), 0, 0, null);
        g.setColor(Color.WHITE);
        g.draw(new Rectangle2D.Float(0.0f, 0.0f, width - 1, height - 1));
        g.dispose();

        cdImg.setImage(img);
        cdImg.setImageThumbnail(img);
        return cdImg;
    }


    //Image list marking:
    private class ImageListMouseListener extends MouseAdapter
    {
        /**
         * A click on a thumbnail selects the tree row whose record has the same instance UID; when
         * no row matches, an error is shown.
         */
        public void mousePressed(MouseEvent e)
        {
            ImageList imgList = (ImageList) e.getSource();
            if (imgList != null)
            {
                Object selectedImage = imgList.getSelectedImage();
                if (selectedImage instanceof CDecodedImage)
                {
                    CDecodedImage cdImg = (CDecodedImage) selectedImage;
                    ImageAttrib iAttr = cdImg.getCImage().getAttrib(CImage.AT_IMAGE_INSTANCE_UID);
                    if (iAttr != null)
                    {
                        String sopInsUID = iAttr.getStringValue();
                        if (!DicomDirDlg.this.selectRowWithImageUID(m_Tree.getPathForRow(0), sopInsUID))
                        {
                            JOptionPane.showMessageDialog(DicomDirDlg.this, ResImg.E_DICOMDIR_SOP_INSTANCE,
                                                          DicomDirDlg.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth-first search for the first leaf with the given instance UID. The match is scrolled
     * into view, selected, and put into editing so its panel gets the editor highlight. Returns
     * true when a match is found at any depth.
     */
    private boolean selectRowWithImageUID(TreePath parent, String sopInstUID)
    {
        boolean selRowFound = false;
        TreeNode current = (TreeNode) parent.getLastPathComponent();
        Enumeration en = current.children();

        while (en != null && en.hasMoreElements())
        {
            TreeNode child = (TreeNode) en.nextElement();
            TreePath childPath = parent.pathByAddingChild(child);

            if (child.isLeaf())
            {
                String imgUID = getImageInstanceUID((DicomDirectoryRecord) child);
                if (imgUID != null && sopInstUID.equals(imgUID))
                {
                    m_Tree.scrollPathToVisible(childPath);
                    m_Tree.setSelectionPath(childPath);
                    m_Tree.startEditingAtPath(childPath);
                    return true;
                }
            }

            if (selectRowWithImageUID(childPath, sopInstUID))
            {
                selRowFound = true;
            }
        }
        return selRowFound;
    }

    //Tree:
    private class ChkBoxAction extends AbstractAction
    {
        /**
         * Responds to a check box click: finds the clicked row, applies the new state to its
         * descendants, and refreshes the count and thumbnails. In single-patient mode, checking a
         * box clears every other patient's subtree.
         */
        public void actionPerformed(ActionEvent e)
        {
            JCheckBox chkBox = (JCheckBox) (e.getSource());
            // The panel's top-left corner serves as a point in tree coordinates to find the row
            // that was clicked.
            Rectangle b = chkBox.getParent().getBounds();
            TreePath path = m_Tree.getPathForLocation(b.x, b.y);
            boolean selected = chkBox.isSelected();

            if (selected && !m_multiplePatientsEnabled)
            {
                // only allow one patient in the tree
                Iterator iterator = m_PatientChkBoxes.keySet().iterator();

                while (iterator.hasNext())
                {
                    TreeNode node = (TreeNode) iterator.next();
                    TreePath nodePath = getPathForNode(node);

                    // isDescendant is true when the clicked path lies inside this patient's
                    // subtree, including the patient row itself.
                    if (nodePath.isDescendant(path))
                    {
                        // The patient that is selected by the user. Set all children of this patient to selected.
                        setChildrenSelected(path, true);
                    }
                    else
                    {
                        // this tree node does not belong to the selected patient. Clear all children.
                        JCheckBox patientChkBox = (JCheckBox) m_ChkBoxes.get(node);
                        patientChkBox.setSelected(false);
                        setChildrenSelected(nodePath, false);
                    }
                }
            }
            else
            {
                // multiple patients allowed so just select/deselect children that belong to the selected check box.
                setChildrenSelected(path, selected);
            }

            m_Tree.revalidate();
            m_Tree.repaint();
            updateSelImgCount();

            if (m_PrevImgsLoaded)
            {
                updatePrevImgList();
            }
        }
    }


    /**
     * Paints each row with its prepared panel from m_ItemPanels, reset to the tree background.
     */
    class CheckRenderer implements TreeCellRenderer
    {
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean isSelected,
                                                      boolean expanded,
                                                      boolean leaf,
                                                      int row,
                                                      boolean hasFocus)
        {
            JPanel panel = (JPanel) m_ItemPanels.get((TreeNode) value);
            panel.setBackground(m_Tree.getBackground());
            return panel;
        }
    }


    /**
     * Edits a row by returning the same panel with the dialog colour, so a click on the row
     * reaches its check box directly.
     */
    class CheckEditor implements TreeCellEditor
    {
        public Component getTreeCellEditorComponent(JTree tree,
                                                    Object value,
                                                    boolean isSelected,
                                                    boolean expanded,
                                                    boolean leaf,
                                                    int row)
        {
            JPanel panel = (JPanel) m_ItemPanels.get((TreeNode) value);
            panel.setBackground(LAFConstants.DIALOG_BOT);
            return panel;
        }

        public Object getCellEditorValue()
        {
            return this;
        }


        public void addCellEditorListener(CellEditorListener l)
        {
        }


        public void cancelCellEditing()
        {
        }


        /**
         * Editing always ends when the tree asks, because the check box state is already held in
         * the panel.
         */
        public boolean stopCellEditing()
        {
            return true;
        }


        /**
         * A null event comes from programmatic editing, such as startEditingAtPath in
         * selectRowWithImageUID. A single click is accepted so the check box reacts on the first
         * click; double clicks and other events are refused.
         */
        public boolean isCellEditable(EventObject e)
        {
            if (e == null)
            {
                return true;
            }
            else if (e instanceof MouseEvent)
            {
                if (((MouseEvent) e).getClickCount() == 1)
                {
                    return true;
                }
            }
            return false;
        }

        public boolean shouldSelectCell(EventObject e)
        {
            return true;
        }


        public void removeCellEditorListener(CellEditorListener l)
        {
        }

    }
}
