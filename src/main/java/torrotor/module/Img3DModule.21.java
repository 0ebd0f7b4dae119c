package torrotor.module;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.ModuleChangeEvent;
import torrotor.event.ModuleChangeListener;
import torrotor.jawtracking.JawTrackingController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.SliceController;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.ui.AbstractUI;
import torrotor.ui.CadCamImportDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public class Img3DModule extends RxPanel  implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward {

	protected EventListenerList m_EventListeners = new EventListenerList();

	JLabel m_GlobalStatusLabel = null;

	public IImagingProxy m_ImagingProxy;
	public IBaseProxy    m_BaseProxy;
	public IRxApplication m_App;
	public Device         m_ClientWorkstation;

	private IImagingServices m_ImagingServices;

	public ImageController m_ImageController;
	private JawTrackingController m_JawTrackingController;

	boolean m_ShownFirstTime = false; 
	protected RendererPanelRT m_RendererPanel;
	public JPanel             m_ToolBarPanel;
	ActionController    	  m_ActionController;
	double rotationOld = 0;
	double tiltOld = 0;
	double rollOld = 0;
	int m_LeapMotionStatus = 0;
	int sliceOld=0;


	protected class CDecodedImageZComparator implements Comparator {
		protected boolean m_bSortAsc;
		
		public CDecodedImageZComparator(boolean bSortAsc) { 
			m_bSortAsc = bSortAsc;
		}

		/**
		 * compares 2 images by Z coordinate
		 */ 
		@Override
		public int compare(Object o1, Object o2) {
			int ret = 0;
			if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) { 
				CDecodedImage i1 = (CDecodedImage) o1;
				CDecodedImage i2 = (CDecodedImage) o2;
				// attribute 15: slice thickness
				System.out.println("Z1 "+i1.getZCoord() + " Z2 "+i2.getZCoord()+"  Thickness "+i1.getCImage().getDoubleAttrib(15) );
				CImage im1 = i1.getCImage();
				CImage im2 = i2.getCImage();
				
				System.out.println("I1 "+im1.getStringAttrib(16)+" "+im1.getStringAttrib(17)
						+"I2 "+im2.getStringAttrib(16)+" "+im2.getStringAttrib(17));

				double z1 = i1.getZCoord();
				double z2 = i2.getZCoord();

				ret = z1 < z2  ? -1 : z1 > z2 ? 1 : 0;
				if (!m_bSortAsc) ret = -ret;
			}
			return ret;
		}
	}
	
	
	/**
	 * compare images by image series of them
	 */
	protected class CDecodedImageSeriesComparator implements Comparator {
		protected boolean m_bSortAsc;
		
		public CDecodedImageSeriesComparator(boolean bSortAsc) { 
			m_bSortAsc = bSortAsc;
		}

		/**
		 * compares 2 images by image series
		 */ 
		@Override
		public int compare(Object o1, Object o2) {
			int ret = 0;
			if (o1 instanceof CDecodedImage && o2 instanceof CDecodedImage) { 
				CDecodedImage i1 = (CDecodedImage) o1;
				CDecodedImage i2 = (CDecodedImage) o2;

				CImage im1 = i1.getCImage();
				CImage im2 = i2.getCImage();
				String seriesID1 = im1.getStringAttrib(16);
				String seriesID2 = im2.getStringAttrib(16);

				if (seriesID1 != null && seriesID2 != null) {
					ret = seriesID1.compareTo(seriesID2);
				}

				if (!m_bSortAsc) ret = -ret;
			}
			return ret;
		}
	}

	
	 
	/**
	 * sorts the given list by series id (descending) and then removes all images
	 * that are NOT of the same series id as the first one
	 * @return the series id that was kept
	 */
	private String sortAndTrimBySeries(LinkedList<CDecodedImage> images) {
		// The list must be non-empty, since getFirst throws on an empty list. The sort is
		// descending by attribute 16, and the comparator treats a null on either side as equal.
		Collections.sort(images, new  CDecodedImageSeriesComparator(false));
		
		CDecodedImage lastDecImage;
		String         lastSernID = images.getFirst().getCImage().getStringAttrib(16);
		
		// When the first image has a series id, this loop stops at that same first image, so the
		// kept id is the first one's. When it is null, the kept id stays null.
		if (lastSernID != null) {
			for (CDecodedImage im:images) {
				lastSernID = im.getCImage().getStringAttrib(16);
				if ( lastSernID != null ) break;
			}
		}
		
		boolean done = false;
		// Each pass removes the first image whose id differs from the kept one, until none are
		// left. A null kept id matches nothing, so every image is removed.
		while (!done) {
			String         actSernID;
			lastDecImage = null;
			for (CDecodedImage im:images) {
				actSernID = im.getCImage().getStringAttrib(16);
				if ( lastSernID == null || !lastSernID.equals(actSernID) ) {
					lastDecImage = im;
					break;
				}
			}
			
			if ( lastDecImage != null) {
				images.remove(lastDecImage);
			} else {
				done = true;
			}
		}
		
		return lastSernID;
	}
	

	@Override
	public void imagesLoaded(ImgContext context) {
		ArrayList<CDecodedImage> imgs = context.getImages(5);
		// The image list is refreshed only when at least one of the loaded images carries today's
		// date.
		if ( imgs == null || imgs.isEmpty()  ) return;

		RxDateTime today =  RxTimeTools.getRxDateTime();
		boolean newImage = false;
		for (CDecodedImage im: imgs) {
			if ( im.getImageInfo().getImageDate() == today.m_Date ) {
				newImage = true;
				break;
			}
		}
		
		if ( newImage ) {
			updateImageList(false);
		}

	}

	public JFrame getAppFrame() {
		return m_App.getMainFrame();
	}

	// ModuleChangeListener management

	public void addModuleChangeListener(ModuleChangeListener l) {
		// The listener list holds class objects and listeners side by side. A listener equal to
		// one already registered is ignored, so it is notified only once.
		for (Object onel: m_EventListeners.getListenerList() ) {
			if (onel.equals(l)) {
				System.out.println("ActionController:addModeChangeListener:already a listener:"+l.getClass().getName());
				return;
			}
		}
		m_EventListeners.add(ModuleChangeListener.class, l);
	}


	public void removeModuleChangeListener(ActionModeChangeListener l) {
		m_EventListeners.remove(ActionModeChangeListener.class, l);
	}

	protected void fireModuleChangeEvent(int moduleID, boolean enabled) {
		try {
			ModuleChangeEvent event = new ModuleChangeEvent(this, moduleID, enabled);
			Object[] listeners = m_EventListeners.getListenerList();
			// Listeners are walked from the newest to the oldest, as (class, listener) pairs. A
			// Throwable from any listener ends the loop, so the ones not yet reached are not
			// notified.
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i]==ModuleChangeListener.class) {
					((ModuleChangeListener)listeners[i+1]).moduleChangePerformed(event);
				}
			}   
		} catch (Throwable e) {	e.printStackTrace(System.out); }
	}
	
	
	protected void fireModuleChangeEvent(int moduleID, String uiKey) {
		try {
			ModuleChangeEvent event = new ModuleChangeEvent(this, moduleID, uiKey);
			Object[] listeners = m_EventListeners.getListenerList();
			int listenerIdx = -1;
			// The listener whose UI key equals uiKey is notified last, after all the others. If
			// several match, the last one found in this backward walk, the oldest of them, is the
			// one notified.
			for (int i = listeners.length-2; i>=0; i-=2) {
				if (listeners[i]==ModuleChangeListener.class) {
					ModuleChangeListener ml = ((ModuleChangeListener)listeners[i+1]);
					String listenerUIKey = ml.getUIKey();
					if (ml.getUIKey().equals(uiKey)) {
						listenerIdx = i+1;
					}else{
						ml.moduleChangePerformed(event);
					}
				} 
			}   
			if ( listenerIdx >= 0 && listeners.length > listenerIdx) {
				((ModuleChangeListener)listeners[listenerIdx]).moduleChangePerformed(event);
			}
		} catch (Throwable e) { e.printStackTrace(System.out); }
	}


	public Dimension getMaxSize() {

		Container cp = m_App.getMainFrame().getContentPane();
		Dimension d = new Dimension( cp.getSize() );

		// With the classic look, a 1280x1024 content pane and a 60 px toolbar give 1180x937
		// (1024-60-27). With the new look it gives 1280x986, and the toolbar height is not
		// subtracted.
		int newLookV = RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ? 38 : 27;

		if (!RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {

			d.height -= m_ToolBarPanel.getHeight() + newLookV;
			d.width -= 100;


		}else{
			d.height -= newLookV;
			System.out.println("****************************************************:"+d);
		}

		return d;
	}

	public RayTracingPanel getRayTracingPanel() {
		if ( m_RendererPanel instanceof RendererPanelRT) {
			RendererPanelRT rendererPanel = (RendererPanelRT) m_RendererPanel;
			return rendererPanel.getRayTracingPanel();
		}
		return null;
	}
	
 
	private boolean m_isMPRClient = false;	
	public boolean isMPRClient() {
		return m_isMPRClient;
	}

	public void setMPRClient(boolean isMPRClient) {
		m_isMPRClient = isMPRClient;
	}
	 

	protected class ModuleAdapter extends ComponentAdapter {
		@Override
		public void componentMoved(ComponentEvent e) { }

		@Override
		public void componentShown(ComponentEvent e) {
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setVisible(true);

			if (m_ModuleLabel != null)
				m_ModuleLabel.setVisible(true);

			if ( RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)) {
			}

			// The CBCT panels are built only on the first show. Later shows only restore the
			// status labels.
			if ( ! m_ShownFirstTime  ) { 
				m_ShownFirstTime = true;
				initCBCTPanels(0,false);
			}
		}

		@Override
		public void componentHidden(ComponentEvent e) { 
			if (m_GlobalStatusLabel != null)
				m_GlobalStatusLabel.setVisible(false);
			if (m_ModuleLabel != null)
				m_ModuleLabel.setVisible(false);
		}

		@Override
		public void componentResized(ComponentEvent e) {
			if ( m_CurrentUI != null ) {
				m_CurrentUI.setSizes();
			}
		}
	}

	JButton m_ModuleLabel;
	public AbstractUI m_CurrentUI;

	class MyCardLayout extends CardLayout {
		String card;
		public MyCardLayout() {
			super();
		}
		/**
		 * Only show() records the card. Cards reached through next() or first() leave
		 * getCurrentCard unchanged, and it returns null until show() is called.
		 */
		public void show(Container parent, String name) {
			super.show(parent, name);
			card = new String(name);
		}

		public String getCurrentCard() {
			return card;
		}
	};

	public void onInit(boolean everythingElseIsDone) {}


	public void onLeapHandsOn(boolean handsOn){
		// Status codes: 0 means hands are off or no target, 1 means slice scrolling in a maximized
		// view, 2 means rotating the visible 3D renderer. The pose and slice read here are the
		// baseline that later frames are measured from. An empty maximized-view key means no view
		// is maximized.
		m_LeapMotionStatus = 0;
		if (!handsOn) return;
		rotationOld = m_ImageController.getRendRotation();
		tiltOld = m_ImageController.getRendTilt();
		rollOld = m_ImageController.getRendRoll();
		String uiKey = m_CurrentUI.getUIKey();
		SliceController ctrl = m_ActionController.getSliceController(uiKey);
		String currentView = m_CurrentUI.getMaximizedView();

		if (!currentView.isEmpty()) {
			sliceOld = (int)ctrl.getCurrentSlice(currentView);
			System.out.println(" MAXIMIZED VIEW: " + currentView );
			m_LeapMotionStatus = 1;
		}else if (m_RendererPanel != null){
			if (m_RendererPanel.isVisible()) {
				m_LeapMotionStatus = 2;
			}	
		}
	}

	public void onLeapFrameRotate(LeapMotionPos pos){
		// Any status other than 2 is routed to slice change, which itself does nothing unless a
		// view is maximized.
		if (m_LeapMotionStatus == 2) onLeapFrameRotate3DVolume(pos.dx, pos.dy, pos.roll);
		else onLeapSliceChange(pos.dx,pos.dy, pos.dx); 
	}

	public void onLeapSliceChange(double dx, double dy, double dz){
		
		String uiKey = m_CurrentUI.getUIKey();
		SliceController ctrl = m_ActionController.getSliceController(uiKey);

		String currentView = m_CurrentUI.getMaximizedView();
		if (!currentView.isEmpty()) {

			int sliceActual = (int)ctrl.getCurrentSlice(currentView);
			// A baseline of 0 is taken as unset and replaced by the current slice.
			if(sliceOld == 0) sliceOld = sliceActual;

			// Example: a baseline of 100 with dx 30 gives 115, and dx -250 gives -25, which is
			// clamped to 0. No upper bound is applied here.
			int sliceNew = (int)(sliceOld + 0.5*dx);
			if (sliceNew < 0) sliceNew = 0;

			if (sliceActual != sliceNew) {
				m_ActionController.sliceChange(currentView, sliceNew, false);
			}
		}
	}

	public void onLeapFrameRotate3DVolume(double dx, double dy, double roll) {
		// Outside 3D mode, the baseline is refreshed instead, so entering the mode starts from the
		// current pose.
		if (m_LeapMotionStatus != 2) {
			rotationOld = m_ImageController.getRendRotation();
			tiltOld = m_ImageController.getRendTilt();
			rollOld = m_ImageController.getRendRoll();
			return;
		}
		double sensitivity = 0.22;

		if (m_RendererPanel == null || m_ImageController == null || ! m_ImageController.imageAvailable() ) return;

		double thetaRotX = 0;
		double thetaRotY = 0;
		double thetaRotZ = 0;

		double rotX = rotationOld;  // current value
		double rotY = tiltOld;     // current value
		double rotZ = rollOld;
		
		// Angles are offsets from the hands-on baseline, not from the previous frame. A dx of 10
		// degrees gives about -0.0384 rad after the 0.22 scale. dy is not scaled, so 10 degrees
		// gives about 0.1745 rad.
		double dx1 = -dx*(Math.PI/180)*sensitivity; 
		double dy1 = dy*(Math.PI/180);
		double roll1 = -roll;

		rotX = rotX + dx1;          // increment from current value
		rotY = rotY + dy1;
		rotZ = rotZ + roll1;

		m_ImageController.setRendRotation(rotX);
		m_ImageController.setRendTilt(rotY);
		m_RendererPanel.updateViewOperations();
		m_RendererPanel.update();
	}
	

	@Override
	public String exportSTLfromDBService(CImage image, String dirPath, String fileName) {
		String rc =  exportStlFromDb(image, dirPath,fileName);
		return rc;
	}
	
	@Override
	public Device getClientWorkstation() {
		return m_ClientWorkstation;		
	}
	
	@Override
	public String isBusyOnBackground() {
		// Returns null when nothing blocks. Otherwise it returns a message for the user.
		if ( m_JawTrackingController != null ) {
			if (m_JawTrackingController.isSegmenting()) {
				System.out.println("isBusyOnBackground(): jaw segmentation is on");
				return "Jaw segmentation still in progress. Please wait few moments and try again.";
			}
		}
		return null;
	}
	
	
	@Override
	public void importCadCamDlg(final CUser user, final CPatient patient, final Frame frame, final String fileDir) {
		// The device id and AE title are resolved on the calling thread. The dialog runs on its
		// own thread, so this method returns at once.
		final int       actDeviceID = getClientWorkstation().getDeviceID();
		final String defaultAETitle = m_App.getLocalSettings().getDefaultClientAeTitle(actDeviceID);
		
		Thread dlgThr = new Thread() {
			public void run() {
				CadCamImportDlg dlg = new CadCamImportDlg(frame,
						null, user, patient,
						null,
						m_App,m_ImagingProxy, null, m_BaseProxy,
						defaultAETitle,actDeviceID);
				dlg.setCadCamDirFile(fileDir);
				dlg.setVisible(true);
			}
		};
		dlgThr.start();
	}

	@Override
	public void import3DService(String fileName) { // auto detect by extension
		
		// The import is silently skipped when the user is not authorized.
		if (!m_ImagingServices.authorizedForImport()) return;

		File f = new File(fileName);
		// The extension check ignores case. Any name that is not .pro or .stl is imported as
		// DICOM.
		if (f.getName().toLowerCase().endsWith(".pro")) {
			System.out.println("(import3DService) Importing PRO file:"+fileName);
			onImportProFaceImage(f,true);
			System.out.println("(import3DService) OK");
		} else if (f.getName().toLowerCase().endsWith(".stl")) {
			System.out.println("(import3DService) Importing STL file:"+fileName);
			onImportSTLFile(f,null, null, true, false);
			System.out.println("(import3DService) OK");
		} else {				// assumes that it is DCM file
			System.out.println("(import3DService) Importing DCM file:"+fileName);
			onImportDicomImageMF(f, true);
			System.out.println("(import3DService) OK");
		}
	}

}
