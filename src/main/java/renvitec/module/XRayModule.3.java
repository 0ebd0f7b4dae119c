package renvitec.module;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.archive.ArchiveTools;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import sytavio.ui.DentalRecord;
import renvitec.capture.DidapiTools;
import renvitec.types.ImgLoader;
import renvitec.ui.ImgOverviewPanel;
import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.ImgPrintEditor;
import renvitec.ui.IntraNavigatorState;
import renvitec.ui.MainImageFrame;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;

import evronia.iclient.IDentalRecordServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageParam;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;

public class XRayModule extends RxPanel 
implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward{
	protected IImagingProxy m_ImagingProxy;
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	public CLocalSettings m_CLocalSettings;

	private final LinkedList<IImageLoadListener> m_ImgLoadListeners = new LinkedList<IImageLoadListener>();
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	protected CUser m_CUser;

	// null when Didapi is not available
	public static DidapiWrapper m_DidapiWrapper = null;
	

	protected AbstractButton m_ButtonShowOverview;

	protected JPanel m_ToolBarPanel;

	/** overview popup */
	private JDialog m_OverviewDialog;
	private ImgOverviewPanel m_OverviewPopup;	

	protected JPanel m_UpperPanel;
	protected ImgOverviewPanel2 m_OverviewPanel;
	protected IntraNavigatorState m_IntraNavigatorState = new IntraNavigatorState();
	protected MainImageFrame m_ImageFrame;
	public IDentalRecordServices m_DentalRecordServices;

	/**
	   Expands or collapses the image overview panel.
	*/
	public void expandCollapseOverview(){
		System.out.println("##########################XRayModule:expandCollapseOverview");
		int overviewPanMinHeight = this.m_OverviewPanel.getMinimumSize().height;
		Rectangle bounds = this.m_OverviewPanel.getBounds();
		
		//fill bounds with new dimensions
		int overviewPanTopY = 0;
		// The panel is treated as expanded whenever it is taller than its minimum height, so each
		// call toggles between the minimum height and the full module height.
		if (bounds.height > overviewPanMinHeight){
			//collapse
			bounds.height = overviewPanMinHeight;
			// When collapsing, the panel is pinned to the bottom edge. For example, a module 900
			// high and a minimum of 150 give y = 750.
			bounds.y = (int) (getHeight() - overviewPanMinHeight);
			
		}else{
			//expand
			//with the new look the panel is not placed below the toolbar panel
			if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
				overviewPanTopY = m_ToolBarPanel.getHeight();
			}

			bounds.y = overviewPanTopY;
			// When expanding with the old look, the panel starts below the toolbar. For example, a
			// module 900 high and a toolbar 40 high give a height of 860.
			bounds.height = this.getHeight() - overviewPanTopY;	
		}		
		
		// Both preferred sizes leave 300 pixels of width. The image frame's main panel gets the
		// height the overview does not use, so the two heights together equal the module height.
		m_OverviewPanel.setPreferredSize(new Dimension(this.getWidth() - 300, bounds.height));
		
		// set preferred size for the main panel in ImageFrame cl.
		// the main panel contains image frame and its side panels.
		
		m_ImageFrame.getMainPanel().setPreferredSize(
					new Dimension(this.getWidth()-300, this.getHeight()-bounds.height));
			
		m_UpperPanel.revalidate();
		
		m_OverviewPanel.revalidate();
		m_OverviewPanel.resize();
		
		// update field "m_StoredHeight"
		m_OverviewPanel.m_StoredHeight = bounds.height;

	}	
	
	/**
	 * hides and disposes the overview popup and its dialog, if they exist
	*/
	public void closeOverviewPopup(){
		if (m_OverviewPopup != null){
			m_OverviewPopup.setVisible(false);
			m_OverviewPopup = null;	
		}

		if (m_OverviewDialog != null){
			m_OverviewDialog.setVisible(false);
			m_OverviewDialog.dispose();
			m_OverviewDialog = null;
		}				
	}
	

	/**
	   setOverviewPopupAlwaysOnTop.
	   Has an effect only after overviewPopup() has created the popup.
	   */
	public void setOverviewPopupAlwaysOnTop(boolean alwaysOnTop){
		if ((m_OverviewPopup != null)&& (m_OverviewDialog != null)) {
			m_OverviewDialog.setAlwaysOnTop(alwaysOnTop);
		}

	}


	public void overviewPopup() {
		Rectangle bounds = this.m_MainFrame.getBounds();
		// An existing popup is reused: only its bounds are recomputed from the current main frame,
		// so the dialog keeps its contents and listeners across calls.
		if (m_OverviewPopup != null) {
			int overPanHeight = m_OverviewPopup.getMinimumSize().height;
			int overViewPping = bounds.height - overPanHeight;
			bounds.height = overPanHeight;
			bounds.y=overViewPping;
			// This dereferences m_OverviewDialog before the null check below, so the popup and the
			// dialog are expected to exist together.
			this.m_OverviewDialog.setBounds(bounds);

			if (this.m_OverviewDialog != null){				
				this.m_OverviewDialog.setVisible(true);
			}
			return;
		}
		
			this.m_OverviewDialog = new JDialog(m_MainFrame, "Imaging Workstation", false);
			JDialog.setDefaultLookAndFeelDecorated(false);
		      Container contentPane = m_OverviewDialog.getContentPane();
		      contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.X_AXIS));
		      contentPane.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		      m_OverviewPopup = new ImgOverviewPanel(m_App, m_IntraNavigatorState, this, true, false);
		      m_OverviewDialog.add(m_OverviewPopup);

		      int overPanHeight = m_OverviewPopup.getMinimumSize().height;
		      // The popup is anchored to the bottom of the main frame. For example, a frame 1000
		      // high and a panel minimum height of 180 give y = 820 and height = 180.
		      int overViewPping = bounds.height - overPanHeight;
		      // Set dialog height = height of the Overview panel.
		      // OverviewPanel.getMinimumSize.height = minimum height of the OverviewPanel.
		      bounds.height = overPanHeight;
		      bounds.y=overViewPping;
		      
		      new AbstractAction("Close") {
		        @Override
		        public void actionPerformed(ActionEvent e) {
		          m_OverviewDialog.setVisible(false);
		          m_OverviewPopup = null;
		        }
		      };

		      // Only windowClosed clears m_OverviewPopup, so the next overviewPopup() call builds
		      // a new panel. m_OverviewDialog itself is left set.
		      m_OverviewDialog.addWindowListener(new WindowListener() {
		        public void windowDeactivated(WindowEvent e) {}
		        public void windowActivated(WindowEvent e) {}
		        public void windowDeiconified(WindowEvent e) {}
		        public void windowIconified(WindowEvent e) { }
		        public void windowClosing(WindowEvent e) {}
		        public void windowOpened(WindowEvent e) {   }
		        public void windowClosed(WindowEvent e) {
					    m_OverviewPopup = null;
		        }
		      });
		      
		      // pack() runs before setBounds(), so the computed bounds override the packed size
		      // and the dialog height stays at the panel's minimum height.
		      m_OverviewDialog.pack();
		      m_OverviewDialog.setBounds(bounds);

		      // Images are only pushed into a new popup when they have already been loaded.
		      // Otherwise the popup starts empty.
		      if (m_ImgContext != null && m_ImgContext.imagesLoaded()) {
		        m_OverviewPopup.setImages(m_ImgContext, true);
		      }
		      m_OverviewDialog.setAlwaysOnTop(true);
		      m_OverviewDialog.setVisible(true);

	}

	/** implementation of image load listener interface */
	@Override
	public void notifyImageLoadListeners(){
		notifyImageLoadListeners(m_ImgContext);
	}
	public void notifyImageLoadListeners(ImgContext imgContext){
		// The listeners are iterated over a copy, so a listener may register or remove listeners
		// from inside imagesLoaded without a ConcurrentModificationException on
		// m_ImgLoadListeners.
		LinkedList<IImageLoadListener> listenersCopy = new LinkedList<IImageLoadListener>(m_ImgLoadListeners);
		for (Iterator<IImageLoadListener> iter = listenersCopy.iterator(); iter.hasNext();){
		    IImageLoadListener listener = iter.next();
		    listener.imagesLoaded(imgContext);
		}
	}	
	
	/**
	 * return TRUE if Didapi is enabled in the local settings and available
	 * 
	 * Note that in Viewer this is never true
	 */
	public boolean isDidapiAvailable() {
		boolean ret = false;
		// All three checks must pass: local setting 34 equals 1, this is not the viewer module,
		// and the static wrapper has been set.
		if (CLocalSettings.getIntVal(34) == 1) {
			ret = true;
		}
		if (this instanceof XRayViewerModule)
			ret = false;			// no Didapi in viewer
		if (m_DidapiWrapper == null)
			ret = false;
		return ret;
	}	
	
	/**
	 * Reprocesses an image file through Didapi and logs a failure.
	 * @param inFileName - file to reprocess
	 * @param outFileName - file to write
	 * @param processParams is a collection of flags which tells what operations to perform
	 * 
	 * returns 1 on success, else some error code
	 */
	public int applyImageReprocessing(String inFileName, String outFileName,
			short processParams) {
		// This assumes m_DidapiWrapper is non-null. Callers are expected to check
		// isDidapiAvailable() first.
		short res = m_DidapiWrapper.ReprocessImage(inFileName, outFileName,
				processParams);
		if ((int) res != 1)
			RxLogWriter.writeLogMsg("Image reprocessing for file "+inFileName+" failed with errorcode: "+res);
		return (int) res;
	}


	/**
	 * calls DidapiTools functions to fill a list of ImageParam objects
	 */
	public LinkedList<ImageParam> getParamsFromDidapi() {
		return DidapiTools.getParamsFromDidapi(m_DidapiWrapper);
	}	
	
	public void registerImageLoadListener(IImageLoadListener listener) {
	    m_ImgLoadListeners.add(listener);
	}
	public void removeImageLoadListener(IImageLoadListener listener) {
		m_ImgLoadListeners.remove(listener);
	}

	/**
	 * calls refreshImageList and then selectModule.
	 */
	public void refreshImageListAndChangeModule() {
		refreshImageList(false);
		m_App.selectModule(this, true);
	}


	/** 
	 * Reset current image layout and start reloading images.
	 * @param saveChangedToDB   if true, the patient's image list is cleared first
	 */ 
	public void refreshImageList(boolean saveChangedToDB) {
		m_ImageFrame.resetLayout(2);
		// Clearing the patient's image list makes the loader fetch the list again instead of
		// reusing a cached one.
		if (saveChangedToDB && m_CPatient != null)
			m_CPatient.setImageList(null);

		startImageLoader(true);
	}


	/** reloads the patient's images in the current thread */
	public void refreshImageListInCurrentThread(boolean fullQuality,
			boolean hideToolBar) {

		if (hideToolBar)
			m_ToolBarPanel.setVisible(false);

		// A missing patient returns after the toolbar may already have been hidden.
		if (m_CPatient == null)
			return;

		m_CPatient.setImageList(null);

		ImageLoaderSimpleClass loader = new ImageLoaderSimpleClass(m_CPatient,
				true, fullQuality);
		loader.refreshImages();
	}	


	/**
	 * get image in full quality if it is not there even if in thumb nail mode
	 * return TRUE if success
	 */
	public boolean getFullSizedImage(CDecodedImage origCDImage) {
		
		CImage cimg = origCDImage.getCImage();
		// Only non-archived thumbnails are fetched. Full-quality or archived images return true
		// straight away without any server call.
		if (cimg.isThumbnail() && (cimg.isArchived() == false)) {

			System.nanoTime();
			// The current display image is kept as the thumbnail before the full image replaces
			// it.
			origCDImage.setImageThumbnail(origCDImage.getDisplayImage(true));

			CImage img = null;
			try {
				System.nanoTime();
				// Every failure on the fetch, decode and regenerate steps is logged, shown in a
				// dialog and returns false. A failure at decode or regenerate can leave the image
				// partly updated.
				img = m_ImagingProxy.getCImage(cimg.getImageInfo(), true, false);
			} catch (Throwable e) {
				String s = (String) (ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + cimg
						.getImageID()) + "\n\n" + e;
				RxLogWriter.writeLogMsg(s, true);
				JOptionPane.showMessageDialog(m_MainFrame, s, RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			System.nanoTime();
			CDecodedImage iToDecode = new CDecodedImage(img);
			try {
				System.nanoTime();
				iToDecode.decode(true);
			} catch (Throwable e) {
				String s = (String) (ResImg.E_DECODE_IMAGE + " image id: " + cimg
						.getImageID()) + "\n\n" + e;
				RxLogWriter.writeLogMsg(s, true);
				JOptionPane.showMessageDialog(m_MainFrame, s, RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			System.nanoTime();

			cimg.updateContents(img);
			origCDImage.setImage(iToDecode.getOrigImage());
	
			// The thumbnail flag is cleared before regenerateImage(), so a later call will not
			// fetch again even if regeneration fails.
			cimg.setIsThumbnail(false);
			try {
				System.out.println("XRayModule:getFullSizedImage:calling regenerateImage()");
				origCDImage.regenerateImage();
			}catch (Throwable e) {
				String s = (String) (ResImg.E_REGENERATE_IMAGE + " image id: " + origCDImage
						.getImageID()) + "\n\n" + e;
				RxLogWriter.writeLogMsg(s, true);
				JOptionPane.showMessageDialog(m_MainFrame, s, RxText.T_ERR_DB,
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			m_OverviewPanel.m_Resize = true;
			m_OverviewPanel.repaint();
			
			// The dental record's overview is only refreshed when the module or feature licensed
			// as 25 is absent. It may be either overview panel type.
			if (m_DentalRecordServices != null && ! m_App.isModuleOrFeatureLicensed(25)){
				DentalRecord dr = (DentalRecord)m_DentalRecordServices.getDentalRecord();
				if (dr != null){
					Object overPan =  dr.getDRImaginServices().getOverview();
					if (overPan instanceof ImgOverviewPanel){
						 ImgOverviewPanel tempOVPan = (ImgOverviewPanel) overPan;
						 if (tempOVPan != null){
							 tempOVPan.m_Resize = true;
							 tempOVPan.repaint();
						 }
					}
					if (overPan instanceof ImgOverviewPanel2){
						 ImgOverviewPanel2 tempOVPan = (ImgOverviewPanel2) overPan;
						 if (tempOVPan != null){
							 tempOVPan.m_Resize = true;
							 tempOVPan.repaint();
						 }
					}					
				}
			}
		}
		return true;
	}

	/**
	 * add image by image id to current view set
	 */
	public void addImageToView(int imageID, boolean foreceSMPPanoTo2DPlanes ) {
		// m_ImgContext is created lazily from the current patient. If there is no patient, the
		// call does nothing.
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
	        CDecodedImage cdimg = m_ImgContext.findImage(imageID);
			if (cdimg != null) {
				if (foreceSMPPanoTo2DPlanes){
					m_ImageFrame.closeAll();
				}
				// Archived images are not opened directly; the user is asked to retrieve them
				// instead.
				if (cdimg.isArchived()) {
					askForImageRetrieval(cdimg, true);
				} else {
					
					addImageToFrame(cdimg);
					selectionChanged();
				}
			}
		}
	}


	/**	 
	 * add imagestack by stack id to current view set.
	 */
	public void addImageToView(String checkSum, boolean closeAll ) {
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}
		if (m_ImgContext != null) {
			ArrayList<CDecodedImage> cdimageStack = m_ImgContext.findSmartpanStack(checkSum);
			if (cdimageStack != null) {	
				if (closeAll){
					m_ImageFrame.closeAll();
				}
				addImageToFrame(cdimageStack);
				selectionChanged();
			}else{
				System.out.println("Could not find stack for uid : "+checkSum);
			}
		}
	}


	/**
	 * this calls m_ImageFrame.isImageOpen(cimage, null).
	 */
	public boolean isImageOpen(CDecodedImage cImg) {
		return m_ImageFrame.isImageOpen(cImg, null);
	}


	/** same as setSelectedWithImage(cdimage, true) */   
	public void setSelectedWithImage(CDecodedImage cdimage) {
		setSelectedWithImage(cdimage, true);
	}
	
	/**
	 * set selected image for current view set.
	 * 
	 * If image is archived then ask for retrieving it from the archive.
	 * If tabToXRay is set, this module is selected. 	 */
	public void setSelectedWithImage(CDecodedImage cdimage,
			boolean tabToXRay) {
		if (m_ImgContext == null && m_CPatient != null) {
			m_ImgContext = new ImgLoader(m_CPatient);
		}

		// If the user declines retrieval of an archived image, the module tab is not switched even
		// when tabToXRay is true.
		if (cdimage.getCImage().isArchived()) {
			if (!askForImageRetrieval(cdimage, true))
				tabToXRay = false;
		} else {
			if (m_ImgContext != null) {
				// An image that is not yet in the context is added and the list re-sorted, so the
				// overview shows it before it opens in the frame.
				if (m_ImgContext.findImage(cdimage.getImageInfo().getImageID()) == null) {
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(true);
				}
				m_ImageFrame.closeAll();
				addImageToFrame(cdimage);
			}
		}
		if (tabToXRay)
			m_App.selectModule(this, true);

		selectionChanged();
	}


	/**
	 * change the browsing mode of the image overview panel
	 * @param mode image overview panel mode
	 */
	public void setBrowserMode(int mode) {
		m_OverviewPanel.setBrowserMode(mode);
	}

	
	/**
	 * View the image list in full quality mode.
	 * @param imageList images to add
	 */
	public void setSelectedWithCDImages(LinkedList<CDecodedImage> imageList) {
		if (imageList == null){
			m_App.selectModule(this, true);
			return;
		}
		// Archived entries are dropped first, so only images that are not archived are loaded at
		// full size and opened.
		LinkedList<CDecodedImage> realImages = ArchiveTools.removeArchivedImages(imageList);
		
		m_ImageFrame.closeAll();
		prepareImageView();
		
		for (Iterator<CDecodedImage> iterImage = realImages.iterator(); iterImage.hasNext();) {
			CDecodedImage cdimage = iterImage.next();
			
			if (m_ImgContext == null && m_CPatient != null) {
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null) {
				if (m_ImgContext.findImage(cdimage.getImageInfo().getImageID()) == null) {
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				// An image whose full-size load fails is still kept in the context and the
				// overview, but it is not opened in the frame.
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			}
		}
		
		m_App.selectModule(this, true);
		selectionChanged();
		
		// Preparing the view and showing the overview are deferred to the event queue, so they run
		// after the module switch and the selection change have been processed.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});

	}

	
	/**
	 * View the image STACK in full quality mode.
	 * @param imageList cdimage stack to add
	 */
	 
	public void setSelectedWithCDImageStack(LinkedList<CDecodedImage> imageList) {

	    ReslicerSliceComparator slicec = new  ReslicerSliceComparator();

		if (imageList == null){
			m_App.selectModule(this, true);
			return;
		}
		LinkedList<CDecodedImage> realImages_tmp = ArchiveTools.removeArchivedImages(imageList);
		// Stack slices are ordered with ReslicerSliceComparator before being added, so the frame
		// receives them in that order.
		Collections.sort(realImages_tmp, slicec);
		ArrayList<CDecodedImage> realImages = new ArrayList<CDecodedImage>(realImages_tmp);

		m_ImageFrame.closeAll();
			
			
		// Unlike the other entry points, m_ImgContext is not created here, so it must already
		// exist.
		m_ImgContext.addImages(realImages);
		setOverviewImages(false);
		
		addImageToFrame(realImages);
		
		m_App.selectModule(this, true);
		selectionChanged();
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	}

	
	/**
	 * Insert image items to current view set.
	 * @param imageList images to add
	 */
	public void insertCDImages(LinkedList<CDecodedImage> imageList, boolean closeAllImages) {

		LinkedList<CDecodedImage> realImages = ArchiveTools.removeArchivedImages(imageList);
		
		if (closeAllImages){
			m_ImageFrame.closeAll();
		}
		// The overview is shown before the images are inserted. It is shown again on the event
		// queue after all insertions are done.
		m_ButtonShowOverview.setSelected(true);
		prepareOverview();
		onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
		
		for (Iterator<CDecodedImage> iterImage = realImages.iterator(); iterImage.hasNext();) {
			CDecodedImage cdimage = iterImage.next();
			
			if (m_ImgContext == null && m_CPatient != null) {
				m_ImgContext = new ImgLoader(m_CPatient);
			}
			if (m_ImgContext != null) {
				if (m_ImgContext.findImage(cdimage.getImageInfo().getImageID()) == null) {
					m_ImgContext.addImage(cdimage);
					m_ImgContext.sortData();
					setOverviewImages(false);
				}
				if (getFullSizedImage(cdimage)){
					m_ImageFrame.addImageToFrame(cdimage);
				}
			} 
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				prepareImageView();
				m_ButtonShowOverview.setSelected(true);
				onShowOverview( new ActionEvent(m_ButtonShowOverview, 0, null));
			}
		});
	
	}
	
	
	/**
	 * Opens the print editor for the given images.
	 * @param cdImgList images to print
	 */
	public void printCDImages(final LinkedList<CDecodedImage> cdImgList, final boolean dicom) {
		// The print editor is opened on the event queue. The list and the flag are final so that
		// the Runnable can capture them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run(){
				new ImgPrintEditor(m_MainFrame, m_ImageFrame.getMainPanel(),
		                 m_ClientWorkstation, m_BaseProxy, m_ImagingProxy, 
		                 m_DentalRecordServices, 
		                 m_CLocalSettings, 
		                 dicom, m_App, m_IntraNavigatorState,
		                 m_ImgContext, m_ImageFrame, XRayModule.this, m_CPatient, m_CUser, cdImgList,m_ImageFrame.getSTLSplitter())
		                 .setVisible(true);
			}
		});
	}
    
}
