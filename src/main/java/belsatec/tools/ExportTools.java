package belsatec.tools;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;
import ralradex.types.RomexisVersion;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import obrera.types.FeatureCode;
import obrera.types.ViewerLicense;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

/**
 * Includes methods needed for exporting data from server to a client PC.
 *
 */
public class ExportTools {
    
    /**
     * Folder name relative to the export root; prepareViewerFilesToFolder uses it to build the
     * default license and config.ini paths when no viewer jar is found among the downloaded files.
     */
    public final static String VIEWER_EXPORT_DATA_FOLDER = "data";
    /**
     * Nested under the data folder with the platform separator, e.g. "data/images" on Unix-like
     * systems.
     */
    public final static String VIEWER_EXPORT_IMAGE_FOLDER = VIEWER_EXPORT_DATA_FOLDER + FileTools.getFileSeparator() + "images";
    
    /**
     * Platform line break used by the info file and by rewritten startup scripts, whereas
     * modifyLauncherConfig always writes "\r\n".
     */
    private final static String EOL = System.getProperty("line.separator");
    private static Component m_parent = null;
    
    private final static String IT_PAN = "XP"; // pan = panorama, orthopantomograph, OPG(?)
    private final static String IT_INTRA = "XI";
    private final static String IT_CEPH = "XC";
    private final static String IT_INTRACAM = "VI";
    
    private final static String ITID_IMPORTED = "99";
    private final static String ITID_DDSCAN = "88";
    private final static String ITID_VISTASCAN = "80";
    private final static String ITID_TWAIN = "77";
    private final static String ITID_DICOM = "66";
    private final static String ITID_INTEGO = "55";
    private final static String ITID_SUBTRACT = "44";
    private final static String ITID_PM = "00";
    
    /**
     * All four limits are in MB, but checkDiskSpace divides the byte count by 1000 twice and
     * exportWithViewerToISO divides it by 1024 twice, so the same folder gives a smaller MB figure
     * on the ISO path.
     */
    private final static long MAX_CD_SIZE = 670; // in MB
    private final static long MAX_DVD_SIZE = 4600; // in MB
    private final static long MAX_DL_SIZE = 8200; // in MB
    /**
     * Used only as a warning threshold in exportWithViewerToISO; exceeding it asks the user for
     * confirmation but does not block the ISO.
     */
    private final static long MAX_FAT32_SIZE = 4100; // in MB
    
    private ExportTools() {
        
    }
    
    /**
     * Exports all the files + the Viewer to the specificed folder.
     * @param folder
     */
    public static void exportWithViewer(final Component c, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop) {
        // Defaults are: main screen shown, English viewer language, and a success message at the
        // end.
        exportWithViewer(c, folder, app, progMonitor, start, stop, false, "en");
    }
    
    public static void exportWithViewer(final Component c, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop, boolean skipMainScreen, String language) {
        exportWithViewer(c, folder, app, progMonitor, start, stop, skipMainScreen, language, true);
    }
    
    /**
     * Runs on the caller's thread and reports only through dialogs posted with invokeLater, so
     * callers learn nothing about success or failure from the return value or from exceptions.
     */
    public static void exportWithViewer(final Component c, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop, boolean skipMainScreen, String language, boolean showSuccessMessage) {
        final ProgressMonitor mon = progMonitor;
        final Component parent = c;
        final String fmessage;
        // The dialog title depends on whether the component's name equals the 3D imaging name; a
        // component without a name gets the general export title.
        String fExport = c.getName() != null && c.getName().equals("3D Imaging") ? ResImg.L_3DEXPORT : ResImg.L_EXPORT;
        try {
            updateProgMonitor(mon, start, ResImg.MSG_CDR_PREPARE_VIEWER);
            
            // Get the files to designated folder
            prepareViewerFilesToFolder(app, folder, skipMainScreen, language);
            
            // The monitor jumps straight to stop once the files are in place, so no finer progress
            // is shown while the viewer files download.
            updateProgMonitor(mon, stop, "");
            if (showSuccessMessage) {
                fmessage = ResImg.MSG_EXPORT_SUCCESSFUL;
                // Posted with invokeLater so the dialog is created on the event dispatch thread,
                // whatever thread runs the export.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(c, fmessage, fExport, JOptionPane.INFORMATION_MESSAGE);
                    }
                });
            }
            
        } catch (final Exception ex) {
            // The exception is logged and turned into an error dialog that includes its message;
            // it is not rethrown.
            RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(parent, ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            final ProgressMonitor fmon = mon;
            final int fstop = stop;
            // Closing is also queued on the event dispatch thread, so it runs after the progress
            // updates posted earlier by updateProgMonitor.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A caller that passes a sub-range ending below the monitor's maximum
                        // keeps the monitor open for later stages, e.g. maximum 100 with stop 50
                        // leaves it open.
                        if (fmon != null && fmon.getMaximum() == fstop) {
                            fmon.close();
                        }
                    } catch (Exception e) {
                        RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: exception while closing progress monitor", e);
                    }
                }
            });
        }
    }
    
    /**
     * Checks the inserted disc against the size of the export folder.
     *
     * @return 1 to continue burning, 3 if cancelled
     */
    public static int checkDiskSpace(String exportFolder, Component c, RxBurner burner) {
        // Starting at 3 means the oversize case, and a dialog closed without a choice
        // (CLOSED_OPTION, -1), both end as a cancel.
        int ret = 3;
        String msg = "";
        int messageType = JOptionPane.INFORMATION_MESSAGE;
        // -9 matches no JOptionPane constant, so the branches that show no option dialog leave ret
        // exactly as they set it.
        int rtn = -9;
        boolean retry = false;
        
        long size = FileTools.getFolderSizeInBytes(new File(exportFolder));
        // Uses decimal megabytes: 700,000,000 bytes gives 700, which is above the CD limit of 670,
        // so a missing or used disc leads to the DVD prompt.
        size = size / 1000 / 1000; // -> bytes -> KB -> MB
        // The disc is queried once per call; each Recheck re-enters the method, which measures the
        // folder and queries the disc again.
        int discStatus = burner.checkDisk();
        String fExport = c.getName() != null && c.getName().equals("3D Imaging") ? ResImg.L_3DEXPORT : ResImg.L_EXPORT;
        
        // The oversize test comes first, so a folder too large for a DVD is refused whatever disc
        // is in the drive.
        if (size > MAX_DVD_SIZE) {
            // Too big to fit on disc (even DVD).
            String fmsg = ResImg.MSG_CANNOT_FIT_DVD;
            JOptionPane.showMessageDialog(c, fmsg, fExport, messageType);
        } else if (discStatus == RxBurner.NO_DISK_OR_NOT_EMPTY && size < MAX_CD_SIZE) {
            // Is possible to put on CD
            msg = ResImg.MSG_INSERT_BLANK_CD;
            // showOptionDialog returns the option index: Recheck is 0 (equal to YES_OPTION and
            // OK_OPTION), Ignore is 1 (NO_OPTION), Cancel is 2 (CANCEL_OPTION).
            Object[] options = {"Recheck", "Ignore", "Cancel"};
            rtn = JOptionPane.showOptionDialog(c, msg, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, options, options[0]);
            
        } else if (discStatus == RxBurner.NO_DISK_OR_NOT_EMPTY && size < MAX_DVD_SIZE) {
            // Is possible to put on DVD
            msg = ResImg.MSG_INSERT_BLANK_DVD;
            Object[] options = {"Recheck", "Ignore", "Cancel"};
            rtn = JOptionPane.showOptionDialog(c, msg, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, options, options[0]);
        } else if (discStatus == RxBurner.DISC_STATUS_FAILED) {
            // For a failed disc status, OK means the user continues even though the disc state is
            // unknown.
            rtn = JOptionPane.showConfirmDialog(c, ResImg.MSG_DISC_STATUS_FAILED, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);
            
            if (rtn == JOptionPane.OK_OPTION) {
                // Continue despite the unknown disc status
                retry = true;
            }
        } else if (discStatus == RxBurner.DRIVE_HAS_CD
                && size > MAX_CD_SIZE
                && size < MAX_DVD_SIZE) {
            
            // Inserted disc is CD, but data size is larger than CD can hold
            msg = ResImg.MSG_CHANGE_CD_DVD;
            Object[] options = {"Recheck", "Ignore", "Cancel"};
            rtn = JOptionPane.showOptionDialog(c, msg, fExport, JOptionPane.YES_NO_CANCEL_OPTION, messageType, null, options, options[0]);
        } else {
            // Any other combination, such as a usable disc with data inside the limits, continues
            // without asking.
            ret = 1;
        }
        
        // Ignore, and OK in the failed-status dialog, give 1; Recheck recurses, adding one stack
        // frame per retry; Cancel gives 3, and a closed dialog keeps the initial 3.
        if (retry || rtn == JOptionPane.NO_OPTION) {
            ret = 1;
        } else if (rtn == JOptionPane.OK_OPTION || rtn == JOptionPane.YES_OPTION) {
            // "Recheck"
            ret = checkDiskSpace(exportFolder, c, burner);
        } else if (rtn == JOptionPane.CANCEL_OPTION || (ret != 1 && rtn == JOptionPane.CANCEL_OPTION)) {
            ret = 3;
        }
        
        return ret;
    }
    
    /**
     * Burns the files in the specified folder to a CD ROM.
     *
     * @param folder
     */
    public static void exportImageAndBurn(final Component c, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop, Boolean checkDisk) {
        // Same result handling as exportWithViewerAndBurn, but the viewer is not prepared and the
        // disc gets an image-only volume label.
        ProgressMonitor mon = progMonitor;
        String fmessage;
        String fExport = c.getName() != null && c.getName().equals("3D Imaging") ? ResImg.L_3DEXPORT : ResImg.L_EXPORT;
        try {
            updateProgMonitor(mon, start, ResImg.MSG_CDR_PREPARE_VIEWER);
            
            String error = "";
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            
            String fExpFolder = folder;
            
            // the images folder is the image folder, not the cdimages which
            // should have been emptied before calling this method
            IBaseProxy proxy = app.getBaseProxy();
            // The burner gets its folder before init, and the same burner object is passed on to
            // both checkDiskSpace and burnFiles.
            RxBurner burner = RxBurner.getInstance(proxy);
            burner.setFolderToBurn(fExpFolder);
            
            // If init fails, the disc check and the burn are skipped and the burn-failure message
            // is reported.
            if (!burner.init()) {
                error = ResImg.MSG_CDR_BURNING_CD_FAILED;
                messageType = JOptionPane.ERROR_MESSAGE;
            } else {
                // May show modal dialogs and recurse while the user rechecks; it returns only 1
                // (continue) or 3 (cancelled).
                int rtn = checkDiskSpace(folder, c, burner);
                
                if (rtn == 1) {
                    // The progress range from start to stop is divided inside burnFiles, whose
                    // codes are mapped to messages below.
                    rtn = burnFiles(proxy, fExpFolder, "RomexisImage", mon, start, stop, burner);
                    
                    if (rtn == 1) {
                        error = ResImg.MSG_CDR_BURNING_SUCCESS;
                        messageType = JOptionPane.INFORMATION_MESSAGE;
                    } else if (rtn == 2 || rtn == 5) {
                        error = ResImg.MSG_CDR_BURNING_CD_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (rtn == 3 || rtn == 7) {
                        error = ResImg.MSG_CDR_BURNING_CANCELED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (rtn == 6) {
                        error = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    }
                } else if (rtn == 3 || rtn == 7) {
                    error = ResImg.MSG_CDR_BURNING_CANCELED;
                    messageType = JOptionPane.ERROR_MESSAGE;
                }
            }
            
            fmessage = error;
            final String msg = fmessage;
            final int type = messageType;
            // The final dialog is posted to the event dispatch thread, and its message type
            // follows the code that was mapped above.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(c, msg, fExport, type);
                }
            });
            
        } catch (final Exception ex) {
            RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(c, ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            try {
                // Unlike exportWithViewer, the close happens directly on the calling thread, under
                // the same rule that the maximum must equal stop.
                if (mon != null && mon.getMaximum() == stop) {
                    mon.close();
                }
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("ExportTools: exportWithViewerAndBurn: exception while closing progress monitor", e);
            }
        }
    }
    
    /**
     * Exports all the files + the Viewer to the specificed folder and burns
     * them to a CD ROM.
     *
     * @param folder
     */
    public static void exportWithViewerAndBurn(final Component c, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop) {
        // Defaults are: prepare the viewer, show the main screen, and no language, so
        // prepareViewerFilesToFolder falls back to the client locale.
        exportWithViewerAndBurn(c, folder, app, progMonitor, start, stop, true, false, null);
    }
    
    /**
     * Exports all the files + the Viewer to the specificed folder and burns
     * them to a CD ROM. The image should already be in the target location.
     *
     * @param folder
     */
    public static void exportWithViewerAndBurn(final Component c, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop, Boolean prepareViewer, Boolean skipMainScreen, String language) {
        ProgressMonitor mon = progMonitor;
        String fmessage;
        String fExport = c.getName() != null && c.getName().equals("3D Imaging") ? ResImg.L_3DEXPORT : ResImg.L_EXPORT;
        
        try {
            updateProgMonitor(mon, start, ResImg.MSG_CDR_PREPARE_VIEWER);
            
            // Callers pass false when the viewer files are already in the folder; the Boolean is
            // unboxed here.
            if(prepareViewer) {
                prepareViewerFilesToFolder(app, folder, skipMainScreen, language);
            }
            
            String error = "";
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            
            String fExpFolder = folder;
            
            // the images folder is the image folder, not the cdimages which
            // should have been emptied before calling this method
            IBaseProxy proxy = app.getBaseProxy();
            RxBurner burner = RxBurner.getInstance(proxy);
            burner.setFolderToBurn(fExpFolder);
            
            if (!burner.init()) {
                error = ResImg.MSG_CDR_BURNING_CD_FAILED;
                messageType = JOptionPane.ERROR_MESSAGE;
            } else {
                int rtn = checkDiskSpace(folder, c, burner);
                
                if (rtn == 1) {
                    // Burns with the viewer volume label and maps the codes exactly as
                    // exportImageAndBurn does.
                    rtn = burnFiles(proxy, fExpFolder, "RomexisViewer", mon, start, stop, burner);
                    
                    if (rtn == 1) {
                        error = ResImg.MSG_CDR_BURNING_SUCCESS;
                        messageType = JOptionPane.INFORMATION_MESSAGE;
                    } else if (rtn == 2 || rtn == 5) {
                        error = ResImg.MSG_CDR_BURNING_CD_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (rtn == 3 || rtn == 7) {
                        error = ResImg.MSG_CDR_BURNING_CANCELED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (rtn == 6) {
                        error = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    }
                } else if (rtn == 3 || rtn == 7) {
                    error = ResImg.MSG_CDR_BURNING_CANCELED;
                    messageType = JOptionPane.ERROR_MESSAGE;
                }
            }
            
            fmessage = error;
            final String msg = fmessage;
            final int type = messageType;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(c, msg, fExport, type);
                }
            });
            
        } catch (final Exception ex) {
            RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(c, ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            try {
                if (mon != null && mon.getMaximum() == stop) {
                    mon.close();
                }
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("ExportTools: exportWithViewerAndBurn: exception while closing progress monitor", e);
            }
        }
    }
    
    public static void exportWithViewerToISO(final Component c, String isoImageFile, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop) {
        // Same defaults as the burn overload: prepare the viewer, show the main screen, use the
        // locale language.
        exportWithViewerToISO(c, isoImageFile, folder, app, progMonitor, start, stop, true, false, null);
    }
    
    /**
     * Exports all the files + the Viewer to the specificed folder and writes
     * them to an ISO image. The image should already be in the target location.
     *
     * @param folder
     */
    public static void exportWithViewerToISO(final Component c, String isoImageFile, String folder, IRxApplication app, ProgressMonitor progMonitor, int start, int stop, Boolean prepareViewer, Boolean skipMainScreen, String language) {
        ProgressMonitor mon = progMonitor;
        String fmessage;
        String fExport = c.getName() != null && c.getName().equals("3D Imaging") ? ResImg.L_3DEXPORT : ResImg.L_EXPORT;
        try {
            updateProgMonitor(mon, start, ResImg.MSG_CDR_PREPARE_VIEWER);
            
            if(prepareViewer) {
                prepareViewerFilesToFolder(app, folder, skipMainScreen, language);
            }
            
            String error = "";
            int messageType = JOptionPane.INFORMATION_MESSAGE;
            
            // A cancel made while the viewer was being prepared is caught here, before the folder
            // is measured or any ISO work starts.
            if (checkCancelled(mon)) {
                error = ResImg.MSG_EXPORT_CANCELLED;
                messageType = JOptionPane.INFORMATION_MESSAGE;
            } else {
                
                long size = FileTools.getFolderSizeInBytes(new File(folder));
                // Uses binary megabytes: 5,000,000,000 bytes gives 4768, which exceeds the FAT32
                // limit of 4100 but not the dual-layer limit of 8200, so only the first prompt
                // appears.
                size = size / 1024 / 1024; // -> bytes -> KB -> MB
                int rtn = JOptionPane.YES_OPTION;
                // Each threshold has its own prompt; above 8200 both prompts appear in turn, and
                // only the second answer is kept in rtn.
                if (size > MAX_FAT32_SIZE) {
                    error = ResImg.MSG_ISO_LARGER_THAN_FAT + " (" + MAX_FAT32_SIZE + "MB). " + ResImg.MSG_ISO_CONTINUE;
                    rtn = JOptionPane.showConfirmDialog(c, error, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);
                }
                
                if (size > MAX_DL_SIZE) {
                    error = ResImg.MSG_ISO_LARGER_THAN_DVD_DUALLAYER + " (" + MAX_DL_SIZE + "MB). " + ResImg.MSG_ISO_CONTINUE;
                    rtn = JOptionPane.showConfirmDialog(c, error, fExport, JOptionPane.OK_CANCEL_OPTION, messageType);
                }
                
                // OK_OPTION and YES_OPTION are both 0; on cancel createISO is skipped, and the
                // final message shows whatever warning text error still holds.
                if (rtn == JOptionPane.YES_OPTION) {
                    // createISO reports 4 on success and 5, 6 or 7 otherwise; each code is mapped
                    // to its own message.
                    rtn = createISO(isoImageFile, app.getBaseProxy(), folder, "RomexisViewer", mon, start, stop);
                    
                    if (rtn == 4) {
                        error = ResImg.MSG_ISO_CREATION_SUCCESS;
                        messageType = JOptionPane.INFORMATION_MESSAGE;
                    } else if (rtn == 5) {
                        error = ResImg.MSG_ISO_CREATION_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (rtn == 6) {
                        error = ResImg.MSG_CDR_WRITING_ISO_IMAGE_FAILED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    } else if (rtn == 7) {
                        error = ResImg.MSG_EXPORT_CANCELLED;
                        messageType = JOptionPane.ERROR_MESSAGE;
                    }
                }
            }
            
            fmessage = error;
            final String msg = fmessage;
            final int type = messageType;
            
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(c, msg, fExport, type);
                }
            });
            
        } catch (final Exception ex) {
            RxLogWriter.writeLogMsg("ExportTools: exportWithViewer: ", ex);
            RxLogWriter.writeAllStackTraces();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(c, ResImg.MSG_EXPORT_FAILED + ": " + ex.getMessage(), fExport, JOptionPane.ERROR_MESSAGE);
                }
            });
        } finally {
            try {
                // The monitor is closed only when its maximum equals stop, as in the other entry
                // points.
                if (mon != null && mon.getMaximum() == stop) {
                    mon.close();
                }
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("ExportTools: exportWithViewerToISO: exception while closing progress monitor", e);
            }
        }
    }
    
    /**
     * Throws if the download fails; license and config problems are only logged, because both
     * helpers catch their own exceptions.
     */
    private static void prepareViewerFilesToFolder(IRxApplication app, String exportFolder, Boolean skipMainScreen, String lang) throws Exception {
        
        // The returned paths show where the viewer jar actually landed, including files extracted
        // from archives.
        LinkedList<String> filesInDestFolder = ExportTools.downloadViewerFiles(app.getBaseProxy(), exportFolder);
        
        // Create the license file next to the Viewer jar
        String configPath = formatDirPath(exportFolder) + VIEWER_EXPORT_DATA_FOLDER + FileTools.getFileSeparator() + "viewer.lic";
        for (String fileName : filesInDestFolder) {
            if (fileName.contains("RomexisViewer.jar")) {
                // Puts the license next to the viewer jar by swapping the jar name in its path for
                // the license file name; the first match wins.
                configPath = fileName.replace("RomexisViewer.jar", "viewer.lic");
                break;
            }
        }
        
        // Written before config.ini; a false result from the license writer is not checked here.
        ExportTools.createViewerLicenseFile(configPath, app);
        
        // Modify the configuration file
        configPath = formatDirPath(exportFolder) + VIEWER_EXPORT_DATA_FOLDER + FileTools.getFileSeparator() + "config.ini";
        for (String fileName : filesInDestFolder) {
            if (fileName.contains("RomexisViewer.jar")) {
                // Same lookup as for the license, so config.ini ends up in the same folder as the
                // viewer jar.
                configPath = fileName.replace("RomexisViewer.jar", "config.ini");
                break;
            }
        }
        
        if(lang == null) {
            // A null language falls back to the language code of the client locale, e.g. "de".
            lang = RxRes.getLocale().getLanguage();
        }
        
        ExportTools.modifyLauncherConfig(configPath, lang, skipMainScreen);
    }
    
    /**
     * Rewrites only the language, viewerVersion and skipMainScreen lines of an existing file, or
     * creates a minimal [settings] file when none exists.
     */
    private static void modifyLauncherConfig(String configPath, String language, Boolean skipMainScreen) {
        try {
            File configFile = new File(configPath);
            
            if (configFile.exists()) {
                // The whole file is read before the FileWriter below is opened, because opening
                // the FileWriter truncates the file.
                LinkedList<String> lines = FileTools.readTextFile(configFile, true);
                FileWriter fw = new FileWriter(configPath);
                
                for (String line : lines) {
                    // Matching uses startsWith, so any line whose key begins with "language" is
                    // replaced; a key missing from the file is not added.
                    if (line.startsWith("language")) {
                        fw.write("language=" + language + "\r\n");
                    } else if (line.startsWith("viewerVersion")) {
                        // The version is written as major.minor.<third part>.status, taken from a
                        // fresh version object.
                        RomexisVersion rv = new RomexisVersion();
                        fw.write("viewerVersion=" + rv.getMajor() + "." + rv.getMinor() + "." + rv.getFix() + "." + rv.getStatus() + "\r\n");
                    } else if (line.startsWith("skipMainScreen")) {
                        if (skipMainScreen) {
                            fw.write("skipMainScreen=1" + "\r\n");
                        } else {
                            fw.write("skipMainScreen=0" + "\r\n");
                        }
                    } else {
                        // Every other line is copied unchanged but always ends with "\r\n",
                        // whatever line ending it had before.
                        fw.write(line + "\r\n");
                    }
                }
                
                fw.flush();
                fw.close();
            } else {
                // New file: section header plus three keys; the last line has no trailing line
                // break.
                FileWriter fw = new FileWriter(configPath);
                fw.write("[settings]" + "\r\n");
                fw.write("language=" + language + "\r\n");
                RomexisVersion rv = new RomexisVersion();
                fw.write("viewerVersion=" + rv.getMajor() + "." + rv.getMinor() + "." + rv.getFix() + "." + rv.getStatus() + "\r\n");
                if (skipMainScreen) {
                    fw.write("skipMainScreen=1");
                } else {
                    fw.write("skipMainScreen=0");
                }
                fw.flush();
                fw.close();
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed config update never stops the export.
            RxLogWriter.writeLogMsg("ExportTools: modifyLauncherLanguage: failed to change language", e);
        }
    }
    
    /**
     * Returns 1 on success. It returns 2 when burning fails or an exception is caught and logged,
     * 3 when cancelled at init or after burning, 7 when cancelled after making the ISO, and
     * 5 or 6 when makeIsoImage reports them. The progress range is split into five steps.
     */
    public static int burnFiles(IBaseProxy proxy, String exportFolder, String volumeName, ProgressMonitor progMonitor, int start, int stop, RxBurner cd) {
        // Example with start 0 and stop 100: diff is 33, giving steps 0, 33, 66, 99 and 100.
        int diff = (stop - start) / 3;
        int steps = 5;
        int[] progSteps = new int[steps];
        progSteps[0] = start;
        progSteps[1] = start + diff;
        progSteps[2] = start + (2 * diff);
        // The last two steps are pinned to stop - 1 and stop, so the monitor reaches its end even
        // when rounding leaves a gap.
        progSteps[3] = stop - 1;
        progSteps[4] = stop;
        // i counts the steps already reported; the finally block uses the next index, which stays
        // within the array on every path.
        int i = 0;
        
        try {
            
            // The volume label must be set before makeIsoImage builds the image.
            cd.setVolumeID(volumeName);
            
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_INITIALIZING_BURNER);
            
            // Cancel is checked only between steps; a step already running finishes before the
            // cancel is noticed.
            if (checkCancelled(progMonitor)) {
                return 3;
            }
            RxLogWriter.writeLogMsg("Burn-operation initialized successfully.");
            
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);
            // Builds the image from the folder set on the burner earlier, with no file name given;
            // codes 5 and 6 are passed straight through.
            int rtn = cd.makeIsoImage();
            
            if (checkCancelled(progMonitor)) {
                return 7;
            }
            
            if (rtn == 6) { // make iso image failed
                return 6;
            } else if (rtn == 5) {
                return 5;
            }
            
            RxLogWriter.writeLogMsg("ISO-image created successfully.");
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_CDR_BURNING_CD);
            boolean canceled = false;
            boolean result = cd.burnImageToCD(canceled);
            
            // A cancel noticed after burning gives 3 even when burning itself succeeded.
            if (checkCancelled(progMonitor)) {
                RxLogWriter.writeLogMsg("Burning process cancelled.");
                return 3;
            }
            
            if (!result) {
                return 2;
            }
            RxLogWriter.writeLogMsg("ISO-image burned successfully.");
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_CDR_CD_READY);
            
            
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ExportTools.burnFiles: ", e);
            RxLogWriter.writeAllStackTraces();
            return 2;
        } finally {
            // Runs on every exit, including the early returns, so the burner is always cleaned up
            // and the monitor moves one more step.
            cd.cleanUp();
            
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_CDR_CD_READY);
        }
        
        return 1;
    }
    
    /**
     * Returns 4 on success. It returns 5 when init or makeIsoImage reports failure or an exception
     * is caught and logged, 6 when writing the ISO fails, and 7 when cancelled. The
     * progress range is split into four steps.
     */
    public static int createISO(String isoFileName, IBaseProxy proxy, String exportFolder, String volumeName, ProgressMonitor progMonitor, int start, int stop) {
        // Example with start 0 and stop 100: diff is 50, giving steps 0, 50, 99 and 100.
        int steps = 4;
        int[] progSteps = new int[steps];
        int diff = (stop - start) / 2;
        progSteps[0] = start;
        progSteps[1] = start + diff;
        progSteps[2] = stop - 1;
        progSteps[3] = stop;
        int i = 0;
        
        // The burner's folder and volume label are set here, before init.
        RxBurner iso = RxBurner.getInstance(proxy);
        
        try {
            iso.setVolumeID(volumeName);
            
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_INITIALIZING_ISO);
            
            iso.setFolderToBurn(exportFolder);
            
            boolean isCreated = iso.init();
            // Cancel is checked before the init result, so a cancel during init gives 7 even when
            // init failed.
            if (checkCancelled(progMonitor)) {
                return 7;
            }
            if (!isCreated) {
                return 5;
            }
            RxLogWriter.writeLogMsg("ISO-operation initialized successfully.");
            
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_CDR_CREATING_ISO_IMAGE);
            // This overload writes the image to the given file name; 5 and 6 are passed through to
            // the caller.
            int rtn = iso.makeIsoImage(isoFileName);
            
            if (checkCancelled(progMonitor)) {
                return 7;
            }
            
            if (rtn == 6) { // make iso image failed
                return 6;
            } else if (rtn == 5) {
                return 5;
            }
            
            RxLogWriter.writeLogMsg("ISO-image created successfully.");
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_ISO_READY);
            
            
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ExportTools.createISO: ", e);
            RxLogWriter.writeAllStackTraces();
            return 5;
        } finally {
            // Cleanup and a final progress step happen on every exit path, as in burnFiles.
            iso.cleanUp();
            
            updateProgMonitor(progMonitor, progSteps[i++], ResImg.MSG_ISO_READY);
        }
        
        return 4;
    }
    
    /**
     * Posts both values to the event dispatch thread and returns at once; a null monitor is
     * ignored, so every caller may pass null.
     */
    private static void updateProgMonitor(final ProgressMonitor progMonitor, final int progress, final String note) {
        if (progMonitor != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progMonitor.setProgress(progress);
                    progMonitor.setNote(note);
                }
            });
        }
    }
    
    /**
     * A null monitor counts as never cancelled; isCanceled is read on the calling thread.
     */
    private static boolean checkCancelled(ProgressMonitor progMonitor) {
        boolean ret = false;
        if (progMonitor != null) {
            ret = progMonitor.isCanceled();
        }
        return ret;
    }
    
    public static LinkedList<String> downloadViewerFiles(IBaseProxy proxy, String destFolder) throws Exception {
        // Viewer files are read from the server folder "viewer/" using the list of names the proxy
        // supplies.
        return downloadFilesFromServerFolder(proxy, "viewer/", proxy.getViewerFileNames(), destFolder);
    }
    
    /**
     * Each listed file is copied to destFolder, keeping any subfolders in its name; the returned
     * list holds local paths, with archives replaced by the files extracted from them.
     */
    public static LinkedList<String> downloadFilesFromServerFolder(IBaseProxy proxy, String srvFolder, LinkedList<String> files, String destFolder) throws Exception {
        LinkedList<String> filesInDestFolder = new LinkedList<String>();
        String strDestFolder = formatDirPath(destFolder);
        
        for (String file : files) {
            boolean shouldUnzip = false;
            // The prefix is matched without regard to case and then removed, e.g. "UNZIP
            // lib/a.zip" becomes "lib/a.zip" before it is fetched.
            if (file.toUpperCase().startsWith("UNZIP")) {
                file = file.substring("UNZIP".length()).trim();
                shouldUnzip = true;
            }
            byte[] content = proxy.getSysFile(srvFolder, file);
            String path = strDestFolder + file;
            // make sure parent directories exist first
            File destFile = new File(path);
            File parentFile = destFile.getParentFile();
            // Parent folders are created first, since a name with subfolders needs them before the
            // write.
            parentFile.mkdirs();
            FileTools.writeByteArr(path, content, false);
            if (shouldUnzip) {
                // The archive is extracted into its own folder; a null result adds nothing to the
                // list.
                LinkedList<String> unzippedFiles = FileTools.unZipFile(path, formatDirPath(parentFile.getAbsolutePath()));
                if (unzippedFiles != null) {
                    filesInDestFolder.addAll(unzippedFiles);
                }
                // The archive is removed after extraction, so only the extracted files remain.
                new File(path).delete();
            } else {
                filesInDestFolder.add(path);
            }
        }
        
        if (RxTools.isMacOS()) {
            // On macOS every downloaded or extracted file is opened up for all users.
            increaseFileRights(filesInDestFolder);
        }
        
        return filesInDestFolder;
    }
    
    /**
     * Passing false as ownerOnly grants the right to every user; missing files are skipped, and
     * errors are logged so the export continues.
     */
    private static void increaseFileRights(LinkedList<String> files) {
        try {
            for (String path : files) {
                File f = new File(path);
                if (f.exists()) {
                    f.setExecutable(true, false);
                    f.setReadable(true, false);
                    f.setWritable(true, false);
                }
            }
        } catch (Throwable t) {
            RxLogWriter.writeLogMsg("ExportTools.increaseFileRights: exception; ", t);
            RxLogWriter.writeAllStackTraces();
        }
    }
    
    /**
     * Adds the platform separator unless the path already ends in either slash, e.g. "/tmp/exp"
     * becomes "/tmp/exp/" while "C:/x/" is left as it is.
     */
    private static String formatDirPath(String folder) {
        String ret = new String(folder);
        if (!(ret.endsWith("\\") || ret.endsWith("/"))) {
            ret += FileTools.getFileSeparator();
        }
        
        return ret;
    }
    
    /**
     * Writes the server file's bytes to destPath and returns destPath unchanged.
     */
    public static String downloadFile(IBaseProxy proxy, String srvFolder, String file, String destPath) throws Exception {
        FileTools.writeByteArr(destPath, proxy.getSysFile(srvFolder, file), false);
        return destPath;
    }
    
    /**
     * Creates a local license file to the destination folder from the currently logged on user.
     *
     * @param destFileName
     * @param app
     * @return true if successful
     */
    public static boolean createViewerLicenseFile(String destFileName, IRxApplication app) {
        // Puts into the license only the feature codes this client reports as licensed, then
        // writes it to destFileName.
        boolean isOK = false;
        
        try {
            LinkedList<FeatureCode> fcList = FeatureCode.values(0);
            LinkedList<FeatureCode> fcToAdd = new LinkedList<FeatureCode>();
            
            for (FeatureCode fc : fcList) {
                // Each code is checked through its int value against the running application.
                if (app.isModuleOrFeatureLicensed(fc.intValue())) {
                    fcToAdd.add(fc);
                }
            }
            
            ViewerLicense vl = (ViewerLicense) ViewerLicense.createInstance(fcToAdd);
            vl.writeToFile(destFileName);
            
            isOK = true;
        } catch (Exception e) {
            // On failure the file name is logged and false is returned; the exception is not
            // rethrown.
            RxLogWriter.writeLogMsg("ExportTools: createViewerLicenseFile: filename = " + destFileName);
            RxLogWriter.writeAllStackTraces();
        }
        
        return isOK;
    }
    
    /**
     * Returns null when the image has no patient ID above zero, when no record is found, or when
     * the lookup throws.
     */
    public static CPatient getCPatientForImage(IResourceProxy proxy, ImageInfo ii) {
        CPatient p = null;
        
        try {
            int patientID = ii.getPatientID();
            
            // IDs below 1 skip the server query.
            if (patientID < 1) {
                return p;
            }
            
            Person per = new Person();
            per.setPersonID(patientID);
            
            ArrayList pList = proxy.selectCPatient(per, false, null);
            if (pList != null && pList.size() > 0) {
                // Only the first record of the result is used.
                p = (CPatient) pList.get(0); // should be just one
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ExportTools: getCPatientForImage: ", e);
        }
        
        return p;
    }
    
    /**
     * Same pattern as getCPatientForImage, but selects a plain person and wraps it in a CPerson.
     */
    public static CPerson getOperatorForImage(IResourceProxy proxy, ImageInfo ii) {
        CPerson cper = null;
        
        try {
            int operatorID = ii.getOperatorID();
            
            if (operatorID < 1) {
                return cper;
            }
            
            // select the per from the database based on the person id
            Person per = new Person();
            per.setPersonID(operatorID);
            
            LinkedList personList = proxy.selectPerson(per);
            if (personList != null && personList.size() > 0) {
                // The first record is wrapped with null for both extra constructor arguments.
                cper = new CPerson((Person) personList.getFirst(), null, null); // should be just one
            }
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ExportTools: getOperatorForImage: ", e);
        }
        
        return cper;
    }
    
    /**
     * Example: last name " ab", first name "cd" and image 42 give "AB_CD_42"; a null patient, or a
     * result that ends up empty, gives defaultFilename.
     */
    public static String getExportFilenameFromPatientName(CPatient cp, ImageInfo ii, String defaultFilename) {
        
        String destFilename = null;
        
        if (cp != null) {
            destFilename = "";
            
            if (cp.getLastName() != null) {
                destFilename += cp.getLastName().toUpperCase().trim();
            }
            if (cp.getFirstName() != null) {
                // Without a last name the result starts with an underscore, e.g. "_CD_42".
                destFilename += "_" + cp.getFirstName().toUpperCase().trim();
            }
            if (ii != null) {
                destFilename += "_" + Integer.toString(ii.getImageID());
            }
        }
        
        if (destFilename == null || destFilename.length() == 0) {
            destFilename = defaultFilename;
        }
        
        return destFilename;
    }
    
    public static void writeImageInfoFile(CImage img, CPatient patient, CPerson doctor, String destInfoFileName, boolean anonymiseData) throws Exception {
        // Defaults are: the image's own info, not a merge, no alternative files, and no case
        // description.
        writeImageInfoFile(img, patient, doctor, destInfoFileName, img.getImageInfo(), anonymiseData, false, null, null);
    }
    
    public static void writeImageInfoFile(CImage img, CPatient patient, CPerson doctor, String destInfoFileName, boolean anonymiseData, LinkedList<String> proFaceFiles) throws Exception {
        writeImageInfoFile(img, patient, doctor, destInfoFileName, img.getImageInfo(), anonymiseData, false, proFaceFiles, null);
    }
    
    public static void writeImageInfoFile(CImage img, CPatient patient, CPerson doctor, String destInfoFileName, ImageInfo ii, boolean anonymiseData) throws Exception {
        writeImageInfoFile(img, patient, doctor, destInfoFileName, ii, anonymiseData, false, null, null);
    }
    
    
    
    /**
     * Writes an INI-style UTF-8 text file with [PATIENT], [TREATMENT], [IMAGE] and optional
     * [FINDINGS] and [CASE INFO] sections, which updateInfoFromFile can read back.
     */
    public static void writeImageInfoFile(CImage img, CPatient patient, CPerson doctor, String destInfoFileName, ImageInfo ii, boolean anonymiseData, boolean isMerge, LinkedList<String> proFaceFiles, String caseDecription) throws Exception {
        // Opened before the try block, so a failure to create the file propagates at once, and the
        // finally block only closes a writer that really exists.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(destInfoFileName), "UTF8"));
        String line;
        
        if (patient == null) {
            // Empty placeholders let the code below call the getters without null checks.
            patient = new CPatient(new Person(), null);
        }
        if (doctor == null) {
            doctor = new CPerson(new Person(), null, null);
        }
        
        try {
            // PATIENT
            out.write("[PATIENT]" + EOL);
            if (anonymiseData) {
                // Anonymised output keeps the keys but blanks the ID and writes fixed placeholder
                // names.
                line = "PATIENT_ID=" + EOL;
                out.write(line);
                line = "FIRST_NAME=" + "Patient" + EOL;
                out.write(line);
                line = "FAMILYNAME=" + "Anonymized" + EOL;
                out.write(line);
            } else {
                line = "PATIENT_ID=" + ii.getPatientID() + EOL;
                out.write(line);
                line = "FIRST_NAME=" + patient.getFirstName() + EOL;
                out.write(line);
                line = "FAMILYNAME=" + patient.getLastName() + EOL;
                out.write(line);
            }
            // The birth date is written only when it is positive, and with an empty value when
            // anonymised.
            int bd = patient.getBirthDateAsInt();
            if (bd > 0) {
                if (anonymiseData) {
                    line = "BIRTH_DATE=" + EOL;
                } else {
                    line = "BIRTH_DATE=" + Integer.toString(bd) + EOL;
                }
                out.write(line);
            }
            if (anonymiseData) {
                line = "SEX=" + EOL;
                out.write(line);
                line = "EXTERNAL_ID=" + EOL;
                out.write(line);
            } else {
                line = "SEX=" + patient.getGender() + EOL;
                out.write(line);
                line = "EXTERNAL_ID=" + patient.getExternalID() + EOL;
                out.write(line);
            }
            out.write(EOL);
            
            // TREATMENT INFO
            out.write("[TREATMENT]" + EOL);
            // The doctor line is written in both modes.
            line = "DOCTOR=" + doctor.getFirstName() + " " + doctor.getLastName() + EOL;
            out.write(line);
            out.write(EOL);
            
            // IMAGE INFO
            out.write("[IMAGE]" + EOL);
            line = "IMAGENUMBER=" + ii.getImageID() + EOL;
            out.write(line);
            line = "DATE=" + Integer.toString(ii.getImageDate()) + EOL;
            out.write(line);
            // Stored in thousandths and written in whole units: 123456789 becomes 123456, and
            // reading it back gives 123456000.
            int time = ii.getImageTime() / 1000;
            line = "TIME=" + Integer.toString(time) + EOL;
            out.write(line);
            line = "PIXELSIZE=" + ii.getPixelSize() + EOL;
            out.write(line);
            line = "BIT_DEPTH=" + ii.getBitDepth() + EOL;
            out.write(line);
            double calibScale = img.getCalibScale();
            // Six decimals, with any comma decimal separator changed to a dot: 0.1234567 is
            // written as "0.123457" in every locale.
            DecimalFormat fmt = new DecimalFormat("0.000000");
            String s_fmt = fmt.format(calibScale).replace(",", ".");
            line = "CALIBRATED_SCALE=" + s_fmt + EOL;
            out.write(line);
            line = "ROTATION_ANGLE=" + ii.getRotationAngle() + EOL;
            out.write(line);
            line = "HORZ_MIRROR=" + ii.getIsMirrored() + EOL;
            out.write(line);
            line = "IMAGE_TYPE=" + ii.getImageType() + EOL;
            out.write(line);
            line = "IMAGE_SUB_TYPE=" + ii.getImageSubType() + EOL;
            out.write(line);
            line = "IMAGE_FORMAT=" + ii.getImageFormat() + EOL;
            out.write(line);
            // Single-frame marker only for CBCT 3D images that are not part of a merge.
            if (ii.getImageType() == CImage.TYPE_CBCT && ii.getImageSubType() == CImage.IST_3D_IMAGE && !isMerge) {
                line = "IMAGE_IS_SINGLEFRAME=1" + EOL;
                out.write(line);
            }
            
            // Information about Alternative file.
            if (proFaceFiles != null) {
                try {
                    for (String altern : proFaceFiles) {
                        // A path without a separator gives index -1, so the substring below is the
                        // whole string.
                        int lastIdx = altern.lastIndexOf(FileTools.getFileSeparator());
                        
                        // Check if original reconstructed filename contains ".obj"
                        if (!altern.substring(lastIdx + 1).contains(".obj")) {
                            line = "IMAGE_ALTERNATIVE=" + altern.substring(lastIdx + 1) + EOL;
                            out.write(line);
                        }
                    }
                    
                } catch (Exception e) { // errors are only logged
                    // Errors in this loop are logged and writing goes on with the rest of the
                    // image section.
                    RxLogWriter.writeLogMsg("ExportTools: writeImageInfoFile: Failed sorting proFaceFiles: " + e.getMessage());
                }
            }
            
            int leftOffset = img.getIntAttrib(CImage.AT_LEFT_OFFSET);
            // Negative offsets are not written.
            if (leftOffset >= 0) {
                line = "LEFT_OFFSET=" + leftOffset + EOL;
                out.write(line);
            }
            
            String originalFilename = img.getStringAttrib(CImage.AT_IMPORTED_FILE_ORIG_NAME);
            // The original file name is written only for "pro" and "stl" formats, and only when it
            // is non-empty.
            if ((ii.getImageFormat().equalsIgnoreCase("pro") || ii.getImageFormat().equalsIgnoreCase("stl")) && originalFilename != null && originalFilename.length() > 0) {
                line = "ORIGINAL_FILENAME=" + originalFilename + EOL;
                out.write(line);
            }
            
            line = "TOOTH_MASK=" + ii.getToothMask() + EOL;
            out.write(line);
            
            String remark = img.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
            if (remark == null) {
                remark = "";
            }
            // REMARK is always written, as an empty value when there is no comment.
            line = "REMARK=" + remark + EOL;
            out.write(line);
            
            LinkedList<ImageParam> params = img.getImageParams();
            
            if (params != null) {
                for (ImageParam param : params) {
                    // One line per parameter, in the SPARAM_/DPARAM_ form built by
                    // createStringFromParam.
                    String paramString = createStringFromParam(param);
                    line = paramString + EOL;
                    out.write(line);
                }
            }
            
            String diagnose = img.getDiagnose();
            if (diagnose != null) {
                // Line breaks become "~~" so the text fits on one line; rows is the length divided
                // by 250, rounded up: 600 characters give 2, plus 1 for the remaining 100, so 3.
                diagnose = diagnose.replace("\n", "~~");
                int rows = diagnose.length() / 250;
                
                if ((diagnose.length() - rows * 250) > 0) {
                    rows++;
                }
                
                // The whole text stays on one line; the row count in the key is what parseDiagnose
                // reads back.
                line = "DIAGNOSE_" + Integer.toString(rows) + "=" + diagnose + EOL;
                out.write(line);
            }
            
            out.write(EOL);
            
            String radiologicalFindings = img.getRadiologicalFindings();
            if (radiologicalFindings != null && radiologicalFindings.length() > 0) {
                // [FINDINGS] 
                out.write("[FINDINGS]" + EOL);
                // Findings are split on the platform line break; empty entries are skipped, so the
                // numbers stay consecutive from 0.
                String[] diag = radiologicalFindings.split(EOL);
                int idx = 0;
                for (String diagnosis : diag) {
                    if (diagnosis.length() > 0) {
                        out.write("FINDING_" + idx + "=" + diagnosis + EOL);
                        idx++;
                    }
                }
                
                out.write(EOL);
            }
            
            // Written only when a non-empty case description is given.
            if (caseDecription != null && caseDecription.length() > 0) {
                // [CASE INFO] 
                out.write("[CASE INFO]" + EOL);
                out.write("CASE_DESCRIPTION=" + caseDecription + EOL);
                out.write(EOL);
            }
            
            out.write(EOL);
            out.flush();
        } catch (Exception e) {
            // The exception is rethrown after the finally block closes the writer.
            throw e;
        } finally {
            out.close();
        }
        
    }
    
    private static LinkedList<String> readInfoFile(String infoFileName) throws Exception {
        
        LinkedList<String> fileContent = null;
        
        try {
            // If the UTF-8 read throws, the file is read again with the two-argument overload.
            fileContent = FileTools.readTextFile(new File(infoFileName), false, "UTF-8");
        } catch (Exception e) {
            RxLogWriter.writeLogMsg("ExportTools: readInfoFile: not an UTF-8 file, reading ascii way: " + infoFileName);
            // Not an UTF-8 file, maybe we have an ASCII file
            try {
                fileContent = FileTools.readTextFile(new File(infoFileName), false);
            } catch (Exception ex) {
                // When both reads fail, null is returned.
                RxLogWriter.writeLogMsg("ExportTools: readInfoFile: failed reading file: " + infoFileName);
            }
        }
        
        return fileContent;
    }
    
    public static void updateInfoFromFile(String infoFileName, CImage img, CPatient p) throws Exception {
        ImageInfo ii = null;
        
        if (img != null) {
            ii = img.getImageInfo();
        }
        
        LinkedList<String> fileContent = ExportTools.readInfoFile(infoFileName);
        
        // Patient and ImageInfo keys are applied first; image attributes and the diagnose follow
        // from a second pass over the same lines.
        updateInfoFromFile(fileContent, ii, p);
        
        if (img != null) {
            // Keys are matched by prefix after trimming; a line that fails to parse is logged and
            // skipped, so one bad value does not stop the rest.
            for (String line : fileContent) {
                try {
                    int index = line.indexOf("=");
                    if (index > -1) {
                        String key = line.substring(0, index).trim();
                        String value = line.substring(index + 1).trim();
                        if (key.startsWith("CALIBRATED_SCALE")) {
                            img.replaceAttribute(CImage.AT_CALIBRATED_SCALE, Double.parseDouble(value));
                        } else if (key.startsWith("LEFT_OFFSET")) {
                            img.replaceAttribute(CImage.AT_LEFT_OFFSET, Integer.parseInt(value));
                        } else if (key.startsWith("REMARK")) {
                            img.replaceAttribute(CImage.AT_IMAGE_COMMENTS, value);
                        }
                    }
                } catch (Exception e) {
                    RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
                }
            }
            
            String diagnose = parseDiagnose(fileContent);
            
            // An empty result leaves the image's existing diagnose unchanged.
            if (!diagnose.isEmpty()) {
                img.setDiagnose(diagnose);
            }
        }
    }
    
    /**
     * Rebuilds the diagnose text written by writeImageInfoFile. The key is "DIAGNOSE_<rows>" and
     * "~~" stands for a line break. When the value contains no '=', the row count from the key is
     * used as written. When nothing follows the '=', the value is taken as empty and one is added
     * to the row count; a value that itself contains '=' is kept whole. A value of more than 250
     * characters is the whole text, so no following line is added to it. Text from every DIAGNOSE
     * line is appended to one buffer. Lines that fail to parse are printed and skipped.
     */
    private static String parseDiagnose(LinkedList<String> content) {
        String diagnose = "";
        StringBuffer currentDiagnose = new StringBuffer();
        int rows = 1;
        // "DIAGNOSE_3" split on underscores gives "DIAGNOSE" and "3"; "~~" marks each stored line
        // break.
        Pattern pp = Pattern.compile("[_]+");
        Pattern tilda = Pattern.compile("~{2}");
        Pattern equal = Pattern.compile("[=]+");
        String key;
        String value;
        
        for (int i = 0; i < content.size(); i++) {
            String line = content.get(i);
            if (line.startsWith("DIAGNOSE")) {
                // Trailing empty parts are dropped, so "DIAGNOSE_0=" splits into a single part and
                // takes the not-parsed path.
                String[] diag = equal.split(line);
                key = diag[0];
                value = null;
                try {
                    boolean isNotParsed = false;
                    if (diag.length >= 2) {
                        // The value runs from the first '=' to the end and is not trimmed, e.g.
                        // "DIAGNOSE_1=a=b" gives "a=b".
                        value = line.substring(line.indexOf("=") + 1);
                    } else {
                        isNotParsed = true;
                        value = "";
                    }
                    String[] splitted = pp.split(key);
                    
                    // A key with no number after the underscore throws here, before anything is
                    // appended, so that line adds nothing.
                    rows = Integer.valueOf(splitted[1].trim());
                    
                    if (isNotParsed) {
                        rows += 1;
                    }
                    
                    int start = 0;
                    
                    String[] currLines = tilda.split(value);
                    for (int j = start; j < currLines.length; j++) {
                        // Each "~~" becomes "\r\n"; "DIAGNOSE_1=x~~y" gives "x", a line break,
                        // then "y".
                        currentDiagnose.append(j == 0 ? currLines[j] : "\r\n" + currLines[j]);
                    }
                    
                    // The diagnose continues on the following lines, unless the whole text is
                    // already on this line
                    if (rows > 1 && value.length() <= 250) {
                        // Reads at most rows - 1 following lines and never goes past the end of
                        // the content; for text written by writeImageInfoFile, rows above one only
                        // occur with values over 250 characters, so this branch runs only for
                        // lines not written that way.
                        for (int k = i + 1; k < rows + i && k < content.size(); k++) {
                            currLines = tilda.split(content.get(k));
                            for (int j = 0; j < currLines.length; j++) {
                                currentDiagnose.append("\r\n" + currLines[j]);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The failure goes to standard output, not to the log, and the line is
                    // skipped.
                    e.printStackTrace(System.out);
                }
            }
            
        }
        
        // Text from all DIAGNOSE lines is joined with no separator between them.
        diagnose = currentDiagnose.toString();
        
        return diagnose;
    }
    
    /**
     * Reads the file and updates only the ImageInfo and patient fields, without any image
     * attributes or diagnose.
     */
    public static void updateInfoFromFile(String infoFileName, ImageInfo ii, CPatient p) throws Exception {
        LinkedList<String> fileContent = ExportTools.readInfoFile(infoFileName);
        
        updateInfoFromFile(fileContent, ii, p);
    }
    
    private static void updateInfoFromFile(LinkedList<String> fileContent, ImageInfo ii, CPatient p) throws Exception {
        Person per = null;
        
        if (p != null) {
            // Patient keys are applied only when a patient is given; otherwise they are ignored.
            per = p.getPerson();
        }
        
        int index;
        for (String line : fileContent) {
            try {
                index = line.indexOf("=");
                if (index > -1) {
                    String key = line.substring(0, index).trim();
                    String value = line.substring(index + 1).trim();
                    
                    if (per != null) {
                        if (key.startsWith("FIRST_NAME")) {
                            per.setFirstName(value);
                        } else if (key.startsWith("FAMILYNAME")) {
                            per.setLastName(value);
                        } else if (key.startsWith("BIRTH_DATE")) {
                            // An anonymised file has an empty BIRTH_DATE, which fails to parse and
                            // is logged; the same happens for other empty numeric values.
                            per.setDateOfBirth(Integer.parseInt(value));
                        } else if (key.startsWith("SEX")) {
                            per.setGender(value);
                        } else if (key.startsWith("EXTERNAL_ID")) {
                            per.setExternalID(value);
                        }
                    }
                    
                    if (ii != null) {
                        // Prefix matching is safe here because "BIRTH_DATE" does not start with
                        // "DATE" and "IMAGE_SUB_TYPE" does not start with "IMAGE_TYPE".
                        if (key.startsWith("DATE")) {
                            ii.setImageDate(Integer.parseInt(value));
                        } else if (key.startsWith("TIME")) {
                            // Multiplied by 1000 to undo the division done by writeImageInfoFile.
                            ii.setImageTime(Integer.parseInt(value) * 1000);
                        } else if (key.startsWith("PIXELSIZE")) {
                            ii.setPixelSize(Integer.parseInt(value));
                        } else if (key.startsWith("BIT_DEPTH")) {
                            ii.setBitDepth(Integer.parseInt(value));
                        } else if (key.startsWith("ROTATION_ANGLE")) {
                            ii.setRotationAngle(Integer.parseInt(value));
                        } else if (key.startsWith("HORZ_MIRROR")) {
                            ii.setIsMirrored(Integer.parseInt(value));
                        } else if (key.startsWith("HORZ_MIRROR")) {
                            ii.setIsMirrored(Integer.parseInt(value));
                        } else if (key.startsWith("IMAGE_TYPE")) {
                            ii.setImageType(Integer.parseInt(value));
                        } else if (key.startsWith("IMAGE_SUB_TYPE")) {
                            ii.setImageSubType(Integer.parseInt(value));
                        } else if (key.startsWith("IMAGE_FORMAT")) {
                            ii.setImageFormat(value);
                        } else if (key.startsWith("TOOTH_MASK")) {
                            ii.setToothMask(Integer.parseInt(value));
                        }
                    }
                }
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("ExportTools: updateImageInfoFromFile: failed to parse key value pair : " + line, e);
            }
        }
    }
    
    // Parameter numbers whose values are strings
    private static boolean isStringParam(int paramNumber) {
        // createStringFromParam uses this to choose between a SPARAM_ line with the raw string and
        // a DPARAM_ line with a formatted number.
        if (paramNumber == 110
                || paramNumber == 111
                || paramNumber == 500
                || paramNumber == 600
                || paramNumber == 605
                || paramNumber == 1001
                || paramNumber == 1002) {
            return true;
        }
        
        return false;
    }
    
    private static String createStringFromParam(ImageParam param) {
        int number = param.getParamNumber();
        boolean isStringParam = isStringParam(number);
        String key = null;
        String value = null;
        
        String s_number = isStringParam ? "SPARAM_" : "DPARAM_";
        
        String num = Integer.toString(number);
        
        // Adds at most one zero: 110 gives "0110" and "SPARAM_0110", 42 gives "DPARAM_042", and 5
        // gives "DPARAM_05".
        if (num.length() < 4) {
            num = "0" + num;
        }
        
        s_number += num;
        
        key = s_number;
        
        if (isStringParam) {
            value = param.getStringValue();
            // A null string value is written as an empty value.
            if (value == null) {
                value = "";
            }
        } else {
            double d_value = param.getDoubleValue();
            // Three decimals with a dot in every locale, e.g. 1.5 becomes "1.500".
            DecimalFormat fmt = new DecimalFormat("0.000");
            value = fmt.format(d_value).replace(",", ".");
        }
        
        return key + "=" + value;
    }
    
    /**
     * Updates the language parameter in the exported Viewer startup files.
     *
     * @param exportedFiles
     */
    public static void findViewerStartupFileAndUpdateParameters(LinkedList<String> exportedFiles, boolean doLanguageUpdate) throws Exception {
        
        // A null list does nothing; a matching file is changed only when doLanguageUpdate is true.
        if (exportedFiles == null) {
            return;
        }
        
        for (String iterFile : exportedFiles) {
            // The batch file name is matched without regard to case, anywhere in the path.
            if (iterFile.toLowerCase().contains("romexisviewer.bat")) {
                File file = new File(iterFile);
                
                if (doLanguageUpdate) {
                    // The language comes from the client locale, not from a caller-supplied value.
                    replaceViewerStartupFileLanguageParameter(file, RxRes.getLocale().getLanguage());
                }
            }
        }
    }
    
    /**
     * Changes the language parameter in the Viewer startup file.
     *
     * @param originalFile
     */
    public static void replaceViewerStartupFileLanguageParameter(File originalFile, String language) throws Exception {
        // Lines that start the viewer are recognised by its main class name.
        replaceClientStartupFileLanguageParameter(originalFile, "telravex.ui.RxViewer", language);
    }
    
    public static void replaceConfigStartupFileLanguageParameter(File originalFile, String language) throws Exception {
        // Lines that start the configuration tool are recognised by its jar name.
        replaceClientStartupFileLanguageParameter(originalFile, "RomexisConfig.jar", language);
    }
    
    /**
     * This method changes the language parameter to a Romexis client startup file
     *
     * If the language is null, an existing language parameter is removed.
     *
     * @param originalFile
     */
    private static void replaceClientStartupFileLanguageParameter(File originalFile, String startFileMarker, String language) throws Exception {
        // Edits the file through a ".tmp" copy, then deletes the original and renames the copy
        // into its place.
        BufferedReader input = null;
        BufferedWriter out = null;
        
        File newFile = null;
        File renameFile = originalFile;
        
        try {
            
            String canonicalFilePath = originalFile.getCanonicalPath();
            // The temporary copy sits beside the canonical path of the original file.
            newFile = new File(canonicalFilePath + ".tmp");
            
            input = new BufferedReader(new FileReader(originalFile));
            out = new BufferedWriter(new FileWriter(newFile));
            
            String line = null;
            while ((line = input.readLine()) != null) {
                String newRow = new String(line);
                
                // Only lines that mention both "java" and the marker, without regard to case, are
                // changed; all other lines are copied as they are.
                boolean containsJAVAref = line.toLowerCase().indexOf("java") >= 0 ? true : false;
                boolean containsViewerRef = line.toLowerCase().indexOf(startFileMarker.toLowerCase()) >= 0 ? true : false;
                
                if (containsJAVAref && containsViewerRef) { // Should contain a ref to "java" and to the start file marker
                    // Tokens are split on single spaces, so repeated spaces survive as empty
                    // tokens and are rejoined.
                    String[] params = line.split(" ");
                    
                    boolean prevParamNotFound = true;
                    for (int i = 0; i < params.length; i++) {
                        String param = params[i];
                        
                        if(param.toLowerCase().startsWith("language=")) {
                            prevParamNotFound = false;
                            String newParam = null;
                            if(language != null) { newParam = "language=" + language; }
                            // A null entry marks a token that is dropped when language is null.
                            params[i] = newParam;
                        }
                    }
                    
                    if(prevParamNotFound) {
                        if(language != null) {
                            // With no existing token, the new token is appended, or nothing
                            // changes when language is null.
                            newRow += " language=" + language;
                        }
                    } else {
                        // Rebuilt from the kept tokens, each followed by a space: "java -cp a.jar
                        // marker language=de" becomes "java -cp a.jar marker language=en " for
                        // "en".
                        newRow = "";
                        for (int i = 0; i < params.length; i++) {
                            if(params[i] != null) {
                                newRow += params[i] + " ";
                            }
                        }
                    }
                    
                }
                
                // Write to file:
                out.write(newRow + EOL);
            }
            
            // close descriptors!!!
            out.close();
            // Both streams are closed before the delete and rename, and set to null so the finally
            // block does not close them again.
            out = null;
            
            input.close();
            input = null;
            
            // Delete original file
            originalFile.delete();
            
            // Rename new file to original.
            newFile.renameTo(renameFile);
            
        } catch (Exception e) {
            // Throw all exceptions.
            throw e;
        } finally {
            // Reached only on error paths, to release the streams that are still open.
            if (input != null) {
                input.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
    
}
