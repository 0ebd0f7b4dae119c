/*
 * Wraps a DRModule in a Swing panel and connects it to the imaging services and an image overview
 * panel. initModule must run first: it registers the inner DRImagingServices and creates the
 * DRModule that most IRxModule calls are forwarded to. loadServices then subscribes to image
 * loads, and createUI builds the overview unless findings mode is on. imagesLoaded keeps only the
 * current patient's ImgContext and pushes its images to the overview. The m_UpdateImageView flag
 * decides whether setSelected rebuilds the overview or only resets thumbnails. Selection changes
 * go to listeners added through the services object.
 */
package renvitec.module;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import belsatec.iadmin.IAdminModule;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import sytavio.module.DRModule;

import renvitec.ui.ImgOverviewPanel2;
import renvitec.ui.IntraNavigatorState;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImageSelectionListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Template;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * DRImagingModule is container for DRModule and Imaging UI
 */
public class DRImagingModule extends RxPanel
		implements IRxModule, IImageLoadListener, IImgOverviewListener {

	// -----------------------------------------------------------
	//		Variables
	// -----------------------------------------------------------

	private IRxApplication m_App;
	/**
	 * Created in initModule; nearly every IRxModule call is forwarded to it, so initModule must
	 * run before setPatient, setUser, loadServices or createUI.
	 */
	private DRModule m_DRModule;
	private IImagingServices m_ImagingServices;
	/**
	 * True when the patient, user or loaded images changed since the overview last got its images,
	 * so the next setSelected rebuilds the view. Cleared by setImagesToComponents and by a double
	 * click on a non-archived image.
	 */
	private boolean m_UpdateImageView;
	/**
	 * imagesLoaded drops any context whose patient ID differs from this patient's person ID.
	 */
	private CPatient m_cpatient;
	private CUser m_CUser;
	/**
	 * Null after a patient change until imagesLoaded delivers this patient's images; most image
	 * operations do nothing while it is null.
	 */
	private ImgContext m_ImgContext;
	/**
	 * Stays null in findings mode, because createUI only builds it when m_FindingsMode is false.
	 */
	private ImgOverviewPanel2 m_OverviewPanel;
	/**
	 * Given to the overview panel when it is built and reset each time images are pushed to it.
	 */
	private IntraNavigatorState m_NavigatorState = new IntraNavigatorState();
	/**
	 * Built in createUI and handed to the dental record together with the overview; being static,
	 * it is shared by all instances.
	 */
	private static JPanel m_ImgPanel;
	
	/**
	 * Overview tab (0 or 1) on which the last double click happened; setDRTab switches back to it,
	 * and it is 0 before any double click.
	 */
	private int m_DoubleClickTab;
	
	// -----------------------------------------------------------
	//		Public external listeners for UI events
	// -----------------------------------------------------------
	private final LinkedList<IImageSelectionListener> m_IImageSelectionListeners =
			new LinkedList<IImageSelectionListener>();
	/**
	 * Static and overwritten by every constructor call, so the mode of the most recently built
	 * instance applies to all instances and to the services object.
	 */
	public static boolean m_FindingsMode = false;
			

	/**
	 * Set only at the end of createUI, so it stays false if building the UI throws.
	 */
	boolean m_CreateUIDone = false;

	// -----------------------------------------------------------
	//		Constructor
	// -----------------------------------------------------------
	public DRImagingModule(boolean findingsMode)
	{
		super(1, null);
		
		// The findings mode is kept in a static variable
		m_FindingsMode = findingsMode;
		
	}
	// -----------------------------------------------------------
	//		IRxModule APIs
	// -----------------------------------------------------------
	
	//////////////////////////////////////////////////////////
	/**
	 * Returns true, if this component requires a patient.
	 * False if not.
	 */
	public boolean needsPatient() {
		return true;
	}

	
	////////////////////////////////////////////////////////
	/**
	 * called by the main framework, if the select patient has changed.
	 * If this method gets called, the current patient will be closed, and
	 * a new opened.
	 * @param cpatient Patient  
	 */
	public void setPatient( CPatient cpatient) {
		
		// Same patient as before: nothing to reset
		if (m_cpatient != null && cpatient != null)	{			
			// Matching person IDs count as the same patient, so the loaded context and overview
			// are kept and nothing is reloaded.
			if (m_cpatient.getPerson().getPersonID() == cpatient.getPerson().getPersonID())	{				
				return;
			}
		}
		
		// Set Image Context as null.
		m_ImgContext = null;
		
		// With the context cleared first, setSelected does no image work until imagesLoaded brings
		// images for this patient.
		m_cpatient = cpatient;
		if (m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
		m_DRModule.setPatient(m_cpatient);
		// Makes the first setSelected after the new images arrive rebuild the overview.
		m_UpdateImageView = true;
	}


	/**
	 * @see IRxModule#setUser(CUser)
	 */	
	public void setUser(CUser cuser) {
		m_CUser = cuser;
		m_DRModule.setUser(cuser);
		// A user change also makes the next setSelected with a loaded context rebuild the
		// overview.
		m_UpdateImageView = true;
		if (m_OverviewPanel != null) {
			m_OverviewPanel.setUser(cuser);
		}
	}

	// ##################################################################
	//
	// 		Do your initialization here. Call sequence:
	//      1. registerService
	//
	// ##################################################################

	/**
	 * @see IRxModule#initModule(IRxApplication)
	 */ 
	public void initModule( IRxApplication app)  throws Exception {
		m_App = app;
		// The services object is registered before DRModule and the overview exist; its methods
		// read m_OverviewPanel and m_ImgContext when called, so most of them only work after
		// createUI and imagesLoaded.
		m_App.registerService(IDRImagingServices.class, new DRImagingServices());
		m_DRModule = new DRModule(this);	
		m_DRModule.initModule(app);	
	}

	
	/**
	 * @see IRxModule#loadServices() 
	 */
	public void loadServices() {
		m_DRModule.loadServices();
		// The imaging services provider is looked up here, not in initModule. After registration
		// it can call imagesLoaded for any context, including other patients', which imagesLoaded
		// filters out.
		m_ImagingServices = 
			(IImagingServices)m_App.getServiceProvider(IImagingServices.class);
		m_ImagingServices.registerImageLoadListener(this);
	}
	
	/**
	 * @see IRxModule#exitModule()
	 */ 
	public void exitModule() {
		m_DRModule.exitModule();
				
		// Not built in findings mode, so the check is needed.
		if (m_OverviewPanel != null) {
			m_OverviewPanel.clearImages();
		}
	}


	/**
	 * @see IRxModule#getName()
	 */ 
	public String getName() {
		return "Dental Record";
	}

	
	/**
	 * @see IRxModule#getVersion()
	 */ 
	public int[] getVersion() {
		return new int[] { 0, 0, 0, 1 };
	}
	
	
	/**
	 * @see IRxModule#getHelpCode()
	 */
	public int getHelpCode()
	{
		// 301 is returned only before initModule has created the DRModule; after that, DRModule's
		// help code is used.
		int nRet = 301;
		if (m_DRModule != null)
		{
			nRet = m_DRModule.getHelpCode();
		}
		return nRet;
	}
	

	/**
	 * @see IRxModule#setSelected()
	 */
	public void setSelected() {
		// With a context loaded, pending changes rebuild the overview and mark the context clean;
		// with none pending, only thumbnails are reset.
		if (m_ImgContext != null) {
			if (m_UpdateImageView) {
				setImagesToComponents();
				m_ImgContext.setClean();
			}
			else {
				m_ImgContext.resetThumbnails(true);
			}
		}
		// Listeners are notified after DRModule is selected.
		m_DRModule.setSelected();
		selectionChanged();
	}

	
	/**
	 * @see IRxModule#frameMoved()
	 */
	public void frameMoved() {
		// DRModule hears about frame moves only when the overview has a compare panel, so in
		// findings mode it never does.
		if (m_OverviewPanel != null && m_OverviewPanel.getImageComparePanel() != null) {
			m_OverviewPanel.getImageComparePanel().frameMoved();
			if (m_DRModule != null) {
				m_DRModule.frameMoved();
			}
		}
	}
	
	
	/**
	 * @see IRxModule#getMainPanel()
	 */
	public JComponent getMainPanel() {
		// createUI adds DRModule's main panel to this panel, so this panel is what the framework
		// shows.
		return this;
	}
	
	
	/**
	 * @see IRxModule#getAdminModule()
	 */
	public IAdminModule getAdminModule() {
		return m_DRModule.getAdminModule();
	}
	
	
	/**
	 * @see IRxModule#canClose()
	 */
	public boolean canClose() {
		return m_DRModule.canClose();
	}

	// -----------------------------------------------------------
	//		IImageOverviewListener APIs
	// -----------------------------------------------------------

	/**
	 * @see IImgOverviewListener#selectionChanged()
	 */	
	public void selectionChanged() {
		if (m_ImgContext != null) {
			LinkedList selectedList = 
				m_ImgContext.getImageSelection();

			// Each listener added through DRImagingServices.addImageSelectionListener gets the
			// same list from the context.
			for (IImageSelectionListener listener : m_IImageSelectionListeners) {
				listener.selectionChanged(selectedList);
			}
		}
		// Called even when no context is loaded; in findings mode m_OverviewPanel is never
		// created, so it is skipped.
		if (m_OverviewPanel != null) {
			m_OverviewPanel.selectionChanged();
		}
	}

	
	/**
	 * @see IImgOverviewListener#imageRightClicked(Object, int, int)
	 */
	public void imageRightClicked(final Object imageObject, int pointX, int pointY) {
		
		// The menu has one action; it hands a decoded image to the imaging services to be selected
		// there, and any other object is ignored.
		JPopupMenu menu = new JPopupMenu();
		
		AbstractAction view = 
			new AbstractAction("View in 2D Imaging Module") {
				public void actionPerformed(ActionEvent e) {
					if (imageObject instanceof CDecodedImage) {
						m_ImagingServices.setSelectedWithImage(
								(CDecodedImage)imageObject, true);
					}
				}
			};
			
		menu.add(new JMenuItem(view));
		
		// The point is used relative to the main frame, not to the component that was clicked.
		menu.show(m_App.getMainFrame(), pointX, pointY);
	}

	
	public void prepareImageDblClicked(Object image) {
	}
	
	
	/**
	 * @see IImgOverviewListener#imageDblClicked(Object)
	 */
	public void imageDblClicked(Object imageObject) {
		
		CDecodedImage image = null;
		
		if (imageObject instanceof CDecodedImage) {
			image = (CDecodedImage)imageObject;
		}
		else if (imageObject instanceof Collection) {
			return;
		}
		
		// An archived image can't be shown here, so a retrieval request goes to the imaging
		// services and the double click ends.
		if (image.getCImage().isArchived()) {
			if (m_ImagingServices != null) {
				m_ImagingServices.askForImageRetrieval(image);
			}
			return;
		}

		if (m_ImagingServices != null) {
			// With the flag cleared, the next setSelected only resets thumbnails instead of
			// rebuilding the overview, so this selection is kept.
			m_UpdateImageView = false;
			image.setSelected(true);
		}
		
		// Image types 1 and 2 expand the dental record horizontally
		if( m_OverviewPanel.getSelectedTabIndex() == 0 )
		{
			// The image is selected in the context; on success, pan and ceph images widen the
			// dental record, compare mode is turned on and listeners are told. If selection fails
			// or no context exists, control falls through to the later tab checks.
			m_DoubleClickTab = 0;
			if (m_ImgContext != null) {
				image.setSelected(true);
				if (m_ImgContext.setImageSelected(image.getImageID())) {
					if (image.getImageType() == CImage.TYPE_PAN ||
							image.getImageType() == CImage.TYPE_CEPH) {
						// invokeLater widens the record only after the current event is handled,
						// after compare mode has been switched on below.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
							}
						});
					}
					m_OverviewPanel.setCompareMode(true);
					selectionChanged();
					return;
				}
			}
		}
		
		if( m_OverviewPanel.getSelectedTabIndex() == 1 )
		{
			// Same handling as tab 0, but tab 1 is recorded for setDRTab.
			m_DoubleClickTab = 1;
			if (m_ImgContext != null) {
				image.setSelected(true);
				if (m_ImgContext.setImageSelected(image.getImageID())) {
					if (image.getImageType() == CImage.TYPE_PAN ||
							image.getImageType() == CImage.TYPE_CEPH) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
							}
						});
					}
					m_OverviewPanel.setCompareMode(true);
					selectionChanged();
					return;
				}
			}
		}
		
		if( m_OverviewPanel.getSelectedTabIndex() == 2 )
		{			
			// On tab 2 a double click toggles the vertical expansion. For pan or ceph images
			// nothing else changes; for other images the horizontal state follows the new vertical
			// one, collapsed with collapsed and expanded with expanded.
			m_DRModule.getDentalRecordServices().getDentalRecord().toggleExpandCollapseVertical();
			
			if(image.getImageType() == CImage.TYPE_PAN ||
					image.getImageType() == CImage.TYPE_CEPH)
			{
				return;
			}
			else if(!m_DRModule.getDentalRecordServices().getDentalRecord().isVerticalExpanded())
			{
				m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
			}
			else
			{
				m_DRModule.getDentalRecordServices().getDentalRecord().expandHorizontal();
			}
			return;
		}
		
	}

	
	public void viewSelected(boolean default2D) {
	}

	
	public void viewStudy(CStudy cstudy) {
	}

	
	public boolean deleteStudy(CStudy cstudy) {
		return false;
	}

	
	/**
	 * @see IImgOverviewListener#setOverviewImages(boolean)
	 */
	public void setOverviewImages(boolean showOverview) {
		// The argument is ignored; the overview is always refilled from the current context.
		setImagesToComponents();
	}

	
	/**
	 * @see IImgOverviewListener#showOverview(boolean)
	 */
	public void showOverview(boolean show) {
	}
	
	
	/**
	 * @see IImgOverviewListener#refreshImageList(boolean)
	 */
	public void refreshImageList(boolean activeOnly) {
		if (m_ImagingServices != null) {
			m_ImagingServices.refreshImageList(activeOnly);
		}
	}
	
	
	/**
	 * @see IImgOverviewListener#deleteImage(Component, CDecodedImage)
	 */
	public boolean deleteImage(Component cp, CDecodedImage selectedImage) {
		return false;
	}
	
	
	/**
	 * @see IImgOverviewListener#inactivateImage(Component, CDecodedImage)
	 */
	public boolean inactivateImage(Component cp, CDecodedImage selectedImage) {
		return false;
	}

	
	/**
	 * @see IImgOverviewListener#inactivateImage(Component, ArrayList)
	 */
	public boolean inactivateImage(Component cp, ArrayList<CDecodedImage> selectedImages) {
		// The batch goes to the imaging services, and false is returned whatever the outcome.
		m_ImagingServices.inactivateImage(cp, selectedImages, true);
		return false;
	}

	
	/**
	 * @see IImgOverviewListener#moveImage(Component, CDecodedImage)
	 */
	public boolean moveImage(Component cp, CDecodedImage selectedImage) {
		return false;
	}

	
	/**
	 * @see IImgOverviewListener#moveImage(Component, ArrayList)
	 */
	public boolean moveImage(Component cp, ArrayList<CDecodedImage> selectedImages) {
		return false;
	}

	
	/**
	 * @see IImgOverviewListener#exportImages(AbstractList)
	 */
	public void exportImages(AbstractList<CDecodedImage> selectedImages) {
	}
	
	
	/**
	 * @see IImgOverviewListener#getImageContext()
	 */
	public ImgContext getImageContext() {
		return m_ImgContext;
	}

	
	/**
	 * @see IImgOverviewListener#getApp()
	 */
	public IRxApplication getApp() {
		return m_App;
	}


	/**
	 * @see IImgOverviewListener#getSelectedAsFullSized()
	 */
	public boolean getSelectedAsFullSized() {
		// Returns false without services or context and at the first image whose full-sized data
		// can't be fetched. It returns true if all succeed, or if nothing is selected.
		if (m_ImagingServices == null || m_ImgContext == null) {
			return false;
		}
		for (CDecodedImage image : m_ImgContext.getSelectedImages()) {
			if (!m_ImagingServices.getFullSizedImage(image)) {
				return false;
			}
		}
		return true;
	}
	
	
	
	// -----------------------------------------------------------
	//		IRxModule UI API
	// -----------------------------------------------------------
	public boolean createUIDone() {
		return m_CreateUIDone;
	}
	
	/**
	 * UI creation must be made when creating the Module. If
	 * you split your module into Main panel and Optional panels,
	 * they can be created here also, but they MUST get created
	 * nevertheless.  
	 */
	public void createUI()
	{				
		// Built before the mode check, so it exists in findings mode too, but only normal mode
		// passes it on.
		m_ImgPanel = PanelFactory.createEmptyPanel(0);
		m_ImgPanel.setOpaque(false);

		// Normal mode gives DRModule the image panel and overview before adding its main panel
		// here; findings mode only builds DRModule's UI and adds nothing to this panel.
		if(!m_FindingsMode)
		{
			m_OverviewPanel = new ImgOverviewPanel2(m_App, m_NavigatorState, this, null, false, false);
			m_DRModule.createUI();
			m_DRModule.addImagingComponent(m_ImgPanel, m_OverviewPanel);
			add(m_DRModule.getMainPanel());
		}
		else
		{
			m_DRModule.createUI();
		}
		m_CreateUIDone = true;
	}

	// -----------------------------------------------------------
	//		IImageLoadListener API
	// -----------------------------------------------------------
	
	/**
	 * @see IImageLoadListener#imagesLoaded(ImgContext)
	 */
	public void imagesLoaded(ImgContext imgContext) {
		// Drops contexts for other patients and any that arrive before a patient is set. Example:
		// with person ID 7 open, a context for patient 9 leaves m_ImgContext unchanged.
		if (m_cpatient == null || m_cpatient.getPersonID() != imgContext.getPatientID()) {
			return;
		}
		
		m_UpdateImageView = true;
		m_ImgContext = imgContext;
		// The overview is rebuilt at once instead of waiting for the next setSelected.
		setImagesToComponents();

	}


	// -----------------------------------------------------------
	//   	Set Images to Components
	// -----------------------------------------------------------
	
	/**
	 * This method propagates the CDecodeImage objects
	 * in ImgContext to new Tab component
	 */
	private void setImagesToComponents() {
				
		// Callers must have m_ImgContext set; setSelected checks it and imagesLoaded sets it just
		// before calling.
		m_NavigatorState.initState();
		m_ImgContext.resetThumbnails(true);
		if (m_OverviewPanel!= null) {
			m_OverviewPanel.setImages(m_ImgContext, true);
		}
		
		// Clearing the flag tells setSelected that the overview already shows the current context.
		m_UpdateImageView = false;
		repaint();
	}
	
	public void setDRTab()
	{
		// Restores the overview to the tab of the last double click and collapses the dental
		// record both vertically and horizontally.
		m_OverviewPanel.setDRTab(m_DoubleClickTab);
		m_DRModule.getDentalRecordServices().getDentalRecord().collapseVertical();
		m_DRModule.getDentalRecordServices().getDentalRecord().collapseHorizontal();
	}
	
	/**
	* @see IRxModule#isBusyOnBackground()
	*/
	public String isBusyOnBackground() {
		return null;
	}

	/**
	 * @see IImagingServices
	 * Methods of this class are only allowed to use when 
	 * Modules are started all right. Otherwise they will fail.   
	 */
	private class DRImagingServices implements IDRImagingServices {
		
		/**
		 * Templates fetched by getTemplateName, searched in order on each lookup; entries are only
		 * added, never removed.
		 */
		private final LinkedList<Template> m_Templates = new LinkedList<Template>();

		/**
		 * @see IDRImagingServices#getImageInfos(CPatient)
		 */
		public Object getImageInfos(CPatient patient) {
			// The patient object serves as the cache: a list stored there by an earlier call is
			// returned without a remote query.
			if (patient.getImageList() != null) {
				System.out.println(">>>>>>>>>>>>>>>>>>>>>>SERVING CACHED IMAGEINFO LIST");
				return patient.getImageList();
			}
			
			LinkedList patientImageInfos = null;
			ImageInfo searchImageInfo = new ImageInfo();
			searchImageInfo.setPatientID(patient.getPersonID());
			
			try {
				// Any exception from the remote query yields null and leaves the cache empty, so
				// the next call queries again.
				patientImageInfos = 
					m_App.getImagingProxy().getImageInfos(searchImageInfo);
			} catch (RemoteException re) {
				return null;
			} catch (Exception e) {
				return null;
			}
			
			if (patient.getImageList() == null) {
				patient.setImageList(patientImageInfos);
			}
						
			return patientImageInfos;
		}
		
		/**
		 * @see IDRImagingServices#getOverview()
		 */
		public Object getOverview() {
			// Null in findings mode, or before createUI.
			return m_OverviewPanel;
		}

		/**
		 * @see IDRImagingServices#addImageSelectionListener(IImageSelectionListener)
		 */
		public void addImageSelectionListener(IImageSelectionListener listener) {
			// Listeners are kept in a list with no removal, so adding one twice means it is
			// notified twice.
			m_IImageSelectionListeners.add(listener);
		}


		
		/**
		 * @see IDRImagingServices#clearImageSelection()
		 */
		public void clearImageSelection() {
			m_OverviewPanel.clearDRSelection();
		}
		
		/**
		 * @see IDRImagingServices#setImageSelected(int)
		 */
		public boolean setImageSelected(int imageID) {
			System.out.println("DRImagingModule:DRImagingServices:setImageSelected:"+imageID);
			boolean bRet = false;
			if (m_ImgContext != null) {
				// Binary images are selected as attachments in the overview. Any other image, or
				// an unknown ID, goes to the context's own selection, and success there turns on
				// compare mode. Example: a TYPE_BINARY image's ID returns true without touching
				// the context selection.
				CDecodedImage cDecodedImage = m_ImgContext.findImage(imageID);
				if (cDecodedImage != null) {
					// Image type 9 is shown as an attachment
					if (cDecodedImage.getImageType() == CImage.TYPE_BINARY) {
						m_OverviewPanel.selectAttachment(cDecodedImage);
						bRet = true;
					}
				}
				
				if(bRet == false)
				{
					bRet = m_ImgContext.setImageSelected(imageID);
					if (bRet) {
						m_OverviewPanel.setCompareMode(true);
					}
				}
			}
			return bRet;
		}

		
		/**
		 * @see IDRImagingServices#setStudySelected(int)
		 */
		public boolean setStudySelected(int imgStudyID) {
			// Always reports true; the study reaches the overview only when a context is loaded.
			int nRet = 0;
			if (m_ImgContext != null) {
				m_OverviewPanel.selectStudy(imgStudyID);
			}
			return true;
		}
		
		public void setImageEvaluationAbbrevation(int imageID, String description)
		{
			if(m_ImgContext != null)
			{
				// Findings mode ignores these updates. Otherwise the text is stored on the image
				// and its thumbnail cleared before repaint.
				if(!m_FindingsMode)
				{
					CDecodedImage image = m_ImgContext.findImage(imageID);
					if(image != null)
					{
						image.setEvaluationText(description);
						image.setImageThumbnail(null);
						repaint();
					}
				}
			}
		}
		
		public void setStudyEvaluationAbbrevation(int imgStudyID, String description)
		{
			if(m_ImgContext != null)
			{
				if(!m_FindingsMode)
				{
					// Finds the study by ID, then updates the topmost image of each template slot,
					// looked up again in the context by image ID. An unknown study ID returns
					// without repaint, and slots with no topmost image are skipped.
					ArrayList<CStudy> studies = m_ImgContext.getCStudies();
					if(studies != null)
					{
						CStudy study = null;
						for(CStudy cStudy : studies)
						{
							if(cStudy.getStudy().getStudyID() == imgStudyID)
							{
								study = cStudy;
								break;
							}
						}
						if(study != null)
						{
							for(CTemplateImage cti : study.getCTemplateImages())
							{
								CStudyImage topmostImage = cti.getTopmostStudyImage();
								if(topmostImage != null)
								{
									int imageID = topmostImage.getCDecodedImage().getImageID();
									CDecodedImage image = m_ImgContext.findImage(imageID);
									if(image != null)
									{
										image.setEvaluationText(description);
										image.setImageThumbnail(null);
									}
								}
							}
						}
						else
						{
							return;
						}
						repaint();
					}
				}
			}
		}

		/**
		 * @see IDRImagingServices#getTemplateName(int)
		 **/
		public String getTemplateName(int templateID) {
			// Cached templates answer first; otherwise the proxy is asked and a found template is
			// cached. A missing template or any Throwable returns an error message in place of the
			// description, and failures are not cached, so later calls query again.
			for (Template t : m_Templates) {
				if (t.getTemplateID() == templateID) {
					return t.getDescription();
				}
			}
			
			String name = null;
			Template template = null;
			try {
				template = m_App.getImagingProxy().selectTemplate(templateID);
				
				if ( template != null)
				{
					m_Templates.add(template);
					return template.getDescription();
				}
				else
				{
					name = "Failed to find template. Template ID: " + templateID;
					RxLogWriter.writeLogMsg(name, true);
				}
			}
			catch(Throwable t)
			{
				name = "ERROR: failed to get template from database. Template ID: "+ templateID+"\n";
				RxLogWriter.writeLogMsg(name + t, true);
			}
			
			return name;			
		}
		/**
		 * @see IDRImagingServices#getTemplateImageCount(int)
		 **/
		public int getTemplateImageCount(int templateID) 
		{
			// Returns -1 when the template can't be fetched or has no image list, and nothing is
			// cached. Example: a template with three template images yields 3.
			int imageCount = -1;
			CTemplate template = null;
			if (template == null) {
				try {
					template = m_App.getImagingProxy().selectCTemplate(templateID);
				} catch(Throwable t) {
					RxLogWriter.writeLogMsg("Failed to get CTemplate for ID " + templateID + "\n" + t, false);
				}
			}
			if (template != null) {
				LinkedList<CTemplateImage> images = template.getCTemplateImages();
				if (images != null) {
					imageCount = images.size();
				}
			}
			return imageCount;			
		}


		/**
		 * @see IDRImagingServices#isImageOpen(CDecodedImage)
		 */
		public boolean isImageOpen(CDecodedImage image) {
			boolean ret = false;
			// False in findings mode, where no overview exists; otherwise the overview's compare
			// panel decides.
			if(m_OverviewPanel == null) return ret;
			ret = m_OverviewPanel.getImageComparePanel().isImageOpen(image);
			return ret;
		}
	}
}
