package renvitec.module;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveRetriever;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.tools.ImgExporter;
import renvitec.types.ImgLoader;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.ImageBrowserPanel;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Class XRayModule extends a JPanel to use it as a context sensitive user interface to the user.
 */
@SuppressWarnings("serial")
public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener,
		ICloudSteward {

	/**
	 * Member variables (globally accessible).
	 */
	protected IImagingProxy m_ImagingProxy;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	public CLocalSettings m_CLocalSettings;
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;

	/**
	 * Plugin GUI Elements (to access from subclasses).
	 */
	protected AbstractButton m_ButtonShowOverview;
	private JDialog m_OverviewDialog;

	private ImgOverviewPanel m_OverviewPopup;
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	protected MainImageFrame m_ImageFrame;
	ImageAdjustment m_ImageAdjustmentDlg;

	// for the new main view

	JPanel fullscreenmain;

	// for the old one
	JPanel panelmain;

	// parent for all
	JPanel m_MainXPanel;

	private volatile boolean m_PreparingImage; // true whenever the viewer is preparing an image
	private volatile int m_PrepareMax;
	private volatile int m_PrepareCount;

	volatile boolean m_PreparingAdjustmentDlg = false;

	/**
	 * Call back method that is executed when the selection has changed.
	 */
	@Override
	public void selectionChanged() {
		m_OverviewPanel.selectionChanged();
	}

	@Override
	public boolean askForImageRetrieval(CDecodedImage decodedImage) {
		return askForImageRetrieval(decodedImage, false);
	}

	@Override
	public void imageRightClicked(Object mouseSrc, int x, int y) {
		// do nothing here
	}

	@Override
	public void prepareImageDblClicked(Object obj) {

		// retrieve the full sized images first

		if (obj instanceof CDecodedImage) {

			System.out.println("XRayModule:prepareImageDblClicked:preparing single full size image...");

			// The flag is volatile so other threads polling progress see it while the full-size
			// image loads.
			m_PreparingImage = true;

			// The counters are 1-based progress values. For a stack of 3, the count runs 1, 2, 3
			// and ends at 4 after the loop, while the preparing flag is cleared.
			m_PrepareCount = 1;
			m_PrepareMax = 1;

			CDecodedImage cdimage = (CDecodedImage) obj;

			getFullSizedImage(cdimage);

			m_PreparingImage = false;

		} else if (obj instanceof ArrayList) {

			ArrayList<CDecodedImage> cdimageStack = (ArrayList) obj;

			System.out.println("XRayModule:prepareImageDblClicked:preparing image stack:" + cdimageStack.size());

			m_PrepareMax = cdimageStack.size();
			m_PrepareCount = 1;
			m_PreparingImage = true;

			for (CDecodedImage decodedImage2 : cdimageStack) {

				getFullSizedImage(decodedImage2);

				m_PrepareCount++;

			}
			m_PreparingImage = false;

		}

	}

	@Override
	public void imageDblClicked(Object obj) {

		boolean bRetrievalRequested = false;

		// something happens by double or single click from the overview
		if (obj instanceof CDecodedImage) {
			CDecodedImage local_img = (CDecodedImage) obj;
			if (local_img.getCImage().isArchived()) {
				askForImageRetrieval(local_img, true);
				bRetrievalRequested = true;
			}
		} else if (obj instanceof ArrayList<?>) {
			@SuppressWarnings("unchecked")
			ArrayList<CDecodedImage> imageList = (ArrayList<CDecodedImage>) obj;
			for (CDecodedImage label : imageList) {
				if (((CDecodedImage) label).getCImage().isArchived()) {
					askForImageRetrieval(label, true);
					bRetrievalRequested = true;
				}
			}
		}

		// If any image needs retrieval, nothing is opened, not even the non-archived images in the
		// same stack.
		if (bRetrievalRequested == true) {
			return;
		}
		m_ImageFrame.resetCursor();
		setCursor(UITools.WAIT_CURSOR);

		if (obj instanceof CDecodedImage) {
			CDecodedImage cdimage = (CDecodedImage) obj;

			addImageToFrame(cdimage);

			cdimage.setSelected(false);

		} else if (obj instanceof Collection<?>) {

			@SuppressWarnings("unchecked")
			ArrayList<CDecodedImage> dimageStack = (ArrayList<CDecodedImage>) obj;
			this.addImageToFrame(dimageStack);
			for (CDecodedImage label : dimageStack) {
				((CDecodedImage) label).setSelected(false);
			}

		}

		this.selectionChanged();
		setCursor(UITools.DEFAULT_CURSOR);

		// When the overview popup is in use, it is hidden after a double-click so the opened
		// images are visible in the main frame.
		if (m_OverviewPopup != null) {
			m_OverviewDialog.setVisible(false);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_MainFrame.setExtendedState(Frame.NORMAL);
					m_MainFrame.toFront();
				}
			});
		}
	}

	/**
	 * Exports selected images.
	 */
	@Override
	public void exportImages(AbstractList<CDecodedImage> listSelectedImages) {
		exportImages(listSelectedImages, false, true, true);
	}

	public void exportImages(AbstractList<CDecodedImage> listSelectedImages, boolean bOrientationTag,
			boolean bStudyTag) {

		exportImages(listSelectedImages, false, bOrientationTag, bStudyTag);

	}

	public void exportImages(AbstractList<CDecodedImage> listSelectedImages, boolean exportAllImages) {

		exportImages(listSelectedImages, exportAllImages, true, true);

	}

	public void exportImages(AbstractList<CDecodedImage> listSelectedImages, boolean exportAllImages,
			boolean bOrientationTag, boolean bStudyTag) {
		// An empty selection and a selection made up only of archived images get different
		// warnings. Neither one reaches the exporter.
		if (listSelectedImages == null || listSelectedImages.size() == 0) {
			JOptionPane.showMessageDialog(XRayModule.this, "Select at least one image to export", ResImg.L_EXPORT,
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		LinkedList<CDecodedImage> listNonArchivedImages = ArchiveTools.removeArchivedImages(listSelectedImages);
		if (listNonArchivedImages == null || listNonArchivedImages.size() == 0) {
			JOptionPane.showMessageDialog(XRayModule.this, "Retrieve archived images before exporting them",
					ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			LinkedList<CDecodedImage> list_full_size = new LinkedList<CDecodedImage>();
			for (CDecodedImage cdim : listNonArchivedImages) {
				// Only images whose full-size load succeeds are exported. An image that fails to
				// load is dropped without a message.
				if (getFullSizedImage(cdim)) {
					list_full_size.add(cdim);
				}
			}
			if (exportAllImages) {
				ImgExporter.exportAllImages(this, m_CLocalSettings, m_CUser, m_CPatient, m_App, list_full_size);
			} else {
				ImgExporter.exportImages(this, m_CLocalSettings, m_CUser, m_CPatient, m_App, list_full_size,
						bOrientationTag, bStudyTag);
			}
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("XRayModule: exportImages: ", ex);
			RxLogWriter.writeStackTrace(ex);
			ex.printStackTrace();
		} finally {
			// The default cursor is restored even when the export throws.
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Views all selected images by removing the selection flag
	 */
	private void viewSelected(AbstractList<CDecodedImage> listSelectedImages) {
		// Each image is added to the frame and then has its selection flag cleared, so a repeated
		// call does not open it twice.
		if (listSelectedImages != null) {
			for (CDecodedImage label : listSelectedImages) {
				if (((CDecodedImage) label).isSelected()) {
					addImageToFrame(label);
					((CDecodedImage) label).setSelected(false);
				}
			}
			// The overview popup is hidden, and the main frame is restored and brought to front on
			// the event thread after the current event finishes.
			if (m_OverviewPopup != null) {
				m_OverviewDialog.setVisible(false);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						m_MainFrame.setExtendedState(Frame.NORMAL);
						m_MainFrame.toFront();
					}
				});
			}
		}
	}

	/**
	 * Returns null for a null list and an empty list when nothing is selected. The input list is
	 * not changed.
	 */
	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> listSelectedImages) {

		if (listSelectedImages == null) {
			return null;
		}
		LinkedList<CDecodedImage> list = new LinkedList<CDecodedImage>();
		for (CDecodedImage label : listSelectedImages) {
			if (((CDecodedImage) label).isSelected()) {
				list.add(label);
			}
		}
		return list;
	}

	private void prepareImageView() {
		this.prepareImageView(-1);
	}

	private void prepareImageView(int imageIdtoSelect) {

		// Everything in this method applies only to the new look. With the old look, viewing skips
		// the adjustment panel and browser layout.
		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			return;
		}

		ImageBrowserPanel imgBrowser = (ImageBrowserPanel) m_OverviewPanel.getImagePanel();

		if (imgBrowser.closeOnDoubleClick()) {
			m_ButtonShowOverview.setSelected(false);
		} else {
			m_ButtonShowOverview.setSelected(true);

		}

		// The adjustment panel is built and added to the main panel once. Later calls only stretch
		// its preferred and maximum height to the current module height.
		if (m_ImageAdjustmentDlg != null) {

			System.out.println("XRayModule:prepareImageView:ImageAdjustment exists already");

			JPanel adjustmentPanel = m_ImageAdjustmentDlg.getInnerPanel();

			Dimension adjDimn = adjustmentPanel.getMinimumSize();

			adjustmentPanel.setPreferredSize(new Dimension((int) adjDimn.width, (int) getSize().height));
			adjustmentPanel.setMaximumSize(new Dimension(adjDimn.width, getSize().height));

			adjustmentPanel.revalidate();
			adjustmentPanel.validate();
			adjustmentPanel.invalidate();

		} else {

			// This stays true until the deferred task below has set up the adjustment dialog's
			// image control.
			m_PreparingAdjustmentDlg = true;

			m_ImageAdjustmentDlg = new ImageAdjustment(m_App.getMainFrame(), this, m_App, m_ImageFrame);
			m_ImageAdjustmentDlg.setLocation(getWidth() - 300, 200);

			m_ImageFrame.setAdjustmentControl(m_ImageAdjustmentDlg);

			GradientJPanel p3 = new GradientJPanel(FadeBoxPanel.m_ToolBarBGBottom, false, false, 0, 0, 16);

			p3.setBackground(FadeBoxPanel.m_ToolBarBGTop);

			p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));

			JPanel adjustmentPanel = m_ImageAdjustmentDlg.getInnerPanel();

			adjustmentPanel.setOpaque(false);
			adjustmentPanel.setBorder(null);
			p3.setBorder(null);

			p3.add(PanelFactory.wrapInAScrollPane(adjustmentPanel, true));

			m_MainXPanel.add(Box.createHorizontalStrut(6));
			m_MainXPanel.add(p3);
			m_MainXPanel.add(Box.createHorizontalStrut(6));

			Dimension adjDimn = adjustmentPanel.getMinimumSize();

			adjustmentPanel.setPreferredSize(adjDimn);
			adjustmentPanel.setMaximumSize(new Dimension(adjDimn.width, getSize().height));

			p3.setOpaque(false);

			int HeightFIP = m_OverviewPanel.getMinimumSize().height;
			// A stored browser height from an earlier layout takes precedence over the panel's
			// minimum height.
			if (m_OverviewPanel.m_StoredHeight > 0) {
				HeightFIP = m_OverviewPanel.m_StoredHeight;
				System.out.println("XRayModule:onShowOverview:using stored height:" + HeightFIP);
			}
			Dimension dimn = getSize();

			Dimension dim_browser = new Dimension(dimn.width, HeightFIP);

			// reduce width by the adjustment panel
			dim_browser.width = (int) (dim_browser.width - adjDimn.getWidth());

			System.out.println("ControlPanel WIDTH:" + adjDimn.getWidth() + ":xray width:" + dimn.width
					+ ":lower width:" + dim_browser.width);

			// adjust width
			sizeImageBrowser(dim_browser);

		}

		// find a control showing an image, preferring the requested image
		ImageControl control = null;

		// An ID of 0 or less means no preference, so the first control that shows an image is used
		// instead.
		if (imageIdtoSelect > 0) {
			for (ImageControl label : m_ImageFrame.m_ImageControls) {
				if (label.getImageView() != null) {
					if (label.getImageView().getViewImage() != null) {
						if (((ImageControl) label).getImageView().getCImage().getImageID() == imageIdtoSelect) {
							control = (ImageControl) label;
							break;
						}
					}
				}
			}

		}

		if (control == null) {
			for (ImageControl label : m_ImageFrame.m_ImageControls) {
				if (label.getImageView() != null) {
					if (label.getImageView().getViewImage() != null) {
						control = (ImageControl) label;
						break;
					}
				}
			}
		}
		// If no control shows an image, the deferred selection and the switch to the full-screen
		// panel are both skipped.
		if (control == null) {
			// incase none have images
			return;
		}
		final ImageControl finalControl = control;
		// This is deferred so it runs after the panels added above have been laid out. It
		// deselects every image control, then selects only the chosen one.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_ImageAdjustmentDlg.setImageControl(finalControl);
				// deselect all controls that show an image
				for (ImageControl control : m_ImageFrame.m_ImageControls) {
					if (control.getImageView() != null) {
						if (control.getImageView().getViewImage() != null) {
							control.setSelected(false);
						}
					}
				}

				// select the chosen control
				finalControl.setSelected(true);
				m_PreparingAdjustmentDlg = false;
				prepareOverview();
				onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));
				XRayModule.this.revalidate();
				XRayModule.this.repaint();
				m_ImageFrame.getMainPanel().revalidate();
				m_ImageFrame.getMainPanel().repaint();
			}
		});

		if (panelmain != null) {
			if (panelmain.isVisible()) {
				panelmain.setVisible(false);
			}
		}
		if (!fullscreenmain.isVisible()) {
			fullscreenmain.setVisible(true);
			fullscreenmain.revalidate();

			getSize();
			if (imgBrowser.closeOnDoubleClick()) {
			}
		}
	}

	/**
	 * Views all selected images.
	 */
	@Override
	public void viewSelected(boolean bCurrent) {
		// With no images loaded, the view is not prepared and nothing is opened.
		if (m_ImgContext == null || !m_ImgContext.imagesLoaded()) {
			return;
		}
		prepareImageView();

		try {

			LinkedList<CDecodedImage> listSelectedImages = new LinkedList<CDecodedImage>();
			listSelectedImages.addAll(m_ImgContext.getImages(1));
			listSelectedImages.addAll(m_ImgContext.getImages(2));
			listSelectedImages.addAll(m_ImgContext.getImages(4));
			listSelectedImages.addAll(m_ImgContext.getImages(7));
			listSelectedImages.addAll(m_ImgContext.getImages(5));
			if (bCurrent)
				listSelectedImages.addAll(m_ImgContext.getImages(3));
			else
				listSelectedImages.addAll(m_IntraNavigatorState.getImageSelection());
			// Only images flagged as selected survive. The retrieval prompt and the opening below
			// both work on this filtered list.
			LinkedList<CDecodedImage> listSelectedAndOpened = keepOnlySelected(listSelectedImages);

			LinkedList<CDecodedImage> listArchivedImages = ArchiveTools.getArchivedImages(listSelectedAndOpened);
			boolean retrieve = false;

			// When the user declines retrieval, the archived images are dropped and only the
			// remaining ones are opened.
			if (listArchivedImages.size() > 0) {
				int response = JOptionPane.showConfirmDialog(this, ResImg.L_RETRIEVE_IMAGES_QUERY, ResBase.L_LTA,
						JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.YES_OPTION) {
					retrieve = true;
				}
			}

			if (retrieve) {
				int numberOfImagesRetrieved = retrieveImages(listArchivedImages);
				if (numberOfImagesRetrieved > 0) {
					// Info is collected before the refresh because the reload replaces the decoded
					// image objects, and the listener looks them up again by ID.
					LinkedList<ImageInfo> imageList = new LinkedList<ImageInfo>();
					for (CDecodedImage msImg : listArchivedImages) {
						imageList.add(msImg.getImageInfo());
					}
					LinkedList<CDecodedImage> listDecodedImages = m_ImageFrame.getImageList();
					if (listDecodedImages != null) {
						for (CDecodedImage cd : listDecodedImages) {
							imageList.add(cd.getImageInfo());
						}
					}
					// The listener opens the retrieved images once the reload finishes. It is
					// registered before the refresh so that the load event is not missed. The list
					// also holds the images already in the frame, so they are opened again after
					// the reload.
					this.registerImageLoadListener(new LTARetrieveListener(imageList));
					refreshImageList(false);
				}
			} else {
				LinkedList<CDecodedImage> listNonArchivedImages = ArchiveTools
						.removeArchivedImages(listSelectedAndOpened);
				m_ImageFrame.resetCursor();
				setCursor(UITools.WAIT_CURSOR);
				this.viewSelected(listNonArchivedImages);
				m_OverviewPanel.clearSelection();
				if (m_OverviewPopup != null) {
					m_OverviewPopup.clearSelection();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		repaint();
		setCursor(UITools.DEFAULT_CURSOR);
	}

	@Override
	public void viewStudy(CStudy cStudy) {

		if (cStudy == null) {
			return;
		}

		this.setStudyLayout(cStudy);
		m_ButtonShowOverview.setSelected(true);
		prepareOverview();
		onShowOverview(new ActionEvent(m_ButtonShowOverview, 0, null));

	}

	/**
	 * Deletes a study from the database and removes all the images from the overview table.
	 */
	@Override
	public boolean deleteStudy(CStudy cStudy) {
		boolean bApproved = false;

		// check for the delete permission
		if (!m_CUser.hasPermission(78)) {
			// The first-login-close behaviour and the extra auto-approval panel both come from
			// global settings and only change how the approval dialog behaves.
			boolean bFirstLoginFailedCloseApp = true;
			if (RxSettings.getGN(7, -1) == 1) {
				bFirstLoginFailedCloseApp = false;
			}
			boolean bExtraPanelForAutoApproval = RxSettings.getGN(12, 0) > 0;
			LoginDialog approvalDialog = new LoginDialog(m_MainFrame, m_App.getResourceProxy(), true,
					bFirstLoginFailedCloseApp, ResImg.L_APPROVAL_FOR_DELETE_STUDY, RxText.T_ERR_APPROVAL, true,
					bExtraPanelForAutoApproval);
			CUser user = approvalDialog.getApproval(this);
			// Approval counts only if the approving user holds the same delete permission.
			if (user != null && user.hasPermission(78)) {
				bApproved = true;
			}
			if (!bApproved) {
				JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_DELETE_STUDY, RxText.L_DELETE,
						JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}

		if (bApproved == false) {
			int answer = JOptionPane.showConfirmDialog(this, ResImg.Q_DELETE_STUDY, RxText.L_DELETE,
					JOptionPane.YES_NO_OPTION);

			if (answer != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		try {
			Study iiStudy = cStudy.getStudy();
			m_ImagingProxy.deleteStudy(iiStudy);
			// The study is removed from the local context only after the server delete returns. If
			// that delete throws, the overview is left unchanged.
			m_ImgContext.removeStudy(iiStudy.getStudyID());

			m_ImageFrame.resetLayout(2);

			this.setOverviewImages(false);
			this.notifyImageLoadListeners();

			return true;
		} catch (Throwable ex) {
			String err = ResImg.E_DELETE_STUDY + " " + cStudy.getStudy().getStudyID() + "\n" + ex;
			RxLogWriter.writeLogMsg(err, true);
			JOptionPane.showMessageDialog(this, err, RxText.L_DELETE, JOptionPane.ERROR_MESSAGE);
		}
		return false;

	}

	@Override
	public boolean moveImage(Component comp, CDecodedImage cDecodedImg) {
		// A single image is wrapped in a one-element list so single and multiple moves share one
		// code path.
		ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>(1);
		imageList.add(cDecodedImg);
		boolean bResult = moveImage(comp, imageList);
		imageList.clear();
		imageList = null;
		return bResult;
	}

	private class LTARetrieveListener implements IImageLoadListener {

		private LinkedList<ImageInfo> m_imageList;

		public LTARetrieveListener(LinkedList<ImageInfo> imageList) {
			this.m_imageList = imageList;
		}

		@Override
		public void imagesLoaded(ImgContext context) {
			for (ImageInfo imgInfo : m_imageList) {
				CDecodedImage cDecoImg = context.findImage(imgInfo.getImageID());
				if (cDecoImg == null) {
					System.out.println("XRayModule: LTARetrieveListener: CDecodedImage not found:"
							+ imgInfo.getImageID());
					continue;
				}
				// Images that are still archived after the reload, because their retrieval failed
				// or was cancelled, are not opened.
				if (!cDecoImg.getCImage().isArchived()) {
					addImageToFrame(cDecoImg);
				}
			}
			// The listener removes itself after the first load event, so each retrieval reopens
			// images only once.
			removeImageLoadListener(this);
		}
	}

	/**
	 * Returns how many images came back non-null from the retriever. It returns 0 for a null or
	 * empty list, or when an error outside the per-image handling stops the loop.
	 */
	private int retrieveImages(LinkedList<CDecodedImage> listArchivedImages) {
		int numberOfImagesRetrieved = 0;
		if (listArchivedImages != null && listArchivedImages.size() != 0) {
			try {
				LinkedList<CImage> listImages = new LinkedList<CImage>();
				for (CDecodedImage cDecodedImg : listArchivedImages) {
					CImage cImage = cDecodedImg.getCImage();
					if (cImage != null) {
						listImages.add(cImage);
					}
				}
				// Sorting groups images from the same archive next to each other, so the folder
				// chooser below opens once per run of equal archive numbers. For example, archives
				// 2, 2, 5 in that order give two choosers, not three.
				Collections.sort(listImages, ArchiveTools.getArchiveComparator());
				ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy);
				// If this is set a new archive is searched. If not, the last one is
				// used.
				int prevArchiveNo = -1;
				File directory = null;
				for (CImage cImage : listImages) {
					// Images without this attribute cannot be located in an archive and are
					// silently left out of the count.
					ImageAttrib attrib = cImage.getAttrib(131);
					if (attrib == null) {
						continue;
					}
					int archiveNo = attrib.getIntValue();
					boolean bNewArchive = true;
					// A remembered folder is reused only when it is non-null. If the user cancels
					// the chooser, the next image from the same archive asks again, so one cancel
					// does not skip the whole archive.
					if (archiveNo == prevArchiveNo && directory != null) {
						bNewArchive = false;
					}
					prevArchiveNo = archiveNo;
					if (bNewArchive) {
						attrib = cImage.getAttrib(132);
						String defaultDir = ".";
						if (attrib != null) {
							defaultDir = attrib.getStringValue();
						}

						directory = retriever.showFileChooser(XRayModule.this, defaultDir, archiveNo);
						System.out.println("Archive dir = " + directory);
					}
					// A failure on one image is logged and shown, and the loop goes on with the
					// rest, so the returned count can be lower than the number of images passed
					// in.
					try {
						if (directory == null) {
							continue;
						}
						CImage retImage = retriever.retrieveImage(m_CPatient, cImage, directory, false);
						if (retImage != null) {
							numberOfImagesRetrieved++;
						}
					} catch (Exception e) {
						RxLogWriter.writeLogMsg(
								"XRayModule: retrieveImages: retrieveImage: imageID: " + cImage.getImageID(), e);
						e.printStackTrace();
						JOptionPane.showMessageDialog(XRayModule.this, e.getMessage(), ResBase.L_LTA,
								JOptionPane.ERROR_MESSAGE);
					}

				}

			} catch (Exception e) {
				RxLogWriter.writeLogMsg("XRayModule, retrieveImages:", e);
				RxLogWriter.writeAllStackTraces();
			}
		}
		return numberOfImagesRetrieved;
	}
}
