/*
 * Lays out patient images and text boxes on millimetre-based pages and renders them for printing,
 * DICOM film printing, image export, saving as new patient images, and page thumbnails. Each page
 * is a LayoutObject list in m_Layouts; m_Layout is the list for m_PageNumber, and renderers swap
 * both to draw another page, then restore them. EditorPane.paintInner does all drawing, fitting
 * the page to the pane or to the print size. Templates are XML-encoded into print_layouts.xml, and
 * a background thread re-renders the current thumbnail once edits settle.
 */
package renvitec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import javax.swing.SwingConstants;
import belsatec.ui.ImageControl;
import ralradex.tools.RxLogWriter;
import sellemex.types.CTemplate;
import java.awt.Point;
import renvitec.tools.ImagePaintTools;
import sellemex.tools.ImageView;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import sellemex.types.CImage;
import sellemex.types.CStudyImage;
import sellemex.types.ToothMask;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import belsatec.res.ResBase;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.GradientJPanel;
import belsatec.ui.IncrementPanel;
import belsatec.ui.QuickColorChooser;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import cyrerex.LAFConstants;
import java.text.ParseException;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.Iterator;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import renvitec.dicom.DicomPrintDlg;
import valroro.types.DcmConstants;
import sellemex.types.CDicomAe;
import sellemex.typesg.ImageInfo;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.io.FileInputStream;
import java.io.InputStream;
import javax.imageio.ImageIO;
import sytavio.radiology.RadiologyController;
import sytavio.ui.MenuViewItem;
import vallanix.tools.LoginDialog;
import sellemex.typesg.Implant;
import java.awt.Cursor;
import javax.swing.BoundedRangeModel;
import belsatec.tools.DbTools;
import belsatec.ui.MultiImageFrame;
import ralradex.typesg.LocalSetting;
import sellemex.tools.BeanXmlCheck;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Stroke;
import java.util.AbstractList;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import belsatec.archive.ArchiveTools;
import sellemex.types.CStudy;
import java.awt.event.MouseMotionAdapter;
import javax.swing.JMenu;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import javax.swing.border.MatteBorder;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.Vector;
import belsatec.printing.RomexisHeader;
import cyrerex.RomexisLookAndFeel;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CImplant;

/**
 * The dialog is its own overview listener, so the embedded ImgOverviewPanel2 hands picked images
 * to imageDblClicked and viewSelected. It is also the font-change target of FontSelectorPane. As
 * the IPrintImage source, DicomPrintDlg pulls rendered pages from it through getPrintImage and
 * getNumberOfPages.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener,IPrintImage
{
  /**
   * Popup shown beside a page thumbnail while an object is dragged over the thumbnail list, saying
   * whether releasing the mouse will move or copy the object to that page. EditorPane creates it
   * lazily in mouseDragged and hides it on release or when the pointer returns to the page.
   */
  class HelpPopup extends JPopupMenu {
    String m_Title;
    JLabel m_TitleLabel;
    public HelpPopup (String title) {
      super (title);
      m_Title = title;
      // Axis value 1 is BoxLayout.Y_AXIS, so the title label and anything added later stack
      // vertically.
      setLayout (new BoxLayout (this,1));
      // The text is wrapped in an HTML table header cell, so the label renders it as a table
      // heading rather than plain text.
      m_TitleLabel = new JLabel ("<html><table><th>"+title);
      m_TitleLabel.setFont (m_TitleLabel.getFont().deriveFont((float)11.0));
      add (m_TitleLabel);
      setOpaque (false);
    }
    /**
     * Only the label is changed; the popup title passed to the JPopupMenu constructor keeps its
     * first value.
     */
    public void setText (String title) {
      m_TitleLabel.setText ("<html><table><th>"+title);
    }
  }
  private Frame   m_Owner;
  private RxTextField m_XField;
  private RxTextField m_YField;
  private RxTextField m_WField;
  private RxTextField m_HField;
  private RxTextField m_BorderWField;
  private RxTextField m_BorderHField;
  private RxTextField m_BorderRField;
  private JTextField  m_MarginLeftField;
  private JTextField  m_MarginRightField;
  private JTextField  m_MarginTopField;
  private JTextField  m_MarginBottomField;
  private JComboBox   m_OrientationCombo;
  private JCheckBox   m_ShowSysPrintDlgCB;
  private JCheckBox   m_FitToPageCB;
  /**
   * Workstation whose device id selects the default client AE title, the per-device local
   * settings, and the export settings.
   */
  private Device      m_ClientWS;
  private CLocalSettings m_CLocalSettings;
  /**
   * Server access used to load and save print_layouts.xml and to write local settings.
   */
  private IBaseProxy         m_BaseProxy;
  /**
   * Imaging service that stores saved printouts as new patient images and is handed to the DICOM
   * print dialog.
   */
  private IImagingProxy      m_ImagingProxy;
  /**
   * Optional service for case-history notes; onPrint writes a printed note only when this is
   * non-null.
   */
  private IDentalRecordServices m_DentalRecordServices;
  private boolean     m_ScaleEnabled;
  private IntraNavigatorState m_IntraNavigatorState;
  private IRxApplication  m_App;
  /**
   * Image browser placed under the editor. Its visibility follows the overview toolbar button, and
   * it feeds images into the layout through imageDblClicked and viewSelected.
   */
  private ImgOverviewPanel2 m_OverviewPopup;
  private ImgContext m_ImgContext;
  /**
   * Main viewer whose on-screen arrangement arrangeFrame copies, and whose annotation and
   * measurement modes new objects inherit.
   */
  private MainImageFrame m_MainImageFrame;
  private FontSelectorPane ofont;
  private XRayModule   m_Module;
  private CPatient m_CPatient;
  private CUser m_CUser;

  private AbstractButton m_ButtonShowOverview;
  private AbstractButton m_ButtonPrintSetup;
  private AbstractButton m_ButtonPrint;
  private AbstractButton m_ButtonSavePrint;
  private AbstractButton m_ButtonCrop;
  private AbstractButton m_ButtonAddTextBox;
  private AbstractButton m_ButtonAddToothgraphics;
  private AbstractButton m_ButtonAddPage;
  private AbstractButton m_ButtonNextPage;
  private AbstractButton m_ButtonPrevPage;
  private AbstractButton m_ButtonShowAnnotations;
  private AbstractButton m_ButtonShowMeasurements;
  private AbstractButton m_ButtonShowPages;
  private AbstractButton m_ButtonSave;
  private AbstractButton m_ButtonSelect;
  private AbstractButton m_ButtonDelete;
  private AbstractButton m_ButtonZoomIn;
  private AbstractButton m_ButtonZoomOut;
  private AbstractButton m_ButtonZoomToFit;
  private AbstractButton m_ButtonClose;
  private AbstractButton m_ButtonExport;
  /**
   * Page size in millimetres. Every LayoutObject position and size uses the same unit, and
   * paintInner converts to pixels with one uniform factor derived from these two values.
   */
  protected double m_PageWidth = 297d;
  protected double m_PageHeight = 210d;
  /**
   * Index into the page-size list of ImgPageSetupDlg; 0 means a custom size taken from its custom
   * width and height, and onPrint uses 0 to trigger automatic film-size matching.
   */
  private int m_PageSize = 2;
  /**
   * Orientation flag: 1 prints landscape and 0 portrait, as onPrint maps it to PageFormat and
   * DicomPrintDlg receives it unchanged.
   */
  private int m_Orientation = 1;
  double m_PointInMM = 0.3527d; // 25.4/72 mm per point
  /**
   * Margins and header/footer band heights in millimetres. resizeHeaderAndFooter and arrangeFrame
   * derive the printable area from them, for example 297 − 10 − 10 = 277 mm of width on A4
   * landscape.
   */
  protected double m_TopMargin = 10d;
  protected double m_BottomMargin = 10d;
  protected double m_LeftMargin = 10d;
  protected double m_RightMargin = 10d;
  protected double m_HeaderHeight = 25.4d;
  protected double m_FooterHeight = 25.4d;
  /**
   * Header and footer bands are drawn as guide lines on screen only when shown; the objects in
   * them are painted regardless.
   */
  protected boolean m_ShowHeader = true;
  protected boolean m_ShowFooter = true;
  /**
   * Copied onto the m_Editable flag of the header and footer objects; non-editable objects are
   * skipped by mouse hit testing.
   */
  private boolean m_EditableHeader = false;
  private boolean m_EditableFooter = false;
  /**
   * Set by the constructor argument. DICOM mode uses gray buffers, a black page, white text, no
   * footer, and the "Default DICOM" template.
   */
  protected boolean m_DICOMMode;
  /**
   * When true, DICOM print and save buffers are 16-bit gray (TYPE_USHORT_GRAY) instead of 8-bit
   * gray.
   */
  private boolean m_DICOM12Bit = false;
  /**
   * Decides whether a click in TextPositionSelection moves every content line of the selected
   * object or only the line selected in the content table. setSelected recomputes it from the
   * object.
   */
  boolean m_SelectPosForAll = true;
  /**
   * All stored templates, loaded by readLayouts and written back in full by onSaveLayout on every
   * save or delete.
   */
  LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<>();
  /**
   * Page descriptors of the current document. Its size is the page count used for navigation
   * bounds, the toolbar title, the NUMBER_OF_PAGES text and the thumbnail scroll policy.
   */
  LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();
  /**
   * Decoded images whose pixel data clear() releases; onExport records the case-history note
   * against its first element.
   */
  protected final LinkedList<CDecodedImage> m_Images = new LinkedList<>();
  /**
   * Objects on the page now shown. List order is paint order, so the last element is drawn on top;
   * send-to-back and bring-to-front move an object to either end.
   */
  protected LinkedList<LayoutObject> m_Layout = new LinkedList<>();
  /**
   * One object list per page, indexed by page number, kept at the same indices as m_Pages and the
   * thumbnail list.
   */
  protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();
  /**
   * Zero-based; the UI shows m_PageNumber + 1.
   */
  private int m_PageNumber;
  /**
   * Page fill colour; null paints white, or black in DICOM mode.
   */
  private Color m_PageBackground;
  /**
   * Document being edited. getCurrentDocumentObject refreshes its pages, and it is the doc passed
   * to setThumbnails.
   */
  private ImgPrintEditorDocument m_Document;
  private JPanel m_ObjectPanel;
  private JLabel m_ObjectLabel;
  TextPositionSelection m_TextPositionPane;
  JLabel m_TextPositionLabel;
  JLabel m_NotCalibratedLabel;
  JPanel m_InnerProperties;
  /**
   * Object whose properties the side panel edits. EditorPane.setSelected pushes its values into
   * the controls, and the panel listeners write back into it.
   */
  LayoutObject m_Selected;
  JComboBox   m_ScaleCombo;
  /**
   * Mirror the selected object's snap and scale-with-box flags; their listeners write straight
   * into m_Selected.
   */
  JCheckBox   snapToEdges, snapToObjects, scaleWithBox;
  JPanel m_PagesPanel;
  /**
   * One rendered image per page, in page order, so thumbnail index i shows page i.
   */
  ImageList m_PageThumbnails;
  JScrollPane m_PageScroll;
  /**
   * Three renderers with separate print flags: editorPane is the visible editor and export
   * renderer, editorPane2 renders thumbnails, and editorPane3 renders full-size printouts and
   * DICOM pages.
   */
  protected EditorPane editorPane, editorPane2, editorPane3;
  /**
   * Listeners of the position, size and border fields. removeActionListeners detaches them while
   * code writes into those fields, so setting a value does not fire them again.
   */
  AbstractAction posact, m_BorderAction;

  JSlider m_AlphaSlider;
  JLabel m_AlphaLabel;
  JPanel bgcolor, fgcolor;
  JTable m_ContentTable;
  JCheckBox m_SetForAll, m_ShowTextBox;
  /**
   * Shared by print, export and save-print; each action creates a new monitor before starting its
   * worker thread.
   */
  ProgressMonitor m_ProgressMonitor;
  JScrollPane m_EditorScroll;
  ContentTablePanel m_ContentPanel;

  /**
   * Content codes stored in LayoutObject.m_TextBoxContents. addPar switches on these numbers to
   * produce each value, paintInner treats 14, 15, 16 and 17 as logos and the ruler, and each code
   * indexes item_strings.
   */
  final static int FREE_TEXT = 0;
  final static int IMAGE_PARAMETER_DATE = 1;
  final static int IMAGE_PARAMETER_TIME = 2;
  final static int IMAGE_PARAMETER_KV = 3;
  final static int IMAGE_PARAMETER_MA = 4;
  final static int IMAGE_PARAMETER_S = 5;
  final static int IMAGE_PARAMETER_DAP = 6;
  final static int IMAGE_PARAMETER_SCALE = 7;
  final static int IMAGE_PARAMETER_COMMENT = 8;
  final static int IMAGE_PARAMETER_EVAL = 9;
  final static int IMAGE_PARAMETER_DIAGNOSIS = 10;
  final static int IMAGE_PARAMETER_TEETH = 29;
  final static int PATIENT_NAME = 11;
  final static int PATIENT_ID = 12;
  final static int PATIENT_DOB = 13;
  final static int HEADER_LOGO_RIGHT = 14;
  final static int HEADER_LOGO_LEFT = 15;
  final static int FOOTER_LOGO = 16;
  final static int HORIZONTAL_RULER = 17;
  final static int PRINT_DATE = 18;
  final static int PRINT_TIME = 19;
  final static int PATIENT_AGE = 20;
  final static int PATIENT_SEX = 21;
  final static int PATIENT_ACCESSION = 22;
  final static int CURRENT_PAGE = 23;
  final static int NUMBER_OF_PAGES = 24;
  final static int IMAGE_TYPE = 25;
  final static int IMAGE_THICKNESS = 26;
  final static int IMAGE_DISTANCE = 27;
  final static int PATIENT_SSN = 28;


  /**
   * Untranslated labels in content-code order, indices 0 to 29, parallel to item_strings.
   */
  static String[] english_item_strings = { "Free Text",
    "Img Date",
    "Img Time",
    "Img Exp kV",
    "Img Exp mA",
    "Img Exp Time",
    "Img Exp DAP",
    "Img Scale(%)",
    "Img Comment",
    "Img Eval",
    "Img Diagnosis",
    "Pat Name",
    "Pat ID",
    "Pat DOB",
    "Logo 1",
    "Logo 2",
    "Logo 3",
    "Ruler",
    "Print Date",
    "Print Time",
    "Pat Age",
    "Pat Sex",
    "Pat Accession",
    "Cur Page",
    "No of Pages",
    "Img Type",
    "Slice Thickness",
    "Slice Distance",
    "Pat SSN",
    "Img Teeth"
  };


  /**
   * Localised labels indexed by content code, so item_strings[PATIENT_NAME] is the patient-name
   * label.
   */
  static String[] item_strings = { ResImg.L_PRINT_EDITOR_LABEL_FREE_TEXT,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_DATE,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_TIME,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_KV,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_MA,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_TIME,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_EXP_DAP,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_SCALE,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_COMMENT,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_EVAL,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS,
    ResImg.L_PRINT_EDITOR_LABEL_PAT_NAME,
    ResImg.L_PRINT_EDITOR_LABEL_PAT_ID,
    ResImg.L_PRINT_EDITOR_LABEL_PAT_DOB,
    ResImg.L_PRINT_EDITOR_LABEL_LOGO_1,
    ResImg.L_PRINT_EDITOR_LABEL_LOGO_2,
    ResImg.L_PRINT_EDITOR_LABEL_LOGO_3,
    ResImg.L_PRINT_EDITOR_LABEL_RULER,
    ResImg.L_PRINT_EDITOR_LABEL_PRINT_DATE,
    ResImg.L_PRINT_EDITOR_LABEL_PRINT_TIME,
    ResImg.L_PRINT_EDITOR_LABEL_PAT_AGE,
    ResImg.L_PRINT_EDITOR_LABEL_PAT_SEX,
    ResImg.L_PRINT_EDITOR_LABEL_PAT_ACCESSION,
    ResImg.L_PRINT_EDITOR_LABEL_CUR_PAGE,
    ResImg.L_PRINT_EDITOR_LABEL_NO_OF_PAGES,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_TYPE,
    ResImg.L_PRINT_EDITOR_LABEL_SLICE_THICKNESS,
    ResImg.L_PRINT_EDITOR_LABEL_SLICE_DISTANCE,
    ResImg.L_PRINT_EDITOR_LABEL_PAT_SSN,
    ResImg.L_PRINT_EDITOR_LABEL_IMG_TEETH
  };

  // display order of item_strings
  static int[] item_reorder = {0,1,2,3,4,5,6,7,8,9,10,29,25,26,27,11,12,13,20,21,22,28,14,15,16,17,18,19,23,24};

  /**
   * Builds the labels in menu order: position k holds item_strings[item_reorder[k]]. Position 11
   * therefore holds the teeth label (code 29) right after diagnosis (code 10). Each code must
   * appear once in item_reorder for every label to show.
   */
  static String[] get_reordered_item_strings() {
    final String[] ss = new String[item_strings.length];
    int pos = 0;
    for (int i:item_reorder) {
      ss[pos++] = item_strings[i];
    }
    return ss;
  }

  /**
   * Choices of the scale combo and of the popup scale menu; the value is the print scale factor of
   * the selected object.
   */
  String[] scale_strings =  { "0.5","1.0","1.5","2.0","2.5","3.0","3.5","4.0","4.5","5.0" };
  /**
   * Three header slots across the printable width and three footer slots below; m_HeaderPos and
   * m_FooterPos values 1 to 3 identify them again when a page is rebuilt from a template.
   */
  public LayoutObject header1, header2, header3, footer1, footer2, footer3;

  /**
   * Supplies voxel bytes for implant shapes whose implant names a source file, read while
   * paintInner paints images.
   */
  private STLSplitter m_STLSplitter;
  private boolean m_SmileDesign;

  /**
   * thumbUpdater polls for layout changes; updateWaiter is the single delayed worker that
   * re-renders the current thumbnail.
   */
  Thread thumbUpdater;
  Thread updateWaiter;

  /**
   * Cloned snapshot of m_Layout that checkForLayoutChanges compares against; null until first
   * taken, and then reported as unchanged.
   */
  LinkedList<LayoutObject> lastlist;
  /**
   * Raised on each detected change and cleared by a poll that finds none; updateWaiter renders
   * only after it has been cleared.
   */
  volatile boolean waitingToUpdateFlag = false;
  /**
   * Raised while any thumbnail render runs, so the poller drops pending updates instead of
   * starting another render meanwhile.
   */
  volatile boolean cancelUpdateFlag = false;

  /**
   * Drop-target popup shown while dragging over the thumbnails; null when hidden.
   */
  HelpPopup m_Pop = null;

  @Override
  protected int getHelpCode () {
    return 430;
  }

  /**
   * Delegates to the main constructor. The eighth argument, named smile_design here, fills the
   * DICOM-mode parameter, and the smile-design flag is always false on this path.
   */
  public ImgPrintEditor(Frame owner,
                        Component parent_,
                        Device client_this,
                        IBaseProxy base_,
                        IImagingProxy imaging_,
                        IDentalRecordServices dentalRecord_,
                        CLocalSettings local_settings,
                        boolean smile_design,
                        IRxApplication app,
                        IntraNavigatorState intra_navigator_state,
                        ImgContext i_imgcontext,
                        MainImageFrame main_image_frame,
                        XRayModule x_module,
                        CPatient cpatient,
                        CUser cuser,
                        LinkedList<CDecodedImage> list,
                        STLSplitter stlsplitter)
  {
    this(owner,
        parent_,
        client_this,
        base_,
        imaging_,
        dentalRecord_,
        local_settings,
        smile_design,
        app,
        intra_navigator_state,
        i_imgcontext,
        main_image_frame,
        x_module,
        cpatient,
        cuser,
        list,
        stlsplitter, false);
  }

  /**
   * Image id to dose area product found by getStackDAP. Zero is cached as well, so each image is
   * searched at most once per dialog.
   */
  private Hashtable<Integer, Double> m_StackDAPCache = new Hashtable<>();

  /**
   * Full-page DICOM buffer and its image wrapper. onPrint allocates them before opening
   * DicomPrintDlg, getPrintImage renders into them, and onPrint drops them afterwards.
   */
  BufferedImage m_DICOMPrintBufferedImage;
  CDecodedImage m_DICOMPrintCDImage;

  /**
   * Both items share one action, which tells them apart by comparing the event source with
   * m_AddEmptyPage.
   */
  JMenuItem m_AddEmptyPage, m_AddCopyPage;



	/**
	 * Sets page geometry by mode, builds the GUI, seeds the first page, adds header and footer,
	 * loads templates, then starts the thumbnail thread and the page-key dispatcher. createGUI
	 * must come first because later steps use its buttons and panes. resetHeader and resetFooter
	 * run before readLayouts so the first page already contains its six text slots.
	 */
	public ImgPrintEditor(        Frame               aOwner ,
			Component           aOwnerComponent , 
			Device     		  aClientWS    ,
			IBaseProxy          aBaseProxy   , 
			IImagingProxy       aImgProxy    ,
			IDentalRecordServices aDentalRecordServices,
			CLocalSettings      aCLocalSettings ,
			boolean             aDICOMMode ,
			IRxApplication      aApp        ,
			IntraNavigatorState aState      ,
			ImgContext          aImgContext ,
			MainImageFrame      anImageFrame ,
			XRayModule          aModule ,
			CPatient            aCPatient  ,
			CUser               aCUser     ,
			LinkedList<CDecodedImage> listOfImages ,
			STLSplitter			m_STLSplitter, boolean m_SmileDesign ) {
		// Modal dialog titled with the print-editor label.
		super(aOwner, ResImg.L_PRINT_EDITOR, true, false);

		m_Owner        	  = aOwner;
		m_Module   	= aModule;
		m_ClientWS     	  = aClientWS;
		m_BaseProxy    	  = aBaseProxy; 
		m_ImagingProxy 	  = aImgProxy;
		m_DentalRecordServices = aDentalRecordServices;
		m_CLocalSettings  = aCLocalSettings;
		m_DICOMMode       = aDICOMMode;
		m_App             = aApp;
		m_IntraNavigatorState 	= aState;
		m_ImgContext   	  = aImgContext;
		m_MainImageFrame  = anImageFrame;
		m_CPatient 		  = aCPatient;
		m_CUser    		  = aCUser;
		this.m_STLSplitter	  = m_STLSplitter;	
		this.m_SmileDesign 	  = m_SmileDesign;

		// The DICOM page is 254 × 355.6 mm, which is 10 × 14 inches, with a 10 mm header band.
		if(m_DICOMMode) {
			m_PageWidth   = 254.0;
			m_PageHeight  = 355.6;
			m_PageSize    = 2;

			m_Orientation = 1;
			
			m_TopMargin    = 10.0; 
			m_BottomMargin = 10.0;
			m_LeftMargin   = 10.0;
			m_RightMargin  = 10.0;
			// no footer in Dicom
			m_HeaderHeight = 10.0;
			// The footer keeps a 10 mm height even though it is hidden, so arrangeFrame still
			// reserves it.
			m_FooterHeight = 10.0;
			
			m_ShowFooter = false;
			m_ShowHeader = true;
		}
		else {
			m_PageWidth   = 297.0;
			m_PageHeight  = 210.0;
			m_PageSize    = 2;
			
			m_Orientation = 1;
			
			m_TopMargin    = 10.0; 
			m_BottomMargin = 10.0;
			m_LeftMargin   = 10.0;
			m_RightMargin  = 10.0;
			m_HeaderHeight = 25.4;
			m_FooterHeight = 25.4;
			
			m_ShowFooter = true;
			m_ShowHeader = true;
		}

		// Subclass keeps the overview at its minimum height while letting BoxLayout stretch it
		// horizontally: preferred width 1000, maximum 2000.
		m_OverviewPopup = new ImgOverviewPanel2(m_App    ,
				m_IntraNavigatorState ,
				this , null , true, true, m_SmileDesign
				) {
			@Override
			public Dimension getMaximumSize() {
				Dimension lDim = new Dimension(m_MinimumSize);
				lDim.width = 2000;
				return lDim;
			}

			@Override
			public Dimension getPreferredSize() {
				Dimension lDim = new Dimension(m_MinimumSize);
				lDim.width = 1000;
				return lDim;
			}
		};
		// Starts empty; images appear only when the context has already loaded them.
		m_OverviewPopup.clearImages();

		createGUI();
		// The dialog takes the owner frame's size and is centred over it.
		Dimension lScreen = m_Owner.getSize();
		Rectangle lRec = new Rectangle(0 , 0 , lScreen.width , lScreen.height );
		setSize(lScreen);
		setLocationRelativeTo(m_Owner);
		setResizable(true);

		if( m_ImgContext != null && m_ImgContext.imagesLoaded() ) {
			m_OverviewPopup.setImages(m_ImgContext, true);
		}
		
		// Three ways to seed page one. An explicit image list becomes objects offset diagonally;
		// an empty main viewer shows the overview for picking; otherwise the main viewer's
		// arrangement is copied.
		if(listOfImages != null && !listOfImages.isEmpty()) {
			int pos = 0;
			for(CDecodedImage dcm : listOfImages) {
				// Each LayoutObject starts at its default position, then moves 30 mm right and
				// down per earlier image: 0, 30, 60 mm for the first three.
				LayoutObject lo = new LayoutObject(dcm, this);
				
				lo.m_ShowAnnotations   = m_MainImageFrame.isShowAnnotations();
				lo.m_ShowMeasurements  = m_MainImageFrame.isShowMesurements();
				
				// offset so they do not overlap
				lo.m_X += pos;
				lo.m_Y += pos;
				// The crop rectangle covers the whole image in pixels, so width and height derive
				// from the full image at the current scale.
				lo.m_CropRec = new Rectangle2D.Double(0 , 0, dcm.getWidth(), dcm.getHeight());

				// Called before adding, so the new object snaps against objects already on the
				// page.
				lo.checkPosition(m_Layout);
				
				m_Layout.add(lo);
				pos+= 30;
			}
			
			
			m_OverviewPopup.setVisible(false);
			m_ButtonShowOverview.setSelected(false);
		}
		else if(m_MainImageFrame.getImageList().isEmpty()) {
			m_OverviewPopup.setVisible(true);
			m_ButtonShowOverview.setSelected(true);
		}
		else {
			m_OverviewPopup.setVisible(false);
			m_ButtonShowOverview.setSelected(false);
				
			// Horizontal stretch passed to arrangeFrame so the screen panel's shape matches the
			// printable area. With 277 × 159.2 mm printable and a 1000 × 600 px panel: (277 /
			// 159.2) × (600 / 1000) ≈ 1.044. Study mode uses the template default instead.
			Dimension d = m_MainImageFrame.m_ImagePanel.getSize();
			double aspectRatio = ((m_PageWidth-m_LeftMargin-m_RightMargin) / (m_PageHeight-m_FooterHeight-m_HeaderHeight)) * ((double)d.height/(double)d.width);
			if(m_MainImageFrame.isInStudyMode()) {
				aspectRatio = CTemplate.getDefaultAspectRatio(); 
			}
			
			// check if main image frame has all the same type
			LinkedList<CDecodedImage> list = new LinkedList<>();
			for(CDecodedImage dec : m_MainImageFrame.getImageList()) {
				if(dec != null) {
					list.add(dec);
				}
			}
			// With more than one image type, resolution -1 switches off the millimetre
			// normalisation in arrangeFrame.
			int numImageTypes = CDecodedImage.getNumImageTypes(list);
			double resFactor_mm_per_pixel = m_MainImageFrame.getMaxPixelSize_mm();

			if(numImageTypes > 1) { // no type check if various type
				resFactor_mm_per_pixel = -1;
			}
			
			// If any control is not showing, the whole arrangement is skipped and only the last
			// showing image is added, through imageDblClicked.
			boolean isAllShown = true;
			ImageControl lastShowing = null;
			for(ImageControl imageControl : m_MainImageFrame.m_ImageControls) {
				// ignore invisible images
				if(!imageControl.isShowing()) {
					isAllShown = false;
				}
				else {
					lastShowing = imageControl;
				}
			}
			if(isAllShown) {
				// if all images are shown, set the original layout from the main frame
				arrangeFrame(aspectRatio, resFactor_mm_per_pixel, 0, 0, m_MainImageFrame.m_UsePrintCrop);
			}
			else if(lastShowing != null){ // otherwise start from the last shown image
				imageDblClicked(lastShowing.getImageView().getViewImage());
			}
		}
		
		// Each call adds three fresh objects to m_Layout; resizeHeaderAndFooter then places all
		// six.
		resetHeader();
		resetFooter();
		
		resizeHeaderAndFooter();
		
		// Subtracts the six header and footer objects.
		System.out.println("ImgPrintEditor:incoming images:"+(m_Layout.size()-6)); // already 6 text boxes
		// read the existing layouts
		readLayouts();

		// thread to check for drag and drop and update the thumbnail
		thumbUpdater = new Thread (new Runnable() {public void run()
		{try {
			// Runs for the dialog's lifetime, polling every 2 seconds but comparing layouts only
			// while the pages panel is showing.
			while(true){
				if(m_PagesPanel.isShowing()) {
					// The first pass takes a snapshot and compares against it, so it finds no
					// change.
					if(lastlist == null) {
						lastlist = new LinkedList<LayoutObject>();
						for(LayoutObject lo : m_Layout) {
							lastlist.add((LayoutObject)lo.clone());
						}
					}
					boolean changed = checkForLayoutChanges();
					// During a drop onto a thumbnail, or while another render holds
					// cancelUpdateFlag, the pending waiter is interrupted and the snapshot
					// refreshed, so the change is not rendered mid-drop or twice.
					if(changed && (editorPane.m_Dropping || cancelUpdateFlag )) {
						// cancel existing update thread
						if(updateWaiter != null) {
							updateWaiter.interrupt();
						}
						updateWaiter = null;
						changed = false;
						lastlist = new LinkedList<LayoutObject>();
						for(LayoutObject lo : m_Layout) {
							lastlist.add((LayoutObject)lo.clone());
						}
					}
					// A detected change refreshes the snapshot and raises waitingToUpdateFlag; a
					// new waiter starts only when none exists, so at most one waits at a time.
					if(changed) {
						// start thread that updates the thumbnail once changes have settled
						
						lastlist = new LinkedList<LayoutObject>();
						for(LayoutObject lo : m_Layout) {
							lastlist.add((LayoutObject)lo.clone());
						}
						waitingToUpdateFlag = true;
						if(updateWaiter == null) {
							updateWaiter = new Thread (
									new Runnable() {public void run()
									{try {
										// Sleeps in 1 s steps until a poll finds no new change and
										// clears waitingToUpdateFlag, so the thumbnail is
										// re-rendered roughly 1 to 3 seconds after editing stops.
										while(true){
											if(cancelUpdateFlag) {
												updateWaiter = null;
												return;
											}
											if(!waitingToUpdateFlag) {
												break;
											}
											Thread.sleep(1000);
										}
										try {
											// A failed render logs and clears the screen pane's
											// painting flag in case the exception left it raised.
											updateCurrentThumbnail();
										} catch (Exception e) {
											e.printStackTrace(System.out);
											if(editorPane.m_Painting) {
												editorPane.m_Painting = false;
											}
 										}
										updateWaiter = null;
									}
									catch (Exception ex) {
										System.out.println("ImgPrintEditor:updateWaiter:interrupted:"+ex);
									}
									}});
							// Low priority keeps thumbnail rendering behind UI work.
							updateWaiter.setPriority(Thread.MIN_PRIORITY);
							updateWaiter.start();
						}
					}
					else {
						waitingToUpdateFlag = false;
					}
					Thread.sleep(2000);
				}
				else {
					Thread.sleep(2000);
				}
			}
		}catch (Exception ex) {
			// onOK and onCancel interrupt the thread, which ends the loop here.
			if(ex instanceof InterruptedException) {
				System.out.println("ImgPrintEditor:thumbUpdater:interrupted:"+ex);
			}
			else {
				ex.printStackTrace(System.out);
			}
		}
		}});
		thumbUpdater.setPriority(Thread.MIN_PRIORITY);
		thumbUpdater.start();	
		
		// Page Up and Page Down switch pages while the dialog is showing. The dispatcher is
		// registered with the global focus manager, so the first key press after the dialog is
		// gone unregisters it.
		final KeyEventDispatcher  dispatcher = 
				new KeyEventDispatcher() {
			public boolean dispatchKeyEvent(KeyEvent e) {
					if(e.getID() == KeyEvent.KEY_PRESSED) {
						if(isShowing()) {
							if(e.getKeyCode() == KeyEvent.VK_PAGE_UP) {
								onPrevPage();
								return true;
							}
							else if(e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
								onNextPage();
								return true;
							}
						}
						else {
							System.out.println("ImgPrintEditor:keyEventDispatcher:removing");
							KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
						}
					}
					// Returning false lets other keys reach their components normally.
					return false;
				}
			};
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);		
	}
	
	// finds the images in the layout and checks for a radiological finding for each
	// if found, add a textbox centred on the image at 20% of its height
	public void addRadiologicalFindingsToLayout() {
		// Iterates a copy because addCustomTextLayoutObject appends to m_Layout. Each new box also
		// becomes the selection, so the last box added stays selected.
		try {
			// copy list to avoid ConcurrentModification
			LinkedList<LayoutObject> listCopy = new LinkedList<>(m_Layout);
			
			// iterate over copy for adding
			for(LayoutObject o : listCopy) {
				CDecodedImage dec = o.m_Image;
				if(dec != null) {
					String findingsText = getRadiologicalFindings(dec.getCImage());
					// Boxes are centred horizontally on the image and placed a fifth of the way
					// down it. Image at x 50, width 100 with a box width of 55.4 gives x = 50 + 50
					// − 27.7 = 72.3; image y 40, height 120 gives y = 64.
					if(findingsText != null && findingsText.trim().length() > 0) {
						// create a new textbox
						LayoutObject findings = addCustomTextLayoutObject(findingsText);
						// move to 20%
						findings.m_X = o.m_X + (o.m_Width / 2.0) - (findings.m_Width / 2.0);
						findings.m_Y = o.m_Y + (o.m_Height / 5.0);
					}
				}
			}
		}
		catch (Exception ex) {
			RxLogWriter.writeLogMsg("ImgPrintEditor: addRadiologicalFindingsToLayout: exception: ", ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * check if anything in the layout has changed, for the thumbnail thread
	 * @return	true if anything has changed
	 */
	private boolean checkForLayoutChanges() {
		// compares size and each entry with the last copy
		boolean changed = false;
		// Compares index by index using equals against the clones in lastlist. A size difference
		// or a moved object counts as a change, and so does reordering.
		int size = m_Layout.size();
		if(lastlist == null) {
			return false;
		}
		if(size != lastlist.size()) {
			changed = true;
		}
		else {
			for(int i=0; i< size; i++) {
				LayoutObject olo = lastlist.get(i);
				LayoutObject nlo = m_Layout.get(i);
				if(!olo.equals(nlo)) {
					changed = true;
					break;
				}
			}
		}
		return changed;
	}

	/**
	 * sets up the header
	 */
	protected void  resetHeader() {
		// Old header objects are removed before new ones are created, so repeated calls do not
		// leave stale slots in m_Layout.
		if(m_DICOMMode) {
			m_HeaderHeight = 10;
			if( header1 != null && m_Layout.contains(header1)) {
				m_Layout.remove(header1);
			}
			if( header2 != null && m_Layout.contains(header2)) {
				m_Layout.remove(header2);
			}
			if( header3 != null && m_Layout.contains(header3)) {
				m_Layout.remove(header3);
			}
			header1 = new LayoutObject((CDecodedImage)null, this);
			header2 = new LayoutObject((CDecodedImage)null, this);
			header3 = new LayoutObject((CDecodedImage)null, this);
			
			m_Layout.add(header1);
			m_Layout.add(header2);
			m_Layout.add(header3);

			// Codes: name, free text, birth date, free text, id. Each value is followed by its
			// custom text and a space, so the first line reads the name, a comma and the birth
			// date, and after the break the second reads "ID" then the id.
			header1.m_TextBoxContents = new int[] {11 , 0 , 13, 0 , 12};
			header1.m_CustomTexts = new String[] {"," , "" , "" , "ID" , ""};
			header1.m_TextBoxLineBreaks = new boolean[] {false, false, true, false, false};
			// SwingConstants.LEFT is 2, which TextPositionSelection and paintInner treat as the
			// inside-top-left slot.
			header1.m_TextBoxPos = new int[]{SwingConstants.LEFT ,SwingConstants.LEFT ,SwingConstants.LEFT,SwingConstants.LEFT,SwingConstants.LEFT};
			// Small plain white text without fill, readable on the black DICOM page.
			header1.m_Font = header1.m_Font.deriveFont(Font.PLAIN, 10f);
			header1.m_Background = null;
			header1.m_Foreground = Color.WHITE;
			
			header1.m_Editable = m_EditableHeader;
			header2.m_Editable = m_EditableHeader;
			header3.m_Editable = m_EditableHeader;
		}
		else {
			// header should be full height and filled
			m_HeaderHeight = 25.4;
			
			if (header1 != null && m_Layout.contains(header1)) { m_Layout.remove(header1); }
			if (header2 != null && m_Layout.contains(header2)) { m_Layout.remove(header2); }
			if (header3 != null && m_Layout.contains(header3)) { m_Layout.remove(header3); }

			header1 = new LayoutObject((CDecodedImage)null, this);
			header2 = new LayoutObject((CDecodedImage)null, this);
			header3 = new LayoutObject((CDecodedImage)null, this);

			m_Layout.add(header1);
			m_Layout.add(header2);
			m_Layout.add(header3);

			// Code 15 makes paintInner draw the client logo; header3 uses code 14 for the other
			// logo. LEFT (2) and RIGHT (4) place them inside the top left and top right of their
			// slots.
			header1.m_TextBoxContents[0] = 15;
			header1.m_TextBoxPos = new int[]{SwingConstants.LEFT};

			//NAME: --PATIENT DATA-- DOB: ... ID:...
			header2.m_TextBoxContents = new int[] {11 , 0 , 13, 0 , 12};
			// Produces three centred lines: the name, then "DOB:" with the date, then "ID:" with
			// the id, because free-text code 0 contributes only its custom text.
			header2.m_CustomTexts = new String[] {"" , "DOB:" , "" , "ID:" , " "};
			header2.m_TextBoxLineBreaks = new boolean[] {true, false, true, false, false};
			// Position 12 is the centre slot.
			header2.m_TextBoxPos = new int[]{12 ,12 ,12,12,12};
			header2.m_Font = header2.m_Font.deriveFont(Font.BOLD, 16f);
			header2.m_Background = null;

			header3.m_TextBoxContents[0] = 14;
			header3.m_TextBoxPos = new int[]{SwingConstants.RIGHT};
			header1.m_Editable = m_EditableHeader;
			header2.m_Editable = m_EditableHeader;
			header3.m_Editable = m_EditableHeader;
		}
		// These tags let setCurrentPageFromStored reassign header1..3 after a template reload.
		header1.m_HeaderPos = 1;
		header2.m_HeaderPos = 2;
		header3.m_HeaderPos = 3;
	}
	/**
	 * sets up the footer
	 */
	protected void resetFooter() {
		if(m_DICOMMode) {
			// footer is hidden in DICOM mode
			m_FooterHeight = 10;
			// DICOM pages get three empty footer objects and the band is hidden.
			m_ShowFooter = false;
			
			if (footer1 != null && m_Layout.contains(footer1)) { m_Layout.remove(footer1); }
			if (footer2 != null && m_Layout.contains(footer2)) { m_Layout.remove(footer2); }
			if (footer3 != null && m_Layout.contains(footer3)) { m_Layout.remove(footer3); }

			footer1 = new LayoutObject((CDecodedImage)null, this);
			footer2 = new LayoutObject((CDecodedImage)null, this);
			footer3 = new LayoutObject((CDecodedImage)null, this);

			m_Layout.add(footer1);
			m_Layout.add(footer2);
			m_Layout.add(footer3);
		}
		else {
			m_FooterHeight = 25.4;
			
			if(footer1 != null && m_Layout.contains(footer1)) { m_Layout.remove(footer1); }
			if(footer2 != null && m_Layout.contains(footer2)) { m_Layout.remove(footer2); }
			if(footer3 != null && m_Layout.contains(footer3)) { m_Layout.remove(footer3); }

			footer1 = new LayoutObject((CDecodedImage)null, this);
			footer2 = new LayoutObject((CDecodedImage)null, this);
			footer3 = new LayoutObject((CDecodedImage)null, this);

			m_Layout.add(footer1);
			m_Layout.add(footer2);
			m_Layout.add(footer3);
			
			// Code 16 makes paintInner draw the footer image scaled into the slot.
			footer1.m_TextBoxContents[0] = 16;
			footer1.m_Editable = m_EditableFooter;
			footer2.m_Editable = m_EditableFooter;
			footer3.m_Editable = m_EditableFooter;
		}
		// Tags let setCurrentPageFromStored find the footer objects again.
		footer1.m_FooterPos = 1;
		footer2.m_FooterPos = 2;
		footer3.m_FooterPos = 3;
	}

    private void resizeHeaderAndFooter() {

        // Splits the printable width into thirds. On A4 landscape (297 − 10 − 10) / 3 ≈ 92.33 mm,
        // so slots start at x 10, 102.33 and 194.67 mm.
        double hl = (m_PageWidth - m_LeftMargin - m_RightMargin) / 3;

        if (header1 != null) {
            header1.m_X = m_LeftMargin;
            header1.m_Y = m_TopMargin;
            header1.m_Width = hl;
            header1.m_Height = m_HeaderHeight;
        }

        if (header2 != null) {
            header2.m_X = m_LeftMargin + hl;
            header2.m_Y = m_TopMargin;
            header2.m_Width = hl;
            header2.m_Height = m_HeaderHeight;
        }

        if (header3 != null) {
            header3.m_X = m_LeftMargin + hl + hl;
            header3.m_Y = m_TopMargin;
            header3.m_Width = hl;
            header3.m_Height = m_HeaderHeight;
        }

        if (footer1 != null) {
            footer1.m_X = m_LeftMargin;
            // Footers sit directly above the bottom margin: 210 − 10 − 25.4 = 174.6 mm on A4
            // landscape.
            footer1.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer1.m_Width = hl;
            footer1.m_Height = m_FooterHeight;
        }

        if (footer2 != null) {
            footer2.m_X = m_LeftMargin + hl;
            footer2.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer2.m_Width = hl;
            footer2.m_Height = m_FooterHeight;
        }
        if (footer3 != null) {
            footer3.m_X = m_LeftMargin + hl + hl;
            footer3.m_Y = m_PageHeight - m_BottomMargin - m_FooterHeight;
            footer3.m_Width = hl;
            footer3.m_Height = m_FooterHeight;
        }
    }

    // Places the images of the main frame onto the page, keeping their arrangement on screen.
    public void arrangeFrame(double screendpi, double dpi, int topSpace, int bottomSpace, boolean cropped) {
        // Copies the main viewer's arrangement in three passes over its image controls. Pass one
        // measures each box relative to the panel and finds the tightest fit scale. Pass two
        // renders each image to learn its painted size, aligns it in its box and tracks the
        // bounding box. Pass three fits that box into the printable area and creates
        // LayoutObjects. screendpi stretches x coordinates; dpi is a pixel size in mm, or -1 to
        // skip normalisation.
        int rectangleCount = m_MainImageFrame.m_ImageControls.size();

        Dimension size = m_MainImageFrame.m_ImagePanel.getSize();
        Point p = m_MainImageFrame.m_ImagePanel.getLocationOnScreen();

        Rectangle rectangles[] = new Rectangle[rectangleCount];
        Rectangle viewshapes[] = new Rectangle[rectangleCount];

        double scale = 1.0;

        int tmpc = 0;
        for (ImageControl ic : m_MainImageFrame.m_ImageControls) {
            ImageView iv = ic.getImageView();
            CDecodedImage di = null;
            if (iv != null && (di = iv.getViewImage()) != null) {

                Point pt = new Point(ic.getLocationOnScreen());
                pt.x -= p.x;
                pt.y -= p.y;
                // Only x is stretched, by the aspect factor the caller computed; int truncation
                // applies.
                pt.x *= screendpi;

                Dimension is = new Dimension(ic.getSize());
                is.width *= screendpi;

                // Trims 2 px from each side of the control box.
                pt.x += 2;
                pt.y += 2;
                is.width -= 4;
                is.height -= 4;

                // The index advances only for controls with an image, so rectangles and viewshapes
                // are packed; later passes skip the same controls to stay aligned.
                rectangles[tmpc++] = new Rectangle(pt.x, pt.y, is.width, is.height);

                BufferedImage sourceImage = null;
                if (cropped) {
                    sourceImage = di.getCropImage(false);
                } else {
                    sourceImage = di.getDisplayImage(false);
                }

                double w = sourceImage.getWidth();
                double h = sourceImage.getHeight();
                double factor = -1;

                // Images with pixels finer than dpi are shrunk by the ratio so all count at a
                // common resolution. Pixel 0.05 mm against dpi 0.1 gives factor 0.5, so a 2000 px
                // wide image counts as 1000.
                if (dpi > 0) {
                    double dpisize = di.getCImage().getPixelSize_mm();

                    if (dpisize > 0 && dpisize < dpi) {
                        factor = dpisize / dpi;
                        if (factor > 0.001) {
                            w = (int) (w * factor);
                            h = (int) (h * factor);
                        }
                    }
                }

                // Fit scale of the image into its box. The running minimum starts at 1.0, so scale
                // never exceeds 1.
                double tempscale = Math.min((double) is.width / w, (double) is.height / h);

                if (tempscale > 0 && tempscale < scale) {
                    scale = tempscale;
                }
            }
        }

        // Inverted, the factor maps box coordinates up to image pixel units: a tightest fit of
        // 0.25 multiplies every box by 4.
        scale = 1.0 / scale;

        // Bounding box of placed images in scaled units; the minima start at 4095.
        int min_x = 4095;
        int min_y = 4095;

        int max_x = 0;
        int max_y = 0;

        tmpc = 0;
        for (ImageControl ic : m_MainImageFrame.m_ImageControls) {
            ImageView iv = ic.getImageView();
            CDecodedImage di = null;
            if (iv != null && (di = iv.getViewImage()) != null) {

                Rectangle r = rectangles[tmpc];

                r.x *= scale;
                r.y *= scale;
                r.width *= scale;
                r.height *= scale;

                int mx = iv.getAlignmentX();
                int my = iv.getAlignmentY();

                boolean ann = iv.getShowAnnotationsMode();
                boolean mes = iv.getShowMeasurementsMode();

                ImageView dv = new ImageView(di);

                dv.setShowAnnotationsMode(iv.getShowAnnotationsMode());
                dv.setShowMeasurementsMode(iv.getShowMeasurementsMode());

                dv.updateImplants((iv.getImplants()));

                // The painted rendering includes annotations, measurements and implants as chosen
                // on screen, and its size becomes the view shape.
                BufferedImage imgx = ImagePaintTools.getPaintedImage(di, dv, dpi, 12, false, cropped, !m_DICOMMode, false);

                int w = imgx.getWidth();
                int h = imgx.getHeight();

                viewshapes[tmpc] = new Rectangle(0, 0, w, h);

                tmpc++;

                int mmx = 0;
                int mmy = 0;

                // alignment 1 keeps the image at the start, 2 at the end, anything else centers it
                if (r.width > w) {
                    if (mx == 1) {
                        mmx = 0;
                    } else if (mx == 2) {
                        mmx = r.width - w;
                    } else {
                        // Centring example: box width 800 with image width 600 gives an offset of
                        // 100 on each side.
                        mmx = (r.width - w) / 2;
                    }
                }

                if (r.height > h) {
                    if (my == 1) {
                        mmy = 0;
                    } else if (my == 2) {
                        mmy = r.height - h;
                    } else {
                        mmy = (r.height - h) / 2;
                    }
                }

                r.x += mmx;
                r.y += mmy;

                // Grows the bounding box from each placed image's top-left and its painted
                // bottom-right.
                if (r.x < min_x) {
                    min_x = r.x;
                }

                if (r.y < min_y) {
                    min_y = r.y;
                }

                int ix = r.x + imgx.getWidth();
                int iy = r.y + imgx.getHeight();

                if (ix > max_x) {
                    max_x = ix;
                }

                if (iy > max_y) {
                    max_y = iy;
                }
            }
        }

        int w = (int) (((double) size.width * screendpi) * scale);
        int h = (int) (((double) size.height) * scale);

        // These steps reduce to w = max_x − min_x and h = max_y − min_y; the panel size cancels
        // out.
        int max_dx = w - (max_x - min_x);
        int max_dy = h - (max_y - min_y);

        max_x = w - max_dx;
        max_y = h - max_dy;

        w = max_x;
        h = max_y;

        // Adds 4 units of slack plus the requested top and bottom spaces.
        w += 4;
        h += topSpace + bottomSpace + 4;

        double _sc1 = (m_PageWidth - m_LeftMargin - m_RightMargin) / w;
        double _sc2 = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight) / h;

        // _scp converts bounding pixels to millimetres, and _sc fits that block into the printable
        // area keeping its aspect ratio. 4000 × 2000 px at 0.1 mm is 400 × 200 mm; into 277 ×
        // 139.2 mm, _sc = min(0.6925, 0.696) = 0.6925.
        double _scp = m_MainImageFrame.getMaxPixelSize_mm();

        double _sc = Math.min((m_PageWidth - m_LeftMargin - m_RightMargin) / ((double) w * _scp), (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight)
                / (h * _scp));

        // Centres the block: x rest (277 − 277) / 2 = 0 and y rest (139.2 − 138.5) / 2 = 0.35 mm
        // in the example.
        double _x_rest = (m_PageWidth - m_LeftMargin - m_RightMargin - w * _scp * _sc) / 2.0;
        double _y_rest = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight - h * _scp * _sc) / 2.0;

        tmpc = 0;
        for (ImageControl ic : m_MainImageFrame.m_ImageControls) {
            ImageView iv = ic.getImageView();
            if (iv != null && iv.getViewImage() != null) {
                Rectangle r = rectangles[tmpc];

                // Shifts each box so the bounding box starts at zero, then adds the top space.
                r.x -= min_x;
                r.y -= min_y;

                r.y += topSpace;

                Rectangle v = viewshapes[tmpc];
                tmpc++;

                // Objects are appended to the current page, in the order of the main viewer's
                // controls.
                LayoutObject lo = new LayoutObject(iv.getViewImage(), this);
                m_Layout.add(lo);

                double W = v.getWidth() * _scp * _sc;
                double H = v.getHeight() * _scp * _sc;
                double _ww = w;

                Rectangle rv = null;
                // Cropped mode takes the image's own crop rectangle and marks it as existing, so
                // later crop toggling shifts the origin correctly.
                if (cropped) {
                    rv = lo.m_Image.getCropRectangle();
                    lo.m_ExistingCrop = true;
                } else {
                    rv = new Rectangle(0, 0, v.width, v.height);
                }

                lo.m_CropRec = new Rectangle2D.Double(rv.x, rv.y, rv.width, rv.height);

                // Size in mm of the crop region at scale 1; the scale below stretches it to the
                // target W by H.
                double _rw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth();
                double _rh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight();

                // Positions in mm: left margin plus scaled offset plus centring rest; y also skips
                // the top margin and header band.
                lo.m_X = m_LeftMargin + _scp * r.x * _sc + _x_rest;
                lo.m_Y = _scp * r.y * _sc + m_TopMargin + m_HeaderHeight + _y_rest;

                double _scx = W / _rw;
                double _scy = H / _rh;

                // The larger ratio makes the image cover the target box in both directions.
                lo.m_Scale = Math.max(_scx, _scy);

                // Same formula that setSelected and paintInner use: crop pixels × pixel size ×
                // scale.
                double _nw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth() * lo.m_Scale;
                double _nh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight() * lo.m_Scale;

                lo.m_Width = _nw;
                lo.m_Height = _nh;

                lo.m_ShowAnnotations = ic.getImageView().getShowAnnotationsMode();
                lo.m_ShowMeasurements = ic.getImageView().getShowMeasurementsMode();
            }
        }
    }

    @Override
    public void onCancel() {

        // Interrupts both background threads; a sleeping thread then leaves its loop, and clear()
        // drops the references they read.
        if (thumbUpdater != null) {
            thumbUpdater.interrupt();
        }

        if (updateWaiter != null) {
            updateWaiter.interrupt();
        }

        clear();

        dispose();
    }

    @Override
    public void onOK() {

        if (thumbUpdater != null) {
            thumbUpdater.interrupt();
        }

        if (updateWaiter != null) {
            updateWaiter.interrupt();
        }

        clear();

        dispose();
    }

    /**
     * Releases the decoded pixel data of m_Images and nulls nearly every field, so the disposed
     * dialog keeps no images, proxies or panels. Any later call that reaches m_Layout or the panes
     * meets null.
     */
    private void clear() {

        for (CDecodedImage di : m_Images) {
            di.setImage(null);
        }

        if (m_Selected != null) {
            m_Selected.m_Image = null;
        }

        if (m_ContentPanel != null) {
            m_ContentPanel.m_ContentTable = null;
            m_ContentPanel.m_Selected = null;
            m_ContentPanel.m_TableModel = null;
        }

        lastlist = null;
        m_OverviewPopup = null;
        m_ImgContext = null;
        m_MainImageFrame = null;

        m_IntraNavigatorState = null;
        m_DentalRecordServices = null;
        m_Layout = null;
        m_Layouts = null;
        m_Selected = null;
        m_ContentPanel = null;
        m_ContentTable = null;
        m_InnerProperties = null;
        m_ShowTextBox = null;
        m_SetForAll = null;
        m_ProgressMonitor = null;
        m_ObjectPanel = null;
        m_ObjectLabel = null;
        m_TextPositionPane = null;
        m_TextPositionLabel = null;
        m_NotCalibratedLabel = null;
        m_InnerProperties = null;
        m_Selected = null;
        m_ScaleCombo = null;
        snapToEdges = null;
        snapToObjects = null;
        scaleWithBox = null;
        m_PagesPanel = null;
        m_PageThumbnails = null;
        m_PageScroll = null;
        editorPane = null;
        editorPane2 = null;
        editorPane3 = null;
        posact = null;
        m_BorderAction = null;
        m_AlphaSlider = null;
        m_AlphaLabel = null;
        bgcolor = null;
        fgcolor = null;
        m_ContentTable = null;
        m_SetForAll = null;
        m_ShowTextBox = null;
        m_ProgressMonitor = null;
        m_EditorScroll = null;
        m_ContentPanel = null;

        m_Owner = null;
        m_XField = null;
        m_YField = null;
        m_WField = null;
        m_HField = null;
        m_BorderWField = null;
        m_BorderHField = null;
        m_BorderRField = null;
        m_ClientWS = null;
        m_CLocalSettings = null;
        m_BaseProxy = null;
        m_ImagingProxy = null;
        m_DentalRecordServices = null;
        m_IntraNavigatorState = null;
        m_App = null;
        m_OverviewPopup = null;
        m_ImgContext = null;
        m_MainImageFrame = null;
        ofont = null;
        m_Module = null;
        m_CPatient = null;
        m_CUser = null;
        m_ButtonShowOverview = null;
        m_ButtonPrintSetup = null;
        m_ButtonPrint = null;
        m_ButtonSavePrint = null;
        m_ButtonCrop = null;
        m_ButtonAddTextBox = null;
        m_ButtonAddToothgraphics = null;
        m_ButtonAddPage = null;
        m_ButtonNextPage = null;
        m_ButtonPrevPage = null;
        m_ButtonShowAnnotations = null;
        m_ButtonShowMeasurements = null;
        m_ButtonShowPages = null;
        m_ButtonSave = null;
        m_ButtonSelect = null;
        m_ButtonDelete = null;
        m_ButtonZoomIn = null;
        m_ButtonZoomOut = null;
        m_ButtonZoomToFit = null;
        m_ButtonClose = null;
        m_ButtonExport = null;
    }
    
    
    /**
     * @parameter s		String to wrap
     * @parameter g		Graphics object to calculate string width
     * @parameter max	maximum line width
     * @parameter breakAtSpace	indicates, that string shoud be wrapped in last space before max width is reached
     */
    private String [] lineWrap(String s, Graphics g, int max, boolean breakAtSpace) {
    	// Splits s into lines narrower than max pixels. Walking character by character, once the
    	// run from startOffset to p reaches max it cuts at the last recorded space, dropping that
    	// space, or just before p without one. For "hello big world" where ten characters reach
    	// max, it emits "hello big" then "world".
    	FontMetrics fm = g.getFontMetrics();
    	
    	// Text narrower than max returns unchanged as a single line.
    	if (fm.stringWidth(s) >= max) {
        	char [] chars = s.toCharArray();
        	int p = 0;
        	LinkedList<String> contentTokens = new LinkedList<String>();
        	int startOffset = 0;
        	int lastSpaceOffset = -1;
        	while (true) {
        		if (p > 0) {
		    		if (fm.stringWidth(s.substring(startOffset, p)) >= max) {
		    			// lastSpaceOffset must be above 0, so a space at index 0 is never used as
		    			// a break point.
		    			if (lastSpaceOffset > 0 && breakAtSpace) {
		    				contentTokens.add(s.substring(startOffset, lastSpaceOffset).trim());
		    				startOffset = lastSpaceOffset+1;
		    				lastSpaceOffset = -1;
		    			}
		    			else {
		    				contentTokens.add(s.substring(startOffset, p));
		    				startOffset = p;
		    			}
		    		}
        		}
        		
        		if (Character.isWhitespace(chars[p])) {
    				if (p < 1) {
    					// First char is a space, don't ignore
    					lastSpaceOffset = p;
    				}
    				else if (!Character.isWhitespace(chars[p-1])) {
    					// Of several spaces in a row only the first is recorded
    					lastSpaceOffset = p;
    				}    				
    			}
        		
        		
        		p++;
        		if (p >= chars.length)
        			break;
        	}
        	// The remainder after the last cut becomes the final line.
        	if (startOffset < chars.length)
        		contentTokens.add(s.substring(startOffset, chars.length));
        	
        	return contentTokens.toArray(new String[0]);
    	}
    	
    	return new String [] { s };
    }
    
    private void resetContentTable() {
    	// Remembers the selected row so the new model keeps the same row highlighted.
    	int pos = m_ContentPanel.m_ContentTable.getSelectedRow();
		// The model is built from the selected object's contents, line-break and custom-text
		// arrays; editorPane listens to it so every edit repaints the page.
		editorPane.m_TableModel  = new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts);
		m_ContentPanel.setModel(editorPane.m_TableModel);
		editorPane.m_TableModel.addTableModelListener(editorPane);
		if (pos >= 0)
			m_ContentPanel.m_ContentTable.getSelectionModel().setSelectionInterval(pos, pos);
		m_ContentPanel.setSelected(m_Selected);
    }
    
    /**
     * Appends the value of content code ID for object o to s and returns the result, or returns s
     * unchanged when the value is missing. Image values come from o's image and patient values
     * from m_CPatient.
     */
    private String addPar(String s, int ID, LayoutObject o) {
   		CDecodedImage decImg 	= o.m_Image;
		final CImage cimg		= (decImg != null ? decImg.getCImage() : null);
		Double kv				= 0d;
		Double mA				= 0d;
		Double ms				= 0d;
		Double dap				= 0d;
		
		if (cimg != null) {
			int imageType = (int)cimg.getDoubleParam(1003);
			// Image types 2..5 keep their exposure values in the 11xx parameters
			if (imageType > 1 && imageType <= 5) {
				kv	= new Double(cimg.getDoubleParam(1100));
				mA	= new Double(cimg.getDoubleParam(1101));
				ms	= new Double(cimg.getDoubleParam(1102));
			}
			else {
				kv	= new Double(cimg.getDoubleParam(100));
				mA	= new Double(cimg.getDoubleParam(101));
				ms	= new Double(cimg.getDoubleParam(102));
			}
			dap = new Double(cimg.getDoubleParam(107));

			// A negative numeric parameter falls back to the matching string attribute; a parse
			// failure keeps the negative value, which the cases below then skip.
			try {
				if (kv < 0)
					kv 	= new Double(Double.parseDouble(cimg.getStringAttrib(CImage.AT_VOLTAGE)));
			}
			catch (Exception ex) {
			}

			try {
				if (mA < 0)
					mA 	= new Double(Double.parseDouble(cimg.getStringAttrib(CImage.AT_CURRENT)));
			}
			catch (Exception ex) {
			}

			try {
				if (ms < 0)
					ms 	= new Double(Double.parseDouble(cimg.getStringAttrib(CImage.AT_EXP_TIME)));
			}
			catch (Exception ex) {
			}

			try {
				if (dap < 0)
					dap = new Double(Double.parseDouble(cimg.getStringAttrib(CImage.AT_DAP)));
			}
			catch (Exception ex) {
			}
		}
		
		// One decimal for most values; exposure times under one second get three, so 0.016 prints
		// as 0.016, not 0.0.
		DecimalFormat formatSV = new DecimalFormat("0.0");
		DecimalFormat formatmS = new DecimalFormat("0.000");
		
    	// Codes without a case (0, 14, 15, 16) add nothing here; paintInner adds free text and
    	// draws logos itself.
    	switch (ID) {
    	case 1:
    		if (decImg != null)
    			s += RxTimeTools.formatDate(decImg.getCImage().getImageInfo().getImageDate());
    		break;
    	case 2:
    		if (decImg != null)
    			s += RxTimeTools.formatTime(decImg.getCImage().getImageInfo().getImageTime());
    		break;
    	case 3:
    		if (kv > 0)
    			s += formatSV.format(kv);
    		else
    			return s;
    		break;
    	case 4:
    		if (mA > 0)
    			s += formatSV.format(mA);
    		else
    			return s;
    		break;
    	case 5:
    		if (ms > 0) {
    			if (ms < 1.0)
	    			s += formatmS.format(ms);
    			else
	    			s += formatSV.format(ms);
    		}
    		else
    			return s;
    		break;
    	case 6:
    		// Without an image the value prints as 0.0. With an image and no positive DAP, the
    		// stack lookup is tried and nothing is added if it finds none.
    		if (dap > 0 || decImg == null)
    			s += formatSV.format(dap);
    		else {
    			Double dapStack = getStackDAP(decImg);
    			if (dapStack > 0) {
    				s += formatSV.format(dapStack);
    			}
    		}
    		break;
    	case 7:
    		// Scale as an integer percent: 1.5 prints 150.
    		if (decImg != null)
    			s += (int)(o.m_Scale*100.0);
    		break;
    	case 8:
    		if (decImg != null) {
    			String oText = decImg.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
    			if (oText != null && oText.length() > 0)
    				s += oText;
    		}
    		break;
    	case 9:
    		if (decImg != null) {
    			String t = decImg.getEvaluationText();
    			if (t != null && t.length() > 0) {
    				s += t;
    			}
    			break;
    		}
    		break;
    	case 10:
    		if (decImg != null) {
    			String diag = decImg.getCImage().getDiagnose();
    			if (diag != null && diag.length() > 0)
    				s += diag;
    		}
    		break;
    	case 11:
    		if (m_CPatient != null)
    			s += m_CPatient.getName(RxSettings.getGN(51, 0));
    		else
    			return s;
    		break;
    	case 12:
    		if (m_CPatient != null)
    			s += m_CPatient.getDispID(RxSettings.getGN(52, 0));
    		else
    			return s;
    		break;
    	case 13:
    		if (m_CPatient != null)
    			s += m_CPatient.getBirthDate();
    		else
    			return s;
    		break;
    	case 17:
    		// The ruler caption is the crop width in mm: 1000 px at 0.1 mm prints 100.0.
    		if (o.m_CropRec != null)
    			s += formatSV.format(o.m_CropRec.width * o.m_PixelSize_mm);
    		break;
    	case 18:
    		s += RxTimeTools.formatDate(RxTimeTools.getDateInt());
    		break;
    	case 19:
    		s += RxTimeTools.formatTime(RxTimeTools.getTimeInt());
    		break;
    	case 20:
    		if (m_CPatient != null)
    			s += m_CPatient.getAge();
    		else
    			return s;
    		break;
    	case 21:
    		if (m_CPatient != null) {
    			if (m_CPatient.getPerson().getGender() != null)
	    			s += UITools.getTextForCode(m_CPatient.getPerson().getGender(), ResResource.GENDER_CODES, ResResource.GENDER_STRINGS);
    		}
    		else
    			return s;
    		break;
    	case 22:
    		// A worklist accession number takes precedence. Otherwise the image attribute is
    		// returned on its own, replacing the prefix s instead of appending to it.
    		if (m_Module.m_WorklistEntry != null)
    			s += m_Module.m_WorklistEntry.getAccessionNumber();
    		else if (decImg != null) {
    			String accessionNumber = decImg.getCImage().getStringAttrib(CImage.AT_ACCESSION_NUMBER);
    			if (accessionNumber != null)
    				return accessionNumber;
    		}
    		else
    			return s;
    		break;
    	case 23:
    		// One-based page number, and below it the total page count.
    		s += (m_PageNumber+1);
    		break;
    	case 24:
    		s += (m_Pages.size());
    		break;
    	case 25:
    		if (decImg != null) {
    			int snapshotType = decImg.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE);
    			// Snapshot types below 1 use the image-type label; others use the snapshot
    			// description.
    			if (snapshotType < 1) {
	    			// The image type from the image info is used directly as an index into this
	    			// label array. Values 1 to 5 have a label; any other value yields a blank.
	    			String[] typeNames = new String[] { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
	    			int imgType = decImg.getCImage().getImageInfo().getImageType();
	    			s += (imgType >= 0 && imgType < typeNames.length) ? typeNames[imgType] : " ";
    				break;
    			}
    			else {
    				s += snapshotTypeToString(snapshotType);
    			}
    		}
    		break;
    	case 26:
    		if (decImg != null) {
    			double sliceThickness = decImg.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_THICKNESS);
    			if (sliceThickness > 0)
    				s += formatSV.format(sliceThickness);
    		}
    		break;
    	case 27:
    		if (decImg != null) {
    			double sliceIntersection = decImg.getCImage().getDoubleAttrib(CImage.AT_SNAPSHOT_DISTANCE);
    			if (sliceIntersection > 0)
    				s += formatSV.format(sliceIntersection);
    		}
    		break;
    	case 28:
    		if (m_CPatient != null) {
       			s += m_CPatient.getAttribString(106);
    		}
    		else
    			return s;
    		break;
    	case 29:
    		if (decImg != null) {
    			// Formats the image's tooth mask as a quadrant string; setting 100 selects the
    			// notation.
    			ToothMask tm = new ToothMask(decImg.getCImage().getImageInfo().getToothMask());
    			s += tm.makeQuadString(RxSettings.getGN(100, 0));
    		}
    		break;
    	default:
    		break;
    	}
    	return s;
    }
    
    /**
     * Looks up the dose area product of a stack image from the stack images in the local context
     * that share its stack attribute or, failing that, its study. Results are cached per image id.
     */
    private double getStackDAP(CDecodedImage img) {
		// Looks in the cache first; a cached 0.0 means an earlier search failed and is not
		// repeated.
		Double dapStack = m_StackDAPCache.get(img.getImageID());
		if (dapStack == null) {
			dapStack = new Double(0.0);
			
			// Only panoramic images are searched; any other type caches 0.0.
			if (img.getImageType() == CImage.TYPE_PAN) {
				String studyUID = img.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
				System.out.println("Finding DAP for STACK:" + studyUID);
				if (studyUID != null) {
					for (CDecodedImage decImg : m_ImgContext.getImages()) {
						if (decImg.getImageType() == CImage.TYPE_PAN) {
							String w = decImg.getCImage().getStringAttrib(CImage.AT_SMARTPAN_INSTANCE_UID);
							// The first panoramic image with the same instance uid and a positive
							// DAP wins. The numeric parameter is tried before the string
							// attribute.
							if (studyUID.equals(w)) {
								dapStack = new Double(decImg.getCImage().getDoubleParam(107));
								if (dapStack > 0)
									break;
								
								try {
									w = decImg.getCImage().getStringAttrib(CImage.AT_DAP);
									if (w != null)
										dapStack = new Double(Double.parseDouble(w));
								}
								catch (NumberFormatException ex) {
									
								}
								if (dapStack > 0)
									break;
							}
						}
					}
				}
				
				// Fallback: panoramic images of the same study, matched by study id.
				if (dapStack <= 0) {
					// Different approach. Check if image is part of a study, and if the stack is part of the same study

					if (img.getIsInStudy()) {
						CStudyImage thisStudy = img.getCStudy();
						
						for (CDecodedImage decImg : m_ImgContext.getImages()) {
							if (decImg.getImageType() == CImage.TYPE_PAN) {
								CStudyImage studyImg = decImg.getCStudy();

								if (studyImg != null && studyImg.getStudyImage().getStudyID() == thisStudy.getStudyImage().getStudyID()) {
									dapStack = new Double(decImg.getCImage().getDoubleParam(107));
									if (dapStack > 0)
										break;
									
									try {
										studyUID = decImg.getCImage().getStringAttrib(CImage.AT_DAP);
										if (studyUID != null)
											dapStack = new Double(Double.parseDouble(studyUID));
									}
									catch (NumberFormatException ex) {
										
									}
									if (dapStack > 0)
										break;
								}
							}
						}
					}
				}
			}
			
			// Stores the result, zero included.
			m_StackDAPCache.put(img.getImageID(), dapStack);
		}
		
    	return dapStack;
    }
    
    /**
     * Maps snapshot types 1 to 13 to their labels; any other value gives an empty string.
     */
    public static String snapshotTypeToString(int snapshotType) {
		String snapshotDesc = "";
		
		switch (snapshotType) {
		case 1:
			snapshotDesc += RxText.L_SNAPSHOT_EXPLORER_CORONAL;
			break;
		case 2:
			snapshotDesc += RxText.L_SNAPSHOT_EXPLORER_SAGITTAL;
			break;
		case 3:
			snapshotDesc += RxText.L_SNAPSHOT_EXPLORER_AXIAL;
			break;
		case 4:
			snapshotDesc += RxText.L_SNAPSHOT_PANORAMIC_SAGITTAL;
			break;
		case 5:
			snapshotDesc += RxText.L_SNAPSHOT_PANORAMIC_AXIAL;
			break;
		case 6:
			snapshotDesc += RxText.L_SNAPSHOT_PANORAMIC_PANORAMIC;
			break;
		case 7:
			snapshotDesc += RxText.L_SNAPSHOT_IMPLANT_AXIAL;
			break;
		case 8:
			snapshotDesc += RxText.L_SNAPSHOT_IMPLANT_PANORAMIC;
			break;
		case 9:
			snapshotDesc += RxText.L_SNAPSHOT_IMPLANT_SECTIONAL;
			break;
		case 10:
			snapshotDesc += RxText.L_SNAPSHOT_TMJ_AXIAL;
			break;
		case 11:
			snapshotDesc += RxText.L_SNAPSHOT_TMJ_RIGHT_SECTIONAL;
			break;
		case 12:
			snapshotDesc += RxText.L_SNAPSHOT_TMJ_LEFT_SECTIONAL;
			break;
		case 13:
			snapshotDesc += RxText.L_SNAPSHOT_RENDERING;
			break;
		default:
			break;
		}
		
		return snapshotDesc;
    }

	@Override
	public void fontChanged(Font font, Color bg, Color fg) {
		// Applies only to the selected object; with nothing selected the change is ignored.
		if (m_Selected != null) {
			m_Selected.m_Font		= font;
			m_Selected.m_Background	= bg;
			m_Selected.m_Foreground	= fg;
			editorPane.repaint();
		}
	}

    /**
     * Creates the GUI of the image print editor.
     */
    private void createGUI()
    {
        // Builds the toolbar groups, the properties panel, the scrollable editor with the overview
        // under it, and the page-thumbnail column. addActions must run before addActionListeners,
        // because the listeners registered are posact and m_BorderAction.
        GradientJPanel gradientJPanel;
        final ImgPrintEditor dialog = this;
        Container contentPane = getContentPane();
        JPanel toolBarPanel;

        gradientJPanel = new GradientJPanel(new Color(110, 155, 191), false, false, 0, 0, 0);
        gradientJPanel.setBackground(new Color(66, 119, 161));

        JPanel rootBox = gradientJPanel;

        rootBox.setLayout(new BoxLayout(rootBox, BoxLayout.Y_AXIS));

        rootBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        rootBox.setAlignmentY(Component.TOP_ALIGNMENT);

        toolBarPanel = new JPanel();
        toolBarPanel.setBackground(FadeBoxPanel.m_ToolBarColor);
        toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.X_AXIS));
        toolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        toolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // Toggle button; selected by default so the overview starts visible unless the constructor
        // hides it.
        m_ButtonShowOverview = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {onShowOverview(ev);}},
                        ResImg.loadIcon("icon_navigator.png"), ResImg.loadIcon("icon_navigator_s.png"), ResImg.loadIcon("icon_navigator_h.png"),ResImg.L_OVERVIEW,true,false,ResImg.L_TB_PE_BROWSER);
        m_ButtonShowOverview.setSelected(true);

        m_ButtonPrintSetup = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {onPrintSetup();}},
                        ResImg.loadIcon("icon_print_setup.png"), ResImg.loadIcon("icon_print_setup_s.png"), ResImg.loadIcon("icon_print_setup_h.png"),ResImg.L_PAGE_SETUP,false,false,ResImg.L_TB_PE_PAGE_SETUP);

        // Printing runs on a new thread, so the dialog stays responsive and the monitor can
        // update. The progress-text key is replaced before the monitor is created and restored
        // after the thread starts.
        m_ButtonPrint = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {

            try {
                String old = UIManager.getString("ProgressMonitor.progressText");
                UIManager.put("ProgressMonitor.progressText",ResImg.MSG_PRINT_EDITOR_PRINTING);
                m_ProgressMonitor = new ProgressMonitor(dialog, null,ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
                m_ProgressMonitor.setMillisToDecideToPopup(0);
                m_ProgressMonitor.setMillisToPopup(0);
                m_ProgressMonitor.setProgress(1);
                Runnable doit = new Runnable() {
                    public void run() {
                            // The current page's thumbnail is refreshed before printing so it
                            // matches the printed page.
                            updateCurrentThumbnail();
                            onPrint();
                            m_ProgressMonitor.close();
                    }
                };

                new Thread(doit).start();
                UIManager.put("ProgressMonitor.progressText",old );
            }
            catch (Throwable t)
            {
                t.printStackTrace(System.out);
                m_ProgressMonitor.close();
            }
        }},
                        ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), ResImg.loadIcon("icon_print_h.png"),RxText.L_PRINT,false,false,ResImg.L_TB_PE_PRINT);

        m_ButtonCrop = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onCrop();
                        }},
                        ResImg.loadIcon("icon_print_crop.png"), ResImg.loadIcon("icon_print_crop_s.png"), ResImg.loadIcon("icon_print_crop_h.png"),ResImg.TIP_ADJUST_PRINT_CROP,true,false,ResImg.L_TB_PE_ADJUST_CROP);
        // Image-only buttons start disabled; setSelected enables them when an image object is
        // selected.
        m_ButtonCrop.setEnabled(false);

        m_ButtonShowAnnotations = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onShowAnno();
                        }},
                        ResImg.loadIcon("i_show_annotations.png"), ResImg.loadIcon("i_show_annotations_s.png"), ResImg.loadIcon("i_show_annotations_h.png"),ResImg.TIP_SHOW_ANNOTATIONS,true,false,ResImg.L_TB_PE_SHOW_ANNOTATIONS);
        m_ButtonShowAnnotations.setEnabled(false);

        m_ButtonShowMeasurements = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onShowAnno();
                        }},
                        ResImg.loadIcon("i_show_measurements.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"),ResImg.TIP_SHOW_MEASUREMENTS,true,false,null);
        m_ButtonShowMeasurements.setEnabled(false);

        m_ButtonShowPages = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                        onShowPages();
                        }},
                        ResImg.loadIcon("i_print_editor_show_pages.png"), ResImg.loadIcon("i_show_measurements_s.png"), ResImg.loadIcon("i_show_measurements_h.png"),ResImg.TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS,true,false,ResImg.L_PRINT_EDITOR_PAGE_THUMBNAILS);
        m_ButtonShowPages.setEnabled(true);

        // Offers saving as the default template or under a name. The defaults are "Default" and
        // "Default DICOM", the names readLayouts loads at start-up.
        m_ButtonSave = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ae) {
                JPopupMenu popup = new JPopupMenu();
                AbstractAction defaultAction = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE){
                    public void actionPerformed(ActionEvent ev) {
                        if(m_DICOMMode)
                            onSaveLayout("Default DICOM",true);
                        else
                            onSaveLayout("Default",true);

                    }};

                AbstractAction namedAction = new AbstractAction(ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE){
                    public void actionPerformed(ActionEvent ev) {
                        Object answer = null;
                        // The template name prompt defaults to today's date string.
                        String def = new String(RxTimeTools.getDateString());

                        answer = JOptionPane.showInputDialog(dialog,ResImg.L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE,ResImg.L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE,JOptionPane.QUESTION_MESSAGE,null,null,def);

                        // Cancel or an empty name saves nothing.
                        if (answer != null) {
                            String ans = (String) answer;
                            if (ans.length() > 0) {
                                onSaveLayout(ans,true);
                            }
                        }
                    }};

                popup.add(new JMenuItem(defaultAction));
                popup.addSeparator();
                popup.add(new JMenuItem(namedAction));

                // A hidden toolbar button has no screen position, so the popup is anchored at the
                // panel stored in its TextButtonPanel client property.
                if(ae.getSource() instanceof JComponent)
                {
                    JComponent btn = (JComponent) ae.getSource();
                    if (btn.isShowing()) {
                        popup.show(btn, 16, 16);
                    }
                    else {
                    	JPanel btnPanel=(JPanel)btn.getClientProperty("Romexis.TextButtonPanel");
                    	System.out.println("LOCATION ON SCREEN:" + btnPanel.getLocationOnScreen());
                    	popup.show(btnPanel, 16, 16);
                    }
                }
            }}, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), ResImg.loadIcon("i_print_editor_save_h.png"),ResImg.TIP_PRINT_EDITOR_SAVE,false,false,ResImg.L_TB_PE_SAVE_TEMPLATE);
        m_ButtonSave.setEnabled(true);

        m_ButtonSelect = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
             onShowTemplates(false, (Component)ev.getSource());
            }},
                        ResImg.loadIcon("i_print_editor_select.png"), ResImg.loadIcon("i_print_editor_select_s.png"), ResImg.loadIcon("i_print_editor_select_h.png"),ResImg.TIP_PRINT_EDITOR_SELECT,false,false,ResImg.L_TB_PE_SELECT_TEMPLATE);
        m_ButtonSelect.setEnabled(true);

        m_ButtonDelete = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onShowTemplates(true, (Component)ev.getSource());
            }},
        ResImg.loadIcon("i_print_editor_delete.png"), ResImg.loadIcon("i_print_editor_delete_s.png"), ResImg.loadIcon("i_print_editor_delete_h.png"),ResImg.TIP_PRINT_EDITOR_DELETE,false,false,ResImg.L_TB_PE_DELETE_TEMPLATE);
        m_ButtonDelete.setEnabled(true);

        m_ButtonZoomIn = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onZoomIn(ev);
        }},
            ResImg.loadIcon("i_zoom_in.png"), ResImg.loadIcon("i_zoom_in_s.png"), ResImg.loadIcon("i_zoom_in_h.png"),ResImg.L_ZOOM_IN,false,false,ResImg.L_TB_PE_ZOOM_IN);


        m_ButtonZoomOut = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onZoomOut(ev);
        }},    ResImg.loadIcon("i_zoom_out.png"), ResImg.loadIcon("i_zoom_out_s.png"), ResImg.loadIcon("i_zoom_out_h.png"),ResImg.L_ZOOM_OUT,false,false,ResImg.L_TB_PE_ZOOM_OUT);

        m_ButtonZoomToFit = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onZoomToFit(ev);
        }},    ResImg.loadIcon("i_zoom_to_fit.png"), ResImg.loadIcon("i_zoom_to_fit_s.png"), ResImg.loadIcon("i_zoom_to_fit_h.png"),ResImg.L_ZOOM_TO_FIT,false,false,ResImg.L_TB_PE_ZOOM_FIT);

        m_ButtonAddTextBox = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onAddTextBox((Component)ev.getSource());
        }},    ResImg.loadIcon("i_draw_text.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX,false,false,ResImg.L_TB_PE_ADD_TEXT_BOX);

        m_ButtonAddToothgraphics = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onAddToothgraphics((Component)ev.getSource());
        }},    ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), ResImg.loadIcon("i_dentalreco2_h.png"),ResImg.L_ADD_MOUTH_GRAPHICS,false,false,ResImg.L_ODONTOGRAM);

        m_ButtonAddPage = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onAddNewPage((Component)ev.getSource());
        }},    ResImg.loadIcon("i_print_editor_add_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_ADD_NEW_PAGE,false,false,ResImg.L_PRINT_EDITOR_ADD_NEW_PAGE);

        m_ButtonNextPage = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onNextPage();
        }},    ResImg.loadIcon("i_print_editor_next_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_NEXT_PAGE,false,false,ResImg.L_PRINT_EDITOR_NEXT_PAGE);

        m_ButtonPrevPage = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            onPrevPage();
        }},    ResImg.loadIcon("i_print_editor_prev_page.png"), ResImg.loadIcon("i_draw_text_s.png"), ResImg.loadIcon("i_draw_text_h.png"),ResImg.TIP_PRINT_EDITOR_PREV_PAGE,false,false,ResImg.L_PRINT_EDITOR_PREV_PAGE);

        m_ButtonExport = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
            try
            {
                String old = UIManager.getString("ProgressMonitor.progressText");
                UIManager.put("ProgressMonitor.progressText",ResImg.MSG_PRINT_EDITOR_EXPORTING);
                m_ProgressMonitor = new ProgressMonitor(dialog, null,ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);
                Runnable doit = new Runnable() {
                    public void run() {
                        onExport();
                        m_ProgressMonitor.close();
                    }
                };

                new Thread(doit).start();
                UIManager.put("ProgressMonitor.progressText",old );
            }
            catch (Throwable t)
            {
                t.printStackTrace(System.out);
                m_ProgressMonitor.close();
            }
       }},    ResImg.loadIcon("icon_export.png"), ResImg.loadIcon("icon_export_s.png"), ResImg.loadIcon("icon_export_h.png"),ResImg.T_EXPORT_IMAGES,false,false,ResImg.L_TB_PE_EXPORT);

        m_ButtonSavePrint = XRayModule.createButton(new AbstractAction(){public void actionPerformed(ActionEvent ev) {
                onSavePrint(ev); 
                }},
                        ResImg.loadIcon("i_print_editor_save_print.png"), ResImg.loadIcon("i_print_editor_save_print_s.png"), ResImg.loadIcon("i_print_editor_save_print_h.png"),ResImg.TIP_PRINT_EDITOR_SAVE_PRINT,false,false,ResImg.L_PRINT_EDITOR_SAVE_PRINT);


        m_ButtonClose= new JButton(ResImg.L_PRINT_EDITOR_CLOSE);
        m_ButtonClose.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent ev) {
            onOK();
        }});
        m_ButtonClose.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ButtonClose.setAlignmentY(Component.TOP_ALIGNMENT);

        RomexisToolBar.registerMainToolBar(toolBarPanel, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, ResBase.L_TOOLBAR_PRINTEDITOR_HORIZONTAL);
        JPanel panel;
        LinkedList group = new LinkedList();

        group.add(m_ButtonPrint);
        group.add(m_ButtonPrintSetup);
        group.add(m_ButtonExport);
        // Saving printouts as patient images is not offered in smile-design mode.
        if (!m_SmileDesign) {
        	group.add(m_ButtonSavePrint);        	
        }

        m_ButtonPrint.setEnabled(true);
        m_ButtonPrintSetup.setEnabled(true);
        m_ButtonExport.setEnabled(true);
        m_ButtonSavePrint.setEnabled(true);
        // the width of this first group also sets the width of the page thumbnail panel
        JPanel printGroupPanel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G1, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S1);

        toolBarPanel.add(printGroupPanel);
        toolBarPanel.add(Box.createHorizontalStrut(4));
        group = new LinkedList();
        
        group.add(m_ButtonShowOverview);
        group.add(m_ButtonAddTextBox);
        // The odontogram button is added only when feature 25 is licensed.
        if(m_App.isModuleOrFeatureLicensed(25))
        {        
	        group.add(m_ButtonAddToothgraphics);
	        m_ButtonAddToothgraphics.setEnabled(true);
        }
        group.add(m_ButtonAddPage);

        m_ButtonShowOverview.setEnabled(true);
        m_ButtonAddTextBox.setEnabled(true);
        m_ButtonAddPage.setEnabled(true);


        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G2, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S2);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));

        group = new LinkedList();
        group.add(m_ButtonPrevPage);
        group.add(m_ButtonNextPage);

        m_ButtonPrevPage.setEnabled(true);
        m_ButtonNextPage.setEnabled(true);

        // The group title shows "page 1/1"; changePage and onAddNewPage rewrite it.
        panel = RomexisToolBar.createToolBarPanel(ResImg.L_PRINT_EDITOR_PAGE + " 1/1", group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));
        group = new LinkedList();
        group.add(m_ButtonShowPages);
        group.add(m_ButtonCrop);
        group.add(m_ButtonShowAnnotations);

        // Thumbnails start visible, matching the pages panel.
        m_ButtonShowPages.setSelected(true);

        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G3, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S3);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));
        group = new LinkedList();
        group.add(m_ButtonSave);
        group.add(m_ButtonSelect);
        group.add(m_ButtonDelete);

        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G4, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S4);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalStrut(4));

        group = new LinkedList();
        group.add(m_ButtonZoomIn);
        group.add(m_ButtonZoomOut);
        group.add(m_ButtonZoomToFit);
        m_ButtonZoomIn.setEnabled(true);
        m_ButtonZoomOut.setEnabled(true);
        m_ButtonZoomToFit.setEnabled(true);

        panel = RomexisToolBar.createToolBarPanel(ResImg.L_TB_PE_G5, group, 0, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S5);

        toolBarPanel.add(panel);
        toolBarPanel.add(Box.createHorizontalGlue());


        toolBarPanel.add(m_ButtonClose);

        m_XField = new RxTextField(3, 5);
        m_YField = new RxTextField(3, 5);
        m_WField = new RxTextField(3, 5);
        m_HField = new RxTextField(3, 5);

        m_BorderWField = new RxTextField(3, 5);
        m_BorderHField = new RxTextField(3, 5);
        m_BorderRField = new RxTextField(3, 5);

        // Position, size and border fields accept at most eight characters.
        m_XField.setMaxLength(8);
        m_YField.setMaxLength(8);
        m_WField.setMaxLength(8);
        m_HField.setMaxLength(8);

        m_BorderWField.setMaxLength(8);
        m_BorderHField.setMaxLength(8);
        m_BorderRField.setMaxLength(8);


        m_ObjectPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        m_ObjectPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        JPanel iPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        iPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        iPanel.setOpaque(false);

        JPanel tmpPanel = new JPanel();

        tmpPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        tmpPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        tmpPanel.setLayout(new GridLayout(2, 2, 0, 2));
        tmpPanel.setOpaque(false);
        JPanel subPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel.setOpaque(false);
        subPanel.add(Box.createHorizontalGlue());
        subPanel.add(new JLabel("X: "));
        subPanel.add(m_XField);
        // The increment panel steps the field by 1.0 mm.
        subPanel.add(new IncrementPanel(m_XField, 1.0));


        JPanel subPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel2.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel2.setOpaque(false);
        subPanel2.add(Box.createHorizontalGlue());
        subPanel2.add(new JLabel("Y: "));
        subPanel2.add(m_YField);
        subPanel2.add(new IncrementPanel(m_YField, 1.0));

        JPanel subPanel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel3.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel3.setOpaque(false);
        subPanel3.add(Box.createHorizontalGlue());
        subPanel3.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
        subPanel3.add(m_WField);
        subPanel3.add(new IncrementPanel(m_WField, 1.0));

        JPanel subPanel4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel4.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel4.setOpaque(false);
        subPanel4.add(Box.createHorizontalGlue());
        subPanel4.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
        subPanel4.add(m_HField);
        subPanel4.add(new IncrementPanel(m_HField, 1.0));

        tmpPanel.add(subPanel);
        tmpPanel.add(subPanel2);
        tmpPanel.add(subPanel3);
        tmpPanel.add(subPanel4);
        // The grid is sized to twice a labelled field's width and two field heights plus the grid
        // gap.
        Dimension d = new Dimension(subPanel3.getPreferredSize().width*2, m_XField.getPreferredSize().height*2+3);

        tmpPanel.setPreferredSize(d);
        tmpPanel.setMaximumSize(d);

        JPanel orientatedPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        orientatedPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        orientatedPanel.setOpaque(false);
        orientatedPanel.add(new JLabel(RxText.L_SCALE+": "));
        m_ScaleCombo = new JComboBox(scale_strings);
        m_ScaleCombo.setMaximumRowCount(scale_strings.length);
        // Creates posact and m_BorderAction, then registers them on the combo and fields.
        addActions();
        addActionListeners();
        Dimension comboSize = m_ScaleCombo.getMinimumSize();
        comboSize.width *=2;
        m_ScaleCombo.setPreferredSize(comboSize);
        m_ScaleCombo.setMaximumSize(comboSize);
        // Editable so any scale can be typed; posact parses the text.
        m_ScaleCombo.setEditable(true);

        orientatedPanel.add(m_ScaleCombo);
        JPanel checkPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        checkPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        checkPanel.setOpaque(false);
        // Each check box writes its state straight into the selected object; with nothing selected
        // the click only changes the box.
        snapToEdges = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_AREA_EDGES);
        snapToEdges.setSelected(true);
        snapToEdges.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                if (m_Selected!=null){
                    if (snapToEdges.isSelected()) m_Selected.m_SnapToEdges=true;
                    else m_Selected.m_SnapToEdges=false;
                }
            }

        });
        snapToObjects = new JCheckBox(ResImg.L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES);
        snapToObjects.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                if (m_Selected!=null){
                    if (snapToObjects.isSelected()) m_Selected.m_SnapToObjects=true;
                    else m_Selected.m_SnapToObjects=false;
                }
            }

        });
        snapToObjects.setSelected(true);

        scaleWithBox = new JCheckBox(ResImg.L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT);
        scaleWithBox.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                if (m_Selected!=null){
                    if (scaleWithBox.isSelected()) m_Selected.m_ScaleWithBox=true;
                    else m_Selected.m_ScaleWithBox=false;
                }
            }

        });
        scaleWithBox.setSelected(true);
        checkPanel.add(snapToEdges);
        checkPanel.add(snapToObjects);
        checkPanel.add(scaleWithBox);

        iPanel.add(orientatedPanel);



        iPanel.add(Box.createVerticalStrut(8));
        JLabel posLabel = new JLabel(ResImg.L_PRINT_EDITOR_POSITION_AND_SIZE);
        posLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        posLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        posLabel.setHorizontalAlignment(JLabel.CENTER);
        iPanel.add(posLabel);
        iPanel.add(Box.createVerticalStrut(4));
        iPanel.add(tmpPanel);
        iPanel.add(Box.createVerticalStrut(8));
        JLabel borderLabel = new JLabel(ResImg.L_PRINT_EDITOR_IMAGE_BORDER);
        borderLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        borderLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        borderLabel.setHorizontalAlignment(JLabel.CENTER);
        JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        colorPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        colorPanel.setOpaque(false);
        bgcolor =new JPanel();
        bgcolor.setSize(new Dimension(40,40));
        bgcolor.setBackground(Color.BLACK);
        bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE,1));
        colorPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT + " ")); //fill color
        colorPanel.add(bgcolor);
        bgcolor.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent ev)
            {
                // The colour swatches sit inside m_InnerProperties, which is visible only with a
                // selection, so m_Selected is set when they are clicked.
                QuickColorChooser cc = new QuickColorChooser(dialog,bgcolor,m_Selected.m_BorderFill,true);
                Color c = cc.getColor();
                m_Selected.m_BorderFill = c;
                bgcolor.setBackground(c);
                editorPane.repaint();
            }
        });
        colorPanel.add(Box.createHorizontalStrut(4));
        fgcolor =new JPanel();
        fgcolor.setSize(new Dimension(40,40));
        fgcolor.setBackground(Color.GRAY);
        fgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE,1));
        colorPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_FOREGROUND_SHORT+ " ")); //edge color
        colorPanel.add(fgcolor);
        fgcolor.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent ev)
            {
            QuickColorChooser cc = new QuickColorChooser(dialog,fgcolor,m_Selected.m_BorderEdge,true);
            Color c = cc.getColor();
            m_Selected.m_BorderEdge = c;
            fgcolor.setBackground(c);
            editorPane.repaint();
            }
        });


        JPanel tmpPanel2 = new JPanel();

        tmpPanel2.setAlignmentX(Component.CENTER_ALIGNMENT);
        tmpPanel2.setAlignmentY(Component.TOP_ALIGNMENT);
        tmpPanel2.setLayout(new GridLayout(2, 2, 0, 2));
        tmpPanel2.setOpaque(false);
        subPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel.setOpaque(false);
        subPanel.add(Box.createHorizontalGlue());
        subPanel.add(new JLabel(ResImg.L_PRINT_EDITOR_WIDTH_SHORT + ": "));
        subPanel.add(m_BorderWField);
        subPanel.add(new IncrementPanel(m_BorderWField, 1.0));

        subPanel2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel2.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel2.setOpaque(false);
        subPanel2.add(Box.createHorizontalGlue());
        subPanel2.add(new JLabel(ResImg.L_PRINT_EDITOR_HEIGHT_SHORT + ": "));
        subPanel2.add(m_BorderHField);
        subPanel2.add(new IncrementPanel(m_BorderHField, 1.0));

        subPanel3 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel3.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel3.setOpaque(false);
        subPanel3.add(Box.createHorizontalGlue());
        subPanel3.add(colorPanel);

        subPanel4 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        subPanel4.setAlignmentX(Component.RIGHT_ALIGNMENT);
        subPanel4.setOpaque(false);
        subPanel4.add(Box.createHorizontalGlue());
        subPanel4.add(new JLabel(ResImg.L_PRINT_EDITOR_RADIUS_SHORT + ": "));
        subPanel4.add(m_BorderRField);
        subPanel4.add(new IncrementPanel(m_BorderRField, 1.0));

        tmpPanel2.add(subPanel);
        tmpPanel2.add(subPanel2);
        tmpPanel2.add(subPanel3);
        tmpPanel2.add(subPanel4);
        tmpPanel2.setPreferredSize(d);
        tmpPanel2.setMaximumSize(d);
        Dimension d2 = new Dimension(d);
        d2.height = borderLabel.getPreferredSize().height;
        borderLabel.setMinimumSize(d2);
        borderLabel.setPreferredSize(d2);
        borderLabel.setMaximumSize(d2);
        iPanel.add(borderLabel);
        iPanel.add(Box.createVerticalStrut(4));
        iPanel.add(tmpPanel2);
        iPanel.add(Box.createVerticalStrut(4));
        iPanel.add(checkPanel);

        m_ObjectPanel.add(Box.createHorizontalStrut(16));
        m_ObjectPanel.add(iPanel);
        m_ObjectPanel.add(Box.createHorizontalStrut(32));
        m_ObjectPanel.setOpaque(false);

        m_MarginLeftField = new RxTextField(4, 5);
        m_MarginRightField = new RxTextField(4, 5);
        m_MarginTopField = new RxTextField(4, 5);
        m_MarginBottomField = new RxTextField(4, 5);
        String[] orientations = { "PORTRAIT", "LANDSCAPE" };

        // Orientation choices; the indices match m_Orientation, 0 portrait and 1 landscape.
        m_OrientationCombo = new JComboBox(orientations);

        rootBox.add(toolBarPanel);

        Dimension d3 = m_ObjectPanel.getPreferredSize();



        JPanel contentArea= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel m_PropertiesPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

        // Object label stays visible above the properties and names the selection or says none is
        // selected.
        m_ObjectLabel= new JLabel(ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECTED);
        m_ObjectLabel.setVisible(true);

        JPanel slotPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        slotPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        slotPanel.setOpaque(false);
        // Grid of text-position cells for the selected object's content lines.
        m_TextPositionPane=new TextPositionSelection();
        m_TextPositionPane.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_TextPositionPane.setAlignmentY(Component.TOP_ALIGNMENT);
        slotPanel.add(Box.createHorizontalGlue());
        slotPanel.add(m_TextPositionPane);
        slotPanel.add(Box.createHorizontalGlue());



        m_PropertiesPanel.add(this.getLabelPanel(m_ObjectLabel));
        m_PropertiesPanel.add(Box.createVerticalStrut(4));
        m_InnerProperties = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_InnerProperties.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_InnerProperties.setOpaque(false);
        // Bold white warning shown by setSelected when the selected image is not calibrated.
        m_NotCalibratedLabel=new JLabel(ResImg.MSG_PRINT_EDITOR_NOT_CALIBRATED);
        m_NotCalibratedLabel.setFont(m_NotCalibratedLabel.getFont().deriveFont(Font.BOLD));
        m_NotCalibratedLabel.setForeground(Color.WHITE);
        m_NotCalibratedLabel.setVisible(false);
        m_NotCalibratedLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_NotCalibratedLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        JLabel scaleLabel=new JLabel(RxText.L_SCALE);
        scaleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        scaleLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        m_InnerProperties.add(m_NotCalibratedLabel);
        m_InnerProperties.add(m_ObjectPanel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_TextPositionLabel = new JLabel(ResImg.L_PRINT_EDITOR_RELATIVE_POSITION);
        m_TextPositionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_TextPositionLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        //TEXT BOX
        JLabel textSlotLabel = new JLabel(ResImg.L_PRINT_EDITOR_TEXT_BOX);
        m_InnerProperties.add(this.getLabelPanel(textSlotLabel));
        m_InnerProperties.add(Box.createVerticalStrut(4));
        // Toggles whether the selected object's caption box is drawn.
        AbstractAction showTextBoxAction = new AbstractAction(ResImg.L_PRINT_EDITOR_SHOW_TEXT_BOX) {public void actionPerformed(ActionEvent ev) {m_Selected.m_ShowTextBox=m_ShowTextBox.isSelected();editorPane.repaint();}};
        m_ShowTextBox = new JCheckBox(showTextBoxAction);
        m_ShowTextBox.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ShowTextBox.setAlignmentY(Component.TOP_ALIGNMENT);
        m_ShowTextBox.setSelected(true);
        m_InnerProperties.add(m_ShowTextBox);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(m_TextPositionLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(slotPanel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        // Lets a position click apply to every content line at once.
        AbstractAction setForAllAction =new AbstractAction(ResImg.L_PRINT_EDITOR_SET_FOR_ALL_FIELDS) {public void actionPerformed(ActionEvent ev) {m_SelectPosForAll=m_SetForAll.isSelected();}};
        m_SetForAll = new JCheckBox(setForAllAction);
        m_SetForAll.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_SetForAll.setAlignmentY(Component.TOP_ALIGNMENT);
        m_SetForAll.setSelected(true);
        m_InnerProperties.add(m_SetForAll);
        m_InnerProperties.add(Box.createVerticalStrut(4));

        JLabel fontLabel= new JLabel(ResImg.L_PRINT_EDITOR_FONT);
        fontLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        fontLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        JPanel fontPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        ofont=new FontSelectorPane(dialog, null, null, null);
        ofont.registerChangeListener(this);
        fontPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        fontPanel.add(ofont);
        fontPanel.setBackground(LAFConstants.BACKGROUND);
        fontPanel.setOpaque(false);

        m_InnerProperties.add(fontLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(fontPanel);
        m_InnerProperties.add(Box.createVerticalStrut(8));

        JLabel alphaLabel= new JLabel(ResImg.L_PRINT_EDITOR_OPACITY);
        alphaLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        alphaLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        JPanel alphaPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        alphaPanel.setOpaque(false);
        alphaPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        //Create the slider.
        m_AlphaSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
        m_AlphaSlider.setOpaque(false);
        // Shows the slider value as a percentage; the fixed size below keeps the layout from
        // shifting as digits change.
        m_AlphaLabel=new JLabel("100%");
        alphaPanel.add(m_AlphaSlider);
        alphaPanel.add(Box.createHorizontalStrut(4));
        alphaPanel.add(m_AlphaLabel);


        Dimension d1 = new Dimension(m_AlphaLabel.getPreferredSize());
        m_AlphaLabel.setMinimumSize(d1);
        m_AlphaLabel.setPreferredSize(d1);
        m_AlphaLabel.setMaximumSize(d1);


        // A very wide preferred width makes the slider fill the properties column.
        d1 = new Dimension(9999,m_AlphaSlider.getPreferredSize().height);
        m_AlphaSlider.setPreferredSize(d1);
        m_AlphaSlider.setMaximumSize(d1);
        alphaPanel.setPreferredSize(d1);
        alphaPanel.setMaximumSize(d1);
        alphaPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));

        m_AlphaSlider.addChangeListener( new ChangeListener(){
            public void stateChanged(ChangeEvent ev) {
                // Slider 0 to 100 maps to m_TextBoxAlpha 0.0 to 1.0 on the selected object.
                int a = m_AlphaSlider.getValue();

                m_AlphaLabel.setText(a + "%");
                if (m_Selected!=null){
                    m_Selected.m_TextBoxAlpha=a/100.;
                    editorPane.repaint();
                }
            }});

        m_InnerProperties.add(alphaLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(alphaPanel);
        m_InnerProperties.add(Box.createVerticalStrut(8));







        JLabel contentsLabel= new JLabel(ResImg.L_PRINT_EDITOR_CONTENTS);
        contentsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        contentsLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        m_ContentPanel = new ContentTablePanel();
        m_ContentPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_ContentPanel.setOpaque(false);
        m_ContentPanel.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));

        m_ContentTable=m_ContentPanel.getTable();
        // Selecting a content row shows that row's position in TextPositionPane; the length check
        // covers rows beyond the position array.
        m_ContentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent ev)
            {
                int si = m_ContentTable.getSelectedRow();
                if (si >= 0)
                {
                    if(si<m_Selected.m_TextBoxPos.length)
                        m_TextPositionPane.setPosition(m_Selected.m_TextBoxPos[si]);
                }
            }
        });

        m_InnerProperties.add(contentsLabel);
        m_InnerProperties.add(Box.createVerticalStrut(4));
        m_InnerProperties.add(m_ContentPanel);
        m_InnerProperties.add(Box.createVerticalGlue());

        m_PropertiesPanel.add(m_InnerProperties);

        // Hidden until something is selected.
        m_InnerProperties.setVisible(false);

        m_PropertiesPanel.setBackground(LAFConstants.BACKGROUND);
        // Width follows the object panel's preferred width; the very tall size lets it fill the
        // column.
        m_PropertiesPanel.setMinimumSize(d3);
        m_PropertiesPanel.setPreferredSize(new Dimension(d3.width,9999));
        m_PropertiesPanel.setMaximumSize(new Dimension(d3.width,9999));

        m_PropertiesPanel.add(Box.createVerticalGlue());

        RoundedBorder editorBorder = new RoundedBorder(10, 2.0f, LAFConstants.DARK_BLUE);

        m_PropertiesPanel.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));

        m_XField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_X);
        m_YField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_Y);
        m_WField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_WIDTH);
        m_HField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_HEIGHT);
        m_BorderWField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH);
        m_BorderHField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT);
        m_BorderRField.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS);
        bgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_FILL);
        fgcolor.setToolTipText(ResImg.TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE);
        m_SetForAll.setToolTipText(ResImg.TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL);
        m_TextPositionPane.setToolTipText(ResImg.TIP_PRINT_EDITOR_SET_TEXT_BOX_POS);

        // Only editorPane is added to the window; the other two are off-screen renderers whose own
        // print flags and sizes leave the visible editor's state untouched.
        editorPane= new EditorPane();
        editorPane2= new EditorPane();
        editorPane3= new EditorPane();
        editorPane.setLayout(new BoxLayout(editorPane,BoxLayout.X_AXIS));
        editorPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        editorPane.setAlignmentY(Component.TOP_ALIGNMENT);
        editorPane.setBackground(Color.WHITE);
        editorPane.setPreferredSize(new Dimension(500,200));
        editorPane.setMaximumSize(new Dimension(9999,9999));

        editorPane.add(new JLabel(" "));
        editorPane.add(Box.createHorizontalGlue());

        JPanel innerEditorPane= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        m_EditorScroll=new JScrollPane(editorPane);
        innerEditorPane.add(m_EditorScroll);
        // The overview sits under the editor and takes space only while visible.
        innerEditorPane.add(m_OverviewPopup);


        // Scrolling moves 10 px per unit and 100 px per block.
        m_EditorScroll.getHorizontalScrollBar().setUnitIncrement(10);
        m_EditorScroll.getHorizontalScrollBar().setBlockIncrement(100);
        m_EditorScroll.getVerticalScrollBar().setUnitIncrement(10);
        m_EditorScroll.getVerticalScrollBar().setBlockIncrement(100);

        m_PagesPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        // The pages column is as wide as the first toolbar group plus 4, and at least 200 px.
        int wd=printGroupPanel.getPreferredSize().width+4;
        if (wd<200)wd=200;
        m_PagesPanel.setMinimumSize(new Dimension(wd, 400));
        m_PagesPanel.setPreferredSize(new Dimension(wd, 400));
        m_PagesPanel.setMaximumSize(new Dimension(wd, 9999));
        m_PagesPanel.setOpaque(false);
        RoundedBorder pagesBorder = new RoundedBorder(10, 2.0f, LAFConstants.DARK_BLUE);

        Border empty = BorderFactory.createEmptyBorder(0,2,0,5);
        m_PagesPanel.setBorder(empty);
        m_PagesPanel.setOpaque(false);
        JPanel inner_page_panel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        inner_page_panel.setOpaque(false);
        m_PagesPanel.add(inner_page_panel);
        inner_page_panel.add(this.getLabelPanel(new JLabel(ResImg.L_PRINT_EDITOR_PAGES)));
        m_PageThumbnails = new ImageList();
        m_PageThumbnails.setBackground(Color.DARK_GRAY);
        ToolTipManager.sharedInstance().registerComponent(m_PageThumbnails);
        m_PageScroll = new JScrollPane(m_PageThumbnails);
        // Thumbnail cells are 50 px narrower than the column and 100 px high, recomputed when the
        // column is shown and once after construction.
        m_PagesPanel.addComponentListener(
                new ComponentAdapter() {
                    public void componentShown(final ComponentEvent ce) {
                    	  SwingUtilities.invokeLater(new Runnable() {
                              public void run() {
                              		m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50,100);
                            	  	m_PagesPanel.invalidate();
                                	m_PagesPanel.validate();
                                	m_PagesPanel.revalidate();
                              }
                            });

                    }
                }
        );
  	  SwingUtilities.invokeLater(new Runnable() {
          public void run() {
          		m_PageThumbnails.setCellSize(m_PagesPanel.getWidth()-50,100);
        	  	m_PagesPanel.invalidate();
            	m_PagesPanel.validate();
            	m_PagesPanel.revalidate();
          }
        });        
        // Right-click on a thumbnail offers removing that page, but only while more than one page
        // exists; a left click switches to the clicked page.
        class ImageListMouseAdapter extends MouseAdapter {
            private ImageList m_List;

            public ImageListMouseAdapter(ImageList list)
            {
                m_List=list;
            }


            @Override
            public void mousePressed(MouseEvent ev){
                // Platforms that report the popup trigger on press are routed to the release
                // handler.
                if (ev.isPopupTrigger()) mouseReleased(ev);
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                if (ev.isPopupTrigger()) {
                    final int index = m_List.locationToIndex(ev.getPoint());
                    if (index >= 0 && m_List.getCellBounds(index, index).contains(ev.getPoint()) && m_List.getModel().getSize() > 1 ){
                        JPopupMenu popup = new JPopupMenu();
                        popup.add(new JMenuItem(new AbstractAction(ResImg.L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT) {
                            public void actionPerformed(ActionEvent ev) {
                                if(JOptionPane.showConfirmDialog(ImageListMouseAdapter.this.m_List, ResImg.MSG_PRINT_EDITOR_REMOVE_PAGE,ResImg.L_PRINT_EDITOR_REMOVE_PAGE+ " " +(index+1),JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)==JOptionPane.NO_OPTION)
                                    return;

                                // Removes the descriptor and the object list at the same index so
                                // m_Pages and m_Layouts stay aligned.
                                m_Pages.remove(index);
                                m_Layouts.remove(index);

                                // Removing the current page shows the previous page, or the new
                                // first page when page 0 was removed.
                                if (index==m_PageNumber){
                                    if (m_PageNumber==0)changePage(0);
                                    else changePage(m_PageNumber-1);
                                }
                                setThumbnails(m_Document);

                            }

                        }));
                        popup.show(m_List, ev.getX(), ev.getY());
                    }
                    ev.consume();
                    return;
                }

                if (ev.getClickCount() < 2)
                {
                    Object di = m_List.getSelectedImage();
                    m_List.clearSelection();
                    if (di != null)
                    {
                        if (di instanceof CDecodedImage)
                        {
                            CDecodedImage img = (CDecodedImage) di;

                            img.setSelected(true);
                            // This local shadows the field; changePage sets the field from it.
                            int m_PageNumber=m_List.getCDImages().indexOf(di);
                            System.out.println("ImgPrintEditor:Image List Mouse Listener:changing page:" + m_PageNumber);
                            changePage(m_PageNumber);
                        }
                    }
                    m_List.repaint();
                }
            }

        };

        m_PageThumbnails.addMouseListener(new ImageListMouseAdapter(m_PageThumbnails));

        m_PageScroll.setBorder(null);
        m_PageScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        inner_page_panel.add(m_PageScroll);



        contentArea.add(m_PagesPanel);
        contentArea.add(innerEditorPane);
        contentArea.add(m_PropertiesPanel);

        contentArea.setPreferredSize(new Dimension(9999,9999));
        contentArea.setMaximumSize(new Dimension(9999,9999));
        contentArea.setOpaque(false);
        m_PagesPanel.setOpaque(false);
        m_PropertiesPanel.setOpaque(false);
        
        rootBox.add(contentArea);

        add(rootBox);
        contentPane.setBackground(LAFConstants.BACKGROUND);

        pack();
    }

	private void onNextPage()
	{
		int n = m_PageNumber;
		// Clamped at the last page; changePage still runs, which flushes a pending thumbnail.
		if (n < m_Pages.size() - 1)
			n++;
		changePage(n);
	}

	private void onPrevPage()
	{
		int n = m_PageNumber;
		if (n > 0)
			n--;
		changePage(n);
	}

	/**
	 * Flushes a pending thumbnail render of the page being left, switches m_Layout, and snapshots
	 * the new page so the poller does not see the switch as an edit. The selection is cleared
	 * because objects belong to one page.
	 */
	private void changePage(int pagenumber)
	{
		if (waitingToUpdateFlag || checkForLayoutChanges())
		{
			try
			{
				// updateWaiter may already be null; the exception is swallowed.
				updateWaiter.interrupt();
			}
			catch (Exception e)
			{
			}
			waitingToUpdateFlag = false;
			updateWaiter = null;
			// Renders the leaving page's thumbnail now, while m_PageNumber still names it.
			updateCurrentThumbnail();
		}
		m_PageNumber = pagenumber;
		m_Layout = m_Layouts.get(m_PageNumber);
		lastlist = new LinkedList<LayoutObject>();
		for (LayoutObject lo : m_Layout)
		{
			lastlist.add((LayoutObject) lo.clone());
		}
		m_Selected = null;
		editorPane.setSelected();
		editorPane.repaint();
		RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
				RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1)
						+ "/" + m_Pages.size());
		m_PageThumbnails.clearSelection();
		// pick the thumbnail from the imagelist
		((CDecodedImage) m_PageThumbnails.getCDImages().get(m_PageNumber)).setSelected(true);
		m_PagesPanel.invalidate();
		m_PagesPanel.revalidate();
		m_PagesPanel.validate();
		m_PagesPanel.repaint();
		m_PageThumbnails.repaint();
		// Thumbnail index equals page number, so the new page's image is marked selected before
		// scrolling it into view.
		scrollCurrentPageToView();
	}

	private void scrollCurrentPageToView()
	{
		// Runs after layout so cell bounds are current; when the cell is not fully visible, its
		// top is scrolled to the top of the view.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Rectangle rect = m_PageThumbnails.getCellBounds(m_PageNumber, m_PageNumber);
				if (m_PageScroll.getVerticalScrollBar() != null)
				{
					if (!m_PageScroll.getViewport().getViewRect().contains(rect))
					{
						m_PageScroll.getVerticalScrollBar().setValue(rect.y);
					}
				}
			}
		});
	}

	private void removeActionListeners()
	{
		m_ScaleCombo.removeActionListener(posact);
		m_XField.removeActionListener(posact);
		m_YField.removeActionListener(posact);
		m_WField.removeActionListener(posact);
		m_HField.removeActionListener(posact);

		m_BorderRField.removeActionListener(m_BorderAction);
		m_BorderWField.removeActionListener(m_BorderAction);
		m_BorderHField.removeActionListener(m_BorderAction);
	}

	private void addActionListeners()
	{
		m_ScaleCombo.addActionListener(posact);
		m_XField.addActionListener(posact);
		m_YField.addActionListener(posact);
		m_WField.addActionListener(posact);
		m_HField.addActionListener(posact);

		m_BorderRField.addActionListener(m_BorderAction);
		m_BorderWField.addActionListener(m_BorderAction);
		m_BorderHField.addActionListener(m_BorderAction);
	}

	private void addActions()
	{
		// Works out which field the user edited. A width differing from the current width at two
		// decimals sets the scale from it; the same goes for height; otherwise scale, x and y
		// apply. With 1000 crop px at 0.1 mm, typing width 150 gives scale 1.5, and height
		// follows.
		posact = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_Selected != null)
				{
					Double scale = null;
					Double x = null, y = null, w = null, h = null;
					DecimalFormat df = new DecimalFormat("0.00");
					try
					{
						// Parses with Double first, then with DecimalFormat, which handles a
						// locale decimal comma; unparsable text leaves scale null.
						scale = Double.parseDouble(m_ScaleCombo.getSelectedItem().toString());
					}
					catch (NumberFormatException ee)
					{
						try
						{
							scale = df.parse(m_ScaleCombo.getSelectedItem().toString()).doubleValue();
						}
						catch (Exception iexp)
						{
						}
					}
					x = m_XField.getDoubleValue();
					y = m_YField.getDoubleValue();
					w = m_WField.getDoubleValue();
					h = m_HField.getDoubleValue();
					if ((scale != null || x != null || y != null))
					{
						if (w != null)
						{
							String wstr = df.format(m_Selected.m_Width);
							Double wval = null;
							try
							{
								wval = df.parse(wstr).doubleValue();
							}
							catch (ParseException pe)
							{
							}
							if (wval != null && w.doubleValue() != wval.doubleValue())
							{
								if (m_Selected.m_CropRec == null)
								{
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Width = w;
								}
								else
								{
									double nw = w / (m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm);
									// Scale is clamped to the range 0.1 to 50.
									if (nw < 0.1)
										nw = 0.1;
									if (nw > 50)
										nw = 50d;
									m_Selected.m_Scale = nw;
									m_Selected.m_Width = nw * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
									m_Selected.m_Height = nw * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
								}
								// Listeners are detached while the fields are rewritten, so the
								// writes do not fire this action again.
								removeActionListeners();
								m_WField.setText(df.format(m_Selected.m_Width));
								m_HField.setText(df.format(m_Selected.m_Height));
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								return;
							}
							String hstr = df.format(m_Selected.m_Height);
							Double hval = null;
							try
							{
								hval = df.parse(hstr).doubleValue();
							}
							catch (ParseException pe)
							{
							}
							if (h != null && hval != null && h.doubleValue() != hval.doubleValue())
							{
								if (m_Selected.m_CropRec == null)
								{
									m_Selected.m_Scale = 1.0;
									m_Selected.m_Height = h;
								}
								else
								{
									double nh = h / (m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm);
									if (nh < 0.1)
										nh = 0.1;
									if (nh > 50)
										nh = 50d;
									m_Selected.m_Scale = nh;
									m_Selected.m_Width = nh * m_Selected.m_CropRec.getWidth() * m_Selected.m_PixelSize_mm;
									m_Selected.m_Height = nh * m_Selected.m_CropRec.getHeight() * m_Selected.m_PixelSize_mm;
								}
								removeActionListeners();
								m_WField.setDoubleValue(m_Selected.m_Width);
								m_HField.setDoubleValue(m_Selected.m_Height);
								m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
								addActionListeners();
								editorPane.repaint();
								return;
							}
						}
						if (scale != null)
							m_Selected.m_Scale = scale;
						if (x != null)
							m_Selected.m_X = x;
						if (y != null)
							m_Selected.m_Y = y;
						// With a crop rectangle, size follows scale × crop pixels × pixel size;
						// text boxes without one keep their size with scale 1.
						if (m_Selected.m_CropRec != null)
						{
							m_Selected.m_Width = m_Selected.m_Scale * m_Selected.m_CropRec.getWidth()
									* m_Selected.m_PixelSize_mm;
							m_Selected.m_Height = m_Selected.m_Scale * m_Selected.m_CropRec.getHeight()
									* m_Selected.m_PixelSize_mm;
						}
						else
							m_Selected.m_Scale = 1.0;
						// Applies snapping and limits before the corrected values are shown.
						m_Selected.checkPosition(m_Layout);
						removeActionListeners();
						m_XField.setDoubleValue(m_Selected.m_X);
						m_YField.setDoubleValue(m_Selected.m_Y);
						m_WField.setDoubleValue(m_Selected.m_Width);
						m_HField.setDoubleValue(m_Selected.m_Height);
						m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};

		m_BorderAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (m_Selected != null)
				{
					Double br = m_BorderRField.getDoubleValue();
					Double bw = m_BorderWField.getDoubleValue();
					Double bh = m_BorderHField.getDoubleValue();
					if ((br != null || bw != null || bh != null))
					{
						// Negative or empty values leave that border property unchanged.
						if (br != null && br >= 0.0)
							m_Selected.m_BorderRadius = br.doubleValue();
						if (bw != null && bw >= 0.0)
							m_Selected.m_BorderWidth = bw.doubleValue();
						if (bh != null && bh >= 0.0)
							m_Selected.m_BorderHeight = bh.doubleValue();

						removeActionListeners();
						m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);
						m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
						m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
						addActionListeners();
						editorPane.repaint();
					}
				}
			}
		};
	}

	public static JPanel getLabelPanel(JLabel label)
	{
		return RomexisToolBar.getLabelPanel(label, null, false, 100, null, (float) 0.5d);
	}

	/**
	 * IPrintImage interface uses this interface for getting images
	 */
	public CDecodedImage getPrintImage(int pageno)
	{
		// Renders page pageno into the shared DICOM buffer with editorPane3 and returns the same
		// wrapper every time. m_Layout and m_PageNumber are swapped for the page and restored
		// afterwards. The buffer exists only while onPrint has DicomPrintDlg open.
		System.out.println("ImgPrintEditor:getPrintImage:getting image for page:" + (pageno + 1));
		Graphics g = m_DICOMPrintBufferedImage.createGraphics();
		m_Layout = m_Layouts.get(pageno);
		int pageno2 = m_PageNumber;
		m_PageNumber = pageno;
		editorPane3.m_Printing = true;
		editorPane3.paintInner(g);
		editorPane3.m_Printing = false;
		g.dispose();
		m_PageNumber = pageno2;
		m_Layout = m_Layouts.get(m_PageNumber);
		return m_DICOMPrintCDImage;
	}

	public int getNumberOfPages()
	{
		return m_Layouts.size();
	}

	// Callback for printing.
	@SuppressWarnings("unused")
	private void onPrint() {
		// Three paths share the setup below: DICOM film through DicomPrintDlg, Java printing in
		// bands, or one rendered image per page through a PFDocument. Every path turns print mode
		// on for all three panes and must turn it off again.
		CDicomAe Pr = null;

		// Get printer from user.
		if (m_DICOMMode) {
			Pr = m_Module.getPrinterAE(this);

			if (Pr == null || Pr.getAe() == null) {
				// No AE selected, cancel.
				JOptionPane.showMessageDialog(this,
						ResImg.MSG_NO_PRINTER_AE_DEFINED,
						ResImg.ERR_NO_PRINTER_AE_DEFINED,
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// Get image pixel density to be used in printing.
		// 300 DPI is the default.
		// DPI = dots per inch (1 inch = 25.4 millimeters).

		editorPane.m_Printing = true;
		editorPane2.m_Printing = true;
		editorPane3.m_Printing = true;

		// Drops cached renderings on every page so images are painted again at print resolution.
		Iterator<LinkedList<LayoutObject>> it = m_Layouts.iterator();
		while (it.hasNext()) {
			LinkedList<LayoutObject> pl = it.next();

			for (LayoutObject lo : pl) {
				lo.m_PaintedImage = null;
				lo.m_ScreenImage = null;
			}
		}
		System.gc();

		// Print DPI comes from setting 504 in DICOM mode or 503 otherwise, default 300. At 300 DPI
		// px_mm is 11.81, so 254 mm of page width becomes 3000 px.
		int DPI = RxSettings.getGN(m_DICOMMode ? 504 : 503, 300);
		double px_mm = DPI / 25.4;
		System.out.println("ImgPrintEditor:onPrint:DPI:" + DPI + ":dpmm:"
				+ px_mm);

		int print_w = (int) (m_PageWidth * px_mm);
		int print_h = (int) (m_PageHeight * px_mm);

		Object o_Image = null;

		m_ProgressMonitor.setProgress(33);

		editorPane3.m_PrintWidth = print_w;
		editorPane3.m_PrintHeight = print_h;

		if (m_DICOMMode) {
			System.out.println("ImgPrintEditor:onPrint:allocating print image:"
					+ print_w + ":" + print_h);
			try {
				if (m_DICOM12Bit) {
					o_Image = new BufferedImage(print_w, print_h,
							BufferedImage.TYPE_USHORT_GRAY);
				} else {
					o_Image = new BufferedImage(print_w, print_h,
							BufferedImage.TYPE_BYTE_GRAY);
				}
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(this, t.getLocalizedMessage(),
						ResImg.E_PRINT_EDITOR_PRINT_FAILED,
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			BufferedImage tmp = (BufferedImage) o_Image;

			m_DICOMPrintBufferedImage = tmp;

			String AE = m_CLocalSettings.getDefaultClientAeTitle(m_ClientWS
					.getDeviceID());

			ImageInfo IP = null;

			// The last image object on the current page supplies the ImageInfo copied for the
			// film; without one nothing is printed.
			for (LayoutObject lo : m_Layout) {
				if (lo.m_Image != null) {
					IP = lo.m_Image.getImageInfo();
				}
			}
			if (IP == null) {
				JOptionPane.showMessageDialog(this,
						ResImg.MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT,
						ResImg.E_PRINT_EDITOR_PRINT_FAILED,
						JOptionPane.ERROR_MESSAGE);
				m_DICOMPrintBufferedImage = null;
				editorPane.m_Printing = false;
				editorPane2.m_Printing = false;
				editorPane3.m_Printing = false;
				editorPane.repaint();
				return;
			}

			ImageInfo myIP = new ImageInfo(IP);
			// Pixel size in thousandths of a millimetre: 254 / 3000 × 1000 = 84.67, stored as 84.
			myIP.setPixelSize((int) ((m_PageWidth / print_w) * 1000));

			CImage ci = new CImage(myIP, null);
			CDecodedImage di = new CDecodedImage(ci);
			di.setImage(tmp);
			m_DICOMPrintCDImage = di;

			DicomPrintDlg dlg;
			dlg = new DicomPrintDlg(m_App.getMainFrame(), this,
					m_ImagingProxy, m_CPatient, m_CUser, this, Pr, AE);

			// Give some hints for printing.
			m_ProgressMonitor.close();

			// Left and top offsets, then printable width and height, all in pixels.
			int l_margins[] = new int[4];
			l_margins[0] = (int) (m_LeftMargin * px_mm);
			l_margins[1] = (int) (m_TopMargin * px_mm);
			l_margins[2] = (int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * px_mm);
			l_margins[3] = (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * px_mm);
			dlg.setMargins(l_margins);
			dlg.setOrientation(m_Orientation);

			// Select page size for DICOM printing.
			// If none has been selected, then take one that matches active page width and height.
			// This code tries to find such size from list of known sizes.
			if (m_PageSize == 0) {
				// With custom size 0, picks the film index from 1 upward whose width and height
				// differ least in total from the page. Orientation 0 compares width with width; 1
				// compares them swapped.
				double dif = -1;
				int best = 0;

				double my_w = (m_Orientation == 0 ? m_PageWidth
						: m_PageHeight);
				double my_h = (m_Orientation == 0 ? m_PageHeight
						: m_PageWidth);

				for (int a = 1; a < DcmConstants.FILM_SIZES.length; a++) {
					double fs_w = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[a]) * 10;
					double fs_h = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[a]) * 10;

					double dif_w = fs_w - my_w;
					if (dif_w < 0) {
						dif_w = -dif_w;
					}
					double dif_h = fs_h - my_h;
					if (dif_h < 0) {
						dif_h = -dif_h;
					}

					if (dif < 0 || dif_w + dif_h < dif) {
						best = a;
						dif = dif_w + dif_h;
					}
				}
				System.out
						.println("ImgPrintEditor:onPrint:matching page size:"
								+ my_w + "*" + my_h + " to film size:"
								+ DcmConstants.FILM_SIZES[best]);
				dlg.setFilmBoxSize(best);
			} else {
				dlg.setFilmBoxSize(m_PageSize);
			}

			dlg.setVisible(true);

			// The case history note is written only when the dialog returns IDOK and dental record
			// services are available.
			if (dlg.getReturnValue() == IDOK
					&& m_DentalRecordServices != null) {
				m_DentalRecordServices.insertImagePrintedCaseHistoryNote(
						di.getCImage(), m_CUser);
			}
			// Dispose memory...
			m_DICOMPrintBufferedImage = null;
			// Releases the film buffer once the dialog is closed.
			m_DICOMPrintCDImage = null;
			o_Image = null;
			System.gc();

			// Leave printing mode.
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();
			return;
		} else {
			// Print in stripes unless disabled in settings.
			if (RxSettings.getGN(505, 1) > 0) {
				// The Java print path: each page is painted directly on the printer graphics.
				System.out.println("ImgPrintEditor:onPrint:Printing in stripes...");
				final PrinterJob job;
				PageFormat pf = new PageFormat();

				Paper papers = new Paper();

				if (m_Orientation == 1) {
					pf.setOrientation(PageFormat.LANDSCAPE);

					// 2.83465 points per millimetre (72 / 25.4). Landscape paper is defined with
					// swapped sides because PageFormat rotates it.
					papers.setSize(m_PageHeight * 2.83465, m_PageWidth * 2.83465);
					papers.setImageableArea(0, 0, m_PageHeight * 2.83465, m_PageWidth * 2.83465);
				} else {
					pf.setOrientation(PageFormat.PORTRAIT);

					papers.setSize(m_PageWidth * 2.83465, m_PageHeight * 2.83465);
					papers.setImageableArea(0, 0, m_PageWidth * 2.83465, m_PageHeight * 2.83465);
				}
				pf.setPaper(papers);

				job = PrinterJob.getPrinterJob();

				job.setJobName("Taltalor Romexis Printout");

				PageFormat def = job.defaultPage();

				System.out.println("DEFAULT:" + def.getWidth() + ":MY:" + pf.getWidth() +
						":DEF:" + def.getImageableWidth() + ":MY:" + pf.getImageableWidth());

				// Both Printable and Pageable for the whole document: every page shares one
				// format, and the count is the layout count.
				class TempPrintable implements Printable, Pageable {

					PageFormat m_PageFormat;

					public TempPrintable(PageFormat pf) {
						m_PageFormat = pf;
					}

					public Printable getPrintable(int page) {
						return this;
					}

					public int getNumberOfPages() {
						return m_Layouts.size();
					}

					public PageFormat getPageFormat(int page) {
						return m_PageFormat;
					}

					/**
					 * Can be called several times per page; any out-of-range index ends the job.
					 */
					public int print(Graphics g, PageFormat pf, int pi) {
						if (pi < 0 || pi >= m_Layouts.size()) {
							return NO_SUCH_PAGE;
						}

						try {

							Rectangle r = g.getClipBounds();
							System.out.println("CLIP:" + g.getClipBounds() + ":PAGEH:" + pf.getImageableHeight() + ":PAGEX:" + pf.getImageableX());

							AffineTransform at = ((Graphics2D) g).getTransform();
							int x = r.x / r.width;
							int w = (int) (pf.getWidth() / r.width);
							int y = 0;
							int h = 0;
							if (pf.getOrientation() == 1) {
								y = r.y / r.height;
								h = (int) (pf.getHeight() / r.height);
							} else {
								if (r.y != 0) {
									if (r.x - r.width < 0) {
										((Graphics2D) g).translate(-r.y, r.y);
									} else {
										((Graphics2D) g).translate(r.y, r.y);
									}
								}
							}

							m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + (pi + 1));
							// Swaps to the printed page so CURRENT_PAGE text shows pi + 1;
							// m_PageNumber is restored after painting, and m_Layout is reset after
							// the job.
							m_Layout = m_Layouts.get(pi);
							int pid = m_PageNumber;
							m_PageNumber = pi;

							// Paints into the page format's size in points; paintInner fits the
							// page into it.
							editorPane3.m_PrintHeight = (int) pf.getHeight();
							editorPane3.m_PrintWidth = (int) pf.getWidth();

							editorPane3.m_Printing = true;
							editorPane3.m_SmallPrinting = false;

							editorPane3.paintInner(g);

							m_PageNumber = pid;
							((Graphics2D) g).setTransform(at);
						} catch (Exception e) {
							e.printStackTrace(System.out);
						}
						// A rendering exception is only logged and the page is still reported as
						// existing.
						return PAGE_EXISTS;
					}
				}

				TempPrintable pt = new TempPrintable(pf);
				job.setPrintable(pt, pf);
				job.setPageable(pt);

				// Declining the print dialog prints nothing, but print mode is still cleared
				// below.
				if (job.printDialog()) {
					try {
						job.print();
						m_ProgressMonitor.close();
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}

				// Restore local page number.
				m_Layout = m_Layouts.get(m_PageNumber);

				// Leave printing mode.
				editorPane.m_Printing = false;
				editorPane2.m_Printing = false;
				editorPane3.m_Printing = false;
				editorPane.repaint();
			} else {
				System.out.println("ImgPrintEditor:onPrint:Printing as one image...");

				PFDocument pf_document = new PFDocument();

				// One full-page BGR image per page at the print DPI, placed at zero margins to
				// fill the page.
				for (int pageno = 0; pageno < m_Layouts.size(); pageno++) {
					// Create temp image:
					BufferedImage temp;

					try {
						temp = new BufferedImage(print_w, print_h, BufferedImage.TYPE_3BYTE_BGR);
					} catch (Throwable t) {
						JOptionPane.showMessageDialog(this, t.getLocalizedMessage(),
								ResImg.E_PRINT_EDITOR_PRINT_FAILED,
								JOptionPane.ERROR_MESSAGE);
						return;
					}

					Graphics g = temp.createGraphics();

					// Print to temp graphics:
					m_Layout = m_Layouts.get(pageno);
					int pid = m_PageNumber;
					m_PageNumber = pageno;

					editorPane3.m_PrintWidth = print_w;
					editorPane3.m_PrintHeight = print_h;

					editorPane3.m_Printing = true;
					editorPane3.m_SmallPrinting = false;

					editorPane3.paintInner(g);

					g.dispose();
					m_PageNumber = pid;

					// And finally create PFDocument from temp:
					PFPage pfPage = new PFPage();
					pf_document.addPage(pfPage);
					PFPageFormat pf = pfPage.getPageFormat();

					if (m_Orientation == 1) {
						pf.setPageOrientation(1);
					} else {
						pf.setPageOrientation(0);
					}
					// Page size in centimetres converted to points for the inch units.
					PFCmUnit pwc = new PFCmUnit(m_PageWidth / 10.0);
					PFInchUnit pw = new PFInchUnit();
					pw.setPoints(pwc.getPoints());

					PFCmUnit phc = new PFCmUnit(m_PageHeight / 10.0);
					PFInchUnit ph = new PFInchUnit();
					ph.setPoints(phc.getPoints());

					pf.setPageSize(new PFSize(pw, ph));
					pf.setBottomMargin(new PFInchUnit(0));
					pf.setTopMargin(new PFInchUnit(0));
					pf.setLeftMargin(new PFInchUnit(0));
					pf.setRightMargin(new PFInchUnit(0));
					pfPage.setPageFormat(pf);

					// Let's get imageable area:
					pf = pfPage.getPageFormat();
					PFSize ps = pf.getPageSize();

					ps.getHeight();
					ps.getWidth();

					m_ProgressMonitor.setProgress(66);
					m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_SENDING_TO_PRINTER);

					PFImage pfImage = new PFImage();

					pfImage.setBufferedImage(temp);
					// Scale image size to fill page:
					pfImage.setSize(new PFSize(pw, ph));
					pfImage.setPosition(new PFPoint(new PFInchUnit(0), new PFInchUnit(0)));

					pfPage.add(pfImage);
				}

				pf_document.setDocumentName("Taltalor Romexis Printout");
				// Shows only the print dialog, not the page dialog.
				pf_document.showPageDialog(false);
				pf_document.showPrintDialog(true);

				// Ok print away.
				System.out.println("ImgPrintEditor:onPrint:printing...");
				pf_document.print();

				// Restore local page number.
				m_Layout = m_Layouts.get(m_PageNumber);

				editorPane.m_Printing = false;
				editorPane2.m_Printing = false;
				editorPane3.m_Printing = false;
				editorPane.repaint();
			}
		}
		// Drops cached renderings of the current page so the next screen paint rebuilds them at
		// screen size.
		Iterator<LayoutObject> it2 = m_Layout.iterator();

		while (it2.hasNext()) {
			LayoutObject lo = it2.next();

			lo.m_PaintedImage = null;
			lo.m_ScreenImage = null;
		}
		// Dispose memory...
		o_Image = null;

		System.gc();
	}

	// Callback programmed for "Crop-button",
	// Button-click toggles editing crop-mode.
	private void onCrop() {
		// Crop button selected and the object has an image? -> Put it in crop-mode.
		if (m_ButtonCrop.isSelected() && m_Selected.m_Image != null) {
			// If crop already existed; then initially resize LayoutObject to
			// current crop size.
			// Leads to as direct behaviour as possible of having the image cropped directly.
			if (m_Selected.m_ExistingCrop) {
				// Shift the object by the crop offset, converted to millimeters and scaled.
				m_Selected.m_X -= m_Selected.m_CropRec.x
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				// Entering crop mode with an existing crop moves the origin back by the crop
				// offset in mm, so the full image lies where it was before cropping. Crop x 200 px
				// at 0.1 mm and scale 0.5 shifts 10 mm.
				m_Selected.m_Y -= m_Selected.m_CropRec.y
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				editorPane.setSelected();
			}

			m_Selected.m_CropMode = true;

			// The first crop starts from the image's own crop rectangle.
			if (m_Selected.m_CropRec == null) {
				Rectangle r = m_Selected.m_Image.getCropRectangle();
				m_Selected.m_CropRec = new Rectangle2D.Double(r.x, r.y,
						r.width, r.height);
			}
			editorPane.repaint();
		} else if (m_ButtonCrop.isSelected() && m_Selected.m_Image == null) {
			// Tried to activate crop-mode on an empty pane, deselect crop-button quietly.
			m_ButtonCrop.setSelected(false);
			// An object without image cannot be cropped, so the toggle is undone.
			return;
		} else {
			if (m_Selected.m_CropMode) {
				// Leaving crop mode moves the origin forward by the crop offset, so the cropped
				// part stays where it was shown.
				m_Selected.m_X += m_Selected.m_CropRec.x
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				m_Selected.m_Y += m_Selected.m_CropRec.y
						* m_Selected.m_PixelSize_mm * m_Selected.m_Scale;

				editorPane.setSelected();
			}
			m_Selected.m_CropMode = false;
			editorPane.repaint();
		}
	}

	// Callback programmed for "Show pages"-button.
	// Button-click toggles showing the pages-panel at the side of the layout editor.
	private void onShowPages() {
		// The pages column follows the toggle button.
		m_PagesPanel.setVisible(m_ButtonShowPages.isSelected());
	}

	// Callback programmed for "Show measurements/annotations"-button.
	private void onShowAnno() {
		// Both toolbar buttons call this; it copies both states and drops the cached renderings so
		// the shapes are painted again.
		m_Selected.m_ShowMeasurements = m_ButtonShowMeasurements.isSelected();
		m_Selected.m_ShowAnnotations = m_ButtonShowAnnotations.isSelected();

		// Force the shapes present on the image to get repainted.
		m_Selected.m_PaintedImage = null;
		m_Selected.m_ScreenImage = null;
		editorPane.repaint();
	}

    /**
     * Lists templates whose first page matches the current DICOM mode. Choosing one loads it, or
     * with selectOrDeleteFlag asks, removes it and rewrites the stored list.
     */
    private void onShowTemplates(final boolean selectOrDeleteFlag, Component source) {

        final JPopupMenu pop = new JPopupMenu();
        if (selectOrDeleteFlag) {
            JMenuItem title = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_DELETE);
            title.setEnabled(false);
            pop.add(title);
        } else {
            JMenuItem title = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_SELECT);
            title.setEnabled(false);
            pop.add(title);
        }
        pop.addSeparator();
        Iterator<ImgPrintEditorDocument> doci = m_Documents.iterator();

        while (doci.hasNext()) {
            ImgPrintEditorDocument t = doci.next();
            if (m_DICOMMode == true) {
                if (!t.m_Pages.getFirst().m_DICOMMode) {
                    continue;
                }
            } else {
                if (t.m_Pages.getFirst().m_DICOMMode) {
                    continue;
                }
            }
            AbstractAction a = new AbstractAction(t.getName()) {
                public void actionPerformed(ActionEvent e) {
                    // Finds the template by matching the item's text against names; with duplicate
                    // names the first match is used.
                    JMenuItem item = (JMenuItem) e.getSource();
                    Iterator<ImgPrintEditorDocument> doci = m_Documents.iterator();
                    while (doci.hasNext()) {
                        ImgPrintEditorDocument t = doci.next();
                        if (item.getText().equals(t.getName())) {
                            if (!selectOrDeleteFlag) {
                                setCurrentDocumentFromStored(t);
                                ImgPrintEditor.this.repaint();
                            } else {
                                int retVal = JOptionPane.showConfirmDialog(pop, null, ResImg.MSG_PRINT_EDITOR_TEMPLATE_DELETE + " " + t.getName() + " ?", JOptionPane.YES_NO_OPTION);
                                if (retVal == JOptionPane.NO_OPTION)
                                    return;
                                m_Documents.remove(t);
                                // A null name with false saves the reduced list without adding the
                                // current document.
                                onSaveLayout(null, false);
                            }
                            break;
                        }
                    }
                }
            };
            JMenuItem item = new JMenuItem(a);
            pop.add(item);
        }

        System.out.println("LOCATION:" + source.getLocation());
        // A visible source anchors the popup at itself; a hidden one uses the panel in its
        // TextButtonPanel client property.
        if (source.isShowing()) {
            System.out.println("LOCATION ON SCREEN:" + source.getLocationOnScreen());
            pop.show(source, 16, 16);
        } else {
            JPanel tp = (JPanel) ((JComponent) source).getClientProperty("Romexis.TextButtonPanel");
            System.out.println("LOCATION ON SCREEN:" + tp.getLocationOnScreen());
            pop.show(tp, 16, 16);
        }
    }

    /**
     * Collects the images on every page, rebuilds each page from the template while filling typed
     * slots from that pool, then puts images left without a slot back on page one using their old
     * objects. Each page rebuild overwrites the global page geometry, so the last page's values
     * remain.
     */
    private void setCurrentDocumentFromStored(ImgPrintEditorDocument m_Document) {
        final LinkedList<CDecodedImage> cimages = new LinkedList<CDecodedImage>();
        final Hashtable<Integer, LayoutObject> objectsForImages = new Hashtable<Integer, LayoutObject>();

        Iterator<LinkedList<LayoutObject>> lo = m_Layouts.iterator();

        while (lo.hasNext()) {
            LinkedList<LayoutObject> layoutList = lo.next();

            Iterator<LayoutObject> li = layoutList.iterator();
            while (li.hasNext()) {
                LayoutObject l = li.next();
                if (l.m_Image != null) {
                    cimages.add(l.m_Image);
                    // Keyed by image id; a later object with the same id replaces the earlier one.
                    objectsForImages.put(new Integer(l.m_Image.getImageID()), l);
                }
            }
        }


        System.out.println("ImgPrintEditor:setCurrentDocumentFromStored:" + m_Document.getName() + ":images:" + cimages.size());

        this.m_Document = m_Document;
        this.m_Pages = m_Document.m_Pages;

        m_PageNumber = 0;
        m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
        Iterator<ImgPrintEditorPage> pages = m_Document.m_Pages.iterator();
        while (pages.hasNext()) {
            ImgPrintEditorPage cp = pages.next();
            setCurrentPageFromStored(cp, cimages);
            m_Layouts.add(m_Layout);
        }
        m_PageNumber = 0;
        m_Layout = m_Layouts.get(m_PageNumber);

        //reuse on this page, images which are not found on other pages
        System.out.println("ImgPrintEditor:images unassigned:" + cimages.size());
        if (!cimages.isEmpty()) {
            for (CDecodedImage i : cimages) {
                LayoutObject o = objectsForImages.get(i.getImageID());
                // Reuses the old object only if it still holds this exact image.
                if (o != null && o.m_Image != null && o.m_Image == i) {
                    System.out.println("no slot for image:" + i.getImageID());
                    m_Layout.add(o);
                    o.checkPosition(m_Layout);
                }
            }
        }
        setThumbnails(m_Document);
        RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
    }

    /**
     * Copies the page geometry into the editor's fields, then rebuilds each object from its saved
     * form. Slots take an image of the same type, preferring one whose snapshot subtype also
     * matches, and each used image leaves the pool so it fills only one slot.
     */
    private void setCurrentPageFromStored(ImgPrintEditorPage pd, LinkedList<CDecodedImage> images) {
        m_BottomMargin = pd.getBottomMargin();
        m_FooterHeight = pd.getFooterHeight();
        m_HeaderHeight = pd.getHeaderHeight();
        m_LeftMargin = pd.getLeftMargin();
        m_Orientation = pd.getOrientation();
        m_PageHeight = pd.getPageHeight();
        m_PageSize = pd.getPageSize();
        m_PageWidth = pd.getPageWidth();
        m_RightMargin = pd.getRightMargin();
        m_ShowFooter = pd.getShowFooter();
        m_ShowHeader = pd.getShowHeader();
        m_TopMargin = pd.getTopMargin();
        m_PageBackground = pd.getBackground();

        m_Layout = new LinkedList<LayoutObject>();
        Iterator<ImgPrintEditorLayout> i = pd.getLayout().iterator();
        while (i.hasNext()) {
            ImgPrintEditorLayout l = i.next();
            LayoutObject lo = new LayoutObject(null, ImgPrintEditor.this);
            lo.setFromSaveObject(l);
            // Scale starts at 1 and changes only when an image fills the slot.
            lo.m_Scale = 1.0;
            CDecodedImage checkImage = null;

            if (images != null) {
                CDecodedImage foundImage = null;
                CDecodedImage noSubtypeImage = null;
                boolean noSubtypeFound = false;
                Iterator<CDecodedImage> cid = images.iterator();
                while (cid.hasNext()) {
                    CDecodedImage cdi = cid.next();
                    // noSubtypeFound is raised when both type and subtype match, which ends the
                    // search.
                    if (lo.m_ImageType == cdi.getImageType() && lo.m_ImageSubType > 0
                            && lo.m_ImageSubType == cdi.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE)) {
                        noSubtypeFound = true;
                        noSubtypeImage = cdi;
                        break;
                    }
                    // without a subtype match, the first image of the same type is used
                    if (!noSubtypeFound && noSubtypeImage == null && lo.m_ImageType == cdi.getImageType())
                        noSubtypeImage = cdi;
                }
                if (noSubtypeFound)
                    checkImage = noSubtypeImage;
                else if (!noSubtypeFound)
                    checkImage = noSubtypeImage;
                if (checkImage != null) {
                    foundImage = checkImage;
                    lo.m_Image = foundImage;
                    lo.m_PixelSize_mm = foundImage.getCImage().getCalibScale();
                    lo.m_CropRec = new Rectangle2D.Double(0, 0, foundImage.getWidth(), foundImage.getHeight());
                    //if scaling to layoutbox
                    double widthInmm = foundImage.getWidth() * lo.m_PixelSize_mm;
                    double heightInMM = foundImage.getHeight() * lo.m_PixelSize_mm;
                    // Scale to fit inside the box: 2000 × 1000 px at 0.1 mm is 200 × 100 mm, so a
                    // 100 × 80 mm box gives min(0.5, 0.8) = 0.5.
                    if (lo.m_ScaleWithBox)
                        lo.m_Scale = Math.min(lo.m_Width / widthInmm, lo.m_Height / heightInMM);
                    else
                        lo.m_Scale = 1.0;
                }

            }
            // No matching image leaves an empty slot with no crop rectangle, which paintInner
            // draws as a labelled placeholder on screen.
            if (checkImage != null)
                images.remove(checkImage);//remove from imagelist
            else
                lo.m_CropRec = null;
            m_Layout.add(lo);
            // Saved header and footer positions restore the header1..3 and footer1..3 references.
            if (lo.m_HeaderPos == 1)
                header1 = lo;
            if (lo.m_HeaderPos == 2)
                header2 = lo;
            if (lo.m_HeaderPos == 3)
                header3 = lo;
            if (lo.m_FooterPos == 1)
                footer1 = lo;
            if (lo.m_FooterPos == 2)
                footer2 = lo;
            if (lo.m_FooterPos == 3)
                footer3 = lo;
        }
    }

    /**
     * Captures the current page: each object's save form plus the global geometry. Every saved
     * page therefore records the geometry in effect at save time.
     */
    private ImgPrintEditorPage getCurrentPageObject() {
        LinkedList<ImgPrintEditorLayout> layout = new LinkedList<ImgPrintEditorLayout>();
        Iterator<LayoutObject> i = m_Layout.iterator();
        while (i.hasNext()) {
            LayoutObject l = i.next();
            layout.add(l.getSaveObject());
        }

        ImgPrintEditorPage currentPD = new ImgPrintEditorPage();
        currentPD.setBottomMargin(m_BottomMargin);
        currentPD.setDICOMMode(m_DICOMMode);
        currentPD.setFooterHeight(m_FooterHeight);
        currentPD.setHeaderHeight(m_HeaderHeight);
        currentPD.setLayout(layout);
        currentPD.setLeftMargin(m_LeftMargin);
        currentPD.setOrientation(m_Orientation);
        currentPD.setPageHeight(m_PageHeight);
        currentPD.setPageSize(m_PageSize);
        currentPD.setPageWidth(m_PageWidth);
        currentPD.setRightMargin(m_RightMargin);
        currentPD.setShowFooter(m_ShowFooter);
        currentPD.setShowHeader(m_ShowHeader);
        currentPD.setTopMargin(m_TopMargin);
        currentPD.setPageNumber(m_PageNumber);
        currentPD.setBackground(m_PageBackground);
        return currentPD;
    }

    /**
     * Saves pages 0 to n − 1, where n is the m_Pages size or 1 when it is empty. m_Layouts needs
     * at least n entries. m_Pages is replaced by the fresh descriptors, and the current page is
     * restored afterwards.
     */
    private ImgPrintEditorDocument getCurrentDocumentObject() {

        LinkedList<ImgPrintEditorPage> tripleLayouts = new LinkedList();
        int numPages = 1;
        if (m_Pages != null && !m_Pages.isEmpty()) {
            numPages = m_Pages.size();
        }

        int orgPNumber = m_PageNumber;
        m_PageNumber = 0;
        while (m_PageNumber < numPages) {
            m_Layout = m_Layouts.get(m_PageNumber);
            tripleLayouts.add(getCurrentPageObject());
            m_PageNumber++;
        }
        m_Pages = tripleLayouts;
        // Creates the document object on first use.
        if (m_Document == null)
            m_Document = new ImgPrintEditorDocument();
        m_Document.setPages(m_Pages);
        m_PageNumber = orgPNumber;
        m_Layout = m_Layouts.get(m_PageNumber);
        return m_Document;
    }

    /**
     * stereo true adds the current document under filename, replacing a same-named template after
     * confirmation. In every case the whole template list is XML-encoded and uploaded as
     * print_layouts.xml.
     */
    private void onSaveLayout(String filename, boolean stereo) {
        if (stereo) {
            Iterator<ImgPrintEditorDocument> doci = m_Documents.iterator();
            ImgPrintEditorDocument selectedDoc = null;

            while (doci.hasNext()) {
                ImgPrintEditorDocument t = doci.next();
                if (t.getName().equals(filename)) {
                    int option = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_REPLACE_TEMPLATE, filename + " " + ResImg.MSG_PRINT_EDITOR_TEMPLATE_EXISTS, JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.NO_OPTION)
                        return;
                    selectedDoc = t;
                    break;
                }
            }

            if (selectedDoc != null)
                m_Documents.remove(selectedDoc);

            // m_Document is cleared so getCurrentDocumentObject builds a new object for the stored
            // copy instead of renaming the one being edited; it is restored afterwards.
            ImgPrintEditorDocument multiDoc1 = m_Document;
            m_Document = null;

            ImgPrintEditorDocument multiDoc = this.getCurrentDocumentObject();
            multiDoc.setName(filename);
            m_Documents.add(multiDoc);

            m_Document = multiDoc1;
        }
        File f = null;
        FileOutputStream fos = null;
        XMLEncoder e = null;
        byte file[] = null;

        try {
            // XMLEncoder writes to a stream, so the list goes through a temporary file whose bytes
            // are uploaded and which is then deleted.
            f = File.createTempFile("print_layouts", "xml");
            fos = new FileOutputStream(f);
            e = new XMLEncoder(new BufferedOutputStream(fos));
            e.writeObject(m_Documents);
            e.close();
        } catch (IOException ex) {
            System.err.println("Things not going as planned.");
            ex.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }

        try {
            file = getBytesFromFile(f);
            f.delete();
            m_BaseProxy.saveSysFile("print_layouts.xml", file);
        } catch (Exception ex) {
            System.out.println("ImgPrintEditor:Unable to save layouts:" + ex);
        }
    }

    /**
     * Loads templates from print_layouts.xml, decoding only if BeanXmlCheck accepts the bytes for
     * the listed classes. A missing or unreadable file leaves the list empty. Lists of bare pages
     * are converted to one-page documents. The mode's default template is loaded if present;
     * otherwise the current page is stored and reloaded as the document.
     */
    private void readLayouts() {
        LinkedList<ImgPrintEditorPage> pageList = new LinkedList<ImgPrintEditorPage>();
        LinkedList<LinkedList<ImgPrintEditorLayout>> layoutList = new LinkedList<LinkedList<ImgPrintEditorLayout>>();
        LinkedList lds = new LinkedList();

        XMLDecoder d = null;
        byte[] file = null;

        try {
            file = m_BaseProxy.getSysFile("print_layouts.xml");
        } catch (Exception ex) {

        }

        if (file != null && BeanXmlCheck.isAllowed(file, LinkedList.class, ImgPrintEditorDocument.class, ImgPrintEditorPage.class,
                ImgPrintEditorLayout.class, Color.class, Font.class, Rectangle2D.Double.class, String.class, int.class, boolean.class)) {

            try {
                ByteArrayInputStream bis = new ByteArrayInputStream(file);
                d = new XMLDecoder(new BufferedInputStream(bis));
                // Decoding errors are swallowed, leaving lds empty.
                lds = (LinkedList) d.readObject();
                d.close();
            } catch (Exception ex) {

            }
        }
        boolean gotDocument = false;
        //if nothing was found at startup, use current page
        if (m_Layouts == null || m_Layouts.isEmpty()) {
            // Until templates exist, the current object list becomes page 0.
            m_Layouts = new LinkedList();
            m_Layouts.add(m_Layout);
        }
        if (!lds.isEmpty()) {
            if (lds.getFirst() instanceof ImgPrintEditorPage) {
                LinkedList newDocs = new LinkedList();
                Iterator c = lds.iterator();
                while (c.hasNext()) {
                    ImgPrintEditorPage pn = ((ImgPrintEditorPage) c.next());
                    System.out.println("ImgPrintEditor:readLayouts:old format xml conversion:" + pn.getName());
                    // Each bare page becomes its own one-page document named after the page.
                    ImgPrintEditorDocument nd = new ImgPrintEditorDocument();
                    nd.setName(pn.getName());
                    LinkedList p = new LinkedList();
                    p.add(pn);
                    nd.setPages(p);
                    newDocs.add(nd);
                }
                m_Documents = newDocs;
            } else if (lds.getFirst() instanceof ImgPrintEditorDocument) {
                m_Documents = lds;
            }
            Iterator c = m_Documents.iterator();
            while (c.hasNext()) {
                ImgPrintEditorDocument p = (ImgPrintEditorDocument) c.next();

                if (!m_DICOMMode) {
                    if (p.getName().equals("Default")) {
                        setCurrentDocumentFromStored(p);
                        gotDocument = true;
                        break;
                    }
                } else {
                    if (p.getName().equals("Default DICOM")) {
                        setCurrentDocumentFromStored(p);
                        gotDocument = true;
                        break;
                    }
                }
            }
        }
        // Without a default template, the current page is wrapped as a document and reloaded,
        // rebuilding its objects from their saved form.
        if (!gotDocument) {
            m_PageNumber = 0;
            setCurrentDocumentFromStored(getCurrentDocumentObject());
        }
        repaint();
    }
    private void updateThumbnails(int []pageNumbers){
        // Holds off the poller while these pages render.
        cancelUpdateFlag = true;  
        ArrayList images = m_PageThumbnails.getCDImages();
        
        LinkedList<LayoutObject> orgLo = m_Layout;
        for(int i:pageNumbers){
            m_Layout = m_Layouts.get(i);
            // Renders page i with m_Layout swapped; a null result, which happens while a pane is
            // printing, aborts and leaves the list unchanged.
            CDecodedImage cdi = onSavePrint(null, true, i+1);
            if(cdi == null){
                cancelUpdateFlag = false;
                return;
            }
            if(i == m_PageNumber){
                cdi.setSelected(true);
            }
            // Replaces the thumbnail at index i, keeping page order.
            images.remove(i);
            images.add(i,cdi);
        }  
        m_PageThumbnails.setImages(images, true);
        m_PageThumbnails.repaint();  
        // Restores the current page's object list.
        m_Layout = orgLo;
        checkThumbnailSizes();
        cancelUpdateFlag = false;
    }
    /**
     * Re-renders every page in order. numImages is the one-based page number passed as the
     * thumbnail's page tag. The first null render aborts and leaves the old thumbnails.
     */
    private void setThumbnails(ImgPrintEditorDocument doc) {
        cancelUpdateFlag = true;  
        ArrayList<CDecodedImage> cdiList = new ArrayList();
        int numImages = 1;
        LinkedList<LayoutObject> orgLo = m_Layout;
        Iterator<LinkedList <LayoutObject>> i = m_Layouts.iterator();
        while(i.hasNext()){
            m_Layout = i.next();
            CDecodedImage cdi = onSavePrint(null, true, numImages);
            if(cdi == null){
                cancelUpdateFlag = false;
                return;
            }
            if(numImages-1 == m_PageNumber){
                cdi.setSelected(true);
            }
            cdiList.add(cdi);
            numImages++;
        }
        m_PageThumbnails.setImages(cdiList, true);
        m_PageThumbnails.repaint();     
        m_Layout = orgLo;
        checkThumbnailSizes();
        cancelUpdateFlag = false;
    }
    private void checkThumbnailSizes(){ 
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Dimension imageSize = m_PageThumbnails.getCellSize();
                Dimension extentSize = m_PageScroll.getViewport().getExtentSize();
                // Shows the scroll bar when the stacked cells need more height than the viewport:
                // 5 pages × (100 + 20) + 80 = 680 px against a 600 px view.
                int pageSize = 20 + imageSize.height;
                int tp = pageSize * (m_Pages.size());
                tp +=80;
                if (tp > extentSize.height) {                    
                    m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                } else {
                    m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                }
                if (m_PageScroll.getVerticalScrollBar() != null) {
                    m_PageScroll.getVerticalScrollBar().setBlockIncrement(imageSize.height);
                }
                System.out.println("THUMBSIZES:" + imageSize + ":esh:" + extentSize.height + ":thp:" + tp);
                // Toggling visibility forces the column to lay out again.
                m_PagesPanel.setVisible(false);
                m_PagesPanel.setVisible(true);
            }
        });
    }
    private void updateCurrentThumbnail() {
        // Re-renders only the current page and swaps it into the list at m_PageNumber.
        cancelUpdateFlag = true;
        CDecodedImage cdi = onSavePrint(null, true, m_PageNumber+1);
        if(cdi == null){
            cancelUpdateFlag = false;
            return;
        }
        m_PageThumbnails.clearSelection();
        cdi.setSelected(true);
        ArrayList images = m_PageThumbnails.getCDImages();
        images.remove(m_PageNumber);
        images.add(m_PageNumber,cdi);
        m_PageThumbnails.setImages(images, false);
        m_PageThumbnails.repaint();
        cancelUpdateFlag = false;
    }
    
    public static byte[] getBytesFromFile(File f) throws IOException {
        InputStream is = new FileInputStream(f);

        // Get the size of the file
        long length = f.length();

        // Files over Integer.MAX_VALUE bytes return null; a short read throws IOException.
        if (length > Integer.MAX_VALUE) {
            // File is too large
            return null;
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so it loops until the array is full or the
        // stream ends.
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file " + f.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    
    /**
     * The Export function writes an image file, and records the export in the
     * case history of the first image.
     */
    private void onExport() {

        // Export needs both a user and a patient.
        if (m_CUser == null || m_CPatient == null) {
            System.out.println("ImgPrintEditor:onExport:user:" + m_CUser + ":Patient:" + m_CPatient);
            return;
        }

        CUser currentUser = null;
        // A user lacking the export permission must obtain approval by logging in as one who has
        // it; the approving user is recorded in the case history.
        if (m_CUser.hasPermission(CUser.PERM_EXPORT_IMAGE)) {
            // User that opened the print editor has permission to export.
            currentUser = m_CUser;
        } else {
            // Request a user with sufficient privileges
            boolean isUseWindows = true;
            if (RxSettings.getGN(7, -1) == 1) {
                isUseWindows = false;
            }
            boolean registered = false;
            if (RxSettings.getGN(12, 0) > 0) {
                registered = true;
            }

            LoginDialog dlg = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, isUseWindows,
                    ResImg.L_APPROVAL_FOR_EXPORT, RxText.T_ERR_APPROVAL, true, registered);

            currentUser = dlg.getApproval(this);
            if (currentUser == null || !currentUser.hasPermission(CUser.PERM_EXPORT_IMAGE)) {
                JOptionPane.showMessageDialog(this, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        System.out.println("ImgPrintEditor:onExport:user:" + m_CUser + ":Patient:" + m_CPatient);

        ExportDlg dlg = new ExportDlg(m_Module.getApp().getMainFrame(), m_ButtonExport,
                m_CPatient, m_Module.m_CLocalSettings);
        dlg.setVisible(true);
        // Anything but OK cancels the export.
        if (dlg.getReturnValue() != JOptionPane.OK_OPTION) {
            return;
        }
        String folderName = dlg.getFolder();
        String fileName = dlg.getFileName();
        String fullPath = folderName + File.separator + fileName + '.' + dlg.getFormat();

        // Okay to replace if file already exists?

        File file = new File(fullPath);
        if (file.exists()) {
            int result = JOptionPane.showConfirmDialog(m_ButtonExport, RxText.Q_FILE_EXISTS_OVERWRITE + "\n" + "\n"
                    + fullPath, ResImg.L_EXPORT, JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
        }

        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);

        // Store the export settings
        try {
            dlg.updateSettings(m_BaseProxy, m_ClientWS.getDeviceID());
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // Export resolution in pixels per mm: 11.8 is about 300 DPI, and export type 3 uses 4.72,
        // about 120 DPI. A4 landscape at 11.8 gives 3504 × 2478 px.
        double scaleFactor = 11.8;
        if (dlg.getExportType() == 3) {
            scaleFactor = 4.72;
        }
        int iW = (int) (m_PageWidth * scaleFactor);
        int iH = (int) (m_PageHeight * scaleFactor);

        System.out.println("ImgPrintEditor:onExport:allocating export image:" + iW + ":" + iH);

        // Enter print mode, which changes rendering of the editor
        editorPane.m_Printing = true;

        // Drop cached renderings of the layout objects
        for (LayoutObject lo : m_Layout) {
            lo.m_PaintedImage = null;
            lo.m_ScreenImage = null;
        }

        // Full colour unless DICOM mode with 12-bit output.
        BufferedImage newImage = null;
        try {
            // Desktop export is full color. DICOM may be gray.
            if (m_DICOMMode && m_DICOM12Bit) {
                newImage = new BufferedImage(iW, iH, BufferedImage.TYPE_USHORT_GRAY);
            } else {
                newImage = new BufferedImage(iW, iH, BufferedImage.TYPE_INT_RGB);
            }
        } catch (Throwable e) {
            JOptionPane.showMessageDialog(this, e.getLocalizedMessage(),
                    ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
            return;
        }
        m_ProgressMonitor.setProgress(33);
        editorPane.m_PrintWidth = iW;
        editorPane.m_PrintHeight = iH;
        Graphics2D g2d = newImage.createGraphics();
        // The visible pane renders in print mode, and its paint returns early meanwhile, so screen
        // repaints do not draw into the export.
        editorPane.paintInner(g2d);

        editorPane.m_Printing = false;

        m_ProgressMonitor.setProgress(66);
        m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_WRITING_TO_FILE);

        // Write the rendered BufferedImage
        try {
            System.out.println("ImgPrintEditor:onExport:writing:" + fullPath + ":" + dlg.getFormat());
            File newfile = new File(fullPath);
            newfile.mkdirs();
            ImageIO.write(newImage, dlg.getFormat(), newfile);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            String errMsg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + fullPath + "\n" + e;
            RxLogWriter.writeLogMsg(errMsg, true);
            JOptionPane.showMessageDialog(m_ButtonExport,
                    errMsg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
        }
        // The export is recorded against the first image in m_Images.
        if (m_Module.m_DentalRecordServices  != null && !m_Images.isEmpty()) {
            // Record the export in the case history
            m_Module.m_DentalRecordServices.insertImageExportedCaseHistoryNote(m_Images.getFirst().getCImage(), currentUser);
        }
    }

    /**
     * Add a new page to the layout
     */
    private void onAddNewPage(final Component _parent) {

        // Adds a page after the last one, as a copy of the current page or, from the empty-page
        // item, with only header and footer objects. The new page becomes current and gets its own
        // thumbnail.
        AbstractAction copyAndNewAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The old page's thumbnail is brought up to date before the current page changes.
                updateCurrentThumbnail();
                cancelUpdateFlag = true;
                ImgPrintEditorPage newpage = getCurrentPageObject();
                newpage.setPageNumber(m_Pages.size());                         
                m_Pages.add(newpage);                
                m_Document.m_Pages = m_Pages;
                // Rebuilding from the saved form gives the new page its own objects; no image pool
                // is passed, so no slot is filled by type.
                setCurrentPageFromStored(newpage, null);
                if (e.getSource().equals(m_AddEmptyPage)) {
                    LinkedList<LayoutObject> objectsToRemove = new LinkedList<LayoutObject>();
                    for (LayoutObject object : m_Layout) {
                        //Layout Object is not header nor footer
                        if (object.m_HeaderPos <= 0 && object.m_FooterPos <= 0) {
                            objectsToRemove.add(object);
                        }
                    }
                    // The empty page keeps only objects with a header or footer position.
                    m_Layout.removeAll(objectsToRemove);
                }
                m_Layouts.add(m_Layout); 

                m_PageNumber = m_Pages.size() - 1;
                m_PageThumbnails.clearSelection();
                
                // Retry until the thumbnail of the new page has been generated
                CDecodedImage newImage = null;
                int tryCount = 0;
                // onSavePrint returns null while any pane is printing, so it retries every 100 ms,
                // at most 100 times (about 10 s).
                do {
                    newImage = onSavePrint(null, true, m_PageNumber + 1);
                    if (newImage == null) {
                       try {
                        Thread.sleep(100);
                        } catch (Exception ex) {                    
                        }                        
                    }
                    tryCount++;
                } while (newImage == null && tryCount < 100);
                if (newImage == null) {
                    System.out.println("ImgPrintEditor:onAddNewPage:unable to generate thumbnail for new page");
                    cancelUpdateFlag = false;
                    return;
                }    
                // The new thumbnail is appended, matching the new last page.
                newImage.setSelected(true);
                ArrayList allImages = m_PageThumbnails.getCDImages();
                allImages.add(newImage);
                m_PageThumbnails.setImages(allImages);
                repaint();

                RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL,
                        RomexisToolBar.TOOLBAR_PRINTEDITOR_HORIZONTAL_S6,
                        ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + '/' + m_Pages.size());
                checkThumbnailSizes();
                //Make sure last added page is visible
                scrollCurrentPageToView();                
                cancelUpdateFlag = false;
            }
        };

        JPopupMenu popup = new JPopupMenu();
        m_AddEmptyPage = new JMenuItem(copyAndNewAction);
        m_AddEmptyPage.setText(ResImg.L_PRINT_EDITOR_ADD_EMPTY_PAGE);
        m_AddCopyPage = new JMenuItem(copyAndNewAction);
        m_AddCopyPage.setText(ResImg.L_PRINT_EDITOR_ADD_COPY_PAGE);
        popup.add(m_AddEmptyPage);
        popup.add(m_AddCopyPage);
        if (_parent.isShowing()) {
            popup.show(_parent, 16, 16);
        } // Hidden buttons
        else {
            JPanel container = (JPanel) ((JComponent) _parent).getClientProperty("Romexis.TextButtonPanel");
            System.out.println("LOCATION ON SCREEN:" + container.getLocationOnScreen());
            popup.show(container, 16, 16);
        }

    }

    /**
     * Add tooth graphics
     *
     */
    private void onAddToothgraphics(Component _parent) {

        try {

            // Adds the mouth graphic from the radiology controller at scale 2.0, snapped against
            // existing objects.
            RadiologyController contr = RadiologyController.getInstance();
            if (contr != null) {
                CDecodedImage mouthImage = contr.getMouthAsImage();

                if (mouthImage != null) {
                    LayoutObject lo = new LayoutObject(mouthImage, this);
                    lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
                    lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();

                    lo.m_CropRec = new Rectangle2D.Double(0, 0, (double) mouthImage.getWidth(), (double) mouthImage.getHeight());
                    lo.m_Scale = 2.0;
                    lo.checkPosition(m_Layout);
                    m_Layout.add(lo);
                }
            }
            
        } catch (Exception ex) {
            RxLogWriter.writeLogMsg("ImgPrintEditor: onAddToothgraphics: ", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Add text box, either by showing a menu, or adding a "pure text box" with
     * hints for first edit.
     *
     */
    private void onAddTextBox(Component _parent) {

        // Popup with free text plus implant list, diagnosis and findings entries. The last three
        // need a selected image and are not offered in smile-design mode.
        AbstractAction addTextAction = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX) {
            @Override
            public void actionPerformed(ActionEvent e) {
            	addCustomTextLayoutObject(ResImg.MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT);
            }
        };

        AbstractAction addImplantsAction = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_IMPLANT_LIST) {

            @Override
            public void actionPerformed(ActionEvent e) {
                m_Selected.m_Image.getCImage();

                LinkedList<Implant> implantList = new LinkedList<Implant>();
                if (m_Module.m_3DImagingServices != null) {
                    implantList = m_Module.m_3DImagingServices.getCurrentImplants();
                }
                String implantListStr = ResImg.MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;
                DecimalFormat dcf1 = new DecimalFormat("0.0");
                if (implantList != null && !implantList.isEmpty()) {
                    // Implant list with headers.
                    implantListStr = ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_NAME + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT + '\t' + ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER + '\n';
                    for (Implant currentImplant : implantList) {
                        // Only implants with status 1 are listed.
                        if (currentImplant.getStatus() != 1) {
                            continue;
                        }
                        // Implant types 1 and 2 use catalog dimensions
                        boolean bCatalog = true;
                        if ((currentImplant.getImplantType() != 1)
                                && (currentImplant.getImplantType() != 2)) {
                            // Implant types 1 and 2 list catalogue length and diameter; others
                            // list their own values.
                            bCatalog = false;
                        }
                        implantListStr += currentImplant.getName() + '\t' + "\u2588" + Integer.toHexString(currentImplant.getColor()) + " \t"
                                + dcf1.format(bCatalog ? currentImplant.getCatalogLength() : currentImplant.getImplantLength()) + '\t'
                                + dcf1.format(bCatalog ? currentImplant.getCatalogDiam() : currentImplant.getDisplayDiam()) + '\t' + (currentImplant.getModel() == null ? "-" : currentImplant.getModel()) + '\t' + (currentImplant.getProductLine() == null ? "-" : currentImplant.getProductLine()) + '\t' + (currentImplant.getManufacturer() == null ? "-" : currentImplant.getManufacturer()) + '\n';
                    }
                }
              
                addCustomTextLayoutObject(implantListStr);
            }
        };

        AbstractAction addDiagnoseAction = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_DIAGNOSIS) {

            @Override
            public void actionPerformed(ActionEvent e) {
                CImage cimage = m_Selected.m_Image.getCImage();
                String diag = cimage.getDiagnose();
                if (diag == null || diag.trim().length() < 1) {
                    diag = ResImg.MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
                }
                addCustomTextLayoutObject(diag);
            }
        };
         AbstractAction addRadiologicalFindingsAction = new AbstractAction("Add Radiological Findings to Layout") {

            @Override
            public void actionPerformed(ActionEvent e) {
                CImage cimage = m_Selected.m_Image.getCImage();
                String findings = getRadiologicalFindings(cimage);
                if (findings == null || findings.trim().length() < 1) {
                    findings = "No Radiological Findings";
                }
                addCustomTextLayoutObject(findings);
            }
        };
        JPopupMenu _popMenu = new JPopupMenu();
        _popMenu.add(new JMenuItem(addTextAction));

        if (!m_SmileDesign) {
            JMenuItem implantsAction = new JMenuItem(addImplantsAction);
            JMenuItem diagnoseAction = new JMenuItem(addDiagnoseAction);
            JMenuItem findingsAction = new JMenuItem(addRadiologicalFindingsAction);
            if (m_Selected != null && m_Selected.m_Image != null) {
                implantsAction.setEnabled(true);
                diagnoseAction.setEnabled(true);
                findingsAction.setEnabled(true);
            } else {
                implantsAction.setEnabled(false);
                diagnoseAction.setEnabled(false);
                findingsAction.setEnabled(false);
            }
            _popMenu.add(implantsAction);
            _popMenu.add(diagnoseAction);
            
            // Findings require feature 25 to be licensed.
            if (m_App.isModuleOrFeatureLicensed(25)) {
                _popMenu.add(findingsAction);
            }
        }

        if (_parent.isShowing()) {
            _popMenu.show(_parent, 16, 16);
        } // Hidden buttons
        else {
            JPanel container = (JPanel) ((JComponent) _parent).getClientProperty("Romexis.TextButtonPanel");
            System.out.println("LOCATION ON SCREEN:" + container.getLocationOnScreen());
            _popMenu.show(container, 16, 16);
        }
    }

    /**
     * Radiological findings of the image, prefixed with the image reference,
     * or null if there are none.
     */
    private String getRadiologicalFindings(CImage cimage) {
        // Refreshes the image's findings from the radiology controller first; null when there is
        // no controller or no findings.
        String findings = null;
        RadiologyController contr = RadiologyController.getInstance();
        if (contr != null) {
            contr.updateFindingsToCImage(cimage, true);
            findings = cimage.getRadiologicalFindings();
            String imageRef = MenuViewItem.formImageRefString(cimage).toUpperCase();
            if (findings != null) {
                // The upper-case image reference becomes the first line.
                findings = imageRef + "\n" + findings;
            }
        }
        return findings;
    }

    /**
     * Add a custom text layout obj
     *
     */
    private LayoutObject addCustomTextLayoutObject(String text) {

        // Creates a free-text box a fifth of the printable width and height, centred on the page,
        // and selects it. On A4 landscape that is 55.4 × 38 mm at x 120.8, y 86.
        if (text == null) {
            return null;
        }

        LayoutObject lo = new LayoutObject(null, this);
        lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
        lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();

        // Initial position is at the center of the page.
        lo.m_Width = (m_PageWidth - m_LeftMargin - m_RightMargin) / 5.0;
        lo.m_Height = (m_PageHeight - m_TopMargin - m_BottomMargin) / 5.0;
        lo.m_X = m_PageWidth / 2.0 - lo.m_Width / 2.0;
        lo.m_Y = m_PageHeight / 2.0 - lo.m_Height / 2.0;
        // One content line at position 2, inside top left.
        lo.m_TextBoxPos = new int[]{2};
        lo.m_CustomTexts = new String[]{text};
        lo.m_PureTextBox = true;

        // White text for the black DICOM page, black otherwise, with no fill either way.
        if (m_DICOMMode) {
            lo.m_Background = null;
            lo.m_Foreground = Color.WHITE;
        } else {
            lo.m_Background = null;
            lo.m_Foreground = Color.BLACK;
        }

        m_Layout.add(lo);
        m_Selected = lo;
        editorPane.setSelected();
       
        return lo;
    } 

    /**
     * Handle the print setup menu item.
     */
    private void onPrintSetup() {

	// Loads the current settings into the page-setup dialog. Header and footer objects are cloned
	// first, so cancelling can put them back.
	ImgPageSetupDlg dlg = new ImgPageSetupDlg(m_App.getMainFrame(), this,
		m_ClientWS, m_BaseProxy, m_CLocalSettings, m_DICOMMode);

	dlg.m_HeaderHeight = m_HeaderHeight;
	dlg.m_FooterHeight = m_FooterHeight;
	dlg.m_MarginTop = m_TopMargin;
	dlg.m_MarginBottom = m_BottomMargin;
	dlg.m_MarginLeft = m_LeftMargin;
	dlg.m_MarginRight = m_RightMargin;
	dlg.m_PageSize = m_PageSize;
	dlg.m_Orientation = m_Orientation;
	dlg.m_ShowFooter = m_ShowFooter;
	dlg.m_ShowHeader = m_ShowHeader;
	dlg.m_EditableFooter = m_EditableFooter;
	dlg.m_EditableHeader = m_EditableHeader;

	dlg.m_CustomHeight = m_PageHeight;
	dlg.m_CustomWidth = m_PageWidth;

	dlg.m_Background = m_PageBackground;
	
	LayoutObject saved1 = header1 == null ? null : (LayoutObject)header1.clone(); 
	LayoutObject saved2 = header2 == null ? null : (LayoutObject)header2.clone(); 
	LayoutObject saved3 = header3 == null ? null : (LayoutObject)header3.clone(); 
	LayoutObject saved4 = footer1 == null ? null : (LayoutObject)footer1.clone(); 
	LayoutObject saved5 = footer2 == null ? null : (LayoutObject)footer2.clone(); 
	LayoutObject saved6 = footer3 == null ? null : (LayoutObject)footer3.clone(); 
	
	dlg.showDialog();

	// IDOK means the dialog was accepted; any other value takes the restore branch.
	if (dlg.getReturnValue() == IDOK) {

	    m_HeaderHeight = dlg.m_HeaderHeight;
	    m_FooterHeight = dlg.m_FooterHeight;
	    // The page size index decides the dimensions below; custom uses the dialog's width and
	    // height.
	    m_PageSize = dlg.m_PageSize;

	    if (m_DICOMMode) {
		if (dlg.m_PageSize == 0) {
		    m_PageWidth = dlg.m_CustomWidth;
		    m_PageHeight = dlg.m_CustomHeight;
		} else {
		    // DICOM film sizes are given in centimetres; × 10 gives millimetres.
		    m_PageWidth = DcmConstants
			    .getFilmWidthCm(DcmConstants.FILM_SIZES[dlg.m_PageSize]) * 10;
		    m_PageHeight = DcmConstants
			    .getFilmHeightCm(DcmConstants.FILM_SIZES[dlg.m_PageSize]) * 10;
		}
	    } else {
		// Sizes are listed portrait, and orientation 1 swaps them below: A4 210 × 297 becomes 297
		// × 210 mm.
		switch (dlg.m_PageSize) {
		case 0:
		    m_PageWidth = dlg.m_CustomWidth;
		    m_PageHeight = dlg.m_CustomHeight;
		    break;
		case 1:
		    m_PageWidth = 297; // A3
		    m_PageHeight = 420;
		    break;
		case 2:
		    m_PageWidth = 210; // A4
		    m_PageHeight = 297;
		    break;
		case 3:
		    m_PageWidth = 148; // A5
		    m_PageHeight = 210;
		    break;
		case 4:
		    m_PageWidth = 257; // B4
		    m_PageHeight = 364;
		    break;
		case 5:
		    m_PageWidth = 215.9; // Legal
		    m_PageHeight = 355.6;
		    break;
		case 6:
		    m_PageWidth = 215.9; // Letter
		    m_PageHeight = 279.4;
		    break;
		case 7:
		    m_PageWidth = 184.1; // Executive
		    m_PageHeight = 266.7;
		    break;
		}
	    }

	    m_Orientation = dlg.m_Orientation;

	    if (dlg.m_Orientation == 1) {
		double temp;

		temp = m_PageHeight;
		m_PageHeight = m_PageWidth;
		m_PageWidth = temp;
	    }

	    m_ShowFooter = dlg.m_ShowFooter;
	    m_ShowHeader = dlg.m_ShowHeader;
	    m_EditableHeader = dlg.m_EditableHeader;
	    m_EditableFooter = dlg.m_EditableFooter;
	    m_TopMargin = dlg.m_MarginTop;
	    m_BottomMargin = dlg.m_MarginBottom;
	    m_LeftMargin = dlg.m_MarginLeft;
	    m_RightMargin = dlg.m_MarginRight;
	    m_FooterHeight = dlg.m_FooterHeight;
	    m_HeaderHeight = dlg.m_HeaderHeight;

	    m_PageBackground = dlg.m_Background;
	    
	    // A band never exceeds the page height.
	    if (m_FooterHeight > m_PageHeight)
		m_FooterHeight = m_PageHeight;

	    if (m_HeaderHeight > m_PageHeight)
		m_HeaderHeight = m_PageHeight;

	    // Re-lays the six header and footer slots over the new width and margins.
	    resizeHeaderAndFooter();
	    
	    /*
	     * Check the positions of objects. We cannot have objects on the
	     * part (header or footer) that are not visible anymore.
	     */
	    for (LinkedList<LayoutObject> layout : m_Layouts) {
		 for (LayoutObject object : layout) {
		     object.checkPosition(m_Layout);
		 }
	    }
	    
	    // Geometry changed, so every thumbnail is re-rendered.
	    setThumbnails(m_Document);
	    
	} else {
	    
	    // Restore header/footer
	    if (header1 != null) {
		// Cancel swaps each saved clone in; the clones are appended, so they end up drawn last.
		m_Layout.remove(header1);
		header1 = saved1;
		m_Layout.add(header1);
	    }
	    
	    if (header2 != null) {
		m_Layout.remove(header2);
		header2 = saved2;
		m_Layout.add(header2);
	    }
	    
	    if (header3 != null) {
		m_Layout.remove(header3);
		header3 = saved3;
		m_Layout.add(header3);
	    }
	    
	    if (footer1 != null) {
		m_Layout.remove(footer1);
		footer1 = saved4;
		m_Layout.add(footer1);
	    }
	    
	    if (footer2 != null) {
		m_Layout.remove(footer2);
		footer2 = saved5;
		m_Layout.add(footer2);
	    }
	    
	    if (footer3 != null) {
		m_Layout.remove(footer3);
		footer3 = saved6;
		m_Layout.add(footer3);
	    }
	    
	}

	editorPane.repaint();
    }

    private void onSavePrint(final ActionEvent e) {

	// After confirmation, saves every page as a new patient image on a worker thread, with a
	// progress monitor that can cancel between pages.
	if (JOptionPane.showConfirmDialog(this,
		ResImg.MSG_PRINT_EDITOR_SAVE_PRINTOUT,
		ResImg.L_PRINT_EDITOR_SAVE_PRINTOUT,
		JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
	    return;

	// Render all the pages one by one
	
	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	m_ProgressMonitor = new ProgressMonitor(this, null,
		ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + "     ", 0, 100);

	m_ProgressMonitor.setMillisToDecideToPopup(0);
	m_ProgressMonitor.setMillisToPopup(0);
	
	m_ProgressMonitor.setProgress(1);
	
	// Progress step per page: 3 pages give 33, so progress reads 1, 34 and 67.
	final int step = 99 / m_Layouts.size();

	new Thread(new Runnable() {
	    public void run() {
		LinkedList<LayoutObject> orig = m_Layout;

		int page = 1;
		int savedPageNo = m_PageNumber;

		int progress = 1;
		
		// Swaps m_Layout and m_PageNumber for each page, restoring both after the loop; a cancel
		// is honoured after the current page.
		for (LinkedList<LayoutObject> layout : m_Layouts) {
		    m_Layout = layout;
		    m_PageNumber = page - 1;

		    m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + page + "/" + m_Layouts.size());
		    m_ProgressMonitor.setProgress(progress);
			
		    progress += step;
		    
		    onSavePrint(e, false, page++);

		    if (m_ProgressMonitor.isCanceled())
			break;
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		m_Layout = orig;
		m_PageNumber = savedPageNo;
		
		m_ProgressMonitor.close();
		
		repaint();
	    }}).start();
	
    }

    /**
     * Renders the current page. In small mode the rendered image is returned,
     * otherwise it is saved as a new image of the patient.
     */
    private CDecodedImage onSavePrint(final ActionEvent event,
	    boolean smallMode, int pageno) {

	// While any pane is in print mode nothing is rendered and null is returned; thumbnail callers
	// treat null as try again later.
	if (editorPane.m_Printing || editorPane2.m_Printing
		|| editorPane3.m_Printing)
	    System.out
		    .println("ImgPrintEditor:onSavePrint:panel printing exiting");
	else {

	    // Clear the cached images before a full-size rendering
	    for (LayoutObject object : m_Layout) {
		// Full-size renders drop cached renderings; thumbnails reuse them.
		if (!smallMode) {
		    object.m_PaintedImage = null;
		    object.m_ScreenImage = null;
		}
		
	    }

	    System.gc();

	    BufferedImage buf = null;
	    double scaleFactor;

	    // Thumbnails use 1 px per mm, so A4 landscape is 297 × 210 px. Full size uses 11.8 px per
	    // mm, falling back to 7.86 when either side would pass 4000: A3 portrait 297 × 420 mm
	    // gives 3504 × 4956 px, so it drops to 2334 × 3301.
	    if (smallMode) {
		scaleFactor = 1.0;
	    } else {
		scaleFactor = 11.8;
	    }

	    int writewidth = (int) (m_PageWidth * scaleFactor);
	    int writeheight = (int) (m_PageHeight * scaleFactor);

	    if (writewidth > 4000 || writeheight > 4000) {
		scaleFactor = 7.86;
		writewidth = (int) (m_PageWidth * scaleFactor);
		writeheight = (int) (m_PageHeight * scaleFactor);
	    }

	    try {
		if (m_DICOMMode){
		    if (m_DICOM12Bit) {
			buf = new BufferedImage(writewidth, writeheight,
			BufferedImage.TYPE_USHORT_GRAY);
		    } else {
			buf = new BufferedImage(writewidth, writeheight,
				BufferedImage.TYPE_BYTE_GRAY);
		    }

		}else
		    buf = new BufferedImage(writewidth, writeheight,
			    BufferedImage.TYPE_3BYTE_BGR);
	    } catch (Throwable e) {
		JOptionPane.showMessageDialog(this, e
			.getLocalizedMessage(),
			ResImg.E_PRINT_EDITOR_PRINT_FAILED,
			JOptionPane.ERROR_MESSAGE);
		return null;
	    }

	    Graphics2D g2 = buf.createGraphics();

	    if (smallMode) {
		editorPane2.m_PrintWidth = writewidth;
		editorPane2.m_PrintHeight = writeheight;

		// The thumbnail flag makes paintInner reuse painted images and scale them at draw time.
		editorPane2.m_SmallPrinting = true;

		editorPane2.m_Printing = true;
		editorPane2.paintInner(g2);
		editorPane2.m_Printing = false;
		
		editorPane2.m_SmallPrinting = false;

	    } else {
		editorPane3.m_PrintWidth = writewidth;
		editorPane3.m_PrintHeight = writeheight;

		editorPane3.m_Printing = true;
		editorPane3.paintInner(g2);
		editorPane3.m_Printing = false;
		
		editorPane3.m_SmallPrinting = false;
	    }

	    // Wrap the rendered page into an image object

	    ImageInfo info = new ImageInfo();
	    CImage cimage = new CImage(info, null);

	    CDecodedImage img = new CDecodedImage(cimage);
	    img.setImage(buf);

	    BufferedImage bufImage = null;

	    try {
		info.setImageFormat("png");
		info.setPatientID(m_CPatient.getPersonID());
		info.setUpdatedBy(m_CUser.getPersonID());
		info.setUpdatedDate(0);
		info.setUpdatedTime(0);
		info.setImageID(0);
		info.setImageType(CImage.TYPE_PHOTO);

		// Pixel size from the rendering scale (pixels per mm)
		info.setPixelSize((int)((1/scaleFactor) * 1000 + 0.5));

		// With 11.8 px per mm, (1 / 11.8) × 1000 + 0.5 = 85.2, stored as 85.
		bufImage = img.getOrigImage();

		byte[] image_data = ImageTools.getImageAsByteArr(
			bufImage, "png");

		info.setBitDepth(ImageTools.getBitDepth(bufImage));
		info.setImageSize(image_data.length);

		cimage.replaceAttribute(CImage.AT_IMAGE_INSTANCE_UID,
			DicomTools.generateImageInstanceUID(cimage));

		// Thumbnails are tagged with the page number in the image date and its negative as image
		// id, and are not stored.
		if (smallMode) {
		    img.getImageInfo().setImageDate(pageno);
		    img.getImageInfo().setImageID(-pageno);

		    return img;
		}

		// Only full-size renders reach the server; the stored image then updates the local object
		// and is added to the module.
		CImage insertImage = m_ImagingProxy.insertImage(m_CPatient, null,
			cimage, image_data, m_Module.getApp()
				.getClientWorkstation().getDeviceID(), false);

		// Update original image object entry with the stored image
		img.getCImage().updateContents(insertImage);

		// Update the thumbnail.

		EditorPane pane = editorPane;

		MultiImageFrame
			.updateThumbnail(img, m_ImagingProxy, pane);

		// Add the image to the GUI.
		img.resetDisplayImage();
		img.getCImage().resetImageData();
		img.getCImage().setIsThumbnail(true);
		m_Module.addImage(img);

		// force GC
		System.gc();
	    } catch (Throwable e) {
		e.printStackTrace(System.out);

		String errorString = e.toString();
		RxLogWriter.writeLogMsg(errorString, true);
		JOptionPane.showMessageDialog(this, errorString,
			ResImg.E_PRINT_EDITOR_SAVE_PRINTOUT,
			JOptionPane.ERROR_MESSAGE);
	    }
	}

	return null;
    }

    /**
     * Creates a scaled-down thumbnail for the decoded image. Thumbnails are
     * created with quality = 2.
     * 
     * @return always true
     */
    private static boolean updateThumbnail(CDecodedImage img) {

	// use the CImage's idea of where to scale
	CImage cimage = img.getCImage();

	// Computes a scaled thumbnail from the display image; it returns early with nothing set when
	// no display image exists or the image is already within the maximum.
	double scaleFactor;

	BufferedImage buf = img.getDisplayImage(false);
	if (buf == null)
	    return true;

	// keep aspect ratio of image.. pick least number
	scaleFactor = Math.min(cimage.getMaxThumbnailSize()
		/ buf.getWidth(), cimage.getMaxThumbnailSize()
		/ buf.getHeight());

	// Dont scale up.
	if (scaleFactor > 1)
	    return true;

	img.setImageThumbnail(ImageTools.scaleImage(buf,
		scaleFactor, 2));
	
	return true;
    }

    /**
     * Handle the show overview in viewer menu item.
     */
    private void onShowOverview(ActionEvent event) {
	final AbstractButton aButton = (AbstractButton) event.getSource();

	// Shows or hides the overview and lays out the content pane again.
	m_OverviewPopup.setVisible(aButton.isSelected());
	getContentPane().invalidate();
	getContentPane().validate();
	repaint();
    }

    /**
     * Handle the zoom in menu item.
     */
    private void onZoomIn(ActionEvent event) {
	// Each zoom step grows the page 10%, up to 4000 px of width. Scroll positions scale by the
	// same ratio.
	double ratio = 1.1;
	
	Dimension panelSize = m_PagesPanel.getSize();
	Dimension paneSize = editorPane.getSize();

	Dimension pageSize = new Dimension((int)(paneSize.getWidth()*ratio), (int)(paneSize.getHeight()*ratio));
	
	if (pageSize.width > 4000)
	    return;

	editorPane.setSize(pageSize);
	editorPane.setPreferredSize(pageSize);
	
	// Set also vertical and horizontal scroll bars as that isn't taken care of now

	BoundedRangeModel vbrm = m_EditorScroll.getVerticalScrollBar().getModel();
	vbrm.getMinimum();
	vbrm.getMaximum();
	    
	int value = vbrm.getValue();
	    
	vbrm.getExtent();
	    
	m_EditorScroll.getVerticalScrollBar().setValue((int) (value*ratio));

	BoundedRangeModel hbrm = m_EditorScroll.getHorizontalScrollBar().getModel();
	hbrm.getMinimum();
	hbrm.getMaximum();
	    
	value = hbrm.getValue();
	    
	hbrm.getExtent();
	    
	m_EditorScroll.getHorizontalScrollBar().setValue((int) (value*ratio));
	
	// Pins the pages column to its size so BoxLayout does not take width from it when the editor
	// grows.
	m_PagesPanel.setMinimumSize(panelSize);
	m_PagesPanel.setPreferredSize(panelSize);
	m_PagesPanel.setMaximumSize(panelSize);
	
    }

    /**
     * Handle the zoom out menu item.
     */
    private void onZoomOut(ActionEvent event) {
	// Shrinks by 10% per step, with no lower limit.
	double ratio = 0.9;
	
	Dimension panelSize = m_PagesPanel.getSize();
	Dimension paneSize = editorPane.getSize();

	Dimension pageSize = new Dimension((int)(paneSize.getWidth()*ratio), (int)(paneSize.getHeight()*ratio));
	
	editorPane.setSize(pageSize);
	editorPane.setPreferredSize(pageSize);

	// Set also vertical and horizontal scroll bars as that isn't taken care of now

	BoundedRangeModel vbrm = m_EditorScroll.getVerticalScrollBar().getModel();
	vbrm.getMinimum();
	vbrm.getMaximum();
	    
	int value = vbrm.getValue();
	    
	vbrm.getExtent();
	    
	m_EditorScroll.getVerticalScrollBar().setValue((int) (value*ratio));

	BoundedRangeModel hbrm = m_EditorScroll.getHorizontalScrollBar().getModel();
	hbrm.getMinimum();
	hbrm.getMaximum();
	    
	value = hbrm.getValue();
	    
	hbrm.getExtent();
	    
	m_EditorScroll.getHorizontalScrollBar().setValue((int) (value*ratio));
	
	m_PagesPanel.setMinimumSize(panelSize);
	m_PagesPanel.setPreferredSize(panelSize);
	m_PagesPanel.setMaximumSize(panelSize);
	
    }

    /**
     * Handle the zoom to fit menu item.
     */
    private void onZoomToFit(ActionEvent event) {
	Dimension panelSize = m_PagesPanel.getSize();
	Dimension paneSize = m_EditorScroll.getSize();

	// Fits the editor to the scroll pane's viewport minus its scroll bars.
	paneSize.width -= m_EditorScroll.getVerticalScrollBar().getWidth();
	paneSize.height -= m_EditorScroll.getHorizontalScrollBar().getHeight();
	
	editorPane.setSize(paneSize);
	editorPane.setPreferredSize(paneSize);
	
	m_PagesPanel.setMinimumSize(panelSize);
	m_PagesPanel.setPreferredSize(panelSize);
	m_PagesPanel.setMaximumSize(panelSize);
	
    }

    private void updateMargin(JTextField hotField, int settingID) {
	// An empty field clears the setting if it was positive; otherwise the value is written when it
	// differs. Non-numeric text throws NumberFormatException to the caller.
	String marginString = hotField.getText();

	if (marginString != null && marginString.length() > 0) {
	    double val = Double.valueOf(marginString);

	    if (val != m_CLocalSettings.getDoubleValue(settingID, -1.0)) {
		LocalSetting setting = new LocalSetting();
		setting.setDoubleValue(val);
		updateSetting(settingID, setting);
	    }
	} else {
	    if (m_CLocalSettings.getDoubleValue(settingID, -1.0) > 0) {
		updateSetting(settingID, new LocalSetting());
	    }
	}
    }

    private void updateSetting(int key, LocalSetting newSetting) {
	try {
	    // Write failures are shown to the user instead of thrown.
	    DbTools.updateSetting(m_BaseProxy, m_CLocalSettings, key, m_ClientWS
		    .getDeviceID(), newSetting);
	} catch (Throwable e) {
	    JOptionPane.showMessageDialog(m_Owner, e.getMessage(),
		    "Local Settings", JOptionPane.ERROR_MESSAGE);
	}
    }

	@Override
	public void selectionChanged() {
		m_OverviewPopup.selectionChanged();
	}

	@Override
	public ImgContext getImageContext() {
		return m_ImgContext;
	}

	private LinkedList<CDecodedImage> keepOnlySelected(AbstractList<CDecodedImage> input) {
		// Null in gives null out; otherwise a new list of the selected entries.
		if (input == null)
			return null;
		LinkedList<CDecodedImage> result = new LinkedList<CDecodedImage>();
		for (CDecodedImage di : input)
			if (di.isSelected())
				result.add(di);
		return result;
	}

	private void viewSelected(AbstractList<CDecodedImage> list) {
		if (list != null) {
			for (CDecodedImage decodedImage : list) {
				if (decodedImage.isSelected()) {
					// Each selected image is loaded at full size, added as a new object, made the
					// selection, and deselected in the browser.
					getFullSizedImage(decodedImage);
					LayoutObject obj = new LayoutObject(decodedImage, this);

					obj.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
					obj.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();

					m_Layout.add(obj);
					m_Selected = obj;
					m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, decodedImage.getWidth(), decodedImage.getHeight());
					decodedImage.setSelected(false);
				}
			}
		}
	}

	@Override
	public void viewSelected(final boolean viewStudy) {
		// Does nothing until the context has loaded its images.
		if (m_ImgContext == null || m_ImgContext.imagesLoaded() == false)
			return;
		setCursor(UITools.WAIT_CURSOR);
		boolean show_msg = false;
		try {
			LinkedList<CDecodedImage> selected = new LinkedList<CDecodedImage>();
			// Collects context image groups 1, 2, 4, 7 and 5, plus group 3 for study view or the
			// intraoral navigator selection otherwise.
			selected.addAll(m_ImgContext.getImages(1));
			selected.addAll(m_ImgContext.getImages(2));
			selected.addAll(m_ImgContext.getImages(4));
			selected.addAll(m_ImgContext.getImages(7));
			selected.addAll(m_ImgContext.getImages(5));
			if (viewStudy)
				selected.addAll(m_ImgContext.getImages(3));
			else
				selected.addAll(m_IntraNavigatorState.getImageSelection());

			LinkedList<CDecodedImage> INonSelectedFree = keepOnlySelected(selected);
			LinkedList<CDecodedImage> OnnonSelectedFree = ArchiveTools.removeArchivedImages(INonSelectedFree);
			// Archived images are dropped, and the user is told afterwards.
			if (OnnonSelectedFree.size() != INonSelectedFree.size())
				show_msg = true;

			viewSelected(OnnonSelectedFree);
			if (m_OverviewPopup != null)
				m_OverviewPopup.clearSelection();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		editorPane.repaint();
		repaint();

		final boolean finalShow = show_msg;
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				editorPane.setSelected();
				if (finalShow)
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
			}
		});
		setCursor(UITools.DEFAULT_CURSOR);
	}

	@Override
	public void viewStudy(CStudy study) {
		setCursor(UITools.WAIT_CURSOR);
		// Opens the study in the main viewer, offers clearing the current page, then copies the
		// viewer's arrangement as the constructor does.
		m_Module.viewStudy(study);
		setCursor(UITools.DEFAULT_CURSOR);

		if (m_MainImageFrame.getImageList().isEmpty())
			return;

		String[] yesno = { RxText.L_CLEAR, ResImg.L_PRINT_EDITOR_KEEP };
		if (m_Layout.size() > 0) {
			int res = JOptionPane.showOptionDialog(this, ResImg.MSG_PRINT_EDITOR_KEEP, ResImg.L_VIEW_STUDY, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					yesno, yesno[0]);
			// Option 0 clears the page.
			if (res == 0) {
				m_Layout.clear();
				m_Selected = null;
				editorPane.setSelected();
			}
		}
		m_OverviewPopup.setVisible(false);
		m_ButtonShowOverview.setSelected(false);

		Dimension nft;
		double ratio;
		nft = m_MainImageFrame.m_ImagePanel.getSize();
		ratio = (m_PageWidth - m_LeftMargin - m_RightMargin) / (m_PageHeight - m_FooterHeight - m_HeaderHeight) * ((double) nft.height / nft.width);
		if (m_MainImageFrame.isInStudyMode())
			ratio = CTemplate.getDefaultAspectRatio();
		int numImageTypes = CDecodedImage.getNumImageTypes(m_MainImageFrame.getImageList());
		double pixelSize = m_MainImageFrame.getMaxPixelSize_mm();
		if (numImageTypes > 1)
			pixelSize = -1;
		this.arrangeFrame(ratio, pixelSize, 0, 0, m_MainImageFrame.m_UsePrintCrop);
	}

	@Override
	public boolean deleteStudy(CStudy study) {
		return false;
	}

	@Override
	public void imageRightClicked(Object info, int x, int y) {
	}

	@Override
	public void prepareImageDblClicked(Object info) {
	}

	@Override
	public void imageDblClicked(Object info) {
		CDecodedImage diToShowInUI = null;
		// A list is a stack. Choosing the whole stack adds every layer by recursion; otherwise the
		// middle layer of a smart pan or the top layer of other stacks is used.
		if (info instanceof CDecodedImage) {
			diToShowInUI = (CDecodedImage) info;
		} else if (info instanceof ArrayList) {
			ArrayList<CDecodedImage> al = (ArrayList<CDecodedImage>) info;
			if (al.isEmpty())
				return;
			CDecodedImage di = al.get(0);
			if (di == null)
				return;
			Object[] options = null;
			if (di.getCImage().isSmartPanImage()) {
				diToShowInUI = al.get(al.size() / 2);
				options = new Object[] { ResBase.T_WHOLE_STACK, ResBase.T_MIDDLE_LAYER };
			} else {
				diToShowInUI = al.get(0);
				options = new Object[] { ResBase.T_WHOLE_STACK, ResBase.T_TOP_LAYER };
			}

			int res = JOptionPane.showOptionDialog(this, ResBase.T_HOW_TO_OPEN_STACK, ResBase.T_IMAGE_OPEN, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
					options[1]);
			if (res == 0) {
				for (CDecodedImage item : al)
					if (item != null)
						imageDblClicked(item);
				return;
			}
		}

		CDecodedImage di = diToShowInUI;

		// Archived images must be retrieved first.
		if (diToShowInUI.getCImage().isArchived()) {
			JOptionPane.showMessageDialog(this, ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Detects an image already on the page, and separately looks for an empty slot of the same
		// type, preferring a matching snapshot subtype.
		boolean alreadyOnLayout = false;
		LayoutObject intoSlot = null;
		for (LayoutObject o : m_Layout) {
			if (o.m_Image != null && o.m_Image.getImageID() == di.getImageID()) {
				alreadyOnLayout = true;
				break;
			}
		}
		for (LayoutObject o : m_Layout) {
			if (o.m_Image == null && o.m_ImageType == di.getImageType() && o.m_ImageSubType > 0 && o.m_ImageSubType == di.getCImage().getIntAttrib(CImage.AT_SNAPSHOT_TYPE)) {
				intoSlot = o;
				break;
			}
		}
		if (intoSlot == null) {
			for (LayoutObject o : m_Layout) {
				if (o.m_Image == null && o.m_ImageType == di.getImageType()) {
					intoSlot = o;
					break;
				}
			}
		}

		if (alreadyOnLayout) {
			int res = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_ADD_AGAIN, ResImg.MSG_PRINT_EDITOR_IMAGE_EXISTS, JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (res == JOptionPane.NO_OPTION)
				return;
		}

		getFullSizedImage(di);
		if (alreadyOnLayout) {
			// A repeated image gets its rendering regenerated.
			di.regenerateImage();
		}

		if (intoSlot != null) {
			intoSlot.m_Image = di;
			intoSlot.m_PixelSize_mm = di.getCImage().getCalibScale();
			intoSlot.m_NotCalibrated = !di.getCImage().isCalibrated();
			double origW = di.getWidth() * intoSlot.m_PixelSize_mm; // mm
			double origH = di.getHeight() * intoSlot.m_PixelSize_mm; // mm

			// Fits the image inside the slot: 1000 × 800 px at 0.1 mm is 100 × 80 mm, so an 80 ×
			// 60 mm slot gives min(0.8, 0.75) = 0.75.
			intoSlot.m_Scale = Math.min(intoSlot.m_Width / origW, intoSlot.m_Height / origH);
			m_Selected = intoSlot;
			m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, di.getWidth(), di.getHeight());
		} else {
			LayoutObject obj = new LayoutObject(di, this);
			m_Layout.add(obj);
			m_Selected = obj;
			m_Selected.m_CropRec = new Rectangle2D.Double(0, 0, di.getWidth(), di.getHeight());
		}
		editorPane.setSelected();
		editorPane.repaint();
		this.repaint();
	}

	/** Makes sure a full sized image is encoded in decoded image, or returns false */
	public boolean getFullSizedImage(CDecodedImage di) {
		// Only non-archived thumbnails are replaced, by the full image fetched and decoded from
		// the server. Each failure is logged and shown and returns false.
		if (di.getCImage().isThumbnail() && !di.getCImage().isArchived()) {
			CImage dbi = di.getCImage();
			CImage full = null;

			try {
				full = m_App.getImagingProxy().getCImage(dbi.getImageInfo(), true, false);
			} catch (Throwable t) {
				String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + dbi.getImageID() + "\n\n" + t;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			CDecodedImage dec = new CDecodedImage(full);
			try {
				dec.decode(true);
			} catch (Throwable t) {
				String msg = ResImg.E_DECODE_IMAGE + " image id: " + dbi.getImageID() + "\n\n" + t;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return false;
			}

			dbi.updateContents(full);
			di.setImage(dec.getOrigImage());
			dbi.setIsThumbnail(false);

			try {
				di.regenerateImage();
			} catch (Throwable t) {
				String msg = ResImg.E_REGENERATE_IMAGE + " image id: " + di.getImageID() + "\n\n" + t;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// The overview is flagged to resize its cells for the new image.
			m_OverviewPopup.m_Resize = true;
			m_OverviewPopup.repaint();
		}
		return true;
	}

	@Override
	public void setOverviewImages(boolean toClipboard) {
	}

	@Override
	public void showOverview(boolean visible) {
	}

	@Override
	public void refreshImageList(boolean keepSelectedStudies) {
	}

	@Override
	public boolean getSelectedAsFullSized() {
		return false;
	}

	/**
	 * The editor does not change stored images, so these callbacks report false.
	 */
	@Override
	public boolean deleteImage(Component parent, CDecodedImage dbi) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component parent, CDecodedImage dbi) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component parent, ArrayList<CDecodedImage> imgbufs) {
		return false;
	}

	@Override
	public boolean moveImage(Component parent, CDecodedImage dbi) {
		return false;
	}

	@Override
	public boolean moveImage(Component parent, ArrayList<CDecodedImage> imgbufs) {
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> list) {
	}

	@Override
	public IRxApplication getApp() {
		return m_App;
	}

	/**
	 * Thirteen clickable cells around a preview of the selection. The clicked index is stored in
	 * m_TextBoxPos and read by the placement switch in paintInner.
	 */
	class TextPositionSelection extends JPanel {
		int m_Position;

		/**
		 * Cells lie around the page preview at (26, 20), 81 × 57 px; index 12 is the centre.
		 */
		Rectangle[] m_PosRecs = {
				new Rectangle(0, 21, 26, 20), // outside left, top
				new Rectangle(27, 0, 26, 20), // above, left
				new Rectangle(27, 21, 26, 20), // inside top left
				new Rectangle(108, 21, 26, 20), // outside right, top
				new Rectangle(81, 21, 26, 20), // inside top right
				new Rectangle(81, 0, 26, 20), // above, right
				new Rectangle(108, 57, 26, 20), // outside right, bottom
				new Rectangle(81, 78, 26, 20), // below, right
				new Rectangle(81, 57, 26, 20), // inside bottom right
				new Rectangle(0, 57, 26, 20), // outside left, bottom
				new Rectangle(27, 57, 26, 20), // inside bottom left
				new Rectangle(27, 78, 26, 20), // below, left
				new Rectangle(54, 39, 26, 20), // center
		};

		public TextPositionSelection() {
			// Background colour comes from setting 200, with a fixed default.
			setBackground(new Color(RxSettings.getGN(200, -13158596)));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// The first cell containing the point wins; a click outside every cell keeps
					// the old position but still applies it below.
					for (int i = 0; i < m_PosRecs.length; i++) {
						if (m_PosRecs[i].contains(e.getPoint())) {
							m_Position = i;
							repaint();
							break;
						}
					}
					if (m_Selected != null) {
						if (m_SelectPosForAll) {
							for (int i = 0; i < m_Selected.m_TextBoxPos.length; i++)
								m_Selected.m_TextBoxPos[i] = m_Position;
						} else {
							// With set-for-all off, only the selected content row moves; with no
							// selected row nothing changes.
							int selected = m_ContentTable.getSelectedRow();
							if (selected >= 0)
								m_Selected.m_TextBoxPos[selected] = m_Position;
						}
						editorPane.repaint();
					}
				}
			});
		}

		public void setPosition(int pos) {
			m_Position = pos;
			repaint();
		}

		@Override
		public Dimension getPreferredSize() {
			// 134 × 98 matches the cell extents: right edge 108 + 26, bottom 78 + 20.
			return new Dimension(134, 98);
		}

		@Override
		public Dimension getMaximumSize() {
			return new Dimension(134, 98);
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(134, 98);
		}

		@Override
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2d = (Graphics2D) g;
			g.setColor(Color.GRAY);
			g.fillRect(26, 20, 81, 57);
			g.setColor(Color.WHITE);
			g.drawRect(26, 20, 81, 57);
			Composite old = g2d.getComposite();
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.50f));
			// This panel is visible only with a selection; the cached screen image is previewed at
			// half opacity.
			if (m_Selected.m_ScreenImage != null) {
				g2d.drawImage(m_Selected.m_ScreenImage, 27, 21, 107, 77, 0, 0, m_Selected.m_ScreenImage.getWidth(null), m_Selected.m_ScreenImage.getHeight(null), null);
			} else {
				g.setColor(Color.DARK_GRAY);
				g.fillRect(27, 21, 79, 55);
			}
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

			for (int i = 0; i < m_PosRecs.length; i++) {
				drawPosRect(g2d, m_PosRecs[i], m_Position == i);
			}
			g2d.setComposite(old);
		}

		private void drawPosRect(Graphics2D g2d, Rectangle rec, boolean selected) {
			if (selected)
				g2d.setColor(Color.LIGHT_GRAY);
			else
				g2d.setColor(Color.GRAY);
			g2d.fillRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
			if (selected)
				g2d.setColor(LAFConstants.BACKGROUND);
			else
				g2d.setColor(Color.LIGHT_GRAY);
			if (selected) {
				Stroke stroke = g2d.getStroke();
				g2d.setStroke(new BasicStroke(3));
				g2d.drawRect(rec.x + 1, rec.y + 1, rec.width - 3, rec.height - 3);
				g2d.setColor(Color.BLACK);
				g2d.setStroke(new BasicStroke(1));
				g2d.drawRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
				g2d.setStroke(stroke);
			}
		}
	}

	/**
	 * The page editor. m_Scale is pixels per mm from the last paintInner, m_TranslateX and Y
	 * centre the page, and mouse positions are kept relative to the page origin.
	 */
	class EditorPane extends JPanel implements TableModelListener {
		int m_Cursor = Cursor.DEFAULT_CURSOR;
		int m_MouseX, m_MouseY, m_DragStartX, m_DragStartY;
		boolean m_Dragging, m_Dropping, m_CopyDropping;
		/**
		 * Page index targeted by a drag over the thumbnails.
		 */
		int m_DropPage;
		volatile boolean m_Printing;
		volatile boolean m_SmallPrinting;
		int m_PrintWidth, m_PrintHeight;
		/**
		 * Object geometry captured when a drag starts; deltas are applied to these.
		 */
		double m_DragObjectX, m_DragObjectY, m_DragObjectWidth, m_DragObjectHeight;
		double m_Scale;
		double m_DragScale;
		/**
		 * Object under the pointer from the last move, with its m_CurResizeDir naming the corner
		 * handle or 0.
		 */
		LayoutObject m_UnderMouse;
		int m_TranslateX, m_TranslateY;

		ContentTableModel m_TableModel;
		boolean m_EditorPaneOpen = false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		JTextArea m_EditorArea;
		LayoutObject m_EditorSelected;
		public volatile boolean m_Painting = false;

		/**
		 * Changes the dialog cursor only when the requested type differs from the last one set
		 * this way.
		 */
		private void setCursor(int cursor) {
			if (m_Cursor == cursor)
				return;
			m_Cursor = cursor;
			ImgPrintEditor.this.setCursor(Cursor.getPredefinedCursor(cursor));
		}

		@Override
		public void tableChanged(TableModelEvent e) {
			repaint();
		}


		/**
		 * Constructor
		 */
		public EditorPane() {
			// MOUSEactions of the page editor
			// Mouse listening
			addMouseListener(new MouseAdapter() {
				// The mouse has left the pane
				public void mouseExited(MouseEvent e) {
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}

				// A mouse button has been released
				public void mouseReleased(MouseEvent e) {
					m_PagesPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					// Releasing over a thumbnail moves or copies the selection to that page. It
					// keeps its pre-drag position there, and thumbnails are regenerated.
					if (m_Pop != null) {
						m_Pop.setVisible(false);
						m_Pop = null;
						if (m_Dropping) {
							// Must re-drop it to the original place
							m_Selected.m_X = m_DragObjectX;
							m_Selected.m_Y = m_DragObjectY;

							m_Dropping = false;
							if (m_CopyDropping) {
								LayoutObject lay = (LayoutObject) m_Selected.clone();
								lay.m_ScreenImage = null;
								m_Layouts.get(m_DropPage).add(lay);
							} else {
								m_Layout.remove(m_Selected);
								m_Layouts.get(m_DropPage).add(m_Selected);
							}
							m_Selected = null;
							setSelected();
							repaint();
							setThumbnails(m_Document);
						}
					}
					// Check for popup trigger
					if (e.isPopupTrigger()) {
						// The context menu acts on the current selection; without one no menu
						// appears.
						if (m_Selected != null) {
							// There is a selected item, make a menu for it
							JPopupMenu pop = new JPopupMenu("Image");

							// Menu item for removing the selected from the list
							AbstractAction action = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									if (JOptionPane.showConfirmDialog(pop,
											ResImg.MSG_PRINT_EDITOR_ARE_YOU_SURE,
											ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT,
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
										// Must remove this item from the layout
										m_Layout.remove(m_Selected);
										m_Selected = null;
										editorPane.setSelected();
										editorPane.repaint();
									}
								}
							};
							JMenuItem item = new JMenuItem(action);

							// Horizontal / Vertical centering action
							AbstractAction action2 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_CENTER_HORIZONTALLY) {
								@Override
								public void actionPerformed(ActionEvent e) {
									// Centres within the full page width, not the printable area:
									// page 297 and width 100 give x 98.5.
									m_Selected.m_X = (m_PageWidth - m_Selected.m_Width) / 2.0;
									DecimalFormat df = new DecimalFormat("0.00");
									m_XField.setText(df.format(m_Selected.m_X));
									editorPane.repaint();
								}
							};
							JMenuItem item_hc = new JMenuItem(action2);

							AbstractAction action3 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_CENTER_VERTICALLY) {
								@Override
								public void actionPerformed(ActionEvent e) {
									m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height) / 2.0;
									DecimalFormat df = new DecimalFormat("0.00");
									m_YField.setText(df.format(m_Selected.m_Y));
									editorPane.repaint();
								}
							};
							JMenuItem item_vc = new JMenuItem(action3);

							// Scale to fit action
							AbstractAction action4 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_SCALE_TO_FIT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									// Calculate horizontal and vertical scaling factors
									double f1 =
											(m_PageWidth - m_LeftMargin - m_RightMargin)
													/ (m_Selected.m_CropRec.getWidth()
															* m_Selected.m_PixelSize_mm);
									// Scales to fit the printable area below the header and above
									// the footer, then centres on the page.
									double f2 =
											(m_PageHeight - m_TopMargin - m_BottomMargin
													- m_FooterHeight - m_HeaderHeight)
													/ (m_Selected.m_CropRec.getHeight()
															* m_Selected.m_PixelSize_mm);
									// Use the smallest factor to scale the image
									m_Selected.m_Scale = Math.min(f1, f2);
									m_Selected.m_Width = m_Selected.m_PixelSize_mm
											* m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
									m_Selected.m_Height = m_Selected.m_PixelSize_mm
											* m_Selected.m_CropRec.getHeight()
											* m_Selected.m_Scale;
									m_Selected.m_X = (m_PageWidth - m_Selected.m_Width) / 2.0;
									m_Selected.m_Y = (m_PageHeight - m_Selected.m_Height) / 2.0;
									editorPane.setSelected();
									editorPane.repaint();
								}
							};
							JMenuItem item_scf = new JMenuItem(action4);

							// Scale menu
							JMenu scale_menu = new JMenu(RxText.L_SCALE);
							for (String scale : scale_strings) {
								AbstractAction action_scale = new AbstractAction(scale) {
									@Override
									public void actionPerformed(ActionEvent e) {
										// Sets the combo, which fires posact to apply the scale.
										m_ScaleCombo.setSelectedItem(scale);
									}
								};
								scale_menu.add(new JMenuItem(action_scale));
							}

							// Layering
							AbstractAction action5 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_SEND_TO_BACK) {
								@Override
								public void actionPerformed(ActionEvent e) {
									// Front of the list is painted first, so the object goes
									// behind the others.
									m_Layout.remove(m_Selected);
									m_Layout.addFirst(m_Selected);
									editorPane.repaint();
								}
							};
							JMenuItem item_b = new JMenuItem(action5);
							AbstractAction action6 = new AbstractAction(
									ResImg.MSG_PRINT_EDITOR_BRING_TO_FRONT) {
								@Override
								public void actionPerformed(ActionEvent e) {
									m_Layout.remove(m_Selected);
									m_Layout.addLast(m_Selected);
									editorPane.repaint();
								}
							};
							JMenuItem item_f = new JMenuItem(action6);

							// Crop
							AbstractAction action7 =
									new AbstractAction(ResImg.MSG_PRINT_EDITOR_APPLY_CROP) {
										@Override
										public void actionPerformed(ActionEvent e) {
											// Toggles crop mode: starts a full-image crop when
											// none exists, leaves the mode by shifting the origin
											// forward, or re-enters an existing crop through
											// onCrop.
											if (m_Selected.m_CropMode == false
													&& m_Selected.m_ExistingCrop == false) {
												// We are now entering the crop mode
												m_Selected.m_ExistingCrop = false;
												m_Selected.m_CropRec.x = 0;
												m_Selected.m_CropRec.y = 0;
												m_Selected.m_CropRec.width =
														m_Selected.m_Image.getWidth();
												m_Selected.m_CropRec.height =
														m_Selected.m_Image.getHeight();
												m_Selected.m_CropMode = true;
												m_ButtonCrop.setSelected(true);
											} else {
												// We are exiting the crop mode
												if (m_Selected.m_CropMode) {
													// We have an existing crop, so fix the position
													m_Selected.m_X += m_Selected.m_CropRec.x
															* m_Selected.m_PixelSize_mm
															* m_Selected.m_Scale;
													m_Selected.m_Y += m_Selected.m_CropRec.y
															* m_Selected.m_PixelSize_mm
															* m_Selected.m_Scale;
													m_Selected.m_CropMode = false;
													m_Selected.m_ExistingCrop = true;
													m_ButtonCrop.setSelected(false);

													editorPane.setSelected();
													editorPane.repaint();
												} else if (m_Selected.m_ExistingCrop) {
													// Must apply the crop
													m_ButtonCrop.setSelected(true);
													onCrop();
												}
											}
										}
									};
							JMenuItem item_crop = new JMenuItem(action7);
							AbstractAction action8 =
									new AbstractAction(ResImg.MSG_PRINT_EDITOR_RESET_CROP) {
										@Override
										public void actionPerformed(ActionEvent e) {
											// Undoes an existing crop's origin shift and resets
											// the rectangle to the whole image.
											if (m_Selected.m_ExistingCrop) {
												// Return to the old location
												m_Selected.m_X -= m_Selected.m_CropRec.x
														* m_Selected.m_PixelSize_mm
														* m_Selected.m_Scale;
												m_Selected.m_Y -= m_Selected.m_CropRec.y
														* m_Selected.m_PixelSize_mm
														* m_Selected.m_Scale;
											}
											// Reset crop mode
											m_Selected.m_CropMode = false;
											m_Selected.m_ExistingCrop = false;
											m_Selected.m_CropRec.x = 0;
											m_Selected.m_CropRec.y = 0;
											m_Selected.m_CropRec.width =
													m_Selected.m_Image.getWidth();
											m_Selected.m_CropRec.height =
													m_Selected.m_Image.getHeight();

											m_ButtonCrop.setSelected(false);
											editorPane.setSelected();
											editorPane.repaint();
										}
									};
							JMenuItem item_remove_crop = new JMenuItem(action8);

							// Text related actions
							if (m_Selected.m_PureTextBox) {
								AbstractAction action_edittext = new AbstractAction(
										ResImg.MSG_PRINT_EDITOR_EDIT_TEXT) {
									@Override
									public void actionPerformed(ActionEvent e) {
										editTextBoxText();
									}
								};
								JMenuItem edittext_item = new JMenuItem(action_edittext);
								pop.add(edittext_item);
								pop.addSeparator();
							}

							// Page sending
							JMenu send_menu =
									new JMenu(ResImg.L_PRINT_EDITOR_SEND_TO_PAGE);
							// One item per page; the current page's item is disabled.
							int i = 1;
							for (ImgPrintEditorPage pp : m_Pages) {
								String label = "" + i;
								final int index = i - 1;
								i++;

								AbstractAction action_send = new AbstractAction(label) {
									@Override
									public void actionPerformed(ActionEvent e) {
										m_Layout.remove(m_Selected);
										m_Layouts.get(index).add(m_Selected);
										m_Selected = null;
										editorPane.setSelected();
										editorPane.repaint();
										// Both the source and target thumbnails are re-rendered.
										int[] arr = { m_PageNumber, index };
										updateThumbnails(arr);
									}
								};
								JMenuItem item_send = new JMenuItem(action_send);
								if (index == m_PageNumber)
									item_send.setEnabled(false);
								send_menu.add(item_send);
							}

							// Copy to page
							JMenu copy_menu =
									new JMenu(ResImg.L_PRINT_EDITOR_COPY_TO_PAGE);
							i = 1;
							for (ImgPrintEditorPage pp : m_Pages) {
								String label = "" + i;
								final int index = i - 1;
								i++;

								AbstractAction action_copy = new AbstractAction(label) {
									@Override
									public void actionPerformed(ActionEvent e) {
										LayoutObject lay = (LayoutObject) m_Selected.clone();
										// The copy drops its screen image so it is rendered
										// afresh.
										lay.m_ScreenImage = null;
										m_Layouts.get(index).add(lay);
										m_Selected = null;
										editorPane.setSelected();
										editorPane.repaint();
										int[] arr = { index };
										updateThumbnails(arr);
									}
								};
								JMenuItem item_copy = new JMenuItem(action_copy);
								if (index == m_PageNumber)
									item_copy.setEnabled(false);
								copy_menu.add(item_copy);
							}

							// Create the context menu
							pop.add(item_hc);
							pop.add(item_vc);
							pop.add(scale_menu);
							pop.add(item_scf);
							pop.addSeparator();
							pop.add(item_b);
							pop.add(item_f);
							pop.addSeparator();
							pop.add(send_menu);
							pop.add(copy_menu);
							pop.addSeparator();
							pop.add(item_crop);
							pop.add(item_remove_crop);
							pop.addSeparator();
							pop.add(item);

							// Check for cases where some items are not yet active
							if (m_Selected.m_Image == null) {
								// Image-only items are disabled for text boxes and empty slots.
								scale_menu.setEnabled(false);
								item_scf.setEnabled(false);
								item_crop.setEnabled(false);
								item_remove_crop.setEnabled(false);
							}
							if (m_Pages.size() < 2) {
								send_menu.setEnabled(false);
								copy_menu.setEnabled(false);
							}

							// Show the context menu
							pop.show(editorPane, e.getX(), e.getY());
						}
					} else {
						// No popup trigger: this could mean a crop rectangle has been dropped
						if (SwingUtilities.isLeftMouseButton(e)) {
							// Ending a drag on a new crop rectangle marks the crop as existing.
							// Objects without an image fold their scale into width and height and
							// reset it to 1.
							if (m_Dragging) {
								if (m_Selected != null) {
									if (m_Selected.m_CropMode
											&& m_Selected.m_ExistingCrop == false) {
										// A new crop rectangle has been dropped
										m_Selected.m_ExistingCrop = true;
									}
									// The scale may have changed so make it into the default
									// one
									if (m_Selected.m_Image == null) {
										m_Selected.m_Width = m_Selected.m_Width
												* m_Selected.m_Scale;
										m_Selected.m_Height = m_Selected.m_Height
												* m_Selected.m_Scale;
										m_Selected.m_Scale = 1;
									}
								}
							}
						}
					}
				}

				// A mouse button has been pressed down
				public void mousePressed(MouseEvent e) {
					// Closes an open text editor, keeping its text, when the press comes from
					// elsewhere, then selects the object under the pointer.
					if (e.isPopupTrigger())
						mouseReleased(e);

					if (m_EditorPaneOpen) {
						if (e.getSource() != m_EditorDialog) {
							// Editor pane open and the click came from other component
							if (m_EditorSelected != null
									&& m_EditorSelected.m_CustomTexts != null) {
								// The editor pane has opened for a text field, must get text
								if (m_EditorArea != null)
									m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
							}

							m_EditorPaneOpen = false;
							m_EditorDialog.dispose();
							repaint();
						}
					}

					if (!SwingUtilities.isLeftMouseButton(e))
						return;

					// Positions relative to the page origin, matching the coordinates paintInner
					// uses.
					m_MouseX = e.getX() - m_TranslateX;
					m_MouseY = e.getY() - m_TranslateY;

					// First we need to check if the user is dragging a resize handle
					if (m_UnderMouse != null && m_UnderMouse.m_CurResizeDir != 0) {
						// Pressing on a resize handle keeps that object selected even if another
						// overlaps it.
						m_Selected = m_UnderMouse;
					} else {
						// Check to see if the mouse is over any layout object and if so,
						// set it to be selected
						m_Selected = null;
						// If there are multiple items under the mouse, the topmost item will be used
						for (LayoutObject lay : m_Layout) {
							if (!lay.m_Editable)
								continue;
							// The hit box includes the border margins. In crop mode the whole
							// image is on screen, so its full size is used.
							double w = lay.m_Width * m_Scale;
							double h = lay.m_Height * m_Scale;
							if (lay.m_CropMode) {
								w = lay.m_PixelSize_mm * lay.m_Image.getWidth() * lay.m_Scale
										* m_Scale;
								h = lay.m_PixelSize_mm * lay.m_Image.getHeight() * lay.m_Scale
										* m_Scale;
							}
							double x = lay.m_X * m_Scale;
							double y = lay.m_Y * m_Scale;
							double hm = lay.m_BorderHeight * m_Scale;
							double wm = lay.m_BorderWidth * m_Scale;
							Rectangle rec = new Rectangle((int) (x - wm), (int) (y - hm),
									(int) (w + 2 * wm), (int) (h + 2 * hm));
							// Later objects overwrite earlier hits, so the topmost object wins.
							if (rec.contains(m_MouseX, m_MouseY)) {
								m_Selected = lay;
							}
						}
					}
					setSelected();
				}

				// A mouse button has been clicked on an existing object (pressed + released after
				// a very short time)
				public void mouseClicked(MouseEvent e) {
					// A double click on the selected pure text box opens the text editor.
					if (!SwingUtilities.isLeftMouseButton(e))
						return;

					// Use the click count
					if (e.getClickCount() > 1) {
						if (m_UnderMouse != null && m_Selected != null
								&& m_Selected == m_UnderMouse) {
							// Only react to the selected item
							if (m_Selected.m_PureTextBox) {
								// This is a pure textbox, open the text editing window
								// (same method called from contextual menu)
								editTextBoxText();
								return;
							}
						}
					}

					if (m_EditorPaneOpen) {
						if (e.getSource() != m_EditorDialog) {
							// Editor pane open and the click came from other component
							m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
							m_EditorPaneOpen = false;
							m_EditorDialog.dispose();
							repaint();
						}
					}
				}
			});
			// Mouse dragging and moving
			addMouseMotionListener(new MouseMotionAdapter() {
				// The mouse is moved with a button pressed down
				public void mouseDragged(MouseEvent e) {
					if (m_Selected != null && m_Selected.m_CropMode == false
							&& m_Selected.m_CurResizeDir == 0) {
						// Dragging past the pane's left edge, over the thumbnails, arms a drop
						// onto the page under the pointer. Control means copy; the object returns
						// to its start so the page does not change.
						if (m_Dragging) {
							// A drag operation has started
							if (e.getX() < 0) {
								m_PagesPanel.setCursor(ResImg.getCursor(e.isControlDown()
										? "c_drag_copy.png"
										: "c_drag_move.png"));
								Point pt = new Point(e.getPoint());
								SwingUtilities.convertPoint(EditorPane.this, pt, m_PageThumbnails);
								int yOff = m_PageScroll.getVerticalScrollBar().getValue();
								pt = new Point(e.getPoint());
								pt.y += yOff;
								int inx = m_PageThumbnails.locationToIndex(pt);
								if (inx >= 0) {
									if (m_PageThumbnails.getModel().getSize() > 0) {
										// Mouse is over the thumbnails
										String info = (e.isControlDown()
												? ResImg.L_PRINT_EDITOR_COPY_TO_PAGE
												: ResImg.L_PRINT_EDITOR_SEND_TO_PAGE) + " "
												+ (inx + 1);
										if (m_Pop == null) {
											m_Pop = new HelpPopup(info);
										} else {
											m_Pop.setText(info);
										}

										// Show the help window
										Rectangle rec =
												m_PageThumbnails.getCellBounds(inx, inx);
										if (rec.y < yOff)
											rec.y = yOff;
										m_Pop.show(m_PageThumbnails, rec.x + 15, rec.y + 3);
										m_Dropping = true;
										if (e.isControlDown())
											m_CopyDropping = true;
										else
											m_CopyDropping = false;
										m_DropPage = inx;

										// Also have to move it
										m_Selected.m_X = m_DragObjectX;
										m_Selected.m_Y = m_DragObjectY;
										repaint();
										return;
									}
								}
								m_Dropping = false;
								m_CopyDropping = false;
							}
						}
					}

					if (m_Selected != null && m_Selected.m_CropMode == false
							&& m_Selected.m_CurResizeDir == 0) {
						// Coming back onto the page cancels the armed drop.
						if (m_Dropping) {
							// The object is not over the page thumbnails
							if (m_Pop != null && e.getX() >= 0) {
								m_Pop.setVisible(false);
								m_Pop = null;
								m_Dropping = false;
							}
						}
					}
					m_MouseX = e.getX() - m_TranslateX;
					m_MouseY = e.getY() - m_TranslateY;

					if (m_Selected != null) {
						// The first drag event records the object's start geometry and scale.
						if (!m_Dragging) {
							// The dragging cursor has just started, memorize the object location and
							// mouse location
							m_DragObjectX = m_Selected.m_X;
							m_DragObjectY = m_Selected.m_Y;
							m_DragObjectWidth = m_Selected.m_Width;
							m_DragObjectHeight = m_Selected.m_Height;
							m_DragScale = m_Selected.m_Scale;
							m_Dragging = true;
						}
						// Calculate position delta
						int pax = m_DragStartX - m_MouseX;
						// Delta in pixels converted to mm. Moving 30 px right at 3 px per mm gives
						// adx = −10, so x becomes start + 10 mm.
						int pay = m_DragStartY - m_MouseY;
						double adx = (double) pax;
						double ady = (double) pay;
						adx = adx / m_Scale;
						ady = ady / m_Scale;
						if (!m_Selected.m_CropMode) {
							// In resize mode, use the corner on which are we moving to scale the
							// object proportionally
							if (m_Selected.m_CurResizeDir > 0) {
								// We are resizing
								if (m_Selected.m_CurResizeDir == 7) {
									// Top right corner: invert the delta to form a proper scaling vector
									adx = -adx;
								}
								if (m_Selected.m_CurResizeDir == 5) {
									// Bottom right corner: invert the delta to form a proper scaling vector
									ady = -ady;
									adx = -adx;
								}
								if (m_Selected.m_CurResizeDir == 4) {
									// Bottom left corner: invert the delta to form a proper scaling vector
									ady = -ady;
								}
								// Images resize proportionally, so both deltas take their average:
								// deltas 10 and 20 mm both become 15.
								if (!m_Selected.m_PureTextBox) {
									// NOT a pure text box
									// All resizes are proportional
									// Take the average of the delta vectors to keep things
									// symmetric
									adx = (adx + ady) / 2.0;
									ady = adx;
								}
							}
							// Compute the new object position in mm
							m_Selected.m_X = m_DragObjectX - adx;
							m_Selected.m_Y = m_DragObjectY - ady;

							// Snap with other objects when moving
							if (m_Selected.m_CurResizeDir == 0)
								m_Selected.checkPosition(m_Layout);
							// The delta is recomputed after snapping so the size fields below
							// match the snapped position.
							adx = m_DragObjectX - m_Selected.m_X;
							ady = m_DragObjectY - m_Selected.m_Y;
						}

						// Drawing a new crop rectangle: drag points are converted into image
						// pixels and clamped, keeping at least 1 px of width and height inside the
						// image.
						if (m_Selected.m_CropMode && m_Selected.m_ExistingCrop == false) {
							//// The user is in the middle of creating a crop rectangle
							// Compute the position of the object in pixels
							double xx = m_Selected.m_X * m_Scale;
							double yy = m_Selected.m_Y * m_Scale;
							// Compute the new rectangle in pixels
							int xmin = m_DragStartX;
							int xmax = m_MouseX;
							if (m_MouseX < xmin) {
								xmin = m_MouseX;
								xmax = m_DragStartX;
							}
							int ymin = m_DragStartY;
							int ymax = m_MouseY;
							if (m_MouseY < ymin) {
								ymin = m_MouseY;
								ymax = m_DragStartY;
							}
							double x = (xmin - xx)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double y = (ymin - yy)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double x2 = (xmax - xx)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double y2 = (ymax - yy)
									/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
							double width = x2 - x;
							double height = y2 - y;
							if (x < 0)
								x = 0;
							if (x > m_Selected.m_Image.getWidth() - 2)
								x = m_Selected.m_Image.getWidth() - 2;
							if (y < 0)
								y = 0;
							if (y > m_Selected.m_Image.getHeight() - 2)
								y = m_Selected.m_Image.getHeight() - 2;
							if (width < 1)
								width = 1;
							if (width > m_Selected.m_Image.getWidth())
								width = m_Selected.m_Image.getWidth();
							if (width + x > m_Selected.m_Image.getWidth())
								width = m_Selected.m_Image.getWidth() - x;
							if (height < 1)
								height = 1;
							if (height > m_Selected.m_Image.getHeight())
								height = m_Selected.m_Image.getHeight();
							if (height + y > m_Selected.m_Image.getHeight())
								height = m_Selected.m_Image.getHeight() - y;
							m_Selected.m_CropRec.x = x;
							m_Selected.m_CropRec.y = y;
							m_Selected.m_CropRec.width = width;
							m_Selected.m_CropRec.height = height;
						}
						// Resizing an existing crop: the dragged corner follows the pointer and
						// the opposite edges stay, clamped to the image.
						if (m_Selected.m_CurResizeDir > 0 && m_Selected.m_CropMode
								&& m_Selected.m_ExistingCrop) {
							// The user is in the middle of resizing a crop rectangle
							// Compute the position of the object in pixels
							double xx = m_Selected.m_X * m_Scale;
							double yy = m_Selected.m_Y * m_Scale;
							// Compute the new rectangle
							double x2 = m_Selected.m_CropRec.x;
							double y2 = m_Selected.m_CropRec.y;
							double x = x2;
							double y = y2;
							double width = m_Selected.m_CropRec.width;
							double height = m_Selected.m_CropRec.height;
							if (m_Selected.m_CurResizeDir == 4) {
								// Bottom left corner: move x, the top edge stays
								x = (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (x < 0)
									x = 0;
								if (x > m_Selected.m_Image.getWidth() - 2)
									x = m_Selected.m_Image.getWidth() - 2;
								double bottom = (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (bottom < 0)
									bottom = 0;
								if (bottom > m_Selected.m_Image.getHeight() - 2)
									bottom = m_Selected.m_Image.getHeight() - 2;
								// Compute the new width and height
								width = m_Selected.m_CropRec.width - (x - x2);
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = bottom - y2;
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
								y = y2;
							} else if (m_Selected.m_CurResizeDir == 5) {
								// Bottom right corner: move width and height
								double right = (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (right < 2)
									right = 2;
								if (right > m_Selected.m_Image.getWidth())
									right = m_Selected.m_Image.getWidth();
								double bottom = (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (bottom < 2)
									bottom = 2;
								if (bottom > m_Selected.m_Image.getHeight())
									bottom = m_Selected.m_Image.getHeight();
								// Compute the new width and height
								width = right - x2;
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = bottom - y2;
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
								x = x2;
								y = y2;
							} else if (m_Selected.m_CurResizeDir == 6) {
								// Top left corner: move x / y
								x = (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (x < 0)
									x = 0;
								if (x > m_Selected.m_Image.getWidth() - 2)
									x = m_Selected.m_Image.getWidth() - 2;
								y = (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (y < 0)
									y = 0;
								if (y > m_Selected.m_Image.getHeight() - 2)
									y = m_Selected.m_Image.getHeight() - 2;
								// Compute the new width and height
								width = m_Selected.m_CropRec.width - (x - x2);
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = m_Selected.m_CropRec.height - (y - y2);
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
							} else if (m_Selected.m_CurResizeDir == 7) {
								// Top right corner: move y, the left edge stays
								double right = (m_MouseX - xx)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (right < 2)
									right = 2;
								if (right > m_Selected.m_Image.getWidth())
									right = m_Selected.m_Image.getWidth();
								y = (m_MouseY - yy)
										/ (m_Selected.m_PixelSize_mm * m_Selected.m_Scale * m_Scale);
								if (y < 2)
									y = 2;
								if (y > m_Selected.m_Image.getHeight())
									y = m_Selected.m_Image.getHeight();
								// Compute the new width and height
								width = right - x2;
								if (width < 1)
									width = 1;
								if (width > m_Selected.m_Image.getWidth())
									width = m_Selected.m_Image.getWidth();
								height = m_Selected.m_CropRec.height - (y - y2);
								if (height < 1)
									height = 1;
								if (height > m_Selected.m_Image.getHeight())
									height = m_Selected.m_Image.getHeight();
								x = x2;
							}
							m_Selected.m_CropRec.x = x;
							m_Selected.m_CropRec.y = y;
							m_Selected.m_CropRec.width = width;
							m_Selected.m_CropRec.height = height;
						}

						// Move the translated delta vector with respect to the scale
						double addX = 0;
						double addY = 0;
						double oscale = m_Selected.m_Scale;
						// Resizing an image scaled with its box: new scale is the average of the
						// width and height growth factors. 100 mm at scale 1, dragged 20 mm out on
						// both axes, gives (1.2 + 1.2) / 2 = 1.2, clamped to the range 0.1 to 50.
						if (m_Selected.m_CurResizeDir > 0 && !m_Selected.m_CropMode
								&& m_Selected.m_ScaleWithBox) {
							// Currently we are resizing and in normal mode
							double w, h;
							if (m_Selected.m_CropRec != null) {
								// Use the crop rectangle
								w = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth();
								h = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight();
							} else {
								w = m_Selected.m_Width;
								h = m_Selected.m_Height;
							}
							double mw = w * m_DragScale;
							double mh = h * m_DragScale;
							double f1 = (adx + mw) / w;
							double f2 = (ady + mh) / h;
							// Compute the new scale as the average of the 2 scales
							double scale = (f1 + f2) / 2.0;
							if (scale < 0.1)
								scale = 0.1;
							if (scale > 50)
								scale = 50;
							m_Selected.m_Scale = scale;
							if (!m_Selected.m_PureTextBox) {
								// If we are dragging a corner, we can resize proportioanally
								f1 = scale;
								f2 = scale;
							}
							// We have an X / Y translation based on the opposite corner
							if (m_Selected.m_CurResizeDir == 4) {
								// Bottom left corner: the top right corner is fixed
								addY = m_DragObjectY - m_Selected.m_Y;
								// Each branch moves the origin so the corner opposite the dragged
								// handle stays fixed.
								m_Selected.m_Y += addY;
								// X axis
								addX = (m_DragObjectX + mw) - (m_Selected.m_X + w * f1);
								m_Selected.m_X += addX;
							}
							if (m_Selected.m_CurResizeDir == 5) {
								// Bottom right corner: the top left corner is fixed
								addY = m_DragObjectY - m_Selected.m_Y;
								m_Selected.m_Y += addY;
								addX = m_DragObjectX - m_Selected.m_X;
								m_Selected.m_X += addX;
							}
							if (m_Selected.m_CurResizeDir == 6) {
								// Top left corner: the bottom right corner is fixed
								// Y axis
								addY = (m_DragObjectY + mh) - (m_Selected.m_Y + h * f2);
								m_Selected.m_Y += addY;
								// X axis
								addX = (m_DragObjectX + mw) - (m_Selected.m_X + w * f1);
								m_Selected.m_X += addX;
							}
							if (m_Selected.m_CurResizeDir == 7) {
								// Top right corner: the bottom left corner is fixed
								// Y axis
								addY = (m_DragObjectY + mh) - (m_Selected.m_Y + h * f2);
								m_Selected.m_Y += addY;
								// X axis
								addX = m_DragObjectX - m_Selected.m_X;
								m_Selected.m_X += addX;
							}
						} else if (!m_Selected.m_CropMode) {
							setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						}

						// Objects not scaled with their box get their scale back after the move.
						if (!m_Selected.m_ScaleWithBox) {
							// An image won't scale with its bounding box, so restore the scale
							// value
							m_Selected.m_Scale = oscale;
						}

						// Change the X / Y values in the entry boxes
						removeActionListeners();
						DecimalFormat df = new DecimalFormat("0.00");
						m_XField.setText(df.format(m_Selected.m_X));
						m_YField.setText(df.format(m_Selected.m_Y));

						// Pure text boxes resize their box directly, at least 10 mm each way, and
						// keep scale 1.
						if (m_Selected.m_CurResizeDir > 0 && !m_Selected.m_CropMode
								&& m_Selected.m_PureTextBox) {
							// In this mode, the Width and Height need to be adjusted
							m_Selected.m_Width = m_DragObjectWidth + adx;
							m_Selected.m_Height = m_DragObjectHeight + ady;
							m_Selected.m_Scale = 1;
							if (m_Selected.m_Width < 10)
								m_Selected.m_Width = 10;
							if (m_Selected.m_Height < 10)
								m_Selected.m_Height = 10;
						}

						// New Width and height based on scale and image representation
						if (m_Selected.m_CropRec != null) {
							// Size is recomputed from the crop or the whole image at the new
							// scale.
							m_Selected.m_Width = m_Selected.m_PixelSize_mm
									* m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
							m_Selected.m_Height = m_Selected.m_PixelSize_mm
									* m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
						} else if (m_Selected.m_Image != null) {
							m_Selected.m_Width = m_Selected.m_PixelSize_mm
									* m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
							m_Selected.m_Height = m_Selected.m_PixelSize_mm
									* m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
						}
						m_WField.setText(df.format(m_Selected.m_Width));
						m_HField.setText(df.format(m_Selected.m_Height));
						m_ScaleCombo
								.setSelectedItem(df.format(m_Selected.m_Scale));

						addActionListeners();
					}
					repaint();
				}

				public void mouseMoved(MouseEvent e) {
					// A move resets drag state and finds the object and any corner handle under
					// the pointer; only editable objects that scale with their box or are being
					// cropped are considered.
					m_MouseX = e.getX() - m_TranslateX;
					m_MouseY = e.getY() - m_TranslateY;
					m_DragStartX = m_MouseX;
					m_DragStartY = m_MouseY;
					m_Dragging = false;
					m_Dropping = false;
					m_UnderMouse = null;

					for (LayoutObject lay : m_Layout) {
						if (!lay.m_Editable || (!lay.m_ScaleWithBox && !lay.m_CropMode))
							continue;
						double w = lay.m_Width * m_Scale;
						double h = lay.m_Height * m_Scale;
						double x = lay.m_X * m_Scale;
						double y = lay.m_Y * m_Scale;
						Rectangle rec2 = new Rectangle();
						if (lay.m_CropRec != null && lay.m_CropMode) {
							rec2.x = (int) (x + lay.m_CropRec.x * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
							rec2.y = (int) (y + lay.m_CropRec.y * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
							rec2.width = (int) (lay.m_CropRec.width * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
							rec2.height = (int) (lay.m_CropRec.height * lay.m_PixelSize_mm
									* lay.m_Scale * m_Scale);
						}
						Rectangle rec = new Rectangle((int) x, (int) y, (int) w, (int) h);
						// Check if the mouse is over the object
						if (rec.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
						}
						lay.m_CurResizeDir = 0;
						// Top left handle
						Rectangle rec3;
						// Handles are 20 px squares centred on each corner, or on the crop
						// rectangle's corners in crop mode. Directions: 6 top left, 4 bottom left,
						// 7 top right, 5 bottom right.
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x - 10, rec2.y - 10, 20, 20);
						else
							rec3 = new Rectangle((int) x - 10, (int) y - 10, 20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 6;
							break;
						}
						// Bottom left handle
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x - 10, rec2.y + rec2.height - 10,
									20, 20);
						else
							rec3 = new Rectangle((int) x - 10, (int) (y + h - 10), 20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 4;
							break;
						}
						// Top right handle
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x + rec2.width - 10, rec2.y - 10, 20,
									20);
						else
							rec3 = new Rectangle((int) (x + w - 10), (int) (y - 10), 20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 7;
							break;
						}
						// Bottom right handle
						if (lay.m_CropMode)
							rec3 = new Rectangle(rec2.x + rec2.width - 10,
									rec2.y + rec2.height - 10, 20, 20);
						else
							rec3 = new Rectangle((int) (x + w - 10), (int) (y + h - 10),
									20, 20);
						if (rec3.contains(m_MouseX, m_MouseY)) {
							m_UnderMouse = lay;
							setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir = 5;
							break;
						}
					}
					if (m_UnderMouse == null
							|| m_UnderMouse.m_CurResizeDir == 0)
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					repaint();
				}
			});
		}


        /**
         * Opens an undecorated, non-modal text area over the selected box, sized from the corner
         * points of the last paint. Focus loss or a click elsewhere keeps the text; Escape
         * restores the old text.
         */
        private void editTextBoxText() {

            var editorDialog = new JDialog( ImgPrintEditor.this, false );
            editorDialog.setUndecorated( true );
            // Copy of the text so Escape can restore it.
            final String oldtext = new String( m_Selected.m_CustomTexts[0] );
            final JTextArea editorArea = new JTextArea( m_Selected.m_CustomTexts[0] );
            editorArea.setSelectionStart( 0 );
            editorArea.setSelectionEnd( m_Selected.m_CustomTexts[0].length() );
            editorArea.setLineWrap( true );
            editorArea.setWrapStyleWord( true );
            MatteBorder mb = javax.swing.BorderFactory.createMatteBorder( 0, 3, 0, 3, Color.WHITE );
            Border compound = javax.swing.BorderFactory.createCompoundBorder( javax.swing.BorderFactory.createLineBorder( Color.BLACK ), mb );
            editorArea.setBorder( compound );
            // The corner points come from the last paint with this object selected.
            int width = m_Selected.m_TopRight.x - m_Selected.m_TopLeft.x;
            int height = m_Selected.m_BottomLeft.y - m_Selected.m_TopRight.y;
            editorArea.setPreferredSize( new Dimension( width, height ) );
            editorArea.setFont( m_Selected.m_DisplayFont );
            editorDialog.add( editorArea );
            editorDialog.pack();
            Point windowPoint = new Point( m_Selected.m_TopLeft );
            windowPoint.x += m_TranslateX;
            windowPoint.y += m_TranslateY;
            // The box corner is converted from page to screen coordinates, adding the page offset.
            SwingUtilities.convertPointToScreen( windowPoint, editorPane );
            editorDialog.setLocation( windowPoint );
            m_EditorPaneOpen = true;
            editorDialog.setVisible( true );
            m_EditorDialog = editorDialog;
            m_EditorArea = editorArea;
            m_EditorSelected = m_Selected;
            // The properties panel is hidden while the text is edited.
            m_InnerProperties.setVisible( false );
            m_NotCalibratedLabel.setVisible( false );
            m_ObjectLabel.setText( "(" + ResImg.L_PRINT_EDITOR_EDIT_FREE_TEXT + ")" );
            m_ButtonCrop.setEnabled( false );
            m_ButtonShowAnnotations.setEnabled( false );
            m_ButtonShowMeasurements.setEnabled( false );
            editorArea.addFocusListener( new FocusListener() {
                public void focusGained( FocusEvent e ) {
                }

                // Leaving the editor keeps the typed text
                public void focusLost( FocusEvent e ) {
                    if ( m_EditorPaneOpen ) {
                        m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        m_EditorPaneOpen = false;
                        repaint();
                        m_EditorDialog.dispose();
                    }
                }
            } );
            editorArea.addKeyListener( new KeyListener() {
                public void keyTyped( KeyEvent e ) {
                }

                public void keyReleased( KeyEvent e ) {
                }

                // Escape restores the original text
                public void keyPressed( KeyEvent e ) {
                    if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                        m_EditorSelected.m_CustomTexts[0] = oldtext;
                        m_EditorPaneOpen = false;
                        m_EditorDialog.dispose();
                        m_Selected = m_EditorSelected;
                        editorPane.setSelected();
                        repaint();
                    }
                }
            } );
        }

        @Override
        public void paint( final Graphics g ) {
            // Skipped while the visible pane or the full-size renderer is printing, since those
            // renders swap m_Layout and m_PageNumber.
            if ( editorPane.m_Printing || editorPane3.m_Printing ) {
                return;
            }
            super.paint( g );
            paintInner( g );
        }

        /**
         * Syncs the properties panel with m_Selected, recomputing image width and height from crop
         * and scale, or hides it when nothing is selected.
         */
        public void setSelected() {
            if ( m_Selected != null ) {
                if ( m_Selected.m_Image != null ) {
                    if ( m_Selected.m_CropRec != null ) {
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
                    } else {
                        m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
                        m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
                    }
                    m_ObjectLabel.setText( MenuViewItem.formImageRefString( m_Selected.m_Image.getCImage() ).toUpperCase() );
                } else {
                    if ( m_Selected.m_PureTextBox || m_Selected.m_ImageType == 0 ) {
                        m_ObjectLabel.setText( ResImg.L_PRINT_EDITOR_TEXTBOX );
                    } else {
                        m_ObjectLabel.setText( getImageRefText( m_Selected ) );
                    }
                }
                // Rebuilds the content table before row selection and position are read.
                resetContentTable();
                // Position applies to all lines only when every line shares the first line's position
                boolean allSame = true;
                int pos = 0;
                if ( m_Selected.m_TextBoxPos != null && m_Selected.m_TextBoxPos.length > 0 ) {
                    pos = m_Selected.m_TextBoxPos[0];
                }
                for ( int i = 1; i < m_Selected.m_TextBoxPos.length; i++ ) {
                    if ( m_Selected.m_TextBoxPos[i] != pos ) {
                        allSame = false;
                        break;
                    }
                }
                if ( allSame ) {
                    m_SetForAll.setSelected( true );
                    m_SelectPosForAll = true;
                } else {
                    m_SetForAll.setSelected( false );
                    m_SelectPosForAll = false;
                }
                m_TextPositionPane.setPosition( pos );
                // With no row selected, the first row is selected.
                if ( m_ContentTable.getSelectedRow() < 0 ) {
                    m_ContentTable.getSelectionModel().setSelectionInterval( 0, 0 );
                }
                snapToEdges.setSelected( m_Selected.m_SnapToEdges );
                snapToObjects.setSelected( m_Selected.m_SnapToObjects );
                scaleWithBox.setSelected( m_Selected.m_ScaleWithBox );
                m_AlphaSlider.setValue( (int)(m_Selected.m_TextBoxAlpha * 100.0) );
                m_AlphaLabel.setText( (int)(m_Selected.m_TextBoxAlpha * 100.0) + "%" );
                m_ShowTextBox.setSelected( m_Selected.m_ShowTextBox );
                if ( m_Selected.m_NotCalibrated ) {
                    m_NotCalibratedLabel.setVisible( true );
                } else {
                    m_NotCalibratedLabel.setVisible( false );
                }
                ofont.setFontAndColors( m_Selected.m_Font, m_Selected.m_Background, m_Selected.m_Foreground );
                final DecimalFormat df = new DecimalFormat( "0.00" );
                m_ButtonShowMeasurements.setSelected( m_Selected.m_ShowMeasurements );
                m_ButtonShowAnnotations.setSelected( m_Selected.m_ShowAnnotations );
                // Listeners are detached while the fields take the object's values, so nothing is
                // written back.
                removeActionListeners();
                m_ScaleCombo.setSelectedItem( df.format( m_Selected.m_Scale ) );
                m_XField.setDoubleValue( m_Selected.m_X );
                m_YField.setDoubleValue( m_Selected.m_Y );
                m_WField.setDoubleValue( m_Selected.m_Width );
                m_HField.setDoubleValue( m_Selected.m_Height );
                m_BorderWField.setDoubleValue( m_Selected.m_BorderWidth );
                m_BorderHField.setDoubleValue( m_Selected.m_BorderHeight );
                m_BorderRField.setDoubleValue( m_Selected.m_BorderRadius );
                bgcolor.setBackground( m_Selected.m_BorderFill );
                fgcolor.setBackground( m_Selected.m_BorderEdge );
                addActionListeners();
                if ( m_Selected.m_Image != null ) {
                    m_ButtonCrop.setEnabled( true );
                    m_ButtonShowAnnotations.setEnabled( true );
                    m_ButtonShowMeasurements.setEnabled( true );
                }
                m_InnerProperties.setVisible( true );

                // Pure text boxes hide the content table and force one position for all lines.
                if ( m_Selected.m_PureTextBox ) {
                    m_ContentPanel.setVisible( false );
                    m_SetForAll.setSelected( true );
                    m_SelectPosForAll = true;
                    m_SetForAll.setEnabled( false );
                    m_ShowTextBox.setEnabled( false );
                } else {
                    m_ContentPanel.setVisible( true );
                    m_SetForAll.setEnabled( true );
                    m_ShowTextBox.setEnabled( true );
                }

            } else {
                m_InnerProperties.setVisible( false );
                m_NotCalibratedLabel.setVisible( false );
                m_ObjectLabel.setText( "(" + ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECT + ")" );
                m_ButtonCrop.setEnabled( false );
                m_ButtonShowAnnotations.setEnabled( false );
                m_ButtonShowMeasurements.setEnabled( false );
            }
            repaint();
        }

        public String getImageRefText( LayoutObject selected ) {
            // The index is m_ImageType; the first and last entries are blank labels, and any
            // other value outside 0 to 6 yields a blank too.
            String[] types = { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, " " };
            String retVal = (selected.m_ImageType >= 0 && selected.m_ImageType < types.length) ? types[selected.m_ImageType] : " ";
            if ( selected.m_ImageSubType > 0 ) {
                retVal = retVal + " " + snapshotTypeToString( selected.m_ImageSubType ) + " ";
            }
            retVal = retVal.toUpperCase() + " " + ResImg.L_PRINT_EDITOR_SLOT;
            return retVal;
        }

		
		/**
		 * Draws the page: fills the background, draws the guide lines on screen, then each visible
		 * object (image, border, caption boxes, selection frame), and finally shades the pane
		 * outside the page. On screen it fits the pane; while printing it fits m_PrintWidth by
		 * m_PrintHeight.
		 */
		public void paintInner(Graphics g)
		{
			m_Painting = true;
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Full-size printing uses bicubic interpolation; screen and thumbnails use bilinear.
			if(m_Printing && !m_SmallPrinting)
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			else
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setColor(Color.BLACK);
			g2.getStroke();
			float dash[] = { 1.0f, 2.0f };
			g2.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, dash, 0.0f));
			// Pixels per mm that fit the page, centred. A 1200 × 700 px pane and A4 landscape give
			// min(4.04, 3.33) = 3.33, a 990 × 700 page, offset 105 px.
			double panelWidth = m_Printing ? m_PrintWidth : getWidth();
			double panelHeight = m_Printing ? m_PrintHeight : getHeight();
			double scale = 1.0;
			//determine the scale such that the whole page fits the pane
			scale = Math.min(panelWidth / m_PageWidth, panelHeight / m_PageHeight);
			m_Scale = scale;
			Rectangle ed = new Rectangle(0, 0, (int)(m_PageWidth * scale), (int)(m_PageHeight * scale));
			m_TranslateX = (int)((panelWidth - ed.width) / 2.0);
			m_TranslateY = (int)((panelHeight - ed.height) / 2.0);
			g2.translate(m_TranslateX, m_TranslateY);
			if(m_PageBackground == null)
			{
				if(m_DICOMMode)
					g2.setColor(Color.BLACK);
				else
					g2.setColor(Color.WHITE);
			}
			else
				g2.setColor(m_PageBackground);
			g2.fillRect(0, 0, ed.width, ed.height);
			g2.setColor(Color.GRAY);
			// Margin rectangle and header and footer lines appear on screen only.
			if(!m_Printing)
			{
				//paint the margin area
				g2.drawRect((int)(m_LeftMargin * scale + .5), (int)(m_TopMargin * scale + .5), (int)((m_PageWidth - m_LeftMargin - m_RightMargin) * scale + .5), (int)((m_PageHeight - m_TopMargin - m_BottomMargin) * scale + .5));
				if(m_ShowHeader && m_HeaderHeight > 0)
				{
					if(m_DICOMMode)
						g2.setColor(Color.LIGHT_GRAY);
					else 
						g2.setColor(Color.DARK_GRAY);
					g2.drawLine(0, (int)((m_HeaderHeight + m_TopMargin)* scale + 0.5), (int)(m_PageWidth * scale + 0.5), (int)((m_HeaderHeight + m_TopMargin)* scale + 0.5));
				}
				if(m_ShowFooter && m_FooterHeight > 0)
				{
					if(m_DICOMMode)
						g2.setColor(Color.LIGHT_GRAY);
					else
						g2.setColor(Color.DARK_GRAY);
					g2.drawLine(0, (int)((m_PageHeight - m_FooterHeight - m_BottomMargin)* scale + 0.5), (int)(m_PageWidth * scale + 0.5), (int)((m_PageHeight - m_FooterHeight - m_BottomMargin)* scale + 0.5));
				}
			}		
			g2.setStroke(new BasicStroke(2.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{2.0f,1.0f}, 0.0f));
			// Objects are painted in list order, so later ones cover earlier ones.
			for(LayoutObject obj : m_Layout)
			{
				if(!obj.m_Visible)
					continue;
				double width, height;
				// Image size covers the whole image; the crop is applied when drawing.
				if (obj.m_Image != null)
				{
					width = obj.m_PixelSize_mm * obj.m_Image.getWidth() * obj.m_Scale * scale;
					height = obj.m_PixelSize_mm * obj.m_Image.getHeight() * obj.m_Scale * scale;
				}
				else
				{
					width = obj.m_Width * obj.m_Scale * scale;
					height = obj.m_Height * obj.m_Scale * scale;
				}
				int x = (int)(obj.m_X * scale + 0.5);
				int y = (int)(obj.m_Y * scale + 0.5);
				int w = (int)(width + 0.5);
				int h = (int)(height + 0.5);
				// Objects that round to zero pixels are skipped.
				if(w <= 0 || h <= 0)
				{
					System.out.println("ImgPrintEditor:EditorPanel:paintInner:invalid image dimensions:w:" + w +":h:" + h);
					continue;
				}
				if (obj.m_Image != null)
				{
					if (obj.m_PaintedImage == null)
					{
					}
					// The screen rendering is rebuilt when missing or when the drawn size changed,
					// for example after zooming.
					if(obj.m_ScreenImage == null || obj.m_ScreenImage.getWidth(null) != w || obj.m_ScreenImage.getHeight(null) != h)
					{
						int fontSize = RxSettings.getGN(203, 12);
						if (fontSize < 1)
							fontSize = 12; //a font size below 1 falls back to 12
						// Annotation font in image pixels: 12 pt × 0.3527 mm ÷ (0.1 mm × scale 1)
						// ≈ 42 px, so labels print at 12 pt whatever the image resolution.
						double fontScale = (fontSize * m_PointInMM /(obj.m_PixelSize_mm * obj.m_Scale));
						// Thumbnail renders reuse an existing painted image.
						if (m_SmallPrinting == false || obj.m_PaintedImage == null)
						{
							ImageView view = new ImageView(obj.m_Image);
							view.setShowAnnotationsMode(obj.m_ShowAnnotations);
							view.setShowMeasurementsMode(obj.m_ShowMeasurements);
							CImage ci = obj.m_Image.getCImage();
							LinkedList<CImplant> implants = ci.getImplants();
							if (implants.size() > 0)
							{
								Vector<ImplantShape2D> shapes = new Vector<ImplantShape2D>();
								double scale2 = ci.getCalibScale();
								if(implants != null)
								{
									for (CImplant implant : implants)
									{
										if(implant.isDeleted())
											continue;
										ImplantShape2D shape2d = new ImplantShape2D(implant, scale2);
										String file = implant.getImplant().getSourceFile();
										if(file != null)
											shape2d.setVoxelBytes(m_STLSplitter.getVoxelBytes(file));
										shapes.add(shape2d);
									}
								}
								view.updateImplants(shapes);
							}
							obj.m_PaintedImage = ImagePaintTools.getPaintedImage(obj.m_Image, view, -1.0, (int)(fontScale + .5), false, false, m_DICOMMode == false, false);
						}
						// On screen the rendering is pre-scaled to exactly w × h; printing uses
						// the full painted image and scales it at draw time.
						if(!(m_Printing || m_SmallPrinting))
						{
							obj.m_ScreenImage = new BufferedImage(w, h, ((BufferedImage)obj.m_PaintedImage).getType());
							Graphics2D g2d = (Graphics2D) obj.m_ScreenImage.getGraphics();
							if(m_Printing && m_SmallPrinting == false) 
								g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
							else
								g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							g2d.drawImage(obj.m_PaintedImage, 0, 0, w, h, null);
							g2d.dispose();
						}
						else
						{
							obj.m_ScreenImage = obj.m_PaintedImage;
						}
					}
				
					if (obj.m_CropRec != null)
					{
						g2.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{2.0f,1.0f}, 0.0f));
						double imgWidth = obj.m_PixelSize_mm * obj.m_CropRec.getWidth() * obj.m_Scale * scale;
						double imgHeight = obj.m_PixelSize_mm * obj.m_CropRec.getHeight() * obj.m_Scale * scale;
						double cropX = obj.m_PixelSize_mm * obj.m_CropRec.getX() * obj.m_Scale * scale;
						double cropY = obj.m_PixelSize_mm * obj.m_CropRec.getY() * obj.m_Scale * scale;

						int x1 = (int)(((obj.m_X * scale) + cropX) + 0.5);
						int y1 = (int)(((obj.m_Y * scale) + cropY) + 0.5);
						int w1 = (int)(imgWidth + 0.5);
						int h1 = (int)(imgHeight + 0.5);
						// Crop mode shows the whole image with the area outside the crop darkened
						// and corner squares; otherwise only the crop region is drawn at the
						// object's position.
						if (obj.m_CropMode && (!m_Printing || m_SmallPrinting))
						{
							if(m_SmallPrinting)
								g.drawImage(obj.m_ScreenImage, x, y, w, h, null);
							else
								g.drawImage(obj.m_ScreenImage, x, y, null);
							Composite save = g2.getComposite();
							g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.5f));
							g2.setColor(Color.BLACK);
							if (y1 - y > 0)
								g2.fillRect(x, y, w, y1 - y);
							if(y + h - (y1 + h1) > 0)
								g2.fillRect(x, y1 + h1, w, y + h - (y1 + h1));
							if(x1 - x > 0)
								g2.fillRect(x, y1, x1 - x, h1);
							if(x + w - (x1 + w1) > 0)
								g2.fillRect(x1 + w1, y1, x + w - (x1 + w1), h1);
							g2.setComposite(save);
							g.setColor(Color.BLUE.brighter());
							g.drawRect(x1, y1, w1, h1);
							g.setColor(Color.GRAY);
							g.fillRect(x1 - 2, y1 - 2, 5, 5);
							g.fillRect(x1 + w1 - 3, y1 - 2, 5, 5);
							g.fillRect(x1 + w1 - 3, y1 + h1 - 3, 5, 5);
							g.fillRect(x1 - 2, y1 + h1 - 3,5, 5);
						}
						else
						{
							// The border is sized to the crop.
							w = w1;
							h = h1;
							drawBorder(g, obj, x, y, w, h);
							if(obj.m_ScreenImage != null)
							{
								if(m_Printing || m_SmallPrinting)
								{
									// When printing, the screen image is the full-resolution
									// painting, so the crop offsets are scaled from page pixels
									// into image pixels by f.
									double f = obj.m_Image.getWidth() / width;
									g.drawImage(obj.m_ScreenImage, x, y, x + w1,y + h1, (int)(cropX * f), (int)(cropY * f),(int)((cropX + w1) * f), (int)((cropY + h1) * f), null);
								}
								else
									g.drawImage(obj.m_ScreenImage, x, y, x + w1, y + h1, (int)cropX, (int)cropY, (int)cropX + w1, (int)cropY + h1, null);
							}
						}
					}
					else
					{
						drawBorder(g, obj, x, y, w, h);
						if(obj.m_ScreenImage != null)
						{
							if(m_Printing || m_SmallPrinting)
								g.drawImage(obj.m_ScreenImage, x, y, w, h, null);
							else
								g.drawImage(obj.m_ScreenImage, x, y, null);
						}
					}
				}
				else
				{
					// Empty image slots appear on screen only, as a dotted outline with their
					// centred slot label.
					if (obj.m_PureTextBox == false && obj.m_ImageType != 0 && m_Printing == false)
					{
						drawBorder(g, obj, x, y, w, h);
						String txt = getImageRefText(obj);
						if(m_PageBackground == null)
						{
							if(m_DICOMMode)
								g.setColor(Color.WHITE);
							else
								g.setColor(Color.BLACK);
						}
						else
							g.setColor(new Color(255 - m_PageBackground.getRed(), 255 - m_PageBackground.getGreen(), 255 - m_PageBackground.getBlue()));
						g.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 16));
						int tWidth = ((Graphics2D)g).getFontMetrics().stringWidth(txt);
						int tHeight = g.getFontMetrics().getHeight();
						g.drawString(txt, x + w / 2 - tWidth / 2, y + h / 2 - tHeight / 2);
						g2.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1.0f, new float[]{1.0f,2.0f}, 0.0f));
						g2.drawRect(x, y, w, h);
					}
					else
						drawBorder(g, obj, x, y, w, h);
				}
				double mmToPixel = m_PageHeight / ed.height;
				// Caption text size follows the page zoom: 10 pt × 0.3527 mm × 3.33 px per mm ≈
				// 11.7 px.
				if (obj.m_TextBoxContents != null && obj.m_TextBoxContents.length > 0 && obj.m_ShowTextBox)
				{
					Composite save = g2.getComposite();
					if (obj.m_TextBoxAlpha < 1.0)
						g2.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, (float)obj.m_TextBoxAlpha));
					int fontSize = obj.m_Font.getSize();
					if (fontSize < 1)
						fontSize = 6;
					double fontScale = (fontSize * m_PointInMM * m_Scale);
					obj.m_DisplayFont = obj.m_Font.deriveFont((float) fontScale);
					g.setFont(obj.m_DisplayFont);
					int lineSpacing = g.getFontMetrics().getHeight();
					// Each of the 13 positions is laid out separately from the content lines
					// assigned to it.
					for (int ix = 0; ix < 13; ix++)
					{
						int lineInc = lineSpacing + 2;
						LinkedList<String> textLines = new LinkedList<String>();
						int cnt = obj.m_TextBoxContents.length;
						int numLines = 0;
						String line = "";
						int highLine = -1;
						int cnt2 = 0;
						int logoHeight = 0;
						int logoWidth = 0;
						int logLine = -1;
						Image logo = null;
						for (int i = 0; i < cnt; i++)
						{
							if (obj.m_TextBoxPos[i] != ix)
								continue;
							cnt2++;
							// Logo codes record the logo and its line; the last logo at a position
							// is the one drawn.
							if (obj.m_TextBoxContents[i] == 15)
							{
								logo = RomexisHeader.getClientLogo();
								if(logo != null)
								{
									logoHeight = logo.getHeight(null);
									logoWidth = logo.getWidth(null);
									logLine = numLines;
								}
							}
							if (obj.m_TextBoxContents[i] == 14)
							{
								logo = RomexisHeader.getRomexisLogo();
								if(logo != null)
								{
									logoHeight = logo.getHeight(null);
									logoWidth = logo.getWidth(null);
									logLine = numLines;
								}
							}
							if (obj.m_TextBoxContents[i] == 16)
							{
								logo = RomexisHeader.getFooter();
								if(logo != null)
								{
									logoHeight = logo.getHeight(null);
									logoWidth = logo.getWidth(null);
									logLine = numLines;
								}
							}
							// The diagnosis may span several lines: its first line joins the
							// current line, middle lines stand alone, and the last starts the next
							// line with the custom text appended.
							if (obj.m_TextBoxContents[i] == 10)
							{
								String newPar = addPar("", obj.m_TextBoxContents[i], obj);
								if (newPar.trim().length() > 0)
								{
									String newLines[] = newPar.split("\n");
									textLines.add(line + newLines[0]);
									String last = "";
									numLines++;
									for (int i2 = 1; i2 < newLines.length - 1; i2++)
									{
										textLines.add(newLines[i2]);
										numLines++;
									}
									if (newLines.length > 1)
										last = newLines[newLines.length - 1];
									if(obj.m_CustomTexts[i] != null)
										last += obj.m_CustomTexts[i];
									line = last + " ";
								}
							}
							else
							{
								int len = line.length();
								line = addPar(line, obj.m_TextBoxContents[i], obj);
								// A code that added text, or free text 0, also gets its custom
								// text and a trailing space. Empty values add nothing, so their
								// labels vanish too.
								if (len != line.length() || obj.m_TextBoxContents[i] == 0)
								{
									if (obj.m_PureTextBox)
									{
										if (obj.m_CustomTexts[i].trim().length() > 0)
										{
											String txt[] = obj.m_CustomTexts[i].split("\n");
											for (String txt2 : txt)
											{
												// Pure text boxes wrap each paragraph to the box
												// width minus 10 px.
												String txtLines[] = lineWrap(txt2, g, w - 10, true);
												for (String txt3 : txtLines)
												{
													textLines.add(line + txt3);
													line = "";
													numLines++;
												}
											}
										}
									}
									else
									{
										if(obj.m_CustomTexts[i] != null)
											line += obj.m_CustomTexts[i];
									}
									line += " ";
								}
							}
							if (obj.m_TextBoxContents[i] == 17)
								highLine = numLines;
							// A line break after the last entry is ignored, because the final line
							// is always added.
							if (obj.m_TextBoxLineBreaks[i] == true && i < cnt - 1)
							{
								textLines.add(line);
								line = "";
								numLines++;
							}
						}
						if (cnt2 != 0)
						{
							//add the last line as well
							textLines.add(line);
							boolean allEmpty = true;
							for (String l : textLines)
							{
								if (l.trim().length() > 0)
								{
									allEmpty = false;
									break;
								}
							}
							// Nothing is drawn when every line is blank and there is no logo.
							if (!allEmpty || logo != null)
							{
								if (allEmpty)
									lineInc = 0;
								if(logo != null)
								{
									// The logo is scaled by the larger ratio to fit the box: 400 ×
									// 100 into 200 × 80 gives s = 2, so 200 × 50. A smaller logo
									// is enlarged.
									double s = Math.max((double) logoHeight / h, (double) logoWidth / w);
									logoWidth /= s;
									logoHeight /= s;
								}
								String lastLine = "";
								int tHeight;
								if (obj.m_PureTextBox == false)
								{
									//calculate height
									tHeight = lineInc + numLines * (lineSpacing + 2) + logoHeight;
								}
								else
									tHeight = lineInc + numLines * lineSpacing + logoHeight;
								
								// Box width is the widest line plus 4 px, or the logo width, at
								// least 10 px.
								int tWidth = logoWidth > 0 ? logoWidth : 10;
								for (String l : textLines)
								{
									//get rendered size of string
									int sWidth = (int)g.getFontMetrics().getStringBounds(l, g).getWidth() + 4;
									if(sWidth > tWidth)
										tWidth = sWidth;
								}
								
								int tx = x;
								int ty = y;
								
								// Places the caption box relative to the object; positions 0, 3, 6
								// and 9 sit outside left or right, 1, 5, 7 and 11 above or below,
								// and 2 keeps the object's top-left corner.
								switch (ix)
								{
								case 0:
									tx = x - tWidth;
									break;

								case 1:
									ty = y - tHeight;
									break;

								case 3:
									tx = x + w;
									break;

								case 4:
									tx = x + w - tWidth;
									break;

								case 5:
									tx = x + w - tWidth;
									ty = y - tHeight;
									break;

								case 6:
									tx = x + w;
									ty = y + h - tHeight;
									break;

								case 7:
									tx = x + w - tWidth;
									ty = y + h;
									break;

								case 8:
									tx = x + w - tWidth;
									ty = y + h - tHeight;
									break;

								case 9:
									tx = x - tWidth;
									ty = y + h - tHeight;
									break;

								case 10:
									ty = y + h - tHeight;
									break;

								case 11:
									ty = y + h;
									break;

								case 12:
									tx = x + w / 2 - tWidth / 2;
									ty = y + h / 2 - tHeight / 2;
									break;

								default:
									break;
								}
								// The fill is drawn only when there is text.
								if (allEmpty == false && obj.m_Background != null)
								{
									g.setColor(obj.m_Background);
									g.fillRect(tx, ty, tWidth, tHeight);
								}
								if (obj.m_Foreground != null)
									g.setColor(obj.m_Foreground);
								int textOffset = g.getFontMetrics().getLeading() + g.getFontMetrics().getAscent();
								int ty1 = ty + textOffset;
								int cnt3 = 0;
								for (String l : textLines)
								{
									if (l.trim().length() > 0)
									{
										// Tab-separated lines are laid out in columns on multiples
										// of 3.5 maximum advances. With a 35 px grid, a 50 px cell
										// moves the next column 35 × 2 = 70 px on.
										if (l.indexOf("\t") >= 0)
										{
											//tab stops are placed every 3.5 maximum character advances
											double sChars = g.getFontMetrics().getMaxAdvance() * 3.5;
											String segs[] = l.split("\t");
											int tx1 = tx + 4;
											for (String s2 : segs)
											{
												int maxWidth = 0;
												if (s2.indexOf("\u2588") >= 0) //a hex color value follows this character
												{
													String splt[] = s2.split("\u2588");
													int splWidth = 0;
													if(splt != null && splt.length > 0)
													{
														g.drawString(splt[0], tx1, ty1);
													}
													if (splt != null && splt.length > 1)
													{
														splWidth = g.getFontMetrics().stringWidth(splt[0]);
														Color rem = g.getColor();
														int colorVal = 0;
														try
														{
															// Drops the trailing space that follows the hex
															// value before parsing it.
															colorVal = (int)Long.parseLong(new String(splt[1].substring(0,splt[1].length() - 1)), 16);
														}
														catch (NumberFormatException nfe)
														{
															nfe.printStackTrace(System.out);
														}
														String  colorStr = Integer.toHexString(colorVal);
														g.setColor(new Color(colorVal));
														g.drawString("\u2588", tx1 + splWidth, ty1);
														splWidth += g.getFontMetrics().stringWidth("\u2588 ");
														g.setColor(rem);
														// Text after the colour value is drawn after the
														// swatch.
														String remStr = splt[1].substring(colorStr.length() + 1, splt[1].length());
														g.drawString(remStr, tx1 + splWidth, ty1);
														splWidth += g.getFontMetrics().stringWidth(remStr);
													}
													maxWidth = splWidth;
												}
												else
												{
													g.drawString(s2, tx1, ty1);
													maxWidth = g.getFontMetrics().stringWidth(s2);
												}
												tx1 += (int)(sChars * (int)(maxWidth / sChars + 1));
											}
										}
										else
											g.drawString(l, tx + 4, ty1);
									}
									// The ruler line sits 4 px under its text line across the
									// object width, with end ticks and a tick every 10 mm: scale 1
									// at 3.33 px per mm gives ticks every 33.3 px.
									if (cnt3 == highLine)
									{
										if (m_Printing && m_SmallPrinting == false)
											g2.setStroke(new BasicStroke(4.0f));
										else
											g2.setStroke(new BasicStroke(1.0f));
										int ly = ty1 + 4;
										g2.drawLine(x, ly, x + w - 1, ly);
										g2.drawLine(x, ly, x, ly - lineSpacing / 4);
										g2.drawLine(x + w - 1, ly, x + w - 1, ly - lineSpacing / 4);
										double tickDist = 10.0;
										if (obj.m_Image != null)
										{
											double imgWidthMm = obj.m_PixelSize_mm * obj.m_Image.getWidth();
											tickDist = obj.m_PixelSize_mm * obj.m_Scale * scale * obj.m_Image.getWidth() / imgWidthMm * 10.0;
										}
										int step = w / (int)(tickDist + 0.5);
										int y3 = 0;
										int i = 0;
										while (true)
										{
											if (y3 > 0)
												g2.drawLine(x + y3, ly - 1, x + y3, ly - lineSpacing / 8 - 1);
											i++;
											y3 = (int)(i * tickDist + 0.5);
											if (y3 >= w - 1)
												break;
										}
									}
									// The logo is drawn on its own line and advances by its
									// height.
									if(cnt3 == logLine && logo != null)
									{
										g2.drawImage(logo, tx, ty1 - textOffset, logoWidth, logoHeight, null);
										ty1 += logoHeight;
									}
									else
									{
										if(obj.m_PureTextBox)
											ty1 += lineSpacing;
										else
											ty1 += (lineSpacing + 2);
									}
									cnt3++;
								}
							}
						}
					}
					g2.setComposite(save);
				}
				// The selection frame is drawn on screen only; its corners are saved for the text
				// editor.
				if(obj == m_Selected && !m_Printing)
				{
					g2.setStroke(new BasicStroke(3.0f));
					obj.m_TopLeft = new Point(x, y);
					obj.m_TopRight = new Point(x + w - 1, y);
					obj.m_BottomLeft = new Point(x, y + h - 1);
					obj.m_BottomRight = new Point(x + w - 1, y + h - 1);
					g.setColor(LAFConstants.BACKGROUND);
					g.drawRoundRect(x, y, w -1, h - 1, 6, 6);
					if(obj.m_CropMode == false)
					{
						g.setColor(Color.GRAY);
						g.fillRect(x - 2, y - 2, 5, 5);
						g.fillRect(x + w - 3, y - 2, 5, 5);
						g.fillRect(x + w - 3, y + h -3, 5, 5);
						g.fillRect(x - 2, y + h -3, 5, 5);
					}
				}
			}	
			// Shades the pane outside the page on screen.
			if(!m_Printing)
			{
				//shade the pane area outside the page
				g2.translate(-m_TranslateX, -m_TranslateY);
				g2.setColor(Color.GRAY);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				if(m_TranslateY > 0)
				{
					g2.fillRect(0,  0, (int)panelWidth, m_TranslateY);
					g2.fillRect(0, m_TranslateY + ed.height, (int)panelWidth, m_TranslateY);
				}
				if(m_TranslateX > 0)
				{
					g2.fillRect(0,  0, m_TranslateX, (int)panelHeight);
					g2.fillRect(m_TranslateX + ed.width, 0, m_TranslateX, (int)panelHeight);
				}
			}
			m_Painting = false;
		}
		
		private void drawBorder(Graphics g, LayoutObject obj, int x, int y, int w, int h)
		{
			// Nothing is drawn without a positive border width or height; the border extends that
			// many mm beyond the object.
			if(obj.m_BorderWidth <= 0 && obj.m_BorderHeight <= 0)
				return;
			int bw = (int)(obj.m_BorderWidth * m_Scale + 0.5);
			int bh = (int)(obj.m_BorderHeight * m_Scale + 0.5);
			int rb = (int)(obj.m_BorderRadius * m_Scale + 0.5);
			if(obj.m_BorderFill != null)
			{
				g.setColor(obj.m_BorderFill);
				g.fillRoundRect(x - bw, y - bh, w + 2 * bw, h + 2 * bh, rb, rb); 
			}
			if(obj.m_BorderEdge != null)
			{
				// The edge line is 0.75 mm thick and drawn inside the filled area.
				double wd = 0.75 * m_Scale;
				if(m_Printing)
					((Graphics2D)g).setStroke(new BasicStroke((float)wd));
				else
					((Graphics2D)g).setStroke(new BasicStroke((float)wd));
				int width = (int)(wd / 2.0 - 2.0 + 0.5);
				if (width < 0)
					width = 0;
				g.setColor(obj.m_BorderEdge);
				g.drawRoundRect(x - bw + width, y - bh + width, w + 2 * bw - 2 * width, h + 2 * bh - 2 * width, rb, rb);
			}
		}
	}
}
