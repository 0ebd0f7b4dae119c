package renvitec.pspcapture;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.RxDialog;

import renvitec.capture.CapturePreviewPanel;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.pmdicom.MppsSenderThread;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;
import sellemex.typesg.StudyImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Base dialog for capture with an image plate scanner that runs as its own process (ProScanner,
 * TWAIN loader). The scanner writes, for every scan, an info file naming the scanned image and
 * then a flag file beside it ("info file" + ".flag"). This dialog polls for the flag, reads the
 * scanner's messages through parseScannerMsg, and hands every scan to the subclass (imageReady),
 * which saves it with saveImage and may link it to a study with addSavedImageToStudy.
 */
@SuppressWarnings("serial")
public abstract class PspCaptureDlg extends RxDialog {
	
	/** Interval of the scan poll in milliseconds */
	private static final int POLL_INTERVAL = 500;
	
	protected Frame m_FrameOwner;
	protected IImagingProxy m_ImagingProxy;
	protected CPatient m_CPatient;
	protected CUser m_CUser;
	protected CWorklistEntry m_WorklistEntry;
	protected int m_ClientWsID;
	/** Callers pass whether the patient is pregnant; it is stored on every saved image */
	protected boolean m_bPregnant;
	
	protected CLocalSettings m_CLocalSettings;
	protected CDicomAe m_CAe = null;
	protected boolean m_MppsEnabled = false;
	protected CStudy m_CStudy = null;
	protected MppsSenderThread m_MppsSenderThread;
	protected CSeries m_CSeries = null;
	protected PerformedProcedureStep m_PerformedProcedureStep = null;
	
	/** Image source stored on the images: 4 ProScanner, 5 other scanners */
	protected int m_DeviceType;
	/** Folder where the scanner writes its info files */
	protected String m_tempDirOS;
	/** Info file of the next scan; the scanner writes it, then the same name + ".flag" */
	protected String m_scannedPathsInfoFile;
	
	/** Preview of the last saved image */
	protected CapturePreviewPanel m_PreviewPanel;
	/** The image saved last, null before the first one */
	protected volatile CDecodedImage m_SavedImage;
	/** Tooth mask of the next image */
	protected int m_ToothMask;
	
	/** True once the capture has started */
	protected volatile boolean m_bInitialized = false;
	/** True while the scanner is not yet ready */
	protected volatile boolean m_bWaitReady = false;
	/** True while a scan is awaited */
	protected volatile boolean m_bWaitExp = false;
	/** True once the scanner process has been told to close; its messages are no longer read */
	protected volatile boolean m_initDone = false;
	/** True when the scanner reports N to N (RFID) mode */
	protected volatile boolean m_bIsNtoNMode = false;
	
	/** Starts a new scan */
	protected JButton m_ButtonScan;
	/** Status line of the capture */
	protected JLabel m_LabelStatus;
	/** Scanner information reported by the scanner process */
	protected JLabel m_proscStatus, m_proscMode, m_proscReso, m_proscSize, m_proscProID, m_proscSN;
	
	private Timer m_PollTimer;
	private volatile boolean m_bInPoll = false;
	private JProgressBar m_ProgressBar;
	
	/**
	 * Starts the capture once the dialog window has opened.
	 */
	protected class DCaptureAdapter extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			if (!m_bInitialized) {
				// Capture starts after windowOpened returns, so the modal dialog is already
				// showing; m_bInitialized keeps it from starting twice.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						initCapture();
					}
				});
			}
		}
	}
	
	/**
	 * Construct the capture dialog.
	 * 
	 * @param owner - dialog owner
	 * @param title - dialog title
	 * @param imagingProxy - imaging proxy to send images to
	 * @param cPatient - patient instance
	 * @param bPregnant - patient is pregnant
	 * @param worklistEntry - patient + imaging plan selector, can be null
	 * @param cUser - user instance
	 * @param clientWsID - device ID of this workstation
	 * @param cImagingPlan - selected imaging plan, can be null
	 * @param cLocalSettings - local settings
	 * @param withProgress - show a running progress bar while a scan is awaited
	 * @param showScannerInfo - show the scanner information the scanner process reports
	 */
	public PspCaptureDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient cPatient,
			boolean bPregnant, CWorklistEntry worklistEntry, CUser cUser, int clientWsID,
			CImagingPlan cImagingPlan, CLocalSettings cLocalSettings, boolean withProgress, boolean showScannerInfo) {
		super(owner, title, true);
		m_FrameOwner = owner;
		m_ImagingProxy = imagingProxy;
		m_CPatient = cPatient;
		m_bPregnant = bPregnant;
		m_WorklistEntry = worklistEntry;
		m_CUser = cUser;
		m_ClientWsID = clientWsID;
		m_CLocalSettings = cLocalSettings;
		m_tempDirOS = FileTools.getTempDir();
		
		m_PreviewPanel = new CapturePreviewPanel(512, 384);
		create_GUI(withProgress, showScannerInfo);
		
		// MPPS is enabled only when global setting 192 equals 1.
		m_MppsEnabled = RxSettings.getGN(192, 0) == 1;
		if (m_MppsEnabled)
			startMpps();
	}
	
	private void create_GUI(boolean withProgress, boolean showScannerInfo) {
		getContentPane().setLayout(new BorderLayout());
		setResizable(true);
		
		JPanel south = new JPanel(new BorderLayout());
		south.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		// The labels are always created, so message parsing can set them even when the info panel
		// is hidden.
		m_proscStatus = new JLabel();
		m_proscMode = new JLabel();
		m_proscReso = new JLabel();
		m_proscSize = new JLabel();
		m_proscProID = new JLabel();
		m_proscSN = new JLabel();
		if (showScannerInfo) {
			JPanel info = new JPanel(new GridLayout(0, 2, 8, 0));
			info.setBorder(BorderFactory.createEtchedBorder());
			info.add(new JLabel("Scanner:"));
			info.add(m_proscStatus);
			info.add(new JLabel("Mode:"));
			info.add(m_proscMode);
			info.add(new JLabel("Resolution:"));
			info.add(m_proscReso);
			info.add(new JLabel("Size:"));
			info.add(m_proscSize);
			info.add(new JLabel("Reader:"));
			info.add(m_proscProID);
			info.add(new JLabel("Serial number:"));
			info.add(m_proscSN);
			south.add(info, BorderLayout.NORTH);
		}
		
		JPanel status = new JPanel(new BorderLayout(8, 0));
		m_LabelStatus = new JLabel(" ");
		status.add(m_LabelStatus, BorderLayout.CENTER);
		// Without a progress bar m_ProgressBar stays null, and every use checks for that.
		if (withProgress) {
			m_ProgressBar = new JProgressBar();
			m_ProgressBar.setVisible(false);
			status.add(m_ProgressBar, BorderLayout.EAST);
		}
		south.add(status, BorderLayout.CENTER);
		
		JPanel buttons = new JPanel(new BorderLayout());
		m_ButtonScan = new JButton(ResImg.L_SCAN_NEW_IMAGES);
		m_ButtonScan.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startNewScan();
			}
		});
		JPanel scanPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		scanPanel.add(m_ButtonScan);
		buttons.add(scanPanel, BorderLayout.WEST);
		buttons.add(createOkCancelPanel(), BorderLayout.CENTER);
		south.add(buttons, BorderLayout.SOUTH);
		
		getContentPane().add(south, BorderLayout.SOUTH);
	}
	
	/**
	 * Sends the MPPS N-CREATE of this capture session in its own thread.
	 */
	private void startMpps() {
		m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
		Series series = new Series();
		// Series number 10 with DICOM modality IO, intra-oral radiography; the UID is generated
		// from the patient ID.
		series.setSeriesNumber(10);
		series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
		series.setSeriesDate(RxTimeTools.getDateInt());
		series.setSeriesTime(RxTimeTools.getTimeInt());
		series.setModality("IO");
		m_CSeries = new CSeries(series);
		
		RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
		m_PerformedProcedureStep = new PerformedProcedureStep();
		try {
			// m_CStudy is still null here. A failure is only printed, which leaves
			// m_MppsSenderThread null while m_MppsEnabled stays true.
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep,
					m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
			m_MppsSenderThread.startThread();
		} catch (Exception e) {
			System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
		}
	}
	
	@Override
	public void setVisible(boolean b) {
		// pack runs at each show so the size includes components subclasses add after
		// construction.
		if (b)
			pack();
		super.setVisible(b);
	}
	
	/**
	 * A scan has arrived: its info file and flag file exist. The subclass saves it.
	 */
	protected abstract void imageReady();
	
	/**
	 * Reads the messages the scanner process has written so far.
	 */
	protected abstract void parseScannerMsg();
	
	/**
	 * Starts scanning more images.
	 */
	protected abstract void startNewScan();
	
	/**
	 * Sets the info file of the next scan.
	 * @param fileName - name of the file in the scanner's folder
	 */
	protected void setInfoFile(String fileName) {
		// Info file names are resolved in the folder where the scanner writes.
		m_scannedPathsInfoFile = new File(m_tempDirOS, fileName).getPath();
	}
	
	/**
	 * The scanner reports N to N (RFID) mode.
	 */
	protected void setNtoNMode() {
		m_bIsNtoNMode = true;
	}
	
	/**
	 * Starts the capture: the first scan is awaited.
	 */
	protected void initCapture() {
		m_bInitialized = true;
		initExp();
	}
	
	/**
	 * Waits for the next scan.
	 */
	protected void initExp() {
		m_bWaitReady = false;
		m_bWaitExp = true;
		if (m_ProgressBar != null) {
			m_ProgressBar.setIndeterminate(true);
			m_ProgressBar.setVisible(true);
		}
		// The timer is created once and reused by every later initExp.
		if (m_PollTimer == null) {
			m_PollTimer = new Timer(POLL_INTERVAL, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Message boxes opened from a poll pump events, so the timer may fire again
					// before the poll returns.
					if (!m_bInPoll) {
						// The flag is cleared in finally, so an exception thrown from poll does
						// not stop all later polls.
						m_bInPoll = true;
						try {
							poll();
						} finally {
							m_bInPoll = false;
						}
					}
				}
			});
		}
		m_PollTimer.start();
	}
	
	private void poll() {
		// Once m_initDone is set, the scanner process's messages are no longer read.
		if (!m_initDone)
			parseScannerMsg();
		// Scanner messages are parsed on every tick, even when no scan is awaited; only the flag
		// check depends on m_bWaitExp.
		if (m_scannedPathsInfoFile == null || !m_bWaitExp)
			return;
		// The scanner writes the flag file only after the info file, so the flag's presence means
		// the info file is complete; both must exist before the scan is handed on.
		if (new File(m_scannedPathsInfoFile + ".flag").exists() && new File(m_scannedPathsInfoFile).exists()) {
			// Polling stops while imageReady runs, because message boxes opened there pump events
			// and would let the timer start a second handling of the same scan.
			m_PollTimer.stop();
			m_bWaitExp = false;
			if (m_ProgressBar != null)
				m_ProgressBar.setVisible(false);
			imageReady();
			// keep reading the scanner's messages while no further scan is awaited
			if (!m_PollTimer.isRunning())
				m_PollTimer.start();
		}
	}
	
	/**
	 * Stops polling and closes the dialog.
	 */
	protected void done() {
		// The timer is null when the dialog is closed before capture started.
		if (m_PollTimer != null)
			m_PollTimer.stop();
		m_bWaitReady = false;
		m_bWaitExp = false;
		m_bInitialized = false;
		dispose();
	}
	
	/**
	 * Reads the image named in the current info file and saves it to the database.
	 * 
	 * @param imageInfo - tooth mask and orientation of the image
	 * @param planImage - imaging plan slot filled by the image, can be null
	 * @return true when the image was saved
	 */
	protected boolean saveImage(ImageInfo imageInfo, PlanImage planImage) {
		File file = null;
		try {
			file = getScannedFile();
			if (file == null || !file.exists()) {
				String msg = "Scanned image not found: " + (file == null ? m_scannedPathsInfoFile : file.getPath());
				RxLogWriter.writeLogMsg(msg, false);
				m_LabelStatus.setText(msg);
				return false;
			}
			byte[] data = FileTools.readAsBytes(file);
			
			imageInfo.setPatientID(m_CPatient.getPersonID());
			if (m_CUser != null) {
				imageInfo.setOperatorID(m_CUser.getPersonID());
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
			}
			imageInfo.setImageType(CImage.TYPE_INTRA);
			imageInfo.setImageSource(m_DeviceType);
			if (m_DeviceType == 4)
				imageInfo.setImageSubType(CImage.IST_PROSCANNER);
			// The format follows the file extension, ignoring case; any other extension leaves the
			// format unset.
			String name = file.getName().toLowerCase();
			if (name.endsWith("tif") || name.endsWith("tiff"))
				imageInfo.setImageFormat("tif");
			else if (name.endsWith("jpg") || name.endsWith("jpeg"))
				imageInfo.setImageFormat("jpg");
			else if (name.endsWith("png"))
				imageInfo.setImageFormat("png");
			else if (name.endsWith("bmp"))
				imageInfo.setImageFormat("bmp");
			
			CImage cImage = new CImage(imageInfo, data);
			// The pregnancy attribute is written only when true; otherwise it is left out.
			if (m_bPregnant)
				cImage.replaceAttribute(CImage.AT_IS_PATIENT_PREGNANT, 1);
			if (m_CUser != null)
				cImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
			if (m_WorklistEntry != null)
				PMDcmTools.addWorklistInfo(cImage, m_WorklistEntry);
			PMDcmTools.addWorkstationInfo(cImage);
			
			CDecodedImage image = new CDecodedImage(cImage);
			image.decode();
			// Bit depth is read only when decoding gave an image, and from the original before any
			// rotation.
			if (image.getImage() != null)
				imageInfo.setBitDepth(ImageTools.getBitDepth(image.getOrigImage()));
			if (imageInfo.getRotationAngle() != 0)
				image.rotateAndRegen(imageInfo.getRotationAngle());
			
			// The insert result is copied into the image so it carries the stored image ID, which
			// fillPlanImage and addSavedImageToStudy need; both therefore run after it.
			image.getCImage().updateContents(
					m_ImagingProxy.insertImage(m_CPatient, null, cImage, data, m_ClientWsID, false));
			// Images are collected in the MPPS series only when MPPS is on and the series was
			// created.
			if (m_MppsEnabled && m_CSeries != null)
				m_CSeries.addImage(image);
			if (planImage != null)
				fillPlanImage(planImage, image.getImageID());
			
			// m_SavedImage changes only after a successful insert, so addSavedImageToStudy always
			// links the last stored image.
			m_SavedImage = image;
			m_PreviewPanel.setPreviewImage(image);
			// The scanned image is deleted only after it is stored; the info and flag files are
			// left in place, and a failed delete is ignored.
			file.delete();
			return true;
		} catch (Throwable e) {
			String msg = "Failed to save scanned image. Patient ID: " + m_CPatient.getPersonID();
			RxLogWriter.writeLogMsg(msg + "\n" + e, true);
			JOptionPane.showMessageDialog(this, msg + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
	
	/**
	 * The image named in the first line of the info file: either a single path, or the folder
	 * followed by file names, all ending in ';' ("folder;file1;"); then the first file is taken.
	 */
	private File getScannedFile() throws Exception {
		String line;
		BufferedReader br = new BufferedReader(new FileReader(m_scannedPathsInfoFile));
		try {
			line = br.readLine();
		} finally {
			br.close();
		}
		// For example, "dir;a.tif;b.tif;" gives a.tif in dir, "dir\a.tif;" gives dir\a.tif, and an
		// empty first line gives null.
		if (line == null || line.trim().length() == 0)
			return null;
		line = line.trim();
		if (!line.contains(";"))
			return new File(line);
		StringTokenizer tokens = new StringTokenizer(line, ";");
		String folder = tokens.nextToken();
		if (!tokens.hasMoreTokens())
			return new File(folder);
		return new File(folder, tokens.nextToken());
	}
	
	/**
	 * Marks the plan slot as exposed with the given image and stores it.
	 */
	private void fillPlanImage(PlanImage planImage, int imageID) throws Exception {
		// The copy keeps the slot as it was, since updatePlanImage receives both the old and the
		// new state.
		PlanImage oldPlanImage = new PlanImage(planImage);
		RxDateTime now = RxTimeTools.getRxDateTime();
		planImage.setImageID(imageID);
		planImage.setExposureDate(now.m_Date);
		planImage.setExposureTime(now.m_Time);
		if (m_CUser != null)
			planImage.setUpdatedBy(m_CUser.getPersonID());
		planImage.setUpdatedDate(now.m_Date);
		planImage.setUpdatedTime(now.m_Time);
		m_ImagingProxy.updatePlanImage(oldPlanImage, planImage);
	}
	
	/**
	 * Links the saved image to a slot of a study. A study that is not stored yet is stored first.
	 * 
	 * @param owner - parent of the error message, null for this dialog
	 * @param cStudy - the study
	 * @param templateImage - the slot of the study's template
	 * @param slice - not used by scanners, which give one image per scan
	 * @return false when storing failed
	 */
	public boolean addSavedImageToStudy(Frame owner, CStudy cStudy, CTemplateImage templateImage, int slice) {
		// Returns false without a message when nothing has been saved yet or an argument is null.
		if (m_SavedImage == null || cStudy == null || templateImage == null)
			return false;
		try {
			// A study ID of 0 marks a study not stored yet. insertStudy's result replaces it so
			// the study image below gets the new ID.
			if (cStudy.getStudy().getStudyID() == 0) {
				cStudy.getStudy().setPatientID(m_CPatient.getPersonID());
				cStudy.getStudy().setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
				if (m_CUser != null)
					cStudy.getStudy().setUpdatedBy(m_CUser.getPersonID());
				RxDateTime now = RxTimeTools.getRxDateTime();
				cStudy.getStudy().setStudyDate(now.m_Date);
				cStudy.getStudy().setStudyTime(now.m_Time);
				cStudy.setStudy(m_ImagingProxy.insertStudy(cStudy.getStudy()));
			}
			StudyImage si = new StudyImage();
			si.setStudyID(cStudy.getStudy().getStudyID());
			si.setTemplateImageID(templateImage.getTemplateImageID());
			si.setImageID(m_SavedImage.getImageID());
			if (m_CUser != null)
				si.setUpdatedBy(m_CUser.getPersonID());
			CStudyImage csi = new CStudyImage(m_ImagingProxy.insertStudyImage(si));
			csi.setCDecodedImage(m_SavedImage);
			// The slice argument is not used, since a scanner gives one image per scan.
			templateImage.addCStudyImage(csi);
			return true;
		} catch (Throwable e) {
			String msg = "Failed to add image to study";
			RxLogWriter.writeLogMsg(msg + "\n" + e, true);
			JOptionPane.showMessageDialog(owner != null ? owner : this, msg + "\n" + e.getMessage(),
					RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
