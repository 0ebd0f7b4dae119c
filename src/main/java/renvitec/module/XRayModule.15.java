package renvitec.module;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.localunit.ILocalUnitEventListener;
import belsatec.localunit.LocalUnit;
import belsatec.localunit.LocalUnitEvent;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.cam.IRMIEventListener;
import renvitec.types.IImgLoaderListener;
import renvitec.types.ImgLoader;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.ImageBrowserPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.MainImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

public class XRayModule extends RxPanel
		implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward {

	protected IImagingProxy m_ImagingProxy;

	protected IRxApplication m_App;
	protected Frame m_MainFrame;

	private LocalUnit m_listenedUnit;

	protected CPatient m_CPatient;

	protected ImgLoader m_ImgContext;

	protected JPanel m_ToolBarPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected MainImageFrame m_ImageFrame;

	public IDentalRecordServices m_DentalRecordServices;

	JPanel fullscreenmain;

	private volatile boolean m_PreparingImage;
	private volatile int m_PrepareMax;
	private volatile int m_PrepareCount;

	ImageAdjustment m_ImageAdjustmentDlg;

	IRMIEventListener m_RMIEventListener = null;

	public volatile boolean m_IntraCamActive = false;
	volatile boolean m_IntraCamLaunching = false;

	private void addImageToFrame(final CDecodedImage cdimage) {

		if (m_PreparingImage) {
			System.out.println("XRayModule:addImageToFrame:full size image loader thread still running, wait...");

			final ProgressMonitor m_Monitor = new ProgressMonitor(this, "Processing Image Operations...", null, 0, 100);
			m_Monitor.setMillisToDecideToPopup(0);
			m_Monitor.setMillisToPopup(0);
			m_Monitor.setProgress(50);

			// The wait happens on a separate thread so the event thread stays free while the
			// preparation finishes; this method returns at once and the image is added later.
			new Thread(new Runnable() {
				@Override
				public void run() {

					// Polls every 50 ms until the flag clears. An interrupt is swallowed, so only
					// m_PreparingImage ending the loop lets the image be added.
					while (m_PreparingImage) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ef) {
							// ignore
						}
					}

					// call this on the swing thread !
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							m_Monitor.close();
							((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
							m_ImageFrame.addImageToFrame(cdimage);
							XRayModule.this.prepareImageView(cdimage.getImageID());
						}
					});
				}
			}).start();

			return;
		}

		// The image is added to the frame only if the full size image could be generated; the
		// zoomer is closed either way.
		if (getFullSizedImage(cdimage)) {
			m_ImageFrame.addImageToFrame(cdimage);
			prepareImageView(cdimage.getImageID());
		}

		((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();
	}

	/**
	 * Stack variant of addImageToFrame: same wait-then-add flow, but progress follows
	 * m_PrepareCount out of m_PrepareMax.
	 */
	private void addImageToFrame(final ArrayList<CDecodedImage> cdimageStack) {

		if (m_PreparingImage) {
			System.out.println("XRayModule:addImageToFrame:full size image loader thread still running, wait...");

			final ProgressMonitor m_Monitor = new ProgressMonitor(this, "Processing Image Operations...", null, 0, 100);
			m_Monitor.setMillisToDecideToPopup(0);
			m_Monitor.setMillisToPopup(0);
			// Integer division: with 3 images being prepared each step is 33, so the bar tops out
			// at 99. If m_PrepareMax is 0 while m_PreparingImage is set, this throws
			// ArithmeticException on the calling thread.
			final int prepare_step = 100 / m_PrepareMax;
			m_Monitor.setProgress(prepare_step);

			new Thread(new Runnable() {
				@Override
				public void run() {

					while (m_PreparingImage) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException ef) {
							// ignore
						}
						// Runs off the event thread and reads m_PrepareCount without locking; the
						// value only drives the progress bar, so a stale read only delays it.
						m_Monitor.setProgress(prepare_step * m_PrepareCount);
					}

					m_Monitor.close();

					((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();

					// call this on the swing thread !
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {

							// A failed full size image is only logged; the whole stack, failures
							// included, still goes to the frame.
							for (CDecodedImage image : cdimageStack) {
								if (!getFullSizedImage(image)) {
									System.out.println("XRayModule:addImageToFrame:error generating full size image:" + image.getImageID());
								}
							}

							m_ImageFrame.addImageToFrame(cdimageStack);
							XRayModule.this.prepareImageView();

						}

					});
				}
			}).start();

			return;
		}

		// no preparation running: generate the full size images directly
		for (CDecodedImage image : cdimageStack) {
			if (!getFullSizedImage(image)) {
				System.out.println("XRayModule:addImageToFrame:error generating full size image:" + image.getImageID());
			}
		}

		m_ImageFrame.addImageToFrame(cdimageStack);
		prepareImageView();

		((ImageBrowserPanel) m_OverviewPanel.getImagePanel()).closeZoomer();

	}

	private void setImageEvaluations(ArrayList<CDecodedImage> list) {
		if (list == null) {
			return;
		}

		// Evaluation abbreviations are set only when dental record services exist and findings
		// mode is off; otherwise the images keep their current text.
		if (m_DentalRecordServices != null && !DRImagingModule.m_FindingsMode) {
			for (CDecodedImage image : list) {
				image.setEvaluationText(m_DentalRecordServices.getImageEvaluationAbbreviation(image.getImageID(), m_ImgContext.getCStudies()));
			}
		}
	}

	/**
	 * Fills evaluation text for the image groups 1, 3, 7, 2 and 4 of the current loader; a group
	 * returning null is skipped.
	 */
	private void setImageEvaluations() {

		setImageEvaluations(m_ImgContext.getImages(1));
		setImageEvaluations(m_ImgContext.getImages(3));
		setImageEvaluations(m_ImgContext.getImages(7));
		setImageEvaluations(m_ImgContext.getImages(2));
		setImageEvaluations(m_ImgContext.getImages(4));

	}

	// -------------------------------------------------------------------------------------------------------

	private void startImageLoader(boolean z) {

		// The toolbar stays hidden while loading; every exit of the loader thread shows it again.
		// A null patient returns here and leaves it hidden.
		m_ToolBarPanel.setVisible(false);

		final boolean bRefresh = z;

		// The patient is captured now so a later patient switch does not change which patient this
		// load is for.
		final CPatient patientToLoad = m_CPatient;

		if (patientToLoad == null) {
			return;
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				try {
					new ImageLoaderThread(patientToLoad, bRefresh).start();
				} catch (Throwable exc) {
					RxLogWriter.writeLogMsg("Failed to create image loader thread", exc);
					RxLogWriter.writeAllStackTraces();
				}
			}
		});

	}

	// -------------------------------------------------------------------------------------------------------

	private class ImageLoaderThread extends Thread implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
		private ProgressMonitor m_ProgressMonitor;

		private int n_Images;

		private boolean m_Refresh;

		ImageLoaderThread(CPatient patient, boolean b) {
			super("ImageLoaderThread " + RxTimeTools.getDateTimeString());
			m_ImgLoader = new ImgLoader(patient);
			m_ImgLoader.initLoading();
			m_Refresh = b;
			setPriority(Thread.NORM_PRIORITY);
		}

		@Override
		public void setNumImages(int num) {
			// With no images no progress monitor is created; setNumImagesLoaded then only
			// refreshes the preview.
			if (num > 0) {
				m_ProgressMonitor = new ProgressMonitor(m_App.getMainFrame(), ResImg.L_LOADING_IMAGES, "0/" + num, 0, num);

				n_Images = num;
			}
		}

		@Override
		public void setNumImagesLoaded(int n) {

			if (m_ProgressMonitor != null) {
				m_ProgressMonitor.setProgress(n);
				m_ProgressMonitor.setNote(n + "/" + n_Images);
			}

			// The preview is refreshed after each loaded image so thumbnails appear while loading
			// continues.
			m_OverviewPanel.previewImages(m_ImgLoader);
		}

		// -----------------------------------------------------------------------------------------------------

		public void run() {
			// The patient id is taken before loading so the result can be compared with whatever
			// patient is current when loading ends.
			int patientID = m_ImgLoader.getPatientID();
			try {
				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			} catch (Throwable exc) {
				// Even a failed load is kept as the context when its patient is still selected, so
				// partial results stay reachable.
				if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {
					m_ImgContext = m_ImgLoader;
				}

				Frame parent = m_MainFrame;
				exc.printStackTrace(System.out);
				m_ToolBarPanel.setVisible(true);
				// Shown from the loader thread, not the event thread.
				JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + exc.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			// A load that finishes after the user moved to another patient is dropped, so stale
			// images never replace the current context.
			if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {

				m_ImgContext = m_ImgLoader;

				// Evaluations are filled on the loader thread before the overview is built, so the
				// first display already shows them.
				setImageEvaluations();

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {

						setOverviewImages(true);

						m_ToolBarPanel.setVisible(true);

						notifyImageLoadListeners(m_ImgLoader);
					}
				});
			} else {
				m_ToolBarPanel.setVisible(true);
			}
		}
	}

	@Override
	public String isBusyOnBackground() {
		return null;
	}

	protected class ModuleAdapter extends ComponentAdapter {

		public void componentHidden(ComponentEvent e) {
			System.out.println("XRayModule:ModuleAdapter:componentHidden");
			if (m_ImageFrame != null) {
				m_ImageFrame.setDefaultMode();
			}
		}

		public void componentResized(ComponentEvent e) {
			if (m_ImageFrame != null) {

			}

			// Holds the overview panel's preferred height despite the name.
			int prevpanelWidth = m_OverviewPanel.getPreferredSize().height;
			Dimension mainDesktopSize = getSize();
			// Pinning minimum, preferred and maximum to the module size makes the fullscreen panel
			// follow this component exactly.
			fullscreenmain.setMinimumSize(mainDesktopSize);
			fullscreenmain.setSize(mainDesktopSize);
			fullscreenmain.setPreferredSize(mainDesktopSize);
			fullscreenmain.setMaximumSize(mainDesktopSize);

			@SuppressWarnings("unused")
			Dimension previewPanelDimension = new Dimension(mainDesktopSize.width, prevpanelWidth);

			@SuppressWarnings("unused")
			Dimension docPanelDimention = new Dimension(mainDesktopSize.width, mainDesktopSize.height - prevpanelWidth);

			if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) && m_ImageAdjustmentDlg != null) {

				JPanel cmd = m_ImageAdjustmentDlg.getInnerPanel();
				Dimension cmdDim = cmd.getMinimumSize();
				// The adjustment panel keeps its minimum width but takes the full module height.
				cmdDim.height = getSize().height;
				cmd.setPreferredSize(new Dimension(cmdDim.width, cmdDim.height));
				cmd.setMaximumSize(new Dimension(cmdDim.width, cmdDim.height));
				cmd.revalidate();
				cmd.invalidate();
				cmd.validate();
			}

		}

		public void componentMoved(ComponentEvent e) {
			System.out.println("XRayModule / Component Moved");
		}
	}

	class IntracamControlListener implements ILocalUnitEventListener {

		@Override
		public void eventReceived(LocalUnitEvent event) {

			LocalUnitEvent.Types type = event.getType();

			// intracam control code forwarded through RMI; -1 means nothing to send
			int camevt = -1;

			switch (type) {

			case CAMERA_DEACTIVATED:

				camevt = 1;
				break;

			case IMAGE_FREEZE_REQUESTED:

				camevt = 3;
				break;

			case IMAGE_SAVE_REQUESTED:

				camevt = 2;
				break;

			case CAMERA_ACTIVATED:

				RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener:Sending event through RMI:" + event.getType());

				// The launch check runs on the event thread; launching is skipped if no patient is
				// selected or the camera is already launching or active.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {

						if (m_CPatient != null) {

							if (!m_IntraCamActive && !m_IntraCamLaunching) {

								onCaptureCam();
							} else {

								RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: intra cam already launching or currently active");

							}
						}
					}
				});

				break;

			case CONNECTION_LOST:

				// Once the connection is lost this listener unregisters and forgets the unit, so
				// no further events arrive from it.
				if (m_listenedUnit != null) {
					m_listenedUnit.removeEventListener(this);
				}
				m_listenedUnit = null;

				RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: Connection to dental unit lost", true);

				break;

			default:
				break;
			}

			if (camevt >= 0) {

				// Without an RMI listener the code is only logged and dropped.
				if (m_RMIEventListener == null) {

					RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: Intracam control message received while intracam not active: " + type.toString());

				} else {

					try{
						RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: Sending intracam control command through RMI:" + event.getType());
						m_RMIEventListener.eventReceived(camevt);
					} catch (Exception ex) {
						RxLogWriter.writeLogMsg("XRayModule:IntracamControlListener: RMI error :", ex);
						
					}
				}
			}
		}
	}

	// adds the retrieved, no longer archived images to the image frame once loaded
	private class LTARetrieveListener implements IImageLoadListener {
		private LinkedList<ImageInfo> m_imageList;

		public LTARetrieveListener(LinkedList<ImageInfo> imageList) {
			m_imageList = imageList;
		}

		@Override
		public void imagesLoaded(ImgContext context) {
			for (ImageInfo info : m_imageList) {
				CDecodedImage image = context.findImage(info.getImageID());
				if (image == null) {
					System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:" + info.getImageID());
					continue;
				}

				// Images still archived after retrieval are left out of the frame.
				if (!image.getCImage().isArchived()) {
					addImageToFrame(image);
				}
			}

			// One-shot listener: it removes itself after the first load notification.
			removeImageLoadListener(this);
		}
	}

	/**
	 * Loads on the calling thread with no progress display, unlike ImageLoaderThread; overview and
	 * listeners are updated on that same thread.
	 */
	private class ImageLoaderSimpleClass implements IImgLoaderListener {
		private ImgLoader m_ImgLoader;
		private boolean m_Refresh;
		private boolean m_ResetImageFrame;

		public ImageLoaderSimpleClass(CPatient patient, boolean refresh, boolean resetImageFrame) {
			super();
			m_ImgLoader = new ImgLoader(patient);
			m_ImgLoader.initLoading();

			m_Refresh = refresh;
			m_ResetImageFrame = resetImageFrame;
		}

		public void setNumImages(int num) {
		}

		public void setNumImagesLoaded(int n) {
		}

		// -----------------------------------------------------------------------------------------------------
		@SuppressWarnings("unused")
		public void refreshImages() {

			int patientID = m_ImgLoader.getPatientID();
			try {

				m_ImgLoader.loadImages(m_ImagingProxy, this, m_Refresh);
			} catch (Throwable exc) {
				if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {

					m_ImgContext = m_ImgLoader;
				}

				Frame parent = m_MainFrame;
				exc.printStackTrace(System.out);

				m_ToolBarPanel.setVisible(true);
				JOptionPane.showMessageDialog(parent, ResImg.E_GET_IMAGE_FROM_SERVER + "\n" + exc.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (m_CPatient != null && patientID == m_CPatient.getPersonID()) {

				m_ImgContext = m_ImgLoader;
				setImageEvaluations();

				// The caller decides whether the image frame is reset, while the background loader
				// always resets it.
				setOverviewImages(m_ResetImageFrame);

				m_ToolBarPanel.setVisible(true);

				notifyImageLoadListeners(m_ImgLoader);

			} else {

				m_ToolBarPanel.setVisible(true);
			}
		}
	}

	public boolean importImageService(String path) {

		// Without import authorization nothing is read and false is returned.
		if (!authorizedForImport()) {
			return false;
		}
		boolean hasOCSLicesne = m_App.isModuleOrFeatureLicensed(8);

		File file = new File(path);

		// The extension check ignores case, so ".DCM" also counts as DICOM; only DICOM files are
		// imported with backup set.
		if (file.getName().toLowerCase().endsWith(".dcm")) {
			boolean backup = true;

			System.out.println("(importImageService) Importing 2D DICOM file:" + path);

			if (!importImage(ResImg.L_IMPORT, file, backup, new ImageInfo(), false, -1, null, -1, true,false,  hasOCSLicesne, null)) {
				System.out.println("(importImageService) FAILED");
				return false;
			} else {
				System.out.println("(importImageService) OK");

			}

		} else {

			System.out.println("(importImageService) Importing 2D file:" + path);

			if (!importImage(ResImg.L_IMPORT, file, false, new ImageInfo(), false, -1, null, -1, true, false, hasOCSLicesne, null)) {
				System.out.println("(importImageService) FAILED");
				return false;
			} else {
				System.out.println("(importImageService) OK");

			}

		}

		return true;
	}

}
