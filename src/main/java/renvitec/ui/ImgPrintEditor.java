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

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener,IPrintImage
{
  /**
   * Popup that shows a single bold header line. The title is wrapped as an HTML table header cell,
   * so Swing renders it bold and lets it wrap.
   */
  class HelpPopup extends JPopupMenu {
    String m_Title;
    JLabel m_TitleLabel;
    public HelpPopup (String title) {
      super (title);
      m_Title = title;
      // Axis 1 is BoxLayout.Y_AXIS, so added components stack vertically under the title.
      setLayout (new BoxLayout (this,1));
      m_TitleLabel = new JLabel ("<html><table><th>"+title);
      m_TitleLabel.setFont (m_TitleLabel.getFont().deriveFont((float)11.0));
      add (m_TitleLabel);
      setOpaque (false);
    }
    /**
     * Rebuilds the same HTML prefix so a changed text keeps the header formatting. m_Title is not
     * updated and keeps the constructor value.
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
  private Device      m_ClientWS;
  private CLocalSettings m_CLocalSettings;
  private IBaseProxy         m_BaseProxy;
  private IImagingProxy      m_ImagingProxy;
  private IDentalRecordServices m_DentalRecordServices;
  private boolean     m_ScaleEnabled;
  private IntraNavigatorState m_IntraNavigatorState;
  private IRxApplication  m_App;
  private ImgOverviewPanel2 m_OverviewPopup;
  private ImgContext m_ImgContext;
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
   * Page size in millimetres. 297 x 210 is an A4 sheet with the long side horizontal.
   */
  protected double m_PageWidth = 297d;
  protected double m_PageHeight = 210d;
  private int m_PageSize = 2;
  private int m_Orientation = 1;
  /**
   * Truncated from 25.4 / 72 = 0.352777..., so point-to-mm conversions run slightly short. For
   * example, 12 pt gives 4.2324 mm instead of 4.2333 mm.
   */
  double m_PointInMM = 0.3527d; // 25.4/72 mm per point
  protected double m_TopMargin = 10d;
  protected double m_BottomMargin = 10d;
  protected double m_LeftMargin = 10d;
  protected double m_RightMargin = 10d;
  /**
   * 25.4 mm is one inch. It is reserved for each of the header and footer when they are shown.
   */
  protected double m_HeaderHeight = 25.4d;
  protected double m_FooterHeight = 25.4d;
  protected boolean m_ShowHeader = true;
  protected boolean m_ShowFooter = true;
  private boolean m_EditableHeader = false;
  private boolean m_EditableFooter = false;
  protected boolean m_DICOMMode;
  private boolean m_DICOM12Bit = false;
  boolean m_SelectPosForAll = true;
  LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<>();
  LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<>();
  /**
   * Final so the list identity never changes. Content is modified in place rather than by
   * replacing the list.
   */
  protected final LinkedList<CDecodedImage> m_Images = new LinkedList<>();
  protected LinkedList<LayoutObject> m_Layout = new LinkedList<>();
  /**
   * One layout list per page, alongside m_Layout, which holds the objects currently being edited.
   */
  protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<>();
  private int m_PageNumber;
  private Color m_PageBackground;
  private ImgPrintEditorDocument m_Document;
  private JPanel m_ObjectPanel;
  private JLabel m_ObjectLabel;
  TextPositionSelection m_TextPositionPane;
  JLabel m_TextPositionLabel;
  JLabel m_NotCalibratedLabel;
  JPanel m_InnerProperties;
  LayoutObject m_Selected;
  JComboBox   m_ScaleCombo;
  JCheckBox   snapToEdges, snapToObjects, scaleWithBox;
  JPanel m_PagesPanel;
  ImageList m_PageThumbnails;
  JScrollPane m_PageScroll;
  protected EditorPane editorPane, editorPane2, editorPane3;
  AbstractAction posact, m_BorderAction;

  JSlider m_AlphaSlider;
  JLabel m_AlphaLabel;
  JPanel bgcolor, fgcolor;
  JTable m_ContentTable;
  JCheckBox m_SetForAll, m_ShowTextBox;
  ProgressMonitor m_ProgressMonitor;
  JScrollPane m_EditorScroll;
  ContentTablePanel m_ContentPanel;

  /**
   * Each value doubles as an index into item_strings and english_item_strings. A new item needs
   * the next free number and a label appended at that index in both arrays, plus its position in
   * item_reorder.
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
  /**
   * 29 rather than 11 because it was appended after PATIENT_SSN. item_reorder still shows it right
   * after IMAGE_PARAMETER_DIAGNOSIS.
   */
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
   * Indexed by the item constants above, so the order must match item_strings entry for entry.
   * Teeth is last because its constant is 29.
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
   * Indexed directly by the item constants (FREE_TEXT = 0 up to IMAGE_PARAMETER_TEETH = 29), so
   * the 30 entries must stay in constant order. Display order is handled separately by
   * item_reorder.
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
   * Builds the labels in display order: entry pos holds item_strings[item_reorder[pos]]. A combo
   * index taken from this array is therefore not an item constant and must be mapped back through
   * item_reorder[pos]. The result has item_strings.length entries, so item_reorder must list every
   * index exactly once.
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
   * Scale choices offered as text. They must parse as numbers wherever a selection is applied.
   */
  String[] scale_strings =  { "0.5","1.0","1.5","2.0","2.5","3.0","3.5","4.0","4.5","5.0" };
  public LayoutObject header1, header2, header3, footer1, footer2, footer3;

  private STLSplitter m_STLSplitter;
  private boolean m_SmileDesign;

  Thread thumbUpdater;
  Thread updateWaiter;

  LinkedList<LayoutObject> lastlist;
  /**
   * Volatile because these flags are written and read across the thumbUpdater and updateWaiter
   * threads and the Swing thread. Without it, a cancel request might never be seen by a running
   * loop.
   */
  volatile boolean waitingToUpdateFlag = false;
  volatile boolean cancelUpdateFlag = false;

  HelpPopup m_Pop = null;

  @Override
  protected int getHelpCode () {
    return 430;
  }

  /**
   * Delegates with the trailing flag false. Callers needing the other mode must use the full
   * constructor directly.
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
   * Hashtable is synchronized, so the cache can be filled from a worker thread while the UI reads
   * it.
   */
  private Hashtable<Integer, Double> m_StackDAPCache = new Hashtable<>();

  BufferedImage m_DICOMPrintBufferedImage;
  CDecodedImage m_DICOMPrintCDImage;

  JMenuItem m_AddEmptyPage, m_AddCopyPage;

}
