package renvitec.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.AbstractList;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.types.ImgLoader;
import renvitec.ui.StudySelectionDlg;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

import pelvanex.TwainSource;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

    protected IImagingProxy m_ImagingProxy;
    private IResourceProxy m_ResourceProxy;
    protected IRxApplication m_App;
    protected Frame m_MainFrame;
    public CLocalSettings m_CLocalSettings;
    protected CPatient m_CPatient;
    protected ImgLoader m_ImgContext;
    Thread m_scannerThread;
    Process m_TWAINProcess;
    JDialog m_ScannerDialog;
    boolean m_TWAINScanning;
    boolean m_bTwainProcess;
    boolean m_bCalledByPmBridge;


    public void onTwainAcquire(final boolean calledByPmBridge, final boolean importOnly, final boolean bMoudal) {
        onTwainAcquire(calledByPmBridge, null, importOnly, bMoudal);
    }


    public void onTwainAcquire(final boolean calledByPmBridge, final TwainSource source, final boolean importOnly, final boolean bMoudal) {
        if (authorizedForTWAIN() == null) {
            return;
        }

        m_bCalledByPmBridge = calledByPmBridge;

        m_TWAINProcess = null;

        boolean autoimport;
        boolean waitforclose;
        boolean prefermemxfer;
        boolean showDialog;
        boolean capture;

        Frame mainframe = m_MainFrame;

        // Per-source settings fall back to the local settings
        if (source != null && !importOnly) {
            showDialog = source.getIntSetting(6, CLocalSettings.getIntVal(85, 1)) != 0;
            autoimport = source.getIntSetting(1, CLocalSettings.getIntVal(80, 0)) != 0;
            waitforclose = source.getIntSetting(4, CLocalSettings.getIntVal(83, 0)) != 0;
            prefermemxfer = source.getIntSetting(5, CLocalSettings.getIntVal(84, 0)) != 0;
            capture = source.getIntSetting(19, 0) != 0;
        } else {
            showDialog = CLocalSettings.getIntVal(85, 1) != 0;
            autoimport = CLocalSettings.getIntVal(80, 0) != 0;
            waitforclose = CLocalSettings.getIntVal(83, 0) != 0;
            prefermemxfer = CLocalSettings.getIntVal(84, 0) != 0;
            capture = CLocalSettings.getIntVal(89, 0) != 0;
        }

        final String tempDir = System.getProperty("java.io.tmpdir");

        if (!getTwaintempFiles(tempDir, autoimport))
            return;



        boolean bRomImagingOk = m_App.isModuleOrFeatureLicensed(20);


        CImagingPlan imagingPlan = getPlanForImageType(3, capture ? 1 : 2);
        CStudy study = null;

        if (imagingPlan != null && bRomImagingOk) {
            study = getStudyForImagingPlan(imagingPlan);
        }

        if (capture && study == null && bRomImagingOk) {

            StudySelectionDlg selStudyDlg = new StudySelectionDlg(mainframe, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, bMoudal);

            if (selStudyDlg.fill(m_ImagingProxy, m_ImgContext, true, true)) {
                selStudyDlg.setVisible(true);

                if (selStudyDlg.getReturnValue() == 0) {
                    study = selStudyDlg.getSelectedStudy();
                } else if (selStudyDlg.getReturnValue() == 3) {

                    study = null;
                    capture = false;
                } else {
                    return;
                }
            }
        }


        if (capture && bRomImagingOk) {
            captureTWAINStudy(study, imagingPlan, tempDir, source);
            return;
        }


        m_scannerThread = new Thread(new Runnable() {

            public void run() {


                String fileNames = null;

                try {


                    final String LIBRARY_PATH = "java.library.path";
                    final String CLASS_PATH = "java.class.path";


                    String pathes = System.getProperty(LIBRARY_PATH);
                    String classes = System.getProperty(CLASS_PATH);

                    StringBuffer newpathes = new StringBuffer(pathes.length());

                    for (int i = 0; i < pathes.length(); i++) {
                        char cc = pathes.charAt(i);
                        if (cc == '"') {
                            continue;
                        }
                        newpathes.append(pathes.charAt(i));
                    }

                    classes = newpathes.toString();


                    //Delete old filenames file
                    File fileNamesFile = new File(tempDir + "twainfiles.txt");

                    fileNamesFile.delete();


                    String Romexis_jar = "TwainLoader.jar";

                    Class thisClass = getClass();
                    URL jarFileURL = thisClass.getProtectionDomain().getCodeSource().getLocation();
                    String jarFileName = jarFileURL.toString();


                    boolean webStart = false;

                    if (jarFileName.toLowerCase().startsWith("http")) {
                        webStart = true;
                        System.out.println("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");

                        Romexis_jar = "TwainLoader.jar";

                        String jarFileURLNew = jarFileName.replaceFirst("Romexis.jar", Romexis_jar);

                        File twainloaderjar = new File(System.getProperty("java.io.tmpdir") + Romexis_jar);

                        File jpegDll8 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
                        File jpegDll12 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");

                        String fileNme = twainloaderjar.getAbsolutePath();
                        if (twainloaderjar.exists() == false || jpegDll8.exists() == false || jpegDll12.exists() == false) {
                            System.out.println("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:" + jarFileURLNew);

                            FileTransfer transport = new FileTransfer();
                            transport.download(new URL(jarFileURLNew), twainloaderjar);

                            File pmTwainJ = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
                            String pmTwainJFileURLNew = jarFileURLNew.replaceFirst(Romexis_jar, "PmTwainJ.dll");
                            transport.download(new URL(pmTwainJFileURLNew), pmTwainJ);


                            jpegDll8 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");

                            String jpegDll8FileURLNew = pmTwainJFileURLNew.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
                            transport.download(new URL(jpegDll8FileURLNew), jpegDll8);

                            jpegDll12 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");

                            String jpegDll12FileURLNew = jpegDll8FileURLNew.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
                            transport.download(new URL(jpegDll12FileURLNew), jpegDll12);
                        }
                    }


                    String javacmd = System.getProperty("java.io.tmpdir");


                    String java32bit = RxClientTools.get32bitJavaCmd();

                    if (java32bit == null) {
                        java32bit = "java";
                    }

                    int patientid = m_CPatient.getPersonID();


                    String cmdLine;

                    if (webStart) {
                        cmdLine = "cmd /C cd " + javacmd + " & " + java32bit + " -Xss10m -Xmx300m -jar " + Romexis_jar + " waitforclose=" + waitforclose + " prefermemxfer=" + prefermemxfer + " patid=" + patientid;
                    } else {
                        cmdLine = java32bit + " -Xss10m -Xmx300m -jar " + Romexis_jar + " waitforclose=" + waitforclose + " prefermemxfer=" + prefermemxfer + " patid=" + patientid;
                        if (source != null) {
                            cmdLine += " setsource=" + source.getManufacturer().trim() + "," + source.getProductFamily().trim() + "," + source.getProductName().trim();
                        }
                    }


                    m_TWAINProcess = Runtime.getRuntime().exec(cmdLine);

                    System.out.println("XRayModule:onTwainAcquire:starting scanner process");
                    System.out.println(cmdLine);

                    m_TWAINProcess.waitFor();

                    System.out.println("XRayModule:onTwainAcquire:scanner process ended");


                    int estavailable = m_TWAINProcess.getInputStream().available();

                    if (estavailable > 0) {
                        byte[] err = new byte[estavailable];
                        m_TWAINProcess.getInputStream().read(err);
                        System.out.write(err);
                    }

                    estavailable = m_TWAINProcess.getErrorStream().available();
                    if (estavailable > 0) {
                        //Read errorstream data
                        byte[] err = new byte[estavailable];
                        m_TWAINProcess.getErrorStream().read(err);
                        System.out.write(err);
                    }


                    //Read the filenames
                    File fileNamesFile2 = new File(tempDir + "twainfiles.txt");

                    if (fileNamesFile2.exists() && fileNamesFile2.length() > 0) {
                        FileReader fInput = new FileReader(fileNamesFile2);
                        BufferedReader fNameReader = new BufferedReader(fInput);

                        fileNames = fNameReader.readLine();
                        System.out.println("XRayModule:onTwainAcquire:fileNames:" + fileNames);

                        try {
                            fNameReader.close();
                            fInput.close();
                        } catch (Exception ee) {
                            ;
                        }

                        fileNamesFile2.delete();


                    } else {
                        System.out.println("XRayModule:onTwainAcquire:no file list from scanner process");
                    }


                    if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
                        m_ScannerDialog.dispose();
                        m_ScannerDialog = null;
                    }

                    fetchTWAINFiles(fileNames, autoimport, source);
                } catch (Throwable ex) {
                    RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", ex);
                    ex.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + ex.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                } finally {

                    if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
                        m_ScannerDialog.dispose();
                        m_ScannerDialog = null;
                        m_TWAINScanning = false;
                    }


                }
            }
        });


        m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));


        m_ScannerDialog = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE).createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
        m_ScannerDialog.setModal(true);

        hideButtons(m_ScannerDialog.getContentPane());

        m_TWAINScanning = true;
        m_bTwainProcess = true;

        if (showDialog) {

            m_scannerThread.start();
            m_ScannerDialog.setVisible(true);

        } else {
            m_scannerThread.start();
        }

        if (!m_scannerThread.isAlive() && m_TWAINProcess == null) {
            m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            m_bTwainProcess = false;
            return;
        }

        if (!showDialog) {
            // Poll until the scanner process has exited
            while (true) {
                Integer exitvalue = null;

                try {
                    exitvalue = m_TWAINProcess.exitValue();
                } catch (Exception ex) {
                }

                if (exitvalue != null) {
                    if (m_bCalledByPmBridge) {
                        try {
                            m_scannerThread.join();
                        } catch (InterruptedException iex) {
                        }
                    }

                    m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

                    break;
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException exc) {
                }
            }
        } else {
            Integer exitvalue = null;

            try {
                exitvalue = m_TWAINProcess.exitValue();
            } catch (Exception ex) {
            }

            m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            if (exitvalue == null) {
                System.out.println("XRayModule:onTwainAcquire:Scanner Process still running");

                if (JOptionPane.showConfirmDialog(m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT, ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {

                    System.out.println("XRayModule:onTwainAcquire:Killing scanner process");

                    final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
                    m_Monitor.setMillisToDecideToPopup(0);
                    m_Monitor.setMillisToPopup(0);
                    m_Monitor.setProgress(1);

                    Thread m_ThreadKill = new Thread(new Runnable() {
                        public void run() {
                            int cc = 1;

                            while (true) {
                                m_TWAINProcess.destroy();

                                Integer exitvalue = null;

                                try {
                                    exitvalue = m_TWAINProcess.exitValue();
                                    System.out.println("XRayModule:onTwainAcquire:TWAIN Process exit value:" + exitvalue);
                                } catch (Exception ex) {
                                }

                                cc += 5;
                                m_Monitor.setProgress(cc);


                                if (exitvalue == null) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException exc) {
                                    }
                                }

                                if ((cc >= 100) || (exitvalue != null)) {
                                    m_Monitor.close();
                                    break;
                                }

                            }
                        }
                    });

                    m_ThreadKill.run();
                }
            }

            if (m_bCalledByPmBridge) {
                try {
                    m_scannerThread.join();
                } catch (InterruptedException iex) {
                }
            }
            m_bTwainProcess = false;
        }

        m_TWAINScanning = false;
    }

    public boolean getTwaintempFiles(String tempDir, boolean autoimport) {


        String fileNames = null;

        File file = null;
        file = new File(tempDir);

        String beginChars = "_pm_twain_";

        LinkedList twainfilesList = null;
        LinkedList patientNrList = new LinkedList();

        twainfilesList = FileTools.findFilesBeginFromFolder(file, beginChars);

        if (twainfilesList != null && twainfilesList.size() > 0) {
            int currentNr = 0;
            boolean currentExists = false;

            int thisPatID = m_CPatient.getPersonID();
            String filestoFindStr = beginChars + Integer.toString(thisPatID);

            int otherFileNr = 0;
            int currentFileNr = 0;


            for (int i = 0; i < twainfilesList.size(); i++) {
                boolean currentfile = false;
                File thisfile = (File) twainfilesList.get(i);

                String fileName = thisfile.getName();

                if (fileName.endsWith(".txt")) continue;

                if (fileName.contains(filestoFindStr)) {
                    currentExists = true;
                    currentfile = true;
                    currentFileNr++;
                } else {
                    otherFileNr++;
                    // The patient id follows the "_pm_twain_" prefix
                    String patientTmp = "";
                    int patLenght = 10;
                    int endPos = fileName.indexOf("_", patLenght);

                    if (endPos > 0) {
                        patientTmp = fileName.substring(patLenght, endPos);

                        try {
                            int aPatNr = Integer.decode(patientTmp).intValue();
                            patientNrList.add(new Integer(aPatNr));
                        } catch (NumberFormatException exc) {
                        }
                    }
                }


                if (currentfile && currentFileNr == 1) {
                    fileNames = tempDir + ";" + fileName;
                } else {
                    if (currentfile) {
                        fileNames += fileName;
                    }
                }


                if (currentfile) {
                    fileNames += ";";
                }

            }

            String msg1 = "";
            String msg2 = "";


            if (currentExists && currentFileNr > 0) {
                Object[] options1 = {RxText.L_OK};

                try {
                    msg1 = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, currentFileNr);

                } catch (IllegalFormatException ex) {

                    msg1 = "Previously scanned image(s) that have not been imported to Romexis found for this patient.\nImages are imported now. After that please start TWAIN scanning again!";
                }

                JOptionPane.showOptionDialog(null, msg1, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options1, options1[0]);
                System.out.println("XRayModule:onTwainAqcuire: Import unsaved TWAIN images");

                try {
                    fetchTWAINFiles(fileNames, autoimport);
                } catch (Throwable ex) {
                    RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", ex);
                    ex.printStackTrace(System.out);
                    JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + ex.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                }

                return false;

            } else if (otherFileNr > 0) {
                Object[] options2 = {RxText.L_OK, RxText.L_CANCEL};
                JOptionPane operPane = null;
                boolean bReturn = false;
                Person person = null;


                AbstractList patientCollect = null;

                int patNr = 0;
                patNr = patientNrList.size();

                String patientsNamesList = "";
                String patStr = "";

                person = new Person();


                int currentPatID = -1;

                for (int ii = 0; ii < patNr; ii++) {
                    int aPatNrInt = ((Integer) patientNrList.get(ii)).intValue();

                    if (aPatNrInt != currentPatID) {

                        currentPatID = aPatNrInt;
                        person.setPersonID(aPatNrInt);

                        try {
                            patientCollect = m_ResourceProxy.selectCPatient(person, bReturn, null);
                        } catch (Exception ex) {
                            System.out.println("Could not initialize patientlist" + "\r\n");

                            return true;
                        }

                        int patSize = patientCollect.size();
                        CPatient thisPat = null;

                        int patIDType = RxSettings.getGN(52, 0);

                        if (patSize >= 0 && patientCollect != null) {
                            Iterator patPatientIterCollect2 = patientCollect.iterator();

                            for (int kk = 0; kk < patSize; kk++) {
                                thisPat = (CPatient) patPatientIterCollect2.next();
                                String tmpNm = thisPat.getDispID(patIDType);
                                patStr += "\"" + tmpNm + "\" ";
                            }
                        }
                    }
                }


                patientsNamesList = patStr;

                try {
                    msg2 = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, otherFileNr, patientsNamesList);

                } catch (IllegalFormatException ex) {
                    msg2 = "Format failed! Previously scanned image(s) that have not been imported to Romexis found for other patient(s)\nYou may continue with this patient!";
                }

                if (patNr > 0) {

                    operPane = new JOptionPane();
                    int aReturn = 0;

                    aReturn = JOptionPane.showOptionDialog(null, msg2, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options2, options2[0]);

                    if (aReturn == JOptionPane.NO_OPTION) {

                        return false;
                    } else {

                        return true;
                    }
                }
            }
        }

        return true;
    }


}
