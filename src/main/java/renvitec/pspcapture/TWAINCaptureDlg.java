/*
 * Runs a capture dialog that starts an external TWAIN loader process on a background thread and
 * places each scanned image into the next free slot of the current study's template. The
 * constructor builds the UI, names the first per-patient info file, starts the loader and selects
 * the first slot. Each imageReady call saves the image with the tooth mask and orientation taken
 * from the panels, deletes the info and flag files, moves the info file name on by one and fills
 * the selected slot. It then picks the next slot through selectNextExp and setNextExpParams.
 * Clicking a slot in the study view redirects the current template and plan image, and
 * m_InSetExpParams keeps orientationChanged from rotating the saved image while setNextExpParams
 * copies a slot's orientation into the panel.
 */
package renvitec.pspcapture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImageParamListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.OrientationPanel;
import belsatec.ui.ToothRangePanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import pelvanex.TwainSource;

public class TWAINCaptureDlg extends PspCaptureDlg implements IImageParamListener
{
	// panels
	private ToothRangePanel m_ToothRangePanel;
	private OrientationPanel m_OrientationPanel;
	private RxTextField m_ImageCntField;

	private StudyCaptureFrame m_StudyFrame;
	
	private CTemplate m_CTemplate;
	/**
	 * Template slot the next scan is filed into; it is null without a study or when no free slot
	 * or matching control was found, and then imageReady adds nothing to the study.
	 */
	private volatile CTemplateImage m_CurrentTemplateImage;
	private volatile ImageControl m_SelectedImageCtrl;
	/**
	 * Plan entry handed to saveImage; selectNextExp leaves it unchanged when there is no study or
	 * no plan, and otherwise overwrites it even with null.
	 */
	private volatile PlanImage m_CurrentPlanImage;
	private final int m_PrimaryToothMask;
	private volatile CImagingPlan m_CImagingPlan;

	/**
	 * Exposure order of the slot last set up by setNextExpParams, passed to getNextFree when the
	 * next slot is searched.
	 */
	private volatile int m_CurrentExp;
	private volatile boolean m_IsDirty;
	/**
	 * True only while setNextExpParams copies slot values into the panels, so the orientation
	 * callback this causes is not treated as a user edit.
	 */
	private volatile boolean m_InSetExpParams;
	
	 /* List of the images captured by TwainCaptureDlg */
	private LinkedList<CDecodedImage> m_CapturedImages = new LinkedList<CDecodedImage>();
	/**
	 * Number of scans handled so far; the info file for the next scan is numbered m_ImageCnt + 1,
	 * and initNextExp checks it for zero.
	 */
	private volatile int m_ImageCnt;
	Frame m_MainFrame;
	/**
	 * Info file names are prefix + patient ID + "_" + scan number + ".txt", e.g. patient 42's
	 * second scan uses twainfiles_42_2.txt.
	 */
	private static String m_FilesInfoPrefix = "twainfiles_";
	/**
	 * Selected TWAIN source; when null, only local settings decide the loader options and no
	 * setsource argument is passed.
	 */
	private TwainSource m_ts;
	
	Thread m_scannerThread = null;
	/**
	 * Loader process started by the scanner thread; null until that thread has started it.
	 */
	Process m_TWAINProcess = null;
	boolean m_TWAINScanning = false;
	/**
	 * Information dialog built in startScanningProcess; the scanner thread disposes it when the
	 * loader ends.
	 */
	JDialog m_ScannerDialog;
	
	public TWAINCaptureDlg(Frame frame, String title, IImagingProxy ImagingProxy,
			CPatient patient, boolean useSession, int PrimaryToothMask,
			CWorklistEntry WorklistEntry, CUser user, int width, CStudy cStudy,
			CImagingPlan cImagingPlan, CLocalSettings CLocalSettings, boolean withProgress, TwainSource ts)
	{
		super(frame, title, ImagingProxy, patient, useSession, WorklistEntry,
				user, width, cImagingPlan, CLocalSettings, withProgress, false);
		m_MainFrame = frame;
		
		m_PrimaryToothMask = PrimaryToothMask;
		m_ts = ts;
		// Study is stored after the base constructor; m_CTemplate stays null without one, and
		// every use of it sits behind an m_CStudy check.
		m_CStudy = cStudy;
		if (m_CStudy != null)
			m_CTemplate= m_CStudy.getCTemplate();
		m_CImagingPlan = cImagingPlan;
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		m_CurrentExp = 0;
		m_ImageCnt = 0;

		// Must run after m_CStudy is set, since create_GUI adds the study view only when a study
		// exists.
		create_GUI(frame);
		
		int m_CPatientID = m_CPatient.getPersonID();
		m_tempDirOS = System.getProperty("java.io.tmpdir");
		String TwainInfoFile = m_FilesInfoPrefix + m_CPatientID + "_1.txt";
		// The first scan reads info file number 1; imageReady moves to 2, 3 and so on after each
		// scan.
		setInfoFile(TwainInfoFile);

		m_DeviceType = 5;
		
		
		startScanningProcess();
		
		// Without a study selectNextExp returns true with no slot, so initNextExp still runs and
		// setNextExpParams leaves the panels as they are.
		if (selectNextExp())
		{
			initNextExp();
			setNextExpParams();
		}
	}
	
	public LinkedList<CDecodedImage> getCapturedImages() {
        // Returns the list itself, so callers see images added by later imageReady calls.
        return m_CapturedImages;
    }

    /* Open Twain Loader Dialog */
	private void startScanningProcess() {
	    m_TWAINProcess = null;
	    boolean shouldWaitForClose = false;
	    boolean preferMemtransfer = false;
	    boolean useADF = false;
	    
		// With a source, each local setting only supplies the default for the matching source
		// setting; without one, the local settings decide directly.
		if (m_ts != null){
		    //use ADF setting
		    int useADF_DEFAULT = m_CLocalSettings.getIntVal(85, 1);
		    
		    useADF = (m_ts.getIntSetting(6, useADF_DEFAULT).intValue() != 0);
		    
            m_CLocalSettings.getIntVal(80, 0);
            
            int waitForCloseDfltVal = m_CLocalSettings.getIntVal(83, 0);
            shouldWaitForClose = (m_ts.getIntSetting(4, waitForCloseDfltVal) != 0);
            
            int preferMemtransferDfltVal = m_CLocalSettings.getIntVal(84, 0);
            preferMemtransfer = (m_ts.getIntSetting(5, preferMemtransferDfltVal) != 0);
        } else {
            useADF = m_CLocalSettings.getIntVal(85, 1) != 0;
            shouldWaitForClose = m_CLocalSettings.getIntVal(83, 0) != 0;
            preferMemtransfer = m_CLocalSettings.getIntVal(84, 0) != 0;
        }
		
		// Scan and OK stay disabled while the loader runs; the scanner thread enables both again
		// when the process ends or fails.
		m_ButtonScan.setEnabled(false);
        m_ButtonOK.setEnabled(false);
        
        // Final copies so the anonymous Runnable can capture the chosen options.
        final boolean fShouldWaitForClose = shouldWaitForClose;
        final boolean fPreferMemTransfer = preferMemtransfer;
		
		m_scannerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String s = System.getProperty("java.library.path");
                    StringBuffer sb = new StringBuffer(s.length());
                    for (int i = 0; i < s.length(); ++i) {
                        if (s.charAt(i) != '"') {
                            sb.append(s.charAt(i));
                        }
                    }
                    String LibraryPath = sb.toString();
                    String TwainLoader = "TwainLoader.jar";
                    // Location the running code was loaded from; an http prefix means it was
                    // served over the web, so the loader and its libraries must be fetched into
                    // the temp folder.
                    String RomexisLocationStr = this.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
                    boolean isWebStart = false;
                    if (RomexisLocationStr.toLowerCase().startsWith("http")) {
                        System.out.println("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
                        // The loader is looked up in the same remote folder as the running jar;
                        // each later download swaps the previous file name in the URL for the next
                        // one.
                        String TwainReplace = RomexisLocationStr.replaceFirst("Romexis.jar", "TwainLoader.jar");

                        File TwainFile = new File(System.getProperty("java.io.tmpdir") + "TwainLoader.jar");
                        File jpegFile8 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
                        File jpegFile12 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
                        TwainLoader = TwainFile.getAbsolutePath();
                        isWebStart = true;
                        // The loader and the two JPEG libraries are checked, and if any is missing
                        // all four files are downloaded again.
                        if (!TwainFile.exists() || !jpegFile8.exists() || !jpegFile12.exists()) {
                            System.out.println("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:" + TwainReplace);
                            FileTransfer ft = new FileTransfer();
                            URL TwainLoaderURL = new URL(TwainReplace);

                            ft.download(TwainLoaderURL, TwainFile);

                            TwainFile = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
                            TwainReplace = TwainReplace.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
                            TwainLoaderURL = new URL(TwainReplace);
                            ft.download(TwainLoaderURL, TwainFile);

                            jpegFile8 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
                            TwainReplace = TwainReplace.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
                            TwainLoaderURL = new URL(TwainReplace);
                            ft.download(TwainLoaderURL, jpegFile8);

                            jpegFile12 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
                            TwainReplace = TwainReplace.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
                            TwainLoaderURL = new URL(TwainReplace);
                            ft.download(TwainLoaderURL, jpegFile12);
                        }
                    }
                    LinkedList<String> cmdLine;
                    String tmpdir = System.getProperty("java.io.tmpdir");
                    // A 32-bit Java command is used when one is found; otherwise plain "java" is
                    // resolved by the operating system.
                    String java32 = RxClientTools.get32bitJavaCmd();
                    if (java32 == null) {
                        java32 = "java";
                    }
                    int patienID = m_CPatient.getPersonID();
                    int studyOrder = 1;
                    // One argument each, so a space in a path or a source name does not split it
                    if (isWebStart) {
                        // run in the temp folder, where TwainLoader.jar was downloaded
                        cmdLine = new LinkedList<String>(Arrays.asList(java32, "-Xss10m", "-Xmx300m", "-jar", "TwainLoader.jar", "waitforclose=" + fShouldWaitForClose, "prefermemxfer=" + fPreferMemTransfer, "patid=" + patienID, "studyorder=" + studyOrder));
                        if (m_ts != null) {
                            // Manufacturer, product family and product name are trimmed and joined
                            // with commas, e.g. setsource=M,F,P.
                            cmdLine.add("setsource=" + m_ts.getManufacturer().trim() + "," + m_ts.getProductFamily().trim() + "," + m_ts.getProductName().trim());
                        }
                    } else {
                        String dllPath = "";
                        cmdLine = new LinkedList<String>(Arrays.asList(java32, "-Xss10m", "-Xmx300m", "-jar", dllPath + TwainLoader, "waitforclose=" + fShouldWaitForClose, "prefermemxfer=" + fPreferMemTransfer, "patid=" + patienID, "studyorder=" + 1));
                        if (m_ts != null) {
                            cmdLine.add("setsource=" + m_ts.getManufacturer().trim() + "," + m_ts.getProductFamily().trim() + "," + m_ts.getProductName().trim());
                        }
                    }
                    // In web-start mode the process runs in the temp folder so the relative
                    // TwainLoader.jar resolves to the download; otherwise it inherits the current
                    // working directory.
                    m_TWAINProcess = new ProcessBuilder(cmdLine).directory(isWebStart ? new File(tmpdir) : null).start();
                    System.out.println("XRayModule:onTwainAcquire:starting scanner process");
                    System.out.println(cmdLine);
                    // Blocks only this background thread until the loader exits; the exit code is
                    // not looked at.
                    m_TWAINProcess.waitFor();
                    System.out.println("XRayModule:onTwainAcquire:scanner process ended");
                    // Restores the cursor and buttons once the loader has finished.
                    m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    m_ButtonScan.setEnabled(true);
                    m_ButtonOK.setEnabled(true);
                    if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
                        m_ScannerDialog.dispose();
                        m_ScannerDialog = null;
                    }
                } catch (Throwable e) {
                    // Any failure, from download, process start or an interrupted wait, is logged,
                    // the UI is restored and the exception message is shown in an error box.
                    RxLogWriter.writeLogMsg("TWAIN/Failed to aquire images", e);
                    e.printStackTrace(System.out);
                    m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    m_ButtonScan.setEnabled(true);
                    m_ButtonOK.setEnabled(true);
                    JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
                } finally {
                    // m_TWAINScanning is reset here only when the dialog is still showing at this
                    // point.
                    if (m_ScannerDialog != null && m_ScannerDialog.isShowing()) {
                        m_ScannerDialog.dispose();
                        m_ScannerDialog = null;
                        m_TWAINScanning = false;
                    }
                }
            }
        });

        // The wait cursor and the modal dialog are set up before the thread starts; hiding the
        // dialog's buttons leaves the user no button to dismiss it with.
        m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_ScannerDialog = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE).createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		hideButtons(m_ScannerDialog.getContentPane());
		
		// the scanner thread is started the same way with or without ADF
		if (useADF) {
			m_scannerThread.start();
        } else {
            m_scannerThread.start();
        }
    }
	
	private void create_GUI(Frame frame)
	{
		Container ctrPane = getContentPane();

		JPanel AdaptedPreviewPanel = PanelFactory.createEmptyPanel(1);
		AdaptedPreviewPanel.setLayout(new BorderLayout());

		m_ToothRangePanel = new ToothRangePanel();
		// This dialog is registered as listener, so orientation changes arrive in
		// orientationChanged.
		m_OrientationPanel = new OrientationPanel(null,
				70, this);

		// Information panel
		JPanel infoPanel = PanelFactory
				.createEmptyPanel(0);
		infoPanel.setLayout(new FlowLayout());
		infoPanel.add(m_ToothRangePanel);
		infoPanel.add(m_OrientationPanel);
		infoPanel.add(Box.createHorizontalGlue());

		JPanel panelcheckBoxes = PanelFactory
				.createEmptyPanel(0);

		// Read-only counter, written by imageReady after each scan.
		m_ImageCntField = new RxTextField(2);
		m_ImageCntField.setEditable(false);
		m_ImageCntField.setFocusable(false);

		panelcheckBoxes.add(new JLabel("Scans: "));
		panelcheckBoxes.add(PanelFactory.createFillerX());
		panelcheckBoxes.add(m_ImageCntField);
		infoPanel.add(panelcheckBoxes);
		infoPanel.setBorder(BorderFactory.createEtchedBorder());

		AdaptedPreviewPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		// preview window with fixed size
		JPanel previewPanelFixedSize = PanelFactory.createEmptyPanel(0);
		previewPanelFixedSize.add(AdaptedPreviewPanel);

		JPanel studyAndChecks = PanelFactory.createEmptyPanel(1);

		// The study frame is always created, since orientationChanged and the selection code call
		// it without a null check; its panel is shown and laid out from the template only when a
		// study exists.
		m_StudyFrame = new StudyCaptureFrame();
		JComponent drawArea;

		if (m_CStudy != null)
		{
			drawArea = m_StudyFrame.getMainPanel();
			// init with study
			m_StudyFrame.setTemplateLayout(m_CStudy.getCTemplate());

			studyAndChecks.add(drawArea);

			studyAndChecks.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
			studyAndChecks.add(Box.createVerticalGlue());
			studyAndChecks.setBackground(new Color(RxSettings.getGN(200, 0xFF37373C)));
			previewPanelFixedSize.add(studyAndChecks);
			// The study view is sized to 512 by 384.
			LayoutTools.setComponentSize(drawArea, 512, 384);
		}
		// preview
		AdaptedPreviewPanel.add(m_PreviewPanel);

		JPanel scanPanel = PanelFactory
				.createEmptyPanel(1);
		scanPanel.add(previewPanelFixedSize);
		scanPanel.add(infoPanel);

		ctrPane.add(scanPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Hides all buttons present in the container given as parameter
	 * @param container Container to hide the buttons
	 */
	private void hideButtons(Container container) {
		// Depth-first walk; a JButton is itself a Container, so its children are searched too.
		int componentCount = container.getComponentCount();
		for (int i = 0; i < componentCount; ++i) {
			Component comp = container.getComponent(i);
			if (comp instanceof JButton)
				comp.setVisible(false);
			if (comp instanceof Container) {
				hideButtons((Container)comp);
			}
		}
	}

	public void orientationChanged(int orient)
	{
		// Acts only on a saved image with pixel data and only for user changes, not for values
		// pushed in by setNextExpParams.
		if (m_SavedImage != null && m_SavedImage.getImage() != null)
			if (!m_InSetExpParams)
			{
				// Rotates the saved image and rebuilds its display, then refreshes the preview and
				// the study thumbnails; m_IsDirty marks the change until updateSavedImage writes
				// it.
				m_SavedImage.rotateAndRegen(orient);
				m_PreviewPanel.setPreviewImage(m_SavedImage);

				// reset the preview image in multicontrol
				m_StudyFrame.resetDisplayImages();
 				m_StudyFrame.setWeights();

				m_IsDirty = true;
				getContentPane().repaint();
			}
	}

	protected void onOK()
	{
		// Panel edits are written back to the server before done() closes the dialog.
		updateSavedImage();
		if (m_CStudy != null)
			m_StudyFrame.unselectImageControls();
		done();
		// Only when an MPPS create succeeded is the old sender thread interrupted and a new one
		// started to send N-SET with the performed step.
		if (m_MppsEnabled && m_MppsSenderThread != null && m_MppsSenderThread.getCreateOK())
		{
			/* Send MPPS N-SET in a new thread */
			m_MppsSenderThread.interruptThread();

			m_MppsSenderThread = new MppsSenderThread(
					DcmMppsScu.N_SET, // Mpps Sender thread function
					null,	// MPPS instance UID
					m_PerformedProcedureStep, 	// complete MPPS item description
					m_CPatient,
					m_WorklistEntry,
					m_CStudy,
					m_CSeries, // series related information
					m_ClientWsID,
					m_CAe, 	// local and remote AE information
					m_CLocalSettings);
			m_MppsSenderThread.startThread();
		}
	}

	protected void onCancel()
	{
		// Unlike onOK, pending tooth mask or orientation edits are not written back.
		done();
	}

	protected int getHelpCode()
	{
		return 0;
	}

	private void initNextExp()
	{
		System.out.println("TWAINCaptureDlg:initNextExp");
		// Before the first scan, while the dialog is not yet visible, this only registers the base
		// window adapter; later it runs initCapture once, then initExp for each further exposure.
		if (m_ImageCnt == 0 && !isVisible())
			this.addWindowListener(new PspCaptureDlg.DCaptureAdapter());
		else if (!m_bInitialized) initCapture();
		else initExp();
	}

	private boolean selectNextExp()
	{
		System.out.println("TWAINCaptureDlg:selectNextExp");
		// Clears the current slot first, so a false return always leaves no slot selected.
		m_CurrentTemplateImage = null;
		m_SelectedImageCtrl = null;
		
		if (m_CStudy != null)
		{			
			m_StudyFrame.unselectImageControls();

			// Asks the template for the next free slot, given the last exposure order and the
			// plan; null means the study is full.
			m_CurrentTemplateImage = m_CTemplate.getNextFree(
					3, m_CurrentExp, m_CImagingPlan);
		
			if (m_CurrentTemplateImage == null)
			{
				System.out.println(
					"ProScannerCaptureIntraDlg:selectNextExp:no free slot found in template");
				return false;
			}
			System.out.println("TwainCaptureDlg:selectNextExp:changed m_CurrentTemplateImage:"
					+ m_CurrentTemplateImage.getTemplateImageID());
			
			ImageControl ImageCtrl = m_StudyFrame.findControlByTemplateImage(m_CurrentTemplateImage);
			// A slot without a control in the frame is dropped, so imageReady will not add the
			// image to the study.
			if (ImageCtrl == null)
			{
				m_CurrentTemplateImage = null;
				return false;
			}
			ImageCtrl.setSelected(true);
			m_SelectedImageCtrl = ImageCtrl;
			
			getContentPane().repaint();
			if (m_CImagingPlan != null )
			{
				// Plan image matching the chosen slot's template ID; a null result replaces any
				// earlier plan image.
				m_CurrentPlanImage = m_CImagingPlan.findFreeImage(3, 0,
						m_CurrentTemplateImage.getTemplateImageID());
				if (m_CurrentPlanImage != null)
					System.out.println("TwainCaptureDlg:selectNextExp:changed m_CurrentPlanImage:"
							+ m_CurrentPlanImage.getPlanImageID());
			}
		}
		return true;
	}

	private void setNextExpParams()
	{
		m_InSetExpParams = true;
		// A template slot sets tooth mask, orientation and exposure order; with no slot, a plan
		// image supplies only the tooth mask.
		if (m_CurrentTemplateImage != null)
		{
			m_ToothMask = m_CurrentTemplateImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			int Orientation = m_CurrentTemplateImage.getOrientation();
			m_OrientationPanel.setOrientation(Orientation);
			// Advancing m_CurrentExp makes the next getNextFree call continue from this slot.
			m_CurrentExp = m_CurrentTemplateImage.getExposureOrder();
			getContentPane().repaint();
		}
		else if (m_CurrentPlanImage != null)
		{
			m_ToothMask = m_CurrentPlanImage.getToothMask();
			m_ToothRangePanel.setToothMask(m_ToothMask);
			getContentPane().repaint();
		}
		m_InSetExpParams = false;
	}


	protected class SingleSelectionListener implements MouseListener
	{
		public void mouseReleased(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		/**
		 * Only clicks are handled; the position goes to the study frame, which picks the control
		 * under it.
		 */
		public void mouseClicked(MouseEvent e)
		 {m_StudyFrame.changeSingleSelection(e.getX(), e.getY());}
	}

	private class StudyCaptureFrame extends MultiImageFrame
	{
		public StudyCaptureFrame()
		{
			// m_FrameOwner comes from the enclosing dialog's base class.
			super(m_FrameOwner, null);
			SingleSelectionListener singleSelection = new SingleSelectionListener();
			m_ImagePanel.addMouseListener(singleSelection);
		}

		public void changeSingleSelection(int x, int y)
		{
			// A click counts only on a control whose view holds a non-void intra template image;
			// anything else is ignored and the selection stays.
			ImageControl ImageControl = findControlAt(x, y);
			if (ImageControl != null)
			{
				ImageView peekedView = ImageControl.getImageView();
				if (peekedView == null) return;
				CTemplateImage peekedTemplateImage = peekedView.getCTemplateImage();
				if (peekedTemplateImage == null || peekedTemplateImage.isVoid()) return;
				if (peekedTemplateImage.getImageType() != CImage.TYPE_INTRA) return;

				// With a plan, the clicked slot must also have a free plan image, else the click
				// is ignored.
				if (m_CImagingPlan != null)
				{
					System.out.println("TwainCaptureDlg:changeSingleSelection:m_CImagingPlan:templateImageID:"
					+ peekedTemplateImage.getTemplateImageID());
					PlanImage planImage = m_CImagingPlan.findFreeImage(
							3, 0, peekedTemplateImage.getTemplateImageID()); 
					if (planImage == null)
					{
						System.out.println("TwainCaptureDlg:changeSingleSelection:m_CImagingPlan:slot not in plan");
						return;
					}
					m_CurrentPlanImage = planImage;
					System.out.println("TwainCaptureDlg:changeSingleSelection:m_CImagingPlan:slot found in plan:"
							+ m_CurrentPlanImage.getPlanImageID() + ":" + m_CurrentPlanImage.getImageID());	
				}

				unselectImageControls();
				ImageControl.setSelected(true);

				m_CurrentTemplateImage = peekedTemplateImage;
				m_SelectedImageCtrl = ImageControl;
				// A new exposure is set up only when the base dialog is not waiting for readiness
				// or an exposure; otherwise only the selection changes.
				if (!m_bWaitReady && !m_bWaitExp)
				{
					initNextExp();
				}
				m_ImagePanel.repaint();
			}
		}
	}

	protected void startNewScan() {
		// Runs the whole loader launch again, including the download check and the information
		// dialog.
		startScanningProcess();		
	}

    @Override
    protected void imageReady() {
        // Cancel is disabled once the first image has arrived.
        m_ButtonCancel.setEnabled(false);
        // Writes pending panel edits to the image m_SavedImage holds before saveImage runs.
        updateSavedImage();
        // When a slot or plan image is set, its values replace the panel values, which are then
        // read back for the new image.
        setNextExpParams();
        m_ToothMask = m_ToothRangePanel.getToothMask();
        ImageInfo ImageInfo = new ImageInfo();
        ImageInfo.setToothMask(m_ToothMask);
        ImageInfo.setRotationAngle(m_OrientationPanel.getOrientation());
        ImageInfo.setToothMaskChild(m_PrimaryToothMask);
        boolean success = saveImage(ImageInfo, m_CurrentPlanImage);
        if (success) {
            // The info and flag files are deleted only after a successful save, so a failed save
            // leaves them in place.
            File fileInfo = new File(m_scannedPathsInfoFile);
            if (fileInfo.exists()) {
                boolean deleted = fileInfo.delete();
                if (!deleted) {
                    System.out.println("Failed to delete file: " + m_scannedPathsInfoFile);
                }
            }
            File fileFlag = new File(m_scannedPathsInfoFile + ".flag");
            if (fileFlag.exists()) {
                boolean deleted = fileFlag.delete();
                if (!deleted) {
                    System.out.println("Failed to delete file: " + m_scannedPathsInfoFile + ".flag");
                }
            }
        }
        // The count and info file number advance whether or not the save succeeded, e.g. after the
        // first scan the next file read is _2.txt.
        m_ImageCnt++;
        m_ImageCntField.setText(Integer.toString(m_ImageCnt));
        int m_CPatientID = m_CPatient.getPersonID();
        String TwainInfoFile = m_FilesInfoPrefix + m_CPatientID + "_" +
                (m_ImageCnt + 1) + ".txt";
        setInfoFile(TwainInfoFile);

        if (m_CStudy != null && m_CurrentTemplateImage != null) {
            // If adding to the study fails the method returns early: no next slot is picked and
            // the image is not added to m_CapturedImages.
            if (!addSavedImageToStudy(null, m_CStudy, m_CurrentTemplateImage, 0)) {
                return;
            }

            // The selected control now shows the filled slot.
            m_SelectedImageCtrl.setCTemplateImage(m_CurrentTemplateImage, false);
            m_StudyFrame.setWeights();
            getContentPane().repaint();
        }

        if (m_CurrentTemplateImage == null) {
            System.out.println("TwainCaptureDlg:imageReady:no free slot:m_CurrentTemplateImage == null");
        }
        // When no further slot exists, m_IsDirty keeps its value and no exposure is set up.
        if (selectNextExp()) {
            initNextExp();
            m_IsDirty = false;
        }
        // Added last, so the list holds only images that got past the study step.
        m_CapturedImages.add(m_SavedImage);
    }

	private void updateSavedImage()
	{
		// Without a saved image with pixel data nothing is sent and m_IsDirty is left unchanged.
		if (m_SavedImage != null && m_SavedImage.getImage() != null)
		{
			try
			{
				m_ToothMask = m_ToothRangePanel.getToothMask();
				int Orientation = m_OrientationPanel.getOrientation();
				CImage im = m_SavedImage.getCImage();
				ImageInfo info = im.getImageInfo();
				int ImageOrientation = info.getRotationAngle();
				int ToothMask = info.getToothMask();
				int stateFlags = im.getIntAttrib(10);
				// The server is updated only when the tooth mask or orientation differ from the
				// stored image info, or integer attribute 10 is positive; the server's returned
				// copy then refreshes the local image.
				if (ToothMask != m_ToothMask || Orientation != ImageOrientation || (stateFlags > 0))
				{
					info.setToothMask(m_ToothMask);
					info.setRotationAngle(Orientation);
					CImage cImage = m_ImagingProxy.updateImage(m_SavedImage.getCImage());
					m_SavedImage.getCImage().updateContents(cImage);
				}
			} catch (Throwable e) {
				// Failures are logged with the patient and image IDs and go no further; m_IsDirty
				// is cleared either way.
				RxLogWriter.writeLogMsg(
						"Failed to update image parameters. Patient ID: " +
						m_CPatient.getPerson().getPersonID() + " " +
						m_CPatient.getPerson().getExternalID() + 
						" ImageID: " + m_SavedImage.getImageID() + "\n" + e, true);
			}
			m_IsDirty = false;
		}
	}

	@Override
	protected void parseScannerMsg() {
	}
}
