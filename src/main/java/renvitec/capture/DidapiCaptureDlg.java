package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.RxDialog;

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

import branovo.DidapiWrapper;

/**
 * Base dialog for image capture with a Didapi x-ray device. It selects the device when the dialog
 * opens, arms the sensor for each exposure, polls the device state and hands every finished
 * exposure to the subclass (imageReady) or reports a failed one (imageMissed). The subclass saves
 * the image with saveImage and may link it to a study with addSavedImageToStudy.
 */
@SuppressWarnings("serial")
public abstract class DidapiCaptureDlg extends RxDialog {
	
	/** Interval of the device state poll in milliseconds */
	private static final int POLL_INTERVAL = 500;
	
	/**
	 * Path of the raw image of the last capture, as Didapi reports it. Stored by the module so
	 * that reprocessing can find the image again.
	 */
	public static String m_LastCapture = null;
	
	protected Frame m_FrameOwner;
	protected IImagingProxy m_ImagingProxy;
	protected CPatient m_CPatient;
	protected CUser m_CUser;
	protected CWorklistEntry m_WorklistEntry;
	protected int m_ClientWsID;
	protected DidapiWrapper m_DidapiWrapper;
	/** Didapi device type: 1 pan, 2 ceph, 3 intraoral */
	protected short m_ImageMode;
	/** Pixel format setting of the image mode: 1 stores JPEG, anything else TIFF */
	protected short m_PixelFormat;
	/** Callers pass whether the patient is pregnant; it is stored on every saved image */
	protected boolean m_bPregnant;
	
	protected CLocalSettings m_CLocalSettings;
	protected CDicomAe m_CAe = null;
	protected boolean m_MppsEnabled = false;
	protected CStudy m_CStudy = null;
	protected MppsSenderThread m_MppsSenderThread;
	protected CSeries m_CSeries = null;
	protected PerformedProcedureStep m_PerformedProcedureStep = null;
	
	/** Preview of the last saved image */
	protected CapturePreviewPanel m_PreviewPanel;
	/** The image saved last, null before the first one */
	protected volatile CDecodedImage m_SavedImage;
	/** Tooth mask of the next image */
	protected int m_ToothMask;
	
	/** True once the device has been selected */
	protected volatile boolean m_bInitialized = false;
	/** True while the sensor is armed but not yet ready for the exposure */
	protected volatile boolean m_bWaitReady = false;
	/** True while the sensor is ready and the exposure is awaited */
	protected volatile boolean m_bWaitExp = false;
	
	private final String m_BaseTitle;
	private Timer m_PollTimer;
	/**
	 * Guards pollDevice against re-entry from the same timer; set and cleared only on the event
	 * thread.
	 */
	private volatile boolean m_bInPoll = false;
	
	/**
	 * Set again by every saveImage, so it describes the last exposure only.
	 */
	private boolean m_bSmartPan = false;
	/**
	 * Every image saved by this dialog; it is never cleared, unlike the SmartPan list.
	 */
	private final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	/**
	 * The layers of the last SmartPan exposure, cleared when the next SmartPan exposure is saved.
	 * A plain exposure leaves it as it was.
	 */
	private final ArrayList<CDecodedImage> m_SmartPanImages = new ArrayList<CDecodedImage>();
	
	/**
	 * Starts the capture once the dialog window has opened.
	 */
	protected class DCaptureAdapter extends WindowAdapter {
		@Override
		public void windowOpened(WindowEvent e) {
			// m_bInitialized keeps a second opened event from selecting the device again.
			if (!m_bInitialized) {
				// Deferred, so the opened event finishes and the window is shown before device
				// selection runs and any error box appears.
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
	 * @param didapiWrapper - Didapi wrapper of the device, null when Didapi is not loaded
	 * @param imageMode - Didapi device type: 1 pan, 2 ceph, 3 intraoral
	 * @param pixelFormat - pixel format to store images
	 * @param cLocalSettings - local settings
	 * @param useMpps - send DICOM MPPS messages if enabled in the settings
	 */
	public DidapiCaptureDlg(Frame owner, String title, IImagingProxy imagingProxy, CPatient cPatient,
			boolean bPregnant, CWorklistEntry worklistEntry, CUser cUser, int clientWsID,
			CImagingPlan cImagingPlan, DidapiWrapper didapiWrapper, short imageMode, short pixelFormat,
			CLocalSettings cLocalSettings, boolean useMpps) {
		super(owner, title, true);
		m_BaseTitle = title;
		m_FrameOwner = owner;
		m_ImagingProxy = imagingProxy;
		m_CPatient = cPatient;
		m_bPregnant = bPregnant;
		m_WorklistEntry = worklistEntry;
		m_CUser = cUser;
		m_ClientWsID = clientWsID;
		m_DidapiWrapper = didapiWrapper;
		m_ImageMode = imageMode;
		m_PixelFormat = pixelFormat;
		m_CLocalSettings = cLocalSettings;
		
		getContentPane().setLayout(new BorderLayout());
		// Only the button panel is added to the content pane here; where the preview goes is up to
		// the subclass.
		m_PreviewPanel = new CapturePreviewPanel(512, 384);
		JPanel buttons = createOkCancelPanel();
		buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setResizable(true);
		
		// MPPS runs only when the caller asks for it and global setting 192 is 1. Otherwise no
		// MPPS message is sent, neither here nor on OK.
		if (useMpps)
			m_MppsEnabled = RxSettings.getGN(192, 0) == 1;
		if (m_MppsEnabled)
			startMpps();
	}
	
	/**
	 * Sends the MPPS N-CREATE of this capture session in its own thread.
	 */
	private void startMpps() {
		m_CAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
		Series series = new Series();
		series.setSeriesNumber(10);
		series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
		series.setSeriesDate(RxTimeTools.getDateInt());
		series.setSeriesTime(RxTimeTools.getTimeInt());
		// Modality follows the device type: intraoral gives IO, ceph gives DX, pan and any other
		// value give PX.
		series.setModality(m_ImageMode == 3 ? "IO" : (m_ImageMode == 2 ? "DX" : "PX"));
		m_CSeries = new CSeries(series);
		
		RxLogWriter.writeLogMsg("MPPS N-CREATE message will be sent.");
		m_PerformedProcedureStep = new PerformedProcedureStep();
		try {
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, null, m_PerformedProcedureStep,
					m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
			m_MppsSenderThread.startThread();
		} catch (Exception e) {
			System.out.println("DICOM MPPS set, but DICOM Mpps AE title not created??\r\n");
		}
	}
	
	@Override
	public void setVisible(boolean b) {
		// Packs before showing, so components added by subclasses after construction are sized.
		if (b)
			pack();
		super.setVisible(b);
	}
	
	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * An exposure has been received from the device; the subclass saves it.
	 */
	protected abstract void imageReady();
	
	/**
	 * An exposure failed and no image was received.
	 */
	protected abstract void imageMissed();
	
	/**
	 * Finishes the capture and sends the MPPS N-SET.
	 */
	@Override
	protected void onOK() {
		// The device is released first. The N-SET follows only when the N-CREATE succeeded, and it
		// carries the series that insertImage filled.
		done();
		if (m_MppsEnabled && m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK()) {
			// The create thread is interrupted and replaced; the N-SET runs in a new thread.
			m_MppsSenderThread.interruptThread();
			m_MppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, null, m_PerformedProcedureStep,
					m_CPatient, m_WorklistEntry, m_CStudy, m_CSeries, m_ClientWsID, m_CAe, m_CLocalSettings);
			m_MppsSenderThread.startThread();
		}
	}
	
	@Override
	protected void onCancel() {
		// Set before done, because done disposes the dialog.
		m_ReturnValue = IDCANCEL;
		done();
	}
	
	/**
	 * Stops polling, releases the device and closes the dialog.
	 */
	protected void done() {
		// The timer stops first so no poll runs against a device that is being released.
		if (m_PollTimer != null)
			m_PollTimer.stop();
		m_bWaitReady = false;
		m_bWaitExp = false;
		// The device is touched only if it was selected. The grab is closed before the device is
		// unselected.
		if (m_bInitialized && m_DidapiWrapper != null) {
			m_DidapiWrapper.finishExposure();
			m_DidapiWrapper.unselectDevice();
		}
		// Reset, so a later windowOpened would select the device again.
		m_bInitialized = false;
		dispose();
	}
	
	/**
	 * Selects the device and arms it for the first exposure. When there is no device the error is
	 * shown and the dialog closes as cancelled.
	 */
	protected void initCapture() {
		if (m_DidapiWrapper == null) {
			showErrorMsg(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, 0, null);
			m_ReturnValue = IDCANCEL;
			// onCancel runs done, which leaves the device alone because m_bInitialized is still
			// false.
			onCancel();
			return;
		}
		short ret = m_DidapiWrapper.findAndSelectDevice(m_ImageMode);
		if (ret != DidapiWrapper.DIDAPI_OK) {
			showErrorMsg(this, ResImg.E_MSG_FAILED_TO_FIND_DEVICE, null, ret, m_DidapiWrapper);
			m_ReturnValue = IDCANCEL;
			onCancel();
			return;
		}
		// Set before arming, so done releases the device even when initExp fails.
		m_bInitialized = true;
		initExp();
	}
	
	/**
	 * Arms the sensor for the next exposure and starts polling its state.
	 */
	protected void initExp() {
		// A finished grab must be closed before the sensor can be armed again.
		m_DidapiWrapper.finishExposure();
		short ret = m_DidapiWrapper.initExposure();
		if (ret != DidapiWrapper.DIDAPI_OK) {
			showErrorMsg(this, ResImg.E_MSG_DIDAPI_GRAB_NOT_READY, null, ret, m_DidapiWrapper);
			// No poll starts and the dialog stays open with the device selected; OK or Cancel
			// releases it.
			return;
		}
		m_bWaitReady = true;
		m_bWaitExp = false;
		setDialogTitle();
		// The timer is made once and restarted by each later initExp after pollDevice has stopped
		// it.
		if (m_PollTimer == null) {
			m_PollTimer = new Timer(POLL_INTERVAL, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Message boxes opened from a poll pump events, so the timer may fire again
					// before the poll returns.
					if (!m_bInPoll) {
						m_bInPoll = true;
						try {
							pollDevice();
						} finally {
							m_bInPoll = false;
						}
					}
				}
			});
		}
		m_PollTimer.start();
	}
	
	/**
	 * Reads the device state: ready for exposure, exposure running, image done or an error.
	 */
	private void pollDevice() {
		short[] status = {0};
		// Both the call's return code and the state in status[0] are checked. A failed call skips
		// the switch and is reported with its own code.
		short ret = m_DidapiWrapper.GetDeviceStatus(status);
		if (ret == DidapiWrapper.DIDAPI_OK) {
			switch (status[0]) {
			case DidapiWrapper.DIDAPI_OK:
				// armed and ready: the exposure can be taken
				if (m_bWaitReady) {
					m_bWaitReady = false;
					m_bWaitExp = true;
					setDialogTitle();
				}
				return;
			case DidapiWrapper.DIDAPI_GRAB_NOT_READY:
			case DidapiWrapper.DIDAPI_GRAB_BUSY:
				return;
			case DidapiWrapper.DIDAPI_GRAB_DONE:
				// Polling stops before imageReady, so the subclass can save and then call initExp
				// to re-arm, which restarts the timer.
				m_PollTimer.stop();
				m_bWaitReady = false;
				m_bWaitExp = false;
				setDialogTitle();
				imageReady();
				return;
			default:
				// Any other device state is reported as the error code below.
				ret = status[0];
			}
		}
		m_PollTimer.stop();
		m_bWaitReady = false;
		m_bWaitExp = false;
		// The failed grab is closed before imageMissed, so the subclass can re-arm at once.
		m_DidapiWrapper.finishExposure();
		showErrorMsg(this, ResImg.E_MSG_DIDAPI_GRAB_NOT_READY, null, ret, m_DidapiWrapper);
		imageMissed();
	}
	
	/**
	 * Shows the state of the device after the dialog title.
	 */
	protected void setDialogTitle() {
		String state;
		if (m_bWaitReady)
			state = ResImg.L_PLEASE_WAIT;
		else if (m_bWaitExp)
			state = "Ready for exposure";
		else
			state = null;
		setTitle(state == null ? m_BaseTitle : m_BaseTitle + " - " + state);
	}
	
	/**
	 * Reads the image of the finished exposure from the device, saves it to the database and shows
	 * it. A SmartPan exposure gives one image per layer; all are saved.
	 * 
	 * @param imageInfo - tooth mask and orientation of the image
	 * @param planImage - imaging plan slot filled by the image, can be null
	 * @return true when the image was saved
	 */
	protected boolean saveImage(ImageInfo imageInfo, PlanImage planImage) {
		int[] format = getImageFormat(m_ImageMode, m_PixelFormat);
		String ext = format[0] == 1 ? "jpg" : "tif";
		int[] minLayer = {0};
		int[] maxLayer = {0};
		// SmartPan applies only to pan, and only when the layer range spans more than one layer.
		// Layers 3 to 7 give five images, slices 1 to 5; equal bounds count as a plain image.
		m_bSmartPan = m_ImageMode == DidapiWrapper.DIDAPI_XRAY_PAN
				&& m_DidapiWrapper.smartPan_min_max_layers(minLayer, maxLayer) == DidapiWrapper.DIDAPI_OK
				&& maxLayer[0] > minLayer[0];
		
		// Stored before saving, in the static field, so it holds the last capture of any dialog.
		// The arrays only receive values that are not used.
		m_LastCapture = m_DidapiWrapper.getString(getLatestImageStringID(), new int[1], new short[1]);
		
		boolean saved = false;
		try {
			if (!m_bSmartPan) {
				// Fixed temp name, so each save writes the same file; insertImage deletes it after
				// reading.
				String path = FileTools.getTempDir() + "DidapiCapture." + ext;
				short ret = m_DidapiWrapper.SaveImage(path, (short) format[1]);
				if (ret != DidapiWrapper.DIDAPI_OK) {
					showErrorMsg(this, ResImg.E_MSG_DIDAPI_NO_IMAGE_DATA, null, ret, m_DidapiWrapper);
					// The return still passes through the finally, which shows whatever image was
					// saved before.
					return false;
				}
				m_SavedImage = insertImage(path, ext, imageInfo, planImage, 0, null);
				saved = m_SavedImage != null;
			} else {
				// One UID shared by all layers of this exposure.
				String uid = DicomTools.generateUID(1);
				m_SmartPanImages.clear();
				int slice = 1;
				for (int layer = minLayer[0]; layer <= maxLayer[0]; layer++, slice++) {
					String path = FileTools.getTempDir() + "DidapiCapture" + slice + "." + ext;
					short[] status = {0};
					short ret = m_DidapiWrapper.smartPan_save_image_slice(path, status, (short) format[1], layer, new int[] {layer});
					if (ret != DidapiWrapper.DIDAPI_OK) {
						showErrorMsg(this, ResImg.E_MSG_DIDAPI_NO_IMAGE_DATA, null, ret, m_DidapiWrapper);
						// Layers saved before the failure stay saved, and saved stays true if
						// there is at least one.
						break;
					}
					// only the first slice fills the plan slot
					CDecodedImage image = insertImage(path, ext, new ImageInfo(imageInfo), slice == 1 ? planImage : null, slice, uid);
					if (image == null)
						break;
					m_SmartPanImages.add(image);
					m_SavedImage = image;
					saved = true;
				}
			}
		} finally {
			// The preview shows the last saved image even after an error, so it can show an
			// earlier exposure.
			if (m_SavedImage != null)
				m_PreviewPanel.setPreviewImage(m_SavedImage);
		}
		return saved;
	}
	
	/**
	 * Didapi string holding the path of the raw image latest grabbed by the current device.
	 */
	private int getLatestImageStringID() {
		switch (m_ImageMode) {
		case DidapiWrapper.DIDAPI_XRAY_PAN:
			return DidapiWrapper.STRID_PATH_LATEST_GRABBED_IMG_PAN;
		case DidapiWrapper.DIDAPI_XRAY_CEPH:
			return DidapiWrapper.STRID_PATH_LATEST_GRABBED_IMG_CEPH;
		case DidapiWrapper.DIDAPI_XRAY_INTRA:
			return DidapiWrapper.STRID_PATH_LATEST_GRABBED_IMG_INTRA;
		default:
			return DidapiWrapper.STRID_PATH_LATEST_GRABBED_IMG;
		}
	}
	
	/**
	 * Inserts one image file written by Didapi into the database.
	 * 
	 * @param slice - SmartPan layer number from 1, 0 for a plain image
	 * @param smartPanUID - UID shared by the layers of one SmartPan image, null for a plain image
	 * @return the saved image, or null when saving failed
	 */
	private CDecodedImage insertImage(String path, String ext, ImageInfo imageInfo, PlanImage planImage,
			int slice, String smartPanUID) {
		try {
			byte[] data = FileTools.readAsBytes(path);
			// Deleted as soon as it is read, so a failed insert leaves no temp file behind.
			new File(path).delete();
			
			imageInfo.setPatientID(m_CPatient.getPersonID());
			if (m_CUser != null) {
				imageInfo.setOperatorID(m_CUser.getPersonID());
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
			}
			imageInfo.setImageType(m_ImageMode);
			imageInfo.setImageSource(CImage.SOURCE_PM_SENSOR);
			imageInfo.setImageFormat(ext);
			// 16 bits when the mode's bit depth setting is missing.
			imageInfo.setBitDepth(RxSettings.getGN(DidapiTools.getBitDepthKey(m_ImageMode), 16));
			
			CImage cImage = new CImage(imageInfo, data);
			cImage.setImageParams(DidapiTools.getParamsFromDidapi(m_DidapiWrapper));
			if (m_bPregnant)
				cImage.replaceAttribute(CImage.AT_IS_PATIENT_PREGNANT, 1);
			if (m_CUser != null)
				cImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_CUser.getPersonID());
			if (smartPanUID != null) {
				cImage.replaceAttribute(CImage.AT_SMARTPAN_LAYER, slice);
				cImage.replaceAttribute(CImage.AT_SMARTPAN_INSTANCE_UID, smartPanUID);
			}
			if (m_ImageMode == DidapiWrapper.DIDAPI_XRAY_PAN) {
				// The bitewing check reads cImage, so the image params must be set on it before
				// this point.
				if (DidapiTools.isBitewingProgram(cImage)) {
					imageInfo.setImageSubType(CImage.IST_PAN_BITEWING);
					ImageTools.addPreprocessOp(cImage, 155, 156, 157, 158, 159);
				} else {
					ImageTools.addPreprocessOp(cImage, 116, 117, 118, 119, 120);
				}
			}
			if (m_WorklistEntry != null)
				PMDcmTools.addWorklistInfo(cImage, m_WorklistEntry);
			PMDcmTools.addWorkstationInfo(cImage);
			
			CDecodedImage image = new CDecodedImage(cImage);
			image.decode();
			// Decoding and rotation happen before the server insert.
			if (imageInfo.getRotationAngle() != 0)
				image.rotateAndRegen(imageInfo.getRotationAngle());
			
			// The server's answer updates the image in place, so getImageID below returns the
			// stored ID.
			image.getCImage().updateContents(
					m_ImagingProxy.insertImage(m_CPatient, null, cImage, data, m_ClientWsID, false));
			// Added to the lists only after the server insert succeeded.
			m_Images.add(image);
			if (m_MppsEnabled && m_CSeries != null)
				m_CSeries.addImage(image);
			
			if (planImage != null)
				fillPlanImage(planImage, image.getImageID());
			return image;
		} catch (Throwable e) {
			String msg = "Failed to save image. Patient ID: " + m_CPatient.getPersonID();
			RxLogWriter.writeLogMsg(msg + "\n" + e, true);
			JOptionPane.showMessageDialog(this, msg + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Marks the plan slot as exposed with the given image and stores it.
	 */
	private void fillPlanImage(PlanImage planImage, int imageID) throws Exception {
		// A copy of the slot as it was, taken before the changes below, since updatePlanImage
		// needs both states.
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
	 * Links a saved image to a slot of a study. A study that is not stored yet is stored first.
	 * 
	 * @param owner - parent of the error message, null for this dialog
	 * @param cStudy - the study
	 * @param templateImage - the slot of the study's template
	 * @param slice - index of the SmartPan layer to link; ignored for a plain image
	 * @return false when storing failed
	 */
	public boolean addSavedImageToStudy(Frame owner, CStudy cStudy, CTemplateImage templateImage, int slice) {
		// Here slice counts from 0, while insertImage numbers layers from 1. A plain exposure or
		// an index out of range links the last saved image.
		CDecodedImage image = m_bSmartPan && slice < m_SmartPanImages.size() ? m_SmartPanImages.get(slice) : m_SavedImage;
		if (image == null || cStudy == null || templateImage == null)
			return false;
		try {
			// A study ID of 0 marks a study that is not stored yet.
			if (cStudy.getStudy().getStudyID() == 0) {
				cStudy.getStudy().setPatientID(m_CPatient.getPersonID());
				cStudy.getStudy().setStudyInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));
				if (m_CUser != null)
					cStudy.getStudy().setUpdatedBy(m_CUser.getPersonID());
				RxDateTime now = RxTimeTools.getRxDateTime();
				cStudy.getStudy().setStudyDate(now.m_Date);
				cStudy.getStudy().setStudyTime(now.m_Time);
				// The stored study replaces the local one, so the ID used below is the server's.
				cStudy.setStudy(m_ImagingProxy.insertStudy(cStudy.getStudy()));
			}
			StudyImage si = new StudyImage();
			si.setStudyID(cStudy.getStudy().getStudyID());
			si.setTemplateImageID(templateImage.getTemplateImageID());
			si.setImageID(image.getImageID());
			if (m_CUser != null)
				si.setUpdatedBy(m_CUser.getPersonID());
			CStudyImage csi = new CStudyImage(m_ImagingProxy.insertStudyImage(si));
			csi.setCDecodedImage(image);
			// The in-memory template is linked only after the database insert succeeded.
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
	
	/**
	 * @return all images saved by this dialog, in capture order
	 */
	public LinkedList<CDecodedImage> getImages() {
		// Returns the live list, not a copy.
		return m_Images;
	}
	
	/**
	 * @return true when the last exposure was a SmartPan exposure with several layers
	 */
	public boolean isSmartPan() {
		return m_bSmartPan;
	}
	
	/**
	 * @return number of SmartPan layers saved
	 */
	public int getSmartPanSlices() {
		return m_SmartPanImages.size();
	}
	
	/**
	 * @return the saved SmartPan layers
	 */
	public ArrayList<CDecodedImage> getSmartPanImages() {
		return m_SmartPanImages;
	}
	
	/**
	 * Image format of the given image mode from the settings.
	 * 
	 * @param modality - 1 pan, 2 ceph, 3 intraoral
	 * @return {format, Didapi save mode}; format 1 is JPEG, any other TIFF
	 */
	public static int[] getImageFormat(short modality) {
		int key = DidapiTools.getBitDepthKey(modality);
		// The setting after the mode's bit depth key holds its pixel format. An unknown mode (key
		// below 0) gives 0, which means TIFF.
		return getImageFormat(modality, key < 0 ? 0 : RxSettings.getGN(key + 1, 0));
	}
	
	/**
	 * @param pixelFormat - 1 stores JPEG, anything else TIFF
	 * @return {format, Didapi save mode}; 8 bit when the bit depth setting of the mode is 8 or less
	 */
	private static int[] getImageFormat(short modality, int pixelFormat) {
		int key = DidapiTools.getBitDepthKey(modality);
		// Eight bit only for a known mode whose setting is 8 or less. A depth of 8 with format 1
		// gives {1, DIDAPI_JPEG_8}; the default of 16 gives JPEG_12 or TIFF_16.
		boolean eightBit = key >= 0 && RxSettings.getGN(key, 16) <= 8;
		if (pixelFormat == 1)
			return new int[] {1, eightBit ? DidapiWrapper.DIDAPI_JPEG_8 : DidapiWrapper.DIDAPI_JPEG_12};
		return new int[] {0, eightBit ? DidapiWrapper.DIDAPI_TIFF_8 : DidapiWrapper.DIDAPI_TIFF_16};
	}
	
	/**
	 * Shows a Didapi error with the device's text for the code.
	 * 
	 * @param parent - parent of the message box
	 * @param msg - what failed
	 * @param title - title of the message box, null for the Didapi error title
	 * @param errCode - Didapi return code, 0 for none
	 * @param didapiWrapper - wrapper to ask for the error text, can be null
	 */
	public static void showErrorMsg(Component parent, String msg, String title, int errCode, DidapiWrapper didapiWrapper) {
		StringBuilder text = new StringBuilder(msg == null ? "" : msg);
		if (errCode != 0) {
			// The built-in text comes first. The device's text is used only when the device
			// returns it with an OK status.
			String errText = DidapiTools.getErrorMsg(errCode);
			if (errText == null && didapiWrapper != null) {
				short[] status = {0};
				String devText = didapiWrapper.getErrorString((short) errCode, status);
				if (status[0] == DidapiWrapper.DIDAPI_OK)
					errText = devText;
			}
			if (errText != null)
				text.append('\n').append(errText);
			// Any non-zero code is always shown, even when no text was found for it.
			text.append("\n\n").append(ResImg.L_DIDAPI_CODE).append(": ").append(errCode);
		}
		// Logged before the modal box, which blocks until it is closed.
		RxLogWriter.writeLogMsg("Didapi: " + text, false);
		JOptionPane.showMessageDialog(parent, text.toString(), title == null ? ResImg.T_DIDAPI_ERROR : title,
				JOptionPane.ERROR_MESSAGE);
	}
}
