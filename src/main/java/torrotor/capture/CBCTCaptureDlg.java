/*
 * Runs one cone-beam CT capture or re-reconstruction session in a modal dialog and turns what the
 * reconstruction driver delivers into stored image records. The constructor builds the GUI and
 * registers the dialog as the status callback of the driver held in m_NORREVIA. It then does one
 * of three things: starts a capture, loads local demo files on a background thread, or prepares
 * artefact elimination for an existing dataset. Driver callbacks (statusChanged, setImage,
 * setScanImage, done, error) push progress through the shared StatusThread on the event thread and
 * trigger getVolume, saveImageToDB, save2DImageToDB and createProFaceImage, which build records
 * and insert them through the module. In artefact elimination the apply action queues a job that
 * ArtefactUpdater polls until it ends, while model capture reads and writes material thresholds in
 * a server file; onOK and onCancel release the driver, send the closing MPPS message and persist
 * checkbox choices.
 */
package torrotor.capture;

import com.sun.j3d.utils.geometry.GeometryInfo;

import elterel.Debug3D;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import javax.media.j3d.Shape3D;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import libreco.capture.StitchingInfo;

import norrevia.P3DParam;
import norrevia.NorreVia;
import norrevia.PmCBCTStatus;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.Img3DModule;
import torrotor.renderer.MatrixOp;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ProFaceImageWriter;
import torrotor.surfacescan.ThumbnailCreator;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import valroro.pmdicom.MppsSenderThread;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.BeanXmlCheck;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.DidapiParams;
import sellemex.types.ProFaceImage;
import sellemex.types.ProFaceImageReader;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * The dialog is both the UI and the PmCBCTStatus callback target handed to the driver through
 * setUI, so its callback methods can be entered from threads other than the event thread. Swing
 * work is either posted with EventQueue.invokeLater/invokeAndWait or guarded by an
 * isDispatchThread check. Fields such as m_LastMsg, m_SavedImages and the volume counters are
 * touched by whichever thread calls in, including the demo loader and the ArtefactUpdater poller.
 */
public class CBCTCaptureDlg extends RxDialog implements PmCBCTStatus {

    protected static final int DLG_WIDTH = 600;
    protected static final int DLG_HEIGHT = 800;

    private Frame m_FrameOwner;

    private JTextArea m_StatusArea;
    /**
     * Fallback line height in pixels; create_GUI replaces it with the measured font height. Every
     * scroll-to-end step builds a rectangle at lineCount * m_TextHeight, so a wrong value only
     * changes how far the status area scrolls.
     */
    private int m_TextHeight = 8;

    /**
     * Both bars are created with the range 0..500. m_ProgressBarPct receives the RecProgress value
     * directly, while m_ProgressBarImages has its maximum reset to the driver's frame count on the
     * first FramesMovedFromSensor status and is also reused by ArtefactUpdater for the first 95
     * percent of a job.
     */
    private JProgressBar m_ProgressBarPct, m_ProgressBarImages;
    private long m_StartTime;
    private JCheckBox m_AutoCloseCB;
    private JCheckBox m_HUCorrectionCB;
    private JCheckBox m_NoiseFilterCB;
    private JLabel m_TimeRemaining;

    private JSlider m_ArtefactSlider;
    private JLabel m_ArtefactLabel;
    private JButton m_ArtefactElimButton;
    private AbstractAction m_ArtefactElimAction;
    /**
     * True only when the caller asked for artefact elimination and also supplied an IArtefactCtrl;
     * the constructor clears it otherwise. It selects the compact re-reconstruction layout, hides
     * the preview and makes several save and status paths behave differently.
     */
    private boolean m_ArtefactElim;
    private IArtefactCtrl m_ArtefactCtrl;
    /**
     * Initial slider position and label text in the elimination panel; it lies inside both slider
     * ranges used there (0..8191 and 1000..8191).
     */
    private int m_DefaultArtefactLevel = 3900;

    /**
     * Identifier of an existing dataset on the reconstruction PC. It keys the elimination queue,
     * the job-list polling and the reReco parameter and data fetches; when it is null the apply
     * action reports an error and cancels.
     */
    private String m_DatasetID;

    private JPanel m_PreviewPanel;
    private ImagePanel m_PreviewPanelLeft;
    private ImagePanel m_PreviewPanelRight;
    private JScrollBar m_PreviewScrollBar;
    /**
     * Stays 0 until the first FramesMovedFromSensor update, which stores the driver's frame count
     * here so the images bar maximum is set only once per dialog.
     */
    private int m_totalFrames = 0;

    private StatusThread m_StatusThread;
    private IImagingProxy m_ImagingProxy;
    private CPatient m_CPatient;
    private CUser m_CUser;
    private int m_ClientWsID;
    private CWorklistEntry m_WorklistEntry;
    private CImage m_SavedImage;
    private LinkedList<CImage> m_SavedImages = new LinkedList<CImage>();
    private String m_FileName;
    private String m_Host;
    private int m_Port;
    private RxDialog m_Dlg;
    private String m_LastMsg = "";
    /**
     * Null in the "demo" address case, after onOK or onCancel release the driver, and never
     * reassigned afterwards; StatusThread and FrameShow stop doing work once it is null.
     */
    private NorreVia m_NORREVIA;
    /**
     * -1 means the driver has not reported a volume count yet. The demo loader starts it at 0 and
     * increments it per loaded file, and done() treats values of 1 or less as a single-volume
     * session.
     */
    private int m_totalVolumes = -1;
    /**
     * One flag per stitching index telling whether that volume has been saved. getVolume reads the
     * flag of the preceding index to decide whether a surface-scan overlay can be linked at once
     * or must wait.
     */
    private boolean[] m_savedIdx;
    /**
     * Stitching index of a surface-scan volume whose overlay is waiting for the preceding 3D
     * volume to be saved; -1 when nothing is pending.
     */
    private int m_addOverlayLater = -1;
    private int m_currentVolume = -1;
    private int m_savedVolumes = 0;
    /**
     * Exposure program reported by the driver, defaulting to 200. isProFacePartOfTheSession and
     * handleImpression switch on it, so it must be updated by the ExposureProgramNumber status
     * before volumes are saved for those checks to see the real program.
     */
    private int m_exposureProgram = 200;
    /**
     * Per-volume descriptors from the driver, indexed by the same number that volumeReady passes
     * to getVolume; statusChanged refreshes the array on every callback.
     */
    private StitchingInfo[] m_stitchingInfos = null;
    /**
     * Set when checkRecPCversion fails (unreachable PC or a version below 1.7). It routes apply,
     * OK and cancel to the direct rereconstruction call instead of the job queue.
     */
    private boolean m_oldArtefactRemoval = false;
    /**
     * Frame previews for the scroll bar and the FrameShow loop; allocated with one slot per frame
     * when scan 0 arrives, and slots stay null until their frame is received.
     */
    private byte[][] m_scanImages = null;
    private boolean m_realtimePreview = true;
    private int m_previewWidth, m_previewHeight;
    private Img3DModule m_Module;
    private FrameShow m_FrameShow;

    /**
     * True means the constructor starts capturing immediately; when false the Start Capture button
     * is added and the capture begins from its handler.
     */
    boolean m_AutoCapture = true;
    /**
     * Read from global setting 186 in the constructor and changed by the level toggles. Levels 1,
     * 2 and 3 map to raw thresholds 8000, 4000 and 3500, which are sent to the driver as fractions
     * of 32767.
     */
    int m_DefaultArtefactSelection = 1; // 0 = no artefact elim
    // 0=none, 1=low, 2=mid, 3=high
    boolean m_FramePreview = true;
    boolean m_ProFacePreview = true;

    JToggleButton m_ArtefactLevelNone, m_ArtefactLevelLow, m_ArtefactLevelMid, m_ArtefactLevelHigh;

    protected CLocalSettings m_CLocalSettings;
    protected CDicomAe m_CAe = null;
    protected boolean m_MppsEnabled = false;
    protected CStudy m_CStudy = null;
    protected MppsSenderThread m_MppsSenderThread;
    protected CSeries m_CSeries = null;
    protected PerformedProcedureStep m_PerformedProcedureStep = null;

    private CImage m_savedProFaceCImage = null;

    /**
     * A negative value means a calibration run that measures a threshold for a new material; a
     * value of 0 or more is the threshold used to build a model. The constructor loads it from the
     * local file "threshold" and the Start handler replaces it with the selected material's value.
     */
    private double m_ImpressionThreshold = 0.0;

    private boolean m_ImpressionMode = false;
    private JLabel m_ImpressionDisclaimer;
    private JComboBox m_MaterialsCB;

    private boolean m_AINOSupported = false;

    private int m_PatientMotionSeverity = 0; // 0: unknown, 1: smal move, may be OK, 2: clear move, may fail

    /**
     * Loaded once by getCalibs and kept in the same order as the items of m_MaterialsCB, so a
     * combo index is also an index into this list; add and remove keep both in step.
     */
    LinkedList<MaterialCalib> m_Calibs = null;
    /**
     * Set when reading the stored calibration file throws, so saveCalibs does not overwrite the
     * server copy with the built-in demo list that getCalibs substitutes.
     */
    private boolean m_CalibsFetchFailed = false;

    /**
     * Relative file names resolved against the working directory; if either file exists the
     * constructor takes the demo path instead of a live capture.
     */
    final String m_DemoCBCTImageName = "db_image_cbct0.dcm";
    final String m_DemoProFaceImageName = "db_image_proface0.pro";

    /**
     * Non-null only while doDemoCapture is inside getVolume, which then takes the volume size and
     * exposure values from the loaded demo image instead of driver parameters.
     */
    private short[][] m_DemoRawData = null;
    private byte[] m_DemoProFaceData = null;

    /**
     * Passed negated to process2DImage, so only the first 2D image of the session is flagged; set
     * after the first save.
     */
    private boolean m_First2DImageSaved = false;
    /**
     * Most recent 2D image built by save2DImageToDB; done() attaches the DAP value to it and then
     * clears it, and the sf 0 path clears it immediately.
     */
    CDecodedImage m_Saved2DImage = null;

    /**
     * One thumbnail renderer shared by all dialog instances, created on first use in
     * createProFaceImage.
     */
    static ThumbnailCreator m_TC = null;

    /**
     * Static formatter and calendar shared across instances; formatMedTime mutates the calendar's
     * time fields before formatting.
     */
    private static DateFormat m_TimeInstance = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.FRANCE);

    private static Calendar m_Calendar = Calendar.getInstance();

    /**
     * Instantiate the dialog.
     *
     * @param owner          the parent frame
     * @param relativeTo     the component to place the dialog on or <code>null</code>
     * @param apiarg         the CBCT 3D Driver API
     * @param address        the host of the CBCT reconstruction software
     * @param port           the port of the CBCT reconstruction software
     * @param CPatient       the current patient
     * @param datasetID      id of image
     * @param impressionMode whether a 3D model is captured
     */
    public CBCTCaptureDlg(Frame owner, Component relativeTo, Img3DModule module, NorreVia apiarg, IImagingProxy imagingProxy, String address,
                          int port, CPatient CPatient, CUser CUser, CWorklistEntry CWorklistEntry, int clientWsID,
                          boolean artefactElim, IArtefactCtrl artefactControl, String datasetID, boolean mppsSend, boolean impressionMode) {
        // The title depends on impression mode here and may be replaced below once the artefact
        // controller is known.
        super(owner, impressionMode ? "3D Model Capture" : ResImg3D.L_CAPTURE_CBCT, true, false, true);

        super.m_Transparency = 1f;

        m_Dlg = this;
        m_Module = module;
        m_ArtefactElim = artefactElim;
        m_ArtefactCtrl = artefactControl;

        m_ImpressionMode = impressionMode;
        // Model capture never starts automatically; the user must first pick a material, and the
        // Start Capture button then supplies the calibrated threshold.
        if (impressionMode) {
            m_AutoCapture = false;
        }

        // Three outcomes: normal capture, elimination with a controller (the title tells
        // re-reconstruction from artefact elimination apart), or elimination requested without a
        // controller, which falls back to normal capture. create_GUI runs afterwards, so the
        // layout follows the final flag.
        if (!m_ArtefactElim) {

            // in non-artefact elimination mode,
            // you may automatically capture an image
        } else if (m_ArtefactCtrl != null) {
            if (m_ArtefactCtrl.reReconstruct()) {
                setTitle(ResImg3D.MSG_FRAMESET_RECONSTRUCT);
            } else {
                setTitle(ResImg3D.L_ELIMINATE_ARTIFACTS);
            }
        } else {
            m_ArtefactElim = false;
        }

        m_Host = address;
        m_Port = port;
        m_DatasetID = datasetID;

        m_FrameOwner = owner;
        m_ImagingProxy = imagingProxy;
        m_CPatient = CPatient;
        m_CUser = CUser;
        m_WorklistEntry = CWorklistEntry;
        m_ClientWsID = clientWsID;

        if (m_Module != null) {
            m_CLocalSettings = m_Module.m_CLocalSettings;
        }

        // The defaults must be read before create_GUI, because the toggle preselection and the
        // preview scroll bar visibility are taken from them.
        m_DefaultArtefactSelection = RxSettings.getGN(186, 1);
        m_FramePreview = RxSettings.getGN(187, 1) == 1;

        // The GUI has to exist before any capture call: the code below reads m_HUCorrectionCB and
        // m_NoiseFilterCB, and driver callbacks write into the preview panels and progress bars.
        create_GUI();
        if (relativeTo != null) {
            setLocationRelativeTo(relativeTo);
        }
        System.runFinalization();
        // OK stays disabled until a finished download, a finished demo load or a finished
        // elimination job enables it on the event thread.
        m_ButtonOK.setEnabled(false);

        m_StartTime = System.currentTimeMillis();

        // Demo files take precedence over a live address; the driver is still registered with
        // setUI, but the image data comes from the files.
        if (new File(m_DemoCBCTImageName).exists() || new File(m_DemoProFaceImageName).exists()) {
            m_NORREVIA = apiarg;
            m_NORREVIA.setUI(this);
            doDemoCapture();
        } else {

            // The literal address "demo" runs without any driver, and the demo loader below is
            // then started instead of a capture.
            if (!address.equals("demo")) {
                m_NORREVIA = apiarg;
                m_NORREVIA.setUI(this);
            } else {
                m_NORREVIA = null;
            }
            System.gc();
            // Target file for captureNewImage, which the Start handler uses when the None level is
            // chosen.
            m_FileName = FileTools.getTempDir() + "image.rec";

            if (!m_ArtefactElim) {
                try {
                    if (m_NORREVIA == null) {
                        doDemoCapture();
                    } else {
                        try {
                            // A failing capability query is printed and treated as unsupported,
                            // which hides the noise filter checkbox.
                            m_AINOSupported = m_NORREVIA.isAINOSuppoted();
                        } catch (Throwable th) {
                            th.printStackTrace(System.out);
                        }
                        if (!m_AINOSupported) {
                            m_NoiseFilterCB.setVisible(false);
                            System.out.println("CBCTCaptureDlg:AINO not supported on this reco");
                        }
                        // Preview options are sent before the capture command so that frames are
                        // delivered from the start.
                        m_NORREVIA.setRealTimePreview(m_realtimePreview);

                        m_NORREVIA.setProFacePreview(m_ProFacePreview);

                        // Level to threshold example: level 2 gives 4000 and is sent as 4000 /
                        // 32767 ≈ 0.122, level 1 gives 8000 / 32767 ≈ 0.244.
                        if (m_AutoCapture) {
                            double threshold;

                            if (m_DefaultArtefactSelection > 0) {
                                threshold = 8000;
                                if (m_DefaultArtefactSelection == 2) {
                                    threshold = 4000;
                                }
                                if (m_DefaultArtefactSelection == 3) {
                                    threshold = 3500;
                                }

                                if (!m_ImpressionMode) {
                                    m_NORREVIA.captureNewImageWithArtefact(address, port, true, threshold / 32767.);
                                } else {
                                    System.out.println("CBCTCaptureDlg:Starting 3D Impression Scan Capture");
                                    if (m_AINOSupported) {
                                        m_NORREVIA.setRecoParameter("aino", "0");
                                    }
                                    double impressionThreshold = getImpressionThreshold();

                                    m_ImpressionThreshold = impressionThreshold;

                                    m_NORREVIA.captureNewImageImpression(address, port, true, threshold / 32767., 1, true, impressionThreshold);
                                }

                            } else {
                                // Level 0 still goes through the impression call, with artefact
                                // removal off, a zero threshold and the threshold loaded from the
                                // local file (-1 when the file is absent or unreadable).
                                double impressionThreshold = getImpressionThreshold();

                                m_ImpressionThreshold = impressionThreshold;

                                m_NORREVIA.captureNewImageImpression(address, port, false, 0, 1, m_ImpressionMode, impressionThreshold);
                            }
                        }

                        // The out-of-FOV model and noise filter settings are pushed after the
                        // capture command, mirroring the checkbox states taken from global
                        // settings 1304 and 1305; the checkbox listeners send the same calls
                        // whenever the user toggles them.
                        if (m_HUCorrectionCB.isSelected()) {
                            System.out.println("CBCTCaptureDlg:calling setOutFovModel:1");
                            m_NORREVIA.setOutFovModel(1);
                        } else {
                            System.out.println("CBCTCaptureDlg:calling setOutFovModel:0");
                            m_NORREVIA.setOutFovModel(0);
                        }

                        if (m_AINOSupported) {
                            if (m_NoiseFilterCB.isSelected()) {
                                System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:1");
                                m_NORREVIA.setRecoParameter("aino", "1");
                            } else {
                                System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:0");
                                m_NORREVIA.setRecoParameter("aino", "0");
                            }
                        }
                        System.gc();
                    }
                } catch (Throwable e) {
                    e.printStackTrace(System.out);
                    RxLogWriter.writeLogMsg("Failed to initialize image capture thread", e);
                    RxLogWriter.writeAllStackTraces();
                }
            } else {
                // ArtefactEliminate Mode
                if (m_NORREVIA == null) {
                    m_NORREVIA = new NorreVia(this, address, port);
                }
                if (!checkRecPCversion()) {
                    m_oldArtefactRemoval = true;
                } else {
                    m_oldArtefactRemoval = false;
                }
            }
        }

        m_ButtonOK.requestFocusInWindow();

        // Counters restart for the session. The default exposure program 200 is one of the values
        // isProFacePartOfTheSession recognises.
        m_totalVolumes = -1;
        m_currentVolume = -1;
        m_savedVolumes = 0;
        m_exposureProgram = 200;
        // The GUI is realised first through invokeLater. The slider is then set to 0, all level
        // controls are locked, and the apply action is fired as if its button had been pressed, so
        // re-reconstruction starts without user input.
        if (m_ArtefactCtrl != null && m_ArtefactCtrl.reReconstruct()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {

                    if (m_ArtefactElimAction != null) {
                        m_ArtefactSlider.setValue(0);
                        m_ArtefactLevelNone.setEnabled(false);
                        m_ArtefactLevelLow.setEnabled(false);
                        m_ArtefactLevelMid.setEnabled(false);
                        m_ArtefactLevelHigh.setEnabled(false);

                        m_ArtefactSlider.setEnabled(false);

                        m_ArtefactElimAction.actionPerformed(new ActionEvent(m_ArtefactElimButton,
                                123456789, m_ArtefactElimButton.getActionCommand()));
                    }
                }
            });
        }
        // MPPS messages are sent only when the caller asks for them and global setting 192 equals
        // 1.
        if (mppsSend) {
            m_MppsEnabled = (RxSettings.getGN(192, 0)) == 1;
        }

        if (m_MppsEnabled) {
            System.out.println("Sending DICOM MPPS messages");
            m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
            m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");

            // Series record used only for MPPS: series number 10, a UID generated from the
            // patient's person id, the current date and time, and modality CT. saveImageToDB later
            // adds each stored volume to it.
            Series mppsTempSeries = new Series();
            mppsTempSeries.setSeriesNumber(10);
            mppsTempSeries.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
            int studydate = RxTimeTools.getDateInt();
            int studytime = RxTimeTools.getTimeInt();
            mppsTempSeries.setSeriesDate(studydate);
            mppsTempSeries.setSeriesTime(studytime);
            mppsTempSeries.setModality("CT");
            m_CSeries = new CSeries(mppsTempSeries);

            // create performed procedure step
            RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
            m_PerformedProcedureStep = new PerformedProcedureStep();

            // Any earlier sender thread is interrupted before the N-CREATE sender is started.
            if (m_MppsSenderThread != null) {
                m_MppsSenderThread.interruptThread();
            }

            try {
                m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep, m_CPatient,
                        m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
                m_MppsSenderThread.startThread();
            } catch (Exception e) {
                System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
            }
        }
    }

    /**
     * Reads the first 8 bytes of the file "threshold" in the working directory as a big-endian
     * double, the default ByteBuffer order. A missing file gives -1; a file shorter than 8 bytes
     * throws inside the try and also gives -1.
     */
    private double getImpressionThreshold() {
        String threshFile = "threshold";
        if (!new File(threshFile).exists()) {
            return -1;
        }
        try {
            FileInputStream in = new FileInputStream(threshFile);
            FileChannel ch = in.getChannel();
            ByteBuffer buf = ByteBuffer.allocate((int) ch.size());
            ch.read(buf);
            buf.rewind();
            ch.close();

            return buf.getDouble();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1d;
    }

    /**
     * Writes one big-endian double to "threshold", replacing the file's contents, in the 8-byte
     * layout getImpressionThreshold reads.
     */
    private void setImpressionThreshold(double threshold) {
        String threshFile = "threshold";
        try {
            FileOutputStream out = new FileOutputStream(threshFile);
            FileChannel ch = out.getChannel();
            ByteBuffer buf = ByteBuffer.allocate(8);
            buf.putDouble(threshold);
            buf.rewind();
            ch.write(buf);
            ch.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only exposure programs 400 and 410 with a non-negative impression progress from the driver
     * are handled; everything else returns silently.
     */
    private void handleImpression() {
        if (m_exposureProgram != 400 && m_exposureProgram != 410) {
            return;
        }
        if (m_NORREVIA.getImpressionProgress() < 0) {
            return;
        }

        // A negative threshold means this was a calibration run. The driver's measured threshold
        // for the image becomes a new material entry, and a result of 0 or less is reported as a
        // failed calibration.
        if (m_ImpressionThreshold < 0) {
            System.out.println("save threshold");
            // saving threshold, not an stl file
            double threshold = m_NORREVIA.getImpressionThreshold(m_NORREVIA.getImageID());
            if (threshold > 0.) {
                Object result = JOptionPane.showInputDialog(this, "Enter a Name for this Calibrated Material", "Save Calibration Information", JOptionPane.QUESTION_MESSAGE, null, null, new String("Material Name"));
                // Cancelling the name prompt or entering an empty name discards the measured
                // threshold.
                if (result == null || ((String) result).length() <= 0) {
                    return;
                }
                MaterialCalib calib = new MaterialCalib();
                String name = new String(((String) result));
                // The name gets a kV_mA prefix when a saved image exists. Example: kV 90.0 and mA
                // 10.0 from the parameters turn "Plaster" into "90_10.0_Plaster"; when a parameter
                // is negative, the matching string attribute is used instead.
                if (m_SavedImage != null) {

                    String kvp = null;
                    double dval = m_SavedImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_KV);
                    if (dval < 0) {
                        kvp = m_SavedImage.getStringAttrib(CImage.AT_VOLTAGE);
                    } else {
                        kvp = String.format(Locale.US, "%.0f", dval);
                    }

                    String ma = null;
                    double dval2 = m_SavedImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_MA);
                    if (dval2 < 0) {
                        ma = m_SavedImage.getStringAttrib(CImage.AT_CURRENT);
                    } else {
                        ma = String.format(Locale.US, "%.1f", dval2);
                    }

                    name = kvp + "_" + ma + "_" + name;
                }

                calib.m_MaterialName = name;
                calib.m_MaterialThreshold = threshold;

                // The entry is appended last because updateCalibs selects and saves the list's
                // last element.
                m_Calibs.add(calib);

                updateCalibs(m_Calibs);
            } else {
                JOptionPane.showMessageDialog(this, "Please see the capture log for details", "Calibration Failed", JOptionPane.ERROR_MESSAGE);
                return;
            }
        } else {
            // saving stl
            System.out.println("get stl");
            // Otherwise the model mesh for the image is fetched as STL bytes and imported through
            // the module together with the saved volume; import errors are only printed.
            byte[] stlFileBytes = m_NORREVIA.getStl(m_NORREVIA.getImageID());

            try {
                m_Module.onImportSTLFile(null, stlFileBytes, m_SavedImage, false, false);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

    }

    /**
     * Gets the version information from reconstruction pc.
     *
     * @return true, if successful
     */
    public boolean checkRecPCversion() {
        // Returns false when the PC cannot be reached. Versions are compared by their first two
        // dot-separated parts: "1.7.2" and "2.0" pass, "1.6" fails. A single-part string such as
        // "3" keeps the defaults 1.0 and fails, and a non-numeric part makes new Integer throw out
        // of this method.
        String str = m_NORREVIA.getRecPCVersion(m_Host, m_Port);
        if (str == null) {
            RxLogWriter.writeLogMsg("Failed to connect reconstruction PC");
            return false;
        }
        String[] strarr = str.split("[.]");
        int major = 1;
        int minor = 0;
        if (strarr.length >= 2) {
            major = new Integer(strarr[0]);
            minor = new Integer(strarr[1]);
        }
        if ((major == 1 && minor >= 7) || (major > 1)) {
            // On success the four job lists are queried; their return values are not used here.
            m_NORREVIA.getFailedJobs();

            m_NORREVIA.getFinishedJobs();

            m_NORREVIA.getCurrentArtefactRemovalJob();

            m_NORREVIA.getWaitingArtefactRemovalJobList();

            return true;

        } else {
            RxLogWriter.writeLogMsg("Please uppgrade Reconstruction Pc Softaware");
            return false;
        }
    }

    /**
     * Gets the file name.
     */
    public String getFileName() {
        return m_FileName;
    }

    /**
     * Gets the saved image, null if none.
     */
    public CImage getSavedImage() {
        return m_SavedImage;
    }

    public LinkedList<CImage> getSavedImages() {
        return m_SavedImages;
    }

    /**
     * Drops the dialog's references to everything it saved, both the last image and the session
     * list.
     */
    public void resetSavedImage() {
        m_SavedImage = null;
        m_SavedImages.clear();
    }

    /**
     * Handle the OK button.
     */
    @Override
    protected void onOK() {
        // The driver's data is released except on the queued elimination path, where the job lives
        // on the reconstruction PC and is handled through the queue.
        if (m_NORREVIA != null) {
            if (!m_ArtefactElim || m_oldArtefactRemoval) {
                m_NORREVIA.releaseData();
                m_NORREVIA = null;
            }
        }
        // The dialog is disposed first; the remaining steps still run and use only fields and
        // settings.
        dispose();

        // The closing N-SET is sent only when MPPS is on and the earlier N-CREATE reports success,
        // through a fresh sender thread.
        if (m_MppsEnabled && m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK()) {

            if (m_MppsSenderThread != null) {
                m_MppsSenderThread.interruptThread();
            }

            m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, null, m_PerformedProcedureStep, m_CPatient,
                    m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
            m_MppsSenderThread.startThread();
        }
        // Global setting 1305 (noise filter) is written back only when the checkbox differs from
        // the stored value, tagged with the current user when one is known, and the returned value
        // is cached in RxSettings.
        boolean currentAinoSetting = RxSettings.getGN(1305, 0) == 1;
        boolean requestedSetting = m_NoiseFilterCB.isSelected();
        if (currentAinoSetting != requestedSetting) {
            System.out.println("CBCTCaptureDlg:onOK:updating noise filter setting:" + requestedSetting + ":" + currentAinoSetting);
            GlobalSetting gs = new GlobalSetting();
            gs.setSKey(1305);
            gs.setIntValue(requestedSetting ? 1 : 0);
            if (m_Module.getCUser() != null) {
                gs.setUpdatedBy(m_Module.getCUser().getPersonID());
            }

            try {
                RxSettings.replaceGlobalIntSettingValue(m_Module.m_App.getBaseProxy().replaceGlobalSettingValue(gs));
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
        // The same write-back is done for the HU correction checkbox and global setting 1304.
        boolean currentCorrectionSetting = RxSettings.getGN(1304, 0) == 1;
        boolean requestedCorrectionSetting = m_HUCorrectionCB.isSelected();
        if (currentCorrectionSetting != requestedCorrectionSetting) {
            System.out.println("CBCTCaptureDlg:onOK:updating hu correction setting:" + requestedCorrectionSetting + ":" + currentCorrectionSetting);
            GlobalSetting gs = new GlobalSetting();
            gs.setSKey(1304);
            gs.setIntValue(requestedCorrectionSetting ? 1 : 0);
            if (m_Module.getCUser() != null) {
                gs.setUpdatedBy(m_Module.getCUser().getPersonID());
            }

            try {
                RxSettings.replaceGlobalIntSettingValue(m_Module.m_App.getBaseProxy().replaceGlobalSettingValue(gs));
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

        //save index of selected material
        if (m_ImpressionMode) {
            // The chosen material index is stored in local setting 64, which create_GUI reads to
            // preselect the combo box next time.
            int index = m_MaterialsCB.getSelectedIndex();
            if (index >= 0) {
                m_Module.m_ImageController.setLocalSettingValue(64, index);
            }
        }

    }

    @Override
    protected int getHelpCode() {
        return 510;
    }

    /**
     * Handle the cancelation.
     */
    @Override
    protected void onCancel() {
        // Cancelling needs a Yes confirmation; any other answer leaves the session running.
        if (JOptionPane.showConfirmDialog(this, RxText.Q_CANCEL, RxText.L_CANCEL, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        if (m_NORREVIA != null) {
            // On the queued elimination path only the job for this dataset is cancelled. Otherwise
            // the capture is stopped and the driver released and cleared, which also ends
            // FrameShow and makes StatusThread skip its work.
            if (m_ArtefactElim && !m_oldArtefactRemoval) {
                m_NORREVIA.cancelArtefactRemoval(m_DatasetID);
            } else {
                m_NORREVIA.cancel();
                m_NORREVIA.releaseData();
                m_NORREVIA = null;
            }
        }
        // Rebuilding the lookup table removes the red above-threshold colouring that the
        // elimination slider painted.
        if (m_ArtefactCtrl != null) {
            // force a re-refresh of the lookup table
            m_ArtefactCtrl.refreshLookupTable();
            m_ArtefactCtrl.lookupTableChanged();
        }
        dispose();
    }

    /**
     * Loads the demo files on a background thread, surface scan first as stitching index 1, then
     * the volume as index 0. Trace: index 1 is saved while m_savedIdx[0] is still false, so
     * getVolume sets m_addOverlayLater to 1; saving index 0 then matches 1 - 1 and links the
     * overlay to the surface image saved before it.
     */
    private void doDemoCapture() {
        addStatusString("Loading Demo Capture Image\n");

        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    m_totalVolumes = 0;
                    m_exposureProgram = 200;
                    if (m_savedIdx == null) {
                        m_savedIdx = new boolean[4];
                    }

                    File demoProFaceImageFile = new File(m_DemoProFaceImageName);
                    if (demoProFaceImageFile.exists()) {
                        System.out.println("CBCTCaptureDlg:doDemoCapture:loading demo capture proface data:" + m_DemoProFaceImageName);
                        m_DemoProFaceData = FileTools.readAsBytes(demoProFaceImageFile);

                        // The volume branch below replaces this array with a fresh one; index 1
                        // has already been consumed by then.
                        if (m_stitchingInfos == null) {
                            m_stitchingInfos = new StitchingInfo[2];
                        }
                        m_stitchingInfos[1] = new StitchingInfo("test", 1) {

                            @Override
                            public boolean contains3D() {
                                return false;
                            }

                            @Override
                            public boolean containsProFace() {
                                return true;
                            }

                        };
                        m_totalVolumes++;
                        getVolume(false, 1);
                        m_savedVolumes++;
                        m_savedIdx[1] = true;

                    }
                    if (new File(m_DemoCBCTImageName).exists()) {
                        System.out.println("CBCTCaptureDlg:doDemoCapture:loading demo capture cbct data:" + m_DemoCBCTImageName);
                        DcmImage dcmImage = new DcmImage();
                        dcmImage.loadFile(new File(m_DemoCBCTImageName));
                        m_SavedImage = dcmImage.getCDImage().getCImage();

                        // Kept only while getVolume runs so the raw volume can be built from the
                        // file when the driver returns no data.
                        m_DemoRawData = dcmImage.getCDImage().getRawImage().getData16();

                        m_stitchingInfos = new StitchingInfo[2];
                        m_stitchingInfos[0] = new StitchingInfo("test", 0) {

                            @Override
                            public boolean contains3D() {
                                return true;
                            }

                            @Override
                            public boolean containsProFace() {
                                return false;
                            }

                        };
                        m_totalVolumes++;
                        getVolume(false, 0);
                        m_savedVolumes++;
                        m_savedIdx[0] = true;

                    }
                    // Cleared so later saves in this dialog read real driver data again.
                    m_DemoRawData = null;
                    m_DemoProFaceData = null;

                    // Completion runs on the event thread: OK on, Cancel off, and the status area
                    // background turns white.
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            m_ButtonOK.setEnabled(true);
                            m_ButtonCancel.setEnabled(false);

                            m_StatusArea.setBackground(Color.WHITE);
                            final String msg = ResImg3D.MSG_CBCT_CAPTURE_DATA_DOWNLOADED + "\n";
                            m_StatusArea.append(msg);
                            final String msg2 = "\n" + RxText.L_DONE.toUpperCase() + "\n";
                            m_StatusArea.append(msg2);
                            if (m_AutoCloseCB.isVisible() && m_AutoCloseCB.isSelected()) {
                                try {
                                    // The 2-second pause runs on the event thread before
                                    // auto-closing, so the dialog does not repaint during it.
                                    Thread.currentThread().sleep(2000);
                                } catch (Throwable th) {
                                }
                                onOK();
                            }
                        }
                    });
                } catch (final Throwable e) {
                    e.printStackTrace(System.out);
                    EventQueue.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            // Any load error, including one thrown from getVolume, is shown with
                            // the CBCT demo file name and the exception text.
                            showMessageDlg(ResImg3D.MSG_CBCT_CAPTURE_FAILED_LOAD + "\n" + m_DemoCBCTImageName + "\n" + e, JOptionPane.PLAIN_MESSAGE);
                        }
                    });
                }
            }
        });

        // One priority step below the caller, but never below 1.
        int newStart = Thread.currentThread().getPriority() - 1;
        if (newStart <= 1) {
            newStart = 1;
        }
        thread.setPriority(newStart);
        thread.start();

    }

    /**
     * Builds a single vertical column: the preview row (not shown in elimination mode), the status
     * area, the elimination panel (only when it is not a re-reconstruction), the options row, two
     * progress bars and the button row. Controls that later code reads, such as the checkboxes,
     * toggles and slider, are all created here, so this must run before capture starts.
     */
    private void create_GUI() {
        JPanel dlgPanel = new JPanel();
        dlgPanel.setLayout(new BoxLayout(dlgPanel, BoxLayout.Y_AXIS));
        dlgPanel.setOpaque(false);
        dlgPanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        // 2. Create a Status Textarea
        m_StatusArea = new JTextArea(6, 50);
        m_StatusArea.setEditable(false);
        m_StatusArea.setFocusable(false);
        m_StatusArea.setBackground(new Color(220, 220, 220));
        m_StatusArea.setForeground(Color.WHITE);
        m_StatusArea.setOpaque(false);
        JScrollPane statusScrollPane = new JScrollPane();
        statusScrollPane.getViewport().add(m_StatusArea);
        statusScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        statusScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
        statusScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        statusScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        statusScrollPane.getViewport().setOpaque(true);
        statusScrollPane.getViewport().setBackground(Color.DARK_GRAY.darker());
        statusScrollPane.getViewport().setBorder(null);
        statusScrollPane.setBorder(null);
        statusScrollPane.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

        m_PreviewPanel = new JPanel();
        m_PreviewPanel.setLayout(new BoxLayout(m_PreviewPanel, BoxLayout.X_AXIS));
        m_PreviewPanelLeft = new ImagePanel();
        m_PreviewPanelRight = new ImagePanel();
        m_PreviewPanelRight.setLayout(new BorderLayout());
        m_PreviewPanelLeft.setLayout(new BorderLayout());
        m_PreviewPanel.add(m_PreviewPanelLeft);
        m_PreviewPanel.add(Box.createHorizontalGlue());
        m_PreviewPanel.add(m_PreviewPanelRight);
        m_PreviewPanel.setAlignmentX(LEFT_ALIGNMENT);

        // Both preview panels are fixed at 490 by 460 and start with a zero-filled 8-bit image of
        // the same size, since 230 * 2 equals the 460 set again below.
        int pngBinSize = 490;
        int pngSize = 230 * 2;

        byte[] img = new byte[pngBinSize * pngSize];
        Dimension pngDim = new Dimension(pngBinSize, pngSize);

        m_PreviewPanelLeft.setSize(pngDim);
        m_PreviewPanelLeft.setPreferredSize(pngDim);
        m_PreviewPanelLeft.setMinimumSize(pngDim);
        m_PreviewPanelLeft.setMaximumSize(pngDim);
        m_PreviewPanelRight.setSize(pngDim);
        m_PreviewPanelRight.setPreferredSize(pngDim);
        m_PreviewPanelRight.setMinimumSize(pngDim);
        m_PreviewPanelRight.setMaximumSize(pngDim);

        pngSize = 460;
        this.m_PreviewPanelLeft.setImage(img, pngBinSize, pngSize);
        this.m_PreviewPanelRight.setImage(img, pngBinSize, pngSize);
        if (m_PreviewScrollBar == null) {
            // The left bar is a disabled spacer that keeps both panels the same height; only the
            // right bar is live and drives onPreviewScrolled.
            JScrollBar m_PreviewScrollBarLeft = new JScrollBar(JScrollBar.HORIZONTAL);

            m_PreviewScrollBarLeft.setOrientation(JScrollBar.HORIZONTAL);
            m_PreviewScrollBarLeft.setEnabled(false);

            m_PreviewScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
            m_PreviewScrollBar.setOrientation(JScrollBar.HORIZONTAL);

            this.m_PreviewScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

            m_PreviewScrollBarLeft.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

            this.m_PreviewScrollBar.setMaximumSize(new Dimension(9999, 15));
            this.m_PreviewScrollBar.setPreferredSize(new Dimension(9999, 15));

            m_PreviewScrollBarLeft.setMaximumSize(new Dimension(9999, 15));
            m_PreviewScrollBarLeft.setPreferredSize(new Dimension(9999, 15));

            m_PreviewPanelRight.add(m_PreviewScrollBar, BorderLayout.SOUTH);
            m_PreviewScrollBar.addAdjustmentListener(new AdjustmentListener() {
                @Override
                public void adjustmentValueChanged(AdjustmentEvent arg0) {
                    onPreviewScrolled();
                }
            });

            m_PreviewPanelLeft.add(m_PreviewScrollBarLeft, BorderLayout.SOUTH);
            if (!m_FramePreview) {
                m_PreviewScrollBar.setVisible(false);
                m_PreviewScrollBarLeft.setVisible(false);
            }
        }
        if (!m_ArtefactElim) {
            dlgPanel.add(PanelFactory.createFillerY());
            dlgPanel.add(m_PreviewPanel);
        }
        dlgPanel.add(Box.createVerticalStrut(16));
        dlgPanel.add(statusScrollPane);
        m_ProgressBarImages = new JProgressBar(JProgressBar.HORIZONTAL, 0, 500);
        m_ProgressBarImages.setAlignmentX(LEFT_ALIGNMENT);
        m_ProgressBarImages.setAlignmentY(TOP_ALIGNMENT);

        m_ProgressBarPct = new JProgressBar(JProgressBar.HORIZONTAL, 0, 500);
        m_ProgressBarPct.setAlignmentX(LEFT_ALIGNMENT);
        m_ProgressBarPct.setAlignmentY(TOP_ALIGNMENT);

        Dimension statusAreaSize = new Dimension(statusScrollPane.getPreferredSize());
        Dimension pctBarSize = new Dimension(m_ProgressBarPct.getPreferredSize());
        Dimension imgBarSize = new Dimension(m_ProgressBarImages.getPreferredSize());
        if (statusAreaSize.width > 0) {
        }
        // The panel is created even for re-reconstruction, when it is not shown, because the
        // constructor fires m_ArtefactElimAction and moves m_ArtefactSlider, both of which are
        // created inside it.
        if (m_ArtefactElim) {
            JPanel artPnl = createArtefactElimPanel();
            if (!m_ArtefactCtrl.reReconstruct()) {
                dlgPanel.add(PanelFactory.createFillerY());
                dlgPanel.add(artPnl);
                dlgPanel.add(PanelFactory.createFillerY());
            }
        }

        // The initial state comes from global setting 1304, and every toggle is sent to the driver
        // at once; onOK writes a changed state back to the setting.
        m_HUCorrectionCB = new JCheckBox("HU Correction Enabled");
        boolean boolIsRecCorrectionEnabled = RxSettings.getGN(1304, 0) == 1;
        m_HUCorrectionCB.setSelected(boolIsRecCorrectionEnabled);
        m_HUCorrectionCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_HUCorrectionCB.isSelected()) {
                    System.out.println("CBCTCaptureDlg:calling setOutFovModel:1");
                    m_NORREVIA.setOutFovModel(1);
                } else {
                    System.out.println("CBCTCaptureDlg:calling setOutFovModel:0");
                    m_NORREVIA.setOutFovModel(0);
                }
            }
        });

        m_NoiseFilterCB = new JCheckBox("AINO Filter");
        boolean bval = RxSettings.getGN(1305, 0) == 1;
        m_NoiseFilterCB.setSelected(bval);
        m_NoiseFilterCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_NoiseFilterCB.isSelected()) {
                    System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:1");
                    m_NORREVIA.setRecoParameter("aino", "1");
                } else {
                    System.out.println("CBCTCaptureDlg:calling setRecoParameter:aino:0");
                    m_NORREVIA.setRecoParameter("aino", "0");
                }
            }
        });
        // The reconstruction options are hidden in elimination and model capture modes, although
        // both checkboxes still exist.
        if (m_ArtefactElim || m_ImpressionMode) {
            m_HUCorrectionCB.setVisible(false);
            m_NoiseFilterCB.setVisible(false);
        }

        m_AutoCloseCB = new JCheckBox(ResImg3D.L_CBCT_CAPTURE_AUTO_CLOSE);
        // Auto-close defaults to on; done() and ArtefactUpdater close only when the box is visible
        // and selected, and a movement warning unticks it.
        boolean doAutoClose = true; // auto-close by default
        m_AutoCloseCB.setSelected(doAutoClose);
        dlgPanel.add(PanelFactory.createFillerY());

        JPanel pairPnl = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        final JButton startc = new JButton("Start Capture");

        if (m_ImpressionMode) {
            JLabel materialLbl = new JLabel("Select Material:");
            pairPnl.add(materialLbl);

            // getCalibs never returns an empty list when first called, since it falls back to the
            // built-in entries, so the combo box starts with at least one item.
            LinkedList<MaterialCalib> materialCalibs = getCalibs();
            String[] calibNames = new String[materialCalibs.size()];
            int i = 0;
            for (MaterialCalib calibs : materialCalibs) {
                calibNames[i++] = calibs.m_MaterialName;
            }

            m_MaterialsCB = new JComboBox(calibNames);
            m_MaterialsCB.setAlignmentY(Component.CENTER_ALIGNMENT);

            // The stored index from local setting 64 falls back to 0 when it no longer fits the
            // list, for example after materials were removed.
            int index = CLocalSettings.getIntVal(64, 0);
            if (index >= m_MaterialsCB.getItemCount()) {
                index = 0;
            }
            m_MaterialsCB.setSelectedIndex(index);

            Dimension prefSize = new Dimension(188, materialLbl.getPreferredSize().height + 6);
            m_MaterialsCB.setPreferredSize(prefSize);
            m_MaterialsCB.setMaximumSize(prefSize);

            pairPnl.add(Box.createHorizontalStrut(4));
            pairPnl.add(m_MaterialsCB);

            pairPnl.add(Box.createHorizontalStrut(8));

            JPanel removePnl = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            removePnl.setAlignmentY(Component.CENTER_ALIGNMENT);

            removePnl.setOpaque(false);

            JButton removeButton = new JButton("Remove Material");
            PanelFactory.setDockedLookAndFeel(removeButton);
            PanelFactory.createRoundShadedBorder(removeButton);
            removeButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);

            removeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // Removal deletes the same index from the combo box and from m_Calibs, keeping
                    // them aligned, and saves the list at once. Start is disabled once no material
                    // remains.
                    if (JOptionPane.showConfirmDialog(CBCTCaptureDlg.this, "This will remove the calibration information for this material permanently.", "Remove Currently Selected Material '" + m_MaterialsCB.getSelectedItem() + "'?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        int removeIdx = m_MaterialsCB.getSelectedIndex();
                        if (removeIdx >= 0) {
                            m_MaterialsCB.removeItemAt(removeIdx);
                            m_Calibs.remove(removeIdx);
                            saveCalibs(m_Calibs);
                        }

                        if (m_MaterialsCB.getItemCount() < 1) {
                            startc.setEnabled(false);
                        }
                    }
                }
            });
            JButton addButton = new JButton("Add Material");
            addButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // Add Material forces a calibration run: a negative threshold makes the Start
                    // handler skip the material lookup and makes handleImpression store a new
                    // entry afterwards.
                    m_ImpressionThreshold = -1;
                    startc.setEnabled(true);
                    startc.doClick();
                }
            });
            PanelFactory.setDockedLookAndFeel(addButton);
            PanelFactory.createRoundShadedBorder(addButton);
            addButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);

            removePnl.add(addButton);

            removePnl.add(removeButton);
            pairPnl.add(removePnl);

            pairPnl.add(Box.createHorizontalStrut(12));

            pairPnl.add(Box.createHorizontalGlue());

            LayoutTools.makeSameSize(new JComponent[]{removeButton, addButton}, (short) 1);
            // The glass pane shows the mode notice over the dialog until Start hides it.
            JPanel glassPane = (JPanel) getGlassPane();
            glassPane.setVisible(true);
            glassPane.setLayout(new GridBagLayout());
            m_ImpressionDisclaimer = new JLabel("<html><center>3D Model Capture<br><br>To be used only with<br>ProMax 3D Model Scan Mode!");
            m_ImpressionDisclaimer.setForeground(new Color(255, 255, 255, 128));
            m_ImpressionDisclaimer.setFont(m_ImpressionDisclaimer.getFont().deriveFont(Font.BOLD, 24f));
            m_ImpressionDisclaimer.setOpaque(false);
            glassPane.add(m_ImpressionDisclaimer);

            m_StatusArea.append("3D Model Capture\n\nTo be used only with\nProMax 3D Model Scan Mode!\n\n");
        }

        JLabel artefactLabel = new JLabel(ResImg.L_TB_3DH_ARTEFACT_REMOVAL + ":");
        m_ArtefactLevelNone = new JToggleButton(RxText.L_NONE);
        m_ArtefactLevelLow = new JToggleButton(RxText.L_LOW);
        m_ArtefactLevelMid = new JToggleButton(RxText.L_MID);
        m_ArtefactLevelHigh = new JToggleButton(RxText.L_HIGH);

        ButtonGroup group = new ButtonGroup();
        group.add(m_ArtefactLevelNone);
        group.add(m_ArtefactLevelLow);
        group.add(m_ArtefactLevelMid);
        group.add(m_ArtefactLevelHigh);

        // The toggle matching the stored default level is preselected, and unknown values select
        // Low. In elimination mode none is preselected, and the None toggle is disabled further
        // down.
        if (!m_ArtefactElim) {
            switch (m_DefaultArtefactSelection) {
                case 0:
                    m_ArtefactLevelNone.setSelected(true);
                    break;
                case 1:
                default:
                    m_ArtefactLevelLow.setSelected(true);
                    break;
                case 2:
                    m_ArtefactLevelMid.setSelected(true);
                    break;
                case 3:
                    m_ArtefactLevelHigh.setSelected(true);
                    break;
            }
        }

        pairPnl.add(artefactLabel);
        pairPnl.add(Box.createHorizontalStrut(4));
        pairPnl.add(m_ArtefactLevelNone);
        pairPnl.add(m_ArtefactLevelLow);
        pairPnl.add(m_ArtefactLevelMid);
        pairPnl.add(m_ArtefactLevelHigh);

        m_ArtefactLevelNone.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
        m_ArtefactLevelLow.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        m_ArtefactLevelMid.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        m_ArtefactLevelHigh.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);

        pairPnl.add(Box.createHorizontalStrut(16));

        JPanel artefactPairPnl = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        artefactPairPnl.setOpaque(false);
        JPanel tmpROPnl = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        tmpROPnl.setOpaque(false);
        tmpROPnl.add(m_HUCorrectionCB);
        tmpROPnl.add(m_NoiseFilterCB);
        artefactPairPnl.add(tmpROPnl);
        artefactPairPnl.add(m_AutoCloseCB);
        artefactPairPnl.setAlignmentY(CENTER_ALIGNMENT);
        pairPnl.add(artefactPairPnl);

        m_TimeRemaining = new JLabel();
        if (!m_ImpressionMode) {
            pairPnl.add(Box.createHorizontalGlue());
            pairPnl.add(m_TimeRemaining);
        } else {
            artefactPairPnl.add(m_TimeRemaining);
        }

        pairPnl.add(Box.createHorizontalStrut(4));
        dlgPanel.add(pairPnl);

        dlgPanel.add(PanelFactory.createFillerY());
        dlgPanel.add(PanelFactory.createFillerY());
        dlgPanel.add(m_ProgressBarImages);
        dlgPanel.add(PanelFactory.createFillerY());
        dlgPanel.add(PanelFactory.createFillerY());
        dlgPanel.add(m_ProgressBarPct);
        dlgPanel.add(PanelFactory.createFillerY());
        dlgPanel.add(PanelFactory.createFillerY());
        dlgPanel.add(Box.createVerticalStrut(8));
        JPanel okCancelPanel = createOkCancelPanel();
        dlgPanel.add(okCancelPanel);

        PanelFactory.setDockedLookAndFeel(startc);
        PanelFactory.createRoundShadedBorder(startc);
        startc.putClientProperty("CYREREX_PLAIN_BUTTON", true);

        // The Start button exists only when capture is not automatic, that is in model capture
        // mode.
        if (!m_AutoCapture) {
            okCancelPanel.add(startc, 0);
        }
        startc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Capture options are frozen once capture starts, because the thresholds and flags
                // have already been sent.
                startc.setEnabled(false);
                m_HUCorrectionCB.setEnabled(false);
                m_NoiseFilterCB.setEnabled(false);

                m_ArtefactLevelNone.setEnabled(false);
                m_ArtefactLevelLow.setEnabled(false);
                m_ArtefactLevelMid.setEnabled(false);
                m_ArtefactLevelHigh.setEnabled(false);

                if (m_ImpressionMode) {
                    m_ImpressionDisclaimer.setVisible(false);

                    double threshold = 0;

                    // Same level mapping as the constructor: None gives 0, Low 8000, Mid 4000,
                    // High 3500, each divided by 32767 before sending.
                    if (!m_ArtefactLevelNone.isSelected()) {
                        threshold = 8000;
                        if (m_ArtefactLevelMid.isSelected()) {
                            threshold = 4000;
                        }
                        if (m_ArtefactLevelHigh.isSelected()) {
                            threshold = 3500;
                        }
                    }

                    // A non-negative threshold is replaced by the selected material's calibrated
                    // value, and m_ImpressionThreshold keeps it so handleImpression imports a
                    // model. A negative value is passed unchanged, which starts a calibration.
                    double calibThresh = m_ImpressionThreshold;
                    if (m_ImpressionThreshold >= 0) {
                        int index = m_MaterialsCB.getSelectedIndex();
                        if (index >= 0 && index < m_MaterialsCB.getItemCount()) {
                            calibThresh = m_Calibs.get(index).m_MaterialThreshold;
                            m_ImpressionThreshold = calibThresh;
                        }
                    }

                    System.out.println("CBCTCaptureDlg:Starting Impression Capture with threshold:" + calibThresh);

                    m_NORREVIA.captureNewImageImpression(m_Host, m_Port, true, threshold / 32767., 1, true, calibThresh);
                } else if (!m_ArtefactLevelNone.isSelected()) {
                    double threshold;

                    threshold = 8000;
                    if (m_ArtefactLevelMid.isSelected()) {
                        threshold = 4000;
                    }
                    if (m_ArtefactLevelHigh.isSelected()) {
                        threshold = 3500;
                    }

                    m_NORREVIA.captureNewImageWithArtefact(m_Host, m_Port, true, threshold / 32767.);
                } else {
                    // With level None an ordinary capture is written to the temp file path.
                    m_NORREVIA.captureNewImage(m_FileName, m_Host, m_Port);
                }
            }
        });
        // Changes the artefact level during a session. Re-clicking the active level returns early,
        // otherwise the driver receives the new threshold at once and the slider follows. Example:
        // Mid sends 4000 / 32767 ≈ 0.122 and moves the slider to 4000; None turns removal off.
        AbstractAction radioAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                boolean changed = false;

                if (m_ArtefactLevelNone.isSelected()) {
                    if (m_DefaultArtefactSelection == 0) {
                        return;
                    }
                    m_DefaultArtefactSelection = 0;
                    changed = true;
                }
                if (m_ArtefactLevelLow.isSelected()) {
                    if (m_DefaultArtefactSelection == 1) {
                        return;
                    }
                    m_DefaultArtefactSelection = 1;
                    changed = true;
                }
                if (m_ArtefactLevelMid.isSelected()) {
                    if (m_DefaultArtefactSelection == 2) {
                        return;
                    }
                    m_DefaultArtefactSelection = 2;
                    changed = true;
                }
                if (m_ArtefactLevelHigh.isSelected()) {
                    if (m_DefaultArtefactSelection == 3) {
                        return;
                    }
                    m_DefaultArtefactSelection = 3;
                    changed = true;
                }

                if (changed) {
                    if (m_DefaultArtefactSelection > 0) {
                        double threshold = 8000;
                        if (m_DefaultArtefactSelection == 2) {
                            threshold = 4000;
                        }
                        if (m_DefaultArtefactSelection == 3) {
                            threshold = 3500;
                        }

                        m_NORREVIA.setNewArtefactThreshold(true, threshold / 32767.);
                        if (m_ArtefactSlider != null) {
                            m_ArtefactSlider.setValue((int) threshold);
                        }
                    } else {
                        m_NORREVIA.setNewArtefactThreshold(false, 0);
                    }
                }
            }
        };

        m_ArtefactLevelNone.addActionListener(radioAction);
        m_ArtefactLevelLow.addActionListener(radioAction);
        m_ArtefactLevelMid.addActionListener(radioAction);
        m_ArtefactLevelHigh.addActionListener(radioAction);

        m_ButtonOK.setText(RxText.L_DONE);

        PanelFactory.setDockedLookAndFeel(dlgPanel);
        m_ArtefactLevelNone.setForeground(Color.BLACK);
        m_ArtefactLevelLow.setForeground(Color.BLACK);
        m_ArtefactLevelMid.setForeground(Color.BLACK);
        m_ArtefactLevelHigh.setForeground(Color.BLACK);

        m_ProgressBarPct.setForeground(LAFConstants.TAB_BLUE);
        m_ProgressBarImages.setForeground(LAFConstants.TAB_BLUE);
        m_OutermostPanel.add(dlgPanel);
        // A single StatusThread instance is reused for every status callback; statusChanged stores
        // the latest values in it and posts it to the event queue.
        m_StatusThread = new StatusThread();

        if (!m_ArtefactElim) {

            setSize(new Dimension(1024, 768));
        } else {
            // Elimination mode uses a short dialog without preview.
            setSize(new Dimension(1024, 308));
            m_ArtefactLevelNone.setEnabled(false);
            PanelFactory.setDockedLookAndFeel(m_ArtefactElimButton);
            PanelFactory.createRoundShadedBorder(m_ArtefactElimButton);
            m_ArtefactElimButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        }

        // determine the line height for scrolling to the end of the textarea
        Font areaFont = getFont();
        // The measured line height makes the scroll-to-end rectangles land on the last line.
        if (areaFont != null) {
            m_TextHeight = getFontMetrics(areaFont).getHeight();
        }

        setLocationRelativeTo(m_FrameOwner);

    }

    /**
     * Returns the cached list when loaded. Otherwise it reads impression_calibs.xml from the
     * server and decodes it only if BeanXmlCheck accepts the bytes for the LinkedList and
     * MaterialCalib classes. A fetch error sets m_CalibsFetchFailed; a rejected or undecodable
     * file, or an empty list, is replaced by four built-in demo materials, which are cached but
     * not saved here.
     */
    public LinkedList<MaterialCalib> getCalibs() {
        if (m_Calibs != null) {
            return m_Calibs;
        }

        LinkedList<MaterialCalib> calibs = new LinkedList<MaterialCalib>();

        byte[] bytes = null;

        try {
            bytes = m_Module.m_BaseProxy.getSysFile("impression_calibs.xml");

        } catch (Exception ex) {
            m_CalibsFetchFailed = true;
            ex.printStackTrace(System.out);
        }

        if (bytes != null && BeanXmlCheck.isAllowed(bytes, LinkedList.class, MaterialCalib.class)) {
            try {
                ByteArrayInputStream inBytes = new ByteArrayInputStream(bytes);
                XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBytes));

                calibs = (LinkedList) d.readObject();
                d.close();
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

        if (calibs.size() > 0) {
            System.out.println("CBCTCaptureDlg:getCalibs:read calibs:" + calibs.size());
            m_Calibs = calibs;
            return calibs;
        } else {
            MaterialCalib calib1 = new MaterialCalib();
            calib1.setMaterialName("DEMO_Heraeus Flexitime Monophase");
            calib1.setMaterialThreshold(1008);

            MaterialCalib calib2 = new MaterialCalib();
            calib2.setMaterialName("DEMO_Coltene Whaledent Affinis MonoBody");
            calib2.setMaterialThreshold(626);

            MaterialCalib calib3 = new MaterialCalib();
            calib3.setMaterialName("DEMO_Danville First Quarter Monophase");
            calib3.setMaterialThreshold(762);

            MaterialCalib calib4 = new MaterialCalib();
            calib4.setMaterialName("DEMO_Plaster Cast");
            calib4.setMaterialThreshold(2005);

            calibs.add(calib1);
            calibs.add(calib2);
            calibs.add(calib3);
            calibs.add(calib4);

            m_Calibs = calibs;

            return calibs;
        }

    }

    /**
     * Expects the new material at the end of the list: its name is appended to the combo box,
     * selected, and the whole list saved.
     */
    public void updateCalibs(LinkedList<MaterialCalib> calibs) {
        m_Calibs = calibs;
        final String lastName = new String(calibs.getLast().m_MaterialName);
        m_MaterialsCB.addItem(lastName);

        m_MaterialsCB.setSelectedItem(lastName);

        saveCalibs(calibs);
    }

    /**
     * Stores the calibrations on the server as impression_calibs.xml, unless the stored ones could
     * not be read.
     */
    private void saveCalibs(LinkedList<MaterialCalib> calibs) {
        // Saving is skipped after a failed fetch, so entries that could not be read are not
        // replaced by the defaults.
        if (m_CalibsFetchFailed) {
            System.out.println("CBCTCaptureDlg:stored calibs could not be read, not saving calibs");
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XMLEncoder e = new XMLEncoder(new BufferedOutputStream(bos));
        e.writeObject(calibs);
        // close() flushes the buffered encoder into the byte stream; taking the bytes before
        // closing would give incomplete XML.
        e.close();
        try {
            m_Module.m_BaseProxy.saveSysFile("impression_calibs.xml", bos.toByteArray());
        } catch (Exception ex) {
            System.out.println("CBCTCaptureDlg:Unable to save calibs:" + ex);
        }
    }

    /**
     * Creates the panel for the artefact elimination info.
     */
    private JPanel createArtefactElimPanel() {
        // Builds the threshold row: a label, a slider with its value label and the Apply button.
        // Moving the slider restores the controller's lookup table and colours every entry above
        // the threshold red. Example: at 3900 entries 3901 and up turn red, and the image view is
        // told the table changed.
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        JLabel usedPos = new JLabel(ResImg3D.L_CBCT_CAPTURE_THRESHOLD);
        panel.add(usedPos);

        m_ArtefactLabel = new JLabel();
        m_ArtefactSlider = new JSlider();
        m_ArtefactSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent arg0) {
                int threshold = m_ArtefactSlider.getValue();
                m_ArtefactLabel.setText(Integer.toString(threshold));
                m_ArtefactCtrl.refreshLookupTable();
                int[] lookupTable = m_ArtefactCtrl.getLookupTable();
                int redColor = Color.RED.getRGB();
                for (int i = 0; i < lookupTable.length; ++i) {
                    if (i > threshold) {
                        lookupTable[i] = redColor;
                    }
                }
                m_ArtefactCtrl.lookupTableChanged();
            }
        });
        // Re-reconstruction may go down to 0 (the constructor sets 0 before applying); plain
        // elimination starts at 1000. Both end at 8191.
        if (m_ArtefactCtrl.reReconstruct()) {
            m_ArtefactSlider.setMinimum(0);
        } else {
            m_ArtefactSlider.setMinimum(1000);
        }
        m_ArtefactSlider.setMaximum(8191);
        m_ArtefactLabel.setText(Integer.toString(m_DefaultArtefactLevel));
        m_ArtefactSlider.setValue(m_DefaultArtefactLevel);
        panel.add(PanelFactory.createFillerX());
        panel.add(m_ArtefactSlider);
        panel.add(PanelFactory.createFillerX());
        panel.add(m_ArtefactLabel);
        panel.add(Box.createHorizontalGlue());

        AbstractAction applyAction = new AbstractAction(RxText.L_APPLY) {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // The slider value is sent as a fraction of 32767; the default 3900 becomes about
                // 0.119.
                double value = m_ArtefactSlider.getValue() / 32767.;
                RxLogWriter.writeLogMsg("Re-reconstructing image with artefact level " + value + "  " + m_DatasetID, true);
                m_ArtefactElimButton.setEnabled(false);
                if (m_DatasetID == null) {
                    String msg = ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID;
                    showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                    onCancel();
                    return;
                } else if (m_oldArtefactRemoval) {
                    RxLogWriter.writeLogMsg("Old Reconstruction PC SW");
                    m_NORREVIA.rereconstruction(m_Host, m_Port, true, value, m_DatasetID);
                } else {
                    // Plain elimination queues with useCase -1 and HU correction on;
                    // re-reconstruction turns that flag off and sets useCase to 1 or 0 from the
                    // controller's HU correction choice.
                    int useCase = -1;
                    boolean useHUCorrection = true;
                    if (m_ArtefactCtrl.reReconstruct()) {
                        useHUCorrection = false;
                        if (m_ArtefactCtrl.useHUCorrection()) {
                            useCase = 1;
                        } else {
                            useCase = 0;
                        }
                    }
                    int result = m_NORREVIA.addToArtefactRemovalQueue(m_DatasetID, value, false, useCase, useHUCorrection);
                    // A negative result is treated as missing data: the user is told, the button
                    // is enabled again and cancel is invoked.
                    if (result < 0) {
                        RxLogWriter.writeLogMsg("Failed to add to artefact removal queue: " + m_DatasetID);
                        String msg = ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_DATA;
                        showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                        m_ArtefactElimButton.setEnabled(true);
                        onCancel();
                        return;
                    } else {
                        RxLogWriter.writeLogMsg("added to artefact removal queue: " + m_DatasetID);
                        // One poller per queued job; its constructor starts the thread.
                        new ArtefactUpdater(1);
                    }
                }
                if (m_ArtefactCtrl.reReconstruct()) {
                    String msg = ResImg3D.MSG_FRAMESET_RECONSTRUCT + "\n";
                    addStatusString(msg);
                    if (m_ArtefactCtrl.useHUCorrection()) {
                        addStatusString("Using HU Correction\n");
                    } else {
                        addStatusString("HU Correction Disabled\n");
                    }
                } else {
                    String msg = ResImg3D.MSG_CBCT_CAPTURE_LONG_TIME + "\n";
                    addStatusString(msg);
                }

            }
        };
        m_ArtefactElimAction = applyAction;

        m_ArtefactElimButton = new JButton(applyAction);
        panel.add(m_ArtefactElimButton);
        return panel;
    }

    /**
     * Averages each bins-by-bins block of 8-bit pixels into one output pixel, with integer
     * division. Example with bins 2: output (0,0) is the mean of src[0], src[1], src[scanLength]
     * and src[scanLength + 1]. src must hold dsty * bins rows of scanLength bytes with scanLength
     * of at least dstx * bins, or indexing goes out of bounds.
     */
    public byte[] doBinning(byte[] src, int scanLength, int dstx, int dsty, int bins) {

        int dstlen = dstx * dsty;
        byte[] dst = new byte[dstlen];

        for (int y = 0; y < dsty; y++) {
            for (int x = 0; x < dstx; x++) {
                int val = 0;
                for (int i = 0; i < bins; i++) {
                    for (int j = 0; j < bins; j++) {
                        int coord = ((bins * y) + i) * scanLength + (bins * x) + j;
                        val += src[coord] & 0xff;
                    }
                }
                dst[y * dstx + x] = (byte) (((val / (bins * bins)) & 0xff));

            }
        }
        return dst;
    }

    @Override
    public void setImage(int id, int w, int h, short[] img, int sf) {
        // Panel id 0 is the left preview and 1 the right; any other id is not displayed.
        switch (id) {
            case 0:
                m_PreviewPanelLeft.setImage(img, w, h);
                break;
            case 1:
                m_PreviewPanelRight.setImage(img, w, h);

                break;
            default:
                break;
        }

        // sf 1 and sf 0 also store the 16-bit pixels as a 2D image; img needs at least w * h
        // samples for the copy. sf 1 keeps the saved image for done() to attach DAP, while sf 0
        // clears the reference at once. Other sf values are display-only.
        if (sf == 1) {
            try {
                System.out.println("CBCTCaptureDlg:setImage:type 1");

                BufferedImage iimg = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
                System.arraycopy(img, 0, ((DataBufferUShort) iimg.getRaster().getDataBuffer()).getData(), 0, w * h);

                save2DImageToDB(iimg);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        } else if (sf == 0) {
            System.out.println("CBCTCaptureDlg:setImage:type 0");

            try {
                System.out.println("CBCTCaptureDlg:setImage:type 0");

                BufferedImage iimg = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
                System.arraycopy(img, 0, ((DataBufferUShort) iimg.getRaster().getDataBuffer()).getData(), 0, w * h);

                save2DImageToDB(iimg);
                m_Saved2DImage = null;
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }
        }
    }

    /**
     * Shows the stored frame at the scroll bar position in the right panel; a position without a
     * stored frame leaves the panel unchanged, and the dialog is repainted either way.
     */
    public void onPreviewScrolled() {
        if (m_scanImages != null) {
            int index = m_PreviewScrollBar.getValue();
            if (index < m_scanImages.length && m_scanImages[index] != null) {
                try {
                    this.m_PreviewPanelRight.setImage(m_scanImages[index], m_previewWidth, m_previewHeight);
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        }
        repaint();
    }

    @Override
    public void setScanImage(int scanNumber, int w, int h, byte[] img) {
        if (!m_FramePreview) {
            return;
        }
        if (scanNumber == 0) {
            m_scanImages = new byte[m_NORREVIA.getNumberOfFrames()][];
            m_previewWidth = w;
            m_previewHeight = h;
            m_HUCorrectionCB.setEnabled(false);
            m_NoiseFilterCB.setEnabled(false);

            m_ArtefactLevelNone.setEnabled(false);
            m_ArtefactLevelLow.setEnabled(false);
            m_ArtefactLevelMid.setEnabled(false);
            m_ArtefactLevelHigh.setEnabled(false);

            if (m_FrameShow != null) {
                m_FrameShow.killMe();
                m_FrameShow = null;
            }

        }
        if (scanNumber < m_scanImages.length) {
            m_scanImages[scanNumber] = img;
            m_PreviewScrollBar.setMaximum(scanNumber);

            if (scanNumber > 0) {
                m_PreviewScrollBar.setValue((int) (scanNumber / 2.0 + 0.5));
            }
        }

        try {

            this.m_PreviewPanelLeft.setImage(img, w, h);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        // The dialog is re-centred on its owner for every frame.
        setLocationRelativeTo(m_FrameOwner);
    }

    /**
     * Background animation that sweeps the stored frames forward and then backward in the left
     * panel, 10 ms per frame, until killMe is called or the driver is released. Both conditions
     * are checked only between full sweeps, so stopping can lag by up to two passes over the
     * frames.
     */
    public class FrameShow extends Thread {

        boolean first = true;
        boolean exit = false;

        public void killMe() {
            exit = true;
        }

        public FrameShow() {
        }

        @Override
        public void run() {
            setPriority(MAX_PRIORITY);
            while (m_NORREVIA != null && !exit) {
                try {
                    if (m_scanImages == null) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    // The right panel is filled once, on the first sweep after frames exist.
                    if (first) {
                        first = false;
                        onPreviewScrolled();
                    }
                    for (int i = 0; i < m_scanImages.length; i++) {
                        if (m_scanImages[i] != null) {
                            m_PreviewPanelLeft.setImage(m_scanImages[i], m_previewWidth, m_previewHeight);
                        }
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    for (int i = m_scanImages.length - 1; i >= 0; i--) {
                        if (m_scanImages[i] != null) {
                            m_PreviewPanelLeft.setImage(m_scanImages[i], m_previewWidth, m_previewHeight);
                        }
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }

        }
    }

    @Override
    public void setColorImage(int id, int w, int h, int[] img) {
        switch (id) {
            case 0:
                m_PreviewPanelLeft.setColorImage(img, w, h);
                break;
            case 1:
                m_PreviewPanelRight.setColorImage(img, w, h);
                break;
            default:
                break;
        }
    }

    @Override
    public void statusChanged(StatusType id, int val) {

        m_stitchingInfos = m_NORREVIA.getStitshingInfos();

        // volumeReady saves the volume at stitching index val and marks it saved; the flags array
        // defaults to four entries when no count has been reported.
        if (id == StatusType.volumeReady) {
            m_stitchingInfos = m_NORREVIA.getStitshingInfos();
            getVolume(false, val);
            m_savedVolumes++;
            if (m_savedIdx == null) {
                m_savedIdx = new boolean[4];
            }
            m_savedIdx[val] = true;

        } else if (id == StatusType.TotalVolumes) {
            // The flag array is sized from the reported count only when it does not exist yet.
            m_totalVolumes = val;
            if (m_savedIdx == null) {
                m_savedIdx = new boolean[m_totalVolumes];
            }
        } else if (id == StatusType.CurrentVolume) {
            m_currentVolume = val;
        } else if (id == StatusType.ExposureProgramNumber) {
            m_exposureProgram = val;
        } else if (id == StatusType.GeneralStatus) {
            // Reaching the Reconstruction state starts one FrameShow when frame preview is on.
            if (val == GeneralStatusValue.Reconstruction.ordinal()) {
                if (m_FrameShow == null && m_FramePreview) {
                    m_FrameShow = new FrameShow();
                    m_FrameShow.start();
                }
            }
        } else if (id == StatusType.ProMaxStatus) {
            // Once the exposure is armed the reconstruction options are locked, as their values
            // are already in effect.
            if (val == ProMaxStatusValue.ReadyPressed.ordinal()) {
                // disable hu gain correction checkbox here
                System.out.println("CBCTCaptureDlg:statusChanged:ready pressed, disabling HU Correction CheckBox");
                m_HUCorrectionCB.setEnabled(false);
                m_NoiseFilterCB.setEnabled(false);

            }
        }
        // The display part runs later on the event thread through the shared StatusThread, which
        // reads the values set here.
        if (m_StatusThread != null) {
            m_StatusThread.setStatus(id, val);
            EventQueue.invokeLater(m_StatusThread);
        }
    }

    @Override
    public void userActionNeededToProceed(int errorCode, String more) {
        if (! EventQueue.isDispatchThread()) {
            final String msg = more;
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDlg(msg, JOptionPane.PLAIN_MESSAGE);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
        } else {
            showMessageDlg(more, JOptionPane.PLAIN_MESSAGE);
        }
    }

    @Override
    public void error(int errorCode, String more) {
        final String msg = more;
        RxLogWriter.writeLogMsg("\nFailed to capture CBVT image  ", true);
        RxLogWriter.writeLogMsg(msg, true);
        if (! EventQueue.isDispatchThread()) {
            showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
        } else {
            showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
        }
        if (m_ArtefactCtrl != null) {
            // force a re-refresh of the lookup table
            m_ArtefactCtrl.refreshLookupTable();
            m_ArtefactCtrl.lookupTableChanged();
        }
        m_ReturnValue = 2;
        dispose();
    }

    @Override
    public void done() {
        if (m_NORREVIA.wasIt2DImage()) {
            m_NORREVIA.writeLogMessage("CBCTCaptureDlg: 2D image finished");
            if (m_Saved2DImage != null && m_Saved2DImage.getCImage().getImageID() > 0) {

                LinkedList<ImageParam> ip = new LinkedList<ImageParam>();
                LinkedList<P3DParam> plvl = m_NORREVIA.getP3DParams();

                if (plvl != null && !plvl.isEmpty()) {
                    for (final P3DParam p : plvl) {
                        if (p.paramTag == DidapiParams.DIDAPI_PTAG_DAP) {
                            ImageParam ip2 = new ImageParam();
                            ip2.setParamNumber(p.paramTag);
                            if (p.stringValue == null) {
                                System.out.println("CBCTCaptureDlg:done:got DAP parameter from NORREVIA:" + p.doubleValue);
                                ip2.setDoubleValue(p.doubleValue);
                            } else {
                                ip2.setStringValue(p.stringValue);
                            }
                            ip.add(ip2);
                        }
                    }
                }
                if (!ip.isEmpty()) {
                    System.out.println("CBCTCaptureDlg:done:adding DAP parameter to previously saved image:" + m_Saved2DImage.getCImage().getImageID() + ":" + ip.getFirst().getDoubleValue() + ":" + ip.size());
                    try {
                        LinkedList<ImageParam> imgParams = m_Saved2DImage.getCImage().getImageParams();

                        LinkedList<ImageParam> rmParams = new LinkedList<ImageParam>();
                        for (final ImageParam p : imgParams) {
                            if (p.getParamNumber() == DidapiParams.DIDAPI_PTAG_DAP) {
                                rmParams.add(p);
                            }
                        }
                        if (!rmParams.isEmpty()) {
                            System.out.println("CBCTCaptureDlg:done:removing old DAP parameters:" + rmParams.size());
                            imgParams.removeAll(rmParams);
                        }

                        ip.getFirst().setImageID(m_Saved2DImage.getCImage().getImageID());

                        imgParams.addAll(ip);
                        m_Saved2DImage.getCImage().setImageParams(imgParams);

                        m_ImagingProxy.updateImageParam(ip.getFirst());
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                    }
                }
            }
        }
        if (m_Saved2DImage != null) {
            m_Saved2DImage = null;
        } else if ((m_totalVolumes <= 1) && (m_savedVolumes <= 0)) {
            final String msg = ResImg3D.MSG_CBCT_CAPTURE_DATA_DOWNLOADED + "\n";

            addStatusString(msg);
            m_NORREVIA.writeLogMessage(msg);

            long startSaving = System.currentTimeMillis();

            m_ButtonCancel.setEnabled(false);
            if (! EventQueue.isDispatchThread()) {
                try {
                    EventQueue.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            // Disable the cancel button to make sure
                            // the capture cannot be cancelled since the
                            // data has already been downloaded
                            m_ButtonCancel.setEnabled(false);
                        }
                    });
                } catch (Throwable th) {

                }
            }
            // Elimination mode first asks the driver to fetch the older reconstruction for the
            // dataset before saving.
            if (m_ArtefactElim) {
                m_NORREVIA.getolderReconstruction(m_Host, m_Port, m_DatasetID);
            }

            saveImageToDB();

            long startMPPS = System.currentTimeMillis();

            long timeSavingTillNow = (int) (startSaving - m_StartTime);
            long savingTime = (int) (startMPPS - startSaving);

            String msg2 = "\n" + RxText.L_DONE.toUpperCase() + "\n";

            addStatusString(msg2);

            // Model capture continues with calibration storage or STL import only after the volume
            // record exists.
            if (m_ImpressionMode) {
                handleImpression();
            }
        } else {
            m_NORREVIA.writeLogMessage("m_exposureProgram = " + m_exposureProgram + "m_totalVolumes = " + m_totalVolumes);

            // Multi-volume sessions normally save each volume on volumeReady; one more save runs
            // here only if fewer were saved than reported. Example: 2 reported and 1 saved leads
            // to one saveImageToDB call.
            if (m_savedVolumes < m_totalVolumes) {

                saveImageToDB();

            }
        }

        // The OK button and auto-close are always handled on the event thread, whichever branch
        // ran.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                m_StatusArea.setBackground(Color.WHITE);
                m_ButtonOK.setEnabled(true);
                if (m_AutoCloseCB.isVisible() && m_AutoCloseCB.isSelected()) {
                    onOK();
                }
            }
        });

    }

    /**
     * Tells whether a surface-scan volume is among the session's volumes, from the exposure
     * program and the reported count. Example: program 201 needs at least 3 volumes, 202 at least
     * 4, and program 200 at least 2. Unlisted programs, and a count of -1, give false.
     */
    public boolean isProFacePartOfTheSession() {
        switch (m_exposureProgram) {
            case 200:
            case 210:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
                if (m_totalVolumes >= 2) {
                    return true;
                } else {
                    return false;
                }
            case 201:
            case 203:
            case 206:
            case 225:
            case 226:
                if (m_totalVolumes >= 3) {
                    return true;
                } else {
                    return false;
                }
            case 202:
                if (m_totalVolumes >= 4) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;

        }
    }

    /**
     * Builds and stores one volume, or the surface image, for stitching index idx. With reReco
     * true it uses the dataset id instead of the stitching id, and the 3D part is saved
     * unconditionally.
     */
    private void getVolume(boolean reReco, int idx) {
        ImageInfo ii = new ImageInfo();
        ii.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            ii.setUpdatedBy(m_CUser.getPersonID());
            ii.setOperatorID(m_CUser.getPersonID());
        }

        ii.setImageType(5);
        ii.setImageSubType(1);

        ii.setBitDepth(16);
        ii.setImageFormat("dcm");
        ii.setImageSource(1);

        boolean triangleTableIsSupported = false;

        LinkedList<ImageParam> ip = new LinkedList<ImageParam>();
        LinkedList<P3DParam> plvl;
        // A capture fetches parameters by stitching id; re-reconstruction fetches them by dataset
        // id.
        if (!reReco) {
            plvl = m_NORREVIA.getParams(m_stitchingInfos[idx].id(), true);
        } else {
            plvl = m_NORREVIA.getParams(m_DatasetID, false);
        }
        String swversion = "1.0.0.0";

        // The 501-voxel defaults are used only when the parameters carry no size.
        int xWidth = 501;
        int yHeight = 501;
        int zSlices = 501;
        int kVoltage = 0;
        int exposureTime = 0;
        double movement = -1.0d;
        if (plvl != null && !plvl.isEmpty()) {
            for (final P3DParam p : plvl) {
                // DAP is dropped for plain elimination, and the artefact-removal-used flag is
                // dropped when re-reconstructing; every other parameter is copied to the image.
                if (m_ArtefactElim && !m_ArtefactCtrl.reReconstruct()) {
                    if (p.paramTag == DidapiParams.DIDAPI_PTAG_DAP) // (no DAP for artefact elimination)
                    {
                        continue;
                    }
                }
                if (m_ArtefactCtrl != null && m_ArtefactCtrl.reReconstruct()) {
                    if (p.paramTag == DidapiParams.DIDAPI_PTAG_ARTEFACT_REMOVAL_USED) {
                        continue;
                    }
                }
                ImageParam ip2 = new ImageParam();
                ip2.setParamNumber(p.paramTag);
                if (p.paramTag == 121) {
                    swversion = p.stringValue;
                } else if (p.paramTag == 611) {
                    // Tag 611 is scaled by 1000 and rounded, so 0.2 becomes 200.
                    ii.setPixelSize((int) (p.doubleValue * 1000 + 0.5d));
                } else if (p.paramTag == 612) {
                    xWidth = (int) (p.doubleValue);
                } else if (p.paramTag == 613) {
                    yHeight = (int) (p.doubleValue);
                } else if (p.paramTag == 614) {
                    zSlices = (int) (p.doubleValue);
                } else if (p.paramTag == 636) {
                    if (p.doubleValue > 0.0) {
                        triangleTableIsSupported = true;
                    }
                } else if (p.paramTag == 639) {
                    // Tag 639 carries the movement value judged below; without it the value stays
                    // -1 and no movement message is written.
                    movement = p.doubleValue;
                }
                if (p.stringValue == null) {
                    ip2.setDoubleValue(p.doubleValue);
                } else {
                    ip2.setStringValue(p.stringValue);
                }
                ip.add(ip2);

            }
        }
        // Demo path: size and pixel size come from the loaded image. kV, mA, exposure time and DAP
        // fall back to string attributes when the parameter is negative, an unparsable attribute
        // leaves the value negative, and only positive values are added.
        if (m_DemoRawData != null && m_SavedImage != null) {

            ii.setPixelSize(m_SavedImage.getImageInfo().getPixelSize());
            {
                xWidth = m_SavedImage.getRawImage().getWidth();
                yHeight = m_SavedImage.getRawImage().getHeight();
                zSlices = m_SavedImage.getRawImage().getNumFrames();
                ImageParam ip2 = new ImageParam();
                ip2.setParamNumber(DidapiParams.DIDAPI_PTAG_3D_REC_PC_IMAGE_ID);
                ip2.setStringValue(m_stitchingInfos[idx].id());
                ip.add(ip2);

                double dblval = m_SavedImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_KV);
                if (dblval < 0) {
                    try {
                        dblval = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_VOLTAGE, ""));
                    } catch (NumberFormatException nfex) {
                    }
                }
                double dblval2 = m_SavedImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_MA);
                if (dblval2 < 0) {
                    try {
                        dblval2 = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_CURRENT, ""));
                    } catch (NumberFormatException nfex) {
                    }
                }
                double dblval3 = m_SavedImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_EXPTIME);
                if (dblval3 < 0) {
                    try {
                        dblval3 = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_EXP_TIME, ""));
                    } catch (NumberFormatException nfex) {
                    }
                }
                double dblval4 = m_SavedImage.getDoubleParam(DidapiParams.DIDAPI_PTAG_DAP);
                if (dblval4 < 0) {
                    try {
                        dblval4 = Double.parseDouble(m_SavedImage.getStringAttrib(CImage.AT_DAP, ""));
                    } catch (NumberFormatException nfex) {
                    }
                }
                String serialStr = m_SavedImage.getStringParam(DidapiParams.DIDAPI_PTAG_SENSOR_SERIALNUMBER);
                if (serialStr == null) {
                    serialStr = m_SavedImage.getStringAttrib(CImage.AT_DETECTOR_ID);
                }
                if (serialStr != null) {
                    ImageParam ip22 = new ImageParam();
                    ip22.setParamNumber(DidapiParams.DIDAPI_PTAG_SENSOR_SERIALNUMBER);
                    ip22.setStringValue(serialStr);
                    ip.add(ip22);
                }
                if (dblval4 > 0) {
                    ImageParam ip22 = new ImageParam();
                    ip22.setParamNumber(DidapiParams.DIDAPI_PTAG_DAP);
                    ip22.setDoubleValue(dblval4);
                    ip.add(ip22);
                }
                if (dblval > 0) {
                    ImageParam ip22 = new ImageParam();
                    ip22.setParamNumber(DidapiParams.DIDAPI_PTAG_KV);
                    ip22.setDoubleValue(dblval);
                    ip.add(ip22);
                }
                if (dblval2 > 0) {
                    ImageParam ip22 = new ImageParam();
                    ip22.setParamNumber(DidapiParams.DIDAPI_PTAG_MA);
                    ip22.setDoubleValue(dblval2);
                    ip.add(ip22);
                }
                if (dblval3 > 0) {
                    ImageParam ip22 = new ImageParam();
                    ip22.setParamNumber(DidapiParams.DIDAPI_PTAG_EXPTIME);
                    ip22.setDoubleValue(dblval3);
                    ip.add(ip22);
                }
            }
        }
        {
            // Magnification 100 is always added for volumes.
            ImageParam mgyParam = new ImageParam();
            mgyParam.setParamNumber(DidapiParams.DIDAPI_PTAG_MAGNIFICATION);
            mgyParam.setDoubleValue(100);
            ip.add(mgyParam);
        }

        RawImage ri = null;

        if (!reReco) {
            // Prefers the slice array from getData2D; when that is null, the flat data or, in the
            // demo, the file's pixels are used. Surface-only indices get no raw image.
            if (m_stitchingInfos[idx].contains3D()) {
                short[][] tmp = m_NORREVIA.getData2D(m_stitchingInfos[idx].id(), true);

                if (tmp == null) {
                    if (m_DemoRawData != null) {
                        ri = new RawImage(xWidth, yHeight, zSlices, m_DemoRawData, null);
                    } else {
                        ri = new RawImage(xWidth, yHeight, zSlices, m_NORREVIA.getData(m_stitchingInfos[idx].id(), true), null);
                    }
                } else {
                    ri = new RawImage(xWidth, yHeight, zSlices, tmp, null);
                    tmp = null;
                }
            }
        } else {
            short[][] tmp = m_NORREVIA.getData2D(m_DatasetID, false);

            if (tmp == null) {
                ri = new RawImage(xWidth, yHeight, zSlices, m_NORREVIA.getData(m_DatasetID, false), null);
            } else {
                ri = new RawImage(xWidth, yHeight, zSlices, tmp, null);
                tmp = null;
            }

        }

        CImage ci = null;
        int swmajor = 1;
        int swminor = 0;
        if (swversion != null) {
            String strarr[] = swversion.split("[.]");
            if (strarr != null && strarr.length >= 2) {
                swmajor = new Integer(strarr[0]);
                swminor = new Integer(strarr[1]);
            }
        }
        int swver = 0;

        try {
            // insert image and show exceptions on screen to make them visible to user
            if (reReco || m_stitchingInfos[idx].contains3D()) {

                // create the image transfer object
                ci = new CImage(ii, null);
                ci.setRawImage(ri);
                ci.setImageParams(ip);
                if (m_CUser != null) {
                    ci.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
                }
                if (isProFacePartOfTheSession()) {
                    ci.replaceAttribute(CImage.AT_OVERLAY_TYPE, 1);
                }
                if (triangleTableIsSupported) {
                    ci.replaceAttribute(613, 1);
                }

                if (m_WorklistEntry != null) {
                    ci.replaceAttribute(CImage.AT_STUDY_INSTANCE_UID, m_WorklistEntry.getStudyInstanceUID());
                    ci.replaceAttribute(CImage.AT_ACCESSION_NUMBER, m_WorklistEntry.getAccessionNumber());
                    ci.replaceAttribute(CImage.AT_REFERRING_PHYSICIAN, m_WorklistEntry.getReferringPhysiciansName());
                    ci.replaceAttribute(CImage.AT_PERFORMING_PHYSICIAN, m_WorklistEntry.getPerformingPhysiciansName());
                    ci.replaceAttribute(CImage.AT_REQUESTING_PHYSICIAN, m_WorklistEntry.getRequestingPhysiciansName());
                    if (m_WorklistEntry.getStudyDescription() != null) {
                        ci.replaceAttribute(CImage.AT_STUDY_DESCRIPTION, m_WorklistEntry.getStudyDescription());
                    }
                    if (m_WorklistEntry.getProviderID() != null) {
                        ci.replaceAttribute(CImage.AT_PROVIDER_ID, m_WorklistEntry.getProviderID());
                    }
                    if (m_WorklistEntry.getScannerID() != null) {
                        ci.replaceAttribute(CImage.AT_SCANNER_ID, m_WorklistEntry.getScannerID());
                    }
                    if (m_WorklistEntry.getClinicID() != null) {
                        ci.replaceAttribute(CImage.AT_CLINIC_ID, m_WorklistEntry.getClinicID());
                    }
                }

                // With an imaging proxy the record is inserted through the module; without one it
                // is kept only in memory for the caller to store after OK.
                if (m_ImagingProxy != null) {
                    addStatusString(ResImg3D.MSG_CBCT_CAPTURE_SAVING + "\n");
                    m_SavedImage = m_Module.insertImage(ci);
                } else {
                    addStatusString("\n" + ResImg3D.MSG_CBCT_CAPTURE_SAVE_AFTER_OK + "\n");
                    m_SavedImage = ci;
                }
                m_SavedImage.setRawImage(ri);
                m_SavedImages.add(m_SavedImage);
                if (m_ImagingProxy != null) {
                    addStatusString(ResImg3D.MSG_CBCT_CAPTURE_SAVED + "\n");
                }

                // Movement above 0.14 is flagged red and severity 2. Between 0.014 and 0.14 it is
                // yellow the first time and plain afterwards, and above 0 it is green. Example:
                // 0.05 gives the yellow warning.
                if (movement > .14d) {
                    addStatusString("Patient Movement Detected, " + movement + "\n", Color.RED);
                    m_PatientMotionSeverity = 2;
                } else if (movement > .014d) {
                    String warnmsg = "Patient may have moved, check the quality of reconstruction, " + movement + "\n";
                    if (m_PatientMotionSeverity < 1) {
                        m_PatientMotionSeverity = 1;
                        addStatusString(warnmsg, Color.YELLOW);
                    } else {
                        addStatusString(warnmsg);
                    }
                } else if (movement > .0d) {
                    addStatusString("OK, " + movement + "\n", Color.GREEN);
                }

                // Any warning-level movement unticks auto-close so the dialog stays open for the
                // user to read it.
                if (movement > .014d) {
                    try {
                        EventQueue.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                m_AutoCloseCB.setSelected(false);

                            }
                        });
                    } catch (Throwable ex) {
                    }
                }

                System.gc();
            }
            // Surface part: when the preceding index is already saved, the overlay links to the
            // last saved image. With more than two descriptors it instead searches the saved
            // images for the one whose reconstruction image id matches the preceding index. If the
            // preceding volume is not saved yet, the overlay is deferred via m_addOverlayLater.
            if (!reReco && m_stitchingInfos[idx].containsProFace()) {
                m_NORREVIA.writeLogMessage("call createProFaceImage()");
                boolean hasOverlay = false;
                int sourceImgID = 0;
                if ((m_SavedImages != null) && (m_SavedImages.size() > 0) && (idx > 0) && m_savedIdx[idx - 1]) {
                    System.out.println("Save Overlay now");
                    hasOverlay = true;
                    sourceImgID = m_SavedImages.getLast().getImageID();
                    // do id check for cases when a proface was saved but not the cbct image!!!
                    if (idx > 0 && m_stitchingInfos.length > 2 && m_stitchingInfos[idx - 1].id().compareTo(m_SavedImages.getLast().getStringParam(DidapiParams.DIDAPI_PTAG_3D_REC_PC_IMAGE_ID)) != 0) {
                        System.out.println("Map overlay to the correct image");
                        String id = m_stitchingInfos[idx - 1].id();
                        for (CImage ci1 : m_SavedImages) {
                            if (ci1.getStringParam(DidapiParams.DIDAPI_PTAG_3D_REC_PC_IMAGE_ID).compareTo(id) == 0) {
                                sourceImgID = ci1.getImageID();
                                break;
                            }
                        }
                    }

                } else if (idx > 0 && !m_savedIdx[idx - 1]) {
                    System.out.println("Save Overlay later");
                    m_addOverlayLater = idx;
                }
                m_SavedImage = createProFaceImage(hasOverlay, sourceImgID, ip, m_stitchingInfos[idx].id());
                m_SavedImages.add(m_SavedImage);
                m_NORREVIA.releaseData();
            } else if (!reReco && (m_addOverlayLater >= 0) && (idx == m_addOverlayLater - 1)) {
                System.out.println("Now is Later, Add Overlay");
                System.out.println("cbvt idx = " + idx + ", ProFace idx = " + m_addOverlayLater);

                m_addOverlayLater = -1;
                int sourceImgID = m_SavedImages.getLast().getImageID();
                int facedataImgID = m_savedProFaceCImage.getImageID();

                Vector3d rot = new Vector3d();
                byte[] paigoSurface = m_savedProFaceCImage.getSurfaceScanImage();
                ProFaceImageReader ipf = new ProFaceImageReader(paigoSurface);
                ProFaceImage pfi = ipf.getProFaceImage();
                Matrix4d om = pfi.getOffset();

                if (om != null) {
                    MatrixOp.getEulerAngles(om, rot);
                }

                Overlay pfOverlay = createDefaultProfaceOverlay(sourceImgID, facedataImgID, m_CUser.getPersonID(), om, rot);
                try {
                    m_ImagingProxy.insertOverlay(pfOverlay);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    RxLogWriter.writeLogMsg("CBCTCaptureDlg:createProFaceImage() - Failed to create ProFace overlay", ex);
                    RxLogWriter.writeAllStackTraces();
                }
            }
        } catch (final Throwable e) {
            e.printStackTrace(System.out);
            final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }

    /**
     * Stores one 2D exposure: all driver parameters are copied, magnification is replaced by the
     * driver's value times 100 (1.3 becomes 130), and the image is handed to the module as a list
     * of one.
     */
    private void save2DImageToDB(BufferedImage iimg) {
        m_NORREVIA.writeLogMessage("save2DImageToDB");
        LinkedList<ImageParam> ip = new LinkedList<ImageParam>();

        LinkedList<P3DParam> plvl = m_NORREVIA.getP3DParams();

        if (plvl != null && !plvl.isEmpty()) {
            for (final P3DParam p : plvl) {

                ImageParam ip2 = new ImageParam();
                ip2.setParamNumber(p.paramTag);
                if (p.stringValue == null) {
                    ip2.setDoubleValue(p.doubleValue);
                } else {
                    ip2.setStringValue(p.stringValue);
                }
                ip.add(ip2);
            }
        }

        CDecodedImage cdi = null;
        ImageInfo ii = new ImageInfo();
        ii.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            ii.setUpdatedBy(m_CUser.getPersonID());
            ii.setOperatorID(m_CUser.getPersonID());
        }

        ii.setImageType(5);
        ii.setImageSubType(2);

        ii.setBitDepth(16);
        ii.setImageFormat("png");
        ii.setImageSource(1);

        ii.setPixelSize((int) m_NORREVIA.getPixelSize());

        ImageParam mgy = null;
        for (ImageParam p : ip) {
            if (p.getParamNumber() == DidapiParams.DIDAPI_PTAG_MAGNIFICATION) {
                System.out.println("CBCTCaptureDlg:remove magnification:" + p.getDoubleValue());
                mgy = p;
                break;
            }
        }
        if (mgy != null) {
            ip.remove(mgy);
        }

        ImageParam mgyParam = new ImageParam();
        mgyParam.setParamNumber(DidapiParams.DIDAPI_PTAG_MAGNIFICATION);
        mgyParam.setDoubleValue(m_NORREVIA.getMagnification() * 100);
        ip.add(mgyParam);
        System.out.println("CBCTCaptureDlg:magnification:" + m_NORREVIA.getMagnification() * 100);

        // Each 16-bit sample is read unsigned and divided by 16, so 65520 becomes 4095. This
        // changes the pixels of the BufferedImage in place.
        if (iimg.getRaster().getDataBuffer() instanceof DataBufferUShort) {
            short data[] = ((DataBufferUShort) iimg.getRaster().getDataBuffer()).getData();
            for (int i = 0; i < data.length; i++) {
                data[i] = (short) (((int) (data[i]) & 0xffff) / 16);
            }
        }
        cdi = new CDecodedImage(ii, null);
        cdi.getCImage().setImageParams(ip);
        cdi.setImage(iimg, false);

        // entry in list
        LinkedList<CDecodedImage> lvl = new LinkedList<CDecodedImage>();
        lvl.add(cdi);

        m_Module.process2DImage(lvl, true, null, false, false, !m_First2DImageSaved);
        m_First2DImageSaved = true;
        m_Saved2DImage = cdi;
    }

    /**
     * Saves the image the driver currently holds. The parameters' surface mode chooses between a
     * volume record, with a linked surface image when the driver reports one, and a surface image
     * alone.
     */
    private void saveImageToDB() {

        RawImage ri = null;
        int sw1 = 0;
        int sw2 = 0;
        int surfaceScanMode = 0;
        m_NORREVIA.writeLogMessage("saveImageToDB");

        LinkedList<ImageParam> ip = new LinkedList<ImageParam>();
        LinkedList<P3DParam> plvl = m_NORREVIA.getP3DParams();
        String swversion = "1.0.0.0";
        boolean triangleTableIsSupported = false;
        double movement = -1.0d;
        if (plvl != null && !plvl.isEmpty()) {
            for (final P3DParam p : plvl) {
                if (m_ArtefactElim && !m_ArtefactCtrl.reReconstruct()) {
                    if (p.paramTag == DidapiParams.DIDAPI_PTAG_DAP) // (no DAP for artefact elimination)
                    {
                        continue;
                    }
                }
                if (m_ArtefactCtrl != null && m_ArtefactCtrl.reReconstruct()) {
                    if (p.paramTag == DidapiParams.DIDAPI_PTAG_ARTEFACT_REMOVAL_USED) {
                        continue;
                    }
                }
                ImageParam ip2 = new ImageParam();
                ip2.setParamNumber(p.paramTag);

                if (p.paramTag == 121) {
                    swversion = p.stringValue;
                }
                // Tag 620 selects the surface mode tested below.
                if (p.paramTag == 620) {
                    surfaceScanMode = (int) (p.doubleValue);
                }
                if (p.paramTag == 639) {
                    movement = p.doubleValue;
                }
                if (p.paramTag == 636) {
                    if (p.doubleValue > 0.0) {
                        triangleTableIsSupported = true;
                    }
                }
                if (p.stringValue == null) {
                    ip2.setDoubleValue(p.doubleValue);
                } else {
                    ip2.setStringValue(p.stringValue);
                }
                ip.add(ip2);

            }
        }

        // surfaceScanMode 1 saves only the ProFace image, any other mode saves the volume
        if (surfaceScanMode != 1) {
            m_NORREVIA.writeLogMessage("Proface mode = " + surfaceScanMode);
            CImage ci = null;
            ImageInfo ii = new ImageInfo();
            ii.setPatientID(m_CPatient.getPerson().getPersonID());
            if (m_CUser != null) {
                ii.setUpdatedBy(m_CUser.getPersonID());
                ii.setOperatorID(m_CUser.getPersonID());
            }

            ii.setImageType(5);
            ii.setImageSubType(1);

            ii.setBitDepth(16);
            ii.setImageFormat("dcm");
            ii.setImageSource(1);

            // The voxel size is scaled by 1000 and rounded, as for tag 611 in getVolume.
            ii.setPixelSize((int) (m_NORREVIA.getVoxelSize() * 1000 + 0.5d));

            ImageParam mgy = null;
            for (ImageParam p : ip) {
                if (p.getParamNumber() == DidapiParams.DIDAPI_PTAG_MAGNIFICATION) {
                    mgy = p;
                    break;
                }
            }
            if (mgy != null) {
                ip.remove(mgy);
            }

            ImageParam mgyParam = new ImageParam();
            mgyParam.setParamNumber(DidapiParams.DIDAPI_PTAG_MAGNIFICATION);
            mgyParam.setDoubleValue(100);
            ip.add(mgyParam);

            // Model capture stores no voxel data, only the record and its parameters.
            if (!m_ImpressionMode) {
                short[][] tmp;

                tmp = m_NORREVIA.getDataArray2D();

                if (tmp == null) {
                    ri = new RawImage(m_NORREVIA.getX(), m_NORREVIA.getY(), m_NORREVIA.getZ(), m_NORREVIA.getDataArray(), null);
                } else {
                    ri = new RawImage(m_NORREVIA.getX(), m_NORREVIA.getY(), m_NORREVIA.getZ(), tmp, null);
                    tmp = null;
                }
            }

            int swmajor = 1;
            int swminor = 0;
            if (swversion != null) {
                String strarr[] = swversion.split("[.]");
                if (strarr != null && strarr.length >= 2) {
                    swmajor = new Integer(strarr[0]);
                    swminor = new Integer(strarr[1]);
                }
            }

            if (swmajor < 2 && swminor < 4) {
                if (ri != null) {
                    System.out.println("CBCTCaptureDlg:saveImageToDB:major:" + swmajor + ":minor:" + swminor);
                }
            }

            try {
                // insert image and show exceptions on screen to make them visible to user
                // create the image transfer object
                ci = new CImage(ii, null);
                ci.setRawImage(ri);
                ci.setImageParams(ip);
                if (m_CUser != null) {
                    ci.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
                }
                if (triangleTableIsSupported) {
                    ci.replaceAttribute(613, 1);
                }

                if (m_WorklistEntry != null) {
                    PMDcmTools.addWorklistInfo(ci, m_WorklistEntry);
                }

                PMDcmTools.addWorkstationInfo(ci);

                // In model capture, or without a proxy, the record is only kept in memory;
                // otherwise it is inserted, marked with overlay type 1 when a surface scan was
                // taken.
                if (m_ImpressionMode || m_ImagingProxy == null) {
                    addStatusString("\n" + ResImg3D.MSG_CBCT_CAPTURE_SAVE_AFTER_OK + "\n");
                    m_SavedImage = ci;
                } else {
                    addStatusString(ResImg3D.MSG_CBCT_CAPTURE_SAVING + "\n");
                    if (m_NORREVIA.isProFaceUsed()) {
                        ci.replaceAttribute(CImage.AT_OVERLAY_TYPE, 1);
                    }
                    m_SavedImage = m_Module.insertImage(ci);
                }
                // The surface image is linked to the just-built volume's id, then the driver's
                // data is released.
                if (m_NORREVIA.isProFaceUsed()) {
                    createProFaceImage(true, m_SavedImage.getImageID(), ip, m_DatasetID);
                }
                m_SavedImage.setRawImage(ri);
                m_SavedImages.add(m_SavedImage);
                if (m_ImagingProxy != null) {
                    addStatusString(ResImg3D.MSG_CBCT_CAPTURE_SAVED + "\n");
                }
                m_NORREVIA.releaseData();
                System.gc();
                // With MPPS on, the stored volume joins the series later reported in the N-SET.
                if (m_MppsEnabled) {
                    CDecodedImage cimg1 = new CDecodedImage(m_SavedImage);
                    m_CSeries.addImage(cimg1);
                }

                // Same movement thresholds as getVolume (0.14 and 0.014), without tracking
                // severity.
                if (movement > .14d) {
                    addStatusString("ALERT !!! Patient Movement Detected, " + movement + "\n", Color.RED);
                } else if (movement > .014d) {
                    addStatusString("Patient may have moved, check the quality of reconstruction, " + movement + "\n", Color.YELLOW);
                } else if (movement > .0d) {
                    addStatusString("OK, " + movement + "\n", Color.GREEN);
                }

                if (movement > .014d) {
                    try {
                        EventQueue.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                m_AutoCloseCB.setSelected(false);

                            }
                        });
                    } catch (Throwable ex) {
                    }
                }

                // A successful save returns here; only a thrown error reaches the message below.
                return;

            } catch (final Throwable e) {
                System.out.println("CBCTCaptureDlg:saveImageToDB:failed:" + e);
                e.printStackTrace(System.out);
                final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
        } else {
            m_NORREVIA.writeLogMessage("Only Proface, call createProFaceImage()");
            boolean hasOverlay = false;
            int sourceImgID = 0;
            // Surface-only sessions link the overlay to the most recently saved image, if any.
            if ((m_SavedImages != null) && (m_SavedImages.size() > 0)) {
                hasOverlay = true;
                sourceImgID = m_SavedImages.getLast().getImageID();
            }
            m_SavedImage = createProFaceImage(hasOverlay, sourceImgID, ip, m_DatasetID);
            m_SavedImages.add(m_SavedImage);
            m_NORREVIA.releaseData();
        }
    }

    /**
     * Builds and stores a surface-scan record: the file bytes come from the demo buffer or from
     * the driver for bkdataid. A thumbnail is rendered from the mesh and written back into the
     * file bytes, and the offset matrix fills position and rotation attributes. The return value
     * is the record in m_savedProFaceCImage, and an overlay is created only after a successful
     * save.
     */
    private CImage createProFaceImage(boolean hasOverlay, int sourceImgID, LinkedList<ImageParam> ip, String bkdataid) {
        CImage ci = null;
        int iid = -1;
        ImageInfo ii = new ImageInfo();
        ii.setPatientID(m_CPatient.getPerson().getPersonID());
        if (m_CUser != null) {
            ii.setUpdatedBy(m_CUser.getPersonID());
            ii.setOperatorID(m_CUser.getPersonID());
        }
        ii.setImageType(8);
        ii.setImageSubType(100);
        ii.setBitDepth(8);
        ii.setImageFormat("pro");
        ii.setImageSource(7); // cbvt surface scan
        byte[] dataarray = null;
        if (m_DemoProFaceData != null) {
            // demo data
            dataarray = m_DemoProFaceData;
        } else {
            dataarray = m_NORREVIA.getProFaceModel(bkdataid);
        }

        Matrix4d om = null;
        Vector3d rot = new Vector3d();
        try {
            ProFaceImageReader ipf = new ProFaceImageReader(dataarray);
            ProFaceImage pfi = ipf.getProFaceImage();
            if (m_TC == null) {
                m_TC = new ThumbnailCreator();
            }
            GeometryInfo geo2 = Debug3D.createMesh(pfi.getMesh(), pfi.getGridWidth(), pfi.getGridHeight(), true);
            Shape3D sp2 = Debug3D.createShape(true, Color.BLUE, pfi.getTexture(), geo2);
            BufferedImage bi = m_TC.createThumbnail(null, sp2);
            dataarray = ProFaceImageWriter.getImageAsByteArrayWithNewThumbImg(pfi, bi);

            ci = new CImage(ii, null);
            ci.setSurfaceScanImage(dataarray);

            // Sets the double value of every parameter in the caller's list to 0.0 before
            // attaching it to this record.
            if (ip != null) {
                for (ImageParam imp : ip) {
                    imp.setDoubleValue(0.0);
                }
            }

            ci.setImageParams(ip);
            ci.replaceAttribute(CImage.AT_WIDTH, pfi.getGridWidth());
            ci.replaceAttribute(CImage.AT_HEIGHT, pfi.getGridHeight());

            // Translation is the matrix column m03, m13, m23, and the rotation comes from Euler
            // angles computed from the same matrix.
            om = pfi.getOffset();
            if (om != null) {
                MatrixOp.getEulerAngles(om, rot);
                ci.replaceAttribute(CImage.AT_PF_OFFSET_X, om.m03);
                ci.replaceAttribute(CImage.AT_PF_OFFSET_Y, om.m13);
                ci.replaceAttribute(CImage.AT_PF_OFFSET_Z, om.m23);
                ci.replaceAttribute(CImage.AT_PF_OFFSET_ROT_X, rot.x);
                ci.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Y, rot.y);
                ci.replaceAttribute(CImage.AT_PF_OFFSET_ROT_Z, rot.z);
            }

            if (m_CUser != null) {
                ci.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
            }

            if (m_WorklistEntry != null) {
                PMDcmTools.addWorklistInfo(ci, m_WorklistEntry);
            }

            PMDcmTools.addWorkstationInfo(ci);

            if (m_ImagingProxy != null) {
                addStatusString(ResImg3D.MSG_PROFACE_CAPTURE_SAVING + "\n");
                m_savedProFaceCImage = m_Module.insertImage(ci);

                // save disaballed triangle table to DB:
                boolean dba[] = pfi.getDisabledTriangleArray();
                if (dba != null) {
                    byte[] bba = ProFaceImageReader.getDisabledTriangleBitArray(pfi.getGridWidth(), pfi.getGridHeight(), dba);
                    if (bba != null) {
                        final int personID = m_CUser.getPersonID();
                        final ImageAttrib ia = m_Module.m_ImagingProxy.saveImageSpecificBinaryFile(personID, m_savedProFaceCImage, 300, bba);
                        if (ia != null) {
                            m_savedProFaceCImage.replaceAttribute(ia);
                        }
                    }

                }
                // update the stored image
                m_savedProFaceCImage = m_Module.m_ImagingProxy.updateImage(m_savedProFaceCImage);

                // replace proface model thumbnail:
                if (bi != null) {
                    m_Module.updateProFaceThumbnail(m_savedProFaceCImage, bi);
                }

            } else {
                m_savedProFaceCImage = ci;
            }
            iid = m_savedProFaceCImage.getImageID();
            // The full file bytes, with the new thumbnail, are put back on the in-memory record.
            m_savedProFaceCImage.setSurfaceScanImage(dataarray);
            bi = null;
            if (m_ImagingProxy != null) {
                addStatusString("ProFace image saved\n");
            }

        } catch (final Throwable e) {
            e.printStackTrace(System.out);
            final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e;
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showMessageDlg(msg, JOptionPane.ERROR_MESSAGE);
                }
            });
            // On failure the previous value of m_savedProFaceCImage is returned, which may be null
            // or an earlier surface image, and no overlay is created.
            return m_savedProFaceCImage;
        }

        // create overlay
        if (hasOverlay) {
            Overlay o = createDefaultProfaceOverlay(sourceImgID, iid, m_CUser.getPersonID(), om, rot);
            try {
                m_ImagingProxy.insertOverlay(o);
            } catch (Exception ex) {
                ex.printStackTrace();
                RxLogWriter.writeLogMsg("CBCTCaptureDlg:createProFaceImage() - Failed to create ProFace overlay", ex);
                RxLogWriter.writeAllStackTraces();
            }
        }
        return m_savedProFaceCImage;
    }

    /**
     * Default overlay settings: enabled state 3, type 1, transparency 0.1, and colour (0,128,255)
     * packed as 0x0080FF = 33023. Position and rotation are copied only when an offset matrix
     * exists.
     */
    public static Overlay createDefaultProfaceOverlay(int sourceImgID, int iid, int creatorID, Matrix4d om, Vector3d rot) {
        Overlay o = new Overlay();
        o.setEnabled(3);
        o.setImageID(sourceImgID);
        o.setType(1);
        o.setName("");
        o.setThreshold(0);
        o.setTransparency(0.1);
        o.setTexturePath("");
        o.setGeometryPath("");
        o.setUpdatedBy(creatorID);
        o.setPfImageID(iid);
        Color ovCol = new Color(0, 128, 255);
        int colVal = (((ovCol.getRed() & 0xFF) << 16) | ((ovCol.getGreen() & 0xFF) << 8) | (ovCol.getBlue() & 0xFF));
        o.setColor(colVal);
        if (om != null) {
            o.setX(om.m03);
            o.setY(om.m13);
            o.setZ(om.m23);
            o.setRotX(rot.x);
            o.setRotY(rot.y);
            o.setRotZ(rot.z);
        }
        return o;
    }

    /**
     * Remaps 16-bit samples in place through a 32768-entry table: out = clamp(i * mul + sub, 0,
     * 32767). Example: sample 1000 becomes 1260 with the default 1.3 and -40, or 1400 with the
     * aino factors 1.5 and -100.
     */
    public static void adjustHUValues(short[][] img16, boolean aino) {
        System.out.println("CBCTCaptureDlg:adjustHUValues:CU_FILTER_ON:Adjusting HU values:" + (aino ? "1.5" : "1.3"));
        try {
            double mul = 1.3;
            double sub = -40;

            if (aino) {
                mul = 1.5;
                sub = -100;
            }

            short[] gainlut = new short[32768];

            for (int i = 0; i < gainlut.length; i++) {
                double d = (i * mul + sub);
                if (d < 0) {
                    d = 0;
                }
                if (d > 32767) {
                    d = 32767;
                }
                gainlut[i] = (short) (d);
            }

            for (int i = 0; i < img16.length; i++) {
                for (int j = 0; j < img16[i].length; j++) {
                    // Masking with 0x7fff keeps the index inside the table even for samples with
                    // the sign bit set.
                    img16[i][j] = gainlut[img16[i][j] & 0x7fff];
                }
            }
        } catch (Exception ex) {
            System.out.println("CBCTCaptureDlg:adjustHUValues:e:" + ex);
            ex.printStackTrace(System.out);
        }
    }

    /**
     * Blocks until the user closes the modal pane, which carries this dialog's title.
     */
    private void showMessageDlg(String msg, int msgType) {
        final JOptionPane optionPane = new JOptionPane(msg, JOptionPane.ERROR_MESSAGE);
        final JDialog dialog = optionPane.createDialog(m_Dlg, m_Dlg.getTitle());
        dialog.setModal(true);
        dialog.setTitle(m_Dlg.getTitle());
        dialog.setVisible(true);
    }

    /**
     * Appends a message on the event thread and scrolls to the end. Empty messages and an exact
     * repeat of the last one are dropped. The colour applies to the whole text area, because a
     * JTextArea has one foreground colour.
     */
    private void addStatusString(final String msg, final Color color) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (msg.equals(m_LastMsg)) {
            return;
        }

        // m_LastMsg is shared with StatusThread and ArtefactUpdater, so a repeat from either of
        // them is also suppressed.
        m_LastMsg = msg;

        // JavaX threading:
        EventQueue.invokeLater(
                new Runnable() {

                    @Override
                    public void run() {
                        m_StatusArea.setForeground(color);
                        m_StatusArea.append(msg);

                        int line = m_StatusArea.getLineCount();
                        Rectangle r = new Rectangle(1, line * m_TextHeight, 1, 1);

                        m_StatusArea.scrollRectToVisible(r);
                    }
                }
        );
    }

    private void addStatusString(final String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (msg.equals(m_LastMsg)) {
            return;
        }

        m_LastMsg = msg;

        // JavaX threading:
        EventQueue.invokeLater(
                new Runnable() {

                    @Override
                    public void run() {
                        m_StatusArea.append(msg);

                        int line = m_StatusArea.getLineCount();
                        Rectangle r = new Rectangle(1, line * m_TextHeight, 1, 1);

                        m_StatusArea.scrollRectToVisible(r);
                    }
                });
    }

    /**
     * Splits the value as hours * 10,000,000 + minutes * 100,000 + seconds * 1000 + milliseconds
     * and formats it with the French medium time style. Example: 143025500 gives hour 14 (stored
     * as 2 PM), minute 30, second 25 and 500 ms. Only the time fields of the shared calendar are
     * set.
     */
    public static String formatMedTime(int MedTime) {
        int hours = 0;
        int minutes;
        int seconds;
        int millis;

        hours = MedTime / 10000000;
        MedTime = MedTime - (hours * 10000000);
        int amPm = 0;
        if (hours > 12) {
            hours -= 12;
            amPm = 1;
        }
        minutes = MedTime / 100000;
        MedTime = MedTime - (minutes * 100000);
        seconds = MedTime / 1000;
        millis = MedTime - (seconds * 1000);

        m_Calendar.set(java.util.Calendar.HOUR, hours);
        m_Calendar.set(java.util.Calendar.AM_PM, amPm);
        m_Calendar.set(java.util.Calendar.MINUTE, minutes);
        m_Calendar.set(java.util.Calendar.SECOND, seconds);
        m_Calendar.set(java.util.Calendar.MILLISECOND, millis);

        Date dt = m_Calendar.getTime();
        return m_TimeInstance.format(dt);
    }

    /**
     * A Runnable for showing the capture status and progress
     * in the dialog.
     */
    private class StatusThread implements Runnable {

        /**
         * Latest status type and value, written by statusChanged before the instance is posted to
         * the event queue.
         */
        private StatusType m_StatusType;
        private int m_Value;

        // timestamp of last update:
        private int m_LastValue = -1;
        /**
         * m_StartTime is set at the first RecProgress update, and m_TimeStamp records when the
         * value last changed.
         */
        private long m_TimeStamp = 0L;
        private long m_StartTime = -1;

        private double stepsum = 0;
        private int stepsumcount = 0;

        /** Set the arguments for the thread. */
        public void setStatus(StatusType type, int val) {
            m_StatusType = type;
            m_Value = val;
        }

        /** Update the progress bars and the status area. */
        @Override
        public void run() {
            String msg;
            // Posts that arrive after the driver was released do nothing.
            if (m_NORREVIA == null) {
                return;
            }

            // Progress runs from 0 to 500. After the first update the remaining time is (500 -
            // value) * (run time / value). Example: value 100 after 20,000 ms gives 200 ms per
            // step and 400 * 200 = 80,000 ms remaining. With fewer than 3 steps left only the
            // elapsed time is shown.
            if (m_StatusType == StatusType.RecProgress) {
                m_NORREVIA.getLogMessages();
                m_ProgressBarPct.setValue(m_Value);
                m_ProgressBarPct.setString(String.format("%d%%", new Object[]{m_Value}));
                try {
                    if (m_StartTime < 0) {
                        m_StartTime = System.currentTimeMillis();
                    }
                    if (m_LastValue >= 0) {
                        long runTime = System.currentTimeMillis() - m_StartTime;
                        long sincelastUpdate = System.currentTimeMillis() - m_TimeStamp;
                        int step = 500 - m_Value;

                        int doneSteps = m_Value;
                        double avePerVal = 1.;
                        if (doneSteps > 0) {
                            avePerVal = runTime / (double) doneSteps;
                        }

                        int timeElapsed = (int) runTime;
                        int remainingTime = (int) (step * avePerVal);

                        if (step < 3) {
                            msg = ResImg3D.MSG_TIME_ELAPSET + " " + formatMedTime(timeElapsed) + "\n";
                        } else {
                            msg = ResImg3D.MSG_TIME_ELAPSET + " " + formatMedTime(timeElapsed) + "  " + ResImg3D.MSG_REMAINING + formatMedTime(remainingTime) + "\n";
                        }
                        if (msg.equals(m_LastMsg)) {
                            return;
                        }
                        m_TimeRemaining.setText(msg);
                        int line = m_StatusArea.getLineCount();
                        Rectangle r = new Rectangle(1, line * m_TextHeight, 1, 1);

                        m_StatusArea.scrollRectToVisible(r);
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
                if (m_Value != m_LastValue) {
                    m_LastValue = m_Value;
                    m_TimeStamp = System.currentTimeMillis();
                }
            } else if (m_StatusType == StatusType.FramesMovedFromSensor) {
                // The images bar gets its maximum from the driver's frame count once per dialog,
                // and elimination mode does not update it.
                if (!m_ArtefactElim) {
                    if (m_totalFrames == 0) {
                        int nofr = m_NORREVIA.getNumberOfFrames();
                        m_ProgressBarImages.setMaximum(nofr);
                        m_totalFrames = nofr;
                    }
                    m_ProgressBarImages.setValue(m_Value);
                    m_ProgressBarImages.setString(String.format("%d%%", new Object[]{m_Value}));
                }
            } else {
                msg = null;
                switch (m_StatusType) {
                    case GeneralStatus:
                        // General states are shown as text from the driver's message table. In
                        // elimination mode the Reconstruction state is shown as the artefact
                        // elimination message instead.
                        if (!m_ArtefactElim) {
                            msg = NorreVia.generalStatusMessages[m_Value] + "\n";
                        } else {
                            if (m_Value == GeneralStatusValue.Reconstruction.ordinal()) {
                                msg = ResImg3D.MSG_CBCT_CAPTURE_ELIMINATING_ARTEFACTS + ".\n";
                            } else {
                                msg = NorreVia.generalStatusMessages[m_Value] + "\n";
                            }
                        }
                        break;
                    case ProMaxStatus:
                    case SensorStatus:
                    case RecPCStatus:
                        // these states are not shown
                        break;
                    default:
                        if (!m_ArtefactElim) {
                            msg = m_StatusType + ": " + m_Value + "\n";
                        } else {
                            // do not show the status, but the "eliminating artefacts" message
                        }
                        break;
                }

                // no message to add? exit...
                if (msg == null || msg.length() == 0) {
                    return;
                }

                // skip repeated messages
                if (msg.equals(m_LastMsg)) {
                    return;
                }

                // Consecutive FramesGrabbed messages overwrite the previous one in place, so the
                // counter stays on one line instead of adding a line per frame.
                if (msg.startsWith("FramesGrabbed") && m_LastMsg.startsWith("FramesGrabbed")) {
                    String txt = m_StatusArea.getText();
                    int start = txt.lastIndexOf(m_LastMsg);
                    int end = m_LastMsg.length();
                    m_StatusArea.replaceRange(msg, start, start + end);
                } else {
                    m_StatusArea.append(msg);
                }
                m_LastMsg = msg;

                int line = m_StatusArea.getLineCount();
                Rectangle r = new Rectangle(1, line * m_TextHeight, 1, 1);

                m_StatusArea.scrollRectToVisible(r);
            }
        }
    }

    /**
     * A Runnable polling the reconstruction PC for the
     * artefact removal job of this dataset.
     */
    private class ArtefactUpdater implements Runnable {

        // timestamp of last update:
        int m_MyJobCount;
        private double m_LastValue = -1;
        private long m_TimeStamp = 0L;
        private long m_StartTime = -1;

        private double stepsum = 0;
        private int stepsumcount = 0;

        /**
         * Constructs the thread and starts the work.
         */
        public ArtefactUpdater(int myJobCount) {
            // The polling thread starts as soon as the object is constructed, so the caller does
            // not keep a reference.
            Thread thread = new Thread(this);
            m_MyJobCount = myJobCount;
            thread.start();
        }

        /**
         * Update the artefact removal.
         */
        @Override
        public void run() {
            // Polls every 300 ms while jobs remain. A failed job for this dataset reports through
            // error(), which disposes the dialog; a finished one fetches and saves the result with
            // getVolume(true, 0). Either removes the job from the list and lowers the count.
            // Exceptions are logged and polling continues.
            while (m_MyJobCount > 0) {
                try {

                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    RxLogWriter.writeLogMsg("Artefact Removal Interrupted");
                    continue;
                }
                try {
                    String[] sl = m_NORREVIA.getFailedJobs();
                    if (sl != null && sl.length >= 1) {
                        for (String s2 : sl) {
                            if (s2.compareTo(m_DatasetID) == 0) {

                                String errmsg = m_NORREVIA.getFailString(s2);
                                error(0, "ID: " + s2 + ResImg3D.MSG_FAILED_CODE + " " + errmsg);

                                String[] finID = new String[1];
                                finID[0] = s2;

                                m_NORREVIA.removeFinishedJobs(finID);

                                m_MyJobCount--;
                            } else {
                                RxLogWriter.writeLogMsg("Not my id: " + s2);
                            }
                        }
                    }

                    sl = m_NORREVIA.getFinishedJobs();
                    if (sl != null && sl.length >= 1) {
                        for (String s2 : sl) {
                            if (s2.compareTo(m_DatasetID) == 0) {

                                RxLogWriter.writeLogMsg("ID: " + s2 + "Finished. Getting parameters and data...");

                                String[] finID = new String[1];
                                finID[0] = s2;

                                m_NORREVIA.removeFinishedJobs(finID);

                                m_MyJobCount--;

                                getVolume(true, 0);

                            } else {
                                RxLogWriter.writeLogMsg("Not my id: " + s2);
                            }
                        }
                    }

                    // The running job's percentage drives the progress bars, and a waiting job
                    // only adds a status line.
                    sl = m_NORREVIA.getCurrentArtefactRemovalJob();
                    if (sl != null && sl.length >= 1) {
                        for (String s2 : sl) {
                            if (s2.compareTo(m_DatasetID) == 0) {
                                String[] pid = new String[1];
                                pid[0] = s2;
                                double p[] = m_NORREVIA.getProgressOfArtefactRemovalJob(pid);
                                if (p != null && p.length >= 1) {
                                    updateProgress(p[0]);
                                }
                            } else {
                                RxLogWriter.writeLogMsg("Not my id: " + s2);
                            }
                        }
                    }

                    sl = m_NORREVIA.getWaitingArtefactRemovalJobList();
                    if (sl != null && sl.length >= 1) {
                        for (String s2 : sl) {
                            if (s2.compareTo(m_DatasetID) == 0) {
                                addStatusString(ResImg3D.MSG_REQUISTED_DATASET + " " + s2 + " " + ResImg3D.MSG_STILL_WAITING_TO_GET_EXECUTED);
                            } else {
                                RxLogWriter.writeLogMsg("Not my id: " + s2);
                            }
                        }
                    }
                } catch (Throwable ex) {
                    RxLogWriter.writeLogMsg("Artefact Removal Problem " + ex);
                    ex.printStackTrace(System.out);
                }
            }

            // After the last job, OK is enabled and auto-close applies, as in done().
            EventQueue.invokeLater(
                    new Runnable() {

                        @Override
                        public void run() {
                            m_StatusArea.setBackground(Color.WHITE);
                            m_ButtonOK.setEnabled(true);
                            if (m_AutoCloseCB.isVisible() && m_AutoCloseCB.isSelected()) {
                                onOK();
                            }
                        }
                    });
        }

        /**
         * Up to 95 percent fills the images bar, scaled to 500: 50 percent gives (int)(50 * 5 *
         * 100 / 95) = 263. Above 95 the percent bar shows the last 5 percent stretched: 96 gives
         * 100 and 100 gives 500.
         */
        public void updateProgress(double p) {
            if (p > 95) {
                // display 95% .. 100% as large as 0% ..5% on dAPI...
                m_ProgressBarPct.setValue((int) ((p - 95) * 100d));
            } else {
                m_ProgressBarImages.setValue((int) (p * 5d * (100d / 95d)));
            }
            try {
                if (m_StartTime < 0) {
                    m_StartTime = System.currentTimeMillis();
                }
                if (m_LastValue >= 0) {
                    long runTime = System.currentTimeMillis() - m_StartTime;
                    long sincelastUpdate = System.currentTimeMillis() - m_TimeStamp;
                    // The time estimate uses steps of p * 5 out of 500, as in StatusThread.
                    int step = 500 - (int) (p * 5d);

                    int doneSteps = (int) (p * 5d);
                    double avePerVal = 1.;
                    if (doneSteps > 0) {
                        avePerVal = runTime / (double) doneSteps;
                    }

                    int timeElapsed = (int) runTime;
                    int remainingTime = (int) (step * avePerVal);
                    String msg;

                    if (step < 3) {
                        msg = ResImg3D.MSG_TIME_ELAPSET + "  " + CBCTCaptureDlg.formatMedTime(timeElapsed) + "\n";
                    } else {
                        msg = ResImg3D.MSG_TIME_ELAPSET + "  " + CBCTCaptureDlg.formatMedTime(timeElapsed) + "  " + ResImg3D.MSG_REMAINING + "  " + CBCTCaptureDlg.formatMedTime(remainingTime) + "\n";
                    }

                    m_LastMsg = msg;

                    m_TimeRemaining.setText(msg);
                    int line = m_StatusArea.getLineCount();
                    Rectangle r = new Rectangle(1, line * m_TextHeight, 1, 1);

                    m_StatusArea.scrollRectToVisible(r);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            if (p != m_LastValue) {
                m_LastValue = p;
                m_TimeStamp = System.currentTimeMillis();
            }
        }
    }
}
