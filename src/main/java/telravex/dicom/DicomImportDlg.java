/*
 * Modal dialog that lets the user pick a DICOM file or a folder, lists the files it could read,
 * and stores the chosen images and their patient through the resource and imaging proxies. Picking
 * a folder starts a background thread that loads each file into a DcmImage and keeps it in
 * m_imageTable under its DcmFileInfo. That thread passes the growing list to the table on the
 * event thread. Picking a single file imports it at once and closes the dialog, while onOK imports
 * every selected row under the patient of the first selected row. m_LoadFilesThread marks the
 * current loader, so starting a new load makes an older thread stop and its table updates be
 * dropped. Paths of imported 3D images are collected by image ID for the caller to read after
 * closing.
 */
package telravex.dicom;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;
import belsatec.res.ResViewer;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;

/**
 * 
 * 
 * Select DICOM images from folder
 */
public class DicomImportDlg extends RxDialog
{
    private final static String TITLE = ResViewer.T_SELECT_DICOM;
    private IResourceProxy m_ResourceProxy;
    private IImagingProxy m_ImagingProxy;
    private TableModelDcmFileInfo m_model;
    private RxTable m_table;
    private RxTextField m_pathField;
    /**
     * After onOK this holds the last selected row handled, not the first, and after a single-file
     * import it holds that file's entry.
     */
    private DcmFileInfo m_selectedDcmInfo;
    /**
     * Set to the chosen folder, or to the parent folder of a single chosen file.
     */
    private File m_selectedFolder;
    
    /* imageTable, DcmFileInfo == DicomImage; needed when saving image to db */
    private Hashtable<DcmFileInfo, DcmImage> m_imageTable = new Hashtable<DcmFileInfo, DcmImage>(); 
    /* 3D DICOM-files need special handling on save; hashtable: imageID & path of single file */
    private Hashtable<Integer, String> m_Imported3DFilePaths = new Hashtable<Integer, String>();
    
    /**
     * Owner window for the file chooser opened by onBrowseButton.
     */
    private Frame m_frameOwner;
    
    boolean m_Once = true; // first showing triggers the browse dialog via invokeLater
    /**
     * volatile because the event thread replaces it while the loader thread compares itself
     * against it on its own thread.
     */
    volatile Thread m_LoadFilesThread = null;
    
    
    public DicomImportDlg(Frame frameOwner, IResourceProxy resourceProxy, IImagingProxy imagingProxy) 
    {
        super(frameOwner, TITLE, true, true);
                
        m_ResourceProxy = resourceProxy;
        m_ImagingProxy = imagingProxy;
        m_frameOwner = frameOwner;
                
        try 
        {
            createUI();
                                
            if (frameOwner != null) 
            {
                setLocationRelativeTo(frameOwner);
            }
        } 
        catch (Exception ex) 
        {
            RxLogWriter.writeLogMsg("DicomImportDlg: createUI(): ", ex);
        }
        
    }
        
    
    /**
     * The method should be used to set the invisible /visible state of the dialog. 
     */
    public void setVisible(boolean visible)
    {        
        super.setVisible(visible);

        if (m_Once)
        {
            m_Once = false;
            
            // Deferred so the browse chooser opens after the dialog is on screen. The first call is
            // createUI's setVisible(false), so this runs while the caller's modal setVisible(true)
            // shows the dialog, and it skips browsing while a load thread is still running.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    // a load still running will fill the table
                    if (m_LoadFilesThread != null && m_LoadFilesThread.isAlive())
                    {
                          return;
                    }            
                    
                    // nothing loaded yet: let the user select files
                    if (m_imageTable.isEmpty())
                    {
                        onBrowseButton();
                    }
                }
            });
        }
    }
    
    
    @Override
    protected int getHelpCode() 
    {
        return 0;
    }

    @Override
    public void onOK() 
    {
        // Reset first so getSelectedDcmFileInfo returns null when nothing is imported.
        m_selectedDcmInfo = null;
        
        // With an empty table this check passes, the loop below runs zero times, and the dialog
        // still closes with return value 0.
        if ((m_table.getSelectedRowCount() == 0) && (m_model.getRowCount() > 0))
        {
            JOptionPane.showMessageDialog(DicomImportDlg.this, ResViewer.MSG_SELECT_IMAGE);
            return;
        }
        
        // Only the first non-null selected row decides the patient, so the patient is inserted
        // once per OK however many rows are selected.
        boolean bFirstSelectedRow = true;
        CPatient cPatient, selectedCPatient = null;
        DcmImage dcmImage;
        String filePath;
        String notImported = "";
        
        int[] rows = m_table.getSelectedRows(); // selected table row nums
        for (int row : rows)
        {
            m_selectedDcmInfo = m_model.getItemAt(row);
            if ((m_selectedDcmInfo != null) && bFirstSelectedRow)
            {
                bFirstSelectedRow = false;
                cPatient = m_selectedDcmInfo.getCPatient();
                if (cPatient != null)
                {
                    // The patient is inserted before any image, because insertImageToDB attaches
                    // each image to this patient's person ID.
                    insertPatientToDB(cPatient);
                    selectedCPatient = cPatient;               
                }
            }
            
            if (m_selectedDcmInfo != null)
            {
               // Looked up with the same DcmFileInfo instance that loadDicomFile used as the key,
               // taken back from the table model.
               dcmImage = m_imageTable.get(m_selectedDcmInfo);
               
               System.out.println("insert:" + m_selectedDcmInfo.getFileName() + ":" + dcmImage.getCDImage().getImageDateTime() + 
                         ":" + dcmImage.getCDImage().getImageInfo().getImageDate());
               
               // Overwrites the patient read from the file. If the first row had no patient this
               // sets null, and insertImageToDB then fails for this image.
               dcmImage.setPatient(selectedCPatient);
               
               // Path as loaded (File.getPath()). It is read for the image bytes when the image
               // holds none, and it is stored as the path of 3D images.
               filePath = m_selectedDcmInfo.getFilePath(); // for single files
               if (dcmImage != null && !insertImageToDB(dcmImage, filePath))
               { 
                   // Failed names are collected and shown in one message; for example, two
                   // failures append "\na.dcm\nb.dcm".
                   notImported += "\n" + m_selectedDcmInfo.getFileName();
               }
            }
        }
        
        // Only the loaded images are dropped; the 3D path table stays filled for
        // getImported3dFilePaths.
        cleanUp();
        
        if (notImported.length() > 0)
        {
            JOptionPane.showMessageDialog(DicomImportDlg.this, ResBase.MSG_IMAGE_SAVE_FAILED + notImported, TITLE, JOptionPane.ERROR_MESSAGE);
        }
        
        m_ReturnValue = 0;
        dispose();
    }

    @Override
    public void onCancel() 
    {
        // Loaded images are released before the base class handles the cancel.
        cleanUp();
        
        super.onCancel();
    }    
    
    /**
     * The table is replaced by a new one on every load and every single-file import, so read it
     * after the dialog closes.
     */
    public Hashtable<Integer, String> getImported3dFilePaths() 
    {
        return m_Imported3DFilePaths;
    }

    
    private void cleanUp()
    {
        // m_Imported3DFilePaths is left as is, so its entries survive OK and Cancel.
        m_imageTable.clear();
    }
    
    
    public DcmFileInfo getSelectedDcmFileInfo()
    {
        return m_selectedDcmInfo;
    }
    
    public File getSelectedFolder()
    {
        return m_selectedFolder;
    }
    
    /**
     * Runs on the event thread because the loader thread calls this. A copy of the list is
     * handed over each time; rows from a loader that is no longer current are dropped.
     */
    private void setDataToTable(final LinkedList<DcmFileInfo> data)
    {
        // The loader keeps appending to its list, so the runnable gets a fixed copy. A null list
        // clears the table and skips the thread check, because setDcmFolder posts it from the
        // event thread, which is not a loader.
        final LinkedList<DcmFileInfo> rows = (data == null) ? null : new LinkedList<DcmFileInfo>(data);
        // Captured here, on the calling thread, because inside the runnable currentThread would be
        // the event thread.
        final Thread loader = Thread.currentThread();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (rows != null && loader != m_LoadFilesThread)
                {
                    return;
                }
                m_model.setData(rows);
                m_model.fireTableDataChanged();
            }
        });
    }
    
       
    private void setCursorToGui(final Cursor cursor)
    {
        // Posted to the event thread because the loader thread calls this at the start and end of
        // loading.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	setCursor(cursor);
            }
        });
    }

    
    /**
     * load dicom file (DcmFileInfo must be created to get all needed info)
     * e.g. date of image and patient info needed
     * 
     * @param dcmFile DICOM-Image
     * @return DcmFileInfo
     */
    private DcmFileInfo loadDicomFile(File dcmFile)
    {
        // Stays null when reading fails, and the caller then leaves that file out of the table.
        DcmFileInfo dcmInfo = null;

        try 
        {
          DcmImage dcmImage = new DcmImage(true);
          dcmImage.loadFile(dcmFile);
          
          CPatient cPatient = dcmImage.getPatient();
          
          ImageInfo imgInfo = dcmImage.getCDImage().getImageInfo();
          int date = imgInfo.getImageDate();
          int time = imgInfo.getImageTime();
          
          String file = dcmFile.getName();
          String path = dcmFile.getPath();
          dcmInfo = new DcmFileInfo(file, path, date, time, cPatient);
          
          // dcmImage keeps file-info needed when saving
          m_imageTable.put(dcmInfo, dcmImage);
        } 
        catch (Exception ex) 
        {
          // The failure is only logged, so one unreadable file does not stop a folder load.
          RxLogWriter.writeLogMsg("DicomImportDlg: loadDicomFile: exception reading file: " + dcmFile.getName()); 
          RxLogWriter.writeAllStackTraces();
        }
        
        return dcmInfo;
    }
    
    
    /**
     * load dicom files to table
     * 
     * @param dcmFiles
     */
    private void loadDicomFilesToTable(LinkedList<File> dcmFiles)
    {
        // Holds only the files that loaded, in the order of dcmFiles.
        LinkedList<DcmFileInfo> dataVec = new LinkedList<DcmFileInfo>();
        
        for (File dcmFile : dcmFiles) 
        {
          // Stops as soon as a newer load has replaced this thread, so a previous folder's files
          // are not read any further.
          if (Thread.currentThread() != m_LoadFilesThread)
          {
              return;
          }
          try 
          {
              DcmFileInfo dcmInfo = loadDicomFile(dcmFile);
              
              if (dcmInfo != null)
              {
                  dataVec.add(dcmInfo);
                  // The table is refreshed after each file so rows appear while loading; with
                  // three readable files, three growing copies are posted, plus the final one
                  // below.
                  setDataToTable(dataVec);
              }
          }
          catch (Exception ex) 
          {
              ex.printStackTrace(System.out);
              RxLogWriter.writeLogMsg("DicomImportDlg: loadDicomFiles: exception reading file: " + dcmFile.getName()); 
              RxLogWriter.writeAllStackTraces();
          }
        }
      
        // update table
        setDataToTable(dataVec);
    }

    
    /**
     * insert patientdata to db
     * 
     * @param cPatient
     */
    private void insertPatientToDB(CPatient cPatient)
    {
        try 
        {
            // A failed patient insert is only logged; the images are still attempted and report
            // their own failure.
            m_ResourceProxy.insertCPatient(cPatient);
        } 
        catch (Exception ex) 
        {
            RxLogWriter.writeLogMsg("DicomImportDlg: insertPatientToDB:", ex);
        }   
    }
    
    
    /**
     * insert image to db
     * 
     * @param dcmImage
     * @param filePath
     * @return false if the image was not inserted
     */
    private boolean insertImageToDB(DcmImage dcmImage, String filePath) 
    {
        try 
        {
            // Set by the caller just before this call, to the first selected row's patient.
            CPatient cPatient = dcmImage.getPatient();
            CImage cImage = dcmImage.getCDImage().getCImage();
            byte[] imgBuf = null;
            // 3D-images (type 5, sub-type 1) are not read into memory; the file path is kept instead
            
            if (cImage.getRawImage() == null)
            {  
                // Other images with neither raw nor array data get the whole file read from
                // filePath; the same bytes go to insertImage as imgBuf, which otherwise stays
                // null.
                if (!(cImage.getImageInfo().getImageType() == CImage.TYPE_CBCT && cImage.getImageInfo().getImageSubType() == CImage.IST_3D_IMAGE))
                {
                   if (cImage.getArrImage() == null)
                   {
                       imgBuf = FileTools.readAsBytes(new File(filePath)); 
                       cImage.setImageArr(imgBuf);
                   }
                }
            }
            
            /* patientID may not set correctly, make sure */
            ImageInfo imageInfo = cImage.getImageInfo();
            imageInfo.setPatientID(cPatient.getPerson().getPersonID()); 
            
            // source not set: use imported
            if (imageInfo.getImageSource() == 0)
            {
                imageInfo.setImageSource(CImage.SOURCE_IMPORTED);
            }  

            // db-entry: 3D (type 5, sub-type 1)
            if (imageInfo.getImageType() == CImage.TYPE_CBCT && imageInfo.getImageSubType() == CImage.IST_3D_IMAGE)
            {
                // For 3D images the stored entry carries the file path as an attribute instead of
                // pixel data.
                cImage.replaceAttribute(CImage.AT_IMAGE_PATH, filePath);
            }
            
            // The returned image's contents are copied into cImage, so the image ID read below
            // comes from the insert's result.
            CImage resultImg = m_ImagingProxy.insertImage(cPatient, null, cImage, imgBuf, 0, false);
            cImage.updateContents(resultImg); // set returned info
        
            ImageInfo newImgInfo = cImage.getImageInfo();
            if (newImgInfo.getImageType() == CImage.TYPE_CBCT && newImgInfo.getImageSubType() == CImage.IST_3D_IMAGE) 
            {
                int imageID = newImgInfo.getImageID();
                // Keyed by the new image ID; the caller uses this to find the single file behind
                // each imported 3D image.
                m_Imported3DFilePaths.put(imageID, filePath);
            }
            return true;
       } 
       catch(Exception ex) {
            ex.printStackTrace(System.out);
            RxLogWriter.writeLogMsg("DicomImportDlg: insertImageToDB:", ex);
            // The exception is swallowed here; false makes the caller report the file name.
            return false;
       }
    }

    
    /**
     * select dicom file or dir with dicom files
     */
    private void onBrowseButton() 
    {
        try 
        {
            // The chooser starts in the current directory unless the path field names an existing
            // directory.
            File lastdir = new File(".");
            String folder = m_pathField.getText();
            if (folder != null && folder.length() > 0) {
                File folderdir = new File(folder);
                if (folderdir.exists() && folderdir.isDirectory())  {
                	lastdir = folderdir;
                }
            }
            RxFileFilter filter = new RxFileFilter();
            filter.addExtension("dcm");
            filter.setDescription("DICOM File");
            
            File[] files = UITools.openFileChooser(m_frameOwner, filter, lastdir, ResViewer.T_SELECT_FOLDER, 
                                                   null, true, true, 
                                                   false, false, false);
            // Only the first chosen entry is used: a directory fills the table, while a file is
            // imported at once and closes the dialog.
            if (files.length > 0) 
            {
                File selectedFile = files[0];
                if (selectedFile.isDirectory()) 
                {
                    setDcmFolder(selectedFile);
                } 
                else 
                {
                    selectFileAndCloseDlg(selectedFile);
                }
            }
        } 
        catch (Exception ex) 
        {
            RxLogWriter.writeLogMsg("DicomImportDlg: onBrowseButton: ", ex);
        }
    }

    
    /**
     * select only given single file and close dlg
     * 
     * @param selectedFile
     */
    private void selectFileAndCloseDlg(File selectedFile) 
    {
        m_selectedFolder = selectedFile.getParentFile();
        
        // Clears results of any earlier load, so only this file's image and 3D path remain.
        m_Imported3DFilePaths = new Hashtable<Integer, String>();        
        m_imageTable.clear();      
        
        // Besides returning the entry, this puts the file's image into m_imageTable under that
        // entry.
        m_selectedDcmInfo = loadDicomFile(selectedFile);              

        CPatient cPatient, selectedCPatient = null;
        DcmImage dcmImage;
        String filePath;

        if (m_selectedDcmInfo != null)
        {  
            cPatient = m_selectedDcmInfo.getCPatient();
            if (cPatient != null)
            {
                insertPatientToDB(cPatient);
                selectedCPatient = cPatient;               
            }
        }
                    
        if (m_selectedDcmInfo != null)
        {
            dcmImage = m_imageTable.get(m_selectedDcmInfo);
         
            System.out.println("insert:" + m_selectedDcmInfo.getFileName() + ":" + dcmImage.getCDImage().getImageDateTime() + 
                         ":" + dcmImage.getCDImage().getImageInfo().getImageDate());
         
            dcmImage.setPatient(selectedCPatient);
   
            // Uses the absolute path, unlike onOK, which uses the path as loaded.
            filePath = selectedFile.getAbsolutePath();
            if (dcmImage != null && !insertImageToDB(dcmImage, filePath))
            { 
                JOptionPane.showMessageDialog(DicomImportDlg.this, ResBase.MSG_IMAGE_SAVE_FAILED + "\n" + m_selectedDcmInfo.getFileName(), TITLE, JOptionPane.ERROR_MESSAGE);
            }
        }

        // The dialog closes after this import whether it succeeded or not.
        cleanUp();
      
        m_ReturnValue = 0;
        dispose();

    }
    
    
    
    /**
     * get dcm images from selected folder and fill in table
     * @param folder
     */
    public void setDcmFolder(File folder) 
    {
    	try {
            // An invalid folder is ignored, and the current table and loader stay as they are.
            if (folder == null || !folder.exists() || !folder.isDirectory()) {
                return;
            }
            m_selectedFolder = folder;
            // getCanonicalPath can throw IOException, which is logged below, and no load starts.
            String path = folder.getCanonicalPath();
            m_pathField.setText(path);        
          
            // get all  dcm files in dir
            final LinkedList<File> dcmFiles = FileTools.findFilesFromFolder(folder, ".dcm");
            // Old images and 3D paths are dropped before the new load, and the null list clears
            // the table on the event thread.
            m_imageTable.clear();
            setDataToTable(null);
            m_Imported3DFilePaths = new Hashtable<Integer, String>();
		                
            // Assigning the new thread makes any older loader stop at its next file and have its
            // pending table updates ignored.
            m_LoadFilesThread = new Thread("LoadDicomFilesThread")
            {
                public void run() 
                {
                	try {
                		setCursorToGui(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        loadDicomFilesToTable(dcmFiles);                       
                    } 
                    catch (Exception ex) 
                    {
                        RxLogWriter.writeLogMsg("DicomImportDlg: LoadDicomFilesThread: ", ex);
                        ex.printStackTrace();
                        
                    } finally {
                    	// Restored in finally, so the wait cursor ends even when loading throws.
                    	setCursorToGui(Cursor.getDefaultCursor());
                    }
                }       
            };
            m_LoadFilesThread.start();
          
    	} catch (Exception ex) {
    		RxLogWriter.writeLogMsg("DicomImportDlg: setDcmFolder: ", ex);
    	}
    }
    
    
    /**
     * get dcm images from selected folder and its first sub-dir
     * @param folder
     */
    public void setDcmFolderForViewer(File folder)
    {
    	try 
        {
    	    if (folder == null || !folder.exists() || !folder.isDirectory()) 
            {
                return;
            }
            m_selectedFolder = folder;
            String path = folder.getCanonicalPath();
            m_pathField.setText(path);

            // get all DCM files in dir (incl. first subdirs)
            final LinkedList<File> dcmFiles = findDcmImagesFromDirAndFirstLevelSubDirs(folder);
            // Same reset and loader start as setDcmFolder; only the file list differs.
            m_imageTable.clear();
            setDataToTable(null);
            m_Imported3DFilePaths = new Hashtable<Integer, String>();
              
            m_LoadFilesThread = new Thread("LoadDicomFilesThread")
            {
                public void run() 
                {
                    try 
                    {
                        setCursorToGui(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        loadDicomFilesToTable(dcmFiles);                       
                    } 
                    catch (Exception ex) 
                    {
                        RxLogWriter.writeLogMsg("DicomImportDlg: LoadDicomFilesThread: ", ex);
                        ex.printStackTrace();
	                    
                    } finally {
                        setCursorToGui(Cursor.getDefaultCursor());
                    }
                }
            };
            m_LoadFilesThread.start();
            
        } catch (Exception ex) {
    	    RxLogWriter.writeLogMsg("DicomImportDlg: setDcmFolder: ", ex);
        }
    }
   
    
    /*
     * collects the dcm-files of the dir and of each of its first-level sub-dirs
     */
    private LinkedList<File> findDcmImagesFromDirAndFirstLevelSubDirs(File dir) 
    {
        LinkedList<File> allDcmFiles = new LinkedList<File>();
        // Only direct sub-directories are taken, so deeper levels are not searched.
        File[] subdirs = dir.listFiles(new FileFilter() {
            public boolean accept(File file) 
            {
                return Boolean.valueOf(file.isDirectory());
            }
        });
        
        // The folder's own files come first, then each sub-directory's files, in the order
        // listFiles returns them.
        allDcmFiles.addAll(java.util.Arrays.asList(listDcmImagesInGivenDir(dir)));        
        // listFiles returns null for an unreadable directory, so an unreadable sub-dir is skipped;
        // for the given dir itself the loop and asList here would throw, and
        // setDcmFolderForViewer would log that and load nothing.
        for (File subdir : subdirs) 
        {
            File[] subdirFiles = listDcmImagesInGivenDir(subdir);
            if (subdirFiles != null)
            {
                allDcmFiles.addAll(java.util.Arrays.asList(subdirFiles));
            }
        }
        return allDcmFiles;
    }
    

    /**
     * list all dcm-files from directory
     * 
     * @param dir 
     * @return dcm-files (may be empty)
     * @return null if not exist, not a dir
     */
    private File[] listDcmImagesInGivenDir(File dir) 
    {
        File[] dicomFiles = dir.listFiles(new FileFilter() 
        {
            public boolean accept(File file) 
            {
                // Matches by name suffix in any case without requiring a dot, so IMG.DCM and
                // scan.dcm both match.
                String fname = file.getName().toLowerCase();
                return Boolean.valueOf(fname.endsWith("dcm"));
            }
        });
        return dicomFiles;
    }
    
    
    private void createUI() 
    {
        // path pane
        JPanel lpPath = PanelFactory.createEmptyPanel(0);
        
        JButton btnBrowse = new JButton(ResImg.L_BROWSE);
        btnBrowse.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) 
            {
                onBrowseButton();
            }        
        });
        
        // Read-only; it shows the loaded folder, and onBrowseButton starts the chooser there.
        m_pathField = new RxTextField(37);
        m_pathField.setMaxLength(256);
        m_pathField.setEditable(false);
        
        lpPath.add(m_pathField);
        lpPath.add(Box.createHorizontalGlue());        
        lpPath.add(btnBrowse);

        // file-table pane
        JPanel cpImageTable = PanelFactory.createEmptyPanel(1);
        // The order of these titles sets the column order; the model maps each title to the field
        // it shows.
        final String[] columnNames = {
                                      TableModelDcmFileInfo.TITLE_PATIENT, 
                                      TableModelDcmFileInfo.TITLE_DATE,
                                      TableModelDcmFileInfo.TITLE_TIME,
                                      TableModelDcmFileInfo.TITLE_FILENAME };

        // Starts with no data, so each cell reads as empty until setDataToTable supplies a list.
        m_model = new TableModelDcmFileInfo(columnNames, null);
        m_table = new RxTable(m_model);
        // Multiple selection lets onOK import several files in one go.
        m_table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        m_table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // A double-click acts like OK: it imports the current selection and closes the
                // dialog.
                if (e.getClickCount() > 1)
                {
                    onOK();
                }
            }
        });
        
        JScrollPane paneTable = new JScrollPane();
        paneTable.setAutoscrolls(true);
        paneTable.getViewport().setBackground(m_table.getBackground());
        paneTable.getViewport().add(m_table);
        cpImageTable.add(paneTable);        
  
        Container cpMain = getContentPane();
        cpMain.add(lpPath);
        cpMain.add(cpImageTable);
        
        addOkCancelPanel();
        
        pack();
        
        setVisible(false);
    }   
    
    
}
