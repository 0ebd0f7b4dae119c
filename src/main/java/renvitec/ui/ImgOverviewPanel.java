/*
 * Shows a patient's images as thumbnail lists grouped by kind, with an intraoral grid and
 * navigator, a study tab and, outside the X-ray viewer, a compare tab. The constructor builds
 * every component through create_GUI, so setImages can run only after it. setImages takes an
 * ImgContext and splits its images by numeric type code. It stacks pan layers that share a Smart
 * Pan instance UID, then fills the lists, study panel, compare panel, tab titles and toggle
 * buttons. Mouse handlers toggle image selection and forward right- and double-clicks to the
 * IImgOverviewListener. Thumbnail cell sizes are recomputed from panel widths in a deferred
 * invokeLater step, once Swing has laid the panels out.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import renvitec.types.ImgLoader;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImageLayout;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * As an IIntraNavigatorListener, the panel receives navigator selections through
 * navigatorSelectionChanged and shows them in the IntraFrame grid.
 */
public class ImgOverviewPanel extends RxPanel implements IIntraNavigatorListener {

	/**
	 * Tab positions assume the order set in create_GUI: overview first, then study. Index 1 is the
	 * study tab only when the license check there passed; otherwise the compare tab takes that
	 * slot.
	 */
	private static final int IDX_OVERVIEW = 0;
	private static final int IDX_STUDY = 1;
	private static final int IDX_RADIOLOGY = 2;

	private final Frame m_Parent;
	private final ArrayList<CDecodedImage> m_EmptyList = new ArrayList<CDecodedImage>();

	/**
	 * The pan list receives stacks, each either a single CDecodedImage or a list of layers,
	 * through setStackedImages; the other four lists get flat image lists.
	 */
	private ImageList m_PanList;
	private ImageList m_CBCTList, m_CephList, m_PhotoList, m_OtherList;

	private IntraFrame m_IntraFrame;
	private JPanel m_IntraPanel;
	private IntraNavigatorPanel m_IntraNavigatorPanel;
	GridBagLayout m_GridBagLayout = new GridBagLayout();
	private ImgContext m_ImgContext;

	private StudySelectionPanel m_StudyPanel;
	private ImgComparePanel m_ImgComparePanel;

	private JComponent m_PanPanel, m_CBCTPanel, m_CephPanel;
	private JComponent m_PhotoPanel, m_OtherPanel;
	public volatile boolean m_Resize = false;


	private JToggleButton m_ButtonPan;
	private JToggleButton m_ButtonCBCT;
	private JToggleButton m_ButtonCeph;
	private JToggleButton m_ButtonPhoto;
	private JToggleButton m_ButtonOther;
	private JToggleButton m_ButtonIntra;
	private JButton m_ButtonViewSelected;
	private JButton m_ButtonViewStudy;
	private JButton m_ButtonDeleteStudy;
	private JButton m_ButtonClear;
	private JButton m_ButtonRefresh;
	private JTabbedPane m_TabbedPane;
	private JLabel m_SelectedLabel, m_SelectedLabelStudy;

	/**
	 * The same instance is returned by every getMinimumSize call. Its height starts as the
	 * navigator's preferred height in create_GUI.
	 */
	protected final Dimension m_MinimumSize = new Dimension();
	private IImgOverviewListener m_ImgOverviewListener;
	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	/**
	 * Starting at -1 means the first resize to any width of 2 or more passes the ±2 pixel check in
	 * the resize listener and triggers a cell-size pass.
	 */
	private int m_LastWidth = -1;
	private boolean m_isPrintEditor = false;
	private boolean m_isXrayModule = false;
	/**
	 * Orders the layers inside each Smart Pan stack after grouping.
	 */
	SmartPanLayerComparator m_SmartPanLayerComparator = new SmartPanLayerComparator();


	/**
	 * Fields are assigned before create_GUI because building the child panels reads m_App,
	 * m_Parent, m_ImagingProxy and m_ImgOverviewListener.
	 */
	public ImgOverviewPanel(IRxApplication app, IntraNavigatorState navState,
			IImgOverviewListener imgOverviewListener, boolean isXrayViewer,
			boolean isPrintEditor) {
		super(0, null);

		m_App = app;
		m_ImagingProxy = m_App.getImagingProxy();

		m_Parent = m_App.getMainFrame();
		m_ImgOverviewListener = imgOverviewListener;
		m_isPrintEditor = isPrintEditor;
		m_isXrayModule = isXrayViewer;

		// Only width changes of more than 2 pixels recompute cell sizes, and height-only changes
		// never do. With a last width of 800, a new width of 801 is ignored and 803 triggers a
		// pass.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				int actWidth = getWidth();

				if (actWidth < m_LastWidth - 2 || actWidth > m_LastWidth + 2) {
					m_LastWidth = actWidth;

					// Deferred so the panels have their new widths when setImgListCellSizes reads
					// them.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setImgListCellSizes();
						}
					});
				}
			}
		});

		create_GUI(navState, UITools.getScreenSize(m_Parent), m_isXrayModule,
				m_isPrintEditor);
	}

	/**
	 * Rebuilds every view from the given context. reload chooses between replacing and refreshing
	 * the studies, and between keeping or restoring the navigator state. It is also used by
	 * clearImages with an empty context.
	 */
	public void setImages(ImgContext imgLoader, boolean reload) {
		m_ImgContext = imgLoader;

		ArrayList<CDecodedImage> panImages = m_ImgContext
				.getImages(1);
		ArrayList<CDecodedImage> cbctImages = m_ImgContext
				.getImages(5);
		ArrayList<CDecodedImage> intraImages = m_ImgContext
				.getImages(3);
		ArrayList<CDecodedImage> otherImages = m_ImgContext
				.getImages(7);
		ArrayList<CDecodedImage> cephImages = m_ImgContext
				.getImages(2);
		ArrayList<CDecodedImage> photoImages = m_ImgContext
				.getImages(4);

		ArrayList<Object> stackedPanImages = new ArrayList<Object>();
		ArrayList<CDecodedImage> onlyMiddleImages = new ArrayList<CDecodedImage>();

		// Stacks are built first; the compare panel then gets one representative layer per stack,
		// while the pan list keeps the full stacks.
		stackSmartPanImages(panImages, stackedPanImages);
		getListWithOnlyStackMiddle(stackedPanImages, onlyMiddleImages);

		m_PanList.setStackedImages(stackedPanImages);
		m_CBCTList.setImages(cbctImages);
		m_CephList.setImages(cephImages);
		// The reload flag is passed through so the navigator can handle a reload differently from
		// an update.
		m_IntraNavigatorPanel.setImages(
				m_ImgContext.getImages(3), reload);
		m_OtherList.setImages(otherImages);
		m_PhotoList.setImages(photoImages);


		ArrayList<CStudy> studies = imgLoader.getCStudies();

		// A reload swaps out the whole study set; otherwise the panel refreshes against the new
		// list.
		if (reload)
			m_StudyPanel.replaceStudies(studies);
		else
			m_StudyPanel.refreshStudies(studies);

		// A null study list is shown as a count of 0.
		int studyCount = studies != null ? studies.size() : 0;
		int imgCount = imgLoader.getImageCount();

		m_TabbedPane.setTitleAt(IDX_OVERVIEW, ResImg.L_OVERVIEW + " ("
				+ imgCount + ")");
		// Guarded by the same license check that adds the study tab, so index 1 is only retitled
		// when it really holds the study panel.
		if (m_App.isModuleOrFeatureLicensed(20)) {
			m_TabbedPane.setTitleAt(IDX_STUDY, ResImg.L_STUDY + " ("
					+ studyCount + ")");
		}
		// The compare tab is only added when not in the X-ray viewer, and in the print editor the
		// panel is left unfilled.
		if (!m_isXrayModule && !m_isPrintEditor)
			m_ImgComparePanel.setImages(onlyMiddleImages, cbctImages, cephImages,
					intraImages, otherImages, photoImages);

		// Titles count raw pan layers, not stacks: two Smart Pan stacks of three layers each give
		// a pano title ending in " (6)".
		setButtonTitle(m_ButtonPan, RxText.L_PANO, panImages);
		setButtonTitle(m_ButtonCBCT, RxText.L_CBCT, cbctImages);
		setButtonTitle(m_ButtonCeph, RxText.L_CEPH, cephImages);
		setButtonTitle(m_ButtonPhoto, RxText.L_PHOTO, photoImages);
		setButtonTitle(m_ButtonOther, ResImg.L_OTHER_IMAGES, otherImages);
		setButtonTitle(m_ButtonIntra, RxText.L_INTRA, intraImages);

		// Intra is applied twice because its images drive both the intra grid panel and the
		// navigator beside it.
		setButtonState(m_ButtonPan, panImages, m_PanPanel);
		setButtonState(m_ButtonCBCT, cbctImages, m_CBCTPanel);
		setButtonState(m_ButtonCeph, cephImages, m_CephPanel);
		setButtonState(m_ButtonPhoto, photoImages, m_PhotoPanel);
		setButtonState(m_ButtonOther, otherImages, m_OtherPanel);
		setButtonState(m_ButtonIntra, intraImages, m_IntraPanel);
		setButtonState(m_ButtonIntra, intraImages, m_IntraNavigatorPanel);

		revalidate();

		// A second cell-size pass after this revalidation, once the newly shown or hidden panels
		// have their final widths.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setImgListCellSizes();
				invalidate();
				revalidate();
				validate();
			}
		});

		// Only a non-reload update restores the saved navigator state, which includes the empty
		// update from clearImages.
		if (!reload)
			m_IntraNavigatorPanel.restoreState();

		repaint();
	}


	// Groups Smart Pan layers that share the same unique ID into one stack
	private void stackSmartPanImages(ArrayList<CDecodedImage> decodedLayerList, ArrayList<Object> stackedPanList)
	{

		// The map only locates an existing stack; output order comes from stackedPanList. Each
		// stack is appended there when its UID is first seen. Input A1, X, A2, where A1 and A2
		// share a UID and X has none, gives [[A1, A2], X].
		HashMap<String, ArrayList<CDecodedImage>> panMap = new HashMap<String, ArrayList<CDecodedImage>>();

		for (CDecodedImage decodedImage : decodedLayerList)
		{

			ImageAttrib attr = decodedImage.getCImage().getAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
			if (attr != null)
			{
				String uniqueID = attr.getStringValue();
				if (panMap.containsKey(uniqueID))
				{
					ArrayList<CDecodedImage> panLayerList = panMap.get(uniqueID);
					panLayerList.add(decodedImage);
				}
				else
				{

					ArrayList<CDecodedImage> panLayerList = new ArrayList<CDecodedImage>();
					panLayerList.add(decodedImage);
					stackedPanList.add(panLayerList);
					panMap.put(uniqueID, panLayerList);
				}
			}
			else
				stackedPanList.add(decodedImage);
		}

		// The lists in the map are the same objects held in stackedPanList, so sorting them here
		// reorders the stacks in the output too.
		for (Object panLayerList : panMap.values())
		{
			if (panLayerList instanceof List<?>)
				Collections.sort((List<CDecodedImage>) panLayerList, m_SmartPanLayerComparator);				
		}

		// Clearing removes only the map entries; the layer lists live on in stackedPanList.
		panMap.clear();
		panMap = null;

	}

	/**
	 * Picks index size / 2 from each stack: 1 layer gives index 0, 3 layers give index 1 (the
	 * middle), and 4 layers give index 2. Single images pass through unchanged, and empty stacks
	 * add nothing.
	 */
	private void getListWithOnlyStackMiddle(ArrayList<Object> stackedImages, ArrayList<CDecodedImage> onlyMiddlePanImages)
	{
		for (Object object : stackedImages)
		{
			if (object instanceof CDecodedImage)
			{
				onlyMiddlePanImages.add(((CDecodedImage) object));
			}
			else if (object instanceof Collection<?>)
			{
				ArrayList<CDecodedImage> panLayerList = (ArrayList<CDecodedImage>) object;
				if (panLayerList != null && !panLayerList.isEmpty()){
					int countOfLayerImages = panLayerList.size();
					int indexOfMiddle = countOfLayerImages / 2;
					onlyMiddlePanImages.add(panLayerList.get(indexOfMiddle));
				}
					
			}
		}

	}



	/**
	 * One adapter is attached to each list, so m_List is always the list that raised the event.
	 */
	private class ImageListMouseAdapter extends MouseAdapter {
		private ImageList m_List;

		public ImageListMouseAdapter(ImageList list) {
			m_List = list;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// locationToIndex returns the nearest item, so a point outside that item's bounds
				// selects and reports nothing.
				int index = m_List.locationToIndex(e.getPoint());
				// The nearest-item result is accepted only when the click lies inside that cell.
				// This check also guards against an empty list, where the index is negative.
				if (index >= 0 && m_List.getCellBounds(index, index).contains(e.getPoint())) {
					m_List.setSelectedIndex(index);

					Object imgObj = m_List.getSelectedImage();
					if (m_ImgOverviewListener != null && imgObj != null) {
						// The listener gets screen coordinates: the source component's screen
						// origin plus the click offset inside it.
						Point p = ((Component) e.getSource())
								.getLocationOnScreen();
						m_ImgOverviewListener.imageRightClicked(imgObj, p.x
								+ e.getX(), p.y + e.getY());
					}

					// A right-click on an item also toggles that item's selection, after the
					// listener has been told about the click.
					imageSelChanged(m_List);
				}

				// Consumed so the popup release is not also handled as a selection click.
				e.consume();
			} else {
				// The second release of a double-click has a click count of 2 and is skipped, so a
				// double-click toggles selection only once, on its first release.
				if (e.getClickCount() < 2)
					imageSelChanged(m_List);
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseClicked(MouseEvent event) {
			// A double-click opens the image or stack through the listener. A stack counts as
			// archived if any of its layers is archived.
			if (event.getClickCount() == 2 && m_List != null
					&& !m_List.isEmpty()) {
				int thumb = m_List.locationToIndex(event.getPoint());
				if (thumb < 0 || !m_List.getCellBounds(thumb, thumb).contains(event.getPoint()))
					return;
				m_List.setSelectedIndex(thumb);
				Object imgObj = m_List.getSelectedImage();

				if (imgObj != null) {
					boolean isArchiVied = false;
					boolean isPrintEditor = m_isPrintEditor;
					if (imgObj instanceof CDecodedImage) {
						CDecodedImage decImage = (CDecodedImage) imgObj;
						if (decImage.isArchived()) {
							isArchiVied = true;
						}
					} else if (imgObj instanceof Collection<?>) {
						Collection<CDecodedImage> decodedList = (Collection<CDecodedImage>) imgObj;
						for (Object object : decodedList) {
							if (object != null && object instanceof CDecodedImage) {
								CDecodedImage decImage = (CDecodedImage) object;
								if (decImage.getCImage().isArchived()) {
									isArchiVied = true;
								}
							}
						}
					}

					// Only the print editor refuses archived images, showing an error dialog
					// instead of opening them.
					if (isPrintEditor && isArchiVied)
						JOptionPane.showMessageDialog(m_Parent,
								ResImg.E_RETRIEVE_BEFORE_SELECTION,
								ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
					else if (m_ImgOverviewListener != null && imgObj != null)
						m_ImgOverviewListener.imageDblClicked(imgObj);
				}
			}
		}
	}

	public void saveNavigatorState() {
		m_IntraNavigatorPanel.saveState();
	}

	public void restoreNavigatorState() {
		m_IntraNavigatorPanel.restoreState();
	}

	public int getSelectedTabIndex() {
		return m_TabbedPane.getSelectedIndex();
	}

	public ImgComparePanel getImageComparePanel() {
		return m_ImgComparePanel;
	}

	/**
	 * Builds a loader for a blank patient and pushes it through setImages, so every list empties,
	 * every toggle button disables and the counts drop to 0.
	 */
	public void clearImages() {
		Person pat = new Person();
		CPatient curPat = new CPatient(pat, null);

		ImgLoader imgLoder = new ImgLoader(curPat);
		setImages(imgLoder, false);
	}

	private void refreshImageList() {
		if (m_ImgOverviewListener != null)
			m_ImgOverviewListener.refreshImageList(true);
	}

	public void clearSelection() {
		clearSelection(false);
	}

	public void clearDRSelection() {
		clearSelection(true);
	}

	/**
	 * The flag reaches only the navigator; every other list and the study and compare panels clear
	 * unconditionally, and the counter label then refreshes.
	 */
	public void clearSelection(boolean enableRadiologyTab) {
		m_PanList.clearSelection();
		m_CBCTList.clearSelection();
		m_CephList.clearSelection();
		m_IntraNavigatorPanel.clearSelection(enableRadiologyTab);
		m_PhotoList.clearSelection();
		m_OtherList.clearSelection();
		m_ImgComparePanel.clearSelection();

		m_StudyPanel.clearSelection();
		updateSelectedLabel();

	}

	/**
	 * Does nothing while the overview or study tab is showing, or while any image is selected. It
	 * reads m_ImgContext, so setImages must have run first.
	 */
	public void setDRTab(int tabIndex) {
		if (m_TabbedPane.getSelectedIndex() == IDX_OVERVIEW
				|| m_TabbedPane.getSelectedIndex() == IDX_STUDY)
			return;

		if (m_ImgContext.getSelectedImages().size() == 0) {
			m_TabbedPane.setSelectedIndex(tabIndex);
		}
	}

	/**
	 * Height is reset to the navigator's preferred height on each call, while width only ever
	 * grows. With a stored width of 0 and a super width of 300 the result is 300; a later super
	 * width of 200 still returns 300.
	 */
	@Override
	public Dimension getMinimumSize() {
		Dimension size = super.getMinimumSize();
		m_MinimumSize.height = m_IntraNavigatorPanel.getPreferredSize().height;
		m_MinimumSize.width = Math.max(m_MinimumSize.width, size.width);
		m_MinimumSize.height = Math.max(m_MinimumSize.height, size.height);

		return m_MinimumSize;
	}

	/**
	 * Asks the listener for full-sized selections before showing the compare tab. The tab change
	 * listener makes the same request when the tab becomes selected.
	 */
	public void setCompareMode(boolean selectTempStudy) {
		if (selectTempStudy && m_ImgComparePanel != null) {
			if (m_ImgOverviewListener != null)
				m_ImgOverviewListener.getSelectedAsFullSized();

			m_TabbedPane.setSelectedComponent(m_ImgComparePanel);

			m_ImgComparePanel.setVisible(true);
		}
	}

	public void selectStudy(int studyIndex) {
		m_StudyPanel.setSelectedStudy(studyIndex);
		m_TabbedPane.setSelectedComponent(m_StudyPanel);
	}

	/**
	 * A null or empty list hides the panel and leaves its button unselected and disabled; any
	 * image shows the panel and selects and enables the button.
	 */
	private void setButtonState(JToggleButton btn,
			ArrayList<CDecodedImage> list, JComponent panel) {
		boolean selected = (list != null ? list.size() : 0) > 0;
		panel.setVisible(selected);
		btn.setSelected(selected);

		btn.setEnabled(selected);
	}


	/**
	 * The count is appended only when positive: three images give the title followed by " (3)",
	 * and none gives the bare title.
	 */
	private void setButtonTitle(JToggleButton button, String title,
			ArrayList<CDecodedImage> list) {
		int imgCount = list != null ? list.size() : 0;
		if (imgCount > 0)
			title += " (" + imgCount + ")";

		button.setText(title);
		button.setEnabled(imgCount > 0);
	}

	/**
	 * Sizes thumbnail cells from each visible panel's current width. The pan panel's parent height
	 * sets the limit, raised to the navigator's required height if smaller and reduced by 4 pixels
	 * per visible panel.
	 */
	private void setImgListCellSizes() {
		JComponent upper = (JComponent) m_PanPanel.getParent();
		int width = upper.getWidth(), height = upper.getHeight();

		if (m_IntraPanel.isVisible())
			width -= m_IntraPanel.getWidth();

		int sCount = 0;
		if (m_PanPanel.isVisible())
			sCount++;
		if (m_CBCTPanel.isVisible())
			sCount++;
		if (m_CephPanel.isVisible())
			sCount++;
		if (m_PhotoPanel.isVisible())
			sCount++;
		if (m_OtherPanel.isVisible())
			sCount++;

		// With only the intra panel visible, the five list panels keep their current cell sizes.
		if (sCount == 0)
			return;

		int minH = m_IntraNavigatorPanel.getRequiredHeight();
		if (height < minH)
			height = minH;

		final int space = 4;

		width -= sCount * space;
		height -= sCount * space;

		// Pan cells are half as tall as wide. With 5 panels visible and a parent height of 500,
		// height becomes 480, and a 600-wide pan panel gets 600x290 cells (min(300, 480) - 10).
		if (m_PanPanel.isVisible()) {
			int w = m_PanPanel.getWidth();
			int h = Math.min(w / 2, height);

			m_PanList.setCellSize(w, (h - 10));
		}
		// The other kinds use square-ish cells: a 200-wide panel with a limit of 480 gets 200x190.
		if (m_CephPanel.isVisible()) {
			int w = m_CephPanel.getWidth();
			int h = Math.min(w, height);

			m_CephList.setCellSize(w, h - 10);
		}
		if (m_CBCTPanel.isVisible()) {
			int w = m_CBCTPanel.getWidth();
			int h = Math.min(w, height);

			m_CBCTList.setCellSize(w, h - 10);
		}
		if (m_PhotoPanel.isVisible()) {
			int w = m_PhotoPanel.getWidth();
			int h = Math.min(w, height);

			m_PhotoList.setCellSize(w, h - 10);
		}
		if (m_OtherPanel.isVisible()) {
			int w = m_OtherPanel.getWidth();
			int h = Math.min(w, height);

			m_OtherList.setCellSize(w, h - 10);
		}
		// Thumbnails are reset so they are produced again at the new cell sizes.
		if (m_ImgContext != null) {
			m_ImgContext.resetThumbnails(false);
		}
	}

	public void resize() {
	}

	public void previewImages(ImgLoader imgLoader) {
	};

	/**
	 * Builds the whole component tree. defHeight is always half the navigator's preferred height:
	 * a preferred height of 400 gives pan cells of 398x198 and other cells of 198x190, until the
	 * first setImgListCellSizes pass replaces them.
	 */
	private void create_GUI(IntraNavigatorState navState, Dimension bounds,
			boolean isXrayViewer, boolean isPrintEditor) {
		int defHeight = 0;
		m_IntraNavigatorPanel = new IntraNavigatorPanel(this, navState, bounds,
				m_ImgOverviewListener);

		if (defHeight == 0)
			defHeight = m_IntraNavigatorPanel.getPreferredSize().height / 2;
		m_MinimumSize.height = m_IntraNavigatorPanel.getPreferredSize().height;

		m_PanList = new ImageList();
		m_PanList.setCellSize(defHeight * 2 - 2, defHeight - 2);
		m_PanList.addMouseListener(new ImageListMouseAdapter(m_PanList));

		m_CBCTList = new ImageList();
		m_CBCTList.setCellSize(defHeight - 2, defHeight - 10);
		m_CBCTList.addMouseListener(new ImageListMouseAdapter(m_CBCTList));

		m_CephList = new ImageList();
		m_CephList.setCellSize(defHeight - 2, defHeight - 10);
		m_CephList.addMouseListener(new ImageListMouseAdapter(m_CephList));

		m_PhotoList = new ImageList();
		m_PhotoList.setCellSize(defHeight - 2, defHeight - 10);
		m_PhotoList.addMouseListener(new ImageListMouseAdapter(m_PhotoList));

		m_OtherList = new ImageList();
		m_OtherList.setCellSize(defHeight - 2, defHeight - 10);
		m_OtherList.addMouseListener(new ImageListMouseAdapter(m_OtherList));

		// The pan pane may grow to twice the maximum width of the others, matching its weightx of
		// 2 in the grid.
		m_PanPanel = createImageListPane(m_PanList, new Dimension(32767, 32767));
		m_CBCTPanel = createImageListPane(m_CBCTList, new Dimension(16383,
				32767));
		m_CephPanel = createImageListPane(m_CephList, new Dimension(16383,
				32767));
		m_PhotoPanel = createImageListPane(m_PhotoList, new Dimension(16383,
				32767));
		m_OtherPanel = createImageListPane(m_OtherList, new Dimension(16383,
				32767));

		// Only the X-ray viewer passes the navigator-based minimum height to the study panel.
		int minHeight = 0;
		if (isXrayViewer)
			minHeight = m_MinimumSize.height;

		m_StudyPanel = new StudySelectionPanel(m_Parent, true, minHeight,
				m_ImgOverviewListener);

		m_ImgComparePanel = new ImgComparePanel(m_Parent, m_ImagingProxy,
				m_MinimumSize.height, m_ImgOverviewListener, m_App);

		// Both start hidden; the tabbed pane shows a tab's component when that tab is selected.
		m_StudyPanel.setVisible(false);
		m_ImgComparePanel.setVisible(false);

		JPanel imgPanel = new JPanel();
		imgPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		imgPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		setLayout(new BorderLayout());
		imgPanel.setLayout(m_GridBagLayout);
		GridBagConstraints constraints = new GridBagConstraints();
		// One row of columns in the order pan, ceph, CBCT, photo, other, intra. Pan has weightx 2
		// and the rest keep 1, so pan takes twice the share of extra width.
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 2;
		constraints.weighty = 1;
		imgPanel.add(m_PanPanel, constraints);
		constraints.gridx++;
		constraints.weightx = 1;
		imgPanel.add(m_CephPanel, constraints);
		constraints.gridx++;
		imgPanel.add(m_CBCTPanel, constraints);
		constraints.gridx++;
		imgPanel.add(m_PhotoPanel, constraints);
		constraints.gridx++;
		imgPanel.add(m_OtherPanel, constraints);
		constraints.gridx++;

		// The intra column holds the IntraFrame's panel, which navigatorSelectionChanged fills.
		m_IntraPanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		m_IntraFrame = new IntraFrame(m_ImgOverviewListener);
		m_IntraPanel.setLayout(new BorderLayout());
		m_IntraPanel.add(m_IntraFrame.getMainPanel(), BorderLayout.CENTER);
		imgPanel.add(m_IntraPanel, constraints);
		constraints.gridx++;

		JPanel westPanel = PanelFactory.createEmptyPanel(1);
		westPanel.setLayout(new BorderLayout());
		westPanel.add(imgPanel, BorderLayout.CENTER);
		// The navigator sits to the east of the columns, outside the grid, so its height sets the
		// minimum height.
		westPanel.add(m_IntraNavigatorPanel, BorderLayout.EAST);

		// Tabs are added as overview, then study when licensed, then compare outside the X-ray
		// viewer. The IDX constants rely on this order.
		m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		m_TabbedPane.addTab(ResImg.L_OVERVIEW, westPanel);
		if (m_App.isModuleOrFeatureLicensed(20)) {
			m_TabbedPane.addTab(ResImg.L_STUDY, m_StudyPanel);
		}
		if (!isXrayViewer) {
			if (UITools.isInSmallYMode())
				m_TabbedPane.addTab(ResImg.L_COMPARE_SHORT, m_ImgComparePanel);
			else
				m_TabbedPane.addTab(ResImg.L_COMPARE, m_ImgComparePanel);
			m_TabbedPane.setOpaque(false);
			setOpaque(false);
		}

		add(m_TabbedPane);
		// Called after m_StudyPanel exists because createButtonPanel adds the study button row to
		// it.
		westPanel.add(createButtonPanel(isXrayViewer, isPrintEditor),
				BorderLayout.SOUTH);

		// Whenever the compare tab becomes selected, the listener is asked to supply the selected
		// images at full size.
		m_TabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (m_TabbedPane.getSelectedComponent() == m_ImgComparePanel) {
					if (m_ImgOverviewListener != null) {
						m_ImgOverviewListener.getSelectedAsFullSized();
					}
				}
			}
		});
	}

	/**
	 * The study tab is found by component type, not IDX_STUDY, since its index depends on which
	 * tabs were added.
	 */
	public void initComponentForRxViewer() {
		m_ButtonRefresh.setVisible(false);
		int tabCount = m_TabbedPane.getTabCount();
		int tabStudyIndex = -1;
		for (int i = 0; i < tabCount; i++) {
			if (m_TabbedPane.getComponentAt(i) instanceof StudySelectionPanel) {
				tabStudyIndex = i;
				break;
			}
		}
		if (tabStudyIndex != -1)
			m_TabbedPane.setEnabledAt(tabStudyIndex, false);
	}

	/**
	 * Each list scrolls only vertically, 20 pixels per unit and 100 per block, so cell width must
	 * follow the pane width.
	 */
	protected JScrollPane createImageListPane(ImageList imgList,
			Dimension maxDimension) {
		JScrollPane pane = new JScrollPane();
		pane.getViewport().add(imgList);
		pane.setAlignmentX(Component.LEFT_ALIGNMENT);
		pane.setAlignmentY(Component.TOP_ALIGNMENT);
		pane.setMaximumSize(new Dimension(maxDimension));
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.getVerticalScrollBar().setBlockIncrement(100);
		pane.getVerticalScrollBar().setUnitIncrement(20);
		return pane;
	}

	/**
	 * A stack toggles every layer at once, so all layers of one Smart Pan image change selection
	 * together. The listener is notified even when no item is selected.
	 */
	private void imageSelChanged(ImageList list) {
		Object imgObj = list.getSelectedImage();
		if (imgObj != null) {
			if (imgObj instanceof CDecodedImage) {
				CDecodedImage decImage = (CDecodedImage) imgObj;
				decImage.toggleSelection();
			} else if (imgObj != null
					&& imgObj instanceof Collection<?>)
			{
				Collection<CDecodedImage> decodedList = (Collection<CDecodedImage>) imgObj;
				for (Object object : decodedList) {
					if (object != null && object instanceof CDecodedImage) {
						CDecodedImage decImage = (CDecodedImage) object;
						decImage.toggleSelection();
					}
				}

			}

			repaint();
		}

		if (m_ImgOverviewListener != null)
			m_ImgOverviewListener.selectionChanged();
	}

	public void selectionChanged() {
		updateSelectedLabel();
	}

	/**
	 * Before any context is set the count shows 0. The overview and study labels always carry the
	 * same text.
	 */
	private void updateSelectedLabel() {
		int count = 0;
		if (m_ImgContext != null) {
			count = m_ImgContext.getImageSelection().size();
		}
		m_SelectedLabel.setText(ResImg.L_SELECTED + ":" + count);
		m_SelectedLabelStudy.setText(ResImg.L_SELECTED + ":" + count);
	}

	/**
	 * Builds the overview button row and, as a side effect, the study tab's button row, which is
	 * added to m_StudyPanel.
	 */
	private JPanel createButtonPanel(boolean isXrayViewer, boolean isPrintEditor) {
		JPanel panel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);

		AbstractAction a = null;

		// All six toggle buttons share onShow, which reads every button's state, so the order of
		// toggling does not matter.
		a = new AbstractAction(RxText.L_PANO) {
			public void actionPerformed(ActionEvent event) {
				onShow(event);
			}
		};
		m_ButtonPan = new JToggleButton(a);
		panel.add(m_ButtonPan);

		a = new AbstractAction(RxText.L_CBCT) {
			public void actionPerformed(ActionEvent event) {
				onShow(event);
			}
		};
		m_ButtonCBCT = new JToggleButton(a);
		panel.add(m_ButtonCBCT);

		a = new AbstractAction(RxText.L_CEPH) {
			public void actionPerformed(ActionEvent event) {
				onShow(event);
			}
		};
		m_ButtonCeph = new JToggleButton(a);
		panel.add(m_ButtonCeph);

		a = new AbstractAction(RxText.L_PHOTO) {
			public void actionPerformed(ActionEvent event) {
				onShow(event);
			}
		};
		m_ButtonPhoto = new JToggleButton(a);
		panel.add(m_ButtonPhoto);

		a = new AbstractAction(RxText.L_OTHER) {
			public void actionPerformed(ActionEvent event) {
				onShow(event);
			}
		};
		m_ButtonOther = new JToggleButton(a);
		panel.add(m_ButtonOther);

		a = new AbstractAction(RxText.L_INTRA) {
			public void actionPerformed(ActionEvent event) {
				onShow(event);
			}
		};
		m_ButtonIntra = new JToggleButton(a);
		panel.add(m_ButtonIntra);

		panel.add(Box.createRigidArea(new Dimension(12, 0)));

		a = new AbstractAction(ResImg.L_VIEW_SELECTED) {
			public void actionPerformed(ActionEvent event) {
				onViewSelected();
			}
		};

		m_ButtonViewSelected = new JButton(a);
		int width = m_ButtonViewSelected.getPreferredSize().width;
		// The toggle-button height is reused for view, clear and refresh so the row keeps a single
		// height.
		int buttonHeight = m_ButtonPan.getPreferredSize().height;
		LayoutTools.setComponentSize(m_ButtonViewSelected, width, buttonHeight);

		a = new AbstractAction(ResImg.L_VIEW_STUDY) {
			public void actionPerformed(ActionEvent event) {
				onViewStudy();
			}
		};

		m_ButtonViewStudy = new JButton(a);

		a = new AbstractAction(ResImg.L_DELETE_STUDY) {
			public void actionPerformed(ActionEvent event) {
				onDeleteStudy();
			}
		};

		m_ButtonDeleteStudy = new JButton(a);

		a = new AbstractAction(ResImg.L_VIEW_SELECTED) {
			public void actionPerformed(ActionEvent event) {
				onViewSelected();
			}
		};

		// A second view-selected button for the study row, since one component cannot sit in both
		// rows.
		JButton button = new JButton(a);

		a = new AbstractAction(ResImg.L_SET_COMMENT) {
			public void actionPerformed(ActionEvent event) {
				onSetStudyComment();
			}
		};

		JButton buttonSetComment = new JButton(a);

		JPanel panel2 = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
		// The view-study, delete-study and comment buttons appear only in the X-ray viewer, and
		// delete and comment are left out in the print editor.
		if (isXrayViewer) {
			panel.add(m_ButtonViewSelected);
			LayoutTools.makeSameSize(new JComponent[] {
					m_ButtonViewStudy, m_ButtonDeleteStudy, button },
					(short) 1);
			panel2.add(m_ButtonViewStudy);
			panel2.add(button);
			panel2.add(PanelFactory.createFillerX());
			panel2.add(PanelFactory.createFillerX());
			if (!isPrintEditor) {
				panel2.add(buttonSetComment);
				panel2.add(PanelFactory.createFillerX());

				panel2.add(m_ButtonDeleteStudy);
			}

		}

		// Clear-selection and the counter label appear in the study row in every mode.
		a = new AbstractAction(RxText.L_CLEAR_SELECTION) {
			public void actionPerformed(ActionEvent event) {
				clearSelection();
			}
		};

		panel2.add(new JButton(a));
		panel2.add(Box.createRigidArea(new Dimension(12, 0)));

		a = new AbstractAction(RxText.L_CLEAR_SELECTION) {
			public void actionPerformed(ActionEvent event) {
				clearSelection();
			}
		};

		m_ButtonClear = new JButton(a);
		panel.add(m_ButtonClear);
		width = m_ButtonClear.getPreferredSize().width;
		LayoutTools.setComponentSize(m_ButtonClear, width, buttonHeight);
		m_StudyPanel.add(panel2);

		panel.add(Box.createRigidArea(new Dimension(12, 0)));

		m_SelectedLabel = new JLabel(ResImg.L_SELECTED + ":0");
		m_SelectedLabelStudy = new JLabel(ResImg.L_SELECTED + ":0");
		panel.add(m_SelectedLabel);
		panel2.add(m_SelectedLabelStudy);

		panel.add(Box.createRigidArea(new Dimension(12, 0)));

		a = new AbstractAction(RxText.L_REFRESH) {
			public void actionPerformed(ActionEvent event) {
				refreshImageList();
			}
		};
		// Created and sized even when not added in the print editor, because
		// initComponentForRxViewer hides it unconditionally.
		m_ButtonRefresh = new JButton(a);
		if (!isPrintEditor)
			panel.add(m_ButtonRefresh);

		width = m_ButtonRefresh.getPreferredSize().width;
		LayoutTools.setComponentSize(m_ButtonRefresh, width, buttonHeight);
		return panel;
	}

	/**
	 * Re-derives every panel's visibility from all toggle buttons. With the local flags as set,
	 * the second branch runs and each panel follows its button's selected state, the navigator
	 * following the intra button.
	 */
	private void onShow(ActionEvent event) {
		AbstractButton btn = (AbstractButton) event.getSource();
		boolean selected = btn.isSelected();

		boolean isRadiologyTabVisible = false;
		boolean showPanels = true;

		if (!isRadiologyTabVisible && !showPanels) {
			m_PanPanel.setVisible(m_ButtonPan.isEnabled()
					&& m_ButtonPan.isSelected());
			m_CBCTPanel.setVisible(m_ButtonCBCT.isEnabled()
					&& m_ButtonCBCT.isSelected());
			m_CephPanel.setVisible(m_ButtonCeph.isEnabled()
					&& m_ButtonCeph.isSelected());
			m_PhotoPanel.setVisible(m_ButtonPhoto.isEnabled()
					&& m_ButtonPhoto.isSelected());
			m_OtherPanel.setVisible(m_ButtonOther.isEnabled()
					&& m_ButtonOther.isSelected());
			m_IntraPanel.setVisible(m_ButtonIntra.isEnabled()
					&& m_ButtonIntra.isSelected());
			m_IntraNavigatorPanel.setVisible(m_IntraPanel.isVisible());

		} else {
			m_PanPanel.setVisible(showPanels
					&& m_ButtonPan.isSelected());
			m_CBCTPanel.setVisible(showPanels
					&& m_ButtonCBCT.isSelected());
			m_CephPanel.setVisible(showPanels
					&& m_ButtonCeph.isSelected());
			m_PhotoPanel.setVisible(showPanels
					&& m_ButtonPhoto.isSelected());
			m_OtherPanel.setVisible(showPanels
					&& m_ButtonOther.isSelected());
			m_IntraPanel.setVisible(showPanels
					&& m_ButtonIntra.isSelected());
			m_IntraNavigatorPanel.setVisible(showPanels
					&& m_ButtonIntra.isSelected());
		}

		revalidate();
		// Cell sizes are recomputed after the layout settles, because hiding a panel widens the
		// others.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setImgListCellSizes();
				revalidate();
			}
		});
	}

	/**
	 * Edits the selected study's comment, a null comment shown as empty. Cancel, blank input or an
	 * unchanged value saves nothing. On success the study returned by the proxy replaces the
	 * panel's selection, and the update fields are set to 0 and the current user's ID.
	 */
	private void onSetStudyComment() {
		if (m_ImgOverviewListener != null) {
			String oldComment = null;
			CStudy selectedStudy = m_StudyPanel.getSelectedStudy();
			if (selectedStudy != null) {
				oldComment = selectedStudy.getStudy().getStudyComment();
				if (oldComment == null)
					oldComment = "";

				oldComment = new String(oldComment);
				Object comment = JOptionPane.showInputDialog(this, null,
						ResImg.L_SET_COMMENT, JOptionPane.QUESTION_MESSAGE,
						null, null, oldComment);

				if (comment != null && comment instanceof String) {
					String newValue = (String) comment;
					if (newValue != null && newValue.trim().length() > 0
							&& !newValue.equals(oldComment)) {
						Study updateStudy = new Study(
								selectedStudy.getStudy());
						updateStudy.setStudyComment(newValue);
						updateStudy.setUpdatedDate(0);
						updateStudy.setUpdatedTime(0);
						updateStudy.setUpdatedBy(m_App.getCurrentUser()
								.getPersonID());

						// If the update throws, the error is shown and the panel keeps the stored
						// comment.
						try {
							updateStudy = m_ImagingProxy.updateStudy(
									selectedStudy.getStudy(), updateStudy);
						} catch (Exception e) {
							e.printStackTrace(System.out);
							JOptionPane.showMessageDialog(this, e.getMessage(),
									RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
							return;
						}

						m_StudyPanel.updateSelectedStudy(updateStudy);
					}
				}
			}

		}

	}

	/**
	 * Tells the listener whether the study panel is showing, so it can view selections from the
	 * study tab or the overview.
	 */
	private void onViewSelected() {
		if (m_ImgOverviewListener != null)
			m_ImgOverviewListener.viewSelected(m_StudyPanel.isVisible());
	}

	private void onViewStudy() {
		if (m_ImgOverviewListener != null) {
			CStudy cStudy = m_StudyPanel.getSelectedStudy();
			if (cStudy != null)
				m_ImgOverviewListener.viewStudy(cStudy);
		}
	}

	/**
	 * Deletion is offered only while the study panel is visible and a study is selected.
	 */
	private void onDeleteStudy() {
		if (m_ImgOverviewListener != null) {
			if (m_StudyPanel.isVisible()) {
				CStudy cStudy = m_StudyPanel.getSelectedStudy();
				if (cStudy != null)
					m_ImgOverviewListener.deleteStudy(cStudy);
			}
		}
	}


	/**
	 * The grid is rebuilt before the listener hears of the change, and the counter label refreshes
	 * only when a listener exists.
	 */
	public void navigatorSelectionChanged(LinkedList<CDecodedImage> imgSelection) {
		m_IntraFrame.update_GUI(imgSelection);
		repaint();

		if (m_ImgOverviewListener != null) {
			m_ImgOverviewListener.selectionChanged();

			updateSelectedLabel();
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
	}

	/**
	 * Shows the navigator's selected images as a grid. m_Config is indexed by image count: each
	 * entry's array adds up to its index (entry 0 repeats entry 1), up to 20.
	 */
	public class IntraFrame extends MultiImageFrame {
		private final ImageLayout[] m_Config = new ImageLayout[] {
				new ImageLayout(new int[] { 1 }, 1),
				new ImageLayout(new int[] { 1 }, 1),
				new ImageLayout(new int[] { 1, 1 }, 1),
				new ImageLayout(new int[] { 1, 1, 1 }, 1),
				new ImageLayout(new int[] { 1, 1, 1, 1 }, 1),
				new ImageLayout(new int[] { 2, 2, 1 }, 1),
				new ImageLayout(new int[] { 2, 2, 2 }, 1),
				new ImageLayout(new int[] { 2, 2, 2, 1 }, 1),
				new ImageLayout(new int[] { 2, 2, 2, 2 }, 1),
				new ImageLayout(new int[] { 3, 3, 3 }, 1),
				new ImageLayout(new int[] { 3, 3, 3, 1 }, 1),
				new ImageLayout(new int[] { 3, 3, 3, 2 }, 1),
				new ImageLayout(new int[] { 3, 3, 3, 3 }, 1),
				new ImageLayout(new int[] { 3, 3, 3, 3, 1 }, 1),
				new ImageLayout(new int[] { 3, 3, 3, 3, 2 }, 1),
				new ImageLayout(new int[] { 3, 3, 3, 3, 3 }, 1),
				new ImageLayout(new int[] { 4, 4, 4, 4 }, 1),
				new ImageLayout(new int[] { 4, 4, 4, 4, 1 }, 1),
				new ImageLayout(new int[] { 4, 4, 4, 4, 2 }, 1),
				new ImageLayout(new int[] { 4, 4, 4, 4, 3 }, 1),
				new ImageLayout(new int[] { 4, 4, 4, 4, 4 }, 1) };


		public IntraFrame(IImgOverviewListener imgOverviewListener) {
			super(ImgOverviewPanel.this.m_Parent, null, null, imgOverviewListener, null);
			m_PaintImageDate = true;

			// Multi-selection mouse handling comes from the base frame's listener on the grid
			// panel.
			getMainPanel().addMouseListener(new MultiImageFrame.MultiSelectionListener());
		}
		
		@Override
		public ImageControl findControlAt(int x, int y) {
			return super.findControlAt(x, y);
		}

		/**
		 * Gives every image control the background colour from RxSettings; called only when the
		 * grid is reset to empty.
		 */
		private void setBackgrounds() {
			for (ImageControl imgCtrl : m_ImageControls) {
				imgCtrl.setBackground(new Color(RxSettings.getGN(200,
						-13158596)));
			}
		}

		/**
		 * Counts above 20 are capped: 25 selected images use the last layout, and only the first
		 * 20 are added. An empty selection resets to a single slot instead of picking a layout.
		 */
		private void update_GUI(LinkedList<CDecodedImage> selectedImages) {
			m_Images.clear();

			int count = selectedImages.size();
			int i = 0;

			count = Math.min(count, m_Config.length - 1);
			if (count == 0)
			{
				resetLayout(1);
				setBackgrounds();
				return;
			}

			ImageLayout imgCfg = m_Config[count];
			setImageLayout(imgCfg, true);

			for (CDecodedImage decImg : selectedImages) {
				addImageToFrame(decImg);

				if (++i >= count)
					break;
			}
		}
	}
}
