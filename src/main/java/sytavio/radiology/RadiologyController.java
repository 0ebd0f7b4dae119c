/*
 * Coordinates radiology display across three tabs named "record", "xray" and "img3d", as a single
 * instance made once by createController and fetched with getInstance. It keeps each tab's image
 * selection, a merged list of 2D and 3D images plus the current studies that it feeds to the
 * radiology table model, one saved case-history UI state per tab, and a cache of 18x18 thumbnails.
 * A tab switch through moduleChanged saves and restores the case-history state, applies that tab's
 * stored selection to the model, then places the case-history panel and the menu panel into the
 * root panes registered for that tab. Panes and views must be registered before a tab switch can
 * place anything; ids with nothing registered are skipped.
 */
package sytavio.radiology;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxAppListener;
import belsatec.imodule.IRxApplication;
import belsatec.localunit.LocalUnit;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.LayoutTools;

import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.menueditor.ButtonDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.ui.CaseHistoryPanel;
import sytavio.ui.ConfigurableRootPane;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuPanel;
import sytavio.ui.ProgressMenuView;
import sytavio.ui.ToothGraphicsPanel;
import sytavio.view.View;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CView3d;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Receives application events (patient, user, unit and tab changes) and image-load callbacks;
 * application events arrive only when the license check in the constructor passed.
 */
public class RadiologyController implements IRxAppListener, IImageLoadListener {
	
	/**
	 * Keys into m_panes; the three case-history ids also key the saved states in m_caseHistStates.
	 */
	public static final int ROOT_PANE_2D_MENU = 0;
	public static final int ROOT_PANE_2D_CASE_HISTORY = 1;
	public static final int ROOT_PANE_3D_MENU = 2;
	public static final int ROOT_PANE_3D_CASE_HISTORY = 3;
	public static final int ROOT_PANE_DR_MENU = 4;
	public static final int ROOT_PANE_DR_CASE_HISTORY = 5;
	
	/**
	 * Keys into m_views, which only the "xray" and "img3d" tabs look up.
	 */
	public static final int VIEW_2D = 100;
	public static final int VIEW_3D = 101;
	
	DentalRecord m_dr;
	Mouth m_model;
	MenuPanel m_menuPanel;
	CaseHistoryPanel m_caseHistory;
	RadiologyTableModel m_tableModel;
	
	IImgOverviewListener m_imgOverview;
	
	private final Hashtable<Integer, ConfigurableRootPane> m_panes = new Hashtable<Integer, ConfigurableRootPane>();
	private final Hashtable<Integer,IRadiologyView> m_views = new Hashtable<Integer, IRadiologyView>();
	private final Hashtable<Integer,CaseHistoryMemento> m_caseHistStates = new Hashtable<Integer, CaseHistoryMemento>();	
	/**
	 * Keyed by tab name; holds what setSelectedImages last stored for that owner, and is emptied
	 * on each patient change.
	 */
	private final Hashtable<String, LinkedList<CImage>> m_selectedImages = new Hashtable<String, LinkedList<CImage>>();
	/**
	 * Merged 2D and 3D image list that every table refresh in this class reads through
	 * getAllImages.
	 */
	private ImageList m_imageList = new ImageList(); 	
	private ArrayList<CStudy> m_allStudies = new ArrayList<CStudy>();
	private CStudy m_selectedStudy = null;
	/**
	 * Image id to 18x18 thumbnail; rebuilt as a whole by updateThumbnails and cleared on patient
	 * change.
	 */
	private Hashtable<Integer, BufferedImage> m_MiniImageCache = new Hashtable<Integer, BufferedImage>();
	/**
	 * Decremented once per getMouthAsImage call, so rendered images get ids -12345, -12346 and so
	 * on, all below zero and kept apart from database ids.
	 */
	private static int m_pseudoImageId = -12345;
	
	/**
	 * Stays empty until the first moduleChanged, so until then getMenu finds no pane and
	 * imageSelectionChanged returns at once.
	 */
	private String m_curModule = "";
	
	private static RadiologyController m_Instance;
	private boolean m_isLicensed = false;
	
	
	// ---------------------- Controller Handling -----------------------------------------------
	
	private RadiologyController(DentalRecord dr, MenuPanel menuPanel, CaseHistoryPanel caseHistory) {
		m_dr = dr;
		m_model = dr.getModel();
		IRxApplication app = dr.getApp();
		if(app != null) {
			// The license is checked once here; without it the controller never hears application
			// events and only registerRootPane can switch it to the "record" tab.
			m_isLicensed = app.isModuleOrFeatureLicensed(25);
			if(m_isLicensed) {
				app.addAppListener(this);
			}
		}
		m_menuPanel = menuPanel;
		m_caseHistory = caseHistory;
		m_tableModel = caseHistory.getRadiologyTableModel();
		// Must follow the assignment of m_caseHistory, because initUIStates reads its current UI
		// state.
		initUIStates();
	}
	
	
	/**
	 * A second call only logs and keeps the first instance; getInstance returns null until the
	 * first call.
	 */
	public static void createController(DentalRecord dr, MenuPanel menuPanel, CaseHistoryPanel caseHistory) {
		if(m_Instance == null) {
			m_Instance = new RadiologyController(dr, menuPanel, caseHistory);
		}
		else {
			RxLogWriter.writeLogMsg("RadiologyController: createController: internal error, controller already created!");
		}
	}
	
	
	public static RadiologyController getInstance() {
		return m_Instance;
	}
	
	
	public boolean isLicensed() {
		return m_isLicensed;
	}
	
	
	/**
	 * Registering an id again replaces the earlier pane.
	 */
	public void registerRootPane(int id, ConfigurableRootPane pane) {
		if(pane != null) {
			m_panes.put(id, pane);
			// In case of no radiology license, handle here the scenario where both 
			// DR menu and DR CaseHistory UI-panes have already been activated:
			if(!isLicensed()) {
				// With no license no module events arrive, so once both DR panes exist the DR tab
				// is set up here; each later registration while both are present sets it up again.
				Set<Integer> keys = m_panes.keySet();
				if(keys.contains(ROOT_PANE_DR_MENU) && keys.contains(ROOT_PANE_DR_CASE_HISTORY)) {
					moduleChanged("record");
				}
			}
		}
	}
	
	
	public void registerRadiologyView(int id, IRadiologyView view) {
		if(view != null) {
			m_views.put(id, view);
		}
	}
	
	
	public void addResources(IImgOverviewListener imgOverview) {
		m_imgOverview = imgOverview;
	}
	

	public void setViewAllImages(boolean doShow) {
		m_tableModel.showAllImages(doShow);
	}
	
	
	public void addFreeText() {
		m_caseHistory.addRadiologyFreeText();
	}

	
	/**
	 * Replaces only the 3D part of the merged list, then refreshes the table with all images and
	 * the current studies.
	 */
	public void setAll3dImages(LinkedList<ImageInfo> images) {
		if(!isLicensed()) return;
		if(m_imageList != null) {
			m_imageList.set3dImages(RadiologyTools.createCImageList(images));
		}
		m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
	}
	
	
	/**
	 * A null image gives an empty list, which clears the 3D selection.
	 */
	public void setSelected3dImage(CImage image) {
		LinkedList<CImage> list = new LinkedList<CImage>();
		if(image != null) {
			list.add(image);
		}
		setSelectedImages("img3d", list);
	}
	
	
	public void setSelectedStudy(CStudy study) {
		m_selectedStudy = study;
		imageSelectionChanged();
	}
	
	
	/**
	 * Stores a tab's selection; the model and menu follow at once only when that tab is the
	 * current one, otherwise moduleChanged applies the stored list later.
	 */
	public void setSelectedImages(String owner, LinkedList<CImage> images) {	
		if(!owner.equals("record")) { 	// All Tabs except DR-Tab require the license
			if(!isLicensed()) return;
		}
		LinkedList<CImage> selected = images;
		if(owner.equals("xray")) {
			// X-Ray: keep only a single image from each stack
			selected = ImageTools.keepOnlySingleImageFromStacks(images);
		}
		// The unfiltered list is checked against the table here, while the filtered one is what
		// gets stored.
		addMissingImagesToTable(owner, images);
		m_selectedImages.put(owner, selected);
		if(m_curModule != null && m_curModule.equals(owner) && m_model != null) {
			m_model.setImageSelection(selected);
			imageSelectionChanged();
		}
	}


	/**
	 * Appends to the merged list any given image whose id is not in it yet, by a linear scan per
	 * image; two entries sharing an id in images are both appended. New images go to the 2D part
	 * for "xray" and the 3D part for "img3d"; for other owners nothing is added, though the table
	 * is still refreshed.
	 */
	private void addMissingImagesToTable(String owner, LinkedList<CImage> images) {
		if(m_tableModel == null) return;
		LinkedList<CImage> allImages = m_imageList.getAllImages();
		LinkedList<CImage> notAllImages = new LinkedList<CImage>();
		if(images != null) {
			for(CImage cimage: images) {
				boolean allContainsCImage = false;
				for(CImage c: allImages) {
					if(c.getImageID() == cimage.getImageID()) {
						allContainsCImage = true;
						break;
					}
				}
				if(!allContainsCImage) {
					notAllImages.add(cimage);
				}
			}
		}
		if(notAllImages.size() > 0) {
			if(owner.equals("xray")) {
				m_imageList.add2dImages(notAllImages);
			}
			else if(owner.equals("img3d")) {
				m_imageList.add3dImages(notAllImages);
			}
			m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
		}
	}


	/**
	 * Replaces the studies and the 2D part of the merged list from the loaded context while
	 * keeping the 3D part; failures are logged and not rethrown.
	 */
	@Override
	public void imagesLoaded(ImgContext context) {
		try {
			if(context == null) {
				System.out.println("RadiologyController: imagesLoaded: ImgContext is NULL");
				return;
			}
			m_allStudies = context.getCStudies();
			LinkedList<CImage> cimages = ImageTools.extractCImagesFromCDecodedImage(context.getImages());
			m_imageList.set2dImages(cimages);
			m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
		}
		catch(Exception ex) {
			RxLogWriter.writeLogMsg("RadiologyController: imagesLoaded: ", ex);
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Returns 0 unless the "img3d" tab is current, has a non-empty 3D selection, and the 3D
	 * service hands back a view.
	 */
	public int createViewID(String buttonName) {
		int viewID = 0;
		if(m_curModule.equals("img3d")) {
			LinkedList<CImage> list = m_selectedImages.get("img3d");
			if(list != null && list.size() > 0) {
				I3DImagingServices imgServices = m_dr.get3DImaginServices();
				if(imgServices != null) {
					CView3d view = imgServices.createRadiologyView(buttonName);
					if(view != null) {
						viewID = view.getViewID();
					}
				}
			}
		}
		return viewID;
	}
	
	
	/**
	 * A click in the note column shows the header row's image, study or stack and expands the row
	 * if it was collapsed; a click in the icon column toggles a header's collapse or, on other
	 * rows, activates the row's 3D view.
	 */
	public void noteClicked(NoteRow row, int clickedColumn) {
		int rowType = row.getType();
		if(clickedColumn == RadiologyTableModel.COL_INDEX_NOTE) {
			IImagingServices imgService = m_dr.getImaginServices();
			boolean update = false;
			if(rowType == NoteRow.TYPE_HEADER_IMAGE) {
				imgService.addImageToView(row.getImageId(), true);
				if(row.isCollapsed(false)) {
					update = true;
				}
			}
			else if(rowType == NoteRow.TYPE_HEADER_STUDY) {
				int studyID = row.getStudyId();
				// Only positive study ids are looked up, and only when an overview listener was
				// given through addResources.
				if(m_imgOverview != null && studyID > 0) {
					CStudy cstudy = getStudy(studyID);
					if(cstudy != null) m_imgOverview.viewStudy(cstudy);
				}
				if(row.isCollapsed(false)) {
					update = true;
				}
			}
			else if(rowType == NoteRow.TYPE_HEADER_STACK) {
				imgService.addImageToView(row.getStackUID(), true);
				if(row.isCollapsed(false)) {
					update = true;
				}
			}
			// The table is refreshed only when a row actually changed from collapsed to expanded.
			if(update) {
				row.setCollapsed(false);
				m_tableModel.refresh();
			}
		}
		else if(clickedColumn == RadiologyTableModel.COL_INDEX_ICON) {
			if(row.isHeader()) {
				row.setCollapsed(!row.isCollapsed(false));
				m_tableModel.refresh();
			}
			else { //Type=3DViewLine
				int viewID = row.getView3dId();
				I3DImagingServices imgServices = m_dr.get3DImaginServices();
				if(imgServices != null) {
					imgServices.setRadiologyView(viewID);
				}
			}
		}
	}
	
	
	public boolean isMenuPanelCurrentlyInDR() {
		boolean isActive = false;
		if(m_curModule != null && m_curModule.equals("record")) {
			isActive = true;
		}
		return isActive;
	}


	@Override
	public void patientChanged(CPatient newPatient) {
		m_selectedImages.clear(); //Clear Patient specific selection cache
		m_MiniImageCache.clear(); //Clear Patient specific image-cache
		if(newPatient != null) {
			newPatient.getPersonID();
			// The image list is taken from the DR imaging service and cast to LinkedList; a null
			// patient resets the lists through initImgLists(null) instead.
			LinkedList<ImageInfo> images = (LinkedList<ImageInfo>) m_dr.getDRImaginServices().getImageInfos(newPatient);
			LinkedList<CImage> cImages = RadiologyTools.createCImageList(images);
			m_imageList.initImgLists(cImages);
		}
		else {
			m_imageList.initImgLists(null);
		}
		IImagingServices imgServices = m_dr.getImaginServices();
		m_allStudies = imgServices.getStudies();
		// Studies are reloaded and the study selection dropped, so isStudySelected is false until
		// setSelectedStudy runs again.
		m_selectedStudy = null;
		if(m_tableModel != null) {
			m_tableModel.setImagesAndStudies(m_imageList.getAllImages(), m_allStudies);
		}
	}
	

	@Override
	public void userChanged(CUser newUser) {}

	@Override
	public void dentalUnitConnected(LocalUnit localUnit) {}

	@Override
	public void moduleChanged(String tabS) {
		try {
			// Must run before m_curModule is reassigned, because it saves the panel's state under
			// the tab being left.
			updateUIStates(tabS);
			m_curModule = tabS;
			LinkedList<CImage> images = m_selectedImages.get(tabS);
			if(images == null) {
				images = new LinkedList<CImage>();
			}
			m_model.setImageSelection(images);
			
			imageSelectionChanged();
			
			ConfigurableRootPane caseHistoryPane = null;
			ConfigurableRootPane menuPane = null;
			boolean isMouthMode = true; 
			IRadiologyView radView = null;
			if(tabS.equals("record")) {
				caseHistoryPane = m_panes.get(ROOT_PANE_DR_CASE_HISTORY);
				menuPane = m_panes.get(ROOT_PANE_DR_MENU);
				isMouthMode = true;
			}
			else if(tabS.equals("xray")) {
				caseHistoryPane = m_panes.get(ROOT_PANE_2D_CASE_HISTORY);
				menuPane = m_panes.get(ROOT_PANE_2D_MENU);	
				isMouthMode = false;
				radView = m_views.get(VIEW_2D);
			}
			else if(tabS.equals("img3d")) {
				caseHistoryPane = m_panes.get(ROOT_PANE_3D_CASE_HISTORY);
				menuPane = m_panes.get(ROOT_PANE_3D_MENU);	
				isMouthMode = false;
				radView = m_views.get(VIEW_3D);
			}
			// For "record" no view is looked up, so the table keeps the properties of the last
			// radiology tab shown.
			if(radView != null) {
				RadiologyTableModel.ModelProperties props = radView.getTableProperties();
				m_tableModel.setModelProperties(props);
			}
			
			if(caseHistoryPane != null) {
				caseHistoryPane.setComponent(m_caseHistory.getPanel());
			}
			if(menuPane != null) {
				if(isMouthMode) {
					// Setting size, minimum, preferred and maximum to the same value pins the DR
					// menu pane at m_MW by 450 for any layout manager.
					Dimension d = new Dimension(DentalRecord.m_MW, 450);
					menuPane.setSize(d);
					menuPane.setMinimumSize(d);
					menuPane.setPreferredSize(d);
					menuPane.setMaximumSize(d);
					// In the DR tab the whole menu panel with its top panel goes into the pane;
					// the radiology tabs below hide the top panel and use only the menu scroll
					// area.
					m_menuPanel.deactivateAllMenus();
					m_menuPanel.setTopPanelVisible(true);
					menuPane.removeAllComponents();
					menuPane.setComponent(m_menuPanel);
				}
				else {
					// Radiology menu panes are 100 pixels narrower than m_MW and may grow in
					// height from 150 up to 9999, preferring 450.
					int w = DentalRecord.m_MW - 100;
					menuPane.setMinimumSize(new Dimension(w,150));
					menuPane.setPreferredSize(new Dimension(w,450));
					menuPane.setMaximumSize(new Dimension(w,9999));
					// The open menus are closed first, so that the radiological menu takes the place
					// of the content's buttons and puts them back when it closes. It is activated
					// before the scroll area is placed in the pane, so the pane shows that menu.
					m_menuPanel.deactivateAllMenus();
					openRadiologicalMenu();
					m_menuPanel.setTopPanelVisible(false);
					menuPane.removeAllComponents();
					menuPane.setComponent(m_menuPanel.getMenuScroll());
				}
			}
		}
		catch(Exception ex) {
			// Any failure during the switch is logged together with the stack traces of all
			// threads.
			RxLogWriter.writeLogMsg("RadiologyController: moduleChanged: ", ex);
			RxLogWriter.writeAllStackTraces();
			ex.printStackTrace();
		}
	}
	
	
	private ConfigurableRootPane getCurrentMenu() {
		return getMenu(m_curModule);
	}
	
	
	/**
	 * Maps a tab name to its menu pane; unknown or null names give null.
	 */
	private ConfigurableRootPane getMenu(String tab) {
		if(tab == null) {
			return null;
		}
		if(tab.equals("xray")) {
			return m_panes.get(ROOT_PANE_2D_MENU);
		}
		else if(tab.equals("img3d")) {
			return m_panes.get(ROOT_PANE_3D_MENU);
		}
		else if(tab.equals("record")) {
			return m_panes.get(ROOT_PANE_DR_MENU);
		}
		return null;
	}
	
	
	private IRadiologyView getCurrentView() {
		return getView(m_curModule);
	}
	
	
	/**
	 * Unlike getMenu, "record" has no view and gives null.
	 */
	private IRadiologyView getView(String tab) {
		if(tab == null) {
			return null;
		}
		IRadiologyView view = null;
		if(tab.equals("xray")) {
			view = m_views.get(VIEW_2D);
		}
		else if(tab.equals("img3d")) {
			view = m_views.get(VIEW_3D);
		}
		return view;
	}
	
	
	/**
	 * Linear search returning the first study with the id, or null when none matches or no studies
	 * are loaded.
	 */
	private CStudy getStudy(int studyID) {
		if(m_allStudies == null) return null;
		CStudy study = null;
		for(CStudy cstudy: m_allStudies) {
			if(cstudy.getStudyID() == studyID) {
				study = cstudy;
				break;
			}
		}
		return study;
	}
	
	
	/**
	 * In the radiology tabs the menu shows only when the selection is a single image or stack, or
	 * when a study is chosen in "xray"; for example, "xray" with an empty selection and no study
	 * hides it. In the DR tab it is always shown. With no menu pane registered, the table
	 * selection is not updated either.
	 */
	private void imageSelectionChanged() {
		ConfigurableRootPane menu = getCurrentMenu();
		if(menu == null) {
			return;
		}
		if(m_curModule != null && (m_curModule.equals("xray") || m_curModule.equals("img3d"))) {
			if(m_model != null) {
				LinkedList<CImage> images = m_model.getImageSelection();
				boolean visible = false;
				if(RadiologyTools.containSingleImageOrStack(images) || isStudySelected()) {
					visible = true;
				}
				adjustVisibility(menu, visible);
				updateSelectedImgsToTable(images);
			}
		}
		else { //Tab=DR - always visible
			adjustVisibility(menu, true);
		}
	}


	private void updateSelectedImgsToTable(LinkedList<CImage> selected) {
		LinkedList<ImageInfo> images = ImageTools.extractImageInfosFromCImage(selected);
		CStudy study = null;
		// Only the 2D tab passes the chosen study; "img3d" always passes null.
		if(m_curModule.equals("xray")) {
			study = m_selectedStudy;
		}
		m_tableModel.setSelectedImages(images, study);
	}
	
	
	private boolean isStudySelected() {
		return (m_curModule.equals("xray") && m_selectedStudy != null);
	}
	
	
	/**
	 * The change runs later on the Swing event thread, after the caller returns; revalidate and
	 * repaint let the layout and screen follow the new visibility.
	 */
	private void adjustVisibility(final JComponent component, final boolean isVisible) {
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() { 
		    	component.setVisible(isVisible);
		    	component.revalidate();
		    	component.repaint();
		    }
		});
	}
	
	
	
	// ---------------------- Public util methods -----------------------------------------------
	
	public String updateFindingsToCImage(CImage cimage, boolean addDotInFront) {
		if(cimage == null) {
			return null;
		}
		String dot = "";
		if(addDotInFront) {
			dot = "\u2022 "; //build Unicode String includes "Dot"
		}
		int dbID = cimage.getImageID();
		if(dbID < 0) { //try to get DBID from CImageAttrib
			ImageAttrib att = cimage.getAttrib(8);
			if(att != null) {
				dbID = att.getIntValue();
			}
		}
		String finding = null;
		if(dbID > 0) {
			LinkedList drNotes = m_dr.getDentalNotesMgr().getDentalNotes();
			// SmartPan images take their findings from every image in the merged list that shares
			// their attribute 171 value, not from the single image id.
			if(cimage.isSmartPanImage()) {
				LinkedList<CImage> stackImages = getImagesForStack(cimage.getStringAttrib(171));
				if(stackImages != null) {
					finding = RadiologyTools.createStatementForStack(drNotes, stackImages, m_dr.getClinicalContent(), dot);
				}
			}
			else {
				finding = RadiologyTools.createStatementForImage(drNotes, dbID, m_dr.getClinicalContent(), dot);
			}
			// Written even when null, replacing any earlier findings on the image.
			cimage.setRadiologicalFindings(finding);
		}
		else {
			RxLogWriter.writeLogMsg("RadiologyController: internal error: cannot update radiological findings to image where id <= 0!");
		}
		return finding;
	}
	
	
	/**
	 * Scans the merged list for images whose attribute 171 equals the given value; returns an
	 * empty list when none match and null only for a null value.
	 */
	private LinkedList<CImage> getImagesForStack(String stackUID) {
		if(stackUID == null) {
			System.out.println("RadiologyController: getImagesForStack: Internal Error: null stack UID");
			return null;
		}
		LinkedList<CImage> allImages = m_imageList.getAllImages();
		LinkedList<CImage> foundImages = new LinkedList<CImage>(); 
		for(CImage cimage: allImages) {
			String uid = cimage.getStringAttrib(171);
			if(uid != null && uid.equals(stackUID)) {
				foundImages.add(cimage);
			}
		}
		return foundImages;
	}

	
	
	// ---------------------- Case History States Management -----------------------------------------------
	
	private void initUIStates() {
		CaseHistoryMemento memento = m_caseHistory.getUIState();
		m_caseHistStates.put(ROOT_PANE_DR_CASE_HISTORY, memento);
		memento = new CaseHistoryMemento(true);
		m_caseHistStates.put(ROOT_PANE_2D_CASE_HISTORY, memento);
		memento = new CaseHistoryMemento(true);
		m_caseHistStates.put(ROOT_PANE_3D_CASE_HISTORY, memento);
	}
	
	
	/**
	 * Saves the panel state under the tab being left, then applies the state saved for the new
	 * tab; for example, "record" to "xray" stores the DR state and applies the 2D one. On the
	 * first call m_curModule is empty, so nothing is saved, and an unknown new tab leaves the
	 * panel as it is.
	 */
	private void updateUIStates(String newState) {
		CaseHistoryMemento memento = m_caseHistory.getUIState();
		if(m_curModule.equals("record")) {
			m_caseHistStates.put(ROOT_PANE_DR_CASE_HISTORY, memento);
		}
		else if(m_curModule.equals("xray")) {
			m_caseHistStates.put(ROOT_PANE_2D_CASE_HISTORY, memento);
		}
		else if(m_curModule.equals("img3d")) {
			m_caseHistStates.put(ROOT_PANE_3D_CASE_HISTORY, memento);
		}
		memento = null;
		if(newState.equals("record")) {
			memento = m_caseHistStates.get(ROOT_PANE_DR_CASE_HISTORY);
		}
		else if(newState.equals("xray")) {
			memento = m_caseHistStates.get(ROOT_PANE_2D_CASE_HISTORY);
		}
		else if(newState.equals("img3d")) {
			memento = m_caseHistStates.get(ROOT_PANE_3D_CASE_HISTORY);
		}
		if(memento != null) {
			m_caseHistory.setUIState(memento);
		}
	}
	
	
	
	
	
	// ----------------------- Helper Methods -----------------------------------------------------------------------------------------
    
	private void openRadiologicalMenu() {
		try {
			ButtonDesc radioDesc = m_dr.getClinicalContent().getButtonDescByNoteType(NoteTypeType.RADIOLOGICAL_FINDING);	
			if(radioDesc != null) {					
				NoteTypeType noteType = radioDesc.getNoteType();
				SpecialButtonType buttonType = radioDesc.getButtonType();
				int prefix1 = radioDesc.getPrefix1();
				int prefix2 = radioDesc.getPrefix2();
				int menuID = radioDesc.getMenuID();
				DentalMenuItem menuItem = m_dr.getClinicalContent().getMenu(menuID);
				ProgressMenuView menuView = m_menuPanel.activateMenu(		
					noteType, buttonType, prefix1, prefix2, menuItem, 0, false, false, true, false, false);
				m_dr.getModel().setCurrentMenu(menuView);
			}
		}
		catch(Exception ex) {
			RxLogWriter.writeLogMsg("RadiologyController: openRadiologicalMenu: ", ex);
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Paints the mouth model into a fresh 606 by 293 ARGB image and keeps its top 230 rows as a
	 * decoded image with a new negative id; returns null when painting fails.
	 */
	public CDecodedImage getMouthAsImage() {
		if(m_dr == null) return null;
		CDecodedImage dimage = null;
		try {
            ToothGraphicsPanel graphicsPanel = createToothGraphics(m_dr);
            Dimension d = graphicsPanel.getSize();
            int width = d.width;
            int height = d.height;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // Invalidating the model and clearing the panel buffer before painting makes every
            // tooth draw anew rather than from cached content.
            m_model.invalidate(); //draw all teeth of the mouth  
            graphicsPanel.clearIBuffer();
            graphicsPanel.paint(g);
            g.dispose();
            // The crop needs a height of at least 230, which the 293-pixel size set in
            // createToothGraphics provides; for example 606 by 293 becomes 606 by 230.
            BufferedImage subImage = image.getSubimage(0, 0, width, 230);
            ImageInfo img = new ImageInfo();
            img.setImageID(m_pseudoImageId--); //pseudo id, not from DB
            img.setImageType(4);
            img.setImageDate(RxTimeTools.getDateInt());
            img.setImageTime(RxTimeTools.getTimeInt());
            CImage smallImage = new CImage(img, null);
            dimage = new CDecodedImage(smallImage);
            dimage.setImage(subImage, false);
       	}
       	catch(Exception ex) {
       		ex.printStackTrace();
       		RxLogWriter.writeLogMsg("RadiologyController: getMouthAsImage: ", ex);
       	}
       	return dimage;
	}
	
    
	/**
	 * Builds a new, unattached panel with its own View on each call; the size is set here so that
	 * getSize in getMouthAsImage returns 606 by 293.
	 */
	private ToothGraphicsPanel createToothGraphics(DentalRecord dr) {
		Mouth model = dr.getModel();
		View view = new View(model);
		ToothGraphicsPanel graphics = new ToothGraphicsPanel(dr, view, model);
		graphics.setDrawOffsetY(-60);
		graphics.showToolTipImages(false);
		LayoutTools.setComponentSize(graphics, 606, 293);
		return graphics;
	}
   
	
	
	// ----------------------- Thumbnail Handler -----------------------------------------------------------------------------------------
	
	public void updateThumbnails(ImgContext imgContext) {
		ArrayList<CDecodedImage> decodedImages = new ArrayList<CDecodedImage>();
		if(imgContext != null) {
			decodedImages = imgContext.getImages();
		}
		if(decodedImages == null) {
			decodedImages = new ArrayList<CDecodedImage>();
		}
		m_MiniImageCache.clear();
		for(CDecodedImage image: decodedImages) {
			try {
				int imageWidth = 18;
				int iImageHeight = 18;
				BufferedImage mini = new BufferedImage(imageWidth, iImageHeight, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = mini.createGraphics();
				BufferedImage imageThumbnail = image.getImageThumbnail();
				if(imageThumbnail == null) { //fall back to the display image
					imageThumbnail = image.getDisplayImage(true);
				}
				if(imageThumbnail != null) {
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					int originalWidth = imageThumbnail.getWidth();
					int originalHeight = imageThumbnail.getHeight();
					int width = imageWidth;
					int height = iImageHeight;
					int deltaX = 0;
					int deltaY = 0;
					// For example a 200 by 100 source gives height 100/200*18 = 9 and deltaY
					// (18-9)/2 = 4, so it is drawn at (0,4) as 18 by 9; a square source fills all
					// 18 by 18.
					if(originalWidth > originalHeight) {
						height = (int)((double)originalHeight / originalWidth * imageWidth);
						deltaY = (iImageHeight - height) / 2;
					}
					if(originalHeight > originalWidth) {
						width = (int)((double)originalWidth / originalHeight * iImageHeight);
						deltaX = (imageWidth - width) / 2;
					}
					g.drawImage(imageThumbnail, deltaX, deltaY, width, height, null);
					// The later drawing uses the DstAtop rule instead of the default, so the frame
					// and the fill combine with the pixels already drawn.
					g.setComposite(AlphaComposite.DstAtop);
					g.setColor(new Color(255, 255, 255, 1));
					g.fillRect(imageWidth - 2, iImageHeight - 2, 3, 3); //solve problem with alpha compositing
					g.setStroke(new BasicStroke(2.0f));
					g.drawRoundRect(-1, -1, imageWidth, iImageHeight, 6, 6);
					g.dispose();
					m_MiniImageCache.put(new Integer(image.getImageID()), mini);
				}
			}
			catch(Exception ex) {
				RxLogWriter.writeLogMsg("RadiologyController: failed to update thumbnail");
				ex.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns null for ids without a cached thumbnail, including all ids since the last patient
	 * change or rebuild without that image.
	 */
	public BufferedImage getThumbnail(int imageID) {
		return m_MiniImageCache.get(imageID);
	}
	
}
