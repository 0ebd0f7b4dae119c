package renvitec.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.implant.ActionStateChangeEvent;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DatabaseController;
import belsatec.tools.STLSplitter;
import belsatec.types.CommandLine;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import renvitec.axceph.AxAction;
import renvitec.axceph.AxCeph;
import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.axceph.AxPatient;
import renvitec.axceph.IntegrationController;
import renvitec.axceph.Romexis;
import renvitec.axceph.RxStatusXML;
import renvitec.dicom.DicomStorageDlg;
import renvitec.module.XRayModule;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.tools.AxCephXMLHandler;
import renvitec.tools.ImagePaintTools;
import renvitec.tools.ImgExporter;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.LaunchTarget;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImageLayout;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;

/**
 * Extends the inherited multi-image frame with a one-cell layout and the tool bar, and receives
 * implant-controller mode events through ActionStateChangeListener once initControllers registers
 * it.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener{
	/**
	 * Vertical container that addToGUI fills with titled button sections; createSmileDesignButtons
	 * later inserts its own group at index 0, so that group sits above the others.
	 */
	protected final JPanel m_ButtonPanel = PanelFactory.createEmptyPanel(1);

	/**
	 * Tools that exclude each other: delselectButtons clears every entry except the clicked one
	 * and m_OverviewButton, and refreshButtonMode replays the selected ones. addButton and
	 * addToggleButton add to it when their bViewButton argument is true.
	 */
	private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();
	/**
	 * Kept so setModes can show pan as the active tool when an image is added.
	 */
	private AbstractButton m_ButtonPanMode;
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	/**
	 * Null when the new look is on outside SMILEDESIGN, because the overview toggle is then not
	 * created; createSmileDesignButtons puts a plain toggle here that is not added to any panel,
	 * so identity checks against it have an object.
	 */
	private AbstractButton m_OverviewButton;
	/**
	 * Compared in delselectButtons; while it is null the two print-crop steps there are skipped.
	 */
	private AbstractButton m_PrintCropButton;
	private AbstractButton m_AdjustROIsButton;

	/**
	 * Target of the fallback in delselectButtons: when a tool is switched off, this button is
	 * clicked so annotation selection becomes the active mode.
	 */
	private AbstractButton m_SelectAnnotationButton;
	private JToggleButton m_ImplantDlgButton;
	private JToggleButton m_ImplantPropDlgButton;

	/**
	 * One list per titled tool bar section built in addToGUI; in SMILEDESIGN mode
	 * createAnnotationButtons moves the measurement buttons into m_DrawingButtons and leaves this
	 * list empty.
	 */
	public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_MiscButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();
	/**
	 * Buttons made by createSmileDesignButtons; they are not view buttons, so delselectButtons
	 * clears them in a separate loop and sends each one a deselect event.
	 */
	public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();

	/**
	 * Set by onAdjustPrintCrop and reset in delselectButtons; wsPrint passes it as the print flag
	 * of getFrameAsSingleImage, which then draws crop images instead of display images.
	 */
	protected boolean m_UsePrintCrop=false;
	/**
	 * True only while refreshButtonMode replays clicks; it stops delselectButtons from falling
	 * back to the annotation selection button in the middle of the replay.
	 */
	private boolean m_RefreshMode=false;
	/**
	 * One listener object, added to the image panel in the constructor for both button and motion
	 * events.
	 */
	private MoveListener m_MoveListener;
	/**
	 * Choice made in the line button's corner popup; a plain click on that button draws with mode
	 * 3 when true and mode 1 when false. m_PolyMeasure is the matching choice for the length
	 * button and is handed to every control by onMeasureLengthMode.
	 */
	private boolean m_PolyLine = false;
	private boolean m_PolyMeasure = false;
	/**
	 * Tracks whether Alt is held, from the KEY_PRESSED and KEY_RELEASED events seen by the key
	 * dispatcher, so that a later P press can be recognised as Alt+P.
	 */
	private boolean bIsAltPressed = false;

	/**
	 * Created in initControllers only when feature 26 or 4 is licensed and null otherwise; the
	 * implant buttons that call it are created under the same condition.
	 */
	private ImplantActionController m_ImplantActionControl;

	/**
	 * Always created by initControllers; it supplies voxel bytes for implant shapes in
	 * launchApplication and is handed to each control that shows a title panel.
	 */
	private STLSplitter m_STLSplitter;

	/**
	 * The SMILEDESIGN tool bar panel, inserted at the top of m_ButtonPanel by
	 * createSmileDesignButtons.
	 */
	public JPanel m_SmileDesignButtonsPanel;

	/**
	 * Sliders supplied to createSmileDesignButtons, which fixes their sizes and puts an icon label
	 * next to each.
	 */
	JSlider		m_SmileDesignSlider;
	JSlider		m_SmileDesignSlider2;
	JSlider		m_SmileDesignSliderSim;
	JSlider		m_SmileDesignSliderTemp;

	/**
	 * Set only by the constructor, when a SmileDesignUI is passed; it decides which buttons the
	 * creation methods make and is handed to every ImageControl.
	 */
	public boolean
				SMILEDESIGN = false;
	public SmileDesignUI m_SmileDesignUI;

	//view intra, view show, view smile area, view teeth holder
	private static final int []
				SMILEDESIGN_VIEW_BUTTONS = {MainImageFrame.BTN_SMILEDESIGN_VIEW_INTRA, MainImageFrame.BTN_SMILEDESIGN_VIEW_SHOW, MainImageFrame.BTN_SMILEDESIGN_VIEW_SMILEAREA, MainImageFrame.BTN_SMILEDESIGN_VIEW_TEETHHOLDER};

	/**
	 * Re-entry guard: setSelected and doClick inside delselectButtons can run handlers that call
	 * delselectButtons again, and those nested calls return at once while this is true.
	 */
	private boolean
				bDeselectInProgress = false;

	/**
	 * Optional adjustment dialog set through setAdjustmentControl; every method that forwards to
	 * it checks it for null first.
	 */
	ImageAdjustment
				m_ImageAdjustmentDlg;

	/**
	 * Receives every forwarded SMILEDESIGN event; onSmileAction returns at once while it is null.
	 */
	ActionListener m_SmileDesignActionListener = null;

	/**
	 * IDs used as the ActionEvent ID sent to m_SmileDesignActionListener and as keys of
	 * m_SmileDesignButtonIds; BTN_SMILEDESIGN_DESELECTED is also used as a modifiers value that
	 * marks deselect events.
	 */
	public static final int BTN_SMILEDESIGN_ALIGNMENT = 100;
	public static final int BTN_SMILEDESIGN_TEETHHOLDER = 101;
	public static final int BTN_SMILEDESIGN_SMILEAREA = 102;
	public static final int BTN_SMILEDESIGN_INTRAIMAGE = 103;
	public static final int BTN_SMILEDESIGN_VIEW_SHOW = 104;
	public static final int BTN_SMILEDESIGN_VIEW_TEETHHOLDER = 105;
	public static final int BTN_SMILEDESIGN_VIEW_INTRA = 106;
	public static final int BTN_SMILEDESIGN_VIEW_SMILEAREA = 107;
	public static final int BTN_SMILEDESIGN_VIEW_DELETE = 108;
	public static final int BTN_SMILEDESIGN_CALIB = 109;
	public static final int BTN_SMILEDESIGN_DESELECTED = 110;
	public static final int BTN_SMILEDESIGN_PRINT = 111;
	public static final int BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED = 112;
	public static final int BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD = 113;
	public static final int BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR = 114;
	public static final int BTN_SMILEDESIGN_TEETH_SHAPE_OVAL = 115;
	public static final int BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR = 116;
	public static final int BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE = 117;
	public static final int BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY = 118;
	public static final int BTN_PICKCOLOR = 118;
	public static final int BTN_BEFOREAFTER = 119;
	public static final int BTN_SMILEDESIGN_STATUS_CHANGE = 200;
	public static final int BTN_TOOTH_SHADES_CHANGE = 201;
	public static final int BTN_CLONE_BRUSH = 202;

	/**
	 * Mirror of the teeth holder toggle; the teeth holder adapter flips it on a quick left click
	 * and setTeethHolderButtonState sets it from outside.
	 */
	private boolean bTeethHolderButtonState = false;
	/**
	 * One of the BTN_SMILEDESIGN_TEETH_SHAPE_* values; the teeth holder event carries it both as
	 * the onSmileAction ID and as the modifiers.
	 */
	private int m_SmileDesignCurrentTeethShape = BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;
	/**
	 * Maps BTN_* IDs to their buttons; getSmileDesignButton and isSmileDesignViewButton look them
	 * up here, so a button that was never put into this map is not found.
	 */
	public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();

	/**
	 * Slider and shade panels built by createSmileDesignButtons and stored here; this class does
	 * not add them to m_ButtonPanel.
	 */
	JPanel m_SmileDesignSliderPanel;
	JPanel m_SmileDesignSimSliderPanel;
	JPanel m_SmileDesignTeethShadesPanel;
	/**
	 * Shade picker whose change listener forwards color choices and switches color picking on the
	 * controls.
	 */
	private ColorSelectionStripe m_SmileDesignColorSelectionStripe;
	/**
	 * Templates popup set through setSmileDesignLibrary; only the teeth holder adapter moves it
	 * and shows or hides it.
	 */
	Component m_SmileDesignTeethTemplatesComponent;



	/**
	 * Form without a SmileDesignUI, so SMILEDESIGN stays false and the standard tool set is built.
	 */
	public MainImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseIface,
			IImgOverviewListener imgOverviewListener,  IRxApplication application)
	{
		this(parentFrame, imagingProxy, baseIface, imgOverviewListener, application, null);
	}


	public MainImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseIface,
								IImgOverviewListener imgOverviewListener,  IRxApplication application, SmileDesignUI smileDesignUI) {
		super(parentFrame, imagingProxy, baseIface, imgOverviewListener, application);
		// The SmileDesignUI must be stored and SMILEDESIGN set before addToGUI, because the button
		// creation there branches on the flag.
		if (smileDesignUI!=null){
			m_SmileDesignUI = smileDesignUI;
			SMILEDESIGN = true;
		}
		// createImageControl reads m_ShowTitlePanel, m_PaintSelection and m_SetBorders, so all
		// three are set before setImageLayout is given the layout.
		m_ShowTitlePanel = true;
		m_PaintSelection = false;
		addToGUI();
		m_SetBorders = true;
		// A layout of one row holding one image; the second ImageLayout argument is passed as it
		// stands.
		int[] sizes = new int[1]; //main image should be one image
		sizes[0] = 1;
		ImageLayout layout = new ImageLayout(sizes, 2);
		setImageLayout( layout, true);
		m_MoveListener = new MoveListener();
		m_ImagePanel.addMouseListener(m_MoveListener);
		m_ImagePanel.addMouseMotionListener(m_MoveListener);

		// The new look removes the image panel border.
		if ( RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) )
		{
			m_ImagePanel.setBorder( BorderFactory.createEmptyBorder());
		}

	}//ctor



	protected void initControllers()
	{
		// One DatabaseController is shared by the STL splitter and the implant controller.
		DatabaseController dbController = new DatabaseController(m_ParentFrame, m_ImagingProxy, m_BaseProxy);

		m_STLSplitter = new STLSplitter(dbController);
		// The implant controller is made only when feature 26 or 4 is licensed; it asks for voxels
		// only when local setting 9 equals 1 and rendering is enabled, and it reports mode changes
		// back to actionModeChangePerformed.
		if(m_App.isModuleOrFeatureLicensed(26)
				|| m_App.isModuleOrFeatureLicensed(4))
		{
			m_App.getLocalSettings();
			boolean needVoxels = (CLocalSettings.getIntVal(9) == 1)
				&& m_App.isRenderingEnabled();
			m_ImplantActionControl = new ImplantActionController(m_ParentFrame, dbController, needVoxels);
			m_ImplantActionControl.addModeChangeListener(this);
		}

	}


	public STLSplitter getSTLSplitter() {
		return m_STLSplitter;
	}


	/**
	 * Reacts only to event ID 1: switching on forces annotations and measurements visible,
	 * switching off returns every control to its default mode and clears the tools through
	 * setDefaultMode; other IDs are ignored.
	 */
	public void actionModeChangePerformed(ActionStateChangeEvent event)
	{
		int modeID = event.getID();
		boolean mode = event.on();
		if( modeID == 1){
			if (mode){
				m_ShowAnnotations = true;
				setShowAnnotationsMode(true);
				setShowMeasurementsMode(true);
			}
			else {
				setDefaultMode();
			}
		}
	} // actionModeChangePerformed



	public JPanel getMainPanel(){return m_MainPanel;}


	public MoveListener getMoveListener(){return m_MoveListener;}


	/**
	 * Factory for the frame's controls. A control with a title panel gets the implant controller
	 * when licensed and the STL splitter; the close button appears only while no study layout is
	 * set.
	 */
	public ImageControl createImageControl(int row, int col){

		ImageControl ctrl = new ImageControl(m_ParentFrame, this, m_SetBorders,
				m_ShowTitlePanel, row, col, SMILEDESIGN);

		if (m_ShowTitlePanel)
		{
			if (m_App.isModuleOrFeatureLicensed(26)
					|| m_App.isModuleOrFeatureLicensed(4))
				ctrl.setActionController(m_ImplantActionControl);

			ctrl.setSTLSplitter(m_STLSplitter);
		}
		ctrl.setPaintSelection(m_PaintSelection);
		ctrl.showCloseButton(m_CStudy==null);
		ctrl.setPaintImageDate(m_PaintImageDate);
		// m_MaxRow and m_MaxCol grow to the largest row and column seen, e.g. controls at (0,0)
		// and (1,2) leave 1 and 2.
		m_MaxRow = Math.max(m_MaxRow, row);
		m_MaxCol = Math.max(m_MaxCol, col);
		return ctrl;
	}//createImageControl



	/**
	 * With nothing viewed it warns and stops; otherwise it prints the whole frame by passing a
	 * null image to the full wsPrint.
	 */
	public void wsPrint(Frame parentFrame, CLocalSettings settings, CPatient cPatient,
								IDentalRecordServices servicesIface, CUser cUser){
		LinkedList<CDecodedImage> imageList = getViewedImages(new LinkedList<CDecodedImage>());
		if (imageList==null || imageList.isEmpty()){
			JOptionPane.showMessageDialog(getMainPanel(),
					"Please open the image(s) to be printed", RxText.L_PRINT,
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		wsPrint(parentFrame, settings, null, cPatient, servicesIface, cUser);
	}


	/**
	 * Prints one page holding either the given image or, when cdImg is null, a composite of all
	 * viewed images from getFrameAsSingleImage. The page may be turned to landscape, margins come
	 * from local settings in cm, a line of patient data is added, the image is scaled and centered
	 * and a scale label goes below it. A case-history note is recorded unless printPreview returns
	 * 2.
	 */
	public void wsPrint(Frame parentFrame, CLocalSettings settings, CDecodedImage cdImg, CPatient cPatient,
			IDentalRecordServices servicesIface, CUser cUser){

		// Asks the runtime for finalization and garbage collection before large bitmaps are built;
		// the same pair runs again after rescaling below.
		Runtime.getRuntime().runFinalization();
		Runtime.getRuntime().gc();

		// The printer page supplies the paper size; its format is changed and written back with
		// setPageFormat, and it is read again after the orientation change so the margins below
		// are set on the rotated format.
		PFDocument pfDoc = new PFDocument();
		PFPage printerPage = pfDoc.getPrinterPage();
		pfDoc.addPage(printerPage);
		PFPageFormat pageFormat = printerPage.getPageFormat();
		PFSize pageSize = pageFormat.getPageSize();


		PFUnit pHeight = pageSize.getHeight();
		PFUnit pWidth = pageSize.getWidth();

		// The image types of the viewed images decide landscape and the intraoral scale;
		// numImgTypes equal to 1 in the checks below also means imgList.getFirst() has an element.
		LinkedList<CDecodedImage> imgList = getViewedImages(new LinkedList<CDecodedImage>());
		int numImgTypes = CDecodedImage.getNumImageTypes(imgList);
		boolean hasMargins = false;
		// Orientation logic only runs on a portrait page. A single panoramic image or any study
		// layout asks for landscape; local setting 74 then overrides it: 2 forces landscape, 1
		// forces portrait, and any other value, default -1, keeps the choice.
		if (pHeight.getUnits() > pWidth.getUnits()){ //portrait format?
			boolean setLandscape = false;
			if (numImgTypes == 1 && imgList.size() == 1 && imgList.getFirst().getImageInfo().getImageType()==CImage.TYPE_PAN){
				//single image?
				setLandscape = true;
			}
			if (setLandscape == false && m_CStudy != null){
				//study template?
				setLandscape = true;
			}
			int selectedOrientation = CLocalSettings.getIntVal(74, -1);
			if (selectedOrientation == 2){
				setLandscape = true;
			}
			else if (selectedOrientation == 1){
				setLandscape = false;
			}
			if (setLandscape){
				pageFormat.setPageOrientation(1);
				printerPage.setPageFormat(pageFormat);
				pageFormat = printerPage.getPageFormat();
			}
		}

		//Page margins: translate cm => PFInchUnits

		double topMarginCm = settings.getDoubleValue(72, -1.0);
		// Each margin setting (72 top, 73 bottom, 70 left, 71 right) is used only when above zero,
		// so the default -1.0 keeps the printer margin; 2.54 cm becomes one inch through the
		// conversion to points.
		if (topMarginCm > 0.0){
			PFInchUnit topUnit = new PFInchUnit();
			topUnit.setPoints(new PFCmUnit(topMarginCm).getPoints());
			pageFormat.setTopMargin(topUnit);
			hasMargins = true;
		}
		double bottomMarginCm = settings.getDoubleValue(73, -1.0);
		if (bottomMarginCm > 0.0){
			PFInchUnit bottomUnit = new PFInchUnit();
			bottomUnit.setPoints(new PFCmUnit(bottomMarginCm).getPoints());
			pageFormat.setBottomMargin(bottomUnit);
			hasMargins = true;
		}
		double leftMarginCm = settings.getDoubleValue(70, -1.0);
		if (leftMarginCm > 0.0){
			PFInchUnit leftUnit = new PFInchUnit();
			leftUnit.setPoints(new PFCmUnit(leftMarginCm).getPoints());
			pageFormat.setLeftMargin(leftUnit);
			hasMargins = true;
		}
		double rightMarginCm = settings.getDoubleValue(71, -1.0);
		if (rightMarginCm > 0.0){
			PFInchUnit rightUnit = new PFInchUnit();
			rightUnit.setPoints(new PFCmUnit(rightMarginCm).getPoints());
			pageFormat.setRightMargin(rightUnit);
			hasMargins = true;
		}
		// The format is written back only when at least one margin changed.
		if (hasMargins){
			printerPage.setPageFormat(pageFormat);
		}

		//combined patient name, birthdate, dispid
		int nameFormat = RxSettings.getGN(51, 0);
		// Builds the info line, e.g. "<name>, DoB: <date>, ID: <id>"; the date and ID parts are
		// left out when null or empty, and name and ID use the global format settings 51 and 52.
		int idFormat = RxSettings.getGN(52, 0);
		String imgInfoString = cPatient.getName(nameFormat);
		String bDate = cPatient.getBirthDate();
		if (bDate != null && bDate.length() > 0){
			imgInfoString = imgInfoString + ", DoB: " + bDate;
		}
		String dispID = cPatient.getDispID(idFormat);
		if (dispID != null && dispID.length() > 0){
			imgInfoString = imgInfoString + ", ID: " + dispID;
		}


		// Header and footer are set on the page first; the printable area is read only afterwards.
		RomexisHeader.setRomexisHeader(printerPage, " ", true);

		RomexisHeader.setRomexisFooter(printerPage);

		PFParagraph imgInfoTextPara = new PFParagraph();
		imgInfoTextPara.setText(imgInfoString);
		printerPage.add(imgInfoTextPara);
		// The info paragraph spans the full printable width, and its text height is taken off the
		// height left for the image.
		PFUnit infoTextHeight = imgInfoTextPara.getTextHeight();
		imgInfoTextPara.setSize(new PFSize(printerPage.getPrintableAreaSize().getWidth(), infoTextHeight));
		PFSize printableAreaSize = printerPage.getPrintableAreaSize();
		PFUnit maxWidth = printableAreaSize.getWidth();
		PFUnit maxHeight = printableAreaSize.getHeight().substract(infoTextHeight);

		// Both limits are brought to inch units so they can be compared with the image size
		// computed below; values already in inches are used directly, others go through their
		// point value.
		double maxWidth_inch = 0.0;
		double maxHeight_inch = 0.0;
		if (maxWidth instanceof PFInchUnit){
			maxWidth_inch = maxWidth.getUnits();
		}
		else {
			double maxWidth_p = maxWidth.getPoints();
			PFInchUnit inchUnit = new PFInchUnit();
			inchUnit.setPoints(maxWidth_p);
			maxWidth_inch = inchUnit.getUnits();
		}
		if (maxHeight instanceof PFInchUnit){
			maxHeight_inch = maxHeight.getUnits();
		}
		else {
			double maxHeight_p = maxHeight.getPoints();
			PFInchUnit inchUnit = new PFInchUnit();
			inchUnit.setPoints(maxHeight_p);
			maxHeight_inch = inchUnit.getUnits();
		}

		// scale stays 1.0 except when every viewed image is intraoral: local setting 35 then gives
		// a percentage, e.g. 150 becomes 1.5, while 40 or less falls back to 1.0.
		double scale = 1.0;
		boolean bProportional = true;
		if (numImgTypes == 1 && imgList.getFirst().getImageInfo().getImageType()==CImage.TYPE_INTRA){
			scale = CLocalSettings.getIntVal(35, 100);  //scale in %, Default: 100%
			if (scale <= 40.0){
				scale = 1.0;
			}
			else {
				scale = scale / 100.0;
			}
		}



		// Local setting 76, default 1, above zero keeps proportional fitting; zero or below turns
		// off both the intraoral cap and the shrink-to-fit further down.
		int passToIImage = CLocalSettings.getIntVal(76, 1);
		if (passToIImage > 0){
			bProportional = true;
		}
		else {
			bProportional = false;
		}

		double ratio;

		// Composite path. targetImgRatio is the page aspect divided by the panel aspect, e.g. a
		// 7.5 by 10 inch area and a 1000 by 800 pixel panel give 0.75 times 0.8 = 0.6, which
		// getFrameAsSingleImage uses to stretch positions horizontally; a study uses the template
		// default instead.
		if (cdImg == null){
			Dimension dim = m_ImagePanel.getSize();
			double targetImgRatio = maxWidth_inch / maxHeight_inch;
			targetImgRatio *= ((double)dim.height/(double)dim.width);
			if (m_CStudy != null){
				targetImgRatio = CTemplate.getDefaultAspectRatio();
			}

			areImagesFromSameDate();
			// The coarsest pixel size of the viewed images becomes the reduction target, so finer
			// images are brought down to it in the composite; with mixed image types minTargetSize
			// is -1 and nothing is reduced.
			ratio = getMaxPixelSize_mm();
			double minTargetSize = ratio;

			if (numImgTypes > 1){
				minTargetSize = -1.0;
			}
			int winBorderSize = 0;
			int frameBorderSize = 0;
			int maxImgWidth;

			// maxImgWidth is the constant divided by the pixel size, truncated, then divided by
			// scale: a 0.1 mm pixel and scale 1 give 23, a pixel size at or below 0.001 gives 16,
			// and any result below 10 is raised to 10.
			if (ratio > 0.001){
				maxImgWidth = (int)((int)(2.3760000000000003 / ratio) / scale);
			}
			else {
				maxImgWidth = 16;
			}
			if (maxImgWidth < 10){
				maxImgWidth = 10;
			}

			// White background, borders painted, RGB forced and the print-crop choice passed on,
			// with no extra space above or below.
			BufferedImage frameImage = getFrameAsSingleImage(maxImgWidth, true, Color.WHITE, targetImgRatio, minTargetSize,
				winBorderSize, frameBorderSize, true, m_UsePrintCrop, null);
			// The composite is wrapped in a new CImage whose ImageInfo is copied from the first
			// viewed image, so the document name and the case-history note refer to that image.
			ImageInfo cName = new ImageInfo(imgList.getFirst().getImageInfo());
			CImage cImage = new CImage(cName, null);
			cdImg = new CDecodedImage(cImage);
			cdImg.setImage(frameImage);
		}
		else {
			// A given image is printed at its own default pixel size.
			ratio = cdImg.getCImage().getDefaultPixelSize_mm();
		}

		// Turns the pixel size in mm into inches per pixel (divided by 10 as cm, then through
		// points), so the _mm sizes below hold inches: a 0.1 mm pixel gives about 0.003937, and a
		// 2000 pixel wide image about 7.87.
		PFInchUnit ratioUnit = new PFInchUnit();
		ratioUnit.setPoints(new PFCmUnit(ratio / 10.0).getPoints());
		double imageRatio = ratioUnit.getUnits();
		BufferedImage bufImage = cdImg.getImage();
		double imgWidth_mm = bufImage.getWidth()*imageRatio;
		double imgHeight_mm = bufImage.getHeight()*imageRatio;

		// Enlargement applies only to intraoral sets, when scale exceeds 1 and the image already
		// fits. In proportional mode scale is capped at the fit factor: a 2 by 1.5 inch image in a
		// 7.5 by 9 area gives min(3.75, 6) = 3.75, so a wanted 1.5 stays and the size becomes 3 by
		// 2.25.
		if (numImgTypes == 1 && imgList.getFirst().getImageInfo().getImageType()==CImage.TYPE_INTRA){
            if (scale > 1.0 && imgWidth_mm < maxWidth_inch && imgHeight_mm < maxHeight_inch){
            	//scaled image fits, limit the scale to the printable area
            	final double scaleDefault = Math.min(maxWidth_inch/imgWidth_mm, maxHeight_inch/imgHeight_mm);
            	if (bProportional){
            		scale = Math.min(scaleDefault, scale);
            	}
            	imgWidth_mm = imgWidth_mm*scale;
            	imgHeight_mm = imgHeight_mm*scale;
            }
		}

		// Fit factor for the printable area; only a factor below 1 in proportional mode shrinks
		// the image, e.g. a 10 by 6 inch image in 7.5 by 10 gives min(0.75, 1.67) = 0.75, so it
		// prints at 7.5 by 4.5 and the label reads 75%.
		double newScale = Math.min(maxWidth_inch/imgWidth_mm, maxHeight_inch/imgHeight_mm);
		if (newScale < 1.0 && bProportional){
			//image larger than the printable area: shrink it
			imgWidth_mm = imgWidth_mm*newScale;
			imgHeight_mm = imgHeight_mm*newScale;
			scale = newScale;

			// The bitmap itself is resampled to the new scale so its pixel count follows the
			// smaller print size; the third argument is passed as it stands.
			bufImage = ImageTools.scaleImage(bufImage, scale, 3);
			Runtime.getRuntime().runFinalization();
			Runtime.getRuntime().gc();
		}





		// Centered in the printable area: the 7.5 by 4.5 example on a 7.5 by 10 area lands at (0,
		// 2.75).
		PFImage printImage = new PFImage();
		printImage.setBufferedImage(bufImage);
		printImage.setSize(new PFSize(new PFInchUnit(imgWidth_mm), new PFInchUnit(imgHeight_mm)));
		PFPoint imgPosition = new PFPoint(printerPage.getPrintableAreaSize().getWidth().substract(imgWidth_mm).divide(2.0),
				                          printerPage.getPrintableAreaSize().getHeight().substract(imgHeight_mm).divide(2.0));
		printImage.setPosition(imgPosition);
		printerPage.add(printImage);

		// The label shows the final scale truncated to a whole percent, formatted with Locale.US.
		String scaleString = "Scale: " + String.format(Locale.US, "%d", (int)(scale*100.0)) + "%";
		PFParagraph scaleTextPara = new PFParagraph();
		scaleTextPara.setText(scaleString);
		printerPage.add(scaleTextPara);
		PFUnit scaleTextHeight = scaleTextPara.getTextHeight();
		scaleTextPara.setSize(new PFSize(printerPage.getPrintableAreaSize().getWidth(), scaleTextHeight));
		// The label sits one text height below the image bottom, at the image's left edge.
		PFUnit scaleTextPos = imgPosition.getY().add(imgHeight_mm+scaleTextHeight.getUnits());
		scaleTextPara.setPosition(new PFPoint(imgPosition.getX(), scaleTextPos));

		// Local setting 75, default 1, shows the print dialog only when it equals 1; the page
		// dialog is always turned off.
		boolean showPrintDialog = true;
		int showPrintDlg = CLocalSettings.getIntVal(75, 1);
		if (showPrintDlg != 1){
			showPrintDialog = false;
		}
		pfDoc.setDocumentName("Image " + cdImg.getImageID());
		pfDoc.showPageDialog(false);
		pfDoc.showPrintDialog(showPrintDialog);
		int printResult = pfDoc.printPreview((Frame)(SwingUtilities.getRoot(parentFrame)));
		// Any result other than 2 records a printed-image note for the user, provided a services
		// interface was given.
		if (printResult != 2 && servicesIface != null){
			servicesIface.insertImagePrintedCaseHistoryNote(cdImg.getCImage(), cUser);
		}
	} //wsPrint


	/**
	 * Size of m_Images, or 0 while that list is null.
	 */
	public int getImageCount() {
		if(m_Images != null)
			return m_Images.size();
		else
			return 0;
	}



	/**
	 * Footer text by case: one distinct image gives its parameter string, several images of one
	 * date give the first image's date and time, and mixed dates give "min - max" of the formatted
	 * dates.
	 */
	private String getFooterString(){
		String retVal = null;
		int numImgDatasets = getNumDifferentImages();
		boolean sameDate = areImagesFromSameDate();
		if (numImgDatasets == 1){
			retVal = m_Images.getFirst().getCImage().getImageParamString();
		}
		else if (sameDate){
			retVal = m_Images.getFirst().getCImage().getImageDateTime();
		}
		else {
			String minDate = getMinImageDate();
			String maxDate = getMaxImageDate();
			retVal = minDate + " - " + maxDate;
		}
		return retVal;
	}



	/**
	 * With nothing viewed it warns, with a title chosen by bIPhone; otherwise it hands the viewed
	 * images, the study and this frame to the storage dialog and empties the local list once
	 * setVisible returns.
	 */
	public void dicomStorage(IRxApplication application,
			CDicomAe dcoTo, String stylesheetName, CPatient cPatient, boolean bIPhone){
		LinkedList<CDecodedImage> imageList = new LinkedList<CDecodedImage>();
		getViewedImages(imageList);
		if (imageList==null || imageList.isEmpty()){
			JOptionPane.showMessageDialog(getMainPanel(), ResImg.E_DICOM_STORAGE_OPEN_IMAGES,
					bIPhone == true ? ResImg.L_SEND_TO_IPHONE : ResImg.L_DICOM_STORAGE, JOptionPane.WARNING_MESSAGE);
			return;
		}
		DicomStorageDlg dicomDlg = new DicomStorageDlg(application, m_ImagingProxy, m_ImagePanel,
				cPatient, m_CUser, dcoTo, stylesheetName, imageList, m_CStudy, bIPhone, this);
		dicomDlg.setVisible(true);

		imageList.clear();
		imageList = null;
	}// dicomStorage



 	/**
 	 * Largest default pixel size among the viewed images, skipping null entries; 0 when none is
 	 * viewed. E.g. 0.1 and 0.076 give 0.1.
 	 */
 	protected double getMaxPixelSize_mm()
 	{
    	LinkedList<CDecodedImage> imageList = new LinkedList<CDecodedImage>();
    	getViewedImages(imageList);

    	double ret = 0;
    	double size_mm;

    	for (CDecodedImage decImage : imageList)
		{
    		if (decImage==null) continue;
    		size_mm = decImage.getCImage().getDefaultPixelSize_mm();
    		if (size_mm>ret) ret = size_mm;
    	}
    	imageList.clear();
    	imageList=null;

    	return ret;
    }//getMaxPixelSize_mm

	/**
	 * Compares each viewed image's date serial with the first one and stops at the first
	 * difference. At least one image must be viewed, since getFirst throws NoSuchElementException
	 * on an empty list.
	 */
	private boolean areImagesFromSameDate(){
		LinkedList<CDecodedImage> dImages = new LinkedList<CDecodedImage>();
		getViewedImages(dImages);
		if (dImages == null) return false;
		CDecodedImage cdImage;
		int dateSerial = dImages.getFirst().getCImage().getImageInfo().getImageDate();
		boolean sameDate = true;
		for(CDecodedImage image : dImages){
			cdImage = image;
			int serial = cdImage.getCImage().getImageInfo().getImageDate();
			if (serial != dateSerial){
				sameDate = false;
				break;
			}
		}
		dImages.clear();
		dImages = null;
		return sameDate;
	}


	/**
	 * Smallest date serial of the viewed images, formatted; the same non-empty precondition as in
	 * areImagesFromSameDate applies.
	 */
	private String getMinImageDate(){
		LinkedList<CDecodedImage> dImages = new LinkedList<CDecodedImage>();
		getViewedImages(dImages);
		if (dImages == null) return "";
		CDecodedImage cdImage;
		int dateSerial = dImages.getFirst().getCImage().getImageInfo().getImageDate();
		for(CDecodedImage image : dImages){
			cdImage = image;
			int serial = cdImage.getCImage().getImageInfo().getImageDate();
			if (serial < dateSerial){
				dateSerial = serial;
			}
		}
		dImages.clear();
		dImages = null;
		return RxTimeTools.formatDate(dateSerial);
	}


	/**
	 * Largest date serial of the viewed images, formatted; it mirrors getMinImageDate.
	 */
	private String getMaxImageDate(){
		LinkedList<CDecodedImage> dImages = new LinkedList<CDecodedImage>();
		getViewedImages(dImages);
		if (dImages == null) return "";
		CDecodedImage cdImage;
		int dateSerial = dImages.getFirst().getCImage().getImageInfo().getImageDate();
		for(CDecodedImage image : dImages){
			cdImage = image;
			int serial = cdImage.getCImage().getImageInfo().getImageDate();
			if (serial > dateSerial){
				dateSerial = serial;
			}
		}
		dImages.clear();
		dImages = null;
		return RxTimeTools.formatDate(dateSerial);
	}


	/**
	 * Counts distinct image IDs among the viewed images: 0 for none and 1 for one. Otherwise each
	 * new ID is stored once, e.g. 7, 7, 9 leave {7, 9, 0} and give 2; only positive stored IDs are
	 * counted.
	 */
	private int getNumDifferentImages(){
		LinkedList<CDecodedImage> dImages = new LinkedList<CDecodedImage>();
		getViewedImages(dImages);
		if (dImages == null || dImages.isEmpty()) return 0;
		if (dImages.size() == 1) return 1;
		int[] ids = new int[dImages.size()]; //init set to '0'
		CDecodedImage cdImage;
		int iCount = 0;
		for(CDecodedImage image : dImages){
			cdImage = image;
			boolean exists = false;
			int imgID = cdImage.getImageID();
			for (int i=0; i < ids.length; i++){
				if (imgID == ids[i]){
					exists = true;
					break;
				}
			}
			if (exists == false){
				ids[iCount++] = imgID;
			}
		}
		iCount = 0;
		for (int i=0; i < ids.length; i++){
			if (ids[i] > 0) iCount++;
		}
		return iCount;
	}



	/**
	 * Exports the one viewed image with annotations, measurements and implants to the temp
	 * directory and starts the program of lt on it. Zero or several viewed images stop with a
	 * warning, a null export path stops without a message, and a start failure is logged and
	 * shown.
	 */
	public void launchApplication(LaunchTarget lt, Component source, CPatient cPatient){
		LinkedList<CDecodedImage> imageList = new LinkedList<CDecodedImage>();
		getViewedImages(imageList);
		if (imageList==null || imageList.isEmpty()){
			JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_OPEN_IMAGES, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			return;
		}
		else if (imageList.size() > 1){
			JOptionPane.showMessageDialog(source, ResImg.E_LAUNCH_ONLY_SINGLE, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
			return;
		}

		CDecodedImage cdImg = imageList.getFirst();
		CPerson cPerson = null;

		//init new imageView with all necessary annotations/implants
		CImage cImage = cdImg.getCImage();
		LinkedList<CImplant> implants = cImage.getImplants();
		ImageView imageView = new ImageView(cdImg);
		imageView.setShowAnnotationsMode(true);
		imageView.setShowMeasurementsMode(true);

		// Implant outlines are built only when the image has implants: deleted ones are skipped,
		// each shape is scaled by the image's calibration scale and gets voxel bytes from the STL
		// splitter when its implant has a source file.
		if (implants.size() > 0)
		{
			Vector<ImplantShape2D> Implants = new Vector<ImplantShape2D>();

			double display_scale = cImage.getCalibScale();

			if (implants != null){
				for (CImplant implant : implants){
					if (implant.isDeleted()){
						continue;
					}
					ImplantShape2D shape = new ImplantShape2D(implant, display_scale);
					String fname = implant.getImplant().getSourceFile();
					if(fname != null)
					{
						byte[] byteArr = m_STLSplitter.getVoxelBytes(fname);
						shape.setVoxelBytes(byteArr);
					}
					Implants.add(shape);
				}
			}
			imageView.updateImplants(Implants);
		}

		// Export at display resolution with annotations kept, to a file named after the image ID
		// in the image's own format.
		boolean excludeAnno = false;
		boolean sourceResolution = false;
		int pixelSize = 1;
		int fileInfo = 1;
		String filePath = ImgExporter.exportImage(source, FileTools.getTempDir(),
				Integer.toString(cImage.getImageID()), cdImg, pixelSize, fileInfo, 0,
				sourceResolution, cdImg.getImageInfo().getImageFormat(), m_ImagingProxy,
				excludeAnno, false, false, cPatient, cPerson, imageView, false);


		imageList.clear();
		imageList = null;
		if (filePath == null){
			return;
		}

		//quote paths containing blanks
		if (filePath.indexOf(' ') > 0){
			// A path with a blank after its first character is wrapped in double quotes unless it
			// already starts with one, e.g. C:\My Images\5.png becomes "C:\My Images\5.png".
			boolean addQuotes = true;
			final String token = "\"";
			if (filePath.charAt(0) == token.charAt(0)){
				addQuotes = false;
			}
			if (addQuotes){
				filePath = token + filePath + token;
			}
		}

		// The target's command-line template is filled with patient data and the file path; the
		// program path then goes in front as the first element, because ProcessBuilder takes the
		// executable first.
		LinkedList<String> cmdLine = CommandLine.formatCommandLineAsList(
				lt.getCommandLine(), m_CPatient, filePath, null);
		try{
			cmdLine.add(0, lt.getPath());
			// The process is started and left running; nothing waits for it or reads its output.
			ProcessBuilder pb = new ProcessBuilder(cmdLine);
			@SuppressWarnings("unused")
			final Process p = pb.start();
		}
		catch (Throwable t){
			String errMsg = "Failed to launch " + lt.getName() + "\n" +
					lt.getPath() + "\n" + "Command Line: " + cmdLine + "\n" + t;
			RxLogWriter.writeLogMsg(errMsg, false);
			JOptionPane.showMessageDialog(source, errMsg,
					ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
		}

	}//launchApplication



	/**
	 * Screen-like composite: no width limit, no borders or background fill, ratio 1, no reduction,
	 * no extra space, the views' own image type, display images and each view's annotation modes.
	 */
	public BufferedImage getFrameAsSingleImage(){
		return this.getFrameAsSingleImage(-1, false, null, 1.0, -1.0, 0,0, false, false, null);
	}

	/**
	 * Returns all displayed images combined into one image
	 * @param bkColor - target background color, null: no fill
	 * @param targetImgRatio - horizontal scaling of the image positions and widths
	 * @param minSrcPixelBytes - pixel size in mm the images are reduced to, <= 0.0: no reduction
	 * @param topSpace - additional space above the images
	 * @param bottomSpace - additional space below the images
	 * @param alwaysStandardType - always create an RGB image
	 * @param print - use the crop images instead of the display images
	 * @param showAnnos - null: annotation modes of the views, otherwise forced mode
	 * @return BufferedImage all images compound as one image
	 */
	public BufferedImage getFrameAsSingleImage(int displayPixels,
										boolean paintBorders, Color bkColor,
										double targetImgRatio,
										double minSrcPixelBytes,
										int topSpace, int bottomSpace,
										boolean alwaysStandardType,
										boolean print,
										Boolean showAnnos){

		//get current digital image size and pos of current imageframe
		Dimension frameSize = m_ImagePanel.getSize();
		// Works in three passes over m_ImageControls that must skip the same controls (those
		// without a view image), because imgRect and bImg are filled by position. Pass one finds
		// the common display-to-source scale, pass two renders each view and aligns it in its
		// scaled cell, pass three draws everything into one canvas. getLocationOnScreen requires
		// the panel to be showing.
		Point panelStartPos = m_ImagePanel.getLocationOnScreen();

		Rectangle[] imgRect = new Rectangle[m_ImageControls.size()];
		BufferedImage[] bImg = new BufferedImage[m_ImageControls.size()];

		double minRatio = 1.0;
		boolean rgbImage = false;
		if (alwaysStandardType){
			rgbImage = true;
		}
		int imgNum = 0;
		for (ImageControl imgCtrl : m_ImageControls){
			ImageView  imgView = imgCtrl.getImageView();
			CDecodedImage dImage = null;
			if (imgView == null || (dImage = imgView.getViewImage()) == null){
				continue;
			}
			//init image rectangle size and position from input values
			Point p = new Point(imgCtrl.getLocationOnScreen());
			// Cell rectangles are taken relative to the panel, stretched horizontally by
			// targetImgRatio and shrunk by a 2-pixel border on each side.
			p.x = p.x - panelStartPos.x;
			p.y = p.y - panelStartPos.y;

			p.x  = (int)(p.x*targetImgRatio);
			Dimension imgSize = new Dimension(imgCtrl.getSize());
			imgSize.width = (int)(imgSize.width*targetImgRatio);
			p.x += 2; //< start painting with border
			p.y += 2;
			imgSize.width -= 4; //remove sizes of border
			imgSize.height -= 4;
			imgRect[imgNum++] = new Rectangle(p.x,p.y, imgSize.width,imgSize.height);

			BufferedImage b;
			// The print flag selects the crop image over the display image.
			if (print){
				b = dImage.getCropImage(false);
			}
			else {
				b = dImage.getDisplayImage(false);
			}
			double w = b.getWidth();
			double h = b.getHeight();

			double aRatio = -1.0;

			//check if bimage must be resized to give a comparable view for overlay
			if (minSrcPixelBytes > 0.0){ //size should be reduced to target minimum ratio
				// With a reduction target, finer images are measured as if scaled down: a 0.05 mm
				// image with target 0.1 gets factor 0.5, so 2000 by 1000 counts as 1000 by 500.
				// Pixel sizes of 0 or less, coarser images and factors at or below 0.001 keep the
				// full size.
				double srcRatio = dImage.getCImage().getPixelSize_mm();
				if (srcRatio > 0.0){
					if (srcRatio < minSrcPixelBytes){
						aRatio = srcRatio / minSrcPixelBytes;
						if (aRatio > 0.001){
							w = (int) (w * aRatio);
							h = (int) (h * aRatio);
						}
					}
				}
			}
			//minimum ratio out of all ratios is selected
			double lRatio = Math.min( (imgSize.width/w), (imgSize.height/h) );
			// The smallest cell-to-image ratio below 1.0 wins, and since minRatio starts at 1.0
			// the composite is never smaller than the display; e.g. a 500 by 400 cell showing 2000
			// by 1000 gives min(0.25, 0.4) = 0.25.
			if (lRatio > 0.0 && lRatio < minRatio){
				minRatio = lRatio;
			}
			// One RGB view makes the whole composite RGB; otherwise it stays gray unless RGB is
			// forced.
			if (!rgbImage){
				if (imgView.isRGBImage()){
					rgbImage = true;
				}
			}
		}

		//rescale position computed from current displayed sizes
		double scaleRatio = (1.0/minRatio);
		// scaleRatio blows the cells up to source resolution, e.g. 1 / 0.25 = 4 turns the 500 by
		// 400 cell into 2000 by 1600; the two 4095 values are large seeds for the minimum of the
		// image origins.
		int minStartPosX = 4095;
		int minStartPosY = 4095;
		int maxRightBottomX = 0;
		int maxRightBottomY = 0;

		//next get all Images for alignment positions (LEFT, RIGHT, CENTER cases)
		imgNum = 0;
		for (ImageControl imgCtrl : m_ImageControls){
			ImageView  imgView = imgCtrl.getImageView();
			CDecodedImage dImage = null;
			if (imgView == null || (dImage = imgView.getViewImage()) == null){
				continue;
			}

			Rectangle rect = imgRect[imgNum];

			rect.x = (int)(scaleRatio * rect.x);
			rect.y = (int)(scaleRatio * rect.y);
			rect.width = (int)(scaleRatio * rect.width);
			rect.height = (int)(scaleRatio * rect.height);


			int xAlignmentID = imgView.getAlignmentX();
			int yAlignmentID = imgView.getAlignmentY();


			// A fresh view of the same image carries the annotation settings, so the on-screen
			// view is left unchanged; a non-null showAnnos forces both annotation and measurement
			// display.
			ImageView copy = new ImageView(dImage);
			if (showAnnos == null)
			{
				copy.setShowAnnotationsMode(imgView.getShowAnnotationsMode());
				copy.setShowMeasurementsMode(imgView.getShowMeasurementsMode());
			}
			else
			{
				copy.setShowAnnotationsMode(showAnnos.booleanValue());
				copy.setShowMeasurementsMode(showAnnos.booleanValue());
			}

			copy.updateImplants(imgView.getImplants());

			// Paints the image with its annotations and implants at the reduction target, with a
			// font size scaled for the image.
			BufferedImage printImg = ImagePaintTools.getPaintedImage(
					dImage, copy, minSrcPixelBytes, ImagePaintTools.getScaledFontSize(dImage),
							paintBorders, print, false, false);



			bImg[imgNum] = printImg;
			imgNum += 1;


			int xOffset = 0;
			int yOffset = 0;
			int imgWidth = bImg[imgNum-1].getWidth();
			int imgHeight = bImg[imgNum-1].getHeight();

			// Alignment only matters when the cell is larger than the rendered image: 1 keeps it
			// at the left or top, 2 at the right or bottom, anything else centers it, e.g. a 1000
			// high image centered in a 1600 high cell gets an offset of 300.
			if(rect.width > imgWidth)
			{
				if(xAlignmentID == 1)
				{
					xOffset = 0;
				}
				else if(xAlignmentID == 2)
				{
					xOffset = rect.width - imgWidth;
				}
				else
				{
					xOffset = (rect.width - imgWidth) / 2;
				}
			}

			if(rect.height > imgHeight)
			{
				if(yAlignmentID == 1)
				{
					yOffset = 0;
				}
				else if(yAlignmentID == 2)
				{
					yOffset = rect.height - imgHeight;
				}
				else
				{
					yOffset = (rect.height - imgHeight) / 2;
				}
			}

			rect.x += xOffset;
			rect.y += yOffset;

			// Bounding box of all placed images, used for the canvas size and as the origin shift
			// in the last pass.
			if (rect.x < minStartPosX){
				minStartPosX = rect.x;
			}
			if (rect.y < minStartPosY){
				minStartPosY = rect.y;
			}
			int imgEndX = rect.x + bImg[imgNum-1].getWidth();
			if (imgEndX > maxRightBottomX){
				maxRightBottomX = imgEndX;
			}
			int imgEndY = rect.y + bImg[imgNum-1].getHeight();
			if (imgEndY > maxRightBottomY){
				maxRightBottomY = imgEndY;
			}
		}


		//its allowed to use only this size:
		int imgWidth = (int)(frameSize.width * targetImgRatio * scaleRatio);
		// imgWidth cancels out: newX works out to the bounding box width, maxRightBottomX minus
		// minStartPosX, plus 4.
		int imgHeight = (int)(frameSize.height * scaleRatio);

		int enlargeX = imgWidth - (maxRightBottomX - minStartPosX);
		int enlargeY = imgHeight - (maxRightBottomY - minStartPosY);
		int newX = imgWidth - enlargeX;
		int newY = imgHeight - enlargeY;
		newX += 4;
		// Height is the bounding box height plus topSpace, bottomSpace and 4, raised to an even
		// number, e.g. 1601 becomes 1602.
		int paintOffsetY = topSpace + bottomSpace;
		int yMod2 = (newY+paintOffsetY+4);
		if (yMod2 % 2 != 0){
			yMod2++;
		}
		int imgType = BufferedImage.TYPE_BYTE_GRAY;
		if (rgbImage){
			imgType = BufferedImage.TYPE_INT_RGB;
		}
		BufferedImage retImage = new BufferedImage(newX, yMod2, imgType);

		Graphics2D gr = retImage.createGraphics();
		// With a null background the canvas keeps the zero pixels of a new BufferedImage, which
		// are black for both image types used here.
		if (bkColor != null){
			gr.setBackground(bkColor);
			gr.fillRect(0, 0, newX, yMod2);
		}
		imgNum = 0;
		for (ImageControl imgCtrl : m_ImageControls){
			ImageView  imgView = imgCtrl.getImageView();
			CDecodedImage dImage = null;
			if (imgView == null || (dImage = imgView.getViewImage()) == null){
				continue;
			}


			// Images are shifted so the bounding box starts at the canvas origin and then moved
			// down by topSpace; the bottomSpace rows stay empty at the bottom.
			Rectangle rect = imgRect[imgNum];
			rect.x -= minStartPosX;
			rect.y -= minStartPosY;
			rect.y += topSpace;

			BufferedImage b = bImg[imgNum++];

			System.out.println("MainImageFrame:getFrameAsSingleImage:painting:"+imgCtrl.getImageView().getCImage().getImageID()+":"+rect.x+":"+rect.y);
			gr.drawImage(b, rect.x, rect.y, null);
		}
		gr.dispose();

		//return result
		return retImage;
	} //getFrameAsSingleImage

	/**
	 * Builds the tool bar: buttons first, then one titled section per group. The measurement
	 * section exists only outside SMILEDESIGN, and the implant section only when feature 26 or 4
	 * is licensed.
	 */
	private void addToGUI() {

		createViewButtons();

		createAnnotationButtons();

		m_ButtonPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );

		// Two buttons per row, three in small-height mode.
		int btns=2;
		if (UITools.isInSmallYMode()) btns=3;

		RomexisToolBar.registerMainToolBar(m_ButtonPanel, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, ResBase.L_TOOLBAR_2DIMAGING_VERTICAL);

		JPanel panel;

		panel = PanelFactory.createEmptyPanel(1);
		panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		UITools.addButtonsToPanel(panel, m_ZoomingButtons, btns);
		m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ZoomingButtons, btns,
				RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S1));
		m_ButtonPanel.add( Box.createRigidArea( new Dimension(0,2 ) ) );

		JPanel panel2;
		panel2 = PanelFactory.createEmptyPanel(1);
		panel2.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		if (!SMILEDESIGN){
			UITools.addButtonsToPanel(panel2, m_MeasurementButtons, btns);
			m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2, m_MeasurementButtons, btns,
					RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S2));
			m_ButtonPanel.add( Box.createRigidArea( new Dimension(0,2) ) );
		}

		JPanel panel3 = PanelFactory.createEmptyPanel(1);
		panel3.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		//Delete key and Alt+P intracam shortcut
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher(){
			// Dispatcher registered with the current KeyboardFocusManager, so it sees key events
			// before the focused component; returning true consumes the event.
			public boolean dispatchKeyEvent(KeyEvent e)
			{
				// Delete acts only while the main panel is showing, so other screens keep the key;
				// it runs onDeleteSelected without a button.
				if (e.getKeyCode()==KeyEvent.VK_DELETE && e.getID()==KeyEvent.KEY_PRESSED
						&& m_MainPanel.isShowing())
				{
					onDeleteSelected(null);
					return true;
				}
				else if ( (e.getID()==KeyEvent.KEY_RELEASED) && (e.getKeyCode()==KeyEvent.VK_ALT) )
				{
					bIsAltPressed = false;
				}
				// Alt press and release keep bIsAltPressed current; the Alt press itself is not
				// consumed.
				if ( (e.getID()==KeyEvent.KEY_PRESSED) && (e.getKeyCode()==KeyEvent.VK_ALT) )
				{
					bIsAltPressed = true;
				}
				//Alt+P:
				else if ( (e.getID()==KeyEvent.KEY_PRESSED) && (bIsAltPressed)
						&& (e.getKeyCode()==KeyEvent.VK_P) && (m_App != null) )
				{
					// Alt+P is handled only in an XRayModule: capture starts unless
					// m_IntraCamActive is set, a synthetic P release is then sent, and the key is
					// consumed either way. In any other module the event passes on.
					IRxModule irm = m_App.getCurrentModule();
					if (irm != null)
					{
					    if (irm instanceof XRayModule)
					    {
					        try
					        {
					        	XRayModule xrm = (XRayModule)irm;
					        	if (!xrm.m_IntraCamActive)
					        	{
							    	xrm.onCaptureCam();
							        try
									{
									  Robot robot = new Robot();
									  robot.keyRelease(KeyEvent.VK_P);
									}
									catch(AWTException ae)
									{
									  ae.printStackTrace();
									}
					        	}
					        	else
					        		System.out.println("(DEBUG) IntraCam process still running (m_IntraCamActive)!");
						    }
						    catch(Exception ex)
						    {
						    	System.out.println("(DEBUG) could not open IntraCam dialog!");
						    }
						    return true;
					    }
					    else
					    	return false;
					}
				}
				return false;
			}
		});

		// In SMILEDESIGN the drawing section also holds the measurement buttons, so its title
		// names both groups.
		String groupTitle = ResImg.L_TB_V_G3;
		if (SMILEDESIGN){
			groupTitle = ResImg.L_TB_V_G3 + " & " + ResImg.L_TB_V_G2;
		}

		UITools.addButtonsToPanel(panel3, m_DrawingButtons, btns);
		m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(groupTitle, m_DrawingButtons, btns,
				RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S3));


		if (m_App.isModuleOrFeatureLicensed(26)
			|| m_App.isModuleOrFeatureLicensed(4))
		{
			JPanel panel4 = PanelFactory.createEmptyPanel(1);
			panel4.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
			UITools.addButtonsToPanel(panel4, m_ImplantButtons, btns);
			m_ButtonPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4, m_ImplantButtons, btns,
					RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_2DIMAGING_VERTICAL_S4));
		}

		m_ButtonPanel.add( Box.createVerticalGlue() );


		m_ButtonPanel.setOpaque(false);

		//buttons go to the side button panel of the XRayModule
		if (m_ImgOverviewListener instanceof XRayModule)
		{
			// In the old look inside an XRayModule the bar goes into that module's side panel, and
			// in the new look it is not added here; other hosts get it on the east side of the
			// main panel.
			if ( !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) )
			{
					((XRayModule)m_ImgOverviewListener).getSideButtonPanel().add(m_ButtonPanel);
			}
		}
		//otherwise on the right side
		else
		{
			m_MainPanel.add(m_ButtonPanel, BorderLayout.EAST);
		}

	}

	private void createViewButtons()
	{
		// vb puts a button into m_ViewButtons so choosing another tool clears it; the before/after
		// button gets vbf (false) and stays out.
		final boolean vb = true; //viewButton
		boolean vbf = false;

		if (SMILEDESIGN)
		{
			 addButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e)
					{
							m_SmileDesignUI.onBeforeAfter();
					}
				}, ResImg.loadIcon("i_beforeafter.png"),
				ResImg.loadIcon("i_beforeafter_s.png"),
				ResImg.loadIcon("i_beforeafter_h.png"),
				ResImg.TIP_BEFORE_AFTER,
				m_ZoomingButtons, vbf);
		}

		// Zoom fit, actual and uniform are push buttons, so they act on each click and hold no
		// selection, although they are still listed in m_ViewButtons.
		addButton( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onZoomFit();
			}
		}, ResImg.loadIcon("i_zoom_to_fit.png"),
		   ResImg.loadIcon("i_zoom_to_fit_s.png"),
		   ResImg.loadIcon("i_zoom_to_fit_h.png"),
		   ResImg.L_ZOOM_TO_FIT,
		   m_ZoomingButtons, vb);

		// Zoom actual, uniform, magnifier and ROI exist only outside SMILEDESIGN, overview only
		// there and in the old look; pan is always created and contrast in SMILEDESIGN or the old
		// look.
		if (!SMILEDESIGN){
			addButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onZoomActual();
				}
			}, ResImg.loadIcon("i_zoom_actual.png"),
			   ResImg.loadIcon("i_zoom_actual_s.png"),
			   ResImg.loadIcon("i_zoom_actual_h.png"),
			   ResImg.L_ZOOM_ACTUAL,
			   m_ZoomingButtons, vb);

			addButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onZoomUniform();
				}
			}, ResImg.loadIcon("i_zoom_uniform.png"),
			   ResImg.loadIcon("i_zoom_uniform.png"),
			   ResImg.loadIcon("i_zoom_uniform_h.png"),
			   ResImg.L_ZOOM_UNIFORM,
			   m_ZoomingButtons, vb);

			addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onMagnifierMode(e);
				}
			}, ResImg.loadIcon("i_magnifier.png"),
			   ResImg.loadIcon("i_magnifier_s.png"),
			   ResImg.loadIcon("i_magnifier_h.png"),
			   ResImg.L_MAGNIFIER,
			   m_ZoomingButtons, vb);
			if( !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) )
			{
				m_OverviewButton = addToggleButton( new AbstractAction() {
						public void actionPerformed(ActionEvent e) {
							onShowOverviewMode(e);
					}
				}, ResImg.loadIcon("i_show_overview.png"),
				   ResImg.loadIcon("i_show_overview_s.png"),
				   ResImg.loadIcon("i_show_overview_h.png"),
				   ResImg.TIP_SHOW_OVERVIEW,
				   m_ZoomingButtons, vb);
			}
		}

		m_ButtonPanMode = addToggleButton( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPanMode(e);
			}
		}, ResImg.loadIcon("i_pan.png"),
		   ResImg.loadIcon("i_pan_s.png"),
		   ResImg.loadIcon("i_pan_h.png"),
		   ResImg.L_PAN,
		   m_ZoomingButtons, vb);

		if (SMILEDESIGN || !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK)){
			addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onAdjustContrastMode(e);
				}
			}, ResImg.loadIcon("i_adjust_contrast.png"),
			   ResImg.loadIcon("i_adjust_contrast_s.png"),
			   ResImg.loadIcon("i_adjust_contrast_h.png"),
			   ResImg.TIP_ADJUST_CONTRAST,
			   m_ZoomingButtons, vb);
		}

		if (!SMILEDESIGN){
			m_AdjustROIsButton = addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onAdjustROIs(e);
				}
			}, ResImg.loadIcon("icon_roi.png"),
			   ResImg.loadIcon("icon_roi_s.png"),
			   ResImg.loadIcon("icon_roi_h.png"),
			   ResImg.TIP_ADJUST_ROI,
			   m_ZoomingButtons, vb);
		}

	}


	/**
	 * Measurement and drawing tools. Each drawing button passes a fixed mode number to onDrawMode;
	 * the show-annotations and show-measurements toggles are not view buttons, so switching tools
	 * never clears them. In SMILEDESIGN the measurement buttons are moved into the drawing group
	 * at the end.
	 */
	private void createAnnotationButtons()
	{
		final boolean vb = true; //viewButton

		if (!SMILEDESIGN){
			addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onCalibrationMode(e);
				}
			}, ResImg.loadIcon("i_measure_calib.png"),
			   ResImg.loadIcon("i_measure_calib_s.png"),
			   ResImg.loadIcon("i_measure_calib_h.png"),
			   ResImg.TIP_MEASURE_CALIB,
			   m_MeasurementButtons, vb);
		}

		addToggleButton( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureAngleMode(e);
			}
		}, ResImg.loadIcon("i_measure_angle.png"),
		   ResImg.loadIcon("i_measure_angle_s.png"),
		   ResImg.loadIcon("i_measure_angle_h.png"),
		   ResImg.TIP_MEASURE_ANGLE,
		   m_MeasurementButtons, vb);

		// The length button keeps its last popup choice in m_PolyMeasure, and the corner popup
		// changes its icon to match.
		final AbstractButton dbutton = addToggleButton( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onMeasureLengthMode(e);
			}
		}, ResImg.loadIcon("i_measure_length.png"),
		   ResImg.loadIcon("i_measure_length_s.png"),
		   ResImg.loadIcon("i_measure_length_h.png"),
		   ResImg.TIP_MEASURE_LENGTH,
		   m_MeasurementButtons, vb);

		//popup on long press or click into the button corner: length or polyline measurement
		@SuppressWarnings("serial")
		class CornerPopupMenuAdapter extends MouseAdapter
		{
			/**
			 * Time of the last press on the button.
			 */
			long down;
			public void mousePressed(MouseEvent e)
			{
				down = e.getWhen();
			}
			public void mouseReleased(MouseEvent e)
			{
				// A release within 500 ms of the press and within 25 pixels of the left or top
				// edge counts as a plain click and opens nothing; a longer press, or a quick click
				// with both coordinates above 25, opens the popup at (25, 25). E.g. a quick click
				// at (10, 40) is plain, one at (30, 30) opens the menu.
				if (e.getWhen()-down <= 500 && (e.getX() <= 25 || e.getY() <= 25)) return;
				JPopupMenu popup = new JPopupMenu();

				JMenuItem menuItem = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(
						ResImg.loadIcon("i_measure_length.png")));
				menuItem.addActionListener(new ActionListener()
				{
				    public void actionPerformed(ActionEvent e)
				    {
				    	// Deferred with invokeLater so the popup's own event finishes before the
				    	// mode changes; m_PolyMeasure is set first because onMeasureLengthMode
				    	// hands it to each control.
				    	SwingUtilities.invokeLater(new Runnable()
				    		{
				    		public void run()
				    			{
				    	    	    dbutton.setSelected(true);
				    	    	    dbutton.setIcon(ResImg.loadIcon("i_measure_length.png"));
				    	    	    m_PolyMeasure = false;
				    	            onMeasureLengthMode(new ActionEvent(dbutton, e.getID(), dbutton.getActionCommand()));
				    			}
				    		});
				    }
				});
				popup.add(menuItem);
				menuItem = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(
						ResImg.loadIcon("i_measure_length_polyline.png")));
				menuItem.addActionListener(new ActionListener()
				{
				    public void actionPerformed(ActionEvent e)
				    {
				    	SwingUtilities.invokeLater(new Runnable()
				    		{
				    		public void run()
				    			{
		    	    	    		dbutton.setSelected(true);
		    	    	    		dbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline.png"));
		    	    	    		m_PolyMeasure = true;
		    	            		onMeasureLengthMode(new ActionEvent(dbutton, e.getID(), dbutton.getActionCommand()));
				    			}
				    		});
				    }
				});
				popup.add(menuItem);

				popup.show((Component)e.getSource(), 25, 25);
			}
		}


		// The adapter is stored as a client property of the button, not registered as a mouse
		// listener here.
		dbutton.putClientProperty("Romexis.cornerMenu", new CornerPopupMenuAdapter());

		if (!SMILEDESIGN){
			addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onMeasureProfileMode(e);
				}
			},ResImg.loadIcon("i_measure_profile.png"),
			  ResImg.loadIcon("i_measure_profile_s.png"),
			  ResImg.loadIcon("i_measure_profile_h.png"),
			  ResImg.TIP_MEASURE_PROFILE,
			  m_MeasurementButtons, vb);

			addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onShowHistogramMode(e);
				}
			}, ResImg.loadIcon("i_measure_histogram.png"),
			   ResImg.loadIcon("i_measure_histogram_s.png"),
			   ResImg.loadIcon("i_measure_histogram_h.png"),
			   ResImg.TIP_MEASURE_HISTOGRAM,
			   m_MeasurementButtons, vb);
		}


		final AbstractButton dlButton = addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Reads m_PolyLine at click time, so a plain click repeats the last popup
					// choice: mode 3 for polyline, 1 for a single line.
					onDrawMode(e, m_PolyLine ? 3 : 1);
				}
		}, ResImg.loadIcon("i_draw_line.png"),
		   ResImg.loadIcon("i_draw_line_s.png"),
		   ResImg.loadIcon("i_draw_line_h.png"),
		   ResImg.TIP_DRAW_LINE,
		   m_DrawingButtons, vb);


		//popup on long press or click into the button corner: line or polyline
		@SuppressWarnings("serial")
		class CornerPopupMenuAdapter2  extends MouseAdapter
		{
			long down;
			public void mousePressed(MouseEvent e)
			{
				down = e.getWhen();
			}
			public void mouseReleased(MouseEvent e)
			{
				if (e.getWhen()-down <= 500 && (e.getX() <= 25 || e.getY() <= 25))
					return;

				JPopupMenu popup = new JPopupMenu();
				JMenuItem menuItem = new JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon(
						ResImg.loadIcon("i_draw_line.png")));

				menuItem.addActionListener(new ActionListener()
				{
				    public void actionPerformed(ActionEvent ae)
				    {
				    	SwingUtilities.invokeLater(new Runnable()
				    		{
				    		public void run()
				    			{
									dlButton.setSelected(true);
									dlButton.setIcon(ResImg.loadIcon("i_draw_line.png"));
									dlButton.setRolloverIcon(ResImg.loadIcon("i_draw_line_h.png"));
									dlButton.setPressedIcon(ResImg.loadIcon("i_draw_line_h.png"));
		    	            		// The mode is passed directly here, and m_PolyLine is updated
		    	            		// afterwards so later plain clicks use the same choice.
		    	            		onDrawMode(new ActionEvent(dlButton, ae.getID(), dlButton.getActionCommand()), 1);
		    	            		m_PolyLine = false;
				    			}
				    		});
				    }
				});
				popup.add(menuItem);
				menuItem = new JMenuItem(ResImg.TIP_DRAW_POLYLINE, RomexisToolBar.getScaledIcon(
						ResImg.loadIcon("i_draw_polyline.png")));
				menuItem.addActionListener(new ActionListener()
				{
				    public void actionPerformed(ActionEvent ae)
				    {
				    	SwingUtilities.invokeLater(new Runnable()
				    		{
				    		public void run()
				    			{
									dlButton.setSelected(true);
									dlButton.setIcon(ResImg.loadIcon("i_draw_polyline.png"));
									dlButton.setRolloverIcon(ResImg.loadIcon("i_draw_polyline_h.png"));
									dlButton.setPressedIcon(ResImg.loadIcon("i_draw_polyline_h.png"));
		    	            		onDrawMode(new ActionEvent(dlButton, ae.getID(), dlButton.getActionCommand()), 3);
		    	            		m_PolyLine = true;
				    			}
				    		});
				    }
				});
				popup.add(menuItem);

				popup.show((Component)e.getSource(), 25, 25);
			}
		}

		dlButton.putClientProperty("Romexis.cornerMenu", new CornerPopupMenuAdapter2());

		// The horizontal, vertical, arrow, spline, rectangle, ellipse and text buttons below pass
		// 31, 41, 2, 5, 8, 6 and 11 to onDrawMode.
		addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 31);
				}
		}, ResImg.loadIcon("i_draw_horiz_line.png"),
		ResImg.loadIcon("i_draw_horiz_line_s.png"),
		   ResImg.loadIcon("i_draw_horiz_line_h.png"),
		   ResImg.TIP_DRAW_HORIZ_LINE,
		   m_DrawingButtons, vb);

		addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 41);
				}
		}, ResImg.loadIcon("i_draw_vert_line.png"),
		   ResImg.loadIcon("i_draw_vert_line_s.png"),
		   ResImg.loadIcon("i_draw_vert_line_h.png"),
		   ResImg.TIP_DRAW_VERT_LINE,
		   m_DrawingButtons, vb);

			addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 2);
				}
			}, ResImg.loadIcon("i_draw_arrow.png"),
			   ResImg.loadIcon("i_draw_arrow_s.png"),
			   ResImg.loadIcon("i_draw_arrow_h.png"),
			   ResImg.TIP_DRAW_ARROW,
			   m_DrawingButtons, vb);

				new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 3);
				}
			};

			addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 5);
				}
			}, ResImg.loadIcon("i_draw_spline.png"),
			   ResImg.loadIcon("i_draw_spline_s.png"),
			   ResImg.loadIcon("i_draw_spline_h.png"),
			   ResImg.TIP_DRAW_SPLINE,
			   m_DrawingButtons, vb);


		addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 8);
				}
		}, ResImg.loadIcon("i_draw_rectangle.png"),
		   ResImg.loadIcon("i_draw_rectangle_s.png"),
		   ResImg.loadIcon("i_draw_rectangle_h.png"),
		   ResImg.TIP_DRAW_RECT,
		   m_DrawingButtons, vb);

		addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 6);
				}
		}, ResImg.loadIcon("i_draw_ellipse.png"),
		   ResImg.loadIcon("i_draw_ellipse_s.png"),
		   ResImg.loadIcon("i_draw_ellipse_h.png"),
		   ResImg.TIP_DRAW_ELLIPSE,
		   m_DrawingButtons, vb);

		addToggleButton( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onDrawMode(e, 11);
				}
		}, ResImg.loadIcon("i_draw_text.png"),
		   ResImg.loadIcon("i_draw_text_s.png"),
		   ResImg.loadIcon("i_draw_text_h.png"),
		   ResImg.TIP_DRAW_TEXT,
		   m_DrawingButtons, vb);

		// Kept for the fallback in delselectButtons and for getAnnoModeButton.
		m_SelectAnnotationButton = addToggleButton ( new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					onSelectAnnotationMode(e);
				}
		}, ResImg.loadIcon("i_select_object.png"),
		   ResImg.loadIcon("i_select_object_s.png"),
		   ResImg.loadIcon("i_select_object_h.png"),
		   ResImg.TIP_SELECT_ANNOTATION,
		   m_DrawingButtons, vb);

		// onDeleteSelected clears this toggle on every path it takes, so it never stays selected.
		addToggleButton ( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onDeleteSelected(e);
			}
		}, ResImg.loadIcon("i_delete_selected.png"),
		   ResImg.loadIcon("i_delete_selected_s.png"),
		   ResImg.loadIcon("i_delete_selected_h.png"),
		   ResImg.L_DELETE_SELECTED_ANNOTATIONS,
		   m_DrawingButtons, vb);

		//enable anno on tb
		m_ButtonShowAnnotations = addToggleButton( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowAnnotationsMode(e);
			}
		}, ResImg.loadIcon("i_show_annotations.png"),
		   ResImg.loadIcon("i_show_annotations_s.png"),
		   ResImg.loadIcon("i_show_annotations_h.png"),
		   ResImg.TIP_SHOW_ANNOTATIONS,
		   m_DrawingButtons, !vb );

		// Both display toggles start selected; the measurements toggle takes its state from
		// m_ShowAnnotations, which is true here.
		m_ShowAnnotations = true;
		m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);

		//enable meas. on toolbar
		m_ButtonShowMeasurements = addToggleButton( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onShowMeasurementsMode(e);
			}
		}, ResImg.loadIcon("i_show_measurements.png"),
		   ResImg.loadIcon("i_show_measurements_s.png"),
		   ResImg.loadIcon("i_show_measurements_h.png"),
		   ResImg.TIP_SHOW_MEASUREMENTS,
		   m_MeasurementButtons, !vb );

		m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);

		// Free sketch: its annotations (mode 53) are removed again by delselectButtons on any tool
		// change and by onSketchMode when it is switched off.
		addToggleButton( new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onSketchMode(e);
			}
		}, ResImg.loadIcon("i_draw_free_line.png"),
		   ResImg.loadIcon("i_draw_free_line_s.png"),
		   ResImg.loadIcon("i_draw_free_line_h.png"),
		   ResImg.TIP_DRAW_FREE_LINE,
		   m_DrawingButtons, vb);

		// Implant buttons use the same license test as the creation of m_ImplantActionControl.
		if (m_App.isModuleOrFeatureLicensed(26)
			|| m_App.isModuleOrFeatureLicensed(4))
		{
			m_ImplantDlgButton = addToggleButton(new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The button is handed to the controller as source before the library dialog
					// is shown or hidden to match its state.
					m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton);
					m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());
				}
			},	ResImg.loadIcon("i_implant_library.png"),
				ResImg.loadIcon("i_implant_library_s.png"),
			   	ResImg.loadIcon("i_implant_library_h.png"),
				ResImg.L_IMPLANT_LIBRARY,
			   m_ImplantButtons, vb);

			m_ImplantPropDlgButton = addToggleButton( new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton);
						// If the properties dialog cannot be shown, the toggle is cleared so its
						// state matches the dialog.
						if (!m_ImplantActionControl.setImplantPropDlgVisible(
								m_ImplantPropDlgButton.isSelected())) //setting failed..
								{
								m_ImplantPropDlgButton.setSelected(false);
								}
						}
			}, ResImg.loadIcon("i_implant_properties_dlg.png"),
				ResImg.loadIcon("i_implant_properties_dlg_s.png"),
				ResImg.loadIcon("i_implant_properties_dlg_h.png"),
			   ResImg.L_IMPLANT_PROPERTIES,
			   m_ImplantButtons, vb);

		}

		// Measurement buttons are copied to the drawing list and the list is cleared only after
		// the loop, so iteration and removal do not overlap.
		if (SMILEDESIGN){
			for (AbstractButton button: m_MeasurementButtons){
				m_DrawingButtons.add(button);
			}
			m_MeasurementButtons.clear();
		}

	}//createAnnotationButtons




    /**
     * Static plain button with a fixed size equal to the icon; the selected icon doubles as
     * pressed icon and as rollover icon when none is given.
     */
    public static JButton createPlainButton(ImageIcon icon,ImageIcon selectedIcon,ImageIcon rolloverIcon) {
        JButton btn = new JButton();
        btn.setIcon(icon);
        btn.setSelectedIcon(selectedIcon);
        btn.setPressedIcon(selectedIcon);
        if (rolloverIcon!=null) btn.setRolloverIcon(rolloverIcon);
            else btn.setRolloverIcon(selectedIcon);
        btn.setRolloverSelectedIcon(selectedIcon);
        btn.putClientProperty("CYREREX_PLAIN_BUTTON",Boolean.TRUE);
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
        btn.setMinimumSize(new Dimension(w,h));
        btn.setPreferredSize(new Dimension(w,h));
        btn.setMaximumSize(new Dimension(w,h));
        btn.setOpaque(false);
        return btn;
    }



	/**
	 * The action's short description becomes the tooltip. toolbarList may be null to keep a button
	 * out of every group, as the clone brush does, and bViewButton adds it to m_ViewButtons; the
	 * size is fixed to the icon's pixel size.
	 */
	private JToggleButton addToggleButton(Action a, ImageIcon icon,
			ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String tooltip, LinkedList<AbstractButton> toolbarList, boolean bViewButton) {
		a.putValue(Action.SHORT_DESCRIPTION, tooltip);
		JToggleButton btn = new JToggleButton(a);
		btn.setIcon( icon );
		btn.setSelectedIcon( selectedIcon );
		btn.setPressedIcon( selectedIcon );
		if(rolloverIcon !=null) btn.setRolloverIcon(rolloverIcon);
		else btn.setRolloverIcon(selectedIcon);
		btn.setRolloverSelectedIcon(selectedIcon);
		btn.putClientProperty("CYREREX_PLAIN_BUTTON",Boolean.TRUE);
		if (toolbarList!=null)
			toolbarList.add(btn);
		if (bViewButton)
			m_ViewButtons.add(btn);

		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
        btn.setMinimumSize(new Dimension(w,h));
        btn.setPreferredSize(new Dimension(w,h));
        btn.setMaximumSize(new Dimension(w,h));
        btn.setOpaque(false);
        return btn;
	} //addToggleButton


	/**
	 * Same as addToggleButton for a push button, except that toolbarList must not be null since it
	 * is added to without a check.
	 */
	private JButton addButton(Action a, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon,
			String tooltip, LinkedList<AbstractButton> toolbarList, boolean bViewButton) {
		a.putValue(Action.SHORT_DESCRIPTION, tooltip);
		JButton btn = new JButton(a);
		btn.setIcon( icon );
		btn.setSelectedIcon( selectedIcon );
		btn.setPressedIcon( selectedIcon );
		if(rolloverIcon!=null) btn.setRolloverIcon(rolloverIcon);
		else btn.setRolloverIcon(selectedIcon);
		btn.setRolloverSelectedIcon(selectedIcon);
		btn.putClientProperty("CYREREX_PLAIN_BUTTON",Boolean.TRUE);
		toolbarList.add(btn);
		if (bViewButton)
			m_ViewButtons.add(btn);
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		btn.setMinimumSize(new Dimension(w,h));
		btn.setPreferredSize(new Dimension(w,h));
		btn.setMaximumSize(new Dimension(w,h));
		btn.setOpaque(false);
		return btn;
	} //addButton

	/**
	 * Pattern shared by most mode handlers below: read the source button's state, apply it to
	 * every control, then clear the other tools through delselectButtons.
	 */
	private void onZoomInMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean zoomInMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
			ctrl.setZoomInMode(zoomInMode);

		delselectButtons(btn_clicked);
	}

	private void onZoomOutMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean zoomOutMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
			ctrl.setZoomOutMode(zoomOutMode);

		delselectButtons(btn_clicked);
	}

	/**
	 * Passing m_OverviewButton to delselectButtons clears every tool but overview, and when that
	 * toggle exists and is off the fallback then clicks annotation selection; with no overview
	 * button (new look, no SMILEDESIGN) delselectButtons does nothing.
	 */
	private void onZoomFit(){
		for (ImageControl ctrl : m_ImageControls)
			ctrl.zoomToFit();

		delselectButtons(m_OverviewButton);
		m_MainPanel.repaint();
	}



	/**
	 * Applies the inherited uniform scaling with five arguments in this fixed order and repaints
	 * once; unlike the other zoom buttons it leaves tool selection untouched.
	 */
	public void onZoomUniform(){
		setUniformScaling(3);
		setUniformScaling(1);
		setUniformScaling(2);
		setUniformScaling(4);
		setUniformScaling(5);
		m_MainPanel.repaint();
	}

	/**
	 * Same flow as onZoomFit with actual-size zoom.
	 */
	private void onZoomActual(){
		for (ImageControl ctrl : m_ImageControls)
			ctrl.zoomActual();

		delselectButtons(m_OverviewButton);
		m_MainPanel.repaint();

	}

	private void onMagnifierMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean magMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls){
				ctrl.setMagnifierMode(magMode);
			}

		delselectButtons(btn_clicked);
	}

	/**
	 * Guarded by the look flag again, as the button exists only in the old look; the button is
	 * passed to each control along with the state.
	 */
	private void onShowOverviewMode(ActionEvent event)
	{
		//not available in the new look
		if( !RxProperties.getBoolProperty(RxProperties.KEY_B_NEWLOOK) )
		{
			AbstractButton btn_clicked = (AbstractButton)event.getSource();
			boolean goIntoOverviewMode = btn_clicked.isSelected();

			for (ImageControl ctrl : m_ImageControls)
					ctrl.setShowOverviewMode(goIntoOverviewMode, btn_clicked);

			delselectButtons(btn_clicked);
		}
	}

	private void onFlashlightMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean flashlightMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
				ctrl.setFlashlightMode(flashlightMode);

		delselectButtons(btn_clicked);
	}

	private void onFlashlightSetup(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean state = btn_clicked.isSelected();



		for (ImageControl ctrl : m_ImageControls)
				ctrl.setFlashlightSetupMode(state);

		delselectButtons(btn_clicked);
	}


	/**
	 * Pan toggle following the shared pattern; setModes also selects the pan button without
	 * running this handler.
	 */
	private void onPanMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean zoomOutMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
				ctrl.setPanMode(zoomOutMode);

		delselectButtons(btn_clicked);
	}

	/**
	 * Refresh of the main frame is turned off on each control, and image operations are blocked
	 * while contrast adjustment is on.
	 */
	private void onAdjustContrastMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean goIntoContrastMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setRefreshMainFrame(false);
			ctrl.setAdjustContrastBrightnessMode(goIntoContrastMode, false);
			ctrl.setAllowIPoperations(!goIntoContrastMode);
		}
		delselectButtons(btn_clicked);
	}

	/**
	 * m_UsePrintCrop follows the toggle so the next wsPrint uses crop images; it is set inside the
	 * loop, so with no controls it keeps its value.
	 */
	private void onAdjustPrintCrop(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean goIntoCropMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setRefreshMainFrame(false);
			ctrl.setAdjustPrintCrop(goIntoCropMode, false);
			m_UsePrintCrop = goIntoCropMode;
		}

		delselectButtons(btn_clicked);
	}


	/**
	 * ROI adjustment also forces annotations on after the other tools are cleared.
	 */
	private void onAdjustROIs(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean goIntoROIMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
				ctrl.setAdjustROIs(goIntoROIMode);

		delselectButtons(btn_clicked);
		setShowAnnotationsMode(true);

	}



	/**
	 * Calibration and the measurement modes below force annotations and measurements visible so
	 * new marks can be seen; the field is set first and then synced to toggles and controls by the
	 * setters.
	 */
	private void onCalibrationMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean calibrationMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
				ctrl.setCalibrationMode(calibrationMode);

		delselectButtons(btn_clicked);
		m_ShowAnnotations=true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);

	}


	private void onMeasureAngleMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean measureAngleMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
				ctrl.setMeasureAngleMode(measureAngleMode);

		delselectButtons(btn_clicked);
		m_ShowAnnotations=true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);

	}

	/**
	 * m_PolyMeasure goes to each control together with the mode, so the popup choice decides
	 * between single and polyline measuring.
	 */
	private void onMeasureLengthMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean measureLengthMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setMeasureLengthMode(measureLengthMode);
			ctrl.setPolyMeasure(m_PolyMeasure);
		}

		delselectButtons(btn_clicked);
		m_ShowAnnotations=true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

	/**
	 * Profile and histogram modes also block image operations while on.
	 */
	private void onMeasureProfileMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean measureProfileMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setMeasureProfileMode(measureProfileMode);
			ctrl.setAllowIPoperations(!measureProfileMode);
		}

		delselectButtons(btn_clicked);
		m_ShowAnnotations=true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

	private void onShowHistogramMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean showHistogramMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setShowHistogramMode(showHistogramMode);
			ctrl.setAllowIPoperations(!showHistogramMode);
		}

		delselectButtons(btn_clicked);
		m_ShowAnnotations=true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true);
	}

	/**
	 * Only applies the state and clears other tools; the fallback in delselectButtons excludes
	 * this button, so switching it off does not click it back on.
	 */
	private void onSelectAnnotationMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean selectAnnotationMode = btn_clicked.isSelected();
		for (ImageControl ctrl : m_ImageControls)
				ctrl.setAnnotationSelectionMode(selectAnnotationMode);

		delselectButtons(btn_clicked);
	}

	private void onShowAnnotationsMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		m_ShowAnnotations = btn_clicked.isSelected();
		setShowAnnotationsMode(m_ShowAnnotations);
	}

	/**
	 * Keeps the field, the toggle and every control in step; onShowAnnotationsMode calls it with
	 * the toggle's own state.
	 */
	private void setShowAnnotationsMode(boolean bNewState)
	{
		m_ShowAnnotations = bNewState;
		m_ButtonShowAnnotations.setSelected(m_ShowAnnotations); //update state
		for (ImageControl ctrl : m_ImageControls)
				ctrl.setShowAnnotationsMode(m_ShowAnnotations);

		repaintFrame();
	}

	private void onShowMeasurementsMode(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		m_ShowMeasurements = btn_clicked.isSelected();
		setShowMeasurementsMode(m_ShowMeasurements);
	}

	/**
	 * Ignores events whose source is not a button. Switching sketching off also deletes the sketch
	 * annotations (mode 53) from every control, and annotations are shown again afterwards.
	 */
	private void onSketchMode(ActionEvent event)
	{
		if(!(event.getSource() instanceof AbstractButton))
			return;

		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean sketchMode = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setRefreshMainFrame(true);
			ctrl.setDrawMode(53, sketchMode);
			if(!sketchMode) //removing sketches?
				ctrl.removeAnnosOfType(53);
		}


		repaintFrame();
		delselectButtons(btn_clicked);
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
	}

	/**
	 * Same syncing as setShowAnnotationsMode, for measurements.
	 */
	private void setShowMeasurementsMode(boolean show)
	{
		m_ShowMeasurements = show;
		m_ButtonShowMeasurements.setSelected(show); //update state
		for (ImageControl ctrl : m_ImageControls)
			ctrl.setShowMeasurementsMode(m_ShowMeasurements);

		repaintFrame();
	}

	/**
	 * Shared by the delete button and the Delete key, which passes a null event. Without a current
	 * user it shows an error and stops. Only when there are selected annotations on controls that
	 * allow deleting, or active implants, is confirmation asked, and No returns; each control then
	 * deletes its selection for m_CUser.
	 */
	private void onDeleteSelected(ActionEvent event){
		AbstractButton btn_clicked = null;
		if(event!=null)
			btn_clicked = (AbstractButton)event.getSource();
		if(m_CUser==null)
		{
			JOptionPane.showMessageDialog(m_ParentFrame, "Internal Error: CUser object missing");
			if (btn_clicked != null)
				btn_clicked.setSelected(false);
			return;
		}

		//check before asking for confirmation if there is anything to delete
		int nSelectedAnnotations = 0;
		// Set when any control reports active implants, which also leads to the confirmation.
		boolean bIsMeasureOn= false;
		for (ImageControl ctrl : m_ImageControls)
		{
			if(ctrl.isOKtoDeleteAnnotations())
				nSelectedAnnotations += ctrl.getSelectedAnnoCount();

			if (ctrl.activeImplants())
				{
				bIsMeasureOn = true;
				}
		}

		if(nSelectedAnnotations==0 && !bIsMeasureOn)
		{
			if (btn_clicked != null)
				btn_clicked.setSelected(false);
		}
		else if ( JOptionPane.showConfirmDialog(m_ParentFrame, ResImg.L_DELETE_SELECTED_ANNOTATIONS+"?",
				RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		{
			if (btn_clicked != null)
				btn_clicked.setSelected(false);
			return;
		}

		for (ImageControl ctrl : m_ImageControls)
		  ctrl.deleteSelected(m_CUser);

		m_MainPanel.repaint();
		if (btn_clicked != null)
			btn_clicked.setSelected(false);
	}


	/**
	 * drawingMode is applied to every control with the button's state, and annotations are forced
	 * visible so new drawings show.
	 */
	private void onDrawMode(ActionEvent event, int drawingMode)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean drawingModeOn = btn_clicked.isSelected();

		for (ImageControl ctrl : m_ImageControls)
			ctrl.setDrawMode(drawingMode, drawingModeOn);

		delselectButtons(btn_clicked);
		m_ShowAnnotations=true;
		setShowAnnotationsMode(true);
	}


	private void onShowDrawingToolbar(ActionEvent event)
	{
		AbstractButton btn_clicked = (AbstractButton)event.getSource();
		boolean showDrawingToolbar = btn_clicked.isSelected();
	}

	/**
	 * Every control gets the color pick state and the listener that receives the picked color.
	 */
	private void onPickColorMode(boolean colorMode, ActionListener listener)
	{
		for (ImageControl ctrl : m_ImageControls)
			ctrl.onPickColorMode(colorMode, listener);
	} //onPickColorMode


	/**
	 * True only for the four buttons in SMILEDESIGN_VIEW_BUTTONS, compared by identity through
	 * m_SmileDesignButtonIds; these toggles survive delselectButtons and
	 * resetSmileDesignButtonState.
	 */
	public boolean isSmileDesignViewButton(AbstractButton button){
		boolean bRet = false;
		for (int i=0; i < SMILEDESIGN_VIEW_BUTTONS.length; i++){
			if (m_SmileDesignButtonIds.get(new Integer(SMILEDESIGN_VIEW_BUTTONS[i])) == button){
				bRet = true;
				break;
			}
		}
		return bRet;
	}//isSmileDesignViewButton


	/**
	 * Central mutual-exclusion step run after a tool changes; with a null button it does nothing.
	 * Otherwise, in order: drop sketch annotations, clear other view buttons, clear and notify
	 * other selected SMILEDESIGN tool buttons, restore annotation display and print-crop state,
	 * and fall back to annotation selection when a tool was switched off.
	 */
	public void delselectButtons(AbstractButton btn_clicked)
	{
		if(bDeselectInProgress)
		{
			System.out.println("MainImageFrame::delselectButtons() recurse call from deselect, return <");
			return;
		}

		bDeselectInProgress = true;
		if (m_ViewButtons!=null && btn_clicked!=null)
		{
			//removeAnnosOfType must be called before deselecting the buttons
			for (ImageControl ctrl : m_ImageControls)
				ctrl.removeAnnosOfType(53);

			// setSelected fires no ActionEvent, so the handlers of the cleared buttons do not run
			// here.
			for (AbstractButton viewButton : m_ViewButtons)
				{
					//avoid to switching off the panel while overview is active
					if (viewButton!=btn_clicked && viewButton!=m_OverviewButton)
						viewButton.setSelected(false);
				}


			// Skipped when the overview button is passed. Visible, selected tool buttons other
			// than the clicked one and the view toggles are cleared, and since setSelected runs no
			// action, onSmileAction is called directly once per action listener, with ID 101 and
			// modifiers BTN_SMILEDESIGN_DESELECTED so it does not start another clearing pass.
			if (m_SmileDesignButtons!=null && btn_clicked !=  m_OverviewButton &&  btn_clicked != null)
			{
				String btn_cString, btn_tempString;
				for (AbstractButton viewButton : m_SmileDesignButtons){
					if (viewButton.isVisible() && viewButton != btn_clicked
							&& viewButton.isSelected() && !isSmileDesignViewButton(viewButton)){
						btn_cString = (btn_clicked == null ? "null" : btn_clicked.getToolTipText() == null ? "" : btn_clicked.getToolTipText());
						btn_tempString = (viewButton == null ? "null" : viewButton.getToolTipText() == null ? "" : viewButton.getToolTipText());
						System.out.println("Deselect SD btn: " + btn_tempString + ", excluded: " + btn_cString);
						viewButton.setSelected(false);
						for (ActionListener alist : viewButton.getActionListeners()){
							System.out.println("send deselect ActionEvent " + viewButton.getToolTipText());
							onSmileAction(new ActionEvent(viewButton, BTN_SMILEDESIGN_DESELECTED, "deselected", BTN_SMILEDESIGN_DESELECTED), 101);
						}
					}

				}
			}



			// Unless print crop is the active choice, each view's annotation display is reset to
			// the show-annotations toggle.
			if (m_PrintCropButton!=null && (m_PrintCropButton!=btn_clicked || !m_PrintCropButton.isSelected()))
			{
				for (ImageControl ctrl : m_ImageControls)
				{
					if (ctrl.getImageView()!=null)
						ctrl.getImageView().setShowAnnotationsMode( m_ButtonShowAnnotations.isSelected() );
				}
			}

			// Clicking any button other than print crop also ends print-crop use on every view.
			if (m_PrintCropButton!=null && m_PrintCropButton!=btn_clicked)
			{
				m_UsePrintCrop=false;
				for (ImageControl ctrl : m_ImageControls)
				{
					if (ctrl.getImageView()!=null)
						ctrl.getImageView().setShowPrintCrop(false);
				}
			}

			//a deselected tool falls back to the annotation selection mode
			if (btn_clicked!=null && btn_clicked.isSelected()==false
					&& btn_clicked != m_SelectAnnotationButton
					&& !m_RefreshMode
					&& m_CStudy==null
					&& !SMILEDESIGN)
			{
				// Fallback, skipped during refreshButtonMode, in studies, in SMILEDESIGN and for
				// the select button itself: focus goes to the select button and, if it is off,
				// doClick runs its handler, whose own delselectButtons call returns at once
				// because the guard is still set.
				m_SelectAnnotationButton.requestFocus();
				if (!m_SelectAnnotationButton.isSelected())
						m_SelectAnnotationButton.doClick();
			}
			bDeselectInProgress = false;
			System.out.println("MainImageFrame::delselectButtons() <");
			return;
		}
		bDeselectInProgress = false;
	}//delselectButtons


	/**
	 * Clears only the overview toggle and switches overview off on each control; other tools are
	 * left alone.
	 */
	public void deselectOverview()
	{
		for (AbstractButton viewButton : m_ViewButtons)
					if(viewButton==m_OverviewButton)
						viewButton.setSelected(false);

		for (ImageControl ctrl : m_ImageControls)
			ctrl.setShowOverviewMode(false,m_OverviewButton);

	}

	public void setAdjustmentControl(ImageAdjustment dlg)
	{
		m_ImageAdjustmentDlg = dlg;
	}


	public void setImageLayout(){
		super.setImageLayout();
	}


	/**
	 * The adjustment forwarding methods do nothing while no dialog is set.
	 */
	public void adjustContrast(int contrast, int brightness)
	{
		if(m_ImageAdjustmentDlg!=null)
			m_ImageAdjustmentDlg.adjustContrast(contrast, brightness);

	}

	public void disableAdjustmentPanel()
	{
		System.out.println("MainImageFrame:disableAdjustmentPanel!");
		if(m_ImageAdjustmentDlg!=null)
			m_ImageAdjustmentDlg.disableAdjustmentPanel();
	}

	public void enableAdjustmentPanel()
	{
		System.out.println("MainImageFrame:enableAdjustmentPanel!");
		if(m_ImageAdjustmentDlg!=null)
			m_ImageAdjustmentDlg.enableAdjustmentPanel();
	}

	/**
	 * The adjustment dialog is refreshed only when the view was not kept.
	 */
	public boolean updateImage(CDecodedImage cDImage, boolean keepView)
	{
		System.out.println("****************************MainImageFrame:updateImage:called");
		boolean newImg = super.updateImage(cDImage, keepView);
		if (!keepView){
			if(m_ImageAdjustmentDlg!=null)
				m_ImageAdjustmentDlg.updateCurrentImage(keepView);
		}
		return newImg;
	}

	public void setSelectedCtrl(ImageControl ImgControl)
	{
		if(m_ImageAdjustmentDlg!=null)
			m_ImageAdjustmentDlg.setImageControl(ImgControl);
	}


	public AbstractButton getPanModeButton(){
		return m_ButtonPanMode;
	}


	public AbstractButton getAnnoModeButton()
	{
		return m_SelectAnnotationButton;
	}


	/**
	 * Resets every control to its default mode, then clears tools through delselectButtons with
	 * the overview button. Controls are walked over a copy; a ConcurrentModificationException,
	 * including one while copying, sleeps 100 ms and retries, for at most 10 attempts, after which
	 * it gives up without error and still clears the buttons.
	 */
	@Override
	public void setDefaultMode(){
		int retry=0;
		if(m_ImageControls == null)
			return;

		outer:
		while(true)
		{
			try
			{
				if(m_ImageControls == null)
					return;

				LinkedList<ImageControl> controls = new LinkedList<ImageControl>();
				if(m_ImageControls != null)
					controls.addAll(m_ImageControls);

				for (ImageControl ctrl : controls)
				{
					if(ctrl != null)
						ctrl.setDefaultMode();
				}
			}
			catch(ConcurrentModificationException cme)
			{
				System.out.println("MainImageFrame:setDefaultMode:"+cme.getClass().getSimpleName()+":retry:"+retry);
				retry++;
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
				}
				if(retry<10)
					continue outer;
			}
			break outer;
		}

		delselectButtons(m_OverviewButton);
	}

	/**
	 * Same retry loop without the copy and without touching buttons; onSmileAction uses it and
	 * clears buttons itself.
	 */
	public void setDefaultModeOnly(){

		int retry=0;
		if(m_ImageControls == null)
			return;

		outer:
		while(true)
		{
			try
			{
				if(m_ImageControls == null)
					return;

				for (ImageControl ctrl : m_ImageControls)
				{
					ctrl.setDefaultMode();
				}
			}
			catch(ConcurrentModificationException cme)
			{
				System.out.println("MainImageFrame:setDefaultMode:"+cme.getClass().getSimpleName()+":retry:"+retry);
				retry++;
				try
				{
					Thread.sleep(100);
				}
				catch(Exception e)
				{
				}
				if(retry<10)
					continue outer;
			}
			break outer;
		}
	}



	public void addImageToFrame(CDecodedImage image)
	{
		// After the inherited add, every control, not only the new one, is put back into pan mode
		// through setModes.
		super.addImageToFrame(image);
		if(m_ImageControls!= null)
		{
			for (ImageControl ctrl : m_ImageControls)
				setModes(ctrl);
		}
	}




	/**
	 * Deferred to the event thread with invokeLater. Only controls with a title panel get pan
	 * mode, and the pan button is shown selected without running onPanMode, so other tools are not
	 * cleared; exceptions are printed and dropped.
	 */
	public void setModes(final ImageControl ctrl)
	{
		SwingUtilities.invokeLater(
			new Runnable(){
				public void run() {
					try
					{
						if(ctrl.m_ShowTitlePanel)
						{
							m_ButtonPanMode.setSelected(true);
							ctrl.setPanMode(true);
						}
					} catch(Exception ex)
					{
						ex.printStackTrace(System.out);
					}
				}
			});
	}


	//SmileDesign UI


	public int getSmileDesignTeethShape() {
		// One of the BTN_SMILEDESIGN_TEETH_SHAPE_* values; the teeth holder adapter may reset it
		// to the user-modified value.
		return m_SmileDesignCurrentTeethShape;
	}

	public void setSmileDesignTeethShape(int m_SmileDesignCurrentTeethShape) {
		this.m_SmileDesignCurrentTeethShape = m_SmileDesignCurrentTeethShape;
	}

	/** [SD]
	 * [getSmileDesignButton - public method]
	 * @param id - button id
	 * @return AbstractButton - SmileDesign UI button or null if doesn't exist
	 */
	public AbstractButton getSmileDesignButton(int id){
		// Null for an ID that was never stored.
		AbstractButton smileDesignButton = null;
		if (m_SmileDesignButtonIds != null){
			smileDesignButton = m_SmileDesignButtonIds.get(new Integer(id));
		}
		return smileDesignButton;
	}


	/** [SD]
	 * [setTeethHolderButtonState - public method]
	 * @param state - last teeth holder button state
	 * @return void
	 */
	public void setTeethHolderButtonState(boolean state){
		// Updates the stored state and the button without running the button's action.
		bTeethHolderButtonState = state;
		AbstractButton smileDesignButton = getSmileDesignButton(BTN_SMILEDESIGN_TEETHHOLDER);
		if (smileDesignButton != null){
			smileDesignButton.setSelected(bTeethHolderButtonState);
		}
	}


	/** [SD]
	 * [setSmileDesignLibrary - public method]
	 * @param teethTemplates - the component containing teeth shapes templates
	 * @return void
	 */
	public void setSmileDesignLibrary(Component teethTemplates){
		// Only the teeth holder adapter moves, shows and hides this component; a null value turns
		// that off.
		m_SmileDesignTeethTemplatesComponent = teethTemplates;
	}





	/** [SD]
	 * [createSmileDesignButtons - public method]
	 * @param cListener -  common SmileDesign actionlistener
	 */
	public void createSmileDesignButtons( ActionListener cListener,
			JSlider slider, JSlider slider2, JSlider sliderSim, JSlider sliderTemp){


		// Call once the four sliders exist, since they are sized at once; the listener is used by
		// onSmileAction and the shade picker. The buttons made here are not view buttons (vb
		// false) and go into m_SmileDesignButtons and m_SmileDesignButtonIds.
		m_SmileDesignActionListener = cListener;
		m_SmileDesignSlider = slider;
		m_SmileDesignSlider2 = slider2;
		m_SmileDesignSliderSim = sliderSim;
		m_SmileDesignSliderTemp = sliderTemp;

		final boolean vb = false; //viewButton

		// Without an overview toggle, onZoomFit and setDefaultMode would pass null to
		// delselectButtons and nothing would be cleared.
		if (m_OverviewButton == null){
			m_OverviewButton = new JToggleButton();
		}

		//alignment [toggle button]

		JToggleButton btnAlign = addToggleButton(new AbstractAction(){
					// Alignment and the other tool buttons below forward their BTN_* ID through
					// onSmileAction.
					public void actionPerformed(ActionEvent e)
					{
							onSmileAction(e, BTN_SMILEDESIGN_ALIGNMENT);
					}
				},
				ResImg.loadIcon("i_sd_aim_32.png"),
				ResImg.loadIcon("i_sd_aim_32_h.png"),
				ResImg.loadIcon("i_sd_aim_32_s.png"),
				ResImg.L_ALIGNMENT,
				m_SmileDesignButtons, vb);
		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_ALIGNMENT), btnAlign);



		//Calib [toggle button]

		JToggleButton btnCalib =   addToggleButton( new AbstractAction() {
					// Calibration reuses the normal calibration handler, so it clears view buttons
					// through delselectButtons.
					public void actionPerformed(ActionEvent e) {
						onCalibrationMode(e);
					}
				}, ResImg.loadIcon("i_measure_calib.png"),
				   ResImg.loadIcon("i_measure_calib_s.png"),
				   ResImg.loadIcon("i_measure_calib_h.png"),
				   ResImg.TIP_MEASURE_CALIB,
				   m_SmileDesignButtons, vb);

		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_CALIB), btnCalib);


		//teeth shapes [toggle button]
		final JToggleButton btnTeeth = addToggleButton(new AbstractAction(){
					// The action does nothing; the teeth holder reacts through the adapter below.
					public void actionPerformed(ActionEvent e)
					{
					}
				},
				ResImg.loadIcon("i_sd_teeth_corner_32.png"),
				ResImg.loadIcon("i_sd_teeth_corner_32_h.png"),
				ResImg.loadIcon("i_sd_teeth_corner_32_s.png"),
				ResImg.L_TEETH,
				m_SmileDesignButtons, vb);

		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_TEETHHOLDER), btnTeeth);

		//short left click toggles the teeth holder, otherwise the teeth templates are shown/hidden
		class SmileCornerPopupMenuAdapter  extends MouseAdapter
		{
			/**
			 * A left press hides the templates popup first; the release then decides between
			 * toggling the holder and toggling the popup.
			 */
			long down;
			public void mousePressed(MouseEvent e){
				down = e.getWhen();
                // hide teeth shapes panel if visible
                if (SwingUtilities.isLeftMouseButton(e))
                	if (m_SmileDesignTeethTemplatesComponent != null)
                		m_SmileDesignTeethTemplatesComponent.setVisible(false);
			}
			/**
			 * A press over 500 ms, a release with both coordinates above 25, the right button or a
			 * popup trigger toggle the templates popup; only a quick left click near the left or
			 * top edge toggles the holder.
			 */
			public void mouseReleased(MouseEvent e){
				if (e.getWhen() - down > 500 || (e.getX() > 25 && e.getY() > 25) ||
                    SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger() == true){
                    if (m_SmileDesignTeethTemplatesComponent != null){
                    	if (m_SmileDesignTeethTemplatesComponent.isVisible()){
                    		m_SmileDesignTeethTemplatesComponent.setVisible(false);
                    	}
                    	else {
                    		//show teeth shapes panel
							Point cell = new Point();
							// The popup goes 40 pixels below the button's screen position,
							// centered on its left edge, and moves left if it would pass the
							// screen width: a button at x 1800, a 400 wide popup and a 1920 screen
							// give x 1600, clip 80, final x 1520.
							cell = ((Component)e.getSource()).getLocationOnScreen();
                            Rectangle rrr = m_SmileDesignTeethTemplatesComponent.getBounds();
                            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                            cell.y += 40;
                            cell.x = (int)(cell.x - rrr.getWidth()/2);
                            double clip = cell.x + rrr.getWidth() - screenSize.getWidth();
                            if (clip > 0) cell.x -= (int)clip;
                            m_SmileDesignTeethTemplatesComponent.setLocation(cell);
                            m_SmileDesignTeethTemplatesComponent.setVisible(true);
                    	}
                    }
				}
				else if (SwingUtilities.isLeftMouseButton(e)){
					//toggle button state: selected/removed
					bTeethHolderButtonState = btnTeeth.isSelected();
					// The new holder state is the inverse of the button's current selection.
					bTeethHolderButtonState = !bTeethHolderButtonState;

					btnTeeth.setSelected(bTeethHolderButtonState);

					//non standard shapes are reset to user modified
					switch (m_SmileDesignCurrentTeethShape){
						// The five listed shapes are kept; any other value, including
						// BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY, becomes the user-modified shape
						// before the event is sent.
						case BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD:
						case BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR:
						case BTN_SMILEDESIGN_TEETH_SHAPE_OVAL:
						case BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR:
						case BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE:{
							break;
						}
						default: {
							m_SmileDesignCurrentTeethShape = BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED;
						}
					}

					// The event ID is 1 when the holder is on and 0 when off; the modifiers carry
					// the shape, which is also the ID passed to onSmileAction.
					int id = (bTeethHolderButtonState == true ? 1 : 0);
					System.out.println("\t\tset to:  btn.Selected: " + btnTeeth.isSelected() + " bTeethHolderButtonState: " + bTeethHolderButtonState + " state: " + id);
					onSmileAction(new ActionEvent(btnTeeth, id, btnTeeth.getActionCommand(), m_SmileDesignCurrentTeethShape), m_SmileDesignCurrentTeethShape);

				}
			}
		}

		// Attached under the same corner-menu client property as the measurement adapters, with a
		// second property set to false next to it.
		btnTeeth.putClientProperty("Romexis.cornerMenu", new SmileCornerPopupMenuAdapter());
		btnTeeth.putClientProperty("Romexis.cornerMenu.unset", new Boolean(false));


		//smile area [toggle button]

		JToggleButton btnDefectAreas = addToggleButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e)
					{
							onSmileAction(e, BTN_SMILEDESIGN_SMILEAREA);
					}
				},
				ResImg.loadIcon("i_sd_smile_area_32.png"),
				ResImg.loadIcon("i_sd_smile_area_32_h.png"),
				ResImg.loadIcon("i_sd_smile_area_32_s.png"),
				ResImg.L_SMILEAREA,
				m_SmileDesignButtons, vb);
		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_SMILEAREA), btnDefectAreas);


		//superimposed intraoral image [toggle button]
		JToggleButton btnDefects = addToggleButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e){
							onSmileAction(e, BTN_SMILEDESIGN_INTRAIMAGE);
					}
				},
				ResImg.loadIcon("i_sd_superimposed_image_32.png"),
				ResImg.loadIcon("i_sd_superimposed_image_32_h.png"),
				ResImg.loadIcon("i_sd_superimposed_image_32_s.png"),
				ResImg.L_IO_IMAGE_IMPORT,
				m_SmileDesignButtons, vb);
		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_INTRAIMAGE), btnDefects);


		//Show/Hide teeth [toggle button]
		JToggleButton btnShowSmileArea = addToggleButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e)
					{
							onSmileAction(e, BTN_SMILEDESIGN_VIEW_SHOW);
					}
				},
				ResImg.loadIcon("i_sd_teeth_hide_32.png"),
				ResImg.loadIcon("i_sd_teeth_hide_32_h.png"),
				ResImg.loadIcon("i_sd_teeth_hide_32_s.png"),
				ResImg.L_SHOW_TEETH,
				m_SmileDesignButtons, vb);

		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_VIEW_SHOW), btnShowSmileArea);


		//intra image [toggle button]
		JToggleButton btnHideIntraImage = addToggleButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e)
					{
							onSmileAction(e, BTN_SMILEDESIGN_VIEW_INTRA);
					}
				},
				ResImg.loadIcon("i_sd_superimposed_image_hide_32.png"),
				ResImg.loadIcon("i_sd_superimposed_image_hide_32_h.png"),
				ResImg.loadIcon("i_sd_superimposed_image_hide_32_s.png"),
				ResImg.L_VIEW_INTRATORAL,
				m_SmileDesignButtons, vb);

		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_VIEW_INTRA), btnHideIntraImage);


		//Show/Hide smile area [toggle button]
		JToggleButton btnHideSmileArea = addToggleButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e)
					{
							onSmileAction(e, BTN_SMILEDESIGN_VIEW_SMILEAREA);
					}
				},
				ResImg.loadIcon("i_sd_smile_area_hide_32.png"),
				ResImg.loadIcon("i_sd_smile_area_hide_32_h.png"),
				ResImg.loadIcon("i_sd_smile_area_hide_32_s.png"),
				ResImg.L_VIEW_SMILEAREA,
				m_SmileDesignButtons, vb);
		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_VIEW_SMILEAREA), btnHideSmileArea);


		//Delete [toggle button]
		JToggleButton btnDelete = addToggleButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e)
					{
							onSmileAction(e, BTN_SMILEDESIGN_VIEW_DELETE);
					}
				},
				ResImg.loadIcon("i_delete_selected.png"),
				ResImg.loadIcon("i_delete_selected_h.png"),
				ResImg.loadIcon("i_delete_selected_s.png"),
				ResImg.L_DELETE,
				m_SmileDesignButtons, false);
		// Delete, like print below, is exempt in onSmileAction from resetting controls and
		// clearing tools.
		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_VIEW_DELETE), btnDelete);


		//Print button (no view button!)
		JToggleButton btnAnnotationPrint = addToggleButton(new AbstractAction(){
					public void actionPerformed(ActionEvent e)
					{
						onSmileAction(e, BTN_SMILEDESIGN_PRINT);
					}
				},
				ResImg.loadIcon("icon_print_editor.png"),
				ResImg.loadIcon("icon_print_editor_s.png"),
				ResImg.loadIcon("icon_print_editor_h.png"),
				ResImg.TIP_PRINT_EDITOR,
				m_SmileDesignButtons, false);
		m_SmileDesignButtonIds.put(new Integer(BTN_SMILEDESIGN_PRINT), btnAnnotationPrint);

		//Clone Brush button (no view button!)
		JToggleButton btnCloneBrush = addToggleButton(new AbstractAction(){
					// The clone brush gets no tool bar group (null list); it is placed in the
					// simulation slider panel further down.
					public void actionPerformed(ActionEvent e)
					{
						onSmileAction(e, BTN_CLONE_BRUSH);
					}
				},
				ResImg.loadIcon("i_clone_brush.png"),
				ResImg.loadIcon("i_clone_brush_s.png"),
				ResImg.loadIcon("i_clone_brush_h.png"),
				"Clone Brush",
				null, false);


		m_MainPanel.setOpaque(false);

		// The same button panel is registered again under the SMILEDESIGN tool bar ID.
		RomexisToolBar.registerMainToolBar(this.m_ButtonPanel, RomexisToolBar.TOOLBAR_SMILEDESIGN_TITLE, "SmileDesign");

		//upper row: buttons, SmileDesign
		JPanel panel = RomexisToolBar.createToolBarPanel(
				"SmileDesign", m_SmileDesignButtons, 4,
				RomexisToolBar.TOOLBAR_SMILEDESIGN_TITLE,
				RomexisToolBar.TOOLBAR_SMILEDESIGN_HORIZONTAL_S1);


		//teeth opacity slider
		Dimension panelDimension = panel.getPreferredSize();
		// All sliders share the first slider's preferred height; the first two are fixed at 150
		// pixels wide and the simulation pair at 120, with minimum, preferred and maximum equal so
		// layouts cannot stretch them.
		panelDimension.height = (int)m_SmileDesignSlider.getPreferredSize().getHeight();

		ImageIcon icoSlider = ResImg.loadIcon("i_slider_teeth_20.png");
		ImageIcon icoSlider2 = ResImg.loadIcon("i_slider_superimposed_20.png");
		ImageIcon icoSliderSim = ResImg.loadIcon("i_slider_teeth_sim_20.png");
		ImageIcon icoSliderTemp = ResImg.loadIcon("i_slider_teeth_temp_20.png");

		panelDimension = new Dimension(150, panelDimension.height);

		m_SmileDesignSlider.setMinimumSize(panelDimension);
		m_SmileDesignSlider.setPreferredSize(panelDimension);
		m_SmileDesignSlider.setMaximumSize(panelDimension);
		m_SmileDesignSlider.setSize(panelDimension);

		m_SmileDesignSlider2.setMinimumSize(panelDimension);
		m_SmileDesignSlider2.setPreferredSize(panelDimension);
		m_SmileDesignSlider2.setMaximumSize(panelDimension);
		m_SmileDesignSlider2.setSize(panelDimension);

		//sliders for simulation tab
		panelDimension = new Dimension(120, panelDimension.height);
		m_SmileDesignSliderSim.setMinimumSize(panelDimension);
		m_SmileDesignSliderSim.setPreferredSize(panelDimension);
		m_SmileDesignSliderSim.setMaximumSize(panelDimension);
		m_SmileDesignSliderSim.setSize(panelDimension);


		m_SmileDesignSliderTemp.setMinimumSize(panelDimension);
		m_SmileDesignSliderTemp.setPreferredSize(panelDimension);
		m_SmileDesignSliderTemp.setMaximumSize(panelDimension);
		m_SmileDesignSliderTemp.setSize(panelDimension);


		// Each slider row is an icon label next to its slider; two rows are stacked and centered
		// between horizontal glue.
		final JPanel smileDesignSliderPanel = PanelFactory.createEmptyPanel(0);
		smileDesignSliderPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		smileDesignSliderPanel.setBackground(LAFConstants.BACKGROUND);
		smileDesignSliderPanel.setOpaque(false);

		JPanel oSliderPanel = PanelFactory.createEmptyPanel(0);
		oSliderPanel.setOpaque(false);
		oSliderPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		oSliderPanel.setAlignmentY(Component.CENTER_ALIGNMENT);

		JLabel sLabel = new JLabel(icoSlider);
		sLabel.setBackground(LAFConstants.BACKGROUND);
		sLabel.setOpaque(false);

		oSliderPanel.add(sLabel);
		oSliderPanel.add(m_SmileDesignSlider );

		JPanel oSliderPanel2 = PanelFactory.createEmptyPanel(0);
		oSliderPanel2.setOpaque(false);
		oSliderPanel2.setAlignmentX(Component.CENTER_ALIGNMENT);
		oSliderPanel2.setAlignmentY(Component.CENTER_ALIGNMENT);

		JLabel sLabel2 = new JLabel(icoSlider2);
		sLabel2.setBackground(LAFConstants.BACKGROUND);
		sLabel2.setOpaque(false);

		oSliderPanel2.add(sLabel2);
		oSliderPanel2.add(m_SmileDesignSlider2 );



		JPanel oSliderPanel0 = PanelFactory.createEmptyPanel(1);
		oSliderPanel0.setBackground(LAFConstants.BACKGROUND);
		oSliderPanel0.setOpaque(false);
		oSliderPanel0.add(oSliderPanel);
		oSliderPanel0.add(oSliderPanel2);

		smileDesignSliderPanel.add(Box.createHorizontalGlue());
		smileDesignSliderPanel.add(oSliderPanel0);
		smileDesignSliderPanel.add(Box.createHorizontalGlue());


		//----------------SmileDesign Slider panel

		m_SmileDesignButtonsPanel = panel;

		// Index 0 and 1 put the group and a 2-pixel spacer above the sections added by addToGUI.
		m_ButtonPanel.add(m_SmileDesignButtonsPanel, 0);
		m_ButtonPanel.add(Box.createRigidArea(new Dimension(0, 2)), 1);

		m_SmileDesignSliderPanel = smileDesignSliderPanel;

		//next panel - sim- & templ-sliders panel (for simulation)
		final JPanel smileDesignSimSliderPanel = PanelFactory.createEmptyPanel(0);
		// Simulation panel: clone brush, spacer, the stacked simulation and template sliders,
		// spacer, centered between glue.
		smileDesignSimSliderPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		smileDesignSimSliderPanel.setBackground(LAFConstants.BACKGROUND);
		smileDesignSimSliderPanel.setOpaque(false);
		m_SmileDesignSimSliderPanel = smileDesignSimSliderPanel;

		JPanel oSliderSimPanel = PanelFactory.createEmptyPanel(0);
		oSliderSimPanel.setOpaque(false);
		oSliderSimPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		oSliderSimPanel.setAlignmentY(Component.CENTER_ALIGNMENT);

		JLabel sSimLabel = new JLabel(icoSliderSim);
		sSimLabel.setBackground(LAFConstants.BACKGROUND);
		sSimLabel.setOpaque(false);

		oSliderSimPanel.add(sSimLabel);
		oSliderSimPanel.add(m_SmileDesignSliderSim );

		JPanel oSliderTempPanel = PanelFactory.createEmptyPanel(0);
		oSliderTempPanel.setOpaque(false);
		oSliderTempPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		oSliderTempPanel.setAlignmentY(Component.CENTER_ALIGNMENT);

		JLabel sTempLabel = new JLabel(icoSliderTemp);
		sTempLabel.setBackground(LAFConstants.BACKGROUND);
		sTempLabel.setOpaque(false);

		oSliderTempPanel.add(sTempLabel);
		oSliderTempPanel.add(m_SmileDesignSliderTemp );



		final JPanel oSliderCombPanel = PanelFactory.createEmptyPanel(1);
		oSliderCombPanel.setBackground(LAFConstants.BACKGROUND);
		oSliderCombPanel.setOpaque(false);
		oSliderCombPanel.add(oSliderSimPanel);
		oSliderCombPanel.add(oSliderTempPanel);


		final JPanel mPanel = PanelFactory.createEmptyPanel(1);
		mPanel.setOpaque(false);
		mPanel.add(Box.createRigidArea(new Dimension(4,4)));
		mPanel.add(btnCloneBrush);

		smileDesignSimSliderPanel.add(Box.createHorizontalGlue());
		smileDesignSimSliderPanel.add(mPanel);
		smileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8)) );
		smileDesignSimSliderPanel.add(oSliderCombPanel);
		smileDesignSimSliderPanel.add(Box.createRigidArea(new Dimension(8,8)));
		smileDesignSimSliderPanel.add(Box.createHorizontalGlue());


		//shade teeth panel

		m_SmileDesignColorSelectionStripe = new ColorSelectionStripe();
		// Type 1 with a color forwards BTN_TOOTH_SHADES_CHANGE, with the item as source and its
		// title as command, later on the event thread and ends color picking on every control; a
		// null item or color is only logged. Type 2 starts color picking and forwards
		// BTN_PICKCOLOR; other types are ignored.
		m_SmileDesignColorSelectionStripe.setListener(new ChangeListener(){
			public void stateChanged(ChangeEvent evt) {
				ColorSelectionStripe.ColorSelectionAction cha = (ColorSelectionStripe.ColorSelectionAction)evt.getSource();
				switch (cha.actionType){
					case 1 : { //color selected
						ColorSelectionStripe.ColorItem cli = (ColorSelectionStripe.ColorItem)cha.value;
						if (cli == null || cli.color == null){
							System.out.println("MainImageFrame - new color: null");
						}
						else {
							final ActionEvent event = new ActionEvent(cli, BTN_TOOTH_SHADES_CHANGE, cli.title);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_SmileDesignActionListener.actionPerformed(event);
								}
							});

							onPickColorMode(false, m_SmileDesignColorSelectionStripe.getPickColorListener());
						}
						break;
					}
					case 2 : { //pick color
						onPickColorMode(true, m_SmileDesignColorSelectionStripe.getPickColorListener());
						// Here this is the anonymous ChangeListener, so the listener receives it
						// as the event source, not the frame.
						final ActionEvent event = new ActionEvent(this, BTN_PICKCOLOR, "");
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								m_SmileDesignActionListener.actionPerformed(event);
							}
						});
						break;
					}
				}
			}
		});


		final JPanel smileDesignTeethShadesPanel = PanelFactory.createEmptyPanel(0);
		smileDesignTeethShadesPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		smileDesignTeethShadesPanel.setBackground(LAFConstants.BACKGROUND);
		smileDesignTeethShadesPanel.setOpaque(false);

		JPanel oTeethShadesButtonsPanel = m_SmileDesignColorSelectionStripe.getMainPanel();

		JPanel oTeethShadesPanel0 = PanelFactory.createEmptyPanel(1);
		oTeethShadesPanel0.setBackground(LAFConstants.BACKGROUND);
		oTeethShadesPanel0.setOpaque(false);
		oTeethShadesPanel0.add(Box.createVerticalGlue());
		oTeethShadesPanel0.add(oTeethShadesButtonsPanel);
		oTeethShadesPanel0.add(Box.createVerticalGlue());

		smileDesignTeethShadesPanel.add(oTeethShadesPanel0);
		m_SmileDesignTeethShadesPanel = smileDesignTeethShadesPanel;

	} //createSmileDesignButtons



	/** [SD]
	 * [onSmileAction - protected method, reacts on selection an action button]
	 * Main distributor for all SmileDesign actions, e.g. mode changes etc.
	 * @param e - current UI event source and integer id
	 * @param id - internal integer id of button pressed actions
	 * @return void
	 */
	protected void onSmileAction(ActionEvent e, int id)
	{
		// Does nothing until createSmileDesignButtons has stored a listener.
		if(m_SmileDesignActionListener == null)
			return;


		// The source must be an AbstractButton; the teeth holder and deselect events pass the
		// button itself.
		AbstractButton btn_clicked = (AbstractButton)e.getSource();

		// A newly selected tool, except delete and print and except forwarded deselect events
		// (modifiers BTN_SMILEDESIGN_DESELECTED), resets every control and clears the other tools
		// first; deselect events skip this so they cannot start another clearing pass.
		if (btn_clicked.isSelected() == true && id != BTN_SMILEDESIGN_VIEW_DELETE &&
				id != BTN_SMILEDESIGN_PRINT && e.getModifiers() != BTN_SMILEDESIGN_DESELECTED)
		{
			setDefaultModeOnly();
			delselectButtons(btn_clicked);
		}

		// The forwarded event has the button as source, id as its ID, the tooltip as command and
		// the original modifiers.
		ActionEvent event = new ActionEvent(btn_clicked, id, btn_clicked.getToolTipText(), e.getModifiers());
		m_SmileDesignActionListener.actionPerformed(event);

	} //end onSmileAction



	@Override
	public void refreshButtonMode(ImageControl ctrl)
	{
		// Reapplies the selected tool to one control: m_ImageControls is swapped for a one-element
		// list while the selected view buttons are clicked, so their handlers reach only that
		// control, and m_RefreshMode blocks the fallback in delselectButtons. The original list is
		// put back at the end.
		m_RefreshMode = true;
		LinkedList<ImageControl> imgCtrl = m_ImageControls;
		LinkedList<ImageControl> ctrlList = new LinkedList<ImageControl>();
		ctrlList.add(ctrl);
		m_ImageControls = ctrlList;
		AbstractButton win = null;
		// Each selected tool except overview is clicked once, which clears it and runs its handler
		// with false; the last one found is kept in win.
		for (AbstractButton viewButton : m_ViewButtons)
			if(viewButton.isSelected()&&viewButton!=m_OverviewButton) {
				win = viewButton;
				viewButton.doClick();
			}
		// An active overview is clicked twice, off and on, so the control gets it reapplied.
		if(m_OverviewButton!=null){
			if(m_OverviewButton.isSelected()){
				m_OverviewButton.doClick();
				m_OverviewButton.doClick();
			}
		}
		// Clicking win again selects it and runs its handler with true, so only the last selected
		// tool is restored.
		if(win!=null) {
			win.doClick();
			win.requestFocus();
		}
		m_ImageControls = imgCtrl;
		m_RefreshMode=false;
	}


	@Override
	public void setStudyLayout(CStudy cStudy)
	{
		// After the study layout is set, an active select mode is clicked off, which also runs its
		// handler with false.
		super.setStudyLayout(cStudy);
		if (m_SelectAnnotationButton!=null && m_SelectAnnotationButton.isSelected())
			m_SelectAnnotationButton.doClick();
	}




	/**
	 * Starts the external ceph integration. The session folder is
	 * <temp>rx_ceph_integration\<millis>\ with a trailing backslash that file names are appended
	 * to; with license 29 available a modal info dialog is shown while CephModuleSession prepares
	 * the folder, otherwise a warning is shown.
	 */
	public void launchCephModule(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel, IResourceProxy resourceProxy)
	{
		//use milliseconds as unique session identifier
		long sessionMillis = new Date().getTime();
		String integrationTempPath = FileTools.getTempDir() + "rx_ceph_integration\\"+sessionMillis+"\\";
		RxLogWriter.writeLogMsg("Integration temp path: " + integrationTempPath, true);

		IntegrationController processController = new IntegrationController(source, m_ParentFrame,
				m_ImagingProxy, this, clientWsID, overviewPanel, integrationTempPath, resourceProxy, m_App, cpatient, m_CStudy);


		if(m_App.getLicense(29))
		{
		// Info dialog shown while the ceph module starts

		JDialog cephDialog = new JOptionPane(ResImg.MSG_CEPH_MODULE_STARTING, JOptionPane.INFORMATION_MESSAGE)
		.createDialog(source, ResImg.L_CEPH_MODULE_STARTING);
		cephDialog.setModal(true);
		IntegrationController.changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");

		// Start thread to initialize integration directory.
		CephModuleSession onStartup = new CephModuleSession(source, cpatient, clientWsID,
				overviewPanel, resourceProxy, integrationTempPath, processController, cephDialog);
		// The thread starts before setVisible because the modal dialog blocks this call until it
		// closes; the session thread checks whether the dialog is still visible.
		onStartup.start();

		// modal, blocks until closed
		cephDialog.setVisible(true);

		}
		else
			JOptionPane.showMessageDialog(source,
					ResImg.MSG_NO_AVAILABLE_CEPH_LICENSES,
					ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);

	}

	/**
	 * Prepares the session folder: chooses the action for the external module from the first
	 * viewed image, exports every image returned by getImages(2) and getImages(4) in parallel
	 * threads, and writes integration.xml, result.xml and status.xml. With no such images it warns
	 * and returns false.
	 */
	private boolean initializeIntegrationSession(XRayModule source,
			CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel,
			IResourceProxy resourceProxy, String integrationTempPath, IntegrationController processController)
	{
		// First we collect the images of the patient
		LinkedList <CDecodedImage> cImageList = new LinkedList<CDecodedImage>();
		cImageList.addAll(source.getImageContext().getImages(2));
		cImageList.addAll(source.getImageContext().getImages(4));

		if (cImageList!=null && !cImageList.isEmpty())
		{
			// Data export imports
			AxCephRomexisXML integraionXMLDocument = new AxCephRomexisXML();
			AxCeph axCephElement = new AxCeph();
			Romexis romexisElement = new Romexis();

			// Action for the ceph module:
			// 1) just run it
			// 2) open the attached analysis, superimposition or VTO file
			// 3) open the exported .png of the opened image
			LinkedList <CDecodedImage> openedSelected = new LinkedList<CDecodedImage>();
			getViewedImages(openedSelected);
			String action = "run";
			String fileName = "";
			// Action from the first viewed image: an analysis attachment with a stored file name
			// opens that file; else a superimposition or VTO attachment opens
			// "<id>_superimposition.acxs" or "<id>_vto.acxvto", e.g. 42_vto.acxvto; a ceph or
			// photo image opens its PNG export; anything else, or no viewed image, just runs. An
			// analysis without a file name stays "run".
			if (openedSelected !=null && !openedSelected.isEmpty())
			{
				CImage openedImage = openedSelected.getFirst().getCImage();
				ImageAttrib analysis = openedImage.getAttrib(CImage.AT_AXCEPH_ANALYSIS);
				ImageAttrib superimposition = openedImage.getAttrib(CImage.AT_AXCEPH_SUPERIMPOSITION);
				ImageAttrib vto = openedImage.getAttrib(CImage.AT_AXCEPH_VTO);
				// Check if we have attached Analysis, Superimposition or VTO
				if (analysis != null)
				{
					// Check if we have analysis filename in attributes
					ImageAttrib analysisFilename = openedImage.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
					if (analysisFilename != null)
					{
						fileName = analysisFilename.getStringValue();
						action = "open";
					}
				}
				else if (superimposition != null)
				{
					fileName = openedImage.getImageID() + "_" + "superimposition" + "." + "acxs";
					action = "open";
				}
				else if (vto != null) {
					fileName = openedImage.getImageID() + "_" + "vto" + "." + "acxvto";
					action = "open";
				}
				else if (openedImage.getImageType() == CImage.TYPE_CEPH
						|| openedImage.getImageType() == CImage.TYPE_PHOTO)
				{
					// Matches the name ExportThread gives the PNG, since both apply
					// getFilenameFromPath to the same image path attribute.
					fileName = getFilenameFromPath(openedImage.getAttrib(CImage.AT_IMAGE_PATH).getStringValue()) + "." + "png";
					action = "open";
				}
				else
					action = "run";
			}
			else
				action = "run";
			AxAction axAction = new AxAction(action, fileName);

			axCephElement.setAction(axAction);

			RxLogWriter.writeLogMsg("Gathering images of current patient...");

			// Create array of threads
			int nCPU = Runtime.getRuntime().availableProcessors();
			System.out.println("Available processors: " + nCPU);
			// Slot 0 fetches the analysis types; slots 1 to n export one image each.
			Thread[] threads = new Thread[cImageList.size()+1];
			// Two less than the processor count, or one less on a single processor: 8 processors
			// give 6, 2 give 0, 1 gives 0.
			int nActiveCPUCount = nCPU > 1 ? (nCPU - 2) : nCPU - 1;

			// The first thread fetches the analysis types.
			threads[0] = new Thread(new Runnable()
			{
				public void run()
				{
					processController.getAnalysisTypesFromServer();
				}
			});

			// Exports one image and its attachments to the temp directory
			class ExportThread extends Thread
			{
				/**
				 * Each thread owns one image; every thread adds its document to the shared
				 * axCephElement.
				 */
				private Component t_source;
				private CPatient t_cpatient;
				CDecodedImage t_cdimage;

				public ExportThread(Component source, CPatient cpatient, CDecodedImage cdimage)
				{
					t_source = source;
					t_cpatient = cpatient;
					t_cdimage = cdimage;
				}

				@Override
				public void run()
				{
					// Create new imageView with all necessary annotations
					ImageView imageView = new ImageView(t_cdimage);
					imageView.setShowAnnotationsMode(true);
					imageView.setShowMeasurementsMode(true);

					boolean runInSeparateThread = true;

					boolean excludeAnno = false;
					boolean sourceResolution = false;
					boolean applyFlash = false;
					CPerson noCAddress = null;

					int pixelSize = 1;
					int fileInfo = 1;

					AxDocument doc = null;

					CImage tempImage = t_cdimage.getCImage();
					CImage cImage = null;

					try
					{
						// Loads the full image record from the server; on failure cImage stays
						// null, only a log line is written and no document is added for this
						// image.
						cImage = m_ImagingProxy.getCImage(tempImage.getImageInfo(), true, false);
					}
					catch(RemoteException e)
					{
						e.printStackTrace(System.out);
					}
					catch(Exception e)
					{
						e.printStackTrace(System.out);
					}

					if (cImage == null)
						RxLogWriter.writeLogMsg("Ceph image with id " + tempImage.getImageInfo().getImageID() + " could not be found.", true);
					else
					{
						CDecodedImage cdImage2 = new CDecodedImage(cImage);
						try {
							// Decodes the full image and moves its original bitmap into the viewed
							// image in place of thumbnail data; any throwable here is logged and
							// the export goes on with what the image holds.
							cdImage2.decode(runInSeparateThread);
							tempImage.updateContents(cImage);

							BufferedImage bufferedImage = cdImage2.getOrigImage();
							t_cdimage.setImage(bufferedImage);
							tempImage.setIsThumbnail(false);
							t_cdimage.regenerateImage();
						} catch (Throwable e) {
							RxLogWriter.writeLogMsg("Throwing: image id: " + tempImage.getImageID() + "\n\n" +  e, true);
						}

						String fileName2 = "";
						if(tempImage != null)
						{
							doc = new AxDocument();
							doc.setId(Integer.toString(tempImage.getImageID()));
							// docType starts as image and the last attachment found wins, so VTO
							// beats superimposition, which beats analysis; each found attachment
							// is added to the document.
							String docType = "image";

							// Create attachments
							AxFile analysis = exportAttachmentFile(tempImage, 800,
								integrationTempPath, "analysis", "", "acx");
							if (analysis != null)
							{
								docType = "analysis";
								doc.addFile(analysis);
								System.out.println("Attachment file exported: analysis");
							}

							AxFile superimposition = exportAttachmentFile(tempImage, 801,
								integrationTempPath, "superimposition", "", "acxs");
							if (superimposition != null)
							{
								docType = "superimposition";
								doc.addFile(superimposition);
								System.out.println("Attachment file exported: superimposition");
							}

							AxFile vto = exportAttachmentFile(tempImage, 806,
								integrationTempPath, "vto", "", "acxvto");
							if (vto != null)
							{
								docType = "vto";
								doc.addFile(vto);
								System.out.println("Attachment file exported: vto");
							}


							doc.setDocType(docType);

							String filePath2 = "";
							// If there are no attached files we export the image
							if(docType.equalsIgnoreCase("image"))
							{
								// Only an image without attachments is exported as PNG with
								// annotations into the session folder under its stored base name;
								// its AxFile records the image date, stage data when present and
								// the calibration scale when above 0.
								fileName2 = getFilenameFromPath(tempImage.getAttrib(CImage.AT_IMAGE_PATH).getStringValue());
								filePath2 = ImgExporter.exportImage(t_source, integrationTempPath,
										fileName2, t_cdimage, pixelSize, fileInfo, 0,
										sourceResolution, "png", m_ImagingProxy,
										excludeAnno, applyFlash, false, t_cpatient, noCAddress,
										imageView, false);
								RxLogWriter.writeLogMsg("Image was saved to: " + filePath2, true);

								String fullFileName = getFilenameFromPath(filePath2) + "." + "png";

								AxFile file = new AxFile(fullFileName, "image", Integer.toString(tempImage.getImageInfo().getImageDate()),
										doc.getId());

								if (tempImage.getAttrib(CImage.AT_AXCEPH_STAGE_ID) != null)
									file.setStageID(tempImage.getStringAttrib(CImage.AT_AXCEPH_STAGE_ID));
								if (tempImage.getAttrib(CImage.AT_AXCEPH_STAGEDATE) != null)
									file.setStagedate(tempImage.getStringAttrib(CImage.AT_AXCEPH_STAGEDATE));


								double calibValue = tempImage.getCalibScale();
								if (calibValue>0)
									file.setCalibration(calibValue+"");

								doc.addFile(file);

							}
						}
						axCephElement.addDocument(doc);
					}
				}
			}

			// Create threads for exporting files to temp directory
			for(int i = 0; i < cImageList.size(); i++)
			{
				// Threads are only created here and started in the loop below.
				threads[i+1] = new ExportThread(source, cpatient, cImageList.get(i));
			}

			// Start threads, limited by the number of processors


			for (int j = 0; j < threads.length; j++)
			{
				// Before each start the loop polls every 20 ms until no more than nActiveCPUCount
				// threads are alive, so at most that count plus one run at once: 7 on 8
				// processors, one at a time on 1 or 2.
				int currentThreadCount;
				do
				{
					try
					{
						Thread.sleep(20);
					} catch (InterruptedException e)
					{
						e.printStackTrace(System.out);
					}

					currentThreadCount = 0;

					for (int i = 0; i < threads.length; i++)
					{
						if (threads[i] != null)
							if (threads[i].isAlive())
								currentThreadCount += 1;
					}
				} while (currentThreadCount > nActiveCPUCount);
				threads[j].start();
			}
			// Join threads.
			for (int i = 0; i < threads.length; i++)
			{
				try
				{
					// All threads are joined before the XML is written, so axCephElement holds
					// every document; interruptions are ignored.
					threads[i].join();
				} catch (InterruptedException e) {}
			}




			openedSelected.clear();
			openedSelected = null;

			// communication id and displayed patient id
			String patientClientID = AxCephRomexisXML.GeneratePassPhrase();
			// Patient element: display ID in global format 52, name as last then first name, birth
			// date as an int and gender; a newly generated pass phrase becomes the communication
			// ID.
			String patientDbId = cpatient.getDispID(RxSettings.getGN(52, 0));

			// Create patient
			AxPatient patient = new AxPatient(patientDbId, cpatient.getLastName()
					+ " " + cpatient.getFirstName(),
					cpatient.getBirthDateAsInt(), cpatient.getGender(), "");

			integraionXMLDocument.setComID(patientClientID);
			// The language code is lower-cased, e.g. EN becomes en.
			integraionXMLDocument.setLanguage(RxRes.getLanguage().toLowerCase());
			integraionXMLDocument.setPatient(patient);
			integraionXMLDocument.setAxCeph(axCephElement);
			integraionXMLDocument.setRomexis(romexisElement);


			// :::: Create integration.xml into temporary directory
			String integrationXMLPath = integrationTempPath + "integration.xml";

			// Write results are only logged; the method returns true even when a file could not be
			// written.
			boolean integrationFileStatus = AxCephXMLHandler.writeXml(
					integrationXMLPath, integraionXMLDocument);

			boolean debugOn = true;

			RxLogWriter.writeLogMsg("INTEGRATION.XML output successful: " + integrationFileStatus, debugOn);

			// result.xml and status.xml are written from newly made objects.
			AxCephResultXML resultXML = new AxCephResultXML();
			String resultXMLPath = integrationTempPath + "result.xml";
			boolean resultFileStatus = AxCephXMLHandler.writeXml(resultXMLPath, resultXML);

			RxLogWriter.writeLogMsg("RESULT.XML output successful: " + resultFileStatus, debugOn);

			// Create a status.xml file
			RxStatusXML statusXML = new RxStatusXML();
			String statusXMLFilePath = integrationTempPath + "status.xml";
			boolean statusFileStatus = AxCephXMLHandler.writeXml(statusXMLFilePath, statusXML);

			RxLogWriter.writeLogMsg("STATUS.XML output successful: " + statusFileStatus, debugOn);


			return true;
		} else
		{
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_IMAGES,
			ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}


	/**
	 * [exportAttachmentFile - private method]
	 * Writes the binary attachment of an image into the given directory
	 * @param cimage - image the file is attached to
	 * @param attribId - attribute id of the attachment
	 * @param path - target directory
	 * @return AxFile describing the written file, null if there is no attachment
	 */
	private AxFile exportAttachmentFile(CImage cimage, int attribId, String path,
			String fileType, String tag, String format)
	{
		// Fetches one attachment, writes it into path and returns its AxFile, or null when there
		// are no bytes. The default name is "<id>_<fileType><tag>.<format>", e.g. image 42 with
		// "vto", "" and "acxvto" gives 42_vto.acxvto.
		AxFile axFile = null;
		byte[] bytes = null;
		try
		{
			bytes = m_ImagingProxy.getImageSpecificBinaryFile(cimage, attribId);
		} catch (RemoteException e)
		{
			e.printStackTrace(System.out);
		} catch(Exception e)
		{
			e.printStackTrace(System.out);
		}

		String fileName = cimage.getImageID()+"_"+fileType+tag+"."+format;
		// Attribute 800 uses the stored analysis file name when present.
		if(attribId == 800)
		{
			ImageAttrib analysisFilename = cimage.getAttrib(CImage.AT_AXCEPH_ANALYSIS_FILENAME);
			fileName = analysisFilename != null ? analysisFilename.getStringValue() : fileName;
		}
		// IDs 951 to 999 take their name from an attribute of type 805 whose int value equals the
		// ID; when several match the last one wins, and a null string keeps the earlier name.
		if ((951<=attribId) && (attribId<=999))
		{
			for (ImageAttrib attr : cimage.getAttributes())
			{
				if (attr.getAttribType()==805 &&
						attr.getIntValue()==attribId)
				{
				    fileName = attr.getStringValue()!=null ? attr.getStringValue() : fileName;
				}
			}
		}
		// For IDs 901 to 949 the attribute holds another image's ID: that record is loaded without
		// image data or decoder, the bytes become its original image data and the name its report
		// file name. Errors are printed and leave whatever was set before them.
		if (901<=attribId && attribId<=949)
		{
			ImageAttrib attr = cimage.getAttrib(attribId);
		    if (attr!=null)
		    {
				ImageInfo info = new ImageInfo();
				info.setImageID(attr.getIntValue());
				boolean withImage = false;
				boolean withDecoder = false;
		    	CImage cimage2 = null;
		    	try
		    	{
					cimage2 = m_ImagingProxy.getCImage(info, withImage, withDecoder);
				} catch (RemoteException e) {
					e.printStackTrace(System.out);
				} catch(Exception e) {
					e.printStackTrace(System.out);
				}

		    	if (cimage2!=null)
		    	{
		    		try
		    		{
						bytes = m_App.getImagingProxy().getOrigImageData(cimage2);
						ImageAttrib origFilename = cimage2.getAttrib(CImage.AT_AXCEPH_REPORT_FILENAME);
						fileName = origFilename.getStringValue()!=null ? origFilename.getStringValue() : fileName;
					}
					catch (Exception ex)
					{
						ex.printStackTrace(System.out);
					}

		    	}
		    }
		}

		// The name can come from stored attributes, so the joined path must stay inside path;
		// otherwise the bytes are dropped, nothing is written and null is returned.
		String filePath = path + "\\" +fileName;
		if(bytes != null && !isInsideDirectory(path, filePath))
		{
			RxLogWriter.writeLogMsg("Attachment file name not within the session directory: " + fileName, true);
			bytes = null;
		}

		if(bytes != null)
		{
			ImageAttrib attrib = cimage.getAttrib(attribId);
			// The attribute's update date, or an empty string when the image has no attribute with
			// this ID.
			String modifyDate = attrib!=null ? Integer.toString(attrib.getUpdatedDate()) : "";

			axFile = new AxFile(fileName, fileType, modifyDate, "");

			if (cimage.getAttrib(CImage.AT_AXCEPH_STAGE_ID) != null)
			axFile.setStageID(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGE_ID));
			if (cimage.getAttrib(CImage.AT_AXCEPH_STAGEDATE) != null)
			axFile.setStagedate(cimage.getStringAttrib(CImage.AT_AXCEPH_STAGEDATE));


			// write the attachment into the session directory
			try
			{
				// A write error is printed, but the AxFile is still returned.
				FileTools.writeByteArr(filePath, bytes, false);
			} catch (IOException e)
			{
				e.printStackTrace(System.out);
			}
		}

		return axFile;
	}

	/**
	 * Compares canonical paths, which resolve ".." and links, and needs the target to start with
	 * the directory plus a separator: with dir C:\s, C:\s\a.acx passes while C:\s\..\x.acx,
	 * C:\sx\a.acx and C:\s itself fail. An IOException counts as outside.
	 */
	private boolean isInsideDirectory(String dir, String filePath)
	{
		try
		{
			String base = new File(dir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e)
		{
			return false;
		}
	}

	// [getFilenameFromPath - private method] file name without extension
	private String getFilenameFromPath(String filePath)
	{
		// Keeps the text before the first dot of the last path part: "scan.v2.png" gives "scan",
		// ".hidden" gives an empty string.
		String fileNameWithExt = new File(filePath).getName();
		String fileName = "";
		String[] fileNameSplit = fileNameWithExt.split("\\.");
		if(fileNameSplit.length > 0)
			fileName = fileNameSplit[0];

		return fileName;
	}

	/**[SD]
	 * [resetSmileDesignButtonState - public method]
	 */
	public void resetSmileDesignButtonState(){
		// Clears every non-null tool button except the four view toggles, without running their
		// actions.
		for (AbstractButton btn : m_SmileDesignButtons){
			if (btn !=null && !isSmileDesignViewButton(btn)){
				btn.setSelected(false);
			}
		}
	} //resetSmileDesignButtonState


	/**
	 * Current display flags, kept in step with the toggles by the setShow methods.
	 */
	public boolean isShowAnnotations(){return m_ShowAnnotations;}


	public boolean isShowMesurements(){return m_ShowMeasurements;}




	/**
	 * Background thread that prepares a ceph session while the modal dialog of launchCephModule is
	 * shown, then decides whether the external process starts.
	 */
	private class CephModuleSession extends Thread
{
	/**
	 * Arguments of launchCephModule, kept for run.
	 */
	XRayModule n_source;
	CPatient n_cpatient;
	int n_clientWsID;
	ImgOverviewPanel2 n_overviewPanel;
	IResourceProxy n_resourceProxy;
	String n_integrationTempPath;
	IntegrationController n_processController;
	JDialog n_cephDialog;

	public CephModuleSession(XRayModule source, CPatient cpatient,
			int clientWsID, ImgOverviewPanel2 overviewPanel,
			IResourceProxy resourceProxy, String integrationTempPath,
			IntegrationController processController, JDialog cephDialog)
	{
		n_source = source;
		n_cpatient = cpatient;
		n_clientWsID = clientWsID;
		n_overviewPanel = overviewPanel;
		n_resourceProxy = resourceProxy;
		n_integrationTempPath = integrationTempPath;
		n_processController = processController;
		n_cephDialog = cephDialog;
	}



		/**
		 * Scans folders of earlier sessions, creates this session's folder, then runs
		 * initializeIntegrationSession. On success a closed dialog leads to an abort question
		 * where Yes releases license 29 and No goes on, while an open dialog starts the process at
		 * once. On failure the dialog is closed, the error logged and license 29 released.
		 */
		public void run()
		{
			// Look for files of earlier sessions
			File integrationTemp = new File(n_integrationTempPath);

			// The scan runs before the mkdirs below, so a new session folder is not yet listed;
			// each earlier folder is passed with a trailing backslash.
			if (integrationTemp.getParentFile().exists())
			{

				File integrationDirParent = integrationTemp
						.getParentFile();
				File[] dirList = integrationDirParent.listFiles();

				System.out.println("Looking for directories from: "
						+ integrationDirParent);

				for (File child : dirList)
				{
					if (child.isDirectory())
					{
						System.out.println("Directory found: "
								+ child.getName());
						n_processController.lookForEarlierSessionFiles(child.getAbsolutePath()
								+ "\\");
					}
				}
			}

			// Create the session directory as needed.
			if(!integrationTemp.exists())
				integrationTemp.mkdirs();


			if(initializeIntegrationSession(n_source, n_cpatient, n_clientWsID, n_overviewPanel,
					n_resourceProxy, n_integrationTempPath, n_processController))
			{
			// the question asks whether to abort: NO continues the startup
			int startCeph = JOptionPane.NO_OPTION;

			// A null or hidden dialog leads to the abort question; otherwise startCeph stays
			// NO_OPTION and startup goes on.
			if(n_cephDialog == null || !n_cephDialog.isVisible())
			{
				startCeph = JOptionPane.showConfirmDialog(n_source,  ResImg.MSG_CEPH_CONFIRM_ABORT_LAUNCH,
						ResImg.L_CEPH_MODULE_STARTING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if(startCeph == JOptionPane.YES_OPTION)
				{
					System.out.println(":: Stop Ceph Module startup.");
					m_App.releaseLicense(29);
				}
				else if(startCeph == JOptionPane.NO_OPTION)
				{
					System.out.println(":: Continue Ceph Module startup.");
				}
			}



				// Any answer other than No, including closing the question, skips the start.
				if(startCeph == JOptionPane.NO_OPTION)
				{
					// Start the ceph module process
				n_processController.startCephModuleProcess(n_cephDialog);
			}
		}
		else
			{
				// Disposing the dialog makes the modal setVisible in launchCephModule return.
				if(n_cephDialog != null)
				{
					n_cephDialog.dispose();
					n_cephDialog = null;
				}
				RxLogWriter.writeLogMsg(ResImg.E_CEPH_MODULE_ERROR_IN_INITIALIZATION,true);
				m_App.releaseLicense(29);
			}
	}
 }
}
