/*
 * Shows one patient's images in several views: a toolbar, an image browser in a scroll pane, a
 * table, a date filter column, and a set of views for studies, findings, comparison and
 * attachments. These views sit either in a tabbed pane or, when the new-look property is set, in a
 * card layout. The constructor must run create_GUI first, because every later method uses the
 * buttons, the browser panel and the table that it builds. setImages takes an ImgContext and fans
 * it out to the browser, the study panel, the compare panel, the intra navigator and the table. It
 * also refreshes the counts on the buttons and tabs, and applies the default view once after
 * clearImages. Selection changes go out through IImgOverviewListener. Each user's view preferences
 * are packed into a semicolon-separated string with a hex bitfield first and kept as a global
 * setting: setUser loads it and clearImages saves it.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.TableModelImages;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;
import renvitec.types.ImgLoader;

import cyrerex.LAFConstants;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

@SuppressWarnings("serial")
public class ImgOverviewPanel2 extends RxPanel implements IIntraNavigatorListener {
	
	// zero based index of tabs
	private static final int IDX_OVERVIEW  = 0;
	private static final int IDX_STUDY     = 1;
	private static final int IDX_RADIOLOGY = 2;
	
	private final Frame m_Parent;
    /**
     * Not read anywhere in this class.
     */
    private final ArrayList<CDecodedImage> m_EmptyList = new ArrayList<CDecodedImage>();  
    private ImageList m_PanList;
    private ImageList m_CBCTList;
    private ImageList m_CephList;
    private ImageList m_PhotoList;
    private ImageList m_OtherList;
    private JPanel m_IntraPanel;
    private IntraNavigatorPanel m_IntraNavigatorPanel;
    private IntraNavigatorState m_IntraNavigatorState;
    GridBagLayout m_GridBagLayout = new GridBagLayout();
    private ImgContext m_ImgContext;
    
    private JPanel             m_StudyButtonPanel;
    private StudySelectionPanel m_StudyPanel;
    private ImgComparePanel     m_ImgComparePanel;

    private JPanel m_IntraBorder;
    private JPanel m_TabButtonPanel;
    JToggleButton m_ButtonBrowse;
    JToggleButton m_ButtonStudies;
    JToggleButton m_ButtonRadiology;
    JToggleButton m_ButtonAttachments;
    
    private JComponent m_PanPanel;
    private JComponent m_CBCTPanel;
    private JComponent m_CephPanel;
    private JComponent m_PhotoPanel;
    private JComponent m_OtherPanel;

    public volatile boolean    		m_Resize = false;
    
    private ButtonGroup   m_CatGroup;
    private JToggleButton m_ButtonPan;
    private JToggleButton m_ButtonCBCT;
    private JToggleButton m_ButtonCeph;
    private JToggleButton m_ButtonPhoto;
    private JToggleButton m_ButtonOther;
    private JToggleButton m_ButtonIntra;
    
    private JToggleButton m_ButtonCategories;
    private JToggleButton m_ButtonAllImages;
    private JToggleButton m_ButtonGrid;
    private JToggleButton m_ButtonFilmstrip;
    private JToggleButton m_ButtonCarousel;
    private JToggleButton m_ButtonTable;
    private JToggleButton m_ButtonSettings;
    private JToggleButton m_ButtonPrev;
    private JToggleButton m_ButtonNext;
    private JButton m_ButtonViewSelected;
    private JButton m_ButtonViewStudy;
    private JButton m_ButtonDeleteStudy;
    private JButton m_ButtonClear;
    private JButton m_ButtonRefresh;
    private JButton m_ButtonExpand;
    private JButton m_ButtonViewCategories;
    private ImageBrowserPanel m_ImagePanel;
    private RxTable  m_ImageTable;
    private AttachmentPanel m_AttachmentPanel;
    
    private JScrollPane m_ImageTableScroll;
    private JPanel m_MainPanel;
    private JScrollPane m_ImagePanelScroll;
    private JSlider m_SliderScale;
    private ChangeListener m_SliderChangeListener;
    private JLabel m_LabelCategory;
    
    private JTabbedPane m_TabbedPane;
    private CardLayout  m_CardLayout;
    private JPanel      m_CardPanel;
    
    private JLabel		m_SelectedLabel;
    private JLabel		m_SelectedLabelStudy;
	
	private JPanel m_DatePanel;
	private JPanel m_DatesPanel;
	private JPanel m_ButtonPanel;
	
	private LinkedList<JCheckBox> m_DateChecks;
	
    /**
     * Minimum size shared with the image browser and the study panel. create_GUI sets its height
     * to 206 or 306, and getMinimumSize only ever raises it.
     */
    protected final Dimension m_MinimumSize = new Dimension();
    private IImgOverviewListener m_ImgOverviewListener;
    
    private IRxApplication m_App;
    private IImagingProxy  m_ImagingProxy;

    private int m_LastWidth = -1;
    /**
     * Static, so every instance uses the same width for the date filter column. It is read only
     * while create_GUI lays out that column.
     */
    public static int m_DatePanelWidth = 90;
    /**
     * Sort code from 0 to 3. Codes 0 and 1 sort on table column 1, codes 2 and 3 on column 2. Even
     * codes sort ascending and odd codes descending, so the default 1 means column 1, descending.
     */
    public int  m_SortMode = 1;
    /**
     * Bitmask of the visible category buttons: 1 pan, 2 CBCT, 4 ceph, 8 photo, 16 intra. The
     * default 31 (binary 11111) shows all five. It is persisted in bits 20 to 26 of the settings
     * word.
     */
    public int  m_ShowCats = 31;
    /**
     * View restored by setModeToggleButtons: 0 categories, 1 table, 2 all images, 4 filmstrip, 5
     * carousel, and any other value grid. In setImages after a reset, values of 6 or more also
     * force category m_DefaultMode - 6, so the DR default 10 opens category 4.
     */
    int m_DefaultMode = 0;
   

	protected boolean m_isPrintEditor = false;
	protected boolean m_isSmileDesign = false;
	protected boolean m_isDR = false;
	
    /**
     * Set by clearImages so that the next setImages call applies the default category and view.
     * setImages then clears it.
     */
    public boolean m_Resetted = false;
    /**
     * When true, the five category toggles are shown and prev/next are hidden. It is read while
     * createButtonPanel builds the toolbar, so that layout choice is fixed at construction.
     * setCategoryButtonSelected also checks it on every call.
     */
    public boolean m_CatButtons = true;
    
    /**
     * Static comparator shared by every instance, used to order the images within each pan stack.
     */
    static SmartPanLayerComparator m_SmartPanLayerComparator = new SmartPanLayerComparator();

    ArrayList<CDecodedImage> panImages;
    ArrayList<CDecodedImage> cbctImages;
    /**
     * Filled by setImages from m_ImgContext.getImages(3) and handed to the intra navigator and the
     * compare panel.
     */
    ArrayList<CDecodedImage> intraImages;
    ArrayList<CDecodedImage> otherImages;
    ArrayList<CDecodedImage> cephImages;
    ArrayList<CDecodedImage> photoImages;
    ArrayList<CDecodedImage> intraOtherImages;
    ArrayList<CDecodedImage> intraPeriapicalImages;
    ArrayList<CDecodedImage> intraBitewingImages;
    
    
    /**
     * Key of the card on show in the new-look layout: "MAIN", "STUDY", "RAD" or "ATT". cardShow
     * and showTabButtons use it to decide which row gets the tab buttons and the expand button.
     */
    String m_CardShown = "MAIN";
    
    /**
     * Background thread that fades out and closes the properties dialog. It is null when no fade
     * is pending. trackMouse starts at most one at a time and interrupts it to cancel.
     */
    Thread  m_FaderThread;
    /**
     * Thumbnails for the first table column, keyed by image ID. Each one is drawn at the row
     * height in force the first time that image is rendered. Entries are added here but not
     * removed.
     */
    Hashtable<Integer, BufferedImage> m_MiniImageCache = new Hashtable<Integer, BufferedImage>();
    
    /**
     * The "all dates" checkbox. getDateCheckPanel picks it out by its negative year value, and the
     * date listeners tick it only when every date check is ticked.
     */
    JCheckBox m_AllDatesCheckBox;


    
	public ImgOverviewPanel2(IRxApplication app, IntraNavigatorState ins, IImgOverviewListener imgOverviewListener, JPanel resultsPanel, boolean noDR, boolean isPrintEditor) {
		// Same as the full constructor with the smile-design flag off.
		this(app, ins, imgOverviewListener, resultsPanel, noDR, isPrintEditor, false);
	}


    /**
     * Last settings string loaded or written for m_LastUser. saveToGlobalSettings compares against
     * it and skips the database when nothing changed. setUser blanks it before each reload.
     */
    String m_GlobalSettingsString;
    /**
     * User whose preferences are loaded and saved. setUser(null) keeps the previous value.
     */
    CUser m_LastUser;
    /**
     * Fourth field of the stored settings string. -1 means no value and is written back as an
     * empty field.
     */
    public int m_StoredHeight = -1;
    
	/**
	 * The mode flags are stored first because create_GUI and createButtonPanel read
	 * m_isPrintEditor and m_isDR. The blocks below overwrite each other in order: print editor
	 * sets m_DefaultMode to 4, DR to 10 and viewer to 5, so the last one that applies wins.
	 */
	public ImgOverviewPanel2(IRxApplication app, IntraNavigatorState ins, IImgOverviewListener imgOverviewListener, JPanel resultsPanel, boolean noDR, boolean isPrintEditor, boolean isSmileDesign) {
		super(0, null);
		
		m_App = app;
		m_ImagingProxy = m_App.getImagingProxy();
		m_Parent = m_App.getMainFrame();
	    m_ImgOverviewListener = imgOverviewListener;   
		m_isPrintEditor = isPrintEditor;
		m_isSmileDesign = isSmileDesign;
		m_isDR = !noDR; 

		// Builds every component. The mode blocks below dereference m_ImagePanel and the buttons,
		// so this call must come first.
		create_GUI(ins, noDR, m_isPrintEditor, resultsPanel);
		
		if ( m_isPrintEditor ) {
			m_DefaultMode = 4;
			m_ImagePanel.mode = 3;
			m_ButtonFilmstrip.setSelected(true);
			m_ImagePanel.closeOnDoubleClick = false;
			m_ImagePanel.showIntraNavigator = false;
			m_ImagePanel.showIntraCategories = false;
		}
    	// Smile design shows only the photo category (mask 8). Selecting photo and calling onShow
    	// is deferred to the event queue, so it runs after the constructor has returned.
    	if ( m_isSmileDesign ) {
    		setShowCats(8);
    		SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					m_ButtonPhoto.setSelected(true);
					onShow(null);
				}
			});
    	}
		if ( m_isDR ) {
			m_DefaultMode = 10;
		}		
		// Viewer mode opens the carousel on the CBCT category, with the intra navigator and the
		// intra categories switched off.
		if ( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) ) {
			m_DefaultMode = 5;
			m_ImagePanel.mode = 4; // carousel
			m_ButtonCarousel.setSelected(true);
			m_ButtonCBCT.setSelected(true);
			m_ImagePanel.currentcat = 1; //CBCT
			m_ImagePanel.showIntraNavigator = false;
			m_ImagePanel.showIntraCategories = false;
		}
    }
	
	public void previewImages(ImgContext imgContext) {}
		
	@Override
	public void setVisible(boolean vis) {
	    super.setVisible(vis);
	}

    /**
     * Passes the list to the attachment panel and renames the tab holding it, for example
     * "Attachments (3)". In the card layout the panel is not a tab, so the loop finds nothing. The
     * list must not be null when an attachment panel exists, because its size is read.
     */
    public void setAttachments(ArrayList<CDecodedImage> attachments)
    {
    	if ( m_AttachmentPanel != null ) {
    		m_AttachmentPanel.setAttachments(attachments);
        	
        	String title = "Attachments (" + attachments.size() + ")";
        	
        	for ( Component comp : m_TabbedPane.getComponents() )  {
        		if ( comp instanceof AttachmentPanel ) {
        			int tabIndex = m_TabbedPane.indexOfComponent(comp);
        			m_TabbedPane.setTitleAt(tabIndex, title);
        			return;
        		}
        	}
    	}
    }
    
    public void selectAttachment(CDecodedImage image) {
    	if ( m_AttachmentPanel != null ) {
    		// Tab index 3 is selected only when at least four tabs exist. The attachment is
    		// selected in its panel either way.
    		if ( m_TabbedPane.getTabCount() > 3 )
    			m_TabbedPane.setSelectedIndex(3);
        	m_AttachmentPanel.selectAttachment(image);
    	}
    }
    
    public void setImages(ImgContext imgContext, boolean eraseSelection)
    {
        m_ImgContext = imgContext;       
        // Type 1 is the list later counted on the pan button, and its emptiness decides the
        // default category below.
        ArrayList<CDecodedImage> imageList = m_ImgContext.getImages(1);
        
        // The stacked lists are local and thrown away. The useful effect is that stackImages calls
        // setShowStackFigure(true) on every pan image that has a stack attribute, so the browser
        // can mark it.
        ArrayList<Object> stackedForall = new ArrayList<Object>();
        ArrayList<CDecodedImage> stackedForMiddle = new ArrayList<CDecodedImage>();
        stackSmartPanImages(imageList, stackedForall);
        getListWithOnlyStackMiddle(stackedForall, stackedForMiddle);
        
        intraImages = m_ImgContext.getImages(3);
        
        // Rebuilds the date checks and clears the browser's date filter, so a new context always
        // starts with all dates shown.
        updateDates();
        m_ImagePanel.setImages(m_ImgContext);
        
        ArrayList<CStudy> studies = m_ImgContext.getCStudies();
        // With eraseSelection the study list is replaced outright; otherwise the existing studies
        // are refreshed so that their selection survives.
        if ( eraseSelection )
        	m_StudyPanel.replaceStudies(studies);
        else
        	m_StudyPanel.refreshStudies(studies);
        
        int studyCount = studies != null ? studies.size() : 0;
        
        int imgCount = m_ImgContext.getImageCount();
        if ( m_TabbedPane.getTabCount() > 0 ) 
            m_TabbedPane.setTitleAt(0, ResImg.L_OVERVIEW + " (" + imgCount  + ")");
        // The study tab exists only when feature 20 is licensed, so its title is only touched
        // under that same check.
        if ( m_TabbedPane.getTabCount() > 1 && m_App.isModuleOrFeatureLicensed(20) )
            m_TabbedPane.setTitleAt(1, ResImg.L_STUDY + " (" + studyCount + ")");
        
        // CBCT images are stacked the same way, for the side effect on their stack flag.
        ArrayList<CDecodedImage> reslicerImageList = m_ImgContext.getImages(5);
        
        ArrayList<Object> reslicerStackedForall = new ArrayList<Object>();
        ArrayList<CDecodedImage> reslicerStackedForMiddle = new ArrayList<CDecodedImage>();
        stackReslicerSlices(reslicerImageList, reslicerStackedForall);
        getListWithOnlyStackMiddle(reslicerStackedForall, reslicerStackedForMiddle);

        ArrayList<CDecodedImage> allOtherImages = m_ImgContext.getImages(7);
        
        ArrayList<CDecodedImage> cephImages  = m_ImgContext.getImages(2);
        ArrayList<CDecodedImage> photoImages = m_ImgContext.getImages(4);

        if ( m_ImgComparePanel != null )
        	m_ImgComparePanel.setImages(imageList, reslicerImageList, cephImages, intraImages, allOtherImages, photoImages);
        
        // Runs once after clearImages. Modes 0 to 2 keep the current category. Modes 6 and above
        // force category m_DefaultMode - 6. Modes 3 to 5 take the first non-empty category in the
        // order pan, CBCT, ceph, photo, then intra. In viewer mode with no intra images that last
        // step falls back to CBCT.
        if ( m_Resetted ) { // set default view after a reset
                 
        	m_Resetted = false;
        	if ( m_DefaultMode >= 3) {
        		if ( m_DefaultMode >= 6 )
        			m_ImagePanel.currentcat = m_DefaultMode - 6;
        		else if ( !imageList.isEmpty() )
        			m_ImagePanel.currentcat = 0; 
        		else if ( !reslicerImageList.isEmpty() )
        			m_ImagePanel.currentcat = 1;
        		else if ( !cephImages.isEmpty() )
        			m_ImagePanel.currentcat = 2;
        		else if ( !photoImages.isEmpty() )
        			m_ImagePanel.currentcat = 3;
        		else if ( RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) ) {
        			if ( !intraImages.isEmpty())
        				m_ImagePanel.currentcat = 4;
        			else 
        				m_ImagePanel.currentcat = 1;	
            	} else
        			m_ImagePanel.currentcat = 4;
        		setCategoryButtonSelected(m_ImagePanel.currentcat);
        		onShow(null);
        	}
        }
        // Applies the stored sort and category mask again, so settings loaded by setUser take
        // effect on the new images.
        setSortMode(m_SortMode);
        setShowCats(m_ShowCats);
        
        // update image table data
        ((TableModelImages) m_ImageTable.getModel()).setData(m_ImgContext.getImages());
        ((TableModelImages)m_ImageTable.getModel()).fireTableDataChanged();
        
        // The navigator is built lazily inside p1 and stays null until then. Without
        // eraseSelection its previous state is restored even when no intra images arrived.
        if ( m_IntraNavigatorPanel != null ) {
        	m_IntraNavigatorPanel.setImages(intraImages, eraseSelection);         
            if ( !eraseSelection )
            	m_IntraNavigatorPanel.restoreState(); /* restore last state even if no images */            
        }
 
        SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
				}
        	}
        );
        
        repaint();

        // Each count both labels and enables its button, so an empty category cannot be chosen.
        setButtonTitle(m_ButtonPan,  RxText.L_PANO, imageList != null ? imageList.size() : 0);
        setButtonTitle(m_ButtonCBCT, RxText.L_CBCT, reslicerImageList != null ? reslicerImageList.size() : 0);
        setButtonTitle(m_ButtonCeph, RxText.L_CEPH, cephImages != null ? cephImages.size() : 0);
        setButtonTitle(m_ButtonPhoto, RxText.L_PHOTO, photoImages != null ? photoImages.size() : 0);
       
        // The intra button counts both the type 3 and the type 7 lists; for example 5 intra images
        // and 2 others show "(7)". A null list adds nothing.
        int intraCount = 0;
        intraCount = intraImages != null ? intraCount + intraImages.size() : intraCount;
        intraCount = allOtherImages != null ? intraCount + allOtherImages.size() : intraCount;
        setButtonTitle(m_ButtonIntra, RxText.L_INTRA, intraCount);

        // Attachments come from image type 9 and refresh the attachment tab title.
        setAttachments(m_ImgContext.getImages(9));
    }

    /**
     * The count is appended without a space, and only when positive; for example a title "Pano"
     * with 3 images becomes "Pano(3)". A count of zero leaves the bare title and disables the
     * button.
     */
    private void setButtonTitle(JToggleButton button, String title, int count) {
    	if ( count > 0 )
    		title += "(" + count + ")"; 
		button.setText(title);
		button.setEnabled(count > 0);
    }
    
    /**
     * A mask of 0 is ignored, so the previous mask stays. The buttons are walked in order pan,
     * CBCT, ceph, photo, intra. Each visible one gets segment flags: the first one seen is left,
     * later ones are center, and the last visible one is finally set to right. For example, mask 6
     * makes CBCT left and ceph right.
     */
    public void setShowCats(int showCats) {
    	if ( showCats == 0 )
    		return;
    	m_ShowCats = showCats;
    	boolean gotFirst = false;
    	JToggleButton last = null;
		if ( (m_ShowCats & 1) > 0 ) {
    		m_ButtonPan.setVisible(true);
    		if ( !gotFirst ) {
    			gotFirst = true;
    			m_ButtonPan.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
    			m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
    		}
    		last = m_ButtonPan;
    	} else
    		m_ButtonPan.setVisible(false);
    	if ( (m_ShowCats & 2) > 0 ) {
    		m_ButtonCBCT.setVisible(true);
    		if ( !gotFirst ) {
    			gotFirst = true;
    			m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
    			m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
    		} else {
    			m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
    			m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
    		}
    		last = m_ButtonCBCT;
    	} else 
    		m_ButtonCBCT.setVisible(false);
    	
    	if ( (m_ShowCats & 4) > 0) {
    		m_ButtonCeph.setVisible(true);
    		if ( !gotFirst ) {
    			gotFirst = true;
    			m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
    			m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
    		} else {
    			m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
    			m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
    		}
    		last = m_ButtonCeph;
    	}else
    		m_ButtonCeph.setVisible(false);
    	
    	if ( (m_ShowCats & 8) > 0 ) {
    		m_ButtonPhoto.setVisible(true);
    		// Photo alone (mask 8) gets no left or center flag, so it keeps the look it was
    		// created with.
    		if ( m_ShowCats != 8 ) {
    			if ( !gotFirst ) {
    				gotFirst = true;
    				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
    				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
    			} else {
    				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
    				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
    			}
    		}
    		last = m_ButtonPhoto;
    	}else
    		m_ButtonPhoto.setVisible(false);
    	
    	if ( (m_ShowCats & 16) > 0 ){
    		m_ButtonIntra.setVisible(true);
    		last = m_ButtonIntra;
    	}else
    		m_ButtonIntra.setVisible(false);
    		
    	// If no left segment was given (only photo or only intra visible), the last button has all
    	// three flags cleared so it draws as a standalone button.
    	if ( last != null ) {
    		if ( !gotFirst ) {
    			last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.FALSE);
    			last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
    			last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
    		} else {
    			last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
    			last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.FALSE);
    			last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
    		}
    	}
    }
    
    /**
     * Maps the sort code onto the table model: code 2, for example, sorts column 2 ascending. Each
     * column's header renderer must be a JLabel, because it is cast to set the sort icon.
     */
    public void setSortMode(int sortMode) {
    	m_SortMode = sortMode;
    	if ( m_SortMode == 0 || m_SortMode == 1 )
    		((TableModelImages) m_ImageTable.getModel()).setSortCol(1);
    	if ( m_SortMode == 2 || m_SortMode == 3 )
    		((TableModelImages) m_ImageTable.getModel()).setSortCol(2);
    	if ( m_SortMode == 0 || m_SortMode == 2 )
    		((TableModelImages) m_ImageTable.getModel()).setSortAsc(true);
    	if ( m_SortMode == 1 || m_SortMode == 3 )
    		((TableModelImages) m_ImageTable.getModel()).setSortAsc(false);
    	for (int i=0; i<((TableModelImages) m_ImageTable.getModel()).getColumnCount(); i++) {
            TableColumn column = m_ImageTable.getColumnModel().getColumn(i);
            int modelIndex = column.getModelIndex();
            ((JLabel)column.getHeaderRenderer()).setIcon(((TableModelImages) m_ImageTable.getModel()).getColumnIcon(modelIndex));
        }
        m_ImageTable.getTableHeader().repaint();
    	((TableModelImages) m_ImageTable.getModel()).sortData();
    	m_ImageTable.tableChanged(new TableModelEvent((TableModelImages) m_ImageTable.getModel()) );
        m_ImageTable.repaint();
        // The context is sorted the same way and pushed into the browser. The current mode is
        // re-applied only when there are images to lay out.
        if ( m_ImgContext != null ) {
        	m_ImgContext.setSortMode(m_SortMode);
        	m_ImgContext.sortData();
        	m_ImagePanel.setImages(m_ImgContext);
        	if (m_ImgContext.getImageCount() > 0)
        		m_ImagePanel.setMode(m_ImagePanel.mode);
        }
    }
    
	/**
	 * Groups images by attribute 171, or failing that 194, using the pan layer comparator for
	 * both.
	 */
	public static void stackSmartPanAndReslicerImages(ArrayList<CDecodedImage> imageList, ArrayList<Object> returnList)
	{
		stackImages(imageList, returnList, new int[] {171, 194}, m_SmartPanLayerComparator);
	}
	
	public static void stackSmartPanImages(ArrayList<CDecodedImage> imageList, ArrayList<Object> returnList)
	{
		stackImages(imageList, returnList, new int[] {171}, m_SmartPanLayerComparator);
	}
	
	/**
	 * A new comparator is built on each call. Only attribute 194 is used as the stack key.
	 */
	public static void stackReslicerSlices(ArrayList<CDecodedImage> imageList, ArrayList<Object> returnList)
	{
		ReslicerSliceComparator comparator = new ReslicerSliceComparator();
		
		stackImages(imageList, returnList, new int[] {194}, comparator);
	}
	
	/**
	 * For each image, the first attribute type in attrTypes with a non-null string value is its
	 * stack key. Images with equal keys share one list, which is put into returnList where the
	 * first of them appeared; images with no key go in on their own. For example, A(key x), B(no
	 * key), C(key x) gives [[A, C], B]. Each stack is then sorted with the comparator.
	 */
	private static void stackImages(ArrayList<CDecodedImage> imageList, ArrayList<Object> returnList, int[] attrTypes, Comparator comparator)
	{
		HashMap<String, Object> stackCodesAndImages = new HashMap<String, Object>();
		
		for ( CDecodedImage cDecodedImage : imageList)
		{
			boolean addedToList = false;
			for ( int type : attrTypes)
			{
				ImageAttrib celement = cDecodedImage.getCImage().getAttrib(type);
	
				if ( celement != null && celement.getStringValue() != null) {	
					cDecodedImage.setShowStackFigure(true);
					
					String value = celement.getStringValue();
				
					if ( stackCodesAndImages.containsKey(value) )	{
						ArrayList<CDecodedImage> sameImages = (ArrayList<CDecodedImage>) stackCodesAndImages.get(value);
						sameImages.add(cDecodedImage);
					} else {
						ArrayList<CDecodedImage> list = new ArrayList<CDecodedImage>();
						list.add(cDecodedImage);
						returnList.add(list);
						stackCodesAndImages.put(value, list);
					}
					addedToList = true;
					break;
				}
			}
			
			if ( !addedToList )
				returnList.add(cDecodedImage);
		}
		 
		for ( Object obj : stackCodesAndImages.values() )
		{
			if ( obj instanceof List )
				Collections.sort((List) obj, comparator);	
		}

		// Clearing the map leaves the stacks intact, because returnList still refers to the same
		// list objects.
		stackCodesAndImages.clear();
		stackCodesAndImages = null;
	}
	
	/**
	 * Keeps single images as they are and picks element size/2 from each stack. A stack of 4
	 * yields index 2 (the third image), and a stack of 5 also yields index 2, its middle. Empty
	 * stacks add nothing.
	 */
	public static void getListWithOnlyStackMiddle(ArrayList<Object> stackedList, ArrayList<CDecodedImage> returnList)
	{
		for( Object obj : stackedList)
		{
			if ( obj instanceof CDecodedImage )
				returnList.add((CDecodedImage) obj);
			else if ( obj instanceof Collection ) {
				ArrayList<CDecodedImage> sameList = (ArrayList<CDecodedImage>) obj;
			
				if ( sameList != null && !sameList.isEmpty() ) {
					returnList.add(sameList.get(sameList.size()/2));
				}
			}
		}
	}
	
  /**
   * Rebuilds the date column from the distinct image dates, sorted ascending. Each new year gets a
   * spacer and a bold header check carrying the year. Each date gets its own check carrying the
   * full date value. Year checks hold values below 100000 and date checks values above it, which
   * is how the checkbox listener tells them apart.
   */
  private void updateDates() {
    m_AllDatesCheckBox.setSelected(true);

	m_ImagePanel.m_DateFilter = null;
	m_DatesPanel.removeAll();
	// A fresh list, so only checks built from here on are in it. The "all dates" check built in
	// create_GUI was made while this list was still null, so it is never a member.
	m_DateChecks = new LinkedList<JCheckBox>();
		
	ArrayList<CDecodedImage> images = m_ImgContext.getImages();
	
	LinkedList<Integer> dateList = new LinkedList<Integer>();
		
    for ( CDecodedImage decodedImage : images ) 
    {
       	Integer d = new Integer(decodedImage.getImageInfo().getImageDate());
       	
       	if ( !dateList.contains(d) )
       		dateList.add(d);

    }

	if ( !dateList.isEmpty() ) {
		Collections.sort(dateList);

		LinkedList<Integer> yearList = new LinkedList<Integer>();
			
		for ( Integer date : dateList) {
			// Integer division by 10000 drops the last four digits of the date value, leaving the
			// year used for grouping.
			Integer year = new Integer(date.intValue() / 10000);

			if ( !yearList.contains(year) ) {
				yearList.add(year);
				
				m_DatesPanel.add(new JLabel(" "));
				m_DatesPanel.add(getDateCheckPanel(year.toString(), false, false, year.intValue()));
			}
				
			String dateString = RxTimeTools.formatDateWithoutYear(date);
			
			m_DatesPanel.add(getDateCheckPanel(dateString, true, false, date.intValue()));
		}
	}	
  }
  
  public void saveNavigatorState() {
	  // The navigator may not exist yet, because the lazy panel builds it.
	  if ( m_IntraNavigatorPanel != null )
		  m_IntraNavigatorPanel.saveState();
  }
  
  public void restoreNavigatorState() {
	  if ( m_IntraNavigatorPanel != null )
		  m_IntraNavigatorPanel.restoreState();
  }
  
  public int getSelectedTabIndex() {
	  return m_TabbedPane.getSelectedIndex();
  }
  
  public ImgComparePanel getImageComparePanel() {
	  return m_ImgComparePanel;
  }
  
  public JPanel getImagePanel() {
	  return m_ImagePanel;
  }
  
  /**
   * Saves the current user's preferences first, then loads an ImgLoader for an empty patient so
   * that every view shows nothing. m_Resetted is set only after that empty setImages call, so the
   * flag is still pending for the next real load.
   */
  public void clearImages() {
	  saveToGlobalSettings();
	  Person p = new Person();
	  CPatient ip = new CPatient(p, null);
	  ImgContext ic = new ImgLoader(ip);
	  m_ImagePanel.reset();
	  this.setImages(ic, false);
	  setModeToggleButtons();
	  recalcFixedHeights(false);
	  m_Resetted= true;
  }
  
  /**
   * Deselects all six view buttons, then selects the one for m_DefaultMode. Only table mode shows
   * the table scroll pane instead of the browser. Mode 3 and values of 6 or more fall through to
   * grid.
   */
  public void setModeToggleButtons() {
	  m_ButtonCategories.setSelected(false);
	  m_ButtonTable.setSelected(false);
      m_ButtonAllImages.setSelected(false);
      m_ButtonGrid.setSelected(false);
      m_ButtonFilmstrip.setSelected(false);
      m_ButtonCarousel.setSelected(false);
 
	  switch ( m_DefaultMode ) {
	  	case 0:
	  		m_ButtonCategories.setSelected(true);
	  		m_ImagePanelScroll.setVisible(true);
	  		m_ImageTableScroll.setVisible(false);
	  		break;
	  	case 1:
	  		m_ButtonTable.setSelected(true);
	  		m_ImagePanelScroll.setVisible(false);
	  		m_ImageTableScroll.setVisible(true);
	  		break;
	  	case 2:
	  		m_ButtonAllImages.setSelected(true);
	  		m_ImagePanelScroll.setVisible(true);
	  		m_ImageTableScroll.setVisible(false);
	  		break;
	  	case 4:
	  		m_ButtonFilmstrip.setSelected(true);
	  		m_ImagePanelScroll.setVisible(true);
	  		m_ImageTableScroll.setVisible(false);
	  		break;
	  	case 5:
	  		m_ButtonCarousel.setSelected(true);
	  		m_ImagePanelScroll.setVisible(true);
	  		m_ImageTableScroll.setVisible(false);
	  		break;
	  	default:
	  		m_ButtonGrid.setSelected(true);
	  		m_ImagePanelScroll.setVisible(true);
	  		m_ImageTableScroll.setVisible(false);
	  		break;
	  }
  }
  
  private void refreshImageList() {
	  if ( m_ImgOverviewListener != null ) {
		  m_ImgOverviewListener.refreshImageList(true);
	  }
  }

  public void clearSelection() {
	  clearSelection(false);
  }

  public void clearDRSelection() {
	  clearSelection(true);
  }
  
  /**
   * Clears the selected flag on every image in the context, then on the compare panel, the
   * navigator and the study panel, and updates the counts. The table selection is cleared later on
   * the event queue. Its selection listener then sets every table image unselected and notifies
   * the listener once more.
   */
  public void clearSelection(boolean isDR)
  {
  	if ( m_ImgContext != null ) {
    	ArrayList<CDecodedImage> images = m_ImgContext.getImages();
    	for (CDecodedImage image : images )
    		image.setSelected(false);
  	}
    
	if ( m_ImagePanel.mode == 4 )	/* relayout carousel to show deselection */
		m_ImagePanel.setMode(m_ImagePanel.mode);  
    else
    	m_ImagePanel.repaint();
	if ( m_ImgComparePanel != null )
      m_ImgComparePanel.clearSelection();    
	
    if ( m_IntraNavigatorPanel != null )
      m_IntraNavigatorPanel.clearSelection(false);
    
    m_StudyPanel.clearSelection();
    
    updateSelectedLabel();
  	
 	SwingUtilities.invokeLater(new Runnable() { @Override
		public void run() {
			m_ImageTable.clearSelection();
 	}});     
 	  
  }
  
  /**
   * Does nothing in the new look or while the overview or study tab is selected. Otherwise it
   * switches to the given tab only when no image is selected. m_ImgContext must be set by then.
   */
  public void setDRTab(int tab)
  {
	  if (RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) )
		  return;
	  
	  if ( m_TabbedPane.getSelectedIndex() == IDX_OVERVIEW || m_TabbedPane.getSelectedIndex() == IDX_STUDY )
	  {
	  	return;
	  }
	  
    if ( m_ImgContext.getSelectedImages().size() == 0 )
    {
    	m_TabbedPane.setSelectedIndex(tab);
    }
  }

  @Override
  public Dimension getMinimumSize() {
    // The stored size only grows: each call takes the larger of it and the layout's minimum, then
    // raises the height to 245 in the print editor or 345 otherwise. The field itself is returned,
    // not a copy.
    Dimension ms = super.getMinimumSize();
    m_MinimumSize.width  = Math.max(m_MinimumSize.width, ms.width);
    m_MinimumSize.height = Math.max(m_MinimumSize.height, ms.height);
					  
	if ( m_isPrintEditor ) {
		if (m_MinimumSize.height < 245) m_MinimumSize.height = 245;
	} else {
		if (m_MinimumSize.height < 345) m_MinimumSize.height = 345;
	}

    return m_MinimumSize;
  }

  public void setCompareMode(boolean enabled) 
  {
	  // Only enabling has an effect. The listener is asked for full-sized versions of the
	  // selection before the compare tab is shown; passing false does nothing.
	  if (enabled && m_ImgComparePanel != null) 
	  {
		  if ( m_ImgOverviewListener != null )
			  m_ImgOverviewListener.getSelectedAsFullSized();
	    m_TabbedPane.setSelectedComponent(m_ImgComparePanel);
	    m_ImgComparePanel.setVisible(true);
	  } 
  }

  /**
   * Selects the study in the list, then brings the study view forward either as a tab or as the
   * "STUDY" card, depending on the look.
   */
  public void selectStudy(int selectedIndex) {
	  m_StudyPanel.setSelectedStudy(selectedIndex);
	  if ( !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) {
		  m_TabbedPane.setSelectedComponent(m_StudyPanel);
	  } else {
		  m_CardShown = "STUDY";
			m_CardLayout.show(m_CardPanel, "STUDY");
	  }
  }

  /**************************************************** GUI ********************************************************/
  private void create_GUI(IntraNavigatorState ins, boolean noDRButtons, boolean local, JPanel results) {
	  // Fixed-size holder, 358 by 299, for the intra navigator. lazyInit builds the navigator,
	  // seeds it with the browser's current intra images, and matches its background to the
	  // browser: black in carousel mode (4).
	  PanelFactory.LazyJPanel p1 = new PanelFactory.LazyJPanel(0) {
		
		Dimension m_MinimumSize = new Dimension((359 - 1), (300 - 1));
		
		@Override
		public void lazyInit() {
			m_IntraNavigatorPanel = new IntraNavigatorPanel(ImgOverviewPanel2.this, m_IntraNavigatorState, null, m_ImgOverviewListener);
			m_IntraNavigatorPanel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
			m_IntraNavigatorPanel.setToolTipText(ResImg.TIP_INTRA_NAVIGATOR);
			ArrayList<CDecodedImage> allImages = new ArrayList<CDecodedImage>();
			allImages.addAll(m_ImagePanel.intraImages);
			m_IntraNavigatorPanel.setImages(allImages, false);
			if ( m_ImagePanel.getMode() == 4 ) {
				m_IntraNavigatorPanel.setBackground(Color.BLACK);
				this.setBackground(Color.BLACK);
			} else {
				m_IntraNavigatorPanel.setBackground(m_ImagePanel.getBackground());
				this.setBackground(m_ImagePanel.getBackground());
			}
			this.add(m_IntraNavigatorPanel);
			this.revalidate();
		}
		
		@Override
		public Dimension getMinimumSize() {
			return m_MinimumSize;
		}
		
		@Override
		public Dimension getPreferredSize() {
			return m_MinimumSize;
		}
	  };
	  
	// Stored before anything can trigger lazyInit, which hands this state to the navigator.
	this.m_IntraNavigatorState = ins;
    
	// The caller passes the print-editor flag as local, so the print editor gets the shorter
	// 206-pixel panels.
	if ( local ) {
		m_MinimumSize.height = 206; 
	} else {
		m_MinimumSize.height = 306;
	}
	
    // create the study panel
    m_StudyPanel = new StudySelectionPanel(m_Parent, true, m_MinimumSize.height, m_ImgOverviewListener);

    if ( !noDRButtons ) {
        m_ImgComparePanel = new ImgComparePanel(m_Parent, m_ImagingProxy, m_MinimumSize.height, m_ImgOverviewListener, m_App);
    }
    
    // create all buttons for the tab panes
    JPanel buttonPanel = createButtonPanel(noDRButtons, local);

    m_StudyPanel.setVisible(false);
    
    if ( m_ImgComparePanel != null )
      m_ImgComparePanel.setVisible(false);
    
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

    @SuppressWarnings("serial")
	JPanel p3 = new JPanel() {
   		@Override
   		public void paint(Graphics g) {
   	        Rectangle clip = g.getClip().getBounds();
   	        if (clip.getWidth()==getWidth() && clip.getHeight()==getHeight() ) {
   	            RoundRectangle2D rr = new RoundRectangle2D.Double(clip.x, clip.y, clip.width, clip.height, 10, 10);
   	            g.setClip(rr);
   	        }
   	        super.paint(g);
   	    }
    };
    
    p3.setAlignmentX(JPanel.LEFT_ALIGNMENT);
    p3.setAlignmentY(JPanel.TOP_ALIGNMENT);
    RoundedBorder rb;
    // Only the border's corner arc depends on black mode; the inset, stroke and color are the same
    // in both branches.
    if ( !FadeBoxPanel.m_BlackMode ) {
    	rb = new RoundedBorder(10, 2.0f, LAFConstants.DARK_BLUE);
   		p3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), rb));
    } else { 
    	rb = new RoundedBorder(FadeBoxPanel.m_BoxBorderArc, 2.0f, LAFConstants.DARK_BLUE);	
   		p3.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,2), rb)); 
   	}
    
   	p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));

   	new Color(RxSettings.getGN(200, -13158596));
    
    JScrollPane scroll1 = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll1.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
    scroll1.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
    scroll1.setBorder(null);
	// Column holding the lazy navigator panel. It starts hidden and is handed to the browser
	// panel.
	m_IntraBorder = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	m_ImagePanelScroll = scroll1;
    m_ImagePanelScroll.getViewport().setBackground(Color.DARK_GRAY);

    JPanel imagesPanel = new JPanel();
    imagesPanel.setLayout(new BoxLayout(imagesPanel, BoxLayout.Y_AXIS));
    imagesPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
    imagesPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
    imagesPanel.setOpaque(false);
    imagesPanel.add(scroll1);
    
    // The browser panel shares this panel's slider, category label, intra column, minimum size,
    // grid button and images container. It also keeps a reference back to this panel.
    m_ImagePanel = new ImageBrowserPanel(m_App, m_ImgOverviewListener, p1, scroll1, m_SliderScale, m_LabelCategory, m_IntraBorder, m_MinimumSize, m_ButtonGrid, imagesPanel, this);
    m_ImagePanel.setBackground(Color.DARK_GRAY);
    m_ImagePanel.calculateDefaultHeights();
    scroll1.setViewportView(m_ImagePanel);
    String results_col_headers[] = {ResImg.L_BROWSER_COL_THUMBNAIL, 
			ResImg.L_BROWSER_COL_EXPOSURE_DATE, 
			ResImg.L_BROWSER_COL_UPDATED_DATE,
			ResImg.L_BROWSER_COL_COMMENT,
			ResImg.L_BROWSER_COL_TOOTH_SITES,
			ResImg.L_BROWSER_COL_EVALUATION,
			ResImg.L_BROWSER_COL_DIAGNOSIS,
    };
    
    // DR mode drops the diagnosis column; the other six columns keep their order.
    if (m_isDR)
    {
    	 String results_col_headers_dr[] = {ResImg.L_BROWSER_COL_THUMBNAIL, 
	 			ResImg.L_BROWSER_COL_EXPOSURE_DATE, 
	 			ResImg.L_BROWSER_COL_UPDATED_DATE,
	 			ResImg.L_BROWSER_COL_COMMENT,
	 			ResImg.L_BROWSER_COL_TOOTH_SITES,
	 			ResImg.L_BROWSER_COL_EVALUATION,
    	 };
    	 results_col_headers = results_col_headers_dr;
    }
   
    TableModelImages tbl = new TableModelImages(results_col_headers, null);
    m_ImageTable = new RxTable(tbl);
    m_ImageTableScroll = new JScrollPane (m_ImageTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    m_ImageTableScroll.setVisible(false);
    m_ImageTableScroll.setBorder(null);
    m_ImageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Sets each image's selected flag to match the table selection, treating each row index as the
    // index into the model data. This relies on table rows being in model order. The overview
    // listener must be non-null, because it is notified unconditionally.
    m_ImageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			int i=0;
			for ( CDecodedImage img : (AbstractList<CDecodedImage>) ((TableModelImages)m_ImageTable.getModel()).getData() )
			{
				boolean b = false;
				for ( int row : m_ImageTable.getSelectedRows()  ) {
					if ( row == i ) {
						img.setSelected(true);
						b = true;
					}
				}
				if ( !b )
					img.setSelected(false);
				
				i++;
			}
			m_ImgOverviewListener.selectionChanged();
			
		}
	});
    // The popup trigger is checked on press, release and click, because Swing reports it on
    // different events on different platforms.
    m_ImageTable.addMouseListener( new MouseAdapter ( ) {
    	@Override
    	public void mousePressed(MouseEvent e) { 
       	 if (e.isPopupTrigger()) {
   			popup(e);
       	 }
        }
    	@Override
    	public void mouseReleased(MouseEvent e) { 
       	 if (e.isPopupTrigger()) {
   			popup(e);
       	 }
        }
        private void popup(MouseEvent e) {
        	// No context menu in DR mode.
        	if ( m_isDR) return;
        	
        	boolean selected = m_ImageTable.getSelectedRowCount() > 0;
        	
        	JPopupMenu exportPopup = new JPopupMenu();
            
			JMenuItem exportSelectedMenuItem = new JMenuItem(ResImg.L_EXPORT_SELECTED_IMAGES);
			
			exportSelectedMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					
					// Checked again when the item fires, since the selection can change while the
					// menu is open.
					if ( m_ImageTable.getSelectedRowCount() <1 )
						return;
		        	
		        	  ArrayList<CDecodedImage> selIntra = new ArrayList<CDecodedImage>();
		              int[] rows = m_ImageTable.getSelectedRows();
		              for (int row : rows){
		                  selIntra.add((CDecodedImage)((TableModelImages) m_ImageTable.getModel()).getData().get(row));
		              }
		              m_ImgOverviewListener.exportImages(selIntra); 
				}
			});
			
			exportSelectedMenuItem.setEnabled(selected);

            JMenuItem exportAllMenuItem = new JMenuItem(ResImg.L_EXPORT_ALL_IMAGES);
            
			exportAllMenuItem.addActionListener(getExportAllImagesActionListener());
			
			JMenuItem moveMenuItem = new JMenuItem(ResImg.L_MOVE_IMAGE);
			
			moveMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ( m_ImageTable.getSelectedRowCount() <1 )
						return;
		        	
		        	  ArrayList<CDecodedImage> selIntra = new ArrayList<CDecodedImage>();
		              int[] rows = m_ImageTable.getSelectedRows();
		              for (int row : rows){
		                  selIntra.add((CDecodedImage)((TableModelImages) m_ImageTable.getModel()).getData().get(row));
		              }
		              m_ImgOverviewListener.moveImage(ImgOverviewPanel2.this,selIntra); 
				}
			});
			moveMenuItem.setEnabled(selected);
			
			ImageIcon icDelete =  ResImg.loadIcon("icon_delete.png");
			JMenuItem inactivateMenuItem = new JMenuItem(RxText.L_INACTIVATE,icDelete);
			
			inactivateMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if ( m_ImageTable.getSelectedRowCount() <1 )
						return;
		        	
		        	  ArrayList<CDecodedImage> selIntra = new ArrayList<CDecodedImage>();
		              int[] rows = m_ImageTable.getSelectedRows();
		              for (int row : rows){
		                  selIntra.add((CDecodedImage)((TableModelImages) m_ImageTable.getModel()).getData().get(row));
		              }
		              m_ImgOverviewListener.inactivateImage(ImgOverviewPanel2.this,selIntra); 
				}
			});
			
			inactivateMenuItem.setEnabled(selected);

            exportPopup.add(exportSelectedMenuItem);
            exportPopup.add(exportAllMenuItem);
            exportPopup.add(moveMenuItem);
            exportPopup.addSeparator();
            exportPopup.add(inactivateMenuItem);
            exportPopup.show(m_ImageTable, e.getX(), e.getY());
        }
    	@Override
    	public void mouseClicked(MouseEvent e) {
    		if (e.isPopupTrigger()) {
       			popup(e);
    		} else if ( e.getClickCount() > 1 ) {
                int row = m_ImageTable.rowAtPoint(e.getPoint());
                if ( row >= 0) {
		        	clearSelection();
		
		            CDecodedImage image = (CDecodedImage)((TableModelImages) m_ImageTable.getModel()).getData().get(row);
		              
		            image.setSelected(true);
		            m_ImgOverviewListener.imageDblClicked(image);
			        m_ImagePanel.onDoubleClick();
	    			repaint();
	            }
            }
    	}
    });
    
    m_ImageTable.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer(){
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            Component c = super.getTableCellRendererComponent(table,
                                                              value,
                                                              isSelected,
                                                              hasFocus,
                                                              row, column);
            if (( c instanceof JLabel ) && value instanceof CDecodedImage) {
            	
            	BufferedImage thumbImg = m_MiniImageCache.get(new Integer(((CDecodedImage)value).getImageID()));
            	
            	// Builds a square thumbnail with sides equal to the row height, falling back to
            	// the full display image when no thumbnail exists. The longer side fills the
            	// square and the other side is centered. For example, a 200 by 100 image with a
            	// 40-pixel row is drawn 40 by 20 at y offset 10.
            	if ( thumbImg == null ) {
                	int sz = m_ImageTable.getRowHeight();
                	
                	thumbImg = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_ARGB);

                	Graphics2D g2 = thumbImg.createGraphics();

                	BufferedImage img = ((CDecodedImage)value).getImageThumbnail();
                	
                	if ( img == null )
                		img = ((CDecodedImage)value).getDisplayImage(true);

                	if ( img != null ) {
	            	    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	                  	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	
	    				int originalImgWidth  = img.getWidth();
	    				int originalImgHeight = img.getHeight();
	    			
	    				int width  = sz;
	    				int height = sz;
	    				
	    				int formatDx = 0;
	    				int formatDy = 0;
	    				
	    				if (originalImgWidth > originalImgHeight ){
	    					height = (int) (((double)originalImgHeight / (double) originalImgWidth) * width);
	    					formatDy = (sz - height)/2;
	    				}
	
	    				if (originalImgHeight > originalImgWidth ){
	    					width = (int) (((double)originalImgWidth / (double) originalImgHeight) * height);
	    					formatDx = (sz - width)/2;
	    				}
	            		
	            		g2.drawImage(img, formatDx, formatDy, width, height, null);
	
	                    // The corner and the rounded outline are drawn with DstAtop compositing in
	                    // an almost fully transparent white.
	                    g2.setComposite(AlphaComposite.DstAtop);
	                    g2.setColor(new Color(255, 255, 255, 1));
	                    g2.fillRect(sz-2, sz-2, 3, 3);
	                    
	                    g2.setStroke(new BasicStroke(2.0f));
	                    g2.drawRoundRect(-1, -1, sz, sz, 6, 6);
	                    
	                    g2.dispose();
	                    
	                    // Cached only when an image was drawn; a blank square is not stored, so
	                    // the lookup is tried again on the next paint.
	                    m_MiniImageCache.put(new Integer(((CDecodedImage)value).getImageID()), thumbImg);
                	}
            	}
            	
        		((JLabel)c).setIcon(new ImageIcon(thumbImg)); 
        		// The array index is the image type; types outside 0-6 get a blank.
        		String[] types = new String[] {" ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT," "};
        		// Types outside the table's range get a blank label instead of throwing.
        		int imgType = ((CDecodedImage)value).getImageType();
        		String text = (imgType >= 0 && imgType < types.length) ? types[imgType] : " ";
        		
        		// Ceph tracings get an extra suffix after the type name.
        		boolean isTracing = ((CDecodedImage)value).getImageInfo().getImageSubType() == CImage.IST_CEPH_TRACING ? true : false;
        		
        		if ( isTracing )
        			text += " " + RxText.L_CEPH_TRACING;
        		
        		((JLabel)c).setText(" " + text);
        		RxTable.setLabelStyle(table,(JLabel) c, isSelected, hasFocus, row, column, false); 
            }
          
            return c;
        }
    });
    
    // Removes the scroll pane's own wheel listeners so that wheel events do not scroll this
    // viewport.
    MouseWheelListener[] listeners = scroll1.getMouseWheelListeners();
    for ( MouseWheelListener l : listeners)
    	scroll1.removeMouseWheelListener(l);
    
    // The date column has a fixed width of m_DatePanelWidth. Its checks scroll vertically under a
    // heading, and the "all dates" row is pinned below them.
    JPanel datePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel grid = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    grid.setOpaque(false);
	m_DatesPanel = grid;
    m_DatePanel = datePanel;
    JScrollPane scroll = new JScrollPane(grid, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.setOpaque(false);
   	scroll.getViewport().setOpaque(false);
    scroll.getViewport().setBorder(null);
    scroll.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
    
    datePanel.setBackground(Color.DARK_GRAY);
    RoundedBorder rb2 = new RoundedBorder(10, 1.5f, LAFConstants.DARK_BLUE);
    datePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(2,2,2,1), rb2));
    
    p.setOpaque(false);
    datePanel.add(RomexisToolBar.getLabelPanel(ResImg.L_BROWSER_DATES, false, null));
    datePanel.add(scroll);
    scroll.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
    scroll.setAlignmentY(JScrollPane.TOP_ALIGNMENT);

    // Year -1 marks this check as m_AllDatesCheckBox. m_DateChecks is still null here, so this
    // check is not added to it.
    datePanel.add(getDateCheckPanel(ResImg.L_ALL_DATES, true, true, -1));
    datePanel.setMinimumSize (new Dimension(m_DatePanelWidth, 40));
    datePanel.setPreferredSize(new Dimension(  m_DatePanelWidth, m_MinimumSize.height));
    datePanel.setMaximumSize (new Dimension(  m_DatePanelWidth, 9999));
    m_ImagePanel.setMaximumSize (new Dimension(  9999, m_MinimumSize.height));

    // Left to right inside the rounded frame: the browser and table stack, the hidden intra
    // navigator column, and the date column.
    p3.add(imagesPanel);
    imagesPanel.add(m_ImageTableScroll);
    m_IntraBorder.setBackground(Color.DARK_GRAY);
    m_IntraBorder.add(p1);
    m_IntraBorder.add(Box.createVerticalGlue());
    p3.add(m_IntraBorder);
    m_IntraBorder.setVisible(false);
    
    p3.add(datePanel);

    buttonPanel.setOpaque(false);
    p.add(Box.createVerticalStrut(2));
    p.add(buttonPanel);
    p.add(Box.createVerticalStrut(2));
    p.add(p3);
    m_MainPanel = p;
    m_ButtonPanel = buttonPanel;
    
    // The button row can stretch sideways but keeps its preferred height.
    Dimension d = buttonPanel.getPreferredSize();
    d.width = 9999;
    buttonPanel.setMaximumSize(d);
    // create the tab panes for the overview panel
    m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
    // Classic tab order: overview, then study (if feature 20 is licensed), findings (results
    // given, non-DR), compare (DR), and attachments (neither print editor nor viewer). Tab indexes
    // therefore shift with licensing and mode.
    if ( !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) ) {
	    m_TabbedPane.addTab(ResImg.L_OVERVIEW + " (0)", p);
	    if (m_App.isModuleOrFeatureLicensed(20) ) {
	    	m_TabbedPane.addTab(ResImg.L_STUDY + " (0)", m_StudyPanel);
	    }
	    	if ( results != null && noDRButtons && results != null )
	    		m_TabbedPane.addTab(ResImg.L_FINDINGS, results);
	    if ( !noDRButtons ) {
	    	if ( UITools.isInSmallYMode() )
	    		m_TabbedPane.addTab(ResImg.L_COMPARE_SHORT, m_ImgComparePanel);
	    	else
	    		m_TabbedPane.addTab(ResImg.L_COMPARE_SHORT, m_ImgComparePanel);
	    	m_TabbedPane.setOpaque(false);
	    	this.setOpaque(false);
	    }
	 
    	if ( !local && !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) ) {
	    	m_AttachmentPanel = new AttachmentPanel(m_App, m_ImgOverviewListener);
	    	m_TabbedPane.addTab("Attachments (0)", m_AttachmentPanel);
    	}
	    
	    add(m_TabbedPane);
    } else {
    	if ( !local ) 
    		m_AttachmentPanel = new AttachmentPanel(m_App, m_ImgOverviewListener);

		m_CardPanel = new JPanel();
	    m_CardPanel.setOpaque(false);
		m_CardLayout = new CardLayout();
		m_CardPanel.setLayout(m_CardLayout);	
		m_CardPanel.add("MAIN", p);
		if ( m_StudyPanel != null )
			m_CardPanel.add("STUDY", m_StudyPanel);
		if ( results != null )
			m_CardPanel.add("RAD", results);
		if ( m_AttachmentPanel != null )
			m_CardPanel.add("ATT", m_AttachmentPanel);
		add(m_CardPanel);
		this.setOpaque(false);
    }

    // Switching to the compare tab asks the listener for full-sized images of the current
    // selection.
    m_TabbedPane.addChangeListener(
      new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent changeEvent) {
          if (m_TabbedPane.getSelectedComponent() == m_ImgComparePanel ) {
            
        	if ( m_ImgOverviewListener != null )
        		m_ImgOverviewListener.getSelectedAsFullSized();
            
          }
      }});
  
    // Both handlers defer to the event queue so that they run after the new size is in place.
    // Showing the panel re-lays out the current mode, and resizing recomputes the fixed heights
    // and then re-lays out.
    addComponentListener(new ComponentAdapter(){
    	@Override
    	public void componentShown(ComponentEvent e) {
    		SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					m_ImagePanel.setMode(m_ImagePanel.mode);
				}
			});
    	}
    	@Override
    	public void componentResized(ComponentEvent e) {
    		SwingUtilities.invokeLater(new Runnable(){

				@Override
				public void run() {
					recalcFixedHeights(true);
				}
	    	});
    	}
	});
  }
  
  /**
   * Builds the same index order as the tab buttons: browse is always 0, then study if feature 20
   * is licensed, radiology if feature 25 is licensed, and attachments last. With both licensed
   * this gives 0, 1, 2, 3. With only 25 licensed, radiology is 1 and attachments 2. An index
   * matching none of these leaves the card unchanged.
   */
  public void cardShow(int index) {
	  int i = 0;
	  int tab_browse = i++; // card
	  
	  int tab_study = -1;
	  int radiology = -1;
	  int tab_attachment = -1;
	  
	  	if ( m_App.isModuleOrFeatureLicensed(20) )
	 		tab_study = i++; 
		if ( m_App.isModuleOrFeatureLicensed(25) )
			radiology = i++;
		tab_attachment = i++;

	if (index == tab_browse) {
		m_CardShown = "MAIN";
		m_CardLayout.show(m_CardPanel, "MAIN");
		if ( m_ButtonBrowse != null )
			m_ButtonBrowse.setSelected(true);
	} else if ( index == tab_study ) {
		m_CardShown = "STUDY";
		m_CardLayout.show(m_CardPanel, "STUDY");
		if ( m_ButtonStudies != null )
			m_ButtonStudies.setSelected(true);
	} else if ( index == radiology ) {
		m_CardShown = "RAD";
		m_CardLayout.show(m_CardPanel, "RAD");
		if ( m_ButtonRadiology != null )
			m_ButtonRadiology.setSelected(true);
	} else if ( index == tab_attachment ) {
		m_CardShown = "ATT";
		m_CardLayout.show(m_CardPanel, "ATT");
		if ( m_ButtonAttachments != null )
			m_ButtonAttachments.setSelected(true);
	}
	
	// The expand button and the tab button row follow the visible card. On "MAIN" they return to
	// the main button row, inserted before its last component. On "STUDY" they move to the study
	// button row.
	if ( m_CardShown.equals("MAIN") ) {
		if ( m_ButtonExpand != null && m_ButtonExpand.getParent() != m_ButtonPanel ) {
			m_ButtonExpand.getParent().remove(m_ButtonExpand);
			m_ButtonPanel.add(m_ButtonExpand);
		}
		if ( m_TabButtonPanel.getParent() != m_ButtonPanel ) {
			m_TabButtonPanel.getParent().remove(m_ButtonPanel);
			m_ButtonPanel.add(m_TabButtonPanel, m_ButtonPanel.getComponentCount()-1);
		}
	}
	
	if ( m_CardShown.equals("STUDY") ) {
		if ( m_TabButtonPanel.getParent() == m_ButtonPanel ) {
			m_TabButtonPanel.getParent().remove(m_ButtonPanel);
			m_StudyButtonPanel.add(m_TabButtonPanel);
		}
		if ( m_ButtonExpand != null && m_ButtonExpand.getParent() == m_ButtonPanel ) {
			m_ButtonExpand.getParent().remove(m_ButtonExpand);
			m_StudyButtonPanel.add(m_ButtonExpand);
		}
	}
}
  
    public void closeProperties() {
   	   if ( m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing() )
   		   m_ImagePanel.m_PropertiesDialog.dispose();
    }

    /**
     * The point is in screen coordinates. While the pointer is above this panel's top edge and
     * over the properties dialog, any pending fade is cancelled. Above the panel but elsewhere,
     * one fader thread is started. At or below the top edge, any fade is cancelled and the
     * dialog's transparency is set back to 0.85.
     */
    public void trackMouse(Point p) {
   	 if ( m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()  ) {
   		 Point tlPanel = ImgOverviewPanel2.this.getLocationOnScreen();
   	     
   	     if ( p.y < tlPanel.y ) {
   	    	 Point winLocation = m_ImagePanel.m_PropertiesDialog.getLocationOnScreen();
   	    	 
   	    	 Rectangle recPropDialog = new Rectangle(winLocation.x, winLocation.y, m_ImagePanel.m_PropertiesDialog.getWidth(), m_ImagePanel.m_PropertiesDialog.getHeight());
   	    	 if ( recPropDialog.contains(p) ) { // mouse is over the properties dialog, keep it
   	    		 if ( m_FaderThread != null )
   	    			 try { m_FaderThread.interrupt(); } catch ( Exception ex ) {}	 
   	    		 m_FaderThread = null;
   	    	 } else {
   	    		 if ( m_FaderThread == null ) {
   			    	 // Waits one second, and an interrupt in that wait aborts the fade. It then
   			    	 // lowers the transparency from 0.85 in steps of 0.1, 10 ms apart, about nine
   			    	 // steps, ignoring interrupts. Finally it records the dialog's position for
   			    	 // the next popup and disposes it.
   			    	 m_FaderThread = new Thread(new Runnable() {
   						@Override
   						public void run() {
   							try {
   								Thread.sleep(1000);
   							} catch (InterruptedException e1) {
   								return;
   							}
   				 
   							try {
   							if ( m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing() )  {
   								for ( float f = 0.85f; f >=0.0f; f-= 0.1f ) {
   									m_ImagePanel.m_PropertiesDialog.setTransparency(f);
   									try {
   										Thread.sleep(10);
   									} catch (InterruptedException e) {
   									}
   								}
   								if (m_ImagePanel.m_PropertiesDialog.isShowing()) {
   									m_ImagePanel.m_ManPopX = m_ImagePanel.m_PropertiesDialog.getLocation().x;
   									m_ImagePanel.m_ManPopY = m_ImagePanel.m_PropertiesDialog.getLocation().y;
   								}
   								m_ImagePanel.m_PropertiesDialog.dispose();
   							}
   							} catch ( Exception ex ) {}
   							m_FaderThread = null;
   							}
   						});
   			    	 m_FaderThread.start();
   	    		 }
   	    	 }
   	     } else {
   	    	 if ( m_FaderThread != null ) {
   	    		try { 
   	    			m_FaderThread.interrupt(); 
   	    			} catch ( Exception ex ) {}	 
   	    	 	m_FaderThread = null;
   	    	 
   	    		 if ( m_ImagePanel.m_PropertiesDialog != null )
   	    			 m_ImagePanel.m_PropertiesDialog.setTransparency(0.85f);
   	    	 }
   	     }
   	 }
    }
    
    /**
     * Filmstrip height is the scroll height minus the scrollbar (16 when hidden), minus thumbdesc
     * and twice thumbedgedist, capped at 230. Carousel height is two thirds of the uncapped value,
     * clamped to 100 to 230. For example, height 300 with thumbdesc 20 and thumbedgedist 5 gives
     * 254, so filmstrip 230 and carousel 169.
     */
    private void recalcFixedHeights(boolean resize) {
		int scrollBarDY = m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
		if ( !m_ImagePanelScroll.getHorizontalScrollBar().isShowing() )
			scrollBarDY = 16;
		m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanelScroll.getHeight() - scrollBarDY - m_ImagePanel.thumbdesc - m_ImagePanel.thumbedgedist*2; 
		m_ImagePanel.m_CategoryCarouselHeight = m_ImagePanel.m_CategoryFilmstripHeight * 2 / 3;
		if ( m_ImagePanel.m_CategoryFilmstripHeight > 230 )
			m_ImagePanel.m_CategoryFilmstripHeight = 230;
		if ( m_ImagePanel.m_CategoryCarouselHeight > 230 )
			m_ImagePanel.m_CategoryCarouselHeight = 230;
		if ( m_ImagePanel.m_CategoryCarouselHeight < 100 )
			m_ImagePanel.m_CategoryCarouselHeight = 100;
		
		// Only the resize path re-lays out; clearImages just stores the heights.
		if ( resize )
			m_ImagePanel.setMode(m_ImagePanel.mode);
    }

    public JPanel getButtonPanel() {
    	return m_ButtonPanel;
    }
    
    public void resize() {
    	m_ImagePanel.setMode(m_ImagePanel.mode);
    }
    
    /**
     * Makes one row of the date column. Its checkbox keeps an int under a client property: -1 for
     * "all dates", a year for a header, or a full date value for a date row. Every new check
     * starts ticked.
     */
    public JPanel getDateCheckPanel(String dateString, boolean showAsLabel, boolean selectALl, int year) {
       	JPanel p = new JPanel();
       	p.setAlignmentX(JPanel.LEFT_ALIGNMENT);
       	p.setAlignmentY(JPanel.TOP_ALIGNMENT);
       	p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
       	p.setOpaque(false);
       	
      final JCheckBox allcheck = new JCheckBox(dateString);
      if (m_DateChecks != null)
      	m_DateChecks.add(allcheck);
      allcheck.putClientProperty("ROMEXIS.DATE.CHECK", new Integer(year));
      allcheck.setSelected(true);
      allcheck.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent actionEvent) {
          	// Values below 100000 are "all dates" or year checks, and they cascade. A year check
          	// ticks or unticks every date check whose value divided by 10000 equals that year. The
          	// all-dates check sets every check in the list. Date checks do not cascade.
          	Integer isMarked = (Integer) allcheck.getClientProperty("ROMEXIS.DATE.CHECK");
          	if (isMarked.intValue() < 100000) {
	          	for (JCheckBox check:m_DateChecks){
	          		Integer year = (Integer) check.getClientProperty("ROMEXIS.DATE.CHECK");
	          		if ( isMarked.intValue() > 0 ) {
	          			if ( year.intValue() > 100000 && (year.intValue() / 10000) == isMarked.intValue() )
	          				check.setSelected(allcheck.isSelected());
	          		}
	          		else 
	          			check.setSelected(allcheck.isSelected());
	          	}
          	}
          	// Gathers the values of all ticked checks; year values are included but match no image
          	// date. The "all dates" box ends up ticked only if every check in the list is ticked.
          	LinkedList<Integer> datemarked = new LinkedList<Integer>();
          	boolean all_selected = true;
          	for (JCheckBox check:m_DateChecks){
	    		if (check.isSelected()) {
	    			Integer intDate = (Integer) check.getClientProperty("ROMEXIS.DATE.CHECK");
	    			datemarked.add(intDate);
	    		} else
	    			all_selected = false;
	    	}
          	if ( m_AllDatesCheckBox != null )
          		m_AllDatesCheckBox.setSelected(all_selected);
          	
          	m_ImagePanel.filterImages(datemarked);
          	
          	// The navigator is reseeded from the browser's intra list after filtering, so it shows
          	// only images from the chosen dates.
          	if ( m_IntraNavigatorPanel != null ) {
          		ArrayList<CDecodedImage> allImages = new ArrayList<CDecodedImage>();
    			allImages.addAll(m_ImagePanel.intraImages);
    			m_IntraNavigatorPanel.setImages(allImages, false);
          	}
          	
          	
          	// The table is rebuilt from a copy of all images, dropping each one whose date is not
          	// among the ticked values.
          	ArrayList<CDecodedImage> data = new ArrayList<CDecodedImage>();
          	data.addAll(m_ImgContext.getImages());
				
			ArrayList<CDecodedImage> removeList = new ArrayList<CDecodedImage>();
			
			if ( !data.isEmpty() ) {
				for ( CDecodedImage image : data )	{
					Integer intDate = new Integer(image.getImageInfo().getImageDate());
			
					if ( !datemarked.contains(intDate) )
						removeList.add(image);
					}
				
				for ( CDecodedImage image : removeList)
					data.remove(image);
			}
			  
			((TableModelImages)m_ImageTable.getModel()).setData(data);
		    ((TableModelImages)m_ImageTable.getModel()).fireTableDataChanged();
          	
          	
          }
      });
      
      // The label is never added; it only supplies the font and the height used for the row size.
      JLabel rb = new JLabel(dateString);
      allcheck.setForeground(Color.WHITE);
      if ( !showAsLabel )
    	  allcheck.setFont(rb.getFont().deriveFont(Font.BOLD, 15));
      
      if ( selectALl )
      	p.add(Box.createHorizontalGlue());
      else
      	p.add(Box.createHorizontalStrut(2));
      
      if ( !showAsLabel )
    	  allcheck.setHorizontalTextPosition(SwingConstants.LEADING);
      
      p.add(allcheck);
      p.add(Box.createHorizontalGlue());
      // Rows are 90 pixels wide, matching the default width of the date column. Only the "all
      // dates" row keeps its own checkbox size.
      Dimension d = new Dimension (90, rb.getPreferredSize().height+2);
      p.setMaximumSize (d);
      if ( !selectALl ) {
      	allcheck.setMaximumSize(d);
      	allcheck.setPreferredSize(d);
      }
      
      if ( year < 0 )
      	m_AllDatesCheckBox = allcheck;
      
       return p;
    }
    
	/**
	 * Viewer setup: hides refresh and disables the first tab holding a study panel, if there is
	 * one.
	 */
	public void initComponentForRxViewer() {
	    m_ButtonRefresh.setVisible(false);
	    
	    int studyPanelIndex = -1;
	    
	    int count = m_TabbedPane.getTabCount();
	    
	    for ( int i=0; i < count; i++ ) {
	    	if ( m_TabbedPane.getComponentAt(i) instanceof StudySelectionPanel ) {
	    		studyPanelIndex = i;
	    		break;
	    	}
	    }
	    
	    if ( studyPanelIndex != -1 )
	    	m_TabbedPane.setEnabledAt(studyPanelIndex, false);
	}

	public boolean isRadiologyTabSelected() {
		return m_TabbedPane.getSelectedComponent() instanceof RadiologyPanel;
	}


	/**
	 * A null user keeps the previous one. The cached settings string is blanked so that the next
	 * save writes even if the values look unchanged.
	 */
	public void setUser(CUser cUser) {
		if ( cUser != null )
			m_LastUser = cUser; 
	    if ( m_LastUser != null ) {	  
	    	m_GlobalSettingsString = new String("");
	    	resetToGlobalSettings(RxSettings.getGlobalSettings(),m_LastUser);
	    }
	}
  
    /**
     * Takes the first setting whose key matches the mode and whose int value is this user's ID,
     * skipping entries with no string. Fields are split on ";": hex bits, popup x, popup y, stored
     * height, all-images height, grid height. If no entry matches, the browser panel is reset to
     * its defaults.
     */
    private void resetToGlobalSettings(LinkedList<GlobalSetting> list, CUser cUser) {
    	boolean ok = false;
		for ( GlobalSetting setting : list ) {
			if ( setting.getSKey() == (m_isPrintEditor ? 801 : (m_isDR ? 802 : 800 )) ) {					
				if ( setting.getIntValue() == cUser.getPersonID() ) {
					String sValue = setting.getStringValue();
					if ( sValue == null ) {
						continue;
					}
					m_GlobalSettingsString = new String(sValue);
					String sValues[] = sValue.split(";");
					if ( sValues != null && sValues.length > 0 ) {
						int bits = -1;
						String sBits = sValues[0];
						try {
							// A hex string above 7fffffff does not fit parseInt and throws. Bits
							// then stays -1 and every flag and mode below is left untouched.
							bits = Integer.parseInt(sBits, 16);
						} catch ( NumberFormatException ex ) {}
						if ( bits != -1 ) {
							// Layout: bits 27 to 31 default mode, 20 to 26 category mask, 16 to 19
							// sort code, 4 to 15 flags. For example, 11f10000 decodes to mode 2,
							// mask 31 and sort 1.
							m_DefaultMode = bits >>> 27;
							m_ShowCats = (bits & 0x07F00000) >> 20;
							m_SortMode = (bits & 0x000F0000) >> 16;
							// A mask of 0 or 32 and up means the older layout, with the mode read
							// from bit 24 up and all categories shown. Any mode above 10 is then
							// clamped to 10.
							if ( m_ShowCats == 0 || m_ShowCats >= 32 ) {
								System.out.println("ShowCats:" + m_ShowCats + ":bits:" + Integer.toHexString(bits) + ":shifted:" + Integer.toHexString((bits & 0x07F00000) >> 20));
								m_DefaultMode = bits >> 24; // fall back for values stored in the older layout
								m_ShowCats = 31;
							}
							if ( m_DefaultMode > 10) {
								System.out.println("Default Mode:" + m_DefaultMode + ":bits:" + Integer.toHexString(bits) + ":shifted:" + Integer.toHexString(bits >>> 27));
								m_DefaultMode = 10; /// reset if bad
							}
																	
							m_ImagePanel.showToothSites 		= (bits >> 15 & 1) == 1;
							m_ImagePanel.showImageDate 		= (bits >> 14 & 1) == 1;
							m_ImagePanel.showEvaluation 		= (bits >> 13 & 1) == 1;
							m_ImagePanel.showUpdateDate 		= (bits >> 12 & 1) == 1;
							m_ImagePanel.showComment			= (bits >> 11 & 1) == 1;
							m_ImagePanel.showIntraNavigator 	= (bits >> 10 & 1) == 1;
							m_ImagePanel.showIntraCategories	= (bits >>  9 & 1) == 1;
							m_ImagePanel.closeOnDoubleClick 	= (bits >>  8 & 1) == 1;
							m_ImagePanel.showProperties  		= (bits >>  7 & 1) == 1;
							m_ImagePanel.showPatches   			= (bits >>  6 & 1) == 1;
							m_ImagePanel.showSmallHeadings  	= (bits >>  5 & 1) == 1;
							m_ImagePanel.showZoomAnimation  	= (bits >>  4 & 1) == 1;
						}
						if ( sValues.length > 1 )
							try { m_ImagePanel.m_ManPopX      = Integer.parseInt(sValues[1]); } catch ( NumberFormatException nfex ) {} 
						if ( sValues.length > 2 )
							try { m_ImagePanel.m_ManPopY      = Integer.parseInt(sValues[2]); } catch ( NumberFormatException nfex ) {} 
						if ( sValues.length > 3 )
							try { m_StoredHeight = Integer.parseInt(sValues[3]); } catch ( NumberFormatException nfex ) {}
				        // Heights below 20 are treated as invalid and replaced with 124 for all
				        // images and 79 for the grid.
				        if ( sValues.length > 4 ) {  
							try { 
								m_ImagePanel.m_AllImagesHeight = Integer.parseInt(sValues[4]);
								if (m_ImagePanel.m_AllImagesHeight < 20)
									m_ImagePanel.m_AllImagesHeight = 124; /* fall back for invalid values */
							} catch ( NumberFormatException nfex ) {} 
				        }
						if ( sValues.length > 5 ) {  
							try { 
								m_ImagePanel.m_CategoryGridHeight = Integer.parseInt(sValues[5]);
								if (m_ImagePanel.m_CategoryGridHeight < 20)
									m_ImagePanel.m_CategoryGridHeight = 79; /* fall back for invalid values */
							} catch ( NumberFormatException nfex ) {} 
				        }
						
						ok = true;
						break;
					}
    			}
    		}
		}
    	
    	if ( !ok )
    		m_ImagePanel.resetToDefaults();
    }

    /**
     * Packs the same layout that resetToGlobalSettings reads; for example mode 2, mask 31 and sort
     * 1 give 11f10000. An unset stored height becomes an empty field, which the reader's parseInt
     * rejects, so m_StoredHeight then keeps its value.
     */
    private void saveToGlobalSettings() {
    	int bits = m_DefaultMode << 27 | m_ShowCats << 20 | m_SortMode << 16;
    	if ( m_ImagePanel.showToothSites) 		bits |= 1 << 15;
    	if ( m_ImagePanel.showImageDate) 		bits |= 1 << 14;
    	if ( m_ImagePanel.showEvaluation) 		bits |= 1 << 13;
    	if ( m_ImagePanel.showUpdateDate) 		bits |= 1 << 12;
    	if ( m_ImagePanel.showComment) 			bits |= 1 << 11;
    	if ( m_ImagePanel.showIntraNavigator) 	bits |= 1 << 10;
    	if ( m_ImagePanel.showIntraCategories) 	bits |= 1 <<  9;
    	if ( m_ImagePanel.closeOnDoubleClick) 	bits |= 1 <<  8;
    	if ( m_ImagePanel.showProperties) 		bits |= 1 <<  7;
    	if ( m_ImagePanel.showPatches) 		    bits |= 1 <<  6;
    	if ( m_ImagePanel.showSmallHeadings ) 	bits |= 1 <<  5;
    	if ( m_ImagePanel.showZoomAnimation ) 	bits |= 1 <<  4;
        
        String sValue = Integer.toHexString(bits) + ";" + m_ImagePanel.m_ManPopX + ";" + m_ImagePanel.m_ManPopY + ";" + (m_StoredHeight > 0 ? Integer.toString(m_StoredHeight) : "") + ";" + m_ImagePanel.m_AllImagesHeight + ";" + m_ImagePanel.m_CategoryGridHeight + ";";
        // Writes only when the string changed and a user is known. The cached string is updated
        // before the database call.
        if ( !sValue.equals(m_GlobalSettingsString) && m_LastUser != null ) {
        	GlobalSetting existingSetting = null;
        	for ( GlobalSetting setting : RxSettings.getGlobalSettings() ) {
        		if ( setting.getSKey() == (m_isPrintEditor ? 801 : (m_isDR ? 802 : 800 )) && setting.getIntValue() == m_LastUser.getPersonID() ) {
        			existingSetting = setting;
        			break;
        		}
    		}
        	m_GlobalSettingsString = sValue;
        	System.out.println("ImgOverviewPanel:saveChanges saving:" + sValue + ":" + m_LastUser.getName() + ":Mode:" + m_DefaultMode + ":Cats:" + m_ShowCats + ":Sort:" + m_SortMode + ":Bits:" + Integer.toHexString(bits));
			
			GlobalSetting newSetting = new GlobalSetting();
			newSetting.setSKey(m_isPrintEditor ? 801 : (m_isDR ? 802 : 800 ));
			if ( m_LastUser != null )
				newSetting.setIntValue(m_LastUser.getPersonID());
			newSetting.setStringValue(sValue);
			newSetting.setUpdatedBy(m_LastUser.getPersonID());
			
			// An existing entry is replaced in the database and its cached copy updated; otherwise
			// the inserted entry is added to the cached list. The local settings cache is updated
			// even when the database call threw.
			try {
				if ( existingSetting != null ) {
					System.out.println("ImgOverviewPanel:saveChanges replacing old setting for:" + m_LastUser.getPersonID() );
					m_App.getBaseProxy().replaceGlobalSettingValue(newSetting);
					existingSetting.setStringValue(sValue);
					existingSetting.setClean();
				} else {
					System.out.println("ImgOverviewPanel:saveChanges inserting new setting for:" + m_LastUser.getPersonID() );
					existingSetting = m_App.getBaseProxy().insertGlobalSettingValue(newSetting);
					RxSettings.getGlobalSettings().add(existingSetting);
				}
			} catch ( Exception ex ) {
				System.out.println("ImgOverviewPanel:error saving changes:" + ex);
			}
			RxSettings.replaceGlobalSettingValue(newSetting);
        }
    }

  /**
   * Wraps an image list in a scroll pane capped at the given size, with vertical scrolling only:
   * 20 pixels per unit and 100 per block.
   */
  protected JScrollPane createImageListPane(ImageList imageList, Dimension minimumSize) {
	  
    JScrollPane imageListPane = new JScrollPane();
    imageListPane.getViewport().add(imageList);
    imageListPane.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
    imageListPane.setAlignmentY(JScrollPane.TOP_ALIGNMENT);
    imageListPane.setMaximumSize(new Dimension(minimumSize));
    imageListPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    imageListPane.getVerticalScrollBar().setBlockIncrement(100);
    imageListPane.getVerticalScrollBar().setUnitIncrement(20);

    return imageListPane;
  } 

  /**
   * Toggles the selected flag on the returned image or on every image in a returned group. It
   * repaints only if something was returned, but the listener is notified either way.
   */
  private void imageSelChanged(ImageList imageList)
  {
    Object o = imageList.getSelectedImage();
    if ( o != null ) {
      if (o instanceof CDecodedImage) {
        CDecodedImage img = (CDecodedImage)o;
        img.toggleSelection();
      } else if ( o != null && o instanceof Collection ) { 
        Collection imgs = (Collection)o;
        for ( Object imgO : imgs ) {
          if ( imgO != null && imgO instanceof CDecodedImage )
            ((CDecodedImage)imgO).toggleSelection();
        } 
      }
      repaint();
    }

    if (m_ImgOverviewListener != null) {
      m_ImgOverviewListener.selectionChanged();
    }  
  }

  public void selectionChanged() {
    updateSelectedLabel();
  }

  /**
   * Both labels show the same count, so they stay in sync. With no context yet the count is 0.
   */
  private void updateSelectedLabel() {
  	int selected = 0;
  	if ( m_ImgContext != null )
  		selected = m_ImgContext.getImageSelection().size();
  	
	m_SelectedLabel.setText(ResImg.L_SELECTED + ":" + selected);
	m_SelectedLabelStudy.setText(ResImg.L_SELECTED + ":" + selected);
  }

  /**
   * The row reads, left to right: view modes, settings, prev/next, the category toggles, the
   * category label, the zoom slider, the selection buttons and label, refresh, the tab buttons and
   * expand. Several of these exist in every mode but are added or shown only under particular
   * flags.
   */
  private JPanel createButtonPanel(boolean noDRButtons, boolean local) {
	    final JPanel buttonPanel = PanelFactory.createEmptyPanel(0);
	    buttonPanel.setOpaque(false);
	    AbstractAction action = null;

	    // create the Overview buttons

	    // Categories
	    AbstractAction browseCategories = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Categories and the table mode first clear every category toggle, since neither
				// view shows a single category.
				deselectCategoryButtons();
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				m_ImagePanel.setMode(0);
			}
	    };
	    m_ButtonCategories = new JToggleButton(browseCategories);
	    m_ButtonCategories.setIcon(ResImg.loadIcon("i_browser_categories.png"));
	    m_ButtonCategories.setToolTipText(ResImg.L_BROWSER_CATEGORIES);
	    m_ButtonCategories.setSelected(true);
	    m_ButtonCategories.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
	    buttonPanel.add(Box.createHorizontalStrut(1));
	    buttonPanel.add(m_ButtonCategories);
        
        // Table
        AbstractAction viewAllImagesTableAction = new AbstractAction() {
    		@Override
			public void actionPerformed(ActionEvent arg0) {
    			deselectCategoryButtons();
    			m_ImagePanelScroll.setVisible(false);
				m_ImageTableScroll.setVisible(true);
    			// The table and the categories view both use browser mode 0; the table scroll pane
    			// simply replaces the browser.
    			setBrowserMode(0);
          	}
        };
        
        m_ButtonTable = new JToggleButton(viewAllImagesTableAction);
        m_ButtonTable.setIcon(ResImg.loadIcon("i_browser_table.png"));
        m_ButtonTable.setToolTipText(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
        m_ButtonTable.setSelected(false);
        m_ButtonTable.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        buttonPanel.add(m_ButtonTable);
	    
	    // All Images
        AbstractAction viewAllImages = new AbstractAction() {
    		@Override
			public void actionPerformed(ActionEvent arg0) {
    			deselectCategoryButtons();
    			m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
          		setBrowserMode(1);
          	}
        };
        m_ButtonAllImages = new JToggleButton(viewAllImages);
        m_ButtonAllImages.setIcon(ResImg.loadIcon("i_browser_all_images.png"));
        m_ButtonAllImages.setToolTipText(ResImg.L_BROWSER_ALL_IMAGES);
        m_ButtonAllImages.setSelected(false);
        m_ButtonAllImages.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
        buttonPanel.add(m_ButtonAllImages);
	
	    // Grid
	    AbstractAction viewGrid = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
		    	// Grid, filmstrip and carousel show one category, so the toggle for the browser's
		    	// current category is selected again.
		    	setCategoryButtonSelected(m_ImagePanel.currentcat);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				setBrowserMode(2);
			}
	    };
	    m_ButtonGrid = new JToggleButton(viewGrid);
	    m_ButtonGrid.setIcon(ResImg.loadIcon("i_browser_grid.png"));
	    m_ButtonGrid.setToolTipText(ResImg.L_BROWSER_GRID);
	    m_ButtonGrid.setSelected(false);
	    // In DR the grid button closes the segment group, because filmstrip and carousel are not
	    // added.
	    if ( !m_isDR ) m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
	    else m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
	    buttonPanel.add(m_ButtonGrid);

	    // Filmstrip
	    AbstractAction viewFilm = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
		    	setCategoryButtonSelected(m_ImagePanel.currentcat);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
	    		setBrowserMode(3);
			}
	    };
	    m_ButtonFilmstrip = new JToggleButton(viewFilm);
	    m_ButtonFilmstrip.setIcon(ResImg.loadIcon("i_browser_filmstrip.png"));
	    m_ButtonFilmstrip.setToolTipText(ResImg.L_BROWSER_FILMSTRIP);
	    m_ButtonFilmstrip.setSelected(false);
	    m_ButtonFilmstrip.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
	    if ( !m_isDR ) buttonPanel.add(m_ButtonFilmstrip);

	    // Carousel
	    AbstractAction viewCarousel = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
		    	setCategoryButtonSelected(m_ImagePanel.currentcat);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
	    		setBrowserMode(4);
			}
	    };
	    m_ButtonCarousel = new JToggleButton(viewCarousel);
	    m_ButtonCarousel.setIcon(ResImg.loadIcon("i_browser_carousel.png"));
	    m_ButtonCarousel.setToolTipText(ResImg.L_BROWSER_CAROUSEL);
	    m_ButtonCarousel.setSelected(false);
	    m_ButtonCarousel.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);	    
	    if ( !m_isDR ) buttonPanel.add(m_ButtonCarousel);
	    
	    // A ButtonGroup keeps exactly one view mode selected.
	    ButtonGroup bg1 = new ButtonGroup();
	    bg1.add(m_ButtonCategories);
	    bg1.add(m_ButtonTable);
	    bg1.add(m_ButtonAllImages);
	    bg1.add(m_ButtonGrid);
	    bg1.add(m_ButtonFilmstrip);
	    bg1.add(m_ButtonCarousel);

	    if ( !m_CatButtons )
	    	buttonPanel.add(Box.createHorizontalStrut(16));
	    else
	    	buttonPanel.add(Box.createHorizontalStrut(8));
	    
	    // Settings
	    AbstractAction settings = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The settings toggle acts as a push button: it opens the options popup just below
				// itself and clears its own selection.
				m_ImagePanel.showBrowserOptions(m_ButtonSettings, 0, m_ButtonSettings.getHeight()+2, false);
	    		m_ButtonSettings.setSelected(false);
			}
	    };
	   	m_ButtonSettings = new JToggleButton(settings);
	   	m_ButtonSettings.setIcon(ResImg.loadIcon("i_browser_settings.png"));
	   	m_ButtonSettings.setToolTipText(ResImg.L_BROWSER_SETTINGS);
	   	m_ButtonSettings.setSelected(false);
	    buttonPanel.add(m_ButtonSettings);

	    if ( !m_CatButtons )
	    	buttonPanel.add(Box.createHorizontalStrut(16));
	    else
	    	buttonPanel.add(Box.createHorizontalStrut(8));
	    
	    // Prev & Next
	    AbstractAction prev = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Prev and next also act as push buttons and reset their selection at once.
				m_ImagePanel.previous();
	    		m_ButtonPrev.setSelected(false);
			}
	    };

	    m_ButtonPrev= new JToggleButton(prev);
	    m_ButtonPrev.setIcon(ResImg.loadIcon("i_browser_previous.png"));
	    m_ButtonPrev.setToolTipText(ResImg.L_BROWSER_PREVIOUS);
	    m_ButtonPrev.setSelected(false);
	    m_ButtonPrev.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
	    buttonPanel.add(m_ButtonPrev);

	    AbstractAction next = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				m_ImagePanel.next();
	    		m_ButtonNext.setSelected(false);
			}
	    };
	    m_ButtonNext = new JToggleButton(next);
	    m_ButtonNext.setIcon(ResImg.loadIcon("i_browser_next.png"));
	    m_ButtonNext.setToolTipText(ResImg.L_BROWSER_NEXT);
	    m_ButtonNext.setSelected(false);
	    m_ButtonNext.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);	
	    buttonPanel.add(m_ButtonNext);


	    // Pan
	    action = new AbstractAction(RxText.L_PANO) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		// Every category button calls onShow, which reads which toggle is now selected.
	    		onShow(e);
	    	}
	    };
	    m_ButtonPan = new JToggleButton(action);
	    m_ButtonPan.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
	    buttonPanel.add(m_ButtonPan);

	    // CBCT
	    action = new AbstractAction(RxText.L_CBCT) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onShow(e);
	    	}
	    };
	    m_ButtonCBCT = new JToggleButton(action);
	    m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
	    buttonPanel.add(m_ButtonCBCT);

	    // Ceph
	    action = new AbstractAction(RxText.L_CEPH) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onShow(e);
	    	}
	    };
	    m_ButtonCeph = new JToggleButton(action);
	    m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
	    buttonPanel.add(m_ButtonCeph);

	    // Photo
	    action = new AbstractAction(RxText.L_PHOTO) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onShow(e);
	    	}
	    };
	    m_ButtonPhoto = new JToggleButton(action);
	    m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
	    buttonPanel.add(m_ButtonPhoto);

	    // Intra
	    action = new AbstractAction(RxText.L_INTRA) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onShow(e);
	    	}
	    };
	    m_ButtonIntra = new JToggleButton(action);
	    m_ButtonIntra.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
	    buttonPanel.add(m_ButtonIntra);
	    
	    m_CatGroup = new ButtonGroup();
	    m_CatGroup.add(m_ButtonPan);
	    m_CatGroup.add(m_ButtonCBCT);
	    m_CatGroup.add(m_ButtonCeph);
	    m_CatGroup.add(m_ButtonPhoto);
	    m_CatGroup.add(m_ButtonOther);
	    m_CatGroup.add(m_ButtonIntra);
	    
	    // Category toggles and prev/next are alternatives; only one set is visible.
	    if ( m_CatButtons ) {
	    	m_ButtonPrev.setVisible(false);
	    	m_ButtonNext.setVisible(false);
	    } else {
	    	m_ButtonPan.setVisible(false);
		    m_ButtonCBCT.setVisible(false);
		    m_ButtonCeph.setVisible(false);
		    m_ButtonPhoto.setVisible(false);
		    m_ButtonIntra.setVisible(false);
	    }
	    
	    buttonPanel.add(Box.createHorizontalGlue());
	    
	    if ( !m_CatButtons )
	    	buttonPanel.add(Box.createHorizontalStrut(16));
	    else
	    	buttonPanel.add(Box.createHorizontalStrut(6));
	    
	    m_LabelCategory = new JLabel("<html>&nbsp<br><small>&nbsp");
	    m_LabelCategory.setVisible(true);
	    m_LabelCategory.setFont(m_LabelCategory.getFont().deriveFont(Font.BOLD));
	    buttonPanel.add(m_LabelCategory);
	    
	    if ( !m_CatButtons )
	    	buttonPanel.add(Box.createHorizontalStrut(16));
	    
	    buttonPanel.add(Box.createHorizontalGlue());
	    
	    // Zoom slider
	    m_SliderScale = new JSlider(JSlider.HORIZONTAL, 66, 230, 144);
	    
	    m_SliderChangeListener = new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Ignored in mode 0. Width is 1.5 times the height and spacing is width/10 + 10,
				// so 144 gives width 216 and spacing 31. The height is stored per mode: all images
				// (mode 1, or grid showing intra), grid, filmstrip or carousel. It becomes the
				// size that mode opens with next time.
				if ( m_ImagePanel != null && m_ImagePanel.mode != 0 ) {
					m_ImagePanel.thumbheight = m_SliderScale.getValue();
					m_ImagePanel.thumbwidth = 3 * m_ImagePanel.thumbheight / 2;
					m_ImagePanel.thumbdist = m_ImagePanel.thumbwidth / 10 + 10;
					if ( m_ImagePanel.mode == 1 || (m_ImagePanel.mode == 2 && m_ImagePanel.intramode))
						m_ImagePanel.m_AllImagesHeight = m_ImagePanel.thumbheight;
					else if ( m_ImagePanel.mode == 2 )
						m_ImagePanel.m_CategoryGridHeight = m_ImagePanel.thumbheight;
					else if ( m_ImagePanel.mode == 3 )
						m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanel.thumbheight;
					else if ( m_ImagePanel.mode == 4 )
						m_ImagePanel.m_CategoryCarouselHeight = m_ImagePanel.thumbheight;
					
					m_ImagePanel.setMode(m_ImagePanel.mode);
				}
			}
		};
		
		m_SliderScale.addChangeListener(m_SliderChangeListener);
		
	    JPanel p = new JPanel();
	    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
	    p.setOpaque(false);
	    p.add(new JLabel(" - "));
	    p.add(m_SliderScale);
	    p.add(new JLabel(" + "));
	    
	    buttonPanel.add(p);
	    if ( !m_CatButtons )
	    	buttonPanel.add(Box.createHorizontalStrut(10));
	    else
	    	buttonPanel.add(Box.createHorizontalStrut(6));

	    // The slider gets 100 pixels without category toggles and 50 with them.
	    Dimension d = new Dimension(!m_CatButtons ? 100 : 50, m_SliderScale.getPreferredSize().height);
	    m_SliderScale.setMaximumSize(d);	    
	    m_SliderScale.setPreferredSize(d);
	    m_SliderScale.setOpaque(false);

	    AbstractAction viewSelected = new AbstractAction(ResImg.L_VIEW_SELECTED) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onViewSelected();
	    	}
	    };

	    // Sized to the height of the category button so the row lines up.
	    m_ButtonViewSelected = new JButton(viewSelected);

	    int w = m_ButtonViewSelected.getPreferredSize().width;
	    int h = m_ButtonCategories.getPreferredSize().height;

	    LayoutTools.setComponentSize(m_ButtonViewSelected, w,  h);
	 
	    AbstractAction viewStudy = new AbstractAction(ResImg.L_VIEW_STUDY) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onViewStudy();
	    	}
	    };

	    m_ButtonViewStudy = new JButton(viewStudy);
	    
	    AbstractAction deleteStudy = new AbstractAction(ResImg.L_DELETE_STUDY) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onDeleteStudy();
	    	}
	    };

	    m_ButtonDeleteStudy = new JButton(deleteStudy);
	    
	    // A second action is needed because the same JButton cannot sit in both the main row and
	    // the study row.
	    AbstractAction viewSelected2 = new AbstractAction(ResImg.L_VIEW_SELECTED) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onViewSelected();
	    	}
	    };

	    JButton buttonViewSelectedCopy = new JButton(viewSelected2);
	    AbstractAction action2 = new AbstractAction(ResImg.L_SET_COMMENT) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		onSetStudyComment();
	    	}
	    };
	    JButton setComment = new JButton(action2);
	    
	    JPanel p2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	    p2.setOpaque(false);
	    	
	    // Outside DR: view selected goes on the main row. The study row gets view study and view
	    // selected, and, outside the print editor, set comment and delete study.
	    if (noDRButtons){	
		    buttonPanel.add(m_ButtonViewSelected);
		    LayoutTools.makeSameSize(new JComponent[]{m_ButtonViewStudy, m_ButtonDeleteStudy, buttonViewSelectedCopy }, (short) 1);
		    
		    p2.add(m_ButtonViewStudy);
		    p2.add(buttonViewSelectedCopy);
		    p2.add(PanelFactory.createFillerX());
		    p2.add(PanelFactory.createFillerX());
	    
		    if ( !local ) {
		    	p2.add(setComment);
		    	p2.add(PanelFactory.createFillerX());
		    	p2.add(m_ButtonDeleteStudy);
		    }
	    }	    
	    boolean isSmall = false; 
	    if ( UITools.isInSmallYMode() || UITools.isInSmallXMode() ) {
	    	isSmall = true;
	    }	
	    // Both clear buttons call clearSelection; small screen modes use the shorter label.
	    AbstractAction action3 = new AbstractAction(isSmall ? ResImg.L_CLEAR : RxText.L_CLEAR_SELECTION) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		clearSelection();
	    	}
	    };
	    p2.add(new JButton(action3));
	    p2.add(Box.createRigidArea(new Dimension(12, 0)));
	    
	    AbstractAction action4 = new AbstractAction( !m_isDR && !isSmall ? RxText.L_CLEAR_SELECTION : ResImg.L_CLEAR) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		clearSelection();
	    	}
	    };
	    
	    m_ButtonClear = new JButton(action4);
	    buttonPanel.add(m_ButtonClear);
	    
	    int wb = m_ButtonClear.getPreferredSize().width;
	    LayoutTools.setComponentSize(m_ButtonClear, wb,  h);
	   
	    // The study button row is inserted at the top of the study panel, with 2-pixel struts
	    // above and below.
	    m_StudyButtonPanel = p2;
	    m_StudyPanel.add(p2, 0);
	    
	    m_StudyPanel.add(Box.createVerticalStrut(2), 0);
	    m_StudyPanel.add(Box.createVerticalStrut(2), 2);
	    m_StudyPanel.setOpaque(false);
	    
	    if ( !m_CatButtons )
	    	buttonPanel.add(Box.createRigidArea(new Dimension(12, 0)));
	    else
	    	buttonPanel.add(Box.createRigidArea(new Dimension(6, 0)));
	    
	    m_SelectedLabel = new JLabel(ResImg.L_SELECTED + ":0");
	    m_SelectedLabelStudy = new JLabel(ResImg.L_SELECTED + ":0");
	    buttonPanel.add(m_SelectedLabel);
	    m_StudyButtonPanel.add(m_SelectedLabelStudy);
	    
	    if ( !m_CatButtons )
	    	buttonPanel.add(Box.createRigidArea(new Dimension(12, 0)));
	    else
	    	buttonPanel.add(Box.createRigidArea(new Dimension(6, 0)));
	    	    
	    AbstractAction refresh = new AbstractAction(RxText.L_REFRESH) {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {	
	    		refreshImageList();
	    	}
	    };
	    m_ButtonRefresh = new JButton(refresh);
	    // Refresh is sized even when it is left out of the row, so initComponentForRxViewer can
	    // still hide it.
	    if ( !local )
	    	buttonPanel.add(m_ButtonRefresh);
	    
	    w = m_ButtonRefresh.getPreferredSize().width;
	    LayoutTools.setComponentSize(m_ButtonRefresh, w,  h);   
	    
	    // add the tab buttons
	    m_TabButtonPanel = new JPanel();
	    m_TabButtonPanel.setLayout(new BoxLayout(m_TabButtonPanel, BoxLayout.X_AXIS));
	    m_TabButtonPanel.setOpaque(false);
	    if ( noDRButtons ) {
	    	m_TabButtonPanel.add(Box.createHorizontalStrut(8));
	    	
	    	AbstractAction browse = new AbstractAction(ResImg.L_OVERVIEW) {
	    		@Override
	    		public void actionPerformed(ActionEvent e) {
	    			cardShow(IDX_OVERVIEW);
	    		}
	    	};
	    	
	    	m_ButtonBrowse = new JToggleButton(browse);
	    	m_ButtonBrowse.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
	    	if ( !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) )
	    		m_TabButtonPanel.add(m_ButtonBrowse);
	    	
	    	AbstractAction studies = new AbstractAction(ResImg.L_STUDIES) {
	    		@Override
	    		public void actionPerformed(ActionEvent e) {
	    			cardShow(IDX_STUDY);
	    		}
	    	};
	    	m_ButtonStudies = new JToggleButton(studies);
	    	m_ButtonStudies.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
	    	if ( m_App.isModuleOrFeatureLicensed(20) && !RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) )
	    		m_TabButtonPanel.add(m_ButtonStudies);
	    	
	    	ButtonGroup g = new ButtonGroup();
	    	g.add(m_ButtonBrowse);
	    	g.add(m_ButtonStudies);
	    	
	    	// fill up the space at the right side of the study button panel
	    	m_StudyButtonPanel.add(Box.createHorizontalGlue());

		    buttonPanel.add(m_TabButtonPanel);
	    }
	    
	    m_TabButtonPanel.setVisible(false);
    
	    AbstractAction viewCategories = new AbstractAction() {
	    	@Override
	    	public void actionPerformed(ActionEvent e) {
	    		// The expand button toggles the overview through XRayModule when that is the
	    		// listener. The arrow icon then follows whether the panel is currently taller than
	    		// 345.
	    		if ( m_ImgOverviewListener instanceof XRayModule )
	    			 ((XRayModule)m_ImgOverviewListener).expandCollapseOverview();

	    		if (getHeight() > 345) {
		    		m_ButtonExpand.setIcon(PanelFiFo.m_DownIcon);
		    		m_ButtonExpand.setRolloverIcon(PanelFiFo.m_DownIconH);
	    		} else {
		    		m_ButtonExpand.setIcon(PanelFiFo.m_UpIcon);
		    		m_ButtonExpand.setRolloverIcon(PanelFiFo.m_UpIconH);
	    		}
	    	}
	    };
	    
	    m_ButtonExpand = new JButton(viewCategories);
	    m_ButtonExpand.setIcon(PanelFiFo.m_UpIcon);
	    m_ButtonExpand.setRolloverEnabled(true);
	    m_ButtonExpand.setRolloverIcon(PanelFiFo.m_UpIconH);
	    m_ButtonExpand.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
	    m_ButtonExpand.setOpaque(false);
	    m_ButtonExpand.setVisible(false);

	    // Expand is only added outside the print editor and DR, and stays hidden until
	    // showTabButtons(true).
	    if ( !local && !m_isDR ) {
	    	buttonPanel.add(m_ButtonExpand);
	    }
	    
	    return buttonPanel;
  }
  
  /**
   * Moves the tab button row to the row of the visible card, as cardShow does, then shows or hides
   * it together with the expand button.
   */
  public void showTabButtons(boolean show) {
	  if ( show ) {
		if ( m_CardShown.equals("MAIN")  ) {
			if ( m_TabButtonPanel.getParent() != m_ButtonPanel ) {
				m_TabButtonPanel.getParent().remove(m_ButtonPanel);
				m_ButtonPanel.add(m_TabButtonPanel, m_ButtonPanel.getComponentCount()-1);
			}
		}
		if ( m_CardShown.equals("STUDY") ) {
			if ( m_TabButtonPanel.getParent() == m_ButtonPanel ) {
				m_TabButtonPanel.getParent().remove(m_ButtonPanel);
				m_StudyButtonPanel.add(m_TabButtonPanel);
			}
		}
	    	m_TabButtonPanel.setVisible(true);
	    	    m_ButtonExpand.setVisible(true);
	    } else {
	    	m_ButtonExpand.setVisible(false);
	    	m_TabButtonPanel.setVisible(false);
	    }
  }
  
  /**
   * The last selected toggle in the order pan, CBCT, ceph, photo, intra wins, and none selected
   * means 0. The view becomes grid unless it is already filmstrip or carousel; from the table or
   * all images (0 or 1) it switches to grid.
   */
  private void onShow(ActionEvent ae) {
	    int category = 0;
	    if ( m_ButtonPan.isSelected() )
	    	category = 0;
	    if ( m_ButtonCBCT.isSelected() )
	    	category = 1;
	    if ( m_ButtonCeph.isSelected() )
	    	category = 2;
	    if ( m_ButtonPhoto.isSelected() )
	    	category = 3;
	    if ( m_ButtonIntra.isSelected() )
	    	category = 4;
	    
	    int mode = 2;
	    if (m_ImagePanel.mode > 2)
	    	mode = m_ImagePanel.mode;

	    if ( mode == 2 )
	    	m_ButtonGrid.setSelected(true);
 	    if ( mode == 3 )
	    	m_ButtonFilmstrip.setSelected(true);
	    if ( mode == 4 )
	    	m_ButtonCarousel.setSelected(true); 
	    	
	    m_ImagePanel.setCategory(category, mode);
	    
 }
  
  /**
   * A ButtonGroup will not let its selected button be switched off. The buttons are taken out,
   * deselected and put back so that none stays selected.
   */
  private void deselectCategoryButtons() {
	  m_CatGroup.remove(m_ButtonPan);
	  m_CatGroup.remove(m_ButtonCBCT);
	  m_CatGroup.remove(m_ButtonCeph);
	  m_CatGroup.remove(m_ButtonPhoto);
	  m_CatGroup.remove(m_ButtonOther);
	  m_CatGroup.remove(m_ButtonIntra);
	  m_ButtonPan.setSelected(false);
	  m_ButtonCBCT.setSelected(false);
	  m_ButtonCeph.setSelected(false);
	  m_ButtonPhoto.setSelected(false);
	  m_ButtonIntra.setSelected(false);
	  m_CatGroup.add(m_ButtonPan);
	  m_CatGroup.add(m_ButtonCBCT);
	  m_CatGroup.add(m_ButtonCeph);
	  m_CatGroup.add(m_ButtonPhoto);
	  m_CatGroup.add(m_ButtonOther);
	  m_CatGroup.add(m_ButtonIntra);
  }
  
  public void setCategoryButtonSelected(int category) {
	  // Does nothing when the category toggles are not used. Values outside 0 to 4 also change
	  // nothing.
	  if ( !m_CatButtons ) return;
	  	  
	  switch ( category ) {
	  	case 0: 	 m_ButtonPan.setSelected(true);		break;
	  	case 1: 	 m_ButtonCBCT.setSelected(true);	break;
	  	case 2: 	 m_ButtonCeph.setSelected(true);	break;
	  	case 3: 	 m_ButtonPhoto.setSelected(true);	break;
	  	case 4: 	 m_ButtonIntra.setSelected(true); 	break;
	  	default:	 break;
	  }
  }
  
  /**
   * Coming from mode 0 the switch is deferred to the event queue. The slider listener is detached
   * while the slider shows the new mode's height, so setValue does not write that height back and
   * trigger a second layout.
   */
  public void setBrowserMode(final int mode) {
	  if ( m_ImagePanel.mode == 0 ) {
		  SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				m_ImagePanel.setMode(mode);
				m_SliderScale.removeChangeListener(m_SliderChangeListener);
				m_SliderScale.setValue(m_ImagePanel.thumbheight);
				m_SliderScale.addChangeListener(m_SliderChangeListener);
			}
		  });
	  }
	  else {
		  m_ImagePanel.setMode(mode);
		  m_SliderScale.removeChangeListener(m_SliderChangeListener);
		  m_SliderScale.setValue(m_ImagePanel.thumbheight);
		  m_SliderScale.addChangeListener(m_SliderChangeListener);
	  }
  }
  
  /**
   * Edits the selected study's comment in a dialog prefilled with the current text. Blank or
   * unchanged input is ignored. Otherwise a copy with the new comment, zeroed update date and
   * time, and the current user is sent to the server. On failure an error dialog is shown and the
   * list is left as it was.
   */
  private void onSetStudyComment() {
    if (m_ImgOverviewListener != null) {
      CStudy study = m_StudyPanel.getSelectedStudy();
      if ( study != null ) {
      	String oldComment = study.getStudy().getStudyComment();
      	if ( oldComment == null 		) oldComment = "";
      	String originalOldComment = new String(oldComment);
      					
	  	Object input = JOptionPane.showInputDialog(this, null, ResImg.L_SET_COMMENT, JOptionPane.QUESTION_MESSAGE, null, null, originalOldComment);
	  	if ( input != null && input instanceof String ) {
	  		String comment = (String) input;
	  		if ( comment != null && comment.trim().length() > 0)
	  			if ( !comment.equals(oldComment) ) {
	  				Study study2 = new Study(study.getStudy());
	  				study2.setStudyComment(comment);
	  				study2.setUpdatedDate(0);
	  				study2.setUpdatedTime(0);
	  				study2.setUpdatedBy(m_App.getCurrentUser().getPersonID());
	  				
	  				try {
	  					study2 = m_ImagingProxy.updateStudy(study.getStudy(), study2);
	  				} catch ( Exception ex ) {
	  					ex.printStackTrace(System.out);
	  					JOptionPane.showMessageDialog(this, ex.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
	  					return;
	  				}		
	  				m_StudyPanel.updateSelectedStudy(study2);
	  			}
	    }
      }
    }
  }
  private void onViewSelected() {
	  if ( m_ImgOverviewListener != null ) {
	  	m_ImgOverviewListener.viewSelected(true);
	  }
  }

  private void onViewStudy() {
	  if (m_ImgOverviewListener != null) {
		  CStudy study = m_StudyPanel.getSelectedStudy();
		  if ( study != null ) {
			  m_ImgOverviewListener.viewStudy(study);
		  }
	  }
  }

  private void onDeleteStudy() {
	  // Delete only acts while the study panel is visible and a study is selected.
	  if (m_ImgOverviewListener != null && m_StudyPanel.isVisible()) {
		  CStudy study = m_StudyPanel.getSelectedStudy();
		  if ( study != null ) {
			  m_ImgOverviewListener.deleteStudy(study);
		  }
	  }
  }
  
  /**
   * An empty navigator selection reloads every image and re-lays out. Otherwise the browser is
   * narrowed to the selected intra images. The count label is updated only when a listener exists.
   */
  @Override
public void navigatorSelectionChanged(LinkedList<CDecodedImage> pInt) 
  {
	  repaint();

	  if ( pInt.isEmpty() ) {
		  m_ImagePanel.setImages(m_ImgContext);
		  m_ImagePanel.setMode(m_ImagePanel.mode);
	  } else {
		  m_ImagePanel.updateIntraNavigatorSelection(pInt);
	  }
	  
	  if (m_ImgOverviewListener != null) {
		  m_ImgOverviewListener.selectionChanged();
		  updateSelectedLabel();
	  }
  }
  
  /**
   * Exports the table's current data, which reflects the date filter. The overview listener must
   * be an XRayModule, because it is cast.
   */
  private ActionListener getExportAllImagesActionListener() {
	return new ActionListener() {
	    @SuppressWarnings("unchecked") @Override
		public void actionPerformed(ActionEvent e) {
			AbstractList<CDecodedImage> allImages = ((TableModelImages) m_ImageTable.getModel()).getData();
		     ((XRayModule)m_ImgOverviewListener).exportImages(allImages,true); 
		}
	};
  }
}
